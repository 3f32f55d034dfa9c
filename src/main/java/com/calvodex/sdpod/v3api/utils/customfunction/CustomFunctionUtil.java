/*
 * Helpers for stored custom functions. Each function is a script kept as a custom_function record;
 * it is checked and run through OnPremiseDelugeUtil with its parameters and a context map. Naming
 * and signature checks rely on fixed per-type tables of return types, parameter maps and name
 * prefixes. The workflows that use a function are listed and counted by select queries over rule,
 * lifecycle and schedule tables. Each *WithoutSelectColumns builder is shared by two paths: the
 * list path adds columns, sorting and a page range, and the count path adds a count column. Access
 * is decided by mapping a function's module or type to a required role. Callback functions are
 * found by token and API name, run, and recorded in the admin audit history.
 */
package com.calvodex.sdpod.v3api.utils.customfunction;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.deluge.onpremise.util.OnPremiseDelugeUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static; the logger is the only field, so calls share no state apart from what
 * the called services keep.
 */
public class CustomFunctionUtil {

    /**
     * Each count helper logs a failed count query here at SEVERE and then rethrows it as
     * SDPAPIException 4004.
     */
    private static Logger logger = Logger.getLogger(CustomFunctionUtil.class.getName());

    /**
     * The operations that are not made integration tasks of the custom functions (and so are not
     * published as such when added to a module): the framework's own operations (allowed_values,
     * metainfo, _links and the like).
     */
    public static java.util.List<String> getOperationsExcludedForIntegTask()
    {
        // A new list is built on each call, so callers may change it freely.
        java.util.List<String> excluded = new java.util.ArrayList<>();
        for (com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler.DefaultOperations operation : com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler.DefaultOperations.values())
        {
            // Holds one lowercase string per DefaultOperations constant, in the enum's declaration
            // order.
            excluded.add(operation.name().toLowerCase());
        }
        return excluded;
    }

    /**
     * The result is a pass-through. executeScript needs its "result" key to be "success", and then
     * runs the script found under its "output" key.
     */
    public static JSONObject validateDREScript(String script) throws Exception
    {
        return OnPremiseDelugeUtil.validate(script);
    }

    /**
     * Runs a stored function with a context that also holds the entity's earlier state. The
     * function is loaded by id and its script is validated, then the validated output runs with
     * paramDetailsJson, which gains a "context" key in place. A failed validation is returned as
     * is and nothing runs. An id that finds no function throws. userName is resolved to a user id
     * only to build the context.
     */
    public static JSONObject executeScript(Long functionID, JSONObject paramDetailsJson, JSONObject oldEntityJson, JSONArray diffKeys, String userName) throws Exception
    {
        JSONObject result = new JSONObject();
        JSONObject customFunctionJSON = getCustomFunctionByID(functionID);
        if(customFunctionJSON.length() > 0)
        {
            String dreSript = customFunctionJSON.getString("function_content");

            JSONObject validationResult = validateDREScript(dreSript);
            if (!"success".equals(validationResult.getString("result"))) {
                logger.log(Level.INFO, "DRE validation failed");
                return validationResult;
            }
            // The validator's output is what runs, not the stored function_content text.
            dreSript = validationResult.getString("output");

            logger.log(Level.FINE, "Regenerated script in CustomFunctionUtil ::::: "+dreSript);

            // The context is rebuilt here and replaces any "context" the caller passed.
            // oldEntityJson and diffKeys appear in it only when oldEntityJson is non-empty.
            paramDetailsJson.put("context", getContextJson(oldEntityJson, diffKeys, ServiceDeskUtil.getInstance().getUserID(userName)));

            result = OnPremiseDelugeUtil.execute(dreSript, paramDetailsJson);
            logger.log(Level.FINE, "result after executing custom script :::: "+result);
        }
        else
        {
            throw new Exception("Cannot find custom function for the given ID "+functionID);
        }

        return result;
    }

    /**
     * Overload without an earlier entity state. For module functions the caller passes only
     * references with an id under requestObj, changeObj, taskObj, projectObj or reportObj. Each
     * reference is replaced with full entity data before the script runs. Unlike the other
     * overload, an unknown function id returns an empty JSON object instead of throwing.
     */
    public static JSONObject executeScript(Long functionID, JSONObject paramDetailsJson) throws Exception
    {
        JSONObject result = new JSONObject();
        JSONObject customFunctionJSON = CustomFunctionUtil.getCustomFunctionByID(functionID);
        if(customFunctionJSON.length() > 0)
        {
            String dreSript = customFunctionJSON.getString("function_content");
            String functionType = customFunctionJSON.getString("function_type");
            JSONObject validationResult = validateDREScript(dreSript);
            if (!"success".equals(validationResult.getString("result"))) {
                logger.log(Level.INFO, "DRE validation failed");
                return validationResult;
            }
            dreSript = validationResult.getString("output");

            logger.log(Level.FINE, "Regenerated script in CustomFunctionUtil ::::: " + dreSript);

            // Global and callback functions get their parameters unchanged and no context map.
            if (!"global".equals(functionType) && !"callback".equals(functionType)) {
                JSONObject entityJSON = new JSONObject();
                // Only the first of these keys found, checked in this order, is expanded. Any
                // other reference keys pass through unchanged.
                if (paramDetailsJson.has("requestObj")) {
                    // The value is reparsed from its string form, so it may arrive either as a
                    // JSONObject or as JSON text.
                    JSONObject requestObj = new JSONObject(paramDetailsJson.get("requestObj").toString());
                    logger.log(Level.INFO,"request {0} given as argument to custom function", requestObj.get("id"));
                    // The id is cast to String, so it must arrive as a string; a numeric id fails
                    // with ClassCastException. A failed GET leaves an empty object under
                    // requestObj and the script still runs.
                    APIRequest moduleReq = SDPAPIUtil.invokeAPICall("request", Long.valueOf((String)requestObj.get("id")), EntityOperation.GET, null, null, true, null);
                    // Internal fields are stripped from the fetched entity before its result JSON
                    // is read.
                    moduleReq.er.removeInternalFields(moduleReq.entity);
                    if (SDPAPIUtil.isAPICallSuccessfull(moduleReq)) {
                        entityJSON = moduleReq.er.getResultJSON(EntityOperation.GET).optJSONObject("request");
                    }
                    paramDetailsJson.put("requestObj", entityJSON);
                } else if (paramDetailsJson.has("changeObj")) {
                    JSONObject changeObj = new JSONObject(paramDetailsJson.get("changeObj").toString());
                    logger.log(Level.INFO,"change {0} given as argument to custom function", changeObj.get("id"));
                    // The bridge implementation is loaded by class name on each call, so it only
                    // has to be present at run time.
                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                    JSONObject changeJson = sdpBridge.fetchChangeEntityAsJson(Long.valueOf((String)changeObj.get("id")));
                    // A null answer from the bridge puts an empty object in place of the change.
                    if(changeJson != null)
                    {
                        entityJSON = changeJson;
                    }
                    paramDetailsJson.put("changeObj", entityJSON);
                } else if (paramDetailsJson.has("taskObj") || paramDetailsJson.has("projectObj")) {
                    // When both keys are present, taskObj is the one used.
                    String entityObjName = (paramDetailsJson.has("taskObj")) ? "taskObj" : "projectObj";
                    String entity = (paramDetailsJson.has("taskObj")) ? "task" : "project";
                    JSONObject entityObj = new JSONObject(paramDetailsJson.getString(entityObjName));
                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                    // The entity's full API path decides both the entity name and the path used
                    // for the GET below.
                    String reqPath = sdpBridge.getFullPath(entity, entityObj.getLong("id"));
                    // Tasks nested under another entity are addressed as "<parent>_task"
                    if (!reqPath.startsWith("/tasks") && reqPath.contains("/tasks")) {
                        // Example: for a path shaped like /changes/12/tasks/7, indexOf("/", 1) is
                        // 8 and the substring is "change", because the last letter of the segment
                        // is dropped. The entity then becomes change_task. A path that starts with
                        // /tasks keeps plain task.
                        entity = reqPath.substring(1, reqPath.indexOf("/", 1) - 1) + "_task";
                    }
                    // The entity is fetched as the current ServiceDeskUtil user. On success its
                    // data replaces the reference under the same key.
                    APIRequest req = SDPAPIUtil.invokeGetAPI(entity, entityObj.getLong("id"), reqPath, ServiceDeskUtil.getInstance().getUserId(), false, true, false, null);
                    if (SDPAPIUtil.isAPICallSuccessfull(req)) {
                        entityJSON = (JSONObject) req.er.getData();
                        paramDetailsJson.put(entityObjName, entityJSON);
                    } else {
                        // On failure the first message of the first message group is returned and
                        // the script does not run at all. The request and change cases carry on
                        // with an empty object instead.
                        Message msg = req.result.er.getMessages().get(0).getMessages().get(0);
                        return msg.getMessageJSON();
                    }
                } else if(paramDetailsJson.has("reportObj")) {
                    // reportObj holds an array of objects with an id. These are joined into one
                    // space-separated executor string; for example, ids 5 and 9 give "$REPORTID:5
                    // $REPORTID:9". The object ReportUtil builds from that string replaces the
                    // array.
                    JSONArray reportArray = new JSONArray(paramDetailsJson.get("reportObj").toString());
                    String executor = "";
                    for(int i = 0, reportArray_len = reportArray.length(); i < reportArray_len; i++) {
                        JSONObject reportObj = reportArray.getJSONObject(i);
                        String reportId = reportObj.get("id").toString();
                        if("".equals(executor)){
                            executor = "$REPORTID:"+reportId;
                        }else{
                            executor = executor+" $REPORTID:"+reportId;
                        }
                    }
                    paramDetailsJson.put("reportObj", ReportUtil.getInstance().getCustomFunctionEntityObj(executor));
                }
                // This context has no earlier state, and its user is the current user from
                // ServiceDeskUtil rather than a given name.
                paramDetailsJson.put("context", getContextJson(null, null, ServiceDeskUtil.getInstance().getUserId()));
            }
            result = OnPremiseDelugeUtil.execute(dreSript, paramDetailsJson);

            logger.log(Level.FINE, "result after executing custom script :::: " + result);
        }

        return result;
    }

