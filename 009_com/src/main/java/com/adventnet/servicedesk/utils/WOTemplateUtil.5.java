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
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WOTemplateUtil {

  private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

  /**
   * mode must be "add", "edit" or "view", and userType must be non-null for edit and view.
   * Otherwise the arrays stay null and the loop below fails.
   */
  protected ArrayList getWOExtraFields(String mode, String userType, Integer startPos) throws Exception {
		logger.log(Level.FINE, "in getWOExtraFields >> mode: "+mode+" userType:"+userType+" startPos:"+startPos);
		// Odd start positions move up to the next even one, e.g. 7 becomes 8. Even values are
		// kept.
		if(startPos % 2 != 0) {
			startPos++;
		}
		String[] baseFLId = null;
		String[] baseFLName = null;
		String[] baseFLType = null;
		String[] baseFLForm = null;
		if("add".equals(mode)) {
			baseFLId   = new String[]{"ATTACHMENT"};
			baseFLName = new String[]{"sdp.common.attachments"};
			baseFLType = new String[]{"attachment"};
			baseFLForm = new String[]{"attachments"};
		}
		else if("edit".equals(mode)) {
			if(userType.toLowerCase().equals("technician")) {
				baseFLId   = new String[]{"CREATEDDATE","RESPONDEDDATE","DUEBYDATE","RESOLVEDDATE","COMPLETEDDATE", "FR_DUETIME","ATTACHMENT","REASON"};
				baseFLName = new String[]{"sdp.requests.common.createddate","sdp.requests.viewrequest.respondeddate","sdp.requests.newrequest.duebydate","sdp.requests.viewrequest.resolveddate","sdp.requests.viewrequest.completeddate", "sdp.request.details.responsetime","sdp.common.attachments","sdp.request.edit.reason"};
				baseFLType = new String[]{"createddate","respondeddate","duebydate","resolveddate","completeddate", "frduebydate","attachment","reason"};
				baseFLForm = new String[]{"createdTime","respondedTime","dueByDate","resolvedTime","completedTime", "frDueByDate", "attachments", "memo"};
			}
			else {
				baseFLId = new String[]{"ATTACHMENT","REASON"};
				baseFLName = new String[]{"sdp.common.attachments","sdp.request.edit.reason"};
				baseFLType = new String[]{"attachment","reason"};
				baseFLForm = new String[]{"attachments", "memo"};
			}
		}
		else if("view".equals(mode)) {
			if(userType.toLowerCase().equals("technician")) {
				baseFLId   = new String[]{"CIID","CREATEDBYID","DEPTID","SLAID","TEMPLATEID","CREATEDTIME","RESPONDEDTIME","DUEBYTIME","RESOLVEDTIME","COMPLETEDTIME","TIMESPENTONREQ","FR_DUETIME","CLOSURECODEID","CLOSURECOMMENTS","LAST_TECH_UPDATE"};
				baseFLName = new String[]{"sdp.helpdesk.common.cis","sdp.requests.viewrequest.createdby","sdp.requests.common.dept","sdp.admin.sla.title","sdp.admin.requesttemplate.template","sdp.requests.common.createddate","sdp.requests.newrequest.respondeddate","sdp.requests.newrequest.duebydate","sdp.requests.viewrequest.resolveddate","sdp.requests.viewrequest.completeddate","sdp.reportcols.mod1.timespent", "sdp.request.details.responsetime","sdp.request.closurecode", "sdp.request.closurecomments", "sdp.requests.common.lastUpdateTime"};
				baseFLType = new String[]{"workstationid","createdby","department","sla","templateName","createddate","respondedtime","duebydate","resolvedtime","completedtime","timespenttoreq", "frduebydate","closurecode","closurecomments","lasttechupdate"};
				baseFLForm = new String[]{"workstationID", "createdByID", "department","sla","templateName","createdTime","respondedTime","dueByDate","resolvedTime","completedTime","timeSpentToReq", "frDueByDate","closureCode","closureComments","lastTechUpdate"};
			}
			else {
				baseFLId   = new String[]{"CIID","CREATEDBYID","DEPTID","TEMPLATEID","CREATEDTIME","RESPONDEDTIME","DUEBYTIME","RESOLVEDTIME","COMPLETEDTIME","TIMESPENTONREQ", "LAST_TECH_UPDATE" };
				baseFLName = new String[]{"sdp.helpdesk.common.cis","sdp.requests.viewrequest.createdby","sdp.requests.common.dept","sdp.admin.requesttemplate.template","sdp.requests.common.createddate","sdp.requests.newrequest.respondeddate","sdp.requests.newrequest.duebydate","sdp.requests.viewrequest.resolveddate","sdp.requests.viewrequest.completeddate","sdp.reportcols.mod1.timespent", "sdp.requests.common.lastUpdateTime"};
				baseFLType = new String[]{"workstationid","createdby","department","templateName","createddate","respondedtime","duebydate","resolvedtime","completedtime","timespenttoreq", "lasttechupdate"};
				baseFLForm = new String[]{"workstationID", "createdByID","department","templateName",  "createdTime","respondedTime","dueByDate","resolvedTime","completedTime","timeSpentToReq",  "lastTechUpdate"};
			}
		}
		ArrayList fldList = new ArrayList();
		// The four arrays are parallel: index i of each describes the same field, so they must
		// keep equal length and order.
		for(int i=0; i<baseFLId.length; i++) {
			FieldDetail fd = new FieldDetail(baseFLId[i], baseFLName[i], baseFLType[i]);
			if(fd.getName().equals("REASON") || fd.getName().equals("ATTACHMENT")) {
				fd.setColspan(2);
			}
			else {
				fd.setColspan(1);
			}
			fd.setFormName(baseFLForm[i]);
			// Positions grow by one per field whatever its colspan, e.g. start 6 with three fields
			// gives 6, 7, 8.
			fd.setPosition(startPos++);
			// Every field gets a non-null empty list; only the closure code field is filled with
			// values.
			fd.setAllowedValues(new ArrayList());
			if(fd.getName().equals("CLOSURECODEID")) {
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().requestClosureCodes()));
			}
			fldList.add(fd);
		}
		return fldList;
	}
  
  /**
   * Inserts newField relative to the field named referenceFieldID and returns false, leaving the
   * list unchanged, when no such field exists. Position values of the fields are not renumbered.
   */
  public boolean insertField(FieldDetail newField, ArrayList fieldList, String referenceFieldID, String beforeAfter, int numBefAft) {
		logger.log(Level.FINE, "in insertField >>> referenceFieldID: "+referenceFieldID+" beforeAfter: "+beforeAfter+" numBefAft: "+numBefAft);
		int pos = 0;
		boolean found = false;
		if(numBefAft < 1) {
			numBefAft = 1;
		}
		for(Iterator fdIter = fieldList.iterator(); fdIter.hasNext();) {
			FieldDetail fd = (FieldDetail)fdIter.next();
			if(fd.getName().equals(referenceFieldID)) {
				if("before".equalsIgnoreCase(beforeAfter)) {
					// With the reference at index 4, "before" 1 inserts at 4 (directly before it)
					// and "before" 2 at 3, never below 0. "After" 1 inserts at 5 and "after" 2 at
					// 6. Any other beforeAfter value inserts at 4. An index past the list size
					// makes add throw.
					pos = Math.max(0, pos-(numBefAft-1));
				}
				else if("after".equalsIgnoreCase(beforeAfter)) {
					pos += numBefAft;
				}
				logger.log(Level.FINE, "inserting new field "+newField.getName()+" at "+pos);
				fieldList.add(pos, newField);
				found = true;
				// Adding to the list while its iterator is open is only tolerated because the loop
				// ends right here; another next() call would throw
				// ConcurrentModificationException.
				break;
			}
			else {
				pos++;
			}
		}
		return found;
	}
	
	/**
	 * Returns the highest position, plus one when that field spans two columns. For example,
	 * positions 3 and 5 with 5 at colspan 2 give 6, and an empty list gives 0.
	 */
	protected Integer getMaxPosition(ArrayList fields) {
		Integer maxPos = 0;
		for(Iterator fdIter = fields.iterator(); fdIter.hasNext();) {
			FieldDetail fd = (FieldDetail)fdIter.next();
			Integer pos = fd.getPosition();
			if(pos>maxPos) {
				maxPos = fd.getColspan()==2? pos+1 : pos;
			}
		}
		return maxPos;
	}
  
  /**
   * "dueByDate" becomes "setDueByDate". The property must be non-empty or substring throws.
   */
  public String getSetter(String property) {
		StringBuffer setter = new StringBuffer("set");
		setter.append(property.substring(0,1).toUpperCase());
		setter.append(property.substring(1,property.length()));
		return setter.toString();
	}
	
	public String getGetter(String property) {
		StringBuffer getter = new StringBuffer("get");
		getter.append(property.substring(0,1).toUpperCase());
		getter.append(property.substring(1,property.length()));
		return getter.toString();
	}
  
    public void setTemplateTasks(String reqtemplate,Boolean selectAll,String woid,HttpServletRequest request)
    		throws Exception
    {
    	logger.log(Level.FINE,"in setTemplateTasks for template "+reqtemplate+"  woid "+woid);
    	
    	DataObject templateTaskDO=TemplateTaskReqUtils.getInstance().getTemplateTasks(reqtemplate);
    	// When the template has no tasks, none of the request attributes below are set.
    	if(templateTaskDO.containsTable("TaskTemplateDetails"))
    	{
    		logger.log(Level.FINE,"tasks exists for template ");
    	   request.setAttribute("TemplateTasksPresent", "true");
    		 
    		 DataObject woTTaskDO=null;
		     if(woid != null)
		     {
		    	 	//getting all associated tasks for the workorder
		    	 SelectQuery sql=new SelectQueryImpl(Table.getTable("WO_Template_Tasks"));
				    // woid and reqtemplate must parse as longs here, or NumberFormatException is
				    // thrown.
				    Criteria cr=new Criteria(Column.getColumn("WO_Template_Tasks","WORKORDERID"),new Long(woid),0);
				    cr=cr.and(new Criteria(Column.getColumn("WO_Template_Tasks","WO_TEMPLATEID"),new Long(reqtemplate),0));
				    sql.setCriteria(cr);
				    sql.addSelectColumn(Column.getColumn("WO_Template_Tasks","*"));
				    woTTaskDO=DataAccessUtil.getInstance().get(sql);
				    if(woTTaskDO.containsTable("WO_Template_Tasks"))
				    	{
				    	 request.setAttribute("tasksForTemplate", reqtemplate);
				    	}
		     }
		     
		    Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
            ArrayList taskList=new ArrayList();
             
             // Each task becomes a Vector of [template task id, title, "true"/"false"], where the
             // flag marks the task as selected.
             while(iter.hasNext())
             {
            	  Vector taskDetails=new Vector();
            	  Row ttRow=(Row)iter.next();
            	  taskDetails.add(ttRow.get("TEMPLATEID"));
            	  taskDetails.add(ttRow.get("TITLE"));
            	  
            	  // Without a work order every task is selected. With one, stored rows decide per
            	  // task. Only when none are stored does selectAll decide, and a null selectAll
            	  // then fails on unboxing.
            	  if(woid == null)
            	  {
            		  taskDetails.add("true");
            	  }
            	  else
            	  { 
            		  if(woTTaskDO.containsTable("WO_Template_Tasks"))
            		  {
            		    // Stored rows link to template tasks by TEMPLATE_TASKID matching this
            		    // row's TEMPLATEID.
            		    Row wttRow=woTTaskDO.getRow("WO_Template_Tasks",new Criteria(Column.getColumn("WO_Template_Tasks","TEMPLATE_TASKID"),ttRow.get("TEMPLATEID"),0));
            			  
            		    logger.log(Level.FINEST,"wttRow "+wttRow);
            		    if(wttRow == null)
            		    {
            		    	taskDetails.add("false");
            		    }
            		    else
            		    {
            		    	taskDetails.add("true");
            		    }
            		  }
            		  else if(selectAll)
            		  {  taskDetails.add("true");
            		  }
            		  else{
            			  taskDetails.add("false");
            		  }
            			
            	  }
            	   taskList.add(taskDetails);
             }    
             
             request.setAttribute("TaskList", taskList);
             
             if("technician".equalsIgnoreCase((String)request.getSession().getAttribute("userType")))
             {
            	    request.setAttribute("ShowTemplateTasks","true");
             }
            
    	 }
     }
    
    protected SelectQuery getWorkOrderSQL(String woID) throws Exception {
    	// The default custom field table is WorkOrder_Fields.
    	return getWorkOrderSQL(woID,"WorkOrder_Fields");
    }
  
