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
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.setup.action.OperHoursDefAction;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil {

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * Shared by every instance and call. checkOperationalTime overwrites all four before reading
     * them when STARTTIME is defined; when it is absent they keep the previous values but are not
     * read, because is24X7 is then true.
     */
    private static Long startTimeHrs = new Long(0);
    private static Long startTimeMins = new Long(0);
    private static Long endTimeHrs = new Long(0);
    private static Long endTimeMins = new Long(0);
    private static boolean is24X7 = false;

    /**
     * True when givenTime falls inside the site's operational window on its own date, and, if
     * asked, that date is a working day. Year, month and day come from the JVM default time zone,
     * while the window is built in the site's zone.
     */
    public boolean checkOperationalTime(long givenTime, Long siteId, boolean checkForHoliday) throws Exception {
        Calendar cl = Calendar.getInstance(Locale.US);
        cl.setTimeInMillis(givenTime);
        int year = cl.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based.
        int month = cl.get(Calendar.MONTH) + 1;
        int day = cl.get(Calendar.DATE);

        HashMap operHours = new HashMap();

        if (siteId != null && !"null".equals(siteId)) {
            operHours = OperHoursDefAction.getOperData(siteId); // Site Id included
        } else {
            operHours = OperHoursDefAction.getOperData(ServiceDeskUtil.getInstance().getDefaultSiteId()); // Default System Operational hours
        }

        // A site with no STARTTIME is treated as open around the clock.
        if (operHours.get("STARTTIME") != null) {

            // "09:30:00" gives hours 9 and minutes 30; seconds are dropped. ENDTIME is expected
            // whenever STARTTIME is present.
            String[] operStartTime = ((String) operHours.get("STARTTIME")).split(":");
            startTimeHrs = new Long(operStartTime[0]);
            startTimeMins = new Long(operStartTime[1]);

            String[] operEndTime = ((String) operHours.get("ENDTIME")).split(":");
            endTimeHrs = new Long(operEndTime[0]);
            endTimeMins = new Long(operEndTime[1]);

            //identify 24x7 enabled or not
            String operStart = (String) operHours.get("STARTTIME");
            String operEnd = (String) operHours.get("ENDTIME");
            // Only exactly 00:00:00 to 23:59:00 counts as 24x7; 00:00:00 to 23:59:59 does not.
            if ((operStart.equals("00:00:00")) && (operEnd.equals("23:59:00"))) {
                is24X7 = true;
            } else {
                is24X7 = false;
            }
        } else {
            is24X7 = true;
        }

        if (!is24X7) {
            String dayStart = year + "-" + checkForSize(new Integer(month).toString()) + "-" + checkForSize(new Integer(day).toString()) + " " + checkForSize(startTimeHrs.toString()) + ":" + checkForSize(startTimeMins.toString()) + ":00";
            String dayEnd = year + "-" + checkForSize(new Integer(month).toString()) + "-" + checkForSize(new Integer(day).toString()) + " " + checkForSize(endTimeHrs.toString()) + ":" + checkForSize(endTimeMins.toString()) + ":00";

            /*
             * Get site time zone and compute
             */
            TimeZone siteTimeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
            long dayStartTime = DateTime.dateInLong(dayStart, "yyyy-MM-dd HH:mm:ss", siteTimeZone);
            long dayClosureTime = DateTime.dateInLong(dayEnd, "yyyy-MM-dd HH:mm:ss", siteTimeZone);

            // Both bounds are inclusive, but the end carries seconds 00, so with an end of 18:00 a
            // time of 18:00:30 falls outside.
            if (dayStartTime <= givenTime && givenTime <= dayClosureTime) {
                if (checkForHoliday) {
                    return checkForWorkingDay(year, month, day, siteId);
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            // The 24x7 path always checks for a working day, even when checkForHoliday is false.
            return checkForWorkingDay(year, month, day, siteId);
        }

    }

    public static boolean check4PreviousDay(int day, int month, int year) {

        GregorianCalendar grC = new GregorianCalendar(day, month - 1, year);

        // isLeapYear uses only its argument, so the calendar fields above do not affect the
        // leap-year test.
        return month == 1 && day == 1 || month == 2 && day == 1 || month == 2 && day == 28 && !grC.isLeapYear(year) || month == 2 && day == 29 && grC.isLeapYear(year) || month == 4 && day == 30 || month == 5 && day == 31 || month == 6 && day == 30 || month == 7 && day == 31 || month == 8 && day == 31 || month == 9 && day == 30 || month == 10 && day == 31 || month == 11 && day == 30 || month == 12 && day == 31;
    }

    /**
     * Formats a millisecond duration as hours and minutes, truncating seconds. For example,
     * 5,430,000 ms is 5430 s, which is 90 min, shown as "1hrs 30min". A negative input skips the
     * loop, so -60000 gives "0hrs -1min".
     */
    public static String getDisplayTime(long time) {

        logger.log(Level.FINE, " getDisplayTime : time {0} ", new Long(time));
        long millifactor = 1000;
        long minfactor = 60;

        long sec = time / millifactor;
        long min = sec / minfactor;

        logger.log(Level.FINE, " time : " + time + " sec : " + sec + "  min : " + min);
        long hrTime = 0;
        while (min >= 60) {
            logger.log(Level.FINE, " inside min"); //No I18n
            hrTime = hrTime + 1;
            min = min - 60;
            logger.log(Level.FINE, " hrTime :  " + hrTime + " min : " + min);
        }
        String timeStr = hrTime + "hrs " + min + "min"; //No I18n
        logger.log(Level.FINE, " getDisplayTime : {0} ", timeStr);
        return timeStr;

    }

    /**
     * Any failure, including loading the hours, yields false.
     */
    public boolean is24X7WorkHour(Long slaId, Long siteId) {
        try {
            HashMap operHours = new HashMap();

            if (siteId != null && !"null".equals(siteId)) {
                operHours = OperHoursDefAction.getOperData(siteId); // Site Id included
            } else {
                operHours = OperHoursDefAction.getOperData(ServiceDeskUtil.getInstance().getDefaultSiteId()); // Default System Operational hours
            }

            return is24X7WorkHour(slaId, operHours);
        } catch (Exception e) {
            logger.log(Level.FINE, "Exception determining 24x7 work hour", e);
            return false;
        }
    }

    /**
     * If an SLA definition exists, its OVERRIDEOH flag decides and the operational hours are
     * ignored. Otherwise the 00:00:00 to 23:59:00 rule applies. A missing STARTTIME ends in the
     * catch and gives false here, while checkOperationalTime counts it as 24x7.
     */
    public boolean is24X7WorkHour(Long slaId, HashMap operHours) {
        boolean result = false;
        try {
            DataObject slaDefDO = getSLAInformation(slaId);
            if (slaDefDO != null) {
                Row slaDefRow = slaDefDO.getFirstRow("SLADefinition");
                result = (Boolean) slaDefRow.get("OVERRIDEOH"); // No I18N
            } else {
                String operStart = (String) operHours.get("STARTTIME");
                String operEnd = (String) operHours.get("ENDTIME");
                if ((operStart.equals("00:00:00")) && (operEnd.equals("23:59:00"))) {
                    result = true;
                } else {
                    result = false;
                }
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "Exception determining 24x7 work hour", e);
            result = false;
        }
        return result;
    }

    private long getTimeSpentOnReq(long createdTime, long completedTime, Long woID, Long siteId, Long slaID) throws Exception {
        return WorkOrderTimerUtil.getInstance().getTimeSpentOnReq(createdTime, completedTime, woID, siteId, slaID);
    }

    private ResourcesUtil rUtil = null;

    /*
     * Method to get the ID - Name Hash of the Technicians and Requester
     */
    public Hashtable getTechAndReqNames() throws Exception {
        // The cache entry is registered against the AaaUser table name.
        final List tableNames = new ArrayList();
        tableNames.add("AaaUser");
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("TECH_REQ_NAMES", tableNames, true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaUser"));
            sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sql.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 2));
            // Only users whose SDUser status is ACTIVE are mapped from ID to first name. Hashtable
            // rejects null values, so a null FIRST_NAME throws NullPointerException.
            sql.setCriteria(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0));
            DataObject dataObject = rUtil.get(sql);
            Iterator iter = dataObject.getRows("AaaUser");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                hash.put(row.get("USER_ID"), row.get("FIRST_NAME"));
            } 
            CacheManager.getCacheRepository().addToCache("TECH_REQ_NAMES", (Hashtable)hash, tableNames);
        } 
        logger.log(Level.FINE, " getTechAndReqNames : " + hash);
        return (Hashtable)hash;
    }

    /**
     * To get the updated data.
     *
     * @param input.
     * @param output.
     */
    public void getUpdatedData(DataObject input, DataObject output) throws Exception {
        // With no queue ID, a deleted queue link's previous value is looked up from stored
        // history.
        getUpdatedData(input, output, (Long) null);
    }

    /**
     * To get the updated data.
     *
     * @param input.
     * @param output.
     */
    public void getUpdatedData(DataObject input, DataObject output, Long qID) throws Exception {
        logger.log(Level.FINE, "Input DO : {0}", input);
        List actionList = input.getOperations();
        int length = actionList.size();
        String listvalue;
        boolean check = false;
        // Stops at the first queue deletion, leaving check true.
        for (int i = 0; i < length; i++) {
            listvalue = actionList.get(i).toString();
            check = listvalue.startsWith("<DELETE><WorkOrder_Queue_PK");
            if (check) {
                break;
            }
        }
        if (check) {
            // A queue ID from the caller is used directly as the previous value.
            if (qID != null) {
                Row updatedRow = new Row("WorkOrderHistoryDiff");
                updatedRow.set("COLUMNNAME", "QUEUEID");  //NO I18N
                updatedRow.set("PREV_VALUE", qID.toString()); // No I18N
                updatedRow.set("CURRENT_VALUE",null);
                output.addRow(updatedRow);

            } else {

                // With no queue ID given, the previous value is the CURRENT_VALUE of this work
                // order's newest QUEUEID diff, meaning the highest HISTORYDIFFID. Output must
                // already hold a WorkOrderHistory row with WORKORDERID set.
                Row row = output.getRow("WorkOrderHistory");
                Long woID = (Long) row.get("WORKORDERID");

                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderHistory")); //No I18N

                Join joinn = new Join("WorkOrderHistory", "WorkOrderHistoryDiff", new String[]{"HISTORYID"}, new String[]{"HISTORYID"}, 2); // No I18N
                sql.addJoin(joinn);

                // The select list holds only MAX(HISTORYDIFFID) under its own alias, so the result
                // is read by index 1 below.
                Column col1 = Column.getColumn("WorkOrderHistoryDiff", "HISTORYDIFFID"); // No I18N
                col1 = col1.maximum();
                col1.setColumnName("HISTORYDIFFID");  //No I18N
                col1.setColumnAlias("HISTORYDIFFID");  // No I18N
                col1.setTableAlias("WORKORDERHISTORYDIFF"); // No I18N
                sql.addSelectColumn(col1);

                sql.setCriteria(new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), woID, 0).and(new Criteria(Column.getColumn("WorkOrderHistoryDiff", "COLUMNNAME"),"QUEUEID",0))); // No I18N

                RelationalAPI relapi = RelationalAPI.getInstance();
                Connection conn = DBUtilities.getInstance().getConnection("Update Workorder");
                Statement stmt = conn.createStatement();
                String tmp = null;
                try
                {
                    String query = relapi.getSelectSQL(sql);
                    ResultSet rs = stmt.executeQuery(query);
                    // The aggregate gives at most one row; the loop keeps the last value read.
                    while(rs.next())
                        tmp = rs.getString(1);

                    rs.close();
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                finally{
                    stmt.close();
                    DBUtilities.getInstance().closeConnection(conn);
                }

                String currentV = (String)DBUtilities.getInstance().getResultObject("WorkOrderHistoryDiff",new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYDIFFID"),tmp,0),"CURRENT_VALUE");
                Row updatedRow = new Row("WorkOrderHistoryDiff");
                updatedRow.set("COLUMNNAME", "QUEUEID"); // No I18N         
                updatedRow.set("PREV_VALUE", currentV); // No I18N
                updatedRow.set("CURRENT_VALUE",null);
                output.addRow(updatedRow);
            }
    }
                 
        // Second pass over the same operations, this time for per-column diffs.
        for (int i = 0; i < length; i++) {
            ActionInfo ai = (ActionInfo) actionList.get(i);
            Row modifiedRow = ai.getValue();
            List changedIndices = modifiedRow.getChangedColumnIndices();
            List columnList = modifiedRow.getColumns();
            // Deleted queue rows are recorded above
            if (3 == ai.getOperation() && modifiedRow.getTableName().equals("WorkOrder_Queue")) {
                    continue;
            }
            // Operations with no changed-column list produce no diff rows.
            if (changedIndices != null) {
                int length1 = changedIndices.size();
                for (int j = 0; j < length1; j++) {
                    Integer changedColumn = (Integer) changedIndices.get(j);
                    Object currentValue = modifiedRow.get(changedColumn.intValue());
                    Object oldValue = modifiedRow.getOriginalValue(changedColumn.intValue());
                   
                    Row updatedRow = new Row("WorkOrderHistoryDiff");
                    // Changed indices are 1-based while the column list is 0-based, hence the
                    // minus one.
                    String colName = (String) columnList.get(changedColumn.intValue() - 1);
                    // Columns in this chain are not recorded in history.
                    if (modifiedRow.getTableName().equals("WorkOrder")
                            && colName.equals("DESCRIPTION")) {      // No I18N
                        continue;
                    } else if (modifiedRow.getTableName().equals("WorkOrder_Queue") && colName.equals("CREATEDTIME")) { // No I18N
                        continue;
                    } else if (modifiedRow.getTableName().equals("WorkOrderStates") && colName.equals("LAST_TECH_UPDATE")) { // No I18N
                        continue;
                    } else if (modifiedRow.getTableName().equals("ONHOLDSCHEDULER")) {
                        continue;
                    } else if (colName.equals("WORKORDERID")) {
                        continue;
                    } else if (modifiedRow.getTableName().equals("WorkOrderToDescription") && colName.equals("FULLDESCRIPTION")) {
                        // The full description counts as changed only if it still differs after
                        // HTML cleaning. When it does, both sides are replaced by a marker, so the
                        // text itself never goes into the diff row.
                        String newVal = StringUtil.getInstance().getCleanHTML(currentValue.toString());
                        if(oldValue.toString().equals(newVal)) {
                            continue;
                        } else {
                            currentValue = "#History_In_File#";
                            oldValue = "#History_In_File#";
                        }
                    } else if (modifiedRow.getTableName().equals("WorkOrderToDescription") && colName.equals("ATTACHMENTID")) {
                        continue;
                    } else if (modifiedRow.getTableName().equals("WorkOrderToCI")) {   // No I18N
                        continue;
                    } else if (modifiedRow.getTableName().equals("WorkOrder") && colName.equals("CIID")) {   // No I18N
                        continue;
                    } else if (modifiedRow.getTableName().equals("WO_Resources")) {
                        continue;
                    } else if (modifiedRow.getTableName().equals("ResourcesQAMapping")) {
                        continue;
                    }else if (modifiedRow.getTableName().equals("WO_MarkTechnician") && colName.equals("TECHID")) {
                        continue;
                    }else if (modifiedRow.getTableName().equals("RequestResolver") && (colName.equals("TECHNICIANID") || "REQUESTID".equals(colName))) {
                        continue;
                    }else if (modifiedRow.getTableName().equals("RequestResolution") && (colName.equals("LASTUPDATEDTIME") || "REQUESTID".equals(colName))) {
                        continue;
                    }else if (modifiedRow.getTableName().equals("WorkOrder") && (colName.equals("COMPLETEDTIME") || colName.equals("RESOLVEDTIME") || colName.equals("TIMESPENTONREQ"))) { //No I18N
                        continue;
                    }else if (modifiedRow.getTableName().equals("WorkOrderStates") && colName.equals("CLOSEACCEPTED") ) {
                        continue;
                    }else if (modifiedRow.getTableName().equals("WorkOrderStates") && colName.equals("CLOSE_COMMENTS") ) {
                        continue;
                    } else if (modifiedRow.getTableName().equals("WorkOrder") && colName.equals("AUTOCLOSETIME")) {
                        continue;
                    } else if (modifiedRow.getTableName().equals("RequestOnHold") && input.containsTable("WorkOrderStates")) { //No I18N
                        Long statusID = (Long) input.getFirstValue("WorkOrderStates", "STATUSID");
                        if(HdServiceDeskUtil.getInstance().getStatusID("Resolved").equals(statusID)) {
                            continue;
                        }
                    }

                    boolean isEncrypted = false;
                    // For UDF columns the raw name is tested for UDF_DATE before it is swapped for
                    // its alias below, so this check must stay ahead of that lookup. Date UDFs
                    // hold epoch millis and are turned into readable text before being stored.
                    if(colName.indexOf("UDF") >= 0){
                        String tableName = modifiedRow.getOriginalTableName();
                        DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
                        Criteria crit = new Criteria(Column.getColumn("ColumnAliases","COLUMNNAME"),colName,0);
                        if(colName.indexOf("UDF_DATE") >= 0){
                            if(oldValue != null)
                                oldValue = ServiceDeskUtil.getTimeAsString(null, new Long(oldValue.toString()), "-", "EEE, MMM d HH:mm:ss z yyyy");
                            if(currentValue != null)
                                currentValue = ServiceDeskUtil.getTimeAsString(null, new Long(currentValue.toString()), "-", "EEE, MMM d HH:mm:ss z yyyy");
                        }
                        colName = (String) udfDO.getValue("ColumnAliases","ALIASNAME",crit);
                        isEncrypted = (Boolean) udfDO.getValue("ColumnAliases","IS_ENCRYPTED",crit);
                    }
                     // A diff row is written only if at least one side is non-null and non-empty.
                     if((oldValue != null && !"".equals(oldValue)) || (currentValue != null && !"".equals(currentValue))){
                    updatedRow.set("COLUMNNAME", colName); // No I18N

                    // Encrypted UDFs fill only the encrypted value columns; PREV_VALUE and
                    // CURRENT_VALUE stay unset.
                    if(isEncrypted){
                         updatedRow.set("PREV_ENCRYPTED_VALUE",oldValue == null ? null : oldValue.toString()); // No I18N
                        updatedRow.set("CURRENT_ENCRYPTED_VALUE",currentValue == null ? null : currentValue.toString());
                    }else{
                        updatedRow.set("PREV_VALUE",oldValue == null ? null : oldValue.toString()); // No I18N
                        updatedRow.set("CURRENT_VALUE",currentValue == null ? null : currentValue.toString());
                       }
                     output.addRow(updatedRow);
                     }
                  }
            }
        }
    }

    /**
     * Null arrays count as empty. Removing every CI writes a single CI_SET_TO_NULL row with no
     * diff. Otherwise additions and removals each get their own history row plus a diff listing
     * the IDs. For example, old {1,2} and new {2,3} give CI_ASSOCIATED "3" and CI_DETACHED "1".
     * All rows share one timestamp.
     */
    public void updateHistory4WOToCI(Long[] newCIs, Long[] oldCIs, Long woID, Long userID, DataObject historyDO) throws Exception {
        ArrayList<Long> newList = new ArrayList<Long>();
        ArrayList<Long> oldList = new ArrayList<Long>();
        if (newCIs != null) {
            for (Long nl : newCIs) {
                newList.add(nl);
            }
        } else {
            newCIs = new Long[0];
        }
        if (oldCIs != null) {
            for (Long ol : oldCIs) {
                oldList.add(ol);
            }
        } else {
            oldCIs = new Long[0];
        }
        Long timeStamp = new Long(System.currentTimeMillis());

        // When both lists are empty, the else branch finds no differences and adds nothing.
        if (oldCIs.length > 0 && newCIs.length == 0) {
            /*
             *  If no CI is associated with the WO any longer
             */
            Row history4None = new Row("WorkOrderHistory");
            history4None.set("WORKORDERID", woID);
            history4None.set("OPERATIONOWNERID", userID);
            history4None.set("OPERATIONTIME", timeStamp);
            history4None.set("OPERATION", "CI_SET_TO_NULL");

            historyDO.addRow(history4None);
        } else {
            String addedCIs = "";
            for (Long term : (newList)) {
                if (!oldList.contains(term)) {
                    addedCIs += term.toString() + ",";
                }
            }
            if (addedCIs.length() > 0) {
                // Drops the trailing comma, so "3,4," becomes "3,4".
                addedCIs = addedCIs.substring(0, addedCIs.length() - 1);

                Row history4Add = new Row("WorkOrderHistory");
                history4Add.set("WORKORDERID", woID);
                history4Add.set("OPERATIONOWNERID", userID);
                history4Add.set("OPERATIONTIME", timeStamp);
                history4Add.set("OPERATION", "CI_ASSOCIATED");

                historyDO.addRow(history4Add);

                Row updatedRow = new Row("WorkOrderHistoryDiff");
                // HISTORYID is read only after the history row is added, which ties the diff to
                // it; keep that order.
                updatedRow.set("HISTORYID", history4Add.get("HISTORYID")); // No I18N
                updatedRow.set("COLUMNNAME", "CIID");  //NO I18N
                updatedRow.set("CURRENT_VALUE", addedCIs); // No I18N
                historyDO.addRow(updatedRow);
            }

            String deletedCIs = "";
            for (Long term : (oldList)) {
                if (!newList.contains(term)) {
                    deletedCIs += term.toString() + ",";
                }
            }
            if (deletedCIs.length() > 0) {
                deletedCIs = deletedCIs.substring(0, deletedCIs.length() - 1);

                Row history4Del = new Row("WorkOrderHistory");
                history4Del.set("WORKORDERID", woID);
                history4Del.set("OPERATIONOWNERID", userID);
                history4Del.set("OPERATIONTIME", timeStamp);
                history4Del.set("OPERATION", "CI_DETACHED");

                historyDO.addRow(history4Del);

                Row updatedRow = new Row("WorkOrderHistoryDiff");
                updatedRow.set("HISTORYID", history4Del.get("HISTORYID")); // No I18N
                updatedRow.set("COLUMNNAME", "CIID");  //NO I18N
                updatedRow.set("CURRENT_VALUE", deletedCIs); // No I18N
                historyDO.addRow(updatedRow);
            }
        }
    }
    
    
   public boolean requestHoldOperation(DataObject woDO, String operation, HttpServletRequest request,String stat) throws Exception {
    return requestHoldOperation(null, woDO, operation, request,stat);  
   }
  
}
