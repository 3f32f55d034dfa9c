/*
 * Serves the timesheet configuration API. An "update" from an SD admin writes the input array
 * through TimesheetUtil.updateTimesheetConfigs and returns the result. A "GET_ALL" from a
 * technician returns the stored configuration. Callers without the right role get an authorization
 * error. The success messages take the localized timesheet-configurations label as their
 * parameter. Other operation names add neither output nor status. getFieldTypeMap marks the
 * enumerated fields as AllowedValues_ types, whose suffixes match the cases in getAllowedValues.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.timesheet;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.utils.TimesheetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimesheetConfigExecutor extends SDPAPIV2ModuleExecutor{

	public TimesheetConfigExecutor(SDPAPIForm inputForm) {
		super(inputForm);
	}

	private static final Logger LOGGER = Logger.getLogger(TimesheetConfigExecutor.class.getName());
	private static MessageUtil messageUtil=MessageUtil.getInstance();

	public Object performOperation() throws SDPAPIException, Exception {
		SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0),apiForm);
		List paramsList = new LinkedList();
		// The label is localized for the calling technician and passed as the parameter of the
		// success message.
		SDResourceBundle bnd = new SDResourceBundle(apiForm.getTechnicianID());
		paramsList.add(bnd.getString("sdp.msp.timesheet.configurations"));
		JSONObject configurationsJson = new JSONObject();

		// Updating needs SD admin rights, while reading below needs only technician rights.
		if ("update".equals(apiForm.getOperationName())) {
			if (HdServiceDeskUtil.getInstance().isSDAdmin()) {
				JSONArray inputData=apiForm.getEntityInputArray();
				configurationsJson=TimesheetUtil.getInstance().updateTimesheetConfigs(inputData);
				apiForm.addOutput(apiForm.getEntity(), configurationsJson);
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.updated.success", paramsList));
			} else {
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
			}
		} else if ("GET_ALL".equals(apiForm.getOperationName())) {
			if (HdServiceDeskUtil.getInstance().isTechnician()) {
				// The configuration is returned as one object, so list info is switched off.
				apiForm.setListInfoRequired(false);
				configurationsJson=TimesheetUtil.getInstance().getTimesheetConfiguration();
				apiForm.addOutput(apiForm.getEntity(), configurationsJson);
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.fetched.success", paramsList));
			} else {
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
			}
		}
		return null;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Map getFieldTypeMap() throws Exception {
			Map attributeToType = new HashMap();
			attributeToType.put("is_enabled","AllowedValues_IsEnabled");
			attributeToType.put("add_worklog_after_timesheet_approval","AllowedValues_Add_Worklog_After_Timesheet_Approval");
			attributeToType.put("total_hours_per_period","String");
			attributeToType.put("period","AllowedValues_Period");
			attributeToType.put("total_hours_per_day","String");
			attributeToType.put("exclude_technicians","String_Array");
			attributeToType.put("multiday_worklog_addition","AllowedValues_Multiday_Worklog_Addition");
			attributeToType.put("start_of_period","AllowedValues_Start_Of_Period");
			return attributeToType;
		}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List getMandatoryInputFields() throws Exception {
		List mandatoryFields=new ArrayList();
		if ("update".equals(apiForm.getOperationName())) {
		mandatoryFields.add("is_enabled");
		mandatoryFields.add("add_worklog_after_timesheet_approval");
		mandatoryFields.add("total_hours_per_period");
		mandatoryFields.add("period");
		mandatoryFields.add("total_hours_per_day");
		mandatoryFields.add("exclude_technicians");
		mandatoryFields.add("multiday_worklog_addition");
		mandatoryFields.add("start_of_period");
		}
		return mandatoryFields;
	}

	/**
	 * No default fields; the output holds whatever the util returns.
	 */
	public String[] getDefaultFields() throws Exception {
		return new String[0];
	}
	@SuppressWarnings("rawtypes")
	public JSONArray getAllowedValues(String allowedValueType) throws Exception {
		JSONArray allowedValues = new JSONArray();
		if (allowedValueType.equals("Multiday_Worklog_Addition") || allowedValueType.equals("Add_Worklog_After_Timesheet_Approval") || allowedValueType.equals("IsEnabled")) {
			allowedValues.put("true");
			allowedValues.put("false");
		} else if (allowedValueType.equals("Period")) {
			allowedValues.put("Daily");
			allowedValues.put("Week");
			allowedValues.put("2 Weeks");
		} else if (allowedValueType.equals("Start_Of_Period")) {
			allowedValues.put("Sunday");
			allowedValues.put("Monday");
			allowedValues.put("Tuesday");
			allowedValues.put("Wednesday");
			allowedValues.put("Thursday");
			allowedValues.put("Friday");
			allowedValues.put("Saturday");
		}
		return allowedValues;
	}
}
