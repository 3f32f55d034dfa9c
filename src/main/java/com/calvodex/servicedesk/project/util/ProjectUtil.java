/*
 * Handles the project entity in the service desk: it dispatches project form actions and adds,
 * views, updates, assigns and deletes projects, and it builds the queries, counts, Gantt data and
 * mention helpers used by the project pages. A request enters through commonExecute, which picks a
 * handler by its submitaction value. The handlers load a ProjectForm from the request and map it
 * to a DataObject through the two field-mapping tables, then persist it through ResourcesUtil and
 * record history and notifications. The static helper fields are only filled by getInstance, so
 * instance methods that use them rely on getInstance having been called first. Reads go through
 * shared select queries built on ProjectDetails with left joins to its side tables.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.UserPersonalizationAPI;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.mentions.Util.MentionsUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project_template.util.ProjectTemplateUtil;
import com.calvodex.servicedesk.tasks.TaskAssocentityUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton utility for projects; the instance can come from a registered override, so callers
 * should reach it through getInstance rather than the constructor.
 */
public class ProjectUtil
{
    
	/**
	 * Shared logger; handlers log failures at SEVERE and a missing project at INFO.
	 */
	private static Logger logger = Logger.getLogger(ProjectUtil.class.getName()); 
	/**
	 * Lazily created singleton returned by getInstance; it may be a subclass supplied under the
	 * PROJECT_UTIL key.
	 */
	private static ProjectUtil projectUtil = null;
	/**
	 * Set together with the singleton; getProjecthtmlTOJForm and getProjectDBTOJForm read
	 * user-defined fields through it.
	 */
	private static ServiceDeskUtil sdeskUtil = null;
	/**
	 * Message helper used to build user messages and exceptions; protected so an override class
	 * can use it too.
	 */
	protected static MessageUtil  messageUtil = null;
    /**
     * Request-association helper, used by addProjectToDB to write work order history when a
     * project is created from a request.
     */
    private static ProjectRequestAssociationUtil projectreqassocUtil = null;
    
	
	
	/**
	 * Synchronized so only one thread creates the singleton and fills the static helpers. The
	 * first call asks ServiceDeskUtil for a registered PROJECT_UTIL class and falls back to a
	 * plain ProjectUtil when none is returned. It then caches the ServiceDesk, message and
	 * request-association helpers; later calls skip all of this because projectUtil is no longer
	 * null.
	 */
	public static synchronized ProjectUtil getInstance()throws Exception 
	{
		if(projectUtil == null)
		{
			projectUtil = (ProjectUtil)ServiceDeskUtil.getUtilClassInstance("PROJECT_UTIL",null);
			if(projectUtil == null)
				projectUtil = new ProjectUtil();
			sdeskUtil = ServiceDeskUtil.getInstance();
			messageUtil = MessageUtil.getInstance();
			projectreqassocUtil = ProjectRequestAssociationUtil.getInstance();
		}
		return projectUtil;
	}
	
	
	/**
	 * Builds the map from request parameter names to ProjectForm property names that SDFormUtil
	 * uses to copy request values into the form. A LinkedHashMap keeps the insertion order. Every
	 * user-defined field of Project_Fields is added with the same target, UDFValue, so those
	 * values are handled by a separate path rather than by a named property.
	 */
	public Map getProjecthtmlTOJForm ()throws Exception
	{
		Map htmlTOJForm = new LinkedHashMap();
	    htmlTOJForm.put("actualendtime","Actualendtime");
		htmlTOJForm.put("projectid","Projectid");
		htmlTOJForm.put("scheduledendtime","Scheduledendtime");
		htmlTOJForm.put("createdby","Createdby");
		// The request parameter is createddate, but the form property it fills is Createdtime.
		htmlTOJForm.put("createddate","Createdtime");
		htmlTOJForm.put("scheduledstarttime","Scheduledstarttime");
		htmlTOJForm.put("title","Title");
		htmlTOJForm.put("actualstarttime","Actualstarttime");
		htmlTOJForm.put("projectedend","Projectedend");
		htmlTOJForm.put("statusid","Statusid");
		htmlTOJForm.put("priorityid","Priorityid");
		htmlTOJForm.put("ownerid","Ownerid");
		htmlTOJForm.put("projectcode","Projectcode");
		htmlTOJForm.put("projecttypeid","Projecttypeid");
	    htmlTOJForm.put("estimatedhours","Estimatedhours");
		htmlTOJForm.put("actualtaskhours","Actualtaskhours");
		htmlTOJForm.put("estimatedcost","Estimatedcost");
		htmlTOJForm.put("tot_taskhours_cost","Tot_taskhours_cost");
		htmlTOJForm.put("description","Description");
		htmlTOJForm.put("changeid", "Changeid");
		htmlTOJForm.put("SITEID", "SiteID");
		htmlTOJForm.put("WORKORDERID", "WORKORDERID");
		htmlTOJForm.put("project_template", "ProjectTemplateID");
		htmlTOJForm.put("requestedby", "Requestedby");
		htmlTOJForm.put("department", "DepartmentId");
		
		// The keys of this map are the user-defined field names as they appear in the request.
		Map udfMap = sdeskUtil.getUserDefinedFieldsAsMap("Project_Fields");
		Iterator iter = udfMap.keySet().iterator();
		while(iter.hasNext()){
			String udfName = (String)iter.next();
			htmlTOJForm.put(udfName,"UDFValue");
		}
		
		return htmlTOJForm;
	}
	
	
	/**
	 * Builds the map from table:column names to ProjectForm properties, used in both directions:
	 * loadFormToDO and updateFormToDO write the form into a DataObject, and updateDOTOForm reads a
	 * DataObject back into the form. Besides column mappings, it carries two entries under keys
	 * that are not table:column pairs: uvhFKList lists the project-id columns of the side tables,
	 * and uvhPKColumn names the primary key column they refer to.
	 */
	public Hashtable getProjectDBTOJForm ()throws Exception
	{
		Hashtable DBToJForm = new Hashtable();
		DBToJForm.put("ProjectDetails:ACTUALENDTIME","Actualendtime");
		DBToJForm.put("ProjectDetails:PROJECTID","Projectid");
		DBToJForm.put("ProjectDetails:SCHEDULEDENDTIME","Scheduledendtime");
		DBToJForm.put("ProjectDetails:CREATEDBY","Createdby");
		DBToJForm.put("ProjectDetails:CREATEDTIME","Createdtime");
		DBToJForm.put("ProjectDetails:SCHEDULEDSTARTTIME","Scheduledstarttime");
		DBToJForm.put("ProjectDetails:TITLE","Title");
		DBToJForm.put("ProjectDetails:ACTUALSTARTTIME","Actualstarttime");
		DBToJForm.put("ProjectDetails:PROJECTEDEND","Projectedend");
		DBToJForm.put("ProjectDetails:STATUSID","Statusid");
		DBToJForm.put("ProjectDetails:PRIORITYID","Priorityid");
		DBToJForm.put("ProjectDetails:OWNERID","Ownerid");
		DBToJForm.put("ProjectDetails:PROJECTCODE","Projectcode");
		DBToJForm.put("ProjectDetails:PROJECTTYPEID","Projecttypeid");
		DBToJForm.put("ProjectDetails:SITEID","SiteID");
		DBToJForm.put("ProjectDetails:REQUESTEDBY", "Requestedby");
		DBToJForm.put("ProjectDetails:DEPARTMENTID", "DepartmentId");       //No I18N
		DBToJForm.put("ProjectEstimations:ESTIMATEDHOURS","Estimatedhours");
		DBToJForm.put("ProjectEstimations:ACTUALTASKHOURS","Actualtaskhours");
		DBToJForm.put("ProjectEstimations:ESTIMATEDCOST","Estimatedcost");
		DBToJForm.put("ProjectEstimations:TOT_TASKHOURS_COST","Tot_taskhours_cost");
		DBToJForm.put("ProjectDescription:DESCRIPTION","Description");
		DBToJForm.put("WOToProjects:WORKORDERID","WORKORDERID");
		DBToJForm.put("ProjectDetails:PROJECTTEMPLATEID","ProjectTemplateID");
		// Project_Fields:PROJECTID maps to the same Projectid property as
		// ProjectDetails:PROJECTID, so the user-defined field row and the main row share one id.
		DBToJForm.put("Project_Fields:PROJECTID","Projectid");
		
		// Each listed column is a PROJECTID in a side table keyed to ProjectDetails:PROJECTID,
		// given in uvhPKColumn below.
		DBToJForm.put("uvhFKList",new String[]{"ProjectEstimations:PROJECTID","ProjectDescription:PROJECTID","WOToProjects:PROJECTID","Project_Fields:PROJECTID"});
		DBToJForm.put("uvhPKColumn","ProjectDetails:PROJECTID");
		
		Map udfMap = sdeskUtil.getUserDefinedFieldsAsMap("Project_Fields");
		Iterator iter = udfMap.keySet().iterator();
		while(iter.hasNext()){
			String udfName = (String)iter.next();
			Map udfValueMap = (Map)udfMap.get(udfName);
			// Unlike the html map, the key here is the database column name taken from the field's
			// column_name entry, not the field name shown in the request.
			DBToJForm.put("Project_Fields:"+udfValueMap.get("column_name"), "UDFValue");		
		}
		
		return DBToJForm;
	}
	
	
    
