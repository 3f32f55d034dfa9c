package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Hashtable;

/**
 * The web remote control: its remote desktop method and the state of its gateway's port, which the
 * administrator's header reports (port in use, port updated, restart needed).
 */
public class WebRemoteUtil
{
	public static final String wrPortUsed = "WR_PORT_USED";
	public static final String restartRequired = "WR_RESTART_REQUIRED";
	public static final String wrPortUpdated = "WR_PORT_UPDATED";
	public static final String serverPort = "WR_SERVER_PORT";

	private static final Hashtable<String, String> webRemoteHash = new Hashtable<String, String>();
	private static WebRemoteUtil instance = null;

	public static synchronized WebRemoteUtil getInstance()
	{
		if (instance == null)
		{
			instance = new WebRemoteUtil();
		}
		return instance;
	}

	/**
	 * The gateway's state under the key; "false" while it was never set.
	 */
	public static String getWebRemoteHash(String key)
	{
		String value = webRemoteHash.get(key);
		return value == null ? "false" : value;
	}

	/**
	 * The id of the remote desktop method of that name (RdsMethods); null when there is none.
	 */
	public Long getRDSId(String rdsName) throws Exception
	{
		DataObject dobj = DataAccessUtil.getInstance().get("RdsMethods", new Criteria(Column.getColumn("RdsMethods", "NAME"), rdsName, QueryConstants.EQUAL));
		return dobj.containsTable("RdsMethods") ? (Long) dobj.getFirstRow("RdsMethods").get("RDSID") : null;
	}
}
