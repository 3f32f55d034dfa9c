package com.calvodex.servicedesk.platformai.prompt;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.platformai.SDPPlatformAIConstants;
import com.calvodex.servicedesk.platformai.VendorConfig;
import com.calvodex.servicedesk.platformai.VendorConfigFactory;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads prompt text from <root>/ZIA/prompts. It looks in "customized", then the vendor's prefix
 * directory, then "default". Results are cached per instance by file name.
 */
public class PromptManager {

    private static final Logger LOGGER = Logger.getLogger(PromptManager.class.getName());

    private final String promptBaseDirectory;
    private final Map<String, String> promptCache;

    public static final String GUARDRAILS = "guardrails";

    public static final String GUARDRAILS_CLASSICBOT = "guardrails_classicbot";

    public static final String GUARDRAILS_PROMPT_INJECTION = "guardrails_prompt_injection";

    public static final String GUARDRAILS_PROMPT_INJECTION_WITHOUT_CONTEXT = "guardrails_prompt_injection_without_context";

    public static final String GUARDRAILS_SMART_SOLUTION = "guardrails_smart_solution";

    public static final String SMART_SOLUTION_GENERATE_ALL_CONTENT = "smart_solution_generate_all_content";

    public static final String SMART_SOLUTION_GENERATE_TITLE_KEYWORDS = "smart_solution_generate_title_keywords";

    public static final String SMART_SOLUTION_GENERATE_TOPIC_SUGGEST = "smart_solution_topic_suggest";


    private static final String CUSTOMIZED_DIR = "customized";
    private static final String DEFAULT_DIR = "default";

    public PromptManager() {
        // The path is fixed at construction. Edited prompt files are not reread until clearPrompt
        // removes the cached entry.
        this.promptBaseDirectory = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA" + File.separator + "prompts";
        this.promptCache = new ConcurrentHashMap<>();
    }

    public String getPrompt(String usecaseName) {
        return getPrompt(usecaseName, null, false);
    }

    public String getPrompt(String usecaseName, boolean skipVendorSpecific) {
        return getPrompt(usecaseName, null, skipVendorSpecific);
    }

    public String getPrompt(String usecaseName, String subCategory) {
        return getPrompt(usecaseName, subCategory, false);
    }

    public String getPrompt(String usecaseName, String subCategory, boolean skipVendorSpecific) {
        // The key is subCategory when it is non-empty, else usecaseName, then a NUL separator and
        // the use case when vendor prompts are checked (empty when they are skipped). A vendor
        // change keeps the old prompt until cleared.
        String cacheKey = ((subCategory != null && !subCategory.isEmpty()) ? subCategory : usecaseName)
                + "\u0000" + (skipVendorSpecific ? "" : usecaseName);
        String cachedPrompt = this.promptCache.get(cacheKey);
        if (cachedPrompt != null) {
            LOGGER.log(Level.FINE, "Returning cached prompt for usecase: {0} subCategory: {1}", new Object[]{usecaseName, subCategory});
            return cachedPrompt;
        }
        try {
            // When the base directory is missing this returns null. ConcurrentHashMap.put rejects
            // null, so the catch below returns "" and nothing is cached.
            String prompt = loadPromptForUsecase(usecaseName, subCategory, skipVendorSpecific);
            this.promptCache.put(cacheKey, prompt);
            LOGGER.log(Level.INFO, "Loaded and cached prompt for usecase: {0} subCategory: {1}", new Object[]{usecaseName, subCategory});
            return prompt;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to load prompt for usecase: {0} subCategory: {1}", new Object[]{usecaseName, subCategory});
            LOGGER.log(Level.SEVERE, "", e);
            return "";
        }
    }

    /**
     * Guardrails skip the vendor directory, so only customized and default are searched.
     */
    public String getGuardrail(String guardrailName) {
        return getPrompt(guardrailName, true);
    }

    /**
     * Pass the file name: for sub-category prompts that is the sub-category, not the use case.
     */
    public void clearPrompt(String usecaseName) {
        if (this.promptCache.keySet().removeIf(key -> key.startsWith(usecaseName + "\u0000"))) {
            LOGGER.log(Level.INFO, "Cleared cached prompt for usecase: {0}", usecaseName);
        } else {
            LOGGER.log(Level.FINE, "No cached prompt found to clear for usecase: {0}", usecaseName);
        }
    }

    private String loadPromptForUsecase(String usecaseName, String subCategory, boolean skipVendorSpecific) throws Exception {
        String fileName = (subCategory != null && !subCategory.isEmpty()) ? subCategory : usecaseName;
        Path baseDir = Paths.get(promptBaseDirectory);
        if (!Files.exists(baseDir)) {
            LOGGER.log(Level.WARNING, "Prompt base directory does not exist: {0}", promptBaseDirectory);
            return null;
        }

        // A customized file overrides everything, even when skipVendorSpecific is true.
        String customizedPrompt = loadPromptFromDirectory(baseDir.resolve(CUSTOMIZED_DIR), fileName);
        if (customizedPrompt != null) {
            return customizedPrompt;
        }

        if (!skipVendorSpecific) {
            // The vendor directory is the config's prefix, e.g. prompts/chatgpt/ask_zia.txt for
            // ChatGPT.
            String vendorName = PlatformAIUtil.getAIVendorNameByUsecase(usecaseName);
            if (vendorName != null && !vendorName.isEmpty()) {
                VendorConfig vendorConfig = VendorConfigFactory.getVendorConfig(vendorName);
                String vendorDirName = vendorConfig != null ? vendorConfig.getPrefix() : null;
                if (vendorDirName != null && !vendorDirName.isEmpty()) {
                    String vendorPrompt = loadPromptFromDirectory(baseDir.resolve(vendorDirName), fileName);
                    if (vendorPrompt != null) {
                        return vendorPrompt;
                    }
                }
            }
        }
        String defaultPrompt = loadPromptFromDirectory(baseDir.resolve(DEFAULT_DIR), fileName);
        if (defaultPrompt != null) {
            return defaultPrompt;
        }

        LOGGER.log(Level.SEVERE, "Default prompt is missing for usecase: {0}", fileName);
        // Each use case must have a default file. getPrompt turns this exception into "".
        throw new IllegalStateException("Default prompt must be present for usecase: " + fileName);
    }

