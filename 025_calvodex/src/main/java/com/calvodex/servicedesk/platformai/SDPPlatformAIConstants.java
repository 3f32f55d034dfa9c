/*
 * Collects the string keys the platform AI code passes around: use case identifiers, AI vendor
 * labels and agent names. Every member is a public compile-time String constant, so callers that
 * read one get the value inlined and must be recompiled if it changes.
 */
package com.calvodex.servicedesk.platformai;

public class SDPPlatformAIConstants {

    public static final String PLATFORM_AI = "platform_ai";

    // use case names
    public static final String APPROVAL_PREDICTION = "approval_prediction";
    public static final String REOPEN_PREDICTION = "reopen_prediction";
    public static final String SOLUTION_SUGGESTION = "solution_suggestion";
    public static final String SEARCH_SOLUTION = "search_solution";
    public static final String ASK_AI = "ask_ai";
    /**
     * The stored value is reply_assistance, so string comparisons and prompt file names use that
     * spelling, not the field name.
     */
    public static final String REPLY_ASSISTANT = "reply_assistance";
    public static final String REQUEST_SUMMARIZATION = "request_summarization";
    /**
     * Passed to PromptManager.getPrompt without a subCategory, a use case value is also the prompt
     * file name, so this key reads template_prediction.txt from the customized, vendor or default
     * folder.
     */
    public static final String TEMPLATE_PREDICTION = "template_prediction";
    public static final String TEMPLATE_PREDICTION_INCIDENT_REQUEST = "template_prediction_incident_request";
    public static final String TEMPLATE_PREDICTION_SERVICE_REQUEST = "template_prediction_service_request";
    public static final String SOLUTION_SUGGESTION_CURATION = "solution_suggestion_curation";
    public static final String SOLUTION_SUGGESTION_CURATION_SERVICE_REQUEST = "solution_suggestion_curation_service_request";
    public static final String ASK_ZIA = "ask_zia";
    public static final String POST_INCIDENT_REVIEW = "post_incident_review";
    public static final String GRAMMAR = "grammar";
    public static final String REPHRASE = "rephrase";
    public static final String EMAIL_REPLY = "email_reply";
    public static final String GENERATE = "generate";
    public static final String ZIA_FALLBACK = "zia_fallback";

    // ai vendors
    public static final String CHATGPT = "Chat GPT";
    public static final String AZUREOPENAI = "Azure OpenAI";

    // ai agents
    public static final String INCIDENT_REVIEW_SUMMARISER = "IncidentReviewSummariser";
    public static final String REQUEST_RESOLUTION_AGENT = "RequestResolutionAgent";
    public static final String L1_SUPPORT_AGENT = "L1SupportAgent";
}
