package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.Iterator;

/**
 * Requests in the managed service providers' edition.
 */
public class MSPWorkOrderUtil
{
	private static MSPWorkOrderUtil mspWorkOrderUtil = null;

	public static MSPWorkOrderUtil getInstance()
	{
		if (mspWorkOrderUtil == null) {
			mspWorkOrderUtil = new MSPWorkOrderUtil();
		}
		return mspWorkOrderUtil;
	}

	/**
	 * The site's department for requesters who name none: its department called "Unassigned";
	 * null when the site has none.
	 */
	public Long getUnassignedDepartmentForSite(Long siteID) throws Exception
	{
		Iterator<Row> departments = DataAccess.get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteID, QueryConstants.EQUAL)).getRows("DepartmentDefinition");
		while (departments.hasNext()) {
			Row department = departments.next();
			if (!Boolean.TRUE.equals(department.get("ISDELETED")) && "Unassigned".equalsIgnoreCase((String) department.get("DEPTNAME"))) {//No I18N
				return (Long) department.get("DEPTID");
			}
		}
		return null;
	}
}
