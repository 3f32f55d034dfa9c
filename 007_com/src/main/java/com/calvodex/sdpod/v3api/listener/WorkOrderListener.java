/*
 * Adapts the generic workflow listener's stages to work orders, from authorization through the
 * steps after the database write. Most hooks fetch the per-request WorkOrderTransientObject, which
 * carries state between stages: the status and technician captured before business rules, flags
 * that skip business rules, custom triggers or simple timers, and the saved DataObject. Before the
 * write, it adjusts the new bean, turns update comments into note sub-requests and runs the bean's
 * pre-DB handling. After the write, it reloads the full work order as the system user and merges
 * it into the event's bean. It then runs add- or update-specific follow-ups such as notifications,
 * tasks, checklists and copying resolutions to linked requests.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderListener extends WorkFlowListener
{
	private static Logger logger = Logger.getLogger(WorkOrderListener.class.getName());
	
	/**
	 * Runs the parent's pre-authorization steps, then gives the transient object the event's
	 * entity messages so that later work-order steps in this request work with them.
	 */
	@Override
	protected void procedurePriorToAuthorizationFlows(EntityEvent event) throws Exception
	{
		super.procedurePriorToAuthorizationFlows(event);
		WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event).setResponseMessage(event.getEntityMessages());
	}
	
	/**
	 * Adjusts the new bean before the pre-DB workflows and records the status and technician as
	 * they stand before business rules run, so later stages can compare them with what the rules
	 * set.
	 */
	@Override
	protected void procedureBetweenAuthAndPreDBFlows(EntityEvent event) throws Exception
	{
		super.procedureBetweenAuthAndPreDBFlows(event);
		WorkOrder newBean = (WorkOrder) event.new_beanobj;
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);
		// A new service request that has an editor and arrives in a pending status is switched to
		// the Onhold status and marked as actively being edited. Other adds and all updates keep
		// their status.
		if( EventType.ADD.equals(event.getType()) && newBean.getIsServiceRequest() && newBean.getReferEntityID("editor") != null)
		{
			Long newStatus = newBean.getStatusID();
			if( HdServiceDeskUtil.getInstance().getIsPending(newStatus) )
			{
				Long statusId = HdServiceDeskUtil.getInstance().getStatusID("Onhold");
				newBean.setStatusID(statusId);
				newBean.setEditingStatus(WorkOrderAPIUtil.EDITOR_EDITING_STATUS.ACTIVE.val());
			}
		}
		
		if( EventType.UPDATE.equals(event.getType()) ){
			WorkOrder oldBean = (WorkOrder) event.old_ro_beanobj;
			// Only updates carry an old read-only bean, so the reopen technician check runs here
			// with both the new and the old bean, before any workflow changes the new one.
			WorkOrderUpdateAPIUtil.getInstance().validTechnicianCheckForRequestReopen(event.request, newBean, oldBean);
		}
		
		if( EventType.ADD.equals(event.getType()) || EventType.UPDATE.equals(event.getType()) )
		{
			// The snapshot is taken after the editor adjustment above, so for a pending service
			// request with an editor the recorded pre-rule status is already Onhold.
			woTransObj.setStatusBeforeBR(newBean.getStatusID());
			woTransObj.setTechBeforeApplyingBR(newBean.getTechnicianID());
		}
		
	}
	
	/**
	 * Vetoes a workflow type when the transient object's matching skip flag is set. Otherwise the
	 * parent decides, and this includes any workflow type not listed in the switch.
	 */
	@Override
	protected boolean canExecuteWorkFlow(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType flowType, EntityEvent event, WorkFlowConfig entityWorkFlowConfig) throws Exception
	{
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);
		switch (workFlowType) 
		{
		case BUSINESS_RULES:
			if( woTransObj.getSkipBusinessRules() )
			{
				return false;	
			}
			break;
		case CUSTOM_TRIGGER:
			if( woTransObj.getSkipCustomTrigger() )
			{
				return false;	
			}
			break;
		case SIMPLE_TIMERS:
			if( woTransObj.getSkipRequestSimpleTimer() )
			{
				return false;	
			}
			break;
	}
	return super.canExecuteWorkFlow(workFlowType, flowType, event, entityWorkFlowConfig);
}

/**
 * After the parent's handling, and only for business rules, records whether the applied rules
 * changed status or template, then validates the status the rules left against the status captured
 * before them.
 */
