package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

/**
 * The CMDB of the MSP edition: which account a configuration item is of (that of the site of the
 * asset it stands for).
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
}
