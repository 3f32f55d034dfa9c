/*
 * Runs after and before worklog saves, adds and deletes to keep related data in step. Before a
 * write, it fills in a plain-text short description on adds and updates, and blocks deletes whose
 * timesheet rules forbid them when the MSP/SCP timesheet mode is on. After a write, the steps
 * depend on the parent entity. For tasks it queues a notification. For requests it may set the
 * responded time, touch the work order's last update time, and copy the worklog to linked
 * requests. In timesheet mode it then links new worklogs to a timesheet, or marks the timecard
 * dirty when time or billability changes.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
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
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;
import com.calvodex.servicedesk.utils.TimesheetUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WorklogListener implements EntityListener {

    private static final Logger LOGGER = Logger.getLogger(WorklogListener.class.getName());

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        WorklogBean worklogBean = (WorklogBean) event.new_beanobj;

        // Deletes carry no new description, so only adds and updates rebuild short_description; an
        // empty or missing description leaves any stored value untouched.
        if(event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE)){
                String description = worklogBean.optString("description");

                if (!"".equals(description)) {
                    // Line breaks are swapped for the br2br marker so the HTML stripping keeps
                    // them, then restored as "<br />". For example, "a<br/>b" becomes "abr2brb",
                    // survives the trim, and ends as "a<br />b".
                    String shortDescription = StringUtil.getInstance().getUnHTMLTrimmedString(description.replaceAll("<br\\s*/?>", "br2br"), 0);
                    shortDescription = shortDescription.replaceAll("br2br", "<br />");
                    worklogBean.put("short_description", shortDescription);  //No I18N
                }
        }

        if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_TIMESHEET_ENABLED){
            if(event.getType().equals(EventType.DELETE)){
                WorklogBean oldBean = (WorklogBean) event.old_ro_beanobj;
                // The check runs only when the old bean is present. Throwing here aborts the
                // delete before it reaches the database, with error code 4002.
                if(oldBean != null && !WorklogUtil.getInstance().isAllowedToDeleteWorklog(oldBean.getId())){
                    LOGGER.log(Level.SEVERE, "Cannot delete worklog as its associated timesheet has been submitted or approved.");
                    throw new SDPAPIException("sdp.msp.worklog.delete.timesheet.submit", 4002); //No I18N
                }
            }
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        NavigationInfo navigationInfo = event.getNavigationInfo();
        String parentEntityName = navigationInfo.getParentEntity().getName();
        WorklogBean worklogBean = (WorklogBean) event.new_beanobj;
        if(event.getType().equals(EventType.ADD)){
            // Any entity derived from base_task counts as a task here, not just one entity name;
            // the parent task bean becomes the notification subject.
            if(navigationInfo.getParentEntity().isDescendantOf(Entity.getByName("base_task"))){
                ArrayList notifyTypes = new ArrayList();
                notifyTypes.add("Notify_Task_Worklog");
				EntityBeanObject taskEntityBeanObject = (EntityBeanObject) worklogBean.getParentObject(parentEntityName);
                triggerJobExecutor(taskEntityBeanObject, notifyTypes);

            }else if("request".equals(parentEntityName)){
                // Runs on both add and update, so ticking mark_first_response on an edit can also
                // set a missing responded time.
                updateRequestRespondedTime(navigationInfo, worklogBean);
                if(ServiceDeskUtil.isMSPOrSCP()){
			        WorkOrderUtil.getInstance().setLastUpdateTimeInDB(navigationInfo.getParentId(),WorkOrderUtil.WOAction.TECH_WORKLOG);
                }
                // Adding worklog to linked requests
							if (navigationInfo.getParentBean().optBoolean("has_linked_requests") && worklogBean.optBoolean("add_time_for_linked_requests")) {
                    // Linked requests are fetched only when the parent has links and the caller
                    // asked for the time to be copied; each linked request then gets its own add
                    // call through the API layer.
                    APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation("request", navigationInfo.getParentId(), "/requests/" + navigationInfo.getParentId() + "/_link_requests", EntityOperation.GET, null, APIContext.getAPIRequest().userId, "link_requests", null, true,true,false, false, null,false);
                    JSONObject[] linkedReqArr = (JSONObject[]) apiReq.result.er.getData();
                    for (int i = 0; i < linkedReqArr.length; i++) {
                        Long linkedReqID = linkedReqArr[i].getJSONObject("linked_request").getLong("id");
                        try{
                            HashMap forLinkedReq = new HashMap<>();
                            forLinkedReq.put("isFromLinkedRequest", true);
                            // The same bean is reused for every linked request, and only its
                            // request id is overwritten before each add. The isFromLinkedRequest
                            // flag marks these adds as copies coming from a linked request.
                            worklogBean.putOpt("request", new JSONObject().put("id",linkedReqID));
			                			  SDPAPIUtil.invokeAddAPI("request_worklog", "/requests/" + linkedReqID + "/worklogs", worklogBean, null, false, false, false, false, forLinkedReq, false,false);
                        }catch(SDPAPIException ex){
                            // A 4002 failure on one linked request is logged and skipped so the
                            // remaining links are still processed; any other API error stops the
                            // loop and propagates.
                            if(4002 == ex.getErrorCode()){
                                LOGGER.log(Level.INFO,"User not allowed to add worklog to request ID : {0}",linkedReqID);
                            }else{
                                throw ex;
                            }
                        }
                    }
                }
            }
        }else if(event.getType().equals(EventType.UPDATE)){
            if("request".equals(parentEntityName)){
                updateRequestRespondedTime(navigationInfo, worklogBean);
                if(ServiceDeskUtil.isMSPOrSCP()){
			        WorkOrderUtil.getInstance().setLastUpdateTimeInDB(navigationInfo.getParentId(),WorkOrderUtil.WOAction.TECH_WORKLOG);
                }
            }
        }

        //Timesheet: MSP part; update timecard also
        if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_TIMESHEET_ENABLED && "true".equals(TimesheetUtil.getInstance().getTimesheetConfigValue("is_enabled"))){

            // The old bean is null on adds and is only dereferenced in the update/delete branch
            // below.
            WorklogBean worklogOldBean = (WorklogBean) event.old_ro_beanobj;

            if(event.getType().equals(EventType.ADD)){
                //Link the new worklog to the technician's timesheet, if one exists for its start time
                Long startTime = worklogBean.getStartTimeValue();
                Long technicianId = worklogBean.getOwnerID();
                // A null id means the technician has no timesheet covering the worklog's start
                // time, so nothing is linked.
                Long techTimesheetId = TimesheetUtil.getInstance().getTechnicianTimesheetId(startTime, technicianId);
                if(techTimesheetId != null) {
                    TimesheetUtil.getInstance().handleAddWorklogForTimesheet(techTimesheetId, navigationInfo.getParentId(), parentEntityName);
                }
            }else if(event.getType().equals(EventType.UPDATE) || event.getType().equals(EventType.DELETE)){
                //update is after db event, and so the context has access to new value worklog bean
                DataObject dob = TimesheetUtil.getInstance().getWorklogTimesheetDo(worklogOldBean.getId());
                // On delete newTimespent stays null, but the delete test below short-circuits
                // before the equals comparison uses it.
                Long oldTimespent = worklogOldBean.getTimeSpentMilliSec();
                Long newTimespent = null;
                boolean isWorklogBillabilityChanged = false;
                if(event.getType().equals(EventType.UPDATE)){
                    isWorklogBillabilityChanged = getIsWorklogBillabilityChanged(worklogOldBean,worklogBean);
                    newTimespent = worklogBean.getTimeSpentMilliSec();
                }

                // The timecard is marked dirty only when a Timecard row exists and the worklog was
                // deleted, its billability flipped, or its time changed. For example, 3600000 ms
                // edited to 1800000 ms marks it dirty, while an edit that keeps 3600000 ms and
                // billability does not.
                if(dob.containsTable("Timecard")){
                    //Time spent is changed / worklog is deleted
                    if(event.getType().equals(EventType.DELETE) || isWorklogBillabilityChanged || !oldTimespent.equals(newTimespent)){
                        TimesheetUtil.getInstance().markTimeCardRowAsDirty(dob,null);
                    }
                }
            }
        }

    }

    /**
     * Acts only when the input asks to mark first response and the Request global config
     * Respondedtime_Through_WorkLog is "true" (case-insensitive). An existing responded_time is
     * never overwritten; a missing one is set to the current time via an update call on the parent
     * request.
     */
    private void updateRequestRespondedTime(NavigationInfo navigationInfo, WorklogBean inputJSON) throws Exception {
        if (inputJSON.optBoolean("mark_first_response") && GlobalConfigUtil.getInstance().getGlobalConfigValue("Respondedtime_Through_WorkLog", "Request").equalsIgnoreCase("true")) {
            JSONObject respondedTime = (JSONObject)((JSONObject) inputJSON.getParentObject("request")).opt("responded_time");
            if (respondedTime == null) {
                JSONObject inputData = new JSONObject();
                JSONObject dateValue = new JSONObject();
                dateValue.put("value", System.currentTimeMillis());
                inputData.put("responded_time", dateValue);
							  SDPAPIUtil.invokeAPICall("request", navigationInfo.getParentId(), EntityOperation.UPDATE, inputData, null, true, null);
            }
        }
    }

    private void triggerJobExecutor(EntityBeanObject eob, ArrayList notTypes){
        try{
            // With the scheduler running, the notification is queued as a one-time
            // TASK_NOTIFICATION_JOB carrying the task bean and notify types. Without it, the
            // notification is sent inline, but only if the task has an owner.
            if(JobScheduler.isJobSchedulerRunning()){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ENTITY_NAME", "Worklog");
                jsonObject.put("NOTIFY_FROM", "WorklogAPI");
                JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
                jobInputObjectStore.addObject("task_eob", eob);
                jobInputObjectStore.addObject("notTypes", notTypes);

                JobInput jobInput = new JobInput(jsonObject);
                JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.TASK_NOTIFICATION_JOB);
            }else{
                if(eob.get("owner") != null){
                    NotificationUtil.getInstance().sendNotification(eob, null, notTypes);
                }
            }
        }catch(Exception e){
            // Any failure while queuing or sending is printed and swallowed, so a notification
            // problem never fails the worklog save.
            e.printStackTrace();
        }
    }

    /**
     * Always false here, so by default only time-spent changes or deletes dirty the timecard;
     * being protected, it can be overridden to report billability changes.
     */
    protected boolean getIsWorklogBillabilityChanged(WorklogBean oldBean, WorklogBean newBean) throws Exception {
        return false;
    }
}
