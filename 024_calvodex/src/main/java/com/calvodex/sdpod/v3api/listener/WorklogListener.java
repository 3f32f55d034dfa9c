/*
 * Keeps worklog data and related records in step around each worklog add, update and delete.
 * Before the write, it derives a short description from the HTML description. On MSP/SCP setups
 * with timesheets enabled, it also refuses to delete a worklog that the timesheet check disallows.
 * After the write, it branches on the parent entity: task-like parents get a notification queued
 * or sent, while request parents get responded-time and last-update bookkeeping and, on add, an
 * optional copy of the worklog onto each linked request. Last, when timesheets are switched on,
 * added worklogs are registered with the owner's timesheet and changed or deleted ones mark the
 * timecard dirty.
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
    /**
     * Runs before the write. The new bean is read only on add and update, and the old read-only
     * bean only on delete.
     */
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        WorklogBean worklogBean = (WorklogBean)event.new_beanobj;
        if(event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE)){
            String description=worklogBean.optString("description");
            // An empty description leaves short_description unset.
            if(!"".equals(description)){
                // Line breaks are swapped for the marker "br2br" so they survive the HTML
                // stripping and are then restored as "<br />". For example, "a<br/>b" becomes
                // "abr2brb", which stays intact through the strip and ends as "a<br />b". The
                // pattern matches only the lowercase forms <br>, <br/> and <br />.
                String shortDescription =StringUtil.getInstance().getUnHTMLTrimmedString(description.replaceAll("<br\\s*/?>", "br2br"),0);
                shortDescription=shortDescription.replaceAll("br2br", "<br />");
                worklogBean.put("short_description", shortDescription);
            }
        }
        if (ServiceDeskUtil.isMSPOrSCP()) {
            if (ServiceDeskUtil.IS_TIMESHEET_ENABLED && event.getType().equals(EventType.DELETE)){
                WorklogBean oldBean = (WorklogBean) event.old_ro_beanobj;
                // With no old bean the check is skipped and the delete goes ahead. Throwing here
                // aborts the delete with error code 4002.
                if (oldBean != null && !WorklogUtil.getInstance().isAllowedToDeleteWorklog(oldBean.getId())) {
                    LOGGER.log(Level.SEVERE, "Cannot delete worklog as its associated timesheet has been submitted or approved.");
                    throw new SDPAPIException("sdp.msp.worklog.delete.timesheet.submit", 4002);
                }
            }
        }
        
    }
    /**
     * Runs after the write. For an add or update, the parent entity named in the navigation info
     * picks which follow-up work runs, and timesheet upkeep runs afterwards for add, update and
     * delete.
     */
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        NavigationInfo navigationInfo= event.getNavigationInfo();
        String parentEntityName=navigationInfo.getParentEntity().getName();
        WorklogBean worklogBean=(WorklogBean)event.new_beanobj;
        if(event.getType().equals(EventType.ADD)){
            // Any parent descending from base_task counts, not only base_task itself.
            if(navigationInfo.getParentEntity().isDescendantOf(Entity.getByName("base_task"))){
                ArrayList<String> notifyTypes = new ArrayList<>();
                notifyTypes.add("Notify_Task_Worklog");
                EntityBeanObject taskEntityBeanObject = (EntityBeanObject) worklogBean.getParentObject(parentEntityName);
                triggerJobExecutor(taskEntityBeanObject, notifyTypes);
            }else if("request".equals(parentEntityName)){
                updateRequestRespondedTime(navigationInfo,worklogBean);
                if (ServiceDeskUtil.isMSPOrSCP()) {
                    WorkOrderUtil.getInstance().setLastUpdateTimeInDB(navigationInfo.getParentId(), WorkOrderUtil.WOAction.TECH_WORKLOG);
                }
                // Copying to linked requests needs both the parent's has_linked_requests flag and
                // the worklog's own add_time_for_linked_requests flag.
                if (navigationInfo.getParentBean().optBoolean("has_linked_requests") && worklogBean.getBoolean("add_time_for_linked_requests")) {
                    APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation("request",
                            navigationInfo.getParentId(), "/requests/" + navigationInfo.getParentId() + "/_link_requests", EntityOperation.GET,
                            null, APIContext.getAPIRequest().userId, "link_requests", null, true, true, false, false, null, false);
                    JSONObject[] linkedReqArr = (JSONObject[]) apiReq.result.er.getData();
                    for (int i = 0; i < linkedReqArr.length; i++) {
                        Long linkedReqID = (linkedReqArr[i].getJSONObject("linked_request").getLong("id"));
                        try {
                            HashMap forLinkedReq = new HashMap();
                            forLinkedReq.put("isFromLinkedRequest", true);
                            // The same bean is reused for each linked request, with its "request"
                            // reference overwritten to point at the current one. The forLinkedReq
                            // map tells the nested add that it comes from a linked request.
                            worklogBean.putOpt("request", new JSONObject().put("id", linkedReqID));
                            SDPAPIUtil.invokeAddAPI("request_worklog", "/requests/" + linkedReqID + "/worklogs", worklogBean, null, false, false, false, false, forLinkedReq, false, false);
                        } catch (SDPAPIException ex) {
                            // Error 4002 is logged and skipped, so one request the user may not
                            // touch does not stop the rest. Any other error is rethrown and ends
                            // the loop, leaving earlier copies in place.
                            if (4002 == ex.getErrorCode()) {
                                LOGGER.log(Level.INFO, "User not allowed to add worklog to request ID : {0}", linkedReqID);
                            } else {
                                throw ex;
                            }
                        }
                    }
                }
            }        
        }else if (event.getType().equals(EventType.UPDATE)) {
            // Updates only do request bookkeeping; worklogs are not copied to linked requests on
            // update.
            if("request".equals(parentEntityName)){
             updateRequestRespondedTime(navigationInfo,worklogBean);
            if (ServiceDeskUtil.isMSPOrSCP() ) {
                WorkOrderUtil.getInstance().setLastUpdateTimeInDB(navigationInfo.getParentId(), WorkOrderUtil.WOAction.TECH_WORKLOG); 
            }
            }         
        }       
        if (ServiceDeskUtil.isMSPOrSCP()) {
            // Both the global timesheet flag and the timesheet config value "is_enabled" equal to
            // "true" are required.
            if (ServiceDeskUtil.IS_TIMESHEET_ENABLED && "true".equals(TimesheetUtil.getInstance().getTimesheetConfigValue("is_enabled"))) {
                WorklogBean worklogOldBean = (WorklogBean) event.old_ro_beanobj;
                if(event.getType().equals(EventType.ADD)){
                    Long startTime = worklogBean.getStartTimeValue();
                    Long technicianId = worklogBean.getOwnerID();
                    // The owner's timesheet is looked up by the worklog's start time. A null
                    // result means no timesheet covers it, so nothing is recorded.
                    Long techTimesheetId = TimesheetUtil.getInstance().getTechnicianTimesheetId(startTime, technicianId);
                    if (techTimesheetId != null) {
                        TimesheetUtil.getInstance().handleAddWorklogForTimesheet(techTimesheetId, navigationInfo.getParentId(), parentEntityName);
                    }               
                } else if (event.getType().equals(EventType.UPDATE) || event.getType().equals(EventType.DELETE)) {
                    DataObject dob = TimesheetUtil.getInstance().getWorklogTimesheetDo(worklogOldBean.getId());
                    Long oldTimespent = worklogOldBean.getTimeSpentMilliSec();
                    Long newTimespent = null;
                    boolean isWorklogBillabilityChanged =false;
                    if (event.getType().equals(EventType.UPDATE)) {
                        isWorklogBillabilityChanged = getIsWorklogBillabilityChanged(worklogOldBean,worklogBean); 
                        newTimespent =worklogBean.getTimeSpentMilliSec();
                    }
                    // On delete, newTimespent stays null, so the time check is always true and a
                    // timecard is marked whenever one exists. On update, the timecard is marked
                    // only if billability changed or the time differs. For example, 3600000 ms
                    // before and 5400000 ms after marks it, while equal values with unchanged
                    // billability do not.
                    if (dob.containsTable("Timecard") && (event.getType().equals(EventType.DELETE) || isWorklogBillabilityChanged || !(oldTimespent.equals(newTimespent)))) {
                        TimesheetUtil.getInstance().markTimeCardRowAsDirty(dob,null);
                    }	
                }	
            }		
        }			 		
    }
    /**
     * Sets the parent request's responded_time to the current time at most once. This needs the
     * worklog's mark_first_response flag, the global config Respondedtime_Through_WorkLog set to
     * true (case-insensitive), and a request with no responded_time yet.
     */
    private void updateRequestRespondedTime(NavigationInfo navigationInfo,WorklogBean inputJSON) throws Exception {
        if (inputJSON.optBoolean("mark_first_response") && GlobalConfigUtil.getInstance().getGlobalConfigValue("Respondedtime_Through_WorkLog", "Request").equalsIgnoreCase("true")) {
                JSONObject respondedTime = (JSONObject) ((JSONObject) inputJSON.getParentObject("request")).opt("responded_time");
                if (respondedTime == null) {
                    JSONObject inputData = new JSONObject();
                    JSONObject dateValue = new JSONObject();
                    dateValue.put("value", System.currentTimeMillis());
                    inputData.put("responded_time", dateValue);
                    SDPAPIUtil.invokeAPICall("request", navigationInfo.getParentId(), EntityOperation.UPDATE, inputData, null, true, null);
                }
            }	
        }
    /**
     * When the job scheduler runs, it queues a one-time task notification job carrying the task
     * bean and notify types. Otherwise it sends the notification right away, but only if the task
     * has an owner. Any exception is printed and swallowed, so a notification failure never fails
     * the worklog add.
     */
    private void triggerJobExecutor(EntityBeanObject eob, ArrayList<String> notTypes) {
        try {
           if (JobScheduler.isJobSchedulerRunning()) {
				JSONObject jsonObject= new JSONObject();
				jsonObject.put("ENTITY_NAME", "Worklog");
				jsonObject.put("NOTIFY_FROM", "WorklogAPI");
                JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
                jobInputObjectStore.addObject("task_eob", eob);
                jobInputObjectStore.addObject("notTypes", notTypes);
                JobInput jobInput = new JobInput(jsonObject);
                JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.TASK_NOTIFICATION_JOB);
           } else {
                	if (eob.get("owner") != null) {
                    	NotificationUtil.getInstance().sendNotification(eob, null, notTypes);
               	}
           }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Here this always reports no change, so on update only a change in time spent marks the
     * timecard dirty.
     */
    protected boolean getIsWorklogBillabilityChanged(WorklogBean oldBean,WorklogBean newBean)throws Exception {
        return false;
    }
}
