/*
 * Prepares and validates checklists that belong to a parent module record. Preprocessing links the
 * checklist to the module resolved from the parent entity's name. On add, it also enforces the
 * checklist tuple limit and sets the not-verified status, and it assigns a 1-based order after the
 * parent's existing checklists. When a checklist_template is supplied, the template is fetched
 * through an internal GET call and its items are copied into new checklist items, each enabled and
 * not completed. When a new checklist has no template, any inline items are tagged with the
 * module. On an update that sets the verified status, every checklist item is gathered, from the
 * bean or page by page through the list API, and the update is rejected if an enabled item is
 * still incomplete.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.common.util.CommonAPIUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.TupleProperty;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleChecklistValidator extends DefaultEntityValidator {
    private static Logger logger = Logger.getLogger(ModuleChecklistValidator.class.getName());

    public ModuleChecklistValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();

        Entity parentEntity = apiRequest.navigationInfo.getParentEntity();
        Long moduleid = SDModuleUtil.getModuleDetails(parentEntity.getName()).getId();
        EntityBeanObject module = EntityBeanObject.getNewBeanObject(Entity.getByName("module"));
        module.setId(moduleid);
        newBean.put("module", module);
        apiRequest.navigationInfo.getParentBean();

        Long parentId = apiRequest.navigationInfo.getParentId();
        // The number of checklists already on the parent record drives both the tuple limit check
        // and the order given to a new checklist.
        ArrayList<Long> ids = ChecklistUtil.getAssociatedChecklistIdsForParentModuleId(parentEntity, parentId);
        if (EntityOperation.ADD.equals(apiRequest.operation)) {
            // The count passed is the total after this checklist is added.
            ChecklistUtil.checkTupleLimitForChecklist(parentEntity, ids.size() + 1);
            Long notVerifiedStatusId = ChecklistUtil.getInstance().getNotVerifiedStatusId();
            EntityBeanObject checklistStatusBean = EntityBeanObject.getNewBeanObject(Entity.getByName("checklist_status"));
            checklistStatusBean.setId(notVerifiedStatusId);
            newBean.put("status",checklistStatusBean);
        }
        Long checklistTemplateId = newBean.has("checklist_template") ? newBean.optJSONObject("checklist_template").optLong("id") : null;
        Field field = parentEntity.getFieldByName("checklists");
        String fieldName = field.getName();
        if (checklistTemplateId != null) {
            // In a top-level bulk request, the last order used is kept in the transient
            // "checklist_order", so each bean gets the next number. With 2 existing checklists, a
            // bulk add of 3 gets orders 3, 4 and 5.
            if (!apiRequest.isSubRequest() && apiRequest.isBulkOperation()) {
                Long currentOrder = (Long) apiRequest.getTransientValue("checklist_order");
                if (currentOrder != null) {
                    currentOrder++;
                    apiRequest.setTransientValue("checklist_order", currentOrder);
                } else {
                    currentOrder = (long) ids.size() + 1;
                    apiRequest.setTransientValue("checklist_order", currentOrder);
                }
                newBean.put("order", currentOrder);
            }else{
                newBean.put("order", ids.size()+1);
            }
            String navPath = parentEntity.getPluralName() + "/" + parentId + "/" + fieldName + "/" + "checklist_template";
            Boolean skipAuthorization=false;
            // A system user's nested template fetch runs with authorization skipped.
            if(HdServiceDeskUtil.getInstance().isSystemUserInAPI()){
                skipAuthorization=true;
            }
            // The template is fetched through the parent record's navigation path ending in
            // "checklist_template"; a failed call is reported as a 4001 error on
            // checklist_template.
            APIRequest apireq = CommonAPIUtil.invokeAPICall("checklist_template", checklistTemplateId, EntityOperation.GET, null, APIFrameworkUtil.getNavigationInfo(navPath), null,null,skipAuthorization,false,false,APIContext.getLoggedInUserId(),false,null,false);
            if (!SDPAPIUtil.isAPICallSuccessfull(apireq)) {
                throw new SDPAPIException(4001, Collections.singletonList("checklist_template"));
            }
            JSONObject checklistTemplateDetails = apireq.result.er.getResultJSON(EntityOperation.GET).getJSONObject("checklist_template");
            if (checklistTemplateDetails != null) {
                JSONArray adminCLItemsObj = checklistTemplateDetails.getJSONArray("checklist_items");
                JSONArray checklistItemArray = new JSONArray();

                // Template items become checklist items in template order with order i + 1,
                // starting at 1; Boolean items start with cl_value "false".
                for (int i = 0; i < adminCLItemsObj.length(); i++) {
                    EntityBeanObject checklistItemObj = EntityBeanObject.getNewBeanObject(Entity.getByName("checklist_item"));
                    JSONObject temp = adminCLItemsObj.getJSONObject(i);
                    Long adminItemID = temp.getJSONObject("item").getLong("id");
                    String field_type = temp.getJSONObject("item").getString("field_type");
                    if("Boolean".equalsIgnoreCase(field_type))
                    {
                        checklistItemObj.put("cl_value", "false");
                    }
                    EntityBeanObject newItem = EntityBeanObject.getNewBeanObject(Entity.getByName("item_detail"));
                    newItem.setId(adminItemID);
                    checklistItemObj.putOnce("item", newItem);
                    checklistItemObj.put("order", i + 1L);
                    checklistItemObj.put("is_completed", false);
                    checklistItemObj.put("is_enabled", true);
                    checklistItemObj.put("module", module);
                    checklistItemArray.put(checklistItemObj);
                }
                // A template with no items is rejected. Otherwise the template's name and
                // description replace any given in the input, and a missing description becomes an
                // empty string through optString.
                if (checklistItemArray.length() > 0) {
                    newBean.put("name", checklistTemplateDetails.getString("name"));
                    newBean.put("description", checklistTemplateDetails.optString("description"));
                    newBean.put("checklist_items", checklistItemArray);
                } else {
                    throw new SDPAPIException(4001, "checklist_items");
                }
            }
        } else {
            if (EntityOperation.ADD.equals(apiRequest.operation)) {
                newBean.put("order", ids.size() + 1);
                if (newBean.has("checklist_items")) {
                    JSONArray checklist_items = newBean.optJSONArray("checklist_items");
                    for (int i = 0; i < checklist_items.length(); i++) {
                        JSONObject checklist_item = checklist_items.getJSONObject(i);
                        checklist_item.put("module", module);
                    }
                }
                // Stored as a Boolean, not as a string like the other transient values.
                apiRequest.setTransientValue("module_checklist_new_creation",true);
            }
        }
        // The parent's preprocessing runs last, so it sees the module, status, order and items
        // filled in above.
        super.validateAndPreProcess(oldBean, newBean);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
        // The parent's result is kept and returned, but the status check below can still throw
        // whatever that result is.
        boolean valid = super.validate(diff, currentBean, req);
        // On an update, diff must not be null.
        if (APIContext.getAPIRequest().operation.equals(EntityOperation.UPDATE) && diff.containsKey("status")) {
            logger.log(Level.FINE, "ModuleChecklistValidator Validating in Checklist Update");
            // The target status is read from the request's input bean, which must hold a status
            // object when status is in the diff.
            EntityBeanObject inputJSON = req.inputData.getCurrentBeanObject();

            String verifiedStatusName = ChecklistUtil.getInstance().getVerifiedStatusName();
            Long verifiedStatusId = ChecklistUtil.getInstance().getVerifiedStatusId();
            Boolean isStatusChangeVerified = false;
            // The status counts as verified when its name matches the verified status name without
            // regard to case, or when its id equals the verified status id.
            if ((inputJSON.getJSONObject("status").has("name") && inputJSON.getJSONObject("status").getString("name").equalsIgnoreCase(verifiedStatusName)) || (inputJSON.getJSONObject("status").has("id") && verifiedStatusId.equals(inputJSON.getJSONObject("status").getLong("id")))) {
                isStatusChangeVerified = true;
            }
            if (isStatusChangeVerified) {
                JSONArray checklistitemObj = new JSONArray();
                if (currentBean.has("checklist_items"))
                    checklistitemObj = currentBean.optJSONArray("checklist_items");
                else {
                    Long checklistId = req.inputData.getEntityId();
                    Entity parent = Entity.getByName(entity.getName());
                    // The navigation chain is parent module record, then this checklist, then its
                    // checklist_items, so the list call is scoped to this checklist.
                    NavigationInfo grandParent = new NavigationInfo(req.navigationInfo.getParentEntity(), req.navigationInfo.getParentId(), EntityFields.getFieldByName(Entity.getByName(req.navigationInfo.getParentEntity().getName()), "checklists"), null);
                    NavigationInfo navInfo = new NavigationInfo(parent, checklistId, EntityFields.getFieldByName(Entity.getByName(entity.getName()), "checklist_items"), grandParent);
					List<TupleProperty> tuples = parent.getFieldByName("checklist_items").getTuplePropertyList();
					JSONObject listinfo=new JSONObject();
					// The page size is the first tuple property's minimum limit. With no tuple
					// property, no row_count is sent and the list API's default applies.
					if(tuples!=null && !tuples.isEmpty()){
						TupleProperty tuple = tuples.get(0);
						long minLimit = tuple.getMinimumLimit();
						listinfo.put("row_count",minLimit);
					}
                    // Every page is listed, so items past the first page are checked too.
                    JSONObject resultObj;
                    do {
                        // The start index is 1-based and follows the items already collected: with
                        // a row_count of 10, the second page starts at 11, and the loop stops when
                        // has_more_rows is false.
                        listinfo.put("start_index", checklistitemObj.length() + 1);
                        APIRequest checklistitemsReq = SDPAPIUtil.invokeListAPICall(EntityFields.getFieldByName(Entity.getByName(entity.getName()), "checklist_items").getRefEntity().getName(), new JSONObject().put("list_info", listinfo), navInfo, null, null, APIContext.getLoggedInUserId(), false, false, null, null, null, false);
                        resultObj = checklistitemsReq.result.getResultJSON(EntityOperation.GET);
                        checklistitemObj.putAll(resultObj.getJSONArray(parent.getFieldByName("checklist_items").getRefEntity().getPluralName()));
                    } while (resultObj.getJSONObject("list_info").optBoolean("has_more_rows"));
                }

                for (Object checklist_item : checklistitemObj) {
                    EntityBeanObject itemBeanObj = (EntityBeanObject) checklist_item;

                    boolean is_completed = itemBeanObj.optBoolean("is_completed");
                    boolean is_enabled = itemBeanObj.optBoolean("is_enabled");
                    // Missing flags read as false through optBoolean, so an item without
                    // is_enabled is skipped and disabled items never block verification.
                    if (is_enabled && !is_completed) {
                        throw new SDPAPIException("sdp.checklist.status.update", 4001, "status");
                    }
                }
            }
        }
        return valid;
    }
}
