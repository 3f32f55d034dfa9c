/*
 * Handles project create, view, update, assign, delete and change-association requests, and builds
 * the queries and counts that project lists and Gantt views read. Each request handler checks
 * permission through ProjectPermissionUtil, copies request parameters into a ProjectForm with the
 * html-to-form map, turns the form into a DataObject with the table-to-form map, persists it, then
 * writes history and sends notifications. Handlers return a view name string and pass exceptions
 * to MessageUtil instead of rethrowing. The two mapping tables must stay in step, because a field
 * reaches the database only when its form property appears in both. messageUtil and
 * projectreqassocUtil are set only inside getInstance, so code that uses them relies on the
 * instance having been obtained that way.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.tasks.TaskAssocentityUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Stateless apart from the static singleton and helper references; every request's data travels in
 * the request wrapper and ProjectForm objects.
 */
public class ProjectUtil {

    private static Logger logger = Logger.getLogger(ProjectUtil.class.getName());

    /**
     * Shared by all callers; written once under the lock in getInstance and only read afterwards.
     */
    private static ProjectUtil projectUtil = null;
    private static ServiceDeskUtil sdeskUtil = null;
    private static MessageUtil messageUtil = null;
    private static ProjectRequestAssociationUtil projectreqassocUtil = null;

    /**
     * Creates the singleton and its three helper references together inside the null check, so
     * after the first call all four are non-null. Synchronizing the whole method makes concurrent
     * first calls build only one instance.
     */
    public static synchronized ProjectUtil getInstance() throws Exception {
        if (projectUtil == null) {
            projectUtil = new ProjectUtil();
            sdeskUtil = ServiceDeskUtil.getInstance();
            messageUtil = MessageUtil.getInstance();
            projectreqassocUtil = ProjectRequestAssociationUtil.getInstance();
        }
        return projectUtil;
    }

    /**
     * Maps request parameter names to ProjectForm property names for
     * SDFormUtil.loadEntityhtmlTOJForm. A LinkedHashMap keeps insertion order, so fields are
     * handled in the order listed. The keys are the parameter names as sent: "createddate" feeds
     * Createdtime, and the upper-case CHANGEID, SITEID and WORKORDERID parameters feed Changeid,
     * SiteID and WORKORDERID. A new map is built on each call, so a caller may change it freely.
     */
    public Map getProjecthtmlTOJForm() throws Exception {
        Map htmlTOJForm = new LinkedHashMap();
        htmlTOJForm.put("actualendtime", "Actualendtime");
        htmlTOJForm.put("projectid", "Projectid");
        htmlTOJForm.put("scheduledendtime", "Scheduledendtime");
        htmlTOJForm.put("createdby", "Createdby");
        htmlTOJForm.put("createddate", "Createdtime");
        htmlTOJForm.put("scheduledstarttime", "Scheduledstarttime");
        htmlTOJForm.put("title", "Title");
        htmlTOJForm.put("actualstarttime", "Actualstarttime");
        htmlTOJForm.put("projectedend", "Projectedend");
        htmlTOJForm.put("statusid", "Statusid");
        htmlTOJForm.put("priorityid", "Priorityid");
        htmlTOJForm.put("ownerid", "Ownerid");
        htmlTOJForm.put("projectcode", "Projectcode");
        htmlTOJForm.put("projecttypeid", "Projecttypeid");
        htmlTOJForm.put("estimatedhours", "Estimatedhours");
        htmlTOJForm.put("actualtaskhours", "Actualtaskhours");
        htmlTOJForm.put("estimatedcost", "Estimatedcost");
        htmlTOJForm.put("tot_taskhours_cost", "Tot_taskhours_cost");
        htmlTOJForm.put("description", "Description");
        htmlTOJForm.put("CHANGEID", "Changeid");
        htmlTOJForm.put("SITEID", "SiteID");
		htmlTOJForm.put("WORKORDERID", "WORKORDERID");
        return htmlTOJForm;
    }

    /**
     * Maps "Table:COLUMN" keys to ProjectForm properties so SDFormUtil can move values between a
     * DataObject and the form in either direction. Most keys are columns; the two extra keys below
     * hold the parent key and the child key list for the same helpers. Hashtable accepts no null
     * keys or values, so every entry must be non-null.
     */
    public Hashtable getProjectDBTOJForm() throws Exception {
        Hashtable dbToJForm = new Hashtable();
        dbToJForm.put("ProjectDetails:ACTUALENDTIME", "Actualendtime");
        dbToJForm.put("ProjectDetails:PROJECTID", "Projectid");
        dbToJForm.put("ProjectDetails:SCHEDULEDENDTIME", "Scheduledendtime");
        dbToJForm.put("ProjectDetails:CREATEDBY", "Createdby");
        dbToJForm.put("ProjectDetails:CREATEDTIME", "Createdtime");
        dbToJForm.put("ProjectDetails:SCHEDULEDSTARTTIME", "Scheduledstarttime");
        dbToJForm.put("ProjectDetails:TITLE", "Title");
        dbToJForm.put("ProjectDetails:ACTUALSTARTTIME", "Actualstarttime");
        dbToJForm.put("ProjectDetails:PROJECTEDEND", "Projectedend");
        dbToJForm.put("ProjectDetails:STATUSID", "Statusid");
        dbToJForm.put("ProjectDetails:PRIORITYID", "Priorityid");
        dbToJForm.put("ProjectDetails:OWNERID", "Ownerid");
        dbToJForm.put("ProjectDetails:PROJECTCODE", "Projectcode");
        dbToJForm.put("ProjectDetails:PROJECTTYPEID", "Projecttypeid");
        dbToJForm.put("ProjectDetails:SITEID", "SiteID");
        dbToJForm.put("ProjectEstimations:ESTIMATEDHOURS", "Estimatedhours");
        dbToJForm.put("ProjectEstimations:ACTUALTASKHOURS", "Actualtaskhours");
        dbToJForm.put("ProjectEstimations:ESTIMATEDCOST", "Estimatedcost");
        dbToJForm.put("ProjectEstimations:TOT_TASKHOURS_COST", "Tot_taskhours_cost");
        dbToJForm.put("ProjectDescription:DESCRIPTION", "Description");
        dbToJForm.put("ChangeToProjects:CHANGEID", "Changeid");
        dbToJForm.put("WOToProjects:WORKORDERID", "WORKORDERID");

        // Each child table here holds its own PROJECTID, which must take the ProjectDetails key
        // shown under uvhPKColumn. A new child table mapped above also needs its key column listed
        // here.
        String[] uvhFKList = {"ProjectEstimations:PROJECTID", "ProjectDescription:PROJECTID", "ChangeToProjects:PROJECTID","WOToProjects:PROJECTID"};
        dbToJForm.put("uvhFKList", uvhFKList);
        dbToJForm.put("uvhPKColumn", "ProjectDetails:PROJECTID");

        return dbToJForm;
    }

