/*
 * Runs the life cycle of service-desk tasks that belong to requests, problems, changes, projects,
 * milestones or no parent record. commonExecute maps a submitted action to add, view, update,
 * delete, close or trigger handlers, each of which reports results as status messages on the
 * request. Request parameters are loaded into a TaskDetailsForm through one field table, and the
 * form is copied to and from a DataObject through a second table keyed by table and column. Before
 * a save, the code derives estimated effort, scheduled end, change flags and overdue state. After
 * a save, it records comments, attachments, history and notifications and triggers dependent
 * tasks. Instance methods report through the static messageUtil, which only getInstance assigns,
 * so callers get the object through getInstance.
 */
package com.adventnet.servicedesk.tasks;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskErrorCode;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.util.GanttUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectHistoryUtils;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.tasks.TaskAssocentityUtil;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class TaskUtils {

	private static Logger logger = Logger.getLogger(TaskUtils.class.getName());
	/**
	 * Created once by getInstance: either the object registered under TASK_UTIL, which may be a
	 * subclass, or a plain TaskUtils.
	 */
	private static TaskUtils taskUtils = null;
	/**
	 * Shared by every instance method to build status messages and ServiceDeskExceptions; it stays
	 * null until getInstance has run.
	 */
	private static MessageUtil messageUtil = null;

	/**
	 * Synchronized so that concurrent first calls create a single instance. messageUtil is set
	 * before the fallback to new TaskUtils(), so both paths leave it assigned. The return value of
	 * the first ServiceDeskUtil.getInstance() call is not used.
	 */
	public synchronized static TaskUtils getInstance() throws Exception {
		if (taskUtils == null) {
			ServiceDeskUtil.getInstance();
			String className = "TASK_UTIL";
			taskUtils = (TaskUtils) ServiceDeskUtil.getUtilClassInstance(
					className, null);
			messageUtil = MessageUtil.getInstance();
			if (taskUtils == null) {
				taskUtils = new TaskUtils();
			}
		}
		return taskUtils;
	}

	/**
	 * Keys are request parameter names and values are TaskDetailsForm property names. The
	 * LinkedHashMap keeps the listed order, and loadEntityhtmlTOJForm receives the map in that
	 * order.
	 */
	public Map getTaskhtmlTOJForm() throws Exception {
		Map htmlTOJForm = new LinkedHashMap();
		htmlTOJForm.put("perOfCompletion", "PerOfCompletion");
		htmlTOJForm.put("Task_ACTUALENDTIME", "ActualEndTime");
		htmlTOJForm.put("Task_SCHEDULEDENDTIME", "SchedEndTime");
		htmlTOJForm.put("taskAddtionalCost", "AdditionalCost");
		htmlTOJForm.put("REMDATE", "RemindBefore");
		htmlTOJForm.put("TASKID", "TaskID");
		htmlTOJForm.put("Task_SCHEDULEDSTARTTIME", "SchedStartTime");
		htmlTOJForm.put("TITLE", "Title");
		htmlTOJForm.put("Task_ACTUALSTARTTIME", "ActualStartTime");
		htmlTOJForm.put("STATUSID", "StatusID");
		htmlTOJForm.put("taskPriority", "Priority");
		htmlTOJForm.put("GROUPID", "GroupID");
		htmlTOJForm.put("OWNERID", "OwnerID");
		htmlTOJForm.put("taskType", "TaskType");
		htmlTOJForm.put("taskindex", "TaskIndex");
		htmlTOJForm.put("DESCRIPTION", "Description");
		htmlTOJForm.put("COMMENTS", "Comments");
		htmlTOJForm.put("CREATEDBY", "CreatedBy");
		htmlTOJForm.put("CREATEDDATE", "CreatedDate");
		htmlTOJForm.put("siteVisit", "SiteVisit");
		htmlTOJForm.put("Estimated_Effort_Days", "EstimatedEffortDays");
		htmlTOJForm.put("Estimated_Effort_Hours", "EstimatedEffortHours");
		htmlTOJForm.put("Estimated_Effort_Minutes", "EstimatedEffortMinutes");
		htmlTOJForm.put("EstimatedEffort", "EstimatedEffort");
		htmlTOJForm.put("MarkedGroupID", "MarkedGroupID");
		htmlTOJForm.put("MarkedOwnerID", "MarkedTechnicianID");
		htmlTOJForm.put("attach", "AttachmentsNames");
		htmlTOJForm.put("attSize", "AttachmentsSizes");
		htmlTOJForm.put("att_desc", "AttachmentsDescription");
		htmlTOJForm.put("remindBefore", "RemindBefore");
		htmlTOJForm.put("module", "Module");
		htmlTOJForm.put("associatedEntityID", "Assocentity");
		htmlTOJForm.put("request", "Requestid");
		htmlTOJForm.put("change", "Changeid");
		htmlTOJForm.put("problem", "Problemid");
		htmlTOJForm.put("project", "Projectid");
		htmlTOJForm.put("milestone", "Milestoneid");
		return htmlTOJForm;
	}

	/**
	 * A task's custom triggers read the fields of the record it stands under: each parent of the
	 * task's JSON (request, change, problem, project, milestone) that names its id is replaced by
	 * the parent's own JSON.
	 */
	public void fillparentdetails(org.json.JSONObject taskJSON) throws Exception {
		// The parents are checked in this fixed order. An entry that is missing, is not a JSON
		// object or has no id is left untouched.
		for (String parent : new String[] {"request", "change", "problem", "project", "milestone"}) {
			org.json.JSONObject parentJSON = taskJSON.optJSONObject(parent);
			if (parentJSON != null && parentJSON.has("id")) {
				Object data = SDPAPIUtil.invokeGetAPI(parent, parentJSON.getLong("id"), null, null, true, true, false, null).er.getData();
				// A null result from the GET call keeps the id-only stub, so the task JSON never
				// loses the parent id.
				if (data != null) {
					taskJSON.put(parent, data);
				}
			}
		}
	}

	/**
	 * Returns a map from lower-case module key to display label for each enabled module. The two
	 * lists are parallel by index, and the loop bound of 5 equals their length. If only Requests
	 * and general are enabled, the result is {request=Request, general=General}.
	 */
	public HashMap getTaskModules() throws Exception {
		ArrayList<String> moduleList = new ArrayList<String>(Arrays.asList(
				"Requests", "ProblemModule", "ChangeModule", "Project",
				"general"));
		ArrayList<String> module = new ArrayList<String>(Arrays.asList(
				"Request", "Problem", "Change", "Project", "General"));
		HashMap<String, String> modules = new HashMap<String, String>();
		for (int i = 0; i < 5; i++) {
			if (ServiceDeskUtil.getInstance().isModuleEnabled(
					moduleList.get(i))) {
				// An enabled project module exposes two task parents, project and milestone, under
				// one licence check.
				if ("Project".equals(moduleList.get(i))) {
					modules.put("project", module.get(i));
					modules.put("milestone", "Milestone");
				} else {
					modules.put(module.get(i).toLowerCase(), module.get(i));
				}
			}
		}
		return modules;
	}

	/**
	 * Maps "Table:COLUMN" names to form properties for SDFormUtil. A new Hashtable is built on
	 * each call, so copyTask can remove entries from its copy without affecting other callers.
	 */
	public Hashtable getTaskDBTOJForm() throws Exception {
		Hashtable dbToJForm = new Hashtable();

		dbToJForm.put("TaskDetails:PER_OF_COMPLETION", "PerOfCompletion");
		dbToJForm.put("TaskDetails:ACTUALENDTIME", "ActualEndTime");
		dbToJForm.put("TaskDetails:SCHEDULEDENDTIME", "SchedEndTime");
		dbToJForm.put("TaskDetails:ADDTIONAL_COST", "AdditionalCost");
		dbToJForm.put("TaskDetails:REMINDBEFORE", "RemindBefore");
		dbToJForm.put("TaskDetails:TASKID", "TaskID");
		dbToJForm.put("TaskDetails:SCHEDULEDSTARTTIME", "SchedStartTime");
		dbToJForm.put("TaskDetails:TITLE", "Title");
		dbToJForm.put("TaskDetails:ACTUALSTARTTIME", "ActualStartTime");
		dbToJForm.put("TaskDetails:MODULE", "Module");
		dbToJForm.put("TaskDetails:STATUSID", "StatusID");
		dbToJForm.put("TaskDetails:PRIORITYID", "Priority");
		dbToJForm.put("TaskDetails:SITEID", "Siteid");
		dbToJForm.put("TaskDetails:GROUPID", "GroupID");
		dbToJForm.put("TaskDetails:OWNERID", "OwnerID");
		dbToJForm.put("TaskDetails:TASKTYPEID", "TaskType");
		dbToJForm.put("TaskDetails:TASKINDEX", "TaskIndex");
		dbToJForm.put("TaskDetails:CREATEDBY", "CreatedBy");
		dbToJForm.put("TaskDetails:CREATEDDATE", "CreatedDate");
		dbToJForm.put("TaskDetails:ISSITEVISIT", "SiteVisit");
		dbToJForm.put("TaskDetails:ISESCALATED", "IsEscalated");
		dbToJForm.put("TaskDetails:ISOVERDUE", "IsOverDue");
		dbToJForm.put("TaskDetails:MARKEDGROUP", "MarkedGroupID");
		dbToJForm.put("TaskDetails:MARKEDTECHNICIAN", "MarkedTechnicianID");
		dbToJForm.put("TaskDetails:ESTIMATEDEFFORTDAYS",
				"EstimatedEffortDays");
		dbToJForm.put("TaskDetails:ESTIMATEDEFFORTHOURS",
				"EstimatedEffortHours");
		dbToJForm.put("TaskDetails:ESTIMATEDEFFORTMINUTES",
				"EstimatedEffortMinutes");
		dbToJForm.put("TaskDetails:ESTIMATEDEFFORT", "EstimatedEffort");
		dbToJForm.put("TaskDetails:REMINDBEFORE", "RemindBefore");
		dbToJForm.put("TaskDetails:ISOVERDUE", "IsOverDue");
		dbToJForm.put("TaskDescription:DESCRIPTION", "Description");
		// These two entries are not columns. They name TaskDescription.TASKID as the key that
		// follows TaskDetails.TASKID, and copyTask removes them together with TASKID.
		dbToJForm.put("uvhFKList", new String[] { "TaskDescription:TASKID" });
		dbToJForm.put("uvhPKColumn", "TaskDetails:TASKID");
		return dbToJForm;
	}


	public TaskDetailsForm getTaskDetailsForm() throws Exception {
		TaskDetailsForm taskForm = new TaskDetailsForm();
		return taskForm;
	}

	/**
	 * Returns a forward name. An unknown or missing submitaction leaves the default TaskList. The
	 * "from" parameter then adjusts the result: for submitaction=closeTask with from=request,
	 * closeTask returns TaskList, which becomes TaskWorkLogList.
	 */
	public static String commonExecute(SDRequestWrapper request)
			throws Exception {
		String returnTo = "TaskList";
		String submit = request.getParameter("submitaction");
		String from = request.getParameter("from");
		if ("AddTask".equals(submit) || "SaveAndAddNew".equals(submit)) {
			returnTo = getInstance().addTask(request);
		} else if ("viewTask".equals(request.getParameter("submitaction"))
				|| "editTask".equals(request.getParameter("submitaction"))) {
			returnTo = getInstance().viewTask(request);
		} else if ("updateTask".equals(submit)) {
			returnTo = getInstance().updateTask(request);
		} else if ("updateTaskList".equals(submit)) {
			// The result of updateTask (ViewTask or TaskList) is discarded, and the list view is
			// always refreshed.
			getInstance().updateTask(request);
			returnTo = "RefreshTaskList";
		} else if ("deleteTask".equals(submit) || "deleteTaskDetails".equals(submit) ) {
			returnTo = getInstance().deleteTask(request);
		} else if ("closeTask".equals(submit)) {
			returnTo = getInstance().closeTask(request);
		} else if ("TriggerTasks".equals(submit)) {
			returnTo = getInstance().triggerTasks(request);
		} else if ("TriggerAllTasks".equals(submit)) {
			// new Long runs outside any try block here, so a missing or non-numeric
			// associatedEntityID propagates to the caller as NumberFormatException.
			returnTo = getInstance().triggerModuleTasks(
					new Long(request.getParameter("associatedEntityID")),
					request.getParameter("module"), request, true);
		} else if ("RedirectModule".equals(submit)) {
			returnTo = "redirectModule";
		} else if ("NewTask".equals(submit)) {
			returnTo = "AddTask";
		}

		if (("problem".equals(from) || "request".equals(from))
				&& returnTo.equals("TaskList")) {
			returnTo = "TaskWorkLogList";
		}

		if ("gantt".equals(from) && returnTo.equals("TaskList")) {
			returnTo = "RefreshGanttBar";
		}
		// Unlike the gantt case, this overrides the result of every action, including error
		// results.
		if ("gantt_Inline".equals(from)) {
			returnTo = "RefreshGanttBar";
		}

		return returnTo;

	}

	protected void loadHTMLTOJForm(TaskDetailsForm form,
			SDRequestWrapper request) throws Exception {
		SDFormUtil.getInstance().loadEntityhtmlTOJForm(form, request,
				getTaskhtmlTOJForm());
	}

	/**
	 * Always returns TaskList. A scope refusal or any exception ends the call early, with the
	 * reason placed on the request as messages.
	 */
	public String addTask(SDRequestWrapper request) throws Exception {
		String returnTo = "TaskList";
		try {
			TaskDetailsForm form = getTaskDetailsForm();
			loadHTMLTOJForm(form, request);
			// For project and milestone tasks, scopeid carries the project id and the site is read
			// from that project. For every other module, scopeid is the site id itself.
			if ("project".equals(form.getModule())
					|| "milestone".equals(form.getModule())) {
				form.setProjectid(request.getParameter("scopeid"));
				form.setSiteid(ProjectUtil.getInstance().getProjectSiteID(
						form.getProjectid()));
			} else {
				form.setSiteid(request.getParameter("scopeid"));
			}
			if (!TaskScopeUtils.getInstance().userAllowedToAssociate(form,
					"create")) {
				messageUtil.loadMessageFromForm(request, form);
				return returnTo;
			}

			// form is replaced by the form re-read after the insert, so getTaskID below yields the
			// id of the newly stored task.
			form = checkPermission_AddTaskToDB(form);
			if (TaskAssocentityUtil.getInstance().completeParentRequest(form)) {
				request.setAttribute("updateWorkorderDetails", "true");
			}

			if (request.getParameterValues("parentTask") != null) {
				String parentTasks[] = request.getParameterValues("parentTask");
				// Each parentTask value becomes a dependency parent of the new task. A non-numeric
				// value throws only after the task has already been stored, and the catch block
				// reports it.
				for (String parent : parentTasks) {
					TaskDependencyUtils.getInstance()
							.addTaskDepandencies(new Long(parent),
									form.getTaskID(), form.getModule(),
									form.getAssocentity());
				}
			}

			messageUtil.loadMessageFromForm(request, form);
			messageUtil.appendMessageForm(request, messageUtil
					.constructMSGForm("success", "sdp.tasks.add.successmsg"));

			request.setAttribute("TaskForm", form);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error Occuered While Adding Task");
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
		}
		return returnTo;
	}

	/**
	 * The permission check runs before anything is written. A refusal throws the auth-error
	 * ServiceDeskException and no row is added.
	 */
	private TaskDetailsForm checkPermission_AddTaskToDB(TaskDetailsForm form)
			throws Exception {
		Boolean ispermitted = TaskScopeUtils.getInstance().isAllowedToAddTask(
				form);
		if (!ispermitted) {
			throw messageUtil
					.constructSDException("sdp.common.operation.autherror");
		}
		return (addTaskPrePostHandlings(form));
	}

	/**
	 * The before-hooks change the form (estimate, end time, index, overdue) before it is converted
	 * to a DataObject. The after-hooks need the TASKID of the stored row.
	 */
	public TaskDetailsForm addTaskPrePostHandlings(TaskDetailsForm form)
			throws Exception {
		taskOperationsBeforeAddition(form);
		DataObject dob = addTaskToDB(form);
		return taskOperationsAfterAddition(dob, form);
	}

	/**
	 * calculateTaskEstimation may fill in SchedEndTime, and isOverDueTask then reads it, so the
	 * overdue flag is judged against the computed end.
	 */
	private void taskOperationsBeforeAddition(TaskDetailsForm taskForm)
			throws Exception {
		TaskScopeUtils.getInstance().checkGroupTechCombatibility(taskForm);
		calculateTaskEstimation(taskForm);
		TaskClosingRulesUtil.getInstance().handleTaskCompletion(taskForm);
		TaskIndexUtils.getInstance().getNewTaskIndex(taskForm);
		isOverDueTask(taskForm);
	}

	/**
	 * Attachments and comments are keyed by the new TASKID. History is written with a null
	 * previous form as an ADD. Status messages from the input form are copied onto the re-read
	 * form, so callers still see them.
	 */
	private TaskDetailsForm taskOperationsAfterAddition(DataObject dob,
			TaskDetailsForm taksForm) throws Exception {
		addTaskAttachments(taksForm, dob);
		Long taskID = (Long) dob.getFirstValue("TaskDetails", "TASKID");
		if (taksForm.getComments() != null
				&& !"".equals(taksForm.getComments())) {
			CommonUtil.getInstance().addEnityComments("task", taskID,
					taksForm.getComments());
		}

		// Because dob is passed in, loadTaskDetails reads the just-added DataObject rather than
		// querying again.
		TaskDetailsForm addedTaskform = getTaskDetails(taskID,
				dob, true);
		taskNotificationAndHistoryHandlings(null, addedTaskform, "ADD");
		List messageList = (List) taksForm.getStatusMSG();
		if (messageList != null) {
			for (int i = 0; i < messageList.size(); i++) {
				addedTaskform.appendStatusMSG((StatusMessageForm) messageList
						.get(i));
			}
		}
		return addedTaskform;
	}

	protected DataObject loadTaskFormToDO(TaskDetailsForm taskForm)
			throws Exception {
		return SDFormUtil.getInstance().loadFormToDO(taskForm,
				getTaskDBTOJForm());
	}

	/**
	 * Association rows and reminder rows go into the same DataObject as the task, so a single add
	 * call stores them all together.
	 */
	protected DataObject addTaskToDB(TaskDetailsForm taskForm) throws Exception {
		DataObject dob = loadTaskFormToDO(taskForm);
		TaskAssocentityUtil.getInstance().setTaskToModuleAsssociation(taskForm,
				dob);
		TaskReminderUtils.getInstance().addTaskReminder(taskForm, dob);
		return ResourcesUtil.getInstance().add(dob);
	}

	/**
	 * Returns ViewTask on success and TaskList on any error. The stored task is loaded first and
	 * the request parameters are overlaid on it, so fields missing from the request keep their
	 * stored values.
	 */
	public String updateTask(SDRequestWrapper request) throws Exception {
		String returnTo = "TaskList";
		try {

			Long taskid = new Long(request.getParameter("TASKID"));
			DataObject dob = getTaskDetailsDO(taskid);
			TaskDetailsForm updatedForm = getTaskDetails(
					taskid, dob, true);
			// The module is captured before loadHTMLTOJForm can overwrite it from the request.
			String preModule = updatedForm.getModule();
			loadHTMLTOJForm(updatedForm, request);
			// A milestone task that receives a project parameter becomes a project-level task, and
			// its milestone id is cleared.
			if ("milestone".equals(preModule)
					&& request.getParameter("project") != null) {
				updatedForm.setModule("project");
				updatedForm.setMilestoneid(null);
			}
			updateTaskFormTODB(updatedForm, dob);
			if (TaskAssocentityUtil.getInstance().completeParentRequest(
					updatedForm)) {
				request.setAttribute("updateWorkorderDetails", "true");
			}
			request.setAttribute("TaskForm", updatedForm);
			messageUtil.loadMessageFromForm(request, updatedForm);
			messageUtil
					.appendMessageForm(request, messageUtil.constructMSGForm(
							"success", "sdp.tasks.thanksMessage"));

			returnTo = "ViewTask";
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error Occuered While updating Task" + e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
		}
		return returnTo;
	}

	protected DataObject updateTaskFormToDO(TaskDetailsForm updatedForm,
			DataObject dob) throws Exception {
		return SDFormUtil.getInstance().updateFormToDO(dob, updatedForm,
				getTaskDBTOJForm());
	}

	/**
	 * prevForm is rebuilt from the same dob before any change is applied, and it is the baseline
	 * for every change flag. The editable check runs with the caller's applyScope. Each step runs
	 * in order: hooks, form to dob, association reset, reminders, persist, after-hooks. The method
	 * returns true, and failures arrive as exceptions.
	 */
	public Boolean updateTaskFormTODB(TaskDetailsForm updatedForm,
			DataObject dob) throws Exception {
		// No query runs because dob is non-null, so prevForm reflects exactly the state the caller
		// loaded.
		TaskDetailsForm prevForm = getTaskDetails(updatedForm.getTaskID(), dob, true);
		prevForm.setApplyScope(updatedForm.getApplyScope());
		if (!prevForm.isTaskEditable()) {
			throw messageUtil
					.constructSDException("sdp.common.operation.autherror");
		}
		taskActionsBeforeUpdate(prevForm, updatedForm);
		dob = updateTaskFormToDO(updatedForm, dob);
		TaskAssocentityUtil.getInstance().resetTaskToModuleAsssociation(
				prevForm, updatedForm, dob);

		// redo task reminders
		if (!Objects.equals(prevForm.getSchedStartTime(), updatedForm.getSchedStartTime())
				|| !Objects.equals(prevForm.getRemindBefore(), updatedForm.getRemindBefore())) {
			TaskReminderUtils.getInstance().addTaskReminder(updatedForm, dob);
		}
		dob = ResourcesUtil.getInstance().update(dob);
		taskActionsAfterUpdate(prevForm, updatedForm, dob);
		return true;
	}

	/**
	 * The escalation reset looks at the user-supplied end time before any recalculation. The
	 * schedule and estimation flags must be set before calculateTaskEstimation reads them. The
	 * estimate can move the end time before the overdue check. Status rules run last, so a
	 * reverted completion also resets the end time and percentage.
	 */
	private void taskActionsBeforeUpdate(TaskDetailsForm prevForm,
			TaskDetailsForm updatedForm) throws Exception {
		TaskScopeUtils.getInstance().checkGroupTechCombatibility(updatedForm);
		updateTaskAsNonEscalated(prevForm, updatedForm);
		setTaskScheduleUpdates(prevForm, updatedForm);
		setTaskEstimationUpdates(prevForm, updatedForm);
		calculateTaskEstimation(updatedForm);
		isOverDueTask(updatedForm);
		setTaskStatusUpdates(prevForm, updatedForm);
	}

	/**
	 * The form is re-read from the updated dob so that the flags, child triggering, history and
	 * notifications all see the stored values. A completed task outside the general module
	 * triggers its dependents with the closeTask operation.
	 */
	private void taskActionsAfterUpdate(TaskDetailsForm prevForm,
			TaskDetailsForm updatedForm, DataObject dob) throws Exception {
		if (updatedForm.getComments() != null
				&& !"".equals(updatedForm.getComments())) {
			CommonUtil.getInstance().addEnityComments("task",
					updatedForm.getTaskID(), updatedForm.getComments());
		}
		updatedForm = getTaskDetails(updatedForm.getTaskID(), dob
				, true);
		setTaskUpdates(prevForm, updatedForm);
		if (!"general".equals(updatedForm.getModule())
				&& updatedForm.isCompleted()) {
			DataObject dataObject = TaskNotifyUtil.getInstance()
					.getNotifyDependsDO(updatedForm.getModule(),
							updatedForm.getAssocentity());
			TaskDependencyUtils.getInstance().triggerChildTasks(
					TaskNotifyUtil.getInstance().getDependentsToNotify(
							dataObject, updatedForm), "closeTask", updatedForm);
		}
		taskNotificationAndHistoryHandlings(prevForm, updatedForm, "UPDATE");
	}

	/**
	 * Records the previous owner. When the owner is unchanged, IsOwnerChanged is cleared first. A
	 * move to a different non-null group then sets it again. For owner 5 to 5 and group 2 to 3,
	 * the flag ends true. When the owner differs, the flag is left as the form holds it.
	 */
	private void setTaskUpdates(TaskDetailsForm prevForm,
			TaskDetailsForm updatedForm) throws Exception {

		Long prevOwner = prevForm.getOwnerID();
		Long curOwner = updatedForm.getOwnerID();
		Long prevGroup = prevForm.getGroupID();
		Long curGroup = updatedForm.getGroupID();

		updatedForm.setPreviousOwner(prevOwner);

		if (!((curOwner == null && prevOwner == null) || (curOwner != null && curOwner
				.equals(prevOwner)))) {
			// do nothing for group change if owner has been changed
		} else {
			// for group change
			updatedForm.setIsOwnerChanged(false);
		}

		if (!updatedForm.getIsOwnerChanged()
				&& (curGroup != null && !curGroup.equals(prevGroup))) {
			updatedForm.setIsOwnerChanged(true);
		}

		setTaskScheduleUpdates(prevForm, updatedForm);
	}

	/**
	 * Null-safe comparison: previous 100 and current null counts as changed, and null to null does
	 * not. Flags are only ever set to true, so a flag already true on the form stays true.
	 */
	public void setTaskScheduleUpdates(TaskDetailsForm prevForm,
			TaskDetailsForm updatedForm) throws Exception {

		Long prevStart = prevForm.getSchedStartTime();
		Long prevEnd = prevForm.getSchedEndTime();
		Long curStart = updatedForm.getSchedStartTime();
		Long curEnd = updatedForm.getSchedEndTime();

		Boolean startChanged = true;
		Boolean endChanged = true;

		if ((prevStart == null && curStart == null)
				|| (curStart != null && curStart.equals(prevStart))) {
			startChanged = false;
		}
		if ((prevEnd == null && curEnd == null)
				|| (curEnd != null && curEnd.equals(prevEnd))) {
			endChanged = false;
		}

		if (startChanged) {
			updatedForm.setIsScheduleStartChanged(true);
		}
		if (endChanged) {
			updatedForm.setIsScheduleEndChanged(true);
		}
	}

	/**
	 * IsStatusChanged is cleared when the status is the same. When the status changed, completing
	 * is undone if the closing rules refuse. Moving a completed task back to pending reopens it:
	 * dependents are handled, the actual end is cleared and completion drops to 0. Completing
	 * while a parent task is still open is undone.
	 */
	public void setTaskStatusUpdates(TaskDetailsForm prevForm,
			TaskDetailsForm updatedForm) throws Exception {

		Long prevStatus = prevForm.getStatusID();
		Long curStatus = updatedForm.getStatusID();

		if (!((curStatus == null && prevStatus == null) || (curStatus != null && curStatus
				.equals(prevStatus)))) {
			// status has changed
		} else {
			updatedForm.setIsStatusChanged(false);
		}

		if (updatedForm.getIsStatusChanged()) {
			if (isCompletedTask(curStatus) && !updatedForm.canCompleteTask()) {
				revertTaskCompletionUpdates(prevForm, updatedForm);
			}

			if (!updatedForm.isCompleted()) {
				if (prevForm.isCompleted()) {
					TaskDependencyUtils.getInstance().handleTaskReOpen(
							prevForm, updatedForm);
					updatedForm.setActualEndTime(null);
					updatedForm.setPerOfCompletion(0);
				}
			} else if (TaskDependencyUtils.getInstance()
					.hasUnCompletedParentTask(updatedForm, false)) {
				revertTaskCompletionUpdates(prevForm, updatedForm);
			}
		}
	}

	/**
	 * Without a previous form the status falls back to the id of the Open status. The percentage
	 * and actual end time are restored from the form's own pre-change values, not from prevForm.
	 */
	public void revertTaskCompletionUpdates(TaskDetailsForm prevForm,
			TaskDetailsForm updatedForm) throws Exception {
		updatedForm
				.setStatusID(prevForm != null ? prevForm.getStatusID()
						: HdServiceDeskUtil.getInstance().getStatusID("Open"));
		updatedForm.setPerOfCompletion(updatedForm.getPrePerOfCompletion());
		updatedForm.setActualEndTime(updatedForm.getPreActualEndTime());
	}

	/**
	 * Unlike the schedule flags, this flag is set both ways. Days 1 to 1, hours null to 2 and
	 * minutes 0 to 0 gives true.
	 */
	public void setTaskEstimationUpdates(TaskDetailsForm prevForm,
			TaskDetailsForm updatedForm) throws Exception {

		Long prevDays = prevForm.getEstimatedEffortDays();
		Long prevHours = prevForm.getEstimatedEffortHours();
		Long prevMins = prevForm.getEstimatedEffortMinutes();

		Long curDays = updatedForm.getEstimatedEffortDays();
		Long curHours = updatedForm.getEstimatedEffortHours();
		Long curMins = updatedForm.getEstimatedEffortMinutes();

		Boolean estimationChanged = true;

		if (((prevDays == null && curDays == null)
				|| (curDays != null && curDays.equals(prevDays)))
				&& ((prevHours == null && curHours == null) || (curHours != null && curHours
						.equals(prevHours)))
				&& ((prevMins == null && curMins == null) || (curMins != null && curMins
						.equals(prevMins)))) {
			estimationChanged = false;
		}
		updatedForm.setIsEstimationChanged(estimationChanged);
	}

	/**
	 * The history entity name is the module followed by "task", for example "requesttask" or
	 * "milestonetask".
	 */
	private void taskNotificationAndHistoryHandlings(TaskDetailsForm prevForm,
			TaskDetailsForm updatedForm, String taskOperation) throws Exception {
		HistoryUtil.getInstance().createEntityHistory(prevForm, updatedForm,
				updatedForm.getModule() + "task", taskOperation,
				updatedForm.getTaskID());
		TaskNotifyUtil.getInstance().triggerTaskNotifications(updatedForm);
	}

	/**
	 * The estimate runs for new tasks, where TaskID is null, and for updates whose estimation or
	 * start time changed. An update that only edits the title keeps its stored effort and end
	 * time. Only request tasks whose request has an SLA read the three SLA overrides; every other
	 * task uses false for all three.
	 */
	private void calculateTaskEstimation(TaskDetailsForm taskForm)
			throws Exception {
		if (!(taskForm.getTaskID() != null && !(taskForm
				.getIsEstimationChanged() || taskForm
				.getIsScheduleStartChanged()))) {
			// calculate estimation for new tasks or when estimation or start time changed
			WorkOrderTimerUtil.getInstance();
			boolean isOverRideOH = false, isOverRideHolidays = false, isOverRideWeekends = false;
			HashMap slaDetails = null;
			if ("request".equals(taskForm.getModule())) {
				Long slaID = WorkOrderTimerUtil.getInstance()
						.getWorkOrderSlaID(taskForm.getAssocentity());
				if (slaID != null) {
					boolean isServiceRequest = HdServiceDeskUtil.getInstance()
							.isServiceRequest(taskForm.getAssocentity());
					slaDetails = WorkOrderTimerUtil.getInstance()
							.getSLADetails(slaID, taskForm.getSiteid(), "SLA",
									null, isServiceRequest);
				}
			}
			if (slaDetails != null) {
				// The SLA flags are read from the details map and unboxed into the override
				// switches passed on below.
				isOverRideOH = (Boolean) slaDetails.get("IS24HourSLA");
				isOverRideHolidays = (Boolean) slaDetails
						.get("ISHolidayEnableSLA");
				isOverRideWeekends = (Boolean) slaDetails
						.get("ISWeekendEnableSLA");
			}
			applyOperHoursForTaskEstimation(taskForm, isOverRideOH,
					isOverRideHolidays, isOverRideWeekends);
		}
	}

	/**
	 * Hours and minutes convert directly to milliseconds, while days are multiplied by the length
	 * of the operational day. For 1 day, 2 hours and 30 minutes with a 9-hour day (32,400,000):
	 * 1,800,000 + 7,200,000 + 32,400,000 = 41,400,000 ms. The operational details are looked up
	 * for the site's time zone at the scheduled start.
	 */
	private void applyOperHoursForTaskEstimation(TaskDetailsForm taskForm,
			boolean isOverRideOH, boolean isOverRideHolidays,
			boolean isOverRideWeekends) throws Exception {
		Long siteid = taskForm.getSiteid();
		WorkOrderTimerUtil workTimerUtil = WorkOrderTimerUtil.getInstance();
		TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteid);
		// Without a scheduled start, time 0 is passed, so the operational details come from that
		// instant.
		long operStartTime = taskForm.getSchedStartTime() != null ? taskForm
				.getSchedStartTime() : 0;
		HashMap operationalDetails = workTimerUtil.getDayOperationalDetails(
				timeZone, operStartTime, isOverRideOH, siteid);

		Long taskEstimation = (taskForm.getEstimatedEffortMinutes() * 60L * 1000L)
				+ (taskForm.getEstimatedEffortHours() * 60L * 60L * 1000L);

		// The day part is skipped when days are null or zero, or when no operational day length is
		// known. In that case the effort is hours and minutes only.
		if (taskForm.getEstimatedEffortDays() != null
				&& !"0".equals(taskForm.getEstimatedEffortDays().toString())
				&& (operationalDetails.get("dayOperationalTime") != null)) {

			Long days = taskForm.getEstimatedEffortDays();

			Long operMinutes = (Long) operationalDetails
					.get("dayOperationalTime");
			if ((Boolean) operationalDetails.get("is24X7")) {
				// A 24x7 day length of 86,340,000 ms becomes 86,400,000, a full day per estimated
				// day.
				operMinutes = operMinutes + 60000L; // a 24x7 day runs 00:00 to 23:59,
													// so add the missing minute
			}
			taskEstimation = taskEstimation + (days * operMinutes);
		}
		taskForm.setEstimatedEffort(taskEstimation);
		setEndTimeBasedOnEstimation(taskForm, operationalDetails,
				isOverRideHolidays, isOverRideWeekends);
	}

	/**
	 * The end time is derived only when there is a nonzero effort and a scheduled start. An end
	 * the user changed on update, or gave on a new task, always wins. For a new task with a start,
	 * no end and 2 hours of effort, the end becomes the time reached after 2 operational hours
	 * past the start.
	 */
	private void setEndTimeBasedOnEstimation(TaskDetailsForm taskForm,
			HashMap operationalDetails, boolean isOverRideHolidays,
			boolean isOverRideWeekends) throws Exception {

		boolean calculateEstimation = (taskForm.getEstimatedEffort() != null && !"0"
				.equals(taskForm.getEstimatedEffort().toString()))
				&& taskForm.getSchedStartTime() != null;

		if (taskForm.getIsScheduleEndChanged()
				|| (taskForm.getTaskID() == null && taskForm.getSchedEndTime() != null)) {
			calculateEstimation = false;
		}

		if (calculateEstimation) {
			WorkOrderTimerUtil workTimerUtil = WorkOrderTimerUtil.getInstance();
			Long dueByTime = new Long(
					workTimerUtil.getEndTimeAfterUpdatingDelta(
							operationalDetails,
							taskForm.getSchedStartTime(), taskForm.getSiteid(),
							taskForm.getEstimatedEffort(), isOverRideHolidays,
							isOverRideWeekends));
			taskForm.setSchedEndTime(dueByTime);
		}
	}

	/**
	 * Escalation is cleared only when the end time moved between two non-null values, the status
	 * is still pending and the new end lies in the future. Setting a first end time never clears
	 * it.
	 */
	private void updateTaskAsNonEscalated(TaskDetailsForm prevForm,
			TaskDetailsForm updatedForm) throws Exception {

		Boolean scheduleEndChanged = (prevForm.getSchedEndTime() != null
				&& updatedForm.getSchedEndTime() != null && !prevForm
				.getSchedEndTime().equals(updatedForm.getSchedEndTime()));

		Boolean statusNotCompleted = (updatedForm.getStatusID() != null && HdServiceDeskUtil
				.getInstance().getIsPending(updatedForm.getStatusID()));

		if (scheduleEndChanged && statusNotCompleted
				&& (updatedForm.getSchedEndTime() > System.currentTimeMillis())) {
			updatedForm.setIsEscalated(false);
		}
	}

	/**
	 * Compares at whole-minute granularity. A task without a scheduled end is never overdue, and
	 * an open task is measured against now. Scheduled end 120,000 and actual end 179,999 are both
	 * minute 2, so not overdue; an actual end of 180,000 is minute 3, so overdue. The result is
	 * both stored on the form and returned.
	 */
	private Boolean isOverDueTask(TaskDetailsForm taskForm) throws Exception {
		Boolean isOverDue = false;

		Long scheduledEnd = taskForm.getSchedEndTime();
		if (scheduledEnd != null) {
			Long actualEnd = taskForm.getActualEndTime();
			if (actualEnd == null) {
				actualEnd = System.currentTimeMillis();
			}

			scheduledEnd = new Long((long) Math
					.floor((scheduledEnd.longValue() / (60000L))));
			actualEnd = new Long((long) Math.floor((actualEnd.longValue())
					/ (60000L)));

			if (scheduledEnd < actualEnd) {
				isOverDue = true;
			}
		}
		taskForm.setIsOverDue(isOverDue);

		return isOverDue;
	}

	/**
	 * Defaults to TaskError. The UNAUTHORIZED error, thrown by getTaskDetailsDO when the scope
	 * filter removes the task, maps to AuthError. A task id that is not found stays TaskError.
	 */
	public String viewTask(SDRequestWrapper request) throws Exception {
		String returnTo = "TaskError";
		try {
			Long taskid = new Long(request.getParameter("TASKID"));
			TaskDetailsForm form = getTaskDetails(new Long(taskid.longValue()));
			request.setAttribute("TaskForm", form);
			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success",
					"sdp.task.viewtask.success"));
			returnTo = "ViewTask";
		} catch (Exception e) {
			if (e instanceof ServiceDeskException
					&& ((ServiceDeskException) e).getErrorCode() == ServiceDeskErrorCode.UNAUTHORIZED) {
				returnTo = "AuthError";
			}
			logger
					.log(Level.SEVERE, "Error Occuered While loaing view Task"
							+ e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
		}
		return returnTo;
	}

	/**
	 * Each checked id is deleted on its own. A ServiceDeskException that carries a message aborts
	 * the remaining ids while earlier deletions stay, and one without a message only marks that id
	 * failed. The last deleted form supplies the project id for the page.
	 */
	public String deleteTask(SDRequestWrapper request) throws Exception {
		String returnTo = "TaskList";
		try {
			String[] taskids = request.getParameterValues("checkbox");
			ArrayList failedList = new ArrayList();
			ArrayList successList = new ArrayList();
			TaskDetailsForm form = null;
			for (int i = 0; i < taskids.length; i++) {
				Long taskid = new Long(taskids[i]);
				try {
					form = deleteTask(taskid);
					successList.add(taskid);
				} catch (ServiceDeskException e) {
					// errors with a message are rethrown, the rest count as failed deletions
					if(e.getMessage() != null){
						throw e;
					}
					failedList.add(taskid);
				}
			}
			if(form != null){
				request.setAttribute("projectid", form.getProjectid());
			}
			
			if (successList.size() > 0) {
				String taskStr[] = { successList.toString() };
				messageUtil.appendMessageForm(request, messageUtil.constructMSGForm(
						"success", "sdp.project.task.deletemsg"));
			}
			if (failedList.size() > 0) {
				String taskStr[] = { failedList.toString() };
				messageUtil.appendMessageForm(request, messageUtil.constructMSGForm(
						"error", "sdp.common.operation.autherror", taskStr));
			}
			request.setAttribute("TaskForm", form);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error Occuered While deleting Task" + e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
		}
		return returnTo;
	}

	/**
	 * Dependents are collected while the task still exists, because its rows are gone after the
	 * delete. Attachment paths are read before the delete and the files removed after it. The
	 * remaining tasks of a non-general module are reindexed, children are triggered with
	 * deleteTask, and history records the form marked as deleted.
	 */
	public TaskDetailsForm deleteTask(Long taskid) throws Exception {
		TaskDetailsForm form = getTaskDetails(taskid);
		if (!form.isTaskDeletable()) {
			throw messageUtil
					.constructSDException("sdp.common.operation.autherror");
		}
		TaskReminderUtils.getInstance().deleteTaskReminder(taskid);
		form.setMarkedToDelete(true);
		ArrayList childTaskIDs = new ArrayList();
		if (!"general".equals(form.getModule())) {
			DataObject dob = TaskNotifyUtil.getInstance().getNotifyDependsDO(
					form.getModule(), form.getAssocentity());
			childTaskIDs = TaskNotifyUtil.getInstance().getDependentsToNotify(
					dob, form);
		}
		Criteria delCrit = new Criteria(Column
				.getColumn("TaskDetails", "TASKID"), taskid, QueryConstants.EQUAL);
		List attachmentPath = AttachmentUtil.getInstance()
				.getAttachmentsPathList("task", taskid, null);
		ResourcesUtil.getInstance().delete(delCrit);
		AttachmentUtil.getInstance().deleteAttachments(attachmentPath);
		if (!"general".equals(form.getModule())) {
			TaskIndexUtils.getInstance().reorderTasksOnDelete(form);
		}
		TaskDependencyUtils.getInstance().triggerChildTasks(childTaskIDs,
				"deleteTask", form);
		HistoryUtil.getInstance().createEntityHistory(null, form,
				form.getModule() + "task", "DELETE", form.getTaskID());
		return form;
	}

	public String closeTask(SDRequestWrapper request) throws Exception {
		String returnTo = "TaskList";
		try {
			String[] taskids = request.getParameterValues("checkbox");

			// Parents are closed before their children, because closeTask(Long) refuses a task
			// whose parent task is not completed.
			ArrayList taskids_sorted = TaskDependencyUtils.getInstance()
					.sortTaskIDsFromParentToChild(taskids);

			ArrayList failedList = new ArrayList();
			ArrayList successList = new ArrayList();
			List mandatoryFailedList = new ArrayList();

			TaskDetailsForm updatedForm = null;
			String failureMsgKey = "sdp.common.operation.autherror";
			for (int i = 0; i < taskids_sorted.size(); i++) {
				Long taskid = (Long) taskids_sorted.get(i);
				try {
					updatedForm = closeTask(taskid, request);
					// A null result means the closing rules blocked the close; such tasks get
					// their own closing-rules message below.
					if (updatedForm != null) {
						successList.add(taskid);
					} else {
						mandatoryFailedList.add(taskid);
					}
				} catch (ServiceDeskException e) {
					// The last failure that carries a real message key, not null and not the text
					// "null", decides the warning shown for every failed id.
					if (e.getStatusMessageForm().getMessageKey() != null
							&& !"null".equals(e.getStatusMessageForm()
									.getMessageKey())) {
						failureMsgKey = e.getStatusMessageForm()
								.getMessageKey();
					}
					failedList.add(taskid);
				}
			}
			if (successList.size() > 0) {
				String taskStr[] = { successList.toString() };
				messageUtil.appendMessageForm(request, messageUtil.constructMSGForm(
						"success", "sdp.tasks.thanksMessage", taskStr));
			}
			if (failedList.size() > 0) {
				String taskStr[] = { failedList.toString() };
				messageUtil.appendMessageForm(request, messageUtil.constructMSGForm(
						"warning", failureMsgKey, taskStr));
			}
			if (mandatoryFailedList.size() > 0) {
				TemplateTaskReqUtils.getInstance()
						.appendClosingRulesStatusMessage(mandatoryFailedList,
								request);
			}
		} catch (Exception e) {
			logger
					.log(Level.SEVERE, "Error Occuered While closing Task" + e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
		}
		return returnTo;
	}

	/**
	 * Throws when a parent task is still uncompleted. A task that is already Closed, or has no
	 * status, is returned without being saved and still counts as a success for the caller.
	 * Returns null when the closing rules refuse.
	 */
	public TaskDetailsForm closeTask(Long taskid, SDRequestWrapper request)
			throws Exception {
		if (!TaskDependencyUtils.getInstance().hasUnCompletedParentTask(taskid,
				false)) {
			DataObject dob = getTaskDetailsDO(taskid);
			TaskDetailsForm updatedForm = getTaskDetails(
					taskid, dob, true);
			if (updatedForm.getStatusID() != null
					&& !updatedForm.getStatusID().equals(
							HdServiceDeskUtil.getInstance().getStatusID(
									"Closed"))) {
				updatedForm.setStatusID(HdServiceDeskUtil.getInstance()
						.getStatusID("Closed"));
				if (!TaskClosingRulesUtil.getInstance().canCompleteTask(
						updatedForm)) {
					return null;
				}
				updateTaskFormTODB(updatedForm, dob);
				if (TaskAssocentityUtil.getInstance().completeParentRequest(
						updatedForm)) {
					request.setAttribute("updateWorkorderDetails", "true");
				}
			}
			return updatedForm;
		} else {
			throw messageUtil
					.constructSDException("sdp.tasks.close.parentnotclosed.infomsg");
		}
	}

	/**
	 * No try block surrounds each id, so the first failure stops the loop while earlier
	 * assignments stay saved.
	 */
	public String assignTask(SDRequestWrapper request) throws Exception {
		String returnTo = "TaskList";
		try {
			String[] taskids = request.getParameterValues("checkbox");
			Long ownerid = new Long(request.getParameter("ownerid"));
			for (int i = 0; i < taskids.length; i++) {
				Long taskid = new Long(taskids[i]);
				assignTask(taskid, ownerid);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error Occuered While assigning Task" + e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
		}
		return returnTo;
	}

	/**
	 * Goes through updateTaskFormTODB, so an owner change gets the same checks, history and
	 * notifications as an edit from the form.
	 */
	public void assignTask(Long taskid, Long ownerid) throws Exception {
		DataObject dob = getTaskDetailsDO(taskid);
		TaskDetailsForm updatedForm = getTaskDetails(
				taskid, dob, true);
		if(updatedForm.getModule().equalsIgnoreCase("change") && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
			throw new Exception("License Error : Change module is not enabled");
		}
		updatedForm.setOwnerID(ownerid);
		updateTaskFormTODB(updatedForm, dob);
	}


	/**
	 * A missing range parameter means 0. Project and milestone tasks read their history from the
	 * project history map, and all other tasks from the general task history map.
	 */
	public String getTaskHistory(SDRequestWrapper req) throws Exception {
		String returnTo = "TaskList";
		try {
			Long taskid = new Long(req.getParameter("TASKID"));
			int range = 0;
			if (req.getParameter("range") != null) {
				range = Integer.parseInt(req.getParameter("range"));
			}
			TaskDetailsForm form = getTaskDetails(taskid);
			HashMap historyMap = null;
			String module = form.getModule();
			if ("project".equals(module) || "milestone".equals(module)) {
				historyMap = ProjectHistoryUtils.getInstance()
						.getProjectTaskHistoryMap(taskid, req, range);
			} else {
				historyMap = ProjectHistoryUtils.getInstance()
						.getTaskHistoryMap(taskid, req, range);
			}
			req.setAttribute("EntityHistoryMap", historyMap);
			req.setAttribute("targetDiv", "TaskHistory_DIV");
			req.setAttribute("viewMoreURL",
					"/TaskDefAction.do?submitaction=ViewHistory&TASKID="
							+ taskid + "&SUBREQUEST=true");
			messageUtil
					.appendMessageForm(req, messageUtil.constructMSGForm(
							"success", "sdp.task.history.viewall.successmessage"));
			returnTo = "TaskHistory";
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Error Occuered While fetching Task history" + e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(req, e);
		}
		return returnTo;
	}

	/**
	 * Removes the rows where the task is the parent and the rows where it is the child, so no
	 * dependency remains on either side.
	 */
	public void removeTaskDependenciesForTask(Long taskid) throws Exception {
		Criteria delCrit = new Criteria(Column.getColumn("Task_Dependencies",
				"TASKID"), taskid, QueryConstants.EQUAL);
		delCrit = delCrit
				.or(new Criteria(Column.getColumn("Task_Dependencies",
						"CHILD_TASKID"), taskid, QueryConstants.EQUAL));
		ResourcesUtil.getInstance().delete(delCrit);
	}

	/**
	 * Every association table is left-joined on TASKID, so a task linked to no module is still
	 * returned together with its description.
	 */
	public SelectQueryImpl getTaskSelectQuery() throws Exception {
		SelectQueryImpl taskQuery = new SelectQueryImpl(Table
				.getTable("TaskDetails"));
		taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID",
				"Taskid"));
		taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "*"));
		taskQuery.addJoin(new Join("TaskDetails", "WorkOrderToTaskDetails",
				new String[] { "TASKID" }, new String[] { "TASKID" },
				Join.LEFT_JOIN));
		taskQuery.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails",
				"*"));
		taskQuery.addJoin(new Join("TaskDetails", "ProblemToTaskDetails",
				new String[] { "TASKID" }, new String[] { "TASKID" },
				Join.LEFT_JOIN));
		taskQuery.addSelectColumn(Column.getColumn("ProblemToTaskDetails", "*"));
		taskQuery.addJoin(new Join("TaskDetails", "ChangeToTaskDetails",
				new String[] { "TASKID" }, new String[] { "TASKID" },
				Join.LEFT_JOIN));
		taskQuery.addSelectColumn(Column.getColumn("ChangeToTaskDetails", "*"));
		taskQuery.addJoin(new Join("TaskDetails", "TaskToProjects",
				new String[] { "TASKID" }, new String[] { "TASKID" },
				Join.LEFT_JOIN));
		taskQuery.addSelectColumn(Column.getColumn("TaskToProjects", "*"));
		taskQuery.addJoin(new Join("TaskDetails", "TaskDescription",
				new String[] { "TASKID" }, new String[] { "TASKID" },
				Join.LEFT_JOIN));
		taskQuery.addSelectColumn(Column.getColumn("TaskDescription", "*"));
		return taskQuery;
	}

	public DataObject getTaskDetailsDO(Long taskId) throws Exception {
		return getTaskDetailsDO(taskId, true);
	}

	/**
	 * A missing task throws the not-found error. With scope applied, a task the user cannot see
	 * throws UNAUTHORIZED, which viewTask turns into AuthError. false skips the scope filter, as
	 * markTaskAsOverDue does.
	 */
	public DataObject getTaskDetailsDO(Long taskId, Boolean applyScopeCrit)
			throws Exception {
		SelectQueryImpl taskDetailsQuery = getTaskSelectQuery();
		Criteria cr1 = new Criteria(Column.getColumn("TaskDetails", "TASKID"),
				taskId, QueryConstants.EQUAL);
		taskDetailsQuery.setCriteria(cr1);
		DataObject taskDetailsObj = DataAccessUtil.getInstance().get(
				taskDetailsQuery);
		if (taskDetailsObj.isEmpty()) {
			handleTaskIDException(taskId);
		}
		if (!applyScopeCrit) {
			return taskDetailsObj;
		}
		taskDetailsObj = TaskScopeUtils.getInstance()
				.applyTaskDetailsScopeCriteria(taskDetailsObj);
		if (taskDetailsObj.isEmpty()) {
			ServiceDeskException sde = new ServiceDeskException(
					"User does not have sufficient privilege");
			sde.setStatusMessageForm(messageUtil.constructMSGForm("error",
					"sdp.common.header.autherror"));
			sde.setErrorCode(ServiceDeskErrorCode.UNAUTHORIZED);
			throw sde;
		}
		return taskDetailsObj;
	}

	/**
	 * Always throws, and the task id is passed as the message parameter.
	 */
	private void handleTaskIDException(Long taskID) throws Exception {
		logger.log(Level.INFO,"The task details with task id : {0} does not exist in the application.", taskID);
        List paramsList = new LinkedList();
        paramsList.add(taskID.toString());
        ServiceDeskException sde = new ServiceDeskException("taskid not found");
        sde.setStatusMessageForm(messageUtil.constructMSGForm("error","sdp.task.taskid.notfound", paramsList));
        throw sde;
	}
	
	/**
	 * Same shape as getTaskSelectQuery but joins only the project link and the description.
	 */
	public SelectQueryImpl getProjectTaskDetailsSQL() throws Exception {
		SelectQueryImpl taskQuery = new SelectQueryImpl(Table
				.getTable("TaskDetails"));
		taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID",
				"Taskid"));
		taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "*"));
		taskQuery.addJoin(new Join("TaskDetails", "TaskToProjects",
				new String[] { "TASKID" }, new String[] { "TASKID" },
				Join.LEFT_JOIN));
		taskQuery.addSelectColumn(Column.getColumn("TaskToProjects", "*"));
		taskQuery.addJoin(new Join("TaskDetails", "TaskDescription",
				new String[] { "TASKID" }, new String[] { "TASKID" },
				Join.LEFT_JOIN));
		taskQuery.addSelectColumn(Column.getColumn("TaskDescription", "*"));
		return taskQuery;
	}

	/**
	 * Keys are paired with values by walking the key and value iterators of the same map together.
	 * The first element of each value list is kept.
	 */
	public HashMap getStatusPriorityColorMap(String module) throws Exception {
		HashMap map = GanttUtil.getInstance().getIdColorMap(module);
		HashMap returnMap = new HashMap();
		Iterator itrKey = map.keySet().iterator();
		Iterator itrValue = map.values().iterator();
		while (itrKey.hasNext()) {
			returnMap.put(itrKey.next(), ((ArrayList) itrValue.next()).get(0));
		}
		return returnMap;
	}

	public TaskDetailsForm getTaskDetails(Long taskId)
			throws Exception {
		return getTaskDetails(taskId, null, true);
	}
	
	/**
	 * The fetch, and with it applyScopeCriteria, only happens when dob is null. A supplied dob is
	 * read as it is.
	 */
	public void loadTaskDetails(TaskDetailsForm taskForm, Long taskID, boolean applyScopeCriteria, DataObject dob) throws Exception {
		  if (dob == null ) {	
				dob = getTaskDetailsDO(taskID, applyScopeCriteria);
		  }
			SDFormUtil.getInstance().updateDOTOForm(dob, taskForm,
					getTaskDBTOJForm());
			TaskAssocentityUtil.getInstance().getTaskToModuleAsssociation(
					taskForm, dob);
	}
    public TaskDetailsForm getTaskDetails(Long taskID, DataObject dob
			, Boolean applyScopeCrit) throws Exception {
    	TaskDetailsForm form = getTaskDetailsForm();
    	loadTaskDetails(form, taskID, applyScopeCrit, dob);
    	return form;
	}


	/**
	 * A nonzero actual end counts as closed and is the end point; otherwise now is used. Without a
	 * nonzero scheduled end the returned map is empty.
	 */
	public HashMap getTaskDiffDays(Long scheduleEnd, Long actualEnd,
			HttpServletRequest req) throws Exception {
		HashMap returnMap = new HashMap();
		Long currentDate = System.currentTimeMillis();
		String[] scheduleDiff = null;
		Boolean isClosed = false;
		Long end = currentDate;
		if (actualEnd != null && actualEnd != 0) {
			end = actualEnd;
			isClosed = true;
		}
		if (scheduleEnd != null && scheduleEnd != 0) {
			scheduleDiff = CommonUtil.getInstance().constructDayDiffStr(
					scheduleEnd, end, isClosed, req);
			returnMap.put("scheduleDiff", scheduleDiff);
		}
		return returnMap;
	}

	/**
	 * Used with setUpdateColumn, so single columns change without loading the row.
	 */
	public UpdateQuery getTakDetailsUpdateQuery(Long taskID) throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl("TaskDetails");
		updateQuery.setCriteria(new Criteria(Column
				.getColumn("TaskDetails", "TASKID"), taskID,
				QueryConstants.EQUAL));
		return updateQuery;
	}

	/**
	 * Sets the escalated flag and recomputes the overdue flag from the form in one update
	 * statement.
	 */
	public void markTaskAsEscalated(TaskDetailsForm taskForm) throws Exception {
		UpdateQuery updateQuery = getTakDetailsUpdateQuery(taskForm
				.getTaskID());
		updateQuery.setUpdateColumn("ISESCALATED", true);
		updateQuery.setUpdateColumn("ISOVERDUE", isOverDueTask(taskForm));
		ResourcesUtil.getInstance().update(updateQuery);
	}

	/**
	 * Loads without the scope filter, so it works no matter which user is current.
	 */
	public void markTaskAsOverDue(Long taskID) throws Exception {

		DataObject taskDOB = getInstance().getTaskDetailsDO(taskID, false);
		TaskDetailsForm taskForm = getInstance().getTaskDetails(
				taskID, taskDOB, false);
		UpdateQuery updateQuery = getTakDetailsUpdateQuery(taskID);
		updateQuery.setUpdateColumn("ISOVERDUE", isOverDueTask(taskForm));
		ResourcesUtil.getInstance().update(updateQuery);
	}

	/**
	 * Selects tasks whose flag column is false, whose scheduled end is before now, that match the
	 * task-summary criteria and are not request tasks. The Range caps how many ids each call
	 * returns.
	 */
	public DataObject getTaskEscalateOverDueDOB(
			String escalateOverDueColumnName) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("TaskDetails",
				escalateOverDueColumnName), false, QueryConstants.EQUAL);
		Criteria crit1 = crit.and(new Criteria(Column.getColumn("TaskDetails",
				"SCHEDULEDENDTIME"), System.currentTimeMillis(),
				QueryConstants.LESS_THAN));
		Criteria criteria = crit1.and(TaskSummaryUtils.getInstance()
				.getPendingCompletedTasksCriteria(false, true));
		criteria = criteria.and(new Criteria(Column.getColumn("TaskDetails",
				"MODULE"), "request", QueryConstants.NOT_EQUAL));
		SelectQuery sql = new SelectQueryImpl(Table.getTable("TaskDetails"));
		sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
		sql.setCriteria(criteria);
		Range taskDataRange = new Range(0, 100);
		sql.setRange(taskDataRange);
		return DataAccessUtil.getInstance().get(sql);
	}

	public DataObject getRequestTaskEscalateOverDueDOB(
			String escalateOverDueColumnName) throws Exception {
		// columnName could be ISESCALATED OR ISOVERDUE
		Criteria crit = new Criteria(Column.getColumn("TaskDetails",
				escalateOverDueColumnName), false, QueryConstants.EQUAL);
		Criteria crit1 = crit.and(new Criteria(Column.getColumn("TaskDetails",
				"SCHEDULEDENDTIME"), System.currentTimeMillis(),
				QueryConstants.LESS_THAN));
		Criteria criteria = crit1.and(TaskSummaryUtils.getInstance()
				.getPendingCompletedTasksCriteria(false, true));

		SelectQuery sql = new SelectQueryImpl(Table.getTable("TaskDetails"));
		String[] taskCol = { "TASKID" };
		String[] woCol = { "TASKID" };
		// The inner join keeps only tasks linked to a request. The request must also have ISPARENT
		// true.
		Join wo_taskJoin = new Join("TaskDetails", "WorkOrderToTaskDetails",
				taskCol, woCol, Join.INNER_JOIN);
		sql.addJoin(wo_taskJoin);

		String[] wo_taskCol = { "WORKORDERID" };
		String[] WOCol = { "WORKORDERID" };
		Join wotask_WorkorderJoin = new Join("WorkOrderToTaskDetails",
				"WorkOrder", wo_taskCol, WOCol, Join.LEFT_JOIN);
		sql.addJoin(wotask_WorkorderJoin);
		criteria = criteria.and(new Criteria(Column.getColumn("WorkOrder",
				"ISPARENT"), Boolean.valueOf(true), QueryConstants.EQUAL));
		sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
		sql.setCriteria(criteria);
		Range taskDataRange = new Range(0, 100);
		sql.setRange(taskDataRange);
		return DataAccessUtil.getInstance().get(sql);
	}

	/**
	 * A part is shown only when it is positive and field is null or names that part. Days 1, hours
	 * 0, minutes 30 and field null give "1 <day> 30 <mins>". Field "hours" with 0 hours gives "-".
	 */
	public String getEstimatedEffortDisplayString(Long estimatedDays,
			Long estimatedHours, Long estimatedMinutes,
			String field) throws Exception {
		String returnStr = "";

		Long userID = ServiceDeskUtil.getInstance().getUserId();
		Locale userLocale = ResourcesUtil.getInstance().getLocale(userID);
		SDResourceBundle bnd = new SDResourceBundle(userLocale);

		if (estimatedDays != null && estimatedDays > 0
				&& (field == null || "days".equals(field))) {
			returnStr += estimatedDays.toString() + " "
					+ bnd.getString("sdp.contract.printView.day") + " ";
		}
		if (estimatedHours != null && estimatedHours > 0
				&& (field == null || "hours".equals(field))) {
			returnStr += estimatedHours.toString() + " "
					+ bnd.getString("sdp.common.hrs") + " ";
		}
		if (estimatedMinutes != null && estimatedMinutes > 0
				&& (field == null || "minutes".equals(field))) {
			returnStr += estimatedMinutes.toString() + " "
					+ bnd.getString("sdp.common.mins");
		}
		if ("".equals(returnStr)) {
			returnStr = "-";
		}
		return returnStr;
	}

	/**
	 * Reads the status from the task table or the template table and applies the completion rule.
	 * A missing row gives false.
	 */
	public boolean isCompletedTask(Long taskID, boolean fromTemplate)
			throws Exception {
		String tableName = fromTemplate ? "TaskTemplateDetails"
				: "TaskDetails";
		String primaryColumnName = fromTemplate ? "TEMPLATEID" : "TASKID";
		Criteria crit = new Criteria(Column.getColumn(tableName,
				primaryColumnName), taskID, QueryConstants.EQUAL);
		DataObject dob = DataAccessUtil.getInstance().get(tableName, crit);
		if (dob.containsTable(tableName)) {
			Row row = (Row) dob.getFirstRow(tableName);
			return isCompletedTask((Long) row.get("STATUSID"));
		}
		return false;
	}

	/**
	 * Removes from the given list each id that matches the criteria, changing the caller's list,
	 * and returns that same list. The cast to Long selects remove(Object) rather than remove(int).
	 * For [1,2,3] with 2 matching, the result is [1,3].
	 */
	public List getCompletedTasks(List taskIDs) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TASKID"),
				taskIDs.toArray(), QueryConstants.IN);
		crit = crit.and(TaskSummaryUtils.getInstance()
				.getPendingCompletedTasksCriteria(true, false));
		DataObject dob = DataAccessUtil.getInstance().get("TaskDetails", crit);
		if (dob.containsTable("TaskDetails")) {
			Iterator iter = dob.getRows("TaskDetails");
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				taskIDs.remove((Long) row.get("TASKID"));
			}
		}
		return taskIDs;
	}

	public Boolean isCompletedTask(TaskDetailsForm taskForm) throws Exception {
		return isCompletedTask(taskForm.getStatusID());
	}

	/**
	 * When the global TaskCompletionStatus is "closed", only the Closed status counts as
	 * completed. Otherwise any non-pending status counts.
	 */
	public Boolean isCompletedTask(Long taskStatus) throws Exception {
		if (taskStatus == null)
			return false;
		// get the TaskCompletionStatus config from global config

		String closeAsCompleted = GlobalConfigUtil.getInstance()
				.getGlobalConfigValue("TaskCompletionStatus", "Task");
		if (closeAsCompleted != null && "closed".equals(closeAsCompleted)) {
			Long closedStatusID = HdServiceDeskUtil.getInstance().getStatusID(
					"Closed");
			return closedStatusID.equals(taskStatus);
		}
		return !HdServiceDeskUtil.getInstance().getIsPending(taskStatus);
	}

	/**
	 * Same rule with the setting passed in, so callers checking many tasks read the configuration
	 * once.
	 */
	public Boolean isCompletedTask(Long taskStatus, String closeAsCompleted)
			throws Exception {
		if (taskStatus == null)
			return false;
		if (closeAsCompleted != null && "closed".equals(closeAsCompleted)) {
			Long closedStatusID = HdServiceDeskUtil.getInstance().getStatusID(
					"Closed");
			return closedStatusID.equals(taskStatus);
		}
		return !HdServiceDeskUtil.getInstance().getIsPending(taskStatus);
	}

	/**
	 * moduleDetails[0] names the table that links the module's entities to task ids. Only tasks of
	 * that entity that have no parent task are triggered.
	 */
	public String triggerModuleTasks(Long entityID, String module,
			SDRequestWrapper request, boolean applyScope) throws Exception {
		String moduleDetails[] = TaskAssocentityUtil.getInstance()
				.getTaskTableDetailsForModule(module);
		Criteria crit = TaskDependencyUtils.getInstance()
				.getNonDependentTasksCriteria(moduleDetails, entityID);
		ArrayList taskIDs = getTaskIDsFromCriteria(moduleDetails[0], crit);
		return triggerTasks(request, taskIDs, applyScope);
	}

	/**
	 * Checked ids that are not among the tasks without a parent are reported as children that
	 * cannot start. Checked [10,11,12] with [10,12] allowed warns about [11] and triggers 10 and
	 * 12.
	 */
	public String triggerTasks(SDRequestWrapper request) throws Exception {
		String taskids[] = request.getParameterValues("checkbox");
		Criteria crit = TaskDependencyUtils.getInstance()
				.getNonDependentTasksCriteria(taskids);
		ArrayList taskIDs = getTaskIDsFromCriteria("TaskDetails", crit);

		ArrayList childTaskIDs = new ArrayList();
		for (String taskID : taskids) {
			childTaskIDs.add(new Long(taskID));
		}
		childTaskIDs.removeAll(taskIDs);
		if (childTaskIDs.size() > 0) {
			String taskStr[] = { childTaskIDs.toString() };
			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm(
					"warning", "sdp.tasks.startnow.cannotstartchild", taskStr));
		}
		return triggerTasks(request, taskIDs, true);
	}

	public String triggerTasks(SDRequestWrapper request, ArrayList taskIDs,
			boolean applyScope) throws Exception {
		String returnTo = "TaskList";
		try {
			ArrayList failedList = new ArrayList();
			ArrayList successList = new ArrayList();
			Long currentTime = System.currentTimeMillis();
			// All tasks share one timestamp, so tasks started together get the same scheduled
			// start.
			for (Object taskID : taskIDs) {
				if (triggerTask((Long) taskID, currentTime, applyScope)) {
					successList.add(taskID);
				} else {
					failedList.add(taskID);
				}
			}
			// Messages are added only when a request is given.
			if (request != null) {
				if (successList.size() > 0) {
					String taskStr[] = { successList.toString() };
					messageUtil.appendMessageForm(request, messageUtil.constructMSGForm(
							"success", "sdp.tasks.startnow.started", taskStr));
				}
				if (failedList.size() > 0) {
					String taskStr[] = { failedList.toString() };
					messageUtil.appendMessageForm(request, messageUtil.constructMSGForm(
							"warning", "sdp.tasks.startnow.alreadystarted",
							taskStr));
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error Occuered While starting Tasks" + e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
		}
		return returnTo;
	}

	/**
	 * A missing scheduled start is filled with startTime, and a pending marked group or technician
	 * is made the real one. When neither applies the task is left unsaved and false is returned,
	 * which the caller reports as already started.
	 */
	public Boolean triggerTask(Long taskID, Long startTime, boolean applyScope)
			throws Exception {
		DataObject taskDOB = getInstance().getTaskDetailsDO(taskID,
				applyScope);
		TaskDetailsForm taskForm = getInstance().getTaskDetails(taskID,
				taskDOB, applyScope);
		taskForm.setApplyScope(applyScope);
		boolean scheduleUpdated = false;
		if (taskForm.getSchedStartTime() == null) {
			taskForm.setSchedStartTime(startTime);
			scheduleUpdated = true;
		}
		if (!(assignMarkedGroupTech(taskForm) || scheduleUpdated)) {
			return false;
		}
		getInstance().updateTaskFormTODB(taskForm, taskDOB);
		return true;
	}

	/**
	 * Applies only to a task with no owner whose group is empty or equals the marked group. Owner
	 * null, group null, marked group 4 and marked technician 9 gives group 4, owner 9 and true.
	 * The marked fields are cleared so the move happens once.
	 */
	public Boolean assignMarkedGroupTech(TaskDetailsForm taskForm)
			throws Exception {

		if (taskForm.getOwnerID() != null) {
			return false;
		}

		if (taskForm.getOwnerID() == null
				&& taskForm.getGroupID() != null
				&& !taskForm.getGroupID().equals(taskForm.getMarkedGroupID())) {
			return false;
		}

		taskForm.setGroupID(taskForm.getMarkedGroupID());
		taskForm.setOwnerID(taskForm.getMarkedTechnicianID());
		taskForm.setMarkedGroupID(null);
		taskForm.setMarkedTechnicianID(null);

		return true;
	}

	/**
	 * Collects TASKID from each row of the given table; an empty result gives an empty list.
	 */
	public ArrayList getTaskIDsFromCriteria(String tableName, Criteria crit)
			throws Exception {
		ArrayList taskIDs = new ArrayList();
		DataObject dob = DataAccessUtil.getInstance().get(tableName, crit);
		if (dob.containsTable(tableName)) {
			Iterator iter = dob.getRows(tableName);
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				taskIDs.add(row.get("TASKID"));
			}
		}

		return taskIDs;
	}

	public String getTaskEditOwnerListHTML(Long taskID) throws Exception {
		TaskDetailsForm taskForm = getTaskDetails(taskID);
		Map ownerMap = CommonUtil.getInstance().getTaskUserList(
				taskForm.getModule(), taskForm.getScopeid());
		return ProjectConfigUtil.getInstance().getMapAsHtmlOptions(ownerMap);
	}

	/**
	 * For a project, only tasks directly under the project, with no milestone, are returned. Any
	 * other entity value selects tasks by milestone id.
	 */
	public DataObject getTasksUnderEntity(String entity, Long entityId)
			throws Exception {
		ArrayList<Long> taskIds = new ArrayList<Long>();
		SelectQueryImpl taskQuery = getTaskSelectQuery();
		String columnName = entity.equals("project") ? "PROJECTID"
				: "MILESTONEID";
		Criteria cr = new Criteria(Column.getColumn("TaskToProjects",
				columnName), entityId, QueryConstants.EQUAL);
		if (entity.equals("project")) {
			cr = cr
					.and(new Criteria(Column.getColumn("TaskToProjects",
							"MILESTONEID"), null, QueryConstants.EQUAL));
		}
		taskQuery.setCriteria(cr);
		return DataAccessUtil.getInstance().get(taskQuery);
	}

	/**
	 * Names and sizes are joined with a trailing comma and descriptions with "$##". Names
	 * [a.txt,b.pdf] and sizes [10,20] give "a.txt,b.pdf," and "10,20,". The sizes array must be at
	 * least as long as the names array. Nothing is stored when there are no names.
	 */
	private void addTaskAttachments(TaskDetailsForm taskForm, DataObject taskDOB) throws Exception {
		String[] attachArray = taskForm.getAttachmentsNames();
		String[] attachSize = taskForm.getAttachmentsSizes();
		String[] attachDesc = taskForm.getAttachmentsDescription();
		String attachments = "";
		String attSize = "";
		String attDesc = "";
		if (attachArray != null) {
			for (int i = 0; i < attachArray.length; i++) {
				attachments = attachments + attachArray[i] + ",";
				attSize = attSize + attachSize[i] + ",";
				if (attachDesc != null) {
					attDesc = attDesc + attachDesc[i] + "$##";
				}
			}
		}
		if (attachments != null && !attachments.equals("")) {
			AttachmentUtil aUtil = AttachmentUtil.getInstance();
			aUtil.addAttachments(attachments, attSize, "Task",
					ServiceDeskUtil.getInstance().getUserId(),
					(Long) taskDOB.getFirstValue("TaskDetails", "TASKID"),
					System.currentTimeMillis(), attDesc);
		}

	}

	/**
	 * Copies each source task to the work order and maps the old id to the new id, omitting copies
	 * that returned null. The dependency and template links are then rebuilt through that map.
	 */
	public void copyTasks(String[] templTasks, Long woId, Long tmplId)
			throws Exception {
		HashMap oldToNewTaskID = new HashMap();
		if (templTasks != null && templTasks.length > 0) {
			for (int i = 0; i < templTasks.length; i++) {
				Long newTaskId = copyTask(new Long(templTasks[i]), woId);
				if (newTaskId != null) {
					oldToNewTaskID.put(new Long(templTasks[i]), newTaskId);
				}
			}
		}
		replicateTaskDependencies(oldToNewTaskID, "Task_Dependencies", woId,
				tmplId);
		setWOTemplateTasks(oldToNewTaskID, woId, tmplId);
	}

	/**
	 * For each copied source task that has a WO_Template_Tasks row, a row is added that links the
	 * new task to the same template task, this work order and this template.
	 */
	private void setWOTemplateTasks(HashMap oldToNewTaskID, Long woId,
			Long tmplId) throws Exception {

		Set tempList = oldToNewTaskID.keySet();
		DataObject dob = DataAccessUtil.getInstance().get("WO_Template_Tasks",
				new Criteria(Column.getColumn("WO_Template_Tasks", "TASKID"),
						oldToNewTaskID.keySet().toArray(), QueryConstants.IN));
		if (tempList != null && tempList.size() > 0) {
			Iterator tempItr = tempList.iterator();
			DataObject dob1 = ResourcesUtil.getInstance().constructDataObject();

			while (tempItr.hasNext()) {
				Object val = tempItr.next();
				Object tmplTaskId = dob.getValue("WO_Template_Tasks",
						"TEMPLATE_TASKID", new Criteria(
								Column.getColumn("WO_Template_Tasks", "TASKID"), val,
								QueryConstants.EQUAL));
				if (tmplTaskId != null) {
					Row row = new Row("WO_Template_Tasks");
					row.set("WORKORDERID", woId);
					row.set("WO_TEMPLATEID", tmplId);
					row.set("TEMPLATE_TASKID", tmplTaskId);
					row.set("TASKID", oldToNewTaskID.get(val));
					dob1.addRow(row);
				}
			}
			if (!dob1.isEmpty()) {
				ResourcesUtil.getInstance().add(dob1);

			}
		}
	}

	/**
	 * Takes the dependencies whose parent was copied and maps both ends to new ids. A dependency
	 * whose child was not copied is dropped. One whose child is in the list from getCompletedTasks
	 * while its parent is not is skipped, and false is returned. When the template enables
	 * triggering on create, the work order's tasks are started without scope through an empty
	 * request wrapper.
	 */
	private Boolean replicateTaskDependencies(HashMap tempidToTaskid,
			String dependencyTable, Long workorderID, Long tmplId)
			throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(new Table(
				"Task_Dependencies"));
		sql.addSelectColumn(Column.getColumn("Task_Dependencies", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("Task_Dependencies",
				"TASKID"), tempidToTaskid.keySet().toArray(),
				QueryConstants.IN));
		List completedTaskIDs = getInstance().getCompletedTasks(
				new ArrayList(tempidToTaskid.values()));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		Boolean dependencyCreated = true;
		if (dob.containsTable("Task_Dependencies")) {
			DataObject dob1 = ResourcesUtil.getInstance().constructDataObject();
			Iterator itr = dob.getRows("Task_Dependencies");
			Long parentid = null;
			Long childid = null;
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				parentid = (Long) tempidToTaskid.get((Long) row.get("TASKID"));
				childid = (Long) tempidToTaskid.get((Long) row
						.get("CHILD_TASKID"));
				getInstance().isCompletedTask(childid, false);
				if (completedTaskIDs.contains(childid)
						&& !completedTaskIDs.contains(parentid)) {
					dependencyCreated = false;
				} else if (parentid != null && childid != null) {
					Row row1 = new Row(dependencyTable);
					row1.set("TASKID", parentid);
					row1.set("CHILD_TASKID", childid);
					dob1.addRow(row1);
				}
			}
			if (!dob1.isEmpty()) {
				ResourcesUtil.getInstance().add(dob1);
			}
		}
		if (TemplateTaskReqUtils.getInstance().isTriggerTaskEnabled(tmplId,
				"create")) {
			triggerModuleTasks(workorderID, "request", new SDRequestWrapper(
					new HashMap()), false);
		}
		return dependencyCreated;
	}

	/**
	 * Returns the new task id. It returns null when the failure happens before the task is added,
	 * but still returns the id when only the attachment steps fail, since every exception is only
	 * logged. Dates and progress are reset, and the status is Open unless the source is linked to
	 * a template task, whose status is used.
	 */
	public Long copyTask(Long taskId, Long woId) throws Exception {
		Long newTaskId = null;
		try {
			Row woTempTaskRow = DBUtilities.getInstance()
					.getTheFirstRow(
							"WO_Template_Tasks",
							new Criteria(
									Column.getColumn("WO_Template_Tasks", "TASKID"),
									taskId, QueryConstants.EQUAL));
			TaskDetailsForm form = getTaskDetailsForm();
			DataObject dob = getTaskDetailsDO(taskId, true);
			Hashtable dbToJForm = getTaskDBTOJForm();
			// Without TASKID the form's TaskID stays null, so the estimate and end-time logic
			// treat the copy as a new task and the insert creates a new row.
			dbToJForm.remove("TaskDetails:TASKID");
			dbToJForm.remove("uvhFKList");
			dbToJForm.remove("uvhPKColumn");
			SDFormUtil.getInstance().updateDOTOForm(dob, form,
					dbToJForm);
			form.setAssocentity(woId);
			form.setStatusID(HdServiceDeskUtil.getInstance().getStatusID(
					"Open"));
			form.setActualStartTime(null);
			form.setSchedStartTime(null);
			form.setSchedEndTime(null);
			form.setActualEndTime(null);
			form.setPerOfCompletion(0);
			if (woTempTaskRow != null) {
				Long statusID = (Long) DBUtilities.getInstance().getResultObject(
						"TaskTemplateDetails",
						new Criteria(
								Column.getColumn("TaskTemplateDetails", "TEMPLATEID"),
								woTempTaskRow.get("TEMPLATE_TASKID"),
								QueryConstants.EQUAL), "STATUSID");
				form.setStatusID(statusID);
			}
			form = checkPermission_AddTaskToDB(form);
			newTaskId = form.getTaskID();
			Hashtable attDetails = AttachmentUtil.getInstance().getAttachments(
					"Task", taskId);
			logger.log(Level.FINE, "attDetails >> {0}", attDetails);
			Enumeration attachmentKeys = attDetails.keys();
			String attachments = "";
			String attSize = "";
			ArrayList attachList = new ArrayList();
			// The loop runs size() times and reads the next key each time. Each value list holds
			// the name at index 0 and the size at index 1.
			for (int j = 0; j < attDetails.size(); j++) {
				Long attID = (Long) attachmentKeys.nextElement();
				ArrayList list = (ArrayList) attDetails.get(attID);
				attachList.add(list);
				String attachName = (String) list.get(0);
				attachments = attachments + "," + attachName;
				logger.log(Level.INFO, " attachments >> {0} attachName {1}",
						new Object[] { attachments, attachName });
				Long attachSize = (Long) list.get(1);
				attSize = attSize + "," + attachSize.toString();
			}
			Long createdTime = System.currentTimeMillis();
			AttachmentUtil.getInstance().addAttachments(attachments, attSize,
					"Task", ServiceDeskUtil.getInstance().getUserId(),
					newTaskId, createdTime.longValue());
			if (attachList.size() > 0) {
				// A failed file copy is only logged, and the task and its attachment records stay.
				try {
					AttachmentUtil.getInstance().copyAttachments(attachList,
							createdTime, "Task", newTaskId);
				} catch (Exception e) {
					logger.log(Level.FINE, "Exception while copying files" + e);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error Occuered While Adding Task");
			e.printStackTrace();
		}
		return newTaskId;
	}


	/**
	 * Project and milestone tasks take users from that project or milestone. The current owner is
	 * added when not already listed and their name contains the search term, ignoring case. Other
	 * tasks list technicians from the user's sites, including -1 for unrestricted users or the two
	 * roles, at most 25, again filtered by name.
	 */
	public List getPermittedUsers(Long taskId, String searchTerm) throws Exception {

		TaskDetailsForm taskDetails = getTaskDetails(taskId);
		List usersList = new ArrayList();

		if ("project".equals(taskDetails.getModule())) {
			usersList = ProjectUtil.getInstance().getUsersToSelect(searchTerm, null, taskDetails.getProjectid());
			Long owner = taskDetails.getOwnerID();
			if (owner != null) {
				Map user = new HashMap();
				user.put("id", owner);
				user.put("name", HdServiceDeskUtil.getInstance().getUserName(owner));
				user.put("email", HdServiceDeskUtil.getInstance().getUserEMailID(owner));
				if (!usersList.contains(user) && user.get("name").toString().toLowerCase().contains(searchTerm.toLowerCase())) {
					usersList.add(user);
				}
			}
		} 
		else if ("milestone".equals(taskDetails.getModule())) {
			usersList = MileStoneUtil.getInstance().getUsersToSelect(taskDetails.getMilestoneid(), searchTerm);
			Long owner = taskDetails.getOwnerID();
			if (owner != null) {
				Map user = new HashMap();
				user.put("id", owner);
				user.put("name", HdServiceDeskUtil.getInstance().getUserName(owner));
				user.put("email", HdServiceDeskUtil.getInstance().getUserEMailID(owner));
				if (!usersList.contains(user) && user.get("name").toString().toLowerCase().contains(searchTerm.toLowerCase())) {
					usersList.add(user);
				}
			}
		} else { 
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			Map sites = ServiceDeskUtil.getInstance().getUserSites(userId);
			List siteIds = new ArrayList(sites.keySet());
			if (!ServiceDeskUtil.getInstance().doesUserHaveSiteRestriction() || ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite") || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
				siteIds.add(-1L);
			}
			LinkedHashMap<Long, String> technicianMap = ServiceDeskUtil.getInstance().getAllTechnician(searchTerm, siteIds, null, 25L);
			for (Long technicianId : technicianMap.keySet()) {
				Map user = new HashMap();
				user.put("id", technicianId);
				user.put("name", technicianMap.get(technicianId));
				user.put("email", HdServiceDeskUtil.getInstance().getUserEMailID(technicianId));
				if(user.get("name").toString().toLowerCase().contains(searchTerm.toLowerCase())){
					usersList.add(user);
				}
			}
		}
		return usersList;
	}
	
	/**
	 * The placeholder is compared with localized strings for the current user, so a placeholder in
	 * another language matches nothing. A milestone task with a project resolves the project owner
	 * through the project.
	 */
	public List<Long> getUserListforPlaceholders (TaskDetailsForm taskForm, String placeholder) throws Exception{
		List<Long> users = new ArrayList<Long>();
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		if (placeholder.equals(bnd.getString("mentions.taskowner")) && taskForm.getOwnerID() != null) {
			users.add(taskForm.getOwnerID());
		}
		if (placeholder.equals(bnd.getString("mentions.projectowner"))) {
			if("project".equals(taskForm.getModule()) && taskForm.getAssocEntityOwner() != null)
			{
				users.add(taskForm.getAssocEntityOwner());
			}
			if("milestone".equals(taskForm.getModule()) && taskForm.getProjectid() != null){
				users.add(ProjectUtil.getInstance().getProjectOwner(taskForm.getProjectid()));
			}
		}
		if (placeholder.equals(bnd.getString("mentions.milestoneowner")) && ("milestone".equals(taskForm.getModule()) && taskForm.getAssocEntityOwner() != null)) {
			users.add(taskForm.getAssocEntityOwner());
		}
		return users;
	}
	/**
	 * The properties of the request that a task belongs to, shown with the task: the request's
	 * subject, its status and whether it is active (not in the trash); empty when the task is not
	 * the request's.
	 */
	public JSONObject getRequestProps(Long workOrderId, Long taskId) throws Exception {
		JSONObject props = new JSONObject();
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderToTaskDetails"));
		query.addJoin(new Join("WorkOrderToTaskDetails", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
		// The state and status joins are left joins, so a request without a status row still
		// returns its subject.
		query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));
		query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		query.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
		query.addSelectColumn(Column.getColumn("StatusDefinition", "*"));
		query.setCriteria(new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("WorkOrderToTaskDetails", "TASKID"), taskId, QueryConstants.EQUAL)));
		DataObject requestDO = DataAccessUtil.getInstance().get(query);
		if (requestDO.isEmpty() || !requestDO.containsTable("WorkOrder")) {
			return props;
		}
		Row workOrder = requestDO.getFirstRow("WorkOrder");
		props.put("subject", workOrder.get("TITLE"));
		// Only an explicit false marks the request inactive; a null ISPARENT counts as active.
		props.put("is_active_request", !Boolean.FALSE.equals(workOrder.get("ISPARENT")));
		if (requestDO.containsTable("StatusDefinition")) {
			Row status = requestDO.getFirstRow("StatusDefinition");
			props.put("status", new JSONObject().put("id", status.get("STATUSID").toString()).put("name", status.get("STATUSNAME")));
		}
		return props;
	}
}
