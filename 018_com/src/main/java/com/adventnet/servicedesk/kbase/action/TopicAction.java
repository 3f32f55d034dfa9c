/*
 * Handles topic requests for the solutions knowledge base through Struts. It reads the
 * submitAction parameter and passes the wrapped request to the matching TopicUtil method, which
 * returns the name of the next forward. When there is no action or the action is "cancel", it goes
 * to "showTopicListView".
 */
package com.adventnet.servicedesk.kbase.action;

import com.adventnet.servicedesk.kbase.util.TopicUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class TopicAction extends Action
{
	public ActionForward execute(ActionMapping mapping, ActionForm
			form, HttpServletRequest request, HttpServletResponse
			response) throws Exception
	{
		// TopicUtil methods receive this wrapper, not the raw request.
		SDRequestWrapper wrapperRequest = new SDRequestWrapper(request);
		// Marks the solutions tab as the selected header tab for the page that is shown next.
		request.setAttribute("TAB_SELECT", "sdp.header.solutions");
		String submitaction = request.getParameter("submitAction");
		String returnTo = null;
		if(submitaction == null)
		{
			returnTo = "showTopicListView";
		}
		else if(submitaction.equalsIgnoreCase("addTopic"))
		{
			returnTo = TopicUtil.getInstance().addTopic(wrapperRequest);
		}
		else if(submitaction.equalsIgnoreCase("deleteTopic"))
		{
			returnTo = TopicUtil.getInstance().initiateDeleteTopic(wrapperRequest);
		}
		else if(submitaction.equalsIgnoreCase("delete"))
		{
			returnTo = TopicUtil.getInstance().deleteTopic(wrapperRequest);
		}
		else if(submitaction.equalsIgnoreCase("rename"))
		{
			returnTo = TopicUtil.getInstance().renameTopic(wrapperRequest);
		}
		else if(submitaction.equalsIgnoreCase("renameTopic"))
		{
			returnTo = TopicUtil.getInstance().initiateRenameTopic(wrapperRequest);
		}
		else if(submitaction.equalsIgnoreCase("changeParent"))
		{
			returnTo = TopicUtil.getInstance().initiateChangeParent(wrapperRequest);
		}
		else if(submitaction.equalsIgnoreCase("change"))
		{
			returnTo = TopicUtil.getInstance().changeTopicParent(wrapperRequest);
		}
		else if(submitaction.equalsIgnoreCase("cancel"))
		{
			returnTo = "showTopicListView";
		}
		// An unrecognised submitAction leaves returnTo null, and that null is passed to
		// findForward unchanged.
		return mapping.findForward(returnTo);
	}
}
