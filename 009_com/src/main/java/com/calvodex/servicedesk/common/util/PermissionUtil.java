/*
 * Resolves project roles and project permissions for service desk users by querying the
 * ProjectMembers, Proj_RoleTOPermission and ProjectPermission tables and keeping the results in
 * SDCacheUtil caches. A role lookup goes from getUserProjectRole to getUser_ProjectToRoleMap,
 * which reads a per-user LRU map, queries ProjectMembers only for projects not yet in it, and
 * merges the answers back. When no project role is found, the user's default role is used only if
 * checkRoleTOPermisson grants it a project-visibility permission. checkRoleTOPermisson and
 * getRolesWithPermission share two global caches that loadProjectRoleTOPermisson fills together:
 * permission name to id, and role id to a list of permission ids. getProjectMembers separately
 * caches each project's active members grouped by role.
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

    private static PermissionUtil permissionUtil = null;

    /**
     * Creates the shared instance lazily; the method is synchronized so concurrent first calls
     * cannot create two instances.
     */
    public static synchronized PermissionUtil getInstance() {
        if (permissionUtil == null) {
            permissionUtil = new PermissionUtil();
        }
        return permissionUtil;
    }
    
    /**
     * A ProjectMembers role for the given project wins. Otherwise the default project role is
     * returned only if it carries "ViewAllProjects", or, when projectid is null,
     * "ViewAssociatedProjects"; in any other case the result is null. Example: projectid 5, no
     * membership row, and a default role holding only ViewAssociatedProjects gives null.
     */
    public Long getUserProjectRole(Long userid, Long projectid) throws Exception{
        Long roleid = null;
        //project specific Role check
        if(projectid != null) {
            ArrayList temp = new ArrayList();
            temp.add(projectid);
            // Wrapping the single id in a list lets this reuse the batch lookup and its per-user
            // cache.
            HashMap map = getUser_ProjectToRoleMap(userid,temp);
            roleid = (Long) map.get(projectid);
        }
        //Get UserlevelProject role in case Project specific role is not found
        if(roleid == null){
            Long defaultRole = HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userid);
            if(checkRoleTOPermisson(defaultRole, "ViewAllProjects")){
               roleid =  defaultRole;
            }
            else if(projectid == null){
                if(roleid == null && checkRoleTOPermisson(defaultRole, "ViewAssociatedProjects")){
                    roleid =  defaultRole; 
                }
            }
        }
        return roleid;
    }
    
    /**
     * Returns a map with an entry for every requested project id, whose value is the role id or
     * null when the user has no membership row. It returns null when userid is null or the list is
     * null or empty.
     */
    public HashMap getUser_ProjectToRoleMap(Long userid,ArrayList projectArray) throws Exception{
        if(userid != null && projectArray != null && projectArray.size() > 0){
            // The removeAll calls below act on this clone, leaving the caller's list unchanged.
            ArrayList tempArray = (ArrayList) projectArray.clone();

            //Get Project specific role if any
            Map project_RoleMap = getMember_ProjectToRoleMap(tempArray,userid);
            if(project_RoleMap != null){
                // Projects already answered by the per-user cache are dropped, so only unresolved
                // ids reach the database.
                tempArray.removeAll(project_RoleMap.keySet());
            }

            HashMap returnMap = new HashMap();

            if(tempArray.size()>0){
                fetch_ProjectToRoleMap(returnMap,tempArray,userid);
                // Ids the query answered are removed, leaving projects where the user has no
                // membership row.
                tempArray.removeAll(returnMap.keySet());

                //Add the records which do not have role-null as value
                if(tempArray.size()>0){
                    for(int i=0;i<tempArray.size();i++){
                        // Null is stored explicitly so these projects count as resolved, and after
                        // the merge below they are not queried again.
                        returnMap.put(tempArray.get(i), null);
                    }
                }
                //Add the records which have role Ids
                tempArray = (ArrayList) projectArray.clone();                
                tempArray.removeAll(returnMap.keySet());
                for(int i=0;i<tempArray.size();i++){
                    returnMap.put(tempArray.get(i), project_RoleMap.get(tempArray.get(i)));
                }
                // Merging into the cached map lets later calls for the same user skip the query
                // for these projects, including those cached with null.
                project_RoleMap.putAll(returnMap);                
            }
            else{
                // Every requested id was already cached, so values come straight from the cache.
                for(int i=0;i<projectArray.size();i++){
                    returnMap.put(projectArray.get(i), project_RoleMap.get(projectArray.get(i)));
                }
            }
            return returnMap;            
        }
        return null;
    }
    
    /**
     * Returns the user's cached project-to-role map, creating an empty one and adding it to the
     * LRU cache under ProjectMembers on first use. The map is filled only by the putAll in
     * getUser_ProjectToRoleMap.
     */
    private Map getMember_ProjectToRoleMap(ArrayList tempArray,Long userid) throws Exception{
        
        Map project_RoleMap = (Map) SDCacheUtil.getFromLRUCache("MEMBER_PROJECTID_ROLE_MAP", userid);
        
        if(project_RoleMap == null){
            // Synchronized because this one map instance is shared through the cache and may be
            // read and merged by concurrent requests.
            project_RoleMap = Collections.synchronizedMap(new HashMap());
            
            List tableNames = new ArrayList();
            tableNames.add("ProjectMembers");
            SDCacheUtil.addToLRUCache("MEMBER_PROJECTID_ROLE_MAP", userid, project_RoleMap, tableNames);
        }
        
        return project_RoleMap;
    }
    
    /**
     * A single query with an IN criterion covers all listed projects for this user, and each row
     * adds PROJECTID to PROJECTROLEID. Projects without a row add nothing.
     */
    private void fetch_ProjectToRoleMap(HashMap returnMap,ArrayList tempArray,Long userid) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProjectMembers"));
        sql.addSelectColumn(Column.getColumn("ProjectMembers","MEMBERID"));
        sql.addSelectColumn(Column.getColumn("ProjectMembers","PROJECTROLEID"));
        sql.addSelectColumn(Column.getColumn("ProjectMembers","PROJECTID"));
        Criteria crit = new Criteria(Column.getColumn("ProjectMembers","PROJECTID"),tempArray.toArray(),QueryConstants.IN);
        crit = crit.and(new Criteria(Column.getColumn("ProjectMembers","USERID"),userid,QueryConstants.EQUAL));
        sql.setCriteria(crit);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        
        if(dob.containsTable("ProjectMembers")){
            Iterator itr = dob.getRows("ProjectMembers");
            while(itr.hasNext()){
                Row row = (Row) itr.next();
                returnMap.put((Long) row.get("PROJECTID"), row.get("PROJECTROLEID"));
            }                    
        }
    
    }
    
    /**
     * Returns the user ids of the project's active members, limited to the roles in roleList when
     * it is given, and null when the project has no active members. Example: a cached map of
     * {1:[10,11], 2:[12]} with roleList [2,3] gives [12]. A roleList that matches no role gives an
     * empty list rather than null.
     */
    public ArrayList getProjectMembers(Long projectId,ArrayList roleList) throws Exception {
        ArrayList returnList = new ArrayList();
        
        HashMap roleTOMemberMap = (HashMap) SDCacheUtil.getFromLRUCache("PROJECT_ROLE_MEMBERS_MAP", projectId);
        
        //If Project roles not present in Cache
        if(roleTOMemberMap == null){           
            
            //Load ProjectRole To Member Map values
            roleTOMemberMap = new HashMap();            
            fetch_RoleToMembersMap(projectId, roleTOMemberMap);
        
            //Cache the values
            List tableNames = new ArrayList();
            tableNames.add("ProjectMembers");
            SDCacheUtil.addToLRUCache("PROJECT_ROLE_MEMBERS_MAP", projectId, roleTOMemberMap, tableNames);            
        }
        
        // Copies the key set so that retainAll does not remove roles from the cached map.
        ArrayList roleids = new ArrayList(roleTOMemberMap.keySet());
        
        if(roleids != null && roleids.size() >0){
            if(roleList != null){
                roleids.retainAll(roleList);
            }
            for (Iterator itr = roleids.iterator(); itr.hasNext();) {
                returnList.addAll((ArrayList) roleTOMemberMap.get(itr.next()));   
            }            
        }
        else{
            return null;
        }

        return returnList;
    }
    
    /**
     * Groups the USERID values of active members by PROJECTROLEID, creating a role's list the
     * first time that role appears.
     */
    private void fetch_RoleToMembersMap(Long projectId, HashMap roleTOMemberMap) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProjectMembers"));
        sql.addSelectColumn(Column.getColumn("ProjectMembers","MEMBERID"));
        sql.addSelectColumn(Column.getColumn("ProjectMembers","USERID"));
        sql.addSelectColumn(Column.getColumn("ProjectMembers","PROJECTROLEID"));
        Criteria crit = new Criteria(Column.getColumn("ProjectMembers","PROJECTID"),projectId,QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ProjectMembers","ISACTIVE"),true,QueryConstants.EQUAL));
        sql.setCriteria(crit);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        
        if(dob.containsTable("ProjectMembers")){
            Iterator itr = dob.getRows("ProjectMembers");
            while(itr.hasNext()){
                Row row = (Row) itr.next();
                Long roleid = (Long) row.get("PROJECTROLEID");
                ArrayList userList = null;
                if(roleTOMemberMap.get(roleid) != null){
                    userList =  (ArrayList) roleTOMemberMap.get(roleid);
                }
                else{
                    userList = new ArrayList();
                    roleTOMemberMap.put(roleid, userList);
                }
                userList.add(row.get("USERID"));
            }                    
        }
    }
    
    /**
     * Returns true only when the role's permission-id list contains the id of the named
     * permission. A null role, an unknown permission name or a role with no permissions all give
     * false.
     */
    public Boolean checkRoleTOPermisson(Long roleId, String action) throws Exception{
        Boolean returnVal = false;

        if(roleId == null){
            return returnVal;
        }
        
        HashMap perm_Map = (HashMap) SDCacheUtil.getFromCache("PROJECTPERMISSIONS");
        HashMap roleToPerm_Map = (HashMap) SDCacheUtil.getFromCache("PROJECTROLETOPERMISSIONS");
        
        // Either cache being missing reloads both, because they are built together and their
        // permission ids must match.
        if(perm_Map == null || roleToPerm_Map == null){
            loadProjectRoleTOPermisson();
            perm_Map = (HashMap) SDCacheUtil.getFromCache("PROJECTPERMISSIONS");
            roleToPerm_Map = (HashMap) SDCacheUtil.getFromCache("PROJECTROLETOPERMISSIONS");
        }
        ArrayList temp;
        if(perm_Map.get(action) != null && roleToPerm_Map.get(roleId) != null){
            temp = (ArrayList) roleToPerm_Map.get(roleId);
            if(temp.contains(perm_Map.get(action))){
                returnVal = true;
            }
        }

        return returnVal;
    }

    /**
     * Builds role id to a list of permission ids from Proj_RoleTOPermission, then permission name
     * to id from ProjectPermission, caching each under its source table. Roles without rows get no
     * entry.
     */
    private void loadProjectRoleTOPermisson() throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Proj_RoleTOPermission"));
        sql.addSelectColumn(Column.getColumn("Proj_RoleTOPermission", "ROLEID"));
        sql.addSelectColumn(Column.getColumn("Proj_RoleTOPermission", "PERMISSIONID"));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        HashMap tempHash = new HashMap();
        Iterator itr = dob.getRows("Proj_RoleTOPermission");
        ArrayList temp = null;
        while(itr.hasNext()){
            Row row = (Row) itr.next();
            if(tempHash.get(row.get("ROLEID")) == null){
                ArrayList array = new ArrayList();
                array.add(row.get("PERMISSIONID"));
                tempHash.put(row.get("ROLEID"), array);                
            }
            else{
                temp = (ArrayList) tempHash.get(row.get("ROLEID"));
                temp.add(row.get("PERMISSIONID"));
            }
        }     
        List tableNames = new ArrayList();
        tableNames.add("Proj_RoleTOPermission");
        SDCacheUtil.addToCache("PROJECTROLETOPERMISSIONS", tempHash,tableNames);
        
        tempHash = new HashMap();
        
        sql = new SelectQueryImpl(Table.getTable("ProjectPermission"));
        sql.addSelectColumn(Column.getColumn("ProjectPermission", "PERMISSIONID"));
        sql.addSelectColumn(Column.getColumn("ProjectPermission", "PERMISSIONNAME"));
        dob = DataAccessUtil.getInstance().get(sql);
        itr = dob.getRows("ProjectPermission");
        while(itr.hasNext()){
            Row row = (Row) itr.next();
            tempHash.put(row.get("PERMISSIONNAME"),row.get("PERMISSIONID"));
        }
        tableNames = new ArrayList();
        tableNames.add("ProjectPermission");
        SDCacheUtil.addToCache("PROJECTPERMISSIONS", tempHash, tableNames);
    }
    
    /**
     * Scans every role's permission list and collects the roles that contain the named
     * permission's id. An unknown name gives an empty list, and the order follows HashMap
     * iteration.
     */
    public ArrayList getRolesWithPermission(String permission) throws Exception {
        
        HashMap perm_Map = (HashMap) SDCacheUtil.getFromCache("PROJECTPERMISSIONS");
        HashMap roleToPerm_Map = (HashMap) SDCacheUtil.getFromCache("PROJECTROLETOPERMISSIONS");
        
        if(perm_Map == null || roleToPerm_Map == null){
            loadProjectRoleTOPermisson();
            perm_Map = (HashMap) SDCacheUtil.getFromCache("PROJECTPERMISSIONS");
            roleToPerm_Map = (HashMap) SDCacheUtil.getFromCache("PROJECTROLETOPERMISSIONS");
        }
        
        Iterator itr;
        Object roleId;
        ArrayList temp;
        
        ArrayList roleList = new ArrayList();
        
        if(perm_Map.get(permission) != null){
            itr = roleToPerm_Map.keySet().iterator();
            while(itr.hasNext()){
                roleId = itr.next();
                temp = (ArrayList) roleToPerm_Map.get(roleId);
                if(temp.contains(perm_Map.get(permission))){
                    roleList.add(roleId);
                }
            }
            
        }
        
        return roleList;
    }
}
