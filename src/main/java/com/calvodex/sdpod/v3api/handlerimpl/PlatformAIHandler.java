/*
 * Runs the AI-assistant REST entities: executing AI use cases, reporting token usage statistics
 * and exposing vendor configuration. handleOperation routes by entity name and convenience
 * operation; for platform_ai it builds one request JSON per use case (use case details, user,
 * prompt template, guardrails, chat text), sends it through PlatformAIUtil.askPlatformAI and
 * returns the extracted text under query_response. Vendors hidden by the LLM integrations list are
 * screened in several places: handleAPICall rejects requests naming them,
 * applyScopingRulesForSelectQuery filters them out of vendor queries, and the statistics and
 * configuration helpers reject them with 4007. The history hooks rewrite field diffs and history
 * JSON so audit entries show cleaned vendor, model and use case values, and handleError passes a
 * vendor's stored API endpoint back to PlatformAIUtil after a failed update.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.kbase.util.SolutionConstants;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.platformai.VendorConfig;
import com.calvodex.servicedesk.platformai.VendorConfigFactory;
import com.calvodex.servicedesk.platformai.prompt.PromptManager;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * One handler serves several entities: platform_ai, platform_ai_usage_statistics,
 * platform_ai_vendor, platform_ai_configuration, platform_ai_usecase and platform_ai_model, so
 * most overrides first test the entity name before changing anything and otherwise defer to
 * CachedEntityHandler.
 */
public class PlatformAIHandler extends CachedEntityHandler {
    private static final Logger LOGGER = Logger.getLogger(PlatformAIHandler.class.getName());
    public PlatformAIHandler(Entity entity) {
        super(entity);
    }

