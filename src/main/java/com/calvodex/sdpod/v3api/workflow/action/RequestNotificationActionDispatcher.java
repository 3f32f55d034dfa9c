/*
 * Sends request notifications on top of the workflow notification dispatcher. The request bean is
 * captured before the parent sends, and later steps use it to look up the request template when
 * deciding which changed fields a notification may list. Business-rule workflows also get the rule
 * name substituted for $BusinessRuleName, mail without a display type is marked as a system
 * notification, and jobs raised during a move are queued directly for the current helpdesk.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobSchedulerStatusEnum;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestNotificationActionDispatcher extends WorkFlowNotificationActionDispatcher 
{
	/**
	 * Set in sendNotification and read by isFieldValidToUpdatedProperties for its template ID, so
	 * that check relies on sendNotification having run first.
	 */
	private WorkOrder woBean = null;
	/**
	 * Requester view settings of the request template, loaded on first need and reused for every
	 * later field checked by this dispatcher.
	 */
	private JSONObject templateFields = null;

	public RequestNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetails) {
		super(workFlowExecutionIO, actionDetails);
	}

	public RequestNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject jsonFromExternalScript) throws JSONException {
		super(workFlowExecutionIO, module, jsonFromExternalScript);
	}

	@Override
	protected void sendNotification(NotificationActionDetail inputNotificationActionDetail) throws Exception {
		this.woBean = (WorkOrder) this.entityDOHolder.getNewEntityObject();
		super.sendNotification(inputNotificationActionDetail);
	}

	@Override
	protected boolean sendMailOrSMS(Long entityID, NotificationActionDetail notificationActionDetail, String toAddress, String ccAddress,
			String contentType, String notificationContentType,  WorkFlowConfig.NotificationModeType notificationMode, HashMap<Long, String> attachmentDetail) throws ServiceDeskException, Exception {
		// Only fills in a missing display type; a value already set on the action detail is kept.
		if(notificationActionDetail.notificationDisplayType == null) {
			notificationActionDetail.setNotificationDisplayType("system_notification");
		}
		return super.sendMailOrSMS(entityID, notificationActionDetail, toAddress, ccAddress, contentType, notificationContentType,  notificationMode, attachmentDetail);
	}
	
	@Override
	public void replaceDollarVariablesInNotificationString(NotificationActionDetail notificationActionDetail) throws Exception 
	{
		// The rule-name replacement runs before the parent's, so $BusinessRuleName is replaced
		// before the general dollar variables are handled.
		if (this.workFlowType != null && this.workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES) {
			RULE_NAME_DOLLAR_REPLACEMENT_FUNCTION.replaceAll(this.workFlowExecutionIO, notificationActionDetail, "$BusinessRuleName");
		}
		super.replaceDollarVariablesInNotificationString(notificationActionDetail);
	}

	protected boolean isFieldValidToUpdatedProperties(Entity entity, Optional<WorkFlowExecutionIO> workFlowExecutionIO, NotificationActionDetail notificationDetail,
			StringBuilder updatedProperties, FieldDiff fieldDiff, SDResourceBundle bnd, boolean isHTMLEnabled) {	
		try {
			String fieldName = fieldDiff.getFieldOrColName();
			Field field = APIFrameworkUtil.getFieldForXPath(entity, fieldName);
			// Timer bookkeeping fields are never listed as updated properties.
			ArrayList<String> invalidFields = new ArrayList<String>() {{add("repeat_count");add("timer_name"); add("timer_stage_name");}};
			// Example: a non-editable or internal field returns false, except sla, ola_due_by_time
			// and workflow, which go on to the requester check; a name that resolves to no field
			// also goes on.
			if (invalidFields.contains(fieldName) || (field != null && (!field.isEditable() || field.isInternal()) && !"sla".equals(fieldName) && !"ola_due_by_time".equals(fieldName) && !"workflow".equals(fieldName))) {
				return false;
			} else {
				WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
				// When replacement is restricted, a field is listed only if the requester's view
				// of the template holds it and requester_can_view is absent or true; a field
				// missing from the template is left out.
				if(wfTransObj.restrictedDollarVariableReplacement.isPresent() && wfTransObj.restrictedDollarVariableReplacement.get()) {
					if (templateFields == null) {
						templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(woBean.getTemplateID(),
								"view", "Requester");
					}
					if (templateFields.has(fieldName)
							&& (((JSONObject) templateFields.get(fieldName)).opt("requester_can_view") == null || (Boolean) ((JSONObject) templateFields.get(fieldName)).get("requester_can_view"))) {
						return true;
					} else {
						return false;
					}
				}
				return true;
			}
		} catch (Exception e) {
			// On any error the field is listed rather than dropped.
			e.printStackTrace();
			return true;
		}
	}

	protected boolean validateUpdatedField(Entity entity, Optional<WorkFlowExecutionIO> workFlowExecutionIO, NotificationActionDetail notificationDetail,	StringBuilder updatedProperties, FieldDiff fieldDiff, Field field, SDResourceBundle bnd, boolean isHTMLEnabled) throws Exception {
		
		// Only date and date-time fields are checked; every other type is accepted.
		if(field.getFieldType()==FieldType.DATE || field.getFieldType()==FieldType.DATETIME)
		{
			EntityBeanObject oldBean = this.entityDOHolder.getOldEntityObject();
			EntityBeanObject newBean = this.entityDOHolder.getNewEntityObject();
			String oldValue = this.getTransformedValueForMail(entity, field, oldBean.get(field), bnd,
					isHTMLEnabled);
			Object newValue = newBean.get(field);
			// A date cleared when it was already empty is not reported: the old value renders as
			// "-" and the new one is null or the text null, so nothing actually changed.
			if("-".equals(oldValue) && (newValue==null || JSONObject.NULL.toString().equalsIgnoreCase(newValue.toString())))
			{
				return false;
			}
		}
		return true;
	}

	protected String getNotificationModuleName() {
		return "Request";
	}
	@Override
	protected void addToJobScheduler(JobInput jobInput, JobInputObjectStore jobInputObjectStore) throws Exception 
	{
		// For jobs raised while the from_move flag is on the thread, the current helpdesk ID is
		// put under CURRENT_HELPDESKID on the JSON from jobInput.toJSONObject() and the job is
		// written to the queue as TO_QUEUE; jobInputObjectStore is not used on that path.
		if(MDHThreadLocal.getAdditionalInfo("from_move") != null)
		{
			jobInput.toJSONObject().put("CURRENT_HELPDESKID",MDHThreadLocal.getHelpdesk());
			JobQueue.addOneTimeJobToDB(jobInput,jobExecutorEnum, JobSchedulerStatusEnum.TO_QUEUE);
		}
		else
		{
			super.addToJobScheduler(jobInput, jobInputObjectStore);
		}
	}
	
	/* Dynamic fields whose referred entity is a dependent UDF entity
	are resolved through RequestUDFUtil for the mail display value.
	*/
	@Override
	protected String getDisplayValueForMail(JSONObject value, Field field) throws Exception 
	{
		if(field.isDynamicField() && RequestUDFUtil.getInstance().isDependentReferEntity(field.getRefEntity())) {
			return RequestUDFUtil.getInstance().getDispValueForMail(value, field.getRefEntity());
		}
		return super.getDisplayValueForMail(value, field);
	}
}
