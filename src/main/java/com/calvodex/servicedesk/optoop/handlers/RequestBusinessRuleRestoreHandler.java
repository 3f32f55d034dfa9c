/*
 * Rewrites the source-instance ids inside a backed-up request business rule so they point at the
 * matching records on the target instance. `modifyEntityJSONFieldValue` handles two kinds of
 * field. The criteria field is walked recursively through the two `specialHandlingCriteriaJSON`
 * overloads. Action fields whose reference entity is rule_action go through a loop that remaps ids
 * by action type. Each new id comes from `getTargetEntityIdForSourceEntityId`, and when it returns
 * null the source id is left in place.
 */
package com.calvodex.servicedesk.optoop.handlers;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestBusinessRuleRestoreHandler extends ImportInstanceAPIHandler {
    @Override
    protected  boolean modifyEntityJSONFieldValue(String fieldName, InstanceBREntityMetaDataHolder.InstanceEntity instanceEntity, InstanceBREntityMetaDataHolder.InstanceEntity parentInstanceEntity, org.json.JSONObject entityJSON, String apiURLPath) {
        com.calvodex.sdpod.v3api.entity.Entity entityObj = instanceEntity.getAPIEntityObj();
        com.calvodex.sdpod.v3api.entity.Entity parentEntityObj = parentInstanceEntity != null ? parentInstanceEntity.getAPIEntityObj() : null;
        // Every field of a request_business_rule entity returns true, including fields that
        // neither branch below changes; entities of any other type return false untouched.
        if (entityObj.getName().equalsIgnoreCase("request_business_rule")) {
            if(fieldName.equalsIgnoreCase("criteria")) {
                JSONArray criteriaArray = entityJSON.getJSONArray("criteria");
                specialHandlingCriteriaJSON(entityObj, parentEntityObj, criteriaArray);
            } else if(entityObj.getFieldByName(fieldName).getRefEntity() != null && "rule_action".equalsIgnoreCase(entityObj.getFieldByName(fieldName).getRefEntity().getName())) {
                JSONArray actionArray = entityJSON.getJSONArray(fieldName);
                for (int i = 0; i < actionArray.length(); i++) {
                    JSONObject actionJSON = actionArray.getJSONObject(i);
                    // The action's type decides where its id sits: in each field_update entry's
                    // value, in the nested custom_function object, or, for sub_rules, on the
                    // action itself.
                    if("field_update".equalsIgnoreCase(actionJSON.getString("type"))) {
                        JSONArray fieldUpdateArray = actionJSON.getJSONArray("field_update");
                        for (int j = 0; j < fieldUpdateArray.length(); j++) {
                            // The entry's name selects which entity mapping is used to translate
                            // that entry's value.
                            String fieldUpdateEntityName = fieldUpdateArray.getJSONObject(j).getString("name");
                            // Only values held as a Long are remapped; strings and other value
                            // types are left as they are.
                            if(fieldUpdateArray.getJSONObject(j).get("value") instanceof Long) {
                                Long oldID = fieldUpdateArray.getJSONObject(j).getLong("value");
                                Long newID = getTargetEntityIdForSourceEntityId(InstanceBREntityMetaDataHolder.InstanceEntity.getEntity(fieldUpdateEntityName), oldID);
                                if (newID != null) {
                                    fieldUpdateArray.getJSONObject(j).put("value", newID);
                                }
                            }
                        }
                    } else if("custom_function".equalsIgnoreCase(actionJSON.getString("type"))) {
                        Long oldId = actionJSON.getJSONObject("custom_function").getLong("id");
                        Long newId = getTargetEntityIdForSourceEntityId(InstanceBREntityMetaDataHolder.InstanceEntity.getEntity("custom_function"), oldId);
                        if (newId != null) {
                            actionJSON.getJSONObject("custom_function").put("id", newId);
                        }
                    } else if ("sub_rules".equalsIgnoreCase(actionJSON.getString("type"))) {
                        Long oldId = actionJSON.getLong("id");
                        // Sub-rule actions are translated through the wfaction mapping, not a
                        // mapping named after the action type.
                        Long newId = getTargetEntityIdForSourceEntityId(InstanceBREntityMetaDataHolder.InstanceEntity.getEntity("wfaction"), oldId);
                        if (newId != null) {
                            actionJSON.put("id", newId);
                        }
                    }
                }
            }
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    private void specialHandlingCriteriaJSON(com.calvodex.sdpod.v3api.entity.Entity entityObj, com.calvodex.sdpod.v3api.entity.Entity parentEntityObj, JSONArray criteriaJSONArray) {
        // Elements that are not JSON objects, such as plain strings or numbers, are skipped rather
        // than recursed into.
        for (int i = 0; i < criteriaJSONArray.length(); i++) {
            if(criteriaJSONArray.get(i) instanceof JSONObject) {
                specialHandlingCriteriaJSON(entityObj, parentEntityObj, criteriaJSONArray.getJSONObject(i));
            }
        }
    }

    /**
     * A null parent marks a criterion whose field path still has to be resolved to an entity. A
     * non-null parent marks a value object whose id is remapped through the mapping of entityObj.
     */
    private void specialHandlingCriteriaJSON(com.calvodex.sdpod.v3api.entity.Entity entityObj, com.calvodex.sdpod.v3api.entity.Entity parentEntityObj, JSONObject criteriaJSON) {
        if(parentEntityObj == null) {
            // The dotted field path is split into segments. For example, "site.name" gives
            // ["site", "name"], and each segment is tried in turn as an entity name.
            String[] entityNameArray = criteriaJSON.getString("field").split("\\.");
            com.calvodex.sdpod.v3api.entity.Entity isFieldReferingEntity = null;
            for (String entityName : entityNameArray) {
                // A criterion segment named closure_code is looked up as the request_closure_code
                // entity.
                if (entityName.equalsIgnoreCase("closure_code")) {
                    entityName = "request_closure_code";
                }
                isFieldReferingEntity = com.calvodex.sdpod.v3api.entity.Entity.getByName(entityName);
                // The first segment that resolves to an entity wins, but only when the criterion
                // carries values. Those values are then recursed with that entity and the rule
                // entity as parent, so each value's id is remapped, and the loop stops.
                if (isFieldReferingEntity != null && criteriaJSON.keySet().contains("values")) {
                    specialHandlingCriteriaJSON(isFieldReferingEntity, entityObj, criteriaJSON.getJSONArray("values"));
                    break;
                }
            }
            // Nested criteria in children need to be handled as well.
            if (criteriaJSON.keySet().contains("children")) {
                // The parent stays null here, so nested criteria go through the same field-path
                // resolution.
                specialHandlingCriteriaJSON(entityObj, parentEntityObj, criteriaJSON.getJSONArray("children"));
            }
            return;
        }
        // Each value object must carry an id; `getLong` throws if it is missing.
        Long newId = getTargetEntityIdForSourceEntityId(InstanceBREntityMetaDataHolder.InstanceEntity.getEntity(entityObj.getName()), criteriaJSON.getLong("id"));
        if(newId != null) {
            criteriaJSON.put("id", newId);
        }
        // Nested criteria in children need to be handled as well.
        if (criteriaJSON.keySet().contains("children")) {
            // Children of a value object keep the same entity and parent, so their ids are
            // remapped through the same mapping.
            specialHandlingCriteriaJSON(entityObj, parentEntityObj, criteriaJSON.getJSONArray("children"));
        }
    }
}
