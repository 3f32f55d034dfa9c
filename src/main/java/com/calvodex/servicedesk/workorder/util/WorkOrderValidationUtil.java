/*
 * Checks and normalises request (work order) input from the v3 API before it is stored. It also
 * trims fields from request beans before they are returned.
 * invokePreDBInputValidations(EntityEvent) is the main entry. It runs the edition hook first, then
 * CSI and SGT resolution, update-only checks, UDF, template, template-field, CI, status, FGA,
 * priority, template-task and service-approver checks, in that order. Each step either throws
 * SDPAPIException or rewrites ids and values on the new bean, so later steps see resolved values.
 * Many steps read the WorkOrderTransientObject of the APIRequest held in APIContext, so a request
 * must already be in context. validateAPIInputForRequestUpdate sets one up itself for callers
 * working outside an API call.
 */
package com.calvodex.servicedesk.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.JSONTemplateRule;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListenerUtil;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.setup.util.CSIUtil;
import com.calvodex.servicedesk.utils.DynamicColumnUtil;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is not final and its constructor is protected, so a subclass can replace the
 * overridable hooks, invokePreDBInputValidations(APIRequest, ...) and isTemplateAvailable4User,
 * which the main flow calls on this.
 */
public class WorkOrderValidationUtil 
{
	/**
	 * Set on the first getInstance call and returned on every later call, so all callers share one
	 * instance and its two helper fields.
	 */
	private static WorkOrderValidationUtil woValidationUtil = null;	
	/**
	 * Filled once by the constructor, so every validation method can use the help desk and
	 * work-order API helpers without looking them up again.
	 */
	private HdServiceDeskUtil hdSdUtil = null;
	private WorkOrderAPIUtil woAPIUtil = null;

	private static Logger logger = Logger.getLogger(WorkOrderValidationUtil.class.getName());


	/**
	 * The instance returned here may be a subclass, so callers must not assume the base behaviour
	 * of the overridable hooks.
	 */
	public static WorkOrderValidationUtil getInstance() throws Exception
	{
		if(woValidationUtil == null){
			// The edition's class named WORKORDERVALIDATION_UTIL, else this one.
			woValidationUtil = (WorkOrderValidationUtil) ServiceDeskUtil.getUtilClassInstance("WORKORDERVALIDATION_UTIL", null);
		}
		// Reached when the configured lookup yields null, so the base class is always the fallback
		// and the method never returns null.
		if(woValidationUtil == null){
			woValidationUtil = new WorkOrderValidationUtil();
		}
		return woValidationUtil;
	}

	/**
	 * Failure of either helper lookup propagates out of getInstance, and the singleton stays unset
	 * so the next call tries again.
	 */
	protected WorkOrderValidationUtil() throws Exception{
		hdSdUtil = HdServiceDeskUtil.getInstance();
		woAPIUtil = WorkOrderAPIUtil.getInstance();
	}


	/**
	 * Method to validate and set site, group and technician based from input bean while adding or updating request using API
	 * @param newBean in WorkOrder
	 * @throws Exception 
	 */
	public void validateAndSetSGT(EventType eventType,WorkOrder oldBean,WorkOrder newBean) throws SDPAPIException,Exception{
		// The transient object is used only to pick the error key when a group or technician
		// fails, based on the convenience operation (ASSIGN or PICKUP) under way.
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		// Admits the change when any one holds: on update the site is unchanged; the new bean has
		// a site; the caller is the system user; the caller is not a technician; request access is
		// not restricted; or the caller has ViewRequestsNotInAnySite. Ids are compared through
		// String.valueOf, so two nulls both read "null" and count as equal. Otherwise, for example
		// a restricted technician adding a request with no site, the else branch rejects the site
		// with 4001.
		if((!EventType.ADD.equals(eventType) && String.valueOf(newBean.getSiteID()).equals(String.valueOf(oldBean.getSiteID()))) || (newBean.getSiteID() != null) || hdSdUtil.getSystemUser().equals(APIContext.getLoggedInUserId()) || !hdSdUtil.isTechnicianCheck(APIContext.getLoggedInUserId()) || !hdSdUtil.isRestrictedAccess("SDP_REQUEST", APIContext.getLoggedInUserId()) || hdSdUtil.isUserContainsRole("ViewRequestsNotInAnySite")){

			// Lookups run only on add or when site, group or technician differs from the old bean,
			// so an update that leaves all three untouched skips the group and technician
			// resolution entirely.
			if(EventType.ADD.equals(eventType) || !String.valueOf(newBean.getSiteID()).equals(String.valueOf(oldBean.getSiteID())) || !String.valueOf(newBean.getGroupID()).equals(String.valueOf(oldBean.getGroupID())) || !String.valueOf(newBean.getTechnicianID()).equals(String.valueOf(oldBean.getTechnicianID()))){
				// On add there may be no old bean, so the old ids fall back to null. Any group or
				// technician given then counts as new in the checks below.
				Long oldSiteId = oldBean==null?null:oldBean.getSiteID();
				Long oldGroupId = oldBean==null?null:oldBean.getGroupID();
				Long oldTechId = oldBean==null?null:oldBean.getTechnicianID();

				if(newBean.getGroupID()!=null){
					JSONObject groupJson = (JSONObject) newBean.opt("group");
					// QueueUtil resolves the group JSON against the new site, also given the old
					// group id. A null result means the group is not valid there.
					Long groupId = QueueUtil.getInstance().validateAndGetGroupIdForWorkOrderAPI(groupJson,newBean.getSiteID(),oldGroupId);
					// A failed lookup throws only for a new or changed group. An unchanged group
					// that no longer resolves is not rejected but cleared, because the set below
					// writes the null back.
					if(groupId == null && (EventType.ADD.equals(eventType) || !newBean.getGroupID().equals(oldGroupId))){
						woAPIUtil.logWarningMessage(this,"SGT validation failed");
						// ASSIGN failures use their own message key so the caller sees an
						// assignment error rather than the generic SGT one. Both keys name the
						// field group with code 10003.
						if(woTransObj.getCurrentConvenienceOperation()==WOConvenienceOperations.ASSIGN){
							throw new SDPAPIException("api.assign.group.failure", 10003,"group");
						}
						else{
							throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid", 10003,"group");
						}
					}
					// The resolved id is written back before the technician step, so the
					// technician is checked against the validated group.
					newBean.setGroupID(groupId);
				}
				if(newBean.getTechnicianID()!=null){
					JSONObject techJson = (JSONObject) newBean.opt("technician");
					// The technician is resolved against the new site and the group as just set. A
					// null result means the technician is not valid for that combination.
					Long technicianId = HdUserAdminUtil.getInstance().validateAndGetTechIdForWorkOrderAPI(techJson,newBean.getSiteID(),newBean.getGroupID());
					// Retry path for updates only: if the group did not change but the technician
					// did, the technician is looked up again by site alone.
					if(technicianId == null && EventType.UPDATE.equals(eventType)){
						Boolean isGroupChanged = !String.valueOf(newBean.getGroupID()).equals(String.valueOf(oldBean.getGroupID()));
						Boolean isTechChanged = !String.valueOf(newBean.getTechnicianID()).equals(String.valueOf(oldBean.getTechnicianID()));
						if(!isGroupChanged && isTechChanged){
							// Example: the group stays 10 and the technician changes from 7 to 8,
							// and 8 is in the site but not in group 10. The site-only lookup
							// returns 8, and the group is cleared so the request is not left with
							// a technician outside its group.
							technicianId = UserAdminUtil.getInstance().validateAndGetTechIdForWorkOrderAPI(techJson,newBean.getSiteID());
							if(technicianId!=null){
								newBean.setGroupID(null);
							}
						}
					}

					// Same rule as for the group: an unchanged technician that fails both lookups
					// is cleared by the set below instead of raising an error.
					if(technicianId == null && (EventType.ADD.equals(eventType) || !newBean.getTechnicianID().equals(oldTechId))){
						woAPIUtil.logWarningMessage(this,"SGT validation failed");
						// PICKUP raises a site-association error with no field name. ASSIGN and
						// all other cases name technician with code 10003.
						if(woTransObj.getCurrentConvenienceOperation()==WOConvenienceOperations.PICKUP){
							throw new SDPAPIException("api.pickup.site.association.failure", 10003);
						}
						else if(woTransObj.getCurrentConvenienceOperation()==WOConvenienceOperations.ASSIGN){
							throw new SDPAPIException("api.assign.tech.failure", 10003,"technician");
						}
						else{
							throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid", 10003,"technician");
						}
					}
					newBean.setTechnicianID(technicianId);
				}
			}
		}
		else{
			// Only reached when no clause of the outer condition holds, so the message refers to
			// the missing role even if the real cause is an empty site.
			woAPIUtil.logWarningMessage(this,"User doesn not contain ViewRequestsNotInAnySite role");
			throw new SDPAPIException(4001,"site");
		}
	}


	/*API : To check whether a request can be closed.*/
	public Boolean checkClosability(WorkOrder woBean, ArrayList toFill,EventType eventType) throws Exception{
		// Appends each field that blocks closing to toFill and returns false when the list ends
		// non-empty. Entries already in toFill before the call also make it return false. A
		// missing template returns false with nothing added.
		logger.log(Level.FINE, "Checking closability for woID : {0}",woBean.getWorkOrderID());
		Long userID = APIContext.getAPIRequest().userId;
		// Anonymous or system-user calls are checked against the technician view of the template.
		// Any other caller uses its own user type.
		String userType = "Technician";
		if(userID != null && !userID.equals(hdSdUtil.getSystemUser())) {
			userType = hdSdUtil.getUserType();
		}
		// The template JSON decides which close-mandatory fields are plain template fields; only
		// those get value checks. Fields absent from it fall to the tasks and time-spent special
		// cases below.
		JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(woBean.getTemplateID(), APIContext.getAPIRequest().operation.toString(), userType);
		if(templateFields == null) {
			return false;
		}
		ArrayList closeMandatoryFields = woAPIUtil.getCloseMandatoryFields();
		Iterator closeFieldsIter = closeMandatoryFields.iterator();
		while(closeFieldsIter.hasNext())
		{
			String fieldName = (String) closeFieldsIter.next();
			if(templateFields.has(fieldName))
			{
				if(fieldName.equals("resolution")){
					String resolution = woBean.getResolution();				
					// Whitespace-only text and rich text that renders as empty both count as a
					// missing resolution.
					if (resolution == null || "".equals(resolution.trim()) || StringUtil.getInstance().isHtmlAreaEmpty(resolution)){
						toFill.add(fieldName);
					}
				}
				else if (fieldName.startsWith("udf_")) {
					Object udfValue = woBean.getUDFFieldValue(fieldName);
					//Closure mandatory UDFs are not enforced for service requests
					if(!woBean.getIsServiceRequest() && (udfValue == null || "".equals(udfValue.toString().trim()))) {
						toFill.add(fieldName);	
					}	
				}
				else if(fieldName.equals("description")){
					String desc = woBean.getDescription();
					if(desc != null) {
						// A non-breaking space (U+00A0) is removed first because String.trim only
						// strips characters up to U+0020, so an editor's "&nbsp;" body would
						// otherwise count as filled.
						desc = desc.replaceAll("\u00a0", "").trim();
					}
					// desc is null only when the bean had no description. "".equals(null) is
					// false, so the null check that follows still catches that case.
					if ("".equals(desc) || desc == null || StringUtil.getInstance().isHtmlAreaEmpty(desc)){
						toFill.add(fieldName);
					}
				}
				else{
					// Every other close-mandatory template field is treated as a reference. A
					// field such as a category with no resolved id is listed as missing.
					Long refEntityID = woBean.getReferEntityID(fieldName);
					if (refEntityID == null){
						toFill.add(fieldName);
					}
				}
			}
			else {
				// Task and time-spent checks need a stored request, so they run only on UPDATE,
				// and the task check also needs a work order id.
				if(fieldName.equals("tasks") && EventType.UPDATE.equals(eventType)) {
					ArrayList associatedTaskIds = new ArrayList();
					if(woBean.getWorkOrderID() != null) {
						// The helper fills associatedTaskIds with the tasks that block closing.
						// They are stored on the transient object so the failure can report which
						// tasks must be closed first.
						Boolean canClose = WorkOrderUtil.getInstance().checkClosureForAssociatedTasks(woBean.getWorkOrderID().toString(), associatedTaskIds);
						if(!canClose) {
							toFill.add("tasks");
							WorkOrderTransientObject woTransientObject = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
							woTransientObject.setMandatoryTaskIds(associatedTaskIds);
							woAPIUtil.logInfoMessage(this, "Associated Tasks "+associatedTaskIds+" should be closed.");
						}
					}
				}
				else if(fieldName.equals("timespent") && EventType.UPDATE.equals(eventType))
				{
					logger.log(Level.FINE, "Inside time spent check for woID : {0}",woBean.getWorkOrderID());
					// Time spent counts as given only if at least one WorkOrderToCharge row exists
					// for the request. When none does, the field reported is "worklog", not
					// "timespent".
					DataObject reqChargeDO = DataAccessUtil.getInstance().get("WorkOrderToCharge",new Criteria(Column.getColumn("WorkOrderToCharge","WORKORDERID"),woBean.getWorkOrderID(), QueryConstants.EQUAL));
					if(reqChargeDO == null || reqChargeDO.isEmpty() || !reqChargeDO.containsTable("WorkOrderToCharge")) {
						toFill.add("worklog");
					}
				}
			}
		}
		if(toFill.size() > 0)
		{
			return false;
		}
		return true;

	}


