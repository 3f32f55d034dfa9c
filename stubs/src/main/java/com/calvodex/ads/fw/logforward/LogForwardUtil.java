// Stand-in for the AD framework's log forwarding set-up (com.calvodex.ads.fw.logforward.LogForwardUtil): the
// application is registered with the log server (REQUEST_PARAMS posted to PROTOCOL://HOST:PORT CONTEXT/API_URL, with
// USERNAME and PASSWORD when given); an answer with an ERROR_CODE fails with its STATUS_MESSAGE, else the syslog
// forwarder's configuration is kept under <TAGNAME>Forward (LogForwardHandler).
package com.calvodex.ads.fw.logforward;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class LogForwardUtil {

    public static void addSyslogForwardConfigurations(JSONObject request) throws Exception {
        StringBuilder form = new StringBuilder();
        JSONObject params = request.optJSONObject("REQUEST_PARAMS") == null ? new JSONObject() : new JSONObject(request.getJSONObject("REQUEST_PARAMS").toString());
        if (request.has("USERNAME")) {
            params.put("USERNAME", request.getString("USERNAME"));
            params.put("PASSWORD", request.getString("PASSWORD"));
        }
        params.put("PRODUCT_NAME", request.optString("PRODUCT_NAME"));
        for (Iterator<String> keys = params.keys(); keys.hasNext();) {
            String key = keys.next();
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
        }
        URL url = new URL(request.getString("PROTOCOL").toLowerCase() + "://" + request.getString("HOST") + ":" + request.get("PORT") + request.optString("CONTEXT") + "/" + request.optString("API_URL"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        String answer;
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.net.ConnectException e) {
            throw new Exception("connect_refused", e);
        } catch (java.net.UnknownHostException e) {
            throw new Exception("unknown_host", e);
        } finally {
            connection.disconnect();
        }
        JSONObject result = answer.trim().startsWith("{") ? new JSONObject(answer) : new JSONObject();
        if (result.has("ERROR_CODE")) {
            throw new Exception(result.optString("STATUS_MESSAGE", "access_denied"));
        }
        HashMap config = new HashMap();
        for (String key : new String[] { "PROTOCOL", "HOST", "PORT", "FORWARDER_CLASS", "severity", "CATEGORIES" }) {
            config.put(key, request.opt(key));
        }
        config.put("SYSLOG_PORT", result.opt("SYSLOG_PORT"));
        LogForwardHandler.getInstance().addLogForwarderConfig(request.optString("TAGNAME") + "Forward", config);
    }
}
