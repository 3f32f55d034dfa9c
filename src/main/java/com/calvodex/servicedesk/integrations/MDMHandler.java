/*
 * Checks whether a configured MDM server is reachable and accepts its access token, and refreshes
 * integration menus after the integration is added or updated. testConnection can return early in
 * three cases: a request flag asks to skip the check, there is no url variable, or the diff
 * touches is_enabled. Otherwise it builds a base URL from the parsed protocol, host and port,
 * opens a connection with five-second timeouts, and asks a bridge object to validate the token
 * against that URL. Most exceptions are logged and turned into a false result, but SSL-related
 * ones become an API error on the variables field.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MDMHandler extends DefaultIntegrationHandler
{
    private static final Logger LOGGER = Logger.getLogger(MDMHandler.class.getName());

    public boolean testConnection(final APIRequest req, final EntityBeanObject ebo, Map<String, FieldDiff> diff) throws Exception {
        // The flag comes from the request's transient values; a missing value counts as not set,
        // and the null check keeps the unboxing from failing.
        Boolean skipTestConnectionForMdm = (Boolean) req.getTransientValue("SKIP_TEST_CONNECTION_FOR_MDM");
        if(skipTestConnectionForMdm != null && skipTestConnectionForMdm) {
            return Boolean.TRUE;
        }
        boolean isServerRunning = false;
        try
        {

            String appName = ebo.getString("name");
            JSONObject variables = getVariableMap(ebo.getJSONArray("variables"), appName);
            // With no url there is nothing to probe, and any change that includes is_enabled
            // passes without a network check.
            if (!variables.has("url") || diff.containsKey("is_enabled")) {
                return true;
            }
            URL mdmpUrl;
            String apiKey = null;
            Long appServerPort;
            String appServerName;
            String appProtocol;
            // processURL splits the url into protocol, host and port entries under the keys read
            // below; the port comes back as a Long.
            Map<String, Object> result = IntegrationUtil.getInstance().processURL(variables.getString("url"));
            appServerPort = (Long) result.get("appServerPort");
            appServerName = (String) result.get("appServerName");
            appProtocol = (String) result.get("appProtocol");

            // A token in the request's own variables wins; otherwise the stored variables for this
            // app name are used, where the token sits under a nested value key. If neither has
            // one, apiKey stays null.
            if (variables.has("accesstoken")) {
                apiKey = variables.getString("accesstoken");
            } else {
                JSONObject productVar = IntegrationUtil.getInstance().getIntegrationVariables(appName);
                if (!productVar.isEmpty() && productVar.has("accesstoken")) {
                    apiKey = productVar.getJSONObject("accesstoken").getString("value");
                }
            }


            String appUrl = appProtocol + "://" + appServerName + ":" + appServerPort;
            mdmpUrl = new URL(appUrl);
            boolean isMDMPServerRunning = true;

            // The connection is only a reachability probe; an unreachable host, a timeout or a
            // handshake failure throws here and moves control to the catch block.
            URLConnection mdmpConnection = mdmpUrl.openConnection();
            mdmpConnection.setConnectTimeout(5000);
            mdmpConnection.setReadTimeout(5000);
            mdmpConnection.connect();
            if (mdmpConnection instanceof HttpURLConnection) {
                ((HttpURLConnection) mdmpConnection).disconnect();
            }

            if(isMDMPServerRunning)
            {
                AeSdpBridgeInterface sdpBridge = null;
                if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
                    // The bridge is created by reflection from its class name, and only on a
                    // service desk build.
                    sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                }
                boolean isMDMPKeyValid = sdpBridge.isMDMPKeyValid(appUrl, apiKey);
                if(!isMDMPKeyValid)
                {
                    isServerRunning = false;
                }
                else {
                    isServerRunning = true;
                }
            }
            else
            {
                isServerRunning = false;
            }
        }
        catch (Exception e)
        {
            // Failures that are not SSL-related fall through and return false.
            LOGGER.log(Level.INFO, "Exception while MDM test connection..");
            e.printStackTrace();
            // Certificate / SSL failures are reported as a specific error on the variables field
            if (((e.getMessage() != null && e.getMessage().indexOf("PKIX") >= 0) || e.getClass().getCanonicalName().endsWith("SSLHandshakeException") || (e.getMessage() != null && e.getMessage().indexOf("Unrecognized SSL message") >= 0)))
            {
                LOGGER.log(Level.INFO, "SSL Exception while MDM test connection..");
                // Throwing instead of returning lets the caller report a specific error code
                // against the variables field, not a plain false.
                throw new SDPAPIException("mdm.https_error_msg", 4001, "variables");
            }
        }
        return isServerRunning;
    }

    /**
     * Only the request's own operation is checked, not the operation parameter; for ADD or UPDATE
     * the menus for the app identified by req.entityId are refreshed. Any failure is printed and
     * never reaches the caller.
     */
    public void Callback(APIRequest req, EntityOperation operation, JSONObject output, EntityBeanObject inp) {
        try {
            if (req.operation.equals(EntityOperation.ADD) || req.operation.equals(EntityOperation.UPDATE)) {
                IntegrationUtil.getInstance().updateMenusForMEApp(req.entityId, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
