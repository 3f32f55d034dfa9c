/*
 * Validates and normalizes a solution bean before the v3 API saves it, then hands it to the
 * default entity validator. validateAndPreProcess reads the operation, user and input from the API
 * request held by APIContext. On update or delete with no convenience operation name, it rejects
 * trashed solutions and checks the technician's support-group permission through
 * checkSolutionPermissionForUser. On add, it sets the workaround type and copies resolution
 * attachments through getNewAttachmentIdsForCopy. On add or update it checks support groups
 * against the topic, rebuilds owners through checkAndValidateOwnerField, gates user groups on the
 * public flag and orders review and expiry dates.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolutionValidator extends DefaultEntityValidator{
    public SolutionValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // Operation, user id, entity id and raw input are read from the API request held by
        // APIContext, not passed as parameters.
        APIRequest apiRequest = APIContext.getAPIRequest();
        /*Solution can't be updated or deleted once trashed*/
        boolean isTrashed = oldBean != null && null != oldBean.optJSONObject("deleted_time");
        // Only plain update and delete calls are gated here; a trashed solution and a missing
        // permission both raise the same 4002 code.
        if ((EntityOperation.UPDATE == apiRequest.operation || EntityOperation.DELETE == apiRequest.operation) && apiRequest.convenienceOperationName == null) {
            if (isTrashed) {
                throw new SDPAPIException(4002);
            }
            boolean hasPermission = checkSolutionPermissionForUser(apiRequest, oldBean, newBean);
            if(!hasPermission) {
                throw new SDPAPIException(4002);
            }
        }
        // On add, an association whose module is PROBLEM_WORKAROUND (any letter case) sets the
        // type to WorkAround. When the module is exactly "Resolution", the attachment list is
        // rewritten so attachments from that resolution are copied onto the new solution.
        if (EntityOperation.ADD == apiRequest.operation) {
            Long userID = apiRequest.userId;
            Long solutionId = apiRequest.entityId;
            if (newBean.has("solution_association")) {
                JSONObject solution_association = newBean.getJSONObject("solution_association");
                String module = solution_association.getString("module");
                Long resolutionID = solution_association.getLong("associate_id");
                if (module.equalsIgnoreCase("PROBLEM_WORKAROUND")){
                    newBean.put("type","WorkAround");
                }
                if (resolutionID != null && "Resolution".equals(module)) {
                    JSONArray attachArray = newBean.optJSONArray("attachments");
                    if(attachArray != null && attachArray.length() > 0) {
                        attachArray = getNewAttachmentIdsForCopy(attachArray, userID, resolutionID, solutionId);
                        newBean.put("attachments", attachArray);
                    }
                }
            }
        }


        // The topic bean is fetched at most once and shared by the support-group check and the
        // owner check below.
        EntityBeanObject topicEBO = null;
        if (( EntityOperation.ADD == apiRequest.operation || EntityOperation.UPDATE == apiRequest.operation) && apiRequest.convenienceOperationName == null) {
            JSONObject inputData = apiRequest.inputData.getInputJSON();
            JSONObject solData = inputData != null ? inputData.optJSONObject("solution") : null;
            if(newBean != null && newBean.has("support_group_mapping")) {
                JSONObject topic = newBean.optJSONObject("topic") ;
                if (topic.optBoolean("has_support_group")) {
                    if(solData != null && solData.has("topic") && EntityOperation.UPDATE == apiRequest.operation) {
                        Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
                        // A move_topic update whose only bean difference is the topic empties both
                        // support groups and owners instead of checking them against the topic's
                        // groups.
                        if(solData.optString("for").equals("move_topic") && diff.size() == 1 && diff.containsKey("topic")) {
                            newBean.put("support_group_mapping" , new JSONArray());
                            newBean.put("owner" , new JSONArray());
                        } else {
                            topicEBO = topicEBO == null ? SDPAPIUtil.getEntityBeanObject("topic", topic.optLong("id")) : topicEBO;
                            List topicSG = topicEBO.optJSONArray("support_group_mapping").toList();
                            // Group ids are pulled from the maps toList returns. Every requested
                            // id must appear among the topic's ids: with topic groups {1,2}, a
                            // request for {2} passes and a request for {2,3} raises 4001.
                            List topicSGlist = (List) topicSG.stream().map(grp -> ((HashMap) grp).get("id")).collect(Collectors.toList());
                            List SGList = newBean.optJSONArray("support_group_mapping").toList();
                            List SGIdList = (List) SGList.stream().map(grp -> ((HashMap) grp).get("id")).collect(Collectors.toList());
                            if (!topicSGlist.containsAll(SGIdList)) {
                                throw new SDPAPIException("Provided support groups should be within the topic support groups", 4001, "support_group_mapping");
                            }
                        }
                    } else {
                        // Same containment check for adds, and for updates whose input has no
                        // solution topic.
                        topicEBO = topicEBO == null ? SDPAPIUtil.getEntityBeanObject("topic", topic.optLong("id")) : topicEBO;
                        List topicSG = topicEBO.optJSONArray("support_group_mapping").toList();
                        List topicSGlist = (List) topicSG.stream().map(grp -> ((HashMap) grp).get("id")).collect(Collectors.toList());
                        List SGList = newBean.optJSONArray("support_group_mapping").toList();
                        List SGIdList = (List) SGList.stream().map(grp -> ((HashMap) grp).get("id")).collect(Collectors.toList());
                        if (!topicSGlist.containsAll(SGIdList)) {
                            throw new SDPAPIException("Provided support groups should be within the topic support groups", 4001, "support_group_mapping");
                        }
                    }
                }
            }

            // The groups that limit owners are the bean's own non-empty support groups first; only
            // when those are absent or empty are the topic's groups used, if the topic has any.
            if(newBean.has("owner")) {
                JSONArray SGArr = new JSONArray();
                JSONArray topicSGArr = new JSONArray();
                boolean hasSG = false, hasTopicSG = false;
                if (newBean.has("support_group_mapping") && newBean.optJSONArray("support_group_mapping").length() > 0) {
                    hasSG = true;
                    SGArr = newBean.optJSONArray("support_group_mapping");
                } else if (newBean.has("topic") && newBean.optJSONObject("topic").optBoolean("has_support_group")) {
                    hasTopicSG = true;
                    JSONObject topic = newBean.optJSONObject("topic") ;
                    topicEBO = topicEBO == null ? SDPAPIUtil.getEntityBeanObject("topic", topic.optLong("id")) : topicEBO;
                    topicSGArr = topicEBO.optJSONArray("support_group_mapping");
                }

                JSONArray ownerArray = newBean.getJSONArray("owner");
                JSONArray newOwnerArray = new JSONArray();
                if(ownerArray != null && ownerArray.length() > 0) {
                    for (int i = 0; i < ownerArray.length(); i++) {
                        JSONObject owner = ownerArray.getJSONObject(i);
                        // The owner id comes from "id" if present, else from a lookup by "name",
                        // else it stays null.
                        Long id = owner.has("id") ? owner.optLong("id") : (owner.has("name") ? ServiceDeskUtil.getInstance().getUserID(owner.getString("name")) : null);
                        String name = owner.has("name") ? owner.optString("name") : null;
                        // Owners with the SDAdmin role skip the scope and existence checks and are
                        // rebuilt as a bare user bean holding only the id.
                        if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",id)) {
                            boolean isValid = false;
                            // A non-admin owner is valid when checkUserPermission accepts the
                            // limiting groups against the keys of the owner's technician queue
                            // map.
                            if(hasSG) {
                                Collection techSG = QueueUtil.getInstance().getQueuesOfTech(id).keySet();
                                isValid = SolutionUtil.getInstance().checkUserPermission(SGArr, techSG);
                            } else if (topicSGArr.length() > 0) {
                                Collection techSG = QueueUtil.getInstance().getQueuesOfTech(id).keySet();
                                isValid = SolutionUtil.getInstance().checkUserPermission(topicSGArr, techSG);
                            }
                            // If the topic is flagged with support groups but its mapping is
                            // empty, isValid stays false and hasTopicSG is true, so every
                            // non-admin owner is rejected with 4001.
                            if( (hasSG || hasTopicSG) && !isValid) {
                                throw new SDPAPIException(4001, "Owner does not sufficient scope");
                            }
                            // With no limiting groups, a non-admin owner still has to exist and
                            // hold ModifySolutions.
                            EntityBeanObject ownerObject = checkAndValidateOwnerField(id, name);
                            newOwnerArray.put(ownerObject);
                        } else {
                            EntityBeanObject ownerObject = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
                            ownerObject.setId(id);
                            ownerObject.put("id", id);
                            newOwnerArray.put(ownerObject);
                        }

                    }
                    // The owner list is replaced by beans that carry only ids, so names sent in
                    // the request are dropped. An empty owner array is left as sent.
                    newBean.put("owner", newOwnerArray);
                }

            }

            // User groups are checked only when the mapping is present, not JSON null and
            // non-empty.
            if(newBean.has("user_group_mapping") && !newBean.isNull("user_group_mapping") && newBean.getJSONArray("user_group_mapping").length() > 0) {
                // On add, user groups need is_public true in the request itself; a missing flag
                // counts as private.
                if(EntityOperation.ADD == apiRequest.operation && (!newBean.has("is_public") || !newBean.getBoolean("is_public"))) {
                    throw new SDPAPIException(4001, "Private solution hence user group association rejected. Use is_public as true to associate");
                }
                /* Code to handle in case of update operation */
                 if(EntityOperation.UPDATE == apiRequest.operation) {
                    // On update, a stored private solution needs is_public true in the request. A
                    // stored public one passes even when the request sends is_public false.
                    boolean isPublic = oldBean.getBoolean("is_public");
                    if(isPublic == Boolean.FALSE && (!newBean.has("is_public") || !newBean.getBoolean("is_public"))) {
                        throw new SDPAPIException(4001, "Private solution hence user group association rejected. Use is_public as true to associate");
                    }
                }

                if (EntityOperation.ADD == apiRequest.operation || EntityOperation.UPDATE == apiRequest.operation) {
                    JSONArray userGroupArray = newBean.getJSONArray("user_group_mapping");
                    int userGroupArrayLength = userGroupArray.length();
                    for (int i = 0; i < userGroupArrayLength; i++) {
                        /*Check whether the user group provided exists*/
                        if (userGroupArray.getJSONObject(i).has("id")) {
                            Long userGroupId = userGroupArray.getJSONObject(i).optLong("id");
                            String userGroupName = UserGroupUtil.getInstance().getUserGroupName(userGroupId);
                            if(userGroupName == null || "".equals(userGroupName)) {
                                throw new SDPAPIException("Provided User Group doesn't exits", 4001, "user_group_mapping");
                            }
                        } else if (userGroupArray.getJSONObject(i).has("name")) {
                            String userGroupName = userGroupArray.getJSONObject(i).optString("name");
                            Long userGroupId = UserGroupUtil.getInstance().getUserGroupID(userGroupName);
                            // A null or non-positive id from the name lookup is treated as a
                            // missing group.
                            if(userGroupId == null || userGroupId <= 0) {
                                throw new SDPAPIException("Provided User Group doesn't exits : "+ userGroupName, 4001, "user_group_mapping");
                            }
                        }
                    }
                }
            }

            /* Reject a Solution Expiry date earlier than the Solution Review date*/
            if(newBean != null && (newBean.has("review_date") || newBean.has("expiry_date"))
               && !newBean.isNull("review_date") && !newBean.isNull("expiry_date")){
                // isNull is also true for a missing key, so the comparison runs only when both
                // dates are present. A value of -1 on either side skips it: review 2000 with
                // expiry 1000 raises 4001, equal values pass.
                Long reviewDate = ((JSONObject)newBean.get("review_date")).getLong("value");
                Long expiryDate = ((JSONObject)newBean.get("expiry_date")).getLong("value");
                if(expiryDate != -1 && reviewDate != -1 &&  expiryDate < reviewDate){
                    throw new SDPAPIException(4001, "Solution Expiry date should be greater than solution review date");
                }
            }
        }

        // Base validation runs last, so it sees the rewritten owners, attachments, type and
        // support groups.
        super.validateAndPreProcess(oldBean, newBean);
    }

    /**
     * Lists the first page of resolution attachments for the associated request through the list
     * API as the logged-in user. Input ids found in that list are copied onto the solution by
     * handleAttachments, and the returned ids replace them. Other ids are kept as sent. If the
     * request has no resolution attachments, the input array is returned unchanged.
     */
    private JSONArray getNewAttachmentIdsForCopy(JSONArray attachArray, Long loggedInUserID, Long requestId, Long solutionId) throws Exception {
        ArrayList<Long> associatedAttIds = new ArrayList<Long>();
        ArrayList<Long> attIds = new ArrayList<Long>();
        ArrayList<Long> resolutionAttIds = new ArrayList<Long>();


        String urlPath = "/requests/" + requestId + "/resolution_attachments/";
        NavigationInfo navigationInfo = APIFrameworkUtil.getNavigationInfo(urlPath);
        JSONObject listInfoJSON = new JSONObject();
        listInfoJSON.put("start_index", "1");
        // Only rows 1 to 50 are fetched, so a resolution attachment beyond that page is treated
        // like an ordinary attachment and kept as sent.
        listInfoJSON.put("row_count", "50");
        JSONObject inputData = new JSONObject().put("list_info", listInfoJSON);

        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("attachment", inputData, navigationInfo, null, null, loggedInUserID, Boolean.FALSE, Boolean.FALSE, null, null, null, Boolean.FALSE);
        JSONObject[] reqResolutionAttDetails =((JSONObject[]) apiRequest.er.getData());

        if(reqResolutionAttDetails.length > 0){
            for (JSONObject resolutionAttDetail : reqResolutionAttDetails) {
                resolutionAttIds.add(resolutionAttDetail.getLong("id"));
            }
            for(int i=0;i < attachArray.length();i++){
                JSONObject attachJson = (JSONObject) attachArray.get(i);
                Long attachmentId = attachJson.getLong("id");
                // With resolution ids {10,11} and input [10,20], 10 goes to the copy list and 20
                // is kept. The result holds the new id for 10, followed by 20.
                if(resolutionAttIds.contains(attachmentId)){
                    associatedAttIds.add(attachmentId);
                }else{
                    attIds.add(attachmentId);
                }
            }
            /*Handle the resolution attachments for the solution and take the returned attachment ids from the response.*/
            APIResult res = AttachmentAPIUtil.getInstance().handleAttachments(associatedAttIds, (NavigationInfo) null, Entity.getByName("solution"), solutionId, loggedInUserID, "attachments", "request");
            // handleAttachments may return one object or an array, so both are turned into a
            // JSONArray.
            JSONArray attachmentDetails = res.er.getData() instanceof JSONObject ? new JSONArray().put((Object)res.er.getData()) : new JSONArray((Object)res.er.getData());
            JSONArray newArrayForCopy = new JSONArray();
            for(int i=0;i<attachmentDetails.length();i++){
                JSONObject toObj = attachmentDetails.optJSONObject(i);
                Long attachmentId = toObj.getLong("id");
                // Each entry becomes a bare attachment bean holding only its id. Copied
                // attachments come first, then the untouched ones.
                EntityBeanObject attachBean = EntityBeanObject.getNewBeanObject(Entity.getByName("attachment"));
                attachBean.setId(attachmentId);
                newArrayForCopy.put(attachBean);
            }

            /*Add the non-associated requested attachment to newArrayForCopy*/
            for (int i = 0; i < attIds.size(); i++){
                Long attachmentId = attIds.get(i);
                EntityBeanObject attachBean = EntityBeanObject.getNewBeanObject(Entity.getByName("attachment"));
                attachBean.setId(attachmentId);
                newArrayForCopy.put(attachBean);
            }
            return newArrayForCopy;
        }
        return attachArray;
    }

    /**
     * Raises 4001 when the id is null, not positive or has no user name, and 4002 when the user
     * lacks ModifySolutions. Both messages get ": name" appended when a non-empty name was given.
     */
    private EntityBeanObject checkAndValidateOwnerField(Long id, String ownerName) throws Exception {
        if(id == null || id <= 0 || ServiceDeskUtil.getInstance().getUserName(id) == null) {
            String message = "Provided user doesn't exits";
            message = ((ownerName != null) && !"".equals(ownerName)) ? message + " : " + ownerName: message;
            throw new SDPAPIException(message, 4001, "owner");
        } else if(!ServiceDeskUtil.getInstance().isUserContainsRole("ModifySolutions",id)) {
            String message = "Provided user doesn't have sufficient scope";
            message = ((ownerName != null) && !"".equals(ownerName)) ? message + " : " + ownerName: message;
            throw  new SDPAPIException(message, 4002, "owner");
        } else {
            EntityBeanObject ownerObject = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
            ownerObject.setId(id);
            ownerObject.put("id", id);
            return ownerObject;
        }
    }

    /**
     * Only technicians without SDAdmin (checked by the one-argument role lookup) are restricted;
     * everyone else gets true. When the stored solution's topic has support groups, an empty topic
     * mapping denies access, and otherwise the user's queues must pass checkUserPermission against
     * them. Then the solution's own groups are checked the same way, except that an empty list
     * allows access.
     */
    private boolean checkSolutionPermissionForUser(APIRequest apiRequest, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        Long userID = apiRequest.userId;
        boolean isTech = ServiceDeskUtil.getInstance().isTechnicianCheck(userID);
        if (isTech && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            EntityBeanObject solEBO = oldBean;

            Collection techSG = null;
            if (solEBO != null && solEBO.optJSONObject("topic") != null && solEBO.optJSONObject("topic").optBoolean("has_support_group")) {
                EntityBeanObject topicEBO = SDPAPIUtil.getEntityBeanObject("topic", solEBO.optJSONObject("topic").optLong("id"));
                JSONArray topicSG = topicEBO.optJSONArray("support_group_mapping");
                if (topicSG.length() == 0) {
                    return false;
                } else {
                    techSG = QueueUtil.getInstance().getQueuesOfTech(userID).keySet();
                    if (!SolutionUtil.getInstance().checkUserPermission(topicSG, techSG)) {
                        return false;
                    }
                }
            }
            // A null oldBean skips every check and returns true; the queue set fetched for the
            // topic check is reused here.
            if (solEBO != null) {
                JSONArray supportGrps = solEBO.optJSONArray("support_group_mapping");
                if (supportGrps.length() == 0) {
                    return true;
                }
                techSG = techSG == null ? QueueUtil.getInstance().getQueuesOfTech(userID).keySet() : techSG;
                if (!SolutionUtil.getInstance().checkUserPermission(supportGrps, techSG)) {
                    return false;
                }
            }
        }
        return true;
    }

}
