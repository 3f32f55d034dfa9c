/*
 * Struts action for the admin task-template screens: selectTemplate and
 * updateReqTemplateTriggerTasks write their reply or update directly and return null, and any
 * other submitaction goes through TemplateTaskUtils.commonExecute, whose result names the forward.
 */
package com.adventnet.servicedesk.tasks.action;

import com.adventnet.servicedesk.tasks.TemplateTaskUiUtils;
import com.adventnet.servicedesk.tasks.TemplateTaskUtils;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class TaskTemplateAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// Set on every path, including those that return null.
		request.setAttribute("TAB_SELECT","sdp.header.admin");
		String submit = request.getParameter("submitaction");
			if("selectTemplate".equals(submit)){
				TemplateTaskUiUtils.getInstance().selectTaskTemplate(new SDRequestWrapper(request), response);
				return null;
			}else if("updateReqTemplateTriggerTasks".equals(submit)) {
				TemplateTaskUiUtils.getInstance().updateRequestTemplateTriggerTasks(new SDRequestWrapper(request));
				return null;
			}
			else{
				String forward = TemplateTaskUtils.getInstance().commonExecute(new SDRequestWrapper(request));
				return mapping.findForward(forward);
		}
	}

}
