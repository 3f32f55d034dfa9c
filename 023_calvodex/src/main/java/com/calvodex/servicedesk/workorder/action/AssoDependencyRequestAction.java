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

/**
 * This class is used to associate the marked dependent requests
 * to a request and return to the request view page.
 */

public class AssoDependencyRequestAction extends Action{
	private Logger logger = Logger.getLogger(AssoDependencyRequestAction.class.getName());
	/**
	 * This method is used to mark requests as dependent to the current request
	 *
	 * @param mapping the ActionMapping
	 * @param form the ActionForm
	 * @param request the HttpServletRequest
	 * @param response the HttpServletResponse
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws Exception {
		
		// Marks the selected requests as dependents of this request, then renders the request view
		// page.
		String woIdStr = request.getParameter("WorkorderId");
		Long woId = null;
		
		if(woIdStr != null ){
			// A non-numeric id throws NumberFormatException out of execute. Nothing here catches
			// it.
			woId = Long.parseLong( woIdStr);
		}
		
		// The id is checked for presence and validity before any permission check. A missing
		// parameter leads to the invalid-parameter page.
		if (woId == null || !RequestDependencyUtil.getInstance().isValidWorkorderId(new Long[]{woId}, false)) {
			return new ActionForward("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
		}
		
		// checking the permission
		if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests")) {
			return mapping.findForward("AuthError");
		}
		
		// checking whether the user has access permission on the request
		if(woId != null) {
			boolean hasAccess = WorkOrderUtil.getInstance().checkUserAccessPersmission(woId);
			if(!hasAccess ){
				return mapping.findForward("AuthError");
			}
		}
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));
		
		//check whether the user has actually clicked the associate button or is just redirecting to the same page.
		String isAssociate = request.getParameter("Associate");
		// This is read before any association is made, so it reflects whether the request was
		// already in a dependency group before this submission.
		String depMarking = RequestDependencyUtil.getInstance().getDependentGrpId(woId) != null ? "DependencyMarking" : null;
		// Without Associate=true the page is only re-rendered and nothing is changed.
		if(isAssociate != null && "true".equals(isAssociate)){
			//checking the request Id's
			String [] depReqIds = request.getParameterValues("DepWorkorderId");
			Long[] depReqIdArray = WorkOrderUtil.getInstance().getAsLongArray(depReqIds);
			if (depReqIdArray == null) {
				return new ActionForward("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
			}
			if (!RequestDependencyUtil.getInstance().isValidWorkorderId(depReqIdArray, false)) {
				return new ActionForward("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
			}
			try {
				String depGrpId = null;
				// The cyclic-group check runs only for a request not yet in a group. Otherwise
				// depGrpId stays null and null is passed as the group.
				if(depMarking == null){//not already assigned to a dependency group
					depGrpId = RequestDependencyUtil.getInstance().checkCyclicDependency(depReqIdArray);
					// "MultiDependencyGroup" is a marker value rather than a group id. It means
					// the selected requests span more than one group.
					if( depGrpId != null && "MultiDependencyGroup".equals(depGrpId) ){
						request.setAttribute("operationName", "CyclicDependency");
						request.setAttribute("operationState", "failure");
						// This is caught by the catch below, which only logs it. The failure the
						// page shows comes from the two attributes set just above.
						throw new ServiceDeskException("Multiple dependency groups");
					}
				}
				// A group id string that is not numeric throws NumberFormatException here. It is
				// reported through the generic failure branch.
				RequestDependencyUtil.getInstance().assoDependentRequests(woId, depReqIdArray, depGrpId!=null? new Long(depGrpId) : null );
				HdServiceDeskUtil.getInstance().addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.view.dependency.success"));
			} 
			catch (Exception e) {
				// ServiceDeskExceptions are told apart by substrings of their message. One whose
				// message matches none of them is logged and reported as a generic failure.
				if(e instanceof ServiceDeskException){
					if(e.getMessage().contains("Multiple dependency groups")){
						logger.log(Level.SEVERE,"Cannot mark/associate request with multiple dependency groups",e);
					}
					else if(e.getMessage().contains("Partial dependency marking")){
						request.setAttribute("operationName", "PartialDependencyAssociation");
						request.setAttribute("operationState", "failure");
						logger.log(Level.INFO,"Request partially associated with dependent requests",e);
					}
					else if(e.getMessage().contains("Partial permission for dependency marking")){
						request.setAttribute("operationName", "PartialPermissionForDependencyAssociation");
						request.setAttribute("operationState", "failure");
						logger.log(Level.INFO,"As some requests are partially permitted, only partial association happened.",e);
					}
					else{
						String message = "Exception while marking dependent requests to request id : "+woIdStr;
						logger.log(Level.SEVERE,message,e);
						HdServiceDeskUtil.addFailureMessage(request,
								ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.view.dependency.failure"), false);
					}
				}
				else{
					String message = "Exception while marking dependent requests to request id : "+woIdStr;
					logger.log(Level.SEVERE,message,e);
					HdServiceDeskUtil.addFailureMessage(request,
							ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.view.dependency.failure"), false);
				}
			}
		}
		// This runs on success, on failure and on a plain redisplay alike, because the view page
		// needs the list every time.
		LinkedHashMap viewList = WorkOrderUtil.getInstance().getViewList();
		request.setAttribute("ViewList",viewList);
		
		return mapping.findForward("viewPage");
	}
}