/**
 * Loads one work order with its state, custom field table, resolution, queue, description and
 * multi fields. The tables named by setTableColumn are all joined here.
 */
protected SelectQuery getWorkOrderSQL(String woID, String  udfTable) throws Exception {

	 		SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
	 	
	 	 	String[] woColumnName = {"WORKORDERID"};
	 	  	Join join_WO_States = new Join("WorkOrder", "WorkOrderStates", woColumnName, woColumnName, 2);
	        Join join_WO_Fields = new Join("WorkOrder", udfTable, woColumnName, woColumnName, 1);
	        // RequestResolution is keyed by REQUESTID, which holds the work order id.
	        Join join_Resolution = new Join("WorkOrder", "RequestResolution", woColumnName, new String[]{"REQUESTID"}, 1 );
	        Join join_Group = new Join( "WorkOrder","WorkOrder_Queue", woColumnName, new String[] { "WORKORDERID" }, 1 );
	        Join join_Desc = new Join("WorkOrder", "WorkOrderToDescription", woColumnName, woColumnName, 1);
	        Join join_wmf_fields = new Join("WorkOrder", "WorkOrder_Multi_Fields", woColumnName, woColumnName, 1);
	        Criteria wocr = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long(woID), 0);
	 	
	 	    sql.setCriteria(wocr);
			sql.addJoin(join_WO_States);
	 	    sql.addJoin(join_WO_Fields);
	 	    sql.addJoin(join_Resolution);
	 	    sql.addJoin(join_Group);
	 	    sql.addJoin(join_Desc);
	 	    sql.addJoin(join_wmf_fields);
	 	    sql.addSelectColumn(Column.getColumn("WorkOrder","*"));
	 	    sql.addSelectColumn(Column.getColumn("WorkOrderStates","*"));
	 	    sql.addSelectColumn(Column.getColumn(udfTable,"*"));
	 	    sql.addSelectColumn(Column.getColumn("WorkOrderToDescription","*"));
	 	    sql.addSelectColumn(Column.getColumn("RequestResolution","RESOLUTION"));
		    sql.addSelectColumn(Column.getColumn("RequestResolution","REQUESTID"));
		    sql.addSelectColumn(Column.getColumn("WorkOrder_Queue","QUEUEID"));
		    sql.addSelectColumn(Column.getColumn("WorkOrder_Queue","WORKORDERID"));
		    sql.addSelectColumn(Column.getColumn("WorkOrder_Multi_Fields","*"));
		    logger.log(Level.FINE,"getWorkOrderSQL >>> "+sql);
		    
		    return sql;
	 }
   
   /**
    * Appends to the caller's buffers, so they should be empty on entry. An unknown field leaves
    * both untouched and only logs a warning, so callers should check the lengths.
    */
   protected void setTableColumn(StringBuffer tableName, 
    							 StringBuffer columnName, 
								 String fieldName)throws Exception{
    	
    	// GROUPID and QUEUEID are aliases for the same column, as are TECHNICIANID and OWNERID.
    	if("GROUPID".equals(fieldName)||"QUEUEID".equals(fieldName))
			{
			    tableName.append("WorkOrder_Queue");
			    columnName.append("QUEUEID");  
			}  
    	else if( "TECHNICIANID".equals(fieldName) || "OWNERID".equals(fieldName) )
			{
			    tableName.append("WorkOrderStates");
			    columnName.append("OWNERID");
			   }  
    	else if("RESOLUTION".equals(fieldName))
			{
			    tableName.append("RequestResolution");
			    columnName.append("RESOLUTION");
			  }  
    	else if("REQUESTERDETAILS".equals(fieldName))
			{
			    tableName.append("WorkOrder");
			    columnName.append("REQUESTERID");
			   }  
    	else if("TITLE".equals(fieldName) ||
					"MODEID".equals(fieldName) ||
					"CREATEDBYID".equals(fieldName) ||
					"CREATEDTIME".equals(fieldName) ||
					"RESPONDEDTIME".equals(fieldName) ||
					"DUEBYTIME".equals(fieldName) ||
					"COMPLETEDTIME".equals(fieldName) ||
					"RESOLVEDTIME".equals(fieldName) ||
					"WORKSTATIONID".equals(fieldName) ||
					"TIMESPENTONREQ".equals(fieldName) ||
					"SITEID".equals(fieldName) ||
					"TEMPLATEID".equals(fieldName) ||
					"SLAID".equals(fieldName)||
					"DEPTID".equals(fieldName) ||
					"SERVICE".equals(fieldName))
			  	{
			    tableName.append("WorkOrder");
			    // To find Serviceid in WorkOrder Table 
			    if("SERVICE".equals(fieldName))
			    {   
			    	columnName.append("SERVICEID");}
			    	else{
			        columnName.append(fieldName);
			    	}
			   }     
    	else if("DESCRIPTION".equals(fieldName))
			{
			    tableName.append("WorkOrderToDescription");
			    columnName.append("FULLDESCRIPTION");
			   }  
    	else if("CATEGORYID".equals(fieldName) ||
					"SUBCATEGORYID".equals(fieldName) ||
					"ITEMID".equals(fieldName) ||
					"PRIORITYID".equals(fieldName) ||
					"LEVELID".equals(fieldName) ||
					"STATUSID".equals(fieldName) ||
					"REQUESTTYPEID".equals(fieldName) ||
					"IMPACTDETAILS".equals(fieldName) ||
					"IMPACTID".equals(fieldName) ||
					"URGENCYID".equals(fieldName) || 
					"CLOSURECODEID".equals(fieldName) ||
					"CLOSURECOMMENTS".equals(fieldName)|| "LAST_TECH_UPDATE".equals(fieldName))
			   {
			    tableName.append("WorkOrderStates");
			    columnName.append(fieldName);
			   }     
    	else if("EMAILCC".equals(fieldName))
			{
			    tableName.append("WorkOrderStates");
			    columnName.append("EMAIL_CC");
			   }  
    	else if("EDITORID".equals(fieldName))
			{
			    tableName.append("WorkOrderStates");
			    columnName.append("EDITORID");
			   }
    	else
    	{
    		// The *DATE ids used by getWOExtraFields in edit mode map onto the matching *TIME
    		// columns of WorkOrder.
    		if("CREATEDDATE".equals(fieldName))
			{
			    tableName.append("WorkOrder");
			    columnName.append("CREATEDTIME");
			   }
    		else if("DUEBYDATE".equals(fieldName))
			{
			    tableName.append("WorkOrder");
			    columnName.append("DUEBYTIME");
			   }
    		else if("FR_DUETIME".equals(fieldName))
			{
			    tableName.append("WorkOrder");
			    columnName.append("FR_DUETIME");
			}
    		else if("RESOLVEDDATE".equals(fieldName))
    		{
    		    tableName.append("WorkOrder");
    		    columnName.append("RESOLVEDTIME");
    		}
    		else if("COMPLETEDDATE".equals(fieldName))
			{
			    tableName.append("WorkOrder");
			    columnName.append("COMPLETEDTIME");
			}
    		else if("RESPONDEDDATE".equals(fieldName))
			{
			    tableName.append("WorkOrder");
			    columnName.append("RESPONDEDTIME");
			}
    		else
    		{
    			logger.log(java.util.logging.Level.WARNING,"No column found for  Field "+ fieldName);
    		}
    		
    	 }
    }
   
   /**
    * Keys are bean property names. Null or empty values are skipped, so the form keeps its current
    * value for them.
    */
   public void setWorkorderFormValues(WorkOrderForm woForm,HashMap fieldValues) throws Exception{
		logger.log(Level.FINE,"In setWorkorderFormValues "+fieldValues);
		for(Iterator fvIter = fieldValues.keySet().iterator(); fvIter.hasNext();)  {
			String beanName = (String)fvIter.next();
			String value = fieldValues.get(beanName)!=null?fieldValues.get(beanName).toString() : "";
	
		  Method method = null;
		  if(!"".equals(value)) {
				try{
					String methodName = getSetter(beanName);
					// The setter must take exactly one String parameter.
					method = woForm.getClass().getMethod(methodName, "String".getClass());
					method.invoke(woForm, value);
					logger.log(java.util.logging.Level.FINE, "invoked method "+method+" with value "+value);
				}
				catch(Exception ce) {
					logger.log(Level.SEVERE,
					"setWorkorderFormValues >> Unable to set value: "+value+" for Bean Property: "+beanName+" through method "+method+".\n"+ce.getMessage());
			   }
			}
		}
	}
	
	public void setWorkorderFormValues(WorkOrderForm woForm, ArrayList fields) throws Exception{
		logger.log(Level.FINE,"In setWorkorderFormValues ");
		for(Iterator fdIter = fields.iterator(); fdIter.hasNext();) {
			FieldDetail fd = (FieldDetail)fdIter.next();
			fd.getName();
			String beanName = fd.getFormName();
			String value = fd.getValue()!=null?fd.getValue().toString() : "";
			Method method = null;
			// Fields whose form name is "noProperty" have no bean property and are skipped.
			if(!"".equals(value) && !"noProperty".equals(beanName)) {
				try{
					String methodName = getSetter(beanName);
					method = woForm.getClass().getMethod(methodName, "String".getClass());
					method.invoke(woForm, value);
					logger.log(java.util.logging.Level.FINE, "invoked method "+method+" with value "+value);
				}
				catch(Exception ce) {
					logger.log(Level.SEVERE,
					"setWorkorderFormValues >> Unable to set value: "+value+" for Bean Property: "+beanName+" through method "+method+".\n"+ce.getMessage());
				}
			}
		}
	}
	/**
     * Get the fields set for the template
     * @param reqTemplateName :: template name
     * @return HashSet of fields
     */
    public Set getTemplateFieldSet(String reqTemplateName) throws Exception
    {
        return getTemplateFieldSet(reqTemplateName, (String) null);
    }

    public Set getTemplateFieldSet(String reqTemplateName,String userType) throws Exception
    {
        ArrayList tableNames = new ArrayList(2);
        tableNames.add("Form_Customizer");
        tableNames.add("ColumnAliases");

        // The cache key depends only on the template name. A miss, or a cached object without
        // Form_Customizer rows, reloads the rows for "WorkOrder_<name>" and stores them under that
        // key.
        String cacheName = reqTemplateName.concat("_FCDO");

        Set templateFieldSet=new HashSet();
        String formName="WorkOrder_"+reqTemplateName;
        Criteria crit = new Criteria(Column.getColumn("Form_Customizer","FORM_NAME"), formName, 0);
        DataObject fcDO = (DataObject)CacheManager.getCacheRepository().getFromCache(cacheName, tableNames, Boolean.TRUE);

        if(fcDO == null || !fcDO.containsTable("Form_Customizer")) {
            fcDO = DataAccessUtil.getInstance().get("Form_Customizer",(Criteria)crit);
            CacheManager.getCacheRepository().addToCache(cacheName, fcDO, tableNames);
        }
        // The criterion still carries the FORM_NAME condition, so the in-memory filter also limits
        // rows to this form. The cached object keeps the unfiltered rows and is shared by every
        // userType.
        crit = crit.and(new Criteria(Column.getColumn("Form_Customizer","INDEX_TECH"),Integer.valueOf(-1),1));
        // The match is exact and case sensitive. A null userType skips the VIEWABLE filter, so it
        // gets the same fields as a technician.
        if("Requester".equals(userType)){//No I18N
            crit = crit.and(new Criteria(Column.getColumn("Form_Customizer","VIEWABLE"),Boolean.TRUE,0));
        }
        Iterator fcRows = fcDO.getRows("Form_Customizer",crit);
        while(fcRows.hasNext()){
            Row fcRow = (Row)fcRows.next();
            String fieldName = (String)fcRow.get("FIELD_NAME");//No I18N
            templateFieldSet.add(fieldName);
        }
        logger.log(Level.FINE,"templatefield set for "+userType+" is "+templateFieldSet);
        return templateFieldSet;
    }
    /**
     * A fixed set of lowercase field names, independent of any template.
     */
    public Set getAllTemplateFieldSet() throws Exception{
            Set allFieldSet=new HashSet();
            String[] basefieldList={"status","mode","level","priority","technician","group","category","subcategory","item","requesttype","impact","impactdetails","urgency","service"};
            for (int i=0;i<basefieldList.length;i++){
                    allFieldSet.add(basefieldList[i]);
                }
            return allFieldSet;

    }
	 /**
	  * Names come back in list order, with duplicates kept.
	  */
	 public ArrayList getTemplateFieldList(ArrayList fieldDetails) throws Exception {
		 ArrayList fieldNameList = new ArrayList(25);
		 for(Iterator fdIter = fieldDetails.iterator(); fdIter.hasNext();){
			 FieldDetail fd = (FieldDetail)fdIter.next();
			 fieldNameList.add(fd.getName());
		 }
		 return fieldNameList;
	 }
}
