package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WOTemplateUtil {

    /**
     * Logger object
     */
    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

    /**
     * Builds a query for a single work order with its states, UDF, resolution, queue and
     * description data. woID must be numeric: new Long throws NumberFormatException on anything
     * else, including null. udfTable must be a table keyed by WORKORDERID.
     */
    protected SelectQuery getWorkOrderSQL (String woID, String udfTable) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        String[] woColumnName = {"WORKORDERID"};
        // join type 2 is an inner join, 1 a left join
        Join join_WO_States = new Join ("WorkOrder", "WorkOrderStates", woColumnName, woColumnName, 2);
        // Only WorkOrderStates is an inner join, so a work order with no states row returns no row
        // at all. The other joins are left joins, so missing UDF, resolution, queue or description
        // rows still return the work order with nulls.
        Join join_WO_Fields = new Join ("WorkOrder", udfTable, woColumnName, woColumnName, 1);
        Join join_Resolution = new Join ("WorkOrder", "RequestResolution", woColumnName, 
        		new String[] {"REQUESTID"}, 1);
        Join join_Group = new Join ("WorkOrder", "WorkOrder_Queue", woColumnName, 
        		new String[] {"WORKORDERID"}, 1);
        Join join_Desc = new Join ("WorkOrder", "WorkOrderToDescription", woColumnName, woColumnName, 1);
        // Comparator 0 is equality; the criteria limits the result to the one work order.
        Criteria wocr = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long(woID), 0);
        
        sql.setCriteria(wocr);
        sql.addJoin(join_WO_States);
        sql.addJoin(join_WO_Fields);
        sql.addJoin(join_Resolution);
        sql.addJoin(join_Group);
        sql.addJoin(join_Desc);
                sql.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        sql.addSelectColumn(Column.getColumn(udfTable, "*"));
        sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "*"));
        sql.addSelectColumn(Column.getColumn("RequestResolution", "RESOLUTION"));
        sql.addSelectColumn(Column.getColumn("RequestResolution", "REQUESTID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
                logger.log(Level.FINE, "getWorkOrderSQL >>> "+sql);
        return sql;
    }

    /**
     * Maps a template field name to its table and column by appending to the two buffers, so
     * callers must pass empty buffers. For an unknown name both buffers stay unchanged and only a
     * warning is logged.
     */
    protected void setTableColumn (StringBuffer tableName, StringBuffer columnName, String fieldName) throws Exception {
        // GROUPID and QUEUEID are aliases; both resolve to WorkOrder_Queue.QUEUEID.
        if ("GROUPID".equals(fieldName) || "QUEUEID".equals(fieldName)){
            tableName.append("WorkOrder_Queue");
            columnName.append("QUEUEID");
        }
        else if ("TECHNICIANID".equals(fieldName) || "OWNERID".equals(fieldName)) {
            tableName.append("WorkOrderStates");
            columnName.append("OWNERID");
        }
        else if ("RESOLUTION".equals(fieldName)) {
            tableName.append("RequestResolution");
            columnName.append("RESOLUTION");
        }
        else if ("REQUESTERDETAILS".equals(fieldName)) {
            tableName.append("WorkOrder");
            columnName.append("REQUESTERID");
        }
        else if ("TITLE".equals(fieldName) || "MODEID".equals(fieldName) || "CREATEDBYID".equals(fieldName) || "CREATEDTIME".equals(fieldName)
                 || "RESPONDEDTIME".equals(fieldName) || "DUEBYTIME".equals(fieldName) || "COMPLETEDTIME".equals(fieldName)
                 || "RESOLVEDTIME".equals(fieldName) || "WORKSTATIONID".equals(fieldName) || "TIMESPENTONREQ".equals(fieldName)
                 || "SITEID".equals(fieldName) || "TEMPLATEID".equals(fieldName) || "SLAID".equals(fieldName) || "DEPTID".equals(fieldName) || "SERVICE".equals(fieldName)) {
            tableName.append("WorkOrder");
            // SERVICE is the only name in this group whose column differs; it resolves to
            // SERVICEID.
            if("SERVICE".equals(fieldName)){
            	columnName.append("SERVICEID");
            }else{
            	columnName.append(fieldName);
            }
        }
        else if ("DESCRIPTION".equals(fieldName)) {
            tableName.append("WorkOrderToDescription");
            columnName.append("FULLDESCRIPTION");
        }
        else if ("CATEGORYID".equals(fieldName) || "SUBCATEGORYID".equals(fieldName) || "ITEMID".equals(fieldName) || "PRIORITYID".equals(fieldName)
                 || "LEVELID".equals(fieldName) || "STATUSID".equals(fieldName) || "REQUESTTYPEID".equals(fieldName)
                 || "IMPACTDETAILS".equals(fieldName) || "IMPACTID".equals(fieldName) || "URGENCYID".equals(fieldName) || "CLOSURECODEID".equals(fieldName)
                 || "CLOSURECOMMENTS".equals(fieldName) || "LAST_TECH_UPDATE".equals(fieldName)) {
            tableName.append("WorkOrderStates");            
            columnName.append(fieldName);
        }
        else if ("EMAILCC".equals(fieldName)) {
            tableName.append("WorkOrderStates");
            columnName.append("EMAIL_CC");
        }
        else if ("EDITORID".equals(fieldName)) {
            tableName.append("WorkOrderStates");
            columnName.append("EDITORID");
        }
        else if ("CREATEDDATE".equals(fieldName)) {
            tableName.append("WorkOrder");
            columnName.append("CREATEDTIME");
        }
        else if ("DUEBYDATE".equals(fieldName)) {
            tableName.append("WorkOrder");
            columnName.append("DUEBYTIME");
        }
        else if ("FR_DUETIME".equals(fieldName)) {
            tableName.append("WorkOrder");
            columnName.append("FR_DUETIME");
        }
        else if ("RESOLVEDDATE".equals(fieldName)) {
            tableName.append("WorkOrder");
            columnName.append("RESOLVEDTIME");
        }
        else if ("COMPLETEDDATE".equals(fieldName)) {
            tableName.append("WorkOrder");
            columnName.append("COMPLETEDTIME");
        }
        else if ("RESPONDEDDATE".equals(fieldName)) {
            tableName.append("WorkOrder");
            columnName.append("RESPONDEDTIME");
        }
        else
            logger.log (Level.WARNING, "No column found for  Field " + fieldName);
    }

    /**
     *
     * Method to set WO Form values.
     */
    public void setWorkorderFormValues(WorkOrderForm woForm, HashMap fieldValues) throws Exception {
        logger.log(Level.FINE, "In setWorkorderFormValues "+fieldValues);
        Iterator fvIter = fieldValues.keySet().iterator();
        while(fvIter.hasNext()) {
            String beanName = (String) fvIter.next();
            // A null value becomes "" and is then skipped, so a null entry never clears a form
            // property.
            String value = (fieldValues.get(beanName)!=null)?fieldValues.get(beanName).toString():"";
            Method method = null;
            if(  !"".equals(value) ) {
                try {
                	String methodName= getSetter(beanName);
                	// "String".getClass() is String.class, so only setters taking a single String
                	// argument are found.
                	method = woForm.getClass().getMethod(methodName, "String".getClass());
                    method.invoke(woForm,value);
                    logger.log(Level.FINE, "invoked method "+method+" with value "+value);
                }
                catch(Exception ce) {
                    logger.log (Level.SEVERE, "setWorkorderFormValues >> Unable to set value: "+value+" for Bean Property: "+beanName+" through method "+method+".\n"+ ce.getMessage());
                }
            }
        }
    }
    
    /**
     *
     * Method to set WO Form values.
     */
    public void setWorkorderFormValues(WorkOrderForm woForm, ArrayList fields) throws Exception {
        logger.log(Level.FINE, "In setWorkorderFormValues ");
        Iterator fdIter = fields.iterator();
        while(fdIter.hasNext()) {
            FieldDetail fd = (FieldDetail) fdIter.next();
            fd.getName();
            String beanName = fd.getFormName();
            String value = (fd.getValue()!=null)?fd.getValue().toString():"";
            Method method = null;
            // Fields whose form name is "noProperty" have no form bean property and are skipped,
            // as are empty values.
            if( (!"".equals(value)) && (!"noProperty".equals(beanName)) ) {
                try {
                	String methodName= getSetter(beanName);
                	method = woForm.getClass().getMethod(methodName, "String".getClass());
                    method.invoke(woForm,value);
                    logger.log(Level.FINE, "invoked method "+method+" with value "+value);
                }
                catch(Exception ce) {
                    logger.log (Level.SEVERE, "setWorkorderFormValues >> Unable to set value: "+value+" for Bean Property: "+beanName+" through method "+method+".\n"+ ce.getMessage());
                }
            }
        }
    }
    
    /**
     *
     * Method to get all the fields in Template
     */
    public Set getTemplateFieldSet(String reqTemplateName) throws Exception {
        return getTemplateFieldSet(reqTemplateName,(String) null);
    }
    
    /**
     *
     * Method to get all the fields in Template
     */
    public Set getTemplateFieldSet(String reqTemplateName,String userType) throws Exception {
    	
    	ArrayList tableNames = new ArrayList(2);
		tableNames.add("Form_Customizer");
		tableNames.add("ColumnAliases");
    	// Cache key per template, e.g. template "Default" gives "Default_FCDO" and form name
    	// "WorkOrder_Default".
    	String cacheName = reqTemplateName.concat("_FCDO");
    	
        Set templateFieldSet = new HashSet();
        String formName = "WorkOrder_"+reqTemplateName;
        
        Criteria crit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), formName, 0);
        
        // The entry is registered against Form_Customizer and ColumnAliases.
        DataObject fcDO = (DataObject) CacheManager.getCacheRepository().getFromCache(cacheName, tableNames, Boolean.TRUE.booleanValue());
        
        // A cached object without the Form_Customizer table is treated as a miss and refetched.
        if (fcDO == null || !fcDO.containsTable("Form_Customizer")) {
			// The fetch filters on FORM_NAME only, so the cache holds every row of the form. The
			// INDEX_TECH and VIEWABLE filters below are applied to the cached object on each call.
			fcDO = DataAccessUtil.getInstance().get("Form_Customizer", crit);
			CacheManager.getCacheRepository().addToCache(cacheName, fcDO, tableNames);
		}
        
        // comparator 1: INDEX_TECH not equal to -1
        crit = crit.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_TECH"), Integer.valueOf(-1), 1)); 
        // Only the "Requester" user type is limited to viewable fields; any other type, including
        // null from the one-argument overload, gets every placed field.
        if( "Requester".equals(userType) ) {
            crit = crit.and(new Criteria(Column.getColumn("Form_Customizer", "VIEWABLE"), Boolean.TRUE, 0));
        }
        Iterator fcRows = fcDO.getRows("Form_Customizer", crit);
        while(fcRows.hasNext()) {
            Row fcRow = (Row) fcRows.next();
            String fieldName = (String) fcRow.get("FIELD_NAME");
            templateFieldSet.add(fieldName);
        }
        logger.log(Level.FINE, "templatefield set for "+userType+" is "+templateFieldSet);
        return templateFieldSet;
    }

    /**
     *
     * Method to get the base template fields
     */
    public Set getAllTemplateFieldSet() throws Exception {
        // Returns a new set on each call, so callers may change it. The names are lowercase, the
        // same form resetRemovedTemplateFields checks for.
        Set allFieldSet = new HashSet();
        String[] basefieldList = {"status","mode","level","priority","technician","group","category","subcategory","item","requesttype","impact","impactdetails","urgency","service"};
        for(int i=0;i<basefieldList.length;i++) {
            allFieldSet.add(basefieldList[i]);
        }
        return allFieldSet;
    }
    
    /**
     *
     * Method to return List of fields from ArrayList of field details
     */
    public ArrayList getTemplateFieldList(ArrayList fieldDetails) throws Exception {
        ArrayList fieldNameList = new ArrayList(25);
        Iterator fdIter = fieldDetails.iterator();
        while(fdIter.hasNext()) {
            FieldDetail fd = (FieldDetail) fdIter.next();
            fieldNameList.add(fd.getName());
        }
        return fieldNameList;
    }

    /**
     * Method to get and return the ArrayList of FieldDetail objects for a WO
     */
    public ArrayList getWOFieldDetails(HttpServletRequest request, String woID, String mode) throws Exception {
        boolean isArchiveMode = false;
        return getWOFieldDetails(request, woID, mode, isArchiveMode);
    }

    /**
     * Reads the work order from the archive when isArchiveMode is set
     */
    public ArrayList getWOFieldDetails(HttpServletRequest request, String woID, String mode, boolean isArchiveMode) throws Exception {
    	DataObject woDO = null;
        Object templateId=null;
        if(!isArchiveMode){
        	// Live work orders read TEMPLATEID from WorkOrder, archived ones from Arc_WorkOrder.
        	woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(woID));
        	templateId = woDO.getFirstValue("WorkOrder", "TEMPLATEID");
        }
        else{
        	woDO = SDArchiveWOUtil.getInstance().getArchiveWorkOrder(new Long(woID));
        	templateId = woDO.getFirstValue("Arc_WorkOrder", "TEMPLATEID");
        }
        String userType = HdServiceDeskUtil.getInstance().getUserType();
        return getWorkOrderFieldDetails(request, templateId, userType, woID, mode, woDO,isArchiveMode,false);
    }
    
    /**
     * This method return the removed fields in template
     */
    public ArrayList getRemovedTemplateFields(Long oldReqTemplateID, Long newReqTemplateID) throws Exception{
        ArrayList unUsedFields = new ArrayList(5);
        String oldReqTemplateName = getTemplateName(oldReqTemplateID);
        String newReqTemplateName = getTemplateName(newReqTemplateID);
        Set oldFieldSet = getTemplateFieldSet(oldReqTemplateName);
        Set newFieldSet = getTemplateFieldSet(newReqTemplateName);
        oldFieldSet.removeAll(newFieldSet);
        Iterator setIter = oldFieldSet.iterator();
        while(setIter.hasNext()) {
            unUsedFields.add(setIter.next().toString());
        }
        return unUsedFields ;
    }
    
    /**
     * This method resets the value of fields which are not present in the new Template
     */
    public void resetRemovedTemplateFields(Long[] woIDs, ArrayList fieldNames, DataObject dobj) throws Exception{
    	logger.log(Level.INFO, "In resetRemovedTemplateFields for fields "+fieldNames);
    	if( (fieldNames!=null) && (fieldNames.size()!=0) ) {
    		// Missing tables are only logged; processing still goes on.
    		if( (dobj!=null) && ( !dobj.containsTable("WorkOrder") || !dobj.containsTable("WorkOrderStates") || !dobj.containsTable("WorkOrder_Fields") ) ) {
    			logger.log(Level.WARNING,"resetRemovedTemplateFields >> Data object does not contain all required tables "+dobj);	
    		}
	        // Removing the group deletes the WorkOrder_Queue mapping rows instead of setting a
	        // column to null.
	        if( fieldNames.contains("group") ) {
	    		if( dobj == null )  {
	    			// comparator 8: WORKORDERID in woIDs
	    			ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woIDs, 8));
	    		}
	    		else {
	    			Row groupRow = dobj.getRow("WorkOrder_Queue");
	    			if(groupRow!=null) {
	    				dobj.deleteRow(groupRow);
	    			}
	    		}
	    	}
	    	if( fieldNames.contains("mode") ) {
	    		if( dobj == null ) {
	    			Criteria getWOs = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woIDs, 8);
	    	        UpdateQuery updateQuery = null;
	    	        updateQuery = new UpdateQueryImpl("WorkOrder");
	    	        updateQuery.setCriteria(getWOs);
	    	        updateQuery.setUpdateColumn("MODEID", null);
	    			ResourcesUtil.getInstance().getPersistenceRemote().update(updateQuery);
	    		}
	    		else {
	    			Row woRow = dobj.getRow("WorkOrder");
	    			woRow.set("MODEID", null);
	    			dobj.updateRow(woRow);
	    		}    		
	    	}
	    	// All of the listed fields live in WorkOrderStates, so a single update clears every
	    	// selected column at once.
	    	if( fieldNames.contains("category")||fieldNames.contains("subcategory")||fieldNames.contains("item")||fieldNames.contains("priority")||fieldNames.contains("level")||
	    		fieldNames.contains("technician")||fieldNames.contains("impact")||fieldNames.contains("impactdetails")||fieldNames.contains("urgency")||
	    		fieldNames.contains("requesttype") ) {
	    		if( dobj == null ) {
	    		
			    	Criteria getWOs = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woIDs, 8);
			    	UpdateQuery updateQuery = null;
			        updateQuery = new UpdateQueryImpl("WorkOrderStates");
			        updateQuery.setCriteria(getWOs);
			        if( fieldNames.contains("category") )
			            updateQuery.setUpdateColumn("CATEGORYID", null);
			        if( fieldNames.contains("subcategory") )
			            updateQuery.setUpdateColumn("SUBCATEGORYID", null);
			        if( fieldNames.contains("item") )
			            updateQuery.setUpdateColumn("ITEMID", null);
			        if( fieldNames.contains("priority") )
			            updateQuery.setUpdateColumn("PRIORITYID", null);
			        if( fieldNames.contains("level") )
			            updateQuery.setUpdateColumn("LEVELID", null);
			        // "technician" is stored in the OWNERID column.
			        if( fieldNames.contains("technician") )
			            updateQuery.setUpdateColumn("OWNERID", null);
			        if( fieldNames.contains("impact") )
			            updateQuery.setUpdateColumn("IMPACTID", null);
			        if( fieldNames.contains("impactdetails") )
			            updateQuery.setUpdateColumn("IMPACTDETAILS", null);
			        if( fieldNames.contains("urgency") )
			            updateQuery.setUpdateColumn("URGENCYID", null);
			        if( fieldNames.contains("requesttype") )
			            updateQuery.setUpdateColumn("REQUESTTYPEID", null);
			        logger.log(Level.FINE, "resetRemovedTemplateFields >> update query for WORKORDERSTATES "+updateQuery);
			    	ResourcesUtil.getInstance().getPurePersistenceRemote().update(updateQuery);
	    		}
	    		else {
	    			Row wosRow = dobj.getRow("WorkOrderStates");
	    			if( fieldNames.contains("category") )
	    				wosRow.set("CATEGORYID", null);
			        if( fieldNames.contains("subcategory") )
			        	wosRow.set("SUBCATEGORYID", null);
			        if( fieldNames.contains("item") )
			        	wosRow.set("ITEMID", null);
			        if( fieldNames.contains("priority") )
			        	wosRow.set("PRIORITYID", null);
			        if( fieldNames.contains("level") )
			        	wosRow.set("LEVELID", null);
			        if( fieldNames.contains("technician") )
			        	wosRow.set("OWNERID", null);
			        if( fieldNames.contains("impact") )
			        	wosRow.set("IMPACTID", null);
			        if( fieldNames.contains("impactdetails") )
			        	wosRow.set("IMPACTDETAILS", null);
			        if( fieldNames.contains("urgency") )
			        	wosRow.set("URGENCYID", null);
			        if( fieldNames.contains("requesttype") )
			        	wosRow.set("REQUESTTYPEID", null);
			        logger.log(Level.FINE, "resetRemovedTemplateFields >> updated row for WORKORDERSTATES "+wosRow);
			        dobj.updateRow(wosRow);
	    		}
	    	}
	    	
	        // UDF fields are cleared last. Field names that are not UDF aliases are ignored there.
	        resetUDFFields(woIDs, fieldNames, dobj);
    	}
    }
    
    /**
     * Clears the WorkOrder_Fields columns whose UDF alias appears in fieldNames. The aliases are
     * matched after the map passes through getUdfInLowerCase.
     */
    protected void resetUDFFields(Long[] woIDs, ArrayList fieldNames, DataObject dobj) throws Exception {
    	logger.log(Level.FINE, "in resetUDFFields for fields : "+fieldNames);
    	Map udfMap = WorkOrderUtil.getInstance().getUDFAliasesMap(true);
    	udfMap = getUdfInLowerCase(udfMap);
    	Iterator fnIter = fieldNames.iterator();
    	if( dobj == null ) {
    		Criteria getWOs = new Criteria(Column.getColumn("WorkOrder_Fields", "WORKORDERID"), woIDs, 8);
    		UpdateQuery updateQuery = null;
    		updateQuery = new UpdateQueryImpl("WorkOrder_Fields");
    		updateQuery.setCriteria(getWOs);
    		boolean found = false;
    		while(fnIter.hasNext()) {
    			String aliasName = (String) fnIter.next();
    			String colName = (String)udfMap.get(aliasName);
    			if( colName != null ) {
    				updateQuery.setUpdateColumn(colName,null);
    				found = true;
    			}
	        }
	        // The update is sent only if at least one alias matched, so no update runs with no
	        // columns.
	        if(found) {
    			logger.log(Level.FINE, "resetUDFFields >> update query for WORKORDER_FIELDS "+updateQuery);
    			ResourcesUtil.getInstance().getPersistenceRemote().update(updateQuery);
	        }
    		
    	}
    	else {
    		Row wofRow = dobj.getRow("WorkOrder_Fields");
    		// If the data object has no WorkOrder_Fields row, nothing is changed.
    		if( wofRow != null ) {
    			while(fnIter.hasNext()) {
        			String aliasName = (String) fnIter.next();
        			String colName = (String)udfMap.get(aliasName);
        			if( colName != null ) {
        				logger.log(Level.FINE, "setting WorkOrder_Fields."+colName+" to null");
        				wofRow.set(colName,null);
        			}
    	        }
    			logger.log(Level.FINE, "resetUDFFields >> updated row for WORKORDER_FIELDS "+wofRow);
    			dobj.updateRow(wofRow);
    		}
    	}
    }
}
