package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.setup.form.AccountDefForm;
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The accounts (customers) of the managed service providers' edition: each account
 * (AccountDefinition) holds sites (AccountSiteMapping); a user belongs to the accounts of the
 * sites he is mapped to (UserSiteMapping) and a requester to the account of his department's site.
 * The provider's own organization is the first account, created with the installation.
 */
public class AccountUtil extends AccountUtilStub
{
	private static Logger logger = Logger.getLogger(AccountUtil.class.getName());

	private static AccountUtil accountUtil = null;

	public static AccountUtil getInstance()
	{
		if (accountUtil == null) {
			accountUtil = new AccountUtil();
		}
		return accountUtil;
	}

	/** The provider's own account: the first account defined. */
	public Long getMSPOrganization() throws Exception
	{
		Long first = null;
		for (Long accountID : getAllAccounts().keySet()) {
			if (first == null || accountID < first) {
				first = accountID;
			}
		}
		return first;
	}

	/** The account that holds the site, while the site is not deleted. */
	public Long getAccountForSite(Long siteID) throws Exception
	{
		if (siteID == null || isSiteDeleted(siteID)) {
			return null;
		}
		return getAccountForDeletedSite(siteID);
	}

	/** The account that holds or held the site, deleted or not. */
	public Long getAccountForDeletedSite(Long siteID) throws Exception
	{
		if (siteID == null) {
			return null;
		}
		Row row = DataAccess.get("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), siteID, QueryConstants.EQUAL)).getFirstRow("AccountSiteMapping");
		return row == null ? null : (Long) row.get("ACCOUNTID");
	}

	/** The account of the requester: that of his department's site, else that of his first site. */
	public Long getRequesterAccount(Long userID) throws Exception
	{
		if (userID == null) {
			return null;
		}
		DataObject userDepts = DataAccess.get("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), userID, QueryConstants.EQUAL));
		Iterator<Row> depts = userDepts.getRows("UserDepartment");
		while (depts.hasNext()) {
			Row dept = DataAccess.get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), depts.next().get("DEPTID"), QueryConstants.EQUAL)).getFirstRow("DepartmentDefinition");
			Long accountID = dept == null ? null : getAccountForSite((Long) dept.get("SITEID"));
			if (accountID != null) {
				return accountID;
			}
		}
		for (Long siteID : getUserSites(userID)) {
			Long accountID = getAccountForSite(siteID);
			if (accountID != null) {
				return accountID;
			}
		}
		return null;
	}

	/** The account of that name (case ignored); null when none has it. */
	public Long getMSPAccountId(String accountName) throws Exception
	{
		if (accountName == null) {
			return null;
		}
		for (Map.Entry<Long, String> account : getAllAccounts().entrySet()) {
			if (accountName.trim().equalsIgnoreCase(account.getValue())) {
				return account.getKey();
			}
		}
		return null;
	}

	public String getAccountName(Long accountID) throws Exception
	{
		return accountID == null ? null : getAllAccounts().get(accountID);
	}

	/** The account's definition row, to go with a notification's data. */
	public DataObject getAccountDefinitionDO(Long accountID) throws Exception
	{
		return DataAccess.get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountID, QueryConstants.EQUAL));
	}

	/** The account of the change's site. */
	public Long getAccountForChange(Long changeID) throws Exception
	{
		Row change = DataAccess.get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeID, QueryConstants.EQUAL)).getFirstRow("ChangeDetails");
		return change == null ? null : getAccountForSite((Long) change.get("SITEID"));
	}

	/** The account's first site (the one created with it). */
	public Long getDefaultSiteForAccount(Long accountID) throws Exception
	{
		Iterator<Long> sites = getSitesForAccount(accountID).keySet().iterator();
		Long first = null;
		while (sites.hasNext()) {
			Long siteID = sites.next();
			if (first == null || siteID < first) {
				first = siteID;
			}
		}
		return first;
	}

	/** The account's site of that name (case ignored). */
	public Long getSiteId(Long accountID, String siteName) throws Exception
	{
		if (siteName == null) {
			return null;
		}
		for (Map.Entry<Long, String> site : getSitesForAccount(accountID).entrySet()) {
			if (siteName.trim().equalsIgnoreCase(site.getValue())) {
				return site.getKey();
			}
		}
		return null;
	}

	/** The site of that name of the account of that name. */
	public Long getSiteId(String accountName, String siteName) throws Exception
	{
		Long accountID = getMSPAccountId(accountName);
		return accountID == null ? null : getSiteId(accountID, siteName);
	}

	/** The account's login URL (AccountDefinition.LOGINURL); null for none. */
	public String getLoginUrlForAccount(Long accountID) throws Exception
	{
		Row account = getAccountDefinitionDO(accountID).getFirstRow("AccountDefinition");
		return account == null ? null : (String) account.get("LOGINURL");
	}

	/**
	 * The accounts that the integration with the product may add or update: every account but those
	 * that another product's integration keeps (AccountIntegrationMapping).
	 */
	public Map<Long, String> getAllAccounts_Integration(String productName) throws Exception
	{
		LinkedHashMap<Long, String> accounts = getAllAccounts();
		Iterator<Row> rows = DataAccess.get("AccountIntegrationMapping", new Criteria(Column.getColumn("AccountIntegrationMapping", "PRODUCTNAME"), productName, QueryConstants.NOT_EQUAL)).getRows("AccountIntegrationMapping");
		while (rows.hasNext()) {
			accounts.remove(rows.next().get("ACCOUNTID"));
		}
		return accounts;
	}

	/** The accounts that the integration with the product keeps (AccountIntegrationMapping), id to name. */
	public HashMap<Long, String> getIntegratedAccounts(String productName) throws Exception
	{
		LinkedHashMap<Long, String> accounts = getAllAccounts();
		HashMap<Long, String> integrated = new LinkedHashMap<Long, String>();
		Iterator<Row> rows = DataAccess.get("AccountIntegrationMapping", new Criteria(Column.getColumn("AccountIntegrationMapping", "PRODUCTNAME"), productName, QueryConstants.EQUAL)).getRows("AccountIntegrationMapping");
		while (rows.hasNext()) {
			Long accountID = (Long) rows.next().get("ACCOUNTID");
			if (accounts.containsKey(accountID)) {
				integrated.put(accountID, accounts.get(accountID));
			}
		}
		return integrated;
	}

	/**
	 * Adds the form's account: its configuration item (the form's CI type, name and description, with the
	 * values of the CI data hash in the tables of its type and ancestors) and its definition (name, login
	 * URL); answers the account's id.
	 */
	public Long accountCIAddition(AccountDefForm form) throws Exception
	{
		CMDBUtil cmdbUtil = CMDBUtil.getInstance();
		DataObject accountDO = DataAccess.constructDataObject();
		Long ciTypeID = Long.valueOf(form.getCiTypeId());
		Row ci = new Row("CI");
		ci.set("CINAME", form.getCiName());
		ci.set("CITYPEID", ciTypeID);
		ci.set("DESCRIPTION", form.getDescription());
		accountDO.addRow(ci);
		for (Object typeID : cmdbUtil.getParentCITypeIds(ciTypeID, null)) {
			String tableName = cmdbUtil.getCITypeTableName((Long) typeID);
			if (tableName != null) {
				Row typeRow = new Row(tableName);
				typeRow.set("CIID", ci.get("CIID"));
				CMDBUtil.setAttributeValues(typeRow, form.getAllCIDataHash());
				accountDO.addRow(typeRow);
			}
		}
		Row account = new Row("AccountDefinition");
		account.set("ORG_NAME", form.getAccountName());
		account.set("LOGINURL", form.getLoginURL());
		account.set("CIID", ci.get("CIID"));
		accountDO.addRow(account);
		accountDO = DataAccess.add(accountDO);
		return (Long) accountDO.getFirstValue("AccountDefinition", "ORG_ID");
	}

	/** Stores the form's name, login URL, description and CI data hash in the account and its configuration item; answers its id. */
	public Long accountCIUpdation(AccountDefForm form, Long accountID) throws Exception
	{
		DataObject accountDO = getAccountDefinitionDO(accountID);
		Row account = accountDO.getFirstRow("AccountDefinition");
		account.set("ORG_NAME", form.getAccountName());
		account.set("LOGINURL", form.getLoginURL());
		accountDO.updateRow(account);
		DataAccess.update(accountDO);
		Long ciID = (Long) account.get("CIID");
		if (ciID != null) {
			DataObject ciDO = CMDBUtil.getInstance().getCIDetailsDo(ciID);
			Iterator tables = ciDO.getTableNames().iterator();
			while (tables.hasNext()) {
				Row row = ciDO.getFirstRow((String) tables.next());
				if ("CI".equals(row.getTableName())) {
					row.set("CINAME", form.getCiName());
					row.set("DESCRIPTION", form.getDescription());
				} else {
					CMDBUtil.setAttributeValues(row, form.getAllCIDataHash());
				}
				ciDO.updateRow(row);
			}
			DataAccess.update(ciDO);
		}
		return accountID;
	}

	/** Every account, id to name, by name; the active ones only when onlyActive. */
	public LinkedHashMap<Long, String> getAllAccounts(boolean onlyActive) throws Exception
	{
		LinkedHashMap<Long, String> accounts = getAllAccounts();
		if (onlyActive) {
			Iterator<Row> rows = DataAccess.get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ISINACTIVE"), Boolean.TRUE, QueryConstants.EQUAL)).getRows("AccountDefinition");
			while (rows.hasNext()) {
				accounts.remove(rows.next().get("ORG_ID"));
			}
		}
		return accounts;
	}

	/** Every account, id to name, by name. */
	public LinkedHashMap<Long, String> getAllAccounts() throws Exception
	{
		Iterator<Row> rows = DataAccess.get("AccountDefinition", (Criteria) null).getRows("AccountDefinition");
		LinkedHashMap<Long, String> accounts = new LinkedHashMap<Long, String>();
		ArrayList<Row> all = new ArrayList<Row>();
		while (rows.hasNext()) {
			all.add(rows.next());
		}
		Collections.sort(all, (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(a.get("ORG_NAME")), String.valueOf(b.get("ORG_NAME"))));
		for (Row row : all) {
			accounts.put((Long) row.get("ORG_ID"), (String) row.get("ORG_NAME"));
		}
		return accounts;
	}

	/** The accounts the user belongs to, id to name, by name; an administrator has them all. */
	public LinkedHashMap<Long, String> getAllAccounts(Long userID) throws Exception
	{
		LinkedHashMap<Long, String> accounts = getAllAccounts();
		if (userID != null && userID.equals(ServiceDeskUtil.getInstance().getUserId()) && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			return accounts;
		}
		accounts.keySet().retainAll(getUserAccounts(userID));
		return accounts;
	}

	public Map<Long, String> getAllAccounts_ReadOnly() throws Exception
	{
		return Collections.unmodifiableMap(getAllAccounts());
	}

	public Map<Long, String> getAllAccounts_ReadOnly(Long userID) throws Exception
	{
		return Collections.unmodifiableMap(getAllAccounts(userID));
	}

	/** The accounts of the sites the user is mapped to, and his requester account. */
	public ArrayList<Long> getUserAccounts(Long userID) throws Exception
	{
		LinkedHashSet<Long> accounts = new LinkedHashSet<Long>();
		for (Long siteID : getUserSites(userID)) {
			Long accountID = getAccountForSite(siteID);
			if (accountID != null) {
				accounts.add(accountID);
			}
		}
		Long requesterAccount = getRequesterAccount(userID);
		if (requesterAccount != null) {
			accounts.add(requesterAccount);
		}
		return new ArrayList<Long>(accounts);
	}

	/** The signed-in user's accounts. */
	public ArrayList<Long> getUserAccounts() throws Exception
	{
		return getUserAccounts(ServiceDeskUtil.getInstance().getUserId());
	}

	public Set<Long> getUserAccounts_ReadOnly(Long userID) throws Exception
	{
		return Collections.unmodifiableSet(new LinkedHashSet<Long>(getUserAccounts(userID)));
	}

	/** The account's sites that are not deleted, id to name. */
	public HashMap<Long, String> getSitesForAccount(Long accountID) throws Exception
	{
		LinkedHashMap<Long, String> sites = new LinkedHashMap<Long, String>();
		if (accountID == null) {
			return sites;
		}
		Iterator<Row> rows = DataAccess.get("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountID, QueryConstants.EQUAL)).getRows("AccountSiteMapping");
		while (rows.hasNext()) {
			Long siteID = (Long) rows.next().get("SITEID");
			if (!isSiteDeleted(siteID)) {
				Row org = DataAccess.get("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteID, QueryConstants.EQUAL)).getFirstRow("SDOrganization");
				sites.put(siteID, org == null ? null : (String) org.get("NAME"));
			}
		}
		return sites;
	}

	/** The account's sites that the user may work in: all for an administrator, else those he is mapped to. */
	public HashMap<Long, String> getSitesForAccount(Long accountID, Long userID) throws Exception
	{
		HashMap<Long, String> sites = getSitesForAccount(accountID);
		if (userID == null || (userID.equals(ServiceDeskUtil.getInstance().getUserId()) && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
			return sites;
		}
		ArrayList<Long> userSites = getUserSites(userID);
		if (!userSites.isEmpty()) {
			sites.keySet().retainAll(userSites);
		}
		return sites;
	}

	/** As getSitesForAccount(accountID, userID); with appendAccountName each site's name reads "account - site". */
	public HashMap<Long, String> getSitesForAccount(Long accountID, Long userID, boolean appendAccountName) throws Exception
	{
		HashMap<Long, String> sites = getSitesForAccount(accountID, userID);
		if (appendAccountName) {
			String accountName = getAccountName(accountID);
			for (Map.Entry<Long, String> site : sites.entrySet()) {
				site.setValue(accountName + " - " + site.getValue());//No I18N
			}
		}
		return sites;
	}

	/** The account of the request served on this thread, as text; null when none is set. */
	public String getAccountIDFromThread()
	{
		Long accountID = AccountThreadLocal.getAccountId();
		return accountID == null ? null : accountID.toString();
	}

	public void setThreadLocalAccount(Long accountID)
	{
		AccountThreadLocal.setAccountId(accountID);
	}

	/** Whether the category is offered in the account: one mapped to no account is offered in all. */
	public boolean checkCategoryAccountAssociation(Long accountID, Long categoryID) throws Exception
	{
		Iterator<Row> rows = DataAccess.get("CategoryAccountMapping", new Criteria(Column.getColumn("CategoryAccountMapping", "CATEGORYID"), categoryID, QueryConstants.EQUAL)).getRows("CategoryAccountMapping");
		if (!rows.hasNext()) {
			return true;
		}
		while (rows.hasNext()) {
			if (rows.next().get("ACCOUNTID").equals(accountID)) {
				return true;
			}
		}
		return false;
	}

	/** For each account its sites (not deleted) that the user may work in (all with no user), at most limit of each (0: all). */
	public HashMap<Long, ArrayList<Long>> getAccountSiteMap(Long[] accountIDs, Long userID, int limit) throws Exception
	{
		HashMap<Long, ArrayList<Long>> accountSites = new HashMap<Long, ArrayList<Long>>();
		for (Long accountID : accountIDs) {
			ArrayList<Long> sites = new ArrayList<Long>(getSitesForAccount(accountID, userID).keySet());
			Collections.sort(sites);
			accountSites.put(accountID, limit > 0 && sites.size() > limit ? new ArrayList<Long>(sites.subList(0, limit)) : sites);
		}
		return accountSites;
	}

	/** The technicians (HelpDeskCrew) mapped to a site of the accounts that the user may work in, id to name. */
	public HashMap<Long, String> getAccountTechs(Long[] accountIDs, Long userID) throws Exception
	{
		ArrayList<Long> sites = new ArrayList<Long>();
		for (Long accountID : accountIDs) {
			sites.addAll(getSitesForAccount(accountID, userID).keySet());
		}
		HashMap<Long, String> techs = new HashMap<Long, String>();
		if (sites.isEmpty()) {
			return techs;
		}
		Iterator<Row> mappings = DataAccess.get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), sites.toArray(), QueryConstants.IN)).getRows("UserSiteMapping");
		while (mappings.hasNext()) {
			Long techID = (Long) mappings.next().get("USERID");
			if (techs.containsKey(techID) || DataAccess.get("HelpDeskCrew", new Criteria(Column.getColumn("HelpDeskCrew", "TECHNICIANID"), techID, QueryConstants.EQUAL)).isEmpty()) {
				continue;
			}
			Row user = DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), techID, QueryConstants.EQUAL)).getFirstRow("SDUser");
			techs.put(techID, user == null ? null : (String) user.get("FIRSTNAME"));
		}
		return techs;
	}

	/**
	 * The sites of the accounts (all accounts when none are given) that the user may work in (any
	 * user when null), whose name holds siteName (any when null), site id to name; with
	 * appendAccountName each name reads "account - site". Deleted sites are left out when
	 * onlyActive, else they are kept under their account.
	 */
	public Map<Long, String> getSiteAccountList(Long[] accountIDs, boolean onlyActive, Long userID, String siteName, boolean appendAccountName) throws Exception
	{
		LinkedHashMap<Long, String> siteMap = new LinkedHashMap<Long, String>();
		Iterable<Long> accounts = accountIDs == null ? getAllAccounts().keySet() : java.util.Arrays.asList(accountIDs);
		for (Long accountID : accounts) {
			HashMap<Long, String> sites = getSitesForAccount(accountID, userID, appendAccountName);
			if (!onlyActive) {
				Iterator<Row> mapped = DataAccess.get("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountID, QueryConstants.EQUAL)).getRows("AccountSiteMapping");
				while (mapped.hasNext()) {
					Long siteID = (Long) mapped.next().get("SITEID");
					if (!sites.containsKey(siteID)) {
						Row org = DataAccess.get("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteID, QueryConstants.EQUAL)).getFirstRow("SDOrganization");
						String name = org == null ? null : (String) org.get("NAME");
						sites.put(siteID, appendAccountName ? getAccountName(accountID) + " - " + name : name);//No I18N
					}
				}
			}
			for (Map.Entry<Long, String> site : sites.entrySet()) {
				if (siteName == null || (site.getValue() != null && site.getValue().toLowerCase().contains(siteName.toLowerCase()))) {
					siteMap.put(site.getKey(), site.getValue());
				}
			}
		}
		return siteMap;
	}

	/** The sites of the accounts, as id and name objects; with onlyActive the deleted ones are left out. */
	public JSONArray getSiteJSONForAccount(Long[] accountIDs, boolean onlyActive) throws Exception
	{
		return toJSON(getSiteAccountList(accountIDs, onlyActive, null, null, false));
	}

	/** The categories offered in any of the accounts (those mapped to them or to no account), as id and name objects. */
	public JSONArray getCategoriesForAccount(Long[] accountIDs) throws Exception
	{
		LinkedHashMap<Long, String> categories = new LinkedHashMap<Long, String>();
		Iterator<Row> rows = DataAccess.get("CategoryDefinition", (Criteria) null).getRows("CategoryDefinition");
		while (rows.hasNext()) {
			Row category = rows.next();
			if (Boolean.TRUE.equals(category.get("ISDELETED"))) {
				continue;
			}
			for (Long accountID : accountIDs == null ? new Long[0] : accountIDs) {
				if (checkCategoryAccountAssociation(accountID, (Long) category.get("CATEGORYID"))) {
					categories.put((Long) category.get("CATEGORYID"), (String) category.get("CATEGORYNAME"));
					break;
				}
			}
		}
		return toJSON(categories);
	}

	/** The support groups (QueueDefinition) of the accounts' sites, and with isGlobal those of no site, as id and name objects. */
	public JSONArray getSupportGroupForAccount(Long[] accountIDs, boolean isGlobal) throws Exception
	{
		Set<Long> sites = getSiteAccountList(accountIDs, true, null, null, false).keySet();
		LinkedHashMap<Long, String> groups = new LinkedHashMap<Long, String>();
		Iterator<Row> rows = DataAccess.get("QueueDefinition", (Criteria) null).getRows("QueueDefinition");
		while (rows.hasNext()) {
			Row group = rows.next();
			if (Boolean.TRUE.equals(group.get("ISDELETED"))) {
				continue;
			}
			Long siteID = (Long) group.get("SITEID");
			if ((siteID == null && isGlobal) || (siteID != null && sites.contains(siteID))) {
				groups.put((Long) group.get("QUEUEID"), (String) group.get("QUEUENAME"));
			}
		}
		return toJSON(groups);
	}

	/** The user groups of the accounts (UserGroupsAccMapping), as id and name objects. */
	public JSONArray getUserGroupsForAccount(Long[] accountIDs) throws Exception
	{
		LinkedHashMap<Long, String> groups = new LinkedHashMap<Long, String>();
		if (accountIDs == null || accountIDs.length == 0) {
			return toJSON(groups);
		}
		Iterator<Row> mappings = DataAccess.get("UserGroupsAccMapping", new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), accountIDs, QueryConstants.IN)).getRows("UserGroupsAccMapping");
		while (mappings.hasNext()) {
			Long groupID = (Long) mappings.next().get("USERGROUPID");
			Row group = DataAccess.get("UserGroups", new Criteria(Column.getColumn("UserGroups", "ID"), groupID, QueryConstants.EQUAL)).getFirstRow("UserGroups");
			if (group != null) {
				groups.put(groupID, (String) group.get("NAME"));
			}
		}
		return toJSON(groups);
	}

	/**
	 * The fields of an account shown to those who may not see all of it (the account setting
	 * CONFIGURED_FIELDS: field names, comma separated).
	 */
	public LinkedHashSet getConfiguredAccFieldsForAPI() throws Exception
	{
		LinkedHashSet fields = new LinkedHashSet();
		String configured = com.adventnet.servicedesk.utils.GlobalConfigUtil.getInstance().getGlobalConfigValue("CONFIGURED_FIELDS", "Account", "");//No I18N
		for (String field : configured.split(",")) {
			if (!field.trim().isEmpty()) {
				fields.add(field.trim());
			}
		}
		return fields;
	}

	/** The account whose login URL (AccountDefinition.LOGINURL) the path segment names; null for none. */
	public Long getAccountForLoginUrl(String loginUrl) throws Exception
	{
		if (loginUrl == null || loginUrl.isEmpty()) {
			return null;
		}
		Row account = DataAccess.get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "LOGINURL"), loginUrl, QueryConstants.EQUAL, false)).getFirstRow("AccountDefinition");
		return account == null ? null : (Long) account.get("ORG_ID");
	}

	/** The configuration item of the account (AccountDefinition.CIID), as text; null for none. */
	public String getCIIDForAccount(String accountID) throws Exception
	{
		Row account = DataAccess.get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), Long.valueOf(accountID), QueryConstants.EQUAL)).getFirstRow("AccountDefinition");
		return account == null || account.get("CIID") == null ? null : account.get("CIID").toString();
	}

	/** The CI type of the accounts' configuration items ("Account"). */
	public Long getAccountCITypeID() throws Exception
	{
		return com.adventnet.servicedesk.cmdb.util.CMDBUtil.getInstance().getCITypeId("Account");//No I18N
	}

	private JSONArray toJSON(Map<Long, String> idNames) throws Exception
	{
		JSONArray array = new JSONArray();
		for (Map.Entry<Long, String> entry : idNames.entrySet()) {
			array.put(new JSONObject().put("id", entry.getKey().toString()).put("name", entry.getValue()));
		}
		return array;
	}

	/** The sites mapped to the user. */
	public ArrayList<Long> getUserSites(Long userID) throws Exception
	{
		ArrayList<Long> sites = new ArrayList<Long>();
		if (userID == null) {
			return sites;
		}
		Iterator<Row> rows = DataAccess.get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userID, QueryConstants.EQUAL)).getRows("UserSiteMapping");
		while (rows.hasNext()) {
			sites.add((Long) rows.next().get("SITEID"));
		}
		return sites;
	}

	private boolean isSiteDeleted(Long siteID) throws Exception
	{
		Row site = DataAccess.get("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteID, QueryConstants.EQUAL)).getFirstRow("SiteDefinition");
		return site != null && Boolean.TRUE.equals(site.get("ISDELETED"));
	}
}
