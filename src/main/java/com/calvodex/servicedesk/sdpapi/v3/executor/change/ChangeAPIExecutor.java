/*
 * Serves REST requests on change records by passing them to ChangeAPI and writing the results onto
 * the shared SDPAPIForm instead of returning them. The first constructor call fills static
 * singletons and a map from client parameter names to server column names, and every later
 * instance shares them. performOperation first checks that the change module is enabled, then
 * handles only GET: it fetches the change and copies its data and status messages onto the form.
 * Errors become an operation status entry with key "0" and are not rethrown.
 */
package com.calvodex.servicedesk.sdpapi.v3.executor.change;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.api.ChangeAPI;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangeAPIExecutor extends SDPAPIV2ModuleExecutor {

	private static Logger logger = Logger.getLogger(ChangeAPIExecutor.class.getName());
	private static ChangeAPI changeAPI = null;
	private static MessageUtil msgUtil = null;
	private static ServiceDeskUtil sdUtil = null;
	
	/**
	 * Guards the one-time static setup with double-checked locking. It is volatile so that a
	 * thread that reads true also sees the helpers and map assigned before it.
	 */
	private static volatile boolean initialized;
	private static Map<String, String> clientToServerParamMap;
	private static String[] defaultFlds;
	
	public ChangeAPIExecutor(SDPAPIForm apiForm) throws Exception {
		super(apiForm);
		if (!initialized) {
			synchronized (ChangeAPIExecutor.class) {
			// Checked again inside the lock because another thread may have finished the setup
			// while this one was waiting for the lock.
			if (!initialized) {
			changeAPI = ChangeAPI.getInstance();
			msgUtil = MessageUtil.getInstance();
			sdUtil = ServiceDeskUtil.getInstance();
			
			// Maps API attribute names to server column names. All instances share it, and
			// getClientToServerParamMappings hands it out.
			clientToServerParamMap = new HashMap<String, String>();
			clientToServerParamMap.put("title", "TITLE");
			clientToServerParamMap.put("template", "TEMPLATEID");
			clientToServerParamMap.put("workflow", "WFID");
			clientToServerParamMap.put("emergency", "ISEMERGENCY");
			clientToServerParamMap.put("retrospective", "ISRETROSPECTIVE");
			clientToServerParamMap.put("stage", "WFSTAGEID");
			clientToServerParamMap.put("status", "WFSTATUSID");
			clientToServerParamMap.put("status_comments", "STATUSCOMMENTS");
			clientToServerParamMap.put("description", "FULL_DESCRIPTION");
			clientToServerParamMap.put("reason_for_change", "REASONFORCHANGEID");
			clientToServerParamMap.put("\u0073ite", "SITEID");
			clientToServerParamMap.put("group", "GROUPID");
			clientToServerParamMap.put("category", "CATEGORYID");
			clientToServerParamMap.put("subcategory", "SUBCATEGORYID");
			clientToServerParamMap.put("item", "ITEMID");
			clientToServerParamMap.put("priority", "PRIORITYID");
			clientToServerParamMap.put("urgency", "URGENCYID");
			clientToServerParamMap.put("risk", "RISKID");
			clientToServerParamMap.put("impact", "IMPACTID");
			clientToServerParamMap.put("type", "CHANGETYPEID");
			clientToServerParamMap.put("assets", "\u0041SSETID");
			clientToServerParamMap.put("services_affected", "SERVICEID");
			clientToServerParamMap.put("scheduled_start_time", "\u0053CHEDULEDSTARTTIME");
			clientToServerParamMap.put("scheduled_end_time", "SCHEDULEDENDTIME");
			clientToServerParamMap.put("created_time", "CREATEDTIME");
			clientToServerParamMap.put("completed_time", "COMPLETEDTIME");
			clientToServerParamMap.put("sla_violation", "ISOVERDUE");
			clientToServerParamMap.put("approval_status", "APPR_\u0053TATUSID");
			
			defaultFlds = new String[]{};
			
			// Set last so that no thread skips the setup while the map is still being filled.
			initialized = true;
			}
			}
		}
	}
	
	public Object performOperation() throws SDPAPIException, Exception {
		try {
			// If the change module is disabled, only a license error status is added, and the
			// form's entity and ID are never read.
			if (!sdUtil.isModuleEnabled("ChangeModule")) {
				apiForm.addOperationStatus("0", msgUtil.constructMSGForm("error", "sdp.change.license.error"));
				return null;
			}
			String entity = apiForm.getEntity();
			String operationName = apiForm.getOperationName();
			Long changeId = apiForm.getEntityID();
			Long userId = apiForm.getTechnicianID();
			
			logger.log(Level.INFO, "REST API :: Entity : " + entity + " Operation : " + operationName + " ID : " + changeId + " UserID: " + userId);
			
			// Only GET does anything; any other operation falls through, adds no status and
			// returns null.
			if ("GET".equals(operationName)) {
				List fieldsRequired = apiForm.getFieldsRequired();
				List responseIncludes = apiForm.getResponseIncludes();
				boolean isMobileClient =  apiForm.isMobileClient();
				// changeAPI returns a map; its "OUTPUT_DATA" entry becomes the output under the
				// entity name, and its "OUTPUT_STATUS" entry becomes the status.
				HashMap<String, Object> output = changeAPI.getChangeRequest(changeId, userId, isMobileClient);
				Object respData = output.get("OUTPUT_DATA");
				if (respData != null) {
					apiForm.addOutput(apiForm.getEntity(), respData);
				}
				Object statusMsgs = output.get("OUTPUT_STATUS");
				if (statusMsgs != null) {
					apiForm.addOperationStatus("0", statusMsgs);
				}
			}
		}
		catch (ServiceDeskException sde) {
			sde.printStackTrace();
			// Error code 50000 passes the exception's own message form to the client; every other
			// code is replaced by a generic unknown-error message.
			if (sde.getErrorCode() == 50000)
				apiForm.addOperationStatus("0", sde.getStatusMessageForm());
			else
				apiForm.addOperationStatus("0", msgUtil.constructMSGForm("error", "sdp.api.unknown.error"));
		}
		catch (Exception e) {
			e.printStackTrace();
			apiForm.addOperationStatus("0", msgUtil.constructMSGForm("error", "sdp.api.unknown.error"));
		}
		// Results reach the caller only through apiForm, so null is returned on every path.
		return null;
	}

	@Override
	public HashMap<String, String> getFieldTypeMap() throws Exception {
		// Returns ChangeAPI's shared static map itself, not a copy.
		return ChangeAPI.attributesType;
	}

	@Override
	public Map<String, String> getClientToServerParamMappings() {
		return clientToServerParamMap;
	}

	public String[] getDefaultFields() throws Exception {
		return defaultFlds;
	}

	@Override
	public String getSingularModuleName() {
		return "change";
	}

}
