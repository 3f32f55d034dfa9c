package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The users of the API: their login account, roles (AaaRole, and SDAuthorizedRole per help desk)
 * and the user fields a caller may see.
 */
public class UserAPIUtil {

	private static UserAPIUtil instance;

	protected UserAPIUtil() {
	}

	public static synchronized UserAPIUtil getInstance() {
		if (instance == null) {
			instance = new UserAPIUtil();
		}
		return instance;
	}

	/**
	 * The login account of the user whose rows are given (its AaaAccount, else the account of its
	 * AaaLogin, else of its SDUser id); null when it has none.
	 */
	public Long getAccountID(DataObject userDO) throws Exception {
		if (userDO.containsTable("AaaAccount")) {
			return (Long) userDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
		}
		Object loginId = userDO.containsTable("AaaLogin") ? userDO.getFirstValue("AaaLogin", "LOGIN_ID") : null;
		if (loginId == null && userDO.containsTable("SDUser")) {
			Object userId = userDO.getFirstValue("SDUser", "USERID");
			DataObject login = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
			loginId = login.isEmpty() ? null : login.getFirstValue("AaaLogin", "LOGIN_ID");
		}
		if (loginId == null) {
			return null;
		}
		DataObject account = DataAccess.get("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
		return account.isEmpty() ? null : (Long) account.getFirstValue("AaaAccount", "ACCOUNT_ID");
	}

	/**
	 * The id of the role of that name (AaaRole); null when there is none.
	 */
	public Long getRoleId(String roleName) throws Exception {
		DataObject role = DataAccess.get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL));
		return role.isEmpty() ? null : (Long) role.getFirstValue("AaaRole", "ROLE_ID");
	}

	/**
	 * Whether the account has a role in the help desk already (SDAuthorizedRole).
	 */
	public boolean isSDAuthRoleAlreadyExist(Long accountId, Long helpDeskId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("SDAuthorizedRole", "HELPDESKID"), helpDeskId, QueryConstants.EQUAL));
		return !DataAccess.get("SDAuthorizedRole", criteria).isEmpty();
	}

	/**
	 * The row that gives the account the requester's role (SDGuest) in the help desk, to be added.
	 */
	public DataObject addSDAuthRoleForRequester(Long accountId, Long helpDeskId) throws Exception {
		Row row = new Row("SDAuthorizedRole");
		row.set("ACCOUNT_ID", accountId);
		row.set("HELPDESKID", helpDeskId);
		row.set("ROLE_ID", getRoleId("SDGuest"));
		DataObject roles = DataAccess.constructDataObject();
		roles.addRow(row);
		return roles;
	}

	/**
	 * Whether the technician is an AI agent: its account has the AIAGENT role.
	 */
	public boolean isAIAgentTech(Long userId) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AaaRole", "NAME"), UserConstants.AIAGENT, QueryConstants.EQUAL)));
		return !DataAccess.get(query).isEmpty();
	}

	/**
	 * The partial data of a user (id and the fields shown in references) as the entity gives it.
	 */
	public EntityBeanObject getUserPartialData(Long userId, String entityName) throws Exception {
		Entity entity = Entity.getByName(entityName);
		APIHandler handler = entity == null ? null : entity.getHandlerInstance();
		if (handler instanceof PreDefaultEntityHandler) {
			return ((PreDefaultEntityHandler) handler).getPartialData(userId);
		}
		return EntityBeanUtil.getTempObject(entityName, userId);
	}

	/**
	 * The user fields a caller may be given (those of the user entity that are not internal).
	 */
	public Set<String> getAllowedAPIKeys() {
		Set<String> keys = new LinkedHashSet<>();
		Entity user = Entity.getByName("user");
		if (user != null) {
			for (Field field : user.getFields()) {
				if (!field.isInternal()) {
					keys.add(field.getName());
				}
			}
		}
		return keys;
	}
}
