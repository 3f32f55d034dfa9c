package com.adventnet.servicedesk.tasks;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthenticationUtil;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.sdpapi.framework.form.SDPAPIForm;
import com.calvodex.servicedesk.tasks.TaskAssocentityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskScopeUtils {
	
	private static Logger logger = Logger.getLogger(TaskScopeUtils.class.getName());
	private static TaskScopeUtils taskScopeUtils=null;
	private static MessageUtil messageUtil = null; 
	/**
	 * messageUtil and cmAcc are set only on the first getInstance call. Static access checks that
	 * reach cmAcc depend on that call having happened.
	 */
	private static AccessTheChange cmAcc = null;
	
	public static synchronized TaskScopeUtils getInstance() throws Exception {
		if(taskScopeUtils==null){
			taskScopeUtils = new TaskScopeUtils();
			messageUtil = MessageUtil.getInstance();
			cmAcc = AccessTheChange.getInstance();
		}
		return taskScopeUtils;
	}
	
	/**
	 * Method to get the Scope Criteria for the Technician. This method handles AdministerScope (Task_List) of GlobalConfig
	 * @return
	 * @throws Exception
	 */
	public Criteria getScopeCriteriaForUser() throws Exception
	{
		Credential cred = AuthenticationUtil.getUserCredential();
		Criteria scopeCriteria = null;
		
		Boolean scopingEnabled = checkIfTaskScopingEnabled();
		// Returns null, meaning no restriction, when task scoping is disabled or the user holds
		// none of ViewScopedReq, ViewQueueReq or ViewAssociatedSiteData. ViewScopedReq takes
		// precedence and limits tasks to those the user owns.
		if((cred.containsRole("ViewScopedReq")||cred.containsRole("ViewQueueReq") || cred.containsRole("ViewAssociatedSiteData")) && scopingEnabled){
			if(cred.containsRole("ViewScopedReq"))
			{
				scopeCriteria = new Criteria(Column.getColumn("TaskDetails","OWNERID"),Long.valueOf(cred.getUserId()),0);
			}
			else if (cred.containsRole("ViewQueueReq") || cred.containsRole("ViewAssociatedSiteData"))
			{
				scopeCriteria = new Criteria(Column.getColumn("TaskDetails","OWNERID"),Long.valueOf(cred.getUserId()),0);
				ArrayList groupList =ServiceDeskUtil.getInstance().getGroupsForTechnician(cred.getUserId()); 
			
				// The group criterion is ORed with the owner criterion, so either one admits a
				// task. With no groups only owned tasks match.
				if(groupList != null && groupList.size()>0){
					Criteria queueCrit = new Criteria(Column.getColumn("TaskDetails","GROUPID"),groupList.toArray(),8);
					scopeCriteria = queueCrit.or(scopeCriteria);
				}
			}
		}
		return scopeCriteria;
	}
	
	/**
	 * Method to check whether the technician current user have access to view the entity
	 * @param module - request, problem, change
	 * @param entityId - long value
	 * @return
	 * @throws Exception 
	 * Method to check if the current user has access for the task scenario
	 * */
	public static boolean userAllowedToViewEntity(String module, Long entityId) throws Exception{
		// Closed-request scope is not applied.
		return userAllowedToViewEntity(module, entityId, false);
	}
	
	/**
	 * A null module, a null id or an id below 1 is denied. Modules missing from the role map skip
	 * the role check, but only request, problem and change have branches, so any other module
	 * still ends false.
	 */
	public static boolean userAllowedToViewEntity(String module, Long entityId, boolean applyClosedRequestScope) throws Exception{
		boolean hasAccess = false;
		
		if(entityId != null && (module != null) && entityId >=1){
			HashMap moduleToRole = new HashMap();
			moduleToRole.put("request","ViewRequests");
			moduleToRole.put("problem","ViewProblems");
			moduleToRole.put("change","ViewChanges");
			if(moduleToRole.get(module) == null || ServiceDeskUtil.getInstance().isUserContainsRole((String) moduleToRole.get(module))){
				if("request".equalsIgnoreCase(module)){
					DataObject requestDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(entityId);
					// No personality data means the request was not found; deny without logging.
					if(requestDO.isEmpty()){
						return hasAccess;
					}
					hasAccess = WorkOrderUtil.getInstance().checkUserAccessPersmission(entityId, requestDO);
					// Only when applyClosedRequestScope is set and the request's status equals the
					// Closed status id does the result come from the EditClosedRequest role.
					if(applyClosedRequestScope)
					{
						Row workorderStates = requestDO.getRow("WorkOrderStates");
						if(workorderStates.get("STATUSID") != null && HdServiceDeskUtil.getInstance().getStatusID("Closed").equals((Long)workorderStates.get("STATUSID")))
						{
							hasAccess = ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest");
						}
					}
				}
				else if("problem".equalsIgnoreCase(module)){
					hasAccess = ProblemAndChangeUtil.getInstance().checkSiteRestriction("Problem", entityId);
				}
				else if("change".equalsIgnoreCase(module)){
					hasAccess = getChangeModuleAccess(entityId,"view");
				}
				logger.log(Level.INFO,"User access permission to module : {0}, id : {1} is {2}",new Object[]{module,entityId,hasAccess});
			}
		}
		return hasAccess;
	}
	
	/**
	 * Method to check whether the technician current user have access to add new task to the entity
	 * @param taskForm
	 * @return
	 * @throws Exception
	 */
	public Boolean isAllowedToAddTask(TaskDetailsForm taskForm) throws Exception{
		
		// A missing parent throws an error naming the module and id rather than returning false.
		Long taskEntityID = taskForm.getAssocentity();
		if(!isParentEntityExists(taskForm.getModule(),taskEntityID)){
			List paramList = new ArrayList();
			paramList.add(taskForm.getModule());
			paramList.add(taskEntityID);
			throw messageUtil.constructSDException("sdp.api.task.assocentity.id.notexists",paramList);
		}
		// The existence check above uses the milestone id from getAssocentity. Project permissions
		// are granted per project, so the permission check runs against the project id instead.
		if("milestone".equals(taskForm.getModule())){
			taskEntityID = taskForm.getProjectid();
		}
		return getInstance().isAllowedToAddTask(taskForm.getModule(),taskEntityID);
	}
	
	/**
	 * Method to check whether the technician current user have access to add new task to the entity
	 * @param assocEntity
	 * @param assocEntityId
	 * @return
	 * @throws Exception
	 */
	public Boolean isAllowedToAddTask(String assocEntity, Long assocEntityId) throws Exception{
		
			// Modules other than project, milestone, request, problem and change, such as general,
			// are allowed.
			Boolean hasAccess = true;
			if("project".equalsIgnoreCase(assocEntity) || "milestone".equalsIgnoreCase(assocEntity))
			{
				hasAccess = ProjectPermissionUtil.getInstance().isUserPermittedTo(null,"AddProjectTask",assocEntityId,null);
			}
			else if("request".equalsIgnoreCase(assocEntity) || "problem".equalsIgnoreCase(assocEntity) || "change".equalsIgnoreCase(assocEntity))
			{
				hasAccess = userAllowedToViewEntity(assocEntity, assocEntityId);
				if(hasAccess)
				{
					hasAccess =userAllowedToEditEntity(assocEntity, assocEntityId,false);
				}
			}
			
		return hasAccess;
	}
	
	/**
	 *  Method to map the module name with corresponding entity tablename and enity-id
	 * @return
	 * @throws Exception
	 */
	private Map getTaskParentEntityTableDetails() throws Exception{
		// Each entry is {table, id column, column returned by getTaskParentEntitySite}. For
		// milestone that third column is PROJECTID, so the "site" of a milestone is its project
		// id. For project it is the project id itself.
		Map taskEntityDetailsMap = new HashMap();
		taskEntityDetailsMap.put("project",new String[]{"ProjectDetails","PROJECTID","PROJECTID"});
		taskEntityDetailsMap.put("milestone",new String[]{"MileStoneDetails","MILESTONEID","PROJECTID"});
		taskEntityDetailsMap.put("request",new String[]{"WorkOrder","WORKORDERID","SITEID"});
		taskEntityDetailsMap.put("problem",new String[]{"Problem","PROBLEMID","SITEID"});
		taskEntityDetailsMap.put("change",new String[]{"ChangeDetails","CHANGEID","SITEID"});
		return taskEntityDetailsMap;
	}
	
	/**
	 *  Method to check the parent entity(module) exists in DB or not. 
	 *  If it exists, returns true. If not, throws Exception "The given Entity does not exist"
	 * @param assocentity
	 * @param assocentityID 
	 * @return boolean
	 * @throws Exception
	 */
	public boolean isParentEntityExists(String assocentity, Long assocentityID) throws Exception{
		
		if("general".equals(assocentity)){
			return true;
		}
		
		Map taskEntityDetailsMap = getTaskParentEntityTableDetails();
		
		// Unknown modules throw. A known module with no matching row returns false, and
		// isAllowedToAddTask turns that into an exception naming the module and id.
		if(!taskEntityDetailsMap.containsKey(assocentity)){
			List paramsList = new ArrayList();
			paramsList.add(assocentity);
			throw messageUtil.constructSDException("sdp.api.task.assocentity.notexists",paramsList);
		}
		
		String[] taskEntityDetails = (String[])taskEntityDetailsMap.get(assocentity);
		Criteria crit = new Criteria(Column.getColumn(taskEntityDetails[0], taskEntityDetails[1]),assocentityID,0);
		DataObject dob = DataAccessUtil.getInstance().get(taskEntityDetails[0], crit);
		return dob.containsTable(taskEntityDetails[0]);
	}
	
	/**
	 * Method to get the site of the task parent entity. for general tasks siteid will be null
	 * @param module
	 * @param assocentityID
	 * @return
	 * @throws Exception
	 */
	public Long getTaskParentEntitySite(String module, Long assocentityID) throws Exception{
		
		Map taskEntityDetailsMap = getTaskParentEntityTableDetails();
		String[] entityTableDetails = (String[]) taskEntityDetailsMap.get(module);
		
		// Modules without a table entry, such as general, have no site and return null. A known
		// module whose row is missing throws instead.
		if(entityTableDetails == null){
			return null;
		}
		
		Criteria crit = new Criteria(Column.getColumn(entityTableDetails[0], entityTableDetails[1]),assocentityID,0);
		DataObject dob = DataAccessUtil.getInstance().get(entityTableDetails[0], crit);
		
		if(dob.containsTable(entityTableDetails[0])){
			return (Long) dob.getFirstValue(entityTableDetails[0], entityTableDetails[2]);
		}else{
			List paramsList = new LinkedList();
			paramsList.add(module);
			paramsList.add(assocentityID);
			throw messageUtil.constructSDException("sdp.api.task.assocentity.id.notexists",paramsList);
		}
	}
	/**
	 * Method to check whether the current technician have access to Edit the task.
	 *  Same parameters are used when Edit page is loaded and when Update action is triggered.
	 * @param assocEntity
	 * @param assocEntityId
	 * @param groupID
	 * @param ownerID
	 * @param projectID
	 * @return
	 * @throws Exception
	 */
	public Boolean isAllowedToEditTask(String assocEntity, Long assocEntityId,Long groupID, Long ownerID, Long projectID) throws Exception{
		
		// No parent-entity owner is passed.
		return isAllowedToEditTask(assocEntity, assocEntityId, null, groupID, ownerID, projectID);
	}
	
	/**
	 * Method to check whether the current technician have access to Edit the task.
	 *  Same parameters are used when Edit page is loaded and when Update action is triggered.
	 * @param assocEntity
	 * @param assocEntityId
	 * @param assocEntityOwner - only for project and milestone modules
	 * @param groupID 
	 * @param ownerID 
	 * @param projectid
	 * @return
	 * @throws Exception
	 */
	public Boolean isAllowedToEditTask(String assocEntity, Long assocEntityId, Long assocEntityOwner,Long groupID, Long ownerID,Long projectid) throws Exception{
			
			Boolean hasAccess = true;
			// General tasks need no permission. Project and milestone tasks are checked against
			// projectid, not assocEntityId.
			if("general".equals(assocEntity)){
				return true;
			}
			if("project".equals(assocEntity) || "milestone".equals(assocEntity)){
				return ProjectPermissionUtil.getInstance().isUserPermittedTo(null, "EditProjectTask", projectid, ownerID,assocEntityOwner);
			}
			else if("request".equalsIgnoreCase(assocEntity) || "problem".equalsIgnoreCase(assocEntity) || "change".equalsIgnoreCase(assocEntity))
			{
				// A user who cannot view the parent entity may still go on when they own the task
				// or are a technician in the task's group queue. In every case the edit check on
				// the parent entity must also pass.
				hasAccess = userAllowedToViewEntity(assocEntity, assocEntityId);
				if(!hasAccess){
					Long loggedInUser = HdServiceDeskUtil.getInstance().getUserId();
					if(ownerID!=null){
						hasAccess = loggedInUser.equals(ownerID);
					}
					if (hasAccess == false && groupID != null) {
						hasAccess = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupID.toString()).containsKey(loggedInUser);
					}
				}
				if(!hasAccess){
					return false;
				}
				else
				{
					hasAccess =userAllowedToEditEntity(assocEntity, assocEntityId,false);	
				}
			}
			
		return hasAccess;
	}
	/**
	 * Method to check whether the current technician have access to Delete the Task.
	 * @param assocEntity
	 * @param assocEntityId
	 * @param associatedEntityOwner
	 * @param groupID
	 * @param ownerID
	 * @param projectid
	 * @return
	 * @throws Exception
	 */
	public Boolean isAllowedToDeleteTask(String assocEntity, Long assocEntityId, Long associatedEntityOwner,Long groupID, Long ownerID,Long projectid) throws Exception{
		
		Boolean hasAccess = true;
		if("general".equals(assocEntity)){
			return true;
		}
		if("project".equals(assocEntity) || "milestone".equals(assocEntity)){
			return ProjectPermissionUtil.getInstance().isUserPermittedTo(null, "DeleteProjectTask", projectid, ownerID,associatedEntityOwner);
		}
		else if("request".equalsIgnoreCase(assocEntity) || "problem".equalsIgnoreCase(assocEntity) || "change".equalsIgnoreCase(assocEntity))
		{
			// Same fallback as for editing: the task owner or a group queue member may proceed
			// when the parent entity is hidden. The parent's delete check still decides.
			hasAccess = userAllowedToViewEntity(assocEntity, assocEntityId);
			if(!hasAccess){
				Long loggedInUser = HdServiceDeskUtil.getInstance().getUserId();
				if(ownerID!=null){
					hasAccess = loggedInUser.equals(ownerID);
				}
				if(hasAccess == false && groupID!=null){
					hasAccess = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupID.toString()).containsKey(loggedInUser);
				}
			}
			if(!hasAccess){
				return false;
			}
			else
			{
				hasAccess =userAllowedToEditEntity(assocEntity, assocEntityId,true);
			}
		}
		return hasAccess;
	}
	
	/**
	 * Method to check whether given user have access to perform edit/delete operation on the task under given assocEntity module.
	 * @param assocEntity
	 * @param assocEntityId
	 * @param isDelete
	 * @return
	 * @throws Exception
	 */
	public Boolean userAllowedToEditEntity(String assocEntity, Long assocEntityId,Boolean isDelete) throws Exception{
		// Treated as a task operation, not an attachment one.
		return userAllowedToEditEntity(assocEntity, assocEntityId,isDelete,false);
	}
	
	/**
	 * Only problem, change and request can yield true; any other module returns false. For change,
	 * the ModifyChanges role result is replaced by the per-change edit permission below, so that
	 * permission alone decides.
	 */
	public Boolean userAllowedToEditEntity(String assocEntity, Long assocEntityId,Boolean isDelete,boolean isAttachment) throws Exception{
		Boolean hasAccess=false;
		HashMap moduleToRole = new HashMap();
		moduleToRole.put("problem","ModifyProblems");
		moduleToRole.put("change","ModifyChanges");
		if(moduleToRole.get(assocEntity)!=null) {
			hasAccess = ServiceDeskUtil.getInstance().isUserContainsRole((String) moduleToRole.get(assocEntity));
		}
			if("request".equals(assocEntity)){
				// Attachments need ModifyRequests. Task edits and deletes need AddingRequestTasks
				// or DeletingRequestTasks instead.
				if(isAttachment){
					return ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests");
				}
				else{
				String editRole = "AddingRequestTasks";
				if(isDelete){
					editRole = "DeletingRequestTasks";
				}
				hasAccess = ServiceDeskUtil.getInstance().isUserContainsRole(editRole);
			}
			}
			if("change".equals(assocEntity)){
				hasAccess=getChangeModuleAccess(assocEntityId,"edit");
			}
			return hasAccess;
	}
	
	/**
	 * Checks the change UI permissions of the current user for the given operation (edit or view)
	 * @param changeID
	 * @param operation
	 * @return
	 */
	private static boolean getChangeModuleAccess(Long changeID, String operation)
    {    		
    	// Permissions are read for the Implementation stage of the change. Any exception is logged
    	// and yields false, including one caused by a missing MAIN, edit or view entry. An
    	// operation other than edit or view also yields false.
    	boolean allowed=false;   
    	Long userIdL =null;
    	try
    	{
			userIdL = ServiceDeskUtil.getInstance().getUserId();
    		HashMap<String,Hashtable> authVals = cmAcc.getUIPermissionsForChange(null, null, changeID.toString(),cmAcc.getStageId("Implementation"), userIdL);
    		Hashtable<String,Boolean> mainVals = authVals.get("MAIN");
    		if(operation.equals("edit"))
    		{    		
    			allowed = mainVals.get("edit");    			
    		}
    		else if(operation.equals("view"))
    		{    		
    			allowed = mainVals.get("view");    			
    		}	    		
        	return allowed;
    	}
    	catch(Exception e)
    	{
    		logger.log(Level.SEVERE,"(getChangeModuleAccess) Exception on checking whether user is allowed to do the given operation on task of Change module. Change ID: "+changeID+" User ID: "+userIdL+" Exception : "+e.getMessage(), e);	    			    	
    		return allowed;
    	}
    }
	
	/**
	 * Method to checkIfUser is allowed to view the Task Details. if not permitted then an empty DataObject is returned
	 * @param taskDetailsObj
	 * @return
	 * @throws Exception
	 */
	public DataObject applyTaskDetailsScopeCriteria(DataObject taskDetailsObj) throws Exception{
		// Never returns null. A denied task comes back as a newly constructed DataObject in place
		// of the given one, so callers must not rely on the original rows.
		Row row = taskDetailsObj.getRow("TaskDetails");
		Long taskid = (Long)row.get("TASKID");
		Long ownerid = (Long)row.get("OWNERID");
		String module = (String)row.get("MODULE");
		
		if("project".equals(module) || "milestone".equals(module)){
			Long projectID = (Long)taskDetailsObj.getValue("TaskToProjects", "PROJECTID",(Criteria)null);
			Long milestoneID =(Long) taskDetailsObj.getValue("TaskToProjects", "MILESTONEID",(Criteria) null);
		
			// For a milestone task the entity owner passed to the permission check is the
			// milestone's owner; otherwise it is the project's owner.
			Map assocentityDetails = TaskNotifyUtil.getInstance().getAssocEntityDetails("milestone".equals(module)?milestoneID:projectID, module);
			Boolean hasAccess = ProjectPermissionUtil.getInstance().isUserPermittedTo(null, "ViewProjectTask", projectID, ownerid,(Long) assocentityDetails.get("Owner"));
			
			if(!hasAccess){
				taskDetailsObj =  ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			}
		}
		else{
			
			String[] tableDetails = null;
			Long entityid = null;
			Criteria scopeCriteria = getScopeCriteriaForUser();
			
			// A null scope criterion means the user is unrestricted.
			if(scopeCriteria == null){
				return taskDetailsObj;
			}
			Row taskRow = taskDetailsObj.getRow("TaskDetails",scopeCriteria);
			if(taskRow != null ){
				return taskDetailsObj;
			}else{
				// A task outside the user's scope is still shown when the user can view its parent
				// request, problem or change. A general task has no parent, so it is hidden. If
				// the link table is absent, entityid stays null and the view check denies.
				if(module != null && !"general".equals(module)){
					
					tableDetails = TaskAssocentityUtil.getInstance().getTaskToModuleTableDetails(module);			
					if(tableDetails != null && taskDetailsObj.containsTable(tableDetails[0])){
						entityid = (Long)taskDetailsObj.getRow(tableDetails[0]).get(tableDetails[1]);
					}
					if( !userAllowedToViewEntity(module,entityid)){
						logger.log(Level.INFO, "User does not have permission to access parent entity of task with id : {0}.",taskid);
						taskDetailsObj =  ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
					}
				}
				else{
					logger.log(Level.INFO, "User does not have permission to access task with id : {0}.", taskid);
					taskDetailsObj =  ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
				}
				
			}
		}
		return taskDetailsObj;
	}
	
	/**
	 * Method to check whether "Include Technician Scope" is enables 
	 * @return
	 */
	private boolean checkIfTaskScopingEnabled(){
		// Scoping stays enabled unless the Task_List / Include_Technician_Scope entry exists and
		// holds "false" in any letter case. A lookup failure is logged and also leaves it enabled.
		boolean toReturn = true;
		try{
			DataObject dobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
			Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "Task_List", 2,false);
			Criteria crit2 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), "Include_Technician_Scope", 2,false);
			crit1 = crit1.and(crit2);
			
			Row row = dobj.getRow("GlobalConfig", crit1);
			if(row != null){
				String value = (String)row.get("PARAMVALUE");
				if(value != null && "false".equalsIgnoreCase(value) ){
					toReturn = false;
				}
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception when fetching GlobalConfig entry for Task restriction for technicians",e);
		}
		return toReturn;
	}
	/**
	 * Method to check the user can/cannot associate to the project or mile stone
	 * @param createAssociate -> quick action type is create or associate
	 * @param updatedForm 
	 * method to check if the user can Associate to the individual module(project or milestone)
	 * @return
	 * @throws Exception 
	 */
	public Boolean userAllowedToAssociate(TaskDetailsForm updatedForm, String createAssociate) throws Exception {
		if ("milestone".equals(updatedForm.getModule())
				|| "project".equals(updatedForm.getModule())) {
			String action = "ViewMileStone";
			if ("project".equals(updatedForm.getModule())) {
				action = "ViewProject";
			}
			if (! ProjectPermissionUtil.getInstance().isUserPermittedTo(null,
					action, updatedForm.getProjectid(),
					updatedForm.getAssocEntityOwner())) {
				HashMap statusKeys = new HashMap();
				statusKeys.put("createproject", new String[] { "sdp.task.createunderproject.notallowed", "error" });
				statusKeys.put("associateproject", new String[] { "sdp.task.associatetoproject.notallowed", "warning" });
				statusKeys.put("createmilestone", new String[] { "sdp.task.createundermilestone.notallowed", "error" });
				statusKeys.put("associatemilestone", new String[] { "sdp.task.associatetomilestone.notallowed", "warning" });
				// The key is createAssociate followed by the module, e.g. "create" and "milestone"
				// give "createmilestone". createAssociate must be "create" or "associate", or
				// status is null here.
				String[] status = (String[])statusKeys.get(createAssociate + updatedForm.getModule());
				String statusMessageKey = status[0];
				String statusMessageType = status[1];
				updatedForm.setStatusMSG(MessageUtil.getInstance().constructMSGForm(statusMessageType, statusMessageKey));
				return false;
			}
		}
		return true;
	}
	
	/**
	 *Adds a warning when group or owner or markedtechnician or markedgroup are not in allowed values 
	 * @param taskForm
	 * @param reAssignedFields
	 * @throws Exception
	 */
	private void addGroupTechReAssignedWarning(TaskDetailsForm taskForm,List reAssignedFields) throws Exception{
		// Nothing is added when the list is empty. Example: ["group", "owner"] is passed as
		// "[group, owner]".
		if(reAssignedFields.size() > 0){
			List paramsList = new ArrayList();
			paramsList.add(reAssignedFields.toString());
			taskForm.appendStatusMSG(messageUtil.constructMSGForm("info","sdp.api.task.grouptech.cannot.assign",paramsList));
		}
	}
	
	
	/**
	 * Method to check group and technician compactibility and warn the user group and technician are not compactible in the task module(Project, mile stone)
	 * @param form
	 * @throws Exception
	 */
	private void checkTechCompatibility(TaskDetailsForm form) throws Exception {

		List reAssignedFields=new ArrayList();
		if (form.getGroupID() != null) {
			List paramsList = new ArrayList();
			paramsList.add(form.getModule());
			form.appendStatusMSG(messageUtil.constructMSGForm("warning", "sdp.api.task.warning.group.notapplicable", paramsList));
		}
		// Groups do not apply to project, milestone or general tasks, so the group is always
		// cleared. A warning is added only when a group was given.
		form.setGroupID(null);
		if (form.getOwnerID() != null || form.getMarkedTechnicianID() != null) {
			Map hash = CommonUtil.getInstance().getTaskUserList(form.getModule(), form.getProjectid());
			// Only one field is reset per call. With group-tech marking, the marked technician is
			// checked against the task user list; otherwise the owner is checked.
			if (form.getIsGroupTechMarked() && (hash == null || (hash != null && hash.get(form.getMarkedTechnicianID()) == null))) {
				if (form.getMarkedTechnicianID() != null) {
					reAssignedFields.add("markedtechnician");
				}
				form.setMarkedTechnicianID(null);
			} else if (hash == null || (hash != null && hash.get(form.getOwnerID()) == null)) {
				if (form.getOwnerID() != null) {
					reAssignedFields.add("owner");
				}
				form.setOwnerID(null);
			}
		}
		addGroupTechReAssignedWarning(form,reAssignedFields);
	}
	
	/**
	 * Method to check group and technician compactibility and warn the user group and technician are not compactible in the task module(Request, problem, change)
	 * @param form
	 * @throws Exception
	 */
	public void checkGroupTechCombatibility(TaskDetailsForm form) throws Exception{
		if(!"project".equals(form.getModule()) && !"milestone".equals(form.getModule()) && !"general".equals(form.getModule())){
			// The site is looked up from the parent entity only when the form has none, because
			// getGroupTechForTask needs it to validate groups and technicians.
			if(form.getSiteid()==null && form.getAssocentity() != null){
				form.setSiteid(getTaskParentEntitySite(form.getModule(),form.getAssocentity()));
			}
			logger.log(Level.INFO, "Module-->"+form.getModule()+"Site--->"+form.getSiteid());
			List reAssignedFields = new ArrayList();
			if(form.getIsGroupTechMarked()){
				HashMap hash = getGroupTechForTask(form.getModule(),form.getSiteid(),form.getMarkedGroupID(),form.getMarkedTechnicianID());
				if(form.getMarkedGroupID()!=null && (!hash.containsKey("GROUPID") || hash.get("GROUPID") == null)){
					reAssignedFields.add("markedgroup");
				}
				if(form.getMarkedTechnicianID()!=null && (!hash.containsKey("OWNERID") || hash.get("OWNERID") == null)){
					reAssignedFields.add("markedtechnician");
				}
				// Map values overwrite the form, so a rejected group or technician becomes null
				// and its field name is reported in the info message.
				form.setMarkedGroupID((Long)hash.get("GROUPID"));
				form.setMarkedTechnicianID((Long)hash.get("OWNERID"));
			}
			else{
				HashMap hash = getGroupTechForTask(form.getModule(),form.getSiteid(),form.getGroupID(),form.getOwnerID());
				if(form.getGroupID()!=null && (!hash.containsKey("GROUPID") || hash.get("GROUPID") == null)){
					reAssignedFields.add("group");
				}
				if(form.getOwnerID()!=null && (!hash.containsKey("OWNERID") || hash.get("OWNERID") == null)){
					reAssignedFields.add("owner");
				}
				form.setGroupID((Long)hash.get("GROUPID"));
				form.setOwnerID((Long)hash.get("OWNERID"));
			}
			addGroupTechReAssignedWarning(form,reAssignedFields);
		}
		else{
			checkTechCompatibility(form);
		}
	}
	
	/**
	 * Returns a map whose GROUPID and OWNERID entries are the values that hold for the given site.
	 * A group is kept as is only for request, RequestTemplate, problem and change when it is among
	 * the site's queues. Otherwise it is swapped for the queue of the same name at that site, or
	 * null when there is none. An owner who is not a technician of the site leaves OWNERID absent
	 * rather than null, so callers test both containsKey and null.
	 */
	public HashMap getGroupTechForTask(String module,Long siteId,Long groupid, Long ownerid) throws Exception{
		HashMap taskDetails = new HashMap();
		Long groupidchange = null;
		if(groupid != null)
		{
			siteId = AdminOperationalUtil.getInstance().getReferedSiteID(siteId,4);
			if(module!=null && (module.equals("request") || module.equals("RequestTemplate") ||  module.equals("problem") ||  module.equals("change") ) && QueueUtil.getInstance().getAllQueues(siteId).containsKey(groupid)){
				taskDetails.put("GROUPID", groupid); 
			}else
			{
				String groupName = getGroupName(groupid);
				taskDetails.put("GROUPID", getByQueueName(groupName,siteId));
			}
		}else
		{
			taskDetails.put("GROUPID", null);
		}
		
		if(ownerid!=null)
		{
			Boolean techAllowed = HdServiceDeskUtil.getInstance().getSiteTechnicianAsTree(siteId,false).containsKey(ownerid);
			if(techAllowed)
			{
				taskDetails.put("OWNERID", ownerid);
				// The owner wins over the group. If the kept owner is not a technician of the kept
				// group's queue, the group is dropped and the owner stays.
				if(taskDetails.get("GROUPID") != null && !HdServiceDeskUtil.getInstance().getQueueTechnicians(taskDetails.get("GROUPID").toString()).containsKey(ownerid)){
					taskDetails.put("GROUPID", null); 
				}
			}
		}else
		{
			taskDetails.put("OWNERID", null);
		}
		return taskDetails;
	}
	
	private String getGroupName(Long queueId) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
		sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
		sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
		sql.setCriteria(new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"),queueId,0));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		if(dob !=null && dob.containsTable("QueueDefinition"))
		{
			return dob.getFirstValue("QueueDefinition", "QUEUENAME").toString();
		}
		return null;
	}
	
	private Long getByQueueName(String queueName, Long siteId) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
		sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
		Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"),siteId,0);
		crit = crit.and(new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"),queueName,0));
		sql.setCriteria(crit);
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		if(dob !=null && dob.containsTable("QueueDefinition"))
		{
			return (Long)dob.getFirstValue("QueueDefinition", "QUEUEID");
		}
		return null;
	}
	
	public void modifyGroupTechOnSiteChange(Long siteId, Long itemId,String module) throws Exception
	{
		// A site id of 0 is treated the same as no site.
		if(siteId!=null && siteId==0){
			siteId=null;
		}
		SelectQueryImpl sql = (TaskAssocentityUtil.getInstance().getTaskModuleBaseSQL(itemId, module));
		logger.log(Level.FINE,"sql--->"+sql);
		if(sql!=null){
			sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
			sql.addSelectColumn(Column.getColumn("TaskDetails", "SITEID"));
			sql.addSelectColumn(Column.getColumn("TaskDetails", "GROUPID"));
			sql.addSelectColumn(Column.getColumn("TaskDetails", "OWNERID"));
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			Iterator itr = dob.getRows("TaskDetails");
			List ownerids = new ArrayList();
			List groupids = new ArrayList();
			while(itr.hasNext())
			{
				Row row = (Row)itr.next();
				// Every task of the item is revalidated against the new site. All rows are written
				// back in one update after the loop. A null base query means nothing is read or
				// changed.
				HashMap hM = getGroupTechForTask(module, siteId, (Long)row.get("GROUPID"), (Long)row.get("OWNERID"));
				row.set("SITEID", siteId);
				row.set("GROUPID", hM.get("GROUPID"));
				row.set("OWNERID", hM.get("OWNERID"));
				dob.updateRow(row);
			}
			logger.log(Level.FINE,"dob--->"+dob);
			ResourcesUtil.getInstance().update(dob);
		}
	}
	
	/**
	 * Site visits count as enabled unless the Task / ISSITEVISIT entry exists and holds "false" in
	 * any letter case.
	 */
	public Boolean isTaskSiteVisitEnabled() throws Exception
	{
		DataObject globalConfigDOB =ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria catagoryCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"Task",0);
		Criteria siteVisitCrit = catagoryCrit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"ISSITEVISIT",0));
		
		if (globalConfigDOB.containsTable("GlobalConfig")) {
			Row row = globalConfigDOB.getRow("GlobalConfig",siteVisitCrit);
			if(row!=null){
				String taskSiteVisit = row.get("PARAMVALUE").toString();
				if("false".equalsIgnoreCase(taskSiteVisit))
				{
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * This function will be called during the transforming action of task list page. This method checks whether the checkbox in the task summarises page
	 * should be enabled or disabled. This method will check all the modules - general, project, milestone, request, problem and change. If user do not have
	 * edit previlege on any one of these modules, checkbox corresponding to that row in the task details page will be disabled.
	 * @param transCtx
	 * @return
	 * @throws Exception
	 */
	public ArrayList getNonEditableTaskList(TransformerContext transCtx) throws Exception
	{
		CVTableModelImpl taskListModel=(CVTableModelImpl)transCtx.getDataModel();
		ArrayList nonEditableList = new ArrayList();
		int rowCount = taskListModel.getRowCount();
		Map project_EditAllowedMap = new HashMap();
		Map moduleIDColumnMap = new HashMap();
		moduleIDColumnMap.put("request", "WORKORDERID");
		moduleIDColumnMap.put("problem", "PROBLEMID");
		moduleIDColumnMap.put("change", "CHANGEID");

		for(int i=0;i<rowCount;i++){
			
			String module=((String)taskListModel.getValueAt(i, (Integer)transCtx.getPropertyIndex("MODULE")));
			Long taskID=((Long)taskListModel.getValueAt(i, (Integer)transCtx.getPropertyIndex("TASKID")));
			
			if("project".equals(module) || "milestone".equals(module)){
				Long projectID = ((Long)taskListModel.getValueAt(i, (Integer)transCtx.getPropertyIndex("PROJECTID")));
								
				// The edit permission is computed once per project id and owner and reused for
				// later rows with the same project and owner.
				Object ownerID = taskListModel.getValueAt(i, (Integer)transCtx.getPropertyIndex("OWNERID"));
				// When OWNERID holds a display string, the numeric id is taken from
				// OWNERID_IDValue.
				if(ownerID instanceof String){
					ownerID = taskListModel.getValueAt(i, (Integer)transCtx.getPropertyIndex("OWNERID_IDValue"));
				}
				String permKey = projectID + "_" + ownerID;
				if(project_EditAllowedMap.get(permKey) == null){
					project_EditAllowedMap.put(permKey, ProjectPermissionUtil.getInstance().isUserPermittedTo(null, "EditProjectTask", projectID,(Long)ownerID));
				}
				if(!(Boolean) project_EditAllowedMap.get(permKey)){
					nonEditableList.add(taskID);
				}
			}else if(!"general".equals(module)){
				String entityIDColumn = (String)moduleIDColumnMap.get(module);
				Long assocentityID = ((Long)taskListModel.getValueAt(i, (Integer)transCtx.getPropertyIndex(entityIDColumn)));
				if(!userAllowedToEditEntity(module, assocentityID,false)){
					nonEditableList.add(taskID);
				}
			}
		}
		return nonEditableList;
	}
	/**
	 * Method to adds criteria to check TaskDetails table value not exists in WorkOrderToTaskDetails with WORKORDERID is not parent
	 * @param existingCrit
	 * @return Criteria
	 * @throws Exception 
	 */
	public Criteria addRequestTrashCriteria(Criteria existingCrit) throws Exception{
		//select TASKID from WorkOrderToTaskDetails where WORKORDERID in (select WORKORDERID from WorkOrder where IS PARENT = false) 
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
		subQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		subQuery.setCriteria(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"),false,0));
		DerivedColumn workorderIDsColumn = new DerivedColumn("WORKORDERID",subQuery);
		Criteria reqTrashCrit = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"),workorderIDsColumn,8);
		SelectQuery taskNotInTrashCrit = new SelectQueryImpl(Table.getTable("WorkOrderToTaskDetails"));
		taskNotInTrashCrit.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "TASKID"));
		taskNotInTrashCrit.setCriteria(reqTrashCrit);
		Criteria trashCriteria = new Criteria(Column.getColumn("TaskDetails", "TASKID"),new DerivedColumn("TASKID",taskNotInTrashCrit),9);
		
		// With no existing criterion the trash criterion is returned alone; otherwise it is ANDed
		// onto the existing one.
		if(existingCrit != null){
			return existingCrit.and(trashCriteria);
		}
		return trashCriteria;
	}

	/**
	 * This method returns map of group or technician list
	 * @param apiForm
	 * @param isGroup
	 * @return map
	 * @throws Exception
	 */
	public Map getTaskGroupTechAllowedValues(SDPAPIForm apiForm,boolean isGroup) throws Exception{
		List outputList = apiForm.getIOWrapper().getOutputList();
		String module = "general";
		Long scopeID = null;
		if(outputList.size()>0 && outputList.get(0)!=null){
			TaskDetailsForm taskForm = (TaskDetailsForm)outputList.get(0);
			module = taskForm.getModule();
			scopeID = taskForm.getScopeid();				
		}
		Long assocentityID = null;
		// associatedEntityID arrives as a string; a non-numeric value throws
		// NumberFormatException.
		if(apiForm.getIOWrapper().getInputAttribute("associatedEntityID") != null){
			assocentityID = new Long((String)apiForm.getIOWrapper().getInputAttribute("associatedEntityID"));
		}
		// An explicit entity id and module in the input override the form's module and scope. The
		// scope then becomes the parent's site, or for a milestone its project id.
		if(assocentityID != null && apiForm.getIOWrapper().getInputAttribute("module") != null ){	
			
			module=(String) apiForm.getIOWrapper().getInputAttribute("module");
			scopeID = getTaskParentEntitySite(module, assocentityID);
		}
		
		return isGroup?getTaskGroupAllowedValues(module, scopeID):CommonUtil.getInstance().getTaskUserList(module, scopeID);
	}

	public Map getTaskGroupAllowedValues(String module,Long scopeID) throws Exception {
		if(!"general".equals(module) ){ 
			// Expects {"QueueOfSites":[{"<siteId>":{...}}]} and reads only the first array
			// element. The site id is matched as a string, e.g. scopeID 3 looks up "3" and a null
			// scopeID looks up "null". General tasks or an unknown site give an empty map.
			JSONObject siteToGroupModel = new JSONObject(ServiceDeskUtil.getInstance().getQueuesForSitesAsJSONString());
			JSONObject siteToGroupJson = (JSONObject)((JSONArray) siteToGroupModel.get("QueueOfSites")).get(0);
			if(siteToGroupJson.has(scopeID+"")){
				JSONObject returnJson = (JSONObject) siteToGroupJson.get(scopeID+"");
				Map returnMap = new HashMap();
				Iterator iter = returnJson.keys();
				while(iter.hasNext()){
					String id = (String) iter.next();
					returnMap.put(id, returnJson.get(id));
				}
				return returnMap;
			}
		}
		return new HashMap();
	}
	
	
}
