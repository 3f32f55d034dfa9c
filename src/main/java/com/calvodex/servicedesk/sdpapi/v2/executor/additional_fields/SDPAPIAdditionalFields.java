/*
 * Handles the REST operations for additional fields by turning the API operation name into a task
 * action, running it, and reporting results through the shared apiForm. For add and update, it
 * first converts the input JSON into an AdditionalFieldDetails object, checking module, field
 * type, allowed values, constraints, default value and service category. Validation problems are
 * recorded on that object's response object rather than thrown. invokeHandler then works out a
 * lowercase module key and asks AdditionalFieldHandler for a handler class name. It builds the
 * handler by reflection, calls its method named after the task action, then calls
 * constructAPIResponse and copies the result into the form's output and operation status.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.additional_fields;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldDetails;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldHandler;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIFieldTypeConstants;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance is bound to one SDPAPIForm passed at construction, and every method reads or
 * writes that form's input, list info, output and status.
 */
public class SDPAPIAdditionalFields extends SDPAPIV2ModuleExecutor {

    SDResourceBundle bnd;
    private static String syncUDFActions = "Sync";

    private static Logger logger = Logger.getLogger(SDPAPIAdditionalFields.class.getName());

    /**
     * Static, so a single cached instance is shared by every executor in the JVM once getInstance
     * has created it.
     */
    private static SDPAPIAdditionalFields udf = null;

    public SDPAPIAdditionalFields(SDPAPIForm apiForm) throws Exception {
        super(apiForm);
        Long userid = apiForm.getTechnicianID();
        bnd = new SDResourceBundle(userid);
    }

    /**
     * Creates the shared instance lazily from this executor's apiForm on the first call. Later
     * calls on any executor return that same object, which keeps the apiForm of the first caller.
     */
    public SDPAPIAdditionalFields getInstance() throws Exception{
        if (udf == null) {
            udf = new SDPAPIAdditionalFields(this.apiForm);
        }
        return udf;
    }

    /**
     * An empty array, so this module declares no default fields.
     */
    public String[] getDefaultFields(){
        String[] defaultFields = new String[0];
        return defaultFields;
    }

    /**
     * The task action is stored under "submitaction" because invokeServerLogic reads it back from
     * the wrapper. The method returns null; results reach the caller only through the outputs and
     * statuses that invokeHandler adds to apiForm.
     */
    public Object performOperation() throws SDPAPIException, Exception {
        SDRequestWrapper requestWrapper = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(this.apiForm.getEntityInputMap(0), this.apiForm);
        String submitAction = this.getSubmitAction();
        requestWrapper.setAttribute("submitaction", submitAction);
        this.invokeServerLogic(requestWrapper);
        return null;
    }

    public void invokeServerLogic(SDRequestWrapper requestWrapper)throws Exception {
        Long entityID = apiForm.getEntityID();
        String operation= (String)requestWrapper.getAttribute("submitaction");
        // Add and update share one path that reads the request body. View, delete and view-all
        // pass null input, and an action matching none of these branches does nothing.
        if(operation.equals("addUDF") || operation.equals("updateUDF")){
            addorUpdateUDF(operation);
        }
        else if(operation.equals("viewUDF")){
            getUDF(operation);
        }
        else if(operation.equals("deleteUDF")){
            deleteUDF(operation);
        }
        else if(operation.equals("viewAllUDF")){
            invokeHandler(operation, null);
        }

    }

    @Override
    public String getSingularModuleName() throws Exception{
        return "additional_field";
    }

    //Returning corresponding task action for the input operation
    @Override
    public String getSubmitAction() {
        Map apiOperationToTaskAction = new HashMap();
        apiOperationToTaskAction.put("add", "addUDF");
        apiOperationToTaskAction.put("update", "updateUDF");
        apiOperationToTaskAction.put("delete", "deleteUDF");
        apiOperationToTaskAction.put("GET", "viewUDF");
        apiOperationToTaskAction.put("GET_ALL", "viewAllUDF");
        return (String)apiOperationToTaskAction.get(this.apiForm.getOperationName());
    }

