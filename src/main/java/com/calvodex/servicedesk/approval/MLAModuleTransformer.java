package com.calvodex.servicedesk.approval;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.ListInfo;

import java.util.Map;

/**
 * Shapes a module's approvals (approval levels, approvals, their history) as the API answers
 * them; a module's transformer changes what it needs after this. The base leaves them as read.
 */
public abstract class MLAModuleTransformer {

    public void transformJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo, String entityName) throws Exception {
        return;
    }
}
