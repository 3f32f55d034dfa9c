package com.adventnet.servicedesk.servlet.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The operations on users (requesters and technicians) that the user servlets and the mail
 * handling share.
 */
public class UserOperationUtil {
	private static Logger logger = Logger.getLogger(UserOperationUtil.class.getName());
	private static UserOperationUtil userOpnUtil = null;

	/** The sign-in service whose passwords the servlets change. */
	private static final String SERVICE = "AdventNetServiceDesk";

	public static UserOperationUtil getInstance() throws Exception {
		if (userOpnUtil == null) {
			userOpnUtil = new UserOperationUtil();
		}
		return userOpnUtil;
	}

	/**
	 * Whether the user is one of the help desk's technicians.
	 */
	public boolean isTechnician(Long userID) throws Exception {
		return UserAdminUtil.getInstance().isTechnician(userID);
	}

	/**
	 * Whether the signed-in user may act on users of the site (its id; null or "null" for no site): an
	 * administrator may, a site administrator for the sites he is associated with (no site when he holds
	 * "Resources not in any site"), anyone else not.
	 */
	public boolean isPermittedTechnician(String siteID) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		if (sdUtil.isUserContainsRole("SDAdmin")) {
			return true;
		}
		if (!sdUtil.isUserContainsRole("SDSiteAdmin")) {
			return false;
		}
		Long site = siteID == null || "null".equals(siteID) ? Long.valueOf(0) : Long.valueOf(siteID);
		return SiteOperationUtil.getInstance().getAssociatedSites(sdUtil.getUserId()).contains(site);
	}

	/**
	 * The id of the user whom the map names: by login name (in the map's domainName, "-" for a local
	 * login), else by e-mail, else by name; a technician ("isTech" true) or a requester. The map gets
	 * "hasMultipleRows" true when the name or e-mail fits more than one such user (the id is then null).
	 */
	public Long getRequesterID(HashMap userMap) throws Exception {
		userMap.put("hasMultipleRows", false);
		boolean isTech = Boolean.TRUE.equals(userMap.get("isTech"));
		String loginName = (String) userMap.get("loginName");
		if (loginName != null && !loginName.trim().isEmpty()) {
			String domain = (String) userMap.get("domainName");
			Long id = UserAdminUtil.getInstance().getUserIdForUserDomainNames(loginName.trim(), domain == null || domain.trim().isEmpty() ? "-" : domain.trim());
			if (id != null) {
				return id;
			}
		}
		String email = (String) userMap.get("email");
		if (email != null && !email.trim().isEmpty()) {
			DataObject users = DataAccess.get("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), email.trim(), QueryConstants.EQUAL, false));
			Long id = pickUser(userMap, users, "AaaContactInfo", "CONTACTINFO_ID", isTech);
			if (id != null || Boolean.TRUE.equals(userMap.get("hasMultipleRows"))) {
				return id;
			}
		}
		String name = (String) userMap.get("name");
		if (name != null && !name.trim().isEmpty()) {
			DataObject users = DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), name.trim(), QueryConstants.EQUAL, false));
			return pickUser(userMap, users, "AaaUser", "USER_ID", isTech);
		}
		return null;
	}

	/** The one user of the rows (of AaaUser, or of AaaContactInfo through AaaUserContactInfo) of the kind asked for. */
	private Long pickUser(HashMap userMap, DataObject rows, String table, String column, boolean isTech) throws Exception {
		Long found = null;
		for (Iterator it = rows.getRows(table); it.hasNext();) {
			Object key = ((Row) it.next()).get(column);
			Long userId = "AaaUser".equals(table) ? (Long) key : (Long) DataAccess.get("AaaUserContactInfo",
					new Criteria(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"), key, QueryConstants.EQUAL)).getFirstValue("AaaUserContactInfo", "USER_ID");
			if (userId == null || isTechnician(userId) != isTech) {
				continue;
			}
			if (found != null && !found.equals(userId)) {
				userMap.put("hasMultipleRows", true);
				return null;
			}
			found = userId;
		}
		return found;
	}

	/** Whether the text is the id of a user of the help desk (an SDUser row). */
	public boolean isValidUser(String userId) throws Exception {
		if (userId == null || !userId.trim().matches("\\d+")) {
			return false;
		}
		return !DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), Long.valueOf(userId.trim()), QueryConstants.EQUAL)).isEmpty();
	}

	/** The domain when it is one the help desk knows (DomainInfo), else null (a local user). */
	public String isValidDomain(String domainName) throws Exception {
		if (domainName == null || domainName.trim().isEmpty() || "-".equals(domainName.trim())) {
			return null;
		}
		DataObject domains = DataAccess.get("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName.trim(), QueryConstants.EQUAL, false));
		return domains.isEmpty() ? null : (String) domains.getFirstValue("DomainInfo", "DOMAINNAME");
	}

	/** Sets the password of the login (a local one). */
	public void chngPwdForUser(String loginName, String newPwd) throws Exception {
		AuthUtil.changePasswordForUser(loginName, SERVICE, null, newPwd, "-");
	}

	/**
	 * An administrator's change of a user's password: the login (loginName, in domainName when given) gets
	 * newPassword.
	 */
	public LinkedHashMap chngPwdForUser(HttpServletRequest request) throws Exception {
		return changePassword(request, null);
	}

	/**
	 * A user's change of his own password: the password he signed in with (password) becomes newPassword.
	 */
	public LinkedHashMap handlePasswordChange(HttpServletRequest request) throws Exception {
		return changePassword(request, request.getParameter("password"));
	}

	private LinkedHashMap changePassword(HttpServletRequest request, String oldPassword) {
		LinkedHashMap output = new LinkedHashMap();
		String loginName = request.getParameter("loginName");
		String newPassword = request.getParameter("newPassword");
		String domain = request.getParameter("domainName");
		if (loginName == null || loginName.trim().isEmpty() || newPassword == null || newPassword.isEmpty()) {
			output.put("OPERATIONSTATUS", "Failure");
			output.put("MESSAGE", "loginName and newPassword are mandatory");
			return output;
		}
		try {
			AuthUtil.changePasswordForUser(loginName.trim(), SERVICE, oldPassword, newPassword, domain == null || domain.trim().isEmpty() ? "-" : domain.trim());
			output.put("OPERATIONSTATUS", "Success");
			output.put("MESSAGE", "Password changed for " + loginName.trim());
		} catch (Exception e) {
			logger.log(Level.INFO, "The password of " + loginName + " was not changed", e);
			output.put("OPERATIONSTATUS", "Failure");
			output.put("MESSAGE", "Unable to change the password: " + e.getMessage());
		}
		return output;
	}

	/**
	 * Deletes the requester (or technician) that the request names by userid, else by loginName
	 * (domainName) or name, as the user servlets' delete operations ask.
	 */
	public LinkedHashMap handleDeleteUser(HttpServletRequest request, boolean isTechnician) throws Exception {
		LinkedHashMap output = new LinkedHashMap();
		HashMap userMap = new HashMap();
		userMap.put("loginName", request.getParameter("loginName"));
		userMap.put("domainName", request.getParameter("domainName"));
		userMap.put("name", request.getParameter("name"));
		userMap.put("email", request.getParameter("email"));
		userMap.put("isTech", isTechnician);
		String kind = isTechnician ? "Technician" : "Requester";
		Long userId = isValidUser(request.getParameter("userid")) ? Long.valueOf(request.getParameter("userid").trim()) : getRequesterID(userMap);
		if (userId == null || isTechnician(userId) != isTechnician) {
			output.put("OPERATIONSTATUS", "Failure");
			output.put("MESSAGE", Boolean.TRUE.equals(userMap.get("hasMultipleRows")) ? "More than one " + kind.toLowerCase() + " found" : kind + " not found");
			return output;
		}
		UserAdminUtil.getInstance().deleteUserDetails(new String[] { userId.toString() }, kind, ServiceDeskUtil.getInstance().getUserId());
		output.put("OPERATIONSTATUS", "Success");
		output.put("MESSAGE", kind + " deleted");
		return output;
	}

	/** The user's cost per hour ("cost", SDUser.COSTPERHOUR) and e-mail ("email"); null for no such user. */
	public Map getCostAndEmail(Long userId) throws Exception {
		if (userId == null) {
			return null;
		}
		DataObject user = DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL));
		if (user.isEmpty()) {
			return null;
		}
		Map details = new HashMap();
		details.put("cost", user.getFirstValue("SDUser", "COSTPERHOUR"));
		details.put("email", ServiceDeskUtil.getInstance().getUserEMailID(userId));
		return details;
	}

	/** The group (QueueDefinition, not deleted) of that name in the site (its id; null or "null" for no site), or null. */
	public Object getQueueID(String siteID, String groupName) throws Exception {
		Long site = siteID == null || "null".equals(siteID) ? null : Long.valueOf(siteID);
		Criteria criteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), groupName, QueryConstants.EQUAL, false)
				.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), site, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL)
						.or(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), null, QueryConstants.EQUAL)));
		DataObject groups = DataAccess.get("QueueDefinition", criteria);
		return groups.isEmpty() ? null : groups.getFirstValue("QueueDefinition", "QUEUEID");
	}

	/** The sites the user may act on, each id to its name (no site, 0, when he holds "Resources not in any site"). */
	public Map getAssociatedSites(Long userId) throws Exception {
		return SiteOperationUtil.getInstance().getUserPermittedSites(userId);
	}
}