    /**
     * Builds the map that scripts receive as "context". It holds the instance (helpdesk id, name
     * and status) of the helpdesk set on the current thread, userInfo for the given user, the
     * earlier entity state when one is given, and currentDate formatted by ServiceDeskUtil. A
     * helpdesk id must be set on the current thread before this is called.
     */
    private static JSONObject getContextJson(JSONObject oldEntityJson, JSONArray diffKeys, Long userID) throws Exception
    {
        JSONObject contextJson = new JSONObject();

        JSONObject instanceJson = new JSONObject();
        Long helpdeskID = MDHThreadLocal.getHelpdesk();
        instanceJson.put("id", helpdeskID.toString());
        String helpdeskName = MDHSettings.getInstance().getHelpdeskName(helpdeskID);
        // Falls back to the restricted-helpdesk name when the normal lookup gives null.
        if(helpdeskName == null)
        {
            helpdeskName = MDHSettings.getInstance().getRestrictedHelpdeskName(helpdeskID);
        }
        instanceJson.put("name", helpdeskName);
        instanceJson.put("status", MDHSettings.getInstance().getHelpdeskStatus(helpdeskID));
        contextJson.put("instance", instanceJson);

        DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
        // userInfo is added only when the cached user data has an SDUser row; otherwise the key is
        // absent from the context.
        if (userDO.containsTable("SDUser")) {
            JSONObject userJSON = new JSONObject();
            userJSON.put("id", userID.toString());
            userJSON.put("name", (String) userDO.getFirstValue("AaaUser", "FIRST_NAME"));
            String email_id = null;
            if (userDO.containsTable("AaaContactInfo")) {
                email_id = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
            }
            // JSONObject.NULL keeps email_id present as a JSON null. With org.json, putting a Java
            // null would remove the key instead.
            userJSON.put("email_id", (email_id != null) ? email_id : JSONObject.NULL);
            userJSON.put("type", ServiceDeskUtil.getInstance().getUserType(userID));
            contextJson.put("userInfo", userJSON);
        }
        // modifiedFields and initialObj are always added together, and only for a non-empty
        // earlier state.
        if(oldEntityJson != null && oldEntityJson.length() > 0)
        {
            contextJson.put("modifiedFields", diffKeys);
            contextJson.put("initialObj", oldEntityJson);
        }

        contextJson.put("currentDate", ServiceDeskUtil.getInstance().getTimeAsString(System.currentTimeMillis(), ""));

        return contextJson;
    }

    /**
     * Returns the next free name for a function type. The name is the type's prefix plus one more
     * than the number after the prefix in the newest matching function, where newest means highest
     * id. Example: prefix request_function_ with newest name request_function_7 gives
     * request_function_8. No match, or a failed list call, gives suffix 1. A missing type, or a
     * missing module for types other than global, callback and schedule, throws SDPAPIException
     * 4012.
     */
    public static String getUniqueFunctionName(String functionType, String module) throws Exception 
    {
        if(functionType == null || "".equals(functionType))
        {
            throw new SDPAPIException(4012, "function_type");
        }

        if(!"global".equals(functionType) && !"callback".equals(functionType) && !"schedule".equals(functionType))
        {
            if (module == null || "".equals(module)) {
                throw new SDPAPIException(4012, "module");
            }
        }

        int sequenceNumber = 1;
        String functionNamePattern = getFunctionNamePattern(functionType, module);

        // Existing names are read through the list API with a RuleParser criteria on function_name
        // and the prefix, sorted by id in descending order, so only the newest one matters.
        JSONObject criteria = RuleParser.getCriteriaObject("function_name", functionNamePattern, 10);
        JSONObject listInfo = new JSONObject("{\"sort_field\":\"id\",\"sort_order\":\"desc\"}");
        listInfo.put("search_criteria", criteria);

        APIRequest request = SDPAPIUtil.invokeListAPICall("custom_function", listInfo, null, null, true, false);
        if(SDPAPIUtil.isAPICallSuccessfull(request))
        {
            JSONObject result = request.result.er.getResultJSON(EntityOperation.GET);
            JSONArray customFunctions = new JSONArray(result.get("custom_functions").toString());
            if(customFunctions.length() > 0)
            {
                JSONObject customFuntionJson = (JSONObject) customFunctions.get(0);

                String prevFunctionPattern = customFuntionJson.getString("function_name");
                // The text after the prefix must be an integer. A name such as request_function_x
                // makes parseInt throw NumberFormatException, which is not caught here.
                sequenceNumber = Integer.parseInt(prevFunctionPattern.substring(functionNamePattern.length())) + 1;
            }
        }

        functionNamePattern = functionNamePattern + sequenceNumber;

        return functionNamePattern;
    }
    
