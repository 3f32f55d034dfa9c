/*
 * Shapes worklog records into API JSON after the templating parent has produced them, and stops
 * there for deletes. It sets associated_entity one way for the top-level "worklogs" path and
 * another way for nested paths. It then applies cost-field visibility, shortens descriptions in
 * list rows and adds an image token on request. doFieldAuthorizationCheck lets positive cost
 * values through. putInJSONObject fills parent and grandparent references on non-GET nested calls
 * and stores a newly rendered reference back into the navigation info for later reuse.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WorklogTransformer extends TemplatingEntityTransformer {


    public WorklogTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest != null && apiRequest.operation.equals(EntityOperation.DELETE)){
            return;
        }
        // On the top-level worklogs path, associated_entity is taken from whichever reference is
        // set.
        if(apiRequest != null && "worklogs".equals(apiRequest.firstTokenInPath)) { //No I18N
            // JSONObject.NULL equals null, so this branch runs when task is present but null; get
            // throws when the key is absent.
            if (entityJSON.get("task").equals(null)) {
                // The first of these with a non-null value wins, checked in this order; if none is
                // set, associated_entity is not written.
                String[] associatedModules = new String[]{"request", "problem", "change", "release"};   //No I18N
                populateAssociatedEntity:
                for(String module : associatedModules) {
                    if (!JSONObject.NULL.equals(entityJSON.get(module))) {
                        entityJSON.put("associated_entity", module);    //No I18N
                        break populateAssociatedEntity;
                    }
                }
            } else {
                entityJSON.put("associated_entity", "task");    //No I18N
            }
        } else {
            // On nested paths, associated_entity is written for single records, for lists without
            // a field selection, and for selections that include it.
            if (listInfo == null || (listInfo.getRequiredFields() == null || (listInfo.getRequiredFields() != null && listInfo.getRequiredFields().contains("associated_entity")))) {
                // opt returns null for a missing key, which also counts as "task"; otherwise the
                // entity name before its first underscore is used, e.g. "request_worklog" gives
                // "request".
                String assoEntity = entityJSON.opt("task") != JSONObject.NULL ? "task" : this.entity.getName().split("_")[0];
                entityJSON.put("associated_entity", assoEntity);    //NO I18N
            }


            // Single records drop task when it is not a JSON object.
            if(listInfo == null && (entityJSON.optJSONObject("task") == null)){
                entityJSON.remove("task");
            }
        }

        if(checkUserPermissionForCostFields(entityJSON,navInfo)) {
            Boolean includeCostFields = true;
            // Internal calls keep cost fields without checking configuration; other calls read
            // include_cost_fields for the parent entity, or for "project_task" outside a nested
            // path.
            if (apiRequest == null || !apiRequest.isInternalCall()){
                String parentEntity = (navInfo != null) ? navInfo.getParentEntity().getName() : "project_task";
                includeCostFields = WorklogUtil.getInstance().isConfigSupported("include_cost_fields",parentEntity, "worklogs");
            }
            if (CommonUtil.getInstance().isAllowedToViewCostPerHour() && includeCostFields) {
                // The owner's hourly cost is added only to single records; a user missing from the
                // cost map yields null, and org.json removes the key on a null put.
                if (listInfo == null) {
                    JSONObject ownerObj = entityJSON.getJSONObject("owner");
                    HashMap<Long, Double> techMap = CommonUtil.getInstance().getUserCostMap(new ArrayList(Arrays.asList(ownerObj.getLong("id"))));
                    ownerObj.put("cost_per_hour", techMap.get(ownerObj.getLong("id")));
                }

            } else {
                // Without view permission or configuration, owner_cost and total_cost go;
                // other_cost also goes when configuration disallows cost fields.
                entityJSON.remove("owner_cost");
                entityJSON.remove("total_cost");

                if (!includeCostFields){
                    entityJSON.remove("other_cost");
                }
            }
        }

        if(listInfo != null) {
            entityJSON.remove("include_nonoperational_hours");
            // List rows with a non-empty description show short_description in its place.
            if (!entityJSON.optString("description").isEmpty()) {
                entityJSON.put("description", entityJSON.optString("short_description"));
            }
        }

        // The token is added only on request and only if an earlier step has not already set one.
        if(apiRequest != null && apiRequest.inputData.isKeyInInclude("image_token") && !entityJSON.has("image_token")) {
            entityJSON.put("image_token", InlineImageUtil.getInstance().getImageToken(this.entity.getName(), entityJSON.getId(), null)); //NO I18N
        }

    }

    /**
     * Subclasses can override this to skip all cost-field handling; here it always allows it.
     */
    protected boolean checkUserPermissionForCostFields(EntityBeanObject entityJSON, NavigationInfo navInfo) throws Exception{
        return true;
    }

    @Override
    public boolean doFieldAuthorizationCheck(Field field, EntityOperation operation, EntityBeanObject entityJSON, APIRequest apiRequest) throws Exception {
        Boolean isFieldAuthorised = super.doFieldAuthorizationCheck(field, operation, entityJSON, apiRequest);
        String fieldName = field.getName();
        // A denied cost field is still shown when its value is positive, e.g. owner_cost 12.5
        // passes while 0 stays hidden.
        if(!isFieldAuthorised && ("other_cost".equals(fieldName) || "owner_cost".equals(fieldName) || "total_cost".equals(fieldName)) && entityJSON.getDouble(fieldName) > 0){ //No I18N
            isFieldAuthorised = true;
        }
        return isFieldAuthorised;
    }

    @Override
    public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value,ListInfo listInfo) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        NavigationInfo navInfo = apiRequest.navigationInfo;
        if(apiRequest.operation != EntityOperation.GET && navInfo != null) {
            // The grandparent is checked before the parent; a match means the grandparent entity's
            // name contains the field name.
            if(navInfo.getGrandParentInfo() != null && navInfo.getGrandParentInfo().getParentEntity().getName().contains(field.getName())) {
                EntityBeanObject grandParentBean = navInfo.getGrandParentInfo().getParentBean();
                // A cached bean with at most one key is rendered normally, and the result is
                // stored back so later fields reuse the full object; otherwise partial data comes
                // from the cached bean.
                if (grandParentBean != JSONObject.NULL && grandParentBean != null && ((JSONObject)grandParentBean).length() <= 1){
                    super.putInJSONObject(entityJSON, field, value,listInfo);
                    navInfo.getGrandParentInfo().setParentBean((EntityBeanObject)entityJSON.getJSONObject(field.getName()));
                }else {
                    entityJSON.put(field.getName(), TaskUtil.getInstance().getPartialDataFromEntityJSON(field.getRefEntity(), grandParentBean, navInfo, true));
                }
                return;
            } else if(navInfo.getParentEntity().getName().contains(field.getName())) {
                EntityBeanObject parentBean = navInfo.getParentBean();
                if(parentBean != JSONObject.NULL && parentBean != null && ((JSONObject)parentBean).length() <= 1){
                    super.putInJSONObject(entityJSON, field, value,listInfo);
                    navInfo.setParentBean((EntityBeanObject)entityJSON.getJSONObject(field.getName()));
                }else{
                    entityJSON.put(field.getName(), TaskUtil.getInstance().getPartialDataFromEntityJSON(field.getRefEntity(), parentBean, navInfo, false));
                }
                return;
            }
        }
        super.putInJSONObject(entityJSON, field, value,listInfo);
    }

}
