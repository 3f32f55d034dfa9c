/*
 * Helpers around the v3 API request framework. They turn stored values into JSON display objects
 * (dates, times, durations, numbers) and turn IAM security exceptions into failure JSON responses.
 * They also build and run APIRequest objects for get, add, update, delete, list, bulk and
 * convenience operations on named entities, catching handler failures into the request's messages.
 * Alongside this they map entity names to the license module that must be enabled and build
 * encrypted image URLs. External API calls are counted per URL in a shared concurrent map, which a
 * single scheduled thread writes into the ExternalAPIUsage table and then clears. The static
 * initializer fills the license map and starts that schedule when the class is first loaded.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.URLRule;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.reports.utils.TimeFormat;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CommonAPIUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAESImpl;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class directly without an instance; the state it
 * keeps, the license map and the usage counters, is process-wide and shared by all threads.
 */
public class SDPAPIUtil extends CommonAPIUtil {

    /**
     * Maps an entity's API name to the module name handed to isModuleEnabled. All values put here
     * are Strings, but validateLicenseForEntity also accepts a String[] value to require several
     * modules. It is filled once in the static initializer and only read afterwards in the code
     * here.
     */
    private static Map<String, Object> entityLicenseMap = new HashMap<>();

    private static final Logger LOGGER = Logger.getLogger(SDPAPIUtil.class.getName());

    /**
     * Dedicated logger for file uploads, downloads and rejected files; logFileIO and
     * logFileOperationError write one INFO line per event with fields separated by "##", so any
     * parser of that log depends on the field order used there.
     */
    public static final Logger FILE_LOGGER = Logger.getLogger("FileMonitoring");

    /**
     * One worker thread runs the usage flush, so two flushes never run at the same time; it is
     * created when the class loads and lives for the whole process.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(1);

    /**
     * URL (or URL rule) to a small usage record holding the keys below: which credential and
     * parameter styles the first call carried, a call count and the last call time as text. The
     * outer map is concurrent because request threads add entries while the scheduler reads and
     * clears it; the inner records are plain HashMaps.
     */
    private static Map<String, Map<String, Object>> urlsList = new ConcurrentHashMap<String, Map<String, Object>>();

    /**
     * These names serve twice, as the header or parameter names looked up on the incoming request
     * and as the keys of each usage record in urlsList.
     */
    private static final String TECHNICIAN_KEY = "TECHNICIAN_KEY";
    private static final String ACCEPT_HEADER = "Accept";
    private static final String INPUT_DATA = "INPUT_DATA";
    private static final String AUTHTOKEN = "AUTHTOKEN";
    private static final String FORMAT = "format";
    private static final String PORTALID = "PORTALID";
    private static final String DATE = "date";
    private static final String COUNT = "count";
    /**
     * A call whose requestfrom header equals SDPMOBILEHEADER is treated as coming from the mobile
     * app and is not counted as external usage.
     */
    private static final String REQUESTFROM = "requestfrom";
    private static final String SDPMOBILEHEADER = "sdpmobilenative";
    /**
     * Request paths containing either fragment are image fetches; trackExternalAPIUsage skips them
     * so image loads do not inflate the usage counts.
     */
    private static final String IMAGEURL = "/images";
    private static final String IMAGEUNDERSCOREURL = "/_images";

    static {
        // The license map is filled before the scheduler starts, and both happen once, on first
        // use of the class; the first flush only runs ten hours later, so nothing is written to
        // the table at load time.
        populateEntityLicenseMap();
        scheduleAPITracking();
    }

    /**
     * Entities not listed here are not license-checked at all: getLicenseToCheck returns null for
     * them and validateLicenseForEntity returns true. Many entities share one module, for example
     * every space_* entity maps to "Space", so disabling that module hides all of them together.
     */
    private static void populateEntityLicenseMap(){
        entityLicenseMap.put("request","Requests");
        entityLicenseMap.put("project","Projects");
        entityLicenseMap.put("ciforrequest","Assets");
        entityLicenseMap.put("asset","Assets");
        entityLicenseMap.put("problem","ProblemModule");
        entityLicenseMap.put("project_permission","Projects");
        entityLicenseMap.put("project_role","Projects");
        entityLicenseMap.put("project_status","Projects");
        entityLicenseMap.put("project_type","Projects");
        entityLicenseMap.put("project_template", "Projects");
        entityLicenseMap.put("project_udf_fields", "Projects");
        entityLicenseMap.put("milestone_template", "Projects");
        entityLicenseMap.put("service_category", "ServiceCatalog");
        entityLicenseMap.put("service_template_sla_association", "ServiceCatalog");
        entityLicenseMap.put("service_udf_field", "ServiceCatalog");
        entityLicenseMap.put("associated_asset", "Assets");
        entityLicenseMap.put("associated_license", "Assets");
        entityLicenseMap.put("change", "ChangeModule");
        entityLicenseMap.put("change_closure_code", "ChangeModule");
        entityLicenseMap.put("change_approvallevel", "ChangeModule");
        entityLicenseMap.put("change_closure_rule", "ChangeModule");
        entityLicenseMap.put("change_role", "ChangeModule");
        entityLicenseMap.put("change_stage", "ChangeModule");
        entityLicenseMap.put("change_status", "ChangeModule");
        entityLicenseMap.put("change_template", "ChangeModule");
        entityLicenseMap.put("change_type", "ChangeModule");
        entityLicenseMap.put("workflow", "ChangeModule");
        entityLicenseMap.put("reason_for_change", "ChangeModule");
        entityLicenseMap.put("risk", "ChangeModule");
        entityLicenseMap.put("cab", "ChangeModule");
        entityLicenseMap.put("project_task_template", "Projects");
        entityLicenseMap.put("assetci", "Assets");
        entityLicenseMap.put("project_template", "Projects");
        entityLicenseMap.put("workstation", "Assets");
        entityLicenseMap.put("workstationci", "Assets");
        entityLicenseMap.put("virtual_host", "Assets");
        entityLicenseMap.put("virtual_machine", "Assets");
        entityLicenseMap.put("ci", "CMDBModule");
        entityLicenseMap.put("citype", "CMDBModule");
        entityLicenseMap.put("softwareci", "Assets");
        entityLicenseMap.put("software", "Assets");
        entityLicenseMap.put("resource_section", "ServiceCatalog");
        entityLicenseMap.put("resource_question_association", "ServiceCatalog");
        entityLicenseMap.put("resource_template_association", "ServiceCatalog");
        entityLicenseMap.put("solution", "Solutions");
        entityLicenseMap.put("topic", "Solutions");
        entityLicenseMap.put("solution_status", "Solutions");
        entityLicenseMap.put("question", "ServiceCatalog");
        entityLicenseMap.put("priority_matrix", "ProblemModule");
        entityLicenseMap.put("asset_state","Assets");
        entityLicenseMap.put("product", "Assets");
        entityLicenseMap.put("product_type", "Assets");
        entityLicenseMap.put("vendor", "Assets");
        entityLicenseMap.put("product_vendor_association", "Assets");
        entityLicenseMap.put("currency", "Purchase");
        entityLicenseMap.put("release", "ChangeModule");
        entityLicenseMap.put("release_role", "ChangeModule");
        entityLicenseMap.put("release_stage", "ChangeModule");
        entityLicenseMap.put("release_status", "ChangeModule");
        entityLicenseMap.put("release_template", "ChangeModule");
        entityLicenseMap.put("releaserole_permission", "ChangeModule");
        entityLicenseMap.put("release_closure_rule", "ChangeModule");
        entityLicenseMap.put("release_summary", "ChangeModule");
        entityLicenseMap.put("downtime_type", "ChangeModule");
        entityLicenseMap.put("cost_center", "Purchase");
        entityLicenseMap.put("gl_code", "Purchase");
        entityLicenseMap.put("po_closure_field", "Purchase");
        entityLicenseMap.put("purchase_default_value", "Purchase");
        entityLicenseMap.put("vendor_service", "Purchase");
        entityLicenseMap.put("vendor_service_type", "Purchase");
        entityLicenseMap.put("vendor_service_association", "Purchase");
        entityLicenseMap.put("contract_type", "Purchase");
        entityLicenseMap.put("purchase_order", "Purchase");
        entityLicenseMap.put("purchase_request", "Purchase");
        entityLicenseMap.put("purchase_order_status", "Purchase");
        entityLicenseMap.put("asset_replenishment", "Assets");
        entityLicenseMap.put("asset_replenishment_state","Assets");
        entityLicenseMap.put("space", "Space");
        entityLicenseMap.put("space_campus", "Space");
        entityLicenseMap.put("space_structure", "Space");
        entityLicenseMap.put("space_building", "Space");
        entityLicenseMap.put("space_nonbuilding", "Space");
        entityLicenseMap.put("space_floor", "Space");
        entityLicenseMap.put("space_room", "Space");
        entityLicenseMap.put("space_roompartition", "Space");
        entityLicenseMap.put("room_layout", "Space");
        entityLicenseMap.put("space_amenity", "Space");
        entityLicenseMap.put("space_criticality", "Space");
        entityLicenseMap.put("space_document", "Space");
        entityLicenseMap.put("space_facility_service_association", "Space");
        entityLicenseMap.put("space_status", "Space");
        entityLicenseMap.put("space_template", "Space");
        entityLicenseMap.put("space_unit", "Space");
        entityLicenseMap.put("facility_service", "Space");
        entityLicenseMap.put("facility_service_template", "Space");
        entityLicenseMap.put("space_request_association", "Space");
        entityLicenseMap.put("space_asset_association", "Space");
    }

