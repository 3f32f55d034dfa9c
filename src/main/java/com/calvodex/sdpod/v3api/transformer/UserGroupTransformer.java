/*
 * Renders a user group reference that no longer resolves as an object holding its id and a
 * parenthesized, localized "removed" label.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

public class UserGroupTransformer extends DefaultEntityTransformer {
	public UserGroupTransformer(Entity entity) {
		super(entity);
	}
    
    /**
     * An id of 7 gives {"id":7,"name":"(label)"}, with the label taken from the i18n bundle.
     */
    protected Object transformReferEntityId(Long referEntityId) {
        JSONObject jObj = new JSONObject();
        jObj.put("id",referEntityId); 
        jObj.put("name", "("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField") +")");
        return jObj;
    }
}
