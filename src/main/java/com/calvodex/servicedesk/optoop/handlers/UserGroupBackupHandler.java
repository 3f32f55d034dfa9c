/*
 * Normalizes a user group's criteria array for export. For department and department.site rules
 * with non-null values, each value object is reduced to its id, and an empty values array becomes
 * value null. Every rule left with neither values nor value gets value null, and display_value is
 * removed from every rule.
 */
package com.calvodex.servicedesk.optoop.handlers;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserGroupBackupHandler extends ExportInstanceAPIHandler {
	
	@Override
	protected void modifyEntityJSONFieldValue(InstanceBREntityMetaDataHolder.InstanceEntity instanceBREntity, InstanceBREntityMetaDataHolder.InstanceEntity parentInstanceBREntity, String fieldName, JSONObject fetchedResultantJSON)
	        throws Exception {
		
		if ("criteria".equalsIgnoreCase(fieldName)) {
			JSONArray criteriaArray = fetchedResultantJSON.getJSONArray(fieldName);
			for (Iterator<Object> iterator = criteriaArray.iterator(); iterator.hasNext();) {
				JSONObject criteriaJSON = (JSONObject) iterator.next();
				
				// Each rule must have a string field. For example, values [{id:4,name:…},{id:7}]
				// become [4,7].
				if (("department".equalsIgnoreCase(criteriaJSON.getString("field")) || "department.site".equalsIgnoreCase(criteriaJSON.getString("field"))) && !criteriaJSON.isNull("values")) {
						JSONArray valuesArray=criteriaJSON.getJSONArray("values");
						if(valuesArray.length()==0) {
							criteriaJSON.remove("values");
							criteriaJSON.put("value", JSONObject.NULL);
							continue;
						}
						
						JSONArray idArray=new JSONArray();
						for (Iterator<Object> valueIterator = valuesArray.iterator(); valueIterator.hasNext();) {
							JSONObject object=(JSONObject) valueIterator.next();
							// Every value object needs a numeric id, because getLong throws
							// otherwise.
							idArray.put(object.getLong("id"));
						}
						
						criteriaJSON.put("values", idArray);
				}
				if(!criteriaJSON.has("values")&&!criteriaJSON.has("value")) {
					criteriaJSON.put("value", JSONObject.NULL);
				}
				criteriaJSON.remove("display_value");
			}
		}
		
	}
}
