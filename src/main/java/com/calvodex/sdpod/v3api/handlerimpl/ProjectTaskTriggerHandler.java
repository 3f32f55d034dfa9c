/*
 * Handles history for project and task custom triggers. History records are filtered by
 * RuleDefinition MODULE, using "project" for project_custom_trigger and "task" for any other
 * entity. Changes to whentoexec are shown as operation names instead of stored numbers.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectTaskTriggerHandler extends AdminEntityHandler
{
	public ProjectTaskTriggerHandler(Entity entity)
	{
		super(entity);
	}

	protected Criteria getCriteriaForHistoryRecords()
	{
		String moduleName=(entity.getName().equals("project_custom_trigger"))?"project":"task";
		return new Criteria(Column.getColumn("RuleDefinition","MODULE"),moduleName,QueryConstants.EQUAL);
	}
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception
	{
		JSONObject fieldJSON = super.transformHistoryDiffJson(histDiff).getJSONObject("field");
		if("whentoexec".equals(fieldJSON.getString("name"))) {
			String module=(entity.getName().equals("project_custom_trigger"))?"project":"task";
			JSONArray operationNames = ActionExecutionUtil.getInstance().getModuleImpl(module).getOperationsInfo();
			// Stored values are 1-based positions in the module's operation list. For example, a
			// previous_value of 2 is shown as the lvname at array index 1. The histDiff object is
			// changed in place and returned.
			histDiff.put("previous_value", operationNames.getJSONObject(histDiff.getInt("previous_value")-1).getString("lvname"));
			histDiff.put("current_value", operationNames.getJSONObject(histDiff.getInt("current_value")-1).getString("lvname"));
		}
		return histDiff;
	}
}
