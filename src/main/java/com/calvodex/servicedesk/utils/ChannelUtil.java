package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A channel's details for its chat (a chat whose entity is a channel): its name, type, state, icon and the criteria
 * of who may join it, its users with their role in it, and what each role may do there (Channel, ChannelStates,
 * ChannelUsers, ChannelRoles, ChannelRolePermissions; a permission row without a channel is the default for all).
 */
public class ChannelUtil {

	private static Logger logger = Logger.getLogger(ChannelUtil.class.getName());
	private static ChannelUtil instance = null;

	public static synchronized ChannelUtil getInstance() {
		if (instance == null) {
			instance = new ChannelUtil();
		}
		return instance;
	}

	private Object getChannelValue(Long channelId, String column) throws Exception {
		return DBUtilities.getInstance().getResultObject("Channel", new Criteria(Column.getColumn("Channel", "ID"), channelId, QueryConstants.EQUAL), column);
	}

	public String getChannelName(Long channelId) throws Exception {
		return (String) getChannelValue(channelId, "NAME");
	}

	/** "team" (technicians) or "org" (all users). */
	public String getChannelType(Long channelId) throws Exception {
		return (String) getChannelValue(channelId, "TYPE");
	}

	public Long getChannelIconMediaId(Long channelId) throws Exception {
		return (Long) getChannelValue(channelId, "ICON_MEDIAID");
	}

	/** Who may be added to the channel, as a v3 search criteria list (null when the channel names none). */
	public JSONArray getChannelCriteria(Long channelId) throws Exception {
		String criteria = (String) getChannelValue(channelId, "CRITERIA");
		return criteria == null ? null : new JSONArray(criteria);
	}

	/** The channel's state (Running, Trashed), or null for no such channel. */
	public String getChannelStatus(Long channelId) throws Exception {
		Long statusId = (Long) getChannelValue(channelId, "STATUS");
		return statusId == null ? null
				: (String) DBUtilities.getInstance().getResultObject("ChannelStates", new Criteria(Column.getColumn("ChannelStates", "ID"), statusId, QueryConstants.EQUAL), "STATUS");
	}

