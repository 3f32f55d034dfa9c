package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The organization roles (OrgRoles) and the users who hold them for a site (SiteRoleToUserMapping;
 * a mapping without a site holds for every site).
 */
public class RoleUtils
{
	private static Logger logger = Logger.getLogger(RoleUtils.class.getName());
	private static RoleUtils roleUtils = null;

	public static synchronized RoleUtils getInstance()
	{
		if (roleUtils == null)
		{
			roleUtils = new RoleUtils();
		}
		return roleUtils;
	}

	/**
	 * The role of that name (any case), or null.
	 */
	public Long getOrgRoleId(String roleName) throws Exception
	{
		DataObject roles = DataAccessUtil.getInstance().get("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLENAME"), roleName, QueryConstants.EQUAL, false));
		return roles.containsTable("OrgRoles") ? (Long) roles.getFirstValue("OrgRoles", "ORGROLEID") : null;
	}

	/**
	 * The role's name; the id itself (as text) when there is no such role, as for a deleted one.
	 */
	public String getRoleNameFromId(long roleId) throws Exception
	{
		DataObject roles = DataAccessUtil.getInstance().get("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), roleId, QueryConstants.EQUAL));
		return roles.containsTable("OrgRoles") ? (String) roles.getFirstValue("OrgRoles", "ORGROLENAME") : String.valueOf(roleId);
	}

	/**
	 * There is a role of that id.
	 */
	public boolean isRoleExist(long roleId) throws Exception
	{
		return DataAccessUtil.getInstance().get("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), roleId, QueryConstants.EQUAL)).containsTable("OrgRoles");
	}

	/**
	 * The user holds the role, for some site or for every site.
	 */
	public boolean isUserInOrgRole(Long userId, Long orgRoleId) throws Exception
	{
		Criteria ofUser = new Criteria(Column.getColumn("SiteRoleToUserMapping", "USERID"), userId, QueryConstants.EQUAL);
		return DataAccessUtil.getInstance().get("SiteRoleToUserMapping", ofUser.and(new Criteria(Column.getColumn("SiteRoleToUserMapping", "ORGROLEID"), orgRoleId, QueryConstants.EQUAL))).containsTable("SiteRoleToUserMapping");
	}

	/**
	 * The role as the API shows it: id and name; null when there is no such role.
	 */
	public JSONObject getTrimmedOrgRoleForAPI(Long roleId, Boolean withDetails) throws Exception
	{
		DataObject roles = DataAccessUtil.getInstance().get("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), roleId, QueryConstants.EQUAL));
		if (!roles.containsTable("OrgRoles"))
		{
			return null;
		}
		return new JSONObject().put("id", roleId.toString()).put("name", roles.getFirstValue("OrgRoles", "ORGROLENAME"));
	}

	/**
	 * The role that the input names by id or, without an id, by name; null when none matches.
	 */
	public Long validateAndGetOrgRoleId(JSONObject roleJson) throws Exception
	{
		if (roleJson.has("id"))
		{
			Long roleId = Long.valueOf(roleJson.get("id").toString());
			return getTrimmedOrgRoleForAPI(roleId, Boolean.FALSE) != null ? roleId : null;
		}
		return roleJson.has("name") ? getOrgRoleId(roleJson.getString("name")) : null;
	}

	/**
	 * The users who hold the role for the user's site, those mapped to the site first, then those
	 * mapped without a site.
	 */
	public ArrayList<Long> getOrgRoleUserFor(Long userId, Long orgRoleId) throws Exception
	{
		ArrayList<Long> users = new ArrayList<Long>();
		Long siteId = ServiceDeskUtil.getInstance().getUserSite(userId);
		Criteria ofRole = new Criteria(Column.getColumn("SiteRoleToUserMapping", "ORGROLEID"), orgRoleId, QueryConstants.EQUAL);
		Criteria ofSite = new Criteria(Column.getColumn("SiteRoleToUserMapping", "SITEID"), siteId, QueryConstants.EQUAL);
		Criteria anySite = new Criteria(Column.getColumn("SiteRoleToUserMapping", "SITEID"), null, QueryConstants.EQUAL);
		DataObject mappings = DataAccessUtil.getInstance().get("SiteRoleToUserMapping", ofRole.and(siteId == null ? anySite : ofSite.or(anySite)));
		for (int pass = 0; pass < 2; pass++)
		{
			Iterator rows = mappings.getRows("SiteRoleToUserMapping");
			while (rows.hasNext())
			{
				Row row = (Row) rows.next();
				boolean siteMapped = row.get("SITEID") != null;
				if ((pass == 0) == siteMapped && !users.contains(row.get("USERID")))
				{
					users.add((Long) row.get("USERID"));
				}
			}
		}
		logger.log(Level.FINE, "Users of org role {0} for user {1}: {2}", new Object[] {orgRoleId, userId, users});
		return users;
	}

	/**
	 * The organization roles the user holds, put under "orgroles" of the json given: one entry a
	 * site he holds roles for ("site", none for the roles he holds for every site), with those
	 * roles (id and name) under "role_details".
	 */
	public JSONObject getOrgRolesForUserId(JSONObject json, Long userId)
	{
		JSONArray orgRoles = new JSONArray();
		try
		{
			DataObject mappings = DataAccessUtil.getInstance().get("SiteRoleToUserMapping", new Criteria(Column.getColumn("SiteRoleToUserMapping", "USERID"), userId, QueryConstants.EQUAL));
			Map<Object, JSONArray> rolesBySite = new HashMap<Object, JSONArray>();
			Iterator rows = mappings.getRows("SiteRoleToUserMapping");
			while (rows.hasNext())
			{
				Row row = (Row) rows.next();
				JSONObject role = getTrimmedOrgRoleForAPI((Long) row.get("ORGROLEID"), Boolean.FALSE);
				if (role == null)
				{
					continue;
				}
				Object siteId = row.get("SITEID");
				JSONArray roles = rolesBySite.get(siteId);
				if (roles == null)
				{
					roles = new JSONArray();
					rolesBySite.put(siteId, roles);
					orgRoles.put(new JSONObject().put("site", siteId == null ? JSONObject.NULL : new JSONObject().put("id", siteId.toString())).put("role_details", roles));
				}
				roles.put(role);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Org roles of user " + userId + " not read", e);
		}
		return json.put("orgroles", orgRoles);
	}

	/**
	 * The users (deleted) hold no role any more.
	 */
	public void deleteUserRoles(Long[] userIds) throws Exception
	{
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SiteRoleToUserMapping", "USERID"), userIds, QueryConstants.IN));
	}

	/**
	 * The users who hold the role for the requester, each with FIRST_NAME, EMAILID and DEPTNAME.
	 */
	public List<Map<String, Object>> getAssociatedUsers(Long roleId, String roleName, String associatedEntity, Long requesterId) throws Exception
	{
		List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
		for (Long userId : getOrgRoleUserFor(requesterId, roleId))
		{
			Map<String, Object> user = new HashMap<String, Object>();
			user.put("FIRST_NAME", ServiceDeskUtil.getInstance().getUserName(userId));
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
			query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
			query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
			query.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL));
			DataObject contact = DataAccessUtil.getInstance().get(query);
			user.put("EMAILID", contact.containsTable("AaaContactInfo") ? contact.getFirstValue("AaaContactInfo", "EMAILID") : null);
			user.put("DEPTNAME", ServiceDeskUtil.getInstance().getUserDeptName(userId));
			users.add(user);
		}
		return users;
	}

	/**
	 * The kind of entity the role is held for (OrgRoles.ASSOCIATEDENTITY: SITE, REGION, ...); null
	 * when there is no such role.
	 */
	public String getEntityName(Long roleId) throws Exception
	{
		DataObject roles = DataAccessUtil.getInstance().get("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), roleId, QueryConstants.EQUAL));
		return roles.containsTable("OrgRoles") ? (String) roles.getFirstValue("OrgRoles", "ASSOCIATEDENTITY") : null;
	}

	/**
	 * The region of the site (SiteDefinition.REGIONID); null when it has none.
	 */
	public Long getRegionIdFromSite(Long siteId) throws Exception
	{
		DataObject sites = DataAccessUtil.getInstance().get("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
		return sites.containsTable("SiteDefinition") ? (Long) sites.getFirstValue("SiteDefinition", "REGIONID") : null;
	}

	/**
	 * The users who hold the role for one of the entities (the mapping's SITEID holds the id of the
	 * entity the role is held for: a site, or a region for a role of regions).
	 */
	public Long[] getUsersAssociatedToEntity(Long roleId, Long[] entityIds, String entityName) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("SiteRoleToUserMapping", "ORGROLEID"), roleId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("SiteRoleToUserMapping", "SITEID"), entityIds, QueryConstants.IN));
		ArrayList<Long> users = new ArrayList<Long>();
		Iterator rows = DataAccessUtil.getInstance().get("SiteRoleToUserMapping", criteria).getRows("SiteRoleToUserMapping");
		while (rows.hasNext())
		{
			Long userId = (Long) ((Row) rows.next()).get("USERID");
			if (!users.contains(userId))
			{
				users.add(userId);
			}
		}
		return users.toArray(new Long[0]);
	}

	/**
	 * The users who hold the role, as {"users": [{"id", "name", "email_id"}]}; the input's
	 * list_info.search_fields narrows them to an entity ("entity": its id) or a user ("user").
	 */
	public JSONObject getUsersForRole(JSONObject input, Long roleId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("SiteRoleToUserMapping", "ORGROLEID"), roleId, QueryConstants.EQUAL);
		JSONObject listInfo = input.optJSONObject("list_info");
		JSONObject searchFields = listInfo == null ? null : listInfo.optJSONObject("search_fields");
		if (searchFields != null && searchFields.has("entity"))
		{
			criteria = criteria.and(new Criteria(Column.getColumn("SiteRoleToUserMapping", "SITEID"), Long.valueOf(searchFields.getString("entity")), QueryConstants.EQUAL));
		}
		if (searchFields != null && searchFields.has("user"))
		{
			criteria = criteria.and(new Criteria(Column.getColumn("SiteRoleToUserMapping", "USERID"), Long.valueOf(searchFields.getString("user")), QueryConstants.EQUAL));
		}
		JSONArray users = new JSONArray();
		ArrayList<Long> seen = new ArrayList<Long>();
		Iterator rows = DataAccessUtil.getInstance().get("SiteRoleToUserMapping", criteria).getRows("SiteRoleToUserMapping");
		while (rows.hasNext())
		{
			Long userId = (Long) ((Row) rows.next()).get("USERID");
			if (userId != null && !seen.contains(userId))
			{
				seen.add(userId);
				users.put(new JSONObject().put("id", userId.toString()).put("name", ServiceDeskUtil.getInstance().getUserName(userId)).put("email_id", ServiceDeskUtil.getInstance().getUserEMailID(userId)));
			}
		}
		return new JSONObject().put("users", users);
	}

	/**
	 * The role: its id, name and the kind of entity it is held for ("associated_entity": SITE,
	 * REGION, DEPARTMENT, GROUP or ORG); null when there is no such role.
	 */
	public JSONObject getOrgRoleDetails(Long roleId) throws Exception
	{
		DataObject roles = DataAccessUtil.getInstance().get("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), roleId, QueryConstants.EQUAL));
		if (!roles.containsTable("OrgRoles"))
		{
			return null;
		}
		return new JSONObject().put("id", roleId).put("name", roles.getFirstValue("OrgRoles", "ORGROLENAME"))
				.put("associated_entity", roles.getFirstValue("OrgRoles", "ASSOCIATEDENTITY") == null ? "ORG" : roles.getFirstValue("OrgRoles", "ASSOCIATEDENTITY"));
	}

	/**
	 * Who holds the role for the entity (none given: for every entity; a user given: that user
	 * only), each {"user": {"id", "name"}, "entity": {"id"}}.
	 */
	public JSONArray getAssociationDetails(Long entityId, Long roleId, Long userId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("SiteRoleToUserMapping", "ORGROLEID"), roleId, QueryConstants.EQUAL);
		if (entityId != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("SiteRoleToUserMapping", "SITEID"), entityId, QueryConstants.EQUAL));
		}
		if (userId != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("SiteRoleToUserMapping", "USERID"), userId, QueryConstants.EQUAL));
		}
		JSONArray holders = new JSONArray();
		DataObject mappings = DataAccessUtil.getInstance().get("SiteRoleToUserMapping", criteria);
		Iterator rows = mappings.containsTable("SiteRoleToUserMapping") ? mappings.getRows("SiteRoleToUserMapping") : java.util.Collections.emptyIterator();
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			Long holder = (Long) row.get("USERID");
			holders.put(new JSONObject().put("user", new JSONObject().put("id", holder).put("name", ServiceDeskUtil.getInstance().getUserName(holder)))
					.put("entity", new JSONObject().put("id", row.get("SITEID") == null ? JSONObject.NULL : row.get("SITEID"))));
		}
		return holders;
	}

	/**
	 * The organization roles by name.
	 */
	public Map<String, Long> getAllRolesMap() throws Exception
	{
		Map<String, Long> roles = new HashMap<String, Long>();
		DataObject roleDO = DataAccessUtil.getInstance().get("OrgRoles", (Criteria) null);
		Iterator rows = roleDO.containsTable("OrgRoles") ? roleDO.getRows("OrgRoles") : java.util.Collections.emptyIterator();
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			roles.put((String) row.get("ORGROLENAME"), (Long) row.get("ORGROLEID"));
		}
		return roles;
	}
}
