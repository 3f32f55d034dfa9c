package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

/**
 * The accounts of the support center edition: whether an account is still served.
 */
public class SCPAccountUtil
{
	private static SCPAccountUtil accountUtil = null;

	public static synchronized SCPAccountUtil getInstance()
	{
		if (accountUtil == null) {
			accountUtil = new SCPAccountUtil();
		}
		return accountUtil;
	}

	/** An account marked inactive (AccountDefinition.ISINACTIVE); no account is none. */
	public boolean isInactiveAccount(Long accountId) throws Exception
	{
		if (accountId == null) {
			return false;
		}
		Row account = DataAccess.get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL)).getFirstRow("AccountDefinition");
		return account != null && Boolean.TRUE.equals(account.get("ISINACTIVE"));
	}
}
