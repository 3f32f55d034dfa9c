package com.calvodex.servicedesk.change.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class CMQueryUtil {

    private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());

    /**
     * Callers pass the status currently held by a record, or null for the plain active list.
     * Exceptions are printed and rethrown unchanged.
     */
    public ReadOnlyMap getActiveStatusDefinition(Long statusID) throws Exception {
        try {

            // The TreeMap keeps entries ordered by WFSTATUSID, so callers that iterate get
            // statuses in ID order, not query order.
            TreeMap map = new TreeMap();
            ArrayList tableNames = new ArrayList();
            tableNames.add("Change_StatusDefinition");

            // This cache entry holds display names of non-deleted statuses only.
            // ALLSTATUSID_INAME_MAP and ACTIVESTATUSID_INAME_MAP hold internal names, so the three
            // keys must stay distinct even though all are tied to Change_StatusDefinition.
            ReadOnlyMap data = (ReadOnlyMap) CacheUtil.getFromCache("ACTIVESTATUSID_DISPNAME_MAP", tableNames, true);

            if (data == null) {

                SelectQueryImpl sq = this.getStatusSQL();
                // This ISDELETED criterion is the only thing that separates the active cache entry
                // from the full one. Dropping it would let deleted statuses into every active
                // list.
                sq.setCriteria(new Criteria(Column.getColumn("Change_StatusDefinition", "ISDELETED"), false, 0));

                DataObject statusDO = DataAccessUtil.getInstance().get(sq);
                Iterator statusItr = statusDO.getRows("Change_StatusDefinition");

                while (statusItr.hasNext()) {
                    Row statusRow = (Row) statusItr.next();
                    map.put(statusRow.get("WFSTATUSID"), statusRow.get("STATUSDISPLAYNAME"));
                }

                /* Making 'data' as ReadOnly map */
                data = new ReadOnlyMap(map);

                /* Adding Status Map into Cache */
                CacheUtil.addToCache("ACTIVESTATUSID_DISPNAME_MAP", data, tableNames);

            }

            /* Copy data to 'map' because 'data' is a read only map */
            map = new TreeMap(data);

            /* If the given Status ID is not among the active ones then fetch it from All Status Map and put it into Active Map */
            if (statusID != null && map.get(statusID) == null) {
                // This falls back to the full status list so a record still sitting in a deleted
                // status can show its current status beside the active ones.
                ReadOnlyMap fullMap = this.getAllStatusDefinition();
                map.put(statusID, fullMap.get(statusID));

                // The wider map is rebuilt only when an extra entry was added. Otherwise the
                // cached instance itself is returned and the copy above is dropped, so the cached
                // entry never carries a caller's inactive status.
                data = new ReadOnlyMap(map);
            }

            logger.log(Level.FINER, "active status map::" + data);

            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /*
     getAllStatusIdWithName()
     returns all(active & inactive) statusid,statusname in Map Format     
     */
    public ReadOnlyMap getAllStatusIdWithName() throws Exception {
        try {
            ArrayList tableNames = new ArrayList();
            tableNames.add("Change_StatusDefinition");
            ReadOnlyMap statusMap = (ReadOnlyMap) CacheUtil.getFromCache("ALLSTATUSID_INAME_MAP", tableNames, true);
            if (statusMap == null) {
                TreeMap map = new TreeMap();
                // No criteria is set here, so deleted statuses are included. That is why this map
                // can serve as the fallback for the active lookups.
                SelectQueryImpl sql = this.getStatusSQL();
                DataObject statusDO = DataAccessUtil.getInstance().get(sql);
                Iterator statusItr = statusDO.getRows("Change_StatusDefinition");
                while (statusItr.hasNext()) {
                    Row statusRow = (Row) statusItr.next();
                    map.put(statusRow.get("WFSTATUSID"), statusRow.get("STATUSNAME"));
                }
                statusMap = new ReadOnlyMap(map);
                CacheUtil.addToCache("ALLSTATUSID_INAME_MAP", statusMap, tableNames);
            }
            logger.log(Level.FINER, "map in all status id with name::" + statusMap);
            return statusMap;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /*
     getActiveStatusIdWithName()
     returns only active statusid & statusname in Map format.If statusid is passed,
     then return this status also in map though it is inactive(inorder to handle dependencies)
     */
    public ReadOnlyMap getActiveStatusIdWithName(Long statusID) throws Exception {
        logger.log(Level.FINER, "getactivestatusidwithname() statusid::" + statusID);
        ArrayList tableNames = new ArrayList();
        tableNames.add("Change_StatusDefinition");
        TreeMap map = (TreeMap) CacheUtil.getFromCache("ACTIVESTATUSID_INAME_MAP", tableNames, true);
        if (map == null) {
            map = new TreeMap();
            SelectQueryImpl sql = this.getStatusSQL();
            sql.setCriteria(new Criteria(Column.getColumn("Change_StatusDefinition", "ISDELETED"), false, 0));
            DataObject statusDO = DataAccessUtil.getInstance().get(sql);
            Iterator statusItr = statusDO.getRows("Change_StatusDefinition");
            while (statusItr.hasNext()) {
                Row statusRow = (Row) statusItr.next();
                map.put(statusRow.get("WFSTATUSID"), statusRow.get("STATUSNAME"));
            }
            CacheUtil.addToCache("ACTIVESTATUSID_INAME_MAP", map, tableNames);
        }
        if (statusID != null && map.get(statusID) == null) {// checking if inactive status id is passed, if yes, add it along with active statusmap( inorder to handle dependencies)
            ReadOnlyMap fullMap = this.getAllStatusIdWithName();
            map.put(statusID, fullMap.get(statusID));
        }
        ReadOnlyMap statusMap = new ReadOnlyMap(map);// convert map into readonlymap
        logger.log(Level.FINER, "getActivestatusidwithname() statusmap::" + statusMap);
        return statusMap;
    }

    public JSONObject getStatusID_NameJSON(Long curStId) throws Exception {
        try {
            logger.log(Level.FINER, "getstatusid_namejson() curStid ::" + curStId);
            // Hashtable accepts no null keys or values, so every status ID and name in the
            // returned map must be non-null here. The JSON keys are the IDs as strings, and
            // Hashtable does not keep the TreeMap's ID order.
            Hashtable hash = new Hashtable(this.getActiveStatusDefinition(curStId));
            JSONObject statusid_NameJson = new JSONObject();
            Enumeration e = hash.keys();
            while (e.hasMoreElements()) {
                Object id = (Object) e.nextElement();
                Object name = hash.get(id);
                statusid_NameJson.put(id.toString(), name.toString());
            }
            logger.log(Level.FINER, "get statusid_name json::" + statusid_NameJson);
            return statusid_NameJson;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Every column of ChangeRoles is selected and no criteria is set. Callers add their own
     * filter, or get deleted roles as well.
     */
    public SelectQueryImpl getChangeRolesSQL() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeRoles"));
        sql.addSelectColumn(Column.getColumn("ChangeRoles", "*"));
        return sql;
    }

    /**
     * Deleted roles are kept, so an ID stored on an old record still resolves. Internal names and
     * display names are cached under separate keys, both tied to ChangeRoles.
     */
    public ReadOnlyMap<Long, String> getRoleIdVsInternalName() throws Exception {
        try {
            List tableNames = new ArrayList();
            tableNames.add("ChangeRoles");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap) CacheUtil.getFromCache("CHANGE_ROLES_IDNAMEMAP", tableNames, true);
            if (data == null) {
                HashMap idVsIName = new HashMap();
                SelectQueryImpl sql = getChangeRolesSQL();
                DataObject dObj = DataAccessUtil.getInstance().get(sql);
                Row catRow = null;
                Iterator it = dObj.getRows("ChangeRoles");
                while (it.hasNext()) {
                    catRow = (Row) it.next();
                    // ID is cast straight to Long, so a non-Long value in that column fails here
                    // with a ClassCastException.
                    Long id = ((Long) catRow.get("ID"));
                    String name = (String) catRow.get("NAME");
                    idVsIName.put(id, name);
                }
                data = (ReadOnlyMap) new ReadOnlyMap(idVsIName);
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
            List tableNames = new ArrayList();
            tableNames.add("ChangeRoles");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap) CacheUtil.getFromCache("CHANGE_ROLES_IDDISPNAMEMAP", tableNames, true);
            if (data == null) {
                HashMap<Long, String> idVsIName = new HashMap<Long, String>();
                SelectQueryImpl sql = this.getChangeRolesSQL();
                DataObject dObj = DataAccessUtil.getInstance().get(sql);
                Row catRow = null;
                Iterator it = dObj.getRows("ChangeRoles");
                while (it.hasNext()) {
                    catRow = (Row) it.next();
                    Long id = ((Long) catRow.get("ID"));
                    String name = (String) catRow.get("DISPLAYNAME");
                    idVsIName.put(id, name);
                }
                data = (ReadOnlyMap) new ReadOnlyMap(idVsIName);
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
     * Any failure is logged and swallowed. The caller then gets an empty or partly filled JSON
     * object instead of an exception.
     */
    public JSONObject getRoleID_InternalNameModel() throws Exception {
        JSONObject roleJson = new JSONObject();
        try {
            ReadOnlyMap<Long, String> map = this.getRoleIdVsInternalName();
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
     * id must parse as a Long, or a NumberFormatException is thrown before any query runs. A table
     * name not listed below returns null, and a null table name throws a NullPointerException.
     */
    public Row getInfoForCommonList(String id, String tablename) throws Exception {
        try {
            logger.log(Level.FINER, "getinfoforcommonlist() id ::" + id + "tablename ::" + tablename);
            Long idL = new Long(id);

            DataObject dobj = null;
            SelectQueryImpl sql = null;
            Criteria cri = null;
            Row row = null;
            logger.log(Level.FINER, "tablename :::", tablename);
            if (tablename.equals("Change_StageDefinition")) {
                sql = getStageSQL();
                sql.setCriteria(new Criteria(Column.getColumn("Change_StageDefinition", "WFSTAGEID"), idL, 0));
                dobj = DataAccessUtil.getInstance().get(sql);
                row = dobj.getRow("Change_StageDefinition");
            } else if (tablename.equals("Change_ClosureCode")) {
                sql = changeClosureCodeSQL();
                sql.setCriteria(new Criteria(Column.getColumn("Change_ClosureCode", "ID"), idL, 0));
                dobj = DataAccessUtil.getInstance().get(sql);
                row = dobj.getRow("Change_ClosureCode");
            } else if (tablename.equals("ReasonForChangeDetails")) {
                sql = this.getReasonForChangeSQL();
                sql.setCriteria(new Criteria(Column.getColumn("ReasonForChangeDetails", "ID"), idL, 0));
                dobj = DataAccessUtil.getInstance().get(sql);
                row = dobj.getRow("ReasonForChangeDetails");
            } else if (tablename.equals("ChangeWF_Definition")) {
                sql = this.getWorkflowSQL();
                sql.setCriteria(new Criteria(Column.getColumn("ChangeWF_Definition", "ID"), idL, 0));
                dobj = DataAccessUtil.getInstance().get(sql);
                row = dobj.getRow("ChangeWF_Definition");
            } else if (tablename.equals("ChangeRoles")) {
                sql = getChangeRolesSQL();
                sql.setCriteria(new Criteria(Column.getColumn("ChangeRoles", "ID"), idL, 0));
                dobj = DataAccessUtil.getInstance().get(sql);
                row = dobj.getRow("ChangeRoles");
            } else if (tablename.equals("RiskDefinition")) {
                sql = this.getRiskDefinitionSQL();
                sql.setCriteria(new Criteria(Column.getColumn("RiskDefinition", "RISKID"), idL, 0));
                dobj = DataAccessUtil.getInstance().get(sql);
                row = dobj.getRow("RiskDefinition");
            }
            logger.log(Level.FINER, "row::", row);
            return row;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * This returns true only when the change has a stage that is not Submission. A missing stage,
     * a Submission stage, or any exception returns false. That includes a missing ChangeDetails
     * row or a null Submission ID.
     */
    public boolean disableTempField(DataObject daObj) throws Exception {
        try {
            logger.log(Level.FINER, "disableTempField() dobj ::" + daObj);
            Row theVals = daObj.getRow("ChangeDetails");
            Long sgId = (Long) theVals.get("WFSTAGEID");
            Long subId = ChangeAdminUtil.getInstance().getStageId("Submission");
            if (sgId == null || subId.equals(sgId)) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception on 'disableTemplateField() function call' ", e);
            return false;
        }
    }

    /**
     * roleid must parse as a Long. The role-stage rows are loaded once, then filtered three times,
     * giving stage IDs as strings with edit, view and approve permission for this role.
     */
    public JSONObject getPermissionEnabledForRoles(String roleid) throws Exception {
        try {
            logger.log(Level.FINER, "getpermissionenabledforroles() roleid::" + roleid);
            Long roleidL = new Long(roleid);
            ArrayList editarr = new ArrayList();
            ArrayList viewarr = new ArrayList();
            ArrayList approvearr = new ArrayList();
            JSONObject permJSON = new JSONObject();
            Criteria cri = new Criteria(Column.getColumn("ChangeRolesVsStages", "ROLEID"), roleidL, 0);
            Criteria editcri = cri.and(new Criteria(Column.getColumn("ChangeRolesVsStages", "EDITPERMISSION"), true, 0));
            DataObject dobj = this.getRoleVsStagePermissionDO();
            // Only rows matching both the role and the edit flag are returned, so a role with no
            // edit rights gives an empty list, not a missing key.
            Iterator<Row> edititr = dobj.getRows("ChangeRolesVsStages", editcri);
            while (edititr.hasNext()) {
                Row editrow = edititr.next();
                String stageid = editrow.get("STAGEID").toString();
                editarr.add(stageid);
            }
            permJSON.put("editenabled", editarr);
            Criteria viewcri = cri.and(new Criteria(Column.getColumn("ChangeRolesVsStages", "VIEWPERMISSION"), true, 0));
            Iterator<Row> viewitr = dobj.getRows("ChangeRolesVsStages", viewcri);
            while (viewitr.hasNext()) {
                Row viewrow = viewitr.next();
                String stageid = viewrow.get("STAGEID").toString();
                viewarr.add(stageid);
            }
            Criteria approvecri = cri.and(new Criteria(Column.getColumn("ChangeRolesVsStages", "APPROVEPERMISSION"), true, 0));
            Iterator<Row> approveitr = dobj.getRows("ChangeRolesVsStages", approvecri);
            while (approveitr.hasNext()) {
                Row approverow = approveitr.next();
                String stageid = approverow.get("STAGEID").toString();
                approvearr.add(stageid);
            }
            permJSON.put("approveenabled", approvearr);
            permJSON.put("viewenabled", viewarr);
            logger.log(Level.FINER, "permission map::", permJSON);
            return permJSON;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * The DataObject from the query is cached as is under GETCHANGEROLESDO, covering all roles
     * including deleted ones.
     */
    public DataObject getChangeRolesDO() throws Exception {
        ArrayList tableNames = new ArrayList();
        tableNames.add("ChangeRoles");
        DataObject rolesDO = (DataObject) CacheUtil.getFromCache("GETCHANGEROLESDO", tableNames, true);
        if (rolesDO == null) {
            SelectQueryImpl sql = this.getChangeRolesSQL();
            rolesDO = DataAccessUtil.getInstance().get(sql);
            CacheUtil.addToCache("GETCHANGEROLESDO", rolesDO, tableNames);
        }
        logger.log(Level.FINER, "getchangerolesdo() rolesdo ::" + rolesDO);
        return rolesDO;
    }

    public ReadOnlyMap getAllChange_RolesMap() throws Exception {
        ArrayList tableNames = new ArrayList();
        tableNames.add("ChangeRoles");
        ReadOnlyMap rmap = (ReadOnlyMap) CacheUtil.getFromCache("GETALLCHANGEROLESMAP", tableNames, true);
        if (rmap == null) {
            HashMap map = new HashMap();
            SelectQueryImpl sql = this.getChangeRolesSQL();
            DataObject rolesDO = DataAccessUtil.getInstance().get(sql);
            Iterator rolesItr = rolesDO.getRows("ChangeRoles");
            while (rolesItr.hasNext()) {
                Row roleRow = (Row) rolesItr.next();
                map.put(roleRow.get("ID"), roleRow.get("DISPLAYNAME"));
            }
            rmap = new ReadOnlyMap(map);
            CacheUtil.addToCache("GETALLCHANGEROLESMAP", rmap, tableNames);
            logger.log(Level.FINER, "getallchange_rolesmap() rmap ::" + rmap);
        }
        return rmap;
    }

    /**
     * Callers pass the role already stored on a record, or null for the plain active list. A
     * deleted role that is passed in is added so it can still be shown and selected.
     */
    public ReadOnlyMap getActiveChange_RolesMap(Long roleId) throws Exception {
        logger.log(Level.FINER, "getactivechange_rolesmap() roleid::" + roleId);
        HashMap map = new HashMap();
        ArrayList tableNames = new ArrayList();
        tableNames.add("ChangeRoles");

        ReadOnlyMap rmap = (ReadOnlyMap) CacheUtil.getFromCache("GETACTIVECHANGEROLESMAP", tableNames, true);
        if (rmap == null) {
            SelectQueryImpl sql = this.getChangeRolesSQL();
            sql.setCriteria(new Criteria(Column.getColumn("ChangeRoles", "ISDELETED"), false, 0));
            DataObject rolesDO = DataAccessUtil.getInstance().get(sql);
            Iterator rolesItr = rolesDO.getRows("ChangeRoles");
            while (rolesItr.hasNext()) {
                Row roleRow = (Row) rolesItr.next();
                map.put(roleRow.get("ID"), roleRow.get("DISPLAYNAME"));
            }
            rmap = new ReadOnlyMap(map);
            CacheUtil.addToCache("GETACTIVECHANGEROLESMAP", rmap, tableNames);
        }
        // Without this copy, adding the caller's role would go into the shared cached entry, and
        // every later caller would see that deleted role as active.
        map = new HashMap(rmap);  // Copy the data to map because rmap is read only.

        // The extra role is read from the full map, which also uses DISPLAYNAME, so the added
        // entry has the same kind of name as the active ones.
        if (roleId != null && map.get(roleId) == null) {
            ReadOnlyMap fullMap = this.getAllChange_RolesMap();
            map.put(roleId, fullMap.get(roleId));
            rmap = new ReadOnlyMap(map);
        }
        logger.log(Level.FINER, "getactivechange_rolesmap() rmap::" + rmap);
        return rmap;
    }

    public HashMap<Long, String> getAllChangeRolesMap(boolean selectAll, HashMap activeIds) throws Exception {
        try {
            logger.log(Level.FINER, "getallchangerolesmap() selectAll ::" + selectAll + " activeids ::" + activeIds);
            ReadOnlyMap map = this.getAllChange_RolesMap();
            // When selectAll is true, deleted roles are included. When it is false, only
            // non-deleted roles are returned, with none forced in.
            if (!selectAll) {
                map = getActiveChange_RolesMap(null);
            }
            // Only the keys of activeIds are used. Each ID not already present gets the name from
            // getRoleDisplayName, and IDs with no name are left out.
            if ((activeIds != null) && (activeIds.size() > 0)) {
                Iterator<Long> activeIdLst = (Iterator<Long>) activeIds.keySet().iterator();
                while (activeIdLst.hasNext()) {
                    Long key = activeIdLst.next();
                    if (!map.containsKey(key)) {
                        String dispName = ChangeAdminUtil.getInstance().getRoleDisplayName(key);
                        if (dispName != null) {
                            map.put(key, dispName);
                        }
                    }
                }
            }
            logger.log(Level.FINER, "all change roles map::", map);
            // The result is handed back as a new HashMap, so the caller gets a map separate from
            // the cached one.
            return new HashMap(map);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
