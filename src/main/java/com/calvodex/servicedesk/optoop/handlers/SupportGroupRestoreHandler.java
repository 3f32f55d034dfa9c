/*
 * Adapts support group JSON to MDH setups during restore. Group email values are prefixed with the
 * helpdesk name and an underscore. UDF value keys get the same suffix that
 * SupportGroupUDFFieldRestoreHandler adds to UDF field names. Outside MDH setups both methods
 * leave the JSON unchanged.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportGroupRestoreHandler extends ImportInstanceAPIHandler{
	private static final String GROUP_EMAIL_ID = "group_email_id";
	@Override
    protected boolean modifyEntityJSONFieldValue(String fieldName, InstanceBREntityMetaDataHolder.InstanceEntity instanceEntity, InstanceBREntityMetaDataHolder.InstanceEntity parentInstanceEntity, JSONObject entityJSON, String apiURLPath) {
        if (MDHSettings.getInstance().isMDHSetup() && GROUP_EMAIL_ID.equalsIgnoreCase(fieldName)) {
            JSONArray emailArray = entityJSON.getJSONArray(fieldName);
            for(int i = 0;i<emailArray.length();i++)
            {
                // Each value is replaced in place. For example, with helpdesk name "Finance",
                // value v becomes "Finance_v"; the full name is used here, not just its first
                // word.
                String alteredEmailID = MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk()) + "_" +
                        emailArray.getString(i);
                emailArray.put(i,alteredEmailID);
            }
            return true;
        }else{
            return false;
        }
    }
    
    @Override
    protected boolean preInvokeForEntityJSON(InstanceBREntityMetaDataHolder.InstanceEntity instanceEntity, JSONObject backupEntityJSON) {
        //In MDH setup, UDF field keys are suffixed with the first word of the helpdesk name in lower case.
        JSONObject modifiedUDFFields = new JSONObject();
        if(MDHSettings.getInstance().isMDHSetup() && backupEntityJSON.has("udf_fields") && !backupEntityJSON.isNull("udf_fields")){
            for(String udfName : backupEntityJSON.getJSONObject("udf_fields").keySet()){
                // For example, helpdesk " IT Support " gives the suffix "it", so the key
                // udf_sline_1 becomes udf_sline_1_it.
                String modifiedJSONKey = udfName + "_" +
                        MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk()).trim().split("\\s+")[0].toLowerCase();
                modifiedUDFFields.put(modifiedJSONKey,backupEntityJSON.getJSONObject("udf_fields").get(udfName));
            }
            // The whole udf_fields object is replaced by the renamed copy.
            backupEntityJSON.put("udf_fields",modifiedUDFFields);
    	}
        return false;
    }
}
