/*
 * Serves saved list-view filters, each tied to a module named in its "module" field, and gates
 * each access through CustomFilterUtil checks keyed on the calling user and that module.
 * isAuthorized takes the module from the submitted bean, the stored bean or a "module" search
 * input, depending on the operation. applyScopingRulesForSelectQuery reads the same search input
 * to limit list queries to visible filters. handleOperation adds two custom operations, show_all
 * and new_form, and passes every other operation to the parent. The getFilterCriteria methods turn
 * a stored criteria array into a query Criteria using the handler of the module's entity.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListViewFilterHandler extends CachedEntityHandler {

	public ListViewFilterHandler(Entity entity)
	{
		super(entity);
	}
	
	/**
	 * Returns false for any non-GET request that is not marked as coming from the client.
	 * Otherwise the answer comes from the CustomFilterUtil check for that operation, and an
	 * operation not listed in the switch keeps the initial false.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		String module = null;
		Boolean isAuthorized = false;
		if(!(apiRequest.operation.equals(EntityOperation.GET)) && !apiRequest.requestPolicy.fromClient) {
			return false;
		}
		// ADD and UPDATE read module and is_public from the submitted bean, while DELETE reads the
		// module from the stored bean in info.oldBean.
		switch (apiRequest.operation)
        {
			case ADD:
				EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
				module = (String)currentBean.optString("module");
				Boolean is_public = (Boolean) currentBean.optBoolean("is_public");
				isAuthorized = CustomFilterUtil.getInstance().isAllowedToAddFilter(apiRequest.userId, module , is_public);
				break;
			case UPDATE:
				currentBean = apiRequest.inputData.getCurrentBeanObject();
				is_public = (Boolean) currentBean.optBoolean("is_public");
				module = (String)currentBean.optString("module");
				isAuthorized = CustomFilterUtil.getInstance().isAllowedToUpdateFilter(apiRequest.userId, module , info.oldBean , is_public);
				break;
			case DELETE:
				module = (String)info.oldBean.getString("module");
				isAuthorized = CustomFilterUtil.getInstance().isAllowedToDeleteFilter(apiRequest.userId, module, info.oldBean);
				break;
			case GET:
				// A list request has no single bean, so the module must come from the first search
				// input whose field name is "module". Without one, the request is refused.
				if(info.isGetList) {
					ListInfo listInfo = apiRequest.inputData.getListInfo();
					List<ListInfo.SearchInput> srchInpts = listInfo.getSearchInput();
					if (srchInpts != null && srchInpts.size() > 0)
					{
						for(Iterator<ListInfo.SearchInput> iterator = srchInpts.iterator() ; iterator.hasNext();)
						{
							ListInfo.SearchInput sin = iterator.next();
							if ("module".equals(sin.getFieldName()))
							{
								module = sin.getFieldValue();
								break;
							}
						}
					}
					if(module == null) {
						return false;
					}
					isAuthorized = CustomFilterUtil.getInstance().isAllowedToViewFilter(apiRequest.userId, module, eob);
				}
				else {
					// For a single GET, eob may be null; then the module stays null and the view
					// check receives null for both module and bean.
					if(eob != null) {
						module = eob.optString("module");
					}
					isAuthorized = CustomFilterUtil.getInstance().isAllowedToViewFilter(apiRequest.userId, module, eob);
				}
				break;
        }
        return isAuthorized;
	}
	
	@Override
	public APIResult getEntity(Long id, APIRequest apiRequest) {
		super.getEntity(id, apiRequest);
		// The allowed values need the module of the filter just fetched, so it is read from the
		// response data that the parent call left in apiRequest.er. Any failure is printed and the
		// plain response is still returned.
		if(apiRequest.inputData.isAllowedValuesNeeded())
		{
			try {
				JSONObject tempObj = (JSONObject) apiRequest.er.getData();
				String module = tempObj.getString("module");
				apiRequest.er.addAllowedValues("criteria_field_details",CustomFilterUtil.getInstance().getCriteriaFieldDetails(module));
				apiRequest.er.addAllowedValues("can_create_public", (boolean)CustomFilterUtil.getInstance().isAllowedToCreatePublicFilter(apiRequest.userId , module));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return new APIResult(apiRequest.er);
	}
	
	/**
	 * Only the convenience operations "show_all" and "new_form" are handled here. A failed
	 * permission check adds failure code 4002 to the response messages instead of throwing.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
	{
		String operationName = apiRequest.convenienceOperationName;
		if(!("show_all".equals(operationName)) && !("new_form".equals(operationName)) ) {
			return super.handleOperation(apiRequest);
		}
		
		EntityOrRelationshipResponse tempER = new EntityOrRelationshipResponse(operationName);
		EntityMessages em = new EntityMessages();
		
		JSONObject inputdata = apiRequest.inputData.getInputJSON();
		String module = null;
		if("show_all".equals(operationName)) {
			
			module = inputdata.getJSONObject("show_all").getString("module"); 
			// Authorization is asked of the handler of the module's entity, not of this handler,
			// as a GET list with null roles and a null bean.
			AuthInfo authInfo = new AuthInfo(apiRequest.entity , EntityOperation.GET);
			authInfo.isGetList = true;			
			Entity entity = Entity.getByName(module);
			EntityHandler handler = (EntityHandler) EntityLocator.getEntityHandler(entity);
			boolean isAuth = (((AbstractEntityHandler)handler).isAuthorized(authInfo, null, null, apiRequest));
			if (isAuth)
			{
				JSONArray filters = CustomFilterUtil.getInstance().getCustomFilterList(module, apiRequest.userId);
				for(int i = 0 ; i < filters.length() ; i++) {
					JSONObject temp = filters.getJSONObject(i);
					tempER.setData(temp);
				}
			}
			else
			{
				em.addFailure(4002, null);
			}
		}
		else if ("new_form".equals(operationName))
		{
			module = inputdata.getJSONObject("new_form").getString("module");
			
			// new_form is permitted when the user may add a non-public filter (is_public false) to
			// the module; the allowed values are then wrapped under "allowed_values".
			if(CustomFilterUtil.getInstance().isAllowedToAddFilter(apiRequest.userId, module, false)) {
				
				JSONObject allowedValues = CustomFilterUtil.getInstance().getAllowedValues(module , apiRequest.userId);
				JSONObject finalJSON = new JSONObject();
				finalJSON.put("allowed_values", allowedValues);
				tempER.setData(finalJSON);
			}
			else
			{
				em.addFailure(4002, null);
			}
		}
		
		tempER.addMessages(em);
		return new APIResult(tempER); 
	
	}
	
	/**
	 * Limits a filter list query to the filters the user may see. The module, when present, comes
	 * from the first "module" search input, as in isAuthorized, and the combined criteria are set
	 * on the query with setCriteria.
	 */
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		String module = null;

		ListInfo listInfo = apiRequest.inputData.getListInfo();
		List<ListInfo.SearchInput> srchInpts = listInfo.getSearchInput();
		if (srchInpts != null && srchInpts.size() > 0)
		{
			for(Iterator<ListInfo.SearchInput> iterator = srchInpts.iterator() ; iterator.hasNext();)
			{
				ListInfo.SearchInput sin = iterator.next();
				if ("module".equals(sin.getFieldName()))
				{
					module = sin.getFieldValue();
					break;
				}
			}
		}
		
		// filters created or updated by the user, plus public ones if the user may create public filters
		Criteria crit1 = new Criteria(Column.getColumn("CustomFilterDetails", "UPDATEDBY"), apiRequest.userId, QueryConstants.EQUAL);
        crit1 = crit1.or( new Criteria(Column.getColumn("CustomFilterDetails", "CREATEDBY"), apiRequest.userId, QueryConstants.EQUAL));
        // Public filters are added only when a module is known and the user may create public
        // filters in it. With no module search input, the user sees just the filters they created
        // or updated.
        if(module != null && CustomFilterUtil.getInstance().isAllowedToCreatePublicFilter(apiRequest.userId , module) ) {
        	crit1 = crit1.or(new Criteria(Column.getColumn("CustomFilterDetails", "ISPUBLIC"), true, QueryConstants.EQUAL));
        }
        
        // leave out filters whose UPDATEDBY is 1
        Criteria crit2 = new Criteria(Column.getColumn("CustomFilterDetails", "UPDATEDBY"), 1l, QueryConstants.NOT_EQUAL);
        // The null branch keeps filters that have no UPDATEDBY, which a NOT_EQUAL comparison alone
        // would drop under SQL null rules.
        crit2 = crit2.or( new Criteria(Column.getColumn("CustomFilterDetails", "UPDATEDBY"), null, QueryConstants.EQUAL));
        
        // The final condition is (own or public) and (UPDATEDBY not 1, or UPDATEDBY null).
        query.setCriteria(crit1.and(crit2));
				
	}
	
	/**
	 * Resolves the entity whose records the filter applies to from the bean's "module" name.
	 */
	public Entity getRefferedEntity(EntityBeanObject beanObj)
	{
		String module = beanObj.optString("module");
		return Entity.getByName(module);
	}
	
	/**
	 * Loads the filter by id through getPartialData, validates its "criteria" array against the
	 * referred entity, and converts it with that entity's handler, bound to the given query. The
	 * handler must be a PreDefaultEntityHandler or the cast throws. An empty array returns null.
	 */
	public Criteria getFilterCriteria(Long filterId, SelectQuery query) throws Exception{
		EntityBeanObject listBean = getPartialData(filterId);
		Entity referredEntity = getRefferedEntity(listBean);
		PreDefaultEntityHandler referredEntityHandler = (PreDefaultEntityHandler) EntityLocator.getEntityHandler(referredEntity);
		JSONArray criteriaJSON = listBean.getJSONArray("criteria");
		if (criteriaJSON.length()>0)
		{
			Rule searchRule = RuleParser.getRule(criteriaJSON, new EntityRuleValidator(referredEntity, null));
		    return searchRule.getAsCriteria(referredEntityHandler.new EntityCriteriaRuleConvertor(referredEntity, query));
		}
		return null;
	}
	
	/**
	 * Performs the same conversion for a module and criteria array given by the caller. A null or
	 * empty array yields null instead of a Criteria.
	 */
	public Criteria getFilterCriteria(String module,JSONArray criteriaJSON, SelectQuery query) throws Exception{
		Entity entity = Entity.getByName(module);
		PreDefaultEntityHandler referredEntityHandler = (PreDefaultEntityHandler) EntityLocator.getEntityHandler(entity);
		if (criteriaJSON != null && criteriaJSON.length()>0)
		{
			Rule searchRule = RuleParser.getRule(criteriaJSON, new EntityRuleValidator(entity, null));
		    return searchRule.getAsCriteria(referredEntityHandler.new EntityCriteriaRuleConvertor(entity, query));
		}
		return null;
	}
	
	/**
	 * Adds the filter's module to the sys-log map built by the parent, unless the parent returned
	 * null.
	 */
	@Override
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		HashMap<String, String> sysLog = super.getSysLogInfo(resultJSON, operation, fieldDiff);
		if(sysLog != null) {
			sysLog.put("module", resultJSON.getString("module"));
		}
		return sysLog;
	}
	
	@Override
	public DataObject getFromCache() throws Exception {
		return super.getFromCache();
	}
}
