/*
 * Lets a technician set or read their own availability. On "update", the status ID and comments
 * from the first input object are passed to TechnicianAvailabilityUtil, and the boolean it returns
 * picks a success or failure message. On "GET_ALL", the availability info for the same technician
 * is returned under the entity name. Any exception is routed to
 * messageUtil.handleServiceDeskException so that the error reaches the API response.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.common;

import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TechnicianSpaceAPIExecutor extends SDPAPIV2ModuleExecutor {

	
	public TechnicianSpaceAPIExecutor(SDPAPIForm apiForm) {
		super(apiForm);
	}

	public String[] getDefaultFields() {
		String[] defaultFields = {
				"status","comments"
		};
		return defaultFields;
	}
	
	@Override
	public Map getFieldTypeMap() throws Exception {
		Map attributeToType = new HashMap();
		attributeToType.put("status", "ReferEntity_techAvailabilityStatus");
		attributeToType.put("comments", "String");
		return attributeToType;
	}
	
	public Object performOperation() throws Exception {
		try {
			// The technician ID comes from the form, not from the input, so a caller can only read
			// or change their own status.
			Long techID = apiForm.getTechnicianID();
			if ("update".equals(apiForm.getOperationName())) {
				Boolean isStatusSet = false;
				// Both status and comments are read from the input object at index 0, and status
				// is cast straight to Long.
				Long statusID = (Long) apiForm.getEntityInputArray().getJSONObject(0).get("status");
				String comments = (String) apiForm.getEntityInputArray().getJSONObject(0).get("comments");
				// If either the status or the technician ID is null, the util is never called.
				// isStatusSet then stays false and the failure message is reported.
				if(statusID != null && techID != null){
					isStatusSet = TechnicianAvailabilityUtil.getInstance().setTechAvailabilityStatus(techID, statusID, comments);
				}
				if(isStatusSet){
					apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "sdp.api.techstatus.markingsuccess"));	
				}
				else{
					apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("failure", "sdp.api.techstatus.markingfailed"));
				}
			} else if ("GET_ALL".equals(apiForm.getOperationName())) {
				JSONObject techAvailabilityInfo = TechnicianAvailabilityUtil.getInstance().getTechAvailabilityInfo(techID);
				apiForm.addOutput(apiForm.getEntity(), techAvailabilityInfo);
				apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "sdp.api.techstatus.fetchedSuccess"));
				apiForm.setListInfoRequired(false);
			}
		} catch (Exception e) {
			messageUtil.handleServiceDeskException(apiForm, e);
			e.printStackTrace();
		}
		return null;
	}
}
