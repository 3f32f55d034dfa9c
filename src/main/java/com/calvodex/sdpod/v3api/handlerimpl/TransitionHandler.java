/*
 * Serves transition records through the default entity handler and adds lifecycle steps around it.
 * On a read, the query left-joins the during-rule and after-rule tables to WFRule and sorts by
 * each rule's ORDERID. The JSON output then swaps each rule id under "during", "after" and
 * "before" for the full rule, fetched with a nested wfrule GET. On add, edit and delete, a history
 * entry holding the transition name and its source and target node names goes into the lifecycle
 * transient object of the current request. Before any bean becomes a data object, its UI
 * attributes and during-field lists are turned into string form. For lifecycle requests,
 * identifier lookups return bare partial rows and run no query.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.lifecycle.LifeCycleTransientObject;
import com.calvodex.sdpod.v3api.utils.lifecycle.LifeCycleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransitionHandler extends DefaultEntityHandler
{
	public TransitionHandler(Entity entity)
	{
		super(entity);
	}
	private static Logger logger = Logger.getLogger(TransitionHandler.class.getName());
	
    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception
    {
    	// The default conversion builds the bean first, and only the rule references are rewritten
    	// after it. The transient map is read once and handed to every nested rule GET below.
    	EntityBeanObject beanObj = super.convertToJSON(apiRequest,dobj);
    	HashMap transientObject = LifeCycleUtil.getTransientObjectAsMap(apiRequest);
    	
    	JSONObject duringObj = beanObj.optJSONObject("during");
    	if(duringObj != null)
    	{
    		// Each entry only needs an "id", and getLong throws if an entry lacks it. The new
    		// array keeps the same order, so [{id:5},{id:9}] becomes [full rule 5, full rule 9].
    		JSONArray pre_rules = duringObj.optJSONArray("during_rules");
        	if(pre_rules != null)
        	{
        		JSONArray newPreArr= new JSONArray();
        		for(int i=0;i<pre_rules.length();i++)
        		{
        			Long preRuleId = pre_rules.getJSONObject(i).getLong("id");
        			
        			EntityBeanObject preRuleJSON = getRuleDetails(preRuleId, transientObject);
        			
        			newPreArr.put(preRuleJSON);
        		}
        		// Putting the new array under the same key replaces the id-only entries; an empty
        		// source array gives an empty result.
        		duringObj.put("during_rules",newPreArr);
        	}
    	}
    	
    	JSONObject afterObj = beanObj.optJSONObject("after");
    	if(afterObj != null)
    	{
	    	// After rules are resolved exactly like during rules, one GET per entry, in array
	    	// order.
	    	JSONArray post_rules = afterObj.optJSONArray("after_rules");
	    	if(post_rules != null)
	    	{
	    		JSONArray newPostArr= new JSONArray();
	    		for(int i=0;i<post_rules.length();i++)
	    		{
	    			Long postRuleId = post_rules.getJSONObject(i).getLong("id");
	    			
	    			EntityBeanObject postRuleJSON = getRuleDetails(postRuleId, transientObject);
	    			
	    			newPostArr.put(postRuleJSON);
	    		}
	    		afterObj.put("after_rules",newPostArr);
	    	}
    	}
    	
    	JSONObject beforeObj = beanObj.optJSONObject("before");
    	if(beforeObj != null)
    	{
        	// "before" holds a single rule object rather than an array, so only one fetch is made
        	// here.
        	JSONObject before_rule = beforeObj.optJSONObject("before_rule");
        	if(before_rule != null)
        	{
        		Long ruleId = before_rule.getLong("id");
        		
        		EntityBeanObject beforeJSON = getRuleDetails(ruleId, transientObject);

        		beforeObj.put("before_rule", beforeJSON);
        	}
    	}
    	return beanObj;
    }
    
    public EntityBeanObject getRuleDetails(Long ruleId, HashMap transientObject) throws Exception
    {
    	// Runs a GET on the wfrule entity as the user of the current request and passes the
    	// lifecycle transient map along. The rule is then read from the returned request's result
    	// under the "wfrule" key.
    	APIRequest ruleGet = SDPAPIUtil.invokeAPICall("wfrule", ruleId, EntityOperation.GET, null, null, null, true, APIContext.getAPIRequest().userId, true,transientObject);
    	JSONObject responseObj = ruleGet.er.getResultJSON(EntityOperation.GET);
    	EntityBeanObject refEntityBeanObj = (EntityBeanObject)responseObj.getJSONObject("wfrule");
    	// The "site" field is dropped from the embedded rule, so it does not appear in the
    	// transition response.
    	refEntityBeanObj.remove("site");
    	return refEntityBeanObj;
    }

	
    @Override
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception
    {
    	SelectQuery query = super.getSelectQueryForEntityGet(id);
    	// joins for during and after rules
    	
    	Join duringRuleJoin = new Join("Transition_PreRule","WFRule",new String[]{"RULEID"},new String[]{"RULEID"},Join.LEFT_JOIN);
		query.addJoin(duringRuleJoin);
		
		
		// Both joins target WFRule, so the post-rule join gives that table the alias
		// post_rule_val; the sort below uses this alias to reach the after rules' ORDERID. The
		// joins are left joins, so a transition with no rules still returns its row.
		Join afterRuleJoin = new Join("Transition_PostRule","WFRule",new String[]{"RULEID"},new String[]{"RULEID"},"Transition_PostRule","post_rule_val",Join.LEFT_JOIN);
		query.addJoin(afterRuleJoin);
		
		
		// During rules sort by WFRule.ORDERID first, then after rules by the aliased ORDERID.
		List<SortColumn> sortColumns = new ArrayList<>();
		sortColumns.add(new SortColumn(Column.getColumn("WFRule", "ORDERID"), true));
		sortColumns.add(new SortColumn(Column.getColumn("post_rule_val", "ORDERID"), true));
		query.addSortColumns(sortColumns);
        return query;
    }
    
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
	{
    	// The history details take the form {"transition": {"source_node", "target_node",
    	// "name"}}. A node name is resolved from its id by the lifecycle util of the transient
    	// object's module. It is left out when the id or the module is null.
    	LifeCycleTransientObject lifeCycleTransObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
		JSONObject detailsJson = new JSONObject();
		JSONObject transitionJson = new JSONObject();
		TransitionBean newTransBean = (TransitionBean)newBean;
		if(newTransBean.getSourceNodeID() != null && lifeCycleTransObj.getLifeCycleModule() !=null)
		{
			String sourceNodeName = LifeCycleUtil.getInstance(lifeCycleTransObj.getLifeCycleModule()).getNodeName(newTransBean.getSourceNodeID());
			transitionJson.put("source_node", sourceNodeName);
		}
		if(newTransBean.getTargetNodeID() != null && lifeCycleTransObj.getLifeCycleModule() !=null)
		{
			String targetNodeName = LifeCycleUtil.getInstance(lifeCycleTransObj.getLifeCycleModule()).getNodeName(newTransBean.getTargetNodeID());
			transitionJson.put("target_node", targetNodeName);
		}
		transitionJson.put("name", newTransBean.getName());
		
		detailsJson.put("transition", transitionJson);
		
		// Only add and edit write history here. An edit is logged only when getDiff finds changes
		// between the old and new data objects. The method always returns null.
		if(operation == "add")
		{
			LifeCycleUtil.addHistoryInTransientObject(lifeCycleTransObj,"TRANSITION ADDED",null,detailsJson);
		}
		else if(operation == "edit")
		{
			List<FieldDiff> historyDiffValues = getDiff(olddo, newdo);

			if(historyDiffValues != null && !historyDiffValues.isEmpty())
			{
				LifeCycleUtil.addHistoryInTransientObject(lifeCycleTransObj,"TRANSITION UPDATED",historyDiffValues,detailsJson);
			}
		}

		return null;
	}
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception
	{
		// A delete is logged from the partial object because no new bean exists. The node ids are
		// read with optLong, and get("name") throws if the partial object has no name.
		if(operation == "delete")
		{
			LifeCycleTransientObject lifeCycleTransObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
			JSONObject detailsJson = new JSONObject();
			JSONObject transitionJson = new JSONObject();
			
			if(partialObj.has("source_node") && partialObj.get("source_node") != null && lifeCycleTransObj.getLifeCycleModule() !=null)
			{
				String sourceNodeName = LifeCycleUtil.getInstance(lifeCycleTransObj.getLifeCycleModule()).getNodeName(partialObj.optLong("source_node"));
				transitionJson.put("source_node", sourceNodeName);
			}
			if(partialObj.has("target_node") && partialObj.get("target_node") != null && lifeCycleTransObj.getLifeCycleModule() !=null)
			{
				String targetNodeName = LifeCycleUtil.getInstance(lifeCycleTransObj.getLifeCycleModule()).getNodeName(partialObj.optLong("target_node"));
				transitionJson.put("target_node", targetNodeName);
			}
			transitionJson.put("name", partialObj.get("name"));
			detailsJson.put("transition", transitionJson);
			
			LifeCycleUtil.addHistoryInTransientObject(lifeCycleTransObj,"TRANSITION DELETED",null,detailsJson);
		}
	}

    
    @Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception 
    {
		// The list-valued fields are copied into their string setters before the default
		// conversion runs, so that conversion sees the string forms. Calling super first would
		// skip this step.
		TransitionBean transitionBean = (TransitionBean)apiRequest.inputData.getCurrentBeanObject();
		transitionBean.setUiAttributesAsString(transitionBean.getUiAttributes());
		transitionBean.setDuringMandatoryFieldsAsString(transitionBean.getDuringMandatoryFields());
		transitionBean.setDuringOptionalFieldsAsString(transitionBean.getDuringOptionalFields());
		return super.convertToDO(apiRequest);
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		// An edit needs the same string conversion before the default update writes the bean into
		// the existing data object.
		TransitionBean transitionBean = (TransitionBean)apiRequest.inputData.getCurrentBeanObject();
		transitionBean.setUiAttributesAsString(transitionBean.getUiAttributes());
		transitionBean.setDuringMandatoryFieldsAsString(transitionBean.getDuringMandatoryFields());
		transitionBean.setDuringOptionalFieldsAsString(transitionBean.getDuringOptionalFields());
		super.updateDOForEdit(apiRequest, dobj);
	}
	
	/**
	 * For lifecycle requests, returns a single partial row built from the identifier value
	 * instead of querying the data.
	 */
	@Override
	public JSONArray getPartialData(Object[] valArr,String fieldName) throws Exception
	{
		JSONArray transArray = new JSONArray();
		// This branch runs only when the current request targets the lifecycle entity. Within it,
		// the result is one row only when the field is the identifier and exactly one value is
		// given. For example, ["42"] gives one partial row with id 42. Any other field or value
		// count gives an empty array. A value that does not parse as a long throws
		// NumberFormatException.
		if(Entity.getByName("lifecycle").equals(APIContext.getAPIRequest().entity))
		{
			if(entity.getIdentifierField().getName().equals(fieldName))
			{
				
				if(valArr != null && valArr.length == 1 ) 
				{
					EntityBeanObject row = entity.getNewBeanObject();
					row.setPartialObject(true);
					Long id = new Long(valArr[0].toString());
					row.setId(id);
					transArray.put(row);
				}
				
			}
		return transArray;
	}
		// Requests for any entity other than lifecycle use the default partial-data lookup.
		return super.getPartialData(valArr,fieldName);
	}
}
