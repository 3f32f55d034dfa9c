package com.calvodex.servicedesk.change.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CMQueryUtil {

    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(CMQueryUtil.class.getName());

    private ResourcesUtil rUtil = null;

    private ProblemAndChangeUtil pcUtil = null;

    public static ServiceDeskUtil serviceDeskUtil = null;
    private static AttachmentUtil attachUtil = null;
    /**
     * Maps a stage's internal name to its Long position. getLatestApprovalDecisionMap compares
     * these positions to decide which stages are reported.
     */
    public static final LinkedHashMap STAGEVSORDER = new LinkedHashMap();

    public DataObject getChangeResolutionDetails(Long changeid) throws Exception {

        logger.log(java.util.logging.Level.FINER, "getchangeresolutiondetails() chagneid::" + changeid);

        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeResolution"));
            sql.addSelectColumn(Column.getColumn("ChangeResolution", "*"));

            Criteria crit = new Criteria(Column.getColumn("ChangeResolution", "CHANGEID"), new Long(changeid.longValue()), 0);
            sql.setCriteria(crit);

            DataObject resDO = DataAccessUtil.getInstance().get(sql);

            SelectQuery attSql = new SelectQueryImpl(Table.getTable("ChangeFileAttachment"));
            attSql.addSelectColumn(Column.getColumn("ChangeFileAttachment", "*"));

            Criteria attCrit1 = new Criteria(Column.getColumn("ChangeFileAttachment", "CHANGEID"), new Long(changeid.longValue()), 0);
            attSql.setCriteria(attCrit1);

            DataObject attDO = DataAccessUtil.getInstance().get(attSql);

            // The result combines the resolution rows, the ChangeFileAttachment link rows, and the
            // SDeskAttachment rows for the linked IDs.
            resDO.merge(attDO);

            ArrayList<Long> attachmentIds = new ArrayList();
            Iterator<Row> attchIds = attDO.getRows("ChangeFileAttachment");
            while (attchIds.hasNext()) {
                Row data = (Row) attchIds.next();
                attachmentIds.add((Long) data.get("ATTACHMENTID"));
            }
            // attachmentIds can be empty when the change has no attachments. A null result is
            // simply not merged.
            DataObject sdeskDO = attachUtil.getSDeskAttachmentAsDO(attachmentIds);

            if (sdeskDO != null) {
                resDO.merge(sdeskDO);
            }

            logger.log(java.util.logging.Level.FINER, "getchangeresolutiondetails() do::" + resDO);

            return resDO;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public String saveNewStatusForOldStatus(String newStageId, String newStatusName) throws Exception {
        try {
            logger.log(java.util.logging.Level.FINER, "savenewstatusforoldstatus() newstageid::" + newStageId + " newstatusname::" + newStatusName);

            // newStageId must parse as a long, otherwise NumberFormatException is rethrown.
            Long newStageIdL = new Long(newStageId);

            DataObject statusDO = this.rUtil.constructDataObject();
            Row stRow = new Row("Change_StatusDefinition");
            stRow.set("STATUSNAME", newStatusName);
            // The status name also serves as its display name.
            stRow.set("STATUSDISPLAYNAME", newStatusName);
            stRow.set("DESCRIPTION", "Status added to migrate old stage");
            stRow.set("WFSTAGEID", newStageIdL);
            statusDO.addRow(stRow);

            statusDO = this.rUtil.add(statusDO);

            // WFSTATUSID is read from the DataObject returned by add, and returned as a String.
            Long newStId = (Long) statusDO.getRow("Change_StatusDefinition").get("WFSTATUSID");
            logger.log(java.util.logging.Level.FINER, "savenewstatusforoldstatus() id::" + newStId);
            return newStId.toString();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public Boolean isMigrateStatusEnabled() throws Exception {
        DataObject globaConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();

        Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "MigrateChangeStatus", 0);

        Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ISENABLED", 0);

        c1 = c1.and(c2);
        // This reads the cached global configuration, not the database.
        String confVal = (String) globaConfigDO.getValue("GlobalConfig", "PARAMVALUE", c1);

        logger.log(java.util.logging.Level.FINER, "ismigrationstatusenabled() confVal::" + confVal);

        // Only a value of "true", in any letter case, enables migration. A missing entry means
        // disabled.
        if ((confVal != null) && (confVal.equalsIgnoreCase("true"))) {
            return true;
        }
        return false;
    }

    /**
     * A new list is built on every call, so callers may modify it.
     */
    public ArrayList<String> getApproveStatusArray() {
        ArrayList appStatusArray = new ArrayList();
        appStatusArray.add("Accepted");
        appStatusArray.add("Approved");
        appStatusArray.add("Implementation - Completed");
        appStatusArray.add("Review - Successful");
        appStatusArray.add("Completed");

        return appStatusArray;
    }

    public DataObject getLatestApprovalDecisionDO(Long changeId, Long currentStageId) throws Exception {

        try {

            logger.log(java.util.logging.Level.FINE, "getlatestapprovaldecisionDO() changeid::" + changeId + ", current stage id :: " + currentStageId);

            ReadOnlyMap allStage = getAllStageDefinition();

            // Stages are collected in the definition map's order up to and including the current
            // stage. If the current stage is not found, every stage is collected.
            Iterator stageItr = allStage.keySet().iterator();
            ArrayList stagesUptoCurrentStage = new ArrayList();

            while (stageItr.hasNext()) {

                Long stageId = (Long) stageItr.next();

                stagesUptoCurrentStage.add(stageId);

                if (stageId.equals(currentStageId)) {
                    break;
                }

            }

            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeStatusComments"));
            sql.addSelectColumn(Column.getColumn("ChangeStatusComments", "*"));

            Criteria cri = new Criteria(Column.getColumn("ChangeStatusComments", "CHANGEID"), changeId, 0);

            cri.and(new Criteria(Column.getColumn("ChangeStatusComments", "WFSTAGEID"), stagesUptoCurrentStage.toArray(), 8));

            sql.setCriteria(cri);

            List sortlist = new ArrayList();

            // The second argument false sorts COMMENTEDON newest first, so callers that take the
            // first row per stage get the latest decision.
            SortColumn sc = new SortColumn(Column.getColumn("ChangeStatusComments", "COMMENTEDON"), false);

            sortlist.add(sc);

            sql.addSortColumns(sortlist);

            DataObject dataObject = DataAccessUtil.getInstance().get(sql);

            logger.log(java.util.logging.Level.FINE, "getlatestapprovaldecisionDO() dataobject::" + dataObject);

            return dataObject;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when the query fails. The exception is printed, not rethrown.
        return null;

    }

    public LinkedHashMap getLatestApprovalDecisionMap(String changeId) throws Exception {

        logger.log(java.util.logging.Level.FINE, "getlatestapprovaldecisionMAP() changeid::" + changeId);

        Long changeIdL = new Long(changeId);

        LinkedHashMap latestDecMap = new LinkedHashMap();

        ReadOnlyMap sgMap = getAllStageDefinition();

        ReadOnlyMap statusmap = ChangeAdminUtil.getInstance().getAllStatusDefinition();

        ArrayList sgList = new ArrayList();

        sgList.addAll(sgMap.keySet());

        ArrayList<Long> apprStArray = new ArrayList();
        ArrayList<Long> rejStArray = new ArrayList();

        for (int i = 0; i < sgList.size(); i++) {

            // Each stage entry holds "approvedId" and "rejectedId". A stage missing from this map
            // would throw on the next line.
            HashMap stMap = (HashMap) getApprovedRejectedId().get(sgList.get(i));
            apprStArray.add((Long) stMap.get("approvedId"));
            rejStArray.add((Long) stMap.get("rejectedId"));
        }

        ChangeAdminUtil.getInstance().getStageId("Close");
        ReadOnlyMap stageInternalNameMap = getAllStageIDWithName();
        DataObject changeDO = ChangeManagementUtil.getInstance().getChangeDetailsFromThreadLocal(changeIdL);
        Row changeRow = changeDO.getRow("ChangeDetails");
        Long currentStageId = (Long) changeRow.get("WFSTAGEID");
        Long currentStageOrderId = (Long) STAGEVSORDER.get((String) stageInternalNameMap.get(currentStageId));

        DataObject dataObject = getLatestApprovalDecisionDO(changeIdL, currentStageId);

        Long prevStageCommentedTime = Long.valueOf(0L);
        // The stale-comment check depends on sgList being in stage order, because each stage is
        // compared with the last accepted comment time.
        for (int i = 0; i < sgList.size(); i++) {
            Long stageOrderId = (Long) STAGEVSORDER.get((String) stageInternalNameMap.get((Long) sgList.get(i)));

            // Only stages up to and including the current one are reported. Every stage's internal
            // name needs an entry in STAGEVSORDER, or unboxing the null order throws.
            if (stageOrderId <= currentStageOrderId) {
                HashMap<String, String> detailsMap = new HashMap();

                Criteria sgCri = new Criteria(Column.getColumn("ChangeStatusComments", "WFSTAGEID"), sgList.get(i), 0);

                // getRow returns the first matching row. With the newest-first sort this is the
                // latest comment for the stage.
                Row row = dataObject.getRow("ChangeStatusComments", sgCri);

                logger.log(java.util.logging.Level.FINE, "getlatestapprovaldecisionMAP() row::" + row);

                String latestDecision = null;

                String wasStageVisited = "false";

                // The current stage defaults to "inProgress" and every earlier stage to "skip",
                // until a matching comment says otherwise.
                if (currentStageId.equals(sgList.get(i))) {
                    latestDecision = "inProgress";
                } else {
                    latestDecision = "skip";
                }

                if (row != null) {
                    wasStageVisited = "true";
                    Long statusId = (Long) row.get("WFSTATUSID");
                    Long stageId = (Long) row.get("WFSTAGEID");
                    Long commentedTime = (Long) row.get("COMMENTEDON");

                    // A comment older than the one kept for the previous stage is treated as stale
                    // and the stage stays at its default decision. For example, stage A commented
                    // at 200 and stage B at 150 leaves B as "skip", and 200 is still the time to
                    // beat.
                    if (commentedTime < prevStageCommentedTime) {
                        logger.log(java.util.logging.Level.FINE, "Stage id : " + sgList.get(i) + " is considered as skipped. commentedTime : " + commentedTime + " . previousStageCommentedTime : " + prevStageCommentedTime);
                    } else {
                        if (apprStArray.contains(statusId)) {
                            latestDecision = "approve";
                        } else if (rejStArray.contains(statusId)) {
                            latestDecision = "reject";
                        }
                        // Any comment that is not stale advances the time mark, even when its
                        // status is neither approved nor rejected.
                        prevStageCommentedTime = commentedTime;
                    }

                    // Details are filled only for an approve or reject decision. A stage can still
                    // report visited "true" with a "skip" or "inProgress" decision.
                    if ((!latestDecision.equals("skip")) && (!latestDecision.equals("inProgress"))) {

                        detailsMap.put("stageName", sgMap.get(stageId).toString());

                        detailsMap.put("statusName", statusmap.get(statusId).toString());

                        detailsMap.put("commentedBy", ServiceDeskUtil.getInstance().getUserName((Long) row.get("COMMENTEDBY")));

                        detailsMap.put("commentedOn", ChangeManagementUtil.getInstance().getTimeAsString(serviceDeskUtil.getUserId(), (Long) row.get("COMMENTEDON")));

                        detailsMap.put("comments", (String) row.get("COMMENTS"));

                    }

                }

                detailsMap.put("visited", wasStageVisited);

                detailsMap.put("latestDecision", latestDecision);

                latestDecMap.put(sgList.get(i), detailsMap);

            }
        }

        logger.log(java.util.logging.Level.FINE, "getlatestapprovaldecistion() decision::" + latestDecMap);

        return latestDecMap;

    }

    public Long getRejectedStatusId(Long stageId) throws Exception {
        try {
            logger.log(java.util.logging.Level.FINER, "getrejectedstatusid() stageid::" + stageId);

            String[] statusArray = {"Rejected", "Implementation - Back Out", "Review - Failed", "Canceled"};

            // A rejected status is one of these names that is also flagged as a prominent action
            // within the given stage. If several match, the first row wins.
            Criteria cri = new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSNAME"), statusArray, 8);

            cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "ISPROMINENTACTION"), Boolean.TRUE, 0));

            logger.log(java.util.logging.Level.FINER, "criteria for rejected statusid:::", cri);

            DataObject dobj = getStatusDOForStage(stageId);

            Row row = dobj.getRow("Change_StatusDefinition", cri);
            Long statusId = (Long) row.get("WFSTATUSID");

            logger.log(java.util.logging.Level.FINER, "rejected statusid:::", statusId);

            return statusId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only through the catch, so callers get null rather than an exception.
        return null;
    }

    public HashMap getApprovedRejectedId() throws Exception {
        HashMap innerMap = new HashMap();
        HashMap outerMap = new HashMap();

        ReadOnlyMap stageMap = getAllStageDefinition();
        Iterator stageItr = stageMap.entrySet().iterator();
        while (stageItr.hasNext()) {
            Map.Entry me = (Map.Entry) stageItr.next();

            Long stageVal = (Long) me.getKey();
            // Map keys are distinct, so each stage always gets its own inner map. Reusing one map
            // would make every stage share the last pair.
            if (outerMap.get(stageVal) == null) {
                innerMap = new HashMap();
            }
            Long approvedId = getApprovedStatusId(stageVal);
            // rejectedId can be null, because getRejectedStatusId returns null when no status
            // matches or the lookup fails.
            Long rejectedId = getRejectedStatusId(stageVal);

            innerMap.put("approvedId", approvedId);

            innerMap.put("rejectedId", rejectedId);

            outerMap.put(stageVal, innerMap);
        }

        logger.log(java.util.logging.Level.FINER, "getapprovedrejectedid() map::" + outerMap);

        return outerMap;
    }

    public void saveDTSpotEdit(Long changeId, Long dtId, Long modifiedDate, String field) throws Exception {
        logger.log(java.util.logging.Level.FINER, "savedtspotedit() changeid::" + changeId + " dtId::" + dtId + " modifiedDate::" + modifiedDate + " field::" + field);

        try {
            Criteria dtCri = new Criteria(Column.getColumn("Change_DownTimeDetails", "DTID"), dtId, 0);

            DataObject dtDO = ChangeManagementUtil.getInstance().getChangeDownTimeDetailsFromThreadLocal(changeId);
            Long prevVal = null;
            String desc = null;

            if (!dtDO.isEmpty()) {

                Row dtRow = dtDO.getRow("Change_DownTimeDetails", dtCri);

                // field is used directly as a column name of Change_DownTimeDetails, so it must
                // name a Long column there.
                prevVal = (Long) dtRow.get(field);
                desc = (String) dtRow.get("DESCRIPTION");
                dtRow.set(field, modifiedDate);
                dtDO.updateRow(dtRow);
            }
            // A history entry and its diff row are written only when the stored value actually
            // changes.
            if (prevVal.compareTo(modifiedDate) != 0) {

                Row historyRow = pcUtil.createHistoryRow(changeId, HdServiceDeskUtil.getInstance().getUserId(), "UPDATE", "Change");

                historyRow.set("DESCRIPTION", desc);
                dtDO.addRow(historyRow);

                // The diff field name is the column name prefixed with "DT_", for example
                // "DT_STARTTIME" for field "STARTTIME".
                dtDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_" + field, prevVal.toString(), modifiedDate.toString(), "Change"));

            }

            logger.log(java.util.logging.Level.FINER, "savedtspotedit() do::" + dtDO);

            DataAccessUtil.getInstance().update(dtDO);

            // The cached downtime details are reset after the write, so later reads in this thread
            // fetch the updated rows.
            ChangeManagementUtil.getInstance().resetChangeDownTimeDetailsInThreadLocal();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteChangeWFAttchment(String attId) throws Exception {
        try {
            logger.log(java.util.logging.Level.FINER, "deletechangewfattachment() attid::" + attId);

            Criteria crit = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attId, 2);

            this.rUtil.delete(crit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Long addAndConfigureWorkflow(HashMap detailsMap) throws Exception {
        try {
            logger.log(java.util.logging.Level.FINER, "addandconfigureworkflow() detailsmap::" + detailsMap);

            String tableName = (String) detailsMap.get("tablename");
            String name = (String) detailsMap.get("name");
            String description = (String) detailsMap.get("description");

            // Both flags are unboxed without a null check, so callers must always put isemergency
            // and isdefault in the map.
            Boolean isEmergency = (Boolean) detailsMap.get("isemergency");
            Boolean isDefault = (Boolean) detailsMap.get("isdefault");

            Criteria newcr1 = new Criteria(Column.getColumn(tableName, "ISDEFAULT"), Boolean.TRUE, 0);

            DataObject dobj = DataAccessUtil.getInstance().get(tableName, newcr1);

            DataObject newDO = this.rUtil.constructDataObject();
            Row row = new Row(tableName);

            row.set("NAME", name);
            row.set("DESCRIPTION", description);
            row.set("ISEMERGENCY", isEmergency);

            // Only one row per table should be the default. The current default is cleared before
            // the new row takes the flag. When isDefault is false, ISDEFAULT is left unset on the
            // new row.
            if (isDefault.booleanValue()) {
                Row row1 = dobj.getRow(tableName, newcr1);
                if (row1 != null) {
                    row1.set("ISDEFAULT", Boolean.valueOf(false));

                    dobj.updateRow(row1);
                }

                row.set("ISDEFAULT", isDefault);
            }

            newDO.addRow(row);

            this.rUtil.add(newDO);

            // The old default is updated after the new row is added. If the add fails, the
            // existing default is kept.
            this.rUtil.update(dobj);

            Long id = (Long) row.get("ID");

            updateActionsTable(id);
            if (detailsMap.get("attname") != null) {
                String attName = (String) detailsMap.get("attname");
                String attSize = (String) detailsMap.get("attsize");
                Long userId = HdServiceDeskUtil.getInstance().getUserId();
                // The attachment is stored under module "ChangeWF" and keyed by the workflow's ID.
                AttachmentUtil.getInstance().addAttachments(attName, attSize + "", "ChangeWF", userId, new Long(id.longValue()), System.currentTimeMillis(), null);
            }

            logger.log(java.util.logging.Level.FINER, "addandconfigureworkflow() id::" + id);

            return id;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public void updateAndConfigureWorkflow(HashMap detailsMap) throws Exception {
        try {
            logger.log(java.util.logging.Level.FINER, "updateandconfigureworkflow() map::" + detailsMap);

            String tableName = (String) detailsMap.get("tablename");
            // The id arrives as a String and must parse as a long.
            Long id = new Long((String) detailsMap.get("id"));
            String name = (String) detailsMap.get("name");
            String description = (String) detailsMap.get("description");

            Boolean isEmergency = (Boolean) detailsMap.get("isemergency");
            Boolean isdeleted = (Boolean) detailsMap.get("isdeleted");
            Boolean isDefault = (Boolean) detailsMap.get("isdefault");

            Criteria newcr = new Criteria(Column.getColumn(tableName, "ID"), id, 0);

            DataObject newDO = DataAccessUtil.getInstance().get(tableName, newcr);

            Row row = newDO.getRow(tableName, newcr);

            if (row != null) {
                row.set("NAME", name);
                row.set("DESCRIPTION", description);
                row.set("ISEMERGENCY", isEmergency);

                // ISDELETED is written only when it is false. This method never marks a workflow
                // deleted.
                if (!isdeleted.booleanValue()) {
                    row.set("ISDELETED", isdeleted);
                }

                if (isDefault.booleanValue()) {
                    Criteria newcr1 = new Criteria(Column.getColumn(tableName, "ISDEFAULT"), Boolean.TRUE, 0);

                    // This excludes the row being edited, so only other rows lose the default
                    // flag.
                    newcr1 = newcr1.and(new Criteria(Column.getColumn(tableName, "ID"), id, 1));

                    DataObject dobj = DataAccessUtil.getInstance().get(tableName, newcr1);

                    Row row1 = dobj.getRow(tableName, newcr1);
                    if (row1 != null) {
                        row1.set("ISDEFAULT", Boolean.valueOf(false));

                        dobj.updateRow(row1);
                    }
                    this.rUtil.update(dobj);

                    row.set("ISDEFAULT", isDefault);
                }
            }

            newDO.updateRow(row);

            logger.log(java.util.logging.Level.FINER, "updateandconfigureworkflow() newdo::" + newDO);

            this.rUtil.update(newDO);

            if (detailsMap.get("attname") != null) {
                String attName = (String) detailsMap.get("attname");
                String attSize = (String) detailsMap.get("attsize");
                Long userId = HdServiceDeskUtil.getInstance().getUserId();
                AttachmentUtil.getInstance().addAttachments(attName, attSize + "", "ChangeWF", userId, id, System.currentTimeMillis(), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public DataObject addColorCodeConfiguration(String configType, HashMap requestMap) throws Exception {

        logger.log(java.util.logging.Level.FINER, "addcolorcodeconfiguration() configtype::" + configType + " requestmap::" + requestMap);

        StringBuffer typeBuf = new StringBuffer();
        // Every config type is written to ChangeTypeDefinition. configType only labels the system
        // log text.
        String tableName = "ChangeTypeDefinition";
        String columnName = "CHANGETYPEID";
        DataObject ctDO = this.rUtil.constructDataObject();
        Row ctRow = new Row(tableName);
        // The log text reads like: "Priority details", then a newline, then Name: "X",
        // Description: "Y", Color Code: "Z", IsPreApproved: "true".
        typeBuf.append(configType + " details" + "\n");
        ctRow.set("NAME", requestMap.get("name"));
        ctRow.set("DESCRIPTION", requestMap.get("desc"));
        ctRow.set("COLORCODE", requestMap.get("color"));
        ctRow.set("ISPREAPPROVED", requestMap.get("ispreapproved"));
        typeBuf.append("Name: \"" + requestMap.get("name") + "\"");
        typeBuf.append(", Description: \"" + requestMap.get("desc") + "\"");
        typeBuf.append(", Color Code: \"" + requestMap.get("color") + "\"");
        typeBuf.append(", IsPreApproved: \"" + requestMap.get("ispreapproved") + "\"");

        ctDO.addRow(ctRow);
        ctDO = this.rUtil.add(ctDO);

        logger.log(java.util.logging.Level.FINER, "addcolorcodeconfiguration() ctdo::" + ctDO);

        ServiceDeskUtil.getInstance().populateSystemLog("Admin", configType, typeBuf.toString(), "", 2, 1);

        return ctDO;
    }

}
