/*
 * Serves two small asynchronous requests chosen by the action parameter: a uniqueness check
 * answered as a tiny XML document, and an operational-hours calculation answered as plain text.
 * Each handler writes straight to the response, and execute returns null so that Struts forwards
 * nowhere.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.servicedesk.framework.util.SDInputValidations;

import java.io.PrintWriter;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SDCommonAction extends Action {
    private Logger logger = Logger.getLogger(SDCommonAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String action = request.getParameter("action");
        if ("checkUniqueExists".equals(action)) {
            checkUniqueValueExists(request, response);
            return null;
        }
        // Any other action value, or none, writes nothing and still returns null.
        if ("getOperationhours".equals(action)) {
            getOperationalHours(request, response);
        }
        return null;
    }

    private void checkUniqueValueExists(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String attrName = req.getParameter("attrName");
        String attrValue = req.getParameter("attrValue");
        res.setContentType("text/xml");
        res.setCharacterEncoding("UTF-8");
        PrintWriter pout = res.getWriter();
        pout.println("<result>");
        // The check's result is concatenated as text inside is_exists, so the caller reads that
        // element's text; the third argument is passed as null.
        pout.println("<is_exists>" + SDInputValidations.getInstance().checkUniqueValueExists(attrName, attrValue, null) + "</is_exists>");
        pout.println("</result>");
        pout.close();
    }

    private void getOperationalHours(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // startTime, endTime and associatedEntityID must be numeric strings, because new Long
        // throws NumberFormatException on a missing or malformed value and the request then fails.
        Long startTime = new Long(req.getParameter("startTime"));
        Long endTime = new Long(req.getParameter("endTime"));
        Long associatedEntityID = new Long(req.getParameter("associatedEntityID"));
        String associatedEntity = req.getParameter("module");
        // The site comes from the parent entity of the given module, and for a task it is replaced
        // just below by the task's own site id.
        Long siteId = TaskScopeUtils.getInstance().getTaskParentEntitySite(associatedEntity, associatedEntityID);
        if (associatedEntity.equals("task")) {
            TaskDetailsForm taskForm = TaskUtils.getInstance().getTaskDetails(associatedEntityID);
            siteId = taskForm.getSiteid();
        }
        // The toString output of the computed hours is the whole response body.
        String timeSpent = WorkOrderTimerUtil.getInstance().getOperationalHours(startTime, endTime, siteId, false, false,false).toString();
        PrintWriter pout = res.getWriter();
        pout.println(timeSpent);
        pout.close();
    }
}
