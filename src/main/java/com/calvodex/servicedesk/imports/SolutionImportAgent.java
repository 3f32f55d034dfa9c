/*
 * Prepares spreadsheet rows for import as knowledge-base solutions. It trims cell values, maps
 * each create, update or delete to a solution permission, and fills or corrects field values
 * before the rows are saved. preProcessDataBeforeImport first runs the base class processing and
 * then applies configured default values. After that it enforces the approval-status rules, makes
 * a solution public when it has user groups, drops future or out-of-order timestamps, and returns
 * the changed JSON. Multi-value defaults are split by constructJsonArrayForMultiselectValues.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.TopicUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolutionImportAgent extends SDModuleImportAgent {
    public SolutionImportAgent(String moduleName) {
        super(moduleName);
    }
    /**
     * Lists the only fields that can take a value from the import's default-value map. Any other
     * field with a configured default is ignored by preProcessDataBeforeImport.
     */
    private static final ArrayList<String> DEFAULT_VALUE_FIELDS_LIST = new ArrayList<>(Arrays.asList("topic", "owner", "approval_status", "created_by", "created_time", "last_updated_by", "last_updated_time", "user_group_mapping", "is_public"));

    @Override
    public void constructInputJsonFromMappings(JSONObject inputJSON, String cellValue, Field mappedField, final String fieldPath) throws Exception {
        if(cellValue!=null){
            cellValue = cellValue.trim();
        }
        super.constructInputJsonFromMappings(inputJSON, cellValue, mappedField, fieldPath);
    }

    /**
     * ADD, UPDATE and DELETE need the CreateSolutions, ModifySolutions and DeleteSolutions roles.
     * Any other operation passes a null permission to the role check.
     */
    public Boolean isAuthorizedForEntityOperation(EntityOperation entityOperation, Long entityId, Long id, JSONObject inputData) throws Exception {
        String permission = null;
        switch (entityOperation) {
            case ADD:
                permission = "CreateSolutions";
                break;
            case UPDATE:
                permission = "ModifySolutions";
                break;
            case DELETE:
                permission = "DeleteSolutions";
                break;
        }
        return ServiceDeskUtil.getInstance().isUserContainsRole(permission);
    }

    @Override
    public JSONObject preProcessDataBeforeImport(String entityName, JSONObject inputData, EntityOperation operation, Long id, Properties defaultValuesMap) throws Exception {

        inputData=super.preProcessDataBeforeImport(entityName,inputData,operation,id,defaultValuesMap);
        com.calvodex.sdpod.v3api.entity.Entity entity = Entity.getByName(entityName);
        List<Field> fields=EntityFields.getFields(entity);
        // One timestamp is taken for the whole row, so every "is it in the future" test below
        // compares against the same instant.
        long currentDateTime=System.currentTimeMillis();
        for (Field field : fields) {
            String fieldName = field.getName();
            // Only fields that have a configured default and appear in DEFAULT_VALUE_FIELDS_LIST
            // are changed in this loop.
            if(defaultValuesMap.containsKey(fieldName) && DEFAULT_VALUE_FIELDS_LIST.contains(fieldName)){
                if(!inputData.has(fieldName)){
                    // A single reference field that is missing gets {"id": default}. For
                    // created_by and last_updated_by, the default is applied only when it refers
                    // to a technician.
                    if (field.getRefEntity() != null && !field.isCollection()) {
                        Long defaultValueID = Long.parseLong(defaultValuesMap.getProperty(fieldName));
                        if (defaultValueID != null) {
                            if("created_by".equals(fieldName) || "last_updated_by".equals(fieldName)){
                                if(ServiceDeskUtil.getInstance().isTechnicianCheck(defaultValueID)){
                                    inputData.put(fieldName,new JSONObject().put("id",defaultValueID));
                                }
                            } else {
                                inputData.put(fieldName,new JSONObject().put("id",defaultValueID));
                            }
                        }
                    } else if (field.isCollection() && ("owner".equals(fieldName) || "user_group_mapping".equals(fieldName))) {
                        String collectionDefaultValue = defaultValuesMap.getProperty(fieldName);
                        JSONArray multiselectArray = constructJsonArrayForMultiselectValues(collectionDefaultValue, true);
                        inputData.put(fieldName,multiselectArray);
                    } else if("last_updated_time".equals(fieldName) || "created_time".equals(fieldName)){
                        long defaultDateValue = Long.parseLong(defaultValuesMap.getProperty(fieldName));
                        if(defaultDateValue <=currentDateTime) {
                            inputData.put(fieldName, new JSONObject().put("value", defaultDateValue));
                        }
                    } else {
                        inputData.put(fieldName,String.valueOf(defaultValuesMap.getProperty(fieldName)));
                    }
                }
                else if("is_public".equals(fieldName)) {
                    // A mapped is_public of "Yes" or "No" (in any case) becomes "true" or "false".
                    // A blank or any other value is replaced by the configured default string.
                    String isPublic = inputData.getString("is_public").trim();
                    if ("".equals(isPublic) || (!"Yes".equalsIgnoreCase(isPublic) && !"No".equalsIgnoreCase(isPublic))) {
                        isPublic = defaultValuesMap.getProperty(fieldName);
                    } else {
                        isPublic = "Yes".equalsIgnoreCase(isPublic)?"true":"false";
                    }
                    inputData.put(fieldName,isPublic);
                }
                else if("created_time".equals(fieldName) || "last_updated_time".equals(fieldName)) {
                    long mappedTimeValue = inputData.getJSONObject(fieldName).getLong("value");

                    long defaultDateValue = Long.parseLong(defaultValuesMap.getProperty(fieldName));
                    // A mapped time later than now is replaced by the default, but only when the
                    // default is not also in the future. Other future times are removed further
                    // down.
                    if(mappedTimeValue>currentDateTime && defaultDateValue<=currentDateTime) {
                        inputData.put(fieldName, new JSONObject().put("value", defaultDateValue));
                    }
                }
                else if("topic".equals(fieldName)) {
                    Long topicID=inputData.getJSONObject(fieldName).getLong("id");
                    long topic = Long.parseLong(defaultValuesMap.getProperty(fieldName));
                    // A topic that is in the trash is replaced by the default topic id.
                    Boolean isDeleted=TopicUtil.getInstance().isTrashedTopic(topicID);
                    if(isDeleted) {
                        inputData.put(fieldName, new JSONObject().put("id", topic));
                    }
                }
            }
        }

        if(inputData.has("approval_status")){
            Long approvalStatusId=inputData.getJSONObject("approval_status").getLong("id");
            String approvalStatusName=SolutionDetailsUtil.getInstance().getSolutionStatusName(approvalStatusId);
            Long defaultApprovalStatusId=Long.parseLong(defaultValuesMap.getProperty("approval_status"));
            String defaultApprovalStatusName=SolutionDetailsUtil.getInstance().getSolutionStatusName(defaultApprovalStatusId);
            // Setting a solution to Approved or Rejected needs the SolutionsApprove role. Without
            // it, the status falls back to the default, or is dropped when the default is itself
            // Approved, Expired or Rejected.
            if("Approved".equals(approvalStatusName) || "Rejected".equals(approvalStatusName)){
                if(!ServiceDeskUtil.getInstance().isUserContainsRole("SolutionsApprove")){
                    if("Approved".equals(defaultApprovalStatusName) || "Expired".equals(defaultApprovalStatusName) || "Rejected".equals(defaultApprovalStatusName)){
                        inputData.remove("approval_status");
                    }
                    else {
                        inputData.put("approval_status",new JSONObject().put("id",defaultApprovalStatusId));
                    }
                 }
            }
            else if("Expired".equals(approvalStatusName)){
                inputData.remove("approval_status");
                if("Approved".equals(defaultApprovalStatusName) || "Rejected".equals(defaultApprovalStatusName)){
                    if(ServiceDeskUtil.getInstance().isUserContainsRole("SolutionsApprove")) {
                        inputData.put("approval_status",new JSONObject().put("id",defaultApprovalStatusId));
                    }
                }
                else if ("Expired".equals(defaultApprovalStatusName)){
                    inputData.remove("approval_status");
                }
                else{
                    inputData.put("approval_status",new JSONObject().put("id",defaultApprovalStatusId));
                }
            }
        }
        // A non-empty user-group mapping forces is_public to true, even if is_public was set
        // above.
        if(inputData.has("user_group_mapping")){
            if(inputData.getJSONArray("user_group_mapping").length()>0){
                inputData.put("is_public",true);
            }
        }
        // Times still in the future after the default step are dropped, not stored.
        if(inputData.has("created_time")) {
            long mappedTimeValue = inputData.getJSONObject("created_time").getLong("value");
            if (mappedTimeValue > currentDateTime) {
                inputData.remove("created_time");//not supported
            }
        }
        if(inputData.has("last_updated_time")) {
            long mappedTimeValue = inputData.getJSONObject("last_updated_time").getLong("value");
            if (mappedTimeValue > currentDateTime) {
                inputData.remove("last_updated_time");//not supported
            }
        }
        if(inputData.has("created_time") && inputData.has("last_updated_time")){
            long createdTime=inputData.getJSONObject("created_time").getLong("value");
            long lastUpdatedTime=inputData.getJSONObject("last_updated_time").getLong("value");
            // When the update time is earlier than the creation time, the default update time is
            // used only if it is not earlier than the creation time. For example, created 1000 and
            // updated 500 with default 1200 gives 1200, while a default of 800 or no default
            // removes the field.
            if(lastUpdatedTime<createdTime){
                long lastUpdatedTimeDefaultValue=0;
                if(defaultValuesMap.containsKey("last_updated_time")) {
                    lastUpdatedTimeDefaultValue = Long.parseLong(defaultValuesMap.getProperty("last_updated_time"));
                }
                if(lastUpdatedTimeDefaultValue == 0 || lastUpdatedTimeDefaultValue<createdTime){
                    inputData.remove("last_updated_time");
                }
                else{
                    inputData.put("last_updated_time",new JSONObject().put("value",lastUpdatedTimeDefaultValue));
                }
            }
        }
        // Without a creation time, a past update time is removed.
        if(!inputData.has("created_time") && inputData.has("last_updated_time")){
            long lastUpdatedTime=inputData.getJSONObject("last_updated_time").getLong("value");
            if(lastUpdatedTime<currentDateTime){
                inputData.remove("last_updated_time");
            }
        }
        return inputData;
    }

    public String getMappingUrl() {
        return "/import/SolutionMapFields.jsp";
    }

    /**
     * Splits a comma-separated string into objects keyed by "id" for default values or by "name"
     * otherwise, and skips blank pieces. A string with no comma gives exactly one element, holding
     * its trimmed text. A null string throws on the contains call.
     */
    public JSONArray constructJsonArrayForMultiselectValues(String fieldsString, Boolean isDefaultValues) {
        String key = isDefaultValues?"id":"name";
        JSONArray fieldsResultArray = new JSONArray();
        if(fieldsString.contains(",")){
            String[] fieldsArray = fieldsString.split(",");
            for(String valueName : fieldsArray ){
                valueName = valueName.trim();
                if(valueName!=null && !"".equals(valueName)) {
                    JSONObject fieldNameObject = new JSONObject();
                    fieldNameObject.put(key, valueName);
                    fieldsResultArray.put(fieldNameObject);
                }
            }
        }
        else if(fieldsString.trim() != null){
            JSONObject fieldNameObject = new JSONObject();
            fieldNameObject.put(key, fieldsString.trim());
            fieldsResultArray.put(fieldNameObject);
        }

        return fieldsResultArray;
    }

    /**
     * Returning true marks this import as retrospective. The base class decides how that flag is
     * used.
     */
    public Boolean isRetrospectiveImport() {
        return true;
    }

}
