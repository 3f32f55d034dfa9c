package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Helper class for performing Operations on a WorkOrder
 *
 */
public class WorkOrderUtil {

	private HdServiceDeskUtil sdUtil = null;

	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

	/**
	 * Method to pass the modified properties to the ActionExecutor instance.
	 *
	 * @param woDO
	 *            the request data object.
	 */
	public void invokeActionExecutor(DataObject woDO, Properties modifiedProperties, String trigger) {
	}

	/**
	 * Retrieves the list of properties whose values has changed in the request.
	 *
	 * @param historyDO
	 *            the history data object of the request.
	 *
	 * @return Properties the list of properties.
	 */
	private Properties getModifiedProperties(DataObject historyDO) {
		Properties modProps = new Properties();
		try {
			// An empty history yields an empty Properties. On an exception, whatever was collected
			// so far is returned.
			if (historyDO.isEmpty()) {
				return modProps;
			}
			Iterator histItr = historyDO.getRows("WorkOrderHistoryDiff");
			while(histItr.hasNext()){
				Row histDiffRow = (Row) histItr.next();
				// Only the keys carry information: each changed column name maps to the same
				// constant string, not to its previous value.
				modProps.put( histDiffRow.get("COLUMNNAME"),"PREV_VALUE");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception when getting modified properties from history object");
		}
		return modProps;
	}

	public ArrayList getGroupListForTechnician(Long technicianID){
		try {
			ArrayList groupList = new ArrayList();
			DataObject techQ = QueueUtil.getInstance().getTechnicianQueueDO(technicianID);
			if (techQ.containsTable("QueueDefinition")) {
				Row row = null;
				for (Iterator rows = techQ.getRows("QueueDefinition"); rows.hasNext();) {
					row = (Row) rows.next();
					groupList.add((Long)row.get("QUEUEID"));
				}
				logger.log(Level.FINE,"---->>>>> Technician belongs to {0}",groupList);
			}
			else{
				logger.log(Level.FINE,"---->>>>> Technician does not belong to any group. groupList is NULL");
				// Callers read null, not an empty list, as "technician has no group". An exception
				// also returns null, so a lookup failure looks the same as no membership.
				groupList=null;
			}
			return groupList;
		} catch (Exception gglft) {
			logger.log(Level.SEVERE,"Exception occured while getting the group list for technician "+technicianID,gglft);
			return null;
		}
	}

    /**
	 * checks for a particular user.
	 * @param userID
	 * @param userName
	 * @return the given userID if its name matches userName, else the ID of the user named userName
	 *         (added as a new user if not present); null on failure.
	 */
	public String checkForUser(Long userID, String userName) {
		String userIDStr = null;
		try {
			Long id = null;
            // Keeps userID only if its name matches userName exactly. Otherwise it resolves
            // userName, creating the user if absent. Returns null if creation yields no ID or
            // anything throws.
            String name = sdUtil.getUserName(userID);
            if (name != null && name.equals(userName)) {
                userIDStr = userID.toString();
            } else {
                id = sdUtil.getUserID(userName);
                if (id == null) {
                    id = sdUtil.addNewUser(userName);
                    if (id != null) {
                        userIDStr = id.toString();
                    }
                } else {
                    userIDStr = id.toString();
                }
            }
		} catch (Exception e) {
			  logger.log(Level.SEVERE,"Exception while checkForUser ",e);
		}
		return userIDStr;
	}

	public boolean checkGroupOnTechChange (DataObject woDO, String technician) throws Exception{
		logger.log(Level.FINE,"checking group for Technician change");
		boolean queueDeleted = false;
		try {
			// A non-numeric technician string throws NumberFormatException, which is logged and
			// rethrown.
			ArrayList techGroups = getGroupListForTechnician(new Long(technician));
			Row gRow = null;
			Long groupID = null;
			if (woDO.containsTable("WorkOrder_Queue")){
				// Only the first WorkOrder_Queue row is checked and deleted. The return value is
				// true only when that row was deleted.
				gRow = woDO.getFirstRow("WorkOrder_Queue");
				groupID = (Long) gRow.get("QUEUEID");
			}

			logger.log(Level.FINE,"---->>>>> qroupID is {0}",groupID);

			if (groupID != null) {
				logger.log(Level.FINE,"---->>>>> Technician groupList is {0}",techGroups);
				if (techGroups != null){
					if (!techGroups.contains(groupID)) {
						woDO.deleteRow(gRow);
						queueDeleted=true;
						logger.log(Level.INFO,"checkGroupOnTechChange >>> did not find a match with workorder group. removing workorder group");
	 				}
	 				else {
						logger.log(Level.FINE,"---->>>>> workorder group matches with technician group ");
	 				}
				}
				else {
					// A null group list, including one caused by a lookup failure, always removes
					// the request's group.
					woDO.deleteRow(gRow);
					queueDeleted=true;
 					logger.log(Level.INFO,"checkGroupOnTechChange >>>  removing workorder group. technician does not belong to any group");
				}
			}
			else {
 				logger.log(Level.FINE,"---->>>>> Workorder group is already null");
			}
			return queueDeleted;
		}catch(Exception cgotc) {
			logger.log(Level.SEVERE,"Exception occured while checking group on tech change.",cgotc);
			throw cgotc;
		}
	}


	public DataObject checkTechOnGroupChange (DataObject woDO, Long oldTechID, String group) throws Exception{

		logger.log(Level.FINE,"Checking technician for group change");
		try {
			// With no previous technician, woDO is returned unchanged.
			if (oldTechID !=null) {
				ArrayList groupTech = getGroupListForTechnician(oldTechID);
		
				Row wosRow = woDO.getRow("WorkOrderStates");
				if (groupTech != null) {
		
					// A non-numeric group string throws NumberFormatException, which is logged and
					// rethrown to the caller.
					if (groupTech.contains(new Long(group))) {
			 			logger.log(Level.FINE,"The technician belongs to the assigned group");
					}
					else {
						logger.log(Level.INFO,"checkTechOnGroupChange >> The technician does not belongs to the assigned group. Setting TECHNICIAN to NONE");
						// Clearing the owner also resets ASSIGNEDTIME to 0, so the request reads
						// as never assigned.
						wosRow.set("OWNERID",null);
						wosRow.set("ASSIGNEDTIME",new Long(0L));
		 			}
		 		}
				else {
					logger.log(Level.INFO,"checkTechOnGroupChange >> The Technician does not belongs to any group. Setting TECHNICIAN to NONE");
					wosRow.set("OWNERID",null);
					wosRow.set("ASSIGNEDTIME",new Long(0L));
				}
				// The row is marked for update even when the technician stays.
				woDO.updateRow(wosRow);
			}
			return woDO;
		}catch (Exception ctogc){
			logger.log(Level.SEVERE,"Exception occurred while checking tech on group change",ctogc);
			throw ctogc;
		}
	}

	public void logDelete(Long[] woIDs, String userName) {
		logDelete(woIDs, userName, "delete");
	}

	/**
	 * Method to log the request details before deletion
	 */
	public void logDelete(Long[] woIDs, String userName, String operation) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table
					.getTable("WorkOrder"));
			selectQuery.addSelectColumn(Column.getColumn("WorkOrder",
					"WORKORDERID"));
			selectQuery.addSelectColumn(Column
					.getColumn("WorkOrder", "TITLE"));
			Criteria c = new Criteria(Column.getColumn("WorkOrder",
					"WORKORDERID"), woIDs, 8);
			selectQuery.setCriteria(c);
			DataObject dataObject = DataAccessUtil.getInstance().get(
					selectQuery);
			Iterator iter = dataObject.getRows("WorkOrder");
			StringBuilder delBuf = new StringBuilder();
			// "toTrash" selects the trash wording. Any other value, including the default
			// "delete", uses the delete wording. A null operation throws inside the try and is
			// only logged.
			if (operation.equals("toTrash")) {
				delBuf.append("User:").append(userName).append(
						" moving the following request(s) to Trash\n");
				Row row = null;
				while (iter.hasNext()) {
					row = (Row) iter.next();
					delBuf.append("ReqID:").append(row.get("WORKORDERID"))
							.append("  Title:").append(row.get("TITLE")).append(
									"\n");
				}
				sdUtil.populateSystemLog("Request", "",
						delBuf.toString(), "",
						2, 3);
				logger.log(Level.FINE,"moving to TRASH by " + userName + ":::: " + delBuf.toString());
			} else {
				delBuf.append("User:").append(userName).append(
						" trying to Delete the following request(s):\n");
				Row row = null;
				while (iter.hasNext()) {
					row = (Row) iter.next();
					delBuf.append("ReqID:").append(row.get("WORKORDERID"))
							.append("  Title:").append(row.get("TITLE")).append(
									"\n");
				}
				sdUtil.populateSystemLog("Request", "",
						delBuf.toString(), "",
						2, 3);
				logger.log(Level.FINE,"Trying to DELETE REQUESTS by " + userName + ":::: " + delBuf.toString());
			}
		} catch (Exception e) {
			logger
					.log(Level.SEVERE,"Exception occurred while retrieving the WO from table in logDelete function. {0}",e);
		}
	}

	/**
	 * Method to get the work order properties for a request.
	 *
	 * @param woID
	 *            the request ID
	 * @param request
	 *            the http servlet request
	 *
	 * @return boolean true if operation is successful, else false.
	 * @throws Exception
	 */
	public boolean setRequestFormValues(Long woID,
			HttpServletRequest request) throws Exception {
		return setRequestFormValues(woID,request,(DataObject)null);
	}

	/**
	 * Method to get the work order properties for a request.
	 *
	 * @param woID
	 *            the request ID
	 * @param request
	 *            the http servlet request
	 * @param woDO
	 *            the request data object; fetched when null
	 *
	 * @return boolean true if operation is successful, else false.
	 * @throws Exception
	 */
	public boolean setRequestFormValues(Long woID,
			HttpServletRequest request, DataObject woDO) throws Exception {
		// converMode defaults to requester replies when the parameter is absent.
		String converMode = request.getParameter("converMode");
		if (converMode == null) {
			converMode = "ReqReplies";
		}
		boolean reqReplies = true;
		boolean isConvAvl = false;
		String isConv = "false";
		boolean result = true;
		try {
			Long reqID = null;
			Long oboID = null;
			Long siteID = null;
			String title = null;
			String description = "";
			Long completedTime = new Long(0);
			Long timeSpentOnReq = new Long(0);
			Long respondedTime = new Long(0);
			Long createdById = null;
			String closeAccepted = null;
			String closeComment = null;
			Boolean isOverDue = false;
			Boolean isFrOverDue = false;
			Hashtable woHash = new Hashtable();
			Criteria c = null;
			boolean isTech = true;
			/**
			 *  For User which are not Technician we should not fetch internal
			 *  Convers, ie all internal Conversations
			 */
			if(!"Technician".equals(HdServiceDeskUtil.getInstance().getUserType())){
				isTech = false;
				converMode  = "ReqReplies";
			}
			if (woDO == null) {
				c = new Criteria(Column.getColumn("WorkOrder",
						"WORKORDERID"), woID, 0);
				// The personality DataObject is fetched only when the caller supplied none.
				woDO = getWorkOrderPersonality(new Long(woID));;
			}
			Object templateId=  woDO.getFirstValue("WorkOrder", "TEMPLATEID");
			request.setAttribute("RequestTemplate", templateId);
			String userType = null;
			try {
				userType = HdServiceDeskUtil.getInstance().getUserType();
			} catch(Exception uexp) {  }
			ArrayList woFieldDetails = null;
			Boolean isCatalogTemplate=(Boolean)woDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
			// A null IS_CATALOG_TEMPLATE throws on unboxing. The outer catch then makes the method
			// return false.
			if(isCatalogTemplate){
				Long serviceID = ServiceTemplateUtil.getInstance().getParentService(templateId);
				HashMap locals = new HashMap();
				locals.put("SERVICEID", serviceID);
				// SERVICEID is placed in the thread-local before the catalog field lookup runs.
				SDPThreadLocal.set(locals);
				woFieldDetails = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(request,templateId, userType,woID.toString(), "view",woDO);
				request.setAttribute("isCatalogTemplate","true");
			}else{
				woFieldDetails  = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(request,templateId, userType,woID.toString(), "view",woDO);
			}
			request.setAttribute("woFieldDetails", woFieldDetails);
			if (woDO.containsTable("WorkOrderToDescription"))
			{
				Row woDesc = woDO.getRow("WorkOrderToDescription");
				logger.log(Level.FINE,"description from WorkOrderToDescription");
				description = (String) woDesc.get("FULLDESCRIPTION");
			}
			if (woDO.containsTable("WorkOrder") && woDO.containsTable("WorkOrderStates"))
			{
				Row woRow = woDO.getRow("WorkOrder");
				reqID = (Long) woRow.get("REQUESTERID");
				oboID = (Long) woRow.get("OBOID");
				siteID = (Long) woRow.get("SITEID");
				title = (String) woRow.get("TITLE");
				completedTime = (Long) woRow.get("COMPLETEDTIME");
				timeSpentOnReq = (Long) woRow.get("TIMESPENTONREQ");
				respondedTime = (Long) woRow.get("RESPONDEDTIME");
				woHash.put("HASPROJECT",woRow.get("HASPROJECT"));
				woHash.put("HASCHANGE",woRow.get("HASCHANGE"));
				woHash.put("HASCAUSEDBYCHANGE",woRow.get("HASCAUSEDBYCHANGE"));
				woHash.put("HASPROBLEM",woRow.get("HASPROBLEM"));
				woHash.put("SURVEYSTATUS",woRow.get("SURVEYSTATUS"));
				woHash.put("HASDRAFT",woRow.get("HASDRAFT"));
				woHash.put("HASDEPENDENCY",woRow.get("HASDEPENDENCY"));

				Row wosRow = woDO.getRow("WorkOrderStates");
				createdById = (Long) woRow.get("CREATEDBYID");
				closeAccepted = (String) wosRow.get("CLOSEACCEPTED");
				closeComment = (String) wosRow.get("CLOSE_COMMENTS");
				isOverDue = (Boolean) wosRow.get("ISOVERDUE");
				isFrOverDue = (Boolean) wosRow.get("IS_FR_OVERDUE");
				Long statusID = (Long) wosRow.get("STATUSID");
				
				Integer editingStatus = (Integer)wosRow.get("EDITING_STATUS");
				if(editingStatus == null){
					// A missing editing status is reported as 0.
					editingStatus=0;
				}
				woHash.put("EDITING_STATUS",editingStatus);
				Long editorId = (Long)wosRow.get("EDITORID");
				if(editorId !=null){
					woHash.put("EDITORID",editorId);
					String editorName = ServiceDeskUtil.getInstance().getUserName(editorId);
					woHash.put("EDITORNAME",editorName);
				}
				Boolean hasAttachment=(Boolean)wosRow.get("HASATTACHMENT");
				// A null HASATTACHMENT throws on unboxing and fails the whole view.
				if(hasAttachment)
				{
					Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Request", woID);
					request.setAttribute("attDetails", attDetails);
				}
				Boolean notesAdded = (Boolean)wosRow.get("SHOWNOTESTOTECH");
				woHash.put("NOTES_ADDED",notesAdded);
				Boolean isRequestSentForApproval = wosRow.get("APPR_STATUSID") != null;
				woHash.put("REQUEST_SENT_FOR_APPROVAL",isRequestSentForApproval);
				woHash.put("ISOVERDUE",isOverDue);
				woHash.put("IS_FR_OVERDUE",isFrOverDue);
				woHash.put("REQUESTERID", reqID);
				if (oboID != null) {
					woHash.put("OBOID",oboID);
					woHash.put("OBOUSERNAME",sdUtil.getUserName(oboID));
				}
				if(wosRow.get("CATEGORYID") != null)
				{
					woHash.put("CATEGORYID", wosRow.get("CATEGORYID"));
				}
				else
				{
					// A missing category is sent as the string "-1", not as null.
					woHash.put("CATEGORYID", "-1");
				}
				if(wosRow.get("OWNERID") != null)
				{
					woHash.put("OWNERID",wosRow.get("OWNERID"));
					woHash.put("OWNERNAME",sdUtil.getUserName((Long)wosRow.get("OWNERID")));
				}
				woHash.put("REQUESTERNAME", sdUtil.getUserName(reqID));
				checkAndAddIsVip(woHash, "ISVIPUSER", reqID);
				checkAndAddIsVip(woHash, "OBUSERISVIP", oboID);
				String priority = SDUtil.getPriorityName(
						(Long) wosRow.get("PRIORITYID"), null);
				if (priority != null) {
					woHash.put("PRIORITY", priority);
					woHash.put("PRIORITYID",(Long) wosRow.get("PRIORITYID"));
				} else {
					woHash.put("PRIORITY",
							ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.notassigned"));
					// A missing priority is sent as the string "NULL" with a localized "not
					// assigned" label. SITEID follows the same rule below.
					woHash.put("PRIORITYID", "NULL");
				}
				String dueByTimeStr = "-";
				// DUEBYTIME of 0 or less shows as "-". DUEBYTIME_LONG still carries the raw value.
				if (((Long) woRow.get("DUEBYTIME")) > 0) {
					dueByTimeStr = ((Long) woRow.get("DUEBYTIME")) + "";
				}
				woHash.put("DUEBYTIME", dueByTimeStr);
				woHash.put("DUEBYTIME_LONG",(Long) woRow.get("DUEBYTIME"));
				// Completion and response details are added only for times above 0. TIMESPENTONREQ
				// is shown only once the request is completed.
				if (completedTime > 0)
				{
					String completedTimeStr = completedTime.toString();
					request.setAttribute("completed", "true");
					woHash.put("COMPLETEDTIME", completedTimeStr);
					woHash.put("TIMESPENTONREQ", getDisplayTime(timeSpentOnReq));
				}
				if (respondedTime > 0)
				{
					String respondedTimeStr = respondedTime.toString();
					request.setAttribute("responded", "true");
					woHash.put("RESPONDEDTIME", respondedTimeStr);
				}
				String site = null;
				String status = null;
				String workstationName = null;
				try {
					site = SDUtil.getSiteName(siteID, null);
				} catch (Exception e) 
				{
					logger.log(Level.SEVERE," Exception while trying to get workorder properties ",e);
				}
				woHash.put("WORKORDERID", woID.toString());
				if (description != null)
				{
					description = StringUtil.getInstance().removeMSHtmlComment(description);
				}
				woHash.put("TITLE", title);
				woHash.put("DESCRIPTION", description);
				if (site != null) {
					woHash.put("SITE", site);
					woHash.put("SITEID", siteID);
				} else {
					woHash.put("SITE",
							ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.notassigned"));
					woHash.put("SITEID", "NULL");
				}

				// reqStatus is "Open" for pending statuses, with reqHold set from whether the
				// status stops the clock. Otherwise it is "Resolved" when the internal name is
				// Resolved, and "Closed" for anything else.
				status = SDUtil.getStatusInternalName(statusID,null);
				woHash.put("STATUS", status);
				if (status != null) {
					Long statID = statusID;
					if (sdUtil.getIsPending(statID)) {
						request.setAttribute("reqStatus",
								"Open");
						if (sdUtil.getStatusStopClock(statID)) {
							request.setAttribute("reqHold", "hold");
						} else {
							request.setAttribute("reqHold", "unhold");
						}
					} else  if ("Resolved".equalsIgnoreCase(SDUtil.getStatusInternalName(statusID,null))) {
						request.setAttribute("reqStatus","Resolved");
					} else {
						request.setAttribute("reqStatus","Closed");
					}
					
					// Close fields are filled only for the closed status. Blank or literal "null"
					// values become "No" and "N/A".
					if("closed".equalsIgnoreCase(status)){
						if (closeAccepted == null || closeAccepted.equals("null") || closeAccepted.equals(""))
							closeAccepted = "No";
						if (closeComment == null || closeComment.equals("null") || closeComment.equals(""))
							closeComment = "N/A";
						woHash.put("CLOSE_COMMENTS_ENABLED", isCloseConfirmationEnabled());
						// closeAccepted is non-empty here because blanks became "No" above, so
						// substring(0, 1) cannot fail. Capitalizes the first letter and lowercases
						// the rest, for example "yES" becomes "Yes".
						woHash.put("CLOSEACCEPTED",closeAccepted.substring(0, 1).toUpperCase() + closeAccepted.substring(1).toLowerCase());
						woHash.put("CLOSE_COMMENTS", closeComment);
					}
				}
				Long apprStatusID = (Long) wosRow.get("APPR_STATUSID");
				if(apprStatusID != null) {
					String apprStatusName = ApprovalUtil.getApprStatusName(apprStatusID, "None");
					woHash.put("APPRSTATUSNAME",apprStatusName);
				}
				if(converMode != null && converMode.equals("AllReplies")){
					reqReplies = false;
					request.setAttribute("converMode","AllReplies");
				}
				else{
					request.setAttribute("converMode","ReqReplies");
				}
				TreeMap converDetails = getConversationDetails(woID,reqReplies,isTech);
				// ISCONV becomes "true" only when the requester-replies view returned nothing and
				// isWODetailsAvailable reports true. The full-replies view never sets it.
				if(converDetails.size()>0){
					request.setAttribute("CONDETAILS", converDetails);
				}
				else{
					if(!converMode.equals("AllReplies")){
						isConvAvl = isWODetailsAvailable(woID);
						if(isConvAvl){
							isConv = "true";
						}
					}
				}
				request.setAttribute("ISCONV", isConv);

				Boolean hasLinkedRequests = (Boolean) wosRow.get("HASLINKEDREQUEST");
				woHash.put("HASLINKEDREQUEST", hasLinkedRequests);
				
				
				Long linkedToRequest = (Long) wosRow.get("LINKEDWORKORDERID");
				String linkComments = (String) wosRow.get("LINKCOMMENTS");
				if(linkedToRequest != null){
					woHash.put("LINKEDWORKORDERID", linkedToRequest);
					if(linkComments != null){
						woHash.put("LINKCOMMENTS", linkComments);
					}
				}
				woHash.put("IS_CATALOG_TEMPLATE",woRow.get("IS_CATALOG_TEMPLATE"));
				woHash.put("TEMPLATEID",woRow.get("TEMPLATEID"));
				Boolean enableInstall = WOTemplateUtil.getInstance().isSwInstallEnabled((Long)woRow.get("TEMPLATEID"));
				// Both flags are looked up for every template but are passed through only for
				// catalog templates. Other templates always get FALSE.
				if((Boolean)woRow.get("IS_CATALOG_TEMPLATE")) {
				woHash.put("ENABLE_INSTALL",enableInstall);
				} else {
					woHash.put("ENABLE_INSTALL", Boolean.FALSE);
				}
				Boolean runScript = WOTemplateUtil.getInstance().isRunScriptEnabled((Long)woRow.get("TEMPLATEID"));
				
				if((Boolean)woRow.get("IS_CATALOG_TEMPLATE")){
					woHash.put("ENABLE_SCRIPT", runScript);
				}else{
					woHash.put("ENABLE_SCRIPT", Boolean.FALSE);
				}
				// Queue and recipient details are added last. Each call returns the hash that
				// replaces woHash.
				woHash = getQueueDetails(woDO,woHash,request);
				woHash = getRecipientDetails(woHash, woID);
				request.setAttribute("WOProp", woHash);
			} else {
				logger.log(Level.FINE,"no entry in tables WORKORDER and WORKORDERSTATES for WORKORDERID:"+woID+" Returning false");
				result = false;
			}
		} catch (Exception e) {
			result = false;
			logger.log(Level.SEVERE," Exception while trying to get WorkOrder "+ woID + " for view operation",e );
		}
		// woID and viewMode are set even when the method returns false.
		request.setAttribute("woID",woID);
		request.setAttribute("viewMode","viewMode");
		return result;
	}
}
