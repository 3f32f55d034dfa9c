/*
 * Shapes service category records for migration. After the base transformation, the description is
 * cut to 100 characters and the status, ciid and templates keys are dropped. "deleted" is renamed
 * to "inactive", name and description are listed as string fields, and "image" is listed as an
 * HTML field.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ServiceCategoryMigrationHandler extends DefaultEntityMigrationHandler {

	
	private static Logger logger = Logger.getLogger(ServiceCategoryMigrationHandler.class.getName());
	
	public ServiceCategoryMigrationHandler()
	{
		logger.log(Level.INFO, "ServiceCategoryMigrationHandler instantiated");
	}
	
	
	@Override
	public JSONObject getTransformedEntityData (JSONObject entityData) throws Exception {
		// The returned object is ignored, and the later steps edit entityData in place.
		super.getTransformedEntityData(entityData);
		JSONObject serviceCategory = entityData.getJSONObject("service_category");
		String desc = serviceCategory.optString("description", "");
		// A missing description reads as "" and is left alone; a 130-character one keeps its first
		// 100 characters.
		if(desc.length()>100) {
			desc = desc.substring(0, 100);
			serviceCategory.put("description", desc);
		}
		serviceCategory.remove("status");
		serviceCategory.remove("ciid");
        serviceCategory.remove("templates");
		return entityData;
	}	

	@Override
	public ArrayList<String> getODSDPSafeStrFields () throws Exception {
		ArrayList<String> fields = new ArrayList<>();
		fields.add("name");
                fields.add("description");
		return fields;
	}
	
       @Override
       public Map<String, String> getOPtoODAtrributeMap() throws Exception {
            Map<String, String> renamedAttributes =
                    new HashMap<>();
            renamedAttributes.put("deleted", "inactive");
            return renamedAttributes;
            
        }

	@Override
	public ArrayList<String> getHTMLFieldNames(){
		ArrayList<String> htmlFieldNames = new ArrayList<>();
		htmlFieldNames.add("image");
		return htmlFieldNames;
	}

}
