/*
 * Validates and rewrites solution input before the base entity validation runs, reading the
 * current operation from the request held by APIContext. On add, a solution created from a request
 * resolution gets that resolution's attachments copied onto it, and a PROBLEM_WORKAROUND source
 * sets the solution type to WorkAround. On plain add or update, it turns owners into user beans
 * that must hold the ModifySolutions role. It also checks that mapped user groups exist and that
 * the solution is public, and rejects an expiry date earlier than the review date. The superclass
 * runs only after these rewrites, so it sees the rebuilt owner and attachment arrays.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolutionValidator extends DefaultEntityValidator {
    public SolutionValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // The operation, user id and entity id all come from the request in APIContext, not from
        // the beans passed in.
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (EntityOperation.ADD == apiRequest.operation) {
            Long userID = apiRequest.userId;
            Long solutionId = apiRequest.entityId;
            if (newBean.has("solution_association")) {
                JSONObject solution_association = newBean.getJSONObject("solution_association");
                // getString and getLong throw if solution_association lacks module or
                // associate_id, so an association must carry both.
                String module = solution_association.getString("module");
                Long resolutionID = solution_association.getLong("associate_id");
                // The module is matched case-insensitively here, but the Resolution check below is
                // case-sensitive.
                if (module.equalsIgnoreCase("PROBLEM_WORKAROUND")) {
                    newBean.put("type", "WorkAround");
                }
                if((resolutionID != null) && ("Resolution").equals(module)) {
                    JSONArray attachArray = newBean.optJSONArray("attachments");
                    if (attachArray != null && attachArray.length() > 0) {
                        // Attachments are rewritten only when at least one is sent, and the
                        // returned array replaces the input so copied resolution attachments point
                        // at their new ids.
                        attachArray = getNewAttachmentIdsForCopy(attachArray, userID, resolutionID, solutionId);
                        newBean.put("attachments", attachArray);
                    }
                }
            }
        }
        // Convenience operations skip the owner, user group and date checks entirely; only direct
        // add and update requests reach them.
        if ((EntityOperation.ADD == apiRequest.operation || EntityOperation.UPDATE == apiRequest.operation) && apiRequest.convenienceOperationName == null) {
            if (newBean.has("owner")) {
                JSONArray ownerArray = newBean.getJSONArray("owner");
                JSONArray newOwnerArray = new JSONArray();
                // An empty owner array leaves the bean's owner as it was sent.
                if(ownerArray != null && ownerArray.length() > 0 ) {
                    for (int i = 0 ; i < ownerArray.length() ; i++) {
                        // Each entry is resolved by id first, then by name; an entry with neither
                        // is dropped from the rebuilt array.
                        if (ownerArray.getJSONObject(i).has("id")) {
                        	      Long id = ownerArray.getJSONObject(i).optLong("id");
                        	      EntityBeanObject ownerObject = checkAndValidateOwnerField(id,null);
                            newOwnerArray.put(ownerObject);
                        }
                        else if (ownerArray.getJSONObject(i).has("name")){
                        	      // The name is turned into a user id, and the name is also passed
                        	      // on so an error message can quote it.
                        	      Long id = ServiceDeskUtil.getInstance().getUserID(ownerArray.getJSONObject(i).getString("name"));
                            EntityBeanObject ownerObject = checkAndValidateOwnerField(id,ownerArray.getJSONObject(i).getString("name"));
                            newOwnerArray.put(ownerObject);
                        }
                    }
                    // The rebuilt array holds user beans that carry only the id, replacing any
                    // other owner fields the caller sent.
                    newBean.put("owner", newOwnerArray); 
                }
            }
            
            // User group mapping is checked only when the array is present, not null and not
            // empty.
            if (newBean.has("user_group_mapping") && !newBean.isNull("user_group_mapping") && newBean.getJSONArray("user_group_mapping").length() > 0) {
                // On add, is_public must be sent and be true, otherwise the mapping is refused
                // with code 4001.
                if(EntityOperation.ADD == apiRequest.operation && (!newBean.has("is_public") ||!newBean.getBoolean("is_public"))) {
                    throw new com.calvodex.sdpod.v3api.SDPAPIException(4001, "Private solution hence user group association rejected. Use is_public as true to associate");
                }
                if(EntityOperation.UPDATE == apiRequest.operation) {
                    // On update, a solution already public in the old bean passes without
                    // resending is_public, while a private one needs is_public true in the same
                    // request.
                    boolean isPublic = oldBean.getBoolean("is_public");
                    if(isPublic == Boolean.FALSE && (!newBean.has("is_public") || !newBean.getBoolean("is_public"))) {
                        throw new com.calvodex.sdpod.v3api.SDPAPIException(4001, "Private solution hence user group association rejected. Use is_public as true to associate");
                    }
                }
                if(EntityOperation.ADD == apiRequest.operation || EntityOperation.UPDATE == apiRequest.operation) {
                    JSONArray userGroupArray = newBean.getJSONArray("user_group_mapping");
                    int userGroupArrayLength = userGroupArray.length();
                    for (int i = 0 ; i < userGroupArrayLength; i++) {
                        // An entry given by id must map to a non-empty group name, and one given
                        // by name must map to a positive group id; entries with neither are not
                        // checked.
                        if (userGroupArray.getJSONObject(i).has("id")) {
                            Long userGroupId = userGroupArray.getJSONObject(i).optLong("id");
                            String userGroupName = UserGroupUtil.getInstance().getUserGroupName(userGroupId);
                            if (userGroupName == null || "".equals(userGroupName)) {
                                throw new com.calvodex.sdpod.v3api.SDPAPIException("Provided User Group doesn't exits", 4001, "user_group_mapping");
                            }
                        }
                        else if(userGroupArray.getJSONObject(i).has("name")){
                            String userGroupName = userGroupArray.getJSONObject(i).optString("name");
                            Long userGroupId = UserGroupUtil.getInstance().getUserGroupID(userGroupName);
                            if(userGroupId == null || userGroupId <= 0) {
                                throw new com.calvodex.sdpod.v3api.SDPAPIException("Provided User Group doesn't exits" + " : " + userGroupName, 4001, "user_group_mapping");
                            }
                        }
                   }
                }
            }
            
            // org.json isNull is also true for a missing key, so the comparison runs only when
            // both dates are present and not null.
            if(newBean != null && (newBean.has("review_date") || newBean.has("expiry_date")) && ( !newBean.isNull("review_date") && !newBean.isNull("expiry_date"))){
                // Each date is an object whose value field holds the number being compared.
                Long reviewDate = ((JSONObject)newBean.get("review_date")).getLong("value");
                Long expiryDate = ((JSONObject)newBean.get("expiry_date")).getLong("value");
                // -1 means the date is not set
                if( expiryDate != -1 && reviewDate != -1 && expiryDate < reviewDate){
                    // For example, review 2000 with expiry 1500 is rejected, while an expiry of -1
                    // or equal values pass.
                    throw new com.calvodex.sdpod.v3api.SDPAPIException(4001, "Solution Expiry date should be greater than solution review date" );
                }
            }
        }
        // Runs last so base validation works on the rewritten owner and attachment arrays.
        super.validateAndPreProcess(oldBean, newBean);
    }

    // Copies the resolution's attachments to the solution; other attachment ids are kept as they are
    private JSONArray getNewAttachmentIdsForCopy(JSONArray attachArray, Long loggedInUserID, Long requestId, Long solutionId) throws Exception {
        // associatedAttIds collects input ids that belong to the resolution and get copied; attIds
        // collects the rest, which are kept as they are.
        ArrayList<Long> associatedAttIds = new ArrayList<>();
        ArrayList<Long> attIds = new ArrayList<>();
        ArrayList<Long> resolutionAttIds = new ArrayList<>();
        // requestId receives the resolution's associate_id here, and the path lists that request's
        // resolution attachments through the list API.
        String urlPath = "/requests/" + requestId + "/resolution_attachments/";
        NavigationInfo navigationInfo = APIFrameworkUtil.getNavigationInfo(urlPath);
        JSONObject listInfoJSON = new JSONObject();
        // Only the first page of 50 resolution attachments is fetched, so ids beyond it are
        // treated as ordinary attachments.
        listInfoJSON.put("start_index", "1");
        listInfoJSON.put("row_count", "50");
        JSONObject inputData = new JSONObject().put("list_info", listInfoJSON);
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("attachment", inputData, navigationInfo, null, null, loggedInUserID, false, false, null, null, null, false);
        JSONObject[] reqResolutionAttDetails = (JSONObject[]) apiRequest.er.getData();
        // If the resolution has no attachments, the input array is returned untouched.
        if(reqResolutionAttDetails.length > 0) {
            for (JSONObject resolutionAttDetail : reqResolutionAttDetails) {
                resolutionAttIds.add(resolutionAttDetail.getLong("id"));
            }
            for (int i = 0; i < attachArray.length(); i++) {
                JSONObject attachJson = (JSONObject) attachArray.get(i);
                Long attachmentId = attachJson.getLong("id");
                if (resolutionAttIds.contains(attachmentId)) {
                    associatedAttIds.add(attachmentId);
                } else {
                    attIds.add(attachmentId);
                }
            }
            // The matching ids are copied onto the solution entity, and the result holds the new
            // attachment records.
            APIResult res = AttachmentAPIUtil.getInstance().handleAttachments(associatedAttIds, (NavigationInfo) null, Entity.getByName("solution"), solutionId, loggedInUserID, "attachments", "request");
            // The result data may be a single object or a collection, so both forms are turned
            // into a JSONArray.
            JSONArray attachmentDetails = res.er.getData() instanceof JSONObject ? new JSONArray().put(res.er.getData()) : new JSONArray(res.er.getData());
            // Copied attachments come first, then the kept ids; for example, input [5, 7] with
            // resolution attachment 5 copied as 12 yields [12, 7].
            JSONArray newArrayForCopy = new JSONArray();
            for (int i = 0; i < attachmentDetails.length(); i++) {
                JSONObject toObj = attachmentDetails.optJSONObject(i);
                Long attachmentId = toObj.getLong("id");
                EntityBeanObject attachBean = EntityBeanObject.getNewBeanObject(Entity.getByName("attachment"));
                attachBean.setId(attachmentId);
                newArrayForCopy.put(attachBean);
            }
            for (int i = 0; i < attIds.size(); i++) {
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
     * Returns a user bean holding just the id when the user exists and has the ModifySolutions
     * role. It throws 4002 when the role is missing and 4001 when the id is null, not positive, or
     * has no user name.
     */
    private EntityBeanObject checkAndValidateOwnerField(Long id, String ownerName) throws Exception {
    	    if( id != null && id > 0 && ServiceDeskUtil.getInstance().getUserName(id) != null) {
    	    	    if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifySolutions", id)) {
        	    	    EntityBeanObject ownerObject = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
        	        ownerObject.setId(id);
            	    ownerObject.put("id", id);
                	return ownerObject;
                }
        	    else {
        	    	    String message = "Provided user doesn't have sufficient scope";
        	    	    // The owner name is appended only when it is not empty, so lookups made by
        	    	    // id get the bare message.
        	    	    message = ownerName !=null && !"".equals(ownerName) ? message + " : " + ownerName : message;
        	    	    throw new com.calvodex.sdpod.v3api.SDPAPIException(message, 4002, "owner");
        	    }
        	}
        	else {
        		String message = "Provided user doesn't exits";
        	    message = ownerName !=null && !"".equals(ownerName) ? message + " : " + ownerName : message;
        		throw new com.calvodex.sdpod.v3api.SDPAPIException(message, 4001 ,"owner");
        	}
    }
}
