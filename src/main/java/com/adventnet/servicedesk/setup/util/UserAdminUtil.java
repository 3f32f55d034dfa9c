package com.adventnet.servicedesk.setup.util;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The administration of users (requesters and technicians): who they are, their roles, sites,
 * managers and mail addresses, and taking them out. Each edition gives its own (HdUserAdminUtil
 * for the help desk, named under USERADMIN_UTIL), which getInstance hands out.
 */
public class UserAdminUtil
{
	/**
	 * The ids of the users marked VIP (SDUser ISVIPUSER).
	 */
	public ArrayList getVipUserList() throws Exception
	{
		ArrayList vipUsers = new ArrayList();
		DataObject users = ResourcesUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "ISVIPUSER"), Boolean.TRUE, QueryConstants.EQUAL));
		Iterator rows = users.getRows("SDUser");
		while (rows.hasNext())
		{
			vipUsers.add(((Row) rows.next()).get("USERID"));
		}
		return vipUsers;
	}

	private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());

	/** Stands for all the technicians where a technician is chosen. */
	public static final Long ALL_TECH_ID = -1L;

	/** Which requests a manager sees: own, the department's, the site's, the account's, all. */
	public static final Integer MANAGERROLE_OWN_REQUEST = 0;
	public static final Integer MANAGERROLE_DEPT_REQUEST = 1;
	public static final Integer MANAGERROLE_SITE_REQUEST = 2;
	public static final Integer MANAGERROLE_ACCOUNT_REQUEST = 3;
	public static final Integer MANAGERROLE_ALL_REQUEST = 4;

	public static UserAdminUtil getInstance()
	{
		return HdUserAdminUtil.getInstance();
	}

	/* ---------------- who a user is ---------------- */

	/**
	 * The user of the mail address, or null.
	 */
	public Long getUserId(String mailId) throws Exception
	{
		return ServiceDeskUtil.getInstance().getUserIdForMail(mailId);
	}

	/**
	 * The user of the login name in the domain (null or "-" for a local login), or null.
	 */
	public Long getUserIdForUserDomainNames(String loginName, String domainName) throws Exception
	{
		DataObject login = ServiceDeskUtil.getInstance().getUserLoginStatus(domainName, loginName);
		return login.isEmpty() ? null : (Long) login.getFirstValue("AaaLogin", "USER_ID");
	}

	public boolean isTechnician(Long userId) throws Exception
	{
		return userId != null && !ResourcesUtil.getInstance().get("HelpDeskCrew", new Criteria(Column.getColumn("HelpDeskCrew", "TECHNICIANID"), userId, QueryConstants.EQUAL)).isEmpty();
	}

	public boolean isRequester(Long userId) throws Exception
	{
		return userId != null && ServiceDeskUtil.getInstance().getUserFromLRUCache(userId) != null && !isTechnician(userId);
	}

	/**
	 * Those of the users that are technicians.
	 */
	public ArrayList isTechList(String[] userIds) throws Exception
	{
		ArrayList techs = new ArrayList();
		for (String userId : userIds)
		{
			if (isTechnician(Long.valueOf(userId)))
			{
				techs.add(userId);
			}
		}
		return techs;
	}

	/**
	 * An active user (SDUser.STATUS ACTIVE).
	 */
	public boolean isActiveUser(Long userId) throws Exception
	{
		return checkSDUserStatus(userId, "ACTIVE");
	}

	/**
	 * Whether the user's SDUser.STATUS is the status (ACTIVE, INACTIVE, UNAPPROVED ...).
	 */
	public boolean checkSDUserStatus(Long userId, String status) throws Exception
	{
		DataObject user = ResourcesUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL));
		return !user.isEmpty() && status.equalsIgnoreCase((String) user.getFirstValue("SDUser", "STATUS"));
	}

	/**
	 * The user's rows (AaaUser, SDUser, login and contact).
	 */
	public DataObject getUserDO(Long userId) throws Exception
	{
		return ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
	}

	/**
	 * The user whose telephone extension (SDUser.EXTENSION) or phone number is the number.
	 */
	public DataObject getUserDOForExtension(String number) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUser"));
		sq.addJoin(new Join("SDUser", "AaaUserContactInfo", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("SDUser", "*"));
		sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		Criteria criteria = new Criteria(Column.getColumn("SDUser", "EXTENSION"), number, QueryConstants.EQUAL);
		criteria = criteria.or(new Criteria(Column.getColumn("AaaContactInfo", "LANDLINE"), number, QueryConstants.EQUAL));
		criteria = criteria.or(new Criteria(Column.getColumn("AaaContactInfo", "MOBILE"), number, QueryConstants.EQUAL));
		sq.setCriteria(criteria);
		return ResourcesUtil.getInstance().get(sq);
	}

	public DataObject getUserDOForExtension(Long number) throws Exception
	{
		return getUserDOForExtension(String.valueOf(number));
	}

	/**
	 * The technicians who take calls (SDUser.ENABLETELEPHONY): their ids.
	 */
	public ArrayList gettelephonyEnabledTech() throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUser"));
		sq.addJoin(new Join("SDUser", "HelpDeskCrew", new String[]{"USERID"}, new String[]{"TECHNICIANID"}, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("SDUser", "*"));
		sq.addSelectColumn(Column.getColumn("HelpDeskCrew", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("SDUser", "ENABLETELEPHONY"), Boolean.TRUE, QueryConstants.EQUAL));
		ArrayList techs = new ArrayList();
		Iterator rows = ResourcesUtil.getInstance().get(sq).getRows("SDUser");
		while (rows.hasNext())
		{
			techs.add(((Row) rows.next()).get("USERID"));
		}
		return techs;
	}

	/**
	 * How many active technicians there are.
	 */
	public int getTechnicianCount() throws Exception
	{
		return ServiceDeskUtil.getInstance().getAllTechnician().size();
	}

	/**
	 * The user for an API answer: id, name, mail address; null for no user.
	 */
	public JSONObject getTrimmedUserForAPI(Long userId, Boolean selectAll) throws Exception
	{
		if (userId == null)
		{
			return null;
		}
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		JSONObject user = new JSONObject();
		user.put("id", userId.toString());
		user.put("name", sdUtil.getUserName(userId));
		String mail = sdUtil.getUserEMailID(userId);
		user.put("email_id", mail == null ? JSONObject.NULL : mail);
		return user;
	}

	/**
	 * The account of the user.
	 */
	public Long getAccountID(Long userId) throws Exception
	{
		return MDHUsers.getInstance().getAccountId(userId);
	}

	/* ---------------- roles ---------------- */

	/**
	 * Role id to name of the product's roles.
	 */
	public Map getUserRoles() throws Exception
	{
		Map roles = new LinkedHashMap();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaRole"));
		sq.addSelectColumn(Column.getColumn("AaaRole", "*"));
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaRole", "NAME"), true));
		Iterator rows = ResourcesUtil.getInstance().get(sq).getRows("AaaRole");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			roles.put(row.get("ROLE_ID"), row.get("NAME"));
		}
		return roles;
	}

	/**
	 * The ids of the users who hold the role.
	 */
	public ArrayList getUsersWithRole(String role) throws Exception
	{
		return new ArrayList(ServiceDeskUtil.getInstance().getTechsWithRole(role, "userid").keySet());
	}

	/* ---------------- sites and departments ---------------- */

	/**
	 * The ids of the sites the user is associated with; "null" for the mapping to no site.
	 */
	public Object[] getUserSiteIDs(Long userId) throws Exception
	{
		Object[] sites = ServiceDeskUtil.getInstance().getUserSiteMappingCache(userId).toArray();
		for (int index = 0; index < sites.length; index++)
		{
			sites[index] = sites[index] == null ? "null" : sites[index];
		}
		return sites;
	}

	/**
	 * The departments as choices (id and "department (site)"), in name order; only those not
	 * deleted when onlyActive.
	 */
	public ArrayList populateDepartment(boolean onlyActive) throws Exception
	{
		Map depts = new LinkedHashMap();
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Iterator rows = sdUtil.getDepartmentDO().getRows("DepartmentDefinition");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			if (onlyActive && Boolean.TRUE.equals(row.get("ISDELETED")))
			{
				continue;
			}
			String site = sdUtil.getSiteName((Long) row.get("SITEID"));
			depts.put(row.get("DEPTID"), row.get("DEPTNAME") + (site == null ? "" : " (" + site + ")"));
		}
		return ServiceDeskUtil.getAsArrayList(sdUtil.getSortedMap(depts), null, null, false);
	}

	/**
	 * The head of the user's department (DepartmentDefinition.DEPTHEADID), or null.
	 */
	public Long getUserDepartmentHead(Long userId) throws Exception
	{
		Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(userId);
		if (deptId == null)
		{
			return null;
		}
		Row dept = ServiceDeskUtil.getInstance().getDepartmentDO().getRow("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL));
		return dept == null ? null : (Long) dept.get("DEPTHEADID");
	}

	/**
	 * The user's manager (UserManager.MANAGERID), or null.
	 */
	public Long getReportingTo(Long userId) throws Exception
	{
		DataObject manager = ResourcesUtil.getInstance().get("UserManager", new Criteria(Column.getColumn("UserManager", "USERID"), userId, QueryConstants.EQUAL));
		return manager.isEmpty() ? null : (Long) manager.getFirstValue("UserManager", "MANAGERID");
	}

	/* ---------------- mail addresses ---------------- */

	/**
	 * The requester's other mail addresses (RequesterEMailIDs).
	 */
	public Vector getRequesterSecondaryEmail(Long userId) throws Exception
	{
		Vector mails = new Vector();
		Iterator rows = ResourcesUtil.getInstance().get("RequesterEMailIDs", new Criteria(Column.getColumn("RequesterEMailIDs", "USERID"), userId, QueryConstants.EQUAL)).getRows("RequesterEMailIDs");
		while (rows.hasNext())
		{
			mails.add(((Row) rows.next()).get("EMAILID"));
		}
		return mails;
	}

	/**
	 * Whether any of the addresses is one of the requester's other mail addresses.
	 */
	public boolean checkSecondaryReqEmail(Long userId, String[] mailIds) throws Exception
	{
		Vector secondary = getRequesterSecondaryEmail(userId);
		for (String mail : mailIds)
		{
			for (Object known : secondary)
			{
				if (mail != null && mail.trim().equalsIgnoreCase(String.valueOf(known)))
				{
					return true;
				}
			}
		}
		return false;
	}

	public void deleteUserAlternateMailIds(Long userId) throws Exception
	{
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("RequesterEMailIDs", "USERID"), userId, QueryConstants.EQUAL));
	}

	/* ---------------- names in lists ---------------- */

	/**
	 * The name with the account manager's mark.
	 */
	public String getAccMgrNameWithIcon(String userName, Boolean isAccountManager)
	{
		return Boolean.TRUE.equals(isAccountManager) ? userName + "<span class=\"acc-mgr-icon\" title=\"Account Manager\"></span>" : userName;
	}

	/**
	 * The name with the VIP mark.
	 */
	public String getRequesterNameWithVIPIcon(String userName, Boolean isVIPUser, Long userId)
	{
		return Boolean.TRUE.equals(isVIPUser) ? "<span class=\"vip-icon\" title=\"VIP User\" data-userid=\"" + userId + "\"></span>" + userName : userName;
	}

	/**
	 * Marks a VIP user's name in the list's cell (the user's id is the cell's value).
	 */
	public void setVIPIconWithName(TransformerContext context) throws Exception
	{
		setVIPIconWithName(context, context.getPropertyName());
	}

	public void setVIPIconWithName(TransformerContext context, String propertyName) throws Exception
	{
		Object value = context.getAssociatedPropertyValue(propertyName);
		if (!(value instanceof Long))
		{
			return;
		}
		DataObject user = ServiceDeskUtil.getInstance().getUserFromLRUCache(value);
		if (user != null && user.containsTable("SDUser") && Boolean.TRUE.equals(user.getFirstValue("SDUser", "ISVIPUSER")))
		{
			Object shown = context.getRenderedAttributes().get("VALUE");
			String name = shown == null ? XSSEncoder.getInstance().encodeHTML((String) user.getFirstValue("AaaUser", "FIRST_NAME")) : shown.toString();
			context.getRenderedAttributes().put("VALUE", getRequesterNameWithVIPIcon(name, Boolean.TRUE, (Long) value));
		}
	}

	/* ---------------- validating users given to the API ---------------- */

	/**
	 * The technician the API input names (by "id", else "email_id", else "name") when he may
	 * work in the site: a technician of the site or of all sites. The current one stays as he is.
	 */
	public Long validateAndGetTechIdForAPI(JSONObject techJSON, Long siteId, Long currentTechId) throws Exception
	{
		Long techId = findUser(techJSON);
		if (techId != null && techId.equals(currentTechId))
		{
			return currentTechId;
		}
		return isTechnicianOfSite(techId, siteId) ? techId : null;
	}

	public Long validateAndGetTechIdForWorkOrderAPI(JSONObject techJSON, Long siteId) throws Exception
	{
		Long techId = findUser(techJSON);
		return isTechnicianOfSite(techId, siteId) ? techId : null;
	}

	private Long findUser(JSONObject json) throws Exception
	{
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		long id = json.optLong("id", -1);
		if (id != -1)
		{
			return id;
		}
		String mail = json.optString("email_id", null);
		if (mail != null)
		{
			return sdUtil.getUserIdForMail(mail);
		}
		String name = json.optString("name", null);
		return name == null ? null : sdUtil.getUserIdForName(name);
	}

	private boolean isTechnicianOfSite(Long techId, Long siteId) throws Exception
	{
		if (techId == null || !isTechnician(techId) || !isActiveUser(techId))
		{
			return false;
		}
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		return siteId == null || sdUtil.getSDAllAccessTechnicians(null).containsKey(techId) || sdUtil.getUserSiteMappingCache(techId).contains(siteId);
	}

	/* ---------------- taking users out ---------------- */

	/**
	 * Ends the account's sessions (a user whose login changed or was taken away).
	 */
	public void invalidateSessions(Long accountId) throws Exception
	{
		MDHUsers.getInstance().removeAllActiveSessionsForAccount(accountId);
	}

	/**
	 * Takes away the user's login (AaaLogin and what hangs on it), after ending its sessions; whether
	 * the user had one.
	 */
	public boolean toRemoveLoginDetail(HttpServletRequest request, String userId) throws Exception
	{
		Long accountId = getAccountID(Long.valueOf(userId));
		if (accountId != null)
		{
			invalidateSessions(accountId);
		}
		return ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), Long.valueOf(userId), QueryConstants.EQUAL)) > 0;
	}

	/**
	 * Empties the user form (every property back to a new form's), as after an add the next one starts blank.
	 */
	public void setFormValuesNull(RequesterDefForm form) throws Exception
	{
		org.apache.commons.beanutils.PropertyUtils.copyProperties(form, form.getClass().getDeclaredConstructor().newInstance());
	}

	/**
	 * The configuration items (SDUser.CIID) of the users.
	 */
	public String[] getUserCiidArray(String[] userIds) throws Exception
	{
		List ciids = new ArrayList();
		for (String userId : userIds)
		{
			DataObject user = ResourcesUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), Long.valueOf(userId), QueryConstants.EQUAL));
			if (!user.isEmpty() && user.getFirstValue("SDUser", "CIID") != null)
			{
				ciids.add(user.getFirstValue("SDUser", "CIID").toString());
			}
		}
		return (String[]) ciids.toArray(new String[ciids.size()]);
	}

	/**
	 * The users' ids as given, without empty ones.
	 */
	public String[] getUserIDList(String[] userIds)
	{
		List ids = new ArrayList();
		for (int i = 0; userIds != null && i < userIds.length; i++)
		{
			if (userIds[i] != null && !userIds[i].trim().isEmpty())
			{
				ids.add(userIds[i].trim());
			}
		}
		return (String[]) ids.toArray(new String[ids.size()]);
	}

	/**
	 * Takes the users out: marks them deleted (SDUser.STATUS DELETED) and drops their logins.
	 */
	public void deleteUserDetails(String[] userIds, String userType, Long byUserId) throws Exception
	{
		for (String userId : userIds)
		{
			toRemoveLoginDetail(null, userId);
			UpdateQuery update = new UpdateQueryImpl("SDUser");
			update.setUpdateColumn("STATUS", "DELETED");
			update.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), Long.valueOf(userId), QueryConstants.EQUAL));
			ResourcesUtil.getInstance().update(update);
		}
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", userType, userType + " deleted : " + String.join(",", userIds), "", 2, 3, byUserId);
	}

	/**
	 * The users taken out no longer manage anyone (UserManager).
	 */
	public void updateReportingto(String[] userIds) throws Exception
	{
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("UserManager", "MANAGERID"), toLongs(userIds), QueryConstants.IN));
	}

	/**
	 * The users taken out no longer head a department.
	 */
	public void updateDeptHead(String[] userIds) throws Exception
	{
		UpdateQuery update = new UpdateQueryImpl("DepartmentDefinition");
		update.setUpdateColumn("DEPTHEADID", null);
		update.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTHEADID"), toLongs(userIds), QueryConstants.IN));
		ResourcesUtil.getInstance().update(update);
	}

	/**
	 * The users taken out no longer approve service requests (SRApproverDetails).
	 */
	public void deleteUserApprovalMapping(String[] userIds) throws Exception
	{
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SRApproverDetails", "APPROVER"), toLongs(userIds), QueryConstants.IN));
	}

	/**
	 * The technician becomes a requester: no longer in HelpDeskCrew, his groups and sites left.
	 */
	public void moveTechToRequester(Long techId) throws Exception
	{
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), techId, QueryConstants.EQUAL));
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("HelpDeskCrew", "TECHNICIANID"), techId, QueryConstants.EQUAL));
		logger.log(Level.INFO, "Technician {0} made a requester", techId);
	}

	/**
	 * Counts the users of the kind taken out (GlobalConfig DeletedUsers of the kind), for the
	 * licence's count of users.
	 */
	public void updateDelUsersCount(String userType) throws Exception
	{
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		String count = sdUtil.getGlobalConfigParamValue("DeletedUsers", userType);
		ServiceDeskUtil.addOrUpdateGlobalConfig("DeletedUsers", userType, String.valueOf(count == null ? 1 : Long.parseLong(count) + 1));
	}

	/* ---------------- technicians and sites ---------------- */

	/**
	 * Those of the technicians who are associated with the site and no other.
	 */
	public Set checkUniqueSiteAssociationForTech(String[] techIds, String siteId) throws Exception
	{
		Set unique = new HashSet();
		for (String techId : techIds)
		{
			Vector sites = ServiceDeskUtil.getInstance().getUserSiteMappingCache(Long.valueOf(techId));
			if (sites.size() == 1 && String.valueOf(sites.get(0)).equals(siteId))
			{
				unique.add(Long.valueOf(techId));
			}
		}
		return unique;
	}

	/**
	 * Takes the technicians out of the groups (each a group id).
	 */
	public void clearTechAssociation(Vector groupIds, Vector techIds) throws Exception
	{
		if (groupIds.isEmpty() || techIds.isEmpty())
		{
			return;
		}
		Criteria criteria = new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), groupIds.toArray(), QueryConstants.IN);
		criteria = criteria.and(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), techIds.toArray(), QueryConstants.IN));
		ResourcesUtil.getInstance().delete(criteria);
	}

	/**
	 * Associates the technicians, whose only site was taken away, with the default site.
	 */
	public void associtaeUsersWithDefaultSite(Object[] techIds) throws Exception
	{
		Long siteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
		DataObject mappings = ResourcesUtil.getInstance().constructDataObject();
		for (Object techId : techIds)
		{
			Row row = new Row("UserSiteMapping");
			row.set("USERID", techId);
			row.set("SITEID", siteId);
			mappings.addRow(row);
		}
		if (!mappings.isEmpty())
		{
			ResourcesUtil.getInstance().add(mappings);
		}
	}

	private static Object[] toLongs(String[] ids)
	{
		Object[] longs = new Object[ids.length];
		for (int i = 0; i < ids.length; i++)
		{
			longs[i] = Long.valueOf(ids[i]);
		}
		return longs;
	}

	/* ---------------- a user's roles, sites, groups and API key, as saved from the user's form ---------------- */

	/**
	 * A new technician's sites, groups and roles (HdUserAdminUtil.grantUserRoles); the user's rows.
	 */
	public DataObject addUserRoleDetails(RequesterDefForm form, String userType, DataObject userDO) throws Exception
	{
		((HdUserAdminUtil) this).grantUserRoles(userType, form, userDO);
		return userDO;
	}

	/**
	 * The user's sites replaced by the form's ("null" for no site).
	 */
	public void updateUserSiteDetails(RequesterDefForm form, DataObject userDO) throws Exception
	{
		Long userId = (Long) userDO.getFirstValue("AaaUser", "USER_ID");
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, QueryConstants.EQUAL));
		String isAdmin = form instanceof TechnicianDefForm ? ((TechnicianDefForm) form).getIsAdmin() : null;
		DataObject sites = ((HdUserAdminUtil) this).setSiteAssociation(form.getAssociatedSites(), isAdmin, userId);
		if (sites != null)
		{
			ResourcesUtil.getInstance().add(sites);
		}
	}

	/**
	 * The technician's groups replaced by the form's.
	 */
	public void updateUserGroupDetails(RequesterDefForm form, DataObject userDO) throws Exception
	{
		if (form instanceof TechnicianDefForm)
		{
			((HdUserAdminUtil) this).setQueueAssociation(form.getAssociatedQueues(), userDO.getFirstValue("AaaUser", "USER_ID"));
		}
	}

	/**
	 * The technician's roles replaced by the form's assigned roles (none given: kept). The roles of
	 * a technician in no site are the same roles.
	 */
	public void updateUserRoleDetails(RequesterDefForm form, String userType, DataObject userDO, boolean addDefaultSiteRoles) throws Exception
	{
		Long accountId = getAccountID((Long) userDO.getFirstValue("AaaUser", "USER_ID"));
		if (form instanceof TechnicianDefForm && accountId != null)
		{
			((HdUserAdminUtil) this).associateRoles(accountId, (TechnicianDefForm) form);
		}
	}

	/**
	 * The API key the technician's form gives (with its validity, -1 for ever) kept for the login,
	 * as the API key page keeps it; nothing when the form gives none.
	 */
	public void setTechnicianKeyInfo(RequesterDefForm form, Long loginID) throws Exception
	{
		String techAPIKey = form instanceof TechnicianDefForm ? ((TechnicianDefForm) form).getTechAPIKey() : null;
		if (techAPIKey == null || techAPIKey.trim().isEmpty() || loginID == null)
		{
			return;
		}
		String validity = ((TechnicianDefForm) form).getApiKeyValidity();
		TechnicianKeyUtil keyUtil = TechnicianKeyUtil.getInstance();
		DataObject techKeyDO = keyUtil.getTechnicianKeyInfo(loginID);
		if (techKeyDO != null && !techKeyDO.isEmpty())
		{
			java.util.Hashtable updateHash = new java.util.Hashtable();
			updateHash.put("TECHNICIANKEY", keyUtil.getEncryptedTechKey(techAPIKey));
			updateHash.put("STATUS", "active");
			updateHash.put("VALIDITY", validity == null || validity.isEmpty() ? Long.valueOf(-1) : Long.valueOf(validity));
			keyUtil.updateTechnicianKeyInfo(updateHash, techKeyDO);
		}
		else
		{
			keyUtil.addTechnicianKeyInfo(techAPIKey, validity, loginID);
		}
	}
}
