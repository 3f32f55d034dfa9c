/*
 * Deprecated executor for the singular "request" module that only supplies field metadata: the
 * default fields and the field-to-type map come from the shared RequestV3APIUtil, while
 * performOperation returns null without reading or writing the form.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.request;

import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.request.RequestV3APIUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.util.HashMap;

@Deprecated
public class RequestAPIExecutor extends SDPAPIV2ModuleExecutor {

    public RequestAPIExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    @Override
    public Object performOperation() throws SDPAPIException, Exception {
        return null;
    }

    @Override
    public String[] getDefaultFields() throws Exception {
        return RequestV3APIUtil.defaultFields;
    }

    @Override
    public HashMap<String, Object> getFieldTypeMap() throws Exception {
        return RequestV3APIUtil.getInstance().getFieldTypeMap();
    }

    @Override
    public String getSingularModuleName() throws Exception {
        return "request";
    }

}
