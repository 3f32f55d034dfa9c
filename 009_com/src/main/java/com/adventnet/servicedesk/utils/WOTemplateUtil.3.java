package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WOTemplateUtil {
	
	private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());
	
	/**
	 * Passed with every cache read and write of template field lists.
	 */
	private static ArrayList<String> requestTemplateTableNames = new ArrayList<>(19);
	
	private static WorkOrderUtil 	woUtil = null;
	
	/**
	 * Fills each FieldDetail from the work order and returns its value keyed by form name. The
	 * work order is fetched when woPersonality is null. requestTemplate and the stored TEMPLATEID
	 * must be non-null, since both are compared as strings.
	 */
	protected HashMap setWorkOrderValues(HttpServletRequest request, ArrayList fields, String woID, DataObject woPersonality, String requestTemplate, boolean isOverwrite) throws Exception{
		logger.log(Level.FINE,"in setWorkOrderValues for woID "+ woID+". Field Size is "+fields.size());
		if(woPersonality == null) {
			logger.log(Level.INFO,"WO personality is null, hence fetching the object");
			SelectQuery sql = getWorkOrderSQL(woID);
			woPersonality = DataAccessUtil.getInstance().get(sql);
		}
		boolean templateChanged = false;
		Object woTemplate = woPersonality.getValue("WorkOrder", "TEMPLATEID", (Criteria) null);
		Object woStatus = woPersonality.getValue("WorkOrderStates", "STATUSID", (Criteria) null);
		logger.log(Level.FINE, "template passed: "+requestTemplate+" workorder tmeplate in DB: "+woTemplate);
		if(!requestTemplate.equals(woTemplate.toString())){
			templateChanged= Boolean.TRUE;
			logger.log(Level.FINE, "template has been changed in the edit screen");
		}
		HashMap fieldValues = new HashMap(25);
		StringBuffer tableName = null;
		StringBuffer columnName = null;
		Object value = null;
		String udfTable = "WorkOrder_Fields";
		Iterator fdIter = fields.iterator();
		while(fdIter.hasNext())
		{
			tableName = new StringBuffer();
			columnName = new StringBuffer();
			FieldDetail fd = (FieldDetail) fdIter.next();
			String fieldName = fd.getName();
			//set the table and column names for each field 
			if(fd.getIsUDF())
			{
				// Global UDFs read from ServiceCatalog_Fields, with the column taken from "GUDF"
				// onward. Example: "X_GUDF_CHAR2" gives "GUDF_CHAR2".
				if(fieldName.indexOf("GUDF")>=0){
					tableName.append("ServiceCatalog_Fields");
					columnName.append(fieldName.substring(fieldName.indexOf("GUDF"),fieldName.length()));
				}else{
				// This runs before the per-field try. A UDF name without "_UDF" throws out of the
				// whole method. Example: "WorkOrder_Fields_UDF_CHAR1" gives table
				// "WorkOrder_Fields" and column "UDF_CHAR1".
				tableName.append(fieldName.substring(0, fieldName.indexOf("_UDF"))); 
				columnName.append(fieldName.substring(fieldName.indexOf("UDF"), fieldName.length()));
				}
			}
			else
			{
				setTableColumn(tableName, columnName, fieldName);
			}
			logger.log(Level.FINE, "setWorkOrderValues >>> field name is "+fieldName+" tableName: "+tableName);
			// set the value for the field from the work order table/particular column/table for udf's
			try {
                value = woPersonality.getValue(tableName.toString(),columnName.toString(),(Criteria) null);
                // LAST_TECH_UPDATE is formatted as time text here, so it never reaches the
                // DATE/TIME branch.
                if(columnName.indexOf("LAST_TECH_UPDATE")>=0){
				value = SDUtil.getTimeAsString( (Long)value, " ");
                }
                else if( (value != null) && (!(fieldName.equals("TIMESPENTONREQ"))) && ((columnName.indexOf("DATE")) >=0 || (columnName.indexOf("TIME")) >= 0))
                {
                  // 0 and -1 stay as Long. Any other date or time value becomes its decimal
                  // string, e.g. 1234L becomes "1234".
                  if (!value.equals(new Long("0")) && !(value.equals(new Long("-1"))))
                  {
                    Long date = (Long)value;
                    value = date.longValue() + "";
                  }
                }
                if(fieldName.equals("RESPONDEDTIME")){
                    String respondedTime = fd.getDisplayName();
                    if(respondedTime.contains("&#39;")){
                    	respondedTime = respondedTime.replaceAll("&#39;","'");
                        fd.setDisplayName(respondedTime);
                    }
                }
                /* Fetching Associated Configuration Item for the Workorder in case of CIID column. */
                if("CIID".equals(fieldName) && request!=null){
                	ArrayList<HashMap<String, Object>> ciList = WorkOrderToCIUtil.getInstance().getAssociatedCIDetails(new Long(woID), (request!=null)?request.getHeader("User-Agent"):null);
                	if(ciList != null && !(ciList.isEmpty())){
                		value = ciList;
                		String dispVal = "";
                		StringBuffer buff = new StringBuffer();
                		for(HashMap<String, Object> itr : ciList){
                			String ciName = (String) itr.get("CINAME");
                			buff.append(ciName);
                			buff.append(",");
                		}
                		if(buff.length()>0){
                		dispVal = buff.substring(0, buff.length()-1);
                		}
                		fd.setDisplayValue(dispVal);
                		fd.setListValues(null);
                	}
                }
				Object tempValue = fd.getValue();
				logger.log(Level.FINE,"Field "+fd.getName()+"'s template value is: "+fd.getValue()+" Workorder value is: "+value);
				// Merge rule when the template changed. The template value wins only if
				// isOverwrite is set, the template value is not blank once "&nbsp;" is stripped,
				// and it is not a "Pick List" UDF_CHAR field holding "0". Even then TITLE and
				// DESCRIPTION keep the work order value.
				if(templateChanged){
					if(isOverwrite && 
					   	        fd.getValue() != null &&
								!"".equals(fd.getValue().toString().replaceAll("&nbsp;","").trim()) &&          //Skipping the field if value from template is null or empty.
								(fd.getName().indexOf("UDF_CHAR") == -1 || 						//Skipping all UDFTextField whose type is PickList and value is 0
								!"Pick List".equals(fd.getMajorType()) || 
								!"0".equals(tempValue.toString()))) {
					logger.log(Level.FINE,"#### changeTemplate->true, isOverwrite->true , setting value for "+fd.getName()+" to "+ value);
					if ("TITLE".equals(fd.getName()) || "DESCRIPTION".equals(fd.getName())) {
					  logger.log(Level.FINE,"#### changeTemplate->true, title / desc setting value for "+fd.getName()+" to "+ value);
					  fd.setValue(value);
					  fieldValues.put(fd.getFormName(),value);
					} else {
					  logger.log(Level.FINE,"#### changeTemplate->true, isOverwrite->true, setting formvalue value for "+fd.getName()+" to "+ fd.getValue());
					  fieldValues.put(fd.getFormName(),fd.getValue());
					}
				}
				else {
					logger.log(Level.INFO,"@@@@ inside ifOverwrite = false");
					if (value == null || 
							"".equals(value.toString().replaceAll("&nbsp;","").trim()) || (fd.getName().indexOf("UDF_CHAR") >= 0  && "Pick List".equals(fd.getMajorType()) && "0".equals(value.toString()))) {
						logger.log(Level.FINE,"@@@@ isOverwrite->false, retaining wo values, setting value for "+fd.getName()+" to "+value);
						if ("DESCRIPTION".equals(fd.getName()) || "TITLE".equals(fd.getName())) {
							logger.log(Level.FINE,"@@@@ isOverwrite->false, updating" +fd.getName() + " with wo values "+ value);
							fd.setValue(value);
							fieldValues.put(fd.getFormName(), value);
						} else {
							logger.log(Level.FINE,"@@@@ isOverwrite->false, updating" +fd.getName() + " with template values "+ fd.getValue());
							fieldValues.put(fd.getFormName(), fd.getValue());
						}
					} else {
						logger.log(Level.FINE,"@@@@ isOverwrite->false, retaining wo values, setting value for "+fd.getName()+" to "+value);
						fd.setValue(value);
						fieldValues.put(fd.getFormName(),value);
					}
				} 
				}
				else {
					logger.log(Level.FINE,"!!! changeTemplate->false setting value for "+fd.getName()+" to "+ value);
					fd.setValue(value);
					fieldValues.put(fd.getFormName(),value);
				}
			} catch (Exception se) {
				logger.log( Level.SEVERE,"setWorkOrderValues: Exception setting value ["+value+"] for field:"+fieldName+" from table:"+tableName+" and column:"+columnName,se);
			}
		}
		
		// set the allowed values in the field details for all screen elements which are id based
		if(HdServiceDeskUtil.getInstance().getUserId()!=null) {
		fdIter = fields.iterator();
		while(fdIter.hasNext())
		{
			FieldDetail fd = (FieldDetail) fdIter.next();
			String fieldName = fd.getName();
			if(!fd.getIsUDF())
			{
				Object val = fieldValues.get(fd.getFormName());
				logger.log(Level.FINE, fd.getName()+":-----:"+val);
				if(val != null)
				{
					if(fieldName.equals("URGENCYID"))
					{
						fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition(new Long(val.toString())) ));
					}
					else if(fieldName.equals("IMPACTID"))
					{
						fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition(new Long(val.toString())) ));
					}
					else if(fieldName.equals("REQUESTTYPEID"))
					{
						fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition(new Long(val.toString())) ));
					}
					else if(fieldName.equals("PRIORITYID"))
					{
						fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition(new Long(val.toString())) ));
					}
					else if(fieldName.equals("LEVELID"))
					{
						fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().levelDefinition(new Long(val.toString())) ));
					}
					else if(fieldName.equals("MODEID"))
					{
						fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().modeDefinition(new Long(val.toString()))));
					}
					else if(fieldName.equals("STATUSID")){
						if(request!=null){
						fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinitionFGA(request,new Long(val.toString()))));
						}
					}
					else if(fieldName.equals("CATEGORYID")){
						fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition(new Long(val.toString()))));
					}
					else if(fieldName.equals("CLOSURECODEID")){
						fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().requestClosureCodes(new Long(val.toString()))));
					}
					else if(fieldName.equals("SERVICE")){
						// Under an MSP license the active service map is used regardless of the
						// current value.
						if(ServiceDeskUtil.getInstance().isMSPLicense()){
		                    fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(ServiceCatalogUtil.getInstance().getActiveServiceMap()));
							} else {
							fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.serviceDefinition(new Long(val.toString()))));
						}
					}
				}
			}
		}
		}
		 return fieldValues;
	}
	
	
	/**
	 * Returns a shallow copy of fields without the hidden ones. The FieldDetail objects themselves
	 * are changed in place (display values, names). Only position filtering applies outside "view"
	 * mode.
	 */
	protected ArrayList getRequiredFields(ArrayList fields,String mode, Long woID, DataObject woDO) throws Exception{
		logger.log(Level.FINE,"in getRequiredFields for mode "+mode);
		ArrayList posFields = (ArrayList)fields.clone();
		Iterator fdIter = fields.iterator();
		FieldDetail fd = null;
		String fieldName = null;
		Integer pos = null;
		String displayVal = null;
		String status=null;
		Long userID=null;
		boolean removeTimeSpent=true;
		if(woDO == null){
			userID=WorkOrderUtil.getInstance().getReqIDforWorkorder(woID);
		}
	    else{
	    	if(woDO.containsTable("WorkOrder")){ 
	    	  userID=(Long)woDO.getFirstValue("WorkOrder","REQUESTERID");
	    	}
	    	
	    }
		while(fdIter.hasNext()){
			fd = (FieldDetail)fdIter.next();
			pos = (Integer)fd.getPosition();
			// A field removed here is still processed below, so its display value may still be
			// set.
			if (pos == null || pos.intValue() < 0) {
				logger.log(Level.FINE, "getRequiredFields >> removing field " +fd.getName());
				posFields.remove(fd);
			}
			fieldName = fd.getName();
			if("view".equals(mode)){
				if("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) || "RESOLUTION".equals(fieldName) || "REQUESTERDETAILS".equals(fieldName)){
					posFields.remove(fd);
				}
				else if("CREATEDBYID".equals(fieldName)){				
					displayVal = HdServiceDeskUtil.getInstance().getUserName((Long)fd.getValue());
					fd.setDisplayValue(displayVal);
				}
				else if("DEPTID".equals(fieldName)){
					displayVal = fd.getValue() == null ? "-" : HdServiceDeskUtil.getInstance().getDepartmentName((Long)fd.getValue());
					fd.setDisplayValue(displayVal);
				}
				else if("SLAID".equals(fieldName)){
					displayVal = fd.getValue() == null ? "-" : WorkOrderUtil.getInstance().getSLAName((Long)fd.getValue());
					fd.setDisplayValue(displayVal);
				}	
				else if("TEMPLATEID".equals(fieldName)){					
					displayVal = getTemplateName((Long)fd.getValue());
					fd.setDisplayValue(displayVal);
				}
				else if("SUBCATEGORYID".equals(fieldName))
				{
					Hashtable hash = WorkOrderUtil.getInstance().subCategoryDefinition( (Long) null, new Boolean( true ).booleanValue());
					if (fd.getValue() != null) 
						displayVal = (String) hash.get(fd.getValue());
					fd.setDisplayValue(displayVal);
				}
				else if("ITEMID".equals(fieldName))
				{
					Hashtable hash = WorkOrderUtil.getInstance().itemDefinition( (Long) null, new Boolean( true ).booleanValue());
					if (fd.getValue() != null) 
						displayVal = (String) hash.get(fd.getValue());
					
					fd.setDisplayValue(displayVal);
				}
				else if("GROUPID".equals(fieldName)){
					// In view mode GROUPID and TECHNICIANID are renamed to QUEUEID and OWNERID.
					// This changes the shared FieldDetail.
					fd.setName("QUEUEID");
				}
				else if("TECHNICIANID".equals(fieldName)){
					fd.setName("OWNERID");
				}			
				else if("IMPACTDETAILS".equals(fieldName)){
					fd.setDisplayValue((String)fd.getValue());
				}
				else if("CLOSURECOMMENTS".equals(fieldName)){
					fd.setDisplayValue((String)fd.getValue());
				}
				else if(("COMPLETEDTIME".equals(fieldName)||"RESPONDEDTIME".equals(fieldName)||"RESOLVEDTIME".equals(fieldName)) && (fd.getValue()==null || fd.getValue().equals(new Long("0")))){
					posFields.remove(fd);
				}
				else if("STATUSID".equals(fieldName)){
					// status is only known after STATUSID has been passed in list order. The
					// TIMESPENTONREQ and closure checks below see null for fields that come before
					// it. Once removeTimeSpent turns false it stays false for the rest of the
					// loop.
					status = SDUtil.getStatusInternalName((Long) fd.getValue(),"null");
				}
				else if("SERVICE".equals(fieldName)){
					Hashtable hash = SDUtil.serviceDefinition( (Long) null,Boolean.TRUE.booleanValue());
					if (fd.getValue() != null) 
						displayVal = (String) hash.get(fd.getValue());
					
					fd.setDisplayValue(displayVal);
				}
				if ("TIMESPENTONREQ".equals(fieldName) && fd.getValue() != null) {
					fd.setDisplayValue(WorkOrderUtil.getDisplayTime((Long)fd.getValue()));
				}
				if( "Closed".equalsIgnoreCase(status) || "Resolved".equalsIgnoreCase(status)){
					removeTimeSpent=false;
				}
				if(("TIMESPENTONREQ".equals(fieldName)) && (removeTimeSpent)){
					posFields.remove(fd);
				}
				if(("CLOSURECODEID".equals(fieldName) || "CLOSURECOMMENTS".equals(fieldName))){
				     // Closure fields stay only for a Closed request with the ClosingRequest role,
				     // or a Resolved one with the ResolvingRequest role while aging is enabled.
				     if(!("Closed".equalsIgnoreCase(status) && (ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest"))) && !((ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest"))&& ("Resolved".equalsIgnoreCase(status)) && (WorkOrderUtil.getInstance().isAgingEnabled()))){
				    	 posFields.remove(fd);
				     }
				}
				if("EMAILCC".equals(fieldName)){
					String emailCC = (String)fd.getValue();
					if (emailCC == null || "".equals(emailCC))
						posFields.remove(fd);
					else {
						// Example: "a,b" becomes "a,<br>b".
						emailCC = emailCC.replaceAll(",", ",<br>");
						fd.setValue(emailCC);
						fd.setDisplayValue(emailCC);
					}
				}
				//Editor field display name
				if("EDITORID".equals(fieldName)){
					Long editor = (Long)fd.getValue();
					if (editor == null || editor.equals(""))
						posFields.remove(fd);
					else {
						String editorName = HdServiceDeskUtil.getInstance().getUserName(editor);
						fd.setDisplayValue(editorName);
					}
				}	
			}
		}
		return posFields;
	}
	
	/**
	 * Returns a copy without non-viewable fields; the input list is not changed.
	 */
	protected ArrayList getViewableFields(ArrayList fields) throws Exception{
		ArrayList viewFields = (ArrayList)fields.clone();
		Iterator fdIter = fields.iterator();
		FieldDetail fd = null;
		boolean view = false;
		while(fdIter.hasNext()){
			fd = (FieldDetail)fdIter.next();
			view = fd.getViewable();
			if (view == false)
			{
				viewFields.remove(fd);
			}
		}
		return viewFields;
	}
	
	public ArrayList getTemplateFieldDetails(Object requestTemplate, String user) throws Exception{
		return getTemplateFieldDetails(null, requestTemplate, user);
	}
	
	/**
	 * requestTemplate may be an id or a name. Text that is not a number is taken as a name, and
	 * null or "" means "Default Request". Any user other than "requester" gets the technician
	 * list.
	 */
	public ArrayList getTemplateFieldDetails(HttpServletRequest request,Object requestTemplate, String user) throws Exception{
		long startTime = 0;
		long endTime = 0;
		startTime = System.nanoTime();
		
		String reqTemplate = "";
		Long requestTemplateID = null;
		logger.log(Level.FINE, "in getTemplateFieldDetails >> requestTemplate:"+requestTemplate+" userType:"+user);
		if(requestTemplate != null && !requestTemplate.equals("")){
		try{
		requestTemplateID = new Long(requestTemplate.toString());
		 reqTemplate = getTemplateName(requestTemplateID);
		 }
		 catch(NumberFormatException nfe){
		 	reqTemplate = requestTemplate.toString();
		 }catch(Exception ue){
		 logger.log(Level.SEVERE, "UnKnown exception in getTemplateFieldDetails :" +requestTemplate, ue);
		 }
		}else{
		reqTemplate = "Default Request";
		}
		logger.log(Level.FINE, "reqTemplate is "+reqTemplate);
		if(requestTemplateID == null){
		requestTemplateID = getTemplateId(reqTemplate);
		}
		String usr;
		if("requester".equalsIgnoreCase(user)){
			usr = "_REQ";
		}else{
			usr = "_TCH";
		}
		// Example: template 5 for a requester gives "REQUEST_TEMPLATE_FIELD_DETAILS_5_REQ".
		String cacheName = "REQUEST_TEMPLATE_FIELD_DETAILS_"+requestTemplateID.toString()+usr;
        logger.log(Level.FINE, "getting templateFieldDetails from cache "+cacheName);
        
        Long serviceId = null;
        try {
			if (request != null) {
				String serviceIdStr = request.getParameter("serviceId");
				if (serviceIdStr != null) {
					serviceId = new Long(serviceIdStr);
				}
			}
			if (serviceId == null) {
				serviceId = getParentService(requestTemplateID);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception @ getTemplateFieldDetails(...) - {0}", e);
		}
		// The service id is stored in the thread local for the current thread before the field
		// list is built below.
		if(serviceId!=null){
			HashMap locals = new HashMap();
			locals.put("SERVICEID", serviceId);
			SDPThreadLocal.set(locals);
		}

        ArrayList fields = (ArrayList)CacheManager.getCacheRepository().getFromCache(cacheName, requestTemplateTableNames, false);
        // "Default Service Item" is always rebuilt, even when a cached list exists.
        if(fields==null || fields.size()==0 || "Default Service Item".equals(reqTemplate))
        {
	        logger.log( Level.FINE, "Creating "+cacheName+" Cache form scratch for template "+requestTemplateID );
	        //initialize the fieldDetail so that we can cache it
	        fields = new ArrayList(25);
	        fields.addAll(getDefaultFields());
	        logger.log(Level.FINE, "getTemplateFieldDetails >>  default field size "+fields.size()+"fields are :"+fields);
	        //adding the UDF fields @ the end of the existing list
	        fields.addAll(getUDFFields());
	        logger.log(Level.FINE, "getTemplateFieldDetails >>  total field size "+fields.size());
	        // based on the template set the default values.
	        DataObject fcDO = getCustomizerDataForTemplate(reqTemplate);
	        setTemplateDefaultValues(fields, reqTemplate, fcDO);
	        
			//This method will set the field constraints bases on the user
	        setFieldConstraints(fields, reqTemplate, user, fcDO);
	
	        if("requester".equalsIgnoreCase(user))
	        {
	            fields = removeUnWantedFields(fields, reqTemplate, user, fcDO);
	        }
			
			//add the whole object to the cache
	        logger.log(Level.FINE, "adding templateFieldDetails to cache "+cacheName);
	        // The cache gets a shallow copy of the list. The loop below clones each FieldDetail so
	        // that callers changing the returned fields never touch the cached instances.
	        CacheManager.getCacheRepository().addToCache(cacheName, fields.clone(), requestTemplateTableNames);
		}
		ArrayList clonedFields = new ArrayList(fields.size());
		Iterator fdIter = fields.iterator();
		FieldDetail fdCloned = null;
		while(fdIter.hasNext()){
			FieldDetail fd = (FieldDetail)fdIter.next();
			fdCloned = (FieldDetail)fd.clone();
			// Looks for the key whose name is "Open". If none matches, statId is the last key
			// enumerated, or null for an empty table. Hashtable key order is unspecified.
			if(fdCloned.getName().equals("STATUSID")){
				Long statId = null;
				Hashtable statusDef = WorkOrderUtil.getInstance().statusDefinition();
				Enumeration en = statusDef.keys();
				while(en.hasMoreElements()){
					 statId = (Long) en.nextElement();
					String val = (String) statusDef.get(statId);
					if(val.equals("Open")){
						break;
					}
				}
				if(request != null){
				// getInstance is static, so this call works even though woUtil stays null.
				fdCloned.setAllowedValues(HdServiceDeskUtil.getAsArrayList(woUtil.getInstance().statusDefinitionFGA(request, statId)));
				}			
			}else if(fdCloned.getName().equals("SITEID") || fdCloned.getName().equals("TECHNICIANID") || fdCloned.getName().equals("GROUPID")){
				addSGTAllowedValuesForFeildDetails(fdCloned);
			}
			clonedFields.add(fdCloned);
		}
		return clonedFields;
	}
        
    protected void setTemplateDefaultValues(ArrayList fields, String reqTemplate, DataObject fcDO) throws Exception {
        // Limits the column aliases to those of WorkOrder_Fields.
        Criteria gdcr = new Criteria( Column.getColumn("ColumnAliases","TABLENAME"),"WorkOrder_Fields", 0);
        setTemplateDefaultValues(fields, reqTemplate, fcDO, gdcr);
    }

}
