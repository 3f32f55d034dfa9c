/*
 * Holds the shared string constants of the platform AI code. The lowercase snake_case values are
 * use-case keys, and the mixed-case values with spaces are the vendor names that
 * VendorConfigFactory matches exactly. Any of these keys passed to PromptManager.getPrompt is
 * looked up as that key plus ".txt".
 */
package com.calvodex.servicedesk.platformai;

public class SDPPlatformAIConstants {

    public static final String PLATFORM_AI = "platform_ai";

    public static final String APPROVAL_PREDICTION = "approval_prediction";

    public static final String REOPEN_PREDICTION = "reopen_prediction";

    public static final String SOLUTION_SUGGESTION = "solution_suggestion";

    public static final String SEARCH_SOLUTION = "search_solution";

    public static final String ASK_AI = "ask_ai";

    public static final String REPLY_ASSISTANT = "reply_assistance";

    public static final String TEMPLATE_PREDICTION = "template_prediction";
    public static final String TEMPLATE_PREDICTION_INCIDENT_REQUEST = "template_prediction_incident_request";
    public static final String TEMPLATE_PREDICTION_SERVICE_REQUEST = "template_prediction_service_request";

    public static final String SOLUTION_SUGGESTION_CURATION = "solution_suggestion_curation";

    public static final String SOLUTION_SUGGESTION_CURATION_SERVICE_REQUEST = "solution_suggestion_curation_service_request";

    /**
     * PromptManager.dynamicPrompt compares against this value ignoring case. Only this use case
     * receives the user, portal and time context block; every other name gets null.
     */
    public static final String ASK_ZIA =  "ask_zia";

    public static final String POST_INCIDENT_REVIEW = "post_incident_review";

    public static final String GRAMMAR = "grammar";

    public static final String REPHRASE = "rephrase";

    public static final String EMAIL_REPLY = "email_reply";

    public static final String GENERATE = "generate";

    public static final String SUMMARIZATION = "summarization";

    public static final String ZIA_FALLBACK = "zia_fallback";

    public static final String WRITE_ASSISTANCE = "write_assistance";

    public static final String SMART_SOLUTION = "smart_solution";

    /**
     * This value is both a switch case label and a registered name in VendorConfigFactory. The
     * vendor constants must stay static final literals so the switch compiles. The match is exact
     * and case-sensitive, so a name differing only in spacing or case gets no config.
     */
    public static final String CHATGPT = "Chat GPT";

    public static final String CHAT_ASK_AI = "chat_ask_ai";

    public static final String AZUREOPENAI = "Azure OpenAI";

    public static final String INCIDENT_REVIEW_SUMMARISER = "IncidentReviewSummariser";

    public static final String REQUEST_RESOLUTION_AGENT = "RequestResolutionAgent";

    public static final String L1_SUPPORT_AGENT = "L1SupportAgent";

    public static final String TONE = "tone";

    public static final String LENGTH = "length";

    public static final String TRANSLATE = "translate";

    public static final String GOOGLE_AI = "Google AI";

    public static final String DEEPSEEK = "DeepSeek";

    public static final String SILICONFLOW = "SiliconFlow";

    /**
     * VendorConfigFactory.getVendorConfig maps any name that begins with this value to the same
     * config. For example, this value followed by " 2" still yields the LOCALLLM config.
     */
    public static final String LOCALLLM = "Local LLM";
}
