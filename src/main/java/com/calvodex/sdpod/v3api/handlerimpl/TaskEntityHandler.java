/*
 * Guards and prepares task entities, which may hang under a project, a milestone or another module
 * reached through the navigation path, or stand alone. isAuthorized picks the bean to inspect,
 * where a top-level update uses the stored old bean, and reads its owner through getTaskOwner. It
 * then dispatches on the original operation to the project or task-scope permission utilities.
 * convertToDO splits comments into a sub-request and rejects tasks under a trashed request before
 * the superclass converts the input. Afterwards it fixes up the TaskDetails row: module, project
 * link, defaults, range checks and the task index.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskIndexUtils;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.TaskUtils;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.HashMap;
import java.util.logging.Level;

import org.json.JSONArray;

public class TaskEntityHandler extends DefaultEntityHandler{
    	
    public TaskEntityHandler(Entity entity)
	{
		super(entity);
	}
    
    
    @Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles,EntityBeanObject eob, APIRequest apiRequest) {
		boolean isAuthenticated = false;
		// Requests not from a client, imports and requests flagged to skip basic validation bypass
		// every check below.
		if(!apiRequest.fromClient || apiRequest.isImport || apiRequest.skipBasicValidation) return true;
		
		NavigationInfo navigationInfo = authInfo.parentInfo;
		Entity parentEntity = (navigationInfo !=null) ? navigationInfo.getParentEntity():null;
		
		EntityOperation oper = authInfo.originalEntityOperation;
		
		EntityBeanObject entityBeanToCheck = null;
		
		try {
			// A direct update checks the stored bean rather than the incoming payload, so the
			// owner comes from the current record. Child operations check the given bean.
			if(!authInfo.childOperation && oper==EntityOperation.UPDATE ) {
				entityBeanToCheck = authInfo.oldBean;
			} else {
				entityBeanToCheck = eob;
			}
			
			// Tasks with no parent in the path follow these rules. Adding requires the Technician
			// user type. An existing task in the General module also requires Technician, and any
			// other module is refused. With no bean at all, access is granted.
			if(parentEntity == null){
				if(authInfo.originalEntityOperation == EntityOperation.ADD) {
					return ServiceDeskUtil.getInstance().getUserType().equals("Technician") ;
				} else if(entityBeanToCheck != null){
					String module = entityBeanToCheck.optString("module");
					if("General".equalsIgnoreCase(module)){
						return ServiceDeskUtil.getInstance().getUserType().equals("Technician") ;
					}
					return isAuthenticated;
				} else {
					return true;
				}
			}
					
			// The grandparent id is resolved only when grandparent navigation exists and stays
			// null otherwise. It is used only by the edit and delete checks.
			Long parentId = navigationInfo.getEntityIdInPath(parentEntity.getName());
			NavigationInfo parentNavigationInfo = navigationInfo.getGrandParentInfo();
			Long  grandParantId = null;
			if(parentNavigationInfo !=null){
				grandParantId = parentNavigationInfo.getEntityIdInPath(parentNavigationInfo.getParentEntity().getName());
			}
			Long taskOwner = getTaskOwner(entityBeanToCheck);
	
			// Operations other than these four fall out of the switch and return false.
			switch(oper)
			{
				case GET:
					if(parentEntity.getName().equals("project")){
						// Under a project, viewing requires the ViewProjectTask permission on that
						// project, evaluated with the task's owner.
						return ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProjectTask",parentId, null, taskOwner);
					} 
					else if(parentEntity.getName().equals("milestone")){
						// Under a milestone, the milestone is looked up to get its project. The
						// check uses the milestone owner instead of the task owner.
						MileStoneForm  form = MileStoneUtil.getInstance().getMileStoneDetails(parentId);
						Long ownerid = form.getOwnerid();
						return ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProjectTask",form.getProjectid(), ownerid, null);
					}
					else{
						// Any other parent grants viewing when the user may view the parent record
						// itself.
						return TaskScopeUtils.userAllowedToViewEntity(parentEntity.getName(),parentId);
					}
				case ADD:
					return TaskScopeUtils.getInstance().isAllowedToAddTask(parentEntity.getName(), parentId);
				case UPDATE:
					return TaskScopeUtils.getInstance().isAllowedToEditTask(parentEntity.getName(), parentId, null, null, taskOwner,grandParantId);
				case DELETE:
					return TaskScopeUtils.getInstance().isAllowedToDeleteTask(parentEntity.getName(), parentId, null, null, taskOwner,grandParantId);
			}
		} catch (Exception e) {
			// Any exception is logged and denies access.
			LOGGER.log(Level.INFO,e.getMessage(),e);
			return false;
		}
		return isAuthenticated;
	}
	
	/**
	 * Returns the id of the nested owner bean, or null when either the bean or its owner is
	 * missing.
	 */
	private Long getTaskOwner(EntityBeanObject entityBeanToCheck){
		Long taskOwner = null;
		if(entityBeanToCheck!=null){
			EntityBeanObject owner = entityBeanToCheck.getEntityBeanObject("owner");
			taskOwner = (owner!=null) ?  owner.getId():null;
		}
		return taskOwner;
	}
    
    
    @Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		
		// Tasks without a parent keep the module general and a parent id of 0.
		String module = "general";
		String parentEntity = null;
		Long parentId = Long.valueOf(0L);
		if(navigationInfo!=null && navigationInfo.getParentEntity() !=null) 
		{
			parentEntity = navigationInfo.getParentEntity().getName();
			module = TaskUtils.getModuleName(parentEntity).toLowerCase();
		}
		// The parent id is read only for non-general modules, so a parent whose module maps to
		// general still uses 0.
		if(!module.equals("general")){
			parentId = navigationInfo.getParentId();
		}
		// Comments are routed to a sub-request for the task_comment entity rather than converted
		// with the task itself.
		if(inputJSON.has("comments")){
			InputData inputData = new InputData(inputJSON.getJSONArray("comments"),Entity.getByName("task_comment"),null);
			apiRequest.addSubRequest(apiRequest.entity.getFieldByName("comments"), inputData, true);
		}
		// The module was lowercased earlier, so this comparison relies on ignoring case. A task
		// targeting a trashed request fails with 4002 before any conversion happens.
		if(module.equalsIgnoreCase("Request") && WorkOrderUtil.getInstance().isTrashRequest(parentId)){
             LOGGER.info("Unauthorized. Trying to add Task to a deleted Request");
             throw new SDPAPIException(4002) ;
		}
		
		DataObject dobj = super.convertToDO(apiRequest);
		// When the project link row carries no PROJECTID, it is filled from the project segment of
		// the path.
		if(dobj.containsTable("TaskToProjects"))
		{
			Row taskToProjectRow = dobj.getFirstRow("TaskToProjects");
			if(taskToProjectRow.get("PROJECTID")==null)
				taskToProjectRow.set("PROJECTID", navigationInfo.getEntityIdInPath("project"));
		}
		Row row = dobj.getFirstRow("TaskDetails");
		// MODULE always takes the path-derived value, overriding anything sent in the input.
		row.set("MODULE", module);
		
		
		Long scheduledEnd = (Long) row.get("SCHEDULEDENDTIME");
		Long actualEnd = (Long) row.get("ACTUALENDTIME");
		Long scheduledStart = (Long) row.get("SCHEDULEDSTARTTIME");
		Long actualStart = (Long) row.get("ACTUALSTARTTIME");
		// The order is checked only when both times are positive, so null or 0 skips it. For
		// example, a start of 2000 with an end of 1000 fails on scheduled_end_time.
		if(scheduledStart != null && scheduledEnd != null && scheduledStart>0L && scheduledEnd>0L ){
			  if(scheduledStart>scheduledEnd)
				  throw new SDPAPIException(4001,"scheduled_end_time");
			}

		if(actualStart!=null && actualEnd!=null && actualStart>0L && actualEnd>0L )
	    {
			if(actualStart>actualEnd)
				throw new SDPAPIException(4001,"actual_end_time");
	    }
		
		// A missing percentage defaults to 0. The allowed range is 0 to 100 inclusive, so 101 is
		// rejected.
		Integer percentage = (Integer)row.get("PER_OF_COMPLETION");
		if (percentage == null) {
			percentage = Integer.valueOf(0);
			row.set("PER_OF_COMPLETION", percentage);
		}
		if(percentage.intValue() < 0 || percentage.intValue() > 100) {
			throw new SDPAPIException(4001,"percentage_completion");
		}

		
		Long emailBefore = (Long)row.get("REMINDBEFORE");
		if (emailBefore == null) {
			emailBefore = Long.valueOf(0L);
			row.set("REMINDBEFORE", emailBefore);
		}
		   
		   //setting Estimated Effort
		TaskUtils.getInstance().setEstimatedEffort(row);
		// General tasks get TASKINDEX -1. Other tasks get the parent's current maximum plus one: a
		// maximum of 4 gives 5, and no map gives 1. A maximum equal to Integer.MAX_VALUE restarts
		// the index at 1.
		if(module.equals("general")){
			row.set("TASKINDEX", Long.valueOf(-1L));
		}else{
	  		HashMap map = TaskIndexUtils.getInstance().getTaskIndexDetails(parentId, module);
	  		Long taskIndex=0L;
	  		if(map!=null) { 
	  			taskIndex = new Long(map.get("MaxTaskIndex").toString());
	  		}
	  		if(taskIndex != Integer.MAX_VALUE){
	  			row.set("TASKINDEX", Long.valueOf(taskIndex+1));
	  		}else{
	  			row.set("TASKINDEX", Long.valueOf(1L));
	  		}
		}
		// Writes the modified row back into the DataObject before it is returned.
		dobj.updateRow(row);
		return dobj;
	}

}
