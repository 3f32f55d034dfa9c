package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.tasks.TemplateTaskUtils;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the JSON used by field and form rule screens for request templates, and records rule
 * changes in the system log. Only the INCIDENT and SERVICE modules produce content. Any other
 * module gets empty results.
 */
public class WOTemplateUtil {
    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

    public void changeStatusRulesArray(String[] ruleIds,boolean status){
        try {
        	if(ruleIds.length > 0){
	            // Template id and module are read from the first rule only. The log entry
	            // therefore assumes every id in the array belongs to that same template and
	            // module. An empty array does nothing.
	            Criteria ruleCrit = new Criteria(Column.getColumn("RuleData", "RULEID"), ruleIds[0], 0);
	            Long templateId = (Long)DBUtilities.getInstance().getResultObject("RuleData", ruleCrit, "TEMPLATEID");
	            String module  = (String)DBUtilities.getInstance().getResultObject("RuleData", ruleCrit, "MODULE");
	            Criteria ruleDataCrit = new Criteria(Column.getColumn("RuleData", "RULEID"),ruleIds, 8);
	            DataObject rulesDO = DBUtilities.getInstance().getRows("RuleData", ruleDataCrit);
	            String rules = updateRuleStatus(rulesDO,status );
	            String msg = "";
	            if(!status){
	            	msg = "Following rule(s) successfully disabled \n";
	        	}
	        	else{
	        		msg = "Following rule(s) successfully enabled \n";
	        	}
	            
	            // Example message: "Following rule(s) successfully enabled \nRules : " followed by
	            // the text returned by updateRuleStatus.
	            msg +="Rules : "+rules ;
	            
	            ServiceDeskUtil.getInstance();
	            ServiceDeskUtil.getInstance();
	            populateFieldFormRuleSystemLog(module, templateId, msg, 2, 2, null, null);
        	}
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in updating rules status enable/disable  for rule Ids  ::{0} and status :: {1}", new Object[]{ruleIds.toString(),status});
            e.printStackTrace();
        }
    }

    public boolean updateRuleScript(Long ruleId, String jsCode)
    {
        Boolean result = true;
        try {
            Criteria findRuleCrit = new Criteria(Column.getColumn("RuleData", "RULEID"), new Long(ruleId), 0);
            DataObject ruleDataDO = DBUtilities.getInstance().getRows("RuleData", findRuleCrit);
            Row ruleRow = ruleDataDO.getRow("RuleData");
            String ruleName = (String) ruleRow.get("RULENAME");
            Long templateId = (Long)ruleRow.get("TEMPLATEID");
            String module = (String)ruleRow.get("MODULE");
            // The row is changed and marked updated on the DataObject before it is persisted. The
            // log entry is written only after the update call returns.
            ruleRow.set("JSCODE", jsCode);
            ruleDataDO.updateRow(ruleRow);

            ResourcesUtil.getInstance().getPersistenceRemote().update(ruleDataDO);
            ServiceDeskUtil.getInstance();
            ServiceDeskUtil.getInstance();
            populateFieldFormRuleSystemLog(module, templateId, "Rule script is updated", 2, 2, null, ruleName);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in updating script of rule Id ::", ruleId);
            // Any failure in lookup, persistence or logging yields false. The caller cannot tell a
            // lost update from a failed log entry.
            result = false;
        }
        return result;

    }

    public JSONObject getRuleDetailsJSON(String module, Long templateId)
    {
    	JSONObject ruleDetailsJSON = new JSONObject();
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);

