/*
 * Manages technician leave records: each leave is one TechUnavailability row plus one
 * DateUnAvailability row per calendar day it covers, and the two are linked by LEAVEID. Applying
 * and editing a leave go through setLeaveValues, which copies the technician, backup, type,
 * comments and FROM/TO range from the HTTP request into those rows before they are persisted.
 * After that, queue and list notifications are sent when the matching GlobalConfig switch is "on".
 * Overlap checks read a cached DataObject of leave days from today onward for current and future
 * ranges, and query the database directly for earlier ones. Other methods build the leave-type
 * map, per-technician lists of pending requests grouped by due day, a grouped monthly leave-list
 * query and a permission check, all on one lazily created shared instance.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class LeaveUtil{

    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    private static LeaveUtil leaveUtil = null;
    private static final Logger logger = Logger.getLogger(LeaveUtil.class.getName());
    
    /**
     * Creates the instance on first use and, only at that moment, registers the type of the
     * TechUnavailability.BACKUPTECHNICIANID column with QueryUtil. Later calls return the same
     * object without repeating that registration.
     */
    public static LeaveUtil getInstance() throws Exception {
         if(leaveUtil == null) {
           leaveUtil = new LeaveUtil();
           Column backupTechId = Column.getColumn("TechUnavailability", "BACKUPTECHNICIANID");
           QueryUtil.setType("TechUnavailability",backupTechId);
         }
         return leaveUtil;
    }

    /**
     * Returns a map from LEAVETYPEID to leave type NAME. The map is cached under "SDP_LeaveTypes"
     * and registered against the LeaveTypeDefinition table. On a cache miss every
     * LeaveTypeDefinition row is loaded, the map is built, and the map is stored in the cache. If
     * the query returns null, an empty map is cached and returned.
     */
    public Hashtable getAllLeaveTypes() throws Exception {
        Hashtable allLeaveTypes = null;
        List tableNames = new ArrayList();
        tableNames.add("LeaveTypeDefinition");        
        allLeaveTypes = (Hashtable)CacheManager.getCacheRepository().getFromCache("SDP_LeaveTypes", tableNames, true);
        if(allLeaveTypes ==null ){
            allLeaveTypes = new Hashtable();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("LeaveTypeDefinition"));
            sq.addSelectColumn(Column.getColumn("LeaveTypeDefinition", "*"));
            DataObject doWO = null;
            doWO = DataAccessUtil.getInstance().get(sq);
            if (doWO != null) {
                   Iterator it = doWO.getRows("LeaveTypeDefinition");
                   while(it.hasNext()){
                        Row row = (Row)it.next();
                        allLeaveTypes.put((Long)row.get("LEAVETYPEID"),(String)row.get("NAME"));
                   }
            }
            CacheManager.getCacheRepository().addToCache("SDP_LeaveTypes", allLeaveTypes, tableNames);
        }
        return allLeaveTypes;
    }

    /**
     * Builds a new leave from the request parameters and persists it. Queue and list notifications
     * for "Apply" are sent afterwards, each only when its own GlobalConfig switch is on.
     */
    public DataObject addLeave(HttpServletRequest request) throws Exception {
                                
        DataObject leaveDO = ResourcesUtil.getInstance().constructDataObject();
        setLeaveValues(leaveDO,request,false);
        DataObject addDO =  ResourcesUtil.getInstance().add(leaveDO); 
        // The leave ID is taken from the DataObject that add returns, because the notifications
        // below look the leave up by this ID.
        Long leaveId = (Long)addDO.getFirstValue("TechUnavailability","LEAVEID");
        if(isLeaveNotificationEnabled("LeaveQueueNotification","QueueApplyLeave")){
                QueueUtil.getInstance().notifyQueueLeave(leaveId,"Apply");
        }
        if(isLeaveNotificationEnabled("LeaveListNotification", "ApplyLeave")){
            QueueUtil.getInstance().notifyListLeave(leaveId,"Apply");
        }
        return addDO; 
    }
    
    /**
     * Fills the TechUnavailability row and appends one DateUnAvailability row per day in the
     * FROM..TO range. With update=true the existing row in leaveDO is changed; otherwise a new row
     * is created. Parse errors on the numeric parameters or the dates propagate to the caller as
     * exceptions.
     */
    private void setLeaveValues(DataObject leaveDO, HttpServletRequest request,boolean update) throws Exception {
        
        SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
        Row leaveRow = null;
        if(update){
            leaveRow = leaveDO.getRow("TechUnavailability");
        }
        else{
            leaveRow = new Row("TechUnavailability");
        }
        
        // Creator and creation time are written only for a new leave, so an edit keeps the
        // original values.
        if(!update){
            leaveRow.set("CREATEDBY",(Long)request.getSession().getAttribute("userID"));
            leaveRow.set("CREATEDDATE",System.currentTimeMillis());
        }
        leaveRow.set("TECHNICIANID",new Long(request.getParameter("TECHNICIANID")) );
        
        request.getParameter("BACKUPTECHNICIANID");
        // Backup resolution: if BACKUPTECHNICIANID is absent or empty, or the user lacks the
        // "AssigningTechnician" permission, the backup becomes the technician on leave. The
        // literal string "null" clears the backup, and any other value is parsed as the backup's
        // ID.
        if(request.getParameter("BACKUPTECHNICIANID")!=null){
            if(request.getParameter("BACKUPTECHNICIANID").equals("")){
                leaveRow.set("BACKUPTECHNICIANID",new Long(request.getParameter("TECHNICIANID")) );
            }
            else if(!sdpAuthUtil.isUserPermitted(request, "AssigningTechnician" )){
                leaveRow.set("BACKUPTECHNICIANID",new Long(request.getParameter("TECHNICIANID")) );
            }
            else if(request.getParameter("BACKUPTECHNICIANID").equals("null")){
                leaveRow.set("BACKUPTECHNICIANID",null);
            }
            else{
                leaveRow.set("BACKUPTECHNICIANID",new Long(request.getParameter("BACKUPTECHNICIANID")));
            }
        }else{
            leaveRow.set("BACKUPTECHNICIANID",new Long(request.getParameter("TECHNICIANID")) );
        }
        
        
        leaveRow.set("LEAVETYPEID",new Long(request.getParameter("LEAVETYPEID")) );
        leaveRow.set("COMMENTS",request.getParameter("COMMENTS")); 
        String fromStr = request.getParameter("FROM");
        String toStr = request.getParameter("TO");
        
        // Both ends of the range are parsed with the shared dateFormat pattern, giving epoch
        // milliseconds for the start of each day.
        long fromDate = DateTime.dateInLong(fromStr,dateFormat);
        long toDate = DateTime.dateInLong(toStr,dateFormat);

        // The leave row is added or updated before the date rows are built, so each date row can
        // copy LEAVEID from it.
        if(update)
            leaveDO.updateRow(leaveRow);
        else{
            leaveDO.addRow(leaveRow);
        }

        // One row per day, both ends included; for example a FROM and TO three days apart produce
        // four rows. Calendar.add(DATE, 1) is used instead of adding a fixed 24 hours, so days of
        // other lengths still land on the next calendar day.
        Calendar cal = Calendar.getInstance();
        while(fromDate <= toDate){

            Row unRow = new Row("DateUnAvailability");
            unRow.set("LEAVEID", leaveRow.get("LEAVEID"));
            unRow.set("LEAVEDATE", new Long(fromDate));
            leaveDO.addRow(unRow);
            cal.setTimeInMillis(fromDate);
            cal.add(Calendar.DATE,1);
            fromDate = cal.getTimeInMillis();
        }
        // Midnight today is built from the current date with hours, minutes and seconds set to
        // zero. After the loop, fromDate holds the day after the last leave day, and the
        // DOBACKUPCONFIG request attribute is set when that value is at or after today's midnight.
        GregorianCalendar gcal =new GregorianCalendar();
        int date =  gcal.get(gcal.DATE);
        int month = gcal.get(gcal.MONTH);
        int year = gcal.get(gcal.YEAR);
        long currentDate;
        gcal.set(year,month,date,0,0,0);
        currentDate = gcal.getTimeInMillis();
        if(fromDate >= currentDate){
            request.setAttribute("DOBACKUPCONFIG","TRUE");    
        }
    }
    
    /**
     * Edits an existing leave. The old FROM, TO and type are read first so that a change can be
     * detected afterwards. The old DateUnAvailability rows are then deleted and the leave is saved
     * with a freshly built set of date rows.
     */
    public DataObject updateLeave(Long leaveId, HttpServletRequest request) throws Exception {
        
        Criteria crit = new Criteria(Column.getColumn("DateUnAvailability","LEAVEID"),leaveId,QueryConstants.EQUAL);
        // getLeaveDetails is called before anything is modified, so the map holds the stored
        // values rather than the new ones.
        HashMap map = getLeaveDetails(leaveId);
        long fromOld = DateTime.dateInLong((String)map.get("FROM"),dateFormat);
        long toOld = DateTime.dateInLong((String)map.get("TO"),dateFormat);
        long fromNew = DateTime.dateInLong(request.getParameter("FROM"),dateFormat);
        long toNew = DateTime.dateInLong(request.getParameter("TO"),dateFormat);
        long leaveTypeIdOld = ((Long)map.get("LEAVETYPEID")).longValue();
        long leaveTypeIdNew = Long.parseLong(request.getParameter("LEAVETYPEID"));
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TechUnavailability"));
        sql.addSelectColumn(Column.getColumn("TechUnavailability","*"));
        sql.setCriteria(new Criteria(Column.getColumn("TechUnavailability","LEAVEID"), leaveId, QueryConstants.EQUAL));
        DataObject leaveDO = DataAccessUtil.getInstance().get(sql);
        // Rebuilds the row from the request and appends new date rows to leaveDO before any
        // deletion takes place.
        setLeaveValues(leaveDO,request,true);
        // Every DateUnAvailability row of this leave is removed, so the update writes only the
        // dates built from the new range.
        ResourcesUtil.getInstance().delete( crit );
        DataObject updateDO=  ResourcesUtil.getInstance().update(leaveDO);
        
        // Notifications go out only when the range or the leave type changed. Editing just the
        // comments, the technician or the backup sends none.
        if(fromOld!=fromNew || toOld!=toNew || leaveTypeIdOld!=leaveTypeIdNew){
            if(isLeaveNotificationEnabled("LeaveQueueNotification","QueueApplyLeave")){
                QueueUtil.getInstance().notifyQueueLeave(leaveId,"Apply");
            }
            if(isLeaveNotificationEnabled("LeaveListNotification", "ApplyLeave")){
                QueueUtil.getInstance().notifyListLeave(leaveId,"Apply");
            }
        }
        return updateDO;
    }

    /**
     * Returns the stored fields of one leave, with FROM and TO formatted by dateFormat. The map is
     * empty when the leave does not exist, and it has no FROM or TO when the leave has no date
     * rows. The left join keeps a leave row even without dates, and the ascending sort on
     * LEAVEDATE places the earliest day first.
     */
    public HashMap getLeaveDetails(Long leaveId) throws Exception {

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TechUnavailability"));
        sql.addSelectColumn(Column.getColumn("TechUnavailability","*"));
        sql.addSelectColumn(Column.getColumn("DateUnAvailability","*"));
        String[] pkCol = {"LEAVEID"};

        sql.addJoin(new Join("TechUnavailability","DateUnAvailability",pkCol,pkCol,Join.LEFT_JOIN));
        sql.setCriteria(new Criteria(Column.getColumn("TechUnavailability","LEAVEID"), leaveId, QueryConstants.EQUAL));
        sql.addSortColumn(new SortColumn(Column.getColumn("DateUnAvailability","LEAVEDATE"),true));
        DataObject daob = DataAccessUtil.getInstance().get(sql);
        HashMap map = new HashMap();
        // The leave ID was not found, so an empty map is returned; callers test individual keys
        // such as TECHNICIANID.
        if(!daob.containsTable("TechUnavailability")){
            return map;
        }
        map.put("TECHNICIANID",daob.getFirstValue("TechUnavailability","TECHNICIANID"));
        map.put("BACKUPTECHNICIANID",daob.getFirstValue("TechUnavailability","BACKUPTECHNICIANID"));
        map.put("LEAVETYPEID",daob.getFirstValue("TechUnavailability","LEAVETYPEID"));
        map.put("COMMENTS",daob.getFirstValue("TechUnavailability","COMMENTS"));
        map.put("CREATEDBY",daob.getFirstValue("TechUnavailability","CREATEDBY"));
        map.put("CREATEDDATE",daob.getFirstValue("TechUnavailability","CREATEDDATE"));
        Long from = (Long)daob.getFirstValue("DateUnAvailability","LEAVEDATE");
        // A null first LEAVEDATE means the left join matched no date rows, so FROM and TO are left
        // out of the map.
        if(from == null){
            return map;
        }

        SimpleDateFormat sdf = null;

        sdf = new SimpleDateFormat(dateFormat);
        String fromDate = sdf.format(new Date(from.longValue()));
        map.put("FROM",fromDate);
        // The loop walks every date row and keeps the last one the iterator yields, which is taken
        // as the TO date.
        Row toRow = daob.getRow("DateUnAvailability");
        for(Iterator rows = daob.getRows("DateUnAvailability");rows.hasNext();){
        toRow=(Row)rows.next();
        }
        Long to = (Long)toRow.get("LEAVEDATE");
        sdf = new SimpleDateFormat(dateFormat);
        String toDate = sdf.format(new Date(to.longValue()));
        map.put("TO",toDate);
        return map;
    }

    /**
     * Sends the "Cancel" notifications while the leave rows still exist, then deletes the
     * TechUnavailability row for this LEAVEID.
     */
    public void cancelLeave(Long leaveId) throws Exception {
        
        Criteria crit = new Criteria(Column.getColumn("TechUnavailability","LEAVEID"),leaveId,QueryConstants.EQUAL);
        if(isLeaveNotificationEnabled("LeaveQueueNotification","QueueCancelLeave")){
                QueueUtil.getInstance().notifyQueueLeave(leaveId,"Cancel");
        }
        if(isLeaveNotificationEnabled("LeaveListNotification","CancelLeave")){
                QueueUtil.getInstance().notifyListLeave(leaveId,"Cancel");
        }
        ResourcesUtil.getInstance().delete( crit );
    }

    /**
     * Looks up the cached GlobalConfig row whose CATEGORY equals leaveNotifyType and whose
     * PARAMETER equals leaveType. Returns true only when its PARAMVALUE is exactly "on". An empty
     * cache or a missing row gives false.
     */
    public boolean isLeaveNotificationEnabled(String leaveNotifyType, String leaveType) throws Exception {

        Criteria cr = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),leaveNotifyType,QueryConstants.EQUAL);
        DataObject globalconfDO = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
        if(!globalconfDO.isEmpty()){
            cr = cr.and(Column.getColumn("GlobalConfig","PARAMETER"),leaveType,QueryConstants.EQUAL);
            Row resultc = globalconfDO.getRow("GlobalConfig",cr);
            if(resultc != null){
                String notify = (String)resultc.get("PARAMVALUE");
                if(notify.equals("on")){
                    return true;
                }
            }
        }
        return false;
    }

  /**
   * Collects IDs of pending work orders whose DUEBYTIME falls within [startTime, endTime] and
   * groups them by owner and day of month. The result maps keys like "T5_14" (owner 5, due on the
   * 14th) to lists of WORKORDERID values.
   */
  public HashMap getRequestsCount(long startTime, long endTime) throws Exception {

        SelectQueryImpl sql= new SelectQueryImpl(Table.getTable("WorkOrder","wo"));
        String[] woColName={"WORKORDERID"};
        sql.addSelectColumn(Column.getColumn("wo", "*"));
        sql.addSelectColumn(Column.getColumn("wos", "*"));
        // The left join to WorkOrderStates supplies OWNERID. The inner join to WorkOrder_Threaded
        // keeps only work orders that have a row in that table.
        sql.addJoin(new Join("WorkOrder","WorkOrderStates",woColName,woColName,"wo","wos",Join.LEFT_JOIN));
        sql.addJoin(new Join("WorkOrder","WorkOrder_Threaded",woColName,woColName,"wo","wot",Join.INNER_JOIN));

        // Starts from the "pending" status criteria and then narrows it to the due-time window,
        // both ends included.
        Criteria crit = HdSelectQueryUtil.getInstance().getStatusCriteria("pending");
        Criteria startCrit = new Criteria(Column.getColumn("wo", "DUEBYTIME"),startTime,QueryConstants.GREATER_EQUAL);
        Criteria endCrit = new Criteria(Column.getColumn("wo", "DUEBYTIME"),endTime,QueryConstants.LESS_EQUAL);
        Criteria timeCrit = startCrit.and(endCrit);
        crit = crit.and(timeCrit);
        
         Long loggedUser = ServiceDeskUtil.getInstance().getUserId();      
        // Site restriction applies only when sites are enabled and the logged-in user has
        // restricted access to requests. In that case only requests matching the user's site
        // criteria are counted.
        if(ServiceDeskUtil.getInstance().isSiteEnabled() && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", loggedUser ))
        {
            Criteria siteCriteria = ServiceDeskUtil.getInstance().getSiteCriteria(loggedUser, "wo", "SITEID", "SDP_REQUEST"); //NO I18N
            Criteria nosCriteria = null;
            // Users with the "ViewRequestsNotInAnySite" role also see requests that have no
            // SITEID.
            if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite"))
            {
                if(siteCriteria != null)
                {
                    siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("wo", "SITEID"), null, QueryConstants.EQUAL));
                }//NO I18N
                else
                {
                    siteCriteria = new Criteria(Column.getColumn("wo", "SITEID"), null, QueryConstants.EQUAL);
                }
            }
            if(siteCriteria != null)
            {
                crit = crit.and(siteCriteria);
            }
        }
        
        sql.setCriteria(crit);
        DataObject daob = DataAccessUtil.getInstance().get(sql);
        Iterator iter = daob.getRows("wo");
        Row woRow = null;
        Row wosRow = null;
        Long dueByTime = null;
        Long ownerId = null;
        HashMap techCounts = new HashMap();
        Criteria woCrit = null;
        while(iter.hasNext()){
            woRow = (Row)iter.next();
            // The WorkOrderStates row for this work order is found by WORKORDERID within the same
            // DataObject, not by a new query.
            woCrit = new Criteria(Column.getColumn("wos", "WORKORDERID"),woRow.get("WORKORDERID"),QueryConstants.EQUAL);
            wosRow = daob.getRow("wos", woCrit);
            dueByTime = (Long)woRow.get("DUEBYTIME");
            ownerId = (Long) wosRow.get("OWNERID");
            if(ownerId!=null && dueByTime!=null ){
                Date dueDate = new Date(dueByTime.longValue());
                // Date.getDate() gives only the day of month, so a window wider than a month
                // merges the same day number from different months under one key.
                String key = "T"+ownerId.toString()+"_"+dueDate.getDate();
                ArrayList list = (ArrayList)techCounts.get(key);
                if(list == null ){
                    list = new ArrayList();
                }
                list.add(woRow.get("WORKORDERID"));
                techCounts.put(key,list);
            }
        }

        return techCounts;
    }

    /**
     * Returns true when the technician in TECHNICIANID already has a leave day in the FROM..TO
     * range. A leaveId of -1 means a new leave; any other value excludes that leave's own days, so
     * an edit is not reported as overlapping itself. Only the database branch sets the APPLIED
     * request attribute.
     */
    public boolean isTechOnLeaveForDate(HttpServletRequest request, long leaveId) throws Exception {

        boolean result = false;
        Long techId=Long.parseLong(request.getParameter("TECHNICIANID"));
        String fromStr = request.getParameter("FROM");
        String toStr = request.getParameter("TO");
        GregorianCalendar gcal =new GregorianCalendar();       
        int date =  gcal.get(gcal.DATE);
        int month = gcal.get(gcal.MONTH);
        int year = gcal.get(gcal.YEAR);       
        long currDate;
        gcal.set(year,month,date,0,0,0);
        currDate = gcal.getTimeInMillis();
        // Calendar.set leaves the current milliseconds in place, so dividing by 1000 and
        // multiplying back gives exact midnight. For example, ...00:00:00.537 becomes
        // ...00:00:00.000.
        currDate = currDate/1000 * 1000;
        long fromDate = DateTime.dateInLong(fromStr,dateFormat);
        long toDate = DateTime.dateInLong(toStr,dateFormat);

        Criteria fromDateCriteria = new Criteria(Column.getColumn("DateUnAvailability","LEAVEDATE"), fromDate,QueryConstants.GREATER_EQUAL);
        Criteria toDateCriteria = new Criteria(Column.getColumn("DateUnAvailability","LEAVEDATE"), toDate,QueryConstants.LESS_EQUAL);
        Criteria leaveIdCriteria = new Criteria(Column.getColumn("DateUnAvailability","LEAVEID"),leaveId,QueryConstants.NOT_EQUAL);
        Criteria techCriteria = new Criteria(Column.getColumn("TechUnavailability","TECHNICIANID"),techId,QueryConstants.EQUAL);

        // From date is today or later: check against the cached leave data
        if(fromDate >= currDate){
             // The cached DataObject holds only leave days from today onward, as built by
             // getBackupTechSelectQuery, which is why this branch is used only when FROM is today
             // or later.
             DataObject daob = getDOForTechUnavailability();
			 logger.log(Level.FINE, "DataObject accessed from the LeaveCache= "+daob); //No I18N
            List tableNames = new ArrayList(2);
            tableNames.add("TechUnavailability"); //No I18N
            tableNames.add("DateUnAvailability"); //No I18N
            Iterator itr = null;
            // Any leaveId which is not same as passed leaveId
            if(leaveId != -1){
                itr = daob.getRows("DateUnAvailability",fromDateCriteria.and(toDateCriteria.and(leaveIdCriteria))); //No I18N
            }
            else { // Apply Leave
                itr = daob.getRows("DateUnAvailability",fromDateCriteria.and(toDateCriteria)); //No I18N
            }
            Row duRow = null;
            Row tuRow = null;

            // Each matching date row counts as a clash only if its parent TechUnavailability row
            // belongs to the same technician; the loop still visits every remaining row.
            while(itr.hasNext()){
               duRow = (Row)itr.next();
               Criteria crit = new Criteria(Column.getColumn("TechUnavailability","LEAVEID"), duRow.get("LEAVEID"), QueryConstants.EQUAL); //No I18N
               tuRow = daob.getRow("TechUnavailability",crit.and(techCriteria)); //No I18N
               if(tuRow != null){
                       result = true;
               }
             
            }
        }
        else { // from date is before today: query the database
        // For ranges starting before today the cache lacks those days, so the overlap is checked
        // against the database with the same criteria.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("TechUnavailability"));
        String[] column11 = {"LEAVEID"}; //No I18N
        String[] column12 = {"LEAVEID"}; //No I18N
        Join join1 = new Join("TechUnavailability", "DateUnAvailability", column11 ,column12,Join.LEFT_JOIN); //No I18N
        sq.addJoin(join1);
        sq.setCriteria(techCriteria.and(fromDateCriteria.and(toDateCriteria)));
        // This replaces the criteria set just above, adding the exclusion of the leave being
        // edited.
        if (leaveId != -1){
             sq.setCriteria(techCriteria.and(fromDateCriteria.and(toDateCriteria.and(leaveIdCriteria))));
        }
        sq.addSelectColumn(Column.getColumn("TechUnavailability","*"));  //No I18N
        sq.addSelectColumn(Column.getColumn("DateUnAvailability","*")); //No I18N
        DataObject daob = DataAccessUtil.getInstance().get(sq);
		logger.log(Level.FINE, "DataObject fetched from the Query= "+daob); //No I18N
        if (!daob.isEmpty()){
             request.setAttribute("APPLIED","TRUE");
             result = true;
        }
        }
        return result;
    }

    /**
     * Returns leave rows joined with their days from today onward, cached under
     * "TECH_UNAVAILABILITY_DO" and registered against both tables. The query runs only when the
     * cache entry is missing.
     */
    public DataObject getDOForTechUnavailability() throws Exception {
    ArrayList tables = new ArrayList(2);
    tables.add("TechUnavailability");
    tables.add("DateUnAvailability");
    // The cached object is returned as is, so changes made to it by callers affect later readers
    // of the cache.
    DataObject leaveDO = (DataObject)CacheUtil.getFromCache("TECH_UNAVAILABILITY_DO");
        if(leaveDO == null){
            SelectQuery sql = getBackupTechSelectQuery();
            leaveDO = DataAccessUtil.getInstance().get(sql);
            CacheUtil.addToCache("TECH_UNAVAILABILITY_DO",leaveDO,tables);
        }
    return leaveDO;
    }

    /**
     * Builds the query for all leaves and their days dated on or after today's midnight.
     */
    public SelectQueryImpl getBackupTechSelectQuery(){

        GregorianCalendar gcal =new GregorianCalendar();
        int date =  gcal.get(gcal.DATE);
        int month = gcal.get(gcal.MONTH);
        int year = gcal.get(gcal.YEAR);
        long formatedduebytime;
        gcal.set(year,month,date,0,0,0);
        formatedduebytime = gcal.getTimeInMillis();
        // Truncates to whole seconds so that leftover milliseconds from Calendar.set do not push
        // midnight forward and exclude today's leave day.
        formatedduebytime = formatedduebytime/1000 * 1000;
        Criteria cr1 = new Criteria(Column.getColumn("DateUnAvailability","LEAVEDATE"), formatedduebytime,QueryConstants.GREATER_EQUAL);
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TechUnavailability"));
        String[] column21 = {"LEAVEID"};
        String[] column22 = {"LEAVEID"};
        Join join2 = new Join("TechUnavailability", "DateUnAvailability", column21 ,column22,Join.LEFT_JOIN);
        sq.addJoin(join2);
        sq.addSelectColumn(Column.getColumn("TechUnavailability","*"));
        sq.addSelectColumn(Column.getColumn("DateUnAvailability","*"));
        sq.setCriteria(cr1);

        return sq;
    }
	
	 /**
	  * Returns a grouped query with one row per leave that has at least one day between
	  * monthStartDate and monthEndDate, both included. Each row carries FROMDATE and TODATE
	  * (earliest and latest day) and the first names of the technician and the backup.
	  */
	 public SelectQuery getBackupTechListSelectQuery(Long monthStartDate, Long monthEndDate) throws Exception {

        SelectQuery leaveIdQuery = new SelectQueryImpl(Table.getTable("DateUnAvailability"));    
        Criteria monthStartCriteria = new Criteria(Column.getColumn("DateUnAvailability","LEAVEDATE"),monthStartDate,QueryConstants.GREATER_EQUAL);
        Criteria monthEndCriteria = new Criteria(Column.getColumn("DateUnAvailability","LEAVEDATE"),monthEndDate,QueryConstants.LESS_EQUAL);
        leaveIdQuery.setCriteria(monthStartCriteria.and(monthEndCriteria));
        leaveIdQuery.addSelectColumn(Column.getColumn("DateUnAvailability","*"));
        DataObject leaveidDataObject = DataAccessUtil.getInstance().get(leaveIdQuery);
        // A size of -1 is treated as no rows, leaving an empty ID array.
        int size = leaveidDataObject.size("DateUnAvailability");
        if(size==-1)
            size=0;
        Long[] leaveIds = new Long[size];
        if(!leaveidDataObject.isEmpty()){
              // One ID is taken per date row, so a leave with several days in the month appears
              // several times in the IN list; this changes nothing in the result.
              Iterator itr = leaveidDataObject.get("DateUnAvailability","LEAVEID");
              int index=0;
              while(itr.hasNext()){
                  leaveIds[index] = ((Long)itr.next());
                  index++;
              }
         }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("TechUnavailability"));
        String[] column21 = {"LEAVEID"}; //No I18N
        String[] column22 = {"LEAVEID"}; //No I18N
        Join join2 = new Join("TechUnavailability", "DateUnAvailability", column21 ,column22,Join.LEFT_JOIN); //No I18N
        sq.addJoin(join2);
        String[] column31 = {"TECHNICIANID"}; //No I18N
        String[] column32 = {"USER_ID"}; //No I18N
        Join join3 = new Join("TechUnavailability", "AaaUser", column31 ,column32,Join.LEFT_JOIN); //No I18N
        sq.addJoin(join3);
		// The filter is on LEAVEID only, so FROMDATE and TODATE span the whole leave, including
		// days outside the month.
		sq.setCriteria(new Criteria(new Column("TechUnavailability","LEAVEID"),leaveIds,QueryConstants.IN));
        // AaaUser1 is a second alias of AaaUser, joined on the backup technician. This allows both
        // names to be selected in the same row.
        Criteria cr1 = new Criteria(Column.getColumn("TechUnavailability", "BACKUPTECHNICIANID"),Column.getColumn("AaaUser1","USER_ID"),QueryConstants.EQUAL);
        Join join4 = new Join("TechUnavailability", "TechUnavailability","AaaUser", "AaaUser1",cr1,Join.LEFT_JOIN); //No I18N
        sq.addJoin(join4);
        Column minDateColumn = Column.getColumn("DateUnAvailability","LEAVEDATE");
        // MIN and MAX over LEAVEDATE within each LEAVEID group give the first and last day of the
        // leave.
        minDateColumn=minDateColumn.minimum();
        minDateColumn.setColumnAlias("FROMDATE");
        sq.addSelectColumn(minDateColumn);

        Column maxDateColumn = Column.getColumn("DateUnAvailability","LEAVEDATE"); //No I18N
        maxDateColumn = maxDateColumn.maximum();
        maxDateColumn.setColumnAlias("TODATE"); //No I18N
        sq.addSelectColumn(maxDateColumn);
        // Rows are ordered by each leave's last day, ascending.
        SortColumn startDate = new SortColumn(maxDateColumn,true);
        sq.addSortColumn(startDate);
        
        // MIN is applied to the name columns so they can be selected under GROUP BY LEAVEID; each
        // group holds one technician and one backup, so this returns that name. The aliases reuse
        // the ID column names while holding first names.
        Column techCol = Column.getColumn("AaaUser","FIRST_NAME");
        techCol=techCol.minimum();
        techCol.setColumnAlias("TECHNICIANID");
        sq.addSelectColumn(techCol);

        Column backupTechCol = Column.getColumn("AaaUser1","FIRST_NAME");
        backupTechCol=backupTechCol.minimum();
        backupTechCol.setColumnAlias("BACKUPTECHNICIANID");
        sq.addSelectColumn(backupTechCol);

        List list = new ArrayList();
        Column groupByCol = new Column("TechUnavailability", "LEAVEID"); //No I18N
        list.add(groupByCol);
        GroupByClause groupBy = new GroupByClause(list);
        sq.setGroupByClause(groupBy);
        return sq;
	} 
	
	
    
    /**
     * Admins, site admins and coordinators may act on any leave. Any other user may act only when
     * each of TECHID, TECHNICIANID, or the owner of LEAVEID that is present equals their own user
     * ID. At least one of the three parameters must be present.
     */
    public boolean isAuthorizedForLeaveOperations(HttpServletRequest request) throws Exception
    {
        SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
        // A request naming no technician and no leave is rejected with IllegalArgumentException
        // instead of returning false.
        if(request.getParameter("TECHID") == null && request.getParameter("TECHNICIANID") == null && request.getParameter("LEAVEID") == null)
        {
            throw new IllegalArgumentException();
        }
        else if(!(sdpAuthUtil.isUserPermitted(request,"SDAdmin")||sdpAuthUtil.isUserPermitted(request,"SDSiteAdmin")||sdpAuthUtil.isUserPermitted(request,"SDCo-ordinator")))
        {
            // Every supplied identifier must match the logged-in user, and the first one that does
            // not match returns false.
            Long userid = ServiceDeskUtil.getInstance().getUserId();
            if(request.getParameter("TECHID") != null)
            {
                if(Long.valueOf(request.getParameter("TECHID")).compareTo(userid) != 0)
                {
                    return false;
                }
            }
            if(request.getParameter("TECHNICIANID") != null)
            {
                if(Long.valueOf(request.getParameter("TECHNICIANID")).compareTo(userid) != 0)
                {
                    return false;
                }
            }
            
            // The owner is read from the stored leave; an unknown LEAVEID yields no TECHNICIANID
            // and is refused.
            if(request.getParameter("LEAVEID") != null)
            {
                HashMap leaveDetails = new HashMap();
                leaveDetails = getInstance().getLeaveDetails( new Long(request.getParameter("LEAVEID")));
                if(leaveDetails.get("TECHNICIANID") == null)
                {
                    return false;
                }
                else if(!(((Long)leaveDetails.get("TECHNICIANID")).compareTo(userid) == 0))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Day, abbreviated month name and four-digit year. It is used both to parse FROM/TO from
     * requests and to format them in getLeaveDetails, so the strings written to the map can be
     * parsed back by this class.
     */
    private static String dateFormat = "dd MMM yyyy"; //No I18N

}
