/*
 * Reacts after a worklog is stored, choosing its work by the parent entity. On add under a
 * task-type parent, it sends a task worklog notification when the task has an owner, either as a
 * queued job or directly. On add or update under a request, it may stamp the request's responded
 * time. On add under a request with linked requests, when the worklog asks for it, it also copies
 * the worklog to each linked request through an internal API call. Each copy carries the transient
 * flag "isFromLinkedRequest", which WorklogValidator checks.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorklogListener implements EntityListener {

	private static final Logger LOGGER = Logger.getLogger(WorklogListener.class.getName());

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		NavigationInfo navigationInfo = event.getNavigationInfo();
		String parentEntityName = navigationInfo.getParentEntity().getName();
		WorklogBean worklogBean = (WorklogBean) event.new_beanobj;

		if (event.getType().equals(EventType.ADD)) {
			// Any entity descending from "base_task" counts as a task parent.
			if (navigationInfo.getParentEntity().isDescendantOf(Entity.getByName("base_task"))) {
				ArrayList<String> notifyTypes = new ArrayList<>();
				notifyTypes.add("Notify_Task_Worklog");
				EntityBeanObject taskEntityBeanObject = (EntityBeanObject) worklogBean.getParentObject(parentEntityName);
				// Tasks without an owner get no notification.
				if (taskEntityBeanObject.get("owner") != JSONObject.NULL) {
					triggerJobExecutor(taskEntityBeanObject, notifyTypes);
				}
			} else if ("request".equals(parentEntityName)) {
				// update first responded time when worklog added.
				updateRequestRespondedTime(navigationInfo, worklogBean);

				JSONObject parentObj = worklogBean.getParentObject("request");
				// create time entries for all linked requests based on the flag
				// "add_time_for_linked_requests"
				if (parentObj.getBoolean("has_linked_requests") && worklogBean.getBoolean("add_time_for_linked_requests")) {
					// The linked requests are read through an internal GET on the request's
					// "link_requests" path.
					APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation("request", navigationInfo.getParentId(), "/requests/" + navigationInfo.getParentId() + "/" + "link_requests", EntityOperation.GET, null, APIContext.getAPIRequest().userId, "link_requests", null, true, true, false, false, null);
					JSONObject[] linkedReqArr = (JSONObject[]) apiReq.result.er.getData();
					for (int i = 0; i < linkedReqArr.length; i++) {
						JSONObject linkedRequestObj = linkedReqArr[i];
						Long linkedReqID = linkedRequestObj.getJSONObject("linked_request").getLong("id");
						try {
							HashMap forLinkedReq = new HashMap<>();
							// WorklogValidator reads this flag to skip the inherited validation
							// for each copy.
							forLinkedReq.put("isFromLinkedRequest", true);
							// Inline image URLs in the description are sent along as "images" so
							// each copy can carry them.
							ArrayList<String> inlineImageUrls = HtmlParser.getInstance().getInlineImageUrls(worklogBean.optString("description"));
							if (!inlineImageUrls.isEmpty()) {
								JSONArray images = new JSONArray(inlineImageUrls);
								worklogBean.putOpt("images", images);
							}
							// The same bean is reused for every copy; the "request" key is
							// overwritten each time, so after the loop it names the last linked
							// request.
							worklogBean.putOpt("request", new JSONObject().put("id", linkedReqID));
							SDPAPIUtil.invokeAPICall("worklog", linkedReqID, EntityOperation.ADD, worklogBean, SDPAPIUtil.getNavigationInfo("/requests/" + linkedReqID + "/worklogs"), false, forLinkedReq);
						} catch (SDPAPIException ex) {
							// Error 4002 is logged and that request is skipped; any other error
							// stops the loop and propagates.
							if (4002 == ex.getErrorCode()) {
								LOGGER.log(Level.INFO, "User not allowed to add worklog to request ID " + linkedReqID);
							} else {
								throw ex;
							}
						}
					}
				}
			}
		} else if (event.getType().equals(EventType.UPDATE) && "request".equals(parentEntityName)) {
			updateRequestRespondedTime(navigationInfo, worklogBean);
		}
	}

	private void updateRequestRespondedTime(NavigationInfo navigationInfo, WorklogBean inputJSON) throws Exception {

		// Three conditions must all hold: the worklog marks the first response, the global setting
		// is "true", and the request has no responded time yet.
		if (inputJSON.optBoolean("mark_first_response")) {
			String responded_time_through_worklog = GlobalConfigUtil.getInstance().getGlobalConfigValue("Respondedtime_Through_WorkLog", "Request");
			if (responded_time_through_worklog.equalsIgnoreCase("true")) {

				Object respondedTime = inputJSON.getParentObject("request").opt("responded_time");
				// An absent key and JSON null both count as unset, so an existing responded time
				// is never overwritten.
				if (respondedTime == null || JSONObject.NULL.equals(respondedTime)) {
					JSONObject inputData = new JSONObject();
					inputData.put("responded_time", System.currentTimeMillis());
					SDPAPIUtil.invokeAPICall("request", navigationInfo.getParentId(), EntityOperation.UPDATE, inputData, null, true, null);
				}
			}
		}
	}

	private void triggerJobExecutor(EntityBeanObject eob, ArrayList<String> notTypes) {
		// When the job scheduler is running, the notification is queued as a one-time job carrying
		// the task bean and the notification types; otherwise it is sent right away.
		try {
			// calling notification through job scheduler
			if (JobScheduler.isJobSchedulerRunning()) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("ENTITY_NAME", "Worklog");
				jsonObject.put("NOTIFY_FROM", "WorklogAPI");
				JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
				jobInputObjectStore.addObject("task_eob", eob);
				jobInputObjectStore.addObject("notTypes", notTypes);
				JobInput jobInput = new JobInput(jsonObject);
				JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.TASK_NOTIFICATION_JOB);
			} else {
				NotificationUtil.getInstance().sendNotification(eob, null, notTypes);
			}
		} catch (Exception e) {
			// Failures are only printed and not rethrown, so a notification error does not
			// propagate out of afterDBEvent.
			e.printStackTrace();
		}
	}

}