            // Other modules return an empty object. An exception at any point returns whatever was
            // added before it.
            if(module.equals("INCIDENT") || module.equals("SERVICE")){

                JSONObject conditionData = new JSONObject();

                JSONObject conditionOperatorObj = new JSONObject();
                JSONObject conditionCriteriaObj = new JSONObject();

                // Conditions are marked selectable and actions are not. The client keys off these
                // flags.
                conditionOperatorObj.put("isSelectable", true);

                conditionCriteriaObj.put("isSelectable", true);

                conditionData.put("operator", conditionOperatorObj);
                conditionData.put("criteria", conditionCriteriaObj);
                ruleDetailsJSON.put("conditionData", conditionData);

                JSONArray actionColumnData = new JSONArray();

                DataObject actionRowDO =  DBUtilities.getInstance().getRows("RuleActionTypes", null, "RULEACTIONTYPEID", true, -1);
                Iterator actionTypesRow = actionRowDO.getRows("RuleActionTypes");

                Map<String, String> actionTypeMap =  new HashMap<String, String>();
                actionTypeMap.put("enable_action", bnd.getString("sdp.requests.fieldFormRules.actions.enable_action"));
                actionTypeMap.put("disable_action", bnd.getString("sdp.requests.fieldFormRules.actions.disable_action"));
                actionTypeMap.put("show_action", bnd.getString("sdp.requests.fieldFormRules.actions.show_action"));
                actionTypeMap.put("hide_action", bnd.getString("sdp.requests.fieldFormRules.actions.hide_action"));
                actionTypeMap.put("mandate_action", bnd.getString("sdp.requests.fieldFormRules.actions.mandate_action"));
                actionTypeMap.put("non_mandate_action", bnd.getString("sdp.requests.fieldFormRules.actions.non_mandate_action"));
                actionTypeMap.put("execute_script_action", bnd.getString("sdp.requests.fieldFormRules.actions.execute_script_action"));

                while(actionTypesRow.hasNext()){
                    Row actionTypeRow =  (Row) actionTypesRow.next();
                    Long actionId = (Long) actionTypeRow.get("RULEACTIONTYPEID");
                    String actionType = (String) actionTypeRow.get("ACTIONNAME");

                    JSONObject actionObj = new JSONObject();
                    
                    actionObj.put("VALUE", actionId.toString());
                    // An ACTIONNAME missing from the map gives a null title, and org.json drops a
                    // key put with null, so that action has no TITLE.
                    actionObj.put("TITLE", actionTypeMap.get(actionType));
                    
                    // Only the script action takes a script editor. Every other action selects
                    // fields.
                    if(actionType.equals("execute_script_action")){
                        actionObj.put("TYPE", "script");
                    }
                    else{
                        actionObj.put("TYPE", "multiselect");
                    }

                    actionColumnData.put(actionObj);
                }
                JSONObject actionData = new JSONObject();

                JSONObject actionOperatorObj = new JSONObject();
                JSONObject actionCriteriaObj = new JSONObject();

                actionOperatorObj.put("isSelectable", false);

                actionCriteriaObj.put("isSelectable", false);

                JSONObject actionDataList = new JSONObject().put("dataList", actionColumnData);
                actionData.put("columnData", actionDataList);
                actionData.put("operator", actionOperatorObj);
                actionData.put("criteria", actionCriteriaObj);

                ruleDetailsJSON.put("actionData", actionData);

                Criteria templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0);
                if(module.equals("INCIDENT") || module.equals("SERVICE")){
                    Boolean showToRequester = (Boolean)DBUtilities.getInstance().getResultObject("RequestTemplate_List", templateCrit, "SHOWTOREQUESTER");
                    ruleDetailsJSON.put("showToRequester", showToRequester);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting rules creation details  for template Id ::{0} of module :: {1}", new Object[]{templateId, module});
            e.printStackTrace();
        }
        return ruleDetailsJSON;

    }

    public Map<String, String> getFieldMapForModule(String module){
    	Map<String, String> fieldMap = new HashMap<String, String>();
    	// Translates field names to the view ids used as keys in the rule JSON. Names not listed
    	// keep their own value. Other modules get an empty map.
    	if(module.equals("INCIDENT") || module.equals("SERVICE")){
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
    	}
    	return fieldMap;
    }

    /**
     * Maps field types and major types to client editor types. Types not listed, such as "select",
     * pass through unchanged.
     */
    public Map<String, String> getFieldTypeMap(){

        Map<String, String> fieldType = new HashMap<String, String>();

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
        
        fieldType.put("Single Line", "text");
        fieldType.put("Multi Line", "text");
        fieldType.put("Description", "text");
        fieldType.put("Subject", "text");
        fieldType.put("reason", "text");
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

        return fieldType;
    }

    public JSONObject getFieldJSON(String module, Long templateId, HttpServletRequest request)
    {
    	JSONObject resultFieldObject = new JSONObject();
    	JSONObject fieldObject = new JSONObject();
		JSONObject reversefieldObject =  new JSONObject();
		JSONObject catResJson = new JSONObject();
		JSONObject tasksJson = new JSONObject();
    	Map<String, String> fieldType = getFieldTypeMap();

    	Map<String, String> fieldMap = getFieldMapForModule(module);

        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);
            ArrayList fieldDetails = null;
            if(module.equals("INCIDENT") || module.equals("SERVICE")){

                if(module.equals("INCIDENT")){
                    // Only INCIDENT uses the request here. SERVICE passes null and also loads
                    // service resources, so RESOURCESOBJECT stays empty for INCIDENT.
                    fieldDetails =  WOTemplateUtil.getInstance().getWorkOrderFieldDetails(request, templateId, "Technician", null, "edit", null, false, false);
                }
                else{
                    fieldDetails =  ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(null, templateId, "Technician", null, "edit", null, false, false);
                    catResJson = ServiceCatalogUtil.getInstance().getServiceResources(new Long(templateId));
                }

                DataObject templateTaskDO = TemplateTaskUtils.getInstance().getTemplateTasks(templateId.toString());
                if (templateTaskDO.containsTable("TaskTemplateDetails")) {
                    Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
                    while (iter.hasNext()) {
                        Row taskRow = (Row) iter.next();
                        Long taskId = (Long) taskRow.get("TEMPLATEID");
                        String taskTitle = (String) taskRow.get("TITLE");
                        // Task titles are keyed by the TEMPLATEID of each task template row.
                        tasksJson.put(taskId.toString(), taskTitle);
                    }
                }

                JSONObject CSI = WorkOrderUtil.getInstance().getCSIModel();
                JSONObject subCategoryJSON = new JSONObject();
                JSONObject itemAllowedValues = new JSONObject();
                JSONObject SubCategoryJSONOld = new JSONObject();
                JSONObject ItemAllowedValuesOld = new JSONObject();
                Iterator<String> keys = CSI.keys();
                
                while (keys.hasNext()) {
                  //category loop
                    String categorykey = keys.next();
                 
                    // Each CSI entry is read as a two-element array: index 0 is the display name,
                    // index 1 the object of children keyed by id. Items use only index 0. If an id
                    // repeats under another parent, the last one read wins.
                    JSONArray category = CSI.getJSONArray(categorykey);
                    JSONObject serviceObject = category.getJSONObject(1);
                    String categoryVal = category.getString(0);
                    Iterator<String> servicekeys = serviceObject.keys();
                    while (servicekeys.hasNext()) {
                       //service loop
                        String servicekey = servicekeys.next();
                        JSONArray service = serviceObject.getJSONArray(servicekey);
                        String serviceVal = service.getString(0);
                        SubCategoryJSONOld.put(servicekey, serviceVal);
                        // Subcategory labels are qualified with their category and item labels
                        // with the whole chain, so identical names in different branches stay
                        // apart: item "Toner" under "Printer" under "Hardware" becomes
                        // "Toner>>Printer>>Hardware". The *Old maps keep the bare names.
                        serviceVal = serviceVal + ">>" + categoryVal;

                        subCategoryJSON.put(servicekey, serviceVal);
                        
                        JSONObject itemObject = service.getJSONObject(1);
                        Iterator<String> itemkeys = itemObject.keys();
                        
                        while(itemkeys.hasNext()){
                        	//item loop
                            String itemkey = itemkeys.next();
                            JSONArray item = itemObject.getJSONArray(itemkey);
                            String itemVal = item.getString(0);
                            ItemAllowedValuesOld.put(itemkey, itemVal);
                            itemVal = itemVal + ">>" + serviceVal;
                            itemAllowedValues.put(itemkey, itemVal);
                        }
                    }

                }

                Iterator fdIter = fieldDetails.iterator();
                while(fdIter.hasNext()){

                    JSONObject fieldJSON = new JSONObject();
                    JSONObject allowedValuesObj = new JSONObject();
                    JSONObject reversefieldJSON =  new JSONObject();
                    JSONObject reverseAllowedValues = new JSONObject();
                    FieldDetail fd = (FieldDetail) fdIter.next();
                    Boolean isUDF = fd.getIsUDF();
                    String title = (String)fd.getDisplayName();

                    String viewId = (String) fd.getName();
                    if (fieldMap.containsKey(viewId)) {
                        viewId = fieldMap.get(viewId);
                    }
                    
                    String fieldtype;
                    // User-defined fields use their raw type. System fields prefer the major type
                    // and fall back to the raw type when it is null.
                    if(isUDF){
                        fieldtype = fd.getType();
                    }
                    else{
                        fieldtype = fd.getMajorType();
                        if(fieldtype == null){
                        	fieldtype = fd.getType();
                        }
                    }
                    if(fieldType.containsKey(fieldtype)){
                        fieldtype = fieldType.get(fieldtype);
                    }
                    
                    // System field names are resource keys and are localised here. User-defined
                    // display names are used as they are.
                    if(!isUDF){
                        title = bnd.getString(title);
                    }
                    /**
                     * Done populating the required properties for each field
                     */
                    /**
                     * Populate all allowed values if there is any for that particular field
                     */
                    if(fd.getAllowedValues() != null && fd.getAllowedValues().size() > 0){
                        Iterator iter = fd.getAllowedValues().iterator();
                        while(iter.hasNext()){
                            String key,val;

                            // UDF allowed values are plain strings; the others are CommonListForm
                            if(isUDF){
                                key=val=iter.next().toString();
                            }
                            else{
                                CommonListForm f = (CommonListForm) iter.next();
                                key = f.getId();
                                val = f.getName();
                            }

                            allowedValuesObj.put(key, val);
                            // The reverse map goes from display name to id, so when two values
                            // share a name the later id wins.
                            reverseAllowedValues.put(val, key);
                        }
               
		                // GROUP and SITE are rebuilt from the name-to-id map and capped at 5
		                // entries. Names that repeat collapse to one id first. Which 5 are kept
		                // follows JSONObject key order, which is not the order of the source list.
		                if(viewId.equals("GROUP") || viewId.equals("SITE")){
		                    allowedValuesObj = new JSONObject();
		                    Iterator<String> allowedKeys = reverseAllowedValues.keys();
					        for(int i=0;allowedKeys.hasNext() && i<5 ;i++)
					        {
						        String value = allowedKeys.next();
						        allowedValuesObj.put(reverseAllowedValues.getString(value),value);
					        }
		                }	
		            }
                    // SUBCATEGORY and ITEM replace the field's own allowed values with the
                    // CSI-derived qualified maps. ALLOWEDVALUESOLD carries the unqualified names.
                    // These two fields, plus GROUP and TECHNICIAN, get no reverse AllowedValues.
                    if(viewId.equals("SUBCATEGORY")){
                        allowedValuesObj = subCategoryJSON;
                        fieldJSON.put("ALLOWEDVALUESOLD", SubCategoryJSONOld);
                    }
                    else if(viewId.equals("ITEM")){
                        allowedValuesObj = itemAllowedValues;
                        fieldJSON.put("ALLOWEDVALUESOLD", ItemAllowedValuesOld);
                    }
                    else if(!viewId.equals("GROUP") && !viewId.equals("TECHNICIAN")){
                        reversefieldJSON.put("AllowedValues",reverseAllowedValues);
                    }
                    


                    reversefieldJSON.put("TITLE", title);
                    reversefieldJSON.put("TYPE",fieldtype);

                    fieldJSON.put("AllowedValues",allowedValuesObj);

                    ArrayList fieldsList = new ArrayList();
                    fieldsList.add("REQUESTERDETAILS");
                    fieldsList.add("ATTACHMENT");
                    fieldsList.add("APPROVERS");
                    fieldsList.add("EDITORID");
                    fieldsList.add("EMAILCC");
                    fieldsList.add("COMPLETEDDATE");
                    fieldsList.add("RESOLVEDDATE");
                    fieldsList.add("RESPONDEDDATE");
                    fieldsList.add("FR_DUETIME");
                    Collections.sort(fieldsList);
                    // Fields at position -1 and those in the list are left out of both FIELDOBJECT
                    // and REVFIELDOBJECT. EMAILCC is dropped here even though it is mapped above.
                    if(fd.getPosition() != -1 && !fieldsList.contains(viewId)){

                        ArrayList systemFields = new ArrayList();
                        systemFields.add("STATUS");
                        systemFields.add("GROUP");
                        systemFields.add("SITE");
                        // A "0" option for "not specified" is added to select-like fields other
                        // than STATUS, GROUP and SITE.
                        if((fieldtype.equals("select") || fieldtype.equals("multiselect")) && !systemFields.contains(viewId)){

                            // This entry still reaches the output, because fieldJSON holds the
                            // same object that was put under AllowedValues earlier. For
                            // SUBCATEGORY and ITEM it is added to the shared CSI-derived map.
                            allowedValuesObj.put("0", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified"));
                        }

                        fieldJSON.put("TITLE", title);
                        fieldJSON.put("IsUDF", isUDF);
                        fieldJSON.put("TYPE", fieldtype);
                        fieldObject.put(viewId, fieldJSON);
                        reversefieldObject.put(viewId, reversefieldJSON);
                    }
                }
                // The four result keys are set only after every field has been processed. Any
                // exception earlier returns an empty object rather than a partial one.
                resultFieldObject.put("FIELDOBJECT", fieldObject);
                resultFieldObject.put("REVFIELDOBJECT", reversefieldObject);
                resultFieldObject.put("RESOURCESOBJECT", catResJson);
                resultFieldObject.put("TASKSOBJECT", tasksJson);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting fields JSON  for template Id ::{0} of module :: {1}", new Object[]{templateId, module});
            e.printStackTrace();
        }
        return resultFieldObject;
    }

    public JSONArray getAllTemplatesOfModule(String module, String templateid) {
    	JSONArray templates = new JSONArray();
    	try{
    		if(module.equals("SERVICE") || module.equals("INCIDENT")){
    			
    			boolean isCatalog = false;
    			
    			if(module.equals("SERVICE")){
    				isCatalog = true;
    			}
    			
    			// SERVICE lists catalog templates and INCIDENT lists the others. One query feeds
    			// both branches.
    			Criteria templateCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), isCatalog, 0);
                DataObject requestTemplateListDO = DBUtilities.getInstance().getRows("RequestTemplate_List", templateCriteria);
                
                Iterator ruleFieldTemplates=requestTemplateListDO.getRows("RequestTemplate_List");
                // A templateid that is not a number throws before any group is added, so the
                // result is an empty array.
                Long tempId= Long.parseLong(templateid);
                
				if(isCatalog)
				{
					DataObject dob = ServiceCatalogUtil.getInstance().getActiveServicesDO();
		            Iterator rowIter = dob.getRows("ServiceDefinition");
		            
		            while(rowIter.hasNext()){
		                Row serviceRow = (Row) rowIter.next();
		                Long serviceId = (Long) serviceRow.get("SERVICEID");
	    				String serviceName = (String) serviceRow.get("NAME");
	    				JSONArray serviceTemplates = new JSONArray();
	    				Criteria serviceCategoryCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceId, 0);
	    				// Rows are filtered in memory from the DataObject already fetched, with
	    				// one pass per active service. Templates whose parent service is not
	    				// active are never listed.
	    				Iterator templateRowItr = requestTemplateListDO.getRows("RequestTemplate_List", serviceCategoryCrit);
	    				while(templateRowItr.hasNext()) {
	    					Row templateRow = (Row) templateRowItr.next();
	    					Long templateId = (Long) templateRow.get("TEMPLATEID");
	        				String templateName = (String) templateRow.get("TEMPLATENAME");
	        				// The template being edited and template id 5 are always left out of
	        				// the choices.
	        				if(!templateId.equals(tempId) && !templateId.equals(Long.valueOf(5))){
	            				serviceTemplates.put(new JSONObject().put("VALUE", templateId).put("TITLE", templateName));
	            			}
	        			}
	    				JSONObject serviceCategory = new JSONObject();
	    				serviceCategory.put("CATEGORY", serviceName);
	    				serviceCategory.put("TEMPLATES", serviceTemplates);
	    				// A service is listed even when it has no eligible templates. Its
	    				// TEMPLATES array is then empty.
	    				templates.put(serviceCategory);
		            }
				}
				else
				{
					JSONArray incidentTemplates = new JSONArray();

					while(ruleFieldTemplates.hasNext()){
						Row templateRow = (Row) ruleFieldTemplates.next();
						Long templateId = (Long) templateRow.get("TEMPLATEID");
						String templateName = (String) templateRow.get("TEMPLATENAME");
						if(!templateId.equals(tempId) && !templateId.equals(Long.valueOf(5))){
							incidentTemplates.put(new JSONObject().put("VALUE", templateId).put("TITLE", templateName));
						}
					}
					
					JSONObject templatesCategory = new JSONObject();
					// All non-catalog templates go into one group with this fixed label.
					templatesCategory.put("CATEGORY", "Incident Templates");
					templatesCategory.put("TEMPLATES", incidentTemplates);
					templates.put(templatesCategory);
				}
				
    		}
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting templates list  for  module :: ", module);
            e.printStackTrace();
        }
        return templates;
    }

}
