/*
 * Handles task actions from the task pages. It passes each request to TaskUtils.commonExecute
 * first, then adjusts the result by the submitaction parameter. It may record navigation details,
 * switch to the history view, or write an asynchronous reply itself and return null. A task list
 * reached from a change shows the change's implementation tab. When a task is deleted from a
 * project or milestone, the result goes back to that page's tasks tab.
 */
package com.adventnet.servicedesk.tasks.action;

import com.adventnet.servicedesk.tasks.TaskUtils;
import com.calvodex.servicedesk.change.action.ChangeAction;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.tasks.TaskCommentUtil;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class TaskDefAction extends Action {

	private Logger logger = Logger.getLogger(TaskDefAction.class.getName());
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws Exception {
		SDRequestWrapper request = new SDRequestWrapper(req);
                String returnTo = "TaskList";
                // commonExecute runs for every submitaction, including the ones below that write
                // the response directly, and its result is the forward name checked later.
                returnTo =TaskUtils.getInstance().commonExecute(request);
		if("viewTask".equals(request.getParameter("submitaction")) || ("editTask".equals(request.getParameter("submitaction"))))
		{
			// TASKID must be a numeric parameter here, or the Long constructor throws
			// NumberFormatException.
			CommonUtil.getInstance().setNavigationDetailsInRequest(req, "task", new Long(request.getParameter("TASKID")));
		}
		if("ViewHistory".equals(request.getParameter("submitaction"))){
			returnTo=TaskUtils.getInstance().getTaskHistory(req);
		}
		if("editTaskList".equals(request.getParameter("submitaction")))
		{
			// Returning null tells Struts the response was already written, so no forward is
			// looked up.
			this.setOwnerListInResponse(req, response);
			return null;
		}else if("searchNotifyUsers".equals(request.getParameter("submitaction"))){
			TaskCommentUtil.getInstance().searchNotificationUsers(req,response);
			return null;
		}else if("getNotifiedUsers".equals(request.getParameter("submitaction"))){
			TaskCommentUtil.getInstance().preloadCommentUpdateNotifiedUsers(req, response);
			return null;
		}
		// The change implementation tab replaces only the plain task list result, so forward names
		// set by commonExecute or the history branch are kept.
		if(("change".equals(request.getParameter("from"))) && returnTo.equals("TaskList")){
			ChangeAction.setDataForImplTab(req, response, form);
			returnTo = "ChangeImplTab";
		}
		// A non-null forward here takes priority over the mapping lookup below.
		ActionForward af = this.getTaskListAF(req, returnTo);
		if(af != null)
		{
			return af;
		}
		logger.log(Level.INFO,"returnTo---->"+returnTo);
                return mapping.findForward(returnTo);
	}
	
	private void setOwnerListInResponse(HttpServletRequest req,HttpServletResponse response) throws Exception
	{
		// This branch reads the lowercase "taskid" parameter, not TASKID, and must parse as a
		// Long.
		String ownerHTML = TaskUtils.getInstance().getTaskEditOwnerListHTML(new Long(req.getParameter("taskid")));
		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");
		PrintWriter pout = response.getWriter();
		pout.print(ownerHTML);
		pout.close();
	}
	
	private ActionForward getTaskListAF(HttpServletRequest req, String returnTo) throws Exception
	{
		// Only the default task list result can be redirected to a project or milestone page.
		if(!returnTo.equals("TaskList"))
		{
			return null;
		}
		/**
		 * Handling the case while deleting the task from project or milestone details section.
		 */
		String url = null;
		String from = req.getParameter("from");
		if("project".equals(from) && ("deleteTaskDetails".equals(req.getParameter("submitaction"))))
		{
			// The project id is read as a request attribute, not a parameter, so it must be set
			// earlier in this request; otherwise the URL ends in "null".
			url = "/ProjectAction.do?showTab=tasks&submitaction=ViewProject&projectid="+req.getAttribute("projectid");
		}
		else if("milestone".equals(from) && ("deleteTaskDetails".equals(req.getParameter("submitaction"))))
		{
			url = "/MileStoneAction.do?showTab=tasks&submitaction=ViewMileStone&milestoneid="+req.getParameter("associatedEntityID");
		}
		ActionForward af = null;
		if(url != null)
		{
			af = new ActionForward(url);		
		}
		return af;
	}
}
