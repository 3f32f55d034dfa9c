/*
 * Turns an attachment API call into a request wrapper for the attachment server logic, then writes
 * the result back onto the API form. performOperation builds the wrapper from the first input
 * entity. setTypeAttribute picks TYPE and ENTITYID from whichever parent id parameter is present.
 * operationSpecialHandlings runs the file upload for add and can stop the call.
 * invokeAttachmentLogic copies the submit action and the parent and grandparent context into the
 * wrapper, runs AttachmentUtil.commonExecute, and hands the AttachmentForm it leaves to
 * validateAPIResponse, which adds the JSON output. getSubmitAction maps the API operation name to
 * the server's submit action.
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

/**
 * API Operations handling For Attachments
 *
 */
public class SDPAPIAttachmentExecutor extends SDPAPIV2ModuleExecutor {

	public SDPAPIAttachmentExecutor(SDPAPIForm apiForm) {
		super(apiForm);
	}
	/**
	 * Branches on the submit action from getSubmitAction, but neither branch adds anything, so the
	 * returned list is empty for every attachment operation.
	 */
	public List getMandatoryInputFields() throws Exception {
		List mandatoryFields = new ArrayList();
		String submitAction = getSubmitAction();
		if ("addAttachment".equals(submitAction)) {
		} else if ("downloadAttachment".equals(submitAction)) {
		}

		return mandatoryFields;
	}
		

	/**
	 * Maps API field names to the request parameter names that setTypeAttribute checks later. The
	 * product entry is added only under an SCP license, which matches the same check in
	 * getFieldTypeMap and setTypeAttribute.
	 */
	public Map getClientToServerParamMappings() throws Exception {
		HashMap clientToServerParamMap = new HashMap();
		clientToServerParamMap.put("entity", "TYPE");
		clientToServerParamMap.put("entityid", "ENTITYID");
		clientToServerParamMap.put("project", "projectid");
		clientToServerParamMap.put("milestone", "milestoneid");
		clientToServerParamMap.put("task", "taskid");
		if(ServiceDeskUtil.isSCPLicense()){
			clientToServerParamMap.put("product", "productid");
		}
		clientToServerParamMap.put("chat", "chatid");
		return clientToServerParamMap;
	}

	/**
	 * Declares the input type of each API attribute; the Entity_ values name other API entities.
	 * "product" is declared only under an SCP license, so without that license it has no type
	 * here.
	 */
	@Override
	public Map getFieldTypeMap() throws Exception {
		Map attributeToType = new HashMap();
		attributeToType.put("entity","String");
		attributeToType.put("entityid","Integer");
		attributeToType.put("project","Entity_Project");
		attributeToType.put("milestone","Entity_Milestone");
		attributeToType.put("task","Entity_Task");
		if(ServiceDeskUtil.isSCPLicense()){
			attributeToType.put("product","Entity_Product");
		}
		attributeToType.put("chat","Entity_Chat");
		attributeToType.put("associated_entity","String");
		attributeToType.put("chat_message_time", "Integer");
		
		return attributeToType;
	}
		
	public String[] getDefaultFields() {
		String defaultFields[] = new String[]{"entity","entityid","associated_entity"};
		return defaultFields;
	}

	public String getSingularModuleName() throws Exception {		
		return "attachment";
	}
	
	/**
	 * setTypeAttribute must run before operationSpecialHandlings, because the upload is keyed by
	 * the TYPE and ENTITYID it sets. A false result means an error status was already added, so
	 * the server logic is skipped. Output and status travel on apiForm, and the return value is
	 * always null.
	 */
	public Object performOperation() throws SDPAPIException, Exception {
		SDRequestWrapper request = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
		setTypeAttribute(request);
		apiForm.getOperationName();
		if(!operationSpecialHandlings(apiForm, request)){
			return null;
		}
		// ATTACH_ID is the attachment id on the API form; it is null when getSubmitAction turned a
		// GET into a listing.
		request.setAttribute("ATTACH_ID", apiForm.getEntityID());		
		request.setAttribute("UserID", apiForm.getTechnicianID());
		invokeAttachmentLogic(request);
		return null;
	}
	
