/*
 * Handles the switch of the bot from ask_zia to classic_bot. On a client update of zia_bot_detail
 * it removes the MCP agent, reloads the classic bot and notifies users, then clears the vendor
 * from the ask_zia platform AI use case.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.mcp.enums.MCPAgentsEnum;
import com.calvodex.servicedesk.mcp.util.MCPServiceUtil;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZiaBotListener implements EntityListener{
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		// Only client-originated updates to zia_bot_detail qualify; internal API calls are
		// ignored.
		if(event.getType().equals(EventType.UPDATE) && event.getEntity().getName().equals("zia_bot_detail") && event.request.requestPolicy.fromClient) {
			String oldBotType = event.old_ro_beanobj.has("bot_type") ? event.old_ro_beanobj.getString("bot_type") : "";
			// Requires the stored type to be ask_zia and the input to ask for classic_bot; an old
			// bean without bot_type compares as "".
			if(oldBotType.equals("ask_zia") && "classic_bot".equals(event.request.inputData.getBeanObjectInInput().opt("bot_type"))) {
				Long vendorId = null;
				Long usecaseId = null;
				MCPServiceUtil.removeAgent(MCPAgentsEnum.ZIABOT.getAgentName()); //Remove the Zia bot agent from MCP
				ZiaBotUtil.loadZiaBotAndNotifyUser(MDHThreadLocal.getHelpdesk(), false, "classic_bot");
				JSONObject usecaseJson = PlatformAIUtil.getAIUseCaseDetails("ask_zia");
				if(usecaseJson != null && usecaseJson.has("platform_ai_vendor_id")) {
					vendorId = usecaseJson.getLong("platform_ai_vendor_id");
					usecaseId = usecaseJson.getLong("platform_ai_usecase_id");
					JSONObject input = new JSONObject();
					// Detaches the use case by updating its vendor with the use case's vendor_id
					// set to JSON null; this is skipped when the use case has no vendor.
					input.put("platform_ai_usecases", new JSONArray().put(new JSONObject().put("id", usecaseId).put("vendor_id",JSONObject.NULL)));
					APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("platform_ai_vendor", vendorId, null, input, ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null, false, false);
					// A failed vendor update raises an exception, but the agent removal and bot
					// reload before it have already run.
					if(apiRequest.er.getFinalStatus() == MessageType.FAILED) {
						throw new Exception("Exception while converting the zia bot");
					}
				}
			}
		}
	}

}
