package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WOTemplateUtil {

    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

	/**
	 * Getting the TemplateID for the WorkOrder of given WOID.
	 * 
	 * @param woID
	 * @return
	 */
	public Long getTemplateForWorkOrder(String woID) {
		try {
			Long templateID = null;
			if (woID == null || woID.equals("")) {
				return null;
			}
			// A non-numeric woID throws NumberFormatException here. It is caught below, and the
			// method returns null just as for an empty ID or unknown work order.
			Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), Long.valueOf(Long.parseLong(woID)), 0);

			DataObject woDO = DataAccessUtil.getInstance().get("WorkOrder", woCrit);
			if (woDO.isEmpty()) {
				return null;
			}
			Row woRow = woDO.getRow("WorkOrder");
			templateID = (Long) woRow.get("TEMPLATEID");
			return templateID;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while fetching templateid for WorkorderID: " + woID + " is", ex);
		}
		return null;
	}

	/**
	 * Getting the Form Customizer Data for given Template Name.
	 * 
	 * @param templateName
	 * @return
	 * @throws Exception
	 */
	public DataObject getCustomizerDataForTemplate(String templateName) throws Exception {
		// The form name is "WorkOrder_" plus the template name. A null name gives
		// "WorkOrder_null".
		Criteria fccr = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), new String(
				"WorkOrder_" + templateName), 0);

		logger.log(Level.FINE, "crit {0}", fccr);
		DataObject fcDO = DataAccessUtil.getInstance().get("Form_Customizer", fccr);
		return fcDO;
	}

	/**
	 * Checks whether the "Software Install" action is configured for the template.
	 * 
	 * @param templateId
	 * @return
	 * @throws Exception
	 */
	public boolean isSwInstallEnabled(Long templateId) throws Exception {
		boolean isEnabled = false;

		ArrayList tableNames = new ArrayList();
		tableNames.add("TemplateActions");
		// Both action checks share the TEMPLATE_ACTIONS key. The whole TemplateActions table is
		// loaded once and filtered in memory, and it is registered against that table name so the
		// cache is tied to it.
		DataObject daob = (DataObject) CacheUtil.getFromCache("TEMPLATE_ACTIONS");
		if (daob == null) {
			SelectQuery sql = new SelectQueryImpl(new Table("TemplateActions"));
			sql.addSelectColumn(Column.getColumn("TemplateActions", "*"));
			daob = DataAccessUtil.getInstance().get(sql);
			CacheUtil.addToCache("TEMPLATE_ACTIONS", daob, tableNames);
		}

		Criteria installCrit = new Criteria(Column.getColumn("TemplateActions", "TEMPLATEID"), templateId, 0);
		installCrit = installCrit.and(new Criteria(Column.getColumn("TemplateActions", "ACTIONNAME"),
				"Software Install", 0));
		Row installRow = daob.getRow("TemplateActions", installCrit);
		if (installRow != null) {
			isEnabled = true;
		}
		return isEnabled;
	}

	/**
	 * Checks whether the "Run Script" action is configured for the template.
	 * 
	 * @param templateId
	 * @return
	 * @throws Exception
	 */
	public boolean isRunScriptEnabled(Long templateId) throws Exception {
		boolean isEnabled = false;

		ArrayList tableNames = new ArrayList();
		tableNames.add("TemplateActions");
		// Shares the TEMPLATE_ACTIONS cache entry with isSwInstallEnabled, so both must load the
		// same full-table query.
		DataObject daob = (DataObject) CacheUtil.getFromCache("TEMPLATE_ACTIONS");
		if (daob == null) {
			SelectQuery sql = new SelectQueryImpl(new Table("TemplateActions"));
			sql.addSelectColumn(Column.getColumn("TemplateActions", "*"));
			daob = DataAccessUtil.getInstance().get(sql);
			CacheUtil.addToCache("TEMPLATE_ACTIONS", daob, tableNames);
		}

		Criteria installCrit = new Criteria(Column.getColumn("TemplateActions", "TEMPLATEID"), templateId, 0);
		installCrit = installCrit.and(new Criteria(Column.getColumn("TemplateActions", "ACTIONNAME"), "Run Script", 0));
		Row installRow = daob.getRow("TemplateActions", installCrit);
		if (installRow != null) {
			isEnabled = true;
		}
		return isEnabled;
	}

	/**
	 * Method to get Parent Service of a Template
	 * 
	 * @param templateNameOrID
	 *            Template Name or Template ID
	 * @return serviceID
	 * @exception Exception
	 */

	public Long getParentService(Object templateNameOrID) throws Exception {
		// A numeric string is taken as a TEMPLATEID and anything else as a TEMPLATENAME, so a
		// template whose name is made only of digits is looked up by ID instead.
		if (templateNameOrID == null || "".equals(templateNameOrID.toString())) {
			throw new Exception("Invalid template ID or Name - " + templateNameOrID);
		}
		Long serviceID = null;
		String templateName = null;
		Long templateID = null;
		Criteria templateCrit = null;
		try {
			templateID = new Long(Long.parseLong(templateNameOrID.toString()));
			templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateID, 0);
		} catch (NumberFormatException nfe) {
			templateName = templateNameOrID.toString();
			templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), templateName, 0);
		}

		// The cache holds the listed columns for every template and is filtered in memory below. A
		// column read from the row must also be in this select list, or it is absent for every
		// caller of this cache key.
		Object cacheObj = SDCacheUtil.getFromCache("ALL_TEMPLATES_DO_FOR_PARENT_SERVICE");
		DataObject stdo = null;
		if (cacheObj != null) {
			stdo = (DataObject) cacheObj;
		} else {
			SelectQuery sqlimpl = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
			sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
			sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"));
			sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"));
			sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"));
			stdo = getTemplatesDOForParentService(sqlimpl);

			ArrayList tNames = new ArrayList(2);
			tNames.add("RequestTemplate_List");
			SDCacheUtil.addToCache("ALL_TEMPLATES_DO_FOR_PARENT_SERVICE", stdo, tNames);
		}

		// The table is absent only when no template row came back at all. A known table with no
		// matching template is not caught here.
		if (stdo.containsTable("RequestTemplate_List")) // serviceid may be
														// null only if it is
														// not a catalog
														// template
		{
			Row r = stdo.getRow("RequestTemplate_List", templateCrit);
			serviceID = (Long) r.get("PARENT_SERVICE");
			String serviceName = (String) r.get("TEMPLATENAME");
			Boolean isCatalogTemplate = (Boolean) r.get("IS_CATALOG_TEMPLATE");
			// Catalog templates must have a parent service. Non-catalog templates may return a
			// null service ID.
			if (isCatalogTemplate && serviceID == null) {
				throw new Exception("No Parent service for this template  " + serviceName + ":" + templateID);
			}
			return serviceID;
		} else {
			throw new Exception("No Template Entry found for this ID/Name: " + templateNameOrID);
		}
	}

	/**
	 * This is protected so a subclass can supply the template rows from another source.
	 */
	protected DataObject getTemplatesDOForParentService(SelectQuery sql) throws Exception {
		return DataAccessUtil.getInstance().get(sql);
	}

	/**
	 * Utility method to check a particular field name that is present in
	 * ArrayList of FieldDetail objects
	 * 
	 * @param fieldList
	 *            arrayList of FieldDetail objects
	 * @param fieldToCheck
	 *            field name to be searched
	 * @return true if present else false
	 */
	public boolean isFieldPresent(List<FieldDetail> fieldList, String fieldToCheck) {
		FieldDetail fd = getFieldDetailObject(fieldList, fieldToCheck);
		return (fd != null);
	}

	/**
	 * Utility method to get the position of a particular field name if it is
	 * present in ArrayList of FieldDetail objects
	 * 
	 * @param fieldList
	 *            arrayList of FieldDetail objects
	 * @param fieldToCheck
	 *            field name to be searched
	 * @return value of position
	 */
	public int getFieldPosition(List<FieldDetail> fieldList, String fieldToCheck) {
		FieldDetail fd = getFieldDetailObject(fieldList, fieldToCheck);
		if (fd != null) {
			return fd.getPosition();
		}
		// -1 means the field is absent. addSiteAtEnd also treats a position of -1 as a field with
		// no position.
		return -1;
	}

	/**
	 * Utility method to get the value of a field
	 * 
	 * @param fieldList
	 *            arrayList of FieldDetail objects
	 * @param fieldName
	 *            field name to be searched
	 * @return value if present else null
	 */
	public String getFieldValue(List<FieldDetail> fieldList, String fieldName) {
		FieldDetail fd = getFieldDetailObject(fieldList, fieldName);
		if (fd != null) {
			return (String) fd.getValue();
		}
		return null;
	}

	/**
	 * Utility method to retrieve the FieldDetail object by passing in the
	 * fieldName
	 * 
	 * @param fieldList
	 *            arrayList of FieldDetail objects
	 * @param fieldToCheck
	 *            field name to be searched
	 * @return FieldDetail object if present else null
	 */
	protected FieldDetail getFieldDetailObject(List<FieldDetail> fieldList, String fieldToCheck) {
		// This is a linear scan where the first match wins on duplicate names. A null fieldToCheck
		// or fieldList throws NullPointerException.
		Iterator<FieldDetail> fIter = fieldList.iterator();
		while (fIter.hasNext()) {
			FieldDetail fd = fIter.next();
			if (fieldToCheck.equals(fd.getName())) {
				return fd;
			}
		}
		return null;
	}

	/**
	 * Utility method to add the site field at the last position, or to move
	 * it to the last position if it is present without a position
	 * 
	 * @param fields
	 */
	@SuppressWarnings("unchecked")
	protected void addSiteAtEnd(ArrayList fields) {
		FieldDetail siteField = null;
		boolean sitePresent = isFieldPresent(fields, "SITEID");

		if (sitePresent) {
			siteField = getFieldDetailObject(fields, "SITEID");
			int sitePos = siteField.getPosition();
			logger.log(Level.FINE, "addSiteAtEnd : sitePresent : " + sitePresent + " position : " + sitePos);
			// A site field that already has a position is left where it is.
			if (sitePos != -1) {
				logger.log(Level.FINE, "addSiteAtEnd : returning from addSiteAtEnd");
				return;
			}
			logger.log(Level.INFO, "addSiteAtEnd : setting site position to last");
			// Example: if the highest position is 7, the site field gets 8.
			siteField.setPosition(getMaxPosition(fields).intValue() + 1);
		} else {
			logger.log(Level.FINE, "addSiteAtEnd : adding site to the list");
			siteField = new FieldDetail("SITEID", "sdp.requests.common.site", "siteid");
			siteField.setColspan(1);
			siteField.setFormName("siteID");
			ArrayList allowedValues = new ArrayList();
			try {
				Long loggedUser = HdServiceDeskUtil.getInstance().getUserId();
				allowedValues = HdServiceDeskUtil.getAsArrayListWithDefault(HdServiceDeskUtil.getInstance()
						.getUserSites(loggedUser), Long.valueOf(0L));
			} catch (Exception exp) {
				logger.log(Level.WARNING, "No logged user found. Probably Non-login usage. " + exp.getCause());
			}
			siteField.setAllowedValues(allowedValues);

			Integer maxPos = getMaxPosition(fields);
			// The boxed maxPos is reassigned, so the log below reports the new position.
			siteField.setPosition((maxPos += (1)));
			fields.add(siteField);
			logger.log(Level.INFO, "addSiteAtEnd : added site field at position " + maxPos);
		}
	}

	/**
	 * Hook for removing create-only fields; returns the list unchanged here
	 * 
	 * @param fields
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected ArrayList removeCreateOnlyFields(ArrayList fields) {
		// Subclasses override this. Here the same list is returned unmodified.
		return fields;
	}

	/**
	 * Only SITEID, TECHNICIANID and GROUPID get allowed values. Other fields and a null argument
	 * are left unchanged.
	 */
	private void addSGTAllowedValuesForFeildDetails(FieldDetail fd) throws Exception {
		if (fd == null) {
			return;
		}

		String fieldName = fd.getName();
		if ("SITEID".equals(fieldName)) {
			Map sites = HdServiceDeskUtil.getInstance().getAllSite();
			fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(sites));
		} else if ("TECHNICIANID".equals(fieldName)) {
			TreeMap techHash = HdServiceDeskUtil.getInstance().getAllTechnicianAsTree();
			fd.setAllowedValues(HdServiceDeskUtil.getAsArrayListTM(techHash));
		} else if ("GROUPID".equals(fieldName)) {
			Map groupHash = QueueUtil.getInstance().getAllQueues();
			fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(groupHash));
		}
	}
	
	public Boolean isTemplateDeleted(Long templateId) throws Exception
	{
		// A missing template row or a null ISDELETED both report false.
		Boolean isDeleted=false; 
		SelectQuery sqlimpl = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
		sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
		sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "ISDELETED"));
		sqlimpl.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0));
		DataObject stdo = DataAccessUtil.getInstance().get(sqlimpl);
		if ((stdo != null) && stdo.containsTable("RequestTemplate_List")) {
			isDeleted = (Boolean) stdo.getFirstValue("RequestTemplate_List", "ISDELETED");
			isDeleted = (isDeleted == null) ? false : isDeleted;
		}
		return isDeleted;
	}

	public void populateFieldFormRuleSystemLog(String module, Long templateId, String message, int type, int action, String cause, String ruleName) {
		try {
			JSONObject templateDetails = getSubModuleDetails(module, templateId);
			String moduleName = templateDetails.getString("module");
			String templateName = templateDetails.getString("templateName");
			String templateComment = templateDetails.getString("templateComment");
			// Example: template "A" with comment "B" gives the line Template Name: "A", then the
			// line Comment: "B". Rule and result lines follow only when they are non-null.
			String msg = "Template Name: " + "\"" + templateName + "\"" + "\n" + "Comment: \"" + templateComment + "\"" + "\n";
			if (ruleName != null) {
				msg += "Rule Name: \"" + ruleName + "\"" + "\n";
			}
			if (message != null) {
				msg += "Result: " + message + " \n";
			}
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, msg, cause, type, action);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in adding system error log of Field & Form Rules for template Id ::{0} of module :: {1}", new Object[] { templateId, module });
			e.printStackTrace();
		}
	}
	
	/**
	 * Any exception during the check returns false, so a lookup failure reports no duplicate.
	 */
	public boolean IsRuleExistWithSameName(Long templateId, String module, String ruleName, Long eventType, String ruleId){
		try{   
			ruleName = ruleName.trim();
			// The name is trimmed and cut to at most 250 characters before matching. A
			// 300-character name is compared by its first 250 characters only.
			int maxLength = ruleName.length() < 250 ? ruleName.length() : 250;
			ruleName = ruleName.substring(0, maxLength);
		    Criteria findRuleCrit = new Criteria(Column.getColumn("RuleData", "TEMPLATEID"), new Long(templateId),0)
		    .and(new Criteria( Column.getColumn("RuleData","MODULE"),module,0))
		    .and(new Criteria( Column.getColumn("RuleData","RULENAME"),ruleName,0));
		    // Both lookups use the same criteria, so RULENAME and RULEID come from the same rule
		    // row.
		    String rulename = (String)DBUtilities.getInstance().getResultObject("RuleData", findRuleCrit, "RULENAME");
		    Long ruleid = (Long)DBUtilities.getInstance().getResultObject("RuleData", findRuleCrit, "RULEID");
		    // a rule found with the same name is the rule being edited itself
		    if(rulename == null || ((ruleId != null) && ruleId.equals(ruleid.toString()))){
		    	return false;
		    }    
		    else
		    {
		    	return true;
		    }
		    } catch (Exception e) {
		    	logger.log(Level.INFO, "Exception in checking if rule with a given name already exist for given template");
		    	e.printStackTrace();
		    	return false;
			}
		
	}
	
	public String CopyAllRulesToTemplates(Long originalTemplateId, Long newTemplateId, String module){
		String result = "";
		try
		{   
			JSONArray rulesArray = new JSONArray();
			// Rules from every event key are merged into one array, so the event grouping is not
			// passed to the copy.
			JSONObject rulesObject = getRulesObject(module,originalTemplateId.toString(),"copy_rule");
			Iterator<String> eventRulesItr = rulesObject.keys(); 
			while(eventRulesItr.hasNext()){
				String event = eventRulesItr.next(); 
				JSONArray eventRulesArray = rulesObject.getJSONArray(event);
				for(int i=0;i<eventRulesArray.length();i++){
					rulesArray.put(eventRulesArray.get(i));
				}
			}
			result = copySelectedRulesToTemplate(rulesArray,originalTemplateId, newTemplateId,module);
		}
		 catch (Exception  e) {
		    	logger.log(Level.INFO, "Error in copying all rules from template Id ::{0} to template Id ::{1} of module {2}",new Object[]{originalTemplateId,newTemplateId,module});
		    	e.printStackTrace();
		}
		return result; 
	}
	
	public String CopyRulesArrayToTemplates(Long originalTemplateId,String[] templateIds,String module, String eventType,String[] ruleIds){
		String result = "";
		try
		{
			JSONObject rulesObject = getRulesObject(module,originalTemplateId.toString(), "copy_rule");
			// Only rules of the given event type are considered. Requested IDs that belong to
			// another event are silently skipped.
			JSONArray rules = rulesObject.getJSONArray(eventType);	
			JSONArray rulesToCopy = new JSONArray();
			Set<String> ruleIdsSet = new HashSet<>();
			for (int i = 0; i < ruleIds.length; i++) {
				ruleIdsSet.add(ruleIds[i]);
			}
	
			  for(int i =0;i<rules.length();i++){
				    JSONObject ruleObj = rules.getJSONObject(i); 
				    String ruleId = ruleObj.getString("RULEID");
				    if(ruleIdsSet.contains(ruleId)){
					   rulesToCopy.put(ruleObj);
				    }
			  }
			  
			// Output accumulates per target template. If one ID fails to parse or copy, the
			// templates after it are skipped, but the text built so far is still returned.
			for(int i=0;i<templateIds.length;i++){
				JSONObject templateDetails = getSubModuleDetails(module, new Long(templateIds[i]));
				String templateName = templateDetails.getString("templateName");
				// The result is HTML, so the template name is encoded before it is embedded.
				result += "<b>"+XSSEncoder.getInstance().encodeHTML(templateName)+"</b><br>";
				result += copySelectedRulesToTemplate(rulesToCopy,originalTemplateId,new Long(templateIds[i]),module);
			}
		}
		catch (Exception  e) {
	    	logger.log(Level.INFO, "Exception in copying selected rules Ids ::{0} from template Id ::{1} to templates Ids::{2} of module ::{3}",new Object[]{ruleIds.toString(),originalTemplateId,templateIds.toString(),module});
	    	e.printStackTrace();
		}
		return result; 
	}
	
	/**
	 * Example: key "12", CATEGORY "Hardware", TITLE "Laptop", ResourceID "5" gives
	 * {"12":"Hardware>>Laptop","5":"Hardware"}. Keys and ResourceIDs share one JSON object, so
	 * equal values overwrite each other.
	 */
	public JSONObject getOldResourceFields(Long templateId) throws Exception{
		JSONObject fields = new JSONObject();
		JSONObject resourceObject = getTemplateResourcesJSON(templateId);
		Iterator resourceItr = resourceObject.keys();
		while (resourceItr.hasNext()) {
			String key = (String) resourceItr.next();
			String title = resourceObject.getJSONObject(key).getString("CATEGORY") +">>"+resourceObject.getJSONObject(key).getString("TITLE"); 
			String ResourceID = resourceObject.getJSONObject(key).getString("ResourceID"); 
			fields.put(key, title);
			fields.put(ResourceID, resourceObject.getJSONObject(key).getString("CATEGORY"));
		}
		return fields;
	}
	
	/**
	 * This is the inverse of getOldResourceFields. The same resource gives
	 * {"Hardware":"5","Hardware>>Laptop":"12"}. Several resources in one category keep only the
	 * last ResourceID seen.
	 */
	public JSONObject getNewResourceFields(Long templateId) throws Exception{
		JSONObject fields = new JSONObject();
		JSONObject resourceObject = getTemplateResourcesJSON(templateId);
		Iterator resourceItr = resourceObject.keys();
		while (resourceItr.hasNext()) {
			String key = (String) resourceItr.next();
			String title = resourceObject.getJSONObject(key).getString("CATEGORY") +">>"+resourceObject.getJSONObject(key).getString("TITLE"); 
			String ResourceID = resourceObject.getJSONObject(key).getString("ResourceID");
			fields.put(resourceObject.getJSONObject(key).getString("CATEGORY"),ResourceID);
			fields.put(title, key);
		}
		return fields;
	}
	
	public void copyTaskResource(String actionfieldName,DataObject fieldFormDO,DataObject dobj, DataObject newRulesDO,String listener,JSONObject fieldDetails,Row newRuleActionMapRow) {
		try {
			Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), actionfieldName,
					0);
			// The field row is searched in fieldFormDO, then dobj, then newRulesDO. A new
			// RuleFormField row is added to dobj only when none of them has it.
			Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
			if (fieldFormRow == null) {
				fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);
			if (fieldFormRow == null) {
				fieldFormRow = newRulesDO.getRow("RuleFormField", fieldTypeCriteria);
				if (fieldFormRow == null) {
				fieldFormRow = new Row("RuleFormField");
				fieldFormRow.set("FIELDNAME", actionfieldName);
				fieldFormRow.set("LISTENER", listener);
				dobj.addRow(fieldFormRow);
				}
			}	
			}
			Row newRuleActionFieldsRow = new Row("RuleActionFieldsMap");
			newRuleActionFieldsRow.set("RULEACTIONID", newRuleActionMapRow.get("RULEACTIONID"));
			newRuleActionFieldsRow.set("FIELDID", fieldFormRow.get("FIELDID"));
			// FIELDVALUE is left unset when the details carry no VALUES key.
			if(fieldDetails.has("VALUES"))
				newRuleActionFieldsRow.set("FIELDVALUE", fieldDetails.getString("VALUES"));
		
			dobj.addRow(newRuleActionFieldsRow);
		} catch (Exception e) {
			// Exceptions are only printed. A RuleFormField row already added to dobj stays there
			// even if the map row is not added.
			e.printStackTrace();
		}
	}
}
