package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The user and role queries of the admin pages: the active users with their contact, department
 * and technician rows, the technicians alone, and the roles of the service desk.
 */
public class AdminSelectQueryUtil
{
	private static AdminSelectQueryUtil instance = null;

	public static synchronized AdminSelectQueryUtil getInstance()
	{
		if (instance == null)
		{
			instance = new AdminSelectQueryUtil();
		}
		return instance;
	}

	/**
	 * The active users, by first name; the joins are added to the given query, or to a new one
	 * from AaaUser when it is null.
	 */
	public SelectQuery getAllUserSelectQuery(SelectQuery query) throws Exception
	{
		if (query == null)
		{
			query = new SelectQueryImpl(Table.getTable("AaaUser"));
		}
		query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaUser", "HelpDeskCrew", new String[]{"USER_ID"}, new String[]{"TECHNICIANID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("SDUser", "UserDepartment", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.addSelectColumn(Column.getColumn("SDUser", "*"));
		query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		Criteria active = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
		query.setCriteria(query.getCriteria() == null ? active : query.getCriteria().and(active));
		return query;
	}

	/**
	 * The active users that also meet the criteria (none when it is null).
	 */
	public SelectQuery getAllUserSelectQuery(Criteria criteria, SelectQuery query) throws Exception
	{
		query = getAllUserSelectQuery(query);
		if (criteria != null)
		{
			query.setCriteria(query.getCriteria().and(criteria));
		}
		return query;
	}

	/**
	 * The active technicians (users with a HelpDeskCrew row) that also meet the criteria.
	 */
	public SelectQuery getTechSelectQuery(Criteria criteria) throws Exception
	{
		Criteria technician = new Criteria(Column.getColumn("HelpDeskCrew", "TECHNICIANID"), null, QueryConstants.NOT_EQUAL);
		return getAllUserSelectQuery(criteria == null ? technician : technician.and(criteria), null);
	}

	/**
	 * The roles of the service desk's service, by name.
	 */
	public SelectQuery getRoleSelectQuery() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole"));
		query.addSelectColumn(Column.getColumn("AaaRole", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaRole", "SERVICE_ID"), ServiceDeskUtil.getInstance().getAaaServiceID(), QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn("AaaRole", "NAME"), true));
		return query;
	}

	/**
	 * The lists of the admin pages, as HdAdminSelectQueryUtil names them.
	 */
	public CVTableModel getCVModel(String modelName) throws Exception
	{
		return HdAdminSelectQueryUtil.getInstance().getCVModel(modelName);
	}
}
