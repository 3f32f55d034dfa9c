/*
 * Serves the request dependency map as a Struts action. It checks view rights and dependency-group
 * rights, and for any submit other than "ViewReqDependency" it also requires modify rights. It
 * then adds a dependency, deletes one, or removes a request from the group. Whatever the action,
 * it finishes by building the group's dependency map JSON for the "ViewDependencyMap" page.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class RequestDependencyAction extends Action{
	
	private static MessageUtil messageUtil = MessageUtil.getInstance();
	
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception{
		if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewRequests")) {
		return mapping.findForward("AuthError");
		}
	    String submit = request.getParameter("SubmitAction");
	    String entityid = request.getParameter("EntityId");
	    
		// Users with only partial rights over the group's requests are refused outright, with a
		// localized message explaining why.
		if (RequestDependencyUtil.getInstance().isUserPartiallyPermittedForDependencyGroup(new Long(entityid))) {
			SDResourceBundle bnd = new SDResourceBundle(request);
			request.setAttribute("ErrorMsg", bnd.getString("sdp.requests.dependencies.privilege.error"));
			return mapping.findForward("AuthError");
		}
	    if(!"ViewReqDependency".equals(submit)){
	    	if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests")) {
				return mapping.findForward("AuthError");
				}
	    String parentID = request.getParameter("Dependson_ReqId");
		String dependentID = request.getParameter("Dependent_ReqId");
	    if("AddRequestDependency".equals(submit)){
	    	try {
				// A false result, such as a dependency that cannot be marked, is shown as a form
				// error rather than an exception.
				Boolean result = RequestDependencyUtil.getInstance().addRequestDependencies(new Long(parentID),new Long(dependentID),new Long(entityid));
				if(!result) {
					SDRequestWrapper req = new SDRequestWrapper(request);
					messageUtil.setErorrMessageForm(req,messageUtil.constructMSGForm("error","sdp.task.markdependencies.error"));									
				}
			}
			catch (Exception e) {
				messageUtil.handleServiceDeskException(new SDRequestWrapper(request),e);
			}
	    }
	    else if("DeleteRequestDependency".equals(submit)){
	    	// Takes the dependent id first and the parent id second, the reverse of the add call.
	    	RequestDependencyUtil.getInstance().deleteRequestDependencies(new Long(dependentID),new Long(parentID));
	    }
		else if("DeleteRequestFromDependencyGroup".equals(submit)){
			RequestDependencyUtil.getInstance().deleteRequestsInDependencyGroup(new Long[] {new Long(dependentID)}, null, true);
		}
	    }
		JSONObject json = RequestDependencyUtil.getInstance().getReqDependencyMapJSON(new Long(entityid));
		String base_request = request.getParameter("Base_ReqId");
		if (base_request != null && !base_request.equals("")){
			// Append the base request node to the array literal held in parentNodes
			String parentNodes = (String)json.get("parentNodes");
			// parentNodes holds an array literal as text; its closing bracket is cut off and the
			// base request is appended as a quoted "T"-prefixed id. For example, "['T1']" with
			// Base_ReqId 42 becomes "['T1','T42']". Parsing through Long keeps only a number in
			// the text.
			parentNodes = parentNodes.substring(0, parentNodes.length() - 1) + ",'T" + new Long(base_request) + "']";
			json.put("parentNodes", parentNodes);
		}
		request.setAttribute("DependencyMapJSON", json);
		return mapping.findForward("ViewDependencyMap");
	}
}