@Override
protected void handleWorkFlowSpecificProcess(EntityEvent event, WorkFlowConfig.WorkFlowInvocationType flowType, WorkFlowConfig.WorkFlowType workFlowType, WorkFlowExecutionIO workFlowExecutionIO, WorkFlowConfig entityWorkFlowConfig) throws Exception
{
	super.handleWorkFlowSpecificProcess(event, flowType, workFlowType, workFlowExecutionIO, entityWorkFlowConfig);
	WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);
	if(workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES)
	{
		if(workFlowExecutionIO.getWorkFlowOperationInfo().isPresent()) 
		{
			Map<String, FieldDiff> diff = ((WorkFlowOperationInfo)workFlowExecutionIO.getWorkFlowOperationInfo().get()).getDifferingValuesForAppliedWorkFlow(workFlowType);
			// These flags are only ever set to true here and never cleared, so once a rule changes
			// status or template the flag stays set for the rest of this request.
			if(diff.containsKey("status")){
				woTransObj.setIsStatusChangedInBR(true);
			}
			if(diff.containsKey("template")){
				woTransObj.setIsTemplateChangedInBR(true);
			}
		}

		WorkOrder newBean = (WorkOrder) event.new_beanobj;
		if (event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE)) 
		{
			// At this point the bean's status is the value after business rules; it is checked
			// against the snapshot taken in procedureBetweenAuthAndPreDBFlows.
			Long statusFromBR = newBean.getStatusID();
			WorkOrderUpdateAPIUtil.getInstance().validateStatusChangeinBR(newBean, statusFromBR, woTransObj.getStatusBeforeBR(), event);
		}
	}
}
	/**
	 * For updates, turns the bean's assign and note comments into request_note sub-requests under
	 * the notes field. For adds and updates, it then runs the bean's pre-DB handling.
	 */
	protected void procedureTrailingToPreDBFlows(EntityEvent event) throws Exception
	{
		logger.log(Level.INFO, "Inside WorkOrderListener beforeDBEvent");
		WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);
		WorkOrder newBean = (WorkOrder) event.new_beanobj;
		if(event.getType().equals(EventType.UPDATE))
		{
			JSONObject assignComments = newBean.getAssignComments();
			JSONObject noteComments = newBean.getNoteComments();
			// Both comment objects are handled the same way. A null or empty object adds no
			// sub-request, so an update with neither adds no notes.
			for(JSONObject noteJSON : new JSONObject[]{assignComments, noteComments})
			{
				if( noteJSON != null && noteJSON.length() > 0)
				{
					InputData refEntityData = new InputData(noteJSON, null, Entity.getByName("request_note"), (Long)null, true);
					// The sub-request's operation is forced to ADD, so each non-empty comment
					// object is saved as a new note.
					event.request.addSubRequest(event.getEntity().getFieldByName("notes"), refEntityData, false).operation = EntityOperation.ADD;
				}
			}
		}
		
		if(event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE))
		{
			WorkOrderAPIUtil.getInstance().invokePreDBHandlingsInBean(event);
		}
	}

	/**
	 * Refreshes the event's new bean from the saved data before the parent's post-DB flows run, so
	 * those flows see the complete work order. Adds and updates then get their own post-DB
	 * handling.
	 */
	@Override
	public void procedurePriorToPostDBFlows(EntityEvent event) throws Exception
	{
		logger.log(Level.INFO, "Inside WorkOrderListener afterDBEvent");
		WorkOrder newBean = (WorkOrder) event.new_beanobj;
		if(event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE))
		{
			WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);
			DataObject newDO = woTransObj.getDataObjectOfEntity();
			if (newDO != null) 
			{
				WorkOrder fullWONewBean = null;
				// The full bean is read as the system user, with the transform for internal GET
				// calls skipped. The caller's user id is put back in the finally block even if the
				// read throws.
				Long currentUserID = APIContext.getAPIRequest().userId;
				try
				{
					APIContext.getAPIRequest().userId = ServiceDeskUtil.getInstance().getSystemUser(); 
					woTransObj.setSkipTransformForInternalGET(true);
					fullWONewBean = (WorkOrder) ((PreDefaultEntityHandler) event.getEntity().getHandlerInstance()).get(newBean.getId(), newDO);
					woTransObj.setSkipTransformForInternalGET(false);
				}
				finally
				{
					APIContext.getAPIRequest().userId = currentUserID;
				}
				// The reloaded values are merged into the same bean object the event holds, so
				// every later step works on the refreshed bean.
				newBean.merge(fullWONewBean);

				RequestMLAUtil.getInstance().updateAndGetRequestDetailsBean(newBean);
			}
			// The parent's post-DB flows run after the refresh but before the add- or
			// update-specific handling below.
			super.procedurePriorToPostDBFlows(event);
			if(event.getType().equals(EventType.ADD))
			{
				WorkOrderAddAPIUtil.getInstance().invokePostDBHandlingForAdd(newBean, event);
			}
			else if(event.getType().equals(EventType.UPDATE))
			{
				WorkOrderUpdateAPIUtil.getInstance().invokePostDBHandlingForUpdate(newBean, newDO, event);
				// On update only, current_user is put on the bean as a reference object for the
				// current user. procedureTrailingToPostDBFlows removes it again for events other
				// than delete.
				Field field = event.request.entity.getFieldByName("current_user");
				newBean.putOpt("current_user", EntityBeanUtil.getTempObject(field.getRefEntity(), SDPAPIUtil.getCurrentUser()));
			}
		}
		else
		{
			// Delete and other event types skip the reload and go straight to the parent's post-DB
			// flows.
			super.procedurePriorToPostDBFlows(event);
		}
	}
	
	/**
	 * Returns false on every call, so work orders report that no notification is needed when a
	 * delete fails.
	 */
	public boolean isNotificationNeededForDeleteFailure()
	{
		return false;
	}

	@Override
	protected void procedureTrailingToPostDBFlows(EntityEvent event) throws Exception
	{
		super.procedureTrailingToPostDBFlows(event);
		logger.log(Level.INFO, "Inside PostDB operations method");
		WorkOrderTransientObject woTransObj =  WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);
		WorkOrder newBean = (WorkOrder) event.new_beanobj;
		WorkOrder oldBean = (WorkOrder) event.old_ro_beanobj;
		
		if(EventType.ADD.equals(event.getType()))
		{
			// On add, a status that is not pending triggers the status notifications. A pending
			// status instead updates the CMDB and, when an editor is set, sends two IM editor
			// notifications, one for each waiting template.
			if (! HdServiceDeskUtil.getInstance().getIsPending(newBean.getStatusID()) )
			{
				WorkOrderAPIUtil.getInstance().processStatusRelatedNotifications(newBean, event);
			}
			else
			{
				WorkOrderUtil.getInstance().updateCMDB("CreateRequest",newBean);
				if( newBean.getReferEntityID("editor") != null)
				{
					WorkOrderAPIUtil.getInstance().sendIMEditorNotification(newBean.getWorkOrderID(), "Auto_IM_RequestWaiting_Editor", newBean, newBean.getReferEntityID("editor"), null);
					WorkOrderAPIUtil.getInstance().sendIMEditorNotification(newBean.getWorkOrderID(), "Auto_IM_RequestWaiting_Requester", newBean, newBean.getReferEntityID("editor"), null);
				}
			}
            // Tasks, technician-on-leave handling and checklists run for every add, whatever its
            // status. An add has no old bean, so null is passed for it.
            WorkOrderAPIUtil.getInstance().handleTaskOperations(newBean.getId(), newBean, event, woTransObj);
			WorkOrderAPIUtil.getInstance().handleTechOnLeave(event,newBean,null);
			
			WorkOrderAPIUtil.getInstance().handleChecklistOperations(newBean.getId(),newBean,event,woTransObj);
			logger.log(Level.INFO, "afterDBEvent : WorkOrder {0} added.", newBean.getWorkOrderID());
		}
		else if(EventType.UPDATE.equals(event.getType()))
		{
			WorkOrderUpdateAPIUtil.getInstance().handleTaskOperations(newBean.getWorkOrderID(), newBean, event, woTransObj);
			
			WorkOrderAPIUtil.getInstance().handleTechOnLeave(event,newBean,oldBean);
			
			// Site ids are compared as strings, so a null on either side does not throw. For
			// example, null and 5 give "null" and "5", which counts as a change, while null and
			// null count as unchanged.
			if (!String.valueOf(oldBean.getSiteID()).equals(String.valueOf(newBean.getSiteID()))) 
			{
				logger.log(Level.INFO, "Changing group and technician for associated tasks on change in site for workorder");
				TaskScopeUtils.getInstance().modifyGroupTechOnSiteChange(newBean.getSiteID(), newBean.getWorkOrderID(), "request");
			}
			
			// The resolution is copied only when the transient flag is set and the resolution has
			// non-blank text. A missing attachment list is replaced by an empty array before the
			// copy.
			if( woTransObj.getAddResolutionToLinkedRequests() )
			{
				String  resolutionContent =  newBean.getResolution();
				if ( resolutionContent != null && !"".equals(resolutionContent.trim())  )
				{
					logger.log(Level.INFO, "Copying parent request resolution to linked requests");
					DataObject associatedSolutionDO =  WorkOrderAPIUtil.getInstance().getAssociatedSolutionsDO(newBean.getId());
					JSONArray solutionIds = new JSONArray();
					JSONArray resolnAttArr = newBean.getResolutionAttachments();
					if(resolnAttArr == null) {
						resolnAttArr = new JSONArray();
					}
					// Solutions associated with the parent request are first gathered into
					// solutionIds, then passed to the copy together with the resolution, the
					// current user and the attachments.
					WorkOrderAPIUtil.getInstance().addParentRequestSolutionsToList(associatedSolutionDO,solutionIds);
					ArrayList notProcessedRequests =  WorkOrderAPIUtil.getInstance().copyResolutionToLinkedRequests(newBean.getId(),resolutionContent,APIContext.getAPIRequest().userId, solutionIds, resolnAttArr);
					// Requests the copy could not process are reported as a single warning on the
					// response; for example, two skipped requests yield one warning that lists
					// both.
					if( notProcessedRequests.size() > 0 )
					{
						WorkOrderAPIUtil.getInstance().addWarningMessageToResponse("api.resolution.linked.notprocessed", new Object[]{notProcessedRequests});
						logger.log(Level.INFO, "Requests : {0} are not processed as they are in completed status", notProcessedRequests);
					}
				}
			}
			Long approvalStatusID = newBean.getApprovalStatus();
			// When the request is waiting for clarification and its requester has changed, the
			// clarification's recipient is moved from the old requester to the new one.
			if (approvalStatusID!=null && approvalStatusID.equals(MultiLevelApprovalUtil.pending_clarification) && !oldBean.getRequesterID().equals(newBean.getRequesterID())) {
				//Updating the 'To User' in Clarification table
				RequestMLAUtil.getInstance().updateToUserInClarification(newBean.getWorkOrderID(),oldBean.getRequesterID(),newBean.getRequesterID());
			}
			logger.log(Level.INFO, "afterDBEvent : WorkOrder {0} updated.", newBean.getWorkOrderID());
		}
		// Removes the current_user value set during update post-DB handling. The removal also runs
		// on add, where the value was never set.
		if( ! EventType.DELETE.equals(event.getType()) )
		{
			newBean.remove("current_user");
		}		
	}
	
	/**
	 * For post-DB workflows only, removes invalid fields and validates template fields on the new
	 * bean, both from the Technician view. Any exception is logged and swallowed, so the workflow
	 * still goes ahead.
	 */
	@Override
	protected void modifyBeanforWF(EntityBeanObject oldBean, EntityBeanObject newBean, WorkFlowConfig.WorkFlowInvocationType flowType, EntityEvent event)
	{
		super.modifyBeanforWF(oldBean,newBean,flowType,event);
		try{		
			if(newBean != null && flowType == WorkFlowConfig.WorkFlowInvocationType.POST_DB)
			{
				WorkOrderAPIUtil.getInstance().removeInvalidFieldsAndTransformBean((WorkOrder)newBean, "Technician", true);
				WorkOrderValidationUtil.getInstance().validateTemplateFields((WorkOrder)newBean, null, "view", "Technician", null);
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE,"Exception occurred while modifying the Bean Object For WorkFlow");
			e.printStackTrace();
		}
	}

	/**
	 * Copies the bean's flow id and flow instance id onto the saved DataObject's
	 * WorkOrderToFlowInstance row, when that row exists, so the stored mapping matches the bean.
	 * Here the transient object is taken from the API request rather than from the event.
	 */
	@Override
	protected void handleEntityDataForPostDBFlows(EntityEvent event) throws Exception
	{
		super.handleEntityDataForPostDBFlows(event);
		WorkOrderTransientObject workOrderTransientObject = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(event.request);
		DataObject newWorkorderDO = workOrderTransientObject.getDataObjectOfEntity();
		WorkOrder newBean = (WorkOrder) event.new_beanobj;
		if (newBean != null) 
		{
			Long flowId = newBean.getFlowID();
			Long flowInstanceId = newBean.getFlowInstanceID();
				
			Row row = newWorkorderDO.getRow("WorkOrderToFlowInstance");
			if (row != null) 
			{
				row.set("FLOW_ID", flowId);
				row.set("FLOW_INSTANCE_ID", flowInstanceId);
				newWorkorderDO.updateRow(row);
			}
		}
	}
}
