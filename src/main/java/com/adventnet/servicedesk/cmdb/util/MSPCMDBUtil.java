package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The CMDB of the MSP edition: which account a configuration item is of (that of the site of the
 * asset it stands for), and the attribute values that the integrations' receivers bring for a CI type.
 */
public class MSPCMDBUtil extends CMDBUtil
{
	private static MSPCMDBUtil cmdbUtil = null;

	public static synchronized MSPCMDBUtil getInstance()
	{
		if (cmdbUtil == null) {
			cmdbUtil = new MSPCMDBUtil();
		}
		return cmdbUtil;
	}

	/** The account of the configuration item's asset's site; null when it has none. */
	public Long getCIAccountId(Long ciId) throws Exception
	{
		Row asset = DataAccess.get("Resources", new Criteria(Column.getColumn("Resources", "CIID"), ciId, QueryConstants.EQUAL)).getFirstRow("Resources");
		return asset == null || asset.get("SITEID") == null ? null : AccountUtil.getInstance().getAccountForSite((Long) asset.get("SITEID"));
	}

	/**
	 * The values given by attribute (keyed by the attribute's name in lower case) for the attributes
	 * of the type and of its ancestors, keyed CI_&lt;type's table&gt;_&lt;column&gt; as the forms' CI data hash keeps them.
	 */
	public Map getAttributeDataMap(Properties attributeProps, Long ciTypeId) throws Exception
	{
		HashMap dataMap = new HashMap();
		for (Object typeId : getParentCITypeIds(ciTypeId, null))
		{
			for (Object[] attribute : getAttributesOfType((Long) typeId))
			{
				Row row = (Row) attribute[1];
				Object value = attributeProps.get(String.valueOf(row.get("ATTRIBUTE")).toLowerCase());
				if (value != null)
				{
					dataMap.put("CI_" + attribute[0] + "_" + row.get("COLUMNNAME"), value);
				}
			}
		}
		return dataMap;
	}

	/** Whether the CI data hash's key is a date attribute of the CI type of that internal name (or of its ancestors). */
	public boolean isDateField(String key, String internalTypeName) throws Exception
	{
		for (Object typeId : getParentCITypeIds(getCITypeId(getEditedCIType(internalTypeName)), null))
		{
			for (Object[] attribute : getAttributesOfType((Long) typeId))
			{
				Row row = (Row) attribute[1];
				if (key.equals("CI_" + attribute[0] + "_" + row.get("COLUMNNAME")))
				{
					String dataType = getAttributeDataType((Integer) row.get("DATATYPEID"));
					return dataType != null && dataType.toLowerCase().contains("date");
				}
			}
		}
		return false;
	}

	/**
	 * The date given in the date-time format, else in the date format, as its time in milliseconds (as a
	 * date attribute keeps it); the date as given when neither format reads it.
	 */
	public String getFormattedDate(String dateTimeFormat, String dateFormat, String date)
	{
		for (String format : new String[] {dateTimeFormat, dateFormat})
		{
			if (format != null && !format.isEmpty())
			{
				try {
					return String.valueOf(new SimpleDateFormat(format).parse(date).getTime());
				} catch (ParseException e) {
					// not in this format
				}
			}
		}
		return date;
	}
}
