/*
 * Serves the dashboard view endpoints: each public method reads request parameters, hands the real
 * work on views, layouts, widgets and user options to the ManagerialDashBoardUtil singleton, and
 * then either writes JSON or text straight to the response or sets request attributes and forwards
 * to a named page. Most handlers that change data first require the logged-in user type to be
 * "Technician", while shareView checks the SDAdmin or SDSiteAdmin roles instead. Where a handler
 * catches NoPermissionException it returns the "AuthError" forward, and bad or missing input is
 * reported through response.sendError with a status and a message. The action keeps no state
 * between calls; saved data lives behind the util layer and in user preferences.
 */
package com.calvodex.servicedesk.dashboard.action;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.logging.Logger;

import javax.naming.NoPermissionException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As a DispatchAction, each public method is chosen by name from a request parameter set in the
 * Struts mapping; the URL stored in widgetInfo, with action=saveCustomization, routes to
 * saveCustomization.
 */
public class DashBoardViewAction extends DispatchAction {

    private static Logger logger = Logger.getLogger(DashBoardViewAction.class.getName());

    /**
     * Creates a view when viewId is absent and updates it when present. Both util calls return the
     * saved view's id, and -1 stays as the failure marker, so only an id of 0 or more leads to the
     * details JSON being written back. Example: viewId "12" with valid input_data updates view 12
     * and, if getDashboardViewDetails(12) returns non-null, writes that JSON as UTF-8 text; viewId
     * "abc" gives a 204 with the number message.
     */
    public ActionForward saveView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String dashboardViewIdStr = request.getParameter("viewId");
        Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        SDResourceBundle bnd = new SDResourceBundle(request);
        // The type is looked up for the id read from the request just above; any other type, or a
        // null type, gets AuthError before any input is parsed.
        if(!"Technician".equals(ServiceDeskUtil.getInstance().getUserType(userId))) {
            return mapping.findForward("AuthError");
        }
        String data = request.getParameter("input_data");
        if (data!=null) {
            // The JSONObject constructor throws on malformed input_data, and that exception is not
            // caught here, so it leaves the method.
            JSONObject inputJson = new JSONObject(data);
            long dashboardId = -1;
            if(dashboardViewIdStr!=null){
                try {
                    dashboardId = ManagerialDashBoardUtil.getInstance().updateDashboardView(Long.parseLong(dashboardViewIdStr),inputJson);
                } catch (NoPermissionException permExp) {
                    return mapping.findForward("AuthError");
                } catch (NumberFormatException nfExp) {
                    response.sendError(HttpServletResponse.SC_NO_CONTENT, "Value of input param : viewId - should be a number");
                    return mapping.findForward(null);
                }
            } else{
                dashboardId = ManagerialDashBoardUtil.getInstance().addDashboardView(inputJson);
            }
            if (dashboardId > -1) {
                JSONObject viewDetailsJson = ManagerialDashBoardUtil.getInstance().getDashboardViewDetails(dashboardId);
                // When the details lookup returns null, nothing is written and no error is sent,
                // so the client gets an empty body.
                if (viewDetailsJson != null) {
                    response.setContentType("text/plain");
                    response.setCharacterEncoding("UTF-8");
                    response.getWriter().write(viewDetailsJson.toString());
                }
            } else {
                response.sendError(HttpServletResponse.SC_NO_CONTENT, "Request do not have valid input params");
            }
        } else {
            response.sendError(HttpServletResponse.SC_NO_CONTENT, "No input_data");
        }

