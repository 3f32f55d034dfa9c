/*
 * Routes project requests by their "submitaction" parameter to the project, comment, history and
 * permission singletons, each handler returning the name of the forward to show. Nothing runs
 * unless the "Projects" module is enabled. An unmatched or missing action keeps the default
 * "ProjectList", and the "from" parameter can then rewrite the result to "RefreshGanttBar". When
 * the final result is still "ProjectList", a status filter is set on the request for the list page
 * before the name is resolved through the mapping.
 */
package com.calvodex.servicedesk.project.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.util.ProjectCommentUtil;
import com.calvodex.servicedesk.project.util.ProjectHistoryUtils;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ProjectAction extends Action {
private  Logger logger = Logger.getLogger(ProjectAction.class.getName());
  
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws Exception {
        
         Boolean isEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("Projects");
        // A disabled module returns "AuthError" before any parameter is read or any handler runs.
        if(!isEnabled) {
           return mapping.findForward("AuthError");
         }
        SDRequestWrapper request = new SDRequestWrapper(req);
        String submit = request.getParameter("submitaction");
        String from=request.getParameter("from");
        // Also kept when "NewProject" is asked for but the permission check fails.
        String returnTo = "ProjectList" ;
        request.setAttribute("TAB_SELECT","sdp.header.projects");
        if(  "AddNew".equals(submit) || "SaveAndAddNew".equals(submit))  {
            returnTo = ProjectUtil.getInstance().addProject(request);                                     
        }else if(  "UpdateProject".equals(submit)) {
            returnTo = ProjectUtil.getInstance().updateProject(request);                    
        } else if( "DeleteProject".equals(submit))   {
            returnTo = ProjectUtil.getInstance().deleteProject(request);  
        } else if( "ViewProject".equals(submit) || "EditProject".equals(submit))  {
            returnTo = ProjectUtil.getInstance().viewProject(request);
             if("ViewProject".equals(submit))
            {
               // Only for viewing, not editing; "projectid" must parse as a number or new Long
               // throws NumberFormatException.
               CommonUtil.getInstance().setNavigationDetailsInRequest(req, "project", new Long(request.getParameter("projectid")));
           }
            
        } else if( "viewComments".equals(submit))   {
            returnTo = ProjectCommentUtil.getInstance().viewProjectComments(request);
        } else if( "addComment".equals(submit))   {
            returnTo = ProjectCommentUtil.getInstance().addProjectComment(request);
        } else if( "updateComment".equals(submit))   {
            returnTo = ProjectCommentUtil.getInstance().updateProjectComment(request);
        } else if( "deleteComment".equals(submit))   {
            returnTo = ProjectCommentUtil.getInstance().deleteProjectComment(request)  ;        
        } else if( "ViewHistory".equals(submit))   {
            returnTo = ProjectUtil.getInstance().viewProjectHistory(req)  ;        
        }else if( "RecentUpdates".equals(submit))   {
            // Like history viewing, this handler gets the raw request, not the wrapper.
            returnTo = ProjectHistoryUtils.getInstance().getRecentUpdtesMap(req);
        }else if("NewProject".equals(submit) ) {                    
            // Checked with no project id, since a new project has none yet.
            Boolean isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo(request, "AddProject", null, null);
            if(isPermitted) {
                returnTo = "AddProject";                            
            }          
        }
        // Rewrites only the default list result, so a gantt request that ran a handler keeps that
        // handler's result.
        if("gantt".equals(from) && returnTo.equals("ProjectList")){
            returnTo= "RefreshGanttBar";
        }
        if("gantt_Inline".equals(from) ){
            // Runs after the other rewrite and overrides any result.
            returnTo= "RefreshGanttBar";
        }
      // Placed after the rewrites, so a request rewritten to "RefreshGanttBar" gets no filter.
      if("ProjectList".equals(returnTo)){
          // An explicit "projectlist_filter" parameter, even an empty one, wins over the user's
          // stored preference.
          if(request.getParameter("projectlist_filter")!=null){
              req.setAttribute("ProjectList_StatusFilter", request.getParameter("projectlist_filter"));
          }else{
              req.setAttribute("ProjectList_StatusFilter", ServiceDeskUtil.getInstance().getUserPreference(req,"ProjectList_StatusFilter"));
          }
      }
        return mapping.findForward(returnTo);
    }
}
