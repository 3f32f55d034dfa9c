package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class holds helpers for copying field/form rules from one request template to another.
 */
public class WOTemplateUtil {

    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

    /**
     * Copies the given rules from oldTemplateId to newTemplateId within module. Each rule is
     * copied only if its trigger field maps onto the new template and at least one action or
     * criterion survives. Returns an HTML-encoded summary of the copied and rejected rules. The
     * result is empty when nothing was reported before an exception.
     */
    public String copySelectedRulesToTemplate(JSONArray rulesToCopy, Long oldTemplateId, Long newTemplateId, String module) {
        ArrayList successfull = new ArrayList();
        ArrayList failed1 = new ArrayList();
        ArrayList failed2 = new ArrayList();
        ArrayList failed3 = new ArrayList();

        String result = "";
        String logMessage = "";
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);
            DataObject newRulesDO = ResourcesUtil.getInstance().constructDataObject();
            // Maps each rule name to the titles of old-template fields that could not be mapped
            // onto the new template.
            Map<String,ArrayList> ruleMissingFields = new HashMap<String,ArrayList>();
            try {
                // These lookup tables are loaded once, in full, and every rule resolves names to
                // IDs against them.
                DataObject fieldFormDO = DataAccessUtil.getInstance().get("RuleFormField", (Criteria) null);
                DataObject ruleEventTypeDO = DataAccessUtil.getInstance().get("RuleEventTypes", (Criteria) null);
                DataObject ruleActionTypeDO = DataAccessUtil.getInstance().get("RuleActionTypes", (Criteria) null);

                JSONObject loginDetails = (getFieldJSON(module, newTemplateId,null).getJSONObject("LOGINDETAILS"));
                JSONObject requesterDetails = (getFieldJSON(module, newTemplateId,null).getJSONObject("REQUESTERDETAILS"));
                JSONObject oldfieldJson = (getFieldJSON(module, oldTemplateId,null).getJSONObject("FIELDOBJECT"));
                JSONObject oldResourceJson = new JSONObject();

                // Resource fields exist only for SERVICE. For other modules both resource maps
                // stay empty, so the resource branches are never taken.
                if (module.equals("SERVICE")) {
                    oldResourceJson = getOldResourceFields(oldTemplateId);
                }
                
                JSONObject fieldJson = (getFieldJSON(module, newTemplateId,null).getJSONObject("FIELDOBJECT"));
                
                JSONObject newTaskJson = getTemplateTaskJSON(newTemplateId);

                JSONObject oldTaskJson = getTemplateTaskJSON(oldTemplateId);

                // Task fields are matched between templates by their titles
                JSONObject taskJson = new JSONObject();
                // Task fields are renamed through two maps keyed in opposite directions. newTask
                // maps a new task's title to its new field name, and taskJson maps an old field
                // name to its title. For example, old "templateTask12" has title "Review", and
                // "Review" in the new template is "templateTask34", so the action field becomes
                // "templateTask34". When two new tasks share a title, the later key wins.
                JSONObject newTask = new JSONObject();
                Iterator keyTaskItr = newTaskJson.keys();
                while(keyTaskItr.hasNext()) {
                    String relEntity = (String) keyTaskItr.next();
                    String value = (String) newTaskJson.get(relEntity);
                    newTask.put(value,"templateTask"+relEntity);
                }

                Iterator oldTaskItr = oldTaskJson.keys();
                while(oldTaskItr.hasNext()) {
                    String relEntity = (String) oldTaskItr.next();
                    String value = (String) oldTaskJson.get(relEntity);
                    taskJson.put("templateTask"+relEntity,value);
                }

                // Login and requester detail fields come from the new template and are put into
                // both field maps. This makes them look present and identically titled on both
                // sides, so they always pass the name and title checks.
                Iterator<String> keyItr = loginDetails.keys();
                while(keyItr.hasNext()) {
                    String relEntity = keyItr.next();
                    JSONObject value = (JSONObject)loginDetails.get(relEntity);
                    fieldJson.put(relEntity,value);
                    oldfieldJson.put(relEntity,value);
                }
                Iterator<String> keysItr = requesterDetails.keys();
                while(keysItr.hasNext()) {
                    String relEntity = keysItr.next();
                    JSONObject value = (JSONObject)requesterDetails.get(relEntity);
                    fieldJson.put(relEntity,value);
                    oldfieldJson.put(relEntity,value);
                }

                JSONObject resourceJson = new JSONObject();
                if (module.equals("SERVICE")) {
                    resourceJson = getNewResourceFields(newTemplateId);
                }

                // This is only true for SERVICE templates whose catalog parent differs between the
                // two templates. In that case a field that exists by name in both templates must
                // also have the same TITLE, or it counts as missing.
                Boolean isDifferCategory = false;
                if(module.equals("SERVICE")) {
                    // Both templates are looked up as catalog templates, and their PARENT_SERVICE
                    // values are compared.
                    Criteria originalTemplateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), oldTemplateId, 0);
                    originalTemplateCrit = originalTemplateCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), true, 0));
                    Criteria newTemplateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), newTemplateId, 0);
                    newTemplateCrit = newTemplateCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), true, 0));
                    Long oldServiceCategory = (Long)DBUtilities.getInstance().getResultObject("RequestTemplate_List", originalTemplateCrit, "PARENT_SERVICE");
                    Long newServiceCategory = (Long)DBUtilities.getInstance().getResultObject("RequestTemplate_List", newTemplateCrit, "PARENT_SERVICE");
                    if(!oldServiceCategory.equals(newServiceCategory)) {
                        isDifferCategory = true;
                    }
                }

                // Each rule is built in its own DataObject so that a rejected rule leaves nothing
                // behind in the batch.
                for (int i =0; i<rulesToCopy.length(); i++) {
                    DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
                    ArrayList fieldsNotFoundList = new ArrayList();
                    boolean error = false;
                    JSONObject ruleData = rulesToCopy.getJSONObject(i);
                    String ruleName = ruleData.getString("RULENAME");
                    // The event type is resolved by name against the table loaded above.
                    Criteria ruleTypeCrit = new Criteria(Column.getColumn("RuleEventTypes", "RULETYPE"), ruleData.getString("EVENTTYPE"), 0);
                    Long ruleTypeID = (Long)ruleEventTypeDO.getValue("RuleEventTypes", "RULETYPEID", ruleTypeCrit);
                    String fieldName = null;
                    String listener = null;
                    if(ruleData.has("FIELDID")) {
                        fieldName = ruleData.getString("FIELDID");
                    }
                    Long fieldId = null;
                    // A name clash with an existing rule of the same event type in the new
                    // template skips every other check. The rule's missing-field list stays empty.
                    if (IsRuleExistWithSameName(newTemplateId, module, ruleName, ruleTypeID, null)) {
                        failed1.add(ruleName);
                        error = true;
                    }
                    Boolean isResource = false;
                    // This checks the rule's trigger field, if it has one. Any failure here sends
                    // the rule to failed2 and records exactly one missing title.
                    if (!error && fieldName != null) {
                        if(oldResourceJson.has(fieldName)){
                            isResource = true;
                        }
                        if(isResource) {
                            // Resource fields are matched between templates by title: old name to
                            // title, then title to new name.
                            String oldResourceTitle = oldResourceJson.getString(fieldName);
                            if(resourceJson.has(oldResourceTitle)) {
                                // The listener is read from the old field's RuleFormField row
                                // before fieldName is replaced. A form-field row created for the
                                // new name then gets the same listener.
                                listener = (String)fieldFormDO.getValue("RuleFormField", "LISTENER", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldName,0));
                                fieldName = resourceJson.getString(oldResourceTitle);
                            }
                            else {
                                fieldsNotFoundList.add(oldResourceTitle);
                                error = true;
                            }
                        }
                        else if(!fieldJson.has(fieldName)) {
                            fieldsNotFoundList.add(oldfieldJson.getJSONObject(fieldName).getString("TITLE"));
                            error = true;
                        }
                        else if(isDifferCategory) {
                            String fieldTitle1 = fieldJson.getJSONObject(fieldName).getString("TITLE");
                            String fieldTitle2 = oldfieldJson.getJSONObject(fieldName).getString("TITLE");
                            if(!fieldTitle1.equals(fieldTitle2)) {
                                error = true;
                                fieldsNotFoundList.add(oldfieldJson.getJSONObject(fieldName).getString("TITLE"));
                            }
                        }
                        // Only errors from the trigger-field checks reach this point, because a
                        // name clash already set error before the block was entered.
                        if(error) {
                            failed2.add(ruleName);
                        }
                        else {
                            fieldId = (Long)fieldFormDO.getValue("RuleFormField", "FIELDID", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldName,0));
                        }
                    }
                    if (!error) {
                        String jsCode = null;
                        if(ruleData.has("JSCODE")) {
                            jsCode = ruleData.getString("JSCODE");
                        }
                        Row newRuleDataRow = new Row("RuleData");
                        newRuleDataRow.set("RULENAME", ruleName);
                        newRuleDataRow.set("TEMPLATEID", newTemplateId);
                        newRuleDataRow.set("MODULE", module);
                        newRuleDataRow.set("JSCODE", jsCode);
                        newRuleDataRow.set("USERTYPE", ruleData.getString("USERTYPE"));
                        newRuleDataRow.set("ISENABLED", ruleData.getBoolean("ISENABLED"));
                        newRuleDataRow.set("FORMTYPE", ruleData.getString("OPERATIONTYPE"));
                        newRuleDataRow.set("RULETYPEID", ruleTypeID);
                        // Form-field rows are looked up in a fixed order: rows already loaded from
                        // the database, then rows added for this rule, then rows added by earlier
                        // rules in this batch. A new row is created only when all three miss, so
                        // each FIELDNAME gets one RuleFormField row even when several rules point
                        // at the same new resource field.
                        if (isResource) {
                            // Reuse an existing form field row if there is one, otherwise create it
                            Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldName, 0);
                            Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
                            if(fieldFormRow == null) {
                                fieldFormRow = dobj.getRow("RuleFormField",fieldTypeCriteria);
                                if(fieldFormRow == null) {
                                    fieldFormRow = newRulesDO.getRow("RuleFormField",fieldTypeCriteria);
                                    if(fieldFormRow == null) {
                                        fieldFormRow = new Row("RuleFormField");
                                        fieldFormRow.set("FIELDNAME", fieldName);
                                        fieldFormRow.set("LISTENER", listener);
                                        dobj.addRow(fieldFormRow);
                                    }
                                }
                            }
                            newRuleDataRow.set("FIELDID", fieldFormRow.get("FIELDID"));
                        }
                        else {
                            newRuleDataRow.set("FIELDID", fieldId);
                        }
                        dobj.addRow(newRuleDataRow);

                        // These counters decide below whether the rule is kept.
                        int ruleActionAdded = 0;
                        int ruleCriteriasAdded = 0;
                        JSONArray actionsArray = ruleData.getJSONArray("ACTIONS");
                        for (int j =0; j<actionsArray.length(); j++) {
                            JSONObject actionObj = actionsArray.getJSONObject(j);

                            String actionType = (String)actionObj.getString("ACTIONTYPE");
                            Criteria actionTypeCrit = new Criteria(Column.getColumn("RuleActionTypes", "ACTIONNAME"), actionType, 0);
                            Long actionTypeId = (Long)ruleActionTypeDO.getValue("RuleActionTypes", "RULEACTIONTYPEID", actionTypeCrit);

                            Row newRuleActionMapRow = new Row("RuleActionsMap");
                            // RULEID is read from the rule row in memory. This value is what links
                            // the action row to its rule inside the same batch.
                            newRuleActionMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
                            newRuleActionMapRow.set("RULEACTIONTYPEID", actionTypeId);
                            JSONArray fields = actionObj.getJSONArray("FIELDS");

                            int fieldsAddedToAction = 0;
                            // An execute_script_action carries no fields to map. It counts as one
                            // copied field, so the action row is always kept.
                            if(!actionType.equals("execute_script_action")) {
                                for (int k =0; k< fields.length(); k++) {
                                    JSONObject fieldDetails = fields.getJSONObject(k);
                                    String actionfieldName = fieldDetails.getString("FIELDID");
                                    boolean canCopy = true;
                                    Boolean isResourceField = false;
                                    Boolean isTaskField = false;
                                    // Resource fields are checked before task fields, so a name
                                    // found in both maps is treated as a resource.
                                    if (oldResourceJson.has(actionfieldName)) {
                                        isResourceField = true;
                                    }
                                    else if (taskJson.has(actionfieldName)) {
                                        isTaskField = true;
                                    }

                                    if(isTaskField) {
                                        String oldTaskTitle = taskJson.getString(actionfieldName);
                                        if(newTask.has(oldTaskTitle)) {
                                            // listener is shared by the whole rule and overwritten
                                            // on each mapped field. It is only used right after
                                            // being set.
                                            listener = (String)fieldFormDO.getValue("RuleFormField", "LISTENER", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), actionfieldName,0));
                                            actionfieldName = newTask.getString(oldTaskTitle);
                                        }
                                        else {
                                            fieldsNotFoundList.add(oldTaskTitle);
                                            canCopy = false;
                                        }
                                        if(canCopy) {
                                            copyTaskResource(actionfieldName, fieldFormDO, dobj, newRulesDO, listener, fieldDetails, newRuleActionMapRow);
                                            fieldsAddedToAction += 1;
                                        }
                                    }
                                    else if (isResourceField){
                                        String oldResourceTitle = oldResourceJson.getString(actionfieldName);
                                        if(resourceJson.has(oldResourceTitle)) {
                                            listener = (String)fieldFormDO.getValue("RuleFormField", "LISTENER", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), actionfieldName,0));
                                            actionfieldName = resourceJson.getString(oldResourceTitle);
                                        }
                                        else {
                                            fieldsNotFoundList.add(oldResourceTitle);
                                            canCopy = false;
                                        }
                                        if(canCopy) {
                                            copyTaskResource(actionfieldName, fieldFormDO, dobj, newRulesDO, listener, fieldDetails, newRuleActionMapRow);
                                            fieldsAddedToAction += 1;
                                        }
                                    }
                                    else if(fieldJson.has(actionfieldName)) {
                                        if(isDifferCategory) {
                                            String fieldTitle1 = fieldJson.getJSONObject(actionfieldName).getString("TITLE");
                                            String fieldTitle2 = oldfieldJson.getJSONObject(actionfieldName).getString("TITLE");
                                            if(!fieldTitle1.equals(fieldTitle2)) {
                                                fieldsNotFoundList.add(oldfieldJson.getJSONObject(actionfieldName).getString("TITLE"));
                                                canCopy = false;
                                            }
                                        }
                                        if(canCopy) {
                                            Long actionFieldId = (Long)fieldFormDO.getValue("RuleFormField", "FIELDID", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), actionfieldName,0));
                                            Row newRuleActionFieldsRow = new Row("RuleActionFieldsMap");
                                            newRuleActionFieldsRow.set("RULEACTIONID", newRuleActionMapRow.get("RULEACTIONID"));
                                            newRuleActionFieldsRow.set("FIELDID", actionFieldId);
                                            if(fieldDetails.has("VALUES")) {
                                                newRuleActionFieldsRow.set("FIELDVALUE", fieldDetails.getString("VALUES"));
                                            }
                                            dobj.addRow(newRuleActionFieldsRow);
                                            fieldsAddedToAction += 1;
                                        }
                                    }
                                    else {
                                        // The field exists in neither new-template map and is only
                                        // recorded as missing. The name must exist in the old
                                        // template's field map; otherwise org.json throws, and the
                                        // outer catch ends the whole copy.
                                        fieldsNotFoundList.add(oldfieldJson.getJSONObject(actionfieldName).getString("TITLE"));
                                    }
                                }
                            }
                            else {
                                fieldsAddedToAction += 1;
                            }
                            // An action row is added only when at least one of its fields was
                            // copied. Field rows are created only in that case too, so no field
                            // row refers to a dropped action.
                            if(fieldsAddedToAction != 0) {
                                dobj.addRow(newRuleActionMapRow);
                                ruleActionAdded += 1;
                            }
                        }
                        // Criteria map only resource fields and ordinary fields. Task fields are
                        // not matched here and end in the missing branch.
                        JSONArray criteriasArray = ruleData.getJSONArray("CRITERIAS");
                        for (int j =0; j<criteriasArray.length(); j++) {	
                            JSONObject criteriaObj = criteriasArray.getJSONObject(j);
                            String criteriaField = criteriaObj.getString("FIELDID");
                            boolean canCopy = true;
                            Boolean isResourceField = false;
                            if (oldResourceJson.has(criteriaField)) {
                                isResourceField = true;
                            }
                            if(isResourceField) {
                                String oldResourceTitle = oldResourceJson.getString(criteriaField);
                                if(resourceJson.has(oldResourceTitle)) {
                                    listener = (String)fieldFormDO.getValue("RuleFormField", "LISTENER", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), criteriaField,0));
                                    criteriaField = resourceJson.getString(oldResourceTitle);
                                }
                                else {
                                    fieldsNotFoundList.add(oldResourceTitle);
                                    canCopy = false;
                                }
                                if(canCopy) {
                                    Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), criteriaField, 0);
                                    Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
                                    if(fieldFormRow == null) {
                                        fieldFormRow = dobj.getRow("RuleFormField",fieldTypeCriteria);
                                        if(fieldFormRow == null) {
                                            fieldFormRow = newRulesDO.getRow("RuleFormField",fieldTypeCriteria);
                                            if(fieldFormRow == null) {
                                                fieldFormRow = new Row("RuleFormField");
                                                fieldFormRow.set("FIELDNAME", criteriaField);
                                                fieldFormRow.set("LISTENER", listener);
                                                dobj.addRow(fieldFormRow);
                                            }
                                        }
                                    }
                                    Row newRuleCriteriaMapRow = new Row("RuleCriteriaMap");
                                    newRuleCriteriaMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
                                    newRuleCriteriaMapRow.set("FIELDID", fieldFormRow.get("FIELDID"));
                                    newRuleCriteriaMapRow.set("OPERATOR_STRING", criteriaObj.getString("OPERATOR"));
                                    newRuleCriteriaMapRow.set("CONDITION_STRING", criteriaObj.getString("CONDITION"));
                                    JSONArray fieldValues = criteriaObj.getJSONArray("VALUES");
                                    // Each value row refers to RULECRITERIAID read from the
                                    // criterion row in memory. Both rows go into the same dobj, so
                                    // they are persisted together.
                                    for (int k =0; k< fieldValues.length(); k++) {
                                        String value = (String)fieldValues.getString(k);
                                        Row newCriteriaFieldValuesRow = new Row("RuleCriteriaFieldValues");
                                        newCriteriaFieldValuesRow.set("RULECRITERIAID", newRuleCriteriaMapRow.get("RULECRITERIAID"));
                                        newCriteriaFieldValuesRow.set("FIELDVALUE", value);
                                        dobj.addRow(newCriteriaFieldValuesRow);
                                    }

                                    dobj.addRow(newRuleCriteriaMapRow); 
                                    ruleCriteriasAdded += 1;
                                }
                            }
                            else if(fieldJson.has(criteriaField)) {
                                if(isDifferCategory) {
                                    String fieldTitle1 = fieldJson.getJSONObject(criteriaField).getString("TITLE");
                                    String fieldTitle2 = oldfieldJson.getJSONObject(criteriaField).getString("TITLE");
                                    if(!fieldTitle1.equals(fieldTitle2)) {
                                        canCopy = false;
                                        fieldsNotFoundList.add(oldfieldJson.getJSONObject(criteriaField).getString("TITLE"));
                                    }
                                }
                                if(canCopy) {
                                    Long critFieldId = (Long)fieldFormDO.getValue("RuleFormField", "FIELDID", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), criteriaField,0));
                                    Row newRuleCriteriaMapRow = new Row("RuleCriteriaMap");
                                    newRuleCriteriaMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
                                    newRuleCriteriaMapRow.set("FIELDID", critFieldId );
                                    newRuleCriteriaMapRow.set("OPERATOR_STRING", criteriaObj.getString("OPERATOR"));
                                    newRuleCriteriaMapRow.set("CONDITION_STRING", criteriaObj.getString("CONDITION"));
                                    JSONArray fieldValues = criteriaObj.getJSONArray("VALUES");
                                    for (int k =0; k< fieldValues.length(); k++) {
                                        String value = (String)fieldValues.getString(k);
                                        Row newCriteriaFieldValuesRow = new Row("RuleCriteriaFieldValues");
                                        newCriteriaFieldValuesRow.set("RULECRITERIAID", newRuleCriteriaMapRow.get("RULECRITERIAID"));
                                        newCriteriaFieldValuesRow.set("FIELDVALUE", value);
                                        dobj.addRow(newCriteriaFieldValuesRow);
                                    }

                                    dobj.addRow(newRuleCriteriaMapRow); 
                                    ruleCriteriasAdded += 1;
                                }
                            }
                            else {
                                fieldsNotFoundList.add(oldfieldJson.getJSONObject(criteriaField).getString("TITLE"));
                            }
                        }
                        // A rule that passed the name and trigger-field checks is still rejected
                        // when none of its actions or criteria survived field mapping.
                        if(ruleCriteriasAdded == 0 && ruleActionAdded == 0) {
                            failed3.add(ruleName);
                        }
                        else {
                            // Merging here is what lets later rules find this rule's new
                            // RuleFormField rows in newRulesDO. A rule that lands in failed3 is
                            // never merged, so its rows, including any new form-field rows, are
                            // dropped with dobj.
                            newRulesDO.merge(dobj);
                            successfull.add(ruleName);
                        }
                    }
                    // Every processed rule gets an entry, possibly empty, so the report below can
                    // look up any rule name.
                    ruleMissingFields.put(ruleName,fieldsNotFoundList);
                }
                // Every copied rule is written in one transaction. A DataAccessException rolls
                // back the whole batch, not a single rule.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                ResourcesUtil.getInstance().add(newRulesDO);
                ResourcesUtil.getInstance().getUserTransaction().commit();
            } 
            catch (DataAccessException dae) {
                ResourcesUtil.getInstance().getUserTransaction().rollback();
                dae.printStackTrace();
            }
            // Text bound for display is HTML-encoded. Text bound for the system log is kept raw.
            if(!successfull.isEmpty()) {
                for (int i = 0; i < successfull.size(); i++) {
                    String rule_name = (String)successfull.get(i);
                    ArrayList fieldList = ruleMissingFields.get(rule_name);
                    if(fieldList.isEmpty()) {
                        result += bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.disp", new Object[]{XSSEncoder.getInstance().encodeHTML(rule_name)});
                        logMessage += bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.log", new Object[]{rule_name});
                    }
                    else {
                        result += bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.fields.disp", new Object[]{XSSEncoder.getInstance().encodeHTML(rule_name), XSSEncoder.getInstance().encodeHTML(fieldList.toString())});
                        logMessage += bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.fields.log", new Object[]{rule_name,fieldList.toString()});
                    }
                } 
            }
            if(!failed1.isEmpty()) {
                result += bnd.getString("sdp.requests.fieldFormRules.copyrule.failed1.disp", new Object[]{XSSEncoder.getInstance().encodeHTML(failed1.toString())});
                logMessage += bnd.getString("sdp.requests.fieldFormRules.copyrule.failed1.log", new Object[]{failed1.toString()});
            }
            if(!failed2.isEmpty()) {
                for (int i = 0; i < failed2.size(); i++) {
                    String rule_name = (String)failed2.get(i);
                    // Only the first missing field is shown for failed2. The list is never empty
                    // here, because every failed2 path records one title.
                    result += bnd.getString("sdp.requests.fieldFormRules.copyrule.failed2.disp", new Object[]{XSSEncoder.getInstance().encodeHTML(rule_name),XSSEncoder.getInstance().encodeHTML((String)(ruleMissingFields.get(rule_name)).get(0))});
                    logMessage += bnd.getString("sdp.requests.fieldFormRules.copyrule.failed2.log", new Object[]{rule_name,ruleMissingFields.get(rule_name).get(0)});
                }
            }
            if(!failed3.isEmpty()) {
                for (int i = 0; i < failed3.size(); i++) {
                    String rule_name = (String)failed3.get(i);
                    ArrayList encodedValList = new ArrayList();
                    // For failed3 every missing title is listed. Each one is encoded separately
                    // for display, while the log gets the raw list.
                    for(int ecount =0; ecount < ruleMissingFields.get(rule_name).size(); ecount++) {
                        String encodeVal = XSSEncoder.getInstance().encodeHTML((String)ruleMissingFields.get(rule_name).get(ecount));
                        encodedValList.add(encodeVal);
                    }
                    result += bnd.getString("sdp.requests.fieldFormRules.copyrule.failed3.disp", new Object[]{XSSEncoder.getInstance().encodeHTML(rule_name),encodedValList});
                    logMessage += bnd.getString("sdp.requests.fieldFormRules.copyrule.failed3.log", new Object[]{rule_name,ruleMissingFields.get(rule_name)});
                }
            }
            // The system log entry names the source template as its cause.
            JSONObject oldTemplateDetails = getSubModuleDetails(module, oldTemplateId);
            String oldTemplateName = oldTemplateDetails.getString("templateName");
            String cause = "Rule copied from template: " +oldTemplateName;
            ServiceDeskUtil.getInstance();
            ServiceDeskUtil.getInstance();
            populateFieldFormRuleSystemLog(module , newTemplateId, logMessage, 2, 1, cause, null);
        } 
        catch (Exception e) {
            // Any other exception is only logged, and whatever was built into result so far is
            // returned.
            logger.log(Level.INFO, "Exception in copying selected rules from template Id ::{0} to template Id ::{1} of module ::{2}", new Object[]{oldTemplateId, newTemplateId, module});
            e.printStackTrace();
        }
        return result;
    }

}