    /**
     * Dispatches on the entity name and convenience operation. The platform_ai path picks a use
     * case branch, fills inputObject and calls the AI once (or not at all when nothing is left to
     * ask); the usage statistics and vendor paths run the private query helpers below. A use case
     * name that passes isUseCaseEnabled but matches no branch reaches the end with an empty
     * outputData. Requests matching none of the four entity and operation pairs go to the base
     * handler.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {

        String entityName = apiRequest.entity.getName();
        Long userId = apiRequest.userId;
        // Bundle localised for the calling user; used only to build the blank query validation
        // message below.
        SDResourceBundle bnd = new SDResourceBundle(userId);

        if (entityName.equals("platform_ai")) {

            // For platform_ai the use case is carried as the convenience operation name, so the
            // route itself selects the branch.
            String usecaseName = apiRequest.convenienceOperationName;
            // The body must wrap its fields in a "platform_ai" object; getJSONObject throws if
            // that key is missing.
            JSONObject inputJSON = apiRequest.inputData.getInputJSON().getJSONObject("platform_ai");

            // Checked before any prompt is built, so a disabled use case never reaches the AI and
            // answers with code 4020.
            if(!PlatformAIUtil.isUseCaseEnabled(usecaseName)){
                throw new SDPAPIException("platformai.usecase.disabled",4020);
            }

            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("platform_ai");
            JSONObject outputData = new JSONObject();
            EntityMessages em = new EntityMessages();

            // optString yields an empty string when the key is absent, so query and entity are
            // never null in the branches below.
            String query = inputJSON.optString("query");
            String entity = inputJSON.optString("entity");

            // A request may omit "query" entirely, but if the key is sent it must hold more than
            // whitespace, e.g. "   " is rejected with 4001 while a missing key passes with query
            // as "".
            if(inputJSON.has("query") && query.trim().isEmpty()){
                throw new SDPAPIException(bnd.getString("common.validation", new String[]{bnd.getString("sdp.reports.customReport.query")}),4001);
            }

            JSONObject inputObject = new JSONObject();

            // setUseCaseDetails fills inputObject with the use case settings; the getLong call
            // below expects it to have written platform_ai_vendor_id and throws a JSONException
            // otherwise.
            PlatformAIUtil.setUseCaseDetails(usecaseName, inputObject);

            inputObject.put("user_id", userId);

            String category = inputJSON.optString("category");

            // Every use case in this method goes to the chat endpoint of the AI service.
            inputObject.put("platform_ai_endpoint", "chat");

            // The prompt manager supplies prompt templates and guardrail texts by key; each branch
            // picks its own keys from it.
            PromptManager promptManager = PlatformAIUtil.getPromptManager();

            Long vendorId = inputObject.getLong("platform_ai_vendor_id");
            PlatformAIUtil.getAIVendor(vendorId).getString("name");

            // Four use cases share one plain pass-through: the user's query goes out as chat, an
            // optional client-supplied customPrompt is forwarded unchanged, and the raw answer is
            // returned.
            if (usecaseName.equalsIgnoreCase("ask_ai") || usecaseName.equalsIgnoreCase("template_prediction") || usecaseName.equalsIgnoreCase("solution_suggestion_curation") || usecaseName.equalsIgnoreCase("chat_ask_ai")) {
                // Only the two ask use cases forward prior turns and add the classic bot
                // guardrails; template_prediction and solution_suggestion_curation are sent
                // without either.
                if (usecaseName.equalsIgnoreCase("ask_ai") || usecaseName.equalsIgnoreCase("chat_ask_ai")) {
                    if(inputJSON.has("chat_history")){
                        inputObject.put("chat_history", inputJSON.getJSONArray("chat_history"));
                    }
                    inputObject.put("guardrails",promptManager.getGuardrail("guardrails_classicbot"));
                }
                inputObject.put("chat", query);
                if(inputJSON.has("customPrompt")){
                    inputObject.put("customPrompt", inputJSON.getString("customPrompt"));
                }
                // askPlatformAI answers with a status and a response text; on any status other
                // than "success" the response text becomes the message of a 4004 error, so callers
                // see the AI service's own error wording.
                JSONObject queryResponse = PlatformAIUtil.askPlatformAI(inputObject);
                if (!queryResponse.getString("status").equals("success")) {
                    throw new SDPAPIException(queryResponse.getString("response"), 4004);
                }
                outputData.put("query_response", queryResponse.getString("response"));
            } else if (usecaseName.equalsIgnoreCase("solution_suggestion") || usecaseName.equalsIgnoreCase("search_solution")) {
                // Both solution use cases share the solution_suggestion template, whichever of the
                // two names was called.
                String usecasePrompt = promptManager.getPrompt("solution_suggestion");
                // Only the presence of "skipPrompt" matters, not its value: even "skipPrompt":
                // false suppresses the custom prompt.
                if (!inputJSON.has("skipPrompt")) {
                    inputObject.put("customPrompt", usecasePrompt);
                }
                inputObject.put("chat", query);
                if (inputJSON.has("chat_history")) {
                    // When history is sent, the template is placed first as an assistant message
                    // and the client's turns follow, so the model sees the instructions ahead of
                    // the conversation even if skipPrompt removed customPrompt.
                    JSONArray chatHistoryArray = new JSONArray();
                    chatHistoryArray.put(new JSONObject().put("role", "assistant").put("content", usecasePrompt));
                    chatHistoryArray.putAll(inputJSON.getJSONArray("chat_history"));
                    inputObject.put("chat_history", chatHistoryArray);
                }
                inputObject.put("guardrails",promptManager.getGuardrail("guardrails_classicbot"));
                JSONObject queryResponse = PlatformAIUtil.askPlatformAI(inputObject);
                if (!queryResponse.getString("status").equals("success")) {
                    throw new SDPAPIException(queryResponse.getString("response"), 4004);
                }
                outputData.put("query_response", queryResponse.getString("response"));
            } else if (usecaseName.equalsIgnoreCase("approval_prediction")) {
                // The approval template is sent as the custom prompt with the user's query as the
                // chat text, and the answer is expected to contain a JSON object with a "result"
                // field.
                inputObject.put("customPrompt", promptManager.getPrompt("approval_prediction"));
                inputObject.put("chat", query);
                JSONObject queryResponse = PlatformAIUtil.askPlatformAI(inputObject);
                if (!queryResponse.getString("status").equals("success")) {
                    throw new SDPAPIException(queryResponse.getString("response"), 4004);
                }
                String responseString = queryResponse.getString("response");
                // incase there is any unwanted response from LLM, we need to get the useful JSON from it
                int startIndex = responseString.indexOf("{"), endIndex = responseString.lastIndexOf("}");
                if (startIndex != -1 && endIndex != -1 && endIndex >= startIndex) {
                    String jsonStr = responseString.substring(startIndex, endIndex + 1);
                    JSONObject outputJSON = new JSONObject(jsonStr);
                    outputData.put("query_response", outputJSON.getString("result"));
                } else {
                    outputData.put("query_response", responseString);
                }
            } else if (usecaseName.equalsIgnoreCase("reopen_prediction")) {
                // Same flow as approval prediction but with the reopen template; the brace
                // extraction below behaves identically.
                inputObject.put("customPrompt", promptManager.getPrompt("reopen_prediction"));
                inputObject.put("chat", query);
                JSONObject queryResponse = PlatformAIUtil.askPlatformAI(inputObject);
                if (!queryResponse.getString("status").equals("success")) {
                    throw new SDPAPIException(queryResponse.getString("response"), 4004);
                }
                String responseString = queryResponse.getString("response");
                // incase there is any unwanted response from LLM, we need to get the useful JSON from it
                int startIndex = responseString.indexOf("{"), endIndex = responseString.lastIndexOf("}");
                if (startIndex != -1 && endIndex != -1 && endIndex >= startIndex) {
                    String jsonStr = responseString.substring(startIndex, endIndex + 1);
                    JSONObject outputJSON = new JSONObject(jsonStr);
                    outputData.put("query_response", outputJSON.getString("result"));
                } else {
                    outputData.put("query_response", responseString);
                }
            } else if (usecaseName.equalsIgnoreCase("reply_assistance") || usecaseName.equalsIgnoreCase("write_assistance")) {
                // Inputs over 3000 characters ask the AI layer for a larger output allowance via
                // isMaxTokensRequired; 3000 itself does not trigger it.
                if (query.length() > 3000) {
                    inputObject.put("isMaxTokensRequired",true);
                }
                // Both writing use cases use the write assistant guardrails rather than the
                // classic bot ones used above.
                inputObject.put("guardrails",promptManager.getGuardrail("guardrails_writeassistant"));
                String tone = inputJSON.optString("tone");
                // Maps the length option to prompt wording: "short" becomes "shorter", any other
                // non-empty value becomes "more lengthier", and an absent or empty value stays ""
                // so the prompt defaults below apply.
                String length = !"".equals(inputJSON.optString("length")) ? "short".equals(inputJSON.getString("length"))? "shorter":"more lengthier":"";
                String language = "";
                // The language arrives as a code and is turned into a language name for the
                // prompt; when absent it stays "", which several templates treat as "keep the
                // input's language".
                if (inputJSON.has("language")) {
                    language = PlatformAIUtil.getLanguageNameByCode(inputJSON.optString("language"));
                }
                String prompt = null;
                String chat = null;
                // category came from optString, so a missing category is "" and lands in the
                // default branch together with unknown values.
                switch (category.toLowerCase()) {
                    case "rephrase" :
                        prompt = promptManager.getPrompt(usecaseName, "rephrase");
                        break;
                    case "grammar" :
                        prompt = promptManager.getPrompt(usecaseName, "grammar");
                        break;
                    case "reply" :
                        // The email_reply template is filled with four values in order: language
                        // (or "same"), length (or "short"), tone (or "professional"), and a
                        // keep-the-language instruction only when no language was chosen.
                        prompt = String.format(
                                promptManager.getPrompt(usecaseName, "email_reply"),
                                language.isEmpty()?"same":language,
                                length.isEmpty()?"short":length,
                                tone.isEmpty()?"professional":tone,
                                language.isEmpty()?"Detect the language of the input and respond in the same language. Do not translate or change the language under any circumstances.":""
                        );
                        // Only the reply category wraps the text as quoted email content; the
                        // other categories get the "Input : " prefix added after the switch.
                        chat = "Email content: \n\n\""+query+"\"";
                        break;
                    case "generate" :
                        // The generate template takes three values: a language instruction, the
                        // length (default "short") and the tone (default "professional").
                        prompt =  String.format(
                                promptManager.getPrompt(usecaseName, "generate"),
                                language.isEmpty()?"Generate the response in the same language as the input":"Generate the response in the "+language+" language",
                                length.isEmpty()?"short":length,
                                tone.isEmpty()?"professional":tone
                        );
                        break;
                    case "tone" :
                        // The tone category cannot run without a target tone, so an empty tone
                        // fails with 4001 before the template is read.
                        if (tone.isEmpty()) {
                            throw new SDPAPIException(4001, "tone is required");
                        }
                        // Optional parts are joined as phrase fragments: with tone "friendly",
                        // language "French" and length "shorter" the values are "friendly", "
                        // rewrite it in French,", " and adjust its length to shorter,", and "" for
                        // the final language instruction.
                        prompt = String.format(promptManager.getPrompt(usecaseName, "tone"),
                                tone,
                                language.isEmpty() ? "" : " rewrite it in " + language + ",",
                                length.isEmpty() ? "" : (language.isEmpty() ? " " : " and ") + "adjust its length to " + length + ",",
                                language.isEmpty()?"Detect the language of the input and respond in the same language. Do not translate or change the language under any circumstances.":""
                        );
                        break;
                    case "length" :
                        // length here is the mapped wording from above, so a request with no
                        // length option fails with 4001.
                        if (length.isEmpty()) {
                            throw new SDPAPIException(4001, "length is required");
                        }
                        // Mirror of the tone case with the roles swapped: the length leads and the
                        // tone is the optional fragment, joined with " and " only when a language
                        // fragment precedes it.
                        prompt = String.format(promptManager.getPrompt(usecaseName, "length"),
                                length,
                                language.isEmpty() ? "" : " rewrite it in " + language + ",",
                                tone.isEmpty() ? "" : (language.isEmpty() ? " " : " and ") + "adjust its tone to " + tone + ",",
                                language.isEmpty()?"Detect the language of the input and respond in the same language. Do not translate or change the language under any circumstances.":""
                        );
                        break;
                    case "translate" :
                        // Translation needs a resolved language name, so a missing language option
                        // fails with 4001.
                        if (language.isEmpty()) {
                            throw new SDPAPIException(4001, "language is required");
                        }
                        // The translate template takes the language plus optional length and tone
                        // fragments; no keep-the-language instruction is passed because a target
                        // language is always set here.
                        prompt = String.format(promptManager.getPrompt(usecaseName, "translate"),
                                language,
                                length.isEmpty() ? "" : "adjust its length to " + length + ",",
                                tone.isEmpty() ? "" : (length.isEmpty() ? " " : " and ") + "adjust its tone to " + tone + ","
                        );
                        break;
                    default :
                        // Unknown or missing categories send the text under "query" with no custom
                        // prompt or chat, leaving the use case defaults to the AI layer.
                        inputObject.put("query", query);
                }
                // Only categories that produced a template set customPrompt and chat; the default
                // branch left prompt null and skips this.
                if(prompt!=null) {
                    if(chat==null){
                        chat = "Input : "+query;
                    }
                    inputObject.put("customPrompt", prompt);
                    inputObject.put("chat", chat);
                }
                // getBoolean makes isRegenerate mandatory for the writing use cases; a request
                // without it throws a JSONException here.
                inputObject.put("isRegenerate",inputJSON.getBoolean("isRegenerate"));
                JSONObject queryResponse = PlatformAIUtil.askPlatformAI(inputObject);
                if (!queryResponse.getString("status").equals("success")) {
                    throw new SDPAPIException(queryResponse.getString("response"), 4004);
                }
                outputData.put("query_response", queryResponse.getString("response"));
            } else if(usecaseName.equalsIgnoreCase("post_incident_review")) {
                // The client's query is discarded for this use case and rebuilt from the work
                // order's own description and conversations.
                query = "Request details:\n";
                Long workorderid = inputJSON.getLong("workorderid");
                JSONObject platformAIProperties = PlatformAIUtil.getPlatformAIProperties();
                // The limits are stored as strings in the AI properties and parsed here; a
                // non-numeric value throws NumberFormatException before any AI call.
                Long maxConvoCount = Long.valueOf(platformAIProperties.getString("max_conversation_count"));
                Long maxNotesCount = Long.valueOf(platformAIProperties.getString("max_notes_count"));
                Long maxCharacter = Long.valueOf(platformAIProperties.getString("max_characters_for_summary"));
                String requestDescAndConv = MailAPI.getInstance().getConversationDetailsForSummary(workorderid,maxConvoCount,maxNotesCount,maxCharacter, true);
                String queryResponse;
                // With no description or conversation text the AI is not called at all and the
                // localized no-data text is returned as the answer.
                if(requestDescAndConv.trim().isEmpty()) {
                    queryResponse = SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.app.common.nodataavailable");
                } else {
                    query = query + requestDescAndConv;
                    inputObject.put("customPrompt", promptManager.getPrompt("post_incident_review"));
                    inputObject.put("chat", query);
                    JSONObject queryResponseObject = PlatformAIUtil.askPlatformAI(inputObject);
                    if (!queryResponseObject.getString("status").equals("success")) {
                        String errorMsg = queryResponseObject.getString("response");
                        // Unlike the other branches, the error text is HTML-encoded before it is
                        // placed in the exception.
                        throw new SDPAPIException(XSSEncoder.getInstance().encodeHTML(errorMsg), 4004);
                    }
                    queryResponse = queryResponseObject.getString("response");
                }
                outputData.put("query_response", queryResponse);
            } else if (usecaseName.equalsIgnoreCase("smart_solution")) {
                InputData inputData = apiRequest.inputData;
                // True only when the URL parameter "for" is present and its first value is
                // "topic_suggest"; missing or empty parameters choose the article generation path.
                boolean forTopicSuggest = inputData.getParams() != null && !inputData.getParams().isEmpty()
                        && inputData.getParams().containsKey("for") ?
                        String.valueOf(((String[])inputData.getParams().get("for"))[0]).equals("topic_suggest") :
                        false;
                if (!forTopicSuggest) {
                    String question = inputJSON.optString("query","").trim();
                    String responseField = inputJSON.optString("response_field",null);
                    String type = inputJSON.optString("type", "general");
                    String length = inputJSON.optString("length", "default");
                    String language = !inputJSON.optString("language").isEmpty() ? PlatformAIUtil.getLanguageNameByCode(inputJSON.optString("language")) : null;
                    // An empty question leaves nothing to send, so inputObject is replaced by an
                    // empty object and the call below is skipped with "Prompt is empty".
                    if (question.isEmpty() || type==null || length==null) {
                        inputObject = new JSONObject();
                    } else {
                        // Caps the question at 1000 characters, e.g. a 1500-character question
                        // keeps its first 1000.
                        question = question.substring(0, Math.min(question.length(), 1000));
                        StringBuilder customPrompt = new StringBuilder();
                        StringBuilder userQuestion = new StringBuilder();
                        String questionAddOn = "\n\nUser Question : \"%s\"";
                        String typeValue = SolutionUtil.getInstance().getTypeContext(type);
                        String lengthValue = PlatformAIUtil.getLengthContext(length);
                        // response_field chooses what to generate; a value other than all,
                        // content, title or keywords (including none) leaves both builders empty,
                        // yet inputObject still holds the use case details, so the AI is called
                        // with an empty prompt and chat.
                        if ("all".equals(responseField) || "content".equals(responseField)) {
                            // Generate the content, and with "all" also the title and keywords
                            boolean isAll = "all".equals(responseField);
                            // The size limits written into the prompt match the field sizes: 1000
                            // for title, 2000 for keywords, 10000 for content.
                            String maxValuesPrompt = isAll ?
                                    "\nMaximum title size allowed is 1000 characters." +
                                            "\nMaximum keywords size allowed is 2000 characters." +
                                            "\nMaximum content size allowed is 10000 characters.\n" :
                                    "\nMaximum content size allowed is 10000 characters.\n";
                            String outputFormat = isAll ? "\n{\"Title\" : \"title\", \"Content\" : \"Provide the content in HTML format\", \"Keywords\" : \"keywords as comma separated string\"}" :
                                    "\n{\"Content\": \"Provide the content in HTML format\"}";
                            // The generate_all_content template takes four values: a language
                            // instruction, the size limits, the length and type context joined
                            // together, and the JSON shape the model must answer in.
                            customPrompt.append(String.format(promptManager.getPrompt("smart_solution","smart_solution_generate_all_content"),
                                    (language == null ? "Generate the article in the same language as the user question": "Generate the article in the "+ language + " language"),
                                    maxValuesPrompt,
                                    lengthValue + typeValue,
                                    outputFormat
                            ));
                            userQuestion.append(String.format(questionAddOn,question));
                            // Full article generation always requests the larger output allowance,
                            // whatever the question's length.
                            inputObject.put("isMaxTokensRequired",true);
                        } else if ("title".equals(responseField) || "keywords".equals(responseField)) {
                            boolean isTitle = "title".equals(responseField);
                            // The title_keywords template takes five values: the language
                            // instruction, the field name, its size limit (1000 for title, 2000
                            // for keywords), the field name again and the JSON answer shape.
                            customPrompt.append(String.format(promptManager.getPrompt("smart_solution","smart_solution_generate_title_keywords"),
                                    (language == null ? "Generate the article in the same language as the user question": "Generate the article in the "+ language + " language"),
                                    responseField,
                                    isTitle ? 1000 : 2000,
                                    responseField,
                                    isTitle ? "\n{\"Title\": \"title\"}" : "\n{\"Keywords\" : \"keywords as comma separated string\"}"
                            ));
                            userQuestion.append(String.format(questionAddOn,question));
                        }
                        inputObject.put("customPrompt",customPrompt.toString());
                        inputObject.put("chat", userQuestion.toString());
                        inputObject.put("guardrails",promptManager.getGuardrail("guardrails_smart_solution"));
                        // Unlike the writing use cases, isRegenerate is optional here and defaults
                        // to false.
                        inputObject.put("isRegenerate",inputJSON.has("isRegenerate") && inputJSON.optBoolean("isRegenerate"));
                    }
                } else{
                    // Topic suggestion first fetches the active topic tree through an internal
                    // convenience operation run as the current thread's user, so the model chooses
                    // only among existing topics.
                    APIRequest topicApiRequest = SDPAPIUtil.invokeConvenienceOperation(
                            "topic", null, "/topics/_get_topic_tree",
                            EntityOperation.GET,
                            new JSONObject().put("include_inactive_value", false),
                            MDHThreadLocal.getUserId(),
                            "get_topic_tree", null, true, true,
                            false, true, null, true);

                    // Any missing link in the result chain or a non-success status counts as "no
                    // topics", which empties inputObject and leads to the "{}" answer below.
                    if (topicApiRequest != null && topicApiRequest.result != null &&
                            topicApiRequest.result.er != null &&
                            topicApiRequest.result.er.getFinalStatus() == MessageType.SUCCESS &&
                            topicApiRequest.result.er.getData() != null) {
                        JSONArray topicArray = new JSONArray();
                        for (JSONObject topicObj : (JSONObject[]) topicApiRequest.result.er.getData()) {
                            topicArray.put(topicObj);
                        }
                        if (topicArray.isEmpty()) {
                            inputObject = new JSONObject();
                        } else {
                            // Fields not needed for the suggestion are stripped from each topic
                            // before the array is serialised into the chat text.
                            SolutionUtil.getInstance().removeUnwantedTopicFields(topicArray);
                            String title = inputJSON.optString("title",null),
                                    content = inputJSON.optString("content", null);
                            StringBuilder userQuestion = new StringBuilder("KB Article:\n");
                            if (title!=null) {
                                int end = Math.min(title.length(),1000);
                                userQuestion.append("Title : ").append(title, 0, end).append("\n");
                            }
                            if (content!=null) {
                                // Jsoup reduces the HTML content to plain text before capping it
                                // at 10000 characters; the title is capped at 1000.
                                String safeText =Jsoup.parse(content).text().trim();
                                int end = Math.min(safeText.length(),10000);
                                userQuestion.append("Content : ").append(safeText, 0, end).append("\n");
                            }
                            // The topic array is appended as its JSON text after the article,
                            // giving the model the list to choose from.
                            userQuestion.append("\n\n Topics : \n").append(topicArray);

                            inputObject.put("customPrompt", promptManager.getPrompt("smart_solution","smart_solution_topic_suggest"));
                            inputObject.put("chat", userQuestion.toString());
                            // Topic suggestions are always sent as a fresh request, never as a
                            // regeneration.
                            inputObject.put("isRegenerate", false);
                        }
                    } else {
                        inputObject = new JSONObject();
                    }
                }


                String queryResponse;
                // inputObject is empty only where a branch above reset it, so this check decides
                // whether the AI is called at all.
                if (!inputObject.isEmpty()) {
                    JSONObject queryResponseObject = PlatformAIUtil.askPlatformAI(inputObject);
                    if (!queryResponseObject.getString("status").equals("success")) {
                        throw new SDPAPIException(queryResponseObject.getString("response"), 4004);
                    }
                    queryResponse = queryResponseObject.getString("response");
                    // Topic suggestion answers are passed back untouched; only article generation
                    // answers are validated and reshaped.
                    if (!forTopicSuggest) {
                        try {
                            JSONObject responseJSON = new JSONObject(queryResponse);
                            JSONObject finalResponse = new JSONObject();
                            // An answer already carrying "Output" is returned unchanged; any other
                            // JSON object is rebuilt from only the keys in AI_FIELD_LENGTH_MAP,
                            // each trimmed and cut to its limit, so a key with limit N and a
                            // longer value keeps its first N characters, and keys outside the map
                            // are dropped.
                            if (!responseJSON.has("Output")) {
                                if (responseJSON.length() > 0) {
                                    for (Map.Entry<String, Integer> mapValue : SolutionConstants.AI_FIELD_LENGTH_MAP.entrySet()) {
                                        String value = responseJSON.optString(mapValue.getKey(), "").trim();
                                        if (!value.isEmpty()) {
                                            if (value.length() > mapValue.getValue()) {
                                                value = value.substring(0, mapValue.getValue());
                                            }
                                            // Only the Content field is HTML, so only it is passed
                                            // through getCleanHTML, after truncation.
                                            if ("Content".equals(mapValue.getKey())) {
                                                value = StringUtil.getInstance().getCleanHTML(value);
                                            }
                                            finalResponse.put(mapValue.getKey(), value);
                                        }
                                    }
                                    queryResponse = finalResponse.toString();
                                } else {
                                    // A parsed but empty JSON object is reported with the same
                                    // Invalid Question answer as unparsable text.
                                    queryResponse = "{\"Output\":\"Invalid Question\"}";
                                }
                            }
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE,"Error while parsing Smart Solution response: ", e);
                            queryResponse = "{\"Output\":\"Invalid Question\"}";//In case if LLM has given some other response
                        }
                    }
                } else {
                    // Topic suggestion with nothing to ask answers with an empty JSON object;
                    // article generation answers with a plain message.
                    queryResponse = forTopicSuggest ? "{}" : "Prompt is empty";
                }

                outputData.put("query_response", queryResponse);
            }else if (usecaseName.equalsIgnoreCase("sentimentanalysis")) {
                inputObject.put("customPrompt", promptManager.getPrompt("sentimentanalysis"));
                inputObject.put("chat", query);
                // When an entity name is sent, its module id is passed to the AI layer; the named
                // entity must be an SDModule for the cast to succeed.
                if(entity!=null && !entity.isEmpty()){
                    Entity moduleEntity = Entity.getByName(entity);
                    Long moduleId = ((SDModule) moduleEntity).getModuleId();
                    inputObject.put("moduleId", moduleId);
                }
                JSONObject queryResponse = PlatformAIUtil.askPlatformAI(inputObject);
                if (!queryResponse.getString("status").equals("success")) {
                    throw new SDPAPIException(queryResponse.getString("response"), 4004);
                }
                String responseString = queryResponse.getString("response");
                LOGGER.log(Level.FINE,"LLM Response - {0}",responseString);
                int startIndex = responseString.indexOf("{"), endIndex = responseString.lastIndexOf("}");
                // Unlike approval and reopen prediction, an answer without a braced JSON span is
                // an error (4004) rather than being returned raw.
                if (startIndex != -1 && endIndex != -1 && startIndex <= endIndex) {
                    String jsonStr = responseString.substring(startIndex, endIndex + 1);
                    JSONObject outputJSON = new JSONObject(jsonStr);
                    outputData.put("query_response", outputJSON.getString("result"));
                } else {
                    throw new SDPAPIException("Invalid response received from LLM", 4004);
                }
            }
            // All platform_ai branches end here; each one that ran put its answer under
            // query_response, and the empty message container is attached as is.
            er.setData(outputData);
            er.addMessages(em);
            return new APIResult(er);
        } else if (entityName.equals("platform_ai_usage_statistics") && apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("get_total_token_count")) {
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("platform_ai_usage_statistics");

            JSONObject outputData = new JSONObject();
            JSONObject listInfo = apiRequest.inputData.getListInfoJSON();

            outputData.put("total_tokens_count",getTotalTokenCount(listInfo));

            er.setData(outputData);
            return new APIResult(er);
        } else if (entityName.equals("platform_ai_usage_statistics") && apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("get_performed_by")) {
            JSONObject listInfo = apiRequest.inputData.getListInfoJSON();

            JSONArray list = getPerformedByList(listInfo);

            // The list comes back whole, with a fresh ListInfo and its own length as the total
            // count, so no paging is applied.
            ListResponse response =  new ListResponse("performed_by", list, new ListInfo(), new EntityMessages(), list.length(), false);
            return new APIResult(response);
        } else if (entityName.equals("platform_ai_usage_statistics") && apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("get_usecases")) {
            JSONObject listInfo = apiRequest.inputData.getListInfoJSON();

            // The user id is passed on so the use case details are built for the calling user.
            JSONArray list = getUseCasesList(listInfo, userId);

            ListResponse response =  new ListResponse("usecases", list, new ListInfo(), new EntityMessages(), list.length(), false);
            return new APIResult(response);
        } else if (entityName.equals("platform_ai_vendor") && apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("get_configurations")) {
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("platform_ai_vendor");
            JSONObject listInfo = apiRequest.inputData.getListInfoJSON();
            // getVendorConfigurations reads search_criteria as a single object with field and
            // value, unlike the statistics operations that read an array.
            er.setData(getVendorConfigurations(listInfo, userId));
            return new APIResult(er);
        }

        // Entities and operations not matched above use the base handler's standard CRUD
        // behaviour.
        return super.handleOperation(apiRequest);
    }

    /**
     * Narrows the base license check only for helpdesks that are retired or whose license has
     * expired: platform_ai itself is always refused, while other entities in the platform_ai group
     * stay open to server-side calls and allow client calls only as plain GETs or the
     * get_configurations GET. Anything the base check refused stays refused, and other entities
     * keep the base answer.
     */
    @Override
    public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
        boolean isAllowed = super.isApiAllowedForCurrentLicense(apiRequest);
        if (isAllowed && MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk()) ) {
                if (apiRequest.entity.getName().equals("platform_ai")) {
                    return false;
                } else if (apiRequest.entity.getEntityGroup().equals("platform_ai")) {
                    if(!apiRequest.requestPolicy.fromClient) { // Only requests from the client are restricted
                        return true;
                    }
                    EntityOperation operation = apiRequest.operation;
                    if (!operation.equals(EntityOperation.GET)) {
                        return false;
                    }
                    String convenienceOperation = apiRequest.convenienceOperationName;
                    // A GET with no convenience operation is a plain read and stays allowed; any
                    // named operation other than get_configurations is refused.
                    if(convenienceOperation != null) {
                        if (!convenienceOperation.equals("get_configurations")) {
                            return false;
                        }
                    }
                }

        }
        return isAllowed;
    }

    /**
     * Rejects requests that refer to a hidden vendor with 4007 before the base handler runs,
     * looking for the vendor name in a different place for each kind of request.
     */
    @Override
    public void handleAPICall(APIRequest request) throws Exception {
        if ("get_configurations".equals(request.convenienceOperationName)) {
            JSONObject listInfo = request.inputData.getListInfoJSON();
            // For get_configurations the search_criteria is a single object, so its "value" is
            // taken as the vendor name without checking the field.
            if (listInfo != null && listInfo.has("search_criteria")) {
                JSONObject searchCriteria = listInfo.getJSONObject("search_criteria");
                String vendorName = searchCriteria.optString("value");
                if (PlatformAIUtil.isVendorHiddenByLLMIntegrations(vendorName)) {
                    throw new SDPAPIException(4007);
                }
            }
        } else if ("platform_ai_usage_statistics".equals(request.entity.getName())) {
            JSONObject listInfo = request.inputData.getListInfoJSON();
            if (listInfo != null && listInfo.has("search_criteria")) {
                // Statistics requests carry search_criteria as an array; optJSONArray returns null
                // for any other shape, which skips the check. Only the first vendor_id.name entry
                // is checked because of the break.
                JSONArray searchCriteriaArray = listInfo.optJSONArray("search_criteria");
                if (searchCriteriaArray != null) {
                    int searchCriteriaLength = searchCriteriaArray.length();
                    for (int i = 0; i < searchCriteriaLength; i++) {
                        JSONObject searchCriteria = searchCriteriaArray.getJSONObject(i);
                        if ("vendor_id.name".equals(searchCriteria.optString("field"))) {
                            String vendorName = searchCriteria.optString("value");
                            if (PlatformAIUtil.isVendorHiddenByLLMIntegrations(vendorName)) {
                                throw new SDPAPIException(4007);
                            }
                            break;
                        }
                    }
                }
            }
        } else if (request.entity.getName().equals("platform_ai_vendor")) {
            // Requests flagged isFromDisable in their transient values skip the hidden-vendor
            // check so that a hidden vendor can still be disabled.
            boolean isFromDisable = Boolean.TRUE.equals(request.getTransientValue("isFromDisable"));
            if(!isFromDisable) {
                Long vendorId = request.entityId;
                if (vendorId != null) {
                    // optString gives "" when the vendor has no name, and that value is passed to
                    // the hidden check as is.
                    String vendorName = PlatformAIUtil.getAIVendor(vendorId).optString("name");
                    if (PlatformAIUtil.isVendorHiddenByLLMIntegrations(vendorName)) {
                        throw new SDPAPIException(4007);
                    }
                }
            }
        }
        super.handleAPICall(request);
    }

    /**
     * After the base scoping, vendor queries get an extra negated criterion so hidden vendors
     * never appear in listings. Any exception is logged and swallowed, leaving the query with only
     * the base scoping.
     */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        super.applyScopingRulesForSelectQuery(query, apiRequest);

        try {
            if (apiRequest.entity.getName().equals("platform_ai_vendor")) {
                String hiddenPrefixList = PlatformAIUtil.getHideLLMIntegrationsList();
                if (hiddenPrefixList != null && !hiddenPrefixList.isEmpty()) {
                    List<String> hiddenVendorNames = new ArrayList<>();
                    
                    // Convert prefix list to vendor names using VendorConfig mappings
                    String[] hiddenPrefixes = hiddenPrefixList.split(",");
                    for (VendorConfig config : VendorConfigFactory.getRegisteredVendorConfigs()) {
                        for (String prefix : hiddenPrefixes) {
                            if (config.getPrefix().equals(prefix.trim())) {
                                hiddenVendorNames.add(config.getRegisteredVendorName());
                                break;
                            }
                        }
                    }
                    
                    // if there are hidden vendors, exclude them from the query
                    if (!hiddenVendorNames.isEmpty()) {
                        Criteria hiddenVendorCriteria = null;
                        List<String> exactMatchVendorNames = new ArrayList<>();
                        for (String hiddenVendorName : hiddenVendorNames) {
                            // A hidden Local LLM becomes a STARTS_WITH exclusion so that every
                            // vendor named with that prefix, such as "Local LLM-alpha", is also
                            // hidden, not only the exact name.
                            if ("Local LLM".equals(hiddenVendorName)) {
                                // Exclude every vendor whose name starts with "Local LLM"
                                Criteria localLLMCriteria = new Criteria(Column.getColumn("PlatformAI_Vendor", "NAME"), "Local LLM", QueryConstants.STARTS_WITH).negate();
                                hiddenVendorCriteria = localLLMCriteria;
                            } else {
                                exactMatchVendorNames.add(hiddenVendorName);
                            }
                        }
                        
                        // Exclude the other hidden vendors by their exact names
                        if (!exactMatchVendorNames.isEmpty()) {
                            // The remaining hidden names become one negated IN criterion and are
                            // ANDed with the Local LLM exclusion when both exist.
                            Criteria exactMatchCriteria = new Criteria(Column.getColumn("PlatformAI_Vendor", "NAME"), exactMatchVendorNames.toArray(), QueryConstants.IN).negate();
                            hiddenVendorCriteria = hiddenVendorCriteria != null ? hiddenVendorCriteria.and(exactMatchCriteria) : exactMatchCriteria;
                        }
                        
                        // Combine with existing criteria
                        Criteria existingCriteria = query.getCriteria();
                        // The exclusion is ANDed with the query's existing criteria so the base
                        // scoping is kept, or set alone when there were none.
                        query.setCriteria(existingCriteria != null ? existingCriteria.and(hiddenVendorCriteria) : hiddenVendorCriteria);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.SEVERE, "Exception while applying scoping rules to exclude hidden vendors", e);
        }
    }

    /**
     * After the base error handling, a failed update of one of the vendors listed below that sent
     * a new api_endpoint passes the endpoint still stored in the database back to
     * PlatformAIUtil.updateApiEndpoint. Failures inside are only logged, so error reporting to the
     * caller is unaffected.
     */
    @Override
    protected void handleError(APIRequest apiRequest, SDPAPIException exception) {
        super.handleError(apiRequest, exception);
        try {
            if (apiRequest.operation.equals(EntityOperation.UPDATE) && apiRequest.entity.getName().equalsIgnoreCase("platform_ai_vendor")) {
                String vendorName = PlatformAIUtil.getAIVendor(apiRequest.entityId).getString("name");
                // Only two vendor names matched exactly, plus any name starting with "Local LLM",
                // take part in this endpoint handling.
                if (vendorName.equalsIgnoreCase("Azure OpenAI") || vendorName.equalsIgnoreCase("SiliconFlow") || vendorName.startsWith("Local LLM")) {
                    JSONObject inputJson = apiRequest.inputData.getInputJSON();
                    JSONObject platformAIConfiguration = inputJson.optJSONObject("platform_ai_vendor").optJSONObject("platform_ai_configuration");
                    if(platformAIConfiguration != null && platformAIConfiguration.has("api_endpoint")) {
                        SelectQuery sq = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(null, Arrays.asList("PlatformAI_Configuration"));
                        sq.addSelectColumn(Column.getColumn("PlatformAI_Configuration", "API_ENDPOINT"));
                        sq.setCriteria(new Criteria(Column.getColumn("PlatformAI_Configuration", "VENDOR_ID"), apiRequest.entityId, QueryConstants.EQUAL));

                        // Reads the endpoint stored for this vendor; when no configuration row
                        // exists the text "-" is used in its place.
                        List<Object[]> result = DButilities.getInstance().executeAndGetValueFromDB(sq, false);
                        String apiEndpoint = (result != null && !result.isEmpty()) ? (String) result.get(0)[0] : "-";
                        // The stored value is only pushed back when it differs from the endpoint
                        // the failed request tried to set; an equal value needs nothing.
                        if (apiEndpoint != null && !apiEndpoint.equals(platformAIConfiguration.getString("api_endpoint"))) {
                            try {
                                PlatformAIUtil.updateApiEndpoint(apiEndpoint, vendorName);
                            } catch (Exception ex) {
                                LOGGER.log(java.util.logging.Level.SEVERE, "Exception in updating the apiEndpoint in azure_oai.properties file", ex);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(java.util.logging.Level.SEVERE, "Exception in reverting the apiEndpoint for Azure OpenAI", ex);
        }
    }

    public boolean isSubReqErrorMsgNeeded() {
        return true;
    }

    /**
     * Builds the configuration view for one vendor chosen by name. Only a search_criteria object
     * with field "name" produces data; any other request returns an empty object. The result
     * combines the vendor's identity and status, its configuration when enabled, client
     * properties, privacy notice, the use case list and, for some vendors, the models.
     */
    private static JSONObject getVendorConfigurations(JSONObject listInfo, Long userId) throws Exception {
        JSONObject outputData = new JSONObject();
        if(listInfo != null && listInfo.has("search_criteria")) {
            JSONObject searchCriteria = listInfo.getJSONObject("search_criteria");
            String field = searchCriteria.getString("field"),
            value = searchCriteria.getString("value");
            if(field.equals("name")) {
                JSONObject vendor = PlatformAIUtil.getAIVendor(value);

                // Hidden vendors are refused with 4007 even when asked for directly by name.
                if (PlatformAIUtil.isVendorHiddenByLLMIntegrations(vendor.getString("name"))) {
                    throw new SDPAPIException(4007);
                }

                boolean isVendorEnabled = vendor.optBoolean("is_enabled");

                    Long vendorId = vendor.getLong("id");
                    // API keys are masked for every vendor except one named "Local LLM", matched
                    // case-insensitively.
                    boolean isMaskApikey = !value.equalsIgnoreCase("Local LLM");

                    // A disabled vendor gets an empty configuration object instead of its stored
                    // settings.
                    outputData.put("platform_ai_configuration", isVendorEnabled ? PlatformAIUtil.getAIVendorConfiguration(vendorId, isMaskApikey) : new JSONObject());

                outputData.put("id", vendorId);
                outputData.put("is_enabled", isVendorEnabled);
                outputData.put("name", vendor.getString("name"));
                SDResourceBundle bnd = new SDResourceBundle(userId);
                String vendorDisplayName = vendor.getString("name");
                outputData.put("vendor_client_properties", PlatformAIUtil.getVendorClientProperties(vendorDisplayName, bnd));
                outputData.put("vendor_privacy_notice", PlatformAIUtil.getVendorPrivacyNotice(vendorDisplayName, bnd));
                JSONArray usecases = PlatformAIUtil.getAIUseCases(userId);
                outputData.put("platform_ai_usecases", usecases);
                // Four vendor names listed here also get their model list and current model; a
                // "Local LLM" vendor gets only its current model, and other vendors get neither.
                if ("Azure OpenAI".equals(value) || "Google AI".equals(value) || "DeepSeek".equals(value) || "SiliconFlow".equals(value)) {
                    JSONArray models = PlatformAIUtil.getAIModels(value);
                    outputData.put("models", models);
                    outputData.put("current_model", PlatformAIUtil.getCurrentModel(value));

                } else if ("Local LLM".equals(value)) {
                    outputData.put("current_model", PlatformAIUtil.getCurrentModel(value));
                }

                // For a disabled vendor the response also warns about other enabled, visible
                // vendors and shows the use cases without a vendor.
                if (!isVendorEnabled) {
                    JSONObject vendors = PlatformAIUtil.getEnabledVendorsList();
                        for (String vendorID : vendors.keySet()) {
                        JSONObject vendorDetails = vendors.getJSONObject(vendorID);
                        if (!vendorDetails.getString("name").equals(value) && !PlatformAIUtil.isVendorHiddenByLLMIntegrations(vendorDetails.getString("name"))) {
                            // get the vendor display label key
                            String vendorKey = PlatformAIUtil.getVendorLabel(vendorDetails.getString("name"));
                            // Each qualifying vendor overwrites the same key, so with several
                            // enabled vendors the warning names the last one iterated.
                            outputData.put("warning", bnd.getString("aivendor.enable.warning", new String[]{bnd.getString(vendorKey)}));
                        }
                    }
                    for (Object usecaseObj : usecases) {
                        JSONObject usecase = (JSONObject) usecaseObj;
                        // Use cases are shown as not yet tied to any vendor, and all except
                        // internal, technician-only and chat_ask_ai ones are shown with scope
                        // "All".
                        usecase.put("vendor_id", JSONObject.NULL);
                        boolean isFixedScopeUsecase = usecase.opt("scope").equals("internal") || usecase.opt("scope").equals("technician-only") || "chat_ask_ai".equals(usecase.optString("name"));
                        if (!isFixedScopeUsecase) {
                            usecase.put("scope", "All");
                        }
                    }
                }
            }

        }
        return outputData;
    }

    /**
     * Field diff validation always runs on update for every entity this handler serves.
     */
    @Override
    protected boolean skipFieldDiffValidationForUpdate(EntityBeanObject oldBean, EntityBeanObject withChanges){
        return false;
    }

    @Override
    protected boolean isHistoryDiffRowNeededForAddDeleteOper() {
        // Adding or deleting configurations and vendors writes no history diff row; other entities
        // follow the base rule.
        String entityName = this.entity.getName();
        if(entityName.equals("platform_ai_configuration") || entityName.equals("platform_ai_vendor")){
            return false;
        }
        return super.isHistoryDiffRowNeededForAddDeleteOper();
    }

    @Override
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {


        // The request comes from the thread's API context rather than from navigationInfo.
        APIRequest apiRequest = APIContext.getAPIRequest();

        Entity entity = apiRequest.entity;
        Criteria criteria = super.getHistoryScopeCriteria(navigationInfo);

        // For a single vendor, history is narrowed to audit rows whose ENTITYID equals the
        // requested vendor id, merged with the base criteria.
        if (Entity.getByName("platform_ai_vendor") == entity && apiRequest.entityId != null) {
            Criteria scopeCriteria = new Criteria(Column.getColumn("AdminAuditHistory", "ENTITYID"), apiRequest.entityId, QueryConstants.EQUAL);
            return SDPAPIUtil.mergeCriteria(scopeCriteria, criteria);
        }

        return criteria;
    }


    /**
     * Adjusts the field diffs written to history for four entities before the base method stores
     * them, adding, removing or renaming diffs so audit entries show readable values. Other
     * entities pass through unchanged.
     */
    @Override
    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
        if(entityObj.getName().equals("platform_ai_usecase") && historyDiffValues.size() > 0){
            // A use case edit records its INTERNAL_NAME as a new value so transformHistoryDiffRow
            // can later show its display name.
            FieldDiff fieldDiff = new FieldDiff("INTERNAL_NAME", null, newDO.getFirstValue("PlatformAI_Usecases", "INTERNAL_NAME"));
            historyDiffValues.add(fieldDiff);
        }else if(entityObj.getName().equals("platform_ai_vendor") && historyDiffValues.size() > 0){
            String localLlmPrefix = "Local LLM-";
            List<FieldDiff> newDiffs = new ArrayList<FieldDiff>();
            List<FieldDiff> removeDiffs = new ArrayList<FieldDiff>();
            for(FieldDiff historyDiffValue : historyDiffValues) {
                if (historyDiffValue.getFieldOrColName().equalsIgnoreCase("name")) {
                    Object oldVal = historyDiffValue.getOldValue();
                    Object newVal = historyDiffValue.getNewValue();
                    removeDiffs.add(historyDiffValue);
                    // Name diffs drop the "Local LLM-" prefix: old "Local LLM" with new "Local
                    // LLM-alpha" becomes a diff from null to "alpha", and names without the prefix
                    // are kept as they are.
                    String newValue = (newVal != null && newVal.toString().startsWith(localLlmPrefix))
                            ? newVal.toString().substring(localLlmPrefix.length())
                            : (newVal != null ? newVal.toString() : null);

                    String oldValue = null;
                    if( oldVal !=  null && "Local LLM".equals(oldVal.toString())) {
                        // The bare "Local LLM" name is not recorded as the old value
                        oldValue = null;
                    } else {
                        oldValue = oldVal != null && oldVal.toString().startsWith(localLlmPrefix)
                                ? oldVal.toString().substring(localLlmPrefix.length())
                                : (oldVal != null ? oldVal.toString() : null);
                    }
                    newDiffs.add(new FieldDiff(historyDiffValue.getFieldOrColName(), oldValue, newValue));
                }
            }

            // Every name diff is swapped for its rewritten copy; diffs of other fields are left in
            // place.
            historyDiffValues.removeAll(removeDiffs);
            historyDiffValues.addAll(newDiffs);
        }else if(entityObj.getName().equals("platform_ai_configuration") && historyDiffValues.size() > 0) {
            List<FieldDiff> removeDiffs = new ArrayList<FieldDiff>();
            for (FieldDiff historyDiffValue : historyDiffValues) {
                // Vendor id and API key changes are never written to history, and neither is any
                // diff whose new value is JSONObject.NULL.
                if(historyDiffValue.getFieldOrColName().equalsIgnoreCase("vendor_id") || historyDiffValue.getFieldOrColName().equalsIgnoreCase("api_key")) {
                    removeDiffs.add(historyDiffValue);
                } else if (historyDiffValue.getNewValue().equals(JSONObject.NULL)) {
                    removeDiffs.add(historyDiffValue);
                }
            }

            for (FieldDiff removeDiff : removeDiffs) {
                historyDiffValues.remove(removeDiff);
            }
        } else if (entityObj.getName().equals("platform_ai_model")) {
            APIRequest apiRequest = APIContext.getAPIRequest();
            // The model's vendor is the parent of the navigation path, and its name selects the
            // rewriting rules below.
            Long vendorId = apiRequest.navigationInfo.getParentId();
            String vendorName =  PlatformAIUtil.getAIVendor(vendorId).getString("name");
            // When no field changed but the request marks the model as current, diffs are created
            // so the switch of current model is still recorded: name and api_name for one vendor,
            // only api_name from MODEL_NAME for the others.
            if(historyDiffValues.isEmpty()) {
                JSONObject inputData = apiRequest.inputData.getCurrentBeanObject();
                if (inputData.optBoolean("is_current")) {
                    if ("Azure OpenAI".equals(vendorName)) {
                        FieldDiff fieldDiff = new FieldDiff("name", null, newDO.getFirstValue("PlatformAI_Models", "MODEL_NAME"));
                        historyDiffValues.add(fieldDiff);
                        fieldDiff = new FieldDiff("api_name", null, newDO.getFirstValue("PlatformAI_Models", "API_NAME"));
                        historyDiffValues.add(fieldDiff);
                    } else {
                        FieldDiff fieldDiff = new FieldDiff("api_name", null, newDO.getFirstValue("PlatformAI_Models", "MODEL_NAME"));
                        historyDiffValues.add(fieldDiff);
                    }
                }
            } else {
                List<FieldDiff> newDiffs = new ArrayList<FieldDiff>();
                List<FieldDiff> removeDiffs = new ArrayList<FieldDiff>();
                for (FieldDiff historyDiffValue : historyDiffValues) {
                    if(historyDiffValue.getFieldOrColName().equalsIgnoreCase("vendor_id")) {
                        removeDiffs.add(historyDiffValue);
                    } else {
                        if ("Azure OpenAI".equals(vendorName)) {
                            // For that vendor, when the only diff is api_name, a name diff built
                            // from the stored MODEL_NAME is added beside it.
                            if(historyDiffValues.size()==1 && historyDiffValue.getFieldOrColName().equalsIgnoreCase("api_name")) {
                                Object newValue = newDO.getFirstValue("PlatformAI_Models", "MODEL_NAME");
                                // StringUtils.replace removes every "-other" in the value, e.g.
                                // "custom-other" becomes "custom"; a null model name stays null.
                                newValue = newValue !=null?StringUtils.replace(newValue.toString(),"-other",""):null;
                                FieldDiff fieldDiff = new FieldDiff("name", null, newValue);
                                newDiffs.add(fieldDiff);
                            } else if(historyDiffValue.getFieldOrColName().equals("name") || historyDiffValue.getFieldOrColName().equalsIgnoreCase("model_name") || historyDiffValue.getFieldOrColName().equals("api_name")) {
                                String oldValue = historyDiffValue.getOldValue()!=null ? StringUtils.replace(historyDiffValue.getOldValue().toString(),"-other","") : null;
                                String newValue = historyDiffValue.getNewValue()!=null ? StringUtils.replace(historyDiffValue.getNewValue().toString(),"-other","") : null;
                                FieldDiff fieldDiff = new FieldDiff(historyDiffValue.getFieldOrColName(), oldValue, newValue);
                                newDiffs.add(fieldDiff);
                                removeDiffs.add(historyDiffValue);
                            }
                        } else {
                            // For other vendors every diff is removed, and name or model_name
                            // changes come back only as an api_name diff with "-other" removed.
                            if(historyDiffValue.getFieldOrColName().equalsIgnoreCase("name") || historyDiffValue.getFieldOrColName().equalsIgnoreCase("model_name")) {
                                String oldValue = historyDiffValue.getOldValue()!=null?StringUtils.replace(historyDiffValue.getOldValue().toString(),"-other",""):null;
                                String newValue = historyDiffValue.getNewValue()!=null?StringUtils.replace(historyDiffValue.getNewValue().toString(),"-other",""):null;
                                FieldDiff fieldDiff = new FieldDiff("api_name", oldValue, newValue);
                                newDiffs.add(fieldDiff);
                            }
                            removeDiffs.add(historyDiffValue);
                        }
                    }
                }
                if(!removeDiffs.isEmpty()){
                    historyDiffValues.removeAll(removeDiffs);
                }
                historyDiffValues.addAll(newDiffs);
            }
        }
        // The base method always runs, with the adjusted list.
        super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
    }

    @Override
    protected Object transformHistoryDiffRow(Row historyDiffRowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
        // Use case history shows the use case's display name in the default locale instead of its
        // internal name.
        if(operationName.equals("platform_ai_usecase_edit") && fieldOrColumnName.equalsIgnoreCase("INTERNAL_NAME")){
            currentValue = PlatformAIUtil.getUseCaseDisplayValue(currentValue.toString() ,SDResourceBundle.getDefaultLocaleResourceBundle());
        }
        return super.transformHistoryDiffRow(historyDiffRowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
        JSONObject platformaiVendor = historyJson.optJSONObject("platform_ai_vendor");
        // Any vendor name starting with "Local LLM" is shown in history as just "Local LLM".
        if(platformaiVendor != null && platformaiVendor.optString("name").startsWith("Local LLM")){
            platformaiVendor.put("name","Local LLM");
        }
        return super.transformHistoryJson(historyJson, historyRowData);
    }

    /**
     * Sums TOTAL_TOKENS over usage rows matching the search_criteria array and returns 0 when no
     * row comes back. The aggregate columns are given back their plain names and aliases so the
     * result row can be read by column name.
     */
    public static Long getTotalTokenCount(JSONObject listInfo) throws Exception {
        Long totalTokens = 0L;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PlatformAI_UsageStats"));

        Column usageStatsID = Column.getColumn("PlatformAI_UsageStats", "ID").maximum();
        usageStatsID.setColumnName("ID");
        usageStatsID.setTableAlias("PlatformAI_UsageStats");
        usageStatsID.setColumnAlias("ID");

        Column totalTokenSum = Column.getColumn("PlatformAI_UsageStats", "TOTAL_TOKENS").summation();
        totalTokenSum.setColumnName("TOTAL_TOKENS");
        totalTokenSum.setTableAlias("PlatformAI_UsageStats");
        totalTokenSum.setColumnAlias("TOTAL_TOKENS");

        selectQuery.addSelectColumn(usageStatsID);
        selectQuery.addSelectColumn(totalTokenSum);

        if (listInfo != null && listInfo.has("search_criteria")) {
            Criteria criteria = null;
            JSONArray searchCriteria = listInfo.getJSONArray("search_criteria");
            for (Object searchCriteriaObj : searchCriteria) {
                JSONObject searchCriteriaObjJson = (JSONObject) searchCriteriaObj;
                String field = searchCriteriaObjJson.getString("field");

                Object[] values;
                // A vendor filter arrives as a name in "value" and is turned into the vendor id;
                // every other field supplies a "values" array.
                if (field.equals("vendor_id.name")) {
                    String vendorName = searchCriteriaObjJson.getString("value");
                    Long vendorId = PlatformAIUtil.getAIVendor(vendorName).getLong("id");
                    values = new Object[]{vendorId};
                } else {
                    values = searchCriteriaObjJson.getJSONArray("values").toList().toArray();
                }
                // Field to column mapping: completed_time, user_id and vendor_id.name map to their
                // columns, and any other field is treated as the use case id.
                String columnName = field.equals("completed_time") ? "COMPLETED_TIME" : field.equals("user_id") ? "USER_ID" : field.equals("vendor_id.name") ? "VENDOR_ID" : "USECASE_ID";
                // completed_time uses a different comparison constant from the other fields, which
                // all share one.
                int queryConstants = field.equals("completed_time") ? 14 : 8;
                // All entries are ANDed, e.g. a user filter and a time filter together count only
                // that user's tokens in that time.
                if (criteria == null) {
                    criteria = new Criteria(Column.getColumn("PlatformAI_UsageStats", columnName), values, queryConstants);
                } else {
                    criteria = criteria.and(new Criteria(Column.getColumn("PlatformAI_UsageStats", columnName), values, queryConstants));
                }
            }

            if (criteria != null) {
                selectQuery.setCriteria(criteria);
            }
        }

        DataObject totalTokenDO = DataAccessUtil.getInstance().get(selectQuery);
        // With no matching row the initial 0 is returned.
        if (totalTokenDO.size("PlatformAI_UsageStats") > 0) {
            totalTokens = totalTokenDO.getFirstRow("PlatformAI_UsageStats").getLong("TOTAL_TOKENS");
        }
        return totalTokens;
    }

    /**
     * Lists each distinct user found in the usage rows, optionally limited to one vendor, as id
     * and name pairs sorted by name.
     */
    private JSONArray getPerformedByList(JSONObject listInfo) throws Exception {
        JSONArray list = new JSONArray();
        ArrayList<String> tableList = new ArrayList<String>();
        tableList.add("PlatformAI_UsageStats");
        SelectQuery sql = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tableList);
        sql.addSelectColumn(Column.getColumn("PlatformAI_UsageStats", "USER_ID").distinct());

        appendVendorCriteria(listInfo, sql);

        List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(sql, false);

        if(resultObj.size() > 0){
            for (int i=0;i<resultObj.size();i++) {
                // Each distinct user id is resolved to a display name; ids come back as Long
                // objects.
                long userId = (Long) resultObj.get(i)[0];
                list.put(new JSONObject().put("id", userId).put("name", ServiceDeskUtil.getInstance().getUserName(userId)));
            }
            list = sortObjects(list, "name");
        }

        return list;
    }

    /**
     * Lists each distinct use case found in the usage rows, optionally limited to one vendor;
     * populateAIUseCaseDetails fills the list from the ids for the given user.
     */
    private JSONArray getUseCasesList(JSONObject listInfo, Long userId) throws Exception {
        JSONArray list = new JSONArray();
        ArrayList<String> tableList = new ArrayList<String>();
        tableList.add("PlatformAI_UsageStats");
        SelectQuery sql = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tableList);
        sql.addSelectColumn(Column.getColumn("PlatformAI_UsageStats", "USECASE_ID").distinct());

        appendVendorCriteria(listInfo, sql);

        List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(sql, false);

        if(resultObj.size() > 0){
            List<Long> useCaseIDs = new ArrayList<>();
            for (int i=0;i<resultObj.size();i++) {
                long useCaseId = (Long) resultObj.get(i)[0];
                useCaseIDs.add(useCaseId);
            }
            PlatformAIUtil.populateAIUseCaseDetails(userId,useCaseIDs,list);
        }

        return list;
    }

    /**
     * Adds a vendor filter from any vendor_id.name entry in the search_criteria array, rejecting
     * hidden vendors with 4007; other fields are ignored. setCriteria is used, so each matching
     * entry replaces what the query held before.
     */
    private void appendVendorCriteria(JSONObject listInfo, SelectQuery sql) throws Exception {
        if (listInfo != null && !listInfo.isEmpty()) {
            JSONArray searchCriteria = listInfo.optJSONArray("search_criteria");
            if(searchCriteria != null && !searchCriteria.isEmpty()) {
                for (Object searchCriteriaObj : searchCriteria) {
                    JSONObject searchCriteriaObjJson = (JSONObject) searchCriteriaObj;
                    String field = searchCriteriaObjJson.getString("field");
                    if (field.equals("vendor_id.name")) {
                        String value = searchCriteriaObjJson.getString("value");
                        if(PlatformAIUtil.isVendorHiddenByLLMIntegrations(value)) {
                            throw new SDPAPIException(4007);
                        }
                        Long vendorId = PlatformAIUtil.getAIVendor(value).getLong("id");
                        Criteria criteria = new Criteria(Column.getColumn("PlatformAI_UsageStats", "VENDOR_ID"), vendorId, QueryConstants.EQUAL);
                        sql.setCriteria(criteria);
                    }
                }
            }
        }
    }

    /**
     * The objects of the list ordered by the text of their key.
     */
    private static JSONArray sortObjects(JSONArray list, String key) {
        // Orders case-insensitively by the key's text; objects without the key compare as "" and
        // sort first, and List.sort keeps equal names in their original order. Example: "bob",
        // "Alice" becomes "Alice", "bob".
        List<JSONObject> sorted = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            sorted.add(list.getJSONObject(i));
        }
        sorted.sort((a, b) -> a.optString(key).compareToIgnoreCase(b.optString(key)));
        return new JSONArray(sorted);
    }
}
