package com.calvodex.servicedesk.sdpai.utils;

import com.calvodex.sdpod.v3api.bean.ZIAWOSuggestion;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A request's Zia suggestion as the Zia listener records it on the request's add: its
 * zia_wo_suggestion (ZIAWOSuggestion), with the requester, the prediction made and the
 * suggestions that the user applied or discarded and that Zia applied (kept as their JSON text).
 */
public class ZIASuggestion extends ZIAWOSuggestion {

	public void setWorkOrderId(Long workOrderId) {
		setWorkorder(workOrderId);
	}

	public void setRequesterId(Long requesterId) {
		setReference("requester", requesterId);
	}

	public void setTechnicianId(Long technicianId) {
		setReference("technician", technicianId);
	}

	public void setCategoryId(Long categoryId) {
		setReference("category", categoryId);
	}

	public void setTemplateId(Long templateId) {
		setTemplate(templateId);
	}

	public void setPrediction(JSONObject prediction) {
		put("prediction", prediction == null ? JSONObject.NULL : prediction.toString());
	}

	public void setUserAppliedList(JSONArray userAppliedList) {
		put("user_applied_list", userAppliedList.toString());
	}

	public void setUserDiscardList(JSONArray userDiscardList) {
		put("user_discard_list", userDiscardList.toString());
	}

	public void setZiaAppliedList(JSONArray ziaAppliedList) {
		put("zia_applied_list", ziaAppliedList.toString());
	}

	private void setReference(String field, Long id) {
		put(field, id == null ? JSONObject.NULL : new JSONObject().put("id", id));
	}
}
