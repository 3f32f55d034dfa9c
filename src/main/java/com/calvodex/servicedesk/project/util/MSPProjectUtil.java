package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The accounts of projects in the managed service providers' edition (ProjectAccMapping), and the
 * checks that a project's requester, site and department belong to its account.
 */
public class MSPProjectUtil
{
	private static MSPProjectUtil mspProjectUtil = null;

	public static MSPProjectUtil getInstance()
	{
		if (mspProjectUtil == null) {
			mspProjectUtil = new MSPProjectUtil();
		}
		return mspProjectUtil;
	}

	/** Each project's account, project id to account id (projects of no account are left out). */
	public HashMap getProjectAccountDMap(Long[] projectIDs) throws Exception
	{
		HashMap projectAccounts = new HashMap();
		Iterator<Row> rows = DataAccess.get("ProjectAccMapping", new Criteria(Column.getColumn("ProjectAccMapping", "PROJECTID"), projectIDs, QueryConstants.IN)).getRows("ProjectAccMapping");
		while (rows.hasNext()) {
			Row row = rows.next();
			projectAccounts.put(row.get("PROJECTID"), row.get("ACCOUNTID"));
		}
		return projectAccounts;
	}

	/** The project's account id, null when the project has none. */
	public Long getProjectAccountID(Long projectID) throws Exception
	{
		return (Long) getProjectAccountDMap(new Long[] {projectID}).get(projectID);
	}

	/** Whether the user is a requester of the account or works in one of its sites. */
	public boolean validateRequesterAndAccount(Long userID, Long accountID) throws Exception
	{
		return validateRequesterAndAccount(userID, accountID, false);
	}

	/** As validateRequesterAndAccount(userID, accountID); with includeMSPOrganization the provider's own users are valid in any account. */
	public boolean validateRequesterAndAccount(Long userID, Long accountID, boolean includeMSPOrganization) throws Exception
	{
		if (userID == null || accountID == null) {
			return false;
		}
		AccountUtil accountUtil = AccountUtil.getInstance();
		if (accountID.equals(accountUtil.getRequesterAccount(userID)) || accountUtil.getUserAccounts(userID).contains(accountID)) {
			return true;
		}
		Long mspOrganization = accountUtil.getMSPOrganization();
		return includeMSPOrganization && mspOrganization != null && accountUtil.getUserAccounts(userID).contains(mspOrganization);
	}

	/** Whether the site belongs to the account. */
	public boolean validateAccountAndSite(Long siteID, Long accountID) throws Exception
	{
		return accountID != null && accountID.equals(AccountUtil.getInstance().getAccountForSite(siteID));
	}

	/** Whether the department is in a site of the account. */
	public boolean validateAccountAndDepartment(Long departmentID, Long accountID) throws Exception
	{
		Row department = DataAccess.get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), departmentID, QueryConstants.EQUAL)).getFirstRow("DepartmentDefinition");
		return department != null && validateAccountAndSite((Long) department.get("SITEID"), accountID);
	}

	/** The department of that name (case ignored) in a site of the account; null when none is. */
	public Long getDeptIDWithAccountIDandDeptName(Long accountID, String departmentName) throws Exception
	{
		if (departmentName == null) {
			return null;
		}
		Iterator<Row> departments = DataAccess.get("DepartmentDefinition", (Criteria) null).getRows("DepartmentDefinition");
		while (departments.hasNext()) {
			Row department = departments.next();
			if (!Boolean.TRUE.equals(department.get("ISDELETED")) && departmentName.trim().equalsIgnoreCase((String) department.get("DEPTNAME")) && validateAccountAndSite((Long) department.get("SITEID"), accountID)) {
				return (Long) department.get("DEPTID");
			}
		}
		return null;
	}
}
