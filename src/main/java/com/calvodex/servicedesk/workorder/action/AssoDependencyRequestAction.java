/*
 * Marks requests chosen by DepWorkorderId as dependents of the request given by WorkorderId, after
 * checking the ModifyRequests permission. If that request has no dependency group yet, the chosen
 * requests first go through checkCyclicDependency. A "MultiDependencyGroup" answer sets
 * cyclic-dependency attributes and aborts. Otherwise the returned group id, if any, is passed to
 * assoDependentRequests. Failures are sorted by message text into request attributes, log entries
 * and failure messages. Unless an exception escapes before the association step, the action
 * forwards to viewPage with the view list attached.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AssoDependencyRequestAction extends Action {

	private Logger logger = Logger.getLogger(AssoDependencyRequestAction.class
	        .getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form,
	        HttpServletRequest request, HttpServletResponse response)
	        throws Exception {
		if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests")) {
			return mapping.findForward("AuthError");
		}
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));

		String isAssociate = request.getParameter("Associate");
		String woId = request.getParameter("WorkorderId");
		// Runs on every call, outside the try below. A missing or non-numeric WorkorderId
		// therefore throws out of execute before any association work.
		Long dependencyGroupId = RequestDependencyUtil.getInstance()
		        .getDependentGrpId(new Long(woId));
		// A non-null depMarking means the request already belongs to a dependency group. The
		// cyclic check is then skipped and null is passed as the group id.
		String depMarking = dependencyGroupId != null ? "DependencyMarking"
		        : null;
		// Association runs only when Associate is exactly "true". Otherwise the action just
		// renders the view again.
		if (isAssociate != null && "true".equals(isAssociate)) {
			String[] depReqIds = request.getParameterValues("DepWorkorderId");
			Long[] depReqIdArray = WorkOrderUtil.getInstance().getAsLongArray(
			        depReqIds);
			try {
				String depGrpId = null;
				if (depMarking == null) {
					depGrpId = RequestDependencyUtil.getInstance()
					        .checkCyclicDependency(depReqIdArray);
					if (depGrpId != null
					        && "MultiDependencyGroup".equals(depGrpId)) {
						request.setAttribute("operationName",
						        "CyclicDependency");
						request.setAttribute("operationState", "failure");
						// Thrown so the shared handler below can match this same text. That branch
						// only logs, so the attributes set just above are what reach the page.
						throw new ServiceDeskException(
						        "Multiple dependency groups");
					}
				}
				RequestDependencyUtil.getInstance().assoDependentRequests(
				        new Long(woId), depReqIdArray,
				        (depGrpId != null ? new Long(depGrpId) : null));
				HdServiceDeskUtil.getInstance().addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.view.dependency.success"));
			} catch (Exception e) {
				// ServiceDeskException is routed by substring of its message. A message matching
				// none of the three branches is logged and reported as a generic failure, like
				// other exception types.
				if (e instanceof ServiceDeskException) {
					if (e.getMessage().contains("Multiple dependency groups")) {
						logger.log(
						        Level.SEVERE,
						        "Cannot mark/associate request with multiple dependency groups",
						        e);
					} else if (e.getMessage().contains(
					        "Partial dependency marking")) {
						// Both partial outcomes are logged at INFO and reported only through
						// operationName and operationState, without adding a failure message.
						request.setAttribute("operationName",
						        "PartialDependencyAssociation");
						request.setAttribute("operationState", "failure");
						logger.log(
						        Level.INFO,
						        "Request partially associated with dependent requests",
						        e);
					} else if (e.getMessage().contains(
					        "Partial permission for dependency marking")) {
						request.setAttribute("operationName",
						        "PartialPermissionForDependencyAssociation");
						request.setAttribute("operationState", "failure");
						logger.log(
						        Level.INFO,
						        "As some requests are partially permitted, only partial association happened.",
						        e);
					} else {
						logger.log(Level.SEVERE, "Exception while marking dependent requests to request id : " + woId, e);
						HdServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.view.dependency.failure"),false);
					}
				} else {
					String message = "Exception while marking dependent requests to request id : "
					        + woId;
					logger.log(Level.SEVERE, message, e);
					 HdServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.view.dependency.failure"),false);
				}
			}
		}
		LinkedHashMap viewList = WorkOrderUtil.getInstance().getViewList();
		request.setAttribute("ViewList", viewList);
		return mapping.findForward("viewPage");
	}
}
