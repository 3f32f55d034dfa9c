/*
 * Configures additional fields (UDFs) that belong to custom modules by overriding the
 * DefaultUDFAgent hooks. fieldsAuthorization works out which module a request targets and rejects
 * changes to published modules, sub-form field types that are not supported, deleting a module's
 * primary field, and non-admin access to ESM modules. getUDFTable and getCategoryConfigBean look
 * up the entity_category_config bean for the field's category and module. isUniqueField queries
 * the field aliases mapped to that module to find name and display_name clashes. The request's
 * transient "entity_id" is shared state: fieldsAuthorization and bulk updates store it, and
 * updateFieldsCount reads it on DELETE, when the bean may not carry its module.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomModuleUDFAgent extends DefaultUDFAgent {
    private static final Logger LOGGER = Logger.getLogger(CustomModuleUDFAgent.class.getName());

    public CustomModuleUDFAgent(String category) {
        super(category);
    }

    @Override
    public String getUDFTable(EntityBeanObject udfBean) throws Exception {
        String fieldTypeStr = udfBean.getString("field_type");
        CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldTypeStr);
        // Choice-style fields keep their values in a separate table, so MULTI_SELECT and CHECK_BOX
        // types pick current_multiselect_table; every other type uses current_table.
        boolean isMultiSelect = CustomModuleConstants.CustomFieldType.MULTI_SELECT == fieldType || CustomModuleConstants.CustomFieldType.CHECK_BOX == fieldType;
        EntityBeanObject categoryBean = udfBean.getEntityBeanObject("category");
        // With no "module" on the bean the config lookup gets a null entity id and relies on the
        // category alone.
        Long entityId = udfBean.has("module")?udfBean.getEntityBeanObject("module").getId():null;
        EntityBeanObject categoryConfigBean = ((EntityCategoryConfigHandler)Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(categoryBean.getId(), entityId);
        // A missing category/module config row is reported as API code 4004 instead of returning a
        // table name.
        if (categoryConfigBean == null) {
            throw new SDPAPIException(4004);
        }
        String tableName = isMultiSelect ? categoryConfigBean.optString("current_multiselect_table") : categoryConfigBean.optString("current_table");
        LOGGER.log(Level.INFO, "additional field table for column creation:{0} ", tableName);
        return tableName;
    }
    @Override
    public boolean shouldDisplayNameBeUnique(EntityBeanObject udfBean) throws Exception {
        // Tells the default agent that display names need not be unique; isUniqueField below still
        // rejects a display name that repeats, ignoring case, within the same module.
        return false;
    }

    @Override
    public void fieldsAuthorization(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Listing allowed values through the refer_field navigation bypasses every module check in
        // this method.
        if (apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("allowed_values") && apiRequest.navigationInfo != null && apiRequest.navigationInfo.getRefField().getName().equals("refer_field")) {
            return;
        }
        SDModule module = null;
        JSONObject inputJSON = apiRequest.inputData.getInputJSON();
        // Input JSON sources are tried in order: module.name (preferred over module.id), then
        // get_config.module, then the request's context parameter.
        if (inputJSON != null) {
            if (inputJSON.optJSONObject("module") != null) {
                if (inputJSON.optJSONObject("module").has("name")) {
                    module = SDModuleUtil.getModuleDetails(inputJSON.optJSONObject("module").getString("name"));
                }
                else {
                    module = SDModuleUtil.getModuleDetails(inputJSON.optJSONObject("module").getString("id"));
                }
            }
            else if (inputJSON.optJSONObject("get_config") != null && !inputJSON.optJSONObject("get_config").isNull("module")) {
                module = SDModuleUtil.getModuleDetails(inputJSON.optJSONObject("get_config").getString("module"));
            }
            else if (apiRequest.inputData.getContextParam() != null) {
                module = SDModuleUtil.getModuleDetails(apiRequest.inputData.getContextParam());
            }
        }
        // Module info on the bean overrides anything resolved from the input. The fallbacks are
        // the bean's module id, then its name, then the transient entity_id, and last the first
        // entity mapped to this field id.
        if (eob != null && eob.has("module") && eob.getEntityBeanObject("module").has("id")) {
            module = SDModuleUtil.getModuleDetails(eob.getEntityBeanObject("module").getId());
        }
        else if (eob != null && eob.has("module")) {
            module = SDModuleUtil.getModuleDetails(eob.getEntityBeanObject("module").getString("name"));
        }
        else if (apiRequest.getTransientValue("entity_id") != null) {
            module = SDModuleUtil.getModuleDetails((Long)apiRequest.getTransientValue("entity_id"));
        }
        else if (eob != null && !CustomModuleUtil.getEntitiesForField(eob.getId()).isEmpty()) {
            module = SDModuleUtil.getModuleDetails((Long)CustomModuleUtil.getEntitiesForField(eob.getId()).get(0));
            // Caches the resolved module id as entity_id so that updateFieldsCount can find the
            // entity on DELETE.
            if (apiRequest.getTransientValue("entity_id") == null) {
                apiRequest.setTransientValue("entity_id", module.getId());
            }
        }
        // External calls on anything other than cm_option need a resolved module, and only a draft
        // module may be changed. For example, a PUT on a field of a published module fails with
        // 4002, while a GET on it passes.
        if (!apiRequest.isInternalCall() && !apiRequest.entity.getName().equals("cm_option") && (module == null || (!module.isDraft() && !apiRequest.operation.equals(EntityOperation.GET)))) {
            throw new SDPAPIException("custom.draft.operation.denied", 4002);
        }
        if (module != null && eob != null) {
            final String fieldTypeStr = eob.has("field_type") ? eob.getString("field_type") : null;
            // Sub-form modules accept none of these five types. getSupportedFieldTypes hides the
            // same list, so the two lists must match.
            final List<String> unSupportedTypes = Arrays.asList("Html", "MultiSelect", "CheckBox", "Radio", "Multi Line");
            if (module.getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.SUB_FORM) && fieldTypeStr != null && unSupportedTypes.contains(fieldTypeStr)) {
                throw new SDPAPIException(APICodes.CodeEnum.UDF_TYPE_NOT_ALLOWED.getCode());
            }
            final String fieldName = eob.has("name") ? eob.getString("name") : null;
            // A field whose name equals the module's primary field cannot be deleted. A bean
            // without a "name" gives null here, and that value never matches a non-null primary
            // field.
            if (apiRequest.operation.equals(EntityOperation.DELETE) && module.getPrimaryField() != null && module.getPrimaryField().equals(fieldName)) {
                throw new SDPAPIException("custom.primaryField.delete", 4001);
            }
            final boolean isESM = MDHThreadLocal.isESMDirectory();
            final boolean isOrgAdmin = apiRequest.isUserInRole("SDOrgAdmin");
            // Inside an ESM directory, any request on an ESM module's field is refused with 4002
            // unless the user holds the SDOrgAdmin role.
            if (isESM && module.isESMModule() && !isOrgAdmin) {
                throw new SDPAPIException(4002);
            }
        }
    }

    @Override
    public EntityBeanObject getCategoryConfigBean(EntityBeanObject udfBean) throws Exception {
        // Unlike getUDFTable, this reads module.id straight from the bean's JSON, so the bean must
        // carry a module with an id.
        return ((EntityCategoryConfigHandler)Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(udfBean.getEntityBeanObject("category").getId(), Long.valueOf(udfBean.getJSONObject("module").getLong("id")));
    }

    @Override
    public boolean isUniqueField(final Map<String, FieldDiff> diff, final EntityBeanObject currentBean, final Entity entity) throws Exception {
        // A null diff means the whole bean is checked (both name and display_name). Otherwise only
        // the keys that actually changed are checked.
        if (diff == null || diff.containsKey("name")) {
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            selectQuery.addSelectColumn(new Column("ColumnAliases", "COLUMNALIASESID"));
            final Join join = new Join("ColumnAliases", "EntityFieldMapping", new String[] { "COLUMNALIASESID" }, new String[] { "FIELD_ID" }, 1);
            // Matches the API name within the module's entity. When the bean already has an id, a
            // criterion on its own COLUMNALIASESID is added. Any returned row raises the entity's
            // "unique" error naming both name and module.
            Criteria criteria = new Criteria(new Column("ColumnAliases", "API_NAME"), currentBean.getString("name"), 0);
            criteria = criteria.and(new Criteria(new Column("EntityFieldMapping", "ENTITY_ID"), Long.valueOf(currentBean.getJSONObject("module").getLong("id")), 0));
            if (currentBean.getId() != null) {
                criteria = criteria.and(new Criteria(new Column("ColumnAliases", "COLUMNALIASESID"), currentBean.getId(), 1));
            }
            selectQuery.setCriteria(criteria);
            selectQuery.addJoin(join);
            final DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
            if (!dataObject.isEmpty()) {
                final List<String> fields = new ArrayList<String>();
                fields.add("name");
                fields.add("module");
                throw new SDPAPIException(entity.getErrorCode("unique").intValue(), fields);
            }
        }
        if (diff == null ||  diff.containsKey("display_name")) {
            final String displayName = currentBean.getString("display_name");
            final SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            query.addSelectColumn(new Column("ColumnAliases", "ALIASNAME"));
            query.addSelectColumn(new Column("ColumnAliases", "COLUMNALIASESID"));
            final String[] base = { "COLUMNALIASESID" };
            final String[] derived = { "FIELD_ID" };
            final Join entityfieldMappingJoin = new Join("ColumnAliases", "EntityFieldMapping", base, derived, 1);
            query.addJoin(entityfieldMappingJoin);
            // Loads every alias of the module's fields and compares them in Java, because the
            // match ignores case.
            query.setCriteria(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), Long.valueOf(currentBean.getJSONObject("module").getLong("id")), 0));
            if (!currentBean.isNull("id")) {
                Criteria criteria = query.getCriteria();
                criteria = criteria.and(new Criteria(new Column("ColumnAliases", "COLUMNALIASESID"), currentBean.getId(), 1));
                query.setCriteria(criteria);
            }
            final Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("ColumnAliases");
            while (rows.hasNext()) {
                final Row row = rows.next();
                // Null alias names are skipped. As an example, "Cost Center" clashes with an
                // existing "cost center".
                if (row.getString("ALIASNAME") != null && row.getString("ALIASNAME").equalsIgnoreCase(displayName)) {
                    final List<String> fields2 = new ArrayList<String>();
                    fields2.add("display_name");
                    throw new SDPAPIException(entity.getErrorCode("unique").intValue(), fields2);
                }
            }
        }
        // Either check signals a clash by throwing, so this point is only reached when neither
        // found one.
        return true;
    }

    @Override
    public void updateFieldsCount(EntityBeanObject udfBean, EntityBeanObject categoryBean) throws Exception {
        Long entityId = null;
        final APIRequest apiRequest = APIContext.getAPIRequest();
        // On DELETE the bean may lack its module, so the entity id cached earlier in the request
        // is used instead.
        if (apiRequest.operation == EntityOperation.DELETE && apiRequest.getTransientValue("entity_id") != null) {
            entityId = (Long)apiRequest.getTransientValue("entity_id");
        }
        else {
            entityId = (udfBean != null && udfBean.has("module"))?udfBean.getEntityBeanObject("module").getId():null;
            // Bulk requests record the first entity id they resolve, so later lookups in the same
            // request can reuse it.
            if (apiRequest.isBulkOperation() && apiRequest.getTransientValue("entity_id") == null) {
                apiRequest.setTransientValue("entity_id",  entityId);
            }
        }
        // The count is only recomputed for dynamic entities. Requests with no resolved entity, or
        // entities that are not dynamic, leave it unchanged.
        if (entityId != null && Entity.getByName(SDModuleUtil.getEntityName(entityId)).isDynamicEntity()) {
            AdditionalFieldUtil.udfFieldsCountUpdate(categoryBean.getId(), entityId);
        }
    }

    @Override
    public JSONArray getSupportedFieldTypes(EntityBeanObject entityBeanObject, String context) {
        final APIRequest apiRequest = APIContext.getAPIRequest();
        List<String> unSupportedTypes = new ArrayList<>();
        JSONObject inputJson = apiRequest.inputData.getInputJSON();
        // The parent's list is rebuilt from its string form so that removing entries below does
        // not touch the array the parent returned.
        JSONArray supportedFieldTypes = super.getSupportedFieldTypes(entityBeanObject, context)!=null?new JSONArray(super.getSupportedFieldTypes(entityBeanObject, context).toString()):null;
        String module = null;
        // The module name comes first from the convenience operation's own payload (the object
        // keyed by the operation's name), and otherwise from the bean's module.name.
        if (apiRequest != null && apiRequest.convenienceOperationName != null && inputJson != null && !inputJson.getJSONObject(apiRequest.convenienceOperationName).isNull("module")) {
            module = inputJson.getJSONObject(apiRequest.convenienceOperationName).getString("module");
        } else if (!entityBeanObject.isNull("module")) {
            module = entityBeanObject.getJSONObject("module").getString("name");
        }
        if (module != null) {
            final SDModule sdModule = SDModuleUtil.getModuleDetails(module);
            // Only sub-form modules narrow the list; other modules keep every type the parent
            // supports.
            if (sdModule.getCustomEntityType() != null && sdModule.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_FORM) {
                unSupportedTypes = Arrays.asList("Html", "MultiSelect", "CheckBox", "Radio", "Multi Line");
            }
        }
        // A null parent list stays null, and no filtering is attempted.
        if (supportedFieldTypes == null) {
            return null;
        }
        List<Object> supportedList = supportedFieldTypes.toList();
        // Entries are removed by string equality. For example, a parent list ["Single
        // Line","Radio"] on a sub-form becomes ["Single Line"].
        supportedList.removeAll(unSupportedTypes);
        supportedFieldTypes = new JSONArray(supportedList);
        return supportedFieldTypes;
    }
}
