/*
 * Creates, removes and lists links between projects and changes, each kept as a ChangeToProjects
 * row whose INITIATED_BY value ("change" or "project") marks which side started the link and so
 * acts as parent. Request handlers reached through commonExecute check permissions, call the
 * ...InDB methods per id, and turn the ids that passed or failed into comma-separated messages on
 * the request. Each write is followed by change history, project history and owner notifications,
 * queued as jobs while the scheduler runs. Other methods build picker filters and collect or
 * cancel linked children when a project or change is deleted.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.form.ProjectForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton reached through getInstance; the first successful call builds the instance, which also
 * fills the shared helper references declared below.
 */
public class ProjectChangeAssociationUtil {
    private static Logger logger = Logger.getLogger(ProjectChangeAssociationUtil.class.getName());
    /**
     * Holds the single instance; it stays null until getInstance succeeds, and
     * associateOnProjectOrChangeCreation calls through this field rather than through this.
     */
    private static ProjectChangeAssociationUtil projectChangeAssocUtil = null;
    /**
     * These helper references are static but assigned in the private constructor, so they are set
     * once, when the singleton is first built, and are then shared by every caller.
     */
    private static ProjectUtil projectUtil = null;
    private static MessageUtil messageUtil = null;
    private static ChangeAdminUtil cmAdmin = null;
    private static CMQueryUtil cmQuery = null;
    private static AccessTheChange cmAcc = null;
    private static ChangeManagementUtil cmUtil = null;
    private static ProblemAndChangeUtil problemChangeUtil = null;
    private static NotificationUtil notificationUtil = null;
    private static ProjectPermissionUtil projectPermissionUtil = null;
    private SDFormUtil sdFormUtil = null;
    private HdServiceDeskUtil hdUtil = null;

    private ProjectChangeAssociationUtil() throws Exception {
        this.messageUtil = MessageUtil.getInstance();
        this.projectUtil = ProjectUtil.getInstance();
        this.cmAdmin = ChangeAdminUtil.getInstance();
        this.cmQuery = CMQueryUtil.getInstance();
        this.cmAcc = AccessTheChange.getInstance();
        this.cmUtil = ChangeManagementUtil.getInstance();
        this.notificationUtil = NotificationUtil.getInstance();
        this.problemChangeUtil = ProblemAndChangeUtil.getInstance();
        this.projectPermissionUtil = ProjectPermissionUtil.getInstance();
        this.hdUtil = HdServiceDeskUtil.getInstance();
    }
    
    /**
     * Synchronized lazy creation, so concurrent first calls build only one instance. If the
     * constructor throws, the field stays null and the next call tries again.
     */
    public static synchronized ProjectChangeAssociationUtil getInstance() throws Exception {
        if (projectChangeAssocUtil == null) {
            projectChangeAssocUtil = new ProjectChangeAssociationUtil();
        }
        return projectChangeAssocUtil;
    }
    
    /**
     * <p> Common function for handling *Project and Change Associations* </p>
     * @param request the HttpServletRequest object
     * @throws Exception
     */
     
    public void commonExecute(SDRequestWrapper request) throws Exception {
        // Chooses the handler from the submitaction parameter; a missing or unrecognised value
        // matches no branch and the call returns without touching the request.
        String submit = request.getParameter("submitaction");
        if ("associateChangeToProject".equals(submit)) {
            associateChangeToProject(request);
        } else if ("associateProjectToChange".equals(submit)) {
            associateProjectToChange(request);
        } else if ("dissociateChangeFromProject".equals(submit)) {
            dissociateChangeFromProject(request);
        } else if ("dissociateProjectFromChange".equals(submit)) {
            dissociateProjectFromChange(request);
        } else if ("viewAssociatedChanges".equals(submit)) {
            getAssocChangeDetails(request);
        } else if ("viewAssociatedProjects".equals(submit)) {
            getAssocProjectDetails(request);
        }
    }
    
    /**
     * <p> Associates the change to the project </p>
     * @param request The HttpServlerRequest Wrapper Object
     * @throws Exception
     */
    public void associateChangeToProject(SDRequestWrapper request) throws Exception {
        // projectid is parsed before the try block, so a missing or non-numeric value surfaces to
        // the caller as a NumberFormatException instead of as a message on the request; the
        // project lookup below is outside the try as well.
        Long projectID = new Long(request.getParameter("projectid"));
        String[] changeIds = request.getParameterValues("changeid");
        ProjectForm projectForm = projectUtil.getProjectDetails(projectID);
        // Each list gathers change ids as "id, " pieces and is trimmed of its last two characters
        // before use, e.g. ids 5 and 9 give "5, 9, " and then "5, 9".
        String changeList = "";
        String authErrorChangeList = "";
        String errorChangeList = "";
        List successParamsList = new LinkedList();
        List authErrorParamsList = new LinkedList();
        List errorParamsList = new LinkedList();
        Long userId = hdUtil.getUserId();
        try {
            // Edit rights on the project are required for the whole batch; failing them raises an
            // error that the catch below turns into a message, so no change is processed.
            if (!projectForm.isEditable()) {
                throw messageUtil.constructSDException("sdp.common.operation.autherror");
            }
            // A project whose status is flagged ISCOMPLETED blocks the whole batch with one error
            // message and an early return, before any change is examined.
            ArrayList completedProjectStatusList = getCompletedProjectStatus();
            if (completedProjectStatusList.contains(projectForm.getStatusid())) {
                logger.log(Level.INFO, "ASSOCIATION ACTION CANNOT BE DONE ON COMPLETED/CLOSED PROJECT");
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.api.project.association.change.completedproject", new String[] {projectID.toString()}));
                return;
            }
            for (String changeid : changeIds) {
                Long changeID = new Long(changeid);
                // Reset once per change id, before that id's permission checks, and again inside
                // the DB method between its two notifications.
                cmUtil.resetThreadLocal();
                // Linking from the project side needs the user to be associated with the change
                // and to hold edit permission on its Submission stage; associateProjectToChange
                // checks the Implementation stage instead. An id failing either test goes to the
                // not-authorised list.
                if (cmAcc.isUserAssociatedToChange(changeID, userId) && cmAcc.isUserHasSpecificPermission(null, changeID.toString(), cmAdmin.getStageId("Submission").toString(), userId.toString(), "edit")) {
                    // A change in the Close stage with status Completed or Canceled is put in the
                    // stage-close error list and not linked.
                    if (isChangeStageClose(changeID)) {
                        errorChangeList += changeID+", ";
                    }
                    else {
                        // A false result means a blocking link already exists and the DB method
                        // has already posted its own "exists" message, so the id joins no list
                        // here. If the call throws, for example at the 25-child limit, the catch
                        // below handles it and the lists gathered so far yield no messages.
                        boolean success = associateProjectToChangeInDB(projectID, changeID, "project", request, projectForm);
                        if (success) {
                            changeList += changeID+", ";
                        }
                    }
                }
                else {
                    authErrorChangeList += changeID+", ";
                }        
            }
            // Messages are appended in a fixed order: not-authorised, then stage-close, then
            // success.
            if (!authErrorChangeList.equals("")) {
                authErrorChangeList = authErrorChangeList.substring(0, authErrorChangeList.length() - 2);
                authErrorParamsList.add(authErrorChangeList);
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.api.project.association.change.notauthorized", authErrorParamsList));  
            }
            if (!errorChangeList.equals("")) {
                 errorChangeList = errorChangeList.substring(0, errorChangeList.length() - 2);
                 errorParamsList.add(errorChangeList);  
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.api.project.association.change.stage.close", errorParamsList));  
            }
            if (!changeList.equals("")) {
                changeList = changeList.substring(0, changeList.length() - 2);
                // The success message takes the project id first and the change list second.
                successParamsList.add(projectID.toString());
                successParamsList.add(changeList);
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.api.project.association.change.success", successParamsList));
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE,"Error Occuered While Associating Change to Project" + e);
            e.printStackTrace();
            messageUtil.handleServiceDeskException(request, e);
        }
    }
    
