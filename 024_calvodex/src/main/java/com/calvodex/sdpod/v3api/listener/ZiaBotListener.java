/*
 * Reacts when a client request updates a zia_bot_detail record and switches bot_type from
 * "ask_zia" to "classic_bot". It removes the ZIABOT MCP agent, reloads the helpdesk's bot as a
 * classic bot, and then clears the vendor linked to the "ask_zia" AI use case.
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

public class ZiaBotListener implements EntityListener {

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        if (event.getType().equals(EventType.UPDATE) && event.getEntity().getName().equals("zia_bot_detail") && event.request.requestPolicy.fromClient) {
            // A missing old bot_type becomes "", so the switch check fails and nothing happens.
            String oldBotType = event.old_ro_beanobj.has("bot_type") ? event.old_ro_beanobj.getString("bot_type") : "";
            if (oldBotType.equals("ask_zia") && "classic_bot".equals(event.request.inputData.getBeanObjectInInput().opt("bot_type"))) {
                MCPServiceUtil.removeAgent(MCPAgentsEnum.ZIABOT.getAgentName());
                ZiaBotUtil.loadZiaBotAndNotifyUser(MDHThreadLocal.getHelpdesk(), false, "classic_bot");
                JSONObject usecaseJson = PlatformAIUtil.getAIUseCaseDetails("ask_zia");
                // If the use case has no vendor, the vendor update is skipped.
                if (usecaseJson != null && usecaseJson.has("platform_ai_vendor_id")) {
                    Long vendorId = usecaseJson.getLong("platform_ai_vendor_id");
                    JSONObject input = new JSONObject();
                    // JSONObject.NULL sends an explicit null vendor_id, which unlinks the use case
                    // from its vendor.
                    input.put("platform_ai_usecases", new JSONArray().put(new JSONObject().put("id", usecaseJson.getLong("platform_ai_usecase_id")).put("vendor_id", JSONObject.NULL)));
                    APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("platform_ai_vendor", vendorId, null, input, ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null, false, false);
                    // A failed vendor update throws, but the agent removal and bot reload done
                    // above are not undone.
                    if (apiRequest.er.getFinalStatus() == MessageType.FAILED) {
                        throw new Exception("Exception while converting the zia bot");
                    }
                }
            }
        }
    }

}
