package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

/**
 * Maps request table columns to display headers and display values, and sends request
 * notifications.
 */
public class WorkOrderUtil {

	private static DBUtilities dbUtils = null;
	private ResourcesUtil rUtil = null;
	
	private static Logger logger=Logger.getLogger(WorkOrderUtil.class.getName());
	
	
	/**
	 * This routine returns the actual equivalent value of the SQL tables column.
	 * To return column names with industry specific names, use resolveColumnName routine. 
	 * @param columnName : Column name of the table
	 * @param value : Value of the column
	 * @return String : Actual value is converted to user understandable value
	 */
	public String resolveColumnValue(SDResourceBundle bundle,String columnName,Object value, HttpServletRequest request)throws Exception
	{
		// A missing column or value is shown as the none label, so no branch below sees a null
		// value.
		if(columnName == null || value == null)
		{
			return bundle.getString("sdp.admin.requesterDef.none");
		}
		String resultStr ="";

		if (columnName.equals ("OWNERID")) {
			resultStr = SDUtil.getUserName(new Long(value.toString()),bundle.getString("sdp.admin.requesterDef.none"));
			}							
		else if (columnName.equals ("CATEGORYID")) {
			// These branches cast value to String. Passing a Long here throws ClassCastException,
			// while OWNERID, TEMPLATEID, SITEID and the user and department branches accept any
			// type through toString().
			resultStr = SDUtil.getCategoryName(new Long((String)value),bundle.getString("sdp.admin.requesterDef.none"));
			}
		else if (columnName.equals ("SUBCATEGORYID")) {
			resultStr = SDUtil.getSubCategoryName(new Long((String)value),bundle.getString("sdp.admin.requesterDef.none"));
			}
		else if (columnName.equals ("ITEMID")) {
			resultStr = SDUtil.getItemName(new Long((String)value),bundle.getString("sdp.admin.requesterDef.none"));
			}	
		else if (columnName.equals ("LEVELID")) {
			resultStr = SDUtil.getLevelName(new Long((String)value),bundle.getString("sdp.admin.requesterDef.none"));
			}	
		else if (columnName.equals("STATUSID")) {
			resultStr = SDUtil.getStatusName(new Long((String)value),bundle.getString("sdp.admin.requesterDef.none"));
			}	
		else if (columnName.equals ("PRIORITYID")) {
			resultStr = SDUtil.getPriorityName(new Long((String)value),bundle.getString("sdp.admin.requesterDef.none"));
			}	
		else if(columnName.equals("WORKSTATIONID"))
		{	
			Criteria c1 = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"),value,0);
			resultStr = (String)dbUtils.getResultObject("SystemInfo",c1,"WORKSTATIONNAME");
		}
		else if("CIID".equals(columnName))
		{
			WorkOrderToCIUtil wocutil = WorkOrderToCIUtil.getInstance();
			resultStr = wocutil.getNamesForCIIDs(value.toString());
		}
		else if(columnName.equals("MODEID"))
		{	
			resultStr = SDUtil.getModeName(new Long((String)value),bundle.getString("sdp.admin.requesterDef.none"));
		}
		else if(columnName.equals("DUEBYTIME") || columnName.equals("FR_DUETIME") || columnName.equals("OPERATIONTIME") || columnName.equals("ASSIGNEDTIME") || columnName.equals("CREATEDTIME")|| columnName.equals("STARTTIME") || columnName.equals("COMPLETEDTIME") 
				|| columnName.equals("RESOLVEDTIME") || columnName.equals("LAST_TECH_UPDATE") || columnName.startsWith("UDF_DATE") || columnName.startsWith("GUDF_DATE") || "RESPONDEDTIME".equalsIgnoreCase(columnName))
		{
			// "-1" marks an unset time and is shown as the none label. It is only caught when
			// value is the String "-1". Any other value must be a numeric string, such as
			// "1700000000000".
			if("-1".equals(value))
			{	
				resultStr = bundle.getString("sdp.admin.requesterDef.none");	
			}
			else
			{
				resultStr = SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(),new Long((String)value),bundle.getString("sdp.common.na"));
			}
		}
		else if (columnName.equals ("OPERATIONOWNERID")) {
			resultStr = SDUtil.getUserName(new Long(value.toString()),bundle.getString("sdp.admin.requesterDef.none"));
			}	
		else if(columnName.equals("QUEUEID"))
		{	
			Criteria c1 = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"),value,0);
			resultStr = (String)dbUtils.getResultObject("QueueDefinition",c1,"QUEUENAME");
		}	
		else if (columnName.equals ("TEMPLATEID")) {
			  resultStr = WOTemplateUtil.getInstance().getTemplateName(new Long(value.toString()));
			}	
		else if(columnName.equals("REQUESTTYPEID"))
		{	
			Criteria c2 = new Criteria(Column.getColumn("RequestTypeDefinition", "REQUESTTYPEID"),value,0);
			resultStr = (String)dbUtils.getResultObject("RequestTypeDefinition",c2,"NAME");
		}	
		else if(columnName.equals("URGENCYID"))
		{	
			Criteria c2 = new Criteria(Column.getColumn("UrgencyDefinition", "URGENCYID"),value,0);
			resultStr = (String)dbUtils.getResultObject("UrgencyDefinition",c2,"NAME");
		}		
		else if(columnName.equals("IMPACTID"))
		{	
			Criteria c2 = new Criteria(Column.getColumn("ImpactDefinition", "IMPACTID"),value,0);
			resultStr = (String)dbUtils.getResultObject("ImpactDefinition",c2,"NAME");
		}			
		else if (columnName.equals ("SITEID")) {
			// A null default is passed here instead of the none label used by the branches above.
			resultStr = SDUtil.getSiteName(new Long(value.toString()),null);
			}		
		else if (columnName.equals("REQUESTERID") || columnName.equals ("OBOID")|| columnName.equals ("EDITORID")) {
			resultStr = SDUtil.getUserName(new Long(value.toString()),null);
			}	
		else if(columnName.equals("DEPTID"))
		{
			resultStr = HdServiceDeskUtil.getInstance().getDeptName(new Long(value.toString()));
		}
		else if (columnName.equals ("SLAID")) {
			Criteria c2 = new Criteria(Column.getColumn("SLADefinition", "SLAID"),value,0);
			resultStr = (String)dbUtils.getResultObject("SLADefinition",c2,"SLANAME");
			}		
		else if (columnName.equals ("TIMESPENTONREQ")) {
			if(value != null){
				resultStr = getDisplayTime(new Long(value.toString()));
			}
		}
		 
