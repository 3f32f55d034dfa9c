/*
 * Serves the dashboard page and its background calls, choosing the branch from the "action"
 * request parameter. The background calls save the refresh interval, save a widget layout, save
 * the site or support-group selection, and check whether the client's selection is stale. Any
 * other action renders a view's widget details. The site choice is kept in the "DASHBOARD-SITE"
 * user preference. The support-group choice is kept in "DASHBOARD-QUEUEIDS" as a JSON object that
 * points to a stored SelectQuery over QueueDefinition, under either "queryid_for_ids" or
 * "queryid_for_names". Whenever that preference is rewritten, the previous stored query is deleted
 * first, through removeOldAndAddNewQueuePreference.
 */
package com.calvodex.servicedesk.dashboard.action;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.dashboard.util.DashBoardWidgetDetailsEnum;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.reports.utils.WidgetUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no per-request fields. All user state comes from request parameters and the ServiceDeskUtil
 * singletons, and only the static logger is shared.
 */
public class DashBoardAction extends Action {

    private static Logger logger = Logger.getLogger(DashBoardAction.class.getName());

    /**
     * The background branches return null or findForward(null), so no page is rendered for them.
     * Only the final branch forwards to a page ("loadWidgets", "viewDashBoard",
     * "dashboardViewPage" or "AuthError"). tabName and isNewPage are set first, whatever the
     * action.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.dashboard"));
        request.setAttribute("isNewPage", "true");
        SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
        String action = request.getParameter("action");
        AccessTheChange cmAcc = AccessTheChange.getInstance();
        // Gates the saveRefreshTime, saveConfig, saveSite, saveSupportGroups and checkForChanges
        // actions. Non-technicians get 401 on the saves, but on checkForChanges they skip every
        // comparison and get 304.
        boolean isTechUser = HdServiceDeskUtil.getInstance().isTechnician();
        if ("saveRefreshTime".equals(action)) {
            if (!isTechUser) {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return null;
            }
            String refreshInterval = request.getParameter("refreshTime");
            // Allowed intervals in minutes. For example "5" is stored, while "7" fails the
            // contains check and " 5" fails it too, because contains compares the untrimmed
            // parameter even though the digit check trims it.
            ArrayList<String> possibleRefreshIntervals = new ArrayList<>(Arrays.asList(new String[]{"0", "1", "3", "5", "10", "15", "20", "30"}));
            // The null test must come first so that trim() is never called on a missing parameter.
            // Rejected values get 412 and nothing is stored.
            if (refreshInterval == null || !(refreshInterval.trim()).matches("\\d+") || !possibleRefreshIntervals.contains(refreshInterval)) {
                response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "Invalid refreshTime value");
            } else {
                // Stored against the account id, not the user id that the system-log message
                // reports.
                HdServiceDeskUtil.getInstance().setUserPreference(WebClientUtil.getAccountId(), "DASHBOARD-REFRESH-TIME", refreshInterval.trim());
                //SystemLog
                ServiceDeskUtil.getInstance().populateSystemLog("Dashboard", "", " Refresh interval set into " + refreshInterval, " minutes by user : " + ServiceDeskUtil.getInstance().getUserId(), 2, 1);
            }
            return null;
        }
        // Read only after the refresh branch, which does not need it. It is used by the save
        // branches below for role lookups and all-access checks.
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if ("saveConfig".equals(action)) {
            if (!isTechUser) {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return null;
            }
            String view = request.getParameter("view");
            // When the client names no view, the permission check below applies to the user's
            // stored default view.
            if (view == null) {
                Long accountId = WebClientUtil.getAccountId();
                view = ServiceDeskUtil.getInstance().getUserPreference(accountId, "DASHBOARD-DEFAULT-VIEW");
            }
            // Admins and site admins may customize any view. A user whose default project role is
            // "Project Admin" may customize only ProjectHome, and an SDCo-ordinator only
            // Dashboard1. Everyone else gets 401.
            if (request.isUserInRole("SDAdmin") || request.isUserInRole("SDSiteAdmin") || ("ProjectHome".equals(view) && "Project Admin".equals(HdUserAdminUtil.getInstance().getUserDefaultProjectRoleString(userId))) || ("Dashboard1".equals(view) && request.isUserInRole("SDCo-ordinator"))) {
                String newConfig = request.getParameter("new_config");
                // The string returned by saveCustomization is written back verbatim as a UTF-8
                // plain-text body.
                String dummyVsActualId = ManagerialDashBoardUtil.getInstance().saveCustomization(null, view, newConfig);
                ServiceDeskUtil.getInstance().populateSystemLog("Dashboard", "", "Dashboard Widget Customization done for the view : " + view, "", 2, 2);
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                response.getWriter().write(dummyVsActualId);
                return mapping.findForward(null);
            } else {
                logger.log(Level.WARNING, "User {0} do not have permission for the view {1}", new Object[]{ServiceDeskUtil.getInstance().getUserId(), view});
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return mapping.findForward(null);
            }
        } else if ("saveSite".equals(action) || "saveSupportGroups".equals(action)) {
            if (!isTechUser) {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return null;
            }
            // Both saveSite and saveSupportGroups need ViewRequests, ViewProblems or common change
            // operations. saveSupportGroups additionally needs ViewRequests below.
            if (sdpAuthUtil.isUserPermitted(request, "ViewRequests") || cmAcc.isCommonOperationsAllowed() || sdpAuthUtil.isUserPermitted(request, "ViewProblems")) {
                long accountId = WebClientUtil.getAccountId();
                if ("saveSite".equals(action)) {
                    String prevSelectedSiteIdStr = ServiceDeskUtil.getInstance().getUserPreference(accountId, "DASHBOARD-SITE");
                    String siteIdStr = request.getParameter("siteId");
                    boolean siteIdValidationStatus = false;
                    // A blank siteId is replaced with "0" for all-access technicians and "-2" for
                    // others. This derived value is accepted without the permission check.
                    if (siteIdStr == null || siteIdStr.trim().isEmpty()) {
                        siteIdStr = ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(userId) ? "0" : "-2";
                        siteIdValidationStatus = true;
                    } else {
                        // "-2" is always accepted. Any other value goes through
                        // isSiteAllowedForTechnician, which throws NumberFormatException for
                        // non-numeric input when the user is not SDAdmin.
                        siteIdValidationStatus = "-2".equals(siteIdStr) || isSiteAllowedForTechnician(siteIdStr);
                    }
                    if (siteIdValidationStatus) {
                        ServiceDeskUtil.getInstance().setUserPreference(accountId, "DASHBOARD-SITE", siteIdStr);
                        // A changed site clears the stored group selection, because the empty
                        // queue string makes the helper delete the old query and store "". A
                        // first-ever save, where the previous preference is null, leaves the
                        // groups untouched.
                        if (prevSelectedSiteIdStr != null && !prevSelectedSiteIdStr.equals(siteIdStr)) {
                            addSupportGroupsIntoUserPreference(request, response, siteIdStr, "");
                        }
                    } else {
                        logger.log(Level.SEVERE, "User not permitted to set siteId : {0} for dashboard.", siteIdStr);
                        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    }
                } else if (sdpAuthUtil.isUserPermitted(request, "ViewRequests")) {
                    String siteIdStr = ServiceDeskUtil.getInstance().getUserPreference(accountId, "DASHBOARD-SITE");
                    // The same site fallback as saveSite. The site decides whether groups are
                    // saved by name ("0" or "-2") or by id.
                    siteIdStr = siteIdStr != null ? siteIdStr : (ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(userId) ? "0" : "-2");
                    String queueIdStr = request.getParameter("queueIds");
                    // A missing queueIds parameter leaves the preference unchanged. "" or "-1"
                    // clears the preference, and a list replaces it.
                    if (queueIdStr != null) {
                        addSupportGroupsIntoUserPreference(request, response, siteIdStr, queueIdStr.trim());
                    }
                } else {
                    logger.log(Level.INFO, "saveSupportGroups action is not permitted for this user ", userId);
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                }

            } else {
                logger.log(Level.INFO, "saveSiteSupportGroups action is not permitted for this user ", userId);
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            }
            return mapping.findForward(null);
        } else if ("checkForChanges".equals(action)) {
            // Tells the client whether its shown site and groups still match the stored ones. 205
            // asks it to reload, and 304 means no change or no check was made.
            if (isTechUser) {
                long accountId = WebClientUtil.getAccountId();
                String selectedSite = request.getParameter("site");
                String selectedGroups = request.getParameter("groups");
                String selectedSiteFromDB = ServiceDeskUtil.getInstance().getUserPreference(accountId, "DASHBOARD-SITE");

                // A stored literal "null" is treated like a missing preference. The fallback is
                // "-2" unless the user is SDAdmin or an all-access technician, in which case it is
                // "0".
                if (selectedSiteFromDB == null || selectedSiteFromDB.equals("null")) {
                    selectedSiteFromDB = (!request.isUserInRole("SDAdmin") && !ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId())) ? "-2" : "0";
                }
                // A site mismatch answers 205 before any group comparison. When the client sends
                // no site, only the groups are compared.
                if (selectedSite != null && !selectedSite.equals(selectedSiteFromDB)) {
                    response.setStatus(HttpServletResponse.SC_RESET_CONTENT);
                    return null;
                } else {
                    // Reading the stored groups can itself rewrite the preference, when some saved
                    // groups are no longer allowed for this user.
                    JSONArray selectedGroupsFromDB = getPrevSelectedQueuesForDashboard(request, selectedSiteFromDB);
                    if (selectedGroups != null && selectedGroupsFromDB != null) {
                        JSONArray selectedGroupsFromClient = new JSONArray(selectedGroups);
                        HashSet<String> groupIdsInDB = getGroupIdSet(selectedGroupsFromDB);
                        HashSet<String> groupIdsFromClient = getGroupIdSet(selectedGroupsFromClient);
                        // Compares sets of "id" strings, so order and duplicates do not matter.
                        // For example, client [{"id":"3"},{"id":"1"}] against stored ids 1 and 3
                        // gives {"1","3"} on both sides, and the result is 304.
                        if (!groupIdsFromClient.equals(groupIdsInDB)) {
                            response.setStatus(HttpServletResponse.SC_RESET_CONTENT);
                            return null;
                        }
                    }
                }
            }
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return null;
        } else {
            // The page needs at least one of ViewRequests, common change operations, ViewProblems,
            // ViewInventoryWS or access to the projects tab. Each view below checks its own
            // narrower permission.
            if (!(sdpAuthUtil.isUserPermitted(request, "ViewRequests") || cmAcc.isCommonOperationsAllowed() || sdpAuthUtil.isUserPermitted(request, "ViewProblems") || sdpAuthUtil.isUserPermitted(request, "ViewInventoryWS") || ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab())) {
                logger.log(Level.INFO, "You are not authorized to view this page");
                return mapping.findForward("AuthError");
            }
            Long accountId = WebClientUtil.getAccountId();
            SDResourceBundle bnd = new SDResourceBundle(request);
            String siteId = null;
            // A usable site parameter is "-2" or a site the technician may see, and it also
            // becomes the stored preference. An unusable one is silently ignored in favour of the
            // stored value.
            if (request.getParameter("site") != null && !"null".equals(request.getParameter("site").toString()) && ("-2".equals(request.getParameter("site")) || isSiteAllowedForTechnician(request.getParameter("site")))) {
                siteId = request.getParameter("site");
                ServiceDeskUtil.getInstance().setUserPreference(accountId, "DASHBOARD-SITE", siteId);
            } else {
                //fetch from DB
                String fromPref = ServiceDeskUtil.getInstance().getUserPreference(accountId, "DASHBOARD-SITE");

                // The fallback site used whenever the stored one is absent or no longer valid:
                // "-2" for users who are neither SDAdmin nor all-access technicians, and "0"
                // otherwise.
                String siteIdBackup = (!request.isUserInRole("SDAdmin") && !ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId())) ? "-2" : "0";
                if (fromPref != null && !fromPref.equals("null")) {
                    try {
                        long siteIdFromPref = Long.parseLong(fromPref);
                        // A positive stored id is kept only while getSiteName still resolves it.
                        // Otherwise the preference is reset to the fallback and the group
                        // selection is cleared.
                        if (siteIdFromPref > 0) {
                            String siteName = ServiceDeskUtil.getInstance().getSiteName(siteIdFromPref);
                            if (siteName == null) {
                                fromPref = null;
                                ServiceDeskUtil.getInstance().setUserPreference(accountId, "DASHBOARD-SITE", siteIdBackup);
                                removeOldAndAddNewQueuePreference(request, "");
                            }
                        } else {
                            boolean isAllAccessTech = ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId());
                            boolean isNotAssocAnySitePermitted = ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite");
                            boolean isSDAdmin = request.isUserInRole("SDAdmin");
                            logger.log(Level.INFO, "Fix for MSP issue 11205. Removing queue preference only if site is zero and he has no all access or is not sdadmin");
                            // Stored 0 is reset for users without all-access or SDAdmin. Stored -1
                            // is reset for users without all-access or the
                            // ViewRequestsNotInAnySite role. Stored -2 is reset for all-access
                            // technicians. For example, an all-access technician with "-2" stored
                            // is moved to "0".
                            if ((siteIdFromPref == 0 && !isAllAccessTech && !isSDAdmin) || (siteIdFromPref == -1 && !isAllAccessTech && !isNotAssocAnySitePermitted) || (siteIdFromPref == -2 && isAllAccessTech)) {
                                fromPref = null;
                                ServiceDeskUtil.getInstance().setUserPreference(accountId, "DASHBOARD-SITE", siteIdBackup);
                                removeOldAndAddNewQueuePreference(request, "");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        fromPref = null;
                    }
                }
                if (fromPref != null && !fromPref.equals("null")) {
                    siteId = fromPref;
                } else {
                    siteId = siteIdBackup;
                }
            }
            long siteIdInLong = Long.parseLong(siteId);
            // 0, -1 and -2 map to the resource-bundle labels "allsites", "organizationdefault" and
            // "allmysite". Any other id is shown by its site name.
            String selectedSiteName = (siteIdInLong == 0) ? bnd.getString("sdp.reports.globalview.allsites") : (siteIdInLong == -1 ? bnd.getString("sdp.admin.org.technician.organizationdefault") : (siteIdInLong == -2 ? bnd.getString("sdp.common.site.allmysite") : ServiceDeskUtil.getInstance().getSiteName(Long.valueOf(siteIdInLong))));
            String viewType = request.getParameter("viewType");

            ArrayList reportWidgets = null;
            // Site and group details are attached on the first load, when no viewType is given, or
            // when sitereq=true.
            boolean siteAndGroupDetailsReq = viewType == null || Boolean.parseBoolean(request.getParameter("sitereq"));
            if (viewType == null) {
                viewType = ManagerialDashBoardUtil.getInstance().getDefaultUserDashboardView();
            }
            // "getConfig" returns only the widgets fragment. Every other action renders the full
            // dashboard page.
            String forwardTo = "getConfig".equals(action) ? "loadWidgets" : "viewDashBoard";
            if (siteAndGroupDetailsReq) {
                JSONArray selectedQueueIdJsonStr = getPrevSelectedQueuesForDashboard(request, siteId);
                request.setAttribute("selectedSite", new JSONObject().put("id", siteId).put("name", selectedSiteName));
                request.setAttribute("selectedGroups", selectedQueueIdJsonStr);
            }
            //default widgetDetails
            boolean hasRequestModuleReports = false;
            boolean hasChangeModuleReports = false;
            JSONObject completeDetailsJson = new JSONObject();
            boolean isAdmin = request.isUserInRole("SDAdmin");
            // Each built-in view checks its own permission, then fills default_widgets,
            // custom_widgets and a total count. assetHome and ProjectHome put the count under
            // "totalwidgets", while Dashboard1 and BirdsView use "totalWidgets".
            if ("assetHome".equals(viewType)) {
                if (isAdmin || sdpAuthUtil.isUserPermitted(request, "ViewInventoryWS")) {
                    List<JSONObject> allWidgets = getDefaultWidgetDetailsForAsset(request, accountId, siteId);
                    reportWidgets = WidgetUtil.getInstance().getWidgetsForAssets(true);
                    completeDetailsJson.put("default_widgets", new JSONArray((List) allWidgets));
                    completeDetailsJson.put("custom_widgets", new JSONArray(reportWidgets));
                    int totalWidgetCount = WidgetUtil.getInstance().getTotalWidgetsCountForAssets();
                    completeDetailsJson.put("totalwidgets", totalWidgetCount);
                } else {
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    // Clears ManagerialDashBoardUtil's permitted-views cache, answers 401 and
                    // forwards to AuthError.
                    ManagerialDashBoardUtil.getInstance().clearPermittedViewsCache();
                    return mapping.findForward("AuthError");
                }
            } else if ("ProjectHome".equals(viewType)) {
                if (ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()) {
                    Map<Integer, DashBoardWidgetDetailsEnum> idVsDashboardEnumMap = ManagerialDashBoardUtil.getInstance().getIdVsDashboardEnumMapForModule("Project");
                    List<JSONObject> allWidgets = getDefaultWidgetDetailsForProject(idVsDashboardEnumMap, accountId, siteId, bnd);
                    reportWidgets = WidgetUtil.getInstance().getWidgetsForProjects(true);
                    completeDetailsJson.put("default_widgets", new JSONArray((List) allWidgets));
                    completeDetailsJson.put("custom_widgets", new JSONArray(reportWidgets));
                    int totalWidgetCount = WidgetUtil.getInstance().getTotalWidgetsCountForProjects();
                    completeDetailsJson.put("totalwidgets", totalWidgetCount);
                } else {
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    ManagerialDashBoardUtil.getInstance().clearPermittedViewsCache();
                    return mapping.findForward("AuthError");
                }
            } else if ("Dashboard1".equals(viewType)) {
                if (isAdmin || sdpAuthUtil.isUserPermitted(request, "ViewRequests")) {
                    Map<Integer, DashBoardWidgetDetailsEnum> idVsDashboardEnumMap = ManagerialDashBoardUtil.getInstance().getIdVsDashboardEnumMapForModule("Request");
                    List<JSONObject> allWidgets = getDefaultWidgetDetailsForDashboard1(idVsDashboardEnumMap, accountId, siteId, bnd);
                    hasRequestModuleReports = true;
                    reportWidgets = WidgetUtil.getInstance().getWidgetsForHelpdesk(true);
                    completeDetailsJson.put("default_widgets", new JSONArray((List) allWidgets));
                    completeDetailsJson.put("custom_widgets", new JSONArray(reportWidgets));
                    int totalWidgetCount = WidgetUtil.getInstance().getTotalWidgetsCountForHelpdesk();
                    completeDetailsJson.put("totalWidgets", totalWidgetCount);
                } else {
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    ManagerialDashBoardUtil.getInstance().clearPermittedViewsCache();
                    return mapping.findForward("AuthError");
                }
            } else if ("BirdsView".equals(viewType)) {
                if (isAdmin || sdpAuthUtil.isUserPermitted(request, "ViewChanges") || sdpAuthUtil.isUserPermitted(request, "ViewProblems")) {
                    reportWidgets = WidgetUtil.getInstance().getWidgetsForProblemAndChange(true);
                    List<JSONObject> allWidgets = getDefaultWidgetDetailsForBirdsView(request, accountId, siteId);
                    hasChangeModuleReports = true;
                    completeDetailsJson.put("default_widgets", new JSONArray((List) allWidgets));
                    completeDetailsJson.put("custom_widgets", new JSONArray(reportWidgets));
                    int totalWidgetCount = WidgetUtil.getInstance().getTotalWidgetsCountForProblemAndChange();
                    completeDetailsJson.put("totalWidgets", totalWidgetCount);
                } else {
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    ManagerialDashBoardUtil.getInstance().clearPermittedViewsCache();
                    return mapping.findForward("AuthError");
                }
            } else if (viewType.startsWith("DashboardView_")) {
                request.setAttribute("viewType", viewType);
                return mapping.findForward("dashboardViewPage");
            } else {
                // An unknown view sends a 400 error and still returns the AuthError forward.
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Wrong viewType : " + viewType);
                return mapping.findForward("AuthError");
            }
            // Only the four built-in views reach this line, so only they are remembered as the
            // user's default view.
            HdServiceDeskUtil.getInstance().setUserPreference(WebClientUtil.getAccountId(), "DASHBOARD-DEFAULT-VIEW", viewType);
            completeDetailsJson.put("viewname", viewType);
            request.setAttribute("PublishBaseUrl", "/DashBoard.do?action=saveConfig");
            request.setAttribute("widgetdetails", completeDetailsJson);
            request.setAttribute("hasRequestModuleReports", hasRequestModuleReports);
            request.setAttribute("hasChangeModuleReports", hasChangeModuleReports);
            // The saved layout of this view, as produced by saveConfig's customization, is passed
            // to the page as "widgetconfig".
            String widgetDimensionJSONString = ManagerialDashBoardUtil.getInstance().getDashboardCustomizationJSON(viewType);
            request.setAttribute("widgetconfig", widgetDimensionJSONString);
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            return mapping.findForward(forwardTo);
        }
    }

    /**
     * Collects each element's "id" as a string, so numeric and string ids compare equal. A missing
     * id becomes "", and a non-object element throws.
     */
    private HashSet<String> getGroupIdSet(JSONArray groupArr) throws Exception {
        HashSet<String> set = new HashSet<>();
        for (int i = 0; i < groupArr.length(); i++) {
            set.add(groupArr.getJSONObject(i).optString("id"));
        }
        return set;
    }

