/*
 * Handles a Struts work-log request by setting the "tabName" attribute to the localized requests
 * header and wrapping the request in SDRequestWrapper. It then lets WorkLogUtil.commonExecute
 * choose a forward name, which is resolved through the action mapping.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WorkLogAction extends Action {
	private Logger logger = Logger.getLogger(WorkLogAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		String returnTo = null;
		SDRequestWrapper wrapperReq = new SDRequestWrapper(request);

		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));

		WorkLogUtil.getInstance();
		returnTo = WorkLogUtil.commonExecute(wrapperReq);

		// The returned name must match a forward configured for this mapping, or Struts returns
		// null here.
		return mapping.findForward(returnTo);
	}
}
