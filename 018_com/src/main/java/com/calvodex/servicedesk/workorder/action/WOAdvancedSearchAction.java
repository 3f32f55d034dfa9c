/*
 * Prepares the request advanced-search page and runs the search when the form asks for one.
 * Requesters and sessions without a user type are sent to the error page. Otherwise the module is
 * fixed to 1, and filter columns and a technician list limited to the user's sites are exposed as
 * request attributes. A search parameter triggers woSearchUtil.createCVSQL, and afterwards the
 * cached query ID from that same utility is mapped to a filter view name.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.CustomFilterForm;
import com.calvodex.servicedesk.workorder.util.WOAdvancedSearchUtil;

import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WOAdvancedSearchAction extends Action {
    /**
     * Both fields are set per instance in the constructor; woSearchUtil is the shared
     * WOAdvancedSearchUtil instance.
     */
    private Logger logger;
    private WOAdvancedSearchUtil woSearchUtil;
    
    public WOAdvancedSearchAction() {
        this.logger = Logger.getLogger(WOAdvancedSearchAction.class.getName());
        this.woSearchUtil = WOAdvancedSearchUtil.getInstance();
    }
    
    public ActionForward execute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final Locale locale = ResourcesUtil.getInstance().getLocale(request);
        final SDResourceBundle bnd = new SDResourceBundle(locale);
        final String userType = HdServiceDeskUtil.getInstance().getUserType();
        // A null user type is rejected the same way as a requester.
        if (userType == null || userType.equals("Requester")) {
            request.setAttribute("ErrorMsg", bnd.getString("sdp.common.header.autherror"));
            return mapping.findForward("AuthError");
        }
        final CustomFilterForm filterForm = (CustomFilterForm)(Object)form;
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));
        // The module ID is fixed at "1" and used three ways: as a Long on the form, as an int for
        // the column lookup and as a string attribute.
        final String mid = "1";
        filterForm.setModuleID(new Long(mid));
        request.setAttribute("filter_columns", WorkOrderUtil.getInstance().getColumnDetailsForFilter(Integer.parseInt(mid), locale));
        request.setAttribute("moduleID", mid);
        final String searchFilter = filterForm.getSearchFilter();
        final String searchHideFilter = filterForm.getSearchHideFilter();
        String operation = null;
        // Either filter value triggers a search; the hide variant also tells the page to hide the
        // filter panel.
        if (searchFilter != null || searchHideFilter != null) {
            operation = "Search";
            if (searchHideFilter != null) {
                request.setAttribute("hideFilter", "true");
            }
        }
        final Long userID = HdServiceDeskUtil.getInstance().getUserId();
        final Map sites = HdServiceDeskUtil.getInstance().getUserSites(userID);
        Map techs = null;
        // When the user has sites, technicians are restricted to those site keys; a null map means
        // all technicians are listed.
        if (sites != null) {
            request.setAttribute("userSites", sites);
            techs = HdServiceDeskUtil.getInstance().getTechniciansForSites(sites.keySet(), false);
        }
        else {
            techs = HdServiceDeskUtil.getInstance().getAllTechnician();
        }
        HdServiceDeskUtil.getAsArrayList(techs, request, "technicianArrayList");
        if (operation != null && operation.equals("Search")) {
            // SQL is built only on a search, but the cache is read below on every request.
            this.woSearchUtil.createCVSQL(request, filterForm);
        }
        // Read whether or not a search ran in this request. viewName is set only when the query
        // maps to a filter, e.g. filter 42 gives "42_MyView".
        final Long queryID = this.woSearchUtil.getAdvSearchCacheInfo();
        if (queryID != null) {
            final Long filterId = this.woSearchUtil.getFilterIDFromQID(queryID);
            if (filterId != null) {
                request.setAttribute("viewName", filterId + "_MyView");
            }
        }
        // Marks the page as coming from advanced search before the success forward.
        request.setAttribute("forwardedFrom", "advancedsearch");
        return mapping.findForward("success");
    }
}
