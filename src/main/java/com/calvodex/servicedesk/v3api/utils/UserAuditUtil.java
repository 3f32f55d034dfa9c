package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The audit of what users do on the pages that change the server (performance settings,
 * debugging): each operation becomes an entry of the system log, by the user.
 */
public class UserAuditUtil
{
	private static UserAuditUtil instance = null;

	public static synchronized UserAuditUtil getInstance()
	{
		if (instance == null)
		{
			instance = new UserAuditUtil();
		}
		return instance;
	}

	/**
	 * audit holds module, sub_module, action (GET, ADD, PUT, UPDATE, DELETE), name (the operation)
	 * and mode; the request adds where it came from.
	 */
	public void addUserAuditLogs(JSONObject audit, HttpServletRequest request) throws Exception
	{
		String action = audit.optString("action", "");
		int actionCode = "ADD".equalsIgnoreCase(action) || "POST".equalsIgnoreCase(action) ? 1 : "PUT".equalsIgnoreCase(action) || "UPDATE".equalsIgnoreCase(action) ? 2 : "DELETE".equalsIgnoreCase(action) ? 3 : 4;
		String message = action + " " + audit.optString("name", "") + " (" + audit.optString("mode", "") + ")";
		String cause = request == null ? "" : "From " + request.getRemoteAddr();
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		sdUtil.populateSystemLog(audit.optString("module", ""), audit.optString("sub_module", ""), message.trim(), cause, 2, actionCode, sdUtil.getUserId());
	}

	/**
	 * Audits an operation named in the API's URL (".../_activate", say): module the entity,
	 * sub_module the entity's id, name the operation, action the HTTP method.
	 */
	public void addUserAuditLogEntryForAPIConvenienceOperation(APIRequest apiRequest) throws Exception
	{
		JSONObject audit = new JSONObject();
		audit.put("module", apiRequest.entity == null ? "" : apiRequest.entity.getName());
		audit.put("sub_module", apiRequest.entityId == null ? "" : apiRequest.entityId.toString());
		audit.put("name", apiRequest.convenienceOperationName == null ? "" : apiRequest.convenienceOperationName);
		audit.put("action", apiRequest.operation == null ? "" : apiRequest.operation.name());
		audit.put("mode", "API");
		addUserAuditLogs(audit, null);
	}

	/**
	 * The name an entity is shown by in the audit: its name, else its title, else its id.
	 */
	public String getEntityName(JSONObject bean)
	{
		if (bean == null)
		{
			return "";
		}
		for (String key : new String[]{"name", "title", "display_name"})
		{
			if (bean.has(key) && !bean.isNull(key))
			{
				return bean.get(key).toString();
			}
		}
		return bean.has("id") ? bean.get("id").toString() : "";
	}

	/**
	 * The objects in the order of the key's values, ascending.
	 */
	public JSONArray sortJsonArray(JSONArray array, String key)
	{
		return sortJsonArray(array, key, "asc");
	}

	/**
	 * order "desc" sorts descending; text is compared without minding case.
	 */
	public JSONArray sortJsonArray(JSONArray array, String key, String order)
	{
		List<JSONObject> objects = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++)
		{
			objects.add(array.getJSONObject(i));
		}
		Collections.sort(objects, (a, b) -> a.optString(key, "").compareToIgnoreCase(b.optString(key, "")));
		if ("desc".equalsIgnoreCase(order))
		{
			Collections.reverse(objects);
		}
		return new JSONArray(objects);
	}
}
