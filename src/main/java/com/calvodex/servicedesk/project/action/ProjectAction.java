/*
 * Handles requests for the projects tab. It first checks tab permission, then wraps the request
 * and lets ProjectUtil.commonExecute do the main work, which returns a forward name. That name is
 * then adjusted by the from and submitaction parameters and by the user's saved default projects
 * view. The saved view is read and written only when the ProjectsViewPersonalization global config
 * is enabled. The action ends with a Struts forward, a redirect ActionForward or a direct response
 * redirect.
 */
package com.calvodex.servicedesk.project.action;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.form.ProjectForm;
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

/**
 * Action file to handle the different project link requests.
 * 
 */
public class ProjectAction extends Action
{
	private Logger logger = Logger.getLogger(ProjectAction.class.getName());

	/**
	 * Method to handle the request to show the Main ProjectPage with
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
		// Checked before the request is wrapped or any attribute is set, so a denied user gets
		// only the AuthError forward.
		if (!ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab())
		{
			return mapping.findForward("AuthError");
		}

		SDRequestWrapper request = new SDRequestWrapper(req);
		request.setAttribute("TAB_SELECT", "sdp.header.projects");

		String from = request.getParameter("from");
		String submit = request.getParameter("submitaction");
		String projectsDefaultView = null;
		// Boolean.valueOf yields false for null or any text other than "true" (ignoring case), so
		// personalization is off unless the config says exactly that.
		Boolean projectsDefaultViewEnabled = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IsEnabled", "ProjectsViewPersonalization"));

		if (projectsDefaultViewEnabled)
		{
			// Read before commonExecute runs, so it holds the preference as stored before this
			// request.
			projectsDefaultView = ServiceDeskUtil.getInstance().getUserPreference(req, "ProjectsDefaultView");
		}
		String returnTo = ProjectUtil.getInstance().commonExecute(request);
		if ("ViewProject".equals(submit))
		{
			// Needs a numeric projectid parameter whenever submitaction is ViewProject.
			CommonUtil.getInstance().setNavigationDetailsInRequest(req, "project", new Long(request.getParameter("projectid")));
		}

		// With from=gantt, only a ProjectList result is turned into RefreshGanttBar, while
		// from=gantt_Inline overrides any result; for example, from=gantt_Inline with returnTo
		// ViewProject still ends as RefreshGanttBar.
		if ("gantt".equals(from) && "ProjectList".equals(returnTo))
		{
			returnTo = "RefreshGanttBar";
		}
		if ("gantt_Inline".equals(from))
		{
			returnTo = "RefreshGanttBar";
		}

		if ("RecentUpdates".equals(returnTo))
		{
			if (projectsDefaultViewEnabled)
			{
				ServiceDeskUtil.getInstance().setUserPreference(req, "ProjectsDefaultView", "RecentUpdateView");
			}
		}
		else if ("ProjectList".equals(returnTo))
		{
			// An explicit filter parameter wins; otherwise the filter saved in the user's
			// preferences is used.
			if (request.getParameter("filter") != null)
			{
				req.setAttribute("Project_Filter", request.getParameter("filter"));
			}
			else
			{
				req.setAttribute("Project_Filter", ServiceDeskUtil.getInstance().getUserPreference(req, "Project_Filter"));
			}
			if (projectsDefaultViewEnabled)
			{
				// An explicit ListView request saves ProjectsListView as the default; otherwise a
				// saved GanttView forwards to GanttAction, and a saved RecentUpdateView replaces
				// the target with the name ProjectHistoryUtils returns.
				if ("ListView".equals(submit))
				{
					ServiceDeskUtil.getInstance().setUserPreference(req, "ProjectsDefaultView", "ProjectsListView");
				}
				else
				{
					if ("GanttView".equals(projectsDefaultView))
					{
						return mapping.findForward("GanttAction");
					}
					else if ("RecentUpdateView".equals(projectsDefaultView))
					{
						returnTo = ProjectHistoryUtils.getInstance().getRecentUpdtesMap(request);
					}
				}
			}
		}

		// After adding a project, the browser is redirected to the new project's view URL; this
		// relies on commonExecute having put a ProjectForm attribute that carries the new id.
		if ("ViewProject".equals(returnTo) && "AddNew".equals(submit))
		{
			ProjectForm projectForm = (ProjectForm) request.getAttribute("ProjectForm");
			ActionForward newAf = new ActionForward("/ProjectAction.do?submitaction=ViewProject&projectid=" + projectForm.getProjectid());
			newAf.setRedirect(true);
			return newAf;
		}
		else if ("NewProject".equals(returnTo))

		{
			// Returning null tells Struts not to forward, because sendRedirect has already
			// answered the response.
			response.sendRedirect("/ProjectAction.do?submitaction=NewProject");
			return null;
		}
		// Any other name, including ones changed above, is resolved through the action mapping.
		return mapping.findForward(returnTo);
	}

}
