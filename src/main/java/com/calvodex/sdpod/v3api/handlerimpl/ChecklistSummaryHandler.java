/*
 * Computes verified and not-verified checklist item counts for the summary API. For each requested
 * count field, a grouped COUNT runs over ModuleChecklistItem, filtered by the given checklist ids
 * and by ISCOMPLETED. insertValuesToSummary merges the resulting rows into one map keyed by
 * checklist id. One object per input id is then returned in input order, with 0 for any requested
 * field that has no value.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handler.SummaryAPIHandler;
import com.calvodex.sdpod.v3api.utils.DButilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChecklistSummaryHandler extends SummaryAPIHandler {
	
	public ChecklistSummaryHandler(Entity entity) {
		super(entity);
	}
	
	public JSONObject[] getSummaryData(ArrayList<Long> id, NavigationInfo parentInfo, ListInfo listInfo, List<Field> requiredFields) throws Exception {
		// The output array is aligned with the input id list, index for index.
		JSONObject[] summary_arr = new JSONObject[id.size()];
		Map<Long, JSONObject> summary = new HashMap<Long, JSONObject>();
		Object[] IdArray = id.toArray();
		for (Field field : requiredFields) {
			String fieldName = field.getName();
			if ("checklistitem_verified_count".equals(fieldName) || "checklistitem_not_verified_count".equals(fieldName)) {
				SelectQuery sql = null;
				Column countColumn = null;
				Column selectColumn = null;
				Criteria crit = null;
				// The count query is built only when the parent entity is "checklist".
				if ("checklist".equals(parentInfo.getParentEntity().getName())) {
					sql = new SelectQueryImpl(Table.getTable("ModuleChecklistItem"));
					countColumn = Column.getColumn("ModuleChecklistItem", "CHECKLISTITEMID").count();
					selectColumn = Column.getColumn("ModuleChecklistItem", "CHECKLISTID");
					// 8 = IN comparator, 0 = equal comparator
					crit = new Criteria(Column.getColumn("ModuleChecklistItem", "CHECKLISTID"), IdArray, QueryConstants.IN);
					// The not-verified count filters on ISCOMPLETED false, and the verified count
					// on true.
					if ("checklistitem_not_verified_count".equals(fieldName)) {
						crit = crit.and(new Criteria(Column.getColumn("ModuleChecklistItem", "ISCOMPLETED"), false, QueryConstants.EQUAL));
					} else {
						crit = crit.and(new Criteria(Column.getColumn("ModuleChecklistItem", "ISCOMPLETED"), true, QueryConstants.EQUAL));
					}
				}
				sql.addSelectColumn(selectColumn);
				countColumn.setColumnAlias("Count");
				sql.addSelectColumn(countColumn);
				sql.setCriteria(crit);
				// Grouping by checklist id gives one (id, count) row per checklist that has
				// matching items; checklists with no matching items return no row.
				List<Column> groupByCols = new ArrayList<Column>();
				groupByCols.add(selectColumn);
				sql.setGroupByClause(new GroupByClause(groupByCols));
				List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(sql, false);
				for(Object[] obj : resultObj) {
					// Column 0 is the grouping checklist id, and column 1 is the aliased count.
					Long checklistId = (Long) obj[0];
					Object count = obj[1];
					insertValuesToSummary(checklistId, count, fieldName, summary);
				}
			}
		}
		for (int i = 0; i < id.size(); i++) {
			Long checklistId = id.get(i);
			if (summary.get(checklistId) != null) {
				summary_arr[i] = summary.get(checklistId);
			}
			else {
				// Ids that had no counted rows get a new object holding only the id as a string.
				summary_arr[i] = new JSONObject().put("id", String.valueOf(checklistId)); 
			}
			for (Field field : requiredFields) {
				String fieldName = field.getName();
				// For example, id 7 with 3 verified and no unverified items yields
				// {"id":"7","checklistitem_verified_count":3,"checklistitem_not_verified_count":0}.
				// Any other requested field with no value is also set to 0.
				if (!summary_arr[i].has(fieldName)) {
					summary_arr[i].put(fieldName, 0);
				}
			}
		}
		return summary_arr;
	}
	
	/**
	 * Reuses the checklist's existing object when there is one, so the verified and not-verified
	 * queries add their counts to the same object.
	 */
	private void insertValuesToSummary(Long checklistId, Object count, String fieldName, Map<Long, JSONObject> summary) throws Exception {
		JSONObject jobj = null;
		if (summary.get(checklistId) != null) {
			jobj = summary.get(checklistId);
		}
		else {
			jobj = new JSONObject();
			jobj.put("id", String.valueOf(checklistId));
		}
		jobj.put(fieldName, count);
		summary.put(checklistId, jobj);
	}
}
