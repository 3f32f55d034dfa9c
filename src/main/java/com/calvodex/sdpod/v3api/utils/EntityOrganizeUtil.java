/*
 * Maintains the ordering index of milestones, tasks and their templates: it finds the next free
 * index, renumbers a given list of ids to 1..n, and closes the gap a deleted row leaves. The
 * static tableDet map maps a module name to its table, index column and id column, and is filled
 * only inside getInstance when the instance is first created. The SQL-based methods read that map,
 * and the API-based getMaxIndex goes through the entity's handler instead.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;

import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EntityOrganizeUtil {
	
	private static Logger logger = Logger.getLogger(EntityOrganizeUtil.class.getName());

	private static EntityOrganizeUtil entityOrganizeUtil = null;
	
	/**
	 * Value layout is {table, index column, id column}; "task" maps to TaskDetails, TASKINDEX,
	 * TASKID.
	 */
	private static HashMap<String, String[]> tableDet;
	
	/**
	 * Synchronized so the instance and the tableDet map are created together exactly once.
	 */
	public static synchronized EntityOrganizeUtil getInstance() {
		if (entityOrganizeUtil == null) {
			entityOrganizeUtil = new EntityOrganizeUtil();
			getIndexingTableDetails();
		}
		return entityOrganizeUtil;
	}
	
	private static HashMap<String, String[]> getIndexingTableDetails() {
		tableDet = new HashMap<String, String[]>();
		tableDet.put("milestone", new String[] { "MileStoneDetails", "MILESTONEINDEX", "MILESTONEID" });
		tableDet.put("milestone_template", new String[] { "MilestoneTemplate", "MILESTONETEMPLATEINDEX",
				"MILESTONETEMPLATEID" });
		tableDet.put("task", new String[] { "TaskDetails", "TASKINDEX", "TASKID" });
		// Task templates reuse the TASKINDEX column name but are keyed by TEMPLATEID.
		tableDet.put("task_template", new String[] { "TaskTemplateDetails", "TASKINDEX", "TEMPLATEID" });

		return tableDet;
	}
	
	public Long getMaxIndex(String indexField,APIRequest apiRequest) throws Exception {
		return getMaxIndex(indexField, apiRequest, null);
	}
	
	/**
	 * Requests the metric "field:max", optionally filtered by searchRule, and returns max + 1; a
	 * max of 4 gives 5, and with no rows the metric is absent or JSON null and 1 is returned.
	 */
	public Long getMaxIndex(String indexField,APIRequest apiRequest, Rule searchRule) throws Exception {
		ListInfo listInfo = new ListInfo();
		String metricOperation = indexField + ":max";
		listInfo.setFieldsRequired(Collections.singletonList(metricOperation));
		if(searchRule != null){
			listInfo.setSearchRule(searchRule);
		}
		// The handler for the request's entity must be a DefaultEntityHandler, or the cast fails.
		DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(apiRequest.entity);
		JSONObject indexObj = ( (JSONObject[]) handler.getMetrics(listInfo,apiRequest).getData() )[0];
		Long maxIndex = 1l;
		if (indexObj.opt(metricOperation) != null && indexObj.opt(metricOperation) !=JSONObject.NULL) {
			maxIndex = indexObj.getLong(metricOperation) + 1;
		}
		return maxIndex;
	}
	
	/**
	 * Swaps the query's select columns for MAX of the module's index column, keeping its criteria
	 * and joins, so the result is one more than the largest index in that scope, or 1 when there
	 * is none.
	 */
	public Long getMaxIndex(String module, SelectQueryImpl sql) throws Exception {
		Column col = Column.getColumn(tableDet.get(module)[0], tableDet.get(module)[1]).maximum();
		@SuppressWarnings("unchecked")
		List<Column> selCols = sql.getSelectColumns();
		for (int i = 0; i < selCols.size(); i++) {
			sql.removeSelectColumn(selCols.get(i));
		}
		sql.addSelectColumn(col);
		CVTableModelImpl sqlImpl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sql);
		Long maxIndex = 1l;
		if (sqlImpl.getValueAt(0, 0) != null) {
			maxIndex = new Long(sqlImpl.getValueAt(0, 0).toString()) + 1;
		}
		return maxIndex;
	}
	
	/**
	 * Gives each id its position in ids plus one, so ids {7, 3, 9} receive indices 1, 2 and 3. The
	 * rows matched by crit and joins must be exactly these ids; otherwise error 4001 is raised
	 * before anything is written.
	 */
	public void reorderIndexInDB(String module, Long[] ids, Criteria crit, List<Join> joins) throws Exception {
		String[] tableDetails = tableDet.get(module);
		SelectQuery sql = new SelectQueryImpl(Table.getTable(tableDetails[0]));
		sql.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[2]));
		sql.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[1]));
		sql.setCriteria(crit);
		if (joins != null) {
			for (Join join : joins) {
				sql.addJoin(join);
			}
		}
		DataObject dobj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);

		// The count check catches extra rows in the scope; the per-id lookup below catches ids
		// outside it.
		if (dobj.size(tableDetails[0]) != ids.length) {
			throw new SDPAPIException("sdp.admin.common.organize.enterallids", 4001);
		}

		for (int i = 0; i < ids.length; i++) {
			Row row = dobj.getRow(tableDetails[0], new Criteria(Column.getColumn(tableDetails[0], tableDetails[2]), ids[i], QueryConstants.EQUAL));
			if (row == null) {
				throw new SDPAPIException("sdp.admin.common.organize.enterallids", 4001);
			}
			row.set(tableDetails[1], i + 1);
			dobj.updateRow(row);
		}

		// All changed rows are written in one update after every id has been checked.
		ResourcesUtil.getInstance().update(dobj);
	}
	/**
	 * Shifts each row in scope whose index exceeds the deleted one down by one; deleting index 2
	 * from 1..4 turns 3 and 4 into 2 and 3.
	 */
	public void handleIndexForEntityDelete(Criteria crit, List<Join> joins, String module, Long index) throws Exception {
		String[] tableDetails = tableDet.get(module);
		if (crit != null) {
			// The index condition is ANDed onto the caller's scope, or used alone when crit is
			// null, which then reaches the whole table.
			crit = crit.and(new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), index, QueryConstants.GREATER_THAN));
		} else {
			crit = new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), index, QueryConstants.GREATER_THAN);
		}

		UpdateQuery updateQuery = new UpdateQueryImpl(tableDetails[0]);
		if (joins != null) {
			for (Join join : joins) {
				updateQuery.addJoin(join);
			}
		}
		updateQuery.setCriteria(crit);
		// The new value is computed in SQL as index minus 1, typed BIGINT, so no rows are read
		// first.
		Column indexCol = Column.createOperation(Operation.operationType.SUBTRACT,
				Column.getColumn(tableDetails[0], tableDetails[1]), 1);
		indexCol.setType(Types.BIGINT);
		updateQuery.setUpdateColumn(tableDetails[1], indexCol);
		ResourcesUtil.getInstance().update(updateQuery);
	}

}
