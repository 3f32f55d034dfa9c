/*
 * Serves the custom function API entity: it decides who may use it, runs its convenience
 * operations and narrows its list queries. isAuthorized checks module roles for single records and
 * convenience calls. For list requests it stores a permitted search module as the transient
 * "module" value. applyScopingRulesForSelectQuery reads that value back and, when it is absent,
 * limits the list to modules the user's roles allow. handleOperation covers execute,
 * get_associated_workflows and enable/disable. getCriteriaForField turns a workflow_type filter
 * into a set of function ids collected from rule and schedule mapping tables.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest)
			throws Exception {
		
		// A call other than execute is refused only when fromWebClient is present and false; a
		// missing flag lets the check go on.
		if( ! "execute".equals(apiRequest.convenienceOperationName) && apiRequest.getTransientValue("fromWebClient") != null && !((Boolean) apiRequest.getTransientValue("fromWebClient"))){
			 return false;
		}

		// The bridge is loaded by class name on every call and is used only for the projects tab
		// check.
		AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		// For edit,add,delete and get operations
		if (beanObj != null) {
			String module = beanObj.optString("module");
			if ("change".equalsIgnoreCase(module)) {
				if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
					throw new SDPAPIException(7001);
				}
				return !apiRequest.requestPolicy.skipAuthorization ? apiRequest.isUserInRole("SDAdmin") : true;
			}
			if ("project".equalsIgnoreCase(module)) {
				if (!ServiceDeskUtil.getInstance().isModuleEnabled("Projects")) {
					throw new SDPAPIException(7001);
				}
				return !apiRequest.requestPolicy.skipAuthorization
						? (apiRequest.isUserInRole("SDAdmin") && sdpBridge.isUserAllowedToViewProjectsTab())
						: true;
			}
		// For custom convenience operation
		} else if (!info.isGetList) {
			String module = CustomFunctionUtil.getModuleForConvienceOperations(apiRequest);
			if (module != null) {
				if ("change".equalsIgnoreCase(module)) {
					if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
						throw new SDPAPIException(7001);
					}
					return !apiRequest.requestPolicy.skipAuthorization ? apiRequest.isUserInRole("SDAdmin") : true;
				}
				if ("project".equalsIgnoreCase(module)) {
					if (!ServiceDeskUtil.getInstance().isModuleEnabled("Projects")) {
						throw new SDPAPIException(7001);
					}
					return !apiRequest.requestPolicy.skipAuthorization
							? (apiRequest.isUserInRole("SDAdmin") && sdpBridge.isUserAllowedToViewProjectsTab())
							: true;
				}
				// When skipAuthorization is set, request returns true. For task or global, the
				// flag instead falls through to super.isAuthorized at the end, as does a null or
				// unknown module.
				if ("request".equalsIgnoreCase(module)) {
					if (!apiRequest.requestPolicy.skipAuthorization) {
						return apiRequest.isUserInRole("HelpdeskConfig");
					} else {
						return true;
					}
				} else if ("task".equalsIgnoreCase(module) || ("global".equalsIgnoreCase(module))) {
					// The inner ternary is reached only when skipAuthorization is false, so it
					// always returns the TaskConfig role check.
					if (!apiRequest.requestPolicy.skipAuthorization) {
						return !apiRequest.requestPolicy.skipAuthorization ? apiRequest.isUserInRole("TaskConfig") : true;
					}
				}
			}

		// For getList
		} else {
			// In a list request, a module given in search_criteria that the user has a role for is
			// stored as the transient "module" value; applyScopingRulesForSelectQuery then adds no
			// role-based module filter.
			if (apiRequest.inputData.getListInfo().getSearchRule() != null) {
				
				// search_criteria may be a single object or an array. Only the first array entry
				// whose field is "module" is used.
				JSONObject listInfo = apiRequest.inputData.getListInfo().getListInfo();
				Object searchObj = listInfo.get("search_criteria");
				if (searchObj instanceof JSONArray) {
					for (int i = 0; i < ((JSONArray) searchObj).length(); i++) {
						JSONObject search = ((JSONArray) searchObj).optJSONObject(i);
						String fieldName = search.optString("field");
						if ("module".equals(fieldName)) {
							// A module the user has no role for is not stored. In that case the
							// role-based module filter is still applied when the list query is
							// built.
							if (apiRequest.requestPolicy.skipAuthorization || isModuleInUserRole(search.optString("value"), apiRequest, sdpBridge)) {
								apiRequest.setTransientValue("module", search.optString("value"));
							}
							return super.isAuthorized(info, definedRoles, beanObj, apiRequest);
						}
					}
					// An array with no "module" entry just defers to the parent check.
					return super.isAuthorized(info, definedRoles, beanObj, apiRequest);
				} else if (searchObj instanceof JSONObject) {
					String fieldName = ((JSONObject) searchObj).optString("field");
					if ("module".equals(fieldName)) {
						if (apiRequest.requestPolicy.skipAuthorization || isModuleInUserRole(((JSONObject) searchObj).optString("value"), apiRequest, sdpBridge)) {
							apiRequest.setTransientValue("module", ((JSONObject) searchObj).optString("value"));
						}
					}
				}
			}
		}
		return super.isAuthorized(info, definedRoles, beanObj, apiRequest);
	}

	/**
	 * Maps a module name to the role it needs. Change also needs the module to be enabled, and
	 * project needs the projects tab. Any other name, null included, gives false.
	 */
	private boolean isModuleInUserRole(String module, APIRequest apiRequest, AeSdpBridgeInterface sdpBridge) throws Exception {
		if ("task".equalsIgnoreCase(module) || "global".equalsIgnoreCase(module)) {
			return apiRequest.isUserInRole("TaskConfig");
		}
		if ("request".equalsIgnoreCase(module)) {
			return apiRequest.isUserInRole("HelpdeskConfig");
		}
		if ("change".equalsIgnoreCase(module)) {
			return apiRequest.isUserInRole("SDAdmin") && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule");
		}
		if ("project".equalsIgnoreCase(module)) {
			return apiRequest.isUserInRole("SDAdmin") && sdpBridge.isUserAllowedToViewProjectsTab();
		}
		return false;
	}

	/**
	 * Entity specific convenience operations need to be done in this method
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String operationName = apiRequest.convenienceOperationName;
		EntityOperation operation = apiRequest.operation;
		// No bean or defined roles are passed. isAuthorized therefore takes the convenience
		// branch, or the list branch when authInfo marks a list call.
		AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(entity, operation, null, operationName, false);
		if (isAuthorized(authInfo, null, null, apiRequest)) {
			if ("execute".equals(operationName)) {
				InputData inputData = apiRequest.inputData;
				EntityOrRelationshipResponse tempER = new EntityOrRelationshipResponse("execute");
				Long functionID = inputData.getEntityId();
				EntityBeanObject executeCustomFunctionData = inputData.getBeanObjectInInput();
				JSONObject paramDetailsJson = executeCustomFunctionData.optJSONObject("param_details");
				// The script runs with the request's param_details. Its reply is sent back to the
				// client as the message payload.
				JSONObject dreResponse = CustomFunctionUtil.executeScript(functionID, paramDetailsJson);
				EntityMessages em = new EntityMessages();
				// Only a result of exactly "success" counts as success. The raw result is then
				// replaced by a localized text, with code 2000 on success or 4001 on failure.
				if ("success".equals(dreResponse.opt("result"))) {
					dreResponse.put("result", SDPAPIUtil.getI18NString("dre.success")); //No I18N
					em.addMessageObject(MessageType.SUCCESS, 2000, dreResponse);
				} else {
					dreResponse.put("result", SDPAPIUtil.getI18NString("dre.failure")); //No I18N
					em.addMessageObject(MessageType.FAILED, 4001, dreResponse);
				}
				tempER.addMessages(em);
				return new APIResult(tempER);
			} else if (operationName.equals("get_associated_workflows")) { //No I18N
				InputData inputData = apiRequest.inputData;
				Long functionID = inputData.getEntityId();
				// A missing function id fails before any workflow lookup.
				if (functionID == null) {
					throw new SDPAPIException(4001);
				}
				ListInfo listInfo = inputData.getListInfo();
				if (listInfo == null) {
					// With no list_info, the first page of 100 rows is used. It is stored back on
					// the request so later steps see the same paging.
					listInfo = new ListInfo(1, 100);
					apiRequest.inputData.listInfoObj = listInfo;
				}
				ListResponse response = CustomFunctionUtil.getAssociatedWorkflows(functionID, listInfo);
				// The response is also kept on apiRequest.er as well as being returned.
				apiRequest.er = response;
				
				return new APIResult(response);
				
			} else if (EntityOperation.UPDATE.equals(operation)) {
				Boolean is_active = null;
				EntityOrRelationshipResponse response = null;
				EntityMessages message = new EntityMessages();
				// Only enable and disable are handled here. Other update operations leave
				// is_active null and go on to the parent handler.
				if ("enable".equals(operationName)) {
					is_active = true;
					response = new EntityOrRelationshipResponse("enable");
				} else if ("disable".equals(operationName)) {
					is_active = false;
					response = new EntityOrRelationshipResponse("disable");
				}
				if (is_active != null) {
					Long[] entityIDs = null;
					// Bulk ids are used when given; otherwise the single path id is wrapped in a
					// one-element array.
					if (apiRequest.inputData.getEntityIDs() != null) {
						entityIDs = apiRequest.inputData.getEntityIDs();
					} else {
						entityIDs = new Long[] { apiRequest.inputData.getEntityId() };
					}
					if (entityIDs != null) {
						try {
							JSONObject inputJSON = new JSONObject();
							inputJSON.put("is_active", is_active);
							// The isEnableDisableOperation flag travels in the transient map so
							// the bulk update can tell this toggle apart from a normal edit.
							HashMap transientMap = new HashMap();
							transientMap.put("isEnableDisableOperation", true);
							APIRequest apirequest = SDPAPIUtil.invokeBulkUpdateAPI("custom_function", entityIDs, null, inputJSON, MDHThreadLocal.getUserId(),
									true, true, false, false, transientMap,false);
							// Success is judged only by the bulk request's final status. Any
							// exception is turned into the same localized failure message, so the
							// caller never sees it.
							if (apirequest.er.getFinalStatus() == MessageType.SUCCESS) {
								if (is_active) {
									message.addLocalizedMesasge(MessageType.SUCCESS, "dre.enable.success");
								} else {
									message.addLocalizedMesasge(MessageType.SUCCESS, "dre.disable.success");
								}
							} else {
								if (is_active) {
									message.addLocalizedMesasge(MessageType.FAILED, "dre.enable.failure");
								} else {
									message.addLocalizedMesasge(MessageType.FAILED, "dre.disable.failure");
								}
							}
						} catch (Exception e) {
							String msg = is_active ? "dre.enable.failure" : "dre.disable.failure";
							message.addLocalizedMesasge(MessageType.FAILED, msg);
						}
						response.addMessages(message);
						return new APIResult(response);
					}
				}
			}
		} else {
			throw new SDPAPIException(4002);
		}
		// Reached for authorized operations this method does not handle, including non-update
		// operations with unknown names.
		return super.handleOperation(apiRequest);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {

		// Set by isAuthorized when a list search named a module the user may see. When it is set,
		// no module filter is added here.
		Object module = apiRequest.getTransientValue("module");

		AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();

		// For example, a user with TaskConfig and HelpdeskConfig but not SDAdmin gets the MODULE
		// criteria with null ORed with a criteria on the list [task, request]. With no roles at
		// all, only the null criteria is used.
		if (module == null && !apiRequest.requestPolicy.skipAuthorization) {
			ArrayList<String> modules = new ArrayList<String>();
			Criteria crit = new Criteria(Column.getColumn("CustomFunctionDetails", "MODULE"), null, 0);
			if (apiRequest.isUserInRole("TaskConfig")) {
				modules.add("task");
			}
			if (apiRequest.isUserInRole("HelpdeskConfig")) {
				modules.add("request");
			}
			if (apiRequest.isUserInRole("SDAdmin")) {
				if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
					modules.add("change");
				}
				if (sdpBridge.isUserAllowedToViewProjectsTab()) {
					modules.add("project");
				}
			}

			if (!modules.isEmpty()) {
				crit = crit.or(new Criteria(Column.getColumn("CustomFunctionDetails", "MODULE"), modules.toArray(), 8));
			}
			// The built criteria is applied through setCriteria, so scoping affects only queries
			// that reach this branch.
			query.setCriteria(crit);
		}
	}

	@Override
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
		// workflow_type is not a column. Its value picks which rule or schedule mappings give the
		// function ids, and the comparator argument is not used for this field.
		if ("workflow_type".equals(field.getName())) {
			ArrayList<Long> customFunctionIDs = new ArrayList<Long>();
			Criteria criteria = null;
			// trigger_action merges ids from two sources: rule actions of type POST, then workflow
			// rules of type custom_trigger. The same id may be added twice.
			if ("trigger_action".equals(val.toString())) {
				String type = "POST";
				SelectQuery query = CustomFunctionUtil.getRuleActionQueryWithoutSelectColumns(null, null, type);
				query.addSelectColumn(Column.getColumn("RuleDefinition", "RULEID")); //No I18N
				query.addSelectColumn(Column.getColumn("Rule_ActionsMap", "*")); //No I18N
				query.addSelectColumn(Column.getColumn("RuleCFMapping", "*")); //No I18N
				DataObject workflowDO = DataAccessUtil.getInstance().get(query);
				if (workflowDO.containsTable("RuleCFMapping")) {
					Iterator iter = workflowDO.getRows("RuleCFMapping");
					while (iter.hasNext()) {
						Row row = (Row) iter.next();
						customFunctionIDs.add((Long) row.get("CFDETAILID")); //No I18N
					}
				}

				query = CustomFunctionUtil.getWFRuleActionQueryWithoutSelectColumns(null, null, "custom_trigger", false);
				query.addSelectColumn(Column.getColumn("WFRule", "RULEID")); //No I18N
				query.addSelectColumn(Column.getColumn("WFRule_Action_Map", "RULEID")); //No I18N
				query.addSelectColumn(Column.getColumn("WFAction", "ACTIONID")); //No I18N
				query.addSelectColumn(Column.getColumn("WFRuleCFMapping", "*")); //No I18N
				workflowDO = DataAccessUtil.getInstance().get(query);
				if (workflowDO.containsTable("WFRuleCFMapping")) {
					Iterator iter = workflowDO.getRows("WFRuleCFMapping");
					while (iter.hasNext()) {
						Row row = (Row) iter.next();
						customFunctionIDs.add((Long) row.get("CFDETAILID")); //No I18N
					}
				}
			} else if ("br_action".equals(val.toString())) {
				// br_action reads only workflow rules of type business_rules.
				SelectQuery query = CustomFunctionUtil.getWFRuleActionQueryWithoutSelectColumns(null, null, "business_rules", false);
				query.addSelectColumn(Column.getColumn("WFRule", "RULEID")); //No I18N
				query.addSelectColumn(Column.getColumn("WFRule_Action_Map", "RULEID")); //No I18N
				query.addSelectColumn(Column.getColumn("WFAction", "ACTIONID")); //No I18N
				query.addSelectColumn(Column.getColumn("WFRuleCFMapping", "*")); //No I18N
				DataObject workflowDO = DataAccessUtil.getInstance().get(query);
				if (workflowDO.containsTable("WFRuleCFMapping")) {
					Iterator iter = workflowDO.getRows("WFRuleCFMapping");
					while (iter.hasNext()) {
						Row row = (Row) iter.next();
						customFunctionIDs.add((Long) row.get("CFDETAILID")); //No I18N
					}
				}
			} else if ("rlc".equals(val.toString())) {
				SelectQuery rlcAfterActionQuery = CustomFunctionUtil.getRlcAfterQueryWithoutSelectColumns(null, null);
				rlcAfterActionQuery.addSelectColumn(Column.getColumn("WFRuleCFMapping", "*")); //No I18N
				DataObject rlcAfterActionDO = DataAccessUtil.getInstance().get(rlcAfterActionQuery);
				if (rlcAfterActionDO.containsTable("WFRuleCFMapping")) {
					Iterator iter = rlcAfterActionDO.getRows("WFRuleCFMapping");
					while (iter.hasNext()) {
						Row wfRuleRow = (Row) iter.next();
						customFunctionIDs.add((Long) wfRuleRow.get("CFDETAILID"));
					}
				}

				SelectQuery rlcDuringActionQuery = CustomFunctionUtil.getRlcDuringQueryWithoutSelectColumns(null, null);
				rlcDuringActionQuery.addSelectColumn(Column.getColumn("WFRuleCFMapping", "*")); //No I18N
				// Skip functions already collected from the after-action rules
				rlcDuringActionQuery.setCriteria(
						new Criteria(Column.getColumn("WFRuleCFMapping", "CFDETAILID"), customFunctionIDs.toArray(), 9));
				DataObject rlcDuringActionDO = DataAccessUtil.getInstance().get(rlcDuringActionQuery);
				if (rlcDuringActionDO.containsTable("WFRuleCFMapping")) {
					Iterator iter = rlcDuringActionDO.getRows("WFRuleCFMapping");
					while (iter.hasNext()) {
						Row wfRuleRow = (Row) iter.next();
						customFunctionIDs.add((Long) wfRuleRow.get("CFDETAILID"));
					}
				}
			} else if ("schedule".equals(val.toString())) {
				// Every row of Custom_Schedule_CFMapping is read with no criteria, so any function
				// with a schedule mapping matches.
				SelectQuery custom_schedule_query = new SelectQueryImpl(Table.getTable("Custom_Schedule_CFMapping")); //No I18N
				custom_schedule_query.addSelectColumn(Column.getColumn("Custom_Schedule_CFMapping", "*")); //No I18N
				DataObject customScheduleDO = DataAccessUtil.getInstance().get(custom_schedule_query);
				if (customScheduleDO.containsTable("Custom_Schedule_CFMapping")) {
					Iterator iter = customScheduleDO.getRows("Custom_Schedule_CFMapping"); //No I18N					
					while (iter.hasNext()) {
						Row customScheduleCFRow = (Row) iter.next();
						customFunctionIDs.add((Long) customScheduleCFRow.get("CFDETAILID"));
					}
				}
			}
			
			// For example, ids 5 and 9 collected give a FUNCTIONID criteria on [5, 9].
			if(customFunctionIDs.size() > 0) {
				return new Criteria(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"), customFunctionIDs.toArray(), 8);
			} 
			// When no ids were collected, including for an unknown workflow_type value, a criteria
			// on -1 is returned instead of one with an empty value list.
			return new Criteria(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"), Long.valueOf(-1L), 0);			
		}
		// All other fields use the parent's criteria handling.
		return super.getCriteriaForField(field, val, comparator);
	}

}
