/*
 * Struts action for the task pages: TaskUtils.commonExecute handles the submitted action and names
 * the forward, which this method then adjusts. The history view, the owner-list reply, the change
 * implementation tab and redirects back to a project or milestone after a delete override that
 * name. Two checks can replace it with the error page: whether the user may add a task to the
 * associated entity and whether a requester may reach request or general tasks.
 */
package com.adventnet.servicedesk.tasks.action;

import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.action.ChangeAction;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.io.PrintWriter;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class TaskDefAction extends Action{
    
	private Logger logger = Logger.getLogger(TaskDefAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws Exception {
		
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(req);
		SDRequestWrapper request = new SDRequestWrapper(req);
		
		String returnTo = "TaskList";
		ActionForward af = null;
		
		String fromParam = request.getParameter("from");
		String module = request.getParameter("module");
		
		Boolean isAllowedToAddTask = true;
		// commonExecute runs before every check below, so those checks can only change the
		// forward, not undo its work.
		returnTo = TaskUtils.getInstance().commonExecute(request);
		
		
		// View and edit need a numeric TASKID for the navigation details.
		if( "viewTask".equals(request.getParameter("submitaction")) || "editTask".equals(request.getParameter("submitaction")) ){
			CommonUtil.getInstance().setNavigationDetailsInRequest(req, "task", new Long(request.getParameter("TASKID")));
		}		
		
		if("ViewHistory".equals(request.getParameter("submitaction")))
		{
			returnTo = TaskUtils.getInstance().getTaskHistory(request);
		}

		if("editTaskList".equals(request.getParameter("submitaction")))
		{
			//Just response with task owner list
			setOwnerListInResponse(req, response);
			// Returning null tells Struts the response is already written, so the permission
			// checks below are skipped.
			return null;
		}		
		
		//Show the change implementation tab instead of the plain task list
		if("change".equals(request.getParameter("from")) && returnTo.equals("TaskList") )
		{
			ChangeAction.setDataForImplTab(req, response, form);
			returnTo = "ChangeImplTab";
		}
		
	//For checking whether the tech can add task to the particular REQUEST, PROBLEM, CHANGE, PROJECT, MILESTONE
		if("AddTask".equals(returnTo)) {
			// request, problem and change match ignoring case while project and milestone must
			// match exactly; other sources keep the default permission of true.
			if("request".equalsIgnoreCase(fromParam) || "problem".equalsIgnoreCase(fromParam) || "change".equalsIgnoreCase(fromParam) || ("project".equals(fromParam)) || ("milestone".equals(fromParam)))
			{
				isAllowedToAddTask = TaskScopeUtils.getInstance().isAllowedToAddTask(fromParam,new Long(request.getParameter("associatedEntityID")));
			}
		}
		  
		 //For checking whether a Requester may access tasks of a REQUEST or the General Task page
		if("request".equals(fromParam) || "general".equals(module) ) {
			// Requesters are refused unless the install has an MSP license and the user has the
			// SDAccountManager role.
			if("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType()) && !(ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager") ) )
			{
				returnTo = "AuthError";
			} 
		}
		
		if(isAllowedToAddTask && !"AuthError".equals(returnTo)) {
			// RefreshTaskList is mapped to TaskList so it can also receive the project or
			// milestone redirect.
			if("RefreshTaskList".equals(returnTo))
			{
				returnTo = "TaskList";
			}
			af = getTaskListAF(req, returnTo);
			if(af != null){
				return af;
			}
			return mapping.findForward(returnTo);
		}else {			
			// Both a refused add and the requester rule end here with the no-privilege message.
			request.setAttribute("ErrorMsg",bnd.getString("sdp.common.noprivilege"));
			return mapping.findForward("AuthError");	
		}
	}
	
	private void setOwnerListInResponse(HttpServletRequest req, HttpServletResponse response) throws Exception {
		// taskid must be numeric; the HTML it builds is sent with a text/xml content type.
		String ownerHTML = TaskUtils.getInstance().getTaskEditOwnerListHTML(new Long(req.getParameter("taskid")));
		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");
		PrintWriter pout = response.getWriter();
		pout.print(ownerHTML);
		pout.close();
	}
	
	/**
	 * Returns a redirect only for TaskList after deleteTaskDetails from a project or milestone,
	 * otherwise null so execute falls back to the mapping. The project id comes from a request
	 * attribute, the milestone id from the associatedEntityID parameter.
	 */
	private ActionForward getTaskListAF(HttpServletRequest req, String returnTo) throws Exception{

		if(!returnTo.equals("TaskList")){
			return null;
		}
		String url = null;
		String from = req.getParameter("from");
		if("project".equals(from) && "deleteTaskDetails".equals(req.getParameter("submitaction")))
		{
			url = "/ProjectAction.do?showTab=tasks&submitaction=ViewProject&projectid="+req.getAttribute("projectid");//NO I18N
		}
		else if("milestone".equals(from) && "deleteTaskDetails".equals(req.getParameter("submitaction")))//NO I18N
		{
			url = "/MileStoneAction.do?showTab=tasks&submitaction=ViewMileStone&milestoneid="+Long.valueOf(req.getParameter("associatedEntityID")); //NO I18N
		}
		ActionForward af = null;
		if(url != null){
			af = new ActionForward(url);
			// A redirect makes the browser request the view URL afresh instead of reusing the
			// delete request.
			af.setRedirect(true);
		}
		return af;
	}
}
