/*
 * Handles a drill-down into the project list. It refuses with AuthError when the Projects module
 * is disabled. It then copies the search column and search value into the ProjectListView state.
 * Finally it forwards to the list page, or to the auth-error page when the user cannot view the
 * projects tab.
 */
package com.calvodex.servicedesk.project.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ProjectsDrillDownAction extends Action{
    
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws Exception {
        Boolean isEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("Projects");
            if(! isEnabled){
                return mapping.findForward("AuthError");
            }
        SDRequestWrapper request = new SDRequestWrapper(req);
        request.setAttribute("TAB_SELECT","sdp.header.projects");
        ViewContext viewCtx = ViewContext.getViewContext("ProjectListView", "ProjectListView", req);
        viewCtx.setStateParameter("SEARCH_COLUMN",request.getParameter("columnNames"));
        // columnValues is read from the raw query string and URL-decoded as UTF-8. Only the text
        // between the first and second '=' is kept, a missing value becomes "", and the last
        // matching parameter wins.
        String params[] = req.getQueryString().split("&");
        for(int i=0; i<params.length; i++){
            if(params[i].startsWith("columnValues")){
                String[] pair = params[i].split("=", -1);
                viewCtx.setStateParameter("SEARCH_VALUE", pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
            }
        }
        // The search state is stored before this check, so it is set even when access is refused.
        if(ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()){
            return new ActionForward("/project/ProjectListView.jsp");
        }
        
        return new ActionForward("/jsp/AuthError.jsp?module=dashboard");
    }

}
