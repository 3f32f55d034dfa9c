package com.calvodex.servicedesk.change.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.common.util.CommonUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CMQueryUtil {

    private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());
    private ResourcesUtil rUtil = null;
    public static NotificationUtil nUtil = null;

    public DataObject updateColorCodeConfiguration(String configType, HashMap requestMap) throws Exception {
        logger.log(Level.FINER, "updatecolorcodeconfiguration() configtype::" + configType + " requestmap::" + requestMap);
        StringBuffer typeBuf = new StringBuffer();
        String tableName = "ChangeTypeDefinition";
        String columnName = "CHANGETYPEID";

        // Both "ctId" and "ispreapproved" must be present in requestMap, because toString() on a
        // missing key throws NullPointerException before anything is written.
        String ctId = requestMap.get("ctId").toString();

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, "*"));
        sql.setCriteria(new Criteria(Column.getColumn(tableName, columnName), (Object) ctId, 0));
        DataObject ctDO = DataAccessUtil.getInstance().get(sql);
        // The criteria match a single CHANGETYPEID, so the first ChangeTypeDefinition row is the
        // one being edited.
        Row ctRow = ctDO.getRow(tableName);
        ctRow.set("NAME", requestMap.get("name"));
        ctRow.set("DESCRIPTION", requestMap.get("desc"));
        ctRow.set("COLORCODE", requestMap.get("color"));
        // Boolean.valueOf(String) is true only for "true" in any case, so any other text, such as
        // "yes" or "1", stores false.
        ctRow.set("ISPREAPPROVED", Boolean.valueOf(requestMap.get("ispreapproved").toString()));
        // The audit text is built from the request values, not from the stored row, and is written
        // only after rUtil.update returns. A failed update therefore leaves no system log entry.
        typeBuf.append(configType + " details\n");
        typeBuf.append("Name: \"" + requestMap.get("name") + "\"");
        typeBuf.append(", Description: \"" + requestMap.get("desc") + "\"");
        typeBuf.append(", Color Code: \"" + requestMap.get("color") + "\"");
        typeBuf.append(", IsPreApproved: \"" + Boolean.valueOf(requestMap.get("ispreapproved").toString()) + "\"");
        ctRow.set("ISDELETED", requestMap.get("isdeleted"));
        ctDO.updateRow(ctRow);
        logger.log(Level.FINER, "updatecolorcodeconfiguration() do::" + ctDO);
        // The DataObject returned by the update replaces the local one and is what the caller
        // receives.
        ctDO = rUtil.update(ctDO);
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", configType, typeBuf.toString(), "", 2, 2);
        return ctDO;
    }

    public String deleteColorCodeConfiguration(String configType, String[] configIds) throws Exception {
        logger.log(Level.FINER, "deletecolorcodeconfiguration() configtype::" + configType + " configid::" + configIds);
        String tableName = "ChangeTypeDefinition";
        String columnName = "CHANGETYPEID";
        String successMsg = "success";
        ArrayList<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < configIds.length; i++) {
            // Ids are parsed outside the try block, so a non-numeric id aborts the whole call. Ids
            // earlier in the array stay deleted or marked as deleted.
            ids.add(new Long(configIds[i]));
            try {
                // Configuration can be removed from the DB only if there are no other references which refer to it.
                // If the delete fails, the row is marked as deleted instead.
                Criteria crit = new Criteria(Column.getColumn(tableName, columnName), new Long(configIds[i]), 0);
                logger.log(Level.FINER, "deletecolorcodeconfiguration() crit::" + crit);
                rUtil.delete(crit);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", configType, "Id: " + configIds[i] + " deleted.", "", 2, 3);
            } catch (Exception ex) {
                //Delete is not possible, we will mark the row as deleted.
                UpdateQueryImpl sql = new UpdateQueryImpl(tableName);
                Criteria cri = new Criteria(Column.getColumn(tableName, columnName), new Long(configIds[i]), 0);
                sql.setCriteria(cri);
                sql.setUpdateColumn("ISDELETED", Boolean.TRUE);
                rUtil.update(sql);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", configType, "Error in deleting " + configType, ex.toString(), 1, 3);
                // One failed hard delete turns the overall result into "failure", but the loop
                // still goes on to the remaining ids.
                successMsg = "failure";
            }
        }
        return successMsg;
    }

    /*Gets all cab details - cab no, cab name, and cab members (cached)*/
    public DataObject getAllCABDO() throws Exception {
        List chgCABTables = new ArrayList();
        chgCABTables.add("CABDefinition");
        chgCABTables.add("CABMembers");
        chgCABTables.add("AaaUser");
        // The same table list is passed when reading and when storing, so both calls refer to the
        // one "CHANGE_ALL_CAB" entry.
        DataObject chgCABDO = (DataObject) CacheManager.getCacheRepository().getFromCache("CHANGE_ALL_CAB", chgCABTables, true);
        if (chgCABDO == null) {
            SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("CABDefinition"));
            sqlImpl.addSelectColumn(Column.getColumn("CABDefinition", "*"));
            sqlImpl.addSelectColumn(Column.getColumn("CABMembers", "*"));
            sqlImpl.addSelectColumn(Column.getColumn("AaaUser", "*"));
            sqlImpl.addJoin(new Join("CABDefinition", "CABMembers", new String[]{"CABID"}, new String[]{"CABID"}, 1));
            sqlImpl.addJoin(new Join("CABMembers", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, 1));
            // Rows are sorted by CAB name and then by member first name, and getAllCAB keeps this
            // order.
            sqlImpl.addSortColumn(new SortColumn(Column.getColumn("CABDefinition", "NAME"), true));
            sqlImpl.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
            logger.log(Level.FINER, "sql in getall cab:: " + RelationalAPI.getInstance().getSelectSQL(sqlImpl));
            chgCABDO = DataAccessUtil.getInstance().get(sqlImpl);
            CacheManager.getCacheRepository().addToCache("CHANGE_ALL_CAB", chgCABDO, chgCABTables);
        }
        return chgCABDO;
    }

    /*Returns a hashmap of cabid and cabname & its users*/
    public HashMap<Long, LinkedHashMap> getAllCAB() throws Exception {
        try {
            DataObject daob = getAllCABDO();
            // LinkedHashMap keeps the order of the CABDefinition rows. Each value holds exactly
            // one entry, mapping the CAB name to its member ids.
            HashMap<Long, LinkedHashMap> cabidVsUserids = new LinkedHashMap<Long, LinkedHashMap>();

            Iterator iter = daob.getRows("CABDefinition");
            while (iter.hasNext() == true) {
                LinkedHashMap<String, ArrayList> cabnameVsUserids = new LinkedHashMap<String, ArrayList>();
                Row curCAB = (Row) iter.next();
                Long cabId = (Long) curCAB.get("CABID");
                String cabName = (String) curCAB.get("NAME");
                Criteria crit1 = new Criteria(Column.getColumn("CABMembers", "CABID"), (Object) cabId, 0);
                Iterator members = daob.getRows("CABMembers", crit1);
                // A CAB without members still gets an entry, with an empty list.
                ArrayList<Long> users = new ArrayList<Long>();
                cabnameVsUserids.put(cabName, users);
                while (members.hasNext() == true) {
                    Row mem = (Row) members.next();
                    Long userId = (Long) mem.get("USERID");
                    users.add(userId);
                }
                cabidVsUserids.put(cabId, cabnameVsUserids);
            }
            logger.log(Level.FINER, "Hashmap in getAllCAB:", cabidVsUserids);
            return cabidVsUserids;
        } catch (Exception e) {
            // Any failure is logged and the method returns null rather than throwing, so callers
            // must check for null.
            logger.log(Level.SEVERE, " Exception in get all cab: ", e.getMessage());
        }
        return null;
    }

    public ArrayList<Long> getUsersToBeNotified(String notifyType) throws Exception {
        //get Notification details

        DataObject notDO = nUtil.getNotificationDetails(notifyType);
        Row notRow = notDO.getRow("NotificationContent");
        Object escid = notRow.get("ESCALATETOID");
        ArrayList<Long> techUsers = new ArrayList<Long>();
        // With no ESCALATETOID on the notification content, the result is an empty list, not null.
        if (escid != null) {
            SelectQueryImpl sqlimpl = new SelectQueryImpl(Table.getTable("EscalateToN"));
            sqlimpl.addSelectColumn(Column.getColumn("EscalateToN", "*"));
            Criteria escCrit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escid, 0);
            sqlimpl.setCriteria(escCrit);
            DataObject escDo = DataAccessUtil.getInstance().get(sqlimpl);
            Iterator<Row> iter = escDo.getRows("EscalateToN");
            escDo.size("EscalateToN");
            while (iter.hasNext()) {
                Row escRow = iter.next();
                Long ownerId = (Long) escRow.get("USERID");
                techUsers.add(ownerId);
            }
        }
        return techUsers;
    }

    /* Get trimmed change details - only needed data is returned
     For projects page
     */
    public Map getTrimmedChangeDetailsForProject(Long changeid) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ChangeDetails"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "TITLE"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "PRIORITYID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTAGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTATUSID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "TECHNICIANID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "INITIATORID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEMANAGERID"));
        sql.addSelectColumn(Column.getColumn("ChangeToDescription", "*"));
        String[] pkCol = {"CHANGEID"};
        sql.addJoin(new Join("ChangeDetails", "ChangeToDescription", pkCol, pkCol, 1));
        // At most one change matches. If none matches, an empty map is returned.
        sql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeid, 0));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        Map map = new HashMap();
        if (dob.containsTable("ChangeDetails")) {
            Row row = dob.getRow("ChangeDetails");
            map.put("TITLE", row.get("TITLE"));
            map.put("PRIORITYID", (Long) row.get("PRIORITYID"));
            map.put("SCHEDULEDENDTIME", (Long) row.get("SCHEDULEDENDTIME"));
            map.put("WFSTAGEID", (Long) row.get("WFSTAGEID"));
            map.put("WFSTATUSID", (Long) row.get("WFSTATUSID"));
            map.put("TECHNICIANID", (Long) row.get("TECHNICIANID"));
            map.put("CHANGEMANAGERID", (Long) row.get("CHANGEMANAGERID"));
            // FULL_DESCRIPTION is left out of the map when the change has no description row.
            if (dob.containsTable("ChangeToDescription")) {
                Row row1 = dob.getRow("ChangeToDescription");
                map.put("FULL_DESCRIPTION", row1.get("FULL_DESCRIPTION"));

            }
            // The requester, and the department derived from the requester, both come from
            // INITIATORID. Each lookup is a separate call outside this query.
            map.put("REQUESTERID", row.get("INITIATORID"));

            map.put("REQUESTER", ServiceDeskUtil.getInstance().getUserName((Long) row.get("INITIATORID")));
            Long deptId = ServiceDeskUtil.getInstance().getUserDeptID((Long) row.get("INITIATORID"));
            map.put("DEPARTMENTID", deptId);
            map.put("DEPARTMENT", ServiceDeskUtil.getInstance().getDepartmentName(deptId));

        }
        return map;
    }

    //Get all changeID for permission
    public List<Long> getAllChangeID(Long userId) throws Exception {
        logger.log(Level.FINE, "In getallchangeId for the user " + userId);
        List<Long> changeID = new ArrayList<Long>();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        try {
            // This criteria limits the ids to changes allowed by the site and group restrictions,
            // so the list is not every change in the table.
            Criteria siteCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2");
            sql.setCriteria(siteCrit);
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            if (!dataObject.isEmpty()) {
                Iterator changesItr = dataObject.getRows("ChangeDetails");
                while (changesItr.hasNext()) {
                    Row changeRow = (Row) changesItr.next();
                    Long chngeId = (Long) changeRow.get("CHANGEID");
                    changeID.add(chngeId);
                }
            }
            return changeID;
        } catch (Exception e) {
            // The error is logged at FINE and rethrown, so callers still see the failure.
            logger.log(Level.FINE, "Exception while processing getallchangeId " + e);
            throw e;
        }
    }

    /* Get trimmed change details - only needed data is returned*/
    public HashMap getTrimmedChangeDetails(Long changeid) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ChangeDetails"));
        // No StageDefinition columns are selected. The displayed stage comes from WFSTAGEID, not
        // from STAGEID.
        sql.addJoin(new Join("ChangeDetails", "StageDefinition", new String[]{"STAGEID"}, new String[]{"STAGEID"}, 1));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "TITLE"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "STAGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "PRIORITYID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "TECHNICIANID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTAGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTATUSID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGETYPEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"));
        sql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeid, 0));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        HashMap map = new HashMap();
        // When the change id does not match, the map is returned empty, without any keys.
        if (dob.containsTable("ChangeDetails")) {
            Row row = dob.getRow("ChangeDetails");

            map.put("CHANGEID", row.get("CHANGEID"));
            map.put("TITLE", row.get("TITLE"));
            map.put("STAGE", ChangeAdminUtil.getInstance().getStageDisplayName((Long) row.get("WFSTAGEID"), true));
            map.put("STATUS", ChangeAdminUtil.getInstance().getStatusDisplayName((Long) row.get("WFSTATUSID"), true));
            map.put("PRIORITY", CommonUtil.getInstance().getDispPriorityName((Long) row.get("PRIORITYID")));
            map.put("TECHNICIAN", SDUtil.getTechName((Long) row.get("TECHNICIANID"), "sdp.common.na"));
            ReadOnlyMap changeTypes = getAllChangeTypeDefinition();
            // CHANGETYPE is null when the change's type id is not among the definitions returned
            // by getAllChangeTypeDefinition.
            map.put("CHANGETYPE", (String) changeTypes.get((Long) row.get("CHANGETYPEID")));
            // The end time is formatted for the current user, with "sdp.common.na" passed as the
            // fallback key.
            map.put("SCHEDULEDENDTIME", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) row.get("SCHEDULEDENDTIME"), "sdp.common.na"));
            // OWNERID holds the raw technician id, while TECHNICIAN holds the display name.
            map.put("OWNERID", row.get("TECHNICIANID"));

        }
        return map;
    }

    //Method to get the displayNames of CM,CO,CR
    public Map getCMCOCRDisplayNames() throws Exception {
        HashMap CMCOCRMap = new HashMap();
        try {

            DataObject roleDO = getChangeRolesDO();
            if (roleDO != null) {
                logger.log(Level.FINE, "Role's Dataobject" + roleDO);
                Iterator roleIter = roleDO.getRows("ChangeRoles");
                while (roleIter.hasNext()) {
                    Row roleRow = (Row) roleIter.next();
                    String roleName = (String) roleRow.get("NAME");
                    // The map keys follow the ChangeDetails column names for each role. Roles with
                    // any other NAME are ignored.
                    if (roleName.equals("ChangeManager")) {
                        CMCOCRMap.put("CHANGEMANAGER", roleRow.get("DISPLAYNAME"));
                    } else if (roleName.equals("ChangeOwner")) {
                        CMCOCRMap.put("TECHNICIAN", roleRow.get("DISPLAYNAME"));
                    } else if (roleName.equals("ChangeRequester")) {
                        CMCOCRMap.put("INITIATOR", roleRow.get("DISPLAYNAME"));
                    }
                }
                logger.log(Level.FINE, "Role's DisplayNames" + CMCOCRMap);
            }

        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while fetching display names for cm,co,cr");


        }
        return CMCOCRMap;
    }
}
