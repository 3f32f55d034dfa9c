/*
 * Chooses which page a product-overview request lands on. Unless the global
 * "toShowProductOverview" value is exactly "true" and the product is not rebranded, the failure
 * forward is returned. Without an overview JSON object cached in the session, the request goes to
 * the data forward, with a first-login query added when asked for. Otherwise the admin tab label
 * is set, first-login status is reset and the success page is shown.
 */
package com.calvodex.servicedesk.overview.action;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.overview.OverviewUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class OverviewAction extends Action {
	
	/**
	 * Forward names looked up on the Struts mapping, so each must match a forward configured for
	 * this action.
	 */
	private static final String SUCCESS="success";
	private static final String FAILURE = "failure";
	private static final String DATA = "data";
	
	private static Logger logger = Logger.getLogger(OverviewAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		String toShowProductOverview = GlobalConfigUtil.getInstance().getGlobalConfigValue("toShowProductOverview", "Product_Overview");
		// The comparison is exact and case-sensitive: null, "TRUE" or any other value counts as
		// disabled.
		if(!"true".equals(toShowProductOverview) || SDDataManager.getInstance().isRebranded()) {
			return mapping.findForward(FAILURE);
		}
		// getSession(true) creates a session when none exists, so a missing session reads as "no
		// cached overview" instead of failing.
		HttpSession session = request.getSession(true);
		JSONObject productOverviewJSON = (JSONObject)session.getAttribute("productOverviewJSON");
		if(productOverviewJSON == null){
			// A new ActionForward is copied from the mapped data forward's path and redirect flag,
			// so appending the query changes only this copy and not the forward the mapping shares
			// with other requests.
			ActionForward dataForwardObject = new ActionForward(mapping.findForward(DATA).getPath(), mapping.findForward(DATA).getRedirect());
			StringBuilder path = new StringBuilder(dataForwardObject.getPath());
			String isFirstLogin = request.getParameter("isFirstLogin");
			if("true".equals(isFirstLogin)){
				// For example a mapped path "/data.do" becomes "/data.do?isFirstLogin=true".
				path.append("?isFirstLogin=true");
				dataForwardObject.setPath(path.toString());
				return dataForwardObject;
			}
			// Any other isFirstLogin value, or none, uses the mapped data forward as it is.
			return mapping.findForward(DATA);
		}
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		// Reached only once the overview JSON is already in the session.
		OverviewUtil.resetFirstLoginStatus(request);
		return mapping.findForward(SUCCESS);
	}
}
