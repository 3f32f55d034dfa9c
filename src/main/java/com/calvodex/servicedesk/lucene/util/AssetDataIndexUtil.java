/*
 * Builds search-index documents for asset or CMDB records that are queued as pending, once per
 * helpdesk. indexData points MDHThreadLocal at each helpdesk in the settings in turn and calls
 * getDataToIndex. That method pages through the queued record ids, groups them by entity and
 * fetches each batch through the list API, using the fields from getFieldToIndex. postProcessData
 * turns each returned record into plain searchable values before LuceneIndexUtil adds the batch.
 * The module string "asset_asset" selects the asset tables and field lists, and any other value is
 * handled as CMDB.
 */
package com.calvodex.servicedesk.lucene.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetTypeAPIUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetDataIndexUtil {

	/**
	 * Fixed field names requested from the list API for global search, one list for assets and one
	 * for CMDB; getFieldToIndex appends them after the custom field names.
	 */
	public static final JSONArray ASSET_GLOBAL_SEARCH_FIELDS = new JSONArray(); 
	public static final JSONArray CMDB_GLOBAL_SEARCH_FIELDS = new JSONArray();
	static {
		ASSET_GLOBAL_SEARCH_FIELDS.put("id");
		ASSET_GLOBAL_SEARCH_FIELDS.put("name");
		ASSET_GLOBAL_SEARCH_FIELDS.put("barcode");
		ASSET_GLOBAL_SEARCH_FIELDS.put("product.name");
		ASSET_GLOBAL_SEARCH_FIELDS.put("module");
		ASSET_GLOBAL_SEARCH_FIELDS.put("org_serial_number");
		ASSET_GLOBAL_SEARCH_FIELDS.put("discovered_serial_number");
		ASSET_GLOBAL_SEARCH_FIELDS.put("asset_tag");
		ASSET_GLOBAL_SEARCH_FIELDS.put("ip_addresses");
		ASSET_GLOBAL_SEARCH_FIELDS.put("mac_addresses");
		ASSET_GLOBAL_SEARCH_FIELDS.put("location");
		ASSET_GLOBAL_SEARCH_FIELDS.put("user");
		ASSET_GLOBAL_SEARCH_FIELDS.put("department.name");
		ASSET_GLOBAL_SEARCH_FIELDS.put("service_tag");
		ASSET_GLOBAL_SEARCH_FIELDS.put("logged_on_user");
		ASSET_GLOBAL_SEARCH_FIELDS.put("last_logged_user");
		ASSET_GLOBAL_SEARCH_FIELDS.put("state.name");
		ASSET_GLOBAL_SEARCH_FIELDS.put("os_name");
		ASSET_GLOBAL_SEARCH_FIELDS.put("imei");
		ASSET_GLOBAL_SEARCH_FIELDS.put("ud_id");
		ASSET_GLOBAL_SEARCH_FIELDS.put("serial_number");
		ASSET_GLOBAL_SEARCH_FIELDS.put("firmware_version");
		ASSET_GLOBAL_SEARCH_FIELDS.put("model");
		
		CMDB_GLOBAL_SEARCH_FIELDS.put("id");
		CMDB_GLOBAL_SEARCH_FIELDS.put("name");
		CMDB_GLOBAL_SEARCH_FIELDS.put("status");
		CMDB_GLOBAL_SEARCH_FIELDS.put("site");
		CMDB_GLOBAL_SEARCH_FIELDS.put("description");
	}
	
	/**
	 * Fields whose API values arrive as objects; postProcessData replaces each one with that
	 * object's name, or with display_name for module, so the index holds text rather than nested
	 * JSON.
	 */
	public static final ArrayList<String> ASSET_GLOBAL_SEARCH_REFER_ENTITY_FIELDS; 
	public static final ArrayList<String> CMDB_GLOBAL_SEARCH_REFER_ENTITY_FIELDS;
	static {
		ASSET_GLOBAL_SEARCH_REFER_ENTITY_FIELDS =  new ArrayList<String>();
		ASSET_GLOBAL_SEARCH_REFER_ENTITY_FIELDS.add("product");
		ASSET_GLOBAL_SEARCH_REFER_ENTITY_FIELDS.add("department");
		ASSET_GLOBAL_SEARCH_REFER_ENTITY_FIELDS.add("state");
		ASSET_GLOBAL_SEARCH_REFER_ENTITY_FIELDS.add("user");
		ASSET_GLOBAL_SEARCH_REFER_ENTITY_FIELDS.add("module");
		
		
		CMDB_GLOBAL_SEARCH_REFER_ENTITY_FIELDS = new ArrayList<String >();
		CMDB_GLOBAL_SEARCH_REFER_ENTITY_FIELDS.add("site");
		CMDB_GLOBAL_SEARCH_REFER_ENTITY_FIELDS.add("status");
	}
	
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	public static AssetDataIndexUtil instance = null;
	private AssetDataIndexUtil() {}
	
	private final Logger logger = Logger.getLogger(AssetDataIndexUtil.class.getName());
	
	public static AssetDataIndexUtil getInstance() {
		if (instance == null) {
			instance = new AssetDataIndexUtil();
		}
		return instance;
	}
	
	/**
	 * The caller's helpdesk id is saved and then restored in the finally block, so the
	 * thread-local context is unchanged after the run. The try wraps the whole loop, so an
	 * exception for one helpdesk is logged and also ends the run for every helpdesk after it.
	 */
	public void indexData(String module) {
		logger.log(Level.INFO, "Data Indexing started");
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		Map m = MDHSettings.getInstance().getHelpdeskDetails();
		try {
			for (Iterator iterator = m.keySet().iterator(); iterator.hasNext();) {
				// The thread-local id must be set before the module checks and getDataToIndex,
				// because those calls and the helpdeskid written in postProcessData read it.
				MDHThreadLocal.setHelpdeskId((Long)iterator.next());
				if ("asset_asset".equals(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
					logger.log(Level.INFO, "Asset module is not enabled for helpdesk id : " + MDHThreadLocal.getHelpdesk());
					continue;
				}
				if ("cmdb".equals(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
					logger.log(Level.INFO, "CMDB module is not enabled for helpdesk id : " + MDHThreadLocal.getHelpdesk());
					continue;
				}
				getDataToIndex(module);
			}
		}catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while trying to Index Data."+e.getMessage());
		}finally {
			MDHThreadLocal.setHelpdeskId(helpdeskId);
			logger.log(Level.SEVERE, "Data Indexing completed");
		}
		logger.log(Level.INFO, "Data Indexing completed");
	}
	
	/**
	 * Reads up to 1000 queued ids per query, sorted by ENTITY_ID, indexes them, then runs the same
	 * query again. It stops when a read returns no rows for the table or yields no grouped ids.
	 */
	private void getDataToIndex(String module) throws Exception {
		HashMap<Long, ArrayList<Long>> entity_instance_mapping = new HashMap<Long, ArrayList<Long>>();
		int operation_Id[] = {1, 2};
		String table =  module.equals("asset_asset") ? "Resources" : "CI";
		String pkColName = module.equals("asset_asset") ? "RESOURCEID" : "CIID";
		
		SelectQueryImpl sql = new SelectQueryImpl(new Table("PendingIndexRecords"));
		sql.addSelectColumn(Column.getColumn("PendingIndexRecords", "PKCOLUMNVALUE"));
		Criteria c1 = new Criteria(Column.getColumn("PendingIndexRecords", "OPERATIONID"), operation_Id, QueryConstants.IN);
		c1 = c1.and(new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), LuceneIndexUtil.getInstance().getModuleId(module), QueryConstants.EQUAL));
		sql.setCriteria(c1);
		
		// The pending-record query is used as a subquery, so the main query matches only records
		// whose primary key is queued in PendingIndexRecords for this module.
		DerivedColumn pendingIndexCol = new DerivedColumn("PKCOLUMNVALUE", sql);
		
		SelectQueryImpl sql1 = new SelectQueryImpl(new Table(table));
		sql1.addSelectColumn(Column.getColumn(table, pkColName));
		sql1.addSelectColumn(Column.getColumn(table, "ENTITY_ID"));
		
		Criteria criteria  = new Criteria(Column.getColumn(table, pkColName), pendingIndexCol, QueryConstants.IN);
		// Asset rows are further limited to the resource types returned for the asset category.
		if (module.equals("asset_asset")) {
			criteria = criteria.and(new Criteria(Column.getColumn("Resources", "RESOURCETYPEID"), AssetTypeAPIUtil.getInstance().getIDsForAssetCategory(), QueryConstants.IN));
		}
		sql1.setCriteria(criteria);
		sql1.addSortColumn(new SortColumn(Column.getColumn(table, "ENTITY_ID"), true));
		sql1.setRange(new Range(1, 1000));
		
		DataObject DO = DataAccessUtil.getInstance().get(sql1);
		while(!DO.isEmpty() && DO.containsTable(table)) {
			Iterator itr = DO.getRows(table);
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				Long resourceId = row.getLong(pkColName);
				Long entityId = row.getLong("ENTITY_ID");
				// Ids are grouped by ENTITY_ID because each entity has its own API name, which is
				// looked up once per group below.
				if (!entity_instance_mapping.containsKey(entityId)) {
					entity_instance_mapping.put(entityId, new ArrayList<Long>());
				}
				entity_instance_mapping.get(entityId).add(resourceId);
			}
			if (entity_instance_mapping.isEmpty()) {
				break;
			}
			
			JSONObject search_criteria = new JSONObject();
			search_criteria.put("condition", "IN");
			search_criteria.put("field", "id");
			
			JSONObject listInfo = new JSONObject();
			if (module.equals("asset_asset")) {
				listInfo.put("asset_filter_by", new JSONObject().put("name", "all_states"));
			}
			// Called once per chunk, but after the first call the custom field names come from the
			// cache.
			listInfo.put("fields_required", getFieldToIndex(module));
			
			JSONObject input = new JSONObject();
			input.put("list_info", listInfo);
			
			ArrayList<Long> instanceIds = new ArrayList<Long>();
			for(Long entityId : entity_instance_mapping.keySet()) {
				String api = SDModuleUtil.getEntityName(entityId);
				ArrayList<Long> resourceIds = entity_instance_mapping.get(entityId);
				
				for (int i = 0 ; i < resourceIds.size() ; i++) {
					instanceIds.add(resourceIds.get(i));
					// A batch is sent when it reaches 100 ids or at the last id of the current
					// entity, and the list is cleared after each call, so a batch never mixes
					// entities. An entity with 250 ids gives calls of 100, 100 and 50.
					if (instanceIds.size() == 100 || i == (resourceIds.size() - 1)) {
						// search_criteria and input are reused for every call; values, row_count
						// and search_criteria are overwritten before each one. Setting row_count
						// to the batch size lets one page hold the whole batch.
						search_criteria.put("values", instanceIds);
						input.optJSONObject("list_info").put("row_count", instanceIds.size());
						input.optJSONObject("list_info").put("search_criteria", search_criteria);
						JSONArray sub_arr = new JSONArray();
						APIRequest request = SDPAPIUtil.invokeListAPICall(api, input, null, null, null,
								MDHUsers.getInstance().getSystemUser(), true, false, null, null, null, true);
						// When the call returns no data, an empty array is still handed to
						// addDocumentsForAssetData.
						if (request.er.getData() != null) {
							JSONObject data[] = (JSONObject[]) request.er.getData();
							for(JSONObject obj : data) {
								postProcessData(obj, module, api);
								sub_arr.put(obj);
							}
						}
						LuceneIndexUtil.getInstance().addDocumentsForAssetData(sub_arr, module);
						instanceIds.clear();
					}
				}
			}
			
			// After a chunk is indexed, a module setting stored as "false" is switched to "true".
			if ("false".equals(LuceneIndexUtil.getInstance().getLuceneSettingValue(module))) {
				LuceneIndexUtil.getInstance().updateLuceneSettings(module, "true");
			}
			
			sql1.setCriteria(criteria);
			DO = DataAccessUtil.getInstance().get(sql1);
			// A fresh map keeps ids from the chunk just indexed out of the next one.
			entity_instance_mapping = new HashMap<Long, ArrayList<Long>>();
		}
	}
	
	/**
	 * Returns the custom field API names first, then the fixed fields. The names are cached under
	 * a key built from the category, for example asset_GLOBAL_SEARCH_UDF_FIELDS.
	 */
	private JSONArray getFieldToIndex(String module) throws Exception {
		JSONArray fields = module.equals("asset_asset") ? ASSET_GLOBAL_SEARCH_FIELDS : CMDB_GLOBAL_SEARCH_FIELDS;
		String category = module.equals("asset_asset") ? "asset" : "cmdb";
		JSONArray udf_fields = (JSONArray) CacheUtil.getFromCache(category+"_GLOBAL_SEARCH_UDF_FIELDS");
		
		// On a cache miss, custom fields of the listed text-like types are read from
		// ColumnAliases. The result is cached even when it is empty, with ColumnAliases and
		// EntityFieldMapping registered as the tables tied to the entry.
		if (udf_fields == null) {
			String field_types[] = {"Single Line","Multi Line","Pick List","Email","Radio","Phone","Url"};
			udf_fields = new JSONArray();
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));

			Criteria c1 = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), CustomModuleUtil.getCategoryId(category), QueryConstants.EQUAL);
			c1 = c1.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL));
			c1 = c1.and(new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), field_types, QueryConstants.IN));
			sql.setCriteria(c1);

			DataObject DO = DataAccessUtil.getInstance().get(sql);

			if (DO != null && !DO.isEmpty() && DO.containsTable("ColumnAliases")) {
				Iterator itr = DO.getRows("ColumnAliases");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					udf_fields.put(row.getString("API_NAME"));
				}
			}
			
			ArrayList<String> tableList = new ArrayList<String>();
			tableList.add("ColumnAliases");
			tableList.add("EntityFieldMapping");
			CacheUtil.addToCache(category+"_GLOBAL_SEARCH_UDF_FIELDS", udf_fields, tableList);
		}
		
		// The fields are copied into a new array, so list_info never holds the cached array or the
		// static list itself.
		return new JSONArray().putAll(udf_fields).putAll(fields);
	}
	
	/**
	 * Changes the record in place: nested values become flat text, asset user details are lifted
	 * to the top level, and the record is tagged with the current helpdesk.
	 */
	private void postProcessData(JSONObject data, String module, String api) throws Exception {
		StringBuilder udf_data = new StringBuilder();
		// Non-null custom values are joined into one space-separated string, in key-set order. For
		// example, {"a":"x","b":{"name":"y"}} becomes "x y " when the entity referenced by b has
		// name as its primary field.
		if (data.has("udf_fields") && data.get("udf_fields") != JSONObject.NULL) {
			JSONObject udf_fields = data.optJSONObject("udf_fields");
			Set<String> keySet = udf_fields.keySet();
			for(String key : keySet) {
				if (udf_fields.get(key) != JSONObject.NULL) {
					if (udf_fields.opt(key) instanceof JSONObject) {
						Field field = EntityFields.getFieldByName(Entity.getByName(api), key);
						// A reference value is reduced to its referenced entity's primary field,
						// found through that entity's DefaultEntityHandler. If the object lacks
						// that field, it adds nothing.
						String primary_field = ((DefaultEntityHandler)field.getRefEntity().getHandlerInstance()).getPrimaryField(field.getRefEntity()).getName();
						JSONObject refer_obj = udf_fields.optJSONObject(key);
						if (refer_obj.has(primary_field)) {
							udf_data.append(refer_obj.getString(primary_field)).append(" ");
						}
					}
					else {
						udf_data.append(udf_fields.opt(key)).append(" ");
					}
				}
			}
			data.put("udf_fields", udf_data.toString());
		}
		
		if (module.equals("asset_asset")) {
			// This must run before the loop below replaces user and module with their names,
			// because it reads email_id, employee_id and the module id from the objects.
			// JSONObject.get throws when user or module is absent, so asset records are expected
			// to carry both keys.
			if (data.get("user") != JSONObject.NULL) {
				JSONObject userObj = data.optJSONObject("user");
				if (userObj.has("email_id") && userObj.get("email_id") != JSONObject.NULL ) {
					data.put("email_id", userObj.getString("email_id"));
				}

				if (userObj.has("employee_id") && userObj.get("employee_id") != JSONObject.NULL ) {
					data.put("employee_id", userObj.getString("employee_id"));
				}
			}
			
			if (data.get("module") != JSONObject.NULL) {
				JSONObject moduleObj = data.optJSONObject("module");
				Long moduleId = moduleObj.getLong("id");
				// Records whose asset module is in the computer hierarchy are tagged with entity
				// "computer".
				if (AssetModuleEntityUtil.getInstance().isComputerHierarchy(moduleId)) {
					data.put("entity", "computer");
				}
			}
		}
		
		ArrayList<String> refer_fields = module.equals("asset_asset") ? ASSET_GLOBAL_SEARCH_REFER_ENTITY_FIELDS : CMDB_GLOBAL_SEARCH_REFER_ENTITY_FIELDS;
		for (String key : refer_fields) {
			if (data.has(key) && data.get(key) != JSONObject.NULL) {
				JSONObject refer_data = data.optJSONObject(key);
				String field = "name";
				
				if (key.equals("module")) {
					field = "display_name";
				}
				
				if (refer_data.has(field)) {
					// When the object lacks the wanted field, the object is left as it is.
					data.put(key, refer_data.opt(field));
				}
			}
		}
		
		// The id comes from the thread-local value that indexData set for the helpdesk being
		// processed.
		data.put("helpdeskid", MDHThreadLocal.getHelpdesk());
	}
}