	public void invokeAttachmentLogic(SDRequestWrapper sdRequestWrapper) throws Exception {
		sdRequestWrapper.setAttribute("submitaction", getSubmitAction());
		sdRequestWrapper.setAttribute("fromAPI", "true");
		
		String parentEntity = apiForm.getParentEntity(); 
		String grandParentEntity = apiForm.getGrandParent(); 
		Long parentEntityId = apiForm.getParentEntityID();
		Long grandParentEntityId = apiForm.getGrandParentId();
		// Grandparent and parent context are forwarded only when both the name and the id are
		// non-null, so a half-filled pair is left out.
		if(grandParentEntity != null && grandParentEntityId != null){
			sdRequestWrapper.setAttribute("grandParentEntityId", grandParentEntityId);
			sdRequestWrapper.setAttribute("grandParentEntity", grandParentEntity);
		}
		if(parentEntity != null && parentEntityId != null){
			sdRequestWrapper.setAttribute("parentEntity", parentEntity);
			sdRequestWrapper.setAttribute("parentEntityId", parentEntityId);
		}
		// commonExecute reads the attributes set above and reports back through attributes on the
		// same wrapper: an AttachmentForm, which may be null, and optionally a StatusMessage.
		AttachmentUtil.getInstance().commonExecute(sdRequestWrapper);
		AttachmentForm returnForm = (AttachmentForm) sdRequestWrapper.getAttribute("AttachmentForm");

		validateAPIResponse(returnForm, apiForm);
		// A status message left by the server logic takes the place of the generic success
		// message; either way the status code is "0".
		if(sdRequestWrapper.getAttribute("StatusMessage")!=null){
			apiForm.addOperationStatus("0", sdRequestWrapper.getAttribute("StatusMessage"));
		}else{
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "sdp.api.attachment.operation.success"));
		}
		apiForm.setListInfoJson(null);
	}
	/**
	 * Picks the owning entity from the first id parameter found, checked in this order: product
	 * (SCP license only), task, solution, project, milestone, chat. For example, taskid=5 together
	 * with projectid=9 gives TYPE "Task" and ENTITYID "5". If none is present, both attributes are
	 * left untouched.
	 */
	private void setTypeAttribute(SDRequestWrapper request)throws Exception{
		if(ServiceDeskUtil.isSCPLicense() && request.getParameter("productid")!=null){
			request.setAttribute("TYPE", "Product");
			request.setAttribute("ENTITYID", request.getParameter("productid"));
		}else if(request.getParameter("taskid")!=null){
			request.setAttribute("TYPE", "Task");
			request.setAttribute("ENTITYID", request.getParameter("taskid"));
		}else if(request.getParameter("solutionid")!=null){
			request.setAttribute("TYPE", "Solutions");
			request.setAttribute("ENTITYID", request.getParameter("solutionid"));
		}else if(request.getParameter("projectid")!=null){
			request.setAttribute("TYPE", "Project");
			request.setAttribute("ENTITYID", request.getParameter("projectid"));
		}else if(request.getParameter("milestoneid")!=null){
			request.setAttribute("TYPE", "MileStone");
			request.setAttribute("ENTITYID", request.getParameter("milestoneid"));
		}
		else if(request.getParameter("chatid")!=null){
			request.setAttribute("TYPE", "Chat");
			request.setAttribute("ENTITYID", request.getParameter("chatid"));
		}
	}
	/**
	 * A GET with no attachment id but with an ENTITYID in the input becomes GET_ALL, so it lists
	 * the entity's attachments (LoadAttachments) instead of downloading one. An operation name
	 * that is not in the map makes get return null, and toString then throws a
	 * NullPointerException.
	 */
	@Override
	public String getSubmitAction() throws Exception {
		String operationName = apiForm.getOperationName();
		Map apiOperationForAttachments = new HashMap();
		apiOperationForAttachments.put("add", "addAttachment");
		apiOperationForAttachments.put("GET", "downloadAttachment");
		apiOperationForAttachments.put("GET_ALL", "LoadAttachments");
		apiOperationForAttachments.put("delete", "deleteAttachment");
		if( "GET".equals(operationName) && apiForm.getEntityID() == null && apiForm.getEntityInputMap(0).get("ENTITYID")!= null){
			operationName = "GET_ALL";
		}
		return apiOperationForAttachments.get(operationName).toString();
	}

	/**
	 * Only add is handled here. initFileUpload receives TYPE and ENTITYID as strings, which are
	 * the text "null" when they are unset. Failed uploads add an error status but do not stop the
	 * call; only a missing or empty "attach" parameter returns false. Otherwise the upload details
	 * map is put on the request as uploadDetails.
	 */
	private boolean operationSpecialHandlings(SDPAPIForm apiForm, SDRequestWrapper request) throws Exception{		
		if("add".equals(apiForm.getOperationName())){
			apiForm.getHttpWrapper().initFileUpload((request.getAttribute("TYPE")+""), (request.getAttribute("ENTITYID")+""));
			if (apiForm.getHttpWrapper().getFailedUploads().size() > 0) {
				String failedUploads = apiForm.getHttpWrapper().getFailedUploads().toString();
				String maxSize = ServiceDeskUtil.getInstance().getFileAttachmentSize();
				String extension = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("FileExtensions");
				String message ="sdp.api.attachment.fail.reasons";
				// The message key depends on whether any file extensions are configured: a
				// non-blank list gives the failure-reasons key, and an empty one gives the
				// size-only key. Both are filled with the failed uploads and the maximum size.
				if (extension != null && !"".equals(extension.trim())) {					
					message = "sdp.api.attachment.fail.reasons";
				} else{
					message ="sdp.api.attachment.upload.size.failed";					
				}
 				StatusMessageForm statusForm = MessageUtil.getInstance().getSDException(message, failedUploads, maxSize).getStatusMessageForm();
 				apiForm.addOperationStatus("0", statusForm);
			}
			String fileItems = apiForm.getHttpWrapper().getParameter("attach");
			if (fileItems == null || "".equals(fileItems)) {
				apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.api.attachment.add.nofile"));
				return false;
			}
			request.setAttribute("uploadDetails", apiForm.getHttpWrapper().getUploadDetailsMap());
		}
		return true;
	}
	/**
	 * A null form adds no output. A GET that carries an attachment id, which is the download case
	 * in getSubmitAction, is marked as a multipart response.
	 */
	private void validateAPIResponse(AttachmentForm attachmentForm,SDPAPIForm apiForm) throws Exception{
		if(attachmentForm==null){
			return;
		}
		if("GET".equals(apiForm.getOperationName()) && apiForm.getEntityID()!=null){
			apiForm.setIsMultipartResponse(true);
		}
		attachmentForm.setEntity(apiForm.getEntity());
		Object attachmentObj = attachmentForm.getFormAsJsonObject();
		// For a chat add whose input holds chat_message_time, the first element of the attachment
		// array gets that time as a string and, when it is known, the chat_infoid.
		if("chat".equalsIgnoreCase(attachmentForm.getModule()) && "add".equals(apiForm.getOperationName())){
			JSONObject inputData = apiForm.getEntityInputArray().getJSONObject(0);
			if(inputData.has("chat_message_time") && attachmentObj instanceof JSONArray){
				JSONArray attachmentArray = (JSONArray) attachmentObj;
				JSONObject attachObj = attachmentArray.getJSONObject(0);
				attachObj.put("chat_message_time", inputData.get("chat_message_time").toString());
				Long chat_infoid = attachmentForm.getChatInfoId();
				if(chat_infoid != null){
					attachObj.put("chat_infoid", chat_infoid);
				}
				// The edited element is stored back at index 0, so the order of the attachments
				// is kept.
				attachmentArray.put(0, attachObj);
				attachmentObj = attachmentArray;
			}
		}
		apiForm.addOutput(apiForm.getEntity(), attachmentObj);
	}

}
