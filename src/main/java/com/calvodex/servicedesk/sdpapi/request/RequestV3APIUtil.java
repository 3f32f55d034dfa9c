/*
 * Turns a loaded request (a DataObject of WorkOrder, WorkOrderStates and related tables) into v3
 * API JSON, and checks and trims request input before add or update. getInstance creates one
 * shared instance, and its constructor fills two static maps that link each API field name to a
 * column and the table holding it. getAllowedFieldsForUser narrows a field list through
 * checkFieldsAllowed. generateOutputReqJson then walks that list, and most fields go through
 * populateJsonForField, which reads both maps and turns blanks and zeros into JSON null through
 * getValueForJSON. On the input side, validateAndGetWorkorderDO loads the request and checks
 * access, handlePreUpdateValidations checks due times and status-change comments, and
 * handleModuleSpecificvalidations strips fields of disabled modules and checks additional-field
 * values.
 */
package com.calvodex.servicedesk.sdpapi.request;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.form.AttachmentForm;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.servlet.workorder.RequestHandler;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIFieldTypeConstants;
import com.calvodex.servicedesk.sdpapi.servlet.SDPAPIResponseConstructor;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.framework.SDPAPIValidations;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.DynamicColumnUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most methods read shared static state (the two field maps and msgUtil) as well as the
 * per-instance sdUtil. Those maps are only filled once the constructor has run, so callers go
 * through getInstance rather than touching the static maps first.
 */
@Deprecated
public class RequestV3APIUtil implements WorkOrderConstants {

    private static Logger logger = Logger.getLogger(RequestV3APIUtil.class.getName());

    RequestHandler reqHandler = new RequestHandler();
    /**
     * Set in the constructor. checkFieldsAllowed and removeEditionRelatedFields use it for module,
     * role and configuration checks.
     */
    private ServiceDeskUtil sdUtil = null;
    /**
     * Singleton holder, created lazily by getInstance.
     */
    private static RequestV3APIUtil requestAPI = null;

    /**
     * Maps an API field name to the column that holds its value. A dotted key such as
     * "resolution.content" is written by populateJsonForField under its last part ("content")
     * inside a nested object. A name with no entry here (description, udf_fields, attachments,
     * closure_info) makes populateJsonForField return without writing anything.
     */
    public static HashMap<String, String> clientToServerParamMap = null;

    /**
     * Maps the same API field names to the table whose rows hold the column. Keep its keys in step
     * with clientToServerParamMap, because populateJsonForField looks up the table only after the
     * column lookup has succeeded.
     */
    public static HashMap<String, String> fieldToTableNameMap = null;

    /**
     * Static, and replaced by each constructor run. It builds the ServiceDeskExceptions thrown by
     * the validation methods.
     */
    private static MessageUtil msgUtil = null;

    /**
     * Every name here is also an apiRequestOperations constant. That matters because
     * checkFieldsAllowed and generateOutputReqJson switch on
     * apiRequestOperations.valueOf(fieldName), which throws IllegalArgumentException for any name
     * without a matching constant.
     */
    public static String[] defaultFields = {"id", "subject", "requester", "on_behalf_of", "editor", "is_editing_completed",
            "email_ids_to_notify", "created_by", "created_time", "assets", "description", "udf_fields", "attachments",
            "resources", "template", "service_category", "is_service_request", "category", "subcategory", "item", "sla",
            "first_response_due_by_time", "due_by_time", "responded_time", "resolved_time", "site", "group", "assigned_time",
            "status", "priority", "mode", "level", "impact", "urgency", "impact_details", "request_type", "last_updated_time",
            "completed_time", "approval_status", "time_elapsed", "technician", "is_trashed", "is_overdue", "is_reopened",
            "is_first_response_overdue", "is_fcr", "is_shared", "email_to", "email_cc", "department", "closure_info", "resolution",
            "has_project", "has_problem", "has_request_initiated_change", "has_request_caused_by_change", "has_draft", "has_linked_requests", "has_dependency", "linked_to_request"};

    /**
     * Assigns the static maps and msgUtil from an instance constructor, so every construction
     * replaces the maps that all callers share.
     */
    public RequestV3APIUtil() throws Exception {
        msgUtil = MessageUtil.getInstance();
        sdUtil = ServiceDeskUtil.getInstance();
        // The double-brace form creates an anonymous HashMap subclass whose instance initializer
        // makes the put calls.
        clientToServerParamMap = new HashMap<String, String>() {
            {
                put("id", "WORKORDERID");
                put("subject", "TITLE");
                put("requester", "REQUESTERID");
                put("on_behalf_of", "OBOID");
                put("created_time", "CREATEDTIME");
                put("created_by", "CREATEDBYID");
                put("template", "TEMPLATEID");
                put("service_category", "SERVICEID");
                put("is_service_request", "IS_CATALOG_TEMPLATE");
                put("sla", "SLAID");
                put("first_response_due_by_time", "FR_DUETIME");
                put("due_by_time", "DUEBYTIME");
                put("responded_time", "RESPONDEDTIME");
                put("resolved_time", "RESOLVEDTIME");
                put("site", "SITEID");
                put("group", "QUEUEID");
                put("mode", "MODEID");
                // is_trashed reads ISPARENT. generateOutputReqJson negates that column itself for
                // is_trashed and does not use this entry, so ISPARENT false means the request is
                // trashed.
                put("is_trashed", "ISPARENT");
                put("completed_time", "COMPLETEDTIME");
                put("time_elapsed", "TIMESPENTONREQ");

                put("editor", "EDITORID");
                put("is_editing_completed", "EDITING_STATUS");
                // The output column is EMAIL_CC. checkFieldsAllowed swaps in EMAILCC when it looks
                // this field up in the template hash.
                put("email_ids_to_notify", "EMAIL_CC");
                put("category", "CATEGORYID");
                put("subcategory", "SUBCATEGORYID");
                put("item", "ITEMID");
                put("technician", "OWNERID");
                put("assigned_time", "ASSIGNEDTIME");
                put("status", "STATUSID");
                put("priority", "PRIORITYID");
                put("level", "LEVELID");
                put("impact", "IMPACTID");
                put("urgency", "URGENCYID");
                put("impact_details", "IMPACTDETAILS");
                put("request_type", "REQUESTTYPEID");
                put("last_updated_time", "LAST_TECH_UPDATE");
                put("approval_status", "APPR_STATUSID");
                put("is_reopened", "REOPENED");
                put("is_overdue", "ISOVERDUE");
                put("is_first_response_overdue", "IS_FR_OVERDUE");
                put("is_fcr", "ISFCR");

                put("department", "DEPTID");
                put("assets", "CIID");

                // These dotted keys are read only by the resolution and status branches of
                // generateOutputReqJson. They fill the nested resolution and closure_info objects.
                put("resolution.content", "RESOLUTION");
                put("resolution.submitted_on", "LASTUPDATEDTIME");
                put("resolution.submitted_by", "TECHNICIANID");

                put("closure_info.requester_ack_resolution", "CLOSEACCEPTED");
                put("closure_info.requester_ack_comments", "CLOSE_COMMENTS");
                put("closure_info.closure_comments", "CLOSURECOMMENTS");
                put("closure_info.closure_code", "CLOSURECODEID");
                put("is_shared", "ISSHARED");
                put("has_project", "HASPROJECT");
                put("has_problem", "HASPROBLEM");
                put("has_request_initiated_change", "HASCHANGE");
                put("has_request_caused_by_change", "HASCAUSEDBYCHANGE");
                put("has_draft", "HASDRAFT");
                put("has_linked_requests", "HASLINKEDREQUEST");
                put("has_dependency", "HASDEPENDENCY");
                put("linked_to_request", "LINKEDWORKORDERID");
            }

        };

        fieldToTableNameMap = new HashMap<String, String>() {
            {
                put("id", "WorkOrder");
                put("subject", "WorkOrder");
                put("requester", "WorkOrder");
                put("on_behalf_of", "WorkOrder");
                put("created_time", "WorkOrder");
                put("created_by", "WorkOrder");
                put("template", "WorkOrder");
                put("service_category", "WorkOrder");
                put("is_service_request", "WorkOrder");
                put("sla", "WorkOrder");
                put("first_response_due_by_time", "WorkOrder");
                put("due_by_time", "WorkOrder");
                put("responded_time", "WorkOrder");
                put("resolved_time", "WorkOrder");
                put("site", "WorkOrder");

                put("mode", "WorkOrder");
                put("is_trashed", "WorkOrder");
                put("completed_time", "WorkOrder");
                put("time_elapsed", "WorkOrder");

                put("editor", "WorkOrderStates");
                put("is_editing_completed", "WorkOrderStates");
                put("email_ids_to_notify", "WorkOrderStates");
                put("category", "WorkOrderStates");
                put("subcategory", "WorkOrderStates");
                put("item", "WorkOrderStates");
                put("technician", "WorkOrderStates");
                put("assigned_time", "WorkOrderStates");
                put("status", "WorkOrderStates");
                put("priority", "WorkOrderStates");
                put("level", "WorkOrderStates");
                put("impact", "WorkOrderStates");
                put("urgency", "WorkOrderStates");
                put("impact_details", "WorkOrderStates");
                put("request_type", "WorkOrderStates");
                put("last_updated_time", "WorkOrderStates");
                put("approval_status", "WorkOrderStates");
                put("is_reopened", "WorkOrderStates");
                put("is_overdue", "WorkOrderStates");
                put("is_first_response_overdue", "WorkOrderStates");
                put("is_fcr", "WorkOrderStates");

                // group is the only field read from WorkOrder_Queue. department is read from
                // WorkOrder.
                put("group", "WorkOrder_Queue");
                put("department", "WorkOrder");
                // WorkOrderToCI can hold several rows. The assets branch of generateOutputReqJson
                // walks them itself instead of using the single-row read.
                put("assets", "WorkOrderToCI");
                put("resolution.content", "RequestResolution");
                put("resolution.submitted_on", "RequestResolution");
                put("resolution.submitted_by", "RequestResolver");

                put("closure_info.requester_ack_resolution", "WorkOrderStates");
                put("closure_info.requester_ack_comments", "WorkOrderStates");
                put("closure_info.closure_comments", "WorkOrderStates");
                put("closure_info.closure_code", "WorkOrderStates");
                put("is_shared", "WorkOrder");
                put("has_project", "WorkOrder");
                put("has_problem", "WorkOrder");
                put("has_request_initiated_change", "WorkOrder");
                put("has_request_caused_by_change", "WorkOrder");
                put("has_draft", "WorkOrder");
                put("has_linked_requests", "WorkOrderStates");
                put("has_dependency", "WorkOrder");
                put("linked_to_request", "WorkOrderStates");
            }

        };

    }

