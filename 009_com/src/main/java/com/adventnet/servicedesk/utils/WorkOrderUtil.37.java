package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WorkOrderUtil {

    /**
     * Counts the work orders the named view would list for this user by reusing the view's query
     * with its select and sort columns swapped for a single count.
     */
    public Integer getCountForView(final String viewName, final String
            globalViewName,
            final Long userID) throws Exception {
        SelectQuery sq = getInstance().getSelectQuery(globalViewName, viewName,
                userID, null);

        // Replace the view's select and sort columns with a plain count
        List selectColumns = sq.getSelectColumns();

        for (int i = 0; i < selectColumns.size(); i++) {
            sq.removeSelectColumn((Column) selectColumns.get(i));
        }

        List srtCols = sq.getSortColumns();

        for (int i = 0; i < srtCols.size(); i++) {
            sq.removeSortColumn((SortColumn) srtCols.get(i));
        }

        // The count is the only select column, so the result is one row with one cell, read below
        // at position 0, 0.
        sq.addSelectColumn(Column.getColumn("wo", "WORKORDERID").count());

        CVTableModelImpl cvt = (CVTableModelImpl) HdSelectQueryUtil.getInstance()
                .getTableModel(sq);
        Integer cnt = (Integer) cvt.getValueAt(0, 0);

        return cnt;
    }

    /**
     * True only if a StatusDefinition row has this internal name and is marked both stop-clock and
     * pending.
     */
    private boolean isStopTimerStatusValid(String stopTimerStatus) throws Exception {
        DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        Criteria stopClock = new Criteria(Column.getColumn("StatusDefinition",
                "STATUSSTOPCLOCK"),
                Boolean.TRUE, 0);
        Criteria pending = new Criteria(Column.getColumn("StatusDefinition",
                "ISPENDING"),
                Boolean.TRUE, 0);
        Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition",
                "INTERNALNAME"),
                stopTimerStatus, 0);

        statusCr = statusCr.and(stopClock);
        statusCr = statusCr.and(pending);

        Iterator it = stDO.getRows("StatusDefinition", statusCr);

        if (it.hasNext()) {
            return true;
        }

        return false;
    }

    /**
     * Puts a request on hold with the configured stop-timer status. Only a request that is
     * awaiting approval and already in a pending status is affected.
     */
    public void stopTimer(Long woID) throws Exception {
        //First we check if stopTimer is turned on ,if yes then only we go
        //forward or else we return at once
        String stopTimerConfig = ServiceDeskUtil.getInstance().getStopTimer();

        // Only the exact string "false" turns the feature off; any other value, including null,
        // lets the checks go on.
        if ("false".equals(stopTimerConfig)) {
            return;
        }

        //check the approval status
        Long finalStatus = ApprovalUtil.getInstance().getApprovalStatus(woID);

        Long pendingApprovalId = ApprovalUtil.getInstance().getApprStatusId(
                "Pending Approval");

        //if stopTimer is ON then we check if the approval status is PLA.
        if ((finalStatus != null) && finalStatus.equals(pendingApprovalId)) {
            //if the approval status is PLA then we check if the
            //"selectedProperty" is a pending status
            String stopTimerStatus = ServiceDeskUtil.getInstance()
                    .getStopTimerStatus();

            boolean isStopTimerStatusValid = isStopTimerStatusValid(stopTimerStatus);

            // The stored fallback means later calls find "Onhold" as the configured status instead
            // of repeating this check.
            if (!isStopTimerStatusValid) {
                //fall back to Onhold and store it as the stop timer status
                stopTimerStatus = "Onhold";

                ServiceDeskUtil.getInstance().setStopTimerStatus(stopTimerStatus);
            }

            DataObject woDO = getInstance().getWorkOrderPersonality(woID, null);

            if (woDO.isEmpty()) {
                return; //no rows then return.
            }

            Row woStateRow = woDO.getRow("WorkOrderStates");
            Long currentStatusID = (Long) woStateRow.get("STATUSID");

            //the timer is stopped only when the current status of this wo
            //is a pending status.
            DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();

            Criteria pending = new Criteria(Column.getColumn("StatusDefinition",
                    "ISPENDING"),
                    Boolean.TRUE, 0);
            Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition",
                    "STATUSID"),
                    currentStatusID, 0);

            statusCr = statusCr.and(pending);

            Iterator it = stDO.getRows("StatusDefinition", statusCr);

            if (!it.hasNext()) {
                return; //if the current status is not a pending status
            }

            stopTimer(woDO, stopTimerStatus);
        }
    }

    /**
     * Applies a "hold" to the given status name. The work order and its history are written only
     * when the hold operation reports success.
     */
    public void stopTimer(DataObject woDO, String statusToBeSet)
            throws Exception {
        DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        Criteria statusNameCr = new Criteria(Column.getColumn("StatusDefinition",
                "INTERNALNAME"),
                statusToBeSet, 0);
        Row statusRow = stDO.getRow("StatusDefinition", statusNameCr);
        Long statusIdToBeSet = (Long) statusRow.get("STATUSID");

        //put the request on hold with the given status; the history entry
        //for this system operation is added below
        boolean result = getInstance().requestHoldOperation(woDO,
                "hold",
                null, statusIdToBeSet.toString());

        //persist the changes when the hold succeeded.
        if (result) {
            // The work order is saved before the history row, so a history entry is never added
            // for a hold that was not applied.
            update(woDO); //updates the database

            //update the history as System, Onhold or selected property
            Long woID = (Long) woDO.getFirstRow("WorkOrder").get("WORKORDERID");
            Long systemId = ServiceDeskUtil.getInstance().getUserID("System", true);
            Long createdTime = new Long(System.currentTimeMillis());

            //making changes to history table
            DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
            Row historyRow = new Row("WorkOrderHistory");

            historyRow.set("WORKORDERID", woID);
            historyRow.set("OPERATIONOWNERID", systemId);
            historyRow.set("OPERATION",
                    "STOPTIMER");
            historyRow.set("OPERATIONTIME", createdTime);
            // For example, a status of "Onhold" gives the description "System, Onhold".
            historyRow.set("DESCRIPTION", "System" + ", " +
                    statusToBeSet);

            historyDO.addRow(historyRow);
            // The history row is added first and the returned object is then updated, in that
            // order.
            historyDO = ResourcesUtil.getInstance().add(historyDO);
            ResourcesUtil.getInstance().update(historyDO);
        }
    }

    /**
     * Releases the hold on a request. Nothing happens while the request awaits approval, or unless
     * its current status is both pending and stop-clock.
     */
    public void startTimer(Long woID) throws Exception {
        //First we check if stopTimer is turned on ,if yes then only we go
        //forward or else we return at once
        String stopTimerConfig = ServiceDeskUtil.getInstance().getStopTimer();

        if ("false".equals(stopTimerConfig)) {
            return;
        }

        //check the approval status. It should not be Pending Approval.
        Long finalStatus = ApprovalUtil.getInstance().getApprovalStatus(woID);

        Long pendingApprovalId = ApprovalUtil.getInstance().getApprStatusId(
                "Pending Approval");

        if ((finalStatus != null) && finalStatus.equals(pendingApprovalId)) {
            return; //if pla is set
        }

        DataObject woDO = getInstance().getWorkOrderPersonality(woID, null);

        if (woDO.isEmpty()) {
            return;
        }

        Row woStateRow = woDO.getRow("WorkOrderStates");
        Long currentStatusID = (Long) woStateRow.get("STATUSID");

        //first we check, if the current status is pending with stopClock = true,
        //if yes then and only then do we unhold.
        DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();

        Criteria pending = new Criteria(Column.getColumn("StatusDefinition",
                "ISPENDING"),
                Boolean.TRUE, 0);
        Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition",
                "STATUSID"),
                currentStatusID, 0);
        Criteria stopClock = new Criteria(Column.getColumn("StatusDefinition",
                "STATUSSTOPCLOCK"),
                Boolean.TRUE, 0);

        statusCr = statusCr.and(pending);
        statusCr = statusCr.and(stopClock);

        Iterator it = stDO.getRows("StatusDefinition", statusCr);

        if (!it.hasNext()) {
            return; //if the current status has stopClock false
        }

        startTimer(woDO);
    }

    /**
     * Loads the work order without the listed related tables and releases its hold. It skips the
     * config, approval and status checks that startTimer(Long) makes.
     */
    public void startRequestTimer(Long woID) throws Exception {
        ArrayList escapeList = new ArrayList();

        escapeList.add("WorkOrderToDescription");
        escapeList.add("WorkOrder_Fields");
        escapeList.add("WorkOrder_Multi_Fields");
        escapeList.add("WorkOrder_Threaded");
        escapeList.add("RequestResolution");
        escapeList.add("RequestResolver");
        escapeList.add("WorkOrder_Queue");
        escapeList.add("WORKORDER_CALLBACK");

        DataObject woDO = getInstance().getWorkOrderPersonality(woID, escapeList);

        if (woDO.isEmpty()) {
            return;
        }

        startTimer(woDO);
    }

    /**
     * Always moves the request to the status whose internal name is "Open", via an "unhold"
     * operation. The save and the history entry happen only if that operation succeeds.
     */
    public void startTimer(DataObject woDO) throws Exception {
        DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        Criteria statusNameCr = new Criteria(Column.getColumn("StatusDefinition",
                "INTERNALNAME"),
                "Open", 0);
        Row statusRow = stDO.getRow("StatusDefinition", statusNameCr);
        Long statusIdToBeSet = (Long) statusRow.get("STATUSID");
        boolean result = getInstance().requestHoldOperation(woDO,
                "unhold",
                null, statusIdToBeSet.toString());

        //persist the changes when the unhold succeeded.
        if (result) {
            update(woDO); //updates the database

            //update the history as System, Open
            Long woID = (Long) woDO.getFirstRow("WorkOrder").get("WORKORDERID");
            Long systemId = ServiceDeskUtil.getInstance().getUserID("System", true);
            Long createdTime = new Long(System.currentTimeMillis());

            //making changes to history table
            DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
            Row historyRow = new Row("WorkOrderHistory");

            historyRow.set("WORKORDERID", woID);
            historyRow.set("OPERATIONOWNERID", systemId);
            historyRow.set("OPERATION",
                    "STARTTIMER");
            historyRow.set("OPERATIONTIME", createdTime);
            historyRow.set("DESCRIPTION", "System, Open");
            historyDO.addRow(historyRow);
            historyDO = ResourcesUtil.getInstance().add(historyDO);
            ResourcesUtil.getInstance().update(historyDO);
        }
    }

    /**
     * Returns true if any work order state has an editing status that matches the criteria, or
     * otherwise if an "editor" field exists in Form_Customizer that matches the INDEX_REQ
     * criteria. Both lookups are cached. Any exception gives false.
     */
    public boolean showIMFiltersForRequesters() {
        try {
            Boolean wos = (Boolean) CacheUtil.getFromCache("IM_WORKORDERSTATES");

            if (wos == null) {
                Criteria wosC = new Criteria(Column.getColumn("WorkOrderStates",
                        "EDITING_STATUS"),
                        Integer.valueOf(0), 1);
                SelectQuery sq = new SelectQueryImpl(Table.getTable(
                        "WorkOrderStates"));
                sq.addSelectColumn(Column.getColumn("WorkOrderStates",
                        "WORKORDERID"));
                sq.addSelectColumn(Column.getColumn("WorkOrderStates",
                        "EDITING_STATUS"));
                sq.setRange(new Range(1, 1));

                DataObject wosD = DataAccessUtil.getInstance().get("WorkOrderStates",
                        wosC);

                if (wosD.isEmpty()) {
                    wos = Boolean.FALSE;
                } else {
                    wos = Boolean.TRUE;
                }

                ArrayList tables = new ArrayList();
                CacheUtil.addToCache("IM_WORKORDERSTATES", wosD, tables);
            }

            if (wos) {
                return true;
            } else {
                DataObject dob = (DataObject) CacheUtil.getFromCache(
                        "IM_FORM_CUSTOMIZER");

                if (dob == null) {
                    Criteria formCust = new Criteria(Column.getColumn(
                            "Form_Customizer", "FIELD_NAME"),
                            "editor", 0);
                    formCust = formCust.and(new Criteria(Column.getColumn(
                                "Form_Customizer", "INDEX_REQ"), Integer.valueOf(-1),
                            1));
                    dob = DataAccessUtil.getInstance().get("Form_Customizer", formCust);

                    ArrayList tables = new ArrayList();
                    // The cached form data is stored along with the name of its source table.
                    tables.add("Form_Customizer");
                    CacheUtil.addToCache(
                        "IM_FORM_CUSTOMIZER", dob, tables);
                }

                // A cached object that is empty still means false, so an empty result is not
                // fetched again on each call.
                if (dob.isEmpty()) {
                    return false;
                } else {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same as the two-argument form with no user ID.
     */
    public void updateWorkorderStatus(Long parentWOID) throws Exception {
        updateWorkorderStatus(parentWOID, null);
    }

    /**
     * Passes Boolean.TRUE as the third argument of the full overload.
     */
    public void updateWorkorderStatus(Long parentWOID, Long userID)
            throws Exception {
        updateWorkorderStatus(parentWOID, userID, Boolean.TRUE);
    }
}
