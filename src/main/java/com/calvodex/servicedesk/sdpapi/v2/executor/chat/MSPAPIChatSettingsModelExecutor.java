/*
 * Extends the chat settings executor so "exclude_include_accounts" is accepted as a "String_Array"
 * field.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.chat;

import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.Map;
import java.util.logging.Logger;

public class MSPAPIChatSettingsModelExecutor extends SDPAPIChatSettingsModelExecutor
{
	private static Logger logger = Logger.getLogger(MSPAPIChatSettingsModelExecutor.class.getName());

	public MSPAPIChatSettingsModelExecutor(SDPAPIForm apiForm) {
		super(apiForm);
	}
	
	public Map getFieldTypeMap() throws Exception {
		// The parent's map is changed in place and returned, so it must be mutable.
		Map attributeToType = super.getFieldTypeMap();
		attributeToType.put("exclude_include_accounts", "String_Array");
		return attributeToType;
	}
}
