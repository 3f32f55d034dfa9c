/*
 * Finds due timer schedules for one module and runs each one's workflow as a background job. The
 * static scheduler entry point selects TimerSchedule rows that are in queue, not trashed and whose
 * schedule time has passed. It marks them FETCHED, groups their IDs by entity and helpdesk, and
 * queues one TIMER_ACTION_JOB per group. Each job instance loads the entity once, then walks its
 * schedule IDs in order, marking each due, still-FETCHED schedule RUNNING before firing its
 * workflow. The current index, execution detail and workflow IO are kept in fields so failure and
 * timeout handling can mark the right schedule FAILED or TIMED_OUT and requeue the rest.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListenerUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.TimerActionConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.signal.SignalCapsule;
import com.calvodex.sdpod.v3api.workflow.signal.SignalProcessor;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Triple;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance handles the schedule IDs of one entity in one helpdesk, while the static method
 * creates those instances' inputs.
 */
public class TimerActionJobExecutor extends SDPJobExecutorImpl {

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(TimerActionJobExecutor.class.getSimpleName());

    /**
     * Keys of the job input JSON that the scheduler writes and the constructor and the failure
     * handler read back.
     */
    private static final String ENTITY_ID = "ENTITY_ID";
    private static final String MODULE_ID = "MODULE_ID";
    private static final String HELPDESKID = "HELPDESKID";
    private static final String SCHEDULEIDS = "SCHEDULEIDS";
    /**
     * Keys of the small module descriptor JSON that forms the middle of each grouping key.
     */
    private static final String NAME = "name";
    private static final String MODULE = "module";
    private static final String ID = "id";

    /**
     * Dedicated logger for the scheduling and execution trace, kept apart from the workflow
     * logger.
     */
    private static Logger timerLogger = Logger.getLogger("TimerScheduleLogger");
    /**
     * Defaults that the static block below may override from global configuration; they are read
     * once per class load.
     */
    private static Boolean pauseAllTimers=false;
    private static int fetch_limit=10000;
    private static int scheduleTimeoutInSeconds=180;
    
