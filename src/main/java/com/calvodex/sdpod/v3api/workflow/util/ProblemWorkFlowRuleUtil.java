/*
 * Workflow rule support for problems, built on WorkFlowRuleUtil. getInstance takes the instance
 * registered under "problem" and caches it. getDisplayValueFromHistoryJSON renders one history
 * detail as text through a resource bundle. getPlaceHoldersAddress maps a notification placeholder
 * to user IDs: from the problem's own fields, from group membership, from asset and category API
 * calls, or from ProblemAPIUtil lookups. On delete, the four association placeholders are read
 * instead from values stored on the bean.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.Problem;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.problem.ProblemAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.ProblemNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemWorkFlowRuleUtil extends WorkFlowRuleUtil
{
	private final Logger logger=Logger.getLogger(ProblemWorkFlowRuleUtil.class.getName());
	/**
	 * Cached instance, filled on the first successful lookup.
	 */
	private static ProblemWorkFlowRuleUtil problemWorkFlowRuleUtil = null;
	
	protected ProblemWorkFlowRuleUtil() 
	{}
	
	/**
	 * Returns null when no "problem" entry is registered; the field then stays null, so the next
	 * call repeats the lookup. The cast requires the registered instance to be a
	 * ProblemWorkFlowRuleUtil.
	 */
	public static ProblemWorkFlowRuleUtil getInstance() throws Exception
	{
	if(problemWorkFlowRuleUtil == null)
	{
	Optional<WorkFlowRuleUtil> util = WorkFlowRuleUtil.getInstance("problem");
	if(util.isPresent())
	{
		problemWorkFlowRuleUtil = (ProblemWorkFlowRuleUtil) util.get();
	}
	}
	return problemWorkFlowRuleUtil;
	}

	/**
	 * Dispatcher class used for notification actions of problem workflows.
	 */
	protected Class getDefaultNotificationActionDispatcherClass()
	{
		return ProblemNotificationActionDispatcher.class;
	}

	/**
	 * Four cases: key with params (formatted message), key alone (plain message), params alone
	 * (each array item looked up and joined with ", "), neither (empty string). For example,
	 * params ["a","b"] with no key, where the bundle maps "a" to "A" and lacks "b", gives "A, b".
	 */
	public String getDisplayValueFromHistoryJSON(JSONObject detailJSON, SDResourceBundle bnd)
	{
		String currentValue ="";
		if (detailJSON.has("value_key")) {
			if (detailJSON.has("value_params")) {
				try {
					currentValue = bnd.getString(detailJSON.getString("value_key"),detailJSON.getJSONArray("value_params").toList().toArray());
				} catch (java.util.MissingResourceException e) {
					// A missing key falls back to the raw JSON text of the parameter array.
					currentValue = detailJSON.getJSONArray("value_params").toString();
				}
			} else {
				try {
					currentValue = bnd.getString(detailJSON.getString("value_key"));
				} catch (java.util.MissingResourceException e) {
					// A missing key falls back to the key string itself.
					currentValue = detailJSON.getString("value_key");
				}
			}
		} else {
			if (detailJSON.has("value_params")) {
				Object params = detailJSON.get("value_params");
				if (params instanceof JSONArray values) {
					for(Object val : values)
					{
						// Adds the separator only between items, never before the first.
						if (!currentValue.isEmpty()) {
							currentValue += ", ";
						}
						try {
							currentValue += bnd.getString(val.toString());
						} catch (java.util.MissingResourceException e) {
							currentValue += val.toString();
						}
					}
				} else {
					// Non-array params are shown as their string form, with no bundle lookup.
					currentValue = params.toString();
				}
			}
		}
		return currentValue;
	}

    /**
     * Builds the recipient ID list for one placeholder; an unknown name or absent data gives an
     * empty list. Entries are not de-duplicated, so two assets with the same owner add that ID
     * twice.
     */
    @Override
	protected List<Long> getPlaceHoldersAddress(Long placeHolderID, EntityBeanObject bean,
		WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail,
		WorkFlowNotificationActionDispatcher.NotificationAddressType addressType, WorkFlowExecutionIO workFlowExecutionIO) throws Exception
	{
		Problem problemBean = (Problem) bean;
		// These placeholders depend on associations; on delete they are read from the values
		// stored on the bean under ASSOCIATED_PLACEHOLDER_VALUES.
		List<String> associationPlaceholderList = Arrays.asList("task_owners","associated_incident_techs","associated_incident_requesters","associated_change_owner");
		// The name resolved from the ID drives all branching below.
		String placeHolder = HdServiceDeskUtil.getInstance().getPlaceHolderName(new Long(placeHolderID.toString()), "NAME");
		List<Long> userIDs = new ArrayList<>();
		if(associationPlaceholderList.contains(placeHolder) && workFlowExecutionIO.entityOperation.equals(EntityOperation.DELETE)){
			JSONObject wfProblemAssoctionPlaceHolderValueMap = bean.getJSONObject("ASSOCIATED_PLACEHOLDER_VALUES");
			// The stored value may be an array of IDs or a single Long; any other type adds
			// nothing. The map must hold an entry for the placeholder.
			if(wfProblemAssoctionPlaceHolderValueMap.get(placeHolder) instanceof JSONArray) {
				JSONArray placeHolderValueJSONArray = wfProblemAssoctionPlaceHolderValueMap.getJSONArray(placeHolder);
				int arrLen = placeHolderValueJSONArray.length();
				for (int i=0; i<arrLen; i++) {
					userIDs.add(placeHolderValueJSONArray.getLong(i));
				}
			}
			else if(wfProblemAssoctionPlaceHolderValueMap.get(placeHolder) instanceof Long) {
				Long placeHolderValue = wfProblemAssoctionPlaceHolderValueMap.getLong(placeHolder);
				if(placeHolderValue != null){
					userIDs.add(placeHolderValue);
				}
			}
		}
		else {
			// Names are compared ignoring case here, while the association list check above is
			// case-sensitive.
			if("technician".equalsIgnoreCase(placeHolder)){
				Long userId = problemBean.getTechnicianID();
				if(userId != null) {
					userIDs.add(userId);
				}
			}
			else if("reported_by".equalsIgnoreCase(placeHolder)){
				Long userId = problemBean.getReportedByID();
				if(userId != null) {
					userIDs.add(userId);
				}
			}
			else if("group_members".equalsIgnoreCase(placeHolder)){
				Long groupId = problemBean.getGroupID();
				if(groupId != null){
					// Each element is cast to Long; a null or empty group list adds nothing.
					ArrayList groupUsers = TechQueueMappingUtil.getInstance().getGroupAssociatedTechs(groupId);
					if(groupUsers!=null && groupUsers.size()>0) {
						Iterator techIds = groupUsers.iterator();
						while(techIds.hasNext()){
							Long userId = (Long)techIds.next();
							userIDs.add(userId);
						}
					}
				}
			}
			else if("asset_owner".equalsIgnoreCase(placeHolder)){
				// Collects the IDs of all associated assets so that one list call can fetch them
				// together.
				JSONArray associatedAssets = problemBean.getAsset();
				JSONArray assetIds = new JSONArray();
				int assetLen = associatedAssets.length();
				for(int i=0; i<assetLen; i++) {
					assetIds.put(((AssetBean)associatedAssets.get(i)).getId());
				}
				if(!assetIds.isEmpty()) {
					JSONObject inputData = new JSONObject();
					JSONObject listInfo = new JSONObject();
					JSONObject searchCriteria = new JSONObject();
					searchCriteria.put("field", "id");
					searchCriteria.put("values", assetIds);
					searchCriteria.put("condition", "is");
					searchCriteria.put("logical_operator", "and");
					listInfo.put("search_criteria", searchCriteria);
					inputData.put("list_info", listInfo);
					// The search criteria match any asset whose id is in the collected list.
					APIRequest assetsGet = SDPAPIUtil.invokeListAPICall("asset_asset", inputData,null,"/problems/associated_asset",null,null,false,false,null,null,null,false);

					// A non-success status adds no asset owners; assets without a user are
					// skipped.
					if(MessageType.SUCCESS.equals(assetsGet.er.getFinalStatus())){
						JSONObject[] assetsArray  = ((JSONObject[]) assetsGet.result.er.getData());
						for(int i=0;i<assetsArray.length;i++){
							Long assetUserId = ((AssetBean)assetsArray[i]).getUserID();
							if(assetUserId !=null ) {
								userIDs.add(assetUserId);
							}
						}
					}

				}
			}
			else if("category_owner".equalsIgnoreCase(placeHolder)){
				Long categoryId = problemBean.getCategoryID();
				if(categoryId != null) {
					// Fetches the category; its technician is taken as the category owner.
					APIRequest categoryGet = SDPAPIUtil.invokeGetAPI("category", categoryId, "/categories/" + categoryId + "/", null, false, false,false,null);
					if(MessageType.SUCCESS.equals(categoryGet.er.getFinalStatus())) {
						EntityBeanObject categoryBean = (EntityBeanObject) categoryGet.result.er.getData();
						EntityBeanObject categoryOwnerBean = categoryBean.getEntityBeanObject("technician");
						if (categoryOwnerBean != null) {
							Long categoryOwnerId = categoryOwnerBean.optLong("id");
							userIDs.add(categoryOwnerId);
						}
					}
				}
			}
			else if("task_owners".equalsIgnoreCase(placeHolder)){

				// The lookup is by problem ID; the returned raw list is added as is.
				List taskOwners = ProblemAPIUtil.getInstance().getProblemTaskOwnerIds(problemBean.getId());
				userIDs.addAll(taskOwners);
			}
			 else if ("associated_incident_techs".equalsIgnoreCase(placeHolder)) {
				List technicianList = ProblemAPIUtil.getInstance().getAssociatedIncidentsTechnicianList(problemBean.getId());
				userIDs.addAll(technicianList);
			 }
			else if ("associated_incident_requesters".equalsIgnoreCase(placeHolder)) {
				List requesterList = ProblemAPIUtil.getInstance().getAssociatedIncidentsRequesterList(problemBean.getId());
				userIDs.addAll(requesterList);
			}
			else if ("associated_change_owner".equalsIgnoreCase(placeHolder)) {
				// A single owner ID; null means no associated change owner and adds nothing.
				Long ownerid = ProblemAPIUtil.getInstance().getAssociatedChangeOwner(problemBean.getId());
				if(ownerid != null) {
					userIDs.add(ownerid);
				}
			}
		}

		return userIDs;
	}
}
