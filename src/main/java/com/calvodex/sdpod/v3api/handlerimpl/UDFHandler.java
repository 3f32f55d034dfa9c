/*
 * Serves the API entity for user-defined fields, which are rows of ColumnAliases with IS_UDF set
 * to true. Most paths first resolve the field's category, because field types, roles, limits and
 * storage rules are all read per category from AdditionalFieldUtil. isAuthorized finds that
 * category from the loaded bean, the stored old bean, or the input's category or module, then lets
 * the category's agent check the fields. convertToDO and handleDelete add and remove report
 * sub-modules and foreign keys that go with selectable or reference fields. List and single reads
 * are narrowed to UDF rows, and get_config returns the field options a module's category allows.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.reports.utils.ReportAPI;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UDFHandler extends AdminEntityHandler {


    public UDFHandler(Entity entity) {
        super(entity);
    }

    /**
     * Each branch picks a category name, and that category decides which agent checks the fields
     * and which "roles" config replaces the roleFields passed in. allowed_values and metainfo skip
     * this and go straight to the base check with the roles given. Error 4007 means the requested
     * record is not a UDF (for images: has no image options), and 4012 means neither a category
     * nor a module was supplied.
     */
    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray roleFields, EntityBeanObject bean,APIRequest apiRequest) throws Exception {
        // The skip flags return before the bean is touched, so a null bean is fine on these paths.
        if(apiRequest.requestPolicy.skipAuthorization ||
                apiRequest.requestPolicy.skipBasicValidation)
        {
            return true;
        }
        String category = null;
        if("allowed_values".equals(apiRequest.convenienceOperationName) ||
                "metainfo".equals(apiRequest.convenienceOperationName))
        {
            return super.isAuthorized(authInfo, roleFields, bean, apiRequest);
        }
        else if("history".equals(apiRequest.convenienceOperationName))
        {
            // History needs a specific record that is a UDF and has a category, otherwise 4007.
            if(apiRequest.entityId == null || !bean.optBoolean("is_udf") || bean.isNull("category"))
            {
                throw new SDPAPIException(4007);
            }
            category = bean.getEntityBeanObject("category").getString("name");
        }
        else if("images".equals(apiRequest.convenienceOperationName))
        {
            if(!bean.optBoolean("options_has_image"))
            {
                throw new SDPAPIException(4007);
            }
            category = bean.getEntityBeanObject("category").getString("name");
        }
        else if("get_config".equals(apiRequest.convenienceOperationName))
        {
            // The module name from get_config input is wrapped in a bean of this entity so it
            // passes the same allowed-value check as a module reference; handleOperation has
            // already rejected a missing or empty module and calls this with a null bean, which
            // this branch never reads.
            JSONObject input = apiRequest.inputData.getInputJSON();
            EntityBeanObject moduleObj = EntityBeanObject.getNewBeanObject(entity);
            moduleObj.put("name", input.getJSONObject("get_config").getString("module"));
            category = validateInputModule(moduleObj);

        }

        else if(apiRequest.operation.equals(EntityOperation.GET) && authInfo.referringField == null)
        {
            if(apiRequest.entityId != null)
            {
                if(!bean.optBoolean("is_udf") || bean.getEntityBeanObject("category") == null)
                {
                    throw new SDPAPIException(4007);
                }
                category = bean.getEntityBeanObject("category").getString("name");
            }
            else
            {
                JSONObject input = apiRequest.inputData.getInputJSON();
                if(input != null && input.optJSONObject("category") != null)
                {
                    category = validateInputCategory(EntityBeanObject.getNewBeanObject(Entity.getByName("category"), input.getJSONObject("category")));
                }
                else if(input != null && input.optJSONObject("module") != null)
                {
                    category = validateInputModule(EntityBeanObject.getNewBeanObject(Entity.getByName("module"), input.getJSONObject("module")));
                }
                else
                {
                    throw new SDPAPIException(4012, "module");
                }
            }
        }
        else if(EntityOperation.UPDATE.equals(apiRequest.operation) || EntityOperation.DELETE.equals(apiRequest.operation))
        {
            // Update and delete read the category from the stored record, so a category changed in
            // the input does not change whose rules apply.
            category = authInfo.oldBean.getEntityBeanObject("category").getString("name");
        }
        else
        {
            // Remaining operations, such as add, use the record's category when an id exists;
            // otherwise the input category, then the input module.
            if(apiRequest.entityId != null)
            {
                category = bean.getEntityBeanObject("category").getString("name");
            }
            else if(bean.getEntityBeanObject("category") != null)
            {
                category = validateInputCategory(bean.getEntityBeanObject("category"));
            }
            else if(bean.getEntityBeanObject("module") != null)
            {
                category = validateInputModule(bean.getEntityBeanObject("module"));
            }
            else
            {
                throw new SDPAPIException(4012, "module");
            }
        }
        // The category agent checks the fields first, then its "roles" config overwrites
        // roleFields so the base check runs against the category's roles.
        AdditionalFieldUtil.getCategoryInstance(category).fieldsAuthorization(authInfo, bean, apiRequest);
        roleFields = (JSONArray) AdditionalFieldUtil.getConfig(category, "roles");
        return super.isAuthorized(authInfo, roleFields, bean, apiRequest);
    }
    /**
     * Checks the reference against the category field's allowed values to get its id, then reads
     * the entity_category record to return its name.
     */
    private String validateInputCategory(EntityBeanObject inputCategory) throws Exception
    {
        long categoryId = APIFrameworkUtil.checkAllowedValueAndGetId(entity, EntityFields.getFieldByName(entity, "category"), null, inputCategory, null);
        JSONObject category = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("entity_category"), categoryId);
        return category.getString("name");
    }
    /**
     * Returns the name of the module's category, not the module name: the module id from the
     * allowed-value check is mapped through the module details to its category id.
     */
    private String validateInputModule(EntityBeanObject inputModule)throws Exception
    {
        long moduleId = APIFrameworkUtil.checkAllowedValueAndGetId(entity, EntityFields.getFieldByName(entity, "module"), null, inputModule, null);
        SDModuleDetail module = CustomModuleUtil.getModuleDetails(moduleId);
        JSONObject category = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("entity_category"), module.getCategoryId());
        return category.getString("name");
    }
    /**
     * The base add runs first. Cleanup only happens when both table and column names are present
     * in the bean. Exceptions during removal are swallowed so the add's own error stays the result
     * of the request.
     */
    @Override
    public void add(APIRequest apiRequest) {
        super.add(apiRequest);
        // A failed add drops the columns already created for the field
        if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            EntityBeanObject udfBeanObj = apiRequest.inputData.getCurrentBeanObject();
            String tableName = udfBeanObj.optString("table_name");
            String columnName = udfBeanObj.optString("column_name");

            if (!tableName.isEmpty() && !columnName.isEmpty()) {
                try {
                    CustomModuleUtil.removeColumn(tableName, columnName);
                    // The category can list extra tables that received the same column for this
                    // table, and each loses the column too.
                    List<String> extraTableList = AdditionalFieldUtil.getExtraTablesForColumnCreation(udfBeanObj.getEntityBeanObject("category").getString("name"), tableName);
                    if (!extraTableList.isEmpty()) {
                        for (String table : extraTableList) {
                            CustomModuleUtil.removeColumn(table, columnName);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Builds the data object, then sets the API name and wires report sub-modules for the new
     * field. The wiring is done only when the field has a module with reports, and the type is
     * selectable but not an attachment.
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dataObject = super.convertToDO(apiRequest);

        EntityBeanObject udfBean = apiRequest.inputData.getCurrentBeanObject();

        String fieldType = udfBean.getString("field_type");
        CustomModuleConstants.CustomFieldType customFieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);

        // Generated values must be filled before COLUMNALIASESID is read, because the new id feeds
        // both API_NAME and the sub-module name.
        DataAccessUtil.getInstance().fillGeneratedValues(dataObject);

        Row row = dataObject.getRow("ColumnAliases");
        Long columnAliasesId = row.getLong("COLUMNALIASESID");

        // The config value is turned into a string before parsing, so a missing value becomes
        // "null" and parses as false, keeping the old format. For example, with a type API name
        // "txt" and id 305, API_NAME becomes "txt_305".
        boolean useNewAPIName = Boolean.parseBoolean(String.valueOf(AdditionalFieldUtil.getConfig(udfBean.getEntityBeanObject("category").getString("name"), "use_new_api_name_format")));
        if (!useNewAPIName) {
            String apiName = customFieldType.getApiName();
            row.set("API_NAME", apiName + "_" + columnAliasesId);
        }

        if (udfBean.getEntityBeanObject("module") != null) {

            List<Long> reportIds = CustomModuleUtil.getReportIdForModule(udfBean.getEntityBeanObject("module").getId());
            if (!reportIds.isEmpty() && !customFieldType.equals(CustomModuleConstants.CustomFieldType.ATTACHMENT) && customFieldType.isSelectable()) {
                // A selectable field with no reference entity whose category stores values as text
                // has no table to join, so no report columns are added.
                if (udfBean.isNull("reference_entity") && AdditionalFieldUtil.saveSelectableValueAsText(udfBean.getEntityBeanObject("category").getString("name"))) {
                    return dataObject;
                } else {
                    // For each report, the referenced table (the reference entity's, or option's)
                    // is LEFT joined as sub-module "Report_<reportId>_<columnAliasesId>". The join
                    // is placed one past the report's current highest order id, and the referenced
                    // name column is shown under the field's display name.
                    for (Long reportId : reportIds) {
                        Long orderId = ReportAPI.getInstance().getMaximumOrderIdForModule(reportId) + 1;

                        Entity refEnt;
                        if (!udfBean.isNull("reference_entity")) {
                            refEnt = Entity.getByName(udfBean.getEntityBeanObject("reference_entity").getString("name"));
                        } else {
                            refEnt = Entity.getByName("option");
                        }
                        String tableName = udfBean.getString("table_name");
                        String columnName = udfBean.getString("column_name");
                        String refColumn = refEnt.getFieldByName("name").getColumnName();
                        String refTable = refEnt.getIdentifierField().getTableName();
                        // The alias carries the column name so two UDFs pointing at the same table
                        // get distinct joins. For example, with table alias "T", column
                        // "UDF_CHAR1" and referenced table "R" with id column "ID", the criteria
                        // is "T.UDF_CHAR1=R_UDF_CHAR1.ID".
                        String refTableAlias = refTable + "_" + columnName;
                        String refIdColumn = refEnt.getIdentifierField().getColumnName();

                        DataObject subModulesDO = ReportUtil.getInstance().getReportSubModules();
                        Criteria tableNameCriteria = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
                        // The UDF's own table is found among report sub-modules by TABLE_NAME, and
                        // that row's TABLE_ALIAS is what the join criteria uses on the UDF side.
                        Row udfSubModuleRow = subModulesDO.getRow("ReportSubModules", tableNameCriteria);


                        String aliasName = udfSubModuleRow.getString("TABLE_ALIAS");
                        String udfColumnName = aliasName + "." + columnName;
                        String criteria = udfColumnName + "=" + refTableAlias + "." + refIdColumn;
                        Long map2submodule = ReportAPI.getInstance().addSubModule(reportId, "Report_" + reportId + "_" + columnAliasesId, refTable, refTableAlias, criteria, "LEFT");
                        ReportAPI.getInstance().addReportColumnDetails(map2submodule, refColumn, null, udfBean.getString("display_name"), null, false, true, -1L, String.class.getName(), orderId, false, null);
                    }
                }
            }
        }
        return dataObject;
    }

    /**
     * Every list query is limited to UDF rows, then narrowed by the input's category or else its
     * module. The result is merged into the query's existing criteria. With neither key in the
     * input, getJSONObject("module") throws.
     */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL);
        JSONObject input = apiRequest.inputData.getInputJSON();
        if(input.optJSONObject("category") != null)
        {
            JSONObject categoryObj = input.getJSONObject("category");
            long categoryId;
            // optLong gives 0 when "id" is absent, so an id of 0 falls back to looking the
            // category up by name. The first match from the cached handler is used.
            if(categoryObj.optLong("id") != 0)
            {
                categoryId = categoryObj.getLong("id");
            }
            else
            {
                String category = categoryObj.getString("name");
                Entity categoryEntity = Entity.getByName("entity_category");
                CachedEntityHandler handler = (CachedEntityHandler) categoryEntity.getHandlerInstance();
                JSONArray jsonArray = handler.getPartialData(new Object[]{category}, "name");
                categoryId = jsonArray.getJSONObject(0).getLong("id");
            }
            criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
        }
        else
        {
            JSONObject moduleObj = input.getJSONObject("module");
            long moduleId;
            if(moduleObj.optLong("id") != 0)
            {
                moduleId = moduleObj.getLong("id");
            }
            else
            {
                moduleId = CustomModuleUtil.getModuleDetails(moduleObj.getString("name")).getId();
            }

            // Fields mapped to the module's parent modules are included too. For example, module
            // 12 with parent 3 gives ENTITY_ID IN (3, 12), and the sub-select of those FIELD_IDs
            // limits COLUMNALIASESID.
            List<Long> moduleIds = CustomModuleUtil.getParentModules(moduleId);
            moduleIds.add(moduleId);
            SelectQuery subQuery = new SelectQueryImpl(new Table("EntityFieldMapping"));
            subQuery.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID"));
            subQuery.setCriteria(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), moduleIds.toArray(), QueryConstants.IN));
            DerivedColumn derivedColumn = new DerivedColumn("FIELD_ID", subQuery);
            criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), derivedColumn, QueryConstants.IN));
        }

        Criteria prevCriteria = query.getCriteria();
        prevCriteria = SDPAPIUtil.mergeCriteria(prevCriteria, criteria);
        query.setCriteria(prevCriteria);
    }

    /**
     * A single GET by id is also limited to IS_UDF rows, so ids of non-UDF column aliases are not
     * served through this entity.
     */
    @Override
    public SelectQuery getSelectQueryForEntityGet(Long entityId) throws Exception {
        SelectQuery query = super.getSelectQueryForEntityGet(entityId);

        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL);

        query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), criteria));

        return query;
    }

    /**
     * Dynamic dependant fields get no reference criteria, so their allowed values are not filtered
     * by the dependency. All others use the base criteria.
     */
    @Override
    protected Criteria getRefEntityCriteriaForAllowedValues(JSONObject input, Field refEntityField, Field dependantField) throws Exception {
        if (dependantField.isDynamicField()) {
            return null;
        } else {
            return super.getRefEntityCriteriaForAllowedValues(input, refEntityField, dependantField);
        }
    }

    /**
     * get_config checks that a module is given (4012) and authorizes through isAuthorized with a
     * GET AuthInfo (4002 if denied). It then builds the response from the module's category
     * config; every other operation goes to the base handler.
     */
    @Override
    public APIResult handleOperation(APIRequest request) throws Exception {
        if (request.convenienceOperationName.equals("get_config")) {
            JSONObject input = request.inputData.getInputJSON();
            if (input.optJSONObject("get_config") == null || input.getJSONObject("get_config").optString("module").isEmpty()) {
                 throw new SDPAPIException(4012, "module");
            }

            AuthInfo authInfo = new AuthInfo(entity, EntityOperation.GET);
            if (!this.isAuthorized(authInfo, null, null, request)) {
                throw new SDPAPIException(4002);
            }

            JSONObject response = new JSONObject();
            String module = input.getJSONObject("get_config").getString("module");
            SDModuleDetail sdModuleDetail = CustomModuleUtil.getModuleDetails(module);
            response.put("id",sdModuleDetail.getId());
            long categoryId =sdModuleDetail.getCategoryId();
            JSONObject categoryJSON = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("entity_category"), categoryId);
            String categoryName = categoryJSON.getString("name");
            Object config = AdditionalFieldUtil.getConfig(categoryName, "field_types");
            List<String> fieldTypeWithoutCount = new ArrayList<>();
            if (config != null) {
                JSONArray fieldTypeArr = (JSONArray) config;
                for (int i = 0; i < fieldTypeArr.length(); i++) {
                    // entries are "type|count"; only the type is returned
                    String fieldType = fieldTypeArr.getString(i);
                    String[] fieldTypeCount = fieldType.split("\\|");
                    fieldTypeWithoutCount.add(fieldTypeCount[0]);
                }
                response.put("field_types", fieldTypeWithoutCount);
            }

            config = AdditionalFieldUtil.getConfig(categoryName, "entities_to_refer");
            if (config != null) {
                response.put("entities_to_refer", config);
            }

            config = AdditionalFieldUtil.getConfig(categoryName, "allow_options_additional_attribute");
            if (config != null) {
                response.put("allow_options_additional_attribute", config);
            }

            AdditionalFieldAgent agent = AdditionalFieldUtil.getCategoryInstance(categoryName);
            // When multi-choice types are offered, separate single- and multi-select limits and
            // the maximum selectable count are returned. Otherwise one udf_options_limit, taken
            // from the Pick List limit, is returned.
            if (fieldTypeWithoutCount.contains("MultiSelect") || fieldTypeWithoutCount.contains("CheckBox")) {
                response.put("single_select_options_limit", agent.getMaxOptionsAllowedLimit("Pick List"));
                response.put("multi_select_options_limit", agent.getMaxOptionsAllowedLimit("MultiSelect"));
                response.put("max_options_allowed_to_select", agent.getMaxOptionsAllowedToSelect());
            } else {
                response.put("udf_options_limit", agent.getMaxOptionsAllowedLimit("Pick List"));
            }

            // These keys are put without a null check; with org.json, a null value leaves the key
            // out of the response.
            response.put("display_name_char_limit", AdditionalFieldUtil.getConfig(categoryName, "display_name_char_limit"));
            response.put("sline_char_limit", AdditionalFieldUtil.getConfig(categoryName, "sline_char_limit"));
            response.put("mline_char_limit", AdditionalFieldUtil.getConfig(categoryName, "mline_char_limit"));
            response.put("pii_enabled", AdditionalFieldUtil.getConfig(categoryName, "pii_enabled"));
            response.put("encrypt_enabled", AdditionalFieldUtil.getConfig(categoryName, "encrypt_enabled"));
            EntityOrRelationshipResponse entityOrRelationshipResponse = new EntityOrRelationshipResponse("config");
            entityOrRelationshipResponse.setData(response);
            entityOrRelationshipResponse.addMessages(new EntityMessages());
            return new APIResult(entityOrRelationshipResponse);
        }
        return super.handleOperation(request);
    }

    /**
     * Option-backed selectable fields (no reference entity, not stored as text) have a foreign key
     * to UDF_PickListValues, which is dropped before the base delete. On a DataAccessException the
     * key to PickListID is added back and the error rethrown, leaving the schema as before. Report
     * sub-modules are then deleted by the name built from the record's id.
     */
    @Override
    protected void handleDelete(DataObject dataObject, APIRequest request, EntityBeanObject entityJSON) throws Exception {
        CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(entityJSON.getString("field_type"));
        String categoryName = entityJSON.getEntityBeanObject("category").getString("name");
        boolean saveAsText = AdditionalFieldUtil.saveSelectableValueAsText(categoryName);

        if (fieldType.isSelectable() && entityJSON.isNull("reference_entity") && !saveAsText) {
            try {
                CustomModuleUtil.removeForeignKeys(entityJSON.getString("table_name"), entityJSON.getString("column_name"));
                super.handleDelete(dataObject, request, entityJSON);
            } catch (DataAccessException e) {
                CustomModuleUtil.addForeignKey(entityJSON.getString("table_name"), "UDF_PickListValues", entityJSON.getString("column_name"), "PickListID", 0);
                throw e;
            }
        } else {
            super.handleDelete(dataObject, request, entityJSON);
        }
        // A UDF that belongs only to a category has no module and so no report sub-modules.
        EntityBeanObject moduleObj = entityJSON.getEntityBeanObject("module");
        List<Long> reportIds = moduleObj == null ? new ArrayList<>() : CustomModuleUtil.getReportIdForModule(moduleObj.getId());
            // Sub-modules are removed when the module has reports and the field either has a
            // non-attachment reference entity or is selectable with values not stored as text.
            if (!reportIds.isEmpty() && ((!entityJSON.isNull("reference_entity") && !fieldType.equals(CustomModuleConstants.CustomFieldType.ATTACHMENT)) || (fieldType.isSelectable() && !AdditionalFieldUtil.saveSelectableValueAsText(categoryName)))) {
                for (Long reportId : reportIds) {
                    ReportAPI.getInstance().deleteSubmodule(reportId, "Report_" + reportId + "_" + entityJSON.getId());
                }
            }

    }

    /**
     * Option edits get the option's id appended, for example "option_edit" with id 42 becomes
     * "option_edit_42". transformOperationName reads that id back from after the last underscore.
     */
    @Override
    protected String getOperationNameForHistory(Entity entity, String action, Map<String, Long> subModuleOperationParamIdMap) {
        if (entity.getName().equals("option") && action.contains("edit")) {
            return action + "_" + subModuleOperationParamIdMap.get(entity.getName());
        }
        return super.getOperationNameForHistory(entity, action, subModuleOperationParamIdMap);
    }

    @Override
    protected String transformOperationName(String operationName, DataObject data) {
        // The trailing id is parsed and the option's name looked up to give "Option <name>
        // updated". A missing id (the appended "null") or a failed lookup falls through to "Option
        // updated".
        if (operationName.contains("option_edit_")) {
            try {
                long pickListId = Long.parseLong(operationName.substring(operationName.lastIndexOf('_') + 1));
                JSONObject pickListObj = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("option"), pickListId);
                return "Option " + pickListObj.get("name") + " updated";
            } catch (Exception ignored) {
            }
            return "Option updated";
        }
        if (operationName.contains("option_add")) {
            return "Option added";
        }
        if (operationName.contains("option_delete")) {
            return "Option deleted";
        }
        return super.transformOperationName(operationName, data);
    }

    public boolean isSubReqErrorMsgNeeded() {
        return true;
    }
}