    static{	
    	// Reads a single GlobalConfig row (category Timer, parameter TimerConfig) whose PARAMVALUE
    	// is a JSON object holding all three settings. getBoolean and getInt throw when a key is
    	// missing, so a partly filled object keeps the defaults for the key that failed and for
    	// every key after it. Any error is only logged and the class still loads with whatever
    	// values were set.
    	try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("GlobalConfig"));
			selectQuery.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Timer",QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"TimerConfig",QueryConstants.EQUAL)));
			DataObject configDO = MDHSettings.getInstance().getAllHelpdeskData(selectQuery);
			if (configDO != null && configDO.containsTable("GlobalConfig")) {
				Row configRow = configDO.getRow("GlobalConfig");
				if (configRow != null) {
					JSONObject configObject = new JSONObject(configRow.getString("PARAMVALUE"));
					pauseAllTimers= configObject.getBoolean("pauseAllTimers");
					fetch_limit= configObject.getInt("fetch_limit");
					scheduleTimeoutInSeconds=configObject.getInt("scheduleTimeoutInSeconds");
				}
			}
		} catch (Exception e) {
			timerLogger.log(Level.SEVERE,"Error during TimerActionJobExecutor Initialization",e);
			e.printStackTrace();
		}
	}
    

    /**
     * Filled from the job input; the scheduler writes these values, and the failure handler reuses
     * the same input to requeue the leftover IDs.
     */
    private final Long entityID;
    private final Long moduleID;
    private final Long helpdeskID;
    private final JSONArray scheduleIDArray;
    private final String moduleName;
    /**
     * Per-run state written by execute and read by handleException after a failure, so it must
     * describe the schedule that was running when the job stopped.
     */
    private TimerActionConfig timerActionConfig;
    /**
     * Index into scheduleIDArray of the schedule being executed; it only advances after a schedule
     * finishes, so on an exception it still points at the failing one.
     */
    private int currentExecutedScheduleIndex;
    private TimerActionDispatcher.TimerExecutionDetail currentTimerExecutionDetail;

    private WorkFlowExecutionIO currentWorkFlowExecutionIO;

    /**
     * Rebuilds the state from the JSON written by executeScheduledTimers. optLong yields 0 and
     * optJSONArray yields null for an absent key, whereas getString throws when the module name is
     * missing, so the job cannot be built without it. The job timeout comes from the configured
     * static value.
     */
    public TimerActionJobExecutor(JobInfoObject jobInfoObject) throws Exception {
        super(jobInfoObject);
        JSONObject inputJSON = jobInfoObject.getJobInput().toJSONObject();
        this.entityID = inputJSON.optLong(ENTITY_ID);
        this.helpdeskID = inputJSON.optLong(HELPDESKID);
        this.moduleID=inputJSON.optLong(MODULE_ID);
        this.scheduleIDArray = inputJSON.optJSONArray(SCHEDULEIDS);
        moduleName = inputJSON.getString(MODULE);
        this.setTimeOutInMilliSeconds(scheduleTimeoutInSeconds);
    }

    /**
     * Does nothing unless the module has both a timer action config and a workflow rule helper.
     * All schedules are fetched across helpdesks in one query, then split into per-entity jobs, so
     * a single run does not execute any workflow itself.
     */
    public static void executeScheduledTimers(String moduleName,Long moduleID) {
        Long startTime = System.currentTimeMillis();
        timerLogger.log(Level.FINE, "Inside executeScheduledTimers. " + " Module : {0}", moduleName);
        WF_LOGGER.logFine("Inside executeScheduledTimers. Check TimerScheduleLogs for further details. " + " Module : {0}", new Object[]{moduleName});
        try {
            if (WorkFlowConfig.ActionConfig.getActionConf(moduleName, WorkFlowConfig.ActionType.TIMER).isPresent() && WorkFlowRuleUtil.getInstance(moduleName).isPresent()) {
                // The pause flag is checked only after the config checks, and no rows are touched
                // while timers are paused.
                if (pauseAllTimers) {
                    timerLogger.log(Level.INFO, "Timer Execution has been Paused");
                    return;
                }
                TimerActionConfig timerConfig = (TimerActionConfig) WorkFlowConfig.ActionConfig.getActionConf(moduleName, WorkFlowConfig.ActionType.TIMER).get();
                String entityTimerScheduleTable = timerConfig.getTableForTimerScheduleMapping();
                SelectQuery timerScheduleSelectQuery = WorkFlowRuleUtil.getInstance(moduleName).get().getTimerScheduleBaseQuery();

                // Due means SCHEDULE_TIME at or before now. Only IN_QUEUE rows are taken, so rows
                // already FETCHED or RUNNING from an earlier run are not picked twice.
                Criteria scheduleCrit = new Criteria(Column.getColumn("TimerSchedule", "SCHEDULE_TIME"), System.currentTimeMillis(), QueryConstants.LESS_EQUAL);
                scheduleCrit = scheduleCrit.and(new Criteria(Column.getColumn("TimerSchedule", "IS_ENTITY_TRASHED"), false, QueryConstants.EQUAL));
                Criteria runningStatusCrit = new Criteria(Column.getColumn("TimerSchedule", "RUNNING_STATUS"), TimerActionDispatcher.ScheduleRunningStatus.IN_QUEUE.getRunningStatusId(), QueryConstants.EQUAL);
                scheduleCrit = scheduleCrit.and(runningStatusCrit);

                // The base query's own criteria, which bring in the entity mapping table, are kept
                // in front and the due-schedule conditions are ANDed onto them.
                if (timerScheduleSelectQuery.getCriteria() != null) {
                    scheduleCrit = timerScheduleSelectQuery.getCriteria().and(scheduleCrit);
                }
                //Adding Criteria to Fetch Schedules in particular Modules
                Criteria moduleCriteria = new Criteria(Column.getColumn("TimerSchedule", MODULE_ID), moduleID, QueryConstants.EQUAL);
                scheduleCrit = scheduleCrit.and(moduleCriteria);
                timerScheduleSelectQuery.setCriteria(scheduleCrit);

                //To prioritize Oldest Job
                timerScheduleSelectQuery.addSortColumn(new SortColumn(Column.getColumn("TimerSchedule", "SCHEDULE_TIME"), Boolean.TRUE));
                // The second sort key makes schedules due at the same instant come out grouped by
                // entity.
                timerScheduleSelectQuery.addSortColumn(new SortColumn(Column.getColumn(entityTimerScheduleTable, timerConfig.getEntityColumnForTimerScheduleMapping()), Boolean.TRUE));

                // Caps one run at fetch_limit rows, 10000 by default; later rows stay IN_QUEUE and
                // are picked up on a following run.
                timerScheduleSelectQuery.setRange(new Range(1, fetch_limit));

                DataObject timerSchedulerDO = MDHSettings.getInstance().getAllHelpdeskData(timerScheduleSelectQuery);
                if (timerSchedulerDO != null && timerSchedulerDO.containsTable("TimerSchedule")) {
                    // LinkedHashMap keeps insertion order, so jobs are queued in the order each
                    // entity first appears in the sorted result, which is its oldest due schedule.
                    LinkedHashMap<Triple<Long, JSONObject, Long>, JSONArray> scheduleMap = new LinkedHashMap<>();
                    Iterator iter = timerSchedulerDO.getRows("TimerSchedule");
                    timerLogger.log(Level.INFO, "timerScheduleDOSize - {0}", timerSchedulerDO.size("TimerSchedule"));
                    List<Long> scheduleIDList = new ArrayList<>();
                    // Shared instance so that schedules of the same entity map to the same key
                    JSONObject moduleInfo = new JSONObject().put(ID, moduleID).put(NAME, moduleName);
                    while (iter.hasNext()) {

                        Row timerScheduleRow = (Row) iter.next();
                        Long scheduleID = timerScheduleRow.getLong("SCHEDULE_ID");

                        // The entity's scheduled_timers field names the mapping-table column
                        // holding schedule IDs, which is used to find the entity row joined to
                        // this schedule.
                        Field scheduleTimerField = EntityFields.getFieldByName(Entity.getByName(moduleName), "scheduled_timers");
                        Row entityRow = timerSchedulerDO.getRow(entityTimerScheduleTable, new Criteria(Column.getColumn(entityTimerScheduleTable, scheduleTimerField.getColumnName()), scheduleID, QueryConstants.EQUAL));
                        Long entityID = entityRow.getLong(timerConfig.getEntityColumnForTimerScheduleMapping());
                        Long helpdeskID = timerScheduleRow.getLong(HELPDESKID);

                        // Triple equality compares its three parts with equals. A JSONObject
                        // compares by identity, so grouping only works because every key reuses
                        // the single moduleInfo instance. For example, schedules 5 and 9 of entity
                        // 42 in helpdesk 1 end up in one array [5, 9].
                        JSONArray scheduleIDs = scheduleMap.get(Triple.of(entityID, moduleInfo, helpdeskID));
                        if (scheduleIDs == null) {
                            scheduleIDs = new JSONArray();
                            scheduleMap.put(Triple.of(entityID, moduleInfo, helpdeskID), scheduleIDs);
                        }
                        scheduleIDs.put(scheduleID);
                        scheduleIDList.add(scheduleID);
                    }
                    // Marks every fetched ID as FETCHED with the current time as execution start.
                    // The IN_QUEUE condition acts as a guard, so only rows still in queue change
                    // status. If this update fails, the exception reaches the outer catch before
                    // any job is queued.
                    updateScheduleStatus(scheduleIDList.toArray(), TimerActionDispatcher.ScheduleRunningStatus.FETCHED, System.currentTimeMillis(), new Criteria(Column.getColumn("TimerSchedule", "RUNNING_STATUS"), TimerActionDispatcher.ScheduleRunningStatus.IN_QUEUE.getRunningStatusId(), QueryConstants.EQUAL));
                    // One job per entity and helpdesk; a failure to queue one job is logged and
                    // the loop moves on to the next group. The IDs of a group that failed to queue
                    // are not reset here and stay FETCHED.
                    scheduleMap.forEach((Triple<Long, JSONObject, Long> triple, JSONArray timerScheduleIDs) -> {
                        try {
                            timerLogger.log(Level.INFO, "Trying to schedule timers for entityID : {0}",triple.getLeft());
                            // The input layout must match what the constructor reads back with the
                            // same keys.
                            JSONObject inputJSON = new JSONObject();
                            inputJSON.put(ENTITY_ID, triple.getLeft());
                            JSONObject module = triple.getMiddle();
                            inputJSON.put(MODULE_ID, module.getLong(ID));
                            inputJSON.put(HELPDESKID, triple.getRight());
                            inputJSON.put(SCHEDULEIDS, timerScheduleIDs);
                            inputJSON.put(MODULE, module.getString(NAME));

                            JobInput jobInput = new JobInput(inputJSON);
                            JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
                            JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.TIMER_ACTION_JOB);
                        } catch (Exception e) {
                            timerLogger.log(Level.SEVERE, "Exception when scheduling Timer Job in Job Queue for Entity : {0}. Exception: {1}", new Object[]{triple.getLeft(), e});
                        }
                    });
                } else {
                    timerLogger.log(Level.FINE, "No rows fetched while fetching from TimerSchedule table where scheduled time < current time. Exiting TimerScheduleTask.");
                }
            }
        } catch (Exception e) {
            timerLogger.log(Level.SEVERE, "Exception in schedule Timers: {0}", new Object[]{e});
        }
        timerLogger.log(Level.INFO, "Scheduled Timers Execution Ended for "+ " Module : {0} . Queuing Time Taken : {1} ms", new Object[]{moduleName,(System.currentTimeMillis()-startTime)});
    }

    /**
     * Sets RUNNING_STATUS for every listed ID in one update across helpdesks. A non-null
     * scheduleTime also overwrites EXECUTION_START_TIME. The optional criteria works as a
     * compare-and-set guard: rows whose current status differs are left unchanged. Errors are
     * logged and rethrown to the caller.
     */
    private static void updateScheduleStatus(Object[] scheduleIDs, TimerActionDispatcher.ScheduleRunningStatus runningStatus, Long scheduleTime, Criteria upCriteria) throws Exception {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("TimerSchedule");
            updateQuery.setUpdateColumn("RUNNING_STATUS", runningStatus.getRunningStatusId());
            if (scheduleTime != null) {
                updateQuery.setUpdateColumn("EXECUTION_START_TIME", scheduleTime);
            }
            Criteria updateCriteria = new Criteria(Column.getColumn("TimerSchedule", "SCHEDULE_ID"), scheduleIDs, QueryConstants.IN);
            if (upCriteria != null) {
                updateCriteria = updateCriteria.and(upCriteria);
            }
            updateQuery.setCriteria(updateCriteria);
            MDHSettings.getInstance().updateAllHelpdeskData(updateQuery);
        } catch (Exception e) {
            timerLogger.log(Level.SEVERE, "Exception while updating Running Status in TimerSchedule for List : {0} {1}", new Object[]{scheduleIDs, e});
            throw e;
        }
    }

    @Override
    public void execute() throws Exception {
        try {
            Long startTime = System.currentTimeMillis();

            // Binds the helpdesk to the thread for all data and API access below; the outer
            // finally always removes it, including on early return.
            MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
            timerLogger.log(Level.INFO, "TimerAction Execute called for Module :  {0} . Entity ID :  {1} . For Schedule ID's : {2}", new Object[]{moduleName,entityID, scheduleIDArray.toString()});
            Optional<WorkFlowConfig.ActionConfig> actionConfig = WorkFlowConfig.ActionConfig.getActionConf(moduleName, WorkFlowConfig.ActionType.TIMER);
            if (!actionConfig.isPresent()) {
                timerLogger.log(Level.WARNING, "Timer WorkFlow Action Config has not been initialized skipping this Schedule for Now");
                // With no timer config the job does nothing, and all its IDs go back to IN_QUEUE
                // without a status guard so a later scheduler run fetches them again.
                updateScheduleStatus(scheduleIDArray.toList().toArray(), TimerActionDispatcher.ScheduleRunningStatus.IN_QUEUE, null, null);
                return;
            }
            timerActionConfig = (TimerActionConfig) actionConfig.get();
            Entity entity = Entity.getByName(moduleName);
            // Reads the entity once through the internal GET API as the system user; every
            // schedule in this job then shares the resulting holder.
            InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(entity, entityID).setUserId(ServiceDeskUtil.getInstance().getSystemUser()).buildAndInvoke();

            if (result != null && result.isAPICallSuccessfull()) {
            	EntityBeanObject bean = (EntityBeanObject) result.getOutputData();
            	// The clone gives the holder an old and a new copy that start equal. The holder
            	// class comes from the timer config and is built reflectively through its (Entity,
            	// JSONObject, JSONObject) constructor.
            	EntityBeanObject oldBean = (EntityBeanObject) bean.clone();
                EntityDOHolder entityDOHolder = timerActionConfig.getEntityHolderClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(entity, oldBean, bean);

		       /*
		       *	FireUp the schedules and if the time taken for a single schedule exceeds one minute, then
		       *	a system log entry is written to help debug the timer rule.
		       */
                currentExecutedScheduleIndex = 0;
                while (currentExecutedScheduleIndex < scheduleIDArray.length()) {
                    Long individualTimerStart = System.currentTimeMillis();
                    // Cleared first so the timing log and failure handling never report the
                    // previous schedule's details if this one fails before its detail is built.
                    currentTimerExecutionDetail = null;
                    try {
                        // The row is read again by ID rather than taken from the scheduler's
                        // query, so executeIndividualTimerAction sees the current status and
                        // schedule time. A missing row is skipped without error.
                        DataObject scheduleDO = DataAccessUtil.getInstance().get("TimerSchedule", new Criteria(Column.getColumn("TimerSchedule", "SCHEDULE_ID"), scheduleIDArray.getLong(currentExecutedScheduleIndex), QueryConstants.EQUAL));
                        Row timerScheduleRow = scheduleDO.getRow("TimerSchedule");
                        if (timerScheduleRow != null) {
                            currentTimerExecutionDetail = new TimerActionDispatcher.TimerExecutionDetail(moduleName).setScheduleDetails(timerScheduleRow).setExecuteStageAsType();
                            WF_LOGGER.log(Level.FINE, "executeIndividualTimerAction starts for Timer Schedule ID : {0}. For entity ID : {1}. Module : {2}", new Object[]{currentTimerExecutionDetail.getTimerScheduleID(), entityID, moduleName});
                            executeIndividualTimerAction(timerScheduleRow, currentTimerExecutionDetail, entityDOHolder);
                        }
                    } catch (Exception e) {
                        timerLogger.log(Level.SEVERE, "Exception during Timer Schedule Execution Schedule ID : {0}. For entity ID : {1}", new Object[]{scheduleIDArray.getLong(currentExecutedScheduleIndex), entityID});
                        // Rethrowing stops the loop, so the later schedules of this job are not
                        // run here. The index is not advanced, and the failure handler relies on
                        // that to mark this schedule and requeue the ones after it.
                        throw e;
                    } finally {
                        Long diffTime = System.currentTimeMillis() - individualTimerStart;
                        timerLogger.log(Level.INFO, "executeIndividualTimerAction End for Timer Schedule ID : {0} For entity ID : {1}. Individual Timer Time Taken - {2} ms", new Object[]{scheduleIDArray.getLong(currentExecutedScheduleIndex), entityID, diffTime});
                        // Only a run longer than 60000 ms that got as far as building an execution
                        // detail is written to the system log. For example, a 75000 ms run records
                        // the module, entity, schedule, timer and the time taken, with the timer
                        // name HTML-encoded.
                        if (diffTime > 60000 && currentTimerExecutionDetail != null) {
                            String sysLogMsg = "Timer Schedule Execution time exceeded One minute for Module : " + moduleName + ". Entity ID : " + entityID + ". Schedule ID : " + currentTimerExecutionDetail.getTimerScheduleID();
                            if (currentTimerExecutionDetail.getTimerActionData() != null) {
                                TimerActionDispatcher.TimerActionData timerActionData = currentTimerExecutionDetail.getTimerActionData();
                                sysLogMsg += " .Timer ID : " + timerActionData.getTimerID() + ". Timer Name : " + XSSEncoder.getInstance().encodeHTML(timerActionData.getName());
                            }
                            sysLogMsg += ". Time Taken - " + diffTime + " ms. Kindly check the respective Timer Action Rule for long running scripts or actions.";
                            ServiceDeskUtil.getInstance().populateSystemLog(currentTimerExecutionDetail.getBaseEntityName(), "", sysLogMsg, "", 3, 2);
                        }
                    }
                    // The job's total elapsed time is checked after each schedule against
                    // scheduleTimeoutInSeconds, 180 by default, giving 180000 ms. Example: with
                    // five IDs and the limit passed after index 1, subList(2, 5) resets the last
                    // three to IN_QUEUE, but only those still FETCHED. The job then returns
                    // normally even when nothing remains.
                    if (System.currentTimeMillis() - startTime > scheduleTimeoutInSeconds * 1000) {
                        List<Object> remainingIDs = scheduleIDArray.toList().subList(currentExecutedScheduleIndex + 1, scheduleIDArray.length());
                        if (!remainingIDs.isEmpty()) {
                            updateScheduleStatus(remainingIDs.toArray(), TimerActionDispatcher.ScheduleRunningStatus.IN_QUEUE, null, new Criteria(Column.getColumn("TimerSchedule", "RUNNING_STATUS"), TimerActionDispatcher.ScheduleRunningStatus.FETCHED.getRunningStatusId(), QueryConstants.EQUAL));
                        }
                        return;
                    }
                    currentExecutedScheduleIndex++;
                }
                timerLogger.log(Level.INFO, "Time Taken to Exit Timer Execution for Module : {0}. EntityID : {1} is {2}", new Object[]{moduleName, entityID, (System.currentTimeMillis() - startTime)});
            } else {
                // A failed entity read is raised as an exception so the failure path runs with the
                // index still at 0.
                throw new WorkFlowException("Cannot obtain entity details for entity ID : " + entityID + " module : " + moduleName);
            }
        } catch (Exception e) {
            // The exception is logged to both loggers and rethrown, so it leaves execute for the
            // job framework to handle.
            timerLogger.log(Level.SEVERE, " Exception during Timer Execution for Module : {0}. Entity ID : {1} {2}", new Object[]{moduleName, entityID, e});
            WF_LOGGER.log(Level.SEVERE, " Exception during Timer Execution for Module : {0}. Entity ID : {1} {2}", new Object[]{moduleName, entityID, e});
            throw e;
        } finally {
            MDHThreadLocal.removeHelpdesk();
        }
    }

    /**
     * Runs one schedule's workflow against the shared entity holder. It does nothing when the
     * timer config or rule helper has gone missing, and it creates a fresh workflow IO for each
     * schedule so state does not carry over.
     */
    private void executeIndividualTimerAction(Row timerScheduleRow, TimerActionDispatcher.TimerExecutionDetail timerExecutionDetail, EntityDOHolder entityDOHolder) throws Exception {
        if (WorkFlowConfig.ActionConfig.getActionConf(moduleName, WorkFlowConfig.ActionType.TIMER).isPresent() && WorkFlowRuleUtil.getInstance(moduleName).isPresent()) {
            currentWorkFlowExecutionIO = new WorkFlowExecutionIO(timerExecutionDetail.getBaseEntityName(), WorkFlowConfig.WorkFlowInvocationType.POST_DB, entityDOHolder, timerActionConfig);
            try {
                TimerActionDispatcher.ScheduleRunningStatus runningStatus = TimerActionDispatcher.ScheduleRunningStatus.getValueForId(timerScheduleRow.getInt("RUNNING_STATUS"));
                Long scheduledTime = timerScheduleRow.getLong("SCHEDULE_TIME");
                // Runs only if the fresh row is still FETCHED and strictly past its schedule time.
                // A schedule that another job already moved to RUNNING, or that was rescheduled
                // into the future since fetching, is logged and skipped.
                if (TimerActionDispatcher.ScheduleRunningStatus.FETCHED == runningStatus && scheduledTime < System.currentTimeMillis()) {
                    Long scheduleID = timerScheduleRow.getLong("SCHEDULE_ID");
                    timerLogger.log(Level.INFO, "executing timer for entityID : {0}. Schedule ID : {1}. Timer id : {2}. Stage ID :{3}", new Object[]{entityID, scheduleID, timerScheduleRow.get("TIMER_ID"), timerScheduleRow.get("STAGE_ID")});
                    WF_LOGGER.log(Level.INFO, "executing timer for entityID : {0}. Schedule ID : {1}. Timer id : {2}. Stage ID :{3}", new Object[]{entityID, scheduleID, timerScheduleRow.get("TIMER_ID"), timerScheduleRow.get("STAGE_ID")});
                    // Marked RUNNING with a new start time before any workflow code runs. The
                    // failure handler's RUNNING guard depends on this to decide which schedule it
                    // may mark FAILED or TIMED_OUT.
                    updateScheduleStatus(new Long[]{scheduleID}, TimerActionDispatcher.ScheduleRunningStatus.RUNNING, System.currentTimeMillis(), null);

                    // The run is presented to the workflow engine as an UPDATE of this entity by
                    // the system user. The workflow type comes from the schedule row, history is
                    // persisted, and all spawned jobs run in this thread.
                    currentWorkFlowExecutionIO.baseEntityName = moduleName;
                    currentWorkFlowExecutionIO.entityID = entityID;
                    currentWorkFlowExecutionIO.entityOperation = EntityOperation.UPDATE;
                    currentWorkFlowExecutionIO.workFlowInvokerUserID = ServiceDeskUtil.getInstance().getSystemUser();
                    currentWorkFlowExecutionIO.workFlowType = WorkFlowConfig.WorkFlowType.getValueForId(timerScheduleRow.getInt("WORKFLOW_TYPE"));
                    currentWorkFlowExecutionIO.persistHistory = true;
                    currentWorkFlowExecutionIO.executeAllJobsInSameThread = Boolean.TRUE;

                    // The history class is optional; when it is absent nothing is accumulated and
                    // no history is persisted after firing.
                    Class<WorkFlowHistory> workFlowHistoryClass = timerActionConfig.getWorkFlowHistoryClass();
                    WorkFlowHistory wfHistoryObj = null;
                    if (workFlowHistoryClass != null) {
                        wfHistoryObj = workFlowHistoryClass.newInstance();
                        currentWorkFlowExecutionIO.setWorkFlowHistory(wfHistoryObj);
                    }
                    boolean isAPIRequestCreated = false;
                    try {
                        // Pushes a new API request for the entity onto APIContext. The returned
                        // flag records whether a push happened, so the finally below only pops a
                        // request this method pushed and the context stays balanced.
                        isAPIRequestCreated = WorkFlowRuleUtil.getInstance(moduleName).get().createAndPushNewAPIRequestToAPIContext(entityDOHolder.getEntity(), entityDOHolder.getNewEntityObject());
                        if (timerScheduleRow != null) {
                            // INPUTJSON is optional. When present it carries the operation stack
                            // and extra workflow info saved when the timer was scheduled, and they
                            // are restored before firing.
                            String additionalInfoString = timerScheduleRow.getString("INPUTJSON");
                            if (additionalInfoString != null && !additionalInfoString.isEmpty()) {
                                JSONObject additionalInfo = new JSONObject(additionalInfoString);
                                constructWorkFlowOperationInfo(additionalInfo, timerExecutionDetail);
                            }
                        }

                        timerExecutionDetail.fire(currentWorkFlowExecutionIO);
                        if (wfHistoryObj != null) {
                            wfHistoryObj.persistAccumulatedHistoryEntries(currentWorkFlowExecutionIO);
                        }

                        // Signals generated while the workflow ran are read from the entity's API
                        // request. They are then registered again on a separate request for the
                        // scheduled_timer entity whose ID is this schedule ID, and processed as an
                        // event of that entity.
                        APIRequest apiRequest = APIContext.getAPIRequest();
                        Optional<List<SignalCapsule>> signals = SignalProcessor.getGeneratedSignals(apiRequest);
                        if (signals.isPresent()) {
                            boolean isTimerAPIRequestCreated = false;
                            try {
                                Entity scheduledTimerEntity = Entity.getByName("scheduled_timer");
                                EntityBeanObject entityBeanObject = EntityBeanObject.getNewBeanObject(scheduledTimerEntity);
                                entityBeanObject.setId(scheduleID);
                                isTimerAPIRequestCreated = WorkFlowRuleUtil.getInstance(moduleName).get().createAndPushNewAPIRequestToAPIContext(scheduledTimerEntity, entityBeanObject);
                                signals.get().forEach(signal -> SignalProcessor.registerGeneratedSignal(APIContext.getAPIRequest(), signal));

                                EntityEvent evt = EntityListenerUtil.getEntityEvent(APIContext.getAPIRequest(), null, entityBeanObject, null, null);
                                SignalProcessor.processEvent(evt);
                            } finally {
                                if (isTimerAPIRequestCreated) {
                                    APIContext.removeAPIRequest();
                                }
                            }
                        }
                    } finally {
                        if (isAPIRequestCreated) {
                            APIContext.removeAPIRequest();
                        }
                    }
                } else {
                    timerLogger.log(Level.INFO, "Skipping Timer Execution for Schedule : {0}  entityID : {1}. Running Status : {2}. Scheduled Time : {3}", new Object[]{timerExecutionDetail.getTimerScheduleID(), entityID, runningStatus, scheduledTime});
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The exception is printed and rethrown unchanged, so execute's loop stops at this
                // schedule.
                throw e;
            }
        }
    }

    /**
     * Builds the operation info for the workflow IO as an UPDATE of this entity under the base
     * entity name. The stored operation stack is read as a string and parsed into a JSONArray.
     * workFlowAdditionalInfo is null when absent, and org.json's put with a null value leaves the
     * key out.
     */
    private void constructWorkFlowOperationInfo(JSONObject additionalInfo, TimerActionDispatcher.TimerExecutionDetail timerExecutionDetail) throws Exception {
        JSONObject inputJSON = new JSONObject();
        inputJSON.put("entityID", entityID);
        inputJSON.put("entityName", timerExecutionDetail.getBaseEntityName());
        inputJSON.put("apiEntityOperation", EntityOperation.UPDATE.name());

        if (!additionalInfo.isNull("onGoingWorkFlowOperationStack")) {
            inputJSON.put("onGoingWorkFlowOperationStack", new JSONArray(additionalInfo.optString("onGoingWorkFlowOperationStack")));
        }
        inputJSON.put("workFlowAdditionalInfo", additionalInfo.optJSONObject("workFlowAdditionalInfo"));
        currentWorkFlowExecutionIO.setWorkFlowOperationInfo(new WorkFlowOperationInfo(inputJSON));
    }

    @Override
    public void onJobExecutionFailure(Exception e) throws Exception {
        handleException(e);
        super.onJobExecutionFailure(e);
    }
    
    /**
     * Shared by the failure and timeout callbacks, and runs after execute's finally has cleared
     * the helpdesk, so it binds the helpdesk again. Every exception raised inside is logged and
     * swallowed, and the helpdesk binding is always removed at the end.
     */
    private void handleException(Exception e) {
        try {
            // Uses the index left by execute. If the entity read failed before the loop, it is 0
            // and the first ID is taken as the failed schedule.
            Long scheduleID = this.scheduleIDArray.getLong(this.currentExecutedScheduleIndex);
            
            MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
            
            // A timeout is recorded as TIMED_OUT and every other exception as FAILED.
            TimerActionDispatcher.ScheduleRunningStatus runningStatus = TimerActionDispatcher.ScheduleRunningStatus.FAILED;
            
            if(e instanceof TimeoutException) {
            	runningStatus = TimerActionDispatcher.ScheduleRunningStatus.TIMED_OUT;
            	timerLogger.log(Level.SEVERE, "TimeoutException occured while executing schedule id: {0}", scheduleID);
            }
            
            timerLogger.log(Level.SEVERE, " Exception during Timer Execution for Module : {0} Entity ID : {1} Schedule ID : {2} {3}", new Object[]{moduleName, entityID, scheduleID, e});
            WF_LOGGER.logSevere(" Exception during Timer Execution for Module : {0} Entity ID : {1} Schedule ID : {2}", new Object[]{moduleName, entityID, scheduleID});
            WF_LOGGER.logSevere("Exception trace", e);
            
            // Guarded by RUNNING, so only a schedule that actually started has its status changed.
            // A schedule that failed before reaching RUNNING keeps its current status.
            updateScheduleStatus(new Long[]{scheduleID}, runningStatus, null, new Criteria(Column.getColumn("TimerSchedule", "RUNNING_STATUS"), TimerActionDispatcher.ScheduleRunningStatus.RUNNING.getRunningStatusId(), QueryConstants.EQUAL));

				/*
				 * If Two or more Schedules were fetched, then remaining IDS
				 * array should be scheduled again.
				 */
            String content = "";
            JSONArray remainingSchedules = new JSONArray();
            // Example: with IDs [11, 12, 13, 14] and a failure at index 1, a new job is queued for
            // [13, 14]. Those rows are still FETCHED, which is exactly the status
            // executeIndividualTimerAction requires before running them.
            for (int i = currentExecutedScheduleIndex + 1; i < scheduleIDArray.length(); i++) {
                remainingSchedules.put(scheduleIDArray.getLong(i));
            }
            if (!remainingSchedules.isEmpty()) {
                timerLogger.log(Level.INFO, "Remaining Schedule ID's for Entity ID : {0} After Exception is  {1}", new Object[]{entityID, remainingSchedules});
                // The original job input is reused, so entity, module and helpdesk stay the same
                // and only the schedule list is replaced.
                JSONObject inputJSON = jobInfoObject.getJobInput().toJSONObject();
                inputJSON.put(SCHEDULEIDS, remainingSchedules);
                JobInput jobInput = new JobInput(inputJSON);
                JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
                JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.TIMER_ACTION_JOB);
            }
            if (currentTimerExecutionDetail != null) {
                String sysLogMsg = "Exception occured while executing Timer schedule. Schedule id: " + currentTimerExecutionDetail.getTimerScheduleID() + ". EntityID : " + entityID + ". Exception : " + ((e instanceof TimeoutException) ? "TimeOutException" : e.getMessage());
                timerLogger.log(Level.SEVERE, sysLogMsg);
                // When a history object was attached to the workflow IO, a failed action result is
                // recorded there. A timeout stores a message key and any other error stores the
                // exception message.
                if (currentWorkFlowExecutionIO.getWorkFlowHistory().isPresent()) {
                    ActionResult result = new ActionResult();
                    result.isActionFailed = true;
        		    if(e instanceof TimeoutException) {
        		    	result.actionResultMessage = "sdp.admin.snmp.errormessage.time.out";
        		    }else {
        		    	result.actionResultMessage = e.getMessage();
        		    }
                    currentWorkFlowExecutionIO.getWorkFlowHistory().get().handleHistoryForAction(entityID, currentTimerExecutionDetail, true, result, Optional.of(currentWorkFlowExecutionIO), Optional.empty());
                }

                if (currentTimerExecutionDetail.getTimerActionData() != null) {
                    TimerActionDispatcher.TimerActionData timerActionData = currentTimerExecutionDetail.getTimerActionData();
                    content += "<br> Timer Name : " + XSSEncoder.getInstance().encodeHTML(timerActionData.getName());
                    // Stage details are added only when the current stage ID resolves to a stage
                    // of this timer; names are HTML-encoded before going into the mail body.
                    TimerActionDispatcher.TimerStageData timerStageData = timerActionData.getTimerStage(currentTimerExecutionDetail.getCurrentStageID()).orElse(null);
                    if (timerStageData != null) {
                        content += "<br> Stage Number :" + timerActionData.getStageCardinalNumber(timerStageData.getStageID());
                        if (timerStageData.getStageName() != null) {
                            content += "<br> Stage Name : " + XSSEncoder.getInstance().encodeHTML(timerStageData.getStageName());
                        }
                    }
                }
            }
            content += "<br> Module : " + moduleName + "<br> Entity ID : " + entityID + "<br> Schedule ID : " + scheduleID + "<br>Check the Timer Action Rule for scripts and actions that run for longer periods." + "For more info, contact Support Team";
            // The error mail goes out only when outgoing mail is configured and the build is not
            // the asset build; otherwise the message only goes to the logs written above.
            if (ServiceDeskUtil.getInstance().isOutgoingMailConfigured() && !ServiceDeskUtil.getInstance().isAssetBuild())
            {
                WorkOrderUtil.getInstance().notifySystemError("ERROR : TimeoutException during timer execution", content);
            }
        } catch (Exception e1) {
            timerLogger.log(Level.SEVERE, "Exception in handling onJobExecutionFailure: {0}", new Object[]{e1});
        } finally {
            MDHThreadLocal.removeHelpdesk();
        }
    }

    @Override
    public void onJobExecutionTimeOut(TimeoutException toe) throws Exception {
        handleException(toe);
        super.onJobExecutionTimeOut(toe);
    }

}
