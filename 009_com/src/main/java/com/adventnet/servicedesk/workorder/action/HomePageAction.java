/*
 * Builds the home page for each request: it sets the tab title, can first run the asset home
 * action, and loads announcements for users who are not technicians. It then branches on the
 * "action" parameter. The publishDraft and viewBoard branches write plain text straight to the
 * response and return null, so no page is forwarded. The start_chat branch checks that the user is
 * a requester and starts a chat, leaving any error message in the chat_error request attribute.
 * All other requests forward to "success".
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.asset.action.AssetHomePageAction;
import com.adventnet.servicedesk.home.util.AnnounceUtilSelectQuery;
import com.adventnet.servicedesk.home.util.SelfServiceUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.ChatUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class HomePageAction extends Action {
														
	/** Forwards to the Home Page; also publishes and loads the technician home
	 * configuration and starts requester chats.
	 * */
	@Override
	public ActionForward execute(   ActionMapping mapping, 
									ActionForm form, 
									HttpServletRequest request, 
									HttpServletResponse response)
	throws Exception
	{
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.home"));
		String viewType = request.getParameter("viewType");
		// When viewType is assetHome, the asset home action runs first on the same request. Its
		// returned forward is ignored and processing continues below, so the attributes it sets
		// stay on the request alongside the ones set here.
		if(viewType != null && viewType.equals("assetHome")) {
			AssetHomePageAction aHPA = new AssetHomePageAction();
			aHPA.execute(mapping, form, request, response) ;
		}
		// A failure while loading announcements is only printed, so it never stops the page from
		// rendering.
		try{
			if(!"Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
				AnnounceUtilSelectQuery.getInstance().setCVToRequest("announcehome", "2", request) ;
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		// Returning null tells Struts the response is already written, so neither this branch nor
		// viewBoard reaches the success forward. A caller without SDAdmin permission gets an empty
		// body.
		if("publishDraft".equals(request.getParameter("action")))
		{
			if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin")){
				SelfServiceUtil ssu=  SelfServiceUtil.getInstance();
				// The identifier string returned by the save becomes the whole response body.
				String dummyVsActualId = ssu.saveConfiguration("tech_published", request.getParameter("new_config"));
				
				ServiceDeskUtil sdu=ServiceDeskUtil.getInstance();
				sdu.populateSystemLog("Admin", "Self Service Portal", sdu.getUserName()+" published configuration to technician home page", "", 2, 2);
				PrintWriter pw=response.getWriter();
				pw.println(dummyVsActualId);
				pw.close();
			}
			return null;
		}
		else if("viewBoard".equals(request.getParameter("action")))
		{
			// The flag is true only for users whose type is technician, ignoring case. Other users
			// get an empty body.
			boolean isAdmin=HdServiceDeskUtil.getInstance().getUserType().equalsIgnoreCase("technician");
			if(isAdmin){
				SelfServiceUtil ssu=  SelfServiceUtil.getInstance();
				long sdUserId=ServiceDeskUtil.getInstance().getUserId();
				String widgetDetailsJSONString =ssu.getWidgetsInfo(sdUserId,"tech_published");
				
				PrintWriter pw=response.getWriter();
				pw.println(widgetDetailsJSONString);
				pw.close();
			}
			return null;
		}
		String action = request.getParameter("action");
		if("start_chat".equals(action)) {
			String chat_error = null;
			// The user type is read from the session here, while the earlier checks ask the
			// utility singletons.
			String userType = (String) request.getSession().getAttribute("userType");
			if("Requester".equals(userType)) {

				String content = request.getParameter("content");
				if(content != null) {
					content = content.trim();
				}

				// A present request_id replaces any typed content. For example, id 42 with the
				// title "Printer down" gives "#42 - Printer down", and a missing title leaves "#42
				// - ". A non-numeric id makes the Long constructor throw out of execute.
				String workorderId = request.getParameter("request_id");
				if(workorderId != null) {

					String title = (String) DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long(workorderId), 0), "TITLE");

					content = "#"+workorderId+" - ";
					if(title != null) {
						content += title;
					}
				}
				// content is null only when neither content nor request_id was sent. That case
				// sets the mandatory-field message directly on the request.
				if(content != null) {
					String group_Id = request.getParameter("group_id");
					String sessionId = request.getSession().getId();

					JSONObject inputObj = new JSONObject();
					if(group_Id != null) {
						inputObj.put("group", group_Id);
					}

					if(workorderId != null) {
						inputObj.put("request", workorderId);
					}
					inputObj.put("message", content);

					// The returned result field decides success. On "error", operationMesg is used
					// as a resource key to get the localized message.
					JSONObject chatObj = ChatUtil.getInstance().startRequesterChat(HdServiceDeskUtil.getInstance().getUserId(), inputObj, sessionId);
					String status = chatObj.getString("result");
					if("error".equals(status)) {
						chat_error = ResourcesUtil.getInstance().getResourceBundle(request).getString(chatObj.getString("operationMesg"));
					}
				}
				else {
					request.setAttribute("chat_error", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.api.validation.mandatory.notfound"), "content"));
				}
			}
			else {
				chat_error = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.operation.autherror");
			}
			if(chat_error != null) {
				request.setAttribute("chat_error", chat_error);
			}
		}
		// The chat branch also ends here, whether the chat started or failed, with any error left
		// in the chat_error attribute.
		return mapping.findForward("success");
	}
}
