/*
 * Asks SupportZipUtil for a file name, keeps it in the session under fileName and creates the
 * support zip with that name. It then sets the isLogFileDownloaded cookie and forwards to the
 * loading page.
 */
package com.adventnet.servicedesk.helpdesk.action;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SupportFileAction extends Action {


	public SupportFileAction() {
		super();
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		SupportZipUtil.getInstance();
		String fileName = SupportZipUtil.getFileName();
		request.getSession().setAttribute("fileName", fileName);
		SupportZipUtil.getInstance();
		SupportZipUtil.createSupportZip(fileName);
		// With no max age set, the cookie lasts only for the browser session.
		Cookie cookie = new Cookie("isLogFileDownloaded", "yes");
		response.addCookie(cookie);
		return mapping.findForward("showLoadingPage");
	}
}
