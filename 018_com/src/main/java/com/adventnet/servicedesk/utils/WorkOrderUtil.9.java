package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil
{

    private HdServiceDeskUtil sdUtil = null;

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * Adds a WorkOrderHistoryDiff row to the output for every changed column of the input operations.
     *
     * 1) if a delete of WorkOrder_Queue has happened, the queueID is added so that it can 
     *       be inserted into the WorkOrderHistoryDiff table
     * 2) the CREATEDTIME column of WorkOrder_Queue is ignored
     * 3) ignore the modification in column "WORKORDERID" to ensure two rows in diff table won't be there
     */
    public void getUpdatedData(DataObject input, DataObject output, Long qID) throws Exception
    {
        logger.log(Level.FINE, "Input DO : {0}", input);

// get all the actions from the Input DO
        List actionList = input.getOperations();
        int length = actionList.size();
        boolean check = false;
        for (int i = 0; i < length; i++)
        {
            // This matches on the string form of each ActionInfo. check is true only if some
            // operation is a delete keyed on WorkOrder_Queue_PK; with no operations it stays
            // false.
            String listvalue = actionList.get(i).toString();
            check = listvalue.startsWith("<DELETE><WorkOrder_Queue_PK");
            if (check)
            {
                break;
            }
        }
        if (check)
        {
            // A known queue ID is used directly. Without one, the previous queue is read back from
            // the history already recorded for the work order.
            if (qID != null)
            {
                Row updatedRow = new Row("WorkOrderHistoryDiff");
                updatedRow.set("COLUMNNAME", "QUEUEID");
                updatedRow.set("PREV_VALUE", qID);
                updatedRow.set("CURRENT_VALUE", null);
                output.addRow(updatedRow);
            }
            else
            {
                // The output must already hold a WorkOrderHistory row with WORKORDERID set;
                // otherwise this line fails on null.
                Row row = output.getRow("WorkOrderHistory");
                Long woID = (Long) row.get("WORKORDERID");

                // Logic to query - Select max(WHD."HISTORYDIFFID") from "WorkOrderHistory" WH,"WorkOrderHistoryDiff" WHD WHERE WH."HISTORYID" = WHD."HISTORYID" and WH."WORKORDERID" = <WORKORDERID> and WHD."COLUMNNAME" = 'QUEUEID'
                SelectQueryImpl sql = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("WorkOrderHistory"));
                Join joinn = new Join("WorkOrderHistory", "WorkOrderHistoryDiff", new String[]
                        {
                    "HISTORYID"
                }, new String[]
                        {
                    "HISTORYID"
                }, 2);
                sql.addJoin(joinn);

                Column col1 = com.adventnet.ds.query.Column.getColumn("WorkOrderHistoryDiff", "HISTORYDIFFID");
                col1 = col1.maximum();
                // Name and alias are both set to HISTORYDIFFID so the generated select names the
                // MAX column HISTORYDIFFID under the WORKORDERHISTORYDIFF table alias.
                col1.setColumnName("HISTORYDIFFID");
                col1.setColumnAlias("HISTORYDIFFID");
                col1.setTableAlias("WORKORDERHISTORYDIFF");
                sql.addSelectColumn(col1);
                sql.setCriteria(new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), woID, 0)
                        .and(new Criteria(Column.getColumn("WorkOrderHistoryDiff", "COLUMNNAME"), "QUEUEID", 0)));

                RelationalAPI relapi = RelationalAPI.getInstance();
                Connection conn = DBUtilities.getInstance().getConnection("Update Workorder");
                Statement stmt = conn.createStatement();
                String query = "";
                String tmp = null;
                try
                {
                    query = relapi.getSelectSQL(sql);
                    ResultSet rs = stmt.executeQuery(query);
                    // A MAX select returns at most one row, so this loop keeps that single value.
                    // When no QUEUEID diff exists for the work order, or the query throws and is
                    // only printed below, tmp holds null or stays null.
                    while (rs.next())
                    {
                        tmp = rs.getString(1);
                    }
                    rs.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    stmt.close();
                    DBUtilities.getInstance().closeConnection(conn);
                }

                //Logic to query - select "CURRENT_VALUE" from "WorkOrderHistoryDiff" where "HISTORYDIFFID" = <HISTORYDIFFID>
                String currentV = (String) DBUtilities.getInstance().getResultObject(
                        "WorkOrderHistoryDiff",
                        new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYDIFFID"), tmp, 0),
                        "CURRENT_VALUE");

                // PREV_VALUE is the CURRENT_VALUE of the newest earlier QUEUEID diff for this work
                // order, and CURRENT_VALUE null records that the queue was removed.
                Row updatedRow = new Row("WorkOrderHistoryDiff");
                updatedRow.set("COLUMNNAME", "QUEUEID");
                updatedRow.set("PREV_VALUE", currentV);
                updatedRow.set("CURRENT_VALUE", null);
                output.addRow(updatedRow);
            }
        }

        // The second pass covers every operation, including the WorkOrder_Queue delete handled
        // above. Operations with no changed columns add nothing.
        for (int i = 0; i < length; i++)
        {
            ActionInfo ai = (ActionInfo) actionList.get(i);
            Row modifiedRow = ai.getValue();

//Get the index of the changed columns
            List changedIndices = modifiedRow.getChangedColumnIndices();

//Get the list of columns in the updated Row                    
            List columnList = modifiedRow.getColumns();

//Check whether changed indices are null                    
            if (changedIndices != null)
            {
                int length1 = changedIndices.size();
                for (int j = 0; j < length1; j++)
                {
                    Integer changedColumn = (Integer) changedIndices.get(j);
                    Object currentValue = modifiedRow.get(changedColumn.intValue());
                    Object oldValue = modifiedRow.getOriginalValue(changedColumn.intValue());

                    Row updatedRow = new Row("WorkOrderHistoryDiff");

// get column name from modifiedRow using Indices
                    String colName = (String) columnList.get(changedColumn.intValue() - 1);

                    // These columns never get a diff row. WORKORDERID is skipped in every table,
                    // and WorkOrderToCI changes are skipped entirely. CI changes are written as
                    // CIID diff rows by updateHistory4WOToCI.
                    if ((modifiedRow.getTableName().equals("WorkOrder") && colName.equals("DESCRIPTION"))
                            || (modifiedRow.getTableName().equals("WorkOrder_Queue") && colName.equals("CREATEDTIME"))
                            || (colName.equals("WORKORDERID"))
                            || modifiedRow.getTableName().equals("WorkOrderToCI")
                            || (modifiedRow.getTableName().equals("WorkOrder") && colName.equals("CIID")))
                    { //not Required to save Row
                    }
                    else
                    {
                        // Any column name containing "UDF" is replaced by its display alias from
                        // ColumnAliases. The alias is looked up for the row's original table name.
                        if (colName.indexOf("UDF") >= 0)
                        {
                            String tableName = modifiedRow.getOriginalTableName();
                            DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
                            Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), colName, 0);
                            colName = (String) udfDO.getValue("ColumnAliases", "ALIASNAME", crit);
                        }

                        updatedRow.set("COLUMNNAME", colName);
                        // Values are stored as text through toString, and a null value stays null.
                        updatedRow.set("PREV_VALUE", (oldValue == null) ? null : oldValue.toString());
                        updatedRow.set("CURRENT_VALUE", (currentValue == null) ? null : currentValue.toString());

                        output.addRow(updatedRow);
                    }
                }
            }
        }

    }

    private void updateHistory4WOToCI(Long[] newCIs, Long[] oldCIs, Long woID,
            Long userID, DataObject historyDO) throws Exception{

        ArrayList<Long> newList = new ArrayList<Long>();
        ArrayList<Long> oldList = new ArrayList<Long>();

        if(newCIs != null)
        {
            for(Long nl : newCIs)
            {
                newList.add(nl);
            }
        }
        else
        {
            newCIs = new Long[0];
        }
        
        if(oldCIs != null)
        {
            for(Long ol : oldCIs)
            {
                oldList.add(ol);
            }
        }
        else
        {
            oldCIs = new Long[0];
        }        
         
        // Every history row written in one call shares this timestamp.
        Long timeStamp = new Long(System.currentTimeMillis());
        // When every CI is removed, only one CI_SET_TO_NULL history row is written, with no diff
        // row. When both arrays are empty or null, nothing is written.
        if(oldCIs.length > 0 && newCIs.length == 0)
        {
            Row history4None = new Row("WorkOrderHistory");
            history4None.set("WORKORDERID",woID);
            history4None.set("OPERATIONOWNERID",userID);
            history4None.set("OPERATIONTIME",timeStamp);
            history4None.set("OPERATION","CI_SET_TO_NULL");
            historyDO.addRow(history4None);
        }
        else
        {            
            String addedCIs = "";
            // Added CIs are those in the new list but not the old one. For example, old {1,2} and
            // new {2,3} give addedCIs "3" and deletedCIs "1". Duplicates repeat, so new {3,3}
            // against an empty old list gives "3,3".
            for(Long term : newList)
            {
                if(!oldList.contains(term))
                {
                    addedCIs += term.toString()+",";
                }
            }
        
            if(addedCIs.length() >0)
            {
                // This drops the trailing comma, so "5,7," becomes "5,7".
                addedCIs = addedCIs.substring(0, addedCIs.length() - 1);
            
                Row history4Add = new Row("WorkOrderHistory");
                history4Add.set("WORKORDERID",woID);
                history4Add.set("OPERATIONOWNERID",userID);
                history4Add.set("OPERATIONTIME",timeStamp);
                history4Add.set("OPERATION","CI_ASSOCIATED");
                historyDO.addRow(history4Add);
            
                Row updatedRow = new Row("WorkOrderHistoryDiff");
                // The diff row takes HISTORYID from the history row after that row is added to
                // historyDO, which ties the CIID diff to its CI_ASSOCIATED entry.
                updatedRow.set("HISTORYID",history4Add.get("HISTORYID"));
                updatedRow.set("COLUMNNAME","CIID");
                updatedRow.set("CURRENT_VALUE",addedCIs);
                historyDO.addRow(updatedRow);
            }
        
            String deletedCIs = "";
            for(Long term : oldList)
            {
                if(!newList.contains(term))
                {
                    deletedCIs += term.toString()+",";
                }
            }
        
            if(deletedCIs.length() >0)
            {
                deletedCIs = deletedCIs.substring(0, deletedCIs.length() - 1);
            
                Row history4Del = new Row("WorkOrderHistory");
                history4Del.set("WORKORDERID",woID);
                history4Del.set("OPERATIONOWNERID",userID);
                history4Del.set("OPERATIONTIME",timeStamp);
                history4Del.set("OPERATION","CI_DETACHED");
                historyDO.addRow(history4Del);
            
                Row updatedRow = new Row("WorkOrderHistoryDiff");
                updatedRow.set("HISTORYID",history4Del.get("HISTORYID"));
                updatedRow.set("COLUMNNAME","CIID");
                updatedRow.set("CURRENT_VALUE",deletedCIs);
                historyDO.addRow(updatedRow);
            }
        }
    }

    /**
     * Hold or UnHold the request held in the given DataObject
     *
     * @param  woDO DataObject having WorkOrder details with WorkOrder Row and WorkOrderStates row.
     * @param operation String hold or unhold
     *
     * @return boolean status of the operation success or failure
     */
    public boolean requestHoldOperation(DataObject woDO, String operation, HttpServletRequest request, String stat) throws Exception
    {
        // A null workID makes the overload use the first WorkOrder and WorkOrderStates rows in
        // woDO.
        boolean tt = requestHoldOperation(null, woDO, operation, request, stat);
        return tt;
    }

    /**
     * <p>This method is used to hold or unhold the request using the specified workOrder id and 
     * return the success of the operation. If workOrder is null then the workOrder details in 
     * the given dataobject <code>related row</code> will be considered.</p>
     *
     * @param  workID :- workOrder id
     * @param  woDO :- DataObject having WorkOrder details with WorkOrder Row and WorkOrderStates row.
     * @param operation :- String hold or unhold
     * @return boolean status of the operation success or failure
     */
    public boolean requestHoldOperation(Long workID, DataObject woDO, String operation, HttpServletRequest request, String stat) throws Exception
    {
        logger.log(Level.FINE, " Start of requestHoldOperation Status=" + stat);
        Long woID = null;
        boolean result = false;

        boolean isStatusMand = false;
        try
        {
            // The literal "Status" is replaced by the ID of the "Open" status for unhold, or of
            // "Onhold" for anything else. Any other stat must be a numeric status ID, because it
            // is later parsed with new Long(stat).
            if ((stat != null) && stat.equals("Status"))
            {
                if ((operation != null) && operation.equals("unhold"))
                {
                    stat = sdUtil.getStatusID("Open").toString();
                }
                else
                {
                    stat = sdUtil.getStatusID("Onhold").toString();
                }
            }
            String statusChangeCommentMand = GlobalConfigUtil.getInstance().getGlobalConfigValue("mandatory", "StatusChangeReason");
            if ((statusChangeCommentMand != null) && "true".equals(statusChangeCommentMand))
            {
                isStatusMand = true;
            }

            // An empty woDO, or one without WorkOrder, leaves everything untouched and returns
            // false.
            if (!woDO.isEmpty() && woDO.containsTable("WorkOrder"))
            {
                Row woRow = null;
                Row wosRow = null;
                if (workID == null)
                {
                    woRow = woDO.getRow("WorkOrder");
                    wosRow = woDO.getRow("WorkOrderStates");
                }
                else
                {
                    Criteria cr1 = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workID, 0);
                    Criteria cr2 = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workID, 0);
                    woRow = woDO.getRow("WorkOrder", cr1);
                    wosRow = woDO.getRow("WorkOrderStates", cr2);
                }
                // Overdue check 
                boolean isOD = (Boolean) wosRow.get("ISOVERDUE");
                boolean isFrOD = (Boolean) wosRow.get("IS_FR_OVERDUE");
                boolean isCatalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
                long dueByT = (Long) woRow.get("DUEBYTIME");
                Long siteId = (Long) woRow.get("SITEID");
                // A request with no due time (DUEBYTIME <= 0) is treated as overdue. A hold on it
                // is then flagged ISAFTEROVERDUE, and unhold will not push its due times.
                if (dueByT <= 0)
                {
                    isOD = true;
                }
                Long prevCompletedTime = (Long) woRow.get("COMPLETEDTIME");//Previous request completion time
                String prevStatusID = null;
                if (wosRow.get("STATUSID") != null)
                {
                    prevStatusID = ((Long) wosRow.get("STATUSID")).toString();
                }
                // operation must not be null at this point. A value other than "hold" or "unhold"
                // changes nothing and returns false, but the request attribute below is still set.
                if (operation.equals("hold"))
                {
                    logger.log(Level.FINE, "requestHoldOperation >>>  operation hold  started ###");
                    result = true;
                    Row reqHoldRow = new Row("RequestOnHold");
                    reqHoldRow.set("WORKORDERID", woRow.get("WORKORDERID"));
                    // The hold starts at the previous completion time only when a previous status
                    // exists that is neither pending nor Resolved. Otherwise it starts now.
                    if ((prevStatusID != null) && (!(sdUtil.getIsPending(new Long(prevStatusID)))) && (!prevStatusID.equals(sdUtil.getStatusID("Resolved").toString())))
                    {
                        reqHoldRow.set("STARTTIME", prevCompletedTime);
                    }
                    else
                    {
                        reqHoldRow.set("STARTTIME", new Long(System.currentTimeMillis()));
                    }

                    if (isOD)
                    {
                        // The flag is set only when true. Left unset, it reads back as null on
                        // unhold, and null is handled the same as false there.
                        reqHoldRow.set("ISAFTEROVERDUE", new Boolean(true));
                    }

                    DataObject reqHoldDO = (DataObject) ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                    reqHoldDO.addRow(reqHoldRow);

                    woDO.addRow(reqHoldRow);
                    wosRow.set("STATUSID", new Long(stat));
                    if (isStatusMand && request != null)
                    {
                        if (request.getParameter("desc") != null)
                        {
                            addStatusCommentInfo(request.getParameter("desc").toString());
                        }
                    }
                    // The hold only changes rows inside woDO; saving woDO is left to the caller.
                    woDO.updateRow(wosRow);
                }
                else if (operation.equals("unhold"))
                {
                    woID = (Long) woRow.get("WORKORDERID");
                    Long slaID = (Long) woRow.get("SLAID");

                    HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaID, siteId, "SLA", null, isCatalogTemplate);
                    boolean isOverRideOH = false;
                    if (slaDetails != null)
                    {
                        // IS24HourSLA is passed on as the override flag to the operational-hours
                        // lookups below.
                        isOverRideOH = (Boolean) slaDetails.get("IS24HourSLA");
                    }
                    TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);

                    HashMap operationalDetails = null;
                    logger.log(Level.FINE, "requestHoldOperation >>> UnHold operation starting #### for workorder:" + woID + " slaID:" + slaID);

                    result = true;
                    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RequestOnHold"));
                    sq.addSelectColumn(Column.getColumn("RequestOnHold", "*"));
                    Criteria reqHoldCr = new Criteria(Column.getColumn("RequestOnHold", "WORKORDERID"), woID, 0);
                    // An open hold is a RequestOnHold row for this work order whose ENDTIME is
                    // still 0.
                    reqHoldCr = reqHoldCr.and(new Criteria(Column.getColumn("RequestOnHold", "ENDTIME"), new Long(0), 0));
                    sq.setCriteria(reqHoldCr);
                    logger.log(Level.FINE, "SQL is : " + RelationalAPI.getInstance().getSelectSQL(sq));

                    DataObject reqHoldDO = DataAccessUtil.getInstance().get(sq);

                    Boolean AfterOD = null;
                    long workingDelta = 0;
                    if (reqHoldDO.containsTable("RequestOnHold"))
                    {
                        int noRows = reqHoldDO.size("RequestOnHold");
                        // Only the first open hold row is closed and used for the working-time
                        // delta.
                        Row reqHoldFirstRow = reqHoldDO.getFirstRow("RequestOnHold");
                        AfterOD = (Boolean) reqHoldFirstRow.get("ISAFTEROVERDUE");
                        long startTime = (Long) reqHoldFirstRow.get("STARTTIME");
                        long endTime = System.currentTimeMillis();
                        operationalDetails = WorkOrderTimerUtil.getInstance().getDayOperationalDetails(timeZone, startTime, isOverRideOH, siteId);
                        workingDelta = WorkOrderTimerUtil.getInstance().getWorkingHoursDeltaTime(startTime, endTime, siteId, operationalDetails);
                        reqHoldFirstRow.set("ENDTIME", new Long(endTime));
                        // Removing on hold time from scheduler
                        removeOnHoldSchedule(woID);
                        reqHoldDO.updateRow(reqHoldFirstRow);
                        logger.log(Level.FINE, "updated reqHoldDO :" + reqHoldDO);
                        logger.log(Level.FINE, "workingDelta--->" + workingDelta + " <---AfterOverDue--->" + AfterOD);
                        // update dataobject
                        ResourcesUtil.getInstance().update(reqHoldDO);
                        if (noRows > 1)
                        {
                            // delete old extras
                            logger.log(Level.FINE, "REQUESTONHOLD Delete Criteria is " + reqHoldCr);
                            // reqHoldFirstRow was saved with a non-zero ENDTIME just above, so
                            // reqHoldCr (ENDTIME = 0) no longer matches it and this delete removes
                            // only the other open hold rows. Running the delete before the update
                            // would remove the row whose hold was just closed.
                            ResourcesUtil.getInstance().getPersistenceRemote().delete(reqHoldCr);
                        }
                    }

                    // Due times move only if the hold did not begin after the request went overdue
                    // and some working time passed. For example, a hold spanning 2 working hours
                    // pushes DUEBYTIME 2 working hours later, measured on the calendar of the old
                    // due date.
                    if (((AfterOD == null) || (!AfterOD)) && (workingDelta != 0))
                    {
                        Long dueByTime_Old = (Long) woRow.get("DUEBYTIME");
                        Long resTime_Old = (Long) woRow.get("FR_DUETIME");
                        logger.log(Level.FINE, " dueByTime_Old " + dueByTime_Old);
                        // Without an SLA, DUEBYTIME stays unchanged and only FR_DUETIME may move.
                        if (slaID != null)
                        {
                            operationalDetails = WorkOrderTimerUtil.getInstance().getDayOperationalDetails(timeZone, dueByTime_Old, isOverRideOH, siteId);
                            woRow.set("DUEBYTIME", WorkOrderTimerUtil.getInstance().getEndTimeAfterUpdatingDelta(operationalDetails, dueByTime_Old, siteId, workingDelta));
                        }
                        if (!isFrOD)
                        {
                            // FR_DUETIME must be non-null here; a value of 0 or less means there
                            // is no first-response due time to shift.
                            if (resTime_Old > 0)
                            {
                                operationalDetails = WorkOrderTimerUtil.getInstance().getDayOperationalDetails(timeZone, resTime_Old, isOverRideOH, siteId);
                                woRow.set("FR_DUETIME", WorkOrderTimerUtil.getInstance().getEndTimeAfterUpdatingDelta(operationalDetails, resTime_Old, siteId, workingDelta));
                            }
                        }
                    }
                    if (isStatusMand && request != null)
                    {
                        if (request.getParameter("desc") != null)
                        {
                            addStatusCommentInfo(request.getParameter("desc").toString());
                        }
                    }
                    wosRow.set("STATUSID", new Long(stat));
                    // RequestOnHold was saved directly above, but the WorkOrder and
                    // WorkOrderStates changes only go into woDO for the caller to save.
                    woDO.updateRow(woRow);
                    woDO.updateRow(wosRow);
                }
                if (request != null)
                {
                    request.setAttribute("reqHold", operation);
                }
            }
        }
        catch (Exception e)
        {
            result = false;
            logger.log(Level.SEVERE, "  Exception while trying to hold/unhold request ", e);
            // The exception is logged and then rethrown, so callers never see a false result from
            // a failure.
            throw e;
        }
        logger.log(Level.FINE, " End of requestHoldOperation ");
        return result;
    }

    /**
     * Update the status of the threaded requests
     *
     * @throws Exception
     */
    public void updateStatus4ThdReqs(Long woID, Long statusID, HttpServletRequest request, String status) throws Exception
    {
        // request is not used; the status change is attributed to the current user from
        // HdServiceDeskUtil.
        updateStatus4ThdReqs(woID, statusID, HdServiceDeskUtil.getInstance().getUserId(), status);
    }

    /**
     * Update the status of the threaded requests
     *
     * @throws Exception
     */
    public void updateStatus4ThdReqs(Long woID, Long statusID, Long loggedUserID, String status) throws Exception
    {
        DataObject thdDO = DataAccessUtil.getInstance().get("WorkOrder_Threaded", new Criteria(Column.getColumn("WorkOrder_Threaded", "WORKORDERID"), woID, 0));
        Iterator it = thdDO.getRows("WorkOrder_Threaded");
        while (it.hasNext())
        {
            Row row = (Row) it.next();
            Long thdWOID = (Long) row.get("THD_WOID");

            DataObject woDO = this.getWorkOrderPersonality(thdWOID);
            // The work order itself is skipped even if it appears among its own threaded requests,
            // as is any ID with no WorkOrder row.
            if (woDO.containsTable("WorkOrder") && !thdWOID.equals(woID))
            {
                //Completion details 
                Row row1 = woDO.getFirstRow("WorkOrder");
                long createdTime = (Long) row1.get("CREATEDTIME");
                Long siteId = (Long) row1.get("SITEID");
                long compTime = System.currentTimeMillis();
                // Each threaded request is marked completed now, and its time spent is measured
                // from creation to now.
                row1.set("COMPLETEDTIME", new Long(compTime));

                Long slaID = (Long) row1.get("SLAID");
                long timeSpentOnReq = getTimeSpentOnReq(createdTime, compTime, thdWOID, siteId, slaID);
                row1.set("TIMESPENTONREQ", new Long(timeSpentOnReq));
                woDO.updateRow(row1);

                Row row2 = woDO.getFirstRow("WorkOrderStates");
                String prevStatusID = ((Long) row2.get("STATUSID")).toString();
                // Checking for holding/unholding the request
                if (!(sdUtil.getStatusStopClock(statusID)) || !(sdUtil.getStatusStopClock(new Long(status))))
                {
                    // A hold happens only when status stops the clock and statusID does not, and
                    // an unhold only in the reverse case. When both or neither stop the clock, the
                    // hold state is left alone.
                    if (sdUtil.getStatusStopClock(new Long(status)) && !sdUtil.getStatusStopClock(statusID))
                    { //Hold request
                        WorkOrderUtil.getInstance().requestHoldOperation(woDO, "hold", null, status);
                    }
                    else if (!sdUtil.getStatusStopClock(new Long(status)) && sdUtil.getStatusStopClock(statusID))
                    {  
                        //UnHold request
                        WorkOrderUtil.getInstance().requestHoldOperation(woDO, "unhold", null, status);
                    }
                }

                // This overwrites any status set by the hold or unhold call above with statusID.
                row2.set("STATUSID", statusID);
                woDO.updateRow(row2);
                update(woDO);

                //Create request history
                Long closestatusId = new Long(com.adventnet.servicedesk.utils.HdServiceDeskUtil.getInstance().getStatusID("Closed").toString());
                // History is always recorded as a CLOSE with the Closed status ID, whatever
                // statusID was applied.
                DataObject histDO = createHistory(woDO, loggedUserID, "CLOSE", closestatusId, null);
                if (histDO != null)
                {
                    // A null history DataObject is only logged, and the status change is still
                    // kept.
                    ResourcesUtil.getInstance().add(histDO);
                }
                else
                {
                    logger.log(Level.FINE, "History data obkject is null.  No history addded");
                }
            }
        }
    }

    /**
     * Creates the WorkOrder history without a description.
     *
     * @return The Modified History Data object.
     */
    public DataObject createHistory(DataObject woDO, Long userID, String operation, Long ownerID)
    {
        // This is the same as the five-argument call with a null description.
        return createHistory(woDO, userID, operation, ownerID, null);
    }

}
