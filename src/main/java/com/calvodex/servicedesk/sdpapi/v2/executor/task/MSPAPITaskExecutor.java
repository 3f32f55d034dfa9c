/*
 * Adds an account field to the task API executor. "account" gets the type "String" and
 * "accounts_id" gets "Integer". Both single and list mappings map "account" to the server
 * parameter "AccountName", and "account" is appended to the default fields. Under an SCP license,
 * list requests also lose their project, milestone, problem and change mappings.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.task;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class MSPAPITaskExecutor  extends SDPAPITaskExecutor{

public MSPAPITaskExecutor(SDPAPIForm apiForm) {
	super(apiForm);
}
	
public Map getFieldTypeMap() throws Exception {
	Map attributeToType = super.getFieldTypeMap();
	attributeToType.put("account", "String");
	attributeToType.put("accounts_id", "Integer");
	return attributeToType;
}

public Map getClientToServerParamMappings() {
	Map clientToServerParamMap = super.getClientToServerParamMappings();
	clientToServerParamMap.put("account", "AccountName");
	return clientToServerParamMap;
}

public Map getListClientToServerParamMappings() throws Exception {
	Map listClientToServerMap = super.getListClientToServerParamMappings();
	listClientToServerMap.put("account", "AccountName");
	// Removing these keys means that, under an SCP license, those client fields have no server
	// mapping in list requests.
	if (ServiceDeskUtil.isSCPLicense())
	{
		listClientToServerMap.remove("project");
		listClientToServerMap.remove("milestone");
		listClientToServerMap.remove("problem");
		listClientToServerMap.remove("change");
	}
	return listClientToServerMap;
}

public String[] getDefaultFields() {
	String[] defaultFields = super.getDefaultFields();
	// Copied into an ArrayList because Arrays.asList returns a fixed-size list; for example,
	// parent fields {"title","status"} become {"title","status","account"}.
	ArrayList<String> defaultFiedsArr = new ArrayList(Arrays.asList(defaultFields));
	defaultFiedsArr.add("account");
	String[] returnArr = new String[defaultFiedsArr.size()];
	returnArr = defaultFiedsArr.toArray(returnArr);
	return returnArr;
}

public Map getRequestParamMapping() throws Exception {
		Map requestParamMap = super.getRequestParamMapping();
		requestParamMap.put("AccountName", "AccountName");
		return requestParamMap;
	}

}
