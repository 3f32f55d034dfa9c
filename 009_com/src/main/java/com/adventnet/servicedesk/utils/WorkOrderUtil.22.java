package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Fills request attributes for the work order view, resolution and history pages from the work
 * order DataObject.
 */
public class WorkOrderUtil{
	private HdServiceDeskUtil sdUtil = null;
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
	
	/**
	 * Returns false when the work order tables are missing or any step throws. A caller may pass
	 * woDO so the lookup can be skipped.
	 */
	public boolean setRequestFormValues(Long woID, HttpServletRequest request,DataObject woDO) throws Exception{
		String converMode = request.getParameter("converMode");
		if (converMode == null) {
			converMode = "ReqReplies";
		}
		boolean reqReplies = true;
		boolean isConvAvl = false;
		String isConv = "false";
		boolean result = true;
		try{
			Long reqID = null;
			Long oboID = null;
			Long siteID = null;
			String title = null;
			String description = "";
			Long completedTime = new Long(0L);
			Long timeSpentOnReq = new Long(0L);
			Long respondedTime = new Long(0L);
			Long createdById = null;
			String closeAccepted = null;
			String closeComment = null;
			Boolean isOverDue = false;
			Boolean isFrOverDue = false;
			Hashtable woHash = new Hashtable();
			Criteria c = null;
			boolean isTech = true;
			// Non-technicians always get "ReqReplies", whatever the request parameter says. Only a
			// technician can reach the "AllReplies" branch below.
			if (!("Technician".equals(HdServiceDeskUtil.getInstance().getUserType()))) {
				isTech = false;
				converMode="ReqReplies";
			}
			// woDO object can be passed to function for performance improvement(ie,avoid multiple DB call by passing woDO.)
			if(woDO == null){	
			c = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0);
			woDO = getWorkOrderPersonality(new Long(woID.longValue()));
			}
			Object templateId = woDO.getFirstValue("WorkOrder", "TEMPLATEID");
			request.setAttribute("RequestTemplate", templateId);
			String userType = null;

			// A failure here is ignored, and userType then stays null for the field-detail lookups
			// below.
			try {
				userType = HdServiceDeskUtil.getInstance().getUserType();
			} 
			catch(Exception uexp) {

			}
			ArrayList woFieldDetails = null;
			Boolean isCatalogTemplate = (Boolean) woDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
			if (isCatalogTemplate) {
				Long serviceID = ServiceTemplateUtil.getInstance().getParentService(templateId);
				HashMap locals = new HashMap();
				locals.put("SERVICEID",serviceID);
				// The thread-local is replaced with a new map holding only SERVICEID, before the
				// catalog field lookup runs. Nothing in this method clears it afterwards.
				SDPThreadLocal.set(locals);


				woFieldDetails  = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(request, templateId, userType, woID.toString(), "view", woDO);
				request.setAttribute("isCatalogTemplate","true");
			} else {

				woFieldDetails  = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(request, templateId, userType, woID.toString(), "view", woDO);
			}
			request.setAttribute("woFieldDetails",woFieldDetails);
			// With no description table, description stays "". A null FULLDESCRIPTION is guarded
			// before the MS HTML comment is stripped.
			if(woDO.containsTable("WorkOrderToDescription")) {
				Row woDesc =  woDO.getRow("WorkOrderToDescription");
				logger.log(Level.FINE,"description from WorkOrderToDescription");
				description = (String) woDesc.get("FULLDESCRIPTION");
			}
			// Both tables must be present. Otherwise WOProp is never set and false is returned,
			// but woID and viewMode are still set further down.
			if(woDO.containsTable("WorkOrder") && woDO.containsTable("WorkOrderStates")){
				Row woRow =  woDO.getRow("WorkOrder");
				reqID = (Long)woRow.get("REQUESTERID");
				oboID = (Long)woRow.get("OBOID");
				siteID = (Long)woRow.get("SITEID");
				title = (String)woRow.get("TITLE");
				completedTime = (Long)woRow.get("COMPLETEDTIME");
				timeSpentOnReq = (Long)woRow.get("TIMESPENTONREQ");
				respondedTime = (Long)woRow.get("RESPONDEDTIME");
				woHash.put("HASPROJECT",woRow.get("HASPROJECT"));
				Boolean hasChange = (Boolean)woRow.get("HASCHANGE");
				Boolean hasCausedByChange = (Boolean)woRow.get("HASCAUSEDBYCHANGE");
				woHash.put("HASCHANGE",hasChange);
				woHash.put("HASCAUSEDBYCHANGE",hasCausedByChange);
				if(hasChange || hasCausedByChange){
					getChangeModulePerm(woHash,woID,hasChange,hasCausedByChange,false);
				}
				woHash.put("HASPROBLEM",woRow.get("HASPROBLEM"));
				woHash.put("SURVEYSTATUS",woRow.get("SURVEYSTATUS"));
				woHash.put("HASDRAFT",woRow.get("HASDRAFT"));
				woHash.put("HASDEPENDENCY",woRow.get("HASDEPENDENCY"));
				Row wosRow =  woDO.getRow("WorkOrderStates");
				createdById = (Long)woRow.get("CREATEDBYID");
				closeAccepted = (String)wosRow.get("CLOSEACCEPTED");
				closeComment = (String)wosRow.get("CLOSE_COMMENTS");
				isOverDue = (Boolean)wosRow.get("ISOVERDUE");
				isFrOverDue = (Boolean)wosRow.get("IS_FR_OVERDUE");
				Long statusID = (Long)wosRow.get("STATUSID");
				woHash.put("WOSTATUSID",statusID);
				
				Integer editingStatus = (Integer)wosRow.get("EDITING_STATUS");
				// A null editing status is stored as 0, so EDITING_STATUS is always an Integer.
				if(editingStatus==null){
					editingStatus=0;
				}
				woHash.put("EDITING_STATUS",editingStatus);
				
				Long editorId = (Long) wosRow.get("EDITORID");
				if(editorId!=null){
					woHash.put("EDITORID",editorId);
					String editorName = ServiceDeskUtil.getInstance().getUserName(editorId);
					woHash.put("EDITORNAME",editorName);
				}
				Boolean hasAttachment = (Boolean)wosRow.get("HASATTACHMENT");
				if(hasAttachment){
					Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Request",woID);
					request.setAttribute("attDetails",attDetails);
				}
				Boolean notesAdded = (Boolean)wosRow.get("SHOWNOTESTOTECH");
				woHash.put("NOTES_ADDED",notesAdded);
				// Whether the request was sent for approval depends only on APPR_STATUSID being
				// present, not on its value.
				Boolean isRequestSentForApproval = (wosRow.get("APPR_STATUSID") != null);
				woHash.put("REQUEST_SENT_FOR_APPROVAL", isRequestSentForApproval);
				woHash.put("ISOVERDUE",isOverDue);
				woHash.put("IS_FR_OVERDUE",isFrOverDue);
				woHash.put("REQUESTERID",reqID);
				if(oboID!=null){
					woHash.put("OBOID",oboID);
					woHash.put("OBOUSERNAME",this.sdUtil.getUserName(oboID));
				}
				if(wosRow.get("CATEGORYID")!=null){
					woHash.put("CATEGORYID",wosRow.get("CATEGORYID"));
				}
				else{
					// Missing ids are stored as the strings "-1", "NULL" or "0" rather than left
					// out, because a Hashtable cannot hold a null value and the view needs a
					// placeholder for each key.
					woHash.put("CATEGORYID","-1");
				}
				if(wosRow.get("OWNERID")!=null){
					woHash.put("OWNERID",wosRow.get("OWNERID"));
					woHash.put("OWNERNAME",this.sdUtil.getUserName((Long)wosRow.get("OWNERID")));
				}
				woHash.put("REQUESTERNAME",this.sdUtil.getUserName(reqID));
				String requesterPhone = "";
				// The phone is filled only under an MSP license. It falls back to the contact
				// number when the mobile number is null or empty.
				if(HdServiceDeskUtil.isMSPLicense())
				{
					requesterPhone = this.sdUtil.getUserMobileNo(reqID);
					if(requesterPhone!=null && !requesterPhone.equals(""))
					{
						woHash.put("REQUESTERPHONE",requesterPhone);
					}
					else{
						woHash.put("REQUESTERPHONE",this.sdUtil.getUserContactNumber(reqID));
					}
				}
				checkAndAddIsVip(woHash, "ISVIPUSER", reqID);
				checkAndAddIsVip(woHash, "OBUSERISVIP", oboID);
				String priority = SDUtil.getPriorityName((Long)wosRow.get("PRIORITYID"), null);
				if(priority!=null){
					woHash.put("PRIORITY",priority);
					woHash.put("PRIORITYID",(Long)wosRow.get("PRIORITYID"));
				}
				else{
					woHash.put("PRIORITY",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.notassigned"));
					woHash.put("PRIORITYID","NULL");
				}
				String dueByTimeStr = "-";
				// A due time of zero or less means no due time and is shown as "-". The raw long
				// is still kept in DUEBYTIME_LONG, so 0 gives "-" and 0, while 1500 gives "1500"
				// and 1500.
				if((Long)woRow.get("DUEBYTIME") >  0L) {
					dueByTimeStr = (Long)woRow.get("DUEBYTIME")+"";
				}
				woHash.put("DUEBYTIME", dueByTimeStr);
				woHash.put("DUEBYTIME_LONG",((Long)woRow.get("DUEBYTIME")).longValue());
				// Completion and response times are exposed only when positive. Time spent is
				// shown only once the request is completed.
				if(completedTime >  0L) {
					String completedTimeStr = completedTime.toString();
					request.setAttribute("completed","true");
					woHash.put("COMPLETEDTIME",completedTimeStr);
					woHash.put("TIMESPENTONREQ",getDisplayTime(timeSpentOnReq));
				}
				if(respondedTime >  0L) {
					String respondedTimeStr = respondedTime.toString();
					request.setAttribute("responded","true");
					woHash.put("RESPONDEDTIME",respondedTimeStr);
				}
				String site = null;
				String status = null;
				String workstationName = null;
				try{			
					site = SDUtil.getSiteName(siteID, null);
				}
				catch(Exception e){
					logger.log(Level.SEVERE," Exception while trying to get workorder properties ",e);
				}
				woHash.put("WORKORDERID",woID.toString());
				if(description != null){
						description = StringUtil.getInstance().removeMSHtmlComment(description);
				}
				woHash.put("TITLE",title);
				woHash.put("DESCRIPTION",description);
				if(site != null){
					woHash.put("SITE",site);
					woHash.put("SITEID",siteID);
				}
				else{
					woHash.put("SITE",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.notassigned"));
					woHash.put("SITEID","NULL");
				}

				status = SDUtil.getStatusInternalName(statusID, null);
				woHash.put("STATUS", status );
				request.setAttribute("WOStatusID",statusID);
				// Pending statuses count as "Open", with hold or unhold decided by stop-clock.
				// Other statuses are "Resolved" if the internal name matches, and "Closed"
				// otherwise.
				if(status != null) {
					Long statID = statusID;
					if(this.sdUtil.getIsPending(statID)){
						request.setAttribute("reqStatus","Open");
						if(this.sdUtil.getStatusStopClock(statID)){
							request.setAttribute("reqHold","hold");
						}
						else{
							request.setAttribute("reqHold","unhold");
						}
					}
					else if("Resolved".equalsIgnoreCase(SDUtil.getStatusInternalName(statusID, null))) {
						request.setAttribute("reqStatus","Resolved");
					}
					else{
						request.setAttribute("reqStatus","Closed");
					}
					if("closed".equalsIgnoreCase(status)) {
						if(closeAccepted == null || closeAccepted.equals("null") || closeAccepted.equals("")){
							closeAccepted = "No";
						}
						if(closeComment == null || closeComment.equals("null") || closeComment.equals("")){
						 closeComment = "N/A";
						} 
						woHash.put("CLOSE_COMMENTS_ENABLED",isCloseConfirmationEnabled());
						// This relies on closeAccepted being non-empty, which the defaulting above
						// ensures. The first letter is upper-cased and the rest lower-cased, so
						// "yes" becomes "Yes" and "NO" becomes "No".
						woHash.put("CLOSEACCEPTED",closeAccepted.substring(0,1).toUpperCase().concat(closeAccepted.substring(1).toLowerCase()));
						woHash.put("CLOSE_COMMENTS",closeComment);
					}
				}
				
				Long apprStatusID = (Long) wosRow.get("APPR_STATUSID");
				if(apprStatusID != null) {
					woHash.put("APPRSTATUSID", apprStatusID);
					String apprStatusName = ApprovalUtil.getApprStatusName(apprStatusID, "None");
					woHash.put("APPRSTATUSNAME", apprStatusName);
				}
				// Only the exact value "AllReplies" switches to all replies. Any other value is
				// shown as "ReqReplies".
				if((converMode != null) && (converMode.equals("AllReplies"))) {
					reqReplies = false;
					request.setAttribute("converMode","AllReplies");
				}
				else{
					request.setAttribute("converMode","ReqReplies");
				}
				TreeMap converDetails = getConversationDetails(woID,reqReplies,isTech);
				// An empty map in "ReqReplies" mode still sets ISCONV, so the page can tell
				// whether switching to all replies would show anything. In "AllReplies" mode
				// ISCONV stays "false".
				if(converDetails.size() > 0) {
					request.setAttribute("CONDETAILS",converDetails);
				}else if (!converMode.equals("AllReplies")){
					isConvAvl = isWODetailsAvailable(woID); 	//To check if all replies includes any replies from requester or any user
					if(isConvAvl){
						isConv = "true";
					}
				}
				request.setAttribute("ISCONV",isConv);
				Boolean hasLinkedRequests = (Boolean)wosRow.get("HASLINKEDREQUEST");
				woHash.put("HASLINKEDREQUEST",hasLinkedRequests);	
				Long linkedToRequest = (Long)wosRow.get("LINKEDWORKORDERID");
				String linkComments = (String)wosRow.get("LINKCOMMENTS");
				if(linkedToRequest!=null){
					woHash.put("LINKEDWORKORDERID",linkedToRequest);
					if(linkComments!=null){
						woHash.put("LINKCOMMENTS",linkComments);
					}
				}
				woHash.put("IS_CATALOG_TEMPLATE",woRow.get("IS_CATALOG_TEMPLATE"));
				woHash.put("TEMPLATEID",woRow.get("TEMPLATEID"));
				Boolean enableInstall = WOTemplateUtil.getInstance().isSwInstallEnabled((Long)woRow.get("TEMPLATEID"));
				// Install and script flags only take effect for catalog templates. Non-catalog
				// requests always get FALSE, even though both lookups run.
				if((Boolean)woRow.get("IS_CATALOG_TEMPLATE")){
					woHash.put("ENABLE_INSTALL",enableInstall);
				}	
				else{
					woHash.put("ENABLE_INSTALL",Boolean.FALSE);
				}
				Boolean runScript = WOTemplateUtil.getInstance().isRunScriptEnabled((Long)woRow.get("TEMPLATEID"));
				if((Boolean)woRow.get("IS_CATALOG_TEMPLATE")){
					woHash.put("ENABLE_SCRIPT",runScript);
				}
				else{
					woHash.put("ENABLE_SCRIPT",Boolean.FALSE);
				}
				Boolean isFCR = (Boolean)wosRow.get("ISFCR");
				woHash.put("ISFCR", isFCR);
				woHash=getQueueDetails(woDO,woHash,request);
				woHash=getRecipientDetails(woHash,woID);
				if(ServiceDeskUtil.getInstance().isMSPLicense())
				{
					getSignoffDetails(woHash,woID,false);
				}
				request.setAttribute("WOProp",woHash);
			}
			else{
				logger.log(Level.FINE,"no entry in tables WORKORDER and WORKORDERSTATES for WORKORDERID:"+woID+" Returning false");
				result = false;
			}
		}
		catch(Exception e){
			result = false;
			logger.log(Level.SEVERE," Exception while trying to get WorkOrder "+woID+" for view operation",e);
		}
		// These are set on every path, including failures, so the view always gets the id and
		// mode.
		request.setAttribute("woID",woID);
		request.setAttribute("viewMode","viewMode");
		return result;
	}
	/**
	 * Common method to setting DataObject for Request Resolution Form
	 * @param woID
	 * @param request
	 * @return boolean
	 * @throws Exception
	 */
	public boolean setReqResolutionForm(Long woID, HttpServletRequest request) throws Exception {
		// Always returns true. resolutionProps is set only when at least one of resolution,
		// updated time or resolver is found.
		Hashtable resolutionHash = new Hashtable();
		DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woID);
		// canEditRequest is only ever set to "false". When the attribute is absent, editing is
		// allowed.
		if(!isEditableIfClosed(woDO)){
			request.setAttribute("canEditRequest","false");
		}
		if(woDO.containsTable("RequestResolution")) {
			String resolution = (String) woDO.getFirstValue("RequestResolution", "RESOLUTION");
			Long updatedTime = (Long) woDO.getFirstValue("RequestResolution", "LASTUPDATEDTIME");
			if(resolution != null) {
				resolutionHash.put("RESOLUTION", resolution);
			}
			if(updatedTime != null){
				resolutionHash.put("LASTUPDATEDTIME", updatedTime);
			}
		}
		if(woDO.containsTable("RequestResolver")) {
			Long resolver = (Long) woDO.getFirstValue("RequestResolver", "TECHNICIANID");
			if(resolver != null) {
				resolutionHash.put("RESOLVER", resolver);
			}
		}
		if(!resolutionHash.isEmpty()) {
			logger.log(Level.FINE, " Resolution Hashtable : {0}", resolutionHash);
			request.setAttribute("resolutionProps", resolutionHash);
		}
		return true;
	}

