package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WOTemplateUtil {

	private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());
	
	
	//checks if template is marked as deleted
	public Boolean isTemplateDeleted(final Long templateID) throws Exception {
		// A missing template row or a null ISDELETED both count as not deleted.
		Boolean isDeleted = false;
		final SelectQuery sqlimpl = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
		sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
		sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "ISDELETED"));
		sqlimpl.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),templateID, 0));
		final DataObject stdo = DataAccessUtil.getInstance().get(sqlimpl);
		if (stdo != null && stdo.containsTable("RequestTemplate_List")) {
			isDeleted = (Boolean) stdo.getFirstValue("RequestTemplate_List", "ISDELETED");
			isDeleted = ((isDeleted == null) ? false : isDeleted);
		}
		return isDeleted;
	}

	/**
	 * Writes an admin system log entry for the template. A null ruleName or message leaves that
	 * line out, and any failure is only logged, never thrown.
	 */
	public void populateFieldFormRuleSystemLog(final String module, final Long templateID, String message, final int logType, final int securityLog, final String cause,final String ruleName) {
		try {
			final JSONObject templateDetails = this.getSubModuleDetails(module, templateID);
			final String moduleName = templateDetails.getString("module");
			final String templateName = templateDetails.getString("templateName");
			final String templateComment = templateDetails.getString("templateComment");
			String msg = "Template Name: \"" + templateName + "\"\nComment: \"" + templateComment + "\"\n";
			if(ruleName != null){
				msg +=  "Rule Name: \"" +ruleName+ "\"\n";
			}
			if(message != null)
			{
				msg += "Result: "+message+" \n";
			}
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, msg, cause, logType, securityLog);
		}
		catch (Exception e) {
			logger.log(Level.INFO,"Exception in adding system error log of Field & Form Rules for template Id ::{0} of module :: {1}",new Object[] { templateID, module });
			e.printStackTrace();
		}
	}	
	
	public boolean IsRuleExistWithSameName(Long templateid, String module, String ruleName, Long eventtype, String ruleId) {
		try {
			// Only the first 250 characters are compared. For example, a 300-character name is
			// matched on its first 250.
			int maxLength = (ruleName.length() < 250) ? ruleName.length() : 250;
			ruleName = ruleName.substring(0, maxLength);
			Criteria findRuleCrit = new Criteria(Column.getColumn("RuleData", "TEMPLATEID"),new Long(templateid.longValue()), 0).and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, 0))
					.and(new Criteria(Column.getColumn("RuleData", "RULENAME"), ruleName, 0));
			String rulename = (String) DBUtilities.getInstance().getResultObject("RuleData", findRuleCrit, "RULENAME");
			Long ruleid = (Long) DBUtilities.getInstance().getResultObject("RuleData", findRuleCrit, "RULEID");
			// A rule with the same name is not counted as a clash if the caller passes a ruleId
			// equal to that rule's id. This lets a rule keep its own name when edited.
			if ((rulename == null)|| ((ruleId != null) && (ruleId == null || ruleId.equals(ruleid.toString())))) {
				return false;
			}
			return true;
		} 
		catch (Exception e) 
			{
				logger.log(Level.INFO,"Exception in checking if rule with a given name already exist for given template");
				e.printStackTrace();
			}
		return false;
	}


	/**
	 * Gathers the rules of every event type into one array before copying. On error it returns "".
	 */
	public String CopyAllRulesToTemplates(final Long originalTemplateId, final Long newTemplateId, final String module) {
		String result = "";
		try {
			JSONArray rulesArray = new JSONArray();
			final JSONObject rulesObject = this.getRulesObject(module, originalTemplateId.toString());
			final Iterator<String> eventRulesItr = rulesObject.keys();
			while (eventRulesItr.hasNext()) {
				String event = eventRulesItr.next();
				JSONArray eventRulesArray = rulesObject.getJSONArray(event);
				for (int i = 0; i < eventRulesArray.length(); i++) {
					rulesArray.put(eventRulesArray.get(i));
				}
			}
			result = this.copySelectedRulesToTemplate(rulesArray, originalTemplateId, newTemplateId, module);
		}catch (Exception e) {
			logger.log(Level.INFO,"Error in copying all rules from template Id ::{0} to template Id ::{1} of module {2}",new Object[] { originalTemplateId, newTemplateId, module });
			e.printStackTrace();
		}
		return result;
	}


	/**
	 * eventType has to be a key of the rules object. Rule ids are matched as strings, and ids not
	 * found among that event's rules are ignored.
	 */
	public String CopyRulesArrayToTemplate(final Long originalTemplateId,final Long newTemplateId,final String module, final String eventType,final String[] ruleIds) {
		String result = "";
		try {
			final JSONObject rulesObject = this.getRulesObject(module, originalTemplateId.toString());
			JSONArray rules = rulesObject.getJSONArray(eventType);
			JSONArray rulesToCopy = new JSONArray();
			Set<String> ruleIdsSet = new HashSet<String>();
			// Putting the ids in a set makes duplicate ids select a rule only once.
			for (int i = 0; i < ruleIds.length; i++) {
				ruleIdsSet.add(ruleIds[i]);
			}
			for (int i = 0; i < rules.length(); i++) {
				JSONObject ruleObj = rules.getJSONObject(i);
				String ruleId = ruleObj.getString("RULEID");
				if (ruleIdsSet.contains(ruleId)) {
					rulesToCopy.put(ruleObj);
				}
			}
			result = this.copySelectedRulesToTemplate(rulesToCopy, originalTemplateId, newTemplateId, module);
		}catch (Exception e) {
			logger.log(Level.INFO,"Exception in copying selected rules Ids ::{0} from template Id ::{1} to template Id::{2} of module ::{3}",new Object[] {ruleIds.toString(),originalTemplateId,newTemplateId,module });
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Adds one entry per resource question to fields and returns the same object. For example,
	 * resource id "5" titled "Laptop" with qid "2" and question "Model" becomes key "RES_5_QUS_2"
	 * with TITLE "Laptop>>Model". If "resources" is absent, fields is returned unchanged.
	 */
	public JSONObject getResourceAsFields(final JSONObject resourceObject,JSONObject fields) throws Exception{
        if(resourceObject.has("resources")){
            JSONArray resourcesArray = resourceObject.getJSONArray("resources");
            for(int i=0;i<resourcesArray.length();i++){
                JSONObject resources = resourcesArray.getJSONObject(i);
                String resourceId = resources.getString("id");
                String resourceName = resources.getString("title");
                JSONArray questionsArray = resources.getJSONArray("questions");
                for(int j=0;j<questionsArray.length();j++){
                    JSONObject questionObj = questionsArray.getJSONObject(j);
                    String question = questionObj.getString("question");
                    String qid = questionObj.getString("qid");
                    fields.put("RES_"+resourceId+"_QUS_"+qid, new JSONObject().put("TITLE",resourceName+">>"+question));
                }
            }
        }
        return fields;
    }
        
	
	/**
	 * Copies rules into newTemplateId and returns a localized summary built from four outcomes:
	 * copied, name already used in the target (failed1), trigger field missing or retitled
	 * (failed2), and nothing copied (failed3). If any step throws, the exception is logged and the
	 * text built so far is returned, which is "" when the failure comes before or during the final
	 * add.
	 */
	public String copySelectedRulesToTemplate(final JSONArray rulesToCopy,
			final Long oldTemplateId, final Long newTemplateId,
			final String module) {
		ArrayList successfull = new ArrayList();
		ArrayList failed1 = new ArrayList();
		ArrayList failed2 = new ArrayList();
		ArrayList failed3 = new ArrayList();
		String result = "";
		String logMessage ="";
		try {
			final DataObject newRulesDO = (DataObject) ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			final Long userId = ServiceDeskUtil.getInstance().getUserId();
			final SDResourceBundle bnd = new SDResourceBundle(userId);
			final DataObject fieldFormDO = DataAccessUtil.getInstance().get("RuleFormField",(Criteria) null);
			final DataObject ruleEventTypeDO = DataAccessUtil.getInstance()
					.get("RuleEventTypes", (Criteria) null);
			final DataObject ruleActionTypeDO = DataAccessUtil.getInstance().get("RuleActionTypes",(Criteria) null);
			JSONObject oldFieldObj = this.getFieldJSON(module,oldTemplateId, null);
			JSONObject oldfieldJson = oldFieldObj.getJSONObject("FIELDOBJECT");
			JSONObject oldResourceJson = oldFieldObj.getJSONObject("RESOURCESOBJECT");
            // Resource questions are merged into the field map so rules that refer to them resolve
            // like ordinary fields.
            oldfieldJson = this.getResourceAsFields(oldResourceJson,oldfieldJson);
			JSONObject fieldObj = this.getFieldJSON(module, newTemplateId,null);
			JSONObject fieldJson = fieldObj.getJSONObject("FIELDOBJECT");
			JSONObject resourceJson = fieldObj.getJSONObject("RESOURCESOBJECT");
            fieldJson =this.getResourceAsFields(resourceJson,fieldJson);
			// for service templates under different service categories, fields must also match by title
			Boolean isDifferCategory = false;
			// For catalog templates under different parent services, the same field name can mean
			// a different field. Fields are therefore only copied when their titles also match.
			if(module.equals("SERVICE"))
			{	 
				Criteria originalTemplateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),oldTemplateId,0).and(new Criteria(Column.getColumn("RequestTemplate_List","IS_CATALOG_TEMPLATE"),Boolean.valueOf(true),0));
				Criteria newTemplateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),newTemplateId,0).and(new Criteria(Column.getColumn("RequestTemplate_List","IS_CATALOG_TEMPLATE"),Boolean.valueOf(true),0));
				// Both templates have to be catalog templates with a PARENT_SERVICE. Otherwise the
				// lookup is null and the copy ends in the catch block.
				Long oldServiceCategory= (Long) DBUtilities.getInstance().getResultObject("RequestTemplate_List", originalTemplateCrit,"PARENT_SERVICE");
		   		Long newServiceCategory= (Long) DBUtilities.getInstance().getResultObject("RequestTemplate_List", newTemplateCrit,"PARENT_SERVICE");
		   		if (oldServiceCategory.equals(newServiceCategory) == false){
					isDifferCategory = true;
				}
			}
			Map<String, ArrayList> ruleMissingFields = new HashMap<String, ArrayList>();
			for (int i = 0; i < rulesToCopy.length(); i++) {
				DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
				ArrayList fieldsNotFoundList = new ArrayList();
				boolean error = false;
				final JSONObject ruleData = rulesToCopy.getJSONObject(i);
				final String ruleName = ruleData.getString("RULENAME");
				final Criteria ruleTypeCrit = new Criteria(Column.getColumn("RuleEventTypes", "RULETYPE"),ruleData.getString("EVENTTYPE"), 0);
				final Long ruleTypeID = (Long) ruleEventTypeDO.getValue("RuleEventTypes", "RULETYPEID", ruleTypeCrit);
				String fieldName=null;
				if (ruleData.has("FIELDID")) {
					fieldName=ruleData.getString("FIELDID");
				}
				Long fieldId = null;
				// No ruleId is passed here, so any rule in the target with the same name counts as
				// a clash.
				if (IsRuleExistWithSameName(newTemplateId, module,ruleName, ruleTypeID, null)){
					failed1.add(ruleName);
					error = true;
				}
				if (error==false && fieldName!=null) {
					if (fieldJson.has(fieldName) == false) {
						// The title comes from the source template, so the field has to exist
						// there even when it is missing from the target.
						fieldsNotFoundList.add(oldfieldJson.getJSONObject(fieldName).getString("TITLE"));
						error = true;
					} 
					else if (isDifferCategory) {
						String fieldTitle1 = fieldJson.getJSONObject(fieldName).getString("TITLE");
						String fieldTitle2 = oldfieldJson.getJSONObject(fieldName).getString("TITLE");
						if(fieldTitle1.equals(fieldTitle2) == false)
						{
							error = true;
							fieldsNotFoundList.add(oldfieldJson.getJSONObject(fieldName).getString("TITLE"));
						}
					}
					if (error) {
						failed2.add(ruleName);
					} else {
						// Field ids are looked up by name in the shared RuleFormField table, not
						// per template.
						fieldId = (Long) fieldFormDO.getValue("RuleFormField","FIELDID", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"),fieldName, 0));
					}	
				}
				if (error==false) {
					String jsCode = null;
					if (ruleData.has("JSCODE")) {
						jsCode = ruleData.getString("JSCODE");
					}
					final Row newRuleDataRow = new Row("RuleData");
					newRuleDataRow.set("RULENAME", ruleName);
					newRuleDataRow.set("TEMPLATEID", newTemplateId);
					newRuleDataRow.set("FIELDID", fieldId);
					newRuleDataRow.set("MODULE", module);
					newRuleDataRow.set("JSCODE", jsCode);
					newRuleDataRow.set("USERTYPE",ruleData.getString("USERTYPE"));
					newRuleDataRow.set("ISENABLED",Boolean.valueOf(ruleData.getBoolean("ISENABLED")));
					newRuleDataRow.set("FORMTYPE",ruleData.getString("OPERATIONTYPE"));
					newRuleDataRow.set("RULETYPEID", ruleTypeID);
					dobj.addRow(newRuleDataRow);
					int ruleActionAdded = 0;
					int ruleCriteriasAdded = 0;
					final JSONArray actionsArray = ruleData.getJSONArray("ACTIONS");
					for (int j = 0; j < actionsArray.length(); j++) {
						final JSONObject actionObj = actionsArray.getJSONObject(j);						
						final String actionType = actionObj.getString("ACTIONTYPE");
						final Criteria actionTypeCrit = new Criteria(Column.getColumn("RuleActionTypes", "ACTIONNAME"),actionType, 0);
						final Long actionTypeId = (Long) ruleActionTypeDO.getValue("RuleActionTypes","RULEACTIONTYPEID", actionTypeCrit);
						final Row newRuleActionMapRow = new Row("RuleActionsMap");
						// Child rows take RULEID from the RuleData row before it is saved. All
						// rows of one rule therefore have to stay in the same DataObject and be
						// added together.
						newRuleActionMapRow.set("RULEID",newRuleDataRow.get("RULEID"));
						newRuleActionMapRow.set("RULEACTIONTYPEID",actionTypeId);
						final JSONArray fields = actionObj.getJSONArray("FIELDS");
						int fieldsAddedToAction = 0;
						// Script actions carry no field list to map, so their FIELDS are not
						// checked against the target template.
						if(actionType.equals("execute_script_action")==false){
						   for (int k = 0; k < fields.length(); k++) {
							 boolean canCopy = true;
							final String actionfieldName = fields.getString(k);
						    if (fieldJson.has(actionfieldName)) {
								if (isDifferCategory) {
									String fieldTitle1 = fieldJson.getJSONObject(actionfieldName).getString("TITLE");
									String fieldTitle2 = oldfieldJson.getJSONObject(actionfieldName).getString("TITLE");
									if (fieldTitle1.equals(fieldTitle2) == false) {
										fieldsNotFoundList.add(oldfieldJson.getJSONObject(actionfieldName).getString("TITLE"));
										canCopy=false;
									}
								}
								if (canCopy) {
									final Long actionFieldId = (Long) fieldFormDO.getValue("RuleFormField","FIELDID",new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"),actionfieldName, 0));
									final Row newRuleActionFieldsRow = new Row("RuleActionFieldsMap");
									newRuleActionFieldsRow.set("RULEACTIONID",newRuleActionMapRow.get("RULEACTIONID"));
									newRuleActionFieldsRow.set("FIELDID",actionFieldId);
									dobj.addRow(newRuleActionFieldsRow);
									fieldsAddedToAction++;
								}
					    	} 
						    else {
								fieldsNotFoundList.add(oldfieldJson.getJSONObject(actionfieldName).getString("TITLE"));
						    	 }
					     }
					}
					   else 
					   {
						 fieldsAddedToAction++;
					   }
						   
					    	// An action row is kept only if at least one of its fields was mapped.
					    	// A script action counts as one without any fields, so it is always
					    	// kept.
					    	if(fieldsAddedToAction!=0){
	                        dobj.addRow(newRuleActionMapRow);
					    	ruleActionAdded++;
						    }
				     }

				final JSONArray criteriasArray = ruleData.getJSONArray("CRITERIAS");
						for (int j = 0; j < criteriasArray.length(); j++) {
							 boolean canCopy = true;
							final JSONObject criteriaObj = criteriasArray.getJSONObject(j);
							final String criteriaField = criteriaObj.getString("FIELDID");
							if (fieldJson.has(criteriaField)) {
								if (isDifferCategory) {
									String fieldTitle1 = fieldJson.getJSONObject(criteriaField).getString("TITLE");
									String fieldTitle2 = oldfieldJson.getJSONObject(criteriaField).getString("TITLE");
									if (fieldTitle1.equals(fieldTitle2) == false) {
										canCopy = false;
										fieldsNotFoundList.add(oldfieldJson.getJSONObject(criteriaField).getString("TITLE"));
									}
								}
								if (canCopy) {
									final Long critFieldId = (Long) fieldFormDO.getValue("RuleFormField","FIELDID", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"),criteriaField, 0));
									final Row newRuleCriteriaMapRow = new Row("RuleCriteriaMap");
									newRuleCriteriaMapRow.set("RULEID",newRuleDataRow.get("RULEID"));
									newRuleCriteriaMapRow.set("FIELDID",critFieldId);
									newRuleCriteriaMapRow.set("OPERATOR_STRING",criteriaObj.getString("OPERATOR"));
									newRuleCriteriaMapRow.set("CONDITION_STRING",criteriaObj.getString("CONDITION"));
									final JSONArray fieldValues = criteriaObj.getJSONArray("VALUES");
									// Each value becomes its own RuleCriteriaFieldValues row
									// linked through RULECRITERIAID. An empty VALUES array adds
									// only the criteria row.
									for (int k = 0; k < fieldValues.length(); k++) {
										final String value = fieldValues.getString(k);
										final Row newCriteriaFieldValuesRow = new Row("RuleCriteriaFieldValues");
										newCriteriaFieldValuesRow.set("RULECRITERIAID",newRuleCriteriaMapRow.get("RULECRITERIAID"));
										newCriteriaFieldValuesRow.set("FIELDVALUE",value);
										dobj.addRow(newCriteriaFieldValuesRow);
									}
									dobj.addRow(newRuleCriteriaMapRow);
									ruleCriteriasAdded++;
								}
							} else {
								fieldsNotFoundList.add(oldfieldJson.getJSONObject(criteriaField).getString("TITLE"));
							}
						}
						
						// A rule whose actions and criteria all failed to map is reported as
						// failed3, and its dobj is dropped without being merged.
						if (ruleCriteriasAdded == 0 && ruleActionAdded == 0) {
						
							failed3.add(ruleName);
						}
						else {	
							newRulesDO.merge(dobj);	
							successfull.add(ruleName);
						}
				}
					// Missing fields are recorded for every rule, failed ones included, so the
					// report loops below always find an entry. If two rules share a name, the
					// later one overwrites the earlier.
					ruleMissingFields.put(ruleName, fieldsNotFoundList);
			}
			// All copied rules are saved in this single add. If it throws, none of them are saved
			// and the result is still "", because the summary is only built after this call.
			ResourcesUtil.getInstance().getPersistenceRemote().add(newRulesDO);
			if (successfull.isEmpty() == false) {
				for(int i=0;i<successfull.size();i++){
				String rule_name = (String)successfull.get(i);
				final ArrayList fieldList = ruleMissingFields.get(rule_name);
				if(fieldList.isEmpty()){
					result += bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.disp",new Object[] { (String) rule_name });
					logMessage += bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.log",new Object[] { (String) rule_name });
				}
				else{
					result += bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.fields.disp",new Object[] { (String) rule_name, fieldList.toString() });
					logMessage += bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.fields.log",new Object[] { (String) rule_name, fieldList.toString() });
				}
			}
			}
			if (failed1.isEmpty() == false) {
				result += bnd.getString("sdp.requests.fieldFormRules.copyrule.failed1.disp",new Object[] { failed1.toString() });
				logMessage += bnd.getString("sdp.requests.fieldFormRules.copyrule.failed1.log",new Object[] { failed1.toString() });
			}
			if (failed2.isEmpty() == false) {
				for(int i=0;i<failed2.size();i++)
				{
					String rule_name = (String)failed2.get(i);
					// A failed2 rule stops at its first missing field, so its list holds exactly
					// one title.
					result += bnd.getString("sdp.requests.fieldFormRules.copyrule.failed2.disp",new Object[] { (String) rule_name, ruleMissingFields.get(rule_name).get(0)});
					logMessage += bnd.getString("sdp.requests.fieldFormRules.copyrule.failed2.log",new Object[] { (String) rule_name, ruleMissingFields.get(rule_name).get(0)});
				}
			}
			if (failed3.isEmpty() == false) {
				 for(int i=0;i<failed3.size();i++){
			     String rule_name = (String)failed3.get(i);
			     result += bnd.getString("sdp.requests.fieldFormRules.copyrule.failed3.disp",new Object[] { (String) rule_name, ruleMissingFields.get(rule_name) });
			     logMessage += bnd.getString("sdp.requests.fieldFormRules.copyrule.failed3.log",new Object[] { (String) rule_name, ruleMissingFields.get(rule_name) });
				 }
			}
			final JSONObject oldTemplateDetails = this.getSubModuleDetails(module, oldTemplateId);
			final String oldTemplateName = oldTemplateDetails.getString("templateName");
			final String cause = "Rule copied from template: " + oldTemplateName;
			ServiceDeskUtil.getInstance();
			ServiceDeskUtil.getInstance();
			this.populateFieldFormRuleSystemLog(module, newTemplateId, logMessage,2, 1, cause, null);
		} 
		catch (Exception e) {
			logger.log(Level.INFO,"Exception in copying selected rules from template Id ::{0} to template Id ::{1} of module ::{2}",new Object[] { oldTemplateId, newTemplateId, module });
			e.printStackTrace();
		}
		return result;
	}
}
