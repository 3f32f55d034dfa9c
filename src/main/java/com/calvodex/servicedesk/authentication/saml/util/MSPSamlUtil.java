package com.calvodex.servicedesk.authentication.saml.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The MSP edition's SAML settings: the accounts whose users sign in through a service provider
 * (SAMLSPAccountMapping; the help desk keeps one service provider, its rows have no SPID).
 */
public class MSPSamlUtil {

	private static MSPSamlUtil instance = null;

	public static synchronized MSPSamlUtil getInstance() {
		if (instance == null) {
			instance = new MSPSamlUtil();
		}
		return instance;
	}

	public List<Long> getAccountsForSP(Long spId) throws Exception {
		List<Long> accounts = new ArrayList<>();
		DataObject mappingDO = DataAccessUtil.getInstance().get("SAMLSPAccountMapping", new Criteria(Column.getColumn("SAMLSPAccountMapping", "SPID"), spId, QueryConstants.EQUAL));
		Iterator rows = mappingDO.getRows("SAMLSPAccountMapping");
		while (rows.hasNext()) {
			accounts.add((Long) ((Row) rows.next()).get("ACCOUNTID"));
		}
		return accounts;
	}
}
