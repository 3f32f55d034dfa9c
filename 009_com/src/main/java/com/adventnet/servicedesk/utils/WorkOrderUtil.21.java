package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil {

    private HdServiceDeskUtil sdUtil = null;
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    public Boolean handleSLACalculations(DataObject woDO, Row woRow, Row wosRow, WorkOrderForm updateForm, Long dueByTime_Old, Long frDueByTime_Old, Boolean isSiteChanged, Long oldSiteID, Long requestSite, Boolean isBulkEdit) throws Exception {
        Boolean isDueByTimeChanged = false;

        Long dueByTimeStr_long = 0L;
        Long frDueByTimeStr_long = 0L;
        String dueByTimeStr = updateForm.getDueByDate();
        String frDueByTimeStr = updateForm.getFrDueByDate();

        // Read before getSLAID runs, so the old SLAID survives the lookup. The new SLA and due
        // times are read from the DataObject that getSLAID returns.
        Long slaID_Old = (Long) woRow.get("SLAID");	//Getting the old SLA Id from the current DO before updating
        DataObject woDOCloned = (DataObject) woDO.clone();
        woDOCloned = getSLAID(woDOCloned);

        Row woCRowNew = woDOCloned.getFirstRow("WorkOrder");
        Long dueByTime_New = (Long) woCRowNew.get("DUEBYTIME");
        Long frDueByTime_New = (Long) woCRowNew.get("FR_DUETIME");
        Long slaID_New = (Long) woCRowNew.get("SLAID");
        if (!isBulkEdit) {
            if ((dueByTimeStr != null) && (!dueByTimeStr.equals(""))) {
                // Outside bulk edit, empty or null form dates leave the value at 0, and 0 means
                // "not set" in the tests below.
                dueByTimeStr_long = new Long(DateTime.dateInLong(dueByTimeStr));
            }
            if ((frDueByTimeStr != null) && (!frDueByTimeStr.equals(""))) {
                frDueByTimeStr_long = new Long(DateTime.dateInLong(frDueByTimeStr));
            }
        }

        Long dueByTime = null;
        //Get the start and end of the day of the old due by time
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dueByTime_Old);
        int date = cal.get(Calendar.DATE);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        GregorianCalendar gcal = new GregorianCalendar();
        // set() leaves MILLISECOND at the instance's current value, so dayStart and dayEnd carry
        // stray milliseconds. Every comparison against them divides by 1000, which drops those
        // milliseconds.
        gcal.set(year, month, date, 0, 0, 0);
        Long dayStart = new Long(gcal.getTimeInMillis());

        gcal.set(year, month, date, 23, 59, 59);
        Long dayEnd = new Long(gcal.getTimeInMillis());
        // Minute precision means two times that differ only in seconds, such as 10:30:15 and
        // 10:30:45, format alike. That clears the check flag, and the form value is then ignored.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, HH:mm");
        //Compare the due by times from the form at minute precision to decide whether the form value is to be used

        boolean checkDueBytime = true;
        boolean checkFrDueBytime = true;
        // The flag is only decided when both the form value and its changed counterpart are
        // non-empty. Otherwise it stays true and the form value is judged only by the test below.
        if ((updateForm.getDueByDate() != null && !"".equals(updateForm.getDueByDate())) && ((updateForm.getDueByDateChanged() != null && !"".equals(updateForm.getDueByDateChanged())))) {
            Long dueByTimeForm = Long.parseLong(updateForm.getDueByDate());
            Long dueByTime_Changed = Long.parseLong(updateForm.getDueByDateChanged());
            String dueByTimeForm_Date = sdf.format(dueByTimeForm);
            String dueByTime_Changed_Date = sdf.format(dueByTime_Changed);
            if (!dueByTimeForm_Date.equals(dueByTime_Changed_Date)) {
                checkDueBytime = true;
            } else {
                checkDueBytime = false;
            }
        }
        if ((updateForm.getFrDueByDate() != null && !"".equals(updateForm.getFrDueByDate())) && ((updateForm.getFrDueByDateChanged() != null && !"".equals(updateForm.getFrDueByDateChanged())))) {
            Long frDueByTimeForm = Long.parseLong(updateForm.getFrDueByDate());
            Long frDueByTime_Changed = Long.parseLong(updateForm.getFrDueByDateChanged());
            String frDueByTimeForm_Date = sdf.format(frDueByTimeForm);
            String frDueByTime_Changed_Date = sdf.format(frDueByTime_Changed);
            if (!frDueByTimeForm_Date.equals(frDueByTime_Changed_Date)) {
                checkFrDueBytime = true;
            } else {
                checkFrDueBytime = false;
            }
        }

        Long frDueByTime = null;
        if (!isBulkEdit) {
            // The form value wins only when it is set, differs from the old due time at second
            // precision and passes the minute check. Failing any of these falls through to the SLA
            // test.
            if (dueByTimeStr_long != 0 && (dueByTimeStr_long / 1000 != dueByTime_Old / 1000) && checkDueBytime) {
                dueByTime = dueByTimeStr_long;
                //Check whether due by time is set outside the day of the old due by time
                if (!(dueByTimeStr_long / 1000 > dayStart / 1000 && dueByTimeStr_long / 1000 < dayEnd / 1000)) {
                    isDueByTimeChanged = true;
                }
            } else if ((slaID_Old == null && (slaID_New != null)) || (slaID_Old != null && (slaID_New == null)) || (slaID_Old != null && slaID_New != null && slaID_Old.intValue() != slaID_New.intValue())) {
                //In case of SLA changed, the due by time will be changed only if new Due by time is not changed(No due by time modified in form)
                dueByTime = dueByTime_New;//Due by time will be set only if sla is changed.
                //Check whether due by time is set outside the day of the old due by time
                if (!(dueByTime_New / 1000 > dayStart / 1000 && dueByTime_New / 1000 < dayEnd / 1000)) {
                    isDueByTimeChanged = true;
                }
            } else {
                if (isSiteChanged && checkForSiteChange(oldSiteID, requestSite)) {
                    dueByTime = dueByTime_New;
                } else {
                    dueByTime = dueByTime_Old;//DueByTime will be set to the previous one if dueByTime is not changed manually and sla is not changed also.
                }
            }
            if (frDueByTimeStr_long != 0 && (frDueByTimeStr_long / 1000 != frDueByTime_Old / 1000) && checkFrDueBytime) {
                frDueByTime = frDueByTimeStr_long;
            } else if ((slaID_Old == null && (slaID_New != null)) || (slaID_Old != null && (slaID_New == null)) || (slaID_Old != null && slaID_New != null && slaID_Old.intValue() != slaID_New.intValue())) {//In case of SLA changed, the firstresponsetime due by time will be changed only if new Due by time is not changed(No F_due by time modified in form)
                frDueByTime = frDueByTime_New;
            } else {
                frDueByTime = frDueByTime_Old;
            }
        } else {
            // In bulk edit an SLA change always reports a due-by change, even when the new time
            // falls on the same day. Form dates are never parsed in this mode.
            if ((slaID_Old == null && (slaID_New != null)) || (slaID_Old != null && (slaID_New == null)) || (slaID_Old != null && slaID_New != null && slaID_Old.intValue() != slaID_New.intValue()) /* Bulk edit - change only if the SLA's are different */) {
                dueByTime = dueByTime_New;//Due by time will be set only if  sla is changed.
                frDueByTime = frDueByTime_New;
                isDueByTimeChanged = true;
            } else {
                if (isSiteChanged && checkForSiteChange(oldSiteID, requestSite)) {
                    dueByTime = dueByTime_New;
                    frDueByTime = frDueByTime_New;
                } else {
                    dueByTime = dueByTime_Old;//DueByTime will be set to the previous one if dueByTime is not changed manually and sla is not changed also.
                    frDueByTime = frDueByTime_Old;
                }
            }
        }

        //Compare with the old one . Because there may be case where the DO is referred here with new sla values and in that time the due by time is reset.So to prevent that, we are checking it again.
        if (dueByTime != null && dueByTime.longValue() != dueByTime_Old.longValue()) {
            woRow.set("DUEBYTIME", dueByTime);
            boolean isOverdue = false;
            // A due time of 0 or less means no due time, so it is never overdue. A future or
            // absent due time also clears the escalation flag.
            if (dueByTime > System.currentTimeMillis() || dueByTime <= 0) {
                wosRow.set("ISOVERDUE", Boolean.FALSE);
                wosRow.set("ISESCALATED", Boolean.FALSE);
            } else {
                if (dueByTime > 0) {
                    wosRow.set("ISOVERDUE", Boolean.TRUE);
                    isOverdue = true;
                }
            }

            // Once the request is completed, overdue is judged against the completion time instead
            // of the current time. This overrides the result above.
            Long completedTime = (Long) woRow.get("COMPLETEDTIME");
            if (completedTime != null && completedTime != 0) {
                if (dueByTime > completedTime.longValue()) {
                    wosRow.set("ISOVERDUE", Boolean.FALSE);
                } else {
                    wosRow.set("ISOVERDUE", Boolean.TRUE);
                    isOverdue = true;
                }
            }

            woDO.updateRow(wosRow);
            woDO.updateRow(woRow);

            Long statusFromDo = (Long) wosRow.get("STATUSID");

            // On-hold time is only adjusted when the current status both stops the clock and is
            // pending. It receives the overdue result computed above.
            if (sdUtil.getStatusStopClock(statusFromDo) && sdUtil.getIsPending(statusFromDo)) {
                handleOnHoldTimeForSlaChange((Long) woRow.get("WORKORDERID"), isOverdue);
            }
        }
        if (frDueByTime != null && frDueByTime.longValue() != frDueByTime_Old.longValue()) {
            woRow.set("FR_DUETIME", frDueByTime);
            // DUEBYTIME is rewritten with the value chosen above, which is either the one already
            // set or the old due time.
            woRow.set("DUEBYTIME", dueByTime);
            Long respondedTime1 = (Long) woRow.get("RESPONDEDTIME");
            // First response is overdue when the response came after its due time, or when there
            // is no response yet and the due time has passed. A due time of 0 or less is never
            // overdue.
            if (frDueByTime > 0 && (frDueByTime < respondedTime1 || (respondedTime1 <= 0 && frDueByTime < System.currentTimeMillis()))) {
                wosRow.set("IS_FR_OVERDUE", Boolean.TRUE);
            } else {
                wosRow.set("IS_FR_OVERDUE", Boolean.FALSE);
            }
            woDO.updateRow(wosRow);
            woDO.updateRow(woRow);
        }
        // SLAID is written last, after both due times have been settled against the old SLAID.
        if ((slaID_Old == null && (slaID_New != null)) || (slaID_Old != null && (slaID_New == null)) || (slaID_Old != null && slaID_New != null && slaID_Old.intValue() != slaID_New.intValue())) {
            woRow.set("SLAID", slaID_New);
            woDO.updateRow(woRow);
        }

        // True only when a due time moved outside the old day (single edit) or the SLA changed
        // (bulk edit).
        return isDueByTimeChanged;
    }

    public void invokeActionExecutor(DataObject woDO, Properties modifiedProperties, String trigger) {
    }

    /**
     * Keys are column names from the history diff rows, and every value is the literal
     * "PREV_VALUE". The result is empty for an empty history or on any exception.
     */
    private Properties getModifiedProperties(DataObject historyDO) {
        Properties modProps = new Properties();
        try {
            if (historyDO.isEmpty()) {
                return modProps; // No changes made. 
            }
            Iterator histItr = historyDO.getRows("WorkOrderHistoryDiff");
            while (histItr.hasNext()) {
                Row histDiffRow = (Row) histItr.next();
                modProps.put(histDiffRow.get("COLUMNNAME"), "PREV_VALUE");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when getting modified properties from history object");
        }
        return modProps;
    }

    /** 
     * Method to get the list of group IDs that a technician belongs to.
     * @param technicianID
     * @return ArrayList
     */
    public ArrayList getGroupListForTechnician(Long technicianID) {
        // Returns null both when the technician has no QueueDefinition rows and on any exception.
        // Callers treat null as "belongs to no group".
        try {
            ArrayList groupList = new ArrayList();
            DataObject techQ = QueueUtil.getInstance().getTechnicianQueueDO(technicianID);
            if (techQ.containsTable("QueueDefinition")) {
                Iterator rows = techQ.getRows("QueueDefinition");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    groupList.add((Long) row.get("QUEUEID"));
                }
                logger.log(Level.FINE, "---->>>>> Technician belongs to {0}", groupList);
            } else {
                logger.log(Level.FINE, "---->>>>> Technician does not belong to any group. groupList is NULL");
                groupList = null;
            }
            return groupList;
        } catch (Exception gglft) {
            logger.log(Level.SEVERE, "Exception occured while getting the group list for technician " + technicianID, gglft);
            return null;
        }
    }

    /**
     * Returns userID as text when its name matches userName. Otherwise it looks the user up by
     * name and adds a new user if none exists. Returns null if the add yields no ID or any call
     * fails.
     */
    public String checkForUser(Long userID, String userName) {
        String userIDStr = null;
        try {
            String name = sdUtil.getUserName(userID);
            if (name != null && name.equals(userName)) {
                userIDStr = userID.toString();
            } else {
                Long id = sdUtil.getUserID(userName);
                if (id == null) {
                    id = sdUtil.addNewUser(userName);
                    if (id != null) {
                        userIDStr = id.toString();
                    }
                } else {
                    userIDStr = id.toString();
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checkForUser ", e);
        }
        return userIDStr;
    }

    /** 
     * Method to check the group of a workorder is same as the one that 
     * the technician is assigned to. This method is to be used when 
     * checking the technician for its group.
     * @param woDO
     * @param technician
     * @return boolean , returns whether the group has been deleted or not.
     */
    public boolean checkGroupOnTechChange(DataObject woDO, String technician) throws Exception {
        logger.log(Level.FINE, "checking group for Technician change");
        boolean queueDeleted = false;
        try {
            // A non-numeric technician string fails here, and the exception is logged and
            // rethrown.
            ArrayList techGroups = getGroupListForTechnician(new Long(technician));
            Row gRow = null;
            Long groupID = null;
            if (woDO.containsTable("WorkOrder_Queue")) {
                gRow = woDO.getFirstRow("WorkOrder_Queue");
                groupID = (Long) gRow.get("QUEUEID");
            }
            logger.log(Level.FINE, "---->>>>> qroupID is {0}", groupID);
            // The queue row is deleted from woDO only. The caller must persist the DataObject for
            // the removal to take effect.
            if (groupID != null) {
                logger.log(Level.FINE, "---->>>>> Technician groupList is {0}", techGroups);
                if (techGroups != null) {
                    if (techGroups.contains(groupID)) {
                        logger.log(Level.FINE, "---->>>>> workorder group matches with technician group ");
                    } else {
                        woDO.deleteRow(gRow);
                        queueDeleted = true;
                        logger.log(Level.INFO, "checkGroupOnTechChange >>> did not find a match with workorder group. removing workorder group");
                    }

                } else {
                    woDO.deleteRow(gRow);
                    queueDeleted = true;
                    logger.log(Level.INFO, "checkGroupOnTechChange >>>  removing workorder group. technician does not belong to any group");
                }
            } else {
                logger.log(Level.FINE, "---->>>>> Workorder group is already null");
            }
        } catch (Exception cgotc) {
            logger.log(Level.SEVERE, "Exception occured while checking group on tech change.", cgotc);
            throw cgotc;
        }
        return queueDeleted;
    }

    /** 
     * Method to check whether the technician is assigned to the 
     * group is assigned to the workorder. This method is to be 
     * used when changing the group of a workorder
     * @param oldTechID the id of the technician that is 
     * assigned to the workorder, got from the db before update.
     * @param group the group that the workorder is being 
     * assigned to
     * @param woDO the dataobject containing the update for 
     * the workorder
     * @return DataObject
     */
    public DataObject checkTechOnGroupChange(DataObject woDO, Long oldTechID, String group) throws Exception {
        logger.log(Level.FINE, "Checking technician for group change");
        try {
            // With no previous technician nothing changes. Otherwise the owner is cleared with
            // ASSIGNEDTIME set to 0 unless the technician's groups include the new group.
            if (oldTechID != null) {
                ArrayList groupTech = getGroupListForTechnician(oldTechID);
                Row wosRow = woDO.getRow("WorkOrderStates");
                if (groupTech != null) {
                    if (groupTech.contains(new Long(group))) {
                        logger.log(Level.FINE, "The technician belongs to the assigned group");
                    } else {
                        logger.log(Level.INFO, "checkTechOnGroupChange >> The technician does not belongs to the assigned group. Setting TECHNICIAN to NONE");
                        wosRow.set("OWNERID", null);
                        wosRow.set("ASSIGNEDTIME", new Long(0));
                    }
                } else {
                    logger.log(Level.INFO, "checkTechOnGroupChange >> The Technician does not belongs to any group. Setting TECHNICIAN to NONE");
                    wosRow.set("OWNERID", null);
                    wosRow.set("ASSIGNEDTIME", new Long(0));
                }
                // The row is marked updated even when the technician was kept.
                woDO.updateRow(wosRow);
            }
        } catch (Exception ctogc) {
            logger.log(Level.SEVERE, "Exception occurred while checking tech on group change", ctogc);
            throw ctogc;
        }
        return woDO;
    }

    public void logDelete(Long[] woIDs, String userName) {
        logDelete(woIDs, userName, "delete");
    }

    /**
     * Only "toTrash" selects the trash wording, and any other value is logged as a delete. IDs
     * with no WorkOrder row are silently left out, and every exception, including a null
     * operation, is only logged.
     */
    public void logDelete(Long[] woIDs, String userName, String operation) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
            selectQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            selectQuery.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
            Criteria c = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woIDs, 8);
            selectQuery.setCriteria(c);
            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
            Iterator iter = dataObject.getRows("WorkOrder");
            StringBuilder delBuf = new StringBuilder();

            if (operation.equals("toTrash")) {
                delBuf.append("User:").append(userName).append(" moving the following request(s) to Trash\n");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    delBuf.append("ReqID:").append(row.get("WORKORDERID")).append("  Title:").append(row.get("TITLE")).append("\n");
                }
                sdUtil.populateSystemLog("Request", "", delBuf.toString(), "", 2, 3);
                logger.log(Level.FINE, "moving to TRASH by " + userName + ":::: " + delBuf.toString());
            } else {
                delBuf.append("User:").append(userName).append(" trying to Delete the following request(s):\n");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    delBuf.append("ReqID:").append(row.get("WORKORDERID")).append("  Title:").append(row.get("TITLE")).append("\n");
                }
                sdUtil.populateSystemLog("Request", "", delBuf.toString(), "", 2, 3);
                logger.log(Level.FINE, "Trying to DELETE REQUESTS by " + userName + ":::: " + delBuf.toString());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while retrieving the WO from table in logDelete function. {0}", e);
        }
    }

    public boolean setRequestFormValues(Long woID, HttpServletRequest request) throws Exception {
        return setRequestFormValues(woID, request, (DataObject) null);
    }

}