    /**
     * Routes a project request by its submitaction parameter and returns the name of the view to
     * forward to. Unmatched actions and the association actions return ProjectList unchanged,
     * because only the add, update, delete, view, history and new-project branches reassign
     * returnTo. Some branches compare the local copy submit and others re-read the parameter; both
     * hold the same value.
     */
    public static String commonExecute(SDRequestWrapper request)throws Exception
    {
			String submit = request.getParameter("submitaction");
			String returnTo = "ProjectList";
			// AddNew and SaveAndAddNew also go to addProject, which itself checks for
			// SaveAndAddNew to decide whether to return to the new-project page.
			if(("AddProject".equals(submit))||("AddNew".equals(submit)) || "SaveAndAddNew".equals(submit))
			{
				
				returnTo = ProjectUtil.getInstance().addProject(request);
			}
			else if(("UpdateProject".equals(submit))||("updateProject".equals(submit)))
			{
					returnTo = ProjectUtil.getInstance().updateProject(request);
			}
			else if(("DeleteProject".equals(submit))||("deleteProject".equals(submit))||("deleteProjectDetails".equals(submit)))
			{
					returnTo = ProjectUtil.getInstance().deleteProject(request);
			}
			else if("deleteProjectViaAPI".equals(submit))
			{
				returnTo = ProjectUtil.getInstance().deleteProjectViaApi(request);
			}
			else if(("viewProject".equals(request.getParameter("submitaction"))) || ("ViewProject".equals(submit)) ||("EditProject".equals(submit)))
			{
					returnTo = ProjectUtil.getInstance().viewProject(request);
			}
			else if("viewProjectFromApi".equals(request.getParameter("submitaction")))
			{
				returnTo = ProjectUtil.getInstance().viewProjectFromApi(request);
			}
			else if("associateChangeToProject".equals(request.getParameter("submitaction")))
			{
					ProjectChangeAssociationUtil.getInstance().associateChangeToProject(request);
			}
			else if("dissociateChangeFromProject".equals(request.getParameter("submitaction")))
			{
					ProjectChangeAssociationUtil.getInstance().dissociateChangeFromProject(request);
			}
			else if("associateRequestToProject".equals(request.getParameter("submitaction")))
			{
				ProjectRequestAssociationUtil.getInstance().associateProjectToRequest(request);
			}
			else if("dissociateRequestFromProject".equals(request.getParameter("submitaction")))
			{
				ProjectRequestAssociationUtil.getInstance().dissociateRequestFromProject(request);
			}
			else if("ViewHistory".equals(submit))
			{
					returnTo = ProjectUtil.getInstance().viewProjectHistory(request);
			}
			else if("RecentUpdates".equals(request.getParameter("submitaction")))
			{
					returnTo =  ProjectHistoryUtils.getInstance().getRecentUpdtesMap(request);
			}			
			else if("NewProject".equals(submit)){
				Boolean isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject", null, null, null);
	    		if(isPermitted){
	    			returnTo = "AddProject";
		    	}
		    	else
		    	{
		    		messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
		    	}
			}
			return returnTo;
    }
	
	
	
