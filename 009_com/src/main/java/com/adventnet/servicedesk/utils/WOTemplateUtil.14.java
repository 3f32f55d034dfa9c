package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class WOTemplateUtil {
    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());
    private static WorkOrderUtil woUtil = null;

    /**
     * Replaces the module code with its display label. An unrecognised module returns that code
     * with an empty name and comment. If anything fails, including a template row not being found,
     * the result is an empty object.
     */
    public JSONObject getSubModuleDetails(String module, Long templateId) {
		JSONObject templateDetails = new JSONObject();
		try {
			String templateName = "";
			String templateComment = "";
			if (module.equals("INCIDENT")) {
				module = "Request Template";
				Criteria moduleCriteria = (new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId,0)).and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), false,0));
				Row templateRow = DBUtilities.getInstance().getTheFirstRow("RequestTemplate_List", moduleCriteria);
				templateName = (String) templateRow.get("TEMPLATENAME");
				templateComment = (String) templateRow.get("COMMENTS");
			} else if (module.equals("SERVICE")) {
				module = "Service Template";
				Criteria moduleCriteria = (new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0)).and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), true, 0));
				Row templateRow = DBUtilities.getInstance().getTheFirstRow("RequestTemplate_List", moduleCriteria);
				templateName = (String) templateRow.get("TEMPLATENAME");
				templateComment = (String) templateRow.get("COMMENTS");
	
			} else if (module.equals("CHANGE")) {
				module = "Change Template";
				Criteria moduleCriteria = new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), templateId, 0);
				DataObject changeTpltDO = CMQueryUtil.getInstance().getChTpltDO();
				templateName = (String) changeTpltDO.getValue("ChangeTemplate", "NAME", moduleCriteria);
				templateComment = (String) changeTpltDO.getValue("ChangeTemplate", "COMMENTS", moduleCriteria);
			}
			templateDetails.put("module", module);
			templateDetails.put("templateName", templateName);
			templateDetails.put("templateComment", templateComment);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getting sub module details  for template Id ::{0} of module :: {1}", new Object[] { templateId, module });
			e.printStackTrace();
		}
		return templateDetails;
	}

	/**
	 * Splits fields into two columns. Even positions go to the first column with tab indexes 1, 3,
	 * 5 and so on. Odd positions go to the second column with 2, 4, 6 and so on. The result lists
	 * the first column, then the second. For example, positions 0, 1 and 2 get tab indexes 1, 2
	 * and 3 and come back ordered 0, 2, 1.
	 */
	public ArrayList<FieldDetail> transformFieldsArray(ArrayList<FieldDetail> fields) {
		ArrayList<FieldDetail> newFdList = new ArrayList<>();
		ArrayList<FieldDetail> evenArray = new ArrayList<>();
		int fieldsCnt = fields.size();
		Integer oddIndex = 1;
		Integer evenIndex = 2;
		Integer currentPosition = 0;
		for (int cnt = 0; cnt < fieldsCnt; cnt++) {
			FieldDetail fd = fields.get(cnt);
			try {
				String name = fd.getName();
				// CIID is kept only while the Assets module is enabled. Fields at position -1 are
				// dropped.
				if (!"CIID".equals(name) || ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
					Integer pos = fd.getPosition();
					if (pos != -1) {
						if (pos % 2 == 0) {
							newFdList.add(fd);
							fd.setTabIndex(oddIndex);
							oddIndex = oddIndex + 2;
						} else {
							evenArray.add(fd);
							fd.setTabIndex(evenIndex);
							evenIndex = evenIndex + 2;
						}
						// Records the position after the last good one, so a failing field that
						// follows gets the next slot.
						currentPosition = pos + 1;
					}
				}
			} catch (Exception e) {
				// On failure the field is placed at currentPosition, and its column is chosen by
				// its index in the input list rather than by its position.
				fd.setPosition(currentPosition);
				if (cnt % 2 == 0) {
					newFdList.add(fd);
					fd.setTabIndex(oddIndex);
					oddIndex = oddIndex + 2;
				} else {
					evenArray.add(fd);
					fd.setTabIndex(evenIndex);
					evenIndex = evenIndex + 2;
				}
				currentPosition = currentPosition + 1;
			}
		}

		if (!evenArray.isEmpty()) {
			Iterator<FieldDetail> evenItr = evenArray.iterator();
			while (evenItr.hasNext()) {
				newFdList.add(evenItr.next());
			}
		}
		return newFdList;

	}

	public boolean checkIncidentUDFNameAvailability(String udfName, Boolean isCommon, Boolean isAdd) throws Exception {
		if (checkIncidentUDFNameMatches(udfName, "WorkOrder_Fields", false, isAdd)) {
			return false;
		}
		if (checkIncidentUDFNameMatches(udfName, "WorkOrder_Multi_Fields", false, isAdd)) {
			return false;
		}
		// Common fields must also be unique among service catalog field names.
		if(isCommon) {
			return ServiceCatalogUtil.getInstance().checkUDFNameAvalability(udfName, "0", true);
		}
		return true;
	}

	public boolean checkIncidentUDFNameMatches(String udfName, String tableName, Boolean isCommon, Boolean isAdd) throws Exception {
		Criteria namePresent = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), udfName, 0, Boolean.FALSE);
		if (isCommon) {
			namePresent = namePresent.and(new Criteria(Column.getColumn("ColumnAliases","IS_COMMON"), true, 0));
		}
		DataObject udfDO = HdServiceDeskUtil.getInstance().getUDFDO(tableName);
		Row udfRow = udfDO.getRow("ColumnAliases", namePresent);
		logger.log(Level.FINE, "ColumnAliases udfRow " +udfRow);
		// When adding, any existing alias that matches the name case-insensitively means it is
		// taken. When editing, the field's own alias is one match, so only more than one match
		// means it is taken.
		if(isAdd) {
			if(udfRow != null && udfRow.get("ALIASNAME").toString().equalsIgnoreCase(udfName)) {
				return true;
			}
		}else {
			int size = 0;
		    Iterator udfRowIterator = udfDO.getRows("ColumnAliases", namePresent);
		    while (udfRowIterator.hasNext()) {
		    size++;
		    udfRowIterator.next();
		    }
		    if(size > 1) {
		    	return true;
		    }
		}
		return false;
	}

    public void deleteFromTemplateGroupMapping(String queueName) {
		try {
			DataObject queuesDO = QueueUtil.getInstance().getAllQueuesDO(Long.valueOf(-1L));
			Criteria queueNameCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), queueName, 0);
			Iterator queuesIterator = queuesDO.getRows("QueueDefinition", queueNameCrit);
			// Mappings are removed only when no queue with this name remains.
			if (!queuesIterator.hasNext()) {
				Criteria tempGrpMappingCrit = new Criteria(Column.getColumn("TemplateToGroupMapping", "QUEUENAME"), queueName,0);
				DataObject tempGrpMapDO = DataAccessUtil.getInstance().get("TemplateToGroupMapping", tempGrpMappingCrit);
				if(tempGrpMapDO != null) {
					Iterator tempGrpMapRows = tempGrpMapDO.getRows("TemplateToGroupMapping");
					// Template IDs are collected before the delete so that updateHasGroupColumn
					// can recheck them afterwards. Running that check before the delete would
					// still find these mappings.
					ArrayList templateIds = new ArrayList();
					while(tempGrpMapRows.hasNext()) {
						Row tempGrpMapRow = (Row) tempGrpMapRows.next();
						templateIds.add(tempGrpMapRow.get("TEMPLATEID"));
					}
					Criteria deleteCriteria = new Criteria(Column.getColumn("TemplateToGroupMapping", "QUEUENAME"), queueName,0);
					ResourcesUtil.getInstance().delete(deleteCriteria);
					updateHasGroupColumn(templateIds);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public JSONObject getRoleList() {
		JSONObject rolesList = new JSONObject();
		try {
			// Get all roles
			SelectQuery sqImpl = AdminSelectQueryUtil.getInstance().getRoleSelectQuery();
			DataObject dObject = ResourcesUtil.getInstance().get(sqImpl);
			if (dObject.containsTable("AaaRole")) {
				Iterator it = dObject.getRows("AaaRole");
				while (it.hasNext()) {
					Row roleRow = (Row) it.next();
					String role_name = (String) roleRow.get("NAME");
					// Each role name maps to itself, so roles with the same name collapse into one
					// entry.
					rolesList.put(role_name, role_name);
				}
			}
		} catch (Exception e) {
		 e.printStackTrace();
	   }
		return rolesList;
	}

	/**
	 * Reads the whole mapping table once. Each given template that has no mapping left gets
	 * HAS_GROUP set to false. Templates that still map to another group are not changed.
	 */
	public  void updateHasGroupColumn(List templateIds) {
		try {
			if (templateIds != null) {
				ArrayList tempIds = new ArrayList();
				SelectQuery tempGrpMapSQL = new SelectQueryImpl(Table.getTable("TemplateToGroupMapping"));
				tempGrpMapSQL.addSelectColumn(Column.getColumn("TemplateToGroupMapping", "*"));
				DataObject tempGrpMapDO = DataAccessUtil.getInstance().get(tempGrpMapSQL);
				for (int i = 0; i < templateIds.size(); i++) {
					Criteria tempCrit = new Criteria(Column.getColumn("TemplateToGroupMapping", "TEMPLATEID"),templateIds.get(i), 0);
					Iterator tempIdIterator = tempGrpMapDO.getRows("TemplateToGroupMapping", tempCrit);
					if (!tempIdIterator.hasNext()) {
						tempIds.add(templateIds.get(i));
					}
				}
				UpdateQuery hasGrpUpdateQry = new UpdateQueryImpl("RequestTemplate_List");
				Criteria templateIDCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),tempIds.toArray(), 8);
				hasGrpUpdateQry.setCriteria(templateIDCrit);
				hasGrpUpdateQry.setUpdateColumn("HAS_GROUP", false);
				ResourcesUtil.getInstance().update(hasGrpUpdateQry);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Method to update UDF name entered for the fields associated with templates
	 * 
	 * @param oldFieldName
	 * @param newFieldName
	 * @param isIncident
	 * @param isCommon
	 * @param serviceID
	 * @throws Exception
	 */
	public void updateTemplateUDFName(String oldFieldName, String newFieldName, boolean isIncident, boolean isCommon, Long serviceID) throws Exception {

		Criteria fieldCriteria = getFormCustomizerCriteria(oldFieldName, isIncident, isCommon, serviceID);
		if (fieldCriteria == null) {
			return;
		}
		// Scenario: If the field has a single entry in FORM_CUSTOMIZER, change it and return
		if (hasDuplicateEntryInFC(oldFieldName, newFieldName)) {
			logger.log(Level.INFO, " Duplication entry found in FORM_CUSTOMIZER table for Field {0}", oldFieldName);
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Form_Customizer"));
			sq.addSelectColumn(new Column("Form_Customizer", "*"));
			sq.addSortColumn(new SortColumn(Column.getColumn("Form_Customizer", "FORM_NAME"), true));
			sq.setCriteria(fieldCriteria);
			DataObject dob = ResourcesUtil.getInstance().get(sq);
			Iterator iter = dob.getRows("Form_Customizer");
           String formName = null;
		   Row formRow = null;
		   boolean updateDuplicate = false;
		   ArrayList rowsToBeAdded = new ArrayList();
		   while (iter.hasNext()) {
			       Row row = (Row) iter.next();
        		   String currentForm = (String) row.get("FORM_NAME");
        		   // formName starts as null, so the first row always begins a new form.
        		   if (!currentForm.equals(formName)) {
            			// New form iterator started for this form
            			if (updateDuplicate) {
            				// Previous form had no duplicate row to keep the old name,
            				// so add one for the previous form
            				Row newRow = new Row("Form_Customizer");
            				newRow.set("FORM_NAME", formRow.get("FORM_NAME"));
            				newRow.set("FIELD_NAME", oldFieldName.toLowerCase()); // taking care of old name under the previous form
            				newRow.set("MANDATORY", formRow.get("MANDATORY"));
            				newRow.set("EDIT", formRow.get("EDIT"));
            				newRow.set("VIEWABLE", formRow.get("VIEWABLE"));
            				newRow.set("INDEX_TECH", formRow.get("INDEX_TECH"));
            				newRow.set("INDEX_REQ", formRow.get("INDEX_REQ"));
            				rowsToBeAdded.add(newRow);
            			}
            			// updating the new field name under this form and continuing with the next row
            			row.set("FIELD_NAME", newFieldName.toLowerCase()); 
            			dob.updateRow(row);
            			formName = currentForm;
            			formRow = row;
            			updateDuplicate = true;
            			continue;
        		   } else if (updateDuplicate) {
            				// Duplicate row without field edit found! Update this row with the first row details
            				row.set("MANDATORY", formRow.get("MANDATORY"));
            				row.set("EDIT", formRow.get("EDIT"));
            				row.set("VIEWABLE", formRow.get("VIEWABLE"));
            				row.set("INDEX_TECH", formRow.get("INDEX_TECH"));
            				row.set("INDEX_REQ", formRow.get("INDEX_REQ"));
            				dob.updateRow(row);
            				updateDuplicate = false;
        		   }
    	    }
		   //!! IMPORTANT: Updation should be performed after iterating the full DO
		   for (int i = 0; i < rowsToBeAdded.size(); i++) {
			    dob.addRow((Row) rowsToBeAdded.get(i));
		   }
		   ResourcesUtil.getInstance().update(dob);
        } else {
        	logger.log(Level.INFO, "No Duplication entry for Field {0} in FORM_CUSTOMIZER table", oldFieldName);
        	UpdateQuery uq = new UpdateQueryImpl("Form_Customizer");
        	uq.setCriteria(fieldCriteria);
        	// Form_Customizer stores field names in lower case, so both the lookup criteria and
        	// the new value are lowered.
        	uq.setUpdateColumn("FIELD_NAME", newFieldName.toLowerCase());
        	ResourcesUtil.getInstance().update(uq);
        }
    }

    public void deleteFormCustomizerEntries(String fieldName, boolean isIncident, boolean isCommon, Long serviceID) throws Exception {
		Criteria fieldCriteria = getFormCustomizerCriteria(fieldName, isIncident, isCommon, serviceID);
		if (fieldCriteria != null) {
			ResourcesUtil.getInstance().delete(fieldCriteria);
		}
	}

	/**
	 * Returns null when the request is for template forms and no matching templates exist. Both
	 * callers then change nothing.
	 */
	private Criteria getFormCustomizerCriteria(String fieldName, boolean isIncident, boolean isCommon, Long serviceID) throws Exception {
		Criteria fieldCriteria = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), fieldName.toLowerCase(), 0);
		// Common incident fields apply to every request template form, so all WorkOrder_ form
		// names are matched. Otherwise only the forms of the selected templates are matched.
		if (isIncident && isCommon) {
			fieldCriteria = fieldCriteria.and(new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"),"WorkOrder_", 10, false));
		} else {
			ArrayList templates = getTemplatesAsList(isIncident, serviceID);
			if (templates.isEmpty()) {
				return null;
			}
			fieldCriteria = fieldCriteria.and(new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"),templates.toArray(new String[0]), 8, false));
		}
		return fieldCriteria;
	}

	/**
	 * @param isIncident true for Request template
	 * @return List
	 * @throws Exception
	 */
	public ArrayList getTemplatesAsList(boolean isIncident, Long seriveID) throws Exception {
		ArrayList returnValue = new ArrayList();
		DataObject dob = ServiceCatalogUtil.getInstance().getTemplatesDO();
			Criteria cri;
			if (isIncident) {
				cri = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), false, 0);
			} else {
				cri = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), true, 0);
				// A null service ID selects catalog templates of every service.
				if(seriveID != null){
					cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"),seriveID, 0));
				}
			}
		Iterator iter = dob.getRows("RequestTemplate_List", cri);
		while (iter.hasNext()) {
			Row r = (Row) iter.next();
			// Form_Customizer form names are the template name with a "WorkOrder_" prefix.
			returnValue.add("WorkOrder_" + (String) r.get("TEMPLATENAME"));
		}
		return returnValue;
	}

	public boolean hasDuplicateEntryInFC(String newFieldName, String oldFieldName) throws Exception  {
		boolean hasDuplicateEntry = false;
		DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(null);
		Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), newFieldName, 0, false);
		cri = cri.or(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), oldFieldName, 0, false));
		Set tables = new HashSet();
		boolean hasCategorySpecificUDF = false;
		Iterator iter = udfDO.getRows("ColumnAliases", cri);
		// Each matching alias row is put into one bucket: IncidentCommon, IncidentOnly,
		// ServiceCommon, or its own ServiceReq_ table name. Two rows in the same bucket count as a
		// duplicate at once. Rows from any other table are ignored.
		while (iter.hasNext() && !hasDuplicateEntry) {
			Row r = (Row) iter.next();
			String table = (String) r.get("TABLENAME");
			boolean isCommon = (Boolean) r.get("IS_COMMON");
			String fieldType = null;
			if ("WorkOrder_Fields".equals(table) || "WorkOrder_Multi_Fields".equals(table)) {
				if (isCommon) {
				  fieldType = "IncidentCommon";
				} else {
				  fieldType = "IncidentOnly";
				}
			} else if ("ServiceCatalog_Fields".equals(table)) {
				fieldType = "ServiceCommon";
			} else if (table.indexOf("ServiceReq_") >= 0) {
				fieldType = table;
				hasCategorySpecificUDF = true;
			}
			if (fieldType != null && tables.contains(fieldType)) {
				hasDuplicateEntry = true;
			} else {
				if (fieldType != null) {
					tables.add(fieldType);
				}
			}
		}
		if(!hasDuplicateEntry && (tables.size() > 1)){ // If both incident and service udf contain the same field name, then consider to have duplicate entry.
			 // Because && binds tighter than ||, this reads as IncidentCommon || (ServiceCommon &&
			 // category-specific). For example, IncidentOnly plus ServiceCommon gives false, while
			 // IncidentCommon plus a ServiceReq_ table gives true.
			 return tables.contains("IncidentCommon") || tables.contains("ServiceCommon") && hasCategorySpecificUDF;
		}
		return hasDuplicateEntry;
	}


	/**
	 * 
	 * @param templateID to retrieve deleted Name
	 * @param selectAll to get active/all templates
	 * @return Hashtable (TemplateID, TemplateName)
	 * @throws Exception
	 */
	public Hashtable getTemplatesHash(Long templateID, Boolean selectAll) throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("RequestTemplate_List");
		tableNames.add("ServiceDefinition");
		// Active and all templates are cached under separate keys, each registered against
		// RequestTemplate_List and ServiceDefinition.
		String key = selectAll ? "ALL_TEMPLATES" : "ACTIVE_TEMPLATES";
		Hashtable templateHash = (Hashtable) CacheUtil.getFromCache(key);
		if (templateHash == null) {
			// The cache is checked again inside the lock, so that concurrent callers sharing this
			// instance build the map only once.
			synchronized (this) {
				templateHash = (Hashtable) CacheUtil.getFromCache(key);
				if (templateHash == null) {
					DataObject templateDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache(selectAll);
					Iterator templateIter = templateDO.getRows("RequestTemplate_List");
					templateHash = new Hashtable();
					while (templateIter.hasNext()) {
						Row row = (Row) templateIter.next();
						templateHash.put(row.get("TEMPLATEID"), row.get("TEMPLATENAME"));
					}
					CacheUtil.addToCache(key, templateHash, tableNames);
				}
			}
		}
		if (templateID != null && (templateHash.get(templateID) == null)) {
			  return woUtil.getDeletedDefinition(templateHash, "RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", templateID);
		}
		return templateHash;
	}

	/**
	 * 
	 * @param name of request template
	 * @param currentTemplateId deleted request template ID
	 * @return Request template id for the given name
	 * @throws Exception
	 */
	public Long getRequestTemplateId(String name, Long currentTemplateId) throws Exception {
		// Only active templates are searched. Passing the current ID lets the name of a deleted
		// template still resolve.
		return (Long) SDUtil.getInstance().getKeyForValueFromMap(getInstance().getTemplatesHash(currentTemplateId, false), name);
	}

	/**
	 * Returns null when the ID is null or not in the map for the chosen scope.
	 */
	public JSONObject getRequestTemplateAsJSON(Long templateId, Boolean selectAll) throws Exception {
		JSONObject templateJSON = null;
		if (templateId != null) {
			Hashtable templateHash = getTemplatesHash(null, selectAll);
			if (templateHash.containsKey(templateId)) {
				templateJSON = new JSONObject().put("id", templateId.toString()).put("name", templateHash.get(templateId));
			}
		}
		return templateJSON;
	}

    public JSONObject getTemplateFieldsJSON(Long templateId,Long userId, String mode) {
		JSONObject returnJson = new JSONObject();
		try{
			String userType = ServiceDeskUtil.getInstance().getUserType(userId);                
			JSONObject fieldsJson = getTemplateFieldsJSON(templateId, mode, userType);
			SDResourceBundle bnd = new SDResourceBundle(userId);
			Iterator<String> fieldsIterator = fieldsJson.keys();
			while(fieldsIterator.hasNext()){
				String fieldKey = fieldsIterator.next();
				// Subject and description are left out of the result.
				if(!"subject".equals(fieldKey) && !"description".equals(fieldKey)){
					JSONObject fieldJson = fieldsJson.getJSONObject(fieldKey);
					// Labels are changed on a copy, so the entries in fieldsJson keep their
					// resource keys.
					JSONObject modifiedJson = new JSONObject(fieldJson.toString());
					// Default field labels are resource keys that are resolved in the user's
					// bundle. udf_ and res_ labels are used as they are.
					if(!fieldKey.startsWith("udf_") && !fieldKey.startsWith("res_")){ // to resolve values for default fields
						modifiedJson.put("label", bnd.getString((String)fieldJson.get("label")));
					}
					returnJson.put(fieldKey, modifiedJson);
				}
				
			}        
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return returnJson;
	}

}
