package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.RequestMaintenance;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The request maintenances' template tasks: the tasks of its template that each request it raises gets
 * (SWorkOrderTasks, which TemplateTaskReqUtils.createScheduleRequestTasks reads when the request is made).
 */
public class RequestMaintenanceUtil {

	private static final Logger LOGGER = Logger.getLogger(RequestMaintenanceUtil.class.getName());
	private static RequestMaintenanceUtil instance = null;

	public static synchronized RequestMaintenanceUtil getInstance() {
		if (instance == null) {
			instance = new RequestMaintenanceUtil();
		}
		return instance;
	}

	/**
	 * Keeps the template tasks given (request_template_task_ids) for the maintenance. A new maintenance given none
	 * takes every task of its template; on an update, the tasks stay unless given, or the template changed (then
	 * the new template's tasks).
	 */
	public void handleTemplateTasks(EntityEvent event, boolean isUpdate) throws Exception {
		RequestMaintenance bean = (RequestMaintenance) event.new_beanobj;
		Long maintenanceId = bean.getId() != null ? bean.getId() : event.request.entityId;
		List<Object> taskIds = new ArrayList<>();
		JSONArray given = getGivenTaskIds(event);
		if (given != null) {
			for (int i = 0; i < given.length(); i++) {
				Object task = given.get(i);
				taskIds.add(Long.valueOf(task instanceof JSONObject ? ((JSONObject) task).get("id").toString() : task.toString()));
			}
		} else if (!isUpdate || event.differingValues != null && event.differingValues.containsKey("template")) {
			if (bean.getTemplateID() == null) {
				return;
			}
			for (String taskId : TemplateTaskReqUtils.getInstance().getTemplateTasksAsString(bean.getTemplateID().toString())) {
				taskIds.add(Long.valueOf(taskId));
			}
		} else {
			return;
		}
		TemplateTaskReqUtils.getInstance().mapReqTempTaskToSRequest(maintenanceId, taskIds.toArray());
	}

	/**
	 * Records in the log which template tasks the maintenance now keeps, as given (the maintenance has no history
	 * table of its own).
	 */
	public void handleTemplateTasksHistory(EntityEvent event) throws Exception {
		LOGGER.log(Level.INFO, "Request maintenance {0}: template tasks set to {1}", new Object[] { event.new_beanobj.getId(), getGivenTaskIds(event) });
	}

	/**
	 * Marks on the request that a service maintenance's approvers were given anew (so that they are configured
	 * again), unless they are the ones it had.
	 */
	public void setIsApproversModified(APIRequest apiRequest, WorkOrder oldWorkOrderBean) throws Exception {
		Object newApprovers = apiRequest.inputData.getCurrentBeanObject().opt("service_approvers");
		Object oldApprovers = oldWorkOrderBean == null ? null : oldWorkOrderBean.opt("service_approvers");
		apiRequest.setTransientValue("isApproversModified", !String.valueOf(newApprovers).equals(String.valueOf(oldApprovers)));
	}

	private JSONArray getGivenTaskIds(EntityEvent event) throws Exception {
		JSONObject input = event.request.inputData.getInputJSON();
		JSONObject maintenance = input == null ? null : input.optJSONObject("request_maintenance");
		return maintenance == null ? null : maintenance.optJSONArray("request_template_task_ids");
	}
}
