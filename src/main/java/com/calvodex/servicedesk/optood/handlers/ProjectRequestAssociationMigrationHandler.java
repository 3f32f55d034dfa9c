/*
 * Migrates links between projects and requests, sending each project as one unit that carries all
 * of its request ids. getTotalCount reads the table name from the key definition and stores it in
 * entityTableName, then counts the distinct projects. getNextBatch uses that table name and must
 * run after it: it groups link rows by project, up to BATCH_SIZE projects per batch, and stores
 * the groups as a transient value. getData then reads that value for each project in the batch.
 * getEntitySelectQuery keeps only links whose request was created or updated in the time window
 * and whose project was created in it.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Migrates project-to-request links, sent as one unit per project that carries all of that
 * project's request ids.
 */
public class ProjectRequestAssociationMigrationHandler extends DefaultEntityMigrationHandler {

	private static Logger logger = Logger.getLogger(ProjectRequestAssociationMigrationHandler.class.getName());
	public ProjectRequestAssociationMigrationHandler() {
		logger.log(Level.INFO, "ProjectRequestAssociationHandler instantiated");
	}

	@Override
	public Long getTotalCount() throws Exception {
		String primaryKeyDefinition = this.entityDetails.getPrimaryKeyDefinition();
		int index = primaryKeyDefinition.indexOf(":");
		// This sets the shared entityTableName that getNextBatch relies on, so getTotalCount must
		// run before getNextBatch.
		this.entityTableName = primaryKeyDefinition.substring(0, index);
		SelectQueryImpl entityQuery = new SelectQueryImpl(Table.getTable(this.entityTableName));
		entityQuery = getEntitySelectQuery(entityQuery);
		// Each project is one unit, so distinct PROJECTID values are counted rather than link
		// rows: three links across two projects give 2.
		Column distinctColumn = Column.getColumn(this.entityTableName, "PROJECTID").distinct();
		entityQuery.addSelectColumn(distinctColumn.count());
		return DButilities.getInstance().executeAndGetCountFromDB(entityQuery, 1);
	}
	
