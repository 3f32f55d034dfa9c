/*
 * Builds the JSON history of one request. viewRequestHistory reads the request id, and
 * getRequestHistorySQL selects that request's WorkOrderHistory rows sorted by OPERATIONTIME.
 * iterateHistoryRowsForJson then pairs each row with its WorkOrderHistoryDiff rows, which are
 * fetched together in one IN query. For each row, getHistoryDiff turns the diff rows (through
 * createDiffObject) or the row's DESCRIPTION into field/current/previous entries, and
 * createHistoryObject adds the operation label, icon classes, description and the time in the
 * user's zone; isTechnician and per-field checks hide entries from non-technicians. The output is
 * written to the HistoryDetails and list_info request attributes, and getInstance must run first
 * because it creates the shared MessageUtil.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.util.ProjectHistoryUtils;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold no fields of their own; all shared state is the static singleton and MessageUtil
 * below, which every caller reuses.
 */
public class RequestHistoryUtils {

    private static Logger logger = Logger.getLogger(RequestHistoryUtils.class.getName());
    /**
     * Singleton returned by getInstance; it is whatever ServiceDeskUtil's util-class lookup yields
     * for REQUESTHISTORYUTIL, so it can be a subclass, or else a plain instance of this class.
     */
    private static RequestHistoryUtils requestUtil = null;
    /**
     * Assigned only inside getInstance. viewRequestHistory and getEntityHistoryMap post messages
     * through it, so an instance reached without calling getInstance first finds this still null.
     */
    private static MessageUtil messageUtil = null;
    /**
     * These key names match the literal JSON keys that getHistoryDiff reads from a ShareRequest
     * description: user_scope, technician_comments, user_comments, technicians and users.
     */
    public static final String USER_SCOPE = "user_scope";
    public static final String TECH_COMMENTS = "technician_comments";
    public static final String USER_COMMENTS = "user_comments";
    public static final String TECHNICIAN = "technicians";
    public static final String USER = "users";

    /**
     * Lazily creates the singleton under the class lock. A registered util class is used when the
     * lookup returns one; otherwise, or when the lookup throws, a plain instance is created. Every
     * path leaves requestUtil non-null before it is returned.
     */
    public static synchronized RequestHistoryUtils getInstance() {
        try {
            if (requestUtil == null) {
                requestUtil = (RequestHistoryUtils) ServiceDeskUtil.getInstance().getUtilClassInstance("REQUESTHISTORYUTIL", null);
                if (requestUtil == null) {
                    requestUtil = new RequestHistoryUtils();
                }
                // MessageUtil is created together with the singleton, so later calls keep reusing
                // this one object.
                messageUtil = new MessageUtil();
            }
        } catch (Exception e) {
            requestUtil = new RequestHistoryUtils();
            messageUtil = new MessageUtil();
        }
        return requestUtil;

    }

    /**
     * Entry point for the history view. requestid must be a numeric request parameter, or new Long
     * throws NumberFormatException. The history itself travels in request attributes; the returned
     * string is only the fixed view name.
     */
    public String viewRequestHistory(SDRequestWrapper request) throws Exception {
        String requestId = request.getParameter("requestid");
        Boolean isPermitted = true;
        if (!isPermitted) {
            throw messageUtil.constructSDException("sdp.common.operation.autherror");
        }
        // Goes through getInstance so that a registered subclass does the work. A null map means
        // either no history rows or JSON mode off, and neither case adds a success message here;
        // the not-found case posts its own message further down.
        HashMap historyMap = RequestHistoryUtils.getInstance().getRequestHistoryMap(new Long(requestId), request);
        if (historyMap != null) {
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.api.operation.success"));
        }

        return "RequestHistory";

    }

    /**
     * Builds the history query for one request id and hands it to getEntityHistoryMap with entity
     * "request"; the criteria is read and set back as it was built.
     */
    private HashMap getRequestHistoryMap(Long requestId, SDRequestWrapper request) throws Exception {
        SelectQueryImpl sql = getRequestHistorySQL(requestId, request);
        Criteria crit = sql.getCriteria();


        sql.setCriteria(crit);

        return getEntityHistoryMap(sql, request, "request");
    }

