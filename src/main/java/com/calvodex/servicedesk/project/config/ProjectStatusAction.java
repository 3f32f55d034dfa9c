/*
 * Dispatches project-status admin requests on the "submitaction" parameter, but only for users
 * with the SDAdmin role while the Projects module is enabled. Adding and updating run only on
 * POST. Viewing goes through ProjectConfigUtil, and "AddProjectStatus" picks a fixed forward.
 */
package com.calvodex.servicedesk.project.config;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ProjectStatusAction extends Action
{
	private Logger logger = Logger.getLogger(ProjectStatusAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws Exception {

		String requestMethod = req.getMethod();
		Boolean isPermitted = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
		Boolean isEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("Projects");
		if(isPermitted && isEnabled)
		{
			SDRequestWrapper request = new SDRequestWrapper(req);
			String submit = request.getParameter("submitaction");
			// This is the default forward when submitaction is absent or matches no branch.
			String returnTo = "ProjectStatusList";

			request.setAttribute("TAB_SELECT", "sdp.header.admin");

			if("AddNew".equals(submit))
			{
				// Adding changes data, so any method other than POST gets AuthError before
				// ProjectConfigUtil is called.
				if (!"POST".equalsIgnoreCase(requestMethod))
				{
					return mapping.findForward("AuthError");
				}

				// ProjectConfigUtil returns the forward name itself.
				returnTo = ProjectConfigUtil.getInstance().addProjectStatus(request);
			}
			else if("ViewProjectStatus".equals(submit))
			{
				returnTo = ProjectConfigUtil.getInstance().viewProjectStatus(request);
			}
			else if("UpdateProjectStatus".equals(submit))
			{
				// This applies the same POST-only rule as AddNew.
				if (!"POST".equalsIgnoreCase(requestMethod))
				{
					return mapping.findForward("AuthError");
				}

				returnTo = ProjectConfigUtil.getInstance().updateProjectStatus(request);
			}
			else if("AddProjectStatus".equals(submit))
			{
				returnTo = "AddProjectStatus";
			}

			return mapping.findForward(returnTo);
		}
		else
		{
			// This is reached when the role is missing or the module is disabled.
			return mapping.findForward("AuthError");
		}
	}
}
