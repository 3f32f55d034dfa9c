// Stand-in for the AD framework's REST client (com.calvodex.ads.fw.api.RestAPIUtil): a GET of the URL with the
// parameters as its query, answering the body.
package com.calvodex.ads.fw.api;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class RestAPIUtil {

    public static String getConnectionResult(String url, String params) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(params == null || params.isEmpty() ? url : url + "?" + params).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
