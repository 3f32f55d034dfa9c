package com.calvodex.sdpod.v3api.bean;

/**
 * A notification template (NotificationContent): its subject and content, for a module.
 */
public class NotificationTemplateBean extends DynamicEntityBean {

	public String getModuleName() {
		return optString("module", null);
	}

	public String getSubject() {
		return optString("subject", null);
	}

	public String getContent() {
		return optString("content", null);
	}
}
