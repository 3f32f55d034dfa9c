/*
 * Decides which service-desk tasks the logged-in user may see, add, edit or delete, and keeps a
 * task's group and technician consistent with its site or project. Permission checks branch on the
 * task's module: project and milestone tasks go to project permissions, while request, problem and
 * change tasks depend on access to the parent record and on whether the user owns the task or is
 * in its queue. List views get query criteria built from roles, queues, sites and global
 * configuration. Static fields are filled by getInstance, and the change-module check reads one of
 * them, so getInstance must run before those checks.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.form.TaskTemplateForm;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.tasks.TaskAssocentityUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskScopeUtils {

    /**
     * Shared by the static and instance methods to log access decisions and failed lookups.
     */
    private static Logger logger = Logger.getLogger(TaskScopeUtils.class.getName());
    /**
     * Lazily created singleton; it may be a subclass registered under TASK_SCOPE_UTIL rather than
     * this class.
     */
    private static TaskScopeUtils taskScopeUtils = null;
    /**
     * Set only in getInstance; instance methods use it to build exceptions and status messages, so
     * they expect getInstance to have run first.
     */
    private static MessageUtil messageUtil = null;
    /**
     * Set only in getInstance and read by getChangeModuleAccess; until then the change permission
     * lookup raises an exception, which that method catches and turns into a denial.
     */
    private static AccessTheChange cmAcc = null;

    /**
     * Synchronized so that concurrent first calls create and register only one instance. The
     * registry lookup comes first and lets a configured subclass replace the default. The two
     * helper singletons are fetched only on the first call, together with the instance.
     */
    public static synchronized TaskScopeUtils getInstance() throws Exception {
        if (taskScopeUtils == null) {
            ServiceDeskUtil.getInstance();
            taskScopeUtils = (TaskScopeUtils) ServiceDeskUtil.getUtilClassInstance("TASK_SCOPE_UTIL", null);
            if (taskScopeUtils == null) {
                taskScopeUtils = new TaskScopeUtils();
            }
            messageUtil = MessageUtil.getInstance();
            cmAcc = AccessTheChange.getInstance();
        }
        return taskScopeUtils;
    }

    /**
     * Returns null, meaning no restriction, when scoping is disabled or the user holds none of
     * ViewScopedReq, ViewQueueReq and ViewAssociatedSiteData. The roles are checked in that
     * order, and only the first one found widens the owner criterion.
     */
    public Criteria getScopeCriteriaForUser() throws Exception {
        Credential cred = AuthUtil.getUserCredential();
        List roles = cred.getRoles();
        Criteria scopeCriteria = null;
        Boolean scopingEnabled = checkIfTaskScopingEnabled();
        if ((roles.contains("ViewScopedReq") || roles.contains("ViewQueueReq") || roles.contains("ViewAssociatedSiteData")) && scopingEnabled) {
            // The owner criterion is the base for every scoped role. The queue and site branches
            // below widen it with OR and never narrow it.
            scopeCriteria = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), cred.getUserId(), QueryConstants.EQUAL);
            if (roles.contains("ViewScopedReq")) {
                return scopeCriteria;
            } else if (roles.contains("ViewQueueReq")) {
                // For ViewQueueReq the queues come from the auto-assign utility. An empty queue
                // list keeps the owner-only criterion and avoids an IN over an empty array.
                Vector queueList = TechAutoAssignUtil.getInstance().getQueueForTech(ServiceDeskUtil.getInstance().getUserId());
                if (!queueList.isEmpty()) {
                    Criteria queueCriteria = new Criteria(Column.getColumn("TaskDetails", "GROUPID"), queueList.toArray(), QueryConstants.IN);
                    scopeCriteria = queueCriteria.or(scopeCriteria);
                }
            } else if (roles.contains("ViewAssociatedSiteData")) {
                Criteria siteCriteria = HdSelectQueryUtil.getInstance().getSiteCriteria(cred.getUserId(), "TaskDetails", "SITEID");
                // Site scoping matches tasks whose SITEID falls in the user's associated sites, or
                // tasks the user owns.
                scopeCriteria = scopeCriteria.or(siteCriteria);
            }
        }
        return scopeCriteria;
    }

    /**
     * Returns null when the change module is licensed, so callers must check for null before
     * combining. When it is not licensed, the criterion hides every task whose MODULE is change.
     */
    public Criteria getTaskCriteriaForChangeModule() throws Exception {
        Criteria changeLicenseCrit = null;
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            changeLicenseCrit = new Criteria(Column.getColumn("TaskDetails", "MODULE"), "change", QueryConstants.NOT_EQUAL);
        }
        return changeLicenseCrit;

    }

    public static boolean userAllowedToViewEntity(String module, Long entityId) throws Exception {
        return userAllowedToViewEntity(module, entityId, false);
    }

    /**
     * Denies at once on a null module, a null id or an id below 1. Modules listed in moduleToRole
     * must also pass their view role before the per-module check runs. A module that matches no
     * branch keeps the default false. When applyClosedRequestScope is set and the request is
     * Closed, the EditClosedRequest role decides the result, replacing the earlier answer in
     * either direction.
     */
    public static boolean userAllowedToViewEntity(String module, Long entityId, boolean applyClosedRequestScope) throws Exception {
        boolean hasAccess = false;
        if (entityId == null || module == null || entityId < 1) {
            return hasAccess;
        }
        HashMap moduleToRole = new HashMap();
        moduleToRole.put("request", "ViewRequests");
        moduleToRole.put("problem", "ViewProblems");
        moduleToRole.put("PurchaseRequest", "ViewPR");

        if (moduleToRole.get(module) != null && !ServiceDeskUtil.getInstance().isUserContainsRole((String) moduleToRole.get(module))) {
            return hasAccess;
        }
        if ("request".equalsIgnoreCase(module)) {
            // Requesters are denied here unless an MSP license is active and they hold
            // SDAccountManager.
            if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && (!(ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")))) {
                return hasAccess;
            }
            DataObject requestDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(entityId);
            // An empty personality DataObject means no such request exists, so access is denied
            // without checking permissions.
            if (requestDO.isEmpty()) {
                return hasAccess;
            }
            hasAccess = WorkOrderUtil.getInstance().checkUserAccessPersmission(entityId, requestDO);

            if (applyClosedRequestScope) {
                // Assumes the request DataObject carries a WorkOrderStates row; a missing status
                // leaves the earlier access result in place.
                Row workorderStates = requestDO.getRow("WorkOrderStates");
                if (workorderStates.get("STATUSID") != null && HdServiceDeskUtil.getInstance().getStatusID("Closed").equals((Long) workorderStates.get("STATUSID"))) {
                    hasAccess = ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest");
                }
            }
        } else if ("problem".equalsIgnoreCase(module)) {
            // Problem visibility is decided only by the site restriction, after the ViewProblems
            // role gate above.
            hasAccess = ProblemAndChangeUtil.getInstance().checkSiteRestriction("Problem", entityId);
        } else if ("change".equalsIgnoreCase(module)) {
            hasAccess = getChangeModuleAccess(entityId, "view");
        } else if ("PurchaseRequest".equalsIgnoreCase(module)) {
            hasAccess = ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR");
        } else if ("chat".equalsIgnoreCase(module)) {
            hasAccess = ChatUtil.getInstance().isUserPermittedToViewAttachment(entityId, ServiceDeskUtil.getInstance().getUserId());
        }
        logger.log(Level.INFO, "User access permission to module : " + "{0}, id : {1} is {2}", new Object[]{module, entityId, hasAccess});
        return hasAccess;
    }

    /**
     * Checks that the parent record exists before checking permissions, so an unknown id fails
     * with a "not exists" exception instead of a plain denial. Unknown modules also throw, from
     * isParentEntityExists. The call goes through getInstance, so a registered subclass can
     * override the two-argument check.
     */
    public Boolean isAllowedToAddTask(TaskDetailsForm taskForm) throws Exception {
        Long taskEntityID = taskForm.getAssocentity();
        if (!isParentEntityExists(taskForm.getModule(), taskEntityID)) {
            List paramList = new ArrayList();
            paramList.add(taskForm.getModule());
            paramList.add(taskEntityID);
            throw messageUtil.constructSDException("sdp.api.task.assocentity.id.notexists", paramList);
        }
        return getInstance().isAllowedToAddTask(taskForm.getModule(), taskEntityID);
    }

    /**
     * Allows by default, so a module that matches no branch is permitted. Milestone tasks are
     * checked against the milestone's parent project and owner. Request, problem and change tasks
     * need view access and then non-delete edit access to the parent. General tasks are denied
     * only to requesters.
     */
    public Boolean isAllowedToAddTask(String assocEntity, Long assocEntityId) throws Exception {
        Boolean hasAccess = true;
        if ("project".equalsIgnoreCase(assocEntity)) {
            hasAccess = ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProjectTask", assocEntityId, null, null);
        } else if ("milestone".equalsIgnoreCase(assocEntity)) {
            MileStoneForm form = MileStoneUtil.getInstance().getMileStoneDetails(assocEntityId);
            hasAccess = ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProjectTask", form.getProjectid(), form.getOwnerid(), null);
        } else if ("request".equalsIgnoreCase(assocEntity) || "problem".equalsIgnoreCase(assocEntity) || "change".equalsIgnoreCase(assocEntity)) {
            hasAccess = userAllowedToViewEntity(assocEntity, assocEntityId);
            if (hasAccess) {
                hasAccess = userAllowedToEditEntity(assocEntity, assocEntityId, false);
            }
        } else if (("general".equals(assocEntity)) && (("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())))) {
            hasAccess = false;
        }
        return hasAccess;
    }

    /**
     * Each entry holds the parent table, its id column, and the column returned as the task's
     * scope. Project and milestone give PROJECTID, and the other modules give SITEID. For example,
     * milestone 12 is looked up in MileStoneDetails by MILESTONEID 12, and its PROJECTID is
     * returned.
     */
    private Map getTaskParentEntityTableDetails() throws Exception {
        Map taskEntityDetailsMap = new HashMap();
        taskEntityDetailsMap.put("project", new String[]{"ProjectDetails", "PROJECTID", "PROJECTID"});
        taskEntityDetailsMap.put("milestone", new String[]{"MileStoneDetails", "MILESTONEID", "PROJECTID"});
        taskEntityDetailsMap.put("request", new String[]{"WorkOrder", "WORKORDERID", "SITEID"});
        taskEntityDetailsMap.put("problem", new String[]{"Problem", "PROBLEMID", "SITEID"});
        taskEntityDetailsMap.put("change", new String[]{"ChangeDetails", "CHANGEID", "SITEID"});
        return taskEntityDetailsMap;
    }

    /**
     * General tasks have no parent, so they pass without a query. A module missing from the table
     * map throws, so this check never just returns false for a bad module.
     */
    public boolean isParentEntityExists(String assocentity, Long assocentityID) throws Exception {
        if ("general".equals(assocentity)) {
            return true;
        }
        Map taskEntityDetailsMap = getTaskParentEntityTableDetails();
        if (!taskEntityDetailsMap.containsKey(assocentity)) {
            List paramsList = new ArrayList();
            paramsList.add(assocentity);
            throw messageUtil.constructSDException("sdp.api.task.assocentity.notexists", paramsList);
        }
        String[] taskEntityDetails = (String[]) taskEntityDetailsMap.get(assocentity);
        Criteria crit = new Criteria(Column.getColumn(taskEntityDetails[0], taskEntityDetails[1]), assocentityID, QueryConstants.EQUAL);
        DataObject dob = DataAccessUtil.getInstance().get(taskEntityDetails[0], crit);
        // The result contains the table only when the id lookup returned at least one row.
        return dob.containsTable(taskEntityDetails[0]);
    }

    /**
     * Unlike isParentEntityExists, an unknown module returns null here instead of throwing. A
     * known module with no matching row throws the same "id not exists" exception used by
     * isAllowedToAddTask.
     */
    public Long getTaskParentEntitySite(String module, Long assocentityID) throws Exception {
        Map taskEntityDetailsMap = getTaskParentEntityTableDetails();
        String[] entityTableDetails = (String[]) taskEntityDetailsMap.get(module);
        if (entityTableDetails == null) {
            return null;
        }
        Criteria crit = new Criteria(Column.getColumn(entityTableDetails[0], entityTableDetails[1]), assocentityID, QueryConstants.EQUAL);
        DataObject dob = DataAccessUtil.getInstance().get(entityTableDetails[0], crit);
        if (dob.containsTable(entityTableDetails[0])) {
            return (Long) dob.getFirstValue(entityTableDetails[0], entityTableDetails[2]);
        }
        List paramsList = new LinkedList();
        paramsList.add(module);
        paramsList.add(assocentityID);
        throw messageUtil.constructSDException("sdp.api.task.assocentity.id.notexists", paramsList);
    }

    public Boolean isAllowedToEditTask(String assocEntity, Long assocEntityId, Long groupID, Long ownerID, Long projectID) throws Exception {
        return isAllowedToEditTask(assocEntity, assocEntityId, null, groupID, ownerID, projectID);
    }

    /**
     * General tasks are always editable here. Project and milestone tasks use EditProjectTask, and
     * the milestone case also passes the milestone owner. Request, problem and change tasks fall
     * back to the owner and queue check. Any other module keeps the default true.
     */
    public Boolean isAllowedToEditTask(String assocEntity, Long assocEntityId, Long assocEntityOwner, Long groupID, Long ownerID, Long projectid) throws Exception {
        Boolean hasAccess = true;
        if ("general".equals(assocEntity)) {
            return true;
        } else if ("project".equals(assocEntity)) {
            return ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProjectTask", projectid, null, ownerID);
        } else if ("milestone".equals(assocEntity)) {
            return ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProjectTask", projectid, assocEntityOwner, ownerID);
        }
        if ("request".equalsIgnoreCase(assocEntity) || "problem".equalsIgnoreCase(assocEntity)|| "change".equalsIgnoreCase(assocEntity)) {
            hasAccess = isAllowedToEditTask(assocEntity, assocEntityId, ownerID, groupID);
        }
        if (!hasAccess) {
            return false;
        }
        return hasAccess;
    }

    /**
     * Grants access when the user may edit the parent entity, when the user is the task owner, or
     * when the user holds ViewQueueReq and belongs to the task's group, checked in that order. The
     * owner and group arrive as Object and are compared with equals and contains. Callers
     * therefore pass Long ids rather than display strings, which getNonEditableTaskList converts
     * before calling.
     */
    public Boolean isAllowedToEditTask(String assocEntity, Long assocEntityId, Object ownerID, Object groupID) throws Exception {
        Boolean hasAccess = userAllowedToEditEntity(assocEntity, assocEntityId, false);
        Long loggedInUser = HdServiceDeskUtil.getInstance().getUserId();
        if (!hasAccess) {
            hasAccess = loggedInUser.equals(ownerID);
            if (!hasAccess) {
                // The group list is fetched only when the cheaper entity and owner checks have
                // both failed.
                ArrayList groupList = ServiceDeskUtil.getInstance().getGroupsForTechnician(loggedInUser);
                if (groupList.contains(groupID) && ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq")) {
                    hasAccess = true;
                }
            }
        }
        return hasAccess;
    }

    /**
     * For request, problem and change tasks, the user must first reach the task through parent
     * view access, task ownership or membership in the task's queue. Even then the delete-specific
     * edit right decides the result. For example, a task owner who lacks DeletingRequestTasks gets
     * false.
     */
    public Boolean isAllowedToDeleteTask(String assocEntity, Long assocEntityId, Long associatedEntityOwner, Long groupID, Long ownerID, Long projectid) throws Exception {
        Boolean hasAccess = true;
        if ("general".equals(assocEntity)) {
            if (ServiceDeskUtil.getInstance().getUserType().equalsIgnoreCase("requester")) {
                return false;
            }
            return true;
        } else if ("project".equals(assocEntity)) {
            return ProjectPermissionUtil.getInstance().isUserPermittedTo("DeleteProjectTask", projectid, null, ownerID);
        } else if ("milestone".equals(assocEntity)) {
            return ProjectPermissionUtil.getInstance().isUserPermittedTo("DeleteProjectTask", projectid, associatedEntityOwner, ownerID);
        }
        if ("request".equalsIgnoreCase(assocEntity) || "problem".equalsIgnoreCase(assocEntity)|| "change".equalsIgnoreCase(assocEntity)) {
            hasAccess = userAllowedToViewEntity(assocEntity,assocEntityId);
            if (!hasAccess) {
                Long loggedInUser = HdServiceDeskUtil.getInstance().getUserId();
                if (ownerID != null) {
                    hasAccess = loggedInUser.equals(ownerID);
                }
                if (!hasAccess && groupID != null) {
                    // Queue membership is tested against the technicians of the task's own group,
                    // not against the user's own group list.
                    hasAccess = (HdServiceDeskUtil.getInstance().getQueueTechnicians(groupID.toString())).containsKey(loggedInUser);
                }
            }
            if (!hasAccess) {
                return false;
            }
            hasAccess = userAllowedToEditEntity(assocEntity, assocEntityId, true);
        }
        return hasAccess;
    }

    public Boolean userAllowedToEditEntity(String assocEntity, Long assocEntityId, Boolean isDelete) throws Exception {
        return userAllowedToEditEntity(assocEntity, assocEntityId, isDelete, false);
    }

    /**
     * Starts from false, so a module that matches no branch cannot be edited. For problems the
     * ModifyProblems role decides. For requests, attachments need ModifyRequests, and task edits
     * need AddingRequestTasks, or DeletingRequestTasks when isDelete is set. The string checks
     * here are exact, except for chat.
     */
    public Boolean userAllowedToEditEntity(String assocEntity, Long assocEntityId, Boolean isDelete, boolean isAttachment) throws Exception {
        Boolean hasAccess = false;
        HashMap moduleToRole = new HashMap();
        moduleToRole.put("problem", "ModifyProblems");
        if (moduleToRole.get(assocEntity) != null) {
             hasAccess = ServiceDeskUtil.getInstance().isUserContainsRole((String) moduleToRole.get(assocEntity));
        }
        if ("request".equals(assocEntity)) {
            if (isAttachment) {
                return ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests");
            }
            String editRole = "AddingRequestTasks";
            if (isDelete) {
                editRole = "DeletingRequestTasks";
            }
            hasAccess = ServiceDeskUtil.getInstance().isUserContainsRole(editRole);
        }
        if ("change".equals(assocEntity)) {
            hasAccess = getChangeModuleAccess(assocEntityId, "edit");
        }
        if ("PurchaseRequest".equals(assocEntity)) {
            hasAccess = ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR");
        }
        if ("chat".equalsIgnoreCase(assocEntity)) {
            hasAccess = ChatUtil.getInstance().isUserPermittedToAddAttachment(assocEntityId, ServiceDeskUtil.getInstance().getUserId());
        }
        return hasAccess;
    }

    /**
     * Returns false when the change module is not licensed, and also when any lookup throws,
     * including before getInstance has set cmAcc. Permissions are read from the MAIN entry of the
     * change's UI permissions at the Implementation stage. Operations other than edit and view
     * stay false.
     */
    private static boolean getChangeModuleAccess(Long assocEntityId, String operation) {
        boolean allowed=false;
        Long userIdL=null;
        try {
            if (!HdServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
                logger.log(Level.SEVERE, "(getChangeModuleAccess) Exception on checking whether user is allowed to do the given operation on task of Change module. Change ID: "+assocEntityId +" User ID: "+userIdL+" Exception : License error -> change module is not enabled");
                return allowed;
            }

            userIdL = ServiceDeskUtil.getInstance().getUserId();
            HashMap<String,Hashtable> authVals=cmAcc.getUIPermissionsForChange(null, null, assocEntityId.toString(), cmAcc.getStageId("Implementation"), userIdL);
            Hashtable<String,Boolean> mainVals = authVals.get("MAIN");
            if(operation.equals("edit")){
                allowed = (boolean)mainVals.get("edit");
            }else if(operation.equals("view")){
                allowed = (boolean) mainVals.get("view");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "(getChangeModuleAccess) Exception on checking whether user is allowed to do the given operation on task of Change module. Change ID: "+assocEntityId +" User ID: "+userIdL+" Exception : "+e.getMessage(), e);
        }
        return allowed;
    }

    /**
     * Returns the given DataObject when the user may see the task. Otherwise it returns a fresh
     * one from ResourcesUtil.constructDataObject in its place. Project and milestone tasks use
     * ViewProjectTask, and milestone tasks also pass the milestone owner. Requesters lose request,
     * problem, general and unmoduled tasks outright. Other users see general tasks through the
     * scope criteria, and parent-linked tasks when assigned to them or when they may view the
     * parent.
     */
    public DataObject applyTaskDetailsScopeCriteria(DataObject taskDetailsObj) throws Exception {
        Row row = taskDetailsObj.getRow("TaskDetails");
        Long taskid = (Long) row.get("TASKID");
        Long ownerid = (Long) row.get("OWNERID");
        String module = (String) (row.get("MODULE"));
        if ("project".equals(module) || "milestone".equals(module)) {
            Long projectID = (Long) taskDetailsObj.getValue("TaskToProjects", "PROJECTID", (Criteria) null);
            Long milestoneID = (Long) taskDetailsObj.getValue("TaskToProjects", "MILESTONEID", (Criteria) null);
            Long assocEntityOwner = null;
            if ("milestone".equals(module)) {
                // Only milestone tasks need the milestone owner; for project tasks it stays null
                // in the permission call.
                Map assocentityDetails = TaskNotifyUtil.getInstance().getAssocEntityDetails(milestoneID, module);
                assocEntityOwner = (Long) assocentityDetails.get("Owner");
            }
            Boolean hasAccess = ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProjectTask", projectID, assocEntityOwner, ownerid);
            if (!hasAccess) {
                taskDetailsObj = ResourcesUtil.getInstance().constructDataObject();
            }
            return taskDetailsObj;
        } else if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && ("request".equals(module) || "problem".equals(module) || module==null || "general".equals(module))) {
            taskDetailsObj = ResourcesUtil.getInstance().constructDataObject();
            return taskDetailsObj;
        } else {
        boolean hasAccess = true;
            if (module == null || "general".equals(module)) {
                // A null scope criterion means scoping does not apply, so the task is returned
                // without testing its row.
                Criteria scopeCriteria = getScopeCriteriaForUser();
                if (scopeCriteria == null) {
                    return taskDetailsObj;
                } else {
                    // The task is kept only when its own row matches the owner, queue or site
                    // criterion.
                    Row taskRow = taskDetailsObj.getRow("TaskDetails", scopeCriteria);
                    if (taskRow != null) {
                        return taskDetailsObj;
                    } else {
                        hasAccess = false;
                    }
                }
            }
            if ("request".equals(module) || "problem".equals(module)|| "change".equals(module)) {
                String[] tableDetails = TaskAssocentityUtil.getInstance().getTaskToModuleTableDetails(module);
                Long entityid = null;
                // The parent id is read from the module's association table when present. If the
                // table is missing, the id stays null and userAllowedToViewEntity then denies.
                if (tableDetails != null && taskDetailsObj.containsTable(tableDetails[0])) {
                    entityid = (Long) taskDetailsObj.getRow(tableDetails[0]).get(tableDetails[1]);
                }
                Criteria crit = getTaskAssignedCriteria();
                // An owned or queued task stays visible even when the user cannot view the parent
                // record.
                boolean taskAssigned = taskDetailsObj.getRow("TaskDetails", crit) != null;
                if (!taskAssigned && !(userAllowedToViewEntity(module, entityid))) {
                    hasAccess = false;
                }
            }
        if(!hasAccess)
        {
        logger.log(Level.INFO, "User does not have permission to access task with id : {0}.", taskid);
        taskDetailsObj = ResourcesUtil.getInstance().constructDataObject();
        }
        return taskDetailsObj;
    }
  }

    /**
     * Matches tasks owned by the current user, and, for ViewQueueReq holders, also tasks whose
     * GROUPID is one of the user's technician groups.
     */
    protected Criteria getTaskAssignedCriteria() throws Exception {
        Credential cred = AuthUtil.getUserCredential();
        boolean applyQueueScoping = cred.getRoles().contains("ViewQueueReq");
        Criteria crit = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), cred.getUserId(), QueryConstants.EQUAL);
        if (applyQueueScoping) {
            ArrayList groupList = ServiceDeskUtil.getInstance().getGroupsForTechnician(cred.getUserId());
            Criteria queueCrit = new Criteria(Column.getColumn("TaskDetails", "GROUPID"), groupList.toArray(), QueryConstants.IN);
            crit = queueCrit.or(crit);
        }
        return crit;
    }

    /**
     * Returns null for any entity it does not handle. For request, problem and change, the list is
     * the parent's tasks, cut down to the user's assigned tasks when the parent itself cannot be
     * viewed. Project lists include the project's milestone tasks, limited by the project scope.
     * HomeAllTasks builds the cross-module home list from the user's roles.
     */
    public Criteria getTaskListCriteria(String entity, Long entityID, String scopeID) throws Exception {
        if ("request".equals(entity) || "problem".equals(entity)|| "change".equals(entity)) {
                Criteria moduleCrit = getTaskListModuleCriteria(entity, entityID);
                if(ServiceDeskUtil.getInstance().getUserType().equalsIgnoreCase("Requester") && ("request".equals(entity) || "problem".equals(entity))){
                Criteria moduleCriteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), entity, QueryConstants.NOT_EQUAL); 
                moduleCrit=moduleCrit.and(moduleCriteria);
                }
                return userAllowedToViewEntity(entity,entityID)?moduleCrit:moduleCrit.and(getTaskAssignedCriteria());
        } else if ("project".equals(entity)) {
            Criteria crit = ProjectPermissionUtil.getInstance().getProjectScopeCriteria("tasks", "TaskToProjects", entityID, null);
            return getTaskListModuleCriteria(entity, entityID).and(crit);
        } else if ("milestone".equals(entity)) {
            // A non-empty scopeID is taken as the project id, which saves a lookup of the
            // milestone's parent project.
            Long scopeId = (scopeID != null && !"".equals(scopeID)) ? new Long(scopeID) : MileStoneUtil.getInstance().getParentProjectID(entityID);
            Criteria crit = ProjectPermissionUtil.getInstance().getProjectScopeCriteria("tasks", "TaskToProjects", scopeId, entityID);
            return getTaskListModuleCriteria(entity, entityID).and(crit);
        } else if ("HomeAllTasks".equals(entity)) {
            Criteria taskCriteria = null;
            Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
            ArrayList moduleList = getModulesAllowedForUser();
            // Technicians get a criterion chosen by the first matching role, checked in this
            // order: MSP SDAdmin, ViewScopedReq, ViewQueueReq, ViewAssociatedSiteData. Other user
            // types see only tasks outside the general, request, change and problem modules.
            if (ServiceDeskUtil.getInstance().getUserType().equals("Technician")) {
                Criteria ownerCrit = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), loggedInUserId, QueryConstants.EQUAL);
                if (ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    // An MSP admin gets null here on purpose, so the unrestricted module-list
                    // branch below is used.
                    taskCriteria = null;
                } else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq")) {
                    taskCriteria = ownerCrit;
                } else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq")) {
                    ArrayList groupList = ServiceDeskUtil.getInstance().getGroupsForTechnician(loggedInUserId);
                    if (!groupList.isEmpty()) {
                        Criteria groupCrit = new Criteria(Column.getColumn("TaskDetails", "GROUPID"), groupList.toArray(), QueryConstants.IN);
                        taskCriteria = groupCrit.or(ownerCrit);
                    } else {
                        taskCriteria = ownerCrit;
                    }
                } else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedSiteData")) {
                    Criteria siteCrit = HdSelectQueryUtil.getInstance().getSiteCriteria(loggedInUserId, "TaskDetails", "SITEID");
                    Criteria moduleCrit = new Criteria(Column.getColumn("TaskDetails", "MODULE"), moduleList.toArray(), QueryConstants.IN);
                    // Site-scoped tasks are also limited to modules whose view role the user
                    // holds. General tasks are therefore visible only when owned.
                    siteCrit = moduleCrit.and(siteCrit);
                    taskCriteria = ownerCrit.or(siteCrit);
                }
                if (taskCriteria == null) {
                    // With no scoping role, the user sees every task in the modules they may view,
                    // plus general tasks, plus any task they own. The add changes only this local
                    // list.
                    moduleList.add("general");
                    taskCriteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), moduleList.toArray(), QueryConstants.IN);
                    taskCriteria = taskCriteria.or(ownerCrit);
                } else {
                    // Scoped technicians also see the tasks of requests they own or that sit in
                    // one of their queues. These are matched through a TASKID subquery over the
                    // request association, and the left joins keep requests that have no state or
                    // queue row.
                    if (moduleList.contains("request")) {
                        SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("WorkOrderToTaskDetails"));
                        subQuery.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "TASKID"));
                        subQuery.addJoin(new Join("WorkOrderToTaskDetails", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
                        subQuery.addJoin(new Join("WorkOrderToTaskDetails", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
                        Criteria reqOwnerCrit = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), loggedInUserId, QueryConstants.EQUAL);
                        if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq")) {
                            ArrayList groupList = ServiceDeskUtil.getInstance().getGroupsForTechnician(loggedInUserId);
                            if (!groupList.isEmpty()) {
                                Criteria reqGroupCrit = new Criteria(Column.getColumn("WorkOrder_Queue", "QUEUEID"), groupList.toArray(), QueryConstants.IN);
                                reqOwnerCrit = reqGroupCrit.or(reqOwnerCrit);
                            }
                        }
                        subQuery.setCriteria(reqOwnerCrit);
                        DerivedColumn requestCheck = new DerivedColumn("TASKID", subQuery);
                        taskCriteria = taskCriteria.or(new Criteria(Column.getColumn("TaskDetails", "TASKID"), requestCheck, QueryConstants.IN));
                    }
                }
            } else {
                taskCriteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), new String[]{"general", "request", "change", "problem"}, QueryConstants.NOT_IN);
            }
            // Project scope and the change-license filter apply to the final criterion in every
            // HomeAllTasks branch.
            taskCriteria = TaskSummaryUtils.getInstance().getProjectScopeCriteria(taskCriteria);
            Criteria changeLicenseCrit = getTaskCriteriaForChangeModule();
            taskCriteria = (changeLicenseCrit != null) ? taskCriteria.and(changeLicenseCrit) : taskCriteria;

            return taskCriteria;
        }
        return null;
    }

    /**
     * Builds the module match plus the parent id match. For example, ("request", 42) gives MODULE
     * = request and WorkOrderToTaskDetails.WORKORDERID = 42. For a project, both project and
     * milestone tasks match, and the id is checked against TaskToProjects.PROJECTID. A null id, or
     * an entity not in the map, leaves only the module match.
     */
    private Criteria getTaskListModuleCriteria(String entity, Long entityID) throws Exception {
        HashMap map = new HashMap();
        map.put("request", new String[]{"WorkOrderToTaskDetails", "WORKORDERID"});
        map.put("problem", new String[]{"ProblemToTaskDetails", "PROBLEMID"});
        map.put("change", new String[]{"ChangeToTaskDetails", "CHANGEID"});
        map.put("project", new String[]{"TaskToProjects", "PROJECTID"});
        map.put("milestone", new String[]{"TaskToProjects", "MILESTONEID"});

        Criteria moduleCriteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), entity, QueryConstants.EQUAL);
        if ("project".equals(entity)) {
            moduleCriteria = moduleCriteria.or(new Criteria(Column.getColumn("TaskDetails", "MODULE"), "milestone", QueryConstants.EQUAL));
        }
        if (entityID != null && map.get(entity) != null) {
            moduleCriteria = moduleCriteria.and(new Criteria(Column.getColumn(((String[]) map.get(entity))[0], ((String[]) map.get(entity))[1]), entityID, QueryConstants.EQUAL));
        }
        return moduleCriteria;
    }

    /**
     * Whether a requester sees the tasks of the request: the self-service portal shows tasks
     * (GlobalConfig RequesterFeatures/RequesterTask) and the requester may open the request.
     */
    public boolean canRequesterViewTasks(Long woId) throws Exception {
        // The null check short-circuits, so no configuration or permission lookup happens for a
        // missing request id.
        return woId != null && "true".equalsIgnoreCase(HdServiceDeskUtil.getInstance().showTask()) && WorkOrderUtil.getInstance().checkUserAccessPersmission(woId);
    }

    /*
     * Returns whether task scoping for technicians is enabled in the global configuration.
     * Defaults to true when no entry is found or the lookup fails.
     */
    public boolean checkIfTaskScopingEnabled() {
        boolean toReturn = true;
        try {
            DataObject dobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            // Both CATEGORY and PARAMETER must match for a row to count. When several rows match,
            // only the first one found is read.
            Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Task_List", QueryConstants.LIKE, false);
            Criteria crit2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Include_Technician_Scope", QueryConstants.LIKE, false);
            crit1 = crit1.and(crit2);
            Row row = dobj.getRow("GlobalConfig", crit1);
            if (row != null) {
                String value = (String) row.get("PARAMVALUE");
                if (value != null && "false".equalsIgnoreCase(value)) { //Value is only expected to be "true" or "false"; checking only for "false"
                    toReturn = false;
                }
            }
        } catch (Exception e) {
            // Any failure leaves the default true, so a configuration error keeps scoping switched
            // on rather than widening access.
            logger.log(Level.SEVERE, "Exception when fetching GlobalConfig entry for Task restriction for technicians", e);
        }
        return toReturn;
    }

    /**
     * Checks only project and milestone tasks and returns true for all other modules. On denial,
     * the message key and its severity are picked by joining createAssociate and the module. For
     * example, "associate" and "milestone" give "associatemilestone", which is shown as a warning,
     * while the create keys are shown as errors.
     */
    public Boolean userAllowedToAssociate(TaskDetailsForm updatedForm, String createAssociate) throws Exception {
        if ("milestone".equals(updatedForm.getModule()) || "project".equals(updatedForm.getModule())) {
            String action = "ViewMileStone";
            if ("project".equals(updatedForm.getModule())) {
                action = "ViewProject";
            }
            if (!ProjectPermissionUtil.getInstance().isUserPermittedTo(action, updatedForm.getProjectid(), updatedForm.getAssocEntityOwner(), null)) {
                HashMap statusKeys = new HashMap();
                statusKeys.put("createproject", new String[]{"sdp.task.createunderproject.notallowed", "error"});
                statusKeys.put("associateproject", new String[]{"sdp.task.associatetoproject.notallowed", "warning"});
                statusKeys.put("createmilestone", new String[]{"sdp.task.createundermilestone.notallowed", "error"});
                statusKeys.put("associatemilestone", new String[]{"sdp.task.associatetomilestone.notallowed", "warning"});
                // Only the create and associate prefixes have entries, so other createAssociate
                // values find no status array.
                String[] status = (String[]) statusKeys.get(createAssociate + updatedForm.getModule());
                String statusMessageKey = status[0];
                String statusMessageType = status[1];
                updatedForm.setStatusMSG(MessageUtil.getInstance().constructMSGForm(statusMessageType, statusMessageKey));
                return false;
            }
        }
        return true;
    }

    /**
     * Adds one info message that lists every cleared field in List.toString form, for example
     * "[group, owner]". An empty list adds nothing.
     */
    private void addGroupTechReAssignedWarning(SDPBaseForm taskForm, List reAssignedFields) throws Exception {
        if (reAssignedFields.size() > 0) { 
            List paramsList = new ArrayList();
            paramsList.add(reAssignedFields.toString());
            taskForm.appendStatusMSG(messageUtil.constructMSGForm("info", "sdp.api.task.grouptech.cannot.assign", paramsList));
        }
    }

    /**
     * Used for project, milestone and general tasks, which carry no group. A supplied group
     * produces a warning, and the group is always cleared. The owner, or the marked technician
     * when group-tech marking is on, is kept only if it appears in the module's task user list.
     * Otherwise it is cleared and reported.
     */
    private void checkTechCompatibility(TaskDetailsForm taskForm) throws Exception {
        List reAssignedFields = new ArrayList();
        if (taskForm.getGroupID() != null) {
            List paramsList = new ArrayList();
            paramsList.add(taskForm.getModule());
            taskForm.appendStatusMSG(messageUtil.constructMSGForm("warning", "sdp.api.task.warning.group.notapplicable", paramsList));
            
        }
        taskForm.setGroupID(null);
        if (taskForm.getOwnerID() != null || taskForm.getMarkedTechnicianID() != null) {
            Map hash = CommonUtil.getInstance().getTaskUserList(taskForm.getModule(), taskForm.getProjectid());
            // The marked branch and the owner branch are exclusive, so a marked form never has its
            // owner checked here.
            if (taskForm.getIsGroupTechMarked() && (hash == null || (hash != null && hash.get(taskForm.getMarkedTechnicianID()) == null))) {
                if (taskForm.getMarkedTechnicianID() != null) {
                    reAssignedFields.add("markedtechnician");
                }
                taskForm.setMarkedTechnicianID(null);
            } else if (hash == null || (hash != null && hash.get(taskForm.getOwnerID()) == null)) {
                if (taskForm.getOwnerID() != null) {
                    reAssignedFields.add("owner");
                }
                taskForm.setOwnerID(null);
            }
        }
        addGroupTechReAssignedWarning(taskForm, reAssignedFields);
    }

    /**
     * For parent-linked modules, a missing site is filled from the parent record before
     * validation. That lookup throws when the parent id does not exist.
     */
    public void checkGroupTechCombatibility(TaskDetailsForm form) throws Exception {
        if ("project".equals(form.getModule()) || "milestone".equals(form.getModule()) || "general".equals(form.getModule())) {
            checkTechCompatibility(form);
        } else {
            if (form.getSiteid() == null && form.getAssocentity() != null) {
                form.setSiteid(getTaskParentEntitySite(form.getModule(), form.getAssocentity()));
            }
            logger.log(Level.INFO, "Module-->" + form.getModule() + "Site--->" + form.getSiteid());
            checkGroupTechCombatibility(form, false);
        }
    }

    /**
     * Handles both task templates and task forms by casting on isTemplate. When the group-tech
     * flag is set, the marked group and technician are validated in place of the regular pair. The
     * values returned by getGroupTechForTask are written back, so invalid ids become null. Field
     * names in the warning differ by form type, for example "marked_group" for templates and
     * "markedgroup" for task forms.
     */
    public void checkGroupTechCombatibility(SDPBaseForm form, Boolean isTemplate) throws Exception {
        List reAssignedFields = new ArrayList();
        HashMap hash = new HashMap();

        String module = isTemplate ? ((TaskTemplateForm) form).getAssocEntity() : ((TaskDetailsForm) form).getModule();
        Long siteId = isTemplate ? ((TaskTemplateForm) form).getSiteID() : ((TaskDetailsForm) form).getSiteid();
        Long markedGroupId = isTemplate ? ((TaskTemplateForm) form).getMarkedGroupID() : ((TaskDetailsForm) form).getMarkedGroupID();
        Long markedTechnicianId = isTemplate ? ((TaskTemplateForm) form).getMarkedTechnicianID() : ((TaskDetailsForm) form).getMarkedTechnicianID();
        Long groupId = isTemplate ? ((TaskTemplateForm) form).getGroupid() : ((TaskDetailsForm) form).getGroupID();
        Long ownerId = isTemplate ? ((TaskTemplateForm) form).getOwnerid() : ((TaskDetailsForm) form).getOwnerID();
        Boolean isMarked = isTemplate ? ((TaskTemplateForm) form).getIsGroupTechMarked() : ((TaskDetailsForm) form).getIsGroupTechMarked();
        Long groupToCheck = isMarked ? markedGroupId : groupId;
        Long techToCheck = isMarked ? markedTechnicianId : ownerId;

        String reAssignedGroup = isMarked ? (isTemplate ? "marked_group" : "markedgroup") : "group";
        String reAssignedTech = isMarked ? (isTemplate ? "marked_owner" : "markedtechnician") : "owner";

        hash = getGroupTechForTask(module, siteId, groupToCheck, techToCheck);

        // A group counts as reassigned only when one was supplied and no valid group came back,
        // including a same-named queue that was not found.
        if ((groupToCheck != null) && (!hash.containsKey("GROUPID") || hash.get("GROUPID") == null)) {
            reAssignedFields.add(reAssignedGroup);
        }
        // An owner rejected by getGroupTechForTask has no OWNERID key at all, so it is caught by
        // the containsKey test and then written back as null.
        if (techToCheck != null) {
            if (!hash.containsKey("OWNERID") || hash.get("OWNERID") == null) {
                reAssignedFields.add(reAssignedTech);
            }
        }

        if (isMarked) {
            if (isTemplate) {
                ((TaskTemplateForm) form).setMarkedGroupID((Long) hash.get("GROUPID"));
            } else {
                ((TaskDetailsForm) form).setMarkedGroupID((Long) hash.get("GROUPID"));
            }
            if (isTemplate) {
                ((TaskTemplateForm) form).setMarkedTechnicianID((Long) hash.get("OWNERID"));
            } else {
                ((TaskDetailsForm) form).setMarkedTechnicianID((Long) hash.get("OWNERID"));
            }
        } else {
            if (isTemplate) {
                ((TaskTemplateForm) form).setGroupid((Long) hash.get("GROUPID"));
            } else {
                ((TaskDetailsForm) form).setGroupID((Long) hash.get("GROUPID"));
            }
            if (isTemplate) {
                ((TaskTemplateForm) form).setOwnerid((Long) hash.get("OWNERID"));
            } else {
                ((TaskDetailsForm) form).setOwnerID((Long) hash.get("OWNERID"));
            }
        }
        addGroupTechReAssignedWarning(form, reAssignedFields);
    }

    /**
     * Maps a group and owner onto the given site. A group is kept when the module is request-like
     * and the queue belongs to the site's queues. Otherwise a queue with the same name is looked
     * up in that site, which gives null when there is none. The owner is kept only if it is a
     * technician of the site, and then the group is dropped when the owner is not in it. For
     * example, group 5 named Network may map to queue 9 in the site, and owner 7 outside queue 9
     * leaves GROUPID null and OWNERID 7.
     */
    public HashMap getGroupTechForTask(String module, Long siteId, Long groupid, Long ownerid) throws Exception {
        HashMap taskDetails = new HashMap();
        Long groupidchange = null;
        if (groupid != null) {
            // The referred site replaces siteId only when a group is supplied, so a request with
            // no group checks the owner against the original siteId.
            siteId = AdminOperationalUtil.getInstance().getReferedSiteID(siteId, 4);
            if ((module != null && (module.equals("request") || module.equals("RequestTemplate") || module.equals("problem")|| module.equals("change"))) && QueueUtil.getInstance().getAllQueues(siteId).containsKey(groupid)) {
                taskDetails.put("GROUPID", groupid);
            } else {
                String groupName = getGroupName(groupid);
                taskDetails.put("GROUPID", getByQueueName(groupName, siteId));
            }
        } else {
            taskDetails.put("GROUPID", null);
        }

        if (ownerid != null) {
            // A site technician that fails this test gets no OWNERID entry at all, rather than a
            // null one.
            Boolean techAllowed = (HdServiceDeskUtil.getInstance().getSiteTechnicianAsTree(siteId, false)).containsKey(ownerid);
            if (techAllowed) {
                taskDetails.put("OWNERID", ownerid);
                if (taskDetails.get("GROUPID") != null && !(HdServiceDeskUtil.getInstance().getQueueTechnicians((taskDetails.get("GROUPID")).toString())).containsKey(ownerid)) {
                    taskDetails.put("GROUPID", null);
                }
            }
        } else {
            taskDetails.put("OWNERID", null);
        }
        return taskDetails;
    }

    /**
     * Returns null when the queue id has no definition row.
     */
    private String getGroupName(Long queueId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
        sql.setCriteria(new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueId, QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if (dob != null && dob.containsTable("QueueDefinition")) {
            return dob.getFirstValue("QueueDefinition", "QUEUENAME").toString();
        }
        return null;
    }

    /**
     * Matches the queue by name within one site. It returns null when the name is null or the site
     * has no queue of that name, and takes the first match when there are several.
     */
    private Long getByQueueName(String queueName, Long siteId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
        Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), queueName, QueryConstants.EQUAL));
        sql.setCriteria(crit);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if (dob != null && dob.containsTable("QueueDefinition")) {
            return (Long) dob.getFirstValue("QueueDefinition", "QUEUEID");
        }
        return null;
    }

    /**
     * Re-validates the group and owner of every task under one parent after the parent's site
     * changes. Each task's SITEID is set to the new site, and invalid ids are cleared. A site id
     * of 0 is treated as no site. Rows are changed in memory and saved with one update after the
     * loop. When no base query exists for the module, nothing is changed.
     */
    public void modifyGroupTechOnSiteChange(Long siteId, Long itemId, String module) throws Exception {
        if (siteId != null && siteId == 0) {
            siteId = null;
        }
        SelectQueryImpl sql = TaskAssocentityUtil.getInstance().getTaskModuleBaseSQL(itemId, module);
        logger.log(Level.FINE, "sql--->" + sql);
        if (sql != null) {
            sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
            sql.addSelectColumn(Column.getColumn("TaskDetails", "SITEID"));
            sql.addSelectColumn(Column.getColumn("TaskDetails", "GROUPID"));
            sql.addSelectColumn(Column.getColumn("TaskDetails", "OWNERID"));
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            Iterator itr = dob.getRows("TaskDetails");
            ArrayList groups = new ArrayList();
            ArrayList owners = new ArrayList();

            while (itr.hasNext()) {
                Row row = (Row) itr.next();

                // Each task is checked on its own stored group and owner, so tasks under the same
                // parent can end with different results.
                HashMap hM = getGroupTechForTask(module, siteId, (Long) row.get("GROUPID"), (Long) row.get("OWNERID"));

                row.set("SITEID", siteId);
                row.set("GROUPID", hM.get("GROUPID"));
                row.set("OWNERID", hM.get("OWNERID"));
                dob.updateRow(row);
            }
            logger.log(Level.FINE, "dob--->" + dob);
            ResourcesUtil.getInstance().update(dob);
        }
    }

    /**
     * Site visits are on by default. Only a Task/ISSITEVISIT entry whose value is "false", in any
     * case, turns them off. A missing GlobalConfig table or entry keeps them on.
     */
    public Boolean isTaskSiteVisitEnabled() throws Exception {
        DataObject globalConfigDOB = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria catagoryCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Task", QueryConstants.EQUAL);
        Criteria siteVisitCrit = catagoryCrit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ISSITEVISIT", QueryConstants.EQUAL));
        if (globalConfigDOB.containsTable("GlobalConfig")) {
            Row row = globalConfigDOB.getRow("GlobalConfig", siteVisitCrit);
            if (row != null) {
                String taskSiteVisit = row.get("PARAMVALUE").toString();
                if ("false".equalsIgnoreCase(taskSiteVisit)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns ids of tasks the user may not edit, and general tasks are never listed. Edit
     * permission for project and milestone tasks is cached per project, milestone owner and task
     * owner. Milestone owners are cached per milestone.
     */
    public ArrayList getNonEditableTaskList(TransformerContext transCtx) throws Exception {
        // Walks every row of the list model. Column positions are resolved by property name on
        // each access.
        CVTableModelImpl taskListModel = (CVTableModelImpl) transCtx.getDataModel();
        ArrayList nonEditableList = new ArrayList();
        int rowCount = taskListModel.getRowCount();
        Map project_EditAllowedMap = new HashMap();
        Map moduleIDColumnMap = new HashMap();
        moduleIDColumnMap.put("request", "WORKORDERID");
        moduleIDColumnMap.put("problem", "PROBLEMID");
        moduleIDColumnMap.put("change", "CHANGEID");
        Long milestoneOwnerID = null;
        Map milestoneOwnerMap = new HashMap();

        for (int i = 0; i < rowCount; i++) {
            String module = (String) taskListModel.getValueAt(i, (Integer) transCtx.getPropertyIndex("MODULE"));
            Long taskID = (Long) taskListModel.getValueAt(i, (Integer) transCtx.getPropertyIndex("TASKID"));
            Object ownerID = taskListModel.getValueAt(i, (Integer) transCtx.getPropertyIndex("OWNERID"));
            Object groupID = taskListModel.getValueAt(i, (Integer) transCtx.getPropertyIndex("GROUPID"));
            if ("project".equals(module) || "milestone".equals(module)) {
                Long projectID = (Long) taskListModel.getValueAt(i, (Integer) transCtx.getPropertyIndex("PROJECTID"));
                Long milestoneID = null;
                try {
                    // Some list views expose the milestone only as an _IDValue column. Asking for
                    // the missing MILESTONEID property throws, and the fallback read uses that
                    // column.
                    milestoneID = (Long) taskListModel.getValueAt(i, (Integer) transCtx.getPropertyIndex("MILESTONEID"));
                } catch (Exception e) {
                    milestoneID = (Long) taskListModel.getValueAt(i, (Integer) transCtx.getPropertyIndex("MILESTONEID_IDValue"));
                }
                if (milestoneID != null && !milestoneOwnerMap.containsKey(milestoneID)) {
                    milestoneOwnerMap.put(milestoneID, MileStoneUtil.getInstance().getMileStoneDetails(milestoneID).getOwnerid());
                }
                // A project task with no milestone looks up the null key and gets a null owner, so
                // nothing carries over from an earlier row.
                milestoneOwnerID = (Long) milestoneOwnerMap.get(milestoneID);
                if (ownerID instanceof String) {
                    ownerID = taskListModel.getValueAt(i, (Integer) transCtx.getPropertyIndex("OWNERID_IDValue"));
                }
                // The key joins the project, milestone owner and task owner, for example "7:15:22"
                // or "7:null:22". Rows sharing all three reuse a single EditProjectTask check.
                String editKey = projectID + ":" + milestoneOwnerID + ":" + ownerID;
                if (project_EditAllowedMap.get(editKey) == null) {
                    project_EditAllowedMap.put(editKey, ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProjectTask", projectID, milestoneOwnerID, (Long) ownerID));
                }
                if (!((Boolean) project_EditAllowedMap.get(editKey))) {
                    nonEditableList.add(taskID);
                }
            } else if (!"general".equals(module)) {
                // Modules other than request, problem and change have no entity column in the map.
                String entityIDColumn = (String) moduleIDColumnMap.get(module);
                // String owner and group cells are display values, so the ids are read from the _IDValue columns.
                if (ownerID instanceof String) {
                    ownerID = taskListModel.getValueAt(i, (Integer) transCtx.getPropertyIndex("OWNERID_IDValue"));
                }
                if (groupID instanceof String) {
                    groupID = taskListModel.getValueAt(i, (Integer) transCtx.getPropertyIndex("GROUPID_IDValue"));
                }
                Long assocentityID = (Long) taskListModel.getValueAt(i, (Integer) transCtx.getPropertyIndex(entityIDColumn));
                // Uses the owner and group check, so a row is editable when the user may edit the
                // parent, owns the task, or is in the task's queue with ViewQueueReq.
                Boolean hasAccess = isAllowedToEditTask(module, assocentityID, ownerID, groupID);
                if (!hasAccess) {
                    nonEditableList.add(taskID);
                }
            }
        }
        return nonEditableList;
    }

    /**
     * Excludes every task linked to a WorkOrder whose ISPARENT is false, using nested TASKID and
     * WORKORDERID subqueries. Tasks with no request link are kept. With a null input, the
     * exclusion alone is returned.
     */
    public Criteria addRequestTrashCriteria(Criteria existingCrit) throws Exception {
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
        subQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        subQuery.setCriteria(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), false, QueryConstants.EQUAL));
        DerivedColumn workorderIDsColumn = new DerivedColumn("WORKORDERID", subQuery);
        Criteria reqTrashCrit = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), workorderIDsColumn, QueryConstants.IN);
        SelectQuery taskNotInTrashCrit = new SelectQueryImpl(Table.getTable("WorkOrderToTaskDetails"));
        taskNotInTrashCrit.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "TASKID"));
        taskNotInTrashCrit.setCriteria(reqTrashCrit);
        Criteria trashCriteria = new Criteria(Column.getColumn("TaskDetails", "TASKID"), new DerivedColumn("TASKID", taskNotInTrashCrit), QueryConstants.NOT_IN);
        if (existingCrit != null) {
            return existingCrit.and(trashCriteria);
        }
        return trashCriteria;
    }

    /**
     * Starts from the module and scope of the task form, or from general with no scope when there
     * is none. A numeric associatedEntityID together with a module in the input overrides both,
     * and the scope then becomes the parent's SITEID or PROJECTID. A non-numeric id makes the Long
     * conversion throw. isGroup selects the group values, and otherwise the technician list for
     * the module and scope.
     */
    public Map getTaskGroupTechAllowedValues(SDPAPIForm apiForm, boolean isGroup) throws Exception {
        String module = "general";
        Long scopeID = null;
        if (apiForm.getEntityForm() != null) {
            TaskDetailsForm taskForm = (TaskDetailsForm) apiForm.getEntityForm();
            module = taskForm.getModule();
            scopeID = taskForm.getScopeid();
        }
        Long assocentityID = null;
        Map inputMap = apiForm.getEntityInputMap(0);
        if (inputMap.get("associatedEntityID") != null) {
            assocentityID = new Long((String) inputMap.get("associatedEntityID"));
        }
        if (assocentityID != null && inputMap.get("module") != null) {
            module = (String) inputMap.get("module");
            scopeID = getTaskParentEntitySite(module, assocentityID);
        }
        return (isGroup) ? getTaskGroupAllowedValues(module, scopeID) : CommonUtil.getInstance().getTaskUserList(module, scopeID);
    }

    /**
     * Returns an empty map for modules without groups. Otherwise it reads the first object of the
     * QueueOfSites array and looks up the scope id as a string key. For example, scope 3 uses the
     * key "3", and every queue entry under it is copied into the result. A site with no entry
     * gives an empty map.
     */
    public Map getTaskGroupAllowedValues(String module, Long scopeID) throws Exception {
        if ("general".equals(module) || "project".equals(module) || "milestone".equals(module)) {
            return new HashMap();
        }
        JSONObject siteToGroupModel = new JSONObject(ServiceDeskUtil.getInstance().getQueuesForSitesAsJSONString());
        JSONObject siteToGroupJson = (JSONObject) ((JSONArray) siteToGroupModel.get("QueueOfSites")).get(0);
        if (siteToGroupJson.has(scopeID + "")) {
            JSONObject returnJson = (JSONObject) siteToGroupJson.get(scopeID + "");
            Map returnMap = new HashMap();
            Iterator iter = returnJson.keys();
            while (iter.hasNext()) {
                String id = (String) iter.next();
                returnMap.put(id, returnJson.get(id));
            }
            return returnMap;
        } else {
            return new HashMap();
        }
    }

    /**
     * Lists the modules among request, problem and change whose view role the user holds. The list
     * follows HashMap key order, so callers must not rely on its order.
     */
    public ArrayList getModulesAllowedForUser() throws Exception {
        ArrayList modulesList = new ArrayList();
        HashMap moduleToRole = new HashMap();
        moduleToRole.put("request", "ViewRequests");
        moduleToRole.put("problem", "ViewProblems");
        moduleToRole.put("change", "ViewChanges");
        Iterator iter = moduleToRole.keySet().iterator();
        while (iter.hasNext()) {
            String module = (String) iter.next();
            if (ServiceDeskUtil.getInstance().isUserContainsRole((String) moduleToRole.get(module))) {
                modulesList.add(module);
            }
        }
        return modulesList;
    }
    
    /**
     * Only change is handled; any other module gets an empty table. The stage name is turned into
     * a stage id, and the MAIN permissions for that stage and the current user are returned. When
     * the lookup fails, edit, add and approve are set to false and the failure is logged.
     */
    public Hashtable<String,Boolean> getUserScopeForEntity(String module, String stage, String id) throws Exception {
        Hashtable<String,Boolean> permVals=new Hashtable<>();
        if("change".equalsIgnoreCase(module)){
            Long stageID = AccessTheChange.getInstance().getStageId(stage);
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            try {
                permVals = AccessTheChange.getInstance().getUIPermissionsForChange(null, null, id, stageID, userId).get("MAIN");
            } catch (Exception e) {
                permVals.put("edit", false);
                permVals.put("add", false);
                permVals.put("approve", false);
                logger.log(Level.INFO,"UnAuthorised Access :"+e.getMessage());
            }
        }
        return permVals;
    }
}