    /**
     * Checks a script's header against the expected name, return type and parameters. It returns
     * null when all agree, or else one i18n error key. The header is read as plain text: the first
     * word is the return type, the text up to "(" is the name, and each comma-separated "type
     * name" pair inside the parentheses is a parameter. Example: "Map request_function_3(Map
     * requestObj, Map context)" gives return type Map, name request_function_3 and parameters
     * {requestObj: Map, context: Map}.
     */
    public static String isFunctionNameParameterMismatch(String dreSript, String functionName, JSONObject paramDetails, String returnType) throws Exception
    {
        String error = null;
        dreSript = dreSript.trim();
        // The script must contain a space before the name and a "("; without them indexOf returns
        // -1 and substring throws.
        String scriptReturnType = dreSript.trim().substring(0, dreSript.indexOf(" ")); 
        String scriptFunctionName = dreSript.trim().substring(dreSript.indexOf(" ") + 1, dreSript.indexOf("(")).trim();
        // The name is checked first, then the return type, and the parameters only when both
        // match, so at most one kind of error comes back.
        if(!functionName.equals(scriptFunctionName))
        {
            error = "dre.functionnamemismatch";
        }
        else if(!returnType.equals(scriptReturnType))
        {
            error = "dre.returntypemismatch";
        }
        else
        {
            String[] scriptParams = dreSript.substring(dreSript.indexOf("(") + 1, dreSript.indexOf(")")).trim().split(",");
            JSONObject scriptParamsJSON = new JSONObject();
            // Empty parentheses split into a single empty string, and the guard on the first
            // element turns that into zero parameters.
            for(int i=0; !scriptParams[0].equals("") && i<scriptParams.length; i++)
            {
                // The map is keyed by parameter name, so a repeated name keeps only its last type
                // and lowers the count compared with paramDetails.
                scriptParamsJSON.put(scriptParams[i].trim().split(" ")[1], scriptParams[i].trim().split(" ")[0]);
            }

            // A null paramDetails matches only a script that has no parameters.
            if(paramDetails == null)
            {
                if(scriptParamsJSON.length() > 0)
                {
                    error = "dre.paramscountmismatch";
                }
            }
            else if(scriptParamsJSON.length() != paramDetails.length())
            {
                error = "dre.paramscountmismatch";
            }
            else 
            {
                Iterator itr = scriptParamsJSON.keys();
                while(itr.hasNext())
                {
                    String scriptParameter = itr.next().toString();
                    String scriptDataType = scriptParamsJSON.getString(scriptParameter);
                    // Each value in paramDetails is parsed as JSON and must hold a dataType equal
                    // to the script's type. A script parameter missing from paramDetails is also a
                    // mismatch. Every failing parameter sets the same key.
                    if(paramDetails.opt(scriptParameter) == null || !(new JSONObject(paramDetails.optString(scriptParameter)).get("dataType").toString().equals(scriptDataType)))
                    {
                        error = "dre.paramsdatatypemismatch";
                    }
                }
            }
        }
        
        return error;
    }

    /**
     * Compares a function's declared return type and parameters with the fixed ones for its type
     * and module. It returns null when they agree, or else an i18n key. The checks run in order
     * and a later failure overwrites an earlier one, so a parameter error wins over a return-type
     * error. Types with no fixed return type or parameters, such as global and callback, pass both
     * checks.
     */
    public static String validateParamReturntype(String functionType, String module, JSONObject paramDetails, String returnType) throws Exception
    {
        String errorMsg = null;

        String defaultReturnType = getReturnTypeForFunctionType(functionType);
        if(defaultReturnType != null && !defaultReturnType.equals(returnType))
        {
            errorMsg = "dre.returntype.notsupported";
        }
        JSONObject defaultParamDetails = getParamDetailsForFunctionType(functionType, module);
        if(defaultParamDetails != null)
        {
            // The counts must be equal, and every fixed key must be present with the same
            // dataType; equal counts then rule out extra keys. Example: customaction on request
            // needs exactly requestObj and context, both of type Map.
            if(paramDetails != null && defaultParamDetails.length() == paramDetails.length())
            {
                Iterator itr = defaultParamDetails.keys();
                while(itr.hasNext())
                {
                    String defaultKey = itr.next().toString();
                    JSONObject defaultJSON = defaultParamDetails.getJSONObject(defaultKey);
                    String defaultType = defaultJSON.getString("dataType");
                    if(paramDetails.has(defaultKey))
                    {
                        JSONObject dataTypeJSON = paramDetails.getJSONObject(defaultKey);
                        if(!defaultType.equals(dataTypeJSON.get("dataType")))
                        {
                            errorMsg = "dre.param.notsupported";
                        }   
                    }
                    else
                    {
                        errorMsg = "dre.param.notsupported";
                    }
                }
            }
            else
            {
                errorMsg = "dre.param.notsupported";
            }
        }
        
        return errorMsg;
    }

    /**
     * Returns null for global, callback and any unknown type. A null functionType makes the string
     * switch throw NullPointerException.
     */
    public static String getReturnTypeForFunctionType(String functionType)
    {
        String returnType = null;
        switch (functionType) {
            case "customaction":
                returnType = "Map";
                break;
            case "conditional":
                returnType = "bool";
                break;
            case "schedule":
                returnType = "Map";
                break;
            default:
                break;
        }

        return returnType;
    }

    /**
     * Fixed parameters per type. customaction and conditional get one entity map named after the
     * module (requestObj, changeObj, taskObj or projectObj) plus context. schedule gets only
     * reportObj. Every other type gets null.
     */
    public static JSONObject getParamDetailsForFunctionType(String functionType, String module)
    {
        JSONObject paramDetails = null;

        switch (functionType) {
            case "customaction":
            case "conditional":
                if("request".equals(module))
                {
                    paramDetails = new JSONObject().put("requestObj", (new JSONObject()).put("dataType", "Map"));
                }
                else if("change".equals(module))
                {
                    paramDetails = new JSONObject().put("changeObj", (new JSONObject()).put("dataType", "Map"));
                }
                else if("task".equals(module) || "project".equals(module))
                {
                    paramDetails = new JSONObject().put(module+"Obj", (new JSONObject()).put("dataType", "Map"));
                }

                paramDetails.put("context", (new JSONObject()).put("dataType", "Map"));
                break;
            case "schedule":
                paramDetails = new JSONObject().put("reportObj", (new JSONObject()).put("dataType", "Map"));
                break;
            default:
                break;
        }

        return paramDetails;
    }

    /**
     * Name prefixes used by getUniqueFunctionName. Every non-empty prefix ends with an underscore,
     * so the sequence number follows it directly. Unknown types, and customaction or conditional
     * with a module other than request, change, task or project, give an empty string.
     */
    public static String getFunctionNamePattern(String functionType, String module)
    {
        String functionNamePattern = "";

        switch (functionType) {
            case "global":
                functionNamePattern = "global_function_";
                break;
            case "customaction":
            case "conditional":
                if("request".equals(module))
                {
                    functionNamePattern = "request_function_";
                }
                else if("change".equals(module))
                {
                    functionNamePattern = "change_function_";
                }
                else if("task".equals(module) || "project".equals(module))
                {
                    functionNamePattern = module + "_function_";
                }
                break;
            case "schedule":
                functionNamePattern = "schedule_function_";
                break;
            case "callback":
                functionNamePattern = "callback_function_";
                break;
            default:
                break;
        }

        return functionNamePattern;
    }

    /**
     * Returns the first custom_function whose function_name meets the RuleParser criteria. It
     * returns an empty object when nothing matches or the list call fails.
     */
    public static JSONObject getCustomFunctionByName(String functionName) throws Exception
    {
        JSONObject customFuntionJson = new JSONObject();

        JSONObject criteria = RuleParser.getCriteriaObject("function_name", functionName, 0);
        JSONObject listInfo = (new JSONObject()).put("search_criteria", criteria);

        APIRequest request = SDPAPIUtil.invokeListAPICall("custom_function", listInfo, null, null, true, false);
        if(SDPAPIUtil.isAPICallSuccessfull(request))
        {
            JSONObject result = request.result.er.getResultJSON(EntityOperation.GET);
            // custom_functions is reparsed from its string form into a JSONArray before its first
            // entry is read.
            JSONArray customFunctions = new JSONArray(result.get("custom_functions").toString());
            if(customFunctions.length() > 0)
            {
                customFuntionJson = (JSONObject) customFunctions.get(0);
            }
        }

        return customFuntionJson;
    }

