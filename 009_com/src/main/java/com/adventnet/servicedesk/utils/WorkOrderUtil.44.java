package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;

public class WorkOrderUtil {

    private HdServiceDeskUtil sdUtil = null;

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
    private static final String FCR = "FCR";

    private static long systemUserId;
    
    /**
     * Returns the SITEID of the one work order with this id. Any failure is logged and yields null
     * rather than being thrown, so callers must handle a null site.
     */
    public Long getWorkorderSiteId(Long woId) throws Exception {
        Long siteId = null;
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
            Criteria c = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0);
            sql.setCriteria(c);
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            siteId = (Long) dob.getRow("WorkOrder").get("SITEID");
        } catch (Exception e) {
            logger.log(Level.INFO, "WorkOrderUtil..getSiteIdForRequest() : Exception while getting sitedid for workorder {0} ", woId);
            e.printStackTrace();
        }
        return siteId;
    }

    /**
     * To get the site id of each of the given workorders.
     * @param woIdArr
     * @return map of workorder id to site id
     * @throws Exception
     */
    public HashMap<Long, Long> getWorkorderSiteIdMap(Long[] woIdArr) throws Exception {
        HashMap<Long, Long> woSiteMap = new HashMap<Long, Long>();
        Long siteId = null;
        Long woId = null;
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
            // Work order ids with no matching row are absent from the returned map.
            Criteria c = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woIdArr, 8);
            sql.setCriteria(c);
            DataObject dob = DataAccessUtil.getInstance().get(sql);

            // With no matching rows the map is returned empty.
            if (dob.containsTable("WorkOrder")) {
                Iterator itr = dob.getRows("WorkOrder");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    woId = (Long) row.get("WORKORDERID");
                    siteId = (Long) row.get("SITEID");

                    woSiteMap.put(woId, siteId);
                }
            }

        } catch (Exception e) {
            // woId here is the last id read, or null if the query itself failed. Entries collected
            // before a failure are still returned.
            logger.log(Level.INFO, "WorkOrderUtil..getSiteIdForRequest() : Exception while getting sitedid for workorder {0} ", woId);
            e.printStackTrace();
        }
        return woSiteMap;
    }



    public DataObject update(DataObject woDO) throws Exception {
        // All changes are made on a clone, so the caller's woDO is not changed here by the
        // trimming step.
        DataObject woDO1 = (DataObject) woDO.clone();
        if (woDO1.containsTable("WorkOrderToDescription")) {
            try {
                Row descRow = woDO1.getRow("WorkOrderToDescription");
                String desc = (String) descRow.get("FULLDESCRIPTION");
                Long attachmentid = (Long) descRow.get("ATTACHMENTID");
                // The description is trimmed only when it is longer than the configured size and
                // an attachment is present. For example, with a size of 100, a 150-character
                // description is cut down only if ATTACHMENTID is set.
                int descsize = (int) ServiceDeskUtil.getInstance().getDescriptionSize();
                if (desc.length() > descsize && attachmentid != null) {
                    descRow.set("FULLDESCRIPTION", StringUtil.getInstance().getUnHTMLTrimmedString(desc, descsize));
                }
                // The row is updated even when nothing was trimmed. A trimming failure is only
                // logged, and the update below still runs with the untrimmed text.
                woDO1.updateRow(descRow);
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while trimming the description column of workorder table.", e);
            }
        }
        return ResourcesUtil.getInstance().update(woDO1);
    }



    public void setSitesListInRequest(HttpServletRequest request, String woID, Long loggedUserID) throws Exception {
        // The request attribute is set only when sites are enabled. Otherwise the request is left
        // untouched.
        if (HdServiceDeskUtil.getInstance().isSiteEnabled()) {
            Map sites = HdServiceDeskUtil.getInstance().getTechnicianSites(loggedUserID);
            HdServiceDeskUtil.getAsArrayListWithDefault(sites, request, "siteArrayList", Long.valueOf(0L));
        }
    }

    /**
     * Both branches use the same column names; only the table differs between archived and live
     * requests. Each key is added only when its value is non-null, so entries already in woHash
     * are otherwise kept.
     */
    public Hashtable getSignoffDetails(Hashtable woHash, Long woID, boolean isArchive) throws Exception {
        String signoffTable = null;
        String nameColumn = null;
        String commentsColumn = null;
        String woIdColumn = null;
        String attachmentColumn = null;

        if (isArchive) {
            signoffTable = "Arc_WorkOrderSignoff";
            nameColumn = "REQUESTERNAME";
            commentsColumn = "COMMENTS";
            woIdColumn = "WORKORDERID";
            attachmentColumn = "ATTACHMENTID";
        } else {
            signoffTable = "WorkOrderSignoff";
            nameColumn = "REQUESTERNAME";
            commentsColumn = "COMMENTS";
            woIdColumn = "WORKORDERID";
            attachmentColumn = "ATTACHMENTID";
        }

        SelectQuery query = new SelectQueryImpl(Table.getTable(signoffTable));
        query.addJoin(new Join(signoffTable, "SDeskAttachment", new String[]{attachmentColumn}, new String[]{"ATTACHMENTID"}, 2));
        query.setCriteria(new Criteria(Column.getColumn(signoffTable, woIdColumn), woID, 0));
        query.addSelectColumn(Column.getColumn(signoffTable, "*"));
        query.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));
        DataObject dataObject = DataAccessUtil.getInstance().get(query);

        if (dataObject != null) {
            String temp = null;
            Row signoffRow = dataObject.getRow(signoffTable);
            if (signoffRow != null) {
                temp = (String) signoffRow.get(nameColumn);
                if (temp != null) {
                    woHash.put("SIGNOFF_REQUESTER", temp);
                }
                temp = (String) signoffRow.get(commentsColumn);
                if (temp != null) {
                    woHash.put("SIGNOFF_COMMENTS", temp);
                }
            }
            Row attachmentRow = dataObject.getRow("SDeskAttachment");
            if (attachmentRow != null) {
                temp = (String) attachmentRow.get("ATTACHMENTPATH");
                if (temp != null) {
                    woHash.put("SIGNOFF_SIGNATURE", temp);
                }
            }
        }
        return woHash;
    }

    /**
     * Any escType other than "SLA" is recorded as FR_SLA_VIOLATION. Failures, including a null
     * escType, are only logged.
     */
    public void createHistoryForEscalation(String escType, Long woId) {
        try {
            if (this.systemUserId == -1) {
                this.systemUserId = ServiceDeskUtil.getInstance().getUserID("System", true);
            }
            DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
            String operation = null;
            if (escType.equals("SLA")) {
                operation = "SLA_VIOLATION";
            } else {
                operation = "FR_SLA_VIOLATION";
            }
            Row historyRow = createHistoryRow(woId, systemUserId, operation);
            historyDO.addRow(historyRow);
            ResourcesUtil.getInstance().add(historyDO);
        } catch (Exception e) {
            logger.log(Level.FINE, "Exception occured while creating history for Escalation " + escType);
            e.printStackTrace();
        }
    }

    public String backupTechValue() throws Exception {
        String str = "DueBy";
        DataObject dobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        // "DueBy" is used when no BackupTech/Behaviour row is configured.
        Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "BackupTech", 2, false);
        Criteria crit2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Behaviour", 2, false);
        crit1 = crit1.and(crit2);
        Row gRow = dobj.getRow("GlobalConfig", crit1);
        if (gRow != null) {
            str = (String) gRow.get("PARAMVALUE");
        }
        return str;
    }

    // Looks up the backup technician by due-by time and/or created time, in the configured order.
    public Long getbackupTechId(Long prevOwnID, Long duetime, Long creattime) throws Exception {
        String backupTechBehav = backupTechValue();
        Long newOwnerID = prevOwnID;
        // The due-by time is tried first. If it gives back the same owner, the created time is
        // tried. A null or -1 due-by time counts as having no due-by time.
        if (backupTechBehav.equals("DueByOrCreatedTime")) {
            if (duetime != null && duetime.longValue() != -1L) {
                newOwnerID = getInstance().getBackupTechnician(duetime, prevOwnID);
            }
            if (newOwnerID == prevOwnID) {
                newOwnerID = getInstance().getBackupTechnician(creattime, prevOwnID);
            }
        } else if (backupTechBehav.equals("CreatedTimeOrDueBy")) {
            newOwnerID = getInstance().getBackupTechnician(creattime, prevOwnID);
            // The due-by time is only a fallback here, used when the created time gives back the
            // same owner.
            if (newOwnerID == prevOwnID && duetime != null && duetime.longValue() != -1L) {
                newOwnerID = getInstance().getBackupTechnician(duetime, prevOwnID);
            }
        } else if (backupTechBehav.equals("DueBy")) {
            // When there is no due-by time, the previous owner is returned unchanged.
            if (duetime != null && duetime.longValue() != -1L) {
                newOwnerID = getInstance().getBackupTechnician(duetime, prevOwnID);
            }
        } else {
            // Any other configured value, including an unrecognised one, uses the created time
            // only.
            newOwnerID = getInstance().getBackupTechnician(creattime, prevOwnID);
        }
        return newOwnerID;
    }

    public boolean canViewPRMenu(HttpServletRequest request, Long associatedPRCount, Long[] woID) throws Exception {
        // Requires the ViewPR permission and a "reqHold" request attribute. It also requires
        // ModifyRequests, ModifyPR or at least one associated purchase request. The CreatePR
        // alternative also needs ModifyRequests, so CreatePR alone never grants the menu. The
        // repository must also allow associating these requests.
        if (((ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewPR") && request.getAttribute("reqHold")!=null) && ((ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreatePR") && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests") && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyPR"))
                 || ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests") || ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyPR") || associatedPRCount > 0)) && new PurchaseRequestRepository().canAssociateSRToPR(woID)) {
            return true;
        }
        return false;
    }

    public boolean historyIsAscending() throws Exception {
        DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria reqF = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestHistoryOrder", 0);
        Criteria param = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "isAscending", 0);
        Row globalConfigRow = globalConfigDO.getRow("GlobalConfig", reqF.and(param));
        // With no config row, history is descending (false). With a row present, it is ascending
        // unless the value is "false" in any case. A null value or a value like "no" gives true.
        if (globalConfigRow != null) {
            String configuredValue = (String) globalConfigRow.get("PARAMVALUE");
            if (configuredValue != null && configuredValue.equalsIgnoreCase("false")) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    public Boolean isOnholdScheduleMandatory() throws Exception {
        return ServiceDeskUtil.getInstance().isOnholdScheduleMandatory();
    }

    public HashMap getTempNameToDBName() throws Exception {
        // A new map is built on each call, so callers may change it freely.
        HashMap tempNameToDBName = new HashMap();
        tempNameToDBName.put("STATUSID", "status");
        tempNameToDBName.put("PRIORITYID", "priority");
        tempNameToDBName.put("CATEGORYID", "category");
        tempNameToDBName.put("SUBCATEGORYID", "subcategory");
        tempNameToDBName.put("SITEID", "site");
        tempNameToDBName.put("QUEUEID", "group");
        tempNameToDBName.put("ITEMID", "item");
        tempNameToDBName.put("OWNERID", "technician");
        tempNameToDBName.put("LEVELID", "level");
        tempNameToDBName.put("MODEID", "mode");
        tempNameToDBName.put("EMAIL_CC", "emailcc");
        tempNameToDBName.put("SERVICEID", "service");
        tempNameToDBName.put("REQUESTTYPEID", "requesttype");
        tempNameToDBName.put("IMPACTID", "impact");
        tempNameToDBName.put("IMPACTDETAILS", "impactdetails");
        tempNameToDBName.put("URGENCYID", "urgency");
        tempNameToDBName.put("EDITORID", "editor");

        return tempNameToDBName;
    }

    public void unmarkFCRStatus(DataObject woDo) throws Exception {
        DataObject personalityDO = (DataObject) woDo.clone();
        WritableDataObject wDObj = (WritableDataObject) personalityDO;
        HashMap<String, String> updateMap = (HashMap<String, String>) wDObj.getActionsFor("update");
        // Acts only when the clone carries a pending update on WorkOrderStates, the new status is
        // pending and ISFCR is currently true. In that case ISFCR is written back as false.
        if ((updateMap != null) && (updateMap.containsKey("WorkOrderStates"))) {
            Boolean FCR = (Boolean) personalityDO.getFirstValue("WorkOrderStates", "ISFCR");
            Long statusID = (Long) personalityDO.getFirstValue("WorkOrderStates", "STATUSID");

            if ((statusID != null) && (sdUtil.getIsPending(statusID)) && FCR.booleanValue()) {
                ResourcesUtil.getInstance().constructDataObject();
                Row wosRow = personalityDO.getRow("WorkOrderStates");
                wosRow.set("ISFCR", Boolean.valueOf(false));
                personalityDO.updateRow(wosRow);
                ResourcesUtil.getInstance().update(personalityDO);
            }
        }
    }

    /**
     * Returns an empty DataObject when there is no WorkOrderStates row or the update fails. The
     * FCR history entry is written only after a successful update.
     */
    public DataObject updateFCRStatus(Boolean fcrStatus, DataObject personalityDO) throws Exception {
        DataObject updatedDO = ResourcesUtil.getInstance().constructDataObject();
        long userID = ServiceDeskUtil.getInstance().getUserId();
        Long requestId = (Long) personalityDO.getFirstValue("WorkOrder", "WORKORDERID");
        if (personalityDO.containsTable("WorkOrderStates")) {
            try {

                Row wosRow = personalityDO.getRow("WorkOrderStates");
                wosRow.set("ISFCR", fcrStatus);
                personalityDO.updateRow(wosRow);
                updatedDO = ResourcesUtil.getInstance().update(personalityDO);

                addFCRHistoryInfo(fcrStatus.booleanValue(), requestId, userID);

            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while trimming the description column of workorder table.", e);
            }
        }
        return updatedDO;
    }

    public void addFCRHistoryInfo(boolean isFCR, Long woID, Long userID) throws Exception {
        long createdTime = System.currentTimeMillis();
        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(locale);

        DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();

        // The history description is localised to the locale of userID, who is also recorded as
        // the operation owner.
        Row fcrWOHistory = new Row("WorkOrderHistory");
        fcrWOHistory.set("WORKORDERID", woID);
        fcrWOHistory.set("OPERATIONOWNERID", userID);
        fcrWOHistory.set("OPERATION", FCR);
        if (isFCR) {
            fcrWOHistory.set("DESCRIPTION", bnd.getString("sdp.requests.viewrequest.fcrmarked"));
        } else {
            fcrWOHistory.set("DESCRIPTION", bnd.getString("sdp.requests.viewrequest.fcrunmarked"));
        }
        fcrWOHistory.set("OPERATIONTIME", new Long(createdTime));

        historyDO.addRow(fcrWOHistory);
        ResourcesUtil.getInstance().add(historyDO);
    }

    public boolean checkFCRStatus(Long woId) throws Exception {
        boolean fcrStatus = false;
        SelectQuery sqlImpl = getBaseSelectQueryForRequest();
        Criteria c = sqlImpl.getCriteria();
        // The work order id is combined with any criteria the base query already carries, so those
        // restrictions still apply.
        Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0);
        if (c != null) {
            c1 = c1.and(c);
        }
        sqlImpl.setCriteria(c1);
        sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "ISFCR"));
        sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        try{
        DataObject dataObject = DataAccessUtil.getInstance().get(sqlImpl);
        if (dataObject.containsTable("WorkOrderStates")) {
            Iterator subIterator = dataObject.getRows("WorkOrderStates");
            // Only the first matching row is read. No match, or any exception while querying or
            // reading, gives false.
            if (subIterator.hasNext()) {
                Row subrow = (Row) subIterator.next();
                fcrStatus = ((Boolean) subrow.get("ISFCR")).booleanValue();
            }
        }
        }catch(Exception e){
            e.printStackTrace();
        }
        return fcrStatus;
    }

    public Boolean isSurveryEnabled() throws Exception {
        JSONArray surveyOrder = SurveyUtil.getInstance().getSurveyOrder();
        // Surveys count as enabled whenever a survey order is configured.
        if (surveyOrder.length() != 0) {
            return true;
        }
        return false;
    }
    
    public String getIncidentUDFTableName(String columnName) {
        String tableName = null;
        try {
            String[] tableNames = {"WorkOrder_Fields", "WorkOrder_Multi_Fields"};
            DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(null);
            // The column is looked up in both UDF tables. Null is returned when no row matches or
            // the UDF data is unavailable.
            Criteria nameCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableNames, 8);
            nameCrit = nameCrit.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, 0));
            if (udfDO != null) {
                Row udfRow = udfDO.getRow("ColumnAliases", nameCrit);
                tableName = (String) udfRow.get("TABLENAME");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.WARNING, "Exception in getting incident udf table name : {0}", ex);
        }
        return tableName;
    }
    public void getVipIconForMSP(Hashtable woHash, Long userId) throws Exception{
    }


    /**
     * Sets the backup technician on the WorkOrderStates row in woDO and returns the resulting
     * owner. When the new technician is not associated with the work order's site, the owner is
     * cleared, ASSIGNEDTIME is set to 0 and null is returned. Changes stay in woDO; nothing is
     * persisted here.
     */
    public Long assignBackUpTech(DataObject woDO, Long ownerID) {
        try {
            Row woRow = woDO.getRow("WorkOrder");
            Row wosRow = woDO.getRow("WorkOrderStates");
            Long createdtime = (Long) woRow.get("CREATEDTIME");
            Long duebytime = (Long) woRow.get("DUEBYTIME");
            Long newOwnerID = getbackupTechId(ownerID, duebytime, createdtime);
            Boolean techSiteAssoc = false;
            Hashtable queueHash = null;
            // The site-association check below sees SITEID as stored, including null. The
            // null-to-0 substitution further down applies only to the group-in-site tests.
            Long siteID1=(Long) woRow.get("SITEID");
            Row qRow = woDO.getRow("WorkOrder_Queue");
            if (newOwnerID != null) {
                if (qRow != null) {
                    queueHash = QueueUtil.getInstance().getQueuesOfTech(newOwnerID);
                }
                techSiteAssoc = HdServiceDeskUtil.getInstance().isTechAssociatedtoSite(newOwnerID, siteID1);
            }
            if(siteID1==null){
                siteID1=0L;
            }
            if (techSiteAssoc) {
                wosRow.set("OWNERID", newOwnerID);
                wosRow.set("ASSIGNEDTIME", new Long(System.currentTimeMillis()));
                ownerID = newOwnerID;
                logger.log(Level.FINE, "The BackupTechnician is assigned as " + newOwnerID.toString());
                if (qRow != null) {
                    Long groupID = (Long) qRow.get("QUEUEID");
                    // The group is dropped when the new technician does not belong to it, or when
                    // the group is not in the work order's site.
                    if (!queueHash.containsKey(groupID)||!HdServiceDeskUtil.getInstance().testGroupInSite(groupID, siteID1)) {
                        woDO.deleteRows("WorkOrder_Queue", (Criteria) null);
                        logger.log(Level.FINE, "The group setting for WO is dropped for GroupID: " + groupID.toString());
                    }
                }
            } else {
                wosRow.set("OWNERID", null);
                wosRow.set("ASSIGNEDTIME", Long.valueOf(0L));
                ownerID = null;
                logger.log(Level.FINE, "The BackupTechnician is assigned as : null");
                if (qRow != null) {
                    Long groupID = (Long) qRow.get("QUEUEID");
                    // With no owner, the group is kept only if it is in the site.
                    if (!HdServiceDeskUtil.getInstance().testGroupInSite(groupID, siteID1)) {
                        woDO.deleteRows("WorkOrder_Queue", (Criteria) null);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ownerID;
    }

}
