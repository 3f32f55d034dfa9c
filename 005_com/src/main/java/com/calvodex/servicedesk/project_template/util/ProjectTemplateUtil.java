/*
 * Handles project templates for the service desk: commonExecute reads the "submitaction" request
 * parameter and sends it to one handler, which adds, updates, deletes, views or summarises a
 * template, builds a project from a template, or builds a template from a project. Two field maps
 * drive every copy of data: one from request parameter names to form properties, and one from
 * "Table:COLUMN" keys to form properties, both extended with user-defined fields. Saving goes
 * through validation, form-to-DataObject conversion, the getModifiedTemplateDO hook and
 * ResourcesUtil, and the stored row is then read back into the form. getInstance sets the shared
 * static messageUtil that every handler uses to report success or errors, so it must run before
 * any handler.
 */
package com.calvodex.servicedesk.project_template.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.tasks.TemplateTaskProjectUtils;
import com.adventnet.servicedesk.tasks.TemplateTaskUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.project_template.form.ProjectTemplateForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDInputValidations;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectTemplateUtil {
	private static Logger logger = Logger.getLogger(ProjectTemplateUtil.class.getName());
	/**
	 * Cached singleton; it may hold an instance of the class registered under "PROJECTTEMP_UTIL"
	 * instead of this base class.
	 */
	private static ProjectTemplateUtil projectTemplateUtil = null;
	/**
	 * Shared by all handlers for success messages and SD exceptions; getInstance is the only place
	 * that assigns it.
	 */
	private static MessageUtil messageUtil = null;
	/**
	 * Synchronized so that concurrent first calls create and cache a single instance.
	 */
	public static synchronized ProjectTemplateUtil getInstance() throws Exception {
		try{
			if (projectTemplateUtil == null) {
				// A class registered under "PROJECTTEMP_UTIL" takes precedence, which lets it
				// override hooks such as getModifiedTemplateDO; the base class is used when
				// nothing is registered.
				projectTemplateUtil = (ProjectTemplateUtil)ServiceDeskUtil.getUtilClassInstance("PROJECTTEMP_UTIL", null);
				if (projectTemplateUtil == null) {
					projectTemplateUtil = new  ProjectTemplateUtil();
				}
				messageUtil = MessageUtil.getInstance();
			}
		}
		catch (Exception e) {
			// If the lookup throws, a plain base-class instance is cached and returned.
			projectTemplateUtil = new ProjectTemplateUtil();
		}
		return projectTemplateUtil;
	}
	
	/**
	 * Maps request parameter keys such as "estimated_hours" to form properties such as
	 * "EstimatedHours"; the LinkedHashMap keeps this insertion order. Every user-defined field
	 * name maps to the single target "UDFValue" and not to a property of its own.
	 */
	public Map getProjectTemplatehtmlTOJForm() throws Exception {
		Map htmlTOJForm = new LinkedHashMap();
		htmlTOJForm.put("id","ProjectTemplateID");
		htmlTOJForm.put("title","Title");
		htmlTOJForm.put("name","TemplateName");
		htmlTOJForm.put("description","Description");
		htmlTOJForm.put("status","StatusID");
		htmlTOJForm.put("priority","PriorityID");
		htmlTOJForm.put("estimated_hours","EstimatedHours");
		htmlTOJForm.put("project_type","ProjectTypeID");
		htmlTOJForm.put("site","SiteID");
		htmlTOJForm.put("estimated_cost","EstimatedCost");
		htmlTOJForm.put("comments","Comments");
		htmlTOJForm.put("created_by","CreatedBy");
		htmlTOJForm.put("created_time","Createdtime");
		
		// The field definitions come from the dynamic Project_Fields table, so templates offer the
		// same custom fields as projects.
		Map udfMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap(MDHSettings.getInstance().getDynamicTableName("Project_Fields"));
		
		Iterator iter = udfMap.keySet().iterator();
		while(iter.hasNext()) {
			String udfName = (String)iter.next();
			htmlTOJForm.put(udfName, "UDFValue");
		}
		return htmlTOJForm;
	}
	
	/**
	 * Maps "Table:COLUMN" keys of a template DataObject to form properties; this file uses it in
	 * both directions, through loadFormToDO and updateFormToDO when writing and updateDOTOForm
	 * when reading back.
	 */
	public Hashtable getProjectTemplateDBTOJForm() throws Exception {
		
		Hashtable dbToJForm = new Hashtable();
		
			dbToJForm.put("ProjectTemplate:PROJECTTEMPLATEID","ProjectTemplateID");
			dbToJForm.put("ProjectTemplate:TITLE","Title");
			dbToJForm.put("ProjectTemplate:TEMPLATENAME","TemplateName");
			dbToJForm.put("ProjectTemplate:DESCRIPTION","Description");
			dbToJForm.put("ProjectTemplate:STATUSID","StatusID");
			dbToJForm.put("ProjectTemplate:PRIORITYID","PriorityID");
			dbToJForm.put("ProjectTemplate:ESTIMATEDHOURS","EstimatedHours");
			dbToJForm.put("ProjectTemplate:PROJECTTYPEID","ProjectTypeID");
			dbToJForm.put("ProjectTemplate:SITEID","SiteID");
			dbToJForm.put("ProjectTemplate:ESTIMATEDCOST","EstimatedCost");
			dbToJForm.put("ProjectTemplate:COMMENTS","Comments");
			dbToJForm.put("ProjectTemplate:CREATEDBY","CreatedBy");
			dbToJForm.put("ProjectTemplate:CREATEDTIME","Createdtime");
  		
			// The id column of the dynamic ProjectTemplate_Fields table also maps to
			// ProjectTemplateID, so the id is linked to both tables.
			dbToJForm.put(MDHSettings.getInstance().getDynamicTableName("ProjectTemplate_Fields")+":PROJECTTEMPLATEID","ProjectTemplateID");
			// Unlike the other entries, the values under the keys "uvhFKList" and "uvhPKColumn"
			// are column keys and not form properties: the dynamic table's id column as an array,
			// and the main table's id column.
			dbToJForm.put("uvhFKList",new String[]{MDHSettings.getInstance().getDynamicTableName("ProjectTemplate_Fields")+":PROJECTTEMPLATEID"});
			dbToJForm.put("uvhPKColumn","ProjectTemplate:PROJECTTEMPLATEID");
			
			// Names come from the Project_Fields definitions, but each key uses that definition's
			// "column_name" inside ProjectTemplate_Fields. For example, a definition with
			// column_name "UDF_CHAR1" yields "<ProjectTemplate_Fields name>:UDF_CHAR1" mapped to
			// "UDFValue", so both dynamic tables are expected to share column names.
			Map udfMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap(MDHSettings.getInstance().getDynamicTableName("Project_Fields"));
			Iterator iter = udfMap.keySet().iterator();
			while(iter.hasNext()) {
				String udfName = (String)iter.next();
				Map udfValueMap = (Map)udfMap.get(udfName);
				dbToJForm.put(MDHSettings.getInstance().getDynamicTableName("ProjectTemplate_Fields")+":"+udfValueMap.get("column_name"), "UDFValue");
			}
		
		return dbToJForm;
	}
	
	/**
	 * Copies the template's status, cost, hours, priority, title, description, site, type and
	 * user-defined values onto a new project form; template name, comments and creator are not
	 * carried over, and the form is flagged as built from a template.
	 */
	public ProjectForm loadProjectForm(ProjectTemplateForm form)  throws Exception {
		ProjectForm projectForm = ProjectUtil.getInstance().getProjectForm();
		projectForm.setStatusid(form.getStatusID());
		projectForm.setEstimatedcost(form.getEstimatedCost());
		projectForm.setEstimatedhours(form.getEstimatedHours());
		projectForm.setPriorityid(form.getPriorityID());
		projectForm.setTitle(form.getTitle());
		projectForm.setDescription(form.getDescription());
		projectForm.setSiteID(form.getSiteID());
		projectForm.setProjecttypeid(form.getProjectTypeID());
		projectForm.setIsFromTemplate(true);
		projectForm.setUdfMap(form.getUdfMap());
		return projectForm;
	}
	
	/**
	 * Reverse of loadProjectForm: the status is always set to the id of the "Open" status,
	 * whatever the project's own status is, and the template name comes from the caller.
	 */
	private ProjectTemplateForm loadProjectTemplateForm(ProjectForm form, String templateName) throws Exception{
		ProjectTemplateForm projectTemplateForm = new ProjectTemplateForm();
		projectTemplateForm.setStatusID(ProjectConfigUtil.getInstance().getProjectStatusID("Open"));
		projectTemplateForm.setEstimatedCost(form.getEstimatedcost());
		projectTemplateForm.setEstimatedHours(form.getEstimatedhours());
		projectTemplateForm.setPriorityID(form.getPriorityid());
		projectTemplateForm.setTitle(form.getTitle());
		projectTemplateForm.setDescription(form.getDescription());
		projectTemplateForm.setSiteID(form.getSiteID());
		projectTemplateForm.setProjectTypeID(form.getProjecttypeid());
		projectTemplateForm.setTemplateName(templateName);
		projectTemplateForm.setUdfMap(form.getUdfMap());
		return projectTemplateForm;
	}

	/**
	 * A missing or unknown "submitaction" matches no branch, and the request passes through with
	 * no message.
	 */
	public void commonExecute(SDRequestWrapper request) throws Exception {

		String submit = request.getParameter("submitaction");
		if("AddProjectTemplate".equals(submit)) {
			addProjectTemplate(request);
		}
		else if("UpdateProjectTemplate".equals(submit)) {
			updateProjectTemplate(request);			
		}
		else if("DeleteProjectTemplate".equals(submit)) {
			deleteProjectTemplate(request);
		}
		else if("ViewProjectTemplate".equals(submit)) {
			viewProjectTemplate(request);
		}
		else if("CreateProjectFromTemplate".equals(submit)) {
			createProjectFromTemplate(request);
		}
		else if("ProjectTemplateOverview".equals(submit)) {
			getProjectTemplateOverview(request);
		}
		else if("CreateTemplateFromProject".equals(submit)) {
			createTemplateFromProject(request);
		}
	}

	/*********************************************PROJECTTEMPLATE ********************************************/
	
	public void addProjectTemplate(SDRequestWrapper request) throws Exception {
		// The permission check is inside the try, so a denial is reported through messageUtil and
		// not thrown to the caller.
		ProjectTemplateForm projectTemplateForm = new ProjectTemplateForm();
        
		try {
			ProjectPermissionUtil.getInstance().checkTemplateAdminPermission();
			// Request parameters are bound to the form through the html map; user-defined fields
			// land under "UDFValue".
			SDFormUtil.getInstance().loadEntityhtmlTOJForm(projectTemplateForm, request, (Map)getProjectTemplatehtmlTOJForm());
			addProjectTemplateToDB(projectTemplateForm);

			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success","sdp.project.template.addnew.successmessage"));
			// After addProjectTemplateToDB the form holds the generated id and the values read
			// back from the stored row.
			request.setAttribute("ProjectTemplateForm", projectTemplateForm);
        	}
		catch(Exception e) {
			logger.log(Level.SEVERE,"Error Occuered While Adding new Project Template"+e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
		}

	}
	
	public void viewProjectTemplate(SDRequestWrapper request)  throws Exception {
		try {
			checkProjectTemplateViewPermission(request);
			// A missing or non-numeric "id" makes the Long constructor throw
			// NumberFormatException, which the catch reports like any other error.
			Long projectTemplateId = new Long(request.getParameter("id"));
			ProjectTemplateForm form = getProjectTemplateDetails(projectTemplateId);
			request.setAttribute("ProjectTemplateForm", form);
			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success","sdp.project.template.view.successmessage"));
		}
		catch(Exception e) {
			logger.log(Level.SEVERE,"Error Occuered While Viewing Project Template"+e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
		}
		
	}
	
	public void updateProjectTemplate(SDRequestWrapper request) throws Exception {
		ProjectTemplateForm presentForm = new ProjectTemplateForm();
        
		try {
			ProjectPermissionUtil.getInstance().checkTemplateAdminPermission();
			Long projectTemplateId = new Long(request.getParameter("id"));
			
			// Stored values are loaded into the form first and request parameters are applied
			// after them, so the request's values take precedence over the stored ones.
			DataObject dob = getProjectTemplateDetailsDO(projectTemplateId);
			SDFormUtil.getInstance().updateDOTOForm(dob, presentForm,getProjectTemplateDBTOJForm());
			SDFormUtil.getInstance().loadEntityhtmlTOJForm(presentForm, request, (Map)getProjectTemplatehtmlTOJForm());
			
			// The DataObject loaded before the merge is passed on so that the stored template name
			// can be compared with the new one.
			updateProjectTemplateToDB(dob, presentForm);
			request.setAttribute("ProjectTemplateForm",presentForm);

			// The last argument of populateSystemLog is 1 on add, 2 on update and 3 on delete in
			// this file.
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Project Template", presentForm.toString(), "", 2, 2);
			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success","sdp.project.template.update.successmessage"));
		}
		catch(Exception e) {
			logger.log(Level.SEVERE,"Error Occuered While Updating Project Template"+e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
		}
	}
	
	/**
	 * Unlike the other handlers, the admin check runs before the try, so a permission failure
	 * propagates to the caller. Each id is deleted on its own, so one failure does not stop the
	 * rest; for ids [5, 7] where 7 fails, a success message lists "[5]" and an error message lists
	 * "[7]".
	 */
	public void deleteProjectTemplate(SDRequestWrapper request)  throws Exception {
		
		ArrayList failedList = new ArrayList();
		ArrayList successList = new ArrayList();
		ProjectPermissionUtil.getInstance().checkTemplateAdminPermission();
		// The "ids" attribute, when present, is cast to ArrayList; the single "id" parameter is
		// used only when that list is absent or empty and the parameter is not the text "null".
		ArrayList projectTemplateIds = (ArrayList)request.getAttribute("ids");
		if(projectTemplateIds == null)
		{
			projectTemplateIds = new ArrayList();
		}
		if((projectTemplateIds == null || projectTemplateIds.size() == 0) && request.getParameter("id") != null && !"null".equals(request.getParameter("id")))
		{
			projectTemplateIds.add(new Long(request.getParameter("id")));
		}
		for(int i=0; i<projectTemplateIds.size();i++)
		{
			// Going through toString lets the list hold either Long values or numeric strings.
			Long projectTemplateId = new Long(projectTemplateIds.get(i).toString());
			try{
				deleteProjectTemplate(projectTemplateId);
				successList.add(projectTemplateId+"");
			}
			catch(Exception e){
				logger.log(Level.SEVERE,"Error Occuered While Deleting Project Template"+e);
				e.printStackTrace();
				// Each failure is reported through handleServiceDeskException, in addition to the
				// summary error message added after the loop.
				messageUtil.handleServiceDeskException(request, e);
				failedList.add(projectTemplateId+"");
			}
		}
		
		if(successList.size() > 0)
			{
				String[] projTempStr = {successList.toString()};
				messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success","sdp.project.template.delete.successmessage", projTempStr));
			}
		if(failedList.size() > 0)
		{
			String[] projTempStr = {failedList.toString()};
			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error","sdp.project.template.delete.failed", projTempStr));
		}
	}

	/*******************************PROJECTTEMPLATE END**********************************/

	/********************************PROJECTTEMPLATEOVERVIEW*****************************/
	public void getProjectTemplateOverview(SDRequestWrapper request) throws Exception {
	      // Same permission and lookup as viewProjectTemplate, and the milestone and task
	      // templates are then attached for the overview page.
	      try { 
	    	  checkProjectTemplateViewPermission(request);
	    	  Long projectTemplateId = new Long(request.getParameter("id"));
	    	  ProjectTemplateForm form = getProjectTemplateDetails(projectTemplateId);
				appendMilestoneAndTaskTemplates(form);
				request.setAttribute("ProjectTemplateForm", form);
				messageUtil.appendMessageForm(request,
						messageUtil.constructMSGForm("success","sdp.project.template.view.successmessage"));
		  	} 
	      catch (Exception e) {
			  logger.log(Level.SEVERE,"Error Occuered While Viewing Project Template Overview map"+e);
			  e.printStackTrace();
			  messageUtil.handleServiceDeskException(request, e);
		  	}
		return;
	}


	/*******************************END PROJECTTEMPLATEOVERVIEW**********************************/ 
	
	public void createProjectFromTemplate(SDRequestWrapper request)  throws Exception {
		try {
			// Needs the "AddProject" permission; without it a bare Exception is thrown and
			// reported by the catch below.
			if(ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject", null, null, null)){
				Long projectTemplateId = new Long(request.getParameter("id"));
				// The template is read, turned into a project form and saved; the next lines read
				// getProjectid from the same form after addProjectToDB.
				ProjectForm projectForm = loadProjectForm(getProjectTemplateDetails(projectTemplateId));
				ProjectUtil.getInstance().addProjectToDB(projectForm);
				// Milestones and tasks are created only after the project row exists, since they
				// are created under its id.
				createMilestoneAndTaskUnderProject(request, projectTemplateId, projectForm.getProjectid());
				messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success","sdp.project.template.set.successmessage", new Object[] {projectForm.getProjectid()+""}));
				logger.log(Level.INFO,"Project template successfully set");
			}
			else{
				throw new Exception();
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE,"Error Occuered While Setting The Project Template"+e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
		}
	}
	
	public void createTemplateFromProject(SDRequestWrapper request)  throws Exception {
		try {
			ProjectPermissionUtil.getInstance().checkTemplateAdminPermission();
			// A missing "name" parameter gives a null template name, which checkMandatoryValues
			// rejects with the mandatory-field error.
			Long projectId = new Long(request.getParameter("project_id"));
			String templateName = request.getParameter("name");
			ProjectForm projectForm = ProjectUtil.getInstance().getProjectDetails(projectId);
			// Under an MSP license the site is cleared, so the new template is not tied to the
			// source project's site.
			if(ServiceDeskUtil.isMSPLicense()){
				projectForm.setSiteID(null);
			}
			// The caller must be able to view the source project; otherwise the same
			// "sdp.template.permission.denied" error is raised as by
			// checkProjectTemplateViewPermission.
			if(!projectForm.getHasProjectViewPermission()){
				 throw messageUtil.constructSDException("sdp.template.permission.denied");
			}
			ProjectTemplateForm form = loadProjectTemplateForm(projectForm, templateName);
			// This flag is later passed to updateImageURLInDOB in addProjectTemplateToDB.
			form.setIsFromTemplate(true);
			// The template is saved first because members, milestone templates and task templates
			// are all attached to its generated id.
			addProjectTemplateToDB(form);
			addProjectMembersToTemplate(form.getProjectTemplateID(), projectId);
			MilestoneTemplateUtil.getInstance().createTemplateFromMilestone(projectId, form.getProjectTemplateID());
			TemplateTaskProjectUtils.getInstance().createTemplateFromTask(projectId, form.getProjectTemplateID(), "project");
			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success","sdp.project.template.addnew.successmessage"));
			request.setAttribute("ProjectTemplateForm", form);
		}
		catch(Exception e) {
			logger.log(Level.SEVERE,"Error Occuered While Creating The Project Template from Project"+e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
		}
	}	
	
	/**
	 * Pages through the project's active members, asking for 100 rows per call, and then adds all
	 * of them to the template in one bulk call. For 230 members, start_index goes 1, 101, 201, and
	 * the third page reports no more rows. If the first call fails, nothing is added and no error
	 * is raised; if a later page fails, the loop stops and the members gathered so far are still
	 * added.
	 */
	private void addProjectMembersToTemplate(Long projectTemplateId, Long projectId) throws Exception{
		String reqPath = "/projects/"+projectId+ "/members";
		Long userId=SDPAPIUtil.getLoggedInUser();
		
		long startIndex=1L;
		JSONObject list_info = new JSONObject();
		JSONObject searchCriteriaJSON = new JSONObject();
		searchCriteriaJSON.put("field", "is_active");
	    searchCriteriaJSON.put("condition", "eq");
	    searchCriteriaJSON.put("value", true);
	    
		list_info.put("start_index", 1);
		list_info.put("row_count", 100);
		list_info.put("search_criteria", searchCriteriaJSON);
		APIRequest response  = SDPAPIUtil.invokeListAPICall("project_member", list_info, reqPath, userId, false, false);
		if (SDPAPIUtil.isAPICallSuccessfull(response)) {
			JSONArray activeMembersToAdd = (JSONArray) response.er.getResultJSON(EntityOperation.GET).get("members");
			// Fetch the remaining pages of active members
			while(response.inputData.listInfoObj.getListInfo().getBoolean("has_more_rows")){
				// The next start index is advanced by the row_count reported in the response's
				// list info, not by the requested 100.
				startIndex += response.inputData.listInfoObj.getListInfo().getLong("row_count");
				list_info.put("start_index", startIndex);
				response = SDPAPIUtil.invokeListAPICall("project_member", list_info, reqPath, userId, false, false);
				if (SDPAPIUtil.isAPICallSuccessfull(response)) {
					JSONArray membersToAdd = (JSONArray) response.er.getResultJSON(EntityOperation.GET).get("members");
					for(int i=0;i<membersToAdd.length();i++){
						activeMembersToAdd.put(membersToAdd.get(i));
					}
				}
				else{
					break;
				}
			}
			reqPath = "/project_templates/"+projectTemplateId+"/members";
			SDPAPIUtil.invokeBulkAddAPI("project_template_member", reqPath, activeMembersToAdd, userId, false, false, true, false, null, false, false);
		}
	}

	/**
	 * Hook applied after the form is converted and before the DataObject is added or updated; the
	 * base class returns it unchanged.
	 */
	public DataObject 	getModifiedTemplateDO(DataObject dob) throws Exception{			//extension point for subclasses
		return dob;
		
	}
	
	/* functions to insert and edit,delete and search into the dataobject */
	private ProjectTemplateForm addProjectTemplateToDB(ProjectTemplateForm projectTemplateForm) throws Exception{
		// Mandatory and length checks run before the uniqueness check, so a blank name fails as
		// missing and is never looked up.
		checkMandatoryValues(projectTemplateForm);
		checkIfTemplateNameUnique(projectTemplateForm.getTemplateName());
		DataObject dob = SDFormUtil.getInstance().loadFormToDO(projectTemplateForm, getProjectTemplateDBTOJForm());
		dob=getModifiedTemplateDO(dob);
		// The DataObject returned by add replaces the local one; the generated PROJECTTEMPLATEID
		// is read from it below.
		dob = ResourcesUtil.getInstance().add(dob);
		// MOD_IND is set before the inline-image calls that receive this form.
		projectTemplateForm.setMOD_IND("project_template");
		CommonUtil.getInstance().parseDescStringForInlineImage(projectTemplateForm, projectTemplateForm.getDescription());
		CommonUtil.getInstance().updateImageURLInDOB(dob,projectTemplateForm,projectTemplateForm.getIsFromTemplate());
		projectTemplateForm.setProjectTemplateID(dob.getFirstValue("ProjectTemplate", "PROJECTTEMPLATEID"));
		// The form is refreshed from the stored row so that it reflects what was saved, including
		// the generated id.
		SDFormUtil.getInstance().updateDOTOForm(dob, projectTemplateForm,getProjectTemplateDBTOJForm());
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Project Template", projectTemplateForm.toString(), "", 2, 1);
		return projectTemplateForm;
	}
	
	private void updateProjectTemplateToDB(DataObject dob, ProjectTemplateForm presentForm) throws Exception{
		checkMandatoryValues(presentForm);
		// Uniqueness is checked only when the name changed, so saving a template under its own
		// name does not clash with itself.
		if(!(dob.getFirstValue("ProjectTemplate", "TEMPLATENAME").toString()).equals(presentForm.getTemplateName())){
			checkIfTemplateNameUnique(presentForm.getTemplateName());
		}
		// The form's values, already merged with the request, are written over the loaded
		// DataObject, which is then passed through the hook and stored.
		dob = SDFormUtil.getInstance().updateFormToDO(dob, presentForm, getProjectTemplateDBTOJForm());
		dob = getModifiedTemplateDO(dob);
		dob = ResourcesUtil.getInstance().update(dob);
		presentForm.setMOD_IND("project_template");
		CommonUtil.getInstance().parseDescStringForInlineImage(presentForm, presentForm.getDescription());
		CommonUtil.getInstance().updateImageURLInDOB(dob, presentForm);
		SDFormUtil.getInstance().updateDOTOForm(dob, presentForm, getProjectTemplateDBTOJForm());
	}

	/**
	 * Loading the details first makes a missing id fail with "sdp.project.template.notexits"
	 * before anything is removed, and supplies the form text for the system log.
	 */
	private void deleteProjectTemplate(Long projectTemplateId)  throws Exception{
		ProjectTemplateForm form = getProjectTemplateDetails(projectTemplateId);
		Criteria crit= new Criteria(Column.getColumn("ProjectTemplate","PROJECTTEMPLATEID"),projectTemplateId,0);
		// Task template dependencies are removed before the template row itself; inline images are
		// removed last.
		TemplateTaskUtils.getInstance().deleteTaskTemplateDependencies("project_template", new Long[] {projectTemplateId});
		ResourcesUtil.getInstance().delete(crit);
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Project Template", form.toString(), "", 2, 3);
		CommonUtil.getInstance().deleteDescriptionInlineImages("project_template", projectTemplateId+"", "");
	}
	
	private void appendMilestoneAndTaskTemplates(ProjectTemplateForm form) throws Exception {
		HashMap taskDependencyMap = new HashMap();
		// The overview map is toggled before milestone templates are added to the form, and task
		// templates are attached last.
		form.toggleOverViewMap();
		MilestoneTemplateUtil.getInstance().addMilestoneTemplatesForOverView(form);
		form.setAssociatedTaskTemplates(TemplateTaskProjectUtils.getInstance().addTaskTemplatesForOverView(form.getProjectTemplateID(),	null));
	}
	
	/**
	 * This is used to create Milestone and Task directly under Project from project template. 
	 *
	 * @param request the current request
	 * @param projectTemplateId the source project template
	 * @param projectId the project to create them under
	 */
	public void createMilestoneAndTaskUnderProject(SDRequestWrapper request, Long projectTemplateId, Long projectId) throws Exception{
		// The map returned by milestone creation is handed to task creation, so milestones must be
		// created before tasks.
		HashMap milestoneTemplateIdMap = MilestoneTemplateUtil.getInstance().createMilestoneFromTemplate(request, projectTemplateId, projectId);
		TemplateTaskProjectUtils.getInstance().createTaskFromTemplate(request, projectTemplateId, projectId, milestoneTemplateIdMap);
	}
	
	/* This method returns the SelectQueryImpl object to get all the projecttemplate along with the data from the dynamic table */
	public SelectQueryImpl getProjectTemplateDetailsSelectQuery() throws Exception{
		// Selects every ProjectTemplate column, the id again under the alias "ProjectTemplateID",
		// and every column of the dynamic fields table joined on PROJECTTEMPLATEID. No criteria
		// are set here; callers add their own.
		SelectQueryImpl projectTemplateQuery = new SelectQueryImpl(Table.getTable("ProjectTemplate"));
		projectTemplateQuery.addSelectColumn(Column.getColumn("ProjectTemplate", "PROJECTTEMPLATEID", "ProjectTemplateID"));
		projectTemplateQuery.addSelectColumn(Column.getColumn("ProjectTemplate", "*"));
		
        
        //Join for dynamic columns
        
        Join joinQuery = new Join("ProjectTemplate",MDHSettings.getInstance().getDynamicTableName("ProjectTemplate_Fields"), new String[] {
                                "PROJECTTEMPLATEID"}, new String[] {"PROJECTTEMPLATEID"}, 1);
        projectTemplateQuery.addJoin(joinQuery);
        
        projectTemplateQuery.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("ProjectTemplate_Fields"), "*"));
        
		return projectTemplateQuery;
	}
	
	public ProjectTemplateForm getProjectTemplateDetails(Long projectTemplateId ) throws Exception{
		
		// Throws the "notexits" error through getProjectTemplateDetailsDO when the id matches no
		// template.
		DataObject dob =getProjectTemplateDetailsDO(projectTemplateId);
		
		ProjectTemplateForm form = new ProjectTemplateForm();
		
		SDFormUtil.getInstance().updateDOTOForm(dob, form,getProjectTemplateDBTOJForm());
		return form;
		
	}
	
	public DataObject getProjectTemplateDetailsDO(Long projectTemplateId) throws Exception {
		DataObject dob = null;
		SelectQueryImpl sql = getProjectTemplateDetailsSelectQuery();
		
		sql.setCriteria(new Criteria(Column.getColumn("ProjectTemplate", "PROJECTTEMPLATEID"), projectTemplateId, 0));
		dob = DataAccessUtil.getInstance().get(sql);
		
		// A lookup with no matching row returns a DataObject without the ProjectTemplate table,
		// which is treated as "template not found".
		if(!dob.containsTable("ProjectTemplate")) {
			throw messageUtil.constructSDException("sdp.project.template.notexits");
		}	
		
		return dob;
	}
	
	
	private void checkIfTemplateNameUnique(String templateName) throws Exception 
	{
		// A true result means a template with this name already exists, which rejects the add or
		// the rename.
		if(SDInputValidations.getInstance().checkUniqueValueExists("ProjectTemplate", templateName, null ))
		{
			throw messageUtil.constructSDException("sdp.project.template.duplicate.templatename");
		}
 	}
	
	/**
	 * Looks up the id by exact template name, selecting only the id and name columns.
	 */
	public Long getProjectTemplateId(String templatename) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ProjectTemplate"));  
		sql.addSelectColumn(Column.getColumn("ProjectTemplate","PROJECTTEMPLATEID"));  
		sql.addSelectColumn(Column.getColumn("ProjectTemplate","TEMPLATENAME"));
		sql.setCriteria(new Criteria((new Column("ProjectTemplate", "TEMPLATENAME")), templatename, 0));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		return (Long)dob.getFirstValue("ProjectTemplate", "PROJECTTEMPLATEID");
	}
	
	public String getProjectTemplateName(Long projectTemplateId) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ProjectTemplate"));  
		sql.addSelectColumn(Column.getColumn("ProjectTemplate","PROJECTTEMPLATEID"));  
		sql.addSelectColumn(Column.getColumn("ProjectTemplate","TEMPLATENAME"));
		sql.setCriteria(new Criteria((new Column("ProjectTemplate", "PROJECTTEMPLATEID")), projectTemplateId, 0));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		return (String)dob.getFirstValue("ProjectTemplate", "TEMPLATENAME");
	}
	
	/**
	 * Returns null when getProjectTemplateName yields null; otherwise an object with the id as a
	 * string and the name.
	 */
	public JSONObject getProjectTemplateNameAsJson(Long projectTemplateId) throws Exception{
		JSONObject projTemObj=null;
		if(getProjectTemplateName(projectTemplateId) != null){
			projTemObj = new JSONObject();
			projTemObj.put("id", projectTemplateId + "");
			projTemObj.put("name", getProjectTemplateName(projectTemplateId)); 
		}
		return projTemObj;
	}
	
	/**
	 * Passes for users with the SDAdmin role or with the "AddProject" permission; this check
	 * guards both view and overview.
	 */
	public void checkProjectTemplateViewPermission(SDRequestWrapper request) throws Exception {
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject", null, null, null)){
			 throw messageUtil.constructSDException("sdp.template.permission.denied");
		}
	}
	
	/**
	 * The "ids" attribute may be a single Long, which is wrapped in a one-element list, or a list
	 * that is returned as is; the attribute must be set, since its class is read first.
	 */
	public List<Long> getIdsAsList( SDRequestWrapper request) throws Exception {
		if(request.getAttribute("ids").getClass()==Long.class){
			return Arrays.asList((Long)request.getAttribute("ids"));	 
		}
		else{
			return (List<Long>)request.getAttribute("ids");
		}
	}
	/**
	  * Validates that title and template name are present and within their length limits.
	  * */
	private void checkMandatoryValues(ProjectTemplateForm form) throws Exception{
		
		List nullParams = new ArrayList();
		List lengthyParams = new ArrayList();
	    if(form.getTitle() ==null || "".equals(form.getTitle().trim())){
	    	nullParams.add("title");
	    }
		else if(form.getTitle().trim().length() > 250) {
			lengthyParams.add("title");
	    }
	    if(form.getTemplateName() == null || "".equals(form.getTemplateName().trim())){
	    	nullParams.add("name");
	    }
	    else if(form.getTemplateName().trim().length() > 100) {
			lengthyParams.add("name");
	    }
	    
		if(!nullParams.isEmpty()){
			List paramsList = new LinkedList();
			paramsList.add(nullParams.toString());
			throw messageUtil.constructSDException("sdp.api.validation.mandatory.notfound", paramsList);
		}
		else if(!lengthyParams.isEmpty()){
			List paramsList = new LinkedList();
			paramsList.add(lengthyParams.toString());
			throw messageUtil.constructSDException("sdp.template.value.toolong", paramsList);
		}
	} 
	
 }