	/**
	 * Creates a project from the request after checking the AddProject permission. The form starts
	 * blank or, when project_template is given, from that template; request values are then loaded
	 * over it, so they override the template. After saving, milestones and tasks are created from
	 * the template, and the view name is chosen. Any exception, including the permission refusal,
	 * is logged and turned into a request message, and the method then returns ProjectList.
	 */
	public String addProject(SDRequestWrapper request)throws Exception
	{
		String returnTo = "ProjectList";
		try
		{  
		
			Boolean isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject", null, null, null);
    		if(!isPermitted){
    			throw messageUtil.constructSDException("sdp.common.operation.autherror");
	    	}
    		
    		
			ProjectForm projectForm = getProjectForm ();

			String projectTempID = request.getParameter("project_template");

			// An empty template parameter is treated like a missing one; a value that is not a
			// number makes parseLong throw, which the catch below handles.
			if(projectTempID!=null && !"".equals(projectTempID))
			{
				Long projectTemplateId= Long.parseLong(projectTempID);
				projectForm=ProjectTemplateUtil.getInstance().loadProjectForm(ProjectTemplateUtil.getInstance().getProjectTemplateDetails(projectTemplateId));  				
			}

			SDFormUtil.getInstance().loadEntityhtmlTOJForm(projectForm,request,getProjecthtmlTOJForm());
			addProjectToDB(projectForm);

			// This is tested after the save because the template id may come from the
			// template-loaded form or from the request, and the new project id only exists after
			// addProjectToDB.
			if(projectForm.getProjectTemplateID() != null)
			{
				ProjectTemplateUtil.getInstance().createMilestoneAndTaskUnderProject(request,projectForm.getProjectTemplateID(), projectForm.getProjectid());
			}

			messageUtil.loadMessageFromForm(request,projectForm);
			messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success","sdp.project.addnew.successmessage"));
			

			// SaveAndAddNew returns before the form is put on the request, so the new-project page
			// opens without the saved project.
			if("SaveAndAddNew".equals(request.getParameter("submitaction")))
			{
				return "NewProject";
			}
			request.setAttribute("ProjectForm",projectForm);
			returnTo = "ViewProject";
			
		// A linked request is checked after a linked change, so when both ids are set the view is
		// ProjectToRequest.
		if(projectForm.getChangeid() != null)
			{
				returnTo = "ProjectToChange";
			}
		if(projectForm.getWORKORDERID() !=null)
			{
				returnTo = "ProjectToRequest";
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Error Occuered While Adding new Project"+e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
		}
		return returnTo;
	}

 /**
  * Removes every ChangeToProjects row from the DataObject when the form has no change id, and
  * every WOToProjects row when it has no work order id. This keeps the add that follows from
  * writing an association row with no key. The DataObject is changed in place and also returned.
  */
 public DataObject ignoreNullEntries(DataObject dob , ProjectForm  projectForm)throws Exception
   {
	   if(projectForm.getChangeid() == null)
		   dob.deleteRows("ChangeToProjects" ,(Criteria) null);
	   
	   if(projectForm.getWORKORDERID() == null)
	   		dob.deleteRows("WOToProjects" ,(Criteria) null);
	   
	   return dob;
   }
    
    
    /**
     * Saves a new project and runs its side effects in a fixed order. The owner is checked first,
     * so a refused owner stops the add before anything is written. After the add, the generated
     * PROJECTID is read back into the form. That id is needed for the member, history, work order
     * and change steps. The final updateDOTOForm copies the stored values, including generated
     * ones, back into the returned form.
     */
    public ProjectForm addProjectToDB(ProjectForm projectForm)throws Exception
	{
    	// A null owner skips this check; a set owner must be a user who can view the Projects tab.
    	if(projectForm.getOwnerid()!=null && ! ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab(projectForm.getOwnerid())){
			throw messageUtil.constructSDException("sdp.api.project.add.owner.invalid.failuremessage");
		}
			DataObject dob = SDFormUtil.getInstance().loadFormToDO(projectForm,getProjectDBTOJForm());
			dob =  ignoreNullEntries(dob , projectForm);
			dob = ResourcesUtil.getInstance().add(dob);
			// Inline images in the description are handled after the add, and updateImageURLInDOB
			// then writes the image links back into the saved DataObject; the template flag is
			// passed so template-sourced descriptions can be told apart.
			CommonUtil.getInstance().parseDescStringForInlineImage(projectForm, projectForm.getDescription(), "project");
			CommonUtil.getInstance().updateImageURLInDOB(dob, projectForm, projectForm.getIsFromTemplate());
			projectForm.setProjectid((Long)dob.getFirstValue("ProjectDetails","PROJECTID"));
			// The current user, not the owner, is made a member of the new project.
			ProjectMembersUtil.getInstance().addProjectMember(ServiceDeskUtil.getInstance().getUserId(), projectForm.getProjectid());
			triggerProjectNotifications(projectForm);
            // When created from a request, that work order is flagged HASPROJECT, and both the
            // work order history and a requestAssociation history entry are written before the
            // project ADD entry.
            if(projectForm.getWORKORDERID()!= null) {
				WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASPROJECT", true, projectForm.getWORKORDERID());
				projectreqassocUtil.addToWOHistory("ADD_Project", projectForm.getWORKORDERID(), projectForm.getProjectid());
				HistoryUtil.getInstance().createEntityHistory(null, projectForm, "requestAssociation", "ADD", projectForm.getProjectid());
            }
            
            HistoryUtil.getInstance().createEntityHistory(null, projectForm, "project", "ADD", projectForm.getProjectid());
            
			Long changeID = projectForm.getChangeid();
			if(changeID != null){
			ArrayList completedProjectStatusList = ProjectChangeAssociationUtil.getInstance().getCompletedProjectStatus();
			// The change link is made only when the form is editable and the chosen status is not
			// one of the statuses returned as completed; for example, a project created as
			// completed is not linked to the change.
			if(projectForm.isEditable() && !completedProjectStatusList.contains(projectForm.getStatusid())){
			ProjectChangeAssociationUtil.getInstance().associateOnProjectOrChangeCreation(projectForm.getProjectid(), changeID, "change", projectForm);
			}
			}  
            
		    SDFormUtil.getInstance().updateDOTOForm(dob,projectForm,getProjectDBTOJForm());
		return projectForm;
	}
    
    
    
    /**
     * Loads a project for the view or edit page and returns the page name chosen by permissions. A
     * missing or non-numeric projectid, a missing project or a refused view all end in the catch,
     * which records the error and keeps ProjectList. On success, the project is also added to the
     * user's recent items unless recent items are turned off.
     */
    public String viewProject(SDRequestWrapper request)throws Exception
    {
    	String returnTo = "ProjectList";
    	try
    	{
    		Long projectId = new Long(request.getParameter("projectid"));
    		
	    		ProjectForm form = getProjectDetails(projectId);
	    		// Done before choosing the page so the form carries the parent change id the
	    		// current user is allowed to see.
	    		setParentChangeDetailsTOForm(form);
	    		returnTo = getProjectViewReturnPage(form);
	    		request.setAttribute("ProjectForm",form);
	    		boolean disableRecentItems = HdServiceDeskUtil.getInstance().isRecentItemsDisabled();
				if(!disableRecentItems){
	    		HdServiceDeskUtil.getInstance().updateRecentItemsList(form.getProjectid(), "Project", HdServiceDeskUtil.getInstance().getUserId(),form.getTitle());
	    		}
    	}
    	catch(Exception e)
		{
    		logger.log(Level.SEVERE,"Error Occuered While Viewing Project"+e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
		}
    	
		return returnTo;
    }

	/**
	 * Reuses viewProject and adds the API success message only when a project page was chosen;
	 * ProjectList here means viewProject failed.
	 */
	public String viewProjectFromApi(SDRequestWrapper request)throws Exception 
	{
		String returnTo = viewProject(request);
		if(!"ProjectList".equalsIgnoreCase(returnTo))
		{messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success", "sdp.api.operation.success"));}
		return returnTo;
	}
    
    /**
     * Maps the form's permission flags to a page: full project view gives ViewProject; milestone
     * or task view alone gives RestrictProjectDetails; neither throws an authorization error. The
     * AuthError value assigned before the throw is never returned, since the exception leaves the
     * method.
     */
    private String getProjectViewReturnPage(ProjectForm form)throws Exception 
    {
    	String returnTo="ProjectList";
    	if( ! form.getHasProjectViewPermission() )
    	{
    		if(form.getHasMilestoneViewPermission() || form.getHasTaskViewPermission() )
    		{
    			returnTo = "RestrictProjectDetails";
    		}
    		else 
    		{
    			returnTo = "AuthError";
				throw messageUtil.constructSDException("sdp.common.operation.autherror");
    		}
    	}
    	else 
    		returnTo = "ViewProject";
    	
    	return returnTo;
    }
 
    
    /**
     * Edits a project after the EditProject permission check. The stored project is read into the
     * form first and the request values are loaded on top, so the form holds the merged state
     * passed to updateProjectToDB. Failures, including a non-numeric id, are logged and reported
     * on the request, and ProjectList is returned.
     */
    public String updateProject(SDRequestWrapper request)throws Exception
    {
    	String returnTo = "ProjectList";
    	try
    	{
        		Long projectId = new Long(request.getParameter("projectid"));
        		Boolean isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject", projectId, null, null);
    	    	if(!isPermitted){
    	    		throw messageUtil.constructSDException("sdp.common.operation.autherror");
    	    	}
    			DataObject dob = getProjectDetailsDO(projectId);
    			ProjectForm presentForm = getProjectForm();
    			SDFormUtil.getInstance().updateDOTOForm(dob,presentForm,getProjectDBTOJForm());
    			SDFormUtil.getInstance().loadEntityhtmlTOJForm(presentForm, request, getProjecthtmlTOJForm());
    			updateProjectToDB(dob,presentForm);
    			request.setAttribute("ProjectForm",presentForm);
    			messageUtil.loadMessageFromForm(request,presentForm);
    			messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success","sdp.project.update.successmessage"));
    			returnTo = "ViewProject";
    	}
    	catch(Exception e)
		{
			logger.log(Level.SEVERE,"Error Occuered While Updating Project" + e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
		}
    	
    	return returnTo;
    }
    
    
    /**
     * Writes an edited form over the stored project. prevForm is filled from the DataObject before
     * updateFormToDO changes it, so it holds the stored values for history and change detection;
     * reversing those two steps would make both forms equal. After the update the present form is
     * refreshed from the saved data. setProjectUpdates clears the owner, status and site change
     * flags where values match. The site update and notifications then read those flags.
     */
    public void updateProjectToDB(DataObject dob ,ProjectForm presentForm)throws Exception
    {
    	ProjectForm prevForm = getProjectForm();
    	SDFormUtil.getInstance().updateDOTOForm(dob,prevForm,getProjectDBTOJForm());
    	
    	dob =	SDFormUtil.getInstance().updateFormToDO(dob,presentForm,getProjectDBTOJForm());

		 // Only under an MSP license, a form without a work order id removes the project's request
		 // link.
		 if(presentForm.getWORKORDERID() == null && ServiceDeskUtil.getInstance().isMSPLicense())
			{
				dob.deleteRows("WOToProjects" , (Criteria)null);
			}
			// Ownership is checked only when the owner actually changes, so an existing owner who
			// has since lost access does not block other edits.
			if(!Objects.equals(presentForm.getOwnerid(), prevForm.getOwnerid())){
				checkIfUserAllowedToBeProjectOwner(presentForm.getOwnerid(), presentForm.getProjectid());
			}
			dob = ResourcesUtil.getInstance().update(dob);
			CommonUtil.getInstance().parseDescStringForInlineImage(presentForm, presentForm.getDescription(), "project");
			CommonUtil.getInstance().updateImageURLInDOB(dob, presentForm);
			SDFormUtil.getInstance().updateDOTOForm(dob,presentForm,getProjectDBTOJForm());
			
			setParentChangeDetailsTOForm(presentForm);
			// History is written with both forms before setProjectUpdates adjusts the change
			// flags.
			HistoryUtil.getInstance().createEntityHistory(prevForm, presentForm, "project", "UPDATE", presentForm.getProjectid());
			setProjectUpdates(prevForm, presentForm);
			// Moving a project to another site moves all its tasks to the same site in one update.
			if(presentForm.getIsSiteChanged()){
				updateProjectTasksSite(presentForm.getProjectid() , presentForm.getSiteID());
			}
			triggerProjectNotifications(presentForm);
    }
    
    /**
     * Returns quietly when the user may own the project and throws otherwise. A null user is
     * accepted, so clearing the owner never fails here. Any other user must be a key of the
     * project's user map; a null map rejects every non-null user, and the error carries the
     * project id as its parameter.
     */
    public void checkIfUserAllowedToBeProjectOwner(Long userId, Long projectId)throws Exception{
    	if(userId == null){
    		return;
    	}
    	Map projectUsersMap = ProjectPermissionUtil.getInstance().getProjectUserList(projectId);
		if(projectUsersMap!=null && projectUsersMap.containsKey(userId)){
			return;
		}
		else{
			List paramsList = new LinkedList();
			paramsList.add(projectId);
			throw messageUtil.constructSDException("sdp.api.project.update.owner.invalid.failuremessage",paramsList );
		}
    }
    
    /**
     * Deletes one project by projectid for API callers. The id is parsed before the try, so a
     * missing or non-numeric id throws to the caller instead of becoming a message. Permission and
     * deletion errors are caught and reported, and ProjectList is returned in every handled case.
     */
    public String deleteProjectViaApi(SDRequestWrapper request) throws Exception
    {
    	String returnTo = "ProjectList";
    	Long projectId = new Long(request.getParameter("projectid"));
    	 try
    	   {  		
	    	   Boolean isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo("DeleteProject", projectId, null, null);
	    	   if(!isPermitted){ throw messageUtil.constructSDException("sdp.common.operation.autherror");}
	    	   // The null argument means changes linked to the project are never cancelled on this
	    	   // path.
	    	   handleProjectDeletion(projectId, null);
	    	   messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success","sdp.api.operation.success"));  
    	   }
    	 catch (Exception e)
			{
				logger.log(Level.SEVERE,"Error Occuered While Deleting Project"+e);
				e.printStackTrace();
				messageUtil.handleServiceDeskException(request, e);
			}

    	 return returnTo;
    }

    
    /**
     * Bulk delete over the checkbox values. Each id is checked for DeleteProject on its own:
     * refused ids are collected and reported together in one error message, while permitted ones
     * are deleted at once. An exception partway stops the loop, but projects already deleted stay
     * deleted. The return value is ProjectList whatever happens.
     */
    public String deleteProject(SDRequestWrapper request)throws Exception
    {
    	String returnTo = "ProjectList";
    	String projectIds[] = request.getParameterValues("checkbox");
    	Long projectId;
    	Boolean isPermitted=false;
    	String cancelAssocChange = request.getParameter("cancelAssocChange");
    	
    	try
    	{
	    	   ArrayList failedList = new ArrayList();
	    	   ArrayList successList = new ArrayList();	    	   
	    	   for(int i=0;i<projectIds.length;i++)
		    	   {
		    		   projectId = new Long(projectIds[i]);
		    		   isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo("DeleteProject", projectId, null, null);
		    		   if(!isPermitted){failedList.add(projectId);}
		    		   else
		    		   {
		    			  handleProjectDeletion(projectId,cancelAssocChange);
		    			  successList.add(projectId);
		    		   }
		    	   }
	    	   
	    	   if(successList.size() > 0){
	    		   messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success","sdp.project.delete.successmessage"));
	    	   }
	    	   if(failedList.size() > 0){
	    		   // The refused ids are joined by List.toString, for example [12, 15], and passed
	    		   // as the message parameter.
	    		   String taskStr[] = { failedList.toString() };
	    		   messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.common.operation.autherror", taskStr));
	    	   }
    	}
    	catch (Exception e)
		{
			logger.log(Level.SEVERE,"Error Occuered While Deleting Project"+e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
		}
		
		return "ProjectList";
    }



    /**
     * Removes a project and cleans up what refers to it. The form, attachment paths and child
     * change ids are read before the ProjectDetails delete, because that data can no longer be
     * loaded afterward. Linked live and archived work orders are reset to HASPROJECT false before
     * the delete. Linked changes are cancelled only when cancelAssocChange is the string true and
     * there is at least one child change. The history entry uses the form captured at the start.
     */
    private void handleProjectDeletion(Long projectId, String cancelAssocChange)throws Exception {
	    	   ProjectForm form = getProjectDetails(projectId);
	    	   List attachmentPath = AttachmentUtil.getInstance().getAttachmentsPathList("project", projectId, null);
	    	   
	    	   Criteria critWTP = new Criteria(Column.getColumn("WOToProjects", "PROJECTID"), projectId, QueryConstants.EQUAL);
	    		DataObject wtpDO = DataAccess.get("WOToProjects", critWTP);
	    		Iterator itrWTP = wtpDO.getRows("WOToProjects", critWTP);
	    		
	    		while(itrWTP.hasNext()){
	    			Row wtpRow = (Row)itrWTP.next();
	    			// The row's value at index 2 is passed as the work order id to clear its
	    			// HASPROJECT flag.
	    			WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASPROJECT", false,((Long)wtpRow.get(2)));
	    		}
	    		
	    		Criteria critArcWTP = new Criteria(Column.getColumn("Arc_WOToProjects", "PROJECTID"), projectId, QueryConstants.EQUAL);
	    		DataObject wtpArcDO = DataAccess.get("Arc_WOToProjects",critArcWTP);
	    		Iterator itrArcWTP = wtpArcDO.getRows("Arc_WOToProjects", critArcWTP);
	    		
	    		// Archived work orders are updated by a direct query on Arc_WorkOrder, one update
	    		// per linked archived row.
	    		while(itrArcWTP.hasNext()){
	    			Row wtpArcRow = (Row)itrArcWTP.next();
		    		UpdateQueryImpl mappedFieldUpdateQuery = new UpdateQueryImpl("Arc_WorkOrder");
		    		Criteria critArcWO = new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), (Long)wtpArcRow.get("WORKORDERID"), QueryConstants.EQUAL);
		    		mappedFieldUpdateQuery.setCriteria(critArcWO);
		    		mappedFieldUpdateQuery.setUpdateColumn("HASPROJECT", false);
		    		ResourcesUtil.getInstance().update(mappedFieldUpdateQuery);	    		
	    		}
	    		
	    		ArrayList<Long> childChangeIDs = ProjectChangeAssociationUtil.getInstance().getParentChildChanges(form);
	    		 
	    		Criteria crit = new Criteria(Column.getColumn("ProjectDetails","PROJECTID"),projectId,QueryConstants.EQUAL);
	    		// The delete is issued by criteria on ProjectDetails:PROJECTID.
	    		ResourcesUtil.getInstance().delete(crit);
	    		
	    		if("true".equals(cancelAssocChange) && childChangeIDs.size() > 0){
	    			ProjectChangeAssociationUtil.getInstance().cancelChildChangeOnProjectDelete(childChangeIDs, projectId);
	    		}
	    		
				AttachmentUtil.getInstance().deleteAttachments(attachmentPath);
			    HistoryUtil.getInstance().createEntityHistory(null, form, "project", "DELETE", projectId);
				CommonUtil.getInstance().deleteDescriptionInlineImages("Project", projectId.toString(), "");
				ServiceDeskUtil.getInstance().deleteRecentItems(projectId,ServiceDeskUtil.getInstance().getUserId(),"Project");
}
    
    
    
    /**
     * Sets SITEID on every task linked to the project with one update. The task ids come from a
     * subquery over TaskToProjects, so no task ids are loaded into memory.
     */
    public void updateProjectTasksSite(Long projectid, Long siteID)throws Exception 
    {
    	UpdateQuery updateQuery = new UpdateQueryImpl("TaskDetails");
    	updateQuery.setUpdateColumn("SITEID", siteID);
    	updateQuery.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID") , getProjectTaskIDsDC(projectid) , QueryConstants.IN));
		ResourcesUtil.getInstance().update(updateQuery);
    }
    
    
	/**
	 * Wraps a select of TaskToProjects:TASKID for one project as a derived column, so it can be
	 * used as the right side of an IN criteria.
	 */
	private DerivedColumn getProjectTaskIDsDC(Long projectid)throws Exception 
	{
		SelectQuery tasksSelectQuery=new SelectQueryImpl(Table.getTable("TaskToProjects"));
        tasksSelectQuery.addSelectColumn(Column.getColumn("TaskToProjects","TASKID"));
        tasksSelectQuery.setCriteria(new Criteria(Column.getColumn("TaskToProjects","PROJECTID"),projectid,QueryConstants.EQUAL));
		return new DerivedColumn("TASKID", tasksSelectQuery);
	}

  
    
    /**
     * Changes only the owner of a project and saves it through updateProjectToDB. A refused
     * EditProject permission returns ProjectList at once, with no message and without touching the
     * database. The present form is loaded from the stored project and only the owner is replaced.
     * updateProjectToDB therefore checks that the new owner belongs to the project whenever it
     * differs.
     */
    public String assignProject(SDRequestWrapper request , Long projectId, Long ownerid )throws Exception
    {
    	String returnTo = "ProjectList";
    	
    	Boolean isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject", projectId, null, null);
    	if(!isPermitted){  	   return returnTo;	}
    	
    	try
    	{
    		
    			DataObject dob = getProjectDetailsDO(projectId);
    			ProjectForm prevForm = getProjectForm();
    			SDFormUtil.getInstance().updateDOTOForm(dob,prevForm,getProjectDBTOJForm());
    			
    			ProjectForm presentForm = getProjectForm();
    			SDFormUtil.getInstance().updateDOTOForm(dob,presentForm,getProjectDBTOJForm());
    			presentForm.setOwnerid(ownerid);
    			updateProjectToDB(dob,presentForm);

    			SDFormUtil.getInstance().updateDOTOForm(dob,presentForm,getProjectDBTOJForm());
    			request.setAttribute("ProjectForm",presentForm);
    			messageUtil.loadMessageFromForm(request,presentForm);
    			messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success","sdp.project.assign.successmessage"));
    			returnTo = "ViewProject";
    	}
    	catch(Exception e)
		{
			logger.log(Level.SEVERE,"Error Occuered While Assigning Project" + e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
		}
   	
    	return returnTo;
    }
   
    
   
	/**
	 * Loads a page of project history into request attributes and returns the ProjectHistory view.
	 * range defaults to 0 when absent. Unlike the other handlers, errors here are not caught, so a
	 * bad id or a refused permission throws to the caller. The permission checked is
	 * ViewProjectTask for the current user.
	 */
	public String viewProjectHistory(SDRequestWrapper request)throws Exception
    {
    	Long projectId = new Long(request.getParameter("projectid"));
    	int range=0;
        if(request.getParameter("range")!=null)      
        	{
    			range = Integer.parseInt(request.getParameter("range"));
        	}
        Boolean isPermitted=ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProjectTask", projectId, null, ServiceDeskUtil.getInstance().getUserId());
        if(!isPermitted)
		{
		     throw messageUtil.constructSDException("sdp.common.operation.autherror");
		}
    	HashMap historyMap = ProjectHistoryUtils.getInstance().getProjectHistoryMap(projectId, request, range);
		request.setAttribute("EntityHistoryMap",historyMap);
		request.setAttribute("targetDiv","ProjectHistory_DIV");
        // The view-more link calls this same action again for the same project.
        request.setAttribute("viewMoreURL", "/ProjectAction.do?submitaction=ViewHistory&projectid="+projectId+"&SUBREQUEST=true");
        // The success message is added only when a history map was built.
        if(historyMap != null){  messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success","sdp.api.operation.success"));}
    	return "ProjectHistory";
    }
    
    
    
    
    /**
     * Base read query for a full project: ProjectDetails with its estimation, description and
     * user-defined field rows. Left joins keep projects that lack any side row. PROJECTID is also
     * selected under the alias Projectid. Callers add their own criteria.
     */
    public SelectQueryImpl getProjectSelectQuery()throws Exception
    {
    	 SelectQueryImpl projectQuery = new SelectQueryImpl(Table.getTable("ProjectDetails"));
         projectQuery.addSelectColumn(Column.getColumn("ProjectDetails","PROJECTID","Projectid"));
         projectQuery.addSelectColumn(Column.getColumn("ProjectDetails","*"));
         projectQuery.addJoin(new Join("ProjectDetails","ProjectEstimations",new String[]{"PROJECTID"},new String[]{"PROJECTID"},Join.LEFT_JOIN));
         projectQuery.addSelectColumn(Column.getColumn("ProjectEstimations","*"));
         projectQuery.addJoin(new Join("ProjectDetails","ProjectDescription",new String[]{"PROJECTID"},new String[]{"PROJECTID"},Join.LEFT_JOIN));
         projectQuery.addSelectColumn(Column.getColumn("ProjectDescription","*"));
         projectQuery.addJoin(new Join("ProjectDetails","Project_Fields",new String[]{"PROJECTID"},new String[]{"PROJECTID"},Join.LEFT_JOIN));
         projectQuery.addSelectColumn(Column.getColumn("Project_Fields","*"));
         return projectQuery;
    }
    
    
    /**
     * Reads one project into a new form; getProjectDetailsDO throws when the id does not exist, so
     * this never returns a form for a missing project.
     */
    public ProjectForm getProjectDetails(Long projectId)throws Exception
    {
    	DataObject dob = getProjectDetailsDO(projectId);
    	ProjectForm form = getProjectForm();
    	SDFormUtil.getInstance().updateDOTOForm(dob,form,getProjectDBTOJForm());
    	return form;
        
    }

    /**
     * Sets the form's change id to the change that started this project, but only if the current
     * user may see it. Only ChangeToProjects rows with INITIATED_BY of change are read, and the
     * first one's CHANGEID is used. The project owner always qualifies. Other users must be
     * associated with the change and hold view permission at its Implementation stage. Otherwise
     * the form's change id is left as it was.
     */
    private void setParentChangeDetailsTOForm(ProjectForm form)throws Exception 
    {
    	SelectQueryImpl changeAssocQuery = new SelectQueryImpl(Table.getTable("ChangeToProjects"));
        changeAssocQuery.addSelectColumn(Column.getColumn("ChangeToProjects", "ASSOCIATIONID"));
        changeAssocQuery.addSelectColumn(Column.getColumn("ChangeToProjects","CHANGEID"));
        Criteria criteria=new Criteria(Column.getColumn("ChangeToProjects","INITIATED_BY"),"change",QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ChangeToProjects","PROJECTID"),form.getProjectid(),QueryConstants.EQUAL));
        changeAssocQuery.setCriteria(criteria);

        DataObject dob=DataAccessUtil.getInstance().get(changeAssocQuery);
        if(dob.containsTable("ChangeToProjects")){
            Long changeID =(Long)dob.getFirstValue("ChangeToProjects","CHANGEID");
            Long userID = HdServiceDeskUtil.getInstance().getUserId();
            AccessTheChange cmAcc = AccessTheChange.getInstance();
            if(userID.equals(form.getOwnerid()) || (cmAcc.isUserAssociatedToChange(changeID, userID) && cmAcc.isUserHasSpecificPermission(null, changeID.toString(), ChangeAdminUtil.getInstance().getStageId("Implementation").toString(),userID.toString(),"view"))){
        		form.setChangeid(changeID);
        	}
        }
	}

	/**
	 * Reads title, code and owner of one project into a map keyed by those column names. It
	 * returns null when the project does not exist. PROJECTID is selected but not put into the
	 * map.
	 */
	public HashMap getProjectTrimmedDetails(Long projectid)throws Exception
    {
		SelectQueryImpl projectQuery=new SelectQueryImpl(Table.getTable("ProjectDetails"));
		projectQuery.addSelectColumn(Column.getColumn("ProjectDetails","PROJECTID"));
		projectQuery.addSelectColumn(Column.getColumn("ProjectDetails","PROJECTCODE"));
		projectQuery.addSelectColumn(Column.getColumn("ProjectDetails","TITLE"));
		projectQuery.addSelectColumn(Column.getColumn("ProjectDetails","OWNERID"));
		projectQuery.setCriteria(new Criteria(Column.getColumn("ProjectDetails","PROJECTID"),projectid,QueryConstants.EQUAL));
		DataObject dob=DataAccessUtil.getInstance().get(projectQuery);
		if(!dob.containsTable("ProjectDetails"))
		    {
			return null;
		    }
		HashMap map=new HashMap();
		map.put("TITLE", dob.getFirstValue("ProjectDetails","TITLE"));
		map.put("PROJECTCODE", dob.getFirstValue("ProjectDetails","PROJECTCODE"));
        map.put("OWNERID", dob.getFirstValue("ProjectDetails","OWNERID"));
		return map;
    }
	
	 /**
	  * Returns the STATUSID of one project, or null when no project has that id.
	  */
	 public Long getProjectStatus(Long projectid)throws Exception
	    {
			SelectQueryImpl projectQuery=new SelectQueryImpl(Table.getTable("ProjectDetails"));
			projectQuery.addSelectColumn(Column.getColumn("ProjectDetails","STATUSID"));
			projectQuery.addSelectColumn(Column.getColumn("ProjectDetails","PROJECTID"));
			projectQuery.setCriteria(new Criteria(Column.getColumn("ProjectDetails","PROJECTID"),projectid,QueryConstants.EQUAL));
			DataObject dob = DataAccessUtil.getInstance().get(projectQuery);
			if(dob.containsTable("ProjectDetails")){
				return (Long)dob.getFirstValue("ProjectDetails","STATUSID");
			}
			else
				return null;	
	    }
	
	
	
    /**
     * Runs the full project query for one id and throws the does-not-exist error when nothing is
     * found, after logging the id at INFO level.
     */
    public DataObject getProjectDetailsDO(Long projectId)throws Exception
    {
    	SelectQueryImpl sql = getProjectSelectQuery();
    	sql.setCriteria(new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectId, QueryConstants.EQUAL));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		if(dob.isEmpty()){
			logger.log(Level.INFO,"The project details with project id : {0} does not exist in the application.",projectId);
			throw messageUtil.constructSDException("sdp.api.entity.donotexists"); 
		}
    	return dob;
    }

    
    /**
     * Full project query sorted on scheduled start time, limited by the project list criteria of
     * ProjectPermissionUtil when that returns one; with null, all projects are selected.
     */
    private SelectQueryImpl getProjectID_TitleSQL() throws Exception
    {
    	SelectQueryImpl projectQuery = getProjectSelectQuery();
        projectQuery.addSelectColumn(Column.getColumn("ProjectDetails","PROJECTID"));
        projectQuery.addSelectColumn(Column.getColumn("ProjectDetails","TITLE"));
		
        Criteria crit=ProjectPermissionUtil.getInstance().getProjectListCriteria("ProjectDetails");
        projectQuery.addSortColumn(new SortColumn(Column.getColumn("ProjectDetails","SCHEDULEDSTARTTIME"),true));
        if(crit!=null)
           {
        	projectQuery.setCriteria(crit);
           }
        return projectQuery;
    }
    
    
    /**
     * Builds the project query for the Gantt chart. It selects at most the first 501 projects,
     * from index 0, and adds the schedule columns only when a projectToTime map is passed. The
     * status filter and the permission criteria are ANDed together. setCriteria replaces the
     * criteria set by getProjectID_TitleSQL, which is why the permission criteria are fetched
     * again here. A project id saved in the user's Gantt preference is ORed onto the result, so
     * that project is selected in addition to those the combined criteria match.
     */
    protected SelectQuery getProjectTitleMapSQL(Long projectStatus,HashMap projectToTime,Long endTime,Long startTime) throws Exception
    {
		SelectQuery sql = getProjectID_TitleSQL();
		if(projectToTime!=null)
		{
			sql.addSelectColumn(Column.getColumn("ProjectDetails","SCHEDULEDSTARTTIME"));
			sql.addSelectColumn(Column.getColumn("ProjectDetails","SCHEDULEDENDTIME"));
		}
		sql.setRange(new Range(0,501));
        Criteria crit = getProjectListStatusCriteria(projectStatus,sql);
       
        
        // A preference of 0, the string null or no value means no project is pinned.
        String projectid = UserPersonalizationAPI.getUserPreference("Gantt_PREFERENCE_gantt_projectid",WebClientUtil.getAccountId());
        if(projectid != null && !projectid.equals("0") && !projectid.equals("null")){
        	// When the pinned project is not in the current status filter, the stored status
        	// preference is set to 0. The criteria built in this call still use the projectStatus
        	// passed in.
        	if (!checkIfProjectIdExists(projectStatus,projectid)){
        		ServiceDeskUtil.getInstance().setUserPreference(WebClientUtil.getAccountId(),"Gantt_PREFERENCE_gantt_projectstatus", "0");
        	}
        }
        Criteria crit1 = ProjectPermissionUtil.getInstance().getProjectListCriteria("ProjectDetails");
        if(crit != null && crit1 != null){
			crit = crit.and(crit1);
		}
		else if(crit1 != null){
			crit = crit1;
		}
        
        if(projectid != null && !projectid.equals("0") && !projectid.equals("null")) 
		{
			if(crit!=null)
			{
				crit = crit.or(new Criteria(new Column("ProjectDetails","PROJECTID"),UserPersonalizationAPI.getUserPreference("Gantt_PREFERENCE_gantt_projectid",WebClientUtil.getAccountId()),QueryConstants.EQUAL));
			}
			else
			{
				crit = new Criteria(new Column("ProjectDetails","PROJECTID"),UserPersonalizationAPI.getUserPreference("Gantt_PREFERENCE_gantt_projectid",WebClientUtil.getAccountId()),QueryConstants.EQUAL);
			}
		}
		if(crit != null){
		sql.setCriteria(crit);
		}
		return sql;
    }
    
    /**
     * Returns project id to title for the Gantt chart, in the query's row order, which the
     * LinkedHashMap keeps. Each row is also passed with projectToTime to GanttUtil, which records
     * the entity's times in that map.
     */
    public LinkedHashMap getProjectID_TitleMap(Long projectStatus,HashMap projectToTime,Long endTime,Long startTime)throws Exception
    {
        SelectQuery sql = getProjectTitleMapSQL(projectStatus,projectToTime,endTime,startTime);
        DataObject dob=DataAccessUtil.getInstance().get(sql);
		LinkedHashMap projectMap = new LinkedHashMap();
		ArrayList arraylist = new ArrayList();
       Iterator itr = dob.getRows("ProjectDetails");
	   while(itr.hasNext())
        {
			Row row = (Row)itr.next();
            projectMap.put(row.get("PROJECTID"),row.get("TITLE"));
			GanttUtil.getInstance().setEntityToTimeForGantt(row,projectToTime, "PROJECTID");
        }
        return projectMap;

    }
    
    /**
     * Tells whether the project with the given id is among the projects matching the status
     * filter. The filtered projects are fetched and the id is then looked up in the returned
     * DataObject, so the filter runs in the database and the id match in memory.
     */
    public boolean checkIfProjectIdExists(Long projectStatus,String projectid)throws Exception
    {
        SelectQueryImpl projectQuery = getInstance().getProjectSelectQuery();
		projectQuery.addSelectColumn(Column.getColumn("ProjectDetails","PROJECTID"));
		Criteria crit=getProjectListStatusCriteria(projectStatus,projectQuery);
		projectQuery.setCriteria(crit);
		DataObject dob=DataAccessUtil.getInstance().get(projectQuery);   
		Criteria criteria = new Criteria(new Column("ProjectDetails","PROJECTID"),projectid,QueryConstants.EQUAL);
        if(dob.getValue("ProjectDetails","PROJECTID",criteria) != null)
        {
        	return true;
        }
		return false;
    }
    
    
    /**
     * Builds an IN criteria on the given table's STATUSID for the statuses whose ISCOMPLETED flag
     * matches. Only -2 selects completed statuses; any other value, including null, which becomes
     * the string null, selects statuses not completed. For example -1 gives the pending statuses.
     */
    public Criteria getPendingCompletedFilterCriteria(Long projectStatus, String tbname)throws Exception
    {
        SelectQueryImpl filterSQL=null;
        filterSQL=new  SelectQueryImpl(new Table("ProjectStatus"));
        filterSQL.addSelectColumn(Column.getColumn("ProjectStatus","STATUSID"));
        Criteria criteria=new Criteria(new Column("ProjectStatus","ISCOMPLETED"),false,QueryConstants.EQUAL);
        if("-2".equals(projectStatus+"")){
            criteria=new Criteria(new Column("ProjectStatus","ISCOMPLETED"),true,QueryConstants.EQUAL);
        }
        filterSQL.setCriteria(criteria);
        DerivedColumn dc=new DerivedColumn("STATUSID",filterSQL);
        return new Criteria(Column.getColumn(tbname,"STATUSID"),dc,QueryConstants.IN);
    }

    
	/**
	 * Returns the project title, or null when no project has that id.
	 */
	public String getProjectTitle(Long projectid)throws Exception
    {
		SelectQueryImpl projectQuery=new SelectQueryImpl(Table.getTable("ProjectDetails"));
		projectQuery.addSelectColumn(Column.getColumn("ProjectDetails","PROJECTID"));
		projectQuery.addSelectColumn(Column.getColumn("ProjectDetails","TITLE"));
		projectQuery.setCriteria(new Criteria(Column.getColumn("ProjectDetails","PROJECTID"),projectid,QueryConstants.EQUAL));
		DataObject dob=DataAccessUtil.getInstance().get(projectQuery);
		if(!dob.containsTable("ProjectDetails"))
		    {
			return null;
		    }
		return dob.getFirstValue("ProjectDetails","TITLE").toString();
    }
	
	/**
	 * The owners of the project's milestones, each once; none gives an empty list.
	 */
	public ArrayList<Long> getAssocMilestoneOwners(Long projectid) throws Exception
	{
		ArrayList<Long> owners = new ArrayList<Long>();
		SelectQueryImpl milestoneQuery = new SelectQueryImpl(Table.getTable("MileStoneDetails"));
		milestoneQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "MILESTONEID"));
		milestoneQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "OWNERID"));
		milestoneQuery.setCriteria(new Criteria(Column.getColumn("MileStoneDetails", "PROJECTID"), projectid, QueryConstants.EQUAL));
		Iterator rows = DataAccessUtil.getInstance().get(milestoneQuery).getRows("MileStoneDetails");
		while (rows.hasNext())
		{
			Object ownerid = ((Row) rows.next()).get("OWNERID");
			// toString then Long.valueOf turns whatever number type the row holds into a Long, so
			// contains compares like with like.
			if (ownerid != null && !owners.contains(Long.valueOf(ownerid.toString())))
			{
				owners.add(Long.valueOf(ownerid.toString()));
			}
		}
		return owners;
	}

	/**
	 * Returns the owner id of a project. It returns null for a null id, a missing project or a
	 * project with no owner.
	 */
	public Long getProjectOwner(Long projectid)throws Exception
    {
		if(projectid == null){
			return null;
		}
		SelectQueryImpl projectQuery=new SelectQueryImpl(Table.getTable("ProjectDetails"));
		projectQuery.addSelectColumn(Column.getColumn("ProjectDetails","PROJECTID"));
		projectQuery.addSelectColumn(Column.getColumn("ProjectDetails","OWNERID"));
		projectQuery.setCriteria(new Criteria(Column.getColumn("ProjectDetails","PROJECTID"),projectid,QueryConstants.EQUAL));
		DataObject dob=DataAccessUtil.getInstance().get(projectQuery);
		if(dob.containsTable("ProjectDetails"))
		    {
			Object ownerid=dob.getFirstValue("ProjectDetails","OWNERID");
			if(ownerid!=null)return new Long(ownerid.toString());
		    }
		return null;
    }
    
    
    /**
     * Turns a saved custom filter id into criteria for the given query. null or 0 means no filter,
     * and null is returned; other ids are resolved by CustomFilterUtil against that query.
     */
    public Criteria getProjectListStatusCriteria(Long projectStatus, SelectQuery query) throws Exception 
    {
		Criteria crit = null;

		if (projectStatus == null || new Long("0").equals(projectStatus)) {
			crit=null;
		}
		else
		{
			crit = CustomFilterUtil.getInstance().getFilterCriteria(projectStatus, query);
		}
		return crit;
    }
    
    
    
    
    
    /**
     * Builds the user list shown on the Gantt chart for a set of projects. Projects where the
     * current user's role carries ViewAssociatedTasks are dropped from the list, and if any were
     * dropped, the current user is added. Members of the remaining projects are then added,
     * optionally only those holding one of roleList's roles. For example, for projects [1, 2] with
     * such a role only in 1, the user is added once and the members of project 2 follow. The
     * result maps each value of the sorted map to its key, in the sorted map's key order.
     */
    public LinkedHashMap getTechForGantt(Object[] projectArray,ArrayList roleList)throws Exception
    {
    	
    	LinkedHashMap returnMap = new LinkedHashMap();
		ArrayList usersList = new ArrayList();
		ArrayList assocTasksRoles = PermissionUtil.getInstance().getRolesWithPermission("ViewAssociatedTasks");
		Long userid = ServiceDeskUtil.getInstance().getUserId();
		ArrayList projectList = new ArrayList(Arrays.asList(projectArray));
		HashMap projectRoleMap = PermissionUtil.getInstance().getUser_ProjectToRoleMap(userid,projectList);
		for(int i=0;i<projectArray.length;i++){
			Long projRole = (Long)projectRoleMap.get(projectArray[i]);
			// A project with no role entry for the user stays in the list.
			if(projRole != null && assocTasksRoles.contains(projRole))
				projectList.remove(projectArray[i]);
		}
		if(projectList.size() != projectArray.length){
			usersList.add(userid);
		}
		if(projectList.size()>0)
		{
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ProjectMembers"));
			sql.addSelectColumn(Column.getColumn("ProjectMembers","USERID").distinct());
			// The member query is filtered by the shortened list, not by the whole projectArray.
			Criteria criteria = new Criteria(Column.getColumn("ProjectMembers","PROJECTID"),projectList.toArray(),QueryConstants.IN);
			if(roleList!=null && roleList.size()>0)
			{
				criteria = criteria.and(new Criteria(Column.getColumn("ProjectMembers","PROJECTROLEID"),roleList.toArray(),QueryConstants.IN));
			}
			sql.setCriteria(criteria);
			sql.setRange(new Range(1,0));
			CVTableModelImpl sqlImpl=(CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(sql);
            for(int i=0;i<sqlImpl.getRowCount();i++)
            {
                    // Each id is added once; the current user is skipped if also a member.
                    Long userID = new Long(sqlImpl.getValueAt(i,0).toString());
					if(!usersList.contains(userID))
					usersList.add(userID);
            }
		}
		HashMap map =CommonUtil.getInstance().getUsertMap(usersList);
		TreeMap map1 = ProjectConfigUtil.getInstance().getAlphaSortedMap(map);
		// A null sorted map gives an empty result.
		if(map1 == null)
			return returnMap;
		Iterator itrKey = map1.keySet().iterator();
		Iterator itrValue = map1.values().iterator();
		while(itrKey.hasNext()){
			returnMap.put(itrValue.next(),itrKey.next());
		}
		return returnMap;
    }
   
    
    
   
    /**
     * Counts the milestones of each listed project, split by whether the status is completed:
     * closed true counts completed milestones, false the rest. When the list holds exactly one
     * project, its id is passed to the scope criteria; otherwise null is passed. The IN list, the
     * completion filter and the scope criteria are ANDed. Projects with no matching milestones are
     * absent from the returned map.
     */
    public HashMap getProjectMileCount(ArrayList projectList,Boolean closed)throws Exception
    {
    		// closedid is read but not used in the criteria; completion comes from
    		// getPendingCompletedFilterCriteria.
    		Long closedid = ProjectConfigUtil.getInstance().getProjectStatusID("Closed");
            SelectQueryImpl sql=new SelectQueryImpl(new Table("MileStoneDetails"));
            sql.addGroupByColumn(Column.getColumn("MileStoneDetails","PROJECTID"));
            sql.addSelectColumn(Column.getColumn("MileStoneDetails","PROJECTID"));
            sql.addSelectColumn(Column.getColumn("MileStoneDetails","MILESTONEID").count());
            Long projectid = null;
            if(projectList.size()==1){
            	projectid = (Long)projectList.get(0);
            }
         	sql.setCriteria(ProjectPermissionUtil.getInstance().getProjectScopeCriteria("milestone","MileStoneDetails",projectid,null));
            Criteria crit = new Criteria(Column.getColumn("MileStoneDetails","PROJECTID"),projectList.toArray(),QueryConstants.IN);
        	if(closed){
				crit = crit.and(getPendingCompletedFilterCriteria(new Long("-2"),"MileStoneDetails"));
			}
			else{
				crit = crit.and(getPendingCompletedFilterCriteria(new Long("-1"),"MileStoneDetails"));
			}
        	if(sql.getCriteria()!=null){
        		crit = crit.and(sql.getCriteria());
        	}
			
			sql.setCriteria(crit);
            HashMap closedMap = getProjectEntityCountMap(sql);
            return closedMap;
    }
    

    /**
     * Counts the tasks that are not in the Closed status for each entity of the given module.
     * assigned true counts tasks with an owner, false counts those without. TaskAssocentityUtil
     * supplies the mapping table at index 0 and its entity id column at index 1. The scope
     * criteria from getBaseTaskCountSQL, present only for projects, are ANDed in last.
     */
    public HashMap getEntityAssignedTaskCount(ArrayList entityList,String module,Boolean assigned)throws Exception
    {
			
			String[] mappingTableDetails = TaskAssocentityUtil.getInstance().getTaskTableDetailsForModule(module);
            Long closedStatus = HdServiceDeskUtil.getInstance().getStatusID("Closed");
			SelectQueryImpl taskQuery = getBaseTaskCountSQL(mappingTableDetails[1],mappingTableDetails[0],entityList);
            Criteria crit = new Criteria(Column.getColumn(mappingTableDetails[0],mappingTableDetails[1]),entityList.toArray(),QueryConstants.IN);
            crit = crit.and(new Criteria(Column.getColumn("TaskDetails","STATUSID"),closedStatus,QueryConstants.NOT_EQUAL));
            if(assigned){
            	crit = crit.and(new Criteria(Column.getColumn("TaskDetails","OWNERID"),null,QueryConstants.NOT_EQUAL));
            }
            else{
            	crit = crit.and(new Criteria(Column.getColumn("TaskDetails","OWNERID"),null,QueryConstants.EQUAL));
            }
            if(taskQuery.getCriteria()!=null)
            {
            	crit = crit.and(taskQuery.getCriteria());
            }
            
            taskQuery.setCriteria(crit);
            HashMap unAssignMap = getProjectEntityCountMap(taskQuery);
            return unAssignMap;
    }
    
    
    /**
     * Builds the grouped task count query: TaskDetails left joined to the mapping table on TASKID,
     * grouped by the entity column, selecting that column and a count of TASKID. Only when the
     * column is PROJECTID is the project scope criteria set, with the single project id if the
     * list has exactly one entry.
     */
    public SelectQueryImpl getBaseTaskCountSQL(String refColumn,String mappingTable,ArrayList entityList)throws Exception
    {
            SelectQueryImpl taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
            taskQuery.addJoin(new Join("TaskDetails",mappingTable,new String[]{"TASKID"},new String[]{"TASKID"},Join.LEFT_JOIN));
            taskQuery.addGroupByColumn(Column.getColumn(mappingTable,refColumn));
            taskQuery.addSelectColumn(Column.getColumn(mappingTable,refColumn));
            taskQuery.addSelectColumn(Column.getColumn(mappingTable,"TASKID").count());
            if("PROJECTID".equals(refColumn))
            {
                Long projectid = null;
                if(entityList.size()==1){
                	projectid = (Long)entityList.get(0);
                }
                taskQuery.setCriteria(ProjectPermissionUtil.getInstance().getProjectScopeCriteria("tasks",mappingTable,projectid,null));
            }
	    	return taskQuery;
    }
    
    /**
     * Runs a grouped count query and maps column 0, the entity id, to column 1, the count, both
     * turned into Long through their string form. The range is set on the query itself before
     * fetching, so the caller's query object is changed.
     */
    public HashMap getProjectEntityCountMap(SelectQueryImpl sql)throws Exception{
		HashMap map = new HashMap();
		sql.setRange(new Range(1, 0));
		CVTableModelImpl sqlImpl=(CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(sql);
        for(int i=0;i<sqlImpl.getTotalRecordsCount();i++)
        {
                map.put(new Long(sqlImpl.getValueAt(i,0).toString()),new Long(sqlImpl.getValueAt(i,1).toString()));
        }
		return map;
    }
	
    
    
    /**
     * Returns the first color of the entity's entry in the Gantt color map. An id with no entry
     * uses the entry stored under the string key null.
     */
    public String getProjectColorCodes(String entity,Long id)throws Exception{
    	HashMap map = GanttUtil.getInstance().getIdColorMap(entity);
		ArrayList colorArray = (ArrayList)map.get(id);
		if(colorArray == null)
			colorArray = (ArrayList)map.get("null");
		return colorArray.get(0)+"";
	}
    
    /**
     * Loads the project linked to a change where the link was started from the project side,
     * INITIATED_BY project. The form is filled from the first matching data; null is returned when
     * there is none.
     */
    public ProjectForm getAssocProjectDetailsForChange(Long changeid)throws Exception
    {
    	 SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProjectDetails"));
         sql.addSelectColumn(Column.getColumn("ProjectDetails","PROJECTID","Projectid"));
         sql.addSelectColumn(Column.getColumn("ProjectDetails","*"));
         sql.addJoin(new Join("ProjectDetails","ProjectEstimations",new String[]{"PROJECTID"},new String[]{"PROJECTID"},Join.LEFT_JOIN));
         sql.addSelectColumn(Column.getColumn("ProjectEstimations","*"));
         sql.addJoin(new Join("ProjectDetails","ProjectDescription",new String[]{"PROJECTID"},new String[]{"PROJECTID"},Join.LEFT_JOIN));
         sql.addSelectColumn(Column.getColumn("ProjectDescription","*"));
         sql.addJoin(new Join("ProjectDetails","ChangeToProjects",new String[]{"PROJECTID"},new String[]{"PROJECTID"},Join.LEFT_JOIN));
         sql.addSelectColumn(Column.getColumn("ChangeToProjects","*"));
         Criteria criteria = new Criteria(Column.getColumn("ChangeToProjects","CHANGEID"),changeid,QueryConstants.EQUAL);
         criteria = criteria.and(new Criteria(Column.getColumn("ChangeToProjects","INITIATED_BY"),"project",QueryConstants.EQUAL));
         sql.setCriteria(criteria);
         DataObject dob = DataAccessUtil.getInstance().get(sql);
         ProjectForm form =null;
		 if(dob.containsTable("ProjectDetails"))
		 {
	    	 form = getProjectForm();
	    	 SDFormUtil.getInstance().updateDOTOForm(dob,form,getProjectDBTOJForm());				
		 }
		 return form;
    }
    
    /**
     * Compares the stored and updated forms and clears the owner, status and site change flags on
     * the updated form where the values match. Flags are only ever set to false here, never to
     * true. The previous owner is always recorded for the reassignment notice. For example, owner
     * 5 before and 5 after clears the owner flag, and owner null before and 7 after leaves it as
     * it was.
     */
    private void setProjectUpdates(ProjectForm prevForm , ProjectForm updatedForm)throws Exception
    {
    	Long prevOwner = prevForm.getOwnerid();
		Long curOwner = updatedForm.getOwnerid();
		updatedForm.setPreviousOwner(prevOwner);
		if( ((curOwner==null) && (prevOwner==null)) || ((curOwner!=null) && (curOwner.equals(prevOwner))) )
		{
			updatedForm.setIsOwnerChanged(false);
		}
		Long prevStatus = prevForm.getStatusid();
		Long curStatus = updatedForm.getStatusid();
		if( ( (curStatus==null) && (prevStatus==null)) || ( (curStatus!=null) && (curStatus.equals(prevStatus)) )  )
		{
			updatedForm.setIsStatusChanged(false);
		}
		Long prevSite = prevForm.getSiteID();
		Long curSite = updatedForm.getSiteID();
		if( (prevSite==null && curSite==null) || ( (curSite!=null) && (curSite.equals(prevSite)) )  )
		{
			updatedForm.setIsSiteChanged(false);
		}
    }
    
	/**
	 * Sends project notifications from the change flags. A new owner adds Notify_ProjectAssign,
	 * and a previous owner adds Notify_ProjectReAssign; both can apply together. When the status
	 * changed to Closed or Canceled, only the linked change's owner is notified, and only if a
	 * change id is set; the assign notices are then not sent.
	 */
	private void triggerProjectNotifications(ProjectForm form) throws Exception
	{
		ArrayList notTypes = new ArrayList();
		if(form.getIsOwnerChanged() && form.getOwnerid()!=null)
		{
			notTypes.add("Notify_ProjectAssign");
		}
		if(form.getIsOwnerChanged() && form.getPreviousOwner()!=null)
		{
			notTypes.add("Notify_ProjectReAssign");
		}
		if(form.getIsStatusChanged() && ( (form.getStatusid().equals(ProjectConfigUtil.getInstance().getProjectStatusID("Closed"))) || (form.getStatusid().equals(ProjectConfigUtil.getInstance().getProjectStatusID("Canceled")))))
        {
            if(form.getChangeid() != null){
                ProjectChangeAssociationUtil.getInstance().notifyChangeOwner(form.getChangeid(),form,"Notify_Change_ProjectClosed_Cancelled");
            }

        }
		else
		{
			NotifyUtil.getInstance().sendNotification(form, notTypes);
		}
	}
	
	/**
	 * Works out the day-difference strings for a project's end dates. The comparison end is the
	 * actual end when set, which also marks the project closed; otherwise it is the projected end
	 * if that is still in the future; otherwise it is now. A zero date is treated like a missing
	 * one. Example: schedule end yesterday, no actual end, projected end next week gives
	 * scheduleDiff from schedule end to next week and projectedDiff from next week to now.
	 */
	public HashMap getDiffDays(Long scheduleEnd, Long projectedEnd, Long actualEnd,HttpServletRequest req )throws Exception
	{
		
		HashMap returnMap = new HashMap();
		Long currentDate = System.currentTimeMillis();
		String scheduleDiff[]=new String[2];
	    String projectedDiff[]=new String[2];
		Boolean isClosed = false;
		Long end = currentDate;
		if(actualEnd != null && actualEnd != 0){
			end = actualEnd;
			isClosed = true;
		}
		else if(projectedEnd != null && projectedEnd != 0 && currentDate < projectedEnd){
			end = projectedEnd;
		}
		if(scheduleEnd != null && scheduleEnd != 0)
		{	
			scheduleDiff = CommonUtil.getInstance().constructDayDiffStr(scheduleEnd,end,true,req);
			returnMap.put("scheduleDiff", scheduleDiff);
		}
		if(projectedEnd != null && projectedEnd != 0)
		{
			// With an actual end, the projected difference reuses the schedule difference computed
			// above.
			if(actualEnd != null && actualEnd != 0){
				returnMap.put("projectedDiff",scheduleDiff);
			}
			else
			{
				// Without an actual end, the projected end is always compared with the present
				// time, whatever end was chosen above.
				end = currentDate;
				projectedDiff = CommonUtil.getInstance().constructDayDiffStr(projectedEnd,end,isClosed,req);
				returnMap.put("projectedDiff", projectedDiff);
			}
		}
	   return returnMap;
	}
	
	
	/**
	 * Returns the day-difference strings for one cell of a project table. Results are cached on
	 * the request under proj_diff_days_ plus the entity id, so the three date columns of one row
	 * compute them once. Schedule and actual end columns use scheduleDiff, and projected end uses
	 * projectedDiff. Anything else, or a missing entry, gives an empty two-element array.
	 */
	public String[] getDiffDateStr(TransformerContext tableContext,String propName ,Long entityid)throws Exception
	{
		HttpServletRequest req = tableContext.getViewContext().getRequest();	
		HashMap map = (HashMap)req.getAttribute("proj_diff_days_"+entityid);
		if(map==null){
			Long scheduleEnd = (Long)tableContext.getAssociatedPropertyValue("SCHEDULEDENDTIME");
			Long projectedEnd = (Long)tableContext.getAssociatedPropertyValue("PROJECTEDEND");
			Long actualEnd = (Long)tableContext.getAssociatedPropertyValue("ACTUALENDTIME");
			map = getDiffDays(scheduleEnd,projectedEnd,actualEnd,req);
			req.setAttribute("proj_diff_days_"+entityid, map);
		}
		String str[]=null;
		if( "SCHEDULEDENDTIME".equals(propName) || "ACTUALENDTIME".equals(propName))
			str = (String[])map.get("scheduleDiff");
		else if("PROJECTEDEND".equals(propName))
			str = (String[])map.get("projectedDiff");
		if(str==null)
			str=new String[2];
		return str;
	}
	
	
	/**
	 * Returns the project's SITEID, or null for a null id, a missing project or a project with no
	 * site.
	 */
	public Long getProjectSiteID(Long projectID)throws Exception
	{
		if(projectID!=null)
		{
			Criteria crit = new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectID, QueryConstants.EQUAL);
			DataObject dob = DataAccessUtil.getInstance().get("ProjectDetails", crit);
			if(dob.containsTable("ProjectDetails")){
				Row row = dob.getFirstRow("ProjectDetails");
				if(row != null && row.get("SITEID") != null){
					return (Long)row.get("SITEID");
				}
			}
		}
		return null;
	}
	/**
	 * Builds a small JSON with id, title and project code; it returns null when the id is null or
	 * the project does not exist. The owner read by getProjectTrimmedDetails is not included.
	 */
	public JSONObject getProjectTrimmedJson(Long projectid)throws Exception
	{
		JSONObject projectJson=null;
		if(projectid!=null)
		{
			HashMap projectMap=getProjectTrimmedDetails(projectid);
			if(projectMap!=null)
			{
			projectJson=new JSONObject();
			projectJson.put("id", projectid);
			projectJson.put("title", (String)projectMap.get("TITLE"));
			projectJson.put("projectcode", (String)projectMap.get("PROJECTCODE"));
			}
		}
		return projectJson;		
	}

	/**
	 * Maps each listed project to a two-string array of closed and unclosed task counts. Projects
	 * absent from either count map get 0. For example, 3 closed tasks and none open gives ["3",
	 * "0"].
	 */
	public HashMap getProjectTaskCounts(ArrayList projectList)throws Exception
	{
		HashMap map = new HashMap();
		HashMap closedTaskMap = TaskSummaryUtils.getInstance().getTaskDataCount(projectList, "project",true);
		HashMap unclosedTaskMap = TaskSummaryUtils.getInstance().getTaskDataCount(projectList, "project",false);
		Long projectid = null;
		Long closedTaskCount = 0L;
		Long unclosedTaskCount = 0L;
		for(int i=0;i<projectList.size();i++){
			projectid = (Long)projectList.get(i);
			closedTaskCount = (Long)closedTaskMap.get(projectid);
			unclosedTaskCount = (Long)unclosedTaskMap.get(projectid);
			if(closedTaskCount == null)
				closedTaskCount = 0L;
			if(unclosedTaskCount == null)
				unclosedTaskCount = 0L;
			map.put(projectid,new String[]{closedTaskCount.toString(),unclosedTaskCount.toString()});
		}
		return map;
	}
	
	/**
	 * Same pairing for milestones: each project maps to [completed, not completed] milestone
	 * counts as strings, with 0 where a project had no rows.
	 */
	public HashMap getProjectMileCounts(ArrayList projectList)throws Exception
	{
		HashMap map = new HashMap();
		HashMap closedMileMap = getProjectMileCount(projectList, true);
		HashMap unclosedMileMap = getProjectMileCount(projectList, false);
		Long projectid = null;
		Long closedMileCount = 0L;
		Long unclosedMileCount = 0L;
		for(int i=0;i<projectList.size();i++){
			projectid = (Long)projectList.get(i);
			closedMileCount = (Long)closedMileMap.get(projectid);
			unclosedMileCount = (Long)unclosedMileMap.get(projectid);
			if(closedMileCount == null)
				closedMileCount = 0L;
			if(unclosedMileCount == null)
				unclosedMileCount = 0L;
			map.put(projectid,new String[]{closedMileCount.toString(),unclosedMileCount.toString()});
		}
		return map;
	}
	
	/**
	 * Creates the form that every loader here fills; an override class can return its own form
	 * type.
	 */
	public ProjectForm getProjectForm(){return new ProjectForm();}
	
	/**
	 * Returns the user ids of all members of a project, read from the LRU cache when present. On a
	 * miss the members are queried and the list is cached under the project id, registered against
	 * the ProjectMembers table. A project with no members caches an empty list.
	 */
	public List getAllProjectMembers(Long projectId) throws Exception {
		List members = (List) CacheUtil.getFromLRUCache("ALL_PROJECT_MEMBERS", projectId);
		if(members==null) {
			members = new ArrayList();
			SelectQuery sql = new SelectQueryImpl(Table.getTable("ProjectMembers"));
			sql.addSelectColumn(Column.getColumn("ProjectMembers", "*"));
			sql.setCriteria(new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), projectId, QueryConstants.EQUAL));
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			Iterator iter = dob.getRows("ProjectMembers");
			while(iter.hasNext()) {
				Row row = (Row)iter.next();
				members.add((Long)row.get("USERID"));
			}
			List tableNames = new ArrayList();
			tableNames.add("ProjectMembers");
			CacheUtil.addToLRUCache("ALL_PROJECT_MEMBERS", projectId, members, tableNames);
		}
		return members;
	}
	
