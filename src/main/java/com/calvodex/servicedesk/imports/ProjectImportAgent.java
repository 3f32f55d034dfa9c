/*
 * Customises a project import agent in two ways: the request path for tasks under a milestone, and
 * the permission checks used during import. Tasks imported under a milestone are sent to a
 * project-scoped milestone path, with the project read from MileStoneDetails. Permission checks
 * compare the user's role in the parent project with the roles that hold an operation-and-entity
 * permission. Operations with neither a parent ID nor an entity ID are allowed outright.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProjectImportAgent extends DefaultImportAgent {
	protected Logger logger = Logger.getLogger(ProcessMappedFields.class.getName());

	public ProjectImportAgent(String module) {
		super(module);
	}

	@Override
	public String getReqPathForImport(Entity entity, String parentEntityName, Long parentEntityId) throws Exception {
		if ("milestone".equals(parentEntityName) && "project_task".equals(entity.getName())) {
			// When the inherited lookup finds no referenced ID, the given parent ID is used as the
			// milestone ID.
			Long milestoneId = checkReferenceAndReturnId(parentEntityId, parentEntityName, userId);
			if(milestoneId == null){
				milestoneId = parentEntityId;
			}
			// For example, milestone 12 in project 3 gives /projects/3/milestones/12/tasks. An
			// unknown milestone gives /projects/-1/milestones/12/tasks.
			return "/projects/" + getParentProjectId(milestoneId) + "/milestones/" + milestoneId + "/tasks";
		}
		return super.getReqPathForImport(entity, parentEntityName, parentEntityId);
	}

	private Long getParentProjectId(Long milestoneID) throws Exception {
		if (milestoneID == null) {
			return -1L;
		}
		Criteria crit = new Criteria(Column.getColumn("MileStoneDetails", "MILESTONEID"), milestoneID, QueryConstants.EQUAL);
		DataObject dob = DataAccessUtil.getInstance().get("MileStoneDetails", crit);
		// containsTable is false when no row matched, so an unknown milestone yields -1, as a null
		// one does.
		return dob.containsTable("MileStoneDetails") ? (Long) dob.getFirstValue("MileStoneDetails", "PROJECTID") : -1L;
	}
	
	/**
	 * Any exception from the permission check is swallowed and treated as not authorized.
	 */
	public Boolean isAuthorizedToViewImportWizard() {
		try {
			if (ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject", null, null, null)) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	public ArrayList getActualRolesOrPermissionsForCUD(EntityOperation entityOperation, Long parentId, Long entityId, JSONObject inputData) throws Exception {
		ArrayList subEntityRoles = new ArrayList();
		// The list holds a single entry: the user's role in the parent project.
		subEntityRoles.add(PermissionUtil.getInstance().getUserProjectRole(userId, parentId));
		return subEntityRoles;
	}
	
	public ArrayList getAllowedRolesOrPermissionsForCUD(EntityOperation entityOperation, Long parentId, Long entityId, JSONObject inputData) throws Exception {
		String permission = null;
		switch (entityOperation) {
			case ADD:
				permission = "Add";
				break;
			case UPDATE:
				permission = "Edit";
				break;
			case DELETE:
				permission = "Delete";
				break;
		}
		// The permission name is built by concatenation. For example, UPDATE on a milestone gives
		// "EditMileStone" and ADD on a project gives "AddProject".
		switch (entity.getName()) {
			case "project":
				permission += "Project";
				break;
			case "project_task":
				permission += "ProjectTask";
				break;
			case "milestone":
				permission += "MileStone";
				break;
		}
		return PermissionUtil.getInstance().getRolesWithPermission(permission);
	}

	@Override
	public Boolean isAuthorizedForEntityOperation(EntityOperation entityOperation, Long parentId, Long entityId, JSONObject inputData) throws Exception {

		// With both IDs null, the parent's check is skipped and the operation is allowed.
		if (entityId == null && parentId == null) {
			return true;
		}
		return super.isAuthorizedForEntityOperation(entityOperation, parentId, entityId, inputData);
	}

}
