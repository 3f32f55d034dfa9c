package com.calvodex.servicedesk.sdpapi.requester;

import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The requesters of the older API (/sdpapi/requester): the users that match the call's filters.
 */
public class SDPAPIRequesterUtil
{
	private static SDPAPIRequesterUtil requesterUtil = null;

	public static synchronized SDPAPIRequesterUtil getInstance()
	{
		if (requesterUtil == null)
		{
			requesterUtil = new SDPAPIRequesterUtil();
		}
		return requesterUtil;
	}

	/**
	 * The users whose name holds searchstring, of the site sitename, the one user userid, at most
	 * noofrows of them (each filter when given): OPERATIONSTATUS, MESSAGE and, by user id, USERID,
	 * NAME, DEPARTMENT and SITE.
	 */
	public LinkedHashMap getMatchingUsers(Properties detailsProp) throws Exception
	{
		String userID = detailsProp.getProperty("userid");
		String rows = detailsProp.getProperty("noofrows");
		int noOfRows = rows == null || userID != null ? 0 : Integer.parseInt(rows.trim());
		Hashtable users = SDPAPIRequestUtil.getInstance().getMatchingUsers(detailsProp.getProperty("searchstring"), detailsProp.getProperty("sitename"), noOfRows);
		users.remove("totalRows");
		LinkedHashMap output = new LinkedHashMap();
		for (Object id : users.keySet())
		{
			if (userID != null && !userID.trim().equals(String.valueOf(id)))
			{
				continue;
			}
			Map details = (Map) users.get(id);
			LinkedHashMap user = new LinkedHashMap();
			user.put("USERID", id);
			user.put("NAME", details.get("username"));
			user.put("DEPARTMENT", details.get("dept"));
			user.put("SITE", details.get("site"));
			output.put(id, user);
		}
		LinkedHashMap result = new LinkedHashMap();
		result.put("OPERATIONSTATUS", "Success");
		result.put("MESSAGE", output.isEmpty() ? "No requester matches the search" : "Requester details fetched successfully");
		result.put("totalRows", Integer.valueOf(output.size()));
		result.putAll(output);
		return result;
	}
}
