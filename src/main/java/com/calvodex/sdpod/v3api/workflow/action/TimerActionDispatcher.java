package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.TimerActionConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a stage of a timer of a module's workflows on an entity. A timer (a WFRule of type
 * simple_timers) starts on an entity of its templates once its criteria hold: each of its stages
 * (a WFRule of type timer_stage with its actions, its order and duration in WFTimerStage) is a
 * TimerSchedule row due its duration after the previous one, tied to the entity by the module's
 * schedule table; when it is due, a timer job runs the stage's actions, and the next stage is
 * scheduled.
 */
public class TimerActionDispatcher extends AbstractActionDispatcher {

	private static final WFLogger WF_LOGGER = WFLogger.getLogger(TimerActionDispatcher.class.getSimpleName());

	/** Where a timer's schedule stands. */
	public enum ScheduleRunningStatus {
		IN_QUEUE(1), FETCHED(2), RUNNING(3), FAILED(4), TIMED_OUT(5), COMPLETED(6);

		private final int runningStatusId;

		ScheduleRunningStatus(int runningStatusId) {
			this.runningStatusId = runningStatusId;
		}

		public int getRunningStatusId() {
			return runningStatusId;
		}

		public static ScheduleRunningStatus getValueForId(int runningStatusId) {
			for (ScheduleRunningStatus status : values()) {
				if (status.runningStatusId == runningStatusId) {
					return status;
				}
			}
			return null;
		}
	}