	/**
	 * Common method to setting DataObject for request History
	 * @param woID
	 * @param request
	 * @return boolean
	 * @throws Exception
	 */
	public boolean setReqHistory(Long woID, HttpServletRequest request) throws Exception {
		String tableName = "WorkOrderHistory";
		String idColumn = "HISTORYID";
		String diffTableName = "WorkOrderHistoryDiff";
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "*"));
		sqImpl.addSelectColumn(Column.getColumn(diffTableName, "*"));
		Criteria cHis = new Criteria(Column.getColumn(tableName, "WORKORDERID"),woID,0);
		sqImpl.setCriteria(cHis);
		SortColumn historyOrder = new SortColumn(Column.getColumn(tableName, "OPERATIONTIME"), true);
		boolean isAscending;	
		// isReverse "1" means ascending and any other value means descending. When the parameter
		// is absent, the stored default decides.
		if(request.getParameter("isReverse")!= null){
			if(request.getParameter("isReverse").equals("1")){
				isAscending = true;
			} else{
				isAscending = false;
			}
		}
		else { 
			isAscending = historyIsAscending();
		}
		request.setAttribute("isReverse", isAscending);
		historyOrder = new SortColumn(Column.getColumn(tableName, "OPERATIONTIME"), isAscending);
		sqImpl.addSortColumn(historyOrder);
		String[] baseColumns = {idColumn};
		Join j = new Join(tableName, diffTableName, baseColumns, baseColumns, 1);
		sqImpl.addJoin(j);
		// HISTORYID is a secondary ascending sort, keeping entries with the same operation time in
		// a stable order.
		sqImpl.addSortColumn(new SortColumn(Column.getColumn("WorkOrderHistory", "HISTORYID"), true));
		DataObject woHisDO = null;
		try {
			woHisDO = DataAccessUtil.getInstance().get(sqImpl);
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occuered fetching history for "+woID);
			e.printStackTrace();
			return false;
		}
		logger.log(Level.FINE, "History Data obtained for the Request Id {0} is : {1}",new Object[]{woID,woHisDO});
		request.setAttribute("requestHistory", woHisDO);
		return true;
	}

	/**
	 * Adds GROUPID and GROUPNAME to the given table and returns that same table. A missing queue
	 * gives GROUPID "0" and the not-assigned label.
	 */
	private Hashtable getQueueDetails(DataObject woDO,Hashtable woHash,HttpServletRequest request) throws Exception{
		if(woDO.containsTable("WorkOrder_Queue")) {
			Long groupID = (Long)woDO.getFirstValue("WorkOrder_Queue","QUEUEID");
			String name = (String)DBUtilities.getInstance().getResultObject("QueueDefinition",new Criteria(Column.getColumn("QueueDefinition","QUEUEID"),groupID,0),"QUEUENAME");
			woHash.put("GROUPID",groupID);
			woHash.put("GROUPNAME",name);
		}
		else{
			woHash.put("GROUPID","0");
			woHash.put("GROUPNAME",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.notassigned"));
		}
		return woHash;
	}
	
	/**
	 * Same as the three-argument form with isTech set to false.
	 */
	public TreeMap getConversationDetails(Long woID,boolean reqReplies) throws Exception {
		return getConversationDetails(woID,reqReplies,false);
	}
	
	public TreeMap getConversationDetails(Long woID,boolean reqReplies,boolean isTech) throws Exception {
		return ConversationUtil.getInstance().getConversationDetails(woID, reqReplies, isTech);
	}
	
	/**
	 * Fetches the notification row with its work order link, recipients and description, filtered
	 * by notification id.
	 */
	public DataObject getRequestConversationDetailsDO(String notificationID) throws Exception{
		Criteria c = new Criteria(Column.getColumn("Notification","NOTIFICATIONID"),notificationID,0);

		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Notification"));
		Join join1 = new Join("Notification", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},1);
		sqlImpl.addJoin(join1);
		Join join3 = new Join("Notification", "Notification_Recipients", new String[] {"NOTIFICATIONID"}, new String[] {"NOTIFICATIONID"}, 1);
		sqlImpl.addJoin(join3);
		Join descJoin = new Join("Notification", "NotificationToDesc", new String[] {"NOTIFICATIONID"}, new String[] {"NOTIFICATIONID"}, 1);
		sqlImpl.addJoin(descJoin);
		sqlImpl.addSelectColumn(Column.getColumn("NotificationToDesc", "*"));
		sqlImpl.addSelectColumn(Column.getColumn("Notification", "*"));
		sqlImpl.addSelectColumn(Column.getColumn("Notification_Recipients", "*"));
		sqlImpl.setCriteria(c);
		DataObject dobj = DataAccessUtil.getInstance().get(sqlImpl);
		return dobj;
	}
}
