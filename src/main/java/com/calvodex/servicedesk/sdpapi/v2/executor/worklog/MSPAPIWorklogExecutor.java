/*
 * Adds a "billable" flag to the worklog API executor. It is typed Boolean, added to the default
 * fields, and mapped to "billable" for single records and "ISBILLABLEWORKLOG" for lists. It
 * becomes non-editable when the user may not change the billable field. performOperation validates
 * the v3 worklog operation before handing off to the parent. validateAPIResponse writes the form
 * as the entity's output and then runs the permission check.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.worklog;

import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.servicedesk.common.form.MSPWorkLogForm;
import com.calvodex.servicedesk.common.util.MSPWorkLogUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MSPAPIWorklogExecutor  extends SDPAPIWorklogExecutor{
	
	public MSPAPIWorklogExecutor(SDPAPIForm apiForm) {
		super(apiForm);
		
	}
	
	public Map getFieldTypeMap() throws Exception {
		Map attributeToType = super.getFieldTypeMap();
		attributeToType.put("billable",		"Boolean");
		return attributeToType;
	}
	
	public String[] getDefaultFields() {
		String[] defaultFields = super.getDefaultFields();
		ArrayList<String> defaultFieldsArr = new  ArrayList(Arrays.asList(defaultFields));
		defaultFieldsArr.add("billable");
		String[] returnArr = new String[defaultFieldsArr.size()];
		returnArr = defaultFieldsArr.toArray(returnArr);
		return returnArr;
	}
	
	public List getNonEditableFields() throws Exception
	{
		List nonEditableFields = super.getNonEditableFields();
		// The parent's list is changed in place; billable joins it only when modifying the
		// billable flag is not allowed.
		if(!MSPDeskUtil.getInstance().canModifyIsBillableWorkLogField())
		{
			nonEditableFields.add("billable");
		}
		return nonEditableFields;
	}
	
	public Map getClientToServerParamMappings() {
		// The cast requires the parent to return a HashMap, otherwise a ClassCastException is
		// thrown.
		HashMap clientToServerParamMap = (HashMap) super.getClientToServerParamMappings();
		clientToServerParamMap.put("billable","billable");
		return clientToServerParamMap;
	}

	public Map getListClientToServerParamMappings() throws Exception {
		HashMap listClientToServerMap = (HashMap) super.getListClientToServerParamMappings();
		listClientToServerMap.put("billable", "ISBILLABLEWORKLOG");
		return listClientToServerMap;
	}
	
	protected void validateAPIResponse(MSPWorkLogForm form, SDRequestWrapper req) throws Exception{
		// With no form, "allowed_values" is dropped from the response includes and the method
		// returns with no output and no permission check.
		if(form == null) {
			 apiForm.getResponseIncludes().remove("allowed_values");
			 return;
		 }
		// The entity form and the "worklog" entity name are set before the JSON is built, and
		// checkPermission runs only after the output is added.
		apiForm.setEntityForm(form);
        form.setEntity("worklog");
		apiForm.addOutput(apiForm.getEntity(), form.getFormAsJson(apiForm.getFieldsRequired()));
        super.checkPermission(form, req);
	}
	
	public Object performOperation() throws SDPAPIException, Exception{
		// Runs first, so if validation throws, the parent operation never runs.
		MSPWorkLogUtil.getInstance().validateV3WorkLogOperation(apiForm);
		return super.performOperation();
	}
}
