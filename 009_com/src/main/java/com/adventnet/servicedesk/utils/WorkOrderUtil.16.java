package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.Operation;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskReminderUtils;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil {

	private HdServiceDeskUtil sdUtil = null ;
	
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
	/**
	 * Zero offset used for the hour and minute parts of the aging calculation.
	 */
	public static final Long ZERO = new Long(0);
	
	private static long systemUserId;

    public void handleAutoClose(Long woID, String operation) throws Exception {
    // For any operation other than the two named ones, closeParams stays empty and the request is
    // still closed below.
    Hashtable closeParams = new Hashtable();
		if ("CloseResolvedRequests".equals(operation)) {
			closeParams.put("CLOSEDESCRIPTION","Closed aged Request.");
			closeParams.put("CLOSEACCEPTED","NO");
			closeParams.put("CLOSECOMMENT","Aged Request was Closed.");
			closeParams.put("FROMAUTOCLOSE", true);
			
		}
		else if ("CloseDeniedRequests".equals(operation))  {
			String closureCode = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSURE_CODE", "CLOSE_REQUEST_ON_DENIAL");
         	if(closureCode!=null && !closureCode.isEmpty()) {
         		closeParams.put("CLOSURECODE",closureCode);
         	}	
         	String closureComments = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSURE_COMMENTS", "CLOSE_REQUEST_ON_DENIAL");
         	if(closureComments!=null && !closureComments.isEmpty()) {
         		closeParams.put("CLOSURECOMMENT",closureComments);
         	}		
			closeParams.put("FROMCLOSEONDENIAL", true);			
		}
        
        
   		// Denial closure also records a resolution and then deletes or closes unfinished tasks.
   		// All of this happens before closeRequest runs.
   		if ("CloseDeniedRequests".equals(operation))  {
			String resolution = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSURE_RESOLUTION", "CLOSE_REQUEST_ON_DENIAL");
         	if(resolution!=null && !resolution.isEmpty()) {
         		// The configured resolution text is entered as the system user. A null or empty
         		// value skips it.
         		enterResolution(woID, resolution, ServiceDeskUtil.getInstance().getSystemUser());
         	}	
         	ArrayList completedStatusIds = StatusUtil.getInstance().getCompletedStatusIDs();
         	String deleteTasks = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSURE_DELETE_TASKS", "CLOSE_REQUEST_ON_DENIAL");
         	// Only the exact string "true" deletes tasks. Any other value, including null, takes
         	// the status-update path.
         	if("true".equals(deleteTasks)) {
         		SelectQuery tasksSql = new SelectQueryImpl(Table.getTable("WorkOrderToTaskDetails"));
         		tasksSql.addJoin(new Join("WorkOrderToTaskDetails","TaskDetails",new String[]{"TASKID"},new String[]{"TASKID"},2));
         		tasksSql.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails","*"));
         		tasksSql.addSelectColumn(Column.getColumn("TaskDetails","TASKID"));
         		tasksSql.addSelectColumn(Column.getColumn("TaskDetails","STATUSID"));
         		Criteria tasksCrit = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), woID, 0);
         		tasksCrit = tasksCrit.and(new Criteria(Column.getColumn("TaskDetails", "STATUSID"), completedStatusIds.toArray(), 9));
         		tasksSql.setCriteria(tasksCrit);
         		DataObject tasksObj = DataAccessUtil.getInstance().get(tasksSql);
         		Iterator tasksIter = tasksObj.getRows("TaskDetails");
         		ArrayList taskIds = new ArrayList();
         		while(tasksIter.hasNext() ) {
         		  Row taskRow = (Row) tasksIter.next();
         		  Long taskId = (Long)taskRow.get("TASKID");
         		  taskIds.add(taskId);
         		  // The task form is loaded before deletion so the DELETE history entry can still
         		  // describe the task.
         		  TaskDetailsForm form = TaskUtils.getInstance().getTaskDetails(taskId,null,false);
         		  TaskReminderUtils.getInstance().deleteTaskReminder(taskId);
         		  List attachmentPath = AttachmentUtil.getInstance().getAttachmentsPathList("task", taskId, null);
         		  AttachmentUtil.getInstance().deleteAttachments(attachmentPath);
         		  HistoryUtil.getInstance().createEntityHistory(null, form, form.getModule()+"task", "DELETE", taskId);
         			
         		}
         		// The delete is issued only when at least one task was found.
         		if(!taskIds.isEmpty()) {
         			Criteria delCrit = new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskIds.toArray(), 8);
             		ResourcesUtil.getInstance().delete(delCrit);
         		}
         	}
         	else {
         		String closeStatus = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSURE_TASK_STATUS", "CLOSE_REQUEST_ON_DENIAL");
         		// The configured task status must be numeric. A missing or non-numeric value
         		// throws here, before any task is read.
         		Long closeStatusID = Long.parseLong(closeStatus);
         		SelectQuery tasksSql = new SelectQueryImpl(Table.getTable("TaskDetails"));
         		tasksSql.addJoin(new Join("TaskDetails","WorkOrderToTaskDetails",new String[]{"TASKID"},new String[]{"TASKID"},2));
         		tasksSql.addSelectColumn(Column.getColumn("TaskDetails","*"));
         		tasksSql.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails","*"));
         		Criteria cr = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), woID, 0);
         		cr = cr.and(new Criteria(Column.getColumn("TaskDetails", "STATUSID"), completedStatusIds.toArray(), 9));
         		tasksSql.setCriteria(cr);
         		DataObject tasksObj = DataAccessUtil.getInstance().get(tasksSql);
         		DataObject tasksHistoryDO = ResourcesUtil.getInstance().constructDataObject();
         		Long systemUserId = HdServiceDeskUtil.getInstance().getSystemUser();
         		Iterator tasksIter = tasksObj.getRows("TaskDetails");
         		while(tasksIter.hasNext()) {
         		  Row taskRow = (Row) tasksIter.next();
	             		Long taskId =(Long) taskRow.get("TASKID");
	             		Long oldStatusID = (Long) taskRow.get("STATUSID");
	             		String oldStatus = SDUtil.getStatusName(oldStatusID, "");
	             		Integer oldPercentOfCompletion = (Integer)taskRow.get("PER_OF_COMPLETION");
	
	             		Row taskHistoryRow = new Row("TaskDetailsHistory");
	             		taskHistoryRow.set("TASKID", taskId);
	             		taskHistoryRow.set("OPERATIONOWNERID", systemUserId);
	             		taskHistoryRow.set("OPERATIONTIME", System.currentTimeMillis());
	             		taskHistoryRow.set("OPERATION", "UPDATE_requesttask");
	             		tasksHistoryDO.addRow(taskHistoryRow);
	             		
	             		
	             		Row taskHistoryDiffRow1 = new Row("TaskDetailsHistoryDiff");
	             		// Each diff row takes its HISTORYID from the history row just added to the
	             		// same DataObject. All three diffs for one task share that parent.
	             		taskHistoryDiffRow1.set("HISTORYID",taskHistoryRow.get("HISTORYID"));
	             		taskHistoryDiffRow1.set("COLUMNNAME","PerOfCompletion");
	             		taskHistoryDiffRow1.set("PREV_VALUE", String.valueOf(oldPercentOfCompletion));
	             		taskHistoryDiffRow1.set("CURRENT_VALUE", "100");
	             		tasksHistoryDO.addRow(taskHistoryDiffRow1);
	             		
	             		Row taskHistoryDiffRow2 = new Row("TaskDetailsHistoryDiff");
	             		taskHistoryDiffRow2.set("HISTORYID",taskHistoryRow.get("HISTORYID"));
	             		taskHistoryDiffRow2.set("COLUMNNAME","ActualEndTime");
	             		// ActualEndTime has no previous value recorded. Each currentTimeMillis
	             		// call here and below is separate, so the stamps may differ by a few
	             		// milliseconds.
	             		taskHistoryDiffRow2.set("CURRENT_VALUE", String.valueOf(System.currentTimeMillis()));
	             		tasksHistoryDO.addRow(taskHistoryDiffRow2);
	             		
	             		Row taskHistoryDiffRow3 = new Row("TaskDetailsHistoryDiff");
	             		taskHistoryDiffRow3.set("HISTORYID",taskHistoryRow.get("HISTORYID"));
	             		taskHistoryDiffRow3.set("COLUMNNAME","StatusID");
	             		taskHistoryDiffRow3.set("PREV_VALUE", oldStatus);
	             		taskHistoryDiffRow3.set("CURRENT_VALUE", SDUtil.getStatusName(closeStatusID, ""));
	             		tasksHistoryDO.addRow(taskHistoryDiffRow3);
         		}
         		// The history rows are written before the tasks themselves are updated.
         		ResourcesUtil.getInstance().add(tasksHistoryDO);
         		
         		// When no unfinished tasks matched, the table is absent and the column sets are
         		// skipped.
         		if(tasksObj.containsTable("TaskDetails")) {
         			tasksObj.set("TaskDetails","STATUSID", closeStatusID);
         			tasksObj.set("TaskDetails","PER_OF_COMPLETION",100);
         			tasksObj.set("TaskDetails","ACTUALENDTIME",System.currentTimeMillis());
         		}
         		ResourcesUtil.getInstance().update(tasksObj);
         		
         	   }
        	}
   		closeRequest(woID.toString(), sdUtil.getSystemUser(), sdUtil.getScheme(), closeParams);
		}

   /**
    * Delegates with no completion comment.
    */
   public Boolean setRequestToCompletedStatus ( String requestID , Long loggedUserID , Long completedState ) throws Exception {
	   return setRequestToCompletedStatus(requestID, loggedUserID, completedState, null);
   }
   
    public Boolean setRequestToCompletedStatus ( String requestID , Long loggedUserID ,Long completedState , String completedComment   ) throws Exception {
    	logger.log(Level.FINE,"in setRequestToCompletedStatus WOID:" + requestID +" state:" + completedState);
        try {
        	Long compStateID = completedState;
			SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
			sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "*"));
			sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));

			// requestID must parse as a long. A non-numeric or null value throws before the query
			// runs.
			Criteria criteria  =  new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),new Long(Long.parseLong(requestID)),0);
			criteria = criteria.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), compStateID, 1));
			sqImpl.setCriteria(criteria);        	
			String baseColumns[] = {"WORKORDERID"};
			String refColumns[] = {"WORKORDERID"};
			Join j = new Join("WorkOrder", "WorkOrderStates", 
									baseColumns,
									refColumns,
									2);
			sqImpl.addJoin(j);
		  
			logger.log(Level.FINE,"in resolveRequest -->> SQL is : \n" + RelationalAPI.getInstance().getSelectSQL(sqImpl));
			DataObject woDO = DataAccessUtil.getInstance().get(sqImpl);
			if(woDO.containsTable("WorkOrder")) {
				Row woRow = woDO.getRow("WorkOrder");
				Row wosRow = woDO.getRow("WorkOrderStates");
				String statusID = ((Long)wosRow.get("STATUSID")).toString();
				Long siteId = (Long) woRow.get("SITEID");
				Long status  = (Long)wosRow.get("STATUSID");
				// A request sitting in a clock-stopping status is unheld before completion, with
				// the target state passed along.
				if(sdUtil.getStatusStopClock(new Long(statusID))) {
					requestHoldOperation(woDO,"unhold",null,compStateID.toString());
				}
				// Only pending or Resolved requests get completion timing. Other statuses just
				// have their status changed.
				if( sdUtil.getIsPending(new Long(statusID)) || statusID.equals(sdUtil.getStatusID("Resolved").toString())){
					// Record the completion time (and the resolution time, unless already resolved).
					long createdTime = woRow.get("CREATEDTIME")==null?-1:((Long)woRow.get("CREATEDTIME")).longValue();
					long compTime = woRow.get("COMPLETEDTIME")==null?-1:((Long)woRow.get("COMPLETEDTIME")).longValue();
					// A null COMPLETEDTIME was mapped to -1 above, so both 0 and -1 mean "never
					// completed" and get the current time. An existing completion time is kept.
					if(compTime == 0 || compTime == -1) {
						compTime = System.currentTimeMillis();
					}
					woRow.set("COMPLETEDTIME",new Long(compTime));
					Long resolvedID = sdUtil.getStatusID("Resolved");
					// A request already in Resolved keeps its RESOLVEDTIME. Only a request
					// completed straight from a pending state has it filled in here.
					if(!status.equals(resolvedID)) {
//						Check for resolution.
						long resolveTime = woRow.get("RESOLVEDTIME")==null?-1:((Long)woRow.get("RESOLVEDTIME")).longValue();
						if(resolveTime ==0 || resolveTime == -1) {
							// Reuses the completion stamp rather than reading the clock again, so
							// a request resolved and completed in one step gets identical
							// RESOLVEDTIME and COMPLETEDTIME.
							resolveTime = compTime;// To restrict getting the current time in diff pd of time.
						}
						woRow.set("RESOLVEDTIME",new Long(resolveTime));
					}
					Long timeSpent = ((Long)woRow.get("TIMESPENTONREQ")).longValue();
					// Time spent is computed only when still zero, so a value set at resolution
					// survives completion. Unboxing requires TIMESPENTONREQ to be non-null.
					if(timeSpent.longValue() == 0){
//						calculate the time spent
						Long slaID = (Long)woRow.get("SLAID");
						long timeSpentOnReq = getInstance().getTimeSpentOnReq(createdTime, compTime, new Long(requestID), siteId,slaID);

						logger.log(Level.FINE,"timeSpentOnReq "+timeSpentOnReq);
						woRow.set("TIMESPENTONREQ",new Long(timeSpentOnReq));
					}
					woDO.updateRow(woRow);
					}
				
			  	// The new status is set on the row before the completion history is built from
			  	// woDO.
			  	wosRow.set("STATUSID", compStateID);
			  	DataObject histDO = createHistory(woDO, loggedUserID,"COMPLETED", new Long(compStateID.toString()), completedComment);
			  	woDO.updateRow(wosRow);
				// A blank or whitespace-only comment is not attached as status comment info.
				if(completedComment!=null && !completedComment.trim().equals("")) {
					addStatusCommentInfo(completedComment);
				}
			  	ResourcesUtil.getInstance().update(woDO);
			  	if(histDO!=null) {
			  		ResourcesUtil.getInstance().add(histDO);
			  	}
			  	else {
			  		logger.log(Level.FINE,"History data object is null.  No history addded");
			  	}		  

				//For setting it to completed state from thridparty request also we have to update the status.
				updateStatus4ThdReqs(new Long(requestID), new Long(statusID), loggedUserID, compStateID.toString());

              // Requester, on-behalf-of requester, Cc users and technician are notified only after
              // the database update and the third-party status sync.
              notifyOnRequest((Long)woRow.get("WORKORDERID"),(Long)woRow.get("REQUESTERID"),"RequesterInfo", null); // Notify the requester on Status change
                Long oboID = (Long)woRow.get("OBOID");
                if(( oboID != null )){
					notifyOnRequest((Long)woRow.get("WORKORDERID"),oboID,"RequesterInfo", null); // Notify the OBO requester on Status change
                }
                notifyOnRequest((Long)woRow.get("WORKORDERID"),null,"EmailCCUsers_ReqClosed", null); // Notify the Cc Users on Request Close
                notifyOnRequest((Long)woRow.get("WORKORDERID"),null,"RequestCloseTechNotify", null); // Notify the tech on Request Close
   			return true;

			}
			else {
				logger.log(Level.WARNING,"DO does not contain WORKORDER");
			}
			}
		catch(Exception cre) {
			// The exception is logged and rethrown, so callers see the original failure.
			logger.logp(Level.SEVERE, "WorkOrderUtil", "resolveRequest", "Exception occured while Setting request to completed state ", cre);
			throw cre;
		}	 
        
        // This is reached when no matching work order was found, and it still returns true.
        return true;    
}
	public void addStatusCommentInfo(String comment) throws Exception {
		Operation.addMessageProperty("COMMENT_INFO",comment);
	}
   
	//================================================ RESOLVE/CLOSE HANDLERS ==========================================================
    public Boolean resolveRequest ( String requestID ,HttpServletRequest request) throws Exception{
    	Long userID = HdServiceDeskUtil.getInstance().getUserId();
    	String protocol = request.getScheme();
    	return resolveRequest(requestID, userID, protocol);
    }
    public Boolean resolveRequest ( String requestID , Long loggedUserID,String protocol) throws Exception
    {
    	// Delegates with no resolve comment.
    	return resolveRequest(requestID, loggedUserID, protocol, null);
    }

    
    public Boolean resolveRequest ( String requestID , Long loggedUserID, String protocol,String resolveComment ) throws Exception {
        // Delegates without closure code details.
        return resolveRequest(requestID, loggedUserID, protocol, resolveComment, null);
    }
    public Boolean resolveRequest ( String requestID , Long loggedUserID, String protocol,String resolveComment, HashMap closureCodeDetails ) throws Exception
    {

       logger.log(Level.FINE,"in resolveRequest WOID:" + requestID);
        try {
			Long statResolved = sdUtil.getStatusID("Resolved");
			SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
			sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "*"));
			sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));

			Criteria criteria  =  new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),requestID,0);
			criteria = criteria.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), statResolved, 1));
			sqImpl.setCriteria(criteria);        	
			String baseColumns[] = {"WORKORDERID"};
			String refColumns[] = {"WORKORDERID"};
			Join j = new Join("WorkOrder", "WorkOrderStates", 
									baseColumns,
									refColumns,
									2);
			sqImpl.addJoin(j);
		  
			logger.log(Level.FINE,"in resolveRequest -->> SQL is : \n" + RelationalAPI.getInstance().getSelectSQL(sqImpl));
			DataObject woDO = DataAccessUtil.getInstance().get(sqImpl);
			if(woDO.containsTable("WorkOrder")) {
				Row woRow = woDO.getRow("WorkOrder");
				Row wosRow = woDO.getRow("WorkOrderStates");						
				Boolean hasDependency = (Boolean) woRow.get("HASDEPENDENCY");
                
                // Unboxing requires HASDEPENDENCY to be set. The dependency check runs before any
                // row is changed.
                if (hasDependency) {  
                	checkDependencyRequestsCompleted(new Long(requestID));                   
                }
				
				String statusID = ((Long)wosRow.get("STATUSID")).toString();
				logger.log(Level.FINE,"status before hold check : "+statusID);
				// Resolving stops the clock, so a request in a running status is put on hold
				// first. One already in a clock-stopping status is left as is.
				if(!sdUtil.getStatusStopClock(new Long(statusID))) {
					requestHoldOperation(woDO,"hold",null,statResolved.toString());
				}
				
				// Set the autoclose time for resolved requests.
				Criteria cr=new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"RequestAgingConfiguration",2);
				cr = cr.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"AgingDays",2));
				DataObject ageDO = DataAccessUtil.getInstance().get("GlobalConfig",cr);
				
				if(ageDO.containsTable("GlobalConfig")){
					Row ageRow = ageDO.getRow("GlobalConfig");
					// Now is captured once and used as the base for the aging calculation.
					Long now=System.currentTimeMillis();
					Integer days = Integer.parseInt(ageRow.get("PARAMVALUE").toString());
					HashMap escalateHashMap=new HashMap();
					escalateHashMap.put("escAfterDays",new Long(days));
					escalateHashMap.put("escAfterHrs",ZERO);
					escalateHashMap.put("escAfterMins",ZERO);
					Long siteId = (Long) woRow.get("SITEID");
					// The auto-close time is now plus AgingDays, with hours and minutes zero,
					// worked out per site. For example, PARAMVALUE "3" gives escAfterDays 3. A
					// non-numeric PARAMVALUE throws from parseInt.
					Long ctime=WorkOrderTimerUtil.getInstance().getSLAEscalationNotificationTime(escalateHashMap, now, siteId,false);
					woRow.set("AUTOCLOSETIME",ctime);
					// A freshly resolved request is marked as not closed by denial.
					woRow.set("CLOSEDBYDENIAL", false);
				}
				else{
					// Without an aging configuration, any earlier auto-close time is cleared.
					woRow.set("AUTOCLOSETIME", null);
				}

				// Only pending states get a resolution time and a freshly computed time spent.
				// Unlike completion, the time spent is recalculated even if already set.
				if(sdUtil.getIsPending(new Long(statusID))) {
					long createdTime = woRow.get("CREATEDTIME")==null?-1:((Long)woRow.get("CREATEDTIME")).longValue();
					long resolveTime = woRow.get("RESOLVEDTIME")==null?-1:((Long)woRow.get("RESOLVEDTIME")).longValue();
					if(resolveTime==0 || resolveTime == -1) {
						resolveTime = System.currentTimeMillis();
					}
					woRow.set("RESOLVEDTIME",new Long(resolveTime));
					Long siteId = (Long)woRow.get("SITEID");
					Long slaID = (Long)woRow.get("SLAID");
					long timeSpentOnReq = getInstance().getTimeSpentOnReq(createdTime, resolveTime, new Long(requestID), siteId,slaID);
					logger.log(Level.FINE,"timeSpentOnReq "+timeSpentOnReq);
					woRow.set("TIMESPENTONREQ",new Long(timeSpentOnReq));
					}
				woDO.updateRow(woRow);	
			    
				// A blank or whitespace-only comment is not attached as status comment info.
				if(resolveComment!=null && !resolveComment.trim().equals("")) {
					addStatusCommentInfo(resolveComment);
				}
				logger.log(Level.FINE,"Updating DB {0}", woDO);
				Long resstatusId = new Long(HdServiceDeskUtil.getInstance().getStatusID("Resolved").toString());
				// With isAgingEnabled() answering the same on both calls, this branch runs only
				// when aging is enabled and closureCodeDetails is given. Every other case writes a
				// plain RESOLVED history entry instead.
				if(isAgingEnabled() && (!isAgingEnabled() || closureCodeDetails!=null))
				{
					updateClosureDetails(wosRow, loggedUserID, closureCodeDetails);
				}
				else
				{
				  	DataObject histDO = createHistory(woDO, loggedUserID,"RESOLVED", resstatusId, resolveComment);
				  	if(histDO!=null) {
				  		ResourcesUtil.getInstance().add(histDO);
				  	}
				  	else {
				  		logger.log(Level.FINE,"History data object is null.  No history addded");
				  	}
				}
				 wosRow.set("STATUSID", statResolved);
				woDO.updateRow(wosRow);
				update(woDO);
                
                //For setting it to resolved state to thirdparty request , we have to update the status in thirdparty.
                updateStatus4ThdReqs(new Long(requestID),new Long(statusID),loggedUserID,statResolved.toString());
                ServiceDeskUtil.getInstance().getUserId();
                notifyOnRequest((Long)woRow.get("WORKORDERID"),(Long)woRow.get("REQUESTERID"),"RequestResolved", null); // Notify the requester on Status change
                if (woRow.get("OBOID") != null)
                {
                    notifyOnRequest((Long)woRow.get("WORKORDERID"),(Long)woRow.get("OBOID"),"RequestResolved", null); // Notify the OBO requester on Status change
                }
                notifyOnRequest((Long)woRow.get("WORKORDERID"),null,"EmailCCUsers_ReqResolved", null); // Notify the Cc Users on Request Resolved
                return true;

			}
			else {
				logger.log(Level.WARNING,"DO does not contain WORKORDER");
			}
			}
			catch(Exception cre) {
				logger.logp(Level.SEVERE, "WorkOrderUtil", "resolveRequest", "Exception occured while Resolving the request ", cre);
				throw cre;
			}	 
             
	       return true;
    } // End of resolveRequest Function
    	
    
}
