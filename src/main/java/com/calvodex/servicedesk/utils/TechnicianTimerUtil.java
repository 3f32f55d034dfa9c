/*
 * Tracks which technicians are working on a request as rows in TECHNICIANMARKING, each holding a
 * work order id, an owner id, a start time and a comment. updateTechTimer checks access and then
 * calls addOrDeleteTimer, which deletes the user's running row to stop the timer or inserts one to
 * start it. Either way it writes a JSON description to WorkOrderHistory through
 * addTechnicianMarkHistory. getWorkingTechnicians and fetchTechnicianCount read running rows into
 * JSON for one request or for a list of requests, stopTechMarkTimer clears every running row once
 * a request leaves a pending status, and the delete methods purge rows by owner or by request. The
 * only shared state is the logger and the lazily created instance; the current user comes from
 * HdServiceDeskUtil on each call.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no per-user fields, so the single shared instance carries nothing from one caller to the
 * next.
 */
public class TechnicianTimerUtil {
    private static Logger logger = Logger.getLogger(TechnicianTimerUtil.class.getName());
    /**
     * Stays null until the first getInstance call creates it.
     */
    private static TechnicianTimerUtil technicianTimerUtil = null;

    /**
     * Synchronized, so concurrent first calls still end up sharing one instance.
     */
    public static synchronized TechnicianTimerUtil getInstance() throws Exception {
        if (TechnicianTimerUtil.technicianTimerUtil == null) {
            TechnicianTimerUtil.technicianTimerUtil = new TechnicianTimerUtil();
        }
        return TechnicianTimerUtil.technicianTimerUtil;
    }

