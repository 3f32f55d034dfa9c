/*
 * Adjusts solution JSON for migration and reports solutions whose dates conflict.
 * getTransformedEntityData runs the parent transformation first. Then, only when the handler's
 * entity is "solution", it fills an empty description and drops attachments.
 * getPreValidationResults lists the SolutionInfo rows whose expiry date is not after the review
 * date, taking the title from the joined Solution row.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolutionMigrationHandler extends DefaultEntityMigrationHandler {
	
	private static Logger logger = Logger.getLogger(SolutionMigrationHandler.class.getName());

	public SolutionMigrationHandler() {		
		logger.log(Level.INFO, "SolutionMigrationHandler instantiated");
	}
	
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {

		entityData = super.getTransformedEntityData(entityData);
		// Other entity names handled by this class get only the parent transformation.
		if ("solution".equals(this.entityName)) {
			JSONObject entityJSON = (JSONObject) entityData.get(this.entityName);
			// An empty description is replaced with "dummy"; a JSON null prints as "null" and is
			// left alone.
			if (entityJSON.has("description") && entityJSON.get("description").toString().equals("")) {
				entityJSON.put("description", "dummy");
			}

			if (entityJSON.has("attachments")) {
				entityJSON.remove("attachments");
			}
		}

		return entityData;
	}
	
	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		ArrayList<String> list = new ArrayList<>();
		list.add("name");
		list.add("title");
		list.add("keywords");
		list.add("operation_comment");
		return list;
	}
	
	@Override
	public JSONArray getPreValidationResults() throws Exception {
		
		JSONArray toReturnArray = new JSONArray();
		// -1 is the bound both dates are checked against, in addition to the comparison of
		// EXPIRY_DATE with REVIEW_DATE.
		long minDateVal = -1;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SolutionInfo"));
		sql.addSelectColumn(Column.getColumn("SolutionInfo", "SOLUTIONID"));
		sql.addSelectColumn(Column.getColumn("SolutionInfo", "REVIEW_DATE"));
		sql.addSelectColumn(Column.getColumn("SolutionInfo", "EXPIRY_DATE"));
		sql.addSelectColumn(Column.getColumn("Solution", "SOLUTIONID"));
		sql.addSelectColumn(Column.getColumn("Solution", "TITLE"));
		Criteria criteria = new Criteria(Column.getColumn("SolutionInfo", "EXPIRY_DATE"), Column.getColumn("SolutionInfo", "REVIEW_DATE"), 6);
		criteria = criteria.and(Column.getColumn("SolutionInfo", "EXPIRY_DATE"), (Object)minDateVal, 5);
		criteria = criteria.and(Column.getColumn("SolutionInfo", "REVIEW_DATE"), (Object)minDateVal, 5);
		sql.setCriteria(criteria);
		sql.addJoin(new Join("SolutionInfo", "Solution", new String[] { "SOLUTIONID" }, new String[] { "SOLUTIONID" }, 1));

		DataObject dObj = DataAccessUtil.getInstance().get(sql);

		// Both tables must be in the result, since each SolutionInfo row's title is looked up
		// among the Solution rows of the same DataObject.
		if (dObj != null && dObj.containsTable("SolutionInfo") && dObj.containsTable("Solution")) {
			
			Iterator itr = dObj.getRows("SolutionInfo");
			while (itr.hasNext()) {
				
				Row row = (Row) itr.next();
				// The title row is found by matching SOLUTIONID within the fetched data, not by a
				// new query.
				Row titleRow = dObj.getRow("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"), row.get("SOLUTIONID"), 0));
				JSONObject jObj = new JSONObject();
				jObj.put("entity_id", row.getLong("SOLUTIONID"));
				jObj.put("entity", entityName);
				jObj.put("field_name", "ExpiryDate and ReviewDate");
				jObj.put("entity_title", titleRow.get("TITLE"));
				jObj.put("message", "Solution Expiry date should be greater than the Review date.");
				toReturnArray.put(jObj);
			}
		}
		// With no conflicting solutions, the array is empty.
		return toReturnArray;
	}
}
