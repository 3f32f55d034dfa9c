/*
 * Serves one report widget on a dashboard. It finds the report's module and stops early when that
 * module is an inactive asset entity. Otherwise it checks that the caller may see the widget, then
 * builds chart or matrix output: the API report generators handle API-supported modules and the
 * CoreReportDesigner handles the rest. Widget size and an optional site preference go into the
 * report properties; the site preference is kept per user and cleared in a finally block. Chart
 * widgets asked for with isWidget=true get their JSON written straight to the response, and every
 * other case forwards to "showWidget".
 */
package com.calvodex.servicedesk.reports.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.apifw.generate.APIMatrixReportGenerator;
import com.calvodex.servicedesk.reports.apifw.generate.APITabularReportGenerator;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.form.ReportWidgetForm;
import com.calvodex.servicedesk.reports.utils.WidgetUtil;
import com.calvodex.servicedesk.security.UnauthorizedAccessException;
import com.calvodex.servicedesk.utils.RowMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class GenerateReportWidgetAction {

	private static Logger logger = Logger.getLogger(GenerateReportWidgetAction.class.getName());

	/**
	 * The method is synchronized on the action instance, so requests sharing this instance run one
	 * at a time. The try-with-resources closes the LoadbalancerSynchronized on every return and
	 * every exception.
	 */
	public synchronized ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try (var sync = new LoadbalancerSynchronized()) {
			response.setCharacterEncoding("UTF-8");
			ReportWidgetForm chartForm = (ReportWidgetForm) form;
			String report_id = chartForm.getReportId();
			String forwardTo = "showWidget";
			long userId = ServiceDeskUtil.getInstance().getUserId();
			ReportUtil rutil = ReportUtil.getInstance();
			// MODULE_ID comes from the cached reports map, keyed by the numeric report_id
			// parameter. A non-numeric value throws NumberFormatException here, before anything
			// else runs.
			long module_id = ((RowMap) ReportDataUtil.getInstance().getReports().get(Long.parseLong(request.getParameter("report_id")))).getLong("MODULE_ID");
			// All three checks must pass for this branch. It returns before access validation and
			// report generation, so an inactive asset module never reaches the designer or the
			// generators.
			if (APIReportUtil.getInstance().isAPISupported(module_id) && APIReportUtil.getInstance().is_asset_entity(module_id) && APIReportUtil.getInstance().is_asset_inactive(module_id)) {
				if (request.getParameter("report_id") != null) {
					logger.log(Level.SEVERE, "The widget should be not visible in dashboard due module in active state....");
					Long reportId = Long.valueOf(request.getParameter("report_id"));
					HashMap hash = APIReportData.getInstance().getReportInformation(reportId);
					String reportTypeId = hash.get("REPORTTYPE_ID").toString();
					// Type ids "3" and "4" are treated as matrix reports. Matrix reports get
					// attributes that make the page render an empty, inactive matrix; every other
					// type gets a JSON body {"failure":"INACTIVE_MODULE"}.
					if (("3").equals(reportTypeId) || ("4").equals(reportTypeId)) {
						request.setAttribute("reportType", "Matrix");
						request.setAttribute("IS_INACTIVE_MODULE", true);
						request.setAttribute("isEmptyReport", true);
						if (request.getParameter("id") != null) {
							request.setAttribute("windowId", request.getParameter("id"));
						}
						return mapping.findForward(forwardTo);
					} else {
						JSONObject chartData = new JSONObject();
						chartData.put("failure", "INACTIVE_MODULE");
						response.setContentType("application/json");
						response.setHeader("Content-Disposition", "attachment; filename=chartdata.json");
						response.getWriter().write(chartData.toString());
						// The response body has already been written, so a null forward is
						// returned instead of a page.
						return mapping.findForward(null);
					}
				}
				return mapping.findForward(forwardTo);
			}
			MDHThreadLocal.setReportScheduledOrDashboard(Boolean.TRUE);
			CoreReportDesigner crd = null;
			// Under an MSP license the designer is resolved with the request; otherwise it is
			// looked up by user id alone.
			if (ServiceDeskUtil.getInstance().isMSPLicense()) {
				crd = ReportUtil.getInstance().getDesignerObject(userId, request);
			} else {
			    crd = DesignerObject.getDesignerObject(userId);
			}
			// Both widget_id and report_id must parse as numbers. Access is validated before any
			// widget configuration or report data is read. An unauthorized caller is redirected,
			// and null is returned so no forward follows the redirect.
			Long widgetId = new Long(request.getParameter("widget_id"));
			Long widgetReportId = new Long(request.getParameter("report_id"));
			try {
				ManagerialDashBoardUtil.getInstance().validateReportWidgetAccess(widgetId, widgetReportId);
			} catch (UnauthorizedAccessException ex) {
				response.sendRedirect("/jsp/AuthError.jsp");
				return null;
			}
			DataObject widgetDO = WidgetUtil.getInstance().getWidgetConfigurationFromCache();
			// The widget's TYPE from the cached configuration chooses between the chart and matrix
			// branches. When no row matches, reportType stays null, neither branch generates
			// anything, and the page is forwarded with only folder and type attributes.
			Criteria widgetCriteria = new Criteria(Column.getColumn("Widgets", "WIDGETID"), widgetId, 0);
			Row widgetRow = widgetDO.getRow("Widgets", widgetCriteria);
			String reportType = null;
			if (widgetRow != null) {
				reportType = (String) widgetRow.get("TYPE");
			}
			// The current report id is stored under the key "<userId>_reportId", e.g. "7_reportId"
			// for user 7.
			rutil.setUserReportProperties(userId + "_reportId", new Long(request.getParameter("report_id")));
			Properties prop = rutil.getProperties(request);
			rutil.showUserReportProperties();
			// Width and height are taken from the request only when both are present. If just
			// widget_width=500 is sent, the defaults 350 and 225 are used for both.
			if (request.getParameter("widget_width") != null && request.getParameter("widget_height") != null) {
				prop.setProperty("WIDGET_WIDTH", request.getParameter("widget_width"));
				prop.setProperty("WIDGET_HEIGHT", request.getParameter("widget_height"));
			} else {
				prop.setProperty("WIDGET_WIDTH", "350");
				prop.setProperty("WIDGET_HEIGHT", "225");
			}
			request.setAttribute("reportTypeId", rutil.getReportTypeId(crd.getReportType(), crd.getMatrixReportType()));
			String folderid = rutil.getFolderID(report_id);
			String[] folderids = { folderid };
			// This per-user site preference is cleared again once generation finishes, also when
			// an exception is thrown in between.
			boolean shouldCheckFusionChart = false;
			// The finally block around this section clears the site preference set below, whether
			// generation succeeds or throws.
			try {
			if (request.getParameter("USER_SITE_PREFERENCE_FOR_WIDGET") != null && request.getParameter("widget_id") != null) {
				// The site preference is applied only when widget_id is also present. It is stored
				// under "WIDGET_<userId>_SITEID".
				Long userSiteId = Long.valueOf(request.getParameter("USER_SITE_PREFERENCE_FOR_WIDGET"));
				ReportUtil.getInstance().setUserReportProperties("WIDGET_" + userId + "_SITEID", userSiteId);
			}
			request.setAttribute("folderDetails", ReportDataUtil.getInstance().getFolderNames(folderids));

			if (request.getParameter("report_id") != null) {
				Long reportId = Long.valueOf(request.getParameter("report_id"));
				HashMap hash = APIReportData.getInstance().getReportInformation(reportId);
				String reportTypeId = hash.get("REPORTTYPE_ID").toString();
				if (("3").equals(reportTypeId) || ("4").equals(reportTypeId)) {
					request.setAttribute("reportType", "Matrix");
				} else {
					if (("1").equals(reportTypeId)) {
						request.setAttribute("reportType", "Chart");
					}
				}
				// The designer loads report data itself only for modules that are not
				// API-supported; API modules are read by the generators in the branches below.
				if (!APIReportUtil.getInstance().isAPISupported((Long) hash.get("MODULE_ID"))) {
					crd.fetchAllData(new Long(request.getParameter("report_id")), Locale.getDefault());
				}

				if (reportType != null && reportType.equalsIgnoreCase("Chart")) {
					// Only chart widgets enable the direct JSON response handled after the finally
					// block.
					shouldCheckFusionChart = true;
					if (APIReportUtil.getInstance().isAPISupported((Long) hash.get("MODULE_ID"))) {
						APITabularReportGenerator.getInstance().getChartForWidget(reportId, request, prop, userId);
					} else {
						crd.generateChartForWidget(request, prop);
					}
				} else if (reportType != null && reportType.equalsIgnoreCase("Matrix")) {
					if (APIReportUtil.getInstance().isAPISupported((Long) hash.get("MODULE_ID"))) {
						APIReportConfig rc = APIReportConfig.getInstance().getAPIReportConfig(reportId);
						APIMatrixReportGenerator.getInstance().generateReport(rc, request, prop, userId, true);
					} else {
						crd.generateMatrixReport(request, prop, true);
					}
					if (request.getParameter("id") != null) {
						request.setAttribute("windowId", request.getParameter("id"));
					}
				}
			}
			} finally {
			// Clearing the key here keeps a later request from the same user from inheriting this
			// widget's site.
			ReportUtil.getInstance().setUserReportProperties("WIDGET_" + userId + "_SITEID", null);
			}
			
			// This path relies on the chart generator having stored a JSONObject under the
			// "widgetData" request attribute. If that attribute is missing, an exception is thrown
			// instead of forwarding.
			if(shouldCheckFusionChart && "true".equals(request.getParameter("isWidget"))) {
				if (request.getAttribute("widgetData") != null) {
					JSONObject chartData = (JSONObject) request.getAttribute("widgetData");
					
					// A saved graph type overrides the generated one. For example, widget 12 with
					// report 34 reads the preference "Dashboard_Graph_12_34".
					String graphTypePrefKey = "Dashboard_Graph_"+widgetId+"_"+request.getParameter("report_id");
					String cachedGraphType = ServiceDeskUtil.getInstance().getUserPreference(request, graphTypePrefKey);
					if(cachedGraphType != null) {
						chartData.put("graphType", cachedGraphType);
					}
					request.removeAttribute("widgetData");
					response.setContentType("application/json");
					response.setHeader("Content-Disposition", "attachment; filename=chartdata.json");
					response.getWriter().write(chartData.toString());
					return mapping.findForward(null);
				} else {
					throw new Exception("FusionChart data creation unhandled for reportid : "+report_id+", reportType: "+reportType);
				}
			}
			return mapping.findForward(forwardTo);
		}
	}

}