    /**
     * A value whose text is exactly "0" is an unset timestamp and becomes JSONObject.NULL, so the
     * client sees JSON null instead of the epoch. A Date is reduced to epoch milliseconds first.
     * Only a DATE field gets the date-only display; every other field type, including non-date
     * types, goes through the date-time form.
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
     * The value must be epoch milliseconds whose text parses as a long; a non-numeric value throws
     * NumberFormatException. "value" keeps the raw number as a string and "display_value" is the
     * same instant formatted for the user in APIContext.
     */
    public static JSONObject getDateTimeObject(Object value) throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("value", String.valueOf(value));
        obj.put("display_value", ServiceDeskUtil.getTimeAsString(APIContext.getLoggedInUserId(), Long.valueOf(Long.parseLong(value.toString())), "-"));
        return obj;
    }

    public static JSONObject getDateObject(Object value) throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("value", String.valueOf(value));
        obj.put("display_value", ServiceDeskUtil.getDateAsString(APIContext.getLoggedInUserId(), Long.valueOf(Long.parseLong(value.toString())), "-"));
        return obj;
    }

    /**
     * Besides value and display_value, this adds separate "date" and "time" strings built in the
     * user's own time zone by getClientDate and getClientTime, which cache their formatters on the
     * current request.
     */
    public static JSONObject getClientDateTimeObj(Object value) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("value", String.valueOf(value));
        jsonObject.put("display_value", ServiceDeskUtil.getTimeAsString(APIContext.getLoggedInUserId(), Long.valueOf(Long.parseLong(value.toString())), "-"));
        jsonObject.put("date",getClientDate(new Long(value.toString())));
        jsonObject.put("time",getClientTime(new Long(value.toString())));
        return jsonObject;
    }

    /**
     * Falls back to the system user when no user is bound to the API context, so background work
     * still runs under an identity. If that lookup throws, the error is logged and null is
     * returned, so callers must handle null.
     */
    public static Long getCurrentUser() {
        Long userId = APIContext.getLoggedInUserId();
        if (userId == null) {
            try {
                userId = ServiceDeskUtil.getInstance().getSystemUser();
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception occured while fetching System User", ex);
            }
        }
        return userId;
    }

    /**
     * Same as getCurrentUser, except that the fallback is the user id from getUserId instead of
     * the system user; on failure it logs and returns null.
     */
    public static Long getLoggedInUser() {
        Long userId = APIContext.getLoggedInUserId();
        if (userId == null) {
            try {
                userId = ServiceDeskUtil.getInstance().getUserId();
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception occured while fetching Loggedin User", ex);
            }
        }
        return userId;
    }

    /**
     * TimeFormat output is split on ':' and its first two pieces become hours and minutes, so the
     * formatted text must contain at least one colon or timeArr[1] throws
     * ArrayIndexOutOfBoundsException. Any further pieces are dropped.
     */
    public static Object getTimeDiffObject(Object value) {
        String time = TimeFormat.format(getLong(value));
        String[] timeArr = time.split(":");
        JSONObject obj = new JSONObject();
        obj.put("hours", timeArr[0]);
        obj.put("minutes", timeArr[1]);
        return obj;
    }

    /**
     * A Long is returned as is. A Double or Float is truncated toward zero by longValue, so 90.9
     * gives 90 and -1.5 gives -1. Any other object is parsed from its text, so Integer 5 gives 5L,
     * while "abc" throws NumberFormatException and null throws NullPointerException.
     */
    private static Long getLong(Object obj) {
        if (obj instanceof Long) {
            return (Long) obj;
        }
        if (obj instanceof Double) {
            return ((Double) obj).longValue();
        }
        if (obj instanceof Float) {
            return ((Float) obj).longValue();
        }
        return Long.parseLong(obj.toString());
    }

    /**
     * The checks run in a fixed order. Date-like values come first, chosen by field type or by the
     * value being a Date. TIMEDIFF comes next. SEQUENCE_NUMBER fields have no display value and
     * return null. Doubles honour the field's max precision when it is set, for example "2", and
     * any other value is shown by toString.
     */
    public static String getDisplayValue(Field field, Object value) throws Exception {
        if (FieldType.DATETIME.equals(field.getFieldType()) ||
                FieldType.DATE.equals(field.getFieldType()) ||
                value instanceof Date) {
            return getDateTimeDisplayValue(value, field);
        } else if (FieldType.TIMEDIFF.equals(field.getFieldType())) {
            return getTimeDiffDisplayValue(value);
        } else if (FieldType.SEQUENCE_NUMBER.equals(field.getFieldType())) {
            return null;
        }
        if (value instanceof Double) {
            if (!StringUtils.isEmpty(field.getMaxPrecision())) {
                return CommonUtil.getDoubleAsString((Double) value, Integer.parseInt(field.getMaxPrecision()));
            } else {
                return CommonUtil.getDoubleAsString((Double) value);
            }
        }
        return value.toString();
    }

    /**
     * String counterpart of getDateOrDateTimeObject: "0" yields null instead of JSON null, a Date
     * becomes epoch milliseconds, and only DATE fields drop the time part.
     */
    public static String getDateTimeDisplayValue(Object value, Field field) throws Exception {
        if (String.valueOf(value).equals("0")) {
            return null;
        }
        if (value instanceof Date) {
            Date date = (Date) value;
            value = date.getTime();
        }
        if (field.getFieldType() == FieldType.DATE) {
            return ServiceDeskUtil.getDateAsString(APIContext.getLoggedInUserId(), Long.valueOf(Long.parseLong(value.toString())), "-");
        } else {
            return ServiceDeskUtil.getTimeAsString(APIContext.getLoggedInUserId(), Long.valueOf(Long.parseLong(value.toString())), "-");
        }
    }

    public static String getTimeDiffDisplayValue(Object value) {
        return TimeFormat.format(getLong(value));
    }

    /**
     * Null is swapped for the empty string, which Double.parseDouble rejects, so a null input
     * throws NumberFormatException instead of returning null. A non-Double value is parsed from
     * its text, for example Integer 3 becomes 3.0.
     */
    public static Double getDoubleObject(Object value) {
        value = value == null ? "" : value;
        if (!(value instanceof Double)) {
            value = Double.parseDouble(value.toString());
        }
        return (Double) value;
    }

    /**
     * With no servlet request at hand, the message key is resolved through getI18NString, that is,
     * the thread's resource bundle or a bundle for the session user, before the failure body is
     * built.
     */
    public static JSONObject getSecurityErrorResponse(IAMSecurityException ex) {
        JSONObject error = getSecurityError(ex, null);
        return getSecurityErrorResponse(error.getInt("error_code"), error.getString("i18n_msg"), (String) error.opt("field_name"));
    }

    /**
     * Maps the IAM error code string to an i18n message key and an API error code. The default
     * code is 4001. URL action or rule problems use 4007, UNAUTHORISED uses 4002 and
     * INVALID_METHOD uses the APICodes value. The parameter name prefers the embedded parameter
     * name and then the plain parameter name.
     */
    private static JSONObject getSecurityError(IAMSecurityException ex, HttpServletRequest request) {
        String errorMsg = ex.getMessage();
        String paramName = ex.getEmbedParameterName();
        if (paramName == null) {
            paramName = ex.getParameterName();
        }
        int errorCode = 4001;
        String exception = ex.getErrorCode();
        if ("URL_ACTION_PARAM_MISSING".equals(exception) || "URL_RULE_NOT_CONFIGURED".equals(exception)) {
            errorMsg = "sdp.api.error.url.invalid";
            errorCode = 4007;
        } else if ("DATATYPE_NOT_MATCHED".equals(exception)) {
            errorMsg = "sdp.api.errormessage.invalid.inputdata";
        } else if ("LESS_THAN_MIN_LENGTH".equals(exception)) {
            errorMsg = "sdp.api.security.exception.value.tooshort";
        } else if ("MORE_THAN_MAX_LENGTH".equals(exception)) {
            errorMsg = "sdp.api.security.exception.value.toolong";
        } else if ("MORE_THAN_MAX_OCCURANCE".equals(exception)) {
            // Occurrence errors may concern a JSON field and not a request parameter, so the field
            // name stands in when neither parameter name is set.
            if (paramName == null) {
                paramName = ex.getFieldName();
            }
            errorMsg = "sdp.api.security.exception.exceed.max.occurance";
        } else if ("PATTERN_NOT_MATCHED".equals(exception)) {
            // A parameter rule whose allowed-value regex is named "filename" gets a
            // file-name-specific message; every other pattern mismatch gets the generic
            // invalid-value message.
            if ("filename".equals(ex.getParameterRule().getAllowedValueRegex())) {
                errorMsg = "sdp.security.filname.notmatched";
            } else {
                errorMsg = "sdp.api.security.exception.value.invalid";
            }
        } else if ("UNABLE_TO_PARSE_DATA_TYPE".equals(exception)) {
            errorMsg = "sdp.api.security.exception.parse";
        } else if ("LESS_THAN_MIN_OCCURANCE".equals(exception)) {
            if (paramName == null) {
                paramName = ex.getFieldName();
            }
            errorMsg = "sdp.api.security.exception.value.notpresent";
        } else if ("JSON_PARSE_ERROR".equals(exception)) {
            // Without a parameter name, the exception's own message is kept as errorMsg and then
            // looked up as if it were a key. When the lookup fails, the catch below, or
            // getI18NString's own fallback, returns that text unchanged.
            if (paramName != null) {
                errorMsg = "sdp.api.security.exception.json.parse";
            }
        } else if ("UNAUTHORISED".equals(exception)) {
            errorCode = 4002;
            errorMsg = "sdp.api.unauthorized";
        } else if ("EXTRA_KEY_FOUND_IN_JSON".equals(exception)) {
            errorMsg = "sdp.api.security.exception.json.extrakey";
        } else if ("EMPTY_VALUE_NOT_ALLOWED".equals(exception)) {
            errorMsg = "sdp.api.security.exception.value.empty";
        } else if ("INVALID_FILE_EXTENSION".equals(exception)) {
            errorMsg = "sdp.security.invalid.file.extension";
        } else if ("FILE_SIZE_MORE_THAN_ALLOWED_SIZE".equals(exception)) {
            errorMsg = "sdp.security.filesize.morethan.allowedsize";
        } else if ("EMPTY_FILE_NOT_ALLOWED".equals(exception)) {
            errorMsg = "sdp.security.empty.file.not.allowed";
        } else if ("INVALID_METHOD".equals(exception)) {
            errorCode = APICodes.CodeEnum.INVALID_METHOD.getCode();
            errorMsg = "sdp.api.security.exception.method.invalid";
        } else if ("INVALID_VALUE_NOT_ALLOWED".equals(exception)) {
            errorMsg = "sdp.api.security.exception.value.invalid";
        } else if ("EXTRA_PARAM_FOUND".equals(exception) || "EXTRA_PARAM_LIMIT_EXCEEDED".equals(exception)) {
            errorMsg = "sdp.api.security.exception.extraparam";
        } else if ("REMOTE_IP_LOCKED".equals(exception)) {
            errorMsg = "sdp.security.toomany.attempt.blocked";
        } else if ("AUTHENTICATION_FAILED".equals(exception)) {
            errorMsg = "sdp.api.authentication.failed";
        }else if ("URL_FIXED_THROTTLES_LIMIT_EXCEEDED".equals(exception) || "URL_LIVE_THROTTLES_LIMIT_EXCEEDED".equals(exception)
                || "URL_ROLLING_THROTTLES_LIMIT_EXCEEDED".equals(exception) || "URL_THROTTLES_LIMIT_EXCEEDED".equals(exception)) {
            errorMsg = "sdp.security.threshold.blocked";
        }else if("UNMATCHED_FILE_CONTENT_TYPE".equals(exception)){
            errorMsg = "sdp.security.invalid.contenttype";
        } else if ("ARRAY_SIZE_OUT_OF_RANGE".equals(exception)) {
            errorMsg = "apicodes.4018";
        } else if ("VIRUS_DETECTED".equals(exception)) {
            errorMsg = "sdp.av.scan.error.message";
        } else {
	    	 // An unrecognised IAM error code is logged at SEVERE with its stack trace and
	    	 // answered with a generic message key, so new IAM codes surface in the log without
	    	 // breaking the response.
	    	 LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
	         errorMsg = "sdp.vulnerability.error.unknownexception.msg";
        }
        String i18nMsg = null;
        // With a request, the bundle comes from that request; otherwise it comes from the thread
        // or the session user. If resolving throws, the raw key is sent as the message and the
        // response is still written.
        try {
            if (request != null) {
                i18nMsg = ServiceDeskUtil.getInstance().getResourceBundleObject(request).getString(errorMsg);
            } else {
                i18nMsg = getI18NString(errorMsg);
            }
        } catch (Exception e) {
            i18nMsg = errorMsg;
        }
        // org.json's put with a null value removes the key, so "field_name" is simply absent when
        // no parameter name was found; callers read it with opt, which then returns null.
        JSONObject obj = new JSONObject();
        obj.put("error_code", errorCode);
        obj.put("i18n_msg", i18nMsg);
        obj.put("field_name", paramName);
        return obj;
    }

    /**
     * Resolves the message with the request's bundle, maps the API error code to an HTTP status
     * through getHttpStatusCode, and writes the JSON failure body with that status.
     */
    public static void sendSecurityErrorResponse(IAMSecurityException ex, HttpServletRequest request, HttpServletResponse response) {
        JSONObject error = getSecurityError(ex, request);
        int errorCode = error.getInt("error_code");
        JSONObject obj = getSecurityErrorResponse(errorCode, error.getString("i18n_msg"), (String) error.opt("field_name"));
        int httpStatusCode = getHttpStatusCode(errorCode);
        writeResponse(response, obj.toString(), "application/json", httpStatusCode);
    }

    /**
     * Builds
     * {"response_status":{"status":"failed","status_code":...,"messages":[{"type":"failed","status_code":errorCode,"message":...,"field":...}]}}.
     * The messages array is added after response_status is already inside obj; this works because
     * obj holds the same JSONObject reference.
     */
    private static JSONObject getSecurityErrorResponse(int errorCode, String i18nMsg, String fieldName) {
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
        response_status.put("messages", messages);
        return obj;
    }

    /**
     * Writes the file of the response: shown inline when it is a preview, else as a download under
     * its name, typed by its name; deleted afterwards when the response says so. A missing file
     * answers 404.
     */
    public static void writeFileInResponse(HttpServletRequest request, HttpServletResponse response, FileResponse fileResponse) throws java.io.IOException {
        java.io.File file = fileResponse.getFilePath() == null ? null : new java.io.File(fileResponse.getFilePath());
        if (file == null || !file.isFile()) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // Double quotes are removed because the name is written inside a quoted filename parameter
        // below, where a quote would end the value early.
        String name = (fileResponse.getFileName() != null ? fileResponse.getFileName() : file.getName()).replace("\"", "");
        // The MIME type is looked up from the file name's extension through the servlet context;
        // when there is no context or the type is unknown, the generic octet-stream type is used.
        String contentType = request.getServletContext() != null ? request.getServletContext().getMimeType(name) : null;
        response.setContentType(contentType != null ? contentType : "application/octet-stream");
        response.setHeader("Content-Disposition", (fileResponse.isPreview() ? "inline" : "attachment") + "; filename=\"" + name + "\"");
        // A negative length from the response means the length is unknown, so the file's size on
        // disk is sent as Content-Length instead.
        response.setContentLengthLong(fileResponse.getFileLength() >= 0 ? fileResponse.getFileLength() : file.length());
        // try-with-resources closes the output stream before the optional delete; if the copy
        // throws, the exception propagates and the file is not deleted.
        try (java.io.OutputStream out = response.getOutputStream()) {
            java.nio.file.Files.copy(file.toPath(), out);
        }
        if (fileResponse.isToDelete()) {
            java.nio.file.Files.deleteIfExists(file.toPath());
        }
    }

    /**
     * Sends the same failure body shape as a security error, but with a caller-chosen API error
     * code and an already-translated message; the HTTP status is derived from the error code.
     */
    public static void writeFailureResponse(HttpServletResponse response, int errorCode, String i18nMsg, String fieldName) {
        JSONObject obj = getSecurityErrorResponse(errorCode, i18nMsg, fieldName);
        int httpStatusCode = getHttpStatusCode(errorCode);
        writeResponse(response, obj.toString(), "application/json", httpStatusCode);
    }

    /**
     * The entity's handler is cast to DefaultEntityHandler, so this only works for entities whose
     * handler is of that type; any other handler type throws ClassCastException.
     */
    public static EntityBeanObject getEntityBeanObject(String entityName, Long entityId) throws Exception {
        Entity entity = Entity.getByName(entityName);
        DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
        return handler.get(entityId);
    }

    @Deprecated
    public static APIRequest invokeAPICall(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, Boolean skipAuthorization, HashMap transientObj) throws Exception {
        // Forwards with no convenience operation, no explicit user and trackKeys false.
        return invokeAPICall(entityName, entityID, operationName, inputData, navInfo, null, skipAuthorization, null,false, transientObj);
    }

    @Deprecated
    public static APIRequest invokeAPICall(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, String conveinenceOperation, Boolean skipAuthorization, Long userId, Boolean trackKeys, HashMap transientObj) throws Exception {
        // Forwards with no convenience operation parameter, basic validation skipped, fromClient
        // false and no import flag.
        return invokeAPICall(entityName,entityID,operationName,inputData,navInfo,conveinenceOperation,null,skipAuthorization,true,false,userId,trackKeys,transientObj,false);
    }

    /**
     * Whether the call comes from the product's web client (not from an integration or a script).
     */
    public static boolean fromWebClient(APIRequest apiRequest) {
        return apiRequest != null && apiRequest.isFromWebClient();
    }

    /**
     * Whether the call comes from one of the product's own clients: the web client or the mobile
     * app.
     */
    public static boolean isRequestFromOurOwnClient(APIRequest apiRequest) {
        return apiRequest != null && (apiRequest.isFromWebClient() || apiRequest.isFromMobileClient());
    }

    /**
     * Forwards with trackKeys false; validationNeeded is passed as false through the overload
     * below.
     */
    public static APIRequest invokeListAPICall(String entityName, JSONObject inputData, NavigationInfo navInfo, String reqPath, String firstTokenInPath, Long userId, Boolean skipAuthorization, Boolean fromClient, String convenienceOperationName, String convenienceOperationParam, HashMap transientObj, Boolean skipBasicValidation) throws Exception {
        return invokeListAPICall(entityName, inputData, navInfo, reqPath, firstTokenInPath, userId, skipAuthorization, fromClient, convenienceOperationName, convenienceOperationParam, transientObj, skipBasicValidation, false);
    }

    public static APIRequest invokeListAPICall(String entityName, JSONObject inputData, NavigationInfo navInfo, String reqPath, String firstTokenInPath, Long userId, Boolean skipAuthorization, Boolean fromClient, String convenienceOperationName, String convenienceOperationParam, HashMap transientObj, Boolean skipBasicValidation, Boolean trackKeys, Boolean validationNeeded) throws Exception {
        // A list reads no keys to track, so trackKeys changes nothing for it.
        return invokeListAPICall(entityName, inputData, navInfo, reqPath, firstTokenInPath, userId, skipAuthorization, fromClient, convenienceOperationName, convenienceOperationParam, transientObj, skipBasicValidation, validationNeeded);
    }

    /**
     * Runs a GET list. The input data is wrapped as custom-operation input for the entity, and the
     * request carries path, first path token, client flag, authorization skip, an optional
     * convenience operation, optional extra validations and transient values. The handler then
     * fills result and er. APIRequest.getInstance sits outside the try, so its failures propagate;
     * handler failures come back inside the returned request.
     */
    public static APIRequest invokeListAPICall(String entityName, JSONObject inputData, NavigationInfo navInfo, String reqPath, String firstTokenInPath, Long userId, Boolean skipAuthorization, Boolean fromClient, String convenienceOperationName, String convenienceOperationParam, HashMap transientObj, Boolean skipBasicValidation, Boolean validationNeeded) throws Exception {
        Entity entity = Entity.getByName(entityName);
        APIRequest newAPIRequest = APIRequest.getInstance(InputData.getInputDataForCustomOperation(inputData, entity,null), navInfo, skipBasicValidation, EntityOperation.GET, false, userId);
        try {
            EntityHandler eHandler = (EntityHandler) entity.getHandlerInstance();
            newAPIRequest.reqPath = reqPath;
            newAPIRequest.firstTokenInPath = firstTokenInPath;
            newAPIRequest.requestPolicy.fromClient = fromClient;
            newAPIRequest.requestPolicy.skipAuthorization = skipAuthorization;
            // The convenience operation parameter is only copied when a name is given, so a
            // parameter without a name is ignored.
            if (convenienceOperationName != null) {
                newAPIRequest.convenienceOperationName = convenienceOperationName;
                newAPIRequest.convenienceOperationParam = convenienceOperationParam;
            }
            // validationNeeded and fromClient are unboxed, so a null for either throws
            // NullPointerException inside the try and comes back as a failure message instead of a
            // list.
            if (validationNeeded) {
                newAPIRequest.requestPolicy.includeValidation(APIRequestValidator.ValidationType.INPUT_VALIDATION);
                newAPIRequest.requestPolicy.includeValidation(APIRequestValidator.ValidationType.ROLE_CHECK);
            }
            // Each entry is stored as a transient value under its key's toString, so handlers can
            // read caller-supplied objects that are not part of the JSON input.
            if (transientObj != null && !transientObj.isEmpty()) {
                Iterator it = transientObj.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    newAPIRequest.setTransientValue(pair.getKey().toString(), pair.getValue());
                }
            }
            eHandler.handleAPICall(newAPIRequest);
            // Internal fields are removed only for client calls that are not convenience
            // operations; a blank or whitespace-only operation name counts as none. Internal
            // callers keep the full result.
            if (fromClient && (newAPIRequest.convenienceOperationName == null || newAPIRequest.convenienceOperationName.trim().isEmpty()) && newAPIRequest.result != null) {
                newAPIRequest.result.removeInternalFields(entity);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            EntityMessages messages = new EntityMessages();
            messages.addFailure(ex);
            newAPIRequest.er.addMessages(messages);
            newAPIRequest.er.getResultJSON(EntityOperation.GET);
        }
        return newAPIRequest;
    }

    @Deprecated
    /** A call as the user, with the given checks skipped, from the client or not. */
    public static APIRequest invokeAPICall(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, String convenienceOperation, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, Long userId, Boolean trackKeys, HashMap transientObj) throws Exception {
        return invokeAPICall(entityName, entityID, operationName, inputData, navInfo, convenienceOperation, null, skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientObj, false);
    }

    /**
     * Runs one operation on several records by id with no JSON input, skipping basic validation.
     * If the failure happens before the request exists, for example while building InputData, the
     * exception is rethrown; later failures are logged and added to the request's messages.
     */
    public static APIRequest invokeAPICall(String entityName, Long[] entityIDs, EntityOperation operationName) throws Exception {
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
     * Formats an instant as a clock time in the user's time zone. The format is reduced to one of
     * two patterns, so "dd MMM yyyy, hh:mm a" yields "hh:mm a", for example "03:05 PM", while
     * "dd/MM/yyyy HH:mm" yields "HH:mm". The user is taken from getUserId, not from APIContext.
     */
    public static String getClientTime(Long time) throws Exception {
        AbstractMap.SimpleEntry<SimpleDateFormat, GregorianCalendar> abstractMap = null;
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest != null) {
            // The formatter pair is cached on the current APIRequest under "TimeFormatterPair", so
            // every later call within the same request reuses it; with no request, the pair is
            // rebuilt on each call.
            abstractMap = (AbstractMap.SimpleEntry<SimpleDateFormat, GregorianCalendar>) apiRequest.getTransientValue("TimeFormatterPair");
            if (abstractMap == null) {
                String timeFormat = ResourcesUtil.getInstance().getUserDateFormat(userId);
                // A user without a stored date format falls back to the default time format before
                // the 12-hour or 24-hour choice is made.
                if (timeFormat == null) {
                    timeFormat = ServiceDeskUtil.getInstance().getDefaultTimeFormat();
                }
                if (timeFormat.contains("hh:mm a")) {
                    timeFormat = "hh:mm a";
                } else {
                    timeFormat = "HH:mm";
                }
                abstractMap = getDateFormatObj(userId, timeFormat);
                apiRequest.setTransientValue("TimeFormatterPair", abstractMap);
            }
        } else {
            String timeFormat = ResourcesUtil.getInstance().getUserDateFormat(userId);
            if (timeFormat == null) {
                timeFormat = ServiceDeskUtil.getInstance().getDefaultTimeFormat();
            }
            timeFormat = timeFormat.contains("hh:mm a") ? "hh:mm a" : "HH:mm";
            abstractMap = getDateFormatObj(userId, timeFormat);
        }
         // The shared calendar is set to the instant and then formatted; the formatter already
         // carries the user's zone, so the output is local time for that user.
         SimpleDateFormat simpleDateFormat = abstractMap.getKey();
         GregorianCalendar gregorianCalendar = abstractMap.getValue();
         gregorianCalendar.setTime(new Date(time));
         return simpleDateFormat.format(gregorianCalendar.getTime());
    }

    /**
     * Same flow as getClientTime, but it uses the user's full date format unchanged and caches the
     * pair under "DateFormatterPair".
     */
    public static String getClientDate(Long time) throws Exception {
        AbstractMap.SimpleEntry<SimpleDateFormat, GregorianCalendar> abstractMap = null;
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        APIRequest apiRequest =  APIContext.getAPIRequest();
        if(apiRequest != null) {
            abstractMap = (AbstractMap.SimpleEntry<SimpleDateFormat, GregorianCalendar>) apiRequest.getTransientValue("DateFormatterPair");
            if (abstractMap == null) {
                abstractMap = getDateFormatObj(userId, ServiceDeskUtil.getInstance().getDateFormatForUser(userId));
                apiRequest.setTransientValue("DateFormatterPair", abstractMap);
            }
        } else {
            abstractMap = getDateFormatObj(userId, ServiceDeskUtil.getInstance().getDateFormatForUser(userId));
        }
        SimpleDateFormat simpleDateFormat = abstractMap.getKey();
        GregorianCalendar gregorianCalendar = abstractMap.getValue();
        gregorianCalendar.setTime(new Date(time));
        return simpleDateFormat.format(gregorianCalendar.getTime());
    }

    /**
     * Java's TimeZone.getTimeZone returns GMT for an unknown zone id, so a bad stored zone still
     * formats, but in GMT. Locale.US keeps AM/PM markers and month names in English whatever the
     * user's language.
     */
    private static AbstractMap.SimpleEntry<SimpleDateFormat, GregorianCalendar> getDateFormatObj(Long userId, String timeFormat) throws Exception {
        String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
        TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
        GregorianCalendar gregorianCalendar = new GregorianCalendar(stm);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeFormat, Locale.US);
        simpleDateFormat.setTimeZone(stm);
        AbstractMap.SimpleEntry<SimpleDateFormat, GregorianCalendar> abstractMap = new AbstractMap.SimpleEntry<>(simpleDateFormat, gregorianCalendar);
        return abstractMap;
    }

    /**
     * A bundle stored in the thread's additional info under "SDResourceBundle" wins; otherwise a
     * new bundle is built for the user from getUserId on every call.
     */
    private static SDResourceBundle getResourceBundle() throws Exception {
        SDResourceBundle bnd = (SDResourceBundle) MDHThreadLocal.getAdditionalInfo("SDResourceBundle");
        if (bnd == null) {
            bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        }
        return bnd;
    }

    /**
     * Any failure, including a missing key or a bundle that cannot be built, returns the key
     * itself, so callers always get some text back.
     */
    public static String getI18NString(String i18NKey) {
        try {
            SDResourceBundle bnd = SDPAPIUtil.getResourceBundle();
            return bnd.getString(i18NKey);
        } catch (Exception e) {
            return i18NKey;
        }
    }

    /**
     * On failure the key itself is used as the MessageFormat pattern, so "{0} not found" with
     * ["x"] gives "x not found", while a plain key without placeholders comes back unchanged.
     */
    public static String getI18NString(String i18NKey, Object[] params) {
        try {
            SDResourceBundle bnd = SDPAPIUtil.getResourceBundle();
            return bnd.getString(i18NKey, params);
        } catch (Exception e) {
            return MessageFormat.format(i18NKey, params);
        }
    }

    /**
     * Success means the final status of the request's messages is SUCCESS; a request without er
     * counts as failed, and a null apiRequest throws.
     */
    public static boolean isAPICallSuccessfull(APIRequest apiRequest) {
        if (apiRequest.er != null) {
            return apiRequest.er.getFinalStatus() == MessageType.SUCCESS;
        }
        return false;
    }

    /**
     * When reqPath is given, it is parsed for navigation, convenience operation and first token.
     * The list then runs with no explicit user and basic validation skipped, and the array is read
     * from the GET result under the entity's plural name. The result is null when that key is
     * missing, for instance after a failure.
     */
    public static JSONArray getJSONArrayForEntity(String entityName, JSONObject listInfo, String reqPath, Boolean skipAuthorization, Boolean fromClient) throws Exception {
        JSONArray toReturn = null;
        URIParseResult uriContext = null;
        NavigationInfo navInfo = null;
        String convOperation = null;
        String convenienceOperationParam = null;
        String firstTokenInPath = null;
        if (reqPath != null) {
            uriContext = EntityLocator.getURIParseResult(reqPath);
            navInfo = uriContext.navigationInfo;
            convOperation = uriContext.convenienceOperationName;
            convenienceOperationParam = uriContext.convenienceOperationParam;
            firstTokenInPath = uriContext.firstTokenInPath;
        }
        APIRequest apiRequest = invokeListAPICall(entityName, new JSONObject().put("list_info", listInfo), navInfo, reqPath, firstTokenInPath, null, skipAuthorization, fromClient, convOperation, convenienceOperationParam, null, true);
        toReturn = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
        return toReturn;
    }

    /**
     * Runs through the deprecated seven-argument invokeAPICall and reads the object under the
     * entity's singular name. The result JSON is always built for GET, whatever operationName was,
     * so callers rely on that shape.
     */
    public static JSONObject getJSONObjectForEntity(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, Boolean skipAuthorization, HashMap operationFrom) throws Exception {
        JSONObject toReturn = null;
        APIRequest apiRequest = invokeAPICall(entityName, entityID, operationName, inputData, navInfo, skipAuthorization, operationFrom);
        toReturn = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONObject(entityName);
        return toReturn;
    }

    /**
     * Returns the first operation whose name matches exactly, case-sensitively, or null when the
     * entity has no such operation.
     */
    public static Operation getEntityOperation(Entity entity, String operation) {
        List<Operation> operList = entity.getOperationList();
        for (Operation oper : operList) {
            if (oper.getName().equals(operation))
                return oper;
        }
        return null;
    }

    /**
     * Returns the String, or String[], of modules for the entity, or null when the entity is not
     * license-controlled.
     */
    public static Object getLicenseToCheck(String entityName) {
        Object licenseToCheck = null;
        if(entityLicenseMap.containsKey(entityName)) {
            licenseToCheck = entityLicenseMap.get(entityName);
        }
        return licenseToCheck;
    }

    /**
     * An unmapped entity is always allowed. A String value is wrapped into a one-element array, so
     * "space_room" checks just "Space". The loop stops at the first disabled module. A lookup that
     * throws is printed and skipped, so the result keeps the previous outcome, which is true when
     * it is the first module.
     */
    public static boolean validateLicenseForEntity(String entityName) {
        boolean isModuleEnabled = true;
        Object license = null;
        if(entityLicenseMap.containsKey(entityName)) {
            license = entityLicenseMap.get(entityName);
        }
        if (license != null) {
            String[] licToCheck;
            if (license instanceof String) {
                licToCheck = (new String[]{license.toString()});
            } else {
                licToCheck = (String[]) license;
            }
            for (int i = 0; i < licToCheck.length; i++) {
                try {
                    isModuleEnabled = ServiceDeskUtil.getInstance().isModuleEnabled(licToCheck[i].toString());

                    if (isModuleEnabled == false) {
                        isModuleEnabled = false;
                        break;
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    continue;
                }
            }
        }
        return isModuleEnabled;
    }
    /**
     * The list under the navigation, as the current user: the list info with the search criteria
     * and the fields asked for put in.
     */
    public static APIRequest invokeListAPICall(String entityName, JSONObject searchRule, JSONArray fieldsReq, JSONObject listInfo, NavigationInfo navInfo, Boolean skipAuthorization, Boolean fromClient) throws Exception {
        // A given listInfo is modified in place, since search_criteria and fields_required are put
        // into the caller's object. Without one, a fresh object is used.
        JSONObject list = listInfo == null ? new JSONObject() : listInfo;
        if (searchRule != null) {
            list.put("search_criteria", searchRule);
        }
        if (fieldsReq != null) {
            list.put("fields_required", fieldsReq);
        }
        // Runs as getCurrentUser, so it falls back to the system user when nobody is logged in,
        // and it always skips basic validation.
        return invokeListAPICall(entityName, new JSONObject().put("list_info", list), navInfo, null, null, getCurrentUser(), skipAuthorization, fromClient, null, null, null, true);
    }

    /** A convenience operation under the navigation, as the current user. */
    public static APIRequest invokeConvenienceOperation(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, String convenienceOperation, String convenienceOperationParam, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, HashMap transientObj) throws Exception {
        // Always runs with fromClient false and no import flag, under the current or system user.
        return invokeAPICall(entityName, entityID, operationName, inputData, navInfo, convenienceOperation, convenienceOperationParam, skipAuthorization, skipBasicValidation, false, getCurrentUser(), trackKeys, transientObj, false);
    }

    /**
     * Same path parsing as getJSONArrayForEntity, but returns the whole request for a given user
     * so the caller can inspect messages and the result itself.
     */
    public static APIRequest invokeListAPICall(String entityName, JSONObject listInfo, String reqPath, Long userId, Boolean skipAuthorization, Boolean fromClient) throws Exception {
        URIParseResult uriContext = null;
        NavigationInfo navInfo = null;
        String convOperation = null;
        String convenienceOperationParam = null;
        String firstTokenInPath = null;
        if (reqPath != null) {
            uriContext = EntityLocator.getURIParseResult(reqPath);
            navInfo = uriContext.navigationInfo;
            convOperation = uriContext.convenienceOperationName;
            convenienceOperationParam = uriContext.convenienceOperationParam;
            firstTokenInPath = uriContext.firstTokenInPath;
        }
        return invokeListAPICall(entityName, new JSONObject().put("list_info", listInfo), navInfo, reqPath, firstTokenInPath,userId, skipAuthorization, fromClient, convOperation, convenienceOperationParam, null, true);
    }

        /**
         * A single-record GET with no input data and no key tracking; an empty or null reqPath
         * leaves navigation unset.
         */
        public static APIRequest invokeGetAPI(String entityName, Long entityId, String reqPath, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, HashMap transientObj) throws Exception {
        URIParseResult uriParseResult = null;
        if (StringUtils.isNotEmpty(reqPath)) {
            uriParseResult = EntityLocator.getURIParseResult(reqPath);
        }
        return invokeAPIInternally(entityName, entityId, EntityOperation.GET, null, uriParseResult, null, null, skipAuthorization, skipBasicValidation, fromClient, userId, false, transientObj, false,reqPath,false);
    }

    public static APIRequest invokeGetAPI(String entityName, Long entityId, JSONObject inputData, String reqPath, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, HashMap transientObj) throws Exception {
        // Forwards with validationNeeded false.
        return invokeGetAPI(entityName, entityId, inputData, reqPath, userId, skipAuthorization, skipBasicValidation, fromClient, transientObj, false);
    }

    public static APIRequest invokeGetAPI(String entityName, Long entityId, JSONObject inputData, String reqPath, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, HashMap transientObj, Boolean validationNeeded) throws Exception {
        URIParseResult uriParseResult = null;
        if (StringUtils.isNotEmpty(reqPath)) {
            uriParseResult = EntityLocator.getURIParseResult(reqPath);
        }
        return invokeAPIInternally(entityName, entityId, EntityOperation.GET, inputData, uriParseResult, null, null, skipAuthorization, skipBasicValidation, fromClient, userId, false, transientObj, false,reqPath,validationNeeded);
    }

    public static APIRequest invokeAddAPI(String entityName, String reqPath, JSONObject inputData, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport , Boolean validationNeeded) throws Exception {
        // Forwards with isRetrospectiveImport false.
        return invokeAddAPI(entityName, reqPath, inputData, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient, transientObj, isImport, false, validationNeeded);
    }

    /**
     * An import's add; a retrospective import adds the records as they were (the request policy's isRetrospectiveImport).
     */
    public static APIRequest invokeAddAPI(String entityName, String reqPath, JSONObject inputData, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport, Boolean isRetrospectiveImport, Boolean validationNeeded) throws Exception {
        // An add has no record id, so null is passed as the id; the path only provides navigation
        // and the first token.
        URIParseResult uriParseResult = null;
        if (StringUtils.isNotEmpty(reqPath)) {
            uriParseResult = EntityLocator.getURIParseResult(reqPath);
        }
        return invokeAPIInternally(entityName, null, EntityOperation.ADD, inputData, uriParseResult, null, null, skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientObj, isImport, isRetrospectiveImport, reqPath, validationNeeded);
    }

    public static APIRequest invokeAddAPI(String entityName, String reqPath, JSONObject inputData, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport) throws Exception {
        // Forwards to the eleven-argument overload, so validationNeeded is false.
        return invokeAddAPI(entityName, reqPath, inputData, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient, transientObj, isImport, false);
    }

    public static APIRequest invokeUpdateAPI(String entityName, Long entityID, String reqPath, JSONObject inputData, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport) throws Exception {
        // Forwards with validationNeeded false.
        return invokeUpdateAPI(entityName, entityID, reqPath, inputData, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient, transientObj, isImport, false);
    }

    public static APIRequest invokeUpdateAPI(String entityName, Long entityID, String reqPath, JSONObject inputData, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport , Boolean validationNeeded) throws Exception {
        // Forwards with isRetrospectiveImport false.
        return invokeUpdateAPI(entityName, entityID, reqPath, inputData, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient, transientObj, isImport, false, validationNeeded);
    }

    public static APIRequest invokeUpdateAPI(String entityName, Long entityID, String reqPath, JSONObject inputData, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport, Boolean isRetrospectiveImport, Boolean validationNeeded) throws Exception {
        URIParseResult uriParseResult = null;
        if (StringUtils.isNotEmpty(reqPath)) {
            uriParseResult = EntityLocator.getURIParseResult(reqPath);
        }
        return invokeAPIInternally(entityName, entityID, EntityOperation.UPDATE, inputData, uriParseResult, null, null, skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientObj, isImport, isRetrospectiveImport, reqPath, validationNeeded);
    }

    public static APIRequest invokeDeleteAPI(String entityName, Long entityID, String reqPath, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, HashMap transientObj) throws Exception {
        // Forwards with validationNeeded false.
        return invokeDeleteAPI(entityName, entityID, reqPath, userId, skipAuthorization, skipBasicValidation, fromClient, transientObj, false);
    }

    /**
     * A delete sends no input data and never tracks keys.
     */
    public static APIRequest invokeDeleteAPI(String entityName, Long entityID, String reqPath, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, HashMap transientObj, Boolean validationNeeded) throws Exception {
        URIParseResult uriParseResult = null;
        if (StringUtils.isNotEmpty(reqPath)) {
            uriParseResult = EntityLocator.getURIParseResult(reqPath);
        }
        return invokeAPIInternally(entityName, entityID, EntityOperation.DELETE, null, uriParseResult, null, null, skipAuthorization, skipBasicValidation, fromClient, userId, false, transientObj, false, reqPath, validationNeeded);
    }

    /**
     * With a path, the operation name and parameter parsed from the path replace the ones passed
     * in. Without a path, the given values are used and no navigation is set.
     */
    public static APIRequest invokeConvenienceOperation(String entityName, Long entityID, String reqPath, EntityOperation operationName, JSONObject inputData, Long userId, String convenienceOperation, String convenienceOperationParam, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean validationNeeded) throws Exception {
        URIParseResult uriParseResult = null;
        if (StringUtils.isNotEmpty(reqPath)) {
            // a path that ends in the operation named without its "_" ("requests/<id>/pickup") names it
            if (convenienceOperation != null && reqPath.endsWith("/" + convenienceOperation)) {
                // For operation "pickup" and path "/requests/5/pickup", the substring keeps
                // "/requests/5/" and appending "_pickup" gives "/requests/5/_pickup", which the
                // parser recognises.
                reqPath = reqPath.substring(0, reqPath.length() - convenienceOperation.length()) + "_" + convenienceOperation;
            }
            uriParseResult = EntityLocator.getURIParseResult(reqPath);
            convenienceOperation = uriParseResult.convenienceOperationName;
            convenienceOperationParam = uriParseResult.convenienceOperationParam;
        }
        return invokeAPIInternally(entityName, entityID, operationName, inputData, uriParseResult, convenienceOperation, convenienceOperationParam, skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientObj, false, reqPath , validationNeeded);
    }

    /**
     * The argument order differs from invokeBulkOperation's: the operation name and parameter come
     * after the validation flags here, and userId moves later in the call.
     */
    public static APIRequest invokeConvenienceOperation(String entityName, Long[] entityIDs, String reqPath, EntityOperation operationName, Object inputData, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, String convenienceOperation, String convenienceOperationParam, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean validationNeeded) throws Exception {
        return invokeBulkOperation(entityName, entityIDs, operationName, inputData, reqPath, skipAuthorization, skipBasicValidation, convenienceOperation, convenienceOperationParam, userId, trackKeys, fromClient, transientObj, false, validationNeeded);
    }

    /**
     * Forwards with validationNeeded false.
     */
    public static APIRequest invokeConvenienceOperation(String entityName, Long entityID, String reqPath, EntityOperation operationName, JSONObject inputData, Long userId, String convenienceOperation, String convenienceOperationParam, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj) throws Exception {
        return invokeConvenienceOperation(entityName, entityID, reqPath, operationName, inputData, userId, convenienceOperation, convenienceOperationParam, skipAuthorization, skipBasicValidation, trackKeys, fromClient, transientObj, false);
    }

    public static APIRequest invokeBulkAddAPI(String entityName, String reqPath, JSONArray data, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport) throws Exception {
        // Forwards with validationNeeded false.
        return invokeBulkAddAPI(entityName, reqPath, data, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient, transientObj, isImport, false);
    }

    public static APIRequest invokeBulkAddAPI(String entityName, String reqPath, JSONArray data, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport, Boolean validationNeeded) throws Exception {
        // A bulk add has no ids; each element of the JSON array is one record to add.
        return invokeBulkOperation(entityName, null, EntityOperation.ADD, data, reqPath, skipAuthorization, skipBasicValidation, null, null, userId, trackKeys, fromClient, transientObj, isImport , validationNeeded);
    }

    public static APIRequest invokeBulkUpdateAPI(String entityName, Long[] entityIDs, String reqPath, JSONObject data, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport,  Boolean validationNeeded) throws Exception {
        // Applies one JSON object to all the given ids.
        return invokeBulkOperation(entityName, entityIDs, EntityOperation.UPDATE, data, reqPath, skipAuthorization, skipBasicValidation, null, null, userId, trackKeys, fromClient, transientObj, isImport , validationNeeded);
    }

    public static APIRequest invokeBulkUpdateAPI(String entityName, Long[] entityIDs, String reqPath, JSONObject data, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport) throws Exception {
        return invokeBulkUpdateAPI(entityName, entityIDs, reqPath, data, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient, transientObj, isImport, false);
    }

    public static APIRequest invokeBulkUpdateAPI(String entityName, String reqPath, JSONArray data, Long userId, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean trackKeys, Boolean fromClient, HashMap transientObj , Boolean isImport , Boolean validationNeeded) throws Exception {
        // Updates from a JSON array with no separate ids, so each element is expected to identify
        // its own record.
        return invokeBulkOperation(entityName, null, EntityOperation.UPDATE, data, reqPath, skipAuthorization, skipBasicValidation, null, null, userId, trackKeys, fromClient, transientObj, isImport , validationNeeded);
    }

    public static APIRequest invokeBulkDelete(String entityName, Long[] entityIDs, String reqPath, Long userId, Boolean skipBasicValidation, Boolean skipAuthorization, Boolean fromClient, HashMap transientObj) throws Exception {
        // Forwards with validationNeeded false.
        return invokeBulkDelete(entityName, entityIDs, reqPath, userId, skipBasicValidation, skipAuthorization, fromClient, transientObj, false);
    }

    public static APIRequest invokeBulkDelete(String entityName, Long[] entityIDs, String reqPath, Long userId, Boolean skipBasicValidation, Boolean skipAuthorization, Boolean fromClient, HashMap transientObj, Boolean validationNeeded) throws Exception {
        // This method takes skipBasicValidation before skipAuthorization, while
        // invokeBulkOperation takes them the other way round; the call swaps them back. Deletes
        // never track keys or count as imports.
        return invokeBulkOperation(entityName, entityIDs, EntityOperation.DELETE, null, reqPath, skipAuthorization, skipBasicValidation, null, null, userId, false, fromClient, transientObj,false, validationNeeded);
    }

    private static APIRequest invokeAPIInternally(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, URIParseResult uriParseResult, String convenienceOperation, String convenienceOperationParam, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, Long userId, Boolean trackKeys, HashMap transientObj, Boolean isImport, String reqPath , Boolean validationNeeded) throws Exception
    {
        // Forwards with isRetrospectiveImport false.
        return invokeAPIInternally(entityName, entityID, operationName, inputData, uriParseResult, convenienceOperation, convenienceOperationParam, skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientObj, isImport, false, reqPath, validationNeeded);
    }

    /**
     * Takes navigation and the first token from the parse result when present and runs the call.
     * Any exception is turned into a fresh request that carries the failure message and a built
     * result JSON for the operation. Callers therefore inspect er instead of catching exceptions,
     * unless building that failure request itself throws.
     */
    private static APIRequest invokeAPIInternally(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, URIParseResult uriParseResult, String convenienceOperation, String convenienceOperationParam, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, Long userId, Boolean trackKeys, HashMap transientObj, Boolean isImport, Boolean isRetrospectiveImport, String reqPath , Boolean validationNeeded) throws Exception
    {
        APIRequest apiRequest = null;
        NavigationInfo navInfo = null;
        String firstTokenInPath = null;

        if (uriParseResult != null) {
            navInfo = uriParseResult.navigationInfo;
            firstTokenInPath = uriParseResult.firstTokenInPath;
        }

        try {
            apiRequest = invokeAPICall(entityName, entityID, operationName, inputData, navInfo, convenienceOperation, convenienceOperationParam, skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientObj, isImport, isRetrospectiveImport, reqPath, firstTokenInPath , validationNeeded);
        }
        catch (Exception exception) {
            apiRequest = APIRequest.getInstance(new InputData(inputData, Entity.getByName(entityName), entityID), navInfo, skipBasicValidation, operationName);
            EntityMessages messages = new EntityMessages();
            messages.addFailure(exception);
            apiRequest.er.addMessages(messages);
            apiRequest.er.getResultJSON(operationName);
        }

        return apiRequest;
    }

    /**
     * With a null fieldName, it returns the whole DataObject of the record's identifier table;
     * otherwise it returns the first value of the field's column. The criterion uses the
     * identifier field's column name on the field's own table, so that table must have a column of
     * that name. It returns null for an unknown field, a missing record or any error, which is
     * printed.
     */
    public static Object getFieldValueFromDB(String entityName, Long entityId, String fieldName) {
        Entity parentEntity = Entity.getByName(entityName);
        Field identifierField = EntityFields.getIdentifierField(parentEntity);
        Field relationshipField = fieldName == null ? identifierField : parentEntity.getFieldByName(fieldName);
        if (relationshipField != null) {
            String tableName = relationshipField.getTableName();
            String columnName = relationshipField.getColumnName();
            try {
                DataObject parentDO = DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, identifierField.getColumnName()), entityId, QueryConstants.EQUAL));
                if (!parentDO.containsTable(tableName)) {
                    return null;
                }
                return fieldName == null ? parentDO : parentDO.getFirstValue(tableName, columnName);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Runs an already prepared request through its entity's handler and returns whatever result
     * the handler left on it.
     */
    public static APIResult invokeAPIRequest(APIRequest apiRequest) throws Exception {
        APIHandler handler = apiRequest.entity.getHandlerInstance();
        handler.handleAPICall(apiRequest);
        return apiRequest.result;
    }

    /**
     * The request must be a SecurityRequestWrapper, or the cast throws. A path containing
     * "/_images" counts as an image fetch; otherwise the last path segment is the operation. For a
     * download, "report.PDF" with mode=view is shown as a preview. Operations other than download
     * and images return null.
     */
    public static String getContentDispositionForFileResponse(HttpServletRequest request, String fileName) {
        String contentDisposition = null;
        String requestPath = ((SecurityRequestWrapper) request).getValidatedRequestPath();
        String operationName = null;
        if (requestPath.contains("/_images")) {
            operationName = "images";
        } else {
            operationName = requestPath.substring(requestPath.lastIndexOf("/") + 1);
        }
        if ("download".equals(operationName)) {
            String agent = request.getHeader("USER-AGENT");
            // With no dot in the name, lastIndexOf returns -1 and the whole name becomes the
            // extension.
            String extension = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
            boolean isPreview = ("pdf".equalsIgnoreCase(extension) ? "view".equals(request.getParameter("mode")) : false);
            contentDisposition = AttachmentUtil.getInstance().getFileName(fileName, agent, isPreview) + ";";
        } else if ("images".equals(operationName)) {
            contentDisposition = "inline;";
        }

        return contentDisposition;
    }

    /**
     * Images are always typed image/jpeg whatever their extension. A download of a PDF is typed
     * application/pdf and any other download application/x-download. Other operations return null
     * so the caller keeps its own content type.
     */
    public static String getContentTypeForFileResponse(HttpServletRequest request, String fileName) {
        String contentType = null;
        String requestPath = ((SecurityRequestWrapper) request).getValidatedRequestPath();
        String operationName = null;
        if (requestPath.contains("/_images")) {
            operationName = "images";
        } else {
            operationName = requestPath.substring(requestPath.lastIndexOf("/") + 1);
        }
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
        if ("images".equals(operationName)) {
            contentType = "image/jpeg";
        } else if ("download".equals(operationName)) {
            if ("pdf".equalsIgnoreCase(extension)) {
                return "application/pdf";
            } else {
                return "application/x-download";
            }
        }
        return contentType;
    }

    /**
     * Builds the field chain of a dotted path, shortest prefix first: "a.b.c" resolves "a.b.c",
     * then "a.b", then "a", each inserted at the front, giving [a, a.b, a.b.c]. A single token
     * ends the loop because dropping its only token leaves "", and an empty input returns an empty
     * list.
     */
    public static List<Field> parseFieldsFromXPath(Entity referredEntity, String fieldString) {
        List<Field> fields = new ArrayList<>();
        String[] tokens;
        while (!fieldString.isEmpty())
        {
            fields.add(0, getFieldForXPath(referredEntity, fieldString));
            tokens = fieldString.split("\\.");
            tokens = Arrays.copyOf(tokens, tokens.length - 1);
            fieldString = String.join(".", tokens);
        }
        return fields;
    }

    /**
     * Returns null for null, JSON null or blank input. A current APIRequest is needed for the
     * entity and the path. Each inline image URL in the HTML is rewritten to the entity's _images
     * endpoint with an encrypted key. String.replace swaps every occurrence of that URL, so
     * repeated images are all rewritten.
     */
    public static Object appendDynamicKeyForImageApis(Long entityId, Object value, boolean appendUserId, boolean appendPortalId) throws Exception {
        if (value == null || value == JSONObject.NULL
                || value.toString().trim().isEmpty()) {
            return null;
        }
        String htmlContent = value.toString();
        APIRequest apiRequest = APIContext.getAPIRequest();
        Entity entity = apiRequest.entity;
        String requestPath = apiRequest.reqPath;

        // Without a stored request path, one is built from the navigation info and the id with an
        // empty trailing part; otherwise "/" is appended so that "_images" can follow directly.
        if(requestPath == null) {
            requestPath = APIFrameworkUtil.constructPath(apiRequest.navigationInfo, entity, entityId, "", apiRequest.firstTokenInPath, false);
        } else {
            requestPath += "/";
        }

        List<String> imageUrls = HtmlParser.getInstance().getInlineImageUrls(htmlContent);
        for(String imgUrl : imageUrls)
        {
            String fileName = null;
            boolean isApiUrl = false;
            // URLs already under /api/v3/ are kept whole and only get a key appended; any other
            // URL is reduced to the file name after its last slash.
            if(imgUrl.startsWith("/api/v3/"))
                isApiUrl = true;
            if(!isApiUrl)
                fileName = imgUrl.substring(imgUrl.lastIndexOf("/") + 1);

            StringBuilder path = new StringBuilder();
            StringBuilder param = new StringBuilder();
            // The key text has four comma-separated slots, entity name, id, user id and expiry,
            // each followed by a comma. An empty slot means not applicable, so an entity "note"
            // with id 7 and neither extra gives "note,7,,,".
            param.append(entity.getName()).append(",").append(entityId).append(",");
            if(appendUserId)
                param.append(ServiceDeskUtil.getInstance().getUserId().toString());
            param.append(",");
            if(InlineImageUtil.entityVsImgExpiryTimeMap.get(entity.getName()) != null)
                param.append(InlineImageUtil.getExpiryTimeForImage(entity.getName()).toString());

            param.append(",");
            // These keys go through CryptoUtil.encrypt, whereas getImageValueToDisplay uses this
            // class's own encrypt.
            String encryptedKey = CryptoUtil.encrypt(param.toString());

            if(isApiUrl)
                path.append(imgUrl).append("&key=").append(encryptedKey);
            else {
                path.append("/api/v3").append(requestPath).append("_images?name=").append(fileName);
                path.append("&key=").append(encryptedKey);
            }
            // The portal id is added as a plain query parameter after the key, when the caller
            // asks for it.
            if(appendPortalId)
                path.append("&PORTALID=").append(MDHThreadLocal.getHelpdesk());
            htmlContent = htmlContent.replace(imgUrl, path);
        }
        return htmlContent;
    }

    /**
     * Builds a "content-url" for each stored image of the field. A collection field's value is
     * parsed as a JSON array string; any other value is treated as a single element. Empty
     * elements are skipped. When nothing remains and the field has a default, a default entry
     * pointing under /images is returned. A non-collection field returns the first entry or null.
     */
    public static Object getImageValueToDisplay(Entity entity, Long entityId, String imgFieldName, String path, Object value, boolean appendOriginalNavInfo, boolean appendUserId) throws Exception
    {
        JSONArray imgArray = null;
        JSONArray arrayToReturn = new JSONArray();
        Field imgField = EntityFields.getFieldByName(entity, imgFieldName);
        if(value != null)
        {
            if(imgField.isCollection())
                imgArray = new JSONArray(value.toString());
            else
            {
                imgArray  = new JSONArray();
                imgArray.put(value);
            }
        }
        if(imgArray != null)
        {
            for(int index = 0; index < imgArray.length(); index++)
            {
                // Each element is parsed from its text into a JSONObject, so elements may be
                // stored either as objects or as JSON strings; an element without "name" throws
                // when the URL is built.
                JSONObject imgObj = new JSONObject(imgArray.get(index).toString());
                if(imgObj.isEmpty())
                    continue;
                String imgURL;
                // A caller-given path replaces the entity path and id; "/x" gives
                // "/api/v3/x/_images". Without it, entity path "/y" and id 7 give
                // "/api/v3/y/7/_images".
                if(path != null)
                    imgURL = "/api/v3" + path + "/_images";
                else
                    imgURL = "/api/v3" + entity.getPath() + "/" + entityId + "/_images";
                // Same four-slot key text as in appendDynamicKeyForImageApis: entity name, id,
                // optional user id and optional expiry, each followed by a comma.
                String paramValue = entity.getName() + "," + entityId + ",";
                if(appendUserId)
                    paramValue = paramValue + ServiceDeskUtil.getInstance().getUserId().toString();
                paramValue = paramValue + ",";
                if(InlineImageUtil.entityVsImgExpiryTimeMap.get(entity.getName()) != null)
                {
                    paramValue = paramValue + InlineImageUtil.getExpiryTimeForImage(entity.getName()).toString();
                }
                paramValue = paramValue + ",";
                // With appendOriginalNavInfo, the key text is replaced entirely by the current
                // request's path, plus "/" and the id when that request had no entity id of its
                // own. If there is no request or no path, the four-slot text is kept.
                if(appendOriginalNavInfo)
                {
                    APIRequest apiRequest = APIContext.getAPIRequest();
                    if(apiRequest !=null && apiRequest.reqPath != null)
                    {
                        paramValue = apiRequest.reqPath;
                        if(apiRequest.entityId == null)
                            paramValue = paramValue + "/" + entityId;
                    }
                }
                imgURL = imgURL + "/" +imgObj.getString("name") + "?key=" + encrypt(paramValue);
                imgObj.put("content-url", imgURL);
                arrayToReturn.put(imgObj);
            }
        }
        // The default entry only appears when no real image produced a URL; its content-url is the
        // static /images path, with no key.
        if(arrayToReturn.length() == 0 && imgField.hasDefaultValue())
        {
            JSONObject defaultImgObj = new JSONObject();
            defaultImgObj.put("name", imgField.getDefaultValue());
            defaultImgObj.put("content-url", "/images/" + imgField.getDefaultValue());
            arrayToReturn.put(defaultImgObj);
        }
        if(!imgField.isCollection()) {
            return arrayToReturn.length() > 0 ? arrayToReturn.get(0) : null;
        }
        return arrayToReturn;
    }

    public static Object getImageValueToDisplay(Entity entity, Long entityId, String imgFieldName, String path, Object value, boolean appendOriginalNavInfo) throws Exception {
        return getImageValueToDisplay(entity, entityId, imgFieldName, path, value, appendOriginalNavInfo, true);
    }

    /**
     * Concatenates one segment per field, each built from the field's entity path and the field
     * name, so an entity path "/requests" and field "notes" give "/requests/notes".
     */
    public static String constructPath(List<Field> fields) {
        StringBuilder path = new StringBuilder();
        for (Field field : fields) {
            path.append(joinPaths(field.getEntity().getPath(), field.getName()));
        }
        return path.toString();
    }

    /**
     * A null array gives null and null tokens are skipped. Only one leading slash is removed from
     * each token before "/" is prefixed, so ("/a", "b", null, "//c") gives "/a/b//c". No tokens
     * give "".
     */
    public static String joinPaths(String... tokens) {
        if (tokens == null) {
            return null; //NO I18N
        }
        StringBuilder path = new StringBuilder();
        for (String token : tokens) {
            if (token != null) {
                if (token.startsWith("/")) {
                    token = token.substring(1); //NO I18N
                }
                path.append("/").append(token); //NO I18N
            }
        }
        return path.toString();
    }

    /**
     * A single shared instance serves both encrypt and decrypt, so keys made by encrypt here are
     * meant to be read back through decrypt in this class.
     */
    private final static EnDecryptAESImpl EN_DECRYPT_AES_IMPL = new EnDecryptAESImpl(2048, 256){};
    public static String encrypt(String plainText){
        return EN_DECRYPT_AES_IMPL.encrypt(plainText);
    }

    public static String decrypt(String cypherText){
        return EN_DECRYPT_AES_IMPL.decrypt(cypherText);
    }

    /**
     * Counts calls by the URL rule's pattern and not by the concrete path, so calls to different
     * ids under one rule share a record. Image fetches and client calls are skipped. The first
     * call records which credential and parameter styles were present; later calls only raise the
     * count and the last-used time.
     */
    public static void trackExternalAPIUsage(URLRule urlRule, HttpServletRequest req) {
        String uri = SecurityUtil.getRequestPath(req);
        if ((!uri.contains(IMAGEURL) && !uri.contains(IMAGEUNDERSCOREURL)) && (!isRequestFromClient(req)))
        {
            Map<String, Object> m = new HashMap<>();
            Date date = new Date();
            if (!urlsList.containsKey(urlRule.getUrl())) {
                // TECHNICIAN_KEY is counted as present whether it came as a header or as a
                // parameter; the Accept entry stores the header's actual value, or null.
                m.put(TECHNICIAN_KEY, (req.getHeader(TECHNICIAN_KEY)) != null ? Boolean.TRUE : req.getParameter(TECHNICIAN_KEY) != null ? Boolean.TRUE : Boolean.FALSE);
                m.put(ACCEPT_HEADER, (req.getHeader(ACCEPT_HEADER)) == null ? null : req.getHeader(ACCEPT_HEADER));
                m.put(INPUT_DATA, req.getParameter(INPUT_DATA) != null ? Boolean.TRUE : Boolean.FALSE);
                m.put(AUTHTOKEN, req.getParameter(AUTHTOKEN) != null ? Boolean.TRUE : Boolean.FALSE);
                m.put(FORMAT, req.getParameter(FORMAT) != null ? Boolean.TRUE : Boolean.FALSE);
                m.put(PORTALID, req.getParameter(PORTALID) != null ? Boolean.TRUE : Boolean.FALSE);
                m.put(DATE, date.toString());
                m.put(COUNT, 1L);
                urlsList.put(urlRule.getUrl(), m);
            } else {
                // The flags recorded by the first call are kept unchanged; only the count and the
                // time are replaced.
                Map<String, Object> temp = urlsList.get(urlRule.getUrl());
                temp.replace(COUNT, (Long) temp.get(COUNT) + 1);
                temp.replace(DATE, date.toString());
            }
        }
    }

    /**
     * A v3 call that the product made for a caller outside its own clients (source: the custom
     * functions' scripts, for one), counted under its URL with the calls that came in over HTTP;
     * req, when given, tells which parameters it carried.
     */
    public static void trackExternalAPIUsage(String url, HttpServletRequest req, String method, String source) {
        // An existing record only gets its count and time bumped, with nothing logged. A new
        // record gets all flags false and Accept null when req is null, and the call is logged at
        // FINE only on first sight of the URL since the last flush.
        Map<String, Object> m = urlsList.get(url);
        if (m != null) {
            m.replace(COUNT, (Long) m.get(COUNT) + 1);
            m.replace(DATE, new Date().toString());
            return;
        }
        m = new HashMap<>();
        m.put(TECHNICIAN_KEY, req != null && (req.getHeader(TECHNICIAN_KEY) != null || req.getParameter(TECHNICIAN_KEY) != null));
        m.put(ACCEPT_HEADER, req == null ? null : req.getHeader(ACCEPT_HEADER));
        m.put(INPUT_DATA, req != null && req.getParameter(INPUT_DATA) != null);
        m.put(AUTHTOKEN, req != null && req.getParameter(AUTHTOKEN) != null);
        m.put(FORMAT, req != null && req.getParameter(FORMAT) != null);
        m.put(PORTALID, req != null && req.getParameter(PORTALID) != null);
        m.put(DATE, new Date().toString());
        m.put(COUNT, 1L);
        urlsList.put(url, m);
        LOGGER.log(Level.FINE, "{0} {1} called by {2}", new Object[]{method, url, source});
    }

    // Periodically flushes the collected external API usage into the ExternalAPIUsage table
    private static void scheduleAPITracking() {
        // Each run sums the counts gathered since the previous flush into the ExternalAPIUsage
        // table and then empties urlsList, so the table always holds running totals.
        Runnable updateScheduler = new Runnable() {
            @Override
            public void run() {
                if(!urlsList.isEmpty()) {
                    try {
                        boolean[] isLeftJoins = new boolean[1];
                        // Reads every row of ExternalAPIUsage and then works on a clone, adding or
                        // updating rows before a single update call writes the changes.
                        SelectQuery sq = QueryConstructor.get(Arrays.asList("ExternalAPIUsage"), isLeftJoins, null);
                        DataObject dobj = DataAccessUtil.getInstance().get(sq);
                        DataObject obj = (DataObject) dobj.clone();
                        for (Map.Entry<String, Map<String, Object>> entry : urlsList.entrySet()) {
                            // Rows are matched by exact URL. An unseen URL gets a new row with the
                            // first call's flags; a known URL gets its stored COUNT plus the new
                            // count, for example 40 stored and 3 new gives 43, and its last-used
                            // time overwritten.
                            Criteria crit = new Criteria(Column.getColumn("ExternalAPIUsage", "URL"), entry.getKey(), QueryConstants.EQUAL);
                            Iterator itr = obj.getRows("ExternalAPIUsage", crit);
                            Map<String, Object> m = entry.getValue();
                            if (!itr.hasNext()) {
                                Row row = new Row("ExternalAPIUsage");
                                row.set("URL", entry.getKey());
                                row.set("TECHNICIAN_KEY", m.get(TECHNICIAN_KEY));
                                row.set("ACCEPT_HEADER", m.get(ACCEPT_HEADER));
                                row.set("AUTHTOKEN_PARAM", m.get(AUTHTOKEN));
                                row.set("PORTALID_PARAM", m.get(PORTALID));
                                row.set("FORMAT_PARAM", m.get(FORMAT));
                                row.set("INPUTDATA_PARAM", m.get(INPUT_DATA));
                                row.set("COUNT", m.get(COUNT));
                                // LAST_USED_TIME receives the Date.toString text recorded in the
                                // usage map, not a numeric timestamp.
                                row.set("LAST_USED_TIME", m.get(DATE));
                                obj.addRow(row);
                            } else {
                                Row r = (Row) itr.next();
                                Long currentCount = (Long) r.get("COUNT");
                                r.set("COUNT", currentCount + (Long) m.get(COUNT));
                                r.set("LAST_USED_TIME", m.get(DATE));
                                obj.updateRow(r);
                            }
                        }
                        // All new and changed rows are written in one update call; a failure
                        // anywhere in the block is logged at SEVERE.
                        DataAccessUtil.getInstance().update(obj);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, e.getMessage(), e);
                    }
                    // The clear runs after the catch, so the counts gathered in the interval are
                    // dropped even when the write failed.
                    urlsList.clear();
                }
            }
        };
        // The first run comes ten hours after the class loads, and runs follow every ten hours
        // after that.
        SCHEDULER.scheduleAtFixedRate(updateScheduler, 10, 10, TimeUnit.HOURS);
    }

    /**
     * A call with the mobile header is a client call. Otherwise it is a client call only when it
     * carries neither TECHNICIAN_KEY nor AUTHTOKEN, each looked up as a header first and then as a
     * parameter. Calls carrying either credential are the ones trackExternalAPIUsage counts.
     */
    private static boolean isRequestFromClient(HttpServletRequest req) {
        String techKey = req.getHeader(TECHNICIAN_KEY) != null ? req.getHeader(TECHNICIAN_KEY) : req.getParameter(TECHNICIAN_KEY);
        if(req.getHeader(REQUESTFROM) != null && req.getHeader(REQUESTFROM).equals(SDPMOBILEHEADER))
        {
            return true;
        }
        if (techKey == null)
            techKey = req.getHeader(AUTHTOKEN) != null ? req.getHeader(AUTHTOKEN) : req.getParameter(AUTHTOKEN);
        return techKey == null;
    }

    /**
     * Each element must be an object with an "id" that org.json can read as a long, including a
     * numeric string such as "12"; a non-object element makes optJSONObject return null and the
     * loop throws.
     */
    public static List<Long> getIDListFromResponse(JSONArray response)
    {
        List<Long> ids = new ArrayList<>();
        for(int i = 0; i < response.length(); i++)
        {
            ids.add(response.optJSONObject(i).getLong("id"));
        }
        return ids;
    }

    public static APIResult getAPIResultForAPIRequest(Entity entity, APIRequest apiRequest) throws Exception {
        APIHandler handler = entity.getHandlerInstance();
        handler.handleAPICall(apiRequest);
        return apiRequest.result;
    }

    /**
     * Returns the raw names from the message's "fields" array, or its single "field", with
     * "fields" winning when both are present; a message with neither gives an empty list.
     */
    public static List<String> getMessageFieldDisplayNames(Message msg, Entity entity) throws Exception {
        JSONArray fieldNames = new JSONArray();
        if(msg.getMessageJSON().has("fields"))
        {
            fieldNames = msg.getMessageJSON().optJSONArray("fields");
        }
        else if(msg.getMessageJSON().has("field"))
        {
            fieldNames.put(msg.getMessageJSON().optString("field"));
        }

        List<String> fieldDispNames = new ArrayList<>();
        for(int i = 0; i < fieldNames.length(); i++)
            fieldDispNames.add(fieldNames.getString(i));

        return fieldDispNames;
    }

    public static void logFileIO(String reqPath, String fileName, Long fileSize, String path, Long userId, String module, String ipAddress, boolean isUploadOperation) {
        // The line starts with "Upload-->" or "Download-->", followed by request path, file name,
        // size, storage path, user, module and client IP joined by "##"; null values print as
        // "null".
        FILE_LOGGER.log(Level.INFO,(isUploadOperation?"Upload-->":"Download-->") + reqPath + "##" + fileName + "##" + fileSize + "##" + path + "##" + userId + "##" + module + "##" + ipAddress);
    }

    public static void logFileOperationError(String fileName, String errorMsg) {
        FILE_LOGGER.log(Level.INFO,"Invalid file-->" + fileName + "##" + errorMsg);
    }

    public static String getClientIP(HttpServletRequest request) {
        // Uses the first comma-separated entry of X-Forwarded-For exactly as sent, so "a, b" gives
        // "a"; without that header, the socket's remote address is used.
        return (request.getHeader("X-Forwarded-For")) != null ? request.getHeader("X-Forwarded-For").split(",")[0] : request.getRemoteAddr();
    }
}
