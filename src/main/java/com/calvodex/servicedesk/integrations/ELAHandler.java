/*
 * Validates an integration's settings by turning its URL, credentials and chosen log categories
 * into a syslog log-forwarder configuration, which LogForwardUtil then saves. testConnection
 * splits the URL into protocol, host and port and builds the request object. It calls
 * checkSIEMVersion before saving, and that method probes the remote build only on a first-time
 * setup, when no "ELAForward" config exists. Any failure is turned into a message key by
 * getSIEMErrorMessage and rethrown as SDPAPIException with code 4001 on "variables".
 * handleVariablesBulkDelete removes the saved forwarder config when the matching integration's
 * variables are deleted.
 */
package com.calvodex.servicedesk.integrations;

import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.calvodex.ads.fw.logforward.LogForwardUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationName;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ELAHandler extends DefaultIntegrationHandler {
    private static final Logger LOGGER = Logger.getLogger(ELAHandler.class.getName());

    @Override
    public boolean testConnection(APIRequest req, EntityBeanObject ebo, Map<String, FieldDiff> diff) throws Exception {
        String appName = ebo.getString("name");
        JSONObject variables = getVariableMap(ebo.getJSONArray("variables"), appName);
        // reqConfigs and variables are the same object, so the emptiness check and the later reads
        // all see the same data.
        JSONObject reqConfigs = variables;
        JSONObject requestObj = new JSONObject();
        String result = "success";
        boolean isSuccess = result.equals("success");

        // With no variables at all, the method reports success without contacting the server or
        // saving anything.
        if(reqConfigs.isEmpty())
            return isSuccess;

        // URL.getPort() gives -1 when the URL has no explicit port, so the protocol's default port
        // goes into PORT instead.
        URL url = new URL(reqConfigs.getString("url"));
        Long port = new Long(url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
        String host = url.getHost();
        String protocol = url.getProtocol();

        // The cleaned host and protocol, not the raw URL parts, are what the saved config and the
        // version probe use.
        host = SecurityUtil.getInstance().removeURLCharacters(host);
        protocol = SecurityUtil.getInstance().removeURLCharacters(protocol);

        // If a password is present, a username must be too: getString throws here, outside the try
        // block, so that error is not mapped to a message key.
        if(variables.has("password")){
            String userName = variables.getString("username");
            String password = "";
            password = variables.getString("password");
            requestObj.put("USERNAME", userName);
            requestObj.put("PASSWORD", password);
        }
            requestObj.put("PROTOCOL", protocol);
            requestObj.put("HOST", host);
            requestObj.put("PORT", port);
            requestObj.put("API_URL", "ELAExternalApplicationAPI");
            requestObj.put("CONTEXT", "/RestAPI");
            requestObj.put("TAGNAME", "ELA");
            requestObj.put("PRODUCT_NAME", "SDP");

            // selected_logs holds JSON array text rather than an array, so it is parsed here, and
            // a missing key throws.
            JSONArray selected_vars = new JSONArray(variables.getString("selected_logs"));

            JSONObject selectedLogs = new JSONObject();
            // Both categories start false, so CATEGORIES always carries both flags; for
            // ["accessLogs"] the result is DEBUG_LOGS false and ACCESS_LOGS true, and unknown or
            // repeated entries change nothing.
            selectedLogs.put("DEBUG_LOGS", false).put("ACCESS_LOGS", false);
            int selected_vars_len = selected_vars.length();
            for (int i = 0; i < selected_vars_len; i++) {
                String log = selected_vars.getString(i);
                if ("debugLogs".equals(log)) {
                    selectedLogs.put("DEBUG_LOGS", true);
                }
                if ("accessLogs".equals(log)) {
                    selectedLogs.put("ACCESS_LOGS", true);
                }
            }
            requestObj.put("CATEGORIES", selectedLogs);
            requestObj.put("FORWARDER_CLASS", "com.calvodex.ads.fw.onpremise.logging.logforwarder.impl.SyslogForwarder");
            // An existing "ELAForward" config marks this as an update, and that flag also makes
            // checkSIEMVersion skip its remote probe.
            boolean is_update = LogForwardHandler.getInstance().getLogForwarderConfig("ELAForward") != null;

            requestObj.put("severity", "7");
            requestObj.put("SAVE_AS_FILE", true);
            requestObj.put("SAVE_AS_PROP", true);
            requestObj.put("IS_UPDATE", is_update);

            JSONObject paramsObj = new JSONObject();
            paramsObj.put("APP_NAME", "SDP");
            paramsObj.put("mTCall", "addMeApplicationByAuthCheck");
            paramsObj.put("DEVICE_NAME",InetAddress.getLocalHost().getHostName());
            paramsObj.put("GET_SYSLOG_PORT", true);
            paramsObj.put("RESPONSE_TYPE", "json");
            paramsObj.put("ASYNC_DEVICE_ADDITION", true);
            requestObj.put("REQUEST_PARAMS", paramsObj);
            try {
                // The version check runs before the save, so a remote build below 12522 aborts
                // before any configuration is written.
                checkSIEMVersion(requestObj, 12522L);
                LogForwardUtil.addSyslogForwardConfigurations(requestObj);
                return isSuccess;
            } catch (Exception e) {
                // String.valueOf turns a null message into "null", which matches no key and gives
                // the default access-denied key; lowercasing lets the lowercase keys match.
                result = getSIEMErrorMessage(String.valueOf(e.getMessage()).toLowerCase());
                LOGGER.log(Level.INFO, "Error while saving eventlog analyzer details");
                e.printStackTrace();
                isSuccess = false;
                throw new SDPAPIException(result, new Object[]{appName}, 4001, "variables");
            }
        }

        /**
         * Rejects first-time setups against an older remote build. It queries GetProductVersion
         * only when the JumpToHandler reachability test returns true; otherwise it returns without
         * checking.
         */
        private static void checkSIEMVersion (JSONObject requestObj, Long minBuild) throws Exception {
            if (!requestObj.optBoolean("IS_UPDATE")) {
                String url = String.format("%s://%s:%s/servlet/GetProductVersion", requestObj.optString("PROTOCOL"), requestObj.optString("HOST"), requestObj.optString("PORT"));
                String params = "";
                // Credentials are sent only when both are non-empty, each URL-encoded as UTF-8.
                if (!requestObj.optString("USERNAME").isEmpty() && !requestObj.optString("PASSWORD").isEmpty()) {
                    params = "USERNAME=" + URLEncoder.encode(requestObj.getString("USERNAME"), StandardCharsets.UTF_8.name()) + "&PASSWORD=" + URLEncoder.encode(requestObj.getString("PASSWORD"), StandardCharsets.UTF_8.name());
                }
                JSONObject testConnectionJSON = new JSONObject();
                testConnectionJSON.put("PROTOCOL", requestObj.optString("PROTOCOL").toLowerCase());
                testConnectionJSON.put("HOST", requestObj.optString("HOST"));
                testConnectionJSON.put("PORT", requestObj.optString("PORT"));

                if (JumpToHandler.testConnection(testConnectionJSON, false)) {
                    String response = RestAPIUtil.getConnectionResult(url, params);
                    JSONObject versionDetails = new JSONObject(response);
                    // An error reply is rethrown with its STATUS_MESSAGE text, which
                    // getSIEMErrorMessage later matches against its keys.
                    if (versionDetails.has("ERROR_CODE") && versionDetails.has("STATUS_MESSAGE")) {
                        throw new Exception(versionDetails.optString("STATUS_MESSAGE"));
                    }
                    // Only a matching product name is checked; a missing BUILD_NUMBER reads as 0
                    // and is rejected, and build 12000 < 12522 throws "ela.min.buildno".
                    if (versionDetails.optString("PRODUCT_NAME", "").equalsIgnoreCase("CalvoDex EventLog Analyzer") && versionDetails.optLong("BUILD_NUMBER") < minBuild) {
                        LOGGER.log(Level.INFO, "SDP-SIEM integration is denied due to the SIEM's earlier version.", new Object[]{versionDetails.optLong("BUILD_NUMBER")});
                        throw new Exception("ela.min.buildno");
                    }
                }
            }
        }

        /**
         * Each check runs in turn and a later match overwrites an earlier one, so text containing
         * both "context" and "unknown_host" yields "ela.unknown_host"; with no match the result is
         * "ela.access_denied".
         */
        private String getSIEMErrorMessage (String errorMessage){
            String message = "ela.access_denied";

            if (errorMessage.contains("server_up_running")) {
                message = "ela.server_up_running";
            }
            if (errorMessage.contains("connect_refused")) {
                message = "ela.connect_refused";
            }
            if (errorMessage.contains("context")) {
                message = "ela.context";
            }
            if (errorMessage.contains("url_error")) {
                message = "ela.url_error";
            }
            if (errorMessage.contains("unknown_host")) {
                message = "ela.unknown_host";
            }
            if (errorMessage.contains("unsupported_protocol")) {
                message = "ela.unsupported_protocol";
            }
            if (errorMessage.contains("socket_exception")) {
                message = "ela.socket_exception";
            }
            if (errorMessage.contains("invalid_params")) {
                message = "ela.invalid_params";
            }
            if (errorMessage.contains("ela.min.buildno")) {
                message = "ela.min.buildno";
            }

            return message;
        }
        /**
         * Acts only for the EventLog Analyzer integration name; any other service name does
         * nothing.
         */
        @Override
    public void handleVariablesBulkDelete(String serviceName, boolean isSuccessfull) {
        if (serviceName.equals(IntegrationName.EVENTLOG_ANALYZER.getIntegrationName())) {
           HashMap configMap = LogForwardHandler.getInstance().getLogForwarderConfig("ELAForward");
           // If no forwarder config was ever saved, there is nothing to remove.
           if (configMap == null) {
               return;
           }
           // CONFIG_ID is stored in the map as a String, so it is parsed to a Long before removal.
           Long configId = Long.parseLong((String) configMap.get("CONFIG_ID"));
           LogForwardHandler.getInstance().removeSyslogConfig(configId);
        }
    }
}
