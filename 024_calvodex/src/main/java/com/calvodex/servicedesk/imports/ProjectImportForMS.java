/*
 * Imports an uploaded Microsoft Project file, parsed with MPXJ, as one project with its
 * milestones, tasks, task dependencies and notes as comments, created through the v3 add API. The
 * entry method importProject checks access to the attachment, reads the optional custom field
 * mapping, parses the temp file and hands it to addProject, which creates the project and then
 * walks the task tree through addMilestonesAndTasks, addMilestone and addTask. Summary tasks
 * become milestones and leaf tasks become tasks, with created ids kept in two maps so later items
 * can find their milestone or predecessor. Per-item failures are collected as messages in
 * statusMSG_List, a fatal failure sets importStatus, and createImportProjectHistory turns both
 * into the final result and history entry. getAdditionalFieldsFromMpp is a separate servlet entry
 * that lists the custom field aliases found in uploaded files.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.mpxj.CustomField;
import net.sf.mpxj.CustomFieldContainer;
import net.sf.mpxj.MPXJException;
import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.ProjectProperties;
import net.sf.mpxj.Relation;
import net.sf.mpxj.Task;
import net.sf.mpxj.mpp.MPPReader;
import net.sf.mpxj.reader.ProjectReader;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"unchecked"})
public class ProjectImportForMS {

    private static final Logger LOGGER = Logger.getLogger(ProjectImportForMS.class.getName());

    // Id of the project created by addProject; every milestone, task and dependency request path
    // is built from it, so it must be set before the task tree is walked.
    private Long projectID = null;
    private Long userID = null;
    // Warning messages for items that could not be added; stays null while there are none, and any
    // non-null list turns the result into partial_success.
    private ArrayList statusMSG_List = null;
    // Null until a fatal step fails; any non-null value makes createImportProjectHistory report
    // failed without a project id.
    private String importStatus = null;
    // Set at the start of every import to the bundle of the user who runs that import.
    private SDResourceBundle bnd = null;

    // Maps the MPXJ unique id of a summary task to the id of the milestone created for it; leaf
    // tasks look up their parent here to build their milestone path.
    private HashMap<Integer, Long> milestoneIdMap = new HashMap<Integer, Long>();
    // Maps the MPXJ unique id of each created task to its new id, so a later task in the same
    // milestone can turn its predecessor relations into dependency requests.
    private HashMap<Integer, Long> taskIdMap = new HashMap<Integer, Long>();
    
    // Kept so getPriorityID can read whether missing priorities should be created.
    private JSONObject inputData;

    // Returns a JSON result whose status is success, partial_success or failed; the temp file and
    // stream are released in every case, including the early failed return.
    public JSONObject importProject(JSONObject inputData) throws Exception {

    	// A missing or non-numeric attachment_id makes Long.valueOf throw before the access check,
    	// so the caller gets the exception instead of a failed result.
    	Long attachmentId = Long.valueOf(inputData.optString("attachment_id"));
    	if(!ImportUtil.getInstance().hasAccessToAttachment(new String[] { attachmentId.toString() }, "project_mpp_import")) {
    		throw new SDPAPIException(4001);        		
        }
  
    	
    	// The mapping is parsed only when the project entity has dynamic UDF fields and the string
    	// is longer than two characters, so an empty object "{}" is treated as no mapping.
    	JSONObject mppAdditionalField = null ;
		Entity entity = Entity.getByName("project");
		Field udfHolder = EntityFields.getFieldByName(entity, "udf_fields");
		if (udfHolder != null) {
			Map<String, Field> UDFFields = UDFValueHandler.getDynamicFields(udfHolder);		
			if(UDFFields != null) {
				String jsonString = inputData.optString("addtionalFieldJson");
				if(jsonString !=null && !jsonString.equals("") && jsonString.length() > 2) {
					mppAdditionalField = new JSONObject(jsonString);
				}
			}
		}
    	
    	
		// The user id and resource bundle are set here, before any helper that records messages or
		// sends requests on the user's behalf.
		userID = ServiceDeskUtil.getInstance().getUserId();
		this.inputData   = inputData;
		bnd   = new SDResourceBundle(userID);
        ProjectFile projectFile = null;
        JSONObject importResult = new JSONObject();
        InputStream inputStream = null;
        File file = null;
        try {
            file = AttachmentAPIUtil.getInstance().getUploadedTmpFile(attachmentId, userID, "project_mpp_import", false);
            inputStream = new FileInputStream(file);
            projectFile = mppReader(inputStream);
            // A failure while adding the project only marks the import failed, so the history
            // entry is still written below with a failed status.
            try {
                addProject(projectFile,mppAdditionalField);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error in importProject ", e);
                importStatus = "failed";
            }
            importResult = createImportProjectHistory(file.getName());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error in mppReader/getExistingPriorities", e);
            importResult.put("status","failed");
            return importResult;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (file != null) {
                AttachmentAPIUtil.deleteTmpFile(file);
            }
            
        }
        return importResult;
    }

    // Builds the result from the shared state: importStatus set gives failed with no message,
    // otherwise a null warning list gives success and a non-null list gives partial_success with
    // the messages as error_message.
    private JSONObject createImportProjectHistory(String filename)            throws Exception {
        JSONObject importResult = null;
        JSONObject importMessage = null;
        try {
            importResult = new JSONObject();
            if(importStatus != null){
                 importResult.put("status","failed");
            } else {
                importMessage = new JSONObject();
                if (statusMSG_List == null) {
                     importResult.put("status","success");
                     importMessage.put("project_id",Long.toString(projectID));
                } else {
                    importResult.put("status", "partial_success");
                    importMessage.put("project_id", Long.toString(projectID));
                    importMessage.put("error_message", new JSONArray(statusMSG_List));
                }
                importResult.put("message", importMessage);
            }
            // The history row stores the same JSON that is returned to the caller.
            ImportUtil.getInstance().createImportHistory("project", ServiceDeskUtil.getInstance().getUserId(), filename,
                    importResult, 1);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Error occured while saving history details");
            if (statusMSG_List == null) {
                statusMSG_List = new ArrayList();
            }
            statusMSG_List.add(bnd.getString("sdp.project.import.error.historyaddition"));
        }
        return importResult;
    }

    // Parses the whole stream into an in-memory ProjectFile; a file MPXJ cannot read surfaces as
    // MPXJException.
    private ProjectFile mppReader(InputStream inputStream) throws FileNotFoundException, IOException, MPXJException {
        ProjectReader reader = new MPPReader();
        ProjectFile projectObj = reader.read(inputStream);
        return projectObj;
    }

    // Reads the wall-clock value in the server's default zone, so the same file gives different
    // epoch milliseconds on servers set to different zones.
    private long localDateTimetoLong(LocalDateTime localDateTime) {
        ZoneId zoneId = ZoneId.systemDefault();
        ZonedDateTime zonedDateTime = localDateTime.atZone(zoneId);
        return zonedDateTime.toInstant().toEpochMilli();
    }

    // Creates the project from the file's first top-level task, then on success adds its notes as
    // a comment and walks the tasks beneath; a failed add response only sets importStatus.
    private void addProject(ProjectFile project,JSONObject mppAdditionalField) throws Exception {
        String entityName = "project";
        JSONObject projectDetails = new JSONObject();
        ProjectProperties projectHeader = project.getProjectProperties();
        // The first top-level task is used as the summary of the whole plan; a file with no tasks
        // throws here, which importProject turns into a failed import.
        Task projectTask = project.getTaskByUniqueID(project.getChildTasks().get(0).getUniqueID());
        projectDetails.put("title", projectHeader.getProjectTitle());
        // Project timestamps are sent as strings of epoch milliseconds, and a missing date is sent
        // as a null value.
        projectDetails.put("scheduled_start_time", new JSONObject().put("value", projectTask.getStart() != null ? ""+localDateTimetoLong(projectTask.getStart()) : null));
        JSONObject finish = new JSONObject().put("value", projectTask.getFinish() != null ? ""+localDateTimetoLong(projectTask.getFinish()) : null);
        projectDetails.put("scheduled_end_time", finish);
        projectDetails.put("projected_end_time", finish);
        projectDetails.put("actual_start_time", new JSONObject().put("value", projectTask.getActualStart() != null ? ""+localDateTimetoLong(projectTask.getActualStart()) : null));
        projectDetails.put("actual_end_time", new JSONObject().put("value", projectTask.getActualFinish() != null ? ""+localDateTimetoLong(projectTask.getActualFinish()) : null));
        // The work duration is truncated to a whole number, so 7.9 becomes "7", and a value that
        // truncates to 0 leaves estimated_hours out.
        if (projectTask.getWork() != null && (long) projectTask.getWork().getDuration() != 0) {
            projectDetails.put("estimated_hours", "" + (long) projectTask.getWork().getDuration());
        }
        if (projectTask.getActualWork() != null && (long) projectTask.getActualWork().getDuration() != 0) {
            projectDetails.put("actual_hours", "" + (long) projectTask.getActualWork().getDuration());
        }
        // Costs are truncated to whole units by longValue, so 99.99 becomes "99".
        projectDetails.put("estimated_cost", projectTask.getCost() != null ? ""+projectTask.getCost().longValue() : null);
        projectDetails.put("actual_cost", projectTask.getActualCost() != null ? ""+projectTask.getActualCost().longValue() : null);
        projectDetails.put("description", projectHeader.getSubject() != null ? projectHeader.getSubject() : "");
        // The creation time is kept so the notes comment added later carries the same timestamp.
        Long createdtime = projectTask.getCreateDate() != null ? (long) localDateTimetoLong(projectTask.getCreateDate()) : null;
        projectDetails.put("created_time", new JSONObject().put("value", createdtime));
        projectDetails.put("created_by", new JSONObject().put("id", userID));
        // A plan at 100 percent maps to the project status with internal name Onhold, anything
        // lower to Open; see getStatusForMPPImport.
        projectDetails.put("status", new JSONObject().put("id", getStatusForMPPImport(entityName, (int) projectTask.getPercentageComplete().intValue())));
        // -1 means no matching priority exists and none was created, so the priority field is
        // omitted.
        Long priorityId = getPriorityForMPPImport(projectTask.getPriority().getValue());
        if (priorityId != -1l) {
            projectDetails.put("priority", new JSONObject().put("id", priorityId));
        }
        if(mppAdditionalField != null) {
        	projectDetails.put("udf_fields", addCustomValues(project, projectTask,mppAdditionalField));
        }
        // Under an MSP license the project is placed in the current thread's account and that
        // account's default site.
        if (ServiceDeskUtil.isMSPLicense()) {
            Long threadLocalAccID = MSPThreadLocal.getAccountId();
            Long defaultSiteID = MSPFactory.getAccountUtil().getDefaultSiteForAccountFromDB(threadLocalAccID);
            projectDetails.put("site", new JSONObject().put("id", defaultSiteID));
            projectDetails.put("account", new JSONObject().put("id", threadLocalAccID));
        }
        String reqPath = "projects";
        APIRequest apiProjectResult = SDPAPIUtil.invokeAddAPI(entityName, reqPath, projectDetails, userID, true, false, true, false, null, true, true);
        JSONObject responseStatus = apiProjectResult.er.getResultJSON(EntityOperation.GET).getJSONObject("response_status");
        boolean success = "success".equals(responseStatus.getString("status"));
        if (success) {
            // projectID must be set before the comment path and before any milestone or task
            // request is built.
            projectID = Long.valueOf(apiProjectResult.er.getResultJSON(EntityOperation.GET).getJSONObject("project").optString("id"));
            // A comment failure is only recorded as a warning; the import still goes on to the
            // milestones and tasks.
            try {
                reqPath = reqPath+"/"+projectID+"/comments";
                addComment(projectTask.getNotes(), createdtime, reqPath);
            } catch (Exception ex) {
                addCommentException(entityName,projectID);
            }
            // The children of each top-level task are passed with isFirstTask true, so leaf tasks
            // directly under the summary become project tasks without a milestone.
            for (Task proj : project.getChildTasks()) {
                addMilestonesAndTasks(proj.getChildTasks(), null,true);
            }
        } else {
            importStatus = "failed";
        }
    }

    // Records a warning naming the entity kind and id whose notes could not be added as a comment;
    // the first warning creates the shared list.
    private void addCommentException(String module,Long entityID) {
        if (statusMSG_List == null) {
            statusMSG_List = new ArrayList();
        }
        List paramsList = new ArrayList();
        paramsList.add(module);
        paramsList.add(""+entityID);
        try {
            statusMSG_List.add(bnd.getString("sdp.project.import.comment.notadded", paramsList.toArray()));
        } catch (Exception e) {
            String logMessage = "Unexpected error has occurred.";
            LOGGER.log(Level.SEVERE, logMessage, e);
        }
    }

    // Records a warning for a summary task that could not become a milestone; a null title is
    // shown as the text "null".
    private void addMilestoneException(String title){
        if (statusMSG_List == null) {
            statusMSG_List = new ArrayList();
        }
        List paramsList = new ArrayList();
        if(title == null){
            title = "null";
        }
        paramsList.add(title);
        try {
            statusMSG_List.add(bnd.getString("sdp.milestone.import.error",paramsList.toArray()));
        } catch (Exception e) {
            String logMessage = "Unexpected error has occurred.";
            LOGGER.log(Level.SEVERE, logMessage, e);
        }
    }

    // Records a warning for a leaf task that could not be added, with the same null title handling
    // as milestones.
    private void addTaskException(String title){
        if (statusMSG_List == null) {
            statusMSG_List = new ArrayList();
        }
        List paramsList = new ArrayList();
        if(title == null){
            title = "null";
        }
        paramsList.add(title);
        try {
            statusMSG_List.add(bnd.getString("sdp.task.import.error",paramsList.toArray()));
        } catch (Exception e) {
            String logMessage = "Unexpected error has occurred.";
            LOGGER.log(Level.SEVERE, logMessage, e);
        }
    }

    // Builds the warning from the parent and child task ids inside the dependency request JSON.
    private void addTaskDependencyException(JSONObject dependencyMap){
        if (statusMSG_List == null) {
            statusMSG_List = new ArrayList();
        }
        ArrayList paramsList = new ArrayList();
        paramsList.add(((JSONObject)dependencyMap.get("parent_task")).get("id"));
        paramsList.add(((JSONObject)dependencyMap.get("child_task")).get("id"));
        try {
            statusMSG_List.add(bnd.getString("sdp.task.import.dependencies.mappping.failed",paramsList.toArray()));
        } catch (Exception e) {
            String logMessage = "Unexpected error has occurred.";
            LOGGER.log(Level.SEVERE, logMessage, e);
        }
    }

    // Builds the udf_fields object: each mapping key is a UDF field name and its value is the
    // alias of a custom field in the file, whose value is read from the summary task.
    private JSONObject addCustomValues(ProjectFile projectObj, Task projectTask, JSONObject mppAdditionalField) throws ParseException {
    	JSONObject projectDetails = new JSONObject();
        Iterator<String> iterateUDFCustomMapping = mppAdditionalField.keys();
		while(iterateUDFCustomMapping.hasNext()) {
		    	String udfFieldType = iterateUDFCustomMapping.next(); 
		        String customFieldName = mppAdditionalField.getString(udfFieldType);
		        // A mapping whose alias has no value on the summary task is skipped, so that UDF
		        // is not sent at all.
		        if(projectTask.getFieldByAlias(customFieldName) != null) {
		            // The key decides the conversion: a key containing "date" is checked first, so
		            // a key containing both "date" and "long" is parsed as a date.
		            if(udfFieldType.contains("date")) {
		                // The value's toString is expected in the java.util.Date text format; a
		                // value in another format throws ParseException, which fails the whole
		                // project add.
		                SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");
		                Date date = sdf.parse(projectTask.getFieldByAlias(customFieldName).toString());
		                projectDetails.put(udfFieldType, date.getTime());
		            } else if(udfFieldType.contains("long")) {
		                // Numeric values go through double and are truncated, so "12.7" is stored
		                // as 12.
		                projectDetails.put(udfFieldType,(long) Double.parseDouble(projectTask.getFieldByAlias(customFieldName).toString()));
		            } else {
		                projectDetails.put(udfFieldType, projectTask.getFieldByAlias(customFieldName.trim()));
		            }
		        }
		    
        }
        return projectDetails;
    	
    }

    // Walks one level of the task tree: a task with children becomes a milestone and, only if that
    // add succeeds, its children are walked; a task without children becomes a task. Each item's
    // failure is recorded and the loop continues with the next item.
    private void addMilestonesAndTasks(List<Task> mppTasks, Long milestoneID,boolean isFirstTask) {
        
        for (Task mppTask : mppTasks) {
            
            if (mppTask.getChildTasks().size() > 0) {
                try {
                    // When addMilestone returns false without throwing, the subtree is skipped and
                    // no warning is recorded for it.
                    if(addMilestone(mppTask)) {
                        addMilestonesAndTasks(mppTask.getChildTasks(), milestoneID,false);
                    }
                } catch (Exception ex) {
                	addMilestoneException(mppTask.getName());
                }
            } 
            else {
                // Below the top level, the milestone comes from the parent summary task's entry in
                // milestoneIdMap, which exists because a parent is only walked after its milestone
                // was created.
                if(!isFirstTask) {
                    milestoneID = milestoneIdMap.get(mppTask.getParentTask().getUniqueID());
                }
                try {
                    // At the top level the task goes to the project itself; below it the task goes
                    // to its parent's milestone.
                    addTask(mppTask, milestoneID, !isFirstTask);
                }catch(Exception ex) {
                    addTaskException(mppTask.getName());
                }
            }
        }
    }
    
    // Creates a milestone from a summary task under the current project and returns whether the
    // add response reported success; the id is stored in milestoneIdMap before the notes comment
    // is added.
    private boolean addMilestone(Task milestone) throws Exception {
    	String entityName = "milestone";
        JSONObject milestoneDetails = new JSONObject();
        String title = milestone.getName();
        // Titles longer than 250 characters are cut to their first 250.
        if(title.length() > 250){
            title = title.substring(0,250);
        }
        milestoneDetails.put("title", title);
        milestoneDetails.put("project", new JSONObject().put("id", projectID));
        milestoneDetails.put("scheduled_start_time", new JSONObject().put("value", milestone.getStart() !=null ? (long) localDateTimetoLong(milestone.getStart()):null));
        milestoneDetails.put("scheduled_end_time", new JSONObject().put("value", milestone.getFinish() !=null ? (long) localDateTimetoLong(milestone.getFinish()):null));
        milestoneDetails.put("actual_start_time", new JSONObject().put("value", milestone.getActualStart() !=null ? (long) localDateTimetoLong(milestone.getActualStart()) : null));
        milestoneDetails.put("actual_end_time", new JSONObject().put("value", milestone.getActualFinish() !=null ? (long) localDateTimetoLong(milestone.getActualFinish()):null));
        if (milestone.getWork() != null && (long) milestone.getWork().getDuration() != 0) {
            milestoneDetails.put("estimated_hours", milestone.getWork() !=null ?(long) milestone.getWork().getDuration():null);
        }
        if (milestone.getActualWork() != null && (long) milestone.getActualWork().getDuration() != 0) {
            milestoneDetails.put("actual_hours", (long) milestone.getActualWork().getDuration());
        }
        // The projected end time comes from the task's deadline, not from its finish date.
        milestoneDetails.put("projected_end_time", new JSONObject().put("value", milestone.getDeadline() !=null ?(long) localDateTimetoLong (milestone.getDeadline()) : null));
        Long createdtime = milestone.getCreateDate() != null ? (long) localDateTimetoLong(milestone.getCreateDate()) : null;
        milestoneDetails.put("created_time", new JSONObject().put("value", createdtime));
        milestoneDetails.put("created_by", new JSONObject().put("id", userID));
        Long priorityId = getPriorityForMPPImport(milestone.getPriority().getValue());
        if (priorityId != -1l) {
            milestoneDetails.put("priority", new JSONObject().put("id", priorityId));
        }
        // A milestone at 100 percent maps to the project status with internal name Onhold,
        // otherwise Open.
        milestoneDetails.put("status", new JSONObject().put("id",getStatusForMPPImport(entityName,(int) milestone.getPercentageComplete().intValue())));
        String reqPath = "/projects/"+projectID+"/milestones";
        APIRequest apiMilestoneResult = SDPAPIUtil.invokeAddAPI(entityName, reqPath, milestoneDetails, userID, true, false, true, false, null, true, true);
        JSONObject responseStatus = apiMilestoneResult.er.getResultJSON(EntityOperation.GET).getJSONObject("response_status");
        boolean success = "success".equals(responseStatus.getString("status"));
        if(success) {
            Long milestoneID = Long.valueOf(apiMilestoneResult.er.getResultJSON(EntityOperation.GET).getJSONObject("milestone").optString("id"));
            // Stored before the comment is added, so a comment failure does not stop child tasks
            // from finding their milestone.
            milestoneIdMap.put(milestone.getUniqueID(), milestoneID);
            try{
                reqPath = reqPath+"/"+milestoneID+"/comments";
                addComment(milestone.getNotes(), createdtime, reqPath);
            } catch (Exception ex) {
                addCommentException(entityName, milestoneID);
            }
        }
        return success;
    }
    private void getSubTasks(List<Task> tasks, Long milestoneID,boolean isFirstTask) throws Exception {
        for (Task task : tasks) {
            if(isFirstTask){
                milestoneID = milestoneIdMap.get(task.getParentTask().getUniqueID());
                if(milestoneID == null){
                    return;
                }
            }
            addTask(task, milestoneID,true);
            if (task.getChildTasks().size() > 0) {
                getSubTasks(task.getChildTasks(), milestoneID,false);
            } else {
                continue;
            }
        }
    }
    // Creates one task either under a milestone or directly under the project, adds its notes as a
    // comment, records its id, and for milestone tasks creates dependencies on predecessors
    // already imported.
    private void addTask(Task task, Long milestoneID, boolean taskInMilestone) throws Exception {
        String entityName = "project_task";
        JSONObject taskDetails = new JSONObject();
        String title = task.getName();
        if (title.length() > 250) {
            title = title.substring(0, 250);
        }
        taskDetails.put("title", title);
        taskDetails.put("scheduled_start_time", new JSONObject().put("value", task.getStart() !=null ? (long) localDateTimetoLong(task.getStart()):null));
        taskDetails.put("scheduled_end_time", new JSONObject().put("value", task.getFinish()!=null ? (long) localDateTimetoLong(task.getFinish()):null));
        taskDetails.put("actual_start_time", new JSONObject().put("value", task.getActualStart() !=null ? (long) localDateTimetoLong(task.getActualStart()): null));
        if (task.getActualFinish() != null) {
            taskDetails.put("actual_end_time", new JSONObject().put("value", task.getActualFinish()!=null ? (long) localDateTimetoLong(task.getActualFinish()) : null));
        }
        Integer hrs = null;
        Integer mins = null;
        if (task.getWork() != null) {
            double work = task.getWork().getDuration();
            // Work is turned into whole minutes rounded up: 1.51 gives 90.6, so 91 minutes, then 1
            // hour and 31 minutes below.
            int totalMins = BigDecimal.valueOf(work).multiply(BigDecimal.valueOf(60)).setScale(0, RoundingMode.CEILING).intValue();
            hrs = totalMins / 60;
            mins = totalMins % 60;
        }
        // With no work value both parts are null, and org.json drops keys put with null, so
        // estimated_effort is sent as an empty object.
        JSONObject estimatedEffort = new JSONObject();
        estimatedEffort.put("hours", hrs);
        estimatedEffort.put("minutes", mins);
        taskDetails.put("estimated_effort", estimatedEffort);
        taskDetails.put("percentage_completion", (int) task.getPercentageComplete().intValue());
        Long createddate = task.getCreateDate() != null ? (long) localDateTimetoLong(task.getCreateDate()) : null;
        taskDetails.put("created_time", new JSONObject().put("value", createddate));
        taskDetails.put("created_by", new JSONObject().put("id", userID));
        Long priorityId = getPriorityForMPPImport(task.getPriority().getValue());
        if (priorityId != -1l) {
            taskDetails.put("priority", new JSONObject().put("id", priorityId));
        }
        // A task at 100 percent maps to the status with internal name Closed, otherwise Open.
        taskDetails.put("status", new JSONObject().put("id", getStatusForMPPImport(entityName, (int) task.getPercentageComplete().intValue())));
        String reqPath = null;
        if(taskInMilestone) {
            reqPath = "/projects/"+projectID+"/milestones/"+milestoneID+"/tasks";
        } else {
            reqPath = "/projects/"+projectID+"/tasks";
        }
        APIRequest apiTaskResult = SDPAPIUtil.invokeAddAPI(entityName, reqPath, taskDetails, userID, true, false, true, false, null, true, true);
        JSONObject responseStatus = apiTaskResult.er.getResultJSON(EntityOperation.GET).getJSONObject("response_status");
        boolean success = "success".equals(responseStatus.getString("status"));
        if (success) {
            Long taskID = Long.valueOf(apiTaskResult.er.getResultJSON(EntityOperation.GET).getJSONObject("task").optString("id"));
            try {
                reqPath = reqPath+"/"+taskID+"/comments";
                addComment(task.getNotes(), createddate, reqPath);
            } catch (Exception ex) {
                addCommentException("Task", taskID);
            }
            // Recorded after the comment step, so the id is kept even when the comment fails.
            taskIdMap.put(task.getUniqueID(), taskID);
            // Dependencies are created only for tasks inside a milestone and only for predecessors
            // under the same parent summary task, since the dependency path is per milestone.
            if(taskInMilestone) {
                List<Relation> predecessors = task.getPredecessors();
                if (predecessors != null) {
                    for (Relation predecessor : predecessors) {
                        int predTaskId = predecessor.getTargetTask().getUniqueID();
                        if(task.getParentTask().getUniqueID().equals(predecessor.getTargetTask().getParentTask().getUniqueID())) {
                            // The predecessor id is taken from taskIdMap, which holds only tasks
                            // created earlier in the walk.
                            Long parentTaskId = taskIdMap.get(predTaskId);
                            JSONObject inputJSON = new JSONObject().put("parent_task", new JSONObject().put("id", parentTaskId)).put("child_task", new JSONObject().put("id", taskID));
                            try {
                                reqPath = "/projects/"+projectID+"/milestones/"+milestoneID+"/task_dependencies";
                                APIRequest result = SDPAPIUtil.invokeAddAPI("task_dependency", reqPath, inputJSON, userID, false, false, true, true, null, false, true);
                                // A non-success response is turned into an exception so the single
                                // catch below records the dependency warning.
                                if(!SDPAPIUtil.isAPICallSuccessfull(result)) {
                                    throw new Exception("sdp.task.markdependencies.error");
                                }

                            } catch (Exception ex) {
                                addTaskDependencyException(inputJSON);
                            }
                        }
                    }
                }
            }
        }
        
    }

    // Adds a comment at the given path; a null or empty note adds nothing, and content beyond 2000
    // characters is cut off.
    private void addComment(String comment, Long createdTime, String reqPath) throws Exception {
        if (comment == null || "".equals(comment)) {
            return;
        } else {
            JSONObject comment_json = new JSONObject();
            // The comment keeps the entity's creation time when the file has one; otherwise the
            // field is left out.
            if (createdTime != null) {
                comment_json.put("created_time", new JSONObject().put("value", createdTime));
            }
            comment_json.put("content", comment.length() > 2000 ? comment.substring(0, 2000) : comment);
            SDPAPIUtil.invokeAddAPI("comment", reqPath, comment_json, userID, true, false, true, false, null, true, true);
        }
    }

    // Maps the file's priority number onto a priority name: below 251 is Low, 251 to 500 Normal,
    // 501 to 750 Medium, and 751 or more High, so 500 gives Normal and 501 gives Medium.
    private Long getPriorityForMPPImport(int msPriority) {
        Long priorityId;
        if (msPriority < 251) {
            priorityId = getPriorityID("Low");
        } else if (msPriority > 250 && msPriority < 501) {
            priorityId = getPriorityID("Normal");
        } else if (msPriority > 500 && msPriority < 751) {
            priorityId = getPriorityID("Medium");
        } else {
            priorityId = getPriorityID("High");
        }
        return priorityId;
    }
    
    // Looks up a priority by its name and returns its id, or 0 when none is found, the handler is
    // not a DefaultEntityHandler, or the search throws.
    private long searchAndGetPriorityId(String priorityDispName) {
    	String entityName= "priority";
    	JSONObject search = RuleParser.getCriteriaObject("name", priorityDispName, 0);
    	Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(search)).build();

    	try {
    		APIHandler handler = Entity.getByName(entityName).getHandlerInstance();
    		if (!(handler instanceof DefaultEntityHandler)){
    			return 0l;
    		}

    		EntityBeanObject eob = ((DefaultEntityHandler) handler).searchAndGet(rule);
    		if (eob == null ) {
    			return 0l;
    		}
    		return eob.getLong("id");
    	} catch (Exception ex) {
    		LOGGER.log(Level.INFO, "exception while getting ref entity id", ex);
    	}
    	return 0l;
    } 

    // Returns the id of an existing priority with this name; when none exists and the input allows
    // it, creates one with a fixed colour per name. Returns -1 when creation is not allowed and 0
    // when creation was attempted but did not succeed.
    private long getPriorityID(String sdPriority){
    	Long priorityId = searchAndGetPriorityId(sdPriority);
    	if(priorityId != 0l) {
    		return priorityId;
    	}
    	// getBoolean throws when addReferEntityIfNotExists is missing from the input, and that
    	// exception ends the add of the project, milestone or task that asked for the priority.
    	if(inputData.getBoolean("addReferEntityIfNotExists")==true) {
    		String color;
    		if("High".equals(sdPriority)) {
    			color ="#ff0000";
    		}
    		else if("Low".equals(sdPriority)) {
    			color ="#666666";
    		}
    		else if("Medium".equals(sdPriority)) {
    			color ="#ff6600";
    		}
    		else {
    			color ="#006600";
    		}
    		try {
    			new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
    			JSONObject priorityJson = new JSONObject();
    			priorityJson.put("name", sdPriority);
    			priorityJson.put("color", color);
    			String entityName = "priority";
    			String reqPath = Entity.getByName(entityName).getPluralName();
    			APIRequest apiProjectResult = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.invokeAddAPI(entityName, reqPath, priorityJson, userID, false, false, true, false, null, false, true);
    			JSONObject responseStatus = apiProjectResult.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status");
    			boolean success = "success".equals(responseStatus.getString("status"));
    			if(success) {
    				priorityId = Long.valueOf(apiProjectResult.er.getResultJSON(EntityOperation.GET).getJSONObject("priority").optString("id"));
    			}
    		}
    		catch (Exception e) {
    			LOGGER.log(Level.INFO, "Exception while adding priority:", e);
    		}
    		return priorityId;
    	}
    	return -1l;
    }

    // Finds the status id by internal name: tasks use the status entity with Closed at 100
    // percent, while projects and milestones use project_status with Onhold at 100 percent;
    // anything below 100, such as 99, maps to Open. Returns 0 when no status is found or the
    // lookup fails.
    private Long getStatusForMPPImport(String parentEntityName, int perOfComplete) {
        String completedStatus = "project_task".equals(parentEntityName) ? "Closed" : "Onhold";
        String statusName = perOfComplete == 100 ? completedStatus : "Open";
        String entityName = "project_task".equals(parentEntityName) ? "status" : "project_status";
		JSONObject search = RuleParser.getCriteriaObject("internal_name", statusName, 0);
		Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(search)).build();

		try {
			APIHandler handler = Entity.getByName(entityName).getHandlerInstance();
			if (!(handler instanceof DefaultEntityHandler)) {
				return 0l;
			}

			EntityBeanObject eob = ((DefaultEntityHandler) handler).searchAndGet(rule);
			if (eob == null) {
				return 0l;
			}
			return eob.getLong("id");
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "exception while getting ref entity id", ex);
		}
		return 0l;
    }

 
  
    
	// Writes a JSON object of the custom field aliases found across the uploaded files named in
	// the comma separated ids parameter; any file that fails stops the whole request with an error
	// key as plain text.
	public void getAdditionalFieldsFromMpp(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String attachmentIds = request.getParameter("ids");
		ArrayList<String> customHeaders = new ArrayList<>();

		JSONArray attIDArray = new JSONArray(attachmentIds.split(","));
		// Access is checked for all ids at once; any refused id answers 401 before a file is read.
		if (!ImportUtil.getInstance().hasAccessToAttachment(attachmentIds.split(","), "project_mpp_import")) {
			PrintWriter pout = response.getWriter();
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.setContentType("text/plain");
			pout.print("sdp.common.operation.autherror");
			pout.close();
			return;
		}
		File mppFile = null;
		FileInputStream inputStream = null;
		for (int i = 0; i < attIDArray.length(); i++) {
			try {
				// getLong also accepts numeric strings from the split; a non-numeric id throws and
				// is answered through the 500 path below.
				Long attachmentId = attIDArray.getLong(i);
				mppFile = AttachmentAPIUtil.getInstance().getUploadedTmpFile(attachmentId,
						ServiceDeskUtil.getInstance().getUserId());
				inputStream = new FileInputStream(mppFile.getAbsolutePath());
				ProjectFile projectObj = mppReader(inputStream);
				CustomFieldContainer customFields = projectObj.getCustomFields();
				for (CustomField field : customFields) {
					String fieldName = field.getAlias();
					// Aliases are kept once each, in the order they are first met across all
					// files, and fields without an alias are skipped.
					if (fieldName != null && !customHeaders.contains(fieldName)) {
						customHeaders.add(fieldName);
					}
				}
			} catch (Exception ex) { 
			    String errorKey = "sdp.vulnerability.error.unknownexception.msg";
			    response.setStatus(500);
                // MPXJ's "Error reading file" message marks a file that is not a readable project
                // file and is answered with 415; every other failure is answered with 500.
                if("Error reading file".equals(ex.getMessage())) {
                    errorKey = "sdp.import.error.filemismatch";
                    response.setStatus(415);
                }
			    LOGGER.log(Level.SEVERE,errorKey , ex);
			    PrintWriter pout = response.getWriter();
			    response.setContentType("text/plain");
			    pout.print(errorKey);
			    pout.close();
			    return;
			} finally {
				// Runs even after the return in the catch, so the current file's stream is closed
				// and its temp file deleted; errors during cleanup are ignored.
				try {
					if (inputStream != null) {
						inputStream.close();
					}
					if (mppFile != null) {
						AttachmentAPIUtil.deleteTmpFile(mppFile);
					} 
				} catch (Exception e) {
				}
			}
		}
		 // Aliases are keyed by their position as strings, so the first alias is under "0" and the
		 // second under "1".
		 JSONObject customHeaderJSON = new JSONObject();
		 if(customHeaders != null) {
	          for(int i=0 ; i< customHeaders.size() ; i++){
	              customHeaderJSON.put(String.valueOf(i),customHeaders.get(i));
	          }
		 }
		 PrintWriter pout = response.getWriter();
		 response.setStatus(HttpServletResponse.SC_OK);
		 response.setContentType("application/json"); 
		 response.setHeader("Content-disposition", "attachment; filename=projectAdditionalFields.json");
		 pout.print(customHeaderJSON);
		 pout.close(); 
	}

}
