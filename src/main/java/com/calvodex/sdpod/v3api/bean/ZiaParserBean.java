/*
 * Typed getters and setters over parser settings kept in the bean's JSON: subject, enabled flag,
 * included fields, excluded actions, parser info and acknowledgement flag. Reads use opt methods,
 * so missing keys give defaults rather than errors.
 */
package com.calvodex.sdpod.v3api.bean;

public class ZiaParserBean extends EntityBeanObject {
    
    public String getSubject() {
        return this.optString("subject"); 
    }
    
    public boolean isEnabled() {
        return this.optBoolean("enabled"); 
    }

    public void setEnabled(boolean enabled) {
        this.put("enabled", enabled);
    }

    public String getIncludedFields() {
        return this.optString("included_fields");
    }

    public void setIncludedFields(String excludedFields) {
        this.put("included_fields", excludedFields);
    }

    public String getExcludedActions() {
        return this.optString("excluded_actions");
    }

    public void setExcludedActions(String excludedActions) {
        this.put("excluded_actions", excludedActions);
    }

    /**
     * Returns the raw "append_parser_info" string, not a boolean.
     */
    public String canAppendParserInfo() {
        return this.optString("append_parser_info");
    }

    public String getParserInfoContent(){
        return this.optString("parser_info");
    }

    public boolean isZiaParserAckEnabled() {
        return this.optBoolean("send_acknowledge");
    }
}