    /**
     * SDAdmin is allowed for any value, without parsing it. Others need numeric input. All-access
     * technicians pass for any id, -1 needs the ViewRequestsNotInAnySite role, and other ids must
     * be among the user's SDP_REQUEST sites. For example, "7" passes only if 7 is in that list.
     */
    private boolean isSiteAllowedForTechnician(String siteId) throws Exception {
        boolean permitted = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
        if (!permitted && siteId != null) {
            Long siteIdInLong = new Long(siteId);
            permitted = ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId());
            if (!permitted) {
                permitted = (siteIdInLong == 0) ? ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId()) : ((siteIdInLong == -1) ? ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite") : ServiceDeskUtil.getInstance().getSites((Long) null, "SDP_REQUEST").contains(siteIdInLong));
            }
        }
        return permitted;
    }

    /**
     * Returns an empty list when the Requests module is disabled. Otherwise it adds one widget
     * JSON per map entry, in the map's iteration order, with the map key as the widget id.
     */
    private List<JSONObject> getDefaultWidgetDetailsForDashboard1(Map idVsDashboardEnumMap, Long accountId, String siteId, SDResourceBundle bnd) throws Exception {
        List<JSONObject> allWidgets = new ArrayList<>();
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Requests")) {
            return allWidgets;
        }
        Iterator<Map.Entry> itr = idVsDashboardEnumMap.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = itr.next();
            Integer id = (Integer) entry.getKey();
            DashBoardWidgetDetailsEnum dashboardEnum = (DashBoardWidgetDetailsEnum) entry.getValue();
            allWidgets.add(dashboardEnum.getWidgetDetailJson(bnd, accountId, siteId, id.toString()));
        }
        return allWidgets;
    }

    /**
     * With Assets enabled, ids 1 to 3 are fixed to All_Assets, WorkStations and Software. Slot 4
     * depends on roles: both ViewContract and ViewPurchaseOrder give PO_Contracts, only
     * ViewContract gives ContractSummaryDetails, only ViewPurchaseOrder gives POSummaryDetails,
     * and neither role leaves it out.
     */
    private List<JSONObject> getDefaultWidgetDetailsForAsset(HttpServletRequest request, Long accountId, String siteId) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        List<JSONObject> allWidgets = new ArrayList<>();
        Integer assetsWidgetId = null;
        JSONObject widgetJson = null;
        if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            assetsWidgetId = 1;
            widgetJson = DashBoardWidgetDetailsEnum.All_Assets.getWidgetDetailJson(bnd, accountId, siteId, assetsWidgetId.toString());
            allWidgets.add(widgetJson);
            assetsWidgetId = 2;
            widgetJson = DashBoardWidgetDetailsEnum.WorkStations.getWidgetDetailJson(bnd, accountId, siteId, assetsWidgetId.toString());
            allWidgets.add(widgetJson);
            assetsWidgetId = 3;
            widgetJson = DashBoardWidgetDetailsEnum.Software.getWidgetDetailJson(bnd, accountId, siteId, assetsWidgetId.toString());
            allWidgets.add(widgetJson);
        }
        assetsWidgetId = 4;
        if (request.isUserInRole("ViewContract") && request.isUserInRole("ViewPurchaseOrder")) {
            widgetJson = DashBoardWidgetDetailsEnum.PO_Contracts.getWidgetDetailJson(bnd, accountId, siteId, assetsWidgetId.toString());
            allWidgets.add(widgetJson);
        } else if (request.isUserInRole("ViewContract")) {
            widgetJson = DashBoardWidgetDetailsEnum.ContractSummaryDetails.getWidgetDetailJson(bnd, accountId, siteId, assetsWidgetId.toString());
            allWidgets.add(widgetJson);
        } else if (request.isUserInRole("ViewPurchaseOrder")) {
            widgetJson = DashBoardWidgetDetailsEnum.POSummaryDetails.getWidgetDetailJson(bnd, accountId, siteId, assetsWidgetId.toString());
            allWidgets.add(widgetJson);
        }
        return allWidgets;
    }

    /**
     * Same pattern as Dashboard1, gated on the Projects module, with map keys used as widget ids.
     */
    private List<JSONObject> getDefaultWidgetDetailsForProject(Map idVsDashboardEnumMap, Long accountId, String siteId, SDResourceBundle bnd) throws Exception {
        List<JSONObject> allWidgets = new ArrayList<>();
        if (ServiceDeskUtil.getInstance().isModuleEnabled("Projects")) {
            Iterator<Map.Entry> itr = idVsDashboardEnumMap.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry entry = itr.next();
                Integer id = (Integer) entry.getKey();
                DashBoardWidgetDetailsEnum dashboardEnum = (DashBoardWidgetDetailsEnum) entry.getValue();
                allWidgets.add(dashboardEnum.getWidgetDetailJson(bnd, accountId, siteId, id.toString()));
            }
        }
        return allWidgets;
    }

    /**
     * Maps each enabled module's view name to the permissions that unlock it. Widget ids come from
     * GlobalViews.VIEWID, and the order follows the rows returned rather than this map.
     */
    private List<JSONObject> getDefaultWidgetDetailsForBirdsView(HttpServletRequest request, Long accountId, String siteId) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        List<JSONObject> allWidgets = new ArrayList<>();
        Map viewsPer = new LinkedHashMap();
        if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            viewsPer.put("ChangeChart", new String[]{"ViewChanges"});
            viewsPer.put("ChangeTypeChart", new String[]{"ViewChanges"});
            viewsPer.put("ChangePlan", new String[]{"ViewChanges"});
            viewsPer.put("UnapprovedChanges", new String[]{"ViewChanges"});
        }
        if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
            viewsPer.put("ProblemChart", new String[]{"ViewProblems"});
        }
        if (ServiceDeskUtil.getInstance().isModuleEnabled("Purchase")) {
            viewsPer.put("PurchaseSummaryPage", new String[]{"SDAdmin"});
        }
        if (ServiceDeskUtil.getInstance().isModuleEnabled("Contracts")) {
            viewsPer.put("ContractSummaryPage", new String[]{"SDAdmin"});
        }
        List keys = new ArrayList(viewsPer.keySet());
        SelectQueryImpl allViews = new SelectQueryImpl(Table.getTable("GlobalViews"));
        allViews.addSelectColumn(Column.getColumn("GlobalViews", "*"));
        // Fetches the GlobalViews rows of the enabled view names only, so disabled modules never
        // produce widgets.
        allViews.setCriteria(new Criteria(Column.getColumn("GlobalViews", "VIEWNAME"), keys.toArray(), QueryConstants.IN));
        DataObject allViewsDO = DataAccessUtil.getInstance().get(allViews);
        Iterator viewIter = allViewsDO.getRows("GlobalViews");
        SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
        while (viewIter.hasNext()) {
            Row curr = (Row) viewIter.next();
            // Stops at the first permitted role, so each view row yields at most one widget. If
            // valueOf or id parsing fails, the error is logged and the next role is tried.
            String[] roles = (String[]) viewsPer.get((String) curr.get("VIEWNAME"));
            if (roles != null) {
                for (int i = 0; i < roles.length; i++) {
                    if (sdpAuthUtil.isUserPermitted(request, roles[i])) {
                        String viewName = (String) curr.get("VIEWNAME");
                        try {
                            DashBoardWidgetDetailsEnum dashboardEnum = DashBoardWidgetDetailsEnum.valueOf(viewName);
                            Integer id = Integer.parseInt(curr.get("VIEWID").toString());
                            allWidgets.add(dashboardEnum.getWidgetDetailJson(bnd, accountId, siteId, id.toString()));
                            break;
                        } catch (Exception ee) {
                            logger.log(Level.WARNING, ee.getMessage());
                        }
                    }
                }
            }
        }
        return allWidgets;
    }

    /**
     * Loads the queues held by the stored query and keeps only those the user may still use. If
     * the list shrank, the preference is rewritten. The result is a JSON array of {id,name}, where
     * id is the queue name in name mode.
     */
    private JSONArray getPrevSelectedQueuesForDashboard(HttpServletRequest request, String siteId) throws Exception {
        JSONArray selectedQueuesJsonArr = new JSONArray();
        String selectedQueueIds = ServiceDeskUtil.getInstance().getUserPreference(request, "DASHBOARD-QUEUEIDS");
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if (selectedQueueIds != null && !selectedQueueIds.isEmpty()) {
            Long queryId = null;
            boolean isQueueNames = false;
            try {
                JSONObject selectedQueueJson = new JSONObject(selectedQueueIds);
                // The ids key wins when positive, otherwise the names key is used, and optLong
                // yields 0 for an absent key. For example, {"queryid_for_names":42} gives 42 in
                // name mode. queryId stays null only when the JSON fails to parse.
                queryId = selectedQueueJson.optLong("queryid_for_ids") > 0 ? selectedQueueJson.optLong("queryid_for_ids") : selectedQueueJson.optLong("queryid_for_names");
                isQueueNames = selectedQueueJson.has("queryid_for_names");
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            if (queryId == null) {
                return selectedQueuesJsonArr;
            }
            List queueList = new ArrayList(DashBoardUtil.getInstance().getUserPreferenceQueuesForQueryId(queryId));
            // In name mode the allowed queues are independent of the site. In id mode they are
            // filtered by the given site.
            List queuesOfLoggedinTech = isQueueNames ? ServiceDeskUtil.getInstance().getUniqueQueueNamesForTechnician(userId) : ServiceDeskUtil.getInstance().getAllowedQueueIdsOfTechnician(userId, siteId);
            logger.log(Level.INFO, " while getting dashboard supportgroup from userpreference, prev selected groups : {0} and user allowed groups : {1}", new Object[]{queueList, queuesOfLoggedinTech});
            String queueNameColName = "QUEUENAME";
            String queryCritColumn = isQueueNames ? queueNameColName : "QUEUEID";
            List prevQueueList = new ArrayList(queueList);
            // retainAll reports whether anything was dropped. For example, stored ids [1,2,3] with
            // allowed [1,3] leave [1,3], which is stored as a new query.
            boolean modified = queueList.retainAll(queuesOfLoggedinTech);
            if (modified) {
                logger.log(Level.INFO, "userpreference dashboard supportgroup had removed supportgroup detail.");
                // When nothing survives, the preference is cleared, a system log entry is written
                // and an empty array is returned.
                if (queueList.isEmpty()) {
                    removeOldAndAddNewQueuePreference(request, "");
                    ServiceDeskUtil.getInstance().populateSystemLog("Dashboard", "", "Previous SupportGroup selection : " + prevQueueList + " seems to be completely changed", "", 2, 1);
                    return selectedQueuesJsonArr;
                }
                try {
                    // If storing the new query fails, the error is only printed and the filtered
                    // list is still returned for this request.
                    Object newQueryId = insertAndGetQueryIdForSelectedQueues(queueList, queryCritColumn);
                    String jsonKey = isQueueNames ? "queryid_for_names" : "queryid_for_ids";
                    removeOldAndAddNewQueuePreference(request, new JSONObject().put(jsonKey, newQueryId).toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (queueList.isEmpty()) {
                return selectedQueuesJsonArr;
            }
            DataObject allQueueDObj = ServiceDeskUtil.getInstance().getAllQueuesDOFromCache();
            int queueListLen = queueList.size();
            // The array type must match the column, String[] for names and Long[] for ids, because
            // the criteria values are compared against that column.
            Iterator itr = allQueueDObj.getRows("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", queryCritColumn), queueList.toArray(isQueueNames ? new String[queueListLen] : new Long[queueListLen]), QueryConstants.IN, false));
            String idKey = "id";
            String nameKey = "name";
            // Keyed by id or name, so several QueueDefinition rows sharing a name collapse into
            // one entry, holding the last row's details, while insertion order is kept.
            Map hm = new LinkedHashMap();
            Row r;
            JSONObject details;
            Object idOrName;
            while (itr.hasNext()) {
                r = (Row) itr.next();
                details = new JSONObject();
                idOrName = r.get(queryCritColumn);
                details.put(idKey, idOrName);
                details.put(nameKey, (String) r.get(queueNameColName));
                hm.put(idOrName, details);
            }
            selectedQueuesJsonArr = new JSONArray(hm.values());
        }
        return selectedQueuesJsonArr;
    }

    /**
     * Stores a new group selection for the given site. Blank or "-1" clears it, "-2" and "0" store
     * allowed names, and other sites store allowed ids. Any exception, such as a non-numeric id,
     * answers 412.
     */
    private void addSupportGroupsIntoUserPreference(HttpServletRequest request, HttpServletResponse response, String siteIdStr, String queueIdStr) throws Exception {
        try {
            String queryId_json = "";
            if (!queueIdStr.isEmpty() && !"-1".equals(queueIdStr)) {
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                String key, critCol;

                List critValues = new ArrayList();
                if ("-2".equals(siteIdStr) || "0".equals(siteIdStr)) {
                    key = "queryid_for_names";
                    critCol = "QUEUENAME";

                    List<String> queuesOfLoggedinTech = ServiceDeskUtil.getInstance().getUniqueQueueNamesForTechnician(userId);
                    // Only logged. Processing continues, so every requested name is then dropped
                    // and an empty selection query is stored.
                    if (queuesOfLoggedinTech.isEmpty()) {
                        logger.log(Level.SEVERE, "QueueDetails for Loggedin User is Empty. Not proceeding to store the input queueIdStr into ACUserPreference");
                    }
                    String[] queueNames = queueIdStr.split(",");

                    for (String queueName : queueNames) {
                        if (queuesOfLoggedinTech.contains(queueName)) {
                            critValues.add(queueName);
                        }
                    }
                } else {
                    key = "queryid_for_ids";
                    critCol = "QUEUEID";

                    String[] queueIdArr = queueIdStr.split(",");
                    List<Long> allowedQueueIdsForTech = ServiceDeskUtil.getInstance().getAllowedQueueIdsOfTechnician(userId, siteIdStr);

                    for (String queueIdInputStr : queueIdArr) {
                        // A non-numeric entry throws NumberFormatException here, which the catch
                        // below turns into a 412 response.
                        Long queueId = Long.valueOf(queueIdInputStr);
                        if (allowedQueueIdsForTech.contains(queueId)) {
                            critValues.add(queueId);
                        }
                    }
                }

                // Called even when no requested group was allowed, so the stored query may have an
                // empty IN list.
                Object queryId = insertAndGetQueryIdForSelectedQueues(critValues, critCol);
                queryId_json = new JSONObject().put(key, queryId).toString();
            }
            removeOldAndAddNewQueuePreference(request, queryId_json);
        } catch (Exception e) {
            e.printStackTrace();
            response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "Invalid value in queueIds param");
        }
    }

    /**
     * Builds an IN query on QueueDefinition over the given column and saves it through QueryUtil
     * and ResourcesUtil. It returns the new QUERYID as a Long, or "" when no select-query row was
     * produced.
     */
    private Object insertAndGetQueryIdForSelectedQueues(Collection critValues, String critColumnName) throws Exception {
        SelectQuery select = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        int len = critValues.size();
        // toArray throws ArrayStoreException if the values do not match the column type: String
        // for QUEUENAME, Long otherwise.
        Object[] queueCritValArr = critColumnName.equals("QUEUENAME") ? Arrays.copyOf(critValues.toArray(new String[len]), len) : Arrays.copyOf(critValues.toArray(new Long[len]), len);
        select.setCriteria(new Criteria(Column.getColumn("QueueDefinition", critColumnName), queueCritValArr, QueryConstants.IN, false));
        DataObject selectQueryDObj = ResourcesUtil.getInstance().constructDataObject();
        Row selectQueryRow = QueryUtil.addSelectQueryIntoDO(select, selectQueryDObj);
        if (selectQueryRow != null) {
            ResourcesUtil.getInstance().add(selectQueryDObj);
            return (Long) selectQueryRow.get("QUERYID");
        } else {
            return "";
        }
    }

    /**
     * Deletes the SelectQuery referenced by the current preference before writing the new value,
     * so each rewrite leaves at most the new query referenced. A failed delete is only printed,
     * and the preference is still written.
     */
    private void removeOldAndAddNewQueuePreference(HttpServletRequest request, String queryId_json) {
        try {
            String selectedQueueIds = ServiceDeskUtil.getInstance().getUserPreference(request, "DASHBOARD-QUEUEIDS");
            if (selectedQueueIds != null && !selectedQueueIds.isEmpty()) {
                try {
                    JSONObject selectedQueueJson = new JSONObject(selectedQueueIds);
                    // Uses the same key precedence as getPrevSelectedQueuesForDashboard, so it
                    // removes the query that the reader would have used.
                    long queryId = selectedQueueJson.optLong("queryid_for_ids") > 0 ? selectedQueueJson.optLong("queryid_for_ids") : selectedQueueJson.optLong("queryid_for_names");
                    //removing the existing queryId if it exists and is a valid queryId
                    if (queryId > -1) {
                        logger.log(Level.INFO, "Going to delete the queryId : {0} for updating the DASHBOARD-QUEUEIDS", queryId);
                        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryId, QueryConstants.EQUAL));
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
            ServiceDeskUtil.getInstance().setUserPreference(request, "DASHBOARD-QUEUEIDS", queryId_json);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }
}
