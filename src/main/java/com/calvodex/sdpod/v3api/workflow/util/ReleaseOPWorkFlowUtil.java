package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.RequestHistoryUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.utils.JSONUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The release's workflows (their rules' actions on a release): the release a notification they
 * sent was for (Notify_Release), and how their history entries (ReleaseHistory rows written by
 * ReleaseOPWorkFlowHistory, whose DESCRIPTION is a JSON of "details") are shown.
 */
public class ReleaseOPWorkFlowUtil {

	/** The label of each workflow history operation. */
	public static final Map<String, String> WORKFLOW_HISTORY_OPERATIONS_I18N_MAP = new HashMap<>();

	/** The icon of each workflow history operation. */
	private static final Map<String, String> WORKFLOW_HISTORY_OPERATIONS_CLASS_MAP = new HashMap<>();

	static {
		WORKFLOW_HISTORY_OPERATIONS_I18N_MAP.put("WORKFLOW_APPLIED_CUSTOM_TRIGGER", "request.applied.ct");
		WORKFLOW_HISTORY_OPERATIONS_I18N_MAP.put("WORKFLOW_E_MAIL_NOTIFICATION", "sdp.admin.security.settings.email.notification");
		WORKFLOW_HISTORY_OPERATIONS_I18N_MAP.put("WORKFLOW_SMS_NOTIFICATION", "notification.sms.action");
		WORKFLOW_HISTORY_OPERATIONS_I18N_MAP.put("WORKFLOW_EXTERNAL_ACTION", "external.action");
		WORKFLOW_HISTORY_OPERATIONS_I18N_MAP.put("WORKFLOW_CUSTOM_MENU", "sdp.admin.scriptaction");
		WORKFLOW_HISTORY_OPERATIONS_I18N_MAP.put("WORKFLOW_API_INVOCATION", "external.action");
		WORKFLOW_HISTORY_OPERATIONS_CLASS_MAP.put("WORKFLOW_E_MAIL_NOTIFICATION", "cspr icon-md mail-icon");
		WORKFLOW_HISTORY_OPERATIONS_CLASS_MAP.put("WORKFLOW_SMS_NOTIFICATION", "cspr icon-md mail-icon");
	}

	private static final ReleaseOPWorkFlowUtil INSTANCE = new ReleaseOPWorkFlowUtil();

	public static ReleaseOPWorkFlowUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Notes the release a notification was sent for, so that a reply to it finds the release.
	 */
	public void mapNotificationIdToReleaseId(Long notificationID, Long releaseID) throws Exception {
		DataObject mapping = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("Notify_Release");
		row.set("NOTIFICATIONID", notificationID);
		row.set("RELEASEID", releaseID);
		mapping.addRow(row);
		DataAccessUtil.getInstance().add(mapping);
	}

	/**
	 * The text of a detail of a history entry, as the request's history shows it.
	 */
	public String getDisplayValueFromHistoryJSON(JSONObject detailJSON, SDResourceBundle bnd) {
		return RequestHistoryUtils.getInstance().getDisplayValueFromHistoryJSON(detailJSON, bnd);
	}

	/**
	 * The icon of a history row's operation.
	 */
	public static String getClassName(Row row) {
		return WORKFLOW_HISTORY_OPERATIONS_CLASS_MAP.getOrDefault(String.valueOf(row.get("OPERATION")), "sdp-glyph sdp-glyph-edit2");
	}

	/**
	 * The lines of a workflow history entry (its description's details), each with its label and
	 * text; none for a description that is no such JSON.
	 */
	public static JSONArray populateWorkFlowHistory(String operation, Object description, SDResourceBundle bnd) throws Exception {
		JSONArray diff = new JSONArray();
		if (description == null || !JSONUtil.isJSONObjectString(description.toString())) {
			return diff;
		}
		JSONArray details = new JSONObject(description.toString()).optJSONArray("details");
		for (int i = 0; details != null && i < details.length(); i++) {
			JSONObject detail = details.getJSONObject(i);
			String field = detail.optString("field");
			try {
				field = bnd.getString(field);
			} catch (MissingResourceException e) {
				// the key itself is shown
			}
			diff.put(new JSONObject().put("field", field).put("current_value", getInstance().getDisplayValueFromHistoryJSON(detail, bnd)));
		}
		return diff;
	}
}
