package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.MSPDeskUtilStub;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The managed service providers' edition's rules over requests, templates, technicians and
 * billing contracts: which account an entity belongs to, which templates, categories, groups and
 * technicians an account has, and who may see and change the billing of work.
 */
public class MSPDeskUtil extends MSPDeskUtilStub
{
	private static MSPDeskUtil mspDeskUtil = null;

	/** The template account mapping of each kind of template. */
	private static final Map<String, String> TEMPLATE_ACCOUNT_TABLES = new HashMap<String, String>();
	static {
		TEMPLATE_ACCOUNT_TABLES.put("REQUEST", "ReqtempAccountMapping");//No I18N
		TEMPLATE_ACCOUNT_TABLES.put("CHANGE", "ChangeTempAccountMapping");//No I18N
	}

	public static MSPDeskUtil getInstance()
	{
		if (mspDeskUtil == null) {
			mspDeskUtil = new MSPDeskUtil();
		}
		return mspDeskUtil;
	}

	/** The request's account: the one it is mapped to, else that of its site. */
	public Long getWOAccountId(Long workOrderID) throws Exception
	{
		Row mapping = DataAccess.get("WorkOrderAccountMapping", new Criteria(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"), workOrderID, QueryConstants.EQUAL)).getFirstRow("WorkOrderAccountMapping");
		if (mapping != null) {
			return (Long) mapping.get("ACCOUNTID");
		}
		return AccountUtil.getInstance().getAccountForSite(getSiteForWorkOrder(workOrderID));
	}

	public Long getSiteForWorkOrder(Long workOrderID) throws Exception
	{
		Row workOrder = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderID, QueryConstants.EQUAL)).getFirstRow("WorkOrder");
		return workOrder == null ? null : (Long) workOrder.get("SITEID");
	}

	/** The account of a request, change, problem or project; null for other entities. */
	public Long getEntityAccountID(String entityName, Long entityID) throws Exception
	{
		if ("request".equals(entityName)) {
			return getWOAccountId(entityID);
		} else if ("change".equals(entityName)) {
			return AccountUtil.getInstance().getAccountForChange(entityID);
		} else if ("problem".equals(entityName)) {
			Row problem = DataAccess.get("Problem", new Criteria(Column.getColumn("Problem", "PROBLEMID"), entityID, QueryConstants.EQUAL)).getFirstRow("Problem");
			return problem == null ? null : AccountUtil.getInstance().getAccountForSite((Long) problem.get("SITEID"));
		} else if ("project".equals(entityName)) {
			Row project = DataAccess.get("ProjectAccMapping", new Criteria(Column.getColumn("ProjectAccMapping", "PROJECTID"), entityID, QueryConstants.EQUAL)).getFirstRow("ProjectAccMapping");
			return project == null ? null : (Long) project.get("ACCOUNTID");
		}
		return null;
	}

	/** The accounts a request template is offered in. */
	public ArrayList getAccountsForTemplate(Long templateID) throws Exception
	{
		return getAccountsForTemplate(templateID, "REQUEST");//No I18N
	}

	/** The accounts a template of that kind (REQUEST, CHANGE) is offered in. */
	public ArrayList getAccountsForTemplate(Long templateID, String templateType) throws Exception
	{
		String table = TEMPLATE_ACCOUNT_TABLES.get(templateType);
		ArrayList accounts = new ArrayList();
		Iterator<Row> rows = DataAccess.get(table, new Criteria(Column.getColumn(table, "TEMPLATEID"), templateID, QueryConstants.EQUAL)).getRows(table);
		while (rows.hasNext()) {
			accounts.add(rows.next().get("ACCOUNTID"));
		}
		return accounts;
	}

	/**
	 * The field form rules' fields with the accounts a rule of the template may be kept to
	 * (ACCOUNTS, id to name): those the request or change template is offered in, else all the
	 * user's accounts.
	 */
	public org.json.JSONObject getRuleFieldJSON(String module, String templateID, org.json.JSONObject fieldJSON, javax.servlet.http.HttpServletRequest request) throws Exception
	{
		Map<Long, String> accounts = AccountUtil.getInstance().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
		String templateType = module == null ? null : module.toUpperCase();
		if (templateID != null && !"-1".equals(templateID) && TEMPLATE_ACCOUNT_TABLES.containsKey(templateType)) {
			ArrayList templateAccounts = getAccountsForTemplate(Long.valueOf(templateID), templateType);
			if (!templateAccounts.isEmpty()) {
				accounts.keySet().retainAll(templateAccounts);
			}
		}
		org.json.JSONObject accountJSON = new org.json.JSONObject();
		for (Map.Entry<Long, String> account : accounts.entrySet()) {
			accountJSON.put(String.valueOf(account.getKey()), account.getValue());
		}
		fieldJSON.put("ACCOUNTS", accountJSON);//No I18N
		return fieldJSON;
	}

