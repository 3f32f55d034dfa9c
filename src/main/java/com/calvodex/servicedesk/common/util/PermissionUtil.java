/*
 * Answers project access questions: a user's role in a project, the users who hold given roles,
 * and whether a role has a named permission. Membership data comes from ProjectMembers through two
 * LRU caches. One is keyed by user and maps project to role; the other is keyed by project and
 * maps role to user IDs. Each is filled on a miss. Permission checks share two global caches:
 * permission name to ID, and role ID to permission IDs. Both are rebuilt together when either is
 * absent. getUserProjectRole combines a membership lookup with the user's default role.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class PermissionUtil {
	
	private static Logger logger = Logger.getLogger(PermissionUtil.class.getName());
	
	private static PermissionUtil permissionUtil=null;
	
	public static synchronized PermissionUtil getInstance()
	{
		if(permissionUtil==null)
		{
			permissionUtil = new PermissionUtil();
		}
		return (permissionUtil);
	}

	/**
	 * Uses the member role for the project if there is one. Otherwise it takes the user's default
	 * role when that role has ViewAllProjects, or, only when projectid is null, when it has
	 * ViewAssociatedProjects. Example: a default role holding only ViewAssociatedProjects is
	 * returned for a null projectid, but gives null for a project the user is not in.
	 */
	public Long getUserProjectRole(Long userid,Long projectid) throws Exception
	{	
		Long roleid=null;
		if(projectid!=null)
		{
			ArrayList temp = new ArrayList();
			temp.add(projectid);
			HashMap map = getUser_ProjectToRoleMap(userid,temp);
			roleid = (Long)map.get(projectid);
		}
		if(roleid==null)
		{
			Long defaultRole = HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userid);
			if(checkRoleTOPermisson(defaultRole,"ViewAllProjects"))
			{
				roleid = defaultRole;
			}
			if(projectid==null && roleid== null && checkRoleTOPermisson(defaultRole,"ViewAssociatedProjects"))
			{
				roleid = defaultRole;
			}
		}
		return roleid;
	}
	
	/**
	 * Returns null when userid is null or the list is null or empty. Otherwise each requested
	 * project maps to its role ID, or to null when the user is not a member. Cached projects are
	 * served from the cache, the rest come from one query, and projects with no row are cached as
	 * null so later calls skip them. Example: request [1,2,3] with cache {1:R5}, where the query
	 * finds only 2:R7, gives result and new cache {1:R5,2:R7,3:null}.
	 */
	public HashMap getUser_ProjectToRoleMap(Long userid,ArrayList projectArray) throws Exception
	{
		if(userid!=null && projectArray!=null && projectArray.size()>0 )
		{
			// Working on a copy keeps the removeAll calls from changing the caller's list.
			ArrayList tempArray = (ArrayList)projectArray.clone();
			Map project_RoleMap = getMember_ProjectToRoleMap(tempArray, userid);
		
			if(project_RoleMap!=null)
			{
				tempArray.removeAll(project_RoleMap.keySet());
			}
			HashMap returnMap = new HashMap();
			if(tempArray.size() > 0)
			{
				fetch_ProjectToRoleMap(returnMap,tempArray,userid);
				tempArray.removeAll(returnMap.keySet());
				if(tempArray.size()>0)
				{
					for(int i=0;i<tempArray.size();i++)
					{
						returnMap.put(tempArray.get(i),null);	
					}
				}
				tempArray = (ArrayList)projectArray.clone();
				tempArray.removeAll(returnMap.keySet());
				for(int i=0;i<tempArray.size();i++)
				{
					returnMap.put(tempArray.get(i),project_RoleMap.get(tempArray.get(i)));
				}
				// Writes the new lookups back to the cached map, null entries included. The map
				// was built with Collections.synchronizedMap, so each single operation on it is
				// synchronized.
				project_RoleMap.putAll(returnMap);
			}
			else
			{
				for(int i=0;i<projectArray.size();i++)
				{
					returnMap.put(projectArray.get(i),project_RoleMap.get(projectArray.get(i)));
				}
				
			}
			return returnMap;
		}
		return null;
	}

	private Map getMember_ProjectToRoleMap(ArrayList tempArray, Long userid) throws Exception {
		// On a miss, creates an empty synchronized map and registers it under the ProjectMembers
		// table name, so this never returns null.
		Map project_RoleMap = (Map)SDCacheUtil.getFromLRUCache("MEMBER_PROJECTID_ROLE_MAP", userid);
		if(project_RoleMap==null)
		{
			project_RoleMap = Collections.synchronizedMap(new HashMap());
			List tableNames = new ArrayList();
			tableNames.add("ProjectMembers");
			SDCacheUtil.addToLRUCache("MEMBER_PROJECTID_ROLE_MAP", userid, project_RoleMap,tableNames);
		}
		return project_RoleMap;
	}

	private void fetch_ProjectToRoleMap(HashMap returnMap,ArrayList tempArray,Long userid) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProjectMembers"));
		sql.addSelectColumn(Column.getColumn("ProjectMembers","MEMBERID"));
		sql.addSelectColumn(Column.getColumn("ProjectMembers","PROJECTROLEID"));
		sql.addSelectColumn(Column.getColumn("ProjectMembers","PROJECTID"));
		// All still-unknown projects are fetched in one query. If several rows share a PROJECTID,
		// the last one read wins.
		Criteria crit = new Criteria(Column.getColumn("ProjectMembers","PROJECTID"),tempArray.toArray(),QueryConstants.IN);
		crit = crit.and(new Criteria(Column.getColumn("ProjectMembers","USERID"),userid,QueryConstants.EQUAL));
		sql.setCriteria(crit);
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		if(dob.containsTable("ProjectMembers"))
		{
			Iterator itr  = dob.getRows("ProjectMembers");
			while(itr.hasNext())
			{
				Row row = (Row)itr.next();
				returnMap.put((Long)row.get("PROJECTID"), row.get("PROJECTROLEID"));
			}
		}
	}
	
	/**
	 * Returns the user IDs of active members whose role is in roleList, or in any role when
	 * roleList is null. Gives null when the project has no active members, but an empty list when
	 * members exist and none match. A user under two matching roles appears twice.
	 */
	public ArrayList getProjectMembers(Long projectId, ArrayList roleList) throws Exception
	{
		ArrayList returnList = new ArrayList();
		HashMap roleTOMemberMap = (HashMap)SDCacheUtil.getFromLRUCache("PROJECT_ROLE_MEMBERS_MAP", projectId);
		if(roleTOMemberMap==null)
		{
			roleTOMemberMap = new HashMap();
			fetch_RoleToMembersMap(projectId,roleTOMemberMap);
			List tableNames = new ArrayList();
			tableNames.add("ProjectMembers");
			SDCacheUtil.addToLRUCache("PROJECT_ROLE_MEMBERS_MAP", projectId, roleTOMemberMap, tableNames); 
		}
		// Filtering a copy of the key set keeps retainAll from removing roles from the cached map.
		ArrayList roleids = new ArrayList(roleTOMemberMap.keySet());
		if(roleids!= null && roleids.size() > 0)
		{
			if(roleList!=null)
			{
				roleids.retainAll(roleList);
			}
			for (Iterator itr = roleids.iterator(); itr.hasNext();) {
				returnList.addAll((ArrayList)roleTOMemberMap.get(itr.next()));
			}
			return returnList;
		}
		return null;
	}
	
	/**
	 * Appends each active member's USERID to the list for its PROJECTROLEID, creating the list at
	 * a role's first row. It only appends, and getProjectMembers passes a fresh map.
	 */
	public void fetch_RoleToMembersMap(Long projectId,HashMap roleTOMemberMap) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProjectMembers"));
		sql.addSelectColumn(Column.getColumn("ProjectMembers","MEMBERID"));
		sql.addSelectColumn(Column.getColumn("ProjectMembers","USERID"));
		sql.addSelectColumn(Column.getColumn("ProjectMembers","PROJECTROLEID"));
		Criteria crit = new Criteria(Column.getColumn("ProjectMembers","PROJECTID"),projectId,QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("ProjectMembers","ISACTIVE"),true,QueryConstants.EQUAL));
		sql.setCriteria(crit);
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		if(dob.containsTable("ProjectMembers"))
		{
			Iterator itr  = dob.getRows("ProjectMembers");
			while(itr.hasNext())
			{
				Row row = (Row)itr.next();
				Long roleid = (Long)row.get("PROJECTROLEID");
				ArrayList userList = null;
				if(roleTOMemberMap.get(roleid)!=null)
				{
					 userList = (ArrayList)roleTOMemberMap.get(roleid);
				}
				else
				{
					userList = new ArrayList();
					roleTOMemberMap.put(roleid,userList);
				}
				userList.add(row.get("USERID"));
			}
		}
	}
	
	/**
	 * Returns false for a null role, an unknown permission name, or a role with no permissions.
	 * Otherwise it is true only when the role's permission ID list holds the named permission's
	 * ID.
	 */
	public Boolean checkRoleTOPermisson(Long roleId,String action) throws Exception
	{
		Boolean returnVal = false;
		if(roleId==null)
		{
			return returnVal;
		}
		HashMap perm_Map = (HashMap)SDCacheUtil.getFromCache("PROJECTPERMISSIONS");
		HashMap roleToPerm_Map = (HashMap)SDCacheUtil.getFromCache("PROJECTROLETOPERMISSIONS");
		// If either cache is missing, both are reloaded and re-registered, each under its own
		// source table name.
		if(perm_Map==null || roleToPerm_Map==null)
		{
			List tableNames = new ArrayList();
			perm_Map = loadProjectPermission();
			tableNames.add("ProjectPermission");
			SDCacheUtil.addToCache("PROJECTPERMISSIONS",perm_Map,tableNames);
			roleToPerm_Map = loadProjectRoleTOPermisson();
			tableNames = new ArrayList();
			tableNames.add("Proj_RoleTOPermission");
			SDCacheUtil.addToCache("PROJECTROLETOPERMISSIONS",roleToPerm_Map,tableNames);
		}
		

		if(perm_Map.get(action)!=null && roleToPerm_Map.get(roleId)!=null)
		{
			ArrayList temp = (ArrayList)roleToPerm_Map.get(roleId);
			if(temp.contains(perm_Map.get(action)))
			{
				returnVal = true;
			}
		}
		return returnVal;
	}

	/**
	 * Groups rows into role ID to a list of permission IDs, with one list entry per row.
	 */
	private HashMap loadProjectRoleTOPermisson() throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Proj_RoleTOPermission"));
		sql.addSelectColumn(Column.getColumn("Proj_RoleTOPermission","ROLEID"));
		sql.addSelectColumn(Column.getColumn("Proj_RoleTOPermission","PERMISSIONID"));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		HashMap tempHash=new HashMap();
		Iterator itr = dob.getRows("Proj_RoleTOPermission");
		ArrayList temp=null;
		while(itr.hasNext())
		{
			Row row = (Row)itr.next();
			if(tempHash.get(row.get("ROLEID"))==null)
			{
				ArrayList array = new ArrayList();
				array.add(row.get("PERMISSIONID"));
				tempHash.put(row.get("ROLEID"),array);
			}	
			else
			{
				temp=(ArrayList)tempHash.get(row.get("ROLEID"));
				temp.add(row.get("PERMISSIONID"));
			}
	
		}
		return tempHash;
	}

	/**
	 * Maps permission name to ID; when names repeat, the last row read wins.
	 */
	private HashMap loadProjectPermission() throws Exception {
		HashMap tempHash = new HashMap();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProjectPermission"));
		sql.addSelectColumn(Column.getColumn("ProjectPermission","PERMISSIONID"));
		sql.addSelectColumn(Column.getColumn("ProjectPermission","PERMISSIONNAME"));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		Iterator itr = dob.getRows("ProjectPermission");
		while(itr.hasNext())
		{
			Row row = (Row)itr.next();
			tempHash.put(row.get("PERMISSIONNAME"),row.get("PERMISSIONID"));
		}
		return tempHash;
	}
	
	/**
	 * Collects every role whose permission list holds the named permission's ID, in the map's key
	 * order. An unknown name gives an empty list, not null.
	 */
	public ArrayList getRolesWithPermission(String permission) throws Exception
	{
		HashMap perm_Map = (HashMap)SDCacheUtil.getFromCache("PROJECTPERMISSIONS");
		HashMap roleToPerm_Map = (HashMap)SDCacheUtil.getFromCache("PROJECTROLETOPERMISSIONS");
		if(perm_Map==null || roleToPerm_Map==null)
		{
			List tableNames = new ArrayList();
			perm_Map = loadProjectPermission();
			tableNames.add("ProjectPermission");
			SDCacheUtil.addToCache("PROJECTPERMISSIONS",perm_Map,tableNames);
			roleToPerm_Map = loadProjectRoleTOPermisson();
			tableNames = new ArrayList();
			tableNames.add("Proj_RoleTOPermission");
			SDCacheUtil.addToCache("PROJECTROLETOPERMISSIONS",roleToPerm_Map,tableNames);
		}
		ArrayList roleList = new ArrayList();
		if(perm_Map.get(permission)!=null)
		{
			for (Iterator itr = roleToPerm_Map.keySet().iterator(); itr.hasNext();) {
				Object roleId = itr.next();
				ArrayList temp = (ArrayList)roleToPerm_Map.get(roleId);
				if(temp.contains(perm_Map.get(permission)))
				{
					roleList.add(roleId);
				}
			}
		}
		return roleList;
	}
	
}
