/*
 * Serves the v2 API's health_status entity. A GET_ALL request for that entity is answered with the
 * monitoring health status as a single output. Any operation other than GET_ALL gets a
 * not-supported error. The field type map tells the framework how to type the nested mail fetching
 * and backup schedule fields of that status.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.monitor;

import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.monitor.MonitoringUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class MonitoringExecutor extends SDPAPIV2ModuleExecutor{

	private static final Logger LOGGER = Logger.getLogger(MonitoringExecutor.class.getName());
	private static MessageUtil messageUtil = MessageUtil.getInstance();
	private static MonitoringUtil monitoringUtil = MonitoringUtil.getInstance();

	public MonitoringExecutor(SDPAPIForm apiForm){
		super(apiForm);
	}

	@Override
	public String[] getDefaultFields() {
		// Empty: no fields are named as defaults for this module.
		String[] defaultFields = new String[]{};
		return defaultFields;
	}
	
	@Override
	public Object performOperation() throws SDPAPIException, Exception {
		try{
			// Only GET_ALL is handled here; a GET_ALL on any entity other than health_status falls
			// through with neither output nor an operation status, while every other operation
			// name is reported as not supported.
			if ("GET_ALL".equals(apiForm.getOperationName())) {
				if("health_status".equals(apiForm.getEntity())) {
					// The operation is rewritten to GET and list info is cleared before the output
					// is added, so the health status is handled as one entity rather than as a
					// paged list.
					this.apiForm.setOperationName("GET");
					this.apiForm.setListInfoJson(null);
					this.apiForm.addOutput(this.apiForm.getEntity(), monitoringUtil.getHealthStatus());
					this.apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "sdp.api.notification.healthstatus.success"));
				}
			}
			else {
				this.apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.api.module.notsupported"));
			}	
		}
		catch(Exception e){
			e.printStackTrace();
			this.apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.api.unknown.error"));
		}
		return null;
	}
	@Override
	public String getSingularModuleName() throws Exception {
		if ("health_status".equals(apiForm.getEntity())) {
			return "health_status";
		}
		// Any entity other than health_status yields an empty singular name.
		return "";
	}

		@Override
		public Map getFieldTypeMap() throws Exception {
			Map attributeType = new HashMap();

			// Keys are dotted paths into the nested objects of the health status; for any other
			// entity the map stays empty.
			if ("health_status".equals(apiForm.getEntity())) {
				attributeType.put("mail_fetching_details.last_mail_fetch_run_status", "String");
				attributeType.put("mail_fetching_details.error_message", "String");
				attributeType.put("mail_fetching_details.performed_by", "ReferEntity_User");
				attributeType.put("backup_schedule_details.error_occured_at", "DateTime");
				attributeType.put("backup_schedule_details.last_scheduled_time", "DateTime");
				attributeType.put("backup_schedule_details.error_message", "String");
			}  
			return attributeType;
		}

	}
