package com.adventnet.servicedesk.change;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangeManagementUtil {

    private static ChangeAdminUtil cmAdmin = null;
    private static Logger logger = Logger.getLogger(ChangeManagementUtil.class.getName());
    private ProblemAndChangeUtil pcUtil = null;
    public static ThreadLocal<HashMap> thLocalRef = new ThreadLocal<>();
    public static CMQueryUtil cmQUtil = null;

    private static ChangeSLAUtil changeSLAUtil = null;
    private static SLAUtil slaUtil = null;

    /**
     * Applies SLA for the changes, based on the criteria and sets the scheduled end time. Completed or canceled
     * changes are returned unmodified.
     * @param changeDO change details
     * @param hasSLAFieldsChanged true, if fields used to match the SLA have changed, else false
     * @param hasSSTChanged true, if the scheduled start time has changed, else false
     * @param hasSETChanged true, if the scheduled end time has changed, else false
     * @param hasSiteChanged true, if the request site has changed, else false
     * @param currentSLA current SLA of the changes
     * @return changedata object with modified values
     * @throws Exception 
     */
    public DataObject applySLAForChange(DataObject changeDO, Boolean hasSLAFieldsChanged, Boolean hasSSTChanged, Boolean hasSETChanged, Boolean hasSiteChanged, Long currentSLA) throws Exception {

        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.FINE, "applySLAForChange() start : {0}", methodStartTime);

        Row changeRow = changeDO.getRow("ChangeDetails");

        Long closeCompleted = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Completed");
        Long closeCancelled = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Canceled");
        boolean completed = changeRow.get("WFSTATUSID").equals(closeCompleted);
        boolean cancelled = changeRow.get("WFSTATUSID").equals(closeCancelled);
        logger.log(Level.FINE, "Status id : " + changeRow.get("WFSTATUSID") + " closeCompletedId : " + closeCompleted + " closeCancelled : " + closeCancelled);

        // apply SLA only if status is neither completed nor canceled 
        if (completed || cancelled) {
            // A closed change returns before any history row is created, and nothing is written to
            // the database.
            return changeDO;
        }

        boolean hasSLAChanged = false;
        // create histroy row, we might be updating sla & scheduled end time (diff tables) in this method
        Row historyRow = pcUtil.createHistoryRow((Long) changeRow.get("CHANGEID"), 1L, "UPDATE", "Change");
        Object hisId = historyRow.get("HISTORYID");
        changeDO.addRow(historyRow);

        // check if the SLA is changed
        if (hasSLAFieldsChanged) {
            logger.log(Level.FINE, "applySLAForChange() : hasSLAFieldsChanged : {0}. Match and set new SLA", hasSLAFieldsChanged);
            Long newSLA = getMatchingSLA(changeDO);
            // The SLA counts as changed when both ids are present and differ, or when exactly one
            // of them is null. Both null means no change. For example, current 5 and new null
            // gives changed, and the diff is recorded as "5" to "".
            if (((currentSLA != null && newSLA != null && !currentSLA.equals(newSLA)) || (currentSLA != null && newSLA == null) || (newSLA != null && currentSLA == null))) {
                hasSLAChanged = true;

                //set the new SLA id and update ChangeDetails object
                String currentSLAStr = null;
                String newSLAStr = null;
                if (currentSLA == null) {
                    currentSLAStr = "";
                } else {
                    currentSLAStr = currentSLA.toString();
                }

                if (newSLA == null) {
                    newSLAStr = "";
                } else {
                    newSLAStr = newSLA.toString();
                }

                // The row is updated in place, so setScheduledEndTimeBySLA and the escalation step
                // below see the new SLA.
                changeRow.set("SLAID", newSLA);
                changeDO.updateRow(changeRow);
                changeDO.addRow(pcUtil.createHistoryDiffRow(hisId, "SLAID", currentSLAStr, newSLAStr, "Change"));
            }
        }

        // The end time is recomputed only for an SLA, start time or site change. A change to the
        // end time alone keeps the given end time and only reaches the escalation step below.
        if (hasSLAChanged || hasSSTChanged || hasSiteChanged) {
            logger.log(Level.FINE, "applySLAForChange() : hasSLAChanged : {0}, hasSSTChanged : {1}, hasSiteChanged {2}. Calculate and set new SET.", new Object[]{hasSLAChanged, hasSSTChanged, hasSiteChanged});
            // The old SLA is passed as previousSLA because changeRow already holds the new SLA
            // from line 93. That lets the end time be reset when the old SLA defined a due time
            // and the new one does not.
            setScheduledEndTimeBySLA(changeRow, changeDO, currentSLA, hisId);
        }

        /**
         * If any of the above values has been changed, then the escalation time needs to be re calculated, irrespective of
         * whether an escalation exists or not already (since new escalations might be added/ new escalation with the same id
         * can be updated)
         */
        if (hasSLAChanged || hasSSTChanged || hasSETChanged || hasSiteChanged) {
            logger.log(Level.FINE, "applySLAForChange() : hasSLAChanged : {0}, hasSSTChanged : {1}, hasSETChanged : {2}, hasSiteChanged {3}. Calculate new escalations.", new Object[]{hasSLAChanged, hasSSTChanged, hasSETChanged, hasSiteChanged});
            ArrayList<Row> rows = new ArrayList<Row>();
            rows.add(changeRow);

            ArrayList<Long> changeIds = new ArrayList<Long>();
            // Only a Long id is added. Otherwise the list is empty and no pending escalations are
            // cleared, while new ones are still populated.
            if (changeRow.get("CHANGEID") instanceof Long) {
                changeIds.add((Long) changeRow.get("CHANGEID"));
            }

            HashMap changeToEsc = calculateEscalationsBySLA(rows);
            // Pending escalations for this change are cleared before the new ones are populated,
            // so none computed from the old SLA or times remain. Swapping these two calls would
            // wipe the fresh ones.
            slaUtil.clearEscalationsInPipeleine(changeIds, "Change");
            slaUtil.populateEscalations(changeToEsc, "Change");

            //If the current time is greater than the new schedueled end time then the isOverDue flag need to be set as true in ChangeDetails. 
            checkForOverdue(changeDO, hisId, System.currentTimeMillis());
        }

        // if nothing was modified in history, remove that row (if the history diff row does not exists)
        if (changeDO.getRow("ChangeHistoryDiff", new Criteria(new Column("ChangeHistoryDiff", "HISTORYID"), hisId, 0)) == null) {
            changeDO.deleteRow(historyRow);
        }

        logger.log(Level.FINE, "applySLAForChange() : dataObject to be updated in DB : {0}", changeDO);
        // All the collected row changes, including history and diff rows, are written in one
        // update. The returned object replaces changeDO.
        changeDO = ResourcesUtil.getInstance().update(changeDO);
        logger.log(Level.FINE, "applySLAForChange() end : {0}\nDuration for applySLAForChange() : {1}", new Object[]{System.currentTimeMillis(), (System.currentTimeMillis() - methodStartTime)});
        return changeDO;
    }

    /**
     * sets the scheduled end time based on the sla
     * @param changeRow The current detail to be updated in ChangeDetails table
     * @param dObj The dataobject to update
     * @param previousSLA The previous The SLA of the change
     * @param hisId The history id to be updated in history table
     * @throws java.lang.Exception
     */
    private void setScheduledEndTimeBySLA(Row changeRow, DataObject dObj, Long previousSLA, Object hisId) throws Exception {
        logger.log(Level.FINE, "setScheduledEndTimeBySLA() : changeRow : {0} dObj : {1}previousSLA : {2} hisId : {3}", new Object[]{changeRow, dObj, previousSLA, hisId});
        String scheduledEndTimeStr = "";
        if (changeRow == null || dObj == null) {
            return;
        }

        Long slaId = (Long) changeRow.get("SLAID");
        Long siteId = (Long) changeRow.get("SITEID");
        Long scheduledStartTime = (Long) changeRow.get("SCHEDULEDSTARTTIME");
        Long scheduledEndTime = (Long) changeRow.get("SCHEDULEDENDTIME");
        if (scheduledEndTime != null) {
            scheduledEndTimeStr = scheduledEndTime.toString();
        }

        // Without a start time there is no base to compute the end time from, so the row is left
        // as it is. Zero is treated as unset.
        if (scheduledStartTime == null || scheduledStartTime == 0L) {
            logger.log(Level.FINE, "setScheduledEndTimeBySLA() : scheduledStartTime : {0}. returning.", scheduledStartTime);
            return;
        }
        Boolean dueDefined = changeSLAUtil.getIsDueTimeDefined(slaId);
        logger.log(Level.FINE, "setScheduledEndTimeBySLA() : slaId : {0} dueDefined : {1}", new Object[]{slaId, dueDefined});
        // If the new SLA defines a due time, the end time becomes the start time plus the agreed
        // time. The SLA's override flag is passed to findTime.
        if (dueDefined) {
            Long dueTime = calculateScheduledEndTime(scheduledStartTime, slaId, siteId);
            logger.log(Level.FINE, "setScheduledEndTimeBySLA() : calculated dueTime : {0}", dueTime);
            changeRow.set("SCHEDULEDENDTIME", dueTime);
            dObj.addRow(pcUtil.createHistoryDiffRow(hisId, "SCHEDULEDENDTIME", scheduledEndTimeStr, dueTime.toString(), "Change"));
        } else {
            Boolean prevSLADueDefined = changeSLAUtil.getIsDueTimeDefined(previousSLA);
            logger.log(Level.FINE, "setScheduledEndTimeBySLA() : previousSLAId : {0} prevSLADueDefined : {1}", new Object[]{previousSLA, prevSLADueDefined});
            // The end time is cleared only when the previous SLA had driven it. An end time under
            // an SLA with no due time, and no due time before, is left untouched.
            if (prevSLADueDefined) {
                // 0 stands for no end time, and the history records it as an empty string.
                changeRow.set("SCHEDULEDENDTIME", 0L);
                logger.log(Level.FINE, "setScheduledEndTimeBySLA() : scheduled end time reset");
                dObj.addRow(pcUtil.createHistoryDiffRow(hisId, "SCHEDULEDENDTIME", scheduledEndTimeStr, "", "Change"));
            }
        }
        dObj.updateRow(changeRow);
    }

    /**
     * Checks whether the change is overdue or not as per the new scheduled end time and updates the isOverDue field in ChangeDetails table.
     * @param dObj
     * @param hisId
     * @param currentTime
     * @throws Exception
     */
    public void checkForOverdue(DataObject dObj, Object hisId, Long currentTime) throws Exception {
        logger.log(Level.INFO, "checkForOverdue() start :: dObj : {0} currentTime : {1}", new Object[]{dObj, currentTime});
        Iterator<Row> rows = dObj.getRows("ChangeDetails");
        while (rows.hasNext()) {
            Row changeRow = rows.next();
            Long slaId = (Long) changeRow.get("SLAID");
            Long changeId = (Long) changeRow.get("CHANGEID");
            Long set = (Long) changeRow.get("SCHEDULEDENDTIME");
            Long sst = (Long) changeRow.get("SCHEDULEDSTARTTIME");
            Boolean isOverDue = (Boolean) changeRow.get("ISOVERDUE");
            Boolean newOverDue = false;
            // A change without an SLA gets null, not false. It is overdue only when the end time
            // is set, nonzero and earlier than currentTime. For example, an end time of 1000 with
            // current time 2000 gives true.
            if (slaId == null) {
                newOverDue = null;
            } else if (slaId != null && set != null && !set.equals(0L) && set < currentTime) {
                newOverDue = true;
            }
            if (newOverDue != isOverDue) {
                changeRow.set("ISOVERDUE", newOverDue);
                Object tempHisId = null;
                // Without a shared history id, every row whose flag changes gets its own new
                // history row.
                if (hisId == null) {
                    Row hisRow = pcUtil.createHistoryRow(changeId, 1L, "UPDATE", "Change");
                    dObj.addRow(hisRow);
                    tempHisId = hisRow.get("HISTORYID");
                } else {
                    tempHisId = hisId;
                }
                dObj.addRow(pcUtil.createHistoryDiffRow(tempHisId, "ISOVERDUE", isOverDue == null ? null : isOverDue.toString(), newOverDue == null ? null : newOverDue.toString(), "Change"));
                dObj.updateRow(changeRow);
            }
            logger.log(Level.INFO, "checkForOverdue() end :: dObj(updated with new overdue) : {0}", dObj);
        }
    }

    /**
     * Returns a map of change IDs and its corresponded set of escalation IDs and their time.
     * @param changeRows
     * @return HashMap
     * @throws Exception
     */
    public HashMap calculateEscalationsBySLA(ArrayList<Row> changeRows) throws Exception {
        HashMap changeToEsc = new HashMap();
        Iterator<Row> changeRowItr = changeRows.iterator();

        while (changeRowItr.hasNext()) {
            Row changeRow = changeRowItr.next();
            Long scheduledStartTime = (Long) changeRow.get("SCHEDULEDSTARTTIME");
            Long scheduledEndTime = (Long) changeRow.get("SCHEDULEDENDTIME");
            Long siteId = (Long) changeRow.get("SITEID");
            Long slaId = (Long) changeRow.get("SLAID");
            Long chId = (Long) changeRow.get("CHANGEID");

            logger.log(Level.INFO, "calculateEscalationsBySLA() :  for change ({0}), changeRow : {1} scheduledStartTime : {2}scheduledEndTime : {3}siteId : {4}slaId : {5}", new Object[]{chId, changeRow, scheduledStartTime, scheduledEndTime, siteId, slaId});
            // A change without a start time, an end time or an SLA is skipped entirely. It gets no
            // entry in the returned map, not an empty list. Zero counts as unset.
            if (scheduledStartTime == null || scheduledEndTime == null || scheduledStartTime == 0 || scheduledEndTime == 0 || slaId == null) {
                logger.log(Level.FINE, "calculateEscalationsBySLA() :  for change ({0}), continue to next change row.", chId);
                continue;
            }
            ArrayList escalations = new ArrayList();
            HashMap<String, Long> escalationMap = null;
            Long id;
            Long level;
            Long days;
            Long hours;
            Long minutes;
            Long percentage;
            Long escTime = null;
            boolean isDueDefined = changeSLAUtil.getIsDueTimeDefined(slaId);
            boolean overrideOH = (Boolean) changeSLAUtil.getAgreedTimeDetails(slaId).get("overrideOH");
            Long durationOfChange = null;
            logger.log(Level.FINE, "calculateEscalationsBySLA() :  for change ({0}), isDueDefined : {1} overrideOH : {2}", new Object[]{chId, isDueDefined, overrideOH});
            Iterator escItr = changeSLAUtil.getEscalations(slaId).iterator();
            if (!isDueDefined) {
                // The duration is needed only when escalations are percentage-based, so it stays
                // null when a due time is defined.
                durationOfChange = slaUtil.getTimeDuration(scheduledStartTime, scheduledEndTime, siteId, overrideOH, overrideOH, overrideOH);
                logger.log(Level.INFO, "calculateEscalationsBySLA() : for change ({0}), calculated duration of change : {1}", new Object[]{chId, durationOfChange});
            }

            while (escItr.hasNext()) {
                HashMap escalation = (HashMap) escItr.next();
                logger.log(Level.FINE, "calculateEscalationsBySLA() : for change ({0}), for each escalation, escalation : {1}", new Object[]{chId, escalation});
                id = (Long) escalation.get("id");
                level = (Long) escalation.get("level");
                days = (Long) escalation.get("days");
                hours = (Long) escalation.get("hours");
                minutes = (Long) escalation.get("minutes");
                percentage = (Long) escalation.get("percentage");
                escTime = null;

                // if due defined, calculating the escalation time from scheduled end time (sla due time) 
                if (isDueDefined) {
                    // With a due time, the days, hours and minutes of each escalation are offsets
                    // from the scheduled end time, which is the SLA due time.
                    escTime = slaUtil.findTime(scheduledEndTime, days, hours, minutes, siteId, overrideOH, overrideOH, overrideOH);
                } else {
                    // Without a due time, each escalation fires after a percentage of the change's
                    // own duration, measured from the start time. For example, a duration of
                    // 36,000,000 ms at 50 gives an offset of 18,000,000 ms. Multiplying before
                    // dividing keeps precision, and the long division truncates.
                    escTime = slaUtil.findTime(scheduledStartTime, durationOfChange * percentage / 100, siteId, overrideOH, overrideOH, overrideOH);
                }
                // Adding the escalation id and its time to the ArrayList
                escalationMap = new HashMap<String, Long>();
                escalationMap.put("id", id);
                escalationMap.put("escalationTime", escTime);
                escalations.add(escalationMap);
                logger.log(Level.INFO, "calculateEscalationsBySLA() :for change ({0}), for escalation({1}), calculated escalationMap : {2}", new Object[]{chId, id, escalationMap});
            }
            // Adding the arrayList to the changeToEsc Hashmap
            changeToEsc.put(chId, escalations);
        }
        return changeToEsc;
    }

    /**
     * Returns the id of the first active SLA whose criteria matches the change, or null if none matches.
     */
    public Long getMatchingSLA(DataObject dataObject) throws Exception {

        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.FINE, "getMatchingSLA() start : {0}", methodStartTime);
        logger.log(Level.FINE, "getMatchingSLA() : dataObject : {0}", dataObject);
        Row changeRow = dataObject.getRow("ChangeDetails");
        logger.log(Level.FINE, "getMatchingSLA() changeRow at the beginning : {0}", changeRow);

        Long currSLAId = (Long) changeRow.get("SLAID");

        // get siteid on whose basis, the SLA to be calculated
        Long siteId = null;
        if (siteId == null) {
            siteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
        }

        Criteria crit;
        boolean matchFound = false;
        Long newSLAId = null;
        LinkedHashMap slaVsConditionIdMap = changeSLAUtil.getActiveSlaConditionIdMap(siteId);
        // The map keeps the order of the active SLAs, so the first SLA whose criteria match wins
        // and later matches are never checked.
        Iterator slaItr = slaVsConditionIdMap.keySet().iterator();
        while (slaItr.hasNext()) {
            Long slaId = (Long) slaItr.next();
            Long conditionQueryId = (Long) slaVsConditionIdMap.get(slaId);
            // Each SLA's conditions are stored as a select query. Only its criteria are used,
            // evaluated against the in-memory DataObject.
            crit = QueryUtil.getSelectQuery(conditionQueryId).getCriteria();
            logger.log(Level.FINE, "getMatchingSLA() : for each active sla in order -> slaId : {0}. criteria : {1}", new Object[]{slaId, crit});
            matchFound = WorkOrderUtil.getInstance().matches(dataObject, crit);
            if (matchFound) {
                newSLAId = slaId;
                logger.log(Level.FINE, "getMatchingSLA() : matched SLA id : {0}", newSLAId);
                break;
            }
        }
    
        logger.log(Level.FINE, "getMatchingSLA() end : {0}\nDuration for getMatchingSLA() : {1}", new Object[]{System.currentTimeMillis(), (System.currentTimeMillis() - methodStartTime)});
        return newSLAId;
    }

    /**
     * The agreed days, hours and minutes are added to the start time. The SLA's override flag is
     * passed to findTime.
     */
    public Long calculateScheduledEndTime(Long scheduledStartTime, Long slaId, Long siteId) throws Exception {

        HashMap agreedTimeMap = changeSLAUtil.getAgreedTimeDetails(slaId);
        logger.log(Level.FINE, "calculateScheduledEndTime() : agreedTime for this sla : {0}", agreedTimeMap);

        return slaUtil.findTime(scheduledStartTime, (Long) agreedTimeMap.get("days"), (Long) agreedTimeMap.get("hours"), (Long) agreedTimeMap.get("minutes"), siteId, (Boolean) agreedTimeMap.get("overrideOH"), (Boolean) agreedTimeMap.get("overrideOH"), (Boolean) agreedTimeMap.get("overrideOH"));
    }

    public void updateApprovalDetails(DataObject changeDO, Row changeRow, boolean isPreApprovalReset) throws Exception {

        //Assigning initial approval status
        Long appStg = cmAdmin.getStageId("Approval");
        Long appSts = cmAdmin.getApprovedStatusId(appStg);
        Long rejSts = cmAdmin.getStatusId(appStg, "Rejected");

        Long stgId = (Long) changeRow.get("WFSTAGEID");
        Long stsId = (Long) changeRow.get("WFSTATUSID");

        logger.log(Level.INFO, "updateApprovalDetails() :: current stage id : {0}, current status id : {1} ,isPreApprovalReset : {2}", new Object[]{stgId, stsId, isPreApprovalReset});

        Long approvalStatusId = (Long) changeRow.get("APPR_STATUSID");

        //Initializing Approval Status id as 1 if Approval status id is null
        if (approvalStatusId == null) {
            approvalStatusId = 1L;
        }

        //Setting Approval status id as 2 if the change is moved to the approved status
        if ((stgId != null && stsId != null) && appStg.equals(stgId) && appSts.equals(stsId)) {
            approvalStatusId = 2L;
        } //Setting Approval status id as 3 if the change is moved to the rejected status
        else if ((stgId != null && stsId != null) && appStg.equals(stgId) && rejSts.equals(stsId)) {
            approvalStatusId = 3L;
        } else {
            // Setting Approval status id as 2 if the change type is pre-approved
            Long changeTypeId = (Long) changeRow.get("CHANGETYPEID");
            logger.log(Level.INFO, "updateApprovalDetails() :: changeTypeId : {0}", changeTypeId);
            if (isChangePreApproved(changeTypeId)) {
                approvalStatusId = 2L;
            } //Setting Approval status id as 1 in the submission, planning and approval stages and
            //if isPreApprovalReset is true(when the change updates its type to be non pre-approved change)
            else {
                Long submnId = cmAdmin.getStageId("Submission");
                Long plngId = cmAdmin.getStageId("Planning");
                logger.log(Level.INFO, "The current Stage: {0}", stgId);
                // Outside the submission, planning and approval stages, and without a reset, the
                // stored approval status is kept, or 1 if it was null.
                if (stgId.equals(submnId) || stgId.equals(plngId) || stgId.equals(appStg) || isPreApprovalReset) {
                    approvalStatusId = 1L;
                }
            }
        }
        logger.log(Level.INFO, "updateApprovalDetails() :: approval status set as : {0}", approvalStatusId);
        changeRow.set("APPR_STATUSID", approvalStatusId);
        changeDO.updateRow(changeRow);

    }

    /**
     * Returns the notification details map stored in the ThreadLocal variable
     *
     * @return java.util.LinkedHashMap
     * @throws java.lang.Exception
     */
    public LinkedHashMap getNotificationDetailsFromThreadLocal() throws Exception {
        // This returns null both when no map is bound to the current thread and when the map has
        // no notification details.
        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl != null) {
            LinkedHashMap ndMap = (LinkedHashMap) hMapLcl.get("notificationDetails");
            if (ndMap != null) {
                return ndMap;
            }
        }
        return null;
    }

    /**
     * Sets the notification details map into the ThreadLocal variable thLocalRef
     *
     * @param ndMap java.util.LinkedHashMap
     * @throws java.lang.Exception
     */
    public void setNotificationDetailsInThreadLocal(LinkedHashMap ndMap) throws Exception {
        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl == null) {
            hMapLcl = new HashMap();
            // The map is created on the first set and stays bound to this thread until thLocalRef
            // is cleared or replaced.
            thLocalRef.set(hMapLcl);
        }
        hMapLcl.put("notificationDetails", ndMap);
    }
    
    /**
     * Returns the changeId and the corresponding Change users (requester, change manager and change owner) map.
     *
     * @param changeDetailsObj com.adventnet.persistence.DataObject
     * @throws java.lang.Exception
     * @return Map
     */

    public HashMap<Long, HashMap<String, Long>> getCUsers(DataObject changeDetailsObj) throws Exception {
    	logger.log(Level.FINE,"ChangeManagementUtil.getCUsers() called");
    	HashMap<Long, HashMap<String, Long>> cUsersMap = new HashMap<Long, HashMap<String, Long>>();
    	Iterator it = changeDetailsObj.getRows("ChangeDetails");
    	 
    	while(it.hasNext()){
    	Row row = (Row) it.next();

    	HashMap<String,Long> cUsers = new HashMap<String,Long>();
    	cUsers.put("ChangeRequester", (Long) row.get("INITIATORID"));
    	cUsers.put("ChangeManager", (Long) row.get("CHANGEMANAGERID"));
    	cUsers.put("ChangeOwner", (Long) row.get("TECHNICIANID"));
    	Long changeId = (Long) row.get("CHANGEID");
    	// If a change id repeats, the later row overwrites the earlier entry. User ids that are
    	// null are stored as null.
    	cUsersMap.put(changeId, cUsers); 
    	}
    	 
    	logger.log(Level.FINE,"ChangeManagementUtil.getCUsers() returning " + cUsersMap);
    	return cUsersMap;
    }

    /**
     * Returns the CM, CO and CR display names as a map; an empty map if they could not be fetched
     *
     * @return Map
     */
    public Map getCMCOCRDisplayNames() {
        Map cmcrcoMap = new HashMap();
        try {
            // On an exception the empty map created above is returned. Otherwise whatever cmQUtil
            // returns is passed through unchanged.
            cmcrcoMap = cmQUtil.getCMCOCRDisplayNames();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cmcrcoMap;
    }
}
