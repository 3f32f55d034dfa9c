/*
 * Sends outbound HTTP requests with Commons HttpClient, optionally through the stored proxy.
 * fetchProxyDetails turns the ProxySettingsUtil settings into a map keyed proxyHost, proxyPort,
 * proxyUsername and proxyPassword, or null when no proxy is configured. getHttpClient reads those
 * same keys to set the proxy and Basic proxy credentials, and always applies five-second timeouts.
 * checkConnectivity sends a GET and reports whether it got status 200. connectToTargetURLAndPost
 * runs caller-built PostMethods on one client and collects each response body under the caller's
 * key.
 */
package com.calvodex.servicedesk.setup.util;

import com.calvodex.servicedesk.setup.form.ProxySettingsForm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class HttpClientUtil {

    private static HttpClientUtil httpClientUtil = null;
    private static Logger logger = Logger.getLogger(HttpClientUtil.class.getName());

    /**
     * Logs at FINE once, when getInstance first creates the instance. The other members are static
     * and need no instance.
     */
    private HttpClientUtil() {
        logger.log(Level.FINE, "HttpClientUtil class has been instantiated");

    }

    public static HttpClientUtil getInstance() {
        if (httpClientUtil == null) {
            httpClientUtil = new HttpClientUtil();
        }
        return httpClientUtil;
    }
    
    /**
     * Returns true only for status 200. Redirects, other statuses or any exception during
     * execution give false. getHttpClient runs before the try, so a bad proxy port escapes as an
     * exception instead of returning false.
     */
    public static Boolean checkConnectivity(String url, HashMap<String, String> httpProxy) {
        Boolean connectivityStatus = false;
        HttpClient client = getHttpClient(httpProxy);
        GetMethod method = new GetMethod(url);
        if(httpProxy != null) {
            // Allows the method to answer a proxy authentication challenge with the credentials
            // placed in the client state.
            method.setDoAuthentication(true);
        }
        try {
            int statusCode = client.executeMethod(method);
            if(statusCode == HttpStatus.SC_OK) {
                connectivityStatus = true;
            }
        } catch (IOException io) {
            logger.log(Level.SEVERE, "Exception in executing the GET request to the target URL within the method checkConnectivity(String, HashMap<String, String>): {0}", io.getMessage());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in the process of checking connectivity to the target URL within the method checkConnectivity(String, HashMap<String, String>): {0}",e.getMessage());
        } finally {
            method.releaseConnection();
        }
        return connectivityStatus;
    }

    /**
     * With a proxy map, Basic is the only authentication scheme offered. The port string goes
     * through Integer.parseInt, so a null or non-numeric port throws NumberFormatException.
     * Credentials set with a null realm and host apply to any proxy authentication scope.
     */
    public static HttpClient getHttpClient(HashMap<String, String> httpProxy) {
        HttpClient client = new HttpClient();
        if(httpProxy != null) {
            List authPrefs = new ArrayList(1);
            authPrefs.add(AuthPolicy.BASIC);
            client.getParams().setParameter(AuthPolicy.AUTH_SCHEME_PRIORITY, authPrefs);
            client.getHostConfiguration().setProxy(httpProxy.get("proxyHost"), Integer.parseInt(httpProxy.get("proxyPort")));
            HttpState state = new HttpState();
            state.setProxyCredentials(null, null, new UsernamePasswordCredentials(httpProxy.get("proxyUsername"), httpProxy.get("proxyPassword")));
            client.setState(state);
        }
        // 5000 ms for establishing the connection and 5000 ms for waiting on data.
        client.setConnectionTimeout(5000);
        client.setTimeout(5000);
        return client;
    }

    /**
     * All entries share one client and run in the HashMap's unspecified iteration order. The
     * status code is not checked, so error bodies are stored too. An entry whose execution throws
     * IOException is missing from the result. Each line is followed by '\r', so a body "a\nb" is
     * stored as "a\rb\r".
     */
    public static HashMap<String, String> connectToTargetURLAndPost(HashMap<String, PostMethod> urlParametersMap, HashMap<String, String> httpProxy) {
        HashMap<String, String> responseFromTargetURLMap = new HashMap<String, String>();
        Iterator urlParametersMapIterator = urlParametersMap.entrySet().iterator();
        HttpClient client = HttpClientUtil.getHttpClient(httpProxy);
        while (urlParametersMapIterator.hasNext()) {
            Map.Entry urlParametersPair = (Map.Entry) urlParametersMapIterator.next();
            PostMethod method = (PostMethod)urlParametersPair.getValue();
            if(httpProxy != null) {
                method.setDoAuthentication(true);
            }
            InputStream is = null;
            BufferedReader rd = null;
            try {
                client.executeMethod(method);
                is = method.getResponseBodyAsStream();
                // InputStreamReader without a charset decodes with the platform default.
                rd = new BufferedReader(new InputStreamReader(is));
                StringBuilder responseFromTargetURL = new StringBuilder();
                String line;
                while ((line = rd.readLine()) != null) {
                    responseFromTargetURL.append(line);
                    responseFromTargetURL.append('\r');
                }
                responseFromTargetURLMap.put((String)urlParametersPair.getKey(), responseFromTargetURL.toString());
            } catch (IOException io) {
                logger.log(Level.SEVERE, "Exception in the process of writing the urlParameters and flushing or reading the response within the method connectToTargetURLAndPost(HashMap<String, PostedMethod>, HashMap<String, String>): {0}", io.getMessage());
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (rd != null) {
                        rd.close();
                    }
                } catch (IOException io) {
                    logger.log(Level.SEVERE, "Exception in the process of closing DataOutputStream or InputStream or BufferedReader objects within the method connectToTargetURLAndPost(HashMap<String, PostedMethod>, HashMap<String, String>): {0}", io.getMessage());
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception in the process of cleaning up objects within the method connectToTargetURLAndPost(HashMap<String, PostedMethod>, HashMap<String, String>): {0}",e.getMessage());
                } finally {
                    // Releases the connection only after the streams are closed, in the innermost
                    // finally, so this runs even if closing fails.
                    method.releaseConnection();
                }
            }
        }
        return responseFromTargetURLMap;
    }
    
    /**
     * Returns null when no proxy is configured or when reading the settings throws, and callers
     * then connect directly. The map keys match the ones getHttpClient reads.
     */
    public static HashMap<String, String> fetchProxyDetails() {
        HashMap<String, String> httpProxy =  null;
        try {
            Boolean proxyConfiguredStatus = ProxySettingsUtil.getInstance().isProxyConfigured();
            if(proxyConfiguredStatus) {
                httpProxy =  new HashMap<String, String>();
                ProxySettingsForm proxyForm = ProxySettingsUtil.getInstance().getProxyDetails();
                httpProxy.put("proxyHost", proxyForm.getProxyHost());
                httpProxy.put("proxyPort", proxyForm.getProxyPort());
                httpProxy.put("proxyUsername", proxyForm.getProxyUserName());
                httpProxy.put("proxyPassword", proxyForm.getProxyPassword());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in fetching the proxy settings within the method fetchProxyDetails(): {0}", e.getMessage());
        }
        return httpProxy;
    }
}