    /**
     * Synchronized lazy creation. If the constructor throws, requestAPI stays null and the next
     * call tries again.
     */
    public static synchronized RequestV3APIUtil getInstance() throws Exception {
        if (requestAPI == null) {
            requestAPI = new RequestV3APIUtil();
        }
        return requestAPI;
    }

    /**
     * Returns JSONObject.NULL for null, "", the Integer -1, the Long 0L, the Integer 0, the string
     * "0" and an empty JSONObject; anything else is returned unchanged. The -1 and 0 tests depend
     * on the boxed type: a Long 0 becomes NULL, but a Long -1 passes through. An empty JSONArray
     * and Boolean false are also kept as they are.
     */
    public Object getValueForJSON(Object value) throws JSONException {
        if (value == null || value.equals("") || value.equals(-1) || value.equals(0l) || value.equals(0) || value.equals("0") || ((value instanceof JSONObject) && (((JSONObject) value).length() == 0))) {
            return JSONObject.NULL;
        }
        return value;
    }

    /**
     * Less strict than getValueForJSON: only null and "" become JSONObject.NULL. A numeric 0 in an
     * additional field is therefore kept, and populateUDFData handles a zero date on its own.
     */
    public Object getUDFValueForJSON(Object value) throws JSONException {
        if (value == null || value.equals("")) {
            return JSONObject.NULL;
        }
        return value;
    }

    /**
     * Splits on dots and returns the second token when there is more than one. For example,
     * "resolution.content" gives "content", "status" stays "status", and "a.b.c" gives "b".
     */
    protected String getFieldName(String fieldName) {
        String[] attributeTokens = fieldName.split("\\.");
        if (attributeTokens.length > 1) {
            return attributeTokens[1];
        }
        return fieldName;
    }

    /**
     * Runs four switches in turn, and any one of them can return false. A field that matches no
     * case in any switch is allowed. The first switch checks the request template, the second
     * keeps some fields for technicians only, the third checks enabled modules, and the fourth
     * checks roles and global settings. valueOf throws IllegalArgumentException for a name that is
     * not an apiRequestOperations constant.
     */
    public Boolean checkFieldsAllowed(HashMap templateHash,String fieldName, Boolean isTech, Boolean isCatalogTemplate) throws Exception {
        String columnName = clientToServerParamMap.get(fieldName);
        switch (apiRequestOperations.valueOf(fieldName)) {
            case service_category:
            case email_ids_to_notify:
            case site:
            case item:
            case subcategory:
            case level:
            case due_by_time:
            case category:
            case urgency:
            case priority:
            case sla:

            case last_updated_time:
            case mode:
            case created_time:
            case request_type:
            case status:
            case created_by:
            case technician:
            case template:
            case impact:
            case first_response_due_by_time:
            case group:
            case assets:
            case editor:
            case impact_details:
               // For example, technician maps to OWNERID, so it is dropped when templateHash has
               // no OWNERID key. Fields with no column mapping skip this template test.
               if (fieldName.equals("service_category")) {
                  columnName = "SERVICE";
                } else if (fieldName.equals("email_ids_to_notify")) {
                    columnName = "EMAILCC";
                } if (columnName != null && !columnName.isEmpty() && !templateHash.containsKey(columnName) && !(("SERVICE".equals(columnName)) && (isCatalogTemplate))) {
                    return false;
                }

                break;
        }

        // These flags and closure details are only shown to technicians.
        switch (apiRequestOperations.valueOf(fieldName)) {
            case is_fcr:
            case closure_code:
            case closure_comments:
            case assigned_time:
            case is_shared:
            case has_dependency:
            case has_draft:
            case has_linked_requests:
            case has_problem:
            case has_request_caused_by_change:
            case has_request_initiated_change:
            case linked_to_request:
                if (!isTech) {
                    return false;
                }

                break;
        }

        // Each case here is kept only while its module is enabled.
        switch (apiRequestOperations.valueOf(fieldName)) {
            case urgency:
            case impact:
            case impact_details:
                if (!sdUtil.isModuleEnabled("ProblemModule")) {
                    return false;
                }
                break;

            case request_type:
            case is_service_request:
                if (!sdUtil.isModuleEnabled("ServiceCatalog")) {
                    return false;
                }
                break;

            case assets:
                if (!sdUtil.isModuleEnabled("Assets")) {
                    return false;
                }

                break;
            // The catalog-only editor fields need both a catalog template and the ServiceCatalog
            // module.
            case editor:
            case is_editing_completed:
            case resources:
                if (!(isCatalogTemplate && sdUtil.isModuleEnabled("ServiceCatalog"))) {
                    return false;
                }

                break;
        }

        // has_problem is always dropped on catalog templates. Otherwise it needs the problem
        // module and the ViewProblems role.
        switch (apiRequestOperations.valueOf(fieldName)) {
            case has_problem:
                if (isCatalogTemplate || !(sdUtil.isModuleEnabled("ProblemModule") && sdUtil.isUserContainsRole("ViewProblems"))) {
                    return false;
                }

                break;

            case has_request_caused_by_change:
            case has_request_initiated_change:
                if (!(sdUtil.isModuleEnabled("ChangeModule") && sdUtil.isUserContainsRole("ViewChanges"))) {
                    return false;
                }

                break;

            case approval_status:
                // Approval status is hidden from non-technicians only when the setting returns
                // exactly "false". Any other value keeps it.
                if (!isTech && "false".equals(sdUtil.getShowApprovalTab())) {
                    return false;
                }

                break;
            case on_behalf_of:
                // The global setting is converted with toString, and the field is kept only for
                // the exact text "true".
                String isOBOFieldEnabled = sdUtil.getGlobalConfigParamValue("RequesterFeatures", "ON_BEHALF_OF_USERFIELD").toString();
                if (!"true".equals(isOBOFieldEnabled)) {
                    return false;
                }

                break;
            // Project visibility needs the projects-tab permission. Non-technicians also need the
            // setting that shows project links to requesters.
            case has_project:
                if (!(ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()
                        && (isTech || (!isTech && sdUtil.showProjAssociationtoRequester())))) {
                    return false;
                }
                break;

        }

        return true;

    }

