/*
 * Keeps copies of a request business rule group in step across a list of copy sites, using
 * internal add, update and delete API calls. Each helper first asks the workflow rule utility
 * which groups already exist in those sites. The add helper then creates the group only in sites
 * that lack one, while the update and delete helpers act on the groups that were found. A failed
 * call does not stop the loop: it is logged, written to the system log, and the helper moves on to
 * the next site or group. The after-save hook does nothing.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RequestBusinessRuleGroupListener implements EntityListener {

	private static Logger logger = Logger.getLogger(RequestBusinessRuleGroupListener.class.getName());

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {

	}

	public void handleAddingGroupsInCopySites(ArrayList copySites, EntityBeanObject inputObject) throws Exception {

		// Matching groups are looked up from the input bean, so a site that already holds one is
		// taken off the list and gets no duplicate.
		JSONObject[] groupArr = RequestWorkFlowRuleUtil.getInstance().getListBasedOnModuleTypeNameAndEntityBySites(inputObject, copySites, "request_business_rule_group");
		if (groupArr != null && groupArr.length > 0) {
			for (JSONObject obj : groupArr) {
				String siteId = obj.optJSONObject("site").optString("id");
				// Boxing the id to Long selects remove(Object), which removes that site id rather
				// than the element at that index. This changes the caller's list.
				copySites.remove(Long.valueOf(Long.parseLong(siteId)));
			}
		}

		for (int i = 0; i < copySites.size(); i++) {
			// Each site gets its own clone of the input, so setting the site does not touch the
			// shared input object.
			JSONObject input_data = (JSONObject) inputObject.clone();
			input_data.put("site", new JSONObject().put("id", copySites.get(i)));
			// The add call runs once per remaining site, in list order.
			InternalAPICallDetail.InternalAPICallResult ruleGroup = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("request_business_rule_group"), input_data).buildAndInvoke();
			if (!ruleGroup.isAPICallSuccessfull()) {
				logger.log(Level.INFO, "Exception occurred while creating business rule group in copy site:{0}", new Object[]{copySites.get(i)});
				String msg = "Error occurred while creating business rule group in copu site - Id : " + copySites.get(i);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Business Rule Group", msg, ruleGroup.getApiResult().toString(), 1, 1);
			}
		}

	}

	public void handleUpdatingGroupsInCopySites(ArrayList copySites, EntityBeanObject newBean, EntityBeanObject oldBean) throws Exception {

		// The existing copies are looked up with the old bean rather than the new one.
		JSONObject[] groupArr = RequestWorkFlowRuleUtil.getInstance().getListBasedOnModuleTypeNameAndEntityBySites(oldBean, copySites, "request_business_rule_group");
		if (groupArr != null && groupArr.length > 0) {
			for (JSONObject groupObject : groupArr) {
				// The new bean is cloned for each group so the group's own site can be set on it.
				// The order field is dropped from the input so it is not merged into the group.
				EntityBeanObject inputDataToUpdate = (EntityBeanObject) newBean.clone();
				inputDataToUpdate.put("site", groupObject.optJSONObject("site"));
				inputDataToUpdate.remove("order");
				EntityBeanObject groupBeanObject = (EntityBeanObject) groupObject;
				groupBeanObject.merge(inputDataToUpdate);

				// The update targets the group's own id, with the merged group object as the body.
				InternalAPICallDetail.InternalAPICallResult updateRuleGroup = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(Entity.getByName("request_business_rule_group"), Long.parseLong(groupObject.optString("id")), groupBeanObject).buildAndInvoke();
				if (!updateRuleGroup.isAPICallSuccessfull()) {
					logger.log(Level.INFO, "Exception occurred while updating business rule group in copy site for groupId:{0}", new Object[]{groupObject.optString("id")});
					String msg = "Error occurred while updating business rule group : " + groupObject.optString("name") + " (Id : " + groupObject.optString("id") + ")";
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Business Rule Group", msg, updateRuleGroup.getApiResult().toString(), 1, 2);
				}
			}
		}

	}

	public void handleDeletingGroupsInCopySites(ArrayList copySites, EntityBeanObject oldBean) throws Exception {

		JSONObject[] groupArr = RequestWorkFlowRuleUtil.getInstance().getListBasedOnModuleTypeNameAndEntityBySites(oldBean, copySites, "request_business_rule_group");
		if (groupArr != null && groupArr.length > 0) {
			for (JSONObject groupObject : groupArr) {
				String groupId = groupObject.optString("id");
				// Each group found is deleted by its id, and its name is used only in the failure
				// message.
				InternalAPICallDetail.InternalAPICallResult deleteRuleGroup = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForDeleteAPI(Entity.getByName("request_business_rule_group"), Long.parseLong(groupId)).buildAndInvoke();
				if (!deleteRuleGroup.isAPICallSuccessfull()) {
					logger.log(Level.INFO, "Exception occurred while deleting group in copy site for group id : {0}", new Object[]{groupId});
					String msg = "Error occurred while Deleting business rule group : " + groupObject.optString("name") + " (Id : " + groupObject.optString("id") + ")";
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Business Rule Group", msg, deleteRuleGroup.getApiResult().toString(), 1, 3);
				}
			}
		}
	}

}
