/*
 * Struts action that renders one report as a dashboard widget. It clears the user's report
 * properties, gets a designer object (through the request under an MSP license, per user
 * otherwise), reads the widget's TYPE from the cached widget configuration and sets display
 * properties and request attributes. The widget TYPE chooses between chart and matrix generation,
 * while the report's own type id only sets the reportType attribute. Chart widgets requested with
 * isFusionChart=true get their JSON written straight to the response; every other request forwards
 * to showWidget.
 */
package com.calvodex.servicedesk.reports.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
     * Calls on the same action instance run one at a time. The widget_id and report_id parameters
     * must be numeric, since they are parsed without a check and a bad value throws.
     */
    public synchronized ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setCharacterEncoding("UTF-8");
        ReportWidgetForm chartForm = (ReportWidgetForm) form;
        String report_id = chartForm.getReportId();
        String forwardTo = "showWidget";
        long userId = ServiceDeskUtil.getInstance().getUserId();
        // Clearing out all the userReportProperties.
        ReportUtil rutil = ReportUtil.getInstance();
        // Cleared before anything is stored, so properties left from an earlier report of the same
        // user are not picked up here.
        rutil.clearUserProperties(userId);
        CoreReportDesigner crd = null;

        if(ServiceDeskUtil.getInstance().isMSPLicense()){
            crd = ReportUtil.getInstance().getDesignerObject(userId, request);
        }else{
            crd = DesignerObject.getDesignerObject(userId);
        }

        Long widgetId = new Long(request.getParameter("widget_id"));
        DataObject widgetDO = WidgetUtil.getInstance().getWidgetConfigurationFromCache();
        Criteria widgetCriteria = new Criteria(Column.getColumn("Widgets", "WIDGETID"), widgetId, QueryConstants.EQUAL);
        Row widgetRow = widgetDO.getRow("Widgets", widgetCriteria);
        String reportType = null;
        // If the widget is not in the cache, reportType stays null, neither generation branch runs
        // and the request forwards to showWidget without report data.
        if (widgetRow != null) {
            reportType = (String) widgetRow.get("TYPE");
        }

        // Stored under the key "<userId>_reportId", for example "42_reportId" for user 42.
        rutil.setUserReportProperties(userId + "_reportId", new Long(request.getParameter("report_id")));
        Properties prop = rutil.getProperties(request, false);
        rutil.showUserReportProperties();
        // Both sizes must be given; if either is missing, both fall back to 350 by 225, even when
        // the other was supplied.
        if (request.getParameter("widget_width") != null && request.getParameter("widget_height") != null) {
            prop.setProperty("WIDGET_WIDTH", request.getParameter("widget_width"));
            prop.setProperty("WIDGET_HEIGHT", request.getParameter("widget_height"));
        } else {
            prop.setProperty("WIDGET_WIDTH", "350");
            prop.setProperty("WIDGET_HEIGHT", "225");
        }
        request.setAttribute("reportTypeId", rutil.getReportTypeId(crd.getReportType(), crd.getMatrixReportType()));
        // The folder is looked up with the form's reportId, while the other calls read the
        // report_id request parameter.
        String folderid = rutil.getFolderID(report_id);
        String[] folderids = {folderid};

        //Setting Site id
        logger.log(Level.INFO, "site id is " + request.getParameter("USER_SITE_PREFERENCE_FOR_WIDGET"));
        // The site preference is stored under WIDGET_<userId>_SITEID and removed again after the
        // report is generated, also when it fails.
        boolean shouldCheckFusionChart = false;
        try {
        if (request.getParameter("USER_SITE_PREFERENCE_FOR_WIDGET") != null && request.getParameter("widget_id") != null) {
            // A non-numeric site id throws here, and the finally block still removes the
            // preference.
            Long userSiteId = Long.valueOf(request.getParameter("USER_SITE_PREFERENCE_FOR_WIDGET"));
            //here WIDGET_[user_id]_SITEID will be used to identify userPref key
            ReportUtil.getInstance().setUserReportProperties("WIDGET_" + userId + "_SITEID", userSiteId);
        }
        request.setAttribute("folderDetails", CustomReportUtil.getInstance().getFolderNames(folderids));
        if(request.getParameter("report_id")!=null){
            HashMap hash = ReportUtil.getInstance().getReportInformation(Long.valueOf(request.getParameter("report_id")));
            // Type ids 3 and 4 mark a Matrix report and 1 a Chart; any other id sets no reportType
            // attribute.
            String reportTypeId = hash.get("REPORTTYPE_ID").toString();
            if ("3".equals(reportTypeId) || "4".equals(reportTypeId)) {
                request.setAttribute("reportType", "Matrix");
            }
            else if( "1".equals(reportTypeId)){
                request.setAttribute("reportType", "Chart");
            }

                // The report data is loaded even when the widget type is neither Chart nor Matrix.
                crd.fetchAllData(new Long(request.getParameter("report_id")), Locale.getDefault());
                if (reportType != null && reportType.equalsIgnoreCase("Chart")) {
                    // Only this branch allows the JSON response below; a matrix widget always
                    // forwards.
                    shouldCheckFusionChart = true;
                    crd.generateChartForWidget(request,prop);
                }
                else if (reportType != null && reportType.equalsIgnoreCase("Matrix")) {
                    crd.generateMatrixReport(request, prop, true);
                    if(request.getParameter("id") != null) {
                        request.setAttribute("windowId",request.getParameter("id"));
                    }
                }
            }

        } finally {
        // housekeeping after attaching userReport properties
        ReportUtil.getInstance().setUserReportProperties("WIDGET_" + userId + "_SITEID", null);
        }

        // isFusionChart must be exactly "true"; other values forward to showWidget even for chart
        // widgets.
        if (shouldCheckFusionChart && "true".equals(request.getParameter("isFusionChart"))) {
            if (request.getAttribute("fusionData") != null) {
                JSONObject chartData = (JSONObject) request.getAttribute("fusionData");
                // check if the widget has another graph type chosen by the user
                String graphTypePrefKey = "Dashboard_Graph_" + widgetId + "_" + request.getParameter("report_id");
                String cachedGraphType = ServiceDeskUtil.getInstance().getUserPreference(request, graphTypePrefKey);
                // A stored graph type replaces the generated one only when DashBoardUtil accepts
                // it.
                if(cachedGraphType != null && DashBoardUtil.getInstance().isValidGraphType(cachedGraphType)) {
                    chartData.put("graphType", cachedGraphType);
                }
                request.removeAttribute("fusionData");
                response.getWriter().write(chartData.toString());
                // The JSON is already written to the response, so a forward is looked up for a
                // null name instead of showWidget.
                return mapping.findForward(null);
            } else {
                // A chart widget asked for FusionChart output but the generator set no fusionData
                // attribute, so the request fails with this exception.
                throw new Exception("FusionChart data creation unhandled for reportid : "+report_id +", reportType: "+reportType);
            }
        } else {
            return mapping.findForward(forwardTo);
        }
    }

}
