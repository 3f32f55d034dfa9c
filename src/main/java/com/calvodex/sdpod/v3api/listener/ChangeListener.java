/*
 * Routes change-related entity events around the save. Before an add, or an update with differing
 * values, every registered stage listener runs, and an add is additionally checked by a stage
 * validator for template-mandatory fields and, when a stage is given, for the status action. After
 * such a save it sends common notifications, runs the stage listeners, resets a cleared workflow,
 * runs workflow post-activities and the auto action executor; a move-to-trash delete notifies the
 * initiating project's owner and cleans up recent items and tasks. Role-mapping and note events
 * are forwarded to the "common" and "Submission" listeners. Shared state arrives through request
 * transient values such as CHANGE_DO, OLD_CHANGE_DO and USER_GIVEN_STATUSINFO.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.listener.CMBaseListener;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.changes.validator.CMBaseValidator;
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.workflow.builder.WorkflowProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeListener implements EntityListener {

	private static final Logger LOGGER = Logger.getLogger(ChangeListener.class.getName());
	
	public void beforeDBEvent(EntityEvent event) throws Exception {
		String entity = event.getEntity().getName();
		if (entity.equals("change")) {
			APIRequest apiRequest = event.request;
			ChangeODAPIUtil chgODUtil = ChangeODAPIUtil.getInstance();
			EntityOperation operation = apiRequest.operation;
			HashMap<String, CMBaseListener> stageListenerMap = chgODUtil.getStageListeners();
			// An update whose differingValues is null or empty skips all listeners and validation.
			if ((operation == EntityOperation.ADD) || (operation == EntityOperation.UPDATE && event.differingValues != null && event.differingValues.size() > 0)) {
				Iterator validatorItr = stageListenerMap.keySet().iterator();
				// optLong yields 0 when the template object has no "id".
				Long templateId = event.new_beanobj.optJSONObject("template").optLong("id");
				HashMap templateProperties = ChangeTemplateODAPIUtil.getInstance().getTemplateProperties(templateId);
				while (validatorItr.hasNext()) {
					String stageName = (String) validatorItr.next();
					CMBaseListener listenerInstance = stageListenerMap.get(stageName);
					// Stage listeners run in HashMap key order, which the map does not define.
					listenerInstance.beforeDBEvent(event);
				}
				if (operation == EntityOperation.ADD) {
				    JSONObject result = (JSONObject)apiRequest.getTransientValue("USER_GIVEN_STATUSINFO");
					HashMap<String, CMBaseValidator> validatorInstances = chgODUtil.getStageValidators();
					// An absent status info or a JSON-null "stage" is treated as a skipped stage.
					JSONObject stageInfo = (result != null && !result.isNull("stage")) ? result.optJSONObject("stage") : null;
                    CMBaseValidator statusInstance = null;
                    if (stageInfo == null) {
                    	//when stage is skipped
                    	statusInstance = validatorInstances.get("common");
                        statusInstance.checkTemplateMandatory(event.differingValues, event.new_beanobj, apiRequest, templateProperties, null);
                    } else {
                    	statusInstance = validatorInstances.get(stageInfo.getString("internal_name"));
                    	if (statusInstance == null) {//for custom stage, which is not supported
                    		 statusInstance = validatorInstances.get("common");
                    	}
                    	// With an explicit stage, both template-mandatory fields and the status
                    	// action are validated; a skipped stage gets only the template check.
                    	statusInstance.checkTemplateMandatory(event.differingValues, event.new_beanobj, apiRequest, templateProperties, null);
                    	statusInstance.validateForStatusAction(event.differingValues, event.new_beanobj);
                    }
				}
			}
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		// Runs for every event, before the entity name is checked.
		ChangeManagementUtil.getInstance().resetChangeDetailsInThreadLocal();
		APIRequest apiRequest = event.request;
		EntityOperation operation = apiRequest.operation;
		ChangeODAPIUtil chgODUtil = ChangeODAPIUtil.getInstance();
		String entity = event.getEntity().getName();
		HashMap<String, CMBaseListener> stageListenerMap = chgODUtil.getStageListeners();
		if (entity.equals("change")) {
			if (operation == EntityOperation.ADD || (operation == EntityOperation.UPDATE && event.differingValues.size() > 0)) {
				Iterator listenerItr = stageListenerMap.keySet().iterator();
				// Common notifications go out before any stage listener's afterDBEvent.
				handleCommonNotifications(event);
				while (listenerItr.hasNext()) {
					String stageName = (String) listenerItr.next();
					 CMBaseListener ListenerInstance = stageListenerMap.get(stageName);
					 ListenerInstance.afterDBEvent(event);
				}
				// When an update sets the workflow to null, the change's stored workflow statement
				// is reset.
				if(operation.equals(EntityOperation.UPDATE) && event.differingValues.containsKey("workflow") && event.new_beanobj.isNull("workflow")){
					ChangeOldUIUtil.getInstance().resetChangeWorkflowStatement(event.request.entityId);
				}
				// The "noWorkflowTrigger" transient value, when present, suppresses workflow
				// post-activities.
				if (apiRequest.getTransientValue("noWorkflowTrigger") == null) {
					WorkflowProcessor.getInstance().handleWFPostActivities(apiRequest, event.new_beanobj, event.differingValues);
				}
				
				boolean isTriggerEnabled = RequestActionExecutionUtil.getInstance().isActionTriggerEnabled("change");
				if (isTriggerEnabled) {
					DataObject oldChangeDO = null;
					if(EntityOperation.ADD == operation){
						// For an add there is no previous DataObject, and the new bean's id
						// identifies the change.
						ActionExecutionUtil.getInstance().invokeAutoActionExecutor((DataObject) event.request.getTransientValue("CHANGE_DO"), oldChangeDO, event.new_beanobj.getId(), "Add", "change", null);
					} else {
						// Only UPDATE reaches this branch, so the previous DataObject is always
						// taken from OLD_CHANGE_DO.
						if(EntityOperation.UPDATE == operation){
							oldChangeDO = (DataObject) event.request.getTransientValue("OLD_CHANGE_DO");
						}
						// Edits also pass a copy of the pre-update bean under "change_info".
						ActionExecutionUtil.getInstance().invokeAutoActionExecutor((DataObject) event.request.getTransientValue("CHANGE_DO"), oldChangeDO, event.request.entityId, "Edit", "change", new JSONObject().put("change_info", new JSONObject(event.old_ro_beanobj.toString())));
					}
					
				}
			} else if (EntityOperation.DELETE == operation) {
				// Only the move-to-trash form of delete triggers project notification and cleanup.
				if ("move_to_trash".equals(apiRequest.convenienceOperationName)) {
					JSONArray projectList = (JSONArray) apiRequest.getTransientValue("PROJECTS_THAT_INITIATED_CHANGE");
					Long changeId = event.new_beanobj.getId();
					// Only the first project in the list is notified.
					if (projectList.length() > 0) {
						Long projectID = projectList.getJSONObject(0).getLong("id");
						ProjectChangeAssociationUtil.getInstance().notifyProjectOwner(changeId, ProjectUtil.getInstance().getProjectDetails(projectID), "Notify_Project_onChange_Deletion");
					}
					chgODUtil.deleteRecentItemsForTrashedChange(changeId);
					CMQueryUtil.getInstance().cancelTasksAssociatedToChange(changeId);
				}
			}
		} else if(entity.equals("change_to_change_role") && !event.request.isSubRequest()) {
			// Role-mapping events raised by sub-requests are not forwarded.
			stageListenerMap.get("common").afterDBEvent(event);
		} else if(entity.equals("change_note")) {
		    stageListenerMap.get("Submission").afterDBEvent(event);
        }
	}

	/**
	 * On add, sends ChangeCreated and ChangeCreated_SMS separately, each only when enabled and
	 * with a non-empty recipient list. On update, builds an HTML list of the edited fields for the
	 * Change_Edit template.
	 */
	private void handleCommonNotifications(EntityEvent event) throws Exception {
        NotificationUtil nUtil = NotificationUtil.getInstance();
        APIRequest apiRequest = event.request;
        ArrayList<Long> crtTechUsers = new ArrayList<Long>();
        CMQueryUtil cmQUtil = CMQueryUtil.getInstance();
        DataObject changeDO = (DataObject) apiRequest.getTransientValue("CHANGE_DO");
        Long changeID = event.new_beanobj.getId();
        
        ChangeManagementUtil cmUtil = ChangeManagementUtil.getInstance();
        EntityOperation operation = apiRequest.operation;
        if (EntityOperation.ADD == operation) {
            if (nUtil.isNotificationEnabled("ChangeCreated")) {
                crtTechUsers = cmQUtil.getUsersToBeNotified("ChangeCreated");
                if (crtTechUsers != null && crtTechUsers.size() != 0) {
                    LOGGER.log(Level.FINE,
                            "addChange(): Notify CreateTech users " + Arrays.asList(crtTechUsers));
                    cmUtil.notifyUsingTemplate(crtTechUsers, changeID, "ChangeCreated", changeDO, null);
                }
            }
            if (nUtil.isNotificationEnabled("ChangeCreated_SMS")) {
                crtTechUsers = cmQUtil.getUsersToBeNotified("ChangeCreated_SMS");
                if (crtTechUsers != null && crtTechUsers.size() != 0) {
                    LOGGER.log(Level.FINE,
                            "addChange(): Notify CreateTech_SMS users " + Arrays.asList(crtTechUsers));
                    cmUtil.notifyUsingTemplate(crtTechUsers, changeID, "ChangeCreated_SMS", changeDO, null);
                }
            }
        }
        if (EntityOperation.UPDATE == operation) {
            Long approvalStageId = AccessTheChange.getInstance().getStageId("Approval");
            EntityBeanObject newBean = event.new_beanobj;
            Long currentStageId = newBean.optJSONObject("stage").optLong("id");
            // Stage ids are compared numerically, so the edit notice goes out only when the
            // current stage id is not below the Approval stage id; a missing stage id counts as 0.
            if(currentStageId >= approvalStageId && nUtil.isNotificationEnabled("Change_Edit")) {
                String editedFields = "";
                Map<String, FieldDiff> diffValues = event.differingValues;
                Iterator diffIterator = diffValues.keySet().iterator();
                while(diffIterator.hasNext()) {
                    String field = (String)diffIterator.next();
                    Object value = diffValues.get(field).getNewValue();
                    // These fields carry user ids, so the parsed id is replaced by the user's
                    // name; a null value becomes an empty name.
                    if(field.equalsIgnoreCase("change_owner") || field.equalsIgnoreCase("change_manager") || field.equalsIgnoreCase("change_requester") || field.equalsIgnoreCase("roles")) {
                        String userName = "";
                        if(value != null) {
                            userName = ServiceDeskUtil.getInstance().getUserName(new Long(value.toString()));
                        }
                        // Entries are concatenated with no separator. Example: field "title" with
                        // new value "A<B" adds "<b>title::</b>A&lt;B".
                        editedFields = editedFields +"<b>"+ encodeHtml(field) + "::</b>" + encodeHtml(userName);
                    } else {
                        editedFields = editedFields +"<b>"+ encodeHtml(field) + "::</b>" + encodeHtml(value);
                    }
                }
                HashMap editFieldsMap = new HashMap();
                editFieldsMap.put("$EditedFields", editedFields);
                // An empty recipient list is passed; the template call receives the change and the
                // $EditedFields placeholder.
                List<Long> usersToNotify = new ArrayList<Long>();
                cmUtil.notifyUsingTemplate(usersToNotify, changeID, "Change_Edit", changeDO, editFieldsMap);
            }
        }
    }

    /**
     * Escapes each character once, so an input "&lt;" becomes "&amp;lt;" rather than staying as an
     * entity. A null value is encoded as the text "null" through String.valueOf. Example: "Tom's"
     * becomes "Tom&#39;s".
     */
    private String encodeHtml(Object value) {
        String text = String.valueOf(value);
        StringBuilder encoded = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': encoded.append("&amp;"); break;
                case '<': encoded.append("&lt;"); break;
                case '>': encoded.append("&gt;"); break;
                case '"': encoded.append("&quot;"); break;
                case '\'': encoded.append("&#39;"); break;
                default: encoded.append(c);
            }
        }
        return encoded.toString();
    }

    public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
}
