/*
 * Runs device-management requests as an action-plugin step: each call first checks the connection
 * to the endpoint-management product and forwards the request only when that check succeeds.
 * execute reads "mdmAction" from the HTML data, getDCConnectionStatus builds a JSON with
 * "dc_connection_status" and, on failure, an "sdp_status" code, and handleMDMRequest passes the
 * API type, identifier and parameters to MDMSDPUtil. The status JSON is always returned, and the
 * product's reply is nested under "mdmResponseJSON" when one is made.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.integrations.mdmp.MDMSDPUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MDMIntegration extends DefaultActionInterface {
    
    private static Logger logger = Logger.getLogger(MDMIntegration.class.getName());

    public JSONObject execute(ExecutorData data) throws Exception {
        JSONObject resultJson = new JSONObject();
        logger.log(Level.FINE, "Inside MDMIntegration");
        JSONObject dataJson = data.getHtmlDataJson();
        String mdmAction = dataJson.getString("mdmAction");
        
        if (mdmAction != null) {
            resultJson = getDCConnectionStatus();
            // The "checkDCConnection" action stops at the status check. Every other action is
            // forwarded only when the connection flag is true.
            if (!mdmAction.equalsIgnoreCase("checkDCConnection") && resultJson != null && resultJson.getBoolean("dc_connection_status")) {
                JSONObject mdmResponseJSON = handleMDMRequest(dataJson);
                resultJson.put("mdmResponseJSON", mdmResponseJSON);
            }
        }
        return resultJson;
    }
    
    /**
     * The result starts as disconnected, so an exception during the checks leaves
     * "dc_connection_status" false and no "sdp_status".
     */
    private JSONObject getDCConnectionStatus () {
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("dc_connection_status", false);

            // Each failure code has an "admin_" variant for users with the SDAdmin role, so the
            // caller can show an admin-specific message.
            boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
            boolean isServerRunning = false;
            int compatibleBuildNo = 0;
        
            isServerRunning = DCBundlingUtil.getInstance().testDCConnection();
            compatibleBuildNo = 100100;
            
            String isValidAPIKey = DCBundlingUtil.getInstance().requestValidateAPIKey();
            // Only the literal string "false" counts as an invalid API key. This check runs before
            // the server-running check, so an auth failure is reported even when the server is
            // down.
            if(isValidAPIKey != null && isValidAPIKey.equals("false")){
                if(isAdmin)
                    resultJson.put("sdp_status", "admin_auth_failed");
                else
                    resultJson.put("sdp_status", "auth_failed");
            }
            else if (!isServerRunning) {
                if(isAdmin)
                    resultJson.put("sdp_status", "admin_server_down");
                else
                    resultJson.put("sdp_status", "server_down");
            } 
            else if(compatibleBuildNo < 100099){
                if(isAdmin)
                    resultJson.put("sdp_status", "admin_incompatiable");
                else
                    resultJson.put("sdp_status", "incompatiable");
            }
            else {
                resultJson.put("dc_connection_status", true);
            }
       } 
       catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while getting UEM Product Connection Status{0}", e);
        }
        return resultJson;
    }
    
    private JSONObject handleMDMRequest(JSONObject dataJSON) throws Exception
    {

        // A missing "mdmAPIType" gives -1, and a missing identifier gives an empty string.
        int mapAPIType = dataJSON.optInt("mdmAPIType", -1);
        String mdmIdentifier = dataJSON.optString("mdmIdentifier");
        JSONObject mdmAPIParams=dataJSON.optJSONObject("mdmAPIParams");

        MDMSDPUtil instance = MDMSDPUtil.getInstance();

        // Under an MSP license the account is resolved from the same data JSON before the request
        // is sent.
        if(ServiceDeskUtil.getInstance().isMSPLicense())
        {
            instance.handleAccountForRequest(dataJSON);
        }
          
        JSONObject mdmResponseJSON = instance.requestMDM(mdmIdentifier, mdmAPIParams, mapAPIType);
        return mdmResponseJSON;
    }

}