    /**
     * <p> Associates the project to the change </p>
     * @param request The HttpServlerRequest Wrapper Object
     * @throws Exception
     */
    public void associateProjectToChange(SDRequestWrapper request) throws Exception {
        // Here the change is the single target and the projects are the batch; changeid is parsed
        // outside the try, so a bad value propagates to the caller.
        Long changeID = new Long(request.getParameter("changeid"));
        String[] projectIds = request.getParameterValues("projectid");
        String projectList = "";
        String authErrorProjectList = "";
        String errorProjectList = "";
        List authErrorParamsList = new LinkedList();
        List errorParamsList = new LinkedList();
        List successParamsList = new LinkedList();
        Long userId = hdUtil.getUserId();
        try {
            // A closed change stops the whole batch at once, using the message key
            // associateChangeToProject applies per change, filled here with this change id.
            if (isChangeStageClose(changeID)) {     
                logger.log(Level.INFO, "ASSOCIATION ACTION CANNOT BE DONE ON CLOSED/CANCELED CHANGE");
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.api.project.association.change.stage.close", new String[] {changeID.toString()}));
                return;
            }
            // Association with the change plus edit permission on its Implementation stage is
            // checked once for the whole batch.
            if (!(cmAcc.isUserAssociatedToChange(changeID, userId) && cmAcc.isUserHasSpecificPermission(null, changeID.toString(), cmAdmin.getStageId("Implementation").toString(), userId.toString(), "edit"))) {
                throw messageUtil.constructSDException("sdp.common.operation.autherror");
            }
            // Fetched once and reused for every project in the loop.
            ArrayList completedProjectStatusList = getCompletedProjectStatus();
            for (String projectid : projectIds) {
                Long projectID = new Long(projectid);
                ProjectForm projectForm = projectUtil.getProjectDetails(projectID);
                // Checks run in order: a project the user cannot edit lands in the not-authorised
                // list even if it is also completed; only editable projects are tested for a
                // completed status.
                if (!projectForm.isEditable()) {
                    authErrorProjectList += projectID+", ";
                }
                else if (completedProjectStatusList.contains(projectForm.getStatusid())) {
                    errorProjectList += projectID+", ";
                }
                else {
                    // initiatedBy "change" makes the change the parent; the duplicate and 25-child
                    // rules of associateProjectToChangeInDB apply from that side.
                    boolean success = associateProjectToChangeInDB(projectID, changeID, "change", request, projectForm);
                    if (success) {
                        projectList += projectID+", ";
                    }
                }
            }
            if (!authErrorProjectList.equals("")) {
                authErrorProjectList = authErrorProjectList.substring(0, authErrorProjectList.length() - 2);
                authErrorParamsList.add(authErrorProjectList);
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.api.change.association.project.notauthorized", authErrorParamsList));  
            }
            if (!errorProjectList.equals("")) {
                errorProjectList = errorProjectList.substring(0, errorProjectList.length() - 2);
                errorParamsList.add(errorProjectList);
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.api.project.association.change.completedproject", errorParamsList));
            }
            if (!projectList.equals("")) {
                projectList = projectList.substring(0, projectList.length() - 2);
                // Parameters are project list then change id, whereas associateChangeToProject
                // supplies project id then change list for the same message key.
                successParamsList.add(projectList);
                successParamsList.add(changeID.toString());
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.api.project.association.change.success", successParamsList));
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE,"Error Occuered While Associating Project to Change" + e);
            e.printStackTrace();
            messageUtil.handleServiceDeskException(request, e);
        }
    }
    
    /**
     * Associates a project and a change while one of them is being created, if the current user is permitted
     * @param projectId Project ID
     * @param changeId Change ID
     * @param initiatedBy "change" or "project"
     * @param projectForm The project form, fetched when null and initiated by a project
     * @throws Exception
     */
     
