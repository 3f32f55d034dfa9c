/*
 * Reacts to stored changes on the platform AI vendor, configuration, use case and model entities,
 * and keeps dependent state in step: bot buttons, enabled vendors, endpoints, prompts, MCP agents,
 * the Zia bot type and admin audit entries. beforeDBEvent runs for vendor updates and stores the
 * vendor assigned to ask_zia as a request transient value. afterDBEvent reads that value when it
 * writes the audit entry, so the two hooks must see the same request in that order. afterDBEvent
 * picks its path from the entity name, the event type and the request's sub-requests: a
 * configuration add or update, a vendor enable or disable, a use case change, or a model change.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.mcp.enums.MCPAgentsEnum;
import com.calvodex.servicedesk.mcp.util.MCPServiceUtil;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.platformai.prompt.PromptManager;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpai.utils.ZIAAgentUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlatformAIListener implements EntityListener {

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        // Runs the interface's default handling first, then adds the ask_zia vendor capture.
        EntityListener.super.beforeDBEvent(event);
        if (event.getType().equals(EventType.UPDATE) && event.getEntity().getName().equals("platform_ai_vendor")) {
            // Each level of the input is checked so that a vendor update without a
            // platform_ai_vendor body does nothing.
            if ( event.request.inputData != null  && event.request.inputData.getInputJSON() != null && event.request.inputData.getInputJSON().has("platform_ai_vendor") ) {
                JSONArray useCasesInput = event.request.inputData.getInputJSON().optJSONObject("platform_ai_vendor").optJSONArray("platform_ai_usecases");
                if ( useCasesInput != null ) {
                    for ( int i = 0 ; i < useCasesInput.length(); i++ ) {
                        JSONObject usecaseObject = useCasesInput.getJSONObject(i);
                        // optLong yields 0 when the entry has no id, so the use case lookup then
                        // runs with 0.
                        Long useCaseId = usecaseObject.optLong("id");
                        String useCaseName = PlatformAIUtil.getAIUseCaseName(useCaseId).optString("platform_ai_usecase_internal_name");
                        // A vendor_id that is present but JSON null means ask_zia is being
                        // detached, and nothing is recorded; only a real vendor assignment needs
                        // the previous name for auditing.
                        if( "ask_zia".equals(useCaseName) && usecaseObject.has("vendor_id") && !usecaseObject.opt("vendor_id").equals(JSONObject.NULL)){
                            // The lookup runs in the before hook, so it returns the vendor that
                            // ask_zia uses before this update is written; afterDBEvent compares it
                            // with the new vendor.
                            String vendorName = PlatformAIUtil.getAIVendorNameByUsecase("ask_zia");
                            if(vendorName != null && !vendorName.isEmpty()) {
                                event.request.setTransientValue("OLD_ASK_ZIA_VENDOR_NAME", vendorName);
                                // Stops after the first matching entry, so later use cases in the
                                // same input are not examined.
                                return;
                            }
                        }
                    }
                }

            }
        }


    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {


        // Names of use cases that own an MCP agent; the use case branch removes and re-creates or
        // removes these agents when their vendor changes.
        ArrayList<String> defaultAgents = new ArrayList<>();
        defaultAgents.add("RequestResolutionAgent");
        defaultAgents.add("IncidentReviewSummariser");
        defaultAgents.add("L1SupportAgent");

        if (event.getEntity().getName().equals("platform_ai_configuration")) {
            String vendorName = null;
            Long vendorID = null;
            if(event.new_beanobj != null) {
                // vendor_id in the configuration bean is a nested object carrying both the id and
                // the display name of the vendor.
                vendorID = event.new_beanobj.getJSONObject("vendor_id").getLong("id");
                vendorName = event.new_beanobj.getJSONObject("vendor_id").getString("name");
            }
            if (event.getType().equals(EventType.ADD)) {
                // The enabled vendors are read before enableAIVendor runs, so the list holds only
                // vendors enabled before this one; each one's bot buttons are moved to the new
                // vendor name.
                JSONObject enabledVendor = PlatformAIUtil.getEnabledVendorsList();
                if(enabledVendor.length() > 0) {
                    for (String enabledVendorID : enabledVendor.keySet()) {
                        JSONObject vendorDetails = enabledVendor.getJSONObject(enabledVendorID);
                        PlatformAIUtil.updateBotButtonsForVendorName(vendorName, event.request.userId, vendorDetails.getString("name"));
                    }
                }else{
                    // When no vendor was enabled yet, the buttons are taken over from "Chat GPT".
                    PlatformAIUtil.updateBotButtonsForVendorName(vendorName, event.request.userId, "Chat GPT");
                }
                PlatformAIUtil.enableAIVendor(vendorID, event.request.userId);
                // Enabling the new vendor and then disabling the rest leaves this vendor as the
                // only enabled one.
                PlatformAIUtil.disableOtherVendors(vendorName, event.request.userId);
                // For Chat GPT the current model is reset with null id and name; endpoint-based
                // vendors instead store the api_endpoint from the new bean.
                if ("Chat GPT".equalsIgnoreCase(vendorName)) {
                    PlatformAIUtil.updateCurrentModel(vendorName, null, null);
                }
                else if("Azure OpenAI".equalsIgnoreCase(vendorName) || "SiliconFlow".equalsIgnoreCase(vendorName) || vendorName.startsWith("Local LLM")){
                    PlatformAIUtil.updateApiEndpoint(event.new_beanobj.getString("api_endpoint"),vendorName);
                }
            }
            else if (event.getType().equals(EventType.UPDATE)) {
                // An update to a configuration only refreshes the endpoint; the enabled state and
                // the bot buttons stay as they are.
                if("Azure OpenAI".equalsIgnoreCase(vendorName) || "SiliconFlow".equalsIgnoreCase(vendorName) || vendorName.startsWith("Local LLM")) {
                    PlatformAIUtil.updateApiEndpoint(event.new_beanobj.getString("api_endpoint"),vendorName);
                }
            }
        } else if (event.getType().equals(EventType.UPDATE) && event.getEntity().getName().equals("platform_ai_vendor")) {
            if (event.request.subRequest == null) { //Code when enabling or disabling a AI Vendor
                // is_enabled false means the vendor was just disabled, so its configuration, use
                // case links and models are removed in that order.
                if(!event.new_beanobj.getBoolean("is_enabled")) {
                    Long vendorId = event.new_beanobj.getLong("id");
                    // The configuration is read from the pre-update bean; configurationId stays
                    // null only when that bean has no configuration.
                    JSONObject oldConfiguration = event.old_ro_beanobj.getEntityBeanObject("platform_ai_configuration");
                    Long configurationId = null;
                    if (oldConfiguration != null) {
                        configurationId = oldConfiguration.optLong("id");
                    }
                    if (configurationId != null) {
                        PlatformAIUtil.deleteAIVendorConfiguration(vendorId, configurationId,event.request.userId);
                    }
                    // Use case links are not removed when the system user makes the change.
                    if (!event.request.userId.equals(MDHUsers.getInstance().getSystemUser())){
                        PlatformAIUtil.removeAIVendorInUsecases(vendorId,event.request.userId);
                    }
                    PlatformAIUtil.removeAIVendorModels(vendorId,event.request.userId);
                    // A request carrying an isFromDisable transient value skips moving the buttons
                    // back to "Chat GPT".
                    if (event.request.getTransientValue("isFromDisable") == null) {
                        PlatformAIUtil.updateBotButtonsForVendorName("Chat GPT", event.request.userId, event.new_beanobj.getString("name"));
                    }
                }else{
                    // A vendor that stays enabled only needs its buttons renamed in case a Local
                    // LLM vendor's name changed.
                    PlatformAIUtil.updateBotButtonsIfLocalLLMNameChanged(event);
                }
            } else if (event.request.subRequest.get(0).entity.getName().equals("platform_ai_usecase")) { //Code when enabling or disabling a Use Case
                EntityBeanObject[] entityBeanObjects = event.request.subRequest.get(0).inputData.getBeanObjectArrayInInput();
                // Old use cases default to an empty array, so the scope comparison at the end of
                // the loop then finds no match.
                JSONArray oldUsecasesArray = event.old_ro_beanobj.has("platform_ai_usecases")?event.old_ro_beanobj.getJSONArray("platform_ai_usecases"):new JSONArray();
                for (EntityBeanObject entityBeanObject : entityBeanObjects) {
                    String usecaseInternalName = entityBeanObject.getString("name");
                    // A JSON null vendor_id means the use case was detached from its vendor, so
                    // its stored prompt and any prompts derived from it are cleared.
                    if(entityBeanObject.get("vendor_id").equals(JSONObject.NULL)){
                        PromptManager promptManager = PlatformAIUtil.getPromptManager();
                        promptManager.clearPrompt(usecaseInternalName);
                        if(usecaseInternalName.equals("template_prediction")) {
                            promptManager.clearPrompt("template_prediction_incident_request");
                            promptManager.clearPrompt("template_prediction_service_request");
                        } else if(usecaseInternalName.equals("solution_suggestion_curation")){
                            promptManager.clearPrompt("solution_suggestion_curation_service_request");
                        }
                        else if (usecaseInternalName.equals("reply_assistance")){
                            promptManager.clearPrompt("rephrase");
                            promptManager.clearPrompt("grammar");
                        }
                    }

                    // approval_prediction always moves on to the next use case after this block
                    // and never reaches the scope sync. When it is detached and the Zia
                    // approvalprediction action is off, the acknowledgement notification is
                    // disabled.
                    if (usecaseInternalName.equals("approval_prediction")) {
                        if(entityBeanObject.get("vendor_id").equals(JSONObject.NULL)){
                            boolean ziaApprovalPredictionEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("request", "approvalprediction");
                            if (ziaApprovalPredictionEnabled) {
                                continue;
                            }else{
                                AIUtil.disableApprovalAcknowledgementNotification();
                            }
                        }
                        continue;
                    } else if (!usecaseInternalName.equals("ask_ai") && !usecaseInternalName.equals("search_solution") && !usecaseInternalName.equals("solution_suggestion")) {
                        // When one of these use cases gets a vendor, its one-time flag row is
                        // deleted; for example, template_prediction deletes the property named
                        // "is_template_prediction_enabled_once".
                        if(usecaseInternalName.equals("solution_suggestion_curation") || usecaseInternalName.equals("template_prediction") || usecaseInternalName.equals("write_assistance") || usecaseInternalName.equals("smart_solution")){
                            if(!entityBeanObject.get("vendor_id").equals(JSONObject.NULL)) {
                                if (PlatformAIUtil.getPlatformAIProperties().has("is_"+usecaseInternalName+"_enabled_once")) {
                                    Criteria criteria = new Criteria(Column.getColumn("PlatformAI_Properties", "NAME"), "is_"+usecaseInternalName+"_enabled_once", QueryConstants.EQUAL);
                                    ResourcesUtil.getInstance().delete(criteria);
                                }
                            }
                        }
                        else if (usecaseInternalName.equals("ask_zia")) {
                            // A detached ask_zia turns the bot into "classic_bot"; an attached one
                            // makes it "ask_zia".
                            String botType = entityBeanObject.opt("vendor_id").equals(JSONObject.NULL) ? "classic_bot" : "ask_zia";
                            if ("classic_bot".equals(botType)) {
                                // The Zia bot agent is removed in both cases; only ask_zia builds
                                // it again, after the removal, so the new agent uses the current
                                // vendor.
                                MCPServiceUtil.removeAgent(MCPAgentsEnum.ZIABOT.getAgentName());
                            } else {
                                MCPServiceUtil.removeAgent(MCPAgentsEnum.ZIABOT.getAgentName());
                                MCPServiceUtil.initializeAgent(MCPAgentsEnum.ZIABOT.getAgentName(),usecaseInternalName);
                                // The session schedule is added only while the one-time flag
                                // exists, and the flag is then deleted, so later enables do not
                                // add the schedule again.
                                if(PlatformAIUtil.getPlatformAIProperties().has("is_ask_zia_enabled_once")){
                                    MCPServiceUtil.addMcpSessionManagementSchedule();
                                    Criteria criteria = new Criteria(Column.getColumn("PlatformAI_Properties", "NAME"), "is_ask_zia_enabled_once", QueryConstants.EQUAL);
                                    ResourcesUtil.getInstance().delete(criteria);
                                }
                            }
                            Long botId = ZiaBotUtil.getBotId();
                            // The bot record is updated only when its stored type differs from
                            // botType. A successful update reloads the bot and notifies the user;
                            // a failure throws, which ends the loop over the remaining use cases.
                            if(!botType.equals(ZiaBotUtil.getBotType())){
                                APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("zia_bot_detail", botId, null, new org.json.JSONObject().put("bot_type", botType), event.request.userId, false, false, false, false, null, false,false);
                                if (apiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
                                    com.calvodex.servicedesk.ziabot.util.ZiaBotUtil.loadZiaBotAndNotifyUser(MDHThreadLocal.getHelpdesk(), false, botType);
                                }else {
                                    throw new Exception("Exception while converting the zia bot");
                                }
                            }else if (botType.equals("ask_zia") && event.request.getTransientValue("OLD_ASK_ZIA_VENDOR_NAME")  != null) {
                                HashMap<String,Object> paramsMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "zia_bot_detail", botId, null);
                                String currentVendorName = PlatformAIUtil.getAIVendor(entityBeanObject.optJSONObject("vendor_id").optLong("id")).optString("name");
                                String oldVendorName = (String)event.request.getTransientValue("OLD_ASK_ZIA_VENDOR_NAME");
                                if(!currentVendorName.equals(oldVendorName)) {
                                    List<FieldDiff> fieldDiffList = new ArrayList<>();
                                    // Names are shortened only after the equality test, so a
                                    // change from "Local LLM A" to "Local LLM B" still writes an
                                    // entry, and both sides read "Local LLM".
                                    if(oldVendorName.startsWith("Local LLM")){
                                        oldVendorName = "Local LLM";
                                    }
                                    if(currentVendorName.startsWith("Local LLM")){
                                        currentVendorName = "Local LLM";
                                    }
                                    FieldDiff fieldDiff= new FieldDiff("associated_llm", oldVendorName, currentVendorName);
                                    fieldDiffList.add(fieldDiff);
                                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffList, null, paramsMap);
                                }
                            }
                        }else if(defaultAgents.contains(usecaseInternalName)){
                            // With a vendor, the agent is removed before it is initialized again
                            // and enabled; without one, it is removed and disabled.
                            if(!entityBeanObject.get("vendor_id").equals(JSONObject.NULL)) {
                                MCPServiceUtil.removeAgent(usecaseInternalName);
                                MCPServiceUtil.initializeAgent(usecaseInternalName, usecaseInternalName);
                                ZIAAgentUtil.enableOrDisableZiaAgents(true, usecaseInternalName, "ChatGPTUsecases", null, null);
                            }else{
                                MCPServiceUtil.removeAgent(usecaseInternalName);
                                ZIAAgentUtil.enableOrDisableZiaAgents(false,usecaseInternalName,"ChatGPTUsecases",null,null);
                            }
                        }
                        continue;
                    }
                    // The first old use case with the same name and a different scope triggers an
                    // update of the button scope, and the search stops there.
                    for (Object object : oldUsecasesArray) {
                        JSONObject oldUsecaseObject = (JSONObject) object;
                        if (oldUsecaseObject.getString("name").equals(usecaseInternalName)
                                && !oldUsecaseObject.getString("scope").equals(entityBeanObject.getString("scope"))) {
                            PlatformAIUtil.updateButtonScope(usecaseInternalName, entityBeanObject.getString("scope"), event.request.userId);
                            break;
                        }
                    }
                }
            } else if (!event.request.subRequest.isEmpty()) {//CODE when updating model info
                for (APIRequest.SubApiRequest subApiRequest : event.request.subRequest) {
                    // Model sub-requests are handled for any operation except DELETE, so removed
                    // models never change the current model.
                    if(subApiRequest.entity.getName().equals("platform_ai_model") && !subApiRequest.operation.equals(EntityOperation.DELETE)){
                        EntityBeanObject[] entityBeanObjects = subApiRequest.inputData.getBeanObjectArrayInInput();
                        for (EntityBeanObject entityBeanObject : entityBeanObjects) {
                            // Only models whose is_current is true change the vendor's current model
                            // and reinitialize its agents.
                            if(entityBeanObject.has("is_current") && entityBeanObject.optBoolean("is_current")){
                                Long modelId = entityBeanObject.getLong("id");
                                String modelName = entityBeanObject.getString("name");
                                Long vendorId = entityBeanObject.getJSONObject("vendor_id").getLong("id");
                                // The model bean carries only the vendor id, so the vendor name
                                // that updateCurrentModel needs is looked up from that id.
                                PlatformAIUtil.updateCurrentModel(PlatformAIUtil.getAIVendor(vendorId).getString("name"), modelId, modelName);
                                PlatformAIUtil.reinitializeAgentsForVendor(vendorId);
                            }
                        }
                    }
                }
                // vendorName starts empty, so when the event has no new bean the Local LLM test
                // below is false and nothing else runs.
                String vendorName="";
                if(event.new_beanobj!= null) {
                    vendorName = event.new_beanobj.getString("name");
                }
                // Model changes on a Local LLM vendor also check whether the vendor's name changed
                // and rename its bot buttons if it did.
                if (vendorName.startsWith("Local LLM")) {
                    PlatformAIUtil.updateBotButtonsIfLocalLLMNameChanged(event);
                }
            }
        }

    }
}
