/*
 * Tests and maintains a PAM integration. testConnection reads the app name and variables from the
 * bean and resolves the URL into protocol, host and port. It takes the access token from the
 * input, or else from stored variables, and asks a reflectively loaded bridge whether the server
 * answers. Callback refreshes the app's menus after an add or update.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PAMHandler extends DefaultIntegrationHandler{

	private static final Logger LOGGER = Logger.getLogger(PAMHandler.class.getName());

	public boolean testConnection(APIRequest req,EntityBeanObject ebo, Map<String, FieldDiff> diff) throws Exception
	{
		boolean isServerRunning=false;
		String appName=ebo.getString("name");
		// getVariableMap comes from DefaultIntegrationHandler.
		JSONObject variables = getVariableMap(ebo.getJSONArray("variables"),appName);
		// Without a url there is nothing to test, so the connection counts as valid.
		if(!variables.has("url"))
		{	
			return true;
		}
		String apiKey=null;
        Map<String, Object>  result = IntegrationUtil.getInstance().processURL(variables.getString("url"));
        Long appServerPort=(Long) result.get("appServerPort");
        String appServerName=(String) result.get("appServerName");
        String appProtocol=(String) result.get("appProtocol");
		
		// A token in the input takes priority; otherwise the stored "accesstoken" value is used,
		// and apiKey stays null if neither exists.
		if(variables.has("accesstoken"))
		{
			apiKey=variables.getString("accesstoken");
		}
		else
		{
			JSONObject productVar = IntegrationUtil.getInstance().getIntegrationVariables(appName);;
			if(!productVar.isEmpty()&&productVar.has("accesstoken"))
			{
				apiKey=productVar.getJSONObject("accesstoken").getString("value");	
			}
		}
		// Only external calls that carry variables are tested; others return true. Outside a
		// ServiceDesk build no bridge is loaded, so such a call returns false.
		if(!req.isInternalCall() && ebo.has("variables"))
		{	
			AeSdpBridgeInterface sdpBridge = null;
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) 
			{
				sdpBridge=(AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			}
			if(sdpBridge!=null)
			{
				// Only the exact bridge reply "success" counts as a running server.
				isServerRunning=sdpBridge.testPamConnection(appName,appProtocol,appServerName,appServerPort,apiKey).equals("success")?true:false;
			}
		return isServerRunning;
		}
		return true;
	}
	
	public void Callback(APIRequest req, EntityOperation operation, JSONObject output, EntityBeanObject inp) {
		try {
			// Menus are refreshed on ADD and UPDATE only. Errors are printed, not rethrown.
			if(req.operation.equals(EntityOperation.ADD) || req.operation.equals(EntityOperation.UPDATE)) {
                IntegrationUtil.getInstance().updateMenusForMEApp(req.entityId, true);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
    }
}
