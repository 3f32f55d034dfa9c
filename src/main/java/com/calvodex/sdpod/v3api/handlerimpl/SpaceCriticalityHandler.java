/*
 * Configures the space criticality admin entity. Allowed-value lookups return only id, name and
 * icon_name. Media requests need ViewSpace when reached through a parent entity and ConfigureSpace
 * otherwise, and the check then defers to AdminEntityHandler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

public class SpaceCriticalityHandler extends AdminEntityHandler
{
    public  SpaceCriticalityHandler(Entity entity)
    {
        super(entity);
    }

    protected String[] getFieldsForAllowedValues() {
        return new String[]{"id", "name" , "icon_name"};
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Only the media entity gets replaced roles. For every other entity, the caller's
        // definedRoles go to the base check unchanged.
        if(apiRequest.entity.getName().equals("media")) {
            if(info.parentInfo != null) {
                definedRoles = new JSONArray().put("ViewSpace");
            }else {
                definedRoles = new JSONArray().put("ConfigureSpace");
            }
        }
        boolean isAuthorized =  super.isAuthorized(info, definedRoles, eob, apiRequest);
        return isAuthorized;
    }

}
