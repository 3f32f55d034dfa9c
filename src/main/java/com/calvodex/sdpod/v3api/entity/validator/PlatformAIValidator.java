/*
 * Validates changes to three AI-related entities, picked by the request's entity name: vendors,
 * use cases and models. For a vendor, the stored vendor name picks a branch. That branch works out
 * the effective API key and/or endpoint from the configuration diff (new value, then old value,
 * then the stored bean). It calls PlatformAIUtil.validateAIVendorConfiguration only when the
 * configuration or the selected model changed. A valid result writes the decrypted key back into
 * currentBean and may set a transient flag on the request. Use-case and model checks read a parent
 * request, so those entities must arrive as sub-requests. Broken rules raise SDPAPIException;
 * validate returns false only when the superclass check fails.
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

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlatformAIValidator extends DefaultEntityValidator {

    private static final Logger LOGGER = Logger.getLogger(PlatformAIValidator.class.getName());

    public PlatformAIValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // The inherited checks run first; when they fail nothing below runs and the method returns
        // false.
        if (super.validate(diff, currentBean, apiRequest)) {
            if (apiRequest.entity.getName().equals("platform_ai_vendor")) {
                // For a vendor request the entityId is the vendor id, and the vendor's stored name
                // decides which branch below runs.
                Long vendorId = apiRequest.entityId;
                String vendorName = PlatformAIUtil.getAIVendor(vendorId).optString("name");

                // A diff holding only is_enabled just turns the vendor on or off, so credentials
                // are not checked; a diff with is_enabled plus any other field still goes through
                // the vendor branches.
                if (diff.size() == 1 && diff.containsKey("is_enabled")) {
                    return true;
                }

                // This vendor needs an API key and an organization id, and its checks run only
                // when the diff touches platform_ai_configuration.
                if ("Chat GPT".equalsIgnoreCase(vendorName)) {
                    if (diff.containsKey("platform_ai_configuration")) {
                        FieldDiff platformAIConfigurationDiff = diff.get("platform_ai_configuration");
                        EntityBeanObject newValue = (EntityBeanObject) platformAIConfigurationDiff.getNewValue();
                        // The old value is used only when it is an EntityBeanObject; otherwise it
                        // counts as null and every fallback below yields null.
                        EntityBeanObject oldValue = platformAIConfigurationDiff.getOldValue() instanceof EntityBeanObject ? (EntityBeanObject) platformAIConfigurationDiff.getOldValue() : null;
                        // Validation is skipped only when the new value carries an id and neither
                        // credential; a new value without an id always goes on to validation.
                        if (newValue.has("id") && !newValue.has("api_key") && !newValue.has("organization_id")) {
                            // no change in api key and organization id
                            return true;
                        }
                        // values not present in the new configuration are taken from the old one
                        String apiKey = newValue.has("api_key") ? SecurityUtil.getInstance().decryptDataWithRSA(newValue.getString("api_key")) : (oldValue != null ? oldValue.getString("api_key") : null);
                        // Only the API key arrives RSA-encrypted and is decrypted; the
                        // organization id is used exactly as sent or stored.
                        String organizationId = newValue.has("organization_id") ? newValue.getString("organization_id") : (oldValue != null ? oldValue.getString("organization_id") : null);
                        // A value missing from both the new and the old configuration aborts with
                        // error 4001 on platform_ai_configuration.
                        if (apiKey == null || organizationId == null) {
                            LOGGER.log(Level.SEVERE, "API Key or Organization ID is null");
                            throw new SDPAPIException(4001, "platform_ai_configuration");
                        }

                        JSONObject validateVendorConfig = new JSONObject();
                        validateVendorConfig.put("api_key", apiKey);
                        validateVendorConfig.put("organization_id", organizationId);
                        // This branch always validates against one fixed model name rather than
                        // the model selected for the vendor.
                        validateVendorConfig.put("model", "gpt-3.5-turbo");
                        validateVendorConfig.put("vendor_name", vendorName);
                        // The flag only tells whether currentBean has an agent_use_cases key, not
                        // what that key holds.
                        validateVendorConfig.put("is_agent_usecase_enabled", currentBean.has("agent_use_cases"));

                        // The result is read for is_valid, error_message and error_field, and
                        // optionally agent_usecases_auto_disabled; a result without is_valid makes
                        // getBoolean throw.
                        JSONObject validationResult = PlatformAIUtil.validateAIVendorConfiguration(validateVendorConfig);
                        if (!validationResult.getBoolean("is_valid")) {
                            throw new SDPAPIException(validationResult.getString("error_message"), 4001, validationResult.getString("error_field"));
                        }
                        // The decrypted key replaces whatever key the bean held, so the bean goes
                        // on with the plain key; this needs currentBean to hold a
                        // platform_ai_configuration object.
                        currentBean.getJSONObject("platform_ai_configuration").put("api_key", apiKey);
                        if (validationResult.optBoolean("agent_usecases_auto_disabled")) {
                            // Marks the request so later handling of it can see that the vendor
                            // check turned agent use cases off.
                            apiRequest.setTransientValue("agentUsecasesAutoDisabled", true);
                        }
                    }
                } else if ("Azure OpenAI".equalsIgnoreCase(vendorName) || "SiliconFlow".equalsIgnoreCase(vendorName)) {
                    // Shared branch for two vendors that need both an API key and an endpoint;
                    // configurationChanged turns true only when the diff brings a new key or
                    // endpoint.
                    boolean configurationChanged = false;
                    String apiKey = null;
                    String apiEndpoint = null;
                    // oldEndpoint is left null when a new endpoint is sent, which is how a changed
                    // endpoint is told apart further down.
                    String oldEndpoint = null;
                    if (diff.containsKey("platform_ai_configuration")) {
                        FieldDiff platformAIConfigurationDiff = diff.get("platform_ai_configuration");
                        EntityBeanObject newValue = (EntityBeanObject) platformAIConfigurationDiff.getNewValue();
                        EntityBeanObject oldValue = platformAIConfigurationDiff.getOldValue() instanceof EntityBeanObject ? (EntityBeanObject) platformAIConfigurationDiff.getOldValue() : null;
                        if (newValue.has("id") && !newValue.has("api_key") && !newValue.has("api_endpoint")) {
                            // no change in api key and endpoint
                            configurationChanged = false;
                            // With no old value the key and endpoint stay null here, and no
                            // exception is raised on this path.
                            if (oldValue != null) {
                                apiKey = oldValue.getString("api_key");
                                apiEndpoint = oldValue.getString("api_endpoint");
                                oldEndpoint = apiEndpoint;
                            }
                        } else {
                            configurationChanged = true;
                            // A sent key is RSA-decrypted; an unsent one falls back to the old
                            // value's stored key, which is used as is.
                            apiKey = newValue.has("api_key") ? SecurityUtil.getInstance().decryptDataWithRSA(newValue.getString("api_key")) : (oldValue != null ? oldValue.getString("api_key") : null);
                            if (newValue.has("api_endpoint")) {
                                apiEndpoint = newValue.getString("api_endpoint");
                            } else {
                                apiEndpoint = oldValue != null ? oldValue.getString("api_endpoint") : null;
                                // The endpoint came from the old value, so it is also recorded as
                                // the old endpoint and counts as unchanged.
                                oldEndpoint = apiEndpoint;
                            }
                            apiEndpoint = newValue.has("api_endpoint") ? newValue.getString("api_endpoint") : (oldValue != null ? oldValue.getString("api_endpoint") : null);
                            // Both values must be known once the configuration changed; e.g. a new
                            // key with no endpoint in either value fails with 4001.
                            if (apiKey == null || apiEndpoint == null) {
                                LOGGER.log(Level.SEVERE, "API Key or API Endpoint is null");
                                throw new SDPAPIException(4001, "platform_ai_configuration");
                            }
                        }
                    } else {
                        // Without a configuration diff the stored key and endpoint are used, so a
                        // model change alone can still be validated with them.
                        JSONObject currentPlatformAIConfiguration = currentBean.optJSONObject("platform_ai_configuration");
                        if (currentPlatformAIConfiguration != null) {
                            apiKey = currentPlatformAIConfiguration.getString("api_key");
                            apiEndpoint = currentPlatformAIConfiguration.optString("api_endpoint");
                            oldEndpoint = apiEndpoint;
                        }
                    }
                    // getChangeInModel reports is_model_changed and current_model for the bean; a
                    // model change is enough to trigger validation even when the credentials stay
                    // the same.
                    JSONObject modelChanges = PlatformAIUtil.getChangeInModel(currentBean, vendorName);
                  	if (configurationChanged || modelChanges.optBoolean("is_model_changed")) {
                     	JSONObject validateVendorConfig = new JSONObject();
                      	validateVendorConfig.put("api_key", apiKey);
                      	validateVendorConfig.put("api_endpoint", apiEndpoint);
                      	// Unlike the first vendor branch, the model sent here is the one currently
                      	// selected for the vendor.
                      	validateVendorConfig.put("model", modelChanges.optString("current_model"));
                      	validateVendorConfig.put("vendor_name", vendorName);
                      	validateVendorConfig.put("is_agent_usecase_enabled", currentBean.has("agent_use_cases"));

                      	// An unset or empty old endpoint is swapped for a fixed default URL before
                      	// comparison, so a new endpoint equal to that default is not sent to
                      	// updateApiEndpoint.
                      	oldEndpoint = (oldEndpoint == null || oldEndpoint.isEmpty()) ? "https://test.openai.azure.com/" : oldEndpoint;
                    	// The comparison ignores case, so an endpoint that differs from the old
                    	// one only in letter case is not pushed; the update happens before the
                    	// validation call below.
                    	if(!apiEndpoint.equalsIgnoreCase(oldEndpoint)) {
                            PlatformAIUtil.updateApiEndpoint(apiEndpoint, vendorName);
                      	}

                      	JSONObject validationResult = PlatformAIUtil.validateAIVendorConfiguration(validateVendorConfig);
                      	if (!validationResult.getBoolean("is_valid")) {
                            throw new SDPAPIException(validationResult.getString("error_message"), 4001, validationResult.getString("error_field"));
                      	}
                      	// As in the first branch, the decrypted or stored key is put into the
                      	// bean's platform_ai_configuration before the save continues.
                      	currentBean.getJSONObject("platform_ai_configuration").put("api_key", apiKey);
                      	if (validationResult.optBoolean("agent_usecases_auto_disabled")) {
                        	apiRequest.setTransientValue("agentUsecasesAutoDisabled", true);
                      	}
                  	} else if (apiRequest.operation == EntityOperation.UPDATE && currentBean.has("platform_ai_usecases")) {
                        JSONArray useCasesArray = currentBean.optJSONArray("platform_ai_usecases");
                        if (!useCasesArray.isEmpty()) {
                            Map<String, Boolean> useCaseStatusMap = new HashMap<>();
                            Map<String, String> useCaseDisplayNameMap = new HashMap<>();
                            for (Object object : useCasesArray) {
                                JSONObject useCaseObject = (JSONObject) object;
                                Long useCaseId = useCaseObject.getLong("id");
                                // A use case counts as enabled when it has a vendor_id that is not
                                // JSON null.
                                boolean isEnabled = useCaseObject.has("vendor_id") && !useCaseObject.get("vendor_id").equals(JSONObject.NULL);
                                // Each use case id is looked up for its internal and display
                                // names, and both maps are keyed by the internal name, so a
                                // repeated name keeps its last entry.
                                JSONObject useCaseObj = PlatformAIUtil.getAIUseCaseName(useCaseId);
                                String useCaseName = useCaseObj.optString("platform_ai_usecase_internal_name");
                                String displayKey = useCaseObj.optString("platform_ai_usecase_display_name");
                                useCaseStatusMap.put(useCaseName, isEnabled);
                                // The display name is stored as its localized string, resolved
                                // from the display key through SDPAPIUtil.getI18NString.
                                useCaseDisplayNameMap.put(useCaseName, SDPAPIUtil.getI18NString(displayKey));
                            }
                        }
                    }
                } else if ("Google AI".equalsIgnoreCase(vendorName) || "DeepSeek".equalsIgnoreCase(vendorName)) {
                    // Shared branch for two vendors identified by API key alone; no endpoint is
                    // read, compared or sent.
                    boolean configurationChanged = false;
                    String apiKey = null;
                    if (diff.containsKey("platform_ai_configuration")) {
                        FieldDiff platformAIConfigurationDiff = diff.get("platform_ai_configuration");
                        EntityBeanObject newValue = (EntityBeanObject) platformAIConfigurationDiff.getNewValue();
                        EntityBeanObject oldValue = platformAIConfigurationDiff.getOldValue() instanceof EntityBeanObject ? (EntityBeanObject) platformAIConfigurationDiff.getOldValue() : null;
                        // Here the check is skipped when the new value has an id and no api_key,
                        // since the key is the only credential.
                        if (newValue.has("id") && !newValue.has("api_key")) {
                            // no change in api key
                            configurationChanged = false;
                            if (oldValue != null) {
                                apiKey = oldValue.getString("api_key");
                            }
                        } else {
                            configurationChanged = true;
                            // Same key rule as above: a sent key is decrypted, otherwise the old
                            // stored key is reused.
                            apiKey = newValue.has("api_key") ? SecurityUtil.getInstance().decryptDataWithRSA(newValue.getString("api_key")) : (oldValue != null ? oldValue.getString("api_key") : null);
                            if (apiKey == null) {
                                LOGGER.log(Level.SEVERE, "API Key is null");
                                throw new SDPAPIException(4001, "platform_ai_configuration");
                            }
                        }
                    } else {
                        JSONObject currentPlatformAIConfiguration = currentBean.optJSONObject("platform_ai_configuration");
                        if (currentPlatformAIConfiguration != null) {
                            // Without a configuration diff the stored key is used, so a model
                            // change can still be validated.
                            apiKey = currentPlatformAIConfiguration.getString("api_key");
                        }
                    }

                    JSONObject modelChanges = PlatformAIUtil.getChangeInModel(currentBean, vendorName);
                    // Validation runs only when the key was sent or the selected model changed.
                    if (configurationChanged || modelChanges.optBoolean("is_model_changed")) {
                        JSONObject validateVendorConfig = new JSONObject();
                        validateVendorConfig.put("api_key", apiKey);
                        validateVendorConfig.put("model", modelChanges.optString("current_model"));
                        validateVendorConfig.put("vendor_name", vendorName);
                        validateVendorConfig.put("is_agent_usecase_enabled", currentBean.has("agent_use_cases"));

                        JSONObject validationResult = PlatformAIUtil.validateAIVendorConfiguration(validateVendorConfig);
                        if (!validationResult.getBoolean("is_valid")) {
                            throw new SDPAPIException(validationResult.getString("error_message"), 4001, validationResult.getString("error_field"));
                        }
                        // The key used for validation is written into the bean, replacing the
                        // encrypted key sent by the client.
                        currentBean.getJSONObject("platform_ai_configuration").put("api_key", apiKey);
                        if (validationResult.optBoolean("agent_usecases_auto_disabled")) {
                            apiRequest.setTransientValue("agentUsecasesAutoDisabled", true);
                        }
                    }
                } else if (vendorName.startsWith("Local LLM")) {
                  	// Any vendor whose name starts with this prefix takes this branch; it uses
                  	// only an endpoint, with no API key.
                  	boolean configurationChanged = false;
                  	String apiEndpoint = null;
                  	String oldEndpoint = null;
                  	if (diff.containsKey("platform_ai_configuration")) {
                      	FieldDiff platformAIConfigurationDiff = diff.get("platform_ai_configuration");
                      	EntityBeanObject newValue = (EntityBeanObject) platformAIConfigurationDiff.getNewValue();
                      	EntityBeanObject oldValue = platformAIConfigurationDiff.getOldValue() instanceof EntityBeanObject ? (EntityBeanObject) platformAIConfigurationDiff.getOldValue() : null;
                      	// An existing configuration with no new endpoint keeps the old one, and
                      	// configurationChanged stays false.
                      	if (newValue.has("id") && !newValue.has("api_endpoint")) {
                           	// no change in endpoint
                           	if (oldValue != null) {
                                apiEndpoint = oldValue.getString("api_endpoint");
                              	oldEndpoint = apiEndpoint;
                           	}
                       	} else {
                           	configurationChanged = true;
                        	if (newValue.has("api_endpoint")) {
                                apiEndpoint = newValue.getString("api_endpoint");
                           	} else {
                                apiEndpoint = oldValue != null ? oldValue.getString("api_endpoint") : null;
                              	// The endpoint came from the old value, so it is also recorded as
                              	// the old endpoint and counts as unchanged.
                              	oldEndpoint = apiEndpoint;
                            }
                         	if (apiEndpoint == null) {
                             	LOGGER.log(Level.SEVERE, "API Endpoint is null");
                             	throw new SDPAPIException(4001, "platform_ai_configuration");
                          	}
                       	}
                   } else {
                    	JSONObject currentPlatformAIConfiguration = currentBean.optJSONObject("platform_ai_configuration");
                     	if (currentPlatformAIConfiguration != null) {
                      		// Here the endpoint comes from the bean but oldEndpoint stays null, so
                      		// if a model change triggers validation the stored endpoint is pushed
                      		// again.
                      		apiEndpoint = currentPlatformAIConfiguration.optString("api_endpoint");
                       	}
               		}

                  	// Model changes are looked up under the fixed prefix name rather than the full
                  	// vendor name, unlike the other branches.
                  	JSONObject modelChanges = PlatformAIUtil.getChangeInModel(currentBean, "Local LLM");
                   	if (configurationChanged || modelChanges.optBoolean("is_model_changed")) {
                       	JSONObject validateVendorConfig = new JSONObject();
                     	validateVendorConfig.put("api_endpoint", apiEndpoint);
                      	validateVendorConfig.put("model", modelChanges.optString("current_model"));
                      	validateVendorConfig.put("vendor_name", vendorName);
                      	validateVendorConfig.put("is_agent_usecase_enabled", currentBean.has("agent_use_cases"));

                     	// Unlike the key-and-endpoint branch there is no default here: a null
                     	// oldEndpoint always triggers the endpoint update, e.g. when a new
                     	// endpoint is sent.
                     	if (oldEndpoint == null || !apiEndpoint.equalsIgnoreCase(oldEndpoint)) {
                         	PlatformAIUtil.updateApiEndpoint(apiEndpoint, vendorName);
                      	}

               			JSONObject validationResult = PlatformAIUtil.validateAIVendorConfiguration(validateVendorConfig);
                      	if (!validationResult.getBoolean("is_valid")) {
                        	throw new SDPAPIException(validationResult.getString("error_message"), 4001, validationResult.getString("error_field"));
                      	}
                      	// No key is written back into the bean in this branch, since none is used.
                      	if (validationResult.optBoolean("agent_usecases_auto_disabled")) {
                        	apiRequest.setTransientValue("agentUsecasesAutoDisabled", true);
                      	}
                   	}
                }
            } else if (apiRequest.entity.getName().equals("platform_ai_usecase")) {
                // Use-case checks run only for updates with at least one changed field.
                if (apiRequest.operation.equals(EntityOperation.UPDATE) && diff.size() > 0) {
                    String currentUseCaseName = currentBean.getString("name");
                    // The cast needs the use case to come as a sub-request; the parent request is
                    // used below both for a flag and as a cache.
                    APIRequest parentRequest = ((APIRequest.SubApiRequest)apiRequest).getParentRequest();
                    // The license-update flag on the parent lets agent use cases skip the
                    // agent-feature check; a missing flag counts as false.
                    boolean fromLicenseUpdateCall = parentRequest.getTransientValue("onLicenseUpdate") != null && (Boolean) parentRequest.getTransientValue("onLicenseUpdate");
                    if (PlatformAIUtil.getAgentUsecasesList().contains(currentUseCaseName) && !fromLicenseUpdateCall) {
                        // Outside a license update, an agent use case can be updated only while
                        // the agent feature reported by AIUtil is on.
                        if (!AIUtil.isZiaAgentEnabled()) {
                            throw new SDPAPIException(4001, currentUseCaseName + " is not supported");
                        }
                    }
                    // A vendor_id of JSON null means no vendor is assigned and the vendor checks
                    // are skipped; otherwise it must be an object holding an id.
                    if (!currentBean.get("vendor_id").equals(JSONObject.NULL)) {
                        Long vendorId = currentBean.getJSONObject("vendor_id").getLong("id");
                        // A use case cannot be pointed at, or kept on, a vendor that is not
                        // enabled.
                        if (!PlatformAIUtil.getAIVendor(vendorId).optBoolean("is_enabled")) {
                            throw new SDPAPIException("Vendor is not enabled", 4001, "vendor_id");
                        }
                        if (PlatformAIUtil.getAgentUsecasesList().contains(currentUseCaseName)) {
                            String vendorName = PlatformAIUtil.getAIVendor(vendorId).optString("name");
                            JSONObject currentModel = PlatformAIUtil.getCurrentModel(vendorName);
                            // The model's api_name is preferred and its name is the fallback; when
                            // both are empty the tool-call check is skipped.
                            String modelApiName = currentModel.optString("api_name");

                            if (modelApiName.isEmpty()) {
                              	modelApiName = currentModel.optString("name");
                            }

                            if (!modelApiName.isEmpty()) {
                                // The answer is cached on the parent request per vendor and model,
                                // so the agent use cases in one parent request share one
                                // verifyToolCallSupport call; e.g. vendor V and model m give key
                                // toolCallSupport_V_m.
                                String toolCallCacheKey = "toolCallSupport_" + vendorName + "_" + modelApiName;
                                Boolean toolCallSupported = (Boolean) parentRequest.getTransientValue(toolCallCacheKey);

                                if (toolCallSupported == null) {
                                    try {
                                        toolCallSupported = PlatformAIUtil.verifyToolCallSupport(vendorName, modelApiName);
                                        parentRequest.setTransientValue(toolCallCacheKey, toolCallSupported);
                                    } catch (Exception e) {
                                        // Any failure of the check is logged and reported as a
                                        // generic localized 4001 error on platform_ai_usecases
                                        // rather than passed on.
                                        LOGGER.log(Level.SEVERE,"Exception occurred while validating the tool call support of model", e);
                                        throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.vulnerability.error.unknownexception.msg"), 4001, "platform_ai_usecases");
                                    }
                                }

                                // A model without tool-call support blocks agent use cases on that
                                // vendor.
                                if (!toolCallSupported) {
                                    throw new SDPAPIException(SDPAPIUtil.getI18NString("platformai.agent.toolcall.usecase.enable.blocked"), 4001, "platform_ai_usecases");
                                }
                            }
                        }
                    }
                    // System-scoped use cases keep their scope: any scope change on them is
                    // refused with error 4009.
                    if (diff.containsKey("scope") && PlatformAIUtil.getSystemScopedUseCases().contains(currentBean.get("name"))) {
                        throw new SDPAPIException(4009, "scope");
                    }
                }
            } else if ("platform_ai_model".equals(apiRequest.entity.getName())) {
                // Models are handled under a vendor, so the parent request's entityId is the
                // vendor id.
                APIRequest parentRequest = ((APIRequest.SubApiRequest)apiRequest).getParentRequest();
	                Long vendorId = parentRequest.entityId;
	                String vendorName = PlatformAIUtil.getAIVendor(vendorId).optString("name");

                  	// For the vendor of the first vendor branch, models cannot be added, edited or
                  	// deleted, whatever the operation.
                  	if ("Chat GPT".equalsIgnoreCase(vendorName)) {
                			LOGGER.log(Level.SEVERE, "Model CUD is not allowed for ChatGPT vendor");
                  		throw new SDPAPIException(4001, "models");
	                }

                // Adding is refused once the vendor has any model whose name ends in -other; e.g.
                // models [a, b-other] block every further add.
                if (apiRequest.operation.equals(EntityOperation.ADD)) {
                      JSONArray aiModels = PlatformAIUtil.getAIModels(vendorName);
                      int aiModelsLength = aiModels.length();
                      for (int i = 0; i < aiModelsLength; i++) {
                          JSONObject existingModel = aiModels.getJSONObject(i);
                          //Add API should not be allowed if any -other model already exists
                          String existingModelName = existingModel.optString("name", "");
                          if (existingModelName.endsWith("-other")) {
                              LOGGER.log(Level.SEVERE, "A custom model (-other) is already added. So, model add is not allowed now");
                              throw new SDPAPIException(4001, "models");
	                        }
                      	}

                        // An added model must carry a non-empty api_name.
                        String apiName = currentBean.optString("api_name");
                        if (apiName.isEmpty()) {
                            LOGGER.log(Level.SEVERE, "Model name is not provided");
                            throw new SDPAPIException(4001, "api_name");
                        }
	              	} else if (apiRequest.operation.equals(EntityOperation.UPDATE) && diff.containsKey("name")) {
                    			FieldDiff modelDiff = diff.get("name");
                      		String oldValue = (String) modelDiff.getOldValue();
	                      	// Renaming either of two fixed default model names is refused; the
	                      	// check uses the old name and ignores case.
	                      	if ("gpt-4o-mini".equalsIgnoreCase(oldValue) || "gpt-3.5-turbo".equalsIgnoreCase(oldValue)) {
                          	LOGGER.log(Level.SEVERE, "Edit on default base model is not allowed");
	                          throw new SDPAPIException(4001, "models");
	                      	}
                	}
            }
            // Entity names matched by none of the branches, and requests that passed every check,
            // are accepted.
            return true;
        }
        return false;
    }
}
