/*
 * Adds derived fields to approval-level and approval JSON for requests before the API returns
 * them. A single shared instance, built in the static block and handed out by getInstance, does
 * all the work in transformJSON, which picks a branch from the entity name. Level entities get
 * fixed type and associated_entity values and, when they qualify, an is_current flag. Approval
 * entities get an approval_link for the logged-in approver. The last level id is stored as a
 * transient value on the current APIRequest, so the lookup runs once per API request.
 */
package com.calvodex.servicedesk.workorder.approval.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.MLAModuleTransformer;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RequestMLATransformer extends MLAModuleTransformer {
	
private static RequestMLATransformer requestMLATransformer = null;
	
	private static Logger logger = Logger.getLogger(RequestMLATransformer.class.getName());
	
	static {
		requestMLATransformer = new RequestMLATransformer();
	}
	
	public static RequestMLATransformer getInstance() {
		return requestMLATransformer;
	}
	
	private RequestMLATransformer() {}

	public void transformJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo,NavigationInfo navInfo,String entityName) throws Exception {
		
		// This test comes before the plain "approval" test because "approval_level" also contains
		// "approval"; swapping them would send level entities into the approval branch.
		if(entityName.contains("approval_level")){
			
			List<String> fieldsRequired = null;
			
			// A null listInfo or a null required-field list counts as every field wanted, so both
			// puts below run.
			if(listInfo != null){
				
				fieldsRequired = listInfo.getRequiredFields();
			}
			if(fieldsRequired == null || fieldsRequired.contains("value")) {
				
				entityJSON.put(Entity.getByName("approval_level").getFieldByName("type"), "template_configurations");
			}
			
			if(fieldsRequired == null || fieldsRequired.contains("associated_entity")) {
				
				entityJSON.put("associated_entity", "request");
			}
			
			JSONObject approvalLevelStatusJson = entityJSON.optJSONObject("status");
			// Only a denied or approved level can be flagged current, and only when its id equals
			// the request's last level id.
			if(approvalLevelStatusJson != null && (MultiLevelApprovalUtil.denied.equals(approvalLevelStatusJson.getLong("id")) || MultiLevelApprovalUtil.approved.equals(approvalLevelStatusJson.getLong("id")))){
				
				Long approvalLevelId = entityJSON.getLong("id");
				APIRequest apiReq = APIContext.getAPIRequest();
				Long lastLevelId	 = (Long) apiReq.getTransientValue("lastLevelId");
				// The first entity in an API request does the lookup and stores the id; later
				// entities in the same request reuse it.
				if(lastLevelId == null){
					
					lastLevelId = RequestMLAUtil.getInstance().getLastApprovalLevelId(entityJSON.getJSONObject("request").getLong("id"));
					apiReq.setTransientValue("lastLevelId", lastLevelId);
				}
				if(lastLevelId.equals(approvalLevelId)){
					
					entityJSON.put("is_current", Boolean.TRUE);
				}
			}
		}else if(entityName.contains("approval")){
			
			Long loggedInUser	 = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
			JSONObject approverJSON = entityJSON.optJSONObject("approver");
			if(approverJSON != null){
				
				Long approver		 = approverJSON.getLong("id");
				JSONObject approvalStatus = entityJSON.getJSONObject("status");
				Long statusId		 = approvalStatus.getLong("id");
				// The link is added only when the logged-in user is this approval's approver and
				// the status is pending; any other user or status gets no approval_link.
				if(loggedInUser.equals(approver) && MultiLevelApprovalUtil.pending.equals(statusId)){
					
					JSONObject approvalLevelJSON	 = entityJSON.getJSONObject("approval_level");
					JSONObject requestJSON			 = approvalLevelJSON.getJSONObject("request");
					Long requestId					 = requestJSON.getLong("id");
					// optString is used so that an absent key does not throw.
					String key						 = entityJSON.optString("key");
					String val						 = "/approval/Approve.jsp?ITEMID="+requestId+"&woID="+requestId+"&MODULE=Request&KEY="+key+"&USERID="+approver+"&PORTALID="+MDHThreadLocal.getHelpdesk();
					entityJSON.put("approval_link", val);
				}
			}
		}
	}
}
