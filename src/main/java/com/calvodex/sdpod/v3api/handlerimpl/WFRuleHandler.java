/*
 * Handles workflow rules with additions to the default entity handling. On edit, action entries
 * that name an existing action but carry no mapping id receive the MAPID of their
 * WFRule_Action_Map row. On read, the rule's criteria are checked against lifecycle allowed values
 * when a lifecycle transient object is on the request. Rule add, edit and delete are recorded as
 * history in that transient object, and an "organize" convenience operation rewrites the ORDERID
 * of the rules it lists.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.lifecycle.LifeCycleTransientObject;
import com.calvodex.sdpod.v3api.utils.lifecycle.LifeCycleUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFRuleHandler extends DefaultEntityHandler {
    public  WFRuleHandler(Entity entity)
    {
        super(entity);
    }
    private static Logger logger = Logger.getLogger(WFRuleHandler.class.getName());

	@Override
	public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
		return super.getPartialData(valArr, fieldName);
	}
	/**
	 * Resolves the entity from the rule's module field.
	 */
	public Entity getRefferedEntity(EntityBeanObject beanObj) {
		String moduleName = null;
			// Throws ClassCastException for a bean that is not a WFRuleBean.
			moduleName = ((WFRuleBean)beanObj).getRuleModule();
		return Entity.getByName(moduleName);
	}
	
	@Override
	protected void updateDOForEdit(APIRequest apiRequest,DataObject dobj) throws Exception
    {
		// The input must carry an actions array, and each entry without an id must hold an action
		// object. Example: {"action":{"id":42}}, with a map row of ACTIONID 42 and MAPID 7,
		// becomes {"id":7,"action":{"id":42}}. If no row has ACTIONID 42, the entry is left
		// unchanged.
		WFRuleBean inputBean = (WFRuleBean) apiRequest.inputData.getCurrentBeanObject();
        JSONArray actionArray = inputBean.getActions();
        for(int i=0; i<actionArray.length(); i++){
            JSONObject actionObj = actionArray.getJSONObject(i);
            if(!actionObj.has("id")|| JSONObject.NULL.equals(actionObj.get("id"))){
                JSONObject actObj = actionObj.getJSONObject("action");
                if(actObj.has("id")){
                    Long actionId = actObj.getLong("id");
                    Criteria idCrit = new Criteria(Column.getColumn("WFRule_Action_Map","ACTIONID"),actionId,QueryConstants.EQUAL);
                    Row actionMapRow = dobj.getRow("WFRule_Action_Map",idCrit);
                    if(actionMapRow != null){
                        Long mapId = (Long)actionMapRow.get("MAPID");
                        actionObj.put("id",mapId);
                    }
                }
            }
        }
        // The mapping ids must be filled in before the superclass applies the input to dobj.
        super.updateDOForEdit(apiRequest,dobj);
    }

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception{
		WFRuleBean rule = (WFRuleBean) super.convertToJSON(apiRequest,dobj);
		if(null != apiRequest.getTransientValue("LIFECYCLE_TRANSIENT_OBJECT") && null != rule && null != rule.getCriteria()) {
			LifeCycleTransientObject transObj = (LifeCycleTransientObject) apiRequest.getTransientValue("LIFECYCLE_TRANSIENT_OBJECT");
			// The lifecycle module is set from the rule before its criteria are checked against
			// the allowed values.
			if(!transObj.getSkipAllowedValuesCheckInGET() && null != transObj.getAllowedValues()) {
				transObj.setLifeCycleModule(rule.getRuleModule());
				LifeCycleUtil.getInstance(rule.getRuleModule()).checkAndUpdateCriteriaDetails(rule.getCriteria(), transObj.getAllowedValues(), true);
			}
		}
		return rule;
    }

	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception{
		// The request's lifecycle transient object must be non-null. The details take the form
		// {"rule":{"name","type"},"transition"}, with type and transition copied only when the
		// transient object has details. "add" always records RULE ADDED; "edit" records RULE
		// UPDATED only when getDiff finds changes; other operations record nothing, and the method
		// always returns null.
		LifeCycleTransientObject lifeCycleTransObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
		JSONObject detailsJson = new JSONObject();
		JSONObject ruleJson = new JSONObject();
		WFRuleBean newRuleBean = (WFRuleBean) newBean;
        ruleJson.put("name", newRuleBean.getRuleName());
		if(null != lifeCycleTransObj.getDetailsJson()){
			ruleJson.put("type", lifeCycleTransObj.getDetailsJson().optString("type"));
			detailsJson.put("transition" , lifeCycleTransObj.getDetailsJson().optJSONObject("transition"));
		}
		detailsJson.put("rule", ruleJson);
		if("add".equals(operation)) {
			LifeCycleUtil.addHistoryInTransientObject(lifeCycleTransObj,"RULE ADDED",null,  detailsJson);
		} else if ("edit".equals(operation)) {
			List<FieldDiff> historyDiffValues = getDiff(olddo,newdo);
			if(null != historyDiffValues &&  !historyDiffValues.isEmpty()){
				LifeCycleUtil.addHistoryInTransientObject(lifeCycleTransObj,"RULE UPDATED",historyDiffValues,  detailsJson);
			}
		}
		return null;
	}
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception{
		// Delete history is recorded here rather than in addHistoryForOperation, and only when the
		// skip-history flag is off. The rule name comes from partialObj.
		if("delete".equals(operation)) {
			LifeCycleTransientObject lifeCycleTransObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
			if(!lifeCycleTransObj.getSkipHistory()) {
				JSONObject detailsJson = new JSONObject();
				JSONObject ruleJson = new JSONObject();
				ruleJson.put("name", partialObj.get("name"));
				if (null != lifeCycleTransObj.getDetailsJson()) {
					ruleJson.put("type", lifeCycleTransObj.getDetailsJson().optString("type"));
					detailsJson.put("transition", lifeCycleTransObj.getDetailsJson().optJSONObject("transition"));
				}
				detailsJson.put("rule", ruleJson);
				LifeCycleUtil.addHistoryInTransientObject(lifeCycleTransObj, "RULE DELETED", null, detailsJson);
			}
		}
	}

	@Override
	public com.calvodex.sdpod.v3api.APIResult handleOperation(APIRequest apiRequest) throws Exception {
		// The convenience operation name is matched case-insensitively; every other request takes
		// the default path.
		if ("organize".equalsIgnoreCase(apiRequest.convenienceOperationName)) {
			return organizeRulesInGroup(apiRequest);
		}
		return super.handleOperation(apiRequest);
	}

	/**
	 * Gives the rules listed (by id, in the input under the entity's plural name) the orders 1, 2,
	 * ... in that order within their group.
	 */
	protected com.calvodex.sdpod.v3api.APIResult organizeRulesInGroup(APIRequest apiRequest) throws Exception {
		// Error 4012 is raised when the array is missing or the operation is not UPDATE. Each
		// element is either an object with an id or a bare id, and the rule at position i gets
		// ORDERID i+1 through its own update query. Example: [{"id":5}, 9] sets rule 5 to 1 and
		// rule 9 to 2. Rules that are not listed keep their ORDERID.
		JSONObject input = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON();
		JSONArray rules = input == null ? null : input.optJSONArray(entity.getPluralName());
		if (rules == null || apiRequest.operation != com.calvodex.sdpod.v3api.EntityOperation.UPDATE) {
			throw new com.calvodex.sdpod.v3api.SDPAPIException(4012, entity.getPluralName());
		}
		for (int i = 0; i < rules.length(); i++) {
			Object rule = rules.get(i);
			Object id = rule instanceof JSONObject ? ((JSONObject) rule).opt("id") : rule;
			com.adventnet.ds.query.UpdateQuery update = new com.adventnet.ds.query.UpdateQueryImpl("WFRule");
			update.setCriteria(new Criteria(Column.getColumn("WFRule", "RULEID"), Long.valueOf(id.toString()), QueryConstants.EQUAL));
			update.setUpdateColumn("ORDERID", (long) (i + 1));
			com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(update);
		}
		// The response holds no entity data, only an empty message set, and it is stored on the
		// request as well as returned.
		com.calvodex.sdpod.v3api.EntityOrRelationshipResponse er = new com.calvodex.sdpod.v3api.EntityOrRelationshipResponse(entity.getName());
		er.addMessages(new com.calvodex.sdpod.v3api.message.EntityMessages());
		apiRequest.er = er;
		return new com.calvodex.sdpod.v3api.APIResult(er);
	}
}
