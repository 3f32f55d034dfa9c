package com.calvodex.mspdesk.mspapi.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * The MSP edition's accounts as its API and integrations hand them out: each account's details keyed
 * as the integrations' account records name them.
 */
public class MSPAPIAdminUtil {

	private static MSPAPIAdminUtil instance = null;

	public static synchronized MSPAPIAdminUtil getInstance() {
		if (instance == null) {
			instance = new MSPAPIAdminUtil();
		}
		return instance;
	}

	/** The accounts (only the active ones when onlyActive), each its id, name, login URL and its configuration item's description. */
	public Vector<HashMap> getAccountDetailsInVector(boolean onlyActive) throws Exception {
		Vector<HashMap> accounts = new Vector<>();
		Iterator rows = DataAccess.get("AccountDefinition", (Criteria) null).getRows("AccountDefinition");
		while (rows.hasNext()) {
			Row account = (Row) rows.next();
			if (onlyActive && Boolean.TRUE.equals(account.get("ISINACTIVE"))) {
				continue;
			}
			HashMap details = new HashMap();
			details.put("Account Id", account.get("ORG_ID"));
			details.put("Account Name", account.get("ORG_NAME"));
			details.put("LoginURL", account.get("LOGINURL"));
			if (account.get("CIID") != null) {
				Row ci = DataAccess.get("CI", new Criteria(Column.getColumn("CI", "CIID"), account.get("CIID"), QueryConstants.EQUAL)).getFirstRow("CI");
				details.put("Description", ci == null ? null : ci.get("DESCRIPTION"));
			}
			accounts.add(details);
		}
		return accounts;
	}
}
