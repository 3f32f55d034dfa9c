/*
 * Struts action that sets a "tabName" attribute on the request and hands an SDRequestWrapper
 * around that request to WorkLogUtil.commonExecute. It then forwards to whichever forward name
 * that call returns.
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

public class WorkLogAction extends Action{

		private Logger logger = Logger.getLogger(WorkLogAction.class.getName());
	
	    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)  throws Exception {
	    	// This default is replaced by commonExecute's result before it is used.
	    	String returnTo = "WorkLogList";

	    	SDRequestWrapper wrapperReq = new SDRequestWrapper(request);
	    	
	    	// Set on the original request before delegating; the text comes from the request's
	    	// resource bundle under sdp.header.requests.
	    	request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));
			
	    	returnTo = WorkLogUtil.getInstance().commonExecute(wrapperReq);
	    	
	    	
	    	return mapping.findForward(returnTo);
	    }
	

}
