/*
 * Handles an operation entity whose field_attributes field is always included, both as a child
 * field and in meta info. Only web client, convenience-operation or internal requests reach the
 * parent's role check; every other request is refused.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;

public class OperationHandler extends DefaultEntityHandler {

    public OperationHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected boolean includeChildFields(Field f, Field childField, InputData input) {
        // field_attributes is included regardless of the parent's rules; every other field still
        // follows them.
        if(f.getName().equals("field_attributes")) {
            return true;
        }

        return super.includeChildFields(f, childField, input);
    }

    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        if(field.getName().equals("field_attributes")) {
            return true;
        }

        return super.includeFieldInMetainfo(field, inputData, parentInfo);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Only web client, convenience operation or internal calls are allowed
        if(SDPAPIUtil.fromWebClient(apiRequest) || apiRequest.convenienceOperationName != null || apiRequest.isInternalCall()) {
            return super.isAuthorized(info, definedRoles, eob, apiRequest);
        }

        // Requests from any other source are denied without consulting the defined roles.
        return false;
    }
}
