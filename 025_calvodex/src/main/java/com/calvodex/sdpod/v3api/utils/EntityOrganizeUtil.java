/*
 * Keeps the ordering index of milestone, task and template rows consistent. It computes the next
 * free index, rewrites indexes to follow an id order given by the caller, and closes the gap left
 * when a row is deleted. A static map gives each module key its table, index column and id column.
 * getInstance fills that map when it first creates the instance, so the query-based methods only
 * work once getInstance has run. The getMaxIndex variant that takes an APIRequest asks the entity
 * handler for a metric instead of using the map.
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

import org.json.JSONObject;

public class EntityOrganizeUtil {
	
	private static EntityOrganizeUtil entityOrganizeUtil = null;
	
	/**
	 * Synchronized so that only one instance is created and the module map is filled only once.
	 */
	public static synchronized EntityOrganizeUtil getInstance() {
		if(entityOrganizeUtil == null) {
			entityOrganizeUtil = new EntityOrganizeUtil();
			// Instances made with new skip this step, and their TABLEDET lookups then return null.
			getIndexingTableDetails();
		}
		return entityOrganizeUtil;
	}
	// Each module mapped to its table name, index column and id column
	private static final HashMap<String, String[]> TABLEDET= new HashMap<String, String[]>();
	
	/**
	 * Each value is {table, index column, id column}. The three task template modules share the
	 * column name TASKINDEX.
	 */
	private static HashMap<String, String[]> getIndexingTableDetails(){
		TABLEDET.put("milestone", new String[]{"MileStoneDetails", "MILESTONEINDEX", "MILESTONEID"});
		TABLEDET.put("milestone_template", new String[]{"MilestoneTemplate", "MILESTONETEMPLATEINDEX", "MILESTONETEMPLATEID"});
		TABLEDET.put("task", new String[]{"TaskDetails", "TASKINDEX", "TASKID"});
		TABLEDET.put("task_template", new String[]{"TaskTemplateDetails", "TASKINDEX", "TEMPLATEID"});
		TABLEDET.put("request_task_template", new String[]{"RequestTaskTemplate", "TASKINDEX", "MAPPINGID"});
		TABLEDET.put("problem_task_template", new String[]{"ProblemTaskTemplate", "TASKINDEX", "MAPPINGID"});
		return TABLEDET;
	}
	
	public Long getMaxIndex (String indexField, APIRequest apiRequest) throws Exception {
		return getMaxIndex(indexField, apiRequest, null);
	}
	
	/**
	 * Asks the entity's handler for the "<indexField>:max" metric, narrowed by searchRule when one
	 * is given, and returns max + 1. If the metric is absent or JSON null, meaning no rows, it
	 * returns 1. For example, a max of 4 gives 5.
	 */
	public Long getMaxIndex (String indexField, APIRequest apiRequest, Rule searchRule) throws Exception {
		ListInfo listInfo = new ListInfo();
		String metricOperation = indexField + ":max";
		listInfo.setFieldsRequired(Collections.singletonList(metricOperation));
		if(searchRule!=null) {
			listInfo.setSearchRule(searchRule);
		}
		DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(apiRequest.entity);
		// The metrics data is read as a JSONObject array, and only its first element holds the
		// aggregate.
		JSONObject indexObj = ((JSONObject[]) handler.getMetrics(listInfo, apiRequest).getData())[0];
		Long maxIndex = 1L;
		if(indexObj.opt(metricOperation)!=null && indexObj.opt(metricOperation)!=JSONObject.NULL) {
			maxIndex = indexObj.getLong(metricOperation)+1;
		}
		return maxIndex;
	}
	
	/**
	 * Keeps the caller's query criteria and joins but swaps its select columns for MAX(index
	 * column). The caller's query object is changed in place. An unknown module makes TABLEDET.get
	 * return null, which fails here.
	 */
	public Long getMaxIndex (String module, SelectQueryImpl sql) throws Exception {
		Column col = Column.getColumn(TABLEDET.get(module)[0], TABLEDET.get(module)[1]).maximum();
		List<Column> selCols = sql.getSelectColumns();
		for(int i=0;i< selCols.size();i++) {
			sql.removeSelectColumn(selCols.get(i));
		}
		sql.addSelectColumn(col);
		CVTableModelImpl sqlImpl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sql);
		Long maxIndex = 1L;
		// A null cell means no rows matched, so the first index is 1.
		if(sqlImpl.getValueAt(0,0)!=null) {
			maxIndex = new Long(sqlImpl.getValueAt(0,0).toString()) +1;
		}
		return maxIndex;
	}
	
	/**
	 * Gives indexes 1..n to the rows in the order of ids. The fetched row count, within crit and
	 * joins, must equal ids.length, or an SDPAPIException with code 4001 is thrown. For ids
	 * [7,3,9], row 7 gets 1, row 3 gets 2 and row 9 gets 3, and all of them are saved by one
	 * update at the end.
	 */
	public void reorderIndexInDB(String module, Long[] ids, Criteria crit, List<Join> joins) throws Exception {
		String[] tableDetails = TABLEDET.get(module);
		SelectQuery sql = new SelectQueryImpl(Table.getTable(tableDetails[0]));
		sql.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[2]));
		sql.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[1]));
		sql.setCriteria(crit);
		if(joins != null) {
			for (Join join : joins) {
				sql.addJoin(join);
			}
		}
		DataObject dobj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
		if (dobj.size(tableDetails[0]) != ids.length) {
			throw new SDPAPIException("sdp.admin.common.organize.enterallids", 4001);
		}
		for (int i = 0; i < ids.length; i++) {
			Row row = dobj.getRow(tableDetails[0], new Criteria(Column.getColumn(tableDetails[0], tableDetails[2]), ids[i], QueryConstants.EQUAL));
			row.set(tableDetails[1], Integer.valueOf(i + 1));
			dobj.updateRow(row);
		}
		ResourcesUtil.getInstance().update(dobj);
	}
	
	/**
	 * Moves every row whose index is above the deleted index down by one, within crit and joins. A
	 * null crit applies the shift to the whole table. With indexes 1..5 and index 3 deleted, rows
	 * 4 and 5 become 3 and 4.
	 */
	public void handleIndexForEntityDelete(Criteria crit, List<Join> joins, String module, Long index) throws Exception {
		String[] tableDetails = TABLEDET.get(module);	
		if(crit!=null) {
			crit = crit.and(new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), index, QueryConstants.GREATER_THAN));
		}
		else {
			crit = new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), index, QueryConstants.GREATER_THAN);
		}
		UpdateQuery updateQuery = new UpdateQueryImpl(tableDetails[0]);
		if(joins!=null) {
			for (Join join : joins) {
				updateQuery.addJoin(join);
			}
		}
		updateQuery.setCriteria(crit);
		Column indexCol = Column.createOperation(Operation.operationType.SUBTRACT, Column.getColumn(tableDetails[0], tableDetails[1]), 1);
		// The computed "index - 1" column has no type of its own, so it is set to BIGINT here.
		indexCol.setType(Types.BIGINT);
		updateQuery.setUpdateColumn(tableDetails[1], indexCol);
		ResourcesUtil.getInstance().update(updateQuery);
	}

}