		else if (columnName.equals ("CLOSURECODEID")) {
				if(value != null){
					resultStr = getClosureCode(new Long(value.toString()));
				}
				else
				{
					resultStr = bundle.getString("sdp.admin.requesterDef.none");
					
				}
			}
		else if (columnName.equals ("SERVICEID")) {
			// The whole service definition map is loaded on every call and looked up by a Long id.
			// An unknown id falls back to the none label below.
			Hashtable hash = SDUtil.serviceDefinition((Long)null,Boolean.TRUE.booleanValue());
			if(value!=null)
			{
				resultStr = (String)hash.get(new Long((String)value));
			}
					
			if(resultStr == null){
				resultStr = bundle.getString("sdp.admin.requesterDef.none");
			}
		}	
		else{
				// Any column not listed above is shown as its raw string value.
				resultStr = value.toString();
			}
		
		return resultStr;
	}
	
	/**
	 * This routine returns the column header equivalent value to display in the details page  
	 * @param columnName : Column name of the table
	 * @return String : Actual column name is converted to industry specific column name
	 */
	public String resolveColumnName(SDResourceBundle bundle,String columnName, Long serviceTemplateId)throws Exception
	{
		// A null column yields null here, unlike resolveColumnValue, which yields the none label.
		if(columnName == null)
		{
			return null;
		}
		String resultStr ="";

		if (columnName.equals ("OWNERID")) {
			resultStr = bundle.getString("sdp.common.technician");
			}							
		else if (columnName.equals ("CATEGORYID")) {
			resultStr = bundle.getString("sdp.requests.common.category");
			}
		else if (columnName.equals ("SUBCATEGORYID")) {
			resultStr = bundle.getString("sdp.common.subcategory");
			}
		else if (columnName.equals ("ITEMID")) {
			resultStr = bundle.getString("sdp.common.item");
			}	
		else if (columnName.equals ("LEVELID")) {
			resultStr = bundle.getString("sdp.requests.common.level");
			}	
		else if (columnName.equals("STATUSID")) {
			resultStr = bundle.getString("sdp.requests.common.status");
			}	
		else if (columnName.equals ("PRIORITYID")) {
			resultStr = bundle.getString("sdp.requests.common.priority");
			}	
		else if (columnName.equals ("URGENCYID")) {
			resultStr = bundle.getString("sdp.itil.common.urgency");
			}	
		else if(columnName.equals("REQUESTTYPEID"))
		{	
			resultStr = bundle.getString("sdp.requests.common.requesttype");		
		}	
		else if(columnName.equals("CLOSURECODEID"))
		{	
			resultStr = bundle.getString("sdp.request.closurecode");		
		}
		
		else if(columnName.equals("CLOSURECOMMENTS"))
		{	
			resultStr = bundle.getString("sdp.request.closurecomments");		
		}
		
		else if(columnName.equals("IMPACTID"))
		{	
			resultStr = bundle.getString("sdp.problem.impact");
		}
		else if(columnName.equals("IMPACTDETAILS"))
		{	
			resultStr = bundle.getString("sdp.problem.impactdetails");
		}
		else if (columnName.equals ("QUEUEID")) {
			resultStr = bundle.getString("sdp.requests.common.queue");
			}	
		else if (columnName.equals ("CIID")) {
			resultStr = bundle.getString("sdp.admin.sla.addsla.criteria.ciname");
			}	
		else if(columnName.equals("MODEID"))
		{	
			resultStr = bundle.getString("sdp.requests.common.mode");
		}		
		else if (columnName.equals("OBOID")) {
			resultStr = bundle.getString("sdp.common.obouser");
			}	
		else if (columnName.equals("EDITORID")) {
			resultStr = bundle.getString("sdp.common.editor");
			}	
		else if (columnName.equals ("SITEID")) {
			resultStr = bundle.getString("sdp.requests.common.site");
			}	
		else if(columnName.equals("DUEBYTIME"))
		{
			resultStr = bundle.getString("sdp.requests.newrequest.duebydate");
		}
		else if(columnName.equals("LAST_TECH_UPDATE"))
		{
			resultStr = bundle.getString("sdp.requests.common.lastUpdateTime");
		}
		else if(columnName.equals("FR_DUETIME"))
		{
			resultStr = bundle.getString("sdp.request.details.responsetime");
		}
		else if (columnName.equals ("OPERATIONOWNERID")) {
			resultStr = bundle.getString("sdp.requests.history.performedby");
			}	
		else if (columnName.equals ("OPERATIONTIME")) {
			resultStr = bundle.getString("sdp.requests.history.performedat");
			}	
		else if (columnName.equals ("DESCRIPTION")) {
			resultStr = bundle.getString("sdp.common.desc");
			}	
		else if (columnName.equals ("TITLE")) {
			resultStr = bundle.getString("sdp.requests.common.title");
			}		
		else if (columnName.equals ("ASSIGNEDTIME")) {
			resultStr= bundle.getString("sdp.requests.history.assigntechtime");
			}	
		else if (columnName.equals ("WORKORDERID")) {
			resultStr = bundle.getString("sdp.requests.common.requestid");
			}	
		else if (columnName.equals ("STARTTIME")) {
			resultStr = bundle.getString("sdp.requests.history.stoptime");
			}	
		else if (columnName.equals ("TEMPLATEID")) {
			resultStr = bundle.getString("sdp.admin.requesttemplate1");
			}
		else if (columnName.equals ("COMPLETEDTIME")) {
			resultStr = bundle.getString("sdp.change.completedtime");
			}	
		else if(columnName.equals("RESOLVEDTIME"))
		{
			resultStr = bundle.getString("sdp.requests.viewrequest.resolvedtime");
		}
		else if(columnName.equals("TIMESPENTONREQ"))
		{
			resultStr = bundle.getString("sdp.requests.viewrequest.timespent");
		}
		else if (columnName.equals ("SLAID")) {
			resultStr = bundle.getString("sdp.admin.sla.title");
			}
		else if(columnName.equals("IS_FR_OVERDUE")){
			resultStr = bundle.getString("sdp.reportcols.mod1.froverduestatus");
		}
		else if(columnName.equals("SERVICEID"))
		{
			resultStr = bundle.getString("sdp.request.serviceaffected");
		}
		else if (columnName.equals("technicians")) {
			resultStr = bundle.getString("sdp.admin.common.technicians");
		}
		else if (columnName.equals("groups")) {
			resultStr = bundle.getString("sdp.admin.orgrole.group");
		}
		else if (columnName.equals("sites")) {
			resultStr = bundle.getString("sdp.admin.orgrole.site");
		}
		else if (columnName.equals("departments")) {
			resultStr = bundle.getString("sdp.admin.orgrole.department");
		}
		else if (columnName.equals("users")) {
			resultStr = bundle.getString("sdp.admin.orgrole.user");
		}	
		else if (columnName.equals("technician_comments")) {
			resultStr = bundle.getString("sdp.common.technician")+ " " +bundle.getString("sdp.common.comments");
		}	
		else if (columnName.equals("user_comments")) {
			resultStr = bundle.getString("sdp.helpdesk.common.user")+ " " +bundle.getString("sdp.common.comments");
		}
		else if(serviceTemplateId != null){
			HashMap sudfmap = getServiceUDFAliasesMap(serviceTemplateId);
			if(sudfmap != null){
				String saliasName=(String)sudfmap.get(columnName);
				if(saliasName!=null)
				{
					resultStr=saliasName;
				}
				else
				{
					resultStr=columnName;
				}
				
				}
			else{
				resultStr=columnName;
			}		
		}
		
		else{
			HashMap udfmap = getUDFAliasesMap(false);
			if(udfmap != null){
				String aliasName=(String)udfmap.get(columnName);
				if(aliasName!=null)
				{
					resultStr=aliasName;
				}
				else
				{
					resultStr=columnName;
				}
				}
			else{
				resultStr=columnName;
			}
		}
			
		
		return resultStr;
	}
	/** 
	 * Returns the WORKORDERID of the WorkOrder_Threaded entry whose THD_WOID is the given request.
	 * The entry is read from woDO when it holds the table, otherwise from the database.
	 * 
	 * @param woID
	 * @param woDO
	 * @return Long
	 * @throws Exception
	 */
	private Long checkThreadedChildReq(Long woID, DataObject woDO)throws Exception {
		Long orgThdID = null;
		Criteria c = new Criteria(Column.getColumn("WorkOrder_Threaded","THD_WOID"), woID,0);	
		// The in-memory woDO is used when it holds WorkOrder_Threaded, which avoids a database
		// query. Otherwise the row is read from the database.
		if(woDO == null || !woDO.containsTable("WorkOrder_Threaded"))
		{
			orgThdID = (Long) dbUtils.getResultObject("WorkOrder_Threaded",c,"WORKORDERID");
		}
		else
		{
			Row row = woDO.getRow("WorkOrder_Threaded",c);
			orgThdID = (Long)row.get("WORKORDERID");
		}
		
		return orgThdID;
	}
	
	public void notifyOnRequest(Long woID,Long userId,String notify)
	{
		// The single-id forms wrap the id in a list, and all overloads end in the five-argument
		// method.
		notifyOnRequest(woID,userId,notify,null);
	}
