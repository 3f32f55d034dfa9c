/*
 * Serves the custom function entity: it decides who may see or run functions, handles the execute,
 * get_associated_workflows, enable and disable operations, and scopes and filters list queries.
 * For list requests, isAuthorized copies any module and function_type search values into transient
 * request values. applyScopingRulesForSelectQuery later reads those values to decide which modules
 * and function types to hide. getCriteriaForField turns a workflow_type filter into a set of
 * function ids gathered from rule and schedule mapping tables. Operations not handled here fall
 * through to the base handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomFunctionHandler extends CachedEntityHandler {

	private static Logger logger = Logger.getLogger(CustomFunctionHandler.class.getName());
	
	public CustomFunctionHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception {
		// Any operation other than execute is refused when the request is marked as not coming
		// from the web client. A missing mark lets it through.
		if(!"execute".equals(apiRequest.convenienceOperationName) && (apiRequest.getTransientValue("fromWebClient") != null && !(Boolean)apiRequest.getTransientValue("fromWebClient"))) {
			return false;
		}

		AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		// With a bean, access depends on the function's module and type. Change and project
		// functions fail with 7001 while that module is turned off, before any permission check.
		if(beanObj != null) {
			String module = beanObj.isNull("module") ? null : beanObj.optString("module");
			String functionType = beanObj.isNull("function_type") ? null : beanObj.optString("function_type");

			if("change".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
				throw new SDPAPIException(7001);
			}
			if("project".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("Projects")){
				throw new SDPAPIException(7001);
			}

			return CustomFunctionUtil.isUserPermitted(module, functionType, apiRequest);
		}else {
			// Without a bean, non-list calls such as the operations from handleOperation are
			// checked by operation name, and list calls go to the base check.
			if(!authInfo.isGetList) {
				return CustomFunctionUtil.validateConvenienceOperations(apiRequest);
			}else {
				// search_criteria may be an array of conditions or a single object. In both shapes
				// a module or function_type condition is stored so the scoping rules can narrow to
				// it, and with several matching conditions the last value wins.
				if(apiRequest.inputData.getListInfo().getSearchRule() != null) {
					JSONObject listInfo = apiRequest.inputData.getListInfo().getListInfo();
					Object searchObj = listInfo.get("search_criteria");
					if(searchObj instanceof JSONArray) {
						for(int i=0; i < ((JSONArray)searchObj).length(); i++) {
							JSONObject search = ((JSONArray)searchObj).optJSONObject(i);
							String fieldName = search.optString("field");
							if("module".equals(fieldName)) {
								apiRequest.setTransientValue("module", search.optString("value"));
							}
							if("function_type".equals(fieldName)) {
								apiRequest.setTransientValue("function_type", search.optString("value"));
							}
						}
					}else if (searchObj instanceof JSONObject) {
						String fieldName = ((JSONObject)searchObj).optString("field");
						if("module".equals(fieldName)) {
							apiRequest.setTransientValue("module", ((JSONObject)searchObj).optString("value"));
						}
						if("function_type".equals(fieldName)) {
							apiRequest.setTransientValue("function_type", ((JSONObject)searchObj).optString("value"));
						}
					}
				}
				return super.isAuthorized(authInfo, definedRoles, beanObj, apiRequest);
			}
		}
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String operationName = apiRequest.convenienceOperationName;
		EntityOperation operation = apiRequest.operation;
		// The check below passes no bean, so isAuthorized takes its no-bean branch, and a refusal
		// ends with 4002.
		AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(entity, operation, null, operationName, false);
		if(!isAuthorized(authInfo, null, null, apiRequest)) {
			throw new SDPAPIException(4002);
		}
		
		if("execute".equals(operationName)) {
			InputData inputData = apiRequest.inputData;
			EntityOrRelationshipResponse tempER = new EntityOrRelationshipResponse("execute");
			Long functionID = inputData.getEntityId();
			EntityBeanObject executeCustomFunctionData = inputData.getBeanObjectInInput();
			JSONObject paramDetailsJson = executeCustomFunctionData.optJSONObject("param_details");
			
			// Any result other than the string success counts as failure. The result text is
			// replaced by a localized message, and the reply carries 2000 on success or 4001 on
			// failure.
			JSONObject dreResponse = CustomFunctionUtil.executeScript(functionID, paramDetailsJson);
			EntityMessages em = new EntityMessages();
			if("success".equals(dreResponse.opt("result"))) {
				dreResponse.put("result", SDPAPIUtil.getI18NString("dre.success"));
				em.addMessageObject(MessageType.SUCCESS, 2000, dreResponse);
			}else {
				dreResponse.put("result", SDPAPIUtil.getI18NString("dre.failure"));
				em.addMessageObject(MessageType.FAILED, 4001, dreResponse);
			}
			tempER.addMessages(em);
			return new APIResult(tempER);
		}
		
		else if(operationName.equals("get_associated_workflows")) {
			InputData inputData = apiRequest.inputData;
			Long functionID = inputData.getEntityId();
			// A function id is required, and without it the call fails with 4001.
			if(functionID == null) {
				throw new SDPAPIException(4001);
			}
			
			ListInfo listInfo =inputData.getListInfo();
			
			// With no list info given, a default ListInfo(1, 100) is used and stored back on the
			// request so later steps see the same list info.
			if(listInfo == null) {
				listInfo = new ListInfo(1, 100);
				apiRequest.inputData.listInfoObj = listInfo;
			}
			ListResponse response = CustomFunctionUtil.getAssociatedWorkflows(functionID, listInfo);
			// The response is also kept on the request as well as returned.
			apiRequest.er = response;
			return new APIResult(response);			
		} else if("enable".equals(operationName) || "disable".equals(operationName)) {
			Boolean is_active = null;
			EntityOrRelationshipResponse response = null;
			EntityMessages message = new EntityMessages();
			
			if("enable".equals(operationName)) {
				is_active = true;
				response = new EntityOrRelationshipResponse("enable");
			}else if("disable".equals(operationName)) {
				is_active = false;
				response = new EntityOrRelationshipResponse("disable");
			}
			
			if(is_active != null) {
				Long[] entityIDs = null;
				// A bulk request names several ids. Otherwise the single id from the request is
				// wrapped in a one-element array.
				if(apiRequest.inputData.getEntityIDs() != null) {
					entityIDs = apiRequest.inputData.getEntityIDs();
				}else {
					entityIDs = new Long[] {apiRequest.inputData.getEntityId()};
				}
				
				if(entityIDs != null) {
					try {
						JSONObject inputJSON = new JSONObject();
						inputJSON.put("is_active", is_active);
						
						HashMap transientMap = new HashMap();
						transientMap.put("isEnableDisableOperation", true);
						// Both operations are one bulk update of is_active on custom_function,
						// tagged with the transient flag isEnableDisableOperation.
						APIRequest apirequest = SDPAPIUtil.invokeBulkUpdateAPI("custom_function" , entityIDs , null , inputJSON , MDHThreadLocal.getUserId() , true , true , false , false , transientMap , false);
						// The reply is a success message only when the bulk update's final status
						// is SUCCESS. Any other status, or an exception caught below, gives the
						// matching failure message instead of an error.
						if(apirequest.er.getFinalStatus() == MessageType.SUCCESS) {
							if(is_active) {
								message.addLocalizedMesasge(MessageType.SUCCESS, "dre.enable.success");
							}else {
								message.addLocalizedMesasge(MessageType.SUCCESS, "dre.disable.success");
							}
						}else {
							if(is_active) {
								message.addLocalizedMesasge(MessageType.FAILED, "dre.enable.failure");
							}else {
								message.addLocalizedMesasge(MessageType.FAILED, "dre.disable.failure");
							}
						}
					}
					catch(Exception e) {
						String msg = is_active ? "dre.enable.failure" : "dre.disable.failure";
						message.addLocalizedMesasge(MessageType.FAILED, msg);
					}
					response.addMessages(message);
					return new APIResult(response);
				}
			}
		}
		// Operation names not handled above go to the base handler.
		return super.handleOperation(apiRequest);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query , APIRequest apiRequest) throws Exception {
		// These filters were stored by isAuthorized from the search criteria, and null means no
		// filter on that attribute.
		String module = apiRequest.getTransientValue("module")!=null ? apiRequest.getTransientValue("module").toString() : null;
		String functionType = apiRequest.getTransientValue("function_type")!=null ? apiRequest.getTransientValue("function_type").toString() : null;
		ArrayList<String> skipModules = new ArrayList<String>();
		ArrayList<String> skipFunctionType = new ArrayList<String>();
		Criteria criteria = null ;

		// A module is hidden when no module filter is set or the filter names it, and the user
		// lacks permission for it. Change is also hidden while ChangeModule is off.
		if((module == null || "change".equalsIgnoreCase(module)) && (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") || !CustomFunctionUtil.isUserPermitted("change", null, apiRequest))){
			skipModules.add("change");
		}
		if((module == null || "project".equalsIgnoreCase(module)) && !CustomFunctionUtil.isUserPermitted("project", null, apiRequest)){
			skipModules.add("project");
		}
		if((module == null || "task".equalsIgnoreCase(module)) && !CustomFunctionUtil.isUserPermitted("task", null, apiRequest)){
			skipModules.add("task");
		}
		if((module == null || "request".equalsIgnoreCase(module)) && !CustomFunctionUtil.isUserPermitted("request", null, apiRequest)){
			skipModules.add("request");
		}

		// callback and schedule functions need SDAdmin, and global ones need HelpdeskConfig.
		if((functionType == null || "callback".equalsIgnoreCase(functionType) || "schedule".equalsIgnoreCase(functionType)) && !apiRequest.isUserInRole("SDAdmin") ) {
			skipFunctionType.add("callback");
			skipFunctionType.add("schedule");
		}
		if((functionType == null || "global".equalsIgnoreCase(functionType)) && !apiRequest.isUserInRole("HelpdeskConfig") ) {
			skipFunctionType.add("global");
		}

		// comparator 9 = NOT IN, 0 = EQUAL
		if(!skipModules.isEmpty()){
			// The OR keeps functions with no module, which a NOT IN comparison does not match
			// under SQL null rules.
			criteria = new Criteria(Column.getColumn("CustomFunctionDetails", "MODULE"), skipModules.toArray(), QueryConstants.NOT_IN);
			criteria = criteria.or(new Criteria(Column.getColumn("CustomFunctionDetails", "MODULE"), null, QueryConstants.EQUAL));
		}
		if(!skipFunctionType.isEmpty()) {
			Criteria fCriteria = new Criteria(Column.getColumn("CustomFunctionDetails", "TYPE"), skipFunctionType.toArray(), QueryConstants.NOT_IN);
			// Example: an SDAdmin without HelpdeskConfig, with no filters and all modules
			// permitted and enabled, gets an empty skipModules. The criteria is then just TYPE NOT
			// IN (global).
			criteria = criteria != null ? criteria.and(fCriteria) : fCriteria;
		}
		// With nothing to skip, the query is left as it is.
		if(criteria != null) {
			query.setCriteria(criteria);
		}
	}
	
	@Override
	protected Criteria getCriteriaForField(Field field , Object val , int comparator) throws Exception {
		// A workflow_type filter becomes FUNCTIONID IN the ids of functions used by that kind of
		// workflow, and the comparator is not used here. A value other than the four handled below
		// gathers no ids.
		if("workflow_type".equals(field.getName())) {
			ArrayList<Long> customFunctionIDs = new ArrayList<>();
			Criteria criteria = null;
			// trigger_action combines functions mapped to POST rule actions with those mapped to
			// custom_trigger workflow rules. An id used by both is added twice, which the IN
			// criteria tolerates.
			if("trigger_action".equals(val.toString())) {
				String type = "POST";
				SelectQuery query = CustomFunctionUtil.getRuleActionQueryWithoutSelectColumns(null, null, type);
				query.addSelectColumn(Column.getColumn("RuleDefinition", "RULEID"));
				query.addSelectColumn(Column.getColumn("Rule_ActionsMap", "*"));
				query.addSelectColumn(Column.getColumn("RuleCFMapping","*"));
				DataObject workflowDO = DataAccessUtil.getInstance().get(query);
				
				// The mapping table is checked before its rows are read, since the DO may lack it
				// when nothing matched.
				if(workflowDO.containsTable("RuleCFMapping")) {
					Iterator iter = workflowDO.getRows("RuleCFMapping");
					while(iter.hasNext()) {
						Row row = (Row) iter.next();
						customFunctionIDs.add((Long) row.get("CFDETAILID"));
					}
				}
				
				query = CustomFunctionUtil.getWFRuleActionQueryWithoutSelectColumns(null, null , "custom_trigger",false);
				query.addSelectColumn(Column.getColumn("WFRule", "RULEID"));
				query.addSelectColumn(Column.getColumn("WFRule_Action_Map", "RULEID"));
				query.addSelectColumn(Column.getColumn("WFAction","ACTIONID"));
				query.addSelectColumn(Column.getColumn("WFRuleCFMapping","*"));
				workflowDO = DataAccessUtil.getInstance().get(query);
				if(workflowDO.containsTable("WFRuleCFMapping")) {
					Iterator iter = workflowDO.getRows("WFRuleCFMapping");
					while(iter.hasNext()) {
						Row row = (Row) iter.next();
						customFunctionIDs.add((Long) row.get("CFDETAILID"));
					}
				}
				
				
			}else if("br_action".equals(val.toString())) {
				// br_action takes functions mapped to business_rules workflow rules.
				SelectQuery query = CustomFunctionUtil.getWFRuleActionQueryWithoutSelectColumns(null, null , "business_rules",false);
				query.addSelectColumn(Column.getColumn("WFRule", "RULEID"));
				query.addSelectColumn(Column.getColumn("WFRule_Action_Map", "RULEID"));
				query.addSelectColumn(Column.getColumn("WFAction","ACTIONID"));
				query.addSelectColumn(Column.getColumn("WFRuleCFMapping","*"));
				DataObject workflowDO = DataAccessUtil.getInstance().get(query);
				
				if(workflowDO.containsTable("WFRuleCFMapping")) {
					Iterator iter = workflowDO.getRows("WFRuleCFMapping");
					while(iter.hasNext()) {
						Row row = (Row) iter.next();
						customFunctionIDs.add((Long) row.get("CFDETAILID"));
					}
				}
			}else if("rlc".equals(val.toString())) {
				SelectQuery rlcAfterActionQuery = CustomFunctionUtil.getRlcAfterQueryWithoutSelectColumns(null,null);
				rlcAfterActionQuery.addSelectColumn(Column.getColumn("WFRuleCFMapping", "*"));
				DataObject rlcAfterActionDO = DataAccessUtil.getInstance().get(rlcAfterActionQuery);
				if(rlcAfterActionDO.containsTable("WFRuleCFMapping")) {
					Iterator iter1 = rlcAfterActionDO.getRows("WFRuleCFMapping");
					while(iter1.hasNext()) {
						Row wfRuleRow = (Row) iter1.next();
						customFunctionIDs.add((Long) wfRuleRow.get("CFDETAILID"));
					}
				}
				
				// The second query leaves out ids already found by the first, so each function is
				// added once.
				SelectQuery rlcDuringActionQuery = CustomFunctionUtil.getRlcDuringQueryWithoutSelectColumns(null,null);
				rlcDuringActionQuery.addSelectColumn(Column.getColumn("WFRuleCFMapping", "*"));
				rlcDuringActionQuery.setCriteria(new Criteria(Column.getColumn("WFRuleCFMapping", "CFDETAILID"), customFunctionIDs.toArray(), QueryConstants.NOT_IN));
				DataObject rlcDuringActionDO = DataAccessUtil.getInstance().get(rlcDuringActionQuery);
				if(rlcDuringActionDO.containsTable("WFRuleCFMapping")) {
					Iterator iter2 = rlcDuringActionDO.getRows("WFRuleCFMapping");
					while(iter2.hasNext()) {
						Row wfRuleRow = (Row) iter2.next();
						customFunctionIDs.add((Long) wfRuleRow.get("CFDETAILID"));
					}
				}
			}else if("schedule".equals(val.toString())){
				// schedule takes every function in the schedule mapping table, with no further
				// criteria.
				SelectQuery custom_schedule_query = new SelectQueryImpl(Table.getTable("Custom_Schedule_CFMapping"));
				custom_schedule_query.addSelectColumn(Column.getColumn("Custom_Schedule_CFMapping", "*"));
				DataObject customScheduleDO = DataAccessUtil.getInstance().get(custom_schedule_query);
				if(customScheduleDO.containsTable("Custom_Schedule_CFMapping")) {
					Iterator iter2 = customScheduleDO.getRows("Custom_Schedule_CFMapping");
					while(iter2.hasNext()) {
						Row customScheduleCFRow= (Row) iter2.next();
						customFunctionIDs.add((Long) customScheduleCFRow.get("CFDETAILID"));
					}
				}
			}


			
			// comparator 8 = IN; no match yields a criteria on an id that cannot exist
			if(customFunctionIDs.size()>0) {
				return new Criteria(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"), customFunctionIDs.toArray(), QueryConstants.IN);
			}
			
			return new Criteria(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"), (Long)(-1L), QueryConstants.EQUAL);
			
		}
		return super.getCriteriaForField(field, val, comparator);
	}
}
