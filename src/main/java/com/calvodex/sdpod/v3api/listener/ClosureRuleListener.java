/*
 * Before any update, removes display_name from the request's current bean object, so that field is
 * dropped from the update input.
 */
package com.calvodex.sdpod.v3api.listener;

public class ClosureRuleListener implements EntityListener {


    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        if(EventType.UPDATE.equals(event.getType())){
            event.request.inputData.getCurrentBeanObject().remove("display_name");
        }

    }
}
