/*
 * Handles a report-scheduling web request. It parses the report and module IDs, returns early with
 * any forward the authorisation check gives, and checks an optional task ID against the logged-in
 * user. It then builds a scheduler, either a configured class loaded by name or the default one.
 * It hands that scheduler the mode, a default forward name, the user, the task and the form, and
 * the name the scheduler returns picks the page.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.servicedesk.reports.form.ReportSchedulerForm;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportScheduler {

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		String temp = request.getParameter("report_id");
		// The literal "null" counts as a missing parameter, so report_id=null gives a null ID
		// instead of a NumberFormatException.
		Long reportId = temp != null && !"null".equals(temp) ? Long
				.valueOf(temp) : null;
		String module = request.getParameter("module");
		temp = request.getParameter("moduleID");
		Long moduleId = temp != null && !"null".equals(temp) ? Long
				.valueOf(temp) : null;
		ActionForward ac = ReportUtil.getInstance().checkAuthorisation(
				mapping, reportId, moduleId, module);
		if (ac != null) {
			return ac;
		}
		
		request.setAttribute("tabName", ResourcesUtil.getInstance()
				.getResourceBundle(request).getString("sdp.header.reports"));
		String forward = "schedule_home";
		String mode = request.getParameter("mode");
		Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		Long taskId = null;
		String forGettingStarted = request.getParameter("GettingStarted");
		String taskIdStr = request.getParameter("task_id");
		if (taskIdStr != null) {
			 // A non-numeric task_id throws NumberFormatException out of execute.
			 taskId = new Long(taskIdStr);
			if(!ReportUtil.getInstance().isTaskAllowed(taskId, userId)) {
				return ReportUtil.getInstance().throwReportException(mapping, mode);
			}
		}
		ReportSchedulerForm reportSchedulerForm = (ReportSchedulerForm) form;
		ReportRequestScheduler requestScheduler = null;
		
		// A custom scheduler class may be configured; "NA" means use the default one
		if (!"NA".equals(ReportUtil.getInstance().getRequestSchedulerClass())) {			
		// The configured class needs an accessible no-argument constructor and must be a
		// ReportRequestScheduler, or this line or the cast below throws.
		Class clazz = Class.forName(ReportUtil.getInstance().getRequestSchedulerClass());
		requestScheduler = (ReportRequestScheduler)clazz.newInstance();
		}
		else {
			 requestScheduler = new ReportRequestScheduler();
			}
		

		// "schedule_home" goes in as the default name, which the scheduler may return or replace.
		forward = requestScheduler.handleSchedule(mode, forward, userId,
				taskId, request, response, reportSchedulerForm);
		
		if (forward == null) {
			return mapping.findForward("SCHEDULE_REPORT_NO_RESPONSE");
		}
		// This is checked only after a non-null result, so GettingStarted overrides the
		// scheduler's forward but not the no-response case.
		if (forGettingStarted != null && forGettingStarted.equals("true")) {
			forward = "schedule_report_home";
			request.setAttribute("folder_names", ReportDataUtil.getInstance()
					.getFolderNames(userId, true));
		}
		return mapping.findForward(forward);

	}

}
