/*
 * Sends chat requests to a large language model vendor through AIClientConnector, and reads,
 * caches and updates the vendor, configuration, usecase, model and property data that those
 * requests need. In askPlatformAI, the vendor and its configuration are looked up first. The
 * connector is then set up with the proxy settings and the helpdesk's home folder. The masked user
 * text is sent inside a random tag under a guardrail system prompt, and afterwards token usage is
 * recorded or admins are notified of a quota error. The lookups getPlatformAIProperties,
 * getAIVendorConfigurationDetails, getPlatformAIVendorDetails and getAllAIUseCaseDetails fill a
 * cache entry from the database on a miss and tie it to its tables, and most other methods build
 * on them. Writes go through SDPAPIUtil entity APIs or direct queries, and several methods also
 * copy, correct or delete the per-portal conf folders under ZIA/llm.
 */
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
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.mcp.enums.MCPAgentsEnum;
import com.calvodex.servicedesk.mcp.util.MCPServiceUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.platformai.prompt.PromptManager;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static. The only shared state is the lazily built promptManager and the two
 * fixed usecase name lists.
 */
public class PlatformAIUtil {

    private static final Logger LOGGER = Logger.getLogger(PlatformAIUtil.class.getName());
    /**
     * Case-insensitive alternation used when switching text to the Azure vendor. Alternatives are
     * tried left to right at each position, so in "Ask Chat GPT" the whole "Chat GPT" is replaced
     * rather than only its "GPT" part.
     */
    private static final Pattern GPT_PATTERN = Pattern.compile("(?i)ChatGPT|Chat GPT|GPT");
    /**
     * Used for the reverse rewrite. "Azure OpenAI" comes before "Azure", so "Azure OpenAI Help"
     * becomes "ChatGPT Help" rather than "ChatGPT OpenAI Help".
     */
    private static final Pattern AZURE_OPENAI_PATTERN = Pattern.compile("(?i)Azure OpenAI|Azure");
    /**
     * Built lazily by getPromptManager. askPlatformAI reads this field directly rather than
     * through that method, so the field must already be set when askPlatformAI runs.
     */
    private static PromptManager promptManager;
    /**
     * Internal names of the agent usecases. getAllAIUseCaseDetails drops these from its result
     * when agents are excluded, and disableAgentUseCases, reinitializeAgentsForVendor and
     * updateCurrentModel work through this list.
     */
    private static final List<String> AGENT_USECASES_LIST = new ArrayList<>();
    /**
     * Usecases whose scope removeAIVendorInUsecases leaves as it is; every other usecase is reset
     * to scope All when a vendor is removed.
     */
    private static final List<String> SYSTEM_SCOPED_USECASES = new ArrayList<>();

    static {
        AGENT_USECASES_LIST.add("ask_zia");
        AGENT_USECASES_LIST.add("post_incident_review");
        AGENT_USECASES_LIST.add("IncidentReviewSummariser");
        AGENT_USECASES_LIST.add("L1SupportAgent");
        AGENT_USECASES_LIST.add("RequestResolutionAgent");

        SYSTEM_SCOPED_USECASES.add("ask_zia");
        SYSTEM_SCOPED_USECASES.add("post_incident_review");
        SYSTEM_SCOPED_USECASES.add("approval_prediction");
        SYSTEM_SCOPED_USECASES.add("reopen_prediction");
        SYSTEM_SCOPED_USECASES.add("IncidentReviewSummariser");
        SYSTEM_SCOPED_USECASES.add("L1SupportAgent");
        SYSTEM_SCOPED_USECASES.add("RequestResolutionAgent");

    }

    /**
     * Returns a fresh copy, so callers may edit it. updateCurrentModel removes
     * post_incident_review from its copy without touching the static list.
     */
    public static List<String> getAgentUsecasesList() {
        return new ArrayList<>(AGENT_USECASES_LIST);
    }

    /**
     * Expects platform_ai_vendor_id, platform_ai_usecase_id, platform_ai_model_name,
     * platform_ai_endpoint, user_id and chat. Optional keys are chat_history, customPrompt,
     * guardrails, isRegenerate and isMaxTokensRequired. setUseCaseDetails fills the usecase,
     * vendor and model keys. The result carries status and response. Status stays failure unless
     * the vendor call succeeds, and then response holds the localized vendor error text, the
     * vendor's own error message, or that text with a connectivity hint added.
     */
    public static JSONObject askPlatformAI(JSONObject inputObject) {
        JSONObject responseObject = new JSONObject();
        // Failure is the default; only the success branch below changes it.
        responseObject.put("status", "failure");
        String responseText = "";
        SDResourceBundle bnd = null;

        try {
            Long platformAIVendorId = inputObject.getLong("platform_ai_vendor_id");
            Long platformAIUseCaseId = inputObject.getLong("platform_ai_usecase_id");
            String modelName = inputObject.getString("platform_ai_model_name");
            String endpoint = inputObject.getString("platform_ai_endpoint");
            Long userId = inputObject.getLong("user_id");
            Long requestedTime = System.currentTimeMillis();
            bnd = new SDResourceBundle(userId);

            JSONObject vendorDetails = PlatformAIUtil.getAIVendor(platformAIVendorId);
            // Set before any vendor call, so that an exception thrown later still leaves a
            // localized error naming the vendor as the response.
            responseText = bnd.getString("zia.gpt.error", new String[] { vendorDetails.optString("name") });

            JSONObject configuration = PlatformAIUtil.getAIVendorConfiguration(platformAIVendorId);
            // The connector library is initialized again on each call, with the current proxy
            // settings and the calling thread's helpdesk home path.
            PlatformAIUtil.setProxyAndInitialize();
            // Only the vendor name "Chat GPT", in any case, selects the openai connector; every
            // other vendor name maps to azure_oai.
            String aiVendor = "Chat GPT".equalsIgnoreCase(vendorDetails.optString("name")) ? "openai" : "azure_oai";
            AIClientConnector clientConnector = new AIClientConnector(aiVendor);

            JSONObject tokenObj = new JSONObject();
            tokenObj.put("access_token", configuration.getString("api_key"));

            // The organization id is sent only to the openai connector; getString throws if the
            // configuration has no organization_id for that vendor.
            if (aiVendor.equals("openai")) {
                tokenObj.put("organization_id", configuration.getString("organization_id"));
            }

            JSONObject chatObj = new JSONObject();

            // Regeneration uses the regenerate_temperature property parsed as a float. A missing
            // or non-numeric value throws and ends in the failure response.
            if (inputObject.optBoolean("isRegenerate")) {
                Float temperature = Float
                        .parseFloat(PlatformAIUtil.getPlatformAIProperties().getString("regenerate_temperature"));
                chatObj.put("temperature", temperature);
            }

            // The max_tokens property is parsed as an int in the same way and added only when the
            // caller asks for it.
            if (inputObject.optBoolean("isMaxTokensRequired")) {
                chatObj.put("max_tokens", Integer.parseInt(PlatformAIUtil.getPlatformAIProperties().getString("max_tokens")));
            }

            chatObj.put("model", modelName);
            chatObj.put("category", endpoint);

            // Logged before the messages are attached, so the log shows the model, the category
            // and the optional settings but not the user's text.
            LOGGER.log(Level.INFO, "PlatformAI Request input: {0}", chatObj.toString());

            JSONArray chatArray = new JSONArray();

            // org.json returns the stored array itself, so the system and user messages below are
            // appended to the caller's chat_history array.
            if (inputObject.has("chat_history")) {
                chatArray = inputObject.getJSONArray("chat_history");
            }

            // A new tag for each call: USERDATA_ followed by the first 16 hex digits of a random
            // UUID with its dashes removed. The guardrail prompt and the wrapper around the user
            // text both use this same tag.
            String securityTag = "USERDATA_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            String customPrompt;

            // Which guardrail text is used depends only on whether customPrompt is present, not on
            // its value.
            if (inputObject.has("customPrompt")) {
                customPrompt = promptManager.getGuardrail("guardrails_prompt_injection");
            } else {
                customPrompt = promptManager.getGuardrail("guardrails_prompt_injection_without_context");
            }

            // The three %s in the guardrail are filled with the same tag. The caller's
            // customPrompt is appended after formatting, so its text is kept as is.
            customPrompt = String.format(customPrompt, securityTag, securityTag, securityTag);
            customPrompt += inputObject.optString("customPrompt");

            // The system message is placed after any history, so in the final array it sits just
            // before the user message.
            chatArray.put(new JSONObject().put("role", "system").put("content", customPrompt));

            String query = inputObject.getString("chat");
            // PII in the user's text is masked before the text is sent to the vendor; after a
            // successful call the reply is passed through unmaskMessages.
            query = maskMessages(query).toString();

            // For example, the text hello becomes <USERDATA_x>, a newline, hello, a newline,
            // </USERDATA_x>, where x is the 16-character tag from above.
            String content = "<" + securityTag + ">\n" + query + "\n</" + securityTag + ">";
            chatArray.put(new JSONObject().put("role", "user").put("content", content));

            chatObj.put("chat", chatArray);

            // The extra guardrails message goes before everything else, including the history: the
            // new array holds it first, then every message of chatArray in order.
            if (inputObject.has("guardrails")) {
                JSONArray newChatArray = new JSONArray();
                newChatArray.put(new JSONObject().put("role", "system").put("content", inputObject.getString("guardrails")));

                newChatArray.putAll(chatArray);
                chatObj.put("chat", newChatArray);
            }

            // One call to the vendor; the response carries either an error object or a data
            // object.
            JSONObject responseObj = clientConnector.generate(tokenObj, chatObj);
            Long completionTime = System.currentTimeMillis();

            String errorCode = "";

            if (responseObj.has("error")) {
                // The message comes from error.api_error. If api_error is not an object,
                // getJSONObject throws and the default error text stays as the response.
                JSONObject errorResponse = responseObj.getJSONObject("error").getJSONObject("api_error");
                responseText = errorResponse.getString("message");
                errorCode = errorResponse.optString("code");
                // Only the insufficient_quota code notifies admins.
                // notifySDAdminsForPlatformAIFailure skips the notice while the marker property
                // from an earlier notice is present.
                if (errorCode.equals("insufficient_quota")) {
                    PlatformAIUtil.notifySDAdminsForPlatformAIFailure(platformAIVendorId);
                }
            } else {
                // Usage is read from data.usage; a missing field throws before the reply is read.
                JSONObject platformAIResponseData = responseObj.getJSONObject("data");
                JSONObject platformAIUsage = platformAIResponseData.getJSONObject("usage");
                Long promptTokens = platformAIUsage.getLong("prompt_tokens");
                Long completionTokens = platformAIUsage.getLong("completion_tokens");
                // Usage is recorded before the reply is taken. If recording fails, the exception
                // skips the success status and the reply, and the default error text is returned
                // instead.
                PlatformAIUtil.recordUsageStats(userId, platformAIVendorId, platformAIUseCaseId, promptTokens, completionTokens, requestedTime, completionTime);

                // Only the first entry of results is used as the reply.
                responseText = platformAIResponseData.getJSONArray("results").getString(0);
                responseText = unmaskMessages(responseText).toString();
                responseObject.put("status", "success");
                // A successful call removes any quota marker, so a later quota error can notify
                // admins again.
                PlatformAIUtil.deleteSDAdminErrorNotificationProperty();
            }

        } catch (Exception e) {
            String exceptionMessage = e.getMessage();
            // Connectivity failures are detected only by substrings in the exception message, and
            // get a localized hint appended to the error text.
            if (exceptionMessage != null && (exceptionMessage.contains("unknown host exception") || exceptionMessage.contains("connectivity exception"))) {
                responseText = responseText + " " + bnd.getString("security.internet.connectivity.msg");
            }
            LOGGER.log(Level.SEVERE, "Error in GPT Response", e);
        }
        responseObject.put("response", responseText);
        LOGGER.log(Level.FINE, "GPT Response output: " + responseText);
        return responseObject;
    }

