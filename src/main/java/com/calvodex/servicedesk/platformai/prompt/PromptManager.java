package com.calvodex.servicedesk.platformai.prompt;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages loading and retrieval of prompt instructions from the filesystem.
 * 
 * Prompt Loading Priority Order:
 * 1. customized/ (highest priority) - Customer-specific overrides
 * 2. {VENDOR_NAME}/ (e.g., "Azure OpenAI/") - Platform vendor-specific prompts
 * 3. default/ (lowest priority, MANDATORY) - Fallback prompts that must exist
 * 
 * All prompts are cached in memory for performance. A missing default prompt
 * for a use case is reported as an error.
 */
public class PromptManager {

    private static final Logger LOGGER = Logger.getLogger(PromptManager.class.getName());

    private final String promptBaseDirectory;
    /**
     * Keyed by the file name (the subCategory, else the use case), a NUL separator, and the use
     * case when vendor prompts are checked (empty when they are skipped), so vendor-level and
     * vendor-skipping lookups of the same file keep separate entries.
     */
    private final Map<String, String> promptCache;

    public static final String GUARDRAILS = "guardrails";
    public static final String GUARDRAILS_CLASSICBOT = "guardrails_classicbot";
    public static final String GUARDRAILS_PROMPT_INJECTION = "guardrails_prompt_injection";
    public static final String GUARDRAILS_PROMPT_INJECTION_WITHOUT_CONTEXT = "guardrails_prompt_injection_without_context";

    private static final String CUSTOMIZED_DIR = "customized";
    private static final String DEFAULT_DIR = "default";

    /**
     * Constructor - initializes the PromptManager with the default base
     * directory.
     * All prompts are automatically cached in memory for optimal performance.
     */
    public PromptManager() {
        // Resolved once per instance as <root>/ZIA/prompts; a changed root needs a new
        // PromptManager.
        this.promptBaseDirectory = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA"
                + File.separator + "prompts";
        this.promptCache = new ConcurrentHashMap<>();
    }

    /**
     * Retrieves the prompt content for a specific usecase.
     * 
     * @param usecaseName    The name of the usecase to retrieve
     * @return The prompt content as a String
     */
    public String getPrompt(String usecaseName) {
        return getPrompt(usecaseName, null, false);
    }

    /**
     * Retrieves the prompt content for a specific usecase with control over vendor
     * prompts.
     * 
     * @param usecaseName    The name of the usecase to retrieve
     * @param skipVendorSpecific If true, skips checking vendor-specific prompts
     * @return The prompt content as a String
     */
    public String getPrompt(String usecaseName, boolean skipVendorSpecific) {
        return getPrompt(usecaseName, null, skipVendorSpecific);
    }

    /**
     * Retrieves the prompt content for a specific usecase with an optional
     * subCategory.
     * When subCategory is provided, the system reads from
     * default/<subCategory>.txt,
     * customized/<subCategory>.txt, or <vendor>/<subCategory>.txt depending on
     * priority.
     * When subCategory is absent, falls back to the default
     * usecase-based behavior.
     *
     * @param usecaseName  The name of the usecase to retrieve
     * @param subCategory  The sub-category to use as the prompt file name (e.g.,
     * "incident")
     * @return The prompt content as a String
     */
    public String getPrompt(String usecaseName, String subCategory) {
        return getPrompt(usecaseName, subCategory, false);
    }

