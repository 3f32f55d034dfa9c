/*
 * Runs attachment API operations by translating each call into a submit action for
 * AttachmentUtil.commonExecute. performOperation builds a request wrapper from the first entity
 * input and normalizes the TYPE parameter. It then derives the TYPE and ENTITYID attributes from
 * whichever entity ID parameter is present. For add, operationSpecialHandlings starts the file
 * upload first and can stop the call when no file arrived. invokeAttachmentLogic then tags the
 * request with the submit action, runs the shared logic, and turns the returned AttachmentForm and
 * any status message into the form's output.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.attachment;

import com.adventnet.servicedesk.kbase.form.AttachmentForm;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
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

public class SDPAPIAttachmentExecutor extends SDPAPIV2ModuleExecutor
{
    public SDPAPIAttachmentExecutor(SDPAPIForm apiForm)
    {
        super(apiForm);
    }

    public List getMandatoryInputFields() throws Exception
    {
        List mandatoryFields = new ArrayList();
        String submitAction = getSubmitAction();
        if ("addAttachment".equals(submitAction)) {
        } else if ("downloadAttachment".equals(submitAction)) {
        }
        return mandatoryFields;
    }

    /**
     * Keys are API attribute names. The targets for project through chat are the parameter names
     * that setTypeAttribute checks, and entity maps to the TYPE parameter read by
     * handleEntityNameCompatibility.
     */
    public Map getClientToServerParamMappings() throws Exception
    {
        HashMap clientToServerParamMap = new HashMap();
        clientToServerParamMap.put("entity", "TYPE");
        clientToServerParamMap.put("entityid", "ENTITYID");
        clientToServerParamMap.put("project", "projectid");
        clientToServerParamMap.put("milestone", "milestoneid");
        clientToServerParamMap.put("task", "taskid");
        clientToServerParamMap.put("request", "requestid");
        clientToServerParamMap.put("solution", "solutionid");
        clientToServerParamMap.put("chat", "chatid");
        return clientToServerParamMap;
    }

    /**
     * Gives each API attribute its input type. entityid is an Integer, and each linked record is
     * typed by its kind, for example request as Entity_Request.
     */
    public Map getFieldTypeMap() throws Exception
    {
        Map attributeToType = new HashMap();
        attributeToType.put("entity", "String");
        attributeToType.put("entityid","Integer");
        attributeToType.put("project", "Entity_Project");
        attributeToType.put("milestone", "Entity_Milestone");
        attributeToType.put("task", "Entity_Task");
        attributeToType.put("request", "Entity_Request");
        attributeToType.put("solution", "Entity_Solution");
        attributeToType.put("chat", "Entity_Chat");
        attributeToType.put("associated_entity", "String");
        return attributeToType;
    }

    public String[] getDefaultFields()
    {
        String[] defaultFields = new String[]{"entity", "entityid", "associated_entity"};
        return defaultFields;
    }

    @Override
    public String getSingularModuleName() throws Exception
    {
        return "attachment";
    }

    @Override
    public Object performOperation() throws SDPAPIException, Exception {
        SDRequestWrapper request = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
                // Order matters here: the TYPE normalized first is overwritten by setTypeAttribute
                // whenever one of the entity ID parameters is present.
                handleEntityNameCompatibility(request);
                setTypeAttribute(request);
                apiForm.getOperationName();
                // For add without a file, operationSpecialHandlings has already recorded an error
                // status and returned false, so the attachment logic is skipped.
                if (operationSpecialHandlings(apiForm, request)) {
                    // ATTACH_ID takes the form's entity ID, the same value getSubmitAction uses to
                    // tell a single download from a listing.
                    request.setAttribute("ATTACH_ID", apiForm.getEntityID());
                    request.setAttribute("UserID", apiForm.getTechnicianID());
                    invokeAttachmentLogic(request);
                }
        return null;
    }

    public void invokeAttachmentLogic(SDRequestWrapper sdRequestWrapper) throws Exception
    {
        // The submit action and the fromAPI flag must be set before commonExecute, which receives
        // only this request.
        sdRequestWrapper.setAttribute("submitaction", getSubmitAction());
        sdRequestWrapper.setAttribute("fromAPI", "true");
        AttachmentUtil.getInstance().commonExecute(sdRequestWrapper);
        AttachmentForm returnForm = (AttachmentForm)sdRequestWrapper.getAttribute("AttachmentForm");
        validateAPIResponse(returnForm, apiForm);
        // A status message left by commonExecute takes priority. Otherwise a generic success
        // message is added.
        if(sdRequestWrapper.getAttribute("StatusMessage")!=null)
        {
            apiForm.addOperationStatus("0", sdRequestWrapper.getAttribute("StatusMessage"));
        }
        else
        {
            apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "sdp.api.attachment.operation.success"));
        }
        // Attachment responses carry no list_info.
        apiForm.setListInfoJson(null);
    }


    /**
     * The first ID parameter found wins, checked in the order request, task, solution, project,
     * milestone, chat. For example, sending both requestid and taskid gives TYPE Request. With
     * none present, TYPE and ENTITYID are left unchanged.
     */
    private void setTypeAttribute(SDRequestWrapper request) throws Exception
    {
        if(request.getParameter("requestid")!=null)
        {
            request.setAttribute("TYPE", "Request");
            request.setAttribute("ENTITYID", request.getParameter("requestid"));
            request.setAttribute("ENTITYID", request.getParameter("requestid"));
        }
        else if(request.getParameter("taskid")!=null)
        {
            request.setAttribute("TYPE", "Task");
            request.setAttribute("ENTITYID", request.getParameter("taskid"));
        }
        else if(request.getParameter("solutionid")!=null)
        {
            request.setAttribute("TYPE", "Solutions");
            request.setAttribute("ENTITYID", request.getParameter("solutionid"));
        }
        else if(request.getParameter("projectid")!=null)
        {
            request.setAttribute("TYPE", "Project");
            request.setAttribute("ENTITYID", request.getParameter("projectid"));
        }
        else if(request.getParameter("milestoneid")!=null)
        {
            request.setAttribute("TYPE", "MileStone");
            request.setAttribute("ENTITYID", request.getParameter("milestoneid"));
        }
        else if(request.getParameter("chatid")!=null)
        {
            request.setAttribute("TYPE", "Chat");
            request.setAttribute("ENTITYID", request.getParameter("chatid"));
        }
    }
    /**
     * Maps lowercase entity names from the TYPE parameter to the attribute spelling used
     * elsewhere, for example projects to Project. Unmatched values, including chat, set no
     * attribute.
     */
    private void handleEntityNameCompatibility(SDRequestWrapper request) throws Exception
    {
        if(request.getParameter("TYPE")!=null)
        {
            String entity = request.getParameter("TYPE");
            if("request".equals(entity))
            {
                request.setAttribute("TYPE", "Request");
            }
            else if("task".equals(entity))
            {
                request.setAttribute("TYPE", "Task");
            }
            else if("solutions".equals(entity))
            {
                request.setAttribute("TYPE", "Solutions");
            }
            else if("projects".equals(entity))
            {
                request.setAttribute("TYPE", "Project");
            }
            else if("milestones".equals(entity))
            {
                request.setAttribute("TYPE", "MileStone");
            }

        }
    }

    @Override
    public String getSubmitAction() throws Exception
    {
        String operationName = apiForm.getOperationName();
        Map apiOperationForAttachments = new HashMap();
        apiOperationForAttachments.put("add", "addAttachment");
        apiOperationForAttachments.put("GET", "downloadAttachment");
        apiOperationForAttachments.put("GET_ALL", "LoadAttachments");
        apiOperationForAttachments.put("delete", "deleteAttachment");
        // A GET without an entity ID but with ENTITYID in the input is a listing for that entity,
        // so it becomes GET_ALL and maps to LoadAttachments.
        if ("GET".equals(operationName) && apiForm.getEntityID() == null)
        {
            if (apiForm.getEntityInputMap(0).get("ENTITYID")!=null)
            {
                operationName = "GET_ALL";
            }
        }
        // An operation name outside the four mapped ones gets null from the map and throws
        // NullPointerException.
        return (apiOperationForAttachments.get(operationName).toString());
    }

    private boolean operationSpecialHandlings(SDPAPIForm apiForm, SDRequestWrapper request) throws Exception
    {
        if ("add".equals(apiForm.getOperationName()))
        {
            // TYPE is concatenated with an empty string, so a missing attribute is passed as the
            // text null.
            apiForm.getHttpWrapper().initFileUpload(request.getAttribute("TYPE")+"");
            // Failed uploads only add a status and do not stop the call. Only a missing or empty
            // attach parameter ends it.
            if(apiForm.getHttpWrapper().getFailedUploads().size()>0)
            {
                String failedUploads =  apiForm.getHttpWrapper().getFailedUploads().toString();
                StatusMessageForm statusForm = MessageUtil.getInstance().getSDException("sdp.api.attachment.upload.size.failed", failedUploads, null).getStatusMessageForm();
                apiForm.addOperationStatus("0", statusForm);
            }
            String fileItems = apiForm.getHttpWrapper().getParameter("attach");
            if (fileItems == null || "".equals(fileItems))
            {
                apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.api.attachment.add.nofile"));
                return false;
            }
            request.setAttribute("uploadDetails", apiForm.getHttpWrapper().getUploadDetailsMap());
        }
        return true;
    }

    /**
     * A null form adds no output. A GET with an entity ID downloads one attachment, so the
     * response is marked multipart. The form's JSON is added under the request's entity name.
     */
    private void validateAPIResponse(AttachmentForm attachmentForm, SDPAPIForm apiForm) throws Exception {
        if (attachmentForm == null) return;
        if ("GET".equals(apiForm.getOperationName()) && apiForm.getEntityID() != null)
        {
            apiForm.setIsMultipartResponse(true);
        }
        attachmentForm.setEntity(apiForm.getEntity());
        apiForm.addOutput(apiForm.getEntity(),attachmentForm.getFormAsJsonObject());
    }
}
