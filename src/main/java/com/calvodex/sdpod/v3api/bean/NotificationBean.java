package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A notification (a mail, reply or conversation of a module) as the API gives it.
 */
public class NotificationBean extends DynamicEntityBean {

	public JSONArray getAttachments() {
		return optJSONArray("attachments");
	}

	public void setAttachments(JSONArray value) {
		put("attachments", value == null ? JSONObject.NULL : value);
	}

	public String getContentType() {
		return optString("content_type", null);
	}

	public void setContentType(String value) {
		put("content_type", value == null ? JSONObject.NULL : value);
	}

	public String getDescription() {
		return optString("description", null);
	}

	public void setDescription(String value) {
		put("description", value == null ? JSONObject.NULL : value);
	}

	public JSONArray getEmailCC() {
		return optJSONArray("cc");
	}

	public void setEmailCC(JSONArray value) {
		put("cc", value == null ? JSONObject.NULL : value);
	}

	public JSONArray getEmailTO() {
		return optJSONArray("to");
	}

	public void setEmailTO(JSONArray value) {
		put("to", value == null ? JSONObject.NULL : value);
	}

	public void setEmailBCC(JSONArray value) {
		put("bcc", value == null ? JSONObject.NULL : value);
	}

	public void setIsPublic(Boolean value) {
		put("is_public", value == null ? JSONObject.NULL : value);
	}

	public void setRecipientID(Long value) {
		put("recipient", value == null ? JSONObject.NULL : new JSONObject().put("id", String.valueOf(value)));
	}

	public Boolean getIsDraft() {
		return optBoolean("is_draft");
	}

	public Boolean getIsSystemNotification() {
		return optBoolean("is_system_notification");
	}

	public void setIsSystemNotification(Boolean value) {
		put("is_system_notification", value == null ? JSONObject.NULL : value);
	}

	public Long getMergedWOID() {
		return (has("merged_woid") && !isNull("merged_woid") ? Long.valueOf(get("merged_woid") instanceof JSONObject ? String.valueOf(((JSONObject) get("merged_woid")).opt("id")) : get("merged_woid").toString()) : null);
	}

	public String getMessageID() {
		return optString("message_id", null);
	}

	public void setMessageID(String value) {
		put("message_id", value == null ? JSONObject.NULL : value);
	}

	public String getMode() {
		return optString("mode", null);
	}

	public void setMode(String value) {
		put("mode", value == null ? JSONObject.NULL : value);
	}

	public JSONObject getNotificationHistory() {
		return optJSONObject("notification_history");
	}

	public void setNotificationHistory(JSONObject value) {
		put("notification_history", value == null ? JSONObject.NULL : value);
	}

	public Long getNotificationID() {
		return (has("id") && !isNull("id") ? Long.valueOf(get("id") instanceof JSONObject ? String.valueOf(((JSONObject) get("id")).opt("id")) : get("id").toString()) : null);
	}

	public String getNotificationType() {
		return optString("type", null);
	}

	public void setNotificationType(String value) {
		put("type", value == null ? JSONObject.NULL : value);
	}

	public Long getRecommendTemplateId() {
		return (has("recommend_template") && !isNull("recommend_template") ? Long.valueOf(get("recommend_template") instanceof JSONObject ? String.valueOf(((JSONObject) get("recommend_template")).opt("id")) : get("recommend_template").toString()) : null);
	}

	public Long getSenderID() {
		return (has("sender") && !isNull("sender") ? Long.valueOf(get("sender") instanceof JSONObject ? String.valueOf(((JSONObject) get("sender")).opt("id")) : get("sender").toString()) : null);
	}

	public void setSenderID(Long value) {
		put("sender", value == null ? JSONObject.NULL : new JSONObject().put("id", String.valueOf(value)));
	}

	public Long getSentTime() {
		return (has("sent_time") && !isNull("sent_time") ? Long.valueOf(get("sent_time") instanceof JSONObject ? String.valueOf(((JSONObject) get("sent_time")).opt("value")) : get("sent_time").toString()) : null);
	}

	public void setSentTime(Long value) {
		put("sent_time", value == null ? JSONObject.NULL : new JSONObject().put("value", String.valueOf(value)));
	}

	public String getSubject() {
		return optString("subject", null);
	}

	public void setSubject(String value) {
		put("subject", value == null ? JSONObject.NULL : value);
	}

	public Long getZiaRecommendTemplateId() {
		return (has("zia_recommend_template") && !isNull("zia_recommend_template") ? Long.valueOf(get("zia_recommend_template") instanceof JSONObject ? String.valueOf(((JSONObject) get("zia_recommend_template")).opt("id")) : get("zia_recommend_template").toString()) : null);
	}

	public void setValue(String key, Object value) {
		put(key, value == null ? JSONObject.NULL : value);
	}
}
