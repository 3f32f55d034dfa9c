package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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

public class WOTemplateUtil {

private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

 public void saveRuleData(JSONObject ruleObject, String tempId, String module, String jsCode, String ruleId) {
        try {
            if (ruleId != null) {
                //Delete the already existing rule data and save it freshly
                Criteria ruleCriteria = new Criteria(Column.getColumn("RuleData", "RULEID"), new Long(ruleId), QueryConstants.EQUAL);
                // From here the old rule data is gone. If the inner block then fails, no rule
                // remains under this id, and only an error log entry is written.
                ResourcesUtil.getInstance().getPersistenceRemote().delete(ruleCriteria);
            }
            String ruleName = ruleObject.getString("RULENAME");
            //the rule name can have a maximum of 250 characters
            int maxLength = (ruleName.length() < 250) ? ruleName.length() : 250;
            ruleName = ruleName.substring(0, maxLength);
            boolean result = true;
            try {
                String fieldIdName = null;
                String listener = null;
                if (ruleObject.has("FIELDID")) {
                    fieldIdName = ruleObject.getString("FIELDID");
                    listener = ruleObject.getString("LISTENER");
                }
                // All RuleFormField rows are loaded once and searched in memory for every field
                // name below.
                DataObject fieldFormDO = DataAccessUtil.getInstance().get("RuleFormField", (Criteria) null);
                String ruleEvent = ruleObject.getString("RuleEvent");
                JSONArray ruleCriterias = new JSONArray(ruleObject.getString("CRITERIAS"));
                JSONArray ruleActions = new JSONArray(ruleObject.getString("ACTIONS"));
                // A non-boolean ISENABLED makes this cast throw, which marks the save as failed.
                Boolean isEnabled = (Boolean) ruleObject.get("ISENABLED");
                String userType = ruleObject.getString("USERTYPE");
                String operationType = ruleObject.getString("OPERATIONTYPE");
                DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                //Saving all the rule details in respective tables
                //Saving in ruleTable
                Row ruleDataRow = new Row("RuleData");
                ruleDataRow.set("RULENAME", ruleName);
                ruleDataRow.set("USERTYPE", userType);
                ruleDataRow.set("JSCODE", jsCode);
                ruleDataRow.set("ISENABLED", isEnabled);
                ruleDataRow.set("FORMTYPE", operationType);
                // dobj is still empty here, so only the preloaded RuleFormField rows need
                // checking.
                if (fieldIdName != null) {
                    Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldIdName, QueryConstants.EQUAL);
                    //Checking if there is already any fieldId for same type and fieldName
                    Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
                    if(fieldFormRow==null){
                        //if there aren't any, a new row is created in RuleFormField table
                        fieldFormRow = new Row("RuleFormField");
                        fieldFormRow.set("FIELDNAME", fieldIdName);
                        fieldFormRow.set("LISTENER", listener);
                        dobj.addRow(fieldFormRow);
                    }
                    ruleDataRow.set("FIELDID", fieldFormRow.get("FIELDID"));
                }
                //getting the rule type id for the given ruleEvent from ruleEventTypes table
                Criteria ruleTypeCriteria = new Criteria(Column.getColumn("RuleEventTypes", "RULETYPE"), ruleEvent, QueryConstants.EQUAL);
                Long ruleTypeId = (Long) DBUtilities.getInstance().getResultObject("RuleEventTypes", ruleTypeCriteria, "RULETYPEID");
                ruleDataRow.set("RULETYPEID", ruleTypeId);
                ruleDataRow.set("TEMPLATEID", new Long(tempId));
                ruleDataRow.set("MODULE", module);
                dobj.addRow(ruleDataRow);
                //Save in ruleActionMapTable
                if (ruleActions.length() != 0) {
                    for (int i = 0; i < ruleActions.length(); i++) {
                        JSONObject fieldAct = ruleActions.getJSONObject(i);
                        String actionTypeId = fieldAct.getString("ACTIONTYPE");
                        Row ruleActionMapRow = new Row("RuleActionsMap");
                        // RULEID is read from the unsaved rule row. Every row in dobj is persisted
                        // together by the single add at 158.
                        ruleActionMapRow.set("RULEID", ruleDataRow.get("RULEID"));
                        ruleActionMapRow.set("RULEACTIONTYPEID", new Long(actionTypeId));
                        dobj.addRow(ruleActionMapRow);
                        // Action type 7 takes no FIELDS entry, and the delete logic treats type 7
                        // the same way.
                        if(!actionTypeId.equals("7")){
                        String fields = fieldAct.getString("FIELDS");
                        JSONArray fieldArray = new JSONArray(fields);
                        for (int j = 0; j < fieldArray.length(); j++) {
                            JSONObject fieldDet = fieldArray.getJSONObject(j);
                            //Get fieldid and listener
                            String fieldId = fieldDet.getString("FIELDID");
                            String listen = fieldDet.getString("LISTENER");
                            //save these details in RuleActionFieldsMap Table
                            Row ruleActionFieldsRow = new Row("RuleActionFieldsMap");
                            ruleActionFieldsRow.set("RULEACTIONID", ruleActionMapRow.get("RULEACTIONID"));
                            Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldId, QueryConstants.EQUAL);
                            //Checking if there is already any fieldId for same type and fieldName
                            Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
                            if(fieldFormRow == null){
                                // A field name new to this save may already have been added
                                // earlier in it. Reusing that row keeps one RuleFormField row per
                                // name.
                                fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);
                                if (fieldFormRow == null) {
                                    //if there aren't any, a new row is created in RuleFormField table
                                    fieldFormRow = new Row("RuleFormField");
                                    fieldFormRow.set("FIELDNAME", fieldId);
                                    fieldFormRow.set("LISTENER", listen);
                                    dobj.addRow(fieldFormRow);
                                }
                             }
                            ruleActionFieldsRow.set("FIELDID", fieldFormRow.get("FIELDID"));                           
                            dobj.addRow(ruleActionFieldsRow);
                        }
                        }
                    }
                }
                //Saving in ruleCriteriaMap Table
                if (ruleCriterias.length() != 0) {
                    for (int i = 0; i < ruleCriterias.length(); i++) {
                        JSONObject ruleCriteria = ruleCriterias.getJSONObject(i);
                        Row ruleCriteriaMapRow = new Row("RuleCriteriaMap");
                        ruleCriteriaMapRow.set("RULEID", ruleDataRow.get("RULEID"));
                        String operator = ruleCriteria.getString("OPERATOR");
                        String condition = ruleCriteria.getString("CONDITION");
                        String critField = ruleCriteria.getString("FIELDID");
                        String critListener = ruleCriteria.getString("LISTENER");
                        Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), critField, QueryConstants.EQUAL);
                        //Checking if there is already any fieldId for same type and fieldName
                        Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
                        if(fieldFormRow == null){
                            // Same reuse as for action fields, so a name added by an action or
                            // earlier criterion is not added again.
                            fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);
                            if(fieldFormRow  == null){
                                 //if there aren't any, a new row is created in RuleFormField table
                                fieldFormRow = new Row("RuleFormField");
                                fieldFormRow.set("FIELDNAME", critField);
                                fieldFormRow.set("LISTENER", critListener);
                                dobj.addRow(fieldFormRow);
                            }
                        }
                        ruleCriteriaMapRow.set("FIELDID", fieldFormRow.get("FIELDID"));
                        ruleCriteriaMapRow.set("OPERATOR_STRING", operator);
                        ruleCriteriaMapRow.set("CONDITION_STRING", condition);
                        String values = ruleCriteria.getString("VALUES");
                        JSONArray valuesArray = new JSONArray(values);
                        if (valuesArray.length() != 0) {
                            for (int j = 0; j < valuesArray.length(); j++) {
                                Row criteriaFieldValuesRow = new Row("RuleCriteriaFieldValues");
                                String fieldVal = valuesArray.getString(j);
                                criteriaFieldValuesRow.set("RULECRITERIAID", ruleCriteriaMapRow.get("RULECRITERIAID"));
                                criteriaFieldValuesRow.set("FIELDVALUE", fieldVal);
                                dobj.addRow(criteriaFieldValuesRow);
                            }
                        }
                        dobj.addRow(ruleCriteriaMapRow);
                    }
                }
                ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
            }
            String cause = null;
            String msg = null;
            int infotype;
            // infotype 2 marks success and 1 failure.
            if (result) {
                infotype = 2;
                if (ruleId == null) {
                    msg = "Rule is successfully created";
                } else {
                    msg = "Rule is successfully updated";
                }
            } else {
                infotype = 1;
                msg = "Error in creation/updation  rule";
                cause = "Exception thrown";
            }
            int action;
            // Action 1 is create and 2 is update, and the delete paths log 3.
            if (ruleId == null) {
                action = 1;
            } else {
                action = 2;
            }
            populateFieldFormRuleSystemLog(module, new Long(tempId), msg, infotype, action, cause, ruleName);
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception in saving or updating rule data of template Id :: {0} and module :: {1}",new Object[]{tempId,module});
        }
    }
 
  /**
   * This ORs one FIELDID match per id, so [5, 9] gives FIELDID = 5 OR FIELDID = 9. An empty vector
   * returns null.
   */
  public Criteria getFieldsCriteria(Vector fieldIds,String tableName){
      Criteria resultFieldCriteria = null;
      try{
      for(int i=0;i<fieldIds.size();i++){
        // A non-Long element throws here, and the criteria built before it is returned.
        Long fieldId = (Long)fieldIds.get(i);
        if(resultFieldCriteria == null){         
          resultFieldCriteria = new Criteria(Column.getColumn(tableName, "FIELDID"), fieldId,QueryConstants.EQUAL); 
        }else{
           resultFieldCriteria = resultFieldCriteria.or(new Criteria(Column.getColumn(tableName, "FIELDID"), fieldId,QueryConstants.EQUAL));
        }
      }
      }catch(Exception e){
          e.printStackTrace();
      }   
      return resultFieldCriteria;
  }
  
  public void deleteRowsFromTableWithRowIds(String tableName,String primaryKeyName,ArrayList primaryKeysList) throws Exception{
      // With an empty list no delete call is made.
      if(!primaryKeysList.isEmpty()){
         Criteria removedRows = new Criteria(Column.getColumn(tableName, primaryKeyName),primaryKeysList.toArray(), QueryConstants.IN);
         ResourcesUtil.getInstance().getPersistenceRemote().delete(removedRows);
      }
  }
  
  public void handleRulesForRemovedQuestions(Long templateId,Long resourceId,ArrayList questionIds) throws Exception{
      ArrayList fieldList = new ArrayList();
      if(!questionIds.isEmpty()){
        for(int i=0;i<questionIds.size();i++){
           // This builds names like "RES_12_QUS_3" for resource 12 and question 3.
           fieldList.add("RES_"+resourceId+"_QUS_"+questionIds.get(i));     
        }
        // Passing FALSE applies this to rules of every user type.
        deleteRuleDetailsForRemovedField(templateId.toString(),"SERVICE",fieldList,Boolean.FALSE);
      }
  }
 
  //Supports deleting rule details for field and UDF
  public void deleteRuleDetailsForRemovedFieldsForRule(Criteria findTemplateRulesCrit,ArrayList fieldIds){
    logger.log(Level.INFO,"Inside delete rule details for removed fields");
    // With no field names there is nothing to match, so no query is run.
    if(fieldIds.size()==0){
        return;
    }
    try{
    ArrayList criteriaRowIds = new ArrayList();
    ArrayList actionFieldRowIds = new ArrayList();
    ArrayList actionRowIds = new ArrayList();
    ArrayList ruleRowIds = new ArrayList();
    // fieldIds holds field names matched against FIELDNAME, not numeric FIELDIDs.
    Criteria fieldFormCrit = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldIds.toArray(), QueryConstants.IN);
    Vector fieldIdVec = DBUtilities.getInstance().getResultVector("RuleFormField", fieldFormCrit, "FIELDID");
    Criteria ruleFieldCrit = getFieldsCriteria(fieldIdVec, "RULEDATA_ALIAS");
    Criteria actionFieldCrit = getFieldsCriteria(fieldIdVec, "RULEACTIONFIELDSMAP_ALIAS");
    Criteria criteriaFieldCrit = getFieldsCriteria(fieldIdVec, "RULECRITERIAMAP_ALIAS");
    // All three criteria come from the same vector, so they are null together. That happens when
    // no RuleFormField row matches the names, and then nothing is deleted.
    if(ruleFieldCrit != null){
     SelectQueryImpl sql =  getRulesSelectQuery();
     sql.setCriteria(findTemplateRulesCrit);  
     DataObject templateRulesDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);  
     Iterator criteriaFieldRows = templateRulesDO.getRows("RULECRITERIAMAP_ALIAS", criteriaFieldCrit);
     while(criteriaFieldRows.hasNext()){
         Row criteriaRow = (Row)criteriaFieldRows.next();
         criteriaRowIds.add(criteriaRow.get("RULECRITERIAID"));
     }
     Iterator actionFieldRows = templateRulesDO.getRows("RULEACTIONFIELDSMAP_ALIAS", actionFieldCrit);
     while(actionFieldRows.hasNext()){
         Row actionFieldRow = (Row)actionFieldRows.next();
         actionFieldRowIds.add(actionFieldRow.get("RULEACTIONFIELDSMAPID"));
     }
     // The ids must be read before deleteRows, because removed rows are no longer returned by
     // getRows.
     Iterator ruleFieldRows = templateRulesDO.getRows("RULEDATA_ALIAS", ruleFieldCrit);
     while(ruleFieldRows.hasNext()){
         Row ruleRow = (Row)ruleFieldRows.next();
         ruleRowIds.add(ruleRow.get("RULEID"));
     }
     //Audit the rules to be deleted in system Log      
     Iterator onChangeEventTypeRows = templateRulesDO.getRows("RULEDATA_ALIAS", ruleFieldCrit);
     while(onChangeEventTypeRows.hasNext()){
         Row ruleRow = (Row)onChangeEventTypeRows.next();
         String ruleName = (String)ruleRow.get("RULENAME");   
         String module = (String)ruleRow.get("MODULE");
         Long templateId = (Long)ruleRow.get("TEMPLATEID");
         populateFieldFormRuleSystemLog(module, templateId, "Rule deleted", 2, 3, "due to field on which rule is applied is deleted from template", ruleName);
     }
           
     //Criteria, actionfield and rule rows on which field is applies are only deleted
     templateRulesDO.deleteRows("RULECRITERIAMAP_ALIAS", criteriaFieldCrit);
     templateRulesDO.deleteRows("RULEACTIONFIELDSMAP_ALIAS", actionFieldCrit);
     templateRulesDO.deleteRows("RULEDATA_ALIAS", ruleFieldCrit);
     //Iterate rules to see if that rule can be present still
     Iterator templateRules = templateRulesDO.getRows("RULEDATA_ALIAS");
     while(templateRules.hasNext()){
         Row templateRuleRow = (Row)templateRules.next();
         Long ruleId = (Long)templateRuleRow.get("RULEID");
         String module = (String)templateRuleRow.get("MODULE");
         Long templateId = (Long)templateRuleRow.get("TEMPLATEID");
         String ruleName = (String)templateRuleRow.get("RULENAME");
         boolean noActions = false;
         boolean noCriterias = false;
         Criteria findRuleCriterias = new Criteria(Column.getColumn("RULECRITERIAMAP_ALIAS", "RULEID"),ruleId,QueryConstants.EQUAL);
         Iterator ruleCriterias = templateRulesDO.getRows("RULECRITERIAMAP_ALIAS",findRuleCriterias);
         if(!ruleCriterias.hasNext()){
            noCriterias = true;
         }
         Criteria findRuleActionsCrit = new Criteria(Column.getColumn("RULEACTIONSMAP_ALIAS", "RULEID"),ruleId,QueryConstants.EQUAL);
         Iterator ruleActions = templateRulesDO.getRows("RULEACTIONSMAP_ALIAS",findRuleActionsCrit);
         int totalActionCnt = 0;
         int removedActionCnt = 0;
         while(ruleActions.hasNext()){
            Row ruleAction = (Row)ruleActions.next();
            Long ruleTypeId = (Long)ruleAction.get("RULEACTIONTYPEID");
            Long ruleActionId = (Long)ruleAction.get("RULEACTIONID");
            totalActionCnt++;
            // Type 7 actions carry no FIELDS when saved, so they are never marked removed. A rule
            // with any type 7 action therefore always keeps noActions false: 3 actions, one of
            // type 7 and two with all fields gone, gives total 3 and removed 2.
            if(!ruleTypeId.equals(new Long(7L))){               
                  Criteria findActionFieldsCrit = new Criteria(Column.getColumn("RULEACTIONFIELDSMAP_ALIAS", "RULEACTIONID"),ruleActionId,QueryConstants.EQUAL);
                  Iterator actionFields = templateRulesDO.getRows("RULEACTIONFIELDSMAP_ALIAS",findActionFieldsCrit);
                  if(!actionFields.hasNext()){
                     removedActionCnt++;
                     actionRowIds.add(ruleActionId);
                  }          
            }
         }
         // A rule with no action rows at all gives 0 == 0, so it counts as actionless.
         if(totalActionCnt == removedActionCnt){
             noActions = true;
         }   
         if(noActions && noCriterias){    
            //delete the rule as it has neither criteria nor actions left
            ruleRowIds.add(ruleId);
            populateFieldFormRuleSystemLog(module, templateId, "Rule deleted", 2, 3, "due to some fields are deleted from template", ruleName);
         }
     }   
     //Remove all the rule rows if not already deleted(the rows which get removed as rows on which field are applied are deleted individually) 
     deleteRowsFromTableWithRowIds("RuleCriteriaMap","RULECRITERIAID",criteriaRowIds);
     deleteRowsFromTableWithRowIds("RuleActionFieldsMap","RULEACTIONFIELDSMAPID",actionFieldRowIds);
     deleteRowsFromTableWithRowIds("RuleActionsMap","RULEACTIONID",actionRowIds);
     deleteRowsFromTableWithRowIds("RuleData","RULEID",ruleRowIds);
   }}catch(Exception e){           
   e.printStackTrace();
   logger.log(Level.INFO,"Exception in removing field from rules which are deleted from template");
   }
  }
    
 public void deleteRuleDetailsForRemovedUDFFromAllTemplates(String module, Long serviceCategoryId, ArrayList fieldIds) {
        try {
            //get the field table name of the service category
            String tableName = "WorkOrder_Fields";
            // A null or 0 category keeps the default table name.
            if (serviceCategoryId != null && serviceCategoryId != 0) {
                tableName = ServiceCatalogUtil.getInstance().getServiceTable(serviceCategoryId);
            }
            ArrayList fieldNames = new ArrayList();
            // For category 0 the names are used as given. Otherwise each one, including for a null
            // category, gets the table name as a prefix: "WorkOrder_Fields" and "UDF_CHAR1" give
            // "WorkOrder_Fields_UDF_CHAR1".
            if (serviceCategoryId != null && serviceCategoryId == 0) {
                fieldNames = fieldIds;
            } else {
                Iterator fieldIter = fieldIds.iterator();
                while (fieldIter.hasNext()) {
                    String field = tableName + "_" + fieldIter.next();
                    fieldNames.add(field);
                }
            }
            deleteRuleDetailsForRemovedFieldFromAllTemplates(module, serviceCategoryId, fieldNames);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    } 

 public void deleteRuleDetailsForRemovedFieldFromAllTemplates(String module,Long serviceCategoryId,ArrayList fieldIds){
  Criteria findTemplateRulesCrit = new Criteria(Column.getColumn("RULEDATA_ALIAS", "MODULE"), module,QueryConstants.EQUAL);
   try{ 
     //Pick the catalog templates of the service category alone.
     if (serviceCategoryId != null) {
       Criteria templatesCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceCategoryId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), true, QueryConstants.EQUAL));
       Vector templateIds = DBUtilities.getInstance().getResultVector("RequestTemplate_List", templatesCrit, "TEMPLATEID");
       //Restrict the rules to those templates
       if (!templateIds.isEmpty()) {
           Criteria ruleRowCrit = new Criteria(Column.getColumn("RULEDATA_ALIAS", "TEMPLATEID"), templateIds.toArray(), QueryConstants.IN);
           if (ruleRowCrit != null) {
               findTemplateRulesCrit = findTemplateRulesCrit.and(ruleRowCrit);
           }
       }
     }
   deleteRuleDetailsForRemovedFieldsForRule(findTemplateRulesCrit,fieldIds);
   }catch(Exception e){
       e.printStackTrace();
   }
  }
 
  public void deleteRuleDetailsForRemovedField(String templateId,String module,ArrayList fieldIds, Boolean isRequester){
     /*
      * If field is removed from layout, the rules applied on that field, criteria with that field 
      * or an action with that particular field are removed. A rule left with neither criteria
      * nor action is removed as well
     */
   try{
   Criteria findTemplateRulesCrit = new Criteria(Column.getColumn("RULEDATA_ALIAS", "TEMPLATEID"), new Long(templateId),QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "MODULE"), module,QueryConstants.EQUAL));
   // A null isRequester throws on unboxing here, and the exception is only logged. TRUE limits the
   // rules to the Requester user type.
   if(isRequester) 
    findTemplateRulesCrit = findTemplateRulesCrit.and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "USERTYPE"), "Requester",QueryConstants.EQUAL));                        
   deleteRuleDetailsForRemovedFieldsForRule(findTemplateRulesCrit,fieldIds);
  }catch(Exception e){
       logger.log(Level.INFO,"Exception in removing field from rules which are deleted from template of template Id ::{0} and module ::{1}",new Object[]{templateId,module});
       e.printStackTrace();
  }
 }     
    
 public void deleteTemplateRules(String templateId, String module) {
        try {
            Criteria templateRulesCriteria = new Criteria(Column.getColumn("RuleData","MODULE"),module,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RuleData","TEMPLATEID"),new Long(templateId),QueryConstants.EQUAL));
            ResourcesUtil.getInstance().getPersistenceRemote().delete(templateRulesCriteria);
            // No rule name is given because this entry covers every rule of the template.
            populateFieldFormRuleSystemLog(module, new Long(templateId), "All rules of this template are deleted", 2, 3, "Template is removed", null);
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception in deleting all rules from template with template Id :: {0} and module :: {1}",new Object[]{templateId,module});
            e.printStackTrace();
        }
    }    
}