    private String loadPromptFromDirectory(Path directory, String usecaseName) {
        if (!Files.exists(directory) || !Files.isDirectory(directory)) {
            LOGGER.log(Level.WARNING, "Prompt directory - {0} does not exist for usecase - {1}", new Object[]{directory, usecaseName});
            return null;
        }
        // Looks for the file name plus ".txt", e.g. "ask_zia" reads ask_zia.txt in this directory.
        Path promptFile = directory.resolve(usecaseName + ".txt");
        if (!Files.exists(promptFile) || !Files.isReadable(promptFile)) {
            return null;
        }
        try {
            // The text is trimmed. An empty or whitespace-only file counts as missing, so the
            // lookup falls through to the next directory. An unreadable file does the same.
            String content = Files.readString(promptFile).trim();
            if (!content.isEmpty()) {
                LOGGER.log(Level.FINE, "Loaded prompt from: {0}", promptFile);
                return content;
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failed to read prompt file: {0}", promptFile);
            LOGGER.log(Level.WARNING, "", e);
        }
        return null;
    }

    /**
     * Only "ask_zia" (any case) gets context text; every other name returns null. useCaseName must
     * not be null.
     */
    public String dynamicPrompt(String useCaseName) throws Exception {
        if (useCaseName.equalsIgnoreCase(SDPPlatformAIConstants.ASK_ZIA)) {
            String userName = ServiceDeskUtil.getInstance().getUserName();
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            String userType = ServiceDeskUtil.getInstance().getUserType();
            String appBaseURI = ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol();
            // Built on every call and never cached, so time and user stay current. The time is the
            // server's local time without a zone.
            LocalDateTime localDateTime = LocalDateTime.now();
            String dynamicPrompt = String.format("""
                    CONTEXT INFORMATION:
                    - Server URL: Replace <app-url> with %s
                    - Portal ID: %d
                    - Current User: When references to 'myself', 'me', or 'I' appear in queries, use:
                      * Name: %s
                      * ID: %d
                      * User Type: %s
                    - Temporal Context: When 'current time' or 'current date' or 'now' is referenced, use:
                      * Time: %s
                      * Date: %s
                    Apply these substitutions automatically when processing user queries.""", appBaseURI, MDHThreadLocal.getHelpdesk(), userName, userId, userType, localDateTime.toLocalTime(), localDateTime.toLocalDate());
            return dynamicPrompt;
        }
        return null;
    }

    public String solutionCurationPrompt() {
        return getPrompt("solution_curation_askzia");
    }

    public String templatePredictionPrompt() throws Exception {
        JSONArray templateList = new JSONArray();
        // Pages of 100 starting at index 1: with 250 templates the calls use start indexes 1, 101
        // and 201.
        int rowCount = 100;
        int startIndex = 1;
        String urlPath = "/requests/template";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        boolean hasMoreRows = false;
        while(true) {
            JSONObject listInfo = new JSONObject();
            listInfo.put("row_count", rowCount);
            listInfo.put("start_index", startIndex);
            JSONArray fieldsRequired = new JSONArray();
            fieldsRequired.put("id");
            fieldsRequired.put("name");
            listInfo.put("fields_required", fieldsRequired);
            APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request_template", new JSONObject().put("list_info", listInfo), navInfo, null, null, ServiceDeskUtil.getInstance().getUserId(), true, false, "allowed_values", null, null, true);
            JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.GET);
            JSONObject statusObj = resultJSON.getJSONObject("response_status");
            long statusCode = statusObj.getLong("status_code");
            // 2000 is the success status. Any other code ends the loop but keeps the templates
            // already gathered, so the list can be partial.
            if (statusCode == 2000) {
                JSONArray templates = resultJSON.optJSONArray("template");
                if (templates != null) {
                    for (int i = 0; i < templates.length(); i++) {
                        JSONObject obj = (JSONObject) templates.get(i);
                        // The translated name is preferred over the plain name when present.
                        String nameKey = obj.has("translated_name") ? "translated_name" : "name";
                        String templateName = obj.getString(nameKey);
                        JSONObject formattedTemplate = new JSONObject().put("id", obj.getString("id")).put("name", templateName);
                        templateList.put(formattedTemplate);
                    }
                }
                JSONObject listInfoResult = resultJSON.optJSONObject("list_info");
                // A missing list_info or has_more_rows counts as the last page.
                hasMoreRows = listInfoResult != null && listInfoResult.optBoolean("has_more_rows", false);
                startIndex += rowCount;
                if (hasMoreRows) {
                    continue;
                }
            } else {
                LOGGER.log(Level.WARNING, "Failed to fetch user scoped request templates, status_code: {0}", statusCode);
            }
            break;
        }
        // The template array is embedded as JSON. With no templates it reads "[]", and the model
        // is told to use the Default Template's id.
        return "\nREQUEST CREATION INFORMATION: \n" + "Given below are the available templates for request creation: " + templateList + "\n" + "If the user wants to create a request, from the subject of the request, use the appropriate template's id with the appropriate tool to create the request.\n" + "\n" + "Note: If you do not find any relevant template, use the Default Template's id.";

    }

}
