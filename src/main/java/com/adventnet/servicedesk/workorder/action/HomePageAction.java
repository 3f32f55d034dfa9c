/*
 * Serves the help-desk home page as a Struts action and also handles two in-page requests chosen
 * by the "action" parameter. Sales-rep users are redirected to the work-order list. Other users
 * get the localized tab name and, unless they are technicians, the home announcement view. A
 * "publishDraft" call saves the self-service configuration and answers with JSON instead of
 * forwarding. A "start_chat" call opens a chat through the v3 chat API. Every other path, chat
 * included, forwards to "success".
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.home.util.AnnounceUtilSelectQuery;
import com.adventnet.servicedesk.home.util.SelfServiceUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class HomePageAction extends Action
{

  public HomePageAction()
  {
      
  }

  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
      throws Exception
  {
	  // The second argument true makes this a client redirect, so sales-rep users never reach the
	  // home page.
	  if(ServiceDeskUtil.getInstance().isSalesRepSDUserType()) {
	    	return new ActionForward("/WOListView.do", true);
	    }
	  request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.home"));
    try
    {
      // Announcement lookup errors are only printed, so the page still renders without them.
      if(!"Technician".equals(ServiceDeskUtil.getInstance().getUserType()))
      AnnounceUtilSelectQuery.getInstance().setCVToRequest("announcehome", "2", request);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    // In MSP or SCP setups the backup-approver view is refused while its feature flag is off; any
    // other view_type value passes.
    if(ServiceDeskUtil.isMSPOrSCP() && (request.getParameter("view_type") != null) && ("backupapprover").equals(request.getParameter("view_type")) && !FeatureConfigurator.IS_BACKUP_APPROVER_ENABLED){
    	return mapping.findForward("AuthError");
    }
    if("publishDraft".equals(request.getParameter("action")))
    {
      // Whatever the permission check returns, the method returns null, which tells Struts not to
      // forward, so a non-admin gets an empty response.
      if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin"))
      {
        SelfServiceUtil ssu = SelfServiceUtil.getInstance();
        String dummyVsActualId = ssu.saveConfiguration("tech_published", request.getParameter("new_config"));
        ServiceDeskUtil sdu = ServiceDeskUtil.getInstance();
        sdu.populateSystemLog("Admin", "Self Service Portal", sdu.getUserName() + " published configuration to technician home page", "", 2, 2);
        PrintWriter pw = response.getWriter();
        response.setContentType("application/json");
        // The string returned by saveConfiguration is written as-is as the JSON body.
        pw.println(dummyVsActualId);
        pw.close();
      }
      return null;
    }
    String action = request.getParameter("action");
    if("start_chat".equals(action))
    {
      String chat_error = null;
      String userType = ServiceDeskUtil.getInstance().getUserType();
      // Only requesters may start a chat; any other user type gets the authorization-error message
      // in chat_error.
      if("Requester".equals(userType))
      {
        String content = request.getParameter("content");
        if(content != null)
          content = content.trim();
        Long workorderId = null;
        if(request.getParameter("request_id") != null)
          workorderId = Long.parseLong(request.getParameter("request_id"));
        if(workorderId != null)
        {
          String title = (String)DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long(workorderId.longValue()), QueryConstants.EQUAL), "TITLE");
          // A linked request replaces the typed text. For example, id 42 titled "Printer down"
          // gives "#42 - Printer down", and a missing title gives "#42 - ".
          content = "#" + workorderId + " - ";
          if(title != null)
            content += title;
        }
        // Content is null only when neither content nor request_id was sent; a trimmed empty
        // string still passes this check.
        if(content != null)
        {
          Long group_Id = null;
          if(request.getParameter("group_id") != null)
            group_Id = Long.parseLong(request.getParameter("group_id"));
          request.getSession().getId();
          // The built input looks like
          // {"group":{"id":5},"request_chat_association":{"request":{"id":42}},"message":"..."},
          // and each optional part appears only when its id was given.
          JSONObject inputObj = new JSONObject();
          if(group_Id != null)
          {
            JSONObject groupjson = new JSONObject();
            groupjson.put("id", group_Id);
            inputObj.put("group", groupjson);
          }
          if(workorderId != null)
          {
            JSONObject woIDJson = new JSONObject();
            woIDJson.put("id", workorderId);
            JSONObject requestMapJson = new JSONObject();
            requestMapJson.put("request", woIDJson);
            inputObj.put("request_chat_association", requestMapJson);
          }
          inputObj.put("message", content);
          APIResult apiResult = SDPAPIUtil.invokeAddAPI("chat", "chats", inputObj, null, false, false, false, false, null, false, false).result;
          // On failure only the first message of the first error entry is shown to the user.
          if(apiResult.er.getFinalStatus().equals(MessageType.FAILED))
            chat_error = apiResult.er.getMessages().get(0).getMessagesJSON(null, false).optJSONArray("messages").getJSONObject(0).getString("message");
        }
        else
        {
          // The field name "content" fills the placeholder in the mandatory-field message.
          request.setAttribute("chat_error", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.api.validation.mandatory.notfound"), new Object[] {
            "content"
          }));
        }
      }
      else
      {
        chat_error = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.operation.autherror");
      }
      if(chat_error != null)
        request.setAttribute("chat_error", chat_error);
    }
    return mapping.findForward("success");
  }
}
