/*
 * Checks that an ADSelfService Plus server named in an integration's "url" variable is reachable,
 * refreshes menus after the integration is added or updated, and picks the variable ids to remove
 * in a bulk delete. testConnection splits the URL with IntegrationUtil.processURL and reads this
 * server's scheme and web port from conf/TrayIconInfo.xml. It then calls the remote ProductConfig
 * servlet with them, and isMEAppServerRunning gives the answer. Unlike ADMPHandler, this class
 * builds the servlet URL for any integration name.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.start.TrayIconInfoParser;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationName;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSSPHandler extends DefaultIntegrationHandler {
	
	private static final Logger LOGGER = Logger.getLogger(ADSSPHandler.class.getName());
	public boolean testConnection(APIRequest req ,EntityBeanObject ebo,Map<String,FieldDiff> diff) throws Exception {
		boolean isServerRunning = false;
		String appName = ebo.getString("name");
		JSONObject variables = getVariableMap(ebo.getJSONArray("variables"), appName);
		// No "url" variable means nothing to contact, so the test passes.
		if(!variables.has("url")) {
			return true;
		}
		Map<String,Object> result = IntegrationUtil.getInstance().processURL(variables.getString("url"));
		Long appServerPort = (Long) result.get("appServerPort");
		String appServerName = (String) result.get("appServerName");
		String appProtocol = (String) result.get("appProtocol");
		final String rootDir = ServiceDeskUtil.getInstance().getServerHomeDir();
		String trayIconFilePath = rootDir + File.separator + "conf" + File.separator + "TrayIconInfo.xml";
		TrayIconInfoParser trayIconInfoParser = new TrayIconInfoParser(trayIconFilePath);
		Properties sysProp = trayIconInfoParser.getSystemInfo();
		final String sdpProtocol = (String) sysProp.get("RequestScheme");
		final String sdpPort = (String) sysProp.get("WebPort");
		final String sdpHost = InetAddress.getLocalHost().getHostName();
		String invokeServlet = "";
		if(appServerName.equals("localhost")) {
			appServerName = SecurityUtil.getInstance().removeURLCharacters(InetAddress.getLocalHost().getHostName()); 
		}
		String testedFor = "CalvoDex%20ADSelfService%20Plus";
		invokeServlet = appProtocol+"://"+appServerName+":"+appServerPort+"/servlet/ProductConfig?appName="+ testedFor + "&host=" + sdpHost + "&port=" + sdpPort + "&protocol=" + sdpProtocol + "&product=CalvoDex%20ServiceDesk%20Plus";
		LOGGER.log(Level.FINE,"invoking servlet : {0} ",new Object[] {invokeServlet } );
		isServerRunning = IntegrationUtil.getInstance().isMEAppServerRunning(invokeServlet);
		return isServerRunning;
	}
	

	public void Callback(APIRequest req,EntityOperation operation,JSONObject output,EntityBeanObject inp) {
		try {
			if(req.operation.equals(EntityOperation.ADD) || req.operation.equals(EntityOperation.UPDATE)) {
				IntegrationUtil.getInstance().updateMenusForMEApp(req.entityId, true);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public HashMap<String, JSONArray> variablesForBulkDelete(JSONObject variable, String serviceName) {
		// Other service names fall back to the parent's handling.
		if(!serviceName.equals(IntegrationName.ADSelfService_PLUS.getIntegrationName())) {
			return super.variablesForBulkDelete(variable, serviceName);
		}
		HashMap<String, JSONArray> uniqueVariables = new HashMap<String, JSONArray>();
		Iterator<String> keys = variable.keys();
		// Only the "url" key counts, and its value must be an object with a numeric "id", else
		// getJSONObject or getLong throws. JSON keys are unique, so the result holds at most one
		// id. For example, {"url":{"id":7},"port":{"id":9}} gives {"ids":[7]}, and with no "url"
		// key the map is empty.
		while(keys.hasNext()) {
			String key = keys.next();
			if(!key.equals("url")) {
				continue;
			}
			if(!uniqueVariables.containsKey("ids")) {
				uniqueVariables.put("ids", new JSONArray());
			}
			uniqueVariables.get("ids").put(variable.getJSONObject(key).getLong("id"));
		}
		return uniqueVariables;
	}
}
