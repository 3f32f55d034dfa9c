/*
 * Turns one asset record, read from the API under its specific asset entity name, into the JSON
 * shape sent to the OD side, and answers the per-entity questions the migration framework asks:
 * which UDFs belong to the module, which rows to select, which sub-entity ids hang off an asset
 * and which entities must migrate first. getData fetches the record for the inherited
 * entityDetails primary key and hands it to getTransformedEntityData. That method applies a fixed
 * sequence of edits driven by hierarchy tables in AssetConstant and BCAssetConstant, then computer
 * or switch post-processing, date consistency checks, used-by and UDF flattening, and a final
 * product_type object. The UDF rewrite reads the inherited udfFieldsMap, so that map must be
 * filled before a record is transformed; getODUdfFieldsJSON reads its base URL and token from the
 * inherited odUrlMap.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssetConstant;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.BCAssetConstant;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetEntityMigrationHandler extends DefaultEntityMigrationHandler{
	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		// getEntityName looks up this same primary key again, so the API request and the root key
		// read in getTransformedEntityData both come from one Resources row.
		Long resId = entityDetails.getPrimaryKeyValue();
		JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(getEntityName(), resId, null, null, null, null, entityDetails.getApiFramework());
		return getTransformedEntityData(entityData);
	}
	
	/**
	 * Reads ENTITY_ID from the Resources row whose RESOURCEID equals the current primary key and
	 * maps it to an API name. It queries on every call, and getTransformedEntityData calls it
	 * again to find the response's root key, so entityDetails must still point at the same
	 * resource.
	 */
	private String getEntityName() throws Exception {
		Row resRow = DBUtilities.getInstance().getTheFirstRow("Resources",new Criteria(Column.getColumn("Resources", "RESOURCEID"), entityDetails.getPrimaryKeyValue(), QueryConstants.EQUAL));
		return AssetModuleEntityUtil.getInstance().getApiName(resRow.getLong("ENTITY_ID"));
	}
	
	@Override
    public List<Map<String, String>> getUdfModuleList() throws Exception {
		// A single entry, so UDFs are gathered only from the module named "asset".
		List<Map<String, String>> udfModuleMap = new ArrayList<>();
		Map<String, String> udfMap = new HashMap<>();
        udfMap.put("module", "asset");
		udfModuleMap.add(udfMap);
        return udfModuleMap;
    }
	
	@Override
	public Criteria getUDFCriteria() throws Exception {
		// Limits ColumnAliases to user-defined columns in the asset category, the same single
		// module that getUdfModuleList returns.
		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), CustomModuleUtil.getCategoryId("asset"), QueryConstants.EQUAL));
        return criteria; 
	}

	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		// The response is keyed by the specific asset entity name, while entityId is that record's
		// module id, which every hierarchy check below tests.
		JSONObject entityJSON = entityData.optJSONObject(getEntityName());
		Long entityId = entityJSON.optJSONObject("module").optLong("id");
		// Child collections that are capped at 100 rows and stripped of their own ids.
		String[] subForms = {"network_adapters", "hard_disks", "logical_drives", "memory_modules", "monitors", "mouse_devices",
		"motherboards", "physical_drives", "ports", "printer_details", "processors", "usb_controllers", "user_accounts",
		"video_cards", "network_dns", "network_domain"};
		for(String subForm : subForms){
			if (entityJSON.has(subForm) && entityJSON.get(subForm)!=JSONObject.NULL) {
				JSONArray form_data = entityJSON.getJSONArray(subForm);
				if(form_data.length()>100){
					List<Object> list = form_data.toList();
					list = (list).subList(0,100);
					form_data=new JSONArray(list);
			  	}
				for(int i=0;i<form_data.length();i++){
					JSONObject data=form_data.getJSONObject(i);
					data.remove("id");
				}
				entityJSON.put(subForm,form_data);
			}
		}
		// Each map key names an entity. Its fields are removed only when this asset's module lies
		// in that entity's hierarchy, so one asset can lose fields from several matching entries.
		for(String entity: AssetConstant.OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.keySet()){
			if(AssetModuleEntityUtil.getInstance().isHierarchy(entity, entityId)){
				for(String field: AssetConstant.OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS.get(entity)){
					entityJSON.remove(field);
				}
			}
		}

		// SNMP devices lose an extra fixed field set whatever their hierarchy.
		if(AssetModuleEntityUtil.getInstance().isSNMPDevice(entityId)){
			for(String fields: AssetConstant.OP2OD_ASSET_SNMP_FIELDS){
				entityJSON.remove(fields);
			}
		}

		// Moves each value from its old key to the mapped new key, overwriting any value already
		// under the new key. Later steps run after this, so their field lists see the new names.
		for(String entity:AssetConstant.OP2OD_ASSET_ENTITY_FIELD_NAME_CHANGES.keySet()){
			if(AssetModuleEntityUtil.getInstance().isHierarchy(entity, entityId)){
				HashMap<String, String> field_name_map = AssetConstant.OP2OD_ASSET_ENTITY_FIELD_NAME_CHANGES.get(entity);
				for(String field: field_name_map.keySet()){
					if(entityJSON.has(field)){
						entityJSON.put(field_name_map.get(field), entityJSON.opt(field));
                        entityJSON.remove(field);
					}
				}
			}
		}
		// Memory values arrive as objects and are replaced by their base_value. For example,
		// {"base_value": 8589934592} becomes 8589934592, and optLong yields 0 when base_value is
		// absent.
		for(String entity: AssetConstant.OP2OD_ASSET_ENTITY_MEMORY_FIELDS.keySet()){
			if(AssetModuleEntityUtil.getInstance().isHierarchy(entity, entityId)){
				ArrayList<String> memory_fields = AssetConstant.OP2OD_ASSET_ENTITY_MEMORY_FIELDS.get(entity);
				for(String field: memory_fields){
					if(entityJSON.has(field) && entityJSON.get(field)!=JSONObject.NULL){
						JSONObject memory = entityJSON.optJSONObject(field);
                        entityJSON.put(field, memory.optLong("base_value"));
					}
				}
			}
		}
		// Moves the listed top-level fields into a nested object under the group name. A group is
		// written only if at least one of its fields was present, so an empty object never
		// appears.
		for(String entity: AssetConstant.OP2OD_ASSET_ENTITY_FIELDS_GROUPING.keySet()){
			if(AssetModuleEntityUtil.getInstance().isHierarchy(entity, entityId)){
				HashMap<String, ArrayList<String>> groupingFields = AssetConstant.OP2OD_ASSET_ENTITY_FIELDS_GROUPING.get(entity);
				for(String group: groupingFields.keySet()){
					ArrayList<String> fieldList = groupingFields.get(group);
					JSONObject grpObj = new JSONObject();
					for(String field: fieldList){
						if(entityJSON.has(field)){
							grpObj.put(field, entityJSON.remove(field));
						}
					}
					if(!grpObj.isEmpty()){
						entityJSON.put(group, grpObj);
					}
				}
			}
		}
		// The computer branch is tested first, so an asset matching both hierarchies gets only
		// computer handling.
		if(AssetModuleEntityUtil.getInstance().isComputerHierarchy(entityId)){
			postProcessComputerData(entityJSON);
		}else if(AssetModuleEntityUtil.getInstance().isSwitchHierarchy(entityId)){
			postProccessSwitchData(entityJSON);
		}
		// Collapses purchase_order to its id as a string, for example {"id": 42, ...} becomes
		// "42".
		if(entityJSON.get("purchase_order") != JSONObject.NULL){
			Long purchaseOrderId = entityJSON.getJSONObject("purchase_order").getLong("id");
			entityJSON.remove("purchase_order");
			entityJSON.put("purchase_order", purchaseOrderId.toString());
		}
		if(entityJSON.has("network_adapters") && entityJSON.get("network_adapters") != JSONObject.NULL) {
			JSONArray adapters = entityJSON.getJSONArray("network_adapters");
			JSONArray newData = new JSONArray();
                for(int count=0; count<adapters.length();count++){
                    JSONObject data=adapters.getJSONObject(count);
					if(!data.getString("ip_address").equals("-")){
						String ip_address = data.getString("ip_address");
						if(ip_address.split(",").length>1){
                            data.put("ip_address", ip_address.split(",")[0]);
						}
						data.put("dhcp", data.getBoolean("is_dhcp"));
						newData.put(data);
					}
				}
			entityJSON.put("network_adapters",newData);
		}

		// Dates are compared by their "value" longs, and the first branch whose fields are all
		// non-null wins. With acquisition 1000 and expiry 900, expiry is removed, and warranty is
		// still checked against both numbers held in the locals.
		if(entityJSON.has("acquisition_date") && entityJSON.get("acquisition_date") !=JSONObject.NULL && entityJSON.has("expiry_date")&& entityJSON.get("expiry_date") !=JSONObject.NULL){
			Long acquisition_date=entityJSON.getJSONObject("acquisition_date").getLong("value");
			Long expiry_date=entityJSON.getJSONObject("expiry_date").getLong("value");
			if(expiry_date<acquisition_date)
			{
				entityJSON.remove("expiry_date");
			}
			if(entityJSON.has("warranty_expiry") && entityJSON.get("warranty_expiry") !=JSONObject.NULL) {
			Long warranty_expiry=entityJSON.getJSONObject("warranty_expiry").getLong("value");
			if(warranty_expiry<acquisition_date){
				entityJSON.remove("warranty_expiry");
			}
			if(warranty_expiry>expiry_date){
				entityJSON.remove("warranty_expiry");
			}
			}
		}
		else if(entityJSON.has("expiry_date") && entityJSON.get("expiry_date") !=JSONObject.NULL && entityJSON.has("warranty_expiry") && entityJSON.get("warranty_expiry") !=JSONObject.NULL){
			Long expiry_date=entityJSON.getJSONObject("expiry_date").getLong("value");
			Long warranty_expiry=entityJSON.getJSONObject("warranty_expiry").getLong("value");
			if(warranty_expiry>expiry_date)
			{
				entityJSON.remove("warranty_expiry");
			}
		}
		else if(entityJSON.has("acquisition_date") && entityJSON.get("acquisition_date") !=JSONObject.NULL && entityJSON.has("warranty_expiry") && entityJSON.get("warranty_expiry") !=JSONObject.NULL){
			Long acquisition_date=entityJSON.getJSONObject("acquisition_date").getLong("value");
			Long warranty_expiry=entityJSON.getJSONObject("warranty_expiry").getLong("value");
			if(warranty_expiry<acquisition_date)
			{
				entityJSON.remove("warranty_expiry");
			}
		}
		// Dropping user and department means only the using asset is carried over. Its product
		// type follows the same rule as the record's own: a computer-hierarchy asset found in
		// VMHosts becomes "Virtual Host", else one found in VMInfo becomes "Virtual Machine", and
		// virtual types carry no id.
		if(entityJSON.has("used_by_asset") && entityJSON.get("used_by_asset") != JSONObject.NULL){
			entityJSON.remove("user");
			entityJSON.remove("department");
			JSONObject usedByAsset = entityJSON.getJSONObject("used_by_asset");
			Long usedByAssetModuleId = usedByAsset.getJSONObject("module").getLong("id");
			String userByAssetModule = usedByAsset.getJSONObject("module").getString("display_name");
			if(AssetModuleEntityUtil.getInstance().isComputerHierarchy(usedByAssetModuleId))
			{
				Long usedByAssetId = usedByAsset.getLong("id");
				if(isVirtualHost(usedByAssetId))
				{
					userByAssetModule="Virtual Host";
				}
				else if(isVirtualMachine(usedByAssetId)){
					userByAssetModule="Virtual Machine";
				}
			}
			JSONObject productTypeJSON= new JSONObject();
			productTypeJSON.put("name", userByAssetModule);
			if(!"Virtual Machine".equals(userByAssetModule) && !"Virtual Host".equals(userByAssetModule)){
				productTypeJSON.put("id",usedByAsset.optJSONObject("module").optLong("id"));
			}
            usedByAsset.put("product_type",productTypeJSON);
			entityJSON.put("used_by_asset",usedByAsset);
		}
		// Rebuilds udf_fields keyed by the names in udfFieldsMap. Source fields absent from that
		// map are dropped, and null values are kept under their new key.
		if(entityJSON.has("udf_fields")){
			JSONObject modifiedJson= new JSONObject();
			JSONObject udf_fields = (JSONObject)entityJSON.get("udf_fields");
			String entity_api_name = entityJSON.optJSONObject("module").getString("api_name");
			for(String field_api_name: udf_fields.keySet()){ 
				Object value = udf_fields.get(field_api_name);
				if(this.udfFieldsMap.containsKey(field_api_name)){
					if(value != null && value != JSONObject.NULL){
						Field field = EntityFields.getFieldByName(Entity.getByName(entity_api_name), field_api_name);
						String fieldType = field.getDisplayType();
						// For pick lists and radios that reference asset_option, impact or region,
						// the option object is reduced to its cleaned name.
						if((fieldType.equals("Pick List") || fieldType.equals("Radio")) &&
						(field.getRefEntityName().equals("asset_option") || field.getRefEntityName().equals("impact") 
						|| field.getRefEntityName().equals("region"))){
							JSONObject val = (JSONObject) value;
							value = val.optString("name");
							value = removeInvalidCharsInUDFOptions(value.toString());
						}
						// Each option object in the array is overwritten in place by its cleaned
						// name string, so the same array ends up holding strings.
						if(fieldType.equals("MultiSelect") || fieldType.equals("CheckBox")){
							JSONArray jsonArray = (JSONArray) value;
							for(int i=0;i<jsonArray.length();i++){
								JSONObject optionVal = jsonArray.optJSONObject(i);
								String val = optionVal.optString("name");
								val = removeInvalidCharsInUDFOptions(val);
								jsonArray.put(i, val);
							}
						}
						// Only string values of free-text fields go through
						// convertToODSDPSafeString; other types pass unchanged.
						if(value instanceof String && ((fieldType.equals("Single Line") || fieldType.equals("Multi Line")))){
							value = convertToODSDPSafeString(value.toString());
						}
					}
					modifiedJson.put(this.udfFieldsMap.get(field_api_name), value);
				}
			}
			entityJSON.put("udf_fields", modifiedJson);
		}

		// product_type defaults to the module display name. A computer with vm_host becomes
		// "Virtual Machine", otherwise one with vm_platform becomes "Virtual Host", and those two
		// names carry no id.
		String product_type= entityJSON.getJSONObject("module").getString("display_name");
		if(AssetModuleEntityUtil.getInstance().isComputerHierarchy(entityId)){
			if(entityJSON.has("vm_host") && entityJSON.get("vm_host")!=JSONObject.NULL){
				product_type= "Virtual Machine";
			}else if(entityJSON.has("vm_platform") && entityJSON.get("vm_platform")!=JSONObject.NULL){
				product_type= "Virtual Host";
			}
		}
		JSONObject productTypeJSON= new JSONObject();
		productTypeJSON.put("name", product_type);
		if(!"Virtual Machine".equals(product_type) && !"Virtual Host".equals(product_type)){
			productTypeJSON.put("id",entityJSON.optJSONObject("module").optLong("id"));
		}
        entityJSON.put("product_type",productTypeJSON);
		// Wrapped under "asset" whatever specific entity name it was read from.
		return new JSONObject().put("asset",entityJSON);
	}
	
	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		ArrayList<String> list = new ArrayList<>();
		list.add("name");
		return list;
	}

	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
		// Left joins keep assets that have no component definition. The IS NULL branch keeps those
		// rows, because a SQL NOT IN test on a null value does not match.
		sql.addJoin(new Join(this.entityTableName,"ComponentDefinition",new String[] {"COMPONENTID"},new String[] {"COMPONENTID"},Join.LEFT_JOIN));
		sql.addJoin(new Join("ComponentDefinition","ComponentType",new String[] {"COMPONENTTYPEID"},new String[] {"COMPONENTTYPEID"},Join.LEFT_JOIN));
		Criteria cri = new Criteria(Column.getColumn("ComponentType", "INTERNALNAME"), new String[] {"Software","Software License"}, QueryConstants.NOT_IN);
		cri = cri.or(new Criteria(Column.getColumn("ComponentType", "INTERNALNAME"), null, QueryConstants.EQUAL));
		sql.setCriteria(cri);
		return sql;
	}

	@Override
	public List<String> getDependentsList() throws Exception {
		List<String> dependentsList = new ArrayList<String>();
		dependentsList.add("product");
		dependentsList.add("asset_udf_field");
		return dependentsList;
	}

	@Override
	public String getPluralName() throws Exception {
		return "assets";
	}
	
	@Override
    public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception {
        // Returns the resource's DEPRECIATIONID when it is not null, and an empty list otherwise.
        if (subEntityDetails.getEntityName().equals("asset_depreciation")) {
            ArrayList<Long> subEntityIdList = new ArrayList<>();
            Long primaryKeyValue = entityDetails.getPrimaryKeyValue();
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));
            sql.addSelectColumn(Column.getColumn("Resources", "*"));
            Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), primaryKeyValue, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("Resources", "DEPRECIATIONID"), null, QueryConstants.NOT_EQUAL);
            sql.setCriteria(criteria);
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            if (dob.containsTable("Resources")) {
                Iterator itr = dob.getRows("Resources");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    subEntityIdList.add(row.getLong("DEPRECIATIONID"));
                }
            }
            return subEntityIdList;
        }else if (subEntityDetails.getEntityName().equals("asset_cost")) {
            // Collects every cost row of this resource except those whose factor is "Purchase
            // Cost".
            ArrayList<Long> subEntityIdList = new ArrayList<>();
            Long primaryKeyValue = entityDetails.getPrimaryKeyValue();
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ResourceCost"));
            sql.addSelectColumn(Column.getColumn("ResourceCost", "*"));
            Criteria criteria = new Criteria(Column.getColumn("ResourceCost", "RESOURCEID"), primaryKeyValue, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost"), QueryConstants.NOT_EQUAL);
            sql.setCriteria(criteria);
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            if (dob.containsTable("ResourceCost")) {
                Iterator itr = dob.getRows("ResourceCost");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    subEntityIdList.add(row.getLong("RESOURCECOSTID"));
                }
            }
            return subEntityIdList;
        }
        // Any other sub-entity name is resolved by the parent handler.
        return super.getSubEntityIdList(subEntityDetails);
    }

	private void postProcessComputerData(JSONObject data) throws Exception {
		// Computer sub-forms go through six steps in order: memory objects become base_value,
		// explicit nulls take default values, excluded fields are removed, fields are renamed,
		// single-object fields are collapsed from arrays, and monitors are numbered.
		for(String subEntity: AssetConstant.OP2OD_COMPUTER_SUB_FORM_MEMORY_FIELDS.keySet()){
			if(data.has(subEntity)){
				JSONArray memoryData = data.optJSONArray(subEntity);
				ArrayList<String> memoryFields = AssetConstant.OP2OD_COMPUTER_SUB_FORM_MEMORY_FIELDS.get(subEntity);
				for (int i =0; i< memoryData.length(); i++) {
					JSONObject memory = memoryData.optJSONObject(i);
					for (String field: memoryFields) {
						if(memory.has(field) && memory.get(field)!=JSONObject.NULL){
							memory.put(field, memory.optJSONObject(field).optLong("base_value"));
						}
					}
				}
			}
		}
		for(String key:AssetConstant.OP2OD_COMPUTER_SUB_FORM_DEFAULT_VALUES.keySet()){
			if(data.has(key)){
				JSONArray subEntities = data.optJSONArray(key);
				for(int i=0; i<subEntities.length(); i++){
					JSONObject subEntity = subEntities.optJSONObject(i);
					for(Map.Entry entry: AssetConstant.OP2OD_COMPUTER_SUB_FORM_DEFAULT_VALUES.get(key).entrySet()) {
						String field = (String)entry.getKey();
						Object value = entry.getValue();
						// Defaults fill only keys present with JSON null; absent keys are not
						// added.
						if(subEntity.has(field) && subEntity.get(field)==JSONObject.NULL){
							subEntity.put(field,value);
						}
					}
				}
			}
		}
		for(String key:AssetConstant.OP2OD_COMPUTER_SUBFORM_EXCLUDED_FIELDS.keySet()){
			if(data.has(key)){
				JSONArray subEntities = data.optJSONArray(key);
				for(int i=0; i<subEntities.length(); i++){
					JSONObject subEntity = subEntities.optJSONObject(i);
					for(String field: AssetConstant.OP2OD_COMPUTER_SUBFORM_EXCLUDED_FIELDS.get(key)) {
						subEntity.remove(field);
					}
				}
			}
		}
		for(String key: BCAssetConstant.WORKSTATION_SUBENTITY_OLD_VS_NEW_FIELD_MAPPING.keySet()){
			if(data.has(key) && data.get(key)!=JSONObject.NULL){
				JSONArray subEntities = data.optJSONArray(key);
				HashMap<String, String> old_vs_new_mapping = BCAssetConstant.WORKSTATION_SUBENTITY_OLD_VS_NEW_FIELD_MAPPING.get(key);
				for(int i=0; i<subEntities.length(); i++){
					JSONObject subEntity = subEntities.optJSONObject(i);
					for(Map.Entry entry: old_vs_new_mapping.entrySet()) {
						String oldField = (String)entry.getKey();
						String newField = (String)entry.getValue();
						// Each mapping key is the name written and its value is the name read, so
						// a field under the new name moves back to the old name.
						if(subEntity.has(newField)){
							subEntity.put(oldField, subEntity.opt(newField));
							subEntity.remove(newField);
						}
					}
				}
			}
		}
		// Collapses each listed array to one object. A null or empty array becomes an object whose
		// listed fields are all null. Otherwise the first element is kept and any others are
		// discarded.
		for(String field: BCAssetConstant.WORKSTATION_OBJ_FIELDS){
			if(data.has(field)){
				if(data.isNull(field) || data.optJSONArray(field).isEmpty()){
					ArrayList<String> fields = BCAssetConstant.WORKSTATION_BC_EMPTY_FIELDS.get(field);
					JSONObject emptyObj = new JSONObject();
					for(String emptyField: fields){
						emptyObj.put(emptyField, JSONObject.NULL);
					}
					data.put(field, emptyObj);
				}else{
					// Picking the first object and converting as JSON object
					data.put(field, data.optJSONArray(field).optJSONObject(0));
				}
			}
		}

		if(data.has("monitors")){
			JSONArray monitorData = data.optJSONArray("monitors");
			for(int i=0; i<monitorData.length(); i++){
				JSONObject monitor = monitorData.optJSONObject(i);
				// Numbers monitors from 1 in array order. resolution is renamed to max_resolution
				// only when it is not null.
				monitor.put("index", i+1);
				if(monitor.get("resolution") != JSONObject.NULL){
					monitor.put("max_resolution", monitor.remove("resolution"));
				}

			}
		}
	}

	/**
	 * Port state objects are reduced to their names, and speed is multiplied by 1024 * 1024, so
	 * 100 becomes 104857600.
	 */
	private void postProccessSwitchData(JSONObject data) throws Exception{
		if(data.has("ports")){
			JSONArray portData = data.optJSONArray("ports");
			for(int i=0; i<portData.length(); i++){
				JSONObject port = portData.optJSONObject(i);
				if(port.has("admin_state") && port.get("admin_state")!=JSONObject.NULL){
					port.put("admin_state", port.getJSONObject("admin_state").getString("name"));

				}
				if(port.has("operational_state") && port.get("operational_state")!=JSONObject.NULL){
					port.put("operational_state", port.getJSONObject("operational_state").getString("name"));

				}
				if(port.has("speed") && port.get("speed")!=JSONObject.NULL)
				{
					port.put("speed", port.getLong("speed") * 1024 * 1024);

				}
			}
		}
	}
	
	/**
	 * True when any VMInfo row has this workstation id.
	 */
	private boolean isVirtualMachine(Long id) throws Exception
    {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("VMInfo"));
        sql.addSelectColumn(Column.getColumn("VMInfo", "VMINFOID"));
        sql.addSelectColumn(Column.getColumn("VMInfo", "WORKSTATIONID"));
        sql.setCriteria(new Criteria(Column.getColumn("VMInfo", "WORKSTATIONID"), id, QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        return !dob.isEmpty();
    }
	private boolean isVirtualHost(Long id) throws Exception
    {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("VMHosts"));
        sql.addSelectColumn(Column.getColumn("VMHosts", "VMHOSTID"));
        sql.addSelectColumn(Column.getColumn("VMHosts", "WORKSTATIONID"));
        sql.setCriteria(new Criteria(Column.getColumn("VMHosts", "WORKSTATIONID"), id, QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        return !dob.isEmpty();
    }

	@Override
	public JSONObject getODUdfFieldsJSON(String module) throws Exception {
		JSONObject udfFieldsJson = new JSONObject();
		int start_index =1;
		Boolean has_more_rows=true;
		String url = this.odUrlMap.get("ondemand_url");
		url = url + "/api/v3/udf_fields";
		String accessToken = odUrlMap.get("accessToken");
		while(has_more_rows){
			String input_data="{\"list_info\": {\"row_count\": 100, \"start_index\": "+start_index+", \"fields_required\": [\"name\", \"field_key\", \"id\", \"field_type\"],"
                    + "\"get_total_count\": true, \"search_criteria\": {\"field\": \"module.name\", \"condition\": \"is\", \"value\": \""+module+"\"}, "
                    + "\"sort_fields\": [{\"field\": \"id\", \"order\": \"asc\"}]}}";
        	JSONObject responseJSON = OPtoODMigrationUtil.getInstance().getResponseJSON(url, input_data, accessToken, "GET", null, false);
			if(responseJSON.length()>0){
				JSONObject list_info = (JSONObject)responseJSON.get("list_info");
				has_more_rows=list_info.getBoolean("has_more_rows");
				JSONArray udfArray=(JSONArray)responseJSON.get("udf_fields");
				for(int i=0;i<udfArray.length();i++){
					JSONObject udfJson=(JSONObject)udfArray.get(i);
					udfFieldsJson.put((udfJson.get("name").toString()),(udfJson.get("field_key").toString()));
				}
				start_index = start_index + 100;
			}else{
				has_more_rows=false;
			}
		}
		return udfFieldsJson;
	}

}
