package com.calvodex.servicedesk.optood.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to migrate the API data of the additional fields(UDF) from OnPremise to Cloud.
 */

public class AssetAdditionalFieldsMigrationHandler extends UDFMigrationHandler {
	
	
	/**
	 * This method is used to return the map of the UDF table name and module.
	 *
	 * @throws Exception 
	 */
	@Override
	public Map getUdfModuleMap() throws Exception
	{
		Map udfModuleMap = new HashMap<>();
		// Only workstation_udf_field maps to the workstation table. Every other entity name falls
		// back to Resource_Fields and RESOURCE. entityName must be non-null.
		if(entityName.equals("workstation_udf_field"))
		{
			udfModuleMap.put("tablename", "Workstation_Fields");
			udfModuleMap.put("module", "WORKSTATION");	
		}
		else
		{
			udfModuleMap.put("tablename", "Resource_Fields");
			udfModuleMap.put("module", "RESOURCE");
		}
		return udfModuleMap;
	}
	
	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		
		// A new list holding only name and description is built on each call.
		ArrayList<String> ODSDPSafeStrFields = new ArrayList<>();
		ODSDPSafeStrFields.add("name");
		ODSDPSafeStrFields.add("description");
		return ODSDPSafeStrFields;
	}
	
}
