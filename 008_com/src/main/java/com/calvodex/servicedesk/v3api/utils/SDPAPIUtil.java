/*
 * Static helpers used by the v3 API layer to run entity operations in-process, turn stored values
 * into JSON for responses, build failure envelopes, and apply site and module-license checks. Date
 * and time values go through the logged-in user's formats and time zone, and formatter pairs are
 * cached as transient values on the current APIRequest so one request reuses them. The invoke*
 * methods build an APIRequest, pass it to the entity's handler or to the inherited CommonAPIUtil,
 * and turn any exception into failure messages on the returned request. Security exceptions are
 * mapped to an error code and an i18n message, then wrapped in the same response_status envelope
 * that writeFailureResponse sends.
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
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CommonAPIUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds entity helpers on top of CommonAPIUtil, whose invokeAPICall, invokeBulkOperation,
 * getHttpStatusCode and writeResponse this class calls without qualification.
 */
public class SDPAPIUtil extends CommonAPIUtil {

    /**
     * Maps an API entity name to the module-license name to check; the value type is Object
     * because validateLicenseForEntity accepts either a String or a String[]. Within this class it
     * is written only by the static initializer, and afterwards it is only read.
     */
    private static Map<String, Object> entityLicenseMap = new HashMap<String, Object>();
    private static final Logger LOGGER = Logger.getLogger(SDPAPIUtil.class.getName());

    static {
        // Runs once when the class loads, so getLicenseToCheck and validateLicenseForEntity can
        // rely on the map from their first call.
        populateEntityLicenseMap();
    }

    /**
     * Several entities share one module; for example asset, workstation and software all map to
     * Assets, while assetci and workstationci map to CMDBModule. Entities not listed here need no
     * license check.
     */
    private static void populateEntityLicenseMap() {
        entityLicenseMap.put("request", "Requests");
        entityLicenseMap.put("project", "Projects");
        entityLicenseMap.put("ciforrequest", "Assets");
        entityLicenseMap.put("asset", "Assets");
        entityLicenseMap.put("problem", "ProblemModule");
        entityLicenseMap.put("project_persmission", "Projects");
        entityLicenseMap.put("project_role", "Projects");
        entityLicenseMap.put("project_status", "Projects");
        entityLicenseMap.put("project_type", "Projects");
        entityLicenseMap.put("servicecategory", "ServiceCatalog");
        entityLicenseMap.put("service_template_sla_association", "ServiceCatalog");
        entityLicenseMap.put("associated_asset", "Assets");
        entityLicenseMap.put("associated_license", "Assets");
        entityLicenseMap.put("project_task_template", "Projects");
        entityLicenseMap.put("assetci", "CMDBModule");
        entityLicenseMap.put("workstation", "Assets");
        entityLicenseMap.put("workstationci", "CMDBModule");
        entityLicenseMap.put("virtual_host", "Assets");
        entityLicenseMap.put("virtual_machine", "Assets");
        entityLicenseMap.put("ci", "CMDBModule");
        entityLicenseMap.put("citype", "CMDBModule");
        entityLicenseMap.put("softwareci", "CMDBModule");
        entityLicenseMap.put("software", "Assets");
    }

    /**
     * Returns JSONObject.NULL when the value prints as "0", so Long 0 and the string "0" become
     * null, but a Double 0.0 prints as "0.0" and still gets formatted. A Date is first reduced to
     * its epoch milliseconds, and the field type then decides between the date-only and the
     * date-time object.
     */
    public static Object getDateOrDateTimeObject(Object value, Field field) throws Exception {
        if (String.valueOf(value).equals("0")) {
            return JSONObject.NULL;
        }
        if (value instanceof Date) {
            Date date = (Date) value;
            value = date.getTime();
        }
        if (field.getFieldType() == FieldType.DATE) {
            return getDateObject(value);
        } else {
            return getDateTimeObject(value);
        }
    }

