/*
 * Serves the chat settings API. The "add" operation saves settings through ChatUtil and "GET_ALL"
 * reads them back, and both run only for a service desk admin. Any other caller gets an
 * authorization error status and no output. performOperation first turns the first entity input
 * into a request wrapper and then dispatches on the operation name in invokeServerLogic. Results
 * and status messages are attached to apiForm rather than returned, so performOperation always
 * returns null.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.chat;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.utils.ChatUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIChatSettingsModelExecutor extends SDPAPIV2ModuleExecutor {

	private static Logger logger = Logger.getLogger(SDPAPIChatSettingsModelExecutor.class.getName());

	private static MessageUtil messageUtil = MessageUtil.getInstance();

	private static ChatUtil chatUtil = ChatUtil.getInstance();

	public SDPAPIChatSettingsModelExecutor(SDPAPIForm apiForm) {
		super(apiForm);
	}

	/**
	 * Builds the request wrapper from the entity input at index 0, then hands off to the
	 * dispatcher. The null return is expected because invokeServerLogic writes everything the
	 * caller needs into apiForm.
	 */
	public Object performOperation() throws SDPAPIException, Exception {
		SDRequestWrapper sdRequest = SDPAPIV2Util.getInstance()
		                                         .getInputAsRequestWrapper(apiForm.getEntityInputMap( 0), apiForm);
		invokeServerLogic(apiForm, sdRequest);
		return null;
	}
	
	public String[] getDefaultFields() {
		String[] defaultFields = {};
		return defaultFields;
	}

	/**
	 * Only "add" requires input, and it needs all five listed fields. For "GET_ALL" or any other
	 * operation the list is empty, so no field is enforced.
	 */
	public List getMandatoryInputFields() throws Exception {
		List mandatoryFields = new ArrayList();
		if ("add".equals(apiForm.getOperationName())) {
			mandatoryFields.add("is_enabled");
			mandatoryFields.add("wait_time");
			mandatoryFields.add("transfer_message");
			mandatoryFields.add("missed_message");
			mandatoryFields.add("welcome_message");
		}
		return mandatoryFields;
	}
	
	/**
	 * Declares the type of each accepted field: the exclude_* fields are string arrays, wait_time
	 * is an Integer, and chat_req_template is read as a reference to a request template entity.
	 */
	@Override
	public Map getFieldTypeMap() throws Exception {
		Map attributeToType = new HashMap();
		attributeToType.put("welcome_message", "String");
		attributeToType.put("is_enabled", "String");
		attributeToType.put("exclude_sites", "String_Array");
		attributeToType.put("wait_time", "Integer");
		attributeToType.put("auto_req_creation", "String");
		attributeToType.put("chat_req_template", "ReferEntity_Request_Template");
		attributeToType.put("new_req_chat_enabled", "String");
		attributeToType.put("transfer_message", "String");
		attributeToType.put("missed_message", "String");
		attributeToType.put("exclude_technicians", "String_Array");
		attributeToType.put("exclude_groups", "String_Array");
		return attributeToType;
	}
	
	/**
	 * Always returns true, for every operation this executor handles.
	 */
	public boolean skipModuleIDCheck() throws Exception {
		return true;
	}

	private void invokeServerLogic(SDPAPIForm apiForm, SDRequestWrapper sdRequest) throws Exception {
		logger.log(Level.INFO, "Inside SDPAPIChatSettingsModelExecutor ");
		List paramsList = new LinkedList();
		// The bundle is localized for the requesting technician. Its "chat.settings" label becomes
		// the single parameter that fills the success message for both operations.
		SDResourceBundle bnd = new SDResourceBundle(apiForm.getTechnicianID());
		paramsList.add(bnd.getString("chat.settings"));
		if ("add".equals(apiForm.getOperationName())) {
			// Admin check comes before any write, so a non-admin "add" leaves the settings
			// untouched and adds no output.
			if(HdServiceDeskUtil.getInstance().isSDAdmin()){
				JSONArray inputData = apiForm.getEntityInputArray();
				// ChatUtil receives the whole input array plus the technician ID and returns the
				// saved settings, which are echoed back as the response body.
				JSONObject chatSettingsObj = chatUtil.addChatSettings(inputData, apiForm.getTechnicianID());
				apiForm.addOutput(chatSettingsObj);
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.updated.success", paramsList));
			} else {
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
			}
		}
		// These are two independent ifs rather than else-if, but the operation names differ, so at
		// most one branch runs. Any other operation name ends with no status and no output.
		if ("GET_ALL".equals(apiForm.getOperationName())) {
			if(HdServiceDeskUtil.getInstance().isSDAdmin()){
				JSONObject chatSettingObj = chatUtil.getChatSettingsObj();
				// List info is switched off on both the success and the error path, because the
				// response is a single settings object rather than a paged list.
				apiForm.setListInfoRequired(false);
				apiForm.addOutput(chatSettingObj);
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.fetched.success", paramsList));
			} else {
				apiForm.setListInfoRequired(false);
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
			}
		}
	}
}
