package com.adventnet.servicedesk.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The base of the help desk's page actions. Each action first calls this execute, which puts
 * what every page shows of the user into the request: userID, userName, loginName, userType,
 * isRequester and the user's locale (userLocale); then it does its own work and chooses its
 * forward. This execute chooses none (it returns null).
 */
public class CommonAction extends Action
{
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Long userId = sdUtil.getUserId();
		if (userId == null)
		{
			throw new IllegalStateException("No user is logged in");
		}
		String userType = sdUtil.getUserType();
		request.setAttribute("userID", userId);
		request.setAttribute("userName", sdUtil.getUserName());
		request.setAttribute("loginName", sdUtil.getLoginName());
		request.setAttribute("userType", userType);
		request.setAttribute("isRequester", Boolean.valueOf("Requester".equalsIgnoreCase(userType)));
		request.setAttribute("userLocale", ResourcesUtil.getInstance().getLocale(request));
		return null;
	}
}