    /**
     * Produces {value, display_value}, where value is the raw millis as text and display_value is
     * formatted for the logged-in user with "-" passed as the third argument; the value must parse
     * as a long or a NumberFormatException is thrown.
     */
    public static JSONObject getDateTimeObject(Object value) throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("value", String.valueOf(value));
        obj.put( "display_value", ServiceDeskUtil.getTimeAsString(APIContext.getLoggedInUserId(),Long.valueOf(Long.parseLong(value.toString())), "-"));
        return obj;
    }

    /**
     * Same shape as getDateTimeObject, but display_value comes from the user's date-only format.
     */
    public static JSONObject getDateObject(Object value) throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("value", String.valueOf(value));
        obj.put("display_value",ServiceDeskUtil.getDateAsString(APIContext.getLoggedInUserId(),Long.valueOf(Long.parseLong(value.toString())), "-"));
        return obj;
    }

    /**
     * Extends the date-time object with separate date and time strings built by getClientDate and
     * getClientTime, which format in the user's own time zone with Locale.US.
     */
    public static JSONObject getClientDateTimeObj(Object value) throws Exception{
        JSONObject jsonObject = new JSONObject();
		jsonObject.put("value", String.valueOf(value));
		jsonObject.put("display_value", ServiceDeskUtil.getTimeAsString(APIContext.getLoggedInUserId(),Long.valueOf(Long.parseLong(value.toString())), "-"));
		jsonObject.put("date", getClientDate(new Long(value.toString())));
	    jsonObject.put("time", getClientTime(new Long(value.toString())));
        return jsonObject;
    }

    /**
     * Prefers the user bound to the API context and falls back to the system user; if that lookup
     * throws, the error is logged and null is returned.
     */
    public static Long getCurrentUser(){
      Long userId = APIContext.getLoggedInUserId(); 
        if(userId == null){
            try{
            userId = ServiceDeskUtil.getInstance().getSystemUser();
            }
            catch(Exception ex){
                LOGGER.log(Level.SEVERE, "Exception occured while fetching System User", ex);
            }
        }
	return userId;
    }
    
    /**
     * Same fallback order as getCurrentUser, except the fallback is ServiceDeskUtil's current user
     * id instead of the system user.
     */
    public static Long getLoggedInUser(){
        Long userId = APIContext.getLoggedInUserId(); 
          if(userId == null){
              try{
              userId = ServiceDeskUtil.getInstance().getUserId();
              }
              catch(Exception ex){
                  LOGGER.log(Level.SEVERE, "Exception occured while fetching Loggedin User", ex);
              }
          }
  return userId;
      }

    /**
     * Splits the TimeFormat text at ":" and keeps only the first two parts, so the formatted
     * string must contain at least one colon or timeArr[1] throws.
     */
    public static Object getTimeDiffObject(Object value){
        String time = TimeFormat.format(getLong(value));
        String[] timeArr = time.split(":");
        JSONObject obj = new JSONObject();
        obj.put("hours", timeArr[0]);
        obj.put("minutes", timeArr[1]);
        return obj;
    }

    /**
     * Double and Float are truncated by longValue, so 90.9 gives 90; any other type, such as an
     * Integer 42, goes through toString and Long.parseLong, so non-numeric text throws
     * NumberFormatException.
     */
    private static Long getLong(Object obj){
        if(obj instanceof Long){
            return (Long) obj;
        }
        else if(obj instanceof Double){
            return ((Double) obj).longValue();
        }
        else if(obj instanceof Float){
            return ((Float) obj).longValue();
        }
        return Long.parseLong(obj.toString());
    }

    
    /**
     * The date branch comes first, so a Date value is formatted as a date or date-time even when
     * its field is another type. SEQUENCE_NUMBER fields get no display value, and Doubles use
     * CommonUtil's string form.
     */
    public static String getDisplayValue(Field field, Object value) throws Exception {
        if (FieldType.DATETIME.equals(field.getFieldType()) || FieldType.DATE.equals(field.getFieldType()) || value instanceof Date) {
            return getDateTimeDisplayValue(value, field);
        }else if(FieldType.TIMEDIFF.equals(field.getFieldType())){
            return getTimeDiffDisplayValue(value);
        }
        else if(FieldType.SEQUENCE_NUMBER.equals(field.getFieldType())){
            return null;
        }
        else if(value instanceof Double){
            return CommonUtil.getDoubleAsString((Double) value);
        }
        else {
            return value.toString();
        }
    }

    public static String getDateTimeDisplayValue(Object value, Field field) throws Exception {
        // The "0" check mirrors getDateOrDateTimeObject, but returns a plain null instead of
        // JSONObject.NULL.
        if (String.valueOf(value).equals("0")) {
            return null;
        }
        if (value instanceof Date) {
            Date date = (Date) value;
            value = date.getTime();
        }
        // Only DATE fields get the date-only format; every other type, including a non-date field
        // holding a Date, gets the full date-time string.
        if (field.getFieldType() == FieldType.DATE) {
            return ServiceDeskUtil.getDateAsString(APIContext.getLoggedInUserId(),Long.valueOf(Long.parseLong(value.toString())), "-");
        }
        return ServiceDeskUtil.getTimeAsString(APIContext.getLoggedInUserId(),Long.valueOf(Long.parseLong(value.toString())), "-");
    }

    public static String getTimeDiffDisplayValue(Object value){
        return TimeFormat.format(getLong(value));
    }

    /**
     * A Double is returned as is; any other value is parsed from its text, so "3.5" becomes 3.5.
     */
    public static Double getDoubleObject(Object value){
        value = value == null ? "" : value;
        if(!(value instanceof Double)){
            value = Double.parseDouble(value.toString());
        }
        return (Double) value;
    }

    /**
     * Called with no servlet request, so the message text comes from the thread's resource bundle
     * through getI18NString.
     */
    public static JSONObject getSecurityErrorResponse(IAMSecurityException ex){
        JSONObject error = getSecurityError(ex, null);
        return getSecurityErrorResponse(error.getInt("error_code"), error.getString("i18n_msg"), (String) error.opt("field_name"));
    }

    /**
     * Maps the exception's error code to an API error code and an i18n key. The error code
     * defaults to 4001; only URL and authorization failures change it. The field name prefers the
     * embedded parameter name, then the parameter name.
     */
    private static JSONObject getSecurityError(IAMSecurityException ex, HttpServletRequest request){
        String errorMsg = ex.getMessage();
        String paramName = ex.getEmbedParameterName();
            if(paramName == null){
                paramName = ex.getParameterName();
            }
            int errorCode = 4001 ;
            String  exception = ex.getErrorCode();
            // A missing action parameter and an unconfigured URL rule both count as an invalid URL
            // and get code 4007.
            if("URL_ACTION_PARAM_MISSING".equals(exception) || "URL_RULE_NOT_CONFIGURED".equals(exception)){
                errorMsg = "sdp.api.error.url.invalid";
                errorCode = 4007;
            }
            else if("DATATYPE_NOT_MATCHED".equals(exception)){
                errorMsg = "sdp.api.errormessage.invalid.inputdata";
            }
            else if("LESS_THAN_MIN_LENGTH".equals(exception)){
                errorMsg = "sdp.api.security.exception.value.tooshort";
            }
            else if("MORE_THAN_MAX_LENGTH".equals(exception)){
                errorMsg = "sdp.api.security.exception.value.toolong";
            }
            else if("MORE_THAN_MAX_OCCURANCE".equals(exception)){
                // Occurrence errors can concern a field instead of a parameter, so the field name
                // is used as a last fallback.
                if(paramName == null)paramName = ex.getFieldName();
                errorMsg = "sdp.api.security.exception.exceed.max.occurance";
            }
            else if("PATTERN_NOT_MATCHED".equals(exception)){
                // A rule whose allowed-value regex is named "filename" gets a filename-specific
                // message; any other pattern mismatch gets the generic invalid-value key.
                if("filename".equals(ex.getParameterRule().getAllowedValueRegex())){
                    errorMsg = "sdp.security.filname.notmatched";
                }
                else{
                    errorMsg = "sdp.api.security.exception.value.invalid";
                }
            }
            else if("UNABLE_TO_PARSE_DATA_TYPE".equals(exception)){
                errorMsg = "sdp.api.security.exception.parse";
            }
            else if("LESS_THAN_MIN_OCCURANCE".equals(exception)){
                if(paramName == null)paramName = ex.getFieldName();
                errorMsg = "sdp.api.security.exception.value.notpresent";
            }
            else if("JSON_PARSE_ERROR".equals(exception)){
                // With no parameter name, errorMsg keeps the exception's own message text instead
                // of an i18n key.
                if(paramName != null)errorMsg = "sdp.api.security.exception.json.parse";
            }
            else if("UNAUTHORISED".equals(exception)){
                // Only unauthorised access gets error code 4002.
                errorCode = 4002;
                errorMsg = "sdp.api.unauthorized";
            }
            else if("EXTRA_KEY_FOUND_IN_JSON".equals(exception)){
                errorMsg = "sdp.api.security.exception.json.extrakey";
            }
            else if("EMPTY_VALUE_NOT_ALLOWED".equals(exception)){
                errorMsg = "sdp.api.security.exception.value.empty";
            }
            else if("INVALID_FILE_EXTENSION".equals(exception)){
                errorMsg = "sdp.security.invalid.file.extension";
            }
            else if("FILE_SIZE_MORE_THAN_ALLOWED_SIZE".equals(exception)){
                errorMsg = "sdp.security.filesize.morethan.allowedsize";
            }
            else if("EMPTY_FILE_NOT_ALLOWED".equals(exception)){
                errorMsg = "sdp.security.empty.file.not.allowed";
            }
            else{
                // Codes not matched above are logged at SEVERE with their stack trace and reported
                // with a generic key, so a new security error code still yields a response.
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                errorMsg = "sdp.vulnerability.error.unknownexception.msg";
            }
            String i18nMsg = null;
            try{
                // With a servlet request the bundle comes from that request; otherwise
                // getI18NString uses the thread's bundle. Any lookup failure falls back to the raw
                // key, so i18n_msg is never left null by a failed lookup.
                if(request != null){
                    i18nMsg = (ServiceDeskUtil.getInstance().getResourceBundleObject(request)).getString(errorMsg);
                }else{
                    i18nMsg = getI18NString(errorMsg);
                }
            }
            catch(Exception e){
                i18nMsg = errorMsg;
            }

        JSONObject obj = new JSONObject();
        obj.put("error_code", errorCode);
        obj.put("i18n_msg", i18nMsg);
        // field_name may be null, and callers read it back with opt so that a missing key does not
        // throw.
        obj.put("field_name", paramName);
        return obj;
    }
    /**
     * Writes the security failure directly as a JSON response, with the HTTP status derived from
     * the API error code by getHttpStatusCode.
     */
    public static void sendSecurityErrorResponse(IAMSecurityException ex, HttpServletRequest request, HttpServletResponse response ){
        JSONObject error = getSecurityError(ex, request);
        int errorCode = error.getInt("error_code");
        JSONObject obj = getSecurityErrorResponse(errorCode, error.getString("i18n_msg"), (String) error.opt("field_name"));
        int httpStatusCode = getHttpStatusCode(errorCode);
        writeResponse(response, obj.toString(), "application/json", httpStatusCode);
    }

    /**
     * Builds the standard envelope: response_status holds status "failed", the FAILED status code,
     * and a messages array with a single entry carrying the error code, the text and the field.
     */
    private static JSONObject getSecurityErrorResponse(int errorCode, String i18nMsg, String fieldName){
        JSONObject obj = new JSONObject();
        JSONObject response_status = new JSONObject();
        response_status.put("status", MessageType.FAILED.name().toLowerCase());
        response_status.put("status_code", MessageType.FAILED.getStatusCode());
        JSONArray messages = new JSONArray();
        JSONObject message = new JSONObject(); 
        message.put("type", MessageType.FAILED.name().toLowerCase());
        message.put("status_code", errorCode);
        message.put("message", i18nMsg);
        message.put("field", fieldName);
        messages.put(message);
        obj.put("response_status", response_status);
        // messages is attached after response_status was put into obj; org.json keeps the
        // reference, so the array still appears in the output.
        response_status.put("messages", messages);
        return obj;
    }

    /**
     * Lets callers send the same failure envelope as the security path for any error code and text
     * they supply.
     */
    public static void writeFailureResponse(HttpServletResponse response, int errorCode, String i18nMsg, String fieldName){
	JSONObject obj = getSecurityErrorResponse(errorCode,i18nMsg,fieldName);
	int httpStatusCode = getHttpStatusCode(errorCode);
	writeResponse(response, obj.toString(), "application/json", httpStatusCode);
    }

    /**
     * Casts the handler to DefaultEntityHandler, so an entity registered with another handler type
     * throws ClassCastException here.
     */
    public static EntityBeanObject getEntityBeanObject(String entityName, Long entityId) throws Exception{
        Entity entity = Entity.getByName(entityName);
        DefaultEntityHandler handler = (DefaultEntityHandler)entity.getHandlerInstance();
        return handler.get(entityId);
    }

    /**
     * Overload chain: this one adds a null convenience operation, the next adds a null userId and
     * trackKeys false, and the third forwards to the inherited invokeAPICall.
     */
    public static APIRequest invokeAPICall(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, Boolean skipAuthorization,HashMap transientObj) throws Exception {
        return invokeAPICall(entityName, entityID, operationName,inputData, navInfo,  null, skipAuthorization,transientObj);
    }

    public static APIRequest invokeAPICall(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, String conveinenceOperation, Boolean skipAuthorization,HashMap transientObj) throws Exception {
        return invokeAPICall(entityName, entityID, operationName,inputData, navInfo, conveinenceOperation, skipAuthorization, null, false,transientObj);
    }

    /**
     * Passes null, true and false for the three positions after the convenience operation, and
     * keeps the caller's userId, trackKeys and transient values.
     */
    public static APIRequest invokeAPICall(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, String conveinenceOperation, Boolean skipAuthorization, Long userId, Boolean trackKeys,HashMap transientObj) throws Exception {
        return invokeAPICall(entityName, entityID, operationName,inputData, navInfo, conveinenceOperation, null, skipAuthorization, true , false, userId, trackKeys,transientObj);
    }

    /**
     * Keeps basic validation skipped by passing true for skipBasicValidation.
     */
    public static APIRequest invokeListAPICall(String entityName, JSONObject searchRule, JSONArray fieldsReq, JSONObject listInfo, NavigationInfo navInfo, Boolean skipAuthorization, Boolean fromClient, String conveinenceOperation,HashMap transientObj) throws Exception{
        return invokeListAPICall(entityName, searchRule, fieldsReq, listInfo, navInfo, skipAuthorization, fromClient, conveinenceOperation,transientObj, true);
    }

    /**
     * Runs a GET list call through the entity's handler and returns the request even on failure,
     * so callers read results or failure messages from newAPIRequest.er.
     */
    public static APIRequest invokeListAPICall(String entityName, JSONObject searchRule, JSONArray fieldsReq, JSONObject listInfo, NavigationInfo navInfo,Boolean skipAuthorization,Boolean fromClient, String conveinenceOperation,HashMap transientObj,Boolean skipBasicValidation) throws Exception {
        Entity entity = Entity.getByName(entityName);
        // Built before the try body so the catch block always has a request to attach failures to;
        // it is replaced once listInfo is filled in.
        APIRequest newAPIRequest = APIRequest.getInstance(new InputData(entity, listInfo), navInfo, true, EntityOperation.GET);
        try {
            EntityHandler eHandler = (EntityHandler) entity.getHandlerInstance();
            if(listInfo == null){
                listInfo  = new JSONObject();
            }
            // Writes the search criteria and required fields into the caller's listInfo object
            // itself, which is why listInfo must be made non-null first.
            if((searchRule) != null){
                listInfo.put("search_criteria", searchRule);
            }
            if(fieldsReq != null){
                listInfo.put("fields_required", fieldsReq);
            }
            newAPIRequest = APIRequest.getInstance(new InputData(entity, listInfo), navInfo,skipBasicValidation, EntityOperation.GET);
            newAPIRequest.requestPolicy.fromClient = fromClient;
            newAPIRequest.requestPolicy.skipAuthorization = skipAuthorization;
            if(conveinenceOperation != null){
                newAPIRequest.convenienceOperationName = conveinenceOperation;
            }
            // Each transient entry is copied onto the request under its key's toString, so
            // handlers can read values that are not part of the JSON input.
            if(transientObj!=null && !transientObj.isEmpty()){
                    Iterator it = transientObj.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry)it.next();
                        newAPIRequest.setTransientValue(pair.getKey().toString(), pair.getValue());
                    }
                }
            eHandler.handleAPICall(newAPIRequest);
        } catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            EntityMessages messages = new EntityMessages();
            messages.addFailure(ex);
            // The exception becomes a failure message on the request; the result JSON is then
            // requested for GET, the same step invokeAPIInternally takes on its failure path.
            newAPIRequest.er.addMessages(messages);
            newAPIRequest.er.getResultJSON(EntityOperation.GET);
        }
        return newAPIRequest;
    }

    /**
     * Runs an operation over a set of ids with no input data. An exception thrown before the
     * request exists is rethrown; after that, it is attached as a failure message instead.
     */
    public static APIRequest invokeAPICall(String entityName, Long[] entityIDs, EntityOperation operationName) throws Exception{
        APIRequest apiRequest = null;
        try {
			Entity entity = Entity.getByName(entityName);
			APIHandler handler = entity.getHandlerInstance();
			InputData input = new InputData((JSONArray) null, entity, entityIDs, false);
			apiRequest = APIRequest.getInstance(input, null, true, operationName);
			handler.handleAPICall(apiRequest);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			EntityMessages messages = new EntityMessages();
			messages.addFailure(ex);
			if (apiRequest == null) {
				throw ex;
			}
			apiRequest.er.addMessages(messages);
		}
		return apiRequest;
    }

    /**
     * The 12-hour pattern "hh:mm a" is used when the user's format string contains it, otherwise
     * 24-hour "HH:mm". Inside an API request the formatter pair is cached under
     * "TimeFormatterPair", so later values in the same request skip the lookups.
     */
    private static String getClientTime(Long time) throws Exception {
		AbstractMap.SimpleEntry<SimpleDateFormat, GregorianCalendar> abstractMap = null;
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest != null) {
			abstractMap = (AbstractMap.SimpleEntry<SimpleDateFormat, GregorianCalendar>) apiRequest.getTransientValue("TimeFormatterPair");
			if (abstractMap == null) {
				String timeFormat = ResourcesUtil.getInstance().getUserDateFormat(userId);
				if(timeFormat == null){
					timeFormat = ServiceDeskUtil.getDefaultTimeFormat();
				}
				if(timeFormat.contains("hh:mm a")){
					timeFormat = "hh:mm a";
				}else{
					timeFormat = "HH:mm";
				}
				abstractMap = getDateFormatObj(userId, timeFormat);
				apiRequest.setTransientValue("TimeFormatterPair", abstractMap);
			}
		} else {
			String timeFormat = ResourcesUtil.getInstance().getUserDateFormat(userId);
			if(timeFormat == null){
				timeFormat = ServiceDeskUtil.getDefaultTimeFormat();
			}
			abstractMap = getDateFormatObj(userId, timeFormat.contains("hh:mm a") ? "hh:mm a" : "HH:mm");
		}
		SimpleDateFormat simpleDateFormat = abstractMap.getKey();
		GregorianCalendar gregorianCalendar = abstractMap.getValue();
		// The cached calendar is reset to this instant before formatting, so the shared pair gives
		// the right result for each call in turn.
		gregorianCalendar.setTime(new Date(time.longValue()));
		return simpleDateFormat.format(gregorianCalendar.getTime());
	}

    /**
     * Same caching scheme as getClientTime, under "DateFormatterPair", using the user's date
     * format from ServiceDeskUtil.
     */
    private static String getClientDate(Long time) throws Exception {
		AbstractMap.SimpleEntry<SimpleDateFormat, GregorianCalendar> abstractMap = null;
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest != null) {
			abstractMap = (AbstractMap.SimpleEntry<SimpleDateFormat, GregorianCalendar>) apiRequest.getTransientValue("DateFormatterPair");
			if (abstractMap == null) {
				abstractMap = getDateFormatObj(userId, ServiceDeskUtil.getDateFormatForUser(userId));
				apiRequest.setTransientValue("DateFormatterPair", abstractMap);
			}
		} else {
			abstractMap = getDateFormatObj(userId, ServiceDeskUtil.getDateFormatForUser(userId));
		}
		SimpleDateFormat simpleDateFormat = abstractMap.getKey();
		GregorianCalendar gregorianCalendar = abstractMap.getValue();
		gregorianCalendar.setTime(new Date(time.longValue()));
		return simpleDateFormat.format(gregorianCalendar.getTime());
	}

    /**
     * Pairs a formatter and a calendar set to the user's time zone; TimeZone.getTimeZone falls
     * back to GMT for an unrecognised id. Locale.US fixes month names and the AM/PM marker
     * whatever the user's language is.
     */
    private static AbstractMap.SimpleEntry<SimpleDateFormat, GregorianCalendar> getDateFormatObj(Long userId, String timeFormat) throws Exception {
		String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
		TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
		GregorianCalendar gregorianCalendar = new GregorianCalendar(stm);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeFormat, Locale.US);
		simpleDateFormat.setTimeZone(stm);
		AbstractMap.SimpleEntry<SimpleDateFormat, GregorianCalendar> abstractMap = new AbstractMap.SimpleEntry<>( simpleDateFormat, gregorianCalendar);
		return abstractMap;
	}

    /**
     * Reuses the bundle stored for the current thread under "SDResourceBundle" and otherwise
     * builds one for the current user id; the new bundle is not stored back.
     */
    private static SDResourceBundle getResourceBundle() throws Exception {
        SDResourceBundle bnd = (SDResourceBundle) MDHThreadLocal.getAdditionalInfo("SDResourceBundle");
        if(bnd == null){
            bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        }
        return bnd;
    }

    /**
     * Any lookup failure returns the key itself, so callers always get a non-null string for a
     * non-null key.
     */
    public static String getI18NString(String i18NKey){
        try{
            SDResourceBundle bnd = getResourceBundle();
            return bnd.getString(i18NKey);
        }
        catch(Exception e){
            return i18NKey;
        }
    }
    
    /**
     * On failure the key itself is used as the pattern, so a key of "Found {0}" with params ["3"]
     * gives "Found 3".
     */
    public static String getI18NString(String i18NKey, Object[] params){
        try{
            SDResourceBundle bnd = getResourceBundle();
            return bnd.getString(i18NKey,params);
        }
        catch(Exception e){
            return MessageFormat.format(i18NKey, params);
        }
    }

   /**
    * True only when every EntityMessages has final status SUCCESS; an empty list counts as
    * success, while a null request or null message list gives false.
    */
   public static boolean isAPICallSuccessfull(APIRequest apiRequest){
       if (apiRequest != null && apiRequest.er.getMessages() != null) {
			for (EntityMessages em : apiRequest.er.getMessages()) {
				if (MessageType.SUCCESS != em.getFinalStatus()) {
					return false;
				}
			}
			return true;
		}
       return false;
   }

   /**
    * Returns the list stored under the entity's plural name in the GET result, or null if that key
    * is absent, for example when the call failed.
    */
   public static JSONArray getJSONArrayForEntity(String entityName, JSONObject searchRule, JSONArray fieldsReq, JSONObject listInfo, NavigationInfo navInfo,Boolean skipAuthorization,Boolean fromClient) throws Exception {
        JSONArray toReturn = null;
        APIRequest apiRequest = invokeListAPICall(entityName, searchRule, fieldsReq, listInfo, navInfo, skipAuthorization, fromClient);
        toReturn = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
        return toReturn;
    }

   /**
    * The result is read for GET and under entityName whatever operationName was, and it is null if
    * that key is absent.
    */
   public static JSONObject getJSONObjectForEntity(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, Boolean skipAuthorization,HashMap operationFrom) throws Exception {
        JSONObject toReturn = null;
        APIRequest apiRequest = invokeAPICall(entityName, entityID, operationName,inputData, navInfo, skipAuthorization,operationFrom);
        toReturn = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONObject(entityName);
        return toReturn;
    }

   /**
    * Linear search by exact, case-sensitive name; the first match wins, and null means the entity
    * has no such operation.
    */
   public static Operation getEntityOperation(Entity entity,String operation){
	   List<Operation> operList =entity.getOperationList();
	   for(Operation oper : operList){
		   if(oper.getName().equals(operation)){
			   return oper;
		   }
	   }
	   return null;
   
   }
   
   /**
    * Returns null, meaning no site restriction, unless the current user lacks SDAdmin and has
    * "Restrict site access". For such a user with sites {1, 2} and "Resources not in any site",
    * the result is the site-id criterion ORed with a null-value criterion on the same column.
    */
   public static Criteria getSiteCriteria(String critTableName,String critSiteColumn)throws Exception{
		Object[] siteIds = (ServiceDeskUtil.getInstance().getAssociatedSites(ServiceDeskUtil.getInstance().getUserId())).toArray();
		Criteria siteCriteria =null;
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access")){										
			if(siteIds!=null && siteIds.length > 0){
			// Comparator code 8 is applied to the whole array of associated site ids; an empty
			// array adds no criterion here.
			siteCriteria = new Criteria(Column.getColumn(critTableName,critSiteColumn),siteIds,8);
			}
			if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
				if(siteCriteria!=null){
					siteCriteria = siteCriteria.or(new Criteria(Column.getColumn(critTableName,critSiteColumn),null,0));
				}else{
					siteCriteria =  new Criteria(Column.getColumn(critTableName,critSiteColumn),null,0);
				}
			}
		}
		return 	siteCriteria;
   }	
 
   /**
    * Visibility is decided by querying the group by id and ANDing the current user's site
    * criteria; the user is allowed only if a QueueDefinition row comes back with a non-null
    * QUEUEID.
    */
   public static boolean isUserAllowedToViewSupportGroup(Long userId,Long supportGroupId) throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("QueueDefinition"));
		sq.addSelectColumn(Column.getColumn("QueueDefinition","QUEUEID"));
		sq.addSelectColumn(Column.getColumn("QueueDefinition","QUEUENAME"));
		sq.addSelectColumn(Column.getColumn("QueueDefinition","SITEID"));
		Criteria supportGroupCriteria = new Criteria(Column.getColumn("QueueDefinition","QUEUEID"),supportGroupId,0);
		// getSiteCriteria reads roles and sites of ServiceDeskUtil's current user.
		Criteria siteCriteria = getSiteCriteria("QueueDefinition","SITEID");
		if(siteCriteria!=null){
				sq.setCriteria(supportGroupCriteria.and(siteCriteria));
		}else{
			sq.setCriteria(supportGroupCriteria);
		}
		boolean isUserAllowed = false;
		DataObject supportGroupDO = DataAccessUtil.getInstance().get(sq);
		if(supportGroupDO != null){
		    Row supportGroupRow = supportGroupDO.getFirstRow("QueueDefinition");
			if(supportGroupRow != null && supportGroupRow.get("QUEUEID") != null){
				isUserAllowed = true;
			}
		}
		return isUserAllowed;
	}

   /**
    * Same pattern as the support-group check, applied to DepartmentDefinition and DEPTID.
    */
   public static boolean isUserAllowedToViewDepartment(Long userId,Long departmentId) throws Exception{
	   SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTID"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTNAME"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition","SITEID"));
		Criteria departmentCriteria = new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"),departmentId,0);
		Criteria siteCriteria = getSiteCriteria("DepartmentDefinition","SITEID");
		if(siteCriteria != null){
			sq.setCriteria(departmentCriteria.and(siteCriteria));
		}else{
			sq.setCriteria(departmentCriteria);
		}
		boolean isUserAllowed = false;
		DataObject departmentDO = DataAccessUtil.getInstance().get(sq);
		if(departmentDO != null){
			Row departmentRow = departmentDO.getFirstRow("DepartmentDefinition");
			if(departmentRow != null && departmentRow.get("DEPTID") != null){
				isUserAllowed = true;
			}                
		}
		return isUserAllowed;
   }

   /**
    * Returns the mapped license value, a String here, or null for entities with no entry in the
    * map.
    */
   public static Object getLicenseToCheck(String entityName){
       Object licenseToCheck = null;
       if(entityLicenseMap.containsKey(entityName)){
           licenseToCheck = entityLicenseMap.get(entityName);
       }
       return licenseToCheck;
    }

    /**
     * Entities without a map entry always pass. Every listed module must be enabled, and the first
     * disabled one returns false.
     */
    public static boolean validateLicenseForEntity(String entityName) {
		Object license = null;
		if (entityLicenseMap.containsKey(entityName)) {
			license = entityLicenseMap.get(entityName);
		}
		if (license != null) {
			String[] licToCheck;
			if (license instanceof String) {
				licToCheck = new String[] { license.toString() };
			} else {
				// Array values are accepted so one entity could require several modules; the map
				// filled above holds only single strings.
				licToCheck = (String[]) (String[]) license;
			}
			for (int i = 0; i < licToCheck.length; i++) {
				try {
					boolean isEnabled = ServiceDeskUtil.getInstance().isModuleEnabled(licToCheck[i].toString());
					if (isEnabled) {
						continue;
					}
					return false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

    /**
     * Shortest list overload: no convenience operation and no transient values.
     */
    public static APIRequest invokeListAPICall(String entityName, JSONObject searchRule, JSONArray fieldsReq, JSONObject listInfo, NavigationInfo navInfo, Boolean skipAuthorization, Boolean fromClient) throws Exception{
        return invokeListAPICall(entityName, searchRule, fieldsReq, listInfo, navInfo, skipAuthorization, fromClient, null, null);
    }

    /**
     * The single-entity wrappers below all go through invokeAPIInternally with fromClient false
     * and no convenience operation; GET also passes null input and isImport false.
     */
    public static APIRequest invokeGetAPI(String entityName, Long entityID,NavigationInfo navInfo,Long userId,Boolean skipAuthorization,Boolean skipBasicValidation,Boolean trackKeys,HashMap transientObj) throws Exception{
        return invokeAPIInternally(entityName,entityID,EntityOperation.GET,null,navInfo,null,null,skipAuthorization,skipBasicValidation,false,userId,trackKeys,transientObj,false);
    }

    public static APIRequest invokeAddAPI(String entityName, JSONObject inputData, NavigationInfo navInfo, Long userId,Boolean skipAuthorization,Boolean skipBasicValidation,Boolean trackKeys,HashMap transientObj,Boolean isImport) throws Exception{
        return invokeAPIInternally(entityName,null,EntityOperation.ADD,inputData,navInfo,null,null,skipAuthorization,skipBasicValidation,false,userId,trackKeys,transientObj,isImport);
    }

    public static APIRequest invokeUpdateAPI(String entityName, Long entityID, JSONObject inputData, NavigationInfo navInfo, Long userId,Boolean skipAuthorization,Boolean skipBasicValidation,Boolean trackKeys,HashMap transientObj,Boolean isImport) throws Exception{
        return invokeAPIInternally(entityName,entityID,EntityOperation.UPDATE,inputData,navInfo,null,null,skipAuthorization,skipBasicValidation,false,userId,trackKeys,transientObj,isImport);
    }

    public static APIRequest invokeDeleteAPI(String entityName, Long entityID, JSONObject inputData, NavigationInfo navInfo, Long userId,Boolean skipAuthorization,Boolean skipBasicValidation,Boolean trackKeys,HashMap transientObj,Boolean isImport) throws Exception{
        return invokeAPIInternally(entityName,entityID,EntityOperation.DELETE,inputData,navInfo,null,null,skipAuthorization,skipBasicValidation,false,userId,trackKeys,transientObj,isImport);
    }

    /**
     * The caller supplies no user id; getCurrentUser supplies it, falling back to the system user.
     */
    public static APIRequest invokeConvenienceOperation(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, String convenienceOperation, String convenienceOperationParam, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys,HashMap transientObj) throws Exception{
        return invokeAPIInternally(entityName,entityID,operationName,inputData,navInfo,convenienceOperation,convenienceOperationParam,skipAuthorization,skipBasicValidation,false,getCurrentUser(),trackKeys,transientObj,false);
    }

    /**
     * Bulk wrappers forward to the inherited invokeBulkOperation; an add sends a JSONArray of
     * records and no ids.
     */
    public static APIRequest invokeBulkAddAPI(String entityName, JSONArray data, NavigationInfo navInfo, Long userId,Boolean skipAuthorization,Boolean skipBasicValidation,Boolean trackKeys,HashMap transientObj,Boolean isImport) throws Exception {
        return invokeBulkOperation(entityName, null, EntityOperation.ADD, data, navInfo, skipAuthorization, skipBasicValidation, userId, trackKeys, transientObj, isImport);
    }

    /**
     * Applies one JSON object to the listed ids, unlike the JSONArray overload below, which
     * carries per-record data and passes no ids.
     */
    public static APIRequest invokeBulkUpdateAPI(String entityName, Long[] entityIDs, JSONObject data, NavigationInfo navInfo, Long userId,Boolean skipAuthorization,Boolean skipBasicValidation,Boolean trackKeys, HashMap transientObj, Boolean isImport) throws Exception {
        return invokeBulkOperation( entityName,entityIDs, EntityOperation.UPDATE, data, navInfo, skipAuthorization, skipBasicValidation, userId, trackKeys, transientObj, isImport);
    }

    public static APIRequest invokeBulkUpdateAPI(String entityName, JSONArray data, NavigationInfo navInfo, Long userId,Boolean skipAuthorization,Boolean skipBasicValidation,Boolean trackKeys,HashMap transientObj,Boolean isImport) throws Exception {
        return invokeBulkOperation(entityName, null, EntityOperation.UPDATE, data, navInfo, skipAuthorization, skipBasicValidation, userId, trackKeys, transientObj, isImport);
    }

    /**
     * Delete sends no data and always passes trackKeys false; the primitive flags are boxed when
     * passed on.
     */
    public static APIRequest invokeBulkDelete(String entityName,  Long[] entityIDs, Long userId, boolean skipBasicValidation,boolean skipAuthorization, NavigationInfo navigationInfo, HashMap transientObj,Boolean isImport) throws Exception{
        return invokeBulkOperation(entityName, entityIDs, EntityOperation.DELETE, null, navigationInfo, skipAuthorization, skipBasicValidation, userId, false, transientObj, isImport);
    }

    /**
     * Wraps the inherited invokeAPICall so callers always receive a request: on an exception, a
     * fresh request is built from the same input, entity and id, and the exception is attached as
     * a failure message.
     */
    private static APIRequest invokeAPIInternally(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, String convenienceOperation, String convenienceOperationParam, Boolean skipAuthorization,Boolean skipBasicValidation,Boolean fromClient,Long userId,Boolean trackKeys,HashMap transientObj,Boolean isImport)throws Exception {
		APIRequest apiRequest = null;
		try {
			apiRequest = CommonAPIUtil.invokeAPICall(entityName, entityID, operationName, inputData, navInfo, convenienceOperation, convenienceOperationParam, skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientObj,isImport);
		} catch (Exception exception) {
			// This rebuild can throw too, for example if Entity.getByName rejects the name, and
			// that exception then propagates to the caller.
			apiRequest = APIRequest.getInstance(new InputData(inputData, Entity.getByName(entityName), entityID), navInfo, skipBasicValidation, operationName);
			EntityMessages messages = new EntityMessages();
			messages.addFailure(exception);
			apiRequest.er.addMessages(messages);
			apiRequest.er.getResultJSON(operationName);
		}
		return apiRequest;
	}
}
