/*
 * Builds the request settings that the v3 API sends out, plus two helper answers.
 * getRequestConfigJson uses two parallel maps, which getConfigParameterJson and
 * getConfigCategoryJson build fresh on each call. Both maps share the same public keys; one gives
 * each key a parameter name and the other a category. Each setting is read through
 * ServiceDeskUtil, and "true"/"false" text is turned into booleans. Four more values, one from
 * canShowDcAsset, are then added from direct calls. getMandatoryUdfFields separately turns the
 * close-request form's mandatory fields into API field names; callers reach every method through
 * the instance getInstance creates.
 */
package com.calvodex.servicedesk.sdpapi.v3.util.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import com.calvodex.servicedesk.utils.DCUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declares no instance fields, so each method's result comes only from the lookups it makes during
 * that call.
 */
public class ConfigurationsUtil {

    /**
     * The one shared instance: null until the first getInstance call creates it, then returned by
     * every later call.
     */
    private static ConfigurationsUtil configurationsUtil = null;
    private static ServiceDeskUtil sdUtil = null;
    private static Logger logger = Logger.getLogger(ConfigurationsUtil.class.getName());

    /**
     * Each constant is a key in the JSON from getRequestConfigJson; for most of them, the two map
     * methods below give the parameter and category used to read the stored value.
     */
    public static final String INCLUDE_TECH_AS_REQUESTER = "include_tech_as_requester";
    public static final String CAN_ASSOCIATE_PROJECT = "can_associate_project";
    public static final String CAN_REOPEN = "can_reopen";
    public static final String CAN_CLOSE = "can_close";
    public static final String DISABLE_DEFAULT_TEMPLATE = "disable_default_template";
    public static final String EDIT_REQUEST_TYPE = "edit_request_type";
    public static final String CAN_SUGGEST = "can_suggest";
    public static final String STATUS_CHANGE_COMMENT = "status_change_comment";
    public static final String CAN_VIEW_ASSET = "can_view_asset";
    public static final String SHOW_SITE = "show_site";
    public static final String IS_APPROVAL_REQUIRES_LOGIN = "is_approval_requires_login";
    public static final String CAN_SELF_APPROVE_REQUESTS = "can_self_approve_requests";
    public static final String APPROVAL_RESTRICTION_TYPE = "approval_restriction_type";
    public static final String SITE_COUNT = "site_count";
    public static final String SHOW_RECENT_ITEM = "show_recent_item";
    public static final String SHOW_ALL_REQUEST_VIEW = "show_all_request_view";
    public static final String SHOW_WO_REFRESH_TIME = "show_wo_refresh_time";
    public static final String MAX_ADDITIONAL_FIELDS_COUNT = "max_additional_fields_count";
    public static final String MAX_SERVICE_ADDITIONAL_FIELDS_COUNT = "max_service_additional_fields_count";
    public static final String CONSIDER_STOP_TIMER = "consider_stop_timer";
    public static final String SHOW_PREVIOUS_APPROVALS = "show_previous_approvals";
    public static final String SHOW_REQUEST_COUNT = "show_request_count";
    public static final String SHOW_REQUESTERS = "show_requesters";
    public static final String SHOW_SLA_TIME = "show_sla_time";
    public static final String SHOW_APPROVAL_TAB = "show_approval_tab";
    public static final String CAN_REQUESTER_VIEW_PO = "can_requester_view_po";
    public static final String CAN_INCLUDE_CSI = "can_include_csi";
    public static final String SHOW_VIDEO_TO_USER = "show_video_to_user";
    public static final String SHOW_TASK_COUNT_IN_REQUEST_LIST_VIEW = "show_task_count_in_request_listview";
    public static final String SHOW_TASK_COUNT_ABOVE_REQUEST_LIST_VIEW = "show_task_count_above_request_listview";
    public static final String RESPONDED_TIME_THROUGH_NOTES = "responded_time_through_notes";
    public static final String RESPONDED_TIME_THROUGH_WORKLOG = "responded_time_through_worklog";
    public static final String INCLUDE_CC_FROM_EMAIL = "include_cc_from_email";
    public static final String GROUP_COUNT_FOR_SITE_BASED_FILTERING = "group_count_for_site_based_filtering";
    public static final String IS_DYNAMIC_NOTIFICATIONS_ENABLED = "is_dynamic_notifications_enabled";
    public static final String REFRESH_INTERVAL = "refresh_interval";
    public static final String ON_BEHALF_OF_USER_FIELD = "on_behalf_of_user_field";
    public static final String SHOW_OBO_USERS = "show_obo_users";
    public static final String REQUEST_DEPENDENCY_COUNT_LIMIT = "request_dependency_count_limit";
    public static final String MAX_NUMBER_OF_CIS_PER_REQUEST = "max_number_of_cis_per_request";
    public static final String IS_REQUEST_HISTORY_ORDER_ASCENDING = "is_request_history_order_ascending";
    public static final String FLOATING_MENU_BAR = "floating_menu_bar";
    public static final String CAN_VIEW_SURVEY_RESULTS = "can_view_survey_results";
    public static final String CAN_INCLUDE_NON_OPERATIONAL_HOURS_IN_WORKLOG = "can_include_non_operational_hours_in_worklog";
    public static final String MULTI_SELECT_MAX_ALLOWED_FIELDS = "multi_select_max_allowed_fields";
    public static final String MULTI_SELECT_MAX_OPTIONS_ALLOWED = "multi_select_max_options_allowed";
    public static final String MULTI_SELECT_MAX_OPTIONS_SELECTED = "multi_select_max_options_selected";
    public static final String SHOW_SUGGESTIONS_TO_TECHNICIANS = "show_suggestions_to_technicians";
    public static final String IS_UPDATE_REASON_MANDATORY = "is_update_reason_mandatory";
    public static final String SHARE_SITE_LENGTH_SELECTION_LIMIT = "share_site_length_selection_limit";
    public static final String SHARE_USER_LENGTH_SELECTION_LIMIT = "share_user_length_selection_limit";
    public static final String SHARE_TECHNICIAN_LENGTH_SELECTION_LIMIT = "share_technician_length_selection_limit";
    public static final String SHARE_GROUP_LENGTH_SELECTION_LIMIT = "share_group_length_selection_limit";
    public static final String SHARE_DEPARTMENT_LENGTH_SELECTION_LIMIT = "share_department_length_selection_limit";
    public static final String SHARE_SITE_LENGTH_LISTING_LIMIT = "share_site_length_listing_limit";
    public static final String SHARE_GROUP_LENGTH_LISTING_LIMIT = "share_group_length_listing_limit";
    public static final String SHARE_DEPARTMENT_LENGTH_LISTING_LIMIT = "share_department_length_listing_limit";
    public static final String CAN_QUICK_CREATE = "can_quick_create";
    public static final String MERGE_INCIDENT_SERVICE = "merge_incident_service";
    public static final String STOP_TIMER = "stop_timer";
    public static final String PRIORITY_MATRIX_TECHOVERRIDE = "priority_matrix_techoverride";
    public static final String IS_AUTO_CLOSE_ENABLED = "is_auto_close_enabled";
    
