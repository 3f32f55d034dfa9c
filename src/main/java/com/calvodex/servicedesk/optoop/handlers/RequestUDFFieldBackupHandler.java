/*
 * Filters and reshapes request UDF field definitions during export. `preInvokeForEntityJSON` keeps
 * only fields with a reference entity or in the resources field group. It records their names in a
 * list under a protected key of the shared special-handling map, which builds up across calls.
 * `modifyEntityJSONFieldValue` replaces a UDF's category with a module object when that category
 * is request.
 */
package com.calvodex.servicedesk.optoop.handlers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RequestUDFFieldBackupHandler extends ExportInstanceAPIHandler {
    private static final String REQUEST = "request";
    private static final String CATEGORY = "category";
    private static final String REFERENCE_ENTITY = "reference_entity";
    protected static final String REQUEST_UDFFIELDS_WITH_REFERENCE_ENTITY = "request_udffields_with_reference_Entity";
    protected static final String NAME = "name";
    private static final String RESOURCES = "resources";
    private static final String FEILD_GROUP = "field_group";
    @Override
    protected Boolean preInvokeForEntityJSON(InstanceBREntityMetaDataHolder.InstanceEntity instanceBREntity , JSONObject fetchedResultantJSON) throws Exception {
        // checking UDF has reference entity or not
        if(fetchedResultantJSON.isNull(REFERENCE_ENTITY) && !RESOURCES.equalsIgnoreCase(fetchedResultantJSON.optString(FEILD_GROUP, ""))) {
            return false;
        } else {
            String apiName = fetchedResultantJSON.getString(NAME);
            // The name list is created on the first kept field and appended to afterwards. The
            // same name is added again if the same field passes twice.
            if(!this.getSpecialHandlingObject().containsKey(REQUEST_UDFFIELDS_WITH_REFERENCE_ENTITY)) {
                List<String> apiNameList = new ArrayList<>();
                apiNameList.add(apiName);
                this.getSpecialHandlingObject().put(REQUEST_UDFFIELDS_WITH_REFERENCE_ENTITY, apiNameList);
            } else {
                ((List<String>)this.getSpecialHandlingObject().get(REQUEST_UDFFIELDS_WITH_REFERENCE_ENTITY)).add(apiName);
            }
            return true;
        }
    }

    /**
     * The function is used to convert the category field in UDF and move it to module field
     * @param instanceBREntity
     * @param parentInstanceBREntity
     * @param fieldName
     * @param fetchedResultantJSON
     * @throws Exception
     */
    @Override
    protected void modifyEntityJSONFieldValue(InstanceBREntityMetaDataHolder.InstanceEntity instanceBREntity , InstanceBREntityMetaDataHolder.InstanceEntity parentInstanceBREntity, String fieldName, JSONObject fetchedResultantJSON) throws Exception {
        String entityName = instanceBREntity.getAPIEntityName();
        // moving category part
        if("udf_field".equalsIgnoreCase(entityName) && CATEGORY.equalsIgnoreCase(fieldName)) {
            // The category must be a JSON object with a name; the cast and `getString` throw
            // otherwise.
            JSONObject removedCatogeryField = (JSONObject) fetchedResultantJSON.remove(CATEGORY);
            // Only a category named request is turned into a module entry. Any other category is
            // removed with nothing put in its place.
            if(removedCatogeryField.getString(NAME).equalsIgnoreCase(REQUEST)) {
                fetchedResultantJSON.put("module",new JSONObject().put(NAME,REQUEST));
            }
        }
    }
}
