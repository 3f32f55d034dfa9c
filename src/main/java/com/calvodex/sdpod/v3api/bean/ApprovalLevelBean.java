package com.calvodex.sdpod.v3api.bean;

/**
 * An approval level (approval_level and the modules' levels that extend it).
 */
public class ApprovalLevelBean extends EntityBeanObject {

	/** The level's status (approval_status) id; null when it has none. */
	public Long getStatus() {
		return optJSONObject("status") == null ? null : getJSONObject("status").getLong("id");
	}
}
