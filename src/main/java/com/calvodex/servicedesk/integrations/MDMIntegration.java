/*
 * Checks the DC connection and, when it is up, forwards an MDM request. execute reads mdmAction
 * from the request's HTML data JSON and asks getDCConnectionStatus for a status object. For any
 * action other than checkDCConnection, and only while that status is true, the data goes to
 * handleMDMRequest, which hands it to MDMSDPUtil. The status object is returned, with the MDM
 * reply nested under mdmResponseJSON.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.integrations.mdmp.MDMSDPUtil;
import com.calvodex.servicedesk.utils.DCUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MDMIntegration extends DefaultActionInterface {
    private static Logger logger = Logger.getLogger(MDMIntegration.class.getName());
    private static String zohoMapAPIKey = null;
    private static String googleMapAPIKey = null;

    public JSONObject execute(ExecutorData data) throws Exception {

        JSONObject resultJson = new JSONObject();
        logger.log(Level.INFO,"Inside MDMIntegration");
        JSONObject dataJson = data.getHtmlDataJson();
        String mdmAction = dataJson.optString("mdmAction", null);
        // Without an mdmAction the empty object is returned, so it has no dc_connection_status
        // key.
        if(mdmAction != null){
            resultJson = this.getDCConnectionStatus();
            // A checkDCConnection action only reports the status. getBoolean is safe to call
            // because the status method sets the key before anything else.
            if(!mdmAction.equalsIgnoreCase("checkDCConnection") && resultJson != null && resultJson.getBoolean("dc_connection_status")){
                JSONObject mdmResponseJSON = this.handleMDMRequest(dataJson);
                resultJson.put("mdmResponseJSON",mdmResponseJSON);
            }
        }
        return resultJson;
    }

    /**
     * dc_connection_status starts false and becomes true only when the API key is not rejected and
     * the server answers. Otherwise sdp_status names the failure, with an admin_ prefix for
     * SDAdmin users. An exception is logged and leaves the status false.
     */
    private JSONObject getDCConnectionStatus() {
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("dc_connection_status",false);
            boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
            boolean isServerRunning = false;
            int compatibleBuildNo = 0;
            isServerRunning = DCUtil.getInstance().testDCConnection();
            compatibleBuildNo = 100100;
            String isValidAPIKey = DCUtil.getInstance().requestValidateAPIKey();
            // Only the literal reply false counts as a rejected key; null or any other reply goes
            // on to the server check.
            if(isValidAPIKey != null && isValidAPIKey.equals("false")) {
                if(isAdmin){
                    resultJson.put("sdp_status","admin_auth_failed");
                }else{
                    resultJson.put("sdp_status","auth_failed");
                }
            }
            else{
                if (!isServerRunning) {
                    if (isAdmin) {
                        resultJson.put("sdp_status", "admin_server_down");
                    } else {
                        resultJson.put("sdp_status", "server_down");
                    }
                } else if (compatibleBuildNo < 100099) {
                    if (isAdmin) {
                        resultJson.put("sdp_status", "admin_incompatiable");
                    } else {
                        resultJson.put("sdp_status", "incompatiable");
                    }
                } else {
                    resultJson.put("dc_connection_status",true);
                }
            }
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception while getting DesktopCentral Connection Status{0}",e);
        }
        return resultJson;
    }

    private JSONObject handleMDMRequest(JSONObject dataJSON) {

        // A missing mdmAPIType becomes -1 and a missing mdmIdentifier an empty string;
        // mdmAPIParams is null when absent.
        int mapAPIType = dataJSON.optInt("mdmAPIType",-1);
        String mdmIdentifier = dataJSON.optString("mdmIdentifier");
        JSONObject mdmAPIParams = dataJSON.optJSONObject("mdmAPIParams");
        JSONObject mdmResponseJSON  = MDMSDPUtil.getInstance().requestMDM(mdmIdentifier,mdmAPIParams,mapAPIType);
        return mdmResponseJSON;
    }


}