    public void associateOnProjectOrChangeCreation(Long projectId, Long changeId, String initiatedBy, ProjectForm projectForm) throws Exception {
        // Used while a project or change is being created. Unlike the request handlers it posts no
        // messages, and any exception from the database step is logged and swallowed, so a
        // rejected or failed link never stops the creation.
        boolean isPermitted = false;
        if ("change".equals(initiatedBy)) {
            // The change path checks edit permission on the Implementation stage and that the
            // change is not closed, but does not call isUserAssociatedToChange.
            Boolean canEditChange = cmAcc.isUserHasSpecificPermission(null, changeId.toString(), cmAdmin.getStageId("Implementation").toString(), hdUtil.getUserId().toString(), "edit");
            isPermitted = canEditChange && !isChangeStageClose(changeId);
        }
        else if("project".equals(initiatedBy)) {
            // Only the project path loads the form when none is given; the change path hands
            // projectForm to the database step as received.
            if (projectForm == null) {
                projectForm = projectUtil.getProjectDetails(projectId);
            }
            // Editable and not in a completed status, the same tests associateProjectToChange
            // applies per project. Any initiatedBy other than "change" or "project" leaves
            // isPermitted false, and nothing happens.
            isPermitted = projectForm.isEditable() && !(getCompletedProjectStatus().contains(projectForm.getStatusid()));
        }
        if (isPermitted) {
            try {
                // A null request suppresses the "exists" message inside the DB method; the
                // returned boolean is not used.
                Boolean.valueOf(projectChangeAssocUtil.associateProjectToChangeInDB(projectId, changeId, initiatedBy, null, projectForm));
            } catch (Exception e) {
                logger.log(Level.SEVERE,"Error Occuered While Associating Project to Change" + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * <p> Function that adds the Change and Project Association in Database</p>
     * @param projectID
     * @param changeID
     * @param initiatedBy
     * @param request
     * @param projectForm The *projectForm* object for createchange
     * @return True if successfully associated
     * @throws Exception
     */ 
    public boolean associateProjectToChangeInDB(Long projectID, Long changeID, String initiatedBy, SDRequestWrapper request, ProjectForm projectForm) throws Exception {
        Criteria crit = null;
        String historyType = "";
        JSONArray assocDetailsArray = null;
        int count = 0;
        String countExistsErrormsg = null;
        // initiatedBy must be "change" or "project"; it selects whose links are loaded, the
        // history type and the limit message key. For "change" the ListView lookup returns every
        // row of this change plus every row any change initiated; for "project", every row of this
        // project plus every row any project initiated.
        if (initiatedBy.equals("change")) {
            assocDetailsArray = getChangeProjectAssocDetailsAsJSONArray(null, changeID, initiatedBy, "ListView");
            historyType = "parentChangeAssociation";
            countExistsErrormsg = "sdp.project.change.association.maximumlimit";
        } 
        else if (initiatedBy.equals("project")) {
            assocDetailsArray = getChangeProjectAssocDetailsAsJSONArray(projectID, null, initiatedBy, "ListView");
            historyType = "parentProjectAssociation";
            countExistsErrormsg = "sdp.change.project.association.maximumlimit";
        }
        // One pass both looks for a blocking row and counts the initiator's existing children; the
        // first blocking row ends the method with false before the count is used.
        for (int i = 0; i < assocDetailsArray.length(); i++) {
            JSONObject assocDetailsJSON = assocDetailsArray.getJSONObject(i);
            boolean associationExists = false;
            Long associatedProject = assocDetailsJSON.getLong("projectID");
            Long associatedChange = assocDetailsJSON.getLong("changeID");

            // Any loaded row with this project blocks the link: this pair linked either way, or
            // another change already holding the project as its child. Example: change 3 owns
            // project 8 and change 7 asks for project 8; row (3, 8, "change") matches and false is
            // returned. count tallies this change's change-initiated rows.
            if (initiatedBy.equals("change")) {
                associationExists = projectID.equals(associatedProject);
                count += changeID.equals(associatedChange) && "change".equals(assocDetailsJSON.getString("initiatedBy")) ? 1 : 0;
            }
            else if (initiatedBy.equals("project")) {
                associationExists = changeID.equals(associatedChange);
                count += projectID.equals(associatedProject) && "project".equals(assocDetailsJSON.getString("initiatedBy")) ? 1 : 0;
            }
            // The message names the pair from the blocking row, which may be a different change or
            // project than the one requested.
            if (associationExists) {
                if (request != null) {
                    List changeProjectList = new LinkedList();
                    changeProjectList.add(associatedChange.toString());
                    changeProjectList.add(associatedProject.toString());
                    messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.project.change.association.exists", changeProjectList));
                }    
                return false;
            }
        }
        // Limit of 25 children per parent: with 25 existing child rows count is 25 and the 26th
        // link throws the side-specific limit error instead of returning false; 24 existing rows
        // still allow one more.
        if (count >= 25) {
            logger.log(Level.INFO, "Cannot have more than 25 associations between change and project");
            throw messageUtil.constructSDException(countExistsErrormsg);
        }
        // One row holds both ids and the initiator; the scan above is what keeps a pair from being
        // stored twice.
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("ChangeToProjects");
        row.set("CHANGEID",changeID);
        row.set("PROJECTID",projectID);
        row.set("INITIATED_BY", initiatedBy);
        dob.addRow(row);
        ResourcesUtil.getInstance().add(dob);
        // The ADD_ prefix makes addToChangeHistory record the project id as a new PROJECTID value
        // on the change.
        this.addToChangeHistory("ADD_" +historyType, changeID, projectID);
        // The form is pointed at this change and its change details set to null before the project
        // history entry and the change-owner notification read it.
        projectForm.setChangeid(changeID);
        projectForm.setAssocChangeDetails(null);
        HistoryUtil.getInstance().createEntityHistory(null, projectForm, historyType, "ADD", projectID);
        // The change owner is notified first; the thread-local reset then runs before the project
        // owner's notification, which loads the change data again.
        notifyChangeOwner(changeID, projectForm, "Notify_Change_to_project_association");
        cmUtil.resetThreadLocal();
        notifyProjectOwner(changeID, projectForm, "ProjectAssociated");
        return true;
    }
    
    /**
     * <p> Function that dissociates the changes from a project </p>
     * @param request HttpServletRequest Object
     * @throws Exception
     */
    
    public void dissociateChangeFromProject(SDRequestWrapper request) throws Exception {
        // Removal counterpart of associateChangeToProject: project edit rights for the batch, then
        // per change association plus Submission-stage edit permission. No closed-stage or
        // completed-project checks apply here.
        Long projectID = new Long(request.getParameter("projectid"));
        String[] changeIds = request.getParameterValues("changeid");
        ProjectForm projectForm = projectUtil.getProjectDetails(projectID);
        String changeList = "";
        String authErrorChangeList = "";
        List successParamsList = new LinkedList();
        List errorParamsList = new LinkedList();
        Long userId = hdUtil.getUserId();
        try {
            if (!projectForm.isEditable()) {
                throw messageUtil.constructSDException("sdp.common.operation.autherror");
            }
            for (String changeid : changeIds) {
                Long changeID = new Long(changeid);
                cmUtil.resetThreadLocal();
                if (cmAcc.isUserAssociatedToChange(changeID, userId) && cmAcc.isUserHasSpecificPermission(null, changeID.toString(), cmAdmin.getStageId("Submission").toString(), userId.toString(), "edit")) {
                    // False means the pair was not linked; the DB method has posted a not-exists
                    // message and the id joins neither list.
                    boolean success = dissociateProjectFromChangeInDB(projectID, changeID, request, projectForm);
                    if (success) {
                        changeList += changeID+", ";
                    }
                }
                else {
                    authErrorChangeList += changeID+", ";
                }
            }
            if (!authErrorChangeList.equals("")) {
                authErrorChangeList = authErrorChangeList.substring(0, authErrorChangeList.length() - 2);
                errorParamsList.add(authErrorChangeList);
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.api.project.association.change.notauthorized", errorParamsList));
            }
            if (!changeList.equals("")) {
                changeList = changeList.substring(0, changeList.length() - 2);
                successParamsList.add(projectID.toString());
                successParamsList.add(changeList);
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.api.project.dissociation.change.success", successParamsList));
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE,"Error Occured While Dissociating Change From Project " + e);
            e.printStackTrace();
            messageUtil.handleServiceDeskException(request, e);
        }
    }

    /**
     * <p> Function that dissociates the projects from a change </p>
     * @param request HttpServletRequest Object
     * @throws Exception
     */

    public void dissociateProjectFromChange(SDRequestWrapper request) throws Exception {
        // Removal from the change side: one check of association plus Implementation-stage edit
        // permission for the change, then per project only an editability test; completed projects
        // are not filtered out.
        Long changeID = new Long(request.getParameter("changeid"));
        String[] projectIds = request.getParameterValues("projectid");
        String projectList = "";
        String authErrorProjectList = "";
        List successParamsList = new LinkedList();
        List errorParamsList = new LinkedList();
        Long userId = hdUtil.getUserId();
        try {
            if (!(cmAcc.isUserAssociatedToChange(changeID, userId) && cmAcc.isUserHasSpecificPermission(null, changeID.toString(), cmAdmin.getStageId("Implementation").toString(), userId.toString(), "edit"))) {
                throw messageUtil.constructSDException("sdp.common.operation.autherror");
            }
            // Each project is loaded individually because both the editability test and the
            // history and notification steps need its form.
            for (String projectid : projectIds) {
                Long projectID = new Long(projectid);
                ProjectForm projectForm = projectUtil.getProjectDetails(projectID);
                if (!projectForm.isEditable()) {
                    authErrorProjectList += projectID+", ";
                }
                else {
                    boolean success = dissociateProjectFromChangeInDB(projectID, changeID, request, projectForm);
                    if (success) {
                        projectList += projectID+", ";
                    }
                }
            }
            if (!authErrorProjectList.equals("")) {
                authErrorProjectList = authErrorProjectList.substring(0, authErrorProjectList.length() - 2);
                errorParamsList.add(authErrorProjectList);
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.api.change.association.project.notauthorized", errorParamsList));
            }
            if (!projectList.equals("")) {
                projectList = projectList.substring(0, projectList.length() - 2);
                successParamsList.add(projectList);
                successParamsList.add(changeID.toString());
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.api.project.dissociation.change.success", successParamsList));
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE,"Error Occuered While Dissociating Project From Change" + e);
            e.printStackTrace();
            messageUtil.handleServiceDeskException(request, e);
        }
    }
    
    /**
     * Deletes the link for one pair, whichever side started it, then records history and notifies
     * both owners in the same order as the add path.
     */
    private boolean dissociateProjectFromChangeInDB(Long projectID, Long changeID, SDRequestWrapper request, ProjectForm projectForm) throws Exception {
        List paramsList = new LinkedList();
        paramsList.add(projectID.toString());
        paramsList.add(changeID.toString());
        // Matches on both ids, so only this exact pair is read and later deleted.
        Criteria crit = new Criteria(Column.getColumn("ChangeToProjects", "PROJECTID"),projectID, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ChangeToProjects", "CHANGEID"),changeID, QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get("ChangeToProjects", crit);
        // With no row for the pair, an optional not-exists message (project id, then change id) is
        // posted and false returned, with no history or notification.
        if (!dob.containsTable("ChangeToProjects")) {
            if (request != null) {
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.api.project.association.change.notexists", paramsList));
            }
            return false;
        }
        String historyType = "";
        // History type follows the stored initiator: "change" gives parentChangeAssociation and
        // any other value parentProjectAssociation. It is read before the delete, since the row is
        // gone afterwards.
        Row assocRow = dob.getFirstRow("ChangeToProjects");
        if ("change".equals((String) assocRow.get("INITIATED_BY"))) {
            historyType = "parentChangeAssociation";
        }
        else {
            historyType = "parentProjectAssociation";
        }

        // Deletes every row matching the pair criteria, not only the first row read above.
        ResourcesUtil.getInstance().delete(crit);
        this.addToChangeHistory("REMOVE_"+historyType, changeID, projectID);
        projectForm.setChangeid(changeID);
        projectForm.setAssocChangeDetails(null);
        HistoryUtil.getInstance().createEntityHistory(null, projectForm, historyType, "DELETE", projectID);
        notifyChangeOwner(changeID, projectForm, "Notify_Change_to_project_dissociation");
        cmUtil.resetThreadLocal();
        notifyProjectOwner(changeID, projectForm, "ProjectDetached");
        return true;
    }
    
    /**
     * <p> Function that returns the associated project details for a change </p>
     * @param request HttpServletRequest Object
     * @throws Exception
     */

    public void getAssocProjectDetails(SDRequestWrapper request) throws Exception {
        // Lists the projects that are children of this change. The change lookup and permission
        // flags are computed before the try, so their failures propagate to the caller.
        Long changeID = new Long(request.getParameter("changeid"));
        Map changeEntityData = cmQuery.getTrimmedChangeDetailsForProject(changeID);
        boolean isChangeManager = false;
        boolean isChangeOwner = false;
        Long userId = hdUtil.getUserId();
        // Requires association with the change and view permission on its Implementation stage.
        Boolean isChangeViewPermitted = cmAcc.isUserAssociatedToChange(changeID, userId) && cmAcc.isUserHasSpecificPermission(null, changeID.toString(), cmAdmin.getStageId("Implementation").toString(), userId.toString(), "view");
        // Manager and owner flags compare the current user with CHANGEMANAGERID and TECHNICIANID
        // of the change.
        if (userId.equals((Long) changeEntityData.get("CHANGEMANAGERID"))) {
            isChangeManager = true;
        }
        if (userId.equals((Long) changeEntityData.get("TECHNICIANID"))) {
            isChangeOwner = true;
        }
        try {
            // By Java precedence this reads (no projects-tab access and neither manager nor owner)
            // or no change view permission. Example: a change owner without projects-tab access
            // passes, provided the view permission holds.
            if (!projectPermissionUtil.isUserAllowedToViewProjectsTab() && (!isChangeManager && !isChangeOwner) || !isChangeViewPermitted) {
                throw messageUtil.constructSDException("sdp.common.operation.autherror");
            }
            // A change id with a null project id selects this change's change-initiated rows.
            SelectQueryImpl assocQuery = getChangeToProjectAssocJoinQuery(changeID, null);
            request.setAttribute("projectlist", getProjectDetailsJSONArray(assocQuery));
            request.setAttribute("StatusMessage", messageUtil.constructMSGForm("success", "sdp.api.project.association.change.projectlist.fetch.success"));
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while retrieving associated projects list. Message ---> "+e.getMessage());
            e.printStackTrace();
            // Only ServiceDeskException carries a status message form; other exceptions are just
            // logged and leave the request without a StatusMessage or list.
            if (e instanceof ServiceDeskException) {
                request.setAttribute("StatusMessage", ((ServiceDeskException) e).getStatusMessageForm());
            }
        }
    }

    /**
     * <p> Function that returns the associated change details for a project </p>
     * @param request HttpServletRequest Object
     * @throws Exception
     */

    public void getAssocChangeDetails(SDRequestWrapper request) throws Exception {
        Long projectID = new Long(request.getParameter("projectid"));
        // The flag reflects only whether the ChangeModule is enabled, not a permission on any
        // change.
        Boolean isChangeViewPermitted = ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule");
        Long userId = hdUtil.getUserId();
        try {
            // Grouped as (user is not the project owner and the flag is false) or no ViewProject
            // permission. The owner passes the first half even with the module off, while every
            // user needs ViewProject.
            if (!userId.equals(projectUtil.getProjectOwner(projectID)) && !isChangeViewPermitted || !projectPermissionUtil.isUserPermittedTo("ViewProject", projectID, null, null)) {
                throw messageUtil.constructSDException("sdp.common.operation.autherror");
            }
            // A null change id selects this project's project-initiated rows, i.e. its child
            // changes.
            SelectQueryImpl assocQuery = getChangeToProjectAssocJoinQuery(null, projectID);
            request.setAttribute("changelist", getChangeDetailsJSONArray(assocQuery));
            request.setAttribute("StatusMessage", messageUtil.constructMSGForm("success", "sdp.api.project.association.change.changelist.fetch.success"));
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while retrieving associated changes list. Message ---> "+e.getMessage());
            e.printStackTrace();
            if (e instanceof ServiceDeskException) {
                request.setAttribute("StatusMessage", ((ServiceDeskException) e).getStatusMessageForm());
            }
        }
    }

    /**
     * Builds one JSON object per project, then adds task and milestone counts from four batch
     * lookups over all listed project ids. Returns an empty array when no association row came
     * back.
     */
    private JSONArray getProjectDetailsJSONArray(SelectQueryImpl assocQuery) throws Exception{
        JSONArray projectDetailsArray = new JSONArray();
        ArrayList<Long> projectList = new ArrayList<Long>();
        DataObject dob = DataAccessUtil.getInstance().get(assocQuery);
        TaskSummaryUtils taskSummaryUtils = TaskSummaryUtils.getInstance();
        if(dob.containsTable("ChangeToProjects")) {
            // Rows are read from the joined ProjectDetails table of the DataObject, not from
            // ChangeToProjects.
            Iterator iter = dob.getRows("ProjectDetails");
            while (iter.hasNext()) {
                JSONObject projectJson = new JSONObject();
                Row row = (Row) iter.next();
                Long projectID = (Long) row.get("PROJECTID");
                projectList.add(projectID);
                projectJson.put("id", projectID.toString());
                projectJson.put("title", (String) row.get("TITLE"));
                projectJson.put("projected_on", (Long) row.get("PROJECTEDEND"));
                projectJson.put("owner", (Long) row.get("OWNERID"));
                projectJson.put("status", (Long) row.get("STATUSID"));
                projectJson.put("priority",  (Long) row.get("PRIORITYID"));
                projectJson.put("scheduled_end_time", (Long) row.get("SCHEDULEDENDTIME"));
                projectJson.put("scheduled_start_time", (Long) row.get("SCHEDULEDSTARTTIME"));
                projectDetailsArray.put(projectJson);
            }
            // Each map is keyed by project id, with closed and unclosed counts fetched separately
            // and summed per project below.
            HashMap closedTaskMap = taskSummaryUtils.getTaskDataCount(projectList, "project", true);
            HashMap unclosedTaskMap = taskSummaryUtils.getTaskDataCount(projectList, "project", false);
            HashMap closedMilestoneMap = projectUtil.getProjectMileCount(projectList, true);
            HashMap unclosedMilestoneMap = projectUtil.getProjectMileCount(projectList, false);
            for (int i = 0; i < projectDetailsArray.length(); i++) {
                JSONObject projectJson = projectDetailsArray.getJSONObject(i);
                // The id was stored as a string; getLong parses it back so it matches the Long
                // keys of the count maps.
                Long projectID = projectJson.getLong("id");
                // A project missing from a map counts as 0. Example: 3 closed and 2 open tasks
                // give task_completed "3" and task_count "5"; counts are stored as strings.
                Long closedTaskCount = 0l, unclosedTaskCount = 0l, closedMilestoneCount = 0l, unclosedMilestoneCount = 0l;
                if (closedTaskMap.get(projectID) != null) {
                    closedTaskCount = (Long) closedTaskMap.get(projectID);
                }
                if (unclosedTaskMap.get(projectID) != null) {
                    unclosedTaskCount = (Long) unclosedTaskMap.get(projectID);
                }
                if (closedMilestoneMap.get(projectID) != null) {
                    closedMilestoneCount = (Long) closedMilestoneMap.get(projectID);
                }
                if (unclosedMilestoneMap.get(projectID) != null) {
                    unclosedMilestoneCount = (Long) unclosedMilestoneMap.get(projectID);
                }
                Long totalTaskCount = closedTaskCount + unclosedTaskCount;
                Long totalMilestoneCount = closedMilestoneCount + unclosedMilestoneCount;
                projectJson.put("task_completed", closedTaskCount.toString());
                projectJson.put("task_count", totalTaskCount.toString());
                projectJson.put("milestone_completed", closedMilestoneCount.toString());
                projectJson.put("milestone_count", totalMilestoneCount.toString());
            }
        }
        return projectDetailsArray;
    }

    /**
     * Change counterpart of getProjectDetailsJSONArray: one object per ChangeDetails row, with the
     * owner given as a roles array and only task counts added.
     */
    private JSONArray getChangeDetailsJSONArray(SelectQueryImpl assocQuery) throws Exception{
        JSONArray changeDetailsArray = new JSONArray();
        ArrayList<Long> changeList = new ArrayList<Long>();
        DataObject dob = DataAccessUtil.getInstance().get(assocQuery);
        TaskSummaryUtils taskSummaryUtils = TaskSummaryUtils.getInstance();
        if(dob.containsTable("ChangeToProjects")) {
            // Role display names and the name-to-role-id map are fetched once for all rows and
            // passed to getChangeRoleArray.
            Map CMCOCRDisplayNames = cmQuery.getCMCOCRDisplayNames();
            ReadOnlyMap changeRoles = cmQuery.getAllChange_RolesMap();
            Iterator iter = dob.getRows("ChangeDetails");
            while (iter.hasNext()) {
                JSONObject changeJson = new JSONObject();
                Row row = (Row) iter.next();
                Long changeID = (Long) row.get("CHANGEID");
                changeList.add(changeID);
                changeJson.put("id", changeID.toString());
                changeJson.put("title", (String) row.get("TITLE"));
                changeJson.put("priority",  (Long) row.get("PRIORITYID"));
                changeJson.put("roles", getChangeRoleArray((Long) row.get("TECHNICIANID"), CMCOCRDisplayNames, changeRoles));
                changeJson.put("stage", (Long) row.get("WFSTAGEID"));
                changeJson.put("status", (Long) row.get("WFSTATUSID"));
                changeJson.put("scheduled_end_time", (Long) row.get("SCHEDULEDENDTIME"));
                changeJson.put("reason_for_change", (Long) row.get("REASONFORCHANGEID"));
                changeJson.put("category", (Long) row.get("CATEGORYID"));
                changeJson.put("scheduled_start_time", (Long) row.get("SCHEDULEDSTARTTIME"));
                changeJson.put("type", (Long) row.get("CHANGETYPEID"));
                changeDetailsArray.put(changeJson);
            }
            // Task counts are fetched in two batch calls over every listed change id; a change
            // absent from a map counts as 0 below.
            HashMap closedTaskMap = taskSummaryUtils.getTaskDataCount(changeList, "change", true);
            HashMap unclosedTaskMap = taskSummaryUtils.getTaskDataCount(changeList, "change", false);
            for (int i = 0; i < changeDetailsArray.length(); i++) {
                JSONObject changeJson = changeDetailsArray.getJSONObject(i);
                Long changeID = changeJson.getLong("id");
                Long closedTaskCount = 0l, unclosedTaskCount = 0l;
                if (closedTaskMap.get(changeID) != null) {
                    closedTaskCount = (Long) closedTaskMap.get(changeID);
                }
                if (unclosedTaskMap.get(changeID) != null) {
                    unclosedTaskCount = (Long) unclosedTaskMap.get(changeID);
                }
                Long totalTaskCount = closedTaskCount + unclosedTaskCount;
                changeJson.put("task_completed", closedTaskCount.toString());
                changeJson.put("task_count", totalTaskCount.toString());
            }
        }
        return changeDetailsArray;
    }


    /**
     * Exactly one id is expected. A change id keeps that change's change-initiated rows, otherwise
     * that project's project-initiated rows, so both listings show only the given parent's
     * children. Left joins bring in both sides' detail tables.
     */
    private SelectQueryImpl getChangeToProjectAssocJoinQuery(Long changeID, Long projectID) throws Exception {
        Criteria criteria = null;
        SelectQueryImpl assocQuery = new SelectQueryImpl(Table.getTable("ChangeToProjects"));
        assocQuery.addJoin(new Join("ChangeToProjects", "ProjectDetails",new String[] {"PROJECTID"}, new String[] {"PROJECTID"}, Join.LEFT_JOIN));
        assocQuery.addJoin(new Join("ChangeToProjects", "ChangeDetails",new String[] {"CHANGEID"}, new String[] {"CHANGEID"}, Join.LEFT_JOIN));
        assocQuery.addSelectColumn(Column.getColumn("ChangeToProjects", "*"));
        assocQuery.addSelectColumn(Column.getColumn("ProjectDetails", "*"));
        assocQuery.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
        if (changeID != null) {
            criteria = new Criteria(Column.getColumn("ChangeToProjects", "CHANGEID"), changeID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ChangeToProjects", "INITIATED_BY"), "change", QueryConstants.EQUAL));
        }
        else {
            criteria = new Criteria(Column.getColumn("ChangeToProjects", "PROJECTID"), projectID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ChangeToProjects", "INITIATED_BY"), "project", QueryConstants.EQUAL));
        }
        assocQuery.setCriteria(criteria);
        // Sorted by ASSOCIATIONID descending and capped at 25 rows by the range, matching the
        // 25-child limit applied when links are added.
        assocQuery.addSortColumn(new SortColumn(Column.getColumn("ChangeToProjects", "ASSOCIATIONID"), false));
        assocQuery.setRange(new Range(1, 25));
        return assocQuery;
    }
    
    /**
     * Function to fetch the completed Project Status details from ProjectStatus table
     * @return ArrayList - List of StatusID for completed Projects
     * @throws Exception
     */
    
    public ArrayList getCompletedProjectStatus() throws Exception {
    	// Returns the STATUSID of every project status flagged ISCOMPLETED, or an empty list when
    	// none is; the table is queried anew on each call.
    	ArrayList completedProjectStatusList = new ArrayList();
    	SelectQueryImpl sql = new SelectQueryImpl(new Table("ProjectStatus"));
        sql.addSelectColumn(Column.getColumn("ProjectStatus", "STATUSID"));
        sql.addSelectColumn(Column.getColumn("ProjectStatus", "ISCOMPLETED"));
        Criteria criteria = new Criteria(Column.getColumn("ProjectStatus", "ISCOMPLETED"), true, QueryConstants.EQUAL);
        sql.setCriteria(criteria);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if(dob.containsTable("ProjectStatus")){
            Iterator iter = dob.getRows("ProjectStatus");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                completedProjectStatusList.add((Long) row.get("STATUSID"));
            }
        }
    	return completedProjectStatusList;
    }
    
    /**
     * Function to check whether the given Change Stage is Close or not
     * @param changeID ChangeID which has to be checked
     * @return True if the Change Stage is close or else false
     * @throws Exception
     */

    public boolean isChangeStageClose(Long changeID) throws Exception {
        // Closed means stage Close with status Completed or Canceled; a change in the Close stage
        // with any other status, or in another stage, yields false.
        Map changeEntityData = cmQuery.getTrimmedChangeDetailsForProject(changeID);
        Long statusID = (Long)changeEntityData.get("WFSTATUSID");
        Long changeCloseStageID = cmAdmin.getStageId("Close");
        Long changeCancelStatusID = cmAdmin.getStatusId(changeCloseStageID, "Canceled");
        Long changeCompletedStatusID = cmAdmin.getStatusId(changeCloseStageID, "Completed");
        if (((Long)changeEntityData.get("WFSTAGEID")).equals(changeCloseStageID) && (statusID.equals(changeCompletedStatusID) || statusID.equals(changeCancelStatusID))) {
            return true;
        }
        return false;
    }

    /**
     * Returns a one-element array [{"role": {"id", "name"}, "users": [user]}]: the role is the
     * TECHNICIAN display name, its id looked up in changeRoles by that name, and user the trimmed
     * API form of userID.
     */
    public JSONArray getChangeRoleArray(Long userID, Map CMCOCRDisplayNames, ReadOnlyMap changeRoles) throws Exception {
        JSONArray roles = new JSONArray();
        JSONObject roleJsonObject = new JSONObject();
        JSONObject role = new JSONObject();
        String name = (String) CMCOCRDisplayNames.get("TECHNICIAN");
        role.put("id", (Long) changeRoles.get(name));
        role.put("name", name); 
        JSONArray userList = new JSONArray();
        JSONObject user = UserAdminUtil.getInstance().getTrimmedUserForAPI(userID, Boolean.TRUE);
        userList.put(user);
        roleJsonObject.put("role", role);
        roleJsonObject.put("users", userList);
        roles.put(roleJsonObject);
        return roles;
    }


    /**
     * Function to return criteria for change list view in Associate changes dailog box
     * @param projectID id of the project where changes are associated
     * @return Criteria object which used for fetch the change list 
     * @throws Exception
     */

    public Criteria getChangeListViewCriteria(Long projectID, String initiatedBy) throws Exception {
        // Resolves the changes offered in the associate-changes picker into a fixed CHANGEID IN
        // list. Filters: status neither Completed nor Canceled, role rules unless the user holds
        // ModifyChanges, and exclusion of changes already linked.
        ArrayList list = new ArrayList();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        Criteria userCriteria = null;
        Criteria criteria = null;
        Criteria cabUserCriteria = null;
        Long userId = hdUtil.getUserId(); 
        Long stageID = null;
        Long changeCloseStageID = cmAdmin.getStageId("Close");
        Long changeCancelStatusID = cmAdmin.getStatusId(changeCloseStageID, "Canceled");
        Long changeCompletedStatusID = cmAdmin.getStatusId(changeCloseStageID, "Completed");

        // Only the initiator decides which stage's edit-permitting roles are looked up below.
        if("project".equals(initiatedBy)) {
            stageID = new Long(1);
        }
        else {
            stageID = new Long(4);
        }
        // Completed and Canceled ids come from the Close stage, but the filter tests WFSTATUSID
        // alone.
        criteria = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), changeCompletedStatusID, QueryConstants.NOT_EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), changeCancelStatusID, QueryConstants.NOT_EQUAL));
        // Users holding ModifyChanges skip the role filter and see every open, unlinked change.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyChanges")) {
            ArrayList roleIDList = getRoleVsStagePermissionModel(stageID, true);
            // Adds the role-mapping and CAB joins that the user criteria below refer to, so it has
            // to run before those criteria are used.
            getChangeJoinQuery(sql);
            // A change qualifies when the user is mapped to it in a role allowed to edit at the
            // chosen stage, or is its change manager; the owner, initiator and CAB clauses join
            // only when their role id is among the permitted roles.
            userCriteria = new Criteria(Column.getColumn("ChangeRoleUserMapping","USERID"), null, QueryConstants.NOT_EQUAL);
            userCriteria = userCriteria.and(new Criteria(Column.getColumn("ChangeRoleUserMapping","USERID"), userId, QueryConstants.EQUAL));
            userCriteria = userCriteria.and(new Criteria(Column.getColumn("ChangeRoleUserMapping","ROLEID"), roleIDList.toArray(), QueryConstants.IN));
            userCriteria = userCriteria.or(new Criteria(Column.getColumn("ChangeDetails","CHANGEMANAGERID"), userId, QueryConstants.EQUAL));
            if (roleIDList.contains(new Long(2))) { //Change Owner
                userCriteria = userCriteria.or(new Criteria(Column.getColumn("ChangeDetails","TECHNICIANID"), userId, QueryConstants.EQUAL));
            }
            if (roleIDList.contains(new Long(3))) { //Change Initiator
                userCriteria = userCriteria.or(new Criteria(Column.getColumn("ChangeDetails","INITIATORID"), userId, QueryConstants.EQUAL));
            }
            if (roleIDList.contains(new Long(4))) {  //CAB User
                cabUserCriteria = new Criteria(Column.getColumn("ChangeToCAB","USERID"), null, QueryConstants.NOT_EQUAL);
                cabUserCriteria = cabUserCriteria.and(new Criteria(Column.getColumn("ChangeToCAB","USERID"), userId, QueryConstants.EQUAL));
            }
            userCriteria = userCriteria.or(cabUserCriteria);
        }
        // Excludes changes already linked to this project; when the project initiates, the
        // ListView lookup also returns every project-initiated row, so changes already a child of
        // any project are hidden too, matching the rule associateProjectToChangeInDB enforces.
        JSONArray assocDetailsArray = getChangeProjectAssocDetailsAsJSONArray(projectID, null, initiatedBy, "ListView");
        ArrayList changeIdArrayList = new ArrayList();
        for (int i = 0; i < assocDetailsArray.length(); i++) {
            JSONObject assocDetailsJSON = assocDetailsArray.getJSONObject(i);
            changeIdArrayList.add(assocDetailsJSON.getLong("changeID"));
        }
        // The NOT_IN filter is added only when there is something to exclude.
        if (changeIdArrayList.size() > 0) {
            criteria = criteria.and(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeIdArrayList.toArray(), QueryConstants.NOT_IN));
        }
        if (userCriteria != null) {
            criteria = criteria.and(userCriteria);
        }
        sql.setCriteria(criteria);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if(dob.containsTable("ChangeDetails")){
            Iterator iter = dob.getRows("ChangeDetails");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Long changeID = (Long) row.get("CHANGEID");
                // The joins can return a change once per matching role or CAB row, so ids are
                // de-duplicated before building the IN list.
                if (!list.contains(changeID)) {
                    list.add(changeID);
                }
            }
        }
        Criteria returncrit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"),list.toArray(), QueryConstants.IN);
        return returncrit;
    }

    /**
     * Changes the given query in place: left joins ChangeRoleUserMapping and ChangeToCAB on
     * CHANGEID and adds their columns.
     */
    private void getChangeJoinQuery(SelectQueryImpl sql) throws Exception {
        Join join1 = new Join("ChangeDetails", "ChangeRoleUserMapping", new String[] {"CHANGEID"}, new String[] {"CHANGEID"}, "ChangeDetails", "ChangeRoleUserMapping", Join.LEFT_JOIN);
        sql.addJoin(join1); 
        Join join2 = new Join("ChangeDetails", "ChangeToCAB",new String[] {"CHANGEID"}, new String[] {"CHANGEID"}, "ChangeDetails", "ChangeToCAB", Join.LEFT_JOIN);
        sql.addJoin(join2);
        sql.addSelectColumn(Column.getColumn("ChangeRoleUserMapping","CHANGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeRoleUserMapping","ROLEID"));
        sql.addSelectColumn(Column.getColumn("ChangeRoleUserMapping","USERID"));
        sql.addSelectColumn(Column.getColumn("ChangeToCAB","CHANGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeToCAB","USERID"));
    }
    
    /**
     * Returns the ROLEID of each ChangeRolesVsStages row for the stage whose EDITPERMISSION equals
     * the flag; empty when none match.
     */
    private ArrayList getRoleVsStagePermissionModel(Long stageID,boolean editPermission) throws Exception {
        ArrayList list = new ArrayList();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeRolesVsStages"));
        sql.addSelectColumn(Column.getColumn("ChangeRolesVsStages","ROLEID"));
        sql.addSelectColumn(Column.getColumn("ChangeRolesVsStages","STAGEID"));
        Criteria criteria = new Criteria(Column.getColumn("ChangeRolesVsStages","STAGEID"), stageID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ChangeRolesVsStages","EDITPERMISSION"), editPermission, QueryConstants.EQUAL));
        sql.setCriteria(criteria);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if(dob.containsTable("ChangeRolesVsStages")){
            Iterator iter = dob.getRows("ChangeRolesVsStages");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                list.add((Long) row.get("ROLEID"));
            }
        }
        return list;
    }
    
    /**
     * Function to return criteria for Porject list view in Associate Projects dailog box
     * @param changeID id of the Change where projects are associated
     * @return Criteria object which used for fetch the Porject list 
     * @throws Exception
     */

    public Criteria getProjectListViewCriteria(Long changeID, String initiatedBy)  throws Exception {
        // Returns a subquery filter PROJECTID IN (...) for the associate-projects picker, where
        // getChangeListViewCriteria resolves ids eagerly. The inner query keeps projects the user
        // may edit, not already linked as excluded below, whose status is not completed.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProjectDetails"));
        Join projectstatusJoin = new Join("ProjectDetails", "ProjectStatus", new String[] {"STATUSID"}, new String[] {"STATUSID"}, "ProjectDetails","ProjectStatus", Join.LEFT_JOIN);
        sql.addJoin(projectstatusJoin);
        sql.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
        Long userId = hdUtil.getUserId();  
        Long defaultRole = HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userId);
        Criteria criteria  = null;
		ArrayList rolesList = PermissionUtil.getInstance().getRolesWithPermission("EditProject");
		// When the user's default project role lacks EditProject, only projects where the user is
		// a member in a role that has EditProject qualify.
		if(!PermissionUtil.getInstance().checkRoleTOPermisson(defaultRole,"EditProject")) {
			Join projectmembersJoin = new Join("ProjectDetails","ProjectMembers",new String[] {"PROJECTID"}, new String[] {"PROJECTID"},"ProjectDetails","ProjectMembers",Join.LEFT_JOIN);
			sql.addJoin(projectmembersJoin);
			criteria = new Criteria(Column.getColumn("ProjectMembers", "PROJECTROLEID"),rolesList.toArray(), QueryConstants.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("ProjectMembers", "USERID"), userId, QueryConstants.EQUAL));
		}   
		else {
            // When the default role has EditProject, every project qualifies except those where
            // the user is a member in a role without it. Example: a user whose default role can
            // edit but who is a member of project 12 in a role that cannot sees every project but
            // 12.
            SelectQueryImpl projMemberSQL = new SelectQueryImpl(Table.getTable("ProjectMembers"));
            projMemberSQL.addSelectColumn(Column.getColumn("ProjectMembers", "PROJECTID"));
            Criteria projMemberCriteria = new Criteria(Column.getColumn("ProjectMembers", "USERID"), userId, QueryConstants.EQUAL);
            projMemberCriteria = projMemberCriteria.and(new Criteria(Column.getColumn("ProjectMembers", "PROJECTROLEID"), rolesList.toArray(), QueryConstants.NOT_IN));
            projMemberSQL.setCriteria(projMemberCriteria);
            DerivedColumn projMemberDerivedColumn = new DerivedColumn("PROJECTID", projMemberSQL);
            criteria = new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projMemberDerivedColumn, QueryConstants.NOT_IN);
        }  
        // Excludes projects already linked to this change; when the change initiates, the ListView
        // lookup also returns every change-initiated row, so projects already a child of any
        // change are hidden, matching the one-parent rule checked on insert.
        JSONArray assocDetailsArray = getChangeProjectAssocDetailsAsJSONArray(null, changeID, initiatedBy, "ListView");
        ArrayList projectIdArrayList = new ArrayList();
        for (int i = 0; i < assocDetailsArray.length(); i++) {
            JSONObject assocDetailsJSON = assocDetailsArray.getJSONObject(i);
            projectIdArrayList.add(assocDetailsJSON.getLong("projectID"));
        }
        if (projectIdArrayList.size() > 0) {
            criteria = criteria.and(new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectIdArrayList.toArray(), QueryConstants.NOT_IN));
        }
        // Applied to the left-joined ProjectStatus, so only projects whose status is not completed
        // remain.
        criteria = criteria.and(new Criteria(Column.getColumn("ProjectStatus", "ISCOMPLETED"), "false", QueryConstants.EQUAL));
		sql.setCriteria(criteria);
		DerivedColumn dc = new DerivedColumn("PROJECTID", sql); 
        Criteria filterCrit = new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), dc, QueryConstants.IN);
        return filterCrit;
    }


    /*
     This function returns the JSONArray which contains Change and Project association details
    
    */

    public JSONArray getChangeProjectAssocDetailsAsJSONArray(Long projectID, Long changeID, String initiatedBy, String action) throws Exception {
        // Returns one {changeID, projectID, initiatedBy} object per ChangeToProjects row matching
        // getChangeToProjectAssocCriteria, or an empty array when none match.
        JSONArray changeProjectAssocDetailsArray = new JSONArray();
        SelectQueryImpl assocQuery = new SelectQueryImpl(Table.getTable("ChangeToProjects"));
        assocQuery.addSelectColumn(Column.getColumn("ChangeToProjects", "*"));
        Criteria assocCriteria = getChangeToProjectAssocCriteria(projectID, changeID, initiatedBy, action);
        assocQuery.setCriteria(assocCriteria);
        DataObject dob = DataAccessUtil.getInstance().get(assocQuery);
        if (dob.containsTable("ChangeToProjects")) {
            Iterator iter = dob.getRows("ChangeToProjects");
            while (iter.hasNext()) {
                JSONObject changeProjectAssocDetails = new JSONObject();
                Row row = (Row) iter.next();
                changeProjectAssocDetails.put("changeID", (Long) row.get("CHANGEID"));
                changeProjectAssocDetails.put("projectID", (Long) row.get("PROJECTID"));
                changeProjectAssocDetails.put("initiatedBy",  (String) row.get("INITIATED_BY"));
                changeProjectAssocDetailsArray.put(changeProjectAssocDetails);
            }
        }
        return changeProjectAssocDetailsArray;
    }

    /**
     * When both ids are given, the change id wins and the project id is ignored.
     */
    private Criteria getChangeToProjectAssocCriteria(Long projectID, Long changeID, String initiatedBy, String action) throws Exception {
        Criteria criteria = null;
        boolean isParentEntity = false;
        if (changeID != null) {
            criteria = new Criteria(Column.getColumn("ChangeToProjects", "CHANGEID"), changeID, QueryConstants.EQUAL);
            if ("change".equals(initiatedBy)) {
                isParentEntity = true;
            }
        }
        else {
            criteria = new Criteria(Column.getColumn("ChangeToProjects", "PROJECTID"), projectID, QueryConstants.EQUAL);
            if ("project".equals(initiatedBy)) {
                isParentEntity = true;
            }
        }
        // With "ListView", if initiatedBy names the given id's side, the id filter is ORed with
        // every row of that initiator; otherwise only the id filter applies. Other actions AND a
        // non-null initiatedBy. Example: (change 7, "change", "ListView") gives CHANGEID = 7 OR
        // INITIATED_BY = "change"; with action null, CHANGEID = 7 AND INITIATED_BY = "change".
        if ("ListView".equals(action)) {
            if (isParentEntity) {
                criteria = criteria.or(new Criteria(Column.getColumn("ChangeToProjects", "INITIATED_BY"), initiatedBy, QueryConstants.EQUAL));
            }
        }
        else if(initiatedBy != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ChangeToProjects", "INITIATED_BY"), initiatedBy, QueryConstants.EQUAL));
        }

        return criteria;
    }

    /*
        This function is common for adding and removing change and project association in Change History
        if the operation contains "ADD" the association is added,
        if it contains "REMOVE" the association is removed
        @param Operation string
        @param changeid as long
        @param projectid as long
    */

    public void addToChangeHistory(String operation, Long changeid, Long projectid) throws Exception {
        // Writes a change history row and, for ADD or REMOVE operations, a diff row on PROJECTID,
        // both in one DataObject stored by a single add call.
        DataObject dob = ResourcesUtil.getInstance().constructDataObject();
        Long userId = hdUtil.getUserId();

        Row historyRow = this.problemChangeUtil.createHistoryRow(changeid, userId, operation, "Change");
        dob.addRow(historyRow);
        Row historyDiffRow = null;
        // ADD is tested first, so an operation containing both words counts as an add, and one
        // containing neither gets a history row without a diff. An add records empty old and
        // project-id new values; a remove the reverse.
        if(operation.indexOf("ADD") != -1) {
            historyDiffRow = this.problemChangeUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "PROJECTID", "", projectid.toString(), "Change");
            dob.addRow(historyDiffRow);
        }
        else if(operation.indexOf("REMOVE") != -1) {
            historyDiffRow = this.problemChangeUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "PROJECTID", projectid.toString(), "", "Change");
            dob.addRow(historyDiffRow);
        }
        ResourcesUtil.getInstance().add(dob);
        logger.log(Level.FINE,"addToChangeHistory() historyRow:"+historyRow+"\n historyDiffRow: "+historyDiffRow);
    }
  
    /*
        Function that is used for sending notification to the *Assigned project owner* corresponding to the Change
        @param Change ID
        @param Notification Type
    */

    public void notifyProjectOwner(Long changeID, String notificationType) throws Exception {
        // Finds the project linked to the change through projectUtil and does nothing when there
        // is none.
        ProjectForm projectForm = projectUtil.getAssocProjectDetailsForChange(new Long(changeID));
        if (projectForm != null) {
            notifyProjectOwner(changeID, projectForm, notificationType);
        }
    }

    /*
        Function that is used for sending notification to the *Assigned project owner* corresponding to the Change
        @param Change ID
        @param ProjectForm object
        @param Notification Type
    */

    public void notifyProjectOwner(Long changeID, ProjectForm projectForm, String notificationType) throws Exception {
        // An owner without an email address gets no notification, and the change data is never
        // loaded.
        String emailId = hdUtil.getUserEMailID(projectForm.getOwnerid());
        if (emailId == null || emailId.equals("")) {
            return;
        }
        // Only notification types enabled in settings are sent.
        if (notificationUtil.isNotificationEnabled(notificationType)) {
            DataObject changeDO = CMSubmission.getInstance().getChangeDO(changeID);
            // While the scheduler runs, a one-time job carries the JSON input plus the email,
            // project form and change DataObject; Notify_Project_onChange_Deletion is always sent
            // inline, as is every type when the scheduler is down.
            if (JobScheduler.isJobSchedulerRunning() && !("Notify_Project_onChange_Deletion".equals(notificationType))) {
                JSONObject jobInputJson = this.getJobInputJson("Change", changeID, notificationType);
                jobInputJson.put("EMAIL_ID", emailId);
                JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
                jobInputObjectStore.addObject("ProjectForm", projectForm);
                jobInputObjectStore.addObject("Change_DO", changeDO);
                JobInput jobInput = new JobInput(jobInputJson);
                JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.CHANGE_NOTIFICATION_JOB);
            } else {
                this.sendChangeNotification(changeID, projectForm, notificationType, changeDO, emailId);
            }
        }
    }

    /*
        Function that is used for sending notification to the *Assigned Change Owner* corresponding to the Change
        @param Change ID
        @param ProjectForm object
        @param Notification Type
    */

    public void notifyChangeOwner(Long changeID, ProjectForm projectForm, String notificationType) throws Exception {
        // Proceeds only when the form's change details map has an OWNERID. With the scheduler
        // running a project-notification job keyed on the project id is queued; otherwise
        // NotifyUtil sends the single type at once.
        HashMap changeDetails = projectForm.getAssocChangeDetails(); 
        if((Long) changeDetails.get("OWNERID") != null) {
            if (JobScheduler.isJobSchedulerRunning()) {
                JSONObject jobInputJson = this.getJobInputJson("Project", projectForm.getProjectid(), notificationType);
                JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
                jobInputObjectStore.addObject("ProjectForm", projectForm);
                JobInput jobInput = new JobInput(jobInputJson);
                JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.PROJECT_NOTIFICATION_JOB);
            } else {
                ArrayList notificationTypes = new ArrayList();
                notificationTypes.add(notificationType);
                NotifyUtil.getInstance().sendNotification(projectForm,notificationTypes);
            }
        }
    }


    /**
     * Shared job input: entity name and id, the current user, the notification type, and this
     * class's name as NOTIFY_FROM.
     */
    private JSONObject getJobInputJson(String entity, Long entityid, String notificationType) throws Exception {
        JSONObject jobInputJson = new JSONObject();
        jobInputJson.put("ENTITY_NAME", (Object)entity);
        jobInputJson.put("ENTITY_ID", (Object)entityid);
        jobInputJson.put("USER_ID", (Object)hdUtil.getUserId());
        jobInputJson.put("NOTIFY_TYPE", (Object)notificationType);
        jobInputJson.put("NOTIFY_FROM", (Object)"ProjectChangeAssociationUtil");
        return jobInputJson;
    }

    /**
     * Builds the texts from the notification template and sends them to emailId for the change;
     * title holds the SUBJECT column and subject holds the CONTENT column.
     */
    public void sendChangeNotification(Long changeID, ProjectForm projectForm, String notificationType, DataObject changeDO, String emailId) throws Exception {
        Long projectID = projectForm.getProjectid();
        String projectTitle = projectForm.getTitle();
        // A null project code becomes an empty string so the replacement below never receives
        // null.
        String projectCode = "";
        if (projectForm.getProjectcode() != null) {
            projectCode = projectForm.getProjectcode();
        }
        DataObject notificationDOB = notificationUtil.getNotificationDetails(notificationType);
        Row notificationRow = notificationDOB.getRow("NotificationContent");
        String title = (String) notificationRow.get("SUBJECT");
        String subject = (String) notificationRow.get("CONTENT");
        // Placeholders are regex patterns with an escaped dollar sign; quoteReplacement keeps a $
        // or backslash in the project title or code from being read as a group reference, while
        // the numeric project id needs no quoting.
        title = title.replaceAll("\\$AssocProjectTitle", Matcher.quoteReplacement(projectTitle));
        title = title.replaceAll("\\$AssocProjectID", projectID.toString());
        title = title.replaceAll("\\$AssocProjectCode", Matcher.quoteReplacement(projectCode));
        // Project placeholders are filled first, then change fields from changeDO, then the change
        // link; the body follows the same order through cmUtil.
        title = notificationUtil.getReplacedString(title, changeDO, notificationUtil.getReplaceListForChange());
        title = problemChangeUtil.replaceLink(title, changeID, "Change");

        subject = subject.replaceAll("\\$AssocProjectTitle", Matcher.quoteReplacement(projectTitle));
        subject = subject.replaceAll("\\$AssocProjectID", projectID.toString());
        subject = subject.replaceAll("\\$AssocProjectCode", Matcher.quoteReplacement(projectCode));
        subject = cmUtil.getReplacedString(subject,changeDO,notificationUtil.getReplaceListForChange(),null);
        Hashtable hashTable =  cmUtil.replaceLink(title, subject, projectForm.getOwnerid(), changeID);
        // replaceLink returns the final texts under the keys subject and content, and those are
        // what get sent.
        problemChangeUtil.sendNotification(changeID, emailId, (String) hashTable.get("subject"), (String) hashTable.get("content"), new Long(1), null,  notificationType,"Change");
    }

    //Methods For Handling Parent Child Changes

    /** 
     * Function that returns the list of all child changes associated for the perticular Project 
     * @param projectForm The object of *ProjectForm*
     * @return ArrayList<Long> List of child change ID's
     * @throws Exception
     */

    public ArrayList<Long> getParentChildChanges(ProjectForm projectForm) throws Exception {
        // Used when a project is deleted. Returns the project's project-initiated changes (its
        // children); a change-initiated row names the parent change, whose owner is notified with
        // Notify_Change_on_project_deletion during this call.
        ArrayList<Long> childChangeIDs = new ArrayList<Long>();
        Long parentChangeID = null;
        SelectQueryImpl assocQuery = new SelectQueryImpl(Table.getTable("ChangeToProjects"));
        assocQuery.addSelectColumn(Column.getColumn("ChangeToProjects", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ChangeToProjects", "PROJECTID"), projectForm.getProjectid(), QueryConstants.EQUAL);
        assocQuery.setCriteria(criteria);
        DataObject dob = DataAccessUtil.getInstance().get(assocQuery);
        if (dob.containsTable("ChangeToProjects")) {
            Iterator iter = dob.getRows("ChangeToProjects");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Long changeID = (Long) row.get("CHANGEID");
                if ("project".equals((String) row.get("INITIATED_BY"))) {
                    childChangeIDs.add(changeID);
                }
                else {
                    // If several change-initiated rows are read, the last one becomes the parent.
                    parentChangeID = changeID;
                }
            }
            if (parentChangeID != null) {
                projectForm.setChangeid(parentChangeID);
                notifyChangeOwner(parentChangeID, projectForm, "Notify_Change_on_project_deletion");
            }
        }
        return childChangeIDs;
    }

    /** 
     * Function that cancel the child changes once after corresponding project deleted
     * @param ArrayList childChangeIDs
     * @param projectId
     * @throws Exception
     */

    public void cancelChildChangeOnProjectDelete(ArrayList childChangeIDs, Long projectId) throws Exception {
        // Cancels each listed child change not already Completed or Canceled, provided the user is
        // associated with it and holds approve permission on the Close stage; other changes are
        // skipped without a message.
        Iterator iter = childChangeIDs.iterator();
        Long changeCloseStageID = cmAdmin.getStageId("Close");
        Long changeCancelStatusID = cmAdmin.getStatusId(changeCloseStageID, "Canceled");
        Long changeCompletedStatusID = cmAdmin.getStatusId(changeCloseStageID, "Completed");
        Long userId = hdUtil.getUserId();
        // Built for the current user; supplies the status comment filled with the deleted
        // project's id.
        SDResourceBundle bnd = new SDResourceBundle(userId);
        while(iter.hasNext()) {
            Long changeID = (Long) iter.next();
            Criteria changeCriteria = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeID, QueryConstants.EQUAL);
            DataObject changeDO = DataAccessUtil.getInstance().get("ChangeDetails", changeCriteria);
            Row changeDORow = changeDO.getFirstRow("ChangeDetails");
            Long currentStatusID = (Long)changeDORow.get("WFSTATUSID");
            if (!currentStatusID.equals(changeCompletedStatusID) && !currentStatusID.equals(changeCancelStatusID)) {
                if (cmAcc.isUserAssociatedToChange(changeID, userId) && cmAcc.isUserHasSpecificPermission(null, changeID.toString(), cmAdmin.getStageId("Close").toString(), userId.toString(), "approve")) {
                    Long wfID = (Long)changeDORow.get("WFID");
                    String comments = bnd.getString("sdp.project.associate.change.ondelete.changestatuscomment", new Object[] {projectId.toString()});
                    // Moves the change to the Close stage with status Canceled under its workflow
                    // id, then resets the thread-local state before the next change.
                    cmAcc.updateChangeStatusDetails(null, changeID.toString(), changeCloseStageID.toString(), null, "edit", changeCancelStatusID.toString(), wfID.toString(), comments);
                    cmUtil.resetThreadLocal();
                }
            }
        }
    }

    /** 
     * Function that returns the list of all child projects associated for the perticular Change 
     * @param changeId The ID of the corresponding Change Object
     * @return ArrayList<Long> List of child project ID's
     * @throws Exception
     */

    public ArrayList<Long> getParentChildProjects(Long changeId) throws Exception {
        // Used when a change is deleted. Returns change-initiated projects that are open and
        // editable by the user; a project-initiated row names the parent project, whose owner is
        // notified with Notify_Project_onChange_Deletion.
        ArrayList<Long> childProjectIDs = new ArrayList<Long>();
        ArrayList<Long> projectIDs = new ArrayList<Long>();
        SelectQueryImpl assocQuery = new SelectQueryImpl(Table.getTable("ChangeToProjects"));
        assocQuery.addJoin(new Join("ChangeToProjects", "ProjectDetails", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, Join.LEFT_JOIN));
        assocQuery.addSelectColumn(Column.getColumn("ChangeToProjects", "*"));
        assocQuery.addSelectColumn(Column.getColumn("ProjectDetails", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ChangeToProjects", "CHANGEID"), changeId, QueryConstants.EQUAL);
        assocQuery.setCriteria(criteria);
        DataObject dob = DataAccessUtil.getInstance().get(assocQuery);
        if (dob.containsTable("ChangeToProjects")) {
            // Without projects-tab access no project is eligible and the result is empty, though
            // the parent project's owner is still notified below.
            if (ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()) {
                Long projectCancelStatusID = ProjectConfigUtil.getInstance().getProjectStatusID("Canceled");
                Long projectCloseStatusID = ProjectConfigUtil.getInstance().getProjectStatusID("Closed");
                Iterator projectDetailsIter = dob.getRows("ProjectDetails");
                while (projectDetailsIter.hasNext()) {
                    Row row = (Row) projectDetailsIter.next();
                    Long projectID = (Long) row.get("PROJECTID");
                    Long statusID = (Long) row.get("STATUSID");
                    // Eligible projects are neither Closed nor Canceled and pass the EditProject
                    // check.
                    if (!projectCloseStatusID.equals(statusID) && !projectCancelStatusID.equals(statusID)) {
                        if (projectPermissionUtil.isUserPermittedTo("EditProject", projectID, null, null)) {
                            projectIDs.add(projectID);
                        }
                    }
                }
            }
            ProjectForm projectForm = null;
            Iterator assocIter = dob.getRows("ChangeToProjects");
            while (assocIter.hasNext()) {
                Row row = (Row) assocIter.next();
                Long projectID = (Long)row.get("PROJECTID");
                String initiatedBy = (String)row.get("INITIATED_BY");
                // A change-initiated project that failed the eligibility checks is left out; among
                // project-initiated rows the last one read supplies the form.
                if ("change".equals(initiatedBy) && projectIDs.contains(projectID)) {
                    childProjectIDs.add(projectID);
                }
                else if ("project".equals(initiatedBy)) {
                    projectForm = projectUtil.getProjectDetails(projectID);
                }
            }
            if (projectForm != null) {
                notifyProjectOwner(changeId, projectForm, "Notify_Project_onChange_Deletion");
            }
        }
        return childProjectIDs;
    }

    /** 
     * Function tht cancels the list of the projects once after the corresponding Change has been deleted
     * @param childProjectIDs ArrayList of projectIDs associated for a perticular change
     * @throws Exception
     */

    public void cancelChildProjectOnChangeDelete(ArrayList childProjectIDs) throws Exception {
        // Sets each listed project's status to Canceled and saves it, applying no checks of its
        // own; the ids are expected to be filtered already, as getParentChildProjects does.
        Iterator iter = childProjectIDs.iterator();
        while(iter.hasNext()) {
            Long projectID = (Long) iter.next();
            DataObject dob = projectUtil.getProjectDetailsDO(projectID);
            // A fresh form is filled from the loaded record, so it carries the stored values with
            // only the status replaced before the update.
            ProjectForm projectForm = ProjectUtil.getInstance().getProjectForm();
            SDFormUtil.getInstance().updateDOTOForm(dob, projectForm, projectUtil.getProjectDBTOJForm());
            projectForm.setStatusid(ProjectConfigUtil.getInstance().getProjectStatusID("Canceled"));
            projectUtil.updateProjectToDB(dob, projectForm);
        }
    }
}
