/*
 * Refreshes the menus for an integration app after it changes. Callback reads the operation from
 * the request: an update refreshes the menus with true and a delete with false. Other operations
 * do nothing, and errors are printed rather than thrown.
 */
package com.calvodex.servicedesk.integrations;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;

import org.json.JSONObject;

public class KMPHandler extends DefaultIntegrationHandler{

    public void Callback(APIRequest req,
                         EntityOperation operation, JSONObject output,
                         EntityBeanObject inp){
        try{
            // The check uses req.operation and req.entityId, not the operation parameter passed
            // in.
            if(req.operation.equals(EntityOperation.UPDATE)){
                IntegrationUtil.getInstance().updateMenusForMEApp(req.entityId, true);
            } else if(req.operation.equals(EntityOperation.DELETE)){
                IntegrationUtil.getInstance().updateMenusForMEApp(req.entityId, false);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
