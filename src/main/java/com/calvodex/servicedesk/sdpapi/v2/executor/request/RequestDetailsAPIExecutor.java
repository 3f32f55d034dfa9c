/*
 * Returns a request's details as JSON by recording them on the API form. Every outcome is written
 * to the form, and the method always returns null. The request id comes from the form's parent
 * entity id; if no work order has that id, the conversation's parent work order is used instead.
 * Access is granted either by an APPROVAL_KEY request parameter or by the user permission check,
 * and then the details JSON is fetched. A failed status in the JSON marks the operation as an
 * error, and every exception is turned into a status message instead of being thrown.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.request;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.request.RequestV3APIUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.utils.ConversationUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

@Deprecated
public class RequestDetailsAPIExecutor extends SDPAPIV2ModuleExecutor {
	private static Logger logger = Logger.getLogger(RequestDetailsAPIExecutor.class.getName());
	public RequestDetailsAPIExecutor(final SDPAPIForm apiForm) {
		super(apiForm);
	}

	public Object performOperation() throws SDPAPIException, Exception {
		try {
			apiForm.getApiInputString();
			apiForm.setListInfoRequired(false);
			apiForm.getEntity();
			Long woID = apiForm.getParentEntityID();
			JSONObject detailsJson = new JSONObject();
			DataObject woDO = null;
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			try {
				woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woID);
			}catch(Exception ex) {
				// The parent fallback runs only when the lookup error text contains this phrase.
				// Any other failure is rethrown here and reported by the outer catch.
				if (ex.getMessage() != null && ex.getMessage().contains("NO WORKORDER WITH ID")) {
					Long parentWoId = ConversationUtil.getInstance().getParentWoId(woID);
					if (parentWoId != null) {
						woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(parentWoId);
						woID = parentWoId;
					} else {
						logger.log(Level.FINE, "Invalid request id");
						throw messageUtil.constructSDException("sdp.request.invalidrequestid.error");
					}
				} else {
					throw ex;
				}
			}
			// When an approval key is supplied, it replaces the user access check, but the key
			// must pass canViewApproval for this work order.
			boolean checkPermission = true;
			if(apiForm.getHttpRequest() != null) {
				String approvalKey = apiForm.getHttpRequest().getParameter("APPROVAL_KEY");
				if(approvalKey != null) {
					checkPermission = false;
					if(!WorkOrderAPIUtil.getInstance().canViewApproval(woID,approvalKey)) {
						throw messageUtil.constructSDException("sdp.common.operation.autherror");
					}
				}
			}
			// When userId is null, no permission check runs at all.
			if (checkPermission && userId != null && !WorkOrderUtil.getInstance().checkUserAccessPersmission(woID, woDO)) {
				throw messageUtil.constructSDException("sdp.common.operation.autherror");
			}
			detailsJson = WorkOrderAPIUtil.getInstance().getRequestDetailsJSON(apiForm.getHttpRequest(), woID, woDO,apiForm);
			JSONObject responseStatusJson = detailsJson.getJSONObject("response_status");
			String status = responseStatusJson.getString("status");
			if ("failed".equals(status)) {
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.unknown.error"));
				logger.log(Level.INFO, "RequestAPI::getRequestDetails :Error Occured " + detailsJson);
			} else {
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "sdp.api.operation.success"));
			}
			logger.log(Level.FINE, "detailsJSON :: " + detailsJson);
			// The status object is removed so that the output holds only the request fields, and
			// output is added only if any fields remain.
			detailsJson.remove("response_status");
			if (detailsJson.length() > 0) {
				apiForm.addOutput(apiForm.getEntity(), detailsJson);
			}
		} catch(Exception e) {
			// A ServiceDeskException keeps its own message form. Any other exception is reported
			// as an unknown error.
			if(e instanceof ServiceDeskException) {
				apiForm.addOperationStatus("0", ((ServiceDeskException) e).getStatusMessageForm());
			} else {
				e.printStackTrace();
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.unknown.error"));
			}
		}
		return null;
	}

	public String[] getDefaultFields() throws Exception {
		return RequestV3APIUtil.defaultFields;
	}
	@Override
	public HashMap<String, Object> getFieldTypeMap() throws Exception {
		HashMap<String, Object> fieldTypeMap = new HashMap<>();
		return fieldTypeMap;
	}
	@Override
	public String getSingularModuleName() throws Exception {
		return "request_detail";
	}
	public Boolean isValidationNeeded() throws Exception {
		return false;
	}
}
