/*
 * Copies the msgId request parameter into the broadcastMsgId request attribute, then picks the
 * "sendMsg" or "getMsg" forward from the operation parameter.
 */
package com.calvodex.servicedesk.broadcast;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class BroadCastMessageAction extends Action
{
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String operation = request.getParameter("operation");
		String broadcastMsgId = request.getParameter("msgId");
		String forwardTo = null;
		request.setAttribute("broadcastMsgId", broadcastMsgId);
		if("sendMsg".equals(operation))
		{
			forwardTo = "sendMsg";
		}
		else if("getMsg".equals(operation))
		{
			forwardTo = "getMsg";
		}
		// Any operation other than sendMsg or getMsg, including a missing one, leaves forwardTo
		// null when the forward is looked up.
		return mapping.findForward(forwardTo);
	}
}