    public void addorUpdateUDF(String operation) throws Exception{
        try {

            // The call is allowed only if at least one of the incident or service request
            // configuration checks passes; otherwise the authorization error is thrown before any
            // input is read.
            if (!HdServiceDeskUtil.getInstance().isIncidentRequestConfig() && !HdServiceDeskUtil.getInstance().isServiceRequestConfig()) {
                throw messageUtil.constructSDException("sdp.common.operation.autherror");
            }
            // Exceptions here, including the authorization error, are printed and rethrown, as in
            // deleteUDF.
            JSONObject inputData = this.apiForm.getAPIInputData();
            invokeHandler(operation, inputData);
        }
        catch(Exception e){
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Resolves which module's handler serves the operation, then drives that handler. The handler
     * must expose a public no-argument method for each task action, plus constructAPIResponse.
     */
    public void invokeHandler(String operation, JSONObject inputData) throws Exception{
        String field_module = null;
        String handlerName = null;

        Long entityId = apiForm.getEntityID();
        ArrayList paramList = null;
        Boolean isFormInitSuccessful = true;


        // With null input, as for view, delete and view-all, this returns a details object with no
        // module or field data set.
        AdditionalFieldDetails udfDetailsobj = setUDFDetailsToForm(inputData);
        udfDetailsobj.setOperation(operation);
        Method addMethod = null;
        field_module = udfDetailsobj.getModule();

        // A sub-module, when present, replaces the module as the lookup key.
        if(udfDetailsobj.getSubModule() != null){
            field_module =udfDetailsobj.getSubModule();
        }
        // For operations on an existing field, the module and sub-module stored for entityId
        // override whatever the request sent. If no table is found for the ID, the key from the
        // input stays.
        if(operation.equals("deleteUDF") || operation.equals("viewUDF") || operation.equals("updateUDF")){
            udfDetailsobj.setColumnAliasesId(entityId);
            String tableName = udfDetailsobj.getTableName(entityId);
            if(tableName!=null){
                JSONObject moduleObj = udfDetailsobj.getModuleJSON(tableName);
                String oldModule = moduleObj.getString("module");
                String oldSubModule =moduleObj.getString("sub_module");
                udfDetailsobj.setModule(oldModule);
                udfDetailsobj.setSubModule(oldSubModule);
                field_module = oldModule;
                // A stored sub-module of "" or the literal text "null" means none, so the module
                // is used as the key.
                if(oldSubModule!=null && !oldSubModule.equals("") && !oldSubModule.equals("null")){
                    field_module = oldSubModule;
                }
                if(operation.equals("updateUDF")){
                    checkForModuleUpdate(inputData, udfDetailsobj, oldModule, oldSubModule);
                }
            }
        }
        // For view-all, the key comes from list_info search_fields instead, and defaults to
        // "General".
        if(operation.equals("viewAllUDF")){
            field_module = setSearchCriteria(udfDetailsobj);
        }
        if(field_module!=null){
            // Lowercased because handler entity JSON lookups use lowercase keys; for example,
            // "Incident" becomes "incident".
            field_module = field_module.toLowerCase();
        }
        // A message key here means setUDFDetailsToForm or checkForModuleUpdate recorded a
        // validation error. The key switches to "general" so a handler can still be built to
        // report that error, and the operation method itself is skipped.
        if(udfDetailsobj.getResponseObj().getMessageKey()!=null){
            isFormInitSuccessful=false;
            field_module = "general";
        }
        if(AdditionalFieldHandler.getUdfEntityJson(field_module)!=null){
            udfDetailsobj.setColumnAliasesId(entityId);
            Object handlerObject = null;
            // handlerName is still null at this point, so the handler class is always looked up
            // from the module key.
            if(handlerName == null){

                handlerName = AdditionalFieldHandler.getModuleHandler(field_module);
            }
            // The constructor is found by the exact runtime classes of the arguments, so the
            // handler needs a public constructor taking (AdditionalFieldDetails, String).
            handlerObject = getHandlerObject(handlerName, udfDetailsobj, field_module);

            if(handlerObject!=null && isFormInitSuccessful){
                // The method name equals the task action; for example, "addUDF" is invoked with no
                // arguments.
                addMethod = handlerObject.getClass().getMethod(operation);
                addMethod.invoke(handlerObject);
            }
            // This runs even when the operation was skipped, so the handler's response carries
            // either the validation error or the operation result.
            Method responseMethod = (handlerObject.getClass()).getMethod("constructAPIResponse");
            JSONObject respJson = (JSONObject) responseMethod.invoke(handlerObject);
            // UDFJson is added to the output only when the status is exactly "success".
            if(respJson.getString("status").equals("success")){
                this.apiForm.addOutput(respJson.getJSONObject("UDFJson"));
            }
            JSONArray params = respJson.optJSONArray("paramList");
            String entityID="0";
                // optString returns "" when the response has no entityId, so the status is then
                // keyed by "" rather than the initial "0".
                entityID = respJson.optString("entityId");
                if(entityID!=null && !entityID.equals("")){
                    entityID = respJson.getString("entityId");
                }

            // When the response has no paramList, the message is built with a null parameter list.
            if(params!=null){
                paramList = AdditionalFieldHandler.populateListFromJsonArray(params);

            }
            // The response must contain "status" and "message"; getString throws JSONException if
            // either is absent.
            this.apiForm.addOperationStatus(entityID, messageUtil.constructMSGForm(respJson.getString("status"), respJson.getString("message"), paramList));

        }else{
            throw MessageUtil.getInstance().constructSDException("module.not.specified.for.additional.fields.msg");
        }

    }

    /**
     * Compares the requested module and sub-module with the stored ones, case-insensitively, and
     * records an error on the details object instead of throwing.
     */
    public void checkForModuleUpdate(JSONObject inputData,AdditionalFieldDetails udfFieldObj, String old_module, String old_subModule) throws Exception {
        String module = inputData.optString("module");
        String subModule = inputData.optString("sub_module");


        // A missing module in the input reads as "", which differs from any stored module and so
        // records the error.
        if(!module.equalsIgnoreCase(old_module)){
            udfFieldObj.setResponseObj("Module.type.cannot.be.changed.msg","Error", null, null);
        }else if((subModule.equalsIgnoreCase("Incident") && (old_subModule.equals("null") || old_subModule.equals(""))) || ((subModule.equals("") || subModule.equals("null")) && (old_subModule.equalsIgnoreCase("Incident")))){
                    //case1 - If submodule is incident and old submodule is null or empty
            // case 2 - If submodule is  empty and old sub module is incident


        }else if(!subModule.equalsIgnoreCase(old_subModule)){
            // Reached only when neither side is the Incident-versus-no-sub-module pair. For
            // example, stored "Incident" with requested "Service" is rejected, while stored "null"
            // with requested "Incident" passes.
            udfFieldObj.setResponseObj("subModule.type.cannot.be.changed.msg","Error", null, null);
        }
    }

    /**
     * Maps the server field type names to storage data types; any other name, including
     * differently cased ones, gives null.
     */
    public String getFieldDataType(String field_type){
        String dataType = null;
        if(field_type.equals("Single Line") || field_type.equals("Pick List") || field_type.equals("Multi Line") || field_type.equals("MultiSelect") || field_type.equals("CheckBox") || field_type.equals("Radio")){
            dataType = "CHAR";
        }
        else if(field_type.equals("Numeric")){
            dataType = "LONG";
        }
        else if(field_type.equals("Date/Time")){
            dataType = "DATE";
        }
        else if(field_type.equals("Decimal")){
            dataType = "DOUBLE";
        }
        return dataType;
    }

    /**
     * Builds and validates the field definition from the request body. Each blocking error is
     * recorded with setResponseObj and the object is returned at once. Any exception, such as a
     * missing "name" or a non-numeric fixed_length, is printed and the partly filled object is
     * returned without an error key.
     */
    public AdditionalFieldDetails setUDFDetailsToForm(JSONObject inputData){

        AdditionalFieldDetails udfObj = new AdditionalFieldDetails();
        ArrayList allowedFieldTypes = new ArrayList();
        String module = null;
        String sub_module=null;
        Boolean only_numbers= false;

        if (inputData != null) {
            String field_module = null;
            Long entityId = null;
            String lengthStr = null;
            String default_value = null;
            List paramList = new ArrayList();
            try {
                if (inputData.has("module")) {
                    module = inputData.optString("module");
                    // The empty string and the literal text "null" count as absent; stored values
                    // are lowercased.
                    if (!module.equals("") && !module.equals("null")) {
                        udfObj.setModule(module.toLowerCase());
                    }
                }
                if (inputData.has("sub_module")) {
                    sub_module = inputData.optString("sub_module");
                    if (!sub_module.equals("") && !sub_module.equals("null")) {
                        udfObj.setSubModule(sub_module.toLowerCase());
                    }
                }
                // An unsupported module records an error but does not stop processing, so later
                // checks still run.
                if(!(getAllowedModules().contains( module.toLowerCase()))){
                    udfObj.setResponseObj("module.not.specified.for.additional.fields.msg", "Error",null, null);
                }
                field_module = module;
                if(sub_module!=null && !sub_module.equals("null")){
                    field_module = sub_module;
                }
                // Request with no sub-module is stored as a common Incident field. For example,
                // {"module":"Request"} gives module "Incident", iscommon true and lookup key
                // "Incident".
                if(module.equalsIgnoreCase("Request") && (sub_module==null || sub_module.equals("") || "null".equals(sub_module))){
                    udfObj.setModule("Incident");
                    udfObj.setIscommon(true);
                    field_module = "Incident";
                }else{
                    udfObj.setIscommon(false);
                }
                // Allowed field types come from the module's entity JSON. If the key has none, the
                // list stays empty and every field type is rejected below.
                JSONObject udfJson = AdditionalFieldHandler.getUdfEntityJson(field_module.toLowerCase());
                if(udfJson!=null){
                    allowedFieldTypes =AdditionalFieldHandler.populateListFromJsonArray(udfJson.getJSONArray("allowed_fields"));
                }

                //To check for null
                String aliasName = inputData.getString("name");
                if (aliasName != null && !aliasName.isEmpty()) {
                    aliasName = checkJSONString(aliasName);
                    // Decodes placeholder tokens, then collapses runs of spaces; for example, "
                    // My   Field " becomes "My Field".
                    aliasName = aliasName.trim().replaceAll("( )+", " ");
                    udfObj.setAliasname(aliasName.trim());
                }

                String field_type = inputData.getString("field_type");
                // The lowercased input is converted to the server type name, which must appear in
                // allowed_fields for this module.
                field_type = udfObj.convertFieldTypeToServerParam(field_type.toLowerCase());
                if (field_type != null && !field_type.isEmpty() && allowedFieldTypes.contains(field_type)) {
                    udfObj.setFieldtype(field_type);
                    String dataType = udfObj.getFieldDataType(field_type);
                    if (dataType != null) {
                        udfObj.setDatatype(dataType);
                    }
                    udfObj.setMaxSize();
                    // Option-style types need a non-empty allowed_values array. Each element must
                    // be an object with a "name", whose decoded text becomes an option, and the
                    // options are marked sorted.
                    if (field_type.equals("Pick List") || field_type.equals("MultiSelect") || field_type.equals("CheckBox") || field_type.equals("Radio")) {
                        JSONArray pickListJSON = inputData.optJSONArray("allowed_values");
                        if(pickListJSON== null || pickListJSON.length()==0){
                            udfObj.setResponseObj("option.values.for.picklist.not.specified.msg", "Error", paramList, null);
                            return udfObj;
                        }
                        String pickListStr = pickListJSON.toString();
                        ArrayList listValues = new ArrayList();
                        if (pickListStr != null && pickListStr != "") {
                            pickListStr = checkJSONString(pickListStr);
                            for (int i = 0; i < pickListJSON.length(); i++) {
                                String val = checkJSONString((pickListJSON.getJSONObject(i)).getString("name"));
                                listValues.add(val);
                            }
                        }
                        udfObj.setPickListValues(listValues);
                        udfObj.setPicklist_sorted(true);
                    }
                    String desc = inputData.optString("description");
                    // optString returns "" rather than null for a missing key, so a description is
                    // always set.
                    if (desc != null) {
                        desc = checkJSONString(desc);
                        udfObj.setDescription(desc);
                    }
                    // paramList starts as [fieldType]. Constraint errors insert their label key at
                    // index 0; for example, fixed_length on "Multi Line" gives
                    // ["common.maximum.length", "Multi Line"].
                    paramList.add(field_type);
                    if(inputData.has("constraints")){
                        JSONObject constraintsObj = inputData.getJSONObject("constraints");
                        lengthStr = constraintsObj.optString("fixed_length");

                        if (lengthStr!=null && !lengthStr.equals("") ) {
                            // Only Numeric and Single Line fields accept fixed_length.
                            if(field_type.equals("Numeric") ||field_type.equals("Single Line")){
                                udfObj.setLength(Integer.parseInt(lengthStr));
                            }else{
                                paramList.add(0, "common.maximum.length");
                                udfObj.setResponseObj("constraints.not.allowed.for.field.type", "Error", paramList, null);
                                return udfObj;
                            }
                        }
                        if(constraintsObj.has("allow_numbers_only")){
                            // Only Single Line fields accept allow_numbers_only.
                            if(field_type.equals("Single Line")){
                                only_numbers = constraintsObj.getBoolean("allow_numbers_only");
                                udfObj.setOnly_numbers(only_numbers);
                            }else{
                                paramList.add(0, "common.allow.numbers.only.label");
                                udfObj.setResponseObj("constraints.not.allowed.for.field.type", "Error", paramList, null);
                                return udfObj;
                            }
                        }
                    }

                    default_value = inputData.optString("default_value");

                    // Only types from getFieldTypewithDefaultValues accept a default. It must be
                    // all digits when numbers-only is set, and at most 3500 characters; for
                    // example, "12a" with numbers-only records the error.
                    if(default_value != null && !default_value.equals("")){
                        if (getFieldTypewithDefaultValues().contains(field_type)) {
                            default_value = checkJSONString(default_value);
                            udfObj.setDefaultValue(default_value);
                            if(only_numbers && !default_value.matches("[0-9]+")){
                                paramList.add(" ");
                                udfObj.setResponseObj("api.request.additionalfield.allowonlynumbertextfield.invalidlength", "Error", paramList, null);
                                return udfObj;
                            }else if(default_value.length() > 3500){
                                paramList.add(" ");
                                udfObj.setResponseObj("api.request.additionalfield.textfield.invalidlength", "Error", paramList, null);
                                return udfObj;
                            }
                        }else{
                            paramList.add(0, "common.default.value");
                            udfObj.setResponseObj("constraints.not.allowed.for.field.type", "Error", paramList, null);
                            return udfObj;
                        }
                    }

                    // When both fixed length and a default are given, the default's length must
                    // equal the fixed length. Numeric never reaches here with a default, so this
                    // applies to Single Line; for example, length "4" with default "123" fails
                    // with parameter "4".
                    if(lengthStr!=null && !lengthStr.isEmpty() && !default_value.equals("") && default_value!=null){

                        if(default_value.length() != Integer.valueOf(lengthStr)){
                            paramList.add(lengthStr);
                            udfObj.setResponseObj("api.request.additionalfield.textfield.invalidlength", "Error", paramList, null);
                            return udfObj;
                        }
                    }

                    if (module.equalsIgnoreCase("Request") && sub_module == null) {
                        udfObj.setIscommon(true);
                    }

                    // For the Service sub-module, a service category ID is validated. optLong
                    // gives 0 for a missing or non-numeric ID, and checkIfValidServiceId accepts
                    // 0. A missing category also stores 0.
                    if (sub_module != null && sub_module.equalsIgnoreCase("Service")) {
                        JSONObject serviceCategoryObj = inputData.optJSONObject("service_category");
                        if (serviceCategoryObj != null) {
                            if(serviceCategoryObj.optString("id") == null){
                                udfObj.setResponseObj("Service.id.missing.msg", "Error", null, null);
                                return udfObj;
                            }
                            entityId = serviceCategoryObj.optLong("id");
                            if (entityId != null && checkIfValidServiceId(entityId)) {
                                udfObj.setEntityId(new Long(entityId));
                            }
                            else{
                                // An invalid ID records the error but does not return, so the PII
                                // and encryption flags are still read.
                                udfObj.setResponseObj("Invalid.service.Id", "Error", null, null);
                            }
                        } else {
                            udfObj.setEntityId(0L);
                        }

                    }

                    if(inputData.has("isPII")){
                        // optBoolean gives false for values that are not booleans.
                        Boolean isPI_Field = inputData.optBoolean("isPII");
                        udfObj.setIsPII(isPI_Field);
                    }

                    if(inputData.has("encrypt_field")){
                        Boolean encrypt_field = inputData.optBoolean("encrypt_field");
                        udfObj.setIsEncrypted(encrypt_field);
                    }

                } else {
                    // Reached for an empty, unknown or module-disallowed type; the converted type
                    // name is the message parameter.
                    paramList.add(field_type);
                    udfObj.setResponseObj("sdp.request.udf.notAllowedType", "Error", paramList, null);
                    return udfObj;
                }
                return udfObj;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return udfObj;

    }

    /**
     * Zero is always accepted; any other ID must be a key of the active service map. If the lookup
     * throws, the result is false.
     */
    public boolean checkIfValidServiceId(Long serviceId){
        boolean validity = false;
        try{
           validity = serviceId == 0L || ServiceCatalogUtil.getInstance().getActiveServiceMap().containsKey(serviceId);

        }catch(Exception e){
            e.printStackTrace();
        }
        return validity;
    }

    /**
     * Instantiates the named class with the given arguments. Every failure, including an unknown
     * class or no matching public constructor, is printed or logged and yields null.
     */
    private Object getHandlerObject(String handlerName, Object... constructorObjects)
    {
        try
        {

            if(handlerName!=null){

                Class handlerClass = Class.forName(handlerName);
                Object[] constructorArgs = new Object[constructorObjects.length];
                for(int i=0;i<constructorObjects.length;i++){
                    constructorArgs[i] = constructorObjects[i];
                }

                Class constructorArgsType[] = new Class[constructorArgs.length];
                for(int i=0;i<constructorArgs.length;i++){
                    // Uses each argument's own class, so a constructor declared with a supertype
                    // parameter is not matched.
                    constructorArgsType[i] = constructorArgs[i].getClass();
                }

                Constructor udfHandlerConstructor = handlerClass.getConstructor(constructorArgsType);
                return udfHandlerConstructor.newInstance(constructorArgs);

            }
            // Reached only when handlerName is null.
            logger.log(Level.INFO,"Invalid Json File/File details");

        }catch (java.lang.ClassNotFoundException ce){
            logger.log(Level.INFO,"Invalid handler name specified");
            ce.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike add, update and delete, viewing runs without the request configuration permission
     * check.
     */
    public void getUDF(String operation) throws Exception{
        invokeHandler(operation, null);
    }

    public void deleteUDF(String operation) throws Exception{
        if(!HdServiceDeskUtil.getInstance().isIncidentRequestConfig() && !HdServiceDeskUtil.getInstance().isServiceRequestConfig()){
            throw messageUtil.constructSDException("sdp.common.operation.autherror");
        }
        invokeHandler(operation, null);
    }

    /**
     * A list_info in the request body replaces the form's list info and is saved back onto the
     * form. The module defaults to "General". For example, search_fields {"module":"Request"}
     * stores module "Request" on the details object but returns the key "Incident".
     */
    public String setSearchCriteria(AdditionalFieldDetails udfDetailsobj) throws Exception{

        String module = "General";
        JSONObject list_info = this.apiForm.getListInfoJson();

        // request body
        JSONObject inputData = this.apiForm.getAPIInputData();
        if (inputData != null && inputData.has("list_info")) {
            list_info = inputData.getJSONObject("list_info");
            apiForm.setListInfoJson(list_info);
        }
        udfDetailsobj.setListViewInfo(list_info);

        if(list_info.has("search_fields") && list_info.get("search_fields") instanceof JSONObject){

            String subModule = null;
            JSONObject search_fields = list_info.getJSONObject("search_fields");
            if(search_fields.has("module")){
                module = search_fields.getString("module");
            }
            if(search_fields.has("sub_module")){
                subModule = search_fields.getString("sub_module");
            }
            if(search_fields.has("service_category")){
                // optLong yields a primitive 0 for a missing ID, so the null check always passes
                // and the entity becomes 0.
                Long servCatId = search_fields.getJSONObject("service_category").optLong("id");
                if(servCatId!=null){
                    udfDetailsobj.setEntityId(servCatId);
                }
            }
            udfDetailsobj.setModule(module);
            udfDetailsobj.setSubModule(subModule);
            if(module.equalsIgnoreCase("Request")){
                module = "Incident";
            }
        }
        return module;
    }

    /**
     * Turns placeholder tokens back into the characters they encode. The replacements introduce no
     * "@@", so the order of the calls does not change the result.
     */
    private static String checkJSONString(String str){
        str = str.replaceAll("@@hash@@","#");
        str = str.replaceAll("@@ampersand@@","&");
        str = str.replaceAll("@@percentage@@","%");
        str = str.replaceAll("@@question@@","?");
        str = str.replaceAll("@@rightarrow@@",">");
        str = str.replaceAll("@@leftarrow@@","<");
        return str;
    }

    @Override
    public Map getFieldTypeMap() throws Exception {
        Map attributeToType = new HashMap();
        attributeToType.put("field_type", "String");
        attributeToType.put("name", "String");
        attributeToType.put("isPII", "Boolean");
        attributeToType.put("encrypt_field", "Boolean");
        attributeToType.put("description","String");
        attributeToType.put("default_value", SDPAPIFieldTypeConstants.OBJECT);
        attributeToType.put("allowed_values","String_Array");
        attributeToType.put("service_category", SDPAPIFieldTypeConstants.OBJECT);
        attributeToType.put("module", "String");
        attributeToType.put("sub_module", "String");
        attributeToType.put("constraints", "Sub_Section");
        attributeToType.put("constraints.fixed_length","Integer");
        attributeToType.put("constraints.allow_numbers_only","Boolean");
        attributeToType.put("field_key","String");
        attributeToType.put("column_name","String");
        return attributeToType;
    }

    public List getMandatoryInputFields() throws Exception {
        List mandatoryFields = new ArrayList();
        String submitAction = this.getSubmitAction();
        // Module, name and field type are required only for add and update.
        if(submitAction.equals("addUDF") || submitAction.equals("updateUDF")){
            mandatoryFields.add("module");
            mandatoryFields.add("name");
            mandatoryFields.add("field_type");
        }

        return mandatoryFields;
    }


    /**
     * Numeric, Date/Time, Decimal, MultiSelect and CheckBox are absent, so a default value on
     * those types is rejected.
     */
    public ArrayList getFieldTypewithDefaultValues(){
        ArrayList FieldTypes= new ArrayList();
        FieldTypes.add("Single Line");
        FieldTypes.add("Multi Line");
        FieldTypes.add("Pick List");
        FieldTypes.add("Radio");
        return FieldTypes;
    }

    /**
     * Compared against the lowercased input module, so "Request" in any case passes.
     */
    public ArrayList getAllowedModules(){
        ArrayList modules= new ArrayList();
        modules.add("request");
        return modules;
    }

}
