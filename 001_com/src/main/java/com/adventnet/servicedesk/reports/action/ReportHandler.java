/*
 * Dispatches a report request: it reads the report and module ids from request parameters, runs an
 * authorisation check, refuses service while an API reports migration covers the target module,
 * and checks widget add or edit permission for widget actions. It then sets page attributes,
 * builds a request handler (a configured class loaded by reflection, or the default
 * ReportRequestHandler) and lets it process the request. The module name the handler returns
 * becomes the forward name, and a null result falls back to a fixed no-response forward.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.migrate.APIReportMigratorUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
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

public class ReportHandler {

    private static Logger logger = Logger.getLogger(ReportHandler.class.getName());
    private static final String REPORT_ID = "report_id";
    private static final String MODULE_ID = "moduleID";
    

    public ActionForward execute(ActionMapping map, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
        ReportUtil reportUtil=ReportUtil.getInstance();
        String reportIdStr = req.getParameter(REPORT_ID);
        // The literal text "null" is treated the same as a missing parameter; any other
        // non-numeric value makes Long.valueOf throw NumberFormatException.
        Long reportId= (reportIdStr != null && !"null".equals(reportIdStr)) ? Long.valueOf(reportIdStr) : null;
        String module = req.getParameter("module");
        logger.log(Level.INFO, "Report :: Module = {0}", module);
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(req);
        
        String moduleIdStr = req.getParameter(MODULE_ID);
        Long moduleId= (moduleIdStr != null && !"null".equals(moduleIdStr)) ? Long.valueOf(moduleIdStr) : null;
        
        // A non-null forward means the check failed, so it is returned at once and nothing below
        // runs.
        ActionForward isAuthorised = reportUtil.checkAuthorisation(map, reportId, moduleId, module);
        if(isAuthorised != null) {
            return isAuthorised;
        }
        // Reports of a module are unavailable while its API reports migration is running
        if (APIReportMigratorUtil.getInstance().getMigrationRunningStatus() && ((reportId != null && APIReportMigratorUtil.getInstance().getAllModuleIdsToBeMigrated().contains(reportUtil.getModuleIdByreportId(reportId))) || (moduleId != null && APIReportMigratorUtil.getInstance().getAllModuleIdsToBeMigrated().contains(moduleId)))) {
            // The logged moduleId is null when the match came only through the report id.
            logger.log(Level.INFO, "Report :: API Reports Migration is taking place for the module: {0}", moduleId);
            // The error, with code 70011, is written straight to the response, so null is returned
            // and no forward is taken.
            reportUtil.showErrorMessage(res, new ReportException(bnd.getString("reports.apiReportsMigration.running"), Long.valueOf(70011L)));
            return null;
        }
        WidgetUtil widgetUtil = WidgetUtil.getInstance();
        // Because && binds tighter than ||, each widget module name is tested only against its own
        // permission.
        if ("makeAsWidget".equals(module) && !widgetUtil.canShowAddButton(reportId) || "updateWidgetSettings".equals(module) && !widgetUtil.canShowEditButton(reportId)) {
        	return reportUtil.throwReportException(map, module);
        }
        if ("addChartAsWidget".equals(module)) {
        	if (reportId == null) {
        		// Without a report id, widget_id must be present; the widget's report is looked up
        		// in the cached ReportWidget rows, and edit permission is required instead of add.
        		Long widgetId = Long.valueOf(req.getParameter("widget_id"));
        		RowMap widgetRow = (RowMap) ReportDataUtil.getInstance().getHashFromCache("ReportWidget").get(widgetId);
        		reportId = widgetRow.getLong("REPORTID");
        		if (!widgetUtil.canShowEditButton(reportId)) {
        			return reportUtil.throwReportException(map, module);
        		}
        	} else if (!widgetUtil.canShowAddButton(reportId)){
        		return reportUtil.throwReportException(map, module);
        	}
        }
        
        req.setAttribute("tabName", bnd.getString("sdp.header.reports"));
        HashMap dynamicValue = null;
        if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            dynamicValue = SyncOperations.getInstance().getDynamicValues();
        }
        // The attribute is set even when it is null, which happens outside a service desk build.
        req.setAttribute("syncInfo", dynamicValue);

        CustomReportHandlerForm crf = (CustomReportHandlerForm) form;
        Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
        
        ReportRequestHandler rrq = null;
        // "NA" selects the default handler; otherwise the configured class needs a no-arg
        // constructor and must be a ReportRequestHandler, or the cast fails.
        if (!"NA".equals(ReportUtil.getInstance().getRequestHandlerClass())) {
        	Class cobj= Class.forName(ReportUtil.getInstance().getRequestHandlerClass());
        	rrq = (ReportRequestHandler)cobj.newInstance();
        }
        else {
        	rrq = new ReportRequestHandler();
        }
        
        module = rrq.handleRequest(module, Locale.getDefault(), userId, req, res, crf, bnd);
        // The previous config is saved whatever the handler returned, before the forward is
        // chosen.
        APIReportConfig.getInstance().setPreviousConfig(req);
        if (module == null) {
            return map.findForward("REPORT_HANDLER_NO_RESPONSE");
        }
        return map.findForward(module);
    }

}
