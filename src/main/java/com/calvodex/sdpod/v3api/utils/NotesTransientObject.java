package com.calvodex.sdpod.v3api.utils;

import org.json.JSONObject;

/**
 * What a note's add hands from its caller to the note listeners: the module (and its id) the
 * note is on, and whether it comes with a moved request.
 */
public class NotesTransientObject {

	private JSONObject extraParamsForMentions;

	public JSONObject getExtraParamsForMentions() {
		return extraParamsForMentions;
	}

	public void setExtraParamsForMentions(JSONObject extraParamsForMentions) {
		this.extraParamsForMentions = extraParamsForMentions;
	}

	private Boolean forMoveRequest = Boolean.FALSE;

	public Boolean getForMoveRequest() {
		return forMoveRequest;
	}

	public void setForMoveRequest(Boolean forMoveRequest) {
		this.forMoveRequest = forMoveRequest;
	}

	private Long moduleId;

	public Long getModuleId() {
		return moduleId;
	}

	public void setModuleId(Long moduleId) {
		this.moduleId = moduleId;
	}

}
