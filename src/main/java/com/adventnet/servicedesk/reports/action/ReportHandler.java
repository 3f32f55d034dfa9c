/*
 * Handles report requests after checking that the user may access the report or module. Report and
 * module ids are parsed from the request, then authorisation and widget add or edit permissions
 * are checked, and any failure returns the error forward from ReportUtil. On success it sets page
 * attributes for the reports tab and the sync values. It then passes the request to a
 * ReportRequestHandler, which is either a configured class loaded by name or the default class.
 * The string that handler returns names the Struts forward, and null ends the action without a
 * forward.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.utils.WidgetUtil;
import com.calvodex.servicedesk.utils.RowMap;
import com.calvodex.zrmeinteg.sync.SyncOperations;

import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * <p>
 * Acts as the controller to the ReportRequestHandler class.
 *
 */
public class ReportHandler extends CommonAction {

    private static Logger logger = Logger.getLogger(ReportHandler.class.getName());

    private static final String REPORT_ID = "report_id";

    private static final String MODULE_ID = "moduleID";

    @Override
    public ActionForward execute(ActionMapping map, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {

        //To check whether user is allowed to view the report details.
        ReportUtil reportUtil = ReportUtil.getInstance();
        String reportIdStr = req.getParameter(REPORT_ID);
        // A missing parameter or the literal text "null" yields a null id; any other non-numeric
        // text makes Long.valueOf throw, and that exception leaves execute uncaught.
        Long reportId = reportIdStr != null && !"null".equals(reportIdStr) ? Long.valueOf(reportIdStr) : null;
        String module = req.getParameter("module");
        logger.log(Level.INFO, "Module = " + module);
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(req);

        //To check whether user is allowed to view the report details.
        String moduleIdStr = req.getParameter(MODULE_ID);
        Long moduleId = moduleIdStr != null && !"null".equals(moduleIdStr) ? Long.valueOf(moduleIdStr) : null;
        // A non-null forward means the check failed, so the request stops here with that forward.
        ActionForward isAuthorised = reportUtil.checkAuthorisation(map, reportId, moduleId, module);
        if (isAuthorised != null) {
            return isAuthorised;
        }
        WidgetUtil widgetUtil = WidgetUtil.getInstance();

        // Adding a widget needs add permission and updating widget settings needs edit permission
        // on the report; a null report id is passed to these checks as is.
        if (("makeAsWidget".equals(module) && !widgetUtil.canShowAddButton(reportId)) || ("updateWidgetSettings".equals(module) && !widgetUtil.canShowEditButton(reportId))) {
            return reportUtil.throwReportException(map, module);
        } else if ("addChartAsWidget".equals(module)) {
            // Without a report id the chart is an existing widget, so the report is looked up
            // through the widget id and edit permission is required instead of add permission.
            if (reportId == null) {
                Long widgetId;
                try {
                    // A missing widget_id also lands in the catch, since Long.valueOf on null
                    // throws NumberFormatException.
                    widgetId = Long.valueOf(req.getParameter("widget_id"));
                } catch (NumberFormatException e) {
                    return reportUtil.throwReportException(map, module);  //No I18N
                }
                RowMap widgetRow = (RowMap) ReportUtil.getHashFromCache("ReportWidget").get(widgetId);
                if (widgetRow == null) {
                    return reportUtil.throwReportException(map, module);  //No I18N
                }
                reportId = widgetRow.getLong("REPORTID");
                if (!widgetUtil.canShowEditButton(reportId)) {
                    return reportUtil.throwReportException(map, module);  //No I18N
                }
            } else if (!widgetUtil.canShowAddButton(reportId)) {
                return reportUtil.throwReportException(map, module);  //No I18N
            }
        }
        req.setAttribute("tabName", bnd.getString("sdp.header.reports"));

        //adding the server dynamic values
        HashMap dynamicValue = null;
        if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            dynamicValue = SyncOperations.getInstance().getDynamicValues();
        }
        // Set even outside a service desk build, where the value is null.
        req.setAttribute("syncInfo", dynamicValue);
        CustomReportHandlerForm crf = (CustomReportHandlerForm) form;
        Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
        ReportRequestHandler rrq = null;
        // The value "NA" selects the default handler; any other value is a class name that must
        // have a no-argument constructor and extend ReportRequestHandler, or the cast fails.
        if (!"NA".equals(ReportUtil.getInstance().getRequestHandlerClass())) {  //No I18N
            Class cobj = Class.forName(ReportUtil.getInstance().getRequestHandlerClass());
            rrq = (ReportRequestHandler) cobj.newInstance();
        } else {
            rrq = new ReportRequestHandler();
        }
        module = rrq.handleRequest(module, Locale.getDefault(), userId, req, res, crf, bnd);
        if (module == null) {
            return null;
        } else {
            return map.findForward(module);
        }

    }
}
