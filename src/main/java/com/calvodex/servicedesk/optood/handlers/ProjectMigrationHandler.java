/*
 * Prepares projects for migration by adding project-specific steps to the base handler's flow. It
 * finds a project's sub-entities through a foreign key and keeps only tasks that have no
 * milestone. It then removes attachments from the payload and turns "null" strings in user-defined
 * fields into JSON null. It also supplies the attribute renames, the user-defined-field module
 * settings and the string fields for the base handler. Before the migration starts, it looks for
 * projects and milestones whose hours or costs go over fixed limits and returns one report entry
 * for each value that is too large. The methods read the current project from the inherited
 * entityDetails, so that must be set before they run.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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

/**
 * Migration handler for projects: collects sub-entities, reshapes the payload, renames attributes
 * and checks size limits before migration.
 */
public class ProjectMigrationHandler extends DefaultEntityMigrationHandler {
	
	private static Logger logger = Logger.getLogger(ProjectMigrationHandler.class.getName());
	
	public ProjectMigrationHandler() {
		logger.log(Level.INFO, "ProjectMigrationHandler instantiated");
	}
	
	@Override
	public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception {
		// The parent key comes from the inherited entityDetails, so it must already point at the
		// current project; a null value would become a criterion that compares the foreign key
		// with null.
		Long primaryKeyValue = this.entityDetails.getPrimaryKeyValue();
		ArrayList<Long> subEntityIdList = new ArrayList<Long>();
		String primaryKeyDefinition = subEntityDetails.getPrimaryKeyDefinition();
		String foreignKeyDefinition = subEntityDetails.getForeignKeyDefinition();
		// Both definitions use the form "TABLE:COLUMN", so "T:ID" gives table "T" and column "ID".
		// A definition with no colon gives an index of -1, and substring then throws
		// StringIndexOutOfBoundsException.
		int index = primaryKeyDefinition.indexOf(":");
		String tableName = primaryKeyDefinition.substring(0, index);
		String primaryKeyColumn = primaryKeyDefinition.substring(index + 1, primaryKeyDefinition.length());
		int foreignKeyIndex = foreignKeyDefinition.indexOf(":");
		// Only the column part of the foreign key definition is used, and that column is looked up
		// in the primary key's table.
		String foreignKeyColumn = foreignKeyDefinition.substring(foreignKeyIndex + 1,
				foreignKeyDefinition.length());
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(Column.getColumn(tableName, primaryKeyColumn));
		Criteria criteria = new Criteria(Column.getColumn(tableName, foreignKeyColumn), primaryKeyValue, QueryConstants.EQUAL);
		// The entity name must match exactly, including case, for the milestone filter to apply.
		if ("project_task".equals(subEntityDetails.getEntityName())) {
			// only tasks not attached to a milestone
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "MILESTONEID"), null, QueryConstants.EQUAL));	
		}
		sql.setCriteria(criteria);
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		// With no matching rows the table is absent from the DataObject, so an empty list is
		// returned.
		if(dob.containsTable(tableName)) {
			Iterator itr = dob.getRows(tableName);
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				// The primary key column is cast to Long, so it must hold long values.
				subEntityIdList.add((Long) row.get(primaryKeyColumn));
			}
		}
		return subEntityIdList;
	}
	
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		// The base transformation runs first; the project JSON is then found under entityName.
		entityData = super.getTransformedEntityData(entityData);
		// If entityName is missing, JSONObject.get throws a JSONException. If the value is not an
		// object, the cast throws a ClassCastException.
		JSONObject entityJSON = (JSONObject) entityData.get(entityName);
		if(entityJSON.has("attachments")) {
			entityJSON.remove("attachments");
		}
		if(entityJSON.has("udf_fields")) {
			JSONObject udfFields = (JSONObject) entityJSON.get("udf_fields");
			Iterator<String> keys = udfFields.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				Object value = udfFields.get(key);
				// Only the literal string "null" becomes JSON null; real nulls and all other
				// values stay unchanged.
				if("null".equals(value)) {
					udfFields.put(key, JSONObject.NULL);
				}
			}
		}
		return entityData;
	}
	
	@Override
	public Map<String, String> getOPtoODAtrributeMap() throws Exception {
		// A new map is built on each call. Keys are source attribute names and values are the
		// names they are renamed to.
		Map<String, String> renamedAttributes = new HashMap<>();
		renamedAttributes.put("code", "project_code");
		renamedAttributes.put("type", "project_type");
		renamedAttributes.put("requester", "project_requester");
		renamedAttributes.put("template", "project_template");
		renamedAttributes.put("projected_end_time", "projected_end");
		renamedAttributes.put("members", "project_members");
		return renamedAttributes;
	}
	
	@Override
	public Map getUdfModuleMap() throws Exception {
		Map udfModuleMap = new HashMap<>();
		// These three keys are the settings this handler passes to the base handler for project
		// user-defined fields.
		udfModuleMap.put("entity_name", "project_udf_fields");
		udfModuleMap.put("tablename", "Project_Fields*");
		udfModuleMap.put("module", "PROJECT");
		return udfModuleMap;
	}
	
	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		// The names listed here are the renamed ones, so "project_code" is "code" after the
		// mapping in getOPtoODAtrributeMap.
		ArrayList<String> list = new ArrayList<>();
		list.add("title");
		list.add("project_code");
		return list;
	}
	
	@Override
	public JSONObject getMetaDataJSON(String url, String entityName) {
		JSONObject jObj = super.getMetaDataJSON(url, entityName);
		// A null or 0 last-processed id means no project has gone out yet, so this request is
		// flagged as the first.
		if (this.entityDetails.getLastProcessedID() == null || this.entityDetails.getLastProcessedID() == 0L) {
			// The flag is only ever set to true; when a project has already gone out, the base
			// metadata is returned unchanged.
			jObj.put("isFirstEntity", true);
		}
		return jObj;
	}
	
	@Override
	public JSONArray getPreValidationResults() throws Exception {
		// Hour limits are 99999, and cost limits are 999999999999 (twelve nines). Project and
		// milestone hours have separate variables, so either can be changed without affecting the
		// other.
		Long maxEstHrs = (long) 99999;
		Long maxActHrs = (long) 99999;
		Long maxEstCost = 999999999999L;
		Long maxActCost = 999999999999L;
		Long maxEstHrsMilestone = (long) 99999;
		Long maxActHrsMilestone = (long) 99999;
		
		
		JSONArray toReturnArray = new JSONArray();
		// Rows are read from both ProjectEstimations and ProjectDetails below, so the query from
		// ProjectUtil has to include both tables joined.
		SelectQueryImpl sql = ProjectUtil.getInstance().getProjectSelectQuery();
		// The OR means the database returns a project if any one of its values goes over its
		// limit. The loop then checks each value again, so a project can produce from one to four
		// entries. For example, 100000 estimated hours with every other value within its limit
		// gives only an "Estimated Hours" entry.
		Criteria cri = new Criteria(Column.getColumn("ProjectEstimations", "ESTIMATEDHOURS"), maxEstHrs, QueryConstants.GREATER_THAN);
		cri = cri.or(new Criteria(Column.getColumn("ProjectEstimations", "ACTUALTASKHOURS"), maxActHrs, QueryConstants.GREATER_THAN));
		cri = cri.or(new Criteria(Column.getColumn("ProjectEstimations", "ESTIMATEDCOST"), maxEstCost, QueryConstants.GREATER_THAN));
		cri = cri.or(new Criteria(Column.getColumn("ProjectEstimations", "TOT_TASKHOURS_COST"), maxActCost, QueryConstants.GREATER_THAN));
		sql.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		// If the result is null or has no matching rows, projects add nothing and the milestone
		// check still runs.
		if (dObj != null && dObj.containsTable("ProjectEstimations")) {
			Iterator itr = dObj.getRows("ProjectEstimations");
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				// The title comes from the ProjectDetails row joined to this estimation row.
				Row projectDetRow = dObj.getRow("ProjectDetails", row);
				String projectTitle = (String) projectDetRow.getString("TITLE");
				Long estHrs = (Long) row.getLong("ESTIMATEDHOURS");
				Long actHrs = (Long) row.getLong("ACTUALTASKHOURS");
				Double estCost = (Double) row.getDouble("ESTIMATEDCOST");
				Double actCost = (Double) row.getDouble("TOT_TASKHOURS_COST");
				// PROJECTID goes into each entry as entity_id, so the report can point back to the
				// project.
				Long id = row.getLong("PROJECTID");
				
				// Null values are never reported.
				if (estHrs != null && estHrs > maxEstHrs) {
					JSONObject jObj = new JSONObject();
					jObj.put("entity_id", id);
					jObj.put("entity", "project");
					jObj.put("field_name", "Estimated Hours");
					jObj.put("entity_title", projectTitle);
					// The limit itself is added to the message, so raising the limit above also
					// changes the text.
					jObj.put("message", "In OD the maximum allowed value for Estimated Hours is, " + maxEstHrs.toString());
					toReturnArray.put(jObj);
				}
				if (actHrs != null && actHrs > maxActHrs) {
					JSONObject jObj = new JSONObject();
					jObj.put("entity_id", id);
					jObj.put("entity", "project");
					jObj.put("field_name", "Actual Hours");
					jObj.put("entity_title", projectTitle);
					jObj.put("message", "In OD the maximum allowed value for Actual Hours is, " + maxActHrs.toString());
					toReturnArray.put(jObj);
				}
				// Costs are read as Double and compared with the Long limit by numeric promotion,
				// e.g. 1000000000000.5 > 999999999999.
				if (estCost != null && estCost > maxEstCost) {
					JSONObject jObj = new JSONObject();
					jObj.put("entity_id", id);
					jObj.put("entity", "project");
					jObj.put("field_name", "Estimated Cost");
					jObj.put("entity_title", projectTitle);
					jObj.put("message", "In OD the maximum allowed value for Estimated Cost is, " + maxEstCost.toString());
					toReturnArray.put(jObj);
				}
				if (actCost != null && actCost > maxActCost) {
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
		
		// Milestones are checked for hours only, and their title comes from MileStoneDetails
		// itself.
		sql = MileStoneUtil.getInstance().getMileStoneSelectQuery();
		// These criteria are new and replace the project criteria; only hours are checked, against
		// the milestone limits.
		cri = new Criteria(Column.getColumn("MileStoneDetails", "ESTIMATEDHOURS"), maxEstHrsMilestone, QueryConstants.GREATER_THAN);
		cri = cri.or(new Criteria(Column.getColumn("MileStoneDetails", "ACTUALTASKHOURS"), maxActHrsMilestone, QueryConstants.GREATER_THAN));
		sql.setCriteria(cri);
		dObj = DataAccessUtil.getInstance().get(sql);
		if(dObj != null && dObj.containsTable("MileStoneDetails")) {
			Iterator itr = dObj.getRows("MileStoneDetails");
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				Long estHrs = (Long) row.getLong("ESTIMATEDHOURS");
				Long actHrs = (Long) row.getLong("ACTUALTASKHOURS");
				String title = (String) row.getString("TITLE");
				// MILESTONEID is used as entity_id for milestone entries, while project entries
				// use PROJECTID.
				Long id = row.getLong("MILESTONEID");
				if (estHrs != null && estHrs > maxEstHrsMilestone) {
					JSONObject jObj = new JSONObject();
					jObj.put("entity_id", id);
					jObj.put("entity", "milestone");
					jObj.put("field_name", "Estimated Hours");
					jObj.put("entity_title", title);
					jObj.put("message", "In OD the maximum allowed value for Estimated Hours is " + maxEstHrsMilestone.toString());
					toReturnArray.put(jObj);
				}
				if (actHrs != null && actHrs > maxActHrsMilestone) {
					JSONObject jObj = new JSONObject();
					jObj.put("entity_id", id);
					jObj.put("entity", "milestone");
					jObj.put("field_name", "Actual Hours");
					jObj.put("entity_title", title);
					jObj.put("message", "In OD the maximum allowed value for Actual Hours is " + maxActHrsMilestone.toString());
					toReturnArray.put(jObj);
				}
			}
		}
		// Project entries come first and milestone entries after them. If nothing goes over a
		// limit, an empty array is returned.
		return toReturnArray;
	}
}
