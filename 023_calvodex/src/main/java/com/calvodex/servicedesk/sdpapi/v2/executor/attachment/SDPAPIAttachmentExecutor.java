/*
 * Adapts v2 API calls on attachments to the shared attachment logic in AttachmentUtil.
 * performOperation turns the first entity input into a request wrapper and derives TYPE and
 * ENTITYID from whichever parent id parameter is present. For "add" it then runs the upload
 * checks, and invokeAttachmentLogic adds the submit action and the parent and grandparent context
 * before calling commonExecute. The form that call leaves under "AttachmentForm" becomes JSON
 * output, and a status message is recorded on the shared apiForm. getSubmitAction maps API
 * operation names to submit actions, and a GET with no entity id but with an ENTITYID becomes a
 * list load.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.attachment;

import com.adventnet.servicedesk.kbase.form.AttachmentForm;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIAttachmentExecutor extends SDPAPIV2ModuleExecutor {
    
    public SDPAPIAttachmentExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    /**
     * The list is returned empty for each submit action, so this executor enforces no mandatory
     * input field.
     */
    public List getMandatoryInputFields() throws Exception {
        List mandatoryFields = new ArrayList();
        String submitAction = getSubmitAction();
        if("addAttachment".equals(submitAction)) {
        } else if("downloadAttachment".equals(submitAction)) {
        } 
        return mandatoryFields;
    }

    /**
     * Each client field name maps to a server-side name; the id names on the right, such as
     * requestid, are the ones setTypeAttribute looks up as request parameters.
     */
    public Map getClientToServerParamMappings() throws Exception {
        HashMap clientToServerParamMap = new HashMap();
        clientToServerParamMap.put("entity", "TYPE");
        clientToServerParamMap.put("entityid", "ENTITYID");
        clientToServerParamMap.put("project", "projectid");
        clientToServerParamMap.put("milestone", "milestoneid");
        clientToServerParamMap.put("task", "taskid");
        clientToServerParamMap.put("request", "requestid");
        clientToServerParamMap.put("product", "productid");
        clientToServerParamMap.put("solution", "solutionid");
        clientToServerParamMap.put("chat", "chatid");

        return clientToServerParamMap;
    }

    /**
     * Overridden behaviour. See the corresponding method for details.
     * @return Map - fieldTypeMap
     * @throws Exception in cases where an exception occurs
     */
    @Override
    public Map getFieldTypeMap() throws Exception {
        // Keyed by the same client field names as the parameter mappings, plus associated_entity
        // and chat_message_time, which are typed here but have no parameter mapping.
        Map attributeToType = new HashMap();
        attributeToType.put("entity", "String");
        attributeToType.put("entityid", "Integer");
        attributeToType.put("project", "Entity_Project");
        attributeToType.put("milestone", "Entity_Milestone");
        attributeToType.put("task", "Entity_Task");
        attributeToType.put("request", "Entity_Request");
        attributeToType.put("product", "Entity_Product");
        attributeToType.put("solution", "Entity_Solution");
        attributeToType.put("chat", "Entity_Chat");
        attributeToType.put("associated_entity", "String");
        attributeToType.put("chat_message_time", "String");
        return attributeToType;
    }

    public String[] getDefaultFields() {
        String[] defaultFields = new String[]{"entity", "entityid", "associated_entity"};
        return defaultFields;
    }

    /**
     * Overridden behaviour. See the corresponding method for details.
     * @return String - singular module name
     * @throws Exception in cases where an exception occurs
     */
    public String getSingularModuleName() throws Exception {
        return "attachment";
    }


    public Object performOperation() throws SDPAPIException, Exception {

        // Only the entity input at index 0 is used, so a batch of inputs is reduced to its first
        // entry.
        SDRequestWrapper request =  SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
        // TYPE and ENTITYID must be set before operationSpecialHandlings, because the upload setup
        // for "add" reads both attributes.
        setTypeAttribute(request);
        String operation = apiForm.getOperationName();
        SDPAPIForm sdpapiForm = apiForm;
        // A false result means a no-file error status has already been recorded, so the shared
        // logic is skipped.
        if(!operationSpecialHandlings(sdpapiForm, request)){
            return null;
        }
        // ATTACH_ID carries the entity id from the URL, which can be null for add or list calls.
        request.setAttribute("ATTACH_ID", apiForm.getEntityID());
        request.setAttribute("UserID", apiForm.getTechnicianID());
        // Results and statuses are written onto apiForm, which is why performOperation itself
        // returns null.
        invokeAttachmentLogic(request);
        return null;
    }

    public void invokeAttachmentLogic(SDRequestWrapper sdRequestWrapper) throws Exception {
        // The shared logic receives the mapped action, for example operation "delete" arrives as
        // "deleteAttachment".
        sdRequestWrapper.setAttribute("submitaction", getSubmitAction());
        sdRequestWrapper.setAttribute("fromAPI", "true");
        String parentEntity = apiForm.getParentEntity();
        String grandParentEntity = apiForm.getGrandParent();
        Long parentEntityId = apiForm.getParentEntityID();
        Long grandParentEntityId = apiForm.getGrandParentId();
        // Grandparent and parent context are each set only when both the name and the id are
        // non-null.
        if(grandParentEntity != null && grandParentEntityId != null){
            sdRequestWrapper.setAttribute("grandParentEntityId",grandParentEntityId);
            sdRequestWrapper.setAttribute("grandParentEntity",grandParentEntity);
        }
        if(parentEntity != null && parentEntityId != null) {
            sdRequestWrapper.setAttribute("parentEntity", parentEntity);
            sdRequestWrapper.setAttribute("parentEntityId", parentEntityId);
        }
        // After this call the wrapper is read for "AttachmentForm" and "StatusMessage", which the
        // shared logic is expected to leave on it.
        AttachmentUtil.getInstance().commonExecute(sdRequestWrapper);
        AttachmentForm returnForm = (AttachmentForm) sdRequestWrapper.getAttribute("AttachmentForm");
        // A null form adds no output, but the status below is still recorded.
        validateAPIResponse(returnForm, apiForm);
        // A status message set by the shared logic takes precedence over the generic success
        // message.
        if (sdRequestWrapper.getAttribute("StatusMessage")!= null){
            apiForm.addOperationStatus("0", sdRequestWrapper.getAttribute("StatusMessage"));
        }else{
            apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success","sdp.api.attachment.operation.success"));
        }

        apiForm.setListInfoJson(null);
    }

    /**
     * The id parameters are checked in a fixed order (requestid, productid, taskid, solutionid,
     * projectid, milestoneid, chatid) and the first non-null one wins; with requestid=5 and
     * taskid=9, TYPE becomes "Request" and ENTITYID "5". If none is present, neither attribute is
     * set.
     */
    private void setTypeAttribute(SDRequestWrapper request) throws Exception {
        if (request.getParameter("requestid") != null) {
            request.setAttribute("TYPE", "Request");
            request.setAttribute("ENTITYID", request.getParameter("requestid"));
            request.setAttribute("ENTITYID", request.getParameter("requestid"));
        } else if (request.getParameter("productid") != null) {
            request.setAttribute("TYPE", "Product");
            request.setAttribute("ENTITYID", request.getParameter("productid"));
        }  else if (request.getParameter("taskid") != null) {
            request.setAttribute("TYPE", "Task");
            request.setAttribute("ENTITYID", request.getParameter("taskid"));
        }  else if (request.getParameter("solutionid") != null) {
            request.setAttribute("TYPE", "Solutions");
            request.setAttribute("ENTITYID", request.getParameter("solutionid"));
        }else if (request.getParameter("projectid") != null) {
            request.setAttribute("TYPE", "Project");
            request.setAttribute("ENTITYID", request.getParameter("projectid"));
        }else if (request.getParameter("milestoneid") != null) {
            request.setAttribute("TYPE", "MileStone");
            request.setAttribute("ENTITYID", request.getParameter("milestoneid"));
        } else if (request.getParameter("chatid") != null) {
            request.setAttribute("TYPE", "Chat");
            request.setAttribute("ENTITYID", request.getParameter("chatid"));
        }
    }
    /**
     * The map is rebuilt on each call; an operation name absent from it makes get return null, and
     * toString then throws a NullPointerException.
     */
    @Override
    public String getSubmitAction() throws Exception {
        String operationName = apiForm.getOperationName();
        Map apiOperationForAttachments = new HashMap();
        apiOperationForAttachments.put("add","addAttachment");
        apiOperationForAttachments.put("GET","downloadAttachment");
        apiOperationForAttachments.put("GET_ALL","LoadAttachments");
        apiOperationForAttachments.put("delete","deleteAttachment");
        // A GET with no entity id but an ENTITYID in the first input is a list request, so it
        // resolves to "LoadAttachments" instead of "downloadAttachment".
        if("GET".equals(operationName) && (apiForm.getEntityID() == null) && (apiForm.getEntityInputMap(0).get("ENTITYID") != null)){
            operationName = "GET_ALL";
        }
        return apiOperationForAttachments.get(operationName).toString();

    }

    /**
     * Only "add" does any work here; every other operation returns true at once.
     */
    private boolean operationSpecialHandlings(SDPAPIForm apiForm, SDRequestWrapper request) throws Exception {
        if ("add".equals(apiForm.getOperationName())) {
            // The string concatenation turns an unset TYPE or ENTITYID into the text "null" rather
            // than passing a null.
            apiForm.getHttpWrapper().initFileUpload((request.getAttribute("TYPE")+""), (request.getAttribute("ENTITYID")+""));
            // Failed uploads do not stop processing; their status is recorded and the check for an
            // "attach" parameter still follows.
            if (apiForm.getHttpWrapper().getFailedUploads().size() > 0) {
               String failedUploads = apiForm.getHttpWrapper().getFailedUploads().toString();
               String maxSize = ServiceDeskUtil.getInstance().getFileAttachmentSize();
               String extension = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("FileExtensions");
               String contenttype = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("FileContentTypes");
               String message = "sdp.api.attachment.fail.reasons";
               // If either a file extension or a content type restriction is configured with a
               // non-blank value, the general failure reasons key is used; otherwise the failure
               // is reported as a size failure. Both keys receive the failed uploads and the
               // maximum size as arguments.
               if((extension != null && !"".equals(extension.trim())) || ( contenttype != null && !"".equals(contenttype.trim()))){
                   message = "sdp.api.attachment.fail.reasons";
               }else{
                   message = "sdp.api.attachment.upload.size.failed";
               }
               StatusMessageForm statusForm = MessageUtil.getInstance().getSDException(message,failedUploads,maxSize).getStatusMessageForm();
               apiForm.addOperationStatus("0", statusForm);
            }
            String fileItems = apiForm.getHttpWrapper().getParameter("attach");
            // A missing or empty "attach" parameter yields false, so the caller returns before the
            // shared logic runs.
            if (fileItems == null || "".equals(fileItems)) {
                apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error","sdp.api.attachment.add.nofile"));
                return false;
            }
            // The upload details are handed to the shared logic through the request attribute
            // "uploadDetails".
            request.setAttribute("uploadDetails", apiForm.getHttpWrapper().getUploadDetailsMap());

        }
        return true;
    }

    private void validateAPIResponse(AttachmentForm attachmentForm, SDPAPIForm apiForm) throws Exception {
        if(attachmentForm == null){
            return;
        }
        // Only a single-attachment GET, one with an entity id, is marked as a multipart response;
        // list GETs stay plain.
        if(("GET".equals(apiForm.getOperationName())) && (apiForm.getEntityID() != null)) {
            apiForm.setIsMultipartResponse(true);
        }
        attachmentForm.setEntity(apiForm.getEntity());
        Object attachmentObj = attachmentForm.getFormAsJsonObject();

        // For a chat "add" whose first input has chat_message_time and whose result is a JSON
        // array, the first attachment entry receives that time, and chat_infoid when the form has
        // one.
        if("chat".equalsIgnoreCase(attachmentForm.getModule()) && "add".equals(apiForm.getOperationName())){
            JSONObject inputData = apiForm.getEntityInputArray().getJSONObject(0);
            if(inputData.has("chat_message_time") && attachmentObj instanceof JSONArray){
                JSONArray attachmentArray = (JSONArray)attachmentObj;
                JSONObject attachObj = attachmentArray.getJSONObject(0);
                attachObj.put("chat_message_time",inputData.getString("chat_message_time"));
                Long chat_infoid = attachmentForm.getChatInfoId();
                if(chat_infoid != null){
                    attachObj.put("chat_infoid",chat_infoid);
                }
                // The updated entry is stored back at index 0, so the order of the attachments
                // is kept.
                attachmentArray.put(0,attachObj);
                attachmentObj = attachmentArray;
            }
        }
        // The output is keyed by apiForm's entity name, the same name that was set on the form
        // above.
        apiForm.addOutput(apiForm.getEntity(), attachmentObj);
    }
}