    /**
     * Adds a project from the submitted form. A denied user goes back to "ProjectList" before
     * anything is read, and no message is added. On success the next view depends on the submit
     * action and on which link id the form carries.
     */
    public String addProject(SDRequestWrapper request) throws Exception {
        String returnTo = "ProjectList";
        Boolean isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo(request, "AddProject", null,null);
        if (!isPermitted) {
            return returnTo;
        }
        try {
            ProjectForm projectForm = new ProjectForm();
            SDFormUtil.getInstance().loadEntityhtmlTOJForm(projectForm, request, getProjecthtmlTOJForm());
            addProjectToDB(projectForm);
            // Runs after addProjectToDB because the project id exists only once the insert has
            // produced it. The creating user becomes the first member.
            ProjectMembersUtil.getInstance().addProjectMember(ServiceDeskUtil.getInstance().getUserId(), projectForm.getProjectid());
            messageUtil.loadMessageFromForm(request, projectForm);
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.project.addnew.successmessage"));
            // "SaveAndAddNew" returns before the form is stored on the request, so the next page
            // opens empty.
            if ("SaveAndAddNew".equals(request.getParameter("submitaction"))) {
                return "NewProject";
            }
            request.setAttribute("ProjectForm", projectForm);
            returnTo = "ViewProject";
            // Checked in this order, a form that carries both a change id and a work order id ends
            // on "ProjectToRequest", because the later test overwrites the earlier result.
            if(projectForm.getChangeid() != null){
                returnTo = "ProjectToChange";
            }
			if(projectForm.getWORKORDERID() != null){
                returnTo = "ProjectToRequest";
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occuered While Adding new Project" + e);
            e.printStackTrace();
            messageUtil.handleServiceDeskException(request, e);
        }
        return returnTo;
    }

    /**
     * Inserts the project and all mapped child rows in one add call, then runs the side effects
     * that need the new id. Steps after the insert depend on the id set on the form.
     */
    private ProjectForm addProjectToDB(ProjectForm projectForm) throws Exception {
        DataObject dob = SDFormUtil.getInstance().loadFormToDO(projectForm, getProjectDBTOJForm());
        // loadFormToDO builds rows for every mapped table. The link rows are dropped when the form
        // has no change or work order id, so no link row is stored with an empty id.
        if(projectForm.getChangeid() == null){
            dob.deleteRows("ChangeToProjects", (Criteria) null);
        }
	if(projectForm.getWORKORDERID() == null){
            dob.deleteRows("WOToProjects", (Criteria) null);
        }
        dob = ResourcesUtil.getInstance().add(dob);
        CommonUtil.getInstance().updateImageURLInDOB(dob, projectForm);
        // PROJECTID is produced by the insert and read back from the returned DataObject.
        // Notifications, work order history and both history records below all use it.
        projectForm.setProjectid(dob.getFirstValue("ProjectDetails", "PROJECTID"));
        triggerProjectNotifications(projectForm);
        if (projectForm.getWORKORDERID() != null) {
            // Flags the linked work order as having a project. Delete reverses this for both live
            // and archived work orders.
            WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASPROJECT", true, projectForm.getWORKORDERID());
			 projectreqassocUtil.addToWOHistory("ADD_Project", projectForm.getWORKORDERID(), projectForm.getProjectid());
 // A work order link records an extra "requestAssociation" history entry on top of the "project"
 // ADD entry written below.
 HistoryUtil.getInstance().createEntityHistory(null, projectForm, "requestAssociation", "ADD", projectForm.getProjectid());
        }
        if(projectForm.getChangeid() != null){
            addToChangeHistory("ADD_Project",projectForm.getChangeid(), projectForm.getProjectid() );
        }
        HistoryUtil.getInstance().createEntityHistory(null, projectForm, "project", "ADD", projectForm.getProjectid());
        // Copies the stored row values back into the form so the caller shows what was saved,
        // including generated values.
        SDFormUtil.getInstance().updateDOTOForm(dob, projectForm, getProjectDBTOJForm());
        return projectForm;
    }

    /**
     * Loads the project before checking permission, so the form is on the request even when the
     * result is "AuthError". A user without ViewProject but with ViewProjectTask gets the
     * restricted view. A missing or non-numeric projectid makes new Long throw; the catch turns
     * that into "ProjectList".
     */
    public String viewProject(SDRequestWrapper request) throws Exception {
        String returnTo = "ProjectList";
        try {
            String projectId = request.getParameter("projectid");
            ProjectForm form = getProjectDetails(new Long(projectId));
            request.setAttribute("ProjectForm", form);
            Boolean isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo(request, "ViewProject", new Long(projectId), null);
            if (!isPermitted) {
                isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo(request, "ViewProjectTask", new Long(projectId), ServiceDeskUtil.getInstance().getUserId());
                if (isPermitted) {
                    // Clears any status message carried in the request before the restricted page
                    // is shown.
                    request.setAttribute("StatusMessage", null);
                    returnTo = "RestrictProjectDetails";
                } else {
                    returnTo = "AuthError";
                }
            } else {
                returnTo = "ViewProject";
            }
            // getProjectDetails returns a form with a null projectid when no row matched. That
            // case overrides any permission result and sends the user back to the list.
            if(form.getProjectid() == null){
                returnTo =  "ProjectList";
            }
            // The recent-items list is updated on every path that gets this far, including the
            // restricted and denied ones, unless the feature is turned off.
            boolean disableRecentItems = HdServiceDeskUtil.getInstance().isRecentItemsDisabled();
            if(!disableRecentItems)
            HdServiceDeskUtil.getInstance().updateRecentItemsList(form.getProjectid(), "Project", HdServiceDeskUtil.getInstance().getUserId(), form.getTitle());
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occuered While Viewing Project" + e);
            e.printStackTrace();
            messageUtil.handleServiceDeskException(request, e);
        }
        return returnTo;
    }

    /**
     * Edits an existing project. The form starts from the stored values and then takes the request
     * values on top, so a field the loader does not set keeps what is already stored. A denied
     * edit returns "ProjectList" without a message.
     */
    public String updateProject(SDRequestWrapper request) throws Exception {
        String returnTo = "ProjectList";
        try {
            String projectId = request.getParameter("projectid");
            Boolean isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo(request, "EditProject", new Long(projectId), null);
            if (!isPermitted) {
                return returnTo;
            }
            DataObject dob = getProjectDetailsDO(new Long(projectId));
            ProjectForm presentForm = new ProjectForm();
            SDFormUtil.getInstance().updateDOTOForm(dob, presentForm, getProjectDBTOJForm());
            SDFormUtil.getInstance().loadEntityhtmlTOJForm(presentForm, request, getProjecthtmlTOJForm());
            updateProjectToDB(dob, presentForm);
            request.setAttribute("ProjectForm", presentForm);
            messageUtil.loadMessageFromForm(request, presentForm);
            returnTo = "ViewProject";
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occuered While Updating Project" + e);
            e.printStackTrace();
            messageUtil.handleServiceDeskException(request, e);
        }
        return returnTo;
    }

    /**
     * Shared by updateProject and assignProject. prevForm must be copied from dob before
     * updateFormToDO writes the new values into it, or the history diff and change flags would
     * compare the new values with themselves.
     */
    private void updateProjectToDB(DataObject dob, ProjectForm presentForm) throws Exception {
        ProjectForm prevForm = new ProjectForm();
        SDFormUtil.getInstance().updateDOTOForm(dob, prevForm, getProjectDBTOJForm());
        dob = SDFormUtil.getInstance().updateFormToDO(dob, presentForm, getProjectDBTOJForm());
        dob = ResourcesUtil.getInstance().update(dob);
        CommonUtil.getInstance().updateImageURLInDOB(dob, presentForm);
        // Refreshes presentForm from the updated DataObject so the history and notifications below
        // see stored values.
        SDFormUtil.getInstance().updateDOTOForm(dob, presentForm, getProjectDBTOJForm());
        HistoryUtil.getInstance().createEntityHistory(prevForm, presentForm, "project", "UPDATE", presentForm.getProjectid());
        // Must run before the site test and before triggerProjectNotifications, because it clears
        // the owner, status and site change flags when the values did not change.
        setProjectUpdates(prevForm, presentForm);
        if (presentForm.getIsSiteChanged()) {
            // A site change is copied to every task linked to the project in a single update.
            updateProjectTasksSite(presentForm.getProjectid(), presentForm.getSiteID());
        }
        triggerProjectNotifications(presentForm);
    }

    /**
     * Deletes each checked project the user may delete and gathers the denied ids for one error
     * message. A request with no "checkbox" values fails at the loop and is reported through
     * handleServiceDeskException. An exception part way through stops the loop: projects already
     * deleted stay deleted, and no summary message is added.
     */
    public String deleteProject(SDRequestWrapper request) throws Exception {
        String returnTo = "ProjectList";
        String projectIds[] = (String[]) request.getParameterValues("checkbox");
        Boolean isPermitted = false;
        try {
            ArrayList failedList = new ArrayList();
            ArrayList successList = new ArrayList();
            for (int i = 0; i < projectIds.length; i++) {
                Long projectId = new Long(projectIds[i]);
                // Permission is checked per id with a null request, so one denied project does not
                // block the others.
                isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo(null, "DeleteProject", projectId, null);
                if (!isPermitted) {
                    failedList.add(projectId);
                } else {
                    // The form and attachment paths are read before the delete, because the
                    // history entry and the file removal need them after the rows are gone.
                    ProjectForm form = getProjectDetails(projectId);
                    List attachmentPath = AttachmentUtil.getInstance().getAttachmentsPathList("project", projectId, null);
                    Criteria critWTP = new Criteria(Column.getColumn("WOToProjects", "PROJECTID"), projectId, 0);
                    DataObject wtpDO = DataAccess.get("WOToProjects", critWTP);
                    for (Iterator itrWTP = wtpDO.getRows("WOToProjects", critWTP); itrWTP.hasNext();) {
                        Row wtpRow = (Row) itrWTP.next();
                        // Column index 2 of each WOToProjects row is used as the work order id
                        // whose HASPROJECT flag is cleared.
                        WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASPROJECT", false, (Long) wtpRow.get(2));
                    }
                    Criteria critArcWTP = new Criteria(Column.getColumn("Arc_WOToProjects", "PROJECTID"), projectId, 0);
                    DataObject wtpArcDO = DataAccess.get("Arc_WOToProjects", critArcWTP);
                    // Archived work orders get the same HASPROJECT reset through a direct update
                    // on Arc_WorkOrder, keyed by the same column index of the Arc_WOToProjects
                    // row.
                    for (Iterator itrArcWTP = wtpArcDO.getRows("Arc_WOToProjects", critArcWTP); itrArcWTP.hasNext();) {
                        Row wtpArcRow = (Row) itrArcWTP.next();
                        UpdateQueryImpl mappedFieldUpdateQuery = new UpdateQueryImpl("Arc_WorkOrder");
                        Criteria critArcWO = new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), (Long)wtpArcRow.get(2), 0);
                        mappedFieldUpdateQuery.setCriteria(critArcWO);
                        mappedFieldUpdateQuery.setUpdateColumn("HASPROJECT", false);
                        ResourcesUtil.getInstance().update(mappedFieldUpdateQuery);
                    }
                    Criteria crit = new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectId, 0);
                    // Deletes by ProjectDetails criteria; whether child rows go with it depends on
                    // the persistence layer's cascade setup.
                    ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
                    AttachmentUtil.getInstance().deleteAttachments(attachmentPath);
                    HistoryUtil.getInstance().createEntityHistory(null, form, "project", "DELETE", projectId);
                    successList.add(projectId);
                    CommonUtil.getInstance().deleteDescriptionInlineImages("Project", projectId.toString(), "");

                }
            }
            if (successList.size() > 0) {
                String[] taskStr = {successList.toString()};
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.project.delete.successmessage"));
            }
            // Only the failure message lists the ids; for example denied ids 101 and 205 show as
            // "[101, 205]".
            if (failedList.size() > 0) {
                String[] taskStr = {failedList.toString()};
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.common.operation.autherror", taskStr));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occuered While Deleting Project" + e);
            e.printStackTrace();
            messageUtil.handleServiceDeskException(request, e);
        }
        // Always returns the list view, whether the deletes succeeded, were denied or failed.
        return "ProjectList";
    }

    /**
     * Issues one UPDATE that sets TaskDetails.SITEID for every TASKID returned by the
     * TaskToProjects subquery for the project, with operator 8 comparing TASKID against that
     * subquery. Nothing is changed when the project has no tasks.
     */
    private void updateProjectTasksSite(Long projectid, Long siteID) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("TaskDetails");
        updateQuery.setUpdateColumn("SITEID", siteID);
        updateQuery.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID"), getProjectTaskIDsDC(projectid), 8));
        ResourcesUtil.getInstance().update(updateQuery);
    }

    /**
     * Wraps a subquery of the project's task ids as a DerivedColumn so it can serve as the
     * right-hand side of a criteria.
     */
    private DerivedColumn getProjectTaskIDsDC(Long projectid) throws Exception {
        SelectQuery tasksSelectQuery = new SelectQueryImpl(Table.getTable("TaskToProjects"));
        tasksSelectQuery.addSelectColumn(Column.getColumn("TaskToProjects", "TASKID"));
        tasksSelectQuery.setCriteria(new Criteria(Column.getColumn("TaskToProjects", "PROJECTID"), projectid, 0));
        return new DerivedColumn("TASKID", tasksSelectQuery);

    }

    /**
     * Changes only the owner. presentForm starts as a copy of the stored values, so history and
     * notifications see just the owner difference, which can fire the assign and reassign
     * notifications. A denied user returns "ProjectList" before any read.
     */
    public String assignProject(SDRequestWrapper request, Long projectId, Long ownerid) throws Exception {
        String returnTo = "ProjectList";
        Boolean isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo(request, "EditProject", projectId, null);
        if (!isPermitted) {
            return returnTo;
        }
        try {
            DataObject dob = getProjectDetailsDO(projectId);
            ProjectForm prevForm = new ProjectForm();
            SDFormUtil.getInstance().updateDOTOForm(dob, prevForm, getProjectDBTOJForm());
            ProjectForm presentForm = new ProjectForm();
            SDFormUtil.getInstance().updateDOTOForm(dob, presentForm, getProjectDBTOJForm());
            presentForm.setOwnerid(ownerid);
            updateProjectToDB(dob, presentForm);
            SDFormUtil.getInstance().updateDOTOForm(dob, presentForm, getProjectDBTOJForm());
            request.setAttribute("ProjectForm", presentForm);
            messageUtil.loadMessageFromForm(request, presentForm);
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.project.assign.successmessage"));
            returnTo = "ViewProject";
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occuered While Assigning Project" + e);
            e.printStackTrace();
            messageUtil.handleServiceDeskException(request, e);
        }
        return returnTo;
    }

    /**
     * Puts the project's history on the request for the history fragment. "range" defaults to 0
     * when absent; a non-numeric value throws NumberFormatException out of this method, since
     * nothing here catches it.
     */
    public String viewProjectHistory(HttpServletRequest request) throws Exception {
        String projectId = request.getParameter("projectid");
        int range = 0;
        if (request.getParameter("range") != null) {
            range = Integer.parseInt(request.getParameter("range"));
        }
        HashMap historyMap = ProjectHistoryUtils.getInstance().getProjectHistoryMap(new Long(projectId), request, range);
        request.setAttribute("EntityHistoryMap", historyMap);
        request.setAttribute("targetDiv", "ProjectHistory_DIV");
        // The "view more" link calls this same action again for the same project as a sub-request.
        request.setAttribute("viewMoreURL", "/ProjectAction.do?submitaction=ViewHistory&projectid=" + projectId + "&SUBREQUEST=true");
        return "ProjectHistory";
    }

    /**
     * Base project query: all ProjectDetails and ProjectEstimations columns. PROJECTID is also
     * selected under the alias "Projectid", which matches the form property name.
     */
    public SelectQueryImpl getProjectSelectQuery() throws Exception {
        SelectQueryImpl projectQuery = new SelectQueryImpl(Table.getTable("ProjectDetails"));
        projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID", "Projectid"));
        projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "*"));
        projectQuery.addJoin(new Join("ProjectDetails", "ProjectEstimations", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, 1));
        projectQuery.addSelectColumn(Column.getColumn("ProjectEstimations", "*"));
        return projectQuery;
    }

    /**
     * Adds description and change-link columns to the base query. WOToProjects is not joined, so
     * the WORKORDERID mapping finds no rows on forms loaded through this query.
     */
    public SelectQueryImpl getProjectDetailsSelectQuery() throws Exception {
        SelectQueryImpl projectDetailsQuery = getProjectSelectQuery();
        projectDetailsQuery.addJoin(new Join("ProjectDetails", "ProjectDescription", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, 1));
        projectDetailsQuery.addSelectColumn(Column.getColumn("ProjectDescription", "*"));
        projectDetailsQuery.addJoin(new Join("ProjectDetails", "ChangeToProjects", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, 1));
        projectDetailsQuery.addSelectColumn(Column.getColumn("ChangeToProjects", "*"));
        return projectDetailsQuery;
    }

    /**
     * Does not check that the project exists; for an unknown id it returns a form with a null
     * projectid, which viewProject treats as "not found".
     */
    public ProjectForm getProjectDetails(Long projectId) throws Exception {
        DataObject dob = getProjectDetailsDO(projectId);
        ProjectForm form = new ProjectForm();
        SDFormUtil.getInstance().updateDOTOForm(dob, form, getProjectDBTOJForm());
        return form;
    }

    /**
     * Returns TITLE, PROJECTCODE and OWNERID for one project, or an empty map when no row matched.
     */
    public HashMap getProjectTrimmedDetails(Long projectid) throws Exception {
        SelectQueryImpl projectQuery = new SelectQueryImpl(Table.getTable("ProjectDetails"));
        projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
        projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTCODE"));
        projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "TITLE"));
        projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "OWNERID"));
        projectQuery.setCriteria(new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectid, 0));
        DataObject dob = DataAccessUtil.getInstance().get(projectQuery);
        HashMap map = new HashMap();
        if (dob.containsTable("ProjectDetails")) {
            map.put("TITLE", dob.getFirstValue("ProjectDetails", "TITLE"));
            map.put("PROJECTCODE", dob.getFirstValue("ProjectDetails", "PROJECTCODE"));
            map.put("OWNERID", dob.getFirstValue("ProjectDetails", "OWNERID"));
        }
        return map;
    }

    /**
     * Returns the project's STATUSID, or null when no row matched.
     */
    public Long getProjectStatus(Long projectid) throws Exception {
        SelectQueryImpl projectQuery = new SelectQueryImpl(Table.getTable("ProjectDetails"));
        projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "STATUSID"));
        projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
        projectQuery.setCriteria(new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectid, 0));
        DataObject dob = DataAccessUtil.getInstance().get(projectQuery);
        if (dob.containsTable("ProjectDetails")) {
            return (Long) dob.getFirstValue("ProjectDetails", "STATUSID");
        }
        return null;
    }

    /**
     * Used by view, update, assign and getProjectDetails, so all of them read the same joined
     * column set.
     */
    private DataObject getProjectDetailsDO(Long projectId) throws Exception {
        SelectQueryImpl sql = getProjectDetailsSelectQuery();
        sql.setCriteria(new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectId, 0));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        return dob;
    }

    /**
     * Lists the id and title of the projects the user may see, ordered by SCHEDULEDSTARTTIME (the
     * true flag asks for ascending order).
     */
    private SelectQueryImpl getProjectID_TitleSQL() throws Exception {
        SelectQueryImpl projectQuery = new SelectQueryImpl(Table.getTable("ProjectDetails"));
        projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
        projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "TITLE"));
        Criteria crit = ProjectPermissionUtil.getInstance().getProjectListCriteria("ProjectDetails");
        projectQuery.addSortColumn(new SortColumn(Column.getColumn("ProjectDetails", "SCHEDULEDSTARTTIME"), true));
        if (crit != null) {
            projectQuery.setCriteria(crit);
        }
        return projectQuery;
    }

    /**
     * Returns project id to title in scheduled start order, filtered by status and by the user's
     * project permission. The two filters are combined as follows: both present are ANDed, either
     * alone is used as is, and with neither the query keeps no filter. Passing a non-null
     * projectToTime also selects the scheduled start and end columns and has GanttUtil record each
     * project's times in that map.
     */
    public LinkedHashMap getProjectID_TitleMap(Long projectStatus, HashMap projectToTime) throws Exception {
        SelectQuery sql = getProjectID_TitleSQL();
        if (projectToTime != null) {
            sql.addSelectColumn(Column.getColumn("ProjectDetails", "SCHEDULEDSTARTTIME"));
            sql.addSelectColumn(Column.getColumn("ProjectDetails", "SCHEDULEDENDTIME"));
        }
        Criteria crit = getProjectListStatusCriteria(projectStatus);
        Criteria crit1 = ProjectPermissionUtil.getInstance().getProjectListCriteria("ProjectDetails");
        if (crit != null && crit1 != null) {
            // setCriteria below replaces the criteria set in getProjectID_TitleSQL, so the
            // permission filter is joined in again here rather than relied on from there.
            crit = crit.and(crit1);
        } else if (crit1 != null) {
            crit = crit1;
        }
        if (crit != null) {
            sql.setCriteria(crit);
        }
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        LinkedHashMap projectMap = new LinkedHashMap();
        Row row;
        ArrayList<LinkedHashMap> reportList = new ArrayList();
        for (Iterator itr = dob.getRows("ProjectDetails"); itr.hasNext();) {
            row = (Row) itr.next();
            projectMap.put(row.get("PROJECTID"), row.get("TITLE"));
            GanttUtil.getInstance().setEntityToTimeForGantt(row, projectToTime, "PROJECTID");
        }
        return projectMap;
    }


    /**
     * Builds "tbname.STATUSID IN (status ids from ProjectStatus with the chosen ISCOMPLETED
     * value)". Only -2 picks completed statuses; any other value, including -1 and null (which
     * becomes the string "null"), picks the pending ones. Milestone counts reuse this with
     * ProjectStatus ids.
     */
    public Criteria getPendingCompletedFilterCriteria(Long projectStatus, String tbname) throws Exception {
        SelectQueryImpl filterSQL = null;
        filterSQL = new SelectQueryImpl(new Table("ProjectStatus"));
        filterSQL.addSelectColumn(Column.getColumn("ProjectStatus", "STATUSID"));
        Criteria criteria = new Criteria(new Column("ProjectStatus", "ISCOMPLETED"), false, 0);
        if ("-2".equals(projectStatus + "")) {
            criteria = new Criteria(new Column("ProjectStatus", "ISCOMPLETED"), true, 0);
        }
        filterSQL.setCriteria(criteria);
        DerivedColumn dc = new DerivedColumn("STATUSID", filterSQL);
        return new Criteria(Column.getColumn(tbname, "STATUSID"), dc, 8);
    }

    /**
     * Returns null when no row matched; otherwise the title's string form.
     */
    public String getProjectTitle(Long projectid) throws Exception {
        SelectQueryImpl projectQuery = new SelectQueryImpl(Table.getTable("ProjectDetails"));
        projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
        projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "TITLE"));
        projectQuery.setCriteria(new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectid, 0));
        DataObject dob = DataAccessUtil.getInstance().get(projectQuery);
        if (!dob.containsTable("ProjectDetails")) {
            return null;
        }
        return dob.getFirstValue("ProjectDetails", "TITLE").toString();
    }

    /**
     * Returns null for a null id, an unknown project or a project with no owner.
     */
    public Long getProjectOwner(Long projectid) throws Exception {
        if (projectid == null) {
            return null;
        }
        SelectQueryImpl projectQuery = new SelectQueryImpl(Table.getTable("ProjectDetails"));
        projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
        projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "OWNERID"));
        projectQuery.setCriteria(new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectid, 0));
        DataObject dob = DataAccessUtil.getInstance().get(projectQuery);
        if (dob.containsTable("ProjectDetails")) {
            Object ownerid = dob.getFirstValue("ProjectDetails", "OWNERID");
            if (ownerid != null) {
                return new Long(ownerid.toString());
            }
        }
        return null;
    }

    /**
     * Turns a list filter code into criteria: null or 0 gives no filter, -1 pending statuses, -2
     * completed statuses, and any other value an exact STATUSID match (for example 4 keeps only
     * status 4).
     */
    public Criteria getProjectListStatusCriteria(Long projectStatus) throws Exception {
        Criteria crit = null;
        if (projectStatus == null || new Long("0").equals(projectStatus)) {
            crit = null;
        } else if (new Long("-1").equals(projectStatus) || new Long("-2").equals(projectStatus)) {
            crit = getPendingCompletedFilterCriteria(projectStatus, "ProjectDetails");
        } else {
            crit = new Criteria(Column.getColumn("ProjectDetails", "STATUSID"), projectStatus, 0);
        }
        return crit;
    }

    /**
     * Builds the user list for the Gantt technician filter, sorted by name. For projects where the
     * current user's role holds ViewAssociatedTasks, only the current user is listed, not the
     * project's members. For example, with three projects of which one is such a project,
     * projectList drops to two, the current user is added first, and the members of the other two
     * projects follow.
     */
    public LinkedHashMap getTechForGantt(Object[] projectArray, ArrayList roleList) throws Exception {

        LinkedHashMap returnMap = new LinkedHashMap();
        ArrayList usersList = new ArrayList();
        ArrayList assocTasksRoles = PermissionUtil.getInstance().getRolesWithPermission("ViewAssociatedTasks");
        Long userid = ServiceDeskUtil.getInstance().getUserId();
        ArrayList projectList = new ArrayList(Arrays.asList(projectArray));
        HashMap projectRoleMap = PermissionUtil.getInstance().getUser_ProjectToRoleMap(userid, projectList);

        for (int i = 0; i < projectArray.length; i++) {     //to find project with only associated permission
            Long projRole = (Long) projectRoleMap.get(projectArray[i]);
            if (projRole != null && assocTasksRoles.contains(projRole)) {
                projectList.remove(projectArray[i]);
            }
        }
        // A size difference means at least one project was removed above.
        if (projectList.size() != projectArray.length) {    //if any project has only associated access, adds the current user
            usersList.add(userid);
        }
        if (projectList.size() > 0) {

            SelectQueryImpl sql = new SelectQueryImpl(new Table("ProjectMembers"));
            // distinct() stops a user who belongs to several of the projects from coming back once
            // per project; the contains check below also skips the current user if already added.
            sql.addSelectColumn(Column.getColumn("ProjectMembers", "USERID").distinct());
            Criteria criteria = new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), projectList.toArray(), 8);
            if (roleList != null && roleList.size() > 0) {
                // roleList, when non-empty, limits members to those holding one of the listed
                // project roles.
                criteria = criteria.and(new Criteria(Column.getColumn("ProjectMembers", "PROJECTROLEID"), roleList.toArray(), 8));
            }
            sql.setCriteria(criteria);
            sql.setRange(new Range(1, 0));
            CVTableModelImpl sqlImpl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sql);
            for (int i = 0; i < sqlImpl.getRowCount(); i++) {
                Long userID = new Long(sqlImpl.getValueAt(i, 0).toString());
                if (!usersList.contains(userID)) {
                    usersList.add(userID);
                }
            }
        }

        HashMap map = CommonUtil.getInstance().getUsertMap(usersList);
        TreeMap map1 = ProjectConfigUtil.getInstance().getAlphaSortedMap(map);

        // An empty or missing sorted map ends with an empty result rather than an exception.
        if (map1 == null) {
            return returnMap;
        }
        Iterator itrKey = map1.keySet().iterator();
        Iterator itrValue = map1.values().iterator();
        while (itrKey.hasNext()) {
            returnMap.put(itrValue.next(), itrKey.next());//TO GET USERMAP WITH ID AS VALUE AND NAME AS KEY
        }
        return returnMap;
    }

    /**
     * Counts milestones per project, grouped by PROJECTID, limited to completed statuses when
     * closed is true and pending ones otherwise. The permission scope is narrowed to a single
     * project id only when the list has exactly one entry. Projects with no matching milestones
     * have no key in the result.
     */
    public HashMap getProjectMileCount(ArrayList projectList, Boolean closed) throws Exception {
        Long closedStatus = ProjectConfigUtil.getInstance().getProjectStatusID("Closed");
        SelectQueryImpl sql = new SelectQueryImpl(new Table("MileStoneDetails"));
        sql.addGroupByColumn(Column.getColumn("MileStoneDetails", "PROJECTID"));
        sql.addSelectColumn(Column.getColumn("MileStoneDetails", "PROJECTID"));
        sql.addSelectColumn(Column.getColumn("MileStoneDetails", "MILESTONEID").count());
        Long projectid = null;
        if (projectList.size() == 1) {
            projectid = (Long) projectList.get(0);
        }
        sql.setCriteria(ProjectPermissionUtil.getInstance().getProjectScopeCriteria("milestone", "MileStoneDetails", projectid, null));
        Criteria crit = new Criteria(Column.getColumn("MileStoneDetails", "PROJECTID"), projectList.toArray(), 8);
        if (closed) {
            crit = crit.and(getPendingCompletedFilterCriteria(new Long("-2"), "MileStoneDetails"));
        } else {
            crit = crit.and(getPendingCompletedFilterCriteria(new Long("-1"), "MileStoneDetails"));
        }

        // The scope criteria is stored on the query first and read back here so it can be ANDed
        // with the other filters before setCriteria replaces it.
        if (sql.getCriteria() != null) {
            crit = crit.and(sql.getCriteria());
        }
        sql.setCriteria(crit);
        HashMap closedMap = getProjectEntityCountMap(sql);
        return closedMap;
    }

    /**
     * Counts non-closed tasks per entity of the given module, split by whether a task has an
     * owner. The module's mapping table name is at index 0 and its entity column at index 1.
     * assigned uses operator 1 against a null OWNERID and unassigned uses operator 0; the status
     * test uses operator 1 against the Closed id. Entities with no matching task are absent from
     * the map.
     */
    public HashMap getEntityAssignedTaskCount(ArrayList entityList, String module, Boolean assigned) throws Exception {
        String[] mappingTableDetails = TaskAssocentityUtil.getInstance().getTaskTableDetailsForModule(module);
        Long closedStatus = HdServiceDeskUtil.getInstance().getStatusID("Closed");
        SelectQueryImpl taskQuery = getBaseTaskCountSQL(mappingTableDetails[1], mappingTableDetails[0], entityList);
        Criteria crit = new Criteria(Column.getColumn(mappingTableDetails[0], mappingTableDetails[1]), entityList.toArray(), 8);
        crit = crit.and(new Criteria(Column.getColumn("TaskDetails", "STATUSID"), closedStatus, 1));
        if (assigned) {
            crit = crit.and(new Criteria(Column.getColumn("TaskDetails", "OWNERID"), null, 1));
        } else {
            crit = crit.and(new Criteria(Column.getColumn("TaskDetails", "OWNERID"), null, 0));
        }

        if (taskQuery.getCriteria() != null) {
            crit = crit.and(taskQuery.getCriteria());
        }
        taskQuery.setCriteria(crit);
        HashMap unAssignMap = getProjectEntityCountMap(taskQuery);
        return unAssignMap;
    }

    /**
     * Base count query: tasks joined to the mapping table on TASKID, grouped by the entity column,
     * with that column and a TASKID count as the two select columns that getProjectEntityCountMap
     * reads. Only the PROJECTID case adds a permission scope, narrowed to one project when the
     * list has a single entry.
     */
    public SelectQueryImpl getBaseTaskCountSQL(String refColumn, String mappingTable, ArrayList entityList) throws Exception {
        SelectQueryImpl taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
        taskQuery.addJoin(new Join("TaskDetails", mappingTable, new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
        taskQuery.addGroupByColumn(Column.getColumn(mappingTable, refColumn));
        taskQuery.addSelectColumn(Column.getColumn(mappingTable, refColumn));
        taskQuery.addSelectColumn(Column.getColumn(mappingTable, "TASKID").count());
        if ("PROJECTID".equals(refColumn)) {
            Long projectid = null;
            if (entityList.size() == 1) {
                projectid = (Long) entityList.get(0);
            }
            taskQuery.setCriteria(ProjectPermissionUtil.getInstance().getProjectScopeCriteria("tasks", mappingTable, projectid, null));
        }
        return taskQuery;
    }

    /**
     * Reads a two-column grouped result into id to count Longs, with column 0 as the key and
     * column 1 as the value, converted through toString so any numeric type works. The range set
     * here replaces any range already on the query.
     */
    public HashMap getProjectEntityCountMap(SelectQueryImpl sql) throws Exception {
        HashMap map = new HashMap();
        sql.setRange(new Range(1, 0));
        CVTableModelImpl sqlImpl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sql);
        for (int i = 0; i < sqlImpl.getTotalRecordsCount(); i++) {
            map.put(new Long(sqlImpl.getValueAt(i, 0).toString()), new Long(sqlImpl.getValueAt(i, 1).toString()));
        }
        return map;
    }

    /**
     * Returns false when the link fails and reports the error on the page. The two ids are parsed
     * before the try, so a missing or non-numeric parameter throws out of this method.
     */
    public Boolean associateProjectToChange(SDRequestWrapper request) throws Exception {
        Long projectid = new Long(request.getParameter("projectid"));
        Long changeid = new Long(request.getParameter("CHANGEID"));
        Boolean returnTo = true;
        try {
            associateProjectToChangeInDB(projectid, changeid);
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.project.associatetochange"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occuered While Associating Project to Change" + e);
            e.printStackTrace();
            messageUtil.handleServiceDeskException(request, e);
            returnTo = false;
        }
        return returnTo;
    }

    /**
     * Inserts the link row, then records the link in both the change's history and the project's
     * history. The project is reloaded so its history entry describes the current record.
     */
    public void associateProjectToChangeInDB(Long projectid, Long changeid) throws Exception {
        DataObject dob = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        Row row = new Row("ChangeToProjects");
        row.set("CHANGEID", changeid);
        row.set("PROJECTID", projectid);
        dob.addRow(row);
        ResourcesUtil.getInstance().add(dob);
        ProjectForm form = getProjectDetails(projectid);
        addToChangeHistory("ADD_Project",changeid, projectid);
        HistoryUtil.getInstance().createEntityHistory(null, form, "changeAssociation", "ADD", projectid);
    }

    /**
     * Removes the change link. The form is read before the delete so the history entry and the
     * change history still know which change was linked. Errors are only logged and turned into
     * false; no message is added to the page.
     */
    public Boolean dissociateChangeFromProject(SDRequestWrapper request) throws Exception {
        Long projectid = new Long(request.getParameter("projectid"));
        Boolean returnTo = true;
        try {
            ProjectForm form = getProjectDetails(projectid);
            Long changeid = form.getChangeid();
            HistoryUtil.getInstance().createEntityHistory(null, form, "changeAssociation", "DELETE", projectid);
            Criteria crit = new Criteria(Column.getColumn("ChangeToProjects", "PROJECTID"), projectid, 0);
            // Deletes every ChangeToProjects row for the project, not just one change link.
            ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
            DataObject dob = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            addToChangeHistory("REMOVE_Project",changeid, projectid);
            ResourcesUtil.getInstance().add(dob);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occuered While Dissociating Change From Project " + e);
            e.printStackTrace();
            returnTo = false;
        }
        return returnTo;
    }

    /**
     * Writes one change-history row plus one diff row on PROJECTID, both in a single add call. Any
     * operation text containing "ADD" records old "" and new id; "REMOVE" records old id and new
     * ""; any other text writes only the history row. The diff row is tied to the history row
     * through its HISTORYID value.
     */
    private void addToChangeHistory(String operation,Long changeid, Long projectid) throws Exception {
        DataObject dob = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();

        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        ProblemAndChangeUtil pcUtil = ProblemAndChangeUtil.getInstance();

        Row historyRow = pcUtil.createHistoryRow(changeid, userId, operation, "Change");

        dob.addRow(historyRow);
        Row historyDiffRow = null;
        if (operation.indexOf("ADD")!=-1) {
            historyDiffRow = pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "PROJECTID", "", projectid.toString(), "Change");
            dob.addRow(historyDiffRow);
        } else if (operation.indexOf("REMOVE")!=-1) {
            historyDiffRow = pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "PROJECTID", projectid.toString(), "", "Change");
            dob.addRow(historyDiffRow);
        }

        ResourcesUtil.getInstance().add(dob);
        logger.log(Level.FINE, "addToChangeHistory() historyRow:" + historyRow + "\n historyDiffRow: " + historyDiffRow);
    }

    /**
     * Looks up the color list for the id and falls back to the entry under the string key "null".
     * Concatenating the first element with "" returns it as a String.
     */
    public String getProjectColorCodes(String entity, Long id) throws Exception {
            HashMap map = GanttUtil.getInstance().getIdColorMap(entity);
            ArrayList colorArray = (ArrayList) map.get(id);
            if (colorArray == null) {
                colorArray = (ArrayList) map.get("null");
            }
            return colorArray.get(0) + "";		//returning color code
    }

    /**
     * Returns the project linked to the given change, or null when none is linked.
     */
    public ProjectForm getAssocProjectDetailsForChange(Long changeid) throws Exception {
        SelectQueryImpl sql = getProjectDetailsSelectQuery();
        sql.setCriteria(new Criteria(Column.getColumn("ChangeToProjects", "CHANGEID"), changeid, 0));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        ProjectForm form = null;
        if (dob.containsTable("ProjectDetails")) {
            form = new ProjectForm();
            SDFormUtil.getInstance().updateDOTOForm(dob, form, getProjectDBTOJForm());
        }
        return form;
    }

    /**
     * Only clears change flags and never sets them, so a flag stays true only if the form already
     * had it true. Owner 5 to 5 clears the owner flag; null to 7 leaves it as it was. The previous
     * owner is always copied so a reassign notification can name it.
     */
    private void setProjectUpdates(ProjectForm prevForm, ProjectForm updatedForm) throws Exception {
        // For Trigger Owner Change and Status Changes
        Long prevOwner = prevForm.getOwnerid();
        Long curOwner = updatedForm.getOwnerid();
        updatedForm.setPreviousOwner(prevOwner);
        if ((curOwner == null && prevOwner == null) || (curOwner != null && curOwner.equals(prevOwner))) {
            updatedForm.setIsOwnerChanged(false);
        }
        Long prevStatus = prevForm.getStatusid();
        Long curStatus = updatedForm.getStatusid();
        if ((curStatus == null && prevStatus == null) || (curStatus != null && curStatus.equals(prevStatus))) {
            updatedForm.setIsStatusChanged(false);
        }

        // For Trigger Site Changes
        Long prevSite = prevForm.getSiteID();
        Long curSite = updatedForm.getSiteID();
        if ((prevSite == null && curSite == null) || (curSite != null && curSite.equals(prevSite))) {
            updatedForm.setIsSiteChanged(false);
        }
    }

    /**
     * Sends one notification call with every matching type. An owner change from one user to
     * another adds both the assign and the reassign types. The call is made even when the list is
     * empty. On add, setProjectUpdates is not run, so the flags are whatever the form loading left
     * and previousOwner is null.
     */
    private void triggerProjectNotifications(ProjectForm form) throws Exception {
        ArrayList notTypes = new ArrayList();
        if (form.getIsOwnerChanged() && form.getOwnerid() != null) {
            notTypes.add("Notify_ProjectAssign");
        }
        if (form.getIsOwnerChanged() && form.getPreviousOwner() != null) {
            notTypes.add("Notify_ProjectReAssign");
        }
        if (form.getIsStatusChanged() && (form.getStatusid().equals(ProjectConfigUtil.getInstance().getProjectStatusID("Closed")) || form.getStatusid().equals(ProjectConfigUtil.getInstance().getProjectStatusID("Canceled")))) {
            notTypes.add("Notify_Change_ProjectClosed_Cancelled");
        }
        NotifyUtil.getInstance().sendNotification(form, notTypes);
    }

    /**
     * Works out day-difference strings for a project's schedule and projected end; a null or 0
     * time counts as unset. The comparison end is the actual end when set (the project counts as
     * closed), else a projected end still in the future, else now. For example, with scheduled end
     * day 10, projected end day 15, now day 12 and no actual end: scheduleDiff compares day 10
     * with day 15, and projectedDiff compares day 15 with now (day 12).
     */
    public HashMap getDiffDays(Long scheduleEnd, Long projectedEnd, Long actualEnd, HttpServletRequest req) throws Exception {
        HashMap returnMap = new HashMap();
        Long currentDate = System.currentTimeMillis();
        String[] scheduleDiff = new String[2], projectedDiff = new String[2];
        Boolean isClosed = false;
        Long end = currentDate;

        if (actualEnd != null && actualEnd != 0) {
            end = actualEnd;
            isClosed = true;
        } else if (projectedEnd != null && projectedEnd != 0 && currentDate < projectedEnd) {
            end = projectedEnd;
        }

        if (scheduleEnd != null && scheduleEnd != 0) {
            scheduleDiff = CommonUtil.getInstance().constructDayDiffStr(scheduleEnd, end, true, req);
            returnMap.put("scheduleDiff", scheduleDiff);
        }
        if (projectedEnd != null && projectedEnd != 0) {
            // For a closed project the projected difference reuses the schedule difference, which
            // was measured against the actual end.
            if (actualEnd != null && actualEnd != 0) {
                returnMap.put("projectedDiff", scheduleDiff);
            } else {
                end = currentDate;
                projectedDiff = CommonUtil.getInstance().constructDayDiffStr(projectedEnd, end, isClosed, req);
                returnMap.put("projectedDiff", projectedDiff);
            }
        }
        return returnMap;
    }

    /**
     * Serves table cell transformers. The result is cached on the request per entity id, so the
     * several date columns of one row compute it only once. SCHEDULEDENDTIME and ACTUALENDTIME
     * show the schedule difference and PROJECTEDEND the projected one; any other name, or a
     * missing value, gives an empty two-element array.
     */
    public String[] getDiffDateStr(TransformerContext tableContext, String propName, Long entityid) throws Exception {
        HttpServletRequest req = tableContext.getViewContext().getRequest();
        HashMap map = (HashMap) req.getAttribute("proj_diff_days_" + entityid);
        if (map == null) {
            Long scheduleEnd = (Long) tableContext.getAssociatedPropertyValue("SCHEDULEDENDTIME");
            Long projectedEnd = (Long) tableContext.getAssociatedPropertyValue("PROJECTEDEND");
            Long actualEnd = (Long) tableContext.getAssociatedPropertyValue("ACTUALENDTIME");
            map = getDiffDays(scheduleEnd, projectedEnd, actualEnd, req);
            req.setAttribute("proj_diff_days_" + entityid, map);
        }
        String[] str = null;
        if ("SCHEDULEDENDTIME".equals(propName) || "ACTUALENDTIME".equals(propName)) {
            str = (String[]) map.get("scheduleDiff");
        } else if ("PROJECTEDEND".equals(propName)) {
            str = (String[]) map.get("projectedDiff");
        }
        if (str == null) {
            str = new String[2];
        }
        return str;
    }
    
    /**
     * Returns null for a null id, an unknown project or a project with no SITEID.
     */
    public Long getProjectSiteID(Long projectID) throws Exception {
        if(projectID == null) {
            return null;
        }
        Criteria crit = new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectID, 0);
        DataObject dob = DataAccessUtil.getInstance().get("ProjectDetails", crit);
        if(dob.containsTable("ProjectDetails")) {
            Row row = dob.getFirstRow("ProjectDetails");
            if(row != null && row.get("SITEID") != null) {
                return (Long)row.get("SITEID");
            }
        }
        return null;
    }
}
