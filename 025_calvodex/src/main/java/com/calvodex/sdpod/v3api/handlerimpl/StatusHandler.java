/*
 * Adjusts how status entities are handled, always by calling the parent first and then changing
 * its result. Allowed-value responses get four extra status fields, and a default status has
 * stop_timer locked on edit. System log messages for an add include stop_timer and in_progress.
 * Field metadata requested for udf_refer_entity_fields leaves out color and deleted.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatusBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.setup.util.StatusUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatusHandler extends CachedEntityHandler {

    public StatusHandler(Entity entity) {
        super(entity);
    }
    @Override
    protected String[]  getFieldsForAllowedValues(){
        String[] parentAllowedFieldsArray =super.getFieldsForAllowedValues();
        // The new array has the parent's fields plus four slots. After the loop, i equals the
        // parent length, so the extra names go right after the copied ones. For example, a parent
        // with 3 fields gives 7, with internal_name at index 3 and color at index 6.
        String[] fieldsForAllowedValues = new String[parentAllowedFieldsArray.length+4];
        int i=0;
        for(i=0;i<parentAllowedFieldsArray.length;i++)
        {
            fieldsForAllowedValues[i]=parentAllowedFieldsArray[i];
        }
        fieldsForAllowedValues[i] = "internal_name";
        fieldsForAllowedValues[i+1] = "in_progress";
        fieldsForAllowedValues[i+2] = "stop_timer";
        fieldsForAllowedValues[i+3] = "color";
        return fieldsForAllowedValues;
    }
    @Override
    protected JSONArray getNonEditableFields (Long eid, EntityBeanObject eob,String oper){
        JSONArray nonEditableList = super.getNonEditableFields(eid, eob, oper);
        // Only the edit operation checks the default flag. If the lookup throws, the stack trace
        // is printed and the list is returned without stop_timer.
        if(oper.equals("edit")){
           StatusBean statusBean=(StatusBean)eob;
           Long statusId=statusBean.getStatusID();
            try {
                if(StatusUtil.getInstance().isDefaultStatus(statusId))
                {
                    nonEditableList.put("stop_timer");
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
        return nonEditableList;
    }

    @Override
    protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        HashMap<String,String> sysLogInfo = super.getSysLogInfo(resultJSON, operation, fieldDiff);
        // Appends only for ADD, and only when the parent returned a non-empty message. For
        // example, "X" becomes "X ,stop_timer : true ,in_progress : false" when both values are
        // present and non-null.
        if(operation.equals(EntityOperation.ADD) && sysLogInfo!=null)
        {
            String msg = sysLogInfo.get("message");
            if(msg!=null && !"".equals(msg))
            {
                if(resultJSON.has("stop_timer") &&  resultJSON.opt("stop_timer")!=null)
                {
                    msg += " ,stop_timer : "+resultJSON.opt("stop_timer");
                }
                if(resultJSON.has("in_progress") &&  resultJSON.opt("in_progress")!=null)
                {
                    msg += " ,in_progress : "+resultJSON.opt("in_progress");
                }
                sysLogInfo.put("message",msg);
            }
         }
        return sysLogInfo;
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject meta_info = super.getMetaInfoFor(apiRequest);
        InputData inputData = apiRequest.inputData;
        JSONObject inputJson = inputData.getInputJSON();
        String forStr = "";
        if (inputJson != null) {
            forStr = inputJson.optString("for");
            // Matches without regard to case. The parent meta info must contain a "fields" object,
            // or getJSONObject throws.
            if (forStr != null && forStr.equalsIgnoreCase("udf_refer_entity_fields")) {
                meta_info.getJSONObject("fields").remove("color");
                meta_info.getJSONObject("fields").remove("deleted");
            }
        }
        return meta_info;
    }
}
