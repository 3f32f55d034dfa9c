/*
 * Adapts the generic parser base class to service requests. It builds the training data for
 * parsing, turns a parsed e-mail command into a request add or edit, and runs follow-up actions
 * such as notes, tasks, worklogs, reminders, sharing, pickup, close and cancel. It also renders
 * predicted, performed and unapplied commands as readable text. constructModuleDataJson collects,
 * for each included field, up to a per-field cap of value names with their ids, drawing on the
 * request list API and database tables, and on a delta run merges them with the previous data.
 * authorizeAndSetEntityId resolves the target request id and stores it on the commands, the mail
 * bean and the parser bean, where the edit path and performAction read it back. The static KEYS,
 * OPERATIONS and DEFAULT_FIELDS tables and the cached action and field maps are shared by every
 * call on the single instance.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.ReminderAPIUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.mail.bean.MailThreadedReason;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.mail.core.EmailCommandConfig;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.RequestMailHandler;
import com.calvodex.servicedesk.mailutils.RequestMailUtil;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RequestZiaParser extends ZiaParser{
    /**
     * Maps each field or sub-entity name to the phrases that can refer to it in a command.
     * getkeysJsonForRequest copies it into the training data as the "keys" entry and adds one
     * phrase per UDF, so entries such as "notes" and "task" sit next to plain fields.
     */
    private static final JSONObject KEYS = new JSONObject();
    /**
     * Maps each operation name to the verbs that signal it, for example "edit" to update, modify
     * or change. A fresh copy goes into the training data as the "operations" entry.
     */
    private static final JSONObject OPERATIONS = new JSONObject();
    /**
     * Per-field cap on how many distinct value names are collected for training, read through
     * getMaxLimitForField. Its key set is also the list of standard fields that supportedFields
     * and constructModuleDataJson consider. A cap of 0, as for subject and description, means
     * nothing is carried over from old data on a delta run.
     */
    private static final Map<String, Integer> DEFAULT_FIELDS = new HashMap<>();
    /**
     * Single shared instance handed out by getInstance. The constructor is private, so all callers
     * go through the same caches and static tables.
     */
    private static final RequestZiaParser REQUEST_ZIA_PARSER = new RequestZiaParser();
    private static Logger logger = Logger.getLogger(RequestZiaParser.class.getName());

    static {
        DEFAULT_FIELDS.put("subject", 0);
        DEFAULT_FIELDS.put("description", 0);
        DEFAULT_FIELDS.put("priority", 50);
        DEFAULT_FIELDS.put("urgency", 50);
        DEFAULT_FIELDS.put("mode", 50);
        DEFAULT_FIELDS.put("level", 50);
        DEFAULT_FIELDS.put("impact", 50);
        DEFAULT_FIELDS.put("status", 50);
        DEFAULT_FIELDS.put("request_type", 50);
        DEFAULT_FIELDS.put("service_category", 50);
        DEFAULT_FIELDS.put("category", 100);
        DEFAULT_FIELDS.put("subcategory", 100);
        DEFAULT_FIELDS.put("item", 100);
        DEFAULT_FIELDS.put("department", 100);
        DEFAULT_FIELDS.put("site", 500);
        DEFAULT_FIELDS.put("group", 500);
        DEFAULT_FIELDS.put("template", 500);
        DEFAULT_FIELDS.put("technician", 500);
        DEFAULT_FIELDS.put("requester", 500);
        DEFAULT_FIELDS.put("editor", 500);
        DEFAULT_FIELDS.put("assets", 1000);

        // The "request" entry lists nouns for the request itself. modifyZiaCommands later turns a
        // parsed "request" property into the subject when no subject was parsed.
        KEYS.put("request", new JSONArray().put("request").put("ticket").put("issue").put("incident").put("bug"));
        KEYS.put("subject", new JSONArray().put("subject"));
        KEYS.put("description", new JSONArray().put("description").put("request description"));
        KEYS.put("priority", new JSONArray().put("priority"));
        KEYS.put("urgency", new JSONArray().put("urgency"));
        KEYS.put("mode", new JSONArray().put("mode"));
        KEYS.put("level", new JSONArray().put("level").put("request level"));
        KEYS.put("impact", new JSONArray().put("impact"));
        KEYS.put("status", new JSONArray().put("status").put("request status").put("incident status"));
        KEYS.put("category", new JSONArray().put("category"));
        KEYS.put("subcategory", new JSONArray().put("subcategory").put("sub-category"));
        KEYS.put("item", new JSONArray().put("item").put("request item"));
        KEYS.put("requester", new JSONArray().put("requester").put("user"));
        KEYS.put("technician", new JSONArray().put("technician").put("sysadmin").put("owner"));
        KEYS.put("editor", new JSONArray().put("editor"));
        KEYS.put("group", new JSONArray().put("group").put("support group"));
        KEYS.put("site", new JSONArray().put("site"));
        KEYS.put("department", new JSONArray().put("department"));
        KEYS.put("template", new JSONArray().put("template").put("incident template").put("service catalog"));
        KEYS.put("request_type", new JSONArray().put("request type").put("incident type"));
        KEYS.put("assets", new JSONArray().put("asset"));
        KEYS.put("service_category", new JSONArray().put("service category"));
        // The sub-entity keys (notes, task, worklog, reminder) and resolution have no entry in
        // DEFAULT_FIELDS, so no values are collected for them. performAction handles them as
        // actions instead.
        KEYS.put("notes", new JSONArray().put("note").put("memo").put("info"));
        KEYS.put("task", new JSONArray().put("task").put("task item"));
        KEYS.put("worklog", new JSONArray().put("work log").put("work activity"));
        KEYS.put("reminder", new JSONArray().put("reminder").put("remind"));
        KEYS.put("resolution", new JSONArray().put("resolution").put("solution"));
        OPERATIONS.put("add", new JSONArray().put("add").put("create").put("added").put("adding").put("creating").put("created").put("raise").put("include").put("new"));
        OPERATIONS.put("edit", new JSONArray().put("edit").put("update").put("updated").put("edited").put("modify").put("change"));
        OPERATIONS.put("assign", new JSONArray().put("assign").put("move").put("set").put("apply"));
        OPERATIONS.put("mention", new JSONArray().put("mention"));
        OPERATIONS.put("share", new JSONArray().put("share"));
        // Multi-word verbs such as "pick up" map to the single operation name "pickup", which is
        // the name performAction and getShortContent switch on.
        OPERATIONS.put("pickup", new JSONArray().put("picked up").put("pick up"));
        OPERATIONS.put("cancel", new JSONArray().put("cancel"));
        OPERATIONS.put("close", new JSONArray().put("close").put("closing").put("closed"));
    }

    private RequestZiaParser(){}

    public static RequestZiaParser getInstance(){
        return REQUEST_ZIA_PARSER;
    }

    @Override
    protected String getModule() {
        return "request";
    }

    @Override
    public Map<String, Map<String, Object>> supportedActions() {
        // The cached value is the LinkedHashMap built below; the cast to HashMap works because
        // LinkedHashMap extends it, and the insertion order is kept.
        Map<String, Map<String, Object>> actionsMap = (HashMap) CacheUtil.getFromCache("REQUEST_PARSER_ACTIONS");
        if (actionsMap == null) {
            actionsMap = new LinkedHashMap<>();
            Long parserId = EmailCommandConfig.getEmailCommandConfig().getZiaParserId();
            try {
                DataObject actionDO = DataAccessUtil.getInstance().get("ZIA_PARSER_ACTION", new Criteria(Column.getColumn("ZIA_PARSER_ACTION", "PARSERID"), parserId, QueryConstants.EQUAL));
                if (!actionDO.isEmpty()) {
                    Iterator<Row> actionIterator = actionDO.getRows("ZIA_PARSER_ACTION");
                    // The TreeMap is keyed by ordering id, so two rows with the same ORDERINGID
                    // collapse into one, with the later row winning.
                    Map<Long, Map<String, Object>> sortedActionMap = new TreeMap<>();
                    while (actionIterator.hasNext()) {
                        Row actionRow = actionIterator.next();
                        Long actionId = actionRow.getLong("ID");
                        String internalName = actionRow.getString("ACTIONNAME");
                        String displayKey = actionRow.getString("ACTIONKEY");
                        String notificationKey = actionRow.getString("ACTION_NOTIFICATION_KEY");
                        Boolean allowMoreThanOnce = actionRow.getBoolean("ALLOWS_MORE_THAN_ONE");
                        Long orderingId = actionRow.getLong("ORDERINGID");
                        Map<String, Object> actionMap = new HashMap<>();
                        actionMap.put("ACTION_ID", actionId);
                        actionMap.put("ACTION_NAME", internalName);
                        actionMap.put("ACTION_DISPLAY_KEY", displayKey);
                        actionMap.put("ACTION_FEEDBACK_KEY", notificationKey);
                        actionMap.put("ACTION_MULTIPLE_SUPPORTED", allowMoreThanOnce);
                        sortedActionMap.put(orderingId, actionMap);
                    }
                    // LinkedHashMap preserves insertion order, so rebuilding by action name keeps
                    // the TreeMap order. An action name that repeats keeps its first position but
                    // takes the later row's details.
                    for (Map.Entry<Long, Map<String, Object>> entry : sortedActionMap.entrySet()) {
                        actionsMap.put((String) entry.getValue().get("ACTION_NAME"), entry.getValue());
                    }
                    CacheUtil.addToCache("REQUEST_PARSER_ACTIONS", actionsMap, Arrays.asList(new String[]{"ZIA_PARSER_ACTION"}));
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "Failure in constructing the supported Actions map", ex);
            }
        }
        return actionsMap;
    }

    @Override
    public HashMap<String,String> supportedFields(boolean getFromCache) {
        HashMap<String, String> fields = null;
        // The key includes the module and the current helpdesk, so each helpdesk keeps its own
        // field list, e.g. SUPPORTED_FIELDS-REQUEST- followed by the helpdesk id.
        String cacheKey = "SUPPORTED_FIELDS-" + getModule().toUpperCase() + "-" + MDHThreadLocal.getHelpdesk();
        if(getFromCache){
            fields = (HashMap) CacheUtil.getFromCache(cacheKey);
        }
        if(fields == null){
            fields = new HashMap<String, String>();
            JSONObject fieldsJson = getFieldsFromMetaInfo();
            if(!fieldsJson.isEmpty()){
                for(String defaultField: DEFAULT_FIELDS.keySet()){
                    if(fieldsJson.has(defaultField)){
                        JSONObject fieldJson = fieldsJson.optJSONObject(defaultField);
                        fields.put(defaultField, fieldJson.optString("display_key"));
                    }
                }
                // Passing fieldsJson avoids a second metainfo call inside getUdfFields, which
                // fetches metainfo itself only when given null.
                fields.putAll(getUdfFields(fieldsJson));
            }
            try {
                // This entry is stored with no table dependency, unlike the actions cache above.
                CacheUtil.addToCache(cacheKey,fields,new ArrayList());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return fields;
    }

    @Override
    public Map<String, Object> getActionMapDetailsFromString(String actionInternalName) {
        return supportedActions().get(actionInternalName);
    }

    /**
     * Lists the sub-entities a request command can target, which constructModuleDataJson stores as
     * the "subentity" entry of the training data. Only notes, task, reminder and worklog are
     * listed; resolution, share, pickup, close and cancel are handled as plain operations.
     */
    private JSONObject getSubEntityForRequest() {
        JSONObject subentityJson = new JSONObject();
        JSONArray subentities = new JSONArray();
        subentities.put("task").put("notes").put("reminder").put("worklog");
        subentityJson.put("request", subentities);
        return subentityJson;
    }

    /**
     * Builds the "keys" entry: a copy of KEYS plus one entry per UDF that maps its API name to its
     * display name. The copy is rebuilt from KEYS.toMap(), which in org.json converts nested
     * arrays to lists, so adding UDF entries never changes the static KEYS shared across calls.
     * metainfoJson goes to getUdfFields, so it must be the metainfo fields object or null.
     */
    private JSONObject getkeysJsonForRequest(JSONObject metainfoJson, JSONObject fieldsJson) {
        final HashMap<String, String> udfFields = getUdfFields(metainfoJson);
        JSONObject keysJson = new JSONObject(KEYS.toMap());
        udfFields.forEach((key, displayValue) -> {
            keysJson.put(key, new JSONArray().put(displayValue));
        });
        return keysJson;
    }

    /**
     * Returns a fresh copy so callers can change the result without touching the static
     * OPERATIONS.
     */
    private JSONObject getOperationsForRequest() {
        return new JSONObject(OPERATIONS.toMap());
    }

    /**
     * Calls the request GET API's metainfo convenience operation internally and returns its
     * metainfo.fields object. Other methods read display_key, href and display_type from each
     * field there, and UDFs from udf_fields.fields. A failed call is logged and gives an empty
     * object, which callers test with isEmpty.
     */
    public JSONObject getFieldsFromMetaInfo(){
        InternalAPICallDetail.InternalAPICallResult internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"), null)
                .setConvenienceOperation("metainfo")
                .buildAndInvoke();
        if (internalAPICallResult.isAPICallSuccessfull()) {
            APIResult apiResult = internalAPICallResult.getApiResult();
            JSONObject resultJson = apiResult.getResultJSON(EntityOperation.GET);
            return resultJson.optJSONObject("metainfo").optJSONObject("fields");

        }
        logger.log(Level.SEVERE, "Failed to get supported fields ::{0}", internalAPICallResult.getApiResult().getResultJSON(EntityOperation.GET));
        return new JSONObject();
    }

    /**
     * Collects UDF API name to display key from metainfo's udf_fields.fields, fetching metainfo
     * first when given null. Pick-list and radio UDFs that are not refer fields are kept only when
     * their Field's table is among the tables allowed for list view. If that table list cannot be
     * read, it stays empty and every such UDF is left out. Other display types and all refer
     * fields are always kept. An empty metainfo or missing udf_fields gives an empty map.
     */
    private HashMap<String,String> getUdfFields(JSONObject metainfoJson){
        HashMap<String, String> udfFieldsMap = new HashMap<String, String>();
        if(metainfoJson == null)
            metainfoJson = getFieldsFromMetaInfo();
        if(!metainfoJson.isEmpty()){
            JSONObject udfFieldsJson = metainfoJson.has("udf_fields") ? metainfoJson.optJSONObject("udf_fields"):null;
            if(udfFieldsJson != null) {
                udfFieldsJson = udfFieldsJson.optJSONObject("fields");
                if(udfFieldsJson!=null && !udfFieldsJson.isEmpty()) {
                    ArrayList<String> allowedUDFTables = new ArrayList<>();
                    try {
                        allowedUDFTables  = RequestUDFUtil.getInstance().getTablesallowedForListView();
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Failed to get allowedTables for UDF fields",ex);
                    }
                    Iterator<String> udfKeys = udfFieldsJson.keys();
                    while(udfKeys.hasNext()){
                        String key = udfKeys.next();
                        JSONObject udfFieldJson = udfFieldsJson.getJSONObject(key);
                        String displayType = udfFieldJson.optString("display_type");
                        // getFieldDetails comes from the base class. Its map carries the Field
                        // under "field" and flags such as "isRefer", and a missing flag is taken
                        // as false.
                        Map<String, Object> fieldDetailsMap = getFieldDetails(key);
                        Field udfFieldObj = (Field) fieldDetailsMap.get("field");
                        boolean isReferField = (boolean) fieldDetailsMap.getOrDefault("isRefer", false);
                        boolean isPickList = !isReferField && (CustomModuleConstants.CustomFieldType.PICK_LIST.getFieldName().equals(displayType) || CustomModuleConstants.CustomFieldType.RADIO.getFieldName().equals(displayType));
                        if(isPickList && (!allowedUDFTables.contains(udfFieldObj.getTableName()))) {
                            continue;
                        }
                        udfFieldsMap.put(key, udfFieldJson.getString("display_key"));
                    }
                }
            }
        }

        return udfFieldsMap;
    }

    /**
     * Collects UDFs whose lookup_entity is set and is not a descendant of the option entity,
     * mapping API name to display key. A UDF with no lookup entity is never a refer field.
     * Metainfo is fetched when null is passed, and empty or missing udf_fields gives an empty map.
     */
    private Map<String,String> getUdfReferFields(JSONObject metainfoJson){
        HashMap<String, String> udfFieldsMap = new HashMap<String, String>();
        if(metainfoJson == null)
            metainfoJson = getFieldsFromMetaInfo();
        if(!metainfoJson.isEmpty()){
            JSONObject udfFieldsJson = metainfoJson.has("udf_fields") ? metainfoJson.optJSONObject("udf_fields"):null;
            if(udfFieldsJson != null) {
                udfFieldsJson = udfFieldsJson.optJSONObject("fields");
                if(udfFieldsJson!=null && !udfFieldsJson.isEmpty()) {
                    Iterator<String> udfKeys = udfFieldsJson.keys();
                    while(udfKeys.hasNext()){
                        String key = udfKeys.next();
                        JSONObject udfJson = udfFieldsJson.optJSONObject(key);
                        String lookupEntity = udfJson.optString("lookup_entity");
                        boolean isReferField = false;
                        if(!lookupEntity.isEmpty()) {
                            isReferField = !Entity.getByName(lookupEntity).isDescendantOf(Entity.getByName("option"));
                        }
                        if(isReferField){
                            udfFieldsMap.put(key, udfJson.getString("display_key"));
                        }
                    }
                }
            }
        }
        return udfFieldsMap;
    }

    @Override
    public String getPredictedJsonAsString(final ParserBean bean) {
        final StringBuilder sb = new StringBuilder();
        if(bean == null)
            return "";
        JSONObject predictedJson = bean.getPredictedJson();
        try {
            // optLong gives 0 when entity is missing, which is why the header test compares the id
            // with 0.
            Long requestId = predictedJson.optLong("entity");
            JSONObject propertiesJson = predictedJson.optJSONObject("properties");
            JSONArray actionsJson = predictedJson.optJSONArray("operations");
            // The commands count as empty only when both properties and operations are missing or
            // empty.
            boolean isEmptyCommands = (propertiesJson == null || propertiesJson.isEmpty()) && (actionsJson == null || actionsJson.isEmpty());
            if (isEmptyCommands) {
                 sb.append(SDResourceBundle.getI18nMsg("zia.parser.result.empty"));
            }
            else {
                if (requestId != 0 && Boolean.FALSE.equals(bean.isEntityCreateOperation())) {
                    sb.append(SDResourceBundle.getI18nMsg("zia.parser.result.requestid",new String[]{requestId.toString()}));
                } else {
                    sb.append(SDResourceBundle.getI18nMsg("sdp.admin.srequest.executesrequest.tooltip"));
                }
                sb.append("\n\n").append(getExplanation(propertiesJson, actionsJson));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getPredictedJsonAsString", ex);
        }
        return sb.toString();
    }

    @Override
    public String getUnappliedJsonAsString(JSONObject predictedJson) {
        StringBuilder sb = new StringBuilder();
        try{
            JSONObject propertiesJson = predictedJson.optJSONObject("failure_properties");
            JSONArray actionsArray = predictedJson.optJSONArray("failure_operations");
            if((propertiesJson == null || propertiesJson.isEmpty()) && (actionsArray == null || actionsArray.isEmpty())){
               return "";
            }else {
                sb.append(getExplanation(propertiesJson, actionsArray));
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE,"Exception in getting unapplied json as string",ex);
        }
        return sb.toString();
    }

    @Override
    public String getPerformedJsonAsString(ParserBean parserBean) {
        StringBuilder sb = new StringBuilder();
        if (parserBean == null)
            return "";
        try {
            JSONObject propertiesJson = new JSONObject();
            JSONArray actionsArray = new JSONArray();
            if (!parserBean.propsMap.isEmpty())
                parserBean.propsMap.forEach(propertiesJson::put);
            if (!parserBean.actionsMap.isEmpty()) {
                parserBean.actionsMap.forEach((action, array) -> {
                    JSONArray unappliedActionArray = array;
                    for (Object o : unappliedActionArray) {
                        actionsArray.put(new JSONObject().put(action, o));
                    }
                });
            }
            if (propertiesJson.isEmpty() && actionsArray.isEmpty()) {
                return "";
            }
            else {
                if (parserBean.isEntityCreateOperation()) {
                    sb.append(SDResourceBundle.getI18nMsg("zia.parser.result.requestid.create", new String[]{parserBean.entityId.toString()}));
                } else {
                    sb.append(SDResourceBundle.getI18nMsg("zia.parser.result.requestid", new String[]{parserBean.entityId.toString()}));
                }
                sb.append("\n\n").append(getExplanation(propertiesJson, actionsArray));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getting unapplied json as string", ex);
        }
        return sb.toString();
    }

    /**
     * Formats properties and actions as lines of "label - value" under bold headings,
     * HTML-encoding every label and value. Each property and each action is wrapped in its own
     * try, so one bad entry is logged and skipped while the rest still print. The result is
     * trimmed, which drops the leading blank lines before the first heading.
     */
    private String getExplanation(JSONObject propertiesJson, JSONArray actionsArray) {
        final XSSEncoder encoder = XSSEncoder.getInstance();
        StringBuilder sb = new StringBuilder();
        try {
            if(propertiesJson!=null && !propertiesJson.isEmpty()) {
                sb.append("\n\n").append("<strong>").append(SDResourceBundle.getI18nMsg("change.stage.additionalfields.properties")).append("</strong>").append(" \n");
                // Labels come from supportedFields(true). UDF labels are display names used
                // directly; standard labels are resource keys translated here.
                HashMap<String, String> fields = supportedFields(true);
                propertiesJson.keySet().stream().forEach(property->{
                    try {
                        Map<String, Object> fieldDetailsMap = getFieldDetails(property);
                        boolean isUDF = (boolean) fieldDetailsMap.getOrDefault("isUDF", false);
                        CustomModuleConstants.CustomFieldType fieldType = (CustomModuleConstants.CustomFieldType) fieldDetailsMap.get("fieldType");
                        String prop = isUDF ? fields.get(property) : SDResourceBundle.getI18nMsg(fields.get(property));
                        String value = "";
                        // Multi-select and check-box UDFs, and assets, carry an array under
                        // "value", joined with " , ", so ["A","B"] prints as "A , B". Copying into
                        // a String[] needs every element to be a string; any other element throws,
                        // and the catch below skips the property. A value that is not an array
                        // leaves the text empty.
                        if((isUDF && (fieldType == CustomModuleConstants.CustomFieldType.MULTI_SELECT || fieldType == CustomModuleConstants.CustomFieldType.CHECK_BOX)) || "assets".equals(property)) {
                            JSONObject propertyJson = propertiesJson.optJSONObject(property);
                            if (propertyJson.has("value") && propertyJson.opt("value") instanceof JSONArray){
                                JSONArray valueArr = propertyJson.optJSONArray("value");
                                value = String.join(" , ", (CharSequence[])valueArr.toList().toArray(new String[0]));
                            }
                        }else if ((isUDF && (fieldType == CustomModuleConstants.CustomFieldType.DATE || fieldType == CustomModuleConstants.CustomFieldType.DATE_TIME))) {
                            value = propertiesJson.optJSONObject(property).optString("value");
                            try {
                                    SimpleDateFormat sdf = new SimpleDateFormat(ResourcesUtil.getInstance().getUserDateFormat(ServiceDeskUtil.getInstance().getUserId()));
                                    value = sdf.format(Long.valueOf(Long.parseLong(value)));
                            } catch (Exception ex) {
                                logger.log(Level.SEVERE, "Exception in getting user date format for udf date fields", ex);
                            }
                        }else{
                            value = propertiesJson.optJSONObject(property).optString("value");
                        }
                        // Only the label and value are encoded, so the <strong> tags added above
                        // stay as markup.
                        sb.append("\n").append(encoder.encodeHTML(prop)).append(" - ").append(encoder.encodeHTML(value));
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception in getting the explanation for properties", ex);
                    }
                });
            }

            if(actionsArray!=null && !actionsArray.isEmpty()){
                sb.append("\n\n").append("<strong>").append(SDResourceBundle.getI18nMsg("common.action")).append("</strong>").append(" \n");
                // Each action is either a one-key object {name: details} or a bare name string. A
                // bare string gets an empty object, so explainAction still receives a non-null
                // json.
                for(Object o: actionsArray){
                    try {
                        JSONObject actionJson = null;
                        String action = null;
                        if(o instanceof JSONObject){
                            actionJson = (JSONObject)o;
                            action = actionJson.keys().next();
                        }else if(o instanceof String){
                            actionJson = new JSONObject();
                            action = (String) o;
                        }
                        // When the value under the action name is not an object, such as a plain
                        // string, the whole one-key object is passed on instead.
                        JSONObject object = actionJson.optJSONObject(action);
                        if(object == null){
                            object = actionJson;
                        }
                        sb.append("\n").append(encoder.encodeHTML(explainAction(action, object))).append("\n");
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception in getting the explanation for actions", ex);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getting explanation", ex);
        }
        return sb.toString().trim();
    }

    @Override
    protected JSONObject constructModuleDataJson(final JSONObject customData, final boolean deltaConstruct, final TrainingParameter trParams, final JSONObject oldDataJson) throws Exception {

        StringBuilder timerBuilder = new StringBuilder();
        // previousTime is the running checkpoint for addToTime, and startTime is the base for the
        // total time logged at the end.
        Long previousTime = System.currentTimeMillis();
        long startTime = previousTime;
        // Per field, an insertion-ordered map of value name to id. The collection stages fill it,
        // and the final dataJson is built from it.
        HashMap<String, LinkedHashMap<String, Long>> fieldValuesMap = new HashMap<>();
        JSONObject dataJson = new JSONObject();
        HashMap transientObj = new HashMap();
        transientObj.put("fromZia", true);
        // Metainfo is fetched once and reused both to pick fields here and to build the "keys"
        // entry at the end.
        JSONObject metainfo = getFieldsFromMetaInfo();
        // The refer, multi-select and date lists classify UDFs and end up as the refer_fields,
        // udf_multiselect_fields and datekeys entries.
        JSONArray referFields = new JSONArray();
        List<String> udfMultiSelectFields = new ArrayList<>();
        List<String> udfReferMultiSelectFields = new ArrayList<>();
        JSONArray dateFields = new JSONArray();
        // Only fields named in the e-mail command configuration are trained; standard fields, UDFs
        // and assets are each checked against this list.
        List<String> includedFields = EmailCommandConfig.getEmailCommandConfig().getZiaParserIncludedFields();
        try {
            previousTime = addToTime("Got metainfo", timerBuilder, previousTime);
            List<String> fieldsRequired = new ArrayList<>();
            if (metainfo != null) {
                // A standard field is fetched through the list API only when it is included and
                // its metainfo entry carries an href. Fields without an href are not collected.
                for (String defaultField : DEFAULT_FIELDS.keySet()) {
                    if(includedFields.contains(defaultField)) {
                        if (metainfo.has(defaultField)) {
                            JSONObject fieldJson = metainfo.optJSONObject(defaultField);
                            if (fieldJson.has("href")) {
                                fieldsRequired.add(defaultField);
                            }
                        }
                    }
                }
                // Assets are collected from the WorkOrderToAsset table further down, so they are
                // kept out of the list API fields.
                fieldsRequired.remove("assets");

                JSONObject udfFieldsJson = metainfo.optJSONObject("udf_fields").optJSONObject("fields");
                // Tables whose single-select UDFs may be requested through the list API. A
                // pick-list or radio UDF stored in another table is not collected.
                ArrayList<String> listViewTables = RequestUDFUtil.getInstance().getTablesallowedForListView();
                Iterator<String> iter = udfFieldsJson.keys();
                while (iter.hasNext()) {
                    final String udfKey = iter.next();
                    if(!includedFields.contains(udfKey)){
                        continue;
                    }
                    final JSONObject udfFieldJson = udfFieldsJson.optJSONObject(udfKey);
                    // Each included UDF is sorted by kind. Refer fields go to refer_fields, and
                    // multi-select refer fields also go to the refer multi-select list. Non-refer
                    // multi-select or check-box UDFs are read later from their tables,
                    // single-select ones join the list API fields as udf_fields.<name>, and date
                    // UDFs go to datekeys. Refer fields are not fetched, so they get no values
                    // here.
                    final boolean isReferField = isReferField(udfFieldJson.optString("lookup_entity"));
                    String displayType = udfFieldJson.optString("display_type");
                    if (isReferField) {
                        if (displayType.equals(CustomModuleConstants.CustomFieldType.MULTI_SELECT.getFieldName()) || displayType.equals(CustomModuleConstants.CustomFieldType.CHECK_BOX.getFieldName())) {
                            referFields.put(udfKey);
                            udfReferMultiSelectFields.add(udfKey);
                        }
                        else if (displayType.equals(CustomModuleConstants.CustomFieldType.PICK_LIST.getFieldName()) || displayType.equals(CustomModuleConstants.CustomFieldType.RADIO.getFieldName())) {
                            referFields.put(udfKey);
                        }
                    } else {
                        if (displayType.equals(CustomModuleConstants.CustomFieldType.MULTI_SELECT.getFieldName()) || displayType.equals(CustomModuleConstants.CustomFieldType.CHECK_BOX.getFieldName())) {
                            udfMultiSelectFields.add(udfKey);
                        }
                        else if (displayType.equals(CustomModuleConstants.CustomFieldType.PICK_LIST.getFieldName()) || displayType.equals(CustomModuleConstants.CustomFieldType.RADIO.getFieldName())) {
                            Field fieldObject = (Field) getFieldDetails(udfKey).get("field");
                            if (fieldObject != null && listViewTables.contains(fieldObject.getTableName())) {
                                fieldsRequired.add("udf_fields." + udfKey);
                            }
                        }
                        else if(displayType.equals(CustomModuleConstants.CustomFieldType.DATE.getFieldName()) || displayType.equals(CustomModuleConstants.CustomFieldType.DATE_TIME.getFieldName())){
                            dateFields.put(udfKey);
                        }
                    }
                }

                // The default window is the newest 50000 requests. A delta run lowers it to the
                // count of new requests, capped by the max_limit_update AI property; e.g. 300 new
                // requests with a cap of 1000 gives a count of 300.
                Long count = 50000L;
                final HashMap<String, Long> workorderMap = new HashMap<>();
                Long lastRecordId = null;
                if (deltaConstruct) {
                    lastRecordId = getLastTrainedRecord(trParams);
                    final Long newRecords = getNewlyAddedRecordsCount(lastRecordId);
                    logger.log(Level.INFO, "Last trained record id :: {0} and newly added records :: {1}", new Object[]{lastRecordId, newRecords});
                    // When the last trained id is 0 or the new-record count could not be read, the
                    // run keeps the 50000 window, still limited to ids above lastRecordId.
                    if (lastRecordId != 0 && newRecords != null) {
                        count = Math.min(newRecords, Long.parseLong(AIUtil.getAIProperty("max_limit_update")));
                        // With nothing new, trParams records an empty range at the last trained id
                        // and an empty object is returned, so the rest of the data is not built.
                        if (count == 0) {
                            logger.log(Level.INFO, "No new records found. So, training will not happen!");
                            trParams.setFirstRecord(lastRecordId);
                            trParams.setLastRecord(lastRecordId);
                            trParams.setRowCount(0L);
                            return new JSONObject();
                        }
                        logger.log(Level.INFO, "Going to train the latest {0} records", count);
                    }
                }
                // Fills first_workorder and last_workorder with the lowest and highest id among
                // the newest count requests. The UDF table and asset queries below use this id
                // span.
                populateMinMaxId(count, lastRecordId, workorderMap);

                // The batch size for fields_required comes from global config, and fields are sent
                // in batches of that size; e.g. 12 fields with a limit of 5 go out as 5, 5 and 2.
                String max_count_fields_required = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Request_GETALL_fields_required", "request_max_limit");
                int fields_max_count = Integer.parseInt(max_count_fields_required);

                while(!fieldsRequired.isEmpty()) {
                    JSONArray fieldsRequiredLimit = new JSONArray();
                    int loopcount=Math.min(fieldsRequired.size(), fields_max_count);
                    for (int i = 0; i < loopcount; i++) {
                        // Removing from the front drains fieldsRequired, which ends the outer loop
                        // once every batch has been sent.
                        fieldsRequiredLimit.put(fieldsRequired.remove(0));
                    }
                    int startIndex = 1;
                    // Pages hold at most 1000 rows, sorted by id descending so the newest requests
                    // come first. With a count of 50000, start indexes run 1, 1001, 2001 and so on
                    // while has_more_rows stays true; a count of 300 gives one page of 300.
                    int rowCount = (int) Math.min(count, 1000L);
                    int counter = 0;
                    boolean hasMoreRows = true;
                    // currentFieldsRequired is a separate list copy of the batch. A field is
                    // removed from it once its value cap is reached, and the batch array is
                    // rebuilt from it after each request, so later requests and pages stop asking
                    // for full fields.
                    final List<Object> currentFieldsRequired = fieldsRequiredLimit.toList();
                    while(startIndex <= count && hasMoreRows) {
                        previousTime = System.currentTimeMillis();
                        JSONObject listInfo = new JSONObject();
                        listInfo.put("start_index", startIndex);
                        listInfo.put("row_count", rowCount);
                        listInfo.put("sort_field", "id");
                        listInfo.put("sort_order", "desc");
                        listInfo.put("fields_required", fieldsRequiredLimit);
                        final Entity entity = Entity.getByName("request");
                        // Lists requests as the user from getUserIdForAPI, passing the paging and
                        // field selection in list_info.
                        final APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(entity.getName(), new JSONObject().put("list_info", listInfo), null, entity.getPath(), entity.getPluralName(), getUserIdForAPI(), false, false, null, null, transientObj, false, false);
                        counter++;
                        previousTime = addToTime("GetAll " + counter, timerBuilder, previousTime);
                        // A failed list call ends paging for this batch; the next batch still
                        // runs.
                        if (apiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
                            if (apiRequest.er != null) {
                                final JSONObject resultJson = apiRequest.er.getResultJSON(EntityOperation.GET);
                                final JSONArray requests = resultJson.optJSONArray("requests");
                                try{
                                    for (final Object requestObj : requests) {
                                        final JSONObject request = (JSONObject) requestObj;
                                        final JSONObject udfFields = request.optJSONObject("udf_fields");
                                        for (final Object fieldRequired : fieldsRequiredLimit) {
                                            String field = (String) fieldRequired;
                                            // Single-select UDF values sit under the request's
                                            // udf_fields object, keyed by the name without the
                                            // udf_fields. prefix, while standard fields sit at the
                                            // top level. Each value's name and id are recorded,
                                            // and a missing or JSON-null value is skipped.
                                            if (field.startsWith("udf_fields.")) {
                                                field = StringUtils.replace(field, "udf_fields.", "");
                                                JSONObject udfJson = udfFields.optJSONObject(field);
                                                if (udfJson != null) {
                                                    final boolean canAddValues = addToFieldValuesMap(fieldValuesMap, field, udfJson.optString("name"), udfJson.optLong("id"));
                                                    if (!canAddValues) {
                                                        currentFieldsRequired.remove("udf_fields." + field);
                                                    }
                                                }
                                            } else if (request.has(field) && request.opt(field) != JSONObject.NULL) {
                                                JSONObject fieldJson = request.optJSONObject(field);
                                                if (fieldJson != null) {
                                                    final boolean canAddValues = addToFieldValuesMap(fieldValuesMap, field, fieldJson.optString("name"), fieldJson.optLong("id"));
                                                    if (!canAddValues) {
                                                        currentFieldsRequired.remove(field);
                                                    }
                                                }
                                            }
                                        }
                                        fieldsRequiredLimit.clear();
                                        fieldsRequiredLimit.putAll(currentFieldsRequired);
                                    }
                                } catch (final Exception ex) {
                                    logger.log(Level.SEVERE, "Exception in getting request details", ex);
                                }
                                previousTime = addToTime("Processed " + counter + " iteration", timerBuilder, previousTime);
                                hasMoreRows = resultJson.optJSONObject("list_info").optBoolean("has_more_rows");
                            } else {
                                hasMoreRows = false;
                            }
                        } else {
                            hasMoreRows = false;
                        }

                        // The window advances only when the API reports more rows; otherwise the
                        // loop ends even if count is not reached.
                        if (hasMoreRows) {
                            startIndex += rowCount;
                        }
                    }
                }

                final Entity requestEntity = Entity.getByName("request");
                final Long firstRecord = workorderMap.get("first_workorder");
                final Long lastRecord = workorderMap.get("last_workorder");
                // The row count is derived from the id span, last minus first plus one; e.g. ids
                // 30001 to 80000 give 50000, with any gaps in ids counted too.
                trParams.setFirstRecord(firstRecord);
                trParams.setLastRecord(lastRecord);
                trParams.setRowCount(lastRecord - firstRecord + 1L);
                try {
                    // Multi-select and check-box UDFs are read straight from their UDF tables.
                    // Columns are grouped by table so each table is queried once per page.
                    // udfColumnVsudfAPIMap maps a column back to its UDF, and udfAPIVsIdMap
                    // gathers up to NUMBER_OF_VALUES_PER_UDF_FIELDS distinct option ids per UDF.
                    final Map<String, List<String>> udfMultiSelectTableColumnsMap = new HashMap<>();
                    final Map<String, String> udfColumnVsudfAPIMap = new HashMap<>();
                    final Map<String, Set<Long>> udfAPIVsIdMap = new HashMap<>();
                    udfMultiSelectFields.forEach(apiName -> {
                        final Field udfField = EntityFields.getFieldByName(requestEntity, apiName);
                        final String tableName = udfField.getTableName();
                        final String columnName = udfField.getColumnName();
                        udfColumnVsudfAPIMap.put(columnName, apiName);
                        udfMultiSelectTableColumnsMap.putIfAbsent(tableName, new ArrayList<>());
                        udfMultiSelectTableColumnsMap.get(tableName).add(columnName);
                    });
                    int size = udfMultiSelectTableColumnsMap.size();
                    if (size > 0) {
                        final List<String> tables = new ArrayList<>(udfMultiSelectTableColumnsMap.keySet());
                        for (int i = 0; i < size; i++) {
                            final String tableName = tables.get(i);
                            int fetchLimit = 5000;
                            int startIndex = 1;
                            final List<String> columns = udfMultiSelectTableColumnsMap.get(tableName);
                            boolean hasMoreRows;
                            do {
                                hasMoreRows = false;
                                // Each page selects ID, WORKORDERID and the UDF columns that still
                                // have room, for requests between first_workorder and
                                // last_workorder, newest first.
                                SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
                                sq.addSelectColumn(Column.getColumn(tableName, "ID"));
                                sq.addSelectColumn(Column.getColumn(tableName, "WORKORDERID"));
                                final List<String> currentColumns = new ArrayList<>(columns);
                                int sqColCount = 0;
                                for (final String column : currentColumns) {
                                    boolean canAddColumn = true;
                                    final String apiName = udfColumnVsudfAPIMap.get(column);
                                    // A UDF that already has its full set of option ids is left
                                    // out of the query. When every column of the table is full,
                                    // paging for that table stops.
                                    if (udfAPIVsIdMap.containsKey(apiName) && udfAPIVsIdMap.get(apiName).size() >= NUMBER_OF_VALUES_PER_UDF_FIELDS) {
                                        canAddColumn = false;
                                    }
                                    if (canAddColumn) {
                                        sq.addSelectColumn(Column.getColumn(tableName, column));
                                        sqColCount++;
                                    }
                                }
                                if (sqColCount == 0) {
                                    break;
                                }
                                sq.setCriteria(new Criteria(Column.getColumn(tableName, "WORKORDERID"), new Long[]{workorderMap.get("first_workorder"), workorderMap.get("last_workorder")}, QueryConstants.BETWEEN));
                                sq.addSortColumn(new SortColumn(tableName, "WORKORDERID", false));
                                // The query asks for one row more than the 5000-row page. Seeing
                                // the 5001st row means another page exists, so that row is not
                                // processed and the start index moves on by 5000, e.g. from 1 to
                                // 5001.
                                sq.setRange(new Range(startIndex, fetchLimit + 1));
                                final DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
                                final DataObject udfDataObject = dataObject.getDataObject(tableName, null);
                                final Iterator<Row> rowIterator = udfDataObject.getRows(tableName);
                                int index = 1;
                                while (rowIterator.hasNext()) {
                                    final Row udfRow = rowIterator.next();
                                    if (index == fetchLimit + 1) {
                                        hasMoreRows = true;
                                        startIndex += fetchLimit;
                                        continue;
                                    }
                                    final List<String> currentRowColumns = new ArrayList<>(currentColumns);
                                    for (final String udfRowColumn : currentRowColumns) {
                                        final String udfField = udfColumnVsudfAPIMap.get(udfRowColumn);
                                        udfAPIVsIdMap.putIfAbsent(udfField, new HashSet<>());
                                        final Long id = udfRow.getLong(udfRowColumn);
                                        final Set<Long> udfIds = udfAPIVsIdMap.get(udfField);
                                        final int udfIdSize = udfIds.size();
                                        if (id != null) {
                                            if (udfIdSize < NUMBER_OF_VALUES_PER_UDF_FIELDS) {
                                                udfIds.add(id);
                                            } else {
                                                // Once a UDF has its full set, its column is dropped
                                                // from the page's working list so later rows stop
                                                // reading it. The next page also leaves it out,
                                                // through the check above.
                                                currentColumns.remove(udfRowColumn);
                                            }
                                        }
                                    }
                                    index++;
                                }
                                previousTime = addToTime("Processed - TableName " + tableName + " - startIndex " + startIndex, timerBuilder, previousTime);
                            } while (hasMoreRows);
                        }
                    }
                    // Each collected option id is resolved to its request_option bean. Deleted
                    // options are skipped and the rest are recorded by name. A failing lookup is
                    // printed and the next id is tried.
                    udfAPIVsIdMap.forEach((udfAPIName, pickListId) -> {
                        for (Long plId : pickListId) {
                            try {
                                EntityBeanObject optionBean = AdditionalFieldUtil.getOptionsData(Entity.getByName("request_option"), plId);
                                if (optionBean != null && !optionBean.getBoolean("deleted")) {
                                    addToFieldValuesMap(fieldValuesMap, udfAPIName, optionBean.optString("name"), plId);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    // Assets are collected only when there are requests in the window and assets
                    // is an included field. The first query counts WorkOrderToAsset rows between
                    // the first and last request ids. That count then drives pages of 250 rows
                    // joined to Resources for each asset's id and name.
                    if (count > 0 && includedFields.contains("assets")) {
                        SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrderToAsset"));
                        // The count is selected as BIGINT (java.sql.Types -5) and given the
                        // WOTOASSETID column name and table alias, so getFirstValue can read it
                        // under those names.
                        final Column woToAssetIdCol = Column.getColumn("WorkOrderToAsset", "WOTOASSETID").count();
                        woToAssetIdCol.setType(-5);
                        woToAssetIdCol.setColumnName("WOTOASSETID");
                        woToAssetIdCol.setTableAlias("WorkOrderToAsset");
                        sq.addSelectColumn(woToAssetIdCol);
                        sq.setCriteria(new Criteria(Column.getColumn("WorkOrderToAsset", "WORKORDERID"), new Long[]{workorderMap.get("first_workorder"), workorderMap.get("last_workorder")}, QueryConstants.BETWEEN));
                        DataObject assetDO = DataAccessUtil.getInstance().get(sq);
                        Object assetCount = assetDO.getFirstValue("WorkOrderToAsset", "WOTOASSETID");
                        // count is reused here as the asset-link row count; e.g. 600 links give
                        // pages starting at 1, 251 and 501.
                        count = assetCount != null ? (long) assetCount : 0L;
                        int rowCount = 250;
                        boolean canAddValues = true;
                        for (int startIndex = 1; startIndex <= count && canAddValues; startIndex += rowCount) {
                            sq = new SelectQueryImpl(Table.getTable("WorkOrderToAsset"));
                            sq.addSelectColumn(Column.getColumn("WorkOrderToAsset", "WOTOASSETID"));
                            sq.addSelectColumn(Column.getColumn("WorkOrderToAsset", "ASSETID"));
                            sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
                            sq.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
                            sq.setCriteria(new Criteria(Column.getColumn("WorkOrderToAsset", "WORKORDERID"), new Long[]{workorderMap.get("first_workorder"), workorderMap.get("last_workorder")}, QueryConstants.BETWEEN));
                            // The inner join keeps only links whose asset exists in Resources, and
                            // id and name are read from the Resources rows.
                            sq.addJoin(new Join("WorkOrderToAsset", "Resources", new String[]{"ASSETID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
                            sq.addSortColumn(new SortColumn("WorkOrderToAsset", "WORKORDERID", false));
                            sq.setRange(new Range(startIndex, rowCount));
                            final DataObject dataObject = DataAccessUtil.getInstance().get(sq);
                            if (!dataObject.isEmpty()) {
                                final Iterator<Row> resourcesRow = dataObject.getRows("Resources");
                                while (resourcesRow.hasNext()) {
                                    final Row resourceRow = resourcesRow.next();
                                    final Long assetId = resourceRow.getLong("RESOURCEID");
                                    final String assetName = resourceRow.getString("RESOURCENAME");
                                    // Both loops stop once assets reaches its cap of 1000 distinct
                                    // names. A name seen again is not added twice.
                                    canAddValues = addToFieldValuesMap(fieldValuesMap, "assets", assetName, assetId);
                                    if(!canAddValues){
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (final Exception ex) {
                    logger.log(Level.SEVERE, "Exception in getting the asset field values", ex);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getting module data", ex);
        }
        previousTime = System.currentTimeMillis();
        final JSONObject moduleJson = new JSONObject();
        // On a delta run the new values come first, and each field is then topped up to its cap
        // from the previous run. The old "request" entry gives name-to-id maps, and the old
        // internal_usage.request entry gives each field's names in the order they were added.
        if (deltaConstruct) {
            final JSONObject oldInternalUsage = oldDataJson.optJSONObject("internal_usage");
            final JSONObject oldInternalModuleJson = oldInternalUsage != null ? oldInternalUsage.optJSONObject("request") : new JSONObject();
            final JSONObject oldModuleJson = oldDataJson.has("request") ? oldDataJson.optJSONObject("request") : new JSONObject();
            if (!fieldValuesMap.isEmpty()) {
                final JSONObject internalModuleJson = new JSONObject();
                moduleJson.put("internal_usage", new JSONObject().put("request", internalModuleJson));
                // For each field with values, dataJson gets a name-to-id object and internal_usage
                // gets an ordered array of the same names. A name already present keeps its first
                // id.
                fieldValuesMap.forEach((fieldName, map) -> {
                    if (!map.isEmpty()) {
                        if (!dataJson.has(fieldName)) {
                            dataJson.put(fieldName, new JSONObject());
                            internalModuleJson.put(fieldName, new JSONArray());
                        }
                        final JSONObject valuesJson = dataJson.optJSONObject(fieldName);
                        final JSONArray internalValuesJson = internalModuleJson.optJSONArray(fieldName);
                        map.forEach((name, optionId) -> {
                            if (!valuesJson.has(name)) {
                                valuesJson.put(name, optionId);
                                internalValuesJson.put(name);
                            }
                        });
                    }
                });
            }
            // internal_usage is created even when no new values were found, so the top-up below
            // always has a place to write.
            if (!moduleJson.has("internal_usage")) {
                final JSONObject internalModuleJson = new JSONObject();
                moduleJson.put("internal_usage", new JSONObject().put("request", internalModuleJson));
            }
            final JSONObject internalModuleJson = moduleJson.optJSONObject("internal_usage").optJSONObject("request");
            // Fields are topped up in the order of the configured included list.
            for (String field : includedFields) {
                int currentLength = dataJson.has(field) ? dataJson.getJSONObject(field).length() : 0;
                // Topping up happens only for fields that have room and exist in both old
                // structures. E.g. priority has a cap of 50, the new run found 30 names and the
                // old list has 40, so toBeFilled is min(20, 40) = 20 and the first 20 old names
                // are tried. Names already present are skipped, not replaced, so fewer than 20 may
                // be added.
                if (currentLength < getMaxLimitForField(field) && oldInternalModuleJson != null && oldInternalModuleJson.has(field) && oldModuleJson.has(field)) {
                    final JSONArray oldValues = oldInternalModuleJson.optJSONArray(field);
                    final JSONObject oldModuleValues = oldModuleJson.optJSONObject(field);
                    int toBeFilled = getMaxLimitForField(field) - currentLength;
                    toBeFilled = Math.min(toBeFilled, oldValues.length());
                    if (!dataJson.has(field)) {
                        dataJson.put(field, new JSONObject());
                    }
                    if (!internalModuleJson.has(field)) {
                        internalModuleJson.put(field, new JSONArray());
                    }
                    final JSONObject fieldJson = dataJson.optJSONObject(field);
                    final JSONArray internalFieldJson = internalModuleJson.optJSONArray(field);
                    // A snapshot taken before the loop, used to skip old names already gathered in
                    // this run.
                    final List<Object> internalFieldsList = internalFieldJson.toList();
                    for (int i = 0; i < toBeFilled; i++) {
                        final String key = String.valueOf(oldValues.get(i));
                        if (!internalFieldsList.contains(key)) {
                            // The old id is looked up by name in the old request entry; a name
                            // missing there gets id 0.
                            final Long value = oldModuleValues.optLong(key);
                            fieldJson.put(key, value);
                            internalFieldJson.put(key);
                        }
                    }
                }
            }
        } else {
            // A full run keeps only the values just collected, in the same layout: name-to-id
            // objects plus ordered internal_usage name lists.
            final JSONObject internalModuleJson = new JSONObject();
            moduleJson.put("internal_usage", new JSONObject().put("request", internalModuleJson));
            if (!fieldValuesMap.isEmpty()) {
                fieldValuesMap.forEach((fieldName, map) -> {
                    if (!map.isEmpty()) {
                        if (!dataJson.has(fieldName)) {
                            dataJson.put(fieldName, new JSONObject());
                            internalModuleJson.put(fieldName, new JSONArray());
                        }
                        final JSONObject valuesJson = dataJson.optJSONObject(fieldName);
                        final JSONArray internalValuesJson = internalModuleJson.optJSONArray(fieldName);
                        map.forEach((name, optionId) -> {
                            if (!valuesJson.has(name)) {
                                valuesJson.put(name, optionId);
                                internalValuesJson.put(name);
                            }
                        });
                    }
                });
            }
        }

        previousTime = addToTime("Generated dataJson", timerBuilder, previousTime);
        // reminder and worklog join the date UDFs in datekeys; performAction reads a parsed time
        // for both actions.
        dateFields.put("reminder").put("worklog");
        moduleJson.put("request", dataJson);
        moduleJson.put("subentity",getSubEntityForRequest());
        // Keys, special keys and half words are added in this order, so request, subentity and
        // keys are already in moduleJson when it is handed to getSplKeys and getHalfWords.
        moduleJson.put("keys", getkeysJsonForRequest(metainfo, dataJson));
        moduleJson.put("splkeys", getSplKeys(moduleJson, customData));
        moduleJson.put("halfwords", getHalfWords(moduleJson, customData));
        moduleJson.put("datekeys", dateFields);
        moduleJson.put("operations", getOperationsForRequest());
        moduleJson.put("refer_fields", referFields);
        // udf_multiselect_fields lists non-refer and refer multi-select UDFs together, non-refer
        // ones first.
        udfMultiSelectFields.addAll(udfReferMultiSelectFields);
        moduleJson.put("udf_multiselect_fields", udfMultiSelectFields);
        timerBuilder.append("Total time - ").append(System.currentTimeMillis() - startTime).append(" ms\n");
        // The timing lines gathered by addToTime are logged only when the maildebug mail property
        // is on.
        if ((boolean)MailUtilities.getInstance().getCommonMailProperty("maildebug")) {
            logger.log(Level.INFO, "__debug__ : Time taken to construct the data json - {0}", timerBuilder.toString());
        }
        return moduleJson;
    }

    @Override
    protected void excludeFields(JSONObject emailProperties) {
        List<String> includedFields = new ArrayList<>(EmailCommandConfig.getEmailCommandConfig().getZiaParserIncludedFields());
        includedFields.remove("department");
        JSONObject properties = emailProperties.optJSONObject("properties");
        JSONObject modifiedProperties = new JSONObject();
        if(properties!=null){
            StringBuilder sb = new StringBuilder();
            for(String field: properties.keySet()){
                if(includedFields.contains(field)){
                    modifiedProperties.put(field, properties.get(field));
                }else{
                    sb.append(",").append(field);
                }
            }
            if(sb.length()>0){
                logger.log(Level.INFO, "Excluded fields::{0}",sb.substring(1));
            }
            emailProperties.put("properties", modifiedProperties);
        }
    }

    @Override
    protected void excludeActions(JSONObject emailProperties) {
        List<String> excludedActions = EmailCommandConfig.getEmailCommandConfig().getZiaParserExcludedActions();
        JSONArray operations = emailProperties.optJSONArray("operations");
        JSONArray newActionsArray = new JSONArray();
        StringBuilder sb = new StringBuilder();
        if(operations != null && !operations.isEmpty()){
            for(Object operation: operations){
                String operationName = null;
                if (operation instanceof JSONObject){
                    operationName = ((JSONObject) operation).keys().next();
                }else if(operation instanceof String){
                    operationName = (String) operation;
                }
                if(!excludedActions.contains(operationName)){
                    newActionsArray.put(operation);
                }else{
                    sb.append(",").append(operationName);
                }
            }
        }
        if(!newActionsArray.isEmpty()){
            emailProperties.put("operations", newActionsArray);
        }else{
            emailProperties.remove("operations");
        }
        if(sb.length()>0){
            logger.log(Level.INFO, "Excluded actions::{0}",sb.substring(1));
        }
    }

    @Override
    protected void modifyZiaCommands(JSONObject parsedProperties){
        super.modifyZiaCommands(parsedProperties);
        if(parsedProperties != null && "request".equals(parsedProperties.optString("module")) && parsedProperties.has("properties")){
            JSONObject propertiesJson = parsedProperties.getJSONObject("properties");
            if(propertiesJson.has("resolution")){
                // When the commands had no operations, a new array is created and put back, so the
                // appended entry is kept either way.
                JSONArray operations = parsedProperties.has("operations") ? parsedProperties.getJSONArray("operations"):new JSONArray();
                // E.g. properties {resolution: "Rebooted"} become an operations entry {resolution:
                // {value: "Rebooted"}}, appended after any existing operations.
                JSONObject resolutionOperation = new JSONObject().put("resolution", new JSONObject().put("value", propertiesJson.getString("resolution")));
                operations.put(resolutionOperation);
                parsedProperties.put("operations", operations);
                propertiesJson.remove("resolution");
            }
            if(propertiesJson.has("request")){
                // The request property is always removed; when a subject already exists, its text
                // is discarded.
                String subject = (String) propertiesJson.remove("request");
                if(!propertiesJson.has("subject")){
                    propertiesJson.put("subject", subject);
                }
            }
        }
    }

    /**
     *
     * @param fieldValuesMap - Map to add the values to
     * @param fieldName - field name (used as key for the map)
     * @param fieldValue - field value (used as inner key for the map)
     * @param fieldId - field id (used as value for the map)
     * @return - false if the field has reached its value limit, true otherwise
     */
    protected boolean addToFieldValuesMap(final HashMap<String, LinkedHashMap<String, Long>> fieldValuesMap, final String fieldName, final String fieldValue, final Long fieldId) {
        final int fieldLimit = getMaxLimitForField(fieldName);
        // Entries with a null or empty name or value, or a null or zero id, are ignored and report
        // true, so callers keep going. The cap test is equality: with priority's cap of 50, the
        // call that stores the 50th distinct name returns false. A repeated name keeps its first
        // id.
        if (!MailUtilities.isNullOrEmptyString(fieldName) && !MailUtilities.isNullOrEmptyString(fieldValue) && fieldId != null && fieldId != 0L) {
            if (!fieldValuesMap.containsKey(fieldName)) {
                fieldValuesMap.put(fieldName, new LinkedHashMap<>());
            }
            final LinkedHashMap<String, Long> fieldValueMap = fieldValuesMap.get(fieldName);
            if (!fieldValueMap.containsKey(fieldValue)) {
                fieldValueMap.put(fieldValue, fieldId);
            }
            if (fieldValueMap.size() == fieldLimit) {
                return false;
            }
        }
        return true;
    }

    /**
     * UDFs and any other name not in DEFAULT_FIELDS use the base class's
     * NUMBER_OF_VALUES_PER_UDF_FIELDS; e.g. "site" gives 500, "assets" 1000 and "subject" 0.
     */
    protected int getMaxLimitForField(final String fieldName) {
        return DEFAULT_FIELDS.getOrDefault(fieldName, NUMBER_OF_VALUES_PER_UDF_FIELDS);
    }

    /**
     * Appends one "operation - elapsed ms" line measured from previousTime and returns the current
     * time as the next checkpoint. The clock is read twice, so the returned time can be slightly
     * later than the one logged.
     */
    private Long addToTime(final String operation, final StringBuilder timerBuilder, final Long previousTime) {
        timerBuilder.append(operation).append(" - ").append(System.currentTimeMillis() - previousTime).append("\n");
        return System.currentTimeMillis();
    }

    @Override
    protected void addConversation(final IncomingMail incomingMail) throws Exception {
        RequestMail requestMail = (RequestMail)incomingMail.moduleBean;
        requestMail.parsingMethod = "";
        requestMail.threadedReason=MailThreadedReason.ZIA_PARSER;
        requestMail.setCanIncludeAttachmentsForProcessing(true);
        requestMail.setCanIncludeInlineImgsForProcessing(true);
        if(MailUtilities.isNullOrEmptyString(incomingMail.subject)){
            incomingMail.subject="Not provided";
        }
        RequestMailUtil.getInstance().addConversationViaAPI(incomingMail);
    }

    @Override
    protected void handleParserCommandFailure(IncomingMail incomingMail) {
        RequestMail requestMail = (RequestMail)incomingMail.moduleBean;
        requestMail.parsingMethod = "";
    }

    @Override
    protected void authorizeAndSetEntityId(IncomingMail incomingMail, HashMap transientMap, EntityBeanObject entityBeanObject) throws FetcherException {
        WorkOrder woBean = (WorkOrder) entityBeanObject;
        RequestMail requestMail = (RequestMail)incomingMail.moduleBean;
        requestMail.parsingMethod = incomingMail.parsingMethod;
        JSONObject emailCommands = incomingMail.getEmailCommands();
        Long requestId = emailCommands.optLong("entity");
        requestId = requestId == 0 ? null: requestId;
        if(requestId == null) {
            requestId = requestMail.parentId;
        }
        if(requestId!=null){
            Long newRequestId = null;
            try{
                // A null result, or a failure to check, is treated as a missing request.
                newRequestId = WorkOrderUtil.getInstance().checkParentRequest(requestId);
            }catch (Exception ex){
                logger.log(Level.SEVERE,"Failed to check parent request", ex);
            }
            if(newRequestId == null){
                throw new FetcherException("Seems the request id : " + requestId + " or its parent request does not exist in the application. So, going to proceed the normal request flow", null, 424);
            }else{
                if(!requestId.equals(newRequestId)){
                    logger.log(Level.INFO, "Going to do operations on parent request id "+newRequestId + " instead of " + requestId + " since it is a child request");
                    requestId=newRequestId;
                }
            }
        }
        if(requestId!=null){
            boolean activeRequest = false;
            try{
                // An exception here leaves activeRequest false, so a failed trash check rejects
                // the request like a trashed one.
                activeRequest = WorkOrderUtil.getInstance().checkTrash(requestId);
            }catch(Exception e){
                // ignore the exception
            }
            if(!activeRequest){
                throw new FetcherException("The request id " + requestId + " is either trashed or not alive",null, 424);
            }else{
                boolean userHasAccessPermission = false;
                try {
                    userHasAccessPermission = WorkOrderUtil.getInstance().checkUserAccessPersmission(requestId);
                }catch(Exception ex){
                    // Unlike the trash check, a failure here throws at once with the cause
                    // attached.
                    throw new FetcherException("Failure in checking user access permission to the request "  +requestId,ex,424);
                }
                if (!userHasAccessPermission) {
                    throw new FetcherException("User doesn't have access permission to the request " + requestId, null, 424);
                }else{
                    // The id is stored as text in the commands. editEntityForMail and
                    // validateFieldsForEditRequest read it back with optLong, which parses numeric
                    // text, and performAction reads it from the parser bean.
                    emailCommands.put("entity", requestId.toString());
                    requestMail.parentId = requestId;
                    incomingMail.getParserBean().setEntityId(requestId);
                }
            }
        }
        boolean hasRequestId = requestId!=null;
        // This check runs after the id checks, so a mail with a bad request id is rejected for
        // that reason even when it carries no commands.
        if(!incomingMail.hasZiaParserProperties() && !incomingMail.hasZiaParserOperations()){
            throw new FetcherException("Neither properties nor actions found in Zia parser : "+emailCommands, null, 424);
        }
        // With no target request the commands would create one, which the restrictNewRequest flag
        // on the mail bean forbids.
        if(!hasRequestId && ((RequestMail)incomingMail.moduleBean).restrictNewRequest) {
            throw new FetcherException("Since restrictNewRequest is true, new request via zia parser cannot be added. Proceeding to the normal email flow", null, 424);
        }
    }

    @Override
    protected JSONObject addEntityForMail(IncomingMail incomingMail, HashMap transientMap, EntityBeanObject entityBeanObject) throws FetcherException {
        JSONObject resultJson = null;
        try{
            WorkOrder woBean = (WorkOrder) entityBeanObject;
            RequestMail requestMail = (RequestMail)incomingMail.moduleBean;
            if(ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests")){
                String mailSubject = incomingMail.subject;
                mailSubject = MailUtilities.isNullOrEmptyString(mailSubject)?"Not Provided":mailSubject;
                // The mail subject is set first so that a parsed subject loaded next replaces it;
                // an empty mail subject becomes "Not Provided".
                woBean.setSubject(mailSubject.trim());
                loadZiaParserPropertiesIntoBean(incomingMail, transientMap, woBean);
                RequestMailUtil.getInstance().removeExtraFieldsInBean(woBean, "AddRequest", incomingMail);
                Long requesterID = woBean.getRequesterID();
                // Without a parsed requester, the mail sender becomes the requester, and that
                // requester is used to choose an asset when none was parsed.
                if(requesterID==null){
                    requesterID = incomingMail.userId;
                    woBean.setRequesterID(requesterID);
                }
                if(!woBean.has("assets")){
                    RequestMailHandler.getInstance().setAssetForRequestAdd(woBean, requesterID);
                }
                if(!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyingDueTime")){
                    woBean.remove("due_by_time");
                    woBean.remove("first_response_due_by_time");
                }
                Long statusId = woBean.getStatusID();
                // Status rules for a new request. A null status id removes the status entry.
                // Resolved needs ResolvingRequest and Closed needs ClosingRequest, or the status
                // is dropped. Cancelled is always dropped.
                if (statusId == null) {
                    woBean.remove("status");
                } else if ((statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved")) && !ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest")) || (statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed")) && !ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest"))) {
                    woBean.remove("status");
                } else if (statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))) {
                    logger.log(Level.INFO, "Request cant be created with cancelled status. Hence removing it from Mail-Workorder bean");
                    woBean.remove("status");
                }
                // Mode falls back to the mode whose internal name is E-Mail when none was parsed.
                if (woBean.getModeID() == null) {
                    Long modeId = (Long) SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().modeDefinition(null, false, "internal_name"), "E-Mail");
                    woBean.setModeID(modeId);
                }
                // Both transient objects are taken from transientMap. The template's default tasks
                // go onto the workorder one and the workflow one is set up for AddRequest, and the
                // map is updated before it is passed to the add call.
                WorkOrderTransientObject woTrans = (WorkOrderTransientObject) transientMap.get("WORKORDER_TRANSIENT_OBJECT");
                WorkFlowTransientObject wfTrans = (WorkFlowTransientObject) transientMap.get("WORKFLOW_TRANSIENT_OBJECT");
                RequestMailUtil.getInstance().appendDefaultTaskIdsFromTemplateInTransObject(woBean, woTrans, "add", null);

                RequestMailUtil.getInstance().setFlowBuilderConfigurationsBasedOnOperation("AddRequest", wfTrans);
                transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);
                resultJson = RequestMailHandler.getInstance().processInformationForRequestAdd(requestMail, incomingMail, woBean, incomingMail.userId, transientMap);
                // A null result, or one without an id, counts as failure: an error log entry is
                // written and FetcherException 424 is thrown, which the catch below rethrows
                // unchanged.
                if (resultJson == null || !resultJson.has("id")) {
                    String errorStr = "Error occurred while adding request via Zia parser.  Hence processing mail in normal mode.Reason : " + resultJson;
                    HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Adding Request via Zia parser failed", errorStr);
                    throw new FetcherException(errorStr, null, 424);
                } else {
                    logger.log(Level.INFO, "Request Successfully created via Zia parser. Request Id - {0}", resultJson.get("id"));
                }
                Long requestId = requestMail.addedRequestList.get(0).get("requestId");
                // The parser bean's entity id is what getPerformedJsonAsString and performAction
                // use afterwards.
                incomingMail.getParserBean().setEntityId(requestId);
            }else{
                throw new FetcherException("User doesn't have permission to create new request. So going with the normal request flow", null, 424);
            }
        }catch(FetcherException fe){
            throw fe;
        }
        catch(Exception ex){
            throw new FetcherException("Failed to add request for zia parser",ex ,424);
        }
        return resultJson;
    }

    @Override
    protected JSONObject editEntityForMail(final IncomingMail incomingMail, HashMap transientMap, EntityBeanObject entityBeanObject) throws FetcherException {
        JSONObject resultJson = null;
        try{
            WorkOrder woBean = (WorkOrder) entityBeanObject;
            woBean.remove("mode");
            final Long requestId = incomingMail.getEmailCommands().optLong("entity");
            WorkOrderTransientObject woTrans = (WorkOrderTransientObject) transientMap.get("WORKORDER_TRANSIENT_OBJECT");
            WorkFlowTransientObject wfTrans = (WorkFlowTransientObject) transientMap.get("WORKFLOW_TRANSIENT_OBJECT");
            final RequestMail requestMail = (RequestMail)incomingMail.moduleBean;
            requestMail.setCanIncludeAttachmentsForProcessing(true);
            // An edit processes attachments but not inline images, unlike addConversation, which
            // includes both.
            requestMail.setCanIncludeInlineImgsForProcessing(false);
            boolean userCanModifyRequest = HdServiceDeskUtil.getInstance().isUserCanModifyRequest(requestId);
            boolean userHasAccessPermission = WorkOrderUtil.getInstance().checkUserAccessPersmission(requestId);
            // Both permission results are logged before either is checked.
            logger.log(Level.INFO,"userCanModifyRequest::{0}::checkUserAccessPermission::{1}",new Object[]{userCanModifyRequest, userHasAccessPermission});
            if(userCanModifyRequest && userHasAccessPermission) {
                woBean.setWorkOrderID(requestId);
                woBean.put("workOrderID", requestId);
                woBean.put("operation", "EDITREQUEST");
                woBean.remove("subject");
                woBean.remove("description");

                loadZiaParserPropertiesIntoBean(incomingMail, transientMap, woBean);

                RequestMailUtil.getInstance().removeExtraFieldsInBean(woBean, "EditRequest", incomingMail);
                StringBuilder result = new StringBuilder();
                result.append("The request is updated through Zia parser reply");
                // A parsed memo is appended right after the fixed text and ends with two HTML line
                // breaks.
                if (woBean.has("memo")) {
                    String memo = woBean.getString("memo") + "<br><br>";
                    result.append(memo, 0, memo.length());
                }
                woBean.setUpdateReason(result.toString());
                try {
                    // Status and due-time rules run after the properties are loaded, because they
                    // inspect and strip the loaded status. A validation error becomes code 425
                    // with the cause's message.
                    validateFieldsForEditRequest(incomingMail, transientMap, woBean);
                } catch (Exception ex) {
                    throw new FetcherException("Field validation failed - " + ex.getMessage() + ". So, going to add mail as conversation", ex, 425);
                }
                WorkOrderAPIUtil.getInstance().validateSGT(woBean);
                RequestMailUtil.getInstance().appendDefaultTaskIdsFromTemplateInTransObject(woBean, woTrans, "edit", requestId);

                RequestMailUtil.getInstance().setFlowBuilderConfigurationsBasedOnOperation("EditRequest", wfTrans);
                transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);
                // Runs the update API as the mail sender. Success needs an id in the result, after
                // which a system log entry is written; otherwise an error log entry is written and
                // the edit fails with code 425.
                resultJson = RequestMailHandler.getInstance().handleAPICallForMailOperation(woBean, transientMap, EntityOperation.UPDATE, incomingMail.userId, "Request Edit", "e-mail", true, requestId, null, false, incomingMail, requestMail);
                if (resultJson != null && resultJson.has("id")) {
                    logger.log(Level.INFO, "Request updated successfully using Zia parser.");
                    String result2 = "Request : " + requestId + " is updated successfully via Zia parser";
                    ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "", "Request update operation through email success.", result2, 2, 2);
                } else {
                    String result2 = "Failed to update Request : " + requestId + " via Zia parser. Going for normal email processing.Reason : " + (resultJson != null ? resultJson.optString("message") : null);
                    ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request update operation through email failed.", result2);
                    throw new FetcherException("Failed to update request : " + requestId + " via Zia parser. Reason: " + resultJson, null, 425);
                }
            }else{
                throw new FetcherException("User does not have permission to perform the update operation over the request " + requestId + ". So, going with the normal request flow", null, 425);
            }
        }catch (FetcherException fe){
            throw fe;
        }
        catch(Exception ex){
            throw new FetcherException("Failed to update request for zia parser",ex ,425);
        }
        return resultJson;
    }

    private void validateFieldsForEditRequest(final IncomingMail incomingMail, HashMap transientMap, WorkOrder woBean) throws FetcherException {
        // Applies permission rules to an edit before it is sent, and a requested status is kept or
        // removed by the first rule that matches. Editing a closed request without
        // EditClosedRequest throws. Resolved needs ResolvingRequest and Closed needs
        // ClosingRequest. Cancelled needs AllowToCancelDirectly for requesters; others need
        // CancelRequest and, when the current status is known, a current status for which
        // getIsPending is true. A status that is both pending and stop-clock needs
        // DisablingStopTimer. Moving from a non-pending to a pending status needs
        // ReOpeningRequest. Due times need ModifyingDueTime.
        try{
            Long requestId = incomingMail.getEmailCommands().optLong("entity");
            String oldStatus = WorkOrderUtil.getInstance().getWorkOrderStatus(requestId.toString());
            // The stored status comes back as text and is parsed to an id; a request without one
            // gives null.
            Long oldStatusId = oldStatus != null ? Long.valueOf(Long.parseLong(oldStatus)) : null;
            // The Closed id is the receiver of equals, so a null old status simply fails the test.
            if (HdServiceDeskUtil.getInstance().getStatusID("Closed").equals(oldStatusId) && !ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest")) {
                throw new FetcherException("User doesn't have permission to edit closed request", null, 425);
            }
            Long statusId = woBean.getStatusID();
            if (statusId != null) {
                if ((statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved")) && !ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest")) || (statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed")) && !ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest"))) {
                    woBean.remove("status");
                } else if (statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))) {
                    if ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
                        if (!ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequesterFeatures", "AllowToCancelDirectly")) {
                            woBean.remove("status");
                        }
                    } else {
                        if (!ServiceDeskUtil.getInstance().isUserContainsRole("CancelRequest")) {
                            woBean.remove("status");
                        } else if (oldStatus != null && !HdServiceDeskUtil.getInstance().getIsPending(oldStatusId)) {
                            woBean.remove("status");
                        }
                    }
                } else if (HdServiceDeskUtil.getInstance().getIsPending(statusId) && HdServiceDeskUtil.getInstance().getStatusStopClock(statusId) && !ServiceDeskUtil.getInstance().isUserContainsRole("DisablingStopTimer")) {
                    woBean.remove("status");
                } else if (!HdServiceDeskUtil.getInstance().getIsPending(oldStatusId) && HdServiceDeskUtil.getInstance().getIsPending(statusId) && !ServiceDeskUtil.getInstance().isUserContainsRole("ReOpeningRequest")) {
                    woBean.remove("status");
                }
            } else if (oldStatus != null && woBean.has("closure_info") && !JSONObject.NULL.equals(woBean.optJSONObject("closure_info"))) {
                JSONObject closureInfo = woBean.optJSONObject("closure_info");
                if (closureInfo.has("requester_ack_resolution")) {
                    closureInfo.remove("requester_ack_resolution");
                }
            }

            if(!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyingDueTime")){
                woBean.remove("due_by_time");
                woBean.remove("first_response_due_by_time");
            }
        }catch(FetcherException fe){
            throw fe;
        }
        catch (Exception ex){
            logger.log(Level.SEVERE,"Exception in validating fields for edit request",ex);
            throw new FetcherException("Failed in validateFieldsForEditRequest method",ex,425);
        }
    }

    @Override
    protected void loadZiaParserPropertiesIntoBean(final IncomingMail incomingMail, HashMap transientMap, EntityBeanObject entityBeanObject) throws Exception {
        WorkOrder woBean = (WorkOrder) entityBeanObject;
        JSONObject properties = incomingMail.getEmailCommands().optJSONObject("properties");
        EntityBeanObject editor = null;
        JSONObject additionalFields = new JSONObject();
        // resolution and description keep their line breaks as HTML; every other value is
        // flattened to one line.
        ArrayList<String> htmlFieldsName = new ArrayList<String>(Arrays.asList("resolution", "description"));
        Iterator keyIterator = properties.keys();
        while (keyIterator.hasNext()) {
            // Keys are lower-cased before they are matched against the switch cases and the field
            // details.
            final String property = ((String) keyIterator.next()).toLowerCase();
            final JSONObject valueJson = properties.optJSONObject(property);
            // assets carries an array of ids, so its id is read separately in the assets case
            // instead of as one Long.
            final Long id = valueJson.has("id") && !"assets".equals(property) ? valueJson.optLong("id") : null;
            // A property without a value is treated as empty and skipped, even when it carries an
            // id.
            String value = valueJson.has("value") ? valueJson.optString("value") : "";
            if (!value.isEmpty()) {
                final Map<String, Object> fieldDetailsMap = getFieldDetails(property);
                boolean isUDF = (boolean) fieldDetailsMap.getOrDefault("isUDF", false);
                CustomModuleConstants.CustomFieldType fieldType = (CustomModuleConstants.CustomFieldType) fieldDetailsMap.get("fieldType");

                // Line breaks become <br /> in resolution and description and are removed from
                // every other value, e.g. "High\n" becomes "High".
                if (htmlFieldsName.contains(property)) {
                    value = RegExUtils.replaceAll(value, "\\n", "<br />");
                } else {
                    value = RegExUtils.replaceAll(value, "\\n", "");
                }

                // Single-line and multi-line UDF text is cut to 3500 characters, and the subject
                // is cut to 250 below.
                if(isUDF && (fieldType == CustomModuleConstants.CustomFieldType.MULTI_LINE || fieldType == CustomModuleConstants.CustomFieldType.SINGLE_LINE)){
                    value = value.substring(0, Math.min(value.length(), 3500));
                }

                switch (property) {
                    // Priority, impact, group, technician, requester, editor, template, request
                    // type and service category are set through their id setters.
                    case "priority":
                        if (id != null) {
                            woBean.setPriorityID(id);
                        }
                        break;
                    case "subject":
                        woBean.setSubject((value.substring(0, Math.min(250, value.length()))));
                        break;
                    case "description":
                        // Description HTML is cleaned before it is stored, and inline images from
                        // the mail are then no longer included for processing.
                        if (!MailUtilities.isNullOrEmptyString(value)) {
                            woBean.setDescription(StringUtil.getInstance().getCleanHTML(value));
                            RequestMail requestMail = (RequestMail) incomingMail.moduleBean;
                            requestMail.setCanIncludeInlineImgsForProcessing(false);
                        }
                        break;
                    case "category":
                        if (id != null) {
                            // Category, subcategory, item and site are set as small beans holding
                            // both the id and the parsed name; status, level, mode and urgency
                            // beans hold only the id.
                            final EntityBeanObject category = EntityBeanObject.getNewBeanObject(Entity.getByName("category"));
                            category.put("id", id.toString());
                            category.put("name", value);
                            woBean.put("category", category);
                        }
                        break;
                    case "subcategory":
                        if (id != null) {
                            final EntityBeanObject subcategory = EntityBeanObject.getNewBeanObject(Entity.getByName("subcategory"));
                            subcategory.put("id", id.toString());
                            subcategory.put("name", value);
                            woBean.put("subcategory", subcategory);
                        }
                        break;
                    case "item":
                        if (id != null) {
                            final EntityBeanObject item = EntityBeanObject.getNewBeanObject(Entity.getByName("item"));
                            item.put("id", id.toString());
                            item.put("name", value);
                            woBean.put("item", item);
                        }
                        break;
                    case "status":
                        if (id != null) {
                            final EntityBeanObject status = EntityBeanObject.getNewBeanObject(Entity.getByName("status"));
                            status.put("id", id.toString());
                            woBean.put("status", status);
                        }
                        break;
                    case "level":
                        if (id != null) {
                            final EntityBeanObject level = EntityBeanObject.getNewBeanObject(Entity.getByName("level"));
                            level.put("id", id.toString());
                            woBean.put("level", level);
                        }
                        break;
                    case "mode":
                        if (id != null) {
                            final EntityBeanObject modeJson = EntityBeanObject.getNewBeanObject(Entity.getByName("mode"));
                            modeJson.put("id", id.toString());
                            woBean.put("mode", modeJson);
                        }
                        break;
                    case "urgency":
                        if (id != null) {
                            final EntityBeanObject urgency = EntityBeanObject.getNewBeanObject(Entity.getByName("urgency"));
                            urgency.put("id", id.toString());
                            woBean.put("urgency", urgency);
                        }
                        break;
                    case "impact":
                        if (id != null) {
                            woBean.setImpactID(id);
                        }
                        break;
                    case "site":
                        if (id != null) {
                            final EntityBeanObject site = EntityBeanObject.getNewBeanObject(Entity.getByName("site"));
                            site.put("id", id.toString());
                            site.put("name", value);
                            woBean.put("site", site);
                            logger.log(Level.INFO, "Request Site details given in Mail: {0}", site);
                        }
                        break;
                    case "group":
                        if (id != null) {
                            woBean.setGroupID(id);
                        }
                        break;
                    case "technician":
                        if (id != null) {
                            woBean.setTechnicianID(id);
                        }
                        break;
                    case "requester":
                        if (id != null) {
                            woBean.setRequesterID(id);
                        }
                        break;
                    case "editor":
                        if (id != null) {
                            woBean.setEditorID(id);
                        }
                        break;
                    case "template":
                        if (id != null) {
                            woBean.setTemplateID(id);
                        }
                        break;
                    case "request_type":
                        if (id != null) {
                            woBean.setRequestTypeID(id);
                        }
                        break;
                    case "service_category":
                        if (id != null) {
                            woBean.setServiceCategoryID(id);
                        }
                        break;
                    case "assets":
                        try {
                            final ArrayList<Long> ids = new ArrayList<Long>();
                            // Asset ids arrive as text and are parsed to Long. They are applied
                            // only when the Assets module is on and at least one id was given. A
                            // bad id is logged and the assets are left unset.
                            if (valueJson.has("id")) {
                                JSONArray idsArr = valueJson.optJSONArray("id");
                                for (final Object assetId : idsArr) {
                                    ids.add(Long.valueOf((String)assetId));
                                }
                            }
                            if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && !ids.isEmpty()) {
                                final JSONArray assetArray = new JSONArray();
                                for (final Long assetId2 : ids) {
                                    final EntityBeanObject asset = EntityBeanObject.getNewBeanObject(Entity.getByName("asset"));
                                    asset.put("id", assetId2.toString());
                                    assetArray.put(asset);
                                }
                                woBean.setAssets(assetArray);
                            }
                            break;
                        } catch (final Exception ex) {
                            logger.log(Level.SEVERE, "Error while setting assign in woBean", ex);
                            break;
                        }
                    default:
                        if (isUDF) {
                                // UDF values are keyed by the lower-cased udf_display_name. Date
                                // and date-time UDFs keep the whole parsed object. Multi-select
                                // and check-box values are trimmed, stripped of double quotes and
                                // joined with commas, e.g. [" A ", "\"B\""] gives "A,B". Any other
                                // UDF keeps the cleaned text. A non-UDF property without its own
                                // case, such as department, is not stored on the bean.
                                String key = valueJson.optString("udf_display_name").toLowerCase();
                                if (fieldType == CustomModuleConstants.CustomFieldType.DATE || fieldType == CustomModuleConstants.CustomFieldType.DATE_TIME) {
                                    additionalFields.put(key, valueJson);
                                }else if(fieldType == CustomModuleConstants.CustomFieldType.MULTI_SELECT || fieldType == CustomModuleConstants.CustomFieldType.CHECK_BOX){
                                    JSONArray valueArray = valueJson.optJSONArray("value");
                                    StringBuilder sb = new StringBuilder();
                                    for(Object udfValue: valueArray){
                                        sb.append(",").append((RegExUtils.replaceAll(((String) udfValue).trim(),"\"","")));
                                    }
                                    additionalFields.put(key, sb.length()>0?sb.substring(1):"");
                                }else {
                                    additionalFields.put(key, value);
                                }
                        }
                        break;
                }
            }
        }
        if(!additionalFields.isEmpty()){
            // udf_fields is put only when at least one UDF was parsed, and it then replaces any
            // udf_fields already on the bean.
            woBean.put("udf_fields", additionalFields);
        }
    }

    @Override
    public JSONArray getSampleSentences() {
        JSONArray sampleSentencesArray = new JSONArray();
        try {
        // getParserJson comes from the base class and is read here for its request values and keys
        // entries.
        JSONObject dataJson = getParserJson();
        final String newLine = "\n";

        if(dataJson.has("request")){
            JSONObject moduleJson = dataJson.optJSONObject("request");
            JSONObject keysJson = dataJson.optJSONObject("keys");
            String sampleSentence = "Create request for \"machine slowness\"";
            sampleSentencesArray.put(sampleSentence);
            if(moduleJson.has("priority")){
                // Only the first stored priority name is used, whichever one the JSON object
                // iterates first.
                sampleSentence = "Create a request with " + moduleJson.optJSONObject("priority").keys().next() + " priority";
                sampleSentencesArray.put(sampleSentence);
            }
            if(moduleJson.has("technician")){
                JSONObject techJson = moduleJson.optJSONObject("technician");
                // Up to three technician names are used. The first appears in the assignment
                // sentence, shortened to its first word; the second and third, when present, fill
                // the mention and task sentences. With fewer names, the last one found is
                // repeated.
                Iterator<String> iterator = techJson.keys();
                String technician = iterator.next();
                sampleSentence = "Assign the request id 10 to " + technician.split(" ")[0];
                sampleSentencesArray.put(sampleSentence);

                technician = iterator.hasNext() ? iterator.next() : technician;
                sampleSentence = "Add notes as \"Machine slowness issue. Assigning to Hardware team.\" and mention "+technician+" in the notes";
                sampleSentencesArray.put(sampleSentence);

                sampleSentence = "Add task as \"Create PR\" to the request id 10";
                sampleSentencesArray.put(sampleSentence);

                sampleSentence = "For request id 10, Assign "+technician+" to all the tasks";
                sampleSentencesArray.put(sampleSentence);

                technician = iterator.hasNext() ? iterator.next() : technician;
                sampleSentence = "Add task as \"Remove user data from machine\" to the request id 10 and assign the task to "+technician;
                sampleSentencesArray.put(sampleSentence);
            }
            if(moduleJson.has("requester")){
                String requester = moduleJson.optJSONObject("requester").keys().next();
                sampleSentence = "Create request with subject \"Request a new AD account\" and set requester as " + requester;
                sampleSentencesArray.put(sampleSentence);
            }
            sampleSentence = "Add resolution to the request id 10 as \"Mapping the correct DNS resolved this issue.\"";
            sampleSentencesArray.put(sampleSentence);

            sampleSentence = "Add worklog as \"Maintenance work done\" to the request id 10 from 9AM yesterday to 6PM yesterday";
            sampleSentencesArray.put(sampleSentence);

            sampleSentence = "Remind me to \"Make broadcast announcement for scheduled downtime\" to the request id 10 at 5PM today";
            sampleSentencesArray.put(sampleSentence);

            if(moduleJson.has("template")){
                String template = moduleJson.optJSONObject("template").keys().next();
                sampleSentence = "Create request for template " + template;
                sampleSentencesArray.put(sampleSentence);
            }
            if(moduleJson.has("group")){
                String group = moduleJson.optJSONObject("group").keys().next();
                sampleSentence =  "Create request with subject \"For tracking purpose\" and set the group as "+group;
                sampleSentencesArray.put(sampleSentence);
            }
            // At most one multi-select and one pick-list UDF sentence are added, under "multi" and
            // "pick". The display name is the first phrase stored for that UDF in keys, and a
            // multi-select sentence lists every stored value in quotes, e.g. Set Region as
            // ["East","West"].
            Map<String, String> udfSample = new HashMap<>();
            try{
                for(String key:moduleJson.keySet()){
                    Map<String, Object> fieldDetailsMap = getFieldDetails(key);
                    boolean isUDF = (boolean) fieldDetailsMap.getOrDefault("isUDF", false);
                    if(isUDF){
                        CustomModuleConstants.CustomFieldType fieldType = (CustomModuleConstants.CustomFieldType) fieldDetailsMap.get("fieldType");
                        if ((fieldType == CustomModuleConstants.CustomFieldType.MULTI_SELECT || fieldType == CustomModuleConstants.CustomFieldType.CHECK_BOX) && !udfSample.containsKey("multi")) {
                            // The first phrase for a UDF in keys is its display name, as
                            // getkeysJsonForRequest puts it there.
                            String displayName = (String)keysJson.optJSONArray(key).get(0);
                            JSONObject multiJson = moduleJson.optJSONObject(key);
                            StringBuilder sbb = new StringBuilder();
                            Set<String> mutliSet = multiJson.keySet();
                            for(String s:mutliSet){
                                sbb.append(",").append("\""+s+"\"");
                            }
                            String value = sbb.length()>0?sbb.substring(1):sbb.toString();
                            if(!value.isEmpty()) {
                                udfSample.put("multi", "Set "+displayName+" as ["+value+"]"+newLine);
                            }
                        }
                        if ((fieldType == CustomModuleConstants.CustomFieldType.PICK_LIST || fieldType == CustomModuleConstants.CustomFieldType.RADIO) && !udfSample.containsKey("pick")) {
                            String displayName = (String)keysJson.optJSONArray(key).get(0);
                            String pickValue = moduleJson.optJSONObject(key).keys().next();
                            udfSample.put("pick", "Set "+displayName+" as "+pickValue+newLine);
                        }
                    }
                }
                udfSample.forEach((sentenceKey,sentence) ->{
                    sampleSentencesArray.put(sentence);
                });
            }catch (Exception ex){
                logger.log(Level.SEVERE, "Exception in getting the udf sample sentences", ex);
            }
            // The close and pickup sentences are added last, after any UDF samples.
            sampleSentence = "Close the request";
            sampleSentencesArray.put(sampleSentence);
            sampleSentence = "Pickup the request";
            sampleSentencesArray.put(sampleSentence);
        }
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception in getting the sample sentences",ex);
        }
        return sampleSentencesArray;
    }

    @Override
    public void performAction(final ParserBean parserBean, final String actionName, final JSONObject actionJson) throws Exception {
        if(actionName != null){
            switch (actionName){
                case "notes":
                    Long requestId = parserBean.entityId;
                    StringBuilder notesDescription = new StringBuilder(actionJson.optString("value"));
                    JSONArray mentionArray = actionJson.optJSONArray("mention");
                    boolean isPublic = false;
                    // Each mentioned user is appended to the note as a mention span holding the
                    // user id and the HTML-encoded name. The note becomes public when any
                    // mentioned user is a requester, and once one is found the type lookups stop.
                    if(mentionArray!=null){
                        for(Object mentionObj:mentionArray){
                            JSONObject mentionJson = (JSONObject) mentionObj;
                            if(mentionJson != null) {
                                StringBuilder mentionBuilder = new StringBuilder();
                                try {
                                    Long id = mentionJson.optLong("id");
                                    if(!isPublic) {
                                        isPublic = "requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(id));
                                    }
                                    mentionBuilder.append(", <span contenteditable=\"false\" style=\"color: rgb(26, 110, 189)\" mention=\"").append(id).append("\" mention-type=\"user\">@").append(XSSEncoder.getInstance().encodeHTML(ServiceDeskUtil.getInstance().getUserName(id))).append("</span>");
                                }catch (NumberFormatException ex){
                                    logger.log(Level.SEVERE, "Exception in constructing the mention for notes", ex);
                                }
                                // substring(1) drops the span's leading comma but keeps the space,
                                // so each mention follows the text after one space.
                                notesDescription.append(mentionBuilder.substring(1));
                            }
                        }
                    }
                    try {
                        RequestNotesAPIUtil.getInstance().addNotes(requestId, notesDescription.toString(), ServiceDeskUtil.getInstance().getUserId(), isPublic ? "on" : null, "on");
                        logger.log(Level.INFO, "Notes added via Zia parser");
                    } catch (Exception ex) {
                        throw new Exception("Failed to add Notes via Zia parser - Reason: " + ex.getMessage(), ex);
                    }
                    break;
                case "task":
                    requestId = parserBean.entityId;
                    boolean userHasAddTaskPermission = ServiceDeskUtil.getInstance().isUserContainsRole("AddingRequestTasks");
                    if(userHasAddTaskPermission) {
                        // A task action adds a task titled with value, owned by the parsed
                        // technician when that id is non-zero. With no value but an owner, it
                        // instead assigns that owner to every existing task of the request through
                        // the bulk _assign call. With neither, nothing is done.
                        TaskBean taskBean = (TaskBean)EntityBeanObject.getNewBeanObject(Entity.getByName("task"));
                        if(actionJson.has("technician")){
                            // A missing technician or id gives 0 and leaves the task without an
                            // owner.
                            long ownerId = actionJson.optJSONObject("technician").optLong("id");
                            if(ownerId!=0) {
                                taskBean.setOwnerId(ownerId, "owner");
                            }
                        }
                        if(actionJson.has("value")) {
                            taskBean.put("title", actionJson.optString("value"));
                            final InternalAPICallDetail.InternalAPICallResult apiCallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("task"), taskBean).setAPIURL("/requests/" + requestId + "/tasks").buildAndInvoke();
                            if (apiCallResult.isAPICallSuccessfull()) {
                                logger.log(Level.INFO, "Task added successfully via Zia parser");
                            } else {
                                final APIResult result = apiCallResult.getApiResult();
                                throw new Exception("Failed to add task - Reason: " + result.getResultJSON(EntityOperation.ADD));
                            }
                        }else if(taskBean.getOwnerId() != null){
                            JSONObject listinfo = new JSONObject();
                            listinfo.put("fields_required", new JSONArray().put("id"));
                            // Only task ids are fetched. Ids of 0 are skipped, and a request with
                            // no tasks ends without an assign call.
                            final InternalAPICallDetail.InternalAPICallResult apiCallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI("/requests/"+requestId+"/tasks").setListInfo(listinfo).buildAndInvoke();
                            if(apiCallResult.isAPICallSuccessfull()){
                                final JSONArray tasks = new JSONArray(apiCallResult.getOutputData());
                                List<Long> taskIds = new ArrayList<>();
                                for(Object t : tasks){
                                    final JSONObject task = (JSONObject) t;
                                    final Long taskId = task.optLong("id");
                                    if(taskId != 0){
                                        taskIds.add(taskId);
                                    }
                                }
                                if(!taskIds.isEmpty()){
                                    final Long[] task_ids = taskIds.toArray(new Long[0]);
                                    // All listed tasks get the owner in one bulk update, run as
                                    // the current user.
                                    APIRequest apiRequest = SDPAPIUtil.invokeBulkUpdateAPI("request_task", task_ids, "/requests/" + requestId + "/tasks/_assign", taskBean, ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null, false, false);
                                    if(MessageType.SUCCESS.equals(apiRequest.er.getFinalStatus())){
                                        logger.log(Level.INFO, "Task added successfully via Zia parser");
                                    }else{
                                        JSONObject result = apiRequest.er.getResultJSON(EntityOperation.UPDATE);
                                        throw new Exception("Failed to add task - Reason: " + result);
                                    }
                                }
                            } else {
                                final APIResult result = apiCallResult.getApiResult();
                                throw new Exception("Failed to get existing tasks for the request id :: "+requestId+". Reason: " + result.getResultJSON(EntityOperation.UPDATE));
                            }
                        }
                    } else {
                        throw new Exception("User doesn't have permission to add tasks to the request id " + requestId);
                    }
                    break;
                case "resolution":
                    requestId = parserBean.entityId;
                    boolean userHasModifyResolutionPermission = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyResolution");
                    if(userHasModifyResolutionPermission) {
                        // The resolution is applied as an update whose bean carries only the
                        // resolution content.
                        String resolution = actionJson.optString("value");
                        final Entity request = Entity.getByName("request");
                        final WorkOrder woBean = (WorkOrder)EntityBeanObject.getNewBeanObject(request);
                        woBean.setResolutionContent(resolution);
                        InternalAPICallDetail.InternalAPICallResult apiCallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(request,requestId,woBean).buildAndInvoke();
                        if(apiCallResult.isAPICallSuccessfull()){
                            logger.log(Level.INFO, "Resolution added successfully via Zia parser");
                        }else{
                            final APIResult result = apiCallResult.getApiResult();
                            throw new Exception("Failed to add resolution - Reason: " + result.getResultJSON(EntityOperation.UPDATE));
                        }
                    }else {
                        throw new Exception("User doesn't have permission to modify the resolution of request id " + requestId);
                    }
                    break;
                case "reminder":
                    requestId = parserBean.entityId;
                    try {
                        // Reminders are written straight to the database. A TaskTable row holds
                        // the text, owner, Open status and request module, and a
                        // WorkOrderToTaskTable row links it to the request by TASKID. The date
                        // comes from time.timestamp.from when time was parsed; otherwise TASKDATE
                        // is not set. Any failure is rethrown with the request id.
                        DataObject reminderDO = new WritableDataObject();
                        Row taskRow = new Row("TaskTable");
                        if(actionJson.has("time")) {
                            taskRow.set("TASKDATE", DateTime.dateInLong(actionJson.optJSONObject("time").optJSONObject("timestamp").optString("from")));
                        }
                        taskRow.set("TASKTEXT", actionJson.optString("value"));
                        taskRow.set("USERID", ServiceDeskUtil.getInstance().getUserId());
                        taskRow.set("STATUSID", ReminderAPIUtil.getInstance().getStatusId("Open"));
                        taskRow.set("MODULEID", SDModuleUtil.getModuleDetails("request").getId());
                        Row mappingRow = new Row("WorkOrderToTaskTable");
                        mappingRow.set("TASKID", taskRow.get("TASKID"));
                        mappingRow.set("WORKORDERID",requestId);
                        reminderDO.addRow(taskRow);
                        reminderDO.addRow(mappingRow);
                        DataAccessUtil.getInstance().add(reminderDO);
                        logger.log(Level.INFO, "Reminder added successfully via Zia parser - RequestId: {0}", requestId);
                    }catch (Exception ex){
                        throw new Exception("Failed to add reminder to request: " + requestId + " - Reason: " + ex.getMessage(), ex);
                    }
                    break;
                case "worklog":
                    requestId = parserBean.entityId;
                    boolean userHasWorkLogAddPermission = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests");
                    if(userHasWorkLogAddPermission) {
                        JSONObject worklog = new JSONObject();
                        worklog.put("description", actionJson.optString("value"));
                        // The owner defaults to the logged-in user and is replaced by a parsed
                        // technician id. Start and end times are set only when the parsed
                        // timestamp is a range, marked by isDiff.
                        Long ownerId = AuthUtil.getUserCredential().getUserId();
                        if(actionJson.has("technician") && actionJson.optJSONObject("technician").has("id")){
                            ownerId = actionJson.optJSONObject("technician").optLong("id");
                        }
                        worklog.put("owner", new JSONObject().put("id", ownerId));
                        if(actionJson.has("time")){
                            JSONObject timestamp = actionJson.optJSONObject("time").optJSONObject("timestamp");
                            if(timestamp != null && timestamp.optBoolean("isDiff")){
                                worklog.put("start_time", new JSONObject().put("value", timestamp.optString("from")));
                                worklog.put("end_time", new JSONObject().put("value", timestamp.optString("to")));
                            }
                        }
                        final InternalAPICallDetail.InternalAPICallResult apiCallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("base_worklog"), worklog).setAPIURL("/requests/" + requestId + "/worklogs").buildAndInvoke();
                        if (apiCallResult.isAPICallSuccessfull()) {
                            logger.log(Level.INFO, "WorkLog added successfully via Zia parser");
                        } else {
                            final APIResult result = apiCallResult.getApiResult();
                            throw new Exception("Failed to add worklog - Reason: " + result.getResultJSON(EntityOperation.UPDATE));
                        }
                    }else{
                        throw new Exception("User doesn't have permission to add worklog to the request id " + requestId);
                    }
                    break;
                case "share":
                    // Each entry is "parsed key:API key:label key", and only the first two parts
                    // are used here. Group ids are sent as text and all other ids as numbers.
                    final String[] fields = new String[]{
                    "technician:technicians:sdp.common.technician" ,
                    "requester:users:sdp.header.requester",
                    "site:sites:sdp.requests.common.site" ,
                    "department:departments:sdp.requests.common.dept" ,
                    "group:groups:sdp.common.queue"
                  };
                    requestId = parserBean.entityId;
                    boolean shareRequestPermission = ServiceDeskUtil.getInstance().isUserContainsRole("ShareRequest");
                    logger.log(Level.INFO,"shareRequestPermission::{0}",shareRequestPermission);
                    if(shareRequestPermission) {
                        JSONObject inputData = new JSONObject();
                        JSONArray valueArray = new JSONArray();
                        for (final String field : fields) {
                            final String[] tokens = field.split(":");
                            final String apiField = tokens[1];
                            final String ziaField = tokens[0];
                            final JSONArray ziaArray = actionJson.optJSONArray(ziaField);
                            valueArray = new JSONArray();
                            if (ziaArray != null && !ziaArray.isEmpty()) {
                                for (Object o : ziaArray) {
                                    JSONObject ziaArrayObject = (JSONObject)o;
                                    valueArray.put(new JSONObject().put("id", "groups".equals(apiField)?ziaArrayObject.optString("id"):ziaArrayObject.optLong("id")));
                                }
                            }
                            if(!valueArray.isEmpty()){
                                inputData.put(apiField, valueArray);
                            }
                        }
                        // Existing share settings and members are merged in before the update, so
                        // members already shared with stay in the data sent.
                        appendExistingShare(requestId,inputData);
                        // The update body is {share: inputData}, addressed by the two-level entity
                        // path requests/<id>/share built below.
                        final JSONObject input_data = new JSONObject().put("share", inputData);
                        final LinkedList<HashMap<String, Object>> list = new LinkedList<>();
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("entity", "requests");
                        map.put("id", requestId);
                        list.add(map);
                        map = new HashMap<>();
                        map.put("entity", "share");
                        list.add(map);
                        final JSONObject result = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("update", list, input_data);
                        final JSONObject responseStatus =  result.optJSONObject("response_status");
                        // A missing response_status counts as failure. The reason is the first
                        // message's text, or "Unknown" when there is none.
                        if(responseStatus == null || "failed".equals(responseStatus.optString("status"))){
                            String message = "Unknown";
                            if(responseStatus != null && responseStatus.has("messages")){
                                JSONArray messages = responseStatus.optJSONArray("messages");
                                if(!messages.isEmpty()){
                                    message = String.valueOf(((JSONObject) responseStatus.optJSONArray("messages").get(0)).optString("message"));
                                }
                            }
                            throw new Exception("Failed to share request - Reason: " + message);
                        }else{
                            logger.log(Level.INFO, "Request has been shared via zia parser");
                        }
                    }else{
                        throw new Exception("User does not have permission to share the request " + requestId);
                    }
                    break;
                case "pickup":
                    // pickup, close and cancel call the request's convenience operations as the
                    // current user; the WorkOrder bean built here holds only the id.
                    WorkOrder woBean = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                    Long woId = parserBean.entityId;
                    woBean.put("workOrderID", woId);

                    boolean pickupRequestPermission = ServiceDeskUtil.getInstance().isUserContainsRole("AssigningTechnician");
                    logger.log(Level.INFO,"pickupRequestPermission::{0}",pickupRequestPermission);
                    if(pickupRequestPermission){
                        APIRequest apiRequest =  SDPAPIUtil.invokeConvenienceOperation("request", woId, "requests/" + woId + "/pickup",
                                                    EntityOperation.UPDATE, null, MDHUsers.getInstance().getUserId(), WOConvenienceOperations.PICKUP.toString(), null, false, false, false, false, null, false);
                        if(MessageType.SUCCESS.equals(apiRequest.er.getFinalStatus())){
                            logger.log(Level.INFO,"Request #{0} picked up successfully", woId);
                        }else{
                            throw new Exception("Failed to pickup request using API - Reason: "+apiRequest.er.getResultJSON(EntityOperation.UPDATE));
                        }
                    }else {
                        throw new Exception("User does not have permission to pickup the request " + woId);
                    }
                    break;
                case "close":
                    woBean = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                    woId = parserBean.entityId;
                    woBean.put("workOrderID", woId);
                    boolean closeRequestPermission = ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest");
                    logger.log(Level.INFO,"closeRequestPermission::{0}",closeRequestPermission);
                    if(closeRequestPermission){
                        APIRequest apiRequest =  SDPAPIUtil.invokeConvenienceOperation("request", woId, "requests/" + woId + "/close",
                                                    EntityOperation.UPDATE, null, MDHUsers.getInstance().getUserId(), WOConvenienceOperations.CLOSE.toString(), null, false, false, false, false, null, false);
                        if(MessageType.SUCCESS.equals(apiRequest.er.getFinalStatus())){
                            logger.log(Level.INFO,"Request #{0} closed successfully", woId);
                        }else{
                            throw new Exception("Failed to close request using API - Reason: "+apiRequest.er.getResultJSON(EntityOperation.UPDATE));
                        }
                    }else {
                       throw new Exception("User does not have permission to close the request " + woId);
                    }
                    break;
                case "cancel":
                    woBean = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                    woId = parserBean.entityId;
                    woBean.put("workOrderID", woId);
                    // Cancel rights come from hasCancelRequestRole for the current user rather
                    // than from a role name check.
                    boolean cancelRequestPermission = WorkOrderValidationUtil.getInstance().hasCancelRequestRole(MDHUsers.getInstance().getUserId());
                    logger.log(Level.INFO,"cancelRequestPermission::{0}",cancelRequestPermission);
                    if(cancelRequestPermission){
                        APIRequest apiRequest =  SDPAPIUtil.invokeConvenienceOperation("request", woId, "requests/" + woId + "/cancel",
                                                    EntityOperation.UPDATE, null, MDHUsers.getInstance().getUserId(), WOConvenienceOperations.CANCEL.toString(), null, false, false, false, false, null, false);
                        if(MessageType.SUCCESS.equals(apiRequest.er.getFinalStatus())){
                            logger.log(Level.INFO,"Request #{0} cancelled successfully", woId);
                        }else{
                            throw new Exception("Failed to cancel request using API - Reason: "+apiRequest.er.getResultJSON(EntityOperation.UPDATE));
                        }
                    }else {
                        throw new Exception("User does not have permission to cancel the request " + woId);
                    }
                    break;
                default:
                    logger.log(Level.SEVERE,"action :: {0} is not supported", actionName);
            }
        }
    }

    @Override
    public void postSuccess(final ParserBean parserBean, final String actionName, JSONObject actionJson) {
        actionJson = getActionJsonForPostSuccessFailure(parserBean, actionName, actionJson);
        super.postSuccess(parserBean, actionName, actionJson);
    }

    @Override
    public void postFailure(final ParserBean parserBean, final String actionName, JSONObject actionJson) {
        actionJson = getActionJsonForPostSuccessFailure(parserBean, actionName, actionJson);
        super.postFailure(parserBean, actionName, actionJson);
    }

    /**
     * For cancel, close and pickup, the reported json is getActionPerformedByAsJson instead of the
     * parsed one; other actions keep theirs. getShortContent reads an id from the json for these
     * three actions to name the user. actionName must be non-null, since a switch on a null string
     * throws.
     */
    private JSONObject getActionJsonForPostSuccessFailure(final ParserBean parserBean, final String actionName, final JSONObject actionJson) {
        switch (actionName) {
            case "cancel":
            case "close":
            case "pickup":
                return getActionPerformedByAsJson();
            default:
                return actionJson;
        }
    }

    @Override
    public String getShortContent(final String actionName, final JSONObject actionJson) {
        String shortContent = "";
        if(actionName!=null){
            switch (actionName) {
                case "task":
                    String value = actionJson.optString("value");
                    if (!value.isEmpty()) {
                        shortContent = value;
                        break;
                    }
                    shortContent = explainAction(actionName, actionJson);
                    break;
                case "share":
                    shortContent = explainAction(actionName, actionJson);
                    break;
                case "pickup":
                    try{
                        value = getFullName(actionJson.optLong("id"));
                        shortContent = SDResourceBundle.getI18nMsg("request.pickup-request", new Object[]{value});
                    }catch (Exception ex){
                        logger.log(Level.SEVERE,"Exception in getting short content",ex);
                        shortContent = super.getShortContent(actionName, actionJson);
                    }
                    break;
                case "close":
                    try{
                        value = getFullName(actionJson.optLong("id"));
                        shortContent = SDResourceBundle.getI18nMsg("request.closed_by", new Object[]{value});
                    }catch (Exception ex){
                        logger.log(Level.SEVERE,"Exception in getting short content",ex);
                        shortContent = super.getShortContent(actionName, actionJson);
                    }
                    break;
                case "cancel":
                    try{
                        value = getFullName(actionJson.optLong("id"));
                        shortContent = SDResourceBundle.getI18nMsg("request.cancel-request", new Object[]{value});
                    }catch (Exception ex){
                        logger.log(Level.SEVERE,"Exception in getting short content",ex);
                        shortContent = super.getShortContent(actionName, actionJson);
                    }
                    break;
                default:
                    shortContent = super.getShortContent(actionName, actionJson);
            }
        }
        return shortContent;
    }

    /**
     * Reads the request's current share settings and merges them into shareJsn. The technician and
     * user comments and the user scope are copied over. For each field in the base class's
     * SHARE_REQUEST_FIELDS, existing ids are appended after the parsed ones, skipping ids already
     * listed. Errors, including a failed read, are logged and leave shareJsn as far as it got.
     */
    public void appendExistingShare(final Long requestId, final JSONObject shareJsn) {
        try {
            final LinkedList<HashMap<String, Object>> list = new LinkedList<>();
            HashMap<String, Object> map = new HashMap<>();
            map.put("entity", "requests");
            map.put("id", requestId);
            list.add(map);
            map = new HashMap<>();
            map.put("entity", "share");
            list.add(map);
            // GET_ALL on requests/<id>/share returns the current settings under share.
            final JSONObject result = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET_ALL", list, null);
            final JSONObject responseStatus = result.optJSONObject("response_status");
            if ("success".equals(responseStatus.optString("status"))) {
                final JSONObject existingShareJson = result.optJSONObject("share");
                if (existingShareJson != null) {
                    // Comments and user scope are copied from the existing share, so the update
                    // sent by performAction keeps them.
                    shareJsn.put("technician_comments", existingShareJson.optString("technician_comments"));
                    shareJsn.put("user_comments", existingShareJson.optString("user_comments"));
                    shareJsn.put("user_scope", existingShareJson.opt("user_scope"));
                    for (String field : ZiaParser.SHARE_REQUEST_FIELDS) {
                        String[] tokens = field.split(":");
                        String apiField = tokens[1];
                        JSONArray fieldArray = existingShareJson.optJSONArray(apiField);
                        if (fieldArray != null && !fieldArray.isEmpty()) {
                            JSONArray inputArray = shareJsn.optJSONArray(apiField);
                            if (inputArray == null) {
                                inputArray = new JSONArray();
                                shareJsn.put(apiField, inputArray);
                            }
                            for (Object fieldObj : fieldArray) {
                                JSONObject fieldJson = (JSONObject) fieldObj;
                                Long id = fieldJson.optLong("id");
                                boolean existsAlready = false;
                                for (Object inputObj : inputArray) {
                                    JSONObject inputJson = (JSONObject) inputObj;
                                    // Ids are compared as numbers through optLong, which also
                                    // parses group ids held as text.
                                    if (id.equals(inputJson.optLong("id"))) {
                                        existsAlready = true;
                                        break;
                                    }
                                }
                                if (!existsAlready) {
                                    inputArray.put(new JSONObject().put("id", "groups".equals(apiField) ? fieldJson.optString("id") : fieldJson.optLong("id")));
                                }
                            }
                        }
                    }
                }
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE,"Exception in using existing share properties",ex);
        }
    }

    /**
     * Counts requests whose WORKORDERID is above lastTrainedRecord. A failed query is logged and
     * returns null, which constructModuleDataJson treats as unknown, so it trains the full window.
     */
    public Long getNewlyAddedRecordsCount(final Long lastTrainedRecord) {
        // count of records added after the last trained record; 0 means nothing new to train
        try {
            SelectQuery sq = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(Arrays.asList("WorkOrder"));
            // The count column is typed BIGINT (java.sql.Types -5) so the value reads back as a
            // Long.
            Column workOrderId = Column.getColumn("WorkOrder", "WORKORDERID").count();
            workOrderId.setType(-5);
            sq.addSelectColumn(workOrderId);
            sq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), lastTrainedRecord, QueryConstants.GREATER_THAN));
            List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(sq, false);
            if (resultObj != null && !resultObj.isEmpty()) {
                // The first column of the single result row is the count.
                return (Long) resultObj.get(0)[0];
            }
        } catch (Exception ex) {
          logger.log(Level.SEVERE, "Exception in getting the newly added records", ex);
          return null;
        }
        return 0L;
    }

    /**
     * Finds the id span of the newest range requests. An inner query sorts WORKORDERID descending,
     * keeps only ids above startId when one is given, and limits the result to range rows; the
     * outer query takes MAX and MIN of that derived table. E.g. range 50000 over ids 1 to 80000
     * gives first_workorder 30001 and last_workorder 80000. On failure the stack trace is printed
     * and the map is left without these entries.
     */
    private void populateMinMaxId(final Long range, final Long startId, final Map<String, Long> workOrderMap) {
        try {
            SelectQuery subQuery = new SelectQueryImpl(new Table("WorkOrder"));
            subQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            subQuery.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "WORKORDERID"), false, false, null));
            if (startId != null) {
                subQuery.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), startId, QueryConstants.GREATER_THAN));
            }
            final Range range0 = new Range(1, range.intValue());
            subQuery.setRange(range0);
            // The limited, sorted query is wrapped as the derived table SubQuery so that MAX and
            // MIN apply to the limited rows rather than to every WorkOrder.
            final DerivedTable subQueryTable = new DerivedTable("SubQuery", subQuery);
            final SelectQuery workOrderSQ = new SelectQueryImpl(subQueryTable);
            final Column maxWorkOrderCol = Column.getColumn("SubQuery", "WORKORDERID").maximum();
            maxWorkOrderCol.setType(-5);
            maxWorkOrderCol.setColumnAlias("MaxWorkOrderID");
            workOrderSQ.addSelectColumn(maxWorkOrderCol);
            final Column minWorkOrderCol = Column.getColumn("SubQuery", "WORKORDERID").minimum();
            minWorkOrderCol.setType(-5);
            minWorkOrderCol.setColumnAlias("MinWorkOrderID");
            workOrderSQ.addSelectColumn(minWorkOrderCol);
            final List<Object[]> resultSet = DButilities.getInstance().executeAndGetValueFromDB(workOrderSQ, false);
            // Column 0 holds the maximum and column 1 the minimum, following the order in which
            // the select columns were added.
            workOrderMap.put("first_workorder", (Long)resultSet.get(0)[1]);
            workOrderMap.put("last_workorder", (Long)resultSet.get(0)[0]);
        }catch(final Exception ex) {
            ex.printStackTrace();
        }
    }
}