    /**
     * Loads every WorkOrderHistoryDiff row belonging to the fetched history rows in one query, so
     * the per-row loop filters in memory instead of querying once per history entry. Example:
     * history ids 5, 9 and 12 give HISTORYID IN (5, 9, 12).
     */
    private DataObject getHistoryDiffDO(DataObject historyDO) throws Exception {

        ArrayList historyids = new ArrayList();
        // Collects the HISTORYID of each fetched history row; these ids are the values for the IN
        // criteria.
        Iterator itr = historyDO.get("WorkOrderHistory", "HISTORYID");
        while (itr.hasNext()) {
            historyids.add(itr.next());
        }

        SelectQueryImpl historyDiffSQL = new SelectQueryImpl(new Table("WorkOrderHistoryDiff"));
        historyDiffSQL.addSelectColumn(Column.getColumn("WorkOrderHistoryDiff", "*"));
        historyDiffSQL.setCriteria(new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), historyids.toArray(), QueryConstants.IN));

        return DataAccessUtil.getInstance().get(historyDiffSQL);
    }

    /**
     * The sort direction comes from the list_info JSON request attribute. sort_order "A" sorts
     * OPERATIONTIME ascending, and any other value sorts descending. The attribute must be present
     * and hold sort_order: otherwise the cast target is null and a NullPointerException follows,
     * or JSONObject.get throws JSONException.
     */
    private SelectQueryImpl getRequestHistorySQL(Long requestId, SDRequestWrapper request) throws JSONException {
        boolean isAscending;
        if ((((JSONObject) request.getAttribute("list_info")).get("sort_order")).equals("A")) {
            isAscending = true;
        } else {
            isAscending = false;
        }
        SelectQueryImpl sql = new SelectQueryImpl(new Table("WorkOrderHistory"));
        sql.addSelectColumn(Column.getColumn("WorkOrderHistory", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("WorkOrderHistory", "OPERATIONTIME"), isAscending));

        // Restricts the rows to the single request by WORKORDERID equality; this is the only
        // filter on the history query.
        Criteria crit = new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), requestId, QueryConstants.EQUAL);

        sql.setCriteria(crit);
        return sql;
    }

    /**
     * Runs the query with a resource bundle built from the current user id. It builds the JSON
     * history only when rows exist and the getAsJson attribute is exactly the string "true". It
     * returns null when no history rows were found or when JSON mode is off.
     */
    private HashMap getEntityHistoryMap(SelectQueryImpl sql, SDRequestWrapper req, String entity) throws Exception {

        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

        DataObject dob = DataAccessUtil.getInstance().get(sql);
        // An empty result carries no WorkOrderHistory table in the DataObject. The not-found text
        // is posted as a success-type message, not as an error, and null tells the caller that
        // nothing was built.
        if (!dob.containsTable("WorkOrderHistory")) {
            messageUtil.appendMessageForm(req, messageUtil.constructMSGForm("success", "sdp.api.history.notfoundmessage"));
            return null;
        }
        String isForHistoryAPI = (String) req.getAttribute("getAsJson");
        if ("true".equals(isForHistoryAPI)) {
            return iterateHistoryRowsForJson(sql, dob, req, bnd);
        }
        return null;
    }

    /**
     * Walks the history rows in query order and builds each row's diff list and history object. A
     * row is left out, and not counted, when its diff is null or its object is null (hidden from
     * this user, or a marking other than a work timer). The returned map stays empty: callers only
     * test it for null.
     */
    private HashMap iterateHistoryRowsForJson(SelectQueryImpl historyQuery, DataObject dob, SDRequestWrapper request, SDResourceBundle bnd) throws Exception {
        Long row_count = 0l;
        boolean his_sort = true;

        HashMap historyMap = new HashMap();
        JSONArray historyArray = new JSONArray();
        // The diff rows are fetched once for all history rows here; the loop below only filters
        // them in memory.
        DataObject historyDiffDO = getHistoryDiffDO(dob);
        Iterator itr = dob.getRows("WorkOrderHistory");
        JSONObject listinfo = (JSONObject) request.getAttribute("list_info");
        // A fresh form is loaded with the incoming list_info so that updateListInfo can rewrite it
        // with the final counts.
        SDPBaseForm form = new SDPBaseForm();

        if (listinfo != null) {
            form.setListInfoJson(listinfo);
        }

        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            // Picks this history row's diffs out of the prefetched set by HISTORYID, so each row
            // sees only its own column changes.
            Criteria crit = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), row.get("HISTORYID"), QueryConstants.EQUAL);
            Iterator itr1 = historyDiffDO.getRows("WorkOrderHistoryDiff", crit);

            // getHistoryDiff runs before createHistoryObject because createDiffObject may rename
            // the row's OPERATION; for example, CREATE with a NOTE column becomes NOTESCREATED.
            // The label, the icon and the visibility check must all see the new name.
            JSONArray diffArray = getHistoryDiff(itr1, row, bnd, request);

            if (diffArray != null) {
                JSONObject historyObject = createHistoryObject(row, diffArray, bnd);
                if (historyObject != null) {
                    // Each object passes through validateJsonAttributeValue before it is stored.
                    // row_count counts only entries that survive the filtering.
                    historyArray.put(SDPAPIV2Util.getInstance().validateJsonAttributeValue(historyObject));
                    row_count++;
                }
            }
        }
        // Reads sort_order from list_info again so that the rewritten list info reports the same
        // direction the query used.
        if ((((JSONObject) request.getAttribute("list_info")).get("sort_order")).equals("A")) {
            his_sort = true;
        } else {
            his_sort = false;
        }
        // Reports one page starting at 1, with both counts set to the number of visible entries.
        // Example: 12 history rows of which 3 are hidden give 9 in each count.
        form.updateListInfo(new Long(1), row_count, row_count, null, null, null, his_sort, null);

        if (form.getListInfoJson() != null) {
            request.setAttribute("list_info", form.getListInfoJson());
        }
        request.setAttribute("HistoryDetails", SDPAPIV2Util.getInstance().validateJsonAttributeValue(historyArray));
        return historyMap;
    }
    
    /**
     * Builds one history entry, or returns null when the entry must be hidden. A TECHNICIANMARKING
     * row survives only when its DESCRIPTION JSON carries a work-timer start or stop message,
     * matched case-insensitively after &quot; entities are turned back into quotes. Every row
     * reaching the next step then goes through isTechnician.
     */
    public JSONObject createHistoryObject(Row row, JSONArray diffArray, SDResourceBundle bnd) throws Exception {
        if (row.get("OPERATION").toString().equals("TECHNICIANMARKING")){
         JSONObject jsonObject = new JSONObject((row.get("DESCRIPTION").toString()).replaceAll("&quot;", "\""));
        if (!(jsonObject.get("message").toString().equalsIgnoreCase("REQ_WORKTIMER_STARTED")) && !(jsonObject.get("message").toString().equalsIgnoreCase("REQ_WORKTIMER_STOPPED"))) {
                return null;
            }
        }
        boolean checkTechnician = isTechnician(bnd, row);
        if (!checkTechnician){
            return null;
        }
        JSONObject historyObject = new JSONObject();
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        String operationTime = row.get("OPERATIONTIME").toString();

        // Raw row fields come first: id, requests (the owning request id), by (the operator id)
        // and operation. The derived icon classes, localized label and diff list follow.
        historyObject.put("id", row.get("HISTORYID"));
        historyObject.put("requests", (Long) row.get("WORKORDERID"));
        historyObject.put("by", row.get("OPERATIONOWNERID"));
        historyObject.put("operation", row.get("OPERATION"));
        historyObject.put("className", getClassName(row));
        historyObject.put("operation_name", getOperationName(row));
        historyObject.put("diff", diffArray);
        // A null DESCRIPTION becomes the string "null", except for the two chat operations, whose
        // text comes from the bundle. This also keeps getHistoryDescription from calling toString
        // on a null description.
        if (row.get("DESCRIPTION") == null && !row.get("OPERATION").toString().equals("CHAT_CREATE") && !row.get("OPERATION").toString().equals("CHAT_CONVERSATION")) {
            historyObject.put("description", "null");
        } else {
            historyObject.put("description", getHistoryDescription(row, bnd));
        }
        // time keeps the raw epoch milliseconds from OPERATIONTIME. client_time adds the same
        // instant as a date in the user's date format and as HH:mm in the user's zone, or "N/A"
        // when the value is zero or negative.
        historyObject.put("time", new Long(operationTime));
        ServiceDeskUtil.getInstance();
        String dateFormat = ServiceDeskUtil.getDateFormatForUser(userId);
        String date = RequestHistoryUtils.getClientTime(userId, new Long(operationTime), "N/A", dateFormat);
        String time = RequestHistoryUtils.getClientTime(userId, new Long(operationTime), "N/A", "HH:mm");
        JSONObject client_time_Object = new JSONObject();
        client_time_Object.put("date", date);
        client_time_Object.put("time", time);
        historyObject.put("client_time", client_time_Object);
        return historyObject;
    }
    /**
     * Decides whether the current user may see a history row. Technicians see every row. Other
     * user types lose: the operations listed below; rows whose OPERATION equals one of the
     * localized field labels; approval operations unless the approval-tab setting is "true"; and
     * non-public conversations. The lookup objects are rebuilt on every call and are used only as
     * key sets.
     */
    public boolean isTechnician(SDResourceBundle bnd, Row row) throws Exception{

    String sdUserType = ServiceDeskUtil.getInstance().getUserType();
    String operation = (String) row.get("OPERATION");

    JSONObject operations = new JSONObject();

    operations.put("EDITORCHANGED", "1");

    operations.put("SLA", "1");
    operations.put("SOLUTIONASSOCIATION", "1");
    operations.put("SOLUTIONDISSOCIATION", "1");
    operations.put("UPDATE_SOLUTIONASSOCIATION", "1");
    operations.put("NOTESDELETED", "1");
    operations.put("NOTESUPDATE", "1");
    operations.put("NOTESCREATED", "1");
    operations.put("UPDATE_CONVTYPE", "1");
    operations.put("UPDATE_NOTIFYTYPE", "1");
    operations.put("ACTION", "1");
    operations.put("ACTION RESULT", "1");
    operations.put("FCR", "1");
    operations.put("STOPTIMER", "1");
    operations.put("STARTTIMER", "1");
    operations.put("MERGEWITH", "1");
    operations.put("LINKREQUEST", "1");
    operations.put("LINKREQUESTTO", "1");
    operations.put("LINKREQUESTFROM", "1");
    operations.put("DELINKREQUESTTO", "1");
    operations.put("DELINKREQUESTFROM", "1");
    operations.put("DELINKREQUEST", "1");
    operations.put("ADDREQUESTDEPENDENCY", "1");
    operations.put("DELETEREQUESTDEPENDENCY", "1");
    operations.put("UPDATE_requestworklog", "1");
    operations.put("DELETE_requestworklog", "1");
    operations.put("DELETE_requesttask", "1");
    operations.put("ADD_requestworklog", "1");
    operations.put("ADD_requesttask", "1");
    operations.put("ADD_requestResponse", "1");
    operations.put("FR_SLA", "1");
    operations.put("ShareRequest", "1");
    operations.put("SCRIPT", "1");

    JSONObject ApprovalOperations = new JSONObject();
    ApprovalOperations.put("REQAPPROVAL", "1");
    ApprovalOperations.put("REQAPPROVALERROR", "1");
    ApprovalOperations.put("ApprovalReminder", "1");
    ApprovalOperations.put("Approve", "1");
    ApprovalOperations.put("Reject", "1");
    ApprovalOperations.put("RESENDAPPROVAL", "1");
    ApprovalOperations.put("DELETEAPPROVAL", "1");

    // These keys are localized labels, so a row matches only when its stored OPERATION text equals
    // the current user's bundle string for the field.
    JSONObject fields = new JSONObject();
    fields.put(bnd.getString("sdp.request.closurecode"), "1");
    fields.put(bnd.getString("sdp.request.closurecomments"), "1");
    fields.put(bnd.getString("request.fcr"), "1");
    fields.put(bnd.getString("sdp.inventory.workstation.scan.note"), "1");

    if (!(sdUserType.equals("Technician")) && ((operations.has(operation)) || (fields.has(operation)))) {
        return false;
    }
    // Approval rows stay visible to non-technicians only when getShowApprovalTab returns "true",
    // compared without regard to case.
    if (ApprovalOperations.has(operation) && !(sdUserType.equals("Technician")) && !("true".equalsIgnoreCase(ServiceDeskUtil.getInstance().getShowApprovalTab()))) {
        return false;
    }
    // A conversation row stores the conversation id in DESCRIPTION. If the id cannot be parsed or
    // looked up (for example, after the conversation was split), isPublic stays false and the row
    // is hidden from non-technicians.
    if (operation.equals("REQ_CONVER")) {
        boolean isPublic = false;
        try {
            isPublic = ConversationUtil.getInstance().getConversationType(new Long(row.get("DESCRIPTION").toString()));
        } catch (Exception e) {
            logger.log(Level.INFO, "Conversation ID not found. Reason may be Conversation is splitted ");
        }
        if (!(sdUserType.equals("Technician")) && !isPublic) {
            return false;
        }
    }
    return true;

    }

    /**
     * Chooses the description text for an operation; the default is the literal string "null".
     * createHistoryObject calls this only when DESCRIPTION is non-null or the operation is a chat
     * one, and both chat cases return before DESCRIPTION is read.
     */
    private String getHistoryDescription(Row historyRow, SDResourceBundle bnd) throws JSONException {
        String desc = "null";
        String operation = historyRow.get("OPERATION").toString();


        if (operation.equals("CHAT_CONVERSATION")) {
            desc = bnd.getString("chat.history.conv_create");
            return desc;
        }
        if (operation.equals("CHAT_CREATE")) {
            desc = bnd.getString("chat.history.req_create");
            return desc;
        }

    String description = historyRow.get("DESCRIPTION").toString();

    // For link and delink rows that mention COMMENTS, the text after the last colon is taken as
    // the comment. Example: "LINK:COMMENTS:see parent" yields "see parent"; a comment that itself
    // contains a colon keeps only its last part.
    if ((operation.equals("LINKREQUESTFROM") || operation.equals("LINKREQUESTTO") || operation.equals("DELINKREQUESTTO") || operation.equals("DELINKREQUESTFROM")) && (description.contains("COMMENTS"))) {
        String comment = historyRow.get("DESCRIPTION").toString().split(":")[historyRow.get("DESCRIPTION").toString().split(":").length - 1];
        desc = comment;
        return desc;
    } else if ((operation.equals("REQHOLD") || operation.equals("REQUNHOLD"))) {
        desc = description;
        return desc;
    } else if (operation.equals("TECHNICIANMARKING")) {
        // The marking JSON is stored with &quot; entities, which are turned back into quotes
        // before parsing. Only its optional content key is shown; without it the result is "null".
        JSONObject jsonObject = new JSONObject(description.replaceAll("&quot;", "\""));

        if (jsonObject.has("content")) {
            desc = jsonObject.get("content").toString();
        }
        return desc;
    } else if (operation.equals("SERVICE_TO_INCIDENT")) {
        desc = description;
        return desc;

    } else if ((operation.equals("REOPEN") || operation.equals("COMPLETED") || operation.equals("RESOLVED"))) {

            if (description == null || description.equals("")) {
                return desc;
            } else {
                // A resolution stored as the bundle key itself is swapped for its localized text.
                // Any other non-empty text is shown as stored.
                if (operation.equals("RESOLVED") && description.trim().equals("sdp.tasks.parentrequest.closedescription")) {
                    description = bnd.getString("sdp.tasks.parentrequest.closedescription");
                }
                desc = description;
                return desc;
            }

        } else if (operation.equals("ONHOLDSCHEDULE")) {
            // REASON is optional in the schedule JSON; when it is absent or JSON null, the
            // description stays "null".
            JSONObject jsonObject = new JSONObject(historyRow.get("DESCRIPTION").toString().replaceAll("&quot;", "\""));
            if (!jsonObject.isNull("REASON")) {
                desc = (String) jsonObject.get("REASON");
            }
            return desc;
        } else if (operation.equals("CLOSE")) {
            // Empty closing text and closing text equal to the stored bundle key both show the
            // localized parent-request close description.
            if (description == null || "".equals(description.trim()) || description.trim().equals("sdp.tasks.parentrequest.closedescription")) {
                desc = bnd.getString("sdp.tasks.parentrequest.closedescription");
            } else {
                desc = description;
            }
            return desc;
        } else if ((operation.equals("UPDATE_CONVTYPE") || operation.equals("UPDATE_NOTIFYTYPE"))) {

            desc = description;

            return desc;
        } else if ((operation.equals("UPDATE") && description != null)) {
            desc = description;
            return desc;
        } else if ((operation.equals("SCRIPT") && description != null)) {
            // SCRIPT rows store JSON; optString yields an empty string, not "null", when MESSAGE
            // is missing.
            JSONObject scriptHistoryJSON = new JSONObject((String) historyRow.get("DESCRIPTION"));
            desc = scriptHistoryJSON.optString("MESSAGE");
            return desc;
        }
        // Operations not matched above, such as CREATE or REPLY, fall through to "null".
        return desc;
    }

    /**
     * Formats epoch milliseconds in the user's time zone with the given pattern, or with the
     * user's date format when the pattern is null or blank. A null, zero or negative time returns
     * defaultValue. Locale.US fixes the month and day names. Example: 90000000 ms with "HH:mm" in
     * a UTC zone gives "01:00".
     */
    public static String getClientTime(Long userId, Long time, String defaultValue, String timeFormat) throws Exception {
        if (time == null || time <= 0) {
            return defaultValue;
        }
        String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
        // TimeZone.getTimeZone returns GMT for an unrecognized id, so an unknown stored zone code
        // is formatted in GMT instead of failing.
        TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
        GregorianCalendar gC = new GregorianCalendar(stm);
        gC.setTime(new Date(time));

        SimpleDateFormat format;
        if (timeFormat == null || (timeFormat != null && timeFormat.trim().equals(""))) {
            timeFormat = ResourcesUtil.getInstance().getUserDateFormat(userId);
        }
        logger.log(Level.FINE, "timeFormat is " + timeFormat);
        format = new SimpleDateFormat(timeFormat, Locale.US);
        // The formatter needs the zone as well: gC.getTime() returns a plain Date instant, and
        // SimpleDateFormat applies its own zone.
        format.setTimeZone(stm);

        return format.format(gC.getTime());

    }

    /**
     * Maps the operation to a bundle key and returns that key's localized text. An operation not
     * matched below is looked up with its own name as the key. A new bundle is built from the
     * current user id on every call.
     */
    public String getOperationName(Row row) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        String operation = (String) row.get("OPERATION");
        String dispOpn = "";
        if (operation.equals("CREATE")) {
            dispOpn = "sdp.requests.history.created";
        } else if (operation.equals("CHAT_CONVERSATION") || operation.equals("CHAT_CREATE")) {
            dispOpn = "sdp.dc.dcmenu.tools.chat";
        } else if (operation.equals("NOTESCREATED")) {
            dispOpn = "common.notescreated";
        } else if (operation.equals("NOTESDELETED")) {
            dispOpn = "common.notesdeleted";
        } else if (operation.equals("NOTESUPDATE")) {
            dispOpn = "common.notesupdate";
        } else if (operation.equals("DELETE")) {
            dispOpn = "sdp.itil.propview.deleted";
        } else if (operation.equals("REOPEN")) {
            dispOpn = "sdp.reports.request.reopenstatus";
        } else if ((operation.equals("UPDATE")) || (operation.equals("SERVICE_TO_INCIDENT")) || (operation.equals("ASSIGN")) || (operation.equals("DISSOCIATED")) || (operation.equals("EDITORCHANGED"))) {
            dispOpn = "sdp.requests.history.updated";
        } else if (operation.equals("UPDATE_CONVTYPE") || operation.equals("UPDATE_NOTIFYTYPE")) {
            dispOpn = "request.conversationtypechanged";
        } else if (operation.equals("INTERMEDIATE_UPDATE")) {
            dispOpn = "sdp.requests.history.updated.intermediate";
        } else if (operation.equals("CLOSE")) {
            dispOpn = "sdp.requests.history.closed";
        } else if (operation.equals("RESOLVED")) {
            dispOpn = "sdp.requests.common.resolved";
        } else if (operation.equals("COMPLETED")) {
            dispOpn = "sdp.requests.history.completed";
        } else if (operation.equals("COPY")) {
            dispOpn = "sdp.requests.history.copied";
        } else if (operation.equals("ACTION")) {
            dispOpn = "common.action";
        } else if (operation.equals("ACTION RESULT")) {
            dispOpn = "request.action_result";
        } else if (operation.equals("FCR")) {
            dispOpn = "request.fcr";
        } else if (operation.equals("RESOLUTION ADD")) {
            dispOpn = "sdp.requests.history.resolutionadded";
        } else if (operation.equals("RESOLUTION UPDATE")) {
            dispOpn = "sdp.requests.history.resolutionupdated";
        } else if (operation.equals("REPLY")) {
            dispOpn = "sdp.requests.common.reply";
        } else if (operation.equals("REQAPPROVALERROR")) {
            dispOpn = "sdp.request.approval.submission";
        } else if (operation.equals("REQAPPROVAL")) {
            dispOpn = "common.approvalmailsent";
        } else if (operation.equals("ApprovalReminder")) {
            dispOpn = "sdp.approval.reminder.request.history";
        } else if (operation.equals("Approve")) {
            dispOpn = "sdp.purchase.status.approved";
        } else if (operation.equals("Reject")) {
            dispOpn = "common.approvalreject";
        } else if (operation.equals("RESENDAPPROVAL")) {
            dispOpn = "common.resendapproval";
        } else if (operation.equals("DELETEAPPROVAL")) {
            dispOpn = "sdp.request.approval.deleteapproval";
        } else if (operation.equals("STOPTIMER")) {
            dispOpn = "sdp.request.approval.stoptimer";
        } else if (operation.equals("STARTTIMER")) {
            dispOpn = "sdp.request.approval.starttimer";
        } else if (operation.equals("REQHOLD")) {
            dispOpn = "sdp.requests.common.timerstopped";
        } else if (operation.equals("REQUNHOLD")) {
            dispOpn = "sdp.requests.common.timerstarted";
        } else if (operation.equals("SPLIT")) {
            dispOpn = "sdp.requests.history.split";
        } else if (operation.equals("SPLITTEDFROM")) {
            dispOpn = "sdp.requests.history.split";
        } else if (operation.equals("MERGEWITH") || operation.equals("MERGE")) {
            dispOpn = "sdp.requests.history.merged";
        } else if (operation.equals("RESTORE")) {
            dispOpn = "sdp.requests.history.restored";
        } else if (operation.equals("ONHOLDSCHEDULE")) {
            dispOpn = "common.statusupdated";
        } else if (operation.equalsIgnoreCase("LINKREQUEST") || operation.equalsIgnoreCase("LINKREQUESTTO") || operation.equalsIgnoreCase("LINKREQUESTFROM")) {
            dispOpn = "sdp.requests.view.linked.history";
        } else if (operation.equalsIgnoreCase("DELINKREQUEST") || operation.equalsIgnoreCase("DELINKREQUESTFROM") || operation.equalsIgnoreCase("DELINKREQUESTTO")) {
            dispOpn = "sdp.requests.view.delinked.history";
        } else if (operation.equals("ADD RESOURCES")) {
            dispOpn = "common.add_resources";
        } else if (operation.equals("UPDATE RESOURCES")) {
            dispOpn = "common.update_resources";
        } else if (operation.equals("RESOURCES PII DELETED")) {
            dispOpn = "common.resource.pii.deleted";
        } else if (operation.equals("REQUEST PII DELETED")) {
            dispOpn = "common.request.pii.deleted";
        } else if (operation.equals("ONBEHALFOF")) {
            dispOpn = "sdp.requests.history.createdonbehalfof";
        } else if (operation.equals("SIGNOFF")) {
            dispOpn = "sdp.requests.history.signoff";
        } else if (operation.equals("ADDREQUESTDEPENDENCY")) {
            dispOpn = "sdp.requests.history.adddependency";
        } else if (operation.equals("DELETEREQUESTDEPENDENCY")) {
            dispOpn = "sdp.requests.history.removedependency";
        } else if (operation.contains("requestworklog") || operation.contains("requesttask")) {
            if (operation.contains("DELETE")) {
                if (operation.contains("worklog")) {
                    dispOpn = "sdp.project.history.taskworklogdelete";
                } else {
                    dispOpn = "sdp.project.history.taskdelete";
                }

            } else if ("UPDATE_requestworklog".equals(operation)) {
                dispOpn = "sdp.project.history.taskworklogupdated";
            } else if (operation.contains("ADD")) {
                if (operation.contains("worklog")) {
                    dispOpn = "common.worklogadded";
                } else {
                    dispOpn = "common.taskadded";
                }

            } else {
                dispOpn = operation;
            }
        } else if (operation.equals("ADD_requestResponse")) {
            dispOpn = "request.respondeddatemarked";
        } else if (operation.equals("FR_SLA")) {
            dispOpn = "sdp.request.firstresponseEscation";
        } else if (operation.equals("SLA")) {
            dispOpn = "sdp.request.resolutionEscation";
        } else if (operation.equals("ATT_DELETE")) {
            dispOpn = "sdp.solutions.attachments.deletedby";
        } else if (operation.equals("ATT_ADD")) {
            dispOpn = "sdp.solutions.attachments.addedby";
        } else if (operation.equals("ASSOCIATE_PO")) {
            dispOpn = "common.poassociated";
        } else if (operation.equals("DETACH_PO")) {
            dispOpn = "common.podetached";
        } else if (operation.equals("ASSOCIATED_TO_PO")) {
            dispOpn = "common.reqassociated";
        } else if (operation.equals("DETACHED_FROM_PO")) {
            dispOpn = "common.reqdetached";
        } else if (operation.equals("DELETE_PO")) {
            dispOpn = "common.podelete";
        } else if (operation.equals("SLA_VIOLATION")) {
            dispOpn = "request.resolutionslaviolated";
        } else if (operation.equals("FR_SLA_VIOLATION")) {
            dispOpn = "request.firstresponseslaviolated";
        } else if (operation.equals("ASSOCIATE_PR")) {
            dispOpn = "common.prassociated";
        } else if (operation.equals("ASSOCIATE_SR")) {
            dispOpn = "common.srassociated";
        } else if (operation.equals("DETACH_PR")) {
            dispOpn = "common.prdetached";
        } else if (operation.equals("DELETE_PR")) {
            dispOpn = "common.prdelete";
        } else if (operation.equals("CI_ASSOCIATED")) {
            dispOpn = "common.assetassociated";
        } else if (operation.equals("CI_DETACHED")) {
            dispOpn = "common.assetdetached";
        } else if (operation.equals("CI_SET_TO_NULL")) {
            dispOpn = "common.assetdelete";
        } else if (operation.equals("REQ_CONVER")) {
            dispOpn = "sdp.request.history.conversation";
        } else if (operation.equals("ShareRequest")) {
            dispOpn = "request.sharerequest";
        } else if (operation.equals("TECHNICIANMARKING")) {
            // Only the two work-timer messages get a key here. When this is called from
            // createHistoryObject, any other marking has already been dropped.
            JSONObject jsonObject = new JSONObject(row.get("DESCRIPTION").toString().replaceAll("&quot;", "\""));
            if ((jsonObject.get("message").toString().equalsIgnoreCase("REQ_WORKTIMER_STARTED"))) {
                dispOpn = "common.worktimerstarted";
            } else if ((jsonObject.get("message").toString().equalsIgnoreCase("REQ_WORKTIMER_STOPPED"))) {
                dispOpn = "common.worktimerstopped";
            }
        } else if (operation.equals("SOLUTIONASSOCIATION") || operation.equals("SOLUTIONDISSOCIATION") || operation.equals("UPDATE_SOLUTIONASSOCIATION")) {
            // Solution rows hold JSON with a message and an integer solutionID. The message picks
            // the associated, dissociated or comments-updated key.
            JSONObject solutionAssocJson = new JSONObject((String) row.get("DESCRIPTION"));
            Long solutionId = new Long(((Integer) solutionAssocJson.get("solutionID")).intValue());
            String solutionAssocMsg = (String) solutionAssocJson.get("message");

            if (solutionAssocMsg.equals("SOLUTIONTRIED") || solutionAssocMsg.equals("SOLUTIONAPPLIED") || solutionAssocMsg.equals("SOLUTIONTRIED_AND_COMMENTSADDED")) {
                dispOpn = "sdp.request.history.solutionassociated";
            } else if (solutionAssocMsg.equals("REMOVEAPPLIEDSOLUTION") || solutionAssocMsg.equals("REMOVETRIEDSOLUTION")) {
                dispOpn = "sdp.request.history.solutiondissociated";
            } else if (solutionAssocMsg.equals("UPDATECOMMENTS")) {
                dispOpn = "sdp.request.history.updatecomments";
            }
        } else if (operation.equals("SCRIPT")) {
            dispOpn = "sdp.admin.scriptaction";
        } else {
            dispOpn = operation;
        }
        return bnd.getString(dispOpn);
    }

    /**
     * Returns the CSS classes for the entry's icon, defaulting to the edit glyph. A CREATE row
     * reads the request's IS_CATALOG_TEMPLATE flag to show a service-request icon instead of the
     * notes icon, which costs one database read for every created entry.
     */
    public String getClassName(Row row) throws Exception {
        String operationName = row.get("OPERATION").toString();
        String className = "sdp-glyph sdp-glyph-edit2";
        if (operationName.equals("CREATE")) {
            Criteria c = new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), new Long(((Long) row.get("WORKORDERID")).longValue()), QueryConstants.EQUAL);
            Boolean IS_CATALOG_TEMPLATE = (Boolean) DBUtilities.getInstance().getResultObject("WorkOrder", c, "IS_CATALOG_TEMPLATE");
            if (IS_CATALOG_TEMPLATE) {
                className = "req-sprite service-req-icon";
            } else {
                className = "list-sprite icon-sm notes-icon2";
            }
        } else if (operationName.equals("NOTESCREATED")) {
            className = "list-sprite icon-sm notes-icon2";
        } else if (operationName.equals("LINKREQUESTFROM") || operationName.equals("LINKREQUESTTO") || operationName.equals("DELINKREQUESTFROM") || operationName.equals("DELINKREQUESTTO")) {
            className = "sdp-glyph sdp-glyph-link";
        } else if (operationName.equals("ADDREQUESTDEPENDENCY") || operationName.equals("DELETEREQUESTDEPENDENCY")) {
            className = "sdp-glyph sdp-glyph-relationship";
        } else if (operationName.equals("SLA_VIOLATION") || operationName.equals("FR_SLA_VIOLATION")) {
            className = "list-sprite icon-sm flag-warning-icon";
        } else if (operationName.equals("REQ_CONVER") || operationName.equals("REQAPPROVAL") || operationName.equals("RESENDAPPROVAL")) {
            className = "list-sprite icon-sm outgoing-conv-icon-off";
        } else if (operationName.equals("ShareRequest")) {
            className = "sdp-glyph sdp-glyph-share";
        } else if (operationName.equals("TECHNICIANMARKING")) {
            JSONObject jsonObject = new JSONObject(row.get("DESCRIPTION").toString().replaceAll("&quot;", "\""));
            if ((jsonObject.get("message").toString().equalsIgnoreCase("REQ_WORKTIMER_STARTED"))) {
                className = "list-sprite icon-sm wlt-start-icon";
            } else if ((jsonObject.get("message").toString().equalsIgnoreCase("REQ_WORKTIMER_STOPPED"))) {
                className = "list-sprite icon-sm wlt-stop-icon";
            }
        } else if (operationName.equals("ADD_requesttask")) {
            className = "list-sprite icon-sm task-icon";
        }else if (operationName.equals("DELETE_requesttask")) {
            className = "list-sprite icon-sm task-icon";
        } else if (operationName.equals("Approve")) {
            className = "sdp-glyph sdp-glyph-ok text-success";
        } else if (operationName.equals("ATT_DELETE") || operationName.equals("ATT_ADD")) {
            className = "sdp-glyph sdp-glyph-paperclip";
        } else if (operationName.equals("CLOSE")) {
            className = "sdp-glyph sdp-glyph-close";
        } else if (operationName.equals("Reject")) {
            className = "sdp-glyph sdp-glyph-close text-danger";
        } else if (operationName.equals("FCR")) {
            className = "list-sprite icon-sm first-response-icon2";
        } else if (operationName.equals("CHAT_CREATE") || operationName.equals("CHAT_CONVERSATION")) {
            className = "sdp-glyph sdp-glyph-wechat icon-sm";
        }
        return className;
    }

    /**
     * Turns a column name into its display label. Known system columns map to fixed bundle keys.
     * Any other name is looked up as a custom-field alias: in the service template's alias map
     * when serviceTemplateId is given, otherwise in the general map. Without an alias the name
     * comes back unchanged, so a column "X" returns "X"; a null name returns null.
     */
    public String getFieldName(SDResourceBundle bundle, String columnName, Long serviceTemplateId) throws Exception {
        if (columnName == null) {
            return null;
        }
        String resultStr = "";
        if (columnName.equals("OWNERID")) {
            resultStr = bundle.getString("sdp.common.technician");
        } else if (columnName.equals("UPDATE")) {
            resultStr = bundle.getString("sdp.common.update");
        } else if (columnName.equals("DEPTID")) {
            resultStr = bundle.getString("sdp.common.dept.is");
        } else if (columnName.equals("CATEGORYID")) {
            resultStr = bundle.getString("sdp.requests.common.category");
        } else if (columnName.equals("SUBCATEGORYID")) {
            resultStr = bundle.getString("sdp.common.subcategory");
        } else if (columnName.equals("ITEMID")) {
            resultStr = bundle.getString("sdp.common.item");
        } else if (columnName.equals("LEVELID")) {
            resultStr = bundle.getString("sdp.requests.common.level");
        } else if (columnName.equals("STATUSID")) {
            resultStr = bundle.getString("sdp.requests.common.status");
        } else if (columnName.equals("PRIORITYID")) {
            resultStr = bundle.getString("sdp.requests.common.priority");
        } else if (columnName.equals("URGENCYID")) {
            resultStr = bundle.getString("sdp.itil.common.urgency");
        } else if (columnName.equals("REQUESTTYPEID")) {
            resultStr = bundle.getString("sdp.requests.common.requesttype");
        } else if (columnName.equals("CLOSURECODEID")) {
            resultStr = bundle.getString("sdp.request.closurecode");
        } else if (columnName.equals("CLOSURECOMMENTS")) {
            resultStr = bundle.getString("sdp.request.closurecomments");
        } else if (columnName.equals("IMPACTID")) {
            resultStr = bundle.getString("sdp.problem.impact");
        } else if (columnName.equals("IMPACTDETAILS")) {
            resultStr = bundle.getString("sdp.problem.impactdetails");
        } else if (columnName.equals("QUEUEID")) {
            resultStr = bundle.getString("sdp.requests.common.queue");
        } else if (columnName.equals("CIID")) {
            resultStr = bundle.getString("sdp.admin.sla.addsla.criteria.ciname");
        } else if (columnName.equals("MODEID")) {
            resultStr = bundle.getString("sdp.requests.common.mode");
        } else if (columnName.equals("OBOID")) {
            resultStr = bundle.getString("sdp.common.obouser");
        } else if (columnName.equals("EDITORID")) {
            resultStr = bundle.getString("sdp.common.editor");
        } else if (columnName.equals("SITEID")) {
            resultStr = bundle.getString("sdp.requests.common.site");
        } else if (columnName.equals("DUEBYTIME")) {
            resultStr = bundle.getString("sdp.requests.newrequest.duebydate");
        } else if (columnName.equals("LAST_TECH_UPDATE")) {
            resultStr = bundle.getString("sdp.requests.common.lastUpdateTime");
        } else if (columnName.equals("FR_DUETIME")) {
            resultStr = bundle.getString("sdp.request.details.responsetime");
        } else if (columnName.equals("OPERATIONOWNERID")) {
            resultStr = bundle.getString("sdp.requests.history.performedby");
        } else if (columnName.equals("OPERATIONTIME")) {
            resultStr = bundle.getString("sdp.requests.history.performedat");
        } else if (columnName.equals("DESCRIPTION") || columnName.equals("FULLDESCRIPTION")) {
            resultStr = bundle.getString("sdp.common.desc");
        } else if (columnName.equals("TaskID")) {
            resultStr = bundle.getString("sdp.task.taskid");
        } else if (columnName.equals("TITLE")) {
            resultStr = bundle.getString("sdp.common.title");
        } else if (columnName.equals("ASSIGNEDTIME")) {
            resultStr = bundle.getString("sdp.requests.history.assigntechtime");
        } else if (columnName.equals("WORKORDERID")) {
            resultStr = bundle.getString("sdp.requests.common.requestid");
        } else if (columnName.equals("STARTTIME")) {
            resultStr = bundle.getString("sdp.requests.history.stoptime");
        } else if (columnName.equals("TEMPLATEID")) {
            resultStr = bundle.getString("sdp.admin.requesttemplate1");
        } else if (columnName.equals("COMPLETEDTIME")) {
            resultStr = bundle.getString("sdp.change.completedtime");
        } else if (columnName.equals("RESOLVEDTIME")) {
            resultStr = bundle.getString("sdp.requests.viewrequest.resolvedtime");
        } else if (columnName.equals("TIMESPENTONREQ")) {
            resultStr = bundle.getString("sdp.requests.viewrequest.timespent");
        } else if (columnName.equals("SLAID")) {
            resultStr = bundle.getString("sdp.admin.sla.title");
        } else if (columnName.equals("IS_FR_OVERDUE")) {
            resultStr = bundle.getString("sdp.reportcols.mod1.froverduestatus");
        } else if (columnName.equals("SERVICEID")) {
            resultStr = bundle.getString("sdp.request.serviceaffected");
        } else if (columnName.equals("IPADDRESS")) {
            resultStr = bundle.getString("sdp.request.history.ipaddress");
        } else if (columnName.equals("ATTACHMENT")) {
            resultStr = bundle.getString("sdp.common.attachments");
        } else if (columnName.equals("REQUESTERID")) {
            resultStr = bundle.getString("common.newrequester");
        } else if (columnName.equals("Chargeid")) {
            resultStr = bundle.getString("sdp.requests.respondedtime.worklog.worklogid");
        } else if (columnName.equals("RequestRespondedTime")) {
            resultStr = bundle.getString("sdp.requests.newrequest.respondeddate");
        } else if (columnName.equals("ISFCR")) {
            resultStr = bundle.getString("request.fcr");
        } else if (columnName.equals("POID")) {
            resultStr = bundle.getString("sdp.header.newpo");
        } else if (columnName.equals("PRID")) {
            resultStr = bundle.getString("common.purchase.request");
        } else if (columnName.equals("REOPENED")) {
            resultStr = bundle.getString("sdp.reports.request.reopenstatus");
        } else if (columnName.equals("IS_CATALOG_TEMPLATE")) {
            resultStr = bundle.getString("request.iscatalogtemplate");
        } else if (columnName.equals("NOTE")) {
            resultStr = bundle.getString("sdp.common.note");
        } else if (columnName.equals("ISOVERDUE")) {
            resultStr = bundle.getString("it360.troubleshoot.hdtickets.overdue.txt");
        } else if (columnName.equals("TECHAUTOASSIGN")) {
            resultStr = bundle.getString("sdp.admin.techautoassign");
        } else if (columnName.equals("RESPONDEDTIME")) {
            resultStr = bundle.getString("common.respondedtime");
        } else if (columnName.equals("RESOLUTION")) {
            resultStr = bundle.getString("common.resolution");
        } else if (columnName.equals("WORESOLUTIONATTACHMENT")) {
            resultStr = bundle.getString("sdp.requests.history.woresolution");
        } else if (columnName.equals("CREATEDTIME")) {
            resultStr = bundle.getString("sdp.change.createdtime");
        } else if (columnName.equals("EMAIL_CC")) {
            resultStr = bundle.getString("ae.contract.multiNotification.mailsToNotify");
        } else if (columnName.equals("SCRIPT")) {
            resultStr = bundle.getString("sdp.admin.scriptaction");
        } else if (serviceTemplateId != null) {
            HashMap sudfmap = WorkOrderUtil.getInstance().getServiceUDFAliasesMap(serviceTemplateId);
            if (sudfmap != null) {
                String saliasName = (String) sudfmap.get(columnName);
                if (saliasName != null) {
                    resultStr = saliasName;
                } else {
                    resultStr = columnName;
                }
            } else {
                resultStr = columnName;
            }
        } else {
            HashMap udfmap = WorkOrderUtil.getInstance().getUDFAliasesMap(false);
            if (udfmap != null) {
                String aliasName = (String) udfmap.get(columnName);
                if (aliasName != null) {
                    resultStr = aliasName;
                } else {
                    resultStr = columnName;
                }
            } else {
                resultStr = columnName;
            }
        }
        return resultStr;
    }

    /**
     * Per-column visibility check used by getHistoryDiff. In this class it returns true for every
     * column, so it drops nothing. It is public and not final, so an instance handed out by
     * getInstance may override it.
     */
    public Boolean checkMSPBillingContractViewPermission(String columnName) throws Exception {
        return true;
    }

    /**
     * Builds the diff list of one history row in two phases. First, each stored column diff goes
     * through createDiffObject, with requester-side filtering. Then entries are built from the
     * row's DESCRIPTION for operations that keep their details there. It returns null only for an
     * UPDATE row that ends with no entries, which makes iterateHistoryRowsForJson skip that row.
     */
    protected JSONArray getHistoryDiff(Iterator itr1, Row historyRow, SDResourceBundle bnd, SDRequestWrapper request) throws Exception {
        // operation is read before the loop, so renames that createDiffObject makes on the history
        // row do not change the branches taken below.
        String operation = (String) historyRow.get("OPERATION");
        String sdUserType = ServiceDeskUtil.getInstance().getUserType();
        JSONArray diffArray = new JSONArray();
        HashMap tempNameToDBName = WorkOrderUtil.getInstance().getTempNameToDBName();

        while (itr1.hasNext()) {
            Row row = (Row) itr1.next();
            // A diff row without a column name has nothing to label and is skipped before any
            // lookup.
            if (row.get("COLUMNNAME") == null) {
                continue;
            }
            String columnName = (String) row.get("COLUMNNAME");
            // Bookkeeping columns are never shown. Every column diff of an ONHOLDSCHEDULE row is
            // also skipped, because that row's single entry is built from its description further
            // down.
            if (columnName.equals("LASTUPDATEDTIME") || columnName.equals("EDITING_STATUS") || columnName.equals("ISAFTEROVERDUE") || operation.equals("ONHOLDSCHEDULE") || !checkMSPBillingContractViewPermission(columnName)) {
                continue;
            }
            JSONObject diffobj = createDiffObject(bnd, row, historyRow);
            // Non-technicians lose closure, note and first-call-resolution columns outright.
            // Columns known to the template mapping are kept only when they belong to the
            // request's template.
            if (!sdUserType.equals("Technician")) {
                if (columnName.equals("CLOSURECODEID") || columnName.equals("CLOSURECOMMENTS") || columnName.equals("NOTE") || columnName.equals("FCR") || columnName.equals("ISFCR")) {
                    diffobj = null;
                } else if (WorkOrderUtil.getInstance().getTempNameToDBName().containsKey(row.get("COLUMNNAME"))) {
                    // Requesters only see fields that are part of the request's template
                    String toBeChecked = columnName;
                    Long reqTmplId = 0L;
                    Boolean reqCat = false;
                    // The request id comes from the requestid parameter, not from the history row,
                    // and the personality is reloaded for every qualifying diff row.
                    String reqId = request.getParameter("requestid");
                    DataObject personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(reqId));
                    if (personalityDO != null && !personalityDO.isEmpty()) {
                        reqTmplId = (Long) personalityDO.getFirstValue("WorkOrder", "TEMPLATEID");
                        reqCat = (Boolean) personalityDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
                        Long serviceTempId = null;
                        Long requestTempId = null;
                        // Catalog requests carry a service template id and other requests a
                        // request template id; exactly one of the two is set.
                        if (reqCat) {
                            serviceTempId = reqTmplId;
                        } else {
                            requestTempId = reqTmplId;
                        }
                        // Template field sets use database names, so the column's template-side
                        // name is translated before the check.
                        if (tempNameToDBName.containsKey(columnName)) {
                            toBeChecked = (String) tempNameToDBName.get(columnName);
                        }
                        String udfName = WorkOrderUtil.getInstance().getUDFInternalName(columnName, serviceTempId);
                        Long templateID = requestTempId != null ? requestTempId : serviceTempId;
                        String templateName = WOTemplateUtil.getInstance().getTemplateName(new Long(templateID.longValue()));
                        Set templateFieldSet = WOTemplateUtil.getInstance().getTemplateFieldSet(templateName, sdUserType);
                        // A field missing from the template is hidden only when it is a system
                        // default field or a custom field. Example: a column absent from the
                        // template whose internal name contains "UDF" is removed; a non-system,
                        // non-custom column is kept.
                        if (!templateFieldSet.contains(toBeChecked) && (ServiceCatalogUtil.getInstance().checkSystemDefaultFieldNames(toBeChecked) || udfName.indexOf("UDF") >= 0)) {
                            diffobj = null;
                        }
                    }
                }
            }
            if (diffobj != null) {
                diffArray.put(diffobj);
            }
        }

        // Second phase: one shared entry object and string defaults of "null". The branches below
        // fill these for operations that keep their details in DESCRIPTION.
        JSONObject diffObject = new JSONObject();
        String fieldName = "null";
        String prev_value = "null";
        String curr_value = "null";
        String filter_entity = "null";
        Long userId = HdServiceDeskUtil.getInstance().getUserId();

        // A solution-association row yields one entry only when no column diffs exist. The message
        // selects the field label, the value is the solution id, and the filter entity is the
        // solution label.
        if (diffArray.length() <= 0 && historyRow.get("DESCRIPTION") != null && (operation.equals("SOLUTIONASSOCIATION") || operation.equals("SOLUTIONDISSOCIATION") || operation.equals("UPDATE_SOLUTIONASSOCIATION"))) {
            JSONObject solutionAssocJson = new JSONObject((String) historyRow.get("DESCRIPTION"));
            String solutionAssocMsg = (String) solutionAssocJson.get("message");
            if ("SOLUTIONTRIED_AND_COMMENTSADDED".equals(solutionAssocMsg)) {
                fieldName = bnd.getString("sdp.requests.history.association.commentsadded");
            } else if ("SOLUTIONTRIED".equals(solutionAssocMsg)) {
                fieldName = bnd.getString("common.triedsolution");
            } else if ("SOLUTIONAPPLIED".equals(solutionAssocMsg)) {
                fieldName = bnd.getString("common.solutionapplied");
            } else if ("REMOVEAPPLIEDSOLUTION".equals(solutionAssocMsg)) {
                fieldName = bnd.getString("common.removesolutionapplied");
            } else if ("REMOVETRIEDSOLUTION".equals(solutionAssocMsg)) {
                fieldName = bnd.getString("common.removetriedsolution");
            } else if ("UPDATECOMMENTS".equals(solutionAssocMsg)) {
                fieldName = bnd.getString("common.commentsupdated");
            }
            diffObject.put("field", fieldName);
            diffObject.put("current_value", solutionAssocJson.get("solutionID").toString());
            diffObject.put("previous_value", prev_value);
            diffObject.put("filter_entity", bnd.getString("sdp.header.newsolution"));
            diffArray.put(diffObject);
        } else if (operation.equals("ONHOLDSCHEDULE")) {
            JSONObject jsonObject = new JSONObject(historyRow.get("DESCRIPTION").toString().replaceAll("&quot;", "\""));
            if (!jsonObject.isNull("SCHEDULECANCEL")) {
                try {
                    curr_value = bnd.getString((String) jsonObject.get("SCHEDULECANCEL"));
                } catch (Exception ex) {
                    curr_value = (String) jsonObject.get("SCHEDULECANCEL");
                }
            }
            if (jsonObject.isNull("NOSCHEDULE")) {
                if (!jsonObject.isNull("STATUS") && !jsonObject.isNull("USER") && !jsonObject.isNull("SCHEDULEDTIME")) {
                    String statusName = (String) jsonObject.get("STATUS");
                    String scheduledTime = SDUtil.getTimeAsString(userId, (Long) jsonObject.get("SCHEDULEDTIME"), "N/A");
                    curr_value = bnd.getString("request.onholdschedulemessage", new Object[]{statusName, scheduledTime});
                }
            } else {
                curr_value = jsonObject.get("NOSCHEDULE").toString();
            }
            diffObject.put("field", fieldName);
            diffObject.put("current_value", curr_value);
            diffObject.put("previous_value", prev_value);
            diffObject.put("filter_entity", filter_entity);
            diffArray.put(diffObject);
        } else if (operation.equals("ACTION") || operation.equals("ACTION RESULT")) {
            if (isJSONValid(historyRow.get("DESCRIPTION").toString())) {
                JSONObject action_json = new JSONObject(historyRow.get("DESCRIPTION").toString());
                diffObject.put("field", action_json.get("OPERATION_INVOKE"));
                diffObject.put("current_value", action_json.get("NAME"));
                diffObject.put("previous_value", prev_value);
                diffObject.put("filter_entity", filter_entity);
                diffArray.put(diffObject);
                if (action_json.has("MESSAGE")) {
                    JSONObject msg_json = new JSONObject();
                    msg_json.put("field", "Message");
                    msg_json.put("current_value", action_json.get("MESSAGE"));
                    msg_json.put("previous_value", prev_value);
                    msg_json.put("filter_entity", filter_entity);
                    diffArray.put(msg_json);
                }
            } else {
                curr_value = historyRow.get("DESCRIPTION").toString();
                diffObject.put("field", fieldName);
                diffObject.put("current_value", curr_value);
                diffObject.put("previous_value", prev_value);
                diffObject.put("filter_entity", bnd.getString("sdp.header.newasset"));
                diffArray.put(diffObject);
            }
        } else if (operation.equals("ShareRequest")) {
            new StringBuffer();
            JSONObject shareHistoryJson = new JSONObject(historyRow.get("DESCRIPTION").toString());
            if (shareHistoryJson.optJSONObject("Added") != null) {
                JSONObject addedJson = shareHistoryJson.getJSONObject("Added");
                boolean allTech = false;
                boolean allUser = false;
                // user_scope entries "technician" and "requester" mark sharing with all
                // technicians or with all requesters.
                if (addedJson.has("user_scope")) {
                    JSONArray user_scope = addedJson.optJSONArray("user_scope");
                    for (int i = 0; i < user_scope.length(); i++) {
                        if (user_scope.get(i).equals("technician")) {
                            allTech = true;
                        } else if (user_scope.get(i).equals("requester")) {
                            allUser = true;
                        }
                    }
                }
                Iterator addKeys = addedJson.keys();
                while (addKeys.hasNext()) {
                    String key = (String) addKeys.next();
                    if (key.equals("user_scope")) {
                        continue;
                    }
                    JSONObject tempDiff = new JSONObject();
                    // When the all-technicians flag and a technicians list coexist, the flag's
                    // label is appended to the list as "$label" and the flag is cleared so no
                    // second entry is built below. Example: ["t1"] becomes ["t1","$label"], which
                    // prints as "t1","$label" once the brackets are cut off.
                    if (key.equals("technicians") && allTech) {
                        allTech = false;
                        JSONArray techArray = addedJson.optJSONArray("technicians");
                        techArray.put("$" + bnd.getString("sdp.request.share.alltechs"));
                        String value = techArray.toString();
                        fieldName = bnd.getString("request.requestsharewith", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, key, null)});
                        curr_value = value.substring(1, value.length() - 1);
                    } else if (key.equals("users") && allUser) {
                        allUser = false;
                        JSONArray userArray = addedJson.optJSONArray("users");
                        userArray.put("$" + bnd.getString("sdp.request.share.allrequester"));
                        String value = userArray.toString();
                        fieldName = bnd.getString("request.requestsharewith", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, key, null)});
                        curr_value = value.substring(1, value.length() - 1);
                    } else {
                        // Every other key must hold an array. The value is the array's JSON text
                        // without its outer brackets, so the items keep their quotes.
                        String value = addedJson.optJSONArray(key).toString();
                        fieldName = bnd.getString("request.requestsharewith", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, key, null)});
                        curr_value = value.substring(1, value.length() - 1);
                    }
                    tempDiff.put("field", fieldName);
                    tempDiff.put("current_value", curr_value);
                    tempDiff.put("previous_value", prev_value);
                    tempDiff.put("filter_entity", bnd.getString("sdp.request.share.title"));
                    diffArray.put(tempDiff);
                }
                // "all technicians" / "all requesters" scope without an explicit list
                if (allTech) {
                    fieldName = "null";
                    prev_value = "null";
                    curr_value = "null";
                    JSONObject tempDiff = new JSONObject();
                    String value = "\"$" + bnd.getString("sdp.request.share.alltechs") + "\"";
                    fieldName = bnd.getString("request.requestsharewith", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, "technicians", null)});
                    curr_value = value;
                    tempDiff.put("field", fieldName);
                    tempDiff.put("current_value", curr_value);
                    tempDiff.put("previous_value", prev_value);
                    tempDiff.put("filter_entity", bnd.getString("sdp.request.share.title"));
                    diffArray.put(tempDiff);
                }
                if (allUser) {
                    fieldName = "null";
                    prev_value = "null";
                    curr_value = "null";
                    JSONObject tempDiff = new JSONObject();
                    String value = "\"$" + bnd.getString("sdp.request.share.allrequester") + "\"";
                    fieldName = bnd.getString("request.requestsharewith", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, "users", null)});
                    curr_value = value;
                    tempDiff.put("field", fieldName);
                    tempDiff.put("current_value", curr_value);
                    tempDiff.put("previous_value", prev_value);
                    tempDiff.put("filter_entity", bnd.getString("sdp.request.share.title"));
                    diffArray.put(tempDiff);
                }
            }
            // Removed mirrors Added but uses the remove message key; here the per-entry strings
            // are reset on every pass.
            if (shareHistoryJson.optJSONObject("Removed") != null) {
                JSONObject removedJson = shareHistoryJson.getJSONObject("Removed");
                boolean allTech = false;
                boolean allUser = false;
                if (removedJson.has("user_scope")) {
                    JSONArray user_scope = removedJson.optJSONArray("user_scope");
                    for (int i = 0; i < user_scope.length(); i++) {
                        if (user_scope.get(i).equals("technician")) {
                            allTech = true;
                        } else if (user_scope.get(i).equals("requester")) {
                            allUser = true;
                        }
                    }
                }
                Iterator removeKeys = removedJson.keys();
                while (removeKeys.hasNext()) {
                    String key = (String) removeKeys.next();
                    if (key.equals("user_scope")) {
                        continue;
                    }
                    fieldName = "null";
                    prev_value = "null";
                    curr_value = "null";
                    JSONObject tempDiff = new JSONObject();
                    if (key.equals("technicians") && allTech) {
                        allTech = false;
                        JSONArray techArray = removedJson.optJSONArray("technicians");
                        techArray.put("$" + bnd.getString("sdp.request.share.alltechs"));
                        String value = techArray.toString();
                        fieldName = bnd.getString("request.requestshareremove", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, key, null)});
                        curr_value = value.substring(1, value.length() - 1);
                    } else if (key.equals("users") && allUser) {
                        allUser = false;
                        JSONArray userArray = removedJson.optJSONArray("users");
                        userArray.put("$" + bnd.getString("sdp.request.share.allrequester"));
                        String value = userArray.toString();
                        fieldName = bnd.getString("request.requestshareremove", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, key, null)});
                        curr_value = value.substring(1, value.length() - 1);
                    } else {
                        String value = removedJson.optJSONArray(key).toString();
                        fieldName = bnd.getString("request.requestshareremove", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, key, null)});
                        curr_value = value.substring(1, value.length() - 1);
                    }
                    tempDiff.put("field", fieldName);
                    tempDiff.put("current_value", curr_value);
                    tempDiff.put("previous_value", prev_value);
                    tempDiff.put("filter_entity", bnd.getString("sdp.request.share.title"));
                    diffArray.put(tempDiff);
                }
                if (allTech) {
                    fieldName = "null";
                    prev_value = "null";
                    curr_value = "null";
                    JSONObject tempDiff = new JSONObject();
                    String value = "\"$" + bnd.getString("sdp.request.share.alltechs") + "\"";
                    fieldName = bnd.getString("request.requestshareremove", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, "technicians", null)});
                    curr_value = value;
                    tempDiff.put("field", fieldName);
                    tempDiff.put("current_value", curr_value);
                    tempDiff.put("previous_value", prev_value);
                    tempDiff.put("filter_entity", bnd.getString("sdp.request.share.title"));
                    diffArray.put(tempDiff);
                }
                if (allUser) {
                    fieldName = "null";
                    prev_value = "null";
                    curr_value = "null";
                    JSONObject tempDiff = new JSONObject();
                    String value = "\"$" + bnd.getString("sdp.request.share.allrequester") + "\"";
                    fieldName = bnd.getString("request.requestshareremove", new Object[]{WorkOrderUtil.getInstance().resolveColumnName(bnd, "users", null)});
                    curr_value = value;
                    tempDiff.put("field", fieldName);
                    tempDiff.put("current_value", curr_value);
                    tempDiff.put("previous_value", prev_value);
                    tempDiff.put("filter_entity", bnd.getString("sdp.request.share.title"));
                    diffArray.put(tempDiff);
                }
            }
            // Comment changes show old and new text. The bundle's none label stands in for any
            // value that StringUtil's EqualsNULL accepts.
            if (shareHistoryJson.has("technician_comments")) {
                fieldName = "null";
                prev_value = "null";
                curr_value = "null";
                JSONObject tempDiff = new JSONObject();
                JSONObject tech_comments = shareHistoryJson.getJSONObject("technician_comments");
                String oldComment = tech_comments.getString("oldComment");
                String newComment = tech_comments.getString("newComment");
                if (StringUtil.getInstance().EqualsNULL(oldComment)) {
                    oldComment = bnd.getString("sdp.admin.requesterDef.none");
                }
                if (StringUtil.getInstance().EqualsNULL(newComment)) {
                    newComment = bnd.getString("sdp.admin.requesterDef.none");
                }
                fieldName = WorkOrderUtil.getInstance().resolveColumnName(bnd, "technician_comments", null);
                curr_value = newComment;
                prev_value = oldComment;
                tempDiff.put("field", fieldName);
                tempDiff.put("current_value", curr_value);
                tempDiff.put("previous_value", prev_value);
                tempDiff.put("filter_entity", bnd.getString("sdp.request.share.title"));
                diffArray.put(tempDiff);
            }
            if (shareHistoryJson.has("user_comments")) {
                fieldName = "null";
                prev_value = "null";
                curr_value = "null";
                JSONObject tempDiff = new JSONObject();
                JSONObject user_comments = shareHistoryJson.getJSONObject("user_comments");
                String oldComment = user_comments.getString("oldComment");
                String newComment = user_comments.getString("newComment");
                if (StringUtil.getInstance().EqualsNULL(oldComment)) {
                    oldComment = bnd.getString("sdp.admin.requesterDef.none");
                }
                if (StringUtil.getInstance().EqualsNULL(newComment)) {
                    newComment = bnd.getString("sdp.admin.requesterDef.none");
                }
                fieldName = WorkOrderUtil.getInstance().resolveColumnName(bnd, "user_comments", null);
                curr_value = newComment;
                prev_value = oldComment;
                tempDiff.put("field", fieldName);
                tempDiff.put("current_value", curr_value);
                tempDiff.put("previous_value", prev_value);
                tempDiff.put("filter_entity", bnd.getString("sdp.request.share.title"));
                diffArray.put(tempDiff);
            }
            if (diffObject.length() > 0) {
                diffArray.put(diffObject);
            }
        } else if (operation.equals("SCRIPT")) {
            // RESULT "success" or "failure", in any case, is localized; other results are shown as
            // stored. Business-rule runs get the rule id text and a result label in front of it.
            JSONObject scriptHistoryJSON = new JSONObject((String) historyRow.get("DESCRIPTION"));
            String result = scriptHistoryJSON.optString("RESULT");
            if (result.toLowerCase().equals("success")) {
                result = bnd.getString("sdp.admin.scriptaction.success");
            } else if (result.toLowerCase().equals("failure")) {
                result = bnd.getString("sdp.admin.scriptaction.failure");
            }
            String executionDetails = result;
            if ("BUSINESS_RULE_WORKFLOW".equals(scriptHistoryJSON.optString("OPERATION_INVOKE"))) {
                executionDetails = bnd.getString("sdp.admin.scriptaction.executed.businessruleid", new Object[]{scriptHistoryJSON.optString("ACTION_ID")}) + " " + bnd.getString("common.result") + " : " + result;
            }
            diffObject.put("field", bnd.getString("sdp.admin.scriptaction"));
            diffObject.put("current_value", executionDetails);
            diffObject.put("previous_value", "");
            diffObject.put("filter_entity", bnd.getString("sdp.admin.scriptaction"));
            diffArray.put(diffObject);
        } else if (diffArray.length() <= 0 && historyRow.get("DESCRIPTION") != null && !operation.equals("TECHNICIANMARKING") && !operation.equals("REPLY") && !operation.equals("CHAT_CONVERSATION") && !operation.equals("CHAT_CREATE") && !operation.equals("CREATE")) {
            String desc = (String) historyRow.get("DESCRIPTION");
            if (operation.equals("FCR")) {
                // FCR rows are compared with the localized "marked" text, so the description must
                // have been stored in the current user's language for the marked message to
                // appear.
                if (desc.equals(bnd.getString("sdp.requests.viewrequest.fcrmarked"))) {
                    curr_value = bnd.getString("sdp.requests.viewrequest.fcrmarksuccessmsg");
                } else {
                    curr_value = bnd.getString("sdp.requests.viewrequest.fcrunmarksuccessmsg");
                }
            } else if (operation.equals("REQAPPROVAL")) {
                fieldName = bnd.getString("sdp.request.approval.submission") + " " + bnd.getString("sdp.project.history.to");
                curr_value = desc;
                filter_entity = bnd.getString("sdp.change.changedetails.approval");
            } else if (operation.equals("REQAPPROVALERROR")) {
                fieldName = bnd.getString("sdp.approvalRestriction.invalidEmail");
                curr_value = desc;
                filter_entity = bnd.getString("sdp.change.changedetails.approval");
            } else if (operation.equals("ApprovalReminder")) {
                fieldName = bnd.getString("sdp.approval.reminder.request.history.sent");
                curr_value = desc;
                filter_entity = bnd.getString("sdp.change.changedetails.approval");
            } else if (operation.equals("Approve")) {
                fieldName = bnd.getString("sdp.purchase.printpreview.approvedby");
                curr_value = desc;
                filter_entity = bnd.getString("sdp.change.changedetails.approval");
            } else if (operation.equals("Reject")) {
                fieldName = bnd.getString("sdp.puchase.POStatusChange.title6");
                curr_value = desc;
                filter_entity = bnd.getString("sdp.change.changedetails.approval");
            } else if (operation.equals("RESENDAPPROVAL")) {
                fieldName = bnd.getString("sdp.request.approval.submission") + " " + bnd.getString("sdp.project.history.to");
                curr_value = desc;
                filter_entity = bnd.getString("sdp.change.changedetails.approval");
            } else if (operation.equals("DELETEAPPROVAL")) {
                fieldName = bnd.getString("sdp.request.approval.submission") + " " + bnd.getString("sdp.project.history.to");
                curr_value = desc;
                filter_entity = bnd.getString("sdp.change.changedetails.approval");
            } else if (operation.equals("REQ_CONVER")) {
                // For a conversation, the description fills the message text and the value is the
                // requestid parameter.
                fieldName = bnd.getString("sdp.request.conversation.history.message", new Object[]{desc});
                curr_value = request.getParameter("requestid");
            } else if (operation.equals("MERGEWITH") || operation.equals("DELETEREQUESTDEPENDENCY") || operation.equals("ADDREQUESTDEPENDENCY") || operation.equals("EDITORCHANGED")) {
                curr_value = desc;
            } else if (operation.equals("SPLIT") || operation.equals("SPLITTEDFROM")) {
                // Split rows keep the other request's id as the last space-separated word.
                // Example: "split into 1045" gives "1045".
                String[] val = StringUtil.getInstance().makeStringArray(StringUtil.getInstance().makeVector(desc, " "));
                curr_value = val[val.length - 1];
            } else if (operation.equals("STOPTIMER")) {
                // The comma-separated parts of the description become the message arguments.
                // Example: "a,b" fills {0} with a and {1} with b.
                String[] values = StringUtil.getInstance().makeStringArray(StringUtil.getInstance().makeVector(desc, ","));
                curr_value = bnd.getString("sdp.request.approval.timer.stop", values);
            } else if (operation.equals("STARTTIMER")) {
                String[] values = StringUtil.getInstance().makeStringArray(StringUtil.getInstance().makeVector(desc, ","));
                curr_value = bnd.getString("sdp.request.approval.timer.start", values);
            } else if ("ONBEHALFOF".equals(operation)) {
                fieldName = bnd.getString("sdp.requests.history.reqcreatedonbehalfof");
                curr_value = WorkOrderUtil.getInstance().resolveColumnValue(bnd, "OPERATIONOWNERID", historyRow.get("OPERATIONOWNERID").toString(), null);
            } else if ("FR_SLA".equals(operation)) {
                // The SLA JSON supplies LEVEL for the elapsed message and MAILUSER for the mail
                // notice; the two are joined by HTML line breaks.
                JSONObject frSLAJSON = new JSONObject(desc.replaceAll("&quot;", "\""));
                curr_value = bnd.getString("sdp.request.firstresponseElapsed", new Object[]{frSLAJSON.getString("LEVEL")});
                curr_value = curr_value + "<br><br>";
                curr_value = curr_value + bnd.getString("sdp.request.escation.mailsentto", new Object[]{frSLAJSON.getString("MAILUSER")});
            } else if ("SLA".equals(operation)) {
                JSONObject frSLAJSON = new JSONObject(desc.replaceAll("&quot;", "\""));
                curr_value = bnd.getString("sdp.request.resolutionElapsed", new Object[]{frSLAJSON.getString("LEVEL")});
                curr_value = curr_value + "<br><br>";
                curr_value = curr_value + bnd.getString("sdp.request.escation.mailsentto", new Object[]{frSLAJSON.getString("MAILUSER")});
            } else if ("UPDATE".equals(operation)) {
                // An UPDATE reaching this branch had all its column diffs dropped. If one of them
                // was ASSIGNEDTIME, the field and value are blanked, and the appended entry keeps
                // the row from returning null.
                Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), new Long(((Long) historyRow.get("HISTORYID")).longValue()), QueryConstants.EQUAL);
                DataObject dob = DBUtilities.getInstance().getRows("WorkOrderHistoryDiff", c);
                Iterator itr = dob.getRows("WorkOrderHistoryDiff", c);
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    if (row.get("COLUMNNAME").equals("ASSIGNEDTIME")) {
                        fieldName = "";
                        curr_value = "";
                    }
                }
            } else {
                // Other operations use the operation name as a column name, so getFieldName either
                // maps it to a label or returns it unchanged.
                fieldName = getFieldName(bnd, operation, null);
                curr_value = desc;
            }
            diffObject.put("field", fieldName);
            diffObject.put("current_value", curr_value);
            diffObject.put("previous_value", prev_value);
            diffObject.put("filter_entity", filter_entity);
            if (diffObject != null) {
                diffArray.put(diffObject);
            }
        } else if (operation.equals("CI_SET_TO_NULL")) {
            diffObject.put("field", fieldName);
            diffObject.put("current_value", curr_value);
            diffObject.put("previous_value", prev_value);
            diffObject.put("filter_entity", bnd.getString("sdp.header.newasset"));
            diffArray.put(diffObject);
        }

        if (diffArray.length() <= 0 && operation.equals("UPDATE")) {
            return null;
        }
        return diffArray;
    }

    /**
     * Converts one stored column diff into a {field, current_value, previous_value, filter_entity}
     * entry, or returns null when the change is hidden or has nothing to show. Ids are resolved
     * through WorkOrderUtil, time columns go through the user's time format, and long text is
     * referenced by diff id. It also renames the history row's OPERATION for note and attachment
     * changes.
     */
    private JSONObject createDiffObject(SDResourceBundle bnd, Row row, Row historyRow) throws Exception {
        JSONObject diffObject = new JSONObject();
        String operation = (String) historyRow.get("OPERATION");
        String columnName = row.get("COLUMNNAME") != null ? (String) row.get("COLUMNNAME") : "null";
        String fieldName = columnName;
        String curr_value = "";
        String prev_value = "";
        String filter_entity = "null";
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        String sdUserType = ServiceDeskUtil.getInstance().getUserType();
        // Columns whose stored values are epoch milliseconds and are formatted for the user below.
        List time_operations = Arrays.asList(new String[]{"Ts_starttime", "Ts_endtime", "COMPLETEDTIME", "LAST_TECH_UPDATE", "UDF_DATE", "GUDF_DATE", "RESPONDEDTIME", "RESOLVEDTIME", "DUEBYTIME", "FR_DUETIME", "OPERATIONTIME", "ASSIGNEDTIME", "CREATEDTIME", "STARTTIME", "RequestRespondedTime"});

        // Long text is not inlined; the value is this diff row's HISTORYDIFFID instead of the text
        // itself.
        if (columnName.equals("RESOLUTION") || columnName.equals("FULLDESCRIPTION") || columnName.equals("Description")) {
            curr_value = row.get("HISTORYDIFFID").toString();
            if (columnName.equals("RESOLUTION")) {
                filter_entity = bnd.getString("common.resolution");
            }
        } else if (columnName.equals("NOTE")) {
            curr_value = row.get("HISTORYDIFFID").toString();
            // Renaming the operation here makes the entry read as a note change for
            // getOperationName, getClassName and isTechnician, which hides NOTES* rows from
            // non-technicians.
            if (operation.equals("CREATE")) {
                historyRow.set("OPERATION", "NOTESCREATED");
            } else if (operation.equals("DELETE")) {
                historyRow.set("OPERATION", "NOTESDELETED");
            } else if (operation.equals("UPDATE")) {
                historyRow.set("OPERATION", "NOTESUPDATE");
            }
            filter_entity = bnd.getString("sdp.common.note");
        } else if (operation.equals("LINKREQUESTFROM") || operation.equals("LINKREQUESTTO") || operation.equals("DELINKREQUESTTO") || operation.equals("DELINKREQUESTFROM")) {
            // Link changes keep the raw stored values, with a "null" label.
            fieldName = "null";
            if (row.get("PREV_VALUE") != null) {
                prev_value = (String) row.get("PREV_VALUE");
            }
            if (row.get("CURRENT_VALUE") != null) {
                curr_value = (String) row.get("CURRENT_VALUE");
            }
        } else if (operation.equals("UPDATE_CONVTYPE") || operation.equals("UPDATE_NOTIFYTYPE")) {
            // Only technicians see visibility changes. A PREV_VALUE of "0" reads as private
            // changed to public, and any other value reads as public changed to private.
            if (!sdUserType.equals("Technician")) {
                return null;
            }
            fieldName = "";
            if (operation.equals("UPDATE_CONVTYPE")) {
                fieldName = bnd.getString("request.conversationid");
            } else {
                fieldName = bnd.getString("request.notificationid");
            }
            Long historyId = (Long) row.get("HISTORYID");
            String isPublic = row.get("PREV_VALUE").toString();
            if (isPublic.equals("0")) {
                prev_value = bnd.getString("sdp.dashboard.common.private");
                curr_value = bnd.getString("sdp.dashboard.common.public");
            } else {
                prev_value = bnd.getString("sdp.dashboard.common.public");
                curr_value = bnd.getString("sdp.dashboard.common.private");
            }
        } else if (operation.equals("ASSIGN")) {
            fieldName = "null";
            // Assignment values are resolved from ids to display text under the same column name.
            curr_value = WorkOrderUtil.getInstance().resolveColumnValue(bnd, columnName, row.get("CURRENT_VALUE"), null);
            prev_value = WorkOrderUtil.getInstance().resolveColumnValue(bnd, columnName, row.get("PREV_VALUE"), null);
        } else if (columnName.equals("TIMESPENTONREQ")) {
            if (row.get("PREV_VALUE") != null) {
                WorkOrderUtil.getInstance();
                // Time-spent values are stored as numbers and shown through WorkOrderUtil's
                // display formatting.
                prev_value = WorkOrderUtil.getDisplayTime(new Long(row.get("PREV_VALUE").toString()));
            }
            if (row.get("CURRENT_VALUE") != null) {
                WorkOrderUtil.getInstance();
                curr_value = WorkOrderUtil.getDisplayTime(new Long(row.get("CURRENT_VALUE").toString()));
            }
        } else {
            // Assignment time changes from or to an empty value are not shown
            if (columnName.equals("ASSIGNEDTIME") && (row.get("PREV_VALUE") == null || Long.parseLong(row.get("PREV_VALUE").toString()) == 0L || row.get("CURRENT_VALUE") == null || Long.parseLong(row.get("CURRENT_VALUE").toString()) == 0L)) {
                return null;
            }
            // Each side is formatted only when it is not null, "null", "-" or empty; a skipped
            // side stays empty and later prints as "null". REQHOLD's STARTTIME keeps both sides
            // empty with a "null" label, so the final check below can drop it.
            if (time_operations.contains(columnName)) {
                if (operation.equals("REQHOLD") && columnName.equals("STARTTIME")) {
                    fieldName = "null";
                } else {
                    if (row.get("PREV_VALUE") != null && !row.get("PREV_VALUE").toString().equals("null") && !row.get("PREV_VALUE").toString().equals("-") && !row.get("PREV_VALUE").toString().isEmpty()) {
                        ServiceDeskUtil.getInstance();
                        prev_value = ServiceDeskUtil.getTimeAsString(userId, Long.valueOf(Long.parseLong(row.get("PREV_VALUE").toString())), "");
                    }
                    if (row.get("CURRENT_VALUE") != null && !row.get("CURRENT_VALUE").toString().equals("null") && !row.get("CURRENT_VALUE").toString().equals("-") && !row.get("CURRENT_VALUE").toString().isEmpty()) {
                        ServiceDeskUtil.getInstance();
                        curr_value = ServiceDeskUtil.getTimeAsString(userId, Long.valueOf(Long.parseLong(row.get("CURRENT_VALUE").toString())), "");
                    }
                }
            } else if (operation.equals("TECHNICIANMARKING")) {
                // CURRENT_VALUE holds JSON whose data is either an object or an array, in which
                // case the first element is used. USER becomes the label, and FROM and TO are
                // formatted as times. Any parse or cast failure is logged, and the entry keeps
                // whatever was set before it.
                fieldName = "null";
                try {
                    JSONObject jsonObject = new JSONObject(row.get("CURRENT_VALUE").toString().replaceAll("&quot;", "\""));
                    if (jsonObject.has("data") && jsonObject.get("data") != null) {
                        JSONObject json = new JSONObject();
                        if (jsonObject.optJSONObject("data") != null) {
                            json = new JSONObject(jsonObject.get("data").toString());
                        } else if (jsonObject.optJSONArray("data") != null) {
                            json = ((JSONArray) jsonObject.get("data")).getJSONObject(0);
                        }
                        fieldName = String.valueOf(json.get("USER"));
                        prev_value = SDUtil.getTimeAsString(userId, Long.valueOf(((Long) json.get("FROM")).longValue()), "N/A");
                        curr_value = SDUtil.getTimeAsString(userId, Long.valueOf(((Long) json.get("TO")).longValue()), "N/A");
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while getting Technician marking details{0}", e);
                }
            } else if (columnName.contains("ID")) {
                if (row.get("CURRENT_VALUE") != null) {
                    curr_value = WorkOrderUtil.getInstance().resolveColumnValue(bnd, fieldName, row.get("CURRENT_VALUE"), null);
                }
                if (row.get("PREV_VALUE") != null) {
                    prev_value = WorkOrderUtil.getInstance().resolveColumnValue(bnd, fieldName, row.get("PREV_VALUE"), null);
                }
            } else {
                // Plain values fall back to the encrypted column when the clear column is null,
                // and are shown as stored.
                if (row.get("CURRENT_VALUE") != null) {
                    curr_value = row.get("CURRENT_VALUE").toString();
                } else if (row.get("CURRENT_ENCRYPTED_VALUE") != null) {
                    curr_value = row.get("CURRENT_ENCRYPTED_VALUE").toString();
                }
                if (row.get("PREV_VALUE") != null) {
                    prev_value = row.get("PREV_VALUE").toString();
                } else if (row.get("PREV_ENCRYPTED_VALUE") != null) {
                    prev_value = row.get("PREV_ENCRYPTED_VALUE").toString();
                }
            }
        }

        // Post-processing sets labels and filter entities by operation, regardless of which column
        // branch ran above.
        if (operation.equals("ASSOCIATE_SR")) {
            fieldName = bnd.getString("common.purchase.request");
        } else if (operation.contains("worklog")) {
            fieldName = ProjectHistoryUtils.getInstance().getHistoryAttributeI18N(operation, fieldName, null, bnd);
            filter_entity = bnd.getString("sdp.requests.common.worklog");
        } else if (operation.contains("task")) {
            filter_entity = bnd.getString("sdp.header.newtask");
        } else if (operation.equals("CI_ASSOCIATED") || operation.equals("CI_DETACHED") || operation.equals("CI_SET_TO_NULL")) {
            filter_entity = bnd.getString("sdp.header.newasset");
        }
        // A CREATE with an ATTACHMENT column is relabeled ATT_ADD, which switches the entry's
        // operation name and icon to the attachment ones.
        if (operation.equals("CREATE") && columnName.equals("ATTACHMENT")) {
            historyRow.set("OPERATION", "ATT_ADD");
        }
        // Drops the entry when its label resolves to "null" and both values are empty.
        if (getFieldName(bnd, fieldName, null) == "null" && curr_value.isEmpty() && prev_value.isEmpty()) {
            return null;
        }
        diffObject.put("field", getFieldName(bnd, fieldName, null));
        // Empty sides are sent as the string "null", matching the placeholders that getHistoryDiff
        // uses.
        diffObject.put("current_value", !curr_value.isEmpty() ? curr_value : "null");
        diffObject.put("previous_value", !prev_value.isEmpty() ? prev_value : "null");
        diffObject.put("filter_entity", filter_entity);
        return diffObject;
    }

    /**
     * Returns true only for text that parses as a JSON object; a JSON array or plain text gives
     * false.
     */
    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
            return true;
        } catch (JSONException ex) {
            return false;
        }
    }

	/**
	 * The text of a detail of a workflow's history entry ({"value_key", "value_params"}): the
	 * message of its key with its params, else its params (each looked up as a key) joined; the
	 * raw key or params where the bundle has none.
	 */
	public String getDisplayValueFromHistoryJSON(org.json.JSONObject detailJSON, SDResourceBundle bnd)
	{
		// optJSONArray returns null when value_params is missing or is not an array, and that
		// selects the key-only lookup.
		org.json.JSONArray params = detailJSON.optJSONArray("value_params");
		if (detailJSON.has("value_key") && !detailJSON.isNull("value_key"))
		{
			String key = detailJSON.getString("value_key");
			try
			{
				// The params become message arguments in order. Example: key k with ["3"] fills
				// {0} with 3.
				return params == null ? bnd.getString(key) : bnd.getString(key, params.toList().toArray());
			}
			catch (java.util.MissingResourceException e)
			{
				// When the key is missing and params exist, the params come back as JSON array
				// text with brackets and quotes, such as ["3"].
				return params == null ? key : params.toString();
			}
		}
		StringBuilder text = new StringBuilder();
		// With no key and no params, the loop does not run and an empty string is returned.
		for (int i = 0; params != null && i < params.length(); i++)
		{
			String param = String.valueOf(params.get(i));
			// Parts are joined with ", ". Example: ["a","b"], where only a is a bundle key, gives
			// "<text of a>, b".
			if (text.length() > 0)
			{
				text.append(", ");
			}
			try
			{
				text.append(bnd.getString(param));
			}
			catch (java.util.MissingResourceException e)
			{
				text.append(param);
			}
		}
		return text.toString();
	}
}
