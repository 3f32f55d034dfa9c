/*
 * Runs workflow jobs from the job scheduler, choosing the work by the "job_type" field of the job
 * input JSON. Stage-removal jobs run at once. The other types run with the helpdesk thread-local
 * set from "HELPDESKID" and restored afterwards. Flow-builder jobs run one at a time per flow
 * instance through FlowSchedule rows: a schedule waits as IN_QUEUE while an older pending schedule
 * exists for the instance, and when it finishes it marks itself COMPLETED, moves a queued schedule
 * to NEXT_JOB, enqueues a one-time job for it and deletes its own row. Signal jobs run module
 * signals, and batched-action jobs pass an action array to the module's rule util.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.flow.FlowSchedulerData;
import com.calvodex.sdpod.v3api.workflow.signal.SignalCapsule;
import com.calvodex.sdpod.v3api.workflow.signal.SignalProcessor;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkflowJobExecutor extends SDPJobExecutorImpl {

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkflowJobExecutor.class.getSimpleName());

    public WorkflowJobExecutor(JobInfoObject jobInfoObject) {
        super(jobInfoObject);
        WF_LOGGER.logFine("WorkflowJobExecutor Constructor called with jobInfoObject: {0}", new Object[]{this.jobInfoObject});
    }

    /**
     * Reads the job input once as JSON, then sends it to one handler by job type; the elapsed time
     * is logged in the finally block, so it is logged even when a handler throws.
     */
    public void execute() throws Exception {
        WF_LOGGER.log(Level.INFO, "\n***************Inside {0}. Started processing job Id:: {1}***********",new Object[]{WorkflowJobExecutor.class.getSimpleName(), jobInfoObject.getJobId()});
        WF_LOGGER.logFine("jobInfoObject: {0}", new Object[]{jobInfoObject});
        long startTime = System.currentTimeMillis();
        JobInput jobInput = jobInfoObject.getJobInput();
        JobInputObjectStore jobInputObjectStore = jobInfoObject.getJobInputObjectStore();
        JSONObject jobInputJSONObject =  jobInput.toJSONObject();
        WF_LOGGER.logFine("execute:::jobInput: {0}",new Object[]{jobInput});
       
             // When the lookup yields null, the method logs and returns normally instead of
             // throwing, so such a job ends without reaching the failure path.
             WorkFlowRuleUtil.JOB_TYPES jobType = WorkFlowRuleUtil.JOB_TYPES.getValueForString(jobInputJSONObject.optString("job_type"));
            if(jobType == null) {
                WF_LOGGER.logSevere("WorkflowJobExecutor - Job type is null");
                return;
            }
            // Stage-removal jobs return before the helpdesk thread-local is touched, so they run
            // under whatever helpdesk the thread already has.
            if(jobType.equals(WorkFlowRuleUtil.JOB_TYPES.AFTER_STAGE_REMOVAL)){
                executeAfterStageRemovalJob(jobInputObjectStore, jobInputJSONObject);
                return;
            }

                // The previous helpdesk is saved so the finally block can put it back whether the
                // handler succeeds or throws.
                Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
                try {
            // isNull is true both for a missing key and for a JSON null; in either case the job
            // goes on under the thread's existing helpdesk.
            if(!jobInputJSONObject.isNull("HELPDESKID")) {
                        MDHThreadLocal.setHelpdeskId(jobInputJSONObject.getLong("HELPDESKID"));
                    } else {
                WF_LOGGER.logWarning("Helpdesk ID is not available in the job input JSON object");
                    }

            switch (jobType) {
                case FLOW_BUILDER:
                    executeFlowBuilderJob(jobInputJSONObject);
                    break;
                case SIGNAL:
                    executeSignalJob(jobInputJSONObject);
                    break;
                case BATCHED_ACTION:
                    String module = jobInputJSONObject.optString("EXECUTOR_MODULE");
                    JSONArray appliedWorkflowListArr = jobInputJSONObject.optJSONArray("appliedWorkFlowOperationList");
                    JSONArray actionsArray = jobInputJSONObject.optJSONArray("actions");
                    // A null or empty action array is only logged; the job still returns normally.
                    if (actionsArray != null && !actionsArray.isEmpty()) {
                        // When no rule util exists for the module, the Optional is empty and no
                        // action runs, with no log entry.
                        WorkFlowRuleUtil.getInstance(module).ifPresent(util -> {

                            WorkFlowExecutionIO workFlowExecutionIO = WorkFlowRuleUtil.getWorkFlowExecutionIOFromJobInput(jobInputJSONObject);
                            util.executeSequentialActionsBatch(workFlowExecutionIO, actionsArray, appliedWorkflowListArr);
                        });
                    } else {
                        WF_LOGGER.logSevere("WorkflowJobExecutor - Actions array is null/empty for module: {0}", new Object[]{module});
                    }
                    break;

                // Any other job type does nothing here.
                default:
                    break;
            }

        }
        catch(Exception e){
            // The exception is logged and rethrown, so the caller still sees the failure after the
            // helpdesk is restored.
            WF_LOGGER.logSevere("Exception in execute() in WorkflowJobExecutor {0}", new Object[]{e});
            throw e;
        }
        finally {
                    MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
            WF_LOGGER.log("Time taken to execute Workflow Job is : " + (System.currentTimeMillis() - startTime) + " ms");
                }
            }

    /**
     * Expects the object store to hold a map under "JOB_SCHEDULER_DATA" with a Long "workflow_id"
     * and a Map "REMOVED_STAGES". A missing map causes a NullPointerException, and values of other
     * types cause a ClassCastException.
     */
    private void executeAfterStageRemovalJob(JobInputObjectStore jobInputObjectStore, JSONObject jobInputJSONObject) throws Exception {
        String entityName = jobInputJSONObject.optString("entity");
        HashMap<String, Object> data = (HashMap<String, Object>) jobInputObjectStore.getObject("JOB_SCHEDULER_DATA");
        WorkflowUtil.getInstance(entityName).performOperationWhenStageRemoved((Long) data.get("workflow_id"), (Map) data.get("REMOVED_STAGES"));
    }

    protected void executeFlowBuilderJob(JSONObject jobInputJSONObject) throws Exception {
        // optLong yields 0 when the key is absent, and the lookup below then runs with that id.
        Long flowScheduleID = jobInputJSONObject.optLong("flow_schedule_id");
        WF_LOGGER.log(Level.INFO,"WorkflowJobExecutor Current Job schedule id: {0}", new Object[]{flowScheduleID});
        DataObject scheduleDO = getScheduledData(flowScheduleID);

        // If the schedule row is gone, the job is only logged and returns normally, so a row
        // already deleted by an earlier run is not run twice.
        if (scheduleDO.containsTable("FlowSchedule")) {
            Row scheduleRow = scheduleDO.getFirstRow("FlowSchedule");
            long currentScheduleID = scheduleRow.getLong("SCHEDULE_ID");
            long flowInstanceID = scheduleRow.getLong("FLOW_INSTANCE_ID");
            int scheduleStatusID = scheduleRow.getInt("RUNNING_STATUS");
            FlowSchedulerData.ScheduleStatus.getValueForId(scheduleStatusID);
            // Stops here while an older pending schedule exists for the same instance; that
            // schedule's job later moves this one on.
            if (!resolveParallelJobs(flowInstanceID, currentScheduleID)) {
                WF_LOGGER.log(Level.INFO,"WorkflowJobExecutor Job Queued. Schedule ID : {0}", new Object[]{currentScheduleID});
                updateFlowScheduleStatus(flowScheduleID, FlowSchedulerData.ScheduleStatus.IN_QUEUE);
                return;
            }
            // IN_PROGRESS counts as pending in the instance query, so schedules created for the
            // instance while this one runs see it as older and queue behind it.
            updateFlowScheduleStatus(flowScheduleID, FlowSchedulerData.ScheduleStatus.IN_PROGRESS);
            JSONObject flowScheduleInputJSON = new JSONObject(scheduleRow.getString("INPUTJSON"));
            // A failure is held so that the status update, the hand-off to the next schedule and
            // the row delete still happen before it is rethrown.
            Exception executionFailure = null;
            try {
                try {
                    executeFlowBuilderSchedule(flowScheduleInputJSON);
                } catch (Exception e) {
                    executionFailure = e;
                }
                // The status becomes COMPLETED even when the run failed, which also removes this
                // row from the pending query that follows.
                updateFlowScheduleStatus(flowScheduleID, FlowSchedulerData.ScheduleStatus.COMPLETED);
                DataObject nextScheduleDO = getPendingScheduledDataForInstanceID(flowInstanceID);
                if (nextScheduleDO.containsTable("FlowSchedule")) {
                    // Only an IN_QUEUE row is moved on; NEW rows belong to jobs that have not yet
                    // run and that check their own turn.
                    Row nextScheduleRow = nextScheduleDO.getRow("FlowSchedule", new Criteria(Column.getColumn("FlowSchedule", "RUNNING_STATUS"), FlowSchedulerData.ScheduleStatus.IN_QUEUE.getStatusID(), QueryConstants.EQUAL));
                    if (nextScheduleRow != null) {
                        long nextScheduleID = nextScheduleRow.getLong("SCHEDULE_ID");
                        updateFlowScheduleStatus(nextScheduleID, FlowSchedulerData.ScheduleStatus.NEXT_JOB);
                        WF_LOGGER.log(Level.INFO,"WorkflowJobExecutor Job scheduled as next job for schedule ID : {0}", new Object[]{nextScheduleID});
                        // The follow-up job input holds only the schedule id and type, with no
                        // HELPDESKID, so execute logs a warning and runs it under the thread's
                        // current helpdesk.
                        JSONObject nextJobJSON = new JSONObject().put("flow_schedule_id",nextScheduleID).put("job_type",WorkFlowRuleUtil.JOB_TYPES.FLOW_BUILDER.toString());
                        JobQueue.addOneTimeJobToQueue(new JobInput(nextJobJSON),new JobInputObjectStore(),JobExecutorEnum.WORKFLOW_JOB);
                    }
                }
                if (executionFailure != null) {
                    throw executionFailure;
                }
            } finally {
                // The row is deleted in finally, so it goes even if the hand-off or the run threw.
                DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("FlowSchedule","SCHEDULE_ID"), flowScheduleID, QueryConstants.EQUAL));
            }
        }else {
            WF_LOGGER.logSevere("WorkflowJobExecutor - FlowSchedule Row missing for flowScheduleID :{0}", new Object[]{flowScheduleID});
        }

    }

    /**
     * Returns false when any pending schedule of the instance has a smaller SCHEDULE_ID than the
     * current one. Example: pending ids 12 (IN_PROGRESS) and 15 (NEW); for current 15 the row 12
     * gives false, so 15 is queued, while for current 12 no smaller id exists and it runs. With at
     * most one pending row the check is skipped and the result is true. Age is judged by id, not
     * by the CREATED_ON order.
     */
    private boolean resolveParallelJobs(Long flowInstanceID, Long currentScheduleID) throws Exception {
        DataObject pendingSchedulesDO = getPendingScheduledDataForInstanceID(flowInstanceID);
        if (pendingSchedulesDO.containsTable("FlowSchedule") && pendingSchedulesDO.size("FlowSchedule") > 1) {
            Iterator<Row> scheduleRows = pendingSchedulesDO.getRows("FlowSchedule");
            while (scheduleRows.hasNext()) {
                Row scheduleRow = scheduleRows.next();
                long scheduleID = scheduleRow.getLong("SCHEDULE_ID");
                int scheduleStatusID = scheduleRow.getInt("RUNNING_STATUS");
                // The status is used only in the log line.
                FlowSchedulerData.ScheduleStatus scheduleStatus = FlowSchedulerData.ScheduleStatus.getValueForId(scheduleStatusID);
                if (scheduleID < currentScheduleID) {
                    WF_LOGGER.log(Level.INFO,"WorkflowJobExecutor Current ScheduleID: {0}", new Object[]{currentScheduleID});
                    WF_LOGGER.log(Level.INFO,"WorkflowJobExecutor Other schedule ID: {0} Schedule status {1}", new Object[]{scheduleID, scheduleStatus});
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Fetches the FlowSchedule row with the given SCHEDULE_ID; callers check containsTable to
     * detect that no row matched.
     */
    private DataObject getScheduledData(Long scheduleID) throws Exception {
        SelectQuery sql = new SelectQueryImpl(new Table("FlowSchedule"));
        sql.addSelectColumn(Column.getColumn("FlowSchedule", "SCHEDULE_ID"));
        sql.addSelectColumn(Column.getColumn("FlowSchedule", "FLOW_INSTANCE_ID"));
        sql.addSelectColumn(Column.getColumn("FlowSchedule", "RUNNING_STATUS"));
        sql.addSelectColumn(Column.getColumn("FlowSchedule", "UPDATEDTIME"));
        sql.addSelectColumn(Column.getColumn("FlowSchedule", "CREATED_ON"));
        sql.addSelectColumn(Column.getColumn("FlowSchedule", "INPUTJSON"));
        Criteria crit = new Criteria(Column.getColumn("FlowSchedule", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
        sql.setCriteria(crit);
        DataObject scheduleDO = DataAccessUtil.getInstance().get(sql);
        return scheduleDO;
    }

    /**
     * Returns the rows of the instance whose status is NEW, IN_QUEUE or IN_PROGRESS, sorted by
     * CREATED_ON ascending; COMPLETED and NEXT_JOB rows are left out.
     */
    private DataObject getPendingScheduledDataForInstanceID(Long flowInstanceID) throws Exception {
        SelectQuery sql = new SelectQueryImpl(new Table("FlowSchedule"));
        sql.addSelectColumn(Column.getColumn("FlowSchedule", "SCHEDULE_ID"));
        sql.addSelectColumn(Column.getColumn("FlowSchedule", "FLOW_INSTANCE_ID"));
        sql.addSelectColumn(Column.getColumn("FlowSchedule", "RUNNING_STATUS"));
        sql.addSelectColumn(Column.getColumn("FlowSchedule", "UPDATEDTIME"));
        sql.addSelectColumn(Column.getColumn("FlowSchedule", "CREATED_ON"));
        sql.addSelectColumn(Column.getColumn("FlowSchedule", "INPUTJSON"));
        Criteria crit = new Criteria(Column.getColumn("FlowSchedule", "FLOW_INSTANCE_ID"), flowInstanceID, QueryConstants.EQUAL);
        ArrayList<Integer> runningStatuses = new ArrayList<>();
        runningStatuses.add(FlowSchedulerData.ScheduleStatus.NEW.getStatusID());
        runningStatuses.add(FlowSchedulerData.ScheduleStatus.IN_QUEUE.getStatusID());
        runningStatuses.add(FlowSchedulerData.ScheduleStatus.IN_PROGRESS.getStatusID());
        crit = crit.and(new Criteria(Column.getColumn("FlowSchedule","RUNNING_STATUS"), runningStatuses.toArray(new Integer[0]), QueryConstants.IN));
        sql.setCriteria(crit);
        sql.addSortColumn(new SortColumn(Column.getColumn("FlowSchedule","CREATED_ON"), true));
        DataObject scheduleDO = DataAccessUtil.getInstance().get(sql);
        return scheduleDO;
    }

    /**
     * Sets the status and stamps UPDATEDTIME with the current time on the row matching the
     * schedule id.
     */
    private void updateFlowScheduleStatus(Long flowScheduleID, FlowSchedulerData.ScheduleStatus scheduleStatus) throws Exception {
        UpdateQueryImpl upSQL = new UpdateQueryImpl("FlowSchedule");
        Criteria c = new Criteria(Column.getColumn("FlowSchedule","SCHEDULE_ID"), flowScheduleID, QueryConstants.EQUAL);
        upSQL.setCriteria(c);
        upSQL.setUpdateColumn("RUNNING_STATUS", scheduleStatus.getStatusID());
        upSQL.setUpdateColumn("UPDATEDTIME", System.currentTimeMillis());
        DataAccessUtil.getInstance().update(upSQL);
    }

    private void executeFlowBuilderSchedule(JSONObject flowScheduleInputJSON) throws Exception {
        String entityName = flowScheduleInputJSON.optString("entity");
        // Without a flow-builder config for the entity the run is only logged and returns
        // normally, so the caller still marks the schedule COMPLETED.
        if (!WorkFlowConfig.getWorkflowConf(entityName, WorkFlowConfig.WorkFlowType.FLOW_BUILDER).isPresent()) {
            WF_LOGGER.logSevere("Workflow config not present for entity : " + entityName);
            return;
        }

        FlowSchedulerData flowSchedulerData = new FlowSchedulerData(flowScheduleInputJSON);
        Optional<WorkFlowOperationInfo> workFlowOperationInfo = Optional.empty();
        // The operation info is optional in the stored input; when it is absent or null an empty
        // Optional is passed on.
        if(!flowScheduleInputJSON.isNull("WORKFLOW_OPERATION_INFO")){
            workFlowOperationInfo = Optional.of(new WorkFlowOperationInfo(flowScheduleInputJSON.getJSONObject("WORKFLOW_OPERATION_INFO")));
        }

        FlowBuilderUtil.executeFlowBuilderScheduleData(entityName, flowSchedulerData, workFlowOperationInfo);

    }

    protected void executeSignalJob(JSONObject jobInputJSONObject) throws Exception {
        SignalCapsule signalCapsule = new SignalCapsule(jobInputJSONObject.optJSONObject("signal_capsule"));
        // Only MODULE subscribers are processed; any other subscriber type skips straight to the
        // delete.
        switch (signalCapsule.getSignalSubscription().getSubscriberType()) {
            case MODULE:
                SignalProcessor.executeModuleSignal(signalCapsule);
                break;
            default:
                break;
        }

        // The subscriber is deleted after processing, but not if executeModuleSignal throws.
        SignalProcessor.deleteSignalSubscriber(signalCapsule.getSignalSubscription());
    }

    @Override
    public void postExecuteOnSuccess() throws Exception {
        // The "retryFailedJob" entry is removed from the thread-local info before the superclass's
        // own success handling.
        MDHThreadLocal.removeAdditionalInfo("retryFailedJob");
        super.postExecuteOnSuccess();
    }

    @Override
    public void onJobExecutionFailure(Exception e) throws Exception {
        WF_LOGGER.logSevere("WorkflowJob Failure", e);
        // As on success, the "retryFailedJob" entry is removed before the superclass handles the
        // failure.
        MDHThreadLocal.removeAdditionalInfo("retryFailedJob");
        super.onJobExecutionFailure(e);
    }

    @Override
    public void onJobExecutionTimeOut(TimeoutException toe) throws Exception {
        // Logs the job id and the timeout trace, then passes the exception to the superclass.
        WF_LOGGER.logSevere("Error while executing workflow job - Job Id - {0}", new Object[]{jobInfoObject.getJobId()});
        WF_LOGGER.logSevere("TimeOutException Trace", toe);
        super.onJobExecutionTimeOut(toe);
    }

}
