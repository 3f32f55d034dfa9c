/*
 * Handles GET_ALL for request closure admin entities. For closing rules it returns whether
 * auto-close is on, whether a close comment is required and the mandatory UDF fields, under
 * `request_closing_rules`. For closure codes it applies default list info to the form's input and
 * resolves the module from the `module` search field, defaulting to `request`. GET_ALL adds a
 * success status whatever the entity name. Any other operation gets an invalid-operation error.
 */
package com.calvodex.servicedesk.sdpapi.v3.executor.admin;

import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.sdpapi.request.RequestV3APIUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v3.util.admin.ConfigurationsUtil;

import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestClosureExecutor extends SDPAPIV2ModuleExecutor {
	
	public static final String REQ_CLOSURE_CODE  = "request_closure_codes";
	public static final String REQ_CLOSING_RULES  = "request_closing_rules";
	public static final String REQUEST = "request";
	public static final String MODULE  = "module" ;
	public static final String DESCRIPTION  = "description" ;
	public static final String ISINACTIVE = "isinactive" ;
	
	private static Logger logger = Logger.getLogger(RequestClosureExecutor.class.getName());
    
	public RequestClosureExecutor(SDPAPIForm apiForm) {
		super(apiForm);
	}

	@Override
	public Object performOperation() throws SDPAPIException, Exception {

		String operationName = apiForm.getOperationName();
        String entityName = apiForm.getEntity();
        MessageUtil messageUtil = MessageUtil.getInstance();
        // Closure output is not paged, so no list info is returned.
        apiForm.setListInfoRequired(false);
        JSONObject inputJson = apiForm.getAPIInputData();
        
		if ("GET_ALL".equalsIgnoreCase(operationName)){
			JSONObject entityDetailsJSON = new JSONObject();
			JSONArray entityArr = new JSONArray();
            if(REQ_CLOSURE_CODE.equalsIgnoreCase(entityName)){
                // The defaulted list info is set on the form, while the module lookup below still
                // reads the caller's original `inputJson`.
                apiForm.setAPIInputData(RequestV3APIUtil.getInstance().defaultListInfo(inputJson));
                String module = REQUEST;
                if(inputJson.has("list_info")) {
                    JSONObject listInfo = inputJson.getJSONObject("list_info");
                    if (listInfo.has("search_fields")) {
                        JSONObject searchFields = listInfo.getJSONObject("search_fields");
                        if (searchFields.has(MODULE)) {
                            module = searchFields.get(MODULE).toString();
                        }
                    }
                }                                                                        
            } else if (REQ_CLOSING_RULES.equalsIgnoreCase(entityName)) {
            	// The auto-close flag is taken from the request aging setting.
            	entityDetailsJSON.put("is_auto_close_enabled", WorkOrderUtil.getInstance().isAgingEnabled());
            	entityDetailsJSON.put("is_close_comment_mandatory", WorkOrderUtil.getInstance().isCloseCommentsMandatory());
            	entityDetailsJSON.put("mandatory_fields", ConfigurationsUtil.getInstance().getMandatoryUdfFields());
            	apiForm.addOutput(REQ_CLOSING_RULES, entityDetailsJSON);
            }
            
            // Added for every GET_ALL, including entity names that match neither branch and add no
            // output.
            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "sdp.admin.api.operation.fetched"));
		}else{
			apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.errormessage.invalid.operation"));	
		}		
		return null;
	}

	@Override
	public String[] getDefaultFields() throws Exception {
	
		return new String[0];
	}

	@Override 
	public HashMap<String, Object> getFieldTypeMap() throws Exception {
		// Type labels for the closure-code attributes: numeric ID, name and description strings,
		// and an inactive flag.
		HashMap<String, Object> attributesType = new HashMap<>();
		attributesType.put("id", "Integer");
	    attributesType.put("name", "String");
	    attributesType.put("isinactive", "Boolean");
	    attributesType.put("description", "String");
	    return attributesType;
	}
	
}
