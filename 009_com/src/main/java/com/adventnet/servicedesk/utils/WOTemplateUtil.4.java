package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WOTemplateUtil {
	private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

	/**
	 * Sets each field's value and default value from the template row, the form customizer or, for
	 * text UDFs, the column aliases.
	 */
	protected void setTemplateDefaultValues(ArrayList fields, String reqTemplate, DataObject fcDO, Criteria udfTableCrit) throws Exception {
		Object defValue = null;
		SelectQuery sql = getRequestTemplateSQL( reqTemplate );
		DataObject rtDO = DataAccessUtil.getInstance().get(sql);
		// Customizer data is reloaded when the caller's object is null or lacks the
		// Form_Customizer table; setFieldConstraints and removeUnWantedFields follow the same
		// rule.
		if(fcDO == null || !fcDO.containsTable("Form_Customizer")) {
			fcDO = getCustomizerDataForTemplate(reqTemplate);
		}
		DataObject gdDO = DataAccessUtil.getInstance().get("ColumnAliases", udfTableCrit); 
		logger.log(Level.FINE, "rtDO : {0}",  rtDO);

		Iterator fldIter = fields.iterator();

		while (fldIter.hasNext()) {

			FieldDetail fd = (FieldDetail) fldIter.next();

			String fldName = fd.getName();		
			String defValTable = null;
			String columnName = null;
			if(fd.getIsUDF()) {
				columnName = fd.getName(); 
				if(columnName.indexOf("GUDF") < 0){
					// Cuts the table prefix that getUDFFields puts before the column, e.g.
					// "WorkOrder_Fields_UDF_CHAR1" becomes "UDF_CHAR1". A non-GUDF name must
					// contain "UDF": otherwise substring(-1) throws outside the per-field catch
					// and ends the whole method.
					columnName = columnName.substring(columnName.indexOf("UDF"), columnName.length());
				}
				fldName = fd.getDisplayName(); 
			}
			else {
				defValTable ="RequestTemplate_Fields";					
				columnName = fd.getName();
				fldName = fd.getName().toLowerCase();
				int idx = fldName.indexOf("id");
				// Non-UDF fields are matched in Form_Customizer by the lowercased text before the
				// first "id", e.g. "STATUSID" gives "status" and "SITEID" gives "site". Names
				// without "id", such as "TITLE", are only lowercased.
				fldName = (idx >= 0) ? fldName.substring(0, idx)  : fldName;
			} 
			try {
				Criteria fldCrit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"),fldName.toLowerCase(),0);
				if(fd.getIsUDF()) {
					defValue = fcDO.getValue("Form_Customizer", "DEFAULT_VALUE", fldCrit);
				}
				else if ("SERVICE".equals(columnName)) {
					// The SERVICE field is read from the template's SERVICEID column.
					defValue = rtDO.getValue(defValTable,"SERVICEID", (Criteria) null);
				}
				else if ("STATUSID".equals(columnName)) {
					defValue = rtDO.getValue(defValTable,columnName, (Criteria) null);
					// A template status missing from the current status definitions is replaced by
					// the "Open" status.
					if(!(WorkOrderUtil.getInstance().statusDefinition().containsKey(defValue))){
						defValue = HdServiceDeskUtil.getInstance().getStatusID("Open");
					}	
				}
				else if ("APPROVERS".equals(columnName)) {
					// Approvers never take a template default; the value is always blank.
					defValue = "";	
				}
				else {
					defValue = rtDO.getValue(defValTable,columnName, (Criteria) null);
				}
				logger.log(Level.FINE,"setTemplateDefaultValues >>> fieldName: " + fldName+"  default value: "+defValue);
				// Date UDF values become the decimal string of a Long, e.g. Long 1500 gives
				// "1500"; Long 0 and -1 pass through unchanged. A non-numeric value throws here,
				// and the catch below leaves the field's value and default untouched.
				if(defValue!=null && !defValue.equals("") && columnName.indexOf("UDF_DATE")>=0 && !defValue.equals(new Long("0")) && !defValue.equals(new Long("-1"))) {
					Long date = new Long(defValue.toString());
					defValue = date.longValue() +"";
				}
				// A text UDF with no customizer default falls back to the ColumnAliases default
				// for this column and alias within udfTableCrit. Because the test is > 0, a column
				// name starting with "CHAR" does not qualify.
				if(defValue == null && fd.getIsUDF() && columnName.indexOf("CHAR")>0) {
					Criteria newCR = udfTableCrit.and(new Criteria(Column.getColumn("ColumnAliases","COLUMNNAME"),columnName,0));
					newCR = newCR.and(new Criteria(Column.getColumn("ColumnAliases","ALIASNAME"),fldName,0));
					logger.log(Level.FINE,"setTemplateDefaultValues >>> new Crieria is " + newCR);
					defValue = gdDO.getValue("ColumnAliases","DEFAULT_VALUE",newCR);
				}
				fd.setValue(defValue);					
				fd.setDefaultValue(defValue);					
			} catch(Exception er) {
				if(!columnName.equals("REQUESTERDETAILS"))		{		
					logger.log(Level.SEVERE, "Exception fetching default value for " + (String) columnName, er);
				}
			}
		}
	}

	protected void setFieldConstraints(ArrayList fields, String reqTemplate, String user) throws Exception {
		setFieldConstraints(fields, reqTemplate, user, null);
	}
	protected void setFieldConstraints(ArrayList fields, String reqTemplate, String user, DataObject fcDO) throws Exception {
		if(fcDO == null || !fcDO.containsTable("Form_Customizer")){
			fcDO = getCustomizerDataForTemplate(reqTemplate);
		}
		Iterator fldIter = fields.iterator();

		while (fldIter.hasNext()) {

			FieldDetail fd = (FieldDetail) fldIter.next();
			String confTable = "Form_Customizer";
			String fieldName = null;
			if(fd.getIsUDF()){
				fieldName = fd.getDisplayName().toLowerCase();
			}
			else {
				fieldName = fd.getName().toLowerCase();
				// Same key as setTemplateDefaultValues builds, so both methods find the same
				// Form_Customizer row; UDFs use the lowercased display name.
				int idx = fieldName.indexOf("id");
				if(idx >= 0) {
					fieldName = fieldName.substring(0, idx);
				}
			}
			Criteria fldcr = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"),fieldName,0,false);
			Row mevRow = fcDO.getRow("Form_Customizer", fldcr);
			Boolean mand = false; 
			Boolean edit = true;
			Boolean view = true;
			Integer pos = -1;
			// rid and cid are never read from the row, so every field ends with row and column
			// index -1.
			Integer rid = -1;
			Integer cid = -1;
			// Without a Form_Customizer row, or where a column is null, the field is optional,
			// editable, viewable and at position -1.
			if(mevRow != null){
				mand = (Boolean) mevRow.get("MANDATORY");					
				edit = (Boolean) mevRow.get("EDIT");				
				view = (Boolean) mevRow.get("VIEWABLE");
				// Position comes from INDEX_REQ only for the user "requester", in any case; every
				// other user, null included, gets INDEX_TECH.
				if(user != null && (user.toLowerCase()).equals("requester")) {
					pos = (Integer) mevRow.get("INDEX_REQ");									
				}
				else {
					pos = (Integer) mevRow.get("INDEX_TECH");					
				}			
			}		
			if(mand != null) {
				fd.setMandatory(mand);
			}
			else {
				fd.setMandatory(false);				
			}
			if(edit != null) {
				fd.setEditable(edit);				
			}
			else {
				fd.setEditable(true);				
			}
			if(view != null) {
				fd.setViewable(view);				
			}
			else {
				fd.setViewable(true);				
			}
			if(pos != null) {
				fd.setPosition(pos.intValue());				
			}
			else {
				fd.setPosition(-1);				
			}

			if(rid != null) {
				fd.setRowIndex(rid.intValue());				
			}
			else {
				fd.setRowIndex(-1);				
			}		
			if(cid != null) {
				fd.setColumnIndex(cid.intValue());				
			}
			else {
				fd.setColumnIndex(-1);				
			}
		}
	}
	
	/**
	 * Returns a copy without the fields that have no Form_Customizer row or a null or negative
	 * INDEX_TECH; the caller's list is not changed. Iterating the original while removing from the
	 * copy avoids a ConcurrentModificationException. INDEX_TECH is used whatever the user.
	 */
	protected ArrayList removeUnWantedFields(ArrayList fields, String reqTemplate, String user, DataObject fcDO) throws Exception{
		if(fcDO == null || !fcDO.containsTable("Form_Customizer")){
			fcDO = getCustomizerDataForTemplate(reqTemplate);
		}
		ArrayList posFields = (ArrayList)fields.clone();
		Iterator fldIter = fields.iterator();
		while (fldIter.hasNext()) {
			FieldDetail fd = (FieldDetail) fldIter.next();
			String confTable = "Form_Customizer";
			String fieldName = null;
			if(fd.getIsUDF()){
				fieldName = fd.getDisplayName().toLowerCase();
			}
			else {
				fieldName = fd.getName().toLowerCase();
				int idx = fieldName.indexOf("id");
				if(idx >= 0) {
					fieldName = fieldName.substring(0, idx);
				}
			}
			Criteria fldcr = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"),fieldName,0,false);
			Row mevRow = fcDO.getRow("Form_Customizer", fldcr);
			Integer pos = -1;
			if(mevRow != null){
				pos = (Integer) mevRow.get("INDEX_TECH");				
			}
			if(pos == null || pos<0) {
				posFields.remove(fd);
			}
		}
		return posFields;
	}
	
	public ArrayList getRequesterTemplateFields(String reqTemplate) throws Exception {
		return getRequesterTemplateFields(null, reqTemplate);
	}
	
	/**
	 * Fields are fetched with the "technician" user, then the ones not viewable are dropped from a
	 * copy.
	 */
	public ArrayList getRequesterTemplateFields(HttpServletRequest request, String reqTemplate) throws Exception{
		ArrayList fields = getTemplateFieldDetails(request, reqTemplate, "technician");
		ArrayList reqFields = (ArrayList)fields.clone();
		Iterator fldIter = fields.iterator();
		while (fldIter.hasNext()) {
			FieldDetail fd = (FieldDetail) fldIter.next();
			if(!fd.getViewable()) {
				reqFields.remove(fd);
			}
		}
		logger.log(Level.FINE, "reqFields : "+reqFields);
		return reqFields;
	}
	
	/**
	 * WorkOrder_Fields come before WorkOrder_Multi_Fields in the result.
	 */
	protected ArrayList getUDFFields() throws Exception{
		ArrayList udfFields =  new ArrayList();
		udfFields.addAll(getUDFFields("WorkOrder_Fields"));
		udfFields.addAll(getUDFFields("WorkOrder_Multi_Fields"));
		return udfFields;
	}

	protected ArrayList getUDFFields(String udfTable) throws Exception{
		return getUDFFields(udfTable, Boolean.FALSE);
	}
	
	protected ArrayList getUDFFields(String udfTable, Boolean onlyCommon) throws Exception{
		logger.log(Level.FINE, "in WOTemplateUtil.getUDFFields for table "+udfTable);
		ArrayList tableNames = new ArrayList();
		tableNames.add("ColumnAliases");
		tableNames.add("UDF_PickListValues");
		ArrayList ufl = null;	
		ufl = new ArrayList();

		Criteria fieldCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),udfTable,0);
		// onlyCommon must not be null, since it is unboxed here.
		if(onlyCommon) {
			fieldCriteria = fieldCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "IS_COMMON"),true,0));
		}
		DataObject udfDO  = DataAccessUtil.getInstance().get("ColumnAliases", fieldCriteria);
		Iterator rows = udfDO.getRows("ColumnAliases");
		while(rows.hasNext()){
			Row urow = (Row) rows.next();
			String id = (String) urow.get("COLUMNNAME");				
			String name = (String) urow.get("ALIASNAME");
			String type = (String) urow.get("FIELD_TYPE");
			Long columnAliasId = (Long) urow.get("COLUMNALIASESID");
			FieldDetail fd = null;
			// ServiceCatalog_Fields keep the bare column name as field and form name; other tables
			// prefix it with the table name, e.g. "WorkOrder_Fields_UDF_CHAR1".
			if(udfTable.equals("ServiceCatalog_Fields")){
				fd = new FieldDetail(id, name, type);
			} else {
				fd = new FieldDetail(udfTable+"_"+id, name, type);			
			}
			fd.setIsUDF(true);
			if(udfTable.equals("ServiceCatalog_Fields")){
				fd.setFormName(id);
			} else {
				fd.setFormName(udfTable+"_"+id);
			}
			fd.setColspan(1);
			ArrayList pickListValues = new ArrayList();
			HashMap listVlaues = new HashMap();
			// Only "Pick List" and "MultiSelect" fields load values, ascending by PickListID. The
			// map holds each value as its own key, so a repeated value appears twice in the list
			// but once in the map. Other types get an empty list and map. FIELD_TYPE must not be
			// null.
			if(type.equals("Pick List") || type.equals("MultiSelect")){
				SelectQuery pickSQL =  new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
				pickSQL.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));				
				Criteria  plCR = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"),udfTable,0);
				plCR = plCR.and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"),id,0));
				pickSQL.setCriteria(plCR);
				pickSQL.addSortColumn(new SortColumn("UDF_PickListValues","PickListID",true));
				DataObject uplvDO = DataAccessUtil.getInstance().get(pickSQL);
				logger.log(Level.FINE,"uplvDO " + uplvDO );
				Iterator plRows = uplvDO.getRows("UDF_PickListValues");
				while(plRows.hasNext()){
					Row plRow = (Row) plRows.next();
					String val = (String) plRow.get("VALUE");
					pickListValues.add(val);
					listVlaues.put(val, val);
				}
			}
			fd.setAllowedValues(pickListValues);
			fd.setListValues(listVlaues);			
			fd.setColumnAliasId(columnAliasId);			
			ufl.add(fd);
		}
		logger.log(Level.FINE, "adding to chache UDF_FIELD_DETAILS :" + ufl.size()+"\n"+ufl);
		return ufl;
	}
	
	protected ArrayList getDefaultFields() throws Exception {
		ArrayList fldList = null;

		
		// The Id, Name, Type and Form arrays are parallel: index i in each describes one field, so
		// they must keep the same length and order.
		String baseFLId[] = {"STATUSID","MODEID","LEVELID","PRIORITYID","TECHNICIANID","GROUPID","CATEGORYID",
							"SUBCATEGORYID","ITEMID","TITLE","SITEID","DESCRIPTION","REQUESTERDETAILS", "RESOLUTION","EMAILCC","REQUESTTYPEID"};		
		String problemFLId[] = {"IMPACTID","IMPACTDETAILS","URGENCYID"};
		String itilFLId[] = {"SERVICE"};
		
		String baseFLName[] = {"sdp.requests.common.status","sdp.requests.common.mode", 
			                   "sdp.requests.common.level", "sdp.requests.common.priority",
			                   "sdp.requests.common.technician",  "sdp.requests.common.queue",
			                   "sdp.requests.common.category","sdp.common.subcategory", 
			                   "sdp.common.item","sdp.requests.common.title","sdp.requests.common.site", 
			                   "sdp.requests.common.desc","sdp.requests.viewrequest.requesterdetails",
			                   "sdp.requests.viewrequest.resolution", "sdp.requests.newrequest.emailcc", "sdp.requests.common.requesttype"};		
		String problemFLName[] = {"sdp.problem.impact","sdp.problem.impactdetails", "sdp.itil.common.urgency"};
		String itilFLName[] = {"sdp.request.serviceaffected"};
		
		String baseFLType[] = {"status","mode","level", "priority", "technician", "group", "category", "subCategory","item","Subject","site", "Description", "RequesterDetails", "resolution", "emailcc", "requestType"};		
		String problemFLType[] = {"impact", "Multi Line", "urgency"};
		String itilFLType[] = {"service"};
		
		String baseFLForm[] = {"status","modeID","level", "priority", "technician", "group", "category", "subCategory" ,"item","title","siteID", "description", "noProperty", "resolution", "emailCC", "requestType"};		
		String problemFLForm[] = {"impact", "impactDetails", "urgency"};
		String itilFLForm[] = {"incidentService"};

		// With no sites, SITEID is dropped from all four base arrays at the same index to keep
		// them aligned.
		if(HdServiceDeskUtil.getInstance().getAllSite().size() <= 0 ) {
			baseFLId = new String[]{"STATUSID","MODEID","LEVELID","PRIORITYID","TECHNICIANID","GROUPID","CATEGORYID",
			                      "SUBCATEGORYID","ITEMID","TITLE","DESCRIPTION","REQUESTERDETAILS", "RESOLUTION","EMAILCC","REQUESTTYPEID"};		

			baseFLName = new String[]{"sdp.requests.common.status","sdp.requests.common.mode", 
				                   "sdp.requests.common.level", "sdp.requests.common.priority",
				                   "sdp.requests.common.technician",  "sdp.requests.common.queue",
				                   "sdp.requests.common.category","sdp.common.subcategory", 
				                   "sdp.common.item","sdp.requests.common.title", 
				                   "sdp.requests.common.desc","sdp.requests.viewrequest.requesterdetails",
				                   "sdp.requests.viewrequest.resolution", "sdp.requests.newrequest.emailcc", "sdp.requests.common.requesttype"};		

			baseFLType = new String[]{"status","mode","level", "priority", "technician", "group", "category", "subCategory","item","Subject", "Description", "RequesterDetails", "resolution", "emailcc", "requestType"};		

			baseFLForm = new String[]{"status","modeID","level", "priority", "technician", "group", "category", "subCategory" ,"item","title", "description", "noProperty", "resolution", "emailCC", "requestType"};
		}					                   
		fldList = new ArrayList();
		for(int i=0 ; i<baseFLId.length ; i++){
			FieldDetail fd = new FieldDetail(baseFLId[i], baseFLName[i], baseFLType[i]);			
			String fieldName = fd.getName();
			if("REQUESTTYPEID".equals(fieldName)) {
					
			}
			// These four text fields span two columns; all others span one.
			if("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) || "REQUESTERDETAILS".equals(fieldName) || "RESOLUTION".equals(fieldName)){
				fd.setColspan(2);
			}
			else {
				fd.setColspan(1);
			}
			fd.setFormName(baseFLForm[i]);
			if ("LEVELID".equals(fieldName)) {
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().levelDefinition()));
			}
			else if("STATUSID".equals(fieldName)){
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinition()));
			}
			else if("MODEID".equals(fieldName)) {
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().modeDefinition()));					
			}
			else if ("CATEGORYID".equals(fieldName)) {
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition()));					
			}
			else if ("PRIORITYID".equals(fieldName)) {
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition()));	
			}
			else if ("REQUESTTYPEID".equals(fieldName)) {
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition()));
			}
			fldList.add(fd);
		}
		// The SERVICE field is always added after the base fields; problem fields follow only when
		// ProblemModule is enabled.
		for(int k=0 ; k<itilFLId.length ; k++){
			FieldDetail fd = new FieldDetail(itilFLId[k], itilFLName[k], itilFLType[k]);			
			String fieldName = fd.getName();

			fd.setColspan(1);

			fd.setFormName(itilFLForm[k]);
			if ("SERVICE".equals(fieldName)) {
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(ServiceCatalogUtil.getInstance().getActiveServiceMap()));
			}
			fldList.add(fd);
		}
		if(HdServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
			for(int i=0 ; i<problemFLId.length ; i++){
				FieldDetail fd = new FieldDetail(problemFLId[i], problemFLName[i], problemFLType[i]);			
				String fieldName = fd.getName();
				fd.setColspan(1);
				fd.setFormName(problemFLForm[i]);
				if ("URGENCYID".equals(fieldName)) {
					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition()));
				}
				else if ("IMPACTID".equals(fieldName)) {
					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition()));					
				}
				fldList.add(fd);
			}			
		}
		logger.log(Level.FINE, "returnning default fields DEFAULT_FIELD_DETAILS " + fldList.size()+"\n"+fldList);
		return fldList;
	}
}
