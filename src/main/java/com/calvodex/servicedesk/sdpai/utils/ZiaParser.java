/*
 * Turns free-text mail content into structured request commands and carries them out. For each
 * helpdesk, module parsers build a trained data JSON that is cached in DATAMAP, saved as a Kryo
 * file and compiled into an NLBot held in BOTMAP. queryData splits the content into sentences,
 * answers them in parallel on a shared thread pool, and merges the answers through transformResult
 * into "properties" and "operations". Mail handling then authorizes the sender, applies properties
 * and operations through overridable hooks, records the outcome in the ParserBean and sends an
 * acknowledgement. Both maps are keyed by the helpdesk id in MDHThreadLocal, so that id must be
 * set on the calling thread first.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.helpdesk.action.SupportZipUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ApprovalReminderUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TrainingDetail;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.mail.core.EmailCommandConfig;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.sender.MailSender;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.mailutils.TestMailServlet;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zlabs.nlp.bots.application.NLBot;
import com.zlabs.nlp.bots.application.sdp.codegeneration.SDPCodeGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * Base parser for every module. Methods here that return empty maps, null or "" (supportedActions,
 * getActionMapDetailsFromString, addEntityForMail and the like) are hooks that the module parser
 * returned by getInstance(module) can override. The static maps and the thread pool are shared by
 * every instance.
 */
public class ZiaParser extends ZiaBaseHandler implements ZiaInstanceHandler, ParserAction {

    /**
     * Returned by getModule; it feeds the entity lookups in getFieldDetails, isUDF and
     * isUDFMultiSelect, and the custom data file name.
     */
    protected static final String MODULE = "";

    /**
     * Shared instance returned by getInstance() and by getInstance(String) for any module other
     * than "request".
     */
    private static final ZiaParser ZIA_PARSER = new ZiaParser();
    private static final Logger LOGGER = Logger.getLogger(ZiaParser.class.getName());

    /**
     * Resolved once when the class loads. The Kryo data file, the per-module custom data files and
     * the debug zip are all kept under this folder.
     */
    protected static final String PARSER_HOME = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA" + File.separator + "dataset" + File.separator + "parser";

    /**
     * Keys of the per-action maps from supportedActions and getActionMapDetailsFromString.
     * ACTION_NAME is matched against operation names in executeZiaParserOperations, and
     * ACTION_MULTIPLE_SUPPORTED is cast to boolean in modifyZiaCommands.
     */
    public static final String ACTION_ID = "ACTION_ID";
    public static final String ACTION_NAME = "ACTION_NAME";
    public static final String ACTION_DISPLAY_KEY = "ACTION_DISPLAY_KEY";
    public static final String ACTION_FEEDBACK_KEY = "ACTION_FEEDBACK_KEY";
    public static final String ACTION_MULTIPLE_SUPPORTED = "ACTION_MULTIPLE_SUPPORTED";

    /**
     * These names serve as property keys in transformResult and as actionName cases in
     * explainAction, so renaming one changes both the merged JSON and the explanation text.
     */
    public static final String ADDNOTE = "notes";
    public static final String ADDRESOLUTION = "resolution";
    public static final String ADDTASK = "task";
    public static final String ADDWORKLOG = "worklog";
    public static final String ADDREMINDER = "reminder";
    public static final String SHAREREQUEST = "share";
    public static final String CANCELREQUEST = "cancel";
    public static final String CLOSEREQUEST = "close";
    public static final String PICKUPREQUEST = "pickup";

    /**
     * Each entry is colon-separated; explainAction splits on ':' and reads the first part as the
     * key in the share JSON and the third part as the i18n label key.
     */
    protected static final String[] SHARE_REQUEST_FIELDS = new String[]{
            "technician:technicians:sdp.common.technician",
            "requester:users:sdp.header.requester",
            "site:sites:sdp.requests.common.site",
            "department:departments:sdp.requests.common.dept",
            "group:groups:sdp.common.queue"
    };

    /**
     * Share fields listed here are shown by user name, looked up from the id, in
     * getCommaSeparatedValues; other fields show their stored "value".
     */
    public static final List<String> USERFIELDS = Arrays.asList("technician","requester","editor");

    /**
     * Keyed by helpdesk id and guarded by synchronizing on the map itself. A helpdesk can map to
     * null when bot construction failed, and then isBotInitialised reports false.
     */
    public static final HashMap<Long, NLBot> BOTMAP = new HashMap<>();
    /**
     * Trained data JSON per helpdesk, written by updateDataJson and loadParserDataIfExists and
     * read through getParserJson. It is guarded by synchronizing on the map.
     */
    public static final HashMap<Long, JSONObject> DATAMAP = new HashMap<>();

    /**
     * Created lazily by getParserThreadPool and shared across all instances and helpdesks.
     */
    private static ThreadPoolExecutor parserThreadPool = null;

    /**
     * Zero means "not loaded yet"; getMaxSentencesForZiaParser fills it on first use.
     */
    private int maxSentencesForZiaParser = 0;

    /**
     * Matches a bracketed list of double-quoted strings, such as ["high", "urgent"], with optional
     * spaces around the brackets and commas.
     */
    private static final Pattern MULTI_SELECT_PATTERN = Pattern.compile("\\[\\s*\\\"([^\\\"]*)\\\"(\\s*,\\s*\\\"([^\\\"]*)\\\")*\\s*\\]");
    /**
     * Group 1 captures the text between one pair of double quotes; handleMultiSelect uses it to
     * pull each item out of a list matched by MULTI_SELECT_PATTERN.
     */
    private static final Pattern QUOTED_VALUE_PATTERN =  Pattern.compile("\"([^\"]*)\"");

    public static final Integer NUMBER_OF_UDF_FIELDS_SUPPORTED = 5;
    public static final Integer NUMBER_OF_VALUES_PER_UDF_FIELDS = 50;

    public static ZiaParser getInstance() {
        return ZIA_PARSER;
    }

    /**
     * A null module counts as "request". The module name is compared ignoring case, so "Request"
     * also selects RequestZiaParser.
     */
    public static ZiaParser getInstance(String module) {
        if(module == null || "request".equalsIgnoreCase(module)) {
            return RequestZiaParser.getInstance();
        } else {
            return getInstance();
        }
    }

    protected String getModule() {
        return MODULE;
    }

    /**
     * Reads the property once and caps it at 50: "80" gives 50 and "20" gives 20. A missing or
     * non-numeric value is logged and replaced by 10. If the property parses to 0, the cache stays
     * at zero and the property is read again on every call.
     */
    private int getMaxSentencesForZiaParser() {
        if(maxSentencesForZiaParser == 0) {
            try {
                maxSentencesForZiaParser = Math.min(Integer.parseInt(AIUtil.getAIProperty("max_sentence_for_zia_parser")), 50);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception in getting the max sentence limit", e);
                maxSentencesForZiaParser = 10;
            }
        }
        return maxSentencesForZiaParser;
    }

    /**
     * With these settings a new task goes to one of up to 10 core threads, then waits in the fair
     * 5-slot queue, then gets an extra thread up to 60 in total. Only when all of these are busy
     * does the rejection handler run.
     */
    private static void createThreadPoolForParser(){
        int queueSize = 5;
        int corePoolSize = 10;
        int maxPoolSize = 60;
        int keepAliveTimeInMin = 5;

        parserThreadPool = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTimeInMin,
                TimeUnit.MINUTES, new ArrayBlockingQueue(queueSize, true));

        // Lets idle core threads end after the 5-minute keep-alive, so the pool shrinks to zero
        // threads between bursts.
        parserThreadPool.allowCoreThreadTimeOut(true);

        // The handler runs on the submitting thread. It blocks that thread for 2 seconds and
        // resubmits; if the pool is still full, execute calls this handler again. Exceptions from
        // the sleep or the resubmission are only logged.
        RejectedExecutionHandler policy = (r, executor) -> {
            try {
                LOGGER.log(Level.SEVERE, "Queue and Threadpool are full. So, retrying after 2 seconds");
                Thread.sleep(2000);
                executor.execute(r);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception occurred during retrying", ex);
            }
        };