    /**
     * Builds a new list holding the allowed fields in input order, with duplicates kept. A null
     * userType is replaced by the current user's type. "Technician" is matched without regard to
     * case, and the catalog flag is read from the first WorkOrder row.
     */
    public List<String> getAllowedFieldsForUser(DataObject personalityDO, String userType, HashMap templateHash, List<String> fields) throws Exception {
        if (userType == null) {
            userType = HdServiceDeskUtil.getInstance().getUserType();
        }
        Boolean isTech = "Technician".equalsIgnoreCase(userType);
        Boolean isCatalogTemplate = (Boolean) personalityDO.getFirstRow("WorkOrder").get("IS_CATALOG_TEMPLATE");
        ArrayList returnList = new ArrayList();
        ListIterator fieldsIterator = fields.listIterator();
        while (fieldsIterator.hasNext()) {
            String fieldName = (String) fieldsIterator.next();
            if (checkFieldsAllowed(templateHash,fieldName, isTech, isCatalogTemplate)) {
                returnList.add(fieldName);
            }
        }

        return returnList;
    }

    /**
     * Fills outputJsonObject with the request's additional fields, reading the multi-select table
     * first and then the single-value table. Catalog requests also read their service's own table
     * and ServiceCatalog_Fields. A later put with the same key replaces an earlier one.
     */
    public void populateUDF_FieldsForV2(DataObject personalityDO, JSONObject outputJsonObject, HashMap templateHash) throws Exception {
        Row woRow = personalityDO.getFirstRow("WorkOrder");
        populateUDFData(personalityDO, "WorkOrder_Multi_Fields", outputJsonObject, templateHash);
        populateUDFData(personalityDO, "WorkOrder_Fields", outputJsonObject, templateHash);
        if ((Boolean) woRow.get("IS_CATALOG_TEMPLATE")) {
            String serviceTableName = ServiceCatalogUtil.getInstance().getServiceTable((Long) woRow.get("SERVICEID"));
            populateUDFData(personalityDO, serviceTableName, outputJsonObject, templateHash);
            populateUDFData(personalityDO, "ServiceCatalog_Fields", outputJsonObject, templateHash);
        }

    }

