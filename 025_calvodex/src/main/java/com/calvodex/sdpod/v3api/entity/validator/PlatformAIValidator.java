/*
 * Checks create and update requests on the AI vendor, use-case and model entities before they are
 * saved, and runs only after the inherited checks pass. For vendor requests it resolves the vendor
 * name by id and branches: the key-plus-organization vendor and the key-plus-endpoint vendor each
 * rebuild their credentials from the diff or the stored bean and test them through PlatformAIUtil.
 * For the endpoint vendor it also rejects a model change to a model outside AGENT_SUPPORTED_MODELS
 * while agent use cases are active. Use-case updates are gated on agent availability and on the
 * vendor being enabled, and model changes are limited by vendor and count.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlatformAIValidator extends DefaultEntityValidator{
    private static final Logger LOGGER=Logger.getLogger(PlatformAIValidator.class.getName());
    public PlatformAIValidator(Entity entity) {
        super(entity);
    }
    /**
     * Models allowed to serve agent use cases; model names are lower-cased before lookup, so
     * entries must stay lower case.
     */
    public static final List<String> AGENT_SUPPORTED_MODELS =
            Arrays.asList("gpt-4.1", "gpt-4.1-mini", "gpt-5", "gpt-5-mini");


    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // When the inherited validation fails, every entity-specific check is skipped and false is
        // returned.
        if (super.validate(diff, currentBean, apiRequest)) {
            if(apiRequest.entity.getName().equals("platform_ai_vendor")){
                // A request that only toggles is_enabled needs no credential or model checks, so
                // it passes at once.
                if(diff.size()==1 && diff.containsKey("is_enabled") ){
                    return true;
                }
                Long vendorId = apiRequest.entityId;
                String vendorName = PlatformAIUtil.getAIVendor(vendorId).optString("name");

                if("Chat GPT".equalsIgnoreCase(vendorName)){
                    if(diff.containsKey("platform_ai_configuration")){
                        FieldDiff platformAIConfigurationDiff=diff.get("platform_ai_configuration");
                        EntityBeanObject newValue = (EntityBeanObject)platformAIConfigurationDiff.getNewValue();
                        // A JSON null old value means no configuration was stored before, so later
                        // fallbacks treat it as absent.
                        EntityBeanObject oldValue = !platformAIConfigurationDiff.getOldValue().equals(JSONObject.NULL)?(EntityBeanObject)platformAIConfigurationDiff.getOldValue():null;
                        // Credentials are rechecked when the configuration is new (no id) or when
                        // either credential field is sent; updates that touch neither are left
                        // alone.
                        if(!newValue.has("id") || newValue.has("api_key") || newValue.has("organization_id")){

                            // A key sent in the request arrives RSA-encrypted and is decrypted
                            // here; a key taken from the old value is used as stored.
                            String apiKey = newValue.has("api_key")?SecurityUtil.getInstance().decryptDataWithRSA(newValue.getString("api_key")):(oldValue!=null?oldValue.getString("api_key"):null);
                            String organizationId = newValue.has("organization_id")?newValue.getString("organization_id"):(oldValue!=null?oldValue.getString("organization_id"):null);

                            if(apiKey==null || organizationId==null){
                                LOGGER.log(Level.SEVERE, "API Key or Organization ID is null");
                                throw new SDPAPIException(4001,"platform_ai_configuration");
                            }
                            else{
                                JSONObject validateVendorConfig = new JSONObject();
                                validateVendorConfig.put("api_key", apiKey);
                                validateVendorConfig.put("organization_id", organizationId);
                                // This vendor is always tested with one fixed model, whatever
                                // model is configured.
                                validateVendorConfig.put("model", "gpt-3.5-turbo");
                                validateVendorConfig.put("vendor_name", vendorName);
                                JSONObject validationResult = PlatformAIUtil.validateAIVendorConfiguration(validateVendorConfig);
                                if(!validationResult.getBoolean("is_valid")){
                                    throw new SDPAPIException(validationResult.getString("error_message"),4001,validationResult.getString("error_field"));
                                }
                                // The decrypted key replaces the encrypted one in the bean, so
                                // what is saved is the value that just passed validation.
                                currentBean.getJSONObject("platform_ai_configuration").put("api_key",apiKey);
                            }
                        }
                    }
                } else if ("Azure OpenAI".equalsIgnoreCase(vendorName)) {
                    // configurationChanged, apiKey and apiEndpoint feed the later decision to
                    // revalidate; oldEndpoint holds the stored endpoint for comparison with the
                    // new one.
                    boolean configurationChanged = false;
                    String apiKey = null;
                    String apiEndpoint = null;
                    String oldEndpoint = null;
                    if(diff.containsKey("platform_ai_configuration")){
                        FieldDiff platformAIConfigurationDiff=diff.get("platform_ai_configuration");
                        EntityBeanObject newValue = (EntityBeanObject)platformAIConfigurationDiff.getNewValue();
                        EntityBeanObject oldValue = !platformAIConfigurationDiff.getOldValue().equals(JSONObject.NULL)?(EntityBeanObject)platformAIConfigurationDiff.getOldValue():null;
                        if(!newValue.has("id") || newValue.has("api_key") || newValue.has("api_endpoint")){
                            configurationChanged = true;
                            // Same key resolution as the other vendor: decrypt a key sent in the
                            // request, otherwise fall back to the stored key.
                            apiKey = newValue.has("api_key")?SecurityUtil.getInstance().decryptDataWithRSA(newValue.getString("api_key")):(oldValue!=null?oldValue.getString("api_key"):null);
                            if(newValue.has("api_endpoint")){
                                apiEndpoint = newValue.getString("api_endpoint");
                            }
                            else{
                                apiEndpoint = oldValue!=null?oldValue.getString("api_endpoint"):null;
                                oldEndpoint = apiEndpoint;
                            }
                            apiEndpoint = newValue.has("api_endpoint")?newValue.getString("api_endpoint"):(oldValue!=null?oldValue.getString("api_endpoint"):null);
                            if(apiKey==null || apiEndpoint==null){
                                LOGGER.log(Level.SEVERE, "API Key or API Endpoint is null");
                                throw new SDPAPIException(4001,"platform_ai_configuration");
                            }
                        }
                    }
                    else{
                        // With no configuration in the diff, the stored key and endpoint are
                        // loaded so that a model change alone can still be validated.
                        JSONObject currentPlatformAIConfiguration = currentBean.optJSONObject("platform_ai_configuration");
                        if(currentPlatformAIConfiguration!=null){
                            apiKey=currentPlatformAIConfiguration.getString("api_key");
                            apiEndpoint=currentPlatformAIConfiguration.optString("api_endpoint");
                            oldEndpoint = apiEndpoint;
                        }
                    }

                    // getChangeInModel reports whether the bean changes the selected model and
                    // gives the model's name and identifier.
                    JSONObject modelChanges = PlatformAIUtil.getChangeInModel(currentBean,vendorName);
                    boolean changeInModel = modelChanges.optBoolean("is_model_changed");
                    if(changeInModel){
                        String modelName = modelChanges.optString("current_model_name").toLowerCase();
                        boolean isAgentSupportedModel = AGENT_SUPPORTED_MODELS.contains(modelName);
                        // Example: a change to a model named "GPT-4O" becomes "gpt-4o", which is
                        // not in the list, so any active agent use case blocks the change.
                        if(!isAgentSupportedModel){
                            // When the request names its own agent use cases, those are checked;
                            // otherwise the use cases already assigned a vendor are checked.
                            if(currentBean.has("agent_use_cases") ){
                                JSONArray agentUseCasesArray = currentBean.getJSONArray("agent_use_cases");
                                if(!agentUseCasesArray.isEmpty()){
                                    JSONObject useCasesList = PlatformAIUtil.getAIUseCaseDetails(); // gives list of all usecases
                                    StringBuilder agentUseCasesBuilder = new StringBuilder();
                                    for (Object useCaseInternalName : agentUseCasesArray) {
                                        JSONObject useCaseObj = useCasesList.optJSONObject((String) useCaseInternalName);
                                        // An unknown use-case name is rejected before any mismatch
                                        // message is built.
                                        if(useCaseObj==null){
                                            throw new SDPAPIException(4001,"agent_use_cases");
                                        }
                                        agentUseCasesBuilder.append(",").append(SDPAPIUtil.getI18NString(
                                                useCaseObj.optString("platform_ai_usecase_display_name")));
                                    }
                                    // Each name is appended after a leading comma, so a length
                                    // above one means at least one name was added; substring(1)
                                    // drops that first comma.
                                    if (agentUseCasesBuilder.length() > 1) {
                                        throw new SDPAPIException("azureoai.agent.model.mismatch",
                                                new Object[]{agentUseCasesBuilder.substring(1),modelName},4001,"platform_ai_usecases");
                                    }
                                }
                            }
                            else{
                                JSONObject useCasesList = PlatformAIUtil.getAIUseCaseDetails(); // gives list of all usecases
                                List<String> agentUsecases = PlatformAIUtil.getAgentUsecasesList();
                                // post_incident_review is exempt from the model restriction and is
                                // removed before matching.
                                agentUsecases.remove("post_incident_review");
                                StringBuilder agentUseCasesBuilder = new StringBuilder();
                                for (String useCaseInternalName : useCasesList.keySet()) {
                                    if (agentUsecases.contains(useCaseInternalName)
                                        && useCasesList.getJSONObject(useCaseInternalName).optLong("platform_ai_vendor_id") != 0) {
                                        agentUseCasesBuilder.append(",")
                                            .append(SDPAPIUtil.getI18NString(useCasesList.getJSONObject(useCaseInternalName).optString("platform_ai_usecase_display_name")));
                                    }
                                }
                                if (agentUseCasesBuilder.length() > 1) {
                                    throw new SDPAPIException("azureoai.agent.model.mismatch",
                                        new Object[]{agentUseCasesBuilder.substring(1),modelName},4001,"platform_ai_usecases");
                                }
                            }

                        }
                    }

                    // Live validation runs only when credentials or the model changed; otherwise
                    // only the use-case check below may run.
                    if((configurationChanged || modelChanges.optBoolean("is_model_changed"))){
                        JSONObject validateVendorConfig = new JSONObject();
                        validateVendorConfig.put("api_key", apiKey);
                        validateVendorConfig.put("api_endpoint", apiEndpoint);
                        validateVendorConfig.put("model", modelChanges.optString("current_model"));
                        validateVendorConfig.put("vendor_name", vendorName);

                        // A missing or empty stored endpoint is replaced by a fixed default, so a
                        // first-time endpoint is compared against that default.
                        oldEndpoint = oldEndpoint != null && !oldEndpoint.isEmpty() ? oldEndpoint : "https://test.openai.azure.com/";

                        // The endpoint is compared case-insensitively, and any change is pushed
                        // through updateAzureOpenAIEndpoint before the configuration test runs.
                        if (!apiEndpoint.equalsIgnoreCase(oldEndpoint)) {
                            PlatformAIUtil.updateAzureOpenAIEndpoint(apiEndpoint);
                        }

                        JSONObject validationResult = PlatformAIUtil.validateAIVendorConfiguration(validateVendorConfig);
                        if(!validationResult.getBoolean("is_valid")){
                            throw new SDPAPIException(validationResult.getString("error_message"),4001,validationResult.getString("error_field"));
                        }
                        // As in the other branch, the bean keeps the decrypted key that passed
                        // validation.
                        currentBean.getJSONObject("platform_ai_configuration").put("api_key",apiKey);
                    }
                    else if(apiRequest.operation == EntityOperation.UPDATE && currentBean.has("platform_ai_usecases")){
                        JSONArray useCasesArray = currentBean.optJSONArray("platform_ai_usecases");
                        if(!useCasesArray.isEmpty()){
                            Map<String, Boolean> useCaseStatusMap = new HashMap<>();
                            Map<String, String> useCaseDisplayNameMap = new HashMap<>();
                            for(Object object : useCasesArray){
                                JSONObject useCaseObject = (JSONObject)object;
                                Long useCaseId = useCaseObject.getLong("id");
                                // A use case counts as enabled when it has a non-null vendor_id.
                                boolean isEnabled = useCaseObject.has("vendor_id") && !useCaseObject.get("vendor_id").equals(JSONObject.NULL);
                                JSONObject useCaseObj = PlatformAIUtil.getAIUseCaseName(useCaseId);
                                String useCaseName = useCaseObj.optString("platform_ai_usecase_internal_name");
                                String displayKey = useCaseObj.optString("platform_ai_usecase_display_name");
                                // Maps are keyed by internal name, so two entries with the same
                                // use case keep only the later status and display name.
                                useCaseStatusMap.put(useCaseName, isEnabled);
                                useCaseDisplayNameMap.put(useCaseName, SDPAPIUtil.getI18NString(displayKey));
                            }
                            List<String> agentUsecases = PlatformAIUtil.getAgentUsecasesList();
                            agentUsecases.remove("post_incident_review");

                            StringBuilder unsupportedUsecases = new StringBuilder();
                            String currentModelName = "";
                            JSONObject currentModel = PlatformAIUtil.getCurrentModel(vendorName);
                            // With no current model, nothing is checked here and the update
                            // passes.
                            if (!currentModel.isEmpty()) {
                                currentModelName = currentModel.optString("name");
                                boolean isAgentSupportedModel = AGENT_SUPPORTED_MODELS.contains(currentModelName.toLowerCase());
                                for (String useCaseName : useCaseStatusMap.keySet()) {
                                    if (agentUsecases.contains(useCaseName) && useCaseStatusMap.get(useCaseName)) {
                                        if (!isAgentSupportedModel) {
                                            unsupportedUsecases.append(",").append(useCaseDisplayNameMap.get(useCaseName));
                                        }
                                    }
                                }
                                // The error arguments are the model name first and then the
                                // comma-joined use-case names.
                                if (unsupportedUsecases.length() > 0) {
                                    throw new SDPAPIException("zia.askzia.model.mismatch", new Object[]{currentModelName, unsupportedUsecases.substring(1)}, 4001, "platform_ai_usecases");
                                }
                            }
                        }
                    }
                }

            }
            else if (apiRequest.entity.getName().equals("platform_ai_usecase")) {
                // Only updates that change at least one field are checked; adds and empty updates
                // pass.
                if(apiRequest.operation.equals(EntityOperation.UPDATE) && diff.size()>0){
                    String currentUseCaseName = currentBean.getString("name");
                    // A use case is always updated as a sub-request, and this cast depends on
                    // that.
                    APIRequest parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
                    // The onLicenseUpdate transient flag on the parent request skips the
                    // agent-availability check; when the flag is absent it counts as false.
                    boolean fromLicenseUpdateCall = parentRequest.getTransientValue("onLicenseUpdate")!=null?(Boolean) parentRequest.getTransientValue("onLicenseUpdate"):false;
                    if(PlatformAIUtil.getAgentUsecasesList().contains(currentUseCaseName) && !fromLicenseUpdateCall){
                        if(!AIUtil.isZiaAgentEnabled()){
                            throw new SDPAPIException(4001, currentUseCaseName+" is not supported");
                        }
                    }
                    // A use case that has a vendor may be saved only while that vendor is enabled.
                    if (!currentBean.get("vendor_id").equals(JSONObject.NULL)) {
                        Long vendorId = currentBean.getJSONObject("vendor_id").getLong("id");
                        if(!PlatformAIUtil.getAIVendor(vendorId).optBoolean("is_enabled")){
                            throw new SDPAPIException("Vendor is not enabled", 4001, "vendor_id");
                        }
                    }
                    // The two prediction use cases keep a fixed scope, so any scope change on them
                    // is rejected with code 4009.
                    if(diff.containsKey("scope") && ("approval_prediction".equals(currentBean.get("name")) || "reopen_prediction".equals(currentBean.get("name")))){
                       throw new SDPAPIException(4009, "scope");
                    }
                }
            }
            else if ("platform_ai_model".equals(apiRequest.entity.getName())) {
                // Models are sub-entities of a vendor, so the vendor id comes from the parent
                // request.
                APIRequest parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
                Long vendorId = parentRequest.entityId;
                String vendorName = PlatformAIUtil.getAIVendor(vendorId).optString("name");
                if("Chat GPT".equalsIgnoreCase(vendorName)){
                    LOGGER.log(Level.SEVERE, "Model CUD is not allowed for ChatGPT vendor");
                    throw new SDPAPIException(4001, "models");
                }
                if (apiRequest.operation.equals(EntityOperation.ADD)) {
                    JSONArray aiModels = PlatformAIUtil.getAIModels(vendorName);
                    // More than two existing models means an extra model was already added, so a
                    // further add is rejected.
                    if(aiModels.length() > 2) {
                        LOGGER.log(Level.SEVERE, "Already a new model is added. So, model add is not allowed now");
                        throw new SDPAPIException(4001, "models");
                    }
                    String apiName = currentBean.optString("api_name");
                    if(apiName.isEmpty()){
                        LOGGER.log(Level.SEVERE, "Model name is not provided");
                        throw new SDPAPIException(4001, "api_name");
                    }
                }
                else if (apiRequest.operation.equals(EntityOperation.UPDATE) && diff.containsKey("name")){
                    FieldDiff modelDiff = diff.get("name");
                    String oldValue = (String) modelDiff.getOldValue();
                    // The two base model names cannot be renamed; other model names may change
                    // freely.
                    if("gpt-4o-mini".equalsIgnoreCase(oldValue) || "gpt-3.5-turbo".equalsIgnoreCase(oldValue)){
                        LOGGER.log(Level.SEVERE, "Edit on default base model is not allowed");
                        throw new SDPAPIException(4001, "models");
                    }
                }
            }
            // Reached when every branch passed, including entities none of the branches handle.
            return true;
        }
        return false;
    }
}
