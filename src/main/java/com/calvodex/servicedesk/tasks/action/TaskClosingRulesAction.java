/*
 * Serves the task closing rules admin page: depending on the submitaction parameter it either
 * loads the mandatory fields into the request or saves them through the shared
 * TaskClosingRulesUtil instance, then shows the same view.
 */
package com.calvodex.servicedesk.tasks.action;

import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class TaskClosingRulesAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws Exception
	{
		SDRequestWrapper request = new SDRequestWrapper(req);
		// Marks the admin header tab as selected on the rendered page.
		request.setAttribute("TAB_SELECT","sdp.header.admin");
		String submit = request.getParameter("submitaction");
		// A missing or unrecognised submitaction skips both branches, so the page is rendered
		// without loading or saving anything.
		if("viewClosingRules".equals(submit))
		{
			TaskClosingRulesUtil.getInstance().loadMandatoryFieldsInRequest(request);
		}
		else if("saveClosingRules".equals(submit))
		{
			TaskClosingRulesUtil.getInstance().saveTaskMandatoryFields(request);
		}
		return mapping.findForward("TaskClosingRules");
	}
}
