/*
 * Serves and authorizes links between a parent record and another record through a many-to-many
 * relationship. Listing starts from the parent handler's rows. For each row it checks permission
 * on the linked record, swaps the linked reference for that record's full bean, and removes the
 * back-reference to the parent. The two field lookups tell the relationship's fields apart by
 * whether their referenced entity name equals the parent entity's name. The history and
 * authorization methods use the non-parent field to read the linked record's id from the request's
 * input bean.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;

import org.json.JSONArray;

public class RequestAssociationHandler extends MtoNRelationshipHandlerImpl{
    public static String assoName = null;
    public RequestAssociationHandler(ManyToManyRelationship relationship) {
        super(relationship);
    }

    @Override
    public JSONArray convertToJSONArray(APIRequest apiRequest,SelectQuery query, ManyToManyRelationship relationship, ListInfo listInfo) throws Exception {
        // Each row built by the parent handler is expected to hold an object under the associated
        // field's name with an "id" key, which the loop below reads.
        JSONArray assoScopedResponse = super.convertToJSONArray(apiRequest, query, relationship, listInfo);
        EntityOperation operation = apiRequest.operation;
        String baseEntity = apiRequest.navigationInfo.getParentEntity().getName();
        String scopedResourceName = apiRequest.getEntityOrRelationshipName();
        // Both lookups scan the same relationship fields: one takes the field that refers to the
        // parent entity and the other takes the first field that does not.
        Field baseEntityField = getBaseEntityField(baseEntity);
        Field assoEntityField = getAssociatedEntityField(baseEntity);

        for(int j=0; j<assoScopedResponse.length(); j++){
            Long assoRecordId = assoScopedResponse.getJSONObject(j).getJSONObject(assoEntityField.getName()).getLong("id");
            // Permission is checked for each linked record before its bean is fetched and put into
            // the response.
            WorkOrderAuthorizationUtil.getInstance().validateEntityPermissions(scopedResourceName, assoRecordId, operation);

            // Replace the associated entity with its full bean and drop the base entity reference
            EntityBeanObject assoEntityBeanObject = SDPAPIUtil.getEntityBeanObject(assoEntityField.getRefEntityName(), assoRecordId);
            // put on the same key replaces the reference object with the full bean, so the row
            // keeps its shape but carries every field of the linked record.
            assoScopedResponse.getJSONObject(j).put(assoEntityField.getName(), assoEntityBeanObject);
            assoScopedResponse.getJSONObject(j).remove(baseEntityField.getName());
        }
        return assoScopedResponse;
    }

    /**
     * Returns the first relationship field whose referenced entity name equals baseEntity exactly
     * (case-sensitive), or null when no field matches.
     */
    public Field getBaseEntityField(String baseEntity){
        for(Field field : EntityFields.getFields(relationship)) {
            if(baseEntity.equals(field.getRefEntityName())){
                return field;
            }
        }
        return null;
    }

    /**
     * Returns the first field whose referenced entity name differs from baseEntity, or null if
     * every field refers to it; with fields referring to "request" and "problem" and a base of
     * "request", the "problem" field is returned.
     */
    public Field getAssociatedEntityField(String baseEntity){
        for(Field field : EntityFields.getFields(relationship)) {
            if(!baseEntity.equals(field.getRefEntityName())){
                return field;
            }
        }
        return null;
    }

    /**
     * The parent id becomes the work order id, and isAssociation is passed unchanged to the
     * history utility.
     */
    public void appendAssociationHistory(APIRequest apiRequest, Boolean isAssociation) throws Exception {
        Long woID = apiRequest.navigationInfo.getParentId();
        String assoEntityName = apiRequest.entity.getName();
        Field assoField = getAssociatedEntityField(apiRequest.navigationInfo.getParentEntity().getName());
        // The linked record's id is read from the input bean under the referenced entity name of
        // the non-parent field.
        Long assoID = apiRequest.inputData.getCurrentBeanObject().getEntityBeanObject(assoField.getRefEntityName()).getId();
        String assoName = null;

        // Six association entity names each map to a column key for the history entry; any other
        // name leaves assoName null, and the history call below is skipped.
        if ("request_problem_association".equals(assoEntityName)) {
            assoName = "PROBLEMID";
        } else if ("request_project_association".equals(assoEntityName)) {
            assoName = "PROJECTID";
        } else if ("request_initiated_change".equals(assoEntityName)) {
            assoName = "CHANGEID";
        } else if ("request_caused_by_change".equals(assoEntityName)) {
            assoName = "CAUSED_BY_CHANGE_ID";
        } else if ("request_pr_association".equals(assoEntityName)) {
            assoName = "PURCHASE_REQUEST_ID";
        } else if ("request_po_association".equals(assoEntityName)) {
            assoName = "PURCHASE_ORDER_ID";
        }

        if (assoName != null) {
            WorkOrderAPIUtil.getInstance().appendWorkorderAssociationHistory(assoName, woID, assoID, isAssociation);

        }
    }

    /**
     * Work-order-level checks run for every operation, and ADD and DELETE also check the linked
     * record; this method itself never returns false, so any refusal has to come from the utility
     * calls.
     */
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception{
        Long woID = apiRequest.navigationInfo.getParentId();
        EntityOperation operation = apiRequest.operation;
        String assoEntityName = apiRequest.entity.getName();
        // The DataObject loaded for the parent id is passed to authorizeRequestAssociations
        // together with the operation and the association entity name.
        DataObject personalityDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, false);
        WorkOrderAuthorizationUtil.getInstance().authorizeRequestAssociations(operation, assoEntityName, personalityDO);

        if(EntityOperation.ADD == operation || EntityOperation.DELETE == operation){
            Field assoField = getAssociatedEntityField(apiRequest.navigationInfo.getParentEntity().getName());
            Long assoID = apiRequest.inputData.getCurrentBeanObject().getEntityBeanObject(assoField.getRefEntityName()).getId();
            WorkOrderAuthorizationUtil.getInstance().validateEntityPermissions(assoEntityName, assoID, operation);

            if(EntityOperation.ADD == operation) {
                // Both change associations validate by their own association entity name, while
                // every other association uses the linked entity's name; for example
                // "request_problem_association" validates with the non-parent field's referenced
                // entity name.
                String assoNameToValidate = ("request_initiated_change".equals(assoEntityName) || "request_caused_by_change".equals(assoEntityName)) ? assoEntityName : assoField.getRefEntityName();
                WorkOrderAuthorizationUtil.getInstance().validateAssociateInput(assoNameToValidate, assoEntityName, woID, assoID);
            }
        }
        return true;
    }
}
