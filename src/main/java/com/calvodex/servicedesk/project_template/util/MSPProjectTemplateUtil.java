package com.calvodex.servicedesk.project_template.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The accounts of project templates in the managed service providers' edition
 * (ProjectTempAccountMapping): a template of no account is offered in all; one of some accounts
 * only to the users of those accounts.
 */
public class MSPProjectTemplateUtil
{
	private static MSPProjectTemplateUtil mspProjectTemplateUtil = null;

	public static MSPProjectTemplateUtil getInstance()
	{
		if (mspProjectTemplateUtil == null) {
			mspProjectTemplateUtil = new MSPProjectTemplateUtil();
		}
		return mspProjectTemplateUtil;
	}

	public List<Long> getAccountsForProjectTemplate(Long projectTemplateID) throws Exception
	{
		List<Long> accounts = new ArrayList<Long>();
		Iterator rows = DataAccess.get("ProjectTempAccountMapping", new Criteria(Column.getColumn("ProjectTempAccountMapping", "PROJECTTEMPLATEID"), projectTemplateID, QueryConstants.EQUAL)).getRows("ProjectTempAccountMapping");
		while (rows.hasNext()) {
			accounts.add((Long) ((com.adventnet.persistence.Row) rows.next()).get("ACCOUNTID"));
		}
		return accounts;
	}

	/**
	 * The templates the signed-in user may see, over ProjectTemplate joined (left) to
	 * ProjectTempAccountMapping: all for an administrator (null), else those of no account or of
	 * one of his accounts.
	 */
	public Criteria getProjectTemplateScopeCriteria() throws Exception
	{
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			return null;
		}
		Criteria scope = new Criteria(Column.getColumn("ProjectTempAccountMapping", "ACCOUNTID"), null, QueryConstants.EQUAL);
		ArrayList<Long> userAccounts = AccountUtil.getInstance().getUserAccounts();
		if (!userAccounts.isEmpty()) {
			scope = scope.or(new Criteria(Column.getColumn("ProjectTempAccountMapping", "ACCOUNTID"), userAccounts.toArray(), QueryConstants.IN));
		}
		return scope;
	}

	public boolean isUserAuthorizedToViewProjTemplate(Long projectTemplateID) throws Exception
	{
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			return true;
		}
		List<Long> accounts = getAccountsForProjectTemplate(projectTemplateID);
		if (accounts.isEmpty()) {
			return true;
		}
		accounts.retainAll(AccountUtil.getInstance().getUserAccounts());
		return !accounts.isEmpty();
	}
}