	/**
	 * Method to validate Due Date,Fr Due date and creation time while adding or updating request using API
	 * @param woNewBean in WorkOrder
	 * @throws Exception 
	 */
	public void validateDateTimeFields(WorkOrder woOldBean,WorkOrder woNewBean,Map<String,FieldDiff> differingValues) throws Exception{
		// Runs only when one of the three times is in the diff. Each time's effective value is the
		// new bean's if non-null, else the old bean's, so a partial update is checked against the
		// stored values.
		if(differingValues.containsKey("due_by_time")|| differingValues.containsKey("first_response_due_by_time") || differingValues.containsKey("created_time")){
			Long createdTime = woOldBean.getCreatedTime();
			Long dueByTime = woOldBean.getDueByTime();
			Long frDuebyTime = woOldBean.getFRDueByTime();

			if(woNewBean.getCreatedTime()!=null){
				createdTime = woNewBean.getCreatedTime();
			}
			if(woNewBean.getDueByTime()!=null){
				dueByTime = woNewBean.getDueByTime();
			}
			if(woNewBean.getFRDueByTime()!=null){
				frDuebyTime = woNewBean.getFRDueByTime();
			}
			// Zero and negative due times are skipped as unset. Example: created 1000 and due 900
			// throws on due_by_time; due 0 passes.
			if(dueByTime != null && createdTime != null && dueByTime > 0 && dueByTime < createdTime){
				woAPIUtil.logWarningMessage(this,"DueBy Date cannot be a prior date to Created Date.");
				throw new SDPAPIException(4001,"due_by_time");
			}
			if (frDuebyTime != null && createdTime != null && frDuebyTime > 0 && frDuebyTime < createdTime) {
				woAPIUtil.logWarningMessage(this,"First Response time should be greater than Created time.");
				throw new SDPAPIException(4001,"first_response_due_by_time");
			}
			// The first-response time may not fall after the due time when both are set. Example:
			// first response 5000 and due 4000 throws on first_response_due_by_time.
			if (frDuebyTime != null && dueByTime != null && (frDuebyTime > 0 && dueByTime > 0) && (frDuebyTime > dueByTime)) {
				woAPIUtil.logWarningMessage(this,"First Reponse time should be less than DueBy time.");
				throw new SDPAPIException(4001,"first_response_due_by_time");
			}
		}
	}


	/**
	 * Validating Update Reason is Mandatory or not
	 * If Tech - Not-Mandatory
	 * Editor/SystemUser - Not-Mandatory
	 * Add API - Not-Mandatory
	 * For Requester - Configuration available to change
	 * @param woOldBean
	 * @param woNewBean
	 * @throws SDPAPIException
	 * @throws Exception
	 */
	private void validateUpdateReasonMandatory(EntityEvent event, WorkOrder woOldBean, WorkOrder woNewBean) throws SDPAPIException,Exception {
		// Called only for updates. The reason is required only for a caller who is not the system
		// user, not a technician and not the active editor.
		Long editorID = woOldBean.getEditorID();
		Boolean isEditingCompleted = woOldBean.getIsEditingCompleted();
		Long loggedInUserID = event.request.userId;
		Boolean isTech = HdServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserID);
		Boolean isSystemUser = hdSdUtil.getSystemUser().equals(loggedInUserID);
		Boolean isActiveEditor = false;

		// Being the active editor needs the old bean's editor to equal the caller and its editing
		// to be not yet complete. Once editing is complete, the editor is treated like any other
		// requester.
		if(editorID != null && editorID.equals(loggedInUserID) && !isEditingCompleted){
			isActiveEditor = true;
		}

