/*
 * Reads a user group's name on top of CriteriaRuleBeanObject's behavior.
 */
package com.calvodex.sdpod.v3api.bean;

public class UserGroupBean extends CriteriaRuleBeanObject {

	public String getName() {
		return optString("name");
	}

}
