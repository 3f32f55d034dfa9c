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

/**
 * Builds, caches and filters the JSON form of field-form rules for a template, and switches their
 * enabled flag on or off.
 */
public class WOTemplateUtil {

    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

    /**
     * Returns one key per row of RuleEventTypes (the RULETYPE name), each mapped to an array of
     * rule objects. Results are cached per module and template id.
     */
    public JSONObject getRulesObject(String module, String templateId) {
        JSONObject rulesObject = new JSONObject();
        try {
            // The key holds both module and template id, so the same template id under another
            // module gets its own cache entry. Example: "FIELD_FORM_RULES_request_301".
            String cacheName = "FIELD_FORM_RULES_" + module + "_" + templateId;
            rulesObject = (JSONObject) CacheUtil.getFromCache(cacheName);
            // A cache miss leaves rulesObject null. If anything throws before the next assignment
            // (a non-numeric templateId does, in new Long), the method returns null, not an empty
            // object.
            if (rulesObject == null) {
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
                // Filters on the RULEDATA_ALIAS alias, because getRulesSelectQuery names RuleData
                // by that alias.
                Criteria findTemplateEventRulesCrit = (new Criteria(Column.getColumn("RULEDATA_ALIAS", "TEMPLATEID"), new Long(templateId), 0))
                        .and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "MODULE"), module, 0));
                sql.setCriteria(findTemplateEventRulesCrit);
                DataObject ffDO = DataAccessUtil.getInstance().get(sql);
                // When the fetch gives no DataObject, an empty object is returned and nothing is
                // cached, so the next call queries again.
                rulesObject = new JSONObject();
                if (ffDO != null) {
                    // Every event type becomes a key, even one with no rules. getValidEventType
                    // and getTemplateEventRulesJson depend on that key being present.
                    DataObject eventTypes = DBUtilities.getInstance().getRows("RuleEventTypes", (Criteria) null, "RULETYPEID", true, -1);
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
                            JSONObject ruleObject = getRuleDataForRuleID(ffDO, ruleId);
                            rulesArray.put(ruleObject);
                        }
                        // Rule arrays follow the order in which ffDO yields the rows for this
                        // event type.
                        rulesObject.put(event, rulesArray);
                    }
                    // The dependent tables are passed along with the entry. These are the tables
                    // the query reads.
                    CacheUtil.addToCache(cacheName, rulesObject, dependentTables);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting Rules JsonObject for module :: {0} and template Id:: {1}", new Object[]{module, templateId});
            e.printStackTrace();
        }
        return rulesObject;
    }

    /**
     * RuleFormField is joined three times under separate aliases: the rule's own field, each
     * action's fields, and each criterion's field. The helper methods below look up rows by
     * exactly these alias names, so renaming an alias here means changing it there too.
     */
    public SelectQueryImpl getRulesSelectQuery() {
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("RuleData", "RULEDATA_ALIAS"));
        try {
            String joinCol1 = "FIELDID";
            String joinCol11 = "FIELDID";
            // Each join starts from an alias that is already in the query. The RuleActionTypes
            // join comes after RULEACTIONSMAP_ALIAS for that reason.
            Join join1 = new Join("RuleData", "RuleFormField", new String[]{joinCol1}, new String[]{joinCol11}, "RULEDATA_ALIAS", "RULEFORMFIELD_ALIAS", 1);
            sqi.addJoin(join1);
            //Join for event type.
            joinCol1 = "RULETYPEID";
            joinCol11 = "RULETYPEID";
            Join join2 = new Join("RuleData", "RuleEventTypes", new String[]{joinCol1}, new String[]{joinCol11}, "RULEDATA_ALIAS", "RULEEVENTTYPES_ALIAS", 1);
            sqi.addJoin(join2);
            //Join for rule actions.
            joinCol1 = "RULEID";
            joinCol11 = "RULEID";
            Join join3 = new Join("RuleData", "RuleActionsMap", new String[]{joinCol1}, new String[]{joinCol11}, "RULEDATA_ALIAS", "RULEACTIONSMAP_ALIAS", 1);
            sqi.addJoin(join3);
            //Join for rule actions' field form. 
            joinCol1 = "RULEACTIONID";
            joinCol11 = "RULEACTIONID";
            join3 = new Join("RuleActionsMap", "RuleActionFieldsMap", new String[]{joinCol1}, new String[]{joinCol11}, "RULEACTIONSMAP_ALIAS", "RULEACTIONFIELDSMAP_ALIAS", 1);
            sqi.addJoin(join3);
            joinCol1 = "FIELDID";
            joinCol11 = "FIELDID";
            join3 = new Join("RuleActionFieldsMap", "RuleFormField", new String[]{joinCol1}, new String[]{joinCol11}, "RULEACTIONFIELDSMAP_ALIAS", "RULEFORMFIELD_ACTION_ALIAS", 1);
            sqi.addJoin(join3);
            //Join for rule criterias
            joinCol1 = "RULEID";
            joinCol11 = "RULEID";
            Join join4 = new Join("RuleData", "RuleCriteriaMap", new String[]{joinCol1}, new String[]{joinCol11}, "RULEDATA_ALIAS", "RULECRITERIAMAP_ALIAS", 1);
            sqi.addJoin(join4);
            //Join for rule criterias' field values.
            joinCol1 = "RULECRITERIAID";
            joinCol11 = "RULECRITERIAID";
            join4 = new Join("RuleCriteriaMap", "RuleCriteriaFieldValues", new String[]{joinCol1}, new String[]{joinCol11}, "RULECRITERIAMAP_ALIAS", "RULECRITERIAFIELDVALUES_ALIAS", 1);
            sqi.addJoin(join4);
            joinCol1 = "FIELDID";
            joinCol11 = "FIELDID";
            join4 = new Join("RuleCriteriaMap", "RuleFormField", new String[]{joinCol1}, new String[]{joinCol11}, "RULECRITERIAMAP_ALIAS", "RULEFORMFIELD_CRITERIA_ALIAS", 1);
            sqi.addJoin(join4);

            //Join for rule actions type.
            joinCol1 = "RULEACTIONTYPEID";
            joinCol11 = "RULEACTIONTYPEID";
            join3 = new Join("RuleActionsMap", "RuleActionTypes", new String[]{joinCol1}, new String[]{joinCol11}, "RULEACTIONSMAP_ALIAS", "RULEACTIONTYPE_ALIAS", 1);
            sqi.addJoin(join3);
            // Sort order: rule name, then criterion id, action id, action field name and criteria
            // value id.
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

            // Only aliases selected here can be read back from the DataObject by the helpers.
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

    /**
     * Builds one object per action of the rule: ACTIONTYPE holds the action name and FIELDS holds
     * the action's field names.
     */
    public JSONArray getActionsOfRule(DataObject ruleListDO, Long ruleId) {
        JSONArray ruleActionArray = new JSONArray();
        try {
            Criteria findRuleActions = new Criteria(Column.getColumn("RULEACTIONSMAP_ALIAS", "RULEID"), ruleId, 0);
            Iterator ruleActions = ruleListDO.getRows("RULEACTIONSMAP_ALIAS", findRuleActions);
            while (ruleActions.hasNext()) {
                JSONObject actionData = new JSONObject();
                Row ruleActionRow = (Row) ruleActions.next();
                Long actionTypeId = (Long) ruleActionRow.get("RULEACTIONTYPEID");
                Long ruleActionId = (Long) ruleActionRow.get("RULEACTIONID");
                Criteria findFieldsCrit = new Criteria(Column.getColumn("RULEACTIONFIELDSMAP_ALIAS", "RULEACTIONID"), ruleActionId, 0);
                Iterator ruleActionFields = ruleListDO.getRows("RULEACTIONFIELDSMAP_ALIAS", findFieldsCrit);
                JSONArray fieldsObject = new JSONArray();
                while (ruleActionFields.hasNext()) {
                    JSONObject fieldObject = new JSONObject();
                    Row actionDataRow = (Row) ruleActionFields.next();
                    Long fieldFormId = (Long) actionDataRow.get("FIELDID");
                    Criteria findFieldDetails = new Criteria(Column.getColumn("RULEFORMFIELD_ACTION_ALIAS", "FIELDID"), fieldFormId, 0);
                    // If no field row matches, getRow's result is dereferenced and the exception
                    // ends the loop. The array built up to that point is still returned.
                    Row actionFieldFormRow = ruleListDO.getRow("RULEFORMFIELD_ACTION_ALIAS", findFieldDetails);
                    String fieldName = (String) actionFieldFormRow.get("FIELDNAME");
                    fieldsObject.put(fieldName);
                }
                Criteria findActionTypeCrit = new Criteria(Column.getColumn("RULEACTIONTYPE_ALIAS", "RULEACTIONTYPEID"), actionTypeId, 0);
                Row actionTypeRow = ruleListDO.getRow("RULEACTIONTYPE_ALIAS", findActionTypeCrit);
                String actionType = (String) actionTypeRow.get("ACTIONNAME");
                actionData.put("ACTIONTYPE", actionType);
                actionData.put("FIELDS", fieldsObject);
                ruleActionArray.put(actionData);
            }
        } catch (Exception e) {
            // Unlike the other methods, this one only logs and prints no stack trace.
            logger.log(Level.INFO, "Exception in getting actions array of rule  Id :: {0}", ruleId);
        }
        return ruleActionArray;
    }

    /**
     * Builds one object per criterion, holding operator, condition, field name and the list of
     * values.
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
                Row criteriaFieldFormRow = ruleListDO.getRow("RULEFORMFIELD_CRITERIA_ALIAS", findFieldDetails);
                String fieldName = (String) criteriaFieldFormRow.get("FIELDNAME");
                Long ruleCriteriaRowId = (Long) ruleCriteriaRow.get("RULECRITERIAID");
                Criteria criteriaFieldValuesCrit = new Criteria(Column.getColumn("RULECRITERIAFIELDVALUES_ALIAS", "RULECRITERIAID"), ruleCriteriaRowId, 0);
                Iterator criteriaFieldValues = ruleListDO.getRows("RULECRITERIAFIELDVALUES_ALIAS", criteriaFieldValuesCrit);
                JSONArray fieldValuesArray = new JSONArray();

                while (criteriaFieldValues.hasNext()) {
                    Row criteriaFieldValuesRow = (Row) criteriaFieldValues.next();
                    String fieldVal = (String) criteriaFieldValuesRow.get("FIELDVALUE");
                    fieldValuesArray.put(fieldVal);
                }
                criteriaObj.put("OPERATOR", operator);
                criteriaObj.put("CONDITION", condition);
                // The key is FIELDID, but the value is the field name, not the numeric id. Rule
                // consumers read it under this key.
                criteriaObj.put("FIELDID", fieldName);
                criteriaObj.put("VALUES", fieldValuesArray);
                ruleCriteriasArray.put(criteriaObj);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting criterias array of rule Id ::", ruleId);
        }
        return ruleCriteriasArray;
    }

    /**
     * Returns an empty or partly filled object if any lookup throws. Only the log records the
     * failure.
     */
    public JSONObject getRuleDataForRuleID(DataObject ruleListDO, Long ruleId) {
        JSONObject ruleJson = new JSONObject();
        try {
            Criteria findRule = new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULEID"), ruleId, 0);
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
            // JSCODE is left out when it is null or empty, so consumers must treat a missing key
            // as "no script".
            if (scriptCode != null && !scriptCode.equals("")) {
                ruleJson.put("JSCODE", scriptCode);
            }
            Long fieldId = (Long) ruleDataRow.get("FIELDID");
            String fieldName = null;
            String listener = null;
            // Rules without a field id get no FIELDID or LISTENER keys.
            if (fieldId != null) {
                Criteria fieldCrit = new Criteria(Column.getColumn("RULEFORMFIELD_ALIAS", "FIELDID"), fieldId, 0);
                Row fieldFormRow = ruleListDO.getRow("RULEFORMFIELD_ALIAS", fieldCrit);
                fieldName = (String) fieldFormRow.get("FIELDNAME");
                listener = (String) fieldFormRow.get("LISTENER");
                ruleJson.put("FIELDID", fieldName);
                ruleJson.put("LISTENER", listener);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting rule data of rule Id :: ", ruleId);
        }
        return ruleJson;
    }

    /**
     * If the cached rules have no key for eventType, getJSONArray throws. The result then has no
     * "rules" key.
     */
    public JSONObject getTemplateEventRulesJson(Long templateId, String module, String eventType) {
        JSONArray templateEventRules = new JSONArray();
        JSONObject templateEventRulesObject = new JSONObject();
        try {
            JSONObject rulesObject = getRulesObject(module, templateId.toString());
            JSONArray rulesArray = rulesObject.getJSONArray(eventType);
            templateEventRulesObject.put("rules", rulesArray);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting rules for list view for template Id ::{0} of module :: {1} and event type ::{2}", new Object[]{templateId, module, eventType});
            e.printStackTrace();
        }
        return templateEventRulesObject;
    }

    /**
     * Keeps only enabled rules whose user type and operation type match the request. Every event
     * key stays present, possibly with an empty array.
     */
    public JSONObject getTemplateRules(Long templateId, String module, String userType, String operationType) {
        JSONObject templateRules = new JSONObject();
        JSONArray addFormRules = new JSONArray();
        JSONArray editFormRules = new JSONArray();
        JSONArray listViewRules = new JSONArray();
        try {
            JSONObject rulesObject = getRulesObject(module, templateId.toString());
            Iterator<String> eventTypeItr = rulesObject.keys();
            while (eventTypeItr.hasNext()) {
                String event = eventTypeItr.next();
                JSONArray rulesArray = rulesObject.getJSONArray(event);
                JSONArray eventRulesArray = new JSONArray();
                for (int i = 0; i < rulesArray.length(); i++) {
                    JSONObject ruleJson = rulesArray.getJSONObject(i);
                    // org.json drops keys put with a null value. A rule without ISENABLED,
                    // USERTYPE or OPERATIONTYPE therefore throws here and ends the whole loop.
                    // Events already handled stay in the result.
                    Boolean isEnabled = ruleJson.getBoolean("ISENABLED");
                    String user = ruleJson.getString("USERTYPE");
                    String operation = ruleJson.getString("OPERATIONTYPE");
                    // "all_users" and "all" are wildcards. Example: with userType "requester" and
                    // operationType "edit", a rule with user "all_users" and operation "edit" is
                    // kept.
                    if (isEnabled && (user.equals(userType) || user.equals("all_users")) && (operation.equals(operationType) || operation.equals("all"))) {
                        eventRulesArray.put(ruleJson);
                    }
                }
                templateRules.put(event, eventRulesArray);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting rules for excution  for template Id ::{0} of module :: {1} for user :: {2} and form :: {3}", new Object[]{templateId, module, userType, operationType});
            e.printStackTrace();
        }
        return templateRules;
    }

    /**
     * Returns the first event key with at least one rule, otherwise the first key seen, or null
     * when there are no keys. "First" follows JSONObject key iteration, which org.json does not
     * order.
     */
    public String getValidEventType(Long templateId, String module) {
        String event = null;
        try {
            JSONObject rulesObject = getRulesObject(module, templateId.toString());
            Iterator<String> eventTypeItr = rulesObject.keys();
            while (eventTypeItr.hasNext()) {
                String eventType = eventTypeItr.next();
                JSONArray rulesArray = rulesObject.getJSONArray(eventType);
                // Remembers the first key as a fallback in case every array is empty.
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

    /**
     * Sets ISENABLED on every RuleData row in rulesDO and writes them in one update.
     */
    public String updateRuleStatus(DataObject rulesDO, boolean status) {
        ArrayList rules = new ArrayList();
        try {
            Iterator templatesRules = rulesDO.getRows("RuleData");
            while (templatesRules.hasNext()) {
                Row templateRuleRow = (Row) templatesRules.next();
                rules.add((String) templateRuleRow.get("RULENAME"));
                templateRuleRow.set("ISENABLED", Boolean.valueOf(status));
                rulesDO.updateRow(templateRuleRow);
            }
            // A single persistence update covers all the changed rows. If it fails, the exception
            // is only logged.
            ResourcesUtil.getInstance().getPersistenceRemote().update(rulesDO);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in updating rules status enable/disable");
            e.printStackTrace();
        }
        // The names are collected before the update, so they are returned even when the update
        // failed. Example: "[Rule A, Rule B]", or "[]" when there are no rows.
        return rules.toString();
    }

    /**
     * Uses the table name RuleData here, not the RULEDATA_ALIAS used by the read query.
     */
    public void changeRulesStatusOfTemplate(Long templateId, String module, boolean status) {
        try {
            Criteria findTemplateRulesCrit = (new Criteria(Column.getColumn("RuleData", "TEMPLATEID"), templateId, 0)).and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, 0));
            DataObject templateRulesDO = DBUtilities.getInstance().getRows("RuleData", findTemplateRulesCrit);
            updateRuleStatus(templateRulesDO, status);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in updating rules status enable/disable  for template Id ::{0} of module :: {1}", new Object[]{templateId, module});
            e.printStackTrace();
        } 
    }

}
