/*
 * Supplies column and attribute values while data is populated from XML. It prefers a configured
 * DefaultValue property and otherwise passes through the value it was given. set does nothing, and
 * get returns null.
 */
package com.adventnet.servicedesk.persistence;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.DynamicValueHandler;
import com.adventnet.persistence.xml.DynamicValueHandlingException;

import java.util.Properties;

public class DefaultValueHandler implements DynamicValueHandler
	{
		public void set(Object obj)
		{
		}
		public DataObject get()
		{
			return null;
		}

		public Object getColumnValue(String tableName, String columnName, Properties configureDHVP, String xmlAttribute) throws DynamicValueHandlingException
		{
			Object value = (String)configureDHVP.get("DefaultValue");
                        // Only these two table and column pairs get their default converted to an
                        // Integer; for example, a DefaultValue of "5" becomes 5. A non-numeric
                        // string here throws NumberFormatException.
                        if(value != null && ((("AaaAccAdminProfile".equals(tableName) && "ALLOWED_BADLOGIN".equals(columnName))) || (("AaaPasswordProfile".equals(tableName) && "UPDATE_INTERVAL".equals(columnName))))){                                
                                value = Integer.parseInt((String)value);
                                
                        }
                        if(value == null)
			{
				value = xmlAttribute;
			}
                        
			return value;
		}

		public String getAttributeValue(String tableName, String columnName, Properties configureDHVP, Object columnValue) throws DynamicValueHandlingException
		{
			// When no DefaultValue is configured, the column value is returned cast to String.
			String value = (String)configureDHVP.get("DefaultValue");
			if (value == null)
			{
				value = (String)columnValue;
			}
			return value;
		}
	}
