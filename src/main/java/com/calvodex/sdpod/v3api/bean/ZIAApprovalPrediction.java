/*
 * Typed accessors over a JSON-backed approval prediction bean, each reading or writing one named
 * key. Links to other records are written as nested objects holding only an id, and the matching
 * getters unwrap that id. The private helpers treat an absent key and a JSON null alike as null,
 * except the boolean helper, which maps an absent key to false.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

public class ZIAApprovalPrediction extends EntityBeanObject {
    /**
     * Goes through getLongValue, so the stored value may be a number or numeric text. Both 42 and
     * "42" give 42L, a missing or JSON-null id gives null, and non-numeric text throws
     * NumberFormatException.
     */
    public Long getId(){
        return getLongValue("id");
    }

    public void setId(Long id){
        this.put ("id",id);
    }

    public Long getEntityId() {
        return optLong("entity_id");
    }

    public void setEntityId(Long id) {
        put("entity_id", id);
    }

    public Long getWorkorderId() {
        JSONObject obj = optJSONObject ("workorder_id");
        // optJSONObject yields null when the key is missing or does not hold an object, so a
        // missing link and an explicit null both return null. A link object without an id gives 0
        // from optLong.
        if (obj==JSONObject.NULL || obj==null){
            return null;
        }
        return obj.optLong("id");
    }

    public void setRequest(Long id) {
        // Wraps the id as {"id": id}, the same nested shape that the link getters unwrap.
        JSONObject obj = new JSONObject();
        obj.put("id",id);
        put("request", obj);
    }

    public Long getChange() {
        JSONObject obj = optJSONObject ("change");
        if (obj==JSONObject.NULL || obj==null){
            return null;
        }
        return obj.optLong("id");
    }

    public void setChange(Long id) {
        JSONObject obj = new JSONObject();
        obj.put("id",id);
        put("change", obj);
    }

    public Long getRelease() {
        JSONObject obj = optJSONObject ("release");
        if (obj==JSONObject.NULL || obj==null){
            return null;
        }
        return obj.optLong("id");
    }

    public void setRelease(Long id) {
        JSONObject obj = new JSONObject();
        obj.put("id",id);
        put("release", obj);
    }

    public Long getPurchaseorder() {
        JSONObject obj = optJSONObject ("purchase_order");
        if (obj==JSONObject.NULL || obj==null){
            return null;
        }
        return obj.optLong("id");
    }

    public void setPurchaseorder(Long id) {
        JSONObject obj = new JSONObject();
        obj.put("id",id);
        put("purchase_order", obj);
    }

    public Long getPurchaserequest() {
        JSONObject obj = optJSONObject ("purchase_request");
        if (obj==JSONObject.NULL || obj==null){
            return null;
        }
        return obj.optLong("id");
    }

    public void setPurchaserequest(Long id) {
        JSONObject obj = new JSONObject();
        obj.put("id",id);
        put("purchase_request", obj);
    }

    public Long getApprovalId () {
        return optLong("approval_id");
    }

    public void setApprovalId (Long approvalId) {
        put("approval_id",approvalId);
    }

    public Long getPoApprovalId () {
        return optLong("po_approval_id");
    }

    public void setPoApprovalId (Long poapprovalId) {
        put("po_approval_id",poapprovalId);
    }


    public String getModule () {
        return (String) this.getValue("module");
    }

    public void setModule (String module) {
        this.put("module", module);
    }

    public String getMailContent () {
        return (String) this.getValue("mail_content");
    }

    public void setMailContent (String mailcontent) {
        this.put("mail_content", mailcontent);
    }

    public String getPrediction () {
        return (String) this.getValue("prediction");
    }

    public void setPrediction (String prediction) {
        this.put("prediction", prediction);
    }

    public Long getActionDate () {
        return optLong("action_date");
    }

    public void setActionDate (Long actiondate) {
        this.put("action_date", actiondate);
    }

    public Boolean getIsValid () {
        // Uses getBooleanValue, so a missing isvalid key yields false rather than null.
        return getBooleanValue("isvalid");
    }

    public void setIsValid (Boolean isvalid) {
        this.put("isvalid", isvalid);
    }

    public Long getVerifiedBy () {
        return optLong("verified_by");
    }

    public void setVerifiedBy (Long verifiedby) {
        this.put("verified_by", verifiedby);
    }

    public Long getVerifiedOn () {
        return optLong("verified_on");
    }

    public void setVerifiedOn (Long verifiedon) {
        this.put("verified_on", verifiedon);
    }

    private Long getLongValue(String attributeName) {
        Object value = this.getValue(attributeName);
        if(value == null)  {
            return null;
        }
        // Parses the value's text, so any stored type whose toString is a decimal integer is
        // accepted.
        return new Long(value.toString());
    }

    private Object getValue(String attributeName) {
        // has() is checked first so that get() is only called on present keys; a present JSON null
        // is then treated like an absent key.
        if (has(attributeName) && !get(attributeName).equals(NULL)) {
            return this.opt(attributeName);
        }
        return null;
    }

    private Boolean getBooleanValue(String attributeName) {
        // An absent key means false; a present value is read with optBoolean.
        if (!has(attributeName)) {
            return false;
        }
        return optBoolean(attributeName);
    }
}
