/*
 * Lists the request templates the current technician may use, answering GET_ALL on the
 * request_templates entity. performOperation reads an optional is_service_template boolean from
 * list_info.search_fields to pick the module passed to ServiceCatalogUtil: service, incident or
 * all. It then checks the CreateRequests role, copies the fetched JSON, prunes service categories
 * that hold no templates, and writes the result and a status to the form. Input and privilege
 * errors are reported only as a status on the form, and the method always returns null.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.requesttemplate;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIRequestTemplateExecutor extends SDPAPIV2ModuleExecutor{

    private static final Logger LOGGER = Logger.getLogger(SDPAPIRequestTemplateExecutor.class.getName());
    public SDPAPIRequestTemplateExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    @Override
    public Object performOperation() throws SDPAPIException, Exception {
        String operation = apiForm.getOperationName();
        String apiEntity = apiForm.getEntity();
        String module = "all";
        // Boxed so that null can mean the filter was absent, which is distinct from an explicit
        // true or false.
        Boolean isService = null;
        
        JSONObject listInfo = apiForm.getListInfoJson();
        JSONObject search_fields = new JSONObject();
        if(listInfo.has("search_fields")){
            search_fields = listInfo.getJSONObject("search_fields");
        }
        try{
            if(search_fields.has("is_service_template")){
                isService = search_fields.getBoolean("is_service_template");
            }
            // without the filter, templates of all modules are listed
            if(isService != null){
                if(isService){
                    module = "service";
                }
                else{
                    module = "incident";
                }
            }
        }
        catch(Exception ex){
            // getBoolean throws when is_service_template is not a boolean (org.json also accepts
            // the strings "true" and "false"). That case ends the call with an invalid-format
            // status and no output.
            apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.api.input.format.invalid"));
            return null;
        }
        if ("GET_ALL".equals(operation)) {
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests", apiForm.getTechnicianID())) {
                apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.common.noprivilege"));
            } else if (apiEntity.equals("request_templates")) {
                JSONObject allTemplatesJSON = ServiceCatalogUtil.getInstance().getUserServiceTemplates(apiForm.getTechnicianID(), null, module);
                LOGGER.log(Level.INFO, "ALL Templates JSON>>>{0}", allTemplatesJSON);
                // Rebuilt from its string form, so the pruning below edits a new object rather
                // than the one the catalog utility returned.
                JSONObject allTempJSON = new JSONObject(allTemplatesJSON.toString());
                removeServiceWithEmptyTemplateList(allTempJSON);
                apiForm.addOutput(allTempJSON);
                apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "sdp.admin.api.operation.fetched"));
            }
        }
        return null;
    }

    /**
     * Removes in place every entry of service_categories whose request_templates array is empty.
     * The index steps back after each removal because JSONArray.remove shifts later entries left.
     * For example, with template counts [0,0,3], both removals happen at index 0 and only the last
     * category stays. Any failure, such as a missing key, is printed and leaves the JSON pruned
     * only as far as the loop got.
     */
    private void removeServiceWithEmptyTemplateList(JSONObject allTempJSON) {
        try {
            JSONArray allServiceJSON = allTempJSON.getJSONArray("service_categories");
            for (int i = 0; i < allServiceJSON.length(); i++) {
                JSONObject serviceJSON = allServiceJSON.getJSONObject(i);
                if (serviceJSON.getJSONArray("request_templates").length() == 0) {
                    allServiceJSON.remove(i);
                    i--;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String[] getDefaultFields() throws Exception {
        String[] defaultFields = new String[0];
        return defaultFields;
    }

    @Override
    public Map getFieldTypeMap() throws Exception {
        // Declares types for the fields a client may send, including the is_service_template
        // search field read in performOperation.
        Map attributeToType = new HashMap();
        attributeToType.put("is_service_template", "Boolean");
        attributeToType.put("id", "Integer");
        attributeToType.put("name", "String");
        return attributeToType;
    }
    
}
