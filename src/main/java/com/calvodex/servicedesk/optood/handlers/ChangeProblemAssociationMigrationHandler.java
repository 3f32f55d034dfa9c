/*
 * Migrates links between problems and changes from the ProblemToChangeMapping table, one record at
 * a time. getTotalCount derives the table and column names from the primary key definition, then
 * returns either the failure count on a re-run or the number of mapping rows whose problem and
 * change both fall in the time window built by getEntitySelectQuery. getData reads one mapping row
 * and returns a JSON body pairing the problem and change ids. The change id it stores as a
 * transient value is what getMetaDataJSON uses to target the change's problems URL, so getData
 * must run first and find a row.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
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

public class ChangeProblemAssociationMigrationHandler extends DefaultEntityMigrationHandler {
    @Override
    public String getPluralName() throws Exception {
        return "problem_change_associations";
    }

    @Override
    public List<String> getDependentsList() throws Exception {
        // Lists the two entities whose ids each association body carries.
        ArrayList<String> dependentsList = new ArrayList<String>();
        dependentsList.add("change");
        dependentsList.add("problem");
        return dependentsList;
    }

    @Override
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
        // Changes are windowed on their creation time and problems on their reported time.
        String changeCreatedTimeField = "CREATEDTIME";
        String problemCreatedTimeField = "REPORTEDTIME";
        SelectQueryImpl ChSql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        ChSql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        // The lower bound is exclusive and the upper inclusive: for a window of 1000 to 2000, a
        // change created at 1000 is excluded and one at 2000 is included.
        Criteria changeCreatedTimeCriteria = new Criteria(Column.getColumn("ChangeDetails", changeCreatedTimeField), Long.valueOf(startTime), QueryConstants.GREATER_THAN);
        ChSql.setCriteria(changeCreatedTimeCriteria.and(Column.getColumn("ChangeDetails", changeCreatedTimeField), Long.valueOf(endTime), QueryConstants.LESS_EQUAL));
        DerivedColumn derivedColumn = new DerivedColumn("CHANGEID", ChSql);
        // Keeps mapping rows whose CHANGEID is an in-window change; combined with the problem
        // filter below, both ends of the link must be in the window.
        Criteria changeCriteria = new Criteria(Column.getColumn("ProblemToChangeMapping", "CHANGEID"), derivedColumn, QueryConstants.IN);
        SelectQueryImpl problemSQL = new SelectQueryImpl(Table.getTable("Problem"));
        problemSQL.addSelectColumn(Column.getColumn("Problem", "PROBLEMID"));
        Criteria problemCreatedTimeCriteria = new Criteria(Column.getColumn("Problem", problemCreatedTimeField), Long.valueOf(startTime), QueryConstants.GREATER_THAN);
        // Uses REPORTEDTIME with the same bounds, so a problem reported at exactly endTime is
        // still counted.
        problemSQL.setCriteria(problemCreatedTimeCriteria.and(Column.getColumn("Problem", problemCreatedTimeField), Long.valueOf(endTime), QueryConstants.LESS_EQUAL));
        DerivedColumn derivedColumn1 = new DerivedColumn("PROBLEMID", problemSQL);
        Criteria problemCriteria = new Criteria(Column.getColumn("ProblemToChangeMapping", "PROBLEMID"), derivedColumn1, QueryConstants.IN);
        sql.setCriteria(problemCriteria.and(changeCriteria));
        // getTotalCount removes this same column by name before adding a count, so the two must
        // match.
        sql.addSelectColumn(Column.getColumn(this.entityTableName, "CHANGEID"));
        return sql;
    }

    @Override
    public Long getTotalCount() throws Exception {
        migrationStatus = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
        String primaryKeyDefinition = this.entityDetails.getPrimaryKeyDefinition();
        // Splits the "table:column" definition at the first ':'; "Mapping:id" yields table
        // "Mapping" and column "ID".
        int index = primaryKeyDefinition.indexOf(':');
        this.entityTableName = primaryKeyDefinition.substring(0, index);
        this.entityColumnName = primaryKeyDefinition.substring(index + 1).toUpperCase();
        // The table and column names are set before this return because getData and
        // getEntitySelectQuery use them on a re-run as well.
        if (migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue()) {
            return this.entityDetails.getFailureCount();
        }
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(this.entityTableName));
        sql = this.getEntitySelectQuery(sql);
        sql.removeSelectColumn(Column.getColumn(this.entityTableName, "CHANGEID"));
        // With the ID column swapped for count(*), the query yields a single count of matching
        // mapping rows.
        sql.addSelectColumn(Column.getColumn(this.entityTableName, "*").count());
        return DButilities.getInstance().executeAndGetCountFromDB(sql, 1);
    }

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        SelectQueryImpl changeToReqSql = new SelectQueryImpl(Table.getTable(this.entityTableName));
        changeToReqSql.addSelectColumn(Column.getColumn(this.entityTableName, "*"));
        // Fetches the mapping row for the record now being migrated, by its primary-key value.
        changeToReqSql.setCriteria(new Criteria(Column.getColumn(this.entityTableName, this.entityColumnName), this.entityDetails.getPrimaryKeyValue(), QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(changeToReqSql);
        Row row;
        Map<String,String> changeProblemAssociationMap = new HashMap<>();
        JSONObject changeProblemAssociation  = new JSONObject();
        // If no row matches, an empty JSON object is returned and the transient map is not stored.
        if (!dob.isEmpty() && dob.containsTable(this.entityTableName)) {
            row = dob.getFirstRow(this.entityTableName);
            JSONObject problemIDJSON = new JSONObject();
            // Ids are sent as strings: PROBLEMID 4 and CHANGEID 9 give
            // {"problem_change_association":{"problem":{"id":"4"},"change":{"id":"9"}}}.
            problemIDJSON.put("id", String.valueOf(row.getLong("PROBLEMID")));
            JSONObject changeIDJSON = new JSONObject();
            changeIDJSON.put("id", String.valueOf(row.getLong("CHANGEID")));
            JSONObject associationJSONArray = new JSONObject();
            associationJSONArray.put("problem", problemIDJSON);
            associationJSONArray.put("change", changeIDJSON);
            changeProblemAssociation.put("problem_change_association", associationJSONArray);
            changeProblemAssociationMap.put("changeID",row.getLong("CHANGEID").toString());
            // Kept so getMetaDataJSON can build the URL for this same record without querying
            // again.
            this.entityDetails.setTransientValue("changeProblemAssociationMap", changeProblemAssociationMap);
        }
        return changeProblemAssociation;
    }

    @Override
    public JSONObject getMetaDataJSON(String url, String entityName){
        JSONObject meta = new JSONObject();
        // The map is present only when getData has found a row for this entity.
        Map<String, String> changeProblemAssociation = (Map<String, String>) entityDetails.getTransientValue("changeProblemAssociationMap");
        String changeID = changeProblemAssociation.get("changeID");
        meta.put("entity", "problem_change_association");
        // The passed-in url is replaced; change id 9 gives "changes/9/problems".
        url="changes/"+changeID+"/problems";
        meta.put("url", url);
        return meta;
    }
}
