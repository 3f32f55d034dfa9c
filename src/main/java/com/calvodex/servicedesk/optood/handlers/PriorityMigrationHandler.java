/*
 * Supplies migration rules chosen by entityName for archived requests, notes, tasks, worklogs,
 * notifications, conversations, task comments and priorities. Each override either returns lists
 * and maps for the entity (UDF modules, plural names, safe string fields, renamed attributes, HTML
 * fields) or adjusts the base behaviour. getData records a parent URL before delegating,
 * getTransformedEntityData post-processes the base output, and getSubEntityIdList replaces the
 * worklog lookup under a request. Because every branch compares entityName, an entity named in no
 * branch gets the empty, null or base default.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PriorityMigrationHandler extends DefaultEntityMigrationHandler {

	private static Logger logger = Logger.getLogger(PriorityMigrationHandler.class.getName());

	public PriorityMigrationHandler() {
		logger.log(Level.INFO, "PriorityMigrationHandler instantiated");
	}

	@Override
	public Map getUdfModuleMap() throws Exception {
		// Any entity other than archive_request gets an empty map. For archive_request the list
		// holds the incident UDF entity, plus the service one when the ServiceCatalog module is
		// enabled.
		Map udfModuleMap = new HashMap();
		if (entityName.equals("archive_request")) {
			ArrayList<String> entityList = new ArrayList();
			entityList.add("incident_udf_field");
			if(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
				entityList.add("service_udf_field");
			}
			udfModuleMap.put("entity_name", entityList);
			udfModuleMap.put("module", "REQUEST");
		}
		return udfModuleMap;
	}
	
	@Override
	public Criteria getUDFCriteria() throws Exception {
		if (entityName.equals("archive_request")) {
			// Each pattern ends in *, so it matches table names that start with that prefix. The
			// ServiceCatalog prefixes are added only when that module is enabled, in step with
			// getUdfModuleMap.
			Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Fields*", QueryConstants.LIKE);
			criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Multi_Fields*", QueryConstants.LIKE));
			if(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
				criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceCatalog_Fields*", QueryConstants.LIKE));
				criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceReq_*", QueryConstants.LIKE));
			}
			return criteria;
		}
		// Entities other than archive_request get null instead of a criteria.
		return null;
	}

	@Override
	public String getPluralName() throws Exception {
		if(entityName.equals("archive_note")) {
			return "notes";
		}
		if(entityName.equals("archive_task")) {
			return "tasks";
		}
		if(entityName.equals("archive_worklog")) {
			return "worklogs";
		}
		// Conversations share the notifications plural because getTransformedEntityData moves them
		// under the archive_notification key.
		if(entityName.equals("archive_notification") || entityName.equals("archive_conversation")) {
			return "notifications";
		}
		if(entityName.equals("archive_task_comment")) {
			return "comments";
		}
		return super.getPluralName();
	}

	@Override
	public JSONObject getData( EntityDetailsForm parentEntityDetails ) throws Exception {
		if(entityName.equals("archive_task") || entityName.equals("archive_notification") || entityName.equals("archive_conversation")) {
			// For example, parent archive_request with key 42 gives "archive_requests/42/". The
			// URL is set before super.getData runs, and only for tasks, notifications and
			// conversations.
			entityDetails.setTransientValue("url", parentEntityDetails.getEntityName() + "s/" + parentEntityDetails.getPrimaryKeyValue() + "/");
		}
		return super.getData(parentEntityDetails);
	}

	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {	
		// The base transformation runs first and entityJSON is read from its result, so every edit
		// below applies to already transformed data.
		entityData = super.getTransformedEntityData(entityData);
		JSONObject entityJSON = (JSONObject) entityData.get(entityName);
		if(entityName.equals("archive_conversation")) {
			entityJSON.put("type", "CONVERSATION");
			entityJSON.put("module", "request");
			entityJSON.put("is_conversation", true);
			// messageid copies the value inside the time object. If time is missing or not an
			// object, get or the cast throws.
			entityJSON.put("messageid", ((JSONObject)entityJSON.get("time")).get("value"));
			// The same object is re-keyed under archive_notification, so the colour step below
			// still edits it after the original key is removed.
			entityData.put("archive_notification", entityJSON);
			entityData.remove(entityName);
		}
		else if(entityName.equals("archive_request")) {
			if(entityJSON.has("resolution") && entityJSON.optJSONObject("resolution")!= null && entityJSON.optJSONObject("resolution").has("content")) {
				String resolutionContent = entityJSON.optJSONObject("resolution").optString("content");
				// Content is capped at 65535 characters, so 70000 characters become the first
				// 65535. Shorter content is untouched.
				if(resolutionContent.length() > 65535)
				{
					entityJSON.optJSONObject("resolution").put("content", resolutionContent.substring(0, 65535));
				}
			}
		}
		else if(entityName.equals("archive_task"))
		{
			if(entityJSON.has("estimated_effort"))
			{
				// getJSONObject throws if estimated_effort is not an object. Missing parts come
				// back null from opt, and org.json's put with a null value removes the key, so
				// those parts end up absent rather than null.
				JSONObject estimatedEffort = entityJSON.getJSONObject("estimated_effort");
				entityJSON.put("estimated_effort_hours", estimatedEffort.opt("estimated_effort_hours"));
				entityJSON.put("estimated_effort_minutes", estimatedEffort.opt("estimated_effort_minutes"));
				entityJSON.put("estimated_effort_days", estimatedEffort.opt("estimated_effort_days"));
				entityJSON.remove("estimated_effort");
			}
		}


		// This step applies to every entity, including ones named in no branch above. An empty or
		// null colour is replaced by a random entry of the 60-entry palette.
		if(entityJSON.has("color") &&( "".equals(entityJSON.get("color")) || entityJSON.get("color") == JSONObject.NULL)) {
			String[] colorsList = new String[]{"000000", "000033", "000066", "000099", "0000cc", "0000ff",
				"006600", "006633", "006666", "006699", "0066cc", "0066ff",
				"00ff00", "00ff33", "00ff66", "00ff99", "00ffcc", "00ffff",
				"990000", "990033", "990066", "990099", "9900cc", "9900ff",
				"996600", "996633", "996666", "996699", "9966cc", "9966ff",
				"999900", "999933", "999966", "999999", "9999cc", "9999ff",
				"ff0000", "ff0033", "ff0066", "ff0099", "ff00cc", "ff00ff",
				"ff6600", "ff6633", "ff6666", "ff6699", "ff66cc", "ff66ff",
				"ffff00", "ffff33", "ffff66", "ffff99", "ffffcc", "ffffff",
				"0c0c0c", "393939", "666666", "939393", "c0c0c0", "cfcfcf"
			};
			SecureRandom r = new SecureRandom();
			// nextInt(60) yields 0 to 59, so every entry can be picked; for example, 0 gives
			// "#000000".
			int randomNumber = r.nextInt(colorsList.length);
			entityJSON.put("color", "#" + colorsList[randomNumber]);
		}
		
		return entityData;
	}

	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		ArrayList<String> list = new ArrayList<String>();
	
		// Each entity returns its own field list. The priority branch ends at the final return,
		// and an entity named in no branch gets an empty list.
		if(entityName.equals("archive_request")) {
			list.add("subject");
			list.add("impact_details");
			list.add("sla_violated_group");
			list.add("sla_violated_technician");
			list.add("requester_ack_comments");
			list.add("closure_code");
			list.add("closure_comments");
			list.add("impact");
			list.add("status");
			list.add("mode");
			list.add("sla");
			list.add("department");
			list.add("site");
			list.add("service_category");
			list.add("approval_status");
			list.add("group");
			list.add("priority");
			list.add("level");
			list.add("category");
			list.add("subcategory");
			list.add("item");
			list.add("urgency");
			list.add("request_type");
			list.add("primary_asset");
			return list;
		}
		if(entityName.equals("archive_task")) {
			list.add("title");
			list.add("group");
			list.add("status");
			list.add("priority");
			list.add("type");
			return list;
		}
		if(entityName.equals("archive_worklog")) {
			list.add("type");
			return list;
		}
		if(entityName.equals("archive_notification") || entityName.equals("archive_conversation")) {
			list.add("subject");
			return list;
		}
		if(entityName.equals("priority")) {
			list.add("name");
			list.add("description");
		}
		
		return list;
	}


	@Override
	public Map<String, String> getOPtoODAtrributeMap() throws Exception {
		// Each entry maps the attribute name in the key to the name in the value. Entities named
		// in no branch get an empty map.
		Map<String,String> renamedAttributes = new HashMap<>();
		if(entityName.equals("archive_task_comment")){
			renamedAttributes.put("content","comment");
		}
		else if(entityName.equals("archive_worklog"))
		{
			renamedAttributes.put("other_cost", "other_charge");
			renamedAttributes.put("owner_cost", "tech_charge");
			renamedAttributes.put("total_cost", "total_charge");
			renamedAttributes.put("created_time","recorded_time");
		}
		else if(entityName.equals("archive_task"))
		{
			renamedAttributes.put("type","task_type");
		}

		return renamedAttributes;
	}

	@Override
	public ArrayList<String> getHTMLFieldNames() {
		ArrayList<String> htmlFieldNames = new ArrayList<String>();
		// archive_request is handled separately because it also adds resolution. Entities named in
		// no branch get an empty list.
		if(entityName.equals("archive_task") || entityName.equals("archive_notification") || entityName.equals("archive_conversation") || entityName.equals("archive_note")) {
			htmlFieldNames.add("description");
		}
		if(entityName.equals("archive_request")) {
			htmlFieldNames.add("description");
			htmlFieldNames.add("resolution");
		}
		if(entityName.equals("archive_task_comment"))
		{
			htmlFieldNames.add("comment");
		}
		return htmlFieldNames;
	}

	@Override
	public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception
	{
		// Only worklogs whose parent is archive_request take this path. Every other sub-entity
		// uses the base lookup.
		if("archive_worklog".equals(subEntityDetails.getEntityName()) && "archive_request".equals(subEntityDetails.getParentEntityName()))
		{
			logger.log(Level.INFO, "DefaultEntityMigrationHandler getSubEntityIdList instantiated");
			Long primaryKeyValue = entityDetails.getPrimaryKeyValue();
			ArrayList<Long> subEntityIdList = new ArrayList<>();
			// Both definitions use table:column, and the table comes from the primary key
			// definition. Only the column part of the foreign key definition is used, and that
			// column is looked up in the primary key's table.
			String primaryKeyDefinition = subEntityDetails.getPrimaryKeyDefinition();
			String foreignKeyDefinition = subEntityDetails.getForeignKeyDefinition();
			int index = primaryKeyDefinition.indexOf(":");
			String tableName = primaryKeyDefinition.substring(0, index);
			String primaryKeyColumn = primaryKeyDefinition.substring(index+1, primaryKeyDefinition.length());
			int index1 = foreignKeyDefinition.indexOf(":");
			String foreignKeyColumn = foreignKeyDefinition.substring(index1+1, foreignKeyDefinition.length());
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
			sql.addSelectColumn(Column.getColumn(tableName, "*"));
			// Rows match when their foreign key equals this handler's current primary key value.
			Criteria criteria = new Criteria(Column.getColumn(tableName, foreignKeyColumn), primaryKeyValue, QueryConstants.EQUAL);
			SelectQuery subquery = new SelectQueryImpl(Table.getTable("Arc_TaskToCharge"));
			subquery.addSelectColumn(Column.getColumn("Arc_TaskToCharge", "CHARGEID"));
			// The CHARGEID values from Arc_TaskToCharge form the list for the NOT IN test below.
			DerivedColumn column = new DerivedColumn("CHARGEID", subquery);
			// skip worklogs that are already linked to a task
			sql.setCriteria(criteria.and(new Criteria(Column.getColumn(tableName, primaryKeyColumn), column, QueryConstants.NOT_IN)));
			logger.log(Level.INFO, "DefaultEntityMigrationHandler getSubEntityIdList sql :::::::"+sql.toString());
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			// No range or sort is set, so all matching IDs come back in one list.
			if(dob.containsTable(tableName)) {
				Iterator itr = dob.getRows(tableName);
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					subEntityIdList.add((Long) row.get(primaryKeyColumn));
				}
			}
			return subEntityIdList;
		}

		return super.getSubEntityIdList(subEntityDetails);
	}

}