        parserThreadPool.setRejectedExecutionHandler(policy);
    }

    /**
     * Creates the pool on first call.
     */
    private static ExecutorService getParserThreadPool() {
        if(parserThreadPool == null) {
            createThreadPoolForParser();
        }
        return parserThreadPool;
    }

    /**
     * Builds the full data JSON for one training run. The module parser produces a module JSON,
     * and its module section is stored under the module name. Its keys, special keys, operations
     * and date keys are merged in by appendModuleProperties, and its refer and multi-select field
     * lists are merged into "internal_usage". For a delta build the merge starts from the saved
     * file.
     */
    private JSONObject constructDataJson(boolean deltaConstruct, TrainingParameter trParams) throws Exception {
        JSONObject dataJson = new JSONObject();
        try {

            String module = trParams.getAimodule().getName();
            ZiaParser moduleParser = ZiaParser.getInstance(module);
            JSONObject customData = moduleParser.getParserCustomData();

            // A delta build needs the saved file. Without one it falls back to a full build and
            // records "create" in trParams, which trainData then writes into the history.
            if(deltaConstruct) {
                dataJson = readParserDataJson();
                if(dataJson == null) {
                    trParams.setOperation("create");
                    deltaConstruct = false;
                    dataJson = new JSONObject();
                }
            }

            // Passes the old data JSON so the module parser can extend it; for a full build that
            // JSON is empty.
            JSONObject moduleJson = moduleParser.constructModuleDataJson(customData, deltaConstruct, trParams, dataJson);

            moduleParser.supportedFields(false);

            // A non-empty module JSON is merged. For an empty one, a delta build returns it
            // unchanged (empty), which makes trainData skip updateDataJson, while a full build
            // throws.
            if(!moduleJson.isEmpty()) {
                JSONObject moduleDataJson = moduleJson.optJSONObject(module);
                dataJson.put(module, moduleDataJson);

                dataJson.put("memory", "low");

                // Object keys are merged key by key, with module values overwriting existing ones.
                // Array keys (splkeys, datekeys) gain only values they do not already hold.
                appendModuleProperties(dataJson, moduleJson, "subentity", false);
                appendModuleProperties(dataJson, moduleJson, "keys", false);
                appendModuleProperties(dataJson, moduleJson, "splkeys", true);
                appendModuleProperties(dataJson, moduleJson, "operations", false);
                appendModuleProperties(dataJson, moduleJson, "datekeys", true);

                // "internal_usage" is replaced by a fresh object on every run, so on a delta build
                // the saved internal usage is dropped before the module's entry and field lists
                // are copied in.
                dataJson.put("internal_usage", new JSONObject());

                if(moduleJson.has("internal_usage") && moduleJson.optJSONObject("internal_usage").has(module)) {
                    dataJson.optJSONObject("internal_usage").put(module, moduleJson.optJSONObject("internal_usage").optJSONObject(module));
                }

                // Appends refer fields and multi-select custom fields that are not yet present.
                // Presence is checked against a list snapshot taken before the loop, so a value
                // repeated inside the module array itself is appended each time.
                if(moduleJson.has("refer_fields") || moduleJson.has("udf_multiselect_fields")) {
                    JSONObject internalUsageJson = dataJson.optJSONObject("internal_usage");

                    JSONArray moduleReferFieldsArray = moduleJson.optJSONArray("refer_fields");
                    if(moduleReferFieldsArray != null && !moduleReferFieldsArray.isEmpty()) {
                        JSONArray referFieldsArray = internalUsageJson.optJSONArray("refer_fields");
                        if(referFieldsArray == null) {
                            referFieldsArray = new JSONArray();
                            internalUsageJson.put("refer_fields", referFieldsArray);
                        }
                        List<Object> referFieldsArrayList = referFieldsArray.toList();
                        for(Object referField : moduleReferFieldsArray) {
                            if(!referFieldsArrayList.contains(referField)) {
                                referFieldsArray.put(referField);
                            }
                        }
                    }

                    JSONArray moduleUdfMultiSelectFields = moduleJson.optJSONArray("udf_multiselect_fields");
                    if(moduleUdfMultiSelectFields != null && !moduleUdfMultiSelectFields.isEmpty()) {
                        JSONArray udfMultiSelectFieldsArray = internalUsageJson.optJSONArray("udf_multiselect_fields");
                        if(udfMultiSelectFieldsArray == null) {
                            udfMultiSelectFieldsArray = new JSONArray();
                            internalUsageJson.put("udf_multiselect_fields", udfMultiSelectFieldsArray);
                        }
                        List<Object> udfMultiSelectFieldsArrayList = udfMultiSelectFieldsArray.toList();
                        for(Object referField : moduleUdfMultiSelectFields) {
                            if(!udfMultiSelectFieldsArrayList.contains(referField)) {
                                udfMultiSelectFieldsArray.put(referField);
                            }
                        }
                    }
                }
            } else if(deltaConstruct) {
                dataJson = moduleJson;
            } else {
                // A full build that yields no module data counts as a training failure; trainData
                // catches it and marks the history FAILED.
                throw new Exception("Trained data json is empty");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while constructing the data json", ex);
            throw ex;
        }
        return dataJson;
    }

    /**
     * Hook that builds the module's data JSON. The base version returns an empty object, so a full
     * build through it throws in constructDataJson.
     */
    protected JSONObject constructModuleDataJson(JSONObject customData, boolean deltaConstruct, TrainingParameter trParams, JSONObject oldDataJson) throws Exception {
        JSONObject dataJson = new JSONObject();
        return dataJson;
    }
    
    /**
     * Removes repeated operations. An entry is either a plain name or an object whose first key is
     * the name. The first entry of each name is kept, and a later one survives only if its action
     * map marks it as supporting multiples. For example, with ["close", {"notes":{}},
     * {"notes":{}}] the second notes entry is kept only when notes allows multiples.
     */
    protected void modifyZiaCommands(JSONObject parsedProperties) {
        if(parsedProperties != null && parsedProperties.has("operations")) {
            JSONArray operations = parsedProperties.getJSONArray("operations");
            if(!operations.isEmpty()) {
                JSONArray newOperations = new JSONArray();
                Set<String> operationSet = new HashSet<>();
                for(Object operationObj : operations) {
                    // Entries that are neither String nor JSONObject fail this cast.
                    String operationName = operationObj instanceof String ? (String) operationObj : ((JSONObject) operationObj).keys().next();
                    if(!operationSet.add(operationName)) {
                        boolean canAddMoreThanOne = (boolean) getActionMapDetailsFromString(operationName).get(ACTION_MULTIPLE_SUPPORTED);
                        if(!canAddMoreThanOne) {
                            continue;
                        }
                    }
                    newOperations.put(operationObj);
                }
                parsedProperties.put("operations", newOperations);
            }
        }
    }

    /**
     * The bean always carries the content and the current parser JSON. A null or empty content
     * returns it with no prediction. On an exception the bean keeps whatever was set before the
     * failure.
     */
    private ParserBean parseContent(String contentStr) {
        JSONObject emailProperties = null;
        long start = System.currentTimeMillis();
        ParserBean parserBean = new ParserBean(contentStr, getParserJson());
        try {
            if(!MailUtilities.isNullOrEmptyString(contentStr)) {
                emailProperties = getAnswer(contentStr, getNLBot());
                // The merged result has "module" only when some sentence mentioned the request
                // module; otherwise "request" is assumed when choosing the module parser.
                String module = emailProperties.has("module") ? emailProperties.getString("module") : "request";
                ZiaParser moduleParser = getInstance(module);
                moduleParser.modifyZiaCommands(emailProperties);
                moduleParser.excludeActions(emailProperties);
                moduleParser.excludeFields(emailProperties);
                parserBean.setPredictedJson(emailProperties);
                parserBean.entity = module;
                // transformResult stores "entity" with Long.valueOf, which is why the cast to Long
                // holds.
                parserBean.entityId = emailProperties.has("entity") ? (Long) emailProperties.get("entity") : null;
                parserBean.setTimeTaken(System.currentTimeMillis() - start);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while parsing the content", ex);
        }
        return parserBean;
    }
    
    /**
     * Hook to drop actions from the prediction; it does nothing in the base class.
     */
    protected void excludeActions(JSONObject emailProperties) {
    }

    /**
     * Hook to drop fields from the prediction; it does nothing in the base class.
     */
    protected void excludeFields(JSONObject emailProperties){
    }

    /**
     * Returns the bot of the helpdesk set on the current thread, or null if none has been built.
     */
    private NLBot getNLBot() {
        synchronized (BOTMAP) {
            return BOTMAP.get(MDHThreadLocal.getHelpdesk());
        }
    }

    /**
     * Clears both the bot and the trained data for the current helpdesk. Each map is locked
     * separately, so another thread can briefly see one entry removed and the other still present.
     */
    public void removeNLBot() {
        synchronized (BOTMAP) {
            BOTMAP.remove(MDHThreadLocal.getHelpdesk());
        }
        synchronized (DATAMAP) {
            DATAMAP.remove(MDHThreadLocal.getHelpdesk());
        }
    }

    /**
     * Generates bot code from the data JSON and builds the NLBot from it. On any Throwable the
     * failure is reported to the tech space status, the parser config is switched to disabled
     * through the update API as the system user, and null is returned.
     */
    private NLBot getNLBot(JSONObject parserJson){
        try {
            long start = System.currentTimeMillis();
            SDPCodeGenerator codegen = new SDPCodeGenerator(parserJson).withKeywords();
            NLBot bot = new NLBot.BotBuilder(false)
                    .setBotCode(codegen.getBotcode().toString())
                    .setBotName("SDP")
                    .build();
            bot.setEnableTime(true);
            bot.setHelper(codegen.getHelper());
            LOGGER.log(Level.INFO, "Bot initialised in ::{0}", (System.currentTimeMillis() - start));
            return bot;
        } catch(Throwable ex) {
            LOGGER.log(Level.SEVERE, "Exception in initialising the NLBot", ex);
            // Errors while reporting the failure or disabling the parser are printed and
            // swallowed, so the caller still receives null.
            try{
            	AIUtil.updateStatusInTechSpace("init-failure","parser");
                Long moduleId = EmailCommandConfig.getEmailCommandConfig().getZiaParserId();
                SDPAPIUtil.invokeUpdateAPI("zia_parser".toLowerCase(), moduleId, null,
                        new JSONObject().put("enabled", "false"), MDHUsers.getInstance().getSystemUser(), true, true, false,
                        false, null, false, false);

            }
            catch(Exception ex1){
                ex1.printStackTrace();
            }
        }
        return null;
    }

    /**
     * A null JSON leaves BOTMAP untouched. Otherwise a bot is built and stored even when the build
     * returned null.
     */
    private void initializeNLBot(JSONObject parserJson){
        LOGGER.log(Level.INFO, "Going to initialize NLBot");
        if(parserJson!=null){
            // Re-parsing the string gives the code generator its own copy, separate from the
            // JSONObject kept in DATAMAP.
            JSONObject dataJson = new JSONObject(parserJson.toString());
            NLBot bot = getNLBot(dataJson);
            synchronized (BOTMAP) {
                BOTMAP.put(MDHThreadLocal.getHelpdesk(), bot);
            }
        } else {
            LOGGER.log(Level.INFO, "Passed dataJson is null. So, not initializing the NLBot");
        }
    }

    private JSONObject getAnswer(String contentStr, NLBot bot) {
        JSONObject result = new JSONObject();

        String[] lines = contentStr.split("\n");

        // The common mail property "maildebug" must hold a Boolean; this unboxing cast fails on
        // null or on another type.
        boolean printDebug = (boolean) MailUtilities.getInstance().getCommonMailProperty("maildebug");

        int maxSentencesForZiaParser = getMaxSentencesForZiaParser();

        if (printDebug) {
            LOGGER.log(Level.INFO, "__debug__: maxSentencesForZiaParser::{0}", maxSentencesForZiaParser);
        }

        List<Future<JSONObject>> callableAnswers = new ArrayList<>();
        List<String> sentencesForParsing = new ArrayList<>();

        // The untrimmed line is kept in sentence only for the debug log.
        for(String s : lines) {
            String sentence = s;
            s = s.trim();
            if(!s.isEmpty()) {
                s = sanitize(s);
                s = handleMultiSelect(s);
                if(printDebug) {
                    LOGGER.log(Level.INFO, "Passed sentence::{0} and transformed sentence::{1}", new String[]{sentence, s});
                }
                sentencesForParsing.add(s);
            }
        }

        // The limit applies to non-blank sentences, so blank lines do not use it up.
        int maxProcessingSentence = Math.min(maxSentencesForZiaParser, sentencesForParsing.size());

        // Captured before submission so that debug logs written by worker threads name the
        // requesting thread.
        long threadId = Thread.currentThread().getId();

        for(int i = 0; i < maxProcessingSentence; i++) {
            String s = sentencesForParsing.get(i);
            Callable<JSONObject> callableAnswer = () -> {
                long startAnswer = System.currentTimeMillis();
                // The sentence is passed as the middle element of the three-element argument
                // array.
                JSONObject answer1 = bot.answer(new String[]{"1", s, "demo"});
                StringBuilder sb = new StringBuilder();
                if (printDebug) {
                    sb.append("__debug__: for threadId:").append(threadId).append(" - sentence :: ").append(s)
                            .append(" - parsed in :: ").append(System.currentTimeMillis() - startAnswer);
                    sb.append("\n").append("__debug__: bot answer::").append(answer1);
                }
                if (sb.length() > 0) {
                    LOGGER.log(Level.INFO, sb.toString());
                }
                return answer1;
            };
            callableAnswers.add(getParserThreadPool().submit(callableAnswer));
        }

        // Waits for each answer in submission order, not completion order. Sentence order
        // therefore decides which time match, entity id and repeated values win during merging. A
        // failed sentence is logged and skipped.
        for(Future<JSONObject> callableAnswer : callableAnswers) {
            try {
                JSONObject answer = callableAnswer.get();
                transformResult(answer, result);
            } catch (InterruptedException | ExecutionException ex) {
                LOGGER.log(Level.SEVERE, "Exception in getting answer from bot", ex);
            }
        }
        return result;
    }

    /**
     * Replaces four specific characters, given by code point, with a plain ASCII double quote,
     * apostrophe and space, so the ASCII-quote patterns in handleMultiSelect can match.
     */
    private String sanitize(String sentence) {
        sentence = StringUtils.replaceChars(sentence, (char)8220, '"');
        sentence = StringUtils.replaceChars(sentence, (char)8221, '"');
        sentence = StringUtils.replaceChars(sentence, (char)8217, '\'');
        sentence = StringUtils.replaceChars(sentence, (char)160, ' ');
        return sentence;
    }

    /**
     * Expands the first bracketed list into repeated "name as value" phrases. For 'set tags ["x",
     * "y"]', where "tags" is a multi-select display name, the list is cut and the rest lowercased
     * to "set tags ". Every "tags" is then replaced, giving 'set tags as "x" and tags as "y" and
     * '. Without a list, or with no matching name, the sentence is returned unchanged and keeps
     * its case.
     */
    private String handleMultiSelect(String sentence) {
        try {
            Matcher matcher = MULTI_SELECT_PATTERN.matcher(sentence);
            // Only the first bracketed list in a sentence is expanded.
            if(matcher.find()) {
                String matchedString = sentence.substring(matcher.start(), matcher.end());
                // Lowercased so it can be compared with the lowercased multi-select display names.
                // The quoted values keep their case, because they are read from matchedString.
                String newSentence = StringUtils.replace(sentence, matchedString, "").toLowerCase();

                JSONObject dataJson = getParserJson();
                JSONObject keysJson = dataJson.optJSONObject("keys");

                // Any exception here, for example when no parser JSON is loaded, is caught below
                // and the original sentence is returned.
                List<String> multiselectDisplayNames = getMultiSelectDisplayNames(keysJson, dataJson);

                // Every keyword of these keys is also treated as a multi-select name. These
                // keywords are not lowercased, so a keyword with capitals never matches the
                // lowercased sentence.
                List<String> staticMultiSelectKeys = Arrays.asList("technician", "requester", "group", "department", "site", "assets");
                for(String staticMultiSelectKey : staticMultiSelectKeys) {
                    if(keysJson.has(staticMultiSelectKey)) {
                        List<Object> keys = keysJson.optJSONArray(staticMultiSelectKey).toList();
                        for(Object key : keys) {
                            multiselectDisplayNames.add((String) key);
                        }
                    }
                }

                // The first name contained in the sentence wins; the list order puts custom field
                // names before the static keys.
                for(String multiselectDisplayName : multiselectDisplayNames) {
                    if(newSentence.contains(multiselectDisplayName)) {
                        StringBuilder sentenceBuilder = new StringBuilder();

                        Matcher valueMatcher = QUOTED_VALUE_PATTERN.matcher(matchedString);

                        ArrayList<String> values = new ArrayList<>();

                        while (valueMatcher.find()) {
                            values.add(valueMatcher.group(1));
                        }

                        for(String value : values) {
                            sentenceBuilder.append(multiselectDisplayName).append(" as ").append("\"").append(value).append("\" and ");
                        }

                        // StringUtils.replace swaps every occurrence of the name, so a name that
                        // appears twice gets the expansion twice.
                        sentence = StringUtils.replace(newSentence, multiselectDisplayName, sentenceBuilder.toString());

                        break;
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in handleMultiSelect", ex);
        }
        return sentence;
    }

    /**
     * For each field listed in internal_usage.udf_multiselect_fields, takes its first keyword from
     * "keys" and lowercases it. Returns an empty list when no such fields are recorded.
     */
    private List<String> getMultiSelectDisplayNames(JSONObject keysJson, JSONObject dataJson){
        List<String> multiSelectDisplayNames = new ArrayList<>();
        if(dataJson.has("internal_usage")) {
            JSONObject internalUsageJson = dataJson.getJSONObject("internal_usage");
            if(internalUsageJson.has("udf_multiselect_fields")) {
                JSONArray udfMultiSelectFieldsArray = internalUsageJson.optJSONArray("udf_multiselect_fields");
                for (Object udfMultiSelectField : udfMultiSelectFieldsArray) {
                    // Throws if a listed field has no array in "keys"; handleMultiSelect then
                    // catches the exception and keeps the sentence.
                    multiSelectDisplayNames.add(((String) keysJson.optJSONArray((String) udfMultiSelectField).get(0)).toLowerCase());
                }
            }
        }
        return multiSelectDisplayNames;
    }

    /**
     * Returns null when no data has been trained or loaded for the current helpdesk.
     */
    protected JSONObject getParserJson(){
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        JSONObject parserJson;
        synchronized (DATAMAP) {
            parserJson = DATAMAP.get(helpdeskId);
        }
        LOGGER.log(Level.FINE, "__debug__ getParserJson(): key::{0} - parserJson::{1}", new Object[]{helpdeskId, parserJson});
        return parserJson;
    }

    /**
     * Merges one sentence's bot answer into the running result, which holds "properties" and
     * "operations" and, once known, "module" and "entity". Answer entries are first normalized
     * into name, value, operation, module and subEntity. Only the request module is then merged,
     * through an operation-specific rule. Finally, sub-entity properties are moved into the
     * operations array.
     */
    private void transformResult(JSONObject answer, JSONObject result) {
        long start = System.currentTimeMillis();

        // Filled from this answer only, so a time match applies only to fields from the same
        // sentence.
        JSONObject time = new JSONObject(); // To process absolute or relative time
        String module = null;
        JSONObject propObj = new JSONObject();

        // Continues from earlier sentences' merged properties and operations rather than starting
        // fresh.
        if(result.has("properties")){
            propObj = result.getJSONObject("properties");
        }

        JSONArray moduleOperations = new JSONArray();

        if(result.has("operations")){
            moduleOperations = result.getJSONArray("operations");
        }

        // Properties that end up moved out of "properties" and into "operations" at the end of
        // this method.
        List<String> requestOperationalProperties = new ArrayList<>();
        requestOperationalProperties.add(ADDTASK);
        requestOperationalProperties.add(ADDNOTE);
        requestOperationalProperties.add(ADDREMINDER);
        requestOperationalProperties.add(ADDWORKLOG);
        requestOperationalProperties.add(SHAREREQUEST);

        // Sub-entity modules whose values are gathered into one nested object per module.
        List<String> requestSubEntityModules = new ArrayList<>();
        requestSubEntityModules.add(ADDTASK);
        requestSubEntityModules.add(ADDNOTE);
        requestSubEntityModules.add(ADDWORKLOG);
        requestSubEntityModules.add(ADDREMINDER);

        // Operations that pass the filter even without a name and value.
        List<String> operationsWithoutIds =  Arrays.asList(CLOSEREQUEST,PICKUPREQUEST,CANCELREQUEST, "duplicate" );

        // The only fields collected under a share operation.
        List<String> shareProperties = new ArrayList<>();
        shareProperties.add("technician");
        shareProperties.add("requester");
        shareProperties.add("group");
        shareProperties.add("site");
        shareProperties.add("department");

        JSONArray operationArray = answer.getJSONArray("operations");

        // Takes the first time match of this answer, keeping the matched text and its timestamp
        // object.
        if(answer.has("time") && !answer.getJSONArray("time").isEmpty() && !result.has("time")){
            JSONObject timeObj = answer.getJSONArray("time").getJSONObject(0);
            time.put("matcher_time", timeObj.getString("match"));
            time.put("timestamp", timeObj.getJSONObject("timeStamp"));
        }

        // The first non-empty entry of "modules" is used. If all entries are empty, module ends up
        // "" and nothing below is merged.
        if(answer.has("modules")){
            JSONArray modules = answer.getJSONArray("modules");
            for(int i=0; i<modules.length(); i++){
                module = modules.optString(i);
                if(!module.isEmpty()){
                    break;
                }
            }
        }

        // These names carry over from one loop pass to the next. In [{operation:"add",
        // param-name:"request"}, {param-name:"subject", param-value:"Printer"}], the second entry
        // has no operation of its own, yet it inherits operation "add" and module "request".
        JSONArray operations = new JSONArray();
        String propertyName = "";
        String propertyValue = "";
        String operationName = "";
        String operationModule = "";

        // An entry contributes a name and value only through "param-name". Its module changes only
        // when the entry has "operation" and some param-name has been seen by then.
        for(int i=0; i<operationArray.length(); i++){
            JSONObject operation = new JSONObject();
            JSONObject innerObj = (JSONObject) operationArray.get(i);

            if(innerObj.has("param-name")){
                propertyName = innerObj.getString("param-name");
                operation.put("name", propertyName);
                propertyValue = innerObj.optString("param-value");

                if(!propertyValue.isEmpty()){
                    operation.put("value", propertyValue);
                }
            }

            if(innerObj.has("operation")){
                operationName = innerObj.getString("operation");
                if(!propertyName.isEmpty()){
                    operationModule = propertyName;
                }
            }

            if(!operationName.isEmpty()){
                operation.put("operation",operationName);
                operation.put("module", operationModule);
            }

            if(innerObj.has("subEntity")){
                operation.put("subEntity", innerObj.getString("subEntity"));
            }

            // Entries flagged "hasMultiple" are dropped, as are entries that produced no keys.
            if (!operation.isEmpty() && !innerObj.has("hasMultiple")) {
                operations.put(operation);
            }
        }

        if("request".equals(module)) {

            result.put("module", module);

            // If an earlier sentence already fixed the entity and this answer names a different
            // numeric request, every field of this answer is skipped. For example, with entity 101
            // set, an answer naming request "202" changes nothing.
            boolean hasMoreThanOneRequest = false;
            if (result.has("entity")) {
                String entityId = result.optString("entity");
                for (Object operation : operations) {
                    JSONObject operationObject = (JSONObject) operation;
                    String name = operationObject.optString("name");
                    String value = operationObject.optString("value");
                    if ("request".equals(name) && StringUtils.isNumeric(value) && !entityId.equalsIgnoreCase(value)) {
                        hasMoreThanOneRequest = true;
                        break;
                    }
                }
            }

            if (!hasMoreThanOneRequest) {
                for (int i = 0; i < operations.length(); i++) {
                    JSONObject operationObject = operations.getJSONObject(i);
                    String name = operationObject.optString("name");
                    String value = operationObject.optString("value");

                    // Unknown fields give an empty map, so isUDF falls back to false and fieldType
                    // is null.
                    Map<String, Object> fieldDetails = ZiaParser.getInstance(module).getFieldDetails(name);
                    boolean isUDF = (boolean) fieldDetails.getOrDefault("isUDF", false);
                    CustomModuleConstants.CustomFieldType fieldType = (CustomModuleConstants.CustomFieldType) fieldDetails.get("fieldType");
                    boolean isDateField = isUDF && (fieldType == CustomModuleConstants.CustomFieldType.DATE || fieldType == CustomModuleConstants.CustomFieldType.DATE_TIME);

                    // For a date or date-time custom field the spoken value is replaced by this
                    // sentence's timestamp "from" value.
                    if (isDateField && !time.isEmpty() && time.has("timestamp")) {
                        value = time.optJSONObject("timestamp").optString("from");
                    }

                    // && binds tighter than ||, so an entry passes when both name and value are
                    // non-empty, or when its operation, ignoring case, is close, pickup, cancel or
                    // duplicate.
                    if (!name.isEmpty() && !value.isEmpty() || operationsWithoutIds.contains(operationObject.optString("operation").toLowerCase())) {
                        String operation = operationObject.optString("operation");
                        String operation_module = operationObject.optString("module");
                        String subEntity = operationObject.optString("subEntity");

                        // The first numeric request value becomes the entity as a Long; later ones
                        // never replace it.
                        if (!result.has("entity") && "request".equals(name) && !value.isEmpty() && StringUtils.isNumeric(value)) {
                            result.put("entity", Long.valueOf(value));
                        }

                        if (operation != null) {
                            switch (operation) {
                                // "add" on the request sets request fields. Multi-select custom
                                // fields and "assets" collect their values into an array, and
                                // other fields are overwritten by the last value.
                                case "add":
                                    if ("request".equals(operation_module)) {
                                        boolean isUDFMultiSelect = ZiaParser.getInstance(module).isUDFMultiSelect(name);
                                        if (isUDFMultiSelect || "assets".equals(name)) {
                                            JSONArray valueArr = new JSONArray();
                                            if (propObj.has(name)) {
                                                valueArr = propObj.getJSONArray(name);
                                            }
                                            valueArr.put(value);
                                            propObj.put(name, valueArr);
                                        } else {
                                            propObj.put(name, value);
                                        }
                                    } else if (operation_module != null && !name.equals("request")) {
                                        // For a sub-entity add the value is stored in that
                                        // module's object. When the name equals the module it goes
                                        // under "value": adding notes "call back" gives
                                        // properties.notes = {"value":"call back"}.
                                        if (requestSubEntityModules.contains(operation_module)) {
                                            JSONObject subEntityValue = new JSONObject();

                                            if (propObj.has(operation_module)) {
                                                subEntityValue = propObj.getJSONObject(operation_module);
                                            }

                                            // Other names, such as a task's technician, keep their
                                            // own key inside the sub-entity object.
                                            String key = name.equals(operation_module) ? "value" : name;
                                            subEntityValue.put(key, value);
                                            propObj.put(operation_module, subEntityValue);
                                        } else {
                                            propObj.put(operation_module, value);
                                        }
                                    }
                                    break;
                                // Edit and assign share one rule. A field named inside a
                                // sub-entity goes into that sub-entity's object; otherwise the
                                // same array-or-overwrite rule as add applies.
                                case "edit":
                                case "assign":
                                    // Skips the entry that only names the module itself.
                                    if (!name.equals(module)) {
                                        if (!subEntity.isEmpty()) {
                                            JSONObject subEntityObj = new JSONObject();
                                            if (propObj.has(subEntity)) {
                                                subEntityObj = propObj.getJSONObject(subEntity);
                                            }
                                            subEntityObj.put(name, value);
                                            propObj.put(subEntity, subEntityObj);
                                        } else {
                                            boolean isUDFMultiSelect = ZiaParser.getInstance(module).isUDFMultiSelect(name);
                                            if (isUDFMultiSelect || "assets".equals(name)) {
                                                JSONArray valueArr = new JSONArray();
                                                if (propObj.has(name)) {
                                                    valueArr = propObj.getJSONArray(name);
                                                }
                                                valueArr.put(value);
                                                propObj.put(name, valueArr);
                                            } else {
                                                propObj.put(name, value);
                                            }
                                        }
                                    }
                                    break;
                                // Collects share targets per field. Two sentences sharing with
                                // technicians 5 and 9 give share.technician = ["5","9"]. Names
                                // outside shareProperties still leave an empty share object
                                // behind.
                                case "share": {
                                    JSONObject shareObject = new JSONObject();
                                    if (propObj.has(SHAREREQUEST)) {
                                        shareObject = propObj.getJSONObject(SHAREREQUEST);
                                    }

                                    if (shareProperties.contains(name)) {
                                        JSONArray valueArr = new JSONArray();
                                        if (shareObject.has(name)) {
                                            valueArr = shareObject.getJSONArray(name);
                                        }

                                        valueArr.put(value);
                                        shareObject.put(name, valueArr);
                                    }

                                    propObj.put(SHAREREQUEST, shareObject);
                                }
                                break;
                                // A mention attaches to the request only while no notes property
                                // exists and no sub-entity is named. Once notes is present, a
                                // mention of 5 gives notes.mention = [5]. A mention with a
                                // sub-entity attaches to that sub-entity.
                                case "mention":
                                    if (subEntity.isEmpty() && !propObj.has(ADDNOTE)) {
                                        if (!propObj.has("mention")) {
                                            propObj.put("mention", new JSONArray());
                                        }
                                        propObj.optJSONArray("mention").put(value);
                                    } else {
                                        JSONObject subEntityObj = new JSONObject();
                                        // An empty sub-entity defaults to notes, because this
                                        // branch is reached when notes already exists.
                                        subEntity = subEntity.isEmpty() ? ADDNOTE : subEntity;
                                        if (propObj.has(subEntity)) {
                                            subEntityObj = propObj.getJSONObject(subEntity);
                                        }
                                        if (!subEntityObj.has("mention")) {
                                            subEntityObj.put("mention", new JSONArray());
                                        }
                                        subEntityObj.optJSONArray("mention").put(value);
                                        propObj.put(subEntity, subEntityObj);
                                    }
                                    break;
                                // These operations carry no data and are appended to operations as
                                // plain names.
                                case CANCELREQUEST:
                                case "pickup":
                                case "close":
                                case "duplicate":
                                    moduleOperations.put(operation);
                                    break;

                            }
                        }

                        // Reminder and worklog always store this sentence's time next to the
                        // value, whatever the operation was. A later sentence overwrites both.
                        if (name.equals(ADDREMINDER) || name.equals(ADDWORKLOG)) {
                            JSONObject fieldObject = new JSONObject();
                            if (propObj.has(name)) {
                                fieldObject = propObj.getJSONObject(name);
                            }
                            fieldObject.put("time", time);
                            fieldObject.put("value", value);
                            propObj.put(name, fieldObject);
                        }
                    }
                }
            }
        }

        // Moves each sub-entity property into operations as a single-key object, for example
        // {"notes":{...}}. Because the property is then removed, a later sentence that adds notes
        // again produces a second notes entry, which modifyZiaCommands later drops unless notes
        // allows multiples.
        if("request".equals(module)){
            for(String operationalProperty: requestOperationalProperties){
                if(propObj.has(operationalProperty)){
                    moduleOperations.put(new JSONObject().put(operationalProperty, propObj.get(operationalProperty)));
                    propObj.remove(operationalProperty);
                }
            }
        }

        // Written back on every call, so the result holds these keys even when this answer
        // contributed nothing.
        result.put("operations", moduleOperations);
        result.put("properties", propObj);

        LOGGER.log(Level.FINE, "__debug__: transformResult::{0}", System.currentTimeMillis() - start);
    }

    /**
     * Runs one training job. It loads the job through the API and opens a history record, then
     * requires the parser to be enabled. A run started by a real user, or an operation of
     * "create", rebuilds the data fully; "update" builds a delta and saves it only if non-empty.
     * Any other operation saves nothing but is still marked COMPLETED.
     */
    @Override
    public String trainData(TrainingParameter trParams) {
        TrainingDetail historyDetails = null;
        try {
            // A training run counts as user-initiated whenever its user id differs from the system
            // user id.
            boolean userInitiated = !HdServiceDeskUtil.getInstance().getSystemUser().equals(trParams.getUserID());
            LOGGER.log(Level.INFO, "inside construct data json - isUserInitiated ? {0}", userInitiated);
            String operation = trParams.getOperation();
            JSONObject dataJson;

            // The job must load before the history record can be created; an error here leaves
            // historyDetails null, and the method returns null.
            Long jobId = AIUtil.getTrainingJobID(trParams);
            APIRequest apiRequest = SDPAPIUtil.invokeAPICall("zia_training_job",jobId,EntityOperation.GET,null,null,false,null);

            TrainingJob trainingJob= (TrainingJob) apiRequest.er.getData();
            trParams.setJob(trainingJob);
            historyDetails =  createHistory(trParams);

            boolean isParserEnabled = EmailCommandConfig.getEmailCommandConfig().isZiaParserEnabled();

            // The disabled check comes after the history record exists, so a disabled parser is
            // recorded as FAILED rather than skipped silently.
            if(!isParserEnabled) {
                LOGGER.log(Level.SEVERE, "Zia Parser is disabled. So, not doing training");
                throw new Exception("PARSER_DISABLED");
            }
            if(userInitiated) {
                dataJson = constructDataJson(false, trParams);
                updateDataJson(dataJson);
            } else if("create".equals(operation)) {
                dataJson = constructDataJson(false, trParams);
                updateDataJson(dataJson);
            } else if("update".equals(operation)) {
                // An empty delta means nothing changed, and the saved file and bot stay as they
                // are.
                dataJson = constructDataJson(true, trParams);
                if(!dataJson.isEmpty()) {
                    updateDataJson(dataJson);
                }
            }

            historyDetails.setStatus("COMPLETED");
            // May read "create" even for an update run, when constructDataJson found no saved
            // file.
            historyDetails.setOperation(trParams.getOperation());
            historyDetails.setFirstRecord(trParams.getFirstRecord());
            historyDetails.setLastRecord(trParams.getLastRecord());

            historyDetails.setRecordCount(trParams.getRowCount());
            updateTrainingDetails(historyDetails, trParams);
        } catch(Throwable ex) {
            LOGGER.log(Level.SEVERE, "Exception while training zia parser", ex);
            if(historyDetails != null) {
                historyDetails.setStatus("FAILED");
                updateTrainingDetails(historyDetails, trParams);
            }
        }
        // Returns COMPLETED, FAILED or null, where null means no history record was created.
        String status = historyDetails != null ? historyDetails.getStatus() : null;
        return status;
    }

    /**
     * Parses at most the first 10000 characters of the query string. The bot for the current
     * helpdesk must be built beforehand; otherwise the method throws BOT_NOT_INITIALISED. The
     * ParserBean is returned under "result_bean".
     */
    @Override
    public JSONObject queryData(QueryParameter qrParams) throws Exception {
        String mailContent = qrParams.getQueryString();
        mailContent = mailContent.substring(0, Math.min(10000, mailContent.length()));
        // Checked before parsing so that a missing bot is reported as an exception instead of as
        // an empty prediction.
        boolean isBotInitialised = getNLBot() != null;

        if(isBotInitialised) {
            ParserBean parserBean = parseContent(mailContent);
            JSONObject result = new JSONObject();
            result.put("result_bean", parserBean);
            LOGGER.log(Level.INFO, "content_passed::{0} - result::{1} - time_taken::{2}", new Object[]{mailContent, parserBean.getPredictedJson(), parserBean.timeTakenInMS});
            return result;
        } else {
            throw new Exception("BOT_NOT_INITIALISED");
        }
    }

    /**
     * Caches the data first, then saves it, then rebuilds the bot. A failed save is only logged,
     * so the cache and the bot are still updated.
     */
    private void updateDataJson(JSONObject dataJson) throws Exception {
        LOGGER.log(Level.FINE, "Going to update dataJson {0}", dataJson);
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        synchronized (DATAMAP) {
            DATAMAP.put(helpdeskId, dataJson);
        }
        // Writes to the Kryo file that readParserDataJson later reads for delta builds and
        // restarts.
        writeParserDataJson(dataJson);
        initializeNLBot(dataJson);
    }

    /**
     * Ensures the target holds an array or object under the key, then merges in the module's
     * value. Arrays gain only values not already present, checked against a snapshot, and objects
     * are copied key by key with overwrite. If the existing value is of the other type, the merge
     * throws and is only logged.
     */
    private void appendModuleProperties(JSONObject emailParserJson, JSONObject moduleJson, String key, boolean isArray) {
        try {
            if (!emailParserJson.has(key)) {
                emailParserJson.put(key, isArray ? new JSONArray() : new JSONObject());
            }

            if (moduleJson.has(key)) {
                if (isArray) {
                    JSONArray moduleJsonArray = moduleJson.optJSONArray(key);
                    JSONArray emailParserJsonArray = emailParserJson.optJSONArray(key);
                    List<Object> emailParserJsonArrayList = emailParserJsonArray.toList();
                    for(Object value: moduleJsonArray) {
                        if(!emailParserJsonArrayList.contains(value)) {
                            emailParserJsonArray.put(value);
                        }
                    }
                } else {
                    JSONObject moduleJsonObject = moduleJson.optJSONObject(key);
                    JSONObject emailParserJsonObject = emailParserJson.optJSONObject(key);
                    moduleJsonObject.keys().forEachRemaining(jsonKey -> emailParserJsonObject.put(jsonKey, moduleJsonObject.opt(jsonKey)));
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in appendModuleProperties", ex);
        }
    }

    /**
     * Hook returning action maps keyed by action name; the base version is empty, so
     * executeZiaParserOperations performs nothing.
     */
    public Map<String, Map<String, Object>> supportedActions() {
        return new LinkedHashMap<>();
    }

    /**
     * Hook returning one action's map keyed by the ACTION_ constants. The base version returns
     * null.
     */
    public Map<String, Object> getActionMapDetailsFromString(String actionInternalName) {
        return null;
    }

    /**
     * Hook returning the module's supported fields. The base version returns an empty map.
     */
    public HashMap<String, String> supportedFields(boolean getFromCache) {
        return new HashMap<>();
    }

    /**
     * Special keys are the keyword keys that also appear in the "request" data section, minus
     * technician, then adjusted by the custom data. With keys {subject, priority, technician} and
     * data {priority, technician, status}, the start is [priority]. include ["status"] gives
     * [priority, status]; exclude ["priority"] then gives [status].
     */
    @SuppressWarnings("unchecked")
    protected JSONArray getSplKeys(JSONObject moduleJson, JSONObject customData) {
        JSONArray splkeys = new JSONArray();
        List<String> splKeysArray = new ArrayList<>();

        JSONObject keysJson = moduleJson.optJSONObject("keys");
        // The data section is always read under "request", whatever getModule returns.
        JSONObject dataJson = moduleJson.optJSONObject("request");

        Set keys = keysJson.keySet();
        Set dataKeys = dataJson.keySet();

        for (Object key : keys){
            if(dataKeys.contains(key))
                splKeysArray.add((String)key);
        }

        // technician is removed before the custom include list is applied, so listing it in
        // "include" can add it back.
        splKeysArray.remove("technician");

        if (!customData.isEmpty() && customData.has("splkeys")) {
            try {
                JSONArray includeArray = customData.optJSONObject("splkeys").optJSONArray("include");
                JSONArray excludeArray = customData.optJSONObject("splkeys").optJSONArray("exclude");
                try{
                    // An include is added only if absent, not a multi-select custom field, and
                    // present in the data section.
                    if(includeArray != null && !includeArray.isEmpty()) {
                        for(Object include: includeArray) {
                            String includeKey = (String) include;
                            boolean isUDFMultiSelect = ZiaParser.getInstance(getModule()).isUDFMultiSelect(includeKey);
                            // Multi select custom fields are not added as special keys
                            if(!splKeysArray.contains(includeKey) && !isUDFMultiSelect && dataKeys.contains(includeKey)) {
                                splKeysArray.add(includeKey);
                            }
                        }
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }

                try{
                    // Exclusions run after inclusions, so a key in both lists ends up excluded.
                    if(excludeArray != null && !excludeArray.isEmpty()) {
                        for(Object exclude: excludeArray) {
                            splKeysArray.remove((String) exclude);
                        }
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            } catch (JSONException ex) {
                LOGGER.log(Level.SEVERE, "Exception in getting the splkeys from custom data", ex);
            }
        }
        splkeys.putAll(splKeysArray);
        return splkeys;
    }

    /**
     * Half words start as requester and technician; the custom data "include" list adds missing
     * entries and "exclude" removes entries afterwards, so exclude wins. The moduleJson argument
     * is not read.
     */
    @SuppressWarnings("unchecked")
    protected JSONArray getHalfWords(JSONObject moduleJson, JSONObject customData) {
        JSONArray halfwords = new JSONArray();
        List<String> halfwordsList = new ArrayList<>();

        halfwordsList.add("requester");
        halfwordsList.add("technician");

        if (!customData.isEmpty() && customData.has("halfwords")) {
            try {
                JSONArray includeArray = customData.optJSONObject("halfwords").optJSONArray("include");
                JSONArray excludeArray = customData.optJSONObject("halfwords").optJSONArray("exclude");
                try{
                    if(includeArray != null && !includeArray.isEmpty()) {
                        for(Object include: includeArray) {
                            if(!halfwordsList.contains((String) include)) {
                                halfwordsList.add((String) include);
                            }
                        }
                    }
                }catch(Exception ex) {
                    ex.printStackTrace();
                }

                try{
                    if(excludeArray != null && !excludeArray.isEmpty()) {
                        for(Object exclude: excludeArray) {
                            halfwordsList.remove((String) exclude);
                        }
                    }
                }catch(Exception ex) {
                    ex.printStackTrace();

                }
            } catch (JSONException ex) {
                LOGGER.log(Level.SEVERE, "Exception in getting the halfwords from custom data", ex);
            }
        }
        halfwords.putAll(halfwordsList);
        return halfwords;
    }

    /**
     * Path of the form <PARSER_HOME>/<module>_custom_data_<helpdeskId>.json, with the module name
     * lowercased.
     */
    protected String getCustomDataFilePath() {
        return PARSER_HOME + File.separator + getModule().toLowerCase() + "_custom_data_" + MDHThreadLocal.getHelpdesk() + ".json";
    }

    /**
     * Returns an empty object when the file is missing or unreadable, which callers test with
     * isEmpty.
     */
    protected JSONObject getParserCustomData() {
        try {
            File parserCustomDataFile = new File(getCustomDataFilePath());
            if (parserCustomDataFile.exists()) {
                return CommonUtil.getInstance().readJSONFile(parserCustomDataFile.getCanonicalPath());
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading the parser custom data", ex);
        }
        return new JSONObject();
    }

    /**
     * Uses the first admin id; an empty list or any lookup error falls back to user id 1.
     */
    protected Long getUserIdForAPI() {
        Long userId;
        try {
            // get(0) throws on an empty list, which the catch turns into the fallback.
            userId = MailUtilities.getInstance().getSDAdmins().get(0);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception is getting the userId", ex);
            userId = 1L;
        }
        return userId;
    }

    /**
     * Returns null when the lookup fails.
     */
    public List<String> getSupportedModules() {
        List<String> supportedModules = null;
        try {
            supportedModules = AIUtil.getPredictionSupportedModules("parser");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in getSupportedModules", ex);
        }
        LOGGER.log(Level.FINE, "Supported modules::{0}", supportedModules);
        return supportedModules;
    }

    /**
     * False also when a bot build failed and null was stored for this helpdesk.
     */
    public boolean isBotInitialised() {
        return getNLBot() != null;
    }

    /**
     * Reverse lookup in a map of display value to id. With {"site":{"North":7}}, property "site"
     * and id 7 give "North". Returns null when the property or id is absent; a non-numeric value
     * throws ClassCastException to the caller.
     */
    String getValueFromDataJson(JSONObject moduleDataJson, String property, Long id) {
        JSONObject dataPropertyJson = moduleDataJson.optJSONObject(property);
        if(dataPropertyJson != null) {
            String value = null;
            Iterator<?> keys = dataPropertyJson.keys();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                // The stored Number is compared as a long, so an Integer 7 still matches id 7.
                if (((Number) dataPropertyJson.get(key)).longValue() == id) {
                    value = key;
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Hook for the $PredictedDetails text of the acknowledgement; the base version returns "".
     */
    public String getPredictedJsonAsString(ParserBean bean) {
        return "";
    }

    /**
     * Hook for the $NotPerformedDetails text; an empty result is shown as "None".
     */
    public String getUnappliedJsonAsString(JSONObject predictedJson) {
        return "";
    }

    /**
     * Hook for the $PerformedDetails text; an empty result is shown as "None".
     */
    public String getPerformedJsonAsString(ParserBean parserBean) {
        return "";
    }

    /**
     * Applies a mail's parsed commands. It authorizes and finds the entity, executes properties
     * and operations, and maps the resulting code through handleErrorCode. An acknowledgement is
     * sent afterwards in every case. Returns true when the mail needs no further processing;
     * otherwise the failure hook runs and the caller continues normal mail handling.
     */
    public boolean handleZiaParserCommandsForMail(IncomingMail incomingMail, HashMap transientMap, EntityBeanObject entityBeanObject) {
        LOGGER.log(Level.INFO, "Inside handleZiaParserCommands");
        boolean emailCommandCompleted = false;
        // 424 is the default code; handleErrorCode treats it as "continue with normal flow".
        int errorCode = 424;
        FetcherException fetcherException = null;
        try {
            // A mail with neither properties nor operations ends here. The FetcherException it
            // throws is caught by the outer catch, so the method returns false.
            if(!incomingMail.hasZiaParserProperties() && !incomingMail.hasZiaParserOperations()) {
                throw new FetcherException("Neither properties nor actions found in Zia parser : " + incomingMail.getEmailCommands(), null, 424);
            } else {
                try {
                    // An authorization failure moves all predicted properties and actions to
                    // failure. The code stays 424, and nothing is executed.
                    authorizeAndSetEntityId(incomingMail, transientMap, entityBeanObject);
                } catch(FetcherException ex) {
                    if(incomingMail.hasZiaParserProperties()) {
                        incomingMail.getParserBean().movePropertiesToFailure();
                    }
                    if(incomingMail.hasZiaParserOperations()) {
                        incomingMail.getParserBean().moveActionsToFailure();
                    }
                    fetcherException = ex;
                }
                if(fetcherException == null) {
                    try {
                        // A non-null entity id means an existing entity is updated; otherwise one
                        // is created first.
                        errorCode = executeZiaParserCommandsForMail(incomingMail, transientMap, entityBeanObject, incomingMail.getParserBean().entityId != null);
                    } catch (FetcherException fe) {
                        // Credentials are flushed right away on failure, and again in the finally
                        // block.
                        AuthUtil.flushCredentials();
                        fetcherException = fe;
                        errorCode = fe.getErrorCode();
                    }
                }
                // Reached on both paths: after an authorization failure or a failed execution, the
                // exception is passed along for logging.
                emailCommandCompleted = handleErrorCode(errorCode, fetcherException, incomingMail);
            }
        } catch(Exception ex) {
            LOGGER.log(Level.INFO, "Going to proceed normal flow due to unknown exception", ex);
        } finally {
            // Flushes credentials and sends the acknowledgement whatever happened above, including
            // unexpected exceptions.
            AuthUtil.flushCredentials();
            sendAcknowledgement(incomingMail);
        }
        // Runs the failure hook whenever the command was not completed, including after unexpected
        // exceptions.
        if(!emailCommandCompleted) {
            handleParserCommandFailure(incomingMail);
        }
        return emailCommandCompleted;
    }

    /**
     * 424 leaves the mail for normal flow. 425 and 426 mark it completed and add the mail as a
     * conversation on the entity: 425 after a failure, 426 after success on an existing entity.
     * 427 marks it completed with nothing added. Any other code is logged as a failure and not
     * completed.
     */
    private boolean handleErrorCode(int errorCode, FetcherException fes, IncomingMail incomingMail) {
        boolean emailCommandCompleted = false;

        if (errorCode == 424) {
            LOGGER.log(Level.INFO, "Going to proceed with normal flow due to exception", fes);
        } else if (errorCode == 425 || errorCode == 426) {
            Long entityId = incomingMail.getParserBean().entityId;

            // Completed even for 425: the mail is kept as a conversation instead of going through
            // normal flow.
            emailCommandCompleted = true;

            if (errorCode == 425) {
                String errorMsg = fes != null ? fes.getMessage() : "";
                LOGGER.log(Level.INFO, "Zia parser commands failed - {0}. So, adding as conversation for #{1}", new Object[] {errorMsg, entityId});
                LOGGER.log(Level.SEVERE, "Failure in zia parser commands. But add conversation", fes);
            } else {
                LOGGER.log(Level.INFO, "Zia parser commands completed. Going to add conversation for #{0}", entityId);
            }

            // A failure to add the conversation is logged but does not change the completed
            // result.
            try {
                addConversation(incomingMail);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Failure in adding conversation", ex);
            }
        } else if(errorCode == 427) {
            // 427 is returned when the entity was created from the mail, so no conversation is
            // added.
            LOGGER.log(Level.INFO, "Zia parser commands completed");
            emailCommandCompleted = true;
        } else {
            LOGGER.log(Level.SEVERE,"Failure in executing zia parser commands", fes);
        }
        return emailCommandCompleted;
    }

    /**
     * Sends the reply to the sender when acknowledgements are enabled. A template is chosen, its
     * placeholders are filled from the sender's name and the prediction, and it is sent. With an
     * entity id it goes as a request notification; otherwise it goes as a plain mail that is then
     * recorded. Each placeholder is filled in its own try, so one failure leaves only that
     * placeholder unreplaced.
     */
    private void sendAcknowledgement(IncomingMail incomingMail){
        try{
            // Nothing is sent, not even the no-prediction notice, when acknowledgements are
            // disabled in the email command config.
            if(!EmailCommandConfig.getEmailCommandConfig().isZpAckEnabled()) {
                return;
            }

            ParserBean bean = incomingMail.getParserBean();
            JSONObject predictedJson;
            Long entityId;
            if(bean != null) {
                predictedJson = bean.predictedJson;
                entityId = bean.entityId;
            } else {
                predictedJson = new JSONObject();
                entityId = null;
            }

            // A missing bean gives an empty prediction, which selects the request module and the
            // no-prediction template.
            String module = predictedJson.has("module") ? predictedJson.getString("module") : "request";

            String templateName = "zia_parser_ack";

            // With empty or absent "properties" and "operations", for example a prediction of {},
            // the no-prediction template is used.
            if( (!predictedJson.has("properties") || predictedJson.optJSONObject("properties").isEmpty())
                    && (!predictedJson.has("operations") || predictedJson.optJSONArray("operations").isEmpty())){
                templateName = "zia_parser_nopredic_ack";
            }

            String notificationType = templateName;

            String contentType = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()?"text/html":"text/plain";

            // Subject and body come from the notification config for the chosen template.
            String subject = NotificationFactory.getInstance().getNotificationConfigEntry(templateName, "SUBJECT");
            String description = NotificationFactory.getInstance().getNotificationConfigEntry(templateName, "CONTENT");
            DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(incomingMail.userId);
            Row aaaRow = userDO.getRow("AaaUser");
            Row sdUserRow = userDO.getRow("SDUser");

            if(description.contains("$FirstName")){
                try {
                    String firstName = ApprovalReminderUtil.getInstance().getFirstName(sdUserRow);
                    // quoteReplacement keeps a '$' or '\' in a name from being read as a regex
                    // group reference.
                    description = RegExUtils.replaceAll(description, "\\$FirstName", Matcher.quoteReplacement(firstName));
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception in replacing $FirstName", ex);
                }
            }

            if(description.contains("$MiddleName")){
                try {
                    String middleName = ApprovalReminderUtil.getInstance().getMiddleName(sdUserRow);
                    description = RegExUtils.replaceAll(description, "\\$MiddleName", Matcher.quoteReplacement(middleName));
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception in replacing $MiddleName", ex);
                }
            }

            if(description.contains("$LastName")){
                try {
                    String lastName = ApprovalReminderUtil.getInstance().getLastName(sdUserRow);
                    description = RegExUtils.replaceAll(description, "\\$LastName", Matcher.quoteReplacement(lastName));
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception in replacing $LastName", ex);
                }
            }

            if(description.contains("$FullName")){
                try {
                    String fullName = ApprovalReminderUtil.getInstance().getFullName(aaaRow);
                    description = RegExUtils.replaceAll(description, "\\$FullName", Matcher.quoteReplacement(fullName));
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception in replacing $FullName", ex);
                }
            }

            if(description.contains("$EntityID")){
                try {
                    // The value is either digits or "null", neither of which has regex specials,
                    // so no quoting is needed.
                    description = RegExUtils.replaceAll(description, "\\$EntityID", String.valueOf(entityId));
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception in replacing $EntityID", ex);
                }
            }

            if(description.contains("$PredictedDetails")){
                try {
                    String predictedDetails = ZiaParser.getInstance(module).getPredictedJsonAsString(bean);
                    // For HTML mail, newlines in the details become <br> so the line breaks stay
                    // visible.
                    predictedDetails = "text/html".equals(contentType) ? RegExUtils.replaceAll(predictedDetails, "\n", "<br>"): predictedDetails;
                    description = RegExUtils.replaceAll(description, "\\$PredictedDetails", Matcher.quoteReplacement(predictedDetails));
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception in replacing $PredictedDetails", ex);
                }
            }

            if(description.contains("$PerformedDetails")){
                try {
                    String predictedDetails = ZiaParser.getInstance(module).getPerformedJsonAsString(bean);
                    // Empty details become "None". $PredictedDetails has no such substitution.
                    if(predictedDetails.isEmpty()){
                        predictedDetails = "None";
                    }
                    predictedDetails = "text/html".equals(contentType) ? RegExUtils.replaceAll(predictedDetails, "\n", "<br>") : predictedDetails;
                    description = RegExUtils.replaceAll(description, "\\$PerformedDetails", Matcher.quoteReplacement(predictedDetails));
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception in replacing $PerformedDetails", ex);
                }
            }

            if(description.contains("$NotPerformedDetails")){
                try {
                    String notPredictedDetails = ZiaParser.getInstance(module).getUnappliedJsonAsString(predictedJson);
                    if(notPredictedDetails.isEmpty()){
                        notPredictedDetails = "None";
                    }
                    notPredictedDetails = "text/html".equals(contentType) ? RegExUtils.replaceAll(notPredictedDetails, "\n", "<br>") : notPredictedDetails;
                    description = RegExUtils.replaceAll(description, "\\$NotPerformedDetails", Matcher.quoteReplacement(notPredictedDetails));
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception in replacing $NotPerformedDetails", ex);
                }
            }

            try {
                // Acknowledgements are always threaded as request notifications, whatever the
                // predicted module.
                String parentEntity = "request";

                // With an entity, the notification API sends the reply, marked as a system
                // notification and set in reply to the incoming message.
                if(entityId != null) {
                    NotificationTransientObject transientObject = NotificationV3APIUtil.getInstance(parentEntity).getDefaultTransientForNotification(parentEntity, entityId);
                    HashMap transientMap = new HashMap<>();
                    transientObject.setIsSystemNotification(true);
                    transientObject.setInReplyTo(incomingMail.getMessageId());
                    transientMap.put("notification_transient_object", transientObject);
                    NotificationV3APIUtil.getInstance().sendNotificationsUsingAPI(subject, description, parentEntity, true, entityId, Entity.getByName("request_notification"),
                            notificationType, incomingMail.getFromAddress(), contentType, null, "E-Mail", null, transientMap);
                } else {
                    // Without an entity there is no request to thread on, so a plain mail is sent
                    // to the sender's address.
                    OutgoingMailBuilder builder = new OutgoingMailBuilder();

                    OutgoingMail mail = builder.setTitle(subject)
                            .setDescription(description)
                            .setToAddress(incomingMail.getFromAddress())
                            .setContentType(contentType)
                            .setSystemNotification(true)
                            .setInReplyTo(incomingMail.getMessageId())
                            .setNotificationType(notificationType)
                            .buildForNotification();

                    String messageId = MailSender.getInstance().sendMail(mail);

                    // The same builder is reused so the stored record carries the sent message id,
                    // the creation time and the system user as sender.
                    mail = builder.setMessageId(messageId)
                            .setNotificationType(notificationType)
                            .setCreatedTime(System.currentTimeMillis())
                            .setSenderId(MDHUsers.getInstance().getSystemUser()).buildForNotification();

                    NotificationFactory.getInstance().populateNotificationTable(mail);
                }

            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception in sending the acknowledgement mail", ex);
            }
        }catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in sending the acknowledgement mail", ex);
        }
    }

    /**
     * Returns only the AaaUser FIRST_NAME of the user, or "" when the row is missing, the value is
     * null or the lookup fails.
     */
    public String getFullName(Long userId){
        String name = "";
        try {
            DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
            Row aaaUserRow = userDO.getRow("AaaUser");
            if(aaaUserRow!=null){
                name = (String)aaaUserRow.getString("FIRST_NAME");
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        name = name==null?"":name;
        return name;
    }

    /**
     * Hook that adds the mail as a conversation; it does nothing in the base class.
     */
    protected void addConversation(IncomingMail incomingMail) throws Exception {
    }
    
    /**
     * Hook run when the mail command was not completed; it does nothing in the base class.
     */
    protected void handleParserCommandFailure(IncomingMail incomingMail) {
    }

    /**
     * Hook that authorizes the sender and sets the entity id on the bean; the base version accepts
     * every mail.
     */
    protected void authorizeAndSetEntityId(IncomingMail incomingMail, HashMap transientMap, EntityBeanObject entityBeanObject) throws FetcherException {}

    /**
     * Applies properties, then operations. A property failure is tolerated only when the entity
     * already exists and there are operations to run; otherwise pending actions move to failure
     * and the exception propagates. Returns 427 for a created entity and 426 for an existing one.
     * The bean is persisted in every case.
     */
    private int executeZiaParserCommandsForMail(IncomingMail incomingMail, HashMap transientMap, EntityBeanObject entityBeanObject, boolean hasEntityId) throws FetcherException {
        try {
            try {
                executeZiaParserProperties(incomingMail, transientMap, entityBeanObject, hasEntityId);
            } catch (FetcherException fe) {
                // Operations on an existing entity still make sense after a failed edit, so they
                // continue.
                if(hasEntityId && incomingMail.hasZiaParserOperations()){
                    LOGGER.log(Level.SEVERE, "Exception in executing edit entity. Continue with entity operations", fe);
                } else {
                    if(incomingMail.hasZiaParserOperations()) {
                        incomingMail.getParserBean().moveActionsToFailure();
                    }
                    throw fe;
                }
            }
            // Called with the bean's entity id, which the create path may have filled in.
            executeZiaParserOperations(incomingMail.getParserBean());
            if(!hasEntityId) {
                return 427;
            } else {
                return 426;
            }
        } finally {
            // Runs even when an exception propagates, so partial successes and failures are still
            // stored.
            ZiaParserNotificationUtil.getInstance().persistInDB(incomingMail.getParserBean());
        }
    }

    /**
     * Without an entity id an entity is always created, even with no properties. With one, it is
     * edited only if properties were predicted.
     */
    private void executeZiaParserProperties(IncomingMail incomingMail, HashMap transientMap, EntityBeanObject entityBeanObject, boolean hasEntityId) throws FetcherException {
        if(!hasEntityId) {
            JSONObject resultJson = null;
            try {
                resultJson = addEntityForMail(incomingMail, transientMap, entityBeanObject);
            } finally {
                // Set in finally, so the bean records a create attempt even when creation failed;
                // the result may then be null.
                incomingMail.getParserBean().setEntityCreateOperation(true);
                incomingMail.getParserBean().populateProperties(resultJson);
            }
        } else if(incomingMail.hasZiaParserProperties()) {
            JSONObject resultJson = null;
            try {
                // The edit result, or null on failure, is recorded in the bean.
                resultJson = editEntityForMail(incomingMail, transientMap, entityBeanObject);
            } finally {
                incomingMail.getParserBean().populateProperties(resultJson);
            }
        }
    }

    /**
     * Hook that creates the entity from the mail and returns the result JSON; the base version
     * returns null.
     */
    protected JSONObject addEntityForMail(IncomingMail incomingMail, HashMap transientMap, EntityBeanObject entityBeanObject) throws FetcherException {
        return null;
    }

    /**
     * Hook that edits the entity from the mail and returns the result JSON; the base version
     * returns null.
     */
    protected JSONObject editEntityForMail(IncomingMail incomingMail, HashMap transientMap, EntityBeanObject entityBeanObject) throws FetcherException {
        return null;
    }

    /**
     * Hook to load the parsed properties into the entity bean; it does nothing in the base class.
     */
    protected void loadZiaParserPropertiesIntoBean(IncomingMail incomingMail, HashMap transientMap, EntityBeanObject entityBeanObject) throws Exception {}

    /**
     * Groups the predicted operations by action name, then executes them; nothing happens if there
     * are none.
     */
    protected void executeZiaParserOperations(ParserBean parserBean) {
        JSONArray operations = parserBean.getPredictedJson().optJSONArray("operations");
        if(operations != null && !operations.isEmpty()) {
            Map<String, JSONArray> operationsList = getOperationsVsDataMap(operations);
            executeZiaParserOperations(operationsList, parserBean);
        }
    }

    /**
     * Walks supportedActions in its own order, not the prediction order, and runs every data
     * object of each matching action. Predicted actions missing from supportedActions are never
     * run.
     */
    protected void executeZiaParserOperations(Map<String, JSONArray> operationsMap, ParserBean parserBean) {
        supportedActions().forEach((name, actionMap) -> {
            String operation = (String) actionMap.get(ZiaParser.ACTION_NAME);
            if(operationsMap.containsKey(operation)) {
                JSONArray operationArray = operationsMap.get(operation);
                for(Object o : operationArray) {
                    // Receives the key from supportedActions, while the lookup above uses its
                    // ACTION_NAME entry.
                    perform(parserBean, name, (JSONObject) o);
                }
            }
        });
    }

    /**
     * Normalizes operations to action name → array of data objects. ["close",
     * {"notes":{"value":"x"}}, {"share":"y"}] becomes close→[{"close":""}], notes→[{"value":"x"}],
     * share→[{"share":"y"}]. Repeats of one action share an array in prediction order.
     */
    protected Map<String, JSONArray> getOperationsVsDataMap(JSONArray operations) {
        Map<String, JSONArray> operationsList = new HashMap<>();
        if(operations != null && !operations.isEmpty()) {
            operations.forEach(operation -> {
                JSONObject data = null;
                String action = null;
                if(operation instanceof JSONObject) {
                    JSONObject operationJson =  (JSONObject) operation;
                    // Only the first key of an operation object is used as its action.
                    action = operationJson.keys().next();
                    Object value = operationJson.opt(action);
                    if(value instanceof String) {
                        data = new JSONObject().put(action, value);
                    } else if(value instanceof JSONObject) {
                        data = (JSONObject) value;
                    }
                } else if(operation instanceof String) {
                    action = (String) operation;
                    // A bare name gets a data object holding itself with an empty value, so every
                    // action has a JSONObject to pass on.
                    data = new JSONObject().put((String) operation, "");
                }

                if(action != null) {
                    // Repeated actions append to the same array instead of replacing it.
                    JSONArray actionArray = operationsList.containsKey(action) ? operationsList.get(action) : new JSONArray();
                    actionArray.put(data);
                    operationsList.put(action, actionArray);
                }
            });
        }
        return operationsList;
    }
    /**
     * Hook for sample sentences; the base version returns an empty array.
     */
    public JSONArray getSampleSentences() {
        return new JSONArray();
    }

    /**
     * Names the zip parser_debug_<day-month-year-hour-minute-second>.zip using a 12-hour hour
     * field.
     */
    protected String getParserDebugFileName(){
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy-hh-mm-ss");
        String suffix = sdf.format(new Date());
        return "parser_debug_"+suffix+".zip";
    }

    /**
     * Builds a support zip and streams it in the response. It contains the current parser data as
     * pretty JSON, each supported module's custom data file and the support zip files. Files that
     * do not exist are skipped. Any failure writes a plain failure message to the response
     * instead.
     */
    public void dumpDebugFile(HttpServletRequest request, HttpServletResponse response){
        try {
            String destFolder = PARSER_HOME;
            // Ensures the folder exists before the temporary JSON and the zip are written into it.
            new File(destFolder).mkdirs();
            List<File> toBeDeletedFiles = new ArrayList<>();
            List<File> fileNames = new ArrayList<>();
            try {

                JSONObject parserJson = getParserJson();
                if (parserJson != null) {
                    // This temporary JSON is listed for deletion, unlike the custom data and
                    // support files, which are only read.
                    String fileName = destFolder + File.separator + "parser_data_" + MDHThreadLocal.getHelpdesk() + ".json";
                    File jsonFile = new File(fileName);
                    try (FileOutputStream fos = new FileOutputStream(jsonFile)) {
                        fos.write(parserJson.toString(4).getBytes());
                    }
                    toBeDeletedFiles.add(jsonFile);
                }

                // getSupportedModules may return null; the loop would then throw into the outer
                // catch, and the failure message is sent.
                for (String module: getSupportedModules()) {
                    String filepath = ZiaParser.getInstance(module).getCustomDataFilePath();
                    File customFile = new File(filepath);
                    fileNames.add(customFile);
                }

                // Support zip files are included on every call, so the file list is usually
                // non-empty even without trained data.
                File[] supportZipFiles = SupportZipUtil.getInstance().getSupportZipFiles();
                fileNames.addAll(Arrays.asList(supportZipFiles));
                fileNames.addAll(toBeDeletedFiles);

                if (!fileNames.isEmpty()) {
                    String zipFileName = destFolder + File.separator + getParserDebugFileName();
                    File debugFile = new File(zipFileName);
                    // The zip path is resolved canonically and must lie inside PARSER_HOME before
                    // anything is written.
                    if (!debugFile.getCanonicalPath().startsWith(new File(ZiaParser.PARSER_HOME).getCanonicalPath())) {
                        throw new Exception("Possible ZipSlip vulnerability");
                    }

                    {
                        // Files are added to the zip one by one, using deflate at normal level.
                        ZipFile zipFile = new ZipFile(zipFileName);
                        ZipParameters parameters = new ZipParameters();
                        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
                        parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

                        // Missing files, such as a module without custom data, are skipped.
                        for (File jsonFile : fileNames) {
                            if (jsonFile.exists()) {
                                zipFile.addFile(jsonFile, parameters);
                            }
                        }
                    }

                    // If no file existed, no zip is created, and the failure message is sent
                    // instead.
                    if(debugFile.exists()) {
                        toBeDeletedFiles.add(debugFile);
                        try {
                            TestMailServlet.downloadFile(debugFile, request, response);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            printFailureResponse(response);
                        }
                    } else {
                        printFailureResponse(response);
                    }
                } else {
                    printFailureResponse(response);
                }
            }finally {
                // Deletes only the temporary JSON and the zip; a failed delete is logged and the
                // rest continue.
                for (File jsonFile: toBeDeletedFiles) {
                    try {
                        jsonFile.delete();
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "Failed to delete file :: {0}", jsonFile.getName());
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while creating debug file", ex);
            printFailureResponse(response);
        }
    }

    /**
     * Writes a plain-text failure message to the response.
     */
    private void printFailureResponse( HttpServletResponse response) {
        MailUtilities.writeResponse(response, "Failed to generate the debug file. Kindly contact support");
    }

    /**
     * Hook that carries out one action; it does nothing in the base class.
     */
    @Override
    public void performAction(ParserBean parserBean, String actionName, JSONObject actionJson) throws Exception {

    }

    /**
     * Records the action as performed in the bean.
     */
    @Override
    public void postSuccess(ParserBean parserBean, String actionName, JSONObject actionJson) {
        parserBean.populateActions(actionName, actionJson);
    }

    /**
     * Records the action as failed in the bean.
     */
    @Override
    public void postFailure(ParserBean parserBean, String actionName, JSONObject actionJson) {
        parserBean.populateFailureActions(actionName, actionJson);
    }

    /**
     * Builds a localized one-line description of an action for acknowledgements. Each case reads
     * the action JSON in the shape appendValues produces. A null or unrecognized action name gives
     * "".
     */
    @Override
    public String explainAction(String actionName, JSONObject actionJson){
        String explanation = "";

        if(actionName != null) {

            switch (actionName) {

                case ADDNOTE: {

                    StringBuilder sb = new StringBuilder();
                    // Note text, then " @name" for each mention; the mention ids are resolved
                    // through getFullName.
                    sb.append(SDResourceBundle.getI18nMsg("zia.parser.action.notes", new String[]{actionJson.optString("value")}));

                    try{
                        if(actionJson.has("mention")){
                            JSONArray mentionArray = actionJson.optJSONArray("mention");
                            for(Object mentionObj:mentionArray){
                                JSONObject mentionJson = (JSONObject) mentionObj;
                                Long userId = mentionJson.optLong("id");
                                // Only the first name is shown, because getFullName returns
                                // FIRST_NAME.
                                String name = getFullName(userId);
                                sb.append(" @").append(name);
                            }
                        }
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "Exception in notes -> explainAction", ex);
                    }

                    explanation = sb.toString();
                }
                break;

                // Chooses between three messages: task2 for a technician without text, task for
                // text without a technician, task3 for both. Neither gives "". A technician id of
                // 0 counts as absent.
                case ADDTASK: {

                    String task = "";
                    try {
                        String taskValue = actionJson.optString( "value" );
                        String technicianName = "";

                        if( actionJson.has( "technician" )) {

                            Long userId = actionJson.optJSONObject( "technician" ).optLong( "id" );

                            // optLong gives 0 when the id is missing, so that case skips the name
                            // lookup.
                            if( userId != 0L ) {
                                technicianName = getFullName( userId );
                            }

                        }

                        StringBuilder sb = new StringBuilder();

                        // When the text is empty, a technician name alone selects task2.
                        if( taskValue.isEmpty() && ! technicianName.isEmpty()) {
                            sb.append( SDResourceBundle.getI18nMsg( "zia.parser.action.task2", new Object[] { technicianName } ) );
                        } else if ( technicianName.isEmpty() && ! taskValue.isEmpty()) {
                            sb.append( SDResourceBundle.getI18nMsg( "zia.parser.action.task", new String[] { taskValue }));
                        } else if ( ! technicianName.isEmpty() ) {
                            sb.append( SDResourceBundle.getI18nMsg( "zia.parser.action.task3", new String[] { taskValue, technicianName } ));
                        }

                        task = sb.toString();
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "Exception in Task -> explainAction", ex);
                    }

                    explanation = task;
                }
                break;

                case ADDRESOLUTION:
                    explanation = SDResourceBundle.getI18nMsg("zia.parser.action.resolution", new String[]{actionJson.optString("value")});
                    break;

                // Shows the reminder text, and when the time parses, " at " followed by the time
                // in the current user's date format. The time is the "from" timestamp read as
                // epoch milliseconds.
                case ADDREMINDER: {
                    StringBuilder sb = new StringBuilder();

                    String time = "";
                    String formattedTime = null;
                    if (actionJson.has("time")) {
                        JSONObject timeJson = actionJson.getJSONObject("time");
                        // With no time match, time is an empty object, so no time is shown.
                        time = timeJson.has("timestamp") ? timeJson.getJSONObject("timestamp").optString("from") : "";
                    }
                    if (!time.isEmpty()) {
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat(ResourcesUtil.getInstance().getUserDateFormat(ServiceDeskUtil.getInstance().getUserId()));
                            // A non-numeric timestamp is logged, and the reminder is described
                            // without a time.
                            formattedTime = sdf.format(Long.parseLong(time));
                        } catch (Exception ex) {
                            LOGGER.log(Level.SEVERE, "Exception in Reminder -> explainAction", ex);
                        }
                    }
                    // The formatted time is appended only if formatting succeeded.
                    sb.append(actionJson.optString("value")).append(" ").append(formattedTime != null ? SDResourceBundle.getI18nMsg("sdp.common.at") + " " + formattedTime : "");

                    // The text built so far becomes the argument of the reminder message.
                    sb = new StringBuilder().append(SDResourceBundle.getI18nMsg("zia.parser.action.reminder", new String[]{sb.toString()}));

                    explanation = sb.toString();
                }
                break;

                // A worklog shows its time range only when the timestamp is flagged isDiff and
                // both ends parse as epoch milliseconds; otherwise only its text is shown.
                case ADDWORKLOG: {
                    StringBuilder sb = new StringBuilder();
                    String worklogValue = actionJson.optString("value");
                    String fromTime = null;
                    String toTime = null;
                    if(actionJson.has("time")){
                        JSONObject timeJson = actionJson.getJSONObject("time");
                        JSONObject timeStamp = timeJson.has("timestamp") ? timeJson.getJSONObject("timestamp") : null;

                        // Without isDiff, or without a "timestamp", fromTime stays null and the
                        // plain form is used.
                        if(timeStamp != null && timeStamp.optBoolean("isDiff")){
                            try {
                                String fromtimeStamp = timeStamp.optString("from");
                                String totimeStamp = timeStamp.optString("to");
                                SimpleDateFormat sdf = new SimpleDateFormat(ResourcesUtil.getInstance().getUserDateFormat(ServiceDeskUtil.getInstance().getUserId()));
                                fromTime = sdf.format(Long.parseLong(fromtimeStamp));
                                toTime = sdf.format(Long.parseLong(totimeStamp));
                            }catch(Exception ex){
                                LOGGER.log(Level.SEVERE, "Exception in Worklog -> explainAction", ex);
                            }
                        }
                    }

                    // The range is built as a separate message and appended to the worklog text.
                    if(fromTime!=null){
                        sb.append(SDResourceBundle.getI18nMsg("zia.parser.action.worklog", new String[]{worklogValue+" "+SDResourceBundle.getI18nMsg("zia.parser.action.worklog1", new String[]{fromTime,toTime})}));

                    } else{
                        sb.append(SDResourceBundle.getI18nMsg("zia.parser.action.worklog", new String[]{worklogValue}));
                    }
                    explanation = sb.toString();
                }
                break;

                // Adds one line per share field, as "Label - a,b", then wraps the lines in the
                // share message and trims the outer whitespace. An exception part way leaves only
                // the lines built so far, without the wrapper.
                case SHAREREQUEST: {
                    StringBuilder sb = new StringBuilder();

                    try{
                        for(String field: SHARE_REQUEST_FIELDS){
                            // Parts are split on ':' and read by index, so every entry needs at
                            // least three parts.
                            String[] fieldKeys = field.split(":");
                            String parserField = fieldKeys[0];
                            String fieldDisplayI18nKey = fieldKeys[2];

                            String commaSeparatedValue = getCommaSeparatedValues(parserField,actionJson);

                            if(!commaSeparatedValue.isEmpty()){
                                sb.append("\n").append(SDResourceBundle.getI18nMsg(fieldDisplayI18nKey)).append(" - ").append(commaSeparatedValue);
                            }
                        }

                        // The lines are inserted into the share message as a single argument.
                        sb = new StringBuilder().append(SDResourceBundle.getI18nMsg("zia.parser.action.share",new String[]{sb.toString()}));

                    } catch(Exception ex){
                        LOGGER.log(Level.SEVERE, "Exception in Share -> explainAction", ex);
                    }

                    // Trimming removes the leading newline of the first field line.
                    explanation = sb.toString().trim();
                }
                break;
                case PICKUPREQUEST:
                    explanation = SDResourceBundle.getI18nMsg("zia.parser.action.pickup");
                    break;
                case CANCELREQUEST:
                    explanation = SDResourceBundle.getI18nMsg("zia.parser.action.cancel");
                    break;
                case CLOSEREQUEST:
                    explanation = SDResourceBundle.getI18nMsg("zia.parser.action.close");
                    break;
            }
        }
        return explanation;
    }

    /**
     * Returns the action's "value" or ""; if reading fails, for example on a null JSON, the "view
     * details" text is returned instead.
     */
    @Override
    public String getShortContent(String actionName, JSONObject actionJson){
        try {
            return actionJson.optString("value");
        } catch(Exception ex) {
            return SDResourceBundle.getI18nMsg("common.viewdetails");
        }
    }

    /**
     * Replaces raw ids in the first action of a prediction with {id, value} pairs looked up in the
     * module data. An action with an empty object returns null. Non-numeric ids are skipped, and a
     * failure on one key is printed while the others continue.
     */
    @Override
    public Object appendValues(Object predictedOperation, JSONObject moduleDataJson) {
        List<String> fieldsToCheck = Arrays.asList("technician", "requester", "editor");

        if(predictedOperation != null && predictedOperation instanceof JSONObject) {
            // Only the first key of the prediction object is handled.
            String action = ((JSONObject) predictedOperation).keys().next();
            JSONObject actionJson = ((JSONObject) predictedOperation).optJSONObject(action);

            // null tells the caller that the action has nothing to show.
            if(actionJson.isEmpty()) {
                return null;
            } else {
                Set<String> actionKeys =  actionJson.keySet();
                for(String key: actionKeys) {
                    try {
                        switch (key) {
                            // Each mention id string becomes {"id":…}, with "value" taken from the
                            // requester names, else from the technicians. The array is replaced
                            // only if at least one id parsed.
                            case "mention":
                                JSONArray mentionArray = actionJson.optJSONArray("mention");
                                JSONArray cloneArray = new JSONArray();
                                for (Object user : mentionArray) {
                                    JSONObject mentionObject = new JSONObject();
                                    Long userId = 0L;
                                    try {
                                        // A non-numeric mention stays 0 and is left out.
                                        userId = Long.valueOf((String) user);
                                    } catch (NumberFormatException e) {
                                    }
                                    if (userId != 0L) {
                                        // Requester names are tried before technician names.
                                        String value = getValueFromDataJson(moduleDataJson, "requester", userId);
                                        if (value == null) {
                                            value = getValueFromDataJson(moduleDataJson, "technician", userId);
                                        }
                                        mentionObject.put("id", userId);
                                        if (value != null) {
                                            mentionObject.put("value", value);
                                        }
                                        cloneArray.put(mentionObject);
                                    }
                                }
                                // If no mention parsed, the original array of strings is kept.
                                if (!cloneArray.isEmpty()) {
                                    actionJson.put("mention", cloneArray);
                                }
                                break;
                        }

                        // Any key that also exists in the module data is resolved. A single
                        // numeric id becomes one pair, and an array of id strings becomes an array
                        // of found pairs.
                        if (moduleDataJson.has(key)) {
                            // optLong returns 0 when the value is not a number, and the array
                            // branch then handles it.
                            Long id = actionJson.optLong(key);
                            if(id != 0L){
                                String value = getValueFromDataJson(moduleDataJson, key, id);
                                if(value != null) {
                                    actionJson.put(key, new JSONObject().put("id", id).put("value", value));
                                }
                            } else {
                                // If the value is neither a number nor an array, the key is left
                                // unchanged.
                                JSONArray idArray = actionJson.optJSONArray(key);
                                if(idArray != null) {
                                    JSONArray valueArray = new JSONArray();
                                    idArray.iterator().forEachRemaining(idStr -> {
                                        Long fieldId = 0L;
                                        try {
                                            fieldId = Long.valueOf((String) idStr);
                                        } catch (NumberFormatException e) {
                                        }
                                        if(fieldId != 0L){
                                            String value = getValueFromDataJson(moduleDataJson, key, fieldId);
                                            if(value != null) {
                                                valueArray.put(new JSONObject().put("id", fieldId).put("value", value));
                                            }
                                        }
                                    });
                                    // The array is replaced even if no id was found, which leaves
                                    // an empty array.
                                    actionJson.put(key, valueArray);
                                }
                            }
                        }


                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return predictedOperation;
    }

    /**
     * Describes the current user as {"id", "value"}, using the user's first name. On any failure
     * it falls back to id 1 and "System".
     */
    @Override
    public JSONObject getActionPerformedByAsJson() {
        JSONObject actionPerformed = new JSONObject();
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            actionPerformed.put("id", userId);
            DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
            String techName = (String) userDO.getFirstValue("AaaUser", "FIRST_NAME");
            actionPerformed.put("value", techName);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in getting the user id", ex);
            // The id may already be set to the current user's id; these puts overwrite it.
            actionPerformed.put("id", 1L);
            actionPerformed.put("value", "System");
        }
        return actionPerformed;
    }

    /**
     * Joins the display text of a share field's entries with commas, for example
     * [{"value":"North"},{"value":"South"}] gives "North,South". Missing or non-array fields, and
     * failures, give "" or the part built so far.
     */
    private String getCommaSeparatedValues(String field, JSONObject shareJson){

        StringBuilder sb = new StringBuilder();

        try{

            if(shareJson.has(field) && shareJson.opt(field) instanceof JSONArray){

                JSONArray fieldArray = shareJson.optJSONArray(field);
                Iterator<Object> fieldObjs = fieldArray.iterator();

                while(fieldObjs.hasNext()){
                    JSONObject fieldObj = (JSONObject) fieldObjs.next();

                    // User fields show the name looked up from the id, other fields show their
                    // stored value.
                    if(USERFIELDS.contains(field.toLowerCase())) {
                        Long userId = fieldObj.optLong("id");
                        sb.append(",").append(getFullName(userId));
                    } else {
                        sb.append(",").append(fieldObj.optString("value"));
                    }
                }
            }
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Exception in getting comma separated values", ex);
        }
        // Each entry is prefixed with a comma, so the first character is dropped.
        return sb.length()>0 ? sb.substring(1) : sb.toString();
    }

    /**
     * Looks up the module field and reports whether it is a custom field or a refer field, its
     * field type and the Field itself. An unknown field gives an empty map.
     */
    public Map<String, Object> getFieldDetails(String fieldName) {
        Field field = EntityFields.getFieldByName(Entity.getByName(getModule()), fieldName);
        Map<String, Object> fieldDetailsMap = new HashMap<>();
        if (field != null) {
            boolean isUDF = field.isDynamicField();
            Entity refEntity = field.getRefEntity();
            // A refer field points to an entity that does not descend from "option", so
            // option-list fields do not count.
            boolean isReferField = refEntity != null && !refEntity.isDescendantOf(Entity.getByName("option"));
            String displayType = field.getDisplayType();
            // Fields without a display type have a null fieldType.
            CustomModuleConstants.CustomFieldType fieldType = displayType == null ? null : CustomModuleConstants.CustomFieldType.getFieldType(displayType);

            fieldDetailsMap.put("isUDF", isUDF);
            fieldDetailsMap.put("isRefer", isReferField);
            fieldDetailsMap.put("fieldType", fieldType);
            fieldDetailsMap.put("field", field);
        }
        return fieldDetailsMap;
    }

    /**
     * Expects the field to exist; an unknown name throws NullPointerException.
     */
    public boolean isUDF(String fieldName) {
        Field field = EntityFields.getFieldByName(Entity.getByName(getModule()), fieldName);
        return field.isDynamicField();
    }

    /**
     * True only for a custom field whose display type is multi-select or checkbox; unknown fields
     * give false.
     */
    public boolean isUDFMultiSelect(String fieldName){
        Field field = EntityFields.getFieldByName(Entity.getByName(getModule()), fieldName);
        if(field != null && field.isDynamicField()){
            String displayType = field.getDisplayType();
            return displayType.equals(CustomModuleConstants.CustomFieldType.MULTI_SELECT.getFieldName()) || displayType.equals(CustomModuleConstants.CustomFieldType.CHECK_BOX.getFieldName());
        }
        return false;
    }

    /**
     * True when the named entity does not descend from "option". A null or empty name gives false.
     */
    public boolean isReferField(String referEntity){
        if(!MailUtilities.isNullOrEmptyString(referEntity)){
            return !Entity.getByName(referEntity).isDescendantOf(Entity.getByName("option"));
        }
        return false;
    }

    /**
     * Path of the form <PARSER_HOME>/parser_data_<helpdeskId>.kryo.sz. It is null when no helpdesk
     * is set on the thread, and callers then skip the file.
     */
    private String getParserDataJsonFilePath(){
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        if(helpdeskId != null) {
            return PARSER_HOME + File.separator + "parser_data_" + helpdeskId +".kryo.sz";
        }
        return null;
    }

    /**
     * Reads the saved data JSON for the current helpdesk with Kryo. It returns null when there is
     * no helpdesk, no file, or any read error, which delta builds treat as "no saved data".
     */
    public JSONObject readParserDataJson() {
        long start = System.currentTimeMillis();
        try {
            String parserDataJsonZipFilePath = getParserDataJsonFilePath();
            if(parserDataJsonZipFilePath == null) {
                return null;
            }
            File parserDataJsonZipFile = new File(parserDataJsonZipFilePath);
            if(!parserDataJsonZipFile.exists()) {
                return null;
            }

            // A new Kryo instance per call keeps this read independent of other threads.
            Kryo kryo = new Kryo();
            kryo.register(JSONObject.class);
            // Objects without a no-argument constructor are created through Objenesis instead.
            kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));

            try (Input input = new Input(new FileInputStream(parserDataJsonZipFile))) {
                JSONObject jsonObject = kryo.readObject(input, JSONObject.class);
                LOGGER.log(Level.INFO, "read in {0} ms", (System.currentTimeMillis() - start));
                return jsonObject;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception in reading parser data json", ex);
            return null;
        }
    }

    /**
     * Saves the data JSON as a Kryo file for the current helpdesk, creating PARSER_HOME first.
     * Failures, and a missing helpdesk id, are only logged.
     */
    private void writeParserDataJson(JSONObject dataJson) {
        long start = System.currentTimeMillis();
        String parserDataJsonFilePath = getParserDataJsonFilePath();
        if(parserDataJsonFilePath != null) {
            try {
                File parserHome = new File(PARSER_HOME);
                if(!parserHome.exists()) {
                    parserHome.mkdirs();
                }

                Kryo kryo = new Kryo();
                kryo.register(JSONObject.class);
                // The stream is closed by try-with-resources even when writing fails.
                try (Output output = new Output(Files.newOutputStream(Paths.get(parserDataJsonFilePath)))) {
                    kryo.writeObject(output, dataJson);
                    LOGGER.log(Level.INFO, "Successfully written the kryo serializable file in {0} ms", (System.currentTimeMillis() - start));
                }
            } catch(Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception in writing the parser json to file", ex);
            }
        } else {
            LOGGER.log(Level.SEVERE, "File name returned as null!! So not writing parser json to file");
        }
    }

    /**
     * Deletes the saved data file for the current helpdesk; failures, including a missing file,
     * are logged.
     */
    public void removeParserDataFile(){
        String parserDataJsonFilePath = getParserDataJsonFilePath();
        if(parserDataJsonFilePath != null) {
            try {
                FileUtils.forceDelete(new File(parserDataJsonFilePath));
            } catch(Exception ex){
                LOGGER.log(Level.SEVERE,"Failure while deleting the parser file", ex);
            }
        }
    }

    /**
     * Loads the saved data into the cache, storing null when there is no file, and then builds the
     * bot; initializeNLBot skips a null JSON.
     */
    public void loadParserDataIfExists() throws Throwable {
        JSONObject dataJson = readParserDataJson();
        synchronized (DATAMAP) {
            DATAMAP.put(MDHThreadLocal.getHelpdesk(), dataJson);
        }
        initializeNLBot(dataJson);
    }

    /**
     * False when no helpdesk is set or when the file is absent.
     */
    public boolean parserDataJsonFileExists() {
        String zipFilePath = getParserDataJsonFilePath();
        return ((zipFilePath != null) && new File(zipFilePath).exists());
    }

    /**
     * Finds the last trained record of the most recent completed training for the module. The
     * query joins jobs to details, sorts by training id descending and keeps one row. Returns 0
     * when the query fails or when the module has no trained data.
     */
    public Long getLastTrainedRecord(TrainingParameter trParams){
        Long moduleId = trParams.getAimodule().getId();

        SelectQuery sq=new SelectQueryImpl(Table.getTable("AI_TrainingJob"));
        sq.addSelectColumn(Column.getColumn("AI_TrainingJob", "JOBID"));
        sq.addSelectColumn(Column.getColumn("AI_TrainingDetail", "TRAININGID"));
        sq.addSelectColumn(Column.getColumn("AI_TrainingDetail", "LASTRECORD"));
        // Descending order combined with the one-row range returns only the newest training.
        sq.addSortColumn(new SortColumn("AI_TrainingDetail", "TRAININGID", false));
        sq.addJoin(new Join("AI_TrainingJob", "AI_TrainingDetail",new String[]{"JOBID"},new String[]{"JOBID"},Join.INNER_JOIN));
        sq.setRange(new Range(1, 1));

        Criteria moduleCriteria = new Criteria(Column.getColumn("AI_TrainingJob", "MODULEID"), moduleId, QueryConstants.EQUAL);
        // Only completed trainings count, so a failed run never moves the last trained record.
        moduleCriteria = moduleCriteria.and(new Criteria(Column.getColumn("AI_TrainingDetail", "STATUS"), "COMPLETED", QueryConstants.EQUAL));

        sq.setCriteria(moduleCriteria);
        try {

            DataObject trainingDetailsDO= DataAccessUtil.getInstance().get(sq);

            if (trainingDetailsDO != null) {
                // getValue may return null for an empty result.
                return (Long) trainingDetailsDO.getValue("AI_TrainingDetail", "LASTRECORD", (Criteria) null);
            }
        }catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception in getting last trained record", ex);
        }
        return 0L;
    }
    
    /**
     * Lists the names of helpdesks whose parser is enabled. A helpdesk with a cached email command
     * config is decided from that config. The other helpdesks are checked together in one database
     * query on the enabled parser mappings. The thread's helpdesk is switched during the scan and
     * restored afterwards.
     */
    public static List<String> getZiaParserEnabledPortals() throws Exception {
        List<String> enabledPortals = new ArrayList<>();
        Map<Long, String> activeHelpdeskMap = MDHSettings.getInstance().getHelpdeskDetails();
        List<Long> queryHelpdeskIds = new ArrayList<>();
        Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();

        try {
            for(Long helpdeskId: activeHelpdeskMap.keySet()){
                // The cache is read per helpdesk, so the thread-local id must point at each
                // helpdesk in turn.
                MDHThreadLocal.setHelpdeskId(helpdeskId);
                Object commandConfig = CacheUtil.getFromCache("EMAILCOMMANDCONFIG");
                if(commandConfig != null){
                    EmailCommandConfig emailCommandConfig = (EmailCommandConfig) commandConfig;
                    if(emailCommandConfig.isZiaParserEnabled()) {
                        enabledPortals.add(activeHelpdeskMap.get(helpdeskId));
                    }
                } else {
                    // Without a cached config the helpdesk is left for the database query below.
                    queryHelpdeskIds.add(helpdeskId);
                }
            }

            // The query runs across all helpdesks' data, filtered to parser mappings that are
            // enabled and to the uncached helpdesk ids.
            if(!queryHelpdeskIds.isEmpty()) {
                SelectQuery parserSelectQuery = new SelectQueryImpl(Table.getTable("ZIA_PREDICTIONS"));
                parserSelectQuery.addSelectColumn(new Column("ZIA_PREDICTIONS", "ID"));
                parserSelectQuery.addSelectColumn(new Column("Zia_Module_Prediction_Mapping", "ID"));
                parserSelectQuery.addSelectColumn(new Column("Zia_Module_Prediction_Mapping", "HELPDESKID"));

                Criteria parserEnabledCriteria = new Criteria(Column.getColumn("ZIA_PREDICTIONS", "INTERNALNAME"), "parser", QueryConstants.EQUAL);
                parserEnabledCriteria = parserEnabledCriteria.and(new Criteria(Column.getColumn("Zia_Module_Prediction_Mapping", "ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
                parserEnabledCriteria = parserEnabledCriteria.and(new Criteria(Column.getColumn("Zia_Module_Prediction_Mapping", "HELPDESKID"), queryHelpdeskIds.toArray(), QueryConstants.IN));

                parserSelectQuery.setCriteria(parserEnabledCriteria);
                parserSelectQuery.addJoin(new Join("ZIA_PREDICTIONS", "Zia_Module_Prediction_Mapping", new String[]{"ID"}, new String[]{"PREDICTIONID"}, Join.INNER_JOIN));

                // Names come from the settings by helpdesk id, the same source as in the cached
                // path.
                DataObject dataObject = MDHSettings.getInstance().getAllHelpdeskData(parserSelectQuery);
                if (!dataObject.isEmpty()) {
                    Iterator<Row> ziaModulePredictionMappingRows = dataObject.getRows("Zia_Module_Prediction_Mapping");
                    while (ziaModulePredictionMappingRows.hasNext()) {
                        Row mappingRow = ziaModulePredictionMappingRows.next();
                        Long helpdeskId = (Long) mappingRow.get("HELPDESKID");
                        enabledPortals.add(MDHSettings.getInstance().getHelpdeskName(helpdeskId));
                    }
                }
            }
        } catch(Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in getting Zia parser enabled portals", ex);
        } finally {
            // Restores the caller's helpdesk even after an exception, so later calls on this
            // thread see the original helpdesk.
            MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
        }

        return enabledPortals;
    }

    /**
     * Reads the global limit on parser-enabled portals. It defaults to 2 when unset, and a
     * non-numeric value is logged and also gives 2.
     */
    public static Integer getMaxZiaParserEnabledPortals() {
        Integer maxPortals = 2;
        try {
            String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ENABLED_PORTALS", "ZIA_PARSER");
            if(value != null) {
                maxPortals = Integer.parseInt(value);
            }
        } catch(Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in getting max portals for Zia parser", ex);
        }
        return maxPortals;
    }

    /**
     * Disables the parser mapping for one helpdesk and clears the cached prediction tables. It
     * then switches to that helpdesk to drop its bot, its cached data and its saved file, and
     * restores the caller's helpdesk afterwards. Any failure is only logged.
     */
    public static void disableZiaParser(Long helpdeskId) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("Zia_Module_Prediction_Mapping");
            updateQuery.setUpdateColumn("ENABLED", false);
            updateQuery.addJoin(new Join("Zia_Module_Prediction_Mapping", "ZIA_PREDICTIONS", new String[]{"PREDICTIONID"}, new String[]{"ID"}, Join.INNER_JOIN));

            Criteria parserEnabledCriteria = new Criteria(Column.getColumn("ZIA_PREDICTIONS", "INTERNALNAME"), "parser", QueryConstants.EQUAL);
            parserEnabledCriteria = parserEnabledCriteria.and(new Criteria(Column.getColumn("Zia_Module_Prediction_Mapping", "ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
            parserEnabledCriteria = parserEnabledCriteria.and(new Criteria(Column.getColumn("Zia_Module_Prediction_Mapping", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
            updateQuery.setCriteria(parserEnabledCriteria);

            MDHSettings.getInstance().updateAllHelpdeskData(updateQuery);
            // The cached tables are cleared so later reads see the disabled mapping.
            CacheManager.getCacheRepository().removeCachedData(Arrays.asList("ZIA_PREDICTIONS", "Zia_Module_Prediction_Mapping"));

            // removeNLBot and removeParserDataFile work on the thread's helpdesk, so it is
            // switched temporarily to the target helpdesk.
            Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
            try {
                MDHThreadLocal.setHelpdeskId(helpdeskId);
                ZiaParser.getInstance().removeNLBot();
                ZiaParser.getInstance().removeParserDataFile();
            } finally {
                MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
            }

        } catch(Exception ex) {
            LOGGER.log(Level.SEVERE,"Exception in disabling Zia parser for helpdesk id :: " + helpdeskId, ex);
        }
    }
}
