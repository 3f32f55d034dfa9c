package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for field and form rules on request and change templates: toggling and editing rules,
 * and building the JSON that the rule editor uses. Errors are logged or printed and never rethrown
 * to callers.
 */
public class WOTemplateUtil {
    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

    /**
     * Sets ISENABLED on every RuleData row in rulesDO, saves them in one user transaction, and
     * returns the rule names in List.toString form, for example "[Rule A, Rule B]". An object with
     * no RuleData rows gives "[]".
     */
    public String updateRuleStatus(DataObject rulesDO, boolean status) {
        ArrayList<String> rules = new ArrayList<>();
        try {
            Iterator templatesRules = rulesDO.getRows("RuleData");
            while (templatesRules.hasNext()) {
                Row templateRuleRow = (Row) templatesRules.next();
                rules.add((String) templateRuleRow.get("RULENAME"));
                templateRuleRow.set("ISENABLED", status);
                rulesDO.updateRow(templateRuleRow);
            }
            // A failed update or commit is rolled back here and not rethrown. The collected rule
            // names are still returned, so callers cannot tell from the result whether the new
            // status was saved.
            try {
                ResourcesUtil.getInstance().getUserTransaction().begin();
                ResourcesUtil.getInstance().update(rulesDO);
                ResourcesUtil.getInstance().getUserTransaction().commit();
            } catch (Exception e) {
                ResourcesUtil.getInstance().getUserTransaction().rollback();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in updating rules status enable/disable");
            e.printStackTrace();
        }
        return rules.toString();
    }

    /**
     * Enables or disables every rule tied to this template in the given module.
     */
    public void changeRulesStatusOfTemplate(Long templateId, String module, boolean status) {
        try {
            Criteria findTemplateRulesCrit = new Criteria(Column.getColumn("RuleData", "TEMPLATEID"), templateId,
                    0)
                            .and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, 0));
            DataObject templateRulesDO = DBUtilities.getInstance().getRows("RuleData", findTemplateRulesCrit);
            updateRuleStatus(templateRulesDO, status);
        } catch (Exception e) {
            logger.log(Level.INFO,
                    "Exception in updating rules status enable/disable  for template Id ::{0} of module :: {1}",
                    new Object[] { templateId, module });
            e.printStackTrace();
        }
    }

    public void changeStatusRulesArray(String ruleIds[], boolean status) {
        try {
            // An empty array does nothing, and no log entry is written.
            if (ruleIds.length > 0) {
                Criteria ruleCrit = new Criteria(Column.getColumn("RuleData", "RULEID"), ruleIds[0],
                        0);
                // The template id and module used for the log entry come from the first rule id
                // only. All ids in the array are treated as belonging to that same template and
                // module.
                Long templateId = (Long) DBUtilities.getInstance().getResultObject("RuleData", ruleCrit, "TEMPLATEID");
                String module = (String) DBUtilities.getInstance().getResultObject("RuleData", ruleCrit, "MODULE");
                Criteria ruleDataCrit = new Criteria(Column.getColumn("RuleData", "RULEID"), ruleIds,
                        8);
                DataObject rulesDO = DBUtilities.getInstance().getRows("RuleData", ruleDataCrit);
                String rules = updateRuleStatus(rulesDO, status);
                String msg = "";
                if (!status) {
                    msg = "Following rule(s) successfully disabled \n";
                } else {
                    msg = "Following rule(s) successfully enabled \n";
                }
                // For example, disabling two rules gives "Following rule(s) successfully disabled
                // \nRules : [R1, R2]".
                msg += "Rules : " + rules;
                ServiceDeskUtil.getInstance();
                ServiceDeskUtil.getInstance();
                populateFieldFormRuleSystemLog(module, templateId, msg, 2,
                        2, null, null);
            }
        } catch (Exception e) {
            logger.log(Level.INFO,
                    "Exception in updating rules status enable/disable  for rule Ids  ::{0} and status :: {1}",
                    new Object[] { ruleIds.toString(), status });
            e.printStackTrace();
        }
    }

    /**
     * Replaces the stored script of one rule and logs the change against the rule's template and
     * module. Returns false when the lookup or the log step throws.
     */
    public boolean updateRuleScript(Long ruleId, String jsCode) {
        Boolean result = true;
        try {
            Criteria findRuleCrit = new Criteria(Column.getColumn("RuleData", "RULEID"), new Long(ruleId),
                    0);
            DataObject ruleDataDO = DBUtilities.getInstance().getRows("RuleData", findRuleCrit);
            Row ruleRow = ruleDataDO.getRow("RuleData");
            String ruleName = (String) ruleRow.get("RULENAME");
            Long templateId = (Long) ruleRow.get("TEMPLATEID");
            String module = (String) ruleRow.get("MODULE");
            ruleRow.set("JSCODE", jsCode);
            ruleDataDO.updateRow(ruleRow);
            try {
                // A failed update or commit is rolled back inside this inner block and does not
                // reach the outer catch, so result stays true and the system log entry below is
                // still written. Only failures before or after this block make the method return
                // false.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                ResourcesUtil.getInstance().update(ruleDataDO);
                ResourcesUtil.getInstance().getUserTransaction().commit();
            } catch (Exception e) {
                ResourcesUtil.getInstance().getUserTransaction().rollback();
            }
            ServiceDeskUtil.getInstance();
            ServiceDeskUtil.getInstance();
            populateFieldFormRuleSystemLog(module, templateId, "Rule script is updated", 2,
                    2, null, ruleName);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in updating script of rule Id ::", ruleId);
            result = false;
        }
        return result;
    }

    /**
     * Builds the rule editor metadata: conditions can be selected, action operator and criteria
     * cannot, and the action list depends on module. If an exception occurs, the object built up
     * to that point is returned.
     */
    public JSONObject getRuleDetailsJSON(String module, Long templateId) {
        JSONObject ruleDetailsJSON = new JSONObject();
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);
            JSONObject conditionOperatorObj = new JSONObject();
            conditionOperatorObj.put("isSelectable", true);
            JSONObject conditionCriteriaObj = new JSONObject();
            conditionCriteriaObj.put("isSelectable", true);
            JSONObject conditionData = new JSONObject();
            conditionData.put("operator", conditionOperatorObj);
            conditionData.put("criteria", conditionCriteriaObj);
            ruleDetailsJSON.put("conditionData", conditionData);
            JSONArray actionColumnData = new JSONArray();
            DataObject actionRowDO = DBUtilities.getInstance().getRows("RuleActionTypes", null, "RULEACTIONTYPEID",
                    true, -1);
            Iterator actionTypesRow = actionRowDO.getRows("RuleActionTypes");
            Map<String, String> actionTypeMap = new HashMap<>();
            actionTypeMap.put("enable_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.enable_action"));
            actionTypeMap.put("disable_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.disable_action"));
            actionTypeMap.put("show_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.show_action"));
            actionTypeMap.put("hide_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.hide_action"));
            actionTypeMap.put("mandate_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.mandate_action"));
            actionTypeMap.put("non_mandate_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.non_mandate_action"));
            actionTypeMap.put("execute_script_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.execute_script_action"));
            actionTypeMap.put("add_options_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.add_options"));
            actionTypeMap.put("remove_options_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.remove_options"));
            actionTypeMap.put("set_field_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.set_field"));
            actionTypeMap.put("clear_field_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.clear_fields"));
            actionTypeMap.put("set_task_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.set_task"));
            actionTypeMap.put("unset_task_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.unset_task"));
            actionTypeMap.put("show_resource_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.show_resource"));
            actionTypeMap.put("hide_resource_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.hide_resource"));
            actionTypeMap.put("show_task_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.show_task"));
            actionTypeMap.put("hide_task_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.hide_task"));
            Boolean addScriptAction = false;
            JSONObject scriptActionObj = new JSONObject();
            ArrayList<String> changeModuleActions = new ArrayList<>();
            changeModuleActions.add("enable_action");
            changeModuleActions.add("disable_action");
            changeModuleActions.add("show_action");
            changeModuleActions.add("hide_action");
            changeModuleActions.add("mandate_action");
            changeModuleActions.add("non_mandate_action");
            // The action sets are nested: CHANGE gets the six field actions, INCIDENT adds the
            // option, field, and task actions, and SERVICE adds the resource show/hide actions on
            // top of that. A module outside these three gets no actions from this filter.
            ArrayList<String> incidentModuleActions = new ArrayList<>(changeModuleActions);
            incidentModuleActions.add("add_options_action");
            incidentModuleActions.add("remove_options_action");
            incidentModuleActions.add("set_field_action");
            incidentModuleActions.add("clear_field_action");
            incidentModuleActions.add("set_task_action");
            incidentModuleActions.add("unset_task_action");
            incidentModuleActions.add("show_task_action");
            incidentModuleActions.add("hide_task_action");
            ArrayList<String> serviceModuleActions = new ArrayList<>(incidentModuleActions);
            serviceModuleActions.add("show_resource_action");
            serviceModuleActions.add("hide_resource_action");
            while (actionTypesRow.hasNext()) {
                Row actionTypeRow = (Row) actionTypesRow.next();
                Long actionId = (Long) actionTypeRow.get("RULEACTIONTYPEID");
                String actionType = (String) actionTypeRow.get("ACTIONNAME");
                JSONObject actionObj = new JSONObject();
                actionObj.put("VALUE", actionType);
                // An action name that is missing from actionTypeMap gives a null title. org.json
                // treats a put with a null value as a removal, so that entry has no TITLE key.
                actionObj.put("TITLE", actionTypeMap.get(actionType));
                if (actionType.equals("execute_script_action")) {
                    scriptActionObj.put("TYPE", "script");
                    scriptActionObj.put("VALUE", actionType);
                    scriptActionObj.put("TITLE", actionTypeMap.get(actionType));
                    addScriptAction = true;
                } else if (actionType.equals("add_options_action") || actionType.equals("remove_options_action") || actionType.equals("set_field_action")) {
                    // These three actions take a field together with values, so they use the
                    // two-column editor type. All other non-script actions use multiselect.
                    actionObj.put("TYPE", "custom_fafr_two_column");
                } else {
                    actionObj.put("TYPE", "multiselect");
                }
                if (changeModuleActions.contains(actionType) && module.equals("CHANGE")) {
                    actionColumnData.put(actionObj);
                } else if (incidentModuleActions.contains(actionType) && module.equals("INCIDENT")) {
                    actionColumnData.put(actionObj);
                } else if (serviceModuleActions.contains(actionType) && module.equals("SERVICE")) {
                    actionColumnData.put(actionObj);
                }
            }
            // The script action is held back in the loop and appended here, so it always ends up
            // last in the list, whatever its position in the RULEACTIONTYPEID order. It is added
            // for any module, as long as an action type named execute_script_action exists.
            if (addScriptAction) {
                actionColumnData.put(scriptActionObj);
            }
            JSONObject actionOperatorObj = new JSONObject();
            actionOperatorObj.put("isSelectable", false);
            JSONObject actionDataList = (new JSONObject()).put("dataList", actionColumnData);
            JSONObject actionCriteriaObj = new JSONObject();
            actionCriteriaObj.put("isSelectable", false);
            JSONObject actionData = new JSONObject();
            actionData.put("operator", actionOperatorObj);
            actionData.put("columnData", actionDataList);
            actionData.put("criteria", actionCriteriaObj);
            ruleDetailsJSON.put("actionData", actionData);
            Criteria templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId,
                    0);
            // Only request-type modules carry SHOWTOREQUESTER on the request template, so the flag
            // is left out for CHANGE.
            if (module.equals("INCIDENT") || module.equals("SERVICE")) {
                Boolean showToRequester = (Boolean) DBUtilities.getInstance().getResultObject("RequestTemplate_List",
                        templateCrit, "SHOWTOREQUESTER");
                ruleDetailsJSON.put("showToRequester", showToRequester);
            }
        } catch (Exception e) {
            logger.log(Level.INFO,
                    "Exception in getting rules creation details  for template Id ::{0} of module :: {1}",
                    new Object[] { templateId, module });
            e.printStackTrace();
        }
        return ruleDetailsJSON;
    }

    /**
     * Returns a new map on every call. A module other than INCIDENT, SERVICE, or CHANGE gives an
     * empty map, and a null module throws a NullPointerException.
     */
    public Map<String, String> getFieldMapForModule(String module) {
        Map<String, String> fieldMap = new HashMap<>();
        if (module.equals("INCIDENT") || module.equals("SERVICE")) {
            fieldMap.put("impactDetails", "IMPACTDETAILS");
            fieldMap.put("SUBCATEGORYID", "SUBCATEGORY");
            fieldMap.put("REQUESTTYPEID", "REQUESTTYPE");
            fieldMap.put("SERVICE", "SERVICECATEGORY");
            fieldMap.put("TECHNICIANID", "TECHNICIAN");
            fieldMap.put("PRIORITYID", "PRIORITY");
            fieldMap.put("CATEGORYID", "CATEGORY");
            fieldMap.put("URGENCYID", "URGENCY");
            fieldMap.put("IMPACTID", "IMPACT");
            fieldMap.put("STATUSID", "STATUS");
            fieldMap.put("EMAILCC", "EMAILCC");
            fieldMap.put("TITLE", "SUBJECT");
            fieldMap.put("LEVELID", "LEVEL");
            fieldMap.put("GROUPID", "GROUP");
            fieldMap.put("MODEID", "MODE");
            fieldMap.put("SITEID", "SITE");
            fieldMap.put("ITEMID", "ITEM");
        } else if (module.equals("CHANGE")) {
            fieldMap.put("INITIATORID", "INITIATOR");
            fieldMap.put("TECHNICIANID", "TECHNICIAN");
            fieldMap.put("CHANGEMANAGERID", "CHANGEMANAGER");
            fieldMap.put("SITEID", "SITE");
            fieldMap.put("GROUPID", "GROUP");
            fieldMap.put("CHANGETYPEID", "CHANGETYPE");
            fieldMap.put("CATEGORYID", "CATEGORY");
            fieldMap.put("SUBCATEGORYID", "SUBCATEGORY");
            fieldMap.put("ITEMID", "ITEM");
            fieldMap.put("IMPACTID", "IMPACT");
            fieldMap.put("URGENCYID", "URGENCY");
            fieldMap.put("PRIORITYID", "PRIORITY");
            fieldMap.put("RISKID", "RISK");
            fieldMap.put("WFSTAGEID", "STAGE");
            fieldMap.put("WFSTATUSID", "STATUS");
            fieldMap.put("SERVICEID", "SERVICE");
            fieldMap.put("ASSETID", "ASSET");
            fieldMap.put("TITLE", "TITLE");
            fieldMap.put("REASONFORCHANGEID", "REASONFORCHANGE");
            fieldMap.put("SCHEDULEDSTARTTIME", "SCHEDULEDSTARTTIME");
            fieldMap.put("SCHEDULEDENDTIME", "SCHEDULEDENDTIME");
            fieldMap.put("CREATEDTIME", "CREATEDTIME");
            fieldMap.put("COMPLETEDTIME", "COMPLETEDTIME");
            fieldMap.put("WORKFLOW", "WORKFLOW");
            fieldMap.put("TEMPLATE", "TEMPLATE");
            fieldMap.put("ISRETROSPECTIVE", "ISRETROSPECTIVE");
            
        }
        return fieldMap;
    }

    /**
     * Maps a field type label to an editor type. Keys mix display labels such as "Pick List" with
     * system field names such as "priority". "MultiSelect" maps to "multipleselect", a different
     * value from "multiselect". A new map is built on every call, so callers can change it freely.
     */
    public Map<String, String> getFieldTypeMap() {
        Map<String, String> fieldType = new HashMap<>();
        fieldType.put("Pick List", "multiselect");
        fieldType.put("Multiple", "multiselect");
        fieldType.put("Chooser", "multiselect");
        fieldType.put("status", "multiselect");
        fieldType.put("mode", "multiselect");
        fieldType.put("level", "multiselect");
        fieldType.put("priority", "multiselect");
        fieldType.put("technician", "multiselect");
        fieldType.put("group", "multiselect");
        fieldType.put("category", "multiselect");
        fieldType.put("subCategory", "multiselect");
        fieldType.put("item", "multiselect");
        fieldType.put("site", "multiselect");
        fieldType.put("emailcc", "multiselect");
        fieldType.put("Boolean", "multiselect");
        fieldType.put("Single Line", "text");
        fieldType.put("Multi Line", "textarea");
        fieldType.put("Description", "textarea");
        fieldType.put("Subject", "text");
        fieldType.put("reason", "textarea");
        fieldType.put("Text", "text");
        fieldType.put("Numeric Field", "number");
        fieldType.put("Numeric", "number");
        fieldType.put("Decimal", "number");
        fieldType.put("Decimal Field", "number");
        fieldType.put("Date/Time Field", "date");
        fieldType.put("Date/Time", "date");
        fieldType.put("createddate", "date");
        fieldType.put("respondeddate", "date");
        fieldType.put("duebydate", "date");
        fieldType.put("completeddate", "date");
        fieldType.put("resolveddate", "date");
        fieldType.put("frduebydate", "date");
        fieldType.put("Not Editable", "text");
        fieldType.put("MultiSelect", "multipleselect");
        return fieldType;
    }

    /**
     * Maps each task row's TEMPLATEID, as a string, to its title. A repeated id keeps the last
     * title read, and a result without the TaskTemplateDetails table gives an empty object.
     */
    public JSONObject getTemplateTaskJSON(Long templateId) {
        JSONObject tasksJson = new JSONObject();
        try {
            DataObject templateTaskDO = TemplateTaskReqUtils.getInstance().getTemplateTasks(templateId.toString());
            if(templateTaskDO.containsTable("TaskTemplateDetails")) {
                Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
                while (iter.hasNext()) {
                    Row taskRow = (Row) iter.next(); 
                    Long taskId = (Long) taskRow.get("TEMPLATEID");
                    String taskTitle = (String) taskRow.get("TITLE");
                    tasksJson.put(taskId.toString(), taskTitle);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tasksJson;
    }
    
    /**
     * Builds the value-to-label map for a resource question's options.
     */
    public JSONObject getResourceAllowedValues(JSONArray options) {
        JSONObject allowedOptions = new JSONObject();
        try{
            int len = options.length();
            
            for (int i = 0; i < len; i++) {
                Object option = options.get(i);
                // An option is either a plain string, used as both value and label, or an array
                // whose first element is the value and second the label. Any other type fails in
                // getJSONArray, and the options read up to that point are returned.
                if(option instanceof String ) {
                    allowedOptions.put((String) option, (String) option);
                } else {
                    JSONArray optionArr = options.getJSONArray(i);
                    allowedOptions.put(optionArr.getString(0), optionArr.getString(1));
                }
            }
            
            // A non-empty option list gets an extra "0" entry for the localized "not specified"
            // label. It replaces any option whose value is already "0". For example, ["High",
            // ["2","Low"]] gives {"High":"High", "2":"Low", "0":<not specified>}, while [] gives
            // {}.
            if(options.length() != 0) {
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                SDResourceBundle bnd = new SDResourceBundle(userId);
                allowedOptions.put("0", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified"));
            }
            
        } catch (Exception e){
            e.printStackTrace();
        }
        return allowedOptions;
    }

    /**
     * Lists the questions of every non-fixed resource on the given service, keyed for use as rule
     * fields.
     */
    public JSONObject getTemplateResourcesJSON(Long templateId) {
        JSONObject resourceJson = new JSONObject();
        try {
            ServiceCatalogUtil sCatalogUtil = ServiceCatalogUtil.getInstance();
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);
            
            SelectQuery sql = new SelectQueryImpl(Table.getTable("CatalogResource"));
            // The template id is matched against SERVICEID, so this lists resources of the catalog
            // service with that id.
            sql.setCriteria(new Criteria(Column.getColumn("CatalogResource", "SERVICEID"), templateId,0));
            sql.addSelectColumn(Column.getColumn("CatalogResource", "SERVICEID"));
            sql.addSelectColumn(Column.getColumn("CatalogResource", "UID"));
            sql.addSelectColumn(Column.getColumn("CatalogResource", "TITLE"));
            sql.addSelectColumn(Column.getColumn("CatalogResource", "FIXED"));

            DataObject crDO = DataAccessUtil.getInstance().get(sql);

            if (crDO.containsTable("CatalogResource")) {
                Iterator iter = crDO.getRows("CatalogResource");
                while (iter.hasNext()) {
                    Row resRow = (Row) iter.next();
                    Long resourceId = (Long) resRow.get("UID");
                    String resourceTitle = (String) resRow.get("TITLE");
                    Boolean fixed = (Boolean) resRow.get("FIXED");
                    if(!fixed) {
                        // Only resources that are not fixed are listed.
                        SelectQuery sql2 = new SelectQueryImpl(Table.getTable("Resource_Question"));
                        sql2.setCriteria(new Criteria(Column.getColumn("Resource_Question", "CatResID"), resourceId,0));
                        sql2.addSelectColumn(Column.getColumn("Resource_Question", "UID"));
                        sql2.addSelectColumn(Column.getColumn("Resource_Question", "CatResID"));
                        sql2.addSelectColumn(Column.getColumn("Resource_Question", "QUESTIONID"));
                        DataObject qDO = DataAccessUtil.getInstance().get(sql2);
                        Iterator qiter = qDO.getRows("Resource_Question");
                        while (qiter.hasNext()) {
                            Row qR = (Row) qiter.next();
                            Long qid = (Long) qR.get("QUESTIONID");
                            JSONObject question = sCatalogUtil.getQuestionDetails(qid);
                            String questionId = question.getString("qid");
                            String questionTitle = question.getString("question");
                            String answerType = question.getString("answerType");
                            // The answer type maps to a field type: "text" stays text, "checkbox"
                            // becomes multicheckbox, and every other type falls back to
                            // multiselect.
                            String questionType = "multiselect";
                            if(answerType.equals("text")) {
                                questionType = answerType;
                            }
                            else if (answerType.equals("checkbox")) {
                                questionType = "multicheckbox";
                            }
                            JSONArray options = question.getJSONArray("options");
                            JSONObject allowedValues = getResourceAllowedValues(options);
                            if(options.length() != 0) {
                                allowedValues.put("0", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified"));
                            }
                            
                            // The key joins the resource id and question id, for example resource
                            // 12 and question 7 give "RES_12_QUS_7". Different resources asking
                            // the same question therefore get separate entries.
                            String resourceQuestionId = "RES_"+resourceId+"_QUS_"+questionId;
                            
                            JSONObject updatedResource = new JSONObject();
                            updatedResource.put("VALUE", resourceQuestionId);
                            updatedResource.put("TITLE", questionTitle);
                            updatedResource.put("TYPE",  questionType);
                            updatedResource.put("CATEGORY", resourceTitle);
                            updatedResource.put("ResourceID", "RES_"+resourceId);
                            
                            updatedResource.put("AllowedValues", allowedValues);
                            resourceJson.put(resourceQuestionId, updatedResource);
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return resourceJson;
    }
   
}