    /**
     * Walks the ColumnAliases rows that describe the additional fields of tableName. Only fields
     * present in templateHash are written, keyed by WOTemplateUtil's dynamic name for the field
     * type and alias id. Each value comes from the first row of tableName in personalityDO, and a
     * missing table or row gives null.
     */
    private void populateUDFData(DataObject personalityDO, String tableName, JSONObject outputJsonObject, HashMap templateHash) throws Exception {
        DataObject udfDO = HdServiceDeskUtil.getInstance().getUDFDO(tableName);
        if (udfDO.containsTable("ColumnAliases")) {
            Iterator columnIter = udfDO.getRows("ColumnAliases");
            while (columnIter.hasNext()) {
                Row udfRow = (Row) columnIter.next();
                String column = udfRow.get("COLUMNNAME").toString();
                String fieldType = (String) udfRow.get("FIELD_TYPE");
                Long columnAliasId = (Long) udfRow.get("COLUMNALIASESID");
                // Global columns (GUDF prefix) are used as the template key as they are. Other
                // columns are prefixed with their table, so UDF_CHAR1 in WorkOrder_Fields is
                // looked up as "WorkOrder_Fields_UDF_CHAR1".
                String fieldName = column.startsWith("GUDF") ? column : tableName + "_" + column;
                if (templateHash.containsKey(fieldName)) {
                    FieldDetail fd = (FieldDetail) templateHash.get(fieldName);
                    String udfKey = WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, columnAliasId);
                    Object udfValue = null;
                    if (personalityDO.containsTable(tableName)) {
                        Row woUDFRow = personalityDO.getFirstRow(tableName);
                        udfValue = woUDFRow != null ? woUDFRow.get(column) : null;
                    }
                    // Multi-select values are stored joined by semicolons, so "a;b" becomes
                    // ["a","b"]. A null value, "", or the literal text "null" gives an empty array
                    // instead of null.
                    if (tableName.equals("WorkOrder_Multi_Fields")) {
                        JSONArray selectedValues = new JSONArray();
                        if (udfValue != null && !udfValue.equals("null") && !udfValue.equals("")) {
                            String[] values = udfValue.toString().split(";");
                            for (int i = 0; i < values.length; i++) {
                                selectedValues.put(values[i]);
                            }
                        }
                        outputJsonObject.put(udfKey, selectedValues);
                    } else if (fd.getType().startsWith("Date/Time")) {
                        Object dateVal = getUDFValueForJSON(udfValue);
                        if (!dateVal.equals(JSONObject.NULL) && !String.valueOf(dateVal).equals("0")) {
                            JSONObject tempDateJSON = new JSONObject();
                            tempDateJSON.put("value", String.valueOf(dateVal));
                            tempDateJSON.put("display_value", ServiceDeskUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getSystemUser(), (Long) dateVal, "-"));
                            outputJsonObject.put(udfKey, tempDateJSON);
                        }
                        else
                        {
                            // A zero date is written as JSON null rather than 0, matching what
                            // null and "" already produce.
                            if(String.valueOf(dateVal).equals("0")){dateVal = JSONObject.NULL;}
                            outputJsonObject.put(udfKey, dateVal);
                        }
                    } else {
                        outputJsonObject.put(udfKey, getUDFValueForJSON(udfValue));
                    }
                }
            }
        }
    }

    /**
     * Writes one field into jsonObject under getFieldName(fieldName). An unmapped field writes
     * nothing. A mapped field whose table is absent writes JSON null. With isArray set, it gathers
     * the column from every row and skips null and "". Otherwise it reads the first row only. The
     * result then goes through getValueForJSON, which passes a JSONArray through even when it is
     * empty.
     */
    public void populateJsonForField(DataObject dataObject, JSONObject jsonObject, String fieldName, Boolean isArray) throws Exception {

        String columnName = clientToServerParamMap.get(fieldName);

        if (columnName == null || columnName.isEmpty()) {
            return;
        }

        String tableName = fieldToTableNameMap.get(fieldName);
        Object value = null;
        if (dataObject.containsTable(tableName)) {

            if (isArray) {

                JSONArray values = new JSONArray();
                Iterator<Row> itr = dataObject.getRows(tableName);
                while (itr.hasNext()) {

                    Row row = itr.next();
                    if (row.get(columnName) != null && !row.get(columnName).equals("")) {
                        values.put(row.get(columnName));
                    }
                }
                value = values;
            } else {
                Row row = dataObject.getFirstRow(tableName);
                value = row.get(columnName);
            }
        }
        jsonObject.put(this.getFieldName(fieldName), this.getValueForJSON(value));
    }

    /**
     * Builds the response object field by field in list order, using a fresh tempJSONObj for each
     * nested section. The first lines read the first rows of WorkOrderStates and WorkOrder, so
     * personalityDO must contain both. woID is used for resolution attachments, request
     * attachments, deletion details and recipients.
     */
    public JSONObject generateOutputReqJson(Long woID, DataObject personalityDO, HashMap templateHash, String userType, List<String> fields) throws Exception {

        JSONObject requestDetailsJson = new JSONObject();
        ListIterator fieldsIterator = fields.listIterator();

        Long statusId = (Long) personalityDO.getFirstRow("WorkOrderStates").get("STATUSID");
        Long templateID = (Long) personalityDO.getFirstRow("WorkOrder").get("TEMPLATEID");
        Boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
        Boolean isParent = !(Boolean) personalityDO.getFirstRow("WorkOrder").get("ISPARENT");
        Long userID = sdUtil.getUserId();

        while (fieldsIterator.hasNext()) {
            String fieldName = (String) fieldsIterator.next();
            JSONObject tempJSONObj = new JSONObject();
            DataObject dataObj = null;
            switch (apiRequestOperations.valueOf(fieldName)) {

                case service_category:

                case site:

                case last_updated_time:
                case mode:
                case created_time:
                case request_type:
                case created_by:
                case editor:

                case item:
                case subcategory:
                case level:
                case due_by_time:
                case category:

                case urgency:
                case priority:
                case sla:

                case responded_time:
                case resolved_time:
                case impact_details:
                    this.populateJsonForField(personalityDO, requestDetailsJson, fieldName, false);
                    break;

                case description:
                    String description = (String) personalityDO.getFirstRow("WorkOrderToDescription").get("FULLDESCRIPTION");
                    requestDetailsJson.put(fieldName, getValueForJSON(description));
                    // continues with the status handling, which also fills closure_info
                case status:
                    this.populateJsonForField(personalityDO, requestDetailsJson, fieldName, false);

                    // Reads the status already present in requestDetailsJson. When description
                    // comes before status in the field list, this is optLong's default of 0, not
                    // the stored status.
                    String statusName = SDUtil.getStatusInternalName(requestDetailsJson.optLong("status"), null);
                    // The closure_info field has no case of its own: it falls to default, which
                    // writes nothing because it has no mapping. closure_info is built only here,
                    // when it is requested and the status is closed, or resolved with aging
                    // enabled.
                    if ((fields.contains("closure_info")) && (("closed".equalsIgnoreCase(statusName)) || ("resolved".equalsIgnoreCase(statusName) && WorkOrderUtil.getInstance().isAgingEnabled()))) {
                        if ("closed".equalsIgnoreCase(statusName)) {
                            this.populateJsonForField(personalityDO, tempJSONObj, "closure_info.requester_ack_resolution", false);
                            this.populateJsonForField(personalityDO, tempJSONObj, "closure_info.requester_ack_comments", false);
                            // A stored acknowledgement of "yes" in any case becomes true, and any
                            // other non-empty text becomes false.
                            if (!tempJSONObj.optString("requester_ack_resolution").equals("")) {
                                boolean isreqAckresolution = tempJSONObj.optString("requester_ack_resolution").equalsIgnoreCase("yes");
                                tempJSONObj.put("requester_ack_resolution", isreqAckresolution);
                            }
                        }
                        // The user type is compared exactly and case-sensitively here, unlike the
                        // equalsIgnoreCase test in getAllowedFieldsForUser.
                        if ("Technician".equals(userType)) {
                            this.populateJsonForField(personalityDO, tempJSONObj, "closure_info.closure_comments", false);
                            this.populateJsonForField(personalityDO, tempJSONObj, "closure_info.closure_code", false);
                        }
                        // When nothing was added (for example, a resolved request viewed by a
                        // requester), getValueForJSON turns the empty object into JSON null.
                        requestDetailsJson.put("closure_info", this.getValueForJSON(tempJSONObj));
                    }

                    break;

                case technician:
                    this.populateJsonForField(personalityDO, requestDetailsJson, fieldName, false);

                    break;
                case assigned_time:
                    this.populateJsonForField(personalityDO, requestDetailsJson, fieldName, false);

                    break;
                case first_response_due_by_time:
                    this.populateJsonForField(personalityDO, requestDetailsJson, fieldName, false);

                    break;
                case id:
                    this.populateJsonForField(personalityDO, requestDetailsJson, fieldName, false);

                    break;
                case requester:
                    this.populateJsonForField(personalityDO, requestDetailsJson, fieldName, false);

                    break;
                case on_behalf_of:
                    this.populateJsonForField(personalityDO, requestDetailsJson, fieldName, false);

                    break;

                case group:
                    this.populateJsonForField(personalityDO, requestDetailsJson, fieldName, false);

                    break;
                case template:
                    this.populateJsonForField(personalityDO, requestDetailsJson, fieldName, false);

                    break;
                case department:
                    this.populateJsonForField(personalityDO, requestDetailsJson, fieldName, false);

                    break;
                case status_change_comments:
                    this.populateJsonForField(personalityDO, requestDetailsJson, fieldName, false);

                    break;
                case email_ids_to_notify:
                    this.populateJsonForField(personalityDO, requestDetailsJson, fieldName, true);
                    JSONArray emailToNotifyArr = requestDetailsJson.optJSONArray(fieldName);
                    if (emailToNotifyArr != null && emailToNotifyArr.length() > 0) {
                        String[] temp = emailToNotifyArr.getString(0).split(",");
                        requestDetailsJson.put(fieldName, new JSONArray(temp));
                    }
                    break;
                // Rows that still have a CIID are listed as assets. Rows without one are listed by
                // CINAME under deleted_assets. Both keys are always written, as empty arrays when
                // the table is absent.
                case assets:
                    if (personalityDO.containsTable("WorkOrderToCI")) {
                        JSONArray activeAssetArray = new JSONArray();
                        JSONArray deleteAssetsArray = new JSONArray();

                        Iterator<Row> itr = personalityDO.getRows("WorkOrderToCI");
                        while (itr.hasNext()) {
                            Row row = itr.next();
                            if (row.get("CIID") != null) {
                                activeAssetArray.put(row.get("CIID"));
                            } else {
                                deleteAssetsArray.put((String) row.get("CINAME"));
                            }
                        }
                        requestDetailsJson.put("assets", activeAssetArray);
                        requestDetailsJson.put("deleted_assets", deleteAssetsArray);

                    } else {
                        requestDetailsJson.put("assets", new JSONArray());
                        requestDetailsJson.put("deleted_assets", new JSONArray());

                    }

                    break;

                case is_service_request:
                case is_reopened:
                case is_overdue:
                case impact:
                case is_first_response_overdue:
                case is_fcr:

                case is_shared:
                case has_project:
                case has_problem:
                case has_request_initiated_change:
                case has_request_caused_by_change:
                case has_draft:
                case has_linked_requests:
                case has_dependency:
                case linked_to_request:
                    this.populateJsonForField(personalityDO, requestDetailsJson, fieldName, false);

                    break;

                case is_editing_completed:
                    // A status of 2 gives true and any other positive value gives false. A status
                    // of 0 or less leaves the key out.
                    Integer editing_status = (Integer) personalityDO.getFirstRow("WorkOrderStates").get("EDITING_STATUS");
                    if (editing_status > 0) {
                        boolean isEditingCompleted = false;
                        if (editing_status == 2) {
                            isEditingCompleted = true;
                        }
                        requestDetailsJson.put(fieldName, isEditingCompleted);
                    }
                    break;

                case subject:
                    String title = (String) personalityDO.getFirstRow("WorkOrder").get("TITLE");
                    requestDetailsJson.put(fieldName, getValueForJSON(title));
                    break;
                case resources:
                    // Resources are only added for catalog templates, and the key is left out
                    // otherwise.
                    Boolean isCatalogTemplate = (Boolean) personalityDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
                    if (isCatalogTemplate) {
                        requestDetailsJson.put(fieldName, WorkOrderAPIUtil.getInstance().getResources(personalityDO));
                    }

                    break;
                case approval_status:
                    Long apprStatusID = (Long) personalityDO.getFirstRow("WorkOrderStates").get("APPR_STATUSID");
                    requestDetailsJson.put(fieldName, getValueForJSON(apprStatusID));

                    break;

                case email_to:
                case email_cc:
                    // email_to and email_cc are filled together, so whichever comes second in the
                    // list sees a non-null key and is skipped. Recipients come from the saved
                    // request when woID is set, and otherwise from personalityDO. Each
                    // comma-separated address string becomes an array.
                    if (requestDetailsJson.isNull("email_to") && requestDetailsJson.isNull("email_cc")) {

                        Hashtable emailMap = new Hashtable();

                        if (woID != null) {
                            emailMap = WorkOrderUtil.getInstance().getRecipientDetails(emailMap, woID);
                        } else {
                            emailMap = WorkOrderUtil.getInstance().getRecipientDetails(emailMap, personalityDO);
                        }

                        String toAddr = null;
                        String ccAddr = null;
                        JSONArray toAddrJSONArray = new JSONArray();
                        JSONArray ccAddrJSONArray = new JSONArray();

                        if (emailMap.containsKey("TOADDRESS")) {
                            toAddr = (String) emailMap.get("TOADDRESS");
                            String[] temp = toAddr.split(",");
                            toAddrJSONArray = new JSONArray(temp);
                        }

                        if (emailMap.containsKey("CCADDRESS")) {
                            ccAddr = (String) emailMap.get("CCADDRESS");
                            String[] temp = ccAddr.split(",");
                            ccAddrJSONArray = new JSONArray(temp);
                        }

                        requestDetailsJson.put("email_to", this.getValueForJSON(toAddrJSONArray));
                        requestDetailsJson.put("email_cc", this.getValueForJSON(ccAddrJSONArray));

                    }
                    break;

                case resolution:

                    // populateJsonForField always writes "content" because that key is mapped, so
                    // the get call below finds it. A null resolution makes the whole resolution
                    // field null, and the submitter, time and attachments are skipped.
                    this.populateJsonForField(personalityDO, tempJSONObj, "resolution.content", false);
                    if (tempJSONObj.get("content") != JSONObject.NULL) {
                        this.populateJsonForField(personalityDO, tempJSONObj, "resolution.submitted_on", false);
                        this.populateJsonForField(personalityDO, tempJSONObj, "resolution.submitted_by", false);
                        tempJSONObj.put("attachments", WorkOrderUtil.getInstance().getWOResolutionAttachmentDetails(woID));

                        requestDetailsJson.put(fieldName, this.getValueForJSON(tempJSONObj));
                    } else {
                        requestDetailsJson.put(fieldName, JSONObject.NULL);
                    }
                    break;
                case udf_fields:
                    populateUDF_FieldsForV2(personalityDO, tempJSONObj, templateHash);
                    // udf_fields is written only when at least one additional field was found.
                    // Otherwise the key is left out.
                    if(tempJSONObj.length()>0)requestDetailsJson.put(fieldName, this.getValueForJSON(tempJSONObj));
                    break;
                case time_elapsed:
                    this.populateJsonForField(personalityDO, requestDetailsJson, fieldName, false);
                    // A zero or missing time stays JSON null. A non-zero value such as 3600000 is
                    // replaced by an object with the raw value and WorkOrderUtil's display text.
                    if(requestDetailsJson.optLong(fieldName) != 0)
                    {requestDetailsJson.put(fieldName, new JSONObject()
                            .put("display_value", WorkOrderUtil.getDisplayTime(requestDetailsJson.optLong(fieldName)))
                            .put("value", requestDetailsJson.optLong(fieldName)));}
                    break;
                case attachments:
                    dataObj = AttachmentUtil.getInstance().getAttachmentDO("Request", woID);
                    ArrayList filesInfoList = (ArrayList) AttachmentUtil.getInstance().getAttachmentsDetails(null, null, dataObj, "SDeskAttachment", "request");
                    JSONArray resFileInfoJson = new JSONArray();
                    AttachmentForm.getInstance().getComposedResponseJson(filesInfoList, resFileInfoJson);
                    // Always writes an array, even an empty one, so attachments is never null.
                    if (resFileInfoJson.length() > 0) {
                        requestDetailsJson.put(fieldName, resFileInfoJson);
                    } else {
                        requestDetailsJson.put(fieldName, new JSONArray());
                    }
                    break;

                case is_trashed:
                    // Trashed means ISPARENT is false. Trashed requests also get deleted_by and
                    // deleted_on when deletion details are found.
                    Boolean isTrashed = !(Boolean) personalityDO.getFirstRow("WorkOrder").get("ISPARENT");

                    if (isTrashed) {
                        JSONObject reqDeleteJson = WorkOrderUtil.getInstance().getRequestDeletionDetailsJson(woID);
                        if (reqDeleteJson != null) {
                            requestDetailsJson.put("deleted_by", reqDeleteJson.optLong("deleted_by"));
                            requestDetailsJson.put("deleted_on", reqDeleteJson.optString("deleted_on"));
                        }
                    }

                    requestDetailsJson.put(fieldName, isTrashed);

                    break;
                default:
                    // Fields without a case of their own end up here. Any of them that have no
                    // column mapping, such as closure_info, service_approvers or the operation
                    // names, produce no key.
                    this.populateJsonForField(personalityDO, requestDetailsJson, fieldName, false);
            }

        }

        return requestDetailsJson;
    }

    /**
     * Private shortcut that allows trashed requests.
     */
    private DataObject validateAndGetWorkorderDO(Long woID) throws Exception {
        return validateAndGetWorkorderDO(woID, true);
    }

    /**
     * Does not redirect to the parent of a merged request.
     */
    public DataObject validateAndGetWorkorderDO(Long woID, boolean considerTrash) throws Exception {
        return validateAndGetWorkorderDO(woID, considerTrash, false);
    }

    /**
     * Loads the request's personality DataObject, then checks it is not trashed (when
     * considerTrash is false) and that the user may access it. If that load does not throw but
     * returns null, both checks are skipped and null is returned.
     */
    public DataObject validateAndGetWorkorderDO(Long woID, boolean considerTrash, boolean considerParent) throws Exception {
        // A null id fails here, before any lookup.
        this.checkModuleIDfromInput(woID);
        DataObject personalityDO = null;
        try {
            personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woID);
        } catch (Exception e) {
            e.printStackTrace();
            // If the load fails, the id may belong to a request merged into another, so the parent
            // id is looked up. No parent means the id is reported as invalid.
            Long parentWoId = ConversationUtil.getInstance().getParentWoId(woID);
            if (woID == null || parentWoId == null) {
                throw msgUtil.constructSDException("sdp.request.invalidrequestid.error", Arrays.asList(new Long[]{woID}));
            }

            logger.log(Level.INFO, "Workorderid :: " + woID + " does not exits, It merged with ::" + parentWoId);

            // Without considerParent, the caller gets an error naming both the child and the
            // parent id. With it, the parent is loaded and all later checks use the parent id.
            if (!considerParent) {
                throw msgUtil.constructSDException("api.validation.request.operation.childid.error", Arrays.asList(new Long[]{woID, parentWoId}));
            }

            personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(parentWoId);
            woID = parentWoId;

        }
        if (personalityDO != null) {
            // considerTrash false rejects trashed requests, which have ISPARENT false.
            if (!considerTrash) {
                boolean isParent = (Boolean) personalityDO.getFirstValue("WorkOrder", "ISPARENT");
                if (!isParent) {
                    logger.log(Level.INFO, "User cannot perform this operation on trash request(s).");
                    throw msgUtil.constructSDException("api.validation.trash.invalid.operation");
                }
            }

            // Access is checked against the id actually loaded, which is the parent's id after a
            // redirect.
            if (!WorkOrderUtil.getInstance().checkUserAccessPersmission(woID, personalityDO)) {
                throw msgUtil.constructSDException("api.validation.unauthorised");
            }
        }
        return personalityDO;
    }

    public void checkModuleIDfromInput(Long woID) throws ServiceDeskException, Exception {
        if (woID == null) {
            throw MessageUtil.getInstance().constructSDException("sdp.api.validation.id.required");
        }
    }

    /**
     * Field names are switched on through valueOf, which needs an exact, case-sensitive match. A
     * new API field needs a constant here as well as entries in both field maps, or it throws
     * IllegalArgumentException.
     */
    public enum apiRequestOperations {

        id,
        subject,
        requester,
        on_behalf_of,
        created_by,
        description,
        template,
        service_category,
        is_service_request,
        sla,
        created_time,
        first_response_due_by_time,
        due_by_time,
        responded_time,
        resolved_time,
        site,
        mode,
        is_trashed,
        completed_time,
        time_elapsed,
        editor,
        service_approvers,
        is_editing_completed,
        email_ids_to_notify,
        category,
        subcategory,
        item,
        technician,
        assigned_time,
        status,
        priority,
        level,
        impact,
        urgency,
        impact_details,
        request_type,
        last_updated_time,
        approval_status,
        is_reopened,
        is_overdue,
        is_first_response_overdue,
        is_shared,
        is_fcr,

        closure_info,
        closure_code,
        requester_ack_resolution,
        requester_ack_comments,
        closure_comments,
        comments,
        group,
        resolution,
        content,
        submitted_on,
        submitted_by,
        onhold_scheduler,
        scheduled_time,
        holded_by,
        change_to_status,
        assets,
        udf_fields,
        resources,

        attachments,
        email_to,

        email_cc,
        status_change_comments,
        department,
        link_comment,
        update_reason,
        fcr,

        operation,
        workOrderID,
        has_project,
        has_problem,
        has_request_initiated_change,
        has_request_caused_by_change,
        has_draft,
        has_linked_requests,
        has_dependency,
        linked_to_request;
    }

    /**
     * When currentEntityJson is non-null, copies the request's stored category, subcategory, item,
     * site, technician, group and status into the form for each of these the input leaves out.
     * Missing keys come through as "" from optString.
     */
    public void setCurrentReqValuesToInput(JSONObject currentEntityJson, JSONObject inputJSON, WorkOrderForm wof) throws Exception {
        if (currentEntityJson != null) {
            //Current values of the request are set on the form for the fields not sent in input
            if (!inputJSON.has("category")) {
                wof.setCategory(currentEntityJson.optString("category"));
            }
            if (!inputJSON.has("subcategory")) {
                wof.setSubCategory(currentEntityJson.optString("subcategory"));
            }
            if (!inputJSON.has("item")) {
                wof.setItem(currentEntityJson.optString("item"));
            }

            if (!inputJSON.has("site")) {
                wof.setSiteID(currentEntityJson.optString("site"));
            }
            if (!inputJSON.has("technician")) {
                wof.setTechnician(currentEntityJson.optString("technician"));
            }
            if (!inputJSON.has("group")) {
                wof.setGroup(currentEntityJson.optString("group"));
            }
            if (!inputJSON.has("status")) {
                wof.setStatus(currentEntityJson.optString("status"));
            }
            if (!inputJSON.has("editor")) {
                // The editor is copied only when the stored editor id is non-zero. The form then
                // gets both the id and the user's name.
                if (currentEntityJson.optLong("editor") != 0l) {
                    wof.setEditor(currentEntityJson.optString("editor"));
                    wof.setEditorName(ServiceDeskUtil.getInstance().getUserName(Long.valueOf(currentEntityJson.optLong("editor"))));
                }

            }

            logger.log(Level.FINE, "Input data after CSI and SGT check::{0}", currentEntityJson);
        }
    }

    /**
     * For technicians, times entered on the form override the stored created, due and
     * first-response due times. Due must not be before created, first response must not be before
     * created, and first response must not be after due. A due time of zero or null skips the
     * checks that use it. For example, created 1000 and due 900 throws the first error.
     */
    public void handlePreUpdateValidations(DataObject personalityDO, JSONObject detailsProp, WorkOrderForm wof, boolean isTech) throws Exception {

        if (personalityDO != null && personalityDO.containsTable("WorkOrder")) {

            if (isTech) {
                Long createdTime = (Long) personalityDO.getFirstValue("WorkOrder", "CREATEDTIME");
                Long dueByTime = (Long) personalityDO.getFirstValue("WorkOrder", "DUEBYTIME");
                Long frDuebyTime = (Long) personalityDO.getFirstValue("WorkOrder", "FR_DUETIME");

                if (wof.getCreatedTime() != null) {
                    createdTime = Long.valueOf(wof.getCreatedTime());
                }

                if (wof.getDueByDate() != null) {
                    dueByTime = Long.valueOf(wof.getDueByDate());
                }

                if (wof.getFrDueByDate() != null) {
                    frDuebyTime = Long.valueOf(wof.getFrDueByDate());
                }
                if (dueByTime != null && createdTime != null && dueByTime > 0 && dueByTime < createdTime) {
                    throw MessageUtil.getInstance().constructSDException("sdp.requests.newrequest.jserror1");
                }
                if (frDuebyTime != null && createdTime != null && frDuebyTime > 0 && frDuebyTime < createdTime) {
                    throw MessageUtil.getInstance().constructSDException("sdp.request.fr_createdtime.error");
                }
                if (frDuebyTime != null && dueByTime != null && frDuebyTime > 0 && dueByTime > 0 && frDuebyTime > dueByTime) {
                    throw MessageUtil.getInstance().constructSDException("sdp.request.fr_duetime.error");
                }

            }
            // A non-numeric form status throws NumberFormatException here.
            Long currentStatusId = wof.getStatus() != null ? new Long(wof.getStatus()) : null;
            Long oldStatusId = (Long) personalityDO.getFirstValue("WorkOrderStates", "STATUSID");

            // Status-change reasons are only required when the status really changes to a non-zero
            // id and the StatusChangeReason setting is "true". A missing closure_info or
            // onhold_scheduler object, or a missing comments key, counts as empty because
            // optString returns "".
            if (currentStatusId != null && currentStatusId != 0 && !oldStatusId.equals(currentStatusId) && "true".equalsIgnoreCase(ServiceDeskUtil.getInstance().getGlobalConfigParamValue("StatusChangeReason", "mandatory"))) {

                // Closing needs closure comments only when close confirmation is enabled.
                // Resolving needs them only when aging is enabled.
                if (HdServiceDeskUtil.getInstance().getStatusID("Closed").equals(currentStatusId)) {

                    if (detailsProp.optJSONObject("closure_info") == null || "".equals(detailsProp.optJSONObject("closure_info").optString("closure_comments"))) {
                        if (WorkOrderUtil.getInstance().isCloseConfirmationEnabled()) {
                            throw MessageUtil.getInstance().constructSDException("api.validation.mandatory", null, new String[]{"closure_info.closure_comments"});
                        }
                    }
                } else if (HdServiceDeskUtil.getInstance().getStatusID("Resolved").equals(currentStatusId) && WorkOrderUtil.getInstance().isAgingEnabled()) {
                    if (detailsProp.optJSONObject("closure_info") == null || "".equals(detailsProp.optJSONObject("closure_info").optString("closure_comments"))) {
                        throw MessageUtil.getInstance().constructSDException("api.validation.mandatory", null, new String[]{"closure_info.closure_comments"});
                    }
                } else if (HdServiceDeskUtil.getInstance().getIsPending(currentStatusId) && HdServiceDeskUtil.getInstance().getStatusStopClock(currentStatusId)) {
                    if (detailsProp.optJSONObject("onhold_scheduler") == null || "".equals(detailsProp.optJSONObject("onhold_scheduler").optString("comments"))) {
                        throw MessageUtil.getInstance().constructSDException("api.validation.mandatory", null, new String[]{"onhold_scheduler.comments"});
                    }
                } else {
                    if ("".equals(detailsProp.optString("status_change_comments"))) {
                        throw MessageUtil.getInstance().constructSDException("api.validation.mandatory", null, new String[]{"status_change_comments"});
                    }
                }
            }

        }

    }

    /**
     * Runs only for add and update, compared without regard to case. Fields of disabled modules
     * are removed before the additional-field values are checked.
     */
    public void handleModuleSpecificvalidations(SDPAPIForm apiForm, HashMap fieldTypeMap, JSONObject inputJson) throws ServiceDeskException, Exception {

        if ("add".equalsIgnoreCase(apiForm.getOperationName()) || "update".equalsIgnoreCase(apiForm.getOperationName())) {
            this.removeEditionRelatedFields(inputJson);
            this.handleRequestUDFValidations(fieldTypeMap, inputJson);
        }

    }

    /**
     * Mutates inputJson by dropping fields for disabled modules without any error. The only
     * failure is a catalog template id sent while ServiceCatalog is disabled.
     */
    private void removeEditionRelatedFields(JSONObject inputJson) throws Exception {
        if (!sdUtil.isModuleEnabled("ServiceCatalog")) {
            inputJson.remove("request_type");
            inputJson.remove("editor");
            inputJson.remove("resources");
            inputJson.remove("is_service_request");
            inputJson.remove("is_editing_completed");
            // optLong gives 0 when template is absent or not a number, and 0 skips the catalog
            // lookup.
            Long templateId = inputJson.optLong("template");
            if (templateId != 0 && ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId)) {
                logger.log(Level.INFO, "Service template not supported in standard edition.");
                throw msgUtil.constructSDException("sdp.api.validation.invalid", Arrays.asList(new String[]{"template"}));
            }
            logger.log(Level.INFO, "Removing fields from input which not related to:ServiceCatalog");
        }

        if (!sdUtil.isModuleEnabled("ProblemModule")) {
            inputJson.remove("urgency");
            inputJson.remove("impact");
            inputJson.remove("impact_details");
            logger.log(Level.INFO, "Removing fields from input which not related to:ProblemModule");
        }

        if (!sdUtil.isModuleEnabled("Assets")) {
            inputJson.remove("assets");
            logger.log(Level.INFO, "Removing fields from input which not related to:Assets");
        }

    }

    /**
     * Checks each key under udf_fields against the additional-field details, which are keyed by
     * column alias id. A JSON null value skips every check. When udf_fields is absent, nothing is
     * checked. Errors point at "udf_fields.udf_" followed by the alias id.
     */
    private void handleRequestUDFValidations(HashMap fieldTypeMap, JSONObject inputJSON) throws Exception {

        Set multiFieldSelectNames = new HashSet();

        JSONObject udfFieldsObj = inputJSON.optJSONObject("udf_fields");

        LinkedHashMap fieldDetails = DynamicColumnUtil.getInstance().getReqAdditionalFieldDetails();
        ArrayList textCharFields = (ArrayList) fieldDetails.get("text_fields");
        ArrayList onlynumbertextFields = (ArrayList) fieldDetails.get("onlynumbertext_fields");
        ArrayList multiSelectFields = (ArrayList) fieldDetails.get("multiselect_fields");
        ArrayList decimalFields = (ArrayList) fieldDetails.get("decimal_fields");
        LinkedHashMap fieldsWithlengthConfigured = (LinkedHashMap) fieldDetails.get("length_set_fields");

        if (udfFieldsObj != null) {
            Iterator udfFieldsIter = udfFieldsObj.keys();
            while (udfFieldsIter.hasNext()) {
                String udfFieldName = (String) udfFieldsIter.next();
                Long columnAliasId = WorkOrderAPIUtil.getInstance().getColumnAliasIdFromFieldName(udfFieldName);

                // The configured length is an exact requirement, not a limit: with a length of 5,
                // "1234" is rejected as well as "123456".
                if (fieldsWithlengthConfigured != null && fieldsWithlengthConfigured.containsKey(columnAliasId)) {
                    int fieldLength = (Integer) fieldsWithlengthConfigured.get(columnAliasId);
                    if (udfFieldsObj.opt(udfFieldName) != JSONObject.NULL && udfFieldsObj.optString(udfFieldName).length() != fieldLength) {
                        logger.log(Level.INFO, "UDF Input length failed.. Field Length exceeds for the field : " + udfFieldName + " Length value :" + fieldLength);
                        throw msgUtil.constructSDException("api.request.additionalfield.numericfields.length", Arrays.asList(new Integer[]{fieldLength}), new String[]{"udf_fields.udf_" + columnAliasId});
                    }
                }
                if (onlynumbertextFields != null && onlynumbertextFields.contains(columnAliasId)) {
                    // Number-only text must be one or more ASCII digits, so "" and "12a" are both
                    // rejected.
                    if (udfFieldsObj.opt(udfFieldName) != JSONObject.NULL && !udfFieldsObj.optString(udfFieldName).matches("[0-9]+")) {
                        logger.log(Level.INFO, "UDF Input for char  failed.. This fields only contains numbers:" + udfFieldName);
                        throw msgUtil.constructSDException("api.request.additionalfield.allowonlynumbertextfield.invalidlength", null, new String[]{"udf_fields.udf_" + columnAliasId});
                    }
                }
                // Text and number-only fields are limited to 3500 characters.
                if ((textCharFields != null && textCharFields.contains(columnAliasId)) || (onlynumbertextFields != null && onlynumbertextFields.contains(columnAliasId))) {
                    if (udfFieldsObj.opt(udfFieldName) != JSONObject.NULL && udfFieldsObj.optString(udfFieldName).length() > 3500) {
                        logger.log(Level.INFO, "UDF Input for char  failed.. Field options Length exceeds should be less than 3500");
                        throw msgUtil.constructSDException("api.request.additionalfield.textfield.invalidlength", null, new String[]{"udf_fields.udf_" + columnAliasId});
                    }
                }
                if (multiSelectFields != null && multiSelectFields.contains(columnAliasId)) {
                    // The option limit is read from global config and parsed on each loop pass,
                    // and non-numeric text throws NumberFormatException. Only a JSONArray value is
                    // counted.
                    int maxOptions = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_SELECTED", "Multi_Select_Additional_Field"));
                    if (udfFieldsObj.opt(udfFieldName) instanceof JSONArray) {
                        if (udfFieldsObj.optJSONArray(udfFieldName).length() > maxOptions) {
                            logger.log(Level.INFO, "UDF Input for multi select  failed.. Field options Length exceeds should be {0}", maxOptions);
                            throw msgUtil.constructSDException("api.request.additionalfield.multiselect.invalidlength", Arrays.asList(maxOptions), new String[]{"udf_fields.udf_" + columnAliasId});
                        }
                    }
                }
                if (decimalFields != null && decimalFields.contains(columnAliasId)) {
                    if (udfFieldsObj.opt(udfFieldName) != JSONObject.NULL) {
                        // The part before the decimal point in the formatted number may hold up to
                        // 13 digits. For example, 12345678901234.5 has 14 and is rejected.
                        String[] intValue = ServiceDeskUtil.getInstance().getNumberInDecimalFormat(udfFieldsObj.optDouble(udfFieldName)).split("\\.");
                        if (intValue[0].length() > 13) {
                            logger.log(Level.INFO, "UDF Input for Decimal  failed.. Maximum 13 integers and 2 decimals are allowed.");
                            throw msgUtil.constructSDException("api.request.additionalfield.decimal.invalidlength", null, new String[]{"udf_fields.udf_" + columnAliasId});
                        }
                    }
                }

            }
        }
    }

    /**
     * Builds a new map on each call, linking each API field (dotted names for nested keys) to the
     * type name that API validation and response building use. The duplicate puts for technician
     * and resolution.add_to_linked_requests store the same value twice.
     */
    public HashMap<String, Object> getFieldTypeMap() throws Exception {
        HashMap<String, Object> attributesType = new HashMap<String, Object>();
        attributesType.put("id", "Integer");
        attributesType.put("subject", "String");
        attributesType.put("description", "String");
        attributesType.put("resolution.add_to_linked_requests", "Boolean");
        attributesType.put("status", "ReferEntity_Status");
        attributesType.put("site", "ReferEntity_Site");
        attributesType.put("group", "ReferEntity_Site_Group");
        attributesType.put("technician", "ReferEntity_Site_Group_Technician");
        attributesType.put("category", "ReferEntity_Category");
        attributesType.put("subcategory", "ReferEntity_Subcategory");
        attributesType.put("item", "ReferEntity_Item");
        attributesType.put("service_category", "ReferEntity_ServicesAffected");
        attributesType.put("priority", "ReferEntity_Priority");
        attributesType.put("urgency", "ReferEntity_Urgency");
        attributesType.put("impact", "ReferEntity_Impact");
        attributesType.put("impact_details", "String");
        attributesType.put("request_type", "ReferEntity_requesttype");
        attributesType.put("editor", "ReferEntity_User");
        attributesType.put("created_by", "ReferEntity_User");
        attributesType.put("technician", "ReferEntity_Site_Group_Technician");
        attributesType.put("on_behalf_of", "ReferEntity_User");
        attributesType.put("requester", "ReferEntity_RequestUser");
        attributesType.put("created_time", "DateTime");
        attributesType.put("completed_time", "DateTime");
        attributesType.put("sla", "ReferEntity_Request_SLA");
        attributesType.put("template", "ReferEntity_Request_Template");
        attributesType.put("mode", "ReferEntity_Mode");
        attributesType.put("email_ids_to_notify", "Email");

        attributesType.put("first_response_due_by_time", "DateTime");
        attributesType.put("due_by_time", "DateTime");
        attributesType.put("responded_time", "DateTime");
        attributesType.put("resolved_time", "DateTime");
        attributesType.put("assigned_time", "DateTime");
        attributesType.put("last_updated_time", "DateTime");
        // time_elapsed is typed as an object because generateOutputReqJson outputs it as a value
        // and display_value pair.
        attributesType.put("time_elapsed", SDPAPIFieldTypeConstants.OBJECT);
        attributesType.put("level", "ReferEntity_Level");

        attributesType.put("department", "ReferEntity_Department");
        attributesType.put("assets", "ReferEntity_Assets");
        // deleted_assets is an output-only list of asset names produced by the assets branch.
        attributesType.put("deleted_assets", "String_Array");

        attributesType.put("service_approvers", "Sub_Section");
        attributesType.put("service_approvers.org_roles", "ReferEntity_OrgRoles");
        attributesType.put("service_approvers.users", SDPAPIFieldTypeConstants.REQUEST_APPROVERS);

        attributesType.put("resources", SDPAPIFieldTypeConstants.OBJECT);

        attributesType.put("closure_info", "Sub_Section");
        attributesType.put("closure_info.requester_ack_resolution", "Boolean");
        attributesType.put("closure_info.requester_ack_comments", "String");
        attributesType.put("closure_info.closure_code", "ReferEntity_RequestClosureCode");
        attributesType.put("closure_info.closure_comments", "String");

        attributesType.put("resolution", "Sub_Section");
        attributesType.put("resolution.add_to_linked_requests", "Boolean");
        attributesType.put("resolution.content", "String");
        attributesType.put("resolution.submitted_on", "DateTime");
        attributesType.put("resolution.submitted_by", "ReferEntity_Site_Technician");

        attributesType.put("attachments", "Sub_Section");
        attributesType.put("attachments.file_id", "String");
        attributesType.put("attachments.file_name", "String");
        attributesType.put("attachments.size", "String");
        attributesType.put("attachments.path", "String");
        attributesType.put("attachments.key", "String");

        attributesType.put("email_to", "String_Array");
        attributesType.put("email_cc", "String_Array");
        attributesType.put("deleted_on", "DateTime");
        attributesType.put("deleted_by", "ReferEntity_User");

        attributesType.put("is_fcr", "Boolean");
        attributesType.put("is_overdue", "Boolean");
        attributesType.put("is_reopened", "Boolean");
        attributesType.put("is_first_response_overdue", "Boolean");
        attributesType.put("is_shared", "Boolean");

        attributesType.put("is_editing_completed", "Boolean");

        attributesType.put("update_reason", "String");
        attributesType.put("approval_status", "ReferEntity_ApprovalStatus");
        attributesType.put("is_trashed", "Boolean");
        attributesType.put("is_service_request", "Boolean");

        attributesType.put("onhold_scheduler", "Sub_Section");
        attributesType.put("onhold_scheduler.comments", "String");
        attributesType.put("onhold_scheduler.scheduled_time", "DateTime");
        attributesType.put("onhold_scheduler.held_by", "ReferEntity_Site_Technician");
        attributesType.put("onhold_scheduler.change_to_status", "ReferEntity_Status");
        attributesType.put("status_change_comments", "String");

        attributesType.put("has_project", "Boolean");
        attributesType.put("has_problem", "Boolean");
        attributesType.put("has_request_initiated_change", "Boolean");
        attributesType.put("has_request_caused_by_change", "Boolean");
        attributesType.put("has_draft", "Boolean");
        attributesType.put("has_linked_requests", "Boolean");
        attributesType.put("has_dependency", "Boolean");
        attributesType.put("linked_to_request", "Integer");
        attributesType.put("callback_url", "String");
        attributesType.put("udf_fields", SDPAPIFieldTypeConstants.OBJECT);

        return attributesType;
    }

    /**
     * Fills the form (or a new one when null) with the operation, the requestsold entity, the id
     * and a one-element input array. It then attaches that entity's module executor before
     * delegating, so any form fields that were already set are overwritten.
     */
    public boolean invokeAPIInputValidation(Long entityID, String operationType, JSONObject inputJSON, SDPAPIForm apiForm) throws Exception {

        String entity = "requestsold";

        if(apiForm == null)
        {
            apiForm = new SDPAPIForm();
        }
        apiForm.setOperationName(operationType);
        apiForm.setEntity(entity);
        apiForm.setEntityID(entityID);
        apiForm.setEntityInputArray(new JSONArray().put(inputJSON));

        SDPAPIV2ModuleExecutor moduleExecutor = SDPAPIV2Util.getInstance().getV2APIModuleExecutor(entity, apiForm);
        apiForm.setModuleExecutor(moduleExecutor);
        boolean success = SDPAPIValidations.getInstance().invokeAPIInputValidation(apiForm);

        return success;
    }

    /**
     * Adds inputJSON as the requestsold output of a GET, builds the response, and then runs key
     * replacement on it. Any exception is logged at FINE and swallowed, so the returned form may
     * be only partly filled.
     */
    public SDPAPIForm invokeConstructResponse(JSONObject inputJSON, SDPAPIForm apiForm) {
        try {
            String entity = "requestsold";
            if(apiForm == null)
            {
                apiForm = new SDPAPIForm();
            }            
            apiForm.setEntity(entity);
            apiForm.addOutput(entity, inputJSON);
            apiForm.setOperationName("GET");
            SDPAPIV2ModuleExecutor moduleExecutor = SDPAPIV2Util.getInstance().getV2APIModuleExecutor(entity, apiForm);
            apiForm.setModuleExecutor(moduleExecutor);
            SDPAPIResponseConstructor.getInstance().constructResponse(apiForm);
            SDPAPIResponseConstructor.getInstance().handleModuleJsonKeyReplacement(apiForm);
        } catch (Exception e) {
            logger.log(Level.FINE, "Error while converting to v3 JSON " + inputJSON);
            e.printStackTrace();
        }
        
        return apiForm;
    }

    /**
     * Returns a new array on each call. Every name in it is typed as a ReferEntity_ value in
     * getFieldTypeMap.
     */
    public String[] getValidationReqFields() {
        return new String[]{"on_behalf_of","template","service_category","category","subcategory","item","site","group","technician","status","priority","mode","level","impact","urgency","request_type","assets","editor","requester"};
    }

    /**
     * The input with its list_info given the v3 lists' defaults where it names none: start_index 1,
     * row_count ListInfo.DEFAULT_ROW_COUNT. A null input gives one holding only that list_info.
     */
    public JSONObject defaultListInfo(JSONObject inputJson) throws Exception {
        // Mutates and returns the object that was passed in. A null input gets a new object, and a
        // list_info that is missing or is not an object is replaced by a new one.
        JSONObject input = inputJson == null ? new JSONObject() : inputJson;
        JSONObject listInfo = input.optJSONObject("list_info");
        if (listInfo == null) {
            listInfo = new JSONObject();
            input.put("list_info", listInfo);
        }
        // Only missing keys are filled: {"row_count":10} gains start_index 1 and keeps its
        // row_count.
        if (!listInfo.has("start_index")) {
            listInfo.put("start_index", 1);
        }
        if (!listInfo.has("row_count")) {
            listInfo.put("row_count", com.calvodex.sdpod.v3api.ListInfo.DEFAULT_ROW_COUNT);
        }
        return input;
    }

}
