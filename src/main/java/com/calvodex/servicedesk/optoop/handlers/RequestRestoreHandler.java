/*
 * Adjusts backed-up requests around their re-creation on the target instance.
 * `modifyEntityJSONFieldValue` rewrites top-level request fields before the add: resolution,
 * closure info, technician and on-hold scheduler. `preInvokeForAPIAdd` flags a system-user
 * requester, and `checkAndFillRefEntityIDs` reads that flag to set the target's system user as
 * requester. After the add, `postInvokeForEntityWithSubEntitiesAdded` moves requests that were
 * trashed at the source into trash. Technicians that are not portal technicians are converted to
 * technicians during restore. Their ids build up in the shared special-handling map and are
 * converted back in one bulk call from `afterEntityRestore`, which must run after every request
 * has been added.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestRestoreHandler extends ImportInstanceAPIHandler {
    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(ImportInstanceInitializer.class.getName());
    private static final String RESOLUTION = "resolution";
    private static final String RESOLUTION_ATTACHMENTS = "resolution_attachments";
    private static final String RESOLUTION_CONTENT = "content";
    private static final String CLOSER_INFO = "closure_info";
    private static final String CLOSER_CODE = "closure_code";
    private static final String NAME = "name";
    private static final String REQUEST_CLOSER_CODE = "request_closure_code";
    /**
     * Key in the shared special-handling map where ids of users temporarily converted to
     * technicians are collected for reversal in `afterEntityRestore`.
     */
    private static final String TECH_TO_USER_CONVERSION_IDS = "tech_to_user_conversion_ids";

    @Override
    protected boolean modifyEntityJSONFieldValue(String fieldName, InstanceBREntityMetaDataHolder.InstanceEntity instanceEntity, InstanceBREntityMetaDataHolder.InstanceEntity parentInstanceEntity, JSONObject entityJSON, String apiURLPath) {
        com.calvodex.sdpod.v3api.entity.Entity entityObj = instanceEntity.getAPIEntityObj();
        // Only the top-level request entity is handled; a request nested under a parent entity
        // returns false.
        if("request".equalsIgnoreCase(entityObj.getName()) && parentInstanceEntity == null) {
            if(RESOLUTION.equalsIgnoreCase(fieldName) && entityJSON.has(fieldName) && !entityJSON.isNull(fieldName)) {
                // Take the resolution attachments out of the resolution JSON and hand them over separately
                if(entityJSON.getJSONObject(fieldName).has(RESOLUTION_ATTACHMENTS) && !entityJSON.getJSONObject(RESOLUTION).getJSONArray(RESOLUTION_ATTACHMENTS).isEmpty()) {
                    // The attachments array is removed from the resolution JSON and handed to
                    // `handleAttachments`, so it is not sent as part of the request body.
                    handleAttachments((JSONArray) entityJSON.getJSONObject(RESOLUTION).remove(RESOLUTION_ATTACHMENTS));
                }
                // The HTML handler is only invoked for non-null resolution content
                if (entityJSON.getJSONObject(fieldName).has(RESOLUTION_CONTENT) && !entityJSON.getJSONObject(fieldName).isNull(RESOLUTION_CONTENT)) {
                    String resolutionContent = entityJSON.getJSONObject(fieldName).getString(RESOLUTION_CONTENT);
                    // The HTML content is processed for the request entity and written back in
                    // place of the original resolution content.
                    resolutionContent = handleHTMLField(InstanceBREntityMetaDataHolder.InstanceEntity.getEntity(entityObj.getName()), resolutionContent, apiURLPath);
                    entityJSON.getJSONObject(fieldName).put(RESOLUTION_CONTENT,resolutionContent);
                }
                // Updating submitted user ID
                if (entityJSON.getJSONObject(fieldName).has("submitted_by") && !entityJSON.getJSONObject(fieldName).isNull("submitted_by")){
                    // The id is read outside the try, so a missing id throws instead of being
                    // logged.
                    Long submittedUserID = entityJSON.getJSONObject(fieldName).getJSONObject("submitted_by").getLong("id");
                    try {
                        if (entityJSON.getJSONObject(fieldName).getJSONObject("submitted_by").has("is_system_user_submitted")) {
                            // A submitter marked as the source system user is replaced by the
                            // target instance's system user id rather than being translated
                            // through the orguser mapping.
                            entityJSON.getJSONObject(fieldName).put("submitted_by", new JSONObject().put("id", MDHUsers.getInstance().getSystemUser()));
                            entityJSON.getJSONObject(fieldName).getJSONObject("submitted_by").remove("is_system_user_submitted");
                        } else {
                            Long newSubmittedUserID = getTargetEntityIdForSourceEntityId(InstanceBREntityMetaDataHolder.InstanceEntity.getEntity("orguser"), submittedUserID);
                            entityJSON.getJSONObject(fieldName).put("submitted_by", new JSONObject().put("id", newSubmittedUserID));
                        }
                    } catch (Exception e) {
                        // A failure is only logged, and restore of the request continues with
                        // submitted_by possibly unchanged.
                        LOGGER.log(Level.INFO, " !!! failed to update system user " + e.getMessage());
                    }
                }
                // True is returned only for resolution and for closure info that contains a
                // closure code. The technician and on-hold branches, and closure info without a
                // code, fall through to false.
                return Boolean.TRUE;
            } else if (CLOSER_INFO.equalsIgnoreCase(fieldName) && entityJSON.has(fieldName) && !entityJSON.isNull(fieldName)) {
                // Linking original closure code
                if(entityJSON.getJSONObject(fieldName).has(CLOSER_CODE) && !entityJSON.getJSONObject(fieldName).isNull(CLOSER_CODE)) {
                    JSONObject closerCodeJSON = entityJSON.getJSONObject(fieldName).getJSONObject(CLOSER_CODE);
                    // The closure code name is dropped so that only the remapped id identifies the
                    // target closure code.
                    closerCodeJSON.remove(NAME);
                    Long newCloserCodeID = getTargetEntityIdForSourceEntityId(InstanceBREntityMetaDataHolder.InstanceEntity.getEntity(REQUEST_CLOSER_CODE),closerCodeJSON.getLong("id"));
                    closerCodeJSON.put("id", newCloserCodeID);
                    return Boolean.TRUE;
                }
            } else if("technician".equalsIgnoreCase(fieldName) && entityJSON.has(fieldName) && !entityJSON.isNull(fieldName)) {
                Long techID = entityJSON.getJSONObject(fieldName).getLong("id");
                Long newTechID = getTargetEntityIdForSourceEntityId(InstanceBREntityMetaDataHolder.InstanceEntity.getEntity("orguser"), techID);
                // A mapped user who is not a portal technician is first converted to a technician
                // through an update with the change_as_technician operation, with validation and
                // authorization skipped.
                if (!MDHUsers.getInstance().isPortalTechnician(newTechID)) {
                    try {
                        JSONObject updateTechJson = new JSONObject().put("technician", new JSONObject().put("id", newTechID));
                        InternalAPICallDetail.InternalAPICallResult techUpdateApiCallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(com.calvodex.sdpod.v3api.entity.Entity.getByName("user"), newTechID, updateTechJson)
                                .setUserId(MDHThreadLocal.getUserId())
                                .setConvenienceOperation("change_as_technician")
                                .setSkipBasicValidation(Boolean.TRUE)
                                .setSkipAuthorization(Boolean.TRUE)
                                .setSkipSecurityValidation(Boolean.TRUE)
                                .buildAndInvoke();
                        if(techUpdateApiCallResult.isAPICallSuccessfull()) {
                            // The id list is created on the first successful conversion and
                            // appended to afterwards. Failed conversions are not recorded, so they
                            // are not reverted later.
                            if(!this.getSpecialHandlingObject().containsKey(TECH_TO_USER_CONVERSION_IDS)) {
                                List<Long> userIDList = new ArrayList<>();
                                userIDList.add(newTechID);
                                this.getSpecialHandlingObject().put(TECH_TO_USER_CONVERSION_IDS, userIDList);
                            } else {
                                ((List<Long>)this.getSpecialHandlingObject().get(TECH_TO_USER_CONVERSION_IDS)).add(newTechID);
                            }
                        } else {
                            LOGGER.log(Level.INFO, " !!! Non-Login/Inactive tech update failure !!! " + techUpdateApiCallResult.getResultJSON());
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.INFO, " !!! Non-Login/Inactive tech update failure !!! " + e.getMessage(), e);
                    }
                }
            } else if ("onhold_scheduler".equalsIgnoreCase(fieldName) && entityJSON.optJSONObject("onhold_scheduler") != null && !entityJSON.optJSONObject("onhold_scheduler").isEmpty()) {
                JSONObject onholdSchedulerJSON = entityJSON.getJSONObject("onhold_scheduler");
                Long oldUserID = onholdSchedulerJSON.getJSONObject("held_by").getLong("id");
                Long newUserID = getTargetEntityIdForSourceEntityId(InstanceBREntityMetaDataHolder.InstanceEntity.getEntity("orguser"), oldUserID);
                onholdSchedulerJSON.getJSONObject("held_by").put("id", newUserID);

                Long oldStatusID = onholdSchedulerJSON.getJSONObject("change_to_status").getLong("id");
                Long newStatusID = getTargetEntityIdForSourceEntityId(InstanceBREntityMetaDataHolder.InstanceEntity.getEntity("status"), oldStatusID);
                onholdSchedulerJSON.getJSONObject("change_to_status").put("id", newStatusID);
            }
        }
        return Boolean.FALSE;
    }

    /**
     *
     * When the requester is the system user, marks the work order transient object
     * so that the system user of the target portal is set as requester.
     *
     * @param addAPICallBuilder the add api call builder.
     * @param sourceInstanceEntityId the source instance entity id.
     * @param restoreJSON the restore json.
     * @param apiURL the api url.
     * @throws Exception
     */
    @Override
    protected void preInvokeForAPIAdd(InternalAPICallDetail.CRUDAPICallBuilder addAPICallBuilder, Long sourceInstanceEntityId, JSONObject restoreJSON, String apiURL) throws Exception {
        // Compares the target's system user id with the requester id in the restore JSON. The
        // restore JSON must contain a requester object with an id.
        if(MDHUsers.getInstance().getSystemUser().longValue() == restoreJSON.getJSONObject("requester").getLong("id")) {
            com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject transientObject = new com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject();
            transientObject.setIsInternalAPICall(Boolean.TRUE);
            transientObject.setIsSystemUserAsRequester(Boolean.TRUE);
            HashMap<Object, Object> transientMap = new HashMap<>();
            // The flags are passed under this key so that `checkAndFillRefEntityIDs` can find them
            // on the work order transient object during the add.
            transientMap.put("WORKORDER_TRANSIENT_OBJECT", transientObject);
            addAPICallBuilder.setTransientObj(transientMap);
        }
    }

    @Override
    protected void postInvokeForEntityWithSubEntitiesAdded(InstanceBREntityMetaDataHolder.InstanceEntity instanceEntity, Long sourceEntityID, Long targetInstanceEntityId, JSONObject restoreJSONObject) throws Exception {
        // is_trashed defaults to false, so a request without the flag stays active.
        if(restoreJSONObject.optBoolean("is_trashed", false)) {
            // The request is trashed after it and its sub-entities have been added, using a DELETE
            // convenience operation named move_to_trash. A failure is only logged.
            APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation("request", new Long[]{targetInstanceEntityId}, null, EntityOperation.DELETE, null, MDHThreadLocal.getUserId(), Boolean.TRUE, Boolean.TRUE, "move_to_trash", null, Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE);
            if(!SDPAPIUtil.isAPICallSuccessfull(apiReq)) {
                LOGGER.log(Level.INFO, " !!! Request deletion failed source entity ID :: " + sourceEntityID + " :: target entity id :: " + targetInstanceEntityId + " :: API rseponse :: " + apiReq.result.getResultJSON(EntityOperation.DELETE));
            }
        }
    }

    @Override
    protected void afterEntityRestore() {
        if(this.getSpecialHandlingObject().containsKey(TECH_TO_USER_CONVERSION_IDS)) {
            List<Long> userIDs = (List<Long>) this.getSpecialHandlingObject().get(TECH_TO_USER_CONVERSION_IDS);
            try {
                // All collected users are converted back with a single change_as_user update. The
                // outcome is logged either way, and exceptions are printed instead of rethrown.
                APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation("user", userIDs.toArray(new Long[0]), null, EntityOperation.UPDATE, null, MDHThreadLocal.getUserId(), Boolean.TRUE, Boolean.TRUE, "change_as_user", null, Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE);
                if (!SDPAPIUtil.isAPICallSuccessfull(apiReq)) {
                    LOGGER.log(Level.INFO, " !!! Login enabled technician to user conversion failed !!! " + apiReq.result.getResultJSON(EntityOperation.UPDATE));
                } else {
                    LOGGER.log(Level.INFO, " !!! Login enabled technician to user conversion successful !!! " + apiReq.result.getResultJSON(EntityOperation.UPDATE));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Check the beans fields are filled with reference entity id wherever necessary
     *
     * @param oldBean    old bean for update cases. null for add cases
     * @param newBean    the new bean for both add/update.
     * @param apiRequest the api request object.
     * @throws Exception if any exception occurs.
     */
    @SuppressWarnings("RedundantThrows")
    public static void checkAndFillRefEntityIDs(com.calvodex.sdpod.v3api.bean.EntityBeanObject oldBean, com.calvodex.sdpod.v3api.bean.EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        // Both flags must be set, which happens when `preInvokeForAPIAdd` built the transient
        // object for an internal add whose requester was the system user.
        com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject woTransObj = com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        if (woTransObj.getIsSystemUserAsRequester() && woTransObj.getIsInternalAPICall()) {  //means system user should be proceeded
            // The new bean is cast to WorkOrder, so this applies only to request beans.
            com.calvodex.sdpod.v3api.bean.WorkOrder newWorkOrderBean = (com.calvodex.sdpod.v3api.bean.WorkOrder) newBean;
            newWorkOrderBean.setRequesterID(ServiceDeskUtil.getInstance().getSystemUser());
        }
    }
}
