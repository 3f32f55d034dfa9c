package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The validator of a module's notifications (mails): an outgoing one names its recipients, each
 * a mail address, and attachments copied from another notification or entity come from one the
 * module can name (getModuleNavInfo).
 */
public class NotificationValidator extends DefaultEntityValidator {

	private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+$");

	public NotificationValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		String type = currentBean.optString("type", null);
		if (!canSkipBasicValidation(entity.getName(), type)) {
			boolean incoming = type != null && type.toLowerCase().contains("incoming");
			JSONArray to = currentBean.optJSONArray("to");
			if (!incoming && (to == null || to.length() == 0)) {
				throw new SDPAPIException(4012, "to");
			}
			checkAddresses(to, "to");
			checkAddresses(currentBean.optJSONArray("cc"), "cc");
			checkAddresses(currentBean.optJSONArray("bcc"), "bcc");
		}
		JSONObject copiedFrom = currentBean.optJSONObject("copied_from");
		JSONArray attachments = currentBean.optJSONArray("attachments");
		if (copiedFrom != null && attachments != null && attachments.length() > 0) {
			NavigationInfo navigationInfo = apiRequest == null ? null : apiRequest.navigationInfo;
			Long entityId = navigationInfo == null ? null : navigationInfo.getParentId();
			Long copiedFromId = copiedFrom.has("id") ? Long.valueOf(copiedFrom.get("id").toString()) : null;
			ArrayList<NavigationInfo> sources = getModuleNavInfo(entityId, copiedFromId, copiedFrom.optString("module", entity.getName()));
			if (sources == null || sources.isEmpty()) {
				throw new SDPAPIException(4001, "attachments");
			}
		}
		return super.validate(diff, currentBean, apiRequest);
	}

	private static void checkAddresses(JSONArray addresses, String field) throws SDPAPIException {
		for (int i = 0; addresses != null && i < addresses.length(); i++) {
			Object address = addresses.get(i);
			String email = address instanceof JSONObject ? ((JSONObject) address).optString("email_id", null) : String.valueOf(address);
			if (email == null || !EMAIL.matcher(email.trim()).matches()) {
				throw new SDPAPIException(4001, field);
			}
		}
	}

	/**
	 * The places (attachment lists) from which a notification of the entity may copy the
	 * attachments of the given source; none by default.
	 */
	protected ArrayList<NavigationInfo> getModuleNavInfo(Long entityId, Long copiedFromModuleID, String copiedFromModule) throws Exception {
		return null;
	}

	/**
	 * Whether a notification of the entity and type needs no recipients (drafts do not).
	 */
	public boolean canSkipBasicValidation(String entityName, String notificationType) {
		return entityName != null && entityName.endsWith("_draft");
	}
}
