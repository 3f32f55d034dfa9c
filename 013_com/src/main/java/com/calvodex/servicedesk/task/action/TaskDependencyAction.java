/*
 * A Struts action that serves task-dependency data. In "getDependencyMap" mode it writes the
 * dependencies of comma-separated task IDs as plain-text JSON. In "export" mode it first compares
 * the task count against the configured export limit. Other permitted requests forward to the
 * dependency tree view, and requests that fail TaskDependencyUtil.isUserPermitted go to AuthError.
 */
package com.calvodex.servicedesk.task.action;

import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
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

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // A caller without permission skips this block and fails the second check too, ending at
        // AuthError.
        if ("getDependencyMap".equals(request.getParameter("mode")) && TaskDependencyUtil.getInstance().isUserPermitted(new SDRequestWrapper(request))) {
            String taskIDs = "";
            if(request.getParameter("taskIDs")!=null){
                taskIDs = request.getParameter("taskIDs");
            }
            // A missing taskIDs parameter becomes "", which splits into the one-element array
            // [""].
            JSONObject taskIDMapJson = TaskDependencyUtil.getInstance().getTaskDependenciesForFilteredTasks(taskIDs.split(","));
            String responseText = taskIDMapJson.toString();
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter pout = response.getWriter();
            pout.println(responseText);
            pout.close();
            // Returning null tells Struts the response is already written, so no forward follows.
            return null;
        }
        if (TaskDependencyUtil.getInstance().isUserPermitted(new SDRequestWrapper(request))) {
            if ("export".equals(request.getParameter("mode"))) {
                long taskCount = TaskSummaryUtils.getInstance().getTaskCount(request.getParameter("entity"), request.getParameter("entityid"), request.getParameter("grandParentId"), request.getParameter("stageid"));
                // The limit is stored as text and parsed here. With a limit of 500, a count of 501
                // redirects while 500 proceeds.
                if(taskCount> Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("ExportLimit", "TaskDependency"))) {
                    response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=sdp.tasks.dependency.export.limitmsg");
                    return null;
                }
                TaskDependencyUtil.getInstance().exportTaskDependency(request, response);
            }
            return mapping.findForward("viewDependencyTree");
        }
        return mapping.findForward("AuthError");
    }

}
