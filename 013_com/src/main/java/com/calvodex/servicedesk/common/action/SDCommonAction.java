/*
 * Answers a uniqueness check for a configuration value with a small XML document, after a
 * permission check chosen by the attribute being checked. execute handles only
 * action=checkUniqueExists; any other action returns null without writing a response. Unknown
 * attribute names are refused with "AuthError", and any failure inside the check, including the
 * solution-role test, is logged and also forwarded to "AuthError".
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDInputValidations;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SDCommonAction extends Action {

	private Logger logger = Logger.getLogger(SDCommonAction.class.getName());

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		String action = request.getParameter("action");
		
		if("checkUniqueExists".equals(action)) {
			
			Boolean isAllowed = false;
			String attrName = request.getParameter("attrName");
			
			 if("ProjectType".equals(attrName) || "ProjectRoleName".equals(attrName) || "ProjectStatus".equals(attrName)){
				isAllowed = ProjectPermissionUtil.getInstance().isAllowedToViewProjectConfigurations();
			} else if("TaskType".equals(attrName)) {
				isAllowed = ServiceDeskUtil.getInstance().isUserContainsRole("TaskConfig");
			} else if("ProjectCode".equals(attrName)) {
				isAllowed = ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab();
			} else if("SolutionTopicName".equals(attrName)){
				isAllowed = true;
			}
			
			if(isAllowed) {
				try {		
					checkUniqueValueExists(request, response);
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "Exception while checking unique value for " + attrName, ex);
					return mapping.findForward("AuthError");	
				}
			} else {
				return mapping.findForward("AuthError");
			}
		}
		
		return null;
	}
	
	private void checkUniqueValueExists(HttpServletRequest req, HttpServletResponse res) throws Exception {

		String attrName = req.getParameter("attrName");
		String attrValue = req.getParameter("attrValue");
		
		// This throw happens before any output is written, so execute can still forward to
		// AuthError.
		if("SolutionTopicName".equalsIgnoreCase(attrName) && !ServiceDeskUtil.getInstance().isUserContainsRole("CreateSolutions") && !ServiceDeskUtil.getInstance().isUserContainsRole("ModifySolutions")){
			throw MessageUtil.getInstance().constructSDException("sdp.common.operation.autherror");
		}
		
		res.setContentType("text/xml");
		res.setCharacterEncoding("UTF-8");
		PrintWriter pout = res.getWriter();
		
		pout.println("<result>");
		// Writes the value returned by SDInputValidations inside is_exists, wrapped in a result
		// element; for a true result the body is <result><is_exists>true</is_exists></result>.
		pout.println("<is_exists>" + SDInputValidations.getInstance().checkUniqueValueExists(attrName, attrValue, null) + "</is_exists>");
		pout.println("</result>");
		pout.close();
	}
}
