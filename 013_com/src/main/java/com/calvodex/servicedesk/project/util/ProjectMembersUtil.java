/*
 * Manages the members of a project: adding users with a role, changing a member's role or active
 * flag, removing members, and viewing one member. commmonExecute picks a handler from the
 * submitaction parameter. Every add path ends in addMemberToDB, which resolves each user's role,
 * caps the project at 200 member rows, writes the rows in one call, then records history and fires
 * MemberAdded triggers. Removal groups member ids by project, keeps still-referenced users as
 * inactive rows, deletes the rest, and clears their ownership of Open tasks and milestones. A
 * thread-local flag, set only by addProjectMember, marks adds made while a project is being
 * created and relaxes several checks for them.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.form.ProjectMembersForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The public handlers catch their own exceptions and pass them, with the request, to
 * messageUtil.handleServiceDeskException. Callers therefore learn the outcome through request
 * attributes and appended message forms rather than through a thrown exception.
 */
public class ProjectMembersUtil {

    private static Logger logger = Logger.getLogger(ProjectMembersUtil.class.getName());
    /**
     * Both this instance and messageUtil are created by the first getInstance call. Instance
     * methods read messageUtil directly, so getInstance must have run before any of them is used.
     */
    private static ProjectMembersUtil projectMembersUtil = null;
    private static MessageUtil messageUtil = null;
    /**
     * Per-thread marker for adds made during project creation. addProjectMember sets it around one
     * call and its finally block removes it, so a later request served by the same pooled thread
     * does not see a stale value.
     */
    private static final ThreadLocal<Boolean> ADDING_WITH_PROJECT = new ThreadLocal<Boolean>();

    /**
     * An unset value is null, which this treats as false.
     */
    private static boolean isAddingWithProject() {
        return Boolean.TRUE.equals(ADDING_WITH_PROJECT.get());
    }

    /**
     * Synchronized so that two threads cannot both see null and each build their own instance;
     * messageUtil is filled in within the same guarded block.
     */
    public static synchronized ProjectMembersUtil getInstance() throws Exception {
        if (projectMembersUtil == null) {
            projectMembersUtil = new ProjectMembersUtil();
            messageUtil = MessageUtil.getInstance();
        }
        return projectMembersUtil;
    }

