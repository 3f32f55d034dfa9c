/*
 * Holds CAB approval data for a change: a list of user ids and a JSON block, each setter storing a
 * copy of its argument.
 */
package com.calvodex.servicedesk.change.form;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApprovalForm {

	private List<Long> cABUsersList = null;
	
	private JSONObject cabInfo = null;
	
	public List getCABUsersList() {
		return cABUsersList;
	}

	/**
	 * Raw parameter, so element types go unchecked; a null argument throws NullPointerException.
	 */
	public void setCABUsersList(ArrayList userIdList) {
		this.cABUsersList = new ArrayList(userIdList);
	}

	public JSONObject getCabInfo() {
		return cabInfo;
	}

	public void setCabInfo(JSONObject cabInfo) throws JSONException {
		// Copies by serialising to text and reparsing, so later edits to the caller's object stay
		// out of this one.
		this.cabInfo = new JSONObject(cabInfo.toString());
	}
	
}
