/*
 * Provides static helpers for the v3 API layer, several of which read the logged-in user or the
 * current request from APIContext. Date, date-time and time-difference values are turned into JSON
 * objects or display strings. IAM security exceptions are mapped to an i18n key and an error code,
 * then written as a JSON failure body. APIRequest objects are built and passed to the entity's
 * handler, for single-id, multi-id and list calls, and their results are read back.
 * Site-restriction criteria are built and used by the support group and department visibility
 * checks.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.TimeFormat;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CommonAPIUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIUtil extends CommonAPIUtil {

    /**
     * Shared by every method here; only getCurrentUser logs through it.
     */
    private static Logger logger = Logger.getLogger(SDPAPIUtil.class.getName());


    public static Object getDateOrDateTimeObject(Object value, Field field) throws Exception {
        // String.valueOf turns both Long 0 and the string "0" into "0", so both give
        // JSONObject.NULL, but Double 0.0 gives "0.0" and goes on to be formatted. A null value
        // gives "null" and is not caught here.
        if(String.valueOf(value).equals("0")) {
            return JSONObject.NULL;
        }
        // A Date becomes epoch milliseconds so that the Long.parseLong calls in the two builders
        // below can read it.
        if (value instanceof Date ) {
            Date date = (Date) value;
            value = date.getTime();
        }

        // Only DATE gets the date-only display; every other field type, including DATETIME, is
        // shown with time.
        if (field.getFieldType() == FieldType.DATE) {
            return SDPAPIUtil.getDateObject(value);
        } else {
            return SDPAPIUtil.getDateTimeObject(value);
        }
    }

    public static JSONObject getDateTimeObject(Object value) throws Exception {
        JSONObject obj = new JSONObject();
        // The raw value is kept as text next to the user-formatted display_value, so the object
        // has two keys, value and display_value.
        obj.put("value", String.valueOf(value));
        // The value must parse as a long; a non-numeric string throws NumberFormatException and
        // nothing is returned.
        obj.put("display_value", ServiceDeskUtil.getTimeAsString(APIContext.getLoggedInUserId(), Long.parseLong(value.toString()),"-"));
        return obj;
    }

    public static JSONObject getDateObject(Object value) throws Exception
    {
        JSONObject obj = new JSONObject();
        obj.put("value", String.valueOf(value));
        obj.put("display_value", ServiceDeskUtil.getDateAsString(APIContext.getLoggedInUserId(), Long.parseLong(value.toString()),"-"));
        return obj;
    }

    /**
     * Returns the logged-in user, or the system user when no API user is set on the thread. If
     * that fallback lookup fails, the error is logged and null is returned.
     */
    public static Long getCurrentUser(){
        Long userId=APIContext.getLoggedInUserId();
        if(userId==null){
            try{
                userId=ServiceDeskUtil.getInstance().getSystemUser();
            }catch(Exception ex){
                logger.log(Level.SEVERE,"Exception occured while fetching System User",ex);
            }
        }
        return userId;
    }

    public static Object getTimeDiffObject(Object value)
    {
        // The fields before and after the first colon of the formatted text become hours and
        // minutes, so the formatted text must contain at least one colon.
        String time = TimeFormat.format(getLong(value));
        String [] timeArr = time.split(":");
        JSONObject obj = new JSONObject();
        obj.put("hours", timeArr[0]);
        obj.put("minutes",timeArr[1]);
        return obj;
    }

    /**
     * Double and Float are truncated by longValue, so 90.9 gives 90. Any other type is parsed from
     * its toString, so Integer 5 gives 5L. A null argument throws NullPointerException.
     */
    private static Long getLong(Object obj){
        if(obj instanceof Long)
            return (Long)obj;
        if(obj instanceof Double)
            return ((Double)obj).longValue();
        if(obj instanceof Float)
            return ((Float)obj).longValue();

        return Long.parseLong(obj.toString());
    }

    public static String getDisplayValue(Field field, Object value) throws Exception {
        // The order of these checks matters. A Date value is sent to the date/time formatter even
        // when the field type is not DATE or DATETIME, and it is then shown with time because the
        // type is not DATE.
        if(FieldType.DATETIME.equals(field.getFieldType()) || FieldType.DATE.equals(field.getFieldType()) || value instanceof Date) {
            return getDateTimeDisplayValue(value, field);
        } else if(FieldType.TIMEDIFF.equals(field.getFieldType())) {
            return getTimeDiffDisplayValue(value);
        } else if(FieldType.SEQUENCE_NUMBER.equals(field.getFieldType())) {
            // Sequence numbers have no separate display value, so callers get null.
            return null;
        } else if(value instanceof Double  ){
            return  getDoubleObject(value);
        }

        // For all other cases
        return value.toString();
    }

    public static String getDateTimeDisplayValue(Object value, Field field) throws Exception{
        // Unlike getDateOrDateTimeObject, a zero value gives a null String here instead of
        // JSONObject.NULL.
        if(String.valueOf(value).equals("0")) {
            return null;
        }
        if (value instanceof Date ) {
            Date date = (Date) value;
            value = date.getTime();
        }

        if (field.getFieldType() == FieldType.DATE) {
            return ServiceDeskUtil.getDateAsString(APIContext.getLoggedInUserId(), Long.parseLong(value.toString()),"-");
        } else {
            return ServiceDeskUtil.getTimeAsString(APIContext.getLoggedInUserId(), Long.parseLong(value.toString()),"-");
        }
    }

    public static String getTimeDiffDisplayValue(Object value)
    {
        return TimeFormat.format(getLong(value));
    }

    /**
     * A null value becomes the empty string. Doubles are formatted by CommonUtil, and anything
     * else is returned through toString.
     */
    public static String getDoubleObject(Object value){
        value=(value == null) ? "" : value;
        if(value instanceof Double){
            return CommonUtil.getDoubleAsString((Double)value);
        }
        return value.toString();
    }

    /**
     * Turns an IAM security exception into a single-message JSON failure. Each known error code
     * picks an i18n key, and only the URL errors and UNAUTHORISED change the error code from its
     * default.
     */
    public static void sendSecurityErrorResponse(IAMSecurityException ex, HttpServletRequest request, HttpServletResponse response){
        String errorMsg=ex.getMessage();
        // The embedded parameter name is preferred over the plain parameter name. The occurrence
        // errors further down also fall back to the field name when both are null.
        String paramName=ex.getEmbedParameterName();
        if(paramName == null)   {
            paramName=ex.getParameterName();
        }
        // This default code stays in place for every exception code except the two URL errors
        // (4007) and UNAUTHORISED (4002).
        int errorCode=4001;
        String exception=ex.getErrorCode();
        if("URL_ACTION_PARAM_MISSING".equals(exception) || "URL_RULE_NOT_CONFIGURED".equals(exception)) {
            errorMsg="sdp.api.error.url.invalid";
            errorCode=4007;
        }else if("DATATYPE_NOT_MATCHED".equals(exception)) {
            errorMsg="sdp.api.errormessage.invalid.inputdata";
        }else if("LESS_THAN_MIN_LENGTH".equals(exception)) {
            errorMsg="sdp.api.security.exception.value.tooshort";
        }else if("MORE_THAN_MAX_LENGTH".equals(exception)) {
            errorMsg="sdp.api.security.exception.value.toolong";
        }else if("MORE_THAN_MAX_OCCURANCE".equals(exception)) {
            if(paramName==null) {
                paramName=ex.getFieldName();
            }
            errorMsg="sdp.api.security.exception.exceed.max.occurance";
        }else if("PATTERN_NOT_MATCHED".equals(exception)) {
            // The filename-specific message is chosen only when the rule's allowed-value regex is
            // exactly the text "filename".
            if("filename".equals((ex.getParameterRule()).getAllowedValueRegex())){
                errorMsg="sdp.security.filname.notmatched";
            } else {
                errorMsg = "sdp.api.security.exception.value.invalid";
            }
        }else if("UNABLE_TO_PARSE_DATA_TYPE".equals(exception)) {
            errorMsg="sdp.api.security.exception.parse";
        }else if("LESS_THAN_MIN_OCCURANCE".equals(exception)) {
            if(paramName==null) {
                paramName=ex.getFieldName();
            }
            errorMsg = "sdp.api.security.exception.value.notpresent";
        }else if("JSON_PARSE_ERROR".equals(exception)) {
            // With no parameter name, errorMsg stays the exception's own message, which is then
            // looked up as if it were a key.
            if(paramName!=null){
                errorMsg="sdp.api.security.exception.json.parse";
            }
        }else if("UNAUTHORISED".equals(exception)) {
            errorMsg="sdp.api.unauthorized";
            errorCode=4002;
        }else if("EXTRA_KEY_FOUND_IN_JSON".equals(exception)) {
            errorMsg="sdp.api.security.exception.json.extrakey";
        }else if("EMPTY_VALUE_NOT_ALLOWED".equals(exception)) {
            errorMsg="sdp.api.security.exception.value.empty";
        }else if("INVALID_FILE_EXTENSION".equals(exception)){
            errorMsg="sdp.security.invalid.file.extension";
        }else if("FILE_SIZE_MORE_THAN_ALLOWED_SIZE".equals(exception)){
            errorMsg="sdp.security.filesize.morethan.allowedsize";
        }else if("EMPTY_FILE_NOT_ALLOWED".equals(exception)){
            errorMsg="sdp.security.empty.file.not.allowed";
        }

        // An unmatched exception code also leaves the exception message in errorMsg. If the bundle
        // lookup throws, the key or message itself is sent to the client.
        String i18nMsg=null;
        try {
            i18nMsg=ServiceDeskUtil.getInstance().getResourceBundleObject(request).getString(errorMsg);
       } catch (Exception e) {
            i18nMsg=errorMsg;
        }
        writeFailureResponse(response, errorCode, i18nMsg, paramName);
    }

    /**
     * Builds {response_status:{status, status_code, messages:[{type, status_code, message,
     * field}]}}, in which the outer status_code comes from MessageType.FAILED and the inner one is
     * errorCode. With org.json, a null fieldName removes the field key rather than writing null.
     */
    public static void writeFailureResponse(HttpServletResponse response, int errorCode, String i18nMsg, String fieldName){
      JSONObject obj=new JSONObject();
      JSONObject response_status=new JSONObject();
      response_status.put("status", MessageType.FAILED.name().toLowerCase());
      response_status.put("status_code", MessageType.FAILED.getStatusCode());
      JSONArray messages=new JSONArray();
      JSONObject message=new JSONObject();
      message.put("type",MessageType.FAILED.name().toLowerCase());
      message.put("status_code", errorCode);
      message.put("message", i18nMsg);
      message.put("field", fieldName);
      messages.put(message);
      obj.put("response_status",response_status);
      // The messages array is nested inside response_status, which was placed into obj above. It
      // is not a sibling of response_status.
      response_status.put("messages", messages);

      // The HTTP status is derived from the API error code, so 4001, 4002 and 4007 can map to
      // different HTTP statuses.
      int httpStatusCode=getHttpStatusCode(errorCode);

      writeResponse(response, obj.toString(), "application/json" , httpStatusCode);
    }



    public static EntityBeanObject getEntityBeanObject(String entityName, Long entityId) throws Exception {
        Entity entity = Entity.getByName(entityName);
        // The cast assumes the entity's handler is a DefaultEntityHandler; any other handler type
        // throws ClassCastException.
        DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(entity);
        return handler.get(entityId);
    }

    public static APIRequest invokeAPICall(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, Boolean skipAuthorization, HashMap transientObj) throws Exception{
        // Same as the next overload, with no convenience operation.
        return invokeAPICall(entityName,entityID,operationName,inputData,navInfo,null,skipAuthorization,transientObj);
    }
    public static APIRequest invokeAPICall(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, String conveinenceOperation, Boolean skipAuthorization, HashMap transientObj) throws Exception {
        // Adds a null userId and trackKeys set to false.
        return invokeAPICall(entityName, entityID, operationName, inputData, navInfo, conveinenceOperation, skipAuthorization, null, false, transientObj);
    }

    public static APIRequest invokeAPICall(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, String conveinenceOperation, Boolean skipAuthorization, Long userId, Boolean trackKeys, HashMap transientObj) throws Exception {
        // Forwards to the longer inherited overload, inserting true and false before userId; all
        // these overloads end there.
        return invokeAPICall(entityName, entityID, operationName, inputData, navInfo, conveinenceOperation, skipAuthorization, true, false, userId, trackKeys, transientObj);
    }

    /**
     * Runs one operation over several ids. An empty list_info is used as the input body, so
     * inputJSON does not reach the request. Authorization policy is left as APIRequest.getInstance
     * sets it.
     */
    public static APIRequest invokeAPICall(String entityName, Long[] entityIDs, EntityOperation operationName, JSONObject inputJSON, NavigationInfo navInfo, String conveinenceOperation) throws Exception {

        Entity entity = Entity.getByName(entityName);
        EntityHandler eHandler = (EntityHandler) EntityLocator.getEntityHandler(entity);
        APIRequest newAPIRequest = null;

        JSONObject list_info = new JSONObject();
        InputData ipData = new InputData(entity, list_info);
        ipData.setEntityIds(entityIDs);
        newAPIRequest = APIRequest.getInstance(ipData, navInfo, true, operationName);
        if(conveinenceOperation != null) {
            newAPIRequest.convenienceOperationName = conveinenceOperation;
        }
        // The handler fills the request's er with the results, so callers read the outcome from
        // the returned request.
        eHandler.handleAPICall(newAPIRequest);

        return newAPIRequest;
    }

    public static APIRequest invokeListAPICall(String entityName, JSONObject searchRule, JSONArray fieldsReq, JSONObject listInfo, NavigationInfo navInfo, Boolean skipAuthorization, Boolean fromClient) throws Exception{
        // Delegates with no convenience operation and no transient values.
        return invokeListAPICall(entityName, searchRule, fieldsReq, listInfo, navInfo, skipAuthorization, fromClient, null, null);
    }

    public static APIRequest invokeListAPICall(String entityName, JSONObject searchRule, JSONArray fieldsReq, JSONObject listInfo, NavigationInfo navInfo, Boolean skipAuthorization, Boolean fromClient, String conveinenceOperation, HashMap transientObj) throws Exception {
        Entity entity = Entity.getByName(entityName);
        EntityHandler eHandler = (EntityHandler) EntityLocator.getEntityHandler(entity);
        APIRequest newAPIRequest = null;

        // A caller's listInfo is changed in place. search_criteria and fields_required replace any
        // keys of the same name already in it.
        if (listInfo == null) {
            listInfo = new JSONObject();
        }
        if (searchRule != null) {
            listInfo.put("search_criteria", searchRule);
        }
        if (fieldsReq != null) {
            listInfo.put("fields_required", fieldsReq);
        }

        // List calls always use the GET operation, whatever the caller passes elsewhere.
        newAPIRequest = APIRequest.getInstance(new InputData(entity, listInfo), navInfo, true, EntityOperation.GET);
        newAPIRequest.fromClient = fromClient;
        // fromClient is set both on the request and on its policy, and skipAuthorization only on
        // the policy.
        newAPIRequest.requestPolicy.fromClient = fromClient;
        newAPIRequest.requestPolicy.skipAuthorization = skipAuthorization;
        if (conveinenceOperation != null) {
            newAPIRequest.convenienceOperationName = conveinenceOperation;
        }

        // Each transient entry is copied onto the request with its key turned into a String,
        // before the handler runs so the handler can read them.
        if(transientObj != null && !transientObj.isEmpty()){
            Iterator it = transientObj.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                newAPIRequest.setTransientValue(pair.getKey().toString(), pair.getValue());
            }
        }
        eHandler.handleAPICall(newAPIRequest);
        return newAPIRequest;
    }


    /**
     * Falls back to the key itself when the lookup throws for any reason, including a null bundle.
     */
    public static String getI18NString(SDResourceBundle bnd, String i18NKey) {
        String i18nMsg;
        try {
            i18nMsg = bnd.getString(i18NKey);
        } catch (Exception e) {
            i18nMsg = i18NKey;
        }
        return i18nMsg;
    }

    public static String getI18NString(SDResourceBundle bnd, String i18NKey, Object[] params) {
        String i18nMsg;
        try {
            i18nMsg = bnd.getString(i18NKey, params);
        } catch (Exception e) {
            // On failure the key itself is used as the pattern, so the key "{0} items" with params
            // [3] gives "3 items".
            i18nMsg = MessageFormat.format(i18NKey, params);
        }
        return i18nMsg;
    }

    /**
     * Caches one bundle per API request under the transient key "SDResourceBundle", so repeated
     * lookups in one request reuse it. Outside a request, a new bundle is built for
     * ServiceDeskUtil's current user on each call.
     */
    private static SDResourceBundle getResourceBundle() {
        SDResourceBundle bnd = null;
        APIRequest apiRequest = APIContext.getAPIRequest();
        try {
            if (apiRequest != null) {
                bnd = (SDResourceBundle) apiRequest.getTransientValue("SDResourceBundle");
                if (bnd == null) {
                    bnd = new SDResourceBundle(apiRequest.userId);
                    apiRequest.setTransientValue("SDResourceBundle", bnd);
                }
            } else {
                bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            }
        } catch (Exception e) {
            // on failure the bundle stays null; callers fall back to the key
        }
        return bnd;
    }

    public static String getI18NString(String i18NKey) {
        String i18nMsg;
        try {
            SDResourceBundle bnd = SDPAPIUtil.getResourceBundle();
            // A null bundle from getResourceBundle throws NullPointerException here, which the
            // catch turns into the key.
            i18nMsg = bnd.getString(i18NKey);
        } catch (Exception e) {
            i18nMsg = i18NKey;
        }
        return i18nMsg;
    }

        /**
         * Returns true only when every EntityMessages has a final status of SUCCESS. An empty
         * message list also counts as success, while a null request or null message list counts as
         * failure.
         */
        public static boolean isAPICallSuccessfull(APIRequest apiRequest){
            if(apiRequest == null || apiRequest.er.getMessages() == null ){
                return false;
            }
            for(EntityMessages em : apiRequest.er.getMessages()){
                if(MessageType.SUCCESS != em.getFinalStatus() ){
                    return false;
                }
            }
            return true;
        }

    public static JSONArray getJSONArrayForEntity(String entityName, JSONObject searchRule, JSONArray fieldsReq, JSONObject listInfo, NavigationInfo navInfo, Boolean skipAuthorization, Boolean fromClient) throws Exception {

        JSONArray toReturn = null;
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(entityName, searchRule, fieldsReq, listInfo, navInfo, skipAuthorization, fromClient);
        // The list is read under the entity's plural name, and optJSONArray gives null when that
        // key is absent.
        toReturn = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
        return toReturn;
    }


    public static JSONObject getJSONObjectForEntity(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, Boolean skipAuthorization, HashMap operationFrom) throws Exception {
        JSONObject toReturn = null;
        APIRequest apiRequest = SDPAPIUtil.invokeAPICall(entityName, entityID, operationName, inputData, navInfo, skipAuthorization, operationFrom);
        // The result is always read from the GET result and keyed by entityName, whatever
        // operationName was run. optJSONObject gives null when the key is absent.
        toReturn = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONObject(entityName);
        return toReturn;
    }

    /**
     * A null return means no site filter is added. That happens for SDAdmin users, for users
     * without the "Restrict site access" role, and for restricted users who match neither branch
     * below.
     */
    public static Criteria getSiteCriteria(String critTableName, String critSiteColumn) throws Exception {

        // Sites are those of ServiceDeskUtil's current user, not of a user passed in, so the
        // checks below filter for that user.
        Object[] siteIds = ServiceDeskUtil.getInstance().getAssociatedSites(ServiceDeskUtil.getInstance().getUserId()).toArray();
        Criteria siteCriteria = null;

        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access")) {
            if(siteIds != null && siteIds.length > 0){
                siteCriteria = new Criteria(Column.getColumn(critTableName, critSiteColumn), siteIds, 8);
            }
            // This role adds rows whose site column matches a null value, ORed with the site list
            // when there is one, so both kinds of rows pass.
            if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                if (siteCriteria != null) {
                    siteCriteria = siteCriteria.or(new Criteria(Column.getColumn(critTableName, critSiteColumn), null, 0));
                } else {
                    siteCriteria = new Criteria(Column.getColumn(critTableName, critSiteColumn), null, 0);
                }
            }
        }

        return siteCriteria;
    }

    /**
     * Allowed means the group row is found once it is filtered by id and, when one applies, by the
     * current user's site criteria; the check needs only that one row.
     */
    public static boolean isUserAllowedToViewSupportGroup(Long userId, Long supportGroupId) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        sq.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
        sq.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
        sq.addSelectColumn(Column.getColumn("QueueDefinition", "SITEID"));

        Criteria supportGroupCriteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), supportGroupId, 0);
        Criteria siteCriteria = getSiteCriteria("QueueDefinition", "SITEID");
        if (siteCriteria != null) {
            sq.setCriteria(supportGroupCriteria.and(siteCriteria));
        } else {
            sq.setCriteria(supportGroupCriteria);
        }
        boolean isUserAllowed = false;
        DataObject supportGroupDO = DataAccessUtil.getInstance().get(sq);

        if (supportGroupDO != null) {
            Row supportGroupRow = supportGroupDO.getFirstRow("QueueDefinition");
            // A row with a QUEUEID means the group passed both the id and the site filter.
            if (supportGroupRow != null && supportGroupRow.get("QUEUEID") != null) {
                isUserAllowed = true;
            }
        }
        return isUserAllowed;
    }

    /**
     * Same check as for support groups, run against DepartmentDefinition and DEPTID.
     */
    public static boolean isUserAllowedToViewDepartment(Long userId, Long departmentId) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));

        Criteria departmentCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), departmentId, 0);
        Criteria siteCriteria = getSiteCriteria("DepartmentDefinition", "SITEID");
        if (siteCriteria != null) {
            sq.setCriteria(departmentCriteria.and(siteCriteria));
        } else {
            sq.setCriteria(departmentCriteria);
        }

        boolean isUserAllowed = false;
        DataObject departmentDO = DataAccessUtil.getInstance().get(sq);

        if (departmentDO != null) {
            Row departmentRow = departmentDO.getFirstRow("DepartmentDefinition");
            // A row with a DEPTID means the department passed both the id and the site filter.
            if (departmentRow != null && departmentRow.get("DEPTID") != null) {
                isUserAllowed = true;
            }
        }
        return isUserAllowed;
    }
}
