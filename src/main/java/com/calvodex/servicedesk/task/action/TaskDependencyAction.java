/*
 * Struts action with two paths chosen by submitaction. "getTaskDependency" writes the dependencies
 * of the given task IDs as JSON text straight to the response. Any other value wraps the request
 * in SDRequestWrapper and passes it to commonExecute, whose returned string names the forward.
 */
package com.calvodex.servicedesk.task.action;

import com.adventnet.servicedesk.tasks.TaskDependencyUtils;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class TaskDependencyAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		if ("getTaskDependency".equals(request.getParameter("submitaction"))) {
			String taskIDs = "";
			// Without taskIDs, the split below yields one empty string, so the lookup still
			// receives a one-element array.
			if (request.getParameter("taskIDs") != null) {
				taskIDs = request.getParameter("taskIDs");
			}
			JSONObject taskIDMapJson = TaskDependencyUtils.getInstance().getTaskDependenciesForFilteredTasks(taskIDs.split(","));
			String responseText = taskIDMapJson.toString();
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			PrintWriter pout = response.getWriter();
			pout.println(responseText);
			pout.close();
			return null; // Not navigating to any forward page.
		}
		String forward = TaskDependencyUtils.getInstance().commonExecute(new SDRequestWrapper(request));
		return mapping.findForward(forward);
	}
	
}