	/** The id of the module of that name (Module), which the edition's settings per module key on. */
	public Long getMSPModuleId(String moduleName) throws Exception
	{
		Row module = DataAccess.get("Module", new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName, QueryConstants.EQUAL)).getFirstRow("Module");//No I18N
		return module == null ? null : (Long) module.get("MODULE_ID");
	}

	/** The user of that name (case ignored) in the site, or in the account when no site is given. */
	public Long getUserIdForUserNameSite(Long userID, String userName, Long siteID, Long accountID) throws Exception
	{
		return getUserIdForUserNameSite(userID, userName, siteID, accountID, null);
	}

	/**
	 * The user of that name (case ignored) and, when given, that mail address, in the site, or in the
	 * account when no site is given; the given user when he is one of them.
	 */
	public Long getUserIdForUserNameSite(Long userID, String userName, Long siteID, Long accountID, String userMail) throws Exception
	{
		Long found = null;
		Iterator<Row> users = DataAccess.get("SDUser", (Criteria) null).getRows("SDUser");
		while (users.hasNext()) {
			Row user = users.next();
			Long candidate = (Long) user.get("USERID");
			if (userName == null || !userName.trim().equalsIgnoreCase((String) user.get("FIRSTNAME"))) {
				continue;
			}
			if (userMail != null && !userMail.equalsIgnoreCase(getMailId(candidate))) {
				continue;
			}
			boolean inScope = siteID != null ? isUserInSite(candidate, siteID) : accountID == null || accountID.equals(AccountUtil.getInstance().getRequesterAccount(candidate)) || AccountUtil.getInstance().getUserAccounts(candidate).contains(accountID);
			if (inScope) {
				if (candidate.equals(userID)) {
					return candidate;
				}
				if (found == null) {
					found = candidate;
				}
			}
		}
		return found;
	}

	/** Whether the requester belongs to the provider's own organization. */
	public boolean isMSPRequester(Long requesterID) throws Exception
	{
		Long account = AccountUtil.getInstance().getRequesterAccount(requesterID);
		return account != null && account.equals(AccountUtil.getInstance().getMSPOrganization());
	}

	/** The technicians mapped to the site, id to name. */
	public Map getTechniciansForSite(Long siteID) throws Exception
	{
		ArrayList<Long> sites = new ArrayList<Long>();
		sites.add(siteID);
		return getTechniciansForSites(sites, false);
	}

	/** The technicians mapped to any of the sites, id to name; with sortByName ordered by name. */
	public Map getTechniciansForSites(List<Long> siteIDs, boolean sortByName) throws Exception
	{
		LinkedHashMap<Long, String> techs = new LinkedHashMap<Long, String>();
		if (siteIDs == null || siteIDs.isEmpty()) {
			return techs;
		}
		Iterator<Row> mappings = DataAccess.get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteIDs.toArray(), QueryConstants.IN)).getRows("UserSiteMapping");
		ArrayList<Map.Entry<Long, String>> found = new ArrayList<Map.Entry<Long, String>>();
		while (mappings.hasNext()) {
			Long techID = (Long) mappings.next().get("USERID");
			if (techs.containsKey(techID) || DataAccess.get("HelpDeskCrew", new Criteria(Column.getColumn("HelpDeskCrew", "TECHNICIANID"), techID, QueryConstants.EQUAL)).isEmpty()) {
				continue;
			}
			Row user = DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), techID, QueryConstants.EQUAL)).getFirstRow("SDUser");
			techs.put(techID, user == null ? null : (String) user.get("FIRSTNAME"));
		}
		if (sortByName) {
			found.addAll(techs.entrySet());
			found.sort((a, b) -> String.valueOf(a.getValue()).compareToIgnoreCase(String.valueOf(b.getValue())));
			LinkedHashMap<Long, String> sorted = new LinkedHashMap<Long, String>();
			for (Map.Entry<Long, String> tech : found) {
				sorted.put(tech.getKey(), tech.getValue());
			}
			return sorted;
		}
		return techs;
	}

	/**
	 * The categories of the account, id to name: those mapped to it and, with includeGlobal, those
	 * mapped to no account; deleted ones only with includeDeleted.
	 */
	public Map getCategoryHash(Long accountID, boolean includeGlobal, boolean includeDeleted) throws Exception
	{
		LinkedHashMap<Long, String> categories = new LinkedHashMap<Long, String>();
		Iterator<Row> rows = DataAccess.get("CategoryDefinition", (Criteria) null).getRows("CategoryDefinition");
		while (rows.hasNext()) {
			Row category = rows.next();
			if (!includeDeleted && Boolean.TRUE.equals(category.get("ISDELETED"))) {
				continue;
			}
			Long categoryID = (Long) category.get("CATEGORYID");
			boolean mapped = !DataAccess.get("CategoryAccountMapping", new Criteria(Column.getColumn("CategoryAccountMapping", "CATEGORYID"), categoryID, QueryConstants.EQUAL)).isEmpty();
			if ((mapped || includeGlobal) && AccountUtil.getInstance().checkCategoryAccountAssociation(accountID, categoryID)) {
				categories.put(categoryID, (String) category.get("CATEGORYNAME"));
			}
		}
		return categories;
	}

	/** The support groups of the accounts' sites (of all accounts when none are given), id to name. */
	public Map getQueueListForAccounts(Long[] accountIDs) throws Exception
	{
		LinkedHashMap<Long, String> queues = new LinkedHashMap<Long, String>();
		java.util.Set<Long> sites = AccountUtil.getInstance().getSiteAccountList(accountIDs, true, null, null, false).keySet();
		Iterator<Row> rows = DataAccess.get("QueueDefinition", (Criteria) null).getRows("QueueDefinition");
		while (rows.hasNext()) {
			Row queue = rows.next();
			if (!Boolean.TRUE.equals(queue.get("ISDELETED")) && sites.contains(queue.get("SITEID"))) {
				queues.put((Long) queue.get("QUEUEID"), (String) queue.get("QUEUENAME"));
			}
		}
		return queues;
	}

	/** A setting of the global configuration as a boolean, the default when it is not set. */
	public boolean getGlobalconfigBooleanValue(String category, String parameter, boolean defaultValue) throws Exception
	{
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category, String.valueOf(defaultValue)));
	}

	/** Billing contracts are shown to administrators, account administrators and account managers. */
	public boolean hasPermissionToViewAssociatedBillingContract() throws Exception
	{
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		return sdUtil.isUserContainsRole("SDAdmin") || sdUtil.isUserContainsRole("SDAccountAdmin") || sdUtil.isUserContainsRole("SDAccountManager");
	}

	/** Contracts are associated by those who may see them. */
	public boolean hasPermissionToAssociateContract() throws Exception
	{
		return hasPermissionToViewAssociatedBillingContract();
	}

	/** Whether a work log's billable flag may be changed: by administrators, or by all when the work log setting allows it. */
	public boolean canModifyIsBillableWorkLogField() throws Exception
	{
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || getGlobalconfigBooleanValue("WORKLOG", "ALLOW_TECH_MODIFY_BILLABLE", false);//No I18N
	}

	/** Whether a work log may name another contract than its request's (a work log setting). */
	public boolean canChangeContractAtWorklogLevel() throws Exception
	{
		return getGlobalconfigBooleanValue("WORKLOG", "CHANGE_CONTRACT_AT_WORKLOG", false);//No I18N
	}

	/** Whether a request may be raised for a requester of another account (a requester setting). */
	public boolean allowRequesterAcrossAccount() throws Exception
	{
		return getGlobalconfigBooleanValue("RequesterFeatures", "ALLOW_REQUESTER_ACROSS_ACCOUNT", false);//No I18N
	}

	/**
	 * The assets shared with the account: those whose configuration item the account's own item is
	 * related to (CIRelationships), on the table (or alias) of the query given.
	 */
	public Criteria getShareAssetCriteria(Long accountID, String tableAlias) throws Exception
	{
		ArrayList<Long> sharedCIs = new ArrayList<Long>();
		String accountCI = AccountUtil.getInstance().getCIIDForAccount(accountID.toString());
		if (accountCI != null) {
			Iterator<Row> relations = DataAccess.get("CIRelationships", new Criteria(Column.getColumn("CIRelationships", "CIID"), Long.valueOf(accountCI), QueryConstants.EQUAL)).getRows("CIRelationships");
			while (relations.hasNext()) {
				Object related = relations.next().get("CIID2");
				if (related != null) {
					sharedCIs.add(Long.valueOf(related.toString()));
				}
			}
		}
		return new Criteria(Column.getColumn(tableAlias, "CIID"), sharedCIs.toArray(), QueryConstants.IN);
	}

	private boolean isUserInSite(Long userID, Long siteID) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteID, QueryConstants.EQUAL));
		return !DataAccess.get("UserSiteMapping", criteria).isEmpty();
	}

	private String getMailId(Long userID) throws Exception
	{
		Row contact = DataAccess.get("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userID, QueryConstants.EQUAL)).getFirstRow("AaaUserContactInfo");
		if (contact == null) {
			return null;
		}
		Row info = DataAccess.get("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contact.get("CONTACTINFO_ID"), QueryConstants.EQUAL)).getFirstRow("AaaContactInfo");
		return info == null ? null : (String) info.get("EMAILID");
	}
}
