package com.calvodex.mdh;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The help desks' users by role: the administrators of a help desk (role SDAdmin), who are told of
 * what goes wrong in its settings. The program has one user store for its help desks, so a help
 * desk's administrators are those of the server.
 */
public class MDHUtil {

	private static final MDHUtil INSTANCE = new MDHUtil();

	public static MDHUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The administrators of the current help desk: user id to login name.
	 */
	public Map<Long, String> getSDAdminList() throws Exception {
		return getSDAdminList(MDHThreadLocal.getHelpdesk());
	}

	/**
	 * The administrators of the help desk: user id to login name.
	 */
	public Map<Long, String> getSDAdminList(Long helpdeskId) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDAdmin", QueryConstants.EQUAL));
		Map<Long, String> admins = new LinkedHashMap<>();
		for (Iterator it = DataAccessUtil.getInstance().get(query).getRows("AaaLogin"); it.hasNext();) {
			Row row = (Row) it.next();
			admins.put((Long) row.get("USER_ID"), (String) row.get("NAME"));
		}
		return admins;
	}
}