    /**
     * Retrieves the prompt content for a specific usecase with an optional
     * subCategory and control over vendor prompts.
     * When subCategory is provided, the system reads from
     * default/<subCategory>.txt,
     * customized/<subCategory>.txt, or <vendor>/<subCategory>.txt depending on
     * priority.
     * When subCategory is absent, falls back to the default
     * usecase-based behavior.
     *
     * @param usecaseName        The name of the usecase to retrieve
     * @param subCategory        The sub-category to use as the prompt file name
     * (e.g., "incident")
     * @param skipVendorSpecific If true, skips checking vendor-specific prompts
     * @return The prompt content as a String
     */
    public String getPrompt(String usecaseName, String subCategory, boolean skipVendorSpecific) {
        // An empty subCategory counts as absent. This must stay in step with the file name choice
        // in loadPromptForUsecase, or hits and loads would disagree.
        String cacheKey = ((subCategory != null && !subCategory.isEmpty()) ? subCategory : usecaseName)
                + "\u0000" + (skipVendorSpecific ? "" : usecaseName);

        // Two threads missing together may both load from disk; the later put wins.
        String cachedPrompt = promptCache.get(cacheKey);
        if (cachedPrompt != null) {
            LOGGER.log(Level.FINE, "Returning cached prompt for usecase: {0} subCategory: {1}",
                    new Object[] { usecaseName, subCategory });
            return cachedPrompt;
        }

        try {
            String prompt = loadPromptForUsecase(usecaseName, subCategory, skipVendorSpecific);
            // A missing base directory makes the load return null, and ConcurrentHashMap rejects
            // null values. That NullPointerException lands in the catch below, so the caller gets
            // "" and nothing is cached.
            promptCache.put(cacheKey, prompt);
            LOGGER.log(Level.INFO, "Loaded and cached prompt for usecase: {0} subCategory: {1}",
                    new Object[] { usecaseName, subCategory });
            return prompt;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to load prompt for usecase: {0} subCategory: {1}",
                    new Object[] { usecaseName, subCategory });
            LOGGER.log(Level.SEVERE, "", e);
            // Failures are not cached, so every later call tries the filesystem again.
            return "";
        }
    }

    /**
     * Loads a guardrail prompt, skipping vendor-specific prompts.
     * 
     * @param guardrailName The name of the guardrail to retrieve
     * @return The guardrail prompt content as a String
     */
    public String getGuardrail(String guardrailName) {
        // Guardrails never read a vendor folder; customized and default are the only levels.
        return getPrompt(guardrailName, true);
    }

    /**
     * Clears the prompt cache for a specific usecase.
     * 
     * @param usecaseName The name of the usecase to clear from cache
     */
    public void clearPrompt(String usecaseName) {
        // Prompts loaded with a subCategory are cached under that subCategory, so pass that name
        // here to drop them.
        if (promptCache.keySet().removeIf(key -> key.startsWith(usecaseName + "\u0000"))) {
            LOGGER.log(Level.INFO, "Cleared cached prompt for usecase: {0}", usecaseName);
        } else {
            LOGGER.log(Level.FINE, "No cached prompt found to clear for usecase: {0}", usecaseName);
        }
    }

    // Private helper methods

    /**
     * Loads the prompt content for a specific usecase.
     * 
     * Priority order:
     * 1. customized/ (highest priority) - Customer-specific overrides
     * 2. {VENDOR_NAME}/ - Only if skipVendorSpecific is false
     * 3. default/ (must exist, lowest priority)
     * 
     * @param usecaseName        The name of the usecase to load
     * @param subCategory        Optional sub-category; if provided, used as the file
     * name
     * @param skipVendorSpecific If true, skips checking vendor-specific prompts
     * @return The prompt content as a String, or null if the base directory is missing
     * @throws Exception If the prompt cannot be loaded
     */
    private String loadPromptForUsecase(String usecaseName, String subCategory, boolean skipVendorSpecific)
            throws Exception {

        String fileName = (subCategory != null && !subCategory.isEmpty()) ? subCategory : usecaseName;

        Path baseDir = Paths.get(promptBaseDirectory);
        if (!Files.exists(baseDir)) {
            LOGGER.log(Level.WARNING, "Prompt base directory does not exist: {0}", promptBaseDirectory);
            return null;
        }

        // 1. Check customized (highest priority - always checked)
        String customizedPrompt = loadPromptFromDirectory(baseDir.resolve(CUSTOMIZED_DIR), fileName);
        if (customizedPrompt != null) {
            return customizedPrompt;
        }

        // 2. Only check vendor-specific prompts if not skipping them
        if (!skipVendorSpecific) {
            // The vendor is chosen by the use case even when a subCategory supplies the file name.
            String vendorName = PlatformAIUtil.getAIVendorNameByUsecase(usecaseName);
            // With no vendor, the lookup goes straight from customized to default.
            if (vendorName != null && !vendorName.isEmpty()) {
                String vendorPrompt = loadPromptFromDirectory(baseDir.resolve(vendorName), fileName);
                if (vendorPrompt != null) {
                    return vendorPrompt;
                }
            }
        }

        // 3. Check default (mandatory)
        String defaultPrompt = loadPromptFromDirectory(baseDir.resolve(DEFAULT_DIR), fileName);
        if (defaultPrompt != null) {
            return defaultPrompt;
        }

        // Default prompt is mandatory
        LOGGER.log(Level.SEVERE, "Default prompt is missing for usecase: {0}", fileName);
        // Reached only when the base directory exists but no level has a non-empty file; getPrompt
        // turns this into "".
        throw new IllegalStateException("Default prompt must be present for usecase: " + fileName);
    }

    /**
     * Loads a prompt from a specific directory.
     * 
     * @param directory The directory to search for the prompt
     * @param usecaseName The name of the usecase
     * @return The prompt content, or null if not found
     */
    private String loadPromptFromDirectory(Path directory, String usecaseName) {
        // A missing level is normal, for example when there are no customizations. It is logged
        // and skipped so the next level is tried.
        if (!Files.exists(directory) || !Files.isDirectory(directory)) {
            LOGGER.log(Level.WARNING, "Prompt directory - {0} does not exist for usecase - {1}", new Object[]{directory,usecaseName});
            return null;
        }

        // For example, subCategory "incident" reads incident.txt in each level's folder.
        Path promptFile = directory.resolve(usecaseName + ".txt");

        if (Files.exists(promptFile) && Files.isReadable(promptFile)) {
            try {
                // Trimmed before the check, so a whitespace-only file counts as absent and the
                // next level wins.
                String content = Files.readString(promptFile).trim();
                if (!content.isEmpty()) {
                    LOGGER.log(Level.FINE, "Loaded prompt from: {0}", promptFile);
                    return content;
                }
            } catch (IOException e) {
                // An unreadable file also falls through to the next level instead of failing the
                // load.
                LOGGER.log(Level.WARNING, "Failed to read prompt file: {0}", promptFile);
                LOGGER.log(Level.WARNING, "", e);
            }
        }

        return null;
    }

    /**
     * Dynamically generates a prompt for a specific use case by loading context
     * variables.
     * 
     * <p>Currently supports the "ask_zia" use case, which generates context-aware
     * information including:
     * <ul>
     * <li>Application base URI for server references</li>
     * <li>Current user details (name, ID, type)</li>
     * <li>Temporal context (current time and date)</li>
     * </ul>
     * 
     * @param useCaseName the use case to build the prompt for; any other value results in null
     * @return a formatted prompt string for the use case, or {@code null} if the
     * use case is not yet supported
     * @throws Exception if an error occurs while retrieving context parameters or
     * formatting the prompt
     */
    public String dynamicPrompt(String useCaseName) throws Exception {
        // Matched case-insensitively, so "ASK_ZIA" also qualifies. A null use case throws
        // NullPointerException here.
        if(useCaseName.equalsIgnoreCase("ask_zia")) {
            String userName = ServiceDeskUtil.getInstance().getUserName();
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            String userType = ServiceDeskUtil.getInstance().getUserType();
            String appBaseURI = ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol();
            // Uses the server's default time zone. The result is never cached, so time and user
            // are fresh on each call.
            LocalDateTime localDateTime = LocalDateTime.now();
            String dynamicPrompt = String.format(
                """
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
                Apply these substitutions automatically when processing user queries.""",
                appBaseURI, MDHThreadLocal.getHelpdesk(), userName, userId, userType, localDateTime.toLocalTime(), localDateTime.toLocalDate());
            return dynamicPrompt;
        } else
            return null;
    }

    /**
     * Generates a dynamic prompt for template prediction that includes available
     * request templates.
     * 
     * <p>Retrieves all available templates from the system and formats them as a
     * JSON array for inclusion in the AI prompt. The "Default Service Item" template
     * is excluded.
     * 
     * <p>This enables the AI to suggest appropriate templates when processing
     * service request creation queries.
     * 
     * @return a formatted prompt string containing available templates in JSON format
     * @throws Exception if template retrieval fails
     */
    public String templatePredictionPrompt() throws Exception {

        JSONArray templateList = new JSONArray();

        // Hashtable iteration order is not defined, so the JSON order of templates may vary
        // between calls. Hashtable holds no null values, so templateName is never null.
        Hashtable templateHash = WOTemplateUtil.getInstance().getTemplatesHash(null, false);
        for (Object templateId : templateHash.keySet()) {
            String templateName = (String) templateHash.get(templateId);
            // The exclusion ignores case, so "default service item" is dropped too.
            if (templateName.equalsIgnoreCase("Default Service Item")) {
                continue;
            }
            // Ids go out as strings whatever their stored type.
            JSONObject formattedTemplate = new JSONObject().put("id", templateId.toString()).put("name", templateName);
            templateList.put(formattedTemplate);
        }

        // The leading newline lets this text be appended straight after another prompt.
        return "\nREQUEST CREATION INFORMATION: \nGiven below are the available templates for request creation: "
               + templateList
               + "\nIf the user wants to create a request, from the subject of the request, use the appropriate template's id with the appropriate tool to create the request.\n\nNote: If you do not find any relevant template, use the Default Template's id.";
    }
}
