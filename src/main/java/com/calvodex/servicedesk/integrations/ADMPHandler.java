/*
 * Checks that an ADManager Plus server named in an integration's "url" variable is reachable, and
 * refreshes related data after the integration is saved. testConnection splits the URL with
 * IntegrationUtil.processURL and reads this server's scheme and web port from
 * conf/TrayIconInfo.xml under the server home. It then calls the remote ProductConfig servlet with
 * those details as query parameters, and isMEAppServerRunning decides the result. Callback runs
 * after an add or update and updates the ADMP build number before the menus for the saved entity.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.start.TrayIconInfoParser;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADMPHandler extends DefaultIntegrationHandler {
	
	private static final Logger LOGGER = Logger.getLogger(ADMPHandler.class.getName());
	public boolean testConnection(APIRequest req ,EntityBeanObject ebo,Map<String,FieldDiff> diff) throws Exception {
		boolean isServerRunning = false;
		String appName = ebo.getString("name");
		JSONObject variables = getVariableMap(ebo.getJSONArray("variables"), appName);
		// With no "url" variable there is nothing to contact, so the test passes.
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
		// A "localhost" host is swapped for this machine's host name, passed through
		// removeURLCharacters before it enters the URL.
		if(appServerName.equals("localhost")) {
			appServerName = SecurityUtil.getInstance().removeURLCharacters(InetAddress.getLocalHost().getHostName()); 
		}
		// Only a name equal to "ADManager Plus", ignoring case, builds the servlet URL; for any
		// other name invokeServlet stays empty when it is handed to isMEAppServerRunning.
		if(appName.equalsIgnoreCase("ADManager Plus")) {
			String testedFor = "CalvoDex%20ADManager%20Plus";
			invokeServlet = appProtocol+"://"+appServerName+":"+appServerPort+"/servlet/ProductConfig?appName="+ testedFor + "&host=" + sdpHost + "&port=" + sdpPort + "&protocol=" + sdpProtocol + "&product=CalvoDex%20ServiceDesk%20Plus";
			LOGGER.log(Level.FINE,"invoking servlet : {0} ",new Object[] {invokeServlet } );
		}
		isServerRunning = IntegrationUtil.getInstance().isMEAppServerRunning(invokeServlet);
		return isServerRunning;
	}
	

	public void Callback(APIRequest req,EntityOperation operation,JSONObject output,EntityBeanObject inp) {
		try {
			if(req.operation.equals(EntityOperation.ADD) || req.operation.equals(EntityOperation.UPDATE)) {
				IntegrationUtil.getInstance().updateADMPBuildNumber();
				IntegrationUtil.getInstance().updateMenusForMEApp(req.entityId, true);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
}
