/*
 * Serves the admin page for task closing rules as a Struts action: it checks the TaskConfig role,
 * then uses the submitaction parameter to load or save the mandatory fields through
 * TaskClosingRulesUtil, and forwards to the TaskClosingRules view.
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

public class TaskClosingRulesAction extends Action{

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws Exception {
        String requestMethod = req.getMethod();
        SDRequestWrapper request = new SDRequestWrapper(req);
        request.setAttribute("TAB_SELECT", "sdp.header.admin");
        String submit = request.getParameter("submitaction");
        
        // The role check runs before any submitaction branch, so a user without TaskConfig gets
        // AuthError even for a plain view.
        if(!request.isUserInRole("TaskConfig")){
            return mapping.findForward("AuthError");
        }
        
        if("viewClosingRules".equals(submit)) {
            TaskClosingRulesUtil.getInstance().loadMandatoryFieldsInRequest(request);
        }
        else if("saveClosingRules".equals(submit)) {
            // Saving is refused for any method other than POST, compared case-insensitively;
            // viewing has no such check.
            if(!"POST".equalsIgnoreCase(requestMethod)) {
                return mapping.findForward("AuthError");    //No I18N
            }
            TaskClosingRulesUtil.getInstance().saveTaskMandatoryFields(request);
        }
        // A missing or unknown submitaction skips both branches and just shows the page.
        return mapping.findForward("TaskClosingRules");
    }

}
