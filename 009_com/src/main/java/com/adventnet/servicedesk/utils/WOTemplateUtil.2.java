package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.setup.form.RequestTemplateForm;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class WOTemplateUtil {

	private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());


	/**
	 * Updates the form customizer and template fields rows with the edited details of the RequestTemplateForm.
	 **/
	protected void updateTemplateConfiguration(
			ArrayList fieldList,
			RequestTemplateForm form,
			DataObject rtDO,
			DataObject oldRulesDO,
			Criteria oldRulesCR,
			ArrayList removedFields)throws Exception{
		String templateName = form.getTemplateName();
		Row rtfield = rtDO.getRow("RequestTemplate_Fields");
		rtDO.getRow("RequestTemplate_List");
		//		 find 	 max
		int maxIndex=0;
		Iterator maxDoIter = oldRulesDO.getRows("Form_Customizer");
		while(maxDoIter.hasNext()){
			Row fcRow=(Row) maxDoIter.next();
			Integer idx=(Integer)fcRow.get("INDEX_REQ");
			String fname=(String)fcRow.get("FIELD_NAME");
			if(idx.intValue()>maxIndex	){
				if(	!"description".equalsIgnoreCase(fname)&&
						!"title".equalsIgnoreCase(fname)&&!"requesterdetails".equalsIgnoreCase(fname)){
					maxIndex=idx;	
				}else{
					maxIndex=idx+1;
				}
			}
		}

//      delete the previous form_customizer rules.
		ResourcesUtil.getInstance().delete(oldRulesCR);
		logger.log(Level.FINE, "no of fields : {0}", fieldList.size());
		Iterator fields = fieldList.iterator();
		while(fields.hasNext()){
			FieldDetail fd = (FieldDetail)fields.next();
			setRTF4FieldDetail(rtfield,fd);
			String formName = "WorkOrder_".concat(templateName);

			try{
				String fieldName = null;
				if(fd.getIsUDF()){
					fieldName = fd.getDisplayName().toLowerCase();
				}
				else{
					fieldName = fd.getName().toLowerCase();
				}
				// non-UDF field names are cut off at "id"
				int idx = fieldName.indexOf("id");
				if(idx >=0 && !fd.getIsUDF()){
					fieldName = fieldName.substring(0,idx);
				}
				Row fcRow = new Row("Form_Customizer");
				fcRow.set("FORM_NAME", formName);
				fcRow.set("FIELD_NAME", fieldName);
				fcRow.set("MANDATORY", fd.getMandatory());
				fcRow.set("EDIT", fd.getEditable());
				fcRow.set("VIEWABLE", fd.getViewable());
		
				 Integer oldTechIndex = (Integer) oldRulesDO.getValue("Form_Customizer",
						 "INDEX_TECH",new Criteria(Column.getColumn("Form_Customizer","FIELD_NAME"),fieldName,0));
		
				fcRow.set("INDEX_TECH", fd.getPosition());
				// A field that is placed and editable keeps its old requester index if it had one
				// other than -1. Otherwise it takes the next slot after maxIndex.
				if(fd.getPosition()>=0&&fd.getEditable()){
					 Integer oldReqIndex = (Integer) oldRulesDO.getValue("Form_Customizer",
							 "INDEX_REQ",new Criteria(Column.getColumn("Form_Customizer","FIELD_NAME"),fieldName,0));
					if(oldReqIndex!=null&&oldReqIndex.intValue()!=-1){
						fcRow.set("INDEX_REQ", oldReqIndex);	
					}else{
						maxIndex++;
						fcRow.set("INDEX_REQ", maxIndex);
					}
				}else{
					fcRow.set("INDEX_REQ", -1);
					// A field that had a technician position of 0 or more and now has a negative
					// position is reported to the caller through removedFields.
					if(oldTechIndex!=null&&fd.getPosition()<0&&oldTechIndex.intValue()>=0){
						removedFields.add(fieldName);
					}
				}


				// From here fieldName is the raw name, not the lowercased one. The UDF type is
				// then read from whether that name contains CHAR or DATE.
				fieldName = fd.getName();
				Object fieldValue = fd.getValue();
				logger.log(Level.FINE, "Update template >>> checking field: "+fieldName+" : "+fieldValue);
				if(fd.getIsUDF()){

					if(fieldName.indexOf("CHAR")>=0){
						// For a pick list, a value of "0" is stored as an empty default.
						if(fd.getType()!=null&&fd.getType().equals("Pick List")&&fieldValue!=null&&fieldValue.equals("0")){
							fieldValue="";

						}
						fcRow.set("DEFAULT_VALUE", (String)fieldValue);
					}
					else if(fieldName.indexOf("DATE")>=0){
						// Null, the text "null" and the empty string all clear the default. Any
						// other date is stored as its long value in text form.
						if(fieldValue!=null&&!fieldValue.toString().equals("null")&&!fieldValue.toString().equals("")){
							Long  dateLong = new Long(DateTime.dateInLong(fieldValue.toString()));
							fcRow.set("DEFAULT_VALUE", dateLong.toString());
						}else{
							fcRow.set("DEFAULT_VALUE", null);
						}
					}
					else{

						if(fieldValue!=null&&!fieldValue.toString().equals("null")&&!fieldValue.toString().equals("")){
							fcRow.set("DEFAULT_VALUE", fieldValue.toString());
						}
						else{
							fcRow.set("DEFAULT_VALUE", null);
						}
					}
				}
				rtDO.addRow(fcRow);
				// The same RequestTemplate_Fields row is updated once per field, after
				// setRTF4FieldDetail applies that field to it.
				rtDO.updateRow(rtfield);
			}catch(Exception fe){
				logger.log(Level.SEVERE, "Exception orrurred while setting constraints for field "+fd.getName()+"["+fd.getDisplayName()+"] in form "+formName,fe);
				// Rethrowing stops the loop. Rows already added to rtDO for earlier fields stay in
				// it.
				throw fe;
			}
		}
	}

	public String getTemplateName(
			Long tempId)
					throws Exception
	{
		ArrayList tableNames = new ArrayList(1);
		tableNames.add("RequestTemplate_List");
		// The cached map is registered against RequestTemplate_List, so it is keyed to that table.
		HashMap templateNameMap = (HashMap)CacheManager.getCacheRepository().getFromCache("TEMPLATE_NAMES_ALL",tableNames, false);
		if(templateNameMap == null)
		{
			HashMap hm           = null;
			try
			{
				if(ServiceDeskUtil.getInstance().isMSPLicense())
				{
					// Under an MSP license the thread-local is replaced with an empty map while
					// the map loads. The finally block puts the previous value back, even if the
					// load fails.
					hm = (HashMap)MSPThreadLocal.get();
					MSPThreadLocal.set(new HashMap());
				}
				templateNameMap = this.setTemplateMap(true);
			}
			finally
			{
				if(ServiceDeskUtil.getInstance().isMSPLicense())
					MSPThreadLocal.set(hm);
			}
			CacheManager.getCacheRepository().addToCache("TEMPLATE_NAMES_ALL", templateNameMap, tableNames);
		}	
		String tempName = (String)templateNameMap.get(tempId);
		return tempName;
	}

	public JSONObject getTemplateNameAsJSON(
			Long tempId)
					throws Exception
	{
		JSONObject reqTemObj=null;
		// Returns null for an unknown id. Otherwise it builds the id and name pair.
		if (getTemplateName(tempId)!=null) {
			reqTemObj = new JSONObject();
			reqTemObj.put("id", tempId+"");
			reqTemObj.put("name", getTemplateName(tempId));
		}
		return reqTemObj;
	}

	public Boolean isRequestTemplateIdExists(Long requestTemplateId) throws Exception {
		return (getInstance().getTemplateName(requestTemplateId) != null);
	}

	public Long getTemplateId(
			String tempName)
					throws Exception
	{
		ArrayList tableNames = new ArrayList(1);
		tableNames.add("RequestTemplate_List");
		HashMap templateIdMap = (HashMap)CacheManager.getCacheRepository().getFromCache("TEMPLATE_ID_ALL", tableNames,false);
		if(templateIdMap == null)
		{
			templateIdMap = this.setTemplateMap(false);
			CacheManager.getCacheRepository().addToCache("TEMPLATE_ID_ALL", templateIdMap, tableNames);
		}
		Long tempId = (Long)templateIdMap.get(tempName);
		return tempId;
	}

	public HashMap setTemplateMap(
			Boolean order)
					throws Exception
	{
		DataObject rtlDO = this.getDOForTemplateMap();
		Iterator rtRows = rtlDO.getRows("RequestTemplate_List");
		HashMap templateMap = new HashMap(10);
		while (rtRows.hasNext()) {
			Row rtr = (Row)rtRows.next();
			// When order is true the map goes from id to name, otherwise from name to id. With
			// duplicate names, the last row read wins.
			if ( (order!=null) && (order.equals(true)) )
				templateMap.put(rtr.get("TEMPLATEID"), rtr.get("TEMPLATENAME"));
			else
				templateMap.put(rtr.get("TEMPLATENAME"), rtr.get("TEMPLATEID"));
		}
		return templateMap;
	}

	public DataObject getDOForTemplateMap()
			throws Exception
	{
		return RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
	}


	public Long getDefaultTemplateID() throws Exception{
		Long defTempID= getTemplateId(getDefaultTemplateName());
		return defTempID;

	}

	public String getDefaultTemplateName() throws Exception {
		return "Default Request";
	}

	public SelectQuery getRequestTemplateSQL(
			Object nameOrId)
					throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
		Join defFldVals = new Join("RequestTemplate_List", "RequestTemplate_Fields",new String[] {"TEMPLATEID"}, new String[] {"TEMPLATEID"},1);
		Join actions = new Join("RequestTemplate_List", "TemplateActions",new String[] {"TEMPLATEID"}, new String[] {"TEMPLATEID"},1);
		Criteria rtcr = null;
		Long tempID = null;
		String tempName =null;
		try{
			// Any value that parses as a Long is treated as an id. A template whose name is all
			// digits is therefore matched by TEMPLATEID, not by name.
			tempID = new Long(nameOrId.toString());
			rtcr = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"),tempID,0);
		}catch (NumberFormatException nfe) {
			tempName = nameOrId.toString();
			rtcr = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATENAME"),tempName,0);
		}
		logger.log(Level.FINE,"getRequestTemplateSQL >> rtcr crit {0}",rtcr);
		sql.addJoin(defFldVals);
		sql.addJoin(actions);
		sql.setCriteria(rtcr);
		sql.addSelectColumn(Column.getColumn("RequestTemplate_List","*"));
		sql.addSelectColumn(Column.getColumn("RequestTemplate_Fields","*"));
		sql.addSelectColumn(Column.getColumn("TemplateActions","*"));
		return sql;
	}


	public ArrayList getWorkOrderFieldDetails(
			HttpServletRequest request,
			Object requestTemplate,
			String userType,
			String woID,
			String mode,
			DataObject woPersonality)
					throws Exception
	{
		boolean isArchiveMode = false;
		boolean isOverwrite = false;
		return getWorkOrderFieldDetails(request, requestTemplate, userType, woID, mode, woPersonality, isArchiveMode, isOverwrite);
	}

	public ArrayList getWorkOrderFieldDetails(
			Object requestTemplate,
			String userType,
			String woID,
			String mode,
			DataObject woPersonality)
					throws Exception
	{
		boolean isArchiveMode = false;
		boolean isOverwrite = false;
		// This overload passes a null request and always uses active, non-overwrite mode.
		return getWorkOrderFieldDetails(null, requestTemplate, userType, woID, mode, woPersonality, Boolean.FALSE, isOverwrite);
	}

	public ArrayList getWorkOrderFieldDetails(
			HttpServletRequest request,
			Object requestTemplate,
			String userType,
			String woID,
			String mode,
			DataObject woPersonality,
			boolean isArchiveMode,
			boolean isOverwrite)
					throws Exception
	{
		logger.log(Level.FINE, "in getWorkOrderFieldDetails >> RequestTemplate:"+requestTemplate+" userType:"+userType+" woID:"+woID+" mode:"+mode);
		logger.log(Level.FINE, "in getWorkOrderFieldDetails >> isArchiveMode : {0}", isArchiveMode);
		ArrayList fields;
		if (requestTemplate == null || requestTemplate.equals("")) {
			requestTemplate = "Default Request";
		}
		if ( (userType == null) || (userType.equals("")) ) {		
			try {
				userType = HdServiceDeskUtil.getInstance().getUserTypeFromCache();
			}
			catch (Exception utexp) {
				logger.log(Level.SEVERE, "Could not fetch user type from login. UserType will be set as Requester. ", (Throwable)utexp.getCause());
				userType="Requester";
			}
		}
		if (userType == null) {
			userType="requester";	
		}
		if("Technician".equalsIgnoreCase(userType)){
			fields = getTemplateFieldDetails(request,requestTemplate.toString(), userType);

		}else if("View".equalsIgnoreCase(mode)){
			fields = getRequesterTemplateFields(request,requestTemplate.toString());
		}
		else{
			fields = getTemplateFieldDetails(request,requestTemplate.toString(), userType); 
			if(mode != null){
				if(fields!=null&&fields.size()>0){
					// woID must be numeric here, or new Long throws NumberFormatException. Only
					// the first EDITORID field is removed.
					if((woID != null) && HdSDAuthorizationUtil.getInstance().isEditor(new Long(woID))){
						for(int fieldCount=0;fieldCount<fields.size();fieldCount++ ){
							FieldDetail field=(FieldDetail) fields.get(fieldCount);
							if(field.getName().equalsIgnoreCase("EDITORID")){
								fields.remove(field);
								break;
							}}

					}
				}
			}
		}
		// Fields are sorted before the extra fields are appended, so the extras come after the
		// highest existing position.
		Collections.sort(fields, FieldDetail.FIELD_POSITION_ASC);
		if (mode != null) {
			Integer maxIndex = getMaxPosition(fields);
			maxIndex = maxIndex + 1;
			fields.addAll(getWOExtraFields(mode,userType,maxIndex));
		}
		if (woID != null) {
			if (mode != null) {
				// Create-only fields are removed only when both a work order and a mode are given.
				fields=removeCreateOnlyFields(fields);
			}
			if (!isArchiveMode) {//Active mode
				setWorkOrderValues(request, fields,woID,woPersonality, requestTemplate.toString(), isOverwrite);
			}
			else {//Archive mode
				setArcWorkOrderValues(fields,woID,woPersonality);
			}
		}
		if ("View".equalsIgnoreCase(mode)) {
			// View mode needs a numeric woID. A null woID makes parseLong throw
			// NumberFormatException.
			Long lWoid = Long.parseLong(woID);
			if (!isArchiveMode) {//Active mode
				fields = getRequiredFields(fields, mode, lWoid, woPersonality);
			}
			else {//Archive mode
				fields = getRequiredFieldsForArcWO(fields, mode);
			}
		}
		return fields;
	}

	protected HashMap setWorkOrderValues(HttpServletRequest request, ArrayList fields, String woID, DataObject woPersonality, String requestTemplate) throws Exception {
		return setWorkOrderValues(request, fields, woID, woPersonality, requestTemplate, false);
	}
}
