/*
 * Serves API requests for records of custom modules and sub-modules, where the entity carries a
 * module id and an optional sub-module id, the sub-module id winning wherever both are set. The
 * chosen id is written into each converted record and, through the entity-definition foreign key
 * found by getInstancePKColumn, used to scope queries to the module and its child modules. A GET
 * for the metadata convenience operation is answered here by getMetaDataFor, which combines the
 * module's own details, its meta info, the chain of parent modules and the layout sections
 * gathered from those parents and the module itself.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicEntityHandler extends DefaultEntityHandler {

    public DynamicEntityHandler(Entity entity) {
        super(entity);
    }

    /**
     * Module entity used to reach the module handler, to build parent hierarchies and to make
     * internal module GET calls.
     */
    protected Entity getModuleEntity() { return Entity.getByName("module"); }

    /**
     * Builds the record through the superclass, then stamps the module id into the identifier
     * table's entity-definition foreign key column. The record thus belongs to the sub-module when
     * one is set, else to the module. With no such column the record is returned as the superclass
     * built it.
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DynamicEntity dynEntity = (DynamicEntity) entity;
        Long moduleId = dynEntity.getSubModuleId() != null ? dynEntity.getSubModuleId() : dynEntity.getModuleId();
        DataObject dob = super.convertToDO(apiRequest);
        //current module id in request
        if (getInstancePKColumn() != null) {
            dob.set(dynEntity.getIdentifierField().getTableName(), getInstancePKColumn(), moduleId);
        }
        return dob;
    }

    //for allowed values of all fields, category level fields are returned when the category shares its fields
    @Override
    protected Map<String, Field> getDynamicFields(Field udfHolder, List<Long> moduleIds) throws Exception {
        // With no request in the context both values stay null, and since contextParam is then not
        // all_fields the category branch cannot be chosen.
        APIRequest apiRequest = APIContext.getAPIRequest();
        String contextParam = apiRequest != null ? apiRequest.inputData.getContextParam() : null;
        String convenienceOperationName = apiRequest != null ? apiRequest.convenienceOperationName : null;
        ModuleHandler hdlr = (ModuleHandler) getModuleEntity().getHandlerInstance();
        String categoryName = hdlr.getCategoryName();
        Long categoryId = CustomModuleUtil.getCategoryId(categoryName);
        Boolean isFieldSharable = (Boolean) AdditionalFieldUtil.getConfig(categoryName, "field_shareable");

        // Category-level fields are used only for the allowed-values operation with context
        // all_fields, and only when the category's field_shareable config is true. Any other
        // request gets the fields of the given module ids from the superclass.
        if (
                PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS.equals(PreDefaultEntityHandler.DefaultOperations.getOperation(convenienceOperationName)) &&
                        "all_fields".equals(contextParam) &&
                        (!"all_fields".equals(contextParam) || isFieldSharable)
        ) {
            // Looks fields up by the category id instead of by the module id list.
            return getDynamicFields(udfHolder, categoryId);
        } else {
            return super.getDynamicFields(udfHolder, moduleIds);
        }
    }

    @Override
    public void applyEntityScope(SelectQuery query) {

        // Narrows a select query to records of this module and its child modules by merging the
        // hierarchy criterion into the query's existing criteria.
        Criteria crit = hierarchyScopingCriteria();
        Criteria baseCrit = query.getCriteria();
        crit = SDPAPIUtil.mergeCriteria(baseCrit, crit);

        query.setCriteria(crit);

    }

    //Returns criteria scoped in entity
    protected Criteria hierarchyScopingCriteria() {
        if (!entity.isDynamicEntity()) {
            return null;
        }
        DynamicEntity dynEntity = (DynamicEntity) entity;
        Long subModuleId = dynEntity.getSubModuleId();
        Long moduleId = subModuleId != null ? subModuleId : dynEntity.getModuleId();
        // Example: module 5 with child modules 7 and 9 gives the list [7, 9, 5], so the query
        // matches records stamped with any of the three ids.
        ArrayList<Long> childrensList = CustomModuleUtil.getChildModules(moduleId);
        childrensList.add(moduleId);
        Field idField = EntityFields.getIdentifierField(dynEntity);
        String pkColumn = getInstancePKColumn();
        // Without an entity-definition foreign key there is no column to filter on, so no scoping
        // criterion is produced.
        if (pkColumn == null) {
            return null;
        }
        Criteria hierarchyCriteria = new Criteria(Column.getColumn(idField.getTableName(), pkColumn), childrensList.toArray(), QueryConstants.IN);
        return hierarchyCriteria;

    }

    /**
     * Finds the column of the identifier table that references EntityDefinition, taking the first
     * column of the foreign key. It returns null when the tables have no link, which turns off
     * both module stamping in convertToDO and hierarchy scoping.
     */
    private String getInstancePKColumn() {

        String idTableName = EntityFields.getIdentifierField(entity).getTableName();
        ForeignKeyDefinition fkDef = null;
        try {

            fkDef = QueryConstructor.getSuitableFK("EntityDefinition", idTableName);
        } catch (DataAccessException e) {
            //falls back to ENTITY_ID when the FK lookup fails
            return "ENTITY_ID";
        }

        return fkDef != null ? (String) fkDef.getFkColumns().get(0) : null;
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {

        JSONObject metaData = super.getMetaInfoFor(apiRequest);
        // Only sub-modules get the extra keys; for a top-level module the superclass meta info is
        // returned as is.
        Long subModuleId = entity instanceof DynamicEntity ? ((DynamicEntity) entity).getSubModuleId() : null;
        if (subModuleId != null) {
            SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(subModuleId);
            ArrayList<Long> parentModuleList = CustomModuleUtil.getParentModules(subModuleId);
            // parents holds the nested chain built by getParentModuleHierarchy, and the display
            // names come from the sub-module's own details.
            metaData.put("parents", getParentModuleHierarchy(getModuleEntity(),parentModuleList));
            metaData.put("display_name",moduleDetail.getDisplaySingularName());
            metaData.put("display_name_plural",moduleDetail.getDisplayPluralName());
            if(moduleDetail.getEntityType() != null && moduleDetail.getEntityType().equals("sub_form")){
                // sub-forms don't expose title and description fields
                metaData.getJSONObject("fields").remove("title");
                metaData.getJSONObject("fields").remove("description");
            }
        }

        return metaData;
    }

    /**
     * Nests the partial data of each module in list order, each later module under the previous
     * one's child key: for [A, B, C] the result is A, with child B, whose child is C. An empty
     * list returns null.
     */
    private JSONObject getParentModuleHierarchy(Entity moduleEntity, List<Long> parentModuleList) throws Exception {

        JSONObject parentModules = null, currModule = null;
        for (Long moduleId : parentModuleList) {
            if(parentModules == null) {
                parentModules = SDPAPIUtil.getRefEntityPartialData(moduleEntity,moduleId);
                currModule = parentModules;
            } else {
                currModule.put("child", SDPAPIUtil.getRefEntityPartialData(moduleEntity,moduleId));
                currModule = currModule.getJSONObject("child");
            }
        }

        return parentModules;
    }

    @Override
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
        //names are resolved only for non-standalone attachment references
        if(field.getRefEntity().equals(Entity.getByName("attachment")) && !field.isStandaloneCRUD()){
            return super.getNameForReferEntity(value, field);
        }
        return value;
    }

    /**
     * Default for subclasses to override: no parent name for any module.
     */
    public String getParentNameForGivenModule(SDModuleDetail module) {
        return null;
    }

    /**
     * Default for subclasses to override: fields are not read from the database.
     */
    public boolean fetchFieldsFromDB(SDModuleDetail module){
        return false;
    }

    /**
     * Whether the fields of the module of that name are read from the database (their rows in
     * ColumnAliases) rather than from its template; as for the module's details by default.
     */
    public boolean fetchFieldsFromDB(String module){
        return fetchFieldsFromDB(CustomModuleUtil.getModuleDetails(module));
    }

    /**
     * Fixed to true and final, so every subclass takes the new UDF flow.
     */
    @Override
    protected final boolean isNewUDFFlow() {
        return true;
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        // Only a GET of the metadata convenience operation is answered here, wrapping
        // getMetaDataFor's JSON in a response with a new EntityMessages; every other request goes
        // to the superclass.
        if ("metadata".equals(apiRequest.convenienceOperationName) && apiRequest.operation == EntityOperation.GET) {
            JSONObject metadata = getMetaDataFor(apiRequest);
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
            er.setData(metadata);
            er.addMessages(new EntityMessages());
            return new APIResult(er);
        }
        return super.handleOperation(apiRequest);
    }

    protected JSONObject getMetaDataFor(APIRequest apiRequest) throws Exception {

        JSONObject metadataJson = new JSONObject();
        DynamicEntity dynamicEntity = (DynamicEntity) entity;
        Long moduleId = dynamicEntity.getSubModuleId() != null ? dynamicEntity.getSubModuleId() : dynamicEntity.getModuleId();
        Entity moduleEntity = getModuleEntity();
        //Get module details
        ArrayList<Long> parentModuleList = CustomModuleUtil.getParentModules(moduleId);
        // Fetches the module record through an internal GET on its API path; when that call fails,
        // module_details is left out of the result.
        APIRequest req = SDPAPIUtil.invokeGetAPI(moduleEntity.getName(), moduleId, moduleEntity.getPath() + '/' + moduleId, null, true, true, false, null);
        if (SDPAPIUtil.isAPICallSuccessfull(req)) {
            JSONObject obj = req.result.getResultJSON(EntityOperation.GET).getJSONObject(moduleEntity.getName());
            // Layouts and fields are removed from the module record: the layout is rebuilt below
            // from the whole hierarchy, and fields come with metainfo.
            obj.remove("layouts");
            obj.remove("fields");
            metadataJson.put("module_details", obj);

        }
        //get metainfo for the module
        metadataJson.put("metainfo", getMetaInfoFor(apiRequest));

        // The hierarchy is built before the module itself is appended to the list, so it holds
        // only the parents.
        metadataJson.put("hierarchy", getParentModuleHierarchy(moduleEntity, parentModuleList));
        //get the layout and form the layout sections from the parent modules
        JSONArray sections = new JSONArray();
        int sectionRow = 1;

        // Appending the module last puts its own sections after every parent's sections.
        parentModuleList.add(moduleId);

        for (Long parentId : parentModuleList) {

            JSONObject parentLayout = CustomModuleUtil.getDefaultLayout(moduleEntity, parentId);
            if (parentLayout != null && !parentLayout.isNull("sections")) {
                for (Object section : parentLayout.getJSONArray("sections")) {
                    JSONObject secObj = ((JSONObject) section);
                    // Rows are renumbered across all modules in list order. For example, two
                    // parent sections and three own sections end up at rows 1 to 5, whatever rows
                    // their layouts stored.
                    secObj.getJSONObject("position").put("row", sectionRow++); //make section position sorted in the given order.
                    sections.put(secObj);
                }
            }
        }
        metadataJson.put("layout", new JSONObject().put("sections", sections));
        return metadataJson;
    }
}
