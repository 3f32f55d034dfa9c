/*
 * Prepares maintenance beans before they are saved and syncs their template tasks afterwards.
 * Before an add or update, the bean is viewed as a request so the priority matrix can set its
 * fields, and the result is merged back. After the save, template tasks are handled, and their
 * history is recorded when task ids were sent.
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

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {

        RequestMaintenance newBean = (RequestMaintenance) event.new_beanobj;

        if (event.getType() == EventType.ADD || event.getType() == EventType.UPDATE) {

            // A request-entity bean is built from newBean so that applyPriorityMatrix, which takes
            // a WorkOrder, can run. merge then copies its results into the bean that is actually
            // saved.
            WorkOrder newWorkOrderBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"), newBean);
            
            WorkOrderAPIUtil.getInstance().applyPriorityMatrix(newWorkOrderBean);

            newBean.merge(newWorkOrderBean);
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {

        RequestMaintenance pmTaskBean = (RequestMaintenance) event.new_beanobj;

        if (event.getType() == EventType.ADD || event.getType() == EventType.UPDATE) {

            // The flag passed to handleTemplateTasks is false for an add and true for an update.
            if (event.getType() == EventType.ADD) {

                RequestMaintenanceUtil.getInstance().handleTemplateTasks(event, false);

            } else {

                RequestMaintenanceUtil.getInstance().handleTemplateTasks(event, true);
            }
            
            JSONObject inputJson = event.request.inputData.getInputJSON();
            // History is written only when the input JSON has request_template_task_ids inside
            // request_maintenance.
            if (inputJson.has("request_maintenance") && inputJson.getJSONObject("request_maintenance").has("request_template_task_ids")) {
                RequestMaintenanceUtil.getInstance().handleTemplateTasksHistory(event);
            }
        }
    }
}
