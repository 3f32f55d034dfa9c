/*
 * Authorises a report scheduling request the same way as report viewing, then, when an instance_id
 * is given, checks that the logged-in user may use that instance. The work is passed to a
 * ReportRequestScheduler, either a configured class loaded by name or the default, which receives
 * "schedule_home" as the default forward and returns the forward to use. A GettingStarted flag of
 * "true" replaces that forward and adds the user's folder names for the page.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.servicedesk.reports.form.ReportSchedulerForm;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ReportScheduler extends Action {

    public ActionForward execute(ActionMapping map, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
        //To check whether user is allowed to view the report details.
        String reportIdStr = req.getParameter("report_id");
        Long report_Id = (reportIdStr != null && !"null".equals(reportIdStr)) ? Long.valueOf(reportIdStr) : null;
        String module = req.getParameter("module");
        //To check whether user is allowed to view the report details.
        String moduleIdStr = req.getParameter("moduleID");
        Long module_Id = (moduleIdStr != null && !"null".equals(moduleIdStr)) ? Long.valueOf(moduleIdStr) : null;
        ActionForward isAuthorised = ReportUtil.getInstance().checkAuthorisation(map, report_Id, module_Id, module);
        if (isAuthorised != null) {
            return isAuthorised;
        }
        req.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.header.reports"));
        String forward = "schedule_home";  //No I18N
        String mode = req.getParameter("mode");
        Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
        Long instanceId = null;
        String forGettingStarted = req.getParameter("GettingStarted");  //No I18N
        String instanceIdStr = req.getParameter("instance_id");
        if (instanceIdStr != null) {
            // Non-numeric instance text makes the Long constructor throw a NumberFormatException,
            // which is not caught here.
            instanceId = new Long(instanceIdStr);
            if (!ReportUtil.getInstance().isInstanceAllowed(instanceId, userId)) {
                return ReportUtil.getInstance().throwReportException(map, mode);
            }
        }
        ReportSchedulerForm rhf = (ReportSchedulerForm) form;
        // As with report handlers, "NA" means the default scheduler; otherwise the named class
        // needs a no-argument constructor and must extend ReportRequestScheduler.
        ReportRequestScheduler rrs = null;
        if (!"NA".equals(ReportUtil.getInstance().getRequestSchedulerClass())) {  //No I18N
            Class cobj = Class.forName(ReportUtil.getInstance().getRequestSchedulerClass());
            rrs = (ReportRequestScheduler) cobj.newInstance();
        } else {
            rrs = new ReportRequestScheduler();
        }
        forward = rrs.handleSchedule(mode, forward, userId, instanceId, req, res, rhf);
        // A null forward from the scheduler returns no forward to Struts, so the getting-started
        // override below is skipped.
        if (forward == null) {
            return null;
        }
        // The override applies after scheduling has run, whatever forward the scheduler chose.
        if (forGettingStarted != null && forGettingStarted.equals("true")) {  //No I18N
            forward = "schedule_report_home";  //No I18N
            req.setAttribute("folder_names", CustomReportUtil.getInstance().getFolderNames(userId, true));  //No I18N
        }
        return map.findForward(forward);
    }
}
