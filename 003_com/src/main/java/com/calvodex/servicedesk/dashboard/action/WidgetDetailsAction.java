/*
 * Handles a dashboard widget request from a Technician user when the Dashboard module is on. It
 * takes one of two paths: it saves the user's chosen graph type for a widget, or it checks the
 * user's permission on the widget's module and writes the widget's chart data as JSON. The save
 * path checks the graph type, then maps the widget id to a widget name and that name to a widget
 * enum, whose preference name keys the stored choice. The data path resolves the widget's module,
 * checks it with checkUserModulePermission, then builds the JSON body from
 * DashBoardUtil.getJSONData and writes it straight to the response.
 */
package com.calvodex.servicedesk.dashboard.action;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.dashboard.util.DashBoardWidgetDetailsEnum;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Serves dashboard widget chart data and saves the chosen graph type of a widget.
 */
public class WidgetDetailsAction extends Action {

    private static Logger logger = Logger.getLogger(WidgetDetailsAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // When the Dashboard module is off, this returns no forward and writes nothing, so the
        // caller gets an empty response.
        if(!ServiceDeskUtil.getInstance().isModuleEnabled("Dashboard")){
            return null;
        }

        // Any user type other than Technician is sent to the AuthError forward before any
        // parameter is used.
        if(!"Technician".equals(ServiceDeskUtil.getInstance().getUserType())){
            return mapping.findForward("AuthError");
        }
        String widgetId = request.getParameter("widgetId");

        // The save path needs action=saveGraphType plus both graphType and widgetId; a request
        // missing any of them falls through to the chart-data path.
        if("saveGraphType".equals(request.getParameter("action")) && request.getParameter("graphType") != null && widgetId != null) {
            String graphType = request.getParameter("graphType");

            // An unknown graph type is rejected with HTTP 412 before any preference is written.
            if(!DashBoardUtil.getInstance().isValidGraphType(graphType)){
                response.sendError(412, "Unsupported graphType");
                return null;
            }
            // The preference key comes from the widget enum, so each widget kind keeps its own
            // saved graph type for this user.
            DashBoardWidgetDetailsEnum widgetEnum = ManagerialDashBoardUtil.getInstance().getWidgetEnumOfReport(DashBoardUtil.getInstance().getWidgetName(widgetId));
            ServiceDeskUtil.getInstance().setUserPreference(request,widgetEnum.getGraphTypePreferenceName(),graphType);
            return null;
        }

        // Permission is checked against the widget's module rather than the widget itself.
        String widgetModule = DashBoardUtil.getInstance().getWidgetModule(widgetId);
        boolean isPermitted = checkUserModulePermission(request, widgetModule);
        if(!isPermitted) {
            return mapping.findForward("AuthError");
        }
        request.setAttribute("widgetModule", widgetModule);
        boolean isFusionChart = true;
        String forwardTo = null;
        Long accountId = WebClientUtil.getAccountId();
        // isFusionChart is set to true just above, so only a present widgetId decides this branch.
        if(widgetId != null && isFusionChart) {
            String data = DashBoardUtil.getInstance().getJSONData(request);
            // graphType is read from request attributes after getJSONData has run, not from the
            // request parameters.
            String graphType = (String)request.getAttribute("graphType");

            // For Request widgets that come back with a graph type, the open-request pie chart and
            // the SLA-violated chart store this widget id under fixed per-account preference keys.
            if("Request".equals(widgetModule) && graphType != null) {
                DashBoardWidgetDetailsEnum widEnum = ManagerialDashBoardUtil.getInstance().getWidgetEnumOfReport(DashBoardUtil.getInstance().getWidgetName(widgetId));
                if(DashBoardWidgetDetailsEnum.OpenRequestPieChart == widEnum) {
                    ServiceDeskUtil.getInstance().setUserPreference(accountId, "DASHBOARD-OPENREQ-PIECHART-WID", widgetId);
                }
                else if(DashBoardWidgetDetailsEnum.SLAViolatedChart == widEnum) {
                    ServiceDeskUtil.getInstance().setUserPreference(accountId, "DASHBOARD-SLA-VIOLATED-WID", widgetId);
                }
            }

            // The body is one JSON object with chartData, graphType and isJsonChartData. The data
            // string is parsed into a JSONObject here, so data that is not valid JSON throws
            // before anything is written.
            Map chartData = new HashMap();
            chartData.put("chartData", new JSONObject(data));
            chartData.put("graphType", graphType);
            chartData.put("isJsonChartData", isFusionChart);
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            response.getWriter().write(new JSONObject(chartData).toString());
            return mapping.findForward(null);
        }
        // Reached only when widgetId is null, and forwardTo is still null at this point.
        return mapping.findForward(forwardTo);
    }

    /**
     * Returns true for any SDAdmin user. Otherwise Request, Change, Problem and Asset each map to
     * one view permission, and Project is checked only on a service desk build. Any other module,
     * including null, stays false.
     */
    private boolean checkUserModulePermission(HttpServletRequest request, String widgetModule) throws Exception {
        boolean permitted = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
        if(!permitted) {
            SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
            if("Request".equals(widgetModule)) {
                permitted = sdpAuthUtil.isUserPermitted(request, "ViewRequests");
            }
            else if ("Change".equals(widgetModule)) {
                permitted = sdpAuthUtil.isUserPermitted(request,"ViewChanges");
            }
            else if ("Problem".equals(widgetModule)) {
                permitted = sdpAuthUtil.isUserPermitted(request,"ViewProblems");
            }
            else if("Asset".equals(widgetModule)) {
                permitted = sdpAuthUtil.isUserPermitted(request,"ViewInventoryWS");
            }
            else if("Project".equals(widgetModule) && ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                // The bridge implementation is loaded by class name at run time and asked whether
                // the user may view the Projects tab.
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                permitted = sdpBridge.isUserAllowedToViewProjectsTab();
            }
        }
        return permitted;
    }

}
