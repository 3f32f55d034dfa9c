/*
 * Imports a project plan file, stored as a service desk attachment, into the service desk's
 * project module. importProject reads the attachment with the MPXJ library. addProject posts the
 * project through the V3 add API, and addMilestonesAndTasks walks the task tree so that summary
 * tasks become milestones and leaf tasks become tasks, each optionally followed by a comment built
 * from its notes. Per-item failures become localized messages in statusMSG_List, while
 * importStatus marks a hard failure; createImportProjectHistory reads both to choose failed,
 * success or partial_success and records history. Milestone and task ids are kept in maps so later
 * children and dependencies can find the service desk ids of earlier items.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.mpxj.MPXJException;
import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.ProjectProperties;
import net.sf.mpxj.Relation;
import net.sf.mpxj.Task;
import net.sf.mpxj.mpp.MPPReader;
import net.sf.mpxj.reader.ProjectReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectImportForMS {

    private static final Logger LOGGER = Logger.getLogger(ProjectImportForMS.class.getName());

    /**
     * Service desk id of the created project, set only after the project add call reports success;
     * every milestone and task request path is built from it.
     */
    private Long projectID = null;
    private Long userID = null;
    /**
     * Localized messages for items that failed while the import as a whole went on; it stays null
     * until the first message is added, and createImportProjectHistory treats null as full
     * success.
     */
    private ArrayList statusMSG_List = null;
    /**
     * Set to "failed" only when the project itself could not be created or addProject threw; it
     * outranks statusMSG_List when the result status is chosen.
     */
    private String importStatus = null;
    /**
     * Set on every call to importProject to the bundle of the user who runs that import.
     */
    private SDResourceBundle bnd = null;
    /**
     * Maps the MPXJ unique id of each summary task that became a milestone to the milestone's
     * service desk id, so leaf tasks can look up the milestone of their direct parent.
     */
    private HashMap<Integer, Long> milestoneIdMap = new HashMap<Integer, Long>();
    /**
     * Maps the MPXJ unique id of each created task to its service desk id; dependencies are
     * resolved from it, so a predecessor is found only if it was added before the dependent task.
     */
    private HashMap<Integer, Long> taskIdMap = new HashMap<Integer, Long>();

    /**
     * Static, so it is shared by all instances; it is created by reflection in addTask only when
     * the build is not an asset build.
     */
    private static AeSdpBridgeInterface sdpBridge = null;
    
    private JSONObject inputData;

    /**
     * Entry method for imports, it handles exceptions
     *
     * @param attachmentId
     * @param inputData
     * @return
     * @throws Exception
     */
    public JSONObject importProject(Long attachmentId, JSONObject inputData) throws Exception {
        // Custom field mapping is read only when the project entity has a udf_fields holder with
        // dynamic fields and the input carries a non-trivial JSON string.
        JSONObject mppAdditionalField = null;
        Entity entity = Entity.getByName("project");
        Field udfHolder = EntityFields.getFieldByName(entity, "udf_fields");
        if (udfHolder != null) {
            Map<String, Field> UDFFields = UDFValueHandler.getDynamicFields(udfHolder);
            if (UDFFields != null) {
                String jsonString = inputData.optString("addtionalFieldJson");
                // The length test skips an empty object: "{}" has length 2 and yields no mapping,
                // so no udf_fields are sent.
                if (jsonString != null && !(jsonString.equals("")) && jsonString.length() > 2) {
                    mppAdditionalField = new JSONObject(jsonString);
                }
            }
        }
        // userID, inputData and bnd are reassigned on each call; the other fields keep whatever
        // earlier calls on this instance left in them.
        userID = ServiceDeskUtil.getInstance().getUserId();
        this.inputData = inputData;
        bnd = new SDResourceBundle(userID);
        ProjectFile projectFile = null;
        JSONObject importResult = new JSONObject();
        try {
            ArrayList<Long> attachmentIdList = new ArrayList<Long>();
            attachmentIdList.add(attachmentId);
            Row row = AttachmentUtil.getInstance().getSDeskAttachmentAsDO(attachmentIdList).getFirstRow("SDeskAttachment");
            String filename = row.getString("ATTACHMENTNAME");
            String filePath = AttachmentUtil.getInstance().getAbsolutePath(row.getString("ATTACHMENTPATH"));
            // When the attachment was stored protected, this unpacks it to filePath and returns
            // true, and the finally block below then deletes that plain copy whether or not
            // reading succeeded.
            Boolean isSecureFileExist = AttachmentUtil.getInstance().unzipPasswordProtectedAttachment(filePath, row.getLong("AUTHENTICATIONID"));
            try (InputStream projectStream = new FileInputStream(filePath)) {
                projectFile = mppReader(projectStream);
                try {
                    // A failure while building the project is logged and marked, but history is
                    // still written so the user sees a failed entry.
                    addProject(projectFile, mppAdditionalField);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Error in importProject ", e);
                    importStatus = "failed";
                }
                // Runs after addProject so it sees the final importStatus and statusMSG_List.
                importResult = createImportProjectHistory(filename);
            } finally {
                if (isSecureFileExist) {
                    AttachmentUtil.getInstance().deleteAttachmentFile(filePath);
                }
            }
        } catch (Exception e) {
            // Reached mainly when the attachment lookup or reading the file fails; the result then
            // holds only a failed status, and no history entry is created on this path.
            LOGGER.log(Level.SEVERE, "Error in mppReader/getExistingPriorities", e);
            importResult.put("status", "failed");
        }
        return importResult;
    }

    /**
     * Create history for the user to see. API and Db Calls are captured here.
     *
     * @param filename
     * @throws Exception
     */
    private JSONObject createImportProjectHistory(String filename) throws Exception {
        JSONObject importResult = null;
        JSONObject importMessage = null;
        try {
            importResult = new JSONObject();
            // A hard failure gives "failed" with no message; otherwise a null list gives
            // "success", and an existing list gives "partial_success" with its messages as
            // error_message.
            if (importStatus != null) {
                importResult.put("status", "failed");
            } else {
                importMessage = new JSONObject();
                if (statusMSG_List == null) {
                    importResult.put("status", "success");
                    importMessage.put("project_id", Long.toString(projectID));
                } else {
                    importResult.put("status", "partial_success");
                    importMessage.put("project_id", Long.toString(projectID));
                    importMessage.put("error_message", new JSONArray(statusMSG_List));
                }
                importResult.put("message", importMessage);
            }
            // The user id is fetched again here rather than taken from userID.
            ImportUtil.getInstance().createImportHistory("project", ServiceDeskUtil.getInstance().getUserId(), filename, importResult);
        } catch (Exception e) {
            // A failed history save does not change the returned result; it only appends a message
            // to statusMSG_List.
            LOGGER.log(Level.INFO, "Error occured while saving history details");
            if (statusMSG_List == null) {
                statusMSG_List = new ArrayList();
            }
            statusMSG_List.add(bnd.getString("sdp.project.import.error.historyaddition"));
        }
        return importResult;
    }

    /**
     * Reads and constructs the Project object by the help of opensource
     * contributing software
     *
     * @param inputStream
     * @throws FileNotFoundException
     * @throws IOException
     * @throws MPXJException
     */
    private ProjectFile mppReader(InputStream inputStream) throws FileNotFoundException, IOException, MPXJException {
        // MPPReader parses the MPP format from the stream into an MPXJ ProjectFile that holds
        // tasks, their hierarchy, notes and relations; the caller closes the stream.
        ProjectReader reader = new MPPReader();
        return reader.read(inputStream);
    }

    /**
     * Add project is the entry point in Project import mechanism. private
     * methods do the rest. Throws exceptions for error in Add Project process.
     *
     * @param project
     * @param mppAdditionalField
     * @throws Exception
     */
    private void addProject(ProjectFile project, JSONObject mppAdditionalField) throws Exception {
        String entityName = "project";
        JSONObject projectDetails = new JSONObject();
        ProjectProperties projectHeader = project.getProjectProperties();
        /**
         * as project name is not available. Trying to map it with the first
         * task
         */
        Task projectTask = project.getTaskByUniqueID(project.getChildTasks().get(0).getUniqueID());
        projectDetails.put("title", projectHeader.getProjectTitle());
        // Times are sent as epoch-millisecond strings, or as a null value when the plan lacks
        // them; projected_on reuses the finish object, so it equals scheduled_end_time.
        projectDetails.put("scheduled_start_time", new JSONObject().put("value", (projectTask.getStart() != null) ? projectTask.getStart().getTime() + "" : null));
        JSONObject finish = new JSONObject().put("value", (projectTask.getFinish() != null) ? projectTask.getFinish().getTime() + "" : null);
        projectDetails.put("scheduled_end_time", finish);
        projectDetails.put("projected_on", finish);
        projectDetails.put("actual_start_time", new JSONObject().put("value", (projectTask.getActualStart() != null) ? projectTask.getActualStart().getTime() + "" : null));
        projectDetails.put("actual_end_time", new JSONObject().put("value", (projectTask.getActualFinish() != null) ? projectTask.getActualFinish().getTime() + "" : null));
        // Work is cut to a whole number before the check, so 0.5 becomes 0 and estimated_hours is
        // left out, while 7.9 is sent as "7".
        if (projectTask.getWork() != null && (long) projectTask.getWork().getDuration() != 0L) {
            projectDetails.put("estimated_hours", (long) projectTask.getWork().getDuration() + "");
        }
        if (projectTask.getActualWork() != null && (long) projectTask.getActualWork().getDuration() != 0L) {
            projectDetails.put("actual_hours", (long) projectTask.getActualWork().getDuration() + "");
        }
        // Costs lose their fraction through longValue, e.g. 1250.75 becomes "1250".
        projectDetails.put("estimated_cost", (projectTask.getCost() != null) ? projectTask.getCost().longValue() + "" : null);
        projectDetails.put("actual_cost", (projectTask.getActualCost() != null) ? projectTask.getActualCost().longValue() + "" : null);
        projectDetails.put("description", (projectHeader.getSubject() != null) ? projectHeader.getSubject() : "");
        Long createdtime = (projectTask.getCreateDate() != null) ? projectTask.getCreateDate().getTime(): null;
        projectDetails.put("created_time", new JSONObject().put("value", createdtime));
        projectDetails.put("created_by", new JSONObject().put("id", userID));
        // A plan task at 100 percent gets the completed project status and anything else gets
        // Open; see getStatusForMPPImport.
        projectDetails.put("status", new JSONObject().put("id", getStatusForMPPImport(entityName, projectTask.getPercentageComplete().intValue())));
        Long priorityId = getPriorityForMPPImport(projectTask.getPriority().getValue());
        // -1 means no priority with the mapped name was found, so the field is omitted.
        if (priorityId != -1L) {
            projectDetails.put("priority", new JSONObject().put("id", priorityId));
        }
        if (mppAdditionalField != null) {
            projectDetails.put("udf_fields", addCustomValues(project, projectTask, mppAdditionalField));
        }
        String reqPath = "projects";
        // The same add call with the same flags is used for milestones, tasks and comments;
        // success is read from response_status rather than from an exception.
        APIRequest apiProjectResult = SDPAPIUtil.invokeAddAPI(entityName, reqPath, projectDetails, userID, true, false, true, false, null, true);
        JSONObject responseStatus = apiProjectResult.er.getResultJSON(EntityOperation.GET).getJSONObject("response_status");
        boolean success = ("success".equals(responseStatus.getString("status")));
        if (success) {
            //Done with the first step of inserting a project. Now add other values.
            projectID = Long.valueOf(apiProjectResult.er.getResultJSON(EntityOperation.GET).getJSONObject("project").optString("id"));
            try {
                reqPath = reqPath + "/" + projectID + "/comments";
                // A comment failure does not undo the project; it only adds a message.
                addComment(projectTask.getNotes(), createdtime, reqPath);
            } catch (Exception ex) {
                addCommentException(entityName, projectID);
            }
            // Each top-level task acts as a container: only its children are walked, with
            // isFirstTask true, so its leaf children become tasks directly under the project.
            for (Task proj : project.getChildTasks()) {	//process only based on the root tasks present in mpp, further going inside the list and adding milestones and tasks.
                addMilestonesAndTasks(proj.getChildTasks(), null, true);
            }
        } else {
            // The project was not created, so no milestones or tasks are attempted.
            importStatus = "failed";
        }
    }

    /**
     * Each message helper lazily creates statusMSG_List and formats a localized bundle message
     * with the given values; on a bundle error it only logs, so the list can exist without the
     * message.
     */
    private void addCommentException(String module, Long entityID) {
        if (statusMSG_List == null) {
            statusMSG_List = new ArrayList();
        }
        List paramsList = new ArrayList();
        paramsList.add(module);
        paramsList.add(entityID + "");
        try {
            statusMSG_List.add(bnd.getString("sdp.project.import.comment.notadded", paramsList.toArray()));
        } catch (Exception e) {
            String str = "Unexpected error has occurred.";
            LOGGER.log(Level.SEVERE, str, e);
        }
    }

    private void addMilestoneException(String title) {
        if (statusMSG_List == null) {
            statusMSG_List = new ArrayList();
        }
        List paramsList = new ArrayList();
        // A missing name is shown as the text "null" in the message, so the formatting still
        // succeeds.
        if (title == null) {
            title = "null";
        }
        paramsList.add(title);
        try {
            statusMSG_List.add(bnd.getString("sdp.milestone.import.error", paramsList.toArray()));
        } catch (Exception e) {
            String str = "Unexpected error has occurred.";
            LOGGER.log(Level.SEVERE, str, e);
        }
    }

    private void addTaskException(String title) {
        if (statusMSG_List == null) {
            statusMSG_List = new ArrayList();
        }
        List paramsList = new ArrayList();
        if (title == null) {
            title = "null";
        }
        paramsList.add(title);
        try {
            statusMSG_List.add(bnd.getString("sdp.task.import.error", paramsList.toArray()));
        } catch (Exception e) {
            String str = "Unexpected error has occurred.";
            LOGGER.log(Level.SEVERE, str, e);
        }
    }

    private void addTaskDependencyException(JSONObject dependencyMap) {
        if (statusMSG_List == null) {
            statusMSG_List = new ArrayList();
        }
        ArrayList paramsList = new ArrayList();
        // The message names the two service desk task ids; the parent id can be JSONObject.NULL
        // when the predecessor had not been created yet.
        paramsList.add(dependencyMap.getJSONObject("parent_task").get("id"));
        paramsList.add(dependencyMap.getJSONObject("child_task").get("id"));
        try {
            statusMSG_List.add(bnd.getString("sdp.task.import.dependencies.mappping.failed", paramsList.toArray()));
        } catch (Exception e) {
            String str = "Unexpected error has occurred.";
            LOGGER.log(Level.SEVERE, str, e);
        }
    }

    /**
     * Various custom data can be added and what this private method does is
     * adding them from the map which is received from the UI.
     *
     * @param projectObj
     * @param projectTask
     * @param mppAdditionalField
     * @return
     * @throws ParseException
     */
    private JSONObject addCustomValues(ProjectFile projectObj, Task projectTask, JSONObject mppAdditionalField) throws ParseException {
        JSONObject projectDetails = new JSONObject();
        // Keys are service desk custom field names and values are aliases of custom fields in the
        // plan; a key whose alias the task lacks is skipped.
        Iterator<String> iterateUDFCustomMapping = mppAdditionalField.keys();	//getting selected dropdown values
        while (iterateUDFCustomMapping.hasNext()) {
            String udfFieldType = iterateUDFCustomMapping.next();	//udf_date1
            String customFieldName = mppAdditionalField.getString(udfFieldType);	//date1
            if (projectTask.getFieldByAlias(customFieldName) != null) {	//checking udf exists in task by alias name
                // A key containing "date" is parsed from the value's toString with a pattern
                // matching the text of Date.toString and sent as epoch milliseconds; text in
                // another form throws ParseException, which fails the whole project import.
                if (udfFieldType.contains("date")) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);//use parse function
                    Date date = dateFormat.parse(projectTask.getFieldByAlias(customFieldName).toString());
                    projectDetails.put(udfFieldType, date.getTime());
                } else if (udfFieldType.contains("long")) {
                    // A key containing "long" gets the number truncated, e.g. "12.7" is sent as
                    // 12; a key containing both "date" and "long" takes the date branch.
                    projectDetails.put(udfFieldType, (long) Double.parseDouble(projectTask.getFieldByAlias(customFieldName).toString()));
                } else {
                    // Any other key is sent with the raw field value, looked up by the trimmed
                    // alias.
                    projectDetails.put(udfFieldType, projectTask.getFieldByAlias(customFieldName.trim()));
                }
            }
        }
        return projectDetails;
    }

    /**
     * Self recursive method
     *
     * @param mppTasks
     * @param milestoneID
     * @param isFirstTask
     */
    private void addMilestonesAndTasks(List<Task> mppTasks, Long milestoneID, boolean isFirstTask) {
        for (Task mppTask : mppTasks) {
            // A plan task with children becomes a milestone and its children are walked with
            // isFirstTask false; milestones nested inside milestones are all created directly
            // under the project.
            if (mppTask.getChildTasks().size() > 0) { // if size greater than 0, indicates it is a summary task(parent) and implies milestone.
                try {
                    // Children are walked only when the milestone was created; a false result
                    // skips the whole subtree without a message, while an exception adds one.
                    if (addMilestone(mppTask)) {
                        /**
                         * When ever a new milestone is created it is going to
                         * indicate a new set of tasks and this tasks should be
                         * added under the newly created milestone
                         */
                        addMilestonesAndTasks(mppTask.getChildTasks(), milestoneID, false);
                    }
                } catch (Exception ex) {
                    addMilestoneException(mppTask.getName());
                }
            } else {
                // At the first level a leaf keeps the null milestone and goes straight into the
                // project; deeper leaves take the milestone id stored for their direct parent
                // summary task.
                if (!isFirstTask) {
                    milestoneID = milestoneIdMap.get(mppTask.getParentTask().getUniqueID());
                }
                try {
					//Adding task either in individual project or under milestone
                    addTask(mppTask, milestoneID, !isFirstTask);
                } catch (Exception ex) {
                    addTaskException(mppTask.getName());
                }
            }
        }
    }

    private boolean addMilestone(Task milestone) throws Exception {
        String entityName = "milestone";
        JSONObject milestoneDetails = new JSONObject();
        String title = milestone.getName();
        // Titles longer than 250 characters are cut to the first 250; addTask applies the same
        // limit.
        if(title.length() > 250){
        title=title.substring(0,250);
        }
        milestoneDetails.put("title", title);
        milestoneDetails.put("project", new JSONObject().put("id", projectID));
        milestoneDetails.put("scheduled_start_time", new JSONObject().put("value", (milestone.getStart() != null) ? milestone.getStart().getTime() : null));
        milestoneDetails.put("scheduled_end_time", new JSONObject().put("value", (milestone.getFinish() != null) ? milestone.getFinish().getTime() : null));
        milestoneDetails.put("actual_start_time", new JSONObject().put("value", (milestone.getActualStart() != null) ? milestone.getActualStart().getTime() : null));
        milestoneDetails.put("actual_end_time", new JSONObject().put("value", (milestone.getActualFinish() != null) ? milestone.getActualFinish().getTime() : null));
        // Hours are truncated to a whole number and left out when that gives 0.
        if (milestone.getWork() != null && (long) milestone.getWork().getDuration() != 0L) {
            milestoneDetails.put("estimated_hours", (milestone.getWork() != null) ? Long.valueOf((long) milestone.getWork().getDuration()) : null);
        }
        if (milestone.getActualWork() != null && (long) milestone.getActualWork().getDuration() != 0L) {
            milestoneDetails.put("actual_hours", (long) milestone.getActualWork().getDuration());
        }
        // The plan's deadline, when set, becomes the projected end time.
        milestoneDetails.put("projected_end_time", new JSONObject().put("value", (milestone.getDeadline() != null) ? milestone.getDeadline().getTime() : null));
        Long createdtime = (milestone.getCreateDate() != null) ? milestone.getCreateDate().getTime() : null;
        milestoneDetails.put("created_time", new JSONObject().put("value", createdtime));
        milestoneDetails.put("created_by", new JSONObject().put("id", userID));
        Long priorityId = getPriorityForMPPImport(milestone.getPriority().getValue());
        if (priorityId != -1L) {
            milestoneDetails.put("priority", new JSONObject().put("id", priorityId));
        }
        // Milestones use the project status list, so 100 percent gives Onhold rather than Closed.
        milestoneDetails.put("status", new JSONObject().put("id", getStatusForMPPImport(entityName, milestone.getPercentageComplete().intValue())));
        String reqPath = "/projects/" + projectID + "/milestones";
        APIRequest apiMilestoneResult = SDPAPIUtil.invokeAddAPI(entityName, reqPath, milestoneDetails, userID, true, false, true, false, null, true);
        JSONObject responseStatus = apiMilestoneResult.er.getResultJSON(EntityOperation.GET).getJSONObject("response_status");
        boolean success = ("success".equals(responseStatus.getString("status")));
        if (success) {
            //Success Handling for milestone
            Long milestoneID = Long.valueOf(apiMilestoneResult.er.getResultJSON(EntityOperation.GET).getJSONObject("milestone").optString("id"));
            // The id is stored as soon as the milestone exists, and the caller walks the children
            // only after this method returns true, so they can always find it.
            milestoneIdMap.put(milestone.getUniqueID(), milestoneID);
            try {
                reqPath = reqPath + "/" + milestoneID + "/comments";
                addComment(milestone.getNotes(), createdtime, reqPath);
            } catch (Exception ex) {
                addCommentException(entityName, milestoneID);
            }
        }
        return success;
    }

    private void addTask(Task task, Long milestoneID, boolean taskInMilestone) throws Exception {
        String entityName = "project_task";
        JSONObject taskDetails = new JSONObject();
        String title = task.getName();
        if(title.length()>250){
        	 title=title.substring(0,250);
        }
        taskDetails.put("title", title);
        taskDetails.put("scheduled_start_time", new JSONObject().put("value", (task.getStart() != null) ? task.getStart().getTime() : null));
        taskDetails.put("scheduled_end_time", new JSONObject().put("value", (task.getFinish() != null) ? task.getFinish().getTime() : null));
        taskDetails.put("actual_start_time", new JSONObject().put("value", (task.getActualStart() != null) ? task.getActualStart().getTime() : null));
        // actual_end_time is sent only when the plan has an actual finish; the start time, by
        // contrast, is always sent, with a null value when missing.
        if (task.getActualFinish() != null) {
            taskDetails.put("actual_end_time", new JSONObject().put("value", (task.getActualFinish() != null)? task.getActualFinish().getTime() : null));
        }
        Integer hrs = null;
        Integer mins = null;
        // Work is turned into whole minutes rounding up, then split: 2.51 gives 150.6 minutes,
        // rounded up to 151, sent as 2 hours 31 minutes; with no work, both fields are null.
        if (task.getWork() != null) {
            double work = task.getWork().getDuration();
            int totalMins = BigDecimal.valueOf(work).multiply(BigDecimal.valueOf(60)).setScale(0, RoundingMode.CEILING).intValue();
            hrs = totalMins / 60;
            mins = totalMins % 60;
        }
        JSONObject estimatedEffort = new JSONObject();
        estimatedEffort.put("hours", hrs);
        estimatedEffort.put("minutes", mins);
        taskDetails.put("estimated_effort", estimatedEffort);
        // The same percentage also picks the status: 100 gives Closed, anything else Open.
        taskDetails.put("percentage_completion", task.getPercentageComplete().intValue());
        Long createddate = (task.getCreateDate() != null) ? task.getCreateDate().getTime() : null;
        taskDetails.put("created_date", new JSONObject().put("value", createddate));
        taskDetails.put("created_by", new JSONObject().put("id", userID));
        Long priorityId = getPriorityForMPPImport(task.getPriority().getValue());
        if (priorityId != -1L) {
            taskDetails.put("priority", new JSONObject().put("id", priorityId));
        }
        taskDetails.put("status", new JSONObject().put("id", getStatusForMPPImport(entityName, task.getPercentageComplete().intValue())));
        String reqPath = null;
        // A task under a milestone is posted below it, otherwise directly under the project; only
        // tasks under milestones get dependencies.
        if (taskInMilestone) {
            reqPath = "/projects/" + projectID + "/milestones/" + milestoneID + "/tasks";
        } else {
            reqPath = "/projects/" + projectID + "/tasks";
        }
        APIRequest apiTaskResult = SDPAPIUtil.invokeAddAPI(entityName, reqPath, taskDetails, userID, true, false, true, false, null, true);
        JSONObject responseStatus = apiTaskResult.er.getResultJSON(EntityOperation.GET).getJSONObject("response_status");
        boolean success = ("success".equals(responseStatus.getString("status")));
        if (success) {
            //Success Handling for task
            Long taskID = Long.valueOf(apiTaskResult.er.getResultJSON(EntityOperation.GET).getJSONObject("task").optString("id"));
            try {
                reqPath = reqPath + "/" + taskID + "/comments";
                addComment(task.getNotes(), createddate, reqPath);
            } catch (Exception ex) {
                addCommentException("Task", taskID);
            }
            // Stored after the comment attempt, so later siblings can resolve this task as a
            // predecessor.
            taskIdMap.put(task.getUniqueID(), taskID);	//getting mpp task id mapping with sd task id.
            if (taskInMilestone) {
                List<Relation> predecessors = task.getPredecessors();	//getting predecessors
                if (predecessors != null) {
                    for (Relation predecessor : predecessors) {
                        int predTaskId = predecessor.getTargetTask().getUniqueID();
                        // Only predecessors with the same parent summary task are linked, so
                        // dependencies are made within one milestone; a predecessor that comes
                        // later in the plan is not yet in taskIdMap, and its id is null here.
                        if (task.getParentTask().getUniqueID().equals(predecessor.getTargetTask().getParentTask().getUniqueID())) {
                            JSONObject dependencyMap = new JSONObject();
                            dependencyMap.put("parent_task", new JSONObject().put("id", taskIdMap.get(predTaskId) != null ? (Object) taskIdMap.get(predTaskId) : JSONObject.NULL));
                            dependencyMap.put("child_task", new JSONObject().put("id", taskID));
                            Long parentTask = taskIdMap.get(predTaskId);	// predecessor task id
                            try {
                                // In an asset build the bridge is not created here, and the shared
                                // static value is used as it stands.
                                if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                                    sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                }
                                // Any exception from creating the bridge or adding the link is
                                // recorded as a dependency message, and the loop continues with
                                // the next predecessor.
                                sdpBridge.addTaskDepandencies(parentTask, taskID, "milestone", milestoneID);	//add dependency
                            } catch (Exception ex) {
                                addTaskDependencyException(dependencyMap);
                            }
                        }
                    }
                }
            }
        }
    }

    private void addComment(String comment, Long createdTime, String reqPath) throws Exception {
        // Null or empty notes post no comment.
        if (comment == null || "".equals(comment)) {
            return;
        }
        JSONObject comment_json = new JSONObject();
        if (createdTime != null) {
            comment_json.put("created_time", new JSONObject().put("value", createdTime));
        }
        // Notes longer than 2000 characters are cut to the first 2000.
        comment_json.put("content", comment.length() > 2000 ? comment.substring(0, 2000) : comment);//truncates to 2000 characters
        SDPAPIUtil.invokeAddAPI("comment", reqPath, comment_json, this.userID, true, false, true, false, null, true);
    }

    private Long getPriorityForMPPImport(int msPriority) {
        // Plan priorities are bucketed by range: 500 maps to Normal, 501 to Medium and 751 to
        // High, while any value up to 250, including negatives, maps to Low.
        if (msPriority < 251) { // MS Project priority up to 250 maps to 'Low'
            return getPriorityID("Low");
        } else if ((msPriority > 250 && msPriority < 501)) { // 251 to 500 maps to 'Normal'
            return getPriorityID("Normal");
        } else if ((msPriority > 500 && msPriority < 751)) { // 501 to 750 maps to 'Medium'
            return getPriorityID("Medium");
        } else {  // more than 750 maps to 'High'
            return getPriorityID("High");
        }
    }

    /**
     * Looks up the priority by display name through the priority entity's search; 0 stands for not
     * found, whether the search found nothing, the handler was of another type or the lookup
     * threw.
     */
    private long searchAndGetPriorityId(String priorityDispName) {
        String entityName = "priority";
        JSONObject search = RuleParser.getCriteriaObject("name", priorityDispName, 0);
        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(search)).build();
        try {
            APIHandler handler = Entity.getByName(entityName).getHandlerInstance();
            if (handler instanceof DefaultEntityHandler) {
                EntityBeanObject eob = ((DefaultEntityHandler) handler).searchAndGet(rule);
                if (eob !=null) {
                    return eob.getLong("id");
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "exception while getting ref entity id"+ex);
        }
        return 0L;
    }

    private long getPriorityID(String sdPriority) {
        // Turns the 0 from the search into -1, which callers test to leave priority out.
        Long priorityId = searchAndGetPriorityId(sdPriority);
        if (priorityId != 0) {
            return priorityId;
        } else {
            return -1;
        }
    }

    /**
     * project_task uses the status entity, with Closed at 100 percent; any other entity name uses
     * project_status, with Onhold at 100; everything below 100 is Open. The lookup is by
     * internal_name and returns 0 when nothing is found, and callers then send 0 as the status id.
     */
    private Long getStatusForMPPImport(String parentEntityName, int perOfComplete) {
        String completedStatus = "project_task".equals(parentEntityName) ? "Closed" : "Onhold";
        String statusName = (perOfComplete == 100) ? completedStatus : "Open";	// Fully completed items get the completed status, others Open.
        String entityName = "project_task".equals(parentEntityName) ? "status":"project_status";
        JSONObject search = RuleParser.getCriteriaObject("internal_name", statusName, 0);
        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(search)).build();
        try {
            APIHandler handler = Entity.getByName(entityName).getHandlerInstance();
            if (handler instanceof DefaultEntityHandler) {
                EntityBeanObject eob = ((DefaultEntityHandler) handler).searchAndGet(rule);
                if (eob !=null) {
                    return eob.getLong("id");
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "exception while getting ref entity id"+ex);
        }
        return 0L;
    }
}
