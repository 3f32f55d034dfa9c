/*
 * Supplies the project-specific steps of an entity migration built on
 * DefaultEntityMigrationHandler. It lists child record ids under a project, reshapes a project's
 * JSON after the parent's transformation, and supplies rename, custom-field and string-field
 * tables. getPreValidationResults scans project estimations and milestones and returns one JSON
 * entry per value above a fixed ceiling. The methods share the inherited entityDetails and
 * entityName; getSubEntityIdList reads the current project's key from entityDetails, so that key
 * must be set first.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectMigrationHandler extends DefaultEntityMigrationHandler{
    private static Logger logger = Logger.getLogger(ProjectMigrationHandler.class.getName());

    public ProjectMigrationHandler(){
        logger.log(Level.INFO,"ProjectMigrationHandler instantiated");
    }

    /**
     * Returns the primary keys of child rows belonging to the current project. Both definitions
     * are read as "table:column" text: for "T:ID", index is 1, the table is "T" and the column is
     * "ID". The table and key column come from the primary key definition, and only the column
     * part of the foreign key definition is used, so the foreign key must live in that same table.
     * Text with no colon makes indexOf return -1, and substring then throws.
     */
    @Override
    public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception{
        Long primaryKeyValue = this.entityDetails.getPrimaryKeyValue();
        ArrayList<Long> subEntityIdList = new ArrayList<>();
        String primaryKeyDefinition = subEntityDetails.getPrimaryKeyDefinition();
        String foreignKeyDefinition = subEntityDetails.getForeignKeyDefinition();
        int index  = primaryKeyDefinition.indexOf(":");
        String tableName = primaryKeyDefinition.substring(0,index);
        String primaryKeyColumn = primaryKeyDefinition.substring(index+1,primaryKeyDefinition.length());

        int index1 = foreignKeyDefinition.indexOf(":");
        String foreignKeyColumn = foreignKeyDefinition.substring(index1+1,foreignKeyDefinition.length());

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, primaryKeyColumn));
        // Matches child rows whose foreign key column holds the current project's key.
        Criteria criteria = new Criteria(Column.getColumn(tableName,foreignKeyColumn),primaryKeyValue,0);
        // only tasks that are not under a milestone
        if("project_task".equals(subEntityDetails.getEntityName())) {
            criteria = criteria.and(new Criteria(Column.getColumn(tableName,"MILESTONEID"),null,0));
        }
        sql.setCriteria(criteria);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        // An empty result has no such table, so the method returns an empty list rather than
        // failing; the cast expects the key column to hold Long values.
        if(dob.containsTable(tableName)){
            Iterator itr = dob.getRows(tableName);
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                subEntityIdList.add((Long)row.get(primaryKeyColumn));
            }
        }
        return subEntityIdList;
    }

    /**
     * Runs the parent's transformation first and then edits the project object stored under
     * entityName in the returned wrapper; if that entry is missing, the get or the cast fails.
     */
    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        entityData = super.getTransformedEntityData(entityData);
        JSONObject entityJSON = (JSONObject)entityData.get(entityName);
        if(entityJSON.has("attachments")){
            entityJSON.remove("attachments");
        }

        // Custom field values that arrive as the literal text "null" become JSON null, so
        // {"a":"null","b":"x"} turns into {"a":null,"b":"x"}. Only existing keys are overwritten,
        // so the key set does not change during the iteration.
        if(entityJSON.has("udf_fields")){
            JSONObject udf_fields = (JSONObject)entityJSON.get("udf_fields");

            for (Iterator<String> keys = udf_fields.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = udf_fields.get(key);
                if("null".equals(value)){
                    udf_fields.put(key,JSONObject.NULL);
                }
            }
        }
        return entityData;
    }

    /**
     * Each key is a project attribute name to rename and its value is the new name; for example,
     * "code" becomes "project_code".
     */
    @Override
    public Map<String, String>  getOPtoODAtrributeMap() throws Exception{
        Map<String,String> renamedAttributes = new HashMap<String, String>();
        renamedAttributes.put("code","project_code");
        renamedAttributes.put("type","project_type");
        renamedAttributes.put("requester","project_requester");
        renamedAttributes.put("template","project_template");
        renamedAttributes.put("projected_end_time","projected_end");
        renamedAttributes.put("members","project_members");
        return renamedAttributes;
    }

    /**
     * Describes where project custom fields live: the entity name they are grouped under, a table
     * name pattern and the PROJECT module.
     */
    @Override
    public Map getUdfModuleMap() throws Exception{
        Map udfModuleMap = new HashMap();
        udfModuleMap.put("entity_name","project_udf_fields");
        udfModuleMap.put("tablename","Project_Fields*");
        udfModuleMap.put("module","PROJECT");
        return udfModuleMap;
    }

    /**
     * "project_code" here is the renamed form of "code" from the attribute map, so the two lists
     * must stay in step.
     */
    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
        ArrayList<String> list = new ArrayList<String>();
        list.add("title");
        list.add("project_code");
        return list;
    }

    /**
     * Collects pre-migration warnings without changing data. Each warning holds entity_id, entity
     * ("project" or "milestone"), field_name, entity_title and message. Hour limits are five
     * digits and cost limits are twelve digits. A value equal to its limit passes; only a larger
     * value is reported.
     */
    @Override
    public JSONArray getPreValidationResults() throws Exception{
            Long maxEstHrs = 99999L;
            Long maxActHrs = 99999L;
            Long maxEstCost = 999999999999L;
            Long maxActCost = 999999999999L;
            Long maxEstHrsMilestone = 99999L;
            Long maxActHrsMilestone = 99999L;
            JSONArray toReturnArray = new JSONArray();
            SelectQueryImpl sql = ProjectUtil.getInstance().getProjectSelectQuery();
            // The query narrows rows by comparing the four estimation columns against their
            // limits, joined with OR, so a row returns when any one column qualifies; the Java
            // checks below then decide which fields to report.
            Criteria cri = new Criteria(Column.getColumn("ProjectEstimations", "ESTIMATEDHOURS"), maxEstHrs, 5);
            cri = cri.or(new Criteria(Column.getColumn("ProjectEstimations", "ACTUALTASKHOURS"), maxActHrs, 5));
            cri = cri.or(new Criteria(Column.getColumn("ProjectEstimations", "ESTIMATEDCOST"), maxEstCost, 5));
            cri = cri.or(new Criteria(Column.getColumn("ProjectEstimations", "TOT_TASKHOURS_COST"), maxActCost, 5));
            sql.setCriteria(cri);
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            if (dObj != null && dObj.containsTable("ProjectEstimations")) {
                Iterator itr = dObj.getRows("ProjectEstimations");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    // Takes the project title from the ProjectDetails row linked to this
                    // estimation row in the same result.
                    Row projectDetRow = dObj.getRow("ProjectDetails", row);
                    String projectTitle = projectDetRow.getString("TITLE");
                    // Each value is checked for null before the comparison, because unboxing null
                    // would throw. One row can give up to four entries; for example, estimated
                    // hours of 120000 with actual hours of 40 gives only an Estimated Hours entry.
                    Long estHrs = row.getLong("ESTIMATEDHOURS");
                    Long actHrs = row.getLong("ACTUALTASKHOURS");
                    // Costs are read as Double and compared numerically with the Long limits, so
                    // 999999999999.5 counts as over the limit.
                    Double estCost = row.getDouble("ESTIMATEDCOST");
                    Double actCost = row.getDouble("TOT_TASKHOURS_COST");
                    Long id = row.getLong("PROJECTID");

                    if (estHrs != null) {
                        if (estHrs > maxEstHrs) {
                            JSONObject jObj = new JSONObject();
                            jObj.put("entity_id", id);
                            jObj.put("entity", "project");
                            jObj.put("field_name", "Estimated Hours");
                            jObj.put("entity_title", projectTitle);
                            jObj.put("message", "In OD the maximum allowed value for Estimated Hours is, " + maxEstHrs.toString());
                            toReturnArray.put(jObj);
                        }
                    }

                    if (actHrs != null) {
                        if (actHrs > maxActHrs) {
                            JSONObject jObj = new JSONObject();
                            jObj.put("entity_id", id);
                            jObj.put("entity", "project");
                            jObj.put("field_name", "Actual Hours");
                            jObj.put("entity_title", projectTitle);
                            jObj.put("message", "In OD the maximum allowed value for Actual Hours is, " + maxActHrs.toString());
                            toReturnArray.put(jObj);
                        }
                    }

                    if(estCost != null){
                        if(estCost > maxEstCost){
                            JSONObject jObj = new JSONObject();
                            jObj.put("entity_id", id);
                            jObj.put("entity", "project");
                            jObj.put("field_name", "Estimated Cost");
                            jObj.put("entity_title", projectTitle);
                            jObj.put("message", "In OD the maximum allowed value for Estimated Cost is, " + maxEstCost.toString());
                            toReturnArray.put(jObj);
                        }
                    }

                    if(actCost != null){
                        if(actCost > maxActCost){
                            JSONObject jObj = new JSONObject();
                            jObj.put("entity_id", id);
                            jObj.put("entity", "project");
                            jObj.put("field_name", "Actual cost");
                            jObj.put("entity_title", projectTitle);
                            jObj.put("message", "In OD the maximum allowed value for Actual Cost is, " + maxActCost.toString());
                            toReturnArray.put(jObj);
                        }
                    }
                }
            }

        // The milestone pass reuses sql, cri and dObj and appends to the same array, so project
        // entries come before milestone entries. Only hours are checked for milestones, and the
        // title comes from the milestone row itself.
        sql = MileStoneUtil.getInstance().getMileStoneSelectQuery();
        cri = new Criteria(Column.getColumn("MileStoneDetails","ESTIMATEDHOURS"),maxEstHrsMilestone,5);
        cri = cri.or(new Criteria(Column.getColumn("MileStoneDetails","ACTUALTASKHOURS"),maxActHrsMilestone,5));
        sql.setCriteria(cri);
        dObj = DataAccessUtil.getInstance().get(sql);
        if(dObj != null){
            if(dObj.containsTable("MileStoneDetails")){
                Iterator itr = dObj.getRows("MileStoneDetails");
                while(itr.hasNext()){
                    Row row = (Row)itr.next();
                    Long estHrs = row.getLong("ESTIMATEDHOURS");
                    Long actHrs = row.getLong("ACTUALTASKHOURS");
                    String title = row.getString("TITLE");
                    Long id = row.getLong("MILESTONEID");


                    if(estHrs != null){
                        if(estHrs > maxEstHrsMilestone){
                            JSONObject jObj = new JSONObject();
                            jObj.put("entity_id",id);
                            jObj.put("entity","milestone");
                            jObj.put("field_name","Estimated Hours");
                            jObj.put("entity_title", title);
                            jObj.put("message","In OD the maximum allowed value for Estimated Hours is " + maxEstHrsMilestone.toString());
                            toReturnArray.put(jObj);
                        }
                    }

                    if(actHrs != null){
                        if(actHrs > maxActHrsMilestone){
                            JSONObject jObj = new JSONObject();
                            jObj.put("entity_id",id);
                            jObj.put("entity","milestone");
                            jObj.put("field_name","Actual Hours");
                            jObj.put("entity_title", title);
                            jObj.put("message","In OD the maximum allowed value for Actual Hours is " + maxActHrsMilestone.toString());
                            toReturnArray.put(jObj);
                        }
                    }
                }
            }
        }
        // An empty array means no project or milestone value was above its limit.
        return toReturnArray;
    }
}
