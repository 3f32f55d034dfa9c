/*
 * Customises the inherited import flow for project data. A project task imported under a milestone
 * gets a request path that nests it under the milestone's project, which is found through the
 * MileStoneDetails table. Access to the wizard needs the AddProject permission. Create, update and
 * delete checks compare the user's role in the parent project, read with the inherited userId,
 * against the roles that hold a permission built from the operation and the inherited entity's
 * name.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONObject;

public class ProjectImportAgent extends DefaultImportAgent{

	
	public ProjectImportAgent(String module) {
		super(module);
	}		
	
	@Override
	public String getReqPathForImport(Entity entity, String parentEntityName, Long parentEntityId, Properties entityMappings,  Vector headers, Vector rowData) throws Exception
	{
		if("milestone".equals(parentEntityName) && "project_task".equals(entity.getName())) 
		{
			// If the reference lookup yields no id, the parent id passed in is used as the
			// milestone id.
			Long milestoneID = checkReferenceAndReturnId(parentEntityId, parentEntityName, userId);
			if (milestoneID == null)
			{
				milestoneID = parentEntityId;
			}
			// Example: milestone 7 in project 3 gives /projects/3/milestones/7/tasks, and a
			// milestone with no row gives a project of -1.
			return "/projects/"+getParentProjectId(milestoneID)+"/milestones/"+milestoneID+"/tasks";
		}
		return super.getReqPathForImport(entity, parentEntityName, parentEntityId, entityMappings, headers, rowData);
	}
	
	/**
	 * Returns -1 for a null id or when no MileStoneDetails row is found; otherwise it returns that
	 * row's PROJECTID.
	 */
	private Long getParentProjectId(Long milestoneID) throws Exception
	{
		if(milestoneID == null)
		{
			return -1L;
		}
		Criteria crit = new Criteria(Column.getColumn("MileStoneDetails", "MILESTONEID"), milestoneID, 0);
		DataObject dob = DataAccessUtil.getInstance().get("MileStoneDetails", crit);
		return dob.containsTable("MileStoneDetails")?(Long)dob.getFirstValue("MileStoneDetails", "PROJECTID") : -1L;
	}
	
	@Override
	public Boolean isAuthorizedToViewImportWizard(String parentEntity, Long parentEntityId)
	{
		// Any exception from the permission check is treated as not authorized, the same as a user
		// without AddProject.
		try 
		{
			boolean hasAdminRole  = ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject", null, null, null);
			if (hasAdminRole) 
			{
				return true;
			}
		}
		catch(Exception e) 
		{
		}
		return false;
	}
	
	public ArrayList getActualRolesOrPermissionsForCUD(EntityOperation entityOperation, Long parentId, Long entityId,JSONObject inputData) throws Exception
	{
		ArrayList subEntityRoles = new ArrayList();
		// The list holds a single entry: the current user's role in the project given by parentId.
		subEntityRoles.add(PermissionUtil.getInstance().getUserProjectRole(userId, parentId));
		return subEntityRoles;
	}

	public ArrayList getAllowedRolesOrPermissionsForCUD(EntityOperation entityOperation, Long parentId, Long entityId,JSONObject inputData) throws Exception
	{
		String permission = null;
		switch(entityOperation) 
		{
			case ADD: permission="Add";break;
			case UPDATE: permission="Edit";break;
			case DELETE: permission="Delete";break;
			default: break;
		}
		
		// Example: UPDATE on a milestone yields EditMileStone, while an entity name outside these
		// three keeps only the operation word.
		switch(entity.getName())
		{
		case "project" : permission=permission+"Project";break;
		case "project_task" : permission=permission+"ProjectTask";break;
		case "milestone" : permission=permission+"MileStone";break;
		default: break;
		}
		return PermissionUtil.getInstance().getRolesWithPermission(permission);
	}


	@Override
	public Boolean isAuthorizedForEntityOperation(EntityOperation entityOperation, Long parentId, Long entityId,JSONObject inputData) throws Exception {
		// An operation with neither an entity id nor a parent id is allowed without the inherited
		// check.
		if(entityId==null && parentId==null)
		{
			return true;
		}
		return super.isAuthorizedForEntityOperation(entityOperation, parentId, entityId, inputData);
	}
}
