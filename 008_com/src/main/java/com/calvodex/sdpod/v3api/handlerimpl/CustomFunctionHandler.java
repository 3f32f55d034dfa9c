/*
 * Serves the custom-function API entity: it decides who may act on custom functions and runs the
 * execute, get_associated_workflows, enable and disable operations itself. Every other operation
 * goes to the cached entity handler it extends. isAuthorized gates by module: change functions
 * need the change module enabled and the SDAdmin role, request or global ones need HelpdeskConfig,
 * and either check is skipped when the request policy skips authorization. On list calls,
 * isAuthorized stores the searched module as the request's transient value "module", which is the
 * value applyScopingRulesForSelectQuery later reads to narrow list queries. getCriteriaForField
 * turns a workflow_type filter into a FUNCTIONID criterion built from rule and lifecycle mapping
 * tables.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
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

    public CustomFunctionHandler(final Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(final AuthInfo info, final JSONArray definedRoles, final EntityBeanObject beanObj, final APIRequest apiRequest) throws Exception {
        // Reject calls explicitly marked as not from the web client, except execute
        if (!"execute".equals(apiRequest.convenienceOperationName) && apiRequest.getTransientValue("fromWebClient") != null && !(Boolean) apiRequest.getTransientValue("fromWebClient")) {
            return false;
        }

        // With a bean, only a change-module function gets a dedicated check; a bean of any other
        // module falls through to the parent's role check at the end.
        if (beanObj != null){
            final String module = beanObj.optString("module");
            if ("change".equalsIgnoreCase(module)) {
                if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                    // A disabled change module is raised as an exception rather than returned as a
                    // plain false.
                    throw new SDPAPIException(7001);
                }
                // skipAuthorization in the request policy grants access outright; otherwise the
                // caller must hold SDAdmin.
                return apiRequest.requestPolicy.skipAuthorization ? true : apiRequest.isUserInRole("SDAdmin");
            }
        } else if (!info.isGetList){
            final String module = CustomFunctionUtil.getModuleForConvienceOperations(apiRequest);
            if (module != null) {
                if ("change".equalsIgnoreCase(module)) {
                    if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                        throw new SDPAPIException(7001);
                    }
                    return apiRequest.requestPolicy.skipAuthorization ? true : apiRequest.isUserInRole("SDAdmin");
                } else if ("request".equalsIgnoreCase(module) || "global".equalsIgnoreCase(module)) {
                    // Request and global functions are gated by HelpdeskConfig instead of SDAdmin.
                    return apiRequest.requestPolicy.skipAuthorization ? true : apiRequest.isUserInRole("HelpdeskConfig");
                }
            }
        } else if (apiRequest.inputData.getListInfo().getSearchRule() != null) {
            final JSONObject listInfo = apiRequest.inputData.getListInfo().getListInfo();
            final Object searchObj = listInfo.get("search_criteria");
            // search_criteria may be an array of conditions or a single condition object; in the
            // array case the first condition on the module field wins and the loop returns at
            // once.
            if(searchObj instanceof JSONArray){
                for (int i = 0; i < ((JSONArray) searchObj).length(); i++) {
                    final JSONObject search = ((JSONArray) searchObj).optJSONObject(i);
                    final String fieldName = search.optString("field");
                    if ("module".equals(fieldName)) {
                        apiRequest.setTransientValue("module", search.optString("value"));
                        return super.isAuthorized(info, definedRoles, beanObj, apiRequest);
                    }
                }
                return super.isAuthorized(info, definedRoles, beanObj, apiRequest);
            } else if (searchObj instanceof JSONObject){
                final String fieldName = ((JSONObject) searchObj).optString("field");
                if ("module".equals(fieldName)) {
                    apiRequest.setTransientValue("module", ((JSONObject) searchObj).optString("value"));
                }
            }
        }
        return super.isAuthorized(info, definedRoles, beanObj, apiRequest);
    }

    @Override
    public APIResult handleOperation(final APIRequest apiRequest) throws SDPAPIException, Exception {
        final String operationName = apiRequest.convenienceOperationName;
        final EntityOperation operation = apiRequest.operation;
        // The auth info is built for the named convenience operation, and isAuthorized is called
        // with a null bean, so only its bean-less branches apply here.
        final AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(this.entity, operation, null, operationName, false);
        if (this.isAuthorized(authInfo, null, null, apiRequest)) {
            // execute runs the function whose id is the entity id, passing the input's
            // param_details; the script's JSON reply becomes the message payload after its result
            // field is replaced by a localized string.
            if ("execute".equals(operationName)) {
                InputData inputData = apiRequest.inputData;
                EntityOrRelationshipResponse tempER = new EntityOrRelationshipResponse("execute");
                final Long functionID = inputData.getEntityId();
                EntityBeanObject executeCustomFunctionData = inputData.getBeanObjectInInput();
                JSONObject paramDetailsJson = executeCustomFunctionData.optJSONObject("param_details");
                JSONObject dreResponse = CustomFunctionUtil.executeScript(functionID, paramDetailsJson);
                EntityMessages em = new EntityMessages();
                // Only the exact string "success" counts as success; a missing result or any other
                // value produces the failure message and code.
                if ("success".equals(dreResponse.opt("result"))) {
                    dreResponse.put("result", SDPAPIUtil.getI18NString("dre.success"));
                    em.addMessageObject(MessageType.SUCCESS, 2000, dreResponse);      
                } else {
                    dreResponse.put("result", SDPAPIUtil.getI18NString("dre.failure"));
                    em.addMessageObject(MessageType.FAILED, 4001, dreResponse);  
                }
                tempER.addMessages(em);
                return new APIResult(tempER);
            } else if (operationName.equals("get_associated_workflows")) {
                InputData inputData = apiRequest.inputData;
                final Long functionID = inputData.getEntityId();
                if (functionID == null) {
                    throw new SDPAPIException(4001);
                }
                ListInfo listInfo = inputData.getListInfo();
                // Without list info, a new ListInfo(1, 100) is used and written back onto the
                // request so later steps read the same paging object.
                if(listInfo == null)
                {
                    listInfo = new ListInfo(1, 100);
                    apiRequest.inputData.listInfoObj = listInfo;
                }
                ListResponse response = CustomFunctionUtil.getAssociatedWorkflows(functionID, listInfo);
                // The list response is also stored on apiRequest.er, so code that reads the
                // request after this handler sees the same response.
                apiRequest.er = response;
                return new APIResult(response);
            } else if(EntityOperation.UPDATE.equals(operation)){
                Boolean is_active = null; 
                EntityOrRelationshipResponse response = null;
                EntityMessages message = new EntityMessages();
                if("enable".equals(operationName)){
                    is_active = true;
                    response = new EntityOrRelationshipResponse("enable");
                } else if("disable".equals(operationName)){
                    is_active = false;
                    response = new EntityOrRelationshipResponse("disable");
                }
                if(is_active != null) {
                    // Bulk ids take precedence; otherwise the single entity id is wrapped in a
                    // one-element array, so entity id 42 becomes {42}.
                    Long[] entityIDs = null;
                    if(apiRequest.inputData.getEntityIDs() != null){
                        entityIDs = apiRequest.inputData.getEntityIDs();
                    } else {
                        entityIDs = new Long[]{apiRequest.inputData.getEntityId()};
                    }
                    if(entityIDs != null){
                            try{
                                JSONObject inputJSON = new JSONObject();
                                inputJSON.put("is_active", is_active);

                                // The nested bulk update carries isEnableDisableOperation=true as
                                // a transient value and sets is_active to the same value for every
                                // id.
                                HashMap transientMap = new HashMap();
                                transientMap.put("isEnableDisableOperation", true);
                                APIRequest apirequest = SDPAPIUtil.invokeBulkOperation("custom_function", entityIDs, EntityOperation.UPDATE, inputJSON, null, true, true, MDHThreadLocal.getUserId(), false,transientMap, false);
                                // Only an overall SUCCESS final status of the bulk call gives the
                                // success message; any other status reports the matching failure
                                // key.
                                if(apirequest.er.getFinalStatus() == MessageType.SUCCESS) {
                                if (is_active) {
                                    message.addLocalizedMesasge(MessageType.SUCCESS, "dre.enable.success");
                                } else {
                                    message.addLocalizedMesasge(MessageType.SUCCESS, "dre.disable.success");
                                }
                                } else {
                                    if(is_active) {
                                        message.addLocalizedMesasge(MessageType.FAILED, "dre.enable.failure");
                                    } else {
                                        message.addLocalizedMesasge(MessageType.FAILED, "dre.disable.failure");
                                    }
                                }
                            }
                            catch(Exception e){
                                String msg = is_active ? "dre.enable.failure" : "dre.disable.failure";
                                message.addLocalizedMesasge(MessageType.FAILED, msg);
                            }
                            response.addMessages(message);
                            return new APIResult(response);
                    }
                }
            }
            return super.handleOperation(apiRequest);
        }
        throw new SDPAPIException(4002);
    }

    /**
     * When the recorded module is null or "change", and the change module is disabled or the
     * caller neither skips authorization nor holds SDAdmin, the query criteria are set to a MODULE
     * condition against "change" combined by OR with a condition on a null MODULE. Example: a
     * non-admin list call searching module=request leaves the query untouched, while the same call
     * with no module search gets the MODULE criteria.
     */
    public void applyScopingRulesForSelectQuery(final SelectQuery query, final APIRequest apiRequest) throws Exception {
        Object module = apiRequest.getTransientValue("module");
        if (module == null || "change".equalsIgnoreCase(module.toString())) {
            if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") || !(apiRequest.requestPolicy.skipAuthorization || apiRequest.isUserInRole("SDAdmin"))) {
                Criteria criteria = new Criteria(Column.getColumn("CustomFunctionDetails", "MODULE"), "change", 1);
                criteria = criteria.or(new Criteria(Column.getColumn("CustomFunctionDetails", "MODULE"), null, 0));
                query.setCriteria(criteria);
            }
        }
    }

    /**
     * workflow_type values are resolved to a list of function ids: trigger_action reads POST rule
     * actions, br_action reads PRE rule actions and rlc reads lifecycle mappings; any other value
     * collects no ids.
     */
    @Override
    protected Criteria getCriteriaForField(final Field field, final Object val, final int comparator) throws Exception {
        if ("workflow_type".equals(field.getName())) {
            ArrayList<Long> customFunctionIDs = new ArrayList<Long>();
            Criteria criteria = null;
            if ("trigger_action".equals(val.toString()) || "br_action".equals(val.toString())) {
                String type = "POST";
                if ("br_action".equals(val.toString())) {
                    type = "PRE";
                }
                // The helper query comes without select columns, so the mapping tables are added
                // here; without them their rows would not appear in the DataObject read below.
                SelectQuery query = CustomFunctionUtil.getRuleActionQueryWithoutSelectColumns(null, null, type);
                query.addSelectColumn(Column.getColumn("RuleDefinition", "RULEID"));
                query.addSelectColumn(Column.getColumn("Rule_ActionsMap", "*"));
                query.addSelectColumn(Column.getColumn("RuleCFMapping", "*"));
                DataObject workflowDO = DataAccessUtil.getInstance().get(query);
                // containsTable guards the case where no rule maps to a function, which leaves the
                // id list empty.
                if (workflowDO.containsTable("RuleCFMapping")) {
                    Iterator iter = workflowDO.getRows("RuleCFMapping");
                    while (iter.hasNext()) {
                        Row row = (Row) iter.next();
                        customFunctionIDs.add((Long) row.get("CFDETAILID"));
                    }
                }
            } else if ("rlc".equals(val.toString())) {
                // rlc gathers ids in two passes: after-action mappings first, then during-action
                // mappings, whose criterion is built from the ids the first pass already
                // collected.
                SelectQuery rlcAfterActionQuery =  CustomFunctionUtil.getRlcAfterQueryWithoutSelectColumns(null, null);
                rlcAfterActionQuery.addSelectColumn(Column.getColumn("WFRuleCFMapping", "*"));
                DataObject rlcAfterActionDO = DataAccessUtil.getInstance().get(rlcAfterActionQuery);
                if (rlcAfterActionDO.containsTable("WFRuleCFMapping")) {
                    Iterator iter1 = rlcAfterActionDO.getRows("WFRuleCFMapping");
                    while (iter1.hasNext()) {
                        Row wfRuleRow = (Row) iter1.next();
                        customFunctionIDs.add((Long) wfRuleRow.get("CFDETAILID"));
                    }
                }
                SelectQuery rlcDuringActionQuery =  CustomFunctionUtil.getRlcDuringQueryWithoutSelectColumns(null, null);
                rlcDuringActionQuery.addSelectColumn(Column.getColumn("WFRuleCFMapping", "*"));
                rlcDuringActionQuery.setCriteria(new Criteria(Column.getColumn("WFRuleCFMapping", "CFDETAILID"), customFunctionIDs.toArray(), 9));
                DataObject rlcDuringActionDO = DataAccessUtil.getInstance().get(rlcDuringActionQuery);
                if (rlcDuringActionDO.containsTable("WFRuleCFMapping")) {
                    Iterator iter2 = rlcDuringActionDO.getRows("WFRuleCFMapping");
                    while (iter2.hasNext()) {
                        Row wfRuleRow1 = (Row) iter2.next();
                        customFunctionIDs.add((Long) wfRuleRow1.get("CFDETAILID"));
                    }
                }
            }
            // With ids, FUNCTIONID is matched against the collected array; with none, a criterion
            // on -1L is returned instead of a criterion over an empty array.
            if (customFunctionIDs.size() > 0) {
                return new Criteria(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"), customFunctionIDs.toArray(), 8);
            } else {
                return new Criteria(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"), -1L, 0);
            }
        }
        // Every other field keeps the parent's criterion building.
        return super.getCriteriaForField(field, val, comparator);
    }
}
