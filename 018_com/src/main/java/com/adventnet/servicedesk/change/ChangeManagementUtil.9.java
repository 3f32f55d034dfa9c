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
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangeManagementUtil {

    private static ChangeManagementUtil cmUtil = null;
    private static ChangeAdminUtil cmAdmin = null;
    private static Logger logger = Logger.getLogger(ChangeManagementUtil.class.getName());
    private ProblemAndChangeUtil pcUtil = null;
    public static DataAccessUtil dataAccess = null;
    public static ServiceDeskUtil serviceDeskUtil = null;
    public static CMQueryUtil cmQUtil = null;
    private static ChangeSLAUtil changeSLAUtil = null;
	
    /**
     * Returns only users with a non-blank e-mail address. If none qualify, it falls back to the
     * change manager and owner, and the result may still be empty.
     */
    public List<Long> getUsersForEscalation(Long changeId, ArrayList<Long> roles, DataObject changeDetailsObj) throws Exception {
		logger.log(Level.FINE, "ChangeManagementUtil.getUsersWithEmailAddressForEscalation() :: changeId : "+changeId+", roles : "+roles+", changeDetailsObj : "+changeDetailsObj);
		List<Long> userIds = getUsersForRoles(changeId, roles, changeDetailsObj);
		
		// Check for users who do not have mail address
		HashSet<Long> toRemoveUserIds = new HashSet();
		for (int i = 0; i < userIds.size(); i++) {
			String to = NotificationFactory.getInstance().getNotifyToAddress(userIds.get(i), "E-Mail");
			if (to == null || to.trim().equals("")) {
				toRemoveUserIds.add(userIds.get(i));
			}
		}
		
		// Removes every occurrence of each id, including duplicates from getUsersForRoles.
		userIds.removeAll(toRemoveUserIds);
		
		// No mail address in any users then add default ChangeManager/ChangeOwner if they have mail address
		if (userIds.size() == 0) {
			HashMap<String, Long> cUsers = getCUsers(changeDetailsObj).get(changeId);
			
			Long crUserId   = cUsers.get("ChangeRequester");
			Long cmUserId   = cUsers.get("ChangeManager");
			Long coUserId   = cUsers.get("ChangeOwner");

			if (cmUserId != null && NotificationFactory.getInstance().getNotifyToAddress(cmUserId, "E-Mail")!=null && !NotificationFactory.getInstance().getNotifyToAddress(cmUserId, "E-Mail").trim().equals("")) {
				userIds.add(cmUserId);
			}
			if (coUserId != null && NotificationFactory.getInstance().getNotifyToAddress(coUserId, "E-Mail")!=null && !NotificationFactory.getInstance().getNotifyToAddress(coUserId, "E-Mail").trim().equals("")) {
				userIds.add(coUserId);
			}

		}
			
		logger.log(Level.FINE, "ChangeManagementUtil.getUsersForRoles() returning "+userIds);
		return userIds;
	}
	
	public List<Long> getUsersForRoles(Long changeId, ArrayList<Long> roles, DataObject changeDetailsObj) throws Exception {
		logger.log(Level.FINE, "ChangeManagementUtil.getUsersForRoles() :: changeId : "+changeId+", roles : "+roles+", changeDetailsObj : "+changeDetailsObj);
		
		List<Long> userIds = new ArrayList();
		
		// Get all associated users
		DataObject userRoleDO = cmQUtil.getChangeRoleUserMappingDO(changeId);
		// The role ids are passed as an array, so a row matches if its ROLEID is any of the given
		// roles. An empty roles list matches no mapping rows.
		Criteria critRoles = new Criteria(Column.getColumn("ChangeRoleUserMapping", "ROLEID"), roles.toArray(), 8);
		Iterator itUsers = userRoleDO.getRows("ChangeRoleUserMapping", critRoles);
		
		while (itUsers.hasNext()) {
			Row rowUser = (Row) itUsers.next();
			Long userId = (Long) rowUser.get("USERID");
			
			userIds.add(userId);
		}
		
		
		// Add default users in the list if they are available for the given change
		
		Long crId   = cmAdmin.getRoleID("ChangeRequester");
        Long cmId   = cmAdmin.getRoleID("ChangeManager");
        Long coId   = cmAdmin.getRoleID("ChangeOwner");
		
		// Throws NullPointerException if changeDetailsObj yields no entry for changeId, so the
		// caller must pass details fetched for this same change.
		HashMap<String, Long> cUsers = getCUsers(changeDetailsObj).get(changeId);
		
		// Only one default user is added here, checked in the order requester, manager, owner. If
		// roles holds both the manager and owner role ids, only the change manager is added.
		if(roles.contains(crId) && cUsers.get("ChangeRequester") != null) {
			userIds.add(cUsers.get("ChangeRequester"));
		} else if(roles.contains(cmId) && cUsers.get("ChangeManager") != null) {
			userIds.add(cUsers.get("ChangeManager"));
		} else if(roles.contains(coId) && cUsers.get("ChangeOwner") != null) {
			userIds.add(cUsers.get("ChangeOwner"));
		}

		// CAB -- start
		Long cabId = cmAdmin.getRoleID("CAB");
		if (roles.contains(cabId)) {
			SelectQuery sqCAB = new SelectQueryImpl(new Table("ChangeToCAB"));
			sqCAB.addSelectColumn(Column.getColumn("ChangeToCAB", "USERID"));
			sqCAB.addSelectColumn(Column.getColumn("ChangeToCAB", "CHANGEID"));
			Criteria crCAB = new Criteria(Column.getColumn("ChangeToCAB", "CHANGEID"), changeId, 0);
			sqCAB.setCriteria(crCAB);
			logger.log(Level.FINER, "getcusers() sql::"+RelationalAPI.getInstance().getSelectSQL(sqCAB));
			DataObject dObjCAB = dataAccess.get(sqCAB);
			Iterator<Row> cabRows = dObjCAB.getRows("ChangeToCAB");
			while (cabRows.hasNext()) {
				Row cabRow = cabRows.next();
				Long cabUserId = (Long) cabRow.get("USERID");
				if(cabUserId != null) {
					// A CAB member is added only if not already listed. Users added from the role
					// mapping and the default users above are not deduplicated.
					boolean dummy = userIds.contains(cabUserId)?true:userIds.add(cabUserId);
				}
			}
		}
		// CAB -- End
		
		logger.log(Level.FINE, "ChangeManagementUtil.getUsersForRoles() returning "+userIds);
		return userIds;
	}
	
	/**
	 * History rows are only added to escPipelineObj; this method does not write them to the
	 * database.
	 */
	public boolean sendEscalationNotification(Long changeId, Long escId, Long escalationTime, DataObject changeDetailsObj, DataObject escPipelineObj) throws Exception {
		logger.log(Level.FINE, "ChangeManagemeentUtil.sendEscalationNotification() :: changeId : "+changeId+", escalation id : "+escId);
		
		boolean notified = false;
		
		String notifType = "Change_SLA";
		
		List<Long>toIds  = new ArrayList();
		try {
			
			ArrayList<Long> roles = ChangeSLAUtil.getInstance().getRolesForEsclation(escId);
			toIds = getUsersForEscalation(changeId, roles, changeDetailsObj);
			
			logger.log(Level.FINE, "ChangeManagemeentUtil.sendEscalationNotification() :: Users for sending escalation notifications for change id : "+changeId+", escalation id : "+escId+", recipient user ids : "+toIds);
		
			
			// Returning true with no recipients makes sendAllEscalationNotifications count the
			// pipeline row as handled.
			if(toIds.isEmpty()) {
				logger.log(Level.FINE, "ChangeManagemeentUtil.sendEscalationNotification() :: No users found for sending escalation notifications for change id : "+changeId+" and escalation id : "+escId);
				return true;
			}
			
			// The history row is added first so each diff row can reference its HISTORYID. It is
			// removed below if nobody was notified, so no empty history entry is left.
			Row historyRow = pcUtil.createHistoryRow(changeId, 1L, "UPDATE", "Change");
			escPipelineObj.addRow(historyRow);
			
			HashMap<String, String> additionalParam = new HashMap<>();
			String escLevel = changeSLAUtil.getEscalationLevel(escId).toString();
			String escTime = serviceDeskUtil.getTimeAsString(null, escalationTime, null);
			additionalParam.put("$SLAEscLevel", escLevel);
			additionalParam.put("$SLAEscTime", escTime);
			
			HashMap<Long, Long> userToNotificationIds = cmUtil.notifyUsingTemplate(toIds, changeId, notifType, changeDetailsObj, additionalParam);
			
			for (Long userId : userToNotificationIds.keySet()) {
				Long notId = userToNotificationIds.get(userId);
				
				// A null notification id means this user was not notified, so no diff row is
				// recorded for them.
				if (notId != null) {
					notified = true;
					Row historyDiffRow = pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "SLA_ESC_NOTIF_"+escLevel, null, userId.toString(), "Change");
					escPipelineObj.addRow(historyDiffRow);
				}
			
			}
			
			if (!notified) {
				escPipelineObj.deleteRow(historyRow);
			}
			
			logger.log(Level.FINE, "ChangeManagemeentUtil.sendEscalationNotification() :: Escalation notifications sent for change id "+changeId+" and escalation id "+escId);
			
			return notified;
			
		} catch(Exception e) {
			e.printStackTrace();
			String msg = "Exception while sending mail notification for Change SLA escalation for Escalation Id " + escId + " to User Id " + toIds;
			logger.log(Level.SEVERE, msg);
			return false;
		}
		
	}

	/**
	 * Returns the ID column of the pipeline rows whose escalation notified someone, or had no
	 * recipients at all. Rows whose escalation failed are left out. History rows are added to
	 * escPipelineObj along the way.
	 */
	public List<Long> sendAllEscalationNotifications(DataObject escPipelineObj) throws Exception {
		logger.log(Level.INFO, "ChangeManagementUtil.sendAllEscalationNotifications()");
		
		String escPipelineTable = "ChangeSLAEscPipeline";
		
		// Keeps each change once, in pipeline order, so its details are fetched only once even
		// when it has several escalation rows.
		LinkedHashSet<Long> changeIds = new LinkedHashSet();
		
		Iterator itChange = escPipelineObj.getRows(escPipelineTable);
		
		while (itChange.hasNext()) {
			Row rowChange = (Row) itChange.next();
			Long changeId = (Long) rowChange.get("ITEMID");
			changeIds.add(changeId);
		}
		
		logger.log(Level.INFO, "ChangeManagementUtil.sendAllEscalationNotifications() :: changeIds for sending escalation notification : "+changeIds);
		
        List<Long> escIdsNotifiedSuccessfully = new ArrayList();
        
		
		for (Long changeId : changeIds) {
		
		logger.log(Level.FINE, "ChangeManagementUtil.sendAllEscalationNotifications() :: Sending escalation notifications for change id "+changeId);
	
		DataObject changeDetailsObj = CMSubmission.getInstance().fetchChangeDetailsTable(changeId);
	
		Criteria critChangeId = new Criteria(Column.getColumn(escPipelineTable, "ITEMID"), changeId, 0);
		
		Iterator itEscRow = escPipelineObj.getRows(escPipelineTable, critChangeId);
		
		while (itEscRow.hasNext())	{
			Row rowEsc = (Row) itEscRow.next();
			Long escId = (Long) rowEsc.get("ESCALATIONID"); 
			Long id = (Long) rowEsc.get("ID");
			Long escalationTime = (Long) rowEsc.get("ESCALATIONTIME"); 
				try {
					boolean notified = false;
					notified = cmUtil.sendEscalationNotification(changeId, escId, escalationTime, changeDetailsObj, escPipelineObj);
					if (notified) {
						escIdsNotifiedSuccessfully.add(id);
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "ChangeManagementUtil.sendAllEscalationNotifications() :: Exception while escalating Change-"+changeId+" to escalation-"+escId);
					e.printStackTrace();
				}
		     
		}
		}
		
		return escIdsNotifiedSuccessfully;
	}
    
    /**
     * Selects changes that have an SLA, are not yet overdue, are bounded by escStartTime on
     * scheduled end, and are in neither the Close/Completed nor the Close/Canceled status.
     */
    public void checkAndMarkOverdueForAllChanges(Long escStartTime) throws Exception {
        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.INFO, "ChangeManagementUtil.checkAndMarkOverdueForAllChanges() start : " + new Date(methodStartTime));
        
        Criteria critSLADef = new Criteria(Column.getColumn("ChangeDetails", "SLAID"), null, 1);
        Criteria critNotOverdue = new Criteria(Column.getColumn("ChangeDetails", "ISOVERDUE"), false, 0);
        Criteria critSchEnd = new Criteria(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"), escStartTime, 7);
        
        Long closeCompleted = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Completed");
        Long closeCancelled = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Canceled");
        Criteria critClosed = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCompleted, 0);
        critClosed = critClosed.or((new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCancelled, 0)));
        
        Criteria finalCriteria = critSLADef.and(critNotOverdue).and(critSchEnd).and(critClosed.negate());
        
        DataObject changeDetails = cmQUtil.getAllChangeDO(finalCriteria);
        
        checkForOverdue(changeDetails, null, escStartTime);
        
        // Writes back whatever checkForOverdue changed in changeDetails. Without this call nothing
        // is persisted.
        dataAccess.update(changeDetails);
        
        logger.log(Level.INFO, "ChangeManagementUtil.checkAndMarkOverdueForAllChanges() end : " + new Date(System.currentTimeMillis()) +
                "\nDuration for ChangeManagementUtil.checkAndMarkOverdueForAllChanges() : " + (System.currentTimeMillis() - methodStartTime));
    }

    public void clearClosedChangesFromPipeline() throws Exception {
        logger.log(Level.INFO, "ChangeManagementUtil.clearClosedChangesFromPipeline() method start");
        try {
            Long closeCompleted = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Completed");
            Long closeCancelled = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Canceled");

            SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeSLAEscPipeline"));
            sq.addSelectColumn(Column.getColumn("ChangeSLAEscPipeline", "*"));
            sq.addJoin(
                    new Join("ChangeSLAEscPipeline",
                            "ChangeDetails",
                            new Criteria(new Column("ChangeSLAEscPipeline", "ITEMID"), new Column("ChangeDetails", "CHANGEID"), 0),
                            2
                    )
            );

            //Closed changes
            Criteria closed = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCompleted, 0);
            closed = closed.or((new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCancelled, 0)));

            // Only pipeline rows whose change is in the Close stage as Completed or Canceled are
            // fetched.
            sq.setCriteria(closed);

            logger.log(Level.FINE, "ChangeManagementUtil.clearClosedChangesFromPipeline() :: Query for getting closed changes pipeline rows : " + RelationalAPI.getInstance().getSelectSQL(sq));

            DataObject dataObject = DataAccessUtil.getInstance().get(sq);
            // Remove the fetched pipeline rows whose ITEMID is not -100
            dataObject.deleteRows("ChangeSLAEscPipeline", new Criteria(new Column("ChangeSLAEscPipeline", "ITEMID"), Integer.valueOf(-100), 1));
            logger.log(Level.INFO, "ChangeManagementUtil.clearClosedChangesFromPipeline() :: dataObject (with delete rows operation) : " + dataObject);

            // Persists the deletes. Rows with ITEMID -100 stay in the pipeline.
            DataAccessUtil.getInstance().update(dataObject);
           } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while clearing closed changes in escalation pipeline : ");
            e.printStackTrace();
            // The exception is rethrown after logging, so the caller sees the failure and nothing
            // is partly persisted by this method.
            throw e;
        }
        logger.log(Level.INFO, "ChangeManagementUtil.clearClosedChangesFromPipeline() :: method end");
    }
}
