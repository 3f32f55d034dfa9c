/*
 * Handles the admin requests that add, edit and delete project types, project roles and task
 * types, and the bulk deletes of project statuses, choosing the branch from the config parameter.
 * Each of the three editors follows the same cycle. Cancel returns to its view. Save or
 * saveAndAddNew updates the row named by the ID parameter or inserts a new one, then adds a
 * success message and a system-log entry. An ID with no save loads the row into a Hashtable
 * request attribute for the form. Role saves also rebuild the role's permission links from the
 * checked permission names, which getRolePermissionHash turns into IDs.
 */
package com.calvodex.servicedesk.project.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ProjectConfigAction extends Action
{
	/**
	 * Shared message helper; each successful add or update appends its success message to the
	 * request through it.
	 */
	private MessageUtil messageUtil = MessageUtil.getInstance();
   	private Logger logger = Logger.getLogger(ProjectConfigAction.class.getName());

	/**
	 * Every path returns a forward: the matching editor view for the three editor configs,
	 * adminhome after a delete or an unknown config, and AuthError when access is refused.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Boolean isPermitted = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
		Boolean isEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("Projects");
		// Task types stay configurable even when the Projects module is disabled
		if ("tasktype".equals(request.getParameter("config")) || "TaskTypeDelete".equals(request.getParameter("config"))) {
			isEnabled = true;
		}
		// Both checks must pass; otherwise nothing is read or written and the request goes to
		// AuthError.
		if (isPermitted && isEnabled) {
			String config = request.getParameter("config");
			// Only the delete branches use these IDs, and the array is null when no entityid
			// parameter was sent.
			String[] entityids = request.getParameterValues("entityid");
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
			if ("projecttype".equals(config)) {
				if (request.getParameter("cancel") != null) {
					return mapping.findForward("projecttype");
				}
				String projTypeId = request.getParameter("ProjectTypeID");
				if (request.getParameter("save") != null || request.getParameter("saveAndAddNew") != null) {
					String typeName = request.getParameter("NAME");
					// A blank or missing name returns to the view without saving and without any
					// message.
					if (typeName == null || "".equals(typeName.trim())) {
						return mapping.findForward("projecttype");
					}
					typeName = typeName.trim();
					// The form must send colorName and DESCRIPTION, because trim on a missing
					// parameter throws NullPointerException.
					String colorCode = request.getParameter("colorName").trim();
					// Boolean.valueOf(String) is true only for "true", ignoring case, so a missing
					// or unchecked isdeleted stores false.
					boolean isdeleted = Boolean.valueOf(request.getParameter("isdeleted"));
					String description = request.getParameter("DESCRIPTION").trim();
					// A non-empty ProjectTypeID means an edit of the existing row; an empty or
					// missing one means a new type is inserted.
					if (projTypeId != null && !projTypeId.equals("")) {
						SelectQuery sql = new SelectQueryImpl(new Table("ProjectTypeDefinition"));
						sql.setCriteria(new Criteria(Column.getColumn("ProjectTypeDefinition", "PROJECTTYPEID"), projTypeId, 0));
						sql.addSelectColumn(Column.getColumn("ProjectTypeDefinition", "*"));
						DataObject dob = DataAccessUtil.getInstance().get(sql);
						Row row1 = dob.getRow("ProjectTypeDefinition");
						row1.set("PROJECTTYPENAME", typeName);
						row1.set("PROJECTTYPECOLOR", colorCode);
						row1.set("DESCRIPTION", description);
						row1.set("ISDELETED", Boolean.valueOf(isdeleted));
						dob.updateRow(row1);
						// Only this call writes the changed row; updateRow only marks it in the
						// DataObject.
						ResourcesUtil.getInstance().update(dob);
						messageUtil.appendMessageForm(new SDRequestWrapper(request), messageUtil.constructMSGForm("success", "sdp.projecttype.update.success"));
						// The log text records the ID read back from the DataObject, plus the
						// trimmed name, the description and the inactive flag, one "Label :
						// "value"" pair per line.
						String historyMessageString = "ProjectTypeID : " + "\"" + dob.getFirstValue("ProjectTypeDefinition", "PROJECTTYPEID") + "\"" + "\n" + "ProjectTypeName : " + "\"" + typeName + "\"" + "\n" + "Description : " + "\"" + description + "\"" + "\n" + "Inactive : " + "\"" + isdeleted + "\"";
						ServiceDeskUtil instance3 = ServiceDeskUtil.getInstance();
						ServiceDeskUtil.getInstance();
						ServiceDeskUtil.getInstance();
						// The update branch passes 2 as the last argument, while the add branch
						// below passes 1.
						instance3.populateSystemLog("Admin", "ProjectType", historyMessageString, "-", 2, 2);
					} else {
						DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
						Row row1 = new Row("ProjectTypeDefinition");
						row1.set("PROJECTTYPENAME", typeName);
						row1.set("PROJECTTYPECOLOR", colorCode);
						row1.set("DESCRIPTION", description);
						row1.set("ISDELETED", Boolean.valueOf(isdeleted));
						newDO.addRow(row1);
						ResourcesUtil.getInstance().add(newDO);
						messageUtil.appendMessageForm(new SDRequestWrapper(request), messageUtil.constructMSGForm("success", "sdp.projecttype.add.success"));
						// The ID here is read from newDO after the add call, not taken from the
						// request.
						String historyMessageString = "ProjectTypeID : " + "\"" + newDO.getFirstValue("ProjectTypeDefinition", "PROJECTTYPEID") + "\"" + "\n" + "ProjectTypeName : " + "\"" + typeName + "\"" + "\n" + "Description : " + "\"" + description + "\"" + "\n" + "Inactive : " + "\"" + isdeleted + "\"";
						ServiceDeskUtil instance2 = ServiceDeskUtil.getInstance();
						ServiceDeskUtil.getInstance();
						ServiceDeskUtil.getInstance();
						instance2.populateSystemLog("Admin", "ProjectType", historyMessageString, "-", 2, 1);
					}
				} else if (projTypeId != null && !projTypeId.equals("")) {
					SelectQuery sql = new SelectQueryImpl(new Table("ProjectTypeDefinition"));
					sql.setCriteria(new Criteria(Column.getColumn("ProjectTypeDefinition", "PROJECTTYPEID"), projTypeId, 0));
					sql.addSelectColumn(Column.getColumn("ProjectTypeDefinition", "*"));
					DataObject dob = DataAccessUtil.getInstance().get(sql);
					Row row1 = dob.getRow("ProjectTypeDefinition");
					// Hashtable rejects null values, so each copied column must hold a value or
					// put throws NullPointerException.
					Hashtable hash = new Hashtable();
					hash.put("PROJECTTYPEID", row1.get("PROJECTTYPEID"));
					hash.put("PROJECTTYPENAME", row1.get("PROJECTTYPENAME"));
					hash.put("PROJECTTYPECOLOR", row1.get("PROJECTTYPECOLOR"));
					hash.put("DESCRIPTION", row1.get("DESCRIPTION"));
					hash.put("ISDELETED", row1.get("ISDELETED"));
					request.setAttribute("projectTypeDetails", hash);
				}
				// Reached after a save, after a load, or with neither, when the view gets no
				// details attribute.
				return mapping.findForward("projecttype");
			} else if ("projectrole".equals(config)) {
				// The ID is read before the cancel check but is only used by the save and load
				// paths.
				String roleId = request.getParameter("ROLEID");
				if (request.getParameter("cancel") != null) {
					return mapping.findForward("projectrole");
				}
				if (request.getParameter("save") != null || request.getParameter("saveAndAddNew") != null) {
					String roleName = request.getParameter("ROLENAME");
					if (roleName == null || "".equals(roleName.trim())) {
						return mapping.findForward("projectrole");
					}
					roleName = roleName.trim();
					boolean isdeleted = Boolean.valueOf(request.getParameter("isdeleted"));
					// Unlike the type branches, the role description is stored as sent, without
					// trimming, and may be null.
					String description = request.getParameter("DESCRIPTION");
					Hashtable hash = getRolePermissionHash();
					Enumeration itr = hash.keys();
					ArrayList permissonAllowed = new ArrayList();
					// Each checked permission arrives as a request parameter named after it
					while (itr.hasMoreElements()) {
						String permisson = (String) itr.nextElement();
						if (request.getParameter(permisson) != null) {
							permissonAllowed.add(hash.get(permisson));
						}
					}
					// projectScope must be present and holds a permission name. Its ID is always
					// added on top of the checked permissions.
					String projectScope = request.getParameter("projectScope").trim();
					permissonAllowed.add(hash.get(projectScope));
					if (roleId != null && !roleId.equals("")) {
						// The stored name is checked, not the submitted one, so a default role
						// can't be renamed out of the defaults. A non-numeric ROLEID makes new
						// Long throw NumberFormatException.
						String prevRoleName = ProjectConfigUtil.getInstance().getProjectRoleName(new Long(roleId));
						ArrayList defaults = ProjectConfigUtil.getInstance().getDefaultProjectEntities("roles");
						// Saving a default role changes nothing and adds no message; the request
						// still goes back to the role view.
						if (!defaults.contains(prevRoleName)) {
							SelectQuery sql = new SelectQueryImpl(new Table("ProjectRoles"));
							sql.setCriteria(new Criteria(Column.getColumn("ProjectRoles", "ROLEID"), roleId, 0));
							// The join pulls the role's current permission links into the same
							// DataObject, so deleteRows below can remove them there.
							sql.addJoin(new Join("ProjectRoles", "Proj_RoleTOPermission", new String[] {
								"ROLEID"
							}, new String[] {
								"ROLEID"
							}, 1));
							sql.addSelectColumn(Column.getColumn("ProjectRoles", "*"));
							sql.addSelectColumn(Column.getColumn("Proj_RoleTOPermission", "*"));
							DataObject dob = DataAccessUtil.getInstance().get(sql);
							Row row1 = dob.getRow("ProjectRoles");
							row1.set("ROLENAME", roleName);
							row1.set("DESCRIPTION", description);
							row1.set("ISDELETED", Boolean.valueOf(isdeleted));
							dob.updateRow(row1);
							// All existing permission links for the role are deleted before the
							// checked set is re-added, so unchecked permissions are removed. The
							// deletions and added rows are stored together by the update below.
							Criteria crit = new Criteria(Column.getColumn("Proj_RoleTOPermission", "ROLEID"), roleId, 0);
							dob.deleteRows("Proj_RoleTOPermission", crit);
							for (int i = 0; i < permissonAllowed.size(); i++) {
								Row row2 = new Row("Proj_RoleTOPermission");
								row2.set("PERMISSIONID", permissonAllowed.get(i));
								// The link rows take the ROLEID from the fetched role row, so they
								// stay on the role being edited.
								row2.set("ROLEID", row1.get("ROLEID"));
								dob.addRow(row2);
							}
							ResourcesUtil.getInstance().update(dob);
							messageUtil.appendMessageForm(new SDRequestWrapper(request), messageUtil.constructMSGForm("success", "sdp.projectrole.update.success"));
							String historyMessageString = "ProjectRoleID : " + "\"" + dob.getFirstValue("ProjectRoles", "ROLEID") + "\"" + "\n" + "ProjectRoleName : " + "\"" + roleName + "\"" + "\n" + "Description : " + "\"" + description + "\"" + "\n" + "Inactive : " + "\"" + isdeleted + "\"";
							ServiceDeskUtil instance1 = ServiceDeskUtil.getInstance();
							ServiceDeskUtil.getInstance();
							ServiceDeskUtil.getInstance();
							instance1.populateSystemLog("Admin", "ProjectRole", historyMessageString, "-", 2, 2);
						}
					} else {
						// A new role and all its permission links go into one DataObject and are
						// stored by a single add call.
						DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
						Row row1 = new Row("ProjectRoles");
						row1.set("ROLENAME", roleName);
						row1.set("DESCRIPTION", description);
						row1.set("ISDELETED", Boolean.valueOf(isdeleted));
						newDO.addRow(row1);
						for (int i = 0; i < permissonAllowed.size(); i++) {
							Row row2 = new Row("Proj_RoleTOPermission");
							row2.set("PERMISSIONID", permissonAllowed.get(i));
							row2.set("ROLEID", row1.get("ROLEID"));
							newDO.addRow(row2);
						}
						ResourcesUtil.getInstance().add(newDO);
						messageUtil.appendMessageForm(new SDRequestWrapper(request), messageUtil.constructMSGForm("success", "sdp.projectrole.add.success"));
						String historyMessageString = "ProjectRoleID : " + "\"" + newDO.getFirstValue("ProjectRoles", "ROLEID") + "\"" + "\n" + "ProjectRoleName : " + "\"" + roleName + "\"" + "\n" + "Description : " + "\"" + description + "\"" + "\n" + "Inactive : " + "\"" + isdeleted + "\"";
						ServiceDeskUtil instance0 = ServiceDeskUtil.getInstance();
						ServiceDeskUtil.getInstance();
						ServiceDeskUtil.getInstance();
						instance0.populateSystemLog("Admin", "ProjectRole", historyMessageString, "-", 2, 1);
					}
				} else if (roleId != null && !roleId.equals("")) {
					SelectQuery sql = new SelectQueryImpl(new Table("ProjectRoles"));
					sql.setCriteria(new Criteria(Column.getColumn("ProjectRoles", "ROLEID"), roleId, 0));
					Join join = new Join("ProjectRoles", "Proj_RoleTOPermission", new String[] {
						"ROLEID"
					}, new String[] {
						"ROLEID"
					}, 2);
					sql.addJoin(join);
					Join join2 = new Join("Proj_RoleTOPermission", "ProjectPermission", new String[] {
						"PERMISSIONID"
					}, new String[] {
						"PERMISSIONID"
					}, 2);
					sql.addJoin(join2);
					sql.addSelectColumn(Column.getColumn("ProjectRoles", "*"));
					sql.addSelectColumn(Column.getColumn("ProjectPermission", "*"));
					DataObject dob = DataAccessUtil.getInstance().get(sql);
					Row row1 = dob.getRow("ProjectRoles");
					Hashtable hash = new Hashtable();
					hash.put("ROLENAME", row1.get("ROLENAME"));
					hash.put("DESCRIPTION", row1.get("DESCRIPTION"));
					hash.put("ROLEID", row1.get("ROLEID"));
					hash.put("ISDELETED", row1.get("ISDELETED"));
					// Each linked permission is put into the same map, with its name as the key
					// and TRUE as the value, next to the role fields. The form can then test a
					// permission name to decide whether its box is checked.
					Iterator itr = dob.getRows("ProjectPermission");
					while (itr.hasNext()) {
						hash.put(((Row) itr.next()).get("PERMISSIONNAME"), Boolean.valueOf(true));
					}
					request.setAttribute("projectRoleDetails", hash);
				}
				// Only the role editor sets this flag. It is reached after a save whose name was
				// not blank, and also when the save of a default role was skipped.
				if (request.getParameter("saveAndAddNew") != null) {
					request.setAttribute("AddNewProjectRole", "true");
				}
				return mapping.findForward("projectrole");
			} else if ("tasktype".equals(config)) {
				if (request.getParameter("cancel") != null) {
					return mapping.findForward("tasktype");
				}
				// Task types follow the same cancel, save and load steps as project types, on
				// TaskTypeDefinition and its TASKTYPE columns.
				String taskTypeId = request.getParameter("TaskTypeID");
				if (request.getParameter("save") != null || request.getParameter("saveAndAddNew") != null) {
					String typeName = request.getParameter("NAME");
					if (typeName == null || "".equals(typeName.trim())) {
						return mapping.findForward("tasktype");
					}
					typeName = typeName.trim();
					String colorCode = request.getParameter("colorName").trim();
					boolean isdeleted = Boolean.valueOf(request.getParameter("isdeleted"));
					// As with project types, colorName and DESCRIPTION must be present or trim
					// throws NullPointerException.
					String description = request.getParameter("DESCRIPTION").trim();
					if (taskTypeId != null && !taskTypeId.equals("")) {
						SelectQuery sql = new SelectQueryImpl(new Table("TaskTypeDefinition"));
						sql.setCriteria(new Criteria(Column.getColumn("TaskTypeDefinition", "TASKTYPEID"), taskTypeId, 0));
						sql.addSelectColumn(Column.getColumn("TaskTypeDefinition", "*"));
						DataObject dob = DataAccessUtil.getInstance().get(sql);
						Row row1 = dob.getRow("TaskTypeDefinition");
						row1.set("TASKTYPENAME", typeName);
						row1.set("TASKTYPECOLOR", colorCode);
						row1.set("DESCRIPTION", description);
						row1.set("ISDELETED", Boolean.valueOf(isdeleted));
						dob.updateRow(row1);
						ResourcesUtil.getInstance().update(dob);
						messageUtil.appendMessageForm(new SDRequestWrapper(request), messageUtil.constructMSGForm("success", "sdp.tasktype.update.success"));
						// The update log uses the TaskTypeID from the request, while the add
						// branch reads the ID back from newDO.
						String historyMessageString = "TaskTypeID : " + "\"" + taskTypeId + "\"" + "\n" + "TaskTypeName : " + "\"" + typeName + "\"" + "\n" + "Description : " + "\"" + description + "\"" + "\n" + "Inactive : " + "\"" + isdeleted + "\"";
						ServiceDeskUtil instance = ServiceDeskUtil.getInstance();
						ServiceDeskUtil.getInstance();
						ServiceDeskUtil.getInstance();
						// Task-type changes are logged under "TASKTYPE" with "-" as the second
						// argument, where the project branches use "Admin" and an entity name.
						instance.populateSystemLog("TASKTYPE", "-", historyMessageString, "-", 2, 2);
					} else {
						DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
						Row row1 = new Row("TaskTypeDefinition");
						row1.set("TASKTYPENAME", typeName);
						row1.set("TASKTYPECOLOR", colorCode);
						row1.set("DESCRIPTION", description);
						row1.set("ISDELETED", Boolean.valueOf(isdeleted));
						newDO.addRow(row1);
						ResourcesUtil.getInstance().add(newDO);
						messageUtil.appendMessageForm(new SDRequestWrapper(request), messageUtil.constructMSGForm("success", "sdp.tasktype.add.success"));
						String historyMessageString = "TaskTypeID : " + "\"" + newDO.getFirstValue("TaskTypeDefinition", "TASKTYPEID") + "\"" + "\n" + "TaskTypeName : " + "\"" + typeName + "\"" + "\n" + "Description : " + "\"" + description + "\"" + "\n" + "Inactive : " + "\"" + isdeleted + "\"";
						ServiceDeskUtil instance4 = ServiceDeskUtil.getInstance();
						ServiceDeskUtil.getInstance();
						ServiceDeskUtil.getInstance();
						instance4.populateSystemLog("TASKTYPE", "-", historyMessageString, "-", 2, 1);
					}
				} else if (taskTypeId != null && !taskTypeId.equals("")) {
					SelectQuery sql = new SelectQueryImpl(new Table("TaskTypeDefinition"));
					sql.setCriteria(new Criteria(Column.getColumn("TaskTypeDefinition", "TASKTYPEID"), taskTypeId, 0));
					sql.addSelectColumn(Column.getColumn("TaskTypeDefinition", "*"));
					DataObject dob = DataAccessUtil.getInstance().get(sql);
					Row row1 = dob.getRow("TaskTypeDefinition");
					Hashtable hash = new Hashtable();
					hash.put("TASKTYPEID", row1.get("TASKTYPEID"));
					hash.put("TASKTYPENAME", row1.get("TASKTYPENAME"));
					hash.put("TASKTYPECOLOR", row1.get("TASKTYPECOLOR"));
					hash.put("DESCRIPTION", row1.get("DESCRIPTION"));
					hash.put("ISDELETED", row1.get("ISDELETED"));
					request.setAttribute("taskTypeDetails", hash);
				}
				return mapping.findForward("tasktype");
			} else if ("ProjectRoleDelete".equals(config)) {
				ProjectConfigUtil.getInstance().deleteProjectRole(entityids);
			} else if ("ProjectTypeDelete".equals(config)) {
				ProjectConfigUtil.getInstance().deleteProjectType(entityids);
			} else if ("ProjectStatusDelete".equals(config)) {
				ProjectConfigUtil.getInstance().deleteProjectStatus(entityids);
			} else if ("TaskTypeDelete".equals(config)) {
				ProjectConfigUtil.getInstance().deleteTaskTypes(entityids);
			}
			// Also reached when config matches no branch, so an unknown config does nothing and
			// shows the admin home.
			return mapping.findForward("adminhome");
		} 
			return mapping.findForward("AuthError");
		
	}

	/**
	 * Builds a map from permission name to permission ID covering every row of ProjectPermission.
	 * The save branch uses it to turn checked form fields and the chosen scope into IDs.
	 */
	private Hashtable getRolePermissionHash()
		throws Exception
	{
		Hashtable hash = new Hashtable();
		SelectQuery sql = new SelectQueryImpl(new Table("ProjectPermission"));
		sql.addSelectColumn(Column.getColumn("ProjectPermission", "*"));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		for (Iterator<Row> itr = dob.getRows("ProjectPermission"); itr.hasNext();)
		{
			Row row = itr.next();
			// If two rows share a name, the one read later replaces the earlier ID. A null name or
			// ID makes Hashtable.put throw NullPointerException.
			hash.put(row.get("PERMISSIONNAME"), row.get("PERMISSIONID"));
		}

		return hash;
	}
}
