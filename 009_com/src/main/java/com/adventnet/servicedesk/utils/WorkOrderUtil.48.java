package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.servicedesk.sdpapi.request.ShareAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for request sharing, PM task lookups, merge validation, SLA hold handling and remote
 * session records. shareTableMap is keyed by share attribute name and holds the table name and
 * entity column.
 */
public class WorkOrderUtil {

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
    private static HashMap shareTableMap = new HashMap();
    

    // Delete entity in shared list
    private void deleteShareEntity(String attrName, ArrayList entityDeleteList, Long userID, JSONObject historyJSON, DataObject shareDO, SDResourceBundle bnd, ArrayList warningList) {
        try {
            String[] shareTableDetails = (String[]) shareTableMap.get(attrName);
            JSONArray removedValues = new JSONArray();
            Hashtable entityMap = ShareAPIUtil.getInstance().getEntityMap(attrName, -1L, false);
            JSONObject removedEntities = new JSONObject();
            ArrayList warningIds = new ArrayList();
            // The existing Removed object is reused so removals already recorded for other
            // attributes survive. Only this attribute's key is replaced.
            if (historyJSON.has("Removed")) {
                 removedEntities = historyJSON.getJSONObject("Removed");
            }
            
            for (int i = 0; i < entityDeleteList.size(); i++) {
                // user_scope entries skip the association check. For other attributes, ids not
                // associated to the user are gathered and reported in one warning after the loop.
                if (!attrName.equals("user_scope") && !ShareAPIUtil.getInstance().isAssociatedEntity(attrName, (Long) entityDeleteList.get(i), userID)) {
                    warningIds.add((Long) entityDeleteList.get(i));
                    logger.log(Level.INFO, "Skipping delete entity {0} for {1} as it is not associated to user", new Object[]{(Long) entityDeleteList.get(i), attrName});
                } else if (attrName.equals("user_scope") && entityDeleteList.get(i).equals("requester") && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", userID)) {
                    warningList.add(bnd.getString("request.share.remove.notallowed", new Object[]{attrName, (String) entityDeleteList.get(i)}));
                    logger.log(Level.INFO, "User Id {0} is not allowed to remove share request to all users", userID);
                } else {
                    Object value = entityDeleteList.get(i);
                    // Site id 0 stands for the share row whose SITEID is null, so it is matched as
                    // null here; convertShareDOToJson maps a null SITEID back to 0 for the same
                    // round trip.
                    if (attrName.equals("sites") && ((Long) value).equals(0L)) {
                        value = null;
                    }
                    // The child share row for this entity supplies the SHAREID, and the parent
                    // WO_Share_List row with that SHAREID is what gets deleted. Index 0 of the map
                    // entry is the table name and index 1 is the entity column.
                    Row shareRow = shareDO.getRow(shareTableDetails[0], new Criteria(Column.getColumn(shareTableDetails[0], shareTableDetails[1]), value, QueryConstants.EQUAL));
                    shareDO.deleteRows("WO_Share_List", new Criteria(Column.getColumn("WO_Share_List", "SHAREID"), shareRow.get("SHAREID"), QueryConstants.EQUAL));
                    if (attrName.equals("user_scope")) {
                        removedValues.put(entityDeleteList.get(i));
                    } else if (attrName.equals("groups")) {
                        String name = (String) entityMap.get(entityDeleteList.get(i));
                        Long siteId = HdServiceDeskUtil.getInstance().getSiteForGroup((Long) entityDeleteList.get(i));
                        if (siteId != null) {
                            // The history label is the entity name, a comma, then the site name,
                            // when the entity belongs to a site.
                            name = name + "," + ServiceDeskUtil.getInstance().getSiteName(siteId);
                        }
                        removedValues.put(name);
                    } else if (attrName.equals("departments")) {
                        String name = ServiceDeskUtil.getInstance().getDepartmentNameFromCache((Long) entityDeleteList.get(i));
                        Long siteId = HdServiceDeskUtil.getInstance().getSiteOfDepartment((Long) entityDeleteList.get(i));
                        if (siteId != null) {
                            name = name + "," + ServiceDeskUtil.getInstance().getSiteName(siteId);
                        }
                        removedValues.put(name);
                    } else if (attrName.equals("users") || attrName.equals("technicians")) {
                        String name = ServiceDeskUtil.getInstance().getUserName((Long) entityDeleteList.get(i));
                        removedValues.put(name);
                    } else {
                        removedValues.put(entityMap.get(entityDeleteList.get(i)));
                    }
                }
            }
            // Removed is written only when something was removed, so history never gets an empty
            // list.
            if (removedValues.length() > 0) {
                removedEntities.put(attrName, removedValues);
                historyJSON.put("Removed", removedEntities);
            }
            
            if(warningIds.size() > 0){
                 warningList.add(bnd.getString("request.share.remove.notallowed", new Object[]{attrName, warningIds.toString()}));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Update or Add Comments for shared list
    private void addShareComments(Long woID, String attrName, String comment, JSONObject historyJson, DataObject shareDO) {
        try {
            JSONObject commentsJSON = new JSONObject();
            if (shareDO.containsTable("WO_Share_Comments")) {
                // The comment column is the attribute name in upper case, e.g.
                // "technician_comments" becomes TECHNICIAN_COMMENTS, the column read back in
                // convertShareDOToJson.
                String oldComment = (String) shareDO.getFirstValue("WO_Share_Comments", attrName.toUpperCase());
                // comment is dereferenced, so callers pass a non-null value. An unchanged comment
                // writes neither the row nor history.
                if (!comment.equals(oldComment)) {
                    Row commentRow = shareDO.getFirstRow("WO_Share_Comments");
                    commentRow.set(attrName.toUpperCase(), comment);
                    shareDO.updateRow(commentRow);
                    // History is recorded only when at least one side is non-empty, so an
                    // empty-to-empty change updates the row silently. Empty sides are stored as
                    // JSON null.
                    if (!StringUtil.getInstance().EqualsNULL(oldComment) || !StringUtil.getInstance().EqualsNULL(comment)) {
                        if (StringUtil.getInstance().EqualsNULL(comment)) {
                            commentsJSON.put("newComment", JSONObject.NULL);
                        } else {
                            commentsJSON.put("newComment", comment);
                        }
                        if (StringUtil.getInstance().EqualsNULL(oldComment)) {
                            commentsJSON.put("oldComment", JSONObject.NULL);
                        } else {
                            commentsJSON.put("oldComment", oldComment);
                        }
                        historyJson.put(attrName, commentsJSON);
                    }
                }
            } // Add share details of WO_Share_Comments table
            else {
                // A comments row is created only for a non-empty comment. Both comment kinds share
                // this one row per work order.
                if (!StringUtil.getInstance().EqualsNULL(comment)) {
                    Row commentRow = new Row("WO_Share_Comments");
                    commentRow.set("WORKORDERID", woID);
                    commentRow.set(attrName.toUpperCase(), comment);
                    shareDO.addRow(commentRow);
                    commentsJSON.put("oldComment", JSONObject.NULL);
                    commentsJSON.put("newComment", comment);
                    historyJson.put(attrName, commentsJSON);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * An empty object is returned on error or when nothing is shared. Keys follow
     * getKeyByTableName, and the comment keys appear only when non-empty.
     */
    public JSONObject getShareDetailsJSON(Long woID) {
        JSONObject shareJSON = new JSONObject();
        try {
            SelectQuery shareSQL = getShareTablesSQL(true);
            Criteria woIDCriteria = new Criteria(Column.getColumn("WO_Share_List", "WORKORDERID"), woID, QueryConstants.EQUAL);
            shareSQL.setCriteria(woIDCriteria);
            DataObject shareDO = DataAccessUtil.getInstance().get(shareSQL);
            convertShareDOToJson(shareDO, shareJSON);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while fetching share details : {0}", ex);
            ex.printStackTrace();
        }
        return shareJSON;
    }

    private void convertShareDOToJson(DataObject shareDO, JSONObject shareJSON) throws Exception {
        String tableName;
        List tableNames = shareDO.getTableNames();
        if (!tableNames.isEmpty()) {
            for (int i = 0; i < tableNames.size(); i++) {
                tableName = (String) tableNames.get(i);
                // WO_Share_List holds only the parent rows, so it adds nothing to the JSON.
                if (!tableName.equalsIgnoreCase("WO_Share_List")) {
                    if (tableName.equalsIgnoreCase("WO_Share_Comments")) {
                        Row commentRow = shareDO.getFirstRow(tableName);
                        if (!StringUtil.getInstance().EqualsNULL((String) commentRow.get("TECHNICIAN_COMMENTS"))) {
                            shareJSON.put("technician_comments", (String) commentRow.get("TECHNICIAN_COMMENTS"));
                        }
                        if (!StringUtil.getInstance().EqualsNULL((String) commentRow.get("USER_COMMENTS"))) {
                            shareJSON.put("user_comments", (String) commentRow.get("USER_COMMENTS"));
                        }
                    } else {
                        Iterator tableIter = shareDO.getRows(tableName);
                        JSONArray valuesArray = new JSONArray();
                        Row shareRow;
                        while (tableIter.hasNext()) {
                            shareRow = (Row) tableIter.next();
                            // A null SITEID is sent as 0 so the client can hand the same value
                            // back to deleteShareEntity.
                            if (tableName.equalsIgnoreCase("Site_Share_List") && shareRow.get("SITEID") == null) {
                                valuesArray.put(0L);
                            } else {
                                // Each child row is read by position, so every share list table
                                // must keep its entity id at column position 2.
                                valuesArray.put(shareRow.get(2));
                            }
                        }
                        shareJSON.put(getKeyByTableName(tableName), valuesArray);
                    }
                }
            }
        }
    }

    /**
     * Tables not listed here give null.
     */
    private String getKeyByTableName(String tableName) {
        String attrName = null;
        if ("Technician_Share_List".equalsIgnoreCase(tableName)) {
            attrName = "technicians";
        } else if ("User_Share_List".equalsIgnoreCase(tableName)) {
            attrName = "users";
        } else if ("Site_Share_List".equalsIgnoreCase(tableName)) {
            attrName = "sites";
        } else if ("Group_Share_List".equalsIgnoreCase(tableName)) {
            attrName = "groups";
        } else if ("Department_Share_List".equalsIgnoreCase(tableName)) {
            attrName = "departments";
        } else if ("All_Share_List".equalsIgnoreCase(tableName)) {
            attrName = "user_scope";
        }
        return attrName;
    }

    private boolean checkMaxCount(String attrName, String tableName, DataObject shareDO) {
        try {
            // 25 is used when the attribute has no configured key, as with user_scope, or when the
            // config value is null.
            int maxCount = 25;
            String maxCountStr = null;
            if (attrName.equals("sites")) {
                maxCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAXIMUM_SELECTION", "SHARE_SITE_LENGTH");
            } else if (attrName.equals("users")) {
                maxCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAXIMUM_SELECTION", "SHARE_USER_LENGTH");
            } else if (attrName.equals("departments")) {
                maxCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAXIMUM_SELECTION", "SHARE_DEPARTMENT_LENGTH");
            } else if (attrName.equals("technicians")) {
                maxCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAXIMUM_SELECTION", "SHARE_TECHNICIAN_LENGTH");
            } else if (attrName.equals("groups")) {
                maxCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAXIMUM_SELECTION", "SHARE_GROUP_LENGTH");
            }
            if (maxCountStr != null) {
                maxCount = Integer.parseInt(maxCountStr);
            }
            // Only an exact match with the limit returns false; any other count returns true. Any
            // exception, such as a non-numeric config value, also returns true.
            if (shareDO.size(tableName) != maxCount) {
                return true;
            }else{
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    // Getting criteria for shared requests for a user
    public Criteria getShareRequestCriteria(Long userID, String aliasTable) {
        Criteria woCriteria = null;
        try {
            SelectQuery shareSQL = getShareTablesSQL(false);
            shareSQL.setCriteria(getShareCriteriaForUser(userID, null));
            List selectColumns = shareSQL.getSelectColumns();
            for (int i = 0; i < selectColumns.size(); i++) {
                shareSQL.removeSelectColumn((Column) selectColumns.get(i));
            }
            shareSQL.addSelectColumn(Column.getColumn("WO_Share_List", "WORKORDERID"));
            // The select list is reduced to WORKORDERID so the subquery yields a single column for
            // the IN match.
            DerivedColumn column = new DerivedColumn("WORKORDERID", shareSQL);
            woCriteria = new Criteria(Column.getColumn(aliasTable, "WORKORDERID"), column, QueryConstants.IN);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The result is null if building the query failed, so callers must handle null.
        return woCriteria;
    }

    public Long getPMTaskForIDWorkorder(Long woID) throws Exception {
        Long pmTaskID = null;
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("PMTaskToWorkOrder"));
        Criteria cri = new Criteria(Column.getColumn("PMTaskToWorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
        sqImpl.setCriteria(cri);
        sqImpl.addSelectColumn(Column.getColumn("PMTaskToWorkOrder", "*"));
        DataObject dob = ResourcesUtil.getInstance().get(sqImpl);
        if(!dob.isEmpty()){
            // If several rows link the work order, only the first one is used. The result is null
            // when none exists.
            Row row = dob.getRow("PMTaskToWorkOrder");
            pmTaskID = (Long)row.get("SWORKORDERID");
        }
        return pmTaskID;
    }

    public Long getOwnerIdForPMTask(Long pmTaskID) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SWorkOrderStates"));
        Criteria cri = new Criteria(Column.getColumn("SWorkOrderStates", "WORKORDERID"), pmTaskID, QueryConstants.EQUAL);
        sqImpl.setCriteria(cri);
        sqImpl.addSelectColumn(Column.getColumn("SWorkOrderStates", "WORKORDERID"));
        sqImpl.addSelectColumn(Column.getColumn("SWorkOrderStates", "OWNERID"));
        Long techID = null;
        DataObject dob = ResourcesUtil.getInstance().get(sqImpl);
        if(!dob.isEmpty()) {
            Row row = dob.getRow("SWorkOrderStates");
            // The result is null when there is no state row or no owner.
            techID = (Long)row.get("OWNERID");
        }
        return techID;
    }

     public JSONObject validateWOMerge(ArrayList woIDs) throws Exception{
        JSONObject result = new JSONObject();
        JSONObject woJSON;
        JSONArray woJSONArray = new JSONArray();
        try {
            ArrayList permittedWoList = checkUserPermissionForList(woIDs);
            // Every id must pass the permission check, or nothing is returned but the failure
            // status.
            if (permittedWoList.size() != woIDs.size()) {
                result.put("status", "failure");
                result.put("message", "unauthorised access");
                return result;
            }
        } catch (Exception e) {
            result.put("status", "failure");
            result.put("message", "invalid request");
            return result;
        }
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
        sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),woIDs.toArray(),QueryConstants.IN));
        DataObject woObj = DataAccessUtil.getInstance().get(sql);
        // Ids with no WorkOrder row are left out of data without an error.
        Iterator iter = woObj.getRows("WorkOrder");
        Long commonId = null;
        while(iter.hasNext()){
            woJSON = new JSONObject();
            Row woRow = (Row)iter.next();
            String woID = String.valueOf(woRow.get("WORKORDERID"));
            String woTitle = (String)woRow.get("TITLE");
            Boolean isService = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
            Long templateId = (Long) woRow.get("TEMPLATEID");
            // All service-template requests must share one TEMPLATEID; other requests are not
            // compared. E.g. service templates 5 and 5 plus one plain request succeed, while 5 and
            // 7 fail.
            if(isService){
                if(commonId != null){
                    if(!commonId.equals(templateId)){
                        result.put("status","failure");
                        result.put("message","service template error");
                        return result;
                    }
                }else{
                    commonId =  templateId;
                }
            }


            woJSON.put("id", woID);
            woJSON.put("title", woTitle);
            woJSON.put("is_service_template", isService);
            woJSONArray.put(woJSON);
        }
        result.put("status", "success");
        result.put("message", "success");
        result.put("data", woJSONArray);
        return result;
    }

     public void updateDueByTimeForReopenRequest(long parentWOID,Row woRow, boolean isOverdue){
         long oldDueByTime = (Long)woRow.get("DUEBYTIME");
         Long slaid = (Long)woRow.get("SLAID");
         // A DUEBYTIME of -1 means no due time was set, so nothing is recalculated.
         if(slaid != null && oldDueByTime != -1){
            long completedTime = (Long) woRow.get("COMPLETEDTIME");
            Long siteID = (Long) woRow.get("SITEID");
            boolean isServiceTemplate = (Boolean)woRow.get("IS_CATALOG_TEMPLATE");
            logger.log(Level.INFO, "About to get the new due by time");
            long newDueByTime = getDueByTimeForReopenedRequests(siteID, slaid, completedTime, oldDueByTime, isOverdue, parentWOID,isServiceTemplate);
            logger.log(Level.INFO, "The newly calculated due by time is - {0}", newDueByTime);
            // Only a positive result replaces the due time. The row is changed in memory only, so
            // the caller must persist it.
            if (newDueByTime > 0) {
                woRow.set("DUEBYTIME", newDueByTime);
            }
         } else {
            logger.log(Level.INFO, "SLA and Due by time not applied to request. Not making new due by time calculations");
         }
     }
     
     /**
      * @param woId Work order ID
      * @param isOverDue whether the new hold record starts after the request went overdue
      */
     public void handleOnHoldTimeForSlaChange(Long woId, boolean isOverDue) {
         try {
             // Get onhold record to update end time for ongoing hold record
             SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RequestOnHold"));
             sq.addSelectColumn(Column.getColumn("RequestOnHold", "*"));
             SortColumn sc = new SortColumn(Column.getColumn("RequestOnHold", "HOLDID"), true);
             sq.addSortColumn(sc);
             Criteria reqHoldCr = new Criteria(Column.getColumn("RequestOnHold", "WORKORDERID"), woId, QueryConstants.EQUAL);
             // An ENDTIME of 0 marks a hold that is still running.
             reqHoldCr = reqHoldCr.and(new Criteria(Column.getColumn("RequestOnHold", "ENDTIME"), new Long(0L), QueryConstants.EQUAL));
             sq.setCriteria(reqHoldCr);
             DataObject reqHoldDo = DataAccessUtil.getInstance().get(sq);
             if (!reqHoldDo.isEmpty()) {
                 // The running hold is closed and a new one opened at the same instant, so hold
                 // time is split at the SLA change with no gap or overlap. Only the open hold with
                 // the lowest HOLDID is closed.
                 Long endTime = System.currentTimeMillis();
                 Row reqHoldFirstRow = reqHoldDo.getFirstRow("RequestOnHold");
                 reqHoldFirstRow.set("ENDTIME", new Long(endTime));
                 reqHoldDo.updateRow(reqHoldFirstRow);
                 // The close and the new hold are written separately. A failure between the two
                 // leaves the old hold closed with no successor.
                 ResourcesUtil.getInstance().update(reqHoldDo);
                 
                 Row reqHoldRow = new Row("RequestOnHold");
                 reqHoldRow.set("WORKORDERID", woId);
                 reqHoldRow.set("STARTTIME", endTime);
                 if (isOverDue) {
                     reqHoldRow.set("ISAFTEROVERDUE", true);
                 }
                 DataObject reqHoldDO = ResourcesUtil.getInstance().constructDataObject();
                 reqHoldDO.addRow(reqHoldRow);
                 ResourcesUtil.getInstance().add(reqHoldDO);
             }
         } catch (Exception ex) {
             logger.log(Level.INFO, "Exception occured while handling Request onhold details for SLA change : {0}", ex);
         }    
     }
     public DataObject getWebRemoteRecordedDO(Long woId) throws Exception {
         String rdsSummary = "RdsSummary";
         String rdpSessionRec = "RDPSessionRecordInfo";
         SelectQuery woNotes = new SelectQueryImpl(Table.getTable("Notes"));
         woNotes.addSelectColumn(Column.getColumn("Notes", "*"));
         Criteria c = new Criteria(Column.getColumn("Notes", "WORKORDERID"), woId, QueryConstants.EQUAL);
         woNotes.setCriteria(c);
         logger.log(Level.INFO, "Web Remote select Query ==> " + RelationalAPI.getInstance().getSelectSQL(woNotes));
         DataObject dObject = DataAccessUtil.getInstance().get(woNotes);
         
         
         if(dObject != null) {
             Iterator rows = dObject.getRows("Notes");
                    // The array is sized from the row count, so every note id fills one slot.
                    Long[] notesId = new Long[dObject.size("Notes")];
                    int i = 0;
                    while (rows.hasNext()) {
                        Row row = (Row)rows.next();
                        Long noteId = (Long)row.get("NOTESID");
                        notesId[i] = noteId;
                        ++i;
                    }
             // Null is returned when the work order has no notes, as well as when the first query
             // gives no DataObject.
             if(i > 0) {
                

                    SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrderNotesToRDSSummary"));
                    sq.addSelectColumn(Column.getColumn("WorkOrderNotesToRDSSummary", "*"));
                    c = new Criteria(Column.getColumn("WorkOrderNotesToRDSSummary", "NOTESID"), notesId, QueryConstants.IN);
                    sq.setCriteria(c);
                    
                    String[] base = {"SUMMARYID"};
                    String[] derived = {"SUMMARYID"};
                    sq.addJoin(new Join("WorkOrderNotesToRDSSummary", rdsSummary, base, derived, 1));
                    sq.addSelectColumn(Column.getColumn(rdsSummary, "*"));
                    
                    String[] base_summaryid = {"SUMMARYID"};
                    String[] derived_summaryid = {"SUMMARYID"};
                    sq.addJoin(new Join("RdsSummary", "RDPSessionRecordInfo", base_summaryid, derived_summaryid, 1));
                    sq.addSelectColumn(Column.getColumn("RDPSessionRecordInfo", "*"));
                    logger.log(Level.INFO,"Web Remote select Query ==> "+ RelationalAPI.getInstance().getSelectSQL(sq));
                    dObject = DataAccessUtil.getInstance().get(sq);
                    logger.log(Level.INFO, "@@@@@@@@@@@@@@@@@@@@@@@@@@ Remote History DataObject - " + dObject);
                    return dObject;      
            }
         }
         return null;
     }

    public DataObject addWorkOrderAccountMapping(WorkOrderForm form,DataObject woDO,String baseTableName,String mappingTableName,boolean isUpdate)throws Exception {
        return woDO;
    }
}