	/**
	 * Finds users matching the search term who can be mentioned in a project. It is the union of
	 * two queries. The first finds users whose project role grants ViewAllProjects and who are not
	 * members of this project. The second finds members of this project whose role in it grants
	 * ViewProject, sorted by first name. Both start from the shared user search with their select
	 * columns removed and only id, first name and email added back. The search options passed in
	 * are replaced by a list holding only email. A failing query prints its trace and returns
	 * null.
	 */
	public List getUsersToSelect(String searchTerm, List<String> searchOptions, Long projectId) throws Exception {
		List usersList = null;
		searchOptions = new ArrayList<String>();
		searchOptions.add("email");
		SelectQuery sql1 = ServiceDeskUtil.getInstance().getUsersQuery(searchTerm, 1, 0, null, null, false, null, searchOptions,false);
			
		List<Column> selectColumns = sql1.getSelectColumns();
		for(Column column : selectColumns){
			sql1.removeSelectColumn(column);
		}
		sql1.addJoin(new Join("AaaUser","ProjectMembers",new String[]{"USER_ID"},new String[]{"USERID"},Join.LEFT_JOIN));
		sql1.addJoin(new Join("AaaUser","SDUserProjectRoles",new String[]{"USER_ID"},new String[]{"USERID"},Join.LEFT_JOIN));
		sql1.addJoin(new Join("SDUserProjectRoles","Proj_RoleTOPermission",new String[]{"PROJECTROLEID"},new String[]{"ROLEID"},Join.LEFT_JOIN));
		sql1.addJoin(new Join("Proj_RoleTOPermission","ProjectPermission",new String[]{"PERMISSIONID"},new String[]{"PERMISSIONID"},Join.LEFT_JOIN));
		sql1.setDistinct(true);
		sql1.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sql1.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sql1.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
		SelectQuery subsql = new SelectQueryImpl(Table.getTable("ProjectMembers"));
		subsql.addSelectColumn(Column.getColumn("ProjectMembers", "USERID"));
		subsql.setCriteria(new Criteria(Column.getColumn("ProjectMembers","PROJECTID"), projectId, QueryConstants.EQUAL));
		DerivedColumn dercol = new DerivedColumn("USERID",subsql);
		// The base user-search criteria are kept and extended, so the search term still applies to
		// both halves of the union.
		Criteria crit1 = sql1.getCriteria().and(new Criteria(Column.getColumn("ProjectPermission", "PERMISSIONNAME"),"ViewAllProjects" ,QueryConstants.EQUAL));
		Criteria crit2 = new Criteria(Column.getColumn("AaaUser", "USER_ID"), dercol, QueryConstants.NOT_IN);
		sql1.setCriteria(crit1.and(crit2));
		// These removals clear columns that the base user query may still list after the loop
		// above.
		sql1.removeSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		sql1.removeSelectColumn(Column.getColumn("UserDepartment", "*"));
		sql1.removeSelectColumn(Column.getColumn("SDUser", "*"));
		
		SelectQuery sql2 = ServiceDeskUtil.getInstance().getUsersQuery(searchTerm, 1, 0, null, null, false, null, searchOptions,false);
		selectColumns = sql2.getSelectColumns();
		for(Column column : selectColumns){
			sql2.removeSelectColumn(column);
		}
		sql2.addJoin(new Join("AaaUser", "SDUserProjectRoles", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
		sql2.addJoin(new Join("AaaUser","ProjectMembers",new String[]{"USER_ID"},new String[]{"USERID"},Join.LEFT_JOIN));
		sql2.addJoin(new Join("ProjectMembers","Proj_RoleTOPermission",new String[]{"PROJECTROLEID"},new String[]{"ROLEID"},Join.LEFT_JOIN));
		sql2.addJoin(new Join("Proj_RoleTOPermission", "ProjectPermission", new String[]{"PERMISSIONID"}, new String[]{"PERMISSIONID"}, Join.LEFT_JOIN));
		sql2.setCriteria(sql2.getCriteria().and(new Criteria(Column.getColumn("ProjectPermission", "PERMISSIONNAME"),"ViewProject",QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), projectId, QueryConstants.EQUAL))));
		sql2.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		sql2.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sql2.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sql2.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
		
		Query usql = new UnionQueryImpl(sql1, sql2, false);
		RelationalAPI.getInstance().getSelectSQL(usql);
		Connection c = null;
		DataSet users =null;
		try{
			c = RelationalAPI.getInstance().getConnection();
			users = RelationalAPI.getInstance().executeQuery(usql, c);
			usersList = getAsList(users);
		}
		catch(Exception e )
		{
			e.printStackTrace();
		}
		finally{
			if(users != null)
				users.close();
			if(c != null)
				c.close();
		}
		return usersList;
	}
	
