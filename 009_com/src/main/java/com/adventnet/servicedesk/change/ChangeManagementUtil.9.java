package com.adventnet.servicedesk.change;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangeManagementUtil {
    private static ChangeManagementUtil cmUtil               = null;
    private static ChangeAdminUtil      cmAdmin               = null;
    private static Logger               logger                = Logger.getLogger(ChangeManagementUtil.class.getName());
    private ProblemAndChangeUtil        pcUtil                = null;
    public static ServiceDeskUtil       serviceDeskUtil       = null;
    
    //Thread local reference
    public static ThreadLocal<HashMap> thLocalRef =  new ThreadLocal<HashMap>();
    public static CMQueryUtil          cmQUtil    = null;
    private static ChangeSLAUtil       changeSLAUtil         = null;
    
    /**
     * Falls back to an empty map if the lookup throws.
     */
    public Map getCMCOCRDisplayNames(){
    	Map cmcrcoMap = new HashMap();
    	try {
			cmcrcoMap = cmQUtil.getCMCOCRDisplayNames();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return cmcrcoMap;
    }

    /**
     * This method tries to update the approval details for the given {@code changeRow} for the given {@code changeDO}.
     * It retrieves the change type Id for the given {@code changeRow} and checks whether the type is "Pre-approved" or not and if so,
     * gets the approved status Id and updates it to the given {@code changeDO}.
     * @param changeDO the DataObject of the change for which the operation to be performed.
     * @param changeRow the Row of the change for which the operation to be performed.
     * @throws Exception
     */
    public void updateApprovalDetails(DataObject changeDO, Row changeRow, boolean isPreApprovalReset) throws Exception {
        Long appStg = cmAdmin.getStageId("Approval"); // NO I18N
        Long appSts = cmAdmin.getApprovedStatusId(appStg); // NO I18N
        Long rejSts = cmAdmin.getStatusId(appStg, "Rejected"); // NO I18N
        Long stgId = (Long) changeRow.get("WFSTAGEID"); // NO I18N
        Long stsId = (Long) changeRow.get("WFSTATUSID"); // NO I18N
        logger.log(Level.INFO, "updateApprovalDetails() :: current stage id : " + stgId + ", current status id : " +stsId + " ,isPreApprovalReset : " + isPreApprovalReset);
        
        Long approvalStatusId = (Long)changeRow.get("APPR_STATUSID"); // NO I18N
        // A missing status defaults to 1. This value, or the stored one, is kept when none of the
        // branches below assigns a new one, for example for a stage outside Submission, Planning
        // and Approval with no reset.
        if(approvalStatusId == null){
        	approvalStatusId = 1L;
        }

        //If it is not already approved, get it's change type, and check whether it has been "Pre-Approved"
        //If it has been pre-approved, set approval status id as approved
        if(stgId!= null && stsId!= null && appStg.equals(stgId) && appSts.equals(stsId)) {
            approvalStatusId = 2L;
        }
        else if(stgId!= null && stsId!= null && appStg.equals(stgId) && rejSts.equals(stsId)) {
            approvalStatusId = 3L;
        }
        else {
            Long changeTypeId = (Long)changeRow.get("CHANGETYPEID"); // NO I18N
            logger.log(Level.INFO, "updateApprovalDetails() :: changeTypeId : " +changeTypeId);
            //Check if change has been pre-approved
            if(isChangePreApproved(changeTypeId)) {
                approvalStatusId = 2L;
            }
            else {
                Long submnId = cmAdmin.getStageId("Submission"); // NO I18N
                Long plngId = cmAdmin.getStageId("Planning"); // NO I18N
                logger.log(Level.INFO, "The current Stage: "+stgId);
                // A reset forces status 1 whatever the stage, but only when the change type is not
                // pre-approved.
                if(stgId.equals(submnId) || stgId.equals(plngId) || stgId.equals(appStg) || isPreApprovalReset) {
                	approvalStatusId = 1L;
                }	
            }
        }
        logger.log(Level.INFO, "updateApprovalDetails() :: approval status set as : " +approvalStatusId);
        //update the approval status in the change row
        changeRow.set("APPR_STATUSID", approvalStatusId); // NO I18N
        changeDO.updateRow(changeRow);
    }

    /**
     * Returns notification details from thread local reference
     * @return LinkedHashMap Notification details
     * @throws Exception
     */

    public LinkedHashMap getNotificationDetailsFromThreadLocal() throws Exception {
        HashMap hMapLcl = (HashMap)thLocalRef.get();
        if(hMapLcl != null){
            LinkedHashMap ndMap = (LinkedHashMap)hMapLcl.get("notificationDetails");  // NO I18N
            if(ndMap != null){
                return ndMap;
            }
        }
        return null;
    }
    
    /**
     * Sets notification details to thread local reference
     * @param ndMap
     * @throws Exception
     */
    public void setNotificationDetailsInThreadLocal(LinkedHashMap ndMap) throws Exception {
        HashMap hMapLcl = (HashMap)thLocalRef.get();
        if(hMapLcl == null){
            hMapLcl = new HashMap();
            thLocalRef.set(hMapLcl);
        }
        hMapLcl.put("notificationDetails", ndMap); // NO I18N

    }
    
    /**
     * This method gets the mapping of all change users  with  user roles.
     * @param changeDetailsObj data object with "ChangeDetails" table.
     * @return <Long, HashMap<String, Long>>: Example of output <"1234", <"ChangeRequester", "373831000000104001">, <"ChangeManager", "373831000000161059">, <"ChangeOwner", "373831000000109023">>
     * @throws Exception
     */
    public HashMap<Long, HashMap<String, Long>> getCUsers(DataObject changeDetailsObj) throws Exception {
        
        logger.log(Level.FINE, "ChangeManagementUtil.getCUsers() called");
        
        HashMap<Long, HashMap<String, Long>> cUsersMap = new HashMap<Long, HashMap<String, Long>>();
        
        Iterator it = changeDetailsObj.getRows("ChangeDetails");
        while(it.hasNext()){
            Row row = (Row) it.next();
            HashMap<String, Long> cUsers = new HashMap<String, Long>();
            cUsers.put("ChangeRequester", (Long)row.get("INITIATORID")); // NO I18N
            cUsers.put("ChangeManager", (Long)row.get("CHANGEMANAGERID")); // NO I18N
            cUsers.put("ChangeOwner", (Long)row.get("TECHNICIANID")); // NO I18N
            Long changeId = (Long)row.get("CHANGEID"); // NO I18N
            cUsersMap.put(changeId, cUsers);
        }
        
        logger.log(Level.FINE, "ChangeManagementUtil.getCUsers() returning " + cUsersMap);
        
        return cUsersMap;
    }
    
    /**
     * This method fetches all the users with roles which have email address configured.
     * If no users fetched then, it just adds the change owner and manager to the list of users with email configured. 
     * @param changeId Change Id
     * @param roles Roles for which original list of users to be fetched
     * @param changeDetailsObj data object with "ChangeDetails" table.
     * @return List<Long> - List of user ids.
     * @throws Exception
     */
    public List<Long> getUsersForEscalation(Long changeId, ArrayList<Long> roles, DataObject changeDetailsObj) throws Exception {
        logger.log(Level.FINE, "ChangeManagementUtil.getUsersWithEmailAddressForEscalation() :: changeId : " + changeId + ", roles : " + roles + ", changeDetailsObj : " + changeDetailsObj);
        List<Long> userIds = getUsersForRoles(changeId, roles, changeDetailsObj);
        
        HashSet<Long> toRemoveUserIds = new HashSet<Long>();
        
        // Empty addresses are collected first and removed after the loop, because removing by
        // index inside the loop would skip the next element. removeAll also drops every duplicate
        // of a removed id.
        for (int i=0; i<userIds.size(); i++) {
            String to=NotificationFactory.getInstance().getNotifyToAddress(userIds.get(i),"E-Mail"); // NO I18N
            if( to == null || to.trim().equals("") ){
                toRemoveUserIds.add(userIds.get(i));
            }
        }
        userIds.removeAll(toRemoveUserIds);
        
        // When no role user has an address, the change manager and owner are used as a fallback,
        // each only if it has a non-blank E-Mail address. The requester is not part of this
        // fallback. The fallback needs changeDetailsObj to hold the ChangeDetails row for
        // changeId.
        if(userIds.size() == 0) {
            HashMap<String, Long> cUsers = getCUsers(changeDetailsObj).get(changeId);
            Long crUserId = cUsers.get("ChangeRequester"); // NO I18N
            Long cmUserId = cUsers.get("ChangeManager"); // NO I18N
            Long coUserId = cUsers.get("ChangeOwner"); // NO I18N
            
            if(cmUserId != null && NotificationFactory.getInstance().getNotifyToAddress(cmUserId,"E-Mail")!=null && !NotificationFactory.getInstance().getNotifyToAddress(cmUserId,"E-Mail").trim().equals("")) {// NO I18N
                userIds.add(cmUserId);
            }
            if(coUserId != null && NotificationFactory.getInstance().getNotifyToAddress(coUserId,"E-Mail")!=null && !NotificationFactory.getInstance().getNotifyToAddress(coUserId,"E-Mail").trim().equals("")) {// NO I18N
                userIds.add(coUserId);
            }
        }
        
        logger.log(Level.FINE, "ChangeManagementUtil.getUsersForRoles() returning " + userIds);
        
        return userIds;
    }

    /**
     * This method gets the mapping of users with corresponding roles.
     * If CAB user id is fetched then, it just adds the fetched CAB user id to the list. 
     * @param changeId Change Id
     * @param roles Role to search for
     * @param changeDetailsObj data object with "ChangeDetails" table.
     * @return List<Long>
     */
    public List<Long> getUsersForRoles(Long changeId, ArrayList<Long> roles, DataObject changeDetailsObj) throws Exception {
        
        logger.log(Level.FINE, "ChangeManagementUtil.getUsersForRoles() :: changeId : " + changeId + ", roles : " + roles + ", changeDetailsObj : " + changeDetailsObj);
        
        List<Long> userIds = new ArrayList<Long>();
        
        DataObject userRoleDO = cmQUtil.getChangeRoleUserMappingDO(changeId);
        Criteria critRoles = new Criteria(Column.getColumn("ChangeRoleUserMapping", "ROLEID"), roles.toArray(), 8); // NO I18N
        Iterator itUsers = userRoleDO.getRows("ChangeRoleUserMapping", critRoles); // NO I18N
        while(itUsers.hasNext()) {
            Row rowUser = (Row)itUsers.next();
            Long userId = (Long) rowUser.get("USERID"); // NO I18N
            userIds.add(userId);
        }
        Long crId = cmAdmin.getRoleID("ChangeRequester"); // NO I18N
        Long cmId = cmAdmin.getRoleID("ChangeManager"); // NO I18N
        Long coId = cmAdmin.getRoleID("ChangeOwner"); // NO I18N
        
        HashMap<String, Long> cUsers = getCUsers(changeDetailsObj).get(changeId);
        // This is an else-if chain, so at most one of requester, manager or owner is added. When
        // roles holds both the requester and the manager role ids, only the requester is added.
        if(roles.contains(crId) && cUsers.get("ChangeRequester") != null) {
            userIds.add(cUsers.get("ChangeRequester"));
        }
        else if(roles.contains(cmId) && cUsers.get("ChangeManager") != null) {
            userIds.add(cUsers.get("ChangeManager"));
        }
        else if(roles.contains(coId) && cUsers.get("ChangeOwner") != null) {
            userIds.add(cUsers.get("ChangeOwner"));
        }

        Long cabId = cmAdmin.getRoleID("CAB"); // NO I18N
        if(roles.contains(cabId)){
            SelectQuery sqCAB = new SelectQueryImpl(new Table("ChangeToCAB"));
            sqCAB.addSelectColumn(Column.getColumn("ChangeToCAB", "USERID")); // NO I18N
            sqCAB.addSelectColumn(Column.getColumn("ChangeToCAB", "CHANGEID")); // NO I18N
            Criteria crCAB =  new Criteria(Column.getColumn("ChangeToCAB", "CHANGEID"), changeId, 0);// NO I18N
            sqCAB.setCriteria(crCAB);
            // The SQL string is built for this log call even when FINER logging is off.
            logger.log(Level.FINER,"getcusers() sql::" +  RelationalAPI.getInstance().getSelectSQL(sqCAB));
            DataObject dObjCAB = DataAccessUtil.getInstance().get(sqCAB);
            Iterator<Row> cabRows = dObjCAB.getRows("ChangeToCAB");
            while(cabRows.hasNext()){
                Row cabRow = cabRows.next();
                Long cabUserId =(Long) cabRow.get("USERID");// NO I18N
                if(cabUserId != null){
                    // CAB members are skipped only if already in the list built so far. Users
                    // added earlier from the role mapping and the single requester, manager or
                    // owner are not deduplicated against each other.
                    boolean dummy = userIds.contains(cabUserId)?true:userIds.add(cabUserId);
                }
            }
        }
        
        logger.log(Level.FINE, "ChangeManagementUtil.getUsersForRoles() returning " + userIds);
        
        return userIds;
    }

    /**
     * Escalates a particular escalation of a change SLA.
     * @param changeId Change Id to escalate for
     * @param escId escalation id
     * @param escalationTime Escalation time
     * @param changeDetailsObj Change details data object
     * @param escPipelineObj DataObject which may have records in pipeline table - ChangeSLAEscPipeline and also space to add history tables
     * @return {@code true} if escalation notification sent successfully, {@code false} otherwise
     */
    public boolean sendEscalationNotification(Long changeId, Long escId, Long escalationTime, DataObject changeDetailsObj, DataObject escPipelineObj) throws Exception {
        logger.log(Level.FINE, "ChangeManagemeentUtil.sendEscalationNotification() :: changeId : " + changeId + ", escalation id : " + escId);

        boolean notified        = false;
        String  notifType       = "Change_SLA"; // NO I18N
        List<Long> toIds = new ArrayList<Long>();

        try{

            ArrayList<Long> roles = ChangeSLAUtil.getInstance().getRolesForEsclation(escId);
            toIds = getUsersForEscalation(changeId, roles, changeDetailsObj);
            logger.log(Level.FINE, "ChangeManagemeentUtil.sendEscalationNotification() :: Users for sending escalation notifications for change id : " +changeId+ ", escalation id : " + escId + ", recipient user ids : " + toIds);
            
            if(toIds.isEmpty()) {
                logger.log(Level.FINE, "ChangeManagemeentUtil.sendEscalationNotification() :: No users found for sending escalation notifications for change id : " +changeId+ " and escalation id : " + escId);
                // With no recipients the escalation counts as handled. The caller then records the
                // pipeline row as notified, even though no history row is written.
                return true;
            }
            Row historyRow = pcUtil.createHistoryRow(changeId, 1L, "UPDATE" , "Change"); // NO I18N
            escPipelineObj.addRow(historyRow);
            
            HashMap<String, String> additionalParam = new HashMap<String, String>();
            String escLevel = changeSLAUtil.getEscalationLevel(escId).toString();
            String escTime = ServiceDeskUtil.getTimeAsString(null, escalationTime, null);
            
            additionalParam.put("$SLAEscLevel", escLevel);
            additionalParam.put("$SLAEscTime", escTime);
            
            HashMap<Long, Long> userToNotificationIds = cmUtil.notifyUsingTemplate(toIds, changeId, notifType, changeDetailsObj, additionalParam);
            
            for(Long userId : userToNotificationIds.keySet()) {
                Long notId = userToNotificationIds.get(userId);
                if(notId != null) {
                    notified = true;
                    // There is one history diff row per notified user, named after the escalation
                    // level and holding the user id as its value. Users whose notification id is
                    // null get no diff row.
                    Row historyDiffRow = pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "SLA_ESC_NOTIF_"+escLevel, null, userId.toString(), "Change"); // NO I18N
                    escPipelineObj.addRow(historyDiffRow);
                }
            }
            
            // The history row was added before any notification was tried. It is removed again
            // when no user got a notification id, so an escalation that reached nobody leaves no
            // empty history entry.
            if(!notified) {
                escPipelineObj.deleteRow(historyRow);
            }
            
            logger.log(Level.FINE, "ChangeManagemeentUtil.sendEscalationNotification() :: Escalation notifications sent for change id " +changeId+ " and escalation id " + escId);

            return notified;
        }
        catch( Exception e ){
            e.printStackTrace();
            String msg = "Exception while sending mail notification for Change SLA escalation for Escalation Id "+ escId+" to User Id "+toIds; // No I18N
            logger.log(Level.SEVERE, msg );
        }
        
        return false;
    }
    
    
    /**
     * This method finds all the changes which are in pipeline table
     * and escalates them one by one.
     * @return List<Long> ids of ChangeSLAEscPipeline table row for which notifications have been sent correctly.
     */
    public List<Long> sendAllEscalationNotifications(DataObject escPipelineObj) throws Exception{
        logger.log(Level.INFO, "ChangeManagementUtil.sendAllEscalationNotifications()");
        
        String escPipelineTable = "ChangeSLAEscPipeline"; // NO I18N

        // The LinkedHashSet keeps one entry per change in first-seen pipeline order. Each change's
        // details are then fetched once, even when it has several pending escalations.
        LinkedHashSet<Long> changeIds = new LinkedHashSet<Long>();
        //Get all distinct change ID's to be escalated
        Iterator itChange = escPipelineObj.getRows(escPipelineTable);
        while(itChange.hasNext()) {
            Row rowChange = (Row)itChange.next();
            Long changeId = (Long) rowChange.get("ITEMID"); // NO I18N
            changeIds.add(changeId);
        }
        logger.log(Level.INFO, "ChangeManagementUtil.sendAllEscalationNotifications() :: changeIds for sending escalation notification : " + changeIds);
        
        List<Long> escIdsNotifiedSuccessfully = new ArrayList<Long>();
        
        //For each change ID, set all the thread local and escalate for that change ID, collecting the pipeline row ids whose escalation notifications have gone properly
        for (Long changeId : changeIds) {            
            logger.log(Level.FINE, "ChangeManagementUtil.sendAllEscalationNotifications() :: Sending escalation notifications for change id "+changeId);
            // The thread-local state is reset and set for each change before its details are
            // fetched and its notifications sent. This keeps one change's state from carrying over
            // into the next change's notifications.
            resetThreadLocal();
            setChangeDetailsInThreadLocal(null, changeId);
            DataObject changeDetailsObj =  CMSubmission.getInstance().fetchChangeDetailsTable(changeId);
            
            // Go through all escalations available in ChangeSLAEscPipeline table and send escalation notifications one by one.
            Criteria critChangeId = new Criteria(Column.getColumn(escPipelineTable, "ITEMID"), changeId, 0);
            Iterator itEscRow = escPipelineObj.getRows(escPipelineTable, critChangeId);
            while(itEscRow.hasNext()) {
                Row rowEsc = (Row)itEscRow.next();
                Long escId = (Long) rowEsc.get("ESCALATIONID"); // NO I18N
                Long id = (Long) rowEsc.get("ID"); // NO I18N
                Long escalationTime = (Long) rowEsc.get("ESCALATIONTIME"); // NO I18N
                // A failure in one escalation is caught here, so the remaining escalations and
                // changes are still processed.
                try{
                    boolean notified = false;
                    notified = cmUtil.sendEscalationNotification(changeId, escId, escalationTime, changeDetailsObj, escPipelineObj);
                    if(notified) {
                        // This collects the pipeline row ID, not the escalation id. Returns an
                        // empty list when the pipeline holds no rows.
                        escIdsNotifiedSuccessfully.add(id);
                    }
                }
                catch( Exception e ){ 
                    logger.log(Level.SEVERE, "ChangeManagementUtil.sendAllEscalationNotifications() :: Exception while escalating Change-" + changeId +" to escalation-"+escId);                   e.printStackTrace();
                }
            }
            
            
        }
        
        return escIdsNotifiedSuccessfully;
    }

    /**
     * This method checks for all the changes in the system - whether they are overdue or not (based on SLA escalations) and marks them overdue.
     * @param escStartTime Start time of the current escalation.
     * @throws Exception 
     */
    public void checkAndMarkOverdueForAllChanges(Long escStartTime) throws Exception{
        
        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.INFO, "ChangeManagementUtil.checkAndMarkOverdueForAllChanges() start : " + new Date(methodStartTime));
        
        // The criteria select changes with an SLA that are not yet overdue, are compared against
        // escStartTime, and are not in the Close stage's Completed or Canceled status.
        Criteria critSLADef = new Criteria(Column.getColumn("ChangeDetails", "SLAID"), null, 1); // NO I18N
        Criteria critNotOverdue = new Criteria(Column.getColumn("ChangeDetails", "ISOVERDUE"), false, 0); // NO I18N
        Criteria critSchEnd = new Criteria(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"), escStartTime, 7); // NO I18N
        Long closeCompleted = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Completed"); // NO I18N
        Long closeCancelled = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Canceled");
        Criteria critClosed = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCompleted, 0); // NO I18N
        critClosed = critClosed.or(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCancelled, 0));
        
        Criteria finalCriteria = critSLADef.and(critNotOverdue).and(critSchEnd).and(critClosed.negate());
        DataObject changeDetails = cmQUtil.getAllChangeDO(finalCriteria);
        
        checkForOverdue(changeDetails, null, escStartTime);
        
        // The overdue flags set on changeDetails are persisted only by this update. If it fails,
        // no change is marked.
        ResourcesUtil.getInstance().update(changeDetails);
        
        logger.log(Level.INFO, "ChangeManagementUtil.checkAndMarkOverdueForAllChanges() end : " + new Date(System.currentTimeMillis())
                + "\nDuration for ChangeManagementUtil.checkAndMarkOverdueForAllChanges() : " + (System.currentTimeMillis() - methodStartTime));
    }
    
    
   
    
    /**
     * Any failure, including a change with no ChangeDetails row, is logged and returns null.
     */
    public Long getSIteIdForChange(Long changeid) {
		Long siteId = null;
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
			sql.addSelectColumn(Column.getColumn("ChangeDetails", "SITEID"));
			sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
			Criteria c = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeid, 0);
			sql.setCriteria(c);
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			siteId = (Long) dob.getRow("ChangeDetails").get("SITEID");
		} catch (Exception e) {
			logger.log(Level.INFO,
					"ChangeManagementUtil.getSiteIdForchange() : Exception while getting sitedid for change {0} ",
					changeid);
			e.printStackTrace();
		}
		return siteId;
	}


    /**
     * This method checks all changes in the ChangeSLAEscPipeline table and removes those that are closed or cancelled.
     * @throws Exception
     */
    public void clearClosedChangesFromPipeline() throws Exception {
        
        logger.log(Level.INFO, "ChangeManagementUtil.clearClosedChangesFromPipeline() method start"); // NO I18N
        try{
            
            DataObject dataObject = null;
            
            Long closeCompleted = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Completed"); // NO I18N
            Long closeCancelled = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Canceled");
            
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeSLAEscPipeline"));
            sq.addSelectColumn(Column.getColumn("ChangeSLAEscPipeline", "*"));
            sq.addJoin(new Join("ChangeSLAEscPipeline", "ChangeDetails", new Criteria(new Column("ChangeSLAEscPipeline", "ITEMID"), new Column("ChangeDetails", "CHANGEID"), 0), 2));
            Criteria closed = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCompleted, 0);
            closed = closed.or(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCancelled, 0));
            sq.setCriteria(closed);
            logger.log(Level.FINE, "ChangeManagementUtil.clearClosedChangesFromPipeline() :: Query for getting closed changes pipeline rows : "+RelationalAPI.getInstance().getSelectSQL(sq)); // NO I18N
            
            dataObject = DataAccessUtil.getInstance().get(sq);
            
            // The query already limits the rows to closed changes. This criteria applies the
            // delete to those fetched pipeline rows, and the deletions reach the database only
            // through the update below.
            dataObject.deleteRows("ChangeSLAEscPipeline", new Criteria(new Column("ChangeSLAEscPipeline", "ITEMID"), -100, 1)); // NO I18N
            logger.log(Level.INFO, "ChangeManagementUtil.clearClosedChangesFromPipeline() :: dataObject (with delete rows operation) : "+dataObject); // NO I18N
            
            ResourcesUtil.getInstance().update(dataObject);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while clearing closed changes in escalation pipeline : "); // NO I18N
            e.printStackTrace();
            // The exception is rethrown after logging, so callers see the failure and the
            // method-end log line is skipped.
            throw e;
        }
        
        logger.log(Level.INFO, "ChangeManagementUtil.clearClosedChangesFromPipeline() :: method end"); // NO I18N
    }
    
    /**
     * This modifies hm in place, replacing INITIATOR with the name built from the VIP flag and
     * initiator id.
     */
    public void getVipIconForMSP(HashMap hm) throws Exception {
		String reqstrName = UserAdminUtil.getInstance().getRequesterNameWithVIPIcon((String) hm.get("INITIATOR"),
				(Boolean) hm.get("ISVIPUSER"), (Long) hm.get("INITIATORID"));
		hm.put("INITIATOR", reqstrName);
	}
    
    public DataObject getChangeConfigurationDO() throws Exception {
		ArrayList tableNames = new ArrayList();
		tableNames.add("ChangeConfigurations");
		// The full ChangeConfigurations table is cached under one key tied to that table. On a
		// miss it is loaded and added to the cache, so later calls read the cached copy.
		DataObject chgConfigurations = (DataObject) CacheUtil.getFromCache("CHANGE_CONFIGURATIONS",tableNames, true);
		if (chgConfigurations == null) {
			SelectQueryImpl configSql = new SelectQueryImpl(Table.getTable("ChangeConfigurations"));
			configSql.addSelectColumn(Column.getColumn("ChangeConfigurations", "*"));
			chgConfigurations = DataAccessUtil.getInstance().get(configSql);
			CacheUtil.addToCache("CHANGE_CONFIGURATIONS", chgConfigurations, tableNames);
		}
		logger.log(Level.FINER, "Change configurations ::" + chgConfigurations);
		return chgConfigurations;
	}
    
    /**
     * Returns null when no row matches the category and parameter, or when any error occurs.
     * Errors are logged at INFO only.
     */
    public String getChangeConfigParamValue(String category, String parameter) {

		String result = null;
		try {
			DataObject changeConfigDO = this.getChangeConfigurationDO();
			Criteria categoryCrit = new Criteria(Column.getColumn("ChangeConfigurations", "CATEGORY"), category,
					0);
			Criteria parameterCrit = new Criteria(Column.getColumn("ChangeConfigurations", "PARAMETER"), parameter,
					0);
			Criteria finalCrit = categoryCrit.and(parameterCrit);
			Row configRow = changeConfigDO.getRow("ChangeConfigurations", finalCrit);
			result = (String) configRow.get("PARAMVALUE");

		} catch (Exception e) {
			logger.log(Level.INFO, "Error while fetching changeConfigurations " + e);
		}

		return result;
	}

	/**
	 * Arrays.asList gives a fixed-size list, so callers calling add or remove get
	 * UnsupportedOperationException. A new list is made on each call.
	 */
	public List<String> getUnwantedFieldsForChangeFAFR() {
		List<String> unwantedFieldsForChangeFDR = Arrays.asList("STATUSCOMMENTS", "DESCRIPTION");
		return unwantedFieldsForChangeFDR;
	}
	
        

}
