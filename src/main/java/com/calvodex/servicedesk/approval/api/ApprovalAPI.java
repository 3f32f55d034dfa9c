package com.calvodex.servicedesk.approval.api;

import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The approvals of the API: whether an approval exists, the user's pending approvals and approving
 * or rejecting one. The entities with approvals of their own (requests, changes) are handled by the
 * edition's subclass; the framework holds approvals of no other entity, so it finds none.
 */
public abstract class ApprovalAPI {

	/**
	 * No approval of any other entity exists.
	 */
	public boolean isApprovalExist(Long approvalId, Long approvalLevelId, Long associatedEntityId, String associatedEntity) throws Exception {
		return false;
	}

	/**
	 * The pending approvals of other entities: none.
	 */
	protected JSONArray getMyPendingApprovals(Long userId) throws Exception {
		return new JSONArray();
	}

	/**
	 * The approvals that the list's filter names, for the user, in the API's output (OUTPUT_DATA,
	 * which the caller sends under responseKey): the filter MyPendingApprovals lists the user's pending
	 * approvals; no other filter lists any. The request, form and input are the servlet's, when the
	 * list is asked for through it.
	 */
	public HashMap<String, Object> getListOfApprovals(JSONObject listInfo, HttpServletRequest request, SDPAPIForm apiForm, JSONObject inputData, String responseKey, Long userId) throws Exception {
		HashMap<String, Object> output = new HashMap<String, Object>();
		JSONObject filter = listInfo == null ? null : listInfo.optJSONObject("filter");
		boolean pending = filter != null && "MyPendingApprovals".equals(filter.optString("name"));
		output.put("OUTPUT_DATA", pending ? getMyPendingApprovals(userId) : new JSONArray());
		return output;
	}

	/**
	 * The approval status as the API shows it, by its name: {"name": ...}; JSON null for none.
	 */
	protected Object getUnifiedApprovalStatus(String statusName) throws Exception {
		return statusName == null ? JSONObject.NULL : new JSONObject().put("name", statusName);
	}

	/**
	 * A failed validation of the action: status "failed", its error code as status_code and the
	 * rest of what the validation found.
	 */
	protected void handleTakeActionErros(HashMap<String, Object> validationResult, HashMap<String, Object> output) throws Exception {
		output.put("status", "failed");
		for (Map.Entry<String, Object> entry : validationResult.entrySet()) {
			output.put("errorcode".equals(entry.getKey()) ? "status_code" : entry.getKey(), entry.getValue());
		}
	}

	/**
	 * An approval of any other entity can't be acted on: there is none.
	 */
	protected void takeActionOnApproval(String operation, String comments, Long approvalId, Long approvalLevelId, Long associatedEntityId, String associatedEntity, Long approverId, HttpServletRequest request, HashMap<String, Object> output) throws Exception {
		output.put("status", "failed");
		output.put("message", "No approval " + approvalId + " of " + associatedEntity);
	}

	/**
	 * The action was taken: status "success", unless a failure is already recorded.
	 */
	protected void setSuccessMsgForTakeAction(HashMap<String, Object> output) throws Exception {
		if (!output.containsKey("status")) {
			output.put("status", "success");
		}
	}

	/**
	 * The fields that approving or rejecting needs: none for other entities.
	 */
	public List<String> getMandatoryInputFields(SDPAPIForm apiForm) throws Exception {
		return new ArrayList<String>();
	}
}
