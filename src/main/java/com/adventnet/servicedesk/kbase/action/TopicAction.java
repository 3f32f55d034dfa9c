package com.adventnet.servicedesk.kbase.action;

import com.adventnet.servicedesk.kbase.util.TopicUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class TopicAction extends Action {

	/**
	 * Performs various actions on topics
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The optional ActionForm bean for this request (if any)
	 * @param request
	 *            The HTTP request we are processing
	 * @param response
	 *            The HTTP response we are creating
	 * @return ActionForward instance describing where and how control should be
	 *         forwarded
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Topic utilities receive the wrapper, not the raw request.
		SDRequestWrapper wrapperRequest = new SDRequestWrapper(request);
		request.setAttribute("TAB_SELECT", "sdp.header.solutions");
		String submitaction = request.getParameter("submitAction");
		String returnTo = null;
		// With no submitAction the topic list is shown. Names are matched case-insensitively.
		if (submitaction == null) {
			returnTo = "showTopicListView";
		} else if (submitaction.equalsIgnoreCase("manageTopicGroups"))
		{
			// The action name itself is used as the forward name.
			returnTo = submitaction;
		} else if (submitaction.equalsIgnoreCase("addTopic")) {
			returnTo = TopicUtil.getInstance().addTopic(wrapperRequest);
		} else if (submitaction.equalsIgnoreCase("deleteTopic")) {
			// The "...Topic" and "changeParent" actions start an operation. The short names
			// ("delete", "rename", "change") carry it out.
			returnTo = TopicUtil.getInstance().initiateDeleteTopic(wrapperRequest);
		} else if (submitaction.equalsIgnoreCase("delete")) 
		{
			returnTo = TopicUtil.getInstance().deleteTopic(wrapperRequest);
		}else if (submitaction.equalsIgnoreCase("rename")) 
		{
			returnTo =  TopicUtil.getInstance().renameTopic(wrapperRequest);
		}
		else if (submitaction.equalsIgnoreCase("renameTopic")) 
		{
			returnTo =  TopicUtil.getInstance().initiateRenameTopic(wrapperRequest);
		}
		else if (submitaction.equalsIgnoreCase("changeParent")) 
		{
			returnTo = TopicUtil.getInstance().initiateChangeParent(wrapperRequest);
		}
		else if (submitaction.equalsIgnoreCase("change")) 
		{
			returnTo = TopicUtil.getInstance().changeTopicParent(wrapperRequest);
		}
		else if (submitaction.equalsIgnoreCase("cancel")) 
		{
			returnTo = "showTopicListView";
		}
		
		// An unrecognised submitAction leaves returnTo null, and that null is passed to
		// findForward.
		return (mapping.findForward(returnTo));
	}
}
