/*
 * A Struts action for milestone operations. MileStoneUtil.commonExecute does the work and names
 * the forward, which this class then adjusts according to the from parameter. Gantt callers get
 * RefreshGanttBar, a new milestone that is to be viewed is reached through a redirect, and view
 * requests record navigation details for the milestone.
 */
package com.calvodex.servicedesk.project.action;

import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MileStoneAction extends Action {

	private Logger logger = Logger.getLogger(MileStoneAction.class.getName());
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest req,HttpServletResponse response)throws Exception{
		SDRequestWrapper request = new SDRequestWrapper(req);
		String submit = request.getParameter("submitaction");
		String from = request.getParameter("from");
		String returnTo = "MileStoneList";
		request.setAttribute("TAB_SELECT", "sdp.header.projects");
		// The initial "MileStoneList" value is always replaced by the name commonExecute returns.
		returnTo = MileStoneUtil.getInstance().commonExecute(request);
		if("project".equals(from) && returnTo.equals("MileStoneList")){
			returnTo = "MileStoneList";
		}
		// Coming from the Gantt chart, a ProjMileStoneList result becomes RefreshGanttBar;
		// gantt_Inline always gets RefreshGanttBar, whatever commonExecute returned.
		if("gantt".equals(from) && returnTo.equals("ProjMileStoneList")){
			returnTo = "RefreshGanttBar";
		}
		if("gantt_Inline".equals(from))
		{
			returnTo = "RefreshGanttBar";
		}
		if("ViewMileStone".equals(submit))
		{   
			// This needs a numeric milestoneid parameter, otherwise the Long constructor throws.
			CommonUtil.getInstance().setNavigationDetailsInRequest(req,"milestone",new Long(request.getParameter("milestoneid"))); 
		}
		// After AddNew, the view URL is built from the MileStoneForm request attribute's project
		// and milestone ids and sent as a redirect, so the browser loads the new milestone with a
		// fresh GET.
		if("ViewMileStone".equals(returnTo) && "AddNew".equals(submit)){
			MileStoneForm milestoneForm = (MileStoneForm)request.getAttribute("MileStoneForm");
			ActionForward newAf = new ActionForward("/MileStoneAction.do?projectid="+milestoneForm.getProjectid()+"&submitaction=ViewMileStone&milestoneid="+milestoneForm.getMilestoneid());
			newAf.setRedirect(true);
			return newAf;
		}
		logger.log(Level.INFO,"returnTo--->"+returnTo);
		return mapping.findForward(returnTo);
	}
}