    /**
     * The close-comment, DC chat and demo-build keys have no entry in either map;
     * getRequestConfigJson fills them from direct calls after its lookups.
     */
    public static final String IS_CLOSE_COMMENT_MANDATORY = "is_close_comment_mandatory";
    public static final String MANDATORY_FIELDS = "mandatory_fields";
    public static final String SHOW_DC_CHAT = "show_dc_chat";
    public static final String IS_DEMO_BUILD = "is_demo_build";
    
    /**
     * The reopen, checkbox and service-cost keys are in both maps, while the default template key
     * is set directly in getRequestConfigJson.
     */
    public static final String GLOBALREOPENOPTION = "global_reopen_option";
    public static final String DEFAULTTEMPLATEID = "default_template_id";
    public static final String CHECKBOX_FIELD_MAX_OPTIONS_ALLOWED = "checkbox_field_max_options_allowed";
    public static final String CHECKBOX_FIELD_MAX_OPTIONS_SELECTED = "checkbox_field_max_options_selected";
    public static final String SERVICE_COST_USER_TYPE = "service_cost_user_type";

    /**
     * Creates the instance on the first call and hands back that same object afterwards.
     */
    public static ConfigurationsUtil getInstance() throws Exception {

        if (configurationsUtil == null) {

            configurationsUtil = new ConfigurationsUtil();
        }

        return configurationsUtil;
    }

