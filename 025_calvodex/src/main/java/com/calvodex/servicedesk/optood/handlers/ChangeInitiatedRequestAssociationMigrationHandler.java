/*
 * Migrates associations in which a change initiated a request, one IncidentCausedByChange mapping
 * row per entity. getTotalCount parses the primary key definition into the table and key column
 * fields used by the other methods. It then either returns the stored failure count on a re-run or
 * counts the rows selected by getEntitySelectQuery. getData emits the request and change IDs of
 * one row as JSON and stores the change ID as a transient value, which getMetaDataJSON uses for
 * the per-change URL.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChangeInitiatedRequestAssociationMigrationHandler extends DefaultEntityMigrationHandler
{	
	@Override
	public String getPluralName() throws Exception
	{
		return "request_initiated_by_changes";
	}

	@Override
	public List<String> getDependentsList() throws Exception
	{
		ArrayList<String> dependentsList = new ArrayList<String>();
		dependentsList.add("change");
		dependentsList.add("request");
		return dependentsList;
	}

	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception
	{
		  // This assigns the inherited created-time field, not just a local, so the handler keeps
		  // "CREATEDTIME" there after this call.
		  entityCreatedTimeField = "CREATEDTIME"; 
		  // Only associations whose change and request were both created within the migration time range are selected.
		  
		  SelectQueryImpl chSql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		    chSql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
		    Criteria changeCreatedTimeCriteria = new Criteria(Column.getColumn("ChangeDetails", entityCreatedTimeField), Long.valueOf(startTime), 5);
		    chSql.setCriteria(changeCreatedTimeCriteria.and(Column.getColumn("ChangeDetails", entityCreatedTimeField), Long.valueOf(endTime), 6));
		    // Wrapping the change ID subquery in a DerivedColumn lets the mapping's CHANGEID be
		    // tested against every in-range change without a join.
		    DerivedColumn column = new DerivedColumn("CHANGEID", chSql);
		    
		    Criteria changeCriteria = new Criteria(Column.getColumn("IncidentCausedByChange", "CHANGEID"), column, 8);

		    SelectQueryImpl reqSql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		    reqSql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		    Criteria requestCreatedTimeCriteria = new Criteria(Column.getColumn("WorkOrder", entityCreatedTimeField), Long.valueOf(startTime), 5);
		    reqSql.setCriteria(requestCreatedTimeCriteria.and(Column.getColumn("WorkOrder", entityCreatedTimeField), Long.valueOf(endTime), 6));
		    DerivedColumn column1 = new DerivedColumn("WORKORDERID", reqSql);
		    
		    Criteria requestCriteria = new Criteria(Column.getColumn("IncidentCausedByChange", "WORKORDERID"), column1, 8);

		    // A row is kept only when both its request and its change pass the time-range
		    // subqueries.
		    sql.setCriteria(requestCriteria.and(changeCriteria));
		    // This column is removed again by getTotalCount, which selects a count instead.
		    sql.addSelectColumn(Column.getColumn(entityTableName, "CHANGEID"));
	    return sql;
	}

	@Override
	public Long getTotalCount() throws Exception {
	     migrationStatus = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
	     String primaryKeyDefinition = this.entityDetails.getPrimaryKeyDefinition();
	      // "Table:col" splits at the first colon into table Table and column COL. A definition
	      // without a colon makes substring throw.
	      int index = primaryKeyDefinition.indexOf(':');
	      this.entityTableName = primaryKeyDefinition.substring(0, index);
	      this.entityColumnName = primaryKeyDefinition.substring(index + 1).toUpperCase();
	      // When re-running, the failure count already stored on the entity is the total, and the
	      // database is not queried.
	      if (migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue()) {
	        return entityDetails.getFailureCount();
	      }
	      SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(this.entityTableName));
	      sql = getEntitySelectQuery(sql);
	      // This swaps the CHANGEID column for COUNT of the key column, so the query returns one
	      // count value.
	      sql.removeSelectColumn(Column.getColumn(this.entityTableName, "CHANGEID"));
	      sql.addSelectColumn(Column.getColumn(this.entityTableName, this.entityColumnName).count());
	      return DButilities.getInstance().executeAndGetCountFromDB(sql, 1);
	}

	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		
		SelectQueryImpl changeToReqSql = new SelectQueryImpl(Table.getTable(this.entityTableName));
		changeToReqSql.addSelectColumn(Column.getColumn(this.entityTableName, "*"));
		// This loads every column of the mapping rows for this entity's primary key. Only the
		// first row is read below.
		changeToReqSql.setCriteria(new Criteria(Column.getColumn(this.entityTableName, this.entityColumnName), entityDetails.getPrimaryKeyValue(), 0));
		DataObject dob = DataAccessUtil.getInstance().get(changeToReqSql);
		Map<String, String> changeRequestAssociationMap = new HashMap<>();
		JSONObject changeRequestAssociation = new JSONObject();
		// With no matching row, the result is an empty JSON object and no transient map is set.
		if (!dob.isEmpty() && dob.containsTable(this.entityTableName))   {
			Row row = dob.getFirstRow(this.entityTableName);
			JSONObject requestIDJSON = new JSONObject();
			// Request 12 and change 7 produce
			// {"request_initiated_by_change":{"request":{"id":"12"},"change":{"id":"7"}}}, with
			// the IDs as strings.
			requestIDJSON.put("id", String.valueOf(row.getLong("WORKORDERID")));
			JSONObject changeIDJSON = new JSONObject();
			changeIDJSON.put("id", String.valueOf(row.getLong("CHANGEID")));
			JSONObject associationJSONObject = new JSONObject();
			associationJSONObject.put("request",requestIDJSON);
			associationJSONObject.put("change",changeIDJSON);
			changeRequestAssociation.put("request_initiated_by_change",associationJSONObject);
			changeRequestAssociationMap.put("changeID", row.getLong("CHANGEID").toString());
			// The key "changeInitiatedRequestAssociationMap" must match the one getMetaDataJSON
			// reads.
			entityDetails.setTransientValue("changeInitiatedRequestAssociationMap", changeRequestAssociationMap);
		}
		return changeRequestAssociation;
	}

	@Override
	public JSONObject getMetaDataJSON(String url, String entityName) {
		JSONObject meta = new JSONObject();
		// This expects getData to have stored the map for this entity, which happens only when a
		// mapping row was found.
		Map<String,String> changeRequestAssociation = (Map) entityDetails.getTransientValue("changeInitiatedRequestAssociationMap");
		String changeID = changeRequestAssociation.get("changeID");
		meta.put("entity", "request_initiated_by_change");
	    // The passed url is overwritten. Change 7 yields changes/7/initiated_requests.
	    url = "changes/"+ changeID + "/initiated_requests";
	    meta.put("url", url);
		return meta;
	}
}
