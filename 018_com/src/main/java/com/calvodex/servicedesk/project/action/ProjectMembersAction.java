/*
 * Adds, updates or deletes project members through the members singleton, chosen by the
 * "submitaction" parameter. Whichever action runs, the handler's outcome is not used for routing,
 * and the members list forward is returned whenever execute finishes normally.
 */
package com.calvodex.servicedesk.project.action;

import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.util.ProjectMembersUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ProjectMembersAction extends Action {
private  Logger logger = Logger.getLogger(ProjectMembersAction.class.getName());

      public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws Exception {   
      SDRequestWrapper request = new SDRequestWrapper(req);
      String submit = request.getParameter("submitaction");    
      request.setAttribute("TAB_SELECT","sdp.header.projects");
      // A missing or unknown action changes nothing and still shows the list.
      if(  "AddNew".equals(submit))   {
          ProjectMembersUtil.getInstance().addProjectMembers(request);          
      }else if(  "UpdateMember".equals(submit)) {
          ProjectMembersUtil.getInstance().updateProjectMember(request);          
      } else if( "DeleteMember".equals(submit))   {
          ProjectMembersUtil.getInstance().deleteProjectMember(request);          
      }      
      // An exception from a handler propagates out of execute, so this forward is reached only
      // after success.
      return mapping.findForward("ProjectMembersList");
    }
}
