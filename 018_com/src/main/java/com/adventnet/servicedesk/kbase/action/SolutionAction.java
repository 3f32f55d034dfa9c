/*
 * Struts action for solution pages that picks a handler from the "submitaction" request parameter,
 * matched case-insensitively, and passes a wrapped request to the matching SolutionUtil method.
 * Each handler returns a forward name, which is resolved through the mapping; the default is
 * "showHomePage". The superclass execute runs first, and any exception it throws is printed and
 * ignored, so dispatch still happens.
 */
package com.adventnet.servicedesk.kbase.action;

import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Solution action class.
 * 
 */
public class SolutionAction extends CommonAction {

	private static Logger logger = Logger.getLogger(SolutionAction.class
			.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		 String submitaction = request.getParameter("submitaction"); //No I18N
		SDRequestWrapper requestWrapper = new SDRequestWrapper(request);
		String returnTo = "showHomePage"; 
		 try{
		super.execute(mapping, form, request, response);
		 }
		 catch (Exception e) {
			 e.printStackTrace();
		}

		request.setAttribute("TAB_SELECT", "sdp.header.solutions");
		request.setAttribute("tabName", null);
		// A request that carries only "solID", such as a direct link to a solution, is treated as
		// a view request.
		if (submitaction == null && request.getParameter("solID") != null) {
			submitaction = "viewsolution"; //No I18N
		}
		// With no action at all, the home page forward is used and SolutionUtil is not called.
		if (submitaction == null) {
			return mapping.findForward(returnTo);
		} else if (submitaction.equalsIgnoreCase("addSolution")) {
			returnTo = SolutionUtil.getInstance().addSolution(requestWrapper);

		} else if (submitaction.equalsIgnoreCase("updateSolution")) {
			returnTo = SolutionUtil.getInstance().updateSolution(requestWrapper);

		} else if (submitaction.equalsIgnoreCase("newsolution")) {
			returnTo = SolutionUtil.getInstance().newSolution(requestWrapper);
		} 
		else if (submitaction.equalsIgnoreCase("editsolution")) {
			returnTo = SolutionUtil.getInstance().editSolution(requestWrapper);
		}
		else if (submitaction.equalsIgnoreCase("viewsolution")) {
			
			// After the view is prepared, navigation details are set for the viewed id.
			// "solutionID" is preferred over "solID", and a non-numeric value makes the Long
			// constructor throw NumberFormatException.
			returnTo = SolutionUtil.getInstance().viewSolution(requestWrapper);
			if(request.getParameter("solutionID")!=null){
				CommonUtil.getInstance().setNavigationDetailsInRequest(request, "solution",new Long(request.getParameter("solutionID")));
			}else{
				CommonUtil.getInstance().setNavigationDetailsInRequest(request, "solution",new Long(request.getParameter("solID")));
			}
		}

		else if (submitaction.equalsIgnoreCase("deleteSolution")) {
			returnTo = SolutionUtil.getInstance().deleteSolution(requestWrapper);

		} else if (submitaction.equalsIgnoreCase("newResolution")) {
			returnTo = SolutionUtil.getInstance().newResolution(requestWrapper);

		} else if (submitaction.equalsIgnoreCase("addResolution")) {
			returnTo = SolutionUtil.getInstance().addResolution(requestWrapper);
			// Unlike the other branches, this one appends the request attribute "forwardPath" to
			// the forward's configured path and builds a new ActionForward from the result; for
			// example, "/x.do" plus "?a=1" gives "/x.do?a=1". The attribute is read after
			// addResolution has run.
			ActionForward af = 	mapping.findForward(returnTo);
			String path = af.getPath();
			path = path + request.getAttribute("forwardPath"); //No I18N
			return new ActionForward(path);
		}
	
		
		return mapping.findForward(returnTo);
	}
	/**
	 * Builds the NAV_DETAILS map from the session list "SolutionID_LIST", a view URL, the
	 * parameter name and the current "solutionID" value. The URL uses the .sd form when
	 * ServiceDeskUtil reports no user id.
	 */
	private void setNavigationDetailsInRequest(HttpServletRequest request) throws Exception{
		ArrayList list = (ArrayList)request.getSession().getAttribute("SolutionID_LIST");
		String navURL = "/AddSolution.do?submitaction=viewsolution";
		if(ServiceDeskUtil.getInstance().getUserId() == null){
			navURL = "/AddSolution.sd?submitaction=viewsolution";
		}
		HashMap navDetailsMap = new HashMap();
		navDetailsMap.put("LIST",list);
		navDetailsMap.put("URL",navURL);
		navDetailsMap.put("PARAM","solutionID");
		navDetailsMap.put("ID",new Long(request.getParameter("solutionID")));		
		request.setAttribute("NAV_DETAILS",navDetailsMap);
	}

}
