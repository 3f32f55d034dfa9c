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

	/**
	 * Whether the entity's values depend on a value of another field (its registry entry names
	 * that field under "dependent_on").
	 */
	public boolean isDependentReferEntity(com.calvodex.sdpod.v3api.entity.Entity entity)
	{
		org.json.JSONObject entities = com.calvodex.sdpod.v3api.entity.Entity.getRegistrySettings().optJSONObject("entities");
		org.json.JSONObject definition = entity == null || entities == null ? null : entities.optJSONObject(entity.getName());
		return definition != null && definition.has("dependent_on");
	}

	/**
	 * A dependent value as a mail shows it: the value it depends on, then its own ("A > B").
	 */
	public String getDispValueForMail(org.json.JSONObject value, com.calvodex.sdpod.v3api.entity.Entity entity)
	{
		org.json.JSONObject definition = com.calvodex.sdpod.v3api.entity.Entity.getRegistrySettings().optJSONObject("entities").optJSONObject(entity.getName());
		org.json.JSONObject parent = value.optJSONObject(definition.optString("dependent_on"));
		String name = value.optString("name", value.optString("value"));
		return parent == null ? name : parent.optString("name") + " > " + name;
	}

	/**
	 * The tables of the request's additional fields: its single valued ones (current_tables), its
	 * multi valued ones (current_multi_select_tables), those of an archived request (Arc_ before
	 * each), each as the current help desk names it when asked.
	 */
	public ArrayList<String> getUDFTableList(boolean archived, boolean singleValued, boolean multiValued, boolean helpdeskNames) throws Exception
	{
		ArrayList<String> tables = new ArrayList<String>();
		for (String category : new String[] {singleValued ? "current_tables" : null, multiValued ? "current_multi_select_tables" : null})
		{
			JSONArray categoryTables = category == null ? null : (JSONArray) AdditionalFieldUtil.getConfig("request", category);
			for (int index = 0; categoryTables != null && index < categoryTables.length(); index++)
			{
				String table = (archived ? "Arc_" : "") + categoryTables.getString(index);
				tables.add(helpdeskNames ? MDHSettings.getInstance().getDynamicTableName(table) : table);
			}
		}
		return tables;
	}
}
