/*
 * Keeps request maintenance records in step with request rules and their template tasks. Before an
 * add or update is saved, the maintenance bean is turned into a request bean so the request
 * priority matrix can be applied, and the result is merged back. After saving, template tasks are
 * handled, and their history is recorded when the input names template task ids.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.RequestMaintenance;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.RequestMaintenanceUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;

import org.json.JSONObject;

public class RequestMaintenanceListener implements EntityListener {
    public void beforeDBEvent(EntityEvent event) throws Exception {
		RequestMaintenance newBean = (RequestMaintenance)event.new_beanobj;
		if(event.getType() == EventType.ADD || event.getType() == EventType.UPDATE) {
			// A request bean is built from the maintenance data because applyPriorityMatrix works
			// on WorkOrder beans. Merging then copies its outcome into the bean that gets saved.
			WorkOrder newWorkOrderBean = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"), newBean);
			WorkOrderAPIUtil.getInstance().applyPriorityMatrix(newWorkOrderBean);
			newBean.merge(newWorkOrderBean);
		}
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {

        RequestMaintenance pmTaskBean = (RequestMaintenance)event.new_beanobj;

        if(event.getType() == EventType.ADD || event.getType() == EventType.UPDATE){

            // The boolean tells handleTemplateTasks whether this is an update: it is false for an
            // add and true for an update.
            if(event.getType()== EventType.ADD){
                RequestMaintenanceUtil.getInstance().handleTemplateTasks(event,false);
            } else{
                RequestMaintenanceUtil.getInstance().handleTemplateTasks(event,true);
            }

            JSONObject inputJson = event.request.inputData.getInputJSON();
            // History is written only when the raw input JSON has
            // request_maintenance.request_template_task_ids, so an update that leaves the tasks
            // out skips it.
            if(inputJson.has("request_maintenance") && inputJson.getJSONObject("request_maintenance").has("request_template_task_ids")){
                RequestMaintenanceUtil.getInstance().handleTemplateTasksHistory(event);
            }

        }
    }


}