	private JSONArray addPlaceholders(JSONArray jsonArray) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", -99);
		jsonObject.put("name", "PROJECT_OWNER");
		jsonArray.put(jsonObject);
		return jsonArray;
	}
	
	/**
	 * Converts each result row to a map with id, name and email keys, in result order.
	 */
	private List getAsList(DataSet users) throws SQLException {
		List usersList = new ArrayList();
		Map user = null;
		while(users.next()){
			user = new HashMap();
			user.put("id", users.getAsLong("USER_ID"));
			user.put("name", users.getAsString("FIRST_NAME"));
			user.put("email", users.getAsString("EMAILID"));
			usersList.add(user);
		}
		return usersList;
	}
	
	/**
	 * Lists the localized placeholder names usable in this project's comments. The project owner
	 * placeholder is offered only when the project has an owner; otherwise the list is empty.
	 */
	public List getPlaceholders(Long projectOwner) throws Exception {
		List placeholders = new ArrayList();
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		if(projectOwner !=null) {
			placeholders.add(bnd.getString("mentions.projectowner"));
		}
		return placeholders;
	}
	
	/**
	 * Returns, as strings, the mentioned user ids that lack ViewProject on this project; an empty
	 * mention list gives an empty result without any permission checks.
	 */
	public List<String> getRejectedUsersList(Long projectId, List<Long> mentions) throws Exception{
		List<String> rejectedUsersList = new ArrayList<String>();
		if(mentions.isEmpty()) {
			return rejectedUsersList;
		}
		for(int i =0; i<mentions.size(); i++) {
			Long id = mentions.get(i);
			if(!ProjectPermissionUtil.getInstance().isUserPermittedTo(id, "ViewProject", projectId, null, null)) {
				rejectedUsersList.add(id.toString());
			}
		}
		return rejectedUsersList;
	}
	
	/**
	 * Resolves placeholder mentions in a comment. Each placeholder that matches a localized
	 * project placeholder is replaced with a mention of the project owner. The owner is then added
	 * to the caller's mentions list once, which changes that list. Placeholders that do not match
	 * are gathered under the placeholder key and removed from the comment. With no owner, no
	 * placeholder matches, so all are removed; a null placeholder list returns the comment
	 * unchanged.
	 */
	public String parsePlaceholders(String comment, Long projectId, List<Long> mentions, List<String> placeholders) throws Exception {
		Map<String, List<String>> rejectedMap = new HashMap<String, List<String>>();
		if(placeholders!=null) {
			Long ownerId = getInstance().getProjectOwner(projectId);
			List<String> projectplaceholders = getPlaceholders(ownerId);
			for(int i = 0; i < placeholders.size(); i++) {
				if(projectplaceholders.contains(placeholders.get(i))) {
					comment = MentionsUtil.getInstance().replaceWithUser(comment, "placeholder", placeholders.get(i), ownerId);
					if(!mentions.contains(ownerId)) {
						mentions.add(ownerId);
					}
				}
				else {
					if(!rejectedMap.containsKey("placeholder")) {
						rejectedMap.put("placeholder", new ArrayList<String>());
					}
					rejectedMap.get("placeholder").add(placeholders.get(i));
				}
			}
			comment = MentionsUtil.getInstance().removeMentions(comment, rejectedMap);
		}
		return comment;
	}
}