        return mapping.findForward(null);
    }

    /**
     * Saves a new layout configuration for the view given by the view parameter and writes back
     * the string the util returns. If either parameter is missing, the method returns without
     * writing anything or sending an error.
     */
    public ActionForward saveCustomization(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        SDResourceBundle bnd = new SDResourceBundle(request);
        if (!"Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
            return mapping.findForward("AuthError");
        }
        String dashboardViewIdStr = request.getParameter("view");
        String newConfig = request.getParameter("new_config");
        String dummyVsActualId;
        if (newConfig!=null && dashboardViewIdStr!=null) {
            try {
                dummyVsActualId = ManagerialDashBoardUtil.getInstance().saveCustomization(Long.parseLong(dashboardViewIdStr), newConfig);
                // The log entry is written only after saveCustomization returns, so a failed save
                // leaves no log line.
                ServiceDeskUtil.getInstance().populateSystemLog("Dashboard", "", "Dashboard Customization saved for "+ ManagerialDashBoardUtil.getInstance().getDashboardViewName(Long.parseLong(dashboardViewIdStr)), "", 2, 2);
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                response.getWriter().write(dummyVsActualId);
            } catch (NoPermissionException noPerm) {
                return mapping.findForward("AuthError");
            } catch (Exception e) {
                e.printStackTrace();
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Improper dashboard viewId");
            }
        }
        return mapping.findForward(null);
    }

    /**
     * Loads the widget details and the layout configuration of a dashboard view
     * into the request and forwards to the view page.
     * @param mapping ActionMapping
     * @param form ActionForm
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return ActionForward
     * @throws Exception
     */
    public ActionForward widgetInfo(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String dashboardViewIdStr = request.getParameter("viewId");
        String mappingFwd = "display";
        // When there is no viewId parameter, the id comes from a viewType attribute set earlier in
        // the request, and the forward switches to viewDashBoard. Example: "DashboardView_42"
        // loses its 14-character prefix, leaving "42".
        if(dashboardViewIdStr == null && request.getAttribute("viewType")!=null ) {
            String viewType = (String) request.getAttribute("viewType");
            dashboardViewIdStr = viewType.trim().substring(("DashboardView_").length());
            mappingFwd = "viewDashBoard";
        }
        SDResourceBundle bnd = new SDResourceBundle(request);
        Long viewId = null;
        if(dashboardViewIdStr != null) {
            // Long.valueOf sits outside any try, so a non-numeric id propagates out of the method.
            viewId = Long.valueOf(dashboardViewIdStr);
        }

        if(viewId!= null){
            Long accountId = WebClientUtil.getAccountId();
            String siteId;
            // The user's DASHBOARD-SITE preference is used unless it is null or the literal string
            // "null". Otherwise SDAdmin users and technicians in the all-access map get "0" and
            // everyone else gets "-2". The chosen string is passed unchanged to
            // getDashboardWidgetJsonForView.
            String fromPref1 = ServiceDeskUtil.getInstance().getUserPreference(accountId.longValue(), "DASHBOARD-SITE");
            if(fromPref1 != null && !fromPref1.equals("null")){
                siteId = fromPref1;
            }
            else {
                if(request.isUserInRole("SDAdmin")|| ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId())){
                    siteId = "0";
                } else {
                    siteId = "-2";
                }
            }
        
            JSONObject completeWidgetJson;
            try {
                completeWidgetJson = ManagerialDashBoardUtil.getInstance().getDashboardWidgetJsonForView(viewId,siteId, bnd);
            
                // The default-view preference is stored only after the widget JSON loads without a
                // permission error. It uses the same "DashboardView_<id>" form that the viewType
                // branch above parses; for example, view 42 stores "DashboardView_42".
                HdServiceDeskUtil.getInstance().setUserPreference(WebClientUtil.getAccountId(), "DASHBOARD-DEFAULT-VIEW", "DashboardView_"+viewId);
            } catch (NoPermissionException permExp) {
                return mapping.findForward("AuthError");
            }
            request.setAttribute("PublishBaseUrl", "/DashBoardView.do?action=saveCustomization");
            request.setAttribute("widgetdetails", completeWidgetJson);
            // optBoolean yields false when a key is absent, so both flags default to false.
            boolean hasRequestModuleReports = completeWidgetJson.optBoolean("hasRequestModuleReports");
            boolean hasChangeModuleReports = completeWidgetJson.optBoolean("hasChangeModuleReports");
            request.setAttribute("hasRequestModuleReports", hasRequestModuleReports);
            request.setAttribute("hasChangeModuleReports", hasChangeModuleReports);
            response.setContentType("text/html");
            response.setCharacterEncoding("UTF-8");

            // The layout JSON is loaded apart from the widget details and is exposed to the page
            // as widgetconfig.
            String widgetDimensionJSONString = ManagerialDashBoardUtil.getInstance().getDashboardCustomizationJSON(viewId);
            request.setAttribute("widgetconfig", widgetDimensionJSONString);//gridstring
            return mapping.findForward(mappingFwd);
        }
        // A request with neither a viewId parameter nor a viewType attribute ends here.
        return mapping.findForward("AuthError");
    }

    /**
     * Returns a view report's chart data as JSON text. When the util returns no chart data, it
     * instead forwards either to a JSP path left in request attributes or to the matrixWidget
     * page. Both viewId and reportMappingId are required; without them the method sends a 400.
     */
    public ActionForward chartData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String dashboardViewIdStr = request.getParameter("viewId");
        String reportMappingId = request.getParameter("reportMappingId");
        SDResourceBundle bnd = new SDResourceBundle(request);
        Long viewId = null;
        if(dashboardViewIdStr != null) {
            viewId = Long.valueOf(dashboardViewIdStr);
        }
        if(viewId!=null && reportMappingId!=null) {
            try {
                // noLinking is set before the util call, so it is already on the request while the
                // chart data is built.
                request.setAttribute("noLinking", "true");
                JSONObject chartDataJson = ManagerialDashBoardUtil.getInstance().getChartDataForDashboardViewReport(request, viewId, reportMappingId);
                if (chartDataJson == null) {//Show matrixWidget - for those who doesnt have plot data from graph
                    // isJSPForward and forwardPath are read after the util call, so they hold
                    // whatever that call or earlier processing put on the request.
                    if("true".equals(request.getAttribute("isJSPForward"))) {
                       if(request.getAttribute("forwardPath") != null) {
                           String fwdPath = (String) request.getAttribute("forwardPath");
                           String idParam = request.getParameter("id");
                           if(fwdPath!=null) {
                               // The id parameter is joined with ? or &, depending on whether the
                               // path already has a query. Example: "/a.jsp" becomes "/a.jsp?id=5"
                               // and "/a.jsp?x=1" becomes "/a.jsp?x=1&id=5", with the id passed
                               // through XSSEncoder.encodeURL first.
                               String conj = fwdPath.contains("?") ? "&" : "?";
                               fwdPath = fwdPath + conj + "id="+XSSEncoder.getInstance().encodeURL(idParam);
                           }
                           // The false argument makes this a server-side forward, not a redirect.
                           ActionForward target = new ActionForward(fwdPath, false);
                           return target;
                       }
                    }
                    return mapping.findForward("matrixWidget");
                }
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                response.getWriter().write(chartDataJson.toString());
            } catch (NoPermissionException npe) {
                return mapping.findForward("AuthError");
            }
            return mapping.findForward(null);
        } else {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "viewId and reportMappingId should not be empty");
            return mapping.findForward(null);
        }
    }

    /**
     * Puts the data the create page needs into listingData as a JSON string; editView fills the
     * same attribute for an existing view and reuses the createPage forward.
     */
    public ActionForward createView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        if (!"Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
            return mapping.findForward("AuthError");
        }
        JSONObject listingJson = ManagerialDashBoardUtil.getInstance().getDataForCreateDashboardView();
        request.setAttribute("listingData", listingJson.toString());
        return mapping.findForward("createPage");
    }

    public ActionForward editView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        if (!"Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
            return mapping.findForward("AuthError");
        }
        String dashboardViewIdStr = request.getParameter("viewId");
        SDResourceBundle bnd = new SDResourceBundle(request);
        // A blank or whitespace-only id gets a 412 without calling the util. A non-numeric id
        // throws inside the try and also gets a 412 through the generic catch.
        if(dashboardViewIdStr != null && !"".equals(dashboardViewIdStr.trim())) {
            try {
                Long viewId = Long.valueOf(dashboardViewIdStr);
                JSONObject listingJson = ManagerialDashBoardUtil.getInstance().getDataForEditDashboardView(viewId);
                request.setAttribute("listingData", listingJson.toString());
            } catch (NoPermissionException permExp) {
                return mapping.findForward("AuthError");
            } catch (Exception ex) {
                ex.printStackTrace();
                response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "viewId param is missing");
                return mapping.findForward(null);
            }
        } else {
            response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "viewId param is missing");
            return mapping.findForward(null);
        }
        return mapping.findForward("createPage");
    }

    /**
     * Writes the JSON list of all dashboard views, built with the request's resource bundle, as
     * UTF-8 text.
     */
    public ActionForward allViews(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        SDResourceBundle bnd = new SDResourceBundle(request);
        JSONObject result = ManagerialDashBoardUtil.getInstance().getAllDashboardViews(bnd);
        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(result.toString());
        return mapping.findForward(null);
    }

    public ActionForward deleteView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        SDResourceBundle bnd = new SDResourceBundle(request);
        if(!"Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
            return mapping.findForward("AuthError");
        }
        String dashboardViewIdStr = request.getParameter("viewId");
        Long viewId = null;
        if(dashboardViewIdStr != null) {
            // Parsing happens outside the try, so a non-numeric id leaves the method as an
            // exception; a missing id returns with nothing written.
            viewId = Long.valueOf(dashboardViewIdStr);
        }
        if(viewId != null) {
            try {
                // The name is read before removal so that the log entry can still include it.
                String viewName = ManagerialDashBoardUtil.getInstance().getDashboardViewName(viewId);
                ManagerialDashBoardUtil.getInstance().removeDashboardView(viewId);
                ServiceDeskUtil.getInstance().populateSystemLog("Dashboard", "", "Dashboard View " + viewName + " deleted", "", 2, 3);
                response.getWriter().write("Successfully deleted");
            } catch (NoPermissionException npex) {
                npex.printStackTrace();
                return mapping.findForward("AuthError");
            } catch(Exception ex) {
                ex.printStackTrace();
                return mapping.findForward("AuthError");
            }
        }
        return mapping.findForward(null);
    }

    /**
     * Applies the user's tab options from input_data. ordered_views and selected_views are each
     * optional JSON arrays, and each one present is saved on its own; optJSONArray treats a key
     * whose value is not an array as absent. Example: {"selected_views":[3,5]} saves only the
     * selection. With neither key the method sends a 412, and parse or save failures send a 412
     * with the exception message.
     */
    public ActionForward saveDashboardTabOptions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!"Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
            return mapping.findForward("AuthError");
        }
        String userDashboardViewConfig = request.getParameter("input_data");
        if(userDashboardViewConfig!=null && !userDashboardViewConfig.isEmpty()) {
            try {
                JSONObject json = new JSONObject(userDashboardViewConfig);
                JSONArray orderedViews = json.optJSONArray("ordered_views");
                JSONArray selectedViews = json.optJSONArray("selected_views");
                boolean hasAKey = false;
                if(orderedViews != null) {
                    hasAKey = true;
                    ManagerialDashBoardUtil.getInstance().saveUserDashboardOrderedViews(orderedViews);
                }
                if(selectedViews != null) {
                    hasAKey = true;
                    ManagerialDashBoardUtil.getInstance().saveUserDashboardSelectedViews(selectedViews);
                }
                if(!hasAKey) {
                    response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "input_data param should have either of ordered_views or selected_views key ");
                }
                ServiceDeskUtil.getInstance().populateSystemLog("Dashboard", "", "Dashboard View Tab options (selected views / reordered views) configured by user", "", 2, 2);
            } catch (Exception ee) {
                ee.printStackTrace();
                response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, ee.getMessage());
            }
            return mapping.findForward(null);
        }
        response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "input_data param should not be empty");
        return mapping.findForward(null);
    }

    /**
     * Access here requires the SDAdmin or SDSiteAdmin role rather than the technician user type.
     * The view details go into listingData for the sharePage forward, and any exception, including
     * a non-numeric id, becomes a 412.
     */
    public ActionForward shareView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        if (!(request.isUserInRole("SDAdmin") || request.isUserInRole("SDSiteAdmin"))) {
            return mapping.findForward("AuthError");
        }
        String dashboardViewIdStr = request.getParameter("viewId");
        SDResourceBundle bnd = new SDResourceBundle(request);
        if(dashboardViewIdStr != null && !"".equals(dashboardViewIdStr.trim())) {
            try {
                Long viewId = Long.valueOf(dashboardViewIdStr);
                JSONObject listingJson = ManagerialDashBoardUtil.getInstance().getDashboardViewDetails(viewId);
                request.setAttribute("listingData", listingJson.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
                response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "viewId param is missing");
                return mapping.findForward(null);
            }
        } else {
            response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "viewId param is missing");
            return mapping.findForward(null);
        }
        response.setCharacterEncoding("UTF-8");
        return mapping.findForward("sharePage");
       
    }

    /**
     * The keys are optional and applied one by one, layout first, so a bad bgcolor after a valid
     * wide_layout leaves the layout already saved. wide_layout goes through Boolean.parseBoolean
     * on its string form, so true or "TRUE" give true and anything else gives false. bgcolor must
     * parse as an int, for example 1 or "1"; otherwise the catch sends a 412 showing the expected
     * format.
     */
    public ActionForward saveDashboardGlobalOptions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!"Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
            return mapping.findForward("AuthError");
        }
        String globalConfigInput = request.getParameter("input_data");
        if(globalConfigInput != null && !globalConfigInput.trim().isEmpty()) {
            try {
                JSONObject globalConfigJson = new JSONObject(globalConfigInput);
                Object isWide = globalConfigJson.opt("wide_layout");
                Object bgcolor = globalConfigJson.opt("bgcolor");
                boolean hasAKey = false;
                if(isWide!=null) {
                    hasAKey = true;
                    ManagerialDashBoardUtil.getInstance().setDashboardLayout(Boolean.parseBoolean(isWide.toString()));
                }
                if(bgcolor!=null) {
                    hasAKey = true;
                    ManagerialDashBoardUtil.getInstance().setDashboardBGColor(Integer.parseInt(bgcolor.toString()));
                }
                if (!hasAKey) {
                    response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "input_data json should have either of wide_layout or bgcolor data");
                }
                ServiceDeskUtil.getInstance().populateSystemLog("Dashboard", "", "Dashboard Global options (wide_layout/bgcolor) configured by user", "", 2, 2);
            } catch (Exception ee) {
                ee.printStackTrace();
                response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "input_data is wrong. It should be like {\"wide_layout\":true, \"bgcolor\":1}");
            }
        } else {
            response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "input_data param is missing");

        }
        return mapping.findForward(null);
    }

    /**
     * Checks graphType against DashBoardUtil's supported types before the util reads the whole
     * request to save it. Returning null tells Struts the response is already complete, whether or
     * not it carries an error.
     */
    public ActionForward saveGraphType(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String graphType = request.getParameter("graphType");

        if(graphType!=null && !graphType.trim().isEmpty()) {
            if (!DashBoardUtil.getInstance().isValidGraphType(graphType)) {
                response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "Unsupported graphType");
                return null;
            }
            try {
                ManagerialDashBoardUtil.getInstance().saveGraphType(request);
            } catch (Exception e) {
                e.printStackTrace();
                response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, e.getMessage());
                return null;
            }
        } else {
            response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "graphType should not be empty");

        }
        return null;
    }

}
