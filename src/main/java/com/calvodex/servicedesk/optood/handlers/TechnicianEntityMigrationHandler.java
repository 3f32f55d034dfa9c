/*
 * Feeds technician records into the migration: it counts eligible technicians, pages through their
 * user IDs, rewrites their custom-field JSON and reports technicians without a primary email. A
 * technician is eligible when it is an AaaUser whose SDUser and PortalUsers statuses are both
 * ACTIVE and who has a PortalTechnicians row. getTotalCount and getNextBatch use that same filter,
 * so the count covers the users the batches walk through. Paging runs from the highest USER_ID
 * downward and is keyed on entityDetails' last processed ID, so that value must advance between
 * calls. getTransformedEntityData builds on the base transformation and uses the shared
 * udfFieldsMap to rename custom-field keys.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianEntityMigrationHandler extends DefaultEntityMigrationHandler {

	private static Logger logger = Logger.getLogger(TechnicianEntityMigrationHandler.class.getName());

	@Override
	public Long getTotalCount() throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
		sql.addJoin(new Join("AaaUser","SDUser",new String[]{"USER_ID"},new String[]{"USERID"},Join.LEFT_JOIN));
		sql.addJoin(new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},Join.LEFT_JOIN));
		sql.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},Join.LEFT_JOIN));
		Criteria cri = new Criteria(Column.getColumn("SDUser","STATUS"),"ACTIVE",QueryConstants.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("PortalUsers","STATUS"),"ACTIVE",QueryConstants.EQUAL));
		cri = cri.and(new Criteria(Column.getColumn("PortalTechnicians","ID"), null, QueryConstants.NOT_EQUAL));
		sql.setCriteria(cri);
		// The COUNT column is renamed USER_ID under the AaaUser alias so the single result row can
		// be read back with getFirstRow("AaaUser") and row.get("USER_ID").
		Column col = Column.getColumn("AaaUser", "USER_ID").count();
		col.setColumnName("USER_ID");
		col.setTableAlias("AaaUser");
		sql.addSelectColumn(col);        
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if(dObj!= null && dObj.containsTable("AaaUser")){
			Row row = dObj.getFirstRow("AaaUser");
			return Long.valueOf(row.get("USER_ID").toString());
		}
		// With no AaaUser table in the result the count is 0.
		return 0L;
	}

	@Override
    public ArrayList<Long> getNextBatch() throws Exception {
	      Long lastProcessedID = 0L;
	      Criteria cri = null;
	      ArrayList<Long> entityIdList = new ArrayList<>();
	      SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
	      sql.addJoin(new Join("AaaUser","SDUser",new String[]{"USER_ID"},new String[]{"USERID"},Join.LEFT_JOIN));
	      sql.addJoin(new Join("SDUser","PortalUsers",new String[]{"USERID"},new String[]{"USERID"},Join.LEFT_JOIN));
		  sql.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},Join.LEFT_JOIN));
		  // false sorts descending, and the LESS_THAN cursor below relies on that order; with an
		  // ascending sort, batches would start from the lowest IDs and skip the ones above them.
		  sql.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "USER_ID"),false));
	      if(entityDetails.getLastProcessedID() != null){
	    	  lastProcessedID = entityDetails.getLastProcessedID();
	          cri = new Criteria(Column.getColumn("AaaUser", "USER_ID"),lastProcessedID,QueryConstants.LESS_THAN);
	      }
		  Criteria criteria = new Criteria(Column.getColumn("PortalTechnicians","ID"), null, QueryConstants.NOT_EQUAL);
		  // On the first batch there is no cursor, so the technician criterion starts the chain.
		  cri = cri != null ? cri.and(criteria) : criteria;
		  cri = cri.and(new Criteria(Column.getColumn("SDUser","STATUS"),"ACTIVE",QueryConstants.EQUAL));
		  cri = cri.and(new Criteria(Column.getColumn("PortalUsers","STATUS"),"ACTIVE",QueryConstants.EQUAL));
	      sql.setCriteria(cri);
	      sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
	      // After sorting, this takes rows from the first one on, at most BATCH_SIZE of them.
	      Range range = new Range(1,OPtoODConstants.BATCH_SIZE);
	      sql.setRange(range);
	      DataObject dObj = DataAccessUtil.getInstance().get(sql);
	      if(dObj!= null && dObj.containsTable("AaaUser")){
				Iterator itr = dObj.getRows("AaaUser");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					entityIdList.add((Long) row.get("USER_ID"));
				}
	      }	      
	      return entityIdList;	      
	}
	
	@Override
	public Map getUdfModuleMap() throws Exception{
		Map udfModuleMap = new HashMap();
		udfModuleMap.put("entity_name","technician_udf_field");
        udfModuleMap.put("module","TECHNICIAN");
        udfModuleMap.put("tablename","UserAdditionalFields*");
        return udfModuleMap;
	}
	
	@Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception{
        JSONObject entityJSON = super.getTransformedEntityData(entityData);
        if(entityJSON.has("technician")){
            JSONObject userJSON = entityJSON.getJSONObject("technician");
            if(userJSON.has("user_udf_fields")){
                JSONObject udf_fields = (JSONObject)userJSON.get("user_udf_fields");
                JSONObject modifiedJson = new JSONObject();
                Iterator<String> keys = udf_fields.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    if(udfFieldsMap.get(key) != null){
						Object value = udf_fields.get(key);
						// Picklist values are turned into text before cleaning, so non-string
						// values are cleaned in their text form.
						if (key.startsWith("udf_pick_")) {
							value = removeInvalidCharsInUDFOptions(value.toString());
						}
						if (key.startsWith("udf_multiselect_") && value instanceof JSONArray) {
							// An unset multiselect (JSON null) is kept as it is. Elements are
							// rewritten in place in the original array.
							JSONArray jsonArray = (JSONArray) value;
							for (int i = 0; i < jsonArray.length(); i++) {
								jsonArray.put(i,removeInvalidCharsInUDFOptions(jsonArray.getString(i)));
							}
						}
						// Single- and multi-line text goes through convertToODSDPSafeString; if
						// the result is exactly "null", JSON null is stored instead of that text.
						if (value instanceof String && (key.startsWith("udf_sline_") || key.startsWith("udf_mline_"))) {
							value = convertToODSDPSafeString(value.toString());
							if("null".equals(value)) {
								value = JSONObject.NULL;
							}
						}
						modifiedJson.put(udfFieldsMap.get(key), value);
					} 
                }
                // The rebuilt object replaces the original, because its keys carry the mapped
                // names.
                userJSON.put("user_udf_fields",modifiedJson);
                entityJSON.put("technician", userJSON);
            }
        }
		// The second pass repeats the same rules for technician-specific fields, except that any
		// "udf_multiselect_" value is treated as an array and a "null" text result is kept as
		// text.
		if(entityJSON.has("technician")){
            JSONObject userJSON = entityJSON.getJSONObject("technician");
            if(userJSON.has("technician_udf_fields")){
                JSONObject udf_fields = (JSONObject)userJSON.get("technician_udf_fields");
                JSONObject modifiedJson = new JSONObject();
                Iterator<String> keys = udf_fields.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    if(udfFieldsMap.get(key) != null){
						Object value = udf_fields.get(key);
						if (key.startsWith("udf_pick_")) {
							value = removeInvalidCharsInUDFOptions(value.toString());
						}
						if (key.startsWith("udf_multiselect_")) {
							JSONArray jsonArray = (JSONArray) value;
							for (int i = 0; i < jsonArray.length(); i++) {
								jsonArray.put(i,removeInvalidCharsInUDFOptions(jsonArray.getString(i)));
							}
						}
						if (value instanceof String && (key.startsWith("udf_sline_") || key.startsWith("udf_mline_"))) {
							value = convertToODSDPSafeString(value.toString());
						}
						modifiedJson.put(udfFieldsMap.get(key), value);
					}
                }
                userJSON.put("technician_udf_fields",modifiedJson);
                entityJSON.put("technician", userJSON);
            }
        }
        return entityJSON;
    }

	@Override
	public JSONArray getPreValidationResults() throws Exception { 
		JSONArray toReturnArray = new JSONArray();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SDUser"));
		sql.addJoin(new Join("SDUser","AaaUser",new String[]{"USERID"},new String[]{"USER_ID"},Join.LEFT_JOIN));
		sql.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		sql.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
		sql.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
		sql.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, Join.LEFT_JOIN));
		// A null EMAILID matches users whose contact-info row holds no email and, through the left
		// joins, users with no contact-info row at all.
		Criteria cri = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), null, QueryConstants.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, QueryConstants.NOT_EQUAL));
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("SDUser","USERID"));
		sql.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
		sql.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if(dObj!= null && dObj.containsTable("SDUser")){
			Iterator itr = dObj.getRows("SDUser");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				JSONObject jObj = new JSONObject();
				jObj.put("entity_id",row.getLong("USERID"));
				jObj.put("field_name","Primary Email ID");
				jObj.put("entity_title",ServiceDeskUtil.getInstance().getLoginNameFor(row.getLong("USERID")));
				jObj.put("message","Primary Email ID is mandatory for technician to migrate the data to OD");
				toReturnArray.put(jObj);
			}
		}
		return toReturnArray;
	}
	
	@Override	
	public ArrayList<String> getODSDPSafeStrFields() throws Exception { 
    	ArrayList<String> toReturn = new ArrayList<String>();
    	toReturn.add("name");
    	toReturn.add("first_name");
    	toReturn.add("last_name");
    	toReturn.add("login_name");
    	toReturn.add("employee_id");
    	toReturn.add("jobtitle");
        return toReturn;
	}
}
