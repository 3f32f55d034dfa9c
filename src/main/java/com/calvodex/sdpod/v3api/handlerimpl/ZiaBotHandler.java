/*
 * Serves the admin API for bot entities and reshapes their audit history for display.
 * handleOperation matches the request's convenience operation name to calls on ZiaBotUtil,
 * ZiaBotWorkflowUtil and PlatformAIUtil, wraps what they return in an APIResult with localized
 * messages, and hands unmatched requests to AdminEntityHandler. Enabling, disabling and removing
 * actions or buttons first checks whether they are in use, then writes an admin audit entry. On
 * the history side, transformHistoryJson sets the isZiaBotDetailEntity flag, which
 * isHistoryToBeCapturedForDelete later reads, and the diff hooks rename fields and values. edit
 * resolves property ids from their names, and getDiff adds an associated_llm entry when the bot
 * type changes.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;
import com.calvodex.servicedesk.ziabot.util.ZiaBotWorkflowUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance is bound to one Entity through the constructor, and the inherited admin handler
 * does everything this class does not override.
 */
public class ZiaBotHandler extends AdminEntityHandler {
    public ZiaBotHandler(Entity entity) {
        super(entity);
    }

    /**
     * Instance state shared between history methods: it holds whether the last entry given to
     * transformHistoryJson had entity "zia_bot_detail", so its value depends on which entry was
     * handled last.
     */
    private boolean isZiaBotDetailEntity = false;
    private static Logger logger = Logger.getLogger(ZiaBotHandler.class.getName());

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        APIResult result = null;
        EntityOrRelationshipResponse er;
        EntityMessages em = new EntityMessages();
        String operationName = apiRequest.convenienceOperationName;
        String convenienceOperationParam = apiRequest.convenienceOperationParam;
        Long id = apiRequest.entityId;
        String entityName = apiRequest.entity.getName();
        try {
            if (operationName.equalsIgnoreCase("get_workflow")) { // No I18N
                // Any parameter other than exactly "expand", null included, gives the collapsed
                // workflow; for example "Expand" stays collapsed because equals is case-sensitive.
                boolean isCollapsed = true;
                if ("expand".equals(convenienceOperationParam)) { // No I18N
                    isCollapsed = false;
                }
                JSONObject workflow_response = ZiaBotWorkflowUtil.getWorkFlowJSON(isCollapsed);
                er = new EntityOrRelationshipResponse("workflow");
                er.addMessages(em);
                er.setData(workflow_response);
                result = new APIResult(er);
            } else if (operationName.equalsIgnoreCase("get_action_workflow")) {
                // Only the presence of the parameter counts, so isActionsListRequired=false still
                // gives true.
                boolean isActionsListRequired = apiRequest.inputData.getParams().containsKey("isActionsListRequired");
                JSONObject workflow_response = ZiaBotWorkflowUtil.getActionFlowJSON(convenienceOperationParam, isActionsListRequired);
                er = new EntityOrRelationshipResponse("workflow");
                er.addMessages(em);
                er.setData(workflow_response);
                result = new APIResult(er);
            } else if (operationName.equalsIgnoreCase("get_button_workflow")) {
                // As with actions, the value of isButtonsListRequired is ignored and only the
                // presence of the key matters.
                boolean isButtonsListRequired = apiRequest.inputData.getParams().containsKey("isButtonsListRequired");
                JSONObject workflow_response = ZiaBotWorkflowUtil.getButtonFlowJSON(convenienceOperationParam, isButtonsListRequired);
                er = new EntityOrRelationshipResponse("workflow");
                er.addMessages(em);
                er.setData(workflow_response);
                result = new APIResult(er);
            } else if (operationName.equalsIgnoreCase("save_workflow")) { // No I18N
                // getJSONObject throws when the "workflow" key is missing, and the outer catch
                // rethrows that exception.
                JSONObject workflowObj = apiRequest.inputData.getInputJSON().getJSONObject("workflow");
                JSONObject response = ZiaBotWorkflowUtil.saveWorkflow(workflowObj);
                er = new EntityOrRelationshipResponse("workflow");
                er.addMessages(em);
                // The outcome comes only from the "status" string: anything other than exactly
                // "success" gives the failure message. This response sets no data.
                if (response.getString("status").equals("success")) {
                    em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.workflow.updated.successfully");
                } else {
                    em.addLocalizedMesasge(MessageType.FAILED, "common.workflow.save.failure");
                }
                result = new APIResult(er);
            } else if (operationName.equalsIgnoreCase("get_action_button")) { // No I18N
                JSONObject inputData = apiRequest.inputData.getInputJSON();
                JSONObject response = ZiaBotWorkflowUtil.getButtonForAction(inputData);
                er = new EntityOrRelationshipResponse("workflow_button");
                // When the lookup returns null, the response goes out with messages only and no
                // data.
                if (response != null) {
                    er.setData(response);
                }
                er.addMessages(em);
                result = new APIResult(er);
            } else if (operationName.equals("modify") && (entityName.equals("zia_bot_action") || entityName.equals("zia_bot_button"))) { // No I18N
                JSONObject inputData = apiRequest.inputData.getInputJSON();
                // is_enabled must be present as a JSON boolean, because the cast here and the
                // unboxing below depend on it.
                Boolean value = (Boolean) inputData.getJSONObject(entityName).get("is_enabled");
                boolean isValid = true;
                String usingButtonName = null;
                // Only disabling runs the in-use check; enabling goes straight to the update. The
                // lookup returns null when the item is unused and a string otherwise.
                if (!value) {
                    usingButtonName = entityName.equals("zia_bot_action") ?  ZiaBotUtil.isActionInUse(id) : ZiaBotUtil.isButtonInUse(id);
                    if(usingButtonName!=null) {
                        isValid = false;
                    }
                }
                if (!isValid) {
                    er = new EntityOrRelationshipResponse(entityName);
                    String message = entityName.equals("zia_bot_action")?"zia.bot.action.disable.msg":"zia.bot.button.disable.msg";
                    // The bundle is built for the current user id, so the strings below are
                    // resolved from it.
                    SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                    // The in-use string can take three forms: empty selects the start-node
                    // message, "internally_used" selects the gpt validation message, and any other
                    // value is treated as a name, HTML-encoded and put into the default message.
                    if(usingButtonName.isEmpty()){
                       message =  bnd.getString("zia.bot.button.disable.startnode.msg");
                    } else if (usingButtonName.equals("internally_used")) {
                        String i18nKey = entityName.equals("zia_bot_action") ? "zia.bot.gpt.action.validation" : "zia.bot.gpt.button.validation";
                        message = bnd.getString(i18nKey);
                    } else {
                        message = bnd.getString(message,new String[]{XSSEncoder.getInstance().encodeHTML(usingButtonName)});
                    }
                    // By this point message holds resolved text, not a key, and it is passed the
                    // same way keys are passed elsewhere.
                    em.addLocalizedMesasge(MessageType.FAILED, message);
                    er.addMessages(em);
                    return new APIResult(er);
                } else {
                    ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
                    HashMap<String, Object> paramMap = new HashMap<String, Object>();
                    // These parameters identify the audit entry; the id is stored as a string.
                    paramMap.put("entityId", id.toString());
                    paramMap.put("module", entityName);
                    paramMap.put("operation", "edit");
                    String message = value ? "ads.admin.logon_settings.tfa_settings.bvc_enabled_successfully" : "ads.admin.logon_settings.tfa_settings.bvc_disabled_successfully";
                    if(entityName.equals("zia_bot_action")) {
                        // The state change comes before the audit write, so if the update throws,
                        // no audit entry is recorded.
                        ZiaBotUtil.updateOrDeleteAction(id, "update", value);
                    } else {
                        ZiaBotUtil.updateOrDeleteButton(id, "update", value);
                    }
                    // The old value is taken as the negation of the new one rather than read back.
                    // For example, disabling (value false) records true to false.
                    fieldDiffArrayList.add(new FieldDiff("is_enabled", !value, value));
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
                    er = new EntityOrRelationshipResponse(entityName);
                    em.addLocalizedMesasge(MessageType.SUCCESS, message);
                    er.addMessages(em);
                    return new APIResult(er);
                }
            } else if (operationName.equals("remove") && (entityName.equals("zia_bot_action") || entityName.equals("zia_bot_button"))) { // No I18N
                // The id comes from the first entry in the input entity IDs, not from
                // apiRequest.entityId, and only that one entry is processed.
                id = apiRequest.inputData.getEntityIDs()[0];
                boolean isValid = true;
                // Unlike modify, removal always runs the in-use check, whatever the request
                // carries.
                String usingButtonName = entityName.equals("zia_bot_action") ? ZiaBotUtil.isActionInUse(id):ZiaBotUtil.isButtonInUse(id);
                if(usingButtonName != null) {
                    isValid = false;
                }
                if (!isValid) {
                    er = new EntityOrRelationshipResponse(entityName);
                    String message = entityName.equals("zia_bot_action")?"zia.bot.action.delete.msg":"zia.bot.button.delete.msg";
                    SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                    if(usingButtonName.isEmpty()){
                        message = bnd.getString("zia.bot.button.delete.startnode.msg");
                    } else if (usingButtonName.equals("internally_used")) {
                        String i18nKey = entityName.equals("zia_bot_action") ? "zia.bot.gpt.action.validation" : "zia.bot.gpt.button.validation";
                        message = bnd.getString(i18nKey);
                    } else {
                        message = bnd.getString(message,new String[]{XSSEncoder.getInstance().encodeHTML(usingButtonName)});
                    }
                    em.addLocalizedMesasge(MessageType.FAILED, message);
                    er.addMessages(em);
                    return new APIResult(er);
                } else {
                    String previousValue = "";
                    boolean isDefault;
                    // Default entries are never deleted. Only a non-default entry has its name
                    // kept as previousValue for the audit record before it is deleted.
                    if (entityName.equals("zia_bot_action")) {
                        JSONObject actionDetails = ZiaBotUtil.getActionDetails(id);
                        isDefault = actionDetails.getBoolean("isDefault");
                        if (!isDefault) {
                            previousValue = actionDetails.getString("name");
                            ZiaBotUtil.updateOrDeleteAction(id, "delete", false);
                        }
                    } else {
                        JSONObject buttonDetails = ZiaBotUtil.getButtonDetails(id);
                        isDefault = buttonDetails.getBoolean("isDefault");
                        if (!isDefault) {
                            previousValue = buttonDetails.getString("name");
                            ZiaBotUtil.updateOrDeleteButton(id, "delete", false);
                        }
                    }
                    // A default entry gets a FAILED "not supported" message and no audit entry. A
                    // deleted one is audited as entityName going from "deleted" to null.
                    if (!isDefault) {
                        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
                        HashMap<String, Object> paramMap = new HashMap<String, Object>();
                        paramMap.put("entityId", id.toString());
                        paramMap.put("module", entityName);
                        paramMap.put("operation", "delete");
                        paramMap.put("previousValue", previousValue);
                        fieldDiffArrayList.add(new FieldDiff(entityName, "deleted", null));
                        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
                        er = new EntityOrRelationshipResponse(entityName);
                        em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.admin.common.deletedsuccessfully");
                        er.addMessages(em);
                    } else {
                        er = new EntityOrRelationshipResponse(entityName);
                        em.addLocalizedMesasge(MessageType.FAILED, "sdp.api.errormessage.operation.notsupported");
                        er.addMessages(em);
                    }
                    return new APIResult(er);
                }
            } else if (operationName.equals("getallactions")) {
                // Actions are built for the requesting user, and the response is named after the
                // entity or relationship in the request.
                JSONObject ziaActionsJSON = ZiaBotUtil.getZiaActionsJSON(apiRequest.userId);
                er = new EntityOrRelationshipResponse(apiRequest.getEntityOrRelationshipName());
                er.addMessages(em);
                er.setData(ziaActionsJSON);
                result = new APIResult(er);
            } else if (operationName.equals("load_bot")) { // No I18N
                try {
                    // The load runs for the helpdesk held in the thread-local. Any failure is
                    // caught here and turned into a FAILED message instead of being rethrown. Both
                    // message texts are literals, not bundle keys.
                    ZiaBotUtil.loadZiaBot(MDHThreadLocal.getHelpdesk());
                    em.addLocalizedMesasge(MessageType.SUCCESS,"Zia Bot Loaded successfully");
                } catch (Exception e) {
                    e.printStackTrace();
                    em.addLocalizedMesasge(MessageType.FAILED,"Failed to load zia bot");
                }
                er = new EntityOrRelationshipResponse(entityName);
                er.addMessages(em);
                return new APIResult(er);
            } else if (operationName.equalsIgnoreCase("reload_bot_initiated")) { // No I18N
                er = new EntityOrRelationshipResponse("zia_bot_detail");
                // The only data returned is {"reload_bot_initiated": true|false} for the
                // requesting user.
                boolean reloadBotInitiated = ZiaBotUtil.isZiaBotReloadInitiated(apiRequest.userId);
                JSONObject resultObj = new JSONObject().put("reload_bot_initiated", reloadBotInitiated);
                er.setData(resultObj);
                er.addMessages(em);
                return new APIResult(er);
            } else if ("details".equals(operationName) && "embed_zia_bot".equals(entityName))  { // No I18N
                JSONObject embedZiaBotDetails = ZiaBotUtil.getEmbedZiaDetails();
                er = new EntityOrRelationshipResponse(entityName);
                er.addMessages(em);
                er.setData(embedZiaBotDetails);
                result = new APIResult(er);
            } else if (operationName.equalsIgnoreCase("bot_personalize")) {// No I18N
                er = new EntityOrRelationshipResponse("zia_bot_detail");
                JSONObject inputData = apiRequest.inputData.getInputJSON();
                // The input must hold an object under the entity name with a nested
                // bot_personalize object. The response carries neither data nor a message.
                JSONObject botPersonalize = inputData.getJSONObject(entityName).getJSONObject("bot_personalize");
                ZiaBotUtil.updateBotPersonalization(botPersonalize,apiRequest.userId);
                er.addMessages(em);
                return new APIResult(er);
            } else if ("_get_chatbot_settings".equals(operationName)) {// No I18N
                er = new EntityOrRelationshipResponse(entityName);
                JSONObject chatbotSettings = new JSONObject();
                // The property is stored as a string. parseBoolean gives true only for "true" in
                // any case, so a missing property (optString gives "") reads as false.
                boolean isZiaChatRequesterLoginPopup = Boolean.parseBoolean(ZiaBotUtil.getZiaBotProperties().optString("zia_chat_requester_login_popup"));
                chatbotSettings.put("zia_chat_requester_login_popup", isZiaChatRequesterLoginPopup);
                JSONObject botDetailsJson = new JSONObject();
                botDetailsJson.put("is_enabled", ZiaBotUtil.isZiaBotEnabled());
                botDetailsJson.put("bot_type", ZiaBotUtil.getBotType());
                botDetailsJson.put("id", ZiaBotUtil.getBotId());
                chatbotSettings.put("bot", botDetailsJson);
                // The usecase block is added only when the agent is enabled.
                if(AIUtil.isZiaAgentEnabled()) { 
                    JSONObject useCase = new JSONObject();
                    JSONObject askZiaUseCaseObj = PlatformAIUtil.getAIUseCaseDetails("ask_zia");
                    useCase.put("id", askZiaUseCaseObj.optLong("platform_ai_usecase_id"));
                    // The vendor id is kept only when its key exists; otherwise vendor_id is JSON
                    // null. For example {"platform_ai_usecase_id":5} gives usecase
                    // {"id":5,"vendor_id":null}, and a missing usecase id would give 0 from
                    // optLong.
                    Long vendorId = askZiaUseCaseObj.has("platform_ai_vendor_id") ?  askZiaUseCaseObj.optLong("platform_ai_vendor_id") : null;
                    useCase.put("vendor_id", vendorId != null ? new JSONObject().put("id",vendorId) : JSONObject.NULL);
                    chatbotSettings.put("usecase", useCase);
                }
                er.setData(chatbotSettings);
                er.addMessages(em);
                return new APIResult(er);
            } else if ("load_bot_and_notify".equals(operationName)) { // No I18N
                er = new EntityOrRelationshipResponse("zia_bot_detail");
                // Reloads with the current bot type. The response reports the string "true" once
                // the call returns.
                ZiaBotUtil.loadZiaBotAndNotifyUser(MDHThreadLocal.getHelpdesk(), false, ZiaBotUtil.getBotType(), true);
                JSONObject resultObj = new JSONObject().put("load_bot_and_notify","true");
                er.setData(resultObj);
                er.addMessages(em);
                return new APIResult(er);
            } else {
                return super.handleOperation(apiRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        // Reached only by branches that set result without returning.
        return result;
    }

    @Override
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        String fieldName = histDiff.getString("field");
        try {
            histDiff = super.transformHistoryDiffJson(histDiff);
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            // jobj is one shared object. Once it is attached as "field", later puts on
            // display_name change the attached field too. For example, is_embed_zia_enabled with
            // value "true" ends up with the embed label, but with a non-boolean value the relabel
            // below is never attached.
            JSONObject jobj = new JSONObject("{\"name\": \"" + fieldName + "\",\"display_name\": \"" + bnd.getString("common.status") + "\"}"); // No I18N
            // The comparison is with the strings "false" and "true"; a value stored as a JSON
            // Boolean would not equal them.
            if (histDiff.get("current_value").equals("false")) {
                histDiff.put("field", jobj);
                histDiff.put("previous_value", "");
                histDiff.put("current_value", bnd.getString("common.disabled"));

            } else if (histDiff.get("current_value").equals("true")) {
                histDiff.put("field", jobj);
                histDiff.put("previous_value", "");
                histDiff.put("current_value", bnd.getString("common.enabled"));
            }

            // Both values are JSON strings whose nested other.scope replaces them. An empty
            // previous value is kept, a missing previous scope becomes "", and a missing current
            // scope throws into the catch below.
            if (fieldName.equals("properties")) {
                jobj.put("display_name", bnd.getString("mdm.user_type"));
                histDiff.put("field", jobj);
                String previousValue = histDiff.optString("previous_value");
                if (!previousValue.isEmpty()) {
                    JSONObject other = new JSONObject(previousValue).getJSONObject("other");
                    String scope = "";
                    if (other.has("scope")) {
                        scope = other.getString("scope");
                    }
                    histDiff.put("previous_value", scope);
                }
                String currentValue = histDiff.optString("current_value");
                if (!currentValue.isEmpty()) {
                    String scope = new JSONObject(currentValue).getJSONObject("other").getString("scope");
                    histDiff.put("current_value", scope);
                }
            } else if (fieldName.equals("is_embed_zia_enabled")) {
                jobj.put("display_name", bnd.getString("zia.bot.embed"));

            } else if (fieldName.equals("bot_type")) {
                jobj.put("display_name", bnd.getString("zia.bot.bot_type"));
                jobj.put("name", fieldName);
                histDiff.put("field", jobj);
                // Any current value other than "classic_bot", null included, is shown as the
                // askzia label. get throws when previous_value is absent, and an explicit
                // JSONObject.NULL is left as is.
                histDiff.put("current_value", histDiff.opt("current_value").equals("classic_bot") ? bnd.getString("zia.bot.type.classic") : bnd.getString("zia.bot.type.askzia"));
                if (!histDiff.get("previous_value").equals(JSONObject.NULL)) {
                    histDiff.put("previous_value", histDiff.opt("previous_value").equals("classic_bot") ? bnd.getString("zia.bot.type.classic") : bnd.getString("zia.bot.type.askzia"));
                }
            } else if (fieldName.equals("associated_llm")) {
                jobj.put("display_name", bnd.getString("zia.bot.associated.llm"));
                histDiff.put("field", jobj);
            }
        } catch (Exception e) {
            // histDiff was reassigned by the super call, so the logged value may already be partly
            // transformed.
            logger.severe("Exception While Transform HistoryDiffJSON : " + histDiff);
            e.printStackTrace();
        }
        return histDiff;
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
        // The diff array reference is taken before the super transform; the branches below edit
        // this reference and put it back.
        JSONArray diff = historyJson.optJSONArray("diff");
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        String entityFromHistory = historyJson.getString("entity");
        if (entityFromHistory.equalsIgnoreCase("zia_bot_detail")) {
            isZiaBotDetailEntity = true;
        } else {
            isZiaBotDetailEntity = false;
        }
        super.transformHistoryJson(historyJson, historyRowData);
        String historyOperation = historyJson.getString("operation");
        String entityName = entity.getName();

        // This check uses the handler's entity, while the checks below use the entity recorded in
        // the history entry.
        if (entityName.equalsIgnoreCase("zia_bot_workflow")) {
            if (historyOperation.equals("add") || historyOperation.equals("delete")) {
                JSONArray historyDiffs = new JSONArray();
                // For workflow add or delete, the first diff's current_value holds a JSON array of
                // single-key objects, which is expanded into one row per key. For example
                // [{"name":"Greet"},{"desc":""}] gives two rows, and the second shows "-". Display
                // names come from the entity's field metadata.
                JSONArray historyDiffArray = new JSONArray(diff.getJSONObject(0).getString("current_value"));
                for (Object historyDiffObj : historyDiffArray) {
                    JSONObject historyDiff = (JSONObject) historyDiffObj;
                    String key = historyDiff.keys().next();
                    JSONObject history = new JSONObject();
                    JSONObject field = new JSONObject();
                    field.put("name", key);
                    field.put("display_name", entity.getFieldByName(key).getDisplayValue());
                    history.put("field", field);
                    history.put("previous_value", "");
                    Object fieldValue = historyDiff.get(key);
                    if (fieldValue != null) {
                        history.put("current_value", fieldValue.equals("") ? "-" : fieldValue);
                    }
                    historyDiffs.put(history);
                }
                historyJson.put("diff", historyDiffs);
            }

        } else if (isZiaBotDetailEntity) {
            // For the bot detail entity, only the is_enabled field is relabelled, with the bot
            // label.
            for (Object historyObj : diff) {
                JSONObject history = (JSONObject) historyObj;
                JSONObject fieldObj = history.optJSONObject("field");
                if (fieldObj != null && "is_enabled".equals(fieldObj.optString("name"))) {
                    fieldObj.put("display_name", bnd.getString("zia.bot.label"));
                }
            }
            return historyJson.put("diff", diff);
        } else if (entityFromHistory.equalsIgnoreCase("zia_bot_property")) {
            // Only the first diff entry is relabelled, so the property history must have at least
            // one diff.
            diff.getJSONObject(0).getJSONObject("field").put("display_name", bnd.getString("zia.bot.requester.chat.popup"));
            return historyJson.put("diff", diff);
        }
        return historyJson;
    }

    /**
     * Adds HISTORYDIFFID with the ascending flag after any sort columns already in the list, so
     * diff rows keep their insertion order. It changes the list passed in and returns it.
     */
    protected List<SortColumn> getHistoryDiffSortColumn(ListInfo listInfo, SelectQuery selectQuery, List<SortColumn> sortColumns) {
        sortColumns.add(new SortColumn("AdminAuditHistoryDiff", "HISTORYDIFFID", true));
        return sortColumns;
    }

    @Override
    protected boolean isHistoryToBeCapturedForDelete() {
        if (isZiaBotDetailEntity) {
            return false;
        }
        return super.isHistoryToBeCapturedForDelete();
    }

    @Override
    public void edit(APIRequest apiRequest){
        String entityName= apiRequest.entity.getName();
        if(entityName.equalsIgnoreCase("zia_bot_property")){
            EntityBeanObject[] entityJSONArr = apiRequest.inputData.getBeanObjectArrayInInput();
            // Resolve each property's id from its name before the generic edit
            for(EntityBeanObject entityJSON: entityJSONArr){
                String name = entityJSON.getString("name");
                SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ZiaBot_Properties"));
                sqImpl.addSelectColumn(Column.getColumn("ZiaBot_Properties", "ID"));
                Criteria crit = new Criteria(Column.getColumn("ZiaBot_Properties", "NAME"), name, QueryConstants.EQUAL);
                sqImpl.setCriteria(crit);
                try {
                    DataObject dobj = ResourcesUtil.getInstance().get(sqImpl);
                    // Only the first matching row is used, so duplicate names resolve to whichever
                    // row comes first. When there is no match, the bean's id is left as it was.
                    if (!dobj.isEmpty() && dobj.containsTable("ZiaBot_Properties")) {
                        Row row = dobj.getFirstRow("ZiaBot_Properties");
                        Long id = (Long) row.get("ID");
                        // The id is written as a string into the bean that super.edit receives
                        // next.
                        entityJSON.put("id",String.valueOf(id));
                    }
                } catch (Exception e) {
                    // A failed lookup is only logged, and the edit still goes ahead for that bean.
                    LOGGER.log(Level.SEVERE,"Exception occurred while editing Zia bot properties",e);
                }
            }
        }
        super.edit(apiRequest);
    }

    @Override
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
        Criteria crit = super.getHistoryScopeCriteria(navigationInfo);
        if(ZiaBotUtil.isZiaBotActionButtonEntity(entity)) {
            return ZiaBotUtil.getAdditionalEntityCriteria(entity,true);
        }
        return crit;
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        if(olddo.containsTable("ZiaBot_Details")){
           List<FieldDiff> diffList = super.getDiff(olddo,newdo);
           FieldDiff newDiff = null;

            for (FieldDiff fieldDiff : diffList) {
                if (fieldDiff.getFieldOrColName().equals("bot_type") && fieldDiff.getOldValue().equals("classic_bot") && fieldDiff.getNewValue().equals("ask_zia")) {
                    String vendorName = PlatformAIUtil.getAIVendorNameByUsecase("ask_zia");
                    newDiff = new FieldDiff("associated_llm", null, vendorName);
                    break;
                }
            }
            if(newDiff != null){
                diffList.add(newDiff);
            }
            return diffList;
        }
        return super.getDiff(olddo,newdo);
    }
}