    /**
     * Dispatches on the submitaction parameter, and a missing or unknown value does nothing. Each
     * branch goes through getInstance, so the singleton and messageUtil exist even when this
     * object was reached without it.
     */
    public void commmonExecute(SDRequestWrapper request) throws Exception {
        String submit = request.getParameter("submitaction");
        try {
            if ("AddNew".equals(submit)) {
                getInstance().addProjectMembers(request);
            } else if ("AddMemberByApi".equals(submit)) {
                getInstance().addProjectMembersByApi(request);
            } else if ("UpdateMember".equals(submit)) {
                getInstance().updateProjectMember(request);
            } else if ("UpdateMemberByApi".equals(submit)) {
                getInstance().updateProjectMemberByApi(request);
            } else if ("DeleteMember".equals(submit)) {
                getInstance().deleteProjectMember(request);
            } else if ("DeleteMemberViaApi".equals(submit)) {
                getInstance().deleteProjectMemberViaApi(request);
            } else if ("viewMember".equals(submit)) {
                getInstance().viewProjectMember(request);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occuered While update project member" + e);
            e.printStackTrace();
            messageUtil.handleServiceDeskException(request, e);
        }
    }

    /**
     * Maps request parameter names to form property names. loadEntityhtmlTOJForm uses it to copy
     * roleid, userid, projectid, memberid and isactive from the request into a ProjectMembersForm,
     * and LinkedHashMap keeps that copy in insertion order.
     */
    public Map getProjectMembershtmlTOJForm() throws Exception {
        Map htmlTOJForm = new LinkedHashMap();
        htmlTOJForm.put("roleid", "Roleid");
        htmlTOJForm.put("userid", "Userid");
        htmlTOJForm.put("projectid", "Projectid");
        htmlTOJForm.put("memberid", "Memberid");
        htmlTOJForm.put("isactive", "Isactive");
        return htmlTOJForm;
    }

    /**
     * Maps ProjectMembers columns to form properties. The same table serves loadFormToDO,
     * updateFormToDO and updateDOTOForm. uvhPKColumn names MEMBERID as the key column, and
     * uvhFKList is given as an empty array.
     */
    public Hashtable getProjectMembersDBTOJForm() throws Exception {
        Hashtable dbToJForm = new Hashtable();
        dbToJForm.put("ProjectMembers:PROJECTROLEID", "Roleid");
        dbToJForm.put("ProjectMembers:USERID", "Userid");
        dbToJForm.put("ProjectMembers:PROJECTID", "Projectid");
        dbToJForm.put("ProjectMembers:MEMBERID", "Memberid");
        dbToJForm.put("ProjectMembers:ISACTIVE", "Isactive");
        dbToJForm.put("uvhFKList", new String[]{});
        dbToJForm.put("uvhPKColumn", "ProjectMembers:MEMBERID");
        return dbToJForm;
    }

    /**
     * Selects every ProjectMembers column with no criteria, so callers must set their own criteria
     * before running it.
     */
    private SelectQueryImpl getProjectMembersSelectQuery() throws Exception {
        SelectQueryImpl projectmembersDetailsQuery = new SelectQueryImpl(Table.getTable("ProjectMembers"));
        projectmembersDetailsQuery.addSelectColumn(Column.getColumn("ProjectMembers", "*"));
        return projectmembersDetailsQuery;
    }

    /**
     * Adds one user to a project while that project is being created. It builds a request from a
     * map and puts the user under checkbox, which is the key addProjectMembers reads.
     */
    public void addProjectMember(Long userID, Long projectID) throws Exception {
        Map project_MemberMap = new HashMap();
        project_MemberMap.put("projectid", projectID);
        project_MemberMap.put("checkbox", userID);
        project_MemberMap.put("isAddProject", "true");
        // The flag must be set before the call and cleared in finally, because addMemberToDB and
        // checkLoggedInUserRole read it deep in the call chain. While it is set, the EditProject
        // check, the self-role error and the MemberAdded triggers are all skipped.
        ADDING_WITH_PROJECT.set(Boolean.TRUE);
        try {
            addProjectMembers(new SDRequestWrapper(project_MemberMap));
        } finally {
            ADDING_WITH_PROJECT.remove();
        }
    }

    /**
     * Form path: user ids come from the checkbox values, and each one goes through addMemberToDB
     * with the request's roleid, if any.
     */
    public void addProjectMembers(SDRequestWrapper request) throws Exception {
        try {
            Object[] userIds = request.getParameterValues("checkbox");
            addMemberToDB(request, userIds);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occuered While adding project members");
            e.printStackTrace();
            messageUtil.handleServiceDeskException(request, e);
        }
    }

    /**
     * API path. If any given user is already a member, the whole request is rejected and nobody is
     * added. Otherwise all users are added and the written rows are exposed as the
     * ProjectMembersForm request attribute.
     */
    public void addProjectMembersByApi(SDRequestWrapper request) throws Exception {
        try {
            Object[] userIds = request.getParameterValues("userid");
            Long projectID = new Long(request.getParameter("projectid"));
            ArrayList associatedUsers = getAssociatedProjectUsers(projectID);
            ArrayList duplicateUsers = new ArrayList();
            // Collects every supplied id found among the project's current user ids, so the single
            // exception can name all duplicates at once instead of stopping at the first.
            if (!associatedUsers.isEmpty()) {
                for (int i = 0; i < userIds.length; i++) {
                    if (associatedUsers.contains(userIds[i])) {
                        duplicateUsers.add(userIds[i]);
                    }
                }
            }
            if (!duplicateUsers.isEmpty()) {
                throw messageUtil.constructSDException("sdp.api.project.memberalreadyexists", duplicateUsers);
            }
            DataObject dob = addMemberToDB(request, userIds);
            ProjectMembersForm membersForm = new ProjectMembersForm();
            // Copies the stored rows back into a form through the column map, so the API response
            // carries the values as saved.
            SDFormUtil.getInstance().updateDOTOForm(dob, membersForm, getProjectMembersDBTOJForm());
            request.setAttribute("ProjectMembersForm", membersForm);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occuered While adding project members");
            e.printStackTrace();
            messageUtil.handleServiceDeskException(request, e);
        }
    }

    /**
     * Returns the USERID of every ProjectMembers row for the project. No ISACTIVE criteria is set,
     * so inactive members count as already associated.
     */
    private ArrayList getAssociatedProjectUsers(Long projectID) throws Exception {
        ArrayList members = new ArrayList();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ProjectMembers"));
        sql.addSelectColumn(Column.getColumn("ProjectMembers", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), projectID, QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        Iterator iter = dob.getRows("ProjectMembers");
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            members.add((Long) row.get("USERID"));
        }

        List tableNames = new ArrayList();
        tableNames.add("ProjectMembers");
        return members;
    }

    /**
     * Shared add routine. It chooses the role source, the project id and how many ids to take,
     * then checks permission. Next it fills one DataObject with a row per accepted user and stores
     * them in a single add. History and triggers follow, one per added user. Errors are caught
     * here and handed to handleServiceDeskException, and the DataObject is returned whether or not
     * an error occurred.
     */
    private DataObject addMemberToDB(SDRequestWrapper request, Object[] userIds) throws Exception {
        DataObject dob = ResourcesUtil.getInstance().constructDataObject();
        try {
            HashMap user_role_Map = null;
            Long projectID = null;
            // With no usable roleid (missing, empty, or the literal text null), each user's
            // default project role is looked up. The ids are parsed as Long for that lookup, so a
            // non-numeric id fails at this point.
            if(request.getParameter("roleid") == null
                || "null".equals(request.getParameter("roleid"))
                || "".equals(request.getParameter("roleid")) ) {
                ArrayList userList = new ArrayList();
                for (Object userID : userIds) {
                    userList.add(new Long(userID.toString()));
                }
                user_role_Map = HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userList);
            } 
            // A ProjectForm attribute carrying a template id means the members come from a
            // template. The template's user-to-role map replaces any default-role map, and the
            // logged-in user is removed from it. The project id is then read from the form instead
            // of the request.
            ProjectForm projectForm = (ProjectForm) request.getAttribute("ProjectForm");
            if (projectForm != null && projectForm.getProjectTemplateID() != null) {
                user_role_Map = getUserRolesFromTemplate(projectForm.getProjectTemplateID());
                user_role_Map.remove(ServiceDeskUtil.getInstance().getUserId());
                projectID = new Long(projectForm.getProjectid().longValue());
            } else {
                projectID = new Long(request.getParameter("projectid"));
            }
            // Template adds take every id. All other adds are limited by
            // getAllowedLengthForMembers against the 200-row cap.
            int allowedLength = projectForm != null && projectForm.getProjectTemplateID() != null ? userIds.length : getAllowedLengthForMembers(userIds.length, request);
            // Checked after the cap is worked out but before any row is built. It is skipped while
            // the project-creation flag is set.
            if (!isAddingWithProject() && !ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject", projectID, null, null)) {
                throw messageUtil.constructSDException("sdp.common.operation.autherror");
            }
            ArrayList<ProjectMembersForm> addedUsers = new ArrayList<>();
            // Only the first allowedLength ids are visited; ids past the cap are dropped, and the
            // only trace is the warning message. An id equal to the logged-in user's id is
            // skipped.
            for (int i = 0; i < allowedLength; i++) {
                if (!userIds[i].equals(ServiceDeskUtil.getInstance().getUserId())) {
                    ProjectMembersForm form = new ProjectMembersForm();
                    // Each user gets a fresh form loaded from the request parameters, so the
                    // request's roleid and projectid apply to every user. The userid is then
                    // overwritten with this user's id.
                    SDFormUtil.getInstance().loadEntityhtmlTOJForm(form, request, getProjectMembershtmlTOJForm());
                    form.setUserid(userIds[i]);
                    addProjectMembersToDO(dob, form, user_role_Map, addedUsers, request);
                }
            }
            // A single write for all collected rows. History and triggers run only after it
            // returns, and only for users that made it into addedUsers.
            dob = ResourcesUtil.getInstance().add(dob);
            // Fetches the project once through the API and reuses it as the context for every
            // MemberAdded trigger in the loop.
            JSONObject projectJSON = (JSONObject) SDPAPIUtil.invokeGetAPI("project", projectID, null, null, true, true, false, null).er.getData();
            for (ProjectMembersForm memberform : addedUsers) {
                HistoryUtil.getInstance().createEntityHistory(null, memberform, "projectMember", "ADD", memberform.getProjectid());
                if (!isAddingWithProject()) {
                    CustomTriggerUtil.getInstance().invokeCustomTrigger("project", "MemberAdded", null, projectJSON, "project_member", memberform.getTransformedJSON());
                }
            }
            // The success message appears only if at least one user passed the self and role
            // checks.
            if (addedUsers.size() > 0) {
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.project.addmembers.successmessage"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occuered While adding project members");
            e.printStackTrace();
            messageUtil.handleServiceDeskException(request, e);
        }
        return dob;
    }

