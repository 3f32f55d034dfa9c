/*
 * Cleans each asset record before migration. It copies the serial number, trims and filters
 * network adapters, and drops dates that fall out of order. It removes user and department when
 * the asset is used by another asset, and renames and cleans UDF values through udfFieldsMap. The
 * class also supplies the UDF module map, the column-alias criteria for resource fields, the
 * safe-string field list, and joins that keep workstation, server and software components out of
 * the asset query.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetEntityMigrationHandler extends DefaultEntityMigrationHandler {
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		// The record sits under the inherited entityName key, and it is changed in place, so the
		// same entityData object is returned.
		JSONObject entityJSON = (JSONObject) entityData.get(entityName);
		entityJSON.put("serial_number", entityJSON.get("org_serial_number"));
		String[] fields = new String[]{"network_adapters"};
    	for(String field: fields){
    		if(entityJSON.has(field) && entityJSON.get(field) != JSONObject.NULL){
    			JSONArray field_data = entityJSON.getJSONArray(field);
        		// Only arrays longer than 100 are cut, and subList(0, 99) keeps the first 99
        		// items, so 150 adapters become 99 while exactly 100 stay whole.
        		if(field_data.length() > 100){
        			List<Object> list = field_data.toList();
        			list = list.subList(0, 99);
        			entityJSON.put(field, new JSONArray(list));
        		}
    		}
    	}
    	// To remove adapters with '-' as IP
    	JSONArray adapters = entityJSON.optJSONArray("network_adapters");
		// After a removal the next adapter shifts into the same index, so count is stepped back;
		// removing index 2 makes count 1, and the loop's increment checks index 2 again.
		for(int count=0;adapters != null && count < adapters.length();count++) {
			JSONObject data = adapters.getJSONObject(count);
			if(data.getString("ip_address").equals("-")){
				adapters.remove(count);
				count--;
			}
		}
    	
		// To modify date fields
		if(entityJSON.has("acquisition_date") && entityJSON.get("acquisition_date") != JSONObject.NULL && entityJSON.has("expiry_date") && entityJSON.get("expiry_date") != JSONObject.NULL){
			Long acquisition_date = entityJSON.getJSONObject("acquisition_date").getLong("value");
			Long expiry_date = entityJSON.getJSONObject("expiry_date").getLong("value");
			if(expiry_date < acquisition_date){
				entityJSON.remove("expiry_date");
			}
			if(entityJSON.has("warranty_expiry") && entityJSON.get("warranty_expiry") != JSONObject.NULL){
				Long warranty_expiry = entityJSON.getJSONObject("warranty_expiry").getLong("value");
				if(warranty_expiry < acquisition_date){
					entityJSON.remove("warranty_expiry");
				}
				if(warranty_expiry > expiry_date){
					entityJSON.remove("warranty_expiry");
				}
			}
		}else if(entityJSON.has("expiry_date") && entityJSON.get("expiry_date") != JSONObject.NULL && entityJSON.has("warranty_expiry") && entityJSON.get("warranty_expiry") != JSONObject.NULL){
			Long expiry_date = entityJSON.getJSONObject("expiry_date").getLong("value");
			Long warranty_expiry = entityJSON.getJSONObject("warranty_expiry").getLong("value");
			if(warranty_expiry > expiry_date){
				entityJSON.remove("warranty_expiry");
			}
		}else if(entityJSON.has("acquisition_date") && entityJSON.get("acquisition_date") != JSONObject.NULL && entityJSON.has("warranty_expiry") && entityJSON.get("warranty_expiry") != JSONObject.NULL){
			Long acquisition_date = entityJSON.getJSONObject("acquisition_date").getLong("value");
			Long warranty_expiry = entityJSON.getJSONObject("warranty_expiry").getLong("value");
			if(warranty_expiry < acquisition_date){
				entityJSON.remove("warranty_expiry");
			}
		}
		
		// An asset used by another asset keeps no user or department of its own.
		if(entityJSON.has("used_by_asset") && entityJSON.get("used_by_asset") != JSONObject.NULL) {
			entityJSON.remove("user");
			entityJSON.remove("department");
		}
		
		// Only keys found in udfFieldsMap are kept, each renamed to its mapped name; any other UDF
		// is dropped from the rebuilt object.
		if(entityJSON.has("udf_fields")){
			JSONObject udf_fields = (JSONObject)entityJSON.get("udf_fields");
			JSONObject modifiedJson = new JSONObject();
			Iterator<String> keys = udf_fields.keys();
			while(keys.hasNext()) {
			    String key = keys.next();
			    if(udfFieldsMap.get(key) != null){
			    	Object value = udf_fields.get(key);
					if(key.startsWith("udf_pick_")) {
						value = removeInvalidCharsInUDFOptions(value.toString());
					}
					// Multi-select values are cleaned element by element in place within the same
					// array.
					if(key.startsWith("udf_multiselect_") && value instanceof JSONArray) {
						JSONArray jsonArray = (JSONArray)value;
						for(int i=0; i<jsonArray.length(); i++) {
							jsonArray.put(i, removeInvalidCharsInUDFOptions(jsonArray.getString(i)));
						}
					}
					if(value instanceof String && (key.startsWith("udf_sline_") || key.startsWith("udf_mline_"))) {
						value = convertToODSDPSafeString(value.toString());
					}
					// Pick-list values of "-" or null are skipped, so the field is left out rather
					// than sent empty.
					if(key.startsWith("udf_pick_") && (((String)value).equals("-") || udf_fields.get(key) == JSONObject.NULL)) {
						continue;
					}
					modifiedJson.put(udfFieldsMap.get(key), value);
			    }
			}
			entityJSON.put("udf_fields", modifiedJson); 
		}
		return entityData;
	}

	/**
	 * Names the asset UDF entity list and the "resource" module that UDF lookup uses for assets.
	 */
	public Map getUdfModuleMap() throws Exception {
		Map udfModuleMap = new HashMap();
		ArrayList<String> entityList = new ArrayList<String>();
		entityList.add("asset_udf_field");
		udfModuleMap.put("entity_name", entityList);
		udfModuleMap.put("module", "resource");
		return udfModuleMap;
	}
	
	public Criteria getUDFCriteria() throws Exception {
		// Matches column-alias rows whose table name follows the "Resource_Fields*" pattern.
		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), "Resource_Fields*", QueryConstants.LIKE);
		return criteria;
	}
	
	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		ArrayList<String> list = new ArrayList<String>();
		list.add("name");
		return list;
	}
	
	/**
	 * The left-join chain reaches the internal component type. The criteria keep assets whose type
	 * is not workstation, server or software, or that have no type at all, since a left join
	 * leaves that name null. setCriteria replaces any criteria already on sql.
	 */
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
		sql.addJoin(new Join(entityTableName, "ComponentDefinition", new String[] { "COMPONENTID" }, new String[] { "COMPONENTID" }, Join.LEFT_JOIN));
		sql.addJoin(new Join("ComponentDefinition", "ComponentType", new String[] {"COMPONENTTYPEID" }, new String[] { "COMPONENTTYPEID" }, Join.LEFT_JOIN));
		sql.addJoin(new Join("ComponentType", "InternalComponentType", new String[] {"COMPONENTTYPEID" }, new String[] { "COMPONENTTYPEID" }, Join.LEFT_JOIN));
		Criteria cri = new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"), new String[] { "Workstation", "Server", "Software" }, QueryConstants.NOT_IN);
		cri = cri.or(new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"), (Object) null, QueryConstants.EQUAL));
		sql.setCriteria(cri);
		return sql;
	}
}
