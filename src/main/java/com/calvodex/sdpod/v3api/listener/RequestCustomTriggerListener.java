/*
 * Before a request rule is saved, this listener reads the event names of the incoming bean and may
 * clear one execution flag; other event types only pass through to the parent hook.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

public class RequestCustomTriggerListener extends WFRuleListener
{
    private static Logger logger = Logger.getLogger(RequestCustomTriggerListener.class.getName());

    public RequestCustomTriggerListener(){}

    @Override
    public void beforeDBProcess(EntityEvent event) throws Exception {
        super.beforeDBProcess( event );
        EventType eventType = event.getType();
        if (eventType == EventType.ADD || eventType == EventType.UPDATE )
        {
            // On add or update, a rule triggered by approval approved, approval rejected or reply
            // received (any case) always has execute_on_first_match turned off before saving,
            // whatever the input says.
            WFRuleBean newBean = (WFRuleBean) event.new_beanobj;
            // Names are read from the incoming bean, so on update the check uses the new event
            // list and not the stored one.
            ArrayList<String> eventNames = WorkFlowRuleUtil.getInstance("request").get().getEventNamesAsList(newBean.getEvents());
            if(eventNames.stream()
                    .anyMatch(given -> "approval_approved".equalsIgnoreCase(given))
                    || eventNames.stream()
                    .anyMatch(given -> "reply_received".equalsIgnoreCase(given))
                    || eventNames.stream()
                    .anyMatch(given -> "approval_rejected".equalsIgnoreCase(given))
                    ){
                // For any other set of events, execute_on_first_match keeps whatever value the
                // input gave.
                newBean.setExecuteOnFirstMatch(false);
            }
        }
    }

}
