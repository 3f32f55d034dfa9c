/*
 * A Struts action that opens the project import page. It forwards to chooseMppFile when the user
 * may add projects, and to AuthError otherwise. The projects tab is marked selected in both cases.
 */
package com.calvodex.servicedesk.project.action;

import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ImportProjectAction extends Action{

	private static Logger logger = Logger.getLogger(ImportProjectAction.class.getName());

	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws Exception{
		String forward = "AuthError";
		request.setAttribute("TAB_SELECT", "sdp.header.projects");
		// Only the AddProject permission is checked, with the other three arguments null, so no
		// project context applies.
		Boolean isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject", null, null, null);
		if(isPermitted) 
		{
			forward = "chooseMppFile";
		}
		return mapping.findForward(forward);
	}

}
