/*
 * Adapts the generic import flow to association records, which link a source record to others
 * through a relationship defined between modules. The ModuleRelationship looked up for this
 * agent's module supplies the source module and the plural API name under which associations hang.
 * Most overrides build request paths, permission checks and search criteria from it. Each row is
 * sent to <source plural>/<source id>/<relationship plural>, with the source taken from the mapped
 * source cell. Cells naming records may carry name##module display name##site name, and existing
 * records are matched by earlier import references, then by search, then by raw id.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssociationImportAgent extends DefaultImportAgent {
    /**
     * module must name an association module that has a ModuleRelationship, since most overrides
     * look one up from it.
     */
    public AssociationImportAgent(String module) {
        super(module);
    }

    /**
     * Only upload is redirected, to <source module plural>/<relationship
     * plural>/upload?for=import. Other names, and any exception during the lookup (printed), fall
     * back to the inherited path.
     */
    @Override
    public String getReqPathForConvenienceOperation(String entity, String parentEntity, Long parentEntityId, String convenienceOperationName) {
        SDModule moduleDetail = SDModuleUtil.getModuleDetails(this.module);
        try {
            ModuleRelationship moduleRelationshipBean = AssociationUtil.getInstance().getModuleRelationshipBean(moduleDetail.getId());
            SDModule srcModuleDetail = SDModuleUtil.getModuleDetails(moduleRelationshipBean.getSourceModuleID());
            if ("upload".equals(convenienceOperationName)) {
                return srcModuleDetail.getApiPluralName() + "/" +
                        moduleRelationshipBean.getSourceApiPluralName() + "/upload?for=import";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.getReqPathForConvenienceOperation(entity, parentEntity, parentEntityId, convenienceOperationName);
    }

    /**
     * Allows the wizard when the association entity's handler authorizes a GET on associations
     * reached from the source entity through the field named after the relationship's plural name.
     * Uses the module parameter, not the field of the same name.
     */
    @Override
    public boolean isAllowedToViewImportWizard(String module, String parentEntity, Long parentEntityId) throws Exception {
        SDModule moduleDetail = SDModuleUtil.getModuleDetails(module);
        ModuleRelationship moduleRelationshipBean = AssociationUtil.getInstance().getModuleRelationshipBean(moduleDetail.getId());
        Entity assocEntity = Entity.getByName(module);
        Entity srcEntity = Entity.getByName(moduleRelationshipBean.getSourceModule().getString("name"));
        Field srcField = EntityFields.getFieldByName(srcEntity, moduleRelationshipBean.getSourceApiPluralName());
        NavigationInfo navigationInfo = new NavigationInfo(srcEntity, null, srcField, null);
        AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(assocEntity, EntityOperation.GET, navigationInfo, null, true);
        APIRequest subReq = APIRequest.getInstance(
                new InputData(assocEntity),
                new NavigationInfo(srcEntity, null, srcField, null), false, EntityOperation.GET
        );
        // The association entity's handler must be an AbstractEntityHandler for this cast to
        // succeed.
        return ((AbstractEntityHandler) assocEntity.getHandlerInstance()).isAuthorized(authInfo, null, null, subReq);
    }

    @Override
    public String getModuleDisplayName(SDResourceBundle bnd)
    {
        return bnd.getString("admin.association.name");
    }
    /**
     * Ignores the incoming list and always returns exactly one entry, for this association module,
     * with a fixed sample file name.
     */
    @Override
    public JSONArray finaliseEntitiesListForUser(JSONArray userAllowedEntities){
        userAllowedEntities = new JSONArray();
        SDModule sdModuleDetail = SDModuleUtil.getModuleDetails(this.module);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("entity",sdModuleDetail.getName());
        jsonObject.put("display_name",sdModuleDetail.getDisplayValue());
        jsonObject.put("sample_file_name","sample_ci_relationships.xls");
        userAllowedEntities.put(jsonObject);
        return userAllowedEntities;
    }

    /**
     * A plain source name is looked up in the source field's reference entity, and the path uses
     * the module of the record found. With markers, e.g. Srv1##Printers##North, the name is Srv1,
     * the module is found by display name Printers, the lookup is limited to site North, and the
     * path uses that module's plural name.
     */
    @Override
    public String getReqPathForImport(Entity entity, String parentEntityName, Long parentEntityId, Properties entityMappings, Vector headers, Vector rowData) throws Exception {
        SDModule assocModuleDetail = SDModuleUtil.getModuleDetails(module);
        ModuleRelationship moduleRelationshipBean = AssociationUtil.getInstance().getModuleRelationshipBean(assocModuleDetail.getId());
        Field sourceField = entity.getFieldByName("source");
        String sourceColumnName = (String) entityMappings.get("source");
        // The mapped source column must be among the headers; otherwise indexOf gives -1 and
        // rowData.get throws.
        int indexOfSource = headers.indexOf(sourceColumnName);
        String name = rowData.get(indexOfSource).toString();
        Entity refEntity = sourceField.getRefEntity();
        String path = null;
        String nameValue = name;String siteName = null;
        if(name.contains("##")){
            nameValue = name.substring(0, name.indexOf("##"));
            String moduleName = name.substring(name.indexOf("##") + 2).trim();
            // Only a second ## yields a site name; without it siteName stays null and the lookup
            // is not limited by site.
            if(moduleName.contains("##")){
                siteName = moduleName.substring(moduleName.indexOf("##") + 2).trim();
                moduleName = moduleName.substring(0, moduleName.indexOf("##"));
            }
            SDModule moduleDetail = AssociationUtil.getInstance().getModuleDetailsByDisplayName(moduleName);
            path = moduleDetail.getApiPluralName();
            refEntity = Entity.getByName(moduleDetail.getName());
        }
        Long sourceId = AssociationUtil.getInstance().getIdForName(nameValue.trim(), refEntity, siteName);
        // Without a module marker, the found CI id is mapped to its entity id, whose module
        // supplies the plural name.
        if(path == null) {
            Long entityId = AssociationUtil.getInstance().getEntityIDForCIID(sourceId);
            path = SDModuleUtil.getModuleDetails(entityId).getApiPluralName();
        }
        return   path+ "/" +
                sourceId + "/" +
                moduleRelationshipBean.getSourceApiPluralName();
    }

    @Override
    public Boolean getHasDynamicRolesForEntityOperations(){
        return false;
    }

    @Override
    public JSONObject preProcessDataBeforeImport(String entityName, JSONObject inputData, EntityOperation operation, Long entityID, Properties entityDefaultValueMappings) throws Exception {
        // When relationship_type arrives as an object, source is dropped before the inherited
        // processing; the source record is already addressed by the path from getReqPathForImport.
        if(inputData.optJSONObject("relationship_type")!=null){
            inputData.remove("source");
        }
        JSONObject jsonObject = super.preProcessDataBeforeImport(entityName, inputData, operation, entityID, entityDefaultValueMappings);
        return jsonObject;
    }

    @Override
    public JSONObject getRuleToSearchReferEntity(Entity referEntity, String fieldName, String value, com.calvodex.sdpod.v3api.entity.Field field) throws Exception {
        if ("association_type".equals(referEntity.getName())) {
            // An empty association type value returns null instead of criteria.
            if (value.isEmpty()) {
                return null;
            }
            // inactive=false is ANDed with inverse_name=value, then ORed with name=value, all
            // accumulated in inactiveCriteria, which is returned.
            JSONObject nameCriteria = RuleParser.getCriteriaObject(fieldName, value, 0);
            JSONObject inactiveCriteria = RuleParser.getCriteriaObject("inactive", false, 0);
            JSONObject inverseNameCriteria = RuleParser.getCriteriaObject("inverse_name", value, 0);
            RuleParser.combine(inactiveCriteria, inverseNameCriteria, " AND ".trim());
            RuleParser.combine(inactiveCriteria, nameCriteria, " OR ".trim());
            return inactiveCriteria;
        }
        // Srv1##Printers##North searches fieldName for Srv1 within module Printers and, if given,
        // site North; an unknown module display name falls through to the inherited search with
        // the whole value.
        if(value.contains("##")){
            String moduleName = value.substring(value.indexOf("##") + 2).trim();
            String siteName = null;
            if (moduleName.contains("##")) {
                siteName = moduleName.substring(moduleName.indexOf("##") + 2).trim();
                moduleName = moduleName.substring(0, moduleName.indexOf("##"));
            }
            SDModule moduleDetail = AssociationUtil.getInstance().getModuleDetailsByDisplayName(moduleName);
            if (moduleDetail != null) {
                JSONObject search = RuleParser.getCriteriaObject(fieldName, value.substring(0, value.indexOf("##")), 0);
                RuleParser.combine(search, RuleParser.getCriteriaObject("module", moduleDetail.getId(), 0), " AND ".trim());
                if(siteName != null){
                    RuleParser.combine(search, RuleParser.getCriteriaObject("site.name", siteName, 0), " AND ".trim());
                }
                return search;
            }
        }

        return super.getRuleToSearchReferEntity(referEntity, fieldName, value, field);
    }

    /**
     * Relabels source, relationship_type and destination only for association_ci_relationship,
     * editing the objects returned by the inherited call in place.
     */
    @Override
    public JSONObject getFields(String entityName, String parentEntity, Long parentEntityId) {
        JSONObject fields = super.getFields(entityName, parentEntity, parentEntityId);
        if("association_ci_relationship".equals(entityName)){
            for(String field : fields.keySet()){
                JSONObject fieldObj = fields.getJSONObject(field);
                if("source".equals(field)){
                    fieldObj.put("display_name", SDPAPIUtil.getI18NString("sdp.cmdb.relationship.sourceci"));
                } else if ("relationship_type".equals(field)) {
                    fieldObj.put("display_name", SDPAPIUtil.getI18NString("ae.cmdb.admin.relationship.type"));
                } else if ("destination".equals(field)) {
                    fieldObj.put("display_name", SDPAPIUtil.getI18NString("sdp.cmdb.relationship.destinationci"));
                }
            }
        }
        return fields;
    }

    /**
     * Resolves the existing record a row refers to, in this order: a reference stored earlier in
     * the import, a search built from the row, then the row's own id if validateId accepts it and
     * this import did not create it. Search errors are swallowed and leave the id unresolved.
     */
    @Override
    public Long getEntityId(Entity entity, JSONObject inputJSON, Long impHistoryId) {
        // optLong gives 0 when id is absent, and validateId rejects 0.
        Long inputId = inputJSON.optLong("id");
        Long entityId = checkReferenceAndReturnId(inputId, entity.getName(), userId);
        if(entityId == null) {
            JSONArray criteriaObject = AssociationUtil.getInstance().getRuleToSearchAssociationWhileImport(entity, inputJSON, this);
            try {
                Rule rule = RuleParser.getRule(criteriaObject);
                APIHandler handler = entity.getHandlerInstance();
                if (handler instanceof DefaultEntityHandler) {
                    EntityBeanObject eob = ((DefaultEntityHandler) handler).searchAndGet(rule);
                    if (eob != null) {
                        entityId = eob.getLong("id");
                    }
                }
            } catch (Exception e) {
            }
            if (entityId == null && validateId(inputId, entity.getName(), userId) && !ImportUtil.getInstance().isEntityCreatedByCurrentImport(inputId, entity.getName(), impHistoryId)) {
                entityId = inputId;
            }
            // A row without an id receives the resolved one, and the pair is recorded against the
            // import history.
            if (entityId != null) {
                if (inputId == 0) {
                    inputId = entityId;
                    inputJSON.put("id", inputId);
                }
                ImportUtil.getInstance().addReferenceToDB(entityId, inputId, entity.getName(), impHistoryId);
            }
        }
        return entityId;
    }

    /**
     * Accepts a positive id when an UPDATE request on the entity, run as an import for userId,
     * passes validation. A handler that is not an EntityHandler skips that check and accepts the
     * id. Accepted ids are cached per entity, so later rows skip the request.
     */
    private boolean validateId(Long id, String entityName, Long userId) {
        if(id <= 0L) {
            return false;
        }
        ArrayList<Long> validIds = entityValidCreatedIdMap.get(entityName);
        // With no list for the entity yet, contains throws on null, and the catch installs an
        // empty list.
        try {
            if(validIds.contains(id)){
                return true;
            }
        } catch (Exception e) {
            validIds = new ArrayList<>();
            entityValidCreatedIdMap.put(entityName, validIds);
        }
        try {
            Entity entity = Entity.getByName(entityName);
            APIHandler refHandler = entity.getHandlerInstance();
            if (refHandler instanceof EntityHandler) {
                InputData inputData = new InputData(new JSONObject(), entity, id);
                APIRequest apiRequest = APIRequest.getInstance(inputData, null, false, EntityOperation.UPDATE);
                apiRequest.requestPolicy.isImport = true;
                apiRequest.userId = userId;
                APIRequest.validateRequest(apiRequest);
            }
        } catch (SDPAPIException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
        validIds.add(id);
        entityValidCreatedIdMap.put(entityName, validIds);
        return true;
    }
@Override
    public void constructInputJsonFromMappings(JSONObject inputJSON, String cellValue, Field field, String reqPath) throws Exception {
    super.constructInputJsonFromMappings(inputJSON,cellValue,field,reqPath);
    if("relationship_type".equals(field.getName())){
        inputJSON.put("is_inverse",AssociationUtil.getInstance().isInverseAssociationType(cellValue));
    }
}

}
