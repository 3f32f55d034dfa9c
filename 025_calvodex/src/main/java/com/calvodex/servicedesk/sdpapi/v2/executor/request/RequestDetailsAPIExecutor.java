/*
 * Returns the full details of one request, addressed by the parent entity id, after checking that
 * the caller may see it. The id is first resolved to a work order, falling back to a
 * conversation's parent request when no work order has that id. Access comes from an approval id
 * or key in the input, validated by ApprovalUtil, or otherwise from the user's normal request
 * permission. The operation status follows the response_status of the detail JSON from
 * WorkOrderAPIUtil. The remaining fields become the output, and a user audit entry records the
 * view. Failures inside performOperation end as an operation status instead of a thrown exception.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.request;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class RequestDetailsAPIExecutor extends SDPAPIV2ModuleExecutor {

    private static Logger logger =  Logger.getLogger(RequestDetailsAPIExecutor.class.getName());

    public RequestDetailsAPIExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    @Override
    public Object performOperation() throws SDPAPIException, Exception {
        try{
            apiForm.getApiInputString();
            apiForm.setListInfoRequired(false);
            apiForm.getEntity();
            Long woID = apiForm.getParentEntityID();
            JSONObject detailsJson = new JSONObject();
            DataObject woDO = null;
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            try{
                // An unknown id shows up as an exception whose message contains NO WORKORDER WITH
                // ID. Only that case is retried as a conversation id, and any other failure is
                // printed and turned into an internal error.
                woDO = WorkOrderAuthorizationUtil.getInstance().getMinimalWorkOrderDO(woID);
            }catch(Exception ex){
                if(ex.getMessage()!=null && ex.getMessage().contains("NO WORKORDER WITH ID")){
                    // the id may belong to a conversation; resolve it to its parent request
                    Long parentWoId = ConversationUtil.getInstance().getParentWoId(woID);
                    if(parentWoId == null){
                        logger.log(Level.SEVERE,"Invalid request id");
                        throw messageUtil.constructSDException("sdp.request.invalidrequestid.error");
                    } else{
                        woDO = WorkOrderAuthorizationUtil.getInstance().getMinimalWorkOrderDO(parentWoId);
                        // woID is replaced so that the access check, the detail fetch and the
                        // audit entry all use the parent request id.
                        woID = parentWoId;
                    }
                } else{
                    ex.printStackTrace();
                    throw messageUtil.constructSDException("sdp.api.internalerror");
                }
            }

            Long approvalId = null;
            String approvalKey = null;

            // Approval credentials are read only when there is an HTTP request with input data. An
            // approvalId wins over any key. An approvalKey from the input is used only for a
            // logged-in user; otherwise the APPROVAL_KEY request parameter is taken, and it may be
            // null.
            if(apiForm.getHttpRequest() != null){
                JSONObject inputData = apiForm.getAPIInputData();
                if(inputData != null){
                    if(!inputData.isNull("approvalId")){
                        approvalId = inputData.optLong("approvalId");
                    } else{
                        if(userId != null && !inputData.isNull("approvalKey")){
                            approvalKey = inputData.optString("approvalKey");
                        } else{
                            approvalKey = apiForm.getHttpRequest().getParameter("APPROVAL_KEY");
                        }
                    }
                }
            }

            boolean requestAccess = false;
            boolean fromApproval = false;
            // With approval credentials, the approval check alone decides access and the normal
            // permission check is skipped; fromApproval is then passed on to the detail builder.
            if(approvalId != null || approvalKey != null){
                HashMap<String, Object> validationResult = ApprovalUtil.getInstance().validateRequestApproval(approvalId,woID, userId, approvalKey);
                Integer errorCode = (Integer) validationResult.get("errorcode");
                if(errorCode != null){
                    // these approval error codes still allow viewing the request
                    if(errorCode.equals(60005) || errorCode.equals(60004) || errorCode.equals(60003) || errorCode.equals(70003)){
                        errorCode = null;
                    }
                }
                // Any error code not cleared above denies access; for example, 60004 is reset to
                // null and grants access, while an unlisted code stays set.
                requestAccess = errorCode==null;

                fromApproval = true;
            } else{
                // With no approval credentials and no user id, requestAccess stays false and the
                // call fails with an authorization error.
                if(userId != null){
                    requestAccess = WorkOrderUtil.getInstance().checkUserAccessPersmission(woID, woDO,null);
                }
            }
            if(!requestAccess){
                throw messageUtil.constructSDException("sdp.common.operation.autherror");
            }

            detailsJson =WorkOrderAPIUtil.getInstance().getRequestDetailsJSON(apiForm.getHttpRequest(), woID, woDO, apiForm, fromApproval);
            // response_status.status picks the operation status. failed gives an unknown error and
            // a log entry, warning builds a message from the first entry of messages, and any
            // other value is success.
            JSONObject responseStatusJson = detailsJson.getJSONObject("response_status");
            String status = responseStatusJson.get("status").toString();
            if ("failed".equals(status)) {
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error","sdp.api.unknown.error"));
                logger.log(Level.SEVERE, "RequestAPI::getRequestDetails :Error Occured {0}", detailsJson);
            } else if("warning".equals(status)){
                JSONArray messages = responseStatusJson.optJSONArray("messages");
                JSONObject message = messages!=null ?messages.optJSONObject(0) : null;
                JSONArray infoFields = message!= null ? message.optJSONArray("fields") : null;
                // When the first warning message has a fields list, it becomes a String array
                // passed along with the warning text.
                String[] apiInfoFields = infoFields!=null? (String[]) infoFields.toList().toArray(new String[infoFields.length()]) :null;
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("warning",this.getMessageForStatusCode(message),null,null,apiInfoFields));
            }else {
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "sdp.api.operation.success"));
            }
            logger.log(Level.FINE,"detailsJSON :: "+detailsJson);
            // response_status is removed so that only request data remains; if nothing else is
            // left, no output and no audit entry are added.
            detailsJson.remove("response_status");
            if(detailsJson.length()>0){
                // The request title from the WorkOrder row names the audit entry.
                String titleStr=(String) woDO.getFirstRow("WorkOrder").get("TITLE");
                JSONObject userAudit=new JSONObject();
                userAudit.put("action","get");
                userAudit.put("module","request");
                userAudit.put("module_id",woID);
                userAudit.put("name",titleStr);
                UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
                apiForm.addOutput(apiForm.getEntity(), detailsJson);

            }

        } catch(Exception e){
            // ServiceDeskExceptions, such as the ones thrown above, carry their own status message
            // form; any other exception is printed and reported as an unknown error.
            if(e instanceof ServiceDeskException){
                apiForm.addOperationStatus("0", ((ServiceDeskException)e).getStatusMessageForm());
            } else{
                e.printStackTrace();
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error","sdp.api.unknown.error"));
            }
        }
        return null;

    }

    public String getMessageForStatusCode(JSONObject message){
        // A null message yields sdp.api.unknown.error. Only status code 21004 maps to a message
        // key, apicodes.21004. Any other code falls back to the message text, so code 4000 with
        // message text T returns T.
        Long status_code = message !=null ? message.getLong("status_code") : null ;
        String messageString = message!=null ? message.getString("message"): null;
        Map<String,String> statusVsMessage = new HashMap<String,String>();
        statusVsMessage.put("21004","apicodes.21004");
        if(status_code !=null && statusVsMessage.containsKey(Long.toString(status_code))){
            return statusVsMessage.get(Long.toString(status_code));
        } else if (messageString != null){
            return messageString;
        }
        return "sdp.api.unknown.error";
    }
    public String[] getDefaultFields() throws Exception {
        return WorkOrderAPIUtil.DEFAULTFIELDS;
    }

    public HashMap<String, Object> getFieldTypeMap() throws Exception {
        HashMap<String, Object> fieldTypeMap = new HashMap<String, Object>();
        return fieldTypeMap;

    }

    public String getSingularModuleName() throws Exception {
        return "request_detail";
    }

    @Override
    public Boolean isValidationNeeded() throws Exception {
        return Boolean.FALSE;
    }

}
