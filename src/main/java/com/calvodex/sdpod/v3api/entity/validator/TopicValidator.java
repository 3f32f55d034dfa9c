/*
 * Validates topic add and update requests and spreads a parent topic's support-group restriction.
 * A topic may not name itself as parent. For top-level adds and updates outside the
 * configure_visibility operation, a new topic under a restricted parent inherits the parent's
 * active groups. Any supplied group mapping must be a subset of the parent's groups and, for
 * non-admins, must also pass a permission check against the caller's own groups. Only admins may
 * move a topic to a new parent; if that parent is restricted, its mapping is pushed to the
 * sub-topics through a queued sub-request, and the related solutions are updated. The parent
 * class's validateAndPreProcess runs last.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.kbase.util.TopicUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validation class for <code>topic</code> entity
 * Extends {@link DefaultEntityValidator}
 */
public class TopicValidator extends DefaultEntityValidator {


    public TopicValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean,EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        JSONObject inputData = apiRequest.inputData.getInputJSON();
        JSONObject topicData = inputData != null ? inputData.optJSONObject("topic") : null;
        JSONObject parentTopic = newBean.optJSONObject("parent");
        // Ids are compared with optLong, so a missing id on either side reads as 0.
        if(EntityOperation.UPDATE == apiRequest.operation && parentTopic != null && parentTopic.optLong("id")==newBean.optLong("id")){
            throw new SDPAPIException(4001);
        }
        // Sub-requests skip this whole block, including the sub-request queued further down.
        if ((EntityOperation.UPDATE == apiRequest.operation || EntityOperation.ADD == apiRequest.operation) && !apiRequest.isSubRequest()){
            EntityBeanObject parentTopicEBO = null;
            if (!"configure_visibility".equals(apiRequest.convenienceOperationName)) {
                List parentSGList = new ArrayList();
                JSONArray topicSGArr = new JSONArray();
                // A parent counts as restricted only when the parent object in the bean has
                // has_support_group; its mapping is then loaded from the stored parent topic.
                if (parentTopic != null && parentTopic.optBoolean("has_support_group")) {
                    parentTopicEBO = SDPAPIUtil.getEntityBeanObject("topic", parentTopic.optLong("id"));
                    topicSGArr = parentTopicEBO.optJSONArray("support_group_mapping");
                    ArrayList<JSONObject> activeGrp = new ArrayList<>();
                    // parentSGList collects every parent group id, active or not, for the subset
                    // check, while only active groups are copied onto a newly added topic.
                    for (Object grp : topicSGArr) {
                        JSONObject grpObj = (JSONObject) grp;
                        long id = grpObj.getLong("id");
                        parentSGList.add(id);
                        boolean isActive = QueueUtil.getInstance().isActiveGroup(id);
                        if (isActive) {
                            activeGrp.add(grpObj);
                        }
                    }
                    if (EntityOperation.ADD == apiRequest.operation) {
                        newBean.put("support_group_mapping", activeGrp).put("has_support_group", true);
                    }
                }
                // has_support_group defaults to true when absent, so a mapping sent without the
                // flag is still checked.
                if (topicData != null && topicData.has("support_group_mapping") && topicData.optBoolean("has_support_group", true)) {
                    JSONArray SGArr = topicData.optJSONArray("support_group_mapping");
                    List idList = SDPAPIUtil.getIDListFromResponse(topicData.optJSONArray("support_group_mapping"));
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                        Collection techSG = QueueUtil.getInstance().getQueuesOfTech(apiRequest.userId).keySet();
                        // A technician who belongs to no groups passes the permission check
                        // outright.
                        boolean isValid = techSG.isEmpty() ? true : SolutionUtil.getInstance().checkUserPermission(SGArr, techSG);
                        if (!isValid) {
                            throw new SDPAPIException(4001, "support_group_mapping");
                        }
                    }
                    // Every requested group id must be among the parent's. When the parent is
                    // unrestricted, parentSGList is empty, so any non-empty mapping is rejected.
                    if (!parentSGList.containsAll(idList)) {
                        throw new SDPAPIException(4001, "support_group_mapping");
                    }
                }
            }
            if(topicData != null && topicData.optJSONObject("parent") != null &&  EntityOperation.UPDATE == apiRequest.operation){
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    throw new SDPAPIException(4002,"topic");
                }else{
                    Long parentId = topicData.optJSONObject("parent").optLong("id");
                    // The parent bean loaded above is reused when present; otherwise it is fetched
                    // by the id in the input's parent object.
                    parentTopicEBO= parentTopicEBO == null ? SDPAPIUtil.getEntityBeanObject("topic",parentId) : parentTopicEBO;
                    if(parentTopicEBO.optBoolean("has_support_group")){
                        ArrayList<Long> subTopicIds = TopicUtil.getInstance().getSubTopicIds(apiRequest.entityId);
                        // The array is one slot larger than the sub-topic list so that this
                        // topic's own id fills the last slot. For example, sub-topics [7,9] give
                        // [7,9,thisId].
                        Long[] subTopicArr = new Long[subTopicIds.size()+1];
                        if(subTopicIds.size()>0) {
                            JSONObject topic = new JSONObject();
                            topic.put("support_group_mapping",parentTopicEBO.optJSONArray("support_group_mapping"));
                            topic.put("has_support_group", true);
                            InputData inputData1 = new InputData(topic, Entity.getByName("topic"), subTopicIds.toArray(subTopicArr), false);
                            APIRequest.SubApiRequest subRequest = apiRequest.addSubRequest(null, inputData1, true);
                            // The queued sub-request skips basic validation and authorization;
                            // only callers holding SDAdmin reach this point.
                            subRequest.requestPolicy.skipBasicValidation = true;
                            subRequest.requestPolicy.skipAuthorization = true;
                        }
                        subTopicArr[subTopicArr.length-1]=apiRequest.entityId;
                        Map<Long, JSONObject> solutionIDs = TopicUtil.getInstance().getSolutionObject(subTopicArr);
                        if (solutionIDs != null && solutionIDs.size() > 0) {
                            TopicUtil.getInstance().updateSolutionfields(solutionIDs);
                        }
                        newBean.put("has_support_group", true);
                        newBean.put("support_group_mapping", parentTopicEBO.optJSONArray("support_group_mapping"));
                    }
                }
            }
        }
        super.validateAndPreProcess(oldBean,newBean);
    }
}
