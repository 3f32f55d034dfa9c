/*
 * Prepares option records for export. preInvokeForEntityJSON returns true when the option's field
 * name appears in any of three UDF name lists kept in the special-handling map. For option and
 * request_option entities, modifyEntityJSONFieldValue sets default to true on an option whose id
 * equals its field's default value id. It then reduces the nested field object to that field's id
 * alone.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.calvodex.servicedesk.optoop.handlers.InstanceBREntityMetaDataHolder.InstanceEntity;

import java.util.List;

import org.json.JSONObject;

public class OptionBackupHandler extends ExportInstanceAPIHandler {
	
	private static final String FIELD = "field";
	private static final String DEFAULT_VALUE = "default_value";
	private static final String DEFAULT = "default";
	private static final String OPTION = "option";
	private static final String REQUEST_OPTION = "request_option";
	private static final String NAME = "name";
    
	@Override
	protected Boolean preInvokeForEntityJSON(InstanceEntity instanceBREntity, JSONObject fetchedResultantJSON) throws Exception {
		JSONObject fieldJSON = fetchedResultantJSON.getJSONObject(FIELD);
		String fieldName = fieldJSON.getString(NAME);
		// A key that is absent from the special-handling map yields a null list, which is skipped.
		String [] udfKeys = {"request_udffields_with_reference_Entity", "worklog_udffields_with_reference_Entity", "supportgroup_udffields_with_reference_Entity"};
		for (String key : udfKeys) 
		{
			List<String> udfFieldList = (List<String>) getSpecialHandlingObject().get(key);
			if(udfFieldList !=null && udfFieldList.contains(fieldName)) 
			{
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
	
	@Override
	protected void modifyEntityJSONFieldValue(InstanceEntity instanceBREntity, InstanceEntity parentInstanceBREntity, String fieldName, JSONObject fetchedResultantJSON) throws Exception { 
		String entityName = instanceBREntity.getAPIEntityName();
		if((OPTION.equalsIgnoreCase(entityName) || REQUEST_OPTION.equalsIgnoreCase(entityName)) && FIELD.equalsIgnoreCase(fieldName)){

			// Both ids are read before the field object is cleared, since clearing wipes them.
			Long udf_Field_ID = fetchedResultantJSON.getJSONObject(FIELD).getLong("id");
			Long option_ID = fetchedResultantJSON.getLong("id");

			// A default_value whose string form is empty is skipped. A non-empty value must be an
			// object with an id, or getJSONObject throws.
			if(fetchedResultantJSON.getJSONObject(FIELD).has(DEFAULT_VALUE) && 
					!(fetchedResultantJSON.getJSONObject(FIELD).get(DEFAULT_VALUE).toString().isEmpty())) {
				JSONObject default_valueJSON = fetchedResultantJSON.getJSONObject(FIELD).getJSONObject(DEFAULT_VALUE);
				Long default_Value = default_valueJSON.getLong("id");

				// Example: an option with id 7 and a default_value of {id:7} gets default:true. If
				// the default id is 9, no default key is added.
				if(option_ID.equals(default_Value)){ 
					fetchedResultantJSON.put(DEFAULT,true); 
				}
			}

			// Reduce the field JSON to its id only
			fetchedResultantJSON.getJSONObject(FIELD).clear();
			fetchedResultantJSON.getJSONObject(FIELD).put("id", udf_Field_ID);
		}
    }
}
