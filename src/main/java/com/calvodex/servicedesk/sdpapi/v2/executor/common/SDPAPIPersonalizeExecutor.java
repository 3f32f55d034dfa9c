/*
 * Stores and reads personalization entries identified by a key. "add" maps to addPersonalization,
 * and every other operation maps to viewPersonalization. performOperation copies the first input
 * object into a map, builds a request wrapper from it, sets the submitaction attribute and calls
 * PersonalizationUtil.commonExecute. The PersonalizationForm that comes back is added to the
 * output under the entity name, and the operation name is then switched to GET before the status
 * is attached.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.common;

import com.calvodex.servicedesk.common.form.PersonalizationForm;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIFieldTypeConstants;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SDPAPIPersonalizeExecutor extends SDPAPIV2ModuleExecutor {

	public SDPAPIPersonalizeExecutor(SDPAPIForm apiForm) {
		super(apiForm);
	}

	@SuppressWarnings("unchecked")
	public List getMandatoryInputFields() throws Exception {
		List mandatoryFields = new ArrayList();
		if ("add".equals(apiForm.getOperationName())) {
			mandatoryFields.add("key");
			mandatoryFields.add("data");
		} else {
			mandatoryFields.add("key");
		}
		return mandatoryFields;
	}

	@Override
	public String getSingularModuleName() throws Exception {
		return "personalize";
	}


	@Override
	public Map getFieldTypeMap() throws Exception {
		Map attributeToType = new HashMap();
		attributeToType.put("key", "String");
		attributeToType.put("data", SDPAPIFieldTypeConstants.OBJECT);
		attributeToType.put("is_userbased", "Boolean");
		return attributeToType;
	}
	
	public String[] getDefaultFields(){
		String[] defaultFields={
				"key","data","created_by"
		};
		return defaultFields;
	}

	/**
	 * Copies every key of the first input object into a plain map, keeping the values as they are.
	 * An empty input array gives an empty map rather than an error.
	 */
	private Map getEntityInputMap() throws Exception{
		Map returnMap =new HashMap();
		JSONObject inputJson=apiForm.getEntityInputArray().length()>0 ? apiForm.getEntityInputArray().getJSONObject(0):new JSONObject();
		Iterator iter=inputJson.keys();
		while(iter.hasNext()){
			String key=(String)iter.next();
			returnMap.put(key, inputJson.get(key));
		}
		return returnMap;
	}
	
	@Override
	public String getSubmitAction() {
		if ("add".equals(apiForm.getOperationName())) {
			return "addPersonalization";	
		} else {
			return "viewPersonalization";
		}
	}

	public Object performOperation() throws SDPAPIException, Exception {
		SDRequestWrapper request = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(getEntityInputMap(), apiForm, true);
		// The submit action is set explicitly on the request, so the util sees addPersonalization
		// or viewPersonalization whatever the wrapper derived from the input.
		request.setAttribute("submitaction", getSubmitAction());
		invokeServerLogic(apiForm, request);
		return null;
	}

	public void invokeServerLogic(SDPAPIForm apiForm, SDRequestWrapper sdRequestWrapper) throws Exception {
		PersonalizationUtil.getInstance().commonExecute(sdRequestWrapper);
		// The form is read only after commonExecute has run, because that call is what stores it
		// on the request.
		PersonalizationForm returnForm = (PersonalizationForm) sdRequestWrapper.getAttribute("PersonalizationForm");
		validateAPIResponse(returnForm, apiForm);
		apiForm.addOperationStatus("0", sdRequestWrapper.getAttribute("StatusMessage"));
	}
	
	private void validateAPIResponse(PersonalizationForm form, SDPAPIForm apiForm) throws Exception {
		// A null form adds no output, but the operation name is still changed below.
		if (form != null) {
			JSONObject detailsJson = new JSONObject();
			JSONObject outputJson = form.getFormAsJson();
			detailsJson.put(apiForm.getEntity(), outputJson);
			apiForm.addOutput(detailsJson);
		} 
		// This runs after the submit action has been set on the request, so it does not affect the
		// current call. Any later getSubmitAction call on this form would return
		// viewPersonalization.
		apiForm.setOperationName("GET");
	}
}