    /**
     * The marker property is written before the notification is sent. If sending then fails, the
     * exception is logged but the marker stays, so later quota errors send no notice until the
     * marker is removed.
     */
    private static void notifySDAdminsForPlatformAIFailure(Long platformAIVendorID) throws Exception {
        if (!PlatformAIUtil.isSDAdminAlreadyNotified()) {
            try {
                PlatformAIUtil.addPlatformAIProperty("sd_admin_error_notification", "insufficient_quota", "This property is used to notify the SD Admins when the Platform AI API has insufficient quota");
                JSONObject notificationObject = new JSONObject().put("id", platformAIVendorID);
                // Recipients are the keys of the SD admin map, and the same list is passed for
                // both user-list arguments, with the system user as sender.
                ArrayList<Long> sdAdminsList = new ArrayList<> (MDHUtil.getInstance().getSDAdminList().keySet());
                TechnicianSpaceUtil.addDynamicNotifEntries(sdAdminsList, sdAdminsList, notificationObject, HdServiceDeskUtil.getInstance().getSystemUser(), "platformai-insufficient-quota", "PlatformAI");
                LOGGER.log(Level.INFO, "Successfully notified the SDAdmins");
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while notifying SDAdmins", e);
            }
        }
    }

    /**
     * Only the presence of the marker in the cached properties counts; its value is not checked.
     */
    private static boolean isSDAdminAlreadyNotified() throws Exception{
        JSONObject platformAIProperties = PlatformAIUtil.getPlatformAIProperties();
        return platformAIProperties.has("sd_admin_error_notification");
    }

    /**
     * Inserts a new row through ResourcesUtil without checking for an existing row of the same
     * name.
     */
    private static void addPlatformAIProperty(String propName, String propValue, String propDesc) throws Exception{
        Row row = new Row("PlatformAI_Properties");
        row.set("NAME", propName);
        row.set("VALUE", propValue);
        row.set("DESCRIPTION", propDesc);
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        dobj.addRow(row);
        ResourcesUtil.getInstance().add(dobj);
    }

    /**
     * Checks the cached properties first, so no delete query runs when the marker is absent.
     */
    private static void deleteSDAdminErrorNotificationProperty() throws Exception{
        JSONObject platformAIProperties = PlatformAIUtil.getPlatformAIProperties();
        if (platformAIProperties.has("sd_admin_error_notification")) {
            PlatformAIUtil.deletePlatformAIProperty("sd_admin_error_notification");
        }
    }

    /**
     * Deletes every PlatformAI_Properties row whose NAME equals propName.
     */
    private static void deletePlatformAIProperty(String propName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("PlatformAI_Properties", "NAME"), propName, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(criteria);
    }
    /**
     * On a cache miss, every PlatformAI_Properties row is read, with no criteria, into one
     * NAME-to-VALUE object. A later row with the same NAME overwrites an earlier one. A null VALUE
     * leaves the name out, because JSONObject.put removes a key on null.
     */
    public static JSONObject getPlatformAIProperties() throws Exception {
        List tableNames = new ArrayList<>();
        tableNames.add("PlatformAI_Properties");
        JSONObject platformAIProperties = (JSONObject) CacheUtil.getFromCache("PLATFORM_AI_PROPERTIES");
        if (platformAIProperties == null) {
            platformAIProperties = new JSONObject();
            DataObject ziaBotPropsDO = DataAccessUtil.getInstance().get("PlatformAI_Properties", (Criteria) null);
            Iterator itr = ziaBotPropsDO.getRows("PlatformAI_Properties");
            while(itr.hasNext()) {
                Row propRow = (Row) itr.next();
                platformAIProperties.put(propRow.getString("NAME"), propRow.getString("VALUE"));
            }
            // Tying the entry to PlatformAI_Properties links it to the one table it was built
            // from.
            CacheUtil.addToCache("PLATFORM_AI_PROPERTIES", platformAIProperties, tableNames);
        }
        return platformAIProperties;
    }


    /**
     * Entry point for callers that know only the usecase internal name; it resolves the usecase
     * and vendor ids from the usecase details. An unknown name, or an agent usecase while agents
     * are off, gives an empty object, whose getLong throws.
     */
    public static void recordUsageStats(Long userId, String internalName, Long promptTokens, Long completionTokens, Long requestedTime, Long completionTime) throws Exception {
        JSONObject useCaseDetails = PlatformAIUtil.getAIUseCaseDetails(internalName);
        Long useCaseId = useCaseDetails.getLong("platform_ai_usecase_id");
        Long vendorId = useCaseDetails.getLong("platform_ai_vendor_id");
        PlatformAIUtil.recordUsageStats(userId, vendorId, useCaseId, promptTokens, completionTokens, requestedTime, completionTime);
    }

    /**
     * Updates VALUE only when it differs from the cached value. A property with no row gets no
     * insert, since the update criteria then match nothing.
     */
    public static void updatePlatformAIProperties(String propertyName, String propertyValue) throws Exception {
        JSONObject platformAIProperties = PlatformAIUtil.getPlatformAIProperties();
        if (!propertyValue.equals(platformAIProperties.optString(propertyName))) { //if updated property is not equal to current property, it needs to update
            UpdateQuery uq = new UpdateQueryImpl("PlatformAI_Properties");
            uq.setCriteria(new Criteria(Column.getColumn("PlatformAI_Properties", "NAME"), propertyName, QueryConstants.EQUAL));
            uq.setUpdateColumn("VALUE", propertyValue);
            ResourcesUtil.getInstance().update(uq);
        }
    }

    /**
     * Builds the usage entity with total_tokens as the sum, so 120 prompt and 30 completion tokens
     * give 150. It adds the entity through the platform_ai_usage_statistics add API as the given
     * user, and a FAILED final status becomes an exception.
     */
    private static void recordUsageStats(Long userId, Long vendorId, Long useCaseId, Long promptTokens, Long completionTokens, Long requestedTime, Long completionTime) throws Exception {
        JSONObject usageStatsInput = new JSONObject();
        usageStatsInput.put("vendor_id", new JSONObject().put("id", vendorId));
        usageStatsInput.put("usecase_id", new JSONObject().put("id", useCaseId));
        usageStatsInput.put("prompt_tokens", promptTokens);
        usageStatsInput.put("completion_tokens", completionTokens);
        usageStatsInput.put("total_tokens", promptTokens + completionTokens);
        usageStatsInput.put("requested_time", new JSONObject().put("value", requestedTime));
        usageStatsInput.put("completed_time", new JSONObject().put("value", completionTime));

        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("platform_ai_usage_statistics", null, usageStatsInput, userId, false, false, false, false, null, false, false);
        if (apiRequest.er.getFinalStatus() == MessageType.FAILED) {
            throw new Exception("Exception while adding the Platform AI Usage Statistics");
        }
    }

    /**
     * Maps each vendor id, as a string key, to its configuration, cached under
     * PLATFORM_AI_CONFIGURATIONS. If one vendor has several rows, the last row read wins. Null
     * columns are left out of the object because JSONObject.put removes a key on null.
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
                // VENDOR_ID is turned into a string so the key matches vendorID.toString() in
                // getAIVendorConfiguration.
                String vendorId = configurationRow.get("VENDOR_ID").toString();
                configurationDetails.put(vendorId, configuration);
            }
            List tables = new ArrayList();
            tables.add("PlatformAI_Configuration");
            CacheUtil.addToCache("PLATFORM_AI_CONFIGURATIONS", configurationDetails, tables);
        }
        return configurationDetails;
    }


    public static JSONObject getAIVendorConfiguration(Long vendorID) throws Exception {
        return getAIVendorConfiguration(vendorID, false);
    }

    /**
     * Without masking, the object held in the configuration map is returned as is. With masking, a
     * copy is built from its map first, so the masked key does not overwrite the map's entry. An
     * unknown vendor id makes getJSONObject throw.
     */
    public static JSONObject getAIVendorConfiguration(Long vendorID, boolean isMaskAPIKey) throws Exception {
        JSONObject configuration = getAIVendorConfigurationDetails().getJSONObject(vendorID.toString());
        if (isMaskAPIKey) { //to prevent API Key exposure if the API Key is being passed in API response
            configuration = new JSONObject(configuration.toMap());
            configuration.put("api_key", StringUtil.maskString(configuration.getString("api_key")));
        }
        return configuration;
    }

