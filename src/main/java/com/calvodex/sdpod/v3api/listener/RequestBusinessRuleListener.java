/*
 * Mirrors request business rules from a parent site into its copy sites through internal API
 * calls. An add clones the rule once for each matching group in a copy site. An update and a
 * delete first search for rules with the old name, old group name and old module type, then act
 * only on hits whose group belongs to a listed copy site. Before validation, each copy has its
 * group references in criteria and field-update actions remapped to the queue with the same name
 * in the target site. A failed call is written to the system log, and the loop moves on to the
 * next site or rule.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail.InternalAPICallBuilder;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail.InternalAPICallResult;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestBusinessRuleListener extends WFRuleListener {
	private static Logger logger = Logger.getLogger(RequestBusinessRuleListener.class.getName());
	
    public RequestBusinessRuleListener() {
    }
    
    /**
     * Only delegates to WFRuleListener; the copy-site handlers are called from elsewhere.
     */
    @Override
    public void afterDBProcess(EntityEvent event) throws Exception{
    	super.afterDBProcess(event);
    }

	public void handleAddingRulesInCopySites(ArrayList copySites, WFRuleBean inputObject) throws Exception {
		
		// Each returned group is the counterpart of the input rule's group in one copy site, and
		// carries that site.
		JSONObject[] resultArr = RequestWorkFlowRuleUtil.getInstance().getListBasedOnModuleTypeNameAndEntityBySites(inputObject.getJSONObject("group"), copySites, "request_business_rule_group");
		
		
		if(resultArr != null) {
			for( JSONObject group: resultArr) {
				// Each site gets its own clone, so remapping ids for one site never leaks into the
				// next.
				EntityBeanObject ruleBeanFrCopySite = (EntityBeanObject) inputObject.clone();
				String siteId = group.optJSONObject("site").optString("id");
				// Group ids are remapped before validation so that validation sees the target
				// site's queues.
				ReplaceGroupIdForCopySiteIfAvailable(Long.parseLong(siteId), ruleBeanFrCopySite);
				RequestWorkFlowRuleUtil.getInstance().validateRuleInputForCopySites( ruleBeanFrCopySite, siteId );
				// The group is set after validation, replacing the parent-site group with the
				// copy-site group.
				ruleBeanFrCopySite.put("group", group);
		   		InternalAPICallResult ruleInCopySite = InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("request_business_rule"), ruleBeanFrCopySite)
		   				.setNavInfo(SDPAPIUtil.getNavigationInfo("/request_business_rules"))
		   				.buildAndInvoke();
		   		
				// A failed add does not stop the loop; the error goes to the system log and the
				// next site is tried.
				if(!ruleInCopySite.isAPICallSuccessfull()) {
					logger.log(Level.INFO, "Exception occurred while creating business rule group in copy site:{0}");
		        	String msg = "Error occurred while creating business rule in group "+group.optString("name")+" (Id : "+group.optString("id")+")";
		        	ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Business Rules", msg, ruleInCopySite.getApiResult().toString(), 1, 1);
				}
		   		
			}
		}
	}
	
	/**
	 * The search uses the old bean's name, group name and module type, so copies are still found
	 * when the update renames the rule or moves it.
	 */
	public void handleUpdatingRulesInCopySites(ArrayList copySites, EntityBeanObject newBean, EntityBeanObject oldBean) throws Exception{
		//get list of rule names including group name and module type based on criteria
		JSONArray searchCriteriaArr = new JSONArray();
		JSONObject searchCriteria1 = new JSONObject();
		
		searchCriteria1.put("field", "name");
		searchCriteria1.put("value", oldBean.optString("name"));
		searchCriteria1.put("condition", "is");
		searchCriteria1.put("logical_operator", "and");
		searchCriteriaArr.put(searchCriteria1);

		JSONObject searchCriteria2 = new JSONObject();
		searchCriteria2.put("field", "group.name");
		searchCriteria2.put("value", oldBean.optJSONObject("group").optString("name"));
		searchCriteria2.put("condition", "is");
		searchCriteria2.put("logical_operator", "and");
		searchCriteriaArr.put(searchCriteria2);
		
		JSONObject searchCriteria3 = new JSONObject();
		searchCriteria3.put("field", "module_type");
		searchCriteria3.put("value", oldBean.optString("module_type"));
		searchCriteria3.put("condition", "is");
		searchCriteria3.put("logical_operator", "and");
		searchCriteriaArr.put(searchCriteria3);
		
		// These fields are requested so that each fetched copy is complete enough to be merged and
		// sent back as an update.
		ArrayList<String> fieldsRequired = new ArrayList<>();
		fieldsRequired.add("execute_on_first_match");
		fieldsRequired.add("execute_during");
		fieldsRequired.add("actions");
		fieldsRequired.add("group");
		fieldsRequired.add("criteria");
		fieldsRequired.add("events");
		fieldsRequired.add("cascade_to_next_group");
		fieldsRequired.add("name");
		fieldsRequired.add("description");
		fieldsRequired.add("module");
		fieldsRequired.add("module_type");
		fieldsRequired.add("is_enabled");
		fieldsRequired.add("is_cascade");
		fieldsRequired.add("order");
		
		JSONObject listInfo = new JSONObject();
		listInfo.put("fields_required", fieldsRequired);
		listInfo.put("search_criteria", searchCriteriaArr);
		
		InternalAPICallResult result = InternalAPICallBuilder.getBuilderForGetListAPI(Entity.getByName("request_business_rule"), listInfo).buildAndInvoke();
		
		if(result.isAPICallSuccessfull()) {
			JSONObject[] resultArr = (JSONObject[])result.getOutputData();
			if(resultArr != null) {
				for(JSONObject ruleObj: resultArr) {
					JSONObject group = ruleObj.optJSONObject("group");
					// Rules whose group has no site are skipped.
					if(group == null || !group.has("site") || JSONObject.NULL.equals(group.optJSONObject("site"))) {
						continue;
					}
					String siteId = group.optJSONObject("site").optString("id");
					
					// contains() compares by equals on a Long, so copySites must hold Long values
					// for any rule to match.
					if(siteId == null || "null".equals(siteId) || !copySites.contains(Long.parseLong(siteId))) {
						 continue;
					}
					
					Long ruleId = Long.parseLong(ruleObj.optString("id"));
					
					// The new bean is cloned for each copy, and its group ids are remapped to that
					// copy's site.
					EntityBeanObject inputDataToUpdate = (EntityBeanObject) newBean.clone();
					ReplaceGroupIdForCopySiteIfAvailable(Long.parseLong(siteId), inputDataToUpdate);
					
					EntityBeanObject ruleBeanObj = ( EntityBeanObject) ruleObj;
					
					// Dropping order and id keeps the copy's own id and position when the parent's
					// values are merged in.
					inputDataToUpdate.remove("order");
					inputDataToUpdate.remove("id");
					
					// The parent's new values overwrite the copy's fetched values, and fields
					// missing from the input keep the copy's values.
					ruleBeanObj.merge(inputDataToUpdate);
					
					RequestWorkFlowRuleUtil.getInstance().validateRuleInputForCopySites( ruleBeanObj, siteId );
					
					// The copy's own group is restored, because the merge may have brought in the
					// parent-site group.
					ruleBeanObj.put("group", group);
					
					//update in copy site
					InternalAPICallResult ruleUpdate = InternalAPICallBuilder.getBuilderForUpdateAPI(Entity.getByName("request_business_rule"), ruleId, ruleBeanObj)
			   				.setNavInfo(SDPAPIUtil.getNavigationInfo("/request_business_rules"+"/"+ruleId))
			   				.buildAndInvoke();
					
					if(!ruleUpdate.isAPICallSuccessfull()) {
						logger.log(Level.INFO, "Error occurred while creating rule in copy site - group : {0}", new Object[]{group.optString("name")});
			        	String msg = "Error occurred while updating business rule - Id "+ruleBeanObj.optString("id") +" in group "+group.optString("name")+" (Id : "+group.optString("id")+")";
			        	ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Business Rules", msg, ruleUpdate.getApiResult().toString(), 1, 2);
					}
					
					
				}
			}
		}
	}
	
	/**
	 * Rewrites group ids in place inside the input, which must be a WFRuleBean. For a "group"
	 * criterion the queue name is taken from each value object, or looked up by its id when blank.
	 * The name is then resolved in the target site, and the id is replaced while the name is
	 * dropped. Example: {id: 10, name: "Network"} with site 3 and getQueueID returning "42"
	 * becomes {id: "42"}. A null or "-1" lookup leaves the value untouched.
	 */
	public void ReplaceGroupIdForCopySiteIfAvailable(Long siteId, EntityBeanObject inputData) throws Exception { 
    	
    	WFRuleBean ruleBean = (WFRuleBean) inputData;
    	
		QueueUtil queueIns = QueueUtil.getInstance();
		
		if(ruleBean.getCriteria() != null) {
			JSONArray criteriaArr = ruleBean.getCriteria();
			if(criteriaArr != null) {
				for(int i = 0; i < criteriaArr.length(); i++) {
					JSONObject criteriaObject = criteriaArr.getJSONObject(i);
					if( "group".equals(criteriaObject.optString("field")) ) {
						JSONArray values = criteriaObject.optJSONArray("values");
						// A "group" criterion is expected to carry a values array; entries that
						// are not JSON objects are passed over.
						for(int j = 0; j < values.length(); j++) {
							if(values.opt(j) != null && values.opt(j) instanceof JSONObject) {
								JSONObject valueObject = values.optJSONObject(j);
								String queueName = valueObject.optString("name");
								if(queueName == null || "null".equals(queueName) || queueName.equals("")) {
									// This fallback requires the stored id to be a Long, because
									// of the cast.
									queueName = queueIns.getQueueName( (Long) valueObject.opt("id") );
								}
								String valueInCopySite = queueIns.getQueueID(queueName, siteId);
								if(valueInCopySite == null || valueInCopySite.equals("-1")) {
									continue;
								}
								valueObject.put("id", valueInCopySite);
								valueObject.remove("name");
							}
						    	
						}
					}
				}
			}   
		}
		
		if(ruleBean.getActions() != null) {
			JSONArray actions = ruleBean.getActions();
			for(int i = 0; i < actions.length(); i++) {
				WFActionBean actionBean = (WFActionBean) actions.getJSONObject(i);
				
				if(actionBean.getFieldUpdateActions() != null) {
					JSONArray fieldActions = actionBean.getFieldUpdateActions();
					for(int j = 0; j < fieldActions.length(); j++) {
						JSONObject fieldObject = fieldActions.optJSONObject(j);
						// Field-update actions are matched by display name, ignoring case; their
						// queue id is held as a string in "value".
						if( "group".equalsIgnoreCase( fieldObject.optString("display_name") ) ) {
							String value = fieldObject.optString("value");
						    if(value != null) {
						    	String queueName = "";
						    	if(fieldObject.has("display_value") && ! JSONObject.NULL.equals(fieldObject.opt("display_value"))) {
						    		queueName = fieldObject.optJSONObject("display_value").optString("name");
						    	}
						        	
						        if(queueName == null || queueName.equals("")) {
						        	// When display_value gives no name, the value is parsed as a
						        	// queue id; a non-numeric value throws.
						        	queueName = queueIns.getQueueName(Long.valueOf (Long.parseLong(value)) );
						        }
						        String valueInCopySite = queueIns.getQueueID(queueName, siteId);
						        if(valueInCopySite == null || valueInCopySite.equals("-1")) {
						        	continue;
						        }
						        // When the queue has no counterpart in the site, the action keeps
						        // the parent-site value.
						        fieldObject.put("value", valueInCopySite);
						    }
							
						}
					}
				}
			}
		} 
	}

	/**
	 * Returns true when the two criteria match. Two nulls match, one null never does, and
	 * otherwise the JSON texts are compared ignoring case, so ["A"] and ["a"] match.
	 */
	public Boolean checkIfCriteriaIsChangedInCopySites(JSONArray oldCopySiteCriteria, JSONArray oldParentSiteCriteria)
			throws Exception {
		if(oldCopySiteCriteria == null && oldParentSiteCriteria == null) {
			return true;
		}
		else if (oldCopySiteCriteria != null && oldParentSiteCriteria == null || oldParentSiteCriteria != null && oldCopySiteCriteria == null){
			return false;
		}
		return oldCopySiteCriteria.toString().equalsIgnoreCase(oldParentSiteCriteria.toString());
		
	}

	/**
	 * Finds copies with the same old name, group name and module type, then deletes those whose
	 * group is in a listed copy site.
	 */
	public void handleDeletingRulesInCopySites(ArrayList copySites, EntityBeanObject oldBean) throws Exception {
		//get list of rule names including group name and module type based on criteria
		JSONArray searchCriteriaArr = new JSONArray();
		JSONObject searchCriteria1 = new JSONObject();
		
		searchCriteria1.put("field", "name");
		searchCriteria1.put("value", oldBean.optString("name"));
		searchCriteria1.put("condition", "is");
		searchCriteria1.put("logical_operator", "and");
		searchCriteriaArr.put(searchCriteria1);

		JSONObject searchCriteria2 = new JSONObject();
		searchCriteria2.put("field", "group.name");
		searchCriteria2.put("value", oldBean.optJSONObject("group").optString("name"));
		searchCriteria2.put("condition", "is");
		searchCriteria2.put("logical_operator", "and");
		searchCriteriaArr.put(searchCriteria2);
		
		JSONObject searchCriteria3 = new JSONObject();
		searchCriteria3.put("field", "module_type");
		searchCriteria3.put("value", oldBean.optString("module_type"));
		searchCriteria3.put("condition", "is");
		searchCriteria3.put("logical_operator", "and");
		searchCriteriaArr.put(searchCriteria3);
		
		// Here the criteria array is passed straight to the list call, with no list of required
		// fields.
		InternalAPICallResult result = InternalAPICallBuilder.getBuilderForGetListAPI(Entity.getByName("request_business_rule"), searchCriteriaArr).buildAndInvoke();
		
		if(result.isAPICallSuccessfull()) {
			JSONObject[] resultArr = (JSONObject[])result.getOutputData();
			if(resultArr != null) {
				for(JSONObject ruleObj: resultArr) {
					JSONObject group = ruleObj.optJSONObject("group");
					if(group == null || !group.has("site") || JSONObject.NULL.equals(group.optJSONObject("site"))) {
						continue;
					}
					String siteId = group.optJSONObject("site").optString("id");
					
					if(siteId == null || "null".equals(siteId) || !copySites.contains(Long.parseLong(siteId))) {
						 continue;
					}
					
					String ruleId = ruleObj.optString("id");
					
					InternalAPICallResult deleteRule = InternalAPICallBuilder.getBuilderForDeleteAPI((Entity.getByName("request_business_rule")), Long.parseLong(ruleId))
							.buildAndInvoke();
					
					// A failed delete is logged to the system log, and the remaining copies are
					// still processed.
					if(!deleteRule.isAPICallSuccessfull()) {
						logger.log(Level.INFO, "Exception occurred while deleting rule in copy site --> rule id : {0}", new Object[]{ruleId});
			        	String msg = "Error occurred while Deleting business rule - Id "+ruleId +" in group "+group.optString("name")+" (Id : "+group.optString("id")+")";
			        	ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Business Rules", msg, deleteRule.getApiResult().toString(), 1, 3);
					}
					
				}
			}
		}
		
	}

}
