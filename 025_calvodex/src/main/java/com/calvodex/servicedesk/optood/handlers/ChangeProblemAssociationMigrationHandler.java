/*
 * Migrates problem-to-change associations from ProblemToChangeMapping, one row per entity.
 * getTotalCount splits the primary key definition into the table and key column fields used by
 * getEntitySelectQuery and getData. It then returns the stored failure count on a re-run, or
 * counts the rows that getEntitySelectQuery matches. getData returns the problem and change IDs of
 * one mapping row as JSON and stores the change ID as a transient value. getMetaDataJSON reads
 * that value to build the change's problems URL.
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

public class ChangeProblemAssociationMigrationHandler extends DefaultEntityMigrationHandler
{

	@Override
	public String getPluralName() throws Exception
	{
		return "problem_change_associations";
	}

	@Override
	public List<String> getDependentsList() throws Exception
	{
		ArrayList<String> dependentsList = new ArrayList<String>();
		dependentsList.add("change");
		dependentsList.add("problem");
		return dependentsList;
	}

	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception
	{
		 // Unlike the request association handlers, these are locals, so the inherited
		 // entityCreatedTimeField is not changed here. Problems are bounded by REPORTEDTIME rather
		 // than CREATEDTIME.
		 String changeCreatedTimeField = "CREATEDTIME"; 
		 String problemCreatedTimeField = "REPORTEDTIME";
		  // Only associations whose change and problem were both created within the migration time range are selected.
		  
		  SelectQueryImpl chSql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		    chSql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
		    Criteria changeCreatedTimeCriteria = new Criteria(Column.getColumn("ChangeDetails", changeCreatedTimeField), Long.valueOf(startTime), 5);
		    chSql.setCriteria(changeCreatedTimeCriteria.and(Column.getColumn("ChangeDetails", changeCreatedTimeField), Long.valueOf(endTime), 6));
		    // The in-range change IDs form a derived-column subquery that the mapping's CHANGEID
		    // is tested against.
		    DerivedColumn column = new DerivedColumn("CHANGEID", chSql);
		    
		    Criteria changeCriteria = new Criteria(Column.getColumn("ProblemToChangeMapping", "CHANGEID"), column, 8);

		    SelectQueryImpl probSql = new SelectQueryImpl(Table.getTable("Problem"));
		    probSql.addSelectColumn(Column.getColumn("Problem", "PROBLEMID"));
		    Criteria problemCreatedTimeCriteria = new Criteria(Column.getColumn("Problem", problemCreatedTimeField), Long.valueOf(startTime), 5);
		    probSql.setCriteria(problemCreatedTimeCriteria.and(Column.getColumn("Problem", problemCreatedTimeField), Long.valueOf(endTime), 6));
		    // The problem subquery selects PROBLEMID from problems whose REPORTEDTIME is bounded
		    // by startTime and endTime.
		    DerivedColumn column1 = new DerivedColumn("PROBLEMID", probSql);
		    
		    Criteria problemCriteria = new Criteria(Column.getColumn("ProblemToChangeMapping", "PROBLEMID"), column1, 8);

		    // A mapping row is kept only if both its problem and its change pass their time-range
		    // subqueries.
		    sql.setCriteria(problemCriteria.and(changeCriteria));
		    // getTotalCount later removes this column to select a count instead.
		    sql.addSelectColumn(Column.getColumn(entityTableName, "CHANGEID"));
	    return sql;
	}

	@Override
	public Long getTotalCount() throws Exception {
	     migrationStatus = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
	     String primaryKeyDefinition = this.entityDetails.getPrimaryKeyDefinition();
	      // For "Table:col", the table becomes Table and the column COL. A definition with no
	      // colon makes substring throw.
	      int index = primaryKeyDefinition.indexOf(':');
	      this.entityTableName = primaryKeyDefinition.substring(0, index);
	      this.entityColumnName = primaryKeyDefinition.substring(index + 1).toUpperCase();
	      // A re-run reports the entity's stored failure count and skips the count query.
	      if (migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue()) {
	        return entityDetails.getFailureCount();
	      }
	      SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(this.entityTableName));
	      sql = getEntitySelectQuery(sql);
	      // The CHANGEID column from getEntitySelectQuery is replaced by COUNT of the key column,
	      // so the query yields one number.
	      sql.removeSelectColumn(Column.getColumn(this.entityTableName, "CHANGEID"));
	      sql.addSelectColumn(Column.getColumn(this.entityTableName, this.entityColumnName).count());
	      return DButilities.getInstance().executeAndGetCountFromDB(sql, 1);
	}

	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		
		SelectQueryImpl changeToReqSql = new SelectQueryImpl(Table.getTable(this.entityTableName));
		changeToReqSql.addSelectColumn(Column.getColumn(this.entityTableName, "*"));
		// The variable name says request, but this loads the ProblemToChangeMapping-keyed table's
		// rows for this entity's primary key value. Only the first row is used.
		changeToReqSql.setCriteria(new Criteria(Column.getColumn(this.entityTableName, this.entityColumnName), entityDetails.getPrimaryKeyValue(), 0));
		DataObject dob = DataAccessUtil.getInstance().get(changeToReqSql);
		Map<String, String> changeProblemAssociationMap = new HashMap<>();
		JSONObject changeProblemAssociation = new JSONObject();
		// No match returns an empty JSON object and leaves the transient map unset.
		if (!dob.isEmpty() && dob.containsTable(this.entityTableName))   {
			Row row = dob.getFirstRow(this.entityTableName);
			JSONObject problemIDJSON = new JSONObject();
			// Problem 4 and change 7 give
			// {"problem_change_association":{"problem":{"id":"4"},"change":{"id":"7"}}}. Despite
			// its name, associationJSONArray is a JSON object.
			problemIDJSON.put("id", String.valueOf(row.getLong("PROBLEMID")));
			JSONObject changeIDJSON = new JSONObject();
			changeIDJSON.put("id", String.valueOf(row.getLong("CHANGEID")));
			JSONObject associationJSONArray = new JSONObject();
			associationJSONArray.put("problem",problemIDJSON);
			associationJSONArray.put("change",changeIDJSON);
			changeProblemAssociation.put("problem_change_association",associationJSONArray);
			changeProblemAssociationMap.put("changeID", row.getLong("CHANGEID").toString());
			// getMetaDataJSON looks up this same key to get the change ID.
			entityDetails.setTransientValue("changeProblemAssociationMap", changeProblemAssociationMap);
		}
		return changeProblemAssociation;
	}

	@Override
	public JSONObject getMetaDataJSON(String url, String entityName) {
		JSONObject meta = new JSONObject();
		// This depends on getData having found a row, since only then is this map stored.
		Map<String,String> changeProblemAssociation = (Map) entityDetails.getTransientValue("changeProblemAssociationMap");
		String changeID = changeProblemAssociation.get("changeID");
		meta.put("entity", "problem_change_association");
	    // The url argument is replaced. Change 7 gives changes/7/problems.
	    url = "changes/"+ changeID +"/problems";
	    meta.put("url", url);
		return meta;
	}
}
