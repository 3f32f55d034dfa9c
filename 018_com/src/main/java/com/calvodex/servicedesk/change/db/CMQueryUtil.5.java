package com.calvodex.servicedesk.change.db;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Query helpers for change statuses, roles and role permissions. Most lookups are cached under a
 * fixed key and rebuilt from the database only when the cache has no entry.
 */
public class CMQueryUtil {

    private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());
    /**
     * Must be assigned before any method here that queries through it runs, since every cache miss
     * reads through it. getApprovalDetailsDO uses DataAccessUtil.getInstance() instead.
     */
    public static DataAccessUtil dataAccess = null;

    /**
     * Returns status id to display name for active statuses, plus the given status when it is not
     * active.
     */
    public ReadOnlyMap getActiveStatusDefinition(Long statusID) throws Exception {
        try {

            TreeMap map = new TreeMap();
            ArrayList<String> tableNames = new ArrayList<String>();
            tableNames.add("Change_StatusDefinition");
            ReadOnlyMap data = (ReadOnlyMap) CacheUtil.getFromCache("ACTIVESTATUSID_DISPNAME_MAP", tableNames, true);

            if (data == null) {

                SelectQueryImpl sq = getStatusSQL();
                // Only statuses whose ISDELETED is false go into the active map.
                sq.setCriteria(new Criteria(Column.getColumn("Change_StatusDefinition", "ISDELETED"), false, 0));
                DataObject statusDO = (DataObject) dataAccess.get(sq);
                Iterator statusItr = statusDO.getRows("Change_StatusDefinition");
                while (statusItr.hasNext()) {
                    Row statusRow = (Row) statusItr.next();
                    // Keys are WFSTATUSID values and values are display names; TreeMap keeps the
                    // keys sorted.
                    map.put(statusRow.get("WFSTATUSID"), statusRow.get("STATUSDISPLAYNAME"));
                }

                data = new ReadOnlyMap(map);
                // The entry is registered against the same table list it is read with.
                CacheUtil.addToCache("ACTIVESTATUSID_DISPNAME_MAP", data, tableNames);
            }
            // The cached map is copied before the requested status is added, so the cache entry
            // keeps only active statuses. A new ReadOnlyMap is returned only when a status was
            // added; otherwise the cached instance itself is returned.
            map = new TreeMap(data);
            // A status that is no longer active but is still asked for is added with its display
            // name from the full list, so it can still be shown. An id unknown to both lists is
            // added with a null name.
            if (statusID != null && map.get(statusID) == null) {
                ReadOnlyMap fullMap = getAllStatusDefinition();
                map.put(statusID, fullMap.get(statusID));
                data = new ReadOnlyMap(map);
            }
            logger.log(Level.FINER,
                    "active status map::" + data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    /**
     * Returns status id to internal name; unlike the active variants no ISDELETED filter is
     * applied here.
     */
    public ReadOnlyMap getAllStatusIdWithName() throws Exception {
        try {
            ArrayList<String> tableNames = new ArrayList<String>();
            tableNames.add("Change_StatusDefinition");
            ReadOnlyMap statusMap = (ReadOnlyMap) CacheUtil.getFromCache("ALLSTATUSID_INAME_MAP", tableNames, true);
            if (statusMap == null) {
                TreeMap map = new TreeMap();
                SelectQueryImpl sql = getStatusSQL();
                DataObject statusDO = (DataObject) dataAccess.get(sql);
                Iterator statusItr = statusDO.getRows("Change_StatusDefinition");
                while (statusItr.hasNext()) {
                    Row statusRow = (Row) statusItr.next();
                    // Same keys as the display name maps, but values come from STATUSNAME.
                    map.put(statusRow.get("WFSTATUSID"), statusRow.get("STATUSNAME"));
                }
                statusMap = new ReadOnlyMap(map);
                CacheUtil.addToCache("ALLSTATUSID_INAME_MAP", statusMap, tableNames);
            }
            logger.log(Level.FINER,
                    "map in all status id with name::" + statusMap);
            return statusMap;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    // Active status map, plus the given status when it is not active
    public ReadOnlyMap getActiveStatusIdWithName(Long statusID) throws Exception {
        logger.log(Level.FINER,
                "getactivestatusidwithname() statusid::" + statusID);
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("Change_StatusDefinition");
        TreeMap map = (TreeMap) CacheUtil.getFromCache("ACTIVESTATUSID_INAME_MAP", tableNames, true);
        if (map == null) {
            map = new TreeMap();
            SelectQueryImpl sql = getStatusSQL();
            sql.setCriteria(new Criteria(Column.getColumn("Change_StatusDefinition", "ISDELETED"), false, 0));
            DataObject statusDO = (DataObject) dataAccess.get(sql);
            Iterator statusItr = statusDO.getRows("Change_StatusDefinition");
            while (statusItr.hasNext()) {
                Row statusRow = (Row) statusItr.next();
                map.put(statusRow.get("WFSTATUSID"), statusRow.get("STATUSNAME"));
            }
            CacheUtil.addToCache("ACTIVESTATUSID_INAME_MAP", map, tableNames);
        }
        if (statusID != null && map.get(statusID) == null) {
            ReadOnlyMap fullMap = getAllStatusIdWithName();
            map.put(statusID, fullMap.get(statusID));
        }
        ReadOnlyMap statusMap = new ReadOnlyMap(map);
        logger.log(Level.FINER,
                "getActivestatusidwithname() statusmap::" + statusMap);
        return statusMap;
    }


    // Status ID Versus Status Name
    public JSONObject getStatusID_NameJSON(Long curStId) throws Exception {
        try {
            logger.log(Level.FINER,
                    "getstatusid_namejson() curStid ::" + curStId);
            // A status missing from both the active and the full map is stored with a null name,
            // and Hashtable rejects null values with a NullPointerException, which is rethrown
            // below. Copying into a Hashtable also loses the sorted key order of the TreeMap.
            Hashtable hash = new Hashtable(getActiveStatusDefinition(curStId));
            JSONObject statusid_NameJson = new JSONObject();
            Enumeration e = hash.keys();
//iterate through Hashtable keys Enumeration
            while (e.hasMoreElements()) {
                Object id = e.nextElement();
                Object name = hash.get(id);
                statusid_NameJson.put(id.toString(), name.toString());
            }
            logger.log(Level.FINER,
                    "get statusid_name json::" + statusid_NameJson);
            return statusid_NameJson;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    public SelectQueryImpl getChangeRolesSQL() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeRoles"));
        sql.addSelectColumn(Column.getColumn("ChangeRoles", "*"));
        return sql;
    }

    /**
     * Role id to the NAME column; getRoleIdVsDisplayName reads DISPLAYNAME from the same table and
     * caches under its own key.
     */
    public ReadOnlyMap<Long, String> getRoleIdVsInternalName() throws Exception {
        try {
            List<String> tableNames = new ArrayList<String>();
            tableNames.add("ChangeRoles");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap) CacheUtil.getFromCache("CHANGE_ROLES_IDNAMEMAP", tableNames, true);
            if (data == null) {
                HashMap idVsIName = new HashMap();
                SelectQueryImpl sql = getChangeRolesSQL();
                DataObject dObj = (DataObject) dataAccess.get(sql);
                for (Iterator it = dObj.getRows("ChangeRoles"); it.hasNext();) {
                    Row catRow = (Row) it.next();
                    Long id = (Long) catRow.get("ID");
                    String name = (String) catRow.get("NAME");
                    idVsIName.put(id, name);
                }
                data = new ReadOnlyMap(idVsIName);
                CacheUtil.addToCache("CHANGE_ROLES_IDNAMEMAP", data, tableNames);
            }
            logger.log(Level.FINER, "data roleid info", data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    public ReadOnlyMap<Long, String> getRoleIdVsDisplayName() throws Exception {
        try {
            List<String> tableNames = new ArrayList<String>();
            tableNames.add("ChangeRoles");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap) CacheUtil.getFromCache("CHANGE_ROLES_IDDISPNAMEMAP", tableNames, true);
            if (data == null) {
                HashMap<Long,String> idVsIName = new HashMap();
                SelectQueryImpl sql = getChangeRolesSQL();
                DataObject dObj = (DataObject) dataAccess.get(sql);
                for (Iterator it = dObj.getRows("ChangeRoles"); it.hasNext();) {
                    Row catRow = (Row) it.next();
                    Long id = (Long) catRow.get("ID");
                    String name = (String) catRow.get("DISPLAYNAME");
                    idVsIName.put(id, name);
                }
                data = new ReadOnlyMap(idVsIName);
                CacheUtil.addToCache("CHANGE_ROLES_IDDISPNAMEMAP", data, tableNames);
            }
            logger.log(Level.FINER, "roleid vs display name data:::", data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Role id to internal name as JSON, with ids turned into string keys.
     */
    public JSONObject getRoleID_InternalNameModel() throws Exception {
        JSONObject roleJson = new JSONObject();
        try {
            ReadOnlyMap<Long, String> map = getRoleIdVsInternalName();
            Iterator itr = map.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<Long, String> me = (Map.Entry) itr.next();
                Long roleid = me.getKey();
                String name = me.getValue();
                roleJson.put(roleid.toString(), name);
            }
            logger.log(Level.FINER, "roleid internal name json::", roleJson);
            return roleJson;
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception getting roleid_internalname Model ", e.getMessage());
            return roleJson;
        }
    }

    /**
     * Loads one row by its id column from one of six tables chosen by name.
     */
    public Row getInfoForCommonList(String id, String tablename) throws Exception {
        try {
            logger.log(Level.FINER,
                    "getinfoforcommonlist() id ::" + id + "tablename ::" + tablename);
            // A non-numeric id throws NumberFormatException, which is rethrown like any other
            // failure.
            Long idL = new Long(id);
            DataObject dobj = null;
            SelectQueryImpl sql = null;
            Criteria cri = null;
            Row row = null;
            logger.log(Level.FINER,
                    "tablename :::", tablename);
            if (tablename.equals("Change_StageDefinition")) {
                sql = this.getStageSQL();
                sql.setCriteria(new Criteria(Column.getColumn("Change_StageDefinition", "WFSTAGEID"), idL, 0));
                dobj = this.dataAccess.get(sql);
                row = dobj.getRow("Change_StageDefinition");
            } else if (tablename.equals("Change_ClosureCode")) {
                sql = this.changeClosureCodeSQL();
                sql.setCriteria(new Criteria(Column.getColumn("Change_ClosureCode", "ID"), idL, 0));
                dobj = this.dataAccess.get(sql);
                row = dobj.getRow("Change_ClosureCode");
            } else if (tablename.equals("ReasonForChangeDetails")) {
                sql = this.getReasonForChangeSQL();
                sql.setCriteria(new Criteria(Column.getColumn("ReasonForChangeDetails", "ID"), idL, 0));
                dobj = this.dataAccess.get(sql);
                row = dobj.getRow("ReasonForChangeDetails");

            } else if (tablename.equals("ChangeWF_Definition")) {
                sql = this.getWorkflowSQL();
                sql.setCriteria(new Criteria(Column.getColumn("ChangeWF_Definition", "ID"), idL, 0));
                dobj = this.dataAccess.get(sql);
                row = dobj.getRow("ChangeWF_Definition");
            } else if (tablename.equals("ChangeRoles")) {
                sql = this.getChangeRolesSQL();
                sql.setCriteria(new Criteria(Column.getColumn("ChangeRoles", "ID"), idL, 0));
                dobj = this.dataAccess.get(sql);
                row = dobj.getRow("ChangeRoles");
            } else if (tablename.equals("RiskDefinition")) {
                sql = this.getRiskDefinitionSQL();
                sql.setCriteria(new Criteria(Column.getColumn("RiskDefinition", "RISKID"), idL, 0));
                dobj = this.dataAccess.get(sql);
                row = dobj.getRow("RiskDefinition");
            }
            logger.log(Level.FINER,
                    "row::", row);
            return row;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public boolean disableTempField(DataObject daObj) throws Exception {
        try {
            logger.log(Level.FINER,
                    "disableTempField() dobj ::" + daObj);
            Row theVals = daObj.getRow("ChangeDetails");
            Long sgId = (Long) theVals.get("WFSTAGEID");
            Long subId = ChangeAdminUtil.getInstance().getStageId("Submission");
            // Returns true only when the change has a stage and it is not the Submission stage. A
            // missing ChangeDetails row, a null stage id, or any exception, including one from a
            // null Submission id, gives false.
            if (sgId != null && !subId.equals(sgId)) {
                return true;

            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception on 'disableTemplateField() function call' ", e);
        }
        return false;
    }

    public JSONObject getPermissionEnabledForRoles(String roleid) throws Exception {
        try {
            logger.log(Level.FINER,
                    "getpermissionenabledforroles() roleid::" + roleid);
            // roleid must be numeric; otherwise NumberFormatException is rethrown.
            Long roleidL = new Long(roleid);
            ArrayList editarr = new ArrayList();
            ArrayList viewarr = new ArrayList();
            ArrayList approvearr = new ArrayList();
            // The result holds three arrays of stage ids as strings, under editenabled,
            // viewenabled and approveenabled. A stage appears in every list whose permission flag
            // is true for the role.
            JSONObject permJSON = new JSONObject();
            // All three permission filters are built from this role criteria and applied to rows
            // of the one DataObject from getRoleVsStagePermissionDO.
            Criteria cri = new Criteria(Column.getColumn("ChangeRolesVsStages", "ROLEID"), roleidL, 0);
            Criteria editcri = cri.and(new Criteria(Column.getColumn("ChangeRolesVsStages", "EDITPERMISSION"), true, 0));
            DataObject dobj = getRoleVsStagePermissionDO();
            Iterator edititr = dobj.getRows("ChangeRolesVsStages", editcri);
            while (edititr.hasNext()) {
                Row editrow = (Row) edititr.next();
                String stageid = editrow.get("STAGEID").toString();
                editarr.add(stageid);
            }
            permJSON.put("editenabled", editarr);

            Criteria viewcri = cri.and(new Criteria(Column.getColumn("ChangeRolesVsStages", "VIEWPERMISSION"), true, 0));
            Iterator viewitr = dobj.getRows("ChangeRolesVsStages", viewcri);
            while (viewitr.hasNext()) {
                Row viewrow = (Row) viewitr.next();
                String stageid = viewrow.get("STAGEID").toString();
                viewarr.add(stageid);
            }
            Criteria approvecri = cri.and(new Criteria(Column.getColumn("ChangeRolesVsStages", "APPROVEPERMISSION"), true, 0));
            Iterator approveitr = dobj.getRows("ChangeRolesVsStages", approvecri);
            while (approveitr.hasNext()) {
                Row approverow = (Row) approveitr.next();
                String stageid = approverow.get("STAGEID").toString();
                approvearr.add(stageid);
            }
            permJSON.put("approveenabled", approvearr);
            permJSON.put("viewenabled", viewarr);
            logger.log(Level.FINER,
                    "permission map::", permJSON);
            return permJSON;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    public DataObject getChangeRolesDO() throws Exception {
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("ChangeRoles");
        DataObject rolesDO = (DataObject) CacheUtil.getFromCache("GETCHANGEROLESDO", tableNames, true);
        if (rolesDO == null) {
            SelectQueryImpl sql = getChangeRolesSQL();
            rolesDO = (DataObject) dataAccess.get(sql);
            CacheUtil.addToCache("GETCHANGEROLESDO", rolesDO, tableNames);
        }
        logger.log(Level.FINER,
                "getchangerolesdo() rolesdo ::" + rolesDO);
        return rolesDO;
    }

    /**
     * Role id to display name for every role; used to fill in roles that are no longer active.
     */
    public ReadOnlyMap getAllChange_RolesMap() throws Exception {
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("ChangeRoles");
        ReadOnlyMap rmap = (ReadOnlyMap) CacheUtil.getFromCache("GETALLCHANGEROLESMAP", tableNames, true);
        if (rmap == null) {
            HashMap map = new HashMap();
            SelectQueryImpl sql = getChangeRolesSQL();
            DataObject rolesDO = (DataObject) dataAccess.get(sql);
            Iterator rolesItr = rolesDO.getRows("ChangeRoles");
            while (rolesItr.hasNext()) {
                Row roleRow = (Row) rolesItr.next();
                map.put(roleRow.get("ID"), roleRow.get("DISPLAYNAME"));
            }
            rmap = new ReadOnlyMap(map);
            CacheUtil.addToCache("GETALLCHANGEROLESMAP", rmap, tableNames);
            logger.log(Level.FINER,
                    "getallchange_rolesmap() rmap ::" + rmap);
        }
        return rmap;
    }
    /**
     * Active roles, plus roleId when it is not active.
     */
    public ReadOnlyMap getActiveChange_RolesMap(Long roleId) throws Exception {
        logger.log(Level.FINER,
                "getactivechange_rolesmap() roleid::" + roleId);
        HashMap map = new HashMap();
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("ChangeRoles");
        ReadOnlyMap rmap = (ReadOnlyMap) CacheUtil.getFromCache("GETACTIVECHANGEROLESMAP", tableNames, true);
        if (rmap == null) {
            SelectQueryImpl sql = this.getChangeRolesSQL();
            sql.setCriteria(new Criteria(Column.getColumn("ChangeRoles", "ISDELETED"), false, 0));
            DataObject rolesDO = (DataObject) this.dataAccess.get(sql);
            Iterator rolesItr = rolesDO.getRows("ChangeRoles");

            while (rolesItr.hasNext()) {
                Row roleRow = (Row) rolesItr.next();
                map.put(roleRow.get("ID"), roleRow.get("DISPLAYNAME"));
            }
            rmap = new ReadOnlyMap(map);
            CacheUtil.addToCache("GETACTIVECHANGEROLESMAP", rmap, tableNames);

        }

        // Same pattern as for statuses: copy the cached active roles, then add the given role from
        // the full map if it is not active, leaving the cached entry unchanged.
        map = new HashMap(rmap);
        if (roleId != null && map.get(roleId) == null) {
            ReadOnlyMap fullMap = getAllChange_RolesMap();
            map.put(roleId, fullMap.get(roleId));
            rmap = new ReadOnlyMap(map);
        }
        logger.log(Level.FINER,
                "getactivechange_rolesmap() rmap::" + rmap);
        return rmap;
    }

    public HashMap<Long, String> getAllChangeRolesMap(boolean selectAll, HashMap activeIds) throws Exception {
        try {
            logger.log(Level.FINER,
                    "getallchangerolesmap() selectAll ::" + selectAll + " activeids ::" + activeIds);
            ReadOnlyMap map = getAllChange_RolesMap();
            // With selectAll false the active-only role map is used; passing null adds no extra
            // role to it.
            if (!selectAll) {
                map = getActiveChange_RolesMap(null);
            }

            if (activeIds != null && activeIds.size() > 0) {
                Iterator<Long> activeIdLst = activeIds.keySet().iterator();
                while (activeIdLst.hasNext()) {
                    Long key = (Long) activeIdLst.next();
                    if (!map.containsKey(key)) {
                        String dispName = ChangeAdminUtil.getInstance().getRoleDisplayName(key);
                        if (dispName != null) {
                            map.put(key, dispName);
                        }
                    }

                }
            }
            logger.log(Level.FINER,
                    "all change roles map::", map);
            // The result is a new HashMap, so the caller may change it without touching the cached
            // maps.
            return new HashMap(map);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public HashMap getAllChangeRolesWithType(boolean selectAll, HashMap<Long, ArrayList> activeIds) throws Exception {
        try {
            logger.log(Level.FINER,
                    "getallchangeroleswithtype() selectall ::" + selectAll + " activeids ::" + activeIds);
            // LinkedHashMap keeps roles in the order their rows come from the cached DataObject,
            // with roles found through activeIds placed after them. Each value is a two-element
            // list: display name at index 0, user type at index 1.
            HashMap map = new LinkedHashMap();

            DataObject dataObject = getChangeRolesDO();

            Criteria crit = null;
            if (!selectAll) {
                crit = new Criteria(Column.getColumn("ChangeRoles", "ISDELETED"), false, 0);//no i18n
            }

            // With selectAll false only rows whose ISDELETED is false are taken; with selectAll
            // true no criteria is set and every cached role row is iterated.
            Iterator iter = dataObject.getRows("ChangeRoles", crit);
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Long roleId = (Long) row.get("ID");
                ArrayList<String> nameType = null;
                nameType = (ArrayList) map.get(roleId);
                if (nameType == null) {
                    nameType = new ArrayList<String>(2);
                    map.put(roleId, nameType);
                }
                nameType.add(0, (String) row.get("DISPLAYNAME"));
                nameType.add(1, (String) row.get("USERTYPE"));//no i18n
                map.put(roleId, nameType);
            }
            // Ids in activeIds that the active filter dropped are looked up again among all roles,
            // so roles still in use keep their name and type. Ids with no ChangeRoles row at all
            // stay out of the result.
            ArrayList<Long> deletedList = new ArrayList<Long>();
            if (activeIds != null && activeIds.size() > 0) {
                Iterator<Long> activeIdLst = activeIds.keySet().iterator();
                while (activeIdLst.hasNext()) {
                    Long roleId = activeIdLst.next();
                    if (!map.containsKey(roleId)) {
                        deletedList.add(roleId);
                    }

                }

                if (!deletedList.isEmpty()) {
                    Criteria crit1 = new Criteria(Column.getColumn("ChangeRoles", "ID"), deletedList.toArray(), 8);
                    Iterator ir = getChangeRolesDO().getRows("ChangeRoles", crit1);
                    while (ir.hasNext()) {
                        Row row = (Row) ir.next();
                        Long roleId = (Long) row.get("ID");
                        ArrayList<String> nameType = null;
                        nameType = (ArrayList) map.get(roleId);
                        if (nameType == null) {
                            nameType = new ArrayList<String>(2);
                            map.put(roleId, nameType);
                        }
                        nameType.add(0, (String) row.get("DISPLAYNAME"));
                        nameType.add(1, (String) row.get("USERTYPE"));//no i18n
                        map.put(roleId, nameType);
                    }
                }

            }
            logger.log(Level.FINER,
                    "getallchangeroleswithtype() map::" + map);
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public SelectQueryImpl getNonLoginKeySQL() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("Change_NonLoginKeys"));
        sql.addSelectColumn(Column.getColumn("Change_NonLoginKeys", "*"));
        return sql;
    }

    /**
     * Joins ApprStageToChange to ApprovalDetails on APPROVAL_STAGEID and applies the caller's
     * criteria to the joined query.
     */
    public DataObject getApprovalDetailsDO(Criteria cri) throws Exception {
        logger.log(Level.FINER,
                "getapprovaldetailsdo() cri::" + cri);
        SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("ApprStageToChange"));
        sql1.addSelectColumn(Column.getColumn("ApprStageToChange", "*"));
        sql1.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
        sql1.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_STAGEID"));
        sql1.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
        sql1.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"));
        sql1.addJoin(new Join("ApprStageToChange", "ApprovalDetails", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, 1));
        sql1.setCriteria(cri);
        DataObject dObj1 = DataAccessUtil.getInstance().get(sql1);
        logger.log(Level.FINER,
                "getapprovaldetailsdo() dobj::" + dObj1);
        return dObj1;
    }

}
