/*
 * Adjusts request approval-level and approval JSON before it goes out through the v3 API. For
 * approval levels it fills the type and associated_entity fields when they are requested, marks
 * the last decided level as current unless the request uses a workflow approval, and renames rule
 * values to the names used for template rules. For approvals it adds an approval_link, reusing or
 * looking up the approval key, only when the logged-in user is the approver and the approval is
 * pending. One eagerly built instance is shared through getInstance, and the last level id is
 * cached per API request.
 */
package com.calvodex.servicedesk.workorder.approval.transformer;

import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.util.RequestFlowBuilderUtil;
import com.calvodex.servicedesk.approval.MLAModuleTransformer;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RequestMLATransformer extends MLAModuleTransformer {

    /**
     * Created once in the static block; the private constructor leaves getInstance as the only way
     * to reach it.
     */
    private static RequestMLATransformer requestMLATransformer = null;
    
    private static final Logger LOGGER = Logger.getLogger(RequestMLATransformer.class.getName());
    
    static {
        requestMLATransformer = new RequestMLATransformer();
    }

    public static RequestMLATransformer getInstance() {
        return requestMLATransformer;
    }

    private RequestMLATransformer(){
    }
      
    @Override
    public void transformJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo, String entityName) throws Exception{
        // The approval_level test must come first: any name containing approval_level also
        // contains approval and would otherwise take the approver branch.
        if(entityName.contains("approval_level")) {
            List<String> fieldsRequired = null;
            // A null list info or a null required-field list means every field is wanted, so both
            // defaults below are added.
            if(listInfo != null){
                fieldsRequired = listInfo.getRequiredFields();
            }
            if(fieldsRequired == null || fieldsRequired.contains("value")) { 
                entityJSON.put(Entity.getByName("approval_level").getFieldByName("type"),"template_configurations");
            }
            if(fieldsRequired == null || fieldsRequired.contains("associated_entity")) {
                entityJSON.put("associated_entity","request");
            }
            // The request object and its id are read unconditionally; isWorkFlowApproval gates
            // both the is_current flag and the rule renaming.
            JSONObject requestJSON = entityJSON.getJSONObject("request");
            Long requestId = requestJSON.getLong("id");
            Boolean isWorkFlowApproval = RequestFlowBuilderUtil.getInstance().isWorkFlowApproval(requestId);
            JSONObject approvalLevelStatusJson = entityJSON.optJSONObject("status");
            // Only levels whose status id equals the denied or approved constant can be marked
            // current; pending levels get no is_current.
            if(approvalLevelStatusJson != null && (MultiLevelApprovalUtil.denied.equals(approvalLevelStatusJson.getLong("id")) || MultiLevelApprovalUtil.approved.equals(approvalLevelStatusJson.getLong("id"))) ) {
                Long approvalLevelId = entityJSON.getLong("id");
                APIRequest apiReq=APIContext.getAPIRequest();
                // The last level id is kept as a transient value on the current API request under
                // a single key. When several levels are transformed in the same request, it is
                // looked up only for the first and reused afterwards.
                Long lastLevelId=(Long)apiReq.getTransientValue("lastLevelId");
                if(lastLevelId==null){
                    lastLevelId = RequestMLAUtil.getInstance().getLastApprovalLevelId(entityJSON.getJSONObject("request").getLong("id"));
                    apiReq.setTransientValue("lastLevelId", lastLevelId);
                }
                if(lastLevelId.equals(approvalLevelId) && !isWorkFlowApproval) {
                    entityJSON.put("is_current",Boolean.TRUE);
                }
            }
            // Rule renaming maps anyone to anyone_approves, all to everyone_approves and
            // first_response to first_response_action; any other value is left as it is, and
            // workflow approvals are never renamed.
            if(!isWorkFlowApproval && entityJSON.has("rule")){
                JSONObject ruleJSON = entityJSON.getJSONObject("rule");
                if(ruleJSON != null && ruleJSON.has("value")){
                    String ruleType = ruleJSON.getString("value");
                    if(ruleType.equals("anyone")){
                        ruleJSON.put("value","anyone_approves");
                    }
                    else if(ruleType.equals("all")){
                        ruleJSON.put("value","everyone_approves");
                    }
                    else if(ruleType.equals("first_response")){
                        ruleJSON.put("value","first_response_action");
                    }
                }
            }
        }
        else if(entityName.contains("approval")) {
            // The link is built only for the approver viewing their own approval, and only while
            // isStatusTypePending accepts its status id.
            Long loggedInUser= ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
            JSONObject approverJSON = entityJSON.optJSONObject("approver");
            if(approverJSON != null) {
                Long approver = approverJSON.getLong("id");
                if(loggedInUser.equals(approver)){
                    JSONObject approvalStatus = entityJSON.getJSONObject("status");
                    Long statusId = approvalStatus.getLong("id");
                    if(RequestMLAUtil.getInstance().isStatusTypePending(statusId)){
                        JSONObject approvalLevelJSON = entityJSON.getJSONObject("approval_level");
                        JSONObject requestJSON = approvalLevelJSON.getJSONObject("request");
                        Long requestId = requestJSON.getLong("id");
                        String key;
                        // A non-empty key already on the entity is kept; otherwise it is fetched
                        // by entity id and written back, so the entity carries the same key as the
                        // link.
                        if(entityJSON.has("key") && !entityJSON.optString("key").isEmpty()){
                            key = entityJSON.optString("key");
                        } else {
                            key = ApprovalUtil.getInstance().getApprovalKeyForId(entityJSON.getId());
                            entityJSON.put("key",key);
                        }
                        // Request 5, key k, approver 7 and approval 9 yield
                        // /approval/Approve.jsp?ITEMID=5&woID=5&MODULE=Request&KEY=k&USERID=7&PORTALID=
                        // followed by the current helpdesk and &approval_id=9.
                        String val = ("/approval/Approve.jsp?ITEMID=" + requestId) + "&woID=" + requestId + "&MODULE=Request&KEY=" + key + "&USERID=" + approver + "&PORTALID=" + MDHThreadLocal.getHelpdesk()+"&approval_id="+entityJSON.getLong("id");
                        entityJSON.put("approval_link", val);
                    }
                }
            }
        }
    }
}