public void notifyOnRequest(Long woID,Long userId,String notify,DataObject woDO)
	{
		logger.log(Level.FINE,"Inside notifyOnRequest(long,long,string) WorkOrderID : "+woID+" UserID "+userId+"Notify"+notify);
		ArrayList alist = new ArrayList(); 
		alist.add(woID);
		notifyOnRequest(alist,userId,notify,woDO);
	} 
	
	public void notifyOnRequest(ArrayList woID,Long userID,String notify) { 
		notifyOnRequest(woID,userID,notify,null);
	} 
	
	public void notifyOnRequest(ArrayList woID,Long userID,String notify,DataObject woDO) { 
		notifyOnRequest(woID, userID, notify, woDO, null);
	}
	
	/** 
	 * Sends the given notification for the given requests: queued as mail notification jobs when the
	 * job scheduler is running, otherwise run asynchronously through the task engine.
	 * 
	 * @param woID 
	 * @param userID 
	 * @param notify 
	 */ 
	@SuppressWarnings("unchecked")
	public void notifyOnRequest(ArrayList woID,Long userID,String notify,DataObject woDO, DataObject conversationDO) 
	{ 
		logger.log(Level.FINE,"in notifyOnRequest for woid " + woID + " notType: "+ notify);
		
		ArrayList woID_final = woID; 
		Vector userID_Vector = new Vector(); 
		userID_Vector.addElement(userID); 
		String notify_final = notify; 
		
		System.out.println("woID_final "+woID_final+" userID "+userID_Vector+" notify_final "+notify_final);
		
		try
		{
			// Without the job scheduler, all ids go into a single task-engine task, together with
			// both DataObjects whenever they are non-null.
			if(JobScheduler.isJobSchedulerRunning()){
				
				long t1 = System.currentTimeMillis();
				
				// One one-time mail job is queued per request id. Each id in the list must be a
				// Long, or the cast throws.
				for (Object singleWOIdObject : woID) {
		            Long singleWOId = (Long) singleWOIdObject;
		               logger.log(Level.FINE, "singleWOId::"+singleWOId+"; notify: "+notify);
					JSONObject jobInputJson = new JSONObject();
					jobInputJson.put("ENTITY_NAME", "WORKORDER");
					jobInputJson.put("ENTITY_ID", singleWOId);
					jobInputJson.put("USER_ID", userID);
					// The logged-in user is read here on the calling thread, when the job is
					// queued, and travels with the job input.
					jobInputJson.put("LOGGED_IN_USER_ID", ServiceDeskUtil.getInstance().getUserId());
					jobInputJson.put("NOTIFY_TYPE", notify_final);
					jobInputJson.put("NOTIFY_FROM", "WORKORDERUTIL");
					
					JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
					// The request DataObject is handed to the job only when the description is
					// held inline (no ATTACHMENTID). Otherwise the job gets no WO_DO. The same
					// woDO is added to the job of every id in the loop, so it should describe the
					// listed requests.
					if(woDO != null && woDO.containsTable("WorkOrderToDescription") && woDO.getFirstRow("WorkOrderToDescription").get("ATTACHMENTID") == null){
						jobInputObjectStore.addObject("WO_DO", woDO);
					}
					
					if(conversationDO != null){
						Long conversationID = (Long) conversationDO.getFirstValue("Conversation", "CONVERSATIONID");
						jobInputJson.put("CONV_ID", conversationID);
						// Same rule for the conversation: its DataObject travels with the job only
						// when its description has no attachment. The conversation id is always
						// put in the JSON. The ConversationDescription table must be present, or
						// getFirstRow has no row to read.
						if(conversationDO.getFirstRow("ConversationDescription").get("ATTACHMENTID") == null){
							jobInputObjectStore.addObject("CONV_DO", conversationDO);
						}
					}
					
					JobInput jobInput = new JobInput(jobInputJson);
					JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.MAIL_NOTIFICATION_JOB);
				}
				
				long t2 = System.currentTimeMillis();
				logger.log(Level.FINE, "ASYNC:::TIME_TAKEN::"+(t2-t1));
			}
			else{
				HashMap os = new HashMap(); 
				os.put("WOIDFINAL",woID_final); 
				os.put("USERIDFINAL",userID_Vector); 
				os.put("NOTIFYFINAL",notify_final);
				if(woDO != null){
					os.put("WO_DATA", woDO);
				}
				if(conversationDO != null){
					os.put("CONV_DATA", conversationDO);
				}
				ResourcesUtil rUtil = ResourcesUtil.getInstance();
				Scheduler sc = rUtil.getTaskEngine();	
				sc.executeAsynchronously(rUtil.getTaskClassName("RequestNotificationTemplate"),10L, null,null, new Integer(-1),os,"Helpdesk");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,
					"Exception occured while sending notification [" + notify_final
							+ "] to user [" + userID_Vector.elementAt(0)
							+ "] for WorkOrder ["
							+ woID_final + "]", e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the request notification data. When the description is stored as an attachment, its
	 * text replaces FULLDESCRIPTION in the returned DataObject.
	 */
	public DataObject getRequestNotificationDO(Long woID,Long userID,String notify)throws Exception{
		SelectQuery sql = NotificationFactory.getInstance().getSelectQuery("Request", woID);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("WorkOrderToDescription")){
			// Only the first WorkOrderToDescription row is examined.
			Iterator tmpItr = dObject.getRows("WorkOrderToDescription");
			Row tmpRow = (Row) tmpItr.next();
			Long attachID=(Long)tmpRow.get("ATTACHMENTID");
			if(attachID!=null)
			{
				String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
			
				// An empty attachment leaves the stored FULLDESCRIPTION unchanged.
				if(content.length()>0){ 
					tmpRow.set("FULLDESCRIPTION", content);
					// updateRow changes the DataObject in memory only. Nothing here writes it back
					// to the database.
					dObject.updateRow(tmpRow);
				}
			}
		}
		return dObject;
	}
	
	public void notifyOnRequestSynchronous(Long woID,Long userID,String notify,DataObject woDO, DataObject conversationDO)
	{
		Long loggedInUserId = null;
		// If the logged-in user cannot be read, the notification still proceeds with a null
		// logged-in user id.
		try {
			loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		notifyOnRequestSynchronous(woID, userID, notify, woDO, conversationDO, loggedInUserId);
	}
	
}