    /*
    Returns the request configuration as a JSONObject.
    If fieldsRequired is given, only those configuration keys are returned.
    If fieldsRequired is not given, all configuration keys are returned.
     */
    public JSONObject getRequestConfigJson(JSONArray fieldsRequired) throws Exception {

        // Collects one entry per looked-up key, then the four fixed entries added at the end.
        JSONObject requestConfigJson = new JSONObject();

        // Both maps are rebuilt on every call and must share their keys, because each key is read
        // from both to form one category and parameter pair.
        JSONObject configParameterJson  = getConfigParameterJson();
        JSONObject configCategoryJson   = getConfigCategoryJson();

        // A null array means every key in the parameter map; an empty array runs the loop zero
        // times, so only the four fixed entries are returned.
        if(fieldsRequired != null) {

            for (int i = 0; i < fieldsRequired.length(); i++) {

                // Uses toString, so a non-string entry in the array is looked up by its text form.
                String config       = fieldsRequired.get(i).toString();
                // A name that is not a key of the maps is not rejected here; it is still looked up
                // and written under that same name.
                String parameter    = configParameterJson.optString(config);
                String category     = configCategoryJson.optString(config);

                // The lookup takes category first, then parameter; for example, can_reopen is read
                // as category RequesterFeatures with parameter ReOpenOption.
                String configValue = ServiceDeskUtil.getInstance().getGlobalConfigParamValue(category,parameter);

                //That config as string
                if (!"true".equalsIgnoreCase(configValue) && !"false".equalsIgnoreCase(configValue)) {

                    // Values such as "5" stay strings. If the lookup returns null, org.json's put
                    // removes the key, so the name is left out of the result rather than set to
                    // null.
                    requestConfigJson.put(config, configValue);
                }
                // If config value is true or false, put it as boolean
                else {

                    // The check above ignores case and so does parseBoolean, so "TRUE" and "False"
                    // become the booleans true and false.
                    requestConfigJson.put(config, Boolean.parseBoolean(configValue));
                }
            }
        }
        else {

            // Walks the keys of the parameter map only, so a key that appears only in the category
            // map is never fetched.
            Iterator configIterator = configParameterJson.keys();

            while (configIterator.hasNext()) {

                String config = configIterator.next().toString();
                String parameter    = configParameterJson.optString(config);
                String category     = configCategoryJson.optString(config);
                // Same lookup and true/false conversion as the branch for named fields; any change
                // to that conversion has to be made in both branches.
                String configValue = ServiceDeskUtil.getInstance().getGlobalConfigParamValue(category,parameter);

                //That config as string
                if (!"true".equalsIgnoreCase(configValue) && !"false".equalsIgnoreCase(configValue)) {

                    requestConfigJson.put(config,configValue);
                }
                // If config value is true or false, put it as boolean
                else {

                    requestConfigJson.put(config, Boolean.parseBoolean(configValue));
                }
            }
        }

        // Added after both branches, so these four appear whatever fieldsRequired asks for. If a
        // caller lists one of these names, the value put here replaces the looked-up one.
        requestConfigJson.put(IS_CLOSE_COMMENT_MANDATORY, WorkOrderUtil.getInstance().isCloseCommentsMandatory());
        // Comes from canShowDcAsset, so it depends on integration, module, role and plugin checks
        // for the current user.
        requestConfigJson.put(SHOW_DC_CHAT, canShowDcAsset());
        requestConfigJson.put(IS_DEMO_BUILD, SDDataManager.getInstance().isDemoBuild());

        // The default request template id comes straight from the template utility rather than
        // from a stored setting.
        requestConfigJson.put(DEFAULTTEMPLATEID, WOTemplateUtil.getInstance().getDefaultTemplateID());

        return requestConfigJson;
    }

