/*
 * Handles GET requests for a list view module's custom filter page. It first checks that the
 * current user may add filters for the module named in the request parameter. It then sets page
 * attributes such as the selected tab or custom module details and forwards to the shared filter
 * JSP. Users without permission, and failures while resolving account or licence data, are
 * redirected to the auth error page.
 */
package com.calvodex.servicedesk.customfilter;

import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ListViewFilterAction extends HttpServlet {

    /**
     * Maps module names to the list view link passed to the page as cclink, filled once when the
     * class loads.
     */
    private static final HashMap<String,String> FORWARD_LINKS_MAP = new HashMap<>();

    static {
        FORWARD_LINKS_MAP.put("project", "ProjectListView");
        FORWARD_LINKS_MAP.put("change","ChangesList");
        FORWARD_LINKS_MAP.put("request","WOListView");

        // The licence check runs only at class load, so the account contract entry exists only if
        // the deployment was MSP or SCP at that moment.
        if (ServiceDeskUtil.isMSPOrSCP()) {
            FORWARD_LINKS_MAP.put("accountcontract","ViewOtherContractView");
        }
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        long userid = 0L;
        try {
            userid = ServiceDeskUtil.getInstance().getUserId();
        } catch (Exception e1) {
            // A failed user lookup escapes as an unchecked exception rather than a redirect.
            throw new RuntimeException(e1);
        }
        String module = request.getParameter("module");
        if (CustomFilterUtil.getInstance().isAllowedToAddFilter(userid, module)) {
            if ("project".equalsIgnoreCase(module)) {
                request.setAttribute("TAB_SELECT", "sdp.header.projects");
                try{
                	ServiceDeskUtil.getInstance();
                	if(ServiceDeskUtil.isMSPLicense() && !ServiceDeskUtil.getInstance().isTechnician()){
                        // A null account ID makes the toString call below throw, and the catch
                        // turns that into an auth error redirect.
                        Long userAccount=MSPFactory.getAccountUtil().getRequesterAccount(userid);                        
                        request.getSession().setAttribute("WF_ACCOUNTID",userAccount.toString());
                	}
                } catch (Exception e) {
                	response.sendRedirect("/jsp/AuthError.jsp");
                	return;
                }
            }
            else if ("task".equalsIgnoreCase(module)) {
                request.setAttribute("TAB_SELECT", "sdp.header.home");
            }
            else if ("change".equalsIgnoreCase(module)) {
                request.setAttribute("TAB_SELECT", "sdp.header.changes");
            }
            else if ("request".equals(module)) {
                request.setAttribute("TAB_SELECT", "sdp.header.requests");
            }
            else if ("solution".equals(module)) {
            	request.setAttribute("TAB_SELECT", "sdp.solutions.managetopics.solutions");
            }
            else if(Entity.getByName(module).isDynamicEntity()){
                SDModule moduleDetail = SDModuleUtil.getModuleDetails(module);
                // With no module details the page is still forwarded, only without the tab and
                // custom module attributes.
                if(moduleDetail != null){
                    request.setAttribute("tabName",moduleDetail.getDisplayPluralName());
                    request.setAttribute("moduleId",moduleDetail.getId());
                    request.setAttribute("module_plural_name",moduleDetail.getApiPluralName());
                    request.setAttribute("isCustomModule",moduleDetail.isCustomModule());
                }
            }
            else {
                // Only account contract under MSP or SCP gets a tab here: an MSP licence selects
                // the admin tab, otherwise the contracts tab; any other module in this branch
                // forwards with no tab selected.
                try{
                	ServiceDeskUtil.getInstance();
                	if(ServiceDeskUtil.isMSPOrSCP()){
                		if("accountcontract".equalsIgnoreCase(module)) {
	                        	ServiceDeskUtil.getInstance();
	                                if (ServiceDeskUtil.isMSPLicense()) {
	                                    request.setAttribute("TAB_SELECT", "sdp.header.admin");
	                                } else {
	                                    request.setAttribute("TAB_SELECT", "sdp.header.contracts");
	                                }
	                	}
                	}
                }catch (Exception e) {
                	response.sendRedirect("/jsp/AuthError.jsp");
                	return;
                }
            }
            // Null for modules absent from the map, such as task or solution, so cclink is set to
            // null.
            String ccLink = FORWARD_LINKS_MAP.get(module);
            request.setAttribute("cclink",ccLink);
            request.setAttribute("isPrefColsEnabled",CustomFilterUtil.isPreferredColumnsEnabled(module));
            request.setAttribute("isCustomViewFeatureEnabled", CustomFilterUtil.isCustomViewFeatureEnabled(module));

            RequestDispatcher dispatcher =    request.getRequestDispatcher("/common/CustomFilter.jsp");
            dispatcher.forward(request, response);
        }
        else {
            response.sendRedirect("/jsp/AuthError.jsp");
        }
    }
}