    /**
     * Maps vendor id strings to the id, name and is_enabled flag, cached under PLATFORM_AI_VENDORS
     * and tied to PlatformAI_Vendor.
     */
    private static JSONObject getPlatformAIVendorDetails() throws Exception {
        JSONObject vendorDetails = (JSONObject) CacheUtil.getFromCache("PLATFORM_AI_VENDORS");
        if (vendorDetails == null) {
            vendorDetails = new JSONObject();
            DataObject dataObject = DataAccessUtil.getInstance().get("PlatformAI_Vendor", (Criteria) null);
            Iterator iterator = dataObject.getRows("PlatformAI_Vendor");
            while (iterator.hasNext()) {
                Row vendorRow = (Row) iterator.next();
                Long vendorId = vendorRow.getLong("ID");
                JSONObject vendor = new JSONObject();
                vendor.put("id", vendorId);
                vendor.put("name", vendorRow.getString("NAME"));
                vendor.put("is_enabled", vendorRow.getBoolean("IS_ENABLED"));
                vendorDetails.put(vendorId.toString(), vendor);
            }
            List tables = new ArrayList();
            tables.add("PlatformAI_Vendor");
            CacheUtil.addToCache("PLATFORM_AI_VENDORS", vendorDetails, tables);
        }
        return vendorDetails;
    }

    /**
     * Throws a JSONException when no vendor has this id, because getJSONObject is used rather than
     * optJSONObject.
     */
    public static JSONObject getAIVendor(Long vendorId) throws Exception {
        return getPlatformAIVendorDetails().getJSONObject(vendorId.toString());
    }

    /**
     * Returns an empty string when the usecase is unknown or has no vendor. A vendor id with no
     * vendor row throws inside getAIVendor.
     */
    public static String getAIVendorNameByUsecase(String usecaseInternalName) throws Exception {
        JSONObject useCaseDetails = getAIUseCaseDetails(usecaseInternalName);
        if (useCaseDetails != null && useCaseDetails.has("platform_ai_vendor_id") ) {
            Long vendorId = useCaseDetails.getLong("platform_ai_vendor_id");
            JSONObject vendorDetails = PlatformAIUtil.getAIVendor(vendorId);
            return vendorDetails != null ? vendorDetails.getString("name") : "";
        }
        return "";
    }

    /**
     * Matches the exact, case-sensitive name. If no vendor matches, it returns an empty object,
     * and callers such as getAIModels then fail on getLong("id").
     */
    public static JSONObject getAIVendor(String vendorName) throws Exception {
        JSONObject vendorDetails = getPlatformAIVendorDetails();
        for (String vendorId : vendorDetails.keySet()) {
            JSONObject vendor = vendorDetails.getJSONObject(vendorId);
            if (vendor.getString("name").equals(vendorName)) {
                return vendor;
            }
        }
        return new JSONObject();
    }

    /**
     * Agent usecases are included only while AIUtil reports the agent feature as enabled.
     */
    public static JSONObject getAIUseCaseDetails() throws Exception {
        boolean includeAgentUseCases = AIUtil.isZiaAgentEnabled();
        return getAllAIUseCaseDetails(includeAgentUseCases);
    }

    /**
     * Searches all usecases, agents included. Returns null, not an empty object, when the id is
     * null or matches no usecase.
     */
    public static JSONObject getAIUseCaseName(Long useCaseId) throws Exception {
        JSONObject useCaseObject = null;

        if(useCaseId != null){
            JSONObject allUseCaseDetails = getAllAIUseCaseDetails(true);
            for (String internalName : allUseCaseDetails.keySet()) {
                JSONObject useCaseDetails = allUseCaseDetails.getJSONObject(internalName);
                if (useCaseDetails.getLong("platform_ai_usecase_id") == useCaseId.longValue()) {
                    return useCaseDetails;
                }
            }
        }
        return useCaseObject;
    }

