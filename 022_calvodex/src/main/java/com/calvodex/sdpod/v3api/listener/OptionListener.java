/*
 * Keeps a custom field and its options in step across add, update and delete requests. At bulk
 * start it records an option index for adds and loads the parent field bean. After each option
 * write it moves or clears the field's default value for pick-list and radio fields. At bulk end
 * it updates the status of a field whose last option was deleted. Both the per-record path and the
 * bulk-end path finish by handing the event to the category's AdditionalFieldAgent, with false and
 * true respectively.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

public class OptionListener  implements EntityListener {
    @EntityListener.ListenerEvents({@EntityListener.ListenerEvent(eventType = EventType.ADD, policyType = EntityListener.PolicyType.ALL),
            @EntityListener.ListenerEvent(eventType = EventType.UPDATE, policyType = EntityListener.PolicyType.ALL),
            @EntityListener.ListenerEvent(eventType = EventType.DELETE, policyType = EntityListener.PolicyType.ALL)
    })
    public void bulkInitiationEvent(EntityEvent event) throws Exception {
        APIRequest apiRequest = event.request;
        // The parent id of an option request is the id of the option's field.
        Long fieldId = apiRequest.navigationInfo.getParentId();
        if(apiRequest.operation==EntityOperation.ADD){
            String identifierFieldTable = apiRequest.entity.getIdentifierField().getTableName();
            // Kept on the request as a transient value, one less than the index
            // AdditionalFieldUtil reports for this field's table.
            apiRequest.setTransientValue("option_index", AdditionalFieldUtil.getIndexForOption(identifierFieldTable, fieldId)-1);
        }
        AdditionalFieldUtil.getUdfFieldBean(apiRequest, fieldId);

    }


    public void afterDBEvent(EntityEvent event) throws Exception {

        APIRequest apiRequest = event.request;
        EntityBeanObject fieldObj = apiRequest.authInfo.parentInfo.getParentBean();
        CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldObj.getString("field_type"));
        if (fieldType.equals(CustomModuleConstants.CustomFieldType.PICK_LIST) || fieldType.equals(CustomModuleConstants.CustomFieldType.RADIO)) {
            EntityBeanObject bean = event.new_beanobj;
            // Only a request that carries an explicit default flag changes the field's default; an
            // absent or null flag leaves it as is.
            if ((EventType.ADD == event.getType() || EventType.UPDATE == event.getType()) && !bean.isNull("default")) {
                if (bean.getBoolean("default")) {
                    JSONObject inputData = new JSONObject();
                    inputData.put("default_value", bean.getId());
                    // Flagging this option as default points the field's default_value at the
                    // option id through the udf_field update API.
                    SDPAPIUtil.invokeUpdateAPI("udf_field", fieldObj.getId(), null, inputData, apiRequest.userId, true, true, false, false, null, false, false);
                } else if (!fieldObj.isNull("default_value")) {
                    // default_value may be a nested object or a plain number, so both shapes are
                    // reduced to an id. For example, option 42 sent unflagged while the field
                    // default is 42 clears the default.
                    Long currentDefaultValue = fieldObj.get("default_value") instanceof JSONObject ? fieldObj.getEntityBeanObject("default_value").getId() : Long.valueOf(fieldObj.getLong("default_value"));
                    if (currentDefaultValue.equals(bean.getId())) {
                        SDPAPIUtil.invokeUpdateAPI("udf_field", fieldObj.getId(), null, new JSONObject().put("default_value", JSONObject.NULL), apiRequest.userId, true, true, false, false, null, false, false);
                    }
                }
            } else if (EventType.MARKED_AS_DELETED == event.getType() && !fieldObj.isNull("default_value")) {
                Long currentDefaultValue;
                if (fieldObj.get("default_value") instanceof JSONObject) {
                    currentDefaultValue = fieldObj.getEntityBeanObject("default_value").getId();
                } else {
                    currentDefaultValue = fieldObj.getLong("default_value");
                }
                if(currentDefaultValue.equals(bean.getId())){
                    SDPAPIUtil.invokeUpdateAPI("udf_field", fieldObj.getId(), null, new JSONObject().put("default_value", JSONObject.NULL), apiRequest.userId, true, true, false, false, null, false, false);
                }
            }
        }
        // The parent field's category name selects the AdditionalFieldAgent that does post-write
        // work; false marks the per-record call.
        String category = apiRequest.authInfo.parentInfo.getParentBean().getEntityBeanObject("category").getString("name");
        AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);
        udfAgent.optionsPostDBOperations(event, false);

    }

    /**
     * Nothing is done before the write.
     */
    public void beforeDBEvent(EntityEvent event) throws Exception {

    }

    @Override
    @EntityListener.ListenerEvents({@EntityListener.ListenerEvent(eventType = EventType.ADD, policyType = EntityListener.PolicyType.ALL),
            @EntityListener.ListenerEvent(eventType = EventType.DELETE, policyType = EntityListener.PolicyType.ALL)
    })
    public void bulkCompletionEvent(EntityEvent event) throws Exception {
        EntityListener.super.bulkCompletionEvent(event);
        APIRequest apiRequest = event.request;
        EntityBeanObject parentBean = apiRequest.navigationInfo.getParentBean();
        // Only a delete that the API reports as successful triggers the empty-field check.
        if (apiRequest.operation.equals(EntityOperation.DELETE) && SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            String tableName = apiRequest.entity.getIdentifierField().getTableName();
            long fieldId = apiRequest.navigationInfo.getParentId();
            long count = AdditionalFieldUtil.getOptionsCountForAField(tableName, fieldId);
            // With zero options left, the field status is updated with true and the field's
            // display name.
            if (count == 0) {
                AdditionalFieldUtil.updateFieldStatus(fieldId, true, parentBean.getString("display_name"));
            }
        }
        String category = parentBean.getEntityBeanObject("category").getString("name");
        AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);
        udfAgent.optionsPostDBOperations(event, true);
    }
}
