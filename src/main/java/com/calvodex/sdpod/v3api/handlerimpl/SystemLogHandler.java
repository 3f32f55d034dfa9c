/*
 * Checks a SystemLog permission tied to the requested entity id before running the inherited
 * authorization.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

/**
 *
 * Requires the SystemLog permission in addition to the default authorization check.
 */
public class SystemLogHandler extends DefaultEntityHandler {
    
    public SystemLogHandler(Entity entity){
        super(entity);
    }
    
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        boolean isAuthorized = true;
        // The entity id is passed as a string, so a null id becomes "null".
        if (!ServiceDeskUtil.getInstance().hasPermission("SystemLog", String.valueOf(apiRequest.entityId))) {
            isAuthorized = false;
        }
        // Short-circuits, so the parent check runs only after the permission check passes.
        return isAuthorized && super.isAuthorized(info, definedRoles, eob, apiRequest);
    }
    
}