	public Long getChannelStatusId(String status) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("ChannelStates", new Criteria(Column.getColumn("ChannelStates", "STATUS"), status, QueryConstants.EQUAL), "ID");
	}

	public Long getChannelUserRoleId(String role) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("ChannelRoles", new Criteria(Column.getColumn("ChannelRoles", "NAME"), role, QueryConstants.EQUAL), "ID");
	}

	private DataObject getChannelUsers(Long channelId, Long userId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChannelUsers"));
		sql.addJoin(new Join("ChannelUsers", "ChannelRoles", new String[] {"ROLEID"}, new String[] {"ID"}, Join.LEFT_JOIN));
		sql.addSelectColumn(Column.getColumn("ChannelUsers", "*"));
		sql.addSelectColumn(Column.getColumn("ChannelRoles", "*"));
		Criteria crit = new Criteria(Column.getColumn("ChannelUsers", "CHANNELID"), channelId, QueryConstants.EQUAL);
		if (userId != null) {
			crit = crit.and(new Criteria(Column.getColumn("ChannelUsers", "USERID"), userId, QueryConstants.EQUAL));
		}
		sql.setCriteria(crit);
		return DataAccessUtil.getInstance().get(sql);
	}

	/** The id of the user's row in the channel's users, or -1 when he is none of them. */
	public long getChannelUserId(Long channelId, Long userId) throws Exception {
		DataObject dob = getChannelUsers(channelId, userId);
		return dob.containsTable("ChannelUsers") ? (Long) dob.getFirstRow("ChannelUsers").get("ID") : -1L;
	}

	public boolean isActiveChannelUser(Long channelId, Long userId) throws Exception {
		return getChannelUserId(channelId, userId) != -1L;
	}

	/** The name of the user's role in the channel, or null. */
	public String getUserRoleInChannel(Long channelId, Long userId) throws Exception {
		DataObject dob = getChannelUsers(channelId, userId);
		return dob.containsTable("ChannelRoles") ? (String) dob.getFirstRow("ChannelRoles").get("NAME") : null;
	}

	/** The user ids of the channel's users. */
	public JSONArray getChanneluserslist(Long channelId) throws Exception {
		JSONArray users = new JSONArray();
		Iterator iter = getChannelUsers(channelId, null).getRows("ChannelUsers");
		while (iter.hasNext()) {
			users.put(((Row) iter.next()).get("USERID"));
		}
		return users;
	}

	/**
	 * The actions the role may do in the channel: the channel's own permissions for the role, else the defaults.
	 */
	public ArrayList getChannelPermissionsForRole(Long channelId, String role) throws Exception {
		ArrayList permissions = new ArrayList();
		Long roleId = role == null ? null : getChannelUserRoleId(role);
		if (roleId == null) {
			return permissions;
		}
		Criteria roleCrit = new Criteria(Column.getColumn("ChannelRolePermissions", "ROLEID"), roleId, QueryConstants.EQUAL);
		for (Object channel : new Object[] {channelId, null}) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChannelRolePermissions"));
			sql.addSelectColumn(Column.getColumn("ChannelRolePermissions", "*"));
			sql.setCriteria(roleCrit.and(new Criteria(Column.getColumn("ChannelRolePermissions", "CHANNELID"), channel, QueryConstants.EQUAL)));
			Iterator iter = DataAccessUtil.getInstance().get(sql).getRows("ChannelRolePermissions");
			while (iter.hasNext()) {
				permissions.add(((Row) iter.next()).get("PERMISSION"));
			}
			if (!permissions.isEmpty()) {
				break;
			}
		}
		return permissions;
	}

	public boolean checkIfUserPermittedForAction(Long channelId, Long userId, String action) throws Exception {
		return getChannelPermissionsForRole(channelId, getUserRoleInChannel(channelId, userId)).contains(action);
	}

	/** The default permissions of each role, as a new channel takes them: [{"channel_role": {"id"}, "permission"}]. */
	public JSONArray getDefaultChannelPermissionsEntity() throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChannelRolePermissions"));
		sql.addSelectColumn(Column.getColumn("ChannelRolePermissions", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("ChannelRolePermissions", "CHANNELID"), null, QueryConstants.EQUAL));
		JSONArray permissions = new JSONArray();
		Iterator iter = DataAccessUtil.getInstance().get(sql).getRows("ChannelRolePermissions");
		while (iter.hasNext()) {
			Row row = (Row) iter.next();
			permissions.put(new JSONObject().put("channel_role", new JSONObject().put("id", row.get("ROLEID"))).put("permission", row.get("PERMISSION")));
		}
		return permissions;
	}

	public JSONArray getMembersToAddForChannel(Long channelId, String searchTag) throws Exception {
		return getMembersToAddForChannel(channelId, searchTag, true);
	}

	/**
	 * Users whose name starts with the search text, by name: those who may be added to the channel (signed-in
	 * users, technicians only for a team channel, not yet in it), or else its own users (to mention one). Each with
	 * its id, name and online status.
	 */
	public JSONArray getMembersToAddForChannel(Long channelId, String searchTag, boolean toAdd) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaUser"));
		sql.addJoin(new Join("AaaUser", "AaaLogin", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
		sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		Object[] channelUsers = getChanneluserslist(channelId).toList().toArray();
		Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), channelUsers.length == 0 ? new Object[] {-1L} : channelUsers,
				toAdd ? QueryConstants.NOT_IN : QueryConstants.IN);
		if (toAdd && "team".equals(getChannelType(channelId))) {
			sql.addJoin(new Join("AaaUser", "HelpDeskCrew", new String[] {"USER_ID"}, new String[] {"TECHNICIANID"}, Join.INNER_JOIN));
		}
		if (searchTag != null && !searchTag.isEmpty()) {
			crit = crit.and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchTag, QueryConstants.STARTS_WITH, false));
		}
		sql.setCriteria(crit);
		sql.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		JSONArray users = new JSONArray();
		Iterator iter = DataAccessUtil.getInstance().get(sql).getRows("AaaUser");
		while (iter.hasNext()) {
			Row row = (Row) iter.next();
			Long userId = (Long) row.get("USER_ID");
			users.put(new JSONObject().put("id", userId).put("name", row.get("FIRST_NAME"))
					.put("status", ChatUtil.getInstance().getChatMemberOnlineStatus("team".equals(getChannelType(channelId)), userId)));
		}
		return users;
	}

	/** Under the MSP licence the users offered for a channel are those the criteria give, not yet in the channel. */
	public Criteria modifyUserCriteriaForChannel(Criteria crit, Long channelId, Column userColumn) throws Exception {
		Object[] channelUsers = getChanneluserslist(channelId).toList().toArray();
		if (channelUsers.length == 0) {
			return crit;
		}
		Criteria notInChannel = new Criteria(userColumn, channelUsers, QueryConstants.NOT_IN);
		return crit == null ? notInChannel : crit.and(notInChannel);
	}
}
