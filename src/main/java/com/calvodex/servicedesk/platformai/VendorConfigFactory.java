/*
 * Turns a vendor name into a newly built VendorConfig and lists configs for the fixed set of
 * registered names. getVendorConfig first folds any name starting with the LOCALLLM value into
 * that value, then switches on the exact name. Null or unknown names give null. The list and map
 * methods walk REGISTERED_VENDOR_NAMES in order and call getVendorConfig for each, so every call
 * builds fresh objects and nothing is cached. PromptManager uses the returned prefix as its vendor
 * prompt directory name.
 */
package com.calvodex.servicedesk.platformai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class VendorConfigFactory {

    /**
     * The (?i) flag makes each alternative case-insensitive. The patterns are compiled once and
     * the same instance is shared by every config built for that vendor.
     */
    private static final Pattern GPT_PATTERN = Pattern.compile("(?i)ChatGPT|Chat GPT|GPT");
    private static final Pattern AZURE_OPENAI_PATTERN = Pattern.compile("(?i)Azure OpenAI|Azure");
    private static final Pattern GOOGLE_AI_PATTERN = Pattern.compile("(?i)Google AI");
    private static final Pattern DEEPSEEK_PATTERN = Pattern.compile("(?i)DeepSeek");
    private static final Pattern SILICONFLOW_PATTERN = Pattern.compile("(?i)SiliconFlow");

    /**
     * The order here sets the order of every list and LinkedHashMap built below. A name added here
     * without a matching switch case still appears in getRegisteredVendorNames but is silently
     * skipped by the config list and maps.
     */
    private static final String[] REGISTERED_VENDOR_NAMES = {
            SDPPlatformAIConstants.CHATGPT,
            SDPPlatformAIConstants.AZUREOPENAI,
            SDPPlatformAIConstants.GOOGLE_AI,
            SDPPlatformAIConstants.DEEPSEEK,
            SDPPlatformAIConstants.SILICONFLOW,
            SDPPlatformAIConstants.LOCALLLM
    };

    private VendorConfigFactory() {}

    public static VendorConfig getVendorConfig(String vendorName) {
        String normalizedVendorName = vendorName;
        // startsWith is case-sensitive, so a name beginning with the LOCALLLM value in a different
        // case is not folded. A null name skips this step and is caught by the next check.
        if (vendorName != null && vendorName.startsWith(SDPPlatformAIConstants.LOCALLLM)) {
            normalizedVendorName = SDPPlatformAIConstants.LOCALLLM;
        }
        if (normalizedVendorName == null) {
            return null;
        }
        // A switch on a null String throws NullPointerException, which is why the null check must
        // come first.
        switch (normalizedVendorName) {
            case SDPPlatformAIConstants.CHATGPT:
                // The second argument is the prefix: it becomes the PromptManager vendor
                // directory, the label base "chatgpt.label" and the key in
                // getRegisteredVendorMapBasedOnPrefix.
                return new VendorConfig.Builder(SDPPlatformAIConstants.CHATGPT, "chatgpt", "openai")
                        .url("/app#/admin/gen-ai/chatgpt")
                        .historySuffix("gpt")
                        .buttonName("ChatGPT")
                        .buttonCommand("gpt")
                        .pattern(GPT_PATTERN)
                        .content1Key("genai.common.external.service.based.us")
                        .content2Key("chatgpt.data.privacy.content2")
                        .moreinfoKey("chatgpt.data.privacy.moreinfo")
                        .policyLink("https://openai.com/policies/")
                        .build();
            // No moreinfoKey or policyLink is set, so both stay "" in this config's privacyMeta.
            case SDPPlatformAIConstants.AZUREOPENAI:
                return new VendorConfig.Builder(SDPPlatformAIConstants.AZUREOPENAI, "azureoai", "azure_oai")
                        .url("/app#/admin/gen-ai/azureoai")
                        .historySuffix("azure")
                        .buttonName("Azure OpenAI")
                        .buttonCommand("azure openai")
                        .pattern(AZURE_OPENAI_PATTERN)
                        .content1Key("azureoai.data.privacy.content1")
                        .content2Key("azureoai.data.privacy.content2")
                        .build();
            case SDPPlatformAIConstants.GOOGLE_AI:
                return new VendorConfig.Builder(SDPPlatformAIConstants.GOOGLE_AI, "googleai", "google_ai")
                        .url("/app#/admin/gen-ai/googleai")
                        .historySuffix("google")
                        .buttonName("Google AI")
                        .buttonCommand("google ai")
                        .pattern(GOOGLE_AI_PATTERN)
                        .content1Key("genai.common.external.service.based.us")
                        .content2Key("genai.common.data.privacy.content2")
                        .policyLink("https://policies.google.com/terms?utm_source=ai.google&utm_medium=referral")
                        .build();
            case SDPPlatformAIConstants.DEEPSEEK:
                return new VendorConfig.Builder(SDPPlatformAIConstants.DEEPSEEK, "deepseek", "deepseek")
                        .url("/app#/admin/gen-ai/deepseek")
                        .historySuffix("deepseek")
                        .buttonName("DeepSeek")
                        .buttonCommand("deepseek")
                        .pattern(DEEPSEEK_PATTERN)
                        .content1Key("genai.common.external.service.based.china")
                        .content2Key("genai.common.data.privacy.content2")
                        .policyLink("https://cdn.deepseek.com/policies/en-US/deepseek-terms-of-use.html")
                        .build();
            case SDPPlatformAIConstants.SILICONFLOW:
                return new VendorConfig.Builder(SDPPlatformAIConstants.SILICONFLOW, "siliconflow", "siliconflow")
                        .url("/app#/admin/gen-ai/siliconflow")
                        .historySuffix("siliconflow")
                        .buttonName("SiliconFlow")
                        .buttonCommand("siliconflow")
                        .pattern(SILICONFLOW_PATTERN)
                        .content1Key("genai.common.external.service.based.china")
                        .content2Key("genai.common.data.privacy.content2")
                        .policyLink("https://docs.siliconflow.com/en/legals/terms-of-service")
                        .build();
            // No button name, button command, pattern, moreinfo key or policy link is set. The
            // buttons and keys stay "" and getPattern returns null.
            case SDPPlatformAIConstants.LOCALLLM:
                return new VendorConfig.Builder(SDPPlatformAIConstants.LOCALLLM, "localllm", "ollama")
                        .url("/app#/admin/gen-ai/localllm")
                        .historySuffix("localllm")
                        .content1Key("localllm.data.privacy.contentone")
                        .content2Key("localllm.data.privacy.contenttwo")
                        .build();
            // Unknown names return null rather than throwing, and PromptManager checks for this
            // before reading the prefix.
            default:
                return null;
        }
    }

    /**
     * Returns a new mutable list on each call, so changes by the caller do not affect the array.
     */
    public static List<String> getRegisteredVendorNames() {
        List<String> vendors = new ArrayList<>();
        for (String vendorName : REGISTERED_VENDOR_NAMES) {
            vendors.add(vendorName);
        }
        return vendors;
    }

    /**
     * Null configs are skipped. Every registered name currently has a switch case, so all six
     * configs are returned.
     */
    public static List<VendorConfig> getRegisteredVendorConfigs() {
        List<VendorConfig> configs = new ArrayList<>();
        for (String vendorName : REGISTERED_VENDOR_NAMES) {
            VendorConfig config = getVendorConfig(vendorName);
            if (config != null) {
                configs.add(config);
            }
        }
        return configs;
    }

    /**
     * Keyed by registered name in array order. A caller can look up getVendorConfig's exact input
     * names here, but not the folded LOCALLLM variants.
     */
    public static Map<String, VendorConfig> getRegisteredVendorMap() {
        Map<String, VendorConfig> vendorMap = new LinkedHashMap<>();
        for (String vendorName : REGISTERED_VENDOR_NAMES) {
            VendorConfig config = getVendorConfig(vendorName);
            if (config != null) {
                vendorMap.put(vendorName, config);
            }
        }
        return vendorMap;
    }

    /**
     * Keyed by prefix. If two vendors shared a prefix, the later one in the array would replace
     * the earlier one. The six current prefixes all differ.
     */
    public static Map<String, VendorConfig> getRegisteredVendorMapBasedOnPrefix() {
        Map<String, VendorConfig> vendorMap = new LinkedHashMap<>();
        for (String vendorName : REGISTERED_VENDOR_NAMES) {
            VendorConfig config = getVendorConfig(vendorName);
            if (config != null) {
                vendorMap.put(config.getPrefix(), config);
            }
        }
        return vendorMap;
    }
}