    /**
     * Returns how many of the requested users fit under 200 rows per project. The count includes
     * inactive rows. Example: 190 existing plus 15 requested makes 205, so temp is 10, only 10 are
     * allowed, and a warning is added. With 190 and 10 the total is exactly 200, so all 10 pass.
     * With 200 or more already, temp is zero or negative and the add loop runs no times.
     */
    private int getAllowedLengthForMembers(int allowedLength, SDRequestWrapper request) throws Exception {
        Long prevCount = null;
        ProjectForm projectForm = (ProjectForm) request.getAttribute("ProjectForm");
        if (projectForm != null && projectForm.getProjectTemplateID() != null) {
            prevCount = getProjectMembersCount(new Long(projectForm.getProjectid().longValue()));
        } else {
            prevCount = getProjectMembersCount(new Long(request.getParameter("projectid")));
        }
        int newCount = prevCount.intValue() + allowedLength;
        if (newCount > 200) {
            int temp = 200 - prevCount.intValue();
            if (temp < allowedLength) {
                allowedLength = temp;
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("warning", "sdp.project.addmembers.maxmessage"));
            }
        }
        return allowedLength;
    }

    /**
     * Returns true for any user other than the logged-in one. For the logged-in user it returns
     * false, with an error message, when the chosen role is not among the roles holding
     * EditProject. Such a row is then neither added nor updated. While the project-creation flag
     * is set, this check returns true.
     */
    private Boolean checkLoggedInUserRole(ProjectMembersForm form, SDRequestWrapper request) throws Exception {
        if (!(HdServiceDeskUtil.getInstance().getUserId().toString()).equals(form.getUserid().toString())) {
            return true;
        }
        ArrayList editProjectRolesList = PermissionUtil.getInstance().getRolesWithPermission("EditProject");
        if (!editProjectRolesList.contains(form.getRoleid())) {
            if (!isAddingWithProject()) {
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.project.member.loggeduser.cannotassignrole"));
                return false;
            }
        }
        return true;
    }

    /**
     * Role precedence: first the role on the form (from the request), then the role map (template
     * or defaults), then the Team Member role. Only members passing checkLoggedInUserRole are
     * loaded into the DataObject and collected in addedUsers for the later history and triggers.
     */
    private void addProjectMembersToDO(DataObject dob, ProjectMembersForm form, HashMap user_role_Map, ArrayList<ProjectMembersForm> addedUsers, SDRequestWrapper request) throws Exception {
        Long role_id = form.getRoleid();
        if (role_id == null && user_role_Map != null) {
            role_id = (Long) user_role_Map.get(form.getUserid());
        }
        if (role_id == null) {
            role_id = ProjectConfigUtil.getInstance().getProjectRoleID("Team Member");
        }
        form.setRoleid(role_id);
        ProjectForm projectForm = (ProjectForm) request.getAttribute("ProjectForm");
        // Template adds set the project id from the ProjectForm, the same id addMemberToDB used
        // for its permission check.
        if (projectForm != null && projectForm.getProjectTemplateID() != null) {
            form.setProjectid(projectForm.getProjectid());
        }
        if (checkLoggedInUserRole(form, request)) {
            SDFormUtil.getInstance().loadFormToDO(form, getProjectMembersDBTOJForm(), dob);
            addedUsers.add(form);
        }
    }

    /**
     * Form path for edits. Both refusals and errors reach the caller only as message forms.
     */
    public void updateProjectMember(SDRequestWrapper request) throws Exception {
        try {
            updateMember(request);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occuered While update project member" + e);
            e.printStackTrace();
            messageUtil.handleServiceDeskException(request, e);
        }
    }

    /**
     * API path. updateMember returns null for every refusal that only appends a message, and that
     * null is turned into an exception so the API reports failure. The owner-role message key is
     * used for each such refusal.
     */
    public void updateProjectMemberByApi(SDRequestWrapper request) throws Exception {
        try {
            DataObject dob = updateMember(request);
            if (dob != null) {
                ProjectMembersForm form = new ProjectMembersForm();
                SDFormUtil.getInstance().updateDOTOForm(dob, form, getProjectMembersDBTOJForm());
                request.setAttribute("ProjectMembersForm", form);
            } else {
                throw messageUtil.constructSDException("sdp.project.member.owner.cannotassignrole");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occuered While update project member" + e);
            e.printStackTrace();
            messageUtil.handleServiceDeskException(request, e);
        }
    }

    /**
     * Loads the stored member by memberid. It then requires the user to still be a portal user and
     * the caller to hold EditProject on the project, and overlays the request values. Returns null
     * after appending an error for a refused change; otherwise returns the saved DataObject.
     */
    private DataObject updateMember(SDRequestWrapper request) throws Exception {
        ProjectMembersForm form = getProjectMemberDetails(Long.parseLong(request.getParameter("memberid")), null);
        Long projectID = form.getProjectid();
        if (!MDHUsers.getInstance().isPortalUser(form.getUserid())) {
            throw messageUtil.constructSDException("sdp.project.member.inactive.deleteduser");
        }
        if (!ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject", projectID, null, null)) {
            throw messageUtil.constructSDException("sdp.common.operation.autherror");
        }
        // The clone keeps the stored values before the request overwrites the form. Those values
        // serve both the active-flag comparison and the history entry.
        ProjectMembersForm prevForm = (ProjectMembersForm) form.clone();
        SDFormUtil.getInstance().loadEntityhtmlTOJForm(form, request, getProjectMembershtmlTOJForm());
        // Project and user are restored from the stored copy. The request can therefore change the
        // role and the active flag, but not move the membership to another project or user.
        form.setProjectid(prevForm.getProjectid());
        form.setUserid(prevForm.getUserid());
        // The logged-in user may not switch their own membership from active to inactive. Other
        // changes to their own row go on to the role check below.
        if (SDPAPIUtil.getLoggedInUser().equals(form.getUserid())) {
            if (prevForm.getIsactive() && !form.getIsactive()) {
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.project.member.loggedinuser.cannotinactivate"));
                return null;
            }
        }
        // Owner rules: the project owner must keep a role that has ViewProject, and any owner of a
        // milestone in the project must keep a role that has ViewMileStone. Example: giving the
        // project owner a role outside the ViewProject list returns null with an error, and
        // nothing is saved.
        Long projectOwner = ProjectUtil.getInstance().getProjectOwner(form.getProjectid());
        ArrayList<Long> milestoneOwners = ProjectUtil.getInstance().getAssocMilestoneOwners(form.getProjectid());

        ArrayList viewProjectRolesList = PermissionUtil.getInstance().getRolesWithPermission("ViewProject");
        ArrayList viewMileRolesList = PermissionUtil.getInstance().getRolesWithPermission("ViewMileStone");

        if (!checkLoggedInUserRole(form, request)) {
            return null;
        }
        if (projectOwner != null && projectOwner.equals(form.getUserid()) && !viewProjectRolesList.contains(form.getRoleid())) {
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.project.member.owner.cannotassignrole"));
            return null;
        }
        if (milestoneOwners != null && milestoneOwners.contains(form.getUserid()) && !viewMileRolesList.contains(form.getRoleid())) {
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.milestone.member.owner.cannotassignrole"));
            return null;
        }
        // Reached only after every check has passed, so a refused change writes nothing.
        DataObject dob = updateProjectMemberTODO(form, prevForm);
        messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.project.updatemember.successmessage"));
        return dob;
    }

    /**
     * Reloads the row by MEMBERID, applies the form through the column map and saves it.
     * prevForm's userid is cleared before the history call, the same step updateMembersToInactive
     * takes before its UPDATE history. Callers get prevForm back altered.
     */
    public DataObject updateProjectMemberTODO(ProjectMembersForm form, ProjectMembersForm prevForm) throws Exception {
        SelectQueryImpl sql = getProjectMembersSelectQuery();
        sql.setCriteria(new Criteria(Column.getColumn("ProjectMembers", "MEMBERID"), form.getMemberid(), QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        dob = SDFormUtil.getInstance().updateFormToDO(dob, form, getProjectMembersDBTOJForm());
        dob = ResourcesUtil.getInstance().update(dob);
        prevForm.setUserid(null);
        HistoryUtil.getInstance().createEntityHistory(prevForm, form, "projectMember", "UPDATE", form.getProjectid());
        return dob;
    }

    /**
     * Form path for removal. The checkbox values are MEMBERID values, grouped by project. Each
     * project is handled on its own: one where the caller lacks EditProject, or where the caller
     * is among the chosen members, gets an error message naming it. The remaining projects are
     * still processed.
     */
    public void deleteProjectMember(SDRequestWrapper request) throws Exception {
        try {
            Object[] members = request.getParameterValues("checkbox");
            boolean removed = false;
            Map<Long, ArrayList<Long>> projectUsersMap = getProjectUsersMap(members);
            Iterator it = projectUsersMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                Long projectId = (Long) pair.getKey();
                ArrayList<Long> projectUsersList = (ArrayList<Long>) pair.getValue();
                if (ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject", projectId, null, null)) {
                    if (!projectUsersList.contains(ServiceDeskUtil.getInstance().getUserId())) {
                        removeMember(projectUsersList.toArray(), projectId);
                        it.remove();
                        removed = true;
                    } else {
                        ArrayList params = new ArrayList();
                        params.add(projectId);
                        messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.api.projects.permission.notallowed", params));
                    }
                } else {
                    ArrayList params = new ArrayList();
                    params.add(projectId);
                    messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.api.projects.permission.notallowed", params));
                }
            }
            // The success message is added only if at least one project actually had members
            // removed.
            if (removed) {
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.project.deletemember.successmessage"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occuered While deleting project member" + e);
            e.printStackTrace();
            messageUtil.handleServiceDeskException(request, e);
        }
    }

    /**
     * API path with the same grouping. The first project that fails the permission or self check
     * throws, so projects handled before it stay removed and later ones are never touched.
     * Projects are visited in HashMap order, not in the order the ids were given.
     */
    public void deleteProjectMemberViaApi(SDRequestWrapper request) throws Exception {
        try {
            Object[] members = request.getParameterValues("memberid");
            Map<Long, ArrayList<Long>> projectUsersMap = getProjectUsersMap(members);
            Iterator it = projectUsersMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                Long projectId = (Long) pair.getKey();
                ArrayList<Long> projectUsersList = (ArrayList<Long>) pair.getValue();
                if (ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject", projectId, null, null)) {
                    if (!projectUsersList.contains(ServiceDeskUtil.getInstance().getUserId())) {
                        removeMember(projectUsersList.toArray(), projectId);
                        it.remove();
                    } else {
                        throw messageUtil.constructSDException("sdp.common.operation.autherror");
                    }
                } else {
                    throw messageUtil.constructSDException("sdp.common.operation.autherror");
                }
            }
            // Reached only when no project threw.
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.project.deletemember.successmessage"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occuered While deleting project member" + e);
            e.printStackTrace();
            messageUtil.handleServiceDeskException(request, e);
        }
    }

    /**
     * Splits the users into those still referenced and the rest. A user is referenced if they own
     * a task or milestone in the project whose status is not Open, or own the project itself.
     * Referenced users stay as inactive rows and the rest are deleted. Example: users 4, 7 and 9,
     * where only 7 owns a non-Open task, give 7 marked inactive and 4 and 9 deleted.
     */
    private void removeMember(Object[] projectUsers, Long projectId) throws Exception {
        ArrayList ref_MembersList = getRefMembersList(projectUsers, projectId);
        ArrayList deleteMembers;
        updateMembersToInactive(ref_MembersList, projectId);
        deleteMembers = new ArrayList<Object>(Arrays.asList(projectUsers));
        deleteMembers.removeAll(ref_MembersList);
        deleteUnassociatedMembers(deleteMembers, projectId);        
    }

    /**
     * Groups member ids into distinct user ids per project. Example: members for users 4 and 7 in
     * project 100 and user 4 in project 200 give {100: [4, 7], 200: [4]}. Ids that match no row
     * are ignored as long as one id matches; if none match, getProjectMembersDetails throws.
     */
    private Map<Long, ArrayList<Long>> getProjectUsersMap(Object[] members) throws Exception {
        Map<Long, ArrayList<Long>> projectUsersMap = new HashMap<>();
        ArrayList<ProjectMembersForm> membersDetails = getProjectMembersDetails(members);
        for (ProjectMembersForm memberDetail : membersDetails) {
            Long projectId = memberDetail.getProjectid();
            Long userId = memberDetail.getUserid();
            if (projectUsersMap.containsKey(projectId)) {
                ArrayList<Long> usersList = projectUsersMap.get(projectId);
                if (!usersList.contains(userId)) {
                    usersList.add(userId);
                    projectUsersMap.put(projectId, usersList);
                }
            } else {
                ArrayList<Long> usersList = new ArrayList<>();
                usersList.add(userId);
                projectUsersMap.put(projectId, usersList);
            }
        }
        return projectUsersMap;
    }

    /**
     * Snapshots each member's row, then sets ISACTIVE false for all of them in one update and
     * unassigns their Open tasks and milestones. Finally it reloads each row and records an UPDATE
     * history from the snapshot to the new state. An empty list does nothing.
     */
    private void updateMembersToInactive(ArrayList membersList, Long projectid) throws Exception {
        Criteria projCrit = new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), projectid, QueryConstants.EQUAL);
        if (membersList.size() > 0) {
            ArrayList<ProjectMembersForm> updatedMembers = new ArrayList<>();
            for (Object userid : membersList) {
                Criteria crit = new Criteria(Column.getColumn("ProjectMembers", "USERID"), userid, QueryConstants.EQUAL);
                // With a criteria given, getProjectMemberDetails throws when the user has no row
                // in this project. That stops the method before the bulk update runs.
                updatedMembers.add(getProjectMemberDetails(null, crit.and(projCrit)));
            }
            UpdateQueryImpl inActiveSQL = new UpdateQueryImpl("ProjectMembers");
            inActiveSQL.setUpdateColumn("ISACTIVE", false);
            Criteria crit = projCrit.and(new Criteria(
                    Column.getColumn("ProjectMembers", "USERID"),
                    membersList.toArray(),
                    QueryConstants.IN));
            inActiveSQL.setCriteria(crit);
            ResourcesUtil.getInstance().update(inActiveSQL);

            moveAssocMile_TasksToUnAssign(membersList, projectid);

            for (ProjectMembersForm memberForm : updatedMembers) {
                ProjectMembersForm updatedForm = getProjectMemberDetails(memberForm.getMemberid(), null);
                memberForm.setUserid(null);
                HistoryUtil.getInstance().createEntityHistory(memberForm, updatedForm, "projectMember", "UPDATE", updatedForm.getProjectid());
            }
        }
    }

    /**
     * Unassigns the users' Open tasks and milestones first, then snapshots their rows and deletes
     * every listed user's row in the project in one call. History and MemberDeleted triggers are
     * built from the snapshots, because the rows are gone by then. An empty list does nothing.
     */
    private void deleteUnassociatedMembers(ArrayList deleteMembers, Long projectid) throws Exception {
        Criteria projCrit = new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), projectid, QueryConstants.EQUAL);
        if (deleteMembers.size() > 0) {
            moveAssocMile_TasksToUnAssign(deleteMembers, projectid);

            ArrayList<ProjectMembersForm> deletedMembers = new ArrayList<>();
            for (Object userid : deleteMembers) {
                Criteria crit = new Criteria(Column.getColumn("ProjectMembers", "USERID"), userid, QueryConstants.EQUAL);
                crit = crit.and(projCrit);
                deletedMembers.add(getProjectMemberDetails(null, crit));
            }

            Criteria delCrit = projCrit.and(new Criteria(Column.getColumn("ProjectMembers", "USERID"), deleteMembers.toArray(), QueryConstants.IN));
            ResourcesUtil.getInstance().delete(delCrit);
            JSONObject projectJSON = (JSONObject) SDPAPIUtil.invokeGetAPI("project", projectid, null, null, true, true, false, null).er.getData();
            for (ProjectMembersForm memberForm : deletedMembers) {
                HistoryUtil.getInstance().createEntityHistory(null, memberForm, "projectMember", "DELETE", memberForm.getProjectid());
                CustomTriggerUtil.getInstance().invokeCustomTrigger("project", "MemberDeleted", null, projectJSON, "project_member", memberForm.getTransformedJSON());
            }
        }
    }

    /**
     * Reads memberid from a request attribute rather than a parameter, and casts it to Long.
     * Viewing needs only ViewProject on the member's project, not EditProject.
     */
    public void viewProjectMember(SDRequestWrapper request) throws Exception {
        try {
            Long memberId = (Long) request.getAttribute("memberid");
            ProjectMembersForm form = getProjectMemberDetails(memberId, null);
            if (ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProject", form.getProjectid(), null, null)) {
                request.setAttribute("ProjectMembersForm", form);
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.project.viewmember.successmessage"));
            } else {
                throw messageUtil.constructSDException("sdp.common.operation.autherror");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error Occuered While Viewing Project Member " + ex);
            ex.printStackTrace();
            messageUtil.handleServiceDeskException(request, ex);
        }
    }

    /**
     * Loads one member, either by MEMBERID or, when crit is given, by that criteria instead. In
     * the second case memberID is used only in the log line, and callers in this class pass null
     * there. Throws the does-not-exist error when no row matches.
     */
    private ProjectMembersForm getProjectMemberDetails(Long memberID, Criteria crit) throws Exception {
        ProjectMembersForm form = new ProjectMembersForm();
        SelectQueryImpl memberQuery = new SelectQueryImpl(Table.getTable("ProjectMembers"));
        memberQuery.addSelectColumn(Column.getColumn("ProjectMembers", "*"));
        if (crit == null) {
            crit = new Criteria(Column.getColumn("ProjectMembers", "MEMBERID"), memberID, QueryConstants.EQUAL);
        }
        memberQuery.setCriteria(crit);
        DataObject memberDOB = DataAccessUtil.getInstance().get(memberQuery);
        if (memberDOB.isEmpty()) {
            logger.log(Level.INFO, "Project member with member id : {0} does not exist in the application.", memberID);
            throw messageUtil.constructSDException("sdp.api.entity.donotexists");
        }
        SDFormUtil.getInstance().updateDOTOForm(memberDOB, form, getProjectMembersDBTOJForm());
        return form;
    }

    /**
     * Clears the given users' ownership of Open tasks, then Open milestones, in the project.
     */
    private void moveAssocMile_TasksToUnAssign(ArrayList ref_MembersList, Long projectid) throws Exception {
        updateOpenTasksAsUnassigned(ref_MembersList, projectid);
        updateOpenMileStonesAsUnassigned(ref_MembersList, projectid);
    }

    /**
     * Narrows the candidates stage by stage. First, anyone owning a task in the project whose
     * status is not the task Open status counts as referenced. Among those left, anyone owning
     * such a milestone counts next, then the project owner. Each stage queries only users not yet
     * matched, and later stages run only while candidates remain. The result is the input minus
     * the unmatched users, in input order.
     */
    private ArrayList getRefMembersList(Object[] users, Long projectid) throws Exception {
        ArrayList deleteMembers = new ArrayList<Object>(Arrays.asList(users));
        Long openStatus = HdServiceDeskUtil.getInstance().getStatusID("Open");
        ArrayList ref_MembersList = getEntityRef_MembersList("TaskDetails", "TASKID", projectid, openStatus, deleteMembers);
        deleteMembers.removeAll(ref_MembersList);
        if (deleteMembers.size() > 0) {
            openStatus = ProjectConfigUtil.getInstance().getProjectStatusID("Open");
            ref_MembersList = getEntityRef_MembersList("MileStoneDetails", "MILESTONEID", projectid, openStatus, deleteMembers);
            deleteMembers.removeAll(ref_MembersList);
        }
        if (deleteMembers.size() > 0) {
            openStatus = null;
            ref_MembersList = getEntityRef_MembersList("ProjectDetails", "PROJECTID", projectid, openStatus, deleteMembers);
            deleteMembers.removeAll(ref_MembersList);
        }
        ref_MembersList = new ArrayList<Object>(Arrays.asList(users));
        ref_MembersList.removeAll(deleteMembers);
        return ref_MembersList;
    }

    /**
     * Builds a distinct OWNERID query limited to the candidate users. Except for ProjectDetails,
     * it also requires STATUSID to differ from openStatus. Tasks are tied to the project through a
     * TaskToProjects subquery, while milestones and the project row are matched on their own
     * PROJECTID column.
     */
    private ArrayList getEntityRef_MembersList(String tableName, String entityIDColumn, Long projectid, Long openStatus, ArrayList deleteMembers) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, "OWNERID").distinct());
        Criteria crit = new Criteria(Column.getColumn(tableName, "OWNERID"), deleteMembers.toArray(), QueryConstants.IN);
        if (!"ProjectDetails".equals(tableName)) {
            crit = crit.and(new Criteria(Column.getColumn(tableName, "STATUSID"), openStatus, QueryConstants.NOT_EQUAL));
        }
        if ("TaskDetails".equals(tableName)) {
            SelectQueryImpl dcSQL = new SelectQueryImpl(Table.getTable("TaskToProjects"));
            dcSQL.addSelectColumn(Column.getColumn("TaskToProjects", "TASKID"));
            dcSQL.setCriteria(new Criteria(Column.getColumn("TaskToProjects", "PROJECTID"), projectid, QueryConstants.EQUAL));
            DerivedColumn dc = new DerivedColumn("PROJECTID", dcSQL);
            crit = crit.and(new Criteria(Column.getColumn("TaskDetails", "TASKID"), dc, QueryConstants.IN));
        } else {
            crit = crit.and(new Criteria(Column.getColumn(tableName, "PROJECTID"), projectid, QueryConstants.EQUAL));
        }
        sql.setCriteria(crit);
        DataAccessUtil.getInstance().get(sql);
        return getResultSetAsList(sql);
    }

    /**
     * Runs the query through a table model and returns the first-column value of each record, so
     * the caller gets a flat list of owner ids.
     */
    private ArrayList getResultSetAsList(SelectQueryImpl sql) throws Exception {
        ArrayList returnList = new ArrayList();
        sql.setRange(new Range(1, 0));
        CVTableModelImpl sqlImpl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sql);
        for (int i = 0; i < sqlImpl.getTotalRecordsCount(); i++) {
            returnList.add(sqlImpl.getValueAt(i, 0));
        }
        return returnList;
    }

    /**
     * Finds tasks owned by the given users that have the Open status and are linked to the
     * project. It clears their owner with one bulk update on the project's tasks path, done as the
     * logged-in user, and does nothing when no task matches.
     */
    private void updateOpenTasksAsUnassigned(ArrayList inactiveList, Long projectid) throws Exception {
        Long openStatus = HdServiceDeskUtil.getInstance().getStatusID("Open");
        SelectQueryImpl sql = TaskUtil.getInstance().getProjectTaskDetailsSQL();
        Criteria crit = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), inactiveList.toArray(), QueryConstants.IN);
        crit = crit.and(new Criteria(Column.getColumn("TaskDetails", "STATUSID"), openStatus, QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("TaskToProjects", "PROJECTID"), projectid, QueryConstants.EQUAL));
        sql.setCriteria(crit);
        DataObject dob = DataAccessUtil.getInstance().get(sql);

        ArrayList tableNames = new ArrayList();
        tableNames.add("TaskDetails");
        tableNames.add("TaskDescription");
        tableNames.add("TaskToProjects");
        if (ServiceDeskUtil.isMSPLicense()) {
            tableNames.add("TaskAccountMapping");
        }
        List<Long> entityIDs = new ArrayList<>();
        Iterator itr = dob.getRows("TaskDetails");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            entityIDs.add((Long) row.get("TASKID"));
        }
        if (!entityIDs.isEmpty()) {
            // The request body is a project_task bean with owner set to JSON null, which clears
            // the owner on every listed task.
            JSONObject inputData = Entity.getByName("project_task").getNewBeanObject().putOnce("owner", JSONObject.NULL);
            String reqPath = "/projects/"+projectid+"/tasks";
            SDPAPIUtil.invokeBulkUpdateAPI("project_task", entityIDs.toArray(new Long[entityIDs.size()]), reqPath, inputData, ServiceDeskUtil.getInstance().getUserId(), true, true, false, false, null, false, false);
        }
    }

    /**
     * Milestones are saved one at a time. For each matching row, a sub DataObject of its details
     * and description rows is cut out and loaded into a form; the owner is cleared and the result
     * is written back through MileStoneUtil.
     */
    private void updateOpenMileStonesAsUnassigned(ArrayList inactiveList, Long projectid) throws Exception {
        Long openStatus = ProjectConfigUtil.getInstance().getProjectStatusID("Open");
        SelectQueryImpl sql = MileStoneUtil.getInstance().getMileStoneDetailsSelectQuery();
        Criteria crit = new Criteria(Column.getColumn("MileStoneDetails", "OWNERID"), inactiveList.toArray(), QueryConstants.IN);
        crit = crit.and(new Criteria(Column.getColumn("MileStoneDetails", "STATUSID"), openStatus, QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("MileStoneDetails", "PROJECTID"), projectid, QueryConstants.EQUAL));
        sql.setCriteria(crit);
        DataObject dob = DataAccessUtil.getInstance().get(sql);

        ArrayList tableNames = new ArrayList();
        tableNames.add("MileStoneDetails");
        tableNames.add("MileStoneDescription");

        Iterator itr = dob.getRows("MileStoneDetails");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            DataObject dob1 = dob.getDataObject(tableNames, row);
            MileStoneForm form = MileStoneUtil.getInstance().getMileStoneDetails((Long) row.get("MILESTONEID"), dob1);
            form.setOwnerid(null);
            MileStoneUtil.getInstance().updateMileStoneToDB(dob1, form);
        }
    }

    /**
     * Counts every ProjectMembers row for the project, active or not, and parses the single count
     * cell as a Long.
     */
    private Long getProjectMembersCount(Long projectid) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProjectMembers"));
        sql.addSelectColumn(Column.getColumn("ProjectMembers", "MEMBERID").count());
        sql.setCriteria(new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), projectid, QueryConstants.EQUAL));
        sql.setRange(new Range(1, 0));
        CVTableModelImpl sqlImpl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sql);
        return new Long(sqlImpl.getValueAt(0, 0).toString());
    }

    /**
     * Loads members with a MEMBERID IN list. Null input gives an empty list, and a list where no
     * id matches throws the does-not-exist error.
     */
    private ArrayList<ProjectMembersForm> getProjectMembersDetails(Object[] members) throws Exception {
        ArrayList<ProjectMembersForm> forms = new ArrayList<>();
        if (members != null) {
            SelectQueryImpl memberQuery = new SelectQueryImpl(Table.getTable("ProjectMembers"));
            memberQuery.addSelectColumn(Column.getColumn("ProjectMembers", "*"));
            memberQuery.setCriteria(new Criteria(Column.getColumn("ProjectMembers", "MEMBERID"), members, QueryConstants.IN));
            DataObject dob = DataAccessUtil.getInstance().get(memberQuery);
            if (!dob.isEmpty()) {
                Iterator itr = dob.getRows("ProjectMembers");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    forms.add(getProjectMemberDetails(row));
                }
            } else {
                throw messageUtil.constructSDException("sdp.api.entity.donotexists");
            }
        }
        return forms;
    }

    /**
     * Builds a form straight from the row without the column map. Each value goes through
     * toString, so a null column throws a NullPointerException.
     */
    private ProjectMembersForm getProjectMemberDetails(Row row) throws Exception {
        ProjectMembersForm form = new ProjectMembersForm();
        form.setProjectid(new Long((row.get("PROJECTID").toString())));
        form.setMemberid(new Long((row.get("MEMBERID").toString())));
        form.setUserid(new Long((row.get("USERID").toString())));
        form.setRoleid(new Long((row.get("PROJECTROLEID").toString())));
        form.setIsactive(Boolean.valueOf((row.get("ISACTIVE").toString())));
        return form;
    }

    /**
     * Adds every template member to the project, and does nothing for a null template id. The
     * roles come from the template only when the request carries a ProjectForm with a template id;
     * otherwise the request role or each user's default role applies.
     */
    public void addMembersFromTemplate(SDRequestWrapper request, Long projectTemplateId) throws Exception {
        if (projectTemplateId != null) {
            HashMap users = getUserRolesFromTemplate(projectTemplateId);
            Object[] userIds = users.keySet().toArray();
            addMemberToDB(request, userIds);
        }
    }

    /**
     * Maps USERID to PROJECTROLEID for the template. A later row for the same user replaces an
     * earlier one, and a template with no members gives an empty map.
     */
    public HashMap getUserRolesFromTemplate(Long projectTemplateId) throws Exception {
        DataObject dob = getTemplatemembersDO(projectTemplateId);
        HashMap userRoles = new HashMap();
        if (dob.containsTable("ProjectTemplateMembers")) {
            Iterator itr = dob.getRows("ProjectTemplateMembers");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                userRoles.put(row.get("USERID"), row.get("PROJECTROLEID"));
            }
        }
        return userRoles;
    }

    /**
     * Reads only the member, user and role columns of the template's rows, which is all
     * getUserRolesFromTemplate uses.
     */
    private DataObject getTemplatemembersDO(Long projectTemplateId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProjectTemplateMembers"));
        sql.addSelectColumn(Column.getColumn("ProjectTemplateMembers", "MEMBERID"));
        sql.addSelectColumn(Column.getColumn("ProjectTemplateMembers", "USERID"));
        sql.addSelectColumn(Column.getColumn("ProjectTemplateMembers", "PROJECTROLEID"));
        sql.setCriteria(new Criteria(Column.getColumn("ProjectTemplateMembers", "PROJECTTEMPLATEID"), projectTemplateId, QueryConstants.EQUAL));
        return DataAccessUtil.getInstance().get(sql);
    }
}
