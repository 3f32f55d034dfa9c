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

/**
 * Action file to handle request for ProjectMembers Page
 * 
 */
public class ProjectMembersAction extends Action
{
	private Logger logger = Logger.getLogger(ProjectMembersAction.class.getName());

	/**
	 * Method to handle the request to show the Main ProjectMembersPage with
	 * corresponding layout
	 * 
	 * @param mapping
	 * @param form
	 * @param req
	 * @param response
	 * @return ActionFoward
	 * @throws Exception
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws Exception
	{
		// Whatever submitaction is, the work is done in commmonExecute and the ProjectMembersList
		// forward is always returned.
		SDRequestWrapper request = new SDRequestWrapper(req);
		request.getParameter("submitaction");
		request.setAttribute("TAB_SELECT", "sdp.header.projects");

		ProjectMembersUtil.getInstance().commmonExecute(request);

		return mapping.findForward("ProjectMembersList");
	}

}
