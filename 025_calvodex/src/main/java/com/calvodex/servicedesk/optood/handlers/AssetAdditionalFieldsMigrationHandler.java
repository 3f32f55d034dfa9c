/*
 * Migrates asset additional (user-defined) fields. It names RESOURCE as the UDF module and narrows
 * the field query to asset-category UDF columns. It then rewrites each field's JSON for the target
 * format. getEntitySelectQuery filters ColumnAliases rows with two subqueries.
 * getTransformedEntityData edits the nested udf_field object in place around a call to the
 * inherited transform, so edits made before that call are visible to it, and it finally picks
 * product_type from the entities the field is linked to.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetAdditionalFieldsMigrationHandler extends UDFMigrationHandler {

	@Override
	public List<Map<String, String>> getUdfModuleList() throws Exception {
		// Returns a one-entry list whose single map names the RESOURCE module.
		List<Map<String, String>> udfModuleMap = new ArrayList<Map<String, String>>();
		Map<String, String> udfMap = new HashMap<String, String>();
		udfMap.put("module", "RESOURCE");
		udfModuleMap.add(udfMap);
		return udfModuleMap;
	}
	
	@Override
	public List<String> getDependentsList() throws Exception {
		ArrayList<String> dependentsList = new ArrayList<String>();
		// Reports all_product_type as the one dependency of this handler.
		dependentsList.add("all_product_type");
		return dependentsList;	
	}
	
	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
        Criteria cri = new Criteria(new Column("ColumnAliases", "IS_UDF"), true, 0); //Fetch UDF Fields Alone
        // Restricts the rows to columns of the asset category, whose id is looked up through
        // CustomModuleUtil.
        cri = cri.and(new Criteria(new Column("ColumnAliases", "CATEGORY_ID"), CustomModuleUtil.getCategoryId("asset"), 0));
        SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
		sql1.addSelectColumn(new Column("EntityFieldMapping", "FIELD_ID"));
		DerivedColumn derivedColumn = new DerivedColumn("FIELD_ID",sql1);
        cri = cri.and(new Criteria(new Column("ColumnAliases", "COLUMNALIASESID"), derivedColumn, 8)); //Only fields mapped to an entity
        SelectQueryImpl sql2 = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		sql2.addSelectColumn(new Column("ColumnAliases", "COLUMNALIASESID"));
		Criteria c1 = new Criteria(new Column("ColumnAliases", "FIELD_TYPE"), "MultiSelect", 0);
		c1 = c1.or(new Criteria(new Column("ColumnAliases", "FIELD_TYPE"), "CheckBox", 0)); //Exclude multiselect and checkbox
		c1 = c1.and(new Criteria(new Column("ColumnAliases", "REFERENCE_ENTITY_ID"), null, 1));
		sql2.setCriteria(c1);
		DerivedColumn derivedColumn1 = new DerivedColumn("COLUMNALIASESID",sql2);
		cri = cri.and(new Criteria(new Column("ColumnAliases", "COLUMNALIASESID"), derivedColumn1, 9));
        // Replaces any criteria already on the passed query and returns that same query object.
        sql.setCriteria(cri);
		return  sql;
	
	}
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		// All edits below happen on this nested object, which stays part of entityData, so the
		// returned entityData carries them.
		JSONObject entityJSON = entityData.optJSONObject("udf_field");
			// Only Pick List or Radio fields whose reference_entity is present and not JSON null
			// are rewritten in this block.
			if((entityJSON.getString("field_type").equals("Pick List") || entityJSON.getString("field_type").equals("Radio")) && entityJSON.get("reference_entity") != JSONObject.NULL){
				JSONObject referenceEntityObj = entityJSON.getJSONObject("reference_entity");
				String referenceEntityName = referenceEntityObj.getString("name");
				// Impact and region references become plain Single Line fields, so every key tied
				// to the reference or its option list is dropped.
				if("impact".equals(referenceEntityName) || "region".equals(referenceEntityName)){
					entityJSON.remove("reference_entity");
					entityJSON.remove("values");
					entityJSON.remove("criteria");
					entityJSON.remove("additional_attributes");
					entityJSON.remove("default_value");
					entityJSON.put("field_type", "Single Line");
				}
				// A technician reference is repointed to a partial reference to the user entity,
				// built through the module entity, and its criteria are removed.
				if("technician".equals(referenceEntityName)){
					Long id = SDModuleUtil.getEntityID("user");
					JSONObject userObj = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("module"), id);
					entityJSON.put("reference_entity", userObj);
					entityJSON.remove("criteria");
				}
			}
		// Runs the inherited transform on the already edited data; field_type is read again
		// afterwards, so the check below sees the value left by that transform.
		super.getTransformedEntityData(entityData);
		String fieldType = entityJSON.getString("field_type");
		// Percentage becomes Percent with a decimal constraint of 2.
		if(fieldType.equals("Percentage")){
			entityJSON.put("field_type","Percent");
			JSONArray constraintArray = new JSONArray();
			JSONObject constraintJSON = new JSONObject();
			constraintJSON.put("constraint_name", "decimal");
			constraintJSON.put("constraint_value", "2");
			constraintArray.put(constraintJSON);
			entityJSON.put("constraint", constraintArray);			
			}
		// Example: a field linked to exactly one entity id gets that id as product_type, while a
		// field linked to none, or to two or more, keeps the asset_asset entity id.
		List<Long> entities = CustomModuleUtil.getEntitiesForField(entityJSON.getLong("id"));
		Long moduleId = SDModuleUtil.getEntityID("asset_asset");
		if(entities.size() == 1) {
			moduleId = entities.get(0);
		}
		entityJSON.put("product_type", moduleId);
		return entityData;
	}
	
}
