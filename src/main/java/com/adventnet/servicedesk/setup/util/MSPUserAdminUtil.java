package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The MSP edition's users (its USERADMIN_UTIL): the help desk's, and a user of an account found by
 * his e-mail address and login.
 */
public class MSPUserAdminUtil extends HdUserAdminUtil {

	private static MSPUserAdminUtil mspUtil = null;

	public static synchronized MSPUserAdminUtil getInstance() {
		HdUserAdminUtil util = HdUserAdminUtil.getInstance();
		if (util instanceof MSPUserAdminUtil) {
			return (MSPUserAdminUtil) util;
		}
		if (mspUtil == null) {
			mspUtil = new MSPUserAdminUtil();
		}
		return mspUtil;
	}

	/**
	 * The user of the account whose e-mail address and login (name in the domain, "-" for none) are
	 * those given, each where given; null when there is none, or nothing is given.
	 */
	public Long getUserIdToUpdate(String email, String loginName, String domainName, Long accountId) throws Exception {
		Set<Object> users = null;
		if (email != null && !email.trim().isEmpty()) {
			users = new HashSet<>();
			Iterator contacts = DataAccess.get("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), email.trim(), QueryConstants.EQUAL, false)).getRows("AaaContactInfo");
			while (contacts.hasNext()) {
				Object contactId = ((Row) contacts.next()).get("CONTACTINFO_ID");
				Iterator userContacts = DataAccess.get("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"), contactId, QueryConstants.EQUAL)).getRows("AaaUserContactInfo");
				while (userContacts.hasNext()) {
					users.add(((Row) userContacts.next()).get("USER_ID"));
				}
			}
		}
		if (loginName != null && !loginName.trim().isEmpty()) {
			String domain = domainName == null || domainName.isEmpty() ? "-" : domainName;
			Criteria loginCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName.trim(), QueryConstants.EQUAL, false)
					.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domain, QueryConstants.EQUAL, false));
			Set<Object> loginUsers = new HashSet<>();
			Iterator logins = DataAccess.get("AaaLogin", loginCrit).getRows("AaaLogin");
			while (logins.hasNext()) {
				loginUsers.add(((Row) logins.next()).get("USER_ID"));
			}
			if (users == null) {
				users = loginUsers;
			} else {
				users.retainAll(loginUsers);
			}
		}
		if (users != null) {
			for (Object userId : users) {
				if (accountId != null && accountId.equals(AccountUtil.getInstance().getRequesterAccount((Long) userId))) {
					return (Long) userId;
				}
			}
		}
		return null;
	}
}