    // will return key and parameter
    public JSONObject getConfigParameterJson() throws Exception {

        // Maps each public key to a parameter name within that key's category. Parameter names
        // repeat across keys, so only the pair of category and parameter identifies one stored
        // setting. A key added here must also be added to the category map under the same
        // constant.
        JSONObject configParameterJson = new JSONObject();

        configParameterJson.put(INCLUDE_TECH_AS_REQUESTER, "RequesterSearch");
        configParameterJson.put(CAN_ASSOCIATE_PROJECT, "ShowtoRequester");
        configParameterJson.put(CAN_REOPEN, "ReOpenOption");
        configParameterJson.put(CAN_CLOSE, "CloseOption");
        configParameterJson.put(DISABLE_DEFAULT_TEMPLATE, "DISABLE_DEFAULT_REQUEST_TEMPLATE");
        configParameterJson.put(EDIT_REQUEST_TYPE, "EDIT_REQUEST_TYPE");
        configParameterJson.put(CAN_SUGGEST, "AutoSuggestToken");
        configParameterJson.put(STATUS_CHANGE_COMMENT, "mandatory");
        configParameterJson.put(CAN_VIEW_ASSET, "Display_AssetData_In_DetailsPage");
        configParameterJson.put(SHOW_SITE, "SHOW_SITE_DETAILS");
        configParameterJson.put(IS_APPROVAL_REQUIRES_LOGIN, "RequiresLogin");
        configParameterJson.put(CAN_SELF_APPROVE_REQUESTS, "AllowSelfApproval");
        configParameterJson.put(APPROVAL_RESTRICTION_TYPE, "RestrictionType");
        configParameterJson.put(SITE_COUNT, "SiteCount");
        configParameterJson.put(SHOW_RECENT_ITEM, "SHOW_RECENT_ITEM");
        configParameterJson.put(SHOW_ALL_REQUEST_VIEW, "SHOW_ALL_REQUEST_VIEW");
        configParameterJson.put(SHOW_WO_REFRESH_TIME, "SHOW_WO_REFRESH_TIME");
        // Shares MAX_ALLOWED_FIELDS with the multi-select key further down; the two read different
        // settings only because their categories differ.
        configParameterJson.put(MAX_ADDITIONAL_FIELDS_COUNT, "MAX_ALLOWED_FIELDS");
        configParameterJson.put(MAX_SERVICE_ADDITIONAL_FIELDS_COUNT, "MAX_ALLOWED_SERVICE_FIELDS");
        configParameterJson.put(CONSIDER_STOP_TIMER, "CONSIDER_STOPTIMER");
        configParameterJson.put(STOP_TIMER, "StopTimer");
        configParameterJson.put(SHOW_PREVIOUS_APPROVALS, "ShowPreviousApprovals");
        configParameterJson.put(SHOW_REQUEST_COUNT, "SHOW_REQUEST_COUNT");
        configParameterJson.put(SHOW_REQUESTERS, "ShowRequesters");
        configParameterJson.put(SHOW_SLA_TIME, "ShowSLATime");
        configParameterJson.put(SHOW_APPROVAL_TAB, "ShowApprovalTab");
        configParameterJson.put(CAN_REQUESTER_VIEW_PO, "canRequesterViewPO");
        configParameterJson.put(CAN_INCLUDE_CSI, "CSI_Include");
        configParameterJson.put(SHOW_VIDEO_TO_USER, "SHOW_VIDEO_TO_USER");
        configParameterJson.put(SHOW_TASK_COUNT_IN_REQUEST_LIST_VIEW, "Show_Task_Count_In_Request_ListView");
        configParameterJson.put(SHOW_TASK_COUNT_ABOVE_REQUEST_LIST_VIEW, "Show_Task_Count_Above_Request_ListView");
        configParameterJson.put(RESPONDED_TIME_THROUGH_NOTES, "Respondedtime_Through_Notes");
        configParameterJson.put(RESPONDED_TIME_THROUGH_WORKLOG, "Respondedtime_Through_WorkLog");
        configParameterJson.put(INCLUDE_CC_FROM_EMAIL, "Include_CC_From_Email");
        configParameterJson.put(GROUP_COUNT_FOR_SITE_BASED_FILTERING, "GROUP_COUNT_FOR_SITE_BASED_FILTERING");
        // ISENABLED and REFRESHINTERVAL both sit in the DYNAMICNOTIFICATIONS category, as the
        // category map shows.
        configParameterJson.put(IS_DYNAMIC_NOTIFICATIONS_ENABLED, "ISENABLED");
        configParameterJson.put(REFRESH_INTERVAL, "REFRESHINTERVAL");
        configParameterJson.put(ON_BEHALF_OF_USER_FIELD, "ON_BEHALF_OF_USERFIELD");
        configParameterJson.put(SHOW_OBO_USERS, "SHOW_OBOUSERS");
        configParameterJson.put(REQUEST_DEPENDENCY_COUNT_LIMIT, "RequestCountLimit");
        configParameterJson.put(MAX_NUMBER_OF_CIS_PER_REQUEST, "Max_Number_Of_CIs_per_Request");
        configParameterJson.put(IS_REQUEST_HISTORY_ORDER_ASCENDING, "isAscending");
        configParameterJson.put(FLOATING_MENU_BAR, "FloatingMenubar");
        configParameterJson.put(CAN_VIEW_SURVEY_RESULTS, "CAN_VIEW");
        configParameterJson.put(CAN_INCLUDE_NON_OPERATIONAL_HOURS_IN_WORKLOG, "Include_non_operational_hours");
        configParameterJson.put(MULTI_SELECT_MAX_ALLOWED_FIELDS, "MAX_ALLOWED_FIELDS");
        configParameterJson.put(MULTI_SELECT_MAX_OPTIONS_ALLOWED, "MAX_OPTIONS_ALLOWED");
        configParameterJson.put(MULTI_SELECT_MAX_OPTIONS_SELECTED, "MAX_OPTIONS_SELECTED");
        configParameterJson.put(SHOW_SUGGESTIONS_TO_TECHNICIANS, "IsEnabled");
        configParameterJson.put(IS_UPDATE_REASON_MANDATORY, "IS_UPDATE_REASON_MANDATORY");
        configParameterJson.put(EDIT_REQUEST_TYPE, "EDIT_REQUEST_TYPE");
        // Five selection-limit keys share MAXIMUM_SELECTION. For example, the site selection limit
        // resolves to (SHARE_SITE_LENGTH, MAXIMUM_SELECTION), while the site listing limit
        // resolves to (SHARE_SITE_LENGTH, MAXIMUM_LISTING).
        configParameterJson.put(SHARE_SITE_LENGTH_SELECTION_LIMIT, "MAXIMUM_SELECTION");
        configParameterJson.put(SHARE_USER_LENGTH_SELECTION_LIMIT, "MAXIMUM_SELECTION");
        configParameterJson.put(SHARE_TECHNICIAN_LENGTH_SELECTION_LIMIT, "MAXIMUM_SELECTION");
        configParameterJson.put(SHARE_GROUP_LENGTH_SELECTION_LIMIT, "MAXIMUM_SELECTION");
        configParameterJson.put(SHARE_DEPARTMENT_LENGTH_SELECTION_LIMIT, "MAXIMUM_SELECTION");
        configParameterJson.put(SHARE_SITE_LENGTH_LISTING_LIMIT, "MAXIMUM_LISTING");
        configParameterJson.put(SHARE_GROUP_LENGTH_LISTING_LIMIT, "MAXIMUM_LISTING");
        configParameterJson.put(SHARE_DEPARTMENT_LENGTH_LISTING_LIMIT, "MAXIMUM_LISTING");
        configParameterJson.put(CAN_QUICK_CREATE, "QuickCreate");
        configParameterJson.put(MERGE_INCIDENT_SERVICE, "MERGE_INCIDENT_SERVICE");
        configParameterJson.put(PRIORITY_MATRIX_TECHOVERRIDE, "TechOverride");
        configParameterJson.put(IS_AUTO_CLOSE_ENABLED, "AgingDays");
        configParameterJson.put(GLOBALREOPENOPTION, "GlobalReOpenOption");
        // The checkbox keys reuse the multi-select parameter names but read the
        // CheckBox_Additional_Field category instead of Multi_Select_Additional_Field.
        configParameterJson.put(CHECKBOX_FIELD_MAX_OPTIONS_ALLOWED, "MAX_OPTIONS_ALLOWED");
        configParameterJson.put(CHECKBOX_FIELD_MAX_OPTIONS_SELECTED, "MAX_OPTIONS_SELECTED");
        configParameterJson.put(SERVICE_COST_USER_TYPE, "UserTypesToView");
        
        return configParameterJson;
    }