    /**
     * Builds a map from usecase internal name to its id, scope, vendor, display name and, when
     * present, its model, cached under PLATFORM_AI_USECASES and tied to the three joined tables.
     * The cache always holds the full set; agent usecases are removed only from a copy when they
     * are excluded.
     */
    private static JSONObject getAllAIUseCaseDetails(boolean includeZiaAgentUseCases) throws Exception {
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
            selectQuery.addJoin(new Join("PlatformAI_Usecases", "PlatformAI_Model_Usecase_Mapping", new String[] { "ID" }, new String[] { "USECASE_ID" }, 2));
            selectQuery.addJoin(new Join("PlatformAI_Model_Usecase_Mapping", "PlatformAI_Models", new String[] { "MODEL_ID" }, new String[] { "ID" }, 1));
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
                useCase.put("platform_ai_vendor_id", vendorId);
                useCase.put("platform_ai_usecase_display_name", displayKey);
                useCase.put("platform_ai_usecase_internal_name", internalname);
                // Model fields are filled only when the result holds model rows. Each usecase then
                // takes the MODEL_ID of its mapping row, and the name and API name of that model.
                if (dataObject.containsTable("PlatformAI_Models")) {
                    Long modelId = dataObject.getRow("PlatformAI_Model_Usecase_Mapping", new Criteria(Column.getColumn("PlatformAI_Model_Usecase_Mapping", "USECASE_ID"), useCaseId, 0)).getLong("MODEL_ID");
                    String modelName = dataObject.getRow("PlatformAI_Models", new Criteria(Column.getColumn("PlatformAI_Models", "ID"), modelId, 0)).getString("MODEL_NAME");
                    String apiName = dataObject.getRow("PlatformAI_Models", new Criteria(Column.getColumn("PlatformAI_Models", "ID"), modelId, 0)).getString("API_NAME");
                    useCase.put("platform_ai_model_id", modelId);
                    useCase.put("platform_ai_model_name", modelName);
                    useCase.put("platform_ai_model_api_name", apiName);
                }
                // Keyed by internal name, so if two rows share an internal name only the last one
                // is kept.
                useCaseDetails.put(internalname, useCase);
            }
            List tables = new ArrayList();
            tables.add("PlatformAI_Usecases");
            tables.add("PlatformAI_Model_Usecase_Mapping");
            tables.add("PlatformAI_Models");
            CacheUtil.addToCache("PLATFORM_AI_USECASES", useCaseDetails, tables);
        }

        if (includeZiaAgentUseCases) {
            return useCaseDetails;
        }

        // A copy is built so that removing the agent usecases leaves the cached map intact for
        // callers that include them.
        JSONObject useCaseDetailsCopy = new JSONObject(useCaseDetails.toMap());
        for (String usecase : AGENT_USECASES_LIST) {
            useCaseDetailsCopy.remove(usecase);
        }

        return  useCaseDetailsCopy;
    }

    /**
     * Goes through getAIUseCaseDetails, so while agents are off an agent usecase name gets the
     * same empty object as an unknown name.
     */
    public static JSONObject getAIUseCaseDetails(String internalName) throws Exception {
        JSONObject aiUseCaseDetails = getAIUseCaseDetails();
        if (aiUseCaseDetails.has(internalName)) {
            return aiUseCaseDetails.getJSONObject(internalName);
        }
        return new JSONObject();
    }

    /**
     * Appends to the caller's list one entry for each usecase, agents included, whose id is in
     * useCaseIDs. Each entry has the id, the localized display name and the scope. Ids that match
     * no usecase add nothing.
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
                        .put("id", useCaseId)
                        .put("display_name", getUseCaseDisplayValue(internalName, bnd))
                        .put("scope", useCaseScope));
            }
        }
    }

    /**
     * Lists the usecases visible under the current agent setting. vendor_id holds the full vendor
     * object, or JSON null when the usecase has no vendor.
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
     * Models are cached per vendor id under PLATFORM_AI_MODELS. A missing or empty entry calls the
     * list API on platform_ai_vendors/{id}/models as the logged-in user. optJSONArray gives null
     * when the response has no models array, and that null is passed to the cache and returned.
     */
    public static JSONArray getAIModels(String vendorName) throws Exception {
        Long vendorId = getAIVendor(vendorName).getLong("id");
        JSONArray models = (JSONArray) CacheUtil.getFromCache("PLATFORM_AI_MODELS", vendorId);
        if (models == null || models.isEmpty()) {
            APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("platform_ai_model", null, "platform_ai_vendors/" + vendorId + "/models", SDPAPIUtil.getLoggedInUser(), false, false);
            JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.GET);
            models = resultJSON.optJSONArray("models");
            CacheUtil.addToCache("PLATFORM_AI_MODELS", vendorId, models, Arrays.asList("PlatformAI_Models"));
        }
        return models;
    }

    /**
     * Only the vendor name "Azure OpenAI" is handled; any other name gets an empty object. The
     * model of the first usecase reached that uses this vendor is taken as the current model.
     */
    public static JSONObject getCurrentModel(String vendorName) throws Exception {
        JSONObject currentModel = new JSONObject();
        if ("Azure OpenAI".equals(vendorName)) {
            Long vendorId = getAIVendor(vendorName).getLong("id");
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

    /**
     * Checks in order. A true Hide_ChatGPT_Integrations config hides every usecase, and a usecase
     * with no vendor is off. Scope Requester is off for technicians and scope Technician is off
     * for requesters; any other scope or user type counts as enabled.
     */
    public static boolean isUseCaseEnabled(String internalName) throws Exception {
        if (Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("Hide_ChatGPT_Integrations", "Integrations"))) {
            return false;
        }

        JSONObject useCaseObject = PlatformAIUtil.getAIUseCaseDetails(internalName);
        if (!useCaseObject.has("platform_ai_vendor_id")) {
            return false;
        }

        String scope = useCaseObject.getString("platform_ai_usecase_scope");
        if (!scope.equalsIgnoreCase("All")) {
            String userType = ServiceDeskUtil.getInstance().getUserType();
            if ((scope.equalsIgnoreCase("Requester") && userType.equalsIgnoreCase("Technician")) || (scope.equalsIgnoreCase("Technician") && userType.equalsIgnoreCase("Requester"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the usecase id, vendor id and model name into the askPlatformAI input; the "Chat GPT"
     * vendor gets the model name, and others get the model API name. An unknown usecase leaves the
     * input untouched, but a known one without a vendor makes getLong throw.
     */
    public static void setUseCaseDetails(String internalName, JSONObject platformAIInputObject) throws Exception {
        JSONObject useCaseDetails = PlatformAIUtil.getAIUseCaseDetails(internalName);
        if (useCaseDetails != null && !useCaseDetails.isEmpty()) {
            Long vendorId = useCaseDetails.getLong("platform_ai_vendor_id");
            String vendorName = PlatformAIUtil.getAIVendor(vendorId).optString("name");
            platformAIInputObject.put("platform_ai_usecase_id", useCaseDetails.getLong("platform_ai_usecase_id"));
            platformAIInputObject.put("platform_ai_vendor_id", useCaseDetails.getLong("platform_ai_vendor_id"));
            platformAIInputObject.put("platform_ai_model_name", useCaseDetails.getString("Chat GPT".equals(vendorName) ? "platform_ai_model_name" : "platform_ai_model_api_name"));
        }
    }

    /**
     * Maps each known internal name to its resource bundle key; any other name gives an empty
     * string.
     */
    public static String getUseCaseDisplayValue(String internalName, SDResourceBundle bnd) {
        switch ( internalName){
            case "approval_prediction":
                return bnd.getString("zia.bot.platformai.usecase1");
            case "reopen_prediction":
                return bnd.getString("zia.bot.platformai.usecase2");
            case "solution_suggestion":
                return bnd.getString("zia.bot.platformai.usecase3");
            case "search_solution":
                return bnd.getString("zia.bot.platformai.usecase4");
            case "ask_ai":
                return bnd.getString("zia.bot.platformai.usecase5");
            case "reply_assistance":
                return bnd.getString("zia.bot.platformai.usecase6");
            case "request_summarization":
                return bnd.getString("zia.bot.platformai.usecase7");
            case "template_prediction":
                return bnd.getString("zia.bot.platformai.usecase8");
            case "solution_suggestion_curation":
                return bnd.getString("zia.bot.platformai.usecase9");
            case "ask_zia":
                return bnd.getString("zia.bot.platformai.usecase10");
            case "post_incident_review":
                return bnd.getString("zia.bot.platformai.usecase11");
            case "IncidentReviewSummariser":
                return bnd.getString("zia.agent.incidentreviewsummariser");
            case "RequestResolutionAgent":
                return bnd.getString("zia.agent.requestresolutionagent");
            case "L1SupportAgent":
                return bnd.getString("zia.agent.l1supportagent");
            default:
                return "";
        }
    }

    /**
     * Validates in two steps: the connector's token check, then a one-token chat call that
     * surfaces errors such as a quota error. The result is is_valid true, or is_valid false with
     * error_message and error_field. On an exception it returns whatever validationResult last
     * held: empty, or a raw vendor response.
     */
    public static JSONObject validateAIVendorConfiguration(JSONObject validationConfig) {
        JSONObject validationResult = new JSONObject();
        try {
            String apiKey = validationConfig.optString("api_key");
            String vendor = validationConfig.optString("vendor_name");
            String aiVendor = "Chat GPT".equals(vendor) ? "openai" : "azure_oai";
            JSONObject tokenObj = new JSONObject();
            tokenObj.put("access_token", apiKey);

            if ("Chat GPT".equals(vendor)) {
                tokenObj.put("organization_id", validationConfig.optString("organization_id"));
            }

            PlatformAIUtil.setProxyAndInitialize();
            AIClientConnector clientConnector = new AIClientConnector(aiVendor);
            validationResult = clientConnector.validateToken(tokenObj);

            if (validationResult.has("error")) {
                String errorCode = "";
                String errorMessage = "";
                String errorField = "";
                JSONObject error = validationResult.getJSONObject("error");
                if (error.has("api_error")) {
                    // Only an api_error object has code and message. When api_error has another
                    // form, the top-level error message is used, and the generic "Error in AI API
                    // Request" text is swapped for a localized connectivity message.
                    if(error.opt("api_error") instanceof JSONObject){
                        JSONObject errorResponse = error.getJSONObject("api_error");
                        errorCode = errorResponse.optString("code");
                        errorMessage = errorResponse.optString("message");
                        // Organization errors point at organization_id with a localized message.
                        // invalid_api_key points at api_key but keeps the vendor's message, and
                        // other codes name no field.
                        if (errorCode.equals("invalid_organization") || errorCode.equals("mismatched_organization")) {
                            errorField = "organization_id";
                            errorMessage = SDPAPIUtil.getI18NString("platformai.orgid.invalid");
                        } else if (errorCode.equals("invalid_api_key")) {
                            errorField = "api_key";
                        }
                    } else if (error.has("message")){
                        errorMessage = error.optString("message");
                        errorMessage = "Error in AI API Request".equalsIgnoreCase(errorMessage) ? SDPAPIUtil.getI18NString("azureoai.connectivity.error") : errorMessage;
                    }

                }
                validationResult = new JSONObject().put("is_valid", false).put("error_message", errorMessage).put("error_field", errorField);
            } else {
                // In this quota step, error_field carries the vendor's error code rather than a
                // field name.
                validationResult = PlatformAIUtil.validateInsufficientQuota(validationConfig);
                String errorMessage = "";
                String errorField = "";
                if (validationResult.has("error")) {
                    JSONObject error = validationResult.getJSONObject("error");
                    if (error.has("api_error")) {
                        if(error.opt("api_error") instanceof JSONObject){
                            JSONObject errorResponse = error.getJSONObject("api_error");
                            errorMessage = errorResponse.optString("message");
                            errorField = errorResponse.optString("code");
                        } else if (error.has("message")){
                            errorMessage = error.optString("message");
                            errorMessage = "Error in AI API Request".equalsIgnoreCase(errorMessage) ? SDPAPIUtil.getI18NString("azureoai.connectivity.error") : errorMessage;
                        }
                    }
                    validationResult = new JSONObject().put("is_valid", false).put("error_message", errorMessage).put("error_field", errorField);
                } else {
                    validationResult = new JSONObject().put("is_valid", true);
                    deleteSDAdminErrorNotificationProperty(); //If there is a previous insufficient quota notification entry and current configuration is valid, it deletes the property.
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while validating the configurations", e);
        }
        return validationResult;
    }

    /**
     * Sends the one-word chat "Hi" with max_tokens 1 to the given model on the chat endpoint and
     * returns the raw response. It does not initialize the connector itself;
     * validateAIVendorConfiguration does that before calling it.
     */
    private static JSONObject validateInsufficientQuota(JSONObject validationConfig) throws Exception {
        String apiKey = validationConfig.optString("api_key");
        String vendor = validationConfig.optString("vendor_name");
        String aiVendor = "Chat GPT".equals(vendor) ? "openai" : "azure_oai";
        AIClientConnector clientConnector = new AIClientConnector(aiVendor);
        JSONObject tokenObj = new JSONObject();
        tokenObj.put("access_token", apiKey);

        if ("Chat GPT".equals(vendor)) {
            tokenObj.put("organization_id", validationConfig.optString("organization_id"));
        }

        JSONObject chatObj = new JSONObject();
        JSONArray chatArray = new JSONArray();
        chatArray.put(new JSONObject().put("role", "user").put("content", "Hi"));
        chatObj.put("chat", chatArray);
        chatObj.put("max_tokens", 1);
        chatObj.put("model", validationConfig.optString("model"));
        chatObj.put("category", PlatformAIConstants.Endpoint.CHAT.toString().toLowerCase());

        JSONObject responseObj = clientConnector.generate(tokenObj, chatObj);
        return responseObj;
    }

    /**
     * Passes the proxy map, which is null when no proxy is set, and the current helpdesk's home
     * path to the connector library.
     */
    private static void setProxyAndInitialize() {
        HashMap<String, String> extraConfig = PlatformAIUtil.getProxyConfig();
        AIClientConnector.initialize(PlatformAIUtil.getPlatformAIAppHomePath(), extraConfig, null, true);
    }

    /**
     * Builds {rootDir}/ZIA/llm/{helpdeskId}, reading the id from the thread-local, so the path
     * depends on the calling thread's helpdesk.
     */
    public static String getPlatformAIAppHomePath() {
        return SDDataManager.getInstance().getRootDir() + File.separator + "ZIA" + File.separator + "llm" + File.separator + (MDHThreadLocal.getHelpdesk());
    }

    /**
     * Returns null unless both host and port are non-empty. Credentials are added only when
     * username and password are both non-empty.
     */
    public static HashMap<String, String> getProxyConfig() {
        HashMap<String, String> proxyConfig = null;
        HashMap<String, String> httpProxy = HttpClientUtil.fetchProxyDetails();
        if (httpProxy != null && !httpProxy.get("proxyHost").isEmpty() && !httpProxy.get("proxyPort").isEmpty()) {
            proxyConfig = new HashMap();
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
     * Builds the manager on first use. If construction throws, the error is logged, null is
     * returned, and the next call tries again.
     */
    public static PromptManager getPromptManager() {
        if (PlatformAIUtil.promptManager == null) {
            try {
                PlatformAIUtil.promptManager = new PromptManager();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while initializing the Prompt Manager", e);
            }
        }
        return PlatformAIUtil.promptManager;
    }

    /**
     * Deletes through the nested path
     * platform_ai_vendors/{vendor}/platform_ai_configuration/{configuration} as the given user; a
     * FAILED status becomes an exception.
     */
    public static void deleteAIVendorConfiguration(Long aiVendorID, Long configurationID, Long userId) throws Exception {
        String requestPath = "platform_ai_vendors/" + aiVendorID + "/platform_ai_configuration/" + configurationID;
        APIRequest apiRequest = SDPAPIUtil.invokeDeleteAPI("platform_ai_configuration", configurationID, requestPath, userId, false, false, false, null);
        if (apiRequest.er.getFinalStatus() == MessageType.FAILED) {
            throw new Exception("Exception while deleting the Platform AI Configuration");
        }
    }

    /**
     * Sends an update only when the scope differs, compared case-sensitively, from the cached one.
     * Unknown usecases are ignored, and a FAILED status becomes an exception.
     */
    public static void updateUsecaseScope(String internalName, String scope, Long userId) throws Exception {
        JSONObject useCaseDetails = getAIUseCaseDetails(internalName);
        if (useCaseDetails != null && !useCaseDetails.isEmpty()) {
            String useCaseScope = useCaseDetails.getString("platform_ai_usecase_scope");
            if (!useCaseScope.equals(scope)) {
                Long useCaseId = useCaseDetails.getLong("platform_ai_usecase_id");
                JSONObject inputData = new JSONObject().put("scope", scope);
                APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("platform_ai_usecase", useCaseId, null, inputData, userId, false, false, false, false, null, false, false);
                if (apiRequest.er.getFinalStatus() == MessageType.FAILED) {
                    throw new Exception("Exception while updating the scope in Platform AI usecase");
                }
            }
        }
    }

    /**
     * Among the default bot buttons, sets usertype on each whose properties.other.platformai_scope
     * equals the usecase internal name. Buttons with no properties, or without that key, are
     * skipped.
     */
    public static void updateButtonScope(String internalName, String scope, Long userId) throws Exception {
        DataObject dobj = ZiaBotUtil.getButtonDO().getDataObject("ZiaBot_ButtonDetails", new Criteria(Column.getColumn("ZiaBot_ButtonDetails", "IS_DEFAULT"), true, 0));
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
     * Rewrites vendor words to match the chosen vendor in three places: the names of default bot
     * buttons that carry a platformai_scope, their bot commands, and the names and descriptions of
     * default bot actions. Changed buttons and commands go through one bulk update, while each
     * changed action is updated through its own call.
     */
    public static void updateBotButtonsForVendorName(String vendorName, Long userId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ZiaBot_ButtonDetails"));
        sq.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails", "ID"));
        sq.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails", "NAME"));
        sq.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails", "PROPERTIES"));
        sq.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails", "BOT_COMMAND_ID"));
        sq.addSelectColumn(Column.getColumn("BotCommands", "BOTCOMMANDID"));
        sq.addSelectColumn(Column.getColumn("BotCommands", "COMMAND"));
        sq.addJoin(new Join("ZiaBot_ButtonDetails", "BotCommands", new String[] { "BOT_COMMAND_ID" }, new String[] { "BOTCOMMANDID" }, 1));
        sq.setCriteria(new Criteria(Column.getColumn("ZiaBot_ButtonDetails", "IS_DEFAULT"), true, 0));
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
                        Long buttonId = row.getLong("ID");
                        String name = row.getString("NAME");
                        Long commandId = row.getLong("BOT_COMMAND_ID");

                        Row commandRow = null;
                        // A button may have no command; it then gets no command row and no command
                        // part in its update entry.
                        if (commandId != null) {
                            commandRow = buttonAndCommandsDO.getRow("BotCommands", new Criteria(Column.getColumn("BotCommands", "BOTCOMMANDID"), commandId, 0));
                        }
                        String commandName = commandRow != null ? commandRow.getString("COMMAND") : null;

                        String modifiedButtonName = null;
                        String modifiedCommandName = null;

                        // For example, the button "Ask ChatGPT" becomes "Ask Azure OpenAI", while
                        // in command text the match is replaced by lower-case "azure openai".
                        if ("Azure OpenAI".equals(vendorName)) {
                            modifiedButtonName = RegExUtils.replaceAll(name, PlatformAIUtil.GPT_PATTERN, "Azure OpenAI");
                            modifiedCommandName = RegExUtils.replaceAll(commandName, PlatformAIUtil.GPT_PATTERN, "azure openai");
                        }

                        else if ("Chat GPT".equals(vendorName)) {
                            // For example, "Azure OpenAI summary" becomes "ChatGPT summary", and
                            // in command text the match becomes "gpt".
                            modifiedButtonName = RegExUtils.replaceAll(name, PlatformAIUtil.AZURE_OPENAI_PATTERN, "ChatGPT");
                            modifiedCommandName = RegExUtils.replaceAll(commandName, PlatformAIUtil.AZURE_OPENAI_PATTERN, "gpt");
                        }

                        // Collect the input objects of the changed buttons and pass them later through the bulk update API

                        if (!name.equals(modifiedButtonName) || (commandName != null && !commandName.equals(modifiedCommandName))) {
                            // An entry is built when the button name or a non-null command name
                            // changed. It carries the new button name and, when a command exists,
                            // the command id and new command name.
                            JSONObject buttonObj = new JSONObject();
                            buttonObj.put("id", buttonId).put("name", modifiedButtonName);

                            if (commandId != null) {
                                buttonObj.put("bot_command_id", new JSONObject().put("id", commandId).put("name", modifiedCommandName));
                            }
                            buttonsArray.put(buttonObj);
                        }
                    }
                }
            }
        }

        // The bulk update runs only if at least one button changed.
        if (!buttonsArray.isEmpty()) {
            SDPAPIUtil.invokeBulkUpdateAPI("zia_bot_button", null, buttonsArray, userId, false, false, false, false, null, false, false);
        }

        DataObject dobj = ZiaBotUtil.getZiaBotActionsDO().getDataObject("ZiaBot_ActionDetails", new Criteria(Column.getColumn("ZiaBot_ActionDetails", "ISDEFAULT"), true, 0));
        rows = dobj.getRows("ZiaBot_ActionDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();

            String actionName = (String) row.getString("ACTION_NAME");
            String actionDesc = (String) row.getString("DESCRIPTION");

            // Actions missing a name or a description are skipped.
            if(actionName == null || actionDesc == null){
                continue;
            }

            if ("Azure OpenAI".equals(vendorName)) {
                actionName = RegExUtils.replaceAll(actionName, PlatformAIUtil.GPT_PATTERN, "Azure OpenAI");
                actionDesc = RegExUtils.replaceAll(actionDesc, PlatformAIUtil.GPT_PATTERN, "Azure OpenAI");
            }

            else if ("Chat GPT".equals(vendorName)) {
                actionName = RegExUtils.replaceAll(actionName, PlatformAIUtil.AZURE_OPENAI_PATTERN, "ChatGPT");
                actionDesc = RegExUtils.replaceAll(actionDesc, PlatformAIUtil.AZURE_OPENAI_PATTERN, "ChatGPT");
            }

            // Compared with the row's original values, so only actions whose text changed are
            // updated, each as the given user.
            if (!actionName.equals(row.getString("ACTION_NAME")) || !actionDesc.equals(row.getString("DESCRIPTION"))) {
                JSONObject inputData = new JSONObject().put("name", actionName).put("description", actionDesc);
                SDPAPIUtil.invokeUpdateAPI("zia_bot_action", row.getLong("ID"), null, inputData, userId, false, false, false, false, null, false, false);
            }
        }
    }

    /**
     * Clears vendor_id on every usecase, agents included, and resets the scope to All for usecases
     * outside SYSTEM_SCOPED_USECASES. Everything is sent as one platform_ai_usecases array in an
     * update of the vendor entity, and a FAILED status becomes an exception.
     */
    public static void removeAIVendorInUsecases(Long aiVendorID, Long userId) throws Exception {
        JSONObject useCasesObject = getAllAIUseCaseDetails( true);
        JSONArray inputDatas = new JSONArray();
        for (String useCaseInternalName : useCasesObject.keySet()) {
            JSONObject useCaseObj = useCasesObject.getJSONObject(useCaseInternalName);
            JSONObject inputData = new JSONObject().put("id", useCaseObj.getLong("platform_ai_usecase_id")).put("vendor_id", JSONObject.NULL);
            if (!PlatformAIUtil.SYSTEM_SCOPED_USECASES.contains(useCaseInternalName)) {
                inputData.put("scope", "All");
            }
            inputDatas.put(inputData);
        }

        if (!inputDatas.isEmpty()) {
            JSONObject inputDataObject = new JSONObject().put("platform_ai_usecases", inputDatas);
            APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("platform_ai_vendor", aiVendorID, null, inputDataObject, userId, false, false, false, false, null, false, false);
            if (apiRequest.er.getFinalStatus() == MessageType.FAILED) {
                throw new Exception("Exception while removing the vendor for the usecase");
            }
        }
    }

    /**
     * Only for the "Azure OpenAI" vendor, in any case: clears api_name on its gpt-3.5-turbo and
     * gpt-4o-mini models in one vendor update. Nothing is sent if getAIModels returns null. An
     * empty models array is still sent when neither model is listed.
     */
    public static void removeAIVendorModels(Long aiVendorID, Long userId) throws Exception {
        String vendorName = PlatformAIUtil.getAIVendor(aiVendorID).getString("name");
        if ("Azure OpenAI".equalsIgnoreCase(vendorName)) {
            JSONArray models = PlatformAIUtil.getAIModels("Azure OpenAI");
            if (models != null) {
                JSONArray inputDatas = new JSONArray();
                for (Object modelObj : models) {
                    JSONObject model = (JSONObject) modelObj;
                    if ("gpt-3.5-turbo".equalsIgnoreCase(model.optString("name")) || "gpt-4o-mini".equalsIgnoreCase(model.optString("name"))) {
                        JSONObject inputData = new JSONObject().put("id", model.getLong("id")).put("api_name", JSONObject.NULL);
                        inputDatas.put(inputData);
                    }
                }
                JSONObject aiVendorInput = new JSONObject().put("models", inputDatas);
                APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("platform_ai_vendor", aiVendorID, null, aiVendorInput, userId, true, false, false, false, null, false, false);
                if (apiRequest.er.getFinalStatus() == MessageType.FAILED) {
                    throw new Exception("Exception while removing the vendor for the usecase");
                }
            }
        }
    }

    /**
     * Sets is_enabled to true as the given user; a FAILED status becomes an exception.
     */
    public static void enableAIVendor(Long vendorId, Long userId) throws Exception {
        JSONObject inputData = new JSONObject().put("is_enabled", true);
        APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("platform_ai_vendor", vendorId, null, inputData, userId, false, false, false, false, null, false, false);
        if (apiRequest.er.getFinalStatus() == MessageType.FAILED) {
            throw new Exception("Exception while enabling the Platform AI Vendor");
        }
    }

    /**
     * Sets is_enabled to false, running the update as the system user from MDHUsers. A FAILED
     * status becomes an exception naming the vendor id.
     */
    public static void disableAIVendor(Long vendorId, Long userId) throws Exception {
        JSONObject inputData = new JSONObject().put("is_enabled", false);
        APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("platform_ai_vendor", vendorId, null, inputData, MDHUsers.getInstance().getSystemUser(), false, false, false, false, null, false, false);
        if (apiRequest.er.getFinalStatus() == MessageType.FAILED) {
            throw new Exception("Exception while disabling the Platform AI Vendor"+vendorId);
        }
    }

    /**
     * Maps the usecase's vendor name to the suffix of a history mode name: gpt, azure, or
     * platform_ai for any other name.
     */
    private static String getVendorSuffixNameForHistory(String useCaseName) throws Exception {
        String vendorName = PlatformAIUtil
                .getAIVendor(PlatformAIUtil.getAIUseCaseDetails(useCaseName).getLong("platform_ai_vendor_id"))
                .getString("name");
        switch (vendorName) {
            case "Chat GPT":
                return "gpt";
            case "Azure OpenAI":
                return "azure";
            default:
                return "platform_ai";
        }
    }

    /**
     * For example, a fallback call on "Chat GPT" gives zia_fallback_gpt, and a direct call on
     * "Azure OpenAI" gives platform_ai_azure. getVendorForHistory and getPoweredByForHistory read
     * these suffixes back.
     */
    public static String getModeNameForHistory(String useCaseName, boolean isZiaFallback) throws Exception {
        String vendorSuffix = PlatformAIUtil.getVendorSuffixNameForHistory(useCaseName);
        String historyPrefix = isZiaFallback ? "zia_fallback" : "platform_ai";
        return historyPrefix + "_" + vendorSuffix;
    }


    /**
     * Calls the get_scoped_tools convenience operation on mcp_tool for the user and splits its
     * data into scoped_tools and non_scoped_tools string lists. On success both keys are present,
     * possibly with empty lists. On any other status the map is empty.
     */
    public static Map<String, List<String>> getScopedMCPTools(Long userId) {
        Map<String, List<String>> mcpToolsMap = new HashMap<>();
        List<String> scopedMcpTools = new ArrayList<>();
        List<String> nonScopedMcpTools = new ArrayList<>();
        try {
            APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("mcp_tool", null, null,
                    EntityOperation.GET, null, userId, "get_scoped_tools", null, true, true,
                    false, false, null, false);
            if (MessageType.SUCCESS.equals(apiRequest.er.getFinalStatus())) {
                JSONObject result = (JSONObject) apiRequest.result.er.getData();
                if (result != null && result.has("scoped_tools")) {
                    JSONArray scopedToolsArray = result.optJSONArray("scoped_tools");
                    if (scopedToolsArray != null) {
                        for (Object scopedTool : scopedToolsArray) {
                            // Each entry is cast to String, so a non-string entry throws and the
                            // exception is caught below, leaving the map with what was added
                            // before.
                            scopedMcpTools.add((String) scopedTool);
                        }
                    }
                }
                mcpToolsMap.put("scoped_tools", scopedMcpTools);
                if (result != null && result.has("non_scoped_tools")) {
                    JSONArray nonScopedToolsArray = result.optJSONArray("non_scoped_tools");
                    if (nonScopedToolsArray != null) {
                        for (Object nonScopedTool : nonScopedToolsArray) {
                            nonScopedMcpTools.add((String) nonScopedTool);
                        }
                    }
                }
                mcpToolsMap.put("non_scoped_tools", nonScopedMcpTools);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return mcpToolsMap;
    }

    /**
     * Disables the agent usecases that are mapped to an enabled vendor of the current helpdesk.
     * <ol>
     * <li>For ask_zia: sets BOT_TYPE to "classic_bot" in ZiaBot_Details, removes the Zia bot MCP agent
     *     and clears the bot and bot type.</li>
     * <li>For the default agents: sets IS_ENABLED to false in ZiaAgentDefinition and removes the MCP agent.</li>
     * <li>Sets VENDOR_ID to null in PlatformAI_Usecases for these usecases and clears the related cached data.</li>
     * </ol>
     * @see #getAgentUsecasesList()
     * @see ZiaBotUtil#clearBotAndBotType()
     */
    public static void disableAgentUseCases() {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        // These three default agents have their definitions disabled. ask_zia is handled on its
        // own, and post_incident_review, though it is in the agent list, only has its vendor
        // cleared.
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
            vendorQuery.addJoin(new Join("PlatformAI_Vendor", "PlatformAI_Usecases", new String[]{"ID"}, new String[]{"VENDOR_ID"}, 2));
            Criteria agentUseCasesCriteria = new Criteria(Column.getColumn("PlatformAI_Vendor", "IS_ENABLED"), true, QueryConstants.EQUAL);
            agentUseCasesCriteria = agentUseCasesCriteria.and(new Criteria(Column.getColumn("PlatformAI_Usecases", "INTERNAL_NAME"), getAgentUsecasesList().toArray(), QueryConstants.IN));
            // The three criteria together match only agent usecases mapped to an enabled vendor of
            // this helpdesk; other helpdesks and disabled vendors are left alone.
            agentUseCasesCriteria = agentUseCasesCriteria.and(new Criteria(Column.getColumn("PlatformAI_Vendor", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
            vendorQuery.setCriteria(agentUseCasesCriteria);
            DataObject dataObject = DataAccess.get(vendorQuery);
            if (dataObject.containsTable("PlatformAI_Usecases")) {
                Iterator<Row> rowIterator = dataObject.getRows("PlatformAI_Usecases");
                while (rowIterator.hasNext()) {
                    Row useCaseRow = rowIterator.next();
                    String useCaseInternalName = useCaseRow.getString("INTERNAL_NAME");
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
                    // The vendor is cleared on the row in memory; the single DataAccess.update
                    // after the loop writes all the cleared rows.
                    useCaseRow.set("VENDOR_ID", null);
                    dataObject.updateRow(useCaseRow);
                }
                DataAccess.update(dataObject);
                // Removes cached data tied to these tables, including PlatformAI_Usecases, which
                // the usecase cache is registered under. This happens only when the query returned
                // usecase rows.
                CacheManager.getCacheRepository().removeCachedData(Arrays.asList("PlatformAI_Vendor", "PlatformAI_Usecases", "ZiaBot_Details"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while disabling agent usecases", ex);
        }
    }

    /**
     * Returns the localized powered-by text naming the usecase's vendor for the logged-in user.
     * Any lookup failure, such as an unknown usecase, is logged and gives an empty string.
     */
    public static String getPoweredBy(String useCaseName) {
        try {
            String vendorName = PlatformAIUtil
                    .getAIVendor(PlatformAIUtil.getAIUseCaseDetails(useCaseName).getLong("platform_ai_vendor_id"))
                    .getString("name");
            SDResourceBundle bnd = new SDResourceBundle(SDPAPIUtil.getLoggedInUser());
            return bnd.getString("zia.gpt.history",new Object[] {vendorName});
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting the powered by value", e);
        }
        return "";
    }

        /**
         * Each of the two known vendor names, compared ignoring case, maps to the other; any other
         * name gives null.
         */
        public static String getMutuallyExclusiveVendor(String vendorName) {
            return "Chat GPT".equalsIgnoreCase(vendorName) ? "Azure OpenAI" : "Azure OpenAI".equalsIgnoreCase(vendorName) ? "Chat GPT" : null;
        }

        /**
         * Points every model-usecase mapping row at a model. For "Chat GPT", models are found by
         * name: gpt-3.5-turbo replaces modelId for ordinary usecases, gpt-4o-mini serves the
         * summary group and gpt-4.1 the agent usecases. Any group whose model is missing keeps the
         * modelId argument. For other vendors, every row gets modelId. Errors are printed and not
         * rethrown.
         */
        public static void updateCurrentModel(String vendorName, Long modelId, String modelName) {
            try {
                PlatformAIUtil.getAIUseCaseDetails();
                JSONArray aiModels = PlatformAIUtil.getAIModels( vendorName);
                SelectQuery sq = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(Arrays.asList("PlatformAI_Model_Usecase_Mapping"));
                sq.addSelectColumn(Column.getColumn("PlatformAI_Model_Usecase_Mapping", "ID"));
                sq.addSelectColumn(Column.getColumn("PlatformAI_Model_Usecase_Mapping", "MODEL_ID"));
                sq.addSelectColumn(Column.getColumn("PlatformAI_Model_Usecase_Mapping", "USECASE_ID"));
                DataObject dataObject = DataAccessUtil.getInstance().get(sq);
                Iterator iterator = dataObject.getRows("PlatformAI_Model_Usecase_Mapping");
                // Copied before the loop below, so the two groups fall back to the caller's
                // modelId, not to the gpt-3.5-turbo id.
                Long summaryModelId = modelId;
                Long agentModelId = modelId;
                List<Long> agentUseCaseIds = new ArrayList<>();
                List<Long> miniUseCaseIds = new ArrayList<>();
                
                if ("Chat GPT".equals(vendorName)) {
                    Long gpt4omini = null;
                    Long gpt41 = null;
                    for (Object model : aiModels) {
                        JSONObject modelObj = (JSONObject) model;
                        if (modelObj.getString("name").equalsIgnoreCase("gpt-3.5-turbo")) {
                            modelId = modelObj.getLong("id");
                        } else if (modelObj.getString("name").equalsIgnoreCase("gpt-4o-mini")) {
                        	gpt4omini = modelObj.getLong("id");
                        	summaryModelId = gpt4omini;
                        } else if (modelObj.getString("name").equalsIgnoreCase("gpt-4.1")) {
                        	gpt41 = modelObj.getLong("id");
                        	agentModelId = gpt41;
                        }
                    }

                    JSONObject allAIUseCaseDetails = getAllAIUseCaseDetails(true);
                    List<String> agentUsecasesList = PlatformAIUtil.getAgentUsecasesList();
                    List<String> miniUsecasesList = Arrays.asList("request_summarization", "template_prediction", "solution_suggestion_curation", "post_incident_review");
                    // post_incident_review is in both the agent list and the summary list.
                    // Removing it from this copy of the agent list puts it in the summary group.
                    agentUsecasesList.remove("post_incident_review");

                    for (String useCaseName : allAIUseCaseDetails.keySet()) {
                    	Long useCaseId = allAIUseCaseDetails.getJSONObject(useCaseName).getLong("platform_ai_usecase_id");
                    	if (agentUsecasesList.contains(useCaseName)) {
                    		agentUseCaseIds.add(useCaseId);
                    	} else if (miniUsecasesList.contains(useCaseName)) {
                    		miniUseCaseIds.add(useCaseId);
                    	}
                    }
                }
                while (iterator.hasNext()) {
                    Row modelUsecaseRow = (Row) iterator.next();
                    Long usecaseId = modelUsecaseRow.getLong("USECASE_ID");
                    // Rows of summary usecases get gpt-4o-mini, agent rows get gpt-4.1, and all
                    // others get modelId. For other vendors both id lists are empty, so every row
                    // takes modelId.
                    if (miniUseCaseIds.contains(usecaseId)) {
                    	modelUsecaseRow.set("MODEL_ID", summaryModelId);
                    } else if (agentUseCaseIds.contains(usecaseId)) {
                    	modelUsecaseRow.set("MODEL_ID", agentModelId);
                    } else {
                    	modelUsecaseRow.set("MODEL_ID", modelId);
                    }
                    dataObject.updateRow(modelUsecaseRow);
                }
                // All changed rows are written in one update.
                ResourcesUtil.getInstance().update(dataObject);
                // The limit follows the modelName argument, not the model resolved above: 60000
                // when it contains gpt-3.5-turbo, 500000 otherwise, null included.
                if (modelName != null && modelName.contains("gpt-3.5-turbo")) {
                    PlatformAIUtil.updatePlatformAIProperties("max_characters_for_summary", "60000");
                } else {
                    PlatformAIUtil.updatePlatformAIProperties("max_characters_for_summary", "500000");
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    /**
     * Sets api.base.url in the current helpdesk's conf/PlatformAI/azure_oai.properties, and
     * rewrites the file only when the value changes. Properties.store writes the whole file again,
     * so any comments in it are lost and the key order can change.
     */
    public static void updateAzureOpenAIEndpoint(String resourceUrl) throws Exception {
        String azureOaiProperties = PlatformAIUtil.getPlatformAIAppHomePath() + File.separator + "conf" + File.separator + "PlatformAI" + File.separator + "azure_oai.properties";
        File azureOAIFile = new File(azureOaiProperties);
        Properties azureOAIPropertiesObj = new Properties();
        try (InputStream is = Files.newInputStream(azureOAIFile.toPath())) {
            azureOAIPropertiesObj.load(is);
        }
        String existingEndpoint = azureOAIPropertiesObj.getProperty("api.base.url");
        if(! existingEndpoint.equals(resourceUrl)) {
            azureOAIPropertiesObj.setProperty("api.base.url", resourceUrl);
            try (OutputStream output = Files.newOutputStream(azureOAIFile.toPath())) {
                azureOAIPropertiesObj.store(output, null);
            }
        }

    }

    /**
     * Returns an empty object for "Chat GPT". Otherwise it compares the model flagged is_current
     * in the bean with getCurrentModel, taking current_model and current_model_name from the
     * flagged model, or from the current model when none is flagged. Errors are logged and the
     * partial result is returned.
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
                        // is_model_changed is "true" when no current model is known, the flagged
                        // model has no id, or the ids differ. Object.equals is compared against a
                        // boxed Long, so an id stored as another number type counts as different.
                        if (currentModel.isEmpty() || !modelObj.has("id") || !modelObj.get("id").equals(currentModel.getLong("id"))) {
                            modelChange.put("is_model_changed", "true");
                        }
                        modelChange.put("current_model", modelObj.optString("api_name"));
                        modelChange.put("current_model_name", modelObj.optString("name"));
                    }
                });
            }
            if (!modelChange.has("current_model")) {
                modelChange.put("current_model", currentModel.optString("api_name"));
                modelChange.put("current_model_name", currentModel.optString("name"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting the change in Model", e);
        }
        return modelChange;
    }

    /**
     * Reads a history mode name back, ignoring case. Names ending in platform_ai_gpt or
     * platform_ai_azure give that vendor's label, and other names starting with zia give the
     * admin.zia label, so zia_fallback_gpt takes the zia branch. Anything else gives an empty
     * string.
     */
    public static String getVendorForHistory(String historyValue, SDResourceBundle bnd) {
        historyValue = historyValue.toLowerCase();
        if (historyValue.endsWith("platform_ai_gpt") || historyValue.endsWith("platform_ai_azure")) {
            String vendorKey = historyValue.endsWith("gpt") ? "chatgpt.label" : "azureoai.label";
            return bnd.getString(vendorKey);
        }
        if (historyValue.startsWith("zia")) {
            return bnd.getString("admin.zia");
        }
        return "";
    }

    /**
     * Only fallback names get text. For example, zia_fallback_azure gives the zia.gpt.history text
     * filled with the Azure label, inside parentheses with a leading space; any other name gives
     * an empty string.
     */
    public static String getPoweredByForHistory(String historyValue, SDResourceBundle bnd) {
        historyValue = historyValue.toLowerCase();
        if (historyValue.endsWith("_fallback_gpt") || historyValue.endsWith("_fallback_azure")) {
            String vendorKey = historyValue.endsWith("gpt") ? "chatgpt.label" : "azureoai.label";
            return " (" + bnd.getString("zia.gpt.history" , new String[] {bnd.getString(vendorKey)}) + ")";
        }
        return "";
    }


    /**
     * Generates a unique placeholder string that doesn't exist in the given text.
     */
    private static String generateUniquePlaceholder(String identifier, String text) {
        int placeholderCounter = 0;
        String placeholder;

        do {
            // Counts up until the text lacks the candidate, trying " __Q0__ ", then " __Q1__ ",
            // and so on. The surrounding spaces are part of the placeholder and are removed again
            // only when it is replaced back.
            placeholder = " __" + identifier + placeholderCounter++ + "__ ";
        } while (text.contains(placeholder));

        return placeholder;
    }

    /**
     * Masks personal identifiable information (PII) in the given message using the PIIMaskingHandler.
     * Converts JSON objects and arrays to strings before masking and back to JSON after masking.
     *
     * @param messageToBeMasked The message (String, JSONObject, or JSONArray) to be masked.
     * @return The masked message in the same format as the input.
     */
    private static Object maskMessages(Object messageToBeMasked) {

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
            // Any other type is returned unchanged; a null argument throws on getClass.
            LOGGER.log(Level.INFO, "No masking applied. Unsupported type: {0}", messageToBeMasked.getClass().getName());
            return messageToBeMasked;
        }
        LOGGER.log(Level.FINE, "Original Text (without masking and placeholder replacement): {0}", textToBeMasked);

        // Generate unique placeholders
        String PLACEHOLDER1 = generateUniquePlaceholder("Q", textToBeMasked);
        String PLACEHOLDER2 = generateUniquePlaceholder("C", textToBeMasked);
        String PLACEHOLDER3 = generateUniquePlaceholder("OA", textToBeMasked);
        String PLACEHOLDER4 = generateUniquePlaceholder("CA", textToBeMasked);
        String PLACEHOLDER5 = generateUniquePlaceholder("MC", textToBeMasked);

        // Replace each special symbol with a unique placeholder
        textToBeMasked = textToBeMasked.replace("\"", PLACEHOLDER1);
        // Runs before the plain colon replacement so that "mailto:" is hidden as one placeholder;
        // after the colon step it would no longer appear in the text.
        textToBeMasked = textToBeMasked.replace("mailto:", PLACEHOLDER5);
        // Placeholders hold only spaces, underscores, letters and digits, so none of these
        // replacements can change a placeholder inserted earlier.
        textToBeMasked = textToBeMasked.replace(":", PLACEHOLDER2);
        textToBeMasked = textToBeMasked.replace(">", PLACEHOLDER3);
        textToBeMasked = textToBeMasked.replace("<", PLACEHOLDER4);

        // Mask the processed text
        String maskedText = PIIMaskingHandler.maskPII(textToBeMasked);
        // Replace placeholders back with their original symbols
        String finalResult = maskedText.replace(PLACEHOLDER1, "\"");
        // The reverse order differs from the forward one. This causes no clash, because no
        // placeholder contains another placeholder or any of the replaced symbols.
        finalResult = finalResult.replace(PLACEHOLDER2, ":");
        finalResult = finalResult.replace(PLACEHOLDER3, ">");
        finalResult = finalResult.replace(PLACEHOLDER4, "<");
        finalResult = finalResult.replace(PLACEHOLDER5, "mailto:");

        Object finalResultObj;
        if (isString) {
            finalResultObj = finalResult;
        } else if (isObject) {
            // JSON inputs are parsed back from the masked text, so a JSONObject or JSONArray
            // argument comes back as a new object rather than the one passed in.
            finalResultObj = new JSONObject(finalResult);
        } else {
            finalResultObj = new JSONArray(finalResult);
        }

        LOGGER.log(Level.FINE, "Final Result (with masking): {0}", finalResultObj);
        return finalResultObj;
    }

    /**
     * Unmasks the PII in the message using the PIIMaskingHandler. Only String messages are unmasked.
     */
    private static Object unmaskMessages(Object messageObjToBeUnmasked) {
        // Non-string input is returned unchanged; askPlatformAI passes only the reply string here.
        if (!(messageObjToBeUnmasked instanceof String)) {
            LOGGER.log(Level.INFO, "No unmasking applied. Unsupported type: {0}", messageObjToBeUnmasked.getClass().getName());
            return messageObjToBeUnmasked;
        }
        String textToBeUnmasked = messageObjToBeUnmasked.toString();
        String finalResultStr = PIIMaskingHandler.unmaskPII(textToBeUnmasked);
        LOGGER.log(Level.FINE, "Final Result (without masking): {0}", finalResultStr);
        return finalResultStr;
    }


	/**
	 * True when any cached vendor has is_enabled true; a vendor without the flag counts as
	 * disabled. The map keys are vendor ids, although the loop variable is called vendorName.
	 */
	public static boolean isAnyPlatformAIVendorConfigured() throws Exception{
		JSONObject vendorDetails = PlatformAIUtil.getPlatformAIVendorDetails();
		for (String vendorName : vendorDetails.keySet()) {
            JSONObject vendor = vendorDetails.getJSONObject(vendorName);
            if(vendor.optBoolean("is_enabled")) {
                return true;
            }
        }
		return false;
	}

    /**
     * Copies the PlatformAI conf folder of portal 1 ({rootDir}/ZIA/llm/1/conf/PlatformAI)
     * to the given portal's conf folder ({rootDir}/ZIA/llm/{portalId}/conf/PlatformAI).
     * Does nothing if the source folder doesn't exist.
     */
    public static void copyPlatformAIConfForPortal(Long portalId) {
        try {
            String serverDir = SDDataManager.getInstance().getRootDir();
            File sourceDir = new File(serverDir + File.separator + "ZIA" + File.separator + "llm"
                    + File.separator + "1" + File.separator + "conf" + File.separator + "PlatformAI");

            if (!sourceDir.exists() || !sourceDir.isDirectory()) {
                return;
            }

            File targetDir = new File(serverDir + File.separator + "ZIA" + File.separator + "llm"
                    + File.separator + portalId + File.separator + "conf" + File.separator + "PlatformAI");
            // FileUtils.copyDirectory merges into the target, creating missing folders and
            // overwriting files of the same name.
            FileUtils.copyDirectory(sourceDir, targetDir);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while copying PlatformAI conf for portal {0}", new Object[] { portalId, e });
        }
    }

    /**
     * Deletes the given portal's llm folder ({rootDir}/ZIA/llm/{portalId}),
     * including its PlatformAI conf folder.
     */
    public static void deletePlatformAIConfForPortal(Long portalId) {
        try {
            String serverDir = SDDataManager.getInstance().getRootDir();
            File portalLlmDir = new File(serverDir + File.separator + "ZIA" + File.separator + "llm"
                    + File.separator + portalId);
            // A missing portal folder is skipped without a log entry; errors while deleting are
            // logged, not thrown.
            if (portalLlmDir.exists()) {
                FileUtils.deleteDirectory(portalLlmDir);
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while deleting PlatformAI conf for portal {0}", new Object[] { portalId, e });
        }
    }

    /**
     * Runs only when the TRIGGER_PLATFORMAI_FOLDER_CORRECTION global config is true or can't be read.
     * For each existing portal folder in ZIA/llm, copies the files from ZIA/conf/PlatformAI that
     * don't already exist in the portal's conf folder, preserving the existing files.
     * If ZIA/llm doesn't exist, copies ZIA/conf/PlatformAI to every helpdesk and restores the
     * Azure OpenAI endpoints. Finally the trigger global config is deleted.
     */
    public static void doPlatformAIFolderCorrection() {
        LOGGER.log(Level.INFO, "Inside doPlatformAIFolderCorrection()");
        boolean doFolderCorrection =false;
        try {
        	// parseBoolean gives false for null or any text other than true, in any case. A
        	// missing config value therefore skips the correction, while a lookup that throws
        	// makes it run.
        	doFolderCorrection = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("TRIGGER_PLATFORMAI_FOLDER_CORRECTION", "ZIA"));
        }catch(Exception ex) {
        	// If the value can't be read, the folder correction is done by default
        	LOGGER.log(Level.SEVERE,"Failed to get the value from DB. So, going to do folder correction");
        	doFolderCorrection= true;
        }
        if(!doFolderCorrection) {
        	LOGGER.log(Level.INFO,"Folder correction is not available in global config. Skipping folder correction.");
        	return;
        }
        try {
            String rootDir = SDDataManager.getInstance().getRootDir();
            File sourceConfDir = new File(rootDir + File.separator + "ZIA" + File.separator + "conf" + File.separator + "PlatformAI");
            File llmDir = new File(rootDir + File.separator + "ZIA" + File.separator + "llm");

            if (llmDir.exists() && llmDir.isDirectory()) {
                // Every subfolder of ZIA/llm is treated as a portal folder, whatever its name.
                File[] portalDirs = llmDir.listFiles(File::isDirectory);
                if (portalDirs != null) {
                    for (File portalDir : portalDirs) {
                        try {
                            File portalConfDir = new File(portalDir, "conf" + File.separator + "PlatformAI");
                            // Portals without a conf/PlatformAI folder are skipped rather than
                            // given a fresh copy.
                            if (portalConfDir.exists() && portalConfDir.isDirectory()) {
                                copyNewFiles(sourceConfDir, portalConfDir);
                            } else {
                                LOGGER.log(Level.INFO, "PlatformAI conf not found for portal dir {0}. Skipping.", portalDir.getName());
                            }
                        } catch (Exception ex) {
                            // A failure for one portal is logged and the loop moves on to the next
                            // portal.
                            LOGGER.log(Level.SEVERE, "Failed to copy new files in {0}", new Object[] { portalDir, ex });
                        }
                    }
                }
            }
            else {
            	// With no llm folder at all, every helpdesk gets a full copy of the shared conf,
            	// and the database endpoints are then written into the copied files.
            	Map<Long,String> helpdeskMap= MDHSettings.getInstance().getHelpdeskDetails();
            	for(Long portalId:helpdeskMap.keySet()) {
            		try{
            	        File targetDir = new File(rootDir + File.separator + "ZIA" + File.separator + "llm"
            	                + File.separator + portalId + File.separator + "conf" + File.separator + "PlatformAI");
            	        FileUtils.copyDirectory(sourceConfDir, targetDir);
            	        LOGGER.log(Level.INFO, "Copied ZIA/conf/PlatformAI to portal {0}", portalId);
            		}
            		catch (Exception e) {
		                LOGGER.log(Level.SEVERE, "Exception while copying PlatformAI conf to portal " + portalId, e);
		            }
            	}
            	// Runs after the copies, so that the azure_oai.properties files it edits exist.
            	restoreAzureOpenAIEndpoint();
            }
           // Delete the trigger global config so that the folder correction is not repeated
            Criteria parameterCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),
                    "TRIGGER_PLATFORMAI_FOLDER_CORRECTION", QueryConstants.EQUAL);
            // The trigger is deleted even when some portals failed, since those failures are
            // caught inside the loops; only an exception outside them skips the delete.
            Criteria categoryCriteria =  new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "ZIA", QueryConstants.EQUAL);
            Criteria deleteCriteria = parameterCriteria.and(categoryCriteria);
            ResourcesUtil.getInstance().delete(deleteCriteria);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in doPlatformAIFolderCorrection", e);
        }
    }

    /**
     * Recursively copies files/folders from sourceDir to targetDir only if
     * they don't already exist in targetDir. Preserves existing (user-modified) files.
     */
    private static void copyNewFiles(File sourceDir, File targetDir) {
        File[] sourceFiles = sourceDir.listFiles();
        // listFiles gives null when the source is missing or is not a readable directory, and
        // nothing is copied then.
        if (sourceFiles == null) return;
        for (File sourceFile : sourceFiles) {
            try {
                File targetFile = new File(targetDir, sourceFile.getName());
                // Existing target entries are not overwritten. A target file that has the same
                // name as a source folder is left as it is, with no recursion.
                if (!targetFile.exists()) {
                    if (sourceFile.isDirectory()) {
                        FileUtils.copyDirectory(sourceFile, targetFile);
                    } else {
                        FileUtils.copyFile(sourceFile, targetFile);
                    }
                    LOGGER.log(Level.INFO, "Copied new file {0} to {1}", new Object[] { sourceFile.getName(), targetDir.getAbsolutePath() });
                }
                else if (sourceFile.isDirectory() && targetFile.isDirectory()) {
                    // If folder exists in target, recurse into it to find any new sub-files
                    copyNewFiles(sourceFile, targetFile);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while copying file " + sourceFile.getName() + " to " + targetDir.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Writes the Azure OpenAI endpoint stored in the database into each portal's
     * azure_oai.properties file, when it differs from the one in the file.
     */
    private static void restoreAzureOpenAIEndpoint() {
        LOGGER.log(Level.INFO, "Inside restoreAzureOpenAIEndpoint()");
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PlatformAI_Vendor"));
            // The inner join keeps only Azure vendors that have a configuration row.
            selectQuery.addJoin(new Join("PlatformAI_Vendor", "PlatformAI_Configuration",
                    new String[]{"ID"}, new String[]{"VENDOR_ID"}, Join.INNER_JOIN));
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

            // Paths here start from the server.dir system property rather than from
            // SDDataManager's root folder.
            String serverDir = System.getProperty("server.dir");
            Iterator<Row> vendorRows = dataObject.getRows("PlatformAI_Vendor");
            while (vendorRows.hasNext()) {
                Row vendorRow = vendorRows.next();
                Long helpdeskId = (Long) vendorRow.get("HELPDESKID");
                Long vendorId = (Long) vendorRow.get("ID");
                try {
                    // The configuration is matched to each vendor row by VENDOR_ID, and the file
                    // path uses that vendor's HELPDESKID as the portal folder.
                    Row configRow = dataObject.getRow("PlatformAI_Configuration",
                            new Criteria(Column.getColumn("PlatformAI_Configuration", "VENDOR_ID"), vendorId, QueryConstants.EQUAL));
                    if (configRow == null) {
                        LOGGER.log(Level.INFO, "No configuration row found for portal {0}. Skipping.", helpdeskId);
                        continue;
                    }
                    String apiEndpoint = (String) configRow.get("API_ENDPOINT");
                    // A blank database endpoint is skipped, so it never clears the URL in the
                    // file.
                    if (apiEndpoint == null || apiEndpoint.trim().isEmpty()) {
                        LOGGER.log(Level.INFO, "API_ENDPOINT is empty in DB for portal {0}. Skipping.", helpdeskId);
                        continue;
                    }
                    String azureOaiPath = serverDir + File.separator + "ZIA" + File.separator + "llm"
                            + File.separator + helpdeskId + File.separator + "conf" + File.separator
                            + "PlatformAI" + File.separator + "azure_oai.properties";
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
                    // Written only when the values differ; a file without api.base.url also counts
                    // as different.
                    if (!apiEndpoint.equals(existingEndpoint)) {
                        props.setProperty("api.base.url", apiEndpoint);
                        try (OutputStream os = Files.newOutputStream(azureOaiFile.toPath())) {
                            props.store(os, null);
                        }
                        LOGGER.log(Level.INFO, "Restored Azure OpenAI endpoint for portal {0}", helpdeskId);
                    }
                } catch (Exception e) {
                    // A failure for one portal is logged and the loop continues with the next
                    // vendor row.
                    LOGGER.log(Level.SEVERE, "Exception while restoring Azure OpenAI endpoint for portal " + helpdeskId, e);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in restoreAzureOpenAIEndpoint", e);
        }
    }

    /**
     * Reinitializes the agents whose usecases use the specified vendor.
     */
    public static void reinitializeAgentsForVendor(Long vendorId) throws Exception {
        // Uses getAIUseCaseDetails, so while agents are off no agent usecase is found and nothing
        // is reinitialized.
        JSONObject allUseCases = getAIUseCaseDetails();
        List<String> agentUseCases = getAgentUsecasesList();

        for (String useCaseName : agentUseCases) {
            if (allUseCases.has(useCaseName)) {
                JSONObject useCase = allUseCases.getJSONObject(useCaseName);
                // A usecase without a vendor reads as -1 here and does not match the given id.
                Long useCaseVendorId = useCase.optLong("platform_ai_vendor_id", -1);

                if (useCaseVendorId.equals(vendorId)) {
                    // Remove and reinitialize the agent
                    String agentName = "ask_zia".equals(useCaseName) ?
                            MCPAgentsEnum.ZIABOT.getAgentName() : useCaseName;

                    // ask_zia runs under the ZIABOT agent name, and other agents run under their
                    // usecase name. Each agent is removed before it is initialized again.
                    MCPServiceUtil.removeAgent(agentName);
                    MCPServiceUtil.initializeAgent(agentName, useCaseName);

                    LOGGER.log(Level.INFO, "Reinitialized agent {0} after model update for vendor {1}", new Object[] { agentName, vendorId });
                }
            }
        }
    }
}
