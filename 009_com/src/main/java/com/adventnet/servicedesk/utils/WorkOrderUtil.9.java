package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil {

     private HdServiceDeskUtil sdUtil = null;

private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

/**
 * These strings are the keys that checkAndSendBRNotification looks up in the rule notification
 * table.
 */
public String email = "E-Mail";
public String sms = "SMS";



  /**
   * This function is to handle requests that are onhold and unhold
   * 
   * In case of onhold operation this function adds an entry in RequestOnHold  
   * In case of unhold it sets the endtime of the open RequestOnHold record (endtime 0) of the request,
   *    and, unless the request was put on hold after it was overdue, the working time spent on hold
   *    is added to the respond by and due by times of the workorder.
   */
  public boolean requestHoldOperation(Long workID, DataObject woDO,
		String operation, HttpServletRequest request, String stat) throws Exception 
  {
	  logger.log(Level.FINE," Start of requestHoldOperation Status="+stat);//No I18N
	  Long woID = null;
	  boolean result = false;
	  boolean isStatusMand = false;
	  String statusChangeComment = null;
	  try
      {
		   // The literal "Status" is a placeholder. It resolves to the Open status for unhold and
		   // to Onhold for anything else.
		   if(stat != null && stat.equals("Status"))
		   {
			   if(operation != null && operation.equals("unhold"))
			   {
				   stat = sdUtil.getStatusID("Open").toString();
			   }
			   else
			   {
				   stat = sdUtil.getStatusID("Onhold").toString();
			   }
		   }
		   
		   //see if mandatory status change reason is enabled in config data
		   String statusChangeCommentMand = GlobalConfigUtil.getInstance().getGlobalConfigValue("mandatory", "StatusChangeReason");
		   // A reason is read only when the request exists and the mandatory flag is "true". With
		   // a "mode" parameter it comes from "desc", without one from "statusChangeComment".
		   if(request != null && statusChangeCommentMand != null && "true".equals(statusChangeCommentMand))
		   {
			   isStatusMand = true;
			   if(request.getParameter("mode") != null && request.getParameter("desc") != null)
			   {
				   statusChangeComment = (String)request.getParameter("desc");
			   }
			   else if(request.getParameter("mode") == null && request.getParameter("statusChangeComment") != null)
			   {
				   statusChangeComment = (String)request.getParameter("statusChangeComment");
			   }
		   }
	       if ( !woDO.isEmpty() && woDO.containsTable("WorkOrder")) 
	       {
	           
	    	   Row woRow = null;
	           Row wosRow = null; 
	    	   // With no workID, the first WorkOrder and WorkOrderStates rows are used. Otherwise
	    	   // the rows are picked by that id.
	    	   if(workID == null){
	        	   woRow = woDO.getRow("WorkOrder");
	        	   wosRow = woDO.getRow("WorkOrderStates");
	    	   }
	    	   else{
	        	   Criteria cr1 = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), workID, QueryConstants.EQUAL);
	        	   Criteria cr2 = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), workID, QueryConstants.EQUAL);
	        	   woRow = woDO.getRow("WorkOrder", cr1);
	        	   wosRow = woDO.getRow("WorkOrderStates", cr2);
	    	   }
	    	  
	    	   // These casts unbox, so a null ISOVERDUE, IS_FR_OVERDUE, IS_CATALOG_TEMPLATE or
	    	   // DUEBYTIME throws NullPointerException. The catch below rethrows it.
	    	   boolean isOD = (Boolean) wosRow.get("ISOVERDUE");  
		       boolean isFrOD = (Boolean) wosRow.get("IS_FR_OVERDUE");  
		       boolean isCatalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
		       long dueByT = (Long) woRow.get("DUEBYTIME");
	           Long siteId = (Long) woRow.get("SITEID");
	           // A due-by time of zero or less is treated as already overdue. The hold row is then
	           // flagged ISAFTEROVERDUE, and unhold will not extend any due time.
	           if(dueByT <= 0)
	        	   isOD = true;
	           Long prevCompletedTime = (Long) woRow.get("COMPLETEDTIME");
	           String prevStatusID = null;
	           if(wosRow.get("STATUSID") != null)
	            prevStatusID = ((Long) wosRow.get("STATUSID")).toString();
	      
	           if (operation.equals("hold")) 
	           {
        	       logger.log(Level.FINE,"requestHoldOperation >>>  operation hold " + " started ###"); //No I18N

		           result = true;

		           boolean isOnholdRowExist = false;
		           // The open-hold lookup runs only when WORKORDERID is a Long. For any other
		           // value, a new hold row is always added.
		           if(woRow.get("WORKORDERID") instanceof Long)
		           {
			           Criteria reqHoldCr = new Criteria(Column.getColumn("RequestOnHold", "WORKORDERID"), woRow.get("WORKORDERID"), QueryConstants.EQUAL);
			           reqHoldCr = reqHoldCr.and(new Criteria(Column.getColumn("RequestOnHold", "ENDTIME"), new Long(0L), QueryConstants.EQUAL));
			           isOnholdRowExist = !DataAccessUtil.getInstance().get("RequestOnHold", reqHoldCr).isEmpty();
		           }
		           // At most one open hold (ENDTIME 0) is allowed per request. A second hold
		           // returns false before the status is touched.
		           if(isOnholdRowExist)
		           {
		        	   //On Hold Row already exist for the workorder
		        	   return false;
		           }
		           Row reqHoldRow = new Row("RequestOnHold");
		           reqHoldRow.set("WORKORDERID", woRow.get("WORKORDERID"));
		           // The hold start is backdated to the previous COMPLETEDTIME when the previous
		           // status is neither pending nor Resolved. Otherwise the hold starts now.
		           if( (prevStatusID != null) && !(sdUtil.getIsPending(new Long(prevStatusID))) && 
						   													!(prevStatusID.equals(sdUtil.getStatusID("Resolved").toString())))
		           {
		        	   reqHoldRow.set("STARTTIME",prevCompletedTime);
		           }
		           else
		           {
		        	   reqHoldRow.set("STARTTIME",new Long(System.currentTimeMillis()));
		           }
		           // ISAFTEROVERDUE is set only when overdue and left unset otherwise. Unhold
		           // reads it as null and treats null as "not after overdue".
		           if(isOD)
		        	   reqHoldRow.set("ISAFTEROVERDUE", Boolean.valueOf(true));
		           DataObject reqHoldDO = ResourcesUtil.getInstance().constructDataObject();
		           reqHoldDO.addRow(reqHoldRow);
		           // The hold row and the status change are only staged in woDO. Persisting them
		           // is left to the caller.
		           woDO.addRow(reqHoldRow);
		           wosRow.set("STATUSID", new Long(stat));
		           if(isStatusMand && request != null && statusChangeComment != null)
		           {
		        	   addStatusCommentInfo(statusChangeComment);
		           }
		           woDO.updateRow(wosRow);
	           }
	           
	           else if (operation.equals("unhold")) 
	           {
	        	   woID = (Long)woRow.get("WORKORDERID");
	        	   Long slaID = (Long) woRow.get("SLAID");
	        	   HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaID, siteId, "SLA", null,isCatalogTemplate);
	        	   boolean isOverRideOH = false;
	        	   boolean isOverRideHolidays = false;
	        	   boolean isOverRideWeekends = false;
					if(slaDetails != null)
					{
						isOverRideOH = (Boolean)slaDetails.get("IS24HourSLA");
						isOverRideHolidays = (Boolean)slaDetails.get("ISHolidayEnableSLA");
						isOverRideWeekends = (Boolean)slaDetails.get("ISWeekendEnableSLA");
					}
					TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
		        	HashMap operationalDetails = null;
	        	   logger.log(Level.FINE,"requestHoldOperation >>> UnHold operation " + "starting #### for workorder:"+woID+" slaID:"+slaID); //No i18N
	 	            result = true;
	 	           
	 	           //Query to get current unhold record. 
	 	           //This is the one where endtime is 0.
	 	           SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RequestOnHold"));
	 	           sq.addSelectColumn(Column.getColumn("RequestOnHold","*"));
	 	           // Rows are sorted by HOLDID ascending, so getFirstRow below is the oldest open
	 	           // hold, and its STARTTIME sets the length of the pause.
	 	           SortColumn sc = new SortColumn(Column.getColumn("RequestOnHold","HOLDID"), true);
	 	           sq.addSortColumn(sc);
	 	           Criteria reqHoldCr = new Criteria(Column.getColumn("RequestOnHold", "WORKORDERID"), woID, QueryConstants.EQUAL);
	           	   reqHoldCr = reqHoldCr.and(new Criteria(Column.getColumn("RequestOnHold", "ENDTIME"), new Long(0L), QueryConstants.EQUAL));
	           	   sq.setCriteria(reqHoldCr);
	 	           logger.log(Level.FINE, "SQL is : " + RelationalAPI.getInstance().getSelectSQL(sq));
	 	           DataObject reqHoldDO = DataAccessUtil.getInstance().get(sq);
	 	           
	 	           Boolean AfterOD = null;
	 	          	long workingDelta = 0;
	 	           if(reqHoldDO.containsTable("RequestOnHold")){

	 	        	   int noRows = reqHoldDO.size("RequestOnHold");
	 	        	   Row reqHoldFirstRow = reqHoldDO.getFirstRow("RequestOnHold");
	 	               AfterOD = (Boolean)reqHoldFirstRow.get("ISAFTEROVERDUE");
	 	               
	 	          	   long startTime = (Long) reqHoldFirstRow.get("STARTTIME");
		              long endTime = System.currentTimeMillis();
		          		
		          	   operationalDetails = WorkOrderTimerUtil.getInstance().getDayOperationalDetails(timeZone, startTime, isOverRideOH, siteId);
		          	   workingDelta = WorkOrderTimerUtil.getInstance().getWorkingHoursDeltaTime(startTime, endTime, siteId, operationalDetails, isOverRideHolidays, isOverRideWeekends);
			               
	 	           	   // The same endTime is used for the working delta and for ENDTIME, so the
	 	           	   // stored hold period matches the time added to the due dates.
	 	           	   reqHoldFirstRow.set("ENDTIME", new Long(endTime));

	 	           	 //Remove OnHold Schedule
		           	   removeOnHoldSchedule(woID);
		           	   reqHoldDO.updateRow(reqHoldFirstRow);
		           	   logger.log(Level.FINE,"updated reqHoldDO :"+reqHoldDO);
		           	   logger.log(Level.FINE, "workingDelta--->"+workingDelta+" <---AfterOverDue--->"+AfterOD); //No I18N
		           	   ResourcesUtil.getInstance().update(reqHoldDO);
	 	        	   
		           	   // The first row's ENDTIME is already non-zero when this runs, so this
		           	   // delete matches only the other open hold rows. Deleting before that update
		           	   // would remove the row that was just closed.
		           	   if(noRows>1)
		           	   {
		        		   logger.log(Level.FINE, "REQUESTONHOLD Delete Criteria is "+reqHoldCr);
		        		   ResourcesUtil.getInstance().delete(reqHoldCr);
		           	   }
	 	           }
	 	          
               // Due times are pushed out only when the hold began before the request was overdue
               // and some working time actually passed. With no open hold row, AfterOD stays null
               // and workingDelta stays 0, so only the status changes.
               if((AfterOD == null || !AfterOD) && (workingDelta != 0))
               {	           
	           	   Long dueByTime_Old = (Long) woRow.get("DUEBYTIME");
		           Long resTime_Old = (Long) woRow.get("FR_DUETIME");
		           logger.log(Level.FINE," dueByTime_Old "+dueByTime_Old);
		           // DUEBYTIME is shifted only for requests with an SLA. FR_DUETIME is shifted
		           // only while the first response is not overdue and has a positive due time.
		           if(slaID != null)
		           {
			            operationalDetails = WorkOrderTimerUtil.getInstance().getDayOperationalDetails(timeZone, dueByTime_Old, isOverRideOH, siteId);
			           
		            	woRow.set("DUEBYTIME", Long.valueOf(WorkOrderTimerUtil.getInstance().getEndTimeAfterUpdatingDelta(operationalDetails, dueByTime_Old.longValue(), siteId, workingDelta, isOverRideHolidays, isOverRideWeekends)));
		           }
		           // resTime_Old is unboxed here, so a null FR_DUETIME throws.
		           if(!isFrOD && resTime_Old > 0)
		           {
			           operationalDetails = WorkOrderTimerUtil.getInstance().getDayOperationalDetails(timeZone, resTime_Old, isOverRideOH, siteId);
			           woRow.set("FR_DUETIME", Long.valueOf(WorkOrderTimerUtil.getInstance().getEndTimeAfterUpdatingDelta(operationalDetails, resTime_Old.longValue(), siteId, workingDelta, isOverRideHolidays, isOverRideWeekends)));
		           }
               }

	 	       if(isStatusMand && request != null && statusChangeComment != null)
	           {
	        	   addStatusCommentInfo(statusChangeComment);
	           }
	           // The status is set after the due times so that both rows go into woDO as updated
	           // together. The caller must still persist woDO.
	           wosRow.set("STATUSID", new Long(stat));
	           woDO.updateRow(woRow);
	           woDO.updateRow(wosRow);
	           }
	           if(request != null)
	           {
	           request.setAttribute("reqHold", operation);
	           }
	       }
      }
      catch ( Exception e ) 
      {
           // An exception is always rethrown, so false comes back only from the duplicate-hold
           // check.
           result = false;
          logger.log(Level.SEVERE," Exception while trying to hold/unhold request ",e);
          throw e;
       }
      logger.log(Level.FINE," End of requestHoldOperation ");
      
      return result;
  }	
  

  /**
   * This method is used by the workorder in which the current one is threaded
   * @param woID
   * @param statusID
   * @param request
   * @param status
   * @throws Exception
   */
  public void updateStatus4ThdReqs(Long woID, Long statusID, HttpServletRequest request, String status) throws Exception
  {
		// The request argument is not used here. The acting user comes from HdServiceDeskUtil.
		updateStatus4ThdReqs(woID,statusID,HdServiceDeskUtil.getInstance().getUserId(),status);
  }
  

  /**
   * This method is used by the workorder in which the current one is threaded
   * @param woID
   * @param statusID
   * @param loggedUserID
   * @param status
   * @throws Exception
   */
  public void updateStatus4ThdReqs(Long woID, Long statusID, Long loggedUserID, String status) throws Exception
  {
	  // Get the requests threaded with this request and set the status on them.
	  DataObject thdDO = DataAccessUtil.getInstance().get("WorkOrder_Threaded", new Criteria(Column.getColumn("WorkOrder_Threaded", "WORKORDERID"), woID, QueryConstants.EQUAL));
	  
	  Iterator it = thdDO.getRows("WorkOrder_Threaded");
	  
	  while(it.hasNext())
	  {
		  Row row = (Row)it.next();
		  Long thdWOID = (Long)row.get("THD_WOID");
		  DataObject woDO = getWorkOrderPersonality(thdWOID);
		  
		// A request threaded to itself, or one whose personality has no WorkOrder row, is skipped.
		if( woDO.containsTable("WorkOrder") && !thdWOID.equals(woID))
		{
			
		  Row row1 = woDO.getFirstRow("WorkOrder");
		  long createdTime = (Long) row1.get("CREATEDTIME");
	      Long siteId = (Long) row1.get("SITEID");
		  long compTime = System.currentTimeMillis();
		  // Completion is stamped now, and the time spent is measured from creation up to that
		  // same instant.
		  row1.set("COMPLETEDTIME", new Long(compTime));
		  Long slaID = (Long) row1.get("SLAID");
		  long timeSpentOnReq = getTimeSpentOnReq(createdTime,compTime,thdWOID,siteId,slaID);
		  row1.set("TIMESPENTONREQ", new Long(timeSpentOnReq));
		  woDO.updateRow(row1);
		  
		  Row row2 = woDO.getFirstRow("WorkOrderStates");
		  ((Long)row2.get("STATUSID")).toString();
					
					// The clock is paused only when "status" stops the clock and statusID does
					// not, and resumed only in the reverse case. When both stop it, nothing
					// changes.
					if(sdUtil.getStatusStopClock(statusID) && sdUtil.getStatusStopClock(new Long(status)))
		      		{
		      			//Do nothing
		      		}
		      		else if(sdUtil.getStatusStopClock(new Long(status)) && (!sdUtil.getStatusStopClock(statusID)))
		      		{
		      			getInstance().requestHoldOperation(woDO, "hold", null,status);
		      		}

		      		else if((!sdUtil.getStatusStopClock(new Long(status))) && sdUtil.getStatusStopClock(statusID))
		      		{
		      			getInstance().requestHoldOperation(woDO, "unhold", null,status);
		      		}
		      		
				      //for the above check we alsways first set status to the one which kind of has to be final		
				  row2.set("STATUSID", statusID);
				  woDO.updateRow(row2);
		  update(woDO);
		  //add needed operation to history
		  Long closestatusId = new Long(HdServiceDeskUtil.getInstance().getStatusID("Closed").toString());
		  DataObject histDO = createHistory(woDO, loggedUserID, "CLOSE", closestatusId, null);
		  if(histDO != null)
			ResourcesUtil.getInstance().add(histDO);
		  else
			  logger.log(Level.FINE, "History data obkject is null.  No history addded");
		}
	  }
	  
  }
  
  /**
   * Function to track the operation performed on the request. This function creates a DataObject having the entry 
   *     regarding the operation in WorkOrderHistory
   * @param woDO DataObject holding the modified WorkOrderStates rows.
   * @param userID
   * @param operation ASSIGN/CLOSE/COMPLETED/RESOLVED or other operation
   * @param ownerID
   * @return DataObject
   */
  public DataObject createHistory(DataObject woDO, Long userID, String operation,Long ownerID)
  {
	  return createHistory(woDO,userID,operation,ownerID,null);
  }
  
  /**
   * Function to track the operation performed on the request. This function creates a DataObject having the entry 
   *     regarding the operation in WorkOrderHistory
   * @param woDO DataObject holding the modified WorkOrderStates rows.
   * @param userID
   * @param operation ASSIGN/CLOSE/COMPLETED/RESOLVED or other operation
   * @param ownerID
   * @param desc
   * @return DataObject
   */
  public DataObject createHistory(DataObject woDO, Long userID, String operation,Long ownerID,String desc)
  {
	  try{
		  logger.log(Level.FINE, "operation:"+operation+"  ownerID:"+ownerID);//No I18N
		  // This is one flag for all rows. A single ASSIGN to the same owner makes the whole
		  // result null, even if other rows changed owner.
		  Boolean logHistory = true;
		  Iterator it = woDO.getRows("WorkOrderStates");
		  DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		  while(it.hasNext()){
			  Row row = (Row) it.next();
			  Row historyRow = new Row("WorkOrderHistory");
			  historyRow.set("WORKORDERID", row.get("WORKORDERID"));
			  historyRow.set("OPERATIONOWNERID", userID);
			  historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
			  historyRow.set("OPERATION", operation);
			  historyRow.set("DESCRIPTION", desc == null?null:desc);
			  historyDO.addRow(historyRow);

			  if(operation.equals("ASSIGN")) {
				  Long oldOwner = (Long) row.getOriginalValue("OWNERID");
				  logger.log(Level.FINE, "oldOwner == "+oldOwner);
				  if (oldOwner!=null && oldOwner.equals(ownerID)){
					  //not logging history. assigned to same user
					  logHistory = false;
				  }
				  else{
					  Row diffRow = new Row("WorkOrderHistoryDiff");
					  diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
					  diffRow.set("COLUMNNAME", "OWNERID");
					  diffRow.set("CURRENT_VALUE" , ownerID==null?null:ownerID.toString());
					  diffRow.set("PREV_VALUE" , oldOwner==null?null:oldOwner.toString());
					  historyDO.addRow(diffRow);
				  }
			  }

			  if(operation.equals("CLOSE")|| operation.equals("COMPLETED")) {
				  // For CLOSE, COMPLETED and RESOLVED, ownerID holds the new status id, and both
				  // it and the original STATUSID must be non-null. A null throws, is caught below
				  // and yields null.
				  Long statID = new Long(row.getOriginalValue("STATUSID").toString());
				  Row closediffRow = new Row("WorkOrderHistoryDiff");
				  closediffRow.set("HISTORYID", historyRow.get("HISTORYID"));
				  closediffRow.set("COLUMNNAME", "STATUSID");
				  closediffRow.set("CURRENT_VALUE" , ownerID.toString());
				  closediffRow.set("PREV_VALUE" , statID.toString());
				  historyDO.addRow(closediffRow);
			  }
			  if(operation.equals("RESOLVED")) {
				  Long resstatID = new Long(row.getOriginalValue("STATUSID").toString());
				  Row resdiffRow = new Row("WorkOrderHistoryDiff");
				  resdiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
				  resdiffRow.set("COLUMNNAME", "STATUSID");
				  resdiffRow.set("CURRENT_VALUE" , ownerID.toString());
				  resdiffRow.set("PREV_VALUE" , resstatID.toString());
				  historyDO.addRow(resdiffRow);
			  }
		  }
		  if(logHistory){
			  logger.log(Level.FINE, "History of Request Assignment is going to be logged "+ historyDO);
		  	return historyDO;
		  }
		  else{
			  logger.log(Level.FINE,"not logging history. assigned to same user");
			  return null;
		  }
	  }
	  catch(Exception ee){
		  logger.log(Level.SEVERE, " Exception while creating workorder history.", ee);
		  return null;
	  }
  }
    
  
	/**
	 * Deletes all associated attachments of the work order.
	 * @param woID
	 * @throws Exception
	 */
	public void deleteWOAttachments(Long woID) throws Exception {

		deleteAttachments(woID, null);
	}
	
	/**
	 * Deletes all associated attachments of the module passed.
	 * @param woID
	 * @param module
	 * @throws Exception
	 */
	public void deleteAttachments(Long woID, String module) throws Exception {
	
		String baseTable = "WorkOrder";
		String moduleTable = "WorkOrderAttachment";
		String baseColumn = "WORKORDERID";
		String moduleBaseColumn = "WORKORDERID";
		String moduleSecondaryColumn = "ATTACHMENTID";
		
		// Only "woresolution" switches to resolution attachments. Any other module, including
		// null, deletes the work order's own attachments.
		if("woresolution".equals(module)) {
		
			baseTable = "WorkOrder";
			moduleTable = "WoResolutionAttachment";
			baseColumn = "WORKORDERID";
			moduleBaseColumn = "WORKORDERID";
			moduleSecondaryColumn = "ATTACHMENTID";
		}
			
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(baseTable));
		Join j = new Join(baseTable, moduleTable,new String[]{baseColumn},new String[]{moduleBaseColumn},1);
		sql.addJoin(j);
		sql.addSelectColumn(Column.getColumn(moduleTable,moduleBaseColumn));  
		sql.addSelectColumn(Column.getColumn(moduleTable,moduleSecondaryColumn)); 
		sql.setCriteria(new Criteria(Column.getColumn(baseTable,baseColumn), woID, QueryConstants.EQUAL));
		DataObject woDO = DataAccessUtil.getInstance().get(sql);
		// An unknown work order is only logged. Nothing is thrown and nothing is deleted.
		if(woDO.isEmpty()){
	 		//throw exception here
	 		logger.log(Level.SEVERE," Throw exception here");//No I18N
		}
		else{
	  		if(woDO.containsTable(moduleTable)){
				// Each ATTACHMENTID is deleted one at a time. A failure stops the loop with the
				// earlier attachments already gone.
				Iterator it = woDO.get(moduleTable, moduleSecondaryColumn );
				while(it.hasNext()){
		  			Long attachID = (Long)it.next();
		  			AttachmentUtil.getInstance().deleteAttachments(attachID);
				}
			}	 
	 	}
	}

	 /**
	  * Keys are the email and sms fields, and each value is a list of Long rule ids. Email uses
	  * text/html only when HTML notifications are enabled, while SMS always passes a null content
	  * type. A failure stops the remaining rules and is logged, not thrown.
	  */
	 public void checkAndSendBRNotification(Hashtable ruleNotificationList,Long woID)
	 {
	  
	  try
	  {
	   if(ruleNotificationList != null)
	   {
			// Send Email Notification
			if(ruleNotificationList.containsKey(email))
			{
				String contentType = null;
				if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
					contentType = "text/html";
				}
				
				ArrayList emailList = (ArrayList)ruleNotificationList.get(email); 
				Iterator iter = emailList.iterator();
				while(iter.hasNext()){
	        		   Long ruleID = (Long)iter.next();
	        		   String notifType = NotificationUtil.getInstance().getNotificationTypeName(SDUtil.emailBusinessRuleStr,ruleID);              
					sendBRNotificationForWO(woID, ruleID,notifType,email,contentType);
				}
			}
			//Send SMS
			if(ruleNotificationList.containsKey(sms))
			{
				
				ArrayList smsList = (ArrayList)ruleNotificationList.get(sms); 
				Iterator iter = smsList.iterator();
				while(iter.hasNext()){
	        		   Long ruleID = (Long)iter.next();
	        		   String notifType = NotificationUtil.getInstance().getNotificationTypeName(SDUtil.smsBusinessRuleStr,ruleID);              
					sendBRNotificationForWO(woID, ruleID,notifType,sms,null);
				}
			}
	   }
	  }
	  catch(Exception e)
	  {
	   logger.log(Level.SEVERE,"checkAndSendBRNotification"+" - Exception when trying to send BR notification for wo - "+woID, e);//No I18N
	   e.printStackTrace();
	  }
	 }
	 
	 /**
	  * Returns null when the rule is missing or the query fails.
	  */
	 private Row getRuleRow(Long ruleID)
	 {
	   Row ruleRow = null;
	   try
	   {
	    DataObject ruleDO = null;
	    SelectQueryImpl sqi = new SelectQueryImpl ( Table.getTable( "RuleDefinition" ) );
	    sqi.setCriteria ( new Criteria( Column.getColumn( "RuleDefinition" , "RULEID"), ruleID , QueryConstants.EQUAL));
	    sqi.addSelectColumn ( Column.getColumn( "RuleDefinition" , "*" ) );
	    ruleDO =  DataAccessUtil.getInstance().get( sqi ); 
	    if(ruleDO != null)
	     ruleRow = ruleDO.getRow("RuleDefinition");
	   }
	    catch ( Exception e ) 
	    {
	     logger.log(Level.INFO,"Unable to get Rule Def info for Rule id " + ruleID,e);	    
	    }
	   return ruleRow;
	 }

	
}