    /**
     * Returns the custom_function object from a GET by id, or an empty object when the call fails.
     * Callers test length() > 0 to tell whether a function was found.
     */
    public static JSONObject getCustomFunctionByID(Long functionID) throws Exception
    {
        JSONObject customFuntionJson = new JSONObject();

        APIRequest request = SDPAPIUtil.invokeAPICall("custom_function", functionID, EntityOperation.GET, null, null, true, null);
        if(SDPAPIUtil.isAPICallSuccessfull(request))
        {
            customFuntionJson = request.er.getResultJSON(EntityOperation.GET).optJSONObject("custom_function");
        }

        return customFuntionJson;
    }

    /**
     * Lists, one page at a time, the workflows that use a function. The kind comes from
     * workflow_type in the search criteria and defaults to trigger_action. customaction functions
     * read rule tables for trigger_action and br_action, and lifecycle tables for rlc; schedule
     * functions read their custom schedules. An unknown function or an unmatched kind gives an
     * empty list.
     */
    public static ListResponse getAssociatedWorkflows(Long functionID, ListInfo listInfo) throws Exception {
        String workflow_type = "trigger_action";
        int listLength = 0;
        boolean hasMoreRows = false;
        // One row more than the page is asked for, so the check at the end can tell whether more
        // rows exist. Example: rowCount 10 gives a range of 11 objects; if 11 rows come back, the
        // eleventh is dropped and hasMoreRows is true.
        Range range = new Range(listInfo.getStartIndex(), listInfo.getRowCount()+1);
        JSONArray workflow_array = new JSONArray();
        JSONObject customFunctionJSON = getCustomFunctionByID(functionID);
        if(customFunctionJSON.length() > 0)
        {
            String module = customFunctionJSON.get("module").toString();
            String function_type = customFunctionJSON.getString("function_type");

        // Within an array of criteria each workflow_type entry overwrites the one before, so the
        // last one is used.
        if (listInfo.getSearchRule() != null) {
            JSONObject listInfoJSON = listInfo.getListInfo();
            Object searchObj = listInfoJSON.get("search_criteria");
            if (searchObj instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) searchObj).length(); i++) {
                    JSONObject search = ((JSONArray) searchObj).optJSONObject(i);
                    String fieldName = search.optString("field");
                    if ("workflow_type".equals(fieldName)) {
                        if (search.get("value") != null) {
                            workflow_type = search.getString("value");
                        }
                    }
                }
            } else if (searchObj instanceof JSONObject) {
                JSONObject searchJSON = (JSONObject) searchObj;
                String fieldName = searchJSON.optString("field");
                if ("workflow_type".equals(fieldName)) {
                    if (searchJSON.get("value") != null) {
                        workflow_type = searchJSON.getString("value");
                    }
                }
            }
        }
            if ("customaction".equals(function_type)) {
                if ("trigger_action".equals(workflow_type) || "br_action".equals(workflow_type)) {
                    // change, project and task rules are read from RuleDefinition, with TYPE POST
                    // for trigger_action and PRE for br_action. request rules are read from WFRule
                    // further down.
                    if("change".equalsIgnoreCase(module) || "project".equals(module) || "task".equals(module)) {
                        String type = "POST";
                        if("br_action".equals(workflow_type)){
                            type = "PRE";
                        }
                        SelectQuery query = getRuleActionQueryWithoutSelectColumns(functionID, module, type);
                        query.addSelectColumn(Column.getColumn("RuleDefinition", "*"));
                        query.addSelectColumn(Column.getColumn("Rule_ActionsMap", "*"));
                        query.addSelectColumn(Column.getColumn("RuleCFMapping", "*"));

                        // Rows come back in rule ORDERID order, so pages follow that order.
                        query.addSortColumn(new SortColumn(Column.getColumn("RuleDefinition", "ORDERID"), true));

                        query.setRange(range);
                        // The page range limits the rows of the joined query.
                        DataObject workflowDO = DataAccessUtil.getInstance().get(query);
                        if (workflowDO.containsTable("RuleDefinition")) {
                            Iterator iter = workflowDO.getRows("RuleDefinition");
                            while (iter.hasNext()) {
                                Row row = (Row) iter.next();
                                JSONObject workflow_json = new JSONObject();
                                // Ids are sent as strings in this branch, but as numbers in the
                                // request branch below.
                                workflow_json.put("id", ((Long) row.get("RULEID")).toString());
                                workflow_json.put("name", (String) row.get("RULENAME"));
                                String description = ((String)row.get("COMMENTS"));
                                if(description != null){
                                    StringUtil stringUtil = new StringUtil();
                                    // Non-null descriptions go through StringUtil.getTrimmedString
                                    // with a length of 256; a null description stays null.
                                    description = stringUtil.getTrimmedString(description, 256);
                                }
                                workflow_json.put("description", description);

                                workflow_array.put(workflow_json);
                            }
                        }
                    }
                    else if("request".equalsIgnoreCase(module)) {
                        String type = "custom_trigger";
                        if("br_action".equals(workflow_type)){
                            type = "business_rules";
                        }
                        // The group join is included here, so only rules with a matching WFGroup
                        // row are listed. getWFRuleActionCount leaves this join out.
                        SelectQuery query = getWFRuleActionQueryWithoutSelectColumns(functionID, module, type,Boolean.TRUE);
                        query.addSelectColumn(Column.getColumn("WFRule", "*"));
                        query.addSelectColumn(Column.getColumn("WFGroup", "*"));
						// The site mapping is left-joined for business rules only, so groups
						// without a mapping are still listed.
						if("business_rules".equals(type)){
							Join siteJoin = new Join("WFGroup", "WFRuleSiteToGroupMapping", new String[]{"ID"}, new String[]{"GROUPID"}, Join.LEFT_JOIN);
							query.addJoin(siteJoin);
							query.addSelectColumn(Column.getColumn("WFRuleSiteToGroupMapping", "*"));
						}

                        // Rows are ordered by group first and then by rule order within the group.
                        ArrayList sortColumnList = new ArrayList();
                        SortColumn groupSortColumnn = new SortColumn(Column.getColumn("WFGroup", "ORDERID"), true);
                        sortColumnList.add(groupSortColumnn);
                        SortColumn ruleSortColumnn = new SortColumn(Column.getColumn("WFRule", "ORDERID"), true);
                        sortColumnList.add(ruleSortColumnn);
                        query.addSortColumns(sortColumnList);
                        query.setRange(range);

                        DataObject workflowDO = DataAccessUtil.getInstance().get(query);
                        if (workflowDO.containsTable("WFRule")) {
                            Iterator iter = workflowDO.getRows("WFRule");
                            while (iter.hasNext()) {
                                Row row = (Row) iter.next();
                                JSONObject workflow_json = new JSONObject();
                                workflow_json.put("id", (Long) row.get("RULEID"));
                                workflow_json.put("name", (String) row.get("NAME"));
								String description = ((String)row.get("DESCRIPTION"));
                                if(description != null){
                                    StringUtil stringUtil = new StringUtil();
                                    description = stringUtil.getTrimmedString(description, 256);
                                }
								workflow_json.put("description", description);

                                JSONObject groupJson;
                                Long groupId = (Long)row.get("GROUPID");
                                if(groupId != null) {
                                    Criteria groupCriteria = new Criteria(Column.getColumn("WFGroup", "ID"), groupId, QueryConstants.EQUAL);
                                    // The group row is looked up by GROUPID in the data object
                                    // already fetched, so no new query is run.
                                    Row groupRow = workflowDO.getRow("WFGroup", groupCriteria);
                                    if (groupRow != null) {
                                        groupJson = new JSONObject();
                                        groupJson.put("id", groupId);
                                        groupJson.put("name", (String) groupRow.get("NAME"));

                                        if("business_rules".equals(type)) {
                                            JSONObject siteJson;
                                            Criteria siteGroupMappingCriteria = new Criteria(Column.getColumn("WFRuleSiteToGroupMapping", "GROUPID"), groupId, QueryConstants.EQUAL);
                                            Row siteRow = workflowDO.getRow("WFRuleSiteToGroupMapping", siteGroupMappingCriteria);
                                            if (siteRow != null) {
                                                siteJson = new JSONObject();
                                                Long siteId = (Long)siteRow.get("SITEID");
                                                // A mapping row with a null SITEID is reported with
                                                // id "-1" and the i18n text for
                                                // sdp.common.defaultsetting.
                                                if(siteId == null) {
                                                    siteJson.put("id", "-1");
                                                    siteJson.put("name", SDPAPIUtil.getI18NString("sdp.common.defaultsetting"));
                                                }else{
                                                    siteJson.put("id", siteId);
                                                    siteJson.put("name", ServiceDeskUtil.getInstance().getSiteName(siteId));
                                                }
                                                groupJson.put("site", siteJson);
                                            }
                                        }

                                        workflow_json.put("group", groupJson);
                                    }
                                }
                                workflow_array.put(workflow_json);
                            }
                        }
                    }
                    
                    }else if ("rlc".equals(workflow_type)) {
                        // Holds the lifecycle ids found by the post-transition query, which are
                        // then excluded from the pre-transition query.
                        ArrayList<Long> lifeCycleID = new ArrayList<>();
                        // Both queries read from the first row to the end of the page, and the
                        // merged list is cut to the page after the second one.
                        Range rlcRange = new Range(1, range.getStartIndex() - 1 + range.getNumberOfObjects());
                        SelectQuery rlcAfterActionQuery = getRlcActionQuery(functionID, module, "after");
                        rlcAfterActionQuery.setRange(rlcRange);
                        DataObject rlcAfterActionDO = DataAccessUtil.getInstance().get(rlcAfterActionQuery);
                        if (rlcAfterActionDO.containsTable("Lifecycle")) {
                            Iterator iter = rlcAfterActionDO.getRows("Lifecycle");
                            while (iter.hasNext()) {
                                Row row = (Row) iter.next();
                                JSONObject rlcAfterAction_json = new JSONObject();
                                Long rlcID =  (Long) row.get("LIFECYCLEID");
                                lifeCycleID.add(rlcID);
                                rlcAfterAction_json.put("id", rlcID.toString());
                                rlcAfterAction_json.put("name", (String) row.get("NAME"));
                                rlcAfterAction_json.put("description", (String) row.get("DESCRIPTION"));

                                workflow_array.put(rlcAfterAction_json);
                            }
                        }

                        // Lifecycles already listed from post-transition rules are excluded here
                        SelectQuery rlcDuringActionQuery = getRlcActionQuery(functionID, module, "during");
                        Criteria rlcActionCriteria = rlcDuringActionQuery.getCriteria();
                        rlcActionCriteria = rlcActionCriteria.and(new Criteria(Column.getColumn("Lifecycle", "LIFECYCLEID"), lifeCycleID.toArray(), QueryConstants.NOT_IN));
                        rlcDuringActionQuery.setCriteria(rlcActionCriteria);
                        rlcDuringActionQuery.setRange(rlcRange);
                        DataObject rlcDuringActionDO = DataAccessUtil.getInstance().get(rlcDuringActionQuery);
                        if (rlcDuringActionDO.containsTable("Lifecycle")) {
                            Iterator iter = rlcDuringActionDO.getRows("Lifecycle");
                            while (iter.hasNext()) {
                                Row row = (Row) iter.next();
                                JSONObject rlcDuringAction_json = new JSONObject();
                                rlcDuringAction_json.put("id", ((Long) row.get("LIFECYCLEID")).toString());
                                rlcDuringAction_json.put("name", (String) row.get("NAME"));
                                rlcDuringAction_json.put("description", (String) row.get("DESCRIPTION"));
                                workflow_array.put(rlcDuringAction_json);
                            }
                        }
                        // Example: start index 21 and a range of 11 read up to 31 rows from each
                        // query. This loop removes the first 20 merged entries, and the next loop
                        // trims what is left to 11.
                        for (int i = 1; i < range.getStartIndex() && workflow_array.length() > 0; i++) {
                            workflow_array.remove(0);
                        }
                        while (workflow_array.length() > range.getNumberOfObjects()) {
                            workflow_array.remove(workflow_array.length() - 1);
                        }
                    }
                }

                // This check is separate from the customaction branch. The query joins
                // Custom_Schedule to Schedule and to the function mapping, and reads the Schedule
                // rows.
                if ("schedule".equals(function_type)) {
                    Table tb = new Table("Custom_Schedule");
                    SelectQueryImpl sql = new SelectQueryImpl(tb);
                    sql.addSelectColumn(new Column("Schedule", "SCHEDULE_NAME"));
                    sql.addSelectColumn(new Column("Schedule", "SCHEDULE_ID"));
                    sql.addSelectColumn(new Column("Schedule", "DESCRIPTION"));
                    sql.addSelectColumn(new Column("Custom_Schedule", "*"));
                    sql.addSelectColumn(new Column("Custom_Schedule_CFMapping", "*"));
                    Join scheduleJoin = new Join("Custom_Schedule", "Schedule", new String[]{"SCHEDULE_ID"},
                            new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);
                    Join customFunctionJoin = new Join("Custom_Schedule", "Custom_Schedule_CFMapping", new String[]{"SCHEDULE_ID"},
                            new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);
                    sql.addJoin(scheduleJoin);
                    sql.addJoin(customFunctionJoin);
                    Criteria crit = new Criteria(Column.getColumn("Custom_Schedule_CFMapping", "CFDETAILID"), functionID, QueryConstants.EQUAL);
                    sql.setCriteria(crit);

                    sql.setRange(range);
                    DataObject customScheduleObj = DataAccessUtil.getInstance().get(sql);
                    Iterator iter = customScheduleObj.getRows("Schedule");
                    while (iter.hasNext()) {
                        Row row = (Row) iter.next();
                        JSONObject customScheduleJSON = new JSONObject();
                        customScheduleJSON.put("id", ((Long) row.get("SCHEDULE_ID")).toString());
                        customScheduleJSON.put("name", (String) row.get("SCHEDULE_NAME"));
                        String schedule_description = ((String)row.get("DESCRIPTION"));
                        String description = "-";
                        // Both a null description and the literal text "null" are shown as "-".
                        if(!"null".equals(schedule_description) && schedule_description != null){
                            description = schedule_description;
                        }
                        customScheduleJSON.put("description", description);
                        workflow_array.put(customScheduleJSON);
                    }
                }
        }

        // Checking for hasMoreRows
        int limit = range.getNumberOfObjects();
        listLength = workflow_array.length();
        // Each branch yields at most limit entries, and the rlc branch trims to exactly that size.
        // So equality means the extra row was found, and that row is dropped.
        if(listLength == limit) {
            hasMoreRows = true;
            workflow_array.remove(listLength-1);
            listLength--;
        }

        EntityMessages messages = new EntityMessages();

        // listLength is the size of this page, not a total across pages.
        return new ListResponse("associated_workflows", workflow_array, listInfo, messages, listLength, hasMoreRows);
    }

    /**
     * type "after" selects the post-transition rule query; any other value, including null,
     * selects the pre-transition one. The same columns are added to both, so their rows can be
     * read alike.
     */
    public static SelectQuery getRlcActionQuery(Long functionID, String module, String type) throws Exception {
        SelectQuery query = null;
        if("after".equals(type)) {
            query = getRlcAfterQueryWithoutSelectColumns(functionID, module);
        } else {
            query = getRlcDuringQueryWithoutSelectColumns(functionID, module);
        }
        query.addSelectColumn(Column.getColumn("Lifecycle", "LIFECYCLEID"));
        query.addSelectColumn(Column.getColumn("Lifecycle", "NAME"));
        query.addSelectColumn(Column.getColumn("Lifecycle", "DESCRIPTION"));
        query.addSelectColumn(Column.getColumn("Lifecycle", "MODULEID"));
        query.addSelectColumn(Column.getColumn("WFRule", "RULEID"));
        query.addSelectColumn(Column.getColumn("WFRule", "ORDERID"));
        query.addSelectColumn(Column.getColumn("WFRuleCFMapping", "*"));
        return query;
    }

    /**
     * Finds lifecycles whose transitions have post rules (Transition_PostRule) with actions mapped
     * to a custom function. Every join is inner, so each link in the chain must exist. The module
     * is matched by its SDPModules id and the function by CFDETAILID. A null module or null
     * function drops that condition, and with both null no criteria is set.
     */
    public static SelectQuery getRlcAfterQueryWithoutSelectColumns(Long functionID, String module) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Lifecycle"));
        Join lifeCycleJoin = new Join("Lifecycle", "Lifecycle_Transition_Map", new String[]{"LIFECYCLEID"}, new String[]{"LIFECYCLEID"}, Join.INNER_JOIN);
        query.addJoin(lifeCycleJoin);
        Join transitionJoin = new Join("Lifecycle_Transition_Map", "Transition_PostRule", new String[]{"TRANSITIONID"}, new String[]{"TRANSITIONID"}, Join.INNER_JOIN);
        query.addJoin(transitionJoin);
        Join ruleJoin = new Join("Transition_PostRule", "WFRule", new String[]{"RULEID"}, new String[]{"RULEID"}, Join.INNER_JOIN);
        query.addJoin(ruleJoin);
        Join ruleActionJoin = new Join("WFRule", "WFRule_Action_Map", new String[]{"RULEID"}, new String[]{"RULEID"}, Join.INNER_JOIN);
        query.addJoin(ruleActionJoin);
        Join ruleCFJoin = new Join("WFRule_Action_Map", "WFRuleCFMapping", new String[]{"ACTIONID"}, new String[]{"WFRULEACTIONID"}, Join.INNER_JOIN);
        query.addJoin(ruleCFJoin);
        Criteria criteria = null;
        if(module != null){
            Long moduleID = getModuleId(module);
            criteria = new Criteria(Column.getColumn("Lifecycle", "MODULEID"), moduleID, QueryConstants.EQUAL, false);
        }
        if(functionID != null){
            if(criteria != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("WFRuleCFMapping", "CFDETAILID"), functionID, QueryConstants.EQUAL));
            } else {
                criteria = new Criteria(Column.getColumn("WFRuleCFMapping", "CFDETAILID"), functionID, QueryConstants.EQUAL);
            }
        }
        if(criteria != null) {
            query.setCriteria(criteria);
        }
        return query;
    }

    /**
     * Resolves a module name to its SDPModules ID, or null when no row has that name. Callers
     * place the result in an equality criteria.
     */
    private static Long getModuleId(String module) throws Exception{
        DataObject sdpModulesDO = DataAccessUtil.getInstance().get("SDPModules", new Criteria(Column.getColumn("SDPModules","NAME"), module, QueryConstants.EQUAL));
        if(!sdpModulesDO.isEmpty() && sdpModulesDO.containsTable("SDPModules")) {
            return (Long) sdpModulesDO.getFirstValue("SDPModules", "ID");
        }
        return null;
    }
    /**
     * Same as the post-transition query, but it goes through Transition_PreRule.
     */
    public static SelectQuery getRlcDuringQueryWithoutSelectColumns(Long functionID, String module) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Lifecycle"));
        Join lifeCycleJoin = new Join("Lifecycle", "Lifecycle_Transition_Map", new String[]{"LIFECYCLEID"}, new String[]{"LIFECYCLEID"}, Join.INNER_JOIN);
        query.addJoin(lifeCycleJoin);
        Join transitionJoin = new Join("Lifecycle_Transition_Map", "Transition_PreRule", new String[]{"TRANSITIONID"}, new String[]{"TRANSITIONID"}, Join.INNER_JOIN);
        query.addJoin(transitionJoin);
        Join ruleJoin = new Join("Transition_PreRule", "WFRule", new String[]{"RULEID"}, new String[]{"RULEID"}, Join.INNER_JOIN);
        query.addJoin(ruleJoin);
        Join ruleActionJoin = new Join("WFRule", "WFRule_Action_Map", new String[]{"RULEID"}, new String[]{"RULEID"}, Join.INNER_JOIN);
        query.addJoin(ruleActionJoin);
        Join ruleCFJoin = new Join("WFRule_Action_Map", "WFRuleCFMapping", new String[]{"ACTIONID"}, new String[]{"WFRULEACTIONID"}, Join.INNER_JOIN);
        query.addJoin(ruleCFJoin);
        Criteria criteria = null;
        if(module != null){
            Long moduleID = getModuleId(module);
            criteria = new Criteria(Column.getColumn("Lifecycle", "MODULEID"), moduleID, QueryConstants.EQUAL, false);
        }
        if(functionID != null){
            if(criteria != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("WFRuleCFMapping", "CFDETAILID"), functionID, QueryConstants.EQUAL));
            } else {
                criteria = new Criteria(Column.getColumn("WFRuleCFMapping", "CFDETAILID"), functionID, QueryConstants.EQUAL);
            }
        }
        if(criteria != null) {
            query.setCriteria(criteria);
        }
        return query;
    }

    /**
     * Counts each lifecycle linked to the function by either kind of rule once. It first takes the
     * distinct lifecycle ids of the post query, then counts the distinct pre-query ids that are
     * not among them. Example: post ids {1, 2} and pre ids {2, 3} give 2 + 1 = 3.
     */
    public static long getRlcActionCount(Long functionID, String module) throws Exception {
        ArrayList<Long> lifeCycleID = new ArrayList<>();
        long count = 0;
        SelectQuery rlcAfterActionQuery = getRlcAfterQueryWithoutSelectColumns(functionID, module);
        rlcAfterActionQuery.addSelectColumn(Column.getColumn("Lifecycle", "LIFECYCLEID").distinct());
        // The post ids are read through a table model so that they can be counted and also reused
        // in the NOT IN condition.
        CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(rlcAfterActionQuery);
        if(model != null)
        {
            count = model.getTotalRecordsCount();
            for(int i=0; i<count; i++)
            {
                lifeCycleID.add((Long) model.getValueAt(i, 0));
            }
        }
        SelectQuery rlcDuringActionQuery = getRlcDuringQueryWithoutSelectColumns(functionID, module);
        // Unlike the post query, the pre query selects only a count of distinct ids.
        rlcDuringActionQuery.addSelectColumn(Column.getColumn("Lifecycle", "LIFECYCLEID").distinct().count());
        Criteria finalCriteria = rlcDuringActionQuery.getCriteria();
        if(finalCriteria != null) {
            finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("Lifecycle", "LIFECYCLEID"), lifeCycleID.toArray(), QueryConstants.NOT_IN));
        } else {
            finalCriteria = new Criteria(Column.getColumn("Lifecycle", "LIFECYCLEID"), lifeCycleID.toArray(), QueryConstants.NOT_IN);
        }
        rlcDuringActionQuery.setCriteria(finalCriteria);
        try {
            count += DButilities.getInstance().executeAndGetCountFromDB(rlcDuringActionQuery, 1);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new SDPAPIException(4004);
        }

        return count;
    }

    /**
     * Finds RuleDefinition rules of one TYPE (POST or PRE as used in this file) whose actions map
     * to a function through RuleCFMapping. For request, when ServiceCatalog is enabled, rules of
     * module ServiceRequest are accepted too. Here the module is matched by name, whereas the
     * WFRule query matches it by SDPModules id.
     */
    public static SelectQuery getRuleActionQueryWithoutSelectColumns(Long functionID, String module, String type) throws Exception {

        SelectQuery query =  new SelectQueryImpl(Table.getTable("RuleDefinition"));
        Join actionMap = new Join("RuleDefinition", "Rule_ActionsMap", new String[]{"RULEID"}, new String[]{"RULEID"}, Join.INNER_JOIN);
        query.addJoin(actionMap);
        Join wfcfMapping = new Join("Rule_ActionsMap", "RuleCFMapping", new String[]{"ACTIONID"}, new String[]{"WFACTIONID"}, Join.INNER_JOIN);
        query.addJoin(wfcfMapping);

        Criteria criteria = new Criteria(Column.getColumn("RuleDefinition", "TYPE"), type, QueryConstants.EQUAL);
        if(module != null){
            Criteria moduleCriteria = new Criteria(Column.getColumn("RuleDefinition", "MODULE"), module, QueryConstants.EQUAL, false);
            if("request".equalsIgnoreCase(module) && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
                moduleCriteria = moduleCriteria.or(new Criteria(Column.getColumn("RuleDefinition", "MODULE"), "ServiceRequest", QueryConstants.EQUAL, false));
            }
            criteria = criteria.and(moduleCriteria);
        }

        if(functionID != null){
            criteria = criteria.and(new Criteria(Column.getColumn("RuleCFMapping", "CFDETAILID"), functionID, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        return query;
    }

    /**
     * Counts RULEID over the joined query. A failure is logged and turned into SDPAPIException
     * 4004.
     */
    public static long getRuleActionCount(Long functionID, String module, String type) throws Exception {
        SelectQuery query = getRuleActionQueryWithoutSelectColumns(functionID,module, type);
        query.addSelectColumn(Column.getColumn("RuleDefinition", "RULEID").count());
        try {
            return DButilities.getInstance().executeAndGetCountFromDB(query, 1);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Builds the per-kind counts for a function. customaction on change, task or project gives
     * only trigger_action, from POST RuleDefinition rules. customaction on any other module gives
     * trigger_action, br_action and rlc from the WFRule and lifecycle tables. schedule gives
     * custom_schedules. Any other type gives an empty object.
     */
    public static JSONObject getRelatedWorkflowCount(Long functionID,String module, String type) throws Exception {
        JSONObject related_workflow_count = new JSONObject();
        if ("customaction".equals(type)) {
            if("change".equalsIgnoreCase(module) || "task".equalsIgnoreCase(module) || "project".equalsIgnoreCase(module)) {
                related_workflow_count.put("trigger_action", getRuleActionCount(functionID, module, "POST"));
            }else{
                related_workflow_count.put("trigger_action", getWFRuleActionCount(functionID, module, "custom_trigger"));
				related_workflow_count.put("br_action", getWFRuleActionCount(functionID, module, "business_rules"));
                related_workflow_count.put("rlc", getRlcActionCount(functionID, module));
            }


        } else if ("schedule".equals(type)) {
            related_workflow_count.put("custom_schedules", getCustomSchedulesCount(functionID));
        }

        return related_workflow_count;
    }

    /**
     * Checks that the ids of a bulk or single call name existing functions that all share one
     * module or one type. It then returns whether the caller may act on that module or type. With
     * no ids it returns false without any check.
     */
    public static boolean validateConvenienceOperations(APIRequest apiRequest) throws Exception {

        String moduleName = null;
        String functionType = null;
        Long[] entityIDS = null;
        if(apiRequest.isBulkOperation()){
            if(apiRequest.inputData.getEntityIDs() != null && apiRequest.inputData.getEntityIDs().length > 0) {
                entityIDS =  apiRequest.inputData.getEntityIDs();
            }
        }else if(apiRequest.inputData.getEntityId() != null) {
            entityIDS = new Long[]{apiRequest.inputData.getEntityId()};
        }

        if(entityIDS != null) {
            Criteria criteria = new Criteria(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"), entityIDS, QueryConstants.IN);
            DataObject dob = DataAccessUtil.getInstance().get("CustomFunctionDetails", criteria);
            // An unknown id, or a repeated id (the IN query returns each row once), makes the row
            // count differ from the id count and fails as invalid ids.
            if (!dob.containsTable("CustomFunctionDetails") || entityIDS.length != dob.size("CustomFunctionDetails")) {
                throw new SDPAPIException("dre.api.invalid.ids", 4001);
            }
            // All given functions must belong to a single module or a single function type
            String[] moduleNames = new String[]{"request", "change", "task","project"};
            // The first module in this order that covers every id decides the answer. change and
            // project also need ChangeModule or Projects enabled, or the call fails with 7001.
            for (String module : moduleNames) {
                DataObject moduleDO = dob.getDataObject("CustomFunctionDetails", new Criteria(Column.getColumn("CustomFunctionDetails", "MODULE"), module, QueryConstants.EQUAL, false));
                if (moduleDO.containsTable("CustomFunctionDetails") && entityIDS.length == moduleDO.size("CustomFunctionDetails")) {
                    moduleName = module;
                    if ("change".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                        throw new SDPAPIException(7001);
                    }
                    if ("project".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("Projects")) {
                        throw new SDPAPIException(7001);
                    }
                    return isUserPermitted(module, null, apiRequest);
                }
            }
            if(moduleName == null){
                // Reached only when no single module covers all ids. A mix of modules or types
                // ends in the combination error below.
                String[] functionTypes = new String[]{"global", "callback","schedule"};
                for (String type : functionTypes) {
                    DataObject tyepDO = dob.getDataObject("CustomFunctionDetails", new Criteria(Column.getColumn("CustomFunctionDetails", "TYPE"), type, QueryConstants.EQUAL, false));
                    if (tyepDO.containsTable("CustomFunctionDetails") && entityIDS.length == tyepDO.size("CustomFunctionDetails")) {
                        functionType = type;
                        return isUserPermitted(null, type, apiRequest);
                    }
                }
            }
            if(moduleName == null && functionType == null) {
                throw new SDPAPIException("dre.api.module.combination.error", 4001);
            }
        }
	    return false;
    }

    /**
     * Finds the function that a callback URL names. Token, API name, helpdesk and the exposed flag
     * must all match. It returns the first matching FUNCTIONID, or null when none matches.
     */
    public static Long validateCallbackFunction(Long helpdeskID, String authtoken, String api_name) throws Exception{
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomFunctionDetails"));
        query.addSelectColumn(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"));
        query.addSelectColumn(Column.getColumn("CustomFunctionDetails", "AUTHTOKEN"));
        query.addSelectColumn(Column.getColumn("CustomFunctionDetails", "ISCALLBACKEXPOSED"));
        query.addSelectColumn(Column.getColumn("CustomFunctionDetails", "APINAME"));
        query.addSelectColumn(Column.getColumn("CustomFunctionDetails", "HELPDESKID"));

        Criteria criteria = new Criteria(Column.getColumn("CustomFunctionDetails", "AUTHTOKEN"), authtoken, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("CustomFunctionDetails", "APINAME"), api_name, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("CustomFunctionDetails", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("CustomFunctionDetails", "ISCALLBACKEXPOSED"), true, QueryConstants.EQUAL));

        query.setCriteria(criteria);

        DataObject dobj = DataAccessUtil.getInstance().get(query);

        if(dobj != null && dobj.containsTable("CustomFunctionDetails"))
        {
            Row row = dobj.getFirstRow("CustomFunctionDetails");
            return (Long)row.get("FUNCTIONID");
        }
        
        return null;
    }

    /**
     * Runs a callback through the two-argument executeScript, so its parameters get no entity
     * expansion and no context. It drops any userMessage key from the result, then records an
     * execute entry in AdminAuditHistory owned by the system user, with the caller's IP address
     * and user agent. If execution throws, no audit row is written.
     */
    public static JSONObject executeCallbackFunction(Long functionID, JSONObject paramDetailsJson,Long helpdeskID,String userIPAddress,String userAgent) throws Exception {
        JSONObject dreResponse = executeScript(functionID,paramDetailsJson);
        if(dreResponse.has("userMessage")){
            dreResponse.remove("userMessage");
        }
        DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
        Row historyRow = new Row("AdminAuditHistory");
        historyRow.set("ENTITYID", functionID);
        historyRow.set("ENTITY","callback_function");
        historyRow.set("OPERATION","execute");
        historyRow.set("OPERATIONOWNERID",ServiceDeskUtil.getInstance().getSystemUser());
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        historyRow.set("HELPDESKID",helpdeskID);
        historyRow.set("IPADDRESS",userIPAddress);
        historyRow.set("USERAGENT",userAgent);
        dObj.addRow(historyRow);
        // The single history row goes into a fresh data object and is stored through
        // ResourcesUtil.update.
        ResourcesUtil.getInstance().update(dObj);
        return dreResponse;
    }

    /**
     * Built from the server scheme and web URL, with api_name and authtoken appended as given and
     * the current thread's helpdesk as PORTALID. validateCallbackFunction later matches these same
     * values.
     */
    public static String getCallbackUrl(String api_name, String authtoken) throws Exception{
        StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme());
        link.append("://")
                .append(ServiceDeskUtil.getInstance().getSDWebUrl());

        link.append("/AppIntegrations?serviceName=callbackFunctions&api_name=").append(api_name);
        link.append("&auth_token=").append(authtoken);
        link.append("&PORTALID=").append(MDHThreadLocal.getHelpdesk());

        return link.toString();
    }
    
    /**
     * Counts the schedule mappings for the function in Custom_Schedule_CFMapping, without joining
     * the schedules themselves.
     */
    public static long getCustomSchedulesCount(Long functionID) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Custom_Schedule_CFMapping"));
        Criteria crit = new Criteria(Column.getColumn("Custom_Schedule_CFMapping", "CFDETAILID"), functionID, QueryConstants.EQUAL);
        query.setCriteria(crit);
        query.addSelectColumn(Column.getColumn("Custom_Schedule_CFMapping", "SCHEDULE_ID").count());
        try {
            return DButilities.getInstance().executeAndGetCountFromDB(query, 1);
        } catch (Exception e) {
            logger.log(Level.SEVERE,e.getMessage(), e);
            throw new SDPAPIException(4004);
        }
    }
    
    /**
     * Finds WFRule rules of one RULE_TYPE whose actions, through WFAction, map to the function in
     * WFRuleCFMapping. The module is matched by SDPModules id. A null module or null function
     * drops that condition, while RULE_TYPE is always applied.
     */
    public static SelectQuery getWFRuleActionQueryWithoutSelectColumns(Long functionID, String module, String type, Boolean includegroupInfo) throws Exception {

        SelectQuery query =  new SelectQueryImpl(Table.getTable("WFRule"));
        Join actionMap = new Join("WFRule", "WFRule_Action_Map", new String[]{"RULEID"}, new String[]{"RULEID"}, Join.INNER_JOIN);
        query.addJoin(actionMap);
        Join wfActionJoin = new Join("WFRule_Action_Map", "WFAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, Join.INNER_JOIN);
        query.addJoin(wfActionJoin);
        Join wfcfMapping = new Join("WFAction", "WFRuleCFMapping", new String[]{"ACTIONID"}, new String[]{"WFRULEACTIONID"}, Join.INNER_JOIN);
        query.addJoin(wfcfMapping);
		// includegroupInfo is unboxed here, so it must not be null.
		if(includegroupInfo){
            Join ruleGroupJoin = new Join("WFRule", "WFGroup", new String[]{"GROUPID"}, new String[]{"ID"}, Join.INNER_JOIN);
            query.addJoin(ruleGroupJoin);
        }

        Criteria criteria = new Criteria(Column.getColumn("WFRule", "RULE_TYPE"), type, QueryConstants.EQUAL);
        if(module != null){
            Long moduleId = getModuleId(module);
            Criteria moduleCriteria = new Criteria(Column.getColumn("WFRule", "MODULEID"), moduleId, QueryConstants.EQUAL);
            criteria = criteria.and(moduleCriteria);
        }

        if(functionID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("WFRuleCFMapping", "CFDETAILID"), functionID, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        return query;
    }
    
    /**
     * Uses the query without the group join, so rules count whether or not they have a WFGroup
     * row.
     */
    public static long getWFRuleActionCount(Long functionID,String module, String type) throws Exception {
        SelectQuery query = getWFRuleActionQueryWithoutSelectColumns(functionID,module, type, Boolean.FALSE);
        query.addSelectColumn(Column.getColumn("WFRule", "RULEID").count());
        try {
            return DButilities.getInstance().executeAndGetCountFromDB(query, 1);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Maps a module or function type to the role the caller must hold. change needs SDAdmin;
     * project needs SDAdmin plus the bridge's projects-tab check; task needs TaskConfig; request
     * needs HelpdeskConfig; callback and schedule need SDAdmin; global needs HelpdeskConfig. A
     * request policy that skips authorization, or a combination none of these match, returns true.
     */
    public static boolean isUserPermitted(String module, String functionType, APIRequest apiRequest) throws Exception{
        if(!apiRequest.requestPolicy.skipAuthorization)
        {
            if ("change".equalsIgnoreCase(module)) {
                return apiRequest.isUserInRole("SDAdmin");
            }
            else if ("project".equalsIgnoreCase(module)) {
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                return apiRequest.isUserInRole("SDAdmin") && sdpBridge.isUserAllowedToViewProjectsTab();
            }
            else if ("task".equalsIgnoreCase(module)) {
                return apiRequest.isUserInRole("TaskConfig");
            }
            else if ("request".equalsIgnoreCase(module)) {
                return apiRequest.isUserInRole("HelpdeskConfig");
            }
            else if (module == null && "callback".equalsIgnoreCase(functionType) || "schedule".equalsIgnoreCase(functionType)) {
                return apiRequest.isUserInRole("SDAdmin");
            }
            else if (module == null && "global".equalsIgnoreCase(functionType)) {
                return apiRequest.isUserInRole("HelpdeskConfig");
            }
        }
        return true;
    }
    

    /**
     * Whether the custom function is one of this program's (written for the v3 layout of the
     * data it is given): a function of CustomFunctionDetails; an unknown one is not.
     */
    public static boolean IsCFLatestVersion(Long functionID) throws Exception {
        // A null id answers false without a query. Otherwise the answer is whether a
        // CustomFunctionDetails row with that FUNCTIONID exists.
        if (functionID == null) {
            return false;
        }
        DataObject functions = DataAccessUtil.getInstance().get("CustomFunctionDetails", new Criteria(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"), functionID, QueryConstants.EQUAL));
        return functions.containsTable("CustomFunctionDetails");
    }
}
