/*
 * Migrates reply templates by rewriting dollar-prefixed user-defined field references in the
 * description to their new names. getTransformedEntityData splits the description on $, and each
 * piece that follows a $ goes to changedollarvariable, which cuts off the field code and asks
 * getudffieldname for a replacement. The replacement is looked up first in the map built by
 * getColumnAliasmap, which queries ColumnAliases filtered by getUDFCriteria, and then in the
 * inherited udfFieldsMap. The alias map is rebuilt with a fresh query for every transformed
 * record. getUdfModuleMap and getUDFCriteria return content only when entityName is
 * reply_template.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ReplyTemplateMigrationHandler extends DefaultEntityMigrationHandler
{
	private static Logger logger=Logger.getLogger(ReplyTemplateMigrationHandler.class.getName());
	/**
	 * Instantiates a new reply template migration handler.
	 */
	public ReplyTemplateMigrationHandler()
	{
		logger.log(Level.INFO,"ReplyTemplateMigrationHandler instantiated");
	}

	/**
	 * Gets the UDF module map.
	 * 
	 * @return the UDF module map
	 * @throws Exception
	 *             the exception
	 */
	public Map getUdfModuleMap() throws Exception
	{
		Map udfModuleMap = new HashMap();
		// For any other entity name an empty map is returned; entityName must not be null or
		// equals throws.
		if (entityName.equals("reply_template"))
		{
			ArrayList<String> entityList = new ArrayList<String>();
			entityList.add("incident_udf_field");
			// Here entity_name holds a list rather than a single string, with incident_udf_field
			// as its one entry.
			udfModuleMap.put("entity_name", entityList);
			udfModuleMap.put("module", "REQUEST");
		}
		return udfModuleMap;
	}

	/**
	 * Gets the UDF criteria.
	 * 
	 * @return the UDF criteria
	 * @throws Exception
	 *             the exception
	 */
	public Criteria getUDFCriteria() throws Exception
	{
		if (entityName.equals("reply_template"))
		{
			// comparator 2: like
			Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Fields*", QueryConstants.LIKE);
			// Rows match if their table name fits either WorkOrder field table pattern. For other
			// entities null is returned instead.
			criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Multi_Fields*", QueryConstants.LIKE));
			return criteria;
		}
		return null;
	}

	/**
	 * Gets the transformed entity data.
	 * 
	 * @param entityData
	 *            the entity data
	 * @return the transformed entity data
	 * @throws Exception
	 *             the exception
	 */
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception 
	{
		entityData = super.getTransformedEntityData(entityData);
		// getString throws if the transformed entity has no description.
		String description = entityData.getJSONObject(entityName).getString("description");
		String tokenizerString = "$";
		// With returnDelims set to true, each $ comes back as its own token, so the loop can see
		// where a reference starts.
		StringTokenizer st = new StringTokenizer(description,tokenizerString, true);
		StringBuffer updatedDesc = new StringBuffer();
		// True while the last token was a $ that has not been written yet.
		boolean isPreviousToken = false;
		Map columnAliasmap = getColumnAliasmap();
		while (st.hasMoreTokens()) 
		{
			String token = st.nextToken();
			logger.log(Level.FINE,"Token : {0} ",token);
			if (!token.equals(tokenizerString)) 
			{
				// Text after a $ gets the $ written back and is then checked for a UDF code, while
				// text with no $ before it is copied unchanged. Example: "Hi $UDF_CHAR1 x" yields
				// the tokens "Hi ", "$" and "UDF_CHAR1 x", and the third token goes to
				// changedollarvariable after "$" is written.
				if (isPreviousToken) 
				{
					updatedDesc.append(tokenizerString);
					changedollarvariable(token, updatedDesc, columnAliasmap);
				}
				else
				{
					updatedDesc.append(token);
				}
				isPreviousToken = false;
			}
			else 
			{
				// For two $ in a row, the first is written here and the second stays pending, so
				// "$$UDF_CHAR1" keeps both signs ahead of the rewritten name.
				if (isPreviousToken) 
				{
					updatedDesc.append(tokenizerString);
				}
				// A $ at the very end is written as is and the loop stops.
				if (!st.hasMoreTokens())
				{
					updatedDesc.append(token);
					break;
				}
				isPreviousToken = true;
			}
		}
		// The rebuilt text replaces the description in the same JSON object that is returned.
		entityData.getJSONObject(entityName).put("description", updatedDesc);
		return entityData;
	}

	/**
	 * Change UDF field name.
	 * 
	 * @param token
	 *            the token
	 * @param updatedDesc
	 *            the updated description
	 * @param columnAliasmap
	 *            the column aliasmap
	 * @throws Exception
	 *             the exception
	 */
	public void changedollarvariable(String token, StringBuffer updatedDesc,Map columnAliasmap) throws Exception 
	{
		// Tokens that do not start with UDF_ are copied unchanged.
		if (token.startsWith("UDF_")) 
		{
			int i = 9;
			// UDF_DOUBLE codes keep the 10-letter prefix plus up to two digits. For
			// "UDF_DOUBLE12x" the cut is 12, giving UDF_DOUBLE12. For "UDF_DOUBLE1 x" the
			// characters after the prefix are "1 ", not all digits, so the cut drops to 11 and
			// gives UDF_DOUBLE1.
			if (token.startsWith("UDF_DOUBLE")) 
			{
				i = token.length();
				if (i > 12) 
				{
					i=12;
				}
				if (!token.substring(10, i).matches("\\d+")) 
				{
					i--;
				}
			} 
			else 
			{
				// Other codes keep an 8-character prefix plus up to three digits, found by
				// shrinking the cut from 11 until the part after position 8 is all digits.
				// Example: "UDF_CHAR1 x" tries "1 x", then "1 ", then "1", giving UDF_CHAR1. With
				// no digit the cut ends at 8, and tokens shorter than 9 characters are used whole.
				i = token.length();
				if (i > 11) 
				{
					i=11;
				}
				for(;i>8;i--)
					if (token.substring(8,i).matches("\\d+")) 
					break;
			}
			String temp = token.substring(0, i);
			String updated=getudffieldname(temp, columnAliasmap);
			updatedDesc.append(updated);
			// Any text after the code, such as " x" in the example above, is appended unchanged
			// after the new name.
			if (token.length()>i) 
			{
				token = token.substring(i);
				updatedDesc.append(token);				
			}
		} 
		else 
		{
			updatedDesc.append(token);
		}
	}

	/**
	 * Gets the updated udf name.
	 * 
	 * @param fieldNameInOP
	 *            the field name in OP
	 * @param columnAliasmap
	 *            the column aliasmap
	 * @return the udffieldname
	 * @throws Exception
	 *             the exception
	 */
	public String getudffieldname(String fieldNameInOP, Map columnAliasmap) throws Exception 
	{
		// The name is first turned into its udf_ alias if the alias map has it, and the result is
		// then swapped for the entry in the inherited udfFieldsMap if one exists. With no match at
		// either step, the name comes back unchanged.
		String transformedName = fieldNameInOP;
		if (columnAliasmap.containsKey(fieldNameInOP)) 
		{
			transformedName = (String) columnAliasmap.get(fieldNameInOP);
		}
		if (udfFieldsMap.containsKey(transformedName)) 
		{
			return udfFieldsMap.get(transformedName);
		}
		return transformedName;
	}

	/**
	 * Gets the column alias map.
	 * 
	 * @return the aliasmap
	 * @throws Exception
	 *             the exception
	 */
	public Map getColumnAliasmap() throws Exception 
	{
		Map<String,String> columnAliasmap=new HashMap<String,String>();
		SelectQuery columnaliasQuery=new SelectQueryImpl(Table.getTable("ColumnAliases"));
		columnaliasQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
		columnaliasQuery.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
		columnaliasQuery.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
		columnaliasQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
		// With entityName reply_template, only WorkOrder field aliases are read; other entity
		// names pass a null criteria.
		Criteria criteria=getUDFCriteria();
		columnaliasQuery.setCriteria(criteria);
		DataObject dob=DataAccessUtil.getInstance().get(columnaliasQuery);
		if (dob.containsTable("ColumnAliases")) 
		{
			Iterator itr=dob.getRows("ColumnAliases");
			while (itr.hasNext()) 
			{
				Row row=(Row)itr.next();
				String columnAliasID=((Long)row.get("COLUMNALIASESID")).toString();
				String columnname=(String)row.get("COLUMNNAME");
				String field_type=(String)row.get("FIELD_TYPE");
				// Known field types become udf_<kind>_<alias id>, so a Single Line alias with ID
				// 301 maps to udf_sline_301. Any other type is stored as its raw FIELD_TYPE text.
				if ("Single Line".equals(field_type)) 
				{
					field_type="udf_sline_"+columnAliasID;
				} 
				else if ("Multi Line".equals(field_type)) 
				{
					field_type="udf_mline_"+columnAliasID;
				} 
				else if ("Pick List".equals(field_type) || "Radio".equals(field_type)) 
				{
					field_type="udf_pick_"+columnAliasID;
				} 
				else if ("Date/Time".equals(field_type) || "Date/Time Field".equals(field_type)) 
				{
					field_type="udf_date_"+columnAliasID;
				} 
				else if ("Numeric".equals(field_type) || "Numeric Field".equals(field_type)) 
				{
					field_type="udf_long_"+columnAliasID;
				} 
				else if ("Decimal".equals(field_type) || "Decimal Field".equals(field_type)) 
				{
					field_type="udf_decimal_"+columnAliasID;
				} 
				else if ("MultiSelect".equals(field_type) || "CheckBox".equals(field_type)) 
				{
					field_type="udf_multiselect_"+columnAliasID;
				}
				// Keys are COLUMNNAME values, so when two rows share a column name the row read
				// later overwrites the earlier one.
				columnAliasmap.put(columnname, field_type);
			}
		}
		return columnAliasmap;
	}
	
	/**
	 * Getting name from ODSDPSafeStrFields
	 * 
	 * @return List of fields name
	 * @throws Exception
	 */
	public ArrayList<String> getODSDPSafeStrFields() throws Exception 
	{
		// Only name is listed as a safe-string field for reply templates.
		ArrayList<String> list = new ArrayList<String>();
		list.add("name");
		return list; 
	}
}
