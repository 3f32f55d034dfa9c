/*
 * Rewrites the "type" criteria in a custom permission's JSON after the default transformation. A
 * non-null "all" array is the only one processed; otherwise the add, edit, delete and view arrays
 * are each processed. In these arrays, string values of "type" criteria become objects holding the
 * string as id and a capitalized name, while object values are kept.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomPermissionTransformer extends DefaultEntityTransformer{
	
	public CustomPermissionTransformer(Entity entity) {
		super(entity);
	}
	
public void transformEntityJSON( EntityBeanObject entityJSON, ListInfo listInfo , Map additionalInfo, NavigationInfo navInfo) throws Exception {
		
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo,navInfo);
		
		
		
		if(!entityJSON.isNull("all")) {
			JSONArray criteriaArray = entityJSON.getJSONArray("all");
			getValuesAsObject(criteriaArray);
		
		}
		else {  
			
			// Each of the four keys must hold an array, as getJSONArray throws otherwise.
			JSONArray criteriaArray = entityJSON.getJSONArray("add");
			getValuesAsObject(criteriaArray);
			
			criteriaArray = entityJSON.getJSONArray("edit");
			getValuesAsObject(criteriaArray);
			
			criteriaArray = entityJSON.getJSONArray("delete");
			getValuesAsObject(criteriaArray);
			
			criteriaArray = entityJSON.getJSONArray("view");
			getValuesAsObject(criteriaArray);
			
		}
		
	}
	
	/**
	 * Edits the criteria array in place. Every element needs a string "field", and any "type"
	 * criterion needs a "values" array.
	 */
	private void getValuesAsObject(JSONArray criteriaArray) {
		
		for(int i=0;i< criteriaArray.length(); i++) {
			if(criteriaArray.getJSONObject(i).getString("field").equals("type")) {
				JSONArray val = criteriaArray.getJSONObject(i).getJSONArray("values");
				if(val!=null)
				{
					JSONArray result = new JSONArray();
					for(int j=0;j<val.length();j++) {
						if(val.get(j) instanceof String) {
							String str = val.getString(j);
							JSONObject jobj =  new JSONObject().put("id", str);
							// Example: "incident" becomes {"id":"incident","name":"Incident"}.
							// Each string must be non-empty for substring(0, 1).
							jobj.put("name",str.substring(0, 1).toUpperCase() + str.substring(1));
							result.put(jobj);
						}
						else if (val.get(j) instanceof JSONObject) {
							result.put(val.getJSONObject(j));
						}
					}
					// The rebuilt array replaces the original "values", so the caller's entityJSON
					// sees the change.
					criteriaArray.getJSONObject(i).put("values", result);
				}
			}
		}
	}

}
