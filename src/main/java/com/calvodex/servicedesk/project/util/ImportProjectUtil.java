/*
 * Imports a project plan file uploaded through the API into service desk projects, milestones,
 * tasks, task dependencies and comments, and lists past imports. commonExecute checks the
 * add-project permission and dispatches on submitaction: an import reads the first upload with
 * MPXJ, creates the project from the plan's first top-level task, walks its task tree turning leaf
 * tasks into tasks and summary tasks into milestones, then links dependencies once all task IDs
 * are known. Each entity is added by putting its values in a map, wrapping the map in an
 * SDRequestWrapper and reading the created form back from the wrapper's attributes. Problems are
 * gathered as status messages on one ImportProjectForm, which is then saved as a history row
 * whether or not the import succeeded; the history action pages back through those rows, newest
 * first.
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
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.form.ImportProjectForm;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.setup.util.PriorityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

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
import net.sf.mpxj.ProjectProperties;
import net.sf.mpxj.Relation;
import net.sf.mpxj.Task;
import net.sf.mpxj.reader.ProjectReader;
import net.sf.mpxj.reader.ProjectReaderUtility;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImportProjectUtil
{
    /**
     * Lazily created shared instance; it may be whatever class ServiceDeskUtil has registered
     * under IMPORT_PROJECT_UTIL, which is why loadProjectMap is protected.
     */
    private static ImportProjectUtil importProjectUtil=null;
    /**
     * Set only inside getInstance, and every instance method uses it to build status messages, so
     * getInstance must run before any other method is called.
     */
    private static MessageUtil messageUtil=null;
    private static Logger logger = Logger.getLogger(ImportProjectUtil.class.getName());

    /**
     * The registered class is tried first and a plain ImportProjectUtil is the fallback, so a
     * subclass can take over the import. ServiceDeskUtil.getInstance is called first so that
     * getUtilClassInstance is ready to answer.
     */
    public static ImportProjectUtil getInstance() throws Exception{
        if(importProjectUtil==null){
            messageUtil = MessageUtil.getInstance();
            ServiceDeskUtil.getInstance();
            importProjectUtil = (ImportProjectUtil) ServiceDeskUtil.getUtilClassInstance("IMPORT_PROJECT_UTIL", null);
            if(importProjectUtil == null) {
            	importProjectUtil = new ImportProjectUtil();
            }
        }
        return importProjectUtil;
    }
    
    /**
     * The request must carry submitaction as an attribute. When the user may not add projects,
     * only an error message is set and no form attributes are put on the request. An action not
     * listed below still publishes an empty form and its empty status list.
     */
    public void commonExecute(SDRequestWrapper request, SDPAPIForm apiForm) throws Exception {
        String submitaction = (String)request.getAttribute("submitaction");
        Boolean isPermitted=ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject",null, null,null);
        if(!isPermitted){
            messageUtil.setErorrMessageForm(request, messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
        }else{
            ImportProjectForm importProjectForm= new ImportProjectForm();
            if("importProject".equalsIgnoreCase(submitaction))
            {
                importProjectAndCreateHistory(apiForm, importProjectForm);
            }
            else if("importHistory".equalsIgnoreCase(submitaction))
            {
                getImportProjectHistory(apiForm, importProjectForm);
            } 
            else if("sampleMpp".equalsIgnoreCase(submitaction))
            {
                // Only a flag is set here; no file is produced in this class.
                importProjectForm.setDownloadSample(true);
            }
            request.setAttribute("ImportProjectForm", importProjectForm);
            request.setAttribute("StatusMessage", importProjectForm.getStatusMSG());
        }
    }

    /**
     * Get the project import history from DB
     * @param apiForm
     * @param importProjectForm
     * @throws java.lang.Exception
     */
    private void getImportProjectHistory(SDPAPIForm apiForm,ImportProjectForm importProjectForm) throws Exception
    {
        // The list info sent by the client controls paging. getImportHistoryData replaces it on
        // apiForm with the actual range returned.
        JSONObject  listInfoJson = apiForm.getListInfoJson();
        SelectQueryImpl historyQuery = getImportHistoryQuery(listInfoJson);
        importProjectForm.setHistory(getImportHistoryData(apiForm, historyQuery));
        importProjectForm.appendStatusMSG(messageUtil.constructMSGForm("success", "sdp.project.import.history.success"));
    }
    
    /**
     * Constructs the query to get all the entries from DB tables
     * @param listInfoJson
     * @return
     * @throws java.lang.Exception
     */
    private SelectQueryImpl getImportHistoryQuery(JSONObject listInfoJson) throws Exception
    {
        // start_index and end_index may each be a string or a number. The defaults give start 1
        // and end start+24, which is 25 rows.
        int start_index = listInfoJson.has("start_index") && listInfoJson.get("start_index") != null ? ((listInfoJson.get("start_index") instanceof String) ? Integer.parseInt((String) listInfoJson.get("start_index")) : (int) listInfoJson.getLong("start_index")) : 1;
		// An explicit end_index fixes the row count as end minus start plus one, so start 11 and
		// end 20 ask for 10 rows.
		int end_index = listInfoJson.has("end_index") && listInfoJson.get("end_index") != null ? ((listInfoJson.get("end_index") instanceof String) ? Integer.parseInt((String) listInfoJson.get("end_index")) : (int) listInfoJson.getLong("end_index")) : start_index + 24;
		int row_count = end_index - start_index + 1;
		// An explicit row_count wins over the count derived from end_index.
		if (listInfoJson.has("row_count") && listInfoJson.get("row_count") != null) {
			row_count = (listInfoJson.get("row_count") instanceof String) ? Integer.parseInt((String) listInfoJson.get("row_count")) : (int) listInfoJson.getLong("row_count");
		}
		// Requests are capped at 100 rows, so start 1 and end 200 still fetch at most 100
		// displayed rows.
		row_count = (row_count > 100) ? 100 : row_count;
		// One extra row is fetched beyond the requested count so getImportHistoryData can tell
		// whether another page exists without a separate count query. A request for 25 rows builds
		// a range of 26.
		Range range = new Range(start_index, row_count + 1);
		
        SelectQueryImpl historyQuery = new SelectQueryImpl(Table.getTable("ImportProjectHistory"));
        //To get the latest history entries first
        historyQuery.addSortColumn(new SortColumn(Column.getColumn("ImportProjectHistory", "HISTORYID"), false));
        historyQuery.addSelectColumn(Column.getColumn("ImportProjectHistory", "*"));
        historyQuery.setRange(range);
        return historyQuery;
    }
    
    /**
     * Get all the entries from DB table with set range
     * @param apiForm
     * @param historyQuery
     * @throws java.lang.Exception
     */
    private JSONArray getImportHistoryData(SDPAPIForm apiForm,SelectQueryImpl historyQuery) throws Exception
    {
        // The query's range is read back below, so this method relies on the range set by
        // getImportHistoryQuery.
        DataObject dob =  DataAccessUtil.getInstance().get(historyQuery);
        dob.getTableNames();
        JSONArray historyArray = new JSONArray();
        JSONObject listInfoJson = new JSONObject();
        int fetchedRowCount =0;
        boolean has_more=false;
        int start_index = historyQuery.getRange().getStartIndex();
        // This is the range size, one more than the rows to display, as set in
        // getImportHistoryQuery.
        int row_count = historyQuery.getRange().getNumberOfObjects();
        listInfoJson.put("start_index", start_index);
        
        if (dob.containsTable("ImportProjectHistory")) {
            for (Iterator iter = dob.getRows("ImportProjectHistory"); iter.hasNext();) {
                Row row = (Row) iter.next();
                historyArray.put(getOutputJson(row));
                fetchedRowCount++;
                // Stopping at row_count minus one keeps the extra probe row out of the output.
                // With a range of 26, the loop stops after 25 rows and has_more is true only if a
                // 26th row was returned.
                if(fetchedRowCount == (row_count-1))
                {
                    if(iter.hasNext())
                    {
                        has_more=true;
                        break;
                    } 
                }
            } 
        } else {
            // When no history rows come back, start_index is reported as 0, while end_index below
            // still uses the requested start, so start 1 with nothing fetched reports end_index 0.
            listInfoJson.put("start_index",0);
        }
        
        // The end index is derived from what was actually returned: start 21 with 7 rows fetched
        // gives 27.
        listInfoJson.put("end_index",(start_index + fetchedRowCount - 1 ));
        listInfoJson.put("row_count", fetchedRowCount);
        listInfoJson.put("has_more", has_more);
        apiForm.setListInfoJson(listInfoJson);
        return historyArray;
    }
    
    /**
     * Get a output JSON and insert the entries from a row to JSONOBject for display
     * @param row
     * @throws java.lang.Exception
     */
    private JSONObject getOutputJson(Row row) throws Exception
    {
        JSONObject outputJson= new JSONObject();
        outputJson.put("file_name", row.get("FILENAME"));
        // The project key is left out for imports that never created a project, since those rows
        // have no project ID.
        if(row.get("PROJECTID")!=null){
            outputJson.put("project", row.get("PROJECTID"));
        }
        outputJson.put("imported_by", row.get("IMPORTEDBY"));
        outputJson.put("imported_time", row.get("IMPORTEDTIME"));
        // IMPORT_STATUS holds the text of a JSON object, as written by createImportProjectHistory,
        // and is parsed back so the client gets an object and not a string.
        JSONObject errorJson = new JSONObject((String) row.get("IMPORT_STATUS"));
        outputJson.put("import_status", errorJson);
        return outputJson;
    }
    
    /**
     * Import project and Create an import project history entry
     * @param apiForm
     * @param importProjectForm
     * @throws java.lang.Exception
     */
    public void importProjectAndCreateHistory(SDPAPIForm apiForm,ImportProjectForm importProjectForm) throws Exception{
        // Failures from reading or importing are turned into status messages and are not rethrown,
        // so the history entry below is written for failed imports too.
        try
        {
            getFileFromApiForm(apiForm, importProjectForm);
            importProject(importProjectForm);
        }
        catch (Exception sde){
            // A ServiceDeskException carries its own user message; any other exception is reported
            // as a generic unexpected error.
            if(sde instanceof ServiceDeskException){
            	importProjectForm.appendStatusMSG(((ServiceDeskException) sde).getStatusMessageForm());
            }
            else{
            	importProjectForm.appendStatusMSG(messageUtil.constructMSGForm("warning", "sdp.common.unexpectederror"));
            }
            logger.log(Level.INFO,"Error occured @ importProjectAndCreateHistory");
            sde.printStackTrace();
        }
        // Outside the try so that every import attempt, successful or not, leaves a history row
        // with the messages collected so far.
        createImportProjectHistory(importProjectForm);
    }
    
    /**
     * Get mpp file from the API FORM
     * @param apiForm
     * @param importProjectForm
     * @throws java.lang.Exception
     */
    private void getFileFromApiForm(SDPAPIForm apiForm,ImportProjectForm importProjectForm) throws Exception
    {
        try{ 
            ProjectFile mppFile=null;
            List fileList = apiForm.getFileUploads();
            // Only the first uploaded file is imported. An empty upload list fails here and is
            // reported as a parse failure.
            File inputFile = (File) fileList.get(0);
            logger.log(Level.INFO, "Reading file-->"+inputFile.getName());
            // The name is stored before parsing so that a history row for a file that could not be
            // read still shows which file it was.
            importProjectForm.setProjectFileName(inputFile.getName());
            // MPXJ chooses the reader from the file name, so the extension decides which plan
            // format is expected.
            ProjectReader reader = ProjectReaderUtility.getProjectReader(inputFile.getName());
            mppFile = reader.read(inputFile);
            importProjectForm.setProjectFile(mppFile);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Every failure in this method, including a missing upload or an unreadable file, is
            // reported as the same parse failure message.
            throw messageUtil.getSDException("sdp.project.import.parseFailure", null, null);
        }
    }
    
    /**
     * Add the project from mpp file and call respective functions for add milestone and tasks
     * @param importProjectForm
     * @throws java.lang.Exception
     */
    private void importProject(ImportProjectForm importProjectForm) throws Exception
    {
        try{
            // If the project itself cannot be added, the import stops here and no milestones or
            // tasks are created.
            addProjectFromMPPFile(importProjectForm);
        }
        catch(Exception e)
        {
            throw messageUtil.getSDException("sdp.project.import.error", null, null);
        }
        List<Task> taskList = importProjectForm.getProjectFile().getChildTasks();
        // Tasks and milestones are added one by one; a failure on one only adds a warning and the
        // walk goes on with the rest.
        iterateThroughTaskList(taskList,"project",importProjectForm.getProjectID(),importProjectForm); //Passing through parent "Project"
        // Must follow the whole task walk, because dependencies are linked through the task ID map
        // that the walk fills in, and a successor may be created after its predecessor is read.
        mapTaskDependencies(importProjectForm);
        importProjectForm.appendStatusMSG(messageUtil.constructMSGForm("success","sdp.project.import.success"));
    }
    
    /**
     * Add the project to the DB from mpp file
     * @param importProjectForm
     * @throws java.lang.Exception
     */
    private void addProjectFromMPPFile(ImportProjectForm importProjectForm) throws Exception
    {
        Map projectMap = new LinkedHashMap();
        ProjectProperties projectProperties = importProjectForm.getProjectFile().getProjectProperties();
        // The first top-level task of the plan supplies the project's completion, cost, work and
        // dates, while title and description come from the file's properties.
        Task project = importProjectForm.getProjectFile().getChildTasks().get(0);
        Long projectid=null;
        loadProjectMap(projectMap, projectProperties, project);
        SDRequestWrapper req = new SDRequestWrapper(projectMap);
        
        try{
            ProjectUtil.getInstance().addProject(req);
        }
        catch(Exception ex){
            // Messages from the failed add are copied onto the import form before rethrowing, so
            // they reach the history even though importProject replaces the exception.
            appendStatusMSG(importProjectForm, req.getAttribute("StatusMessage"));
            throw ex;
        }
        ProjectForm projectForm = (ProjectForm) req.getAttribute("ProjectForm");
        // The new project ID is stored on the form because milestones, tasks, comment links and
        // the history row all refer to it.
        projectid=projectForm.getProjectid();
        importProjectForm.setProjectID(projectid);
        // Comments are skipped when empty or when they hold the literal text null.
        if(projectProperties.getComments()!=null && !"".equals(projectProperties.getComments()) && !"null".equals(projectProperties.getComments())){
            addComments(importProjectForm, "project", projectid, projectProperties.getComments());
        }
    }
    
    /**
     * Map the values for project from mpp file to respective tabels row
     * @param projectMap
     * @param projectProperties
     * @param project
     * @throws java.lang.Exception
     */
    protected void loadProjectMap(Map projectMap,ProjectProperties projectProperties,Task project) throws Exception
    {
    	// A plan task with no percent complete throws here, before any status is chosen.
    	int perOfComplete=project.getPercentageComplete().intValue();
    	String statusid = "";
    	// A failed status lookup is only printed, leaving statusid as an empty string for
    	// addProject to handle.
    	try{
    		statusid = Long.toString(ProjectConfigUtil.getInstance().getProjectStatusID("Open").longValue());
    		// A fully complete project is mapped to Onhold, not to a closed status.
    		if(perOfComplete==100){
    			statusid = Long.toString(ProjectConfigUtil.getInstance().getProjectStatusID("Onhold").longValue());
    		}
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    	projectMap.put("statusid",statusid);
        // Numbers and dates are passed as strings, the way a request parameter would be. Money
        // values drop their fraction, so a cost of 1250.75 becomes "1250".
        projectMap.put("estimatedcost", project.getCost()!=null? project.getCost().longValue()+"":null);
        // The duration value is cast to long without converting units, so 12.5 becomes "12".
        projectMap.put("estimatedhours", project.getWork()!=null? (long) project.getWork().getDuration()+"":null);
        projectMap.put("actualtaskhours", project.getActualWork()!=null? (long) project.getActualWork().getDuration()+"":null);
        projectMap.put("tot_taskhours_cost", project.getActualCost()!=null? project.getActualCost().longValue()+"":null);
        // Dates are sent as epoch milliseconds.
        projectMap.put("createddate", project.getCreateDate()!=null? project.getCreateDate().getTime()+"":null);
    	projectMap.put("actualstarttime",project.getActualStart()!=null? project.getActualStart().getTime()+"":null);
        projectMap.put("actualendtime", project.getActualFinish()!=null? project.getActualFinish().getTime()+"":null);
        projectMap.put("scheduledstarttime", project.getStart()!=null? project.getStart().getTime()+"":null);
        projectMap.put("scheduledendtime", project.getFinish()!=null? project.getFinish().getTime()+"":null);
        // A task with no priority throws here; otherwise the MPXJ priority number is mapped
        // through getPriorityID.
        projectMap.put("priorityid", getPriorityID((project.getPriority()).getValue()));
        projectMap.put("title", projectProperties.getProjectTitle());
        projectMap.put("description", projectProperties.getSubject());    
    }
    
    /**
     * The tasks mapped with dependencies will be created after the completion of the tasks add process from mpp, in this 
     * process we will just map the dependencies of those tasks
     * @param importProjectForm object
     * @throws java.lang.Exception
     */
    private void mapTaskDependencies(ImportProjectForm importProjectForm) throws Exception
    {
        // Keys are MPXJ unique IDs of tasks that have successors; each value lists those
        // successors with the module and entity the task was added under.
        Map dependencyMap = importProjectForm.getDependencyMap();//maps a task's unique id in the mpp file to its dependency objects
        for (Iterator iter = dependencyMap.keySet().iterator(); iter.hasNext();) {
            Integer uniqueId = (Integer) iter.next();
            JSONArray depObjArray=(JSONArray)dependencyMap.get(uniqueId);
            for(int i=0;i<depObjArray.length();i++){
               JSONObject depObj = (JSONObject)depObjArray.get(i);
               // Both IDs are looked up in the map filled by addTaskToGivenEntity, so they are
               // service desk task IDs, not plan IDs.
               Long parentId = importProjectForm.getFromTaskIDMap(uniqueId);
               Long dependentId = importProjectForm.getFromTaskIDMap(depObj.get("parent"));
               // A pair is skipped when either task failed to be added, since it has no entry in
               // the task ID map.
               if(parentId != null && dependentId != null)
               {
                  addTaskDepandencies(importProjectForm, parentId,dependentId,(String)depObj.get("module"),(Long)depObj.get("assocEntId")); 
               }
            }
        }
    }
    
    /**
     * A failed link is reported as a warning naming both task IDs and the import continues; for a
     * ServiceDeskException its own message is added first.
     */
    private void addTaskDepandencies(ImportProjectForm importProjectForm, Long parentId, Long dependentId,String module, Long entityid) throws Exception
    {
        try{
            TaskDependencyUtils.getInstance().addTaskDepandencies(parentId, dependentId, module, entityid);
        }catch(Exception sde){
        	if(sde instanceof ServiceDeskException){
        		importProjectForm.appendStatusMSG(((ServiceDeskException) sde).getStatusMessageForm());
        	}
        	List paramsList = new ArrayList();
        	paramsList.add(parentId + "");
        	paramsList.add(dependentId + "");
        	importProjectForm.appendStatusMSG(messageUtil.constructMSGForm("warning", "sdp.task.import.dependencies.mappping.failed", paramsList));
        }
    }
    
    /**
     * Getting all the task from the taskList from mpp and create tasks with output from 'addTaskToGivenEntity' function 
     * Child task's are recursively stored with their respective parents'.
     * The milestones will be added with help of 'addMilestoneToProject' function
     * @param taskList
     * @param entity
     * @param id
     * @param importProjectForm
     * @throws java.lang.Exception
     */
    private void iterateThroughTaskList(List taskList,String entity,Long id,ImportProjectForm importProjectForm) throws Exception
    {
        // Leaf tasks become service desk tasks under the current entity. Summary tasks become
        // milestones of the project, and their children are added under the new milestone.
        for(Task task:(List<Task>)taskList) 
        {
            List<Task> childTasks=task.getChildTasks();
            if(childTasks.size()==0) //no child tasks, that means the task can be added as normal tasks
            {
                addTaskToGivenEntity(task, entity, id,importProjectForm);
            }
            else{
                // The summary with unique ID 0 is not turned into a milestone; its children are
                // walked with the project still as their parent.
                if(task.getUniqueID() == 0){ //unique id=0 indicates that task is project itself 
                    iterateThroughTaskList(childTasks, "project", id,importProjectForm);
                }
                else{
                	try{
                		// Milestones are always added to the project, even when the summary sits
                		// inside another summary, so nesting deeper than one level is flattened
                		// into separate milestones.
                		Long milestoneid=addMilestoneToProject(task,importProjectForm);
                		iterateThroughTaskList(childTasks, "milestone", milestoneid,importProjectForm);
                	}
                	catch (Exception e){    
                		// When a milestone cannot be added, none of its child tasks are created,
                		// and only one warning naming the milestone is recorded.
                		List paramsList = new ArrayList();
                		paramsList.add(task.getName());
                		importProjectForm.appendStatusMSG(messageUtil.constructMSGForm("warning", "sdp.milestone.import.error", paramsList));
                	}    
                }
            }
        }
    }
    
    /**
     * Add the milestones into a project by getting the values from mpp file
     * @param milestone
     * @param importProjectForm
     * @throws java.lang.Exception
     */
    private Long addMilestoneToProject(Task milestone,ImportProjectForm importProjectForm) throws Exception
    {
        Map milestoneMap = new LinkedHashMap();
        Long milestoneid=null;
        loadMilestoneMap(milestoneMap, milestone, importProjectForm.getProjectID());
        SDRequestWrapper req = new SDRequestWrapper(milestoneMap);
        
        try{
            MileStoneUtil.getInstance().addMileStone(req);
        }
        catch(Exception ex){
            // As with the project, failed messages from the add are copied before rethrowing;
            // iterateThroughTaskList turns the exception into a warning.
            appendStatusMSG(importProjectForm, req.getAttribute("StatusMessage"));
            throw ex;
        }

        MileStoneForm milestoneForm = (MileStoneForm) req.getAttribute("MileStoneForm");
        // The ID is returned so the milestone's child tasks can be attached to it.
        milestoneid=milestoneForm.getMilestoneid();
        if(milestone.getNotes()!=null && !"".equals(milestone.getNotes()) && !"null".equals(milestone.getNotes())){
            addComments(importProjectForm, "milestone", milestoneid, milestone.getNotes());
        }
        return milestoneid;
    }
    
    /**
     * Map the values for milestone from mpp file to respective tables row
     * @param milestoneMap
     * @param milestone
     * @param projectid
     */
    private void loadMilestoneMap(Map milestoneMap,Task milestone,Long projectid)
    {
    	// Status follows the same rule as the project: Open, or Onhold at 100 percent, with an
    	// empty string if the lookup fails.
    	int perOfComplete=milestone.getPercentageComplete().intValue();
    	String statusid = "";
    	try{
    		statusid = Long.toString(ProjectConfigUtil.getInstance().getProjectStatusID("Open").longValue());
    		if(perOfComplete==100){
    			statusid = Long.toString(ProjectConfigUtil.getInstance().getProjectStatusID("Onhold").longValue());
    		}
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    	milestoneMap.put("statusid", statusid);
        milestoneMap.put("actualendtime", milestone.getActualFinish()!=null ? milestone.getActualFinish().getTime()+"":null);
        milestoneMap.put("estimatedhours", milestone.getWork()!=null ? (long) milestone.getWork().getDuration()+"":null);
        milestoneMap.put("actualtaskhours", milestone.getActualWork()!=null ? (long) milestone.getActualWork().getDuration()+"":null);
        milestoneMap.put("createddate", milestone.getCreateDate()!=null ? milestone.getCreateDate().getTime()+"":null);
        milestoneMap.put("actualstarttime", milestone.getActualStart()!=null ? milestone.getActualStart().getTime()+"":null);
        milestoneMap.put("scheduledstarttime", milestone.getStart()!=null ? milestone.getStart().getTime()+"":null);
        milestoneMap.put("scheduledendtime", milestone.getFinish()!=null ? milestone.getFinish().getTime()+"":null);
        // The plan's deadline is sent as the milestone's projected end.
        milestoneMap.put("projectedend", milestone.getDeadline()!=null ? milestone.getDeadline().getTime()+"":null);
        milestoneMap.put("title", milestone.getName());
        milestoneMap.put("priorityid", getPriorityID((milestone.getPriority()).getValue()));
        // The project ID is stored as a Long, unlike the string values above.
        milestoneMap.put("projectid", projectid);
    }

    /**
     * Add tasks for a milestone or project and task
     * @param task
     * @param associatedEntity
     * @param associatedEntityId
     * @param importProjectForm
     * @throws java.lang.Exception
     */
    private void addTaskToGivenEntity(Task task,String associatedEntity,Long associatedEntityId,ImportProjectForm importProjectForm) throws Exception
    {
        // Any failure, from a missing field in the plan to the add itself, turns into a warning
        // naming the task. The task then has no entry in the task ID map, so its dependencies are
        // skipped later.
        Map taskMap = new LinkedHashMap();
        try{
            loadTaskMap(taskMap,task,associatedEntity,associatedEntityId,importProjectForm);
            SDRequestWrapper req = new SDRequestWrapper(taskMap);
            TaskUtils.getInstance().addTask(req);
            TaskDetailsForm taskForm = (TaskDetailsForm) req.getAttribute("TaskForm");
            Long taskid = taskForm.getTaskID();
            // Only messages whose status type contains failed are kept, so a successful add adds
            // nothing to the import form.
            appendStatusMSG(importProjectForm, req.getAttribute("StatusMessage"));
            // Records the plan's unique ID against the new task ID so that mapTaskDependencies can
            // translate plan relations into service desk links.
            importProjectForm.putIntoTaskIDMap(task.getUniqueID(), taskid);
        }
        catch (Exception e){
            List paramsList = new ArrayList();
            paramsList.add(task.getName());
            importProjectForm.appendStatusMSG(messageUtil.constructMSGForm("warning", "sdp.task.import.error", paramsList));
        }
    }

    /**
     * Map the values for task from mpp file to respective tables row
     * @param taskMap
     * @param task
     * @param associatedEntity
     * @param associatedEntityId
     * @param importProjectForm
     * @throws java.lang.Exception
     */  
    private void loadTaskMap(Map taskMap,Task task,String associatedEntity,Long associatedEntityId,ImportProjectForm importProjectForm) throws Exception
    {
    	// Task status comes from a different lookup than projects and milestones, and a complete
    	// task is Closed, not Onhold.
    	int perOfComplete=task.getPercentageComplete().intValue();
    	String statusid = "";
    	try{
    		statusid = Long.toString(HdServiceDeskUtil.getInstance().getStatusID("Open").longValue());
    		if(perOfComplete==100){
    			statusid = Long.toString(HdServiceDeskUtil.getInstance().getStatusID("Closed").longValue());
    		}
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    	JSONArray parentTasks=new JSONArray();
    	// The completion percent is stored as an int, while the other values are strings.
    	taskMap.put("perOfCompletion",perOfComplete);
        taskMap.put("STATUSID", statusid);
        taskMap.put("Task_ACTUALENDTIME", task.getActualFinish()!=null? task.getActualFinish().getTime()+"":null);   
        taskMap.put("Estimated_Effort_Hours", task.getWork()!=null ? (long) task.getWork().getDuration()+"":null); 
        taskMap.put("CREATEDDATE", task.getCreateDate()!=null ? task.getCreateDate().getTime()+"":null); 
        taskMap.put("Task_ACTUALSTARTTIME", task.getActualStart()!=null ? task.getActualStart().getTime()+"":null); 
        // Tasks directly under the project take their scheduled times from the plan's early start
        // and finish. Those are used only when the plain start or finish is also set, so a task
        // with an early start but no start gets no scheduled start.
        if("project".equals(associatedEntity)){
            taskMap.put("Task_SCHEDULEDSTARTTIME", task.getStart()!=null && task.getEarlyStart()!=null ? task.getEarlyStart().getTime()+"":null); 
            taskMap.put("Task_SCHEDULEDENDTIME", task.getFinish()!=null && task.getEarlyFinish()!=null ? task.getEarlyFinish().getTime() +"":null); 
        }
        else{
            taskMap.put("Task_SCHEDULEDSTARTTIME", task.getStart()!=null ? task.getStart().getTime()+"":null); 
            taskMap.put("Task_SCHEDULEDENDTIME", task.getFinish()!=null ? task.getFinish().getTime() +"":null); 
        }
        taskMap.put("REMDATE", task.getDeadline()!=null ? task.getDeadline().getTime() +"":null); 
        // EstimatedEffort is the task's duration, while Estimated_Effort_Hours above is its work,
        // so one task can send two different values.
        taskMap.put("EstimatedEffort", task.getDuration()!=null ? (long) task.getDuration().getDuration()+"":null); 
        // Notes go in as the task's COMMENTS field, unlike project and milestone notes, which are
        // posted through addComments.
        if(task.getNotes()!=null && !"".equals(task.getNotes()) && !"null".equals(task.getNotes())){
            taskMap.put("COMMENTS", task.getNotes());
        }
        if(task.getSuccessors()!=null)
        {
            List<Relation> taskRelations=task.getSuccessors();
            for(Relation taskRelation:taskRelations)
            {
               Task targetTask=taskRelation.getTargetTask();
               // Only successors under the same summary task are kept, so a relation that crosses
               // milestones is not imported. Objects.equals also matches two top-level tasks whose
               // parents are both null.
               if(Objects.equals(targetTask.getParentTask(), task.getParentTask()))
               {
                   JSONObject depObj=new JSONObject();
                   // The successor's unique ID is stored under the key parent; mapTaskDependencies
                   // looks it up as the dependent task.
                   depObj.put("parent", targetTask.getUniqueID());
                   depObj.put("module", associatedEntity);
                   depObj.put("assocEntId", associatedEntityId);
                   parentTasks.put(depObj);
               }
            }
            // The entry is stored even when no successor passed the filter, leaving an empty array
            // that adds no links.
            importProjectForm.setDependencyMap(task.getUniqueID(),parentTasks);
        }
        taskMap.put("TITLE", task.getName());
        taskMap.put("taskPriority", getPriorityID((task.getPriority()).getValue()));
        // scope ID is always the project, while associatedEntityID is the project or the milestone
        // the task sits under.
        taskMap.put("scopeid", importProjectForm.getProjectID());
        taskMap.put("module", associatedEntity);
        taskMap.put("associatedEntityID", associatedEntityId);
    }
    
    /**
     * Get the respective priority id for the value present in mpp file
     * @param priority
     * @return
     */
    private String getPriorityID(int priority){
        String priorityid = null;
        // MPXJ priorities from 0 to 1000 are split into four bands of 250: for example 500 maps to
        // Normal and 751 to High. A value outside 0 to 1000 leaves the name null.
        if(0<=priority && priority<=250){
            priorityid = "Low";
        }
        else if(251<=priority && priority<=500){
            priorityid = "Normal";
        }
        else if(501<=priority && priority<=750){
            priorityid = "Medium";
        }
        else if(751<=priority && priority<=1000){
            priorityid = "High";
        }
        try{
            // The band name is turned into this desk's priority ID as a string. Any failure of the
            // lookup yields null, so a task is still added, just without a priority.
            priorityid = PriorityUtil.getInstance().getPriorityId(priorityid, null)+"";
        }catch(Exception ex){
            priorityid = null;
        }
        return priorityid;
    }

    /**
     * Creates and saves the Import project history with the respective status
     * @param importProjectForm
     * @throws java.lang.Exception
     */
    private void createImportProjectHistory(ImportProjectForm importProjectForm) throws Exception
    {
        try{
            Long projectid= importProjectForm.getProjectID();
            if(projectid == null){
                // 0 stands in for the project only in the status JSON below; the PROJECTID column
                // still takes the form's value, which stays null when no project was created.
                projectid=0L;
            }
            ArrayList statusList = importProjectForm.getStatusMSG();  
            Row addRow = new Row("ImportProjectHistory");
            addRow.set("IMPORTEDTIME", importProjectForm.getImportedTime());
            addRow.set("IMPORTEDBY", importProjectForm.getImportedBy());
            addRow.set("FILENAME", importProjectForm.getProjectFileName());
            addRow.set("PROJECTID", importProjectForm.getProjectID());
            // The collected messages are stored as JSON text, which getOutputJson parses back when
            // history is listed. The resource bundle is built for the importing user.
            addRow.set("IMPORT_STATUS", messageUtil.getStatusJson((projectid + ""), statusList, new LinkedHashMap(), new SDResourceBundle(importProjectForm.getImportedBy())).toString());
            DataObject dob = ResourcesUtil.getInstance().constructDataObject();
            dob.addRow(addRow);
            ResourcesUtil.getInstance().add(dob);
        }catch(Exception e){
            logger.log(Level.INFO,"Error occured while saving history details");
            importProjectForm.appendStatusMSG(messageUtil.constructMSGForm("warning","sdp.project.import.error.historyaddition"));
        }
    }
    
    /**
     * Calling the corresponding API function for adding the comments in respective entity
     * @param importProjectForm
     * @param module
     * @param entityid
     * @param comment
     */   
     private void addComments(ImportProjectForm importProjectForm, String module, Long entityid, String comment) throws Exception{
        String taskLink="";
        // Projects and milestones have their own comment paths. A milestone path also needs the
        // project ID, which is why the project must be created first.
        if(module.equals("project")){
            taskLink = "/projects/"+entityid+"/comments";
        }
        else if(module.equals("milestone")){
            taskLink = "/projects/"+importProjectForm.getProjectID()+"/milestones/"+entityid+"/comments";
        }
        //escape HTML special characters and turn line breaks into <br />
        if(comment != null){
                // The ampersand must be escaped first. Otherwise the entities added for < and >
                // would be escaped again, for example "&lt;" would become "&amp;lt;". "a<b" ends
                // as "a&lt;b".
                comment = comment.replaceAll("&","&amp;");
                comment = comment.replaceAll("<","&lt;");
                comment = comment.replaceAll(">","&gt;");
                // Both Windows and Unix line breaks become <br />; a lone carriage return is left
                // as is.
                comment = comment.replaceAll("(\r\n|\n)", "<br />");
        }
        try{
            // The comment is added through the v3 API call and not by writing rows directly, so it
            // goes through the same handling as a comment added by a user.
            SDPAPIUtil.invokeAPICall("comment",null,EntityOperation.ADD, new JSONObject().put("content",comment), APIFrameworkUtil.getNavigationInfo(taskLink),true,null);
        }catch (Exception ex) {
            // A failed comment does not stop the import; the warning names the module and the
            // entity ID.
            List paramsList = new ArrayList();
            paramsList.add(module);
            paramsList.add(entityid+"");
            importProjectForm.appendStatusMSG(messageUtil.constructMSGForm("warning", "sdp.project.import.comment.notadded", paramsList));
        }
     }
     
    /**
     * Get the status from the output object and append the status in ImportProjectForm
     * @param importProjectForm
     * @param statusMsg
     */   
     private void appendStatusMSG(ImportProjectForm importProjectForm, Object statusMsg) {
           StatusMessageForm statusForm = null;
           if(statusMsg instanceof StatusMessageForm){
               statusForm = (StatusMessageForm)statusMsg;
               if(statusForm.getStatusType().contains("failed")){
                   importProjectForm.appendStatusMSG(statusForm);
               }
           }
           else if(statusMsg instanceof ArrayList){
               for(int i=0;i<((ArrayList)statusMsg).size();i++){
                   // Each list element is cast to StatusMessageForm, so the list must hold only
                   // those forms.
                   statusForm = (StatusMessageForm)((ArrayList)statusMsg).get(i);
                   if(statusForm.getStatusType().contains("failed")){
                       importProjectForm.appendStatusMSG(statusForm);
                   }
               }
           }
     }

}
