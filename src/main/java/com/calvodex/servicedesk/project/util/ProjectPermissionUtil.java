/*
 * Decides whether a user may perform project, milestone and task actions, and builds query
 * criteria that limit project, milestone and task listings to what that user may see. Permission
 * checks take the user's role in a project from PermissionUtil and test whether the role grants
 * the action. For roles limited to associated milestones or tasks, they then check who owns the
 * milestone or task. Scope criteria are sub-selects on ProjectMembers, MileStoneDetails and
 * TaskToProjects joined to TaskDetails, ORed so a user sees whole permitted projects plus the
 * milestones and tasks they own elsewhere. Inactive-member lists and per-user association flags
 * are kept in an LRU cache registered against the ProjectMembers table.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProjectPermissionUtil {

    private static Logger logger = Logger.getLogger(ProjectPermissionUtil.class.getName());
    /**
     * Shared instance, created on the first getInstance call; getInstance is synchronized so
     * concurrent first calls make only one.
     */
    private static ProjectPermissionUtil projectPermissionUtil = null;
    /**
     * Filled in getInstance together with the instance. An object made with new instead of
     * getInstance leaves this null until getInstance runs, and the two check methods at the end
     * use it to build their exceptions.
     */
    private static MessageUtil messageUtil = null;
    
    public static synchronized ProjectPermissionUtil getInstance() {
        if (projectPermissionUtil == null) {
        	projectPermissionUtil = new ProjectPermissionUtil();
        	messageUtil  = MessageUtil.getInstance();
        }
        return projectPermissionUtil;
    }
    
    /**
     * Returns false when the Projects module is off, the action is null, or the user has no role
     * in the project. Otherwise the role must grant the action, and then ownership may narrow it.
     * Example: the role grants EditProjectTask and ViewAssociatedTasks but not
     * ViewAssociatedMilestones, user 5, taskOwner 7: the role check passes, the ownership check
     * compares 5 with 7, and the result is false.
     */
    public Boolean isUserPermittedTo(Long userId, String action, Long projectId, Long milestoneOwner, Long taskOwner) throws Exception{
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("Projects")) {
			return false;
		}
    	if (action == null) return false;
    	
		Long projectRole = getRoleAppliedForProject(userId,projectId);
		logger.log(Level.FINE,"projectRole--->"+projectRole);
		
		if(projectRole == null){
			return false;
		}
		
		Boolean isPermitted = PermissionUtil.getInstance().checkRoleTOPermisson(projectRole, action);
		logger.log(Level.FINE,"checkRoleTOPermisson--->"+isPermitted);
		
		// Ownership is consulted only after the role allows the action, so it can turn a true into
		// false but never a false into true.
		if(isPermitted){
			isPermitted = checkEntityUserAssociation(userId,projectRole, action, milestoneOwner, taskOwner);
		}
		
		logger.log(Level.FINE,"checkEntityUserAssociation--->"+isPermitted);
		
		return isPermitted;
    }

	/**
	 * Same check for the logged-in user, taken from HdServiceDeskUtil.
	 */
	public Boolean isUserPermittedTo(String action, Long projectId, Long milestoneOwner, Long taskOwner) throws Exception{
		Long loggedInUser = HdServiceDeskUtil.getInstance().getUserId();
		return isUserPermittedTo(loggedInUser, action, projectId, milestoneOwner, taskOwner);
	}
    
    /**
     * Starts at true, so any action not listed below passes unchanged. userId must be non-null
     * because equals is called on it. Example: user 5, milestoneOwner 5, taskOwner 9, role with
     * both associated permissions, action EditProjectTask: 5 is not the task owner, so the
     * milestone owner decides and the result is true.
     */
    private Boolean checkEntityUserAssociation(Long userId,Long projectRole,String action, Long milestoneOwner, Long taskOwner) throws Exception{
    	
    	Boolean isPermitted = true;
    	
    	Boolean assocMilestone = PermissionUtil.getInstance().checkRoleTOPermisson(projectRole, "ViewAssociatedMilestones");
    	Boolean assocTasks = PermissionUtil.getInstance().checkRoleTOPermisson(projectRole, "ViewAssociatedTasks");
    	
    	// With ViewAssociatedMilestones missing, milestone actions reach the else-if, which only
    	// matches task actions, so they stay permitted.
    	if(assocMilestone && ("ViewMileStone".equals(action) || "EditMileStone".equals(action) || "DeleteMileStone".equals(action) || "AddProjectTask".equals(action))){
    		isPermitted = userId.equals(milestoneOwner);
    	}else if("ViewProjectTask".equals(action) || "EditProjectTask".equals(action) || "DeleteProjectTask".equals(action)){
    		// The milestone rule is tried first, and only when the user does not own the task. A
    		// task owner therefore falls through to the task rule, which they pass.
    		if(assocMilestone && !(userId.equals(taskOwner))){
    			isPermitted = userId.equals(milestoneOwner);
    		}else if(assocTasks){
    			isPermitted = userId.equals(taskOwner);
    		}
    	}
    	
    	return isPermitted;
    }
    
    /**
     * Same association check for the user returned by ServiceDeskUtil.
     */
    private Boolean checkEntityUserAssociation(Long projectRole,String action, Long milestoneOwner, Long taskOwner) throws Exception{
    	Long loggedInUser = ServiceDeskUtil.getInstance().getUserId();
    	return checkEntityUserAssociation(loggedInUser,projectRole, action, milestoneOwner, taskOwner);
    }
    
    /**
     * Builds the map on each call and returns the message key for the action, or null for any
     * action not listed.
     */
    private String getPermissionErrorKey(String action) throws Exception{
    	HashMap map = new HashMap();
    	map.put("AddProject", "sdp.project.form.addproject");
    	map.put("ViewProject", "sdp.project.form.viewproject");
    	map.put("ViewProjectTask", "sdp.project.form.viewproject");
    	map.put("EditProject", "sdp.project.form.editproject");
    	map.put("DeleteProject", "sdp.project.form.deleteproject");
    	map.put("AddMileStone", "sdp.project.form.addmilestone");
    	map.put("ViewMileStone", "sdp.project.form.viewmilestone");
    	map.put("ViewProjectTask", "sdp.project.form.viewmilestone");
    	map.put("EditMileStone", "sdp.project.form.editmilestone");
    	map.put("DeleteMileStone", "sdp.project.form.deletemilestone");
    	return (String)map.get(action);
    }
    
    /**
     * With a project id, limits rows to that project. The criteria can reference
     * TaskDetails.OWNERID, so a caller's query for tasks must include TaskDetails. Without a
     * project id, it builds a cross-project scope through getAllProjectScopeCriteria.
     */
    public Criteria getProjectScopeCriteria(String entity, String tableName, Long projectid,Long milestoneid) throws Exception{
		Long userid = ServiceDeskUtil.getInstance().getUserId();
		Criteria crit = null;
		
		// Only projectid decides this branch. A milestoneid given without a projectid goes to the
		// else path, where it is not used.
		if((milestoneid != null && projectid != null) || projectid != null){
			Long roleid = PermissionUtil.getInstance().getUserProjectRole(userid, projectid);
			crit = new Criteria(Column.getColumn(tableName,"PROJECTID"),projectid,QueryConstants.EQUAL);
			
			// A user with no role in the project gets PROJECTID compared with -1 instead of the
			// project id.
			if(roleid == null){
				crit = new Criteria(Column.getColumn(tableName,"PROJECTID"),"-1",QueryConstants.EQUAL);
			}else{
				Boolean viewTask =  PermissionUtil.getInstance().checkRoleTOPermisson(roleid, "ViewAssociatedTasks");
				Boolean viewMile =  PermissionUtil.getInstance().checkRoleTOPermisson(roleid, "ViewAssociatedMilestones");
				
				// The task rule is checked first. For tasks, a role with both associated
				// permissions is filtered only by task owner.
				if((viewTask) && "tasks".equals(entity)){
					crit = crit.and(new Criteria(Column.getColumn("TaskDetails","OWNERID"),userid,QueryConstants.EQUAL));
				}else if(viewMile && ("tasks".equals(entity) || "milestone".equals(entity))){
					
					SelectQueryImpl sql = new SelectQueryImpl(new Table("MileStoneDetails"));
					sql.addSelectColumn(Column.getColumn("MileStoneDetails","MILESTONEID"));
					sql.setCriteria(new Criteria(Column.getColumn("MileStoneDetails","OWNERID"),userid,QueryConstants.EQUAL));
					DerivedColumn dc = new DerivedColumn("MILESTONEID",sql);
					
					// Keeps rows whose milestone is owned by the user. Example for tasks with
					// milestoneid 12: PROJECTID = p AND ((MILESTONEID IN owned AND MILESTONEID =
					// 12) OR task OWNERID = user).
					Criteria tempCrit = new Criteria(Column.getColumn(tableName,"MILESTONEID"),dc,QueryConstants.IN);

					if(milestoneid != null){
                                            tempCrit = tempCrit.and(new Criteria(Column.getColumn(tableName,"MILESTONEID"),milestoneid,QueryConstants.EQUAL));
                                        }
					
					if("tasks".equals(entity)){
						tempCrit = tempCrit.or(new Criteria(Column.getColumn("TaskDetails","OWNERID"),userid,QueryConstants.EQUAL));
					}
					
					crit = crit.and(tempCrit);
					
				}else if(viewTask || viewMile){
					// A limited role asked for any other entity, such as a project, gets the -1
					// comparison instead of the project match.
					crit = new Criteria(Column.getColumn(tableName,"PROJECTID"),"-1",QueryConstants.EQUAL);
				}
			}
		}else{
			// entity must be non-null here. milestone adds owned milestones, tasks adds owned
			// milestones and tasks, and any other value gets only the project restriction.
			Boolean inc_MileCrit = false;
			Boolean inc_TaskCrit = false;
			
			if(entity.equals("milestone")){
				inc_MileCrit = true;
			}else if(entity.equals("tasks")){
				inc_MileCrit = true;
				inc_TaskCrit = true;
			}
			
			crit = getAllProjectScopeCriteria(userid, tableName, inc_MileCrit, inc_TaskCrit);
		}
		
		return crit;
	}
    
    /**
     * Adds the OR'd owned-milestone and owned-task conditions only when the user has memberships
     * with a limited role and a project restriction exists. Those conditions are confined to
     * projects from the restricted sub-select. When no limited memberships exist, the project
     * restriction alone is returned, and it may be null.
     */
    public Criteria getAllProjectScopeCriteria(Long userid, String baseTableName,Boolean inc_MileCrit,Boolean inc_TaskCrit) throws Exception{
		SelectQueryImpl sql = getRestrictedProjectsSQL(userid);
		Criteria projectCrit = getProjectRestrictionCriteria(sql,userid,baseTableName);
		if(sql != null && projectCrit != null){
			DerivedColumn dc = new DerivedColumn("PROJECTID",sql);
			
			if(inc_MileCrit){
				DerivedColumn dc1 = new DerivedColumn("MILESTONEID",getAssocMileStoneSQL(userid,dc));
				Criteria milestoneCrit = new Criteria(Column.getColumn(baseTableName,"MILESTONEID"),dc1,QueryConstants.IN);
				projectCrit = appendCriteriaWithOR(projectCrit,milestoneCrit);
			}
			
			if(inc_TaskCrit){
				DerivedColumn dc2 = new DerivedColumn("TASKID",getAssocProjectTasksSQL(userid,dc));
				Criteria tasksCrit = new Criteria(Column.getColumn(baseTableName,"TASKID"),dc2,QueryConstants.IN);
				projectCrit = appendCriteriaWithOR(projectCrit,tasksCrit);
			}
		}
		return projectCrit;
    }
    
	/**
	 * Returns null when the user's default project role grants ViewAllProjects. Otherwise it
	 * returns an IN over every project the user is a member of, whatever their role or active
	 * flag.
	 */
	public Criteria getProjectListCriteria(String baseTableName) throws Exception{
		Long userid = ServiceDeskUtil.getInstance().getUserId();
		Long defaultRole = HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userid);
		Boolean viewAll =  PermissionUtil.getInstance().checkRoleTOPermisson(defaultRole, "ViewAllProjects");
		if(viewAll){
			return null;
		}else{
			SelectQueryImpl sql = getUserAssocProjects(userid);
			DerivedColumn dc = new DerivedColumn("PROJECTID",sql);
			Criteria crit = new Criteria(Column.getColumn(baseTableName,"PROJECTID"),dc,QueryConstants.IN);
			return crit;
		}
	}
    
    /**
     * A null first argument counts as no criteria yet, so the first appended criterion becomes the
     * whole result.
     */
    private Criteria appendCriteriaWithOR(Criteria finalCrit,Criteria appendCrit) throws Exception{
    	if(finalCrit != null){
			finalCrit = finalCrit.or(appendCrit);
		}else{
			finalCrit = appendCrit;
		}
    	
    	return finalCrit;
    }
    
    /**
     * If the default role grants ViewAllProjects, excludes the limited-role projects in sql, or
     * returns null when there are none. Otherwise it allows projects where the membership role
     * grants ViewAssociatedProjects or ViewAllProjects, and returns null if no such roles exist.
     * Example: default role with ViewAllProjects and membership in project 3 under a task-limited
     * role gives PROJECTID NOT IN (3). Owned tasks in project 3 come back through the OR in
     * getAllProjectScopeCriteria.
     */
    private Criteria getProjectRestrictionCriteria(SelectQuery sql,Long userid,String baseTableName) throws Exception{
    	Criteria projectCrit = null;
    	Long defaultRole = HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userid);
		ArrayList allProjectRoles = PermissionUtil.getInstance().getRolesWithPermission("ViewAllProjects");
		
		logger.log(Level.FINE,"sql--->"+sql+"defaultRole--->"+defaultRole+"allProjectRoles--->"+allProjectRoles);
		
		if(defaultRole != null && allProjectRoles != null && allProjectRoles.contains(defaultRole)){
			if(sql == null){
				return null;
			}else{
				DerivedColumn dc = new DerivedColumn("PROJECTID",sql);
				projectCrit = new Criteria(Column.getColumn(baseTableName,"PROJECTID"),dc,QueryConstants.NOT_IN);
			}		
		}
		
		if(projectCrit == null){
			SelectQueryImpl fullSQL = getFullControlProjectsSQL(userid, allProjectRoles);
			
			if(fullSQL != null){
				DerivedColumn dc3 = new DerivedColumn("PROJECTID",fullSQL);
				projectCrit = new Criteria(Column.getColumn(baseTableName,"PROJECTID"),dc3,QueryConstants.IN);
			}
		}
		
		return projectCrit;
    }
    
    /**
     * Merges the role ids that grant ViewAssociatedProjects with the ones passed in, adding them
     * into the list PermissionUtil returned.
     */
    private SelectQueryImpl getFullControlProjectsSQL(Long userid,ArrayList allProjectRoles) throws Exception{
    	ArrayList assocProjectRoles = PermissionUtil.getInstance().getRolesWithPermission("ViewAssociatedProjects");
		assocProjectRoles.addAll(allProjectRoles);
		return getUserProjectsWithRole(userid,assocProjectRoles);
    }
    
    /**
     * Role ids granting either associated-milestone or associated-task access. A role in both
     * lists repeats, which does not change an IN match.
     */
    private SelectQueryImpl getRestrictedProjectsSQL(Long userid) throws Exception{
    	
		ArrayList assocMileStoneRoles = PermissionUtil.getInstance().getRolesWithPermission("ViewAssociatedMilestones");
		ArrayList assocTasksRoles = PermissionUtil.getInstance().getRolesWithPermission("ViewAssociatedTasks");
		assocMileStoneRoles.addAll(assocTasksRoles);
		
		return getUserProjectsWithRole(userid,assocMileStoneRoles);
    }
    
    /**
     * A null return, for no user or no roles, tells callers to skip the sub-select. Otherwise it
     * narrows the user's membership sub-select to the given role ids.
     */
    private SelectQueryImpl getUserProjectsWithRole(Long userid,ArrayList assocRoles) throws Exception{   	
    	if(userid == null || assocRoles==null || assocRoles.isEmpty()){
    		return null;
    	}
    	
    	SelectQueryImpl sql = getUserAssocProjects(userid);
		
		Criteria crit = sql.getCriteria();
		crit = crit.and(new Criteria(Column.getColumn("ProjectMembers","PROJECTROLEID"),assocRoles.toArray(),QueryConstants.IN));
		sql.setCriteria(crit);
		return sql;
    }
    
    /**
     * Selects PROJECTID of every membership row for the user, without filtering on ISACTIVE.
     */
    private SelectQueryImpl getUserAssocProjects(Long userid) throws Exception{
    	SelectQueryImpl sql = new SelectQueryImpl(new Table("ProjectMembers"));
		sql.addSelectColumn(Column.getColumn("ProjectMembers","PROJECTID"));
		
		Criteria crit = new Criteria(Column.getColumn("ProjectMembers","USERID"),userid,QueryConstants.EQUAL);
		sql.setCriteria(crit);	
		return sql;
    }
    
    /**
     * Selects milestones owned by the user inside the projects produced by the derived column.
     */
    private SelectQueryImpl getAssocMileStoneSQL(Long userid,DerivedColumn dc) throws Exception{
    	SelectQueryImpl sql = new SelectQueryImpl(new Table("MileStoneDetails"));
		sql.addSelectColumn(Column.getColumn("MileStoneDetails","MILESTONEID"));
	
		Criteria crit = new Criteria(Column.getColumn("MileStoneDetails","OWNERID"),userid,QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("MileStoneDetails","PROJECTID"),dc,QueryConstants.IN));
		
		sql.setCriteria(crit);
		
		return sql;
    }
    
    /**
     * OWNERID is tested on the left-joined TaskDetails. A task with no TaskDetails row has a null
     * owner, so it fails the equality.
     */
    private SelectQueryImpl getAssocProjectTasksSQL(Long userid,DerivedColumn dc) throws Exception{
    	SelectQueryImpl sql = new SelectQueryImpl(new Table("TaskToProjects"));	
		sql.addJoin(new Join("TaskToProjects","TaskDetails",new String[]{"TASKID"},new String[]{"TASKID"},Join.LEFT_JOIN));
		sql.addSelectColumn(Column.getColumn("TaskToProjects", "TASKID"));
		
		Criteria crit = new Criteria(Column.getColumn("TaskDetails","OWNERID"),userid,QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("TaskToProjects","PROJECTID"),dc,QueryConstants.IN));
		
		sql.setCriteria(crit);
		
		return sql;
    }
    
    /**
     * projectList must be non-empty. For an empty or null list, the map is empty, the casts yield
     * null, and the addAll fails. The associated-projects list is extended in place with the
     * all-projects list before it is stored on the request.
     */
    public void setProjectsPermissionList(ArrayList projectList,SDRequestWrapper req) throws Exception{

		HashMap map = setProjectsPermissionList(projectList);
		ArrayList viewProjectsList = (ArrayList) map.get("ViewAssociatedProjects");
		viewProjectsList.addAll((ArrayList)map.get("ViewAllProjects"));
		ArrayList viewMileStoneList = (ArrayList) map.get("ViewAssociatedMilestones");
		logger.log(Level.FINE,"viewProjectsList---->"+viewProjectsList+"viewMileStoneList---->"+viewMileStoneList+"projectList--->"+projectList);

		req.setAttribute("Projects_PermittedTo_ViewProjects",viewProjectsList);
		req.setAttribute("Projects_PermittedTo_ViewMilestones",viewMileStoneList);
		req.setAttribute("ProjectsList",projectList); 
    }
        
    /**
     * Groups the given projects under the three permissions that drive the project list view.
     */
    public HashMap setProjectsPermissionList(ArrayList projectList) throws Exception{
    	logger.log(Level.FINE,"setProjectsPermissionList---->"+projectList);
    	ArrayList roleList = new ArrayList();
    	roleList.add("ViewAssociatedMilestones");
    	roleList.add("ViewAssociatedProjects");
    	roleList.add("ViewAllProjects");
    	
    	HashMap map = this.getRoleToProjectsList(projectList, roleList);
	return map;
    }
    
    /**
     * For each permission name, lists the projects whose effective role grants it. The effective
     * role is the user's membership role, or, for a project with no membership role, the default
     * role only if it grants ViewAllProjects. Example: a default role with ViewAllProjects,
     * project 10 with a null role, and project 11 with a role granting only ViewAssociatedProjects
     * give ViewAllProjects → [10] and ViewAssociatedProjects → [11]. Empty or null inputs return
     * an empty map.
     */
    public HashMap getRoleToProjectsList(ArrayList projectList,ArrayList roleList) throws Exception{
	HashMap returnMap = new HashMap();

	if(projectList != null && projectList.size() > 0 && roleList != null && roleList.size() > 0){
		for(int i=0;i< roleList.size();i++){
			returnMap.put(roleList.get(i), new ArrayList());
		}

		HashMap permissionToRoleMap = new HashMap();
		for(int i=0;i< roleList.size();i++){
			permissionToRoleMap.put(roleList.get(i), PermissionUtil.getInstance().getRolesWithPermission((String)roleList.get(i)));
		}

		Long userid = ServiceDeskUtil.getInstance().getUserId();
		Long defaultRole = HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userid);
		ArrayList allProjectRoles = PermissionUtil.getInstance().getRolesWithPermission("ViewAllProjects");
		
		// Only a default role that grants ViewAllProjects may stand in for a missing membership
		// role.
		if(!allProjectRoles.contains(defaultRole))
			defaultRole=null;

		HashMap map = PermissionUtil.getInstance().getUser_ProjectToRoleMap(userid,projectList);
		
		logger.log(Level.FINE,"map---->"+map+"projectList---->"+projectList);
	
		// Only projects present as keys in the map from getUser_ProjectToRoleMap are placed in any
		// list.
		Iterator itr = map.keySet().iterator();
		while(itr.hasNext()){
			Long projectid = (Long)itr.next();
			Long roleid = (Long)map.get(projectid);

			if(roleid == null){
				roleid = defaultRole;
			}
		
			for (int i=0;i< roleList.size();i++){
				ArrayList roleProjects = (ArrayList)returnMap.get(roleList.get(i));

				if(((ArrayList)permissionToRoleMap.get(roleList.get(i))).contains(roleid)){
					roleProjects.add(projectid);
				}
			}
		}
		return returnMap;
    	}else{
    		return returnMap;
    	}
    	
    }
    
    /**
     * Role lookup is delegated to PermissionUtil.getUserProjectRole.
     */
    private Long getRoleAppliedForProject(Long userId,Long projectId) throws Exception{
    	return PermissionUtil.getInstance().getUserProjectRole(userId, projectId);
    }
    
    private Long getRoleAppliedForProject(Long projectId) throws Exception{
		Long userid = ServiceDeskUtil.getInstance().getUserId();
		return getRoleAppliedForProject(userid,projectId);
    }
    
    /**
     * Members whose project role grants ViewProject, minus inactive members, converted to the user
     * map by CommonUtil.
     */
    public Map getProjectUserList(Long projectID) throws Exception{
		ArrayList roleList = PermissionUtil.getInstance().getRolesWithPermission("ViewProject");
		ArrayList usersList = PermissionUtil.getInstance().getProjectMembers(projectID,roleList);
		
		if(usersList != null){
			usersList.removeAll(getInActiveProjectMembers(projectID));
		}		
		return CommonUtil.getInstance().getUsertMap(usersList);
    }
    
    /**
     * Offers only the current user, and only when AddProject is allowed. The project id is null
     * here, so the result depends on what getUserProjectRole returns for no project. Otherwise a
     * null list is passed to getUsertMap.
     */
    public Map getLoggedInUser() throws Exception{
		ArrayList usersList = null;
	
		if(isUserPermittedTo("AddProject",null,null,null)){
			usersList = new ArrayList();
			usersList.add(ServiceDeskUtil.getInstance().getUserId());
		}
		return CommonUtil.getInstance().getUsertMap(usersList);
    }
    
    /**
     * Finds the project in this order: the parent entity id, then the parent project of the entity
     * id, then the projectid value of the first input map. That value must be a Long, or the cast
     * fails.
     */
    public Map getMileStoneUserList(SDPAPIForm apiForm) throws Exception{
		Long projectID = null;

		if(apiForm.getParentEntityID() != null){
			projectID = apiForm.getParentEntityID();
		}else if(apiForm.getEntityID() != null){
			projectID = MileStoneUtil.getInstance().getParentProjectID(apiForm.getEntityID());
		}
		
		if(projectID == null && apiForm.getEntityInputMap(0) != null){
			projectID = (Long)apiForm.getEntityInputMap(0).get("projectid");
		}
		
		return getMileStoneUserList(projectID);
	}
    
    public Map getMileStoneUserList(Long projectID) throws Exception{
		ArrayList roleList = PermissionUtil.getInstance().getRolesWithPermission("ViewMileStone");
		ArrayList usersList = null;
		// ViewAssociatedMilestones is passed as the action. The ownership step leaves it
		// unchanged, so only the role decides whether the user may pick just themselves as owner.
		if(isUserPermittedTo("ViewAssociatedMilestones",projectID,null,null)){
			usersList = new ArrayList();
			usersList.add(ServiceDeskUtil.getInstance().getUserId());
		}else{
			usersList = PermissionUtil.getInstance().getProjectMembers(projectID,roleList);
		}
	
		if(usersList != null){
			usersList.removeAll(getInActiveProjectMembers(projectID));
		}
	
		return CommonUtil.getInstance().getUsertMap(usersList);
    }
    
    /**
     * Returns the USERIDs of inactive members of the project, cached per project id. An empty
     * result is cached too, so later calls skip the query. Callers only read it through removeAll
     * and do not modify the cached list.
     */
    private ArrayList getInActiveProjectMembers(Long projectid) throws Exception{
    	ArrayList projectid_InActiveList = (ArrayList)SDCacheUtil.getFromLRUCache("PROJECTID_INACTIVELIST_MAP", projectid);
    	
    	if(projectid_InActiveList == null){
    		ArrayList tableNames = new ArrayList();
			tableNames.add("ProjectMembers");
			projectid_InActiveList = new ArrayList();
			
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ProjectMembers"));
			sql.addSelectColumn(Column.getColumn("ProjectMembers", "MEMBERID"));
			sql.addSelectColumn(Column.getColumn("ProjectMembers", "USERID"));
			
			Criteria crit = new Criteria(Column.getColumn("ProjectMembers","PROJECTID"),projectid,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("ProjectMembers","ISACTIVE"),false,QueryConstants.EQUAL));
			sql.setCriteria(crit);
			
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			Iterator itr = dob.getRows("ProjectMembers");
			while(itr.hasNext()){
				Row row = (Row)itr.next();
				projectid_InActiveList.add((Long)row.get("USERID"));
			}
			
			SDCacheUtil.addToLRUCache("PROJECTID_INACTIVELIST_MAP", projectid, projectid_InActiveList,tableNames);
    	}
    	
    	return projectid_InActiveList;
    }
    
    /**
     * Range(0,1) fetches at most one membership row, which is enough to answer yes or no. Both
     * true and false are cached per user.
     */
    public Boolean isUserHaveProjectAssociation(Long userid) throws Exception{
    	Object returnTo = SDCacheUtil.getFromLRUCache("USER_ASSOCIATED_TO_PROJECTS", userid);
		if(returnTo == null){
			ArrayList tableNames = new ArrayList();
			tableNames.add("ProjectMembers");
			
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ProjectMembers"));
			sql.addSelectColumn(Column.getColumn("ProjectMembers", "MEMBERID"));
			sql.addSelectColumn(Column.getColumn("ProjectMembers", "PROJECTID"));
			
			Criteria crit = new Criteria(Column.getColumn("ProjectMembers","USERID"),userid,QueryConstants.EQUAL);
			sql.setCriteria(crit);
			sql.setRange(new Range(0,1));
			
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			
			// An absent ProjectMembers table or an empty row iterator both mean the user has no
			// membership.
			if(dob.containsTable("ProjectMembers")){
				Iterator itr = dob.getRows("ProjectMembers");
				if(itr.hasNext()){
					returnTo = true;
				}else{
					returnTo = false;
				}
			}else{
				returnTo = false;
			}
			
			SDCacheUtil.addToLRUCache("USER_ASSOCIATED_TO_PROJECTS", userid, returnTo,tableNames);
		}
		
		return (Boolean)returnTo;
    }
    
    /**
     * A user with a default project role needs only the Projects module enabled. A user without
     * one must also have at least one membership row. A user with neither gets false whatever the
     * module state.
     */
    public Boolean isUserAllowedToViewProjectsTab() throws Exception{
    	boolean isProjectsEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("Projects");
    	Long userid = ServiceDeskUtil.getInstance().getUserId();
    	Long defaultRole = HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userid);
        if(defaultRole == null){
	    	if(!isUserHaveProjectAssociation(userid))
	    		return false;
        }
        return isProjectsEnabled;
    }
    
    /**
     * Same rule as the no-argument version, but for the given user instead of the logged-in one.
     */
    public Boolean isUserAllowedToViewProjectsTab(Long userid) throws Exception{
    	boolean isProjectsEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("Projects");
    	Long defaultRole = HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userid);
        if(defaultRole == null){
	    	if(!isUserHaveProjectAssociation(userid))
	    		return false;
        }
        return isProjectsEnabled;
    }
    
	/**
	 * Requires the Projects module to be enabled and the current user to be an SD admin.
	 */
	public boolean isAllowedToViewProjectConfigurations() throws Exception {
		boolean isProjectsEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("Projects");
		return isProjectsEnabled && HdServiceDeskUtil.getInstance().isSDAdmin();
	}
	public void checkAdminConfigPermission () throws Exception {

    // Tests only the SDAdmin role, unlike checkTemplateAdminPermission, which also requires the
    // Projects module.
    if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
        throw messageUtil.constructSDException("sdp.template.permission.denied");
    }
}
   public void checkTemplateAdminPermission () throws Exception {
   // Throws the same permission-denied key whenever isAllowedToViewProjectConfigurations returns
   // false.
   if(!isAllowedToViewProjectConfigurations()){
       throw messageUtil.constructSDException("sdp.template.permission.denied");
   } 
   }
}