    /**
     * Toggles the current user's timer on a request. Every exception is printed and swallowed, so
     * the caller gets no sign that the toggle failed.
     */
    public void updateTechTimer(final Long woId, final String currenttechComment, final String addWorkLog) {
        try {
            // The null test runs first, so checkTrash never receives a null id; when checkTrash
            // returns false, nothing is read or written.
            if (woId == null || !WorkOrderUtil.getInstance().checkTrash(woId)) {
                TechnicianTimerUtil.logger.log(Level.INFO, "TRASHED WORKORDER");
                return;
            }
            final JSONObject techMarkingJson = new JSONObject();
            final long technicianId = HdServiceDeskUtil.getInstance().getUserId();
            // The user id read above is used here only in the log message; canAccess decides
            // whether to go on.
            if (!this.canAccess(woId)) {
                TechnicianTimerUtil.logger
                        .log(Level.INFO, "This user:" + technicianId + " does not have sufficient privileges to access the timer for request:" + woId);
                return;
            }
            final Criteria ownerIdCriteria = new Criteria(Column.getColumn("TECHNICIANMARKING", "OWNERID"), (Object) technicianId, QueryConstants.EQUAL);
            // Limits the lookup to the current user's running entry on this request, which
            // addOrDeleteTimer treats as the timer to stop.
            final DataObject updateTimerDataObject = DataAccessUtil.getInstance().get("TECHNICIANMARKING", this.getCriteria(woId).and(ownerIdCriteria));
            // Only a null result skips the toggle. A result with no TECHNICIANMARKING row still
            // reaches addOrDeleteTimer, which then takes the start path.
            if (updateTimerDataObject != null) {
                this.addOrDeleteTimer(updateTimerDataObject, woId, technicianId, currenttechComment);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Stops the technician's running timer if one exists, otherwise starts a new one.
    public Row addOrDeleteTimer(final DataObject updateTimerDataObject, final Long woId, final Long technicianId, String currenttechComment) throws Exception {
        // Collects a message key, optional content and, on stop, the worked interval; it is stored
        // as a string in the history row.
        final JSONObject description = new JSONObject();
        final Row techMarkingRow = updateTimerDataObject.getRow("TECHNICIANMARKING");
        Row timerRow = null;
        // A running row means this call stops the timer; timerRow stays null on this path, so a
        // null return tells the caller that a timer was stopped.
        if (techMarkingRow != null) {
            description.put("message", (Object) "REQ_WORKTIMER_STOPPED");
            TechnicianTimerUtil.logger.log(Level.INFO, "TECHNICIAN MARKING ENTRY TIMER STOPPED FOR WORKORDER" + woId);
            // Whitespace-only comments are left out, so the history gets a content key only for
            // real text.
            if (techMarkingRow.get("COMMENT") != null && String.valueOf(techMarkingRow.get("COMMENT")).trim().length() > 0) {
                description.put("content", (Object) (String) techMarkingRow.get("COMMENT"));
            }
            final JSONObject dataJson = new JSONObject();
            dataJson.put("USER", (Object) HdServiceDeskUtil.getInstance().getUserName(technicianId));
            // FROM is the stored start and TO is the present time in epoch milliseconds, e.g. a
            // start of 1000 stopped at 61000 records one minute of work.
            dataJson.put("FROM", (Long) techMarkingRow.get("STARTTIME"));
            dataJson.put("TO", System.currentTimeMillis());
            description.put("data", (Object) dataJson);
            // deleteRow only changes the DataObject in memory; the update call is what removes the
            // row from the table.
            updateTimerDataObject.deleteRow(techMarkingRow);
            DataAccessUtil.getInstance().update(updateTimerDataObject);
        }
        else {
            description.put("message", (Object) "REQ_WORKTIMER_STARTED");
            TechnicianTimerUtil.logger.log(Level.INFO, "NO EXISTING TIMERRUNNING ENTRY FOUND. CREATING NEW TECHNICIAN MARKING ENTRY");
            // Comments longer than 500 characters are cut, e.g. a 600-character comment keeps its
            // first 499 characters; a null comment passes through and is stored as a null COMMENT.
            if (currenttechComment != null && currenttechComment.length() > 500) {
                currenttechComment = currenttechComment.substring(0, 499);
            }
            final DataObject newTimerEntryObject = DataAccessUtil.getInstance().constructDataObject();
            final Row trow = new Row("TECHNICIANMARKING");
            trow.set("WORKORDERID", (Object) woId);
            trow.set("OWNERID", (Object) technicianId);
            trow.set("STARTTIME", System.currentTimeMillis());
            trow.set("COMMENT", (Object) currenttechComment);
            newTimerEntryObject.addRow(trow);
            // The returned row is taken from the DataObject that add returns rather than from
            // trow.
            final DataObject timerDO = ResourcesUtil.getInstance().add(newTimerEntryObject);
            timerRow = timerDO.getRow("TECHNICIANMARKING");
            TechnicianTimerUtil.logger.log(Level.INFO, "NEW TECHNICIAN MARKING ENTRY ADDED FOR WORKORDER" + woId);
            // Uses the comment after any cut, so the history content matches what was stored.
            if (currenttechComment != null && currenttechComment.trim().length() > 0) {
                description.put("content", (Object) currenttechComment);
            }
        }
        // Runs after either branch has changed the table; failures inside it are caught there, so
        // a started or stopped timer stays even when no history is written.
        this.addTechnicianMarkHistory(woId, technicianId, description.toString());
        return timerRow;
    }

    /**
     * Writes one WorkOrderHistory row with OPERATION TECHNICIANMARKING and the JSON description,
     * then records the description as a history diff.
     */
    private void addTechnicianMarkHistory(final Long woId, final Long currentTechnician, final String description) {
        try {
            TechnicianTimerUtil.logger.log(Level.INFO, "Description content for timer:" + description);
            final DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
            final Row historyRow = new Row("WorkOrderHistory");
            historyRow.set("WORKORDERID", (Object) woId);
            historyRow.set("OPERATION", (Object) "TECHNICIANMARKING");
            historyRow.set("OPERATIONOWNERID", (Object) currentTechnician);
            historyRow.set("OPERATIONTIME", System.currentTimeMillis());
            historyRow.set("DESCRIPTION", (Object) description);
            historyDO.addRow(historyRow);
            ResourcesUtil.getInstance().add(historyDO);
            // HISTORYID is read only after the add, since historyRow itself never sets it.
            WorkOrderUtil.getInstance().addWOHistoryDiff((Long) historyRow.get("HISTORYID"), "DESCRIPTION", description);
        }
        catch (Exception e) {
            // Errors are logged and swallowed, so callers never see a history failure.
            TechnicianTimerUtil.logger.log(Level.INFO, "HISTORY FAILED FOR TECHNICIAN MARKING");
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the user lacks access, only RENDERICON false when the request is not
     * pending or checkTrash fails, and otherwise one entry per running row keyed by MARKINGID plus
     * TECHCOUNT and optional CURRENTTECH, CURRENTTECHSTART and ADDWORKLOG. On an exception it
     * returns whatever was filled in by then.
     */
    public JSONObject getWorkingTechnicians(final Long woId) {
        String currentTechWorking = null;
        Long currentTechStartTime = null;
        final JSONObject workingTechniciansJson = new JSONObject();
        int techCount = 0;
        try {
            final Long currentUser = HdServiceDeskUtil.getInstance().getUserId();
            if (!this.canAccess(woId)) {
                TechnicianTimerUtil.logger
                        .log(Level.INFO, "This user:" + currentUser + " does not have sufficient privileges to access the timer for request:" + woId);
                return null;
            }
            final String statusId = WorkOrderUtil.getInstance().getWorkOrderStatus(String.valueOf(woId));
            // Long.valueOf throws for a non-numeric status string, and unboxing a null isPending
            // below throws too; both land in the catch, which returns the JSON built so far.
            final Boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(Long.valueOf(statusId));
            if (!isPending || !WorkOrderUtil.getInstance().checkTrash(woId)) {
                workingTechniciansJson.put("RENDERICON", false);
                return workingTechniciansJson;
            }
            // Reads every technician's running entry on the request, not only the current user's.
            final DataObject techWorkObject = DataAccessUtil.getInstance().get("TECHNICIANMARKING", this.getCriteria(woId));
            if (techWorkObject != null) {
                final Iterator rowIterator = techWorkObject.getRows("TECHNICIANMARKING");
                while (rowIterator.hasNext()) {
                    final Row row = (Row) rowIterator.next();
                    if (row != null) {
                        ++techCount;
                        final JSONObject techJson = new JSONObject();
                        final Long ownerId = (Long) row.get("OWNERID");
                        techJson.put("OWNERID", (Object) ownerId);
                        techJson.put("WORKID", (Object) woId);
                        techJson.put("OWNERNAME", (Object) HdServiceDeskUtil.getInstance().getUserName((Long) row.get("OWNERID")));
                        // STARTTIME is formatted for the viewing user, with "N/A" as the fallback,
                        // while STARTTIMELONG keeps the raw milliseconds for the elapsed-time
                        // math.
                        techJson.put("STARTTIME", (Object) SDUtil.getTimeAsString(currentUser, (Long) row.get("STARTTIME"), "N/A"));
                        techJson.put("STARTTIMELONG", row.get("STARTTIME"));
                        // Elapsed time formatted as HH:MM:SS
                        Long elapsedTime = System.currentTimeMillis() - techJson.getLong("STARTTIMELONG");
                        final long secondsInMilli = 1000L;
                        final long minutesInMilli = secondsInMilli * 60L;
                        final long hoursInMilli = minutesInMilli * 60L;
                        // Splits the difference by hours, then minutes, then seconds, e.g. 3725000
                        // ms gives 1 hour, leaves 125000, gives 2 minutes, leaves 5000 and gives
                        // "01:02:05". Hours are not wrapped at 24, so 26 hours shows as "26:...".
                        final long elapsedHours = elapsedTime / hoursInMilli;
                        elapsedTime %= hoursInMilli;
                        final long elapsedMinutes = elapsedTime / minutesInMilli;
                        elapsedTime %= minutesInMilli;
                        final long elapsedSeconds = elapsedTime / secondsInMilli;
                        final String elapString = String.format("%02d:%02d:%02d", elapsedHours, elapsedMinutes, elapsedSeconds);
                        techJson.put("ELAPSEDTIME", (Object) elapString);
                        // Only the viewer's own row sets the CURRENTTECH text and start; if
                        // several rows match, the last one read wins.
                        if (ownerId.equals(currentUser)) {
                            techJson.put("ISCURRENTTECH", (Object) "TRUE");
                            currentTechWorking = "You have marked this as working request at " + techJson.get("STARTTIME");
                            currentTechStartTime = (Long) row.get("STARTTIME");
                        }
                        // String.valueOf turns a null COMMENT into the text "null".
                        techJson.put("STATUS", (Object) String.valueOf(row.get("COMMENT")));
                        // Each entry is keyed by its MARKINGID and sits next to the fixed keys
                        // such as TECHCOUNT in the same object.
                        workingTechniciansJson.put(row.get("MARKINGID").toString(), (Object) techJson);
                    }
                }
                workingTechniciansJson.put("TECHCOUNT", techCount);
                if (currentTechWorking != null) {
                    workingTechniciansJson.put("CURRENTTECH", (Object) currentTechWorking);
                    workingTechniciansJson.put("CURRENTTECHSTART", (Object) currentTechStartTime);
                }
                // Either role sets ADDWORKLOG to true; without one of them the key is absent.
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    workingTechniciansJson.put("ADDWORKLOG", true);
                }
                else if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")) {
                    workingTechniciansJson.put("ADDWORKLOG", true);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return workingTechniciansJson;
    }

    /**
     * Builds list-view data for several requests. It returns null for a null list, a
     * non-technician user, a null marking result or any exception. The result maps request ids
     * under RENDERICON to "NORENDER", under CURRENTTECH to "CURRENTTECH" and under TECHCOUNT to
     * counts.
     */
    public JSONObject fetchTechnicianCount(final String[] requestIdList) {
        try {
            if (requestIdList == null || !HdServiceDeskUtil.getInstance().isTechnician()) {
                return null;
            }
            final JSONObject workingTechniciansJson = new JSONObject();
            final JSONObject techCount = new JSONObject();
            final Long currentUser = HdServiceDeskUtil.getInstance().getUserId();
            final JSONObject currentTechWorking = new JSONObject();
            final JSONObject currentTechStartTime = new JSONObject();
            final JSONObject renderJson = new JSONObject();
            // Requests that are not parents or not in a pending status get no timer icon
            final SelectQueryImpl woQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
            woQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            // Left joins keep work orders that have no state or status row; for those ISPENDING is
            // null and fails the equality test, so they are marked only when ISPARENT is false.
            woQuery.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN));
            woQuery.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[] { "STATUSID" }, new String[] { "STATUSID" }, Join.LEFT_JOIN));
            Criteria woCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), (Object) requestIdList, QueryConstants.IN);
            woCriteria = woCriteria.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), (Object) false, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), (Object) false, QueryConstants.EQUAL)));
            woQuery.setCriteria(woCriteria);
            final DataObject workorderDO = DataAccessUtil.getInstance().get(woQuery);
            if (workorderDO != null && !workorderDO.isEmpty()) {
                final Iterator woRows = workorderDO.getRows("WorkOrder");
                while (woRows.hasNext()) {
                    final Row row = (Row) woRows.next();
                    renderJson.put(row.get("WORKORDERID").toString(), (Object) "NORENDER");
                }
            }
            workingTechniciansJson.put("RENDERICON", (Object) renderJson);
            // Like getCriteria but over the whole id list, so only running entries are counted.
            final Criteria c1 = new Criteria(Column.getColumn("TECHNICIANMARKING", "WORKORDERID"), (Object) requestIdList, QueryConstants.IN);
            final Criteria c2 = new Criteria(Column.getColumn("TECHNICIANMARKING", "STARTTIME"), (Object) null, QueryConstants.NOT_EQUAL);
            final DataObject workingTechnicianListObject = DataAccessUtil.getInstance().get("TECHNICIANMARKING", c1.and(c2));
            if (workingTechnicianListObject == null) {
                return null;
            }
            final Iterator rowIterator = workingTechnicianListObject.getRows("TECHNICIANMARKING");
            while (rowIterator.hasNext()) {
                final Row row = (Row) rowIterator.next();
                if (row != null) {
                    final JSONObject techJson = new JSONObject();
                    final Long ownerId = (Long) row.get("OWNERID");
                    final Long currentWorkorder = (Long) row.get("WORKORDERID");
                    // Marks the requests where the current user has a running entry; the 0
                    // placeholders are overwritten by "CURRENTTECH" right away.
                    if (ownerId.equals(currentUser)) {
                        if (!currentTechWorking.has(String.valueOf(currentWorkorder))) {
                            currentTechWorking.put(String.valueOf(currentWorkorder), 0);
                            currentTechStartTime.put(String.valueOf(currentWorkorder), 0);
                        }
                        currentTechWorking.put(String.valueOf(currentWorkorder), (Object) "CURRENTTECH");
                    }
                    if (!techCount.has(String.valueOf(currentWorkorder))) {
                        techCount.put(String.valueOf(currentWorkorder), 0);
                    }
                    // Counts running rows per request, e.g. three rows for request 101 give
                    // TECHCOUNT {"101":3}; requests without running rows get no key.
                    int tempCount = (int) techCount.get(String.valueOf(currentWorkorder));
                    techCount.put(String.valueOf(currentWorkorder), ++tempCount);
                }
            }
            if (currentTechWorking != null) {
                workingTechniciansJson.put("CURRENTTECH", (Object) currentTechWorking);
            }
            workingTechniciansJson.put("TECHCOUNT", (Object) techCount);
            return workingTechniciansJson;
        }
        catch (Exception e) {
            e.printStackTrace();
            // The id array is concatenated as an object, so the log shows its reference rather
            // than its contents.
            TechnicianTimerUtil.logger.log(Level.INFO, "Exception while fetchnig technician list for the list " + requestIdList);
            return null;
        }
    }

    // Clears all running timers of the request once it leaves a pending status.
    public void stopTechMarkTimer(final Long woId, final Long statusId) {
        try {
            // A pending status means work goes on, so the timers are left running.
            if (HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
                return;
            }
            final long currentUser = HdServiceDeskUtil.getInstance().getUserId();
            final JSONArray workedTechniciansList = new JSONArray();
            final DataObject techWorkObject = DataAccessUtil.getInstance().get("TECHNICIANMARKING", this.getCriteria(woId));
            if (techWorkObject != null) {
                final Iterator techObjectIterator = techWorkObject.getRows("TECHNICIANMARKING");
                // Rows are collected first and deleted after the loop, so the DataObject is not
                // changed while its iterator runs.
                final ArrayList<Row> toDeleteRows = new ArrayList<Row>();
                while (techObjectIterator.hasNext()) {
                    final Row row = (Row) techObjectIterator.next();
                    if (row != null) {
                        final JSONObject dataJson = new JSONObject();
                        dataJson.put("USER", (Object) HdServiceDeskUtil.getInstance().getUserName((Long) row.get("OWNERID")));
                        dataJson.put("FROM", (Long) row.get("STARTTIME"));
                        dataJson.put("TO", System.currentTimeMillis());
                        // Each cleared timer adds a USER, FROM, TO entry, so the history keeps
                        // every technician's interval.
                        workedTechniciansList.put((Object) dataJson);
                        toDeleteRows.add(row);
                    }
                }
                if (!toDeleteRows.isEmpty()) {
                    final Iterator delRowIterator = toDeleteRows.iterator();
                    while (delRowIterator.hasNext()) {
                        techWorkObject.deleteRow((Row) delRowIterator.next());
                    }
                    // One update persists all the deletions together.
                    DataAccessUtil.getInstance().update(techWorkObject);
                }
            }
            TechnicianTimerUtil.logger.log(Level.INFO, "ALL TECHNICIAN MARKING ENTRIES HAVE BEEN CLOSED FOR WORKORDER " + woId);
            final JSONObject description = new JSONObject();
            // History is written only when at least one timer was cleared, and the current user is
            // recorded as its owner.
            if (workedTechniciansList.length() > 0) {
                description.put("message", (Object) "Technician worktimers have been cleared due to request status change");
                description.put("content", (Object) "Cleared technician worktimers :");
                description.put("data", (Object) workedTechniciansList);
                this.addTechnicianMarkHistory(woId, HdServiceDeskUtil.getInstance().getUserId(), description.toString());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefills worklog data from the current user's running timer on the request: its start, the
     * present time, the user's name and the comment. technicianid comes from the userId argument,
     * while the name comes from the current user. It returns null when access is denied, no
     * running row exists or any exception occurs, which is logged only at FINE.
     */
    public JSONObject getWorklogDetails(final Long woId, final Long userId) {
        try {
            final Long currentUser = HdServiceDeskUtil.getInstance().getUserId();
            if (!this.canAccess(woId)) {
                TechnicianTimerUtil.logger
                        .log(Level.INFO, "This user:" + currentUser + " does not have sufficient privileges to access the timer for request:" + woId);
                return null;
            }
            final JSONObject worklogDetails = new JSONObject();
            final Criteria ownerIdCriteria = new Criteria(Column.getColumn("TECHNICIANMARKING", "OWNERID"), (Object) currentUser, QueryConstants.EQUAL);
            final DataObject detailsObject = DataAccessUtil.getInstance().get("TECHNICIANMARKING", this.getCriteria(woId).and(ownerIdCriteria));
            if (detailsObject == null) {
                return null;
            }
            final Row techMarkingRow = detailsObject.getRow("TECHNICIANMARKING");
            if (techMarkingRow == null) {
                return null;
            }
            worklogDetails.put("starttime", techMarkingRow.get("STARTTIME"));
            worklogDetails.put("endtime", System.currentTimeMillis());
            worklogDetails.put("technicianid", (Object) userId);
            worklogDetails.put("technicianname", (Object) HdServiceDeskUtil.getInstance().getUserName(currentUser));
            // The comment is escaped for placing in a form field.
            worklogDetails.put("status", (Object) WebClientUtil.getEscapedStringForForm((String) techMarkingRow.get("COMMENT")));
            return worklogDetails;
        }
        catch (Exception e) {
            TechnicianTimerUtil.logger.log(Level.FINE, "Error while getting worklog details for workorder" + woId);
            return null;
        }
    }

    /**
     * Grants access only when the user is a technician and has permission on the request; the
     * personality is loaded first because the permission check needs it. Any exception yields
     * false.
     */
    private boolean canAccess(final Long reqId) {
        try {
            final DataObject personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(reqId);
            return HdServiceDeskUtil.getInstance().isTechnician() && WorkOrderUtil.getInstance().checkUserAccessPersmission(reqId, personalityDO);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Running timer entries of the request: those with a start time set.
    public Criteria getCriteria(final Long woId) {
        final Criteria workorderIdCriteria = new Criteria(Column.getColumn("TECHNICIANMARKING", "WORKORDERID"), (Object) woId, QueryConstants.EQUAL);
        // The NOT_EQUAL null test drops rows without a start time from every lookup that uses this
        // criteria.
        final Criteria startTimeCriteria = new Criteria(Column.getColumn("TECHNICIANMARKING", "STARTTIME"), (Object) null, QueryConstants.NOT_EQUAL);
        return workorderIdCriteria.and(startTimeCriteria);
    }

    /**
     * Each id is parsed with Long.parseLong; a non-numeric entry throws, and since the catch is
     * outside the loop, the remaining ids are skipped. A null array also ends in the catch.
     */
    public void deleteTimerEntriesForTechnicians(final String[] techArray) {
        try {
            for (final String tech : techArray) {
                this.deleteTimerEntriesForTechnician(Long.parseLong(tech));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every row of the owner on every request, running or not, since no start-time filter
     * is added.
     */
    public void deleteTimerEntriesForTechnician(final Long technicianId) {
        try {
            final Criteria ownerIdCriteria = new Criteria(Column.getColumn("TECHNICIANMARKING", "OWNERID"), (Object) technicianId, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(ownerIdCriteria);
        }
        catch (Exception e) {
            TechnicianTimerUtil.logger.log(Level.SEVERE, "Exception while trying to delete entries in technicianmarking table");
            e.printStackTrace();
        }
    }

    /**
     * Removes every row of the request whatever its owner or start time, so no history of the
     * cleared timers is written.
     */
    public void deleteTimerEntriesForRequest(final Long woId) {
        try {
            final Criteria reqIdCriteria = new Criteria(Column.getColumn("TECHNICIANMARKING", "WORKORDERID"), (Object) woId, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(reqIdCriteria);
        }
        catch (Exception e) {
            TechnicianTimerUtil.logger.log(Level.SEVERE, "Exception while trying to delete entries in technicianmarking table");
            e.printStackTrace();
        }
    }

    /**
     * Returns the OWNERID of every row of the request, including rows with no start time, in the
     * order read and with duplicates kept. It returns an empty list when there are no rows and
     * null on an exception.
     */
    public ArrayList getTimerEntries(final Long woId) {
        try {
            final SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("TECHNICIANMARKING"));
            sqi.addSelectColumn(Column.getColumn("TECHNICIANMARKING", "MARKINGID"));
            sqi.addSelectColumn(Column.getColumn("TECHNICIANMARKING", "OWNERID"));
            final Criteria reqIdCriteria = new Criteria(Column.getColumn("TECHNICIANMARKING", "WORKORDERID"), (Object) woId, QueryConstants.EQUAL);
            sqi.setCriteria(reqIdCriteria);
            final DataObject dob = DataAccessUtil.getInstance().get(sqi);
            final ArrayList ownerIds = new ArrayList();
            if (dob != null) {
                final Iterator itr = dob.getRows("TECHNICIANMARKING");
                while (itr.hasNext()) {
                    final Row techMarkRow = (Row) itr.next();
                    ownerIds.add((Long) techMarkRow.get("OWNERID"));
                }
            }
            return ownerIds;
        }
        catch (Exception e) {
            TechnicianTimerUtil.logger.log(Level.SEVERE, "Exception while trying to delete entries in technicianmarking table");
            e.printStackTrace();
            return null;
        }
    }
}
