/*
 * Routes milestone requests by their "submitaction" parameter to the milestone, milestone-comment
 * and permission singletons, each handler returning the name of the forward to show. An unmatched
 * or missing action keeps the default "MileStoneList". After dispatch the "from" parameter can
 * rewrite that name: "project" and "gantt" only rewrite a "ProjMileStoneList" result, while
 * "gantt_Inline" forces "RefreshGanttBar" whatever the handler returned. The final name is
 * resolved through the Struts mapping.
 */
package com.calvodex.servicedesk.project.action;

import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.util.MileStoneCommentUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MileStoneAction extends Action {
private  Logger logger = Logger.getLogger(MileStoneAction.class.getName());

  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws Exception {
        // Most handlers get this wrapper, but history viewing and navigation details are given the
        // raw request.
        SDRequestWrapper request = new SDRequestWrapper(req);
        String submit = request.getParameter("submitaction");
        String from=request.getParameter("from");
        // Also kept when "NewMileStone" is asked for but the permission check fails.
        String returnTo = "MileStoneList" ;
        request.setAttribute("TAB_SELECT","sdp.header.projects");
        if(  "AddNew".equals(submit) || "SaveAndAddNew".equals(submit))  {
            returnTo = MileStoneUtil.getInstance().addMileStone(request);          
        }else if(  "UpdateMileStone".equals(submit)) {
            returnTo = MileStoneUtil.getInstance().updateMileStone(request);          
        } else if( "DeleteMileStone".equals(submit))   {
            returnTo = MileStoneUtil.getInstance().deleteMileStone(request);          
        } else if( "ViewMileStone".equals(submit) || "EditMileStone".equals(submit))  {
            returnTo = MileStoneUtil.getInstance().viewMileStone(request);
            if("ViewMileStone".equals(submit)){
            // Only for viewing, not editing; the "milestoneid" parameter must parse as a number or
            // new Long throws NumberFormatException.
            CommonUtil.getInstance().setNavigationDetailsInRequest(req, "milestone", new Long(request.getParameter("milestoneid")));
        }
        } else if( "viewComments".equals(submit))   {
            returnTo = MileStoneCommentUtil.getInstance().viewMileStoneComments(request);
        } else if( "addComment".equals(submit))   {
            returnTo = MileStoneCommentUtil.getInstance().addMileStoneComment(request);
        } else if( "updateComment".equals(submit))   {
            returnTo = MileStoneCommentUtil.getInstance().updateMileStoneComment(request);
        } else if( "deleteComment".equals(submit))   {
            returnTo = MileStoneCommentUtil.getInstance().deleteMileStoneComment(request)  ;        
        } else if( "ViewHistory".equals(submit))   {
            returnTo = MileStoneUtil.getInstance().viewMileStoneHistory(req)  ;        
        } else if( "ViewMileStoneTasks".equals(submit))   {
            // No lookup here; the task view is chosen by forward name alone.
            returnTo = "ViewMileStoneTasks";
        } else if("NewMileStone".equals(submit) ) {                    
            // Checks the "AddMileStone" permission against the project given by "projectid", which
            // must be numeric.
            Boolean isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo(request, "AddMileStone", new Long(request.getParameter("projectid")), null);
            if(isPermitted) {
                returnTo = "AddMileStone";                            
            }          
        }
         // Both from-based rewrites touch only the project-level milestone list result; every
         // other result passes through.
         if("project".equals(from) && returnTo.equals("ProjMileStoneList")){
            returnTo= "MileStoneList";
        }
        if("gantt".equals(from) && returnTo.equals("ProjMileStoneList")){
            returnTo= "RefreshGanttBar";
        }
          // Runs last, so it overrides even a handler's result or a denied permission.
          if("gantt_Inline".equals(from) ){
            returnTo= "RefreshGanttBar";
        }
        logger.log(Level.INFO,"returnTo--->"+returnTo);
        return mapping.findForward(returnTo);
    }
  
}
