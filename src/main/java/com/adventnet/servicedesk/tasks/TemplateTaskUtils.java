/*
 * Handles admin create, view, update and delete of task templates, and of their links to a request
 * template, a project template or a milestone template. Request values are mapped onto a
 * TaskTemplateForm, checked, copied into a DataObject and saved through ResourcesUtil. Reads go
 * the other way, through a left-joined query, into a form. The association is kept as a row in
 * RequestTemplateTask or ProjectTemplateTask, picked by the entity. Dependencies between template
 * tasks are marked or cleared only for request and milestone templates. Every instance method
 * relies on the static messageUtil, which is set only when getInstance first runs.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.form.ReqTaskTemplateForm;
import com.adventnet.servicedesk.setup.form.TaskTemplateDetailsForm;
import com.adventnet.servicedesk.setup.form.TaskTemplateForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project_template.util.MilestoneTemplateUtil;
import com.calvodex.servicedesk.framework.util.SDInputValidations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

public class TemplateTaskUtils 
{

	 private static Logger logger=Logger.getLogger(TemplateTaskUtils.class.getName());
	 private static TemplateTaskUtils templateTaskUtils  = null;
	 private static MessageUtil messageUtil = null;


	 /**
	  * Lazily builds the one instance under the class lock and sets messageUtil at the same
	  * moment, so both are ready before any method that reports an error runs.
	  */
	 public static synchronized TemplateTaskUtils getInstance(){
		  if (templateTaskUtils==null) {
			  templateTaskUtils = new TemplateTaskUtils();
			  messageUtil = MessageUtil.getInstance();
		  }
		  return templateTaskUtils;
	  }
	 
	 
	 /**
	  * Maps each "Table:COLUMN" key to the form property that SDFormUtil copies to or from it,
	  * when loading a form into a DataObject and back. A new table is built on every call, so
	  * callers may change it freely.
	  */
	 public Hashtable getTaskTemplateDBTOJForm() throws Exception
		{
			Hashtable dbToJForm = new Hashtable();
		
			dbToJForm.put("TaskTemplateDetails:ENTITY","AssocEntity");
			dbToJForm.put("TaskTemplateDetails:OWNERID","Ownerid");
			dbToJForm.put("TaskTemplateDetails:INACTIVE","Inactive");
			dbToJForm.put("TaskTemplateDetails:CREATEDTIME","Createdtime");
			dbToJForm.put("TaskTemplateDetails:CREATEDBY","Createdby");
			dbToJForm.put("TaskTemplateDetails:TEMPLATEID","Templateid");
			dbToJForm.put("TaskTemplateDetails:TASKTYPEID","Tasktypeid");
			dbToJForm.put("TaskTemplateDetails:TITLE","Title");
			dbToJForm.put("TaskTemplateDetails:TASKINDEX","Taskindex");
			dbToJForm.put("TaskTemplateDetails:TEMPLATENAME","Templatename");
			dbToJForm.put("TaskTemplateDetails:DESCRIPTION","Description");
			dbToJForm.put("TaskTemplateDetails:STATUSID","Statusid");
			dbToJForm.put("TaskTemplateDetails:GROUPID","Groupid");
			dbToJForm.put("TaskTemplateDetails:ADDTIONAL_COST","Addtional_cost");
			dbToJForm.put("TaskTemplateDetails:PRIORITYID","Priorityid");
			dbToJForm.put("TaskTemplateDetails:COMMENTS","Comments");
			dbToJForm.put("TaskTemplateDetails:ISSITEVISIT", "SiteVisit");
			dbToJForm.put("TaskTemplateDetails:ESTIMATEDEFFORTDAYS", "EstimatedEffortDays");
			dbToJForm.put("TaskTemplateDetails:ESTIMATEDEFFORTHOURS", "EstimatedEffortHours");
			dbToJForm.put("TaskTemplateDetails:ESTIMATEDEFFORTMINUTES", "EstimatedEffortMinutes");
			dbToJForm.put("TaskTemplateDetails:ESTIMATEDEFFORT", "EstimatedEffort");
			dbToJForm.put("TaskTemplateDetails:MARKEDGROUP", "MarkedGroupID");
			dbToJForm.put("TaskTemplateDetails:MARKEDTECHNICIAN", "MarkedTechnicianID");
			// These two entries are not column mappings: one holds an empty array and the other
			// names TaskTemplateDetails:TEMPLATEID.
			dbToJForm.put("uvhFKList", new String[0]);
			dbToJForm.put("uvhPKColumn","TaskTemplateDetails:TEMPLATEID");
			return dbToJForm;                
		}
		
		/**
		 * Maps HTTP parameter names to form properties, so only these parameters reach the form.
		 * AssociatedEntityId and the three parent-template ids have no TaskTemplateDetails column.
		 * They are used by setAssociatedEntity and setTaskTemplateTableAssociation instead.
		 */
		public Hashtable getTaskTemplateHtmlTOJForm() throws Exception
		{
			Hashtable htmlTOJForm = new Hashtable();
			
			htmlTOJForm.put("templateId","Templateid");
			htmlTOJForm.put("entity","AssocEntity");
			htmlTOJForm.put("tempName","Templatename");
			htmlTOJForm.put("tempTitle","Title");
			htmlTOJForm.put("tempDescription","Description");
		    htmlTOJForm.put("associatedEntityId","AssociatedEntityId");
		    htmlTOJForm.put("projectTemplateId","ProjectTemplateId");
		    htmlTOJForm.put("milestoneTemplateId","MilestoneTemplateId");
		    htmlTOJForm.put("requestTemplateId","RequestTemplateId");

	        htmlTOJForm.put("taskindex","Taskindex");
	        htmlTOJForm.put("inActive","Inactive");
	        htmlTOJForm.put("tempStatus","Statusid");
	        htmlTOJForm.put("tempGroup","Groupid");
			htmlTOJForm.put("taskType","Tasktypeid"); 
	        htmlTOJForm.put("taskAddtionalCost","Addtional_cost"); 
	        htmlTOJForm.put("taskPriority","Priorityid");
	       	htmlTOJForm.put("tempComments","Comments");
	       	htmlTOJForm.put("siteVisit","SiteVisit");
	       	htmlTOJForm.put("Estimated_Effort_Days","EstimatedEffortDays");
		    htmlTOJForm.put("Estimated_Effort_Hours","EstimatedEffortHours");
		    htmlTOJForm.put("Estimated_Effort_Minutes","EstimatedEffortMinutes");
					
			htmlTOJForm.put("EstimatedEffort","EstimatedEffort");
			
			htmlTOJForm.put("MarkedGroupID","MarkedGroupID");
			// The parameter name differs from the property: MarkedOwnerID fills
			// MarkedTechnicianID.
			htmlTOJForm.put("MarkedOwnerID","MarkedTechnicianID");
		       	
		       	htmlTOJForm.put("tempOwner","Ownerid");
		       	htmlTOJForm.put("createdtime","Createdtime");
		       	htmlTOJForm.put("createdby","Createdby");
		       	htmlTOJForm.put("siteID","SiteID");
		 		return htmlTOJForm;
		}
		
	
	
	/**
	 * Returns null for "general" or any other entity not listed, and callers treat null as "no
	 * association table". Project and milestone share ProjectTemplateTask and differ only in the
	 * column read or written.
	 */
	public String[] getTaskTemplateToEntityTableDetails(String entity) throws Exception
	{
		// entity -> { association table, column holding the associated template id }
		HashMap map  = new HashMap();
		map.put("request",new String[] { "RequestTemplateTask", "REQTEMPLATEID" });
		map.put("project",new String[] { "ProjectTemplateTask", "PROJECTTEMPLATEID" });
		map.put("milestone",new String[] { "ProjectTemplateTask", "MILESTONETEMPLATEID" });
		return (String[])map.get(entity);
	}
	 
	 /**
	  * Dispatches on submitaction and returns the view name: "editTaskTemplate" after a view,
	  * "newTaskTemplate" for the "New" variants, and "listTaskTemplate" otherwise, including
	  * unknown actions. The operation methods catch their own exceptions, so this catch mostly
	  * sees failures raised before their try blocks. An example is a non-numeric templateId in
	  * updateTaskTemplate.
	  */
	 public String commonExecute(SDRequestWrapper req) throws Exception
	{
	  String submit =  req.getParameter("submitaction");
	  String forward="listTaskTemplate";	  
	  try{
		  if("addTaskTemplate".equals(submit) || "addTaskTemplateNew".equals(submit)){
			 addTaskTemplate(req); 
		  }else if("viewTaskTemplate".equals(submit)){
			  viewTaskTemplate(req);
			  forward="editTaskTemplate";
		  }else if("updateTaskTemplate".equals(submit) || "updateTaskTemplateNew".equals(submit)){
			 updateTaskTemplate(req); 
		  }else if("deleteTaskTemplate".equals(submit)){
			 deleteTaskTemplates(req);
		 }
		 else if("markDependency".equals(submit)){
			 TemplateTaskDependencyUtils.getInstance().markDependency(req); 
		  }else if("deleteDependency".equals(submit)){
			  TemplateTaskDependencyUtils.getInstance().deleteDependency(req); 
		  }
		  // A bare "newTaskTemplate" performs no operation and only opens a blank form. Clearing
		  // the attribute drops any form set by an add or update just done.
		  if("newTaskTemplate".equals(submit) || "addTaskTemplateNew".equals(submit) || "updateTaskTemplateNew".equals(submit)){
				forward  ="newTaskTemplate";
				req.setAttribute("TaskTemplateForm", null);
			}
			
	 }
	 catch(Exception e ){
		 messageUtil.appendMessageForm(req,   messageUtil.constructMSGForm("error","sdp.task.template.operation.notvalid"));
		 e.printStackTrace();
	 }
	return forward;
	}
	
	/**
	 * Runs the steps in this order: permission check, ambiguity check, load from request, save,
	 * then dependency marking, which needs the id the save produced. Any exception becomes a
	 * request message and an error log entry, and the form attribute is set only on success.
	 */
	public void addTaskTemplate(SDRequestWrapper request) throws Exception
	{
		TaskTemplateForm form=new TaskTemplateForm();
		try{	
			ProjectPermissionUtil.getInstance().checkAdminConfigPermission();
			checkAmbiguousEntity(request);
			SDFormUtil.getInstance().loadEntityhtmlTOJForm(form,request, getTaskTemplateHtmlTOJForm());
			form=addTaskTemplateToDB(form);
			handleDependencyAddition(request,form);
			messageUtil.loadMessageFromForm(request,form);
			messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success","sdp.task.template.addnew.successmessage"));
		    ServiceDeskUtil.getInstance().populateSystemLog("Admin","Task Template",form.toString(),"",2,1);
		    request.setAttribute("TaskTemplateForm",form); 
		    	
		}catch(Exception e )
		{
			messageUtil.handleServiceDeskException(request,e);
		 	e.printStackTrace();
		 	ServiceDeskUtil.getInstance().populateSystemLog("Admin","Task Template","Error while Adding Task Template",e.toString(),1,1);
		}
	}
	
	public void viewTaskTemplate(SDRequestWrapper request) throws Exception
	{
		TaskTemplateForm form=new TaskTemplateForm();
		try 
		{
			// A missing or non-numeric templateId throws here and is turned into a message by the
			// catch below.
			Long tasktemplateid = new Long(request.getParameter("templateId"));
			form = getTaskTemplateDetails(tasktemplateid);
			// The check runs after loading because the permission needed depends on the stored
			// entity.
			checkTaskTemplateViewPermission(form);
	        request.setAttribute("TaskTemplateForm",form);
	    	messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success","sdp.task.template.view.successmessage"));	    	 	    
		}catch(Exception e )
		{
			messageUtil.handleServiceDeskException(request, e);
				e.printStackTrace();
		}
	}
	
	/**
	 * The DataObject is fetched once and used both to build the starting form and for the later
	 * update. This way the stored values, which are recorded as the previous ones, come from the
	 * same rows that are written back.
	 */
	public void updateTaskTemplate(SDRequestWrapper request) throws Exception
	{
	    	TaskTemplateForm form=new TaskTemplateForm();
	     	// Parsed outside the try, so a bad id throws out to commonExecute instead of logging
	     	// an update error.
	     	Long tasktemplateid = new Long(request.getParameter("templateId"));
	    	
	    	try
	    	{	ProjectPermissionUtil.getInstance().checkAdminConfigPermission();
	    		checkAmbiguousEntity(request);
	    		DataObject dob=getTaskTemplateDetailsDO(tasktemplateid);
	    		// The form starts from the stored values before the request parameters are applied
	    		// over it.
	    		form = getTaskTemplateDetails(tasktemplateid,dob);
				SDFormUtil.getInstance().loadEntityhtmlTOJForm(form,request,getTaskTemplateHtmlTOJForm());				    		
	    		updateTaskTemplate(form,dob);   
	    		handleDependencyUpdate(request,form);
	    		request.setAttribute("TaskTemplateForm",form);	
	    	    messageUtil.loadMessageFromForm(request,form);
				messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success","sdp.task.template.update.successmessage"));
	    	    ServiceDeskUtil.getInstance().populateSystemLog("Admin","Task Template", form.toString(),"",2,2);
			 }catch(Exception e)
			 {
				messageUtil.handleServiceDeskException(request,e);
			  	e.printStackTrace();
			  	ServiceDeskUtil.getInstance().populateSystemLog("Admin","Task Template", "Error while Updating Task Template -"+" Template ID"+tasktemplateid,e.toString(),1,2);
			 }
	}
	
	/**
	 * Deletes each id independently: one failure is recorded and the loop goes on. Success and
	 * error messages can both be appended for one request.
	 */
	public void deleteTaskTemplates(SDRequestWrapper request) throws Exception
	{
		ArrayList taskIds= new ArrayList();
		HashMap<String, String> deleteDetails=new HashMap<String, String>();
		ArrayList  failedList = new ArrayList();
		ArrayList  successList= new ArrayList();
		ArrayList<HashMap<String, String>> deleteDetailsList = new ArrayList<HashMap<String, String>>();
		try
		{	
			ProjectPermissionUtil.getInstance().checkAdminConfigPermission();
			String[] temptaskids = request.getParameterValues("checkbox");
			if (request.getAttribute("idsList") != null) {
				// When idsList is set it replaces the checkbox values completely. If neither is
				// present, temptaskids is null and the loop throws into the outer catch.
				temptaskids = getAsStringArray((List)request.getAttribute("idsList"));
             }
			for(int i=0;i< temptaskids.length;i++)
			{
				// A non-numeric id throws outside the inner try and ends the whole loop. Templates
				// already deleted stay deleted, and no success message is added.
				Long temptaskid = new Long(temptaskids[i]);
				try
				{
					// The details of each successful delete are kept in step with taskIds, so
					// the later deleteAssociatedData calls use each template's own entity and
					// associated id.
					deleteDetails=deleteTaskTemplate(temptaskid);
					deleteDetailsList.add(deleteDetails);
					// Entries look like "templateTask12" for id 12, the form passed on to the rule
					// clean-up.
					taskIds.add("templateTask"+temptaskid);
					successList.add(temptaskid+"");
					
				}
				catch(Exception e)
				{
					failedList.add(temptaskid+"");
					e.printStackTrace();
				}
			}
				if(successList.size()>0)
				{
					String []taskStr=new String[] {successList.toString()};
					// Runs only once at least one delete succeeded, after the whole loop, for
					// each deleted template.
					for(int j=0;j<deleteDetailsList.size();j++)
					{
						ArrayList templateTaskIds = new ArrayList();
						templateTaskIds.add(taskIds.get(j));
						deleteAssociatedData(deleteDetailsList.get(j), templateTaskIds);
					}
		    	    messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success","sdp.admin.tasktemplate.delete.success"));
				}
				if(failedList.size()>0)
				{
					String []taskStr=new String[] {failedList.toString()};
		    	    messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("error","sdp.admin.tasktemplate.delete.error"));
				}
		}catch(Exception e)
		{
			messageUtil.handleServiceDeskException(request,e);
			e.printStackTrace();
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Task Template","Error while deleting Task Template "+Arrays.toString(failedList.toArray()),e.toString(),1,3);
			
		}
	}

	/**
	 * Mandatory check first, then the entity is derived from whichever parent id is set.
	 * Validation then also clears or derives fields: name, group and technician, and effort. Only
	 * after that are the values copied into the DataObject. The record is re-read after the add,
	 * so the returned form holds the stored values, template id included.
	 */
	public TaskTemplateForm addTaskTemplateToDB(TaskTemplateForm form) throws Exception
	{
		checkMandatoryValues(form);
		setAssociatedEntity(form);
		taskTemplateInputValidations(form);
		// Only request and milestone tasks get a task index.
		if(form.getAssocEntity().equals("request") || form.getAssocEntity().equals("milestone")){
			TaskIndexUtils.getInstance().getNewTempTaskIndex(form);
		}
		DataObject dob=SDFormUtil.getInstance().loadFormToDO(form,getTaskTemplateDBTOJForm());
		setTaskTemplateTableAssociation(form,dob);
		dob=ResourcesUtil.getInstance().add(dob);
		Long tasktemplateid = (Long)dob.getFirstValue("TaskTemplateDetails","TEMPLATEID");	
		form=getTaskTemplateDetails(tasktemplateid);
		return form;
	}
	
    /**
     * Priority when more than one id is set is request, then milestone, then project. With none
     * set the entity is "general". checkAmbiguousEntity already rejects requests that name more
     * than one parent.
     */
    private void setAssociatedEntity(TaskTemplateForm form){
 	   String entity = "general";
 	   if(form.getRequestTemplateId() != null){
 		   entity = "request";
 	   }else if(form.getMilestoneTemplateId() != null){
 		   entity = "milestone";
 	   }else if(form.getProjectTemplateId() != null){
 		   entity ="project";
 	   }
 	  form.setAssocEntity(entity);
    }
    
    /**
     * Runs after the save because markDependency is given the new template id.
     */
    private void handleDependencyAddition( SDRequestWrapper request, TaskTemplateForm form) throws Exception{
    	if(form.getAssocEntity().equals("request") || form.getAssocEntity().equals("milestone")){
		TemplateTaskDependencyUtils.getInstance().markDependency(request,form,form.getTemplateid());
		}
    }
    
    /**
     * Previous values are recorded before the entity is re-derived and validated, since the update
     * checks compare old and new association and status. Association rows are rewritten only when
     * the entity or the associated id changed.
     */
    private void updateTaskTemplate(TaskTemplateForm form,DataObject dob) throws Exception{
    	checkMandatoryValues(form);
    	setUpdateChangesInForm(form,dob);
    	setAssociatedEntity(form);
 	    taskTemplateUpdateValidations(form);
    	dob = SDFormUtil.getInstance().updateFormToDO(dob,form, getTaskTemplateDBTOJForm());
    	if(!form.isEntityNotChanged() || form.isAssociatedEntityIdChanged())
        setTaskTemplateTableAssociation(form,dob);
    	dob = ResourcesUtil.getInstance().update(dob);
    }
    
    /**
     * Copies the stored name, entity, status and associated id into the form's prev fields. ENTITY
     * is converted with toString without a null check. For project and milestone tasks it also
     * records the stored project template id.
     */
    private void setUpdateChangesInForm(TaskTemplateForm form ,DataObject dob) throws Exception{
    	   Row tempTaskRow = dob.getFirstRow("TaskTemplateDetails");
	       form.setPrevTemplatename(tempTaskRow.get("TEMPLATENAME") == null ? null : tempTaskRow.get("TEMPLATENAME").toString());
	       form.setPrevEntity(tempTaskRow.get("ENTITY").toString());
	       form.setPrevStatusId((Long)tempTaskRow.get("STATUSID"));
	       form.setPrevAssociatedEntityId(this.getTaskTemplateAsssociation(form.getPrevEntity(),dob));
	       if(form.getPrevEntity().equals("project") || form.getPrevEntity().equals("milestone")){
	    	   Row projectTemplateRow = dob.getFirstRow("ProjectTemplateTask");
	    	   form.setPrevProjectTemplateId((Long)projectTemplateRow.get("PROJECTTEMPLATEID"));
	       }
    }
    
    /**
     * Dependencies exist only for request and milestone templates, so other previous entities
     * return early. They are cleared when a milestone task becomes a project task, or when the
     * entity stays the same but moves to a different parent. For example, a milestone task moved
     * from milestone 3 to milestone 4 is cleared. Other changes, such as request to general, leave
     * them in place.
     */
    private void handleDependencyUpdate( SDRequestWrapper request, TaskTemplateForm form) throws Exception{
    	String templateModule = form.getPrevEntity().equals("request") ? "req_template_task"
				: form.getPrevEntity().equals("milestone") ? "milestone_template_task" : null;
		if (templateModule == null) {
			return;
		}
		if (("milestone".equals(form.getPrevEntity()) && "project".equals(form.getAssocEntity()))
				|| (form.getPrevEntity().equals(form.getAssocEntity()) && !form.getPrevAssociatedEntityId().equals(form.getAssociatedEntityId()))) {
			handleDependencyClearing(form.getTemplateid(), templateModule);
		} 
    }
    
    /**
     * Removes every link in both directions. Judging by the two calls, the first argument of
     * deleteTaskDepandencies is the dependent (child) task and the second is its parent.
     */
    private void handleDependencyClearing( Long templateId, String templateModule) throws Exception{
    	JSONArray parentArray = TaskDependencyUtils.getInstance().getParentsForTask(templateId.toString(), templateModule);
		JSONArray childArray = TaskDependencyUtils.getInstance().getChildrenForTask(templateId.toString(),
				templateModule);
		    for(int i=0 ;i<parentArray.length();i++){
		    	TaskDependencyUtils.getInstance().deleteTaskDepandencies(templateId,new Long(parentArray.get(i).toString()),templateModule);
		    }
		    for(int i=0 ;i<childArray.length();i++){
		    	TaskDependencyUtils.getInstance().deleteTaskDepandencies(new Long(childArray.get(i).toString()),templateId,templateModule);
		    }
    }
	
	/**
	 * The entity and associated id are read before the delete because the association row can no
	 * longer be read afterwards. Both are returned as strings, and the associated id is null for a
	 * general template.
	 */
	private HashMap deleteTaskTemplate(Long tasktemplateid) throws Exception
	{
		TaskTemplateForm form=getTaskTemplateDetails(tasktemplateid);
		HashMap<String, String> deleteDetails=new HashMap<String, String>();
		String entity =form.getAssocEntity();
		deleteDetails.put("entity",entity);
		deleteDetails.put("associatedEntityId",form.getAssociatedEntityId() == null ? null : form.getAssociatedEntityId().toString());
		Criteria crit = new Criteria(Column.getColumn("TaskTemplateDetails","TEMPLATEID"),tasktemplateid,QueryConstants.EQUAL);
		ResourcesUtil.getInstance().delete(crit);
		ServiceDeskUtil.getInstance().populateSystemLog("Admin","Task Template",form.toString(),"",2,3);
		return deleteDetails;
	}
	
	/**
	 * Only request templates have anything to clean up. IS_CATALOG_TEMPLATE on the request
	 * template picks the module, SERVICE when true and INCIDENT when false. The ids are then
	 * passed to the rule clean-up.
	 */
	private void deleteAssociatedData(HashMap<String, String> deleteDetails,ArrayList taskIds) throws Exception
	{
		if(deleteDetails.get("entity").equals("request")){
			String templateId=deleteDetails.get("associatedEntityId");
			Criteria moduleCriteria =new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"),templateId,QueryConstants.EQUAL);
			Boolean isServiceCatalog=(Boolean)DBUtilities.getInstance().getResultObject("RequestTemplate_List", moduleCriteria, "IS_CATALOG_TEMPLATE");
			String module=isServiceCatalog?"SERVICE":"INCIDENT";
			WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedField(templateId,module,taskIds,false);
		}
	}
	
	/** The older page's add of a request template's task (ReqTemplateTaskAction): the same add. */
	public void addReqTemp_Task(HttpServletRequest request, ReqTaskTemplateForm form) throws Exception
	{
		addTaskTemplate(new SDRequestWrapper(request));
	}

	/**
	 * Builds the form the same way as getTaskTemplateDetails, but into a ReqTaskTemplateForm. That
	 * form type must extend TaskTemplateForm for the association setter to accept it.
	 */
	public ReqTaskTemplateForm viewReqTemp_Task(Long tasktemplateid) throws Exception
	{
		DataObject dob = getTaskTemplateDetailsDO(tasktemplateid);
		ReqTaskTemplateForm form = new ReqTaskTemplateForm();
		SDFormUtil.getInstance().updateDOTOForm(dob, form, getTaskTemplateDBTOJForm());
		setTaskTemplateFormAsssociation(form, dob);
		return form;
	}

	/**
	 * Unlike the SDRequestWrapper update, this runs no permission, ambiguity or dependency step,
	 * and exceptions reach the caller.
	 */
	public void updateReqTemp_Task(HttpServletRequest request, Long tasktemplateid) throws Exception
	{
		DataObject dob = getTaskTemplateDetailsDO(tasktemplateid);
		TaskTemplateForm form = getTaskTemplateDetails(tasktemplateid, dob);
		SDFormUtil.getInstance().loadEntityhtmlTOJForm(form, new SDRequestWrapper(request), getTaskTemplateHtmlTOJForm());
		updateTaskTemplate(form, dob);
	}

	/**
	 * Deletes only the template; the rule clean-up done by deleteTaskTemplates is not run here.
	 */
	public void deleteReqTemp_Task(Long tasktemplateid) throws Exception
	{
		deleteTaskTemplate(tasktemplateid);
	}

	/**
	 * Both joins are LEFT joins, so a template with no association row is still returned. The
	 * aliases keep the three TEMPLATEID columns apart.
	 */
	public SelectQueryImpl getTaskTemplateSelectQuery() throws Exception
	{
		SelectQueryImpl taskTemplateSelectQuery = new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));
		taskTemplateSelectQuery.addSelectColumn(Column.getColumn("TaskTemplateDetails","TEMPLATEID","TemplateId"));
		taskTemplateSelectQuery.addSelectColumn( Column.getColumn("TaskTemplateDetails","*"));
		
		taskTemplateSelectQuery.addJoin(new Join("TaskTemplateDetails","RequestTemplateTask",
	            new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},Join.LEFT_JOIN));
		taskTemplateSelectQuery.addSelectColumn(Column.getColumn("RequestTemplateTask","TEMPLATEID","Req_TemplateId"));
		taskTemplateSelectQuery.addSelectColumn(Column.getColumn("RequestTemplateTask","REQTEMPLATEID"));
		
		
		taskTemplateSelectQuery.addJoin(new Join("TaskTemplateDetails","ProjectTemplateTask",
	            new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},Join.LEFT_JOIN));
		taskTemplateSelectQuery.addSelectColumn(Column.getColumn("ProjectTemplateTask","TEMPLATEID","Prj_TemplateId"));
		taskTemplateSelectQuery.addSelectColumn(Column.getColumn("ProjectTemplateTask","MILESTONETEMPLATEID"));
		taskTemplateSelectQuery.addSelectColumn(Column.getColumn("ProjectTemplateTask","PROJECTTEMPLATEID"));
	    return  taskTemplateSelectQuery;
	}
	
	/**
	 * Fills the form from the details row and then sets the associated id from the association
	 * table that matches the stored entity.
	 */
	public TaskTemplateForm getTaskTemplateDetails(Long taskTemplateId,DataObject dob) throws Exception 
	{
		TaskTemplateForm form=new TaskTemplateForm();
		SDFormUtil.getInstance().updateDOTOForm(dob,form,getTaskTemplateDBTOJForm());
		setTaskTemplateFormAsssociation(form,dob);
		return form;
      }
	
	 public TaskTemplateForm getTaskTemplateDetails(Long taskTemplateId) throws Exception 
     {
              DataObject dob = getTaskTemplateDetailsDO(taskTemplateId);
              return this.getTaskTemplateDetails(taskTemplateId, dob);
     }

     /**
      * An id with no matching row leaves the result without TaskTemplateDetails, which is reported
      * as an edit failure.
      */
     private DataObject getTaskTemplateDetailsDO(Long taskTemplateId) throws Exception
     {
             SelectQueryImpl sql=getTaskTemplateSelectQuery();
             sql.setCriteria(new Criteria(Column.getColumn("TaskTemplateDetails","TEMPLATEID"),taskTemplateId, QueryConstants.EQUAL));
             DataObject dob =  DataAccessUtil.getInstance().get(sql);
             if(!dob.containsTable("TaskTemplateDetails"))
             {
                     throw messageUtil.constructSDException("sdp.admin.tasktemplate.edit.failure.defaulterror");
             }
             return dob;
     }

    /**
     * Returns null when the entity has no association table or the DataObject holds no row for it.
     * For example, "milestone" reads ProjectTemplateTask.MILESTONETEMPLATEID.
     */
    public Object getTaskTemplateAsssociation(String entity,DataObject dob) throws Exception{
    	 String [] tableDetails = this.getTaskTemplateToEntityTableDetails(entity);
    	 if(tableDetails == null || !dob.containsTable(tableDetails[0])){
    		 return null;
    	 }else{
    		 Row row = dob.getRow(tableDetails[0]);
    		 return row.get(tableDetails[1]);
    	 }
    	
    }
    
    public void setTaskTemplateFormAsssociation(TaskTemplateForm form,DataObject dob) throws Exception{
    	form.setAssociatedEntityId(this.getTaskTemplateAsssociation(form.getAssocEntity(),dob));
    }
    
    /**
     * Does nothing for a general template. Otherwise it reuses the association row already in the
     * DataObject, or adds one keyed by the TEMPLATEID that the details row holds at that point.
     */
    public void setTaskTemplateTableAssociation(TaskTemplateForm form,DataObject dob) throws Exception{
    	 String [] tableDetails = this.getTaskTemplateToEntityTableDetails(form.getAssocEntity());
    	 if(tableDetails != null){
    		 Row row = null;
    		if(dob.containsTable(tableDetails[0])){
    		    row = dob.getRow(tableDetails[0]);
    		}else{
    			row = new Row(tableDetails[0]);
    			row.set("TEMPLATEID", dob.getRow("TaskTemplateDetails").get("TEMPLATEID"));
    			dob.addRow(row);
    		}
    		    row.set(tableDetails[1],  form.getAssociatedEntityId());
    		    // A milestone row also stores the project template that owns the milestone, taken
    		    // from MilestoneTemplateUtil.
    		    if("milestone".equals(form.getAssocEntity())){
    		    row.set("PROJECTTEMPLATEID", MilestoneTemplateUtil.getInstance().getAssociatedProjectTemplateId(form.getMilestoneTemplateId()));
    		    }
    		    // Project and milestone share one row, so a task that becomes a project task has
    		    // its old milestone id cleared here.
    		    if("project".equals(form.getAssocEntity())){
        		    row.set("MILESTONETEMPLATEID", null);
        		    }
    		    dob.updateRow(row);
    	 }
    	
    }
    
    /**
     * A general template needs a name, checked for uniqueness only when the name changed. The
     * other entities need a parent id that exists. Non-general templates then lose their name, so
     * only general ones keep it.
     */
    private void taskTemplateInputValidations(TaskTemplateForm form) throws Exception{
    	String entity = form.getAssocEntity();
		if (entity.equals("general")) {
			if(form.getTemplatename() == null){
				throw messageUtil.constructSDException("sdp.task.template.name.notexits");
			}else if(form.isTemplateNameChanged() && SDInputValidations.getInstance().checkUniqueValueExists("TaskTemplate",form.getTemplatename(),null)){
				throw messageUtil.constructSDException("sdp.task.template.duplicate.value");
			}
		} else if (entity.equals("request")) {
			if (form.getRequestTemplateId() == null || !WOTemplateUtil.getInstance().isRequestTemplateIdExists(form.getRequestTemplateId())) {
				throw messageUtil.constructSDException("sdp.task.template.associatedid.notexits");
			}
		} else if (entity.equals("project")) {
			if (form.getProjectTemplateId() == null || !MilestoneTemplateUtil.getInstance().isProjectTemplateIdExits(form.getProjectTemplateId())) {
				throw messageUtil.constructSDException("sdp.milestone.template.projecttemplateid.notexits");
			}
    	}else if (entity.equals("milestone")) {
			if (form.getMilestoneTemplateId() == null || !TemplateTaskProjectUtils.getInstance().isMilestoneTemplateIdExits(form.getMilestoneTemplateId())) {
			    throw messageUtil.constructSDException("sdp.milestone.template.milestonetemplateid.notexits");
			}
    	}
    	if(!entity.equals("general")){
    	    form.setTemplatename(null);
    	}
    	checkGroupAndTech(form);
		// Effort is derived last, after the parent and name checks have passed.
		calculateTemplateTaskEstimation(form);
		
    }

    /**
     * The association rule is checked first, then status rules for request and milestone tasks,
     * and then the same checks used on add.
     */
    private void taskTemplateUpdateValidations(TaskTemplateForm form) throws Exception{
    	 String entity = form.getAssocEntity();
    	 if(!isAssociationChangeAllowed(form)){
    		 throw messageUtil.constructSDException("sdp.task.template.association.changeerror");
    	 }
    	if(entity.equals("request") || entity.equals("milestone")){
 	        handleStatusChangeRestirctions(form);
 	    }
    	taskTemplateInputValidations(form);
    }
    
    private Boolean isAssociationChangeAllowed(TaskTemplateForm form) throws Exception{
    	// True when the form reports that neither the entity nor the associated id changed, or
    	// that the project template did not change.
    	if((form.isEntityNotChanged() && !form.isAssociatedEntityIdChanged()) || form.isProjectTemplateNotChanged()){
    		return true;
    	}
    	return false;
    }

    /**
     * Adds days, hours and minutes into milliseconds and stores the total as EstimatedEffort. Null
     * parts count as zero. For example, 1 day, 2 hours and 30 minutes give 86,400,000 + 7,200,000
     * + 1,800,000 = 95,400,000.
     */
    public void calculateTemplateTaskEstimation(TaskTemplateDetailsForm formObj) throws Exception {
		Long estimatedMins = formObj.getEstimatedEffortMinutes();
		Long estimatedHours = formObj.getEstimatedEffortHours();
		Long estimatedDays = formObj.getEstimatedEffortDays();
		Long estimatedMicroSecs = 0L;

		if (estimatedMins == null) {
			estimatedMins = 0L;
		} else {
			estimatedMicroSecs = estimatedMins * 60 * 1000;
		}
		if (estimatedHours != null && !"0".equals(estimatedHours.toString())) {
			estimatedMicroSecs = estimatedMicroSecs + (estimatedHours * 60 * 60 * 1000);
		}
		if (estimatedDays != null && !"0".equals(estimatedDays.toString())) {
			estimatedMicroSecs = estimatedMicroSecs + (estimatedDays * 24 * 60 * 60 * 1000);
		}
		formObj.setEstimatedEffort(estimatedMicroSecs);
	}
    
    /**
     * Does not throw. A disallowed change puts the previous status back and adds a warning, so the
     * rest of the update still saves. Closing is refused while a parent is incomplete, and
     * reopening a closed task is refused while a child is completed.
     */
    private void handleStatusChangeRestirctions(TaskTemplateForm form) throws Exception{
    	Long taskTemplateId = form.getTemplateid();

		if (form.isStatusNotChanged()) {
			return;
		}
		if (form.isStatusClosed()) {
			if (form.hasUnCompletedParentTask()) {
				form.setStatusid(form.getPrevStatusId());
				form.appendStatusMSG(MessageUtil.getInstance().constructMSGForm("warning",
						"sdp.tasks.close.parentnotclosed.infomsg"));
			}
		} else if (form.isPrevStatusClosed() && form.hasCompletedChildTask()) {
			form.setStatusid(form.getPrevStatusId());
			form.appendStatusMSG(MessageUtil.getInstance().constructMSGForm("warning",
					"sdp.tasks.reopen.childcompleted.infomsg"));
		}
    }
    
	/**
	 * Project and milestone template tasks never keep a group, owner, marked group or marked
	 * technician; these are cleared before saving. The other entities go through the group and
	 * technician compatibility check.
	 */
	private void checkGroupAndTech(TaskTemplateForm form) throws Exception {
		List list = new ArrayList();
		String entity = form.getAssocEntity();
		if (!entity.equals("project") && !entity.equals("milestone")) {
			TaskScopeUtils.getInstance().checkGroupTechCombatibility(form, true);
		} else {
			form.setGroupid(null);
			form.setOwnerid(null);
			form.setMarkedGroupID(null);
			form.setMarkedTechnicianID(null);
		}
	}
	
	/**
	 * Converts each element with toString, so ids of any type work. For example, [5, 9] gives
	 * {"5","9"}.
	 */
	private String[] getAsStringArray(List ids) throws Exception {
		ArrayList<String> idList = new ArrayList<String>();
		for (Object id : ids) {
			idList.add(id.toString());
		}
		String idArray[] = idList.toArray(new String[idList.size()]);
		return idArray;
	}
	
	/**
	 * A parameter counts as set unless it is missing or the literal text "null". For example,
	 * requestTemplateId=5 together with projectTemplateId=7 gives a count of 2, which is rejected.
	 */
	private void checkAmbiguousEntity(SDRequestWrapper request) throws Exception {
		String[] entities = { "requestTemplateId", "projectTemplateId", "milestoneTemplateId" };
		int count = 0;
		for (int i = 0; i < entities.length; i++) {
			String value = request.getParameter(entities[i]);
			if (value == null || "null".equals(value.toString())) {
			} else {
				count += 1;
			}
		}
		if (count > 1) {
			throw (MessageUtil.getInstance().getSDException("sdp.task.template.duplicate.parent", null, null));
		}
	}
	
	/**
	 * The title is measured after trimming. All spaces counts as missing, and more than 250
	 * characters is too long. The message parameter is the list text, such as "[title]".
	 */
	private void checkMandatoryValues(TaskTemplateForm form) throws Exception {
		List nullParams = new ArrayList();
		List lengthyParams = new ArrayList();
		if (form.getTitle() == null || "".equals(form.getTitle().trim())) {
			nullParams.add("title");
		} else if (form.getTitle().trim().length() > 250) {
			lengthyParams.add("title");
		}
		if (!nullParams.isEmpty()) {
			List paramsList = new LinkedList();
			paramsList.add(nullParams.toString());
			throw messageUtil.constructSDException("sdp.api.validation.mandatory.notfound", paramsList);
		}
		if (!lengthyParams.isEmpty()) {
			List paramsList = new LinkedList();
			paramsList.add(lengthyParams.toString());
			throw messageUtil.constructSDException("sdp.template.value.toolong", paramsList);
		}
	}
	
	/**
	 * General templates need a technician or the AddProjectTask permission. Request templates need
	 * the SDAdmin role. Project and milestone templates need SDAdmin or the AddProject permission.
	 * Any other entity value passes with no check.
	 */
	private void checkTaskTemplateViewPermission(TaskTemplateForm form) throws ServiceDeskException, Exception {
		String entity = form.getAssocEntity();
		if ("general".equals(entity) && !HdServiceDeskUtil.getInstance().isTechnician() && !ProjectPermissionUtil
				.getInstance().isUserPermittedTo("AddProjectTask", (Long) null, (Long) null, (Long) null)) {
			throw messageUtil.constructSDException("sdp.common.operation.autherror");
		} else if ("request".equals(entity)
				&& !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			throw messageUtil.constructSDException("sdp.common.operation.autherror");
		} else if (("project".equals(entity) || "milestone".equals(entity))
				&& (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && !ProjectPermissionUtil
						.getInstance().isUserPermittedTo("AddProject", (Long) null, (Long) null, (Long) null)) {
			throw messageUtil.constructSDException("sdp.common.operation.autherror");
		}
	}
    
}
