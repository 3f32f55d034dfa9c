/*
 * Notification validation for requests that resolves where a notification's attachments can be
 * copied from, and relaxes validation in some cases. getModuleNavInfo maps the module a
 * notification was copied from to attachment URL paths, then resolves each path to NavigationInfo
 * through APIFrameworkUtil. validate skips the base checks on updates unless a workflow
 * field-update validation is pending. canSkipBasicValidation marks drafts and conversation
 * notifications.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.ChatUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestNotificationValidator extends NotificationValidator {

    public RequestNotificationValidator(Entity entity) {
        super(entity);
    }

    /**
     * copiedFromModule must be non-null, since equalsIgnoreCase is called on it; null is returned
     * rather than an empty list when no path applies.
     */
    protected ArrayList<NavigationInfo> getModuleNavInfo(Long entityId, Long copiedFromModuleID, String copiedFromModule) throws Exception {
        String urlPath = null;
        ArrayList<String> urlList = new ArrayList();
        // For a copied notification, the notification's own attachments are listed along with the
        // request's attachments and resolution attachments. For example, entityId 5 and
        // copiedFromModuleID 7 give /requests/5/notifications/7/attachments,
        // /requests/5/attachments and /requests/5/resolution_attachments.
        if (copiedFromModule.equalsIgnoreCase("request_notification")) {
            if (entityId != null) {
                urlPath = "/requests/" + entityId + "/notifications/" + copiedFromModuleID + "/attachments";
                urlList.add(urlPath);
                urlPath = "/requests/" + entityId + "/attachments";
                urlList.add(urlPath);
                urlPath = "/requests/" + entityId + "/resolution_attachments";
                urlList.add(urlPath);
            }
        } else if (copiedFromModule.equalsIgnoreCase("request")){
            NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(APIContext.getAPIRequest());
            // In a merge, attachments come from the merged request given by copiedFromModuleID;
            // otherwise they come from entityId.
            Long requestId = notifyTrans.getIsFromMergeRequest() && copiedFromModuleID != null ? copiedFromModuleID : entityId;
            if(requestId != null){
                urlPath = "/requests/" + requestId + "/attachments";
                urlList.add(urlPath);
                urlPath = "/requests/" + requestId + "/resolution_attachments";
                urlList.add(urlPath);
            }
        }
        else if (copiedFromModule.equalsIgnoreCase("request_draft")) {
            if (entityId != null) {
                urlPath = "/requests/" + entityId + "/drafts/" + copiedFromModuleID + "/attachments";
                urlList.add(urlPath);
            }
        } else if(copiedFromModule.equalsIgnoreCase("chat") && copiedFromModuleID != null) {
                JSONArray messages = ChatUtil.getInstance().getChatMessages(copiedFromModuleID).getJSONArray("messages");
                Iterator messageIterator = messages.iterator();
                while(messageIterator.hasNext()) {
                    Object msg = messageIterator.next();
                    if(((JSONObject)msg).has("attachment")) {
                        urlPath = "/chats/" + copiedFromModuleID + "/messages/" + ((JSONObject)msg).get("id") + "/attachments";
                        urlList.add(urlPath);
                    }
                }
        }
        if(urlList != null && urlList.size() > 0) {
            ArrayList<NavigationInfo> navInfoList = new ArrayList<>();
            Iterator itr = urlList.iterator();
            NavigationInfo navInfo = null;
            while(itr.hasNext()) {
                navInfo = APIFrameworkUtil.getNavigationInfo((String)itr.next());
                navInfoList.add(navInfo);
            }
            return navInfoList;
        }
        return null;
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)
            throws Exception {
        WorkFlowTransientObject workFlowTransientObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
        // On update, base validation runs only when the workflow transient object has a
        // field-update validation present; otherwise the update is accepted as is.
        if (EntityOperation.UPDATE.equals(apiRequest.operation) && !workFlowTransientObj.validationForFieldUpdateAction.isPresent()) {
            return true;
        }
        return super.validate(diff, currentBean, apiRequest);
    }

    public boolean canSkipBasicValidation(String entity, String notificationType) {
        // Returns true for the request_draft entity (exact match) or for a conversation
        // notification type (case ignored).
        return "request_draft".equals(entity) || "conversation".equalsIgnoreCase(notificationType);
    }
}
