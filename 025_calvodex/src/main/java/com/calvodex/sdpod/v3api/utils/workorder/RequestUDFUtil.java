package com.calvodex.sdpod.v3api.utils.workorder;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The request's additional fields (udf_config.json's "request" category).
 */
public class RequestUDFUtil
{
	private static final RequestUDFUtil REQUEST_UDF_UTIL = new RequestUDFUtil();

	private RequestUDFUtil()
	{
	}

	public static RequestUDFUtil getInstance()
	{
		return REQUEST_UDF_UTIL;
	}

	/**
	 * The tables of the request's single valued additional fields (current_tables), as the
	 * current help desk names them: the fields that the request list can show.
	 */
	public ArrayList<String> getTablesallowedForListView() throws Exception
	{
		ArrayList<String> tables = new ArrayList<String>();
		JSONArray currentTables = (JSONArray) AdditionalFieldUtil.getConfig("request", "current_tables");
		for (int index = 0; currentTables != null && index < currentTables.length(); index++)
		{
			tables.add(MDHSettings.getInstance().getDynamicTableName(currentTables.getString(index)));
		}
		return tables;
	}
}
