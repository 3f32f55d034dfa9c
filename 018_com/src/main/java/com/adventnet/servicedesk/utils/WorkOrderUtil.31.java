package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil {
    private HdServiceDeskUtil sdUtil = null;
    private static Logger logger = Logger.getLogger( WorkOrderUtil.class.getName());
    
    /*
     * Method to check the status and perform various operation based on the status.
     */
    
    public void updateWorkorderStatus(Long parentWOID) throws Exception{
        // Reacts to an update on a request according to its current status. A clock-stopping
        // pending status is held or unheld. Resolved and closed requests may be reopened, under
        // the global reopen option for closed ones. Any other non-pending status is reopened. All
        // row changes are written together near the end.
        String globalReOpen = ServiceDeskUtil.getInstance().getGlobalReqReOpenOption();
        String onHoldOption=ServiceDeskUtil.getInstance().getOnholdOption();
        String reopenDays = ServiceDeskUtil.getInstance().getReOpenAgingConf();
        DataObject parentWODO = getInstance().getWorkOrderPersonality(parentWOID,null);
        // A missing work order leaves everything unchanged, including the CMDB counts.
        if(!parentWODO.isEmpty()) { 
            Row woRow = parentWODO.getFirstRow("WorkOrder");
            Row wosRow = parentWODO.getRow("WorkOrderStates");
            Long statusID = (Long)wosRow.get("STATUSID");
            Long openID = HdServiceDeskUtil.getInstance().getStatusID("Open"); // No I18N
            Long resolvedID = HdServiceDeskUtil.getInstance().getStatusID("Resolved"); // No I18N
            Long closedID = HdServiceDeskUtil.getInstance().getStatusID("Closed");// No I18N
            logger.log(Level.FINE,"Workorder StatusID in CheckRequestStatus is " + statusID);// No I18N
            // Cleared before branching, so every path that stores the status row also stores it as
            // unread.
            wosRow.set("ISREAD",Boolean.FALSE); // No I18N
            logger.log(Level.FINE,"statusid is "+statusID);// No I18N
            HdServiceDeskUtil.getInstance().getStatusID("OnHold");// No I18N
            logger.log(Level.FINE,"varonHoldOption returns :::::::::::" + onHoldOption);// No I18N
	    
            // Only pending statuses that stop the clock change hold state. With onHoldOption
            // "false" the request is held again at its current status. With "true" it is unheld to
            // Open and the technician is notified. Any other value changes only ISREAD.
            if(statusID != null && HdServiceDeskUtil.getInstance().getIsPending(statusID)){
                boolean isPending =  HdServiceDeskUtil.getInstance().getIsPending(statusID);
                if( statusID != null && HdServiceDeskUtil.getInstance().getStatusStopClock(statusID) && isPending && onHoldOption.equals("false")){
                    getInstance().requestHoldOperation(parentWODO,"hold",null,statusID.toString());// No I18N
                    
                }else if(statusID != null && HdServiceDeskUtil.getInstance().getStatusStopClock(statusID) && isPending && onHoldOption.equals("true")){
                    getInstance().requestHoldOperation(parentWODO,"unhold",null,openID.toString());// No I18N
                    logger.log(Level.FINE,"sending mail to tech");// No I18N
                    getInstance().notifyOnRequest((Long)wosRow.get("WORKORDERID"),(Long)wosRow.get("OWNERID"),"RequestReOpened");// No I18N
                }
                parentWODO.updateRow(wosRow);
                logger.log(Level.FINE, " parentWODO is "+parentWODO);// No I18N
            }else if(statusID != null && !HdServiceDeskUtil.getInstance().getIsPending(statusID) && statusID.equals(resolvedID)){
                wosRow.set("STATUSID", openID); // No I18N
                wosRow.set("REOPENED", Boolean.valueOf(true)); // No I18N
                getInstance().requestHoldOperation(parentWODO,"unhold",null,openID.toString());// No I18N
                getInstance().notifyOnRequest((Long)wosRow.get("WORKORDERID"),(Long)wosRow.get("OWNERID"),"RequestReOpened");// No I18N
                wosRow.set("NOTIFICATIONSTATUS","REQ_REPLY"); // No I18N
                logger.log(Level.FINE, "wosRow "+ wosRow);// No I18N
                parentWODO.updateRow(wosRow);
                woRow.set("COMPLETEDTIME",new Long(0));// No I18N
                woRow.set("TIMESPENTONREQ",new Long(0));// No I18N
                woRow.set("RESOLVEDTIME",new Long(0));// No I18N
	        parentWODO.updateRow(woRow);
            }else if(statusID != null && !HdServiceDeskUtil.getInstance().getIsPending(statusID) && statusID.equals(closedID)){
                logger.log(Level.FINE,"getGlobalReqReOpenOption returns :::::::::::" + globalReOpen);// No I18N
                // "Always" reopens. "Never" leaves the status and only sends a requester-update
                // notice. "TimePeriod" reopens within the configured number of days. Any other
                // value only stores ISREAD.
                if(globalReOpen.equals("Always"))// No I18N
                {
                    wosRow.set("STATUSID", openID); // No I18N
                    wosRow.set("REOPENED", Boolean.valueOf(true));// No I18N
                    // DUEBYTIME must be non-null here. A value of -1 or a null SLAID skips the due
                    // by recalculation.
                    long oldDueByTime = ((Long) woRow.get("DUEBYTIME")).longValue();// No I18N
                    Long slaid = ((Long) woRow.get("SLAID"));// No I18N
                    if((slaid != null) && (oldDueByTime != -1)){
                        // Read before COMPLETEDTIME is zeroed below, so the recalculation uses the
                        // real completion time.
                        long completedTime = ((Long) woRow.get("COMPLETEDTIME")).longValue();// No I18N
                        Long siteID = ((Long) woRow.get("SITEID"));// No I18N
                        boolean isOD = ((Boolean) wosRow.get("ISOVERDUE")).booleanValue();// No I18N
                        boolean isServiceTemplate = ((Boolean) woRow.get("IS_CATALOG_TEMPLATE")).booleanValue();// No I18N
                        logger.log(Level.FINE,"About to get the new due by time");// No I18N
                        long newDueByTime = getInstance().getDueByTimeForReopenedRequests(siteID, slaid, completedTime, oldDueByTime, isOD, parentWOID, isServiceTemplate);
                        logger.log(Level.INFO,"The newly calculated due by time is : " +newDueByTime);// No I18N
                        // A non-positive result keeps the old due by time.
                        if(newDueByTime > 0){
                            woRow.set("DUEBYTIME", newDueByTime);// No I18N
                            (parentWODO).updateRow(woRow);
                        }
                    }
                    else{
                        logger.log(Level.INFO,"SLA and Due by time not applied to request. Not making new due by time calculations");// No I18N
                    }
                    logger.log(Level.FINE,"sending mail to tech");// No I18N
                    getInstance().notifyOnRequest((Long)wosRow.get("WORKORDERID"),(Long)wosRow.get("OWNERID"),"RequestReOpened");// No I18N
                    woRow.set("COMPLETEDTIME",new Long(0));// No I18N
                   (parentWODO).updateRow(woRow);
                    }
                    else if(globalReOpen.equals("Never"))// No I18N
                { 
                logger.log(Level.FINE,"Inside Never returns :::::::::::" + globalReOpen);// No I18N
                getInstance().notifyOnRequest((Long)wosRow.get("WORKORDERID"),(Long)wosRow.get("OWNERID"),"RequesterUpdate");// No I18N
                }
                    else if(globalReOpen.equals("TimePeriod"))// No I18N
                    {
                        logger.log(Level.FINE,"Inside TimePeriod returns :::::::::::" + globalReOpen);// No I18N
                        wosRow.set("STATUSID", openID); // No I18N
                        long completedTimeMillis = ((Long) woRow.get("COMPLETEDTIME")).longValue();// No I18N
                        long sysTime = (new Long(System.currentTimeMillis())).longValue();
                        // Days elapsed since the request was completed
                        long diffTime = (((sysTime / 1000) - (completedTimeMillis / 1000)) / 60) / 60 / 24;
                        logger.log(Level.FINE,"Completed Time"+ completedTimeMillis + ":::::::::" +"Sys Time"+sysTime+"::::::::::"+"Time Diff"+diffTime);// No I18N
                        logger.log(Level.FINE,"varreopendays" + reopenDays);// No I18N
                        // diffTime is truncated to whole days. For example, a request closed 2
                        // days 23 hours ago gives 2, so with reopenDays "2" it is still reopened.
                        // reopenDays must parse as a number.
                        if (statusID.equals(closedID) && diffTime <= new Long(reopenDays)){
                            logger.log(Level.FINE,"Inside setThreadedRequestEntries MailProcessor.java - WorkOrderStates - ReOpen");// No I18N
                            wosRow.set("REOPENED", Boolean.valueOf(true));
                            long oldDueByTime = ((Long) woRow.get("DUEBYTIME")).longValue();// No I18N
                            Long slaid = ((Long) woRow.get("SLAID"));// No I18N
                            if((slaid != null) && (oldDueByTime != -1)){
                                long completedTime = ((Long) woRow.get("COMPLETEDTIME")).longValue();// No I18N
                                Long siteID = ((Long) woRow.get("SITEID"));// No I18N
                                boolean isOD = ((Boolean) wosRow.get("ISOVERDUE")).booleanValue();// No I18N
                                boolean isServiceTemplate = ((Boolean) woRow.get("IS_CATALOG_TEMPLATE")).booleanValue();// No I18N
                                logger.log(Level.FINE,"About to get the new due by time");// No I18N
                                long newDueByTime = getInstance().getDueByTimeForReopenedRequests(siteID, slaid, completedTime, oldDueByTime, isOD, parentWOID, isServiceTemplate);
                                logger.log(Level.FINE,"The newly calculated due by time is : " +newDueByTime);// No I18N
                                if(newDueByTime > 0){
                                    woRow.set("DUEBYTIME", newDueByTime);// No I18N
                                    (parentWODO).updateRow(woRow);
                                }
                            }
                            else{
                                logger.log(Level.FINE,"SLA and Due by time not applied to request. Not making new due by time calculations");// No I18N
                            }
                            logger.log(Level.FINE,"sending mail to tech");// No I18N
                            getInstance().notifyOnRequest((Long)wosRow.get("WORKORDERID"),(Long)wosRow.get("OWNERID"),"RequestReOpened");// No I18N
                        }
                        woRow.set("COMPLETEDTIME",new Long(0));// No I18N
                        (parentWODO).updateRow(woRow);
                    }
                    parentWODO.updateRow(wosRow);
                }
                else if(statusID != null && !HdServiceDeskUtil.getInstance().getIsPending(statusID)){
                    wosRow.set("STATUSID", openID); // No I18N
                    wosRow.set("REOPENED", Boolean.valueOf(true));
                    long oldDueByTime = ((Long) woRow.get("DUEBYTIME")).longValue();// No I18N
                    Long slaid = ((Long) woRow.get("SLAID"));// No I18N
                    if((slaid != null) && (oldDueByTime != -1)){
                        long completedTime = ((Long) woRow.get("COMPLETEDTIME")).longValue();// No I18N
                        Long siteID = ((Long) woRow.get("SITEID"));// No I18N
                        boolean isOD = ((Boolean) wosRow.get("ISOVERDUE")).booleanValue();// No I18N
                        boolean isServiceTemplate = ((Boolean) woRow.get("IS_CATALOG_TEMPLATE")).booleanValue();// No I18N
                        logger.log(Level.FINE,"About to get the new due by time.");// No I18N
                        long newDueByTime = getInstance().getDueByTimeForReopenedRequests(siteID, slaid, completedTime, oldDueByTime, isOD, parentWOID, isServiceTemplate);
                        logger.log(Level.FINE,"The newly calculated due by time is : " +newDueByTime);// No I18N
                        if(newDueByTime > 0){
                            woRow.set("DUEBYTIME", new Long(newDueByTime));// No I18N
                            (parentWODO).updateRow(woRow);
                        }
                    }
                    else{
                        logger.log(Level.INFO,"SLA and Due by time not applied to request. Not making new due by time calculations");// No I18N
                    }
                    logger.log(Level.FINE,"sending mail to tech");// No I18N
                    getInstance().notifyOnRequest((Long)wosRow.get("WORKORDERID"),(Long)wosRow.get("OWNERID"),"RequestReOpened");// No I18N
                    parentWODO.updateRow(wosRow);
                }
                // One write for every row change made in the branches above. The updateRow calls
                // only record changes in parentWODO.
                update(parentWODO);
                
          // Update CMDB  
            if(sdUtil.isCMDBEnabled()){
                Long newStatusID = (Long)parentWODO.getRow("WorkOrderStates").get("STATUSID"); // NO I18N
                if( !sdUtil.getIsPending(statusID) && sdUtil.getIsPending(newStatusID)){
                    Long serviceID = (Long)parentWODO.getRow("WorkOrder").get("SERVICEID"); // NO I18N
                    Long assetID = (Long)parentWODO.getRow("WorkOrder").get("CIID"); // NO I18N
                    if(serviceID != null){
                        HdCMDBUtil.getInstance().incrementCount(serviceID, "Request", "service"); // NO I18N 
                    }
                    if(assetID != null){
                        // Counts are raised for every CI associated with the work order; CIID only
                        // decides whether to look them up.
                        HdCMDBUtil.getInstance().incrementCount(WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(parentWODO), "Request");// NO I18N
                    }
                }
            }
        }
    }
    
    
    
    /**
     * Updates CMDB count for request
     */
    public void updateCMDB(String operation,DataObject woDO) throws Exception{
        if(sdUtil.isCMDBEnabled()){
            Row woRow = woDO.getRow("WorkOrder"); // No I18N
            Row wosRow = woDO.getRow("WorkOrderStates"); // No I18N
            Long serviceID = (Long)woRow.get("SERVICEID"); // No I18N
            Long ciID = (Long)woRow.get("CIID"); // No I18N
            Long statusID = (Long)wosRow.get("STATUSID"); // No I18N
            Long woID = (Long)woRow.get("WORKORDERID"); // No I18N
            
            ArrayList associatedCIIDs = new ArrayList();
            // Create and copy raise the counts only when the new request is in a pending status.
            // Close lowers them whatever the status. Any other operation changes nothing.
            if(operation.equals("CreateRequest") || operation.equals("CopyRequest")){
                if((serviceID != null || ciID != null) && sdUtil.getIsPending(statusID)){

                if(serviceID != null){
                        HdCMDBUtil.getInstance().incrementCount(serviceID, "Request", "service"); // NO I18N 
                }

                if(ciID != null){
                        HdCMDBUtil.getInstance().incrementCount(WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(woDO), "Request");// NO I18N
                 }
               
                }
            }
            else if(operation.equals("CloseRequest")){
                if(serviceID != null || ciID != null){
                    if(serviceID != null){
                        HdCMDBUtil.getInstance().decrementCount(serviceID, "Request", "service"); // NO I18N 
                    }

                    if(ciID != null){
                        HdCMDBUtil.getInstance().decrementCount(WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(woDO), "Request");// NO I18N
                     }  
                }
            }
            
        }
    }

  /**
   * Null-safe inequality. Two nulls give false, exactly one null gives true, otherwise the values
   * are compared with equals.
   */
  public boolean isFieldChanged(Long oldId,Long newId){
      boolean isFieldChanged = false;
                              if ((oldId != null) && (newId != null)) {
                                  if (!oldId.equals(newId)) {
                                      isFieldChanged = true;
                                  }
                              } else if (((oldId == null) && newId != null) || ((oldId != null) && newId == null)) {
                                  isFieldChanged = true;
                              }
      return isFieldChanged;
  }
  
  /**
   * Returns false and leaves the request attribute unset if the cost model cannot be built. A null
   * woID also ends up here, because toString is inside the try.
   */
  public boolean setReqWorkLog(Long woID,HttpServletRequest request) throws Exception{
    CVTableModelImpl cm;
    try {
        cm = (CVTableModelImpl) WorkLogUtil.getInstance().getRequestCostCVModel(woID.toString());
    } catch (Exception e) {
        logger.log(Level.SEVERE, "Exception occured while fetching worklog for " + woID);
        e.printStackTrace();
        return false;
    }
    request.setAttribute("costCVModel", cm);
    return true;
}

  /**
   * Builds one Hashtable per draft notification of the work order, newest LASTUPDATEDTIME first.
   * Each holds DRAFTID as a string, USERNAME, USERID and LASTUPDATEDTIME as epoch milliseconds.
   */
  public Vector getDrafts(Long woID) throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Drafts_Notification"));
        sql.addSelectColumn(Column.getColumn(null,"*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("Drafts","LASTUPDATEDTIME"),false));
        Join join = new Join("Drafts_Notification","AaaUser",new String[]{"USERID"},new String[]{"USER_ID"},2); 
        Join join2 = new Join("Drafts_Notification","Drafts",new String[]{"DRAFTID"},new String[]{"DRAFTID"},2); 
        sql.addJoin(join);
        sql.addJoin(join2);
        Criteria crit = new Criteria(Column.getColumn("Drafts_Notification", "WORKORDERID"), woID, 0);
        sql.setCriteria(crit);
        DataObject DO = DataAccessUtil.getInstance().get(sql);
        Iterator iter = DO.getRows("Drafts_Notification");
        Vector v = new Vector();
        if(iter != null)
        {
        while(iter.hasNext()){
            Hashtable h = new Hashtable();
            Row row = (Row)iter.next();
            String draftID = row.get("DRAFTID").toString();
            Long user_id = (Long)row.get("USERID");
            Iterator itr;
            // A key-only row is used to find the matching Drafts row in the same DataObject. If
            // none matches, this key row is kept, so every draft needs its Drafts row with
            // LASTUPDATEDTIME set.
            Row draftsRow = new Row("Drafts");
            draftsRow.set("DRAFTID",new Long(draftID));
            itr = DO.getRows("Drafts",draftsRow);          
            if(itr.hasNext()){
                draftsRow = (Row)itr.next();
                }
            long updateTime = Long.parseLong(draftsRow.get("LASTUPDATEDTIME").toString());
            new SimpleDateFormat("d MMM yyyy,HH:mm", Locale.US)
            .format(updateTime);
            // Same lookup for the user. FIRST_NAME must be set, as it is read with toString.
            Row aaaRow = new Row("AaaUser");
            aaaRow.set("USER_ID",user_id);
            itr = DO.getRows("AaaUser",aaaRow);
            if(itr.hasNext()){
                aaaRow = (Row)itr.next();
            }
            String userName = aaaRow.get("FIRST_NAME").toString();
            h.put("DRAFTID",draftID);
            h.put("USERNAME",userName);
            h.put("USERID",user_id);
            h.put("LASTUPDATEDTIME",updateTime);
            v.add(h);
        }
        }
        return v;
    }
  
  /**
   * Each row must carry WORKORDERID. All collected ids are set to false in the given column by one
   * update.
   */
  public void detachMappedIncidents(Iterator woIdList, String columnName)throws Exception{
	  ArrayList woArrayList=new ArrayList();
		while(woIdList.hasNext()){
			Row r = (Row) woIdList.next();
				long workorderid=new Long(r.get("WORKORDERID").toString());
				woArrayList.add(workorderid);
		}
         updateWorkOrder_MappedFields(columnName, false, woArrayList);
  }
  
  /**
	 * This method will update the parameter passed for relevant workorderid
	 * @param columnName
	 * @param isAvailability
	 * @param workorderid
	 * @exception Exception
	 */
         public void updateWorkOrder_MappedFields(String columnName, boolean isAvailability, long workorderid) throws Exception{
		// Single update filtered on the id; no row is read first.
		UpdateQueryImpl mappedFieldUpdateQuery=new UpdateQueryImpl("WorkOrder");
		Criteria c1 = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),workorderid, 0);
		mappedFieldUpdateQuery.setCriteria(c1);	
		mappedFieldUpdateQuery.setUpdateColumn(columnName, isAvailability);
		ResourcesUtil.getInstance().update(mappedFieldUpdateQuery);
	}


    public DataObject getDataObjectForTable(String tableName, String columnName,String search) throws Exception{
                    // search is matched against the column as given; all matching rows of the
                    // table are returned.
                    Criteria criteria = new Criteria(Column.getColumn(tableName,columnName), search, 0);
                    DataObject dataObject = DataAccessUtil.getInstance().get( tableName, criteria);
                    return dataObject;
            }
    /**
    * This method will update the parameter passed for relevant workorderid
    * @param columnName
    * @param intStatus
    * @param workorderid
    * @exception Exception
    */
   public void updateWorkOrder_MappedFields(String columnName, int intStatus, long workorderid) throws Exception{	  
           UpdateQueryImpl mappedFieldUpdateQuery=new UpdateQueryImpl("WorkOrder");
           Criteria c1 = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),workorderid, 0);
           mappedFieldUpdateQuery.setCriteria(c1);	
           mappedFieldUpdateQuery.setUpdateColumn(columnName, intStatus);
           ResourcesUtil.getInstance().update(mappedFieldUpdateQuery);
   }
   
   public void updateWorkOrder_MappedFields(String columnName, boolean isAvailability, ArrayList workorderid) throws Exception{
       UpdateQueryImpl mappedFieldUpdateQuery=new UpdateQueryImpl("WorkOrder");
       // The whole id list goes into one criteria, so all listed work orders are updated in a
       // single statement.
       Criteria c1 = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),(workorderid).toArray(),8);
       mappedFieldUpdateQuery.setCriteria(c1);	
       mappedFieldUpdateQuery.setUpdateColumn(columnName, isAvailability);
       ResourcesUtil.getInstance().update(mappedFieldUpdateQuery);
   }
   
   /**
    * The strings are the PARAMETER values looked up in GlobalConfig under TECH_LAST_UPDATE.
    * Changing one stops the last update time from being set for that action.
    */
   public enum WOAction {
        
        TECH_EDIT("TECH_EDIT"),
        TECH_MERGE("TECH_MERGE"),
        TECH_REPLY("TECH_REPLY"),
        TECH_NOTES("TECH_NOTES");
        
        private String gcActionStr;
        
        WOAction(String actionStrArg){
            this.gcActionStr = actionStrArg;
        }
        
        @Override
        public String toString()
        {
           return this.gcActionStr;
        }
    };
    
   /**
    * Stamps LAST_TECH_UPDATE on every WorkOrderStates row in the DataObject, but only when the
    * cached GlobalConfig holds PARAMVALUE "true" for this action. Returns true only if at least
    * one row was stamped.
    */
   private boolean setLastUpdateTimeInDO(DataObject workOrderDO, WOAction action) throws Exception {
       
       boolean isModified = false;
       DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
       Criteria catCriteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "TECH_LAST_UPDATE", 0);
       Criteria paramCriteria = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), action.toString(), 0);
       Criteria pValueCriteria = new Criteria(Column.getColumn("GlobalConfig","PARAMVALUE"), "true", 0);
       Criteria criteria = catCriteria.and(paramCriteria.and(pValueCriteria));
       Row gcRow = globalConfigDO.getRow("GlobalConfig", criteria);

       if (gcRow != null) {
           Iterator rowItr = workOrderDO.getRows("WorkOrderStates");
           while(rowItr.hasNext()){
                Row woStates = (Row)rowItr.next();
                long curTime = System.currentTimeMillis();
                woStates.set("LAST_TECH_UPDATE", curTime);
                isModified = true;
           }
       }else{
            logger.log(Level.INFO, "LUT Not set due to Global Config Data for Action ::: {0}", action.toString());
       }
       
       return isModified;
   }
   
   /**
    * Only WORKORDERID and LAST_TECH_UPDATE are fetched. The database is written only when the row
    * exists and the action is enabled in GlobalConfig.
    */
   public void setLastUpdateTimeInDB(long workorderId, WOAction action) throws Exception{
       SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
       sql.addSelectColumn(Column.getColumn("WorkOrderStates","WORKORDERID"));
       sql.addSelectColumn(Column.getColumn("WorkOrderStates","LAST_TECH_UPDATE"));
       Criteria criteria = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),new Long(workorderId), 0);
       sql.setCriteria(criteria);
       DataObject woDO = DataAccessUtil.getInstance().get(sql);
       
       if(!woDO.isEmpty()){
           boolean isModified = setLastUpdateTimeInDO(woDO, action);
           if(isModified){
               ResourcesUtil.getInstance().update(woDO);
           }
       }
   }
   
}
