/*
 * Carries out request-level convenience operations of the v3 API, such as status changes,
 * assignment, resolutions, links, merges, tags, moves, reopening and approvals. Most operations
 * build a fresh WorkOrder bean that holds only the fields the operation changes, then send it
 * through an internal UPDATE call. getTransientObject packs a WorkOrderTransientObject, tagged
 * with the current WOConvenienceOperations value, and a WorkFlowTransientObject into a map that
 * travels with those calls. Results come back as EntityMessages on the nested call's APIRequest.
 * Many operations inspect those messages and forward either the nested failures or their own
 * localized success text, wrapped in an EntityOrRelationshipResponse inside an APIResult.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.NotificationHandler;
import com.calvodex.sdpod.v3api.handlerimpl.WorkOrderHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;
import com.calvodex.sdpod.v3api.utils.ReminderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.util.RequestFlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.notification.realtimenotification.NotificationConfig;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.calvodex.servicedesk.utils.TechnicianTimerUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.handler.RequestMLAHandler;
import com.calvodex.servicedesk.workorder.approval.util.RequestDetailsBean;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.approval.validator.RequestMLAValidator;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both fields are static, so instances carry no per-request state and every call gets its inputs
 * from the APIRequest it is passed.
 */
public class WOConvenienceOpUtil {
    /**
     * Lazily created shared instance. It is only assigned inside the synchronized getInstance, so
     * it is created at most once.
     */
    private static WOConvenienceOpUtil woConvenienceOpUtil = null;
    private static Logger logger = Logger.getLogger(WOConvenienceOpUtil.class.getName());

    /**
     * Synchronized so that two threads making the first call at the same moment cannot each create
     * and return a separate instance.
     */
    public static synchronized WOConvenienceOpUtil getInstance() throws Exception {
        if (woConvenienceOpUtil == null) {
            woConvenienceOpUtil = new WOConvenienceOpUtil();
        }
        return woConvenienceOpUtil;
    }

    /**
     * Builds the transient map that the nested API calls receive. Callers read the two objects
     * back by the keys "WORKORDER_TRANSIENT_OBJECT" and "WORKFLOW_TRANSIENT_OBJECT", so those
     * strings must stay the same on both sides. Each call derives new objects from the given
     * request.
     */
    private HashMap getTransientObject(APIRequest apiRequest, WOConvenienceOperations operationFrom) throws Exception {
        HashMap transientMap = new HashMap();
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        // Tags the transient object with the operation that started the update, so the nested
        // update can see which convenience operation it is running for.
        woTransObj.setCurrentConvenienceOperation(operationFrom);
        transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
        WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
        transientMap.put("WORKFLOW_TRANSIENT_OBJECT", workFlowTransientObject);
        return transientMap;
    }

