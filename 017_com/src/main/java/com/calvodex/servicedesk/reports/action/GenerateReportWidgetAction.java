/*
 * Serves one dashboard widget for a saved report. It clears and resets the user's report
 * properties, takes the widget's TYPE from the cached widget configuration, loads the report into
 * a designer object and has it generate either a chart or a matrix into the request, then forwards
 * to the widget view. For a chart requested with isFusionChart=true, it instead writes the chart
 * data as JSON to the response, applying the user's saved graph type for that widget and report.
 */
package com.calvodex.servicedesk.reports.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.reports.form.ReportWidgetForm;
import com.calvodex.servicedesk.reports.utils.WidgetUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class GenerateReportWidgetAction extends Action {

	   private static Logger logger = Logger.getLogger(GenerateReportWidgetAction.class.getName());
	
	/**
	 * Synchronized on the action object, so calls to it run one at a time while they share the
	 * per-user report properties held by ReportUtil.
	 */
	@Override
	public synchronized ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		response.setCharacterEncoding("UTF-8");
		ReportWidgetForm chartForm = (ReportWidgetForm) form;
		String report_id = chartForm.getReportId();
		String forwardTo = "showWidget";
		long userId = ServiceDeskUtil.getInstance().getUserId();
		ReportUtil rutil = ReportUtil.getInstance();
		// Clears what this user's earlier report requests left behind before the report id and
		// site id are stored again below.
		rutil.clearUserProperties(userId);
		CoreReportDesigner crd = null;
		// With an MSP license the designer is obtained through the request; otherwise it is looked
		// up by user id alone.
		if (ServiceDeskUtil.getInstance().isMSPLicense()) {
			crd = ReportUtil.getInstance().getDesignerObject(userId,request);
		} else {
			crd = DesignerObject.getDesignerObject(userId);
		}
		// widget_id is required: a missing or non-numeric value throws NumberFormatException here.
		Long widgetId = new Long(request.getParameter("widget_id"));
		DataObject widgetDO = WidgetUtil.getInstance().getWidgetConfigurationFromCache();
		Criteria widgetCriteria = new Criteria(Column.getColumn("Widgets", "WIDGETID"), widgetId, 0);
		// When no widget row matches, reportType stays null, so neither a chart nor a matrix is
		// generated below and the plain view forward is still returned.
		Row widgetRow = widgetDO.getRow("Widgets", widgetCriteria);
		String reportType = null;
		if (widgetRow != null) {
			reportType = (String) widgetRow.get("TYPE");
		}
		// A missing or non-numeric report_id throws NumberFormatException here.
		rutil.setUserReportProperties(userId + "_reportId", new Long(request.getParameter("report_id")));
		Properties prop = rutil.getProperties(request, false);
		// show the user report properties
		rutil.showUserReportProperties();

		// Both size parameters must be present; with only one, or none, the default 350 by 225 is
		// used.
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
		logger.log(Level.INFO, "site id is "+request.getParameter("USER_SITE_PREFERENCE_FOR_WIDGET"));
		// The site id is stored only for the generation below and is reset to null after it, so it
		// does not carry over to the next widget request.
		if (request.getParameter("USER_SITE_PREFERENCE_FOR_WIDGET") != null && request.getParameter("widget_id")!=null) {
			Long userSiteId = Long.valueOf(request.getParameter("USER_SITE_PREFERENCE_FOR_WIDGET"));
			ReportUtil.getInstance().setUserReportProperties("WIDGET_"+userId+"_SITEID", userSiteId);
		}
		request.setAttribute("folderDetails", CustomReportUtil.getInstance().getFolderNames(folderids));
		boolean shouldCheckFusionChart = false;
		if (request.getParameter("report_id") != null) {
			// report information from report id
			HashMap hash = ReportUtil.getInstance().getReportInformation(new Long(request.getParameter("report_id")));
			// A report whose information lacks REPORTTYPE_ID fails here with NullPointerException;
			// values other than 1, 3 and 4 leave the reportType attribute unset.
			String reportTypeId = hash.get("REPORTTYPE_ID").toString();
			if (("3").equals(reportTypeId) || ("4").equals(reportTypeId)) { // reporttype_id
				// for
				// chart =1 ;
				// matrix=3;
				request.setAttribute("reportType", "Matrix");
			} else if (("1").equals(reportTypeId)) {
				request.setAttribute("reportType", "Chart");
			}
			// fetch all the report details of the report
			crd.fetchAllData(new Long(request.getParameter("report_id")), Locale.getDefault());
			// generate chart
			if(reportType != null && reportType.equalsIgnoreCase("Chart")) {
				shouldCheckFusionChart = true;	
			    crd.generateChartForWidget(request, prop);					
			} else if(reportType != null && reportType.equalsIgnoreCase("Matrix")) {
			 	crd.generateMatrixReport(request, prop, true);
			 	// The window id is passed on only for matrix widgets.
			 	if(request.getParameter("id") != null) {
				   request.setAttribute("windowId", request.getParameter("id"));	
			 	}
			}
			
		}
 		ReportUtil.getInstance().setUserReportProperties("WIDGET_"+userId+"_SITEID", null);		
 		// JSON is returned only for a generated chart when isFusionChart is exactly "true"; chart
 		// generation must have left a JSONObject under fusionData, and without it the request
 		// fails with an exception.
 		if(shouldCheckFusionChart && "true".equals(request.getParameter("isFusionChart"))) {
 			if(request.getAttribute("fusionData") != null) {
 				 JSONObject chartData = (JSONObject) request.getAttribute("fusionData");
 				 // For widget 12 and report 305 the key is Dashboard_Graph_12_305; a saved graph
 				 // type replaces the generated one only if DashBoardUtil accepts it as valid.
 				 String graphTypePrefKey = "Dashboard_Graph_" + widgetId + "_" + request.getParameter("report_id");
 				 String cachedGraphType = ServiceDeskUtil.getInstance().getUserPreference(request, graphTypePrefKey);
 				 if (cachedGraphType != null && DashBoardUtil.getInstance().isValidGraphType(cachedGraphType)) { 
 					 chartData.put("graphType", cachedGraphType);					
 				 }
 				 // The attribute is removed and the body is written directly, so the JSON is the
 				 // whole response and no view is rendered.
 				 request.removeAttribute("fusionData");
 				 response.setContentType("application/json");
 				 response.getWriter().write(chartData.toString());
 				 return mapping.findForward(null);
 			}
 			else {
 				throw new Exception("FusionChart data creation unhandled for reportid : " + report_id + ", reportType: "+ reportType);
 			}
 		}
		// Matrix widgets, non-fusion charts and widgets without a recognised TYPE all end at the
		// showWidget view.
		return mapping.findForward(forwardTo);
	}

}
