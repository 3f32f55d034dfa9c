/*
 * Returns request configuration settings for the admin API. performOperation accepts only GET_ALL
 * and resolves the target module from the optional list_info.search_fields.module value, which
 * defaults to request. It then asks ConfigurationsUtil for the request configuration, limited by
 * an optional fields_required array. The result and an operation status are written onto the form,
 * and isValidationNeeded skips validation for GET_ALL.
 */
package com.calvodex.servicedesk.sdpapi.v3.executor.admin;

import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.request.RequestV3APIUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v3.util.admin.ConfigurationsUtil;

import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurationsExecutor extends SDPAPIV2ModuleExecutor
{
    private static MessageUtil messageUtil = null;
    public static final String REQUEST = "request";
    public static final String MODULE = "module";



    public ConfigurationsExecutor (SDPAPIForm apiForm)
    {
        super(apiForm);
    }


    private static Logger logger = Logger.getLogger(ConfigurationsExecutor.class.getName());

    public Object performOperation() throws SDPAPIException, Exception
    {
        String operationName = apiForm.getOperationName();
		messageUtil = MessageUtil.getInstance();
        apiForm.setListInfoRequired(false);
        JSONObject inputJson = apiForm.getAPIInputData();
        Iterator configIterator = null;

        if("GET_ALL".equalsIgnoreCase(operationName)){
            // Only the form receives the defaulted list info; fields_required and the module are
            // read from the input as it was before this call.
            apiForm.setAPIInputData(RequestV3APIUtil.getInstance().defaultListInfo(inputJson));
            String module = REQUEST;
            JSONObject configurationsJson =new JSONObject();

            // optJSONArray gives null when fields_required is absent or not an array, and that
            // null is passed on as is.
            JSONArray fieldsRequired = inputJson.optJSONArray("fields_required");
            if(inputJson.has("list_info")){
                JSONObject listInfo = inputJson.getJSONObject("list_info");
                if(listInfo.has("search_fields")){
                    JSONObject searchFields = listInfo.getJSONObject("search_fields");
                    if(searchFields.has(MODULE)){
                        module = searchFields.getString(MODULE);
                    }
                }
            }

            // For any other module, configurationsJson stays the empty object, which is still
            // added as output under the entity name.
            if (REQUEST.equalsIgnoreCase(module)) {
                configurationsJson = ConfigurationsUtil.getInstance().getRequestConfigJson(fieldsRequired);
            }

            apiForm.addOutput(apiForm.getEntity(),configurationsJson);
            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success","sdp.admin.api.operation.fetched"));

        }
        else {
            // Operations other than GET_ALL get an error message with the same status code string
            // as success.
            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.errormessage.invalid.operation"));
        }

        return null;
    }

    public String[] getDefaultFields() throws Exception
    {
        return new String[0];
    }



    /**
     * The comparison here is case-sensitive, unlike in performOperation, so a lower-case get_all
     * is validated yet is still handled as GET_ALL.
     */
    public Boolean isValidationNeeded() throws Exception {
        return !"GET_ALL".equals(apiForm.getOperationName());
    }
}
