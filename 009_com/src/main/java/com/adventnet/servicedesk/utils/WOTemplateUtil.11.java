package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WOTemplateUtil {

    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());


    /**THIS METHOD IS USED TO REMOVE THE ALL THE RULE VALUES CHOOSEN BY A DELETED FIELD INSIDE A FORM
     * 
     */
    public void deleteRuleDetailsForRemovedField(String templateId, String module, ArrayList fieldIds, Boolean isRequester) {
        try {
            // A templateId that is not numeric throws NumberFormatException here, and it is logged
            // by the catch below.
            Criteria findTemplateRulesCrit = new Criteria(Column.getColumn("RULEDATA_ALIAS", "TEMPLATEID"), new Long(templateId), 0).and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "MODULE"), module, 0));
            // Unboxing a null isRequester throws and is logged, and nothing is deleted. When true,
            // only rules with USERTYPE "Requester" are matched.
            if (isRequester) {
                findTemplateRulesCrit = findTemplateRulesCrit.and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "USERTYPE"), "Requester", 0));
            }
            deleteRuleDetailsForRemovedFieldsForRule(findTemplateRulesCrit, fieldIds);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in removing field from rules which are deleted from template of template Id ::{0} and module ::{1}", new Object[]{templateId, module});
            e.printStackTrace();
        }

    }

    /**THIS METHOD IS USED TO DELETE ALL THE RULES OF A TEMPLATE
     * 
     */
    public void deleteTemplateRules(String templateId, String module) {
        try {
            Criteria templateRulesCriteria = new Criteria(Column.getColumn("RuleData", "MODULE"), module, 0).and(new Criteria(Column.getColumn("RuleData", "TEMPLATEID"), (new Long(templateId)), 0));
            try {
                // The delete and commit run in one user transaction. Any failure, including in the
                // system log call, triggers the rollback. If the rollback itself fails, the outer
                // catch logs it.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                ResourcesUtil.getInstance().delete(templateRulesCriteria);
                ResourcesUtil.getInstance().getUserTransaction().commit();

                // The module code is changed into a readable name only for the system log entry.
                // Codes other than INCIDENT and SERVICE are logged as they are.
                if (module.equals("INCIDENT")) {
                    module = "Request Template";
                } else if (module.equals("SERVICE")) {
                    module = "Service Template";
                }

                ServiceDeskUtil.getInstance().populateSystemLog("Admin", module, "All rules of template for template Id: " + templateId + " are deleted", "Template is removed", 2, 3);
            } catch (Exception e) {
                ResourcesUtil.getInstance().getUserTransaction().rollback();
            }



        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in deleting all rules from template with template Id :: {0} and module :: {1}", new Object[]{templateId, module});
            e.printStackTrace();
        }
    }

    /**THIS METHOD IS USED TO GET ALL RULES FOR A TEMPLATE
     * 
     */
    public JSONObject getRulesObject(String module, String templateId, String fromMode) {
        JSONObject rulesObject = new JSONObject();
        try {
            // There is one cache entry per module and template pair.
            String cacheName = "FIELD_FORM_RULES_" + module + "_" + templateId;
            // A null fromMode throws here, and an empty JSONObject is returned.
            if (fromMode.equals("copy_rule")) {
                // In copy_rule mode an exception before the rebuild returns null, not an empty
                // object.
                rulesObject = null;
            } else {
                rulesObject = (JSONObject) CacheUtil.getFromCache(cacheName);
            }
            // Under an MSP license the cached object is never returned and the rules are always
            // rebuilt from the database. copy_rule mode also skips the cache read.
            if (rulesObject != null && !ServiceDeskUtil.isMSPLicense()) {
                return rulesObject;
            } else {
                // These table names are passed with the cache entry, one for each table the query
                // reads.
                ArrayList dependentTables = new ArrayList();
                dependentTables.add("RuleData");
                dependentTables.add("RuleFormField");
                dependentTables.add("RuleEventTypes");
                dependentTables.add("RuleActionsMap");
                dependentTables.add("RuleActionFieldsMap");
                dependentTables.add("RuleActionTypes");
                dependentTables.add("RuleCriteriaMap");
                dependentTables.add("RuleCriteriaFieldValues");
                SelectQueryImpl sql = getRulesSelectQuery();
                Criteria findTemplateEventRulesCrit = getTemplateRuleCrit(templateId, module);
                sql.setCriteria(findTemplateEventRulesCrit);
                DataObject ffDO = DataAccessUtil.getInstance().get(sql);
                rulesObject = new JSONObject();
                if (ffDO != null) {
                    // Every event type gets a key, even with an empty array. getValidEventType
                    // depends on this to fall back to some event when no rules exist.
                    DataObject eventTypes = DBUtilities.getInstance().getRows("RuleEventTypes", null, "RULETYPEID", true, -1);
                    Iterator eventItr = eventTypes.getRows("RuleEventTypes");
                    while (eventItr.hasNext()) {
                        Row eventTypeRow = (Row) eventItr.next();
                        Long eventType = (Long) eventTypeRow.get("RULETYPEID");
                        String event = (String) eventTypeRow.get("RULETYPE");
                        Criteria ruleCriteria = new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULETYPEID"), eventType, 0);
                        Iterator rulesIterator = ffDO.getRows("RULEDATA_ALIAS", ruleCriteria);
                        JSONArray rulesArray = new JSONArray();
                        while (rulesIterator.hasNext()) {
                            Row ruleRow = (Row) rulesIterator.next();
                            Long ruleId = (Long) ruleRow.get("RULEID");
                            JSONObject ruleObject = getRuleDataForRuleID(ffDO, ruleId, fromMode);
                            rulesArray.put(ruleObject);
                        }
                        rulesObject.put(event, rulesArray);
                    }
                    // The entry is cached under the same key whatever the mode, so the JSCODE form
                    // in the cache depends on whether copy_rule or another mode built it. Nothing
                    // is cached when the query returns no DataObject.
                    CacheUtil.addToCache(cacheName, rulesObject, dependentTables);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting Rules JsonObject for module :: {0} and template Id:: {1}", new Object[]{module, templateId});
            e.printStackTrace();
        }
        return rulesObject;
    }

    /**THIS METHOD IS USED TO GET TEMPLATE RULES CRITERIA
     * 
     */
    public Criteria getTemplateRuleCrit(String templateId, String module) {
        // This matches the alias used by getRulesSelectQuery, so it is only valid on that query or
        // on rows fetched through it.
        return new Criteria(Column.getColumn("RULEDATA_ALIAS", "TEMPLATEID"), new Long(templateId), 0).and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "MODULE"), module, 0));
    }

    /**THIS METHOD IS USED TO GET SELECT QUERY CLAUSE FOR RULES
     * 
     */
    public SelectQueryImpl getRulesSelectQuery() {
        // Selects every rule of a template together with its field, event type, actions, action
        // fields, criteria and criteria values. The result is one DataObject that the getters
        // below filter by alias.
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("RuleData", "RULEDATA_ALIAS"));
        try {
            String[] joinCol11 = {"FIELDID"};
            String[] joinCol12 = {"FIELDID"};
            // RuleFormField is joined three times under separate aliases. This lets the rule's own
            // field, the action fields and the criteria fields each be looked up by FIELDID
            // without mixing them up.
            Join join1 = new Join("RuleData", "RuleFormField", joinCol11, joinCol12, "RULEDATA_ALIAS", "RULEFORMFIELD_ALIAS", 1);
            sqi.addJoin(join1);

            String[] joinCol21 = {"RULETYPEID"};
            String[] joinCol22 = {"RULETYPEID"};
            Join join2 = new Join("RuleData", "RuleEventTypes", joinCol21, joinCol22, "RULEDATA_ALIAS", "RULEEVENTTYPES_ALIAS", 1);
            sqi.addJoin(join2);

            String[] joinCol31 = {"RULEID"};
            String[] joinCol32 = {"RULEID"};
            Join join3 = new Join("RuleData", "RuleActionsMap", joinCol31, joinCol32, "RULEDATA_ALIAS", "RULEACTIONSMAP_ALIAS", 1);
            sqi.addJoin(join3);

            String[] joinCol33 = {"RULEACTIONID"};
            String[] joinCol34 = {"RULEACTIONID"};
            Join join31 = new Join("RuleActionsMap", "RuleActionFieldsMap", joinCol33, joinCol34, "RULEACTIONSMAP_ALIAS", "RULEACTIONFIELDSMAP_ALIAS", 1);
            sqi.addJoin(join31);

            String[] joinCol35 = {"FIELDID"};
            String[] joinCol36 = {"FIELDID"};
            Join join32 = new Join("RuleActionFieldsMap", "RuleFormField", joinCol35, joinCol36, "RULEACTIONFIELDSMAP_ALIAS", "RULEFORMFIELD_ACTION_ALIAS", 1);
            sqi.addJoin(join32);

            String[] joinCol41 = {"RULEID"};
            String[] joinCol42 = {"RULEID"};
            Join join4 = new Join("RuleData", "RuleCriteriaMap", joinCol41, joinCol42, "RULEDATA_ALIAS", "RULECRITERIAMAP_ALIAS", 1);
            sqi.addJoin(join4);

            String[] joinCol43 = {"RULECRITERIAID"};
            String[] joinCol44 = {"RULECRITERIAID"};
            Join join41 = new Join("RuleCriteriaMap", "RuleCriteriaFieldValues", joinCol43, joinCol44, "RULECRITERIAMAP_ALIAS", "RULECRITERIAFIELDVALUES_ALIAS", 1);
            sqi.addJoin(join41);

            String[] joinCol45 = {"FIELDID"};
            String[] joinCol46 = {"FIELDID"};
            Join join42 = new Join("RuleCriteriaMap", "RuleFormField", joinCol45, joinCol46, "RULECRITERIAMAP_ALIAS", "RULEFORMFIELD_CRITERIA_ALIAS", 1);
            sqi.addJoin(join42);

            String[] joinCol51 = {"RULEACTIONTYPEID"};
            String[] joinCol52 = {"RULEACTIONTYPEID"};
            Join join5 = new Join("RuleActionsMap", "RuleActionTypes", joinCol51, joinCol52, "RULEACTIONSMAP_ALIAS", "RULEACTIONTYPE_ALIAS", 1);
            sqi.addJoin(join5);

            // The first sort key is RULENAME, so the rules of each event are listed by name. The
            // later keys order criteria, actions, action fields and criteria values within a rule.
            Column ruleId = Column.getColumn("RULEDATA_ALIAS", "RULENAME");
            SortColumn sc = new SortColumn(ruleId, true);
            sqi.addSortColumn(sc);

            Column criteriaColumnId = Column.getColumn("RULECRITERIAMAP_ALIAS", "RULECRITERIAID");
            sc = new SortColumn(criteriaColumnId, true);
            sqi.addSortColumn(sc);

            Column actionColumnId = Column.getColumn("RULEACTIONSMAP_ALIAS", "RULEACTIONID");
            sc = new SortColumn(actionColumnId, true);
            sqi.addSortColumn(sc);

            Column actionFieldColumnId = Column.getColumn("RULEFORMFIELD_ACTION_ALIAS", "FIELDNAME");
            sc = new SortColumn(actionFieldColumnId, true);
            sqi.addSortColumn(sc);

            Column criteriaFieldValueColumnId = Column.getColumn("RULECRITERIAFIELDVALUES_ALIAS", "RULECRITERIAFIELDVALUESID");
            sc = new SortColumn(criteriaFieldValueColumnId, true);
            sqi.addSortColumn(sc);

            sqi.addSelectColumn(Column.getColumn("RULEDATA_ALIAS", "*"));
            sqi.addSelectColumn(Column.getColumn("RULEFORMFIELD_ALIAS", "*"));
            sqi.addSelectColumn(Column.getColumn("RULEEVENTTYPES_ALIAS", "*"));
            sqi.addSelectColumn(Column.getColumn("RULEACTIONSMAP_ALIAS", "*"));
            sqi.addSelectColumn(Column.getColumn("RULEACTIONTYPE_ALIAS", "*"));
            sqi.addSelectColumn(Column.getColumn("RULEACTIONFIELDSMAP_ALIAS", "*"));
            sqi.addSelectColumn(Column.getColumn("RULEFORMFIELD_ACTION_ALIAS", "*"));
            sqi.addSelectColumn(Column.getColumn("RULECRITERIAMAP_ALIAS", "*"));
            sqi.addSelectColumn(Column.getColumn("RULECRITERIAFIELDVALUES_ALIAS", "*"));
            sqi.addSelectColumn(Column.getColumn("RULEFORMFIELD_CRITERIA_ALIAS", "*"));
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting select query for rules");
            e.printStackTrace();
        }
        return sqi;
    }

    /**THIS METHOD IS USED TO GET ALL ACTION DETAILS FOR A RULE
     * 
     */
    public JSONArray getActionsOfRule(DataObject ruleListDO, Long ruleId) {
        JSONArray ruleActionArray = new JSONArray();
        try {

            Criteria findRuleActions = new Criteria(Column.getColumn("RULEACTIONSMAP_ALIAS", "RULEID"), ruleId, 0);
            // The DataObject must come from getRulesSelectQuery, since rows are looked up by its
            // aliases.
            Iterator ruleActions = ruleListDO.getRows("RULEACTIONSMAP_ALIAS", findRuleActions);

            while (ruleActions.hasNext()) {

                JSONObject actionData = new JSONObject();

                Row ruleActionRow = (Row) ruleActions.next();
                Long actionTypeId = (Long) ruleActionRow.get("RULEACTIONTYPEID");
                Long ruleActionId = (Long) ruleActionRow.get("RULEACTIONID");


                Criteria findFieldsCrit = new Criteria(Column.getColumn("RULEACTIONFIELDSMAP_ALIAS", "RULEACTIONID"), ruleActionId, 0);
                Iterator ruleActionFields = ruleListDO.getRows("RULEACTIONFIELDSMAP_ALIAS", findFieldsCrit);
                JSONArray fieldsArray = new JSONArray();
                while (ruleActionFields.hasNext()) {
                    JSONObject fieldDetails = new JSONObject();
                    Row actionDataRow = (Row) ruleActionFields.next();
                    Long fieldFormId = (Long) actionDataRow.get("FIELDID");
                    Criteria findFieldDetails = new Criteria(Column.getColumn("RULEFORMFIELD_ACTION_ALIAS", "FIELDID"), fieldFormId, 0);
                    // If no form field row matches, the next line throws and the remaining actions
                    // are dropped. The exception is logged without a stack trace.
                    Row actionFieldFormRow = ruleListDO.getRow("RULEFORMFIELD_ACTION_ALIAS", findFieldDetails);
                    String fieldName = (String) actionFieldFormRow.get("FIELDNAME");

                    // The FIELDID key carries the field name, not the numeric id. The criteria and
                    // rule JSON follow the same rule.
                    fieldDetails.put("FIELDID", fieldName);
                    Object value = actionDataRow.get("FIELDVALUE");
                    if (value != null) {
                        String vals = (String) actionDataRow.get("FIELDVALUE");
                        // FIELDVALUE holds JSON array text and is parsed here. Text that is not an
                        // array throws, which ends this rule's action list at this point. A null
                        // value leaves out the VALUES key.
                        JSONArray values = new JSONArray(vals);
                        fieldDetails.put("VALUES", values);
                    }
                    fieldsArray.put(fieldDetails);
                }

                Criteria findActionTypeCrit = new Criteria(Column.getColumn("RULEACTIONTYPE_ALIAS", "RULEACTIONTYPEID"), actionTypeId, 0);
                Row actionTypeRow = ruleListDO.getRow("RULEACTIONTYPE_ALIAS", findActionTypeCrit);
                String actionType = (String) actionTypeRow.get("ACTIONNAME");

                actionData.put("ACTIONTYPE", actionType);
                actionData.put("FIELDS", fieldsArray);

                ruleActionArray.put(actionData);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting actions array of rule  Id :: {0}", ruleId);
        }
        return ruleActionArray;
    }

    /**THIS METHOD IS USED TO GET ALL CRITERIA DETAILS FOR A RULE
     * 
     */
    public JSONArray getCriteriasOfRule(DataObject ruleListDO, Long ruleId) {
        JSONArray ruleCriteriasArray = new JSONArray();
        try {
            Criteria findRuleCriterias = new Criteria(Column.getColumn("RULECRITERIAMAP_ALIAS", "RULEID"), ruleId, 0);
            Iterator ruleCriterias = ruleListDO.getRows("RULECRITERIAMAP_ALIAS", findRuleCriterias);
            while (ruleCriterias.hasNext()) {
                JSONObject criteriaObj = new JSONObject();
                Row ruleCriteriaRow = (Row) ruleCriterias.next();

                String condition = (String) ruleCriteriaRow.get("CONDITION_STRING");
                String operator = (String) ruleCriteriaRow.get("OPERATOR_STRING");

                Long fieldFormId = (Long) ruleCriteriaRow.get("FIELDID");
                Criteria findFieldDetails = new Criteria(Column.getColumn("RULEFORMFIELD_CRITERIA_ALIAS", "FIELDID"), fieldFormId, 0);
                // A criteria whose field row is missing throws here. The criteria already built
                // are still returned.
                Row criteriaFieldFormRow = ruleListDO.getRow("RULEFORMFIELD_CRITERIA_ALIAS", findFieldDetails);
                String fieldName = (String) criteriaFieldFormRow.get("FIELDNAME");

                Long ruleCriteriaRowId = (Long) ruleCriteriaRow.get("RULECRITERIAID");
                Criteria criteriaFieldValuesCrit = new Criteria(Column.getColumn("RULECRITERIAFIELDVALUES_ALIAS", "RULECRITERIAID"), ruleCriteriaRowId, 0);
                Iterator criteriaFieldValues = ruleListDO.getRows("RULECRITERIAFIELDVALUES_ALIAS", criteriaFieldValuesCrit);
                JSONArray fieldValuesArray = new JSONArray();
                while (criteriaFieldValues.hasNext()) {
                    Row criteriaFieldValuesRow = (Row) criteriaFieldValues.next();
                    // Each criteria value comes from its own row and is added as a string, in the
                    // order the rows come back.
                    String fieldVal = (String) criteriaFieldValuesRow.get("FIELDVALUE");

                    fieldValuesArray.put(fieldVal);
                }

                criteriaObj.put("OPERATOR", operator);
                criteriaObj.put("CONDITION", condition);
                criteriaObj.put("FIELDID", fieldName);

                criteriaObj.put("VALUES", fieldValuesArray);

                ruleCriteriasArray.put(criteriaObj);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting criterias array of rule Id ::", ruleId);
        }
        return ruleCriteriasArray;
    }

    /**THIS METHOD IS USED TO GET ALL DETAILS FOR A RULE
     * 
     */
    public JSONObject getRuleDataForRuleID(DataObject ruleListDO, Long ruleId, String fromMode) {
        JSONObject ruleJson = new JSONObject();
        try {
            Criteria findRule = new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULEID"), ruleId, 0);
            // If the rule row is missing, the exception is logged and an empty or partly filled
            // object is returned. The caller still adds it to the event's array.
            Row ruleDataRow = ruleListDO.getRow("RULEDATA_ALIAS", findRule);

            String ruleName = (String) ruleDataRow.get("RULENAME");
            String userType = (String) ruleDataRow.get("USERTYPE");
            Boolean isEnabled = (Boolean) ruleDataRow.get("ISENABLED");
            String operationType = (String) ruleDataRow.get("FORMTYPE");
            Long eventType = (Long) ruleDataRow.get("RULETYPEID");
            Criteria findeventTypeCrit = new Criteria(Column.getColumn("RULEEVENTTYPES_ALIAS", "RULETYPEID"), eventType, 0);
            Row eventTypeRow = ruleListDO.getRow("RULEEVENTTYPES_ALIAS", findeventTypeCrit);
            String ruleEventType = (String) eventTypeRow.get("RULETYPE");
            JSONArray actionsArray = getActionsOfRule(ruleListDO, ruleId);
            JSONArray criteriasArray = getCriteriasOfRule(ruleListDO, ruleId);
            String scriptCode = (String) ruleDataRow.get("JSCODE");

            ruleJson.put("RULENAME", ruleName);
            ruleJson.put("USERTYPE", userType);
            ruleJson.put("OPERATIONTYPE", operationType);
            ruleJson.put("CRITERIAS", criteriasArray);
            ruleJson.put("ACTIONS", actionsArray);
            ruleJson.put("RULEID", ruleId);
            ruleJson.put("ISENABLED", isEnabled);
            ruleJson.put("EVENTTYPE", ruleEventType);

            if (scriptCode != null && !scriptCode.equals("") && !fromMode.equals("copy_rule")) {
                // Each double quote becomes a backslash followed by a quote, so alert("x") is
                // stored as alert(\"x\"). This runs only outside copy_rule mode. In copy_rule mode
                // the script is kept as it is, and an empty script gets no JSCODE key.
                scriptCode = scriptCode.replaceAll("\"", "\\\\\"");
                ruleJson.put("JSCODE", scriptCode);
            } else if (scriptCode != null && !scriptCode.equals("")) {
                ruleJson.put("JSCODE", scriptCode);
            }
            String fieldName = null;
            String listener = null;
            Long fieldId = (Long) ruleDataRow.get("FIELDID");
            // Rules without a FIELDID get no FIELDID or LISTENER keys.
            if (fieldId != null) {
                Criteria fieldCrit = new Criteria(Column.getColumn("RULEFORMFIELD_ALIAS", "FIELDID"), fieldId, 0);
                Row fieldFormRow = ruleListDO.getRow("RULEFORMFIELD_ALIAS", fieldCrit);
                fieldName = (String) fieldFormRow.get("FIELDNAME");
                listener = (String) fieldFormRow.get("LISTENER");
                ruleJson.put("FIELDID", fieldName);
                ruleJson.put("LISTENER", listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Exception in getting rule data of rule Id :: ", ruleId);
        }

        return ruleJson;
    }

    /**
     *
     * @param templateId
     * @param module
     * @param userType
     * @param operationType
     * @return THIS METHOD RETURNS JSONOBJECT OF ALL RULES FOR RULES FOR GIVEN TEMPLATE WHICH ARE ALLOWED FOR GIVEN USER AND OPERATION TYPE.
     */
    public JSONObject getTemplateRules(Long templateId, String module, String userType, String operationType) {
        JSONObject templateRules = new JSONObject();
        logger.log(Level.INFO, "Inside Field Form Rules Action -->> Get Template Allowed Rules For Execution for template Id:: {0},module::  {1} , user:: {2} and operation :: {3}", new Object[]{templateId, module, userType, operationType});

        try {
            // Uses the cached rule set when one exists. Rules are filtered per call, so the cache
            // stays independent of user and operation.
            JSONObject rulesObject = getRulesObject(module, templateId.toString(), "get_rules");
            Iterator<String> eventTypeItr = rulesObject.keys();

            while (eventTypeItr.hasNext()) {
                String event = (String) eventTypeItr.next();
                JSONArray rulesArray = rulesObject.getJSONArray(event);
                JSONArray eventRulesArray = new JSONArray();
                for (int i = 0; i < rulesArray.length(); i++) {
                    JSONObject ruleJson = rulesArray.getJSONObject(i);
                    Boolean isEnabled = ruleJson.getBoolean("ISENABLED");
                    String user = ruleJson.getString("USERTYPE");
                    String operation = ruleJson.getString("OPERATIONTYPE");
                    // A rule is kept only if it is enabled, its user type matches or is
                    // "all_users", and its operation matches or is "all". A rule without
                    // ISENABLED, USERTYPE or OPERATIONTYPE makes the getter throw. That ends the
                    // whole loop, and events already added are still returned.
                    if (isEnabled && (user.equals(userType) || user.equals("all_users")) && (operation.equals(operationType) || operation.equals("all"))) {
                        eventRulesArray.put(ruleJson);
                    }
                }
                // Events with no allowed rules are left out, so callers see only keys that carry
                // at least one rule.
                if (eventRulesArray.length() != 0) {
                    templateRules.put(event, eventRulesArray);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting rules for excution  for template Id ::{0} of module :: {1} for user :: {2} and form :: {3}", new Object[]{templateId, module, userType, operationType});
            e.printStackTrace();
        }
        return templateRules;
    }

    /**
     * Picks an event type to use for this template from the rule sets returned by getRulesObject.
     */
    public String getValidEventType(Long templateId, String module) {
        String event = null;
        try {
            JSONObject rulesObject = getRulesObject(module, templateId.toString(), "get_rules");
            Iterator<String> eventTypeItr = rulesObject.keys();
            while (eventTypeItr.hasNext()) {
                String eventType = eventTypeItr.next();
                JSONArray rulesArray = rulesObject.getJSONArray(eventType);
                // Returns the first event that has rules. If every array is empty, it returns the
                // first key iterated, and null when there are no keys. JSONObject key order is not
                // fixed, so that fallback event can vary.
                if (event == null) {
                    event = eventType;
                }
                if (rulesArray.length() != 0) {
                    event = eventType;
                    break;
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting valid event type  for template Id ::{0} of module :: {1}", new Object[]{templateId, module});
            e.printStackTrace();
        }
        return event;
    }

}
