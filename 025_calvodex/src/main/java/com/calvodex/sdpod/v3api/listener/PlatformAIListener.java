/*
 * Keeps platform AI vendors, use cases, prompts, the Zia bot and MCP agents consistent when
 * platform AI entities are saved. Before an update of platform_ai_vendor that assigns a vendor to
 * the ask_zia use case, beforeDBEvent reads the vendor serving ask_zia at that moment and stores
 * its name on the request as a transient value. afterDBEvent reads that value back to write an
 * admin audit entry when the ask_zia vendor has changed. afterDBEvent branches on the entity and
 * the event type. Adding a configuration enables its vendor and may disable Chat GPT or Azure
 * OpenAI. A plain vendor update that disables the vendor removes its configuration, use case links
 * and models. Use case sub-requests clear prompts, switch agents and convert the bot, and model
 * sub-requests set the vendor's current model.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

/**
 * Shares state between the two callbacks only through the request's transient value
 * OLD_ASK_ZIA_VENDOR_NAME, so beforeDBEvent must run on the same request before afterDBEvent.
 */
public class PlatformAIListener implements EntityListener {
    /**
     * Runs before the write, so the lookup of the ask_zia vendor still sees the stored vendor and
     * not the one in this request's input.
     */
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        EntityListener.super.beforeDBEvent(event);
        if(event.getType().equals(EventType.UPDATE) && event.getEntity().getName().equals("platform_ai_vendor") && event.request.inputData!=null && event.request.inputData.getInputJSON()!=null && event.request.inputData.getInputJSON().has("platform_ai_vendor")){
            JSONArray useCasesInput = event.request.inputData.getInputJSON().optJSONObject("platform_ai_vendor").optJSONArray("platform_ai_usecases");
            if (useCasesInput != null) {
                for (int i = 0; i < useCasesInput.length(); i++) {
                    JSONObject usecaseObject = useCasesInput.getJSONObject(i);
                    // optLong returns 0 when the entry has no "id", so such an entry is looked up
                    // as use case 0.
                    Long useCaseId = usecaseObject.optLong("id");
                    String useCaseName = PlatformAIUtil.getAIUseCaseName(useCaseId).optString("platform_ai_usecase_internal_name");
                    // A vendor_id that is not JSON null means this request assigns a vendor to
                    // ask_zia; a JSON null vendor_id detaches it and records nothing.
                    if("ask_zia".equals(useCaseName)&&!usecaseObject.opt("vendor_id").equals(JSONObject.NULL)){
                        String vendorName = PlatformAIUtil.getAIVendorNameByUsecase("ask_zia");
                        if(vendorName!=null && !vendorName.isEmpty()){
                            // The recorded name is the vendor before this update. afterDBEvent
                            // compares it with the newly assigned vendor to decide whether to
                            // audit the change.
                            event.request.setTransientValue("OLD_ASK_ZIA_VENDOR_NAME",vendorName);
                            // Only the first ask_zia entry that has a stored vendor is recorded,
                            // and the loop ends there.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks one of three branches: a platform_ai_configuration add or update, a platform_ai_vendor
     * update with no sub-request, or a platform_ai_vendor update whose sub-requests carry use
     * cases or models.
     */
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        // Use case names that are also agent names. A use case in this list is handled at the end
        // of the use case loop, where its agent of the same name is started or removed.
        ArrayList<String> defaultAgents = new ArrayList<>();
        defaultAgents.add("RequestResolutionAgent");
        defaultAgents.add("IncidentReviewSummariser");
        defaultAgents.add("L1SupportAgent");
        if (event.getEntity().getName().equals("platform_ai_configuration")) {
            String vendorName = null;
            Long vendorID = null;
            // With no new bean, vendorID and vendorName stay null. The UPDATE branch then fails
            // its Azure OpenAI name check and does nothing.
            if(event.new_beanobj!=null){
                vendorID = event.new_beanobj.getJSONObject("vendor_id").getLong("id");
                vendorName = event.new_beanobj.getJSONObject("vendor_id").getString("name");
            }
            if (event.getType().equals(EventType.ADD)) {
                PlatformAIUtil.enableAIVendor(vendorID, event.request.userId);
                PlatformAIUtil.updateBotButtonsForVendorName(vendorName, event.request.userId);
                // For example, adding "Azure OpenAI" checks "Chat GPT", and adding "Chat GPT"
                // checks "Azure OpenAI". Any other vendor name also checks "Chat GPT".
                String mutuallyExclusiveVendor = "Chat GPT".equalsIgnoreCase(vendorName)?"Azure OpenAI":"Chat GPT";  //Allowing either ChatGPT or Azure OpenAI to be active at any time
                JSONObject vendorDetails = PlatformAIUtil.getAIVendor(mutuallyExclusiveVendor);
                // optBoolean yields false when is_enabled is absent, so the other vendor is
                // disabled only when it is marked enabled.
                if (vendorDetails.optBoolean("is_enabled")) {
                    Long vendorToBeDisabled = vendorDetails.getLong("id");
                    //Disable Azure OpenAI if ChatGPT selected and vice versa if enabled.
                    PlatformAIUtil.disableAIVendor(vendorToBeDisabled, event.request.userId);
                }
                // Adding Chat GPT resets its current model with a null id and null name. Adding
                // Azure OpenAI stores the endpoint from the new configuration instead.
                if ("Chat GPT".equalsIgnoreCase(vendorName)) {
                    PlatformAIUtil.updateCurrentModel(vendorName, null, null);
                } else if ("Azure OpenAI".equalsIgnoreCase(vendorName)) {
                    PlatformAIUtil.updateAzureOpenAIEndpoint(event.new_beanobj.getString("api_endpoint"));
                }
            } else if(event.getType().equals(EventType.UPDATE) && ("Azure OpenAI").equalsIgnoreCase(vendorName)) {
                // Updating an Azure OpenAI configuration refreshes the stored endpoint from the
                // saved bean. Updates for any other vendor do nothing here.
                PlatformAIUtil.updateAzureOpenAIEndpoint(event.new_beanobj.getString("api_endpoint"));
            }
        } else if (event.getType().equals(EventType.UPDATE) && event.getEntity().getName().equals("platform_ai_vendor")) {
            // No sub-request means the vendor record itself was edited. Cleanup runs only when the
            // saved bean shows the vendor disabled.
            if (event.request.subRequest == null) {
                if (event.new_beanobj.getBoolean("is_enabled") != true) {
                    Long vendorId = event.new_beanobj.getLong("id");
                    // The configuration is taken from the bean as it was before the update.
                    JSONObject oldConfiguration = event.old_ro_beanobj.getEntityBeanObject("platform_ai_configuration");
                    Long configurationId = null;
                    if (oldConfiguration != null) {
                        configurationId = oldConfiguration.optLong("id");
                    }
                    // configurationId is null only when the old bean had no configuration. If the
                    // configuration lacks an id, optLong gives 0 and deletion is still attempted
                    // with 0.
                    if (configurationId != null) {
                        PlatformAIUtil.deleteAIVendorConfiguration(vendorId, configurationId, event.request.userId);
                    }
                    // Use case links are removed only when a non-system user made the change.
                    // Configuration and models are removed for every caller.
                    if (!event.request.userId.equals(MDHUsers.getInstance().getSystemUser())) {
                        PlatformAIUtil.removeAIVendorInUsecases(vendorId, event.request.userId);
                    }
                    PlatformAIUtil.removeAIVendorModels(vendorId, event.request.userId);
                }
            } else if (event.request.subRequest.get(0).entity.getName().equals("platform_ai_usecase")) {
                EntityBeanObject[] entityBeanObjects = event.request.subRequest.get(0).inputData.getBeanObjectArrayInInput();
                // When the old bean has no use cases, the empty array makes the scope comparison
                // below find nothing, so no button scope is updated.
                JSONArray oldUsecasesArray = event.old_ro_beanobj.has("platform_ai_usecases") ? event.old_ro_beanobj.getJSONArray("platform_ai_usecases") : new JSONArray();
                for (EntityBeanObject entityBeanObject : entityBeanObjects) {
                    String usecaseInternalName = entityBeanObject.getString("name");
                    // A JSON null vendor_id detaches the use case from its vendor, so its prompt
                    // is cleared. Three use cases also clear the prompts that belong to them.
                    if (entityBeanObject.get("vendor_id").equals(JSONObject.NULL)) {
                        PromptManager promptManager = PlatformAIUtil.getPromptManager();
                        promptManager.clearPrompt(usecaseInternalName);
                        if (usecaseInternalName.equals("template_prediction")) {
                            promptManager.clearPrompt("template_prediction_incident_request");   // For the same usecase there are prompts for both incident and request, so clearing per use case prompts too
                            promptManager.clearPrompt("template_prediction_service_request");
                        } else if (usecaseInternalName.equals("solution_suggestion_curation")) {
                            promptManager.clearPrompt("solution_suggestion_curation_service_request");   // For the same usecase clearing even the request use case prompts, we are clearing the parent use case prompts anyway
                        } else if (usecaseInternalName.equals("reply_assistance")) {
                            promptManager.clearPrompt("rephrase");   // Rephrase and grammar prompts belong to reply assistance,
                            promptManager.clearPrompt("grammar");   // so clearing those prompts too
                        }
                    }
                    // This per-use-case handling runs for every bean, whether or not prompts were
                    // cleared above.
                    if (usecaseInternalName.equals("approval_prediction")) {
                        if (entityBeanObject.get("vendor_id").equals(JSONObject.NULL)) {
                            // The acknowledgement notification is turned off only when the
                            // approval prediction use case is detached and Zia's own approval
                            // prediction for requests is also off.
                            boolean ziaApprovalPredictionEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("request", "approvalprediction");
                            if (!ziaApprovalPredictionEnabled) {
                                AIUtil.disableApprovalAcknowledgementNotification();
                            }
                        }
                    } else if (usecaseInternalName.equals("ask_ai") || usecaseInternalName.equals("search_solution") || usecaseInternalName.equals("solution_suggestion")) {
                        // The button scope is updated only when the old use case with the same
                        // name had a different scope. The first match ends the search.
                        for (Object object : oldUsecasesArray) {
                            JSONObject oldUsecaseObject = (JSONObject) object;
                            if (oldUsecaseObject.getString("name").equals(usecaseInternalName) && !oldUsecaseObject.getString("scope").equals(entityBeanObject.getString("scope"))) {
                                PlatformAIUtil.updateButtonScope(usecaseInternalName, entityBeanObject.getString("scope"), event.request.userId);
                                break;
                            }
                        }
                    } else if (usecaseInternalName.equals("solution_suggestion_curation")) {
                        // Assigning a vendor deletes the "enabled once" property row by NAME. The
                        // delete runs only while the properties still report that key.
                        if (!entityBeanObject.get("vendor_id").equals(JSONObject.NULL) && PlatformAIUtil.getPlatformAIProperties().has("is_solution_suggestion_curation_enabled_once")) {
                            Criteria criteria = new Criteria(Column.getColumn("PlatformAI_Properties", "NAME"), "is_solution_suggestion_curation_enabled_once", 0); //No I18N
                            ResourcesUtil.getInstance().delete(criteria);
                        }
                    } else if (usecaseInternalName.equals("template_prediction")) {
                        if (!entityBeanObject.get("vendor_id").equals(JSONObject.NULL) && PlatformAIUtil.getPlatformAIProperties().has("is_template_prediction_enabled_once")) {
                            Criteria criteria = new Criteria(Column.getColumn("PlatformAI_Properties", "NAME"), "is_template_prediction_enabled_once", 0); //No I18N
                            ResourcesUtil.getInstance().delete(criteria);
                        }
                    } else if (usecaseInternalName.equals("ask_zia")) {
                            // A JSON null vendor_id converts the bot to classic_bot, and any
                            // assigned vendor makes it ask_zia.
                            String botType = entityBeanObject.opt("vendor_id").equals(JSONObject.NULL)?"classic_bot":"ask_zia";
                            if("classic_bot".equals(botType)){
                                MCPServiceUtil.removeAgent(MCPAgentsEnum.ZIABOT.getAgentName());
                            }else{
                                // Removing the agent before initialising it means reassigning a
                                // vendor always restarts the bot agent.
                                MCPServiceUtil.removeAgent(MCPAgentsEnum.ZIABOT.getAgentName());
                                MCPServiceUtil.initializeAgent(MCPAgentsEnum.ZIABOT.getAgentName(), usecaseInternalName);
                                // The session management schedule is added only while the ask_zia
                                // "enabled once" flag exists. The flag is then deleted, so later
                                // assignments skip this step.
                                if(PlatformAIUtil.getPlatformAIProperties().has("is_ask_zia_enabled_once")) {
                                    MCPServiceUtil.addMcpSessionManagementSchedule();
                                    Criteria criteria = new Criteria(Column.getColumn("PlatformAI_Properties", "NAME"),"is_ask_zia_enabled_once",0); //No I18N
                                    ResourcesUtil.getInstance().delete(criteria);
                                }
                            }
                        Long botId = ZiaBotUtil.getBotId();
                        // The bot is converted only when its stored type differs from botType. A
                        // failed update throws, so the caller sees this event fail.
                        if(!botType.equals(ZiaBotUtil.getBotType())){
                             APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("zia_bot_detail", botId, null, new JSONObject().put("bot_type", botType), event.request.userId, false, false, false, false, null, false, false);
                             if(apiRequest.er.getFinalStatus()!=MessageType.SUCCESS){
                                 throw new Exception("Exception while converting the zia bot");
                             }
                             ZiaBotUtil.loadZiaBotAndNotifyUser(MDHThreadLocal.getHelpdesk(), false,botType);
                        } else if(botType.equals("ask_zia") && event.request.getTransientValue("OLD_ASK_ZIA_VENDOR_NAME")!=null){
                            HashMap<String,Object> paramsMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "zia_bot_detail", botId, null);
                            // The new vendor's name is resolved from the vendor id in the saved
                            // use case bean.
                            String currentVendorName = PlatformAIUtil.getAIVendor(Long.valueOf(entityBeanObject.optJSONObject("vendor_id").optLong("id"))).optString("name");
                            String oldVendorName = (String) event.request.getTransientValue("OLD_ASK_ZIA_VENDOR_NAME");
                            // For example, an old vendor "Chat GPT" and a new "Azure OpenAI" give
                            // one associated_llm diff from "Chat GPT" to "Azure OpenAI". Equal
                            // names write no audit entry.
                            if(!currentVendorName.equals(oldVendorName)){
                                List<FieldDiff> fieldDiffList = new ArrayList<>();
                                FieldDiff fieldDiff = new FieldDiff("associated_llm",oldVendorName,currentVendorName);
                                fieldDiffList.add(fieldDiff);
                                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffList,null,paramsMap);
                            }
                        }
                    } else if (defaultAgents.contains(usecaseInternalName)) {
                        // Assigning a vendor restarts the agent, removing it and then initialising
                        // it, and enables it. Detaching the vendor removes the agent and disables
                        // it.
                        if (!entityBeanObject.get("vendor_id").equals(JSONObject.NULL)) {
                            MCPServiceUtil.removeAgent(usecaseInternalName);
                            MCPServiceUtil.initializeAgent(usecaseInternalName, usecaseInternalName);
                            ZIAAgentUtil.enableOrDisableZiaAgents(true, usecaseInternalName, "ChatGPTUsecases", null, null);
                        } else {
                            MCPServiceUtil.removeAgent(usecaseInternalName);
                            ZIAAgentUtil.enableOrDisableZiaAgents(false, usecaseInternalName, "ChatGPTUsecases", null, null);
                        }
                    }
                }
            } else if (!event.request.subRequest.isEmpty()) {
                for(APIRequest.SubApiRequest subApiRequest : event.request.subRequest){
                    if(subApiRequest.entity.getName().equals("platform_ai_model")&&!subApiRequest.operation.equals(EntityOperation.DELETE)){
                        EntityBeanObject[] entityBeanObjects = subApiRequest.inputData.getBeanObjectArrayInInput();
                        for (EntityBeanObject entityBeanObject : entityBeanObjects) {
                            // Only a model whose is_current is true is acted on. A matching
                            // model becomes the vendor's current model, and that vendor's agents
                            // are reinitialised.
                            if (entityBeanObject.has("is_current") && entityBeanObject.optBoolean("is_current")) {
                                Long modelId = entityBeanObject.getLong("id");
                                String modelName = entityBeanObject.getString("name");
                                Long vendorId = entityBeanObject.getJSONObject("vendor_id").getLong("id");
                                // The vendor name is looked up by id, because updateCurrentModel
                                // takes the vendor by name.
                                PlatformAIUtil.updateCurrentModel(PlatformAIUtil.getAIVendor(vendorId).getString("name"), modelId, modelName);
                                PlatformAIUtil.reinitializeAgentsForVendor(vendorId);
                            }
                        }
                    }
                }
            }
        }
    }
}
