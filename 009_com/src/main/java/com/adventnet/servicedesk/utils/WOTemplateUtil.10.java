package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Saves template rules with their criteria and actions, and removes rule parts that refer to
 * deleted template fields.
 */
public class WOTemplateUtil {
    private static Logger logger =  Logger.getLogger(WOTemplateUtil.class.getName());

    /**
	 * Populates a Rule Row in RuleData and all related rows (RuleActionsMap, RuleCriteriaMap & fields are linked) and links to the existing RuleEvent given in the rule object
	 * @param ruleObject JSONObject
	 * @param tempId
	 * @param module
	 * @param jsCode
	 * @param ruleId id of the rule to update, null to create a new rule
	 * @return id of the saved rule, null on failure
	 */
    public Long saveRuleData(JSONObject ruleObject,String tempId,String module,String jsCode,String ruleId){
    Long ruleid = null;
    try{
        // On update the old action and criteria map rows are deleted and committed in a separate
        // transaction. The rollback further down does not restore them, and a failure here is
        // rolled back and ignored, so the save goes on.
        if (ruleId != null) {
            Criteria ruleActionsCriteria = new Criteria(Column.getColumn("RuleActionsMap", "RULEID"), new Long(ruleId), 0);
            Criteria ruleConditionsCriteria = new Criteria(Column.getColumn("RuleCriteriaMap", "RULEID"), new Long(ruleId), 0);
            try {
                ResourcesUtil.getInstance().getUserTransaction().begin();
                ResourcesUtil.getInstance().delete(ruleActionsCriteria);//No I18N
                ResourcesUtil.getInstance().delete(ruleConditionsCriteria);//No I18N
                ResourcesUtil.getInstance().getUserTransaction().commit();
            } catch (Exception e) {
                ResourcesUtil.getInstance().getUserTransaction().rollback();
            }
        }
        String ruleName = ruleObject.getString("RULENAME");//No I18N
        // Rule names are cut to at most 250 characters. A 300-character name keeps its first 250.
        int maxLength = (ruleName.length() < 250) ? ruleName.length() : 250;
        ruleName = ruleName.substring(0, maxLength);
        boolean result = true;
        // All RuleFormField rows are loaded once, and every field name in this call is resolved
        // against this snapshot.
        DataObject fieldFormDO = DataAccessUtil.getInstance().get("RuleFormField",(Criteria)null);//No I18N                
        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
        if(ruleId != null){
            Criteria ruleCriteria = new Criteria(Column.getColumn("RuleData", "RULEID"), new Long(ruleId), 0);//No I18N
            // On update dobj becomes the stored RuleData rows, so the later update() call writes
            // the changes in place instead of inserting a new rule.
            dobj = DataAccessUtil.getInstance().get("RuleData",ruleCriteria);//No I18N
        }
        try{
            String fieldIdName = null, listener = null;
            // LISTENER is required whenever FIELDID is present, since getString throws on a
            // missing key.
            if(ruleObject.has("FIELDID")){
                fieldIdName = ruleObject.getString("FIELDID");//No I18N
                listener = ruleObject.getString("LISTENER");//No I18N
            }            
            String ruleEvent = ruleObject.getString("RuleEvent");//No I18N
            JSONArray ruleCriterias = new JSONArray(ruleObject.getString("CRITERIAS"));//No I18N
            JSONArray ruleActions = new JSONArray(ruleObject.getString("ACTIONS"));//No I18N
            Boolean isEnabled = ruleObject.getBoolean("ISENABLED");//No I18N
            String userType = ruleObject.getString("USERTYPE");//No I18N
            String operationType = ruleObject.getString("OPERATIONTYPE");//No I18N            
            Row ruleDataRow = new Row("RuleData");//No I18N
            if(ruleId != null){
                ruleDataRow = dobj.getRow("RuleData");//No I18N
            }
            ruleDataRow.set("RULENAME", ruleName);//No I18N
            ruleDataRow.set("USERTYPE",userType);//No I18N
            ruleDataRow.set("JSCODE",jsCode);//$NON-NLS$
            ruleDataRow.set("ISENABLED", isEnabled);//No I18N
            ruleDataRow.set("FORMTYPE",operationType);//No I18N
            if(fieldIdName != null){
                Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldIdName, 0);//No I18N
                Row fieldFormRow = fieldFormDO.getRow("RuleFormField",fieldTypeCriteria);//No I18N                    
                if(fieldFormRow == null){
                    fieldFormRow = new Row("RuleFormField");    //No I18N                    
                    fieldFormRow.set("FIELDNAME",fieldIdName);//No I18N
                    fieldFormRow.set("LISTENER",listener);//No I18N
                    dobj.addRow(fieldFormRow);
                }                    
                ruleDataRow.set("FIELDID", fieldFormRow.get("FIELDID"));//No I18N
            }
            Criteria ruleTypeCriteria = new Criteria(Column.getColumn("RuleEventTypes", "RULETYPE"), ruleEvent, 0);//No I18N
            Long ruleTypeId = (Long)DBUtilities.getInstance().getResultObject("RuleEventTypes", ruleTypeCriteria, "RULETYPEID");              //No I18N
            ruleDataRow.set("RULETYPEID", ruleTypeId);//No I18N
            ruleDataRow.set("TEMPLATEID",new Long(tempId));//No I18N
            ruleDataRow.set("MODULE",module);//$NON-NLS$
            if(ruleId != null){
                dobj.updateRow(ruleDataRow);
            }
            else{
                dobj.addRow(ruleDataRow);
            }
            DataObject actionRowDO = DBUtilities.getInstance().getRows("RuleActionTypes", null, "RULEACTIONTYPEID",true,-1);//No I18N
            if(ruleActions.length() != 0){                
                for(int i=0;i<ruleActions.length();i++){
                    JSONObject fieldAct = ruleActions.getJSONObject(i);
                    String actionType = fieldAct.getString("ACTIONTYPE");//No I18N                            
                    Criteria crit1 = new Criteria(Column.getColumn("RuleActionTypes", "ACTIONNAME"), actionType, 0);//No I18N
                    Iterator itr = actionRowDO.getRows("RuleActionTypes",crit1);//No I18N
                    // An ACTIONTYPE with no matching RuleActionTypes row makes next() throw, which
                    // aborts the whole save and rolls it back.
                    Row row = (Row)itr.next();//No I18N
                    String actionTypeId = row.get("RULEACTIONTYPEID").toString();                  //No I18N
                    Row ruleActionMapRow = new Row("RuleActionsMap");//No I18N
                    ruleActionMapRow.set("RULEID",ruleDataRow.get("RULEID"));//No I18N
                    ruleActionMapRow.set("RULEACTIONTYPEID",new Long(actionTypeId));//No I18N
                    
                    dobj.addRow(ruleActionMapRow);
                    // Type 7 actions carry no FIELDS array; every other action type must have one
                    // or getJSONArray throws.
                    if(!actionTypeId.equals("7")){//No I18N
                        JSONArray fieldArray = fieldAct.getJSONArray("FIELDS");//No I18N
                        for(int j=0;j<fieldArray.length();j++){
                            JSONObject fieldDet = fieldArray.getJSONObject(j);
                            String fieldId = fieldDet.getString("FIELDID");//No I18N
                            String listen = fieldDet.getString("LISTENER");//No I18N
                            Row ruleActionFieldsRow = new Row("RuleActionFieldsMap");//No I18N
                            ruleActionFieldsRow.set("RULEACTIONID",ruleActionMapRow.get("RULEACTIONID"));//No I18N
                            Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldId, 0);//No I18N
                            // The stored fields are checked first, then the rows added earlier in
                            // this call. A new field name used twice in one save therefore gets a
                            // single RuleFormField row.
                            Row fieldFormRow = fieldFormDO.getRow("RuleFormField",fieldTypeCriteria);//No I18N        
                            if(fieldFormRow == null){
                                fieldFormRow = dobj.getRow("RuleFormField",fieldTypeCriteria);//No I18N
                                if(fieldFormRow == null){
                                    fieldFormRow = new Row("RuleFormField");    //No I18N                        
                                    fieldFormRow.set("FIELDNAME",fieldId);//No I18N
                                    fieldFormRow.set("LISTENER",listen);//No I18N
                                    dobj.addRow(fieldFormRow);
                                }
                            }
                            ruleActionFieldsRow.set("FIELDID",fieldFormRow.get("FIELDID"));//No I18N
                            if(fieldDet.has("VALUES")){//No I18N
                                String values = fieldDet.getString("VALUES");//No I18N   
                                // VALUES is parsed and then re-serialized, so a value that is not
                                // a JSON array aborts the save, and the stored text is the
                                // normalized form.
                                JSONArray valuesArray = new JSONArray(values);
                                ruleActionFieldsRow.set("FIELDVALUE",valuesArray.toString());//No I18N
                            }
                            dobj.addRow(ruleActionFieldsRow);
                            
                        }
                    }
                }
            }
            if(ruleCriterias.length() != 0){
                ///create and add rows for criteria map and their field values
                for(int i=0;i<ruleCriterias.length();i++){
                    JSONObject ruleCriteria = ruleCriterias.getJSONObject(i);
                    Row ruleCriteriaMapRow = new Row("RuleCriteriaMap");                    //No I18N
                    ruleCriteriaMapRow.set("RULEID", ruleDataRow.get("RULEID"));          //No I18N                   
                    String operator = ruleCriteria.getString("OPERATOR");//No I18N
                    String condition = ruleCriteria.getString("CONDITION");//No I18N                    
                    String critField = ruleCriteria.getString("FIELDID");//No I18N
                    String critListener = ruleCriteria.getString("LISTENER");//No I18N                    
                    Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), critField, 0);//No I18N
                    Row fieldFormRow = fieldFormDO.getRow("RuleFormField",fieldTypeCriteria);//No I18N        
                    if(fieldFormRow == null){
                        fieldFormRow = dobj.getRow("RuleFormField",fieldTypeCriteria);//No I18N   
                        if(fieldFormRow == null){
                            fieldFormRow = new Row("RuleFormField");    //No I18N                        
                            fieldFormRow.set("FIELDNAME",critField);//No I18N
                            fieldFormRow.set("LISTENER",critListener);//No I18N
                            dobj.addRow(fieldFormRow);
                        }
                    }                    
                    ruleCriteriaMapRow.set("FIELDID",fieldFormRow.get("FIELDID"));//No I18N
                    ruleCriteriaMapRow.set("OPERATOR_STRING",operator);//No I18N
                    ruleCriteriaMapRow.set("CONDITION_STRING",condition);//No I18N
                    //Adding rows for each value in the criteria
                    JSONArray valuesArray = ruleCriteria.getJSONArray("VALUES");//No I18N
                    if(valuesArray.length()!=0){
                        for(int j=0;j<valuesArray.length();j++){
                            Row criteriaFieldValuesRow = new Row("RuleCriteriaFieldValues");//No I18N
                            String fieldVal = valuesArray.getString(j);
                            criteriaFieldValuesRow.set("RULECRITERIAID",ruleCriteriaMapRow.get("RULECRITERIAID"));//No I18N
                            criteriaFieldValuesRow.set("FIELDVALUE",fieldVal);//No I18N
                            dobj.addRow(criteriaFieldValuesRow);
                        }
                    }
                    dobj.addRow(ruleCriteriaMapRow);
                }
            }            
            //Updating dobj wth the rows added and linking ruleFormField with RuleActionFieldsMap, RuleCriteria table and RuleActionMap
            ResourcesUtil.getInstance().getUserTransaction().begin();
            if (ruleId != null) {
                ResourcesUtil.getInstance().update(dobj);
            } else {
                ResourcesUtil.getInstance().add(dobj);
            }
            ResourcesUtil.getInstance().getUserTransaction().commit();
            // ruleid is set only after a successful commit, so any failure returns null.
            ruleid = (Long) ruleDataRow.get("RULEID");                 //No I18N
        }
        catch (Exception e){
            result = false;
            e.printStackTrace();
            ResourcesUtil.getInstance().getUserTransaction().rollback();
        }
        //Update SystemLog
        String cause = null, msg = null;
        int infotype;
        // infotype 2 marks success and 1 marks failure; action 1 marks a create and 2 marks an
        // update.
        if (result) {
            ServiceDeskUtil.getInstance();
            infotype = 2;
            if (ruleId == null) {
                msg = "Rule is successfully created";        //No I18N
            } else {
                msg = "Rule is successfully updated";       //No I18N
            }
        } else {
            ServiceDeskUtil.getInstance();
            infotype = 1;
            msg = "Error in creation/updation  rule";   //No I18N        //No I18N
            cause = "Exception thrown";     //No I18N
        }
        int action;
        if (ruleId == null) {
            ServiceDeskUtil.getInstance();
            action = 1;
        } else {
            ServiceDeskUtil.getInstance();
            action = 2;
        }
        // The system log is written for both outcomes. A tempId that is not a number fails again
        // here and ends in the outer catch, so no log entry is written.
        populateFieldFormRuleSystemLog(module, new Long(tempId), msg, infotype, action, cause, ruleName);
    }
    catch(Exception e){
        // This also covers a missing RULENAME or other field read before the inner try; the method
        // then returns null without writing a log entry.
        logger.log(Level.INFO,"Exception in saving or updating rule data of template Id :: {0} and module :: {1}",new Object[]{tempId,module});
    }
    return ruleid;
    }

    /**
     * Builds an OR criteria matching any of the given field ids on the FIELDID column of the table
     * @param fieldIds
     * @param tableName
     * @return the criteria, null if no field ids are given
     */
    public Criteria getFieldsCriteria(Vector fieldIds, String tableName){
        // Returns null for an empty vector, and callers check for that. Ids 3 and 5 give FIELDID =
        // 3 OR FIELDID = 5.
        Criteria resultFieldCriteria = (Criteria)null;
        try{
            for(int i=0;i<fieldIds.size();i++){
                // A non-Long element throws inside the try, and the criteria built so far is
                // returned.
                Long fieldId = (Long)fieldIds.get(i);
                if(resultFieldCriteria == null){
                    resultFieldCriteria = new Criteria(Column.getColumn(tableName,"FIELDID"),fieldId,0);
                }
                else{
                    resultFieldCriteria = resultFieldCriteria.or(new Criteria(Column.getColumn(tableName,"FIELDID"),fieldId,0));
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return resultFieldCriteria;
    }

    public void deleteRowsFromTableWithRowIds(String tableName, String primaryKeyName, ArrayList primaryKeysList) throws Exception{
        // An empty list is a no-op. A failed delete is rolled back and not rethrown.
        if(!primaryKeysList.isEmpty()){
            Criteria removedRows = new Criteria(Column.getColumn(tableName,primaryKeyName),primaryKeysList.toArray(),8);
            try {
                ResourcesUtil.getInstance().getUserTransaction().begin();
                ResourcesUtil.getInstance().delete(removedRows);
                ResourcesUtil.getInstance().getUserTransaction().commit();
            } catch (Exception e) {
                ResourcesUtil.getInstance().getUserTransaction().rollback();
            }
        }
    }

    public void handleRulesForRemovedQuestions(Long templateId, Long resourceId, ArrayList questionIds) throws Exception{
        ArrayList fieldList = new ArrayList();
        if(!questionIds.isEmpty()){
            for(int i=0;i<questionIds.size();i++){
                // Each question becomes a field name like RES_12_QUS_40 for resource 12 and
                // question 40.
                fieldList.add("RES_"+resourceId+"_QUS_"+questionIds.get(i));//No I18N
            }
            deleteRuleDetailsForRemovedField(templateId.toString(),"SERVICE",fieldList,false);//No I18N
        }
    }
    
      /**
     * Handles RuleData Rows if a Template Field is deleted
     * Checks for all rows present in RuleFormField table (for getting the FIELDID from a fieldname) for rows with fieldName as mentioned in @param fieldIds
     * Deletes Rows in RuleCriteriaMap, RuleActionFieldsMap where FIELDID is same as any of the rows obtained in @param fieldIds
     * Deletes the rules triggered by a removed field and the rules left with neither criteria nor actions
     * @param findTemplateRulesCrit criteria selecting the rules to check
     * @param fieldIds
     */
    
    public void deleteRuleDetailsForRemovedFieldsForRule(Criteria findTemplateRulesCrit, ArrayList fieldIds)     {
        logger.log(Level.INFO,"Inside delete rule details for removed fields");
        // An empty list returns at once, before any query runs.
        if(fieldIds.size() == 0){
            return;
        }
        try
        {
            ArrayList criteriaRowIds = new ArrayList();
            ArrayList actionFieldRowIds = new ArrayList();
            ArrayList actionRowIds = new ArrayList();
            ArrayList ruleRowIds = new ArrayList();
            
            Criteria fieldFormCrit = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldIds.toArray(), 8);
            Vector fieldIdVec = DBUtilities.getInstance().getResultVector("RuleFormField", fieldFormCrit, "FIELDID");
            
            Criteria ruleFieldCrit = getFieldsCriteria(fieldIdVec,"RULEDATA_ALIAS");
            Criteria actionFieldCrit = getFieldsCriteria(fieldIdVec,"RULEACTIONFIELDSMAP_ALIAS");
            Criteria criteriaFieldCrit = getFieldsCriteria(fieldIdVec,"RULECRITERIAMAP_ALIAS");
            
            // All three criteria come from the same ids, so they are null together when none of
            // the names exists in RuleFormField.
            if(ruleFieldCrit == null){
                return;
            }
            // The alias names used below must match the tables of this query.
            SelectQueryImpl sql = getRulesSelectQuery();
            sql.setCriteria(findTemplateRulesCrit);
            
            DataObject templateRulesDO = ResourcesUtil.getInstance().get(sql);
            Iterator criteriaFieldRows = templateRulesDO.getRows("RULECRITERIAMAP_ALIAS",criteriaFieldCrit);
            while(criteriaFieldRows.hasNext()){
                Row criteriaRow = (Row)criteriaFieldRows.next();
                criteriaRowIds.add(criteriaRow.get("RULECRITERIAID"));
            }
            
            Iterator actionFieldRows = templateRulesDO.getRows("RULEACTIONFIELDSMAP_ALIAS",actionFieldCrit);
            while(actionFieldRows.hasNext()){
                Row actionFieldRow = (Row)actionFieldRows.next();
                actionFieldRowIds.add(actionFieldRow.get("RULEACTIONFIELDSMAPID"));
            }
            
            // Rules whose own trigger field was removed are deleted outright, whatever criteria or
            // actions they still have.
            Iterator ruleFieldRows = templateRulesDO.getRows("RULEDATA_ALIAS",ruleFieldCrit);
            while(ruleFieldRows.hasNext()){
                Row ruleRow = (Row)ruleFieldRows.next();
                ruleRowIds.add(ruleRow.get("RULEID"));
            }
            
            //Log the deletion of rules whose own field was removed
            Iterator onChangeEventTypeRows = templateRulesDO.getRows("RULEDATA_ALIAS",ruleFieldCrit);
            while(onChangeEventTypeRows.hasNext()){
                Row ruleRow = (Row)onChangeEventTypeRows.next();
                String ruleName =  (String)ruleRow.get("RULENAME");
                String module = (String)ruleRow.get("MODULE");
                Long templateId = (Long)ruleRow.get("TEMPLATEID");                
                ServiceDeskUtil.getInstance();
                
                ServiceDeskUtil.getInstance();
                populateFieldFormRuleSystemLog(module, templateId, "Rule deleted", 2, 3, "due to field on which rule is applied is deleted from template", ruleName);
            }
            
            // Rows are removed only from the in-memory DataObject here, so the scan of remaining
            // rules below no longer sees them; the database rows are deleted later through
            // deleteRowsFromTableWithRowIds.
            templateRulesDO.deleteRows("RULECRITERIAMAP_ALIAS",criteriaFieldCrit);
            templateRulesDO.deleteRows("RULEACTIONFIELDSMAP_ALIAS",actionFieldCrit);
            templateRulesDO.deleteRows("RULEDATA_ALIAS",ruleFieldCrit);
            
            // Only rules that survived the removal above are checked for being left with neither
            // criteria nor actions.
            Iterator templateRules = templateRulesDO.getRows("RULEDATA_ALIAS");            
            while(templateRules.hasNext()){
                Row templateRuleRow = (Row)templateRules.next();
                Long ruleId = (Long)templateRuleRow.get("RULEID");
                String module =  (String)templateRuleRow.get("MODULE");
                Long templateId = (Long)templateRuleRow.get("TEMPLATEID");                
                String ruleName =  (String)templateRuleRow.get("RULENAME");
                
                boolean noActions = false, noCriterias = false;

                Criteria findRuleCriterias = new Criteria(Column.getColumn("RULECRITERIAMAP_ALIAS","RULEID"),ruleId,0);
                Iterator ruleCriterias = templateRulesDO.getRows("RULECRITERIAMAP_ALIAS",findRuleCriterias);
                if(ruleCriterias.hasNext() == false){
                    noCriterias = true;
                }

                Criteria findRuleActionsCrit = new Criteria(Column.getColumn("RULEACTIONSMAP_ALIAS","RULEID"),ruleId,0);
                Iterator ruleActions = templateRulesDO.getRows("RULEACTIONSMAP_ALIAS",findRuleActionsCrit);
                int totalActionCnt = 0, removedActionCnt =0;
                while(ruleActions.hasNext()){
                    Row ruleAction = (Row)ruleActions.next();
                    Long ruleTypeId = (Long)ruleAction.get("RULEACTIONTYPEID");
                    Long ruleActionId = (Long)ruleAction.get("RULEACTIONID");
                    totalActionCnt++;
                    // Actions of type 7 are never counted as removed, so a rule holding one always
                    // keeps a nonzero gap and survives. For example, 3 actions with one of type 7
                    // and two left without fields gives 2 removed of 3, and the rule is kept.
                    if(ruleTypeId.equals(new Long(7)) == false){
                        Criteria findActionFieldsCrit = new Criteria(Column.getColumn("RULEACTIONFIELDSMAP_ALIAS","RULEACTIONID"),ruleActionId,0);
                        Iterator actionFields = templateRulesDO.getRows("RULEACTIONFIELDSMAP_ALIAS",findActionFieldsCrit);
                        if(actionFields.hasNext() == false){
                            removedActionCnt++;
                            // An action left without any field rows is queued for deletion even
                            // when its rule survives.
                            actionRowIds.add(ruleActionId);
                        }
                    }
                }
                // A rule with no actions at all also matches here, since 0 equals 0, and is then
                // deleted if it has no criteria left.
                if(totalActionCnt == removedActionCnt){
                    noActions = true;
                }
                if(noActions && noCriterias){
                    ruleRowIds.add(ruleId);
                    
                    ServiceDeskUtil.getInstance();
                    ServiceDeskUtil.getInstance();
                    populateFieldFormRuleSystemLog(module, templateId, "Rule deleted", 2, 3, "due to some fields are deleted from template", ruleName);
                }
                
            }
            //Removes those rows from RuleCriteria, RuleActionFields, RuleActions, RuleData which should be deleted
            deleteRowsFromTableWithRowIds("RuleCriteriaMap","RULECRITERIAID",criteriaRowIds);
            deleteRowsFromTableWithRowIds("RuleActionFieldsMap","RULEACTIONFIELDSMAPID",actionFieldRowIds);
            deleteRowsFromTableWithRowIds("RuleActionsMap","RULEACTIONID",actionRowIds);
            deleteRowsFromTableWithRowIds("RuleData","RULEID",ruleRowIds);
                
        }
        catch(Exception e){
            e.printStackTrace();
            logger.log(Level.INFO,"Exception in removing field from rules which are deleted from template");
        }
    }
    
    public void deleteRuleDetailsForRemovedUDFFromAllTemplates(String module, Long serviceCategoryId, ArrayList fieldIds){
        try{
            String tableName = "WorkOrder_Fields";
            // A null or zero category keeps the default table name.
            if(serviceCategoryId != null && serviceCategoryId !=0) {
            tableName = ServiceCatalogUtil.getInstance().getServiceTable(serviceCategoryId);
            }
            deleteRuleDetailsForRemovedUDFFromAllTemplates(module, serviceCategoryId, fieldIds, tableName);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public void deleteRuleDetailsForRemovedUDFFromAllTemplates(String module, Long serviceCategoryId, ArrayList fieldIds, String tableName){
        try{
            ArrayList fieldNames = new ArrayList();
            // && binds tighter than ||: names pass through unchanged when the category is 0 or the
            // module is CHANGE. Otherwise each is prefixed with the table name, so table T and id
            // X give T_X. A null module throws here and is caught.
            if(serviceCategoryId != null && serviceCategoryId ==0 || module.equals("CHANGE")){
               // This reuses the caller's list rather than copying it.
               fieldNames = fieldIds;
            }
            else{
                for(Iterator fieldIter = fieldIds.iterator();fieldIter.hasNext() ;){
                    String field = tableName+"_"+fieldIter.next();
                    fieldNames.add(field);
                }
            }
            //To delete rule details for removed fields for all the templates.
            deleteRuleDetailsForRemovedFieldFromAllTemplates(module,serviceCategoryId, fieldNames);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public void deleteRuleDetailsForRemovedFieldFromAllTemplates(String module,Long serviceCategoryId, ArrayList fieldIds){
        // Rules are always limited to the given module.
        Criteria findTemplateRulesCrit = new Criteria(Column.getColumn("RULEDATA_ALIAS","MODULE"),module,0);
        try{
            if(serviceCategoryId != null){                
                Criteria templatesCrit = new Criteria(Column.getColumn("RequestTemplate_List","PARENT_SERVICE"),serviceCategoryId,0).and(new Criteria(Column.getColumn("RequestTemplate_List","IS_CATALOG_TEMPLATE"),true,0));
                Vector templateIds = DBUtilities.getInstance().getResultVector("RequestTemplate_List",templatesCrit, "TEMPLATEID");
                // With a category but no catalog templates under it, the filter stays module-wide.
                if(!templateIds.isEmpty()){
                    Criteria ruleRowCrit = new Criteria(Column.getColumn("RULEDATA_ALIAS","TEMPLATEID"),templateIds.toArray(),8);
                    if(ruleRowCrit != null){
                        findTemplateRulesCrit = findTemplateRulesCrit.and(ruleRowCrit);
                    }
                }
            }
            deleteRuleDetailsForRemovedFieldsForRule(findTemplateRulesCrit,fieldIds);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
