/*
 * Exports custom-field definitions and records, in the shared special-handling map, the names of
 * fields that point to a reference entity other than attachment. The worklog and worklog template
 * export handlers read that list to strip those fields. udf_field JSON also loses its category,
 * and a worklog category is replaced by a module of base_worklog.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.calvodex.servicedesk.optoop.handlers.InstanceBREntityMetaDataHolder.InstanceEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WorklogUDFFieldBackupHandler extends ExportInstanceAPIHandler {

    private static final String WORKLOG = "worklog";
    private static final String BASE_WORKLOG = "base_worklog";
    private static final String CATEGORY = "category";
    private static final String REFERENCE_ENTITY = "reference_entity";
    /**
     * Protected so other handlers in this package can use the same map key.
     */
    protected static final String WORKLOG_UDFFIELDS_WITH_REFERENCE_ENTITY = "worklog_udffields_with_reference_Entity";
    protected static final String NAME = "name";
    @Override
    protected Boolean preInvokeForEntityJSON(InstanceEntity instanceBREntity, JSONObject fetchedResultantJSON) throws Exception {

        // isNull is true both for a missing key and for JSON null, so fields with no reference
        // entity are neither recorded nor marked.
        if (!fetchedResultantJSON.isNull(REFERENCE_ENTITY)) {

            if ("attachment".equalsIgnoreCase(fetchedResultantJSON.getJSONObject(REFERENCE_ENTITY).getString("name"))) {
                return Boolean.FALSE;
            }

            String apiName = fetchedResultantJSON.getString(NAME);

            if (!this.getSpecialHandlingObject().containsKey(WORKLOG_UDFFIELDS_WITH_REFERENCE_ENTITY)) {
                List<String> apiNameList = new ArrayList<>();
                apiNameList.add(apiName);
                this.getSpecialHandlingObject().put(WORKLOG_UDFFIELDS_WITH_REFERENCE_ENTITY, apiNameList);
            } else {
                ((List<String>) this.getSpecialHandlingObject().get(WORKLOG_UDFFIELDS_WITH_REFERENCE_ENTITY)).add(apiName);
            }

            // TRUE is returned only when the field's name was added to the list. Attachment
            // references and fields without a reference return FALSE.
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    @Override
    protected void modifyEntityJSONFieldValue(InstanceEntity instanceBREntity, InstanceEntity parentInstanceBREntity,
                                              String fieldName, JSONObject fetchedResultantJSON) throws Exception {

        String entityName = instanceBREntity.getAPIEntityName();

        if ("udf_field".equalsIgnoreCase(entityName) && CATEGORY.equalsIgnoreCase(fieldName)) {
            // The category is removed from every udf_field. Only a category named worklog, in any
            // case, gets a module named base_worklog in its place. Any other category is dropped
            // with no replacement.
            JSONObject removedCatogeryField = (JSONObject) fetchedResultantJSON.remove(CATEGORY);
            if (removedCatogeryField.getString("name").equalsIgnoreCase(WORKLOG)) {
                fetchedResultantJSON.put("module", new JSONObject().put("name", BASE_WORKLOG));
            }
        }
    }
}
