package com.calvodex.servicedesk.integrations;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * An application integrated as a plug-in (AppIntegrations_Handler_Custom.xml names its class):
 * it takes the requests that the application sends to the product. PluginHandler calls its
 * other steps by name.
 */
public interface AppIntegrationHandler {

	JSONObject handleRequest(HttpServletRequest request, String body, String type) throws Exception;
}
