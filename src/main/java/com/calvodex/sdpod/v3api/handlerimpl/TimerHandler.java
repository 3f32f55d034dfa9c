package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler of a module's timers (the entity "<module>_timer", WFRule rows of type
 * simple_timers): a timer is written with the templates it runs on (the module's timer tables,
 * "timer_table" and "timer_template_table" of its TIMER settings) and its stages (each a WFRule of
 * type timer_stage, with its order and duration in WFTimerStage and its actions as the module's
 * rule util writes them), which are shown with it; a timer deleted takes them and its schedules
 * along.
 */
public class TimerHandler extends DefaultEntityHandler {

	public TimerHandler(Entity entity) {
		super(entity);
	}

	protected String getModuleName() {
		String name = entity.getName();
		return name.endsWith("_timer") ? name.substring(0, name.length() - "_timer".length()) : name;
	}

	private JSONObject getTimerSettings() {
		return WorkFlowConfig.ActionConfig.getActionConf(getModuleName(), WorkFlowConfig.ActionType.TIMER).map(WorkFlowConfig.ActionConfig::getConfigurationJSON).orElse(new JSONObject());
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		dobj.set("WFRule", "MODULE", getModuleName());
		dobj.set("WFRule", "MODULEID", WorkFlowRuleUtil.getModuleId(getModuleName()));
		dobj.set("WFRule", "RULE_TYPE", WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS.name().toLowerCase());
		return dobj;
	}

	/**
	 * Writes the timer's templates and stages once the timer is written, when they changed.
	 */
	@Override
	protected void writeDynamicFields(EntityBeanObject bean, Long id) throws Exception {
		super.writeDynamicFields(bean, id);
		APIRequest apiRequest = APIContext.getAPIRequest();
		EntityBeanObject oldBean = apiRequest == null || apiRequest.authInfo == null ? null : apiRequest.authInfo.oldBean;
		JSONObject templates = bean.optJSONObject("associated_templates");
		if (templates != null && (oldBean == null || !Objects.equals(String.valueOf(templates), String.valueOf(oldBean.opt("associated_templates"))))) {
			saveTemplates(id, templates);
		}
		JSONArray stages = bean.optJSONArray("stages");
		if (stages != null && (oldBean == null || !Objects.equals(String.valueOf(stages), String.valueOf(oldBean.opt("stages"))))) {
			deleteStages(id);
			WorkFlowRuleUtil util = WorkFlowRuleUtil.getInstance(getModuleName()).orElseThrow(() -> new IllegalStateException("No workflow rule util for " + getModuleName()));
			for (int i = 0; i < stages.length(); i++) {
				JSONObject stage = stages.getJSONObject(i);
				DataObject ruleDO = DataAccessUtil.getInstance().constructDataObject();
				Row rule = new Row("WFRule");
				rule.set("NAME", stage.optString("name", String.valueOf(i + 1)));
				rule.set("MODULE", getModuleName());
				rule.set("MODULEID", WorkFlowRuleUtil.getModuleId(getModuleName()));
				rule.set("RULE_TYPE", "timer_stage");
				rule.set("ORDERID", (long) i + 1);
				rule.set("IS_ENABLED", Boolean.TRUE);
				ruleDO.addRow(rule);
				DataAccessUtil.getInstance().add(ruleDO);
				Long stageID = rule.getLong("RULEID");
				DataObject stageDO = DataAccessUtil.getInstance().constructDataObject();
				Row stageRow = new Row("WFTimerStage");
				stageRow.set("STAGEID", stageID);
				stageRow.set("TIMERID", id);
				stageRow.set("STAGE_ORDER", i + 1);
				stageRow.set("DURATION", stage.optLong("duration"));
				stageDO.addRow(stageRow);
				DataAccessUtil.getInstance().add(stageDO);
				util.saveRuleActions(stageID, getModuleName(), stage.getJSONArray("actions"));
			}
		}
	}

	private void saveTemplates(Long timerID, JSONObject templates) throws Exception {
		JSONObject settings = getTimerSettings();
		String timerTable = settings.optString("timer_table", null);
		String templateTable = settings.optString("timer_template_table", null);
		if (timerTable == null || templateTable == null) {
			return;
		}
		DataAccessUtil access = DataAccessUtil.getInstance();
		access.delete(new Criteria(Column.getColumn(timerTable, "TIMERID"), timerID, QueryConstants.EQUAL));
		access.delete(new Criteria(Column.getColumn(templateTable, "TIMERID"), timerID, QueryConstants.EQUAL));
		DataObject dobj = access.constructDataObject();
		Row timer = new Row(timerTable);
		timer.set("TIMERID", timerID);
		timer.set("FOR_ALL_TEMPLATES", templates.optBoolean("for_all_templates"));
		dobj.addRow(timer);
		JSONArray list = templates.optJSONArray("templates");
		for (int i = 0; list != null && i < list.length(); i++) {
			Row template = new Row(templateTable);
			template.set("TIMERID", timerID);
			template.set("TEMPLATEID", Long.valueOf(list.getJSONObject(i).get("id").toString()));
			dobj.addRow(template);
		}
		access.add(dobj);
	}

