/*
 * Admin entity handler that turns off history capture when its entities are deleted.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class ProxyEntityHandler extends AdminEntityHandler{
    
    public ProxyEntityHandler(Entity entity) {
        super(entity);
    }
    
    @Override
    protected boolean isHistoryToBeCapturedForDelete() {
        return false;
    }
}
