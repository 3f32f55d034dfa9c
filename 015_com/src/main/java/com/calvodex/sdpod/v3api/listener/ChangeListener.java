/*
 * Fills in and propagates a change's data around its database write in the v3 API. Before a new
 * change is saved, it merges the change template's plans and custom-field defaults into the bean
 * and queues one sub-request per template attachment field. For adds, and for updates with
 * differing values, every stage listener from ChangeODAPIUtil gets the event both before and after
 * the write. After the write it also resets the workflow statement when the workflow was cleared,
 * runs workflow post-activities, and starts action automation using change DataObjects kept as
 * request transient values. Moves to trash and top-level change role associations go only to the
 * "common" stage listener.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.change.admin.ChangeWFConfigUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.listener.CMBaseListener;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.workflow.builder.WorkflowProcessor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeListener implements EntityListener {

    private static final Logger LOGGER = Logger.getLogger(ChangeListener.class.getName());

    public void beforeDBEvent(EntityEvent event) throws Exception {
    	String entity=event.getEntity().getName();
        // Only the "change" entity is handled here; events for any other entity pass through with
        // no effect.
        if(entity.equals("change")) {
        	 APIRequest apiRequest = event.request;
        	 
        	ChangeODAPIUtil chgODUtil=ChangeODAPIUtil.getInstance();
        	EntityOperation operation = apiRequest.operation;
        	HashMap<String, CMBaseListener> stageListenerMap = chgODUtil.getStageListeners();
        	// Template defaults are applied only on ADD, in a fixed order: plans, then attachment
        	// sub-requests, then custom fields.
        	if (operation == EntityOperation.ADD) {
        		EntityBeanObject changeBean = event.new_beanobj;
                JSONObject templateJSON = ChangeTemplateODAPIUtil.getInstance().getTemplateJson(null, event.request);
                addDefaultPlans(changeBean, templateJSON, event);
                addDefaultAttachmentFields(templateJSON, event);
                addDefaultValuesForUDF(changeBean, templateJSON);
            }
        	
        	// An UPDATE whose differingValues is null or empty reaches no stage listener, so a
        	// save that changes nothing runs no stage logic.
        	if(operation == EntityOperation.ADD || (operation == EntityOperation.UPDATE && event.differingValues != null && event.differingValues.size() > 0)) {
        		
        		Iterator listenerItr=stageListenerMap.keySet().iterator();
        		while(listenerItr.hasNext()) {
        			String stageName=(String)listenerItr.next();
        			CMBaseListener listenerInstance=stageListenerMap.get(stageName);
        			listenerInstance.beforeDBEvent(event);
        		}
        		
        	}
        	
        }
    	
    }
    
    @Override
	public void afterDBEvent(EntityEvent event) throws Exception {
    	
        // This reset runs first, for every entity and operation, before any branching below.
        ChangeManagementUtil.getInstance().resetChangeDetailsInThreadLocal();
 	   
 	    APIRequest apiRequest = event.request;
 	    EntityOperation operation = apiRequest.operation;
    	
    	ChangeODAPIUtil chgODUtil=ChangeODAPIUtil.getInstance();
    	
    	String entity=event.getEntity().getName();
    	HashMap<String, CMBaseListener> stageListenerMap = chgODUtil.getStageListeners();
    	if(entity.equals("change")) {
    		if (operation == EntityOperation.ADD || (operation == EntityOperation.UPDATE && event.differingValues != null && event.differingValues.size() > 0)) {
    			Iterator listenerItr=stageListenerMap.keySet().iterator();
    			while(listenerItr.hasNext()) {
    				String stageName=(String)listenerItr.next();
    				CMBaseListener ListenerInstance=stageListenerMap.get(stageName);
    				ListenerInstance.afterDBEvent(event);
    			}
    			// The condition above guarantees differingValues is non-null for UPDATE. The
    			// statement is reset only when the workflow key changed and its new value is null.
    			if (operation.equals(EntityOperation.UPDATE) && event.differingValues.containsKey("workflow")
    					&& event.new_beanobj.isNull("workflow")) {
    				ChangeWFConfigUtil.getInstance().resetChangeWorkflowStatement(event.request.entityId);
    			}
    			// A caller can set the "noWorkflowTrigger" transient value on the request to
    			// suppress workflow post-activities for this save.
    			if (apiRequest.getTransientValue("noWorkflowTrigger") == null) { //No I18N
    				WorkflowProcessor.getInstance().handleWFPostActivities(apiRequest, event.new_beanobj,
    						event.differingValues);
    			}

    			boolean isTriggerEnabled = RequestActionExecutionUtil.getInstance().isActionTriggerEnabled("change");
    			if (isTriggerEnabled) {
    				DataObject oldChangeDO = null;
    				// On ADD there is no previous state, so the old DataObject stays null and the
    				// id comes from the new bean.
    				if (EntityOperation.ADD == operation) {
    					ActionExecutionUtil.getInstance().invokeAutoActionExecutor(
    							(DataObject) event.request.getTransientValue("CHANGE_DO"), oldChangeDO,
    							event.new_beanobj.getId(), "Add", "change", null);
    				} else {
    					// Only ADD or UPDATE reach this branch, so here the operation is UPDATE.
    					// The previous bean is also serialised and passed as "change_info".
    					if (EntityOperation.UPDATE == operation) {
    						oldChangeDO = (DataObject) event.request.getTransientValue("OLD_CHANGE_DO");
    					}

    					ActionExecutionUtil.getInstance().invokeAutoActionExecutor(
    							(DataObject) event.request.getTransientValue("CHANGE_DO"), oldChangeDO,
    							event.request.entityId, "Edit", "change", new JSONObject().put("change_info", new JSONObject(event.old_ro_beanobj.toString()))); // No I18N
    				}
    			}
    		}else if (EntityOperation.DELETE == operation
    				&& "move_to_trash".equals(event.request.convenienceOperationName)) { //No I18N
    			// Other deletes, and deletes that are not moves to trash, do nothing in this
    			// listener.
    			stageListenerMap.get("common").afterDBEvent(event);
    		}
    	}else if(entity.equals("change_to_change_role")) {
    		
    		// Sub-requests are skipped, so only a role association made by its own top-level
    		// request reaches the common listener.
    		if(!event.request.isSubRequest()) {
    		
    			stageListenerMap.get("common").afterDBEvent(event);
    			
    		}
    	}
    
    }
    
    /**
     * Template custom-field values form the base, and values from the input overwrite matching
     * keys. For example, template {a:1, b:2} with input {b:5} merges {a:1, b:5} back into the
     * bean. If the template has no udf_fields, the bean is left unchanged.
     */
    private void addDefaultValuesForUDF(EntityBeanObject changeBean, JSONObject templateJSON) throws Exception {
		JSONObject udffieldsJSON = templateJSON.optJSONObject("change_template").optJSONObject("change")
				.optJSONObject("udf_fields");
		JSONObject input_UDF = changeBean.optJSONObject("udf_fields");
		if (udffieldsJSON != null) {
			if (input_UDF != null && !input_UDF.isEmpty()) {
				for (int i = 0; i < input_UDF.names().length(); i++) {
					String key = input_UDF.names().getString(i);
					Object value = input_UDF.get(key);
					udffieldsJSON.put(key, value);
				}
			}
			JSONObject tempJSON = new JSONObject();
			tempJSON.put("udf_fields", udffieldsJSON);
			changeBean.merge(tempJSON);
		}
	}


    /**
     * Returning false means a failed delete of a change produces no notification.
     */
    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }
    
    /**
     * Each template descriptive field is stored on the bean under its name. When copying a change,
     * the input plan's description and attachments replace the template's, along with the current
     * user and time. Otherwise the template plan replaces whatever the input held under that name.
     */
    private void addDefaultPlans(EntityBeanObject changeBean,JSONObject templateJSON,EntityEvent event) throws Exception {
        LOGGER.log(Level.INFO, "Adding default plans for the new Change");
        JSONArray plans = templateJSON.getJSONObject("change_template").getJSONObject("change").getJSONArray("descriptive_fields");
        // The copy flag is read from the request in APIContext, not from event.request.
        boolean copyChange = APIContext.getAPIRequest().getTransientValue("COPY_CHANGE") != null;
        JSONObject defaultPlansJson = new JSONObject();

        for(int index = 0; index < plans.length(); index++) {
            JSONObject plan = plans.getJSONObject(index);

            String planName = plan.getString("name");
            String planInternalName = plan.getString("internal_name");

            if (copyChange) {

                JSONObject copyPlan = changeBean.optJSONObject(planName);
                // An input plan with a description brings its attachments and update stamps with
                // it. One without a description brings only a non-empty attachments array, and the
                // template description stays.
                if(copyPlan != null && !copyPlan.isNull("description")) {
                    String desc = copyPlan.optString("description");
                    plan.put("description", desc);
                    plan.put("attachments",copyPlan.opt("attachments"));
                    plan.put("updated_by", new JSONObject().put("id", APIContext.getAPIRequest().userId));
                    plan.put("updated_on", new JSONObject().put("value", System.currentTimeMillis()));
                } else if (copyPlan != null && copyPlan.optJSONArray("attachments") != null && !copyPlan.optJSONArray("attachments").isEmpty()) {
                    plan.put("attachments",copyPlan.opt("attachments"));
                }
            }
            defaultPlansJson.put(planName,plan);
        }
        // Tracking is switched on before the merge, so the merge runs with it enabled.
        changeBean.trackUserGivenJSONKeys(true);
        changeBean.merge(defaultPlansJson);
    }

    private void addDefaultAttachmentFields(JSONObject templateJSON,EntityEvent event) throws Exception {
        LOGGER.log(Level.INFO, "Adding default attachment fields for the new Change");
        JSONArray att_fields = templateJSON.getJSONObject("change_template").getJSONObject("change").getJSONArray("attachment_fields");

        for (int i = 0; i < att_fields.length(); i++) {
            JSONObject att_field = att_fields.getJSONObject(i);
            InputData inputData = new InputData(att_field,Entity.getByName("change_attachment_field"),(Long)null,true);
            // Each template entry becomes an ADD sub-request for a new change_attachment_field
            // with no id, attached to the change's attachment_fields field.
            event.request.addSubRequest(EntityFields.getFieldByName(event.getEntity(),"attachment_fields"), inputData,true).operation = EntityOperation.ADD;
        }
    }
}
