/*
 * Serves read-only admin lookups for request closure codes and request closing rules through the
 * shared API form. performOperation reads the operation and entity from the form, builds the
 * result, and writes both the output and an operation status back onto the form rather than
 * returning them. Closure codes come from a generic list view keyed by the entity name and are
 * filtered by an optional module search field that defaults to request. Closing rules combine two
 * work-order flags with the mandatory custom fields. getFieldTypeMap describes the column types of
 * closure code records.
 */
package com.calvodex.servicedesk.sdpapi.v3.executor.admin;

import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.framework.sqlbuilder.APIUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.request.RequestV3APIUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v3.util.admin.ConfigurationsUtil;

import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestClosureExecutor extends SDPAPIV2ModuleExecutor
{
    private static MessageUtil messageUtil = null;
    public static final String REQ_CLOSURE_CODE = "request_closure_codes";
    public static final String REQ_CLOSING_RULES = "request_closing_rules";
    public static final String REQUEST = "request";
    public static final String MODULE = "module";
    public static final String DESCRIPTION = "description";
    public static final String ISINACTIVE = "isinactive";



    public RequestClosureExecutor (SDPAPIForm apiForm)
    {
        super(apiForm);
    }


    private static Logger logger = Logger.getLogger(RequestClosureExecutor.class.getName());

    public Object performOperation() throws SDPAPIException, Exception
    {
        String operationName = apiForm.getOperationName();
        String entityName = apiForm.getEntity();
        // The static field starts as null and is refreshed on every call, because the status
        // messages below depend on it.
        messageUtil = MessageUtil.getInstance();
        apiForm.setListInfoRequired(false);
        JSONObject inputJson = apiForm.getAPIInputData();

        if("GET_ALL".equalsIgnoreCase(operationName)){
            JSONObject entityDetailsJSON = new JSONObject();
            JSONArray entityDetailsArray =  new JSONArray();
            if(REQ_CLOSURE_CODE.equalsIgnoreCase(entityName)) {
                // Only the form gets the defaulted list info; the module lookup and the list query
                // below still use the input captured before this call.
                apiForm.setAPIInputData(RequestV3APIUtil.getInstance().defaultListInfo(inputJson));
                // Without a list_info.search_fields.module value the module stays request, so an
                // empty body lists closure codes; any other module produces no output but still
                // gets a success status.
                String module = REQUEST;
                if(inputJson.has("list_info")){
                    JSONObject listInfo = inputJson.getJSONObject("list_info");
                    if(listInfo.has("search_fields")){
                        JSONObject searchFields = listInfo.getJSONObject("search_fields");
                        if(searchFields.has(MODULE)){
                            module = searchFields.getString(MODULE);
                        }
                    }
                }

                if(REQUEST.equalsIgnoreCase(module)){
                    entityDetailsJSON = new APIUtil().getListViewData(inputJson,REQ_CLOSURE_CODE,null,null);
                    // Output is added only when the list view result holds the entity key, so a
                    // missing key leaves the response without closure codes.
                    if(entityDetailsJSON.has(REQ_CLOSURE_CODE)) {
                        entityDetailsArray = entityDetailsJSON.getJSONArray(REQ_CLOSURE_CODE);
                        apiForm.addOutput(apiForm.getEntity(),entityDetailsArray);
                    }
                }

            }

            else if(REQ_CLOSING_RULES.equalsIgnoreCase(entityName)){
                // Auto close is reported from the work-order aging setting.
                entityDetailsJSON.put("is_auto_close_enabled" ,WorkOrderUtil.getInstance().isAgingEnabled());
                entityDetailsJSON.put("is_close_comment_mandatory",WorkOrderUtil.getInstance().isCloseCommentsMandatory());

                entityDetailsJSON.put("mandatory_fields", ConfigurationsUtil.getInstance().getMandatoryUdfFields());
                apiForm.addOutput(REQ_CLOSING_RULES,entityDetailsJSON);
            }

            // Reached for both entities and also for unrecognised entity names, so an unknown
            // entity gets a success status with no output.
            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success","sdp.admin.api.operation.fetched"));

        }
        else {
            // Any operation other than GET_ALL, compared case-insensitively, lands here; the
            // status code string matches the success case and only the message type differs.
            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.errormessage.invalid.operation"));
        }

        // Results travel through the form, so returning null is the normal outcome.
        return null;
    }

    public String[] getDefaultFields() throws Exception
    {
        return new String[0];
    }

    /**
     * Maps each closure code attribute to the simple class name of its type; for example,
     * isinactive maps to Boolean and id maps to Integer, giving four entries in all.
     */
    @Override
    public HashMap<String,Object> getFieldTypeMap() throws Exception {
        HashMap<String,Object> attributesType=new HashMap<String,Object>();
        attributesType.put("id",Integer.class.getSimpleName());
        attributesType.put("name",String.class.getSimpleName());
        attributesType.put("isinactive",Boolean.class.getSimpleName());
        attributesType.put("description",String.class.getSimpleName());
        return attributesType;
    }
}
