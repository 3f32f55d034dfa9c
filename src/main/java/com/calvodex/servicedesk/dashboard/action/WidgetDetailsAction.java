/*
 * Serves dashboard widget chart data as JSON to technicians, or saves a technician's chosen graph
 * type for a widget. Every request first passes a Dashboard module check and a technician
 * user-type check. A saveGraphType request validates and stores the preference, then ends. Any
 * other request resolves the widget's module, checks view rights through
 * checkUserModulePermission, and writes the chart JSON built by DashBoardUtil straight to the
 * response.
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

public class WidgetDetailsAction extends Action{
	
	private static Logger logger = Logger.getLogger(WidgetDetailsAction.class.getName());
	
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        ServiceDeskUtil sdesktutil = ServiceDeskUtil.getInstance();
        if(!sdesktutil.isModuleEnabled("Dashboard"))
        {
            // Returning null without writing anything leaves the response empty when the Dashboard
            // module is disabled.
            return null;
        }
        String usrType = sdesktutil.getUserType();
        if(!"Technician".equals(usrType))
        {
            return mapping.findForward("AuthError");
        }
        
        String widgetId = request.getParameter("widgetId");       
        
        // All three conditions must hold for the save path. If any is missing, the request falls
        // through to chart rendering, even when action is saveGraphType.
        if("saveGraphType".equals(request.getParameter("action")) && request.getParameter("graphType") != null && widgetId != null)
        {
	        String graphType = request.getParameter("graphType");
	        // An unsupported graph type gets a 412 error, and no preference is written.
	        if(!DashBoardUtil.getInstance().isValidGraphType(graphType))
	        {
	            response.sendError( HttpServletResponse.SC_PRECONDITION_FAILED, "Unsupported graphType" );
	            return null;
	        }
	        
	        // The widget id is mapped to its widget name and then to its enum, which supplies the
	        // preference key for that kind of widget.
	        DashBoardWidgetDetailsEnum widget = ManagerialDashBoardUtil.getInstance().getWidgetEnumOfReport(DashBoardUtil.getInstance().getWidgetName(widgetId));
	        sdesktutil.setUserPreference(request, widget.getGraphTypePreferenceName(), graphType);
	        
         	return null;
        }
        
        // The module found here drives both the permission check and the widgetModule request
        // attribute.
        String widgetModule = DashBoardUtil.getInstance().getWidgetModule(widgetId);
        boolean isPermitted=checkUserModulePermission(request, widgetModule, widgetId);
        if(!isPermitted) {
        	return mapping.findForward("AuthError");
        }
        
        request.setAttribute("widgetModule", widgetModule);
        
        String forwardTo = null;
        // Because isFusionChart is fixed to true, the JSON branch below runs whenever widgetId is
        // non-null. Otherwise the request forwards to forwardTo, which is still null.
        boolean isFusionChart = true;
        Long accountId = WebClientUtil.getAccountId();
        
        if ((widgetId != null) && isFusionChart)
        {
            String data = DashBoardUtil.getInstance().getJSONData(request);
            // graphType is read from a request attribute after getJSONData has run, not from the
            // request parameter used on the save path.
            String graphType = (String) request.getAttribute("graphType");
            
            // Remember which widget instance shows the open-request pie chart or the SLA violation chart
            if("Request".equals(widgetModule) && graphType != null){
                // Only Request-module widgets that report a graph type are checked here. Each user
                // keeps one preference per chart kind, so the latest widget id shown overwrites
                // the earlier one.
                DashBoardWidgetDetailsEnum widEnum = ManagerialDashBoardUtil.getInstance().getWidgetEnumOfReport(DashBoardUtil.getInstance().getWidgetName(widgetId));
                if(DashBoardWidgetDetailsEnum.OpenRequestPieChart == widEnum)
                {                	
                	sdesktutil.setUserPreference(accountId, "DASHBOARD-OPENREQ-PIECHART-WID", widgetId);
                }
                else if(DashBoardWidgetDetailsEnum.SLAViolatedChart == widEnum)
                {
                	sdesktutil.setUserPreference(accountId, "DASHBOARD-SLA-VIOLATED-WID", widgetId);
                }
            }

            Map chartData = new HashMap();
            // The data string is parsed so it nests as a JSON object rather than a quoted string.
            // Malformed data makes the JSONObject constructor throw out of execute.
            chartData.put("chartData", new JSONObject(data));
            chartData.put("graphType", graphType);
            chartData.put("isJsonChartData", isFusionChart);
           
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");

            // The body is written directly, so the returned forward does no rendering.
            response.getWriter().write(new JSONObject(chartData).toString());
            return mapping.findForward(null);
        }
        return mapping.findForward(forwardTo);
    }
    
    /**
     * The SDAdmin role grants access to every module. Otherwise each module needs its own view
     * permission, and any unlisted module, or Project outside a service desk build, is denied. For
     * example, an Asset-module POSummary widget is allowed with ViewPurchaseOrder alone, even
     * without ViewInventoryWS.
     */
    private boolean checkUserModulePermission(HttpServletRequest request, String widgetModule, String widgetId) throws Exception {
    	boolean permitted=false;
		ServiceDeskUtil sdpUtil = ServiceDeskUtil.getInstance();
		permitted=sdpUtil.isUserContainsRole("SDAdmin");
		if(!permitted) {
			SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
			if("Request".equals(widgetModule)) {
				permitted=sdpAuthUtil.isUserPermitted(request, "ViewRequests");
			}
			else if("Change".equals(widgetModule)) {
				permitted=sdpAuthUtil.isUserPermitted(request, "ViewChanges");
			}
			else if("Problem".equals(widgetModule)) {
				permitted=sdpAuthUtil.isUserPermitted(request, "ViewProblems");
			}
			else if("Asset".equals(widgetModule)) {
				permitted=sdpAuthUtil.isUserPermitted(request, "ViewInventoryWS");
				String widgetName= DashBoardUtil.getInstance().getWidgetName(widgetId);
				if("POSummary".equals(widgetName)) {
					permitted=permitted || sdpAuthUtil.isUserPermitted(request, "ViewPurchaseOrder");
				}
			}
			else if("Project".equals(widgetModule) && ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				// The project bridge is loaded by name since it is only present in service desk builds
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				permitted=sdpBridge.isUserAllowedToViewProjectsTab();
			}
		}
		return permitted;
	}
}
