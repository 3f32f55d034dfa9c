/*
 * Runs as an action-plugin executor and reads its input from the HTML data JSON carried in
 * ExecutorData. When "mdmAction" is absent it returns an empty JSON object. When it is present,
 * the result holds the connection status, key status and action-compatibility parameters. Only if
 * the server is running does it also forward the request to the manager through handleMDMRequest
 * and attach that reply.
 */
package com.calvodex.servicedesk.integrations.mdmp;

import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MDMPIntegration extends DefaultActionInterface {

    private static final Logger LOGGER = Logger.getLogger(MDMPIntegration.class.getName());

    @Override
    public JSONObject execute(ExecutorData data) throws Exception {
         JSONObject resultJson = new JSONObject();
         LOGGER.log(Level.INFO, "Inside MDMPIntegration");
         JSONObject dataJson = data.getHtmlDataJson();
         String mdmAction = dataJson.optString("mdmAction", null);
         if(mdmAction!=null)
         {
             boolean isMDMServerRunning = MDMSDPUtil.getInstance().isMDMServerRunning();
             boolean isMDMKeyValid = MDMSDPUtil.getInstance().isMDMKeyValid();
             // Compatibility is computed from the whole data JSON, not just the action name, and
             // is reported even when the server is down or the key is invalid.
             JSONObject mdmCompatibleJSON = MDMSDPUtil.getInstance().getMDMActionCompatibleParams(dataJson);
             resultJson.put("mdmp_connection_status",isMDMServerRunning);
             resultJson.put("mdmp_key_status",isMDMKeyValid);
             resultJson.put("mdmp_compatible_json",mdmCompatibleJSON);
             // The key status does not gate the call. A running server with an invalid key still
             // gets the request.
             if(isMDMServerRunning)
             {
                 JSONObject mdmResponseJSON = handleMDMRequest(dataJson);
                 resultJson.put("mdmResponseJSON",mdmResponseJSON);
             }
         }
        return resultJson;

    }
    /**
     * Passes the identifier, parameters and API type from the data JSON to MDMSDPUtil.requestMDM
     * and returns its reply unchanged.
     */
    public JSONObject handleMDMRequest(JSONObject dataJSON)
    {
        // Defaults apply when fields are missing: the API type becomes -1, optString gives an
        // empty identifier, and the parameters become null.
        int mapAPIType = dataJSON.optInt("mdmAPIType", -1);
        String mdmIdentifier = dataJSON.optString("mdmIdentifier");
        JSONObject mdmAPIParams = dataJSON.optJSONObject("mdmAPIParams");
        JSONObject mdmResponseJSON = MDMSDPUtil.getInstance().requestMDM(mdmIdentifier, mdmAPIParams, mapAPIType);
        return mdmResponseJSON;
    }
    
}
