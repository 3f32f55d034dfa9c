/*
 * Builds and completes a new request (work order) for the v3 API in four stages that share one
 * transient object read from the current API request. setAddRequestPreDefaultValues fills bean
 * defaults such as template, creator, requester, mode, site, department, service category and SLA.
 * invokeAddRequestDOHandling then adjusts the DataObject: CC and recipient rows, operational-hour
 * flag, cost, SLA and OLA, technician assignment, status times and hold. handleHistoryForAdd
 * builds the history rows, and invokePostDBHandlingForAdd uses the stored request's id for
 * attachments, chat and telephony links, escalations, notifications, approvals and parent
 * association. createReqViaQuickCreate builds a bean from servlet parameters and runs this whole
 * flow through the internal add API.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.util.RequestFlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAddAPIUtil extends WorkOrderAPIUtil {

	private static Logger logger = Logger.getLogger(WorkOrderAddAPIUtil.class.getName());
	
	/**
	 * Cached singleton, filled once by getInstance.
	 */
	private static WorkOrderAddAPIUtil woAddAPIUtil = null;
	
	/**
	 * Static, so every construction overwrites it for all instances; the DataObject and post-add
	 * steps call SLA, OLA, closability, hold and escalation helpers through it.
	 */
	private static WorkOrderUtil woUtil = null;
	
	/**
	 * Protected so a subclass can be registered and returned by getInstance; it sets the shared
	 * woUtil that later methods depend on.
	 */
	protected WorkOrderAddAPIUtil() throws Exception {
		woUtil = WorkOrderUtil.getInstance();
	}
	
	/**
	 * Synchronized lazy singleton: it first asks ServiceDeskUtil for a class registered under
	 * "WORKORDERADDAPI_UTIL" and falls back to this class. The cast means any registered class
	 * must extend WorkOrderAddAPIUtil.
	 */
	public static synchronized WorkOrderAddAPIUtil getInstance() throws Exception {
		if (woAddAPIUtil == null) {
			ServiceDeskUtil.getInstance();
			woAddAPIUtil = (WorkOrderAddAPIUtil) ServiceDeskUtil
					.getUtilClassInstance("WORKORDERADDAPI_UTIL", null);
			if (woAddAPIUtil == null) {
				woAddAPIUtil = new WorkOrderAddAPIUtil();
			}
		}
		return woAddAPIUtil;
	}
	
	/**
	 * Fills defaults on the incoming bean before the DataObject is built. Order matters: the
	 * template is resolved first because its site decides the site rules, and requester and site
	 * are settled before the department lookup, which reads the on-behalf-of user or the
	 * requester.
	 */
	public void setAddRequestPreDefaultValues(WorkOrder woBean, boolean isRequestFromMobile) throws Exception {
		logger.log(Level.INFO, "Inside setAddRequestPreDefaultValues method");
		Boolean isRequester = false;
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance()
				.getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		// Moved tickets are always handled as non-requester input, so the requester template and
		// site rules below do not apply to them.
		if (woTransObj.getForMoveTicket()) {
			isRequester = false;
		} else {
			isRequester = ServiceDeskUtil.getInstance().getUserTypeFromAPIContext().equals("Requester");
		}
		// With no template, a requester is rejected with 4012 only when the default request
		// template is disabled and the valid-template check is not skipped; every other caller
		// gets the default template.
		if (woBean.getTemplateID() == null) {
			if (!woTransObj.getSkipValidTemplateCheck() && isRequester
					&& HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled()) {
				logger.log(Level.SEVERE, "Value not provided for Template field.");
				throw new SDPAPIException(4012, "template");
			}
			Long defaultTemplateId = WOTemplateUtil.getInstance().getDefaultTemplateID();
			woBean.setTemplateID(defaultTemplateId);
		}
		// Both sites are captured before any change, so later comparisons and fallbacks use the
		// caller's original input site, which may be null.
		Long templateSite = getTemplateSite(woBean.getTemplateID());
		Long siteIdFromInput = woBean.getSiteID();
		logger.log(Level.INFO, "Template siteID: {0}, Input siteID: {1}",new Object[] { templateSite, siteIdFromInput });
		boolean isMSP = ServiceDeskUtil.getInstance().isMSPLicense();
		boolean isSCP = ServiceDeskUtil.getInstance().isSCPLicense();
		boolean isAccMngr = getIsAccMngr();
		Boolean isSystemUserInAPI = ServiceDeskUtil.getInstance().isSystemUserInAPI();
		// API calls made as the system user and mail-created requests record the system user as
		// both creator and submitter.
		if (isSystemUserInAPI || woTransObj.getIsFromMail()) {
			Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
			woBean.setCreatedByID(systemUser);
			woBean.setSubmittedByID(systemUser);
		}
		// Runs before the requester block, so a mobile request gets "Mobile App" and the requester
		// block then leaves that mode in place instead of setting "Web Form".
		if (isRequestFromMobile) {
			if (woBean.getModeID() == null) {
				woBean.setModeID((Long) SDUtil.getInstance().getKeyForValue(
						WorkOrderUtil.getInstance().modeDefinition(null, false, "internal_name"), "Mobile App"));
			}
		}
		// && binds tighter than ||, so this forces the requester to the logged-in user unless the
		// license is MSP or SCP, the user is an account manager and a requester was given.
		// getIsAccMngr returns false here, so every requester not acting as the system user is
		// overridden; for example, with isMSP true and isAccMngr false, !isAccMngr alone makes the
		// condition true.
		if (isRequester && !isSystemUserInAPI && ((!isMSP && !isSCP) || !isAccMngr || woBean.getRequesterID() == null)) {
			woBean.setRequesterID(APIContext.getLoggedInUserId());
			if (woBean.getModeID() == null) {
				woBean.setModeID((Long) SDUtil.getInstance().getKeyForValue(
						WorkOrderUtil.getInstance().modeDefinition(null, false, "internal_name"), "Web Form"));
			}
		}
		// For flagged internal calls this replaces any requester chosen above.
		if (woTransObj.getIsSystemUserAsRequester() && woTransObj.getIsInternalAPICall()) {
			woBean.setRequesterID(ServiceDeskUtil.getInstance().getSystemUser());
		}
		APIRequest apiRequest = APIContext.getAPIRequest();
		// The from_sdp_action transient flag only fills a missing requester, so it never overrides
		// one already set.
		if (woBean.getRequesterID() == null && apiRequest.getTransientValue("from_sdp_action") != null && (boolean) apiRequest.getTransientValue("from_sdp_action")){
			woBean.setRequesterID(ServiceDeskUtil.getInstance().getSystemUser());
		}
		// Grouped as (no site key) || (isRequester && (!isMSP || !isAccMngr)), so a requester who
		// sent a site still goes through the checks unless they are an MSP account manager.
		if (!woBean.has("site") || isRequester && (!isMSP || !isAccMngr)) {
			// Mail, PM task and explicit sites from an sdp action keep the input site as given,
			// including null.
			if (woTransObj.getIsFromMail() || woTransObj.getIsFromPMTask() || (woBean.isUserGivenField("site") && apiRequest.getTransientValue("from_sdp_action") !=  null && (boolean) apiRequest.getTransientValue("from_sdp_action"))) {
				woBean.setSiteID(siteIdFromInput);
			} else {
				// A template site always wins, and a requester who also sent a different site gets
				// error 4001 instead of a silent replacement.
				if (templateSite != null) {
					if (woBean.has("site") && !woTransObj.getIsFromMail()
							&& !woTransObj.getIsFromPMTask() && isRequester && !templateSite.equals(siteIdFromInput)) {
						WorkOrderAPIUtil.getInstance().logWarningMessage(this, "template's site is not matched with input site");
						throw new SDPAPIException(4001, "site");
					}
					woBean.setSiteID(templateSite);
				} else {
					boolean isValidSite = WorkOrderAPIUtil.getInstance().isValidSiteForRequester(woBean);
					// a requester's input site has to be valid for the requester
					if (woBean.has("site") && !woTransObj.getIsFromMail()
							&& !woTransObj.getIsFromPMTask() && isRequester && !isValidSite) {
						WorkOrderAPIUtil.getInstance().logWarningMessage(this, "requester's site is not matched with input site");
						throw new SDPAPIException(4001, "site");
					}
					// Without an input site the site is derived from the requester or on-behalf-of
					// user; split requests skip this and keep the null input site.
					if (siteIdFromInput == null && !woTransObj.getIsFromSplitRequest()) {
						assignRequesterSite(woBean, isRequester);
					} else {
						woBean.setSiteID(siteIdFromInput);
					}
				}
			}
			logger.log(Level.INFO, "Requester ID: {0}, Site ID: {1}", new Object[]{woBean.getRequesterID(), woBean.getSiteID()});
		}
		// use the on-behalf-of user's department when one is given
		if (woBean.getOBOUserId() != null) {
			woBean.setDepartmentID(DBUtilities.getInstance().getDepartmentOfRequester(woBean.getOBOUserId()));
		} else {
			woBean.setDepartmentID(DBUtilities.getInstance().getDepartmentOfRequester(woBean.getRequesterID()));
		}
		// A catalog template marks the bean as a service request, and its parent service becomes
		// the service category.
		woBean.setIsServiceRequest(ServiceCatalogUtil.getInstance().isCatalogTemplate(woBean.getTemplateID()));
		if (ServiceCatalogUtil.getInstance().isCatalogTemplate(woBean.getTemplateID())) {
			Long serviceId = ServiceTemplateUtil.getInstance().getParentService(woBean.getTemplateID());
			woBean.setServiceCategoryID(serviceId);
		}
		// A created_time supplied by the caller is honoured only for imports; otherwise it is
		// replaced with the current time.
		if (!woTransObj.getIsFromImportRequest() && woBean.isUserGivenField("created_time")) {		  	
			woBean.setCreatedTime(System.currentTimeMillis());    	  	
		} 
		
		// Due-by times sent by the caller are always dropped, whatever their values.
		woBean.remove("due_by_time");
		woBean.remove("first_response_due_by_time");
		// When user SLAs are enabled and the caller gave no service_sla, the template's default
		// SLA association is used.
		if(!woBean.isUserGivenField("service_sla") && ServiceCatalogUtil.getInstance().isUserSLAEnabled()){
			Long defaultServiceSLAAssn = ServiceTemplateUtil.getInstance().getDefaultSlaAssociationId(woBean.getTemplateID(), true);
			woBean.setServiceSLAId(defaultServiceSLAAssn);
		}
	}
	
	/**
	 * Returns false in this class, so the account-manager exceptions in
	 * setAddRequestPreDefaultValues never apply unless a subclass overrides this method.
	 */
	public boolean getIsAccMngr() throws Exception {
		return false;
	}
	
	/**
	 * getUserSite reports -1 for a user without a site, which is mapped to null. The on-behalf-of
	 * user's site is used only when an OBO user exists and the caller is a requester; otherwise
	 * the requester's site is used.
	 */
	protected void assignRequesterSite(WorkOrder woBean, Boolean isRequester)
			throws Exception {
		Long requesterSite = ServiceDeskUtil.getInstance().getUserSite(woBean.getRequesterID());
		requesterSite = requesterSite.equals(-1L) ? null : requesterSite; // -1 means no site
		if(woBean.getOBOUserId() != null && isRequester) {
			Long oboSiteId = ServiceDeskUtil.getInstance().getUserSite(woBean.getOBOUserId());
			oboSiteId = oboSiteId.equals(-1L) ? null : oboSiteId;
			woBean.setSiteID(oboSiteId);
		} else {
			woBean.setSiteID(requesterSite);
		}
	}
	


	/**
	 * Applies add-specific values to the DataObject before it is stored. Recipients and null
	 * handling run before cost and UDF handling, SLA before OLA and technician assignment, the
	 * status check after assignment, and the hold scheduler last so it sees the final status.
	 */
	public void invokeAddRequestDOHandling(APIRequest apiRequest, WorkOrder woBean, DataObject woDO) throws Exception {
		logger.log(Level.INFO, "Inside invokeAddRequestDOHandling handling");
		WorkOrderTransientObject woTransObj = getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		if (woBean.has("email_ids_to_notify")) {
			JSONArray emailIds = woBean.getEmailIdsToNotify();
			// Addresses are deduplicated and joined with commas into a single EMAIL_CC string.
			String emailIdsString = removeDuplicatesAndGetString(emailIds, ",");
			woDO.set("WorkOrderStates", "EMAIL_CC", emailIdsString);
		}
		// Stores the negation of checkOperationalTime, so true means the created time falls
		// outside working hours; it relies on the created time and site set by
		// setAddRequestPreDefaultValues.
		woDO.set("WorkOrder", "OUTSIDE_OPERATIONAL_HOUR", !OperationalHourUtil.getInstance()
				.checkOperationalTime(woBean.getCreatedTime(), woBean.getSiteID(), woBean.getGroupID(), true));
		addWorkOrderRecipientsInTable(woBean, woDO);
		super.handleNullValuesInDO(apiRequest, woDO);
		if(woBean.getIsServiceRequest()) {
			ArrayList templateCostInfo = ServiceTemplateUtil.getInstance().getTemplateCostDetails(woBean.getTemplateID());
			Double cost = 0.0;
			// SERVICE_COST is the first entry of the template's cost details, and UDF handling
			// runs only when cost details exist.
			if(! templateCostInfo.isEmpty()) {
				cost = (Double) templateCostInfo.get(0);
				woDO.set("WorkOrder", "SERVICE_COST", cost);
				super.handleUDFAttributes(woBean, woDO);
			}
		}
		super.updateCloseAccepted(woDO);
		woUtil.getSLAID(woDO, true, "add");
		// With unapproved requesters enabled on MSP or SCP, a request from an UNAPPROVED requester
		// gets ISPARENT false.
		if (ServiceDeskUtil.isMSPOrSCP()
				&& ServiceDeskUtil.isUnapprovedRequesterEnabled()
				&& UserAdminUtil.getInstance().checkSDUserStatus(
						woBean.getRequesterID(), "UNAPPROVED")) {
			woDO.set("WorkOrder", "ISPARENT", false);
		}
		
		woUtil.applyOLAForRequest(woDO, null);
		super.handleTechnicianAssignment(woBean, woDO, woTransObj, EntityOperation.ADD);
		super.invokeTechAutoAssign(null, woDO, woBean, woTransObj, EventType.ADD);
		
		// The status from before business rules is passed as the fallback to restore if the
		// request cannot be closed.
		handleStatusChange(woDO, woTransObj.getStatusBeforeBR(), woBean);
		
		// Service request with an editor: a pending request is put on hold and editing is marked active,
		// otherwise editing is marked completed.
		if (woBean.getIsServiceRequest() && woBean.getReferEntityID("editor") != null) {
			// Read after handleStatusChange, so a status it reverted is the one tested here. The
			// timer-stopped flag set below makes handleHistoryForAdd add a STOPTIMER row.
			Long newStatus = (Long)woDO.getFirstValue("WorkOrderStates", "STATUSID");
			if (HdServiceDeskUtil.getInstance().getIsPending(newStatus)) {
				Long statusId = HdServiceDeskUtil.getInstance().getStatusID("Onhold");
				woDO.set("WorkOrderStates", "STATUSID", statusId);
				woDO.set("WorkOrderStates", "EDITING_STATUS", EDITOR_EDITING_STATUS.ACTIVE.val());
				WorkOrderUtil.getInstance().requestHoldOperation(woDO, "hold", null, statusId.toString());
				woTransObj.setIsTimerStoppedBySystem(true);
			} else {
				woDO.set("WorkOrderStates", "EDITING_STATUS", EDITOR_EDITING_STATUS.COMPLETED.val());
			}
		}
		
		// Runs after every status change above, so it schedules against the final status.
		super.handleOnHoldScheduler(woDO.getFirstValue("WorkOrder", "WORKORDERID"),
				woDO, null, apiRequest.userId, woTransObj, EventType.ADD);
	}
	
	/**
	 * For a non-pending status it checks closability. A closable request gets resolved or
	 * completed times; one that cannot be closed is reverted to oldStatus with its times zeroed.
	 * Afterwards, any stop-clock status other than Resolved puts the request on hold.
	 */
	private void handleStatusChange(DataObject woDO, Long oldStatus, WorkOrder woBean) throws Exception {
		logger.log(Level.INFO, "Inside handleStatusChange method");
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		Long newStatus = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
		if (!HdServiceDeskUtil.getInstance().getIsPending(newStatus)) {
			ArrayList toFillFields = new ArrayList();
			Boolean canClose = woUtil.checkClosability(null, toFillFields, woDO);
			if (canClose) {
				Long currentTime = System.currentTimeMillis();
				Long resolvedTime = currentTime, completedTime = currentTime;
				// Imports keep the resolved and completed times they supplied; all other requests
				// use the current time.
				if (woTransObj.getIsFromImportRequest()) {
					if(woBean.getResolvedTime() != null)
						resolvedTime = woBean.getResolvedTime();
					if(woBean.getCompletedTime() != null)
						completedTime = woBean.getCompletedTime();
				}
				// Resolved sets only RESOLVEDTIME and possibly an auto-close time; other closed
				// statuses set both times and zero the time spent.
				if (newStatus.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved"))) {
					woDO.set("WorkOrder", "RESOLVEDTIME", resolvedTime);
					String agingDays = GlobalConfigUtil.getInstance().getGlobalConfigValue("AgingDays", "RequestAgingConfiguration");
					// A null or "0" AgingDays disables auto-close. For "3", the escalation map
					// becomes 3 days, 0 hours and 0 minutes from now, and the time computed for
					// the request's site and group becomes AUTOCLOSETIME. The value must be
					// numeric for new Long to parse it.
					if (agingDays != null && !agingDays.equals("0")) {
						HashMap escalateHashMap = new HashMap();
						escalateHashMap.put("escAfterDays", new Long(agingDays));
						escalateHashMap.put("escAfterHrs", new Long(0L));
						escalateHashMap.put("escAfterMins", new Long(0L));
						Long siteId = (Long) woDO.getFirstValue("WorkOrder", "SITEID");
						Long ctime = WorkOrderTimerUtil.getInstance().getSLAEscalationNotificationTime(
								escalateHashMap, Long.valueOf(System.currentTimeMillis()), siteId,
								woBean.getGroupID(), false);
						woDO.set("WorkOrder", "AUTOCLOSETIME", ctime);
					}
				} else {
					woDO.set("WorkOrder", "COMPLETEDTIME", completedTime);
					woDO.set("WorkOrder", "RESOLVEDTIME", resolvedTime);
					woDO.set("WorkOrder", "TIMESPENTONREQ", new Long(0L));
				}
			} else {
				// Restores the pre-business-rule status, so an unclosable request never stays in a
				// closed status.
				woDO.set("WorkOrderStates", "STATUSID", oldStatus);
				woDO.set("WorkOrder", "COMPLETEDTIME", new Long(0L));
				woDO.set("WorkOrder", "RESOLVEDTIME", new Long(0L));
				woDO.set("WorkOrder", "TIMESPENTONREQ",
						new Long(0L));
			}
		}
		// Re-read because the status may have just been reverted; Resolved is excluded from hold
		// even if it stops the clock.
		Long statusId = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
		if (HdServiceDeskUtil.getInstance().getStatusStopClock(new Long(statusId))
				&& !statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved"))) {
			WorkOrderUtil.getInstance().requestHoldOperation(null, woDO, "hold", null, statusId.toString());
		}
	}


	
	/**
	 * Runs once the request has an id: it writes history and attachments, links chat and telephony
	 * sources, fills escalations, sends notifications and approvals, and associates a parent
	 * request.
	 */
	public void invokePostDBHandlingForAdd(WorkOrder woBean, EntityEvent event) throws Exception {
		logger.log(Level.INFO, "Inside invokePostDBHandlingForAdd method");
		WorkOrderTransientObject woTransObj = super.getWOTransientObjFromEntityEvent(event);
		super.handleHistory(woTransObj, woBean);
		// Ids of mail attachments are passed to the request mail before handleAttachments runs.
		if (woTransObj.getIsFromMail() && woBean.getAttachments() != null && woBean.getAttachments().length()>0) {
			JSONArray attachments = woBean.getAttachments();
			ArrayList<Long> attachIDs = new ArrayList<Long>();
			for (Object attachObj : attachments) {
				attachIDs.add(((JSONObject)attachObj).getLong("id"));
			}
			woTransObj.getRequestMail().setAttachmentDetails(attachIDs);
		}
		super.handleAttachments(woBean.getId(), event, woTransObj);
		// Chat-created requests get a ChatRequestMap row and the chat's type copied into
		// WorkOrderStates.REQ_CHAT_TYPE.
		if("chat".equals(woTransObj.getFromModule())) {
			Long chatId = woTransObj.getCopiedFromId();
			DataObject chat_to_wo_DO = DataAccessUtil.getInstance().constructDataObject();
			Row chat_to_wo_Row = new Row("ChatRequestMap");
			chat_to_wo_Row.set("CHATID", chatId);
			chat_to_wo_Row.set("REQUESTID", woBean.getId());
			chat_to_wo_DO.addRow(chat_to_wo_Row);
			DataAccessUtil.getInstance().add(chat_to_wo_DO);
			
			int req_chat_type = ChatUtil.getInstance().getReqChatTypeForChatId(chatId);
			UpdateQuery chatType = new UpdateQueryImpl("WorkOrderStates");
			chatType.setUpdateColumn("REQ_CHAT_TYPE", req_chat_type);
			chatType.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woBean.getWorkOrderID(), 0));
			ResourcesUtil.getInstance().update(chatType);
		}
		// Points the source telephony history record at the new request through the update API.
		if ("telephony".equals(woTransObj.getFromModule())) {
			Long telephonyId = woTransObj.getCopiedFromId();
			JSONObject telephonyHistory = new JSONObject();
			telephonyHistory.put("entity", "request").put("entity_id", woBean.getId());
			SDPAPIUtil.invokeUpdateAPI("telephony_history", telephonyId, null, telephonyHistory, null, false, false, true, false, null, false, false);
		}
		
		Long statusId = woBean.getStatusID();
		Long slaId = woBean.getSLAId();
		// Escalations are filled only when there is an SLA and the status is pending with its
		// clock running; missing due times are passed as -1.
		Boolean isPendingTimerRunningStatus = HdServiceDeskUtil.getInstance().getIsPending(statusId)
				&& !HdServiceDeskUtil.getInstance().getStatusStopClock(statusId);
		if (slaId != null && isPendingTimerRunningStatus) {
			Long dueByTime = woBean.getDueByTime() != null ? woBean.getDueByTime() : -1;
			Long fr_dueByTime = woBean.getFRDueByTime() != null ? woBean.getFRDueByTime() : -1;
			Long siteId = woBean.getSiteID() ;
			woUtil.populateRequestEscalations(woBean.getId(), slaId,
					dueByTime, fr_dueByTime, siteId,
					woBean.getGroupID(), woBean.getIsServiceRequest(), Boolean.FALSE, Boolean.TRUE, false);
		}
		logger.log(Level.FINE, "Notifications for postDB starts here");
		// Requests created from bounced mail send no technician or requester assignment notices.
		if (woBean.getTechnicianID() != null && !woTransObj.getIsCreatedFromBouncedMail()) {
			WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woBean.getId(),
					woBean.getTechnicianID(), "Technician",woBean);
			WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woBean.getId(),
					woBean.getRequesterID(), "RequestAssignReqrNotify",woBean);
		}
		// A failure to notify group members is logged and recorded in the error log without being
		// rethrown, so the remaining notifications still go out; a failure to write that log is
		// swallowed too.
		if (woBean.getReferEntityID("group") != null) {
			try {
				WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woBean.getId(),
						null, "QueueReqTechNotify", woBean);
			} catch (Exception ex) {
				String msg = "Exception while trying to send notification to group members, when a new request is added to the group.";
				logSevereMessage(this, msg);
				ex.printStackTrace();
				try {
					HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", msg, "");
				}catch(Exception se) {
					logSevereMessage(this, "Exception while trying to log error, that occured when trying to send notification to group members, when a new request is added to the group.");
					se.printStackTrace();
				}
			}
		}
		// Service requests get the standard approval only when no workflow approval applies.
		if (woBean.getIsServiceRequest() && !RequestFlowBuilderUtil.getInstance().isWorkFlowApproval(woBean.getWorkOrderID(), woBean)) {
			WorkOrderAPIUtil.getInstance().sendApproval(woTransObj, woBean);
		}
		if (!woTransObj.getIsCreatedFromBouncedMail()) {
			WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woBean.getId(),
					woBean.getRequesterID(), "RequesterAck",woBean);
			if (ServiceDeskUtil.getInstance().isMSPOrSCP()) {
				woUtil.notifySalesRep(woBean.getId(), "SalesRepAck");
			}
		}
		// The on-behalf-of user receives the same RequesterAck as the requester.
		if (woBean.getReferEntityID("on_behalf_of") != null) {
			WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woBean.getId(),
					woBean.getOBOUserId(), "RequesterAck", woBean);
		}
		if (!woTransObj.getIsCreatedFromBouncedMail()) {
			// CC users are not notified for BCC mails.
			if (!woTransObj.isBccMail()) {
				WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woBean.getId(),
						woBean.getRequesterID(), "EmailCCUsers_NewRequest",woBean);
			}
			WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woBean.getId(),
					null, "TechIntimation",woBean);
		}
		// Calls the parent's associate_child_requests API as the current user with authorization
		// checks on; a failure is only logged and does not undo the add.
		if (woBean.has("parent_request")) {
			Long parentReqID = woBean.getLong("parent_request");
			JSONObject inputData = new JSONObject();
			inputData.put("destination", new JSONObject().put("id", woBean.getWorkOrderID()));
			Entity e = Entity.getByPath("/associate_child_requests");
			InternalAPICallDetail.InternalAPICallResult internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(e, inputData)
					.setAPIURL("requests/" + parentReqID + "/" + "associate_child_requests").setSkipAuthorization(false)
					.setUserId(APIContext.getAPIRequest().userId).buildAndInvoke();
			if (internalAPICallResult.isAPICallSuccessfull()) {
				logger.log(Level.INFO, "Request {0} is associated successfully with {1}", new Object[] { woBean.getWorkOrderID(), parentReqID });
			} else {
				logger.log(Level.SEVERE, "Error occurred when associating the child request {0} for parent request {1} with response as {2}", new Object[] {woBean.getWorkOrderID(), parentReqID, internalAPICallResult.getResultJSON() });
			}
		}
	}
	
	/**
	 * Builds the history rows for a new request. The main operation defaults to CREATE, becomes
	 * IMPORT_CREATE for a retrospective import, CHAT_CREATE for chat or COPY for a copied request,
	 * and CREATED_BY_PARSER for mail with a parsing method. For example, a copied request that is
	 * also an import ends as COPY. Mail rows are attributed to the system user.
	 */
	public DataObject handleHistoryForAdd(DataObject woDO, WorkOrderTransientObject woTransObj)  throws Exception {
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Object woID = woDO.getFirstValue("WorkOrder", "WORKORDERID");
		String operation = "CREATE";
		if (APIContext.getAPIRequest().entity.getName().equals("request") && APIContext.getAPIRequest().requestPolicy.isRetrospectiveImport) {
			operation = "IMPORT_CREATE";
		}
		String fromModule = woTransObj.getFromModule();
		Integer chatRequest = (Integer) woDO.getFirstValue("WorkOrderStates", "REQ_CHAT_TYPE");
		if ("chat".equals(fromModule)) {
			operation = "CHAT_CREATE";
			}
		else if ("request".equals(fromModule)) {
			operation = "COPY";
			}
		Long createdTime = (Long) woDO.getFirstValue("WorkOrder", "CREATEDTIME");
		Row historyRow = null;
		if (woTransObj != null && woTransObj.getIsFromMail()) {
			RequestMail requestMail = woTransObj.getRequestMail();
			String description = null;
			if (!requestMail.parsingMethod.isEmpty()) {
				operation = "CREATED_BY_PARSER";
				description = requestMail.parsingMethod;
			}
			historyRow = super.createWOHistoryRow(woID, HdServiceDeskUtil.getInstance().getSystemUser(), operation, createdTime, description);
		} else {
			historyRow = super.createWOHistoryRow(woID, APIContext.getAPIRequest().userId, operation, createdTime,null);
		} 
		// Merges the workflow internal-event history into the main row's description before the
		// row is added.
		RequestWorkFlowRuleUtil.getInstance().updateInternalEventWorkFlowHistoryJSONToHistoryRow(APIContext.getAPIRequest(),
				historyRow, historyRow.getString("DESCRIPTION"));
		historyDO.addRow(historyRow);
		String clientIP = APIContext.getClientIP();
		if (clientIP != null && clientIP.length() > 0) {
			// The client IP is stored as a diff row on the main history entry.
			historyDO.addRow(super.createWOHistoryDiffRow(historyRow.get("HISTORYID"), "IPADDRESS", null, clientIP));
		}
		// The split history row prepared earlier is moved to the new request and timed one
		// millisecond after the main row, so with a main row at 1000 it gets 1001 and sorts after
		// creation.
		if (woTransObj.getIsFromSplitRequest()) {
			DataObject splitRequesHistoryDO = woTransObj.getHistoryDO();
			Row splitRequestHistoryRow = splitRequesHistoryDO.getFirstRow("WorkOrderHistory");
			splitRequestHistoryRow.set("WORKORDERID", woID);
			splitRequestHistoryRow.set("OPERATIONTIME",
					new Long(historyRow.getLong("OPERATIONTIME") + 1L));
			historyDO.addRow(splitRequestHistoryRow);
		}

		if (woDO.getFirstValue("WorkOrder", "OBOID") != null) { // onbehalfof
			Long oboID = (Long) woDO.getFirstValue("WorkOrder", "OBOID");
			operation = "ONBEHALFOF";
			historyDO.addRow(super.createWOHistoryRow(woID, oboID, operation, System.currentTimeMillis(), null));
		}
		
		if(woTransObj.getIsTechAssignedByTAA()) {
			historyDO.addRow(super.createWOHistoryDiffRow(historyRow.get("HISTORYID"), "TECHAUTOASSIGN", null, "YES"));
		}
		
		// ISFCR must be non-null, since it is cast to a primitive boolean.
		if ((boolean) woDO.getFirstValue("WorkOrderStates", "ISFCR")) { // FCR
			operation = "FCR";
			String description = "FCR MARKED";
			historyDO.addRow(super.createWOHistoryRow(woID, APIContext.getAPIRequest().userId, operation, System.currentTimeMillis(), description));
		}
		if ("request".equals(fromModule)) {
			Long copiedFromId = woTransObj.getCopiedFromId();
			if (copiedFromId != null) {
				historyDO.addRow(super.createWOHistoryDiffRow(historyRow.get("HISTORYID"), "COPY", null, copiedFromId+""));
			}
		}

		if (woTransObj.getIsFromPMTask()) {
			Long sWoId = (Long) woDO.getFirstValue("PMTaskToWorkOrder", "SWORKORDERID");
			if (sWoId != null) {
				historyDO.addRow(super.createWOHistoryDiffRow(historyRow.get("HISTORYID"), "PM_CREATE", null, sWoId+""));
			}
		}
		if (woTransObj.getIsOPMAPMHistoryReq()) {
			historyDO.addRow(super.createWOHistoryDiffRow(historyRow.get("HISTORYID"), "OPM_APM_COMMENTS", null, null));
		}

		// Matches the on-hold step in invokeAddRequestDOHandling that set this flag for service
		// requests with an editor.
		if (woTransObj.getIsTimerStoppedBySystem()) {
			historyDO.addRow(super.createWOHistoryRow(woID, ServiceDeskUtil.getInstance().getSystemUser(), "STOPTIMER", System.currentTimeMillis(), "System, Onhold"));
		}
		return historyDO;
	}
	
	/**
	 * Adds TO, CC and BCC rows after each list is trimmed, lowercased and deduplicated. CC entries
	 * already in TO are skipped, and BCC entries already in TO or CC are dropped. For example, TO
	 * ["A@x"], CC ["a@x","b@x"] and BCC ["B@x","c@x"] give TO a@x, CC b@x and BCC c@x. Any
	 * exception is logged and swallowed, so recipient errors never stop the add.
	 */
	public void addWorkOrderRecipientsInTable(WorkOrder woBean, DataObject woDo) throws Exception {
		try {
			if (woDo != null && ! woDo.isEmpty()) {
				JSONArray toArray = woBean.getEmailTO();
				ArrayList<String> uniqueToArray = null;
				ArrayList<String> uniqueCCArray = null;
			    ArrayList<String> addresses = new ArrayList<String>();
				if (toArray != null) {
					logger.log(Level.FINE, "Email-Type : {0} ids : {1}",
							new Object[] { "TO", toArray });
					uniqueToArray = removeDuplicateValueCaseInsensitive(toArray);
					if(uniqueToArray!=null) {
						addresses.addAll(uniqueToArray);
					}
					for (int i=0;i<uniqueToArray.size();i++) {
						Row row = new Row("WorkOrder_Recipients");
						row.set("WORKORDERID", woDo.getFirstValue("WorkOrder", "WORKORDERID"));
						row.set("RECIPIENT_EMAIL", uniqueToArray.get(i));
						row.set("TO_CC_BCC", "TO");
						woDo.addRow(row);
					}

				}
				JSONArray ccArray = woBean.getEmailCC();
				if (ccArray != null) {
					logger.log(Level.FINE, "Email-Type : {0} ids : {1}",
							new Object[] { "CC", ccArray });	
				    uniqueCCArray = removeDuplicateValueCaseInsensitive(ccArray);	
				    if(uniqueCCArray!=null) {
						addresses.addAll(uniqueCCArray);
					}
					for (int i=0;i<uniqueCCArray.size();i++) {
						// The anyMatch is case-insensitive, but both lists are already lowercase
						// from removeDuplicateValueCaseInsensitive.
						if(uniqueToArray == null || !uniqueToArray.stream().anyMatch(uniqueCCArray.get(i)::equalsIgnoreCase)){
							Row row = new Row("WorkOrder_Recipients");
							row.set("WORKORDERID", woDo.getFirstValue("WorkOrder", "WORKORDERID"));
							row.set("RECIPIENT_EMAIL", uniqueCCArray.get(i));
							row.set("TO_CC_BCC", "CC");
							woDo.addRow(row);
						}	
					}
				}
				JSONArray bccArray = woBean.getEmailBCC();
				if (bccArray != null) {
					logger.log(Level.FINE, "Email-Type : {0} ids : {1}",
							new Object[] { "BCC", bccArray });
					ArrayList<String> uniqueBCCArray = removeDuplicateValueCaseInsensitive(bccArray);
					// addresses holds every TO and CC value, so this removes BCC entries that
					// would duplicate them.
					uniqueBCCArray = uniqueBCCArray.stream()
				                .filter(s -> !addresses.contains(s))
				                .collect(Collectors.toCollection(ArrayList::new));
					logger.log(Level.FINE, "Email-Type : {0} ids after removing duplicates : {1}",
							new Object[] { "BCC", uniqueBCCArray });
					for (int i=0; i<uniqueBCCArray.size();i++) {
						Row row = new Row("WorkOrder_Recipients");
						row.set("WORKORDERID", woDo.getFirstValue("WorkOrder", "WORKORDERID"));
						row.set("RECIPIENT_EMAIL", uniqueBCCArray.get(i));
						row.set("TO_CC_BCC", "BCC");
						woDo.addRow(row);
					}
				}
			}
			
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception occurred while adding email entries in WorkOrder_Recipients table");
			e.printStackTrace();
		}
	}
	
    /**
     * Keeps the first occurrence of each trimmed, lowercased value in input order; for example ["
     * A@x ","a@x","B@x"] gives ["a@x","b@x"], and an empty array gives an empty list.
     */
    public ArrayList<String> removeDuplicateValueCaseInsensitive(JSONArray array) {
    	ArrayList<String> finalList = new ArrayList<String>();
        for(int i=0; i<array.length(); i++) {
        	String str = array.get(i).toString().trim().toLowerCase();
        	if(finalList.stream().noneMatch(str::equals)) {
				finalList.add(str);
			}	
        }
        return finalList; 
    }
    
    /**
     * Creates a request from quick-create form parameters by running the internal add API with the
     * template mandatory-field check skipped. It returns the new id, or null if the response has
     * no request id. On failure it throws SDPAPIException with the reported status code and first
     * message, or ServiceDeskException when no status code is given.
     */
    public Long createReqViaQuickCreate(HttpServletRequest request, String requesterID) throws Exception {
		Long woID = null;
		String requesterName = request.getParameter("reqName");
		String siteID = request.getParameter("siteID");
		String title = request.getParameter("title");
		String description = request.getParameter("description");

		description = StringUtil.getInstance().removeMSHtmlComment(description);
		// Newlines are replaced before carriage returns are removed, so "\r\n" first becomes
		// "\r<br />" and then "<br />".
		description = description.replaceAll("\n", "<br />");
		description = description.replaceAll("\r", "");

		WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));

		woBean.setSubject(title);
		if (description != null && !"".equals(description)) {
			woBean.setDescription(StringUtil.getInstance().getCleanHTML(description));
		}
		// A requester id takes priority; otherwise the requester is identified by name only.
		if (requesterID != null && !requesterID.equals("")) {
			woBean.setRequesterID(Long.parseLong(requesterID));
		} else {
			JSONObject requesterJson = new JSONObject();
			requesterJson.put("name", requesterName);
			woBean.setValue("requester", requesterJson);
		}

		// An empty or "0" siteID leaves the site unset, so setAddRequestPreDefaultValues chooses
		// it.
		if (siteID != null && !siteID.equals("") && !siteID.equals("0")) {
			woBean.setSiteID(Long.parseLong(siteID));
		}
		WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
		HashMap transientMap = new HashMap();
		woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
		woTransObj.setIsFromQuickCreate(Boolean.TRUE);
		transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);

		InternalAPICallDetail.InternalAPICallResult internalAPICallResult =
				InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName(
						"request"), woBean)
				.setTrackKeys(Boolean.TRUE)
				.setTransientObj(transientMap)
				.buildAndInvoke();

		JSONObject resultJson = internalAPICallResult.getResultJSON();
		if (internalAPICallResult.isAPICallSuccessfull()){
			JSONObject reqResponseJSON = resultJson.optJSONObject("request");
			if(reqResponseJSON != null) {
                if (reqResponseJSON.has("id")) {
                    woID = reqResponseJSON.getLong("id");
                }
            }
		} else {
			JSONObject exceptionJson = new JSONObject();
			if (resultJson != null) {
				JSONObject failureJson  = resultJson.getJSONObject("response_status");
				if(failureJson != null) {
					exceptionJson = failureJson.getJSONArray("messages").getJSONObject(0);
				}
			}
			logger.log(Level.SEVERE, "Request Addition via QuickCreate is failed");
			JSONObject errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(internalAPICallResult.getApiRequest());
			// status_code must be an integer string, since it is parsed to build the
			// SDPAPIException.
			if (errMsg.has("status_code") && errMsg.optString("status_code") != null) {
				int errorCode = Integer.parseInt(errMsg.optString("status_code"));
				throw new SDPAPIException(errorCode, exceptionJson);
			} else {
				throw new ServiceDeskException("Request Addition via QuickCreate is failed");
			}
		}
		return woID;
	}
	
}
