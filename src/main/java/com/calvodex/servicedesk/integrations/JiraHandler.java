/*
 * Rewrites an integration's history entries so that variable diffs show localized labels instead
 * of raw variable keys. modifyHistory edits each entry of the "diff" array in place and returns
 * the same history object it was given.
 */
package com.calvodex.servicedesk.integrations;

import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class JiraHandler extends DefaultIntegrationHandler {

    public JSONObject modifyHistory(JSONObject history) throws Exception{
        JSONArray diff = history.optJSONArray("diff", new JSONArray());
        // Maps raw variable keys to i18n keys; keys not listed here pass through unchanged.
        JSONObject VARIABLE_MAP = new JSONObject();
        VARIABLE_MAP
        .put("url", "ae.admin.api.apiaccesslogs.url")
        .put("username", "sdp.admin.zreports.username")
        .put("password", "sdp.admin.zreports.meatkey");
        int size = diff.length();
        for(int i=0;i<size;i++){
            JSONObject diffObj = diff.getJSONObject(i);

            boolean isVariableDiff = false;
            JSONObject field = diffObj.optJSONObject("field", new JSONObject());

            String displayName = field.optString("display_name");

            // A diff counts as a variable diff only when its field's display name equals the
            // localized variable-name label.
            if(displayName.equals(SDPAPIUtil.getI18NString("sdp.common.global.variable.name"))){
                isVariableDiff = true;
            }

            // Non-string values such as null or nested objects are left as they are.
            String currentVal = diffObj.opt("current_value") instanceof String ? diffObj.getString("current_value") : null;
            String previousVal = diffObj.opt("previous_value") instanceof String ? diffObj.getString("previous_value") : null;

            if(currentVal != null){
                // For example, a variable diff with current_value "password" becomes the localized
                // text of its mapped key, while "url" on a non-variable diff stays "url".
                diffObj.put("current_value", (isVariableDiff && VARIABLE_MAP.has(currentVal)) ? SDPAPIUtil.getI18NString(VARIABLE_MAP.getString(currentVal)) : currentVal);
            }
            if(previousVal != null){
                diffObj.put("previous_value", (isVariableDiff && VARIABLE_MAP.has(previousVal)) ? SDPAPIUtil.getI18NString(VARIABLE_MAP.getString(previousVal)) : previousVal);
            }

        }
        return history;
    }
}
