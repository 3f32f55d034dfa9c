/*
 * Serves the task-template actions in three ways: it writes one template's details as an XML
 * fragment for the client, stores the two task-trigger flags of a request template, and creates
 * tasks in bulk from a comma-separated list of template ids. A lazily created shared instance is
 * used, and getInstance must run before addTasksFromTaskTemplates because that call is the only
 * place the message helper it throws through gets set. selectTaskTemplate loads the template
 * through TemplateTaskUtils and, depending on the "from" parameter, checks owner and technician
 * against the task user list or the group-and-technician scope before printing them. The
 * request-based trigger update parses the parameters and delegates to the Long-based overload,
 * which runs one update query.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.setup.form.TaskTemplateForm;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TemplateTaskUiUtils {
	private static Logger logger = Logger.getLogger(TemplateTaskUiUtils.class.getName());
	private static TemplateTaskUiUtils templateTaskUiUtils = null;
	/**
	 * Set only on the first getInstance call; addTasksFromTaskTemplates uses it to build the
	 * authorization error.
	 */
	private static MessageUtil messageUtil = null;

	/**
	 * Synchronized so that concurrent first calls create a single instance and set messageUtil
	 * once.
	 */
	public static synchronized TemplateTaskUiUtils getInstance() {
		if (TemplateTaskUiUtils.templateTaskUiUtils == null) {
			TemplateTaskUiUtils.templateTaskUiUtils = new TemplateTaskUiUtils();
			messageUtil = MessageUtil.getInstance();
		}
		return TemplateTaskUiUtils.templateTaskUiUtils;
	}

	/**
	 * Writes a result document holding STATUS and MESSAGE; a failed lookup adds ERROR, otherwise
	 * FROM and the template fields follow. Owner and technician tags appear only when they pass
	 * the scope check for the source module, so the client must treat them as optional.
	 */
	public void selectTaskTemplate(final SDRequestWrapper request, final HttpServletResponse response) throws Exception {
		String message = null;
		String status = null;
		String error = null;
		HashMap hM = new HashMap();
		TaskTemplateForm form1 = null;
		Long siteId = null;
		String from = request.getParameter("from");
		String templateId = request.getParameter("templateId");
		XSSEncoder xssEncoder = XSSEncoder.getInstance();
		// The literal string "null" is treated as absent, so siteId stays null and the scope
		// lookups receive a null site.
		if (request.getParameter("siteId") != null && !"null".equals(request.getParameter("siteId"))) {
			siteId = new Long(request.getParameter("siteId"));
		}
		// Headers are set before getWriter so the writer uses UTF-8, and the opening tag is
		// printed before the lookup so both outcomes share one envelope.
		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");
		final PrintWriter pout = response.getWriter();
		pout.print("<result>");
		try {
			// A missing or non-numeric templateId throws here and is reported as status 400
			// instead of reaching the caller.
			form1 = TemplateTaskUtils.getInstance().getTaskTemplateDetails(new Long(templateId));
			status = "200";
			message = "success";
		}
		catch (Exception e) {
			status = "400";
			message = "Error while fetching Task Template details" + e;
			error = "Error while fetching Task Template details" + e;
			TemplateTaskUiUtils.logger.log(Level.SEVERE, " Exception while trying to get the Task Template details : ", e);
		}
		pout.print("<STATUS>" + status + "</STATUS>");
		pout.print("<MESSAGE>" + xssEncoder.encodeXML(message) + "</MESSAGE>");
		if (error != null) {
			pout.print("<ERROR>" + xssEncoder.encodeXML(error) + "</ERROR>");
		}
		else {
			pout.print("<FROM>" + xssEncoder.encodeXML(from) + "</FROM>");
			// For projects and milestones each id is printed only if it is a key in the task user
			// list for that module and site; the list is fetched once per id.
			if ("project".equals(from) || "milestone".equals(from)) {
				if (form1.getOwnerid() != null && CommonUtil.getInstance().getTaskUserList(from, siteId).containsKey(form1.getOwnerid())) {
					pout.print("<OWNERID>" + form1.getOwnerid() + "</OWNERID>");
				}
				if (form1.getMarkedTechnicianID() != null && CommonUtil.getInstance().getTaskUserList(from, siteId).containsKey(form1.getMarkedTechnicianID())) {
					pout.print("<MARKEDTECHNICIAN>" + form1.getMarkedTechnicianID() + "</MARKEDTECHNICIAN>");
				}
			}
			else if (from.equals("request") || from.equals("problem") || from.equals("change")) {
				// For request, problem and change the map from getGroupTechForTask supplies
				// GROUPID and OWNERID, and a null entry leaves its tag out; the same call is
				// repeated below for the marked group and technician, reusing hM.
				hM = TaskScopeUtils.getInstance().getGroupTechForTask(from, siteId, form1.getGroupid(), form1.getOwnerid());
				if (hM.get("GROUPID") != null) {
					pout.print("<GROUPID>" + hM.get("GROUPID") + "</GROUPID>");
				}
				if (hM.get("OWNERID") != null) {
					pout.print("<OWNERID>" + hM.get("OWNERID") + "</OWNERID>");
				}
				hM = TaskScopeUtils.getInstance().getGroupTechForTask(from, siteId, form1.getMarkedGroupID(), form1.getMarkedTechnicianID());
				if (hM.get("GROUPID") != null) {
					pout.print("<MARKEDGROUPID>" + hM.get("GROUPID") + "</MARKEDGROUPID>");
				}
				if (hM.get("OWNERID") != null) {
					pout.print("<MARKEDTECHNICIAN>" + hM.get("OWNERID") + "</MARKEDTECHNICIAN>");
				}
			}
			else {
				// Any other source prints the stored ids without a scope check.
				if (form1.getOwnerid() != null) {
					pout.print("<OWNERID>" + form1.getOwnerid() + "</OWNERID>");
				}
				if (form1.getMarkedTechnicianID() != null) {
					pout.print("<MARKEDTECHNICIAN>" + form1.getMarkedTechnicianID() + "</MARKEDTECHNICIAN>");
				}
			}
			// Only the free-text fields are XML-encoded; ids, flags and numbers are concatenated
			// as they are, so a null value prints as the word null.
			pout.print("<ISGROUPTECHMARKED>" + form1.getIsGroupTechMarked() + "</ISGROUPTECHMARKED>");
			pout.print("<DESCRIPTION>" + xssEncoder.encodeXML(form1.getDescription()) + "</DESCRIPTION>");
			pout.print("<COMMENTS>" + xssEncoder.encodeXML(form1.getComments()) + "</COMMENTS>");
			pout.print("<TITLE>" + xssEncoder.encodeXML(form1.getTitle()) + "</TITLE>");
			pout.print("<STATUSID>" + form1.getStatusid() + "</STATUSID>");
			pout.print("<PRIORITYID>" + form1.getPriorityid() + "</PRIORITYID>");
			pout.print("<TASKTYPE>" + form1.getTasktypeid() + "</TASKTYPE>");
			pout.print("<ADDTIONALCOST>" + form1.getAddtional_cost() + "</ADDTIONALCOST>");
			pout.print("<ISSITEVISIT>" + form1.getSiteVisit() + "</ISSITEVISIT>");
			pout.print("<ESTIMATIODDAYS>" + form1.getEstimatedEffortDays() + "</ESTIMATIODDAYS>");
			pout.print("<ESTIMATIODHOURS>" + form1.getEstimatedEffortHours() + "</ESTIMATIODHOURS>");
			pout.print("<ESTIMATIODMINUTES>" + form1.getEstimatedEffortMinutes() + "</ESTIMATIODMINUTES>");
		}
		pout.print("</result>");
		pout.close();
	}

	
	/**
	 * Boolean.parseBoolean gives false for anything but "true" in any case, including a missing
	 * flag. Failures are logged with the template id and rethrown to the action.
	 */
	public void updateRequestTemplateTriggerTasks(SDRequestWrapper request) throws Exception {
		try {
			
			Long reqTempID = new Long(request.getParameter("reqTempID"));
			boolean triggerWhenCreate = Boolean.parseBoolean(request.getParameter("triggerWhenCreate"));
			boolean triggerWhenApprove = Boolean.parseBoolean(request.getParameter("triggerWhenApprove"));
	
			updateRequestTemplateTriggerTasks(reqTempID, triggerWhenCreate, triggerWhenApprove);
			
		} catch (Exception e) {
			logger.log(Level.WARNING, "Error while updating trigger tasks of Request template - " + request.getParameter("reqTempID"));
			e.printStackTrace();
			throw e;
		}
	}
	
	
	/**
	 * Updates the RequestTemplate_List row whose TEMPLATEID equals the given id; both trigger
	 * columns are written on every call, so callers must pass both wanted values.
	 */
	public void updateRequestTemplateTriggerTasks(Long reqTemplateID, boolean triggerWhenCreate, boolean triggerWhenApprove) throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl("RequestTemplate_List");		
		updateQuery.setUpdateColumn("TRIGGERTASKONCREATE", triggerWhenCreate);
		updateQuery.setUpdateColumn("TRIGGERTASKONAPPROVE", triggerWhenApprove);		
		updateQuery.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), reqTemplateID, QueryConstants.EQUAL));		
		
		ResourcesUtil.getInstance().update(updateQuery);
	}
	
	
	
	/**
	 * Checks that the caller may add tasks to the associated entity, hands the template ids to
	 * createTaskFromTemplateDO and records exactly one outcome message on the request.
	 */
	public void addTasksFromTaskTemplates(final HttpServletRequest request) throws Exception {
        final Boolean ispermitted = new Boolean(true);
        final String idList = request.getParameter("idList");
        // For example "4,7" gives two template ids, passed on as strings.
        final Object[] templateids = idList.split(",");
        final String assocentity = request.getParameter("associatedEntityId");
        final String module = request.getParameter("entity");
        final String projectid = request.getParameter("projectid");
        if (templateids == null || templateids.length < 1) {
            TemplateTaskUiUtils.logger.log(Level.WARNING, "Task Id list is null. No tasks Add, hence Returning.");
            return;
        }
        // associatedEntityId must be numeric; the permission check pairs it with the entity
        // module.
        final Long tempEntityid = new Long(assocentity);
        final Boolean ispermittedtoaddtask = TaskScopeUtils.getInstance().isAllowedToAddTask(module, tempEntityid);
        if (!ispermittedtoaddtask) {
            throw TemplateTaskUiUtils.messageUtil.constructSDException("sdp.common.operation.autherror");
        }
        final Map failedMap = TemplateTaskReqUtils.getInstance().createTaskFromTemplateDO(templateids, assocentity, module, projectid, null);
        // Precedence: a generalFailure list yields the failure message with the list appended,
        // otherwise a failedToComplete list goes to the closing-rules message, otherwise the
        // success message.
        if (failedMap.get("generalFailure") != null) {
            HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.tasktemplate.addbulktasks.failure") + "--" + ((List)failedMap.get("generalFailure")).toString(), true);
        }
        else if (failedMap.get("failedToComplete") != null) {
            TemplateTaskReqUtils.getInstance().appendClosingRulesStatusMessage((List)failedMap.get("failedToComplete"), new SDRequestWrapper(request));
        }
        else {
            HdServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.tasktemplate.addbulktasks.success"));
        }
    }

}
