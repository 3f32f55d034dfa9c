package com.calvodex.servicedesk.additionalfields;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import org.json.JSONObject;

/**
 * Per-category hooks for additional fields. Each default method does nothing, so an implementation
 * overrides only what its category needs.
 */
public interface AdditionalFieldAgent {
    //should return the tableName by considering the udf bean provided such as column_type, category, module
    String getUDFTable(EntityBeanObject udfBean) throws Exception;

    //should return changed tableName or else default:same udfTable will be given
    String changeUDFTableForColumnCreation(String udfTable, EntityBeanObject udfBean) throws Exception;

    //should return the maximum options_limit for the column_type such as pick_list
    int getMaxOptionsAllowedLimit(String columnType);

    //should return the maximum number of option_ids that can be stored, internal to the product
    int getMaxOptionsAllowedToSelect();

    //validating additional attribute config
    void validateAdditionalAttributes(JSONObject additionalAttributeConfig, JSONObject option) throws Exception;

    //To allow/not display name of additional field to be a unique field
    boolean shouldDisplayNameBeUnique(EntityBeanObject udfBean) throws Exception;

    default void fieldsPostDBOperations(EntityEvent event) {
        //To execute post db operation specific to category
    }

    default void optionsPostDBOperations(EntityEvent event) {
        //To execute post db operation specific to category
    }

    /**
     * The default adds no check and throws nothing, so no request is blocked here.
     */
    default void fieldsAuthoriaztion(AuthInfo authInfo, EntityBeanObject eob, APIRequest request) throws Exception {
        //To implement authorization specific to category
    }

    default void optionsAuthoriaztion(AuthInfo authInfo, EntityBeanObject eob, APIRequest request) throws Exception {
        //To implement authorization specific to category
    }

    /**
     * The category's checks before a field is read or changed; those of fieldsAuthoriaztion, which
     * the older agents override, by default.
     */
    default void fieldsAuthorization(AuthInfo authInfo, EntityBeanObject eob, APIRequest request) throws Exception {
        fieldsAuthoriaztion(authInfo, eob, request);
    }

    /**
     * The category's checks before an option is read or changed; those of optionsAuthoriaztion by
     * default.
     */
    default void optionsAuthorization(AuthInfo authInfo, EntityBeanObject eob, APIRequest request) throws Exception {
        optionsAuthoriaztion(authInfo, eob, request);
    }

    /**
     * The constraint of the foreign key of a reference field's column: the field's fk_constraint
     * (cascade, set_null ...).
     */
    default int getFKConstraint(EntityBeanObject udfBean) throws Exception {
        return CustomModuleUtil.getFKConstraint(udfBean.optString("fk_constraint", null));
    }

    /**
     * Counts again the fields of the category (TOTAL_FIELDS of its configuration) after one is
     * added or removed.
     */
    default void updateFieldsCount(EntityBeanObject udfBean, EntityBeanObject categoryBean) throws Exception {
        AdditionalFieldUtil.udfFieldsCountUpdate(categoryBean.getId());
    }
}
