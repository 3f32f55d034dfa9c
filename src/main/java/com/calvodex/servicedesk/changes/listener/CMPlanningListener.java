/*
 * A CMBaseListener whose three hooks (before and after the database event, and addDetailsInDO) do
 * nothing, so events reach it and leave unchanged; getInstance hands out one shared instance.
 */
package com.calvodex.servicedesk.changes.listener;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

public class CMPlanningListener extends CMBaseListener {

    /**
     * The field is public, so code outside the class can read or replace the instance that
     * getInstance returns.
     */
    public static CMPlanningListener cmPlanListener=null;

    private CMPlanningListener() {}

    public static CMBaseListener getInstance() {
        if(cmPlanListener==null) {
            cmPlanListener = new CMPlanningListener();
        }
        return cmPlanListener;
    }

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {

    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {

    }

    @Override
    public void addDetailsInDO(DataObject dobject, APIRequest request) throws Exception {

    }

}
