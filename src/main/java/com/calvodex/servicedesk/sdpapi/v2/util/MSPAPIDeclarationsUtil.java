package com.calvodex.servicedesk.sdpapi.v2.util;

import com.adventnet.mspdesk.util.AccountUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * The v2 API's declarations of the MSP edition: the help desk's, and the accounts as a refer entity
 * (an account's name to its id and its id to its display).
 */
public class MSPAPIDeclarationsUtil extends SDPAPIDeclarationsUtil
{
	private static MSPAPIDeclarationsUtil declUtil = null;

	private MSPAPIDeclarationsUtil()
	{
	}

	public static synchronized MSPAPIDeclarationsUtil getInstance()
	{
		if (declUtil == null) {
			declUtil = new MSPAPIDeclarationsUtil();
		}
		return declUtil;
	}

	@Override
	public Map getReferEntityNameToIDMap() throws Exception
	{
		Map nameToIDMap = super.getReferEntityNameToIDMap();
		nameToIDMap.put("ReferEntity_Account", new Object[] {AccountUtil.getInstance(), "getMSPAccountId", "name", new Class[] {String.class}});//No I18N
		return nameToIDMap;
	}

	@Override
	public Map getReferEntityDisplayJsonMap() throws Exception
	{
		Map displayMap = super.getReferEntityDisplayJsonMap();
		displayMap.put("ReferEntity_Account", new Object[] {this, "getAccountDisplayJson", new Class[] {Long.class}});//No I18N
		return displayMap;
	}

	/** An account as the API shows a refer entity: its id and name. */
	public JSONObject getAccountDisplayJson(Long accountID) throws Exception
	{
		JSONObject display = new JSONObject();
		display.put("id", accountID == null ? null : accountID.toString());
		display.put("name", AccountUtil.getInstance().getAccountName(accountID));
		return display;
	}
}