    // Will return key and Category
    public JSONObject getConfigCategoryJson() throws Exception {

        // Maps each public key to the category its parameter lives under; it pairs entry by entry
        // with the parameter map above.
        JSONObject configCategoryJson = new JSONObject();

        configCategoryJson.put(INCLUDE_TECH_AS_REQUESTER, "RequesterFeatures");
        configCategoryJson.put(CAN_ASSOCIATE_PROJECT, "ProjectAssociation");
        configCategoryJson.put(CAN_REOPEN, "RequesterFeatures");
        configCategoryJson.put(CAN_CLOSE, "RequesterFeatures");
        configCategoryJson.put(DISABLE_DEFAULT_TEMPLATE, "SSP");
        configCategoryJson.put(EDIT_REQUEST_TYPE, "RequesterFeatures");
        configCategoryJson.put(CAN_SUGGEST, "ShowSuggestionsToRequesters");
        configCategoryJson.put(STATUS_CHANGE_COMMENT, "StatusChangeReason");
        configCategoryJson.put(CAN_VIEW_ASSET, "Display_AssetData_In_DetailsPage");
        configCategoryJson.put(SHOW_SITE, "RequestFeatures");
        configCategoryJson.put(IS_APPROVAL_REQUIRES_LOGIN, "ApprovalAction");
        configCategoryJson.put(CAN_SELF_APPROVE_REQUESTS, "ApprovalRestriction");
        configCategoryJson.put(APPROVAL_RESTRICTION_TYPE, "ApprovalRestriction");
        configCategoryJson.put(SITE_COUNT, "SiteIconListConfiguration");
        // Several keys share the PERFORMANCE category and are told apart by their parameter names.
        configCategoryJson.put(SHOW_RECENT_ITEM, "PERFORMANCE");
        configCategoryJson.put(SHOW_ALL_REQUEST_VIEW, "PERFORMANCE");
        configCategoryJson.put(SHOW_WO_REFRESH_TIME, "PERFORMANCE");
        configCategoryJson.put(MAX_ADDITIONAL_FIELDS_COUNT, "Additional_Fields_Count");
        configCategoryJson.put(MAX_SERVICE_ADDITIONAL_FIELDS_COUNT, "Service_Additional_Fields_Count");
        configCategoryJson.put(CONSIDER_STOP_TIMER, "TECHAUTOASSIGN");
        configCategoryJson.put(STOP_TIMER, "RequestFeatures");
        configCategoryJson.put(SHOW_PREVIOUS_APPROVALS, "RequestFeatures");
        configCategoryJson.put(SHOW_REQUEST_COUNT, "PERFORMANCE");
        configCategoryJson.put(SHOW_REQUESTERS, "RequestFeatures");
        configCategoryJson.put(SHOW_SLA_TIME, "RequestFeatures");
        configCategoryJson.put(SHOW_APPROVAL_TAB, "RequestFeatures");
        configCategoryJson.put(CAN_REQUESTER_VIEW_PO, "WOToPOAssociation");
        configCategoryJson.put(CAN_INCLUDE_CSI, "ShowSuggestionsToRequesters");
        configCategoryJson.put(SHOW_VIDEO_TO_USER, "SSP");
        configCategoryJson.put(SHOW_TASK_COUNT_IN_REQUEST_LIST_VIEW, "Request_ListView");
        configCategoryJson.put(SHOW_TASK_COUNT_ABOVE_REQUEST_LIST_VIEW, "Request_ListView");
        configCategoryJson.put(RESPONDED_TIME_THROUGH_NOTES, "Request");
        configCategoryJson.put(RESPONDED_TIME_THROUGH_WORKLOG, "Request");
        configCategoryJson.put(INCLUDE_CC_FROM_EMAIL, "Request_CC_Notification");
        configCategoryJson.put(GROUP_COUNT_FOR_SITE_BASED_FILTERING, "PERFORMANCE");
        configCategoryJson.put(IS_DYNAMIC_NOTIFICATIONS_ENABLED, "DYNAMICNOTIFICATIONS");
        configCategoryJson.put(REFRESH_INTERVAL, "DYNAMICNOTIFICATIONS");
        configCategoryJson.put(ON_BEHALF_OF_USER_FIELD, "RequesterFeatures");
        configCategoryJson.put(SHOW_OBO_USERS, "RequesterFeatures");
        configCategoryJson.put(REQUEST_DEPENDENCY_COUNT_LIMIT, "RequestDependency");
        configCategoryJson.put(MAX_NUMBER_OF_CIS_PER_REQUEST, "Request");
        configCategoryJson.put(IS_REQUEST_HISTORY_ORDER_ASCENDING, "RequestHistoryOrder");
        configCategoryJson.put(FLOATING_MENU_BAR, "UIAction");
        configCategoryJson.put(CAN_VIEW_SURVEY_RESULTS, "SurveyResults");
        configCategoryJson.put(CAN_INCLUDE_NON_OPERATIONAL_HOURS_IN_WORKLOG, "Worklog");
        configCategoryJson.put(MULTI_SELECT_MAX_ALLOWED_FIELDS, "Multi_Select_Additional_Field_Count");
        configCategoryJson.put(MULTI_SELECT_MAX_OPTIONS_ALLOWED, "Multi_Select_Additional_Field");
        configCategoryJson.put(MULTI_SELECT_MAX_OPTIONS_SELECTED, "Multi_Select_Additional_Field");
        configCategoryJson.put(SHOW_SUGGESTIONS_TO_TECHNICIANS, "ShowSuggestionsToTechnicians");
        configCategoryJson.put(IS_UPDATE_REASON_MANDATORY, "RequesterFeatures");
        configCategoryJson.put(EDIT_REQUEST_TYPE, "RequesterFeatures");
        // Each sharing category holds both limits; for example, SHARE_SITE_LENGTH is used for the
        // site selection limit here and for the site listing limit below.
        configCategoryJson.put(SHARE_SITE_LENGTH_SELECTION_LIMIT, "SHARE_SITE_LENGTH");
        configCategoryJson.put(SHARE_USER_LENGTH_SELECTION_LIMIT, "SHARE_USER_LENGTH");
        configCategoryJson.put(SHARE_TECHNICIAN_LENGTH_SELECTION_LIMIT, "SHARE_TECHNICIAN_LENGTH");
        configCategoryJson.put(SHARE_GROUP_LENGTH_SELECTION_LIMIT, "SHARE_GROUP_LENGTH");
        configCategoryJson.put(SHARE_DEPARTMENT_LENGTH_SELECTION_LIMIT, "SHARE_DEPARTMENT_LENGTH");
        configCategoryJson.put(SHARE_SITE_LENGTH_LISTING_LIMIT, "SHARE_SITE_LENGTH");
        configCategoryJson.put(SHARE_GROUP_LENGTH_LISTING_LIMIT, "SHARE_GROUP_LENGTH");
        configCategoryJson.put(SHARE_DEPARTMENT_LENGTH_LISTING_LIMIT, "SHARE_DEPARTMENT_LENGTH");
        configCategoryJson.put(CAN_QUICK_CREATE, "PortalSettings");
        configCategoryJson.put(MERGE_INCIDENT_SERVICE, "SSP");
        configCategoryJson.put(PRIORITY_MATRIX_TECHOVERRIDE, "PriorityMatrix");
        configCategoryJson.put(IS_AUTO_CLOSE_ENABLED, "RequestAgingConfiguration");
        configCategoryJson.put(GLOBALREOPENOPTION, "RequestFeatures");
        configCategoryJson.put(CHECKBOX_FIELD_MAX_OPTIONS_ALLOWED, "CheckBox_Additional_Field");
        configCategoryJson.put(CHECKBOX_FIELD_MAX_OPTIONS_SELECTED, "CheckBox_Additional_Field");
        configCategoryJson.put(SERVICE_COST_USER_TYPE, "ServiceCost");
        
        return configCategoryJson;
    }

