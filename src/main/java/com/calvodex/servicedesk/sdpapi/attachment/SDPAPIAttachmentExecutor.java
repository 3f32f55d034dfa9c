/*
 * Runs attachment operations by preparing a request wrapper and handing it to
 * AttachmentUtil.commonExecute. performOperation normalizes the TYPE parameter, runs add-only
 * upload checks, stores the attachment and user ids as request attributes, then calls
 * invokeAttachmentLogic. That method picks a submit action from the operation name, runs the
 * shared logic, reads back the AttachmentForm left on the request, and writes JSON output and a
 * status message to the IO wrapper. Results travel only through the IO wrapper; performOperation
 * always returns null.
 */
package com.calvodex.servicedesk.sdpapi.attachment;

import com.adventnet.servicedesk.kbase.form.AttachmentForm;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.framework.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SDPAPIAttachmentExecutor extends SDPAPIV2ModuleExecutor {

	public SDPAPIAttachmentExecutor(String operationName,Long technicianID) {
		super(operationName,technicianID);
		
	}
	
	/**
	 * Both client fields must be present; the param map turns them into TYPE and ENTITYID.
	 */
	public List getMandatoryInputFields() throws Exception {
		List mandatoryFields = new ArrayList();
		mandatoryFields.add("entity");
		mandatoryFields.add("entityid");
		return mandatoryFields;
	}

	@Override
	public Map getClientToServerParamMappings() throws Exception {
		
		HashMap clientToServerParamMap = new HashMap();
		clientToServerParamMap.put("entity","TYPE");
		clientToServerParamMap.put("entityid","ENTITYID");		
		
		return clientToServerParamMap;
	}

	

	@Override
	public Map getFieldTypeMap() throws Exception {
		Map attributeToType = new HashMap();
		attributeToType.put("entity","String");
		// entityid is typed Integer; entity stays a String and is later compared against lowercase
		// names.
		attributeToType.put("entityid","Integer");
		return attributeToType;
	}

	public boolean isURLCheckRequired() throws Exception {
		return true;
	}

	public boolean getIsHttpLayerRequired() throws Exception {
		return true;
	}

	public Object performOperation(SDPAPIForm apiForm) throws SDPAPIException, Exception {
		SDRequestWrapper request = apiForm.getIOWrapper().getInputAsRequestWrapper();
		
		// The corrected value is stored as a request attribute; the TYPE parameter itself keeps
		// its original spelling.
		handleEntityNameCompatibility(request);
		
		// A false result means an add call had no file; the error status is already recorded, so
		// nothing further runs.
		if(!operationSpecialHandlings(apiForm, request)) {
			return null;
		}
		
		// ATTACH_ID takes the module id from the form, which may be null; for GET a null id is
		// what keeps validateAPIResponse from making the response multipart.
		request.setAttribute("ATTACH_ID", apiForm.getModuleID());
		request.setAttribute("UserID",apiForm.getTechnicianID());
		
		invokeAttachmentLogic(apiForm,request);		

		return null;
	}
	
	public void invokeAttachmentLogic(SDPAPIForm apiForm,SDRequestWrapper sdRequestWrapper) throws Exception {

			AttachmentForm returnForm = null;

			apiForm.getIOWrapper();
			
			// Must be set before commonExecute; an operation name outside the four mapped keys
			// makes getSubmitAction throw.
			sdRequestWrapper.setAttribute("submitaction",getSubmitAction(apiForm.getOperationName()));
			
			sdRequestWrapper.setAttribute("fromAPI", "true");

			AttachmentUtil.getInstance().commonExecute(sdRequestWrapper);

			// The result is read back from the AttachmentForm attribute; if absent,
			// validateAPIResponse adds no output but a status below is still set.
			returnForm = (AttachmentForm) sdRequestWrapper.getAttribute("AttachmentForm");
			
			validateAPIResponse(returnForm,apiForm);
			
			// A StatusMessage left on the request takes precedence over the generic success
			// message; both are added with code 0.
			if(sdRequestWrapper.getAttribute("StatusMessage") != null )
			{
				apiForm.getIOWrapper().addOperationStatus("0", sdRequestWrapper.getAttribute("StatusMessage"));
			}
			else
			{
				apiForm.getIOWrapper().addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "sdp.api.attachment.operation.success"));
			}
			apiForm.setSkipMickeyList(true);
	}
	
	private void handleEntityNameCompatibility(SDRequestWrapper request) throws Exception {
		if(request.getParameter("TYPE") != null) {
			String entity = request.getParameter("TYPE");
			// Only the exact lowercase values are rewritten, e.g. request becomes Request; any
			// other value, including an already capitalized Request, is left as is.
			if("request".equals(entity)) {
				request.setAttribute("TYPE", "Request");
			} else if("task".equals(entity)) {
				request.setAttribute("TYPE", "Task");
			}
			
		}
		
	}
	
	/**
	 * Builds the lookup on each call; keys are case-sensitive and mixed, add and delete lowercase,
	 * GET and GET_ALL uppercase. An unmatched name such as get makes the lookup return null and
	 * toString throw a NullPointerException.
	 */
	public String getSubmitAction(String operationName){
		Map apiOperationForAttachments = new HashMap();

		apiOperationForAttachments.put("add", "addAttachment");
		apiOperationForAttachments.put("GET", "downloadAttachment");
		apiOperationForAttachments.put("GET_ALL" , "LoadAttachments");
		apiOperationForAttachments.put("delete", "deleteAttachment");
		return apiOperationForAttachments.get(operationName).toString();
	}
	
	
	private boolean operationSpecialHandlings(SDPAPIForm apiForm,SDRequestWrapper request) throws Exception {
		if("add".equals(apiForm.getOperationName())) {
			// Concatenating with an empty string turns a null TYPE into the text null instead of
			// failing.
			apiForm.getHttpWrapper().initFileUpload(apiForm.getIOWrapper().getInputAttribute("TYPE")+"");
			// Failed uploads only add a status; processing continues with the files that did
			// upload.
			if(apiForm.getHttpWrapper().getFailedUploads().size()>0) {
				String failedUploads = apiForm.getHttpWrapper().getFailedUploads().toString();
				StatusMessageForm statusForm = MessageUtil.getInstance().getSDException("sdp.api.attachment.upload.size.failed",failedUploads, null).getStatusMessageForm();
				apiForm.getIOWrapper().addOperationStatus("0", statusForm);
			}
			
			String fileItems = apiForm.getHttpWrapper().getParameter("attach");
			// A missing and an empty attach parameter both count as no file.
			if(fileItems == null || "".equals(fileItems)) {
                apiForm.getIOWrapper().addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("error", "sdp.api.attachment.add.nofile"));
				return false;
			}
			request.setAttribute("uploadDetails", apiForm.getHttpWrapper().getUploadDetailsMap());
			
		}
		
		return true;
	}

	private void validateAPIResponse(AttachmentForm attachmentForm,SDPAPIForm apiForm) throws Exception{
		if(attachmentForm == null) {
			return;
		}
		// Only a GET with a module id yields a multipart response; a GET without one still returns
		// JSON.
		if("GET".equals(apiForm.getOperationName()) && apiForm.getModuleID()!=null) {
			apiForm.setIsMultipartResponse(true);
		}
		attachmentForm.setApiModule(apiForm.getApiModule());
		JSONObject outPutJson = new JSONObject();
		// The form's JSON is wrapped under the attachment key before it is added to the output.
		outPutJson.put("attachment", attachmentForm.getFormAsJsonObject());
		apiForm.getIOWrapper().addOutPut(outPutJson);		
	}

}
