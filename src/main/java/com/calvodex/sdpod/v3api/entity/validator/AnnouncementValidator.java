/*
 * Checks and normalises announcement input after the parent validation. It derives has_user_group
 * and empties the user groups of non-public announcements. It then rejects a negative from_date,
 * email recipients when outgoing mail is not configured, and display_in_dc when the DC API key
 * check fails.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.DCUtil;

import java.util.logging.Logger;

import org.json.JSONArray;

public class AnnouncementValidator extends DefaultEntityValidator {

	private static final Logger LOGGER = Logger.getLogger(WorkOrderValidator.class.getName());
	public AnnouncementValidator(Entity entity) {
		super(entity);
	}

	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject inputData) throws Exception {
		super.validateAndPreProcess(oldBean, inputData);
		JSONArray emailArr = inputData.optJSONArray("email_ids");
		Boolean displayWithDc = inputData.optBoolean("display_in_dc");
		Boolean is_public = inputData.optBoolean("is_public");
		JSONArray user_groups = inputData.optJSONArray("user_groups");
		Long from_date = inputData.getJSONObject("from_date").getLong("value");
		// has_user_group is true only for a public announcement with at least one group. It is
		// computed before the next step empties the groups of non-public announcements.
		if(is_public && user_groups != null && user_groups.length() > 0){
			inputData.put("has_user_group", true);
		}else{
			inputData.put("has_user_group", false);
		}
		if(!(inputData.optBoolean("is_public"))){
			inputData.put("user_groups" ,new JSONArray());
		}
		if(from_date < 0){
			throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, "from_date");
		}
		if(emailArr != null && emailArr.length() > 0 && !ServiceDeskUtil.getInstance().isOutgoingMailConfigured()){
			throw new SDPAPIException("mail.warning", 4001);
		}
		if(displayWithDc){
			String isAPIValid = DCUtil.getInstance().requestValidateAPIKey();
			// The key check returns text, and only the exact string "false" is rejected.
			if (isAPIValid.equals("false")) {
	            throw new SDPAPIException("sdp.admin.DCServerSettingsAction.apifailure.message", 4001);
	        }
		}
	}
	
}