		String updateReason = woNewBean.getUpdateReason();
		if(!isSystemUser && !isTech && !isActiveEditor && (updateReason==null || updateReason.trim().equals(""))){
			// Even for a requester without a reason, the global RequesterFeatures flag must be on
			// before anything is enforced.
			if(HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequesterFeatures","IS_UPDATE_REASON_MANDATORY")){
				WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);
				WOConvenienceOperations convenienceOperation = woTransObj.getCurrentConvenienceOperation();
				// Close and reopen convenience operations never need a reason, whatever the
				// configuration.
				if(!WOConvenienceOperations.CLOSE.equals(convenienceOperation) && !WOConvenienceOperations.REOPEN.equals(convenienceOperation)){
					woAPIUtil.logWarningMessage(this, "Update Reason is mandatory input");
					throw new SDPAPIException(4012,"update_reason");
				}
			}
		}
	}


	/**
	 * Validations related to template
	 * @param woOldBean in WorkOrder
	 * @param woNewBean in WorkOrder
	 * @throws SDPAPIException
	 * @throws Exception
	 */
	private void validateTemplate(EntityEvent event, WorkOrder woOldBean, WorkOrder woNewBean) throws SDPAPIException,Exception {
		// Computed up front because it is used by the update branch and by the final edition
		// check, which runs for every event type.
		Boolean isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(woNewBean.getTemplateID());
		Boolean isTemplateAvailableForUser = true;
		Boolean isSystemUser = ServiceDeskUtil.getInstance().getSystemUser().equals(APIContext.getLoggedInUserId());
		// On add, any non-system caller must pass the availability hook. For the default template
		// that answer is replaced outright by whether the default template is disabled.
		if (EventType.ADD.equals(event.getType()) && !isSystemUser) {
			isTemplateAvailableForUser = isTemplateAvailable4User(woNewBean);
			if (WOTemplateUtil.getInstance().getDefaultTemplateID().equals(woNewBean.getTemplateID())) {
				if (HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled()) {
					isTemplateAvailableForUser = false;
				} else {
					isTemplateAvailableForUser = true;
				}
			}
			if (!isTemplateAvailableForUser) {
				woAPIUtil.logWarningMessage(this,"Template not available for use");
				// Add failures use 4002 with the template-scope key. The matching update failure
				// below uses 4001.
				throw new SDPAPIException("api.requests.templatescope.autherror",4002,"template");
			}
		} else if (EventType.UPDATE.equals(event.getType()) && event.differingValues.containsKey("template")) {
			if (woOldBean.getIsServiceRequest()) {
				woAPIUtil.logWarningMessage(this,"Template is Invalid, You cannot change the template for the service requests using Update API");
				throw new SDPAPIException(4001, "template");
			} else if (!woOldBean.getIsServiceRequest() && isCatalogTemplate) {
				woAPIUtil.logWarningMessage(this,"Template is Invalid, You cannot change the incident request's template as service template");				
				throw new SDPAPIException(4001, "template");
			} else if (isSystemUser) {
				// do nothing
			} else {
				isTemplateAvailableForUser = isTemplateAvailable4User(woNewBean);
				if (WOTemplateUtil.getInstance().getDefaultTemplateID().equals(woNewBean.getTemplateID())) {
					if (HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled()) {
						isTemplateAvailableForUser = false;
					} else {
						isTemplateAvailableForUser = true;
					}
				}
				if (!isTemplateAvailableForUser) {
					woAPIUtil.logWarningMessage(this,"User does not have permission to perform this operation under the template scope.");
					throw new SDPAPIException(4001,"template");
				}
			}
		}

		// Runs after both branches, so any add or update carrying a catalog template is rejected
		// with 7001 while the ServiceCatalog module is disabled.
		if(isCatalogTemplate && !HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
			woAPIUtil.logWarningMessage(this,"Service template not supported in this edition");
			throw new SDPAPIException(7001,"template");
		}
	}


	/**
	 * Basic necessary validations for template fields
	 * @param woBean in WorkOrder
	 * @throws Exception
	 */
	public void validateTemplateFields(WorkOrder woBean, Long userId, String operationType) throws Exception {
		// The system user is treated as a technician. Everyone else is looked up, and the
		// five-argument form then runs with no diff, so edit-only checks that need a diff are
		// skipped.
		String userType = null;
		if(ServiceDeskUtil.getInstance().getSystemUser().equals(userId)){
			userType = "Technician";
		}
		else {
			userType = ServiceDeskUtil.getInstance().getUserType(userId);
		}
		validateTemplateFields(woBean, userId, operationType, userType, null);
	}


	/**
	 * Basic necessary validations for template fields
	 * @param woBean in WorkOrder
	 * @throws Exception
	 */
	public void validateTemplateFields(WorkOrder woBean, Long userId, String operationType, Map<String,FieldDiff> diffValues) throws Exception {
		// Same user-type resolution as the overload above, but the diff is passed on, so edit
		// checks report only fields that actually changed.
		String userType = null;
		if(ServiceDeskUtil.getInstance().getSystemUser().equals(userId)){
			userType = "Technician";
		}
		else {
			userType = ServiceDeskUtil.getInstance().getUserType(userId);
		}
		validateTemplateFields(woBean, userId, operationType, userType, diffValues);
	}


	/**
	 * Basic necessary validations for template fields
	 * @param woBean in WorkOrder
	 * @throws Exception
	 */
	public void validateTemplateFields(WorkOrder woBean, Long userId, String operationType, String userType, Map<String,FieldDiff> diffValues) throws Exception {
		// The transient object supplies the skip-mandatory flag and the convenience operation. A
		// null operation type is resolved from the work-order API util before the template is
		// read.
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		if(operationType == null) {
			operationType = woAPIUtil.getOperationType();
		}
		JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(woBean.getTemplateID(), operationType, userType);
		// allDefaultFields starts as every template key for the operation plus every UDF of the
		// entity. Template fields are removed from it in the loop below. Example: keys subject,
		// status and udf_sline_1 against a template holding subject and status leaves udf_sline_1
		// as invalid.
		ArrayList<String> allDefaultFields = WorkOrderAPIUtil.getAllKeysForTemplateFields(operationType);
		Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
		Map udfFieldsMap = UDFValueHandler.getDynamicFields(holder);
		Set udfFieldSet = udfFieldsMap.keySet();
		allDefaultFields.addAll(udfFieldSet);
		ArrayList mandatoryList = new ArrayList();
		HashSet<String> invalidFields = new HashSet<String>();
		HashSet<String> invalidResources = new HashSet<String>();
		JSONObject udfFields = woBean.getUDFFieldSection();

		// On add by a technician, the requester is required whatever the template says, and it is
		// listed before the template's own mandatory fields.
		if ("add".equals(operationType) && "Technician".equals(hdSdUtil.getUserType(APIContext.getAPIRequest().userId))) {
			if (!woBean.has("requester") || woBean.getRequesterID() == null) {
				mandatoryList.add("requester");
			}
		}

		Iterator<String> templateFieldsKey = templateFields.keys();
		while ( templateFieldsKey.hasNext() ) {
			String field = templateFieldsKey.next();
			// Mandatory checks are skipped for view and when the transient flag says so, but each
			// field is still removed from the default list so it is not flagged as invalid.
			if(!"view".equals(operationType) && !woTransObj.getSkipTemplateMandatoryFieldsCheck()) {
				JSONObject fieldJson = (JSONObject) templateFields.get(field);
				addFailedMandatoryFields(field, fieldJson, woBean, mandatoryList, operationType);
			}
			allDefaultFields.remove(field);
		}

		invalidFields.addAll(allDefaultFields);

		// Resources are checked only when the user sent them and the operation is not view.
		// Unknown keys and invalid answers are merged into one set.
		if(!"view".equals(operationType) && woBean.isUserGivenField("resources")) {
			ArrayList<String> invalidResourceAnswers = new ArrayList<String>();
			validateResources(woBean, templateFields,invalidResources, invalidResourceAnswers, operationType);
			invalidResources.addAll(invalidResourceAnswers);
		}

		// For view, fields outside the template are not reported but stripped from the bean, with
		// UDFs removed from the UDF section instead of the top level.
		if("view".equals(operationType)){
			for(String field : invalidFields) {
				if(field.startsWith("udf_")) {
					if(udfFields != null && udfFields != JSONObject.NULL) {
						udfFields.remove(field);
					}
				}
				else {
					woBean.remove(field);              							
				}

			}
		}
		else {
			ArrayList<String> invalidFieldsToBeThrown = new ArrayList<String>();
			// Edit reports an invalid field only if the diff contains it. Resolution changes show
			// up as content. A status change is allowed during close and reopen even when the
			// template omits status.
			if ("edit".equals(operationType) && diffValues != null) {
				if(diffValues.containsKey("resources")) {
					invalidFieldsToBeThrown.addAll(invalidResources);
				}
				for(String field:invalidFields){
					if(field.equals("resolution") && diffValues.containsKey("content")){
						invalidFieldsToBeThrown.add("content");
					}
					else if (diffValues.containsKey(field)) {
						WOConvenienceOperations convinienceOp = woTransObj.getCurrentConvenienceOperation();
						if ((convinienceOp == WOConvenienceOperations.REOPEN || convinienceOp == WOConvenienceOperations.CLOSE) && field.equals("status")) {
							// status change is allowed for close and reopen operations
						}
						else{
							invalidFieldsToBeThrown.add(field);
						}							
					}
				}
			}
			else if("add".equals(operationType)) {
				if(woBean.isUserGivenField("resources")) {
					invalidFieldsToBeThrown.addAll(invalidResources);
				}
				for(String field:invalidFields){
					if("resolution".equals(field) && woBean.isUserGivenField(field+"."+"content")){
						invalidFieldsToBeThrown.add("content");
					} else if (field.startsWith("udf_") && woBean.isUserGivenField("udf_fields."+field)) {
						invalidFieldsToBeThrown.add(field);
					} else if (woBean.isUserGivenField(field)) {
						invalidFieldsToBeThrown.add(field);						
					}
				}
			}
			// Requester restrictions are appended to the same list, so one exception lists both
			// template and requester violations.
			if("Requester".equals(userType)) {
				validateFieldsNotAllowedForRequester(woBean, operationType, diffValues, invalidFieldsToBeThrown);
			}
			// Invalid fields are reported before missing mandatory ones. When both occur, the
			// caller sees only the 4001 error.
			if(invalidFieldsToBeThrown.size() > 0){
				woAPIUtil.logWarningMessage(this, "Invalid Fields for template : "+invalidFieldsToBeThrown.toString());
				throw new SDPAPIException(4001,invalidFieldsToBeThrown);
			}

			if(mandatoryList.size() > 0){
				woAPIUtil.logWarningMessage(this, "Mandatory fields not provided for template : "+mandatoryList.toString());
				throw new SDPAPIException("api.validation.mandatory",4012, mandatoryList);
			}
		}
	}


	/**
	 * Appends fieldName to mandatoryList when the template marks it mandatory and the bean has no
	 * usable value. Nothing is added for optional fields.
	 */
	private void addFailedMandatoryFields(String fieldName,JSONObject fieldJson,WorkOrder woBean,ArrayList mandatoryList,String operationType) throws Exception {
		if(fieldJson.optBoolean("is_mandatory")){
			if(fieldName.startsWith("udf_")) {
				Object udfValue = woBean.getUDFValue(fieldName);
				String fieldType = fieldJson.optString("display_type");
				// For a multi-select UDF an empty JSON array counts as missing, as well as a null
				// value. Other UDF types are missing only when the value is null.
				if("multi_select".equals(fieldType) && udfValue instanceof JSONArray) {
					JSONArray udfArray = (JSONArray) udfValue;
					if(udfArray.length() == 0) {
						mandatoryList.add(fieldName);
						return;
					}
				}
				if(udfValue == null){
					mandatoryList.add(fieldName);
				}
			}
			else {                                
				// Service approvers are never required on edit, even when the template marks them
				// mandatory.
				if(fieldName.equals("service_approvers") && "edit".equalsIgnoreCase(operationType)){
					return;
				}
				if(!woBean.has(fieldName)){
					mandatoryList.add(fieldName);
				}
				else if(woBean.get(fieldName)==null||JSONObject.NULL.equals(woBean.get(fieldName)) || "null".equals(woBean.optString(fieldName).trim()) || "".equals(woBean.optString(fieldName).trim())){                          				
					mandatoryList.add(fieldName);
				}
			}
		}
	}


	/**
	 * Prunes sub-objects that do not apply to the bean's current status and clears a linked
	 * request that resolves to nothing. It only edits the bean and never throws for bad input.
	 */
	public void validateGroupHolders(WorkOrder woBean) throws Exception{
		Long statusId = woBean.getStatusID();

		//onhold_scheduler
		JSONObject onholdSchedulerJson = woBean.optJSONObject("onhold_scheduler");
		if(onholdSchedulerJson != null){
			// The on-hold scheduler applies only to pending statuses that stop the clock, and is
			// removed for any other status. An explicit null held_by sets the whole scheduler to
			// null.
			if(hdSdUtil.getIsPending(statusId) && hdSdUtil.getStatusStopClock(statusId)){
				if(onholdSchedulerJson.has("held_by") && JSONObject.NULL.equals(onholdSchedulerJson.get("held_by"))){
					woBean.setValue("onhold_scheduler", null);
				}
			}
			else{
				woBean.remove("onhold_scheduler");
			}
		}

		//closure Info 
		JSONObject closureInfoJson = woBean.optJSONObject("closure_info");
		if(closureInfoJson != null){
			// Closure info is removed for Resolved when aging is off, and for any status that is
			// neither Closed nor Resolved.
			if(statusId.equals(hdSdUtil.getStatusID("Resolved")) && !WorkOrderUtil.getInstance().isAgingEnabled()){
				woBean.remove("closure_info");
			}
			else if(!statusId.equals(hdSdUtil.getStatusID("Closed")) && !statusId.equals(hdSdUtil.getStatusID("Resolved"))){
				woBean.remove("closure_info");
			}

			// Requester acknowledgement fields are kept only for Closed, so a Resolved request
			// with aging keeps closure info without them.
			if(!statusId.equals(hdSdUtil.getStatusID("Closed"))){
				closureInfoJson.remove("requester_ack_comments");
				closureInfoJson.remove("requester_ack_resolution");
			}
		}

		//Add to linked Requests
		JSONObject resolutionJson = woBean.optJSONObject("resolution");
		// When the resolution content is JSON null, the metadata that describes a resolution
		// (linking, submitter, time) is dropped with it.
		if(resolutionJson != null && resolutionJson.has("content")){
			if(JSONObject.NULL.equals(resolutionJson.get("content"))){
				resolutionJson.remove("add_to_linked_requests");
				resolutionJson.remove("submitted_by");
				resolutionJson.remove("submitted_on");
			}						
		}

		//Linked to another Request
		if(woBean.has("linked_to_request") && woBean.getLinkedRequest() == null){
			woBean.setLinkedToRequest(null);
		}
	}


	/**
	 * Builds a new list on each call, so callers may append to it; getFieldsNotAllowedForRequester
	 * does exactly that. The list names fields that requesters may neither send nor see.
	 */
	public ArrayList<String> getExtraFieldsAllowedForTechnician(){
		ArrayList<String> otherFields = new ArrayList<String>();
		otherFields.add("is_fcr");
		otherFields.add("assigned_time");
		otherFields.add("linked_to_request");
		otherFields.add("is_reopened");
		otherFields.add("has_linked_requests");
		otherFields.add("has_dependency");
		otherFields.add("has_draft");
		otherFields.add("has_request_caused_by_change");
		otherFields.add("has_request_initiated_change");
		otherFields.add("has_notes");
		otherFields.add("has_problem");
		otherFields.add("has_linked_requests");
		otherFields.add("has_purchase_orders");
		otherFields.add("is_shared");
		// other hd internal objects
		otherFields.add("onhold_scheduler");
		otherFields.add("change_to_status");
		otherFields.add("scheduled_time");
		otherFields.add("comments");
		otherFields.add("callback_url");
		otherFields.add("first_response_due_by_time");
		otherFields.add("unreplied_count");
		otherFields.add("notification_status");
		otherFields.add("is_read");
		otherFields.add("sla");
		return otherFields;
	}


	/*Fields which should not be allowed to requester*/
	public ArrayList<String> getFieldsNotAllowedForRequester(){
		// Requesters are barred from every technician-only extra field plus due_by_time.
		ArrayList<String> fieldsNotAllowed = getExtraFieldsAllowedForTechnician();
		fieldsNotAllowed.add("due_by_time");
		return fieldsNotAllowed;
	}


	/**
	 * Appends each restricted field the requester supplied to fieldsNotAllowed. Add checks use
	 * user-given paths on the bean; edit checks use the leaf keys of the diff.
	 */
	public void validateFieldsNotAllowedForRequester(WorkOrder woBean,String operationType, Map<String,FieldDiff> diffValues,ArrayList fieldsNotAllowed) throws Exception {
		//closureInfo
		JSONObject closureInfo = woBean.optJSONObject("closure_info");
		if(closureInfo != null) {
			// Closure code and comments are checked only when a closure_info object is present, by
			// path on add and by diff key on edit.
			if(("add".equals(operationType) && woBean.isUserGivenField("closure_info.closure_code")) || ("edit".equals(operationType) && diffValues != null && diffValues.containsKey("closure_code"))) {
				fieldsNotAllowed.add("closure_code");
			}
			if(("add".equals(operationType) && woBean.isUserGivenField("closure_info.closure_comments")) || ("edit".equals(operationType) && diffValues != null && diffValues.containsKey("closure_comments"))) {
				fieldsNotAllowed.add("closure_comments");
			}
		}
		//Resolution
		JSONObject resolution = woBean.optJSONObject("resolution");
		if(resolution != null) {
			if(("add".equals(operationType) && woBean.isUserGivenField("resolution.add_to_linked_requests")) || ("edit".equals(operationType) && diffValues != null && diffValues.containsKey("add_to_linked_requests"))) {
				fieldsNotAllowed.add("add_to_linked_requests");
			}
		}

		// On add the scheduler object itself is skipped, but its children are checked by path.
		// Example: "comments" is tested as "onhold_scheduler.comments". On edit the scheduler key
		// is compared with the diff directly.
		for(String field:getFieldsNotAllowedForRequester()) {
			if("add".equals(operationType)) {
				String fieldName = field;
				if("onhold_scheduler".equals(field)) {
					continue;
				}
				else if("change_to_status".equals(field) || "scheduled_time".equals(field) || "comments".equals(field)) {
					fieldName = "onhold_scheduler."+field;
				}
				if(woBean.isUserGivenField(fieldName)) {
					fieldsNotAllowed.add(field);
				}
			}
			else if("edit".equals(operationType) && diffValues != null && diffValues.containsKey(field)) {
				fieldsNotAllowed.add(field);
			}
		}
	}


	/**
	 * Strips requester-hidden content from a bean before it is returned. It removes closure and
	 * resolution metadata always, and project and approval fields depending on configuration.
	 */
	public void removeFieldsNotAllowedForRequester(WorkOrder woBean) throws Exception {
		//closureInfo
		JSONObject closureInfo = woBean.optJSONObject("closure_info");
		if(closureInfo != null) {
			closureInfo.remove("closure_comments");
			closureInfo.remove("closure_code");
		}
		//Resolution
		JSONObject resolution = woBean.optJSONObject("resolution");
		if(resolution != null) {
			resolution.remove("add_to_linked_requests");
			resolution.remove("submitted_by");
			resolution.remove("submitted_on");
		}
		//has_project
		if(!hdSdUtil.showProjAssociationtoRequester()){
			woBean.remove("has_project");
		}
		if("false".equals(hdSdUtil.getShowApprovalTab())) {
			woBean.remove("approval_status");
		}
		for(String field:getExtraFieldsAllowedForTechnician()) {
			woBean.remove(field);
		}
	}


	/* API Restricted Fields
	 * Fields whose Related modules are not enabled, Those fields will not be returned.
	 */
	public void removeFieldsBasedOnModule(WorkOrder woBean) throws Exception {
		// Removes each field of a module that is disabled or not permitted for the caller.
		for(String field:getInvalidFieldsBasedOnModule()) {
			woBean.remove(field);
		}
		//has_problem
		if(!hdSdUtil.isUserContainsRole("ViewProblems") || woBean.getIsServiceRequest()){
			woBean.remove("has_problem");
		}
	}


	/* API Restricted Fields
	 * Fields whose Related modules are not enabled.
	 */
	public ArrayList<String> getInvalidFieldsBasedOnModule() throws Exception {
		// Rebuilt on each call from the current module flags and roles. Both bean trimming and the
		// GET ALL field check read it.
		ArrayList<String> invalidFields =  new ArrayList<String>();
		//Service Catalog Related
		if(!hdSdUtil.isModuleEnabled("ServiceCatalog")){
			invalidFields.add("editor");
			invalidFields.add("is_editing_completed");
			invalidFields.add("resources");
			invalidFields.add("service_approvers");
		}
		if(!hdSdUtil.isModuleEnabled("Assets")) {
			invalidFields.add("assets");
			invalidFields.add("deleted_assets");
		}
		if(!hdSdUtil.isModuleEnabled("ProblemModule")){
			invalidFields.add("urgency");
			invalidFields.add("impact");
			invalidFields.add("impact_details");
			invalidFields.add("request_type");
			invalidFields.add("has_problem");
		}
		if(!hdSdUtil.isModuleEnabled("ChangeModule") || !hdSdUtil.isUserContainsRole("ViewChanges")){
			invalidFields.add("has_request_caused_by_change");
			invalidFields.add("has_request_initiated_change");
		}
		//Project Related
		if(!ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()){
			invalidFields.add("has_project");
		}
		return invalidFields;
	}


	/**
	 * Restricting fields based on Settings/configuration
	 * @param woBean
	 * @throws Exception
	 */
	public void removeFieldsBasedOnSettings(WorkOrder woBean) throws Exception {
		//OnBehalfOf Configuration
		String isOBOFieldEnabled = hdSdUtil.getGlobalConfigParamValue("RequesterFeatures","ON_BEHALF_OF_USERFIELD").toString();
		// The setting is compared as the text "false", so any other stored value leaves
		// on_behalf_of in the bean.
		if("false".equals(isOBOFieldEnabled)) {
			woBean.remove("on_behalf_of");
		}
	}


	/**
	 * The edition's validations, run before the help desk's (an edition's util overrides it)
	 */
	public void invokePreDBInputValidations(APIRequest request, WorkOrder woOldBean, WorkOrder woNewBean, Map<String,FieldDiff> modifiedFields) throws SDPAPIException,Exception {
	}

	/**
	 * Whether the user may use the template, in the catalog's scope (an edition's util narrows it)
	 */
	public boolean isTemplateAvailable4User(WorkOrder woNewBean) throws Exception {
		// Delegates to the service catalog's availability check for the template id.
		return ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(woNewBean.getTemplateID());
	}

	/**
	 * The checks of a request maintenance's input before it is kept: the edition's, as a request's (the request's
	 * own run on each request the maintenance raises).
	 */
	public void invokePreDBMaintenanceInputValidations(APIRequest request, WorkOrder woOldBean, WorkOrder woNewBean, Map<String,FieldDiff> modifiedFields) throws SDPAPIException,Exception {
		// By default a maintenance runs exactly the same edition checks as a request.
		invokePreDBInputValidations(request, woOldBean, woNewBean, modifiedFields);
	}

	/**
	 * A requester given by name or e-mail whom no user matches is added as a requester, and the bean then refers to
	 * the user added; one given by id, or matched, is left to the reference's own check.
	 */
	public void createRequesterWhenNotPresent(EntityBeanObject bean, Long userId, WorkOrderTransientObject woTrans) throws Exception {
		// Queries by email first: a requester object with an email is matched on contact email
		// only, and the name is used only when no email is given.
		JSONObject requester = bean.optJSONObject("requester");
		// Nothing is created when a user id was already resolved, no requester object exists, or
		// the requester was given by id.
		if (userId != null || requester == null || requester.has("id")) {
			return;
		}
		String name = requester.optString("name", null);
		String email = requester.optString("email_id", null);
		if (name == null && email == null) {
			return;
		}
		// The email path joins AaaUser through AaaUserContactInfo to AaaContactInfo and matches
		// EMAILID exactly. The name path matches FIRST_NAME exactly.
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		Criteria criteria;
		if (email != null) {
			query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID" }, new String[] { "CONTACTINFO_ID" }, Join.INNER_JOIN));
			criteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), email, QueryConstants.EQUAL);
		} else {
			criteria = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), name, QueryConstants.EQUAL);
		}
		query.setCriteria(criteria);
		// Any matching row means the requester exists, so the bean is left for the normal
		// reference check to resolve.
		if (!DataAccessUtil.getInstance().get(query).isEmpty()) {
			return;
		}
		// A requester given only by email is created with the email as its name as well.
		JSONObject user = new JSONObject().put("name", name == null ? email : name);
		if (email != null) {
			user.put("email_id", email);
		}
		// The user is added through the v3 user API. The requester object is then replaced by one
		// holding only the new id, so the later reference check resolves it as an existing user.
		APIRequest added = SDPAPIUtil.invokeAPICall("user", null, EntityOperation.ADD, new JSONObject().put("user", user), null, true, null);
		JSONObject addedUser = added.er.getResultJSON(EntityOperation.ADD).getJSONObject("user");
		bean.put("requester", new JSONObject().put("id", addedUser.getString("id")));
	}

    /**
	 * Validations to be made before inputs are made persisted to DB
	 * @param event
	 * @throws SDPAPIException
     */
	public void invokePreDBInputValidations(EntityEvent event) throws SDPAPIException,Exception {
		// The order of steps matters. The edition hook sees the raw input first, CSI and SGT
		// rewrite ids before template checks read them, and status checks, including closability,
		// run after template-field validation.
		WorkOrder woNewBean = (WorkOrder) event.new_beanobj;
		WorkOrder woOldBean = (WorkOrder) event.old_ro_beanobj;
		EventType eventType = event.getType();
		invokePreDBInputValidations(event.request, woOldBean, woNewBean, event.differingValues);

		validateAndSetCSI(eventType, woOldBean, woNewBean);
		validateAndSetSGT(eventType, woOldBean, woNewBean);
		// The update reason and date checks need an old bean and a diff, so they run only on
		// UPDATE.
		if(EventType.UPDATE.equals(eventType)){
			validateUpdateReasonMandatory(event, woOldBean, woNewBean);
			//Validate DueDate Created date
			validateDateTimeFields(woOldBean,woNewBean,event.differingValues);	
		}
		validateUDFFields(event, woNewBean,woOldBean);
		validateTemplate(event, woOldBean, woNewBean);
		// A null operation type makes the template check take its operation from the work-order
		// API util.
		validateTemplateFields(woNewBean,event.request.userId,null,event.differingValues);
		removeFieldsBasedOnSettings((WorkOrder)event.new_beanobj);		
		validateMaxLengthForCI(event);                
		validateStatusRelatedFields(event, woNewBean, woOldBean);
                //Validate FGA Roles
                WorkOrderAuthorizationUtil.getInstance().validateFGARoles(event);
		validateAndApplyPriorityMatrix(eventType,woNewBean,event.differingValues);
		validateAndSetRequestTemplateTasks(woNewBean, woOldBean, eventType,event);
                // Service requests get extra checks. On add the approvers are resolved; on update
                // a non-technician caller who is the active editor may not change the editor.
                if(woNewBean.getIsServiceRequest()){
                    if(EventType.ADD.equals(eventType)){
                       validateServiceApprovers(woNewBean);
                    } else if(EventType.UPDATE.equals(eventType)){
                       Long userID = event.request.userId;
                       if(event.differingValues.containsKey("editor") && !hdSdUtil.isTechnicianCheck(userID) && woAPIUtil.isActiveEditor(woOldBean.getEditorID(), woOldBean.getEditingStatus(), userID)){
                              throw new SDPAPIException(4001, "editor");
                       }
                    }
                }
	}


	/**
	 * Validates the priority and never computes one. Enforcement applies only when technicians may
	 * not override priority and the priority was given on add or changed on update.
	 */
	private void validateAndApplyPriorityMatrix(EventType eventType,WorkOrder woNewBean,Map<String,FieldDiff> differingValues) throws Exception{
		if(woNewBean.has("priority")){
			if(WorkOrderUtil.getInstance().getTechOverridePriority().equals("false") && ((eventType == EventType.ADD && woNewBean.isUserGivenField("priority")) || (eventType == EventType.UPDATE && differingValues.containsKey("priority")))){
				// With impact and urgency present, the given priority must equal the matrix
				// result; ids are compared as strings, so two nulls match. Example: if the matrix
				// maps the impact and urgency to priority 3, giving 4 is rejected.
				if(woNewBean.has("impact") && woNewBean.has("urgency")){
					Long priorityIDGivenByUser = woNewBean.getPriorityID();
					Long priorityFromMatrix = WorkOrderUtil.getInstance().getPriorityFromMatrix(woNewBean.getImpactID(), woNewBean.getUrgencyID());
					if(!String.valueOf(priorityIDGivenByUser).equals(String.valueOf(priorityFromMatrix))){
						woAPIUtil.logWarningMessage(this, "Setting Priority by user is not allowed.");
						throw new SDPAPIException(4001, "priority");
					}
				} /* When Impact and Urgency is Disabled, priority cannot be set by the user.*/
				else if((eventType == EventType.ADD && woNewBean.getPriorityID() != null) || eventType == EventType.UPDATE){
					woAPIUtil.logWarningMessage(this, "Setting Priority by user is not allowed.");
					throw new SDPAPIException(4001, "priority");
				}
			}
		}
	}


	/*This method validates given input of category subcategory item */
	public void validateAndSetCSI(EventType eventType,WorkOrder oldBean,WorkOrder newBean) throws SDPAPIException,Exception{
		// Old ids are null on add. Any category, subcategory or item given then counts as new, so
		// failed lookups throw instead of being cleared.
		Long oldCategoryId = oldBean==null?null:oldBean.getCategoryID();
		Long oldSubCategoryId = oldBean==null?null:oldBean.getSubCategoryID();
		Long oldItemId = oldBean==null?null:oldBean.getItemID();

		// Re-checked only on add or when any of the three ids changed, compared as strings, so an
		// untouched hierarchy is not looked up again.
		if(EventType.ADD.equals(eventType) || !String.valueOf(oldCategoryId).equals(String.valueOf(newBean.getCategoryID())) || !String.valueOf(oldSubCategoryId).equals(String.valueOf(newBean.getSubCategoryID())) || !String.valueOf(oldItemId).equals(String.valueOf(newBean.getItemID()))){
			if(newBean.getCategoryID()!=null){
				if(newBean.getSubCategoryID()!=null){
					JSONObject subCatJson = (JSONObject) newBean.opt("subcategory");
					// The subcategory must belong to the category. A failed lookup throws only for
					// a new or changed subcategory; otherwise the set below clears it.
					Long subCategoryId = CSIUtil.getInstance().validateAndGetSubCategoryIdForAPI(subCatJson,newBean.getCategoryID(),oldSubCategoryId);
					Long itemId = null;
					if(subCategoryId==null && (EventType.ADD.equals(eventType) || !newBean.getSubCategoryID().equals(oldSubCategoryId))){
						woAPIUtil.logWarningMessage(this,"Category SubCategory Item validation failed. Field : Subcategory");
						throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004,"subcategory");
					}
					newBean.setSubCategoryID(subCategoryId);
					if(newBean.getItemID()!=null){
						JSONObject itemJson = (JSONObject) newBean.opt("item");
						// The item is resolved under both the category and the just-written
						// subcategory, so a cleared subcategory makes any item fail.
						itemId = CSIUtil.getInstance().validateAndGetItemIdForAPI(itemJson,newBean.getCategoryID(),newBean.getSubCategoryID(),oldItemId);
						if(itemId==null && (EventType.ADD.equals(eventType) || !newBean.getItemID().equals(oldItemId))){
							woAPIUtil.logWarningMessage(this,"Category SubCategory Item validation failed. Field : Item");
							throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004,"item");
						}
						newBean.setItemID(itemId);
					}
				}
				else{
					// With no subcategory an item cannot stand. A new or changed item throws, and
					// an existing one is cleared.
					if(newBean.getItemID()!=null && (EventType.ADD.equals(eventType) || !newBean.getItemID().equals(oldItemId))){
						woAPIUtil.logWarningMessage(this,"Category SubCategory Item validation failed. Field : Item");
						throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004,"item");
					}
					newBean.setItemID(null);
				}
			}
			else{
				// With no category, any new subcategory or item throws, and any old one is
				// cleared, so the hierarchy never keeps children without a parent.
				if(newBean.getSubCategoryID()!=null && (EventType.ADD.equals(eventType) || !newBean.getSubCategoryID().equals(oldSubCategoryId))){
					woAPIUtil.logWarningMessage(this,"Category SubCategory Item validation failed. Field : Subcategory");
					throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004,"subcategory");
				}
				if(newBean.getItemID()!=null && (EventType.ADD.equals(eventType) || !newBean.getItemID().equals(oldItemId))){
					woAPIUtil.logWarningMessage(this,"Category SubCategory Item validation failed. Field : Item");
					throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004,"item");
				}
				newBean.setSubCategoryID(null);
				newBean.setItemID(null);
			}
		}
	}


	/**
	 * Normalises and checks each UDF sent in udf_fields. Multi-select and picklist values are
	 * rewritten in place to their stored form, so later steps and persistence see validated
	 * strings.
	 */
	public void validateUDFFields(EntityEvent event, WorkOrder woNewBean,WorkOrder woOldBean) throws SDPAPIException,Exception{
		JSONObject udfFieldsObj = woNewBean.optJSONObject("udf_fields");
		// The field details map holds lists of column alias ids per UDF kind, plus a map of alias
		// id to required length, and each type check below tests membership by alias id.
		LinkedHashMap fieldDetails = DynamicColumnUtil.getInstance().getReqAdditionalFieldDetails();
		ArrayList textCharFields = (ArrayList) fieldDetails.get("text_fields");
		ArrayList onlynumbertextFields = (ArrayList)fieldDetails.get("onlynumbertext_fields");
		ArrayList multiSelectFields = (ArrayList) fieldDetails.get("multiselect_fields");
		ArrayList decimalFields = (ArrayList) fieldDetails.get("decimal_fields");
		ArrayList pickListFields = (ArrayList) fieldDetails.get("picklist_fields");
		LinkedHashMap fieldsWithlengthConfigured = (LinkedHashMap) fieldDetails.get("length_set_fields");
		Integer maxOptions = null;
		if(udfFieldsObj != null){
			// Iterates over a copy of the keys because values are rewritten while looping.
			HashSet keySet = new HashSet(udfFieldsObj.keySet());
			for(Iterator udfFieldsIter = keySet.iterator();udfFieldsIter.hasNext();){
				String udfFieldName = (String)udfFieldsIter.next();
				Long columnAliasId =  WorkOrderAPIUtil.getInstance().getColumnAliasIdFromFieldName(udfFieldName);
				if(multiSelectFields != null && multiSelectFields.contains(columnAliasId)){
					// A multi-select field may not be null; an empty array is the way to clear it.
					// A string is accepted only if it parses as a JSON array.
					if(udfFieldsObj.isNull(udfFieldName))
	                      {
		                      woAPIUtil.logWarningMessage(this,"UDF Input for multi select  failed.. Field should not be given as null. Empty array [] should be given instead.");
		                      throw new SDPAPIException(4001,udfFieldName);
	                      }
					Object multiSelectUDFObject = udfFieldsObj.opt(udfFieldName);
					JSONArray multiSelectUDFArray = new JSONArray();
					if(multiSelectUDFObject!=null){
						if(multiSelectUDFObject instanceof JSONArray){
							multiSelectUDFArray = (JSONArray) multiSelectUDFObject;
						}
						else if(multiSelectUDFObject instanceof String){
							try
							{
								multiSelectUDFArray = new JSONArray(multiSelectUDFObject.toString());
							}
							catch(JSONException jse)
							{
								woAPIUtil.logWarningMessage(this,"UDF Input for multi select  failed.. Field is not an array");
								jse.printStackTrace();
								throw new SDPAPIException(4001,udfFieldName);
							}
						}
						else{
							woAPIUtil.logWarningMessage(this,"UDF Input for multi select  failed.. Field is not an array");
							throw new SDPAPIException(4001,udfFieldName);
						}
					}
					// An empty selection is stored as JSON null, which also makes the remaining
					// checks skip this field.
					if(multiSelectUDFArray.length() == 0){
						 udfFieldsObj.put(udfFieldName, JSONObject.NULL);
					}
					else {
						// The limit is read from global configuration once per call and reused for
						// every multi-select field.
						maxOptions = (maxOptions != null) ? maxOptions : Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_SELECTED", "Multi_Select_Additional_Field"));
						// Values are checked against the picklist and joined with ";" after
						// duplicates are removed. Example: with a limit of 5, six distinct valid
						// options give six parts and are rejected.
						String udfValue = checkUDFAllowedValues(columnAliasId,udfFieldsObj.get(udfFieldName));
						if(udfValue.split(";").length > maxOptions) {
							woAPIUtil.logWarningMessage(this,"UDF Input for multi select  failed.. Field options Length exceeds should be "+maxOptions);
							throw new SDPAPIException("api.max.limit.exceeded",maxOptions,10001,udfFieldName);	
						}
						udfFieldsObj.put(udfFieldName,udfValue);
					}
				}
				// Normalisation above runs for every multi-select field, but on update the
				// remaining checks run only for UDFs that changed, and null values are skipped.
				if(event.getType() == EventType.UPDATE && !event.differingValues.containsKey(udfFieldName)) {
					continue;
				}
				else if(udfFieldsObj.opt(udfFieldName) == JSONObject.NULL) {
					continue;
				}
                                
                                // A configured length is an exact length, not a maximum. Example:
                                // with a length of 10, the value "12345" has 5 characters and is
                                // rejected.
                                if(fieldsWithlengthConfigured != null && fieldsWithlengthConfigured.containsKey(columnAliasId)){
                                        int fieldLength = (Integer) fieldsWithlengthConfigured.get(columnAliasId);
                                        if(udfFieldsObj.optString(udfFieldName).length() != fieldLength){
                                                woAPIUtil.logWarningMessage(this,"UDF Input length failed.. Field Length exceeds for the field : "+udfFieldName+" Length value :"+fieldLength);
                                                throw new SDPAPIException("api.request.additionalfield.numericfields.length",fieldLength,4001,udfFieldName);
                                        }
                                }

				if(onlynumbertextFields != null && onlynumbertextFields.contains(columnAliasId)){
					// Only-number text fields must be one or more ASCII digits, so signs, decimal
					// points and spaces are rejected.
					if(!udfFieldsObj.optString(udfFieldName).matches("[0-9]+")){
						woAPIUtil.logWarningMessage(this,"UDF Input for char  failed.. This fields only contains numbers:"+udfFieldName);
						throw new SDPAPIException("api.request.additionalfield.allowonlynumbertextfield.invalidlength",4001,udfFieldName);	
					} 
				}
				if((textCharFields != null && textCharFields.contains(columnAliasId)) || (onlynumbertextFields != null && onlynumbertextFields.contains(columnAliasId))){
					// Text and only-number fields share a cap of 3500 characters.
					if(udfFieldsObj.optString(udfFieldName).length() > 3500){
						woAPIUtil.logWarningMessage(this,"UDF Input for char  failed.. Field options Length exceeds should be less than 3500");
						throw new SDPAPIException("api.request.additionalfield.textfield.invalidlength",4001,udfFieldName);
					}
				}	
				if(decimalFields != null && decimalFields.contains(columnAliasId)){
					// The value is formatted and split at the decimal point, and the integer part
					// may have at most 13 digits. Example: 12345678901234.5 has 14 and is
					// rejected.
					String[] intValue = ServiceDeskUtil.getInstance().getNumberInDecimalFormat(udfFieldsObj.optDouble(udfFieldName)).split("\\.");
					if(intValue[0].length() > 13){
						woAPIUtil.logWarningMessage(this,"UDF Input for Decimal  failed.. Maximum 13 integers and 2 decimals are allowed.");
						throw new SDPAPIException("api.request.additionalfield.decimal.invalidlength",4001,udfFieldName);
					}
				}
				if(pickListFields != null && pickListFields.contains(columnAliasId)){
					// Picklist values are replaced by the stored option value found by the lookup.
					String udfValue = checkUDFAllowedValues(columnAliasId,udfFieldsObj.get(udfFieldName));
					udfFieldsObj.put(udfFieldName,udfValue);
				}
			}
		}
	}	



	/**
	 * Masks fields of a list-view bean that the view template hides. Requesters see "Not-Auth" in
	 * their place and others see null. Keys that are not template fields are left alone.
	 */
	public void validateTemplateFieldsForGetAll(WorkOrder woBean) throws Exception {
		JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(woBean.getTemplateID(), "view", ServiceDeskUtil.getInstance().getUserType(APIContext.getAPIRequest().userId));
		String userType = HdServiceDeskUtil.getInstance().getUserType(APIContext.getAPIRequest().userId);
		ArrayList<String> templateFieldsList = WorkOrderAPIUtil.getAllKeysForTemplateFields("view");
		Iterator itr = woBean.keys();
		while(itr.hasNext()) {
			String field =  String.valueOf(itr.next());
			if("udf_fields".equals(field)) {
				JSONObject udfFields = woBean.getUDFFieldSection();
				// UDF names are copied into a list before values are written back into the
				// section.
				ArrayList<String> udfList = new ArrayList<String>(udfFields.keySet());
				for(int i = 0;i<udfList.size();i++) {
					String udfField = udfList.get(i);
					if(! templateFields.has(udfField) ) {
						if("requester".equalsIgnoreCase(userType)) {
							udfFields.put(udfField, "Not-Auth");
						}
						else {
							udfFields.put(udfField,JSONObject.NULL);
						}
					}
				}
			}
			else if(!templateFields.has(field) && templateFieldsList.contains(field)) {
				if("requester".equalsIgnoreCase(userType)) {
					woBean.setValue(field, "Not-Auth");
				}
				else {
					woBean.setValue(field, null);
				}
			}
		}

		// When no site exists at all, the site is cleared from the bean.
		if(HdServiceDeskUtil.getInstance().getAllSite().size() == 0) {
			woBean.setSiteID(null);
		}
	}	



	/**
	 * Returns false when the user in userDO may not fill referringField, and throws for
	 * on_behalf_of misuse. A user being a technician is detected by the HelpDeskCrew table in
	 * userDO.
	 */
	public Boolean validateRequestUserField(DataObject userDO,Field referringField,Long loggedInUserId) throws Exception {
		Long userId = (Long) userDO.getFirstValue("AaaUser", "USER_ID");

		// On behalf of: technician callers may not use it, a requester may not name themselves,
		// and technician users are refused. Other users are then scoped by the SHOW_OBOUSERS
		// setting.
		if(referringField.getName().equals("on_behalf_of")) {
			if(HdServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserId)) {
				woAPIUtil.logWarningMessage(this,"On Behalf Of field is not allowed for technician");
				throw new SDPAPIException(4001,referringField.getName());
			}
			else if(loggedInUserId.equals(userId)) {
				woAPIUtil.logWarningMessage(this, "Requester should not be same as OBO user");
				throw new SDPAPIException(4001,referringField.getName());
			}
			else if(userDO.containsTable("HelpDeskCrew")) {
				return false;
			}
			else{
				String showOboUsers = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("RequesterFeatures","SHOW_OBOUSERS").toString();
				if(!validateUserBasedOnGlobalConfig(userDO,showOboUsers,loggedInUserId)){
					return false;
				}
			}
		}
		else if(referringField.getName().equals("editor")) {
			// For non-technician callers, an editor must not be a technician and is scoped by the
			// ShowRequesters setting. Technician callers fall through to the search rule below.
			if(!HdServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserId)) {
				if(userDO.containsTable("HelpDeskCrew")) {
					return false;
				}
				else {
					String showRequesters  = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("RequestFeatures","ShowRequesters").toString();
					if(!validateUserBasedOnGlobalConfig(userDO, showRequesters, loggedInUserId)) {
						return false;
					}
				}
			}
		}
		else if (referringField.getName().equals("technician")) {
			// A technician field accepts only users in HelpDeskCrew.
			if(!userDO.containsTable("HelpDeskCrew")) {
				return false;
			}
		}

		// With RequesterSearch set to RequesterOnly, technician callers may not pick technician
		// users as requester or editor, except themselves as requester.
		if(HdServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserId) && (referringField.getName().equals("requester") || referringField.getName().equals("editor"))) {
			String showRequesters  = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("RequesterFeatures","RequesterSearch");
			if(showRequesters!=null && "RequesterOnly".equals(showRequesters)) {
				if(userDO.containsTable("HelpDeskCrew") && !(referringField.getName().equals("requester") && loggedInUserId.equals(userId))) {
					return false;
				}
			}
		}

		return true;
	}



	/**
	 * Department or Site scoping: the two users must both have the value and it must be equal, or
	 * both lack it. Example: caller department 4 and user department 4 pass; caller 4 and a user
	 * with none fail. Any other configuration passes.
	 */
	private Boolean validateUserBasedOnGlobalConfig(DataObject userDO, String configuration, Long loggedInUserId) throws Exception {
		if("Department".equalsIgnoreCase(configuration)) {
			Long loggedInUserDeptId = ServiceDeskUtil.getInstance().getUserDeptID(loggedInUserId);
			Long userDeptId = null;
			if(userDO.containsTable("DepartmentDefinition")) {
				userDeptId = (Long)userDO.getFirstValue("DepartmentDefinition", "DEPTID");
			}
			if(loggedInUserDeptId != null && userDeptId != null && !userDeptId.equals(loggedInUserDeptId)) {
				return false;
			}
			if((loggedInUserDeptId == null && userDeptId != null) || (loggedInUserDeptId != null && userDeptId == null)) {
				return false;
			}
		}
		else if("Site".equalsIgnoreCase(configuration)) {
			// The caller's requester site is compared with the SITEID in the user's
			// DepartmentDefinition row.
			Long loggedInUserSiteId = ServiceDeskUtil.getInstance().getRequesterSite(loggedInUserId);
			Long userSiteId = null;
			if(userDO.containsTable("DepartmentDefinition")) {
				userSiteId = (Long)userDO.getFirstValue("DepartmentDefinition", "SITEID");
			}
			if(loggedInUserSiteId != null && userSiteId != null && !userSiteId.equals(loggedInUserSiteId)) {
				return false;
			}
			if((loggedInUserSiteId == null && userSiteId != null) || (loggedInUserSiteId != null && userSiteId == null)) {
				return false;
			}
		}
		return true;
	}	



	private void validateMaxLengthForCI(EntityEvent event) throws SDPAPIException,Exception {
		// Duplicates are removed before the count is compared with the configured maximum number
		// of CIs, and only the array length is checked.
		WorkOrder woBean = (WorkOrder) event.new_beanobj;
		JSONArray assets = woBean.getAssets();
		woAPIUtil.removeDuplicatesFromArray(assets);
		int maxValues = WorkOrderToCIUtil.getInstance().getMaxNumberOfCIsPerRequest();
		if(assets!= null && assets.length() > maxValues) {
			woAPIUtil.logWarningMessage(this,"Max length :"+maxValues+" for CI exceeded.");
			throw new SDPAPIException("api.max.limit.exceeded", maxValues,10001,"assets");
		}
	}



	/**
	 * Resolves each org role and approver user given. The first one that fails throws. Ids
	 * resolved before the failure have already been added to the transient object, which later
	 * steps read.
	 */
	private void validateServiceApprovers(WorkOrder woBean) throws SDPAPIException,Exception{
		if(woBean.getServiceApprovers() != null) {
			JSONObject serviceApprovers = woBean.getServiceApprovers();
			WorkOrderTransientObject woTransientObject = woAPIUtil.getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
			JSONArray orgRoles = (JSONArray)serviceApprovers.opt("org_roles");
			if(orgRoles != null && orgRoles.length() > 0){
				for(int i =0; i<orgRoles.length() ; i++){
					JSONObject orgJson = orgRoles.getJSONObject(i);
                                        Long orgRoleId = RoleUtils.getInstance().validateAndGetOrgRoleId(orgJson);
					if(orgRoleId == null) {
						woAPIUtil.logWarningMessage(this,"Invalid input given for service approvers. Field : org_roles");
						throw new SDPAPIException(4001, "org_roles");
					}
                                        woTransientObject.addOrgRoleList(orgRoleId);
				}
			}
			JSONArray approvers = (JSONArray) serviceApprovers.opt("users");
			if(approvers != null && approvers.length() > 0){
				for(int i =0 ;  i<approvers.length(); i++){
					JSONObject userJson = approvers.getJSONObject(i);
					Long userId = ServiceTemplateUtil.getInstance().validateAndGetApproverIdForAPI(userJson);
					if(userId == null) {
						woAPIUtil.logWarningMessage(this,"Invalid input given for service approvers. Field : users");
						throw new SDPAPIException(4001, "users");
					}
                                        woTransientObject.addApproveUserList(userId);
				}
			}
		}
	}	



	/**
	 * Collects every disallowed requested field, in dotted form, into one set and throws once with
	 * all of them. Only the segment before the first dot is checked against the allowed lists.
	 */
	public void validateFieldsForGetAll(HashSet<String> fields) throws Exception {
		HashSet<String> fieldsNotAllowed = new HashSet<String>();
		ArrayList<String> invalidModuleBasedFields = getInvalidFieldsBasedOnModule();
		ArrayList<String> defaultListViewFields = woAPIUtil.getDefaultListViewFieldNames();
		String userType = HdServiceDeskUtil.getInstance().getUserType(APIContext.getAPIRequest().userId);
		for(String field:fields) {
			String groupFields[] = field.split("\\.");
			// udf_fields.<name> is allowed only for a UDF that exists and is not a multi-select.
			// Other fields must be in the default list view or in the extra GET ALL fields.
			if("udf_fields".equals(groupFields[0]) && groupFields.length==2 && groupFields[1]!=null && groupFields[1].startsWith("udf_")){
                                if(groupFields[1].startsWith("udf_multiselect_")) {
                                        fieldsNotAllowed.add(field);
                                } else {
				Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
				Field udfField = UDFValueHandler.getDynamicField(holder,groupFields[1]);
				if(udfField == null) {
					fieldsNotAllowed.add(field);
				}
                              }
			}
			else if(!defaultListViewFields.contains(groupFields[0]) && !WorkOrderAPIUtil.getExtraFieldsSupportedForGetAll().contains(groupFields[0]) ) {
				fieldsNotAllowed.add(field);
			}
			if("requester".equalsIgnoreCase(userType)) {
				// When hidden, approval_status is added under its bare name, not the dotted form
				// the caller used.
				if("approval_status".equals(groupFields[0]) && "false".equals(hdSdUtil.getShowApprovalTab())) {
					fieldsNotAllowed.add("approval_status");
				}
				if(getExtraFieldsAllowedForTechnician().contains(groupFields[0])) {
					fieldsNotAllowed.add(field);
				}
			}
			if(invalidModuleBasedFields.contains(groupFields[0])) {
				fieldsNotAllowed.add(field);
			}

			//	WorkOrderRelated
			if("on_behalf_of".equals(groupFields[0])) {
				String isOBOFieldEnabled = hdSdUtil.getGlobalConfigParamValue("RequesterFeatures","ON_BEHALF_OF_USERFIELD").toString();
				if("false".equals(isOBOFieldEnabled)) {
					fieldsNotAllowed.add("on_behalf_of");
				}
			}
		}
		if(fieldsNotAllowed.size() > 0) {
			woAPIUtil.logWarningMessage(this,"Invalid fields given for GET ALL. Fields : "+fieldsNotAllowed.toString());
			throw new SDPAPIException(4001,new ArrayList(fieldsNotAllowed));
		}
	}	



	/**
	 * Finds the table and column behind the alias in ColumnAliases. A string is checked as a
	 * picklist value and a JSON array as a deduplicated multi-select string. Any other type, or an
	 * unknown alias, returns null.
	 */
	public String checkUDFAllowedValues(Long columnAliasId,Object udfValue) throws Exception {
		String returnValue = null;
		DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(null);
		Criteria udfCriteria = new Criteria(Column.getColumn("ColumnAliases","COLUMNALIASESID"),columnAliasId, QueryConstants.EQUAL);
		Row udfRow = udfDO.getRow("ColumnAliases",udfCriteria);
		if(udfRow != null) {
			String tableName = (String) udfRow.get("TABLENAME");
			String columnName = (String) udfRow.get("COLUMNNAME");
			if(udfValue instanceof String) {
				return validateUDFAllowedValues(tableName, columnName, (String)udfValue,"picklist",columnAliasId);
			}
			else if(udfValue instanceof JSONArray) {
				String multiValuesString = woAPIUtil.removeDuplicatesAndGetString((JSONArray)udfValue,";");
				return validateUDFAllowedValues(tableName, columnName, multiValuesString,"multiselect",columnAliasId);
			}
		}
		return returnValue;
	}	



	/**
	 * Queries UDF_PickListValues for the field's table and column, limited to the given value or
	 * values, and collects the stored VALUE of each row returned.
	 */
	private String validateUDFAllowedValues(String tableName,String columnName,String values,String fieldType,Long columnAliasId) throws Exception{
		JSONArray validValues = new JSONArray();
		Criteria allowedValueCriteria = new Criteria(Column.getColumn("UDF_PickListValues","TABLENAME"),tableName, QueryConstants.EQUAL);
		allowedValueCriteria = allowedValueCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues","COLUMNNAME"),columnName, QueryConstants.EQUAL));
		if("multiselect".equals(fieldType)) {
			allowedValueCriteria = allowedValueCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues","VALUE"),values.split(";"), QueryConstants.IN,false));
		}
		else if("picklist".equals(fieldType)) {
			allowedValueCriteria = allowedValueCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues","VALUE"),values, QueryConstants.EQUAL,false));
		}
		DataObject allowedValuesDO = ResourcesUtil.getInstance().get("UDF_PickListValues",allowedValueCriteria);
		if(allowedValuesDO != null && allowedValuesDO.containsTable("UDF_PickListValues")){
			Iterator<Row> allowedValIterator = allowedValuesDO.getRows("UDF_PickListValues");
			while(allowedValIterator.hasNext()){
				Row pickRow = allowedValIterator.next();
				validValues.put(pickRow.get("VALUE"));
			}
		}
		// A picklist value with no matching row is rejected under the name udf_pick_ plus the
		// alias id.
		if("picklist".equals(fieldType)) {
			if(validValues.length() == 0){
				woAPIUtil.logWarningMessage(this,"Invalid input given for UDF. Fields : "+"udf_pick_"+columnAliasId);
				throw new SDPAPIException(4001,"udf_pick_"+columnAliasId);
			}
			/* Returns the stored value of the first matching picklist option. */
			return (String) validValues.get(0); 

		}
		else if("multiselect".equals(fieldType)){
			// The number of matching rows must equal the number of input values. Example: input
			// "a;b;z" with stored options a and b gives 2 against 3 and is rejected as
			// udf_multiselect_ plus the alias id.
			if(validValues.length() != values.split(";").length) {
				woAPIUtil.logWarningMessage(this,"Invalid input given for UDF. Fields : "+"udf_multiselect_"+columnAliasId);
				throw new SDPAPIException(4001,"udf_multiselect_"+columnAliasId);
			}
			return woAPIUtil.removeDuplicatesAndGetString(validValues, ";");
		}
		return null;
	}



	/**
	 * Only service requests may carry resources. Resource keys or questions missing from the
	 * template go to invalidFields, and answers that fail go to invalidData as resource.question
	 * paths.
	 */
	private void validateResources(WorkOrder woBean,JSONObject templateFields, HashSet<String> invalidFields, ArrayList<String> invalidData, String operationType) throws Exception {
		if(woBean.getIsServiceRequest()) {
			JSONObject inputResourcesJSON = woBean.getResources();
                        if(inputResourcesJSON != null) {
			Iterator resItr = inputResourcesJSON.keys();
			while(resItr.hasNext()) {
				String inputResourceKey = resItr.next().toString();
				if(templateFields.has(inputResourceKey)) {
					// optJSONObject yields null for a missing or non-object value, and
					// JSONObject.NULL.equals(null) is true, so such a resource is reported as an
					// invalid key.
					JSONObject inputResource = inputResourcesJSON.optJSONObject(inputResourceKey);
					if(!JSONObject.NULL.equals(inputResource)) {
						JSONObject templateResource = templateFields.getJSONObject(inputResourceKey);
						Iterator quesItr = inputResource.keys();
						while(quesItr.hasNext()) {
							String inputQuestionKey = (String) quesItr.next();
							if(templateResource.has(inputQuestionKey)) {

								Object inputAnswer = inputResource.get(inputQuestionKey);
								// The question id is the number after the last underscore of the
								// question key; for example a key ending in _123 gives 123.
								Long questionId = Long.valueOf(inputQuestionKey.substring(inputQuestionKey.lastIndexOf("_")+1));
								if(!isResourceAnswerValid(questionId,inputAnswer,inputResource,inputResourceKey)){
									invalidData.add(inputResourceKey+"."+inputQuestionKey);
								}
							}
							else {
								invalidFields.add(inputResourceKey+"."+inputQuestionKey);
							}                                           
						}
					}
					else {
						invalidFields.add(inputResourceKey);
					}
				}
				else {
					invalidFields.add(inputResourceKey);
				}
			}
                      } else if(woBean.has("resources")) {
                          invalidFields.add("resources");
                      }
		}
		else {
			if(woBean.has("resources")) {
				invalidFields.add("resources");
			}
		}
	}



	/**
	 * Returns false for an answer that does not fit the question. Accepted select, simple and
	 * checkbox answers are rewritten in resourceObj under questionKey to their canonical option
	 * form, with duplicates dropped.
	 */
	private boolean isResourceAnswerValid(Long questionId,Object inputAnswer,JSONObject resourceObj,String inputResourceKey) throws Exception {
		JSONObject templateQuestionDetails = ServiceCatalogUtil.getInstance().getQuestionDetails(questionId);
		JSONArray answerOptions = templateQuestionDetails.getJSONArray("options");
		String referenceBy = templateQuestionDetails.getString("referenceBy");
		String answerType = templateQuestionDetails.getString("answerType");
		String questionKey = WOTemplateUtil.getInstance().getResourceQuestionKey(answerType, questionId);
		HashMap<String,String> customOptionsMap = null;
		LinkedHashSet<Long> productIdOptionsSet = null;
		LinkedHashSet<String> productNameOptionsSet = null;
		LinkedHashSet<String> productNameOptionsSetCS = null;
		HashSet<Long> idSet = null;
		HashSet<String> nameSet = null;

		// A referenceBy of "0" means the options are plain strings, matched case-insensitively and
		// mapped back to their original case. Otherwise each option is an [id, name] pair, kept in
		// parallel sets that keep insertion order.
		if(referenceBy.equals("0"))
		{
			customOptionsMap = new HashMap<String, String> ();
			for(int i = 0 ; i<answerOptions.length() ; i++)
			{
				String origValue = answerOptions.getString(i);
				customOptionsMap.put((answerOptions.getString(i)).toLowerCase(), origValue);
			}
		}
		else
		{
			productIdOptionsSet = new LinkedHashSet<Long>();
			productNameOptionsSet = new LinkedHashSet<String>();
			productNameOptionsSetCS = new LinkedHashSet<String>();
			for(int i = 0 ; i<answerOptions.length() ; i++)
			{
				JSONArray ansObj = answerOptions.getJSONArray(i);
				productIdOptionsSet.add(ansObj.getLong(0));
				productNameOptionsSetCS.add(ansObj.getString(1));
				productNameOptionsSet.add((ansObj.getString(1)).toLowerCase());
			}
		}
		// A JSON null answer is rejected only for checkboxes. Any other type may be left empty.
		if(JSONObject.NULL.equals(inputAnswer)) {
			if("checkbox".equals(answerType)) {
				return false;
			}
		}
		else if(inputAnswer instanceof JSONObject || inputAnswer instanceof JSONArray) {
			// Text questions reject arrays and empty objects. Other answer types not named below
			// accept any object or array unchanged.
			if("text".equals(answerType) && (inputAnswer instanceof JSONArray || ((JSONObject)inputAnswer).length() == 0)) {
				return false;
			}
			else if("select".equals(answerType) || "simple".equals(answerType) || "checkbox".equals(answerType)) {
				JSONArray newArray = new JSONArray(); //to be added to resources obj
				JSONArray answerArray = new JSONArray();
				idSet = new HashSet<Long>();
				nameSet = new HashSet<String>();
				if(inputAnswer instanceof JSONArray)
				{
					answerArray = (JSONArray)inputAnswer;
				}
				else
				{
					answerArray.put(inputAnswer);
				}
				for(int i = 0; i<answerArray.length(); i++)
				{
					// Every entry must be a non-empty object; a bare string or an empty object
					// fails the whole answer.
					if(answerArray.get(i) instanceof JSONObject && answerArray.getJSONObject(i).length() > 0)
					{                                     
						JSONObject ansObj = answerArray.getJSONObject(i);
						if(referenceBy.equals("0"))
						{
							if(!(ansObj.has("name")))
							{
								return false; 
							}
							else
							{
								String answerValue = (ansObj.optString("name")).toLowerCase();
								if(customOptionsMap.containsKey(answerValue))
								{
									if(!nameSet.contains(customOptionsMap.get(answerValue))) 
									{
										newArray.put(new JSONObject().put("name", customOptionsMap.get(answerValue)));
										nameSet.add(customOptionsMap.get(answerValue));
									}
								}
								else
								{                                             
									return false;
								}
							}
						}
						else
						{
							// Product answers may give an id, which gets its name filled in, or a
							// name matched case-insensitively, which gets its id filled in. The
							// position of the match in one set is used to read the other.
							if(ansObj.has("id"))
							{
								Long answerId = ansObj.optLong("id");
								if(productIdOptionsSet.contains(answerId))
								{
									if(!idSet.contains(answerId))
									{
										int index = new ArrayList<Long>(productIdOptionsSet).indexOf(answerId);
										String answerName = new ArrayList<String>(productNameOptionsSetCS).get(index);
										ansObj.put("name", answerName);
										newArray.put(ansObj);
										idSet.add(answerId);
									}
								}
								else
								{                                             
									return false;
								}                            
							}
							else
							{
								String answerValue = (ansObj.optString("name")).toLowerCase();
								if(productNameOptionsSet.contains(answerValue))
								{
									int index = new ArrayList<String>(productNameOptionsSet).indexOf(answerValue);
									Long id = new ArrayList<Long>(productIdOptionsSet).get(index);
									if(!idSet.contains(id))
									{
										ansObj.put("id", id);
										newArray.put(ansObj);
										idSet.add(id);
									}
								}
								else
								{
									return false;
								}
							}
						}
					}
					else
					{
						return false;
					}
				}
				// Checkboxes keep the whole deduplicated array, while select and simple answers
				// keep only the first entry.
				if(answerType.equals("checkbox")) {
					resourceObj.put(questionKey, newArray);
				}
				else {
					resourceObj.put(questionKey, newArray.get(0));
				}
			} 
		}
		else {
			return false;
		}
		return true;
	}



	/**
	 * Matches the filter name case-insensitively against the default view names and returns the
	 * stored name, or null when none matches.
	 */
	public String validateFilterByForGetAll(String filterBy) throws Exception {
		TreeMap filterMap = WorkOrderUtil.getInstance().getDefaultViews(null, true);
		 for(Iterator filtersIterator = filterMap.keySet().iterator();filtersIterator
						.hasNext();){
			 String filterName = (String)filtersIterator.next();
			 if(filterBy.equalsIgnoreCase(filterName)){
				 return filterName;
			 }
		 }
		return null;
	}

    private void validateAndSetRequestTemplateTasks(WorkOrder woNewBean, WorkOrder woOldBean, EventType eventType, EntityEvent event) throws SDPAPIException,Exception {
		// Runs only when the user sent the task ids, and on update only when they differ from the
		// old bean's array.
		if(woNewBean.has("request_template_task_ids") && woNewBean.isUserGivenField("request_template_task_ids")){
			JSONArray requestTemplateTasks = woNewBean.optJSONArray("request_template_task_ids");
			if(requestTemplateTasks != null && (eventType == EventType.ADD || (eventType == EventType.UPDATE && !JSONUtil.getInstance().jsonArrayEquals(requestTemplateTasks, woOldBean.optJSONArray("request_template_task_ids"))))){
				DataObject templateTaskDO = TemplateTaskReqUtils.getInstance().getTemplateTasks(woNewBean.getTemplateID().toString());
				// A template without configured tasks accepts only an empty list.
				if(templateTaskDO == null || !templateTaskDO.containsTable("RequestTemplateTask")){
						if(requestTemplateTasks.length()==0){
							return;
						} else{
							woAPIUtil.logWarningMessage(this,"Invalid key. No tasks is configured for this template. Field : request_template_task_ids");
							throw new SDPAPIException(4001,"request_template_task_ids");
						}
				}
				HashSet inputTemplateTaskIdSet = new HashSet();
				ArrayList inputTemplateTaskIdList = new ArrayList();
				// Duplicate ids are dropped and first-seen order is kept; the set tests membership
				// and the list keeps the order.
				if(requestTemplateTasks.length() > 0){
					for(int taskIndex = 0;taskIndex<requestTemplateTasks.length();taskIndex++){
						JSONObject taskJSON = requestTemplateTasks.getJSONObject(taskIndex);
						Long taskID = taskJSON.getLong("id");
						if(!inputTemplateTaskIdSet.contains(taskID)){
							inputTemplateTaskIdList.add(taskID);
							inputTemplateTaskIdSet.add(taskID);
						}
					}
				}
				// Every input id must be among the TEMPLATEID values of the template's
				// RequestTemplateTask rows.
				HashSet templateTaskIdSetInDB = new HashSet();
				for(Iterator<Row> templateTaskIter = templateTaskDO.getRows("RequestTemplateTask"); templateTaskIter.hasNext();) {
                	Row reqTemplateTaskRow = templateTaskIter.next();
					templateTaskIdSetInDB.add(reqTemplateTaskRow.get("TEMPLATEID"));
				}
				if(!templateTaskIdSetInDB.containsAll(inputTemplateTaskIdSet)){
					woAPIUtil.logWarningMessage(this,"Invalid value. Given tasks does not match with configured tasks for this template. Field : request_template_task_ids");
					throw new SDPAPIException(4001,"request_template_task_ids");
				}
				// The ordered, deduplicated ids are stored on the transient object so later
				// processing can use them.
				woAPIUtil.getWOTransientObjFromEntityEvent(event).setTemplateTaskList(inputTemplateTaskIdList);
			}
		}
    }	    


	/**
	 * Only solutions not already linked are checked. Linking a new one needs a pending request and
	 * an approved solution, and already-linked ids pass untouched.
	 */
	public void validateSolutionIds(JSONArray solutionIds, DataObject associatedSolutionsDO, Long statusId) throws Exception {
		if(solutionIds ==null || solutionIds.length() == 0) {
			return;
		}
		Set alreadyAssociatedSolutions = new HashSet();
		if(associatedSolutionsDO != null && associatedSolutionsDO.containsTable("SolutionToRequest")){
			for(Iterator<Row> solutionsIter = associatedSolutionsDO.getRows("SolutionToRequest"); solutionsIter.hasNext();){
				Row associatedSolutionRow = solutionsIter.next();
				Long solutionId = (Long) associatedSolutionRow.get("SOLUTIONID");
				alreadyAssociatedSolutions.add(solutionId);
			}
		}
		for(int i =0; i < solutionIds.length(); i++){
			JSONObject solJson = solutionIds.getJSONObject(i);
			Long solutionID = solJson.getLong("id");
			if(!alreadyAssociatedSolutions.contains(solutionID)){
				if(!hdSdUtil.getIsPending(statusId)){
					woAPIUtil.logWarningMessage(this, "New Solution "+ solutionID + "Cannot be associated to completed request");
					throw new SDPAPIException(4001, "associated_solution_ids");
				}
				else{
					checkIfApprovedSolution(solutionID);
				}
			}
		}

	}



	/**
	 * Maps the lookup's not-found error to 4001 and its authorisation error to 4002, both on
	 * associated_solution_ids, and rethrows any other ServiceDeskException.
	 */
	public void checkIfApprovedSolution(Long solutionID) throws SDPAPIException,Exception {
		SolutionForm solForm = null;

		try{
			solForm = SolutionUtil.getInstance().getSolutionDetails(solutionID);
		}
		catch(ServiceDeskException sde){
			StatusMessageForm statusForm = sde.getStatusMessageForm();
			if("sdp.api.solution.solutionid.notfound".equals(statusForm.getMessageKey())){
				woAPIUtil.logWarningMessage(this, "Solution Id is invalid : " + solutionID);
				throw new SDPAPIException(4001, "associated_solution_ids");
			}
			else if ("sdp.common.operation.autherror".equals(statusForm.getMessageKey())){
				woAPIUtil.logWarningMessage(this, "Unauthorized view to solution : " + solutionID);
				throw new SDPAPIException(4002, "associated_solution_ids");
			}
			else {
				throw sde;
			}
		}

		// Any approval status id other than 2 is rejected as a solution that may not be linked.
		if(solForm.getApprovalStatusID().longValue() != 2l){
			woAPIUtil.logWarningMessage(this, "Given solution is not approved,solution Id :  " + solutionID);
			throw new SDPAPIException("sdp.api.solution.association.request.notpermittedsolution", 4001 , "associated_solution_ids");
		}
	}



        /**
         * Runs the full pre-store update validation on a JSON input against the old request JSON
         * without saving anything. It returns "success", an error-response JSON string, or
         * "failed" if neither path set a result.
         */
        public String validateAPIInputForRequestUpdate(JSONObject inputWOJSON, JSONObject oldWOJSON, Long userId, Boolean skipSecurityFWValidation) throws Exception{
              String retErrorMessage = "failed";
              APIRequest newAPIRequest = null;
              Boolean isAPIRequestSetToContext = false;
              EntityMessages entityMessages = new EntityMessages();
              try{
                    // The security layer checks the input wrapped under the request key, and the
                    // checked object is read back from the wrapper.
                    if(!skipSecurityFWValidation){
                        JSONObject requestJSON = new JSONObject();
                        requestJSON.put("request", inputWOJSON);
                                    
                        //Validate the JSON using Security Layer API
                        JSONTemplateRule.validateJSONObject("input_data", requestJSON, "request");              
                        inputWOJSON = requestJSON.getJSONObject("request");
                    }
                                    
                    Entity requestEntity = Entity.getByName("request");
                                    
                    // The old bean is built from the old JSON, and the new bean is a clone with
                    // the input merged in, so fields the input omits keep their old values.
                    WorkOrder woOldBean = (WorkOrder)EntityBeanObject.getNewBeanObject(requestEntity);
                    woOldBean.merge(oldWOJSON);
                    WorkOrder woNewBean  = (WorkOrder)woOldBean.clone();
                    woNewBean.merge(inputWOJSON);
                                    
                    JSONObject listInfo = new JSONObject();
                    InputData ip = new InputData(requestEntity,listInfo);
                    //Creating APIRequest with systemuser if the given userid is null
                    userId = userId == null ?  hdSdUtil.getSystemUser() : userId;
                    newAPIRequest = APIRequest.getInstance(ip,null,false,EntityOperation.UPDATE,false,userId);
                    // The validators read the request from APIContext, so it is set before
                    // validation. The flag lets finally remove it only when this method set it.
                    APIContext.setAPIrequest(newAPIRequest);
                    isAPIRequestSetToContext = true;
                    // Authorisation is skipped for this request, so only input validity is
                    // checked.
                    newAPIRequest.requestPolicy.skipAuthorization = true;
                    newAPIRequest.inputData.setCurrentBeanObject(woNewBean);
                    EntityValidatorUtil.getEntityValidatorInstance(requestEntity).validateAndPreProcess(woOldBean,woNewBean);
                                    
                    // The diff is taken after pre-processing, so normalised values are what the
                    // validators compare.
                    Map<String, FieldDiff> fieldDiff = EntityBeanUtil.getDiff(woOldBean, woNewBean);
                    EntityEvent event = EntityListenerUtil.getEntityEvent(newAPIRequest, woOldBean, woNewBean, fieldDiff, entityMessages);
                                    
                    WorkOrderUpdateAPIUtil.getInstance().resetToOldValuesInBean(woNewBean, woOldBean);
                    invokePreDBInputValidations(event);
                    retErrorMessage = "success";
                    
                }catch(SDPAPIException sdpAPIex){
                    // Validation failures come back as the update failure JSON, logged at INFO.
                    // Other exceptions propagate after the context request is removed.
                    entityMessages.addFailure(sdpAPIex);
                    JSONObject errorMessageJSON = entityMessages.getMessagesJSON(EntityOperation.UPDATE, false);
                    logger.log(Level.INFO, "SDPAPIException occured while converting JSON to Form. "+errorMessageJSON);
                    sdpAPIex.printStackTrace();
                    if(errorMessageJSON != null){
                        retErrorMessage = errorMessageJSON.toString();
                    }
                    return retErrorMessage;
                }catch(IAMSecurityException iamSe){
                    retErrorMessage = getIAMExceptionErrorMsg(iamSe);
                    logger.log(Level.INFO, "IAMSecurityException occured while converting JSON to Form. "+retErrorMessage );
                    iamSe.printStackTrace();
                    return retErrorMessage;
                }finally{
                    if(isAPIRequestSetToContext){
                        APIContext.removeAPIRequest();
                    }
                }
                
                return retErrorMessage;
        }
        
        
        /**
         * Builds a response JSON with response_status.status "failed" and one message holding a
         * status code and text, plus hip_digest for HIP_REQUIRED. Example: DATATYPE_NOT_MATCHED on
         * subject gives code 4001 with "Invalid data given for subject".
         */
        private String getIAMExceptionErrorMsg(IAMSecurityException ex) {
            String errorMsg = ex.getMessage();
            String paramName = ex.getEmbedParameterName();
    		// The embedded parameter name takes precedence, with the plain parameter name as
    		// fallback.
    		if(paramName == null) {
    			paramName = ex.getParameterName();
    		}
    		// The code is 4001 unless HIP_REQUIRED (4015) or URL_RULE_NOT_CONFIGURED (4007)
    		// applies. Codes not listed keep the exception's own message.
    		int errorCode = 4001;
    		String hipdigest = null;
    		if("HIP_REQUIRED".equals(ex.getErrorCode())) {
    			hipdigest = paramName;
    			errorCode = 4015;
    		}
    		else if("URL_ACTION_PARAM_MISSING".equals(ex.getErrorCode())) {
    			errorMsg = "Invalid api URL (or) incorrect value for OPERATION_NAME";
    		}
    		else if("DATATYPE_NOT_MATCHED".equals(ex.getErrorCode())) {
    			errorMsg = "Invalid data given for "+paramName;
    		}
    		else if("LESS_THAN_MIN_LENGTH".equals(ex.getErrorCode())) {
    			errorMsg = "Value for "+paramName+" is too short";
    		}
    		else if("MORE_THAN_MAX_LENGTH".equals(ex.getErrorCode())) {
    			errorMsg = "Value for "+paramName+" is too long";
    		}
    		else if("MORE_THAN_MAX_OCCURANCE".equals(ex.getErrorCode())) {
    			errorMsg = paramName +" is present too many times";
    		}
    		else if("PATTERN_NOT_MATCHED".equals(ex.getErrorCode())) {
    			errorMsg = "Value given for "+paramName+" is not valid";
    		}
    		else if("UNABLE_TO_PARSE_DATA_TYPE".equals(ex.getErrorCode())) {
    			errorMsg = "Unable to parse the given data for "+paramName;
    		}
    		else if("URL_RULE_NOT_CONFIGURED".equals(ex.getErrorCode())) {
    			errorMsg = "Invalid URL";
    			errorCode = 4007;
    		}
    		else if("LESS_THAN_MIN_OCCURANCE".equals(ex.getErrorCode())) {
    			errorMsg = "Value not present for "+paramName;
    		}
    		else if("JSON_PARSE_ERROR".equals(ex.getErrorCode()) && paramName != null) {
    			errorMsg = "Unable to parse JSON for : "+paramName;
    		}

    		JSONObject obj = new JSONObject();
    		
    		JSONObject response_status = new JSONObject();
    		response_status.put("status", MessageType.FAILED.name().toLowerCase() );
    		JSONArray messages = new JSONArray();
    		JSONObject message  = new JSONObject();
    		message.put("type", MessageType.FAILED.name().toLowerCase() );
    		message.put("status_code", errorCode);
    		message.put("message", errorMsg);
    		messages.put(message);
    		obj.put("response_status", response_status);
    		// The messages array is added after response_status was placed in obj; both refer to
    		// the same object, so the output still contains it.
    		response_status.put("messages", messages);
    		if(hipdigest != null) {
    			obj.put("hip_digest", hipdigest);
    		}
    		return obj.toString();
    	}
        
	/**
	 * Narrows the statuses that may be chosen for referringField by ANDing rules onto
	 * parentCriteria. On GET it ORs in the current status so the value already stored stays
	 * readable.
	 */
	public Criteria getCriteriaForStatusField(Field referringField,Long referringEntityId,JSONObject thisEntityJSON,Long currentValueInDB,APIRequest apiRequest,Criteria parentCriteria) throws Exception{
		HdServiceDeskUtil hdSdUtil = HdServiceDeskUtil.getInstance();
		Boolean isTechnician = hdSdUtil.isTechnicianCheck(apiRequest.userId);
		// change_to_status is the target of an on-hold schedule, so it is limited to pending
		// statuses that do not stop the clock, for every caller.
		if("change_to_status".equals(referringField.getName())){
			Criteria scheduleCrit = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"),Boolean.TRUE,QueryConstants.EQUAL);
			scheduleCrit = scheduleCrit.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"),Boolean.FALSE,QueryConstants.EQUAL));
			parentCriteria = parentCriteria == null ? scheduleCrit : parentCriteria.and(scheduleCrit);
		}
		else{
			// No user or the system user leaves parentCriteria unchanged. The current status comes
			// from the transient old bean first, else from the value stored in the database.
			if(apiRequest.userId!=null && !apiRequest.userId.equals(hdSdUtil.getSystemUser())){
				WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
				Long currentStatusValue = null;
				if(woTransObj.getOldWOBean()!=null){
					currentStatusValue = woTransObj.getOldWOBean().getStatusID();
				}
				else if(currentValueInDB!=null){
					currentStatusValue = currentValueInDB;
				}
				// Technicians lose statuses by missing role. Without ResolvingRequest, Resolved is
				// removed. Without DisablingStopTimer, only non-stop-clock statuses or Resolved
				// remain. Without ClosingRequest, Closed is removed. Example: lacking both first
				// roles gives Resolved excluded AND (clock running OR Resolved).
				if(isTechnician){
					Criteria statusCriteriaForTech = null;
					if(!hdSdUtil.isUserContainsRole("ResolvingRequest")){
						Criteria resolvedCrit = new Criteria(Column.getColumn("StatusDefinition","INTERNALNAME"),"Resolved",QueryConstants.NOT_EQUAL);
						statusCriteriaForTech = statusCriteriaForTech == null ? resolvedCrit : statusCriteriaForTech.and(resolvedCrit);
					}
					if(!hdSdUtil.isUserContainsRole("DisablingStopTimer")){
						Criteria stopClockCrit = new Criteria(Column.getColumn("StatusDefinition","STATUSSTOPCLOCK"),Boolean.FALSE,QueryConstants.EQUAL);
						Criteria resolvedCrit = new Criteria(Column.getColumn("StatusDefinition","INTERNALNAME"),"Resolved",QueryConstants.EQUAL);
						stopClockCrit = stopClockCrit.or(resolvedCrit);
						statusCriteriaForTech = statusCriteriaForTech == null ? stopClockCrit : statusCriteriaForTech.and(stopClockCrit);
					}
					if(!hdSdUtil.isUserContainsRole("ClosingRequest")){
						Criteria closedCrit =  new Criteria(Column.getColumn("StatusDefinition","INTERNALNAME"),"Closed",QueryConstants.NOT_EQUAL);
						statusCriteriaForTech = statusCriteriaForTech == null ? closedCrit : statusCriteriaForTech.and(closedCrit);
					}
					// Without ReOpeningRequest, a technician may not move a completed request back
					// to a pending status.
					if(apiRequest.operation != EntityOperation.ADD && currentStatusValue != null && !hdSdUtil.getIsPending(currentStatusValue) && !hdSdUtil.isUserContainsRole("ReOpeningRequest")){
						Criteria pendintCrit = new Criteria(Column.getColumn("StatusDefinition","ISPENDING"),Boolean.FALSE,QueryConstants.EQUAL);
						statusCriteriaForTech = statusCriteriaForTech == null ? pendintCrit : statusCriteriaForTech.and(pendintCrit);
					}
					if(parentCriteria!=null){
						parentCriteria = statusCriteriaForTech == null ? parentCriteria : parentCriteria.and(statusCriteriaForTech);
					}
					else{
						parentCriteria = statusCriteriaForTech;
					}
					if(statusCriteriaForTech != null && apiRequest.operation == EntityOperation.GET && currentStatusValue != null){
						Criteria currentStatusCrit = new Criteria(Column.getColumn("StatusDefinition","STATUSID"),currentStatusValue,QueryConstants.EQUAL);
						parentCriteria = parentCriteria != null ? parentCriteria.or(currentStatusCrit) : currentStatusCrit;
					}
				}
				else {
					// For requesters on a completed request, GET drops the parent criteria. A
					// Resolved request may move only to Closed when the request close option is
					// "true".
					if(apiRequest.operation != EntityOperation.ADD && currentStatusValue != null && !hdSdUtil.getIsPending(currentStatusValue)){
						Boolean isCurrentStatusResolved = (HdServiceDeskUtil.getInstance().getStatusID("Resolved").equals(currentStatusValue));
						if(apiRequest.operation == EntityOperation.GET){
							parentCriteria = null;
						}
						Criteria resolvedCrit = null;
						if(isCurrentStatusResolved){
							if(hdSdUtil.getReqCloseOption().equalsIgnoreCase("true")){
								resolvedCrit = new Criteria(Column.getColumn("StatusDefinition","INTERNALNAME"),"Closed",QueryConstants.EQUAL);
							}
							parentCriteria = parentCriteria != null ? parentCriteria.and(resolvedCrit) : resolvedCrit;
						}
						if(apiRequest.operation == EntityOperation.GET){
							Criteria currentStatusCrit = new Criteria(Column.getColumn("StatusDefinition","STATUSID"),currentStatusValue,QueryConstants.EQUAL);
							parentCriteria = parentCriteria != null ? parentCriteria.or(currentStatusCrit) : currentStatusCrit;
						}
					}
					else{
						// For requesters on open requests, stop-clock statuses and Closed are
						// excluded.
						Criteria stopClockCrit = new Criteria(Column.getColumn("StatusDefinition","STATUSSTOPCLOCK"),Boolean.FALSE,QueryConstants.EQUAL);
						parentCriteria = parentCriteria == null ? stopClockCrit : parentCriteria.and(stopClockCrit);

						Criteria closedCrit =  new Criteria(Column.getColumn("StatusDefinition","INTERNALNAME"),"Closed",QueryConstants.NOT_EQUAL);
						parentCriteria = parentCriteria == null ? closedCrit : parentCriteria.and(closedCrit);
						if(apiRequest.operation == EntityOperation.GET && currentStatusValue != null){
							Criteria currentStatusCrit = new Criteria(Column.getColumn("StatusDefinition","STATUSID"),currentStatusValue,QueryConstants.EQUAL);
							parentCriteria = parentCriteria != null ? parentCriteria.or(currentStatusCrit) : currentStatusCrit;
						}
					}
				}
			}
		}
		return parentCriteria;
	}


	/**
	 * Checks comments, first call resolution, the on-hold scheduler, closability and closure info
	 * against the status change. It may reset values on the new bean and set flags on the
	 * transient object.
	 */
	public void validateStatusRelatedFields(EntityEvent event,WorkOrder woNewBean,WorkOrder woOldBean) throws SDPAPIException,Exception{
		Long newStatusID = woNewBean.getStatusID();
		EventType eventType = event.getType();
		Map differingValues = event.differingValues;
		Boolean isStatusChanged = false;
		// A missing old bean (add) or a different status id counts as a status change.
		if(woOldBean != null && newStatusID.equals(woOldBean.getStatusID())){
			//Do nothing
		}
		else{
			isStatusChanged = true;
		}
                
		Boolean isNewStatusClosed = (hdSdUtil.getStatusID("Closed").equals(newStatusID));
		Boolean isCloseConfirmationEnabled = WorkOrderUtil.getInstance().isCloseConfirmationEnabled();
		Boolean isNewStatusResolved = hdSdUtil.getStatusID("Resolved").equals(newStatusID);
		Boolean isAgingEnabled = WorkOrderUtil.getInstance().isAgingEnabled();

		Long loggedInUserId = event.request.userId;
		Boolean isTechnician = hdSdUtil.isTechnicianCheck(loggedInUserId);
		Boolean isSystemUser = hdSdUtil.getSystemUser().equals(loggedInUserId);
		Boolean isStatusChangeReasonMandatory = WorkOrderUtil.getInstance().isStatusChangeCommentMandatory();

		//Status-Comments/Closure Comments/Requester Ack Comments activate
		if(eventType == EventType.UPDATE){
			// Without a status change, status change comments are refused from non-system callers.
			// When comments are mandatory, on-hold comments present before may not be blanked.
			if (!isSystemUser && !isStatusChanged){
				if(woNewBean.getStatusChangeComments() != null || "".equals(woNewBean.getStatusChangeComments())){
					throw new SDPAPIException(4001,"status_change_comments");
				}
				else{
					if(isStatusChangeReasonMandatory && woOldBean.getOnHoldSchedulerComments() != null && (woNewBean.getOnHoldSchedulerComments() == null || "".equals(woNewBean.getOnHoldSchedulerComments().trim()))){
						throw new SDPAPIException(4012,"comments");
					}
				}
			}
			if(isStatusChanged && isStatusChangeReasonMandatory && !isSystemUser){
				// With close confirmation enabled, closing, or resolving with aging on, needs
				// closure comments from technicians or acknowledgement comments from others. Plain
				// status change comments are then discarded.
				if(isCloseConfirmationEnabled && (isNewStatusClosed || (isNewStatusResolved && isAgingEnabled))){
					if(isTechnician){
						if(woNewBean.getClosureComments() == null || "".equals(woNewBean.getClosureComments().trim())){
							woAPIUtil.logWarningMessage(this,"Mandatory field not given. Field :closure_comments");
							throw new SDPAPIException(4012,"closure_comments");
						}
					}
					else{
						if(woNewBean.getRequesterAckComments() == null || "".equals(woNewBean.getRequesterAckComments().trim())){
							woAPIUtil.logWarningMessage(this,"Mandatory field not given. Field :requester_ack_comments");
							throw new SDPAPIException(4012,"requester_ack_comments");
						}
					}
					woNewBean.setStatusChangeComments(null);
				}
				else
				{
					// Moving to a pending stop-clock status needs status change comments, and
					// technicians who schedule a next status also need on-hold comments.
					if(hdSdUtil.getIsPending(newStatusID) && (hdSdUtil.getStatusStopClock(newStatusID))){
						if (isTechnician && woNewBean.getScheduledStatusID() != null && (woNewBean.getOnHoldSchedulerComments() == null || "".equals(woNewBean.getOnHoldSchedulerComments().trim()))) {
							woAPIUtil.logWarningMessage(this,"Mandatory field not given. Field :comments");
							throw new SDPAPIException(4012,"comments");
						}
						if (woNewBean.getStatusChangeComments() == null || "".equals(woNewBean.getStatusChangeComments().trim())) {
							woAPIUtil.logWarningMessage(this,"Mandatory field not given. Field :status_change_comments");
							throw new SDPAPIException(4012,"status_change_comments");
						}
					} else {
						if(woNewBean.getStatusChangeComments() == null || "".equals(woNewBean.getStatusChangeComments().trim())){
							woAPIUtil.logWarningMessage(this,"Mandatory field not given. Field :status_change_comments");
							throw new SDPAPIException(4012,"status_change_comments");
						}
					}
				}
			}
		}
		// is_fcr must be a real boolean when present. Non-technician, non-system callers may not
		// send it on add or change it on update.
		if(woNewBean.has("is_fcr") && ((JSONObject.NULL.equals(woNewBean.opt("is_fcr")) || "".equals(woNewBean.opt("is_fcr"))))) {
			woAPIUtil.logWarningMessage(this,"Invalid input given. Boolean value true/false should be given for field :is_fcr");
			throw new SDPAPIException(4001,"is_fcr"); 
		}
		else if(!isTechnician && !isSystemUser) {
			if(event.getType().equals(EventType.ADD) && woNewBean.isUserGivenField("is_fcr") || (differingValues != null && differingValues.containsKey("is_fcr"))) {
				woAPIUtil.logWarningMessage(this,"Invalid input given. Field :is_fcr"); 
				throw new SDPAPIException(4001,"is_fcr");
			}
		}
		// Check for FCR
		if(hdSdUtil.getIsPending(newStatusID)){
			woNewBean.setIsFCR(false);
		}

		if(woNewBean.has("onhold_scheduler")){
			// The scheduler applies only to pending stop-clock statuses and is removed otherwise.
			// It is checked on add or when any scheduler field changed, and needs
			// DisablingStopTimer (4002).
			if(hdSdUtil.getIsPending(newStatusID) && (hdSdUtil.getStatusStopClock(newStatusID))){
				if(eventType == EventType.ADD || differingValues.containsKey("onhold_scheduler") || differingValues.containsKey("comments") || differingValues.containsKey("scheduled_time") || differingValues.containsKey("change_to_status")){
					if(!hdSdUtil.isUserContainsRole("DisablingStopTimer")){
						throw new SDPAPIException(4002,"onhold_scheduler");
					}
					WorkOrderTransientObject woTransObj = woAPIUtil.getWOTransientObjFromEntityEvent(event);
					if(woNewBean.getOnHoldScheduler() == null){
						woTransObj.setRemoveOnHoldScheduler(true);
					}
					else{
						// A scheduled next status needs a time, which must be in the future when
						// set or changed. The caller becomes held_by.
						if(woNewBean.getScheduledStatusID()!=null){
							if(woNewBean.getOnHoldSchedulerTime()==null){
								woAPIUtil.logWarningMessage(this,"Value not provided. Field"+"scheduled_time");
								throw new SDPAPIException(4012,"scheduled_time");
							}
							if(event.getType().equals(EventType.ADD) || (differingValues != null && (differingValues.containsKey("scheduled_time") || differingValues.containsKey("change_to_status")))){
								Long scheduledTime = woNewBean.getOnHoldSchedulerTime();
								if(scheduledTime < System.currentTimeMillis()){
									woAPIUtil.logWarningMessage(this,"Scheduled Time cannot be prior to the Current Time. Field"+"scheduled_time");
									throw new SDPAPIException(4001,"scheduled_time");
								}
							}
							woNewBean.setHeldBy(loggedInUserId);
						}
						else{
							// Without a next status, supplying new comments or a changed time
							// requires change_to_status. Otherwise the scheduler is marked for
							// removal on the transient object.
							if(eventType == EventType.ADD || (eventType == EventType.UPDATE && ((differingValues.containsKey("comments") && woNewBean.getOnHoldSchedulerComments()!= null ) || (woNewBean.getOnHoldSchedulerTime()!=null && !String.valueOf(woNewBean.getOnHoldSchedulerTime()).equals(String.valueOf(woOldBean.getOnHoldSchedulerTime())))))){
								woAPIUtil.logWarningMessage(this,"Value not provided. Field"+"change_to_status");
								throw new SDPAPIException(4012,"change_to_status");
							}
							woTransObj.setRemoveOnHoldScheduler(true);
						}
					}
					if(EventType.ADD.equals(eventType) && isStatusChangeReasonMandatory && (woNewBean.getOnHoldSchedulerComments()==null || "".equals(woNewBean.getOnHoldSchedulerComments().trim()))){
						throw new SDPAPIException(4012,"comments");
					}
				}
			}
			else{
				woNewBean.remove("onhold_scheduler");
			}
		}
		// Leaving pending status must pass checkClosability. The failure lists the blocking fields
		// with 4003 and is also written to the error log.
		if(isStatusChanged  && !hdSdUtil.getIsPending(newStatusID)){
			ArrayList toFill = new ArrayList();
			Boolean canClose = checkClosability(woNewBean,toFill,event.getType()); 
			if(!canClose) {
				hdSdUtil.populateErrorLog("Request","Request Closing Rule Violation. Request cannot be closed::"+toFill,"");        
				woAPIUtil.logWarningMessage(this,"Request Closing Rule Violation. Request cannot be closed::"+toFill);
				throw new SDPAPIException("api.request.close.failuremsg",4003,toFill);
			}
			if(eventType == EventType.UPDATE && isStatusChanged){
				// On update, a request with dependencies may not complete until the requests it
				// depends on are closed.
				Boolean hasDependency = woOldBean.getHasDependency();
				if(hasDependency && !(RequestDependencyUtil.getInstance().isDependencyReqClosed(woOldBean.getWorkOrderID()))){
					woAPIUtil.logWarningMessage(this,"Request Closing Rule Violation. Request cannot be closed:: Dependent requests not closed");
					throw new SDPAPIException("sdp.requests.closingrules.closedependentrequest",4003);
				}

			}
		}
		if(woNewBean.has("closure_info"))
		{
			Boolean isClosureInfoChanged = false;
			Boolean isRequesterACKResolutionChanged = false;
			Boolean isRequesterACKCommentsChanged = false;
			Boolean isClosureCodeChanged  = false;
			Boolean isClosureCommentsChanged = false;
			// On add, changes are detected by user-given paths; on update, by diff keys. Any
			// sub-field change counts as a closure info change.
			if(eventType == EventType.ADD) {
				isClosureInfoChanged = woNewBean.isUserGivenField("closure_info");
				isRequesterACKResolutionChanged = woNewBean.isUserGivenField("closure_info.requester_ack_resolution");
				isRequesterACKCommentsChanged = woNewBean.isUserGivenField("closure_info.requester_ack_comments");
				isClosureCodeChanged = woNewBean.isUserGivenField("closure_info.closure_code");
				isClosureCommentsChanged = woNewBean.isUserGivenField("closure_info.closure_comments");
			}
			else if(eventType == EventType.UPDATE) {
				isClosureInfoChanged = differingValues.containsKey("closure_info");
				isRequesterACKResolutionChanged = differingValues.containsKey("requester_ack_resolution");
				isRequesterACKCommentsChanged = differingValues.containsKey("requester_ack_comments");
				isClosureCodeChanged = differingValues.containsKey("closure_code");
				isClosureCommentsChanged = differingValues.containsKey("closure_comments");
			}
			isClosureInfoChanged = isClosureInfoChanged || isRequesterACKResolutionChanged || isRequesterACKCommentsChanged || isClosureCodeChanged || isClosureCommentsChanged;
			if(isClosureInfoChanged){
				if(!isCloseConfirmationEnabled)	{
					woAPIUtil.logWarningMessage(this,"Invalid input given. Close Confirmation not enabled. Hence Closure_info field is not valid.");
					throw new SDPAPIException(4001,"closure_info");
				}
				else if(!isNewStatusResolved && !isNewStatusClosed){
					woAPIUtil.logWarningMessage(this,"Invalid input given. closure_info can be provided only for Resolved/Closed statuses.");
					throw new SDPAPIException(4001,"closure_info");
				}
				else{
					// Closure info needs close confirmation and a Resolved or Closed status, and
					// Resolved also needs aging. Acknowledgement fields are accepted only when the
					// status changes to Closed in this same call.
					if(isNewStatusResolved && !isAgingEnabled){
						woAPIUtil.logWarningMessage(this,"Invalid input given. Request Aging is not enabled. Hence Closure_info field is not valid for Resolved status.");
						throw new SDPAPIException(4001,"closure_info");
					}
					ArrayList<String> invalidFieldsToBeThrown = new ArrayList<String>();
					if(!isStatusChanged  || !isNewStatusClosed) {
						if(isRequesterACKResolutionChanged) {
							invalidFieldsToBeThrown.add("requester_ack_resolution");
						}
						if(isRequesterACKCommentsChanged) {
							invalidFieldsToBeThrown.add("requester_ack_comments");
						}
					}
					if(invalidFieldsToBeThrown.size() > 0) {
						woAPIUtil.logWarningMessage(this,"Invalid fields given for closure_info. Fields : "+invalidFieldsToBeThrown);
						throw new SDPAPIException(4001,invalidFieldsToBeThrown);
					}
				}

			}
			// A status change with no closure input resets closure values when leaving Resolved
			// and Closed, and clears the acknowledgement when going from Closed back to Resolved.
			if(!isClosureInfoChanged && isStatusChanged){
				if(!isNewStatusResolved && !isNewStatusClosed){
					woNewBean.setRequester_Ack_Resolution(false);
					woNewBean.setRequesterAckComments("");
					woNewBean.setClosureCode(null);
					woNewBean.setClosureComments("");
				}
				if(isNewStatusResolved && woOldBean != null && hdSdUtil.getStatusID("Closed").equals(woOldBean.getStatusID()))
				{
					woNewBean.setRequester_Ack_Resolution(false);
					woNewBean.setRequesterAckComments("");
				}
			}
			if(!isTechnician && !isSystemUser){
				// A requester closing their own request with close confirmation enabled is
				// recorded as having acknowledged the resolution.
				if(isCloseConfirmationEnabled && isStatusChanged && isNewStatusClosed && woNewBean.getRequesterID().equals(loggedInUserId)){
					woNewBean.setRequester_Ack_Resolution(true);
				}
			}
		}
	}


	/** Whether the user may cancel requests (the CancelRequest role). */
	public boolean hasCancelRequestRole(Long userId) throws Exception {
		// Checks the CancelRequest role for the given user, not the logged-in caller.
		return ServiceDeskUtil.getInstance().isUserContainsRole("CancelRequest", userId);
	}
}
