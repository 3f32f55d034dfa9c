/*
 * Translates user group criteria on restore. Each rule without logical_operator gets and. For
 * department and department.site rules with non-null values, the ids are rewritten as strings.
 * Outside a similar-setup restore, ids are mapped through the inherited lookup and unmapped ids
 * are dropped. In a similar-setup restore, they are kept as they are. The result is TRUE only when
 * the criteria field was handled.
 */
package com.calvodex.servicedesk.optoop.handlers;

import java.util.Iterator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserGroupRestoreHandler extends ImportInstanceAPIHandler {

	@Override
	protected boolean modifyEntityJSONFieldValue(String fieldName, InstanceBREntityMetaDataHolder.InstanceEntity instanceEntity, InstanceBREntityMetaDataHolder.InstanceEntity parentInstanceEntity, JSONObject entityJSON, String apiURLPath) {
		
		if ("criteria".equalsIgnoreCase(fieldName)) {
			JSONArray criteriaArray = entityJSON.getJSONArray(fieldName);
			for (Iterator<Object> iterator = criteriaArray.iterator(); iterator.hasNext();) {
				JSONObject criteriaJSON = (JSONObject) iterator.next();
				if(!criteriaJSON.has("logical_operator")) {
					criteriaJSON.put("logical_operator", "and");
				}
				if (("department".equalsIgnoreCase(criteriaJSON.getString("field")) || "department.site".equalsIgnoreCase(criteriaJSON.getString("field"))) && !criteriaJSON.isNull("values")) {
					JSONArray sourceIDList=criteriaJSON.getJSONArray("values");
					// department.site ids are mapped through the site entity.
					String entityName = "department".equalsIgnoreCase(criteriaJSON.getString("field"))? "department": "site";
					JSONArray targetIDList=new JSONArray();
					if(!ImportInstanceAPIHandler.isSimilarSetupRestoration) { //other setup flow
						for(int i=0;i<sourceIDList.length();i++) {
							Long targetEntityID = getTargetEntityIdForSourceEntityId(InstanceBREntityMetaDataHolder.InstanceEntity.getEntity(entityName), sourceIDList.getLong(i));
							// A null target means no mapping exists, so that id is dropped. For
							// example, [4,7] with only 4 mapped to 40 gives ["40"].
							if(targetEntityID!=null) {
								targetIDList.put(String.valueOf(targetEntityID));
							}
						}
						criteriaJSON.put("values", targetIDList);
					}
					if(ImportInstanceAPIHandler.isSimilarSetupRestoration) {//same setup flow
						// The same ids are kept, each turned into a string, for example [4,7]
						// becomes ["4","7"].
						JSONArray stringValuesArray = new JSONArray(IntStream.range(0, sourceIDList.length())
								.mapToObj(index -> String.valueOf(sourceIDList.getLong(index)))
	                            .collect(Collectors.toList())
	                    );
							
						criteriaJSON.put("values", stringValuesArray);
					}
					
				}
			}
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	
}