	public TimerActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
		super(workFlowExecutionIO, actionDetail);
	}

	/**
	 * Runs the stage's actions on the entity, marks its schedule done and schedules the next
	 * stage.
	 */
	@Override
	protected void fireAction(EntityDOHolder bindings) throws Exception {
		TimerExecutionDetail detail = (TimerExecutionDetail) actionDetail;
		TimerActionData timer = detail.getTimerActionData();
		Optional<TimerStageData> stage = timer == null ? Optional.empty() : timer.getTimerStage(detail.getCurrentStageID());
		if (stage.isPresent()) {
			WorkFlowRuleUtil util = WorkFlowRuleUtil.getInstance(module).orElseThrow(() -> new WorkFlowException("No workflow rule util for " + module));
			for (WFActionBean action : WorkFlowRuleUtil.getRuleActions(Arrays.asList(stage.get().getStageID())).getOrDefault(stage.get().getStageID(), new ArrayList<>())) {
				ActionDetail actionDetail = util.getActionDetail(module, action);
				if (actionDetail instanceof AbstractActionDetail) {
					((AbstractActionDetail<?>) actionDetail).fire(workFlowExecutionIO.get());
				}
			}
		} else {
			addActionFailure("The stage " + detail.getCurrentStageID() + " of the timer " + detail.timerID + " no longer exists");
		}
		setScheduleStatus(detail.getTimerScheduleID(), ScheduleRunningStatus.COMPLETED);
		Optional<TimerStageData> next = stage.isPresent() ? timer.getNextStage(stage.get().getStageID()) : Optional.empty();
		if (next.isPresent()) {
			Optional<WorkFlowConfig.ActionConfig> config = WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER);
			scheduleStage(module, (TimerActionConfig) config.get(), workFlowExecutionIO.get().entityID, timer.getTimerID(), next.get());
		}
	}

	private static void setScheduleStatus(Long scheduleID, ScheduleRunningStatus status) throws Exception {
		UpdateQueryImpl update = new UpdateQueryImpl("TimerSchedule");
		update.setCriteria(new Criteria(Column.getColumn("TimerSchedule", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
		update.setUpdateColumn("RUNNING_STATUS", status.getRunningStatusId());
		DataAccessUtil.getInstance().update(update);
	}

	/**
	 * Starts the module's enabled timers on an entity after its change: each timer of the
	 * entity's template (or of all templates) that has not run on it yet, once its criteria hold
	 * for the entity.
	 */
	public static void scheduleTimers(WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
		String module = workFlowExecutionIO.baseEntityName;
		Optional<WorkFlowConfig.ActionConfig> actionConfig = WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER);
		EntityBeanObject bean = workFlowExecutionIO.bindings.getNewEntityObject();
		if (!actionConfig.isPresent() || bean == null || workFlowExecutionIO.entityID == null
				|| (workFlowExecutionIO.entityOperation != EntityOperation.ADD && workFlowExecutionIO.entityOperation != EntityOperation.UPDATE)) {
			return;
		}
		TimerActionConfig config = (TimerActionConfig) actionConfig.get();
		Criteria ofModule = new Criteria(Column.getColumn("WFRule", "MODULE"), module, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("WFRule", "RULE_TYPE"), WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS.name().toLowerCase(), QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("WFRule", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
		DataObject timers = DataAccessUtil.getInstance().get("WFRule", ofModule);
		Iterator<Row> rows = timers.containsTable("WFRule") ? timers.getRows("WFRule") : java.util.Collections.emptyIterator();
		while (rows.hasNext()) {
			Row timerRow = rows.next();
			Long timerID = timerRow.getLong("RULEID");
			if (!isForTemplate(config, timerID, bean) || hasRun(config, timerID, workFlowExecutionIO.entityID)) {
				continue;
			}
			Object criteria = timerRow.get("CRITERIAJSON");
			if (criteria != null && criteria.toString().trim().startsWith("[") && !new JSONArray(criteria.toString()).isEmpty()
					&& !RuleParser.getRule(new JSONArray(criteria.toString())).evaluate(workFlowExecutionIO.bindings)) {
				continue;
			}
			TimerActionData timer = TimerActionData.getTimerActionData(timerID);
			if (timer != null && !timer.stages.isEmpty()) {
				scheduleStage(module, config, workFlowExecutionIO.entityID, timerID, timer.stages.get(0));
			}
		}
	}

	/**
	 * Whether the timer runs on entities of the entity's template: it is for all templates, or
	 * its templates name the entity's (the settings' "timer_table" and "timer_template_table").
	 */
	private static boolean isForTemplate(TimerActionConfig config, Long timerID, EntityBeanObject bean) throws Exception {
		JSONObject settings = config.getConfigurationJSON();
		String timerTable = settings.optString("timer_table", null);
		String templateTable = settings.optString("timer_template_table", null);
		if (timerTable == null || templateTable == null) {
			return true;
		}
		DataObject timer = DataAccessUtil.getInstance().get(timerTable, new Criteria(Column.getColumn(timerTable, "TIMERID"), timerID, QueryConstants.EQUAL));
		if (timer.containsTable(timerTable) && Boolean.TRUE.equals(timer.getFirstValue(timerTable, "FOR_ALL_TEMPLATES"))) {
			return true;
		}
		JSONObject template = bean.optJSONObject(settings.optString("template_field", "template"));
		Object templateID = template == null ? null : template.opt("id");
		if (templateID == null || JSONObject.NULL.equals(templateID)) {
			return false;
		}
		return DataAccessUtil.getInstance().get(templateTable, new Criteria(Column.getColumn(templateTable, "TIMERID"), timerID, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(templateTable, "TEMPLATEID"), Long.valueOf(templateID.toString()), QueryConstants.EQUAL))).containsTable(templateTable);
	}

	private static boolean hasRun(TimerActionConfig config, Long timerID, Long entityID) throws Exception {
		String table = config.getTableForTimerScheduleMapping();
		Criteria criteria = new Criteria(Column.getColumn(table, config.getEntityColumnForTimerScheduleMapping()), entityID, QueryConstants.EQUAL);
		DataObject mapping = DataAccessUtil.getInstance().get(table, criteria);
		List<Object> scheduleIDs = new ArrayList<>();
		Iterator<Row> rows = mapping.containsTable(table) ? mapping.getRows(table) : java.util.Collections.emptyIterator();
		while (rows.hasNext()) {
			scheduleIDs.add(rows.next().get("SCHEDULE_ID"));
		}
		return !scheduleIDs.isEmpty() && DataAccessUtil.getInstance().get("TimerSchedule", new Criteria(Column.getColumn("TimerSchedule", "SCHEDULE_ID"), scheduleIDs.toArray(), QueryConstants.IN)
				.and(new Criteria(Column.getColumn("TimerSchedule", "TIMER_ID"), timerID, QueryConstants.EQUAL))).containsTable("TimerSchedule");
	}

	/**
	 * Schedules a stage of a timer on an entity: due its duration from now, in the help desk of
	 * the call, tied to the entity by the module's schedule table.
	 */
	public static Long scheduleStage(String module, TimerActionConfig config, Long entityID, Long timerID, TimerStageData stage) throws Exception {
		SDModule sdModule = SDModuleUtil.getModuleDetails(module);
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row schedule = new Row("TimerSchedule");
		schedule.set("SCHEDULE_TIME", System.currentTimeMillis() + stage.getDuration());
		schedule.set("RUNNING_STATUS", ScheduleRunningStatus.IN_QUEUE.getRunningStatusId());
		schedule.set("IS_ENTITY_TRASHED", Boolean.FALSE);
		schedule.set("TIMER_ID", timerID);
		schedule.set("STAGE_ID", stage.getStageID());
		schedule.set("WORKFLOW_TYPE", WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS.getId());
		schedule.set("MODULE_ID", sdModule == null ? null : sdModule.getId());
		schedule.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
		dobj.addRow(schedule);
		Row mapping = new Row(config.getTableForTimerScheduleMapping());
		mapping.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
		mapping.set(config.getEntityColumnForTimerScheduleMapping(), entityID);
		dobj.addRow(mapping);
		DataAccessUtil.getInstance().add(dobj);
		WF_LOGGER.log(java.util.logging.Level.INFO, "Stage {0} of the timer {1} scheduled on {2} {3}", new Object[]{stage.getStageID(), timerID, module, entityID});
		return schedule.getLong("SCHEDULE_ID");
	}

	/**
	 * A stage of a timer: its name, and the time after the previous stage (or the timer's start)
	 * it runs.
	 */
	public static class TimerStageData {

		private final Long stageID;
		private final String stageName;
		private final long duration;

		public TimerStageData(Long stageID, String stageName, long duration) {
			this.stageID = stageID;
			this.stageName = stageName;
			this.duration = duration;
		}

		public Long getStageID() {
			return stageID;
		}

		public String getStageName() {
			return stageName;
		}

		public long getDuration() {
			return duration;
		}
	}

	/**
	 * A timer with its stages in their order.
	 */
	public static class TimerActionData {

		private final Long timerID;
		private final String name;
		private final List<TimerStageData> stages = new ArrayList<>();

		private TimerActionData(Long timerID, String name) {
			this.timerID = timerID;
			this.name = name;
		}

		/**
		 * The timer of that id as it is stored; null when there is none.
		 */
		public static TimerActionData getTimerActionData(Long timerID) throws Exception {
			DataObject timer = DataAccessUtil.getInstance().get("WFRule", new Criteria(Column.getColumn("WFRule", "RULEID"), timerID, QueryConstants.EQUAL));
			if (!timer.containsTable("WFRule")) {
				return null;
			}
			TimerActionData data = new TimerActionData(timerID, (String) timer.getFirstValue("WFRule", "NAME"));
			DataObject stageDO = DataAccessUtil.getInstance().get("WFTimerStage", new Criteria(Column.getColumn("WFTimerStage", "TIMERID"), timerID, QueryConstants.EQUAL));
			List<Row> stageRows = new ArrayList<>();
			Iterator<Row> rows = stageDO.containsTable("WFTimerStage") ? stageDO.getRows("WFTimerStage") : java.util.Collections.emptyIterator();
			rows.forEachRemaining(stageRows::add);
			stageRows.sort((a, b) -> Integer.compare(((Number) a.get("STAGE_ORDER")).intValue(), ((Number) b.get("STAGE_ORDER")).intValue()));
			for (Row row : stageRows) {
				Long stageID = row.getLong("STAGEID");
				DataObject stageRule = DataAccessUtil.getInstance().get("WFRule", new Criteria(Column.getColumn("WFRule", "RULEID"), stageID, QueryConstants.EQUAL));
				String stageName = stageRule.containsTable("WFRule") ? (String) stageRule.getFirstValue("WFRule", "NAME") : null;
				data.stages.add(new TimerStageData(stageID, stageName, row.get("DURATION") == null ? 0 : ((Number) row.get("DURATION")).longValue()));
			}
			return data;
		}

		public Long getTimerID() {
			return timerID;
		}

		public String getName() {
			return name;
		}

		public List<TimerStageData> getStages() {
			return stages;
		}

		public Optional<TimerStageData> getTimerStage(Long stageID) {
			return stages.stream().filter(stage -> stage.getStageID().equals(stageID)).findFirst();
		}

		/**
		 * The place of the stage among the timer's (1 for its first); 0 for none of them.
		 */
		public int getStageCardinalNumber(Long stageID) {
			for (int i = 0; i < stages.size(); i++) {
				if (stages.get(i).getStageID().equals(stageID)) {
					return i + 1;
				}
			}
			return 0;
		}

		public Optional<TimerStageData> getNextStage(Long stageID) {
			int place = getStageCardinalNumber(stageID);
			return place > 0 && place < stages.size() ? Optional.of(stages.get(place)) : Optional.empty();
		}
	}

	/**
	 * The run of a timer's schedule on an entity: the schedule (a TimerSchedule row) with its
	 * timer and stage; fired, it runs the stage.
	 */
	public static class TimerExecutionDetail extends AbstractActionDetail<TimerExecutionDetail> {

		private Long timerScheduleID;
		private Long timerID;
		private Long currentStageID;
		private boolean executeStage;
		private TimerActionData timerActionData;

		public TimerExecutionDetail(String module) {
			super(module, WorkFlowConfig.ActionType.TIMER, TimerActionDispatcher.class);
		}

		public TimerExecutionDetail setScheduleDetails(Row timerScheduleRow) throws Exception {
			checkAndThrowReadOnlyError();
			this.timerScheduleID = timerScheduleRow.getLong("SCHEDULE_ID");
			this.timerID = timerScheduleRow.getLong("TIMER_ID");
			this.currentStageID = timerScheduleRow.getLong("STAGE_ID");
			this.timerActionData = TimerActionData.getTimerActionData(timerID);
			return this;
		}

		/**
		 * The run executes the schedule's stage.
		 */
		public TimerExecutionDetail setExecuteStageAsType() throws Exception {
			checkAndThrowReadOnlyError();
			this.executeStage = true;
			return this;
		}

		public boolean isExecuteStage() {
			return executeStage;
		}

		public Long getTimerScheduleID() {
			return timerScheduleID;
		}

		public Long getCurrentStageID() {
			return currentStageID;
		}

		public TimerActionData getTimerActionData() {
			return timerActionData;
		}

		public String getBaseEntityName() {
			return module;
		}

		@Override
		public TimerExecutionDetail markAsReadOnly(boolean readOnly) {
			this.readOnly = readOnly;
			return this;
		}
	}
}
