/*
 * Serves the home page: sales-rep user types are sent to the request list view instead, and all
 * other users get the page title and, unless they are technicians, announcement data set on the
 * request before it is forwarded to "success". Two actions from the "action" parameter are handled
 * before that forward. "publishDraft" lets a user with the SDAdmin permission save a
 * configuration, log it to the system log and write the saved result into the response as a JSON
 * attachment. "start_chat" lets a requester open a chat through the add API, optionally tied to a
 * group and to one of their requests, and any failure is reported in the "chat_error" request
 * attribute.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.home.util.AnnounceUtilSelectQuery;
import com.adventnet.servicedesk.home.util.SelfServiceUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class HomePageAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        if (ServiceDeskUtil.getInstance().isSalesRepSDUserType()) {
            return new ActionForward("/WOListView.do", true);
        }
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.home"));
        // If loading announcements fails, the error is printed and swallowed, so the home page
        // still renders without them.
        try {
            if (!"Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
                AnnounceUtilSelectQuery.getInstance().setCVToRequest("announcehome", "2", request);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // In MSP or SCP mode, the backup-approver view is refused with AuthError when that feature
        // flag is off; other view types pass through.
        if (ServiceDeskUtil.isMSPOrSCP()) {
            if (request.getParameter("view_type") != null) {
                if ("backupapprover".equals(request.getParameter("view_type"))) {
                    if (!FeatureConfigurator.IS_BACKUP_APPROVER_ENABLED) {
                        return mapping.findForward("AuthError");
                    }
                }
            }
        }
        // This branch returns null whether or not the user is permitted, so no page is rendered
        // and an unpermitted caller gets an empty response.
        if ("publishDraft".equals(request.getParameter("action"))) {
            if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin")) {
                SelfServiceUtil ssu = SelfServiceUtil.getInstance();
                // The string returned by saveConfiguration is written unchanged as the response
                // body.
                String dummyVsActualId = ssu.saveConfiguration("tech_published", request.getParameter("new_config"));
                ServiceDeskUtil sdu = ServiceDeskUtil.getInstance();
                sdu.populateSystemLog("Admin", "Self Service Portal", sdu.getUserName() + " published configuration to technician home page", "", 2, 2);
                PrintWriter pw = response.getWriter();
                response.setContentType("application/json");//NO I18N
                response.setHeader("Content-Disposition", "attachment; filename=response.json");//NO I18N
                pw.println(dummyVsActualId);
                pw.close();
            }
            return null;
        }
        String action = request.getParameter("action");

        if ("start_chat".equals(action)) {
            String chat_error = null;
            String userType = ServiceDeskUtil.getInstance().getUserType();
            // Only a Requester may start a chat here; any other user type gets the authorization
            // error in chat_error.
            if ("Requester".equals(userType)) {
                String content = request.getParameter("content");
                if (content != null) {
                    content = content.trim();
                }
                Long workorderId = null;
                if (request.getParameter("request_id") != null) {
                    // A non-numeric request_id makes parseLong throw NumberFormatException, which
                    // propagates out of execute.
                    workorderId = Long.parseLong(request.getParameter("request_id"));

                }
                // Access is checked before the title lookup, so a requester cannot start a chat
                // about a request they cannot see.
                if (workorderId != null && !WorkOrderUtil.getInstance().checkUserAccessPersmission(new Long(workorderId))) {
                    request.setAttribute("chat_error", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.operation.autherror"));
                    return mapping.findForward("success");
                }
                // With a request id the typed content is replaced: id 42 with title "Printer down"
                // gives "#42 - Printer down", and a missing title leaves "#42 - ".
                if (workorderId != null) {
                    String title = (String) DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long(workorderId), 0), "TITLE");
                    content = "#" + workorderId + " - ";
                    if (title != null) {
                        content = content + title;
                    }
                }
                // content is null only when neither content nor request_id was sent; an empty
                // string left after trimming still passes this check.
                if (content != null) { //All checks are ok
                    Long group_Id = null;
                    if (request.getParameter("group_id") != null) {
                        group_Id = Long.parseLong(request.getParameter("group_id"));
                    }
                    request.getSession().getId();

                    // The body becomes
                    // {"group":{"id":g},"request_chat_association":{"request":{"id":w}},"message":content},
                    // and the group and association keys are added only when their ids were given.
                    JSONObject inputObj = new JSONObject();
                    if (group_Id != null) {
                        JSONObject groupjson = new JSONObject();
                        groupjson.put("id", group_Id);//No I18N
                        inputObj.put("group", groupjson);//No I18N
                    }
                    if (workorderId != null) {
                        JSONObject woIDJson = new JSONObject();
                        woIDJson.put("id", workorderId);//No I18N
                        JSONObject requestMapJson = new JSONObject();
                        requestMapJson.put("request", woIDJson);//No I18N
                        inputObj.put("request_chat_association", requestMapJson);//No I18N
                    }
                    inputObj.put("message", content);//No I18N

                    APIResult apiResult = SDPAPIUtil.invokeAddAPI("chat", "chats", inputObj, null, false, false, false, false, null, false, false).result;
                    // On failure, only the first message of the first entity message is shown to
                    // the user.
                    if (apiResult.er.getFinalStatus().equals(MessageType.FAILED)) {
                        chat_error = ((EntityMessages) apiResult.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages").getJSONObject(0).getString("message");//No I18N
                    }

                } else {
                    // The attribute is set directly here because the local chat_error stays null
                    // on this path.
                    request.setAttribute("chat_error", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.api.validation.mandatory.notfound"), "content"));//No I18N
                }
            } else {
                chat_error = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.operation.autherror");
            }
            if (chat_error != null) {
                request.setAttribute("chat_error", chat_error);
            }

        }
        // Every path that did not return earlier, including one that set a chat error, forwards to
        // "success".
        return mapping.findForward("success");
    }
}
