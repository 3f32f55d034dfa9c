package com.calvodex.servicedesk.platformai;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.I18NUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.mcp.enums.MCPAgentsEnum;
import com.calvodex.servicedesk.mcp.util.MCPServiceUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.platformai.prompt.PromptManager;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.utils.SDConfigurationUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;
import com.zoho.platformai.ai.connector.AIClientConnector;
import com.zoho.platformai.ai.constants.PlatformAIConstants;
import com.zoho.platformai.pii.PIIMaskingHandler;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PlatformAIUtil {

	private static final Logger LOGGER = Logger.getLogger(PlatformAIUtil.class.getName());
	/**
	 * Matches vendor names of the form "Local LLM-<name>", ignoring case, and captures everything
	 * after the first "Local LLM-"; for example "Local LLM-Phi" gives "Phi" and "local llm-Phi"
	 * gives the same, while "Local LLM" with no dash does not match.
	 */
	private static final Pattern LOCAL_LLM_NAME_PATTERN = Pattern.compile("^Local LLM-(.*)$", Pattern.CASE_INSENSITIVE);
	/**
	 * Shortest number collectIdFieldValues keeps from JSON id fields, so "id": 123 (three digits)
	 * is not protected and is left to the PII masker, while "id": 1234 is kept.
	 */
	private static final int MIN_PROTECTED_ID_LENGTH = 4;
	/**
	 * Matches a JSON key named "id", or made of letters and underscores ending in "_id", followed
	 * by a number either quoted or bare; group 2 holds quoted digits and group 3 bare digits, so
	 * "request_id": "55123" yields 55123 from group 2 and "id": 7788 yields 7788 from group 3.
	 */
	private static final Pattern ID_FIELD_PATTERN = Pattern.compile(
			"\"(id|[a-z_]*_id)\"\\s*:\\s*(?:\"(\\d+)\"|(\\d+))", Pattern.CASE_INSENSITIVE);
	/**
	 * Matches a query parameter whose value is four or more digits, such as "?req=10042" or
	 * "&x=5000", capturing the number; the length rule lives in the regex, so "?p=12" is ignored.
	 */
	private static final Pattern URL_PARAM_ID_PATTERN = Pattern.compile("[?&]\\w+=(\\d{4,})");
	/**
	 * Matches free text such as "id: 5001", "ID#5001", "id=5001" or "id 5001"; the word boundary
	 * before "id" means "paid 5001" does not match because the "id" there follows a letter.
	 */
	private static final Pattern NATURAL_ID_PATTERN = Pattern.compile("\\bid\\s*[:#=]?\\s*(\\d{4,})", Pattern.CASE_INSENSITIVE);
	/**
	 * Built on first use by getPromptManager and then shared by every caller; it stays null when
	 * construction throws, so the next call to getPromptManager tries again.
	 */
	private static PromptManager promptManager;
	
	/**
	 * Internal names of the agent use cases. getAllAIUseCaseDetails(false) strips these names from
	 * its result, disableAgentUseCases selects rows with them, reinitializeAgentsForVendor walks
	 * them, and correctChatGPTModelMapping gives them a fixed model when no default is listed.
	 */
	public static final List<String> AGENT_USECASES_LIST = new ArrayList<>();
	
	static {
		AGENT_USECASES_LIST.add("ask_zia");
		AGENT_USECASES_LIST.add("post_incident_review");
		AGENT_USECASES_LIST.add("IncidentReviewSummariser");
		AGENT_USECASES_LIST.add("L1SupportAgent");
		AGENT_USECASES_LIST.add("RequestResolutionAgent");
	}
	
	/**
	 * Use cases whose scope removeAIVendorInUsecases leaves as it is when a vendor is removed;
	 * every other use case is reset to scope "All" there.
	 */
	private static final List<String> SYSTEM_SCOPED_USECASES = new ArrayList<>();
	static {
		SYSTEM_SCOPED_USECASES.add("ask_zia");
		SYSTEM_SCOPED_USECASES.add("post_incident_review");
		SYSTEM_SCOPED_USECASES.add("approval_prediction");
		SYSTEM_SCOPED_USECASES.add("reopen_prediction");
        SYSTEM_SCOPED_USECASES.add("IncidentReviewSummariser");
        SYSTEM_SCOPED_USECASES.add("L1SupportAgent");
        SYSTEM_SCOPED_USECASES.add("RequestResolutionAgent");
        SYSTEM_SCOPED_USECASES.add("smart_solution");
		SYSTEM_SCOPED_USECASES.add("sentimentanalysis");
	}
	
	/**
	 * Returns a fresh copy, so callers may add or remove entries without changing
	 * AGENT_USECASES_LIST.
	 */
	public static List<String> getAgentUsecasesList() {
		return new ArrayList<>(AGENT_USECASES_LIST);
	}
	
	/**
	 * Returns the list itself rather than a copy, so a caller that edits it changes which scopes
	 * removeAIVendorInUsecases preserves.
	 */
	public static List<String> getSystemScopedUseCases() {
		return SYSTEM_SCOPED_USECASES;
	}

	/**
	 * Default model name for each use case when the vendor checked by name in updateCurrentModel
	 * is active; correctChatGPTModelMapping matches these names against MODEL_NAME ignoring case,
	 * and use cases missing here fall back to the agent model or the general default.
	 */
	private static final Map<String, String> DEFAULT_CHATGPT_USECASE_MODEL_MAPPING = new HashMap<>();
	static {
		DEFAULT_CHATGPT_USECASE_MODEL_MAPPING.put("approval_prediction", "gpt-3.5-turbo");
		DEFAULT_CHATGPT_USECASE_MODEL_MAPPING.put("reopen_prediction", "gpt-3.5-turbo");
		DEFAULT_CHATGPT_USECASE_MODEL_MAPPING.put("solution_suggestion", "gpt-3.5-turbo");
		DEFAULT_CHATGPT_USECASE_MODEL_MAPPING.put("search_solution", "gpt-3.5-turbo");
		DEFAULT_CHATGPT_USECASE_MODEL_MAPPING.put("ask_ai", "gpt-3.5-turbo");
		DEFAULT_CHATGPT_USECASE_MODEL_MAPPING.put("reply_assistance", "gpt-3.5-turbo");
		DEFAULT_CHATGPT_USECASE_MODEL_MAPPING.put("write_assistance", "gpt-3.5-turbo");
		DEFAULT_CHATGPT_USECASE_MODEL_MAPPING.put("sentimentanalysis", "gpt-3.5-turbo");
		DEFAULT_CHATGPT_USECASE_MODEL_MAPPING.put("summarization", "gpt-4o-mini");
		DEFAULT_CHATGPT_USECASE_MODEL_MAPPING.put("template_prediction", "gpt-4o-mini");
		DEFAULT_CHATGPT_USECASE_MODEL_MAPPING.put("solution_suggestion_curation", "gpt-4o-mini");
		DEFAULT_CHATGPT_USECASE_MODEL_MAPPING.put("post_incident_review", "gpt-4o-mini");
		DEFAULT_CHATGPT_USECASE_MODEL_MAPPING.put("smart_solution", "gpt-4.1");
	}
	
	/**
	 * Sends one chat turn to the vendor named by platform_ai_vendor_id and returns {status,
	 * response}; it catches every exception, so callers always get an object. Required keys are
	 * platform_ai_vendor_id, platform_ai_usecase_id, platform_ai_model_name, platform_ai_endpoint,
	 * user_id and chat; chat_history, customPrompt, guardrails, isRegenerate, isMaxTokensRequired
	 * and moduleId are optional.
	 */
	public static JSONObject askPlatformAI(JSONObject inputObject) {

	    JSONObject responseObject = new JSONObject();
	    // Status starts as failure and is changed to success only when the vendor reply holds a
	    // data object; every exception keeps failure.
	    responseObject.put("status", "failure");
	    // Empty until the resource bundle is built, so a failure before that point (such as a
	    // missing required key) returns an empty response text.
	    String responseText = "";
	    SDResourceBundle bnd = null;

	    try {
	        Long platformAIVendorId = inputObject.getLong("platform_ai_vendor_id");
	        Long platformAIUseCaseId = inputObject.getLong("platform_ai_usecase_id");
	        String modelName = inputObject.getString("platform_ai_model_name");
	        // A model chosen from the free-text "other" option carries a "-other" suffix that the
	        // vendor must not see; the six characters are cut, so "llama3-other" becomes "llama3".
	        if (modelName != null && modelName.endsWith("-other")) {
				modelName = modelName.substring(0, modelName.length() - 6);
			}

	        String endpoint = inputObject.getString("platform_ai_endpoint");
	        Long userId = inputObject.getLong("user_id");

	        // Taken before vendor lookup and connector setup, so the recorded request time
	        // includes that preparation as well as the vendor call.
	        Long requestedTime = System.currentTimeMillis();

	        bnd = new SDResourceBundle(userId);
	        JSONObject vendorDetails = PlatformAIUtil.getAIVendor(platformAIVendorId);
	        // Preset to the localized error naming the vendor, so any later failure that does not
	        // set its own text still returns a readable message.
	        responseText = bnd.getString("zia.gpt.error", new String[]{vendorDetails.optString("name")});

	        // getJSONObject throws when the vendor has no configuration row, which ends in the
	        // catch with the localized error as response.
	        JSONObject configuration = getAIVendorConfiguration(platformAIVendorId);

	        // Must run before the AIClientConnector is created below, because it initializes the
	        // connector with this helpdesk's home path and proxy settings.
	        setProxyAndInitialize();

	        // Throws IllegalArgumentException for a vendor name no VendorConfig knows, which the
	        // catch turns into a failure response.
	        String aiVendor = getVendorInternalName(vendorDetails.optString("name"));

	        JSONObject messageObj = new JSONObject();
	        JSONArray chatArray = new JSONArray();
	        // The caller's JSONArray is used directly, so the new user turn appended below also
	        // appears in the caller's chat_history.
	        if (inputObject.has("chat_history")) {
	            chatArray = inputObject.getJSONArray("chat_history");
	        }

			// A fresh tag per call, "USERDATA_" plus the first 16 hex characters of a UUID, so
			// text inside the query cannot know the closing tag that the guardrail prompt refers
			// to.
			String securityTag = "USERDATA_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);

			String customPrompt;
			// The template that mentions context is used only when the caller supplies its own
			// prompt; otherwise the variant without context is chosen.
			if (inputObject.has("customPrompt")) {
				customPrompt = getPromptManager().getGuardrail("guardrails_prompt_injection");
			} else {
				customPrompt = getPromptManager().getGuardrail("guardrails_prompt_injection_without_context");
			}
			// The guardrail template receives the tag three times. It must hold no more than three
			// format specifiers, or String.format throws and the call ends in the catch as a
			// failure. The caller's customPrompt is appended after formatting, so its text is kept
			// as is.
			customPrompt = String.format(customPrompt, securityTag, securityTag, securityTag);
			customPrompt += inputObject.optString("customPrompt");
			
	        // The context field carries the instruction text for the model, kept apart from the
	        // user messages.
	        messageObj.put("context", customPrompt);
	        
	        String query = inputObject.getString("chat");
	        // Insertion order is kept so maskMessages numbers placeholders in the order IDs were
	        // found; a value found by more than one pattern is stored once.
	        Set<String> protectedValues = new LinkedHashSet<>();
	        // Only the current query is scanned for ID numbers; chat_history entries are neither
	        // scanned nor masked.
	        collectIdFieldValues(query, protectedValues);

	        // maskMessages returns a String for String input, so toString only restates it.
	        query = maskMessages(query, protectedValues).toString();

	        // The masked query sits between an opening and a closing tag on their own lines, for
	        // example "<USERDATA_x>", then the query, then "</USERDATA_x>", matching the tag the
	        // guardrail prompt names.
	        String content = "<" + securityTag + ">\n" + query + "\n</" + securityTag + ">";

	        chatArray.put(new JSONObject().put("role", "user").put("content", content));
	        messageObj.put("messages", chatArray);
	        
	        // Caller guardrails are placed in front of the existing context, so the final context
	        // reads guardrails, then the formatted guardrail template, then the caller's
	        // customPrompt.
	        if (inputObject.has("guardrails")) {
	        	String promptwithGuardrail = inputObject.optString("guardrails") + messageObj.optString("context");
	        	messageObj.put("context", promptwithGuardrail);
	        }
	        
	        AIClientConnector clientConnector = new AIClientConnector(aiVendor);
	        JSONObject tokenObj = new JSONObject();
	        // Only the local vendor whose internal name is compared here runs without an access
	        // token; every other vendor must have api_key in its configuration or getString throws
	        // and the call fails.
	        if (!aiVendor.equalsIgnoreCase("ollama")) {
	            tokenObj.put("access_token", configuration.getString("api_key"));
	        }
	        
	        // organization_id is sent only for the one internal name compared here and must then
	        // be present in the configuration.
	        if (aiVendor.equals("openai")) {
	        	tokenObj.put("organization_id", configuration.getString("organization_id"));
	        }
	        
	        // Regenerate requests get the temperature stored in the properties table, parsed from
	        // its string; a missing or non-numeric value throws and the call fails.
	        if (inputObject.optBoolean("isRegenerate")) {
	        	float temperature = Float.parseFloat(getPlatformAIProperties().getString("regenerate_temperature"));
	        	messageObj.put("temperature", temperature);
	        }
	        
	        // max_tokens is sent only on request and is parsed from the property string, so "2000"
	        // becomes 2000.
	        if (inputObject.optBoolean("isMaxTokensRequired")) {
	        	messageObj.put("max_tokens", Integer.parseInt(getPlatformAIProperties().getString("max_tokens")));
	        }
	        
	        // Sent on every call, so the reasoning_effort property must exist or getString throws.
	        messageObj.put("reasoning_effort", getPlatformAIProperties().getString("reasoning_effort"));
	        messageObj.put("model", modelName);
	        // The endpoint becomes the connector's category; handleGenAISummaryOperation passes
	        // "chat".
	        messageObj.put("category", endpoint);

	        // The logged request holds the masked query, not the original text.
	        LOGGER.log(Level.FINE, "PlatformAI Request input: {0}", messageObj.toString());

	        // Make the API call
	        JSONObject responseObj = clientConnector.generatePAIFormatData(tokenObj, messageObj);

	        Long completionTime = System.currentTimeMillis();
	        String errorCode = "";

	        // The connector reply takes one of two shapes: error.api_error with message and code,
	        // or data with usage.ai_stats and messages. On error, the vendor's message replaces
	        // the localized text and status stays failure.
	        if (responseObj.has("error")) {
	            JSONObject errorResponse = responseObj.getJSONObject("error").getJSONObject("api_error");
	            responseText = errorResponse.getString("message");
	            errorCode = errorResponse.optString("code");
	            // A quota error notifies the helpdesk admins, at most once until a later success
	            // clears the flag property.
	            if (errorCode.equals("insufficient_quota")) {
	                notifySDAdminsForPlatformAIFailure(platformAIVendorId);
	            }

	        } else {
	            JSONObject platformAIResponseData = responseObj.optJSONObject("data");
	            // A reply with neither error nor data leaves status failure and the localized
	            // error as response.
	            if (platformAIResponseData != null) {
	                JSONObject platformAIUsage = platformAIResponseData.optJSONObject("usage");
	                JSONObject platformAIStats = platformAIUsage != null ? platformAIUsage.optJSONObject("ai_stats") : null;
	                // Usage is recorded only when ai_stats is present; missing counts read as 0
	                // through optLong. If recording throws, control reaches the catch before
	                // status becomes success, so the call reports failure.
	                if (platformAIStats != null) {
	                    long promptTokens = platformAIStats.optLong("input_tokens");
	                    long completionTokens = platformAIStats.optLong("output_tokens");
						// moduleId is optional and is recorded with the usage row only when given.
						Long moduleId = inputObject.has("moduleId") ? inputObject.getLong("moduleId") : null;
				

	                    recordUsageStats(userId, platformAIVendorId, platformAIUseCaseId,
	                            promptTokens, completionTokens, requestedTime, completionTime, moduleId);
	                }

	                JSONArray messages = platformAIResponseData.optJSONArray("messages");
	                JSONObject messageJson = messages != null ? messages.optJSONObject(0) : null;
	                // Only the first returned message is used; its PII placeholders are restored
	                // by unmaskMessages, and a missing message gives an empty response.
	                responseText = unmaskMessages(messageJson != null ? messageJson.optString("content") : "").toString();
	                responseObject.put("status", "success");
	                // A successful call clears the quota notification flag, so a later quota error
	                // notifies the admins again.
	                deleteSDAdminErrorNotificationProperty();
	            }
	        }

	    } catch (Exception e) {
	        String exceptionMessage = e.getMessage();
	        // Connectivity failures get an extra localized hint appended to the preset error text.
	        if (exceptionMessage != null && (exceptionMessage.contains("unknown host exception") || exceptionMessage.contains("connectivity exception"))) {
	            responseText = responseText + " " + bnd.getString("security.internet.connectivity.msg");
	        }

	        LOGGER.log(Level.SEVERE, "Error in GPT Response", e);
	    }

	    // The response key is always set, holding either the reply or the error text.
	    responseObject.put("response", responseText);
	    LOGGER.log(Level.FINE, "GPT Response output: {0}", responseText);

	    return responseObject;
	}

	
	/**
	 * Writes the notification flag property first and then sends one dynamic notification to the
	 * admin list, which is passed as both recipient lists; any failure inside is logged and not
	 * rethrown, so askPlatformAI goes on.
	 */
	private static void notifySDAdminsForPlatformAIFailure(Long platformAIVendorID) throws Exception {
		if (!isSDAdminAlreadyNotified()) {
			try {
				PlatformAIUtil.addPlatformAIProperty("sd_admin_error_notification","insufficient_quota",
						"This property is used to notify the SD Admins when the Platform AI API has insufficient quota");
				JSONObject notificationObject = new JSONObject().put("id", platformAIVendorID);
				ArrayList<Long> sdAdminsList = new ArrayList(MDHUtil.getInstance().getSDAdminList().keySet());
				TechnicianSpaceUtil.addDynamicNotifEntries(sdAdminsList, sdAdminsList, EntityBeanObject.getNewBeanObject(null, notificationObject), HdServiceDeskUtil.getInstance().getSystemUser(), "platformai-insufficient-quota", "PlatformAI");
				LOGGER.log(Level.INFO, "Successfully notified the SDAdmins");
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while notifying SDAdmins", e);
			}
		}
	}

	/**
	 * Only the presence of the property row counts; its value is not read.
	 */
	private static boolean isSDAdminAlreadyNotified() throws Exception {
		JSONObject platformAIProperties = getPlatformAIProperties();
		return platformAIProperties.has("sd_admin_error_notification");
	}
	
	/**
	 * Inserts a new row without checking for an existing one with the same name; the notify path
	 * guards this with isSDAdminAlreadyNotified.
	 */
	private static void addPlatformAIProperty(String propName, String propValue, String propDesc) throws Exception {
		Row row = new Row("PlatformAI_Properties");
		row.set("NAME", propName);
		row.set("VALUE", propValue);
		row.set("DESCRIPTION", propDesc);
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		ResourcesUtil.getInstance().add(dobj);
	}
	
	/**
	 * Reads the cached properties first so a successful call does not issue a delete when the flag
	 * is absent.
	 */
	private static void deleteSDAdminErrorNotificationProperty() throws Exception {
		JSONObject platformAIProperties = getPlatformAIProperties();
		if (platformAIProperties.has("sd_admin_error_notification")) {
			deletePlatformAIProperty("sd_admin_error_notification");
		}
	}
	
	/**
	 * Deletes every property row whose NAME equals propName.
	 */
	private static void deletePlatformAIProperty(String propName) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("PlatformAI_Properties", "NAME"), propName, QueryConstants.EQUAL);
		ResourcesUtil.getInstance().delete(criteria);
	}

	/**
	 * Builds a NAME to VALUE map of all property rows and caches it with its table name; a later
	 * row with the same name overwrites an earlier one, and values stay strings that callers parse
	 * themselves.
	 */
	public static JSONObject getPlatformAIProperties() throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("PlatformAI_Properties");
		JSONObject platformAIProperties = (JSONObject) CacheUtil.getFromCache("PLATFORM_AI_PROPERTIES");
		if (platformAIProperties == null) {
			platformAIProperties = new JSONObject();
			DataObject ziaBotPropsDO = DataAccessUtil.getInstance().get("PlatformAI_Properties", (Criteria) null);
			Iterator itr = ziaBotPropsDO.getRows("PlatformAI_Properties");
			while (itr.hasNext()) {
				Row propRow = (Row) itr.next();
				platformAIProperties.put(propRow.getString("NAME"), propRow.getString("VALUE"));
			}
			CacheUtil.addToCache("PLATFORM_AI_PROPERTIES", platformAIProperties, tableNames);
		}
		return platformAIProperties;
	}

	/**
	 * Resolves the use case and vendor ids from the internal name and records usage without a
	 * module. getAIUseCaseDetails returns an empty object for unknown names, or for agent use
	 * cases when agents are off, so getLong then throws.
	 */
	public static void recordUsageStats(Long userId, String internalName, Long promptTokens, Long completionTokens,
			Long requestedTime, Long completionTime) throws Exception {

		JSONObject useCaseDetails = getAIUseCaseDetails(internalName);
		Long useCaseId = useCaseDetails.getLong("platform_ai_usecase_id");
		Long vendorId = useCaseDetails.getLong("platform_ai_vendor_id");
		
		recordUsageStats(userId, vendorId, useCaseId, promptTokens, completionTokens, requestedTime, completionTime, null);
	}
	
	/**
	 * Issues an update only when the new value differs from the cached one; the update changes an
	 * existing row and does not insert a missing one.
	 */
	public static void updatePlatformAIProperties(String propertyName,String propertyValue) throws Exception{
		JSONObject platformAIProperties = getPlatformAIProperties();
		if(!propertyValue.equals(platformAIProperties.optString(propertyName))) {
			UpdateQuery uq = new UpdateQueryImpl("PlatformAI_Properties");
			uq.setCriteria(new Criteria(Column.getColumn("PlatformAI_Properties", "NAME"), propertyName, QueryConstants.EQUAL));
			uq.setUpdateColumn("VALUE", propertyValue);
			ResourcesUtil.getInstance().update(uq);
		}
	}

	/**
	 * Adds one usage statistics entity through the add API, with references wrapped as {"id": ...}
	 * and times as {"value": ...}; total_tokens is the sum, so 120 prompt and 30 completion tokens
	 * give 150. A FAILED final status is turned into an exception.
	 */
	private static void recordUsageStats(Long userId, Long vendorId, Long useCaseId, Long promptTokens, Long completionTokens,
			Long requestedTime, Long completionTime, Long moduleId) throws Exception {

		JSONObject usageStatsInput = new JSONObject();
		usageStatsInput.put("vendor_id", new JSONObject().put("id", vendorId));
		usageStatsInput.put("usecase_id", new JSONObject().put("id", useCaseId));
		usageStatsInput.put("prompt_tokens", promptTokens);
		usageStatsInput.put("completion_tokens", completionTokens);
		usageStatsInput.put("total_tokens", promptTokens.longValue() + completionTokens.longValue());
		usageStatsInput.put("requested_time", new JSONObject().put("value", requestedTime));
		usageStatsInput.put("completed_time", new JSONObject().put("value", completionTime));
		if(moduleId != null) {
			usageStatsInput.put("module", new JSONObject().put("id", moduleId));
		}
		APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("platform_ai_usage_statistics", null, usageStatsInput, userId, false,
				false, false, false, null, false, false);
		if (apiRequest.er.getFinalStatus() == MessageType.FAILED) {
			throw new Exception("Exception while adding the Platform AI Usage Statistics");
		}
	}

	/**
	 * Builds a map from vendor id string to that vendor's configuration and caches it with its
	 * table name; if two rows share a vendor, the later row replaces the earlier.
	 */
	private static JSONObject getAIVendorConfigurationDetails() throws Exception {

		JSONObject configurationDetails = (JSONObject) CacheUtil.getFromCache("PLATFORM_AI_CONFIGURATIONS");
		if (configurationDetails == null) {
			configurationDetails = new JSONObject();

			DataObject dataObject = DataAccessUtil.getInstance().get("PlatformAI_Configuration", (Criteria) null);

			Iterator iterator = dataObject.getRows("PlatformAI_Configuration");
			while (iterator.hasNext()) {
				Row configurationRow = (Row) iterator.next();
				JSONObject configuration = new JSONObject();
				configuration.put("id", configurationRow.getLong("ID"));
				configuration.put("organization_id", configurationRow.getString("ORGANIZATION_ID"));
				configuration.put("organization_name", configurationRow.getString("ORGANIZATION_NAME"));
				configuration.put("api_key", configurationRow.getString("API_KEY"));
				configuration.put("api_endpoint", configurationRow.getString("API_ENDPOINT"));
				
				// The key is the id's string form so it matches vendorID.toString() used by
				// getAIVendorConfiguration.
				String vendorId = configurationRow.get("VENDOR_ID").toString();

				configurationDetails.put(vendorId, configuration);
			}

			List tables = new ArrayList<>();
			tables.add("PlatformAI_Configuration");
			CacheUtil.addToCache("PLATFORM_AI_CONFIGURATIONS", configurationDetails, tables);
		}

		return configurationDetails;
	}

	public static JSONObject getAIVendorConfiguration(Long vendorID) throws Exception {
	    return getAIVendorConfiguration(vendorID, false);
	}
	/**
	 * Throws when the vendor has no configuration. With masking on, the api_key is replaced on a
	 * new JSONObject built from toMap, so the object read from getAIVendorConfigurationDetails
	 * keeps the real key.
	 */
	public static JSONObject getAIVendorConfiguration(Long vendorID, boolean isMaskAPIKey) throws Exception {
	    JSONObject configuration = PlatformAIUtil.getAIVendorConfigurationDetails().getJSONObject(vendorID.toString());

	    if (isMaskAPIKey) {
	        configuration = new JSONObject(configuration.toMap());

	        configuration.put("api_key", StringUtil.maskString(configuration.getString("api_key")));
	    }

	    return configuration;
	}

	public static List<String> getAvailableVendorNames() {
		return VendorConfigFactory.getRegisteredVendorNames();
	}

	/**
	 * One option per registered vendor config, using the config prefix as id and its registered
	 * name as text; these prefixes are what the hide list in isVendorHiddenByLLMIntegrations is
	 * compared against.
	 */
	public static JSONArray getHideLLMIntegrationVendorOptions() {
		JSONArray vendorsArray = new JSONArray();
		List<VendorConfig> vendorConfigs = VendorConfigFactory.getRegisteredVendorConfigs();
		for (VendorConfig config : vendorConfigs) {
			JSONObject vendorObj = new JSONObject();
			vendorObj.put("id", config.getPrefix());
			vendorObj.put("text", config.getRegisteredVendorName());
			vendorsArray.put(vendorObj);
		}
		return vendorsArray;
	}

	/**
	 * Builds a map from vendor id string to {id, name, is_enabled} for every vendor row and caches
	 * it with its table name.
	 */
	private static JSONObject getPlatformAIVendorDetails() throws Exception {

		JSONObject vendorDetails = (JSONObject) CacheUtil.getFromCache("PLATFORM_AI_VENDORS");
		if (vendorDetails == null) {
			vendorDetails = new JSONObject();

			DataObject dataObject = DataAccessUtil.getInstance().get("PlatformAI_Vendor", (Criteria) null);

			Iterator iterator = dataObject.getRows("PlatformAI_Vendor");
			while (iterator.hasNext()) {
				Row vendorRow = (Row) iterator.next();

				Long vendorId = (Long) vendorRow.getLong("ID");
				JSONObject vendor = new JSONObject();
				vendor.put("id", vendorId);
				vendor.put("name", vendorRow.getString("NAME"));
				vendor.put("is_enabled", vendorRow.getBoolean("IS_ENABLED"));
				vendorDetails.put(vendorId.toString(), vendor);
			}

			List tables = new ArrayList<>();
			tables.add("PlatformAI_Vendor");
			CacheUtil.addToCache("PLATFORM_AI_VENDORS", vendorDetails, tables);
		}

		return vendorDetails;

	}
	
	public static JSONObject getAIVendor(Long vendorId) throws Exception {
		return getPlatformAIVendorDetails().getJSONObject(vendorId.toString());
	}
	
	/**
	 * Returns an empty string when the use case is unknown, filtered out, or has no vendor.
	 */
	public static String getAIVendorNameByUsecase(String usecaseInternalName) throws Exception {
		JSONObject useCaseDetails = getAIUseCaseDetails(usecaseInternalName);
		if (useCaseDetails != null && useCaseDetails.has("platform_ai_vendor_id")) {
			Long vendorId = useCaseDetails.getLong("platform_ai_vendor_id");
			JSONObject vendorDetails = getAIVendor(vendorId);
			if (vendorDetails != null) {
				return vendorDetails.getString("name");
			}
		}
		return "";
	}

	/**
	 * Returns the first vendor whose name starts with vendorName, so a short prefix can match
	 * several vendors and the winner depends on the map's key order; with no match it returns an
	 * empty object, on which callers' getLong("id") throws.
	 */
	public static JSONObject getAIVendor(String vendorName) throws Exception {
		JSONObject vendorDetails = getPlatformAIVendorDetails();

		for (String vendorId : vendorDetails.keySet()) {
			JSONObject vendor = vendorDetails.getJSONObject(vendorId);
			if (vendor.getString("name").startsWith(vendorName)) {
				return vendor;
			}
		}

		return new JSONObject();
	}

	/**
	 * Agent use cases are included only when the agent feature is enabled.
	 */
	public static JSONObject getAIUseCaseDetails() throws Exception {
		boolean includeAgentUseCases = AIUtil.isZiaAgentEnabled();
	
	    return getAllAIUseCaseDetails(includeAgentUseCases);
	}

	/**
	 * Searches every use case, agents included, and returns null when useCaseId is null or no use
	 * case has that id.
	 */
	public static JSONObject getAIUseCaseName(Long useCaseId) throws Exception {
		JSONObject useCaseObject = null;
		if(useCaseId != null) {
			JSONObject allUseCaseDetails = getAllAIUseCaseDetails(true);
			for (String internalName : allUseCaseDetails.keySet()) {
				JSONObject useCaseDetails = allUseCaseDetails.getJSONObject(internalName);
				if(useCaseDetails.getLong("platform_ai_usecase_id") == useCaseId.longValue()) {
					return useCaseDetails;
				}
			}
		}
		return useCaseObject;
	}
	
	/**
	 * Loads each use case with its mapped model into a map keyed by internal name and caches it
	 * against the three tables involved; the agent filter is applied afterwards, so the cached map
	 * always holds every use case.
	 */
	public static JSONObject getAllAIUseCaseDetails(boolean includeZiaAgentUseCases) throws Exception {

	    JSONObject useCaseDetails = (JSONObject) CacheUtil.getFromCache("PLATFORM_AI_USECASES");
	    if (useCaseDetails == null) {
	        useCaseDetails = new JSONObject();

	        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PlatformAI_Usecases"));

	        selectQuery.addSelectColumn(Column.getColumn("PlatformAI_Usecases", "ID"));
	        selectQuery.addSelectColumn(Column.getColumn("PlatformAI_Usecases", "VENDOR_ID"));
	        selectQuery.addSelectColumn(Column.getColumn("PlatformAI_Usecases", "SCOPE"));
	        selectQuery.addSelectColumn(Column.getColumn("PlatformAI_Usecases", "INTERNAL_NAME"));
	        selectQuery.addSelectColumn(Column.getColumn("PlatformAI_Usecases", "DISPLAY_NAME"));
	        selectQuery.addSelectColumn(Column.getColumn("PlatformAI_Model_Usecase_Mapping", "ID"));
	        selectQuery.addSelectColumn(Column.getColumn("PlatformAI_Model_Usecase_Mapping", "USECASE_ID"));
	        selectQuery.addSelectColumn(Column.getColumn("PlatformAI_Model_Usecase_Mapping", "MODEL_ID"));
	        selectQuery.addSelectColumn(Column.getColumn("PlatformAI_Models", "ID"));
	        selectQuery.addSelectColumn(Column.getColumn("PlatformAI_Models", "MODEL_NAME"));
	        selectQuery.addSelectColumn(Column.getColumn("PlatformAI_Models", "API_NAME"));

	        // The inner join leaves out use cases with no mapping row; the left join keeps a
	        // mapping whose model row is missing.
	        selectQuery.addJoin(new Join("PlatformAI_Usecases", "PlatformAI_Model_Usecase_Mapping", new String[]{"ID"}, new String[]{"USECASE_ID"}, Join.INNER_JOIN));
	        selectQuery.addJoin(new Join("PlatformAI_Model_Usecase_Mapping", "PlatformAI_Models", new String[]{"MODEL_ID"}, new String[]{"ID"}, Join.LEFT_JOIN));

	        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);

	        Iterator iterator = dataObject.getRows("PlatformAI_Usecases");
	        while (iterator.hasNext()) {
	            Row useCaseRow = (Row) iterator.next();
	            Long useCaseId = useCaseRow.getLong("ID");
	            Long vendorId = useCaseRow.getLong("VENDOR_ID");
	            String scope = useCaseRow.getString("SCOPE");
	            String internalname = useCaseRow.getString("INTERNAL_NAME");
	            String displayKey = useCaseRow.getString("DISPLAY_NAME");

	            JSONObject useCase = new JSONObject();
	            useCase.put("platform_ai_usecase_id", useCaseId);
	            useCase.put("platform_ai_usecase_scope", scope);
	            // A null VENDOR_ID makes org.json drop the key, which is why callers test
	            // has("platform_ai_vendor_id") to tell whether a use case has a vendor.
	            useCase.put("platform_ai_vendor_id", vendorId);
	            useCase.put("platform_ai_usecase_display_name", displayKey);
	            useCase.put("platform_ai_usecase_internal_name", internalname);

	            // Model fields are added only when the result holds some model rows; each use
	            // case's mapping row is found by USECASE_ID and its model row by that mapping's
	            // MODEL_ID.
	            if (dataObject.containsTable("PlatformAI_Models")) {
	                Long modelId = dataObject.getRow("PlatformAI_Model_Usecase_Mapping", new Criteria(Column.getColumn("PlatformAI_Model_Usecase_Mapping", "USECASE_ID"), useCaseId, QueryConstants.EQUAL)).getLong("MODEL_ID");
	                String modelName = dataObject.getRow("PlatformAI_Models", new Criteria(Column.getColumn("PlatformAI_Models", "ID"), modelId, QueryConstants.EQUAL)).getString("MODEL_NAME");
	                String apiName = dataObject.getRow("PlatformAI_Models", new Criteria(Column.getColumn("PlatformAI_Models", "ID"), modelId, QueryConstants.EQUAL)).getString("API_NAME");
	                useCase.put("platform_ai_model_id", modelId);
	                useCase.put("platform_ai_model_name", modelName);
	                useCase.put("platform_ai_model_api_name", apiName);
	            }

	            // Internal name is the key, so if two rows share a name the later one replaces the
	            // earlier.
	            useCaseDetails.put(internalname, useCase);
	        }

	        List tables = new ArrayList<>();
	        tables.add("PlatformAI_Usecases");
	        tables.add("PlatformAI_Model_Usecase_Mapping");
	        tables.add("PlatformAI_Models");
	        CacheUtil.addToCache("PLATFORM_AI_USECASES", useCaseDetails, tables);
	    }

	    if (includeZiaAgentUseCases) {
	        return useCaseDetails;
	    } else {
	        // Works on a copy built from toMap so removing agent entries does not touch the cached
	        // map.
	        JSONObject useCaseDetailsCopy = new JSONObject(useCaseDetails.toMap());
	        for (String usecase : AGENT_USECASES_LIST) {
	            useCaseDetailsCopy.remove(usecase);
	        }
	        return useCaseDetailsCopy;
	    }
	}

	/**
	 * Returns an empty object rather than null for a name that is unknown or filtered out.
	 */
	public static JSONObject getAIUseCaseDetails(String internalName) throws Exception {
		JSONObject aiUseCaseDetails = getAIUseCaseDetails();
		if (aiUseCaseDetails.has(internalName)) {
			return aiUseCaseDetails.getJSONObject(internalName);
		}
		return new JSONObject();
	}
	
	/**
	 * Appends {id, display_name, scope} to list for each use case whose id is in useCaseIDs,
	 * looking across all use cases including agents; order follows the map's key order.
	 */
	public static void populateAIUseCaseDetails(Long userId, List<Long> useCaseIDs, JSONArray list) throws Exception {
		
		JSONObject usecaseDetailsObject = getAllAIUseCaseDetails(true);
		SDResourceBundle bnd = new SDResourceBundle(userId);
		
		for (String internalName : usecaseDetailsObject.keySet()) {
		    JSONObject usecaseObject = usecaseDetailsObject.getJSONObject(internalName);
		    Long useCaseId = usecaseObject.getLong("platform_ai_usecase_id");
		    String useCaseScope = usecaseObject.getString("platform_ai_usecase_scope"); 
		    if (useCaseIDs.contains(useCaseId)) {
		        list.put(new JSONObject()
		        		.put("id",useCaseId)
		        		.put("display_name", getUseCaseDisplayValue(internalName, bnd))
		        		.put("scope", useCaseScope));
		    }
		}
		
	}
	
	/**
	 * Lists the visible use cases with localized names; vendor_id carries the full vendor object
	 * from getAIVendor, or JSON null when the use case has no vendor.
	 */
	public static JSONArray getAIUseCases(Long userId) throws Exception {
		JSONObject useCaseDetails = getAIUseCaseDetails();
		JSONArray usecases = new JSONArray();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		for (String internalName : useCaseDetails.keySet()) {
			JSONObject useCaseDetail = useCaseDetails.getJSONObject(internalName);
			JSONObject usecase = new JSONObject();
			usecase.put("name", internalName);
			usecase.put("id", useCaseDetail.getLong("platform_ai_usecase_id"));
			usecase.put("display_name", getUseCaseDisplayValue(internalName, bnd));
			usecase.put("scope", useCaseDetail.getString("platform_ai_usecase_scope"));
			usecase.put("vendor_id", useCaseDetail.has("platform_ai_vendor_id") ? getAIVendor(useCaseDetail.getLong("platform_ai_vendor_id")) : JSONObject.NULL);
			usecases.put(usecase);
		}
		return usecases;
	}

	/**
	 * Models are cached per vendor id; an empty or absent cache entry triggers a fetch through the
	 * list API as the logged-in user, and that result is cached against the models table.
	 */
	public static JSONArray getAIModels(String vendorName) throws Exception {

		long vendorId = getAIVendor(vendorName).getLong("id");
		JSONArray models = (JSONArray) CacheUtil.getFromCache("PLATFORM_AI_MODELS", vendorId);
		if(models == null || models.isEmpty()) {
			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("platform_ai_model", null, "platform_ai_vendors/" + vendorId + "/models", SDPAPIUtil.getLoggedInUser(), false, false);
			JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.GET);
			models = resultJSON.optJSONArray("models");
			CacheUtil.addToCache("PLATFORM_AI_MODELS", vendorId, models, Arrays.asList("PlatformAI_Models"));
		}
		return models;
	}

	/**
	 * Only the vendors named here and any "Local LLM" vendor are looked up; the first use case
	 * bound to the vendor supplies the model, which for these vendors
	 * correctNonChatGPTModelMapping points at a single model for every use case. Other vendors get
	 * an empty object.
	 */
	public static JSONObject getCurrentModel(String vendorName) throws Exception {

		JSONObject currentModel = new JSONObject();
		if ("Azure OpenAI".equals(vendorName) || "Google AI".equals(vendorName) || "DeepSeek".equals(vendorName) || "SiliconFlow".equals(vendorName)|| vendorName.startsWith("Local LLM")) {
			long vendorId = getAIVendor(vendorName).getLong("id");
			JSONObject useCaseDetails = getAIUseCaseDetails();
			for (String internalName : useCaseDetails.keySet()) {
				JSONObject useCaseDetail = useCaseDetails.getJSONObject(internalName);
				if (useCaseDetail.has("platform_ai_vendor_id") && useCaseDetail.getLong("platform_ai_vendor_id") == vendorId) {
					currentModel.put("id", useCaseDetail.optLong("platform_ai_model_id"));
					currentModel.put("name", useCaseDetail.optString("platform_ai_model_name"));
					currentModel.put("api_name", useCaseDetail.optString("platform_ai_model_api_name"));
					break;
				}
			}
		}
		return currentModel;
	}

	public static boolean isUseCaseEnabled(String internalName) throws Exception {
		return isUseCaseEnabled(internalName, true);
	}

	/**
	 * A use case counts as enabled when it has a vendor, that vendor exists and is not hidden,
	 * and, when scope checks apply, the user's type is allowed by the use case scope.
	 */
	public static boolean isUseCaseEnabled(String internalName, boolean isGlobalScopeApplied) throws Exception {
		JSONObject useCaseObject = getAIUseCaseDetails(internalName);
		if (!useCaseObject.has("platform_ai_vendor_id")) {
			return false;
		}
		JSONObject vendor = getAIVendor(useCaseObject.getLong("platform_ai_vendor_id"));
		if (vendor == null || vendor.isEmpty()) {
			return false;
		}
		if (isVendorHiddenByLLMIntegrations(vendor.optString("name"))) {
			return false;
		}
		if (isGlobalScopeApplied) {
			String scope = useCaseObject.getString("platform_ai_usecase_scope");
			if (!scope.equalsIgnoreCase("All")) {
				String userType = ServiceDeskUtil.getInstance().getUserType();
				// Because && binds tighter than ||, this reads as: a Requester scope blocks
				// technicians, and a Technician or "technician-only" scope blocks requesters;
				// scope "All" was skipped above, and any other scope passes.
				if (scope.equalsIgnoreCase("Requester") && userType.equalsIgnoreCase("Technician") || (scope.equalsIgnoreCase("Technician") || "technician-only".equalsIgnoreCase(scope)) && userType.equalsIgnoreCase("Requester")) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns the comma-separated list of hidden vendor prefixes, or "" when none is set. Portal
	 * users read it through GlobalConfigUtil, with errors logged and treated as ""; others read
	 * the cached GlobalConfig data object.
	 */
	public static String getHideLLMIntegrationsList() throws Exception {
		if (MDHUsers.getInstance().isPortalUser(MDHThreadLocal.getUserId())) {
			try {
				return GlobalConfigUtil.getInstance().getGlobalConfigValue("Hide_LLM_Integrations", "Integrations");
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception occurred while checking the Hide_LLM_Integrations configuration", ex);
				return "";
			}
		}
		DataObject dObj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Integrations", QueryConstants.EQUAL, false);
		criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Hide_LLM_Integrations", QueryConstants.EQUAL, false));
		Row row = dObj.getRow("GlobalConfig", criteria);
		if (row != null) {
			String hideLLMIntegrationsList = (String) row.get("PARAMVALUE");
			if (hideLLMIntegrationsList != null && !hideLLMIntegrationsList.isEmpty()) {
				return hideLLMIntegrationsList;
			}
		}
		return "";
	}

	/**
	 * Splits the hide list on commas, trims each entry and compares it exactly with the vendor
	 * config prefix, so "a, b" hides prefix "b" but not "B". Unknown vendors and any exception
	 * count as not hidden.
	 */
	public static boolean isVendorHiddenByLLMIntegrations(String vendorName) {
		try {
			String hideVendors = PlatformAIUtil.getHideLLMIntegrationsList();
			if (hideVendors == null || hideVendors.isEmpty()) {
				return false;
			}
			VendorConfig config = VendorConfigFactory.getVendorConfig(vendorName);
			if (config == null) {
				return false;
			}
			String prefix = config.getPrefix();
			for (String hiddenPrefix : hideVendors.split(",")) {
				if (hiddenPrefix.trim().equals(prefix)) {
					return true;
				}
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while checking isVendorHiddenByLLMIntegrations for vendor: " + vendorName, ex);
		}
		return false;
	}

	/**
	 * Copies use case id, vendor id and model name into the input for askPlatformAI; for the one
	 * vendor compared by name the model's API name is sent instead of its model name. An unknown
	 * use case leaves the input unchanged.
	 */
	public static void setUseCaseDetails(String internalName, JSONObject platformAIInputObject) throws Exception {
		JSONObject useCaseDetails = PlatformAIUtil.getAIUseCaseDetails(internalName);
		if (useCaseDetails != null && !useCaseDetails.isEmpty()) {
			Long vendorId = useCaseDetails.getLong("platform_ai_vendor_id");
			String vendorName = PlatformAIUtil.getAIVendor(vendorId).optString("name");
			platformAIInputObject.put("platform_ai_usecase_id", useCaseDetails.getLong("platform_ai_usecase_id"));
			platformAIInputObject.put("platform_ai_vendor_id", useCaseDetails.getLong("platform_ai_vendor_id"));
			platformAIInputObject.put("platform_ai_model_name", useCaseDetails.getString("Azure OpenAI".equals(vendorName) ? "platform_ai_model_api_name" : "platform_ai_model_name"));
		}
	}

	/**
	 * Maps each known internal name to its localized label; any other name gives "".
	 */
	public static String getUseCaseDisplayValue(String internalName, SDResourceBundle bnd) {
		switch(internalName) {
			case "approval_prediction": {
				return bnd.getString("zia.bot.platformai.usecase1");
			}
			case "reopen_prediction": {
				return bnd.getString("zia.bot.platformai.usecase2");
			}
			case "solution_suggestion": {
				return bnd.getString("zia.bot.platformai.usecase3");
			}
			case "search_solution": {
				return bnd.getString("zia.bot.platformai.usecase4");
			}
			case "ask_ai": {
				return bnd.getString("zia.bot.platformai.usecase5");
			}
			case "reply_assistance": {
				return bnd.getString("zia.bot.platformai.usecase.replyassistant");
			}
			case "template_prediction": {
				return bnd.getString("zia.bot.platformai.usecase8");
			}
			case "solution_suggestion_curation": {
				return bnd.getString("zia.bot.platformai.usecase9");
			}
			case "ask_zia": {
				return bnd.getString("zia.bot.platformai.usecase10");
			}
			case "post_incident_review": {
				return bnd.getString("zia.bot.platformai.usecase11");
			}
			case "IncidentReviewSummariser": {
				return bnd.getString("zia.agent.incidentreviewsummariser");
			}
			case "RequestResolutionAgent": {
				return bnd.getString("zia.agent.requestresolutionagent");
			}
			case "L1SupportAgent": {
				return bnd.getString("zia.agent.l1supportagent");
			}
			case "chat_ask_ai": {
				return bnd.getString("zia.bot.platformai.usecase15");
			}
			case "summarization": {
				return bnd.getString("zia.bot.platformai.usecase.summarization");
			}
			case "sentimentanalysis": {
				return bnd.getString("zia.sentiment.analysis.name");
			}
			case "write_assistance": {
				return bnd.getString("zia.bot.platformai.usecase.writeassistant");
			}
			case "smart_solution": {
				return bnd.getString("zia.bot.platformai.solution.generator");
			}
			default:
				return "";
		}
	}

	/**
	 * Checks a vendor's credentials in two steps: a token check, then a short chat request through
	 * validateInsufficientQuota. It returns {is_valid, error_message, error_field} or {is_valid:
	 * true}, with agent_usecases_auto_disabled when agents were switched off; on an exception it
	 * returns whatever validationResult held, which may be an empty object.
	 */
	public static JSONObject validateAIVendorConfiguration(JSONObject validationConfig) {
		JSONObject validationResult = new JSONObject();
		String vendor = validationConfig.optString("vendor_name");
		try {
			String apiKey = validationConfig.optString("api_key");
			String aiVendor = PlatformAIUtil.getVendorInternalName(vendor);

			JSONObject tokenObj = new JSONObject();
			tokenObj.put("access_token", apiKey);
			// Only the vendor name compared here sends organization_id with the token.
			if ("Chat GPT".equals(vendor)) {
				tokenObj.put("organization_id", validationConfig.optString("organization_id"));
			}
			setProxyAndInitialize();

			AIClientConnector clientConnector = new AIClientConnector(aiVendor);
			// The local vendor has no token to check, so validationResult stays empty and flow
			// goes straight to the chat test.
			if (!aiVendor.equalsIgnoreCase("ollama")) {
				validationResult = clientConnector.validateToken(tokenObj);
			}

			// Some replies carry only an HTTP-style code; a code of 400 or more is wrapped as
			// {"error": ...} so the checks below see it, for example {"code": 401} becomes
			// {"error": {"code": 401}}.
			if (!validationResult.has("error") && validationResult.optInt("code", 200) >= 400) {
				validationResult = new JSONObject().put("error", validationResult);
			}
			if (validationResult.has("error")) {
				String errorCode = "";
				String errorField = "";
				JSONObject error = validationResult.getJSONObject("error");
				LOGGER.log(Level.INFO, "validateToken error response for vendor {0}: {1}", new Object[]{vendor, error});
				String errorMessage = extractErrorMessage(error);

				if (error.has("api_error") && error.opt("api_error") instanceof JSONObject) {
					JSONObject errorResponse = error.getJSONObject("api_error");
					errorCode = errorResponse.optString("code");
					// Organization errors point the form at organization_id; any other api_error
					// code points at api_key, with the endpoint also named for the vendor compared
					// just below.
					if (errorCode.equals("invalid_organization") || errorCode.equals("mismatched_organization")) {
						errorField = "organization_id";
						errorMessage = SDPAPIUtil.getI18NString("sdp.api.validation.invalid", new Object[]{"chatgpt.configuration.orgid"}) + ". " + SDPAPIUtil.getI18NString("platformai.check.configuration.alert");
					} else {
						errorField = "api_key";
						if (vendor.equalsIgnoreCase("Azure OpenAI")) {
							errorMessage = SDPAPIUtil.getI18NString("sdp.api.validation.invalid",
									new Object[]{SDPAPIUtil.getI18NString("common.api.key") + "/" + SDPAPIUtil.getI18NString("azureoai.api.endpoint")}) + ". "
									+ SDPAPIUtil.getI18NString("platformai.check.configuration.alert");
						} else {
							errorMessage = SDPAPIUtil.getI18NString("sdp.api.validation.invalid",
									new Object[]{SDPAPIUtil.getI18NString("common.api.key")}) + ". " + SDPAPIUtil.getI18NString("platformai.check.configuration.alert");
						}
					}
				}
				// Without an api_error object, error_field stays "" and the message is what
				// extractErrorMessage found.
				validationResult = new JSONObject().put("is_valid", false).put("error_message", errorMessage).put("error_field", errorField);
			} else {
				// A token that passed is then tried with a real one-word chat call, which reveals
				// quota, model or tool problems the token check does not.
				validationResult = validateInsufficientQuota(clientConnector, validationConfig);
				String errorMessage = "";
				String errorField = "";

				if (!validationResult.has("error") && validationResult.optInt("code", 200) >= 400) {
					validationResult = new JSONObject().put("error", validationResult);
				}

				if (validationResult.has("error")) {
					JSONObject error = validationResult.getJSONObject("error");
					LOGGER.log(Level.INFO, "validateInsufficientQuota error response for vendor {0}: {1}",
							new Object[]{vendor, error});
					errorMessage = extractErrorMessage(error);

					if (error.has("api_error") && error.opt("api_error") instanceof JSONObject) {
						JSONObject errorResponse = error.getJSONObject("api_error");
						errorField = errorResponse.optString("code");
					}

					// When agents were requested and the only problem is that the model rejects
					// tool calls, the agent use cases are disabled and the configuration is still
					// accepted.
					if (validationConfig.optBoolean("is_agent_usecase_enabled") && isFunctionCallNotSupportedError(error)) {
						disableAgentUseCases();
						deleteSDAdminErrorNotificationProperty();
						validationResult = new JSONObject().put("is_valid", true).put("agent_usecases_auto_disabled", true);
					} else if (aiVendor.equalsIgnoreCase("ollama")) {
						errorMessage = SDPAPIUtil.getI18NString("sdp.api.validation.invalid", new Object[]{
								SDPAPIUtil.getI18NString("genai.common.model.name") + "/" + SDPAPIUtil.getI18NString("azureoai.api.endpoint")}) + ". "
								+ SDPAPIUtil.getI18NString("platformai.check.configuration.alert");
						errorField = "model";
						validationResult = new JSONObject().put("is_valid", false).put("error_message", errorMessage)
								.put("error_field", errorField);
					} else {
						errorMessage = SDPAPIUtil.getI18NString("sdp.api.validation.invalid",
								new Object[]{SDPAPIUtil.getI18NString("genai.common.model.name")}) + " "
								+ SDPAPIUtil.getI18NString("platformai.check.configuration.alert");
						errorField = "model";
						validationResult = new JSONObject().put("is_valid", false).put("error_message", errorMessage)
								.put("error_field", errorField);
					}
				} else {
					// Success also clears the quota notification flag.
					validationResult = new JSONObject().put("is_valid", true);
					deleteSDAdminErrorNotificationProperty();
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while validating the configurations", e);
		}
		return validationResult;
	}

	/**
	 * Sends the message "Hi" with max_tokens 1000 and reasoning_effort "none" to the chosen model
	 * and returns the connector's raw reply for the caller to read.
	 */
	private static JSONObject validateInsufficientQuota(AIClientConnector clientConnector,
			JSONObject validationConfig) throws Exception {
		String apiKey = validationConfig.optString("api_key");
		String vendor = validationConfig.optString("vendor_name");
		JSONObject tokenObj = new JSONObject();
		tokenObj.put("access_token", apiKey);
		if ("Chat GPT".equals(vendor)) {
			tokenObj.put("organization_id", validationConfig.optString("organization_id"));
		}

		JSONObject chatObj = new JSONObject();
		JSONArray chatArray = new JSONArray();
		chatArray.put(new JSONObject().put("role", "user").put("content", "Hi"));
		chatObj.put("messages", chatArray);
		chatObj.put("max_tokens", 1000);
		chatObj.put("reasoning_effort", "none");

		String validationModelName = validationConfig.optString("model");
		// Cuts the "-other" suffix the same way askPlatformAI does, so "x-other" is tested as "x".
		if (validationModelName != null && validationModelName.endsWith("-other")) {
			validationModelName = validationModelName.substring(0, validationModelName.length() - 6);
		}

		chatObj.put("model", validationModelName);
		chatObj.put("category", PlatformAIConstants.ModelType.CHAT.toString().toLowerCase());
		
		// When agents are requested, a dummy function tool is attached so a model without tool
		// support fails here rather than later.
		if (validationConfig.optBoolean("is_agent_usecase_enabled")) {
			JSONObject dummyParams = new JSONObject().put("type", "object").put("properties", new JSONObject());
			chatObj.put("tools", new JSONArray().put(new JSONObject().put("type", "function").put("function",
					new JSONObject().put("name", "test_tool").put("description", "test tool").put("parameters", dummyParams))));
		}
		
		JSONObject responseObj = clientConnector.generatePAIFormatData(tokenObj, chatObj);
		
		return responseObj;
	}
	
	/**
	 * Prefers api_error.message, then the top-level message, and returns "" when neither exists;
	 * the connector's generic request error text is replaced with the localized connectivity
	 * message.
	 */
	private static String extractErrorMessage(JSONObject error) {
	    String errorMessage = "";
	    if (error.has("api_error")) {
	        if (error.opt("api_error") instanceof JSONObject) {
	            JSONObject apiError = error.getJSONObject("api_error");
	            errorMessage = apiError.has("message") ? apiError.optString("message") : error.optString("message");
	        } else if (error.has("message")) {
	            errorMessage = error.optString("message");
	        }
	    } else if (error.has("message")) {
	        errorMessage = error.optString("message");
	    }

	    if ("Error in AI API Request".equalsIgnoreCase(errorMessage)) {
	        errorMessage = SDPAPIUtil.getI18NString("azureoai.connectivity.error");
	    }

	    return errorMessage;
	}
	
	/**
	 * Searches the error and its nested objects, not arrays, for a "message" string that mentions
	 * "function call" or both "tool" and "not support"; "Model does not support tools" matches
	 * through the second rule.
	 */
	private static boolean isFunctionCallNotSupportedError(JSONObject error) {
	    for (String key : error.keySet()) {
	        Object value = error.get(key);
	        
	        if ("message".equalsIgnoreCase(key) && value instanceof String) {
	            String message = ((String) value).toLowerCase();
	            if (message.contains("function call") || 
	                (message.contains("tool") && message.contains("not support"))) {
	                return true;
	            }
	        } 
	        else if (value instanceof JSONObject) {
	            if (isFunctionCallNotSupportedError((JSONObject) value)) {
	                return true;
	            }
	        }
	    }
	    return false;
	}
	
	/**
	 * Sends a "Hi" request with a dummy tool using the stored configuration. It returns true when
	 * the reply has no error and false when the error says tools are unsupported; any other error
	 * is rethrown with its message, or "Unknown error from AI vendor" when none is found.
	 */
	public static boolean verifyToolCallSupport(String vendorName, String modelApiName) throws Exception {
	    try {
	        LOGGER.log(Level.INFO, "Verifying tool call support");
	        setProxyAndInitialize();
	        
	        String aiVendor = PlatformAIUtil.getVendorInternalName(vendorName);
	        
	        AIClientConnector clientConnector = new AIClientConnector(aiVendor);
	        
	        JSONObject tokenObj = new JSONObject();
	        // The local vendor sends no token, so no configuration lookup is needed for it.
	        if (!aiVendor.equalsIgnoreCase("ollama")) {
	            long vendorId = getAIVendor(vendorName).getLong("id");
	            JSONObject configuration = PlatformAIUtil.getAIVendorConfiguration(vendorId);
	            tokenObj.put("access_token", configuration.getString("api_key"));
	            if ("Chat GPT".equals(vendorName)) {
	                tokenObj.put("organization_id", configuration.optString("organization_id"));
	            }
	        }
	        
	        JSONObject chatObj = new JSONObject();
	        JSONArray chatArray = new JSONArray();
	        chatArray.put(new JSONObject().put("role", "user").put("content", "Hi"));
	        chatObj.put("messages", chatArray);
	        chatObj.put("max_tokens", 1000);
	        chatObj.put("model", modelApiName);
	        chatObj.put("category", PlatformAIConstants.ModelType.CHAT.toString().toLowerCase());

	        JSONObject dummyParams = new JSONObject().put("type", "object").put("properties", new JSONObject());
			chatObj.put("tools", new JSONArray().put(new JSONObject().put("type", "function").put("function",
					new JSONObject().put("name", "test_tool").put("description", "test tool").put("parameters", dummyParams))));
	        
	        JSONObject responseObj = clientConnector.generatePAIFormatData(tokenObj, chatObj);
	        
	        if (!responseObj.has("error")) {
	            return true;
	        }
	        
	        JSONObject error = responseObj.getJSONObject("error");
	        if (!isFunctionCallNotSupportedError(error)) {
	            String errorMessage = extractErrorMessage(error);
	            if (errorMessage.isEmpty()) {
	                errorMessage = "Unknown error from AI vendor";
	            }
	            throw new Exception(errorMessage);
	        }
	        return false;
	        
	    } catch (Exception e) {
	        LOGGER.log(Level.SEVERE, "Error while verifying tool call support for vendor: " + vendorName, e);
	        throw e;
	    }
	}
	
	/**
	 * Must run before each AIClientConnector is built. The zpii.dir system property is JVM-wide,
	 * so it holds the path of whichever helpdesk called last.
	 */
	private static void setProxyAndInitialize() {
		HashMap<String, String> extraConfig = getProxyConfig();
		AIClientConnector.initialize(getPlatformAIAppHomePath(), extraConfig, null, true);
		System.setProperty("zpii.dir",getPlatformAIAppHomePath() + File.separator + "conf" + File.separator + "PlatformAI" + File.separator + "zpii" + File.separator + "nerfinder");
	}

	/**
	 * Per-helpdesk folder: root dir, then ZIA, llm and the current thread's helpdesk id.
	 */
	public static String getPlatformAIAppHomePath() {
		return SDDataManager.getInstance().getRootDir() + File.separator + "ZIA" + File.separator + "llm" + File.separator + MDHThreadLocal.getHelpdesk();
	}

	/**
	 * Returns null when no proxy is configured or host or port is empty; username and password are
	 * passed only when both are non-empty.
	 */
	public static HashMap<String, String> getProxyConfig() {
		HashMap<String, String> proxyConfig = null;
		HashMap<String, String> httpProxy = HttpClientUtil.fetchProxyDetails();
		if (httpProxy != null && !httpProxy.get("proxyHost").isEmpty() && !httpProxy.get("proxyPort").isEmpty()) {
			proxyConfig = new HashMap<String, String>();
			proxyConfig.put("http.proxy.domain", httpProxy.get("proxyHost"));
			proxyConfig.put("http.proxy.port", httpProxy.get("proxyPort"));
			if (!httpProxy.get("proxyUsername").isEmpty() && !httpProxy.get("proxyPassword").isEmpty()) {
				proxyConfig.put("http.proxy.username", httpProxy.get("proxyUsername"));
				proxyConfig.put("http.proxy.password", httpProxy.get("proxyPassword"));
			}
		}
		return proxyConfig;
	}
	
	/**
	 * Lazy creation with a logged failure; callers get null if construction threw.
	 */
	public static PromptManager getPromptManager() {
		if (promptManager == null) {
			try {
				promptManager = new PromptManager();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Error while initializing the Prompt Manager", e);
			}
		}
		return promptManager;
	}

	/**
	 * Deletes through the v3 API using the nested vendor/configuration path and throws when the
	 * final status is FAILED.
	 */
	public static void deleteAIVendorConfiguration(Long aiVendorID, Long configurationID, Long userId) throws Exception {
		String requestPath = "platform_ai_vendors/" + aiVendorID + "/platform_ai_configuration/" + configurationID;
		APIRequest apiRequest = SDPAPIUtil.invokeDeleteAPI("platform_ai_configuration", configurationID, requestPath, userId, false, false, false, null);

		if (apiRequest.er.getFinalStatus() == MessageType.FAILED) {
			throw new Exception("Exception while deleting the Platform AI Configuration");
		}
		
	}

	/**
	 * Updates through the API only when the stored scope differs; an unknown use case is a no-op.
	 */
	public static void updateUsecaseScope(String internalName, String scope, Long userId) throws Exception {
		JSONObject useCaseDetails = getAIUseCaseDetails(internalName);
		if (useCaseDetails != null && !useCaseDetails.isEmpty() && !useCaseDetails.getString("platform_ai_usecase_scope").equals(scope)) {
			Long useCaseId = useCaseDetails.getLong("platform_ai_usecase_id");
			JSONObject inputData = new JSONObject().put("scope", scope);
			APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("platform_ai_usecase", useCaseId, null, inputData, userId, false, false, false, false, null, false, false);
			if (apiRequest.er.getFinalStatus() == MessageType.FAILED) {
				throw new Exception("Exception while updating the scope in Platform AI usecase");
			}
		}
	}
	
	/**
	 * Sets usertype on each default bot button whose properties.other.platformai_scope equals
	 * internalName; the API results are not checked.
	 */
	public static void updateButtonScope(String internalName, String scope, Long userId) throws Exception {
	    DataObject dobj = ZiaBotUtil.getButtonDO().getDataObject("ZiaBot_ButtonDetails",
	            new Criteria(Column.getColumn("ZiaBot_ButtonDetails", "IS_DEFAULT"), (Object) true, QueryConstants.EQUAL));
	    Iterator rows = dobj.getRows("ZiaBot_ButtonDetails");
	    while (rows.hasNext()) {
	        Row row = (Row) rows.next();
	        String properties = (String) row.get("PROPERTIES");
	        if (properties != null && !properties.trim().isEmpty()) {
	            JSONObject propertiesObj = new JSONObject(properties);
	            if (propertiesObj.has("other")) {
	                JSONObject otherProperties = propertiesObj.getJSONObject("other");
	                if (otherProperties.has("platformai_scope") && otherProperties.getString("platformai_scope").equals(internalName)) {
	                    JSONObject inputData = new JSONObject().put("usertype", scope);
	                    SDPAPIUtil.invokeUpdateAPI("zia_bot_button", row.getLong("ID"), null, inputData, userId, false, false, false, false, null, false, false);
	                }
	            }
	        }
	    }
	}

	/**
	 * Renames vendor text in three places when the vendor changes: default bot buttons and their
	 * commands (one bulk API update), default bot actions (one update each), and the titles of
	 * three bot nodes. Only buttons with a platformai_scope take part.
	 */
	public static void updateBotButtonsForVendorName(String vendorName, Long userId, String oldVendorName) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ZiaBot_ButtonDetails"));
        sq.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails", "ID"));
        sq.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails", "NAME"));
        sq.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails", "PROPERTIES"));
        sq.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails", "BOT_COMMAND_ID"));
        sq.addSelectColumn(Column.getColumn("BotCommands", "BOTCOMMANDID"));
        sq.addSelectColumn(Column.getColumn("BotCommands", "COMMAND"));
        // The left join keeps buttons that have no bot command; for those, commandName stays null.
        sq.addJoin(new Join("ZiaBot_ButtonDetails", "BotCommands", new String[] { "BOT_COMMAND_ID" }, new String[] { "BOTCOMMANDID" }, Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("ZiaBot_ButtonDetails", "IS_DEFAULT"), (Object) true, QueryConstants.EQUAL));
        DataObject buttonAndCommandsDO = DataAccessUtil.getInstance().get(sq);
        Iterator rows = buttonAndCommandsDO.getRows("ZiaBot_ButtonDetails");
        JSONArray buttonsArray = new JSONArray();
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String properties = (String) row.get("PROPERTIES");
            if (properties != null && !properties.trim().isEmpty()) {
                JSONObject propertiesObj = new JSONObject(properties);
                if (propertiesObj.has("other")) {
                    JSONObject otherProperties = propertiesObj.getJSONObject("other");
                    if (otherProperties.has("platformai_scope")) {
                        Long buttonId = (Long) row.getLong("ID");
                        String name = row.getString("NAME");
                        Long commandId = (Long) row.getLong("BOT_COMMAND_ID");
                        Row commandRow = null;
                        if (commandId != null) {
                            commandRow = buttonAndCommandsDO.getRow("BotCommands", 
                                new Criteria(Column.getColumn("BotCommands", "BOTCOMMANDID"), commandId, QueryConstants.EQUAL));
                        }
                        String commandName = commandRow != null ? commandRow.getString("COMMAND") : null;
                        String modifiedButtonName = null;
                        String modifiedCommandName = null;
                        // The old vendor's pattern comes from its VendorConfig; if none exists and
                        // the old name is a "Local LLM-" name, a whole-word, case-insensitive
                        // pattern is built from its suffix, so old "Local LLM-Mistral" matches
                        // "Mistral" in "Ask Mistral".
                        Pattern vendorPattern = getVendorPattern(oldVendorName);
                        if (vendorPattern == null) {
                            String oldLLMName = extractLocalLLMName(oldVendorName);
                            if (oldLLMName != null) {
                                vendorPattern = Pattern.compile("(?i)(?<=\\s|^)" + Pattern.quote(oldLLMName) + "(?=\\s|$)");
                            }
                        }
                        // A registered vendor brings its configured button name and command text;
                        // a "Local LLM-" vendor brings its own suffix. If that suffix cannot be
                        // extracted, the modified names stay null.
                        if (!vendorName.startsWith("Local LLM")) {
                            modifiedButtonName = RegExUtils.replaceAll(name, vendorPattern, PlatformAIUtil.getActionButtonName(vendorName));
                            modifiedCommandName = RegExUtils.replaceAll(commandName, vendorPattern, PlatformAIUtil.getButtonCommand(vendorName));
                        } else {
                            String newLLMName = extractLocalLLMName(vendorName);
                            if (newLLMName != null) {
                                modifiedButtonName = RegExUtils.replaceAll(name, vendorPattern, newLLMName);
                                modifiedCommandName = RegExUtils.replaceAll(commandName, vendorPattern, newLLMName);
                            }
                        }
                        // Only buttons whose name or command text changed are sent in the bulk
                        // update.
                        if (!name.equals(modifiedButtonName) || (commandName != null && !commandName.equals(modifiedCommandName))) {
                            JSONObject buttonObj = new JSONObject();
                            buttonObj.put("id", buttonId).put("name", modifiedButtonName);
                            if (commandId != null) {
                                buttonObj.put("bot_command_id", new JSONObject().put("id",commandId).put("name", modifiedCommandName));
                            }
                            buttonsArray.put(buttonObj);
                        }
                    }
                }
            }
        }
        if (!buttonsArray.isEmpty()) {
            SDPAPIUtil.invokeBulkUpdateAPI("zia_bot_button", null, buttonsArray, userId, false, false, false, false, null, false, false);
        }
		// Actions repeat the same old-pattern rule as the buttons; name and description both
		// receive the vendor's button name for registered vendors.
		DataObject dobj = ZiaBotUtil.getZiaBotActionsDO().getDataObject("ZiaBot_ActionDetails", 
			new Criteria(Column.getColumn("ZiaBot_ActionDetails", "ISDEFAULT"), (Object) true, QueryConstants.EQUAL));
		rows = dobj.getRows("ZiaBot_ActionDetails");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			String actionName = row.getString("ACTION_NAME");
			String actionDesc = row.getString("DESCRIPTION");
			if (actionName != null && actionDesc != null) {
				Pattern vendorPattern = getVendorPattern(oldVendorName);
				if (vendorPattern == null) {
					String oldLLMName = extractLocalLLMName(oldVendorName);
					if (oldLLMName != null) {
						vendorPattern = Pattern.compile("(?i)(?<=\\s|^)" + Pattern.quote(oldLLMName) + "(?=\\s|$)");
					}
				}
				if (!vendorName.startsWith("Local LLM")) {
					actionName = RegExUtils.replaceAll(actionName, vendorPattern, getActionButtonName(vendorName));
					actionDesc = RegExUtils.replaceAll(actionDesc, vendorPattern, getActionButtonName(vendorName));
				} else {
					String newLLMName = extractLocalLLMName(vendorName);
					if (newLLMName != null) {
						actionName = RegExUtils.replaceAll(actionName, vendorPattern, newLLMName);
						actionDesc = RegExUtils.replaceAll(actionDesc, vendorPattern, newLLMName);
					}
				}
				if (!actionName.equals(row.getString("ACTION_NAME")) || !actionDesc.equals(row.getString("DESCRIPTION"))) {
					JSONObject inputData = new JSONObject()
						.put("name", actionName)
						.put("description", actionDesc);
					SDPAPIUtil.invokeUpdateAPI("zia_bot_action", row.getLong("ID"), null, inputData, userId, false, false, false, false, null, false, false);
				}
			}
		}
		
        // Each node's sections get the title prefix plus the new vendor label, for example
        // "zia.bot.gpt.helpful_" followed by the label; a "Local LLM-" vendor uses its suffix
        // instead of a label.
        Map<String, String> nodeTitlePrefixMap = new LinkedHashMap<>();
        nodeTitlePrefixMap.put("exit_gpt_node", "zia.bot.gpt.helpful_");
        nodeTitlePrefixMap.put("gpt_was_helpful", "zia.bot.gpt.helpful.yes_");
        nodeTitlePrefixMap.put("gpt_was_not_helpful", "zia.bot.gpt.helpful.no_");
		String newVendor;
		if (!vendorName.startsWith("Local LLM")) {
			newVendor = getVendorLabel(vendorName);
		} else {
			newVendor = PlatformAIUtil.extractLocalLLMName(vendorName);
		}
		DataObject nodeDetailsDO = ZiaBotUtil.getZiaBotNodeDetailsDO();
		for (Map.Entry<String, String> entry : nodeTitlePrefixMap.entrySet()) {
			String internalName = entry.getKey();
			String titlePrefix = entry.getValue();
			Criteria nodeInternalNameCri = new Criteria(Column.getColumn("ZiaBot_NodeDetails", "INTERNAL_NAME"), internalName, QueryConstants.EQUAL);
			Row nodeRow = nodeDetailsDO.getRow("ZiaBot_NodeDetails", nodeInternalNameCri);
			if (nodeRow == null) {
				LOGGER.log(Level.WARNING, "ZiaBot node not found for internal_name: {0}", internalName);
				continue;
			}
			long nodeId = nodeRow.getLong("ID");
			UpdateQuery uq = new UpdateQueryImpl("ZiaBot_NodeSection");
			uq.setCriteria(new Criteria(Column.getColumn("ZiaBot_NodeSection", "NODE_ID"), nodeId, QueryConstants.EQUAL));
			// The update is written directly to every section row of the node, not through the
			// API.
			uq.setUpdateColumn("TITLE", titlePrefix + newVendor);
			ResourcesUtil.getInstance().update(uq);
		}
	}

	/**
	 * Unbinds the vendor from every use case, agents included, in one vendor update carrying the
	 * list of use cases; scopes are reset to "All" except for the system-scoped use cases.
	 */
	public static void removeAIVendorInUsecases(Long aiVendorID, Long userId) throws Exception {
		JSONObject useCasesObject = getAllAIUseCaseDetails(true);
		JSONArray inputDatas = new JSONArray();
		for (String useCaseInternalName : useCasesObject.keySet()) {
			JSONObject useCaseObj = useCasesObject.getJSONObject(useCaseInternalName);
			JSONObject inputData = new JSONObject().put("id", useCaseObj.getLong("platform_ai_usecase_id")).put("vendor_id", JSONObject.NULL);
			if(!SYSTEM_SCOPED_USECASES.contains(useCaseInternalName)) {
				inputData.put("scope", "All");	
			}
			inputDatas.put(inputData);
		}
		if(!inputDatas.isEmpty()) {
			JSONObject inputDataObject = new JSONObject().put("platform_ai_usecases", inputDatas);
			APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("platform_ai_vendor", aiVendorID, null, inputDataObject, userId, false, false, false,false, null, false, false);
			if (apiRequest.er.getFinalStatus() == MessageType.FAILED) {
				throw new Exception("Exception while removing the vendor for the usecase");
			}
		}
	}
	
	/**
	 * Clears vendor-side model data on removal. The vendor compared by name at the start is
	 * skipped; an update is sent only for "Local LLM" vendors or when some model ends in "-other"
	 * or has an api_name.
	 */
	public static void removeAIVendorModels(Long aiVendorID, Long userId) throws Exception {
        LOGGER.log(Level.INFO, "Inside removeAIVendorModels");
        String vendorName = getAIVendor(aiVendorID).getString("name");
        
        if ("Chat GPT".equalsIgnoreCase(vendorName)) {
			return;
		}
        JSONArray models = getAIModels(vendorName);
        if (models == null) {
            LOGGER.log(Level.INFO, "No models found. So returning");
            return;
        }
        
        boolean hasOtherOrAPIName = false;
        for (Object model : models) {
            JSONObject oldModel = (JSONObject) model;
            String modelName = oldModel.optString("name");
            String apiName = oldModel.optString("api_name");
            if (modelName.endsWith("-other") || !apiName.isEmpty()) {
                hasOtherOrAPIName = true;
                break;
            }
        }
        
        boolean needToUpdateModels = vendorName.startsWith("Local LLM") || hasOtherOrAPIName;
        
        if (needToUpdateModels) {
            LOGGER.log(Level.INFO, "Going to update models since either other models to be removed or api_name of the models needs to be emptied");
            JSONArray inputDatas = new JSONArray();
            // For registered vendors every model not ending in "-other" is sent with api_name
            // null; "-other" models are not listed. For "Local LLM" vendors the list is empty.
            if (!vendorName.startsWith("Local LLM")) {
                for (Object modelObj : models) {
                    JSONObject model = (JSONObject) modelObj;
                    String modelName = model.optString("name", "");
                    JSONObject inputData = new JSONObject();
                    if (!modelName.endsWith("-other")) {
                        inputData.put("id", model.getLong("id"));
                        inputData.put("api_name", JSONObject.NULL);
                        inputDatas.put(inputData);
                    }
                }
            }
            JSONObject aiVendorInput = new JSONObject().put("models", inputDatas);
            HashMap<String, Object> transientObj = new HashMap<>();
            // isFromDisable is passed as transient data to the vendor update, as disableAIVendor
            // also does.
            transientObj.put("isFromDisable", true);
            APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("platform_ai_vendor", aiVendorID, null, aiVendorInput, userId, true, false, false, false, transientObj, false, false);
            
            if (apiRequest.er.getFinalStatus() == MessageType.FAILED) {
                throw new Exception("Exception while removing the vendor for the usecase");
            }
        } else {
            LOGGER.log(Level.INFO, "There is no change in other models / api_name of the models. So, not going to trigger removeAIVendorModels call!");
        }
    }

	public static void enableAIVendor(Long vendorId, Long userId) throws Exception {
		JSONObject inputData = new JSONObject().put("is_enabled", true);
		APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("platform_ai_vendor", vendorId, null, inputData, userId, false, false, false, false, null, false, false);
		if (apiRequest.er.getFinalStatus() == MessageType.FAILED) {
			throw new Exception("Exception while enabling the Platform AI Vendor");
		}
	}

	/**
	 * Unbinds one use case by a direct table update and logs any error instead of throwing.
	 */
	public static void disablePlatformAIUsecase(String usecaseName) {
		try {
			UpdateQuery uq = new UpdateQueryImpl("PlatformAI_Usecases");
			uq.setCriteria(new Criteria(Column.getColumn("PlatformAI_Usecases", "INTERNAL_NAME"), usecaseName, QueryConstants.EQUAL));
			uq.setUpdateColumn("VENDOR_ID", null);
			ResourcesUtil.getInstance().update(uq);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while disabling Platform AI usecase: " + usecaseName, e);
		}
	}

	public static void disableAIVendor(Long vendorId, Long userId) throws Exception {
		JSONObject inputData = new JSONObject().put("is_enabled", false);
		HashMap<String, Object> transientObj = new HashMap<String, Object>();
		transientObj.put("isFromDisable", true);
		// The update is issued as the system user; a FAILED status is turned into an exception
		// naming the vendor id.
		APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("platform_ai_vendor", vendorId, null, inputData, MDHUsers.getInstance().getSystemUser(), false, false, false, false, transientObj, false, false);

		if (apiRequest.er.getFinalStatus() == MessageType.FAILED) {
			throw new Exception("Exception while disabling the Platform AI Vendor " + vendorId);
		}
		
	}
	
	/**
	 * History suffix from the vendor's config, or "platform_ai" when the vendor has no config.
	 */
	private static String getVendorSuffixNameForHistory(String useCaseName) throws Exception{
		String vendorName = getAIVendor(getAIUseCaseDetails(useCaseName).getLong("platform_ai_vendor_id")).getString("name");
		VendorConfig config = VendorConfigFactory.getVendorConfig(vendorName);
		return config != null ? config.getHistorySuffix() : "platform_ai";
	}

	/**
	 * Builds the history mode name as prefix, "_", suffix. For a "Local LLM" vendor, "Local LLM"
	 * inside the vendor name is replaced by the suffix, so a name ending "-Phi" keeps "-Phi" after
	 * the suffix.
	 */
	public static String getModeNameForHistory(String useCaseName, boolean isZiaFallback) throws Exception {
		String vendorSuffix = getVendorSuffixNameForHistory(useCaseName);
		String vendorName = getAIVendorNameByUsecase(useCaseName);
		String historyPrefix = isZiaFallback ? "zia_fallback" : "platform_ai";
		if (vendorName.contains("Local LLM")) {
			vendorSuffix = StringUtils.replace(vendorName, "Local LLM", vendorSuffix);
		}
		return historyPrefix + "_" + vendorSuffix;
	}
	
	/**
	 * Returns both scoped_tools and non_scoped_tools lists when the convenience call succeeds; on
	 * failure or a non-success status the map is empty.
	 */
	public static Map<String, List<String>> getScopedMCPTools(Long userId) {
		Map<String, List<String>> mcpToolsMap = new HashMap<>();
        List<String> scopedMcpTools = new ArrayList<>();
        List<String> nonScopedMcpTools = new ArrayList<>();
		try {
	        APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("mcp_tool", null, null, EntityOperation.GET, null, userId, "get_scoped_tools", null, true, true, false, false, null, false);
	        if (MessageType.SUCCESS.equals(apiRequest.er.getFinalStatus())) {
	        	JSONObject result = (JSONObject) apiRequest.result.er.getData();
	        	if (result != null && result.has("scoped_tools")) {
					JSONArray scopedToolsArray = result.optJSONArray("scoped_tools");
					if(scopedToolsArray != null) {
						for (Object scopedTool : scopedToolsArray) {
							scopedMcpTools.add((String) scopedTool);
						}
					}
	        	}
	        	mcpToolsMap.put("scoped_tools", scopedMcpTools);
	    		if (result != null && result.has("non_scoped_tools")) {
					JSONArray nonScopedToolsArray = result.optJSONArray("non_scoped_tools");
					if(nonScopedToolsArray != null) {
						for (Object nonScopedTool : nonScopedToolsArray) {
							nonScopedMcpTools.add((String) nonScopedTool);
						}
					}
	    		}
	    		mcpToolsMap.put("non_scoped_tools", nonScopedMcpTools);
	        }
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while getting scoped MCP tools", ex);
		}
		return mcpToolsMap;
	}

	/**
	 * Turns off every agent use case bound to an enabled vendor in the current helpdesk. The bot
	 * use case switches the bot back to classic, the three default agents have their definitions
	 * disabled, and each affected use case loses its vendor; errors are logged, not thrown.
	 */
	public static void disableAgentUseCases() {
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		ArrayList<String> defaultAgents = new ArrayList<>();
		defaultAgents.add("RequestResolutionAgent");
		defaultAgents.add("IncidentReviewSummariser");
		defaultAgents.add("L1SupportAgent");
		try {
			SelectQuery vendorQuery = new SelectQueryImpl(Table.getTable("PlatformAI_Vendor"));
			vendorQuery.addSelectColumn(Column.getColumn("PlatformAI_Vendor", "ID"));
			vendorQuery.addSelectColumn(Column.getColumn("PlatformAI_Usecases", "ID"));
			vendorQuery.addSelectColumn(Column.getColumn("PlatformAI_Usecases", "INTERNAL_NAME"));
			vendorQuery.addSelectColumn(Column.getColumn("PlatformAI_Usecases", "VENDOR_ID"));
			// The inner join with the enabled filter means use cases already without a vendor, or
			// bound to a disabled vendor, are left alone.
			vendorQuery.addJoin(new Join("PlatformAI_Vendor", "PlatformAI_Usecases", new String[] { "ID" }, new String[] { "VENDOR_ID" }, Join.INNER_JOIN));
			
			Criteria agentUseCasesCriteria = new Criteria(Column.getColumn("PlatformAI_Vendor", "IS_ENABLED"), true, QueryConstants.EQUAL);
			agentUseCasesCriteria = agentUseCasesCriteria.and(new Criteria(Column.getColumn("PlatformAI_Usecases", "INTERNAL_NAME"), getAgentUsecasesList().toArray(), QueryConstants.IN));
			agentUseCasesCriteria = agentUseCasesCriteria.and(new Criteria(Column.getColumn("PlatformAI_Vendor", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));

			vendorQuery.setCriteria(agentUseCasesCriteria);
			DataObject dataObject = DataAccess.get(vendorQuery);

			if (dataObject.containsTable("PlatformAI_Usecases")) {
				Iterator<Row> rowIterator = dataObject.getRows("PlatformAI_Usecases");

				while (rowIterator.hasNext()) {
					Row useCaseRow = rowIterator.next();
					String useCaseInternalName = useCaseRow.getString("INTERNAL_NAME");

					// For the bot use case the bot row is set to classic, its agent is removed and
					// the bot's cached type is cleared.
					if ("ask_zia".equals(useCaseInternalName)) {
						UpdateQuery uq = new UpdateQueryImpl("ZiaBot_Details");
						uq.setCriteria(new Criteria(Column.getColumn("ZiaBot_Details", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
						uq.setUpdateColumn("BOT_TYPE", "classic_bot");
						DataAccess.update(uq);
						MCPServiceUtil.removeAgent(MCPAgentsEnum.ZIABOT.getAgentName());
						ZiaBotUtil.clearBotAndBotType();
					} else if (defaultAgents.contains(useCaseInternalName)) {
						UpdateQuery uq = new UpdateQueryImpl("ZiaAgentDefinition");
						Criteria agentCrit = new Criteria(Column.getColumn("ZiaAgentDefinition", "NAME"), useCaseInternalName, QueryConstants.EQUAL);
						agentCrit = agentCrit.and(new Criteria(Column.getColumn("ZiaAgentDefinition", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
						
						uq.setCriteria(agentCrit);
						uq.setUpdateColumn("IS_ENABLED", false);
						DataAccess.update(uq);
						MCPServiceUtil.removeAgent(useCaseInternalName);
					}
					useCaseRow.set("VENDOR_ID", null);
					dataObject.updateRow(useCaseRow);
				}

				// All vendor changes are written in one update, after which cached data for the
				// vendor, use case and bot tables is dropped so later reads rebuild.
				DataAccess.update(dataObject);
                CacheManager.getCacheRepository().removeCachedData(Arrays.asList("PlatformAI_Vendor", "PlatformAI_Usecases", "ZiaBot_Details"));
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred while disabling agent usecases", ex);
		}
	}
	
	/**
	 * Returns the localized "powered by" text for the use case's vendor, or "" on any error such
	 * as a use case without a vendor.
	 */
	public static String getPoweredBy(String useCaseName) {
		try {
			String vendorName = getAIVendor(getAIUseCaseDetails(useCaseName).getLong("platform_ai_vendor_id")).getString("name");
			SDResourceBundle bnd = new SDResourceBundle(SDPAPIUtil.getLoggedInUser());
			// For "Local LLM" vendors only the part after the first dash is shown, so "Local
			// LLM-Phi" gives "Phi".
			if(vendorName.startsWith("Local LLM")) {
				int indexOfllmName = vendorName.indexOf("-");
				vendorName = vendorName.substring(indexOfllmName + 1);
			}
			return bnd.getString("zia.gpt.history", new Object[]{vendorName});
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while getting the powered by value", e);
		}
		return "";
	}

	/**
	 * Rebinds models after a model change and sets the summary size limit. The vendor compared by
	 * name goes back to the per-use-case defaults; others map every use case to modelId. Errors
	 * are logged, not thrown.
	 */
	public static void updateCurrentModel(String vendorName, Long modelId, String modelName) {
		try {
			if ("Chat GPT".equals(vendorName)) {
				Long vendorId = getAIVendor(vendorName).optLong("id");
				correctChatGPTModelMapping(vendorId, MDHThreadLocal.getHelpdesk());
			} else {
				correctNonChatGPTModelMapping(modelId, MDHThreadLocal.getHelpdesk());
			}
            CacheManager.getCacheRepository().removeCachedData(Collections.singletonList("PlatformAI_Model_Usecase_Mapping"));
            // The mapping cache is dropped first so the next use case read sees the new models;
            // the limit is 60000 characters when the model name contains the name checked here,
            // otherwise 500000.
            if (modelName != null && modelName.contains("gpt-3.5-turbo")) {
                PlatformAIUtil.updatePlatformAIProperties("max_characters_for_summary", "60000");
            } else {
                PlatformAIUtil.updatePlatformAIProperties("max_characters_for_summary", "500000");
            }
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while updating current model", ex);
		}
		
	}
	
	/**
	 * Rewrites api.base.url in the vendor's properties file under this helpdesk's conf folder;
	 * vendors without a file listed here are skipped.
	 */
	public static void updateApiEndpoint(String resourceUrl, String vendorName) throws Exception {
        String filename;
        if (vendorName.equalsIgnoreCase("Azure OpenAI")) {
            filename = "azure_oai.properties";
        } else if (vendorName.equalsIgnoreCase("SiliconFlow")) {
            filename = "siliconflow.properties";
        } else if (vendorName.startsWith("Local LLM")) {
            filename = "ollama.properties";
        } else {
            LOGGER.log(Level.FINE, "updateApiEndpoint: vendor {0} does not have a configurable endpoint. Skipping.", vendorName);
            return;
        }
        String aiProperties = getPlatformAIAppHomePath() + File.separator + "conf" + File.separator + "PlatformAI" + File.separator + filename; 
        File aiPropsFile = new File(aiProperties);
        Properties aiPropertiesObj = new Properties();
        try (InputStream is = Files.newInputStream(aiPropsFile.toPath())) {
            aiPropertiesObj.load(is);
        }
        String existingEndpoint = aiPropertiesObj.getProperty("api.base.url");
        // The file is written only when the endpoint changed; Properties.store writes the keys
        // back without the file's former comments.
        if (!existingEndpoint.equals(resourceUrl)) {
            aiPropertiesObj.setProperty("api.base.url", resourceUrl);
            try (OutputStream output = Files.newOutputStream(aiPropsFile.toPath())) {
                aiPropertiesObj.store(output, null);
            }
        }
	}
	
	/**
	 * Reports the chosen model for a vendor update; the vendor compared by name at the start gets
	 * an empty object. The model marked is_current in the bean wins; otherwise the stored current
	 * model is used.
	 */
	public static JSONObject getChangeInModel(EntityBeanObject currentBean, String vendorName) {
		JSONObject modelChange = new JSONObject();
		if ("Chat GPT".equalsIgnoreCase(vendorName)) {
			return modelChange;
		}
		try {
			JSONObject currentModel = PlatformAIUtil.getCurrentModel(vendorName);
			if (currentBean.has("models")) {
				JSONArray models = currentBean.getJSONArray("models");
				models.forEach(model -> {
					JSONObject modelObj = (JSONObject) model;
					if (modelObj.has("is_current")) {
						// The model counts as changed when no current model is stored, the marked
						// entry has no id, or its id differs from the stored one.
						if (currentModel.isEmpty() || !modelObj.has("id") || !modelObj.get("id").equals(currentModel.getLong("id"))) {
							modelChange.put("is_model_changed", "true");
						}
						if ("Azure OpenAI".equalsIgnoreCase(vendorName)) {
							modelChange.put("current_model", modelObj.optString("api_name"));
							modelChange.put("current_model_name", modelObj.optString("name"));
						} else {
							modelChange.put("current_model", modelObj.optString("name"));
						}
					}
                });
            }
            // When no model is marked current, the stored model fills current_model, with its API
            // name for the vendor compared here.
            if (!modelChange.has("current_model")) {
	            if ("Azure OpenAI".equalsIgnoreCase(vendorName)) {
	                modelChange.put("current_model", currentModel.optString("api_name"));
					modelChange.put("current_model_name", currentModel.optString("name"));
	            } else {
	                modelChange.put("current_model", currentModel.optString("name"));
	            }
	        }
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while getting the change in Model", e);
		}
		return modelChange;
	}

	/**
	 * Maps a history value to a vendor label: platform AI values resolve through
	 * getVendorKeybasedOnSuffix, where a "localllm" value is returned raw and any other result is
	 * a resource key to localize; other values containing "zia" give the bot label; anything else
	 * gives "".
	 */
	public static String getVendorForHistory(String historyValue, SDResourceBundle bnd) {
		String lowerHistoryValue = historyValue.toLowerCase();
		if (lowerHistoryValue.contains("platform_ai_")) {
			String vendorKey =PlatformAIUtil.getVendorKeybasedOnSuffix(historyValue);
			if(lowerHistoryValue.contains("localllm")) {
				return vendorKey;
			}
			return bnd.getString(vendorKey);
		} else if (lowerHistoryValue.contains("zia")) {
				return bnd.getString("admin.zia");
			}
        return "";
	}

	/**
	 * Only fallback history values get text, a bracketed "powered by" phrase such as " (" + text +
	 * ")"; others return "".
	 */
	public static String getPoweredByForHistory(String historyValue,SDResourceBundle bnd) {
		String lowerHistoryValue = historyValue.toLowerCase();
		if (lowerHistoryValue.contains("_fallback_")) {
			String vendorKey = PlatformAIUtil.getVendorKeybasedOnSuffix(historyValue);
			if (lowerHistoryValue.contains("localllm")) {
				return " (" + bnd.getString("zia.gpt.history", new String[] { vendorKey }) + ")";
			}
			return " (" + bnd.getString("zia.gpt.history", new String[] { bnd.getString(vendorKey) }) + ")";
		}
        return "";
	}

	/**
	 * Throws IllegalArgumentException for an unknown vendor name, so callers fail early rather
	 * than build a connector.
	 */
	public static String getVendorInternalName(String vendorName) {
		VendorConfig config = VendorConfigFactory.getVendorConfig(vendorName);
		if (config == null) {
			LOGGER.log(Level.SEVERE, "Unknown vendor name: {0}", vendorName);
			throw new IllegalArgumentException("Unknown AI vendor: " + vendorName);
		}
		return config.getInternalName();
	}

	/**
	 * Tries " __" + identifier + counter + "__ " with counter 0, 1, 2 until the text does not
	 * contain it; identifier "Q" gives " __Q0__ ", then " __Q1__ " if that is already present.
	 */
	private static String generateUniquePlaceholder(String identifier, String text) {
		int placeholderCounter = 0;
		String placeholder;
		do {
			placeholder = " __" + identifier + (placeholderCounter++) + "__ ";
		} while (text.contains(placeholder));
		return placeholder;
	}

	/**
	 * Gathers ID numbers from three patterns into output: JSON id fields of four or more digits,
	 * URL parameters and free-text "id" mentions; empty or null text adds nothing.
	 */
	private static void collectIdFieldValues(String text, Set<String> output) {
		if (text == null || text.isEmpty()) return;
		Matcher matcher = ID_FIELD_PATTERN.matcher(text);
		while (matcher.find()) {
			String value = matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
			if (value != null && value.length() >= MIN_PROTECTED_ID_LENGTH) {
				output.add(value);
			}
		}
		Matcher urlMatcher = URL_PARAM_ID_PATTERN.matcher(text);
		while (urlMatcher.find()) {
			output.add(urlMatcher.group(1));
		}
		Matcher naturalMatcher = NATURAL_ID_PATTERN.matcher(text);
		while (naturalMatcher.find()) {
			output.add(naturalMatcher.group(1));
		}
	}

	/**
	 * Masks PII in a String, JSONObject or JSONArray and returns the same type; other types are
	 * returned unchanged.
	 */
	private static Object maskMessages(Object messageToBeMasked, Set<String> protectedValues) {
		String textToBeMasked;
		boolean isString = false;
		boolean isObject = false;
		if (messageToBeMasked instanceof String) {
			textToBeMasked = (String) messageToBeMasked;
			isString = true;
		} else if (messageToBeMasked instanceof JSONObject) {
			textToBeMasked = messageToBeMasked.toString();
			isObject = true;
		} else if (messageToBeMasked instanceof JSONArray) {
			textToBeMasked = messageToBeMasked.toString();
		} else {
			LOGGER.log(Level.INFO, "No masking applied. Unsupported type: {0}", messageToBeMasked.getClass().getName());
			return messageToBeMasked;
		}
		LOGGER.log(Level.FINE, "Original Text (without masking and placeholder replacement): {0}", textToBeMasked);
		Map<String, String> protectedPlaceholders = new LinkedHashMap<>();
		// Protected IDs are swapped out first so the PII masker never sees them; a value not
		// present in the text gets no placeholder.
		if (protectedValues != null && !protectedValues.isEmpty()) {
			int protectedCounter = 0;
			for (String protectedValue : protectedValues) {
				// The identifier joins "PID", the running counter and the placeholder counter, so
				// the first value becomes " __PID00__ " and the second " __PID10__ ".
				if (protectedValue == null || protectedValue.isEmpty() || !textToBeMasked.contains(protectedValue)) continue;
				String placeholder = generateUniquePlaceholder("PID" + (protectedCounter++), textToBeMasked);
				protectedPlaceholders.put(placeholder, protectedValue);
				// Word boundaries keep a protected "12345" from being replaced inside "123456";
				// quoteReplacement keeps the placeholder literal.
				textToBeMasked = Pattern.compile("\\b" + Pattern.quote(protectedValue) + "\\b")
						.matcher(textToBeMasked)
						.replaceAll(Matcher.quoteReplacement(placeholder));
			}
		}
		// All five placeholders are checked against the text after ID replacement, so none
		// collides with text already present.
		String PLACEHOLDER1 = generateUniquePlaceholder("Q", textToBeMasked);
		String PLACEHOLDER2 = generateUniquePlaceholder("C", textToBeMasked);
		String PLACEHOLDER3 = generateUniquePlaceholder("OA", textToBeMasked);
		String PLACEHOLDER4 = generateUniquePlaceholder("CA", textToBeMasked);
		String PLACEHOLDER5 = generateUniquePlaceholder("MC", textToBeMasked);
		// Quotes, colons and angle brackets are hidden from the masker and restored after masking.
		textToBeMasked = textToBeMasked.replace("\"", PLACEHOLDER1);
		// "mailto:" is replaced before the bare colon so it is restored as one piece rather than
		// as "mailto" plus a colon placeholder.
		textToBeMasked = textToBeMasked.replace("mailto:", PLACEHOLDER5);
		textToBeMasked = textToBeMasked.replace(":", PLACEHOLDER2);
		textToBeMasked = textToBeMasked.replace(">", PLACEHOLDER3);
		textToBeMasked = textToBeMasked.replace("<", PLACEHOLDER4);
		// The masker only sees the text with these placeholders in place.
		String maskedText = PIIMaskingHandler.maskPII(textToBeMasked);
		// Characters are restored first and protected IDs last, in the order they were found.
		String finalResult = maskedText.replace(PLACEHOLDER1, "\"");
		finalResult = finalResult.replace(PLACEHOLDER2, ":");
		finalResult = finalResult.replace(PLACEHOLDER3, ">");
		finalResult = finalResult.replace(PLACEHOLDER4, "<");
		finalResult = finalResult.replace(PLACEHOLDER5, "mailto:");
		for (Map.Entry<String, String> entry : protectedPlaceholders.entrySet()) {
			finalResult = finalResult.replace(entry.getKey(), entry.getValue());
		}
		// Object and array input is parsed back from the restored text, so the result is a new
		// object.
		Object finalResultObj;
		if (isString) {
			finalResultObj = finalResult;
		} else if (isObject) {
			finalResultObj = new JSONObject(finalResult);
		} else {
			finalResultObj = new JSONArray(finalResult);
		}
		LOGGER.log(Level.FINE, "Final Result (with masking): {0}", finalResultObj);
		return finalResultObj;
	}

	/**
	 * Restores masked PII in a String reply; any other type is returned unchanged.
	 */
	private static Object unmaskMessages(Object messageObjToBeUnmasked) {
		String textToBeUnmasked;
		if (messageObjToBeUnmasked instanceof String) {
			textToBeUnmasked = (String) messageObjToBeUnmasked;
		} else {
			LOGGER.log(Level.INFO, "No unmasking applied. Unsupported type: {0}", messageObjToBeUnmasked.getClass().getName());
			return messageObjToBeUnmasked;
		}
		String finalResultStr = PIIMaskingHandler.unmaskPII(textToBeUnmasked);
		LOGGER.log(Level.FINE, "Final Result (without masking): {0}", finalResultStr);
		return finalResultStr;
	}
 	/**
 	 * True when some vendor is enabled and not hidden by the hide list.
 	 */
 	public static boolean isAnyPlatformAIVendorConfigured() throws Exception {

		JSONObject vendorDetails = getPlatformAIVendorDetails();

		for (String vendorName : vendorDetails.keySet()) {
			JSONObject vendor = vendorDetails.getJSONObject(vendorName);
			if (vendor.optBoolean("is_enabled") && !isVendorHiddenByLLMIntegrations(vendor.optString("name"))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Seeds a new portal's conf folder by copying the whole folder of helpdesk 1; nothing is
	 * copied when that folder is missing, and errors are logged.
	 */
	public static void copyPlatformAIConfForPortal(Long portalId) {
		try {
			String serverDir = SDDataManager.getInstance().getRootDir();
			File sourceDir = new File(serverDir + File.separator + "ZIA" + File.separator + "llm" + File.separator + "1" + File.separator + "conf" + File.separator + "PlatformAI");

			if (!sourceDir.exists() || !sourceDir.isDirectory()) {
				return;
			}

			File targetDir = new File(serverDir + File.separator + "ZIA" + File.separator + "llm" + File.separator + portalId + File.separator + "conf" + File.separator + "PlatformAI");

			org.apache.commons.io.FileUtils.copyDirectory(sourceDir, targetDir);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while copying PlatformAI conf for portal {0}", new Object[]{portalId, e});
		}
	}

	/**
	 * Deletes the portal's whole llm folder, conf included; errors are logged.
	 */
	public static void deletePlatformAIConfForPortal(Long portalId) {
		try {
			String serverDir = SDDataManager.getInstance().getRootDir();
			File portalLlmDir = new File(serverDir + File.separator + "ZIA" + File.separator + "llm" + File.separator + portalId);

			if (portalLlmDir.exists()) {
				org.apache.commons.io.FileUtils.deleteDirectory(portalLlmDir);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while deleting PlatformAI conf for portal {0}", new Object[]{portalId, e});
		}
	}

	/**
	 * Copies only a true is_onnx_jar_enabled value from the default helpdesk to the new one, by
	 * updating the new helpdesk's existing row; a false or missing default changes nothing.
	 */
	public static void checkAndSetOnnxJarEnabled(Long newHelpdeskId) {
		try {
			Long defaultHelpdeskId = MDHSettings.getInstance().getDefaultHelpdeskId();
			Criteria getCriteria = new Criteria(Column.getColumn("AI_Properties", "PROPNAME"), "is_onnx_jar_enabled", QueryConstants.EQUAL);
			getCriteria = getCriteria.and(new Criteria(Column.getColumn("AI_Properties", "HELPDESKID"), defaultHelpdeskId, QueryConstants.EQUAL));
			DataObject propDO = DataAccess.get("AI_Properties", getCriteria);
			String defaultOnnxJarEnabled = null;
			if (propDO.containsTable("AI_Properties")) {
				Row propRow = propDO.getRow("AI_Properties");
				defaultOnnxJarEnabled = (String) propRow.getString("PROPVALUE");
			}
			LOGGER.log(Level.INFO, "Default portal ({0}) is_onnx_jar_enabled value: {1}", new Object[]{defaultHelpdeskId, defaultOnnxJarEnabled});

			if ("true".equalsIgnoreCase(defaultOnnxJarEnabled)) {
				UpdateQueryImpl updateQuery = new UpdateQueryImpl("AI_Properties");
				Criteria updateCriteria = new Criteria(Column.getColumn("AI_Properties", "PROPNAME"), "is_onnx_jar_enabled", QueryConstants.EQUAL);
				updateCriteria = updateCriteria.and(new Criteria(Column.getColumn("AI_Properties", "HELPDESKID"), newHelpdeskId, QueryConstants.EQUAL));
				updateQuery.setCriteria(updateCriteria);
				updateQuery.setUpdateColumn("PROPVALUE", "true");
				DataAccessUtil.getInstance().update(updateQuery);
				LOGGER.log(Level.INFO, "is_onnx_jar_enabled set to true for new portal {0} based on default portal value", newHelpdeskId);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while checking/setting is_onnx_jar_enabled for new portal " + newHelpdeskId, e);
		}
	}

	/**
	 * Brings every portal's conf folder in line with the shared ZIA/conf/PlatformAI folder.
	 * Existing folders gain only missing files; missing folders are copied whole, and then the
	 * stored endpoint is written back into the copied endpoint files.
	 */
	public static void doPlatformAIFolderCorrection() {
		LOGGER.log(Level.INFO, "Inside doPlatformAIFolderCorrection()");
		try {
			String rootDir = SDDataManager.getInstance().getRootDir();
			File sourceConfDir = new File(rootDir + File.separator + "ZIA" + File.separator + "conf" + File.separator + "PlatformAI");
			Map<Long, String> helpdeskMap = MDHSettings.getInstance().getHelpdeskDetails();
			boolean anyNewPortalCreated = false;

			for (Long portalId : helpdeskMap.keySet()) {
				try {
					File portalConfDir = new File(rootDir
							+ File.separator + "ZIA" + File.separator + "llm" + File.separator + portalId + File.separator + "conf" + File.separator + "PlatformAI");
					// A failure on one portal is logged and the loop moves on to the next.
					if (portalConfDir.exists() && portalConfDir.isDirectory()) {
						copyNewFiles(sourceConfDir, portalConfDir);
					} else {
						org.apache.commons.io.FileUtils.copyDirectory(sourceConfDir, portalConfDir);
						LOGGER.log(Level.INFO, "Created PlatformAI conf for portal {0}", portalId);
						anyNewPortalCreated = true;
					}
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while processing PlatformAI conf for portal " + portalId, e);
				}
			}
			if (anyNewPortalCreated) {
				restoreAzureOpenAIEndpoint();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in doPlatformAIFolderCorrection", e);
		}
	}

	/**
	 * Copies entries missing from targetDir and never overwrites; folders present on both sides
	 * are walked recursively. Each file's failure is logged and the rest continue.
	 */
	private static void copyNewFiles(File sourceDir, File targetDir) {
		File[] sourceFiles = sourceDir.listFiles();
		if (sourceFiles == null) {
			return;
		}

		for (File sourceFile : sourceFiles) {
			try {
				File targetFile = new File(targetDir, sourceFile.getName());
				if (targetFile.exists()) {
					if (sourceFile.isDirectory() && targetFile.isDirectory()) {
						copyNewFiles(sourceFile, targetFile);
					}
				} else {
					if (sourceFile.isDirectory()) {
						org.apache.commons.io.FileUtils.copyDirectory(sourceFile, targetFile);
					} else {
						org.apache.commons.io.FileUtils.copyFile(sourceFile, targetFile);
					}
					LOGGER.log(Level.INFO, "Copied new file {0} to {1}", new Object[]{sourceFile.getName(), targetDir.getAbsolutePath()});
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while copying file " + sourceFile.getName() + " to " + targetDir.getAbsolutePath(), e);
			}
		}
	}

	/**
	 * Writes each portal's stored API_ENDPOINT into its endpoint properties file when they differ.
	 * Portals with no configuration row, an empty endpoint or no file are skipped, and each
	 * portal's error is logged on its own.
	 */
	private static void restoreAzureOpenAIEndpoint() {
		LOGGER.log(Level.INFO, "Inside restoreAzureOpenAIEndpoint()");
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PlatformAI_Vendor"));
			selectQuery.addJoin(new Join("PlatformAI_Vendor", "PlatformAI_Configuration", new String[] { "ID" }, new String[] { "VENDOR_ID" }, Join.INNER_JOIN));
			selectQuery.addSelectColumn(Column.getColumn("PlatformAI_Vendor", "ID"));
			selectQuery.addSelectColumn(Column.getColumn("PlatformAI_Vendor", "HELPDESKID"));
			selectQuery.addSelectColumn(Column.getColumn("PlatformAI_Configuration", "ID"));
			selectQuery.addSelectColumn(Column.getColumn("PlatformAI_Configuration", "VENDOR_ID"));
			selectQuery.addSelectColumn(Column.getColumn("PlatformAI_Configuration", "API_ENDPOINT"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("PlatformAI_Vendor", "NAME"), "Azure OpenAI", QueryConstants.EQUAL));

			DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);

			if (dataObject.isEmpty()) {
				LOGGER.log(Level.INFO, "No Azure OpenAI vendor configurations found. Skipping endpoint restoration.");
				return;
			}
			// This path is built from the server.dir system property rather than SDDataManager's
			// root dir used elsewhere here.
			String serverDir = System.getProperty("server.dir");
			Iterator<Row> vendorRows = dataObject.getRows("PlatformAI_Vendor");
			while (vendorRows.hasNext()) {
				Row vendorRow = vendorRows.next();
				Long helpdeskId = (Long) vendorRow.get("HELPDESKID");
				Long vendorId = (Long) vendorRow.get("ID");
				try {
					Row configRow = dataObject.getRow("PlatformAI_Configuration", 
							new Criteria(Column.getColumn("PlatformAI_Configuration", "VENDOR_ID"), vendorId, QueryConstants.EQUAL));
					if (configRow == null) {
						LOGGER.log(Level.INFO, "No configuration row found for portal {0}. Skipping.", helpdeskId);
						continue;
					}
					String apiEndpoint = (String) configRow.get("API_ENDPOINT");
					if (apiEndpoint == null || apiEndpoint.trim().isEmpty()) {
						LOGGER.log(Level.INFO, "API_ENDPOINT is empty in DB for portal {0}. Skipping.", helpdeskId);
						continue;
					}
					String azureOaiPath = serverDir + File.separator + "ZIA" + File.separator + "llm" + File.separator + helpdeskId 
							+ File.separator + "conf" + File.separator + "PlatformAI" + File.separator + "azure_oai.properties";
					File azureOaiFile = new File(azureOaiPath);
					if (!azureOaiFile.exists()) {
						LOGGER.log(Level.WARNING, "azure_oai.properties not found at {0}. Skipping.", azureOaiPath);
						continue;
					}
					Properties props = new Properties();
					try (InputStream is = Files.newInputStream(azureOaiFile.toPath())) {
						props.load(is);
					}
					String existingEndpoint = props.getProperty("api.base.url");
					if (!apiEndpoint.equals(existingEndpoint)) {
						props.setProperty("api.base.url", apiEndpoint);
						try (OutputStream os = Files.newOutputStream(azureOaiFile.toPath())) {
							props.store(os, null);
						}
						LOGGER.log(Level.INFO, "Restored Azure OpenAI endpoint for portal {0}", helpdeskId);
					}
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while restoring Azure OpenAI endpoint for portal " + helpdeskId, e);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in restoreAzureOpenAIEndpoint", e);
		}
	}
	
	/**
	 * Removes and re-creates the agent for each agent use case bound to vendorId; agents appear
	 * only when the agent feature is on, since getAIUseCaseDetails filters them otherwise.
	 */
	public static void reinitializeAgentsForVendor(Long vendorId) throws Exception {
		JSONObject allUseCases = getAIUseCaseDetails();
		List<String> agentUseCases = getAgentUsecasesList();
		for (String useCaseName : agentUseCases) {
			if (allUseCases.has(useCaseName)) {
				JSONObject useCase = allUseCases.getJSONObject(useCaseName);
				// Defaulting to -1 means use cases without a vendor never match a real vendor id.
				Long useCaseVendorId = useCase.optLong("platform_ai_vendor_id", -1L);
				if (useCaseVendorId.equals(vendorId)) {
					// The bot use case runs under the bot agent's name; other agents use their use
					// case name.
					String agentName = "ask_zia".equals(useCaseName) ? MCPAgentsEnum.ZIABOT.getAgentName() : useCaseName;
					MCPServiceUtil.removeAgent(agentName);
					MCPServiceUtil.initializeAgent(agentName, useCaseName);
					LOGGER.log(Level.INFO, "Reinitialized agent {0} after model update for vendor {1}", new Object[]{agentName, vendorId});
				}
			}
		}
	}

	/**
	 * Falls back to the vendor name itself when no config exists.
	 */
	public static String getVendorLabel(String vendorName) {
		VendorConfig config = VendorConfigFactory.getVendorConfig(vendorName);
		return config != null ? config.getLabel() : vendorName;
	}

	/**
	 * Returns a localized description and the config's URL; unknown vendors get an empty object.
	 */
	public static JSONObject getVendorClientProperties(String vendorName, SDResourceBundle bnd) {
	    JSONObject clientProps = new JSONObject();
	    VendorConfig config = VendorConfigFactory.getVendorConfig(vendorName);
	    if (config == null) {
	        return clientProps;
	    }
	    // The label is a resource key, localized here and put into the description's "{0}" slot.
	    String vendorDisplayName = bnd.getString(config.getLabel());
	    clientProps.put("description", StringUtils.replace(bnd.getString("genai.common.description"), "{0}", vendorDisplayName));
	    clientProps.put("url", config.getUrl());
	    return clientProps;
	}

	/**
	 * Builds the privacy notice from the config's privacy metadata; empty keys become empty
	 * strings and unknown vendors get an empty object.
	 */
	public static JSONObject getVendorPrivacyNotice(String vendorName, SDResourceBundle bnd) {
		JSONObject privacy = new JSONObject();
		VendorConfig config = VendorConfigFactory.getVendorConfig(vendorName);
		if (config == null) {
			return privacy;
		}
		String vendorLabel = bnd.getString(config.getLabel());
		JSONObject pm = config.getPrivacyMeta();
		String content1Key = pm.optString("content1_key");
		String content2Key = pm.optString("content2_key");

		privacy.put("vendor_prefix", config.getPrefix());
		privacy.put("content1", !content1Key.isEmpty() ? bnd.getString(content1Key) : "");
		// Only a shared "genai.common" content2 text takes the vendor label in its "{0}" slot;
		// vendor-specific keys are used as they are.
		if (content2Key.startsWith("genai.common")) {
			privacy.put("content2", StringUtils.replace(bnd.getString(content2Key), "{0}", vendorLabel));
		} else {
			privacy.put("content2", !content2Key.isEmpty() ? bnd.getString(content2Key) : "");
		}
		privacy.put("content3", bnd.getString("genai.common.data.privacy.content3"));
		privacy.put("note", bnd.getString("genai.common.data.privacy.note", new Object[]{vendorLabel}));
		String moreinfoKey = pm.optString("moreinfo_key");
		privacy.put("moreinfo", !moreinfoKey.isEmpty() ? bnd.getString(moreinfoKey) : "");
		privacy.put("policy_link", pm.optString("policy_link"));

        // One vendor also gets terms and compliance links with their labels.
        if ("Azure OpenAI".equals(vendorName)) {
            privacy.put("terms_link", "https://learn.microsoft.com/en-us/legal/cognitive-services/openai/data-privacy?context=%2Fazure%2Fai-services%2Fopenai%2Fcontext%2Fcontext&tabs=azure-portal");
            privacy.put("terms_label", bnd.getString("azureoai.data.privacy.terms"));
            privacy.put("compliance_link", "https://www.microsoft.com/licensing/terms/productoffering/MicrosoftAzure/MCA#ServiceSpecificTerms");
            privacy.put("compliance_label", bnd.getString("genai.common.data.privacy.compliance"));
        }
		return privacy;
	}

	/**
	 * Disables each enabled vendor whose name differs exactly from vendorName, one update call per
	 * vendor.
	 */
	public static void disableOtherVendors(String vendorName, Long userId) throws Exception {
		JSONObject vendors = getEnabledVendorsList();
		for(String vendorId : vendors.keySet()) {
			JSONObject vendorDetails = vendors.getJSONObject(vendorId);
			if(vendorDetails.optBoolean("is_enabled")&&!vendorDetails.getString("name").equals(vendorName)) {
				long vendorToBeDisabled = vendorDetails.getLong("id");
				PlatformAIUtil.disableAIVendor(vendorToBeDisabled, userId);
			}
		}
	}

	/**
	 * Returns only the vendors from the full vendor details that are currently enabled (`is_enabled: true`).
	 * The input structure is preserved: { vendorId → vendorObject }.
	 *
	 * @return JSONObject containing only enabled vendors
	 */
	public static JSONObject getEnabledVendorsList() throws Exception {
		JSONObject enabledVendors = new JSONObject();
		JSONObject vendors = getPlatformAIVendorDetails();
		for (String vendorId : vendors.keySet()) {
			JSONObject vendorDetails = vendors.getJSONObject(vendorId);
			if (vendorDetails.optBoolean("is_enabled")) {
				enabledVendors.put(vendorId, vendorDetails);
			}
		}
		return enabledVendors;
	}

	public static Pattern getVendorPattern(String vendorName) {
		VendorConfig config = VendorConfigFactory.getVendorConfig(vendorName);
		return config != null ? config.getPattern() : null;
	}

	/**
	 * Returns the part after "Local LLM-", or null for any other name.
	 */
	public static String extractLocalLLMName(String vendorName) {

		Matcher matcher = LOCAL_LLM_NAME_PATTERN.matcher(vendorName);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}

	/**
	 * Summarizes content with the summarization use case and returns {data, powered_by}; a failed
	 * call throws SDPAPIException with code 4004 and the error text.
	 */
	public static JSONObject handleGenAISummaryOperation(APIRequest apiRequest, String summaryContent)
			throws Exception {
		JSONObject inputObject = new JSONObject();
		PlatformAIUtil.setUseCaseDetails("summarization", inputObject);
		inputObject.put("user_id", apiRequest.userId);
		inputObject.put("platform_ai_endpoint", "chat");

		JSONObject platformAIProperties = PlatformAIUtil.getPlatformAIProperties();
		// getString throws if the property is missing; only the value "locale" makes the summary
		// follow the user's language.
		String languagePreference = platformAIProperties.getString("language_preference_for_summary");
		boolean useLocale = "locale".equalsIgnoreCase(languagePreference);

		String entityName = apiRequest.entity.getName();
		SDModule sdModule = SDModuleUtil.getModuleDetails(entityName);
		if (sdModule != null) {
			inputObject.put("moduleId", sdModule.getId());
		}
		JSONObject featureConfigurations = SDConfigurationUtil.getFeatureConfigurations(entityName, "summarization");
		// No feature configuration gives a default instruction; a configuration without
		// custom_prompt gives "" through optString.
		String customPrompt = featureConfigurations != null ? featureConfigurations.optString("custom_prompt")
				: "Summarize the provided content";

		String language = "";
		// Language stays "" unless locale mode is on; the user's locale is looked up in the
		// language details to find the name put into the prompt template.
		if (useLocale) {
			DataObject langDO = I18NUtil.getInstance().getLanguageDetailsDO();
			Criteria langCriteria = new Criteria(Column.getColumn("LanguageDetails", "LOCALE"),
					String.valueOf(ResourcesUtil.getInstance().getLocale(apiRequest.userId)), QueryConstants.EQUAL);
			language = (String) langDO.getRow("LanguageDetails", langCriteria).getString("LANGUAGE");
		}
		// The summarization template is formatted with the language and sent as customPrompt, so
		// askPlatformAI chooses the guardrail with context.
		inputObject.put("customPrompt",
			String.format(getPromptManager().getPrompt("summarization"), language));
		inputObject.put("chat", "User Question : " + customPrompt + "\nSummary Input Data :\n" + summaryContent);

		String queryResponse = "";
		JSONObject queryResponseObject = PlatformAIUtil.askPlatformAI(inputObject);
		if (queryResponseObject.getString("status").equals("success")) {
			queryResponse = queryResponseObject.getString("response");
			JSONObject result = new JSONObject();
			result.put("data", queryResponse);
			result.put("powered_by", PlatformAIUtil.getPoweredBy("summarization"));
			return result;
		}

		throw new SDPAPIException(queryResponseObject.getString("response"), 4004);
	}

	/**
	 * Returns "" for a null or empty code and null when the code is not among the selected
	 * languages.
	 */
	public static String getLanguageNameByCode(String languageCode) throws Exception {
		if (languageCode == null || languageCode.isEmpty()) {
			return "";
		}
		HashMap<String, String> languageMap = ServiceDeskUtil.getInstance().getSelectedLanguages();
		return languageMap.get(languageCode);
	}

	/**
	 * For each helpdesk with an enabled vendor other than the one compared by name, points every
	 * use case at one model. The thread's helpdesk is switched per portal and restored in finally;
	 * one portal's failure is logged and the loop goes on.
	 */
	public static void correctModelUseCaseMapping() {
		Set<Long> helpdeskIds = MDHSettings.getInstance().getAllHelpdeskNames().keySet();
		Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
		try {
			for (Long helpdeskId : helpdeskIds) {
				MDHThreadLocal.setHelpdeskId(helpdeskId);
				try {
					SelectQuery vendorQuery = new SelectQueryImpl(Table.getTable("PlatformAI_Vendor"));
					vendorQuery.addSelectColumn(Column.getColumn("PlatformAI_Vendor", "ID"));
					vendorQuery.addSelectColumn(Column.getColumn("PlatformAI_Vendor", "NAME"));
					Criteria vendorCriteria = new Criteria(Column.getColumn("PlatformAI_Vendor", "IS_ENABLED"), true,QueryConstants.EQUAL);
					vendorCriteria = vendorCriteria.and(new Criteria(Column.getColumn("PlatformAI_Vendor", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
					vendorQuery.setCriteria(vendorCriteria);
					DataObject vendorDO = DataAccess.get(vendorQuery);
					if (!vendorDO.containsTable("PlatformAI_Vendor")) {
						LOGGER.log(Level.INFO, "No enabled vendor found for portal {0}, skipping", helpdeskId);
						continue;
					}
					// Only the first enabled vendor row is read.
					Row vendorRow = vendorDO.getFirstRow("PlatformAI_Vendor");
					String vendorName = vendorRow.getString("NAME");
					if (!"Chat GPT".equalsIgnoreCase(vendorName)) {
						PlatformAIUtil.correctNonChatGPTModelMapping(null, helpdeskId);
	                    CacheManager.getCacheRepository().removeCachedData(Collections.singletonList("PlatformAI_Model_Usecase_Mapping"));
					}
					LOGGER.log(Level.INFO, "Model usecase mapping corrected for portal {0}", helpdeskId);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Error correcting model usecase mapping for portal {0}", new Object[] { helpdeskId });
					LOGGER.log(Level.SEVERE, "Exception details", e);
				}
			}
		} finally {
			MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
		}
	}

	/**
	 * Sets each use case of the helpdesk to its default model: the per-use-case default, else the
	 * agent model for agent use cases, else the general default. Names are matched ignoring case,
	 * mappings already correct are skipped, and all changes are written in one update.
	 */
	private static void correctChatGPTModelMapping(Long vendorId, Long helpdeskId) throws Exception {
		SelectQuery modelQuery = new SelectQueryImpl(Table.getTable("PlatformAI_Models"));
		modelQuery.addSelectColumn(Column.getColumn("PlatformAI_Models", "ID"));
		modelQuery.addSelectColumn(Column.getColumn("PlatformAI_Models", "MODEL_NAME"));
		Criteria vendorCriteria = new Criteria(Column.getColumn("PlatformAI_Models", "VENDOR_ID"), vendorId, QueryConstants.EQUAL);
		modelQuery.setCriteria(vendorCriteria);
		DataObject modelDO = DataAccess.get(modelQuery);
		DataObject usecaseDO = getUseCasesModelMappingDO(helpdeskId);
		Map<String, Long> modelNameToIdMap = new HashMap<>();
		Iterator modelIterator = modelDO.getRows("PlatformAI_Models");
		while (modelIterator.hasNext()) {
			Row modelRow = (Row) modelIterator.next();
			String modelName = (String) modelRow.getString("MODEL_NAME");
			Long modelId = (Long) modelRow.getLong("ID");
			modelNameToIdMap.put(modelName.toLowerCase(), modelId);
		}
		Iterator usecaseIterator = usecaseDO.getRows("PlatformAI_Usecases");
		while (usecaseIterator.hasNext()) {
			Row usecaseRow = (Row) usecaseIterator.next();
			Long usecaseId = (Long) usecaseRow.getLong("ID");
			String internalName = (String) usecaseRow.getString("INTERNAL_NAME");
			Row mappingRow = usecaseDO.getRow("PlatformAI_Model_Usecase_Mapping", new Criteria(Column.getColumn("PlatformAI_Model_Usecase_Mapping", "USECASE_ID"), usecaseId, QueryConstants.EQUAL));
			if (mappingRow == null) {
				continue;
			}
			String targetModelName;
			if (DEFAULT_CHATGPT_USECASE_MODEL_MAPPING.containsKey(internalName)) {
				targetModelName = DEFAULT_CHATGPT_USECASE_MODEL_MAPPING.get(internalName);
			} else if (AGENT_USECASES_LIST.contains(internalName)) {
				targetModelName = "gpt-4.1";
			} else {
				targetModelName = "gpt-3.5-turbo";
			}
			// The model is looked up by lowercased name within this vendor's models.
			Long targetModelId = modelNameToIdMap.get(targetModelName.toLowerCase());
			Long oldModelId = (Long) mappingRow.getLong("MODEL_ID");
			if (oldModelId != null && oldModelId.equals(targetModelId)) {
				continue;
			}
			mappingRow.set("MODEL_ID", targetModelId);
			usecaseDO.updateRow(mappingRow);
		}
		DataAccess.update(usecaseDO);
	}

	/**
	 * Points every mapping of the helpdesk at one model. A null modelId is replaced by the model
	 * of approval_prediction, so that use case's model becomes the shared one; all changes are
	 * written in one update.
	 */
	private static void correctNonChatGPTModelMapping(Long modelId, Long helpdeskId) throws Exception {
		DataObject usecaseDO = getUseCasesModelMappingDO(helpdeskId);
		if (modelId == null) {
			Iterator usecaseIterator = usecaseDO.getRows("PlatformAI_Usecases");
			while (usecaseIterator.hasNext()) {
				Row usecaseRow = (Row) usecaseIterator.next();
				String internalName = (String) usecaseRow.getString("INTERNAL_NAME");
				if ("approval_prediction".equals(internalName)) {
					Long usecaseId = (Long) usecaseRow.getLong("ID");
					Row mappingRow = usecaseDO.getRow("PlatformAI_Model_Usecase_Mapping", new Criteria(Column.getColumn("PlatformAI_Model_Usecase_Mapping", "USECASE_ID"), usecaseId, QueryConstants.EQUAL));
					if (mappingRow != null) {
						modelId = mappingRow.getLong("MODEL_ID");
					}
					break;
				}
			}
		}
		// Mappings already on the target model are skipped so only changed rows are updated.
		Iterator mappingIterator = usecaseDO.getRows("PlatformAI_Model_Usecase_Mapping");
		while (mappingIterator.hasNext()) {
			Row mappingRow = (Row) mappingIterator.next();
			Long oldModelId = (Long) mappingRow.getLong("MODEL_ID");
			if (oldModelId != null && oldModelId.equals(modelId)) {
				continue;
			}
			mappingRow.set("MODEL_ID", modelId);
			usecaseDO.updateRow(mappingRow);
		}
		DataAccess.update(usecaseDO);
	}

	/**
	 * Loads use cases with their mapping rows for one helpdesk; the inner join leaves out use
	 * cases without a mapping.
	 */
	private static DataObject getUseCasesModelMappingDO(Long helpdeskId) throws Exception {
		SelectQuery usecaseQuery = new SelectQueryImpl(Table.getTable("PlatformAI_Usecases"));
		usecaseQuery.addSelectColumn(Column.getColumn("PlatformAI_Usecases", "ID"));
		usecaseQuery.addSelectColumn(Column.getColumn("PlatformAI_Usecases", "INTERNAL_NAME"));
		usecaseQuery.addSelectColumn(Column.getColumn("PlatformAI_Model_Usecase_Mapping", "ID"));
		usecaseQuery.addSelectColumn(Column.getColumn("PlatformAI_Model_Usecase_Mapping", "USECASE_ID"));
		usecaseQuery.addSelectColumn(Column.getColumn("PlatformAI_Model_Usecase_Mapping", "MODEL_ID"));
		usecaseQuery.addJoin(new Join("PlatformAI_Usecases", "PlatformAI_Model_Usecase_Mapping", new String[] { "ID" }, new String[] { "USECASE_ID" }, Join.INNER_JOIN));
		usecaseQuery.setCriteria(new Criteria(Column.getColumn("PlatformAI_Usecases", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
		return DataAccess.get(usecaseQuery);
	}
	
	/**
	 * Collects flags for the client: enabled state of six use cases, the "enabled once" properties
	 * that exist, the onnx flag, and the name of one enabled vendor.
	 */
	public static JSONObject getPlatformAIClientInfo() throws Exception {
		JSONObject platformAIClientObject = new JSONObject();

		String[] useCases = {"reply_assistance", "approval_prediction", "summarization", "chat_ask_ai", "write_assistance", "smart_solution"};
		for (String useCase : useCases) {
			// The solution use case also requires the user to hold a role that creates or modifies
			// solutions.
			if ("smart_solution".equals(useCase)) {
				platformAIClientObject.put("is_" + useCase + "_enabled", isUseCaseEnabled(useCase) && (ServiceDeskUtil.getInstance().isUserContainsRole("CreateSolutions") || ServiceDeskUtil.getInstance().isUserContainsRole("ModifySolutions")));
			} else {
				platformAIClientObject.put("is_" + useCase + "_enabled", isUseCaseEnabled(useCase));
			}
		}

		String[] properties = {"is_template_prediction_enabled_once",
				"is_solution_suggestion_curation_enabled_once",
				"is_write_assistance_enabled_once",
				"is_smart_solution_enabled_once",
				"is_ask_zia_enabled_once"};
		// Properties missing from the table are left out rather than sent as false.
		for (String prop : properties) {
			if (getPlatformAIProperties().has(prop)) {
				boolean isEnabledOnce = Boolean.parseBoolean(getPlatformAIProperties().getString(prop));
				platformAIClientObject.put(prop, isEnabledOnce);
			}
		}
        try {
            String onnxJarEnabled = AIUtil.getAIProperty("is_onnx_jar_enabled");
            platformAIClientObject.put("is_onnx_jar_enabled", Boolean.parseBoolean(onnxJarEnabled));
        } catch (Exception e) {
            platformAIClientObject.put("is_onnx_jar_enabled", false);
        }

		// Only the first enabled vendor in key order is reported.
		JSONObject enabledVendors = getEnabledVendorsList();
		for (String vendorId : enabledVendors.keySet()) {
			JSONObject vendorDetails = enabledVendors.optJSONObject(vendorId);
			platformAIClientObject.put("enabled_vendor", vendorDetails.optString("name"));
			break;
		}

		return platformAIClientObject;
	}

	/**
	 * "elaborate" and "shorten" each give a labelled line; any other value, null included, gives
	 * the default line.
	 */
	public static String getLengthContext(String length) {
		if ("elaborate".equals(length) || "shorten".equals(length)) {
			return "\nSELECTED CONTENT LENGTH: " + ("elaborate".equals(length) ? " Elaborate." : " Shorten.")
					+ "\n";
		}
		return "\nSELECTED CONTENT LENGTH: Default\n";
	}

	public static String getActionButtonName(String vendorName) {
		VendorConfig config = VendorConfigFactory.getVendorConfig(vendorName);
		return config != null ? config.getButtonName() : "";
	}
	
	public static String getButtonCommand(String vendorName) {
		VendorConfig config = VendorConfigFactory.getVendorConfig(vendorName);
		return config != null ? config.getButtonCommand() : "";
	}
	
	/**
	 * Recovers a vendor key from a history value. A "localllm-" value returns the original-case
	 * text after that marker, so "platform_ai_localllm-Phi" gives "Phi"; otherwise the text after
	 * the last underscore is matched to a config's history suffix and that config's label is
	 * returned, or "" when none matches.
	 */
	public static String getVendorKeybasedOnSuffix(String historyContent) {
		String lowerHistoryContent = historyContent.toLowerCase();
		if (lowerHistoryContent.contains("localllm-")) {
			try {
				String marker = "localllm-";
				int markerIndex = lowerHistoryContent.indexOf(marker) + marker.length();
				// When the marker ends the string there is nothing after it, so the suffix lookup
				// below runs instead.
				if (markerIndex < historyContent.length()) {
					String vendorName = historyContent.substring(markerIndex);
					return vendorName;
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Error getting localllm vendor key", e);
			}
		}
		int indexOfsuffix = lowerHistoryContent.lastIndexOf("_");
		String suffix = lowerHistoryContent.substring(indexOfsuffix + 1);
		for (VendorConfig config : VendorConfigFactory.getRegisteredVendorConfigs()) {
			if (config.getHistorySuffix().equalsIgnoreCase(suffix)) {
				return config.getLabel();
			}
		}
		return "";
	}

	/**
	 * Renames bot buttons only when a "Local LLM" vendor is renamed to another "Local LLM" name.
	 */
	public static void updateBotButtonsIfLocalLLMNameChanged (EntityEvent event) throws Exception {
		String oldVendorName = event.old_ro_beanobj.getString("name");
		String newVendorName = event.new_beanobj.getString("name");
		if (oldVendorName.startsWith("Local LLM") && newVendorName.startsWith("Local LLM") && !oldVendorName.equals(newVendorName)) {
			PlatformAIUtil.updateBotButtonsForVendorName(newVendorName, event.request.userId, oldVendorName);
		}
	}

	/**
	 * Returns the first balanced JSON object in a model reply, skipping an opening code fence
	 * line. For the fence "```json", then {"a":"x}"} on the next line, it returns {"a":"x}"},
	 * because braces inside strings are not counted. Null gives "{}", text without "{" is returned
	 * trimmed, and an unclosed object is returned from its first brace to the end.
	 */
	public static String extractJsonObjectFromString(String response) {
		if (response == null) return "{}";
		String trimmed = response.trim();
		if (trimmed.startsWith("```")) {
			int firstNewline = trimmed.indexOf('\n');
			if (firstNewline != -1) {
				trimmed = trimmed.substring(firstNewline + 1).trim();
			}
		}
		int start = trimmed.indexOf('{');
		if (start == -1) return trimmed;
		int depth = 0;
		boolean inString = false;
		boolean escaped = false;
		int trimmedLength = trimmed.length();
		for (int i = start; i < trimmedLength; i++) {
			char c = trimmed.charAt(i);
			// A backslash inside a string skips the next character, so an escaped quote does not
			// end the string.
			if (escaped) {
				escaped = false;
				continue;
			}
			if (c == '\\' && inString) {
				escaped = true;
				continue;
			}
			if (c == '"') {
				inString = !inString;
				continue;
			}
			if (!inString) {
				if (c == '{') depth++;
				else if (c == '}') {
					depth--;
					if (depth == 0) {
						return trimmed.substring(start, i + 1);
					}
				}
			}
		}
		return trimmed.substring(start);
	}
}