	private List<Long> getStageIDs(Long timerID) throws Exception {
		List<Long> stageIDs = new ArrayList<>();
		DataObject stages = DataAccessUtil.getInstance().get("WFTimerStage", new Criteria(Column.getColumn("WFTimerStage", "TIMERID"), timerID, QueryConstants.EQUAL));
		Iterator<Row> rows = stages.containsTable("WFTimerStage") ? stages.getRows("WFTimerStage") : java.util.Collections.emptyIterator();
		while (rows.hasNext()) {
			stageIDs.add(rows.next().getLong("STAGEID"));
		}
		return stageIDs;
	}

	/**
	 * Removes the timer's stages with their actions, and its schedules that are not done.
	 */
	private void deleteStages(Long timerID) throws Exception {
		List<Long> stageIDs = getStageIDs(timerID);
		if (!stageIDs.isEmpty()) {
			WorkFlowRuleUtil.getInstance(getModuleName()).ifPresent(util -> {
				try {
					util.deleteRuleActions(stageIDs);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("WFTimerStage", "TIMERID"), timerID, QueryConstants.EQUAL));
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("WFRule", "RULEID"), stageIDs.toArray(new Long[0]), QueryConstants.IN));
		}
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("TimerSchedule", "TIMER_ID"), timerID, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("TimerSchedule", "RUNNING_STATUS"), TimerActionDispatcher.ScheduleRunningStatus.COMPLETED.getRunningStatusId(), QueryConstants.NOT_EQUAL)));
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
		Long timerID = bean.getId();
		Object criteria = bean.opt("criteria");
		if (criteria instanceof String && ((String) criteria).trim().startsWith("[")) {
			bean.put("criteria", new JSONArray((String) criteria));
		}
		JSONObject settings = getTimerSettings();
		String timerTable = settings.optString("timer_table", null);
		String templateTable = settings.optString("timer_template_table", null);
		if (timerTable != null && templateTable != null) {
			DataObject timer = DataAccessUtil.getInstance().get(timerTable, new Criteria(Column.getColumn(timerTable, "TIMERID"), timerID, QueryConstants.EQUAL));
			DataObject templateDO = DataAccessUtil.getInstance().get(templateTable, new Criteria(Column.getColumn(templateTable, "TIMERID"), timerID, QueryConstants.EQUAL));
			JSONArray templates = new JSONArray();
			Iterator<Row> rows = templateDO.containsTable(templateTable) ? templateDO.getRows(templateTable) : java.util.Collections.emptyIterator();
			while (rows.hasNext()) {
				templates.put(new JSONObject().put("id", String.valueOf(rows.next().get("TEMPLATEID"))));
			}
			bean.put("associated_templates", new JSONObject().put("for_all_templates", timer.containsTable(timerTable) && Boolean.TRUE.equals(timer.getFirstValue(timerTable, "FOR_ALL_TEMPLATES")))
					.put("templates", templates));
		}
		TimerActionDispatcher.TimerActionData data = TimerActionDispatcher.TimerActionData.getTimerActionData(timerID);
		JSONArray stages = new JSONArray();
		for (TimerActionDispatcher.TimerStageData stage : data == null ? new ArrayList<TimerActionDispatcher.TimerStageData>() : data.getStages()) {
			JSONArray actions = new JSONArray();
			WorkFlowRuleUtil.getRuleActions(Arrays.asList(stage.getStageID())).getOrDefault(stage.getStageID(), new ArrayList<>()).forEach(actions::put);
			stages.put(new JSONObject().put("id", String.valueOf(stage.getStageID())).put("name", stage.getStageName()).put("duration", stage.getDuration()).put("actions", actions));
		}
		bean.put("stages", stages);
		return bean;
	}

	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		deleteStages(entityJSON.getId());
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("TimerSchedule", "TIMER_ID"), entityJSON.getId(), QueryConstants.EQUAL));
		saveTemplates(entityJSON.getId(), new JSONObject());
		JSONObject settings = getTimerSettings();
		if (settings.has("timer_table")) {
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(settings.getString("timer_table"), "TIMERID"), entityJSON.getId(), QueryConstants.EQUAL));
		}
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}
}
