/*
 * Imports a project plan file uploaded through the API into the service desk, and lists earlier
 * imports. commonExecute checks the add-project permission, then imports, pages through the import
 * history, or flags a sample download, and leaves the result form and its status messages on the
 * request. An import parses the first uploaded file with MPXJ and creates the project from the
 * first top-level task. It then walks the task tree, creating milestones and tasks, and only after
 * that links dependencies through the unique-id to task-id map kept in the form. The status
 * messages gathered along the way are then written to one history row, even when the import fails.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.tasks.TaskDependencyUtils;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.form.ImportProjectForm;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.setup.util.PriorityUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.ProjectHeader;
import net.sf.mpxj.Relation;
import net.sf.mpxj.Task;
import net.sf.mpxj.reader.ProjectReader;
import net.sf.mpxj.reader.ProjectReaderUtility;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-import state of its own; everything gathered during one import lives in the
 * ImportProjectForm passed from method to method.
 */
public class ImportProjectUtil {
    /**
     * Both statics are set only inside getInstance, and many methods read messageUtil, so
     * getInstance must run before any instance method is used.
     */
    private static ImportProjectUtil importProjectUtil = null;
    private static MessageUtil messageUtil = null;
    private static Logger logger = Logger.getLogger(ImportProjectUtil.class.getName());

    /**
     * Lazily creates the shared instance on the first call and returns the same object on later
     * calls.
     */
    public static ImportProjectUtil getInstance() throws Exception {
        if (importProjectUtil == null) {
            messageUtil = MessageUtil.getInstance();
            ServiceDeskUtil.getInstance();
            // A class registered under this key can take the place of this one, for example to
            // override the protected loadProjectMap. When nothing is registered, a plain instance
            // is created instead.
            importProjectUtil = (ImportProjectUtil) ServiceDeskUtil.getUtilClassInstance("IMPORT_PROJECT_UTIL", null);
            if (importProjectUtil == null) {
                importProjectUtil = new ImportProjectUtil();
            }
        }
        return importProjectUtil;
    }