    /*
    To get the mandatory fields of the close request form
     */
    public ArrayList getMandatoryUdfFields() throws Exception {

        // Holds API field names in the order the rows come back; the list is empty when no
        // close-request field is marked mandatory.
        ArrayList mandFields = new ArrayList();

        // Keeps only Form_Customizer rows whose FORM_NAME is CloseRequest; the next criteria
        // narrows them to rows with MANDATORY set to true.
        Criteria closeReqCrit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "CloseRequest", QueryConstants.EQUAL);

        Criteria mandCrit = new Criteria(Column.getColumn("Form_Customizer", "MANDATORY"), (Object) true, QueryConstants.EQUAL);

        closeReqCrit = closeReqCrit.and(mandCrit);

        // Fetches all matching rows in one call; they are then read one by one from the returned
        // DataObject.
        DataObject crDO = DataAccessUtil.getInstance().get("Form_Customizer", closeReqCrit);

        // First map APPLABEL with UDF field name
        HashMap udfs = WorkOrderUtil.getInstance().getUDFAliasesMap(true);

        Iterator fcIter = crDO.getRows("Form_Customizer");

        while (fcIter.hasNext()) {
            Row frow = (Row) fcIter.next();

            String fName = (String) frow.get("FIELD_NAME");

            // A non-null result means the form field is a UDF and gives its UDF column name.
            String fieldName = (String) udfs.get(fName);

            if (fieldName != null) {
                // Resolves the table that holds the UDF, then the column alias id within it. For
                // example, an id of 301 adds "udf_301".
                String tableName = WorkOrderUtil.getInstance().getIncidentUDFTableName(fieldName);
                Long columnAliasId = WOTemplateUtil.getInstance().getColumnAliasId(tableName, fieldName);
                mandFields.add("udf_" + columnAliasId);
            } else {
                // Built-in fields are renamed to their API names, with case ignored: "RequestType"
                // becomes "request_type", "Service" becomes "service_category" and "TimeSpent"
                // becomes "worklog".
                if ("requestType".equalsIgnoreCase(fName)) {
                    fName = "request_type";
                }
                else if ("service".equalsIgnoreCase(fName)) {
                    fName = "service_category";
                }
                else if ("timespent".equalsIgnoreCase(fName)) {
                    fName = "worklog";
                }
                // Any other built-in field name is added unchanged.
                mandFields.add(fName);
            }
        }
        return mandFields;
    }

    /**
     * Returns true only when four conditions all hold: DesktopCentral is integrated, the Assets
     * module is enabled, the user has the DCAdmin or DCGuest role, and the plugin option reads
     * true.
     */
    public Boolean canShowDcAsset() throws Exception {

        // Stays false unless every check below passes.
        Boolean showDcAsset = false;

        // Checked first, so the plugin option and role lookups run only when the product is
        // integrated.
        Boolean isDCIntegrated = ApplicationsUtil.getInstance().isProductIntegrated("DesktopCentral");

        if(isDCIntegrated) {

            // Kept as text; a null value makes the check below fail instead of throwing, because
            // the null test comes before equalsIgnoreCase.
            String isDCPluginMode = DCUtil.getDCPluginOption();

             // The && chain stops at the first failure. For example, with Assets disabled, neither
             // role is looked up and the result stays false.
             if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && (ServiceDeskUtil.getInstance().isUserContainsRole("DCAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("DCGuest")) && isDCPluginMode != null && isDCPluginMode.equalsIgnoreCase("true")) {

                showDcAsset = true;
            }
        }
        return showDcAsset;
    }


}