	@Override
	public ArrayList<Long> getNextBatch() throws Exception {
		Long lastProcessedID = 0L;
		Criteria criteria = null;
		ArrayList<Long> entityIdList = new ArrayList<Long>();
		Map<Long, List<Long>> projectRequestAssociationMap = new HashMap<>();
		SelectQueryImpl entityQuery = new SelectQueryImpl(Table.getTable(this.entityTableName));
		entityQuery.addSelectColumn(Column.getColumn("WOToProjects", "*"));
		entityQuery = getEntitySelectQuery(entityQuery);
		// Sorting by PROJECTID keeps each project's rows together, so grouping them into one map
		// entry works and resuming from the last processed id continues in order.
		entityQuery.addSortColumn(new SortColumn(Column.getColumn(this.entityTableName, "PROJECTID"), false));
		if (this.entityDetails.getLastProcessedID() != null) {
			lastProcessedID = this.entityDetails.getLastProcessedID();
			// For example, if the last processed id is 500, only projects with ids below 500 are
			// fetched.
			criteria = new Criteria(Column.getColumn(this.entityTableName, "PROJECTID"), lastProcessedID,
					QueryConstants.LESS_THAN);
		}
		// The resume criterion is combined with the time window from getEntitySelectQuery.
		criteria = criteria != null ? criteria.and(entityQuery.getCriteria()) : entityQuery.getCriteria();
		entityQuery.setCriteria(criteria);
		DataObject dob = DataAccessUtil.getInstance().get(entityQuery);
		if(dob.containsTable(entityTableName)) {
			Iterator itr = dob.getRows(entityTableName);
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				Long projectId = (Long) row.get("PROJECTID");
				Long woId = (Long) row.get("WORKORDERID");
				// The size is checked before a row is added, so a batch never holds more than
				// BATCH_SIZE projects.
				if(projectRequestAssociationMap.size() == OPtoODConstants.BATCH_SIZE.intValue()
						&& !projectRequestAssociationMap.containsKey(projectId)) {
					// The full result is loaded, but grouping stops at the first row of a new
					// project once BATCH_SIZE projects are held. With BATCH_SIZE 2 and rows for
					// projects 9, 9, 7, 5, the map becomes {9:[a,b], 7:[c]} and grouping stops at
					// project 5.
					break;
				}
				else if (projectRequestAssociationMap.containsKey(projectId)) {
					List<Long> woIdList = projectRequestAssociationMap.get(projectId);
					woIdList.add(woId);
				}
				else {
					List<Long> woIdList = new ArrayList<>();
					woIdList.add(woId);
					projectRequestAssociationMap.put(projectId, woIdList);
					// A project id is added only when it is first seen, so the list has no
					// duplicates and is in descending id order.
					entityIdList.add(projectId);
				}
			}
			// getData reads the grouped request ids for each project from this transient value.
			this.entityDetails.setTransientValue("ProjectRequestAssociationMap", projectRequestAssociationMap);
			return entityIdList;
		}
		return entityIdList;
	}
	
	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		Map<Long, List<Long>> projectRequestAssociationMap = (Map<Long, List<Long>>) this.entityDetails
				.getTransientValue("ProjectRequestAssociationMap");
		// Sent as {"project": {"requests": [...]}} holding every request id grouped for this
		// project.
		List<Long> woList = projectRequestAssociationMap.get(entityDetails.getPrimaryKeyValue());
		JSONObject inputJSON = new JSONObject();
		JSONObject resultsJSON = new JSONObject();
		inputJSON.put("requests", woList);
		resultsJSON.put("project", inputJSON);
		return resultsJSON;
	}
	
	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {		
		// These shared field names set which columns hold the created time and the last-updated
		// time.
		this.entityCreatedTimeField = "CREATEDTIME";
		this.entityLastUpdatedTimeField = "LAST_TECH_UPDATE";
		SelectQueryImpl woSql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		// The LEFT JOIN keeps work orders that have no WorkOrderStates row, so their creation time
		// can still match the window.
		woSql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
		woSql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		// The window leaves out the start and includes the end: with start 1000 and end 2000, a
		// value of 1000 is excluded and 2000 is included.
		Criteria woCreatedTimeCriteria = new Criteria(Column.getColumn("WorkOrder", this.entityCreatedTimeField), Long.valueOf(this.startTime), QueryConstants.GREATER_THAN);
		woCreatedTimeCriteria = woCreatedTimeCriteria.and(Column.getColumn("WorkOrder", this.entityCreatedTimeField), Long.valueOf(this.endTime), QueryConstants.LESS_EQUAL);
		Criteria lastUpdatedTimeCriteria = new Criteria(Column.getColumn("WorkOrderStates", this.entityLastUpdatedTimeField), Long.valueOf(this.startTime), QueryConstants.GREATER_THAN);
		lastUpdatedTimeCriteria = lastUpdatedTimeCriteria.and(Column.getColumn("WorkOrderStates", this.entityLastUpdatedTimeField), Long.valueOf(this.endTime), QueryConstants.LESS_EQUAL);
		woSql.setCriteria(woCreatedTimeCriteria.or(lastUpdatedTimeCriteria));
		DerivedColumn woIdColumn = new DerivedColumn("WORKORDERID", woSql);
		Criteria woCriteria = new Criteria(Column.getColumn("WOToProjects", "WORKORDERID"), woIdColumn, QueryConstants.IN);
		
		SelectQueryImpl pdSql = new SelectQueryImpl(Table.getTable("ProjectDetails"));
		pdSql.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
		Criteria projectCreatedTimeCriteria = new Criteria(Column.getColumn("ProjectDetails", this.entityCreatedTimeField), Long.valueOf(this.startTime), QueryConstants.GREATER_THAN);
		// Projects are filtered on creation time only, while requests can match on either their
		// creation or their last update.
		pdSql.setCriteria(projectCreatedTimeCriteria.and(Column.getColumn("ProjectDetails", this.entityCreatedTimeField), Long.valueOf(this.endTime), QueryConstants.LESS_EQUAL));
		DerivedColumn projectIdColumn = new DerivedColumn("PROJECTID", pdSql);
		Criteria projectCriteria = new Criteria(Column.getColumn("WOToProjects", "PROJECTID"), projectIdColumn, QueryConstants.IN);
		
		// Both subqueries must match for a link to be kept. This replaces any criteria that were
		// already on the query.
		sql.setCriteria(woCriteria.and(projectCriteria));
		return sql;
	}

	@Override
	public JSONObject getMetaDataJSON(String url, String entityName) {
		// Built without the base metadata: the identifier is the project key, and the entry is
		// marked as a custom operation.
		JSONObject meta = new JSONObject();
		meta.put("entity", "project");
		// The project key is the identifier because a whole project's links are sent together as
		// one unit.
		meta.put("identifier", this.entityDetails.getPrimaryKeyValue());
		meta.put("isCustomOperation", true);
		meta.put("url", url);
		return meta;
	}
	
	@Override
	public String getPluralName() throws Exception {
		// E.g. project 42 gives "projects/42/request_associations".
		return "projects/"+ this.entityDetails.getPrimaryKeyValue() + "/request_associations";
	}
	
	@Override
	public ArrayList<String> getDependentsList() throws Exception {
		// The project and request entities are listed as dependents because each link refers to
		// one of each.
		ArrayList<String> dependentsList = new ArrayList<String>();
		dependentsList.add("project");
		dependentsList.add("request");
		return dependentsList;
	}
}