    /**
     * Close Request API operation
     * @param apiRequest
     * @return
     */
    public APIResult closeRequest(APIRequest apiRequest) {
        // em collects this method's own success or failure messages. The finally block decides
        // whether em or the nested call's messages reach the client.
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("close_request");
        try {
            Long woID = apiRequest.entityId;
            // An already closed request is rejected with 4001 before any bean is built or any
            // update is attempted.
            if (WorkOrderAPIUtil.getInstance().isRequestClosed(woID)) {
                throw new SDPAPIException("api.closed.alreadyclosed", 4001);
            }

            // The target status is resolved by its name "Closed" rather than by a fixed id.
            Long closedStatus = HdServiceDeskUtil.getInstance().getStatusID("Closed");
            WorkOrder currentBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();

            // A fresh bean is used so that only the id, the new status and the optional keys
            // copied below are sent to the update. Any other keys in the input are not forwarded.
            WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
            woBean.setId(woID);
            woBean.setStatusID(closedStatus);
            // Each optional key is copied only when the caller sent it, so absent keys stay absent
            // in the update rather than being set to null.
            if (currentBean.has("closure_info")) {
                woBean.put("closure_info", currentBean.get("closure_info"));
            }
            if (currentBean.has("is_fcr")) {
                woBean.setIsFCR(currentBean.getIsFCR());
            }
            if (currentBean.has("status_change_comments")) {
                woBean.put("status_change_comments", currentBean.get("status_change_comments"));
            }
            if (currentBean.has("update_reason")){
                woBean.put("update_reason", currentBean.get("update_reason"));
            }
            /* Start - Handle requester closing request flow. Only allowed keys should be there for requester */
            if("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(apiRequest.userId))){
                // Requesters may close only with the keys on this allowed list. The check runs
                // against the full input bean, not the trimmed woBean, so any extra key sent by a
                // requester fails the whole call with 4001.
                ArrayList<String> permissibleKeys= WorkOrderAPIUtil.getAllowedKeysForRequesterClose();
                if (WorkOrderAuthorizationUtil.getInstance().checkForExtraKeys(currentBean, permissibleKeys)) {
                    throw new SDPAPIException("api.extrakey.message", 4001);
                }
            }            
            /* End - Handle requester closing request flow */
            
            HashMap transientMap = getTransientObject(apiRequest, WOConvenienceOperations.CLOSE);
            // apiRequest is reassigned to the nested call's request, and the finally block reads
            // apiRequest.er. After this line it therefore sees the update's messages. If an
            // exception is thrown earlier, it sees the original request's messages. Authorization
            // skipping follows the incoming request's policy.
            apiRequest = SDPAPIUtil.invokeAPICall("request", woID, EntityOperation.UPDATE, woBean, null,
                    null, apiRequest.requestPolicy.skipAuthorization, apiRequest.userId, true, transientMap);
            // The success text is added as soon as the call returns. The finally block drops it if
            // any nested message did not end in SUCCESS.
            em.addLocalizedSuccessMessage("sdp.requests.viewrequest.closesuccessmsg");
        }
        catch(Exception ex) {
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        finally {
            // If any nested message has a final status other than SUCCESS, all nested messages are
            // forwarded and em is discarded. For example, nested statuses [SUCCESS, FAILED]
            // forward both messages. With no nested messages, em is sent, carrying either the
            // success text or the caught failure.
            if (apiRequest.er.getMessages()!= null) {
                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();
                for(EntityMessages msg: msgs){
                    if(MessageType.SUCCESS != msg.getFinalStatus()){
                        hasFailure = true;
                    }
                }
                if (hasFailure)
                    response.addMessages(apiRequest.er.getMessages());
                else
                    response.addMessages(em);
            }
            else
                response.addMessages(em);
        }
        return new APIResult(response);
    }

    /**
     * Assign Technician API operation
     * @param apiReq
     * @return
     */
    public APIResult assignRequest(APIRequest apiReq) throws Exception {
        // Holds the nested call's request for the current item. It is reset at the start of each
        // pass so that the finally block never reports the previous item's outcome.
        APIRequest apiRequest=null;
        boolean isBulk =  apiReq.isBulkOperation();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("assign_request",isBulk);
        // In bulk mode, position i in the ids array must line up with position i in the input bean
        // array read below. A single call uses the path entity id.
        Long[] woIds=isBulk?apiReq.inputData.getEntityIDs():new Long[]{apiReq.entityId};
        // Built once from the incoming request. Single calls use it directly, and bulk calls clone
        // its work-order part for each item.
        HashMap parentTransientMap = getTransientObject(apiReq,WOConvenienceOperations.ASSIGN);
        WorkOrderTransientObject workOrderTransientObject = (WorkOrderTransientObject) parentTransientMap.get("WORKORDER_TRANSIENT_OBJECT");
        HashMap transientMap=null;
        for (int i =0;i< woIds.length;i++) {
            EntityMessages em = new EntityMessages();
            apiRequest = null;
            WorkOrder currentBean = null;
            try {
                Long woID = woIds[i];
                if(isBulk){
                    currentBean=(WorkOrder) apiReq.inputData.getBeanObjectArrayInInput()[i];
                }else{
                    currentBean = (WorkOrder) apiReq.inputData.getCurrentBeanObject();
                }
                /* Start - Handle assigning and extra key in the input JSON*/
                if(!currentBean.has("technician") && !currentBean.has("group")){
                    // A body with neither technician nor group gets a key-not-found failure and no
                    // update. apiRequest stays null, so the finally block adds nothing more for
                    // this item.
                    em.addLocalizedMesasge(MessageType.FAILED, "sdp.api.errormessage.inputdata.entitykeynotfound");
                    response.addMessages(em);
                }
                else{
                    // Only technician and group are copied into the update bean. Other input keys
                    // for the item are ignored.
                    WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                    woBean.setId(woID);
                    if (currentBean.has("technician")) {
                        woBean.put("technician", currentBean.get("technician"));
                    }
                    if (currentBean.has("group")) {
                        woBean.put("group", currentBean.get("group"));
                    }
                    transientMap = parentTransientMap;

                    // Each bulk item gets its own cloned WorkOrderTransientObject and a new
                    // WorkFlowTransientObject, so state set during one item's update cannot carry
                    // into the next. The template mandatory-field rule for list view is also
                    // skipped for bulk items.
                    if(isBulk){
                        transientMap = new HashMap();
                        WorkOrderTransientObject clonedWoTransientObject = (WorkOrderTransientObject) workOrderTransientObject.clone();
                        transientMap.put("WORKORDER_TRANSIENT_OBJECT",clonedWoTransientObject);
                        transientMap.put("WORKFLOW_TRANSIENT_OBJECT",new WorkFlowTransientObject());
                        ((WorkOrderTransientObject) transientMap.get("WORKORDER_TRANSIENT_OBJECT")).setSkipTemplateMandatoryForListView(true);
                    }

                    // The skipAuthorization argument is fixed to false, so the update is
                    // authorized for apiReq.userId whatever the incoming request's policy says.
                    apiRequest = SDPAPIUtil.invokeAPICall("request", woID, EntityOperation.UPDATE, woBean, null,
                            null, false, apiReq.userId, true, transientMap);
                }
            }
            catch(Exception ex) {
                // The exception's failure is added to the response here. apiRequest is still null
                // when invokeAPICall throws, so the finally block does not report this item again.
                ex.printStackTrace();
                em.addFailure(ex);
                logger.log(Level.SEVERE, ex.getMessage(), ex);
                response.addMessages(em);
            }
            finally {

                // Each nested message that ended in SUCCESS adds the assign success text to em and
                // adds em to the response. When none succeeded, the nested messages are forwarded
                // unchanged, so the client sees the real reason the update failed.
                boolean responseAdded = false;
                if (apiRequest != null && apiRequest.er.getMessages() != null) {
                    List<EntityMessages> responseMsgs = apiRequest.er.getMessages();
                    for(EntityMessages msg : responseMsgs){
                        if(MessageType.SUCCESS == msg.getFinalStatus()){
                            em.addLocalizedSuccessMessage("sdp.common.assign.success");
                            response.addMessages(em);
                            responseAdded = true;
                        }
                    }
                    if(!responseAdded){
                        response.addMessages(apiRequest.er.getMessages());
                    }
                }
            }
        }
        return new APIResult(response);
    }

    /**
     * PickUp Request API Operation
     * @param apiReq
     * @return
     */
    public APIResult pickUpRequest(APIRequest apiReq) throws Exception {
        APIRequest apiRequest =null;
        boolean isBulk =  apiReq.isBulkOperation();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("pickup_request",isBulk);
        // Bulk pick-up takes its ids from the input entity ids. Unlike assign, no per-item input
        // bean is read, because the only value set is the caller's id.
        Long[] woIds=isBulk?apiReq.inputData.getEntityIDs():new Long[]{apiReq.entityId};
        HashMap parentTransientMap = getTransientObject(apiReq,WOConvenienceOperations.PICKUP);
        WorkOrderTransientObject workOrderTransientObject = (WorkOrderTransientObject) parentTransientMap.get("WORKORDER_TRANSIENT_OBJECT");
        HashMap transientMap=null;
        for (int i =0;i< woIds.length;i++) {
            EntityMessages em = new EntityMessages();
            apiRequest = null;
            try {
                Long woID = woIds[i];
                WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                woBean.setId(woID);
                // Picking up means making the calling user the technician. apiReq.userId is the
                // value written.
                woBean.setTechnicianID(apiReq.userId);

                transientMap = parentTransientMap;

                // Bulk items get their own cloned transient objects, for the same isolation reason
                // as in assignRequest.
                if(isBulk){
                    transientMap = new HashMap();
                    WorkOrderTransientObject clonedWoTransientObject = (WorkOrderTransientObject) workOrderTransientObject.clone();
                    transientMap.put("WORKORDER_TRANSIENT_OBJECT",clonedWoTransientObject);
                    transientMap.put("WORKFLOW_TRANSIENT_OBJECT",new WorkFlowTransientObject());
                    ((WorkOrderTransientObject) transientMap.get("WORKORDER_TRANSIENT_OBJECT")).setSkipTemplateMandatoryForListView(true);
                }
                // The update runs with authorization enforced for the calling user.
                apiRequest = SDPAPIUtil.invokeAPICall("request", woID, EntityOperation.UPDATE, woBean, null,
                        null, false, apiReq.userId, true, transientMap);
            }
            catch(Exception ex) {
                ex.printStackTrace();
                em.addFailure(ex);
                logger.log(Level.SEVERE, ex.getMessage(), ex);
                response.addMessages(em);
            }
            finally {
                // This reports the outcome the same way as assignRequest. Success adds the pick-up
                // text, and otherwise the nested messages are forwarded.
                boolean responseAdded = false;
                if (apiRequest != null && apiRequest.er.getMessages() != null) {
                    List<EntityMessages> responseMsgs = apiRequest.er.getMessages();
                    for(EntityMessages msg : responseMsgs){
                        if(MessageType.SUCCESS == msg.getFinalStatus()){
                            em.addLocalizedSuccessMessage("sdp.requests.viewrequest.pickupsuccessmsg");
                            response.addMessages(em);
                            responseAdded = true;
                        }
                    }
                    if(!responseAdded){
                        response.addMessages(apiRequest.er.getMessages());
                    }
                }
            }
        }
        return new APIResult(response);
    }

    /**
     * Add Resolution API Operation
     * @param apiRequest
     * @return
     */
    public APIResult addResolution(APIRequest apiRequest) {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("resolution");

        // Set to false by the inner validation block. When false, the update is skipped and
        // control falls through to return em with its key-not-found failure.
        Boolean validInput=true;
        Boolean add_to_linked_requests=false;
        JSONArray solutionIds=new JSONArray();
        try {
            // Every shape check throws a bare Exception, so any missing piece becomes the same
            // key-not-found message rather than a specific error. That includes a null input, an
            // empty JSON body, a missing or non-object resolution, and a missing content.
            try {
                if (apiRequest.inputData == null || apiRequest.inputData.getInputJSON() == null
                        || apiRequest.inputData.getInputJSON().length() == 0) {
                    throw new Exception();
                }
                JSONObject inputData=apiRequest.inputData.getInputJSON();
                // optJSONObject returns null for a non-object value, so a resolution sent as a
                // plain string is rejected the same way as a missing one.
                if (!inputData.has("resolution") || inputData.optJSONObject("resolution") == null) {
                    throw new Exception();
                }
                JSONObject resolutionData=inputData.optJSONObject("resolution");

                // Only the presence of content is required. optString below turns a non-string
                // value into its string form.
                if(resolutionData!= null && !resolutionData.has("content")){
                    throw new Exception();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                em.addLocalizedMesasge(MessageType.FAILED, "sdp.api.errormessage.inputdata.entitykeynotfound");
                validInput=false;
            }
            if(validInput){
                JSONObject inputData=apiRequest.inputData.getInputJSON();
                JSONObject resolutionData = (JSONObject) inputData.get("resolution");

                Long requestId=apiRequest.entityId;
                // The request's current status id is read from WorkOrderStates because
                // validateSolutionIds takes it along with the solutions already associated.
                Long statusId=(Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates","STATUSID", requestId,"WORKORDERID");
                DataObject associatedSolutionDO =WorkOrderAPIUtil.getInstance().getAssociatedSolutionsDO(requestId);

                WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));

                // add_to_linked_requests is set only when sent. optBoolean yields false for a
                // value that is not a boolean.
                if(resolutionData.has("add_to_linked_requests")){
                    add_to_linked_requests = resolutionData.optBoolean("add_to_linked_requests");
                    woBean.setAddToLinkedRequests(add_to_linked_requests);
                }
                // The solution id array is passed through removeDuplicatesFromArray and then
                // validated against the associated solutions and status before it is placed on the
                // bean.
                if(resolutionData.has("associated_solution_ids")){
                    solutionIds=resolutionData.getJSONArray("associated_solution_ids");
                    WorkOrderAPIUtil.getInstance().removeDuplicatesFromArray(solutionIds);
                    WorkOrderValidationUtil.getInstance().validateSolutionIds(solutionIds,associatedSolutionDO,statusId);
                    woBean.setAssociatedSolutionIds(solutionIds);
                }
                String content =resolutionData.optString("content");
                woBean.setId(requestId);
                woBean.setResolutionContent(content);
                if(resolutionData.has("resolution_attachments")){
                    woBean.setResolutionAttachments(resolutionData.optJSONArray("resolution_attachments"));
                }
                HashMap transientMap = getTransientObject(apiRequest,WOConvenienceOperations.RESOLUTIONS);
                // The update goes through invokeUpdateAPI with a path built from the id, for
                // example "/requests/42" for id 42. It runs under the caller's user id and the
                // incoming skipAuthorization policy.
                APIRequest newRequest = SDPAPIUtil.invokeUpdateAPI("request", woBean.getId(), "/requests/" +woBean.getId(), woBean, apiRequest.userId,
                        apiRequest.requestPolicy.skipAuthorization, true, true, false, transientMap,false, false);

                // Success is judged from the nested messages. Any SUCCESS adds the resolution
                // success text, and otherwise the nested messages are forwarded. If the nested
                // request has no messages, er is returned with none.
                boolean isSuccess = false;
                if (newRequest.er.getMessages()!= null) {
                    List<EntityMessages> responseMsgs = newRequest.er.getMessages();
                    for(EntityMessages msg : responseMsgs){
                        if(MessageType.SUCCESS == msg.getFinalStatus()){
                            em.addLocalizedSuccessMessage("sdp.requests.viewrequest.resolutionsuccessmsg");
                            er.addMessages(em);
                            isSuccess=true;
                        }
                    }
                    if(!isSuccess)
                        er.addMessages(newRequest.er.getMessages());
                }
                // The valid path returns here, so em is not added a second time by the
                // fall-through below.
                return new APIResult(er);
            }
        }
        catch(Exception ex) {
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        // Reached on invalid input or after an exception in the valid path. em then holds the
        // key-not-found or failure message.
        er.addMessages(em);
        return new APIResult(er);
    }

    /**
     * Get Resolution API Operation
     * @param apiRequest
     * @return
     */
    public APIResult getResolution(APIRequest apiRequest) {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("resolution");
        try {
            HashMap transientMap = getTransientObject(apiRequest,WOConvenienceOperations.RESOLUTIONS);
            // Reads the full request through a nested GET with authorization enforced for the
            // caller. The resolution is then taken from the returned bean.
            APIRequest newRequest = SDPAPIUtil.invokeAPICall("request", apiRequest.entityId, EntityOperation.GET, null, null,
                    null, false, apiRequest.userId, true, transientMap);
            // removeInternalFields is applied to the nested result, using the original request's
            // entity, before the bean is read.
            newRequest.result.removeInternalFields(apiRequest.entity);
            WorkOrder woBean=(WorkOrder)newRequest.er.getData();
            if (woBean!= null) {
                // When a resolution exists, that object itself becomes the data. When it is
                // absent, the data is the wrapper {"resolution": null}, so the two cases differ in
                // shape.
                JSONObject resolutionData = woBean.optJSONObject("resolution");
                if (resolutionData == null) {
                    resolutionData = new JSONObject();
                    resolutionData.put("resolution", JSONObject.NULL);
                }
                er.setData(resolutionData);
                er.addMessages(em);
            }
            else {
                // A null bean means the GET did not produce data, so its messages are forwarded in
                // place of data.
                er.addMessages(newRequest.er.getMessages());
            }
        }
        catch(Exception ex) {
            em.addFailure(ex);
            er.addMessages(em);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return new APIResult(er);
    }

    /**
     * Get all Linked Requests of Request API Operation
     * @param apiRequest
     * @return
     */
    public APIResult getAllLinkedRequests(APIRequest apiRequest) {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("link_requests");
        try {
            // No extra filter is applied, and the cap of 250 only stops further page fetches, so
            // slightly more rows can be returned (see getLinkedRequestsArray).
            er.setData(getLinkedRequestsArray(apiRequest.entityId, null, 250));
            er.addMessages(em);
        }
        catch(Exception ex) {
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return new APIResult(er);
    }

    /**
     * Pages through the request list API for requests whose link target is entityId, 100 rows per
     * page, and wraps each row as {"comments", "linked_request"}. An optional rule is added as an
     * AND child of the base search. Paging stops when the list reports no more rows, or when the
     * next start index passes maxCount.
     */
    public JSONObject[] getLinkedRequestsArray(Long entityId, JSONObject rule, Integer maxCount) throws Exception {
        logger.log(Level.FINE, "Inside getLinkedRequestsArray method");
        // Requests the entity's partial fields plus the two link fields. The link comment is read
        // from the row and linked_to_request is stripped before output.
        List<Field> partialFields = EntityFields.getPartialFields(Entity.getByName("request"));
        List<JSONObject> outputList = new ArrayList<>();
        JSONArray fieldsReq = new JSONArray();
        boolean hasMore = false;

        for (Field field : partialFields) {
            fieldsReq.put(field.getName());
        }
        fieldsReq.put("linked_to_request.request");
        fieldsReq.put("linked_to_request.link_comments");

        JSONObject listInfo = new JSONObject();
        JSONObject searchRule = new JSONObject();
        searchRule.put("field", "linked_to_request.request.id");
        searchRule.put("values", entityId);
        searchRule.put("condition", "eq");

        // The caller's rule object is changed in place to carry logical_operator "and" before it
        // is nested under the base condition.
        if(rule != null){
            JSONArray searchChildren = new JSONArray();
            rule.put("logical_operator", "and");
            searchChildren.put(rule);
            searchRule.put("children", searchChildren);
        }
        // No start_index is set for the first page, so the first call uses the list API's default
        // start.
        listInfo.put("row_count", 100);
        listInfo.put("search_criteria", searchRule);
        listInfo.put("fields_required", fieldsReq);
        do{
            APIRequest newRequest = SDPAPIUtil.invokeListAPICall("request", listInfo, null, null, true, true);
            // A null data value is treated as an empty page, so the loop still reads list_info and
            // ends normally.
            JSONObject[] result=newRequest.er.getData() != null ? (JSONObject[])newRequest.er.getData() : new JSONObject[0];
            hasMore=newRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info").optBoolean("has_more_rows");

            // The next page starts at the returned start_index plus row_count. For example, a
            // reply with start_index 1 and row_count 100 makes the next request start at 101.
            int startindex = newRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info").optInt("start_index");
            int rowCount = newRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info").optInt("row_count");
            for (int i = 0; i < result.length; i++) {
                WorkOrder woBean = (WorkOrder)result[i];
                JSONObject output=new JSONObject();
                // A missing link comment is sent as JSON null, so every wrapper has a comments
                // key.
                String linkComments = woBean.getLinkComment();
                if(linkComments != null){
                    output.put("comments", linkComments);
                }
                else{
                    output.put("comments", JSONObject.NULL);
                }
                // The link data is removed from the bean because its comment has already been
                // lifted into the wrapper.
                woBean.remove("linked_to_request");
                output.put("linked_request", woBean);
                outputList.add(output);
            }
            startindex=startindex + rowCount;
            listInfo.put("start_index",startindex);
            // The cap is checked only after a page has been added. With maxCount 250 and pages
            // starting at 1, 101 and 201, the third page still loads and the next start of 301
            // ends the loop, so up to 300 rows can be returned.
            if(maxCount != null && startindex > maxCount){
                hasMore=false;
            }
        } while(hasMore);

        return outputList.toArray(new JSONObject[outputList.size()]);
    }

    /**
     * Unlink Requests from Request API Operation
     * @param apiRequest
     * @return
     */
    public APIResult unlinkRequests(APIRequest apiRequest) {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("unlink_requests");
        try {
            Boolean failed = false;
            ArrayList<Long> linkedIDs=null;
            // A missing body is rejected with 4001 before the link list is read.
            if (apiRequest.inputData == null || apiRequest.inputData.getInputJSON() == null) {
                throw new SDPAPIException(4001);
            }
            // Each element must carry linked_request with an id. optLong yields 0 when the id is
            // absent.
            JSONArray requestArray = apiRequest.inputData.getInputJSON().optJSONArray("link_requests");

            ArrayList<Long> requestIDs = new ArrayList<Long>();
            for(int i=0; i < requestArray.length(); i++){
                JSONObject request = (JSONObject) requestArray.optJSONObject(i);
                JSONObject requestData = request.optJSONObject("linked_request");
                requestIDs.add(requestData.optLong("id"));
            }

            // Limits the linked-request lookup to the ids the caller named, matched with the is
            // condition.
            JSONObject searchRule = new JSONObject();
            searchRule.put("field", "id");
            searchRule.put("values", requestIDs.toArray());
            searchRule.put("condition", "is");

            // The unlink goes ahead only when every named id is found among this request's links.
            // An unlinked id, or a repeated id, fails the check. For example, ids [7, 7] find one
            // row, and 1 ≠ 2 gives linknotfound with nothing removed.
            JSONObject[] linkedRequests = getLinkedRequestsArray(apiRequest.entityId, searchRule, requestIDs.size());
            if(requestIDs.size() != linkedRequests.length){
                em.addLocalizedMesasge(MessageType.FAILED, "sdp.api.request.unlink.linknotfound");
                failed=true;
            }
            linkedIDs=requestIDs;
            if (!failed) {
                // Links are removed on behalf of the user in APIContext, not apiRequest.userId.
                WorkOrderUtil.getInstance().removeRequestLink(apiRequest.entityId, linkedIDs, APIContext.getLoggedInUserId());
                em.addLocalizedSuccessMessage("sdp.requests.actions.linkrequest.remove.success");
            }
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception while delinking the requests for workorder: {0}", apiRequest.entityId);
            ex.printStackTrace();
            em.addFailure(ex);
        }
        finally {
            er.addMessages(em);
        }
        return new APIResult(er);
    }

    /**
     * Link Requests API Operation
     * @param apiRequest
     * @return
     */
    public APIResult linkRequests(APIRequest apiRequest) {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("link_requests");
        try {
            // Returns only the ids that the list API could return for this caller. The call throws
            // before any link is made if the input names the request itself, or names ids that
            // cannot be listed.
            ArrayList<Long> woIDs = validateLinkRequestInput(apiRequest);
            JSONObject inputJson = (JSONObject) apiRequest.inputData.getInputJSON();

            // Builds an id-to-comment map from the same link_requests entries, to be stored
            // alongside the new links.
            JSONObject commentsJson = getEntityCommentsJson(inputJson, WOConvenienceOperations.LINK_REQUESTS);

            Long[] woIdlist = woIDs.toArray(new Long[0]);
            // The parent is linked to all validated ids in one call, with the comment map passed
            // as the last argument.
            WorkOrderUtil.getInstance().linkRequests(apiRequest.entityId, woIdlist, apiRequest.userId,null,commentsJson);
            em.addLocalizedSuccessMessage("sdp.request.listview.link");
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception while linking requests to workorder: {0}", apiRequest.entityId);
            ex.printStackTrace();
            em.addFailure(ex);
        }
        finally {
            er.addMessages(em);
        }
        return new APIResult(er);
    }

    /**
     * Validates link input by re-listing the named ids through the request list API. Ids the list
     * does not return cause a 4002 failure, and an empty result causes 4001.
     */
    private ArrayList<Long> validateLinkRequestInput(APIRequest apiRequest) throws Exception {
        JSONObject inputData = (JSONObject) apiRequest.inputData.getInputJSON();
        ArrayList<Long> validData = new ArrayList<Long>();
        JSONArray requestArray = inputData.optJSONArray("link_requests");

        ArrayList<Long> requestIDs = new ArrayList<Long>();
        JSONObject filter_by = new JSONObject();
        for(int i=0; i < requestArray.length(); i++){
            JSONObject request = (JSONObject) requestArray.optJSONObject(i);
            JSONObject requestData = request.optJSONObject("linked_request");
            requestIDs.add(requestData.optLong("id"));
            // filter_by is overwritten by each element, so the last element's value is the one
            // used. If that element has none, optJSONObject gives null.
            filter_by = request.optJSONObject("filter_by");
        }

        Long parentId = apiRequest.entityId;

        // A request cannot be linked to itself. This is checked before any list call.
        if(requestIDs.contains(parentId)){
            throw new SDPAPIException("sdp.api.request.link.input.samerequest",4001);
        }
        // MSP licenses add a further cross-check between the parent and the named requests before
        // listing.
        if(ServiceDeskUtil.isMSPLicense()){
            WorkOrderUtil.getInstance().validateLinkRequestsForMSP(parentId,requestIDs);
        }
        JSONObject searchRule =  new JSONObject();
        searchRule.put("field", "id");
        searchRule.put("values", requestIDs.toArray());
        searchRule.put("condition", "is");

        // With a null filter_by, org.json's put removes the key, so the list call then runs
        // without a filter.
        JSONObject listInfo = new JSONObject();
        listInfo.put("search_criteria", searchRule);
        // row_count equals the number of ids, so one page can hold every match.
        listInfo.put("row_count", requestIDs.size());
        JSONArray fieldsReq = new JSONArray();
        fieldsReq.put("id");
        listInfo.put("fields_required", fieldsReq);
        listInfo.put("filter_by", filter_by);

        APIRequest newRequest = SDPAPIUtil.invokeListAPICall("request", listInfo, null, null, false, true);
        JSONObject[] result=newRequest.er.getData() != null ? (JSONObject[])newRequest.er.getData() : new JSONObject[0];
        // Each returned id is removed from requestIDs. Whatever remains could not be listed and
        // fails with 4002. ArrayList.remove drops only one occurrence, so input ids [7, 7] leave
        // one 7 behind and also fail.
        for (int i = 0; i < result.length; i++) {
            WorkOrder woBean = (WorkOrder)result[i];
            validData.add(woBean.getWorkOrderID());
            requestIDs.remove(woBean.getWorkOrderID());
        }
        if (requestIDs.size() > 0) {
            throw new SDPAPIException("sdp.api.request.link.input.unauthorized",4002);
        }
        // Reached, for example, with an empty link_requests array: nothing is left over, but
        // nothing is valid either, so the call fails with 4001.
        if(validData.size() == 0){
            throw new SDPAPIException(4001);
        }
        return validData;
    }

    /**
     * Merge Requests Api Operation
     * @param apiRequest
     * @return
     */
    public APIResult mergeRequests(APIRequest apiRequest) {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("merge_requests");
        Long woID = apiRequest.entityId;
        JSONObject inputData = (JSONObject) apiRequest.inputData.getInputJSON();
        JSONArray requestArray = inputData.optJSONArray("merge_requests");
        ArrayList nonDependentReqIDs = new ArrayList();
        ArrayList<Long> woIDval = new ArrayList();
        try {
            // Each merge entry must carry a numeric id, because getLong throws otherwise. Naming
            // the request itself fails with 4001 before any dependency check.
            for (int i=0; i < requestArray.length(); i++){
                JSONObject request = (JSONObject) requestArray.getJSONObject(i);
                Long requestID = request.getLong("id");
                if(requestID.equals(woID)){
                    throw new SDPAPIException("sdp.api.request.merge.input.samerequest",4001);
                }
                woIDval.add(requestID);
            }
            Long [] woIDList = woIDval.toArray(new Long[woIDval.size()]);
            // If RequestDependencyUtil returns any ids for this parent and child set, the merge is
            // refused with 4001.
            nonDependentReqIDs = RequestDependencyUtil.getInstance().nonDependentReqIDs(woID,woIDList);
            if(!nonDependentReqIDs.isEmpty()){
                throw new SDPAPIException("sdp.api.request.merge.input.dependentrequest",4001);
            }
            // woList is the same list object as woIDval, so adding the parent id grows both.
            // woIDList was copied into an array beforehand, so it still excludes the parent.
            ArrayList woList = woIDval;
            woList.add(woID);
            // Validation sees the parent plus the children. The conversation merge then moves only
            // the children, from woIDList, into woID.
            WorkOrderUtil.getInstance().validateWOMerge(apiRequest,woList,woID);
            WorkOrderUtil.getInstance().mergeConversationToRequest(woID,woIDList,apiRequest.userId);
            em.addLocalizedSuccessMessage("sdp.request.listview.merge");
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while merging request {0} with {1}", new Object[]{apiRequest.entityId, requestArray});
            ex.printStackTrace();
            em.addFailure(ex);
        }
        finally {
            er.addMessages(em);
        }
        return new APIResult(er);
    }


    /**
     * Builds a map from entity id, as a string, to its comment, using the array under
     * convenienceOp.getURLString() and each entry's object under getJSONKeyString(). For example,
     * if those are "link_requests" and "linked_request", an entry
     * {"linked_request":{"id":12},"comments":"dup"} yields {"12":"dup"}.
     */
    public JSONObject getEntityCommentsJson(JSONObject inputData,WOConvenienceOperations convenienceOp ) throws Exception {

        JSONObject entityCommentJson = new JSONObject();

        JSONObject entityObj = new JSONObject();

        // org.json's getJSONArray throws when the key is missing or not an array, so the caller's
        // operation fails rather than linking without comments.
        JSONArray entityArray = inputData.getJSONArray(convenienceOp.getURLString());

        for(int i=0; i<entityArray.length();i++) {

            entityObj = entityArray.getJSONObject(i);

            // Empty entries are skipped. An entry without comments maps to the empty string
            // through optString, and a repeated id keeps the comment from its later entry.
            if (entityObj != null && !(entityObj.length() <= 0)) {

                JSONObject entityData = entityObj.getJSONObject(convenienceOp.getJSONKeyString());

                if (entityData != null) {

                    entityCommentJson.put(entityData.optString("id"),entityObj.optString("comments"));
                }
            }
        }

        return entityCommentJson;
    }
    /**
     * For each request id key, removes technician timer entries, moves the request to trash, and
     * trashes its reminders. Each id's messages object is taken from the map, or newly created,
     * and always put back. A failure records the trash-failure text and rethrows, so later ids are
     * not processed.
     */
    public void moveToTrash(Map<Long, Pair<EntityBeanObject,DataObject>> entityData, Map<Long, EntityMessages> entitymesages) throws Exception{
        if (entityData != null){
            Set woIDs=entityData.keySet();
            Iterator itr = woIDs.iterator();
            while (itr.hasNext()) {
                Long woId = (Long) itr.next();
                EntityMessages em = entitymesages.get(woId) == null ? new EntityMessages() : entitymesages.get(woId);
                try {
                    // Timer entries are removed before the request is trashed, so no running timer
                    // is left attached to a trashed request.
                    TechnicianTimerUtil.getInstance().deleteTimerEntriesForRequest(woId);
                    WorkOrderUtil.getInstance().deleteToTrash(woId);
                    ReminderAPIUtil.getInstance().trashOrRecoverRemindersAssociatedToModule("request",woId,true);

                }
                catch(Exception ex){
                    ex.printStackTrace();
                    em.addLocalizedMesasge(MessageType.FAILED, "sdp.requests.viewrequest.deletetotrashfailuremsg");
                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                    // Rethrown after logging. The finally block still stores em, so the failing
                    // id's message reaches the caller's map.
                    throw ex;
                }
                finally {
                    entitymesages.put(woId,em);
                }
            }
        }
    }
    /**
     * Mirrors moveToTrash. For each id it clears timer entries, restores the request, and recovers
     * its reminders with the flag false. It stops at the first failure after recording the
     * restore-failure text for that id.
     */
    public void restoreFromTrash(Map<Long, Pair<EntityBeanObject,DataObject>> entityData, Map<Long, EntityMessages> entitymesages)throws Exception{
        if (entityData != null){
            Set woIDs=entityData.keySet();
            Iterator itr = woIDs.iterator();
            while (itr.hasNext()) {
                Long woId = (Long) itr.next();
                EntityMessages em = entitymesages.get(woId) == null ? new EntityMessages() : entitymesages.get(woId);

                try{
                    TechnicianTimerUtil.getInstance().deleteTimerEntriesForRequest(woId);
                    WorkOrderUtil.getInstance().restoreWorkorder(woId);
                    ReminderAPIUtil.getInstance().trashOrRecoverRemindersAssociatedToModule("request",woId,false);
                }
                catch(Exception ex){
                    ex.printStackTrace();
                    em.addLocalizedMesasge(MessageType.FAILED, "sdp.requests.viewrequest.restorefailuremsg");
                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                    throw ex;
                }
                finally {
                    entitymesages.put(woId,em);
                }
            }
        }
    }

    /**
     * Add Tag on request API operation
     * @param apiRequest
     * @return
     */
    public APIResult addRequestTag(APIRequest apiRequest){
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("tags");
        try {
            JSONObject inputData=apiRequest.inputData.getInputJSON();
            ArrayList<Long> entityIds=new ArrayList<Long>();
            // Bulk tagging reads the first value of the ids parameter and splits it on commas, so
            // "4,9" gives [4, 9]. A value such as " 9" fails to parse, and the
            // NumberFormatException is caught below as a failure. Without the parameter, the path
            // entity is tagged.
            if(apiRequest.inputData.getParams().containsKey("ids")){
                String [] ids = ((String[])apiRequest.inputData.getParams().get("ids"))[0].split(",");
                for (int i=0; i<ids.length; i++){
                    entityIds.add(new Long(ids[i]));
                }
            }
            else {
                entityIds.add(apiRequest.entityId);
            }
            JSONArray inputTags=inputData.getJSONArray("tags");
            int noOfTags=inputTags.length();
            // Both limits come from global configuration as strings. More tags than TagLimit, or
            // more requests than ReqLimit, fails with 4018 and a localized message holding the
            // limit. For example, TagLimit 5 with six tags fails.
            int tagLimitCount = Integer.parseInt((String)ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Request_Tags", "TagLimit"));
            int reqLimitCount = Integer.parseInt((String)ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Request_Tags", "ReqLimit"));
            SDResourceBundle bnd=new SDResourceBundle(apiRequest.userId);
            if(noOfTags>tagLimitCount){
                throw new SDPAPIException(bnd.getString("sdp.tag.limit.exceeded",new Object[] {tagLimitCount}),4018);
            }
            if(entityIds.size()>reqLimitCount){
                throw new SDPAPIException(bnd.getString("sdp.tag.request.limit.exceeded",new Object[] {reqLimitCount}),4018);
            }
            ArrayList<Long> tagIds=new ArrayList();
            ArrayList<String> tagNames=new ArrayList();
            // A tag is matched by id when one is given, and otherwise by its lowercased name.
            // Names are compared case-insensitively below.
            for (int i=0; i<noOfTags; i++){
                JSONObject tagObj=inputTags.optJSONObject(i);
                if(tagObj.has("id")){
                    tagIds.add(tagObj.getLong("id"));
                }
                else{
                    tagNames.add(tagObj.get("name").toString().toLowerCase());
                }
            }
            JSONArray fieldsReq = new JSONArray();
            fieldsReq.put("id");
            fieldsReq.put("name");
            JSONObject listInfo = new JSONObject();
            JSONArray searchCriteria = new JSONArray();
            // The search finds tags whose id is in tagIds, or, through the OR child, whose name is
            // in tagNames. A second rule restricts it to tags of the request module.
            JSONObject searchRule=new JSONObject();
            searchRule.put("field", "id");
            searchRule.put("values", tagIds);
            searchRule.put("condition", "eq");
            if(!tagNames.isEmpty()){
                JSONArray searchChildren=new JSONArray();
                JSONObject rule=new JSONObject();
                rule.put("field", "name");
                rule.put("values", tagNames);
                rule.put("condition", "is");
                rule.put("logical_operator", "or");
                searchChildren.put(rule);
                searchRule.put("children", searchChildren);
            }
            searchCriteria.put(searchRule);
            JSONObject moduleRule = new JSONObject();
            moduleRule.put("field", "module");
            moduleRule.put("value", SDModuleUtil.getEntityID("request"));
            moduleRule.put("condition", "eq");
            moduleRule.put("logical_operator", "and");
            searchCriteria.put(moduleRule);

            listInfo.put("row_count", 100);
            listInfo.put("search_criteria", searchCriteria);
            listInfo.put("fields_required", fieldsReq);
            APIRequest newRequest = SDPAPIUtil.invokeListAPICall("tag", listInfo, null, null, false, true);
            JSONObject[] allTags=(JSONObject[])newRequest.er.getData();
            // The count of tags found must equal the number sent. For example, sending the same
            // tag id twice finds one row against two inputs and fails with 4002.
            if(allTags.length!=noOfTags){
                throw new SDPAPIException("sdp.tag.notfound", 4002);
            }
            HashMap<Long,String> tagMap=new HashMap();
            // Each found tag must match an id or name still pending. It is then removed from both
            // lists, so it cannot match twice, and mapped to its stored name.
            for(JSONObject tagObj: allTags){
                Long id=tagObj.getLong("id");
                String name= tagObj.get("name").toString();
                if(tagIds.contains(id) || tagNames.contains(name.toLowerCase())){
                    tagIds.remove(id);
                    tagNames.remove(name.toLowerCase());
                    tagMap.put(id,name);
                }
                else {
                    throw new SDPAPIException("sdp.tag.notfound", 4002);
                }
            }
            logger.log(Level.INFO, "Going to Associate tags to request");
            // Tags are associated under the entity's name, for every target request, in one call.
            CommonUtil.getInstance().associateTags(apiRequest.entity.getName(),entityIds,tagMap,apiRequest.userId);
            logger.log(Level.INFO, "Associated tags to request");
            em.addLocalizedSuccessMessage("sdp.tag.associated.success");
            // The response data is the list of matched tag rows, with id and name.
            response.setData(allTags);
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception while adding request tags");
            em.addFailure(ex);
        }
        finally {
            response.addMessages(em);
        }
        return new APIResult(response);
    }

    //Get SLA and OLA details associated to request operation
    public APIResult getSLAEscalations(APIRequest apiRequest) {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("request");
        try {
            // SLA escalations and OLA details are fetched separately and returned under two keys
            // in one object.
            JSONArray slaEscalations = WorkOrderAPIUtil.getInstance().getRequestSLAEscalations(apiRequest.entityId);
            JSONArray olaDetails = WorkOrderAPIUtil.getInstance().getRequestOLADetails(apiRequest.entityId);
            JSONObject slaEscJSON = new JSONObject();
            slaEscJSON.put("sla_escalations", slaEscalations);
            slaEscJSON.put("ola_violation_details", olaDetails);
            er.setData(slaEscJSON);
            er.addMessages(em);
        }
        catch(Exception ex) {
            em.addFailure(ex);
            er.addMessages(em);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            ex.printStackTrace();
        }
        return new APIResult(er);
    }
    
    public APIResult getNewFormCombinedResponse(APIRequest apiRequest) throws Exception {
        EntityMessages em= new EntityMessages();
        EntityOrRelationshipResponse er= new EntityOrRelationshipResponse("newform");
        try{
            JSONObject detailsJson = WorkOrderAPIUtil.getInstance().getRequestNewFormJSON(apiRequest);
            // The fetched success text is added only when the details include a template.
            // Otherwise the same data is returned with an empty message set.
            if(detailsJson.has("template")){
                er.setData(detailsJson);
                em.addLocalizedSuccessMessage("sdp.admin.api.operation.fetched");
            }
            else {
                er.setData(detailsJson);
            }

        }catch (Exception ex){
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            ex.printStackTrace();
        }
        er.addMessages(em);
        return new APIResult(er);
    }
    //Moves each of the given requests, each in its own transaction, after checking the user's authorization
    public APIResult moveRequests(APIRequest apiRequest) throws Exception {
        // result is only declared. The method returns apiRequest.er, which collects a messages
        // entry for each id.
        APIResult result = null;
        Long[] woIds = null;
        EntityMessages messages = null;
        
        // Bulk ids come from the entity ids, or else from the ids of the input beans. A single
        // move uses inputData.getEntityId().
        if(apiRequest.isBulkOperation()){
            if(apiRequest.inputData.getEntityIDs() != null){
                woIds = apiRequest.inputData.getEntityIDs();
            } 
            else{
                EntityBeanObject[] inputObj = apiRequest.inputData.getBeanObjectArrayInInput();
                woIds = new Long[apiRequest.inputData.getBeanObjectArrayInInput().length];
                
                for (int i = 0; i < inputObj.length; i++) {
                        woIds[i] = inputObj[i].getId();
                }
            }
        }
        else{
            woIds = new Long[]{apiRequest.inputData.getEntityId()};
        }
        
        // The limit is read from global configuration. If there are more ids than the limit,
        // nothing is moved and one MAX_LENGTH_EXCEEDED failure is returned. For example, a limit
        // of 10 accepts exactly 10 ids and refuses 11.
        String max_count_allowed_for_move= (String)ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Request_Move", "Move_Max_Limit");
        Integer max_count= Integer.parseInt(max_count_allowed_for_move);
        if(max_count >= woIds.length) {
            for (int i = 0; i < woIds.length; i++) {
                Long woId = woIds[i];
                // Each id gets its own messages object, created with that id, so outcomes can be
                // told apart in the combined response.
                messages = new EntityMessages(woId);

                // The shared request is given the current id, because the authorization check and
                // the move util both read apiRequest.entityId. After the loop it holds the last
                // id.
                apiRequest.entityId = woId;
                try {
                    AuthInfo info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                    WorkOrderHandler wo = new WorkOrderHandler(Entity.getByName("request"));

                    // Authorization is checked for each id. A refusal throws 4002, which the
                    // handler below turns into a per-id failure while the loop goes on.
                    if (wo.isAuthorized(info, null, null, apiRequest)) {
                        JSONObject output = new JSONObject();
                        // The anonymous transaction body needs an effectively final reference, so
                        // apiRequestFinal names the same request object. output is filled inside
                        // the transaction and read after it.
                        APIRequest apiRequestFinal = apiRequest;
                        // Each move runs in its own transaction, so a failure on one id does not
                        // undo moves already done for earlier ids.
                        SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                            @Override
                            public void execute() throws Exception {
                                Long movedTicketId = WorkOrderMoveUtil.getInstance().moveRequests(apiRequestFinal);
                                if (movedTicketId != null) {
                                    output.put("id", movedTicketId);
                                    output.put("old_id", apiRequestFinal.entityId);
                                }
                            }
                        });
                        // A null moved id leaves output empty, which is reported as a generic
                        // operation failure. When id is present, old_id carries the request's
                        // previous id.
                        if (output.has("id")) {
                            messages.addLocalizedSuccessMessage("request.moved.success");
                            apiRequest.er.setData(output);
                        } else {
                            messages.addLocalizedMesasge(MessageType.FAILED, "common.operation.failed");
                        }
                    } else {
                        throw new SDPAPIException(4002);
                    }
                } catch (SDPAPIException sdpapiex) {
                    sdpapiex.printStackTrace();
                    // Known error codes become per-id failure messages. Codes not handled here are
                    // rethrown, which ends the loop, though the finally block still records this
                    // id's messages.
                    if (sdpapiex.getErrorCode() == 4002) {
                        String unAuthMsg = "User does not have this permission";
                        // If the localized unauthorized text cannot be loaded, the English
                        // fallback above is used.
                        try {
                            SDResourceBundle bnd = new SDResourceBundle(apiRequest.userId);
                            unAuthMsg = bnd.getString("sdp.api.unauthorized");
                        } catch (Exception e) {
                        }
                        messages.addMessageObj(new Message(MessageType.FAILED, 4002, unAuthMsg));
                    } else if (sdpapiex.getErrorCode() == 4001) {
                        // A 4001 error is reported by its input field when present, otherwise by
                        // its localized message. With neither, no message is added for that id.
                        if (sdpapiex.getInputField() != null) {
                            messages.addMessageObj(new Message(4001, sdpapiex.getInputField()));
                        } else if (sdpapiex.getLocalizedMessage() != null) {
                            messages.addMessageObj(new Message(MessageType.FAILED, 4001, sdpapiex.getLocalizedMessage()));
                        }
                    } else if (sdpapiex.getErrorCode() == APICodes.CodeEnum.PARENT_NOT_PENDING.getCode()) {
                        messages.addMessageObj(new Message(MessageType.FAILED, APICodes.CodeEnum.PARENT_NOT_PENDING.getCode(), sdpapiex.getLocalizedMessage()));
                    }
                    else if(sdpapiex.getErrorCode() == APICodes.CodeEnum.MOVE_REQUEST_CONFIGURATION_NOT_ENABLED.getCode()) {
                        messages.addMessageObj(new Message(MessageType.FAILED, APICodes.CodeEnum.MOVE_REQUEST_CONFIGURATION_NOT_ENABLED.getCode(), sdpapiex.getLocalizedMessage()));
                    }
                    else if (sdpapiex.getErrorCode() == APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode()) {
                        messages.addMessageObj(new Message(MessageType.FAILED, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), sdpapiex.getLocalizedMessage()));
                    } else {
                        throw sdpapiex;
                    }
                } catch (Exception ex) {
                    // Any other exception is recorded as a failure for this id, and the loop
                    // continues with the next id.
                    ex.printStackTrace();
                    messages.addFailure(ex);
                } finally {
                    // Runs for every id, whether it succeeded, failed or is about to rethrow, so
                    // apiRequest.er gains one messages entry for each id attempted.
                    apiRequest.er.addMessages(messages);
                }
            }
        }
        else{
            // This path is taken when there are more ids than Move_Max_Limit. None is processed.
            messages = new EntityMessages();
            WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Maximum allowed values for the ids exceeded");
            messages.addMessageObj(new Message(MessageType.FAILED, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(),"Maximum allowed values for the ids exceeded"));
            apiRequest.er.addMessages(messages);
        }
        return new APIResult(apiRequest.er);
    }
    
    /**
     * Cancel Request API operation
     * @param apiRequest
     * @return
     */
    public APIResult cancelRequest(APIRequest apiRequest) {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("cancel_request");
        try {
            Long woId = apiRequest.entityId;
            // If no status is named "Cancelled", the call fails with 4001 before any update.
            Long cancelStatusId = HdServiceDeskUtil.getInstance().getStatusID("Cancelled");
            if(cancelStatusId == null){
                throw new SDPAPIException("Operation not allowed. Cancel status is not configured.", 4001);
            }
            String userType = ServiceDeskUtil.getInstance().getUserType(apiRequest.userId);
            WorkOrder currentBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
            
            // A fresh bean carries only the id, the Cancelled status and the two optional comment
            // keys.
            WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
            woBean.setId(woId);
            woBean.setStatusID(cancelStatusId);
            if (currentBean.has("status_change_comments")) {
                woBean.put("status_change_comments", currentBean.get("status_change_comments"));
            }
            if (currentBean.has("update_reason")){
                woBean.put("update_reason", currentBean.get("update_reason"));
            }
            /* Start - Handle requester cancelling request flow. Only allowed keys should be there for requester */
            if("Requester".equalsIgnoreCase(userType)){
                // Requesters may send only the keys allowed for cancelling. Any other key fails
                // with 4001 before the update.
                ArrayList<String> permissibleKeys= WorkOrderAPIUtil.getAllowedKeysForRequesterCancel();
                if (WorkOrderAuthorizationUtil.getInstance().checkForExtraKeys(currentBean, permissibleKeys)) {
                    throw new SDPAPIException("api.extrakey.message", 4001);
                }
            }            
            /* End - Handle requester cancelling request flow */
            
            HashMap transientMap = getTransientObject(apiRequest, WOConvenienceOperations.CANCEL);
            // The nested update enforces authorization for the caller. The finally block reads its
            // messages through the reassigned apiRequest.
            apiRequest = SDPAPIUtil.invokeAPICall("request", woId, EntityOperation.UPDATE, woBean, null,
                    null, false, apiRequest.userId, true, transientMap);
            em.addLocalizedSuccessMessage("sdp.request.cancel.sucess");
            // When page notifications are enabled, a cancel-request page message is pushed to the
            // user returned by ServiceDeskUtil. This happens whenever the update returns without
            // throwing, before its messages are examined.
            if(NotificationConfig.getInstance().isPageNotificationsEnabled()) {
                com.calvodex.servicedesk.notification.realtimenotification.websocket.Message messageObj = new com.calvodex.servicedesk.notification.realtimenotification.websocket.Message(ServiceDeskUtil.getInstance().getUserName(), 5000L, ServiceDeskUtil.getInstance().getUserId().toString(), "request", "cancel-request", woId.toString());
                NotificationServlet.sendUserPageMessage(ServiceDeskUtil.getInstance().getUserId().toString(), messageObj, "request", woId.toString());
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        finally {
            // The outcome is chosen the same way as in closeRequest. Any non-SUCCESS nested
            // message forwards all nested messages, and otherwise em is sent.
            if (apiRequest.er.getMessages()!= null) {
                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();
                for(EntityMessages msg: msgs){
                    if(MessageType.SUCCESS != msg.getFinalStatus()){
                        hasFailure = true;
                    }
                }
                if (hasFailure)
                    response.addMessages(apiRequest.er.getMessages());
                else
                    response.addMessages(em);
            }
            else
                response.addMessages(em);
        }
        return new APIResult(response);
    }
    
    /**
     * Request For Cancellation API operation
     * @param apiRequest
     * @return
     */
    public APIResult requestForCancellation(APIRequest apiRequest) {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("request_for_cancel");
        try {
            Long woId = apiRequest.entityId;
            String userType = ServiceDeskUtil.getInstance().getUserType(apiRequest.userId);
            WorkOrder currentBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
            
            WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
            woBean.setId(woId);
            // The update sets only the cancel-requested flag, plus the optional reason and update
            // reason. The status is not changed.
            woBean.setIsCancelRequested(true);
            if(currentBean.has("reason_for_cancel")){
                woBean.put("reason_for_cancel", currentBean.get("reason_for_cancel"));
            }
            if (currentBean.has("update_reason")){
                woBean.put("update_reason", currentBean.get("update_reason"));
            }
            /* Start - Handle requester requesting cancellation flow. Only allowed keys should be there for requester */
            if("Requester".equalsIgnoreCase(userType)){
                // Requesters may send only the keys on the requesting-cancel list.
                ArrayList<String> permissibleKeys= WorkOrderAPIUtil.getAllowedKeysForRequesterRequestingCancel();
                if (WorkOrderAuthorizationUtil.getInstance().checkForExtraKeys(currentBean, permissibleKeys)) {
                    throw new SDPAPIException("api.extrakey.message", 4001);
                }
            }            
            /* End - Handle requester requesting cancellation flow */
            
            HashMap transientMap = getTransientObject(apiRequest, WOConvenienceOperations.REQUEST_FOR_CANCEL);
            ((WorkOrderTransientObject)transientMap.get("WORKORDER_TRANSIENT_OBJECT")).setSkipTemplateMandatoryFieldsCheck(true);
            // Template mandatory fields are not checked for this update, so a request with
            // unfilled mandatory fields can still ask for cancellation.
            apiRequest = SDPAPIUtil.invokeAPICall("request", woId, EntityOperation.UPDATE, woBean, null,
                    null, false, apiRequest.userId, true, transientMap);
            em.addLocalizedSuccessMessage("sdp.request.requesting.cancel.sucess");
            // Same page notification as in cancelRequest, with the action "requesting-cancel".
            if(NotificationConfig.getInstance().isPageNotificationsEnabled()) {
                com.calvodex.servicedesk.notification.realtimenotification.websocket.Message messageObj = new com.calvodex.servicedesk.notification.realtimenotification.websocket.Message(ServiceDeskUtil.getInstance().getUserName(), 5000L, ServiceDeskUtil.getInstance().getUserId().toString(), "request", "requesting-cancel", woId.toString());
                NotificationServlet.sendUserPageMessage(ServiceDeskUtil.getInstance().getUserId().toString(), messageObj, "request", woId.toString());
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        finally {
            // The outcome is chosen the same way as in closeRequest.
            if (apiRequest.er.getMessages()!= null) {
                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();
                for(EntityMessages msg: msgs){
                    if(MessageType.SUCCESS != msg.getFinalStatus()){
                        hasFailure = true;
                    }
                }
                if (hasFailure)
                    response.addMessages(apiRequest.er.getMessages());
                else
                    response.addMessages(em);
            }
            else
                response.addMessages(em);
        }
        return new APIResult(response);
    }
    
        /**
     * Revoke Cancelation request of Request API operation
     * @param apiRequest
     * @return
     */
    public APIResult revokeCancelRequested(APIRequest apiRequest) {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("revoke_cancel_requested");
        try {
            Long woId = apiRequest.entityId;
            WorkOrder currentBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
            
            WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
            woBean.setId(woId);
            // Clears the cancel-requested flag. Only update_reason is copied from the input.
            woBean.setIsCancelRequested(false);
            if (currentBean.has("update_reason")){
                woBean.put("update_reason", currentBean.get("update_reason"));
            }
            /* Start - Handle requester revoking cancellation flow. Only allowed keys should be there for requester */
            if("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(apiRequest.userId))){
                // Uses the same allowed-key list as requestForCancellation to limit what a
                // requester may send.
                ArrayList<String> permissibleKeys= WorkOrderAPIUtil.getAllowedKeysForRequesterRequestingCancel();
                if (WorkOrderAuthorizationUtil.getInstance().checkForExtraKeys(currentBean, permissibleKeys)) {
                    throw new SDPAPIException("api.extrakey.message", 4001);
                }
            }            
            /* End - Handle requester revoking cancellation flow */
            
            HashMap transientMap = getTransientObject(apiRequest, WOConvenienceOperations.REVOKE_CANCEL_REQUESTED);
            ((WorkOrderTransientObject)transientMap.get("WORKORDER_TRANSIENT_OBJECT")).setSkipTemplateMandatoryFieldsCheck(true);
            // Runs with template mandatory checks skipped, like the request for cancellation it
            // undoes.
            apiRequest = SDPAPIUtil.invokeAPICall("request", woId, EntityOperation.UPDATE, woBean, null,
                    null, false, apiRequest.userId, true, transientMap);
            em.addLocalizedSuccessMessage("sdp.request.revoke.cancel.sucess");
            // Same page notification as the other cancel operations, with the action
            // "revoke-cancel".
            if(NotificationConfig.getInstance().isPageNotificationsEnabled()) {
                com.calvodex.servicedesk.notification.realtimenotification.websocket.Message messageObj = new com.calvodex.servicedesk.notification.realtimenotification.websocket.Message(ServiceDeskUtil.getInstance().getUserName(), 5000L, ServiceDeskUtil.getInstance().getUserId().toString(), "request", "revoke-cancel", woId.toString());
                NotificationServlet.sendUserPageMessage(ServiceDeskUtil.getInstance().getUserId().toString(), messageObj, "request", woId.toString());
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        finally {
            // The outcome is chosen the same way as in closeRequest.
            if (apiRequest.er.getMessages()!= null) {
                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();
                for(EntityMessages msg: msgs){
                    if(MessageType.SUCCESS != msg.getFinalStatus()){
                        hasFailure = true;
                    }
                }
                if (hasFailure)
                    response.addMessages(apiRequest.er.getMessages());
                else
                    response.addMessages(em);
            }
            else
                response.addMessages(em);
        }
        return new APIResult(response);
    }

    /*
     Re-open Request API
     */
    public APIResult reopenRequest(APIRequest apiRequest) throws Exception {
        ServiceDeskUtil sUtil = ServiceDeskUtil.getInstance();
        EntityMessages messages = new EntityMessages();
        // Reopening requires a technician with ModifyRequests and ReOpeningRequest who lacks
        // EditClosedRequest. Failing this, or finding no request bean, falls through to the 4002
        // permission failure at the end.
        if(sUtil.isTechnicianCheck(apiRequest.userId) && sUtil.isUserContainsRole("ModifyRequests",apiRequest.userId) && (sUtil.isUserContainsRole("ReOpeningRequest",apiRequest.userId) && !sUtil.isUserContainsRole("EditClosedRequest",apiRequest.userId))){
            WorkOrder old_woBean = WorkOrderAPIUtil.getInstance().getWorkOrderBean(apiRequest.entityId);
            if(old_woBean != null){
                Long statusId = (old_woBean.getStatusID());
                Long workflowID = (old_woBean.getFlowID());
                old_woBean.getTemplateID();
                // Only a request whose current status is Closed can be reopened. Any other status
                // gets a 4001 failure and no update.
                if(statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))) {
                    /*
                    Next status is the resume node if a flow exists,
                    else Open
                     */
                    Entity entity = Entity.getByName("request");
                    WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(entity);

                    // Both flow and template mandatory-field checks are skipped, so reopening is
                    // not blocked by fields left empty on the closed request.
                    HashMap transientMap = getTransientObject(apiRequest, WOConvenienceOperations.REOPEN);
                    WorkOrderTransientObject woTrans=(WorkOrderTransientObject)transientMap.get("WORKORDER_TRANSIENT_OBJECT");
                    WorkFlowTransientObject wfTrans = (WorkFlowTransientObject)transientMap.get("WORKFLOW_TRANSIENT_OBJECT");
                    wfTrans.setSkipFlowMandatoryValidation(true);
                    woTrans.setSkipTemplateMandatoryFieldsCheck(true);
                    // With a workflow, the new status is the flow's next resume node after the
                    // Closed status. If there is none, the call fails with 4001. Without a
                    // workflow, the request goes back to the status named "Open".
                    if(workflowID != null) {
                        Long nextResumeNode = RequestFlowBuilderUtil.getInstance().getNextResumeNodeEntityID(statusId, old_woBean, workflowID);
                        if (nextResumeNode == null) {
                            WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Valid Reopen Transistion not found");
                            messages.addMessageObj(new Message(MessageType.FAILED, 4001, "Valid Reopen Transistion not found"));
                            apiRequest.er.addMessages(messages);
                            return new APIResult(apiRequest.er);
                        } else {
                            woBean.setStatusID(nextResumeNode);
                        }
                    }else{
                        woBean.setStatusID(HdServiceDeskUtil.getInstance().getStatusID("Open"));
                    }

                    // The update runs through the internal call builder with basic validation
                    // skipped and marked as not from the client. Its APIResult is returned as it
                    // stands.
                    InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(entity, apiRequest.entityId, woBean).setTransientObj(transientMap).setUserId(apiRequest.userId).setSkipBasicValidation(true).setFromClient(false).buildAndInvoke();
                    return result.getApiResult();
                }
                else{
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this,"Reopen Operation can only be applied to Closed Requests");
                    messages.addMessageObj(new Message(MessageType.FAILED, 4001, "Reopen Operation can only be applied to Closed Requests"));
                    apiRequest.er.addMessages(messages);
                    return new APIResult(apiRequest.er);
                }
            }
        }
        WorkOrderAPIUtil.getInstance().logWarningMessage(this,"User does not have this permission");
        messages.addMessageObj(new Message(MessageType.FAILED, 4002, "User does not have this permission"));
        apiRequest.er.addMessages(messages);
        return new APIResult(apiRequest.er);
    }
    
    //Associate checklists operation
    public APIResult associateChecklists(APIRequest apiRequest) {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("associate_checklists");
        try {
            JSONObject inputJson = (JSONObject)apiRequest.inputData.getInputJSON();
            ArrayList<Long> checklistIds = new ArrayList<Long>();
            JSONArray checklistArr = new JSONArray();
            checklistArr = inputJson.getJSONArray("checklists");
            // Every checklists entry must carry a numeric id, because getLong throws otherwise and
            // the failure is reported.
            for(int i=0; i<checklistArr.length(); i++){
                JSONObject idObj = (JSONObject)checklistArr.getJSONObject(i);
                checklistIds.add(Long.valueOf(idObj.getLong("id")));
            }
            // A false return from copying the checklist groups onto the request fails the call
            // with 4001. The acting user comes from the API context.
            if(!ChecklistUtil.copyChecklistGroupDetails(apiRequest.entityId, null, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), true, checklistIds)){
                throw new SDPAPIException(4001);
            }
            em.addLocalizedSuccessMessage("sdp.checklist.associated");
        }    
        catch(Exception ex) {
            ex.printStackTrace();
            em.addFailure(ex);
        }
        finally {
            er.addMessages(em);
        }
        return new APIResult(er);
    }

    public APIResult getReplyOrNotificationContent(APIRequest apiRequest) throws Exception {

        String convOpName = apiRequest.convenienceOperationName;
        // Only the operation name "notification_templates", in any case, selects notification
        // templates. Any other name is treated as a reply template.
        String opName = "notification_templates".equalsIgnoreCase(convOpName) ? "notification_template" : "reply_template";
        // The path parameter must be numeric when present, because parseLong throws otherwise and
        // the method declares Exception.
        Long replyOrNotifyTemplateID = apiRequest.convenienceOperationParam != null ? Long.parseLong(apiRequest.convenienceOperationParam) : null;
        WorkOrder woBean = WorkOrderAPIUtil.getInstance().getWorkOrderBean(apiRequest.entityId);
        NotificationHandler handler = (com.calvodex.sdpod.v3api.handlerimpl.NotificationHandler) Entity.getByName("request_notification").getHandlerInstance();
        String templateType = null;

        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse entityResponse = new EntityOrRelationshipResponse(convOpName);
        // With an id, the template type is read from the notification config entry for
        // notifications, and from the input data for replies.
        if (replyOrNotifyTemplateID != null) {
            if ("notification_templates".equalsIgnoreCase(convOpName)) {
                templateType = NotificationFactory.getInstance().getNotificationConfigEntry(replyOrNotifyTemplateID,  "NOTIFICATIONTYPE");
            } else {
                templateType = handler.getTemplateTypeFromInputData(apiRequest);
            }

        } else {
            // Without an id, reply templates fail with 4007. Notification templates need an input
            // object under notification_template with module and type, and fail with 4012 naming
            // both fields otherwise.
            if (!"notification_templates".equalsIgnoreCase(convOpName)) {
                logger.log(Level.FINE, "Reply template API could not be procceeded without id");
                throw new SDPAPIException(4007);
            }
            JSONObject input_data = apiRequest.inputData.getInputJSON() != null ?
                    apiRequest.inputData.getInputJSON().getJSONObject(opName)
                    : null;
            if (input_data == null || !input_data.has("module") || !input_data.has("type")) {
                throw new SDPAPIException(4012, Arrays.asList("module", "type"));
            }
            templateType = handler.getTemplateTypeFromInputData(apiRequest);
            // The template id is then taken as the first content id stored for the resolved
            // notification type.
            replyOrNotifyTemplateID = (Long) NotificationFactory.getInstance().getNotificationDetails(templateType).getFirstValue("NotificationContent", "NOTIFICATIONCONTENTID");
        }
        JSONObject data = handler.getTemplateJSON(null, opName, woBean, replyOrNotifyTemplateID, templateType);

        // A positive id parameter returns the template as a single object. Otherwise it comes back
        // as a one-element array. For example, param "15" gives an object, and no param gives
        // [data].
        if (apiRequest.convenienceOperationParam != null && Long.parseLong(apiRequest.convenienceOperationParam)>0) {
            entityResponse.setData(data);
        } else {
            JSONObject[] responseData = new JSONObject[1];
            responseData[0] = data;
            entityResponse.setData(responseData);
        }
        entityResponse.addMessages(em);
        return new APIResult(entityResponse);
    }

    public APIResult getReviewMailContent(APIRequest apiRequest) throws Exception {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("notification");
        EntityMessages em = new EntityMessages();
        Long woId = apiRequest.entityId;
        SDResourceBundle bnd=new SDResourceBundle(apiRequest.userId);
        // Subject and body come from the caller's resource bundle. Any failure propagates, because
        // this method has no catch.
        String subject = bnd.getString("sdp.common.mail.draft.review.mail.subject");
        String description = bnd.getString("sdp.common.mail.draft.review.mail.content");

        String webURL=HdNotificationUtil.getInstance().getWebURL(null);
        // The request link is built from the web URL and the helpdesk in the thread-local context,
        // and is appended after " \n ".
        String requestLink = HdNotificationUtil.getInstance().getRequestLinkForNotifcaiton(webURL,woId, MDHThreadLocal.getHelpdesk());
        description = description + " \n " + requestLink;
        JSONObject reviewMailContent = new JSONObject();
        reviewMailContent.put("subject",subject);
        reviewMailContent.put("content",description);
        er.setData(reviewMailContent);
        er.addMessages(em);
        return new APIResult(er);
    }

    public APIResult submitForApproval(APIRequest apiRequest) {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("submit_for_approval");
        try {
            JSONObject toRet = new JSONObject();
            JSONObject inputData = (JSONObject) apiRequest.inputData.getInputJSON();
            JSONArray approvalsToBeAdded = inputData.optJSONArray("approvals");
            JSONObject notificationInput = inputData.optJSONObject("notification");
            // Both approvals and notification are required. When both are missing, the error names
            // approvals, because it is checked first.
            if (approvalsToBeAdded == null || notificationInput == null) {
                String invalidField = approvalsToBeAdded == null ?  "approvals" : "notification";
                throw new SDPAPIException(4001, invalidField);
            }
            JSONObject notificationToBeSent = new JSONObject();
            // The notification is wrapped as {"notification": ...} here and wrapped again under
            // "approval" before it is sent.
            notificationToBeSent.put("notification", notificationInput);

            Long[] approvalIds = null;
            Long currentLevelId = null;
            Long requestId = apiRequest.entityId;
            RequestDetailsBean reqDetailsBean = RequestMLAUtil.getInstance().getRequestDetailsBean(requestId);
            // Approval actions disabled for this request and status fail with 4002 before anything
            // is added.
            if(RequestMLAUtil.getInstance().isApprovalActionsDisabled(requestId, reqDetailsBean.getStatusId())) {
                throw new SDPAPIException("sdp.api.unauthorized", 4002);
            }
            // isNull is true for a missing key as well as for JSON null. In either case the
            // request's current approval level is used.
            if(!inputData.isNull("level_id")) {
                currentLevelId = inputData.getLong("level_id");
            } else {
                currentLevelId = RequestMLAUtil.getInstance().getCurrentApprovalLevelId(requestId);
            }
            String forParam = apiRequest.inputData.getContextParam();
            // When adding a further level after the request is already approved, the level id is
            // cleared so that a new level is created instead of adding to the old one.
            if("ADD_APPROVAL_LEVEL".equalsIgnoreCase(forParam) && MultiLevelApprovalUtil.approved.equals(reqDetailsBean.getRequestApprStatusId())) {
                currentLevelId = null;
            }
            // Adds approvals to an existing level and parses the new ids from their string id
            // fields. Helper messages are copied into apiRequest.er so that the finally block can
            // surface failures.
            if (currentLevelId != null) {
                HashMap addApprovalsResult = RequestMLAUtil.getInstance().addApprovals(requestId, currentLevelId, approvalsToBeAdded, false, true, false, null);
                JSONArray addedApprovals = (JSONArray) addApprovalsResult.get("approvals");
                if (addedApprovals != null) {
                    approvalIds = new Long[addedApprovals.length()];
                    for (int index = 0; index < addedApprovals.length(); index++) {
                        JSONObject approvalJson = addedApprovals.getJSONObject(index);
                        approvalIds[index] = Long.parseLong(approvalJson.getString("id"));
                    }
                }
                List<EntityMessages> ems = (List<EntityMessages>) addApprovalsResult.get("message");
                if(ems != null && !ems.isEmpty()){
                    apiRequest.er.addMessages(ems);
                }
            } else {
                // Creates a new approval level holding the approvals. The submit_for_approval flag
                // is passed in the transient map, and the new level's id becomes currentLevelId.
                JSONObject approvalLevelToBeAdded = new JSONObject();
                approvalLevelToBeAdded.put("approvals", approvalsToBeAdded);
                HashMap transientObj = new HashMap();
                transientObj.put("submit_for_approval", Boolean.TRUE);
                HashMap addApprovalLevelResult = RequestMLAUtil.getInstance().addApprovalLevel(requestId, approvalLevelToBeAdded, false, true, false, transientObj);
                JSONObject addedApprovalLevel = (JSONObject) addApprovalLevelResult.get("approval_level");
                if (addedApprovalLevel != null) {
                    JSONArray addedApprovals = (JSONArray) addedApprovalLevel.opt("approvals");
                    if (addedApprovals != null && !addedApprovals.isEmpty()) {
                        approvalIds = new Long[addedApprovals.length()];
                        for (int index = 0; index < addedApprovals.length(); index++) {
                            JSONObject approvalJson = addedApprovals.getJSONObject(index);
                            approvalIds[index] = Long.parseLong(approvalJson.getString("id"));
                        }
                    }
                    currentLevelId = addedApprovalLevel.getLong("id");
                }
                List<EntityMessages> ems = (List<EntityMessages>) addApprovalLevelResult.get("message");
                if(ems != null && !ems.isEmpty()){
                    apiRequest.er.addMessages(ems);
                }
            }
            // Data is returned only when a level and new approval ids are both known. A
            // notification is sent first unless the request's editing status is ACTIVE, and the
            // added approvals are then read back.
            if (currentLevelId != null && approvalIds != null) {
                if (WorkOrderAPIUtil.EDITOR_EDITING_STATUS.ACTIVE.val() != reqDetailsBean.getEditingStatus()) {
                    JSONObject sendNotificationInput = new JSONObject();
                    sendNotificationInput.put("approval", notificationToBeSent);
                    HashMap transientObj = new HashMap();
                    transientObj.put("submit_for_approval", Boolean.TRUE);
                    APIRequest apiReq = RequestMLAUtil.getInstance().sendApprovalNotification(requestId, currentLevelId, approvalIds, sendNotificationInput, true, false, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), transientObj);
                    JSONObject notificationStatus = (JSONObject) apiReq.er.getData();
                    toRet.put("notification_status", notificationStatus);
                }
                JSONArray addedApprovals = RequestMLAUtil.getInstance().getApprovals(requestId, currentLevelId, approvalIds);
                toRet.put("approvals", addedApprovals);
                response.setData(toRet);
            }
        }
        catch(Exception ex) {
            em.addFailure(ex);
            logger.log(Level.SEVERE, "Exception during submit for Approval operation for request: {0} {1}",  new Object[]{apiRequest.entityId,ex});
        }
        finally {
            // apiRequest.er holds only messages copied from the approval helpers. Any non-SUCCESS
            // among them replaces em in the response.
            if (apiRequest.er.getMessages()!= null) {
                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();
                for(EntityMessages msg: msgs){
                    if(MessageType.SUCCESS != msg.getFinalStatus()){
                        hasFailure = true;
                    }
                }
                if (hasFailure)
                    response.addMessages(apiRequest.er.getMessages());
                else
                    response.addMessages(em);
            }
            else
                response.addMessages(em);
        }
        return new APIResult(response);
    }

    public APIResult getApprovalNotificationContent(APIRequest apiRequest) {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("notification");
        try {
            Long requestId = apiRequest.entityId;
            boolean isAuthorzied = true;
            // For adding another level, the current level must be approved and must be below the
            // maximum level count. For example, with a maximum of 3 and current level 3, the
            // request is refused.
            if("ADD_APPROVAL_LEVEL".equalsIgnoreCase(apiRequest.inputData.getContextParam())) { //for 'Add another Approval Level' operation
                Row currentLevelRow = RequestMLAUtil.getInstance().getCurrentApprovalLevelRow(requestId);
                int level = (int)currentLevelRow.getInt("level");
                Long currentLevelStatusId = (Long)currentLevelRow.getLong("status_id");
                if(!MultiLevelApprovalUtil.approved.equals(currentLevelStatusId) || level == RequestMLAValidator.getInstance().getMaxAllowedApprovalLevels(requestId)) {
                    isAuthorzied = false;
                }
            }
            // A refusal from either check fails with 4002 before any notification content is
            // built.
            if(!isAuthorzied || RequestMLAUtil.getInstance().isApprovalActionsDisabled(requestId, null)) {
                throw new SDPAPIException("sdp.api.unauthorized", 4002);
            }

            // Notification content is built for the user in the API context.
            JSONObject notificationContent = RequestMLAHandler.getInstance().getNotificationJSON(requestId, ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
            response.setData(notificationContent);
        }  catch (Exception ex) {
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            response.addMessages(em);
        }
        return new APIResult(response);
    }
    public APIResult getUDFMappingNames(){
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("udf_mapping_names");
        try{
            // The mapping JSON from RequestUDFUtil is returned directly as the data.
            er.setData(RequestUDFUtil.getInstance().getUDFNameMappingJson(false, false, null));
            er.addMessages(em);
        }
        catch(Exception ex) {
            em.addFailure(ex);
            er.addMessages(em);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            ex.printStackTrace();
        }
        return new APIResult(er);
    }
    public APIResult getProductionPortalsWithRequestPermissions() {
        // A portal qualifies only when the caller is a technician there and holds both of these
        // roles.
        String[] REQUIRED_ROLES = new String[]{"CreateRequests", "ModifyRequests"};
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_portal_child_request");
        try {
            // The accessible portals are listed through an internal list call with authorization
            // and basic validation enforced.
            InternalAPICallDetail.InternalAPICallResult apiResponse = InternalAPICallDetail.GetListAPICallBuilder
                    .getBuilderForGetListAPI("/accessibleportals")
                    .setSkipAuthorization(false)
                    .setSkipBasicValidation(false)
                    .setEntity(Entity.getByName("accessibleportal"))
                    .buildAndInvoke();
            // A failed portal listing is returned as it stands, with no filtering.
            if (!apiResponse.isAPICallSuccessfull()) {
                return apiResponse.getApiResult();
            }
            JSONArray accessiblePortals = apiResponse.getResultJSON().getJSONArray("accessibleportal");
            JSONArray filteredPortals = new JSONArray();
            // The helpdesk thread-local is switched to each portal in turn so that role checks run
            // in that portal. The finally block restores the original value even if a check
            // throws.
            Long originalHelpdeskId = MDHThreadLocal.getHelpdesk();
            try {
                for (int i = 0; i < accessiblePortals.length(); i++) {
                    JSONObject portal = accessiblePortals.getJSONObject(i);
                    Long portalId = portal.getLong("id");
                    String status = portal.getString("status");

                    // Only portals whose status equals "Production" exactly, which is
                    // case-sensitive, are checked. Others are skipped without switching context.
                    if ("Production".equals(status)) {
                        MDHThreadLocal.setHelpdeskId(portalId);
                        boolean isTechnician = ServiceDeskUtil.getInstance().isTechnicianInAPIContext();
                        boolean hasRequiredRoles = ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext(REQUIRED_ROLES, true);
                        if (isTechnician && hasRequiredRoles) {
                            filteredPortals.put(portal);
                        }

                    }
                }
            } finally {
                MDHThreadLocal.setHelpdeskId(originalHelpdeskId);
            }
            // The filtered portals are returned under the same accessibleportal key used by the
            // listing.
            er.setData(new JSONObject().put("accessibleportal", filteredPortals));
            er.addMessages(em);
            return new APIResult(er);
        } catch (Exception e) {
            em.addFailure(e);
            er.addMessages(em);
            logger.log(Level.SEVERE, e.getMessage(), e);
            return new APIResult(er);
        }
    }

    
   
}
