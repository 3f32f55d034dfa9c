/*
 * Reshapes a virtual host or virtual machine asset record for OD and reports virtual machines that
 * OD would reject. getUdfModuleMap names the modules, and setUdfFieldsMap uses them to fill the
 * inherited udfFieldsMap with OP UDF keys and their OD field names. That map must be filled before
 * getTransformedEntityData runs, because only UDF keys with an entry in it are carried over.
 * getTransformedEntityData also relies on the inherited entityName, which chooses both the nested
 * record and its vm_type. getPreValidationResults uses the same entityName to decide whether any
 * check runs at all.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class VirtualHostMigrationHandler extends DefaultEntityMigrationHandler {
	private static Logger logger = Logger.getLogger(DefaultEntityMigrationHandler.class.getName());

	public VirtualHostMigrationHandler() {
		logger.log(Level.INFO, "VirtualHostMigrationHandler instantiated");
	}

	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		// entityData must hold an object under the key equal to entityName, or the cast fails.
		// That nested object is edited in place, and the outer entityData is returned, so the
		// caller sees every change through either reference.
		JSONObject entityJSON = (JSONObject) entityData.get(entityName);
		// The two entity names get different vm_type values; any other entity name gets none.
		if (entityName.equalsIgnoreCase("virtual_host")) {
            entityJSON.put("vm_type", new Integer(1));
        }
		if (entityName.equalsIgnoreCase("virtual_machine")) {
            entityJSON.put("vm_type", new Integer(2));				
		}
		// org_serial_number must be present, because JSONObject.get throws on a missing key.
		entityJSON.put("serial_number", entityJSON.get("org_serial_number"));
		// For example, {"org_serial_number":"X1"} ends up as {"serial_number":"X1"}, with the old
		// key gone.
		entityJSON.remove("org_serial_number");
		String[] fields = { "network_adapters", "processors", "memory_modules", "hard_disks", "logical_drives","physical_drives", "printer_details", "mouse", "video_card", "ports", "usb_controllers" };
		for (String field : fields) {			
			// A field that is absent or JSON null is skipped. A field that is present but not an
			// array makes getJSONArray throw.
			if (entityJSON.has(field) && entityJSON.get(field) != JSONObject.NULL) {
				JSONArray field_data = entityJSON.getJSONArray(field);

				// Arrays longer than 100 entries are cut to the first 99. For example, 150 entries
				// become entries 0 to 98.
				if (field_data.length() > 100) {					
					// toList turns the entries into plain Java values. A new array built from the
					// sublist then replaces the original under the same key.
					List<Object> list = field_data.toList();
					list = list.subList(0, 99);
					entityJSON.put(field, new JSONArray(list));
				}
			}
		}
		// network_adapters and monitors must be present as arrays; getJSONArray throws if they are
		// missing or null.
		JSONArray adapters = entityJSON.getJSONArray("network_adapters");
		// The bound is read again on every pass, because removing an adapter shortens the array.
		for (int count=0; count<adapters.length(); count++) {
			JSONObject data = adapters.getJSONObject(count);
			// ip_address and dhcp must be strings on every adapter; getString throws otherwise.
			if(data.getString("ip_address").equals("-")) {
				// For example, with adapters [A with "-", B], A is removed at index 0 and count
				// drops to -1. The loop then steps back to 0 and reads B.
				adapters.remove(count);
				// the following adapter has moved into this index
				count--;
			}
			else {
				String ip_address = data.getString("ip_address");
				if(ip_address.split(",").length>1)
					data.put("ip_address" , ip_address.split(",")[0]);
			}
			
			// Any dhcp value other than "true" or "false" (ignoring case) is set to "false".
			if(!data.getString("dhcp").equalsIgnoreCase("true") && !data.getString("dhcp").equalsIgnoreCase("false")) {
				// For example, "yes" or "" becomes "false", while "TRUE" is kept unchanged.
				data.put("dhcp", "false");
			}
		}
		JSONArray monitors = entityJSON.getJSONArray("monitors");
		for (int count=0; count<monitors.length(); count++) {
			// Every monitor entry must be an object, or getJSONObject throws.
			JSONObject data = monitors.getJSONObject(count);
			// Renames id to index on each monitor. remove returns the old value, so the value
			// moves across unchanged.
			data.put("index", data.remove("id"));
		}
		// When the asset is used by another asset, user and department are dropped.
		if (entityJSON.has("used_by_asset") && entityJSON.get("used_by_asset") != JSONObject.NULL) {
			// A used_by_asset that is JSON null keeps user and department, since only a non-null
			// value reaches this branch.
			entityJSON.remove("user");
			entityJSON.remove("department");
		}
		
		// Dates are objects holding a long "value". A date that breaks the order acquisition <=
		// warranty_expiry <= expiry_date is removed. For example, acquisition 100 with expiry 50
		// loses expiry_date.
		if (entityJSON.has("acquisition_date") && entityJSON.get("acquisition_date") != JSONObject.NULL
            && entityJSON.has("expiry_date") && entityJSON.get("expiry_date") != JSONObject.NULL) {
             // Each date object must have a numeric "value", or getLong throws. The comparisons
             // below unbox these Longs.
             Long acquisition_date = entityJSON.getJSONObject("acquisition_date").getLong("value");
             Long expiry_date = entityJSON.getJSONObject("expiry_date").getLong("value");
             if(expiry_date < acquisition_date){
                entityJSON.remove("expiry_date");
             }
             // These checks use the local expiry_date, even if the key was removed just above.
             if (entityJSON.has("warranty_expiry") && entityJSON.get("warranty_expiry") != JSONObject.NULL) {
                 Long warranty_expiry = entityJSON.getJSONObject("warranty_expiry").getLong("value");
                 if(warranty_expiry < acquisition_date){
                    entityJSON.remove("warranty_expiry");
                 }
                 // For example, acquisition 10, warranty 40 and expiry 30 keep expiry_date and
                 // drop warranty_expiry, since 40 is greater than 30.
                 if(warranty_expiry > expiry_date){
                    entityJSON.remove("warranty_expiry");
                 }
             }
         } else if (entityJSON.has("expiry_date") && entityJSON.get("expiry_date") != JSONObject.NULL
         && entityJSON.has("warranty_expiry") && entityJSON.get("warranty_expiry") != JSONObject.NULL) {
         	// This branch runs only when acquisition_date is absent or null. With expiry 30 and
         	// warranty 40, warranty_expiry is removed.
         	Long expiry_date = entityJSON.getJSONObject("expiry_date").getLong("value");
            Long warranty_expiry = entityJSON.getJSONObject("warranty_expiry").getLong("value");
            if(warranty_expiry > expiry_date){
               entityJSON.remove("warranty_expiry");
            }
         } else if (entityJSON.has("acquisition_date") && entityJSON.get("acquisition_date") != JSONObject.NULL
         && entityJSON.has("warranty_expiry") && entityJSON.get("warranty_expiry") != JSONObject.NULL) {
            // This branch runs only when expiry_date is absent or null, so only the lower bound on
            // warranty_expiry can be checked.
            Long acquisition_date = entityJSON.getJSONObject("acquisition_date").getLong("value");
            Long warranty_expiry = entityJSON.getJSONObject("warranty_expiry").getLong("value");
            if(warranty_expiry < acquisition_date){
               entityJSON.remove("warranty_expiry");
            }
         }
		

		//asset-udf
		if (entityJSON.has("workstation_udf_fields")) {
            // The value must be a JSON object, or the cast throws.
            JSONObject udf_fields = (JSONObject)entityJSON.get("workstation_udf_fields");

            JSONObject modifiedJson = new JSONObject();
            // The keys are read from the source object while the results go into a new object. The
            // source is therefore never restructured during iteration.
            Iterator<String> keys = udf_fields.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Keys with no entry in udfFieldsMap are left out of the output entirely. This
                // includes every key whenever setUdfFieldsMap found no matching OD fields.
                if (udfFieldsMap.get(key) != null) {
                    Object value = udf_fields.get(key);
                    
                    if(key.startsWith("udf_pick_")){
                	    // Pick values are cleaned before the "-" check below, so that check sees
                	    // the cleaned text.
                	    value = removeInvalidCharsInUDFOptions(value.toString());
                    }
                    if(key.startsWith("udf_multiselect_") && value instanceof JSONArray){
                		// The multiselect array is changed in place, so udf_fields holds the
                		// cleaned values as well.
                		JSONArray jsonArray = ((JSONArray)value); 
                		for(int i=0; i<jsonArray.length(); i++) {
                    		jsonArray.put(i, removeInvalidCharsInUDFOptions(jsonArray.getString(i)));
                    	}
                    	
                    }
                    
                    // Only string values are converted. A single-line or multi-line value of any
                    // other type passes through unchanged.
                    if(value instanceof String && (key.startsWith("udf_sline_") || key.startsWith("udf_mline_"))){
                    	value = convertToODSDPSafeString(value.toString());
                    }

                    // The NULL test reads udf_fields directly, because value has already been
                    // turned into a string.
                    if(key.startsWith("udf_pick_") && (((String)value).equals("-") || udf_fields.get(key) == JSONObject.NULL)){
                	   //to delete the value
                	    continue;
                    }
                    
                    // The output key is the OD field name stored by setUdfFieldsMap. For example,
                    // "udf_sline_301" is stored under whatever name that map gives it.
                    modifiedJson.put(udfFieldsMap.get(key), value);
                }
            }
            // The renamed object replaces the source, so the OP keys are gone from the record.
            entityJSON.put("workstation_udf_fields",modifiedJson);
        }

        // Same handling as workstation_udf_fields, applied to the general asset UDFs.
        if (entityJSON.has("udf_fields")) {
            JSONObject udf_fields = (JSONObject)entityJSON.get("udf_fields");

            JSONObject modifiedJson = new JSONObject();
            Iterator<String> keys = udf_fields.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (udfFieldsMap.get(key) != null) {
                    Object value = udf_fields.get(key);
                    if(key.startsWith("udf_pick_")){
                	    value = removeInvalidCharsInUDFOptions(value.toString());
                    }
                    if(key.startsWith("udf_multiselect_") && value instanceof JSONArray){
                        JSONArray jsonArray = ((JSONArray)value); 
                        for(int i=0; i<jsonArray.length(); i++) {
                    		jsonArray.put(i, removeInvalidCharsInUDFOptions(jsonArray.getString(i)));
                    	}
                    }
                    if(value instanceof String && (key.startsWith("udf_sline_") || key.startsWith("udf_mline_"))){
                    	value = convertToODSDPSafeString(value.toString());
                    }
                    if(key.startsWith("udf_pick_") && (((String)value).equals("-") || udf_fields.get(key) == JSONObject.NULL)){
               	        //to delete the value
               	        continue;
                   }
                   // The output key comes from udfFieldsMap, the same map used for the workstation
                   // fields.
                   modifiedJson.put(udfFieldsMap.get(key), value);
                }
            }
            // The renamed object replaces the source under the same udf_fields key.
            entityJSON.put("udf_fields",modifiedJson);
        }
		
		return entityData;
	}
	
	@Override
	public Map getUdfModuleMap() throws Exception {
        // Holds two parallel lists. setUdfFieldsMap reads only the "module" list, and entity_name
        // is not read anywhere in this class.
        Map udfModuleMap = new HashMap();
        ArrayList<String> entityList = new ArrayList();
        entityList.add("asset_udf_field");
        entityList.add("workstation_udf_field");

        ArrayList<String> moduleList = new ArrayList();
        moduleList.add("resource");
        moduleList.add("workstation");

        udfModuleMap.put("entity_name", entityList);
        udfModuleMap.put("module", moduleList);
        return udfModuleMap;
    }
	
	@Override
	public void setUdfFieldsMap() throws Exception {
        // The cast holds because getUdfModuleMap returns a HashMap. Each module then runs its own
        // ColumnAliases query and OD lookup.
        HashMap udfModuleMap = (HashMap) getUdfModuleMap();
        if(udfModuleMap.get("module") != null){
        ArrayList<String> moduleList = (ArrayList<String>)udfModuleMap.get("module");
        for(String module: moduleList){
            SelectQuery columnaliasQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            columnaliasQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
            columnaliasQuery.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
            columnaliasQuery.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
            columnaliasQuery.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));

            Criteria criteria =null;
            // A module other than these two leaves criteria null, so its query has no criteria at
            // all.
            if(module.equalsIgnoreCase("resource")){
                criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),"Resource_Fields*",QueryConstants.LIKE);
            }else if(module.equalsIgnoreCase("workstation")){
                criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),"Workstation_Fields*",QueryConstants.LIKE);
            }

            if(criteria != null){
                logger.log(Level.INFO,"criteria to get UDF list ::: "+criteria);
                columnaliasQuery.setCriteria(criteria);
            }
            DataObject dob = DataAccessUtil.getInstance().get(columnaliasQuery);
            if(dob.containsTable("ColumnAliases")) {
                // If OD returns no fields for the module, nothing is mapped for it.
                JSONObject udfFieldsJson = getODUdfFieldsJSON(module);
                logger.log(Level.INFO,"udfFieldsJson : udf field not imported in OD. Field name :: "+udfFieldsJson);
                if (udfFieldsJson.length() > 0) {
                    Iterator itr = dob.getRows("ColumnAliases");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        // COLUMNALIASESID must come back as a Long, or the cast throws.
                        String columnAliasID = ((Long) row.get("COLUMNALIASESID")).toString();
                        // The alias is made OD-safe before the lookup, so it can match the names
                        // used on the OD side.
                        String aliasname = convertToODSDPSafeString((String) row.get("ALIASNAME"));
                        String field_type = (String) row.get("FIELD_TYPE");
                        // The key is built from the field type and the alias ID. For example,
                        // "Pick List" with ID 42 gives "udf_pick_42", which matches the prefixes
                        // tested in getTransformedEntityData. A type not listed here leaves
                        // field_type as the raw type text.
                        if ("Single Line".equals(field_type)) {
                            field_type = "udf_sline_" + columnAliasID;
                        } else if ("Multi Line".equals(field_type)) {
                            field_type = "udf_mline_" + columnAliasID;
                        } else if ("Pick List".equals(field_type) || "Radio".equals(field_type)) {
                            field_type = "udf_pick_" + columnAliasID;
                        } else if ("Date/Time".equals(field_type) || "Date/Time Field".equals(field_type)) {
                            field_type = "udf_date_" + columnAliasID;
                        } else if ("Numeric".equals(field_type) || "Numeric Field".equals(field_type)) {
                            field_type = "udf_long_" + columnAliasID;
                        } else if ("Decimal".equals(field_type) || "Decimal Field".equals(field_type)) {
                            field_type = "udf_decimal_" + columnAliasID;
                        }
                        else if ("MultiSelect".equals(field_type) || "CheckBox".equals(field_type)) {
                            field_type = "udf_multiselect_" + columnAliasID;
                        }
                        if (udfFieldsJson.has(aliasname)) {
                            // udfFieldsMap is never cleared here, so entries from both modules add
                            // up. A later row producing the same key overwrites the earlier one.
                            udfFieldsMap.put(field_type, (String) udfFieldsJson.get(aliasname));
                        } else {
                            // An alias with no OD match gets no map entry, so its values are
                            // dropped during transformation.
                            logger.log(Level.INFO,"ERROR : udf field not imported in OD. Field name :: " + aliasname);
                        }
                    }
                }
            }
        }
        }
        logger.log(Level.INFO,"UDFmap for OP and OD udf fields  :::::::::::::::::: " + udfFieldsMap);
    }
	
	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception{
        // Returns a one-element list holding "name".
        ArrayList<String> list = new ArrayList<String>();
        list.add("name");//No I18N
        return list;
    }

	@Override
	public JSONArray getPreValidationResults() throws Exception {
		// Any entity name other than "virtual_machine" gets an empty array, meaning nothing to
		// report.
		JSONArray toReturnArray = new JSONArray();
		if (entityName.equalsIgnoreCase("virtual_machine")) {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("VMInfo"));
			sql.addSelectColumn(Column.getColumn("VMInfo", "HOSTID"));
			sql.addSelectColumn(Column.getColumn("VMInfo", "WORKSTATIONID"));
			// The inner join drops VMInfo rows that have no SystemInfo row. As a result, every
			// reported machine has a row to take its title from.
			sql.addJoin(new Join("VMInfo", "SystemInfo", new String[] { "WORKSTATIONID" },
					new String[] { "WORKSTATIONID" }, Join.INNER_JOIN));
			sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
			sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"));
			// HOSTID is compared with null, which picks the virtual machines the message below
			// describes as missing a Virtual Host.
			sql.setCriteria(new Criteria(Column.getColumn("VMInfo", "HOSTID"), null, QueryConstants.EQUAL));

			DataObject dObj = DataAccessUtil.getInstance().get(sql);

			if (dObj != null && dObj.containsTable("VMInfo")) {
				Iterator itr = dObj.getRows("VMInfo");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					JSONObject jObj = new JSONObject();
					// The reported entity is the workstation, not the host, since the host is what
					// is missing.
					jObj.put("entity_id", row.getLong("WORKSTATIONID"));
					// The title comes from the joined SystemInfo row with the same WORKSTATIONID.
					jObj.put("entity_title", dObj.getRow("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), row.getLong("WORKSTATIONID"), QueryConstants.EQUAL)).getString("WORKSTATIONNAME"));
					jObj.put("field_name", "Virtual Host");// No I18N
					jObj.put("message", "Virtual Host is mandatory for adding Virtual Machine in OD");// No I18N
					toReturnArray.put(jObj);
				}
			}
		}
		return toReturnArray;
	}
}
