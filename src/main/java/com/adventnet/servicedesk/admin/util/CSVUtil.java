package com.adventnet.servicedesk.admin.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The sites and departments that an import of users (from a CSV file or the user servlets) names and
 * the help desk does not have yet: they are added as they are named.
 */
public class CSVUtil
{
	private static Logger logger = Logger.getLogger(CSVUtil.class.getName());
	private static CSVUtil csvUtil = null;

	public static synchronized CSVUtil getInstance()
	{
		if (csvUtil == null)
		{
			csvUtil = new CSVUtil();
		}
		return csvUtil;
	}

	/**
	 * The site of that name, added (its organisation and its site row, active) when there is none; its id.
	 */
	public Long addSite(String siteName) throws Exception
	{
		String name = siteName.trim();
		Long siteId = AssetUtil.getInstance().getSiteId(name);
		if (siteId != null)
		{
			return siteId;
		}
		siteId = nextId("SDOrganization", "ORG_ID");
		DataObject site = DataAccess.constructDataObject();
		Row organization = new Row("SDOrganization");
		organization.set("ORG_ID", siteId);
		organization.set("NAME", name);
		organization.set("CREATEDTIME", System.currentTimeMillis());
		site.addRow(organization);
		Row definition = new Row("SiteDefinition");
		definition.set("SITEID", siteId);
		definition.set("ISDELETED", Boolean.FALSE);
		site.addRow(definition);
		DataAccess.add(site);
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Site", "Site added : " + name, "", 2, 1);
		logger.log(Level.INFO, "Site {0} added", name);
		return siteId;
	}

	/**
	 * The department of that name in the site (its id), added when the site has none of that name; its id.
	 */
	public Long addDepartment(String departmentName, Long siteId) throws Exception
	{
		String name = departmentName.trim();
		Criteria criteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), name, QueryConstants.EQUAL, false)
				.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
		DataObject departments = DataAccess.get("DepartmentDefinition", criteria);
		if (!departments.isEmpty())
		{
			return (Long) departments.getFirstValue("DepartmentDefinition", "DEPTID");
		}
		DataObject department = DataAccess.constructDataObject();
		Row row = new Row("DepartmentDefinition");
		row.set("DEPTNAME", name);
		row.set("SITEID", siteId);
		row.set("ISDELETED", Boolean.FALSE);
		department.addRow(row);
		DataAccess.add(department);
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Department", "Department added : " + name, "", 2, 1);
		return (Long) row.get("DEPTID");
	}

	/** One more than the table's largest id (1 for an empty table). */
	private Long nextId(String table, String column) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		Column max = Column.getColumn(table, column).maximum();
		max.setColumnAlias("MAXID");
		query.addSelectColumn(max);
		Object largest = null;
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				DataSet result = RelationalAPI.getInstance().executeQuery(query, connection))
		{
			if (result.next())
			{
				largest = result.getValue(1);
			}
		}
		return largest == null ? Long.valueOf(1) : Long.valueOf(((Number) largest).longValue() + 1);
	}
}
