/*
 * Handles the admin pages for project types, project roles and task types, dispatching on the
 * config request parameter. A permission gate runs first: tasktype and TaskTypeDelete need the
 * TaskConfig role, and every other value needs SDAdmin plus the Projects module. In each edit
 * branch, cancel returns to the page. A POSTed save or saveAndAddNew either updates the row named
 * by the id parameter or inserts a new one, then adds a success message and a system-log entry.
 * Without a save, a given id loads that record into a request Hashtable for the form. Delete
 * configs pass the posted entityid values to ProjectConfigUtil and end at adminhome.
 */
package com.calvodex.servicedesk.project.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
	 * Shared instance used to queue a success message on a request wrapper after each stored save.
	 */
	private MessageUtil messageUtil = MessageUtil.getInstance();
	private Logger logger = Logger.getLogger(ProjectConfigAction.class.getName());
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// Read once so every save and delete branch can refuse anything but POST; a GET carrying
		// save, or any delete config, goes to AuthError before a change is made.
		String requestMethod = request.getMethod();
		Boolean isPermitted = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
		Boolean isEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("Projects");
		Boolean isTaskConfig = ServiceDeskUtil.getInstance().isUserContainsRole("TaskConfig");
		
		String config = request.getParameter("config");
		
		// A missing config also takes this first path and needs SDAdmin plus the module. For
		// example, config=projectrole from a user holding only TaskConfig forwards to AuthError,
		// while config=tasktype from that user passes.
		if(!("tasktype".equals(config) || "TaskTypeDelete".equals(config)))
		{
			if(!isPermitted || !isEnabled)
			{
				return mapping.findForward("AuthError");
			}
		}
		else
		{
			if(!isTaskConfig)
			{
				return mapping.findForward("AuthError");
			}
		}
		
		// The entityid values are used only by the delete branches, which hand the whole array on
		// unchanged.
		String[] entityids = request.getParameterValues("entityid");
		// The admin header label is set for every request that passes the gate, before any branch
		// runs.
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		if("projecttype".equals(config))
		{
			// Cancel is checked before save, so with both parameters present nothing is written.
			if(request.getParameter("cancel")!=null)
			{
				return mapping.findForward("projecttype");
			}
			
			String projTypeId = request.getParameter("ProjectTypeID");
			
			if(request.getParameter("save")!=null || request.getParameter("saveAndAddNew")!=null)
			{
				if(!"POST".equalsIgnoreCase(requestMethod))
				{
					return mapping.findForward("AuthError");
				}
				
				// A missing or all-blank NAME returns to the form with nothing saved and no
				// message.
				String typeName = request.getParameter("NAME") != null ? request.getParameter("NAME").trim() : null;
				if(typeName == null || "".equals(typeName))
				{
					return mapping.findForward("projecttype");
				}
				// Only NAME is null-checked; colorName and DESCRIPTION are trimmed directly, so
				// the save form must post both.
				String colorCode  =  request.getParameter("colorName").trim();
				// Boolean.valueOf gives true only for the text true in any case, so an absent
				// isdeleted box stores false.
				boolean isdeleted = Boolean.valueOf(request.getParameter("isdeleted"));
				String description = request.getParameter("DESCRIPTION").trim();
				
				// A non-empty ProjectTypeID means edit: the stored row is fetched and overwritten.
				// An empty or absent id inserts a new row instead.
				if(projTypeId!=null && !projTypeId.equals(""))
				{
					SelectQuery sql = new SelectQueryImpl(new Table("ProjectTypeDefinition"));
					sql.setCriteria(new Criteria(Column.getColumn("ProjectTypeDefinition", "PROJECTTYPEID"),projTypeId, QueryConstants.EQUAL));
					sql.addSelectColumn(Column.getColumn("ProjectTypeDefinition", "*"));
					DataObject dob = DataAccessUtil.getInstance().get(sql);
					Row row1 = dob.getRow("ProjectTypeDefinition");
					row1.set("PROJECTTYPENAME",typeName);
					row1.set("PROJECTTYPECOLOR",colorCode);
					row1.set("DESCRIPTION",description);
					row1.set("ISDELETED",Boolean.valueOf(isdeleted));
					dob.updateRow(row1);
					ResourcesUtil.getInstance().update(dob);
					messageUtil.appendMessageForm(new SDRequestWrapper(request), messageUtil.constructMSGForm("success","sdp.projecttype.update.success"));
					// The logged id is taken from the fetched data rather than from the request
					// parameter.
					String historyMessageString = "ProjectTypeID : \"" + dob.getFirstValue("ProjectTypeDefinition", "PROJECTTYPEID") + "\"\n" + "ProjectTypeName : \"" + typeName + "\"\n" + "Description : \"" + description + "\"\n" + "Inactive : \"" + isdeleted + "\"";
					// The last argument is 2 on every update path in this action and 1 on every
					// add path.
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "ProjectType", historyMessageString, "-", 2, 2);
				}
				else
				{
					DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
					Row row1 =  new Row("ProjectTypeDefinition");
					row1.set("PROJECTTYPENAME",typeName);
					row1.set("PROJECTTYPECOLOR",colorCode);
					row1.set("DESCRIPTION",description);
					row1.set("ISDELETED",Boolean.valueOf(isdeleted));
					newDO.addRow(row1);
					ResourcesUtil.getInstance().add(newDO);
					messageUtil.appendMessageForm(new SDRequestWrapper(request), messageUtil.constructMSGForm("success","sdp.projecttype.add.success"));
					// The new id is read from newDO after the add call has stored it.
					String historyMessageString = "ProjectTypeID : \"" + newDO.getFirstValue("ProjectTypeDefinition", "PROJECTTYPEID") + "\"\n" + "ProjectTypeName : \"" + typeName + "\"\n" + "Description : \"" + description + "\"\n" + "Inactive : \"" + isdeleted + "\"";
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "ProjectType", historyMessageString, "-", 2, 1);
				}
			}
			else if(projTypeId!=null && !projTypeId.equals(""))
			{
				SelectQuery sql = new SelectQueryImpl(new Table("ProjectTypeDefinition"));
				sql.setCriteria(new Criteria(Column.getColumn("ProjectTypeDefinition", "PROJECTTYPEID"),projTypeId, QueryConstants.EQUAL));
				sql.addSelectColumn(Column.getColumn("ProjectTypeDefinition", "*"));
				DataObject dob = DataAccessUtil.getInstance().get(sql);
				Row row1 = dob.getRow("ProjectTypeDefinition");
				// Hashtable accepts no null values, so a null color or description is replaced by
				// an empty string before being put.
				String color = (String)row1.get("PROJECTTYPECOLOR");
				if(color==null)
				{
					color="";
				}
				
				String desc = (String)row1.get("DESCRIPTION");
				if(desc==null)
				{
					desc="";
				}
				
				Hashtable hash = new Hashtable();
				hash.put("PROJECTTYPEID", row1.get("PROJECTTYPEID"));
				hash.put("PROJECTTYPENAME", row1.get("PROJECTTYPENAME"));
				hash.put("PROJECTTYPECOLOR", color);
				hash.put("DESCRIPTION", desc);
				hash.put("ISDELETED", row1.get("ISDELETED"));
				request.setAttribute("projectTypeDetails", hash);
			}
			return mapping.findForward("projecttype");
		}
		else if("projectrole".equals(config))
		{
			String roleId = request.getParameter("ROLEID");
			
			if(request.getParameter("cancel")!=null)
			{
				return mapping.findForward("projectrole");
			}
			if(request.getParameter("save")!=null || request.getParameter("saveAndAddNew")!=null)
			{
				if(!"POST".equalsIgnoreCase(requestMethod))
				{
					return mapping.findForward("AuthError");
				}
				
				String roleName = request.getParameter("ROLENAME") != null ? request.getParameter("ROLENAME").trim() : null;
				if(roleName == null || "".equals(roleName))
				{
					return mapping.findForward("projectrole");
				}
			    
				boolean isdeleted = Boolean.valueOf(request.getParameter("isdeleted"));
				// Unlike the type branches, DESCRIPTION is neither trimmed nor required for roles.
				String description = request.getParameter("DESCRIPTION");
				

				// Maps each permission name to its id. A permission is granted when a request
				// parameter with exactly that name is present, whatever its value. For example,
				// with names A→1 and B→2, posting only A and projectScope=B yields the id list [1,
				// 2].
				Hashtable hash = getRolePermissionHash();
				Enumeration itr = hash.keys();
				ArrayList permissonAllowed = new ArrayList();
				
				while(itr.hasMoreElements())
				{
					String permisson = (String) itr.nextElement();
					if(request.getParameter(permisson)!=null)
					{
						permissonAllowed.add(hash.get(permisson));
					}
				}			
				// The scope choice is appended after the checked permissions and looked up by its
				// trimmed value, so projectScope must be posted.
				permissonAllowed.add(hash.get(request.getParameter("projectScope").trim()));
				
				if(roleId!=null && !roleId.equals(""))
				{
					// The stored name, not the posted one, is checked against the default roles.
					// For a default role the whole save is skipped, and the page reloads with no
					// message.
					String prevRoleName = ProjectConfigUtil.getInstance().getProjectRoleName(new Long(roleId));
					ArrayList defaults = ProjectConfigUtil.getInstance().getDefaultProjectEntities("roles");
					// Default roles are never modified
					if(!defaults.contains(prevRoleName))
					{
						SelectQuery sql = new SelectQueryImpl(new Table("ProjectRoles"));
						sql.setCriteria(new Criteria(Column.getColumn("ProjectRoles", "ROLEID"),roleId, QueryConstants.EQUAL));
						// A left join keeps the role row even when it has no permission links. It
						// also brings the existing links into dob, so deleteRows below can remove
						// them.
						sql.addJoin(new Join("ProjectRoles","Proj_RoleTOPermission",new String[]{"ROLEID"},new String[]{"ROLEID"},Join.LEFT_JOIN));
						sql.addSelectColumn(Column.getColumn("ProjectRoles", "*"));
						sql.addSelectColumn(Column.getColumn("Proj_RoleTOPermission", "*"));
						DataObject dob = DataAccessUtil.getInstance().get(sql);
						Row row1 = dob.getRow("ProjectRoles");
						row1.set("ROLENAME",roleName);
						row1.set("DESCRIPTION",description);
						row1.set("ISDELETED",Boolean.valueOf(isdeleted));
						dob.updateRow(row1);
						// Old permission links are deleted first, so the saved set replaces the
						// previous one instead of merging into it; the deletions are stored with the
						// update below.
						Criteria crit = new Criteria(Column.getColumn("Proj_RoleTOPermission","ROLEID"),roleId,QueryConstants.EQUAL);
						dob.deleteRows("Proj_RoleTOPermission",crit);
						for(int i=0;i<permissonAllowed.size();i++)
						{
							Row row2 = new Row("Proj_RoleTOPermission");
							row2.set("PERMISSIONID",permissonAllowed.get(i));
							// Each link takes the role id from the fetched row, not from the
							// request string.
							row2.set("ROLEID",row1.get("ROLEID"));
							dob.addRow(row2);
						}
						ResourcesUtil.getInstance().update(dob);
						messageUtil.appendMessageForm(new SDRequestWrapper(request), messageUtil.constructMSGForm("success","sdp.projectrole.update.success"));
						String historyMessageString = "ProjectRoleID : \"" + dob.getFirstValue("ProjectRoles", "ROLEID") + "\"\n" + "ProjectRoleName : \"" + roleName + "\"\n" + "Description : \"" + description + "\"\n" + "Inactive : \"" + isdeleted + "\"";
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "ProjectRole", historyMessageString, "-", 2, 2);
					}
				}
				else
				{
					DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
					Row row1 = new Row("ProjectRoles");
					row1.set("ROLENAME",roleName);
					row1.set("DESCRIPTION",description);
					row1.set("ISDELETED",Boolean.valueOf(isdeleted));
					newDO.addRow(row1);
					for(int i=0;i<permissonAllowed.size();i++)
					{
						Row row2 = new Row("Proj_RoleTOPermission");
						row2.set("PERMISSIONID",permissonAllowed.get(i));
 						// Each link row takes whatever ROLEID the new role row holds, and all rows
 						// sit in the one DataObject, so the role and its links are stored by a
 						// single add call.
 						row2.set("ROLEID",row1.get("ROLEID"));
 						newDO.addRow(row2);
					}
					ResourcesUtil.getInstance().add(newDO);
					messageUtil.appendMessageForm(new SDRequestWrapper(request), messageUtil.constructMSGForm("success","sdp.projectrole.add.success"));
					String historyMessageString = "ProjectRoleID : \"" + newDO.getFirstValue("ProjectRoles", "ROLEID") + "\"\n" + "ProjectRoleName : \"" + roleName + "\"\n" + "Description : \"" + description + "\"\n" + "Inactive : \"" + isdeleted + "\"";
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "ProjectRole", historyMessageString, "-", 2, 1);
				}	
			}
			else if(roleId!=null && !roleId.equals(""))
			{
				// Default roles cannot even be opened for editing; their stored name sends the
				// request to AuthError.
				String roleName = ProjectConfigUtil.getInstance().getProjectRoleName(new Long(roleId));
				ArrayList defaults = ProjectConfigUtil.getInstance().getDefaultProjectEntities("roles");
				if(defaults.contains(roleName))
				{
					return mapping.findForward("AuthError");
				}
				
				SelectQuery sql = new SelectQueryImpl(new Table("ProjectRoles"));
				sql.setCriteria(new Criteria(Column.getColumn("ProjectRoles", "ROLEID"),roleId, QueryConstants.EQUAL));
				// Two inner joins pull in the permissions linked to this role, whose names the
				// loop below adds as flags beside the role fields.
				Join join = new Join("ProjectRoles","Proj_RoleTOPermission",new String[]{"ROLEID"},new String[]{"ROLEID"},Join.INNER_JOIN);
				sql.addJoin(join);
				Join join1 = new Join("Proj_RoleTOPermission","ProjectPermission",new String[]{"PERMISSIONID"},new String[]{"PERMISSIONID"},Join.INNER_JOIN);
				sql.addJoin(join1);
				sql.addSelectColumn(Column.getColumn("ProjectRoles", "*"));
				sql.addSelectColumn(Column.getColumn("ProjectPermission", "*"));
				DataObject dob = DataAccessUtil.getInstance().get(sql);
				Row row1 = dob.getRow("ProjectRoles");
				Hashtable hash = new Hashtable();
				String desc = (String)row1.get("DESCRIPTION");
				if(desc==null)
				{
					desc="";
				}
				hash.put("ROLENAME", row1.get("ROLENAME"));
				hash.put("DESCRIPTION", desc);
				hash.put("ROLEID", row1.get("ROLEID"));
				hash.put("ISDELETED", row1.get("ISDELETED"));
				// Each granted permission name is flagged true
				Iterator itr = dob.getRows("ProjectPermission");
				while(itr.hasNext())
				{
					hash.put(((Row) itr.next()).get("PERMISSIONNAME"), true);
				}
				request.setAttribute("projectRoleDetails", hash);
			}
			// Only the role branch sets this flag. It is set whenever saveAndAddNew is present and
			// the branch gets this far, including when a default role's save was skipped.
			if(request.getParameter("saveAndAddNew")!=null)
			{
				request.setAttribute("AddNewProjectRole", "true");
			}
			return mapping.findForward("projectrole");
		}	
		else if("tasktype".equals(config))
		{
			if(isTaskConfig)
			{
				if(request.getParameter("cancel")!=null)
				{
					return mapping.findForward("tasktype");
				}
				
				String taskTypeId = request.getParameter("TaskTypeID");
				
				if(request.getParameter("save")!=null || request.getParameter("saveAndAddNew")!=null)
				{
					if(!"POST".equalsIgnoreCase(requestMethod))
					{
						return mapping.findForward("AuthError");
					}
					
					String typeName = request.getParameter("NAME") != null ? request.getParameter("NAME").trim() : null;
					if(typeName == null || "".equals(typeName))
					{
						return mapping.findForward("tasktype");
					}
					// The input rules match the project-type save: only NAME is checked, and
					// colorName and DESCRIPTION must be posted.
					String colorCode  =  request.getParameter("colorName").trim();
					boolean isdeleted = Boolean.valueOf(request.getParameter("isdeleted"));
					String description = request.getParameter("DESCRIPTION").trim();
					
					if(taskTypeId!=null && !taskTypeId.equals(""))
					{
						SelectQuery sql = new SelectQueryImpl(new Table("TaskTypeDefinition"));
						sql.setCriteria(new Criteria(Column.getColumn("TaskTypeDefinition", "TASKTYPEID"),taskTypeId, QueryConstants.EQUAL));
						sql.addSelectColumn(Column.getColumn("TaskTypeDefinition", "*"));
						DataObject dob = DataAccessUtil.getInstance().get(sql);
						Row row1 = dob.getRow("TaskTypeDefinition");
						row1.set("TASKTYPENAME",typeName);
						row1.set("TASKTYPECOLOR",colorCode);
						row1.set("DESCRIPTION",description);
						row1.set("ISDELETED",Boolean.valueOf(isdeleted));
						dob.updateRow(row1);
						ResourcesUtil.getInstance().update(dob);
						messageUtil.appendMessageForm(new SDRequestWrapper(request), messageUtil.constructMSGForm("success","sdp.tasktype.update.success"));
						
						// Unlike the project-type log, the id here is the request parameter.
						String historyMessageString = "TaskTypeID : \"" + taskTypeId + "\"\n" + "TaskTypeName : \"" + typeName + "\"\n" + "Description : \"" + description + "\"\n" + "Inactive : \"" + isdeleted + "\"";
						// Logged under TASKTYPE and - where the project branches pass Admin and an
						// entity name.
						ServiceDeskUtil.getInstance().populateSystemLog("TASKTYPE", "-" , historyMessageString, "-", 2, 2);
					}
					else
					{
						DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
						Row row1 =  new Row("TaskTypeDefinition");
						row1.set("TASKTYPENAME",typeName);
						row1.set("TASKTYPECOLOR",colorCode);
						row1.set("DESCRIPTION",description);
						row1.set("ISDELETED",Boolean.valueOf(isdeleted));
						newDO.addRow(row1);
						ResourcesUtil.getInstance().add(newDO);
						messageUtil.appendMessageForm(new SDRequestWrapper(request), messageUtil.constructMSGForm("success","sdp.tasktype.add.success"));
						String historyMessageString = "TaskTypeID : \"" + newDO.getFirstValue("TaskTypeDefinition", "TASKTYPEID") + "\"\n" + "TaskTypeName : \"" + typeName + "\"\n" + "Description : \"" + description + "\"\n" + "Inactive : \"" + isdeleted + "\"";
						ServiceDeskUtil.getInstance().populateSystemLog("TASKTYPE", "-", historyMessageString, "-", 2, 1);
					}
				}
				else if(taskTypeId!=null && !taskTypeId.equals(""))
				{
					SelectQuery sql = new SelectQueryImpl(new Table("TaskTypeDefinition"));
					sql.setCriteria(new Criteria(Column.getColumn("TaskTypeDefinition", "TASKTYPEID"),taskTypeId, QueryConstants.EQUAL));
					sql.addSelectColumn(Column.getColumn("TaskTypeDefinition", "*"));
					DataObject dob = DataAccessUtil.getInstance().get(sql);
					Row row1 = dob.getRow("TaskTypeDefinition");
					Hashtable hash = new Hashtable();
					hash.put("TASKTYPEID", row1.get("TASKTYPEID"));
					hash.put("TASKTYPENAME", row1.get("TASKTYPENAME"));
					// Null color and description become empty strings because Hashtable accepts no
					// null values.
					hash.put("TASKTYPECOLOR", (row1.get("TASKTYPECOLOR")==null) ? "" : row1.get("TASKTYPECOLOR"));
					hash.put("DESCRIPTION", (row1.get("DESCRIPTION")==null) ? "" : row1.get("DESCRIPTION"));
					hash.put("ISDELETED", row1.get("ISDELETED"));
					request.setAttribute("taskTypeDetails", hash);
				}
				return mapping.findForward("tasktype");
			}
			else
			{
				return mapping.findForward("AuthError");
			}
		}
		else if("ProjectRoleDelete".equals(config))
		{
			// Each delete config requires POST and then hands the raw entityid array to
			// ProjectConfigUtil; control then falls through to adminhome.
			if(!"POST".equalsIgnoreCase(requestMethod))
			{
				return mapping.findForward("AuthError");
			}
			ProjectConfigUtil.getInstance().deleteProjectRole(entityids);
		}
		else if("ProjectTypeDelete".equals(config))
		{
			if(!"POST".equalsIgnoreCase(requestMethod))
			{
				return mapping.findForward("AuthError");
			}
			ProjectConfigUtil.getInstance().deleteProjectType(entityids);
		}
		else if("ProjectStatusDelete".equals(config))
		{
			if(!"POST".equalsIgnoreCase(requestMethod))
			{
				return mapping.findForward("AuthError");
			}
			ProjectConfigUtil.getInstance().deleteProjectStatus(entityids);
		}
		else if("TaskTypeDelete".equals(config))
		{
			// TaskTypeDelete checks TaskConfig again here, then POST, before deleting.
			if(!isTaskConfig)
			{
				return mapping.findForward("AuthError");
			}
			else
			{
				if(!"POST".equalsIgnoreCase(requestMethod))
				{
					return mapping.findForward("AuthError");
				}
				ProjectConfigUtil.getInstance().deleteTaskTypes(entityids);
			}
		}
		// Reached after every delete branch, and by any config value that matches no branch, such
		// as a missing one sent by an admin.
		return mapping.findForward("adminhome");
	}
	/**
	 * Builds a name-to-id map of every ProjectPermission row. With duplicate names the later row
	 * wins, and a null name or id would make Hashtable.put throw NullPointerException.
	 */
	private Hashtable getRolePermissionHash()throws Exception
	{
		Hashtable hash = new Hashtable();
		SelectQuery sql = new SelectQueryImpl(new Table("ProjectPermission"));
		sql.addSelectColumn(Column.getColumn("ProjectPermission", "*"));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		Iterator itr = dob.getRows("ProjectPermission");
		while (itr.hasNext())
		{
			Row row = (Row) itr.next();
			hash.put(row.get("PERMISSIONNAME"),row.get("PERMISSIONID"));
		}
		return hash;
	}
}