    /**
     * Results reach the caller only through request attributes: the form under "ImportProjectForm"
     * and its status list under "StatusMessage".
     */
    public void commonExecute(SDRequestWrapper request, SDPAPIForm apiForm) throws Exception {
        String submitaction = (String) request.getAttribute("submitaction");
        Boolean isPermitted = com.calvodex.servicedesk.project.util.ProjectPermissionUtil.getInstance()
                .isUserPermittedTo("AddProject", null, null, null);
        // When the user lacks permission, only an error message is set and no form attribute is
        // placed on the request.
        if (!isPermitted) {
            messageUtil.setErorrMessageForm(request,
                    messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
        } else {
            ImportProjectForm importProjectForm = new ImportProjectForm();
            // Actions are matched without regard to case. An unrecognised action still publishes
            // an empty form with no status messages.
            if ("importProject".equalsIgnoreCase(submitaction)) {
                importProjectAndCreateHistory(apiForm, importProjectForm);
            } else if ("importHistory".equalsIgnoreCase(submitaction)) {
                getImportProjectHistory(apiForm, importProjectForm);
            } else if ("sampleMpp".equalsIgnoreCase(submitaction)) {
                importProjectForm.setDownloadSample(true);
            }
            request.setAttribute("ImportProjectForm", importProjectForm);
            request.setAttribute("StatusMessage", importProjectForm.getStatusMSG());
        }
    }

    /**
     * Fills the form's history from the paging options in the list info and reports success.
     * Paging details for the response are written back into apiForm.
     */
    private void getImportProjectHistory(SDPAPIForm apiForm, ImportProjectForm importProjectForm) throws Exception {
        JSONObject listInfoJson = apiForm.getListInfoJson();
        SelectQueryImpl historyQuery = getImportHistoryQuery(listInfoJson);
        importProjectForm.setHistory(getImportHistoryData(apiForm, historyQuery));
        importProjectForm.appendStatusMSG(messageUtil.constructMSGForm("success", "sdp.project.import.history.success"));
    }

    private SelectQueryImpl getImportHistoryQuery(JSONObject listInfoJson) throws Exception {
        // start_index, end_index and row_count may each be a string or a number. Defaults give
        // rows 1 to 25, so row_count 25.
        int start_index = listInfoJson.has("start_index") && listInfoJson.get("start_index") != null ? (listInfoJson.get("start_index") instanceof String ? Integer.parseInt((String) listInfoJson.get("start_index")) : (int) listInfoJson.getLong("start_index")) : 1;
        int end_index = listInfoJson.has("end_index") && listInfoJson.get("end_index") != null ? (listInfoJson.get("end_index") instanceof String ? Integer.parseInt((String) listInfoJson.get("end_index")) : (int) listInfoJson.getLong("end_index")) : start_index + 24;
        int row_count = end_index - start_index + 1;
        // An explicit row_count overrides the count derived from the indexes. For example, start
        // 11 and end 30 give 20, but a row_count of 10 gives 10.
        if (listInfoJson.has("row_count") && listInfoJson.get("row_count") != null) {
            row_count = listInfoJson.get("row_count") instanceof String ? Integer.parseInt((String) listInfoJson.get("row_count")) : (int) listInfoJson.getLong("row_count");
        }
        // Caps a page at 100 rows, so the range asks for at most 101.
        row_count = row_count > 100 ? 100 : row_count;
        // one extra row is fetched to detect whether more rows exist
        Range range = new Range(start_index, row_count + 1);
        SelectQueryImpl historyQuery = new SelectQueryImpl(Table.getTable("ImportProjectHistory"));
        // Sorts by HISTORYID in descending order, so the highest ids come first.
        historyQuery.addSortColumn(new SortColumn(Column.getColumn("ImportProjectHistory", "HISTORYID"), false));
        historyQuery.addSelectColumn(Column.getColumn("ImportProjectHistory", "*"));
        historyQuery.setRange(range);
        return historyQuery;
    }

    /**
     * Turns the fetched rows into output JSON and rewrites apiForm's list info with the page that
     * was actually returned. The range holds one row more than requested, and that extra row is
     * never output.
     */
    private JSONArray getImportHistoryData(SDPAPIForm apiForm, SelectQueryImpl historyQuery) throws Exception {
        DataObject dob = DataAccessUtil.getInstance().get(historyQuery);
        dob.getTableNames();
        JSONArray historyArray = new JSONArray();
        JSONObject listInfoJson = new JSONObject();
        int fetchedRowCount = 0;
        boolean has_more = false;
        int start_index = historyQuery.getRange().getStartIndex();
        // This is the requested count plus the one probe row, not the page size.
        int row_count = historyQuery.getRange().getNumberOfObjects();
        listInfoJson.put("start_index", start_index);
        if (dob.containsTable("ImportProjectHistory")) {
            Row row;
            Iterator iter = dob.getRows("ImportProjectHistory");
            while (iter.hasNext()) {
                row = (Row) iter.next();
                historyArray.put(getOutputJson(row));
                fetchedRowCount++;
                // With 25 requested, the range holds 26. After the 25th row, if another row
                // follows, has_more is set and the loop stops, leaving the probe row out.
                if (fetchedRowCount == row_count - 1 && iter.hasNext()) {
                    has_more = true;
                    break;
                }
            }
        } else {
            // When the result holds no history table, start_index is reported as 0. end_index then
            // comes out as the requested start minus one, for example 0 for a request from row 1.
            listInfoJson.put("start_index", 0);
        }
        listInfoJson.put("end_index", start_index + fetchedRowCount - 1);
        listInfoJson.put("row_count", fetchedRowCount);
        listInfoJson.put("has_more", has_more);
        apiForm.setListInfoJson(listInfoJson);
        return historyArray;
    }

    /**
     * Converts one history row to output JSON. The "project" key is left out when no project was
     * created.
     */
    private JSONObject getOutputJson(Row row) throws Exception {
        JSONObject outputJson = new JSONObject();
        outputJson.put("file_name", row.get("FILENAME"));
        if (row.get("PROJECTID") != null) {
            outputJson.put("project", row.get("PROJECTID"));
        }
        outputJson.put("imported_by", row.get("IMPORTEDBY"));
        outputJson.put("imported_time", row.get("IMPORTEDTIME"));

        // IMPORT_STATUS is stored as JSON text, so it is parsed back into an object here. Text
        // that is not valid JSON makes this method throw.
        JSONObject errorJson = new JSONObject((String) row.get("IMPORT_STATUS"));
        outputJson.put("import_status", errorJson);
        return outputJson;
    }

    /**
     * Any failure in reading or importing is turned into a status message rather than thrown. A
     * ServiceDeskException keeps its own message; anything else becomes a generic warning.
     */
    public void importProjectAndCreateHistory(SDPAPIForm apiForm, ImportProjectForm importProjectForm) throws Exception {
        try {
            getFileFromApiForm(apiForm, importProjectForm);
            importProject(importProjectForm);
        } catch (Exception sde) {
            if (sde instanceof ServiceDeskException) {
                importProjectForm.appendStatusMSG(((ServiceDeskException) sde).getStatusMessageForm());
            } else {
                importProjectForm.appendStatusMSG(messageUtil.constructMSGForm("warning", "sdp.common.unexpectederror"));
            }
            logger.log(Level.INFO, "Error occured @ importProjectAndCreateHistory");
            sde.printStackTrace();
        }
        // Runs whether or not the import succeeded, so failed attempts are recorded too.
        createImportProjectHistory(importProjectForm);
    }

    /**
     * Parses the upload into an MPXJ ProjectFile and stores it, together with the file name, in
     * the form. Any problem, including an empty upload list, becomes a parse-failure exception.
     */
    private void getFileFromApiForm(SDPAPIForm apiForm, ImportProjectForm importProjectForm) throws Exception {
        try {
            ProjectFile mppFile = null;
            List fileList = apiForm.getFileUploads();
            // Only the first uploaded file is read. Any others are ignored.
            File inputFile = (File) fileList.get(0);
            logger.log(Level.INFO, "Reading file-->" + inputFile.getName());
            importProjectForm.setProjectFileName(inputFile.getName());
            // MPXJ picks the reader from the file name, so the extension decides which format is
            // parsed.
            ProjectReader reader = ProjectReaderUtility.getProjectReader(inputFile.getName());
            mppFile = reader.read(inputFile);
            importProjectForm.setProjectFile(mppFile);
        } catch (Exception e) {
            e.printStackTrace();
            throw messageUtil.getSDException("sdp.project.import.parseFailure", null, null);
        }
    }

    /**
     * Creates the project first, because milestones and tasks need its id. If project creation
     * fails, the import stops with an import-error exception.
     */
    private void importProject(ImportProjectForm importProjectForm) throws Exception {
        try {
            addProjectFromMPPFile(importProjectForm);
        } catch (Exception e) {
            throw messageUtil.getSDException("sdp.project.import.error", null, null);
        }
        List<Task> taskList = importProjectForm.getProjectFile().getChildTasks();
        // Starts at the file's top-level tasks. The summary task among them is recognised by its
        // unique id inside the walk.
        iterateThroughTaskList(taskList, "project", importProjectForm.getProjectID(), importProjectForm);
        // Must run after the walk, because a dependency can point at a task that is created later
        // in the tree.
        mapTaskDependencies(importProjectForm);
        importProjectForm.appendStatusMSG(messageUtil.constructMSGForm("success", "sdp.project.import.success"));
    }

    /**
     * Creates the project through ProjectUtil using a request built from a plain map. The new id
     * is read back from the ProjectForm that addProject leaves on that request.
     */
    private void addProjectFromMPPFile(ImportProjectForm importProjectForm) throws Exception {
        Map<String, Object> projectMap = new LinkedHashMap<>();
        ProjectHeader projectHeader = importProjectForm.getProjectFile().getProjectHeader();
        // The first top-level task is treated as the project summary; its totals and dates fill
        // the project fields.
        Task project = (Task) importProjectForm.getProjectFile().getChildTasks().get(0);
        Long projectid = null;
        loadProjectMap(projectMap, projectHeader, project);
        SDRequestWrapper req = new SDRequestWrapper(projectMap);
        try {
            ProjectUtil.getInstance().addProject(req);
        } catch (Exception ex) {
            // Before rethrowing, copies only the failure messages that addProject left on the
            // request into the form.
            appendStatusMSG(importProjectForm, req.getAttribute("StatusMessage"));
            throw ex;
        }
        ProjectForm projectForm = (ProjectForm) req.getAttribute("ProjectForm");
        projectid = projectForm.getProjectid();
        importProjectForm.setProjectID(projectid);
        // Notes that are null, empty or the literal text "null" are skipped.
        if (projectHeader.getComments() != null && !"".equals(projectHeader.getComments()) && !"null".equals(projectHeader.getComments())) {
            addComments(importProjectForm, "project", projectid, projectHeader.getComments());
        }
    }

    /**
     * Maps the summary task and header to project fields. Dates become epoch milliseconds in text
     * form. Durations and costs are cast to long, so 7.5 becomes 7.
     */
    protected void loadProjectMap(Map projectMap, ProjectHeader projectHeader, Task project) throws Exception {
        int perOfComplete = project.getPercentageComplete().intValue();
        String statusid = "1";
        // Only exactly 100 percent complete gives status "2"; any other value gives "1".
        if (perOfComplete == 100) {
            statusid = "2";
        }
        projectMap.put("statusid", statusid);
        projectMap.put("estimatedcost", (project.getCost() != null ? project.getCost().longValue() + "" : null));
        projectMap.put("estimatedhours", (project.getWork() != null ? (long) project.getWork().getDuration() + "" : null));
        projectMap.put("actualtaskhours", (project.getActualWork() != null ? (long) project.getActualWork().getDuration() + "" : null));
        projectMap.put("tot_taskhours_cost", (project.getActualCost() != null ? project.getActualCost().longValue() + "" : null));
        projectMap.put("createddate", (project.getCreateDate() != null ? project.getCreateDate().getTime() + "" : null));
        projectMap.put("actualstarttime", (project.getActualStart() != null ? project.getActualStart().getTime() + "" : null));
        projectMap.put("actualendtime", (project.getActualFinish() != null ? project.getActualFinish().getTime() + "" : null));
        projectMap.put("scheduledstarttime", (project.getStart() != null ? project.getStart().getTime() + "" : null));
        projectMap.put("scheduledendtime", (project.getFinish() != null ? project.getFinish().getTime() + "" : null));
        // The priority is read without a null check, so a task with no priority makes this method
        // throw.
        projectMap.put("priorityid", getPriorityID(project.getPriority().getValue()));
        projectMap.put("title", projectHeader.getProjectTitle());
        projectMap.put("description", projectHeader.getSubject());
    }

    /**
     * For each task that recorded successors, looks up the service desk id of the task and of each
     * successor in the form's id map and links them. The module and entity come from the task's
     * own placement.
     */
    private void mapTaskDependencies(ImportProjectForm importProjectForm) throws Exception {
        Map<Integer, JSONArray> dependencyMap = importProjectForm.getDependencyMap();
        Iterator iter = dependencyMap.keySet().iterator();
        while (iter.hasNext()) {
            Integer uniqueId = (Integer) iter.next();
            JSONArray depObjArray = dependencyMap.get(uniqueId);
            for (int i = 0; i < depObjArray.length(); i++) {
                JSONObject depObj = (JSONObject) depObjArray.get(i);
                Long parentId = importProjectForm.getFromTaskIDMap(uniqueId);
                // "parent" holds the successor's MPXJ unique id, as stored by loadTaskMap.
                Long dependentId = importProjectForm.getFromTaskIDMap(depObj.get("parent"));
                addTaskDepandencies(importProjectForm, parentId, dependentId, (String) depObj.get("module"), (Long) depObj.get("assocEntId"));
            }
        }
    }

    /**
     * A failed link does not stop the import. It adds the exception's own message when there is
     * one, and always adds a warning naming both task ids.
     */
    private void addTaskDepandencies(ImportProjectForm importProjectForm, Long parentId, Long dependentId, String module, Long entityid) throws Exception {
        try {
            TaskDependencyUtils.getInstance().addTaskDepandencies(parentId, dependentId, module, entityid);
        } catch (Exception sde) {
            if (sde instanceof ServiceDeskException) {
                importProjectForm.appendStatusMSG(((ServiceDeskException) sde).getStatusMessageForm());
            }
            List paramsList = new ArrayList();
            paramsList.add(parentId + "");
            paramsList.add(dependentId + "");
            importProjectForm.appendStatusMSG(messageUtil.constructMSGForm("warning", "sdp.task.import.dependencies.mappping.failed", paramsList));
        }
    }

    /**
     * Walks the MPXJ tree recursively. A leaf becomes a task under the given entity. The summary
     * task with unique id 0 passes its children to the project. Any other task with children
     * becomes a project milestone, and its children go under that milestone.
     */
    private void iterateThroughTaskList(List taskList, String entity, Long id, ImportProjectForm importProjectForm) throws Exception {
        for (Task task : (List<Task>) taskList) {
            List<Task> childTasks = task.getChildTasks();
            // Leaf tasks are added and never descended into.
            if (childTasks.size() == 0) {
                addTaskToGivenEntity(task, entity, id, importProjectForm);
                continue;
            }
            // the task with unique id 0 is the project summary task; its children belong to the project
            if (task.getUniqueID() == 0) {
                iterateThroughTaskList(childTasks, "project", id, importProjectForm);
                continue;
            }
            // Nested summary tasks below a milestone also become milestones of the project,
            // because addMilestoneToProject always uses the project id.
            try {
                Long milestoneid = addMilestoneToProject(task, importProjectForm);
                iterateThroughTaskList(childTasks, "milestone", milestoneid, importProjectForm);
            } catch (Exception e) {
                List paramsList = new ArrayList();
                paramsList.add(task.getName());
                importProjectForm.appendStatusMSG(messageUtil.constructMSGForm("warning", "sdp.milestone.import.error", paramsList));
            }
        }
    }

    /**
     * Creates a milestone through MileStoneUtil in the same request-map way as the project, and
     * returns the new id read from the MileStoneForm. Any failure is rethrown to the tree walk.
     */
    private Long addMilestoneToProject(Task milestone, ImportProjectForm importProjectForm) throws Exception {
        Map<String, Object> milestoneMap = new LinkedHashMap<>();
        Long milestoneid = null;
        loadMilestoneMap(milestoneMap, milestone, importProjectForm.getProjectID());
        SDRequestWrapper req = new SDRequestWrapper(milestoneMap);
        try {
            MileStoneUtil.getInstance().addMileStone(req);
        } catch (Exception ex) {
            appendStatusMSG(importProjectForm, req.getAttribute("StatusMessage"));
            throw ex;
        }
        MileStoneForm milestoneForm = (MileStoneForm) req.getAttribute("MileStoneForm");
        milestoneid = milestoneForm.getMilestoneid();
        // The milestone's notes become an entity comment, using the same null, empty and "null"
        // filter as project comments.
        if (milestone.getNotes() != null && !"".equals(milestone.getNotes()) && !"null".equals(milestone.getNotes())) {
            addComments(importProjectForm, "milestone", milestoneid, milestone.getNotes());
        }
        return milestoneid;
    }

    /**
     * Same completion rule as the project: 100 percent gives "2", anything else "1". The task's
     * deadline becomes the projected end.
     */
    private void loadMilestoneMap(Map milestoneMap, Task milestone, Long projectid) {
        int perOfComplete = milestone.getPercentageComplete().intValue();
        String statusid = "1";
        if (perOfComplete == 100) {
            statusid = "2";
        }
        milestoneMap.put("statusid", statusid);
        milestoneMap.put("actualendtime", (milestone.getActualFinish() != null ? milestone.getActualFinish().getTime() + "" : null));
        milestoneMap.put("estimatedhours", (milestone.getWork() != null ? (long) milestone.getWork().getDuration() + "" : null));
        milestoneMap.put("actualtaskhours", (milestone.getActualWork() != null ? (long) milestone.getActualWork().getDuration() + "" : null));
        milestoneMap.put("createddate", (milestone.getCreateDate() != null ? milestone.getCreateDate().getTime() + "" : null));
        milestoneMap.put("actualstarttime", (milestone.getActualStart() != null ? milestone.getActualStart().getTime() + "" : null));
        milestoneMap.put("scheduledstarttime", (milestone.getStart() != null ? milestone.getStart().getTime() + "" : null));
        milestoneMap.put("scheduledendtime", (milestone.getFinish() != null ? milestone.getFinish().getTime() + "" : null));
        milestoneMap.put("projectedend", (milestone.getDeadline() != null ? milestone.getDeadline().getTime() + "" : null));
        milestoneMap.put("title", milestone.getName());
        milestoneMap.put("priorityid", getPriorityID(milestone.getPriority().getValue()));
        milestoneMap.put("projectid", projectid);
    }

    /**
     * Adds one leaf task. Any error, including one while building the map, becomes a warning
     * naming the task, and the import carries on.
     */
    private void addTaskToGivenEntity(Task task, String associatedEntity, Long associatedEntityId, ImportProjectForm importProjectForm) throws Exception {
        Map<String, Object> taskMap = new LinkedHashMap<>();
        try {
            loadTaskMap(taskMap, task, associatedEntity, associatedEntityId, importProjectForm);
            SDRequestWrapper req = new SDRequestWrapper(taskMap);
            TaskUtils.getInstance().addTask(req);
            TaskDetailsForm taskForm = (TaskDetailsForm) req.getAttribute("TaskForm");
            Long taskid = taskForm.getTaskID();
            // addTask can report failures through status messages without throwing, so those
            // messages are copied into the form here.
            appendStatusMSG(importProjectForm, req.getAttribute("StatusMessage"));
            // Records the MPXJ unique id to new task id mapping that mapTaskDependencies uses. A
            // task that failed to add leaves no entry.
            importProjectForm.putIntoTaskIDMap(task.getUniqueID(), taskid);
        } catch (Exception e) {
            List paramsList = new ArrayList();
            paramsList.add(task.getName());
            importProjectForm.appendStatusMSG(messageUtil.constructMSGForm("warning", "sdp.task.import.error", paramsList));
        }
    }

    /**
     * Builds the task's request map and, as a side effect, records its successors in the form's
     * dependency map, keyed by the task's unique id.
     */
    private void loadTaskMap(Map taskMap, Task task, String associatedEntity, Long associatedEntityId, ImportProjectForm importProjectForm) throws Exception {
        int perOfComplete = task.getPercentageComplete().intValue();
        String statusid = "1";
        JSONArray parentTasks = new JSONArray();
        // Unlike projects and milestones, a fully complete task gets status "3"; otherwise it gets
        // "1".
        if (perOfComplete == 100) {
            statusid = "3";
        }
        taskMap.put("perOfCompletion", perOfComplete);
        taskMap.put("STATUSID", statusid);
        taskMap.put("Task_ACTUALENDTIME", (task.getActualFinish() != null ? task.getActualFinish().getTime() + "" : null));
        // Work feeds the effort hours and duration feeds EstimatedEffort. Both are cast to long.
        taskMap.put("Estimated_Effort_Hours", (task.getWork() != null ? (long) task.getWork().getDuration() + "" : null));
        taskMap.put("CREATEDDATE", (task.getCreateDate() != null ? task.getCreateDate().getTime() + "" : null));
        taskMap.put("Task_ACTUALSTARTTIME", (task.getActualStart() != null ? task.getActualStart().getTime() + "" : null));
        taskMap.put("Task_SCHEDULEDSTARTTIME", (task.getStart() != null ? task.getStart().getTime() + "" : null));
        taskMap.put("Task_SCHEDULEDENDTIME", (task.getFinish() != null ? task.getFinish().getTime() + "" : null));
        taskMap.put("REMDATE", (task.getDeadline() != null ? task.getDeadline().getTime() + "" : null));
        taskMap.put("EstimatedEffort", (task.getDuration() != null ? (long) task.getDuration().getDuration() + "" : null));
        if (task.getNotes() != null && !"".equals(task.getNotes()) && !"null".equals(task.getNotes())) {
            taskMap.put("COMMENTS", task.getNotes());
        }
        // Each successor becomes an entry holding the successor's unique id and this task's module
        // and entity id.
        if (task.getSuccessors() != null) {
            List<Relation> taskRelations = task.getSuccessors();
            for (Relation taskRelation : taskRelations) {
                Task targetTask = taskRelation.getTargetTask();
                // only dependencies between tasks under the same parent are mapped
                if (Objects.equals(targetTask.getParentTask(), task.getParentTask())) {
                    JSONObject depObj = new JSONObject();
                    depObj.put("parent", targetTask.getUniqueID());
                    depObj.put("module", associatedEntity);
                    depObj.put("assocEntId", associatedEntityId);
                    parentTasks.put(depObj);
                }
            }
            // Stored even when no successor has the same parent, which leaves an empty array for
            // that task.
            importProjectForm.setDependencyMap(task.getUniqueID(), parentTasks);
        }
        taskMap.put("TITLE", task.getName());
        taskMap.put("taskPriority", getPriorityID(task.getPriority().getValue()));
        taskMap.put("scopeid", importProjectForm.getProjectID());
        taskMap.put("module", associatedEntity);
        taskMap.put("associatedEntityID", associatedEntityId);
    }

    /**
     * Buckets an MPXJ priority from 0 to 1000 into one of four names and looks up its service desk
     * id. For example, 600 falls in 501 to 750 and maps to "Medium". A value outside 0 to 1000
     * leaves the name null, and a failed lookup returns null.
     */
    private String getPriorityID(int priority) {
        String priorityid = null;
        if (0 <= priority && priority <= 250) {
            priorityid = "Low";
        } else if (251 <= priority && priority <= 500) {
            priorityid = "Normal";
        } else if (501 <= priority && priority <= 750) {
            priorityid = "Medium";
        } else if (751 <= priority && priority <= 1000) {
            priorityid = "High";
        }
        try {
            priorityid = PriorityUtil.getInstance().getPriorityId(priorityid, null) + "";
        } catch (Exception ex) {
            priorityid = null;
        }
        return priorityid;
    }

    /**
     * Writes one ImportProjectHistory row. Failing to save it only adds a warning to the form.
     */
    private void createImportProjectHistory(ImportProjectForm importProjectForm) throws Exception {
        try {
            Long projectid = importProjectForm.getProjectID();
            // When no project was created, 0 in text form is passed to getStatusJson. The
            // PROJECTID column still receives the form's own value.
            if (projectid == null) {
                projectid = 0l;
            }
            ArrayList statusList = importProjectForm.getStatusMSG();
            Row addRow = new Row("ImportProjectHistory");
            addRow.set("IMPORTEDTIME", importProjectForm.getImportedTime());
            addRow.set("IMPORTEDBY", importProjectForm.getImportedBy());
            addRow.set("FILENAME", importProjectForm.getProjectFileName());
            addRow.set("PROJECTID", importProjectForm.getProjectID());
            // The collected messages are serialised to JSON text, in the user's resource bundle,
            // which getOutputJson later parses back.
            addRow.set("IMPORT_STATUS", messageUtil.getStatusJson(projectid + "", statusList, new LinkedHashMap<>(), new SDResourceBundle(importProjectForm.getImportedBy()), true).toString());
            DataObject dob = ResourcesUtil.getInstance().constructDataObject();
            dob.addRow(addRow);
            ResourcesUtil.getInstance().add(dob);

        } catch (Exception e) {
            logger.log(Level.INFO, "Error occured while saving history details");
            importProjectForm.appendStatusMSG(messageUtil.constructMSGForm("warning", "sdp.project.import.error.historyaddition"));
        }
    }

    /**
     * Adds a comment to a project or milestone. A failure becomes a warning naming the module and
     * entity id instead of stopping the import.
     */
    private void addComments(ImportProjectForm importProjectForm, String module, Long entityid, String comment) throws Exception {
        try {
            CommonUtil.getInstance().addEnityComments(module, entityid, comment);
        } catch (Exception ex) {
            List paramsList = new ArrayList();
            paramsList.add(module);
            paramsList.add(entityid + "");
            importProjectForm.appendStatusMSG(messageUtil.constructMSGForm("warning", "sdp.project.import.comment.notadded", paramsList));
        }
    }

    /**
     * Accepts either a single StatusMessageForm or an ArrayList of them, and keeps only those
     * whose status type contains "failed". Any other object, including null, is ignored.
     */
    private void appendStatusMSG(ImportProjectForm importProjectForm, Object statusMsg) {
        StatusMessageForm statusForm = null;
        if (statusMsg instanceof StatusMessageForm) {
            statusForm = (StatusMessageForm) statusMsg;
            if (statusForm.getStatusType().contains("failed")) {
                importProjectForm.appendStatusMSG(statusForm);
            }
        } else if (statusMsg instanceof ArrayList) {
            for (int i = 0; i < ((ArrayList) statusMsg).size(); i++) {
                statusForm = (StatusMessageForm) ((ArrayList) statusMsg).get(i);
                if (statusForm.getStatusType().contains("failed")) {
                    importProjectForm.appendStatusMSG(statusForm);
                }
            }
        }
    }
}
