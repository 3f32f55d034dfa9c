/*
 * Serves the v3 API's conversation views of a request: emails from the Conversation table,
 * notifications, and notes, both as sorted pages and as single items. For a list, getInputJSON
 * turns the request input into paging and filter flags. Each source is queried sorted by its date
 * and capped at start_index + row_count rows. sortVector merges the sources by time, the page is
 * cut out, and getDetailsJSON maps each row to JSON before setOutput writes list_info and the data
 * to the SDPAPIForm. For a single item, one row is loaded with its description and recipients;
 * non-technicians are refused non-public items through a ServiceDeskException that handleException
 * turns into a message.
 */
package com.calvodex.servicedesk.sdpapi.v3.util.conversation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.request.RequestV3APIUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton: the constructor is private and the one instance is built in the static block, so
 * callers reach it only through getInstance, which also sets msgUtil.
 */
public class ConversationAPIUtil
{

    private static final Logger LOGGER = Logger.getLogger(ConversationAPIUtil.class.getName());

    /**
     * Created once in the static block and returned by getInstance.
     */
    private static ConversationAPIUtil conversationAPIUtil = null;
    /**
     * Used by the output and error helpers; it is assigned only in getInstance, so it is set
     * before any instance method can run.
     */
    private static MessageUtil msgUtil = null;
    /**
     * Maps NOTIFICATIONTYPE codes stored in the database to the type names shown to clients;
     * getDetailsJSON lowercases any code that is not listed here.
     */
    private static HashMap allowedNotificationType = null;
    /**
     * Reverse of allowedNotificationType for client type names, used by getNotificationDetails to
     * turn a client type back into the stored code; it has no entry for system_notification.
     */
    private static HashMap clientToDBMap = null;

    public static final String ID = "id";
    /**
     * The output key for a conversation's or notification's time; it is also reported as the
     * list_info sort_field.
     */
    public static final String CREATED_TIME = "sent_time";
    public static final String HAS_ATTACHMENTS = "has_attachments";
    public static final String IS_PUBLIC = "show_to_requester";

    public static final String TYPE = "type";
    public static final String PERFORMED_BY = "performed_by";
    public static final String PERFORMED_TIME = "performed_time";
    public static final String TITLE = "title";
    public static final String REQUEST_ID = "merged_request_id";

    public static final String FROM = "from";
    /**
     * TO and CC are values of the TO_CC_BCC recipients column, while TO_ADDRESS and CC_ADDRESS are
     * the JSON keys the addresses are written under.
     */
    public static final String TO = "TO";
    public static final String CC = "CC";
    public static final String TO_ADDRESS = "to";
    public static final String CC_ADDRESS = "cc";
    public static final String DESCRIPTION = "description";
    public static final String URL = "content_url";
    public static final String ATTACHMENTS = "attachments";
    public static final String SIZE = "size";
    public static final String FILE_NAME = "file_name";
    /**
     * Holds the same key text as URL; getDetailsJSON writes the built link under it.
     */
    private static final String CONTENT_URL = "content_url";

    public static final String ATTACHMENT_URL = "/api/v3/attachments/";
    public static final String REQUEST_GET_URL = "/api/v3/requests/";
    private static final String SYS_NOTIFICATION = "system_notification";

    public static final String REQ_CONVERSATION = "conversation";
    public static final String REQ_CONVERSATIONS = "conversations";
    public static final String REQ_NOTIFICATIONS = "notifications";
    public static final String REQUEST_CONVERSATION = "Conversation";
    public static final String REQUEST_NOTIFICATIONS = "Notifications";

    public static final String LIST_INFO = "list_info";
    /**
     * These list_info keys also name the fields of the condition JSON that getInputJSON builds and
     * that the query and paging helpers read.
     */
    public static final String START = "start_index";
    public static final String ROW = "row_count";
    private static final String INCLUDE_TOTAL = "get_total_count";
    private static final String TOTAL = "total_count";
    private static final String HAS_MORE = "has_more_rows";

    public static final String SORT_ORDER = "sort_order";
    public static final String ASC = "asc";
    public static final String DESC = "desc";
    public static final String INCLUDE_SYS_NOTIFICATIONS = "system_notifications";
    public static final String INCLUDE_NOTES = "notes";
    public static final String INCLUDE_EMAIL = "email";

    public static final String REQ_NOTIFICATION = "notification";
    public static final String NOTE = "note";

    static {
        conversationAPIUtil = new ConversationAPIUtil();
        allowedNotificationType = new HashMap();
        allowedNotificationType.put("REQREPLY", "request_reply");
        allowedNotificationType.put("REQFORWARD", "request_forward");
        allowedNotificationType.put("REQTECH", "request_tech_reply");
        allowedNotificationType.put("REQ_APPROVAL", "request_approval");
        allowedNotificationType.put("RESEND", "request_resend");
        // SYSTEM has no reverse entry in clientToDBMap, so a client type of system_notification
        // passes through unchanged and getNotificationSQL matches it by the system user as sender
        // instead of by type code.
        allowedNotificationType.put("SYSTEM", "system_notification");

        clientToDBMap = new HashMap();
        clientToDBMap.put("request_reply", "REQREPLY");
        clientToDBMap.put("request_forward", "REQFORWARD");
        clientToDBMap.put("request_tech_reply", "REQTECH");
        clientToDBMap.put("request_approval", "REQ_APPROVAL");
        clientToDBMap.put("request_resend", "RESEND");
    }

    private ConversationAPIUtil() {
        super();
    }

    /**
     * Refreshes msgUtil on every call before handing back the shared instance.
     */
    public static ConversationAPIUtil getInstance() {
        msgUtil = MessageUtil.getInstance();
        return conversationAPIUtil;
    }

    /**
     * Returns one page of a request's notifications, plus emails and notes when the input asks for
     * them, merged by time; it is sorted newest first unless ascending order is asked for. For
     * example, with start_index 3 and row_count 2, the merge stops at 4 rows, the list is trimmed
     * to 4, and rows 3 and 4 become JSON. On a ServiceDeskException, the error is written to
     * apiForm and the method returns null. Any other exception is printed and swallowed, also
     * returning null.
     */
    public List getAllConversationDetails(Long requestId, SDPAPIForm apiForm, boolean isTech) throws Exception
    {
        List sortedVector = null;

        try {
            JSONObject inputCrit = getInputJSON(apiForm);

            Vector notesVec, convVec;
            // Both start as one shared empty vector; a source that is asked for gets its own
            // vector from getRows.
            notesVec = convVec = new Vector();

            // Notifications are always fetched. System-sent ones are kept or dropped in the query
            // according to the system_notifications flag.
            DataObject notificationDO = getNotificationDO(requestId, null, isTech, inputCrit, null);
            Vector notificationVec = getRows(notificationDO, "Notification");

            if (inputCrit.getBoolean(INCLUDE_EMAIL)) {
                DataObject convDO = getConversationDO(requestId, null, isTech, inputCrit);
                convVec = getRows(convDO, "Conversation");
            }

            if (inputCrit.getBoolean(INCLUDE_NOTES)) {
                DataObject noteDO = getNoteDO(requestId, null, isTech, inputCrit);
                notesVec = getRows(noteDO, "Notes");
            }

            // start_index is 1-based, so row_count + start_index - 1 is the position of the last
            // row on the page.
            Long startIndex = inputCrit.getLong(START);
            Long rowCount = inputCrit.getLong(ROW);

            Vector resultVector = sortVector(convVec, notificationVec, notesVec, (rowCount + startIndex - 1),
                    inputCrit.getBoolean(SORT_ORDER));
            // sortVector can add up to two rows past its limit when times tie, so the result is
            // cut back to the page's last position.
            resultVector.setSize(Math.min(resultVector.size(), (int) (rowCount + startIndex - 1)));

            int resultSize = resultVector.size();

            if (resultSize > 0) {
                // Rows before startIndex are skipped by getListAsJSON, and each row's JSON gets a
                // content_url built from requestId.
                sortedVector = getListAsJSON(resultVector, startIndex.intValue(), requestId);
            }
            else {
                sortedVector = new Vector();
            }

            // The count covers only the fetched rows, and each query limits itself to start_index
            // + row_count rows.
            int totalCount = convVec.size() + notificationVec.size() + notesVec.size();
            boolean hasMore = totalCount > resultSize;

            // Puts has_more_rows and the real row_count into inputCrit before it becomes
            // list_info.
            setOutput(sortedVector, totalCount, hasMore, inputCrit, REQ_CONVERSATIONS, apiForm);
            LOGGER.log(Level.FINE, "allConversationList::::::::: " + sortedVector);
        }
        catch (ServiceDeskException sde) {
            handleException(sde, requestId);
            msgUtil.handleServiceDeskException(apiForm, sde);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return sortedVector;
    }

    /**
     * Converts rows from the 1-based position limit to the end; with limit 3 and five rows, rows
     * at indexes 2, 3 and 4 are converted.
     */
    private List getListAsJSON(List result, int limit, Long woID) throws Exception
    {
        List jsonList = new Vector();

        for (int i = limit - 1; i < result.size(); i++) {
            Row row = (Row) result.get(i);
            jsonList.add(getDetailsJSON(row, woID));
        }

        return jsonList;
    }

    /**
     * Copies paging and sort information from the condition JSON into the form's list_info;
     * setOutput must have set row_count first.
     */
    private void setListInfo(JSONObject output, SDPAPIForm apiForm) throws Exception
    {
        JSONObject listInfo = new JSONObject();

        Long row = output.getLong(ROW);
        // An empty page reports start_index 0 instead of the requested start.
        if (new Long(0).equals(row)) {
            listInfo.put(START, row);
        }
        else {
            listInfo.put(START, output.get(START));
        }
        listInfo.put(ROW, row);

        // has_more_rows is present only when setOutput found data.
        if (output.has(HAS_MORE)) {
            listInfo.put(HAS_MORE, output.getBoolean(HAS_MORE));
        }
        listInfo.put("sort_field", CREATED_TIME);

        Boolean isAsc = output.getBoolean(SORT_ORDER);

        if (isAsc) {
            listInfo.put(SORT_ORDER, ASC);
        }
        else {
            listInfo.put(SORT_ORDER, DESC);
        }

        apiForm.setListInfoJson(listInfo);
    }

    /**
     * Builds the common JSON for a Conversation, Notes or Notification row. Conversations and
     * notifications report from, sent_time and has_attachments, while notes report performed_by
     * and performed_time. Any other table throws. A content_url is added only when woId is given,
     * which the list paths do and the detail paths do not.
     */
    private JSONObject getDetailsJSON(Row row, Long woId) throws Exception
    {
        JSONObject detailJSON = new JSONObject();

        Long id;
        Boolean isPublic;
        Long createdTime;
        Boolean hasAttachment;
        Long fromId;
        String tableName = row.getTableName();
        String type;

        if (tableName.equals(REQUEST_CONVERSATION)) {
            createdTime = (Long) row.get("CREATEDTIME");
            isPublic = (Boolean) row.get("ISPUBLIC");
            id = (Long) row.get("CONVERSATIONID");
            type = REQ_CONVERSATION;
            hasAttachment = (Boolean) row.get("HASATTACHMENT");
            fromId = (Long) row.get("REQUESTERID");

            detailJSON.put(FROM, fromId);
            detailJSON.put(CREATED_TIME, createdTime);
            detailJSON.put(HAS_ATTACHMENTS, hasAttachment);
        }
        else if (tableName.equals("Notes")) {
            // Notes carry no attachment flag here, so false is assumed.
            hasAttachment = false;
            createdTime = (Long) row.get("NOTESDATE");
            isPublic = (Boolean) row.get("ISPUBLIC");
            id = (Long) row.get("NOTESID");
            fromId = (Long) row.get("USERID");
            type = "notes";

            detailJSON.put(PERFORMED_BY, fromId);
            detailJSON.put(PERFORMED_TIME, createdTime);
        }
        else if (tableName.equals("Notification")) {
            createdTime = (Long) row.get("NOTIFICATIONDATE");
            isPublic = (Boolean) row.get("ISPUBLIC");
            id = (Long) row.get("NOTIFICATIONID");

            hasAttachment = (Boolean) row.get("HASATTACHMENT");
            // A null HASATTACHMENT value is reported as false.
            if (hasAttachment == null) {
                hasAttachment = false;
            }
            String typeInDB = (String) row.get("NOTIFICATIONTYPE");
            Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();

            fromId = (Long) row.get("SENDERID");

            // Known codes such as REQREPLY become request_reply; any other code is only
            // lowercased.
            if (allowedNotificationType.containsKey(typeInDB)) {
                type = (String) allowedNotificationType.get(typeInDB);
            }
            else {
                type = typeInDB.toLowerCase();
            }

            // A notification sent by the system user is typed system_notification whatever its
            // stored code.
            if (systemUser.equals(fromId)) {
                type = SYS_NOTIFICATION;
            }

            detailJSON.put(FROM, fromId);
            detailJSON.put(CREATED_TIME, createdTime);
            detailJSON.put(HAS_ATTACHMENTS, hasAttachment);
        }
        else {
            throw new Exception("No matching tables");
        }

        detailJSON.put(ID, id);
        detailJSON.put(IS_PUBLIC, isPublic);
        detailJSON.put(TYPE, type);

        // Detail calls pass null here, so single items carry no content_url.
        if (woId != null) {
            String contentURL = getURL(id, woId, type);
            detailJSON.put(CONTENT_URL, contentURL);
        }

        return detailJSON;
    }

    /**
     * Builds a link to an item under its request. With woId 5 and id 9, a note gives
     * /api/v3/requests/5/notes/9. Any other type, conversations included, gives
     * /api/v3/requests/5/notifications/9?INPUT_DATA={'type':'request_reply'}, using that type's
     * name.
     */
    private String getURL(Long id, Long woId, String type) throws Exception {
        StringBuffer urlBuff = new StringBuffer(REQUEST_GET_URL);
        urlBuff.append(woId).append("/");

        if ("notes".equals(type)) {
            urlBuff.append("notes").append("/").append(id);
        }
        else {
            urlBuff.append(REQ_NOTIFICATIONS).append("/").append(id).append("?INPUT_DATA=");
            urlBuff.append("{'").append(TYPE).append("':'").append(type).append("'}");
        }

        return urlBuff.toString();
    }

    /**
     * Three-way merge by time of lists that their queries already sorted in the same direction.
     * Each pass reads the head time of each list, takes the earliest time (or the latest when
     * descending), and moves every list whose head has exactly that time. It stops once endIndex
     * rows are gathered or all lists are used up.
     */
    private Vector sortVector(Vector convIdList, Vector notifList, Vector notesList, Long endIndex, boolean isAsc)
    {
        Vector resultVector = new Vector();

        int startIndex = 0;
        Long convTime = null;
        Long notifTime = null;
        Long noteTime = null;
        int convIndex = 0;
        int notifIndex = 0;
        int noteIndex = 0;
        int convSize = convIdList.size();
        int notifSize = notifList.size();
        int noteSize = notesList.size();

        // At least one list still has rows, so at least one head time is non-null when getMinOrMax
        // runs.
        while (convIndex < convIdList.size() || notifIndex < notifList.size() || noteIndex < notesList.size()) {
            if (convTime == null && convIndex < convSize) {
                Row row = (Row) convIdList.get(convIndex);
                convTime = (Long) row.get("CREATEDTIME");
            }

            if (notifTime == null && notifIndex < notifSize) {
                Row row = (Row) notifList.get(notifIndex);
                notifTime = (Long) row.get("NOTIFICATIONDATE");
            }

            if (noteTime == null && noteIndex < noteSize) {
                Row row = (Row) notesList.get(noteIndex);
                noteTime = (Long) row.get("NOTESDATE");
            }

            Long finTime = getMinOrMax(convTime, notifTime, noteTime, isAsc);

            // These checks are not exclusive: when two or three heads share a time, all of them
            // are added in the same pass, in the order conversation, notification, note.
            if (finTime.equals(convTime)) {
                resultVector.add(convIdList.get(convIndex));
                convTime = null;
                convIndex++;
            }

            if (finTime.equals(notifTime)) {
                resultVector.add(notifList.get(notifIndex));
                notifTime = null;
                notifIndex++;
            }

            if (finTime.equals(noteTime)) {
                resultVector.add(notesList.get(noteIndex));
                noteTime = null;
                noteIndex++;
            }

            // Because of ties, the result can end up to two rows past endIndex; the caller trims
            // it.
            if (resultVector.size() >= endIndex) {
                break;
            }
        }

        return resultVector;
    }

    /**
     * Picks the smallest head time when ascending, otherwise the largest. A null head, meaning an
     * exhausted list, is replaced by Long.MAX_VALUE or Long.MIN_VALUE so it never wins while
     * another list has rows. Ties go to the conversation time, then the notification time.
     */
    private Long getMinOrMax(Long convTime, Long notifTime, Long noteTime, boolean isAsc)
    {
        if (isAsc) { // return min
            if (convTime == null) {
                convTime = Long.MAX_VALUE;
            }
            if (notifTime == null) {
                notifTime = Long.MAX_VALUE;
            }
            if (noteTime == null) {
                noteTime = Long.MAX_VALUE;
            }

            if (convTime <= notifTime) {
                if (convTime <= noteTime) {
                    return convTime;
                }
                else {
                    return noteTime;
                }
            }
            else if (notifTime <= noteTime) {
                return notifTime;
            }
            else {
                return noteTime;
            }
        }
        else { // return max

            if (convTime == null) {
                convTime = Long.MIN_VALUE;
            }
            if (notifTime == null) {
                notifTime = Long.MIN_VALUE;
            }
            if (noteTime == null) {
                noteTime = Long.MIN_VALUE;
            }

            if (convTime >= notifTime) {
                if (convTime >= noteTime) {
                    return convTime;
                }
                else {
                    return noteTime;
                }
            }
            else if (notifTime >= noteTime) {
                return notifTime;
            }
            else {
                return noteTime;
            }
        }
    }

    /**
     * Fills apiForm with one page of the request's notes, using only public notes for
     * non-technicians.
     */
    public void getNotesList(Long requestId, boolean isTech, SDPAPIForm apiForm) throws Exception
    {
        JSONObject conditionCrit = getInputJSON(apiForm);

        DataObject noteDO = getNoteDO(requestId, null, isTech, conditionCrit);
        setOuput(noteDO, "Notes", "notes", conditionCrit, apiForm, requestId);
    }

    /**
     * Cuts one page out of the fetched rows and writes it to apiForm. With start_index 3,
     * row_count 2 and 10 rows, endIndex is 4, has_more is true (4 < 10), and subList(2, 4) returns
     * rows 3 and 4. With 4 rows, has_more is false and the same rows are returned. If there are
     * fewer rows than start_index, the page is empty.
     */
    private void setOuput(DataObject dataObject, String tableName, String module, JSONObject conditionCrit,
            SDPAPIForm apiForm, Long requestId) throws JSONException, Exception
    {
        Long startIndex = conditionCrit.getLong(START);
        Long rowCount = conditionCrit.getLong(ROW);

        int endIndex = (int) (startIndex + rowCount) - 1;

        Vector dataVector = getRows(dataObject, tableName);

        List rowData = new ArrayList();
        List jsonList = rowData;

        int total = dataVector.size();

        boolean hasMore = false;

        if (total != 0 && total >= startIndex) {
            hasMore = endIndex < dataVector.size();
            rowData = dataVector.subList(startIndex.intValue() - 1, hasMore ? endIndex : dataVector.size());
            // The sublist already begins at the page start, so conversion starts at position 1.
            jsonList = getListAsJSON(rowData, 1, requestId);
        }

        setOutput(jsonList, total, hasMore, conditionCrit, module, apiForm);
    }

    /**
     * Records the page size and has_more_rows in the condition JSON before list_info is built. An
     * empty page gets row_count 0 and no has_more_rows, which makes setListInfo report start_index
     * 0.
     */
    private void setOutput(List data, int total, boolean hasMore, JSONObject metaData, String module,
            SDPAPIForm apiForm) throws Exception, JSONException
    {
        if (data.size() != 0) {
            metaData.put(HAS_MORE, hasMore);
            metaData.put(ROW, data.size());
        }
        else {
            metaData.put(ROW, new Long(0));
        }

        setOutput(apiForm, metaData, data, module);
    }

    private void setOutput(SDPAPIForm apiForm, JSONObject metaData, List data, String module) throws Exception
    {
        setListInfo(metaData, apiForm);
        // list_info is set even when data is null, but the output and the success status are added
        // only for a list.
        if (data != null) {
            apiForm.addOutput(apiForm.getEntity(), data);
            apiForm.addOperationStatus("0",
                    msgUtil.constructMSGForm("success", "api.fetched.success", Arrays.asList(module)));
        }
    }

    /**
     * Returns one item's JSON chosen by type: conversation, note, or else a notification type
     * name. On a ServiceDeskException, the error is written to apiForm and null is returned.
     */
    public JSONObject getDetails(Long woId, Long id, SDPAPIForm apiForm, boolean isTech, String type) throws Exception
    {
        JSONObject detailsJSON = null;

        try {
            if (REQ_CONVERSATION.equals(type)) {
                detailsJSON = getConversationDetails(woId, id, isTech);
            }
            else if (NOTE.equals(type)) {
                detailsJSON = getNoteDetails(woId, id, isTech);
            }
            else {
                detailsJSON = getNotificationDetails(woId, id, isTech, type);
            }
        }
        catch (ServiceDeskException sde) {
            handleException(sde, id);
            msgUtil.handleServiceDeskException(apiForm, sde);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        LOGGER.log(Level.FINE, "Details::::::::: " + detailsJSON);

        return detailsJSON;
    }

    /**
     * Loads one conversation with its description and recipients. It returns an empty object when
     * the conversation is not on this request, and attachments are looked up only when the
     * conversation is found.
     */
    public JSONObject getConversationDetails(Long woId, Long convId, boolean isTech) throws Exception
    {
        DataObject convDO = getConversationDO(woId, convId, isTech, null);

        JSONObject convDetail = new JSONObject();

        if (convDO.containsTable(REQUEST_CONVERSATION)) {
            Row convRow = convDO.getRow(REQUEST_CONVERSATION);

            Boolean isPublic = (Boolean) convRow.get("ISPUBLIC");

            // A non-technician asking for a non-public conversation gets a ServiceDeskException
            // with code 4002.
            if (!isPublic && !isTech) {
                throwUnAuth();
            }

            convDetail = getDetailsJSON(convRow, null);

            convDetail.put(TITLE, (String) convRow.get("TITLE"));
            // merged_request_id comes from the row's CHILD_WOID column.
            convDetail.put(REQUEST_ID, (Long) convRow.get("CHILD_WOID"));

            getToAndCCAddress(convDetail, convDO, convRow, "ConversationRecipients");

            Row convDescRow = convDO.getFirstRow("ConversationDescription");
            String descrition = getDesc(convDescRow, woId);
            convDetail.put("description", descrition);
        }
        getAttachmentDetails(woId, convId, "Conversation", convDetail);

        return convDetail;
    }

    public JSONObject getNotificationDetails(Long woId, Long notificationId, boolean isTech, String type)
            throws Exception
    {
        // Client names such as request_reply are turned back into stored codes; any other value,
        // system_notification included, is passed to the query as it is.
        if (clientToDBMap.containsKey(type)) {
            type = (String) clientToDBMap.get(type);
        }

        DataObject notificationDO = getNotificationDO(woId, notificationId, isTech, null, type);

        JSONObject detailJSON = new JSONObject();

        if (notificationDO.containsTable("Notification")) {
            Row notifyRow = notificationDO.getRow("Notification");
            Boolean isPublic = (Boolean) notifyRow.get("ISPUBLIC");
            // Non-technicians are refused notifications that are not public and every REQ_APPROVAL
            // notification, even a public one.
            if (!isTech) {
                if (!isPublic || "REQ_APPROVAL".equals((String) notifyRow.get("NOTIFICATIONTYPE"))) {
                    throwUnAuth();
                }
            }

            detailJSON = getDetailsJSON(notifyRow, null);

            getToAndCCAddress(detailJSON, notificationDO, notifyRow, "Notification_Recipients");

            Row descRow = notificationDO.getFirstRow("NotificationToDesc");
            detailJSON.put("description", getDesc(descRow, woId));
            detailJSON.put(TITLE, (String) notifyRow.get("NOTIFICATIONTITLE"));
        }
        // Adds nothing when the notification was not found, since detailJSON is then still empty.
        getAttachmentDetails(woId, notificationId, "Notifications", detailJSON);

        return detailJSON;
    }

    /**
     * Loads one note with its text; unlike the other detail methods, it adds no attachments.
     */
    public JSONObject getNoteDetails(Long woId, Long noteId, boolean isTech) throws Exception
    {
        DataObject noteDO = getNoteDO(woId, noteId, isTech, null);

        JSONObject detailsJSON = new JSONObject();

        if (noteDO.containsTable("Notes")) {

            Row noteRow = noteDO.getRow("Notes");

            Boolean isPublic = (Boolean) noteRow.get("ISPUBLIC");
            // The single-note query does not filter on ISPUBLIC, so visibility for non-technicians
            // is checked here.
            if (!isPublic && !isTech) {
                throwUnAuth();
            }

            detailsJSON = getDetailsJSON(noteRow, null);
            detailsJSON.put("description", (String) noteRow.get("NOTESTEXT"));
        }
        return detailsJSON;

    }

    /**
     * For a found item, that is a non-empty detailJSON, it sets attachments to the file details of
     * the convType item, or to an empty array when there are none.
     */
    public void getAttachmentDetails(Long woId, Long itemId, String convType, JSONObject detailJSON) throws Exception
    {
        if (detailJSON.length() > 0) {
            DataObject attachmentDO = AttachmentUtil.getInstance().getAttachmentDO(convType, itemId);
            ArrayList filesInfoList = (ArrayList) AttachmentUtil.getInstance().getAttachmentsDetails(null, null,
                    attachmentDO, "SDeskAttachment", "request");
            JSONArray resFileInfoJson = new JSONArray(filesInfoList);

            if (resFileInfoJson.length() > 0) {
                detailJSON.put(ATTACHMENTS, resFileInfoJson);
            }
            else {
                detailJSON.put(ATTACHMENTS, new JSONArray());
            }
        }
    }

    /**
     * With convId, it selects that conversation of the request together with its description
     * (inner join) and any recipients (left join). Without convId, it selects the request's
     * conversations, only public ones for non-technicians, sorted by CREATEDTIME and capped by
     * setSortAndSetRange.
     */
    private SelectQuery getConversationSQL(Long woId, Long convId, boolean isTech, JSONObject inputCrit)
            throws Exception
    {
        SelectQuery conversationSQL = new SelectQueryImpl(Table.getTable("Conversation"));
        Criteria woCri = new Criteria(Column.getColumn("Conversation", "WORKORDERID"), woId, QueryConstants.EQUAL);

        if (convId != null) {
            Join join_conversation_desc = new Join("Conversation", "ConversationDescription",
                    new String[] { "CONVERSATIONID" }, new String[] { "CONVERSATIONID" }, Join.INNER_JOIN);
            conversationSQL.addJoin(join_conversation_desc);
            conversationSQL.addJoin(new Join("Conversation", "ConversationRecipients",
                    new String[] { "CONVERSATIONID" }, new String[] { "CONVERSATIONID" }, Join.LEFT_JOIN));

            Criteria conIdCrit = new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), convId, QueryConstants.EQUAL);

            woCri = woCri.and(conIdCrit);

            conversationSQL.setCriteria(conIdCrit);
            conversationSQL.addSelectColumn(Column.getColumn("ConversationDescription", "*"));
            conversationSQL.addSelectColumn(Column.getColumn("ConversationRecipients", "*"));
        }
        else {
            if (!isTech) {
                Criteria publicCrit = new Criteria(Column.getColumn("Conversation", "ISPUBLIC"), true, QueryConstants.EQUAL);

                woCri = woCri.and(publicCrit);
            }

            setSortAndSetRange(conversationSQL, inputCrit, "Conversation", "CREATEDTIME");
        }

        // This criteria replaces the one set inside the convId branch.
        conversationSQL.setCriteria(woCri);
        conversationSQL.addSelectColumn(Column.getColumn("Conversation", "*"));

        return conversationSQL;
    }

    private DataObject getConversationDO(Long woId, Long convId, boolean isTech, JSONObject inputCrit) throws Exception
    {
        DataObject conversationDO = DataAccessUtil.getInstance().get(
                getConversationSQL(woId, convId, isTech, inputCrit));

        return conversationDO;
    }

    /**
     * order true sorts ascending, false sorts descending.
     */
    private void setSortOrder(SelectQuery query, String tableName, String columnName, boolean order)
    {
        query.addSortColumn(new SortColumn(tableName, columnName, order));
    }

    private void setRange(SelectQuery selectQueryImpl, int numberOfObjects)
    {
        // The range always starts at the first row, so paging is done afterwards in memory.
        selectQueryImpl.setRange(new Range(1, numberOfObjects));
    }

    /**
     * Sorts by the given date column and fetches start_index + row_count rows; start 3 with
     * row_count 2 gives Range(1, 5). That covers every row up to the page end, which the in-memory
     * merge and paging need.
     */
    private void setSortAndSetRange(SelectQuery selectQueryImpl, JSONObject inputCrit, String table, String column)
            throws Exception
    {
        setSortOrder(selectQueryImpl, table, column, inputCrit.getBoolean(SORT_ORDER));

        int start = (int) inputCrit.getLong(START);
        int end = (int) inputCrit.getLong(ROW);

        int numberOfObjects = start + end;

        setRange(selectQueryImpl, numberOfObjects);
    }

    private DataObject getNotificationDO(Long woId, Long notificationId, boolean isTech, JSONObject inputCrit,
            String type) throws Exception
    {
        DataObject notificationDO = DataAccessUtil.getInstance().get(
                getNotificationSQL(woId, notificationId, isTech, inputCrit, type));

        return notificationDO;
    }

    /**
     * A page of the change's notifications (module "changes"), from startIndex (1 the first), newest first unless
     * ascending, under "conversations"; those of the system user only when asked for.
     */
    public JSONObject getConversationAsJSON(String module, Long moduleId, Long startIndex, Long rowCount,
            boolean needSystemNotification, boolean isAscending) throws Exception
    {
        // The change's notifications, filtered by system sender as asked.
        SelectQuery query = getChangeNotificationSQL(moduleId, needSystemNotification);
        query.addSelectColumn(Column.getColumn("Notification", "*"));
        setSortOrder(query, "Notification", "NOTIFICATIONDATE", isAscending);
        // Unlike setRange, this range starts at startIndex, so the database returns only the page.
        query.setRange(new Range(startIndex.intValue(), rowCount.intValue()));
        DataObject notificationDO = DataAccessUtil.getInstance().get(query);
        JSONArray conversations = new JSONArray();
        Iterator rows = notificationDO.getRows("Notification");
        while (rows.hasNext()) {
            conversations.put(getDetailsJSON((Row) rows.next(), null));
        }
        JSONObject output = new JSONObject();
        output.put(REQ_CONVERSATIONS, conversations);
        return output;
    }

    /** How many notifications the change has (module "changes"), those of the system user only when asked for. */
    public Integer getTotalCount(String module, Long moduleId, boolean needSystemNotification) throws Exception
    {
        // Only the id column is selected, since just the number of rows is used.
        SelectQuery query = getChangeNotificationSQL(moduleId, needSystemNotification);
        query.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONID"));
        DataObject notificationDO = DataAccessUtil.getInstance().get(query);
        return notificationDO.size("Notification");
    }

    /**
     * Joins Notification to Notify_Change and keeps the given change's rows. It leaves out rows
     * whose sender is the system user unless system notifications are wanted.
     */
    private SelectQuery getChangeNotificationSQL(Long changeId, boolean needSystemNotification) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Notification"));
        query.addJoin(new Join("Notification", "Notify_Change", new String[] { "NOTIFICATIONID" },
                new String[] { "NOTIFICATIONID" }, Join.INNER_JOIN));
        Criteria crit = new Criteria(Column.getColumn("Notify_Change", "CHANGEID"), changeId, QueryConstants.EQUAL);
        if (!needSystemNotification) {
            crit = crit.and(new Criteria(Column.getColumn("Notification", "SENDERID"), HdServiceDeskUtil.getInstance().getSystemUser(), QueryConstants.NOT_EQUAL));
        }
        query.setCriteria(crit);
        return query;
    }

    /**
     * With notificationId, it selects that notification of the request with its description (inner
     * join) and recipients (left join), optionally restricted by type. Without it, it selects the
     * request's notifications filtered for the caller, sorted by NOTIFICATIONDATE and capped by
     * setSortAndSetRange. Only the Notification columns listed at the end are selected from that
     * table.
     */
    private SelectQuery getNotificationSQL(Long woId, Long notificationId, boolean isTech, JSONObject inputCrit,
            String type) throws Exception
    {
        SelectQuery notificationSQL = new SelectQueryImpl(Table.getTable("Notification"));

        notificationSQL.addJoin(new Join("Notification", "Notify_WorkOrder", new String[] { "NOTIFICATIONID" },
                new String[] { "NOTIFICATIONID" }, Join.INNER_JOIN));

        Criteria woCrit = new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL);

        if (notificationId != null) {
            notificationSQL.addJoin(new Join("Notification", "NotificationToDesc", new String[] { "NOTIFICATIONID" },
                    new String[] { "NOTIFICATIONID" }, Join.INNER_JOIN));
            notificationSQL.addJoin(new Join("Notification", "Notification_Recipients",
                    new String[] { "NOTIFICATIONID" }, new String[] { "NOTIFICATIONID" }, Join.LEFT_JOIN));

            Criteria notifyIDCrit = new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), notificationId, QueryConstants.EQUAL);

            Criteria notifyTypeCrit = null;

            // system_notification is matched by the system user as sender; any other type is
            // matched against the stored NOTIFICATIONTYPE.
            if (type != null) {
                if ("system_notification".equalsIgnoreCase(type)) {
                    notifyTypeCrit = new Criteria(Column.getColumn("Notification", "SENDERID"), HdServiceDeskUtil
                            .getInstance().getSystemUser(), QueryConstants.EQUAL);
                }
                else {
                    notifyTypeCrit = new Criteria(Column.getColumn("Notification", "NOTIFICATIONTYPE"), type,
                            QueryConstants.EQUAL, false);
                }
            }

            woCrit = notifyIDCrit.and(woCrit).and(notifyTypeCrit);
            notificationSQL.addSelectColumn(Column.getColumn("NotificationToDesc", "*"));
            notificationSQL.addSelectColumn(Column.getColumn("Notification_Recipients", "*"));
        }
        else {

            // Excludes system-sent rows only when the flag is present and false; getInputJSON
            // always sets it, defaulting to false.
            boolean excludeSystemNotifications = inputCrit.has(INCLUDE_SYS_NOTIFICATIONS) && !inputCrit.getBoolean(INCLUDE_SYS_NOTIFICATIONS);

            if (excludeSystemNotifications) {
                woCrit = woCrit.and(new Criteria(new Column("Notification", "SENDERID"), HdServiceDeskUtil.getInstance().getSystemUser(), QueryConstants.NOT_EQUAL));
            }
            // Non-technicians see only public notifications of the reply, conversation, forward
            // and resend kinds.
            if (!isTech) {
                Criteria publicCrit = new Criteria(Column.getColumn("Notification", "ISPUBLIC"), true, QueryConstants.EQUAL);

                woCrit = woCrit.and(publicCrit);

                // REQREPLY is matched with LIKE and the other three codes with EQUAL.
                Criteria notififyTypeCrit = new Criteria(Column.getColumn("Notification", "NOTIFICATIONTYPE"),
                        "REQREPLY", QueryConstants.LIKE, false);
                notififyTypeCrit = notififyTypeCrit.or(new Criteria(Column.getColumn("Notification", "NOTIFICATIONTYPE"), "ADDCONVERSATION", QueryConstants.EQUAL, false));
                notififyTypeCrit = notififyTypeCrit.or(new Criteria(Column.getColumn("Notification", "NOTIFICATIONTYPE"), "REQFORWARD", QueryConstants.EQUAL, false));
                notififyTypeCrit = notififyTypeCrit.or(new Criteria(Column.getColumn("Notification", "NOTIFICATIONTYPE"), "RESEND", QueryConstants.EQUAL, false));

                woCrit = woCrit.and(notififyTypeCrit);
            }

            setSortAndSetRange(notificationSQL, inputCrit, "Notification", "NOTIFICATIONDATE");
        }

        notificationSQL.setCriteria(woCrit);
        notificationSQL.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONID"));
        notificationSQL.addSelectColumn(Column.getColumn("Notification", "SENDERID"));
        notificationSQL.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONTITLE"));
        notificationSQL.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONDATE"));
        notificationSQL.addSelectColumn(Column.getColumn("Notification", "ISPUBLIC"));
        notificationSQL.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONTYPE"));
        notificationSQL.addSelectColumn(Column.getColumn("Notification", "HASATTACHMENT"));

        return notificationSQL;
    }

    /**
     * Replaces the exception's message form. Code 4002, as thrown by throwUnAuth, gets a
     * permission message. Code 4007 with a known id gets an invalid-request message naming that
     * id. Anything else is printed and given an unknown-error message.
     */
    private void handleException(ServiceDeskException sde, Long id) throws Exception {
        int statusCode = sde.getErrorCode();
        if (statusCode == 4002) {
            sde.setStatusMessageForm(msgUtil.constructMSGForm("error", "sdp.api.operation.failure.permission"));
        }
        else if (statusCode == 4007 && id != null) {
            sde.setStatusMessageForm(msgUtil.constructMSGForm("error", "api.validation.invalid.error",
                    Arrays.asList(new String[]{"request", id.toString()})));
        }
        else {
            sde.printStackTrace();
            sde.setStatusMessageForm(msgUtil.constructMSGForm("error", "sdp.api.unknown.error"));
        }
    }

    /**
     * Always throws; the 4002 code is what handleException turns into a permission message.
     */
    private void throwUnAuth() throws ServiceDeskException
    {
        ServiceDeskException sde = new ServiceDeskException(
                "User does not have sufficient privilege to perform this operation");
        sde.setErrorCode(4002);

        throw sde;
    }

    /**
     * Returns the description text, replaced by the stored attachment's content when ATTACHMENTID
     * is set and that content is non-empty. The result is then passed through
     * replaceCloseKeyForTech for the request.
     */
    private String getDesc(Row convOrNotifyDescRow, Long woId) throws Exception
    {
        String desc = (String) convOrNotifyDescRow.get("DESCRIPTION");

        Long attachID = (Long) convOrNotifyDescRow.get("ATTACHMENTID");

        if (attachID != null) {

            String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);

            if (content.length() > 0) {
                desc = content;
            }
        }

        desc = WorkOrderUtil.getInstance().replaceCloseKeyForTech(desc, woId);

        return desc;
    }

    /**
     * Copies the table's rows into a new Vector, which is empty when the DataObject has no such
     * table.
     */
    private Vector getRows(DataObject dobj, String tableName) throws Exception
    {
        Vector resultVector = new Vector();

        if (dobj.containsTable(tableName)) {

            Iterator rowIter = dobj.getRows(tableName);
            Row dataRow = null;

            while (rowIter.hasNext()) {
                dataRow = (Row) rowIter.next();
                resultVector.add(dataRow);
            }
        }

        return resultVector;
    }

    /**
     * Writes cc and to arrays of the recipient emails linked to the given row. Rows are split by
     * the TO_CC_BCC value TO or CC; any other value is left out, and both keys are set even when
     * they are empty.
     */
    public void getToAndCCAddress(JSONObject detailHash, DataObject dataObject, Row row, String recipientsTable)
            throws Exception
    {
        Iterator recipientsIter = dataObject.getRows(recipientsTable, row);

        Vector toVec = new Vector();
        Vector ccVec = new Vector();

        while (recipientsIter.hasNext()) {
            Row recipientsRow = (Row) recipientsIter.next();

            String email = (String) recipientsRow.get("RECIPIENT_EMAIL");

            String sendType = (String) recipientsRow.get("TO_CC_BCC");

            if (TO.equals(sendType)) {
                toVec.add(email);
            }
            else if (CC.equals(sendType)) {
                ccVec.add(email);
            }
        }
        detailHash.put(CC_ADDRESS, ccVec);
        detailHash.put(TO_ADDRESS, toVec);
    }

    private DataObject getNoteDO(Long woId, Long noteId, boolean isTech, JSONObject inputCrit) throws Exception
    {
        DataObject notificationDO =  DataAccessUtil.getInstance().get(getNotesSQL(woId, noteId, isTech, inputCrit));

        return notificationDO;
    }

    /**
     * Selects only user, id, date and public flag, adding the text only for a single note. A
     * single note is matched by id and request. A list is sorted and capped, and holds only public
     * notes for non-technicians.
     */
    private SelectQueryImpl getNotesSQL(Long woId, Long noteId, boolean isTech, JSONObject inputCrit) throws Exception
    {
        SelectQueryImpl noteSQL = new SelectQueryImpl(Table.getTable("Notes"));

        Criteria woCrit = new Criteria(Column.getColumn("Notes", "WORKORDERID"), woId, QueryConstants.EQUAL);

        noteSQL.addSelectColumn(Column.getColumn("Notes", "USERID"));
        noteSQL.addSelectColumn(Column.getColumn("Notes", "NOTESID"));
        noteSQL.addSelectColumn(Column.getColumn("Notes", "NOTESDATE"));
        noteSQL.addSelectColumn(Column.getColumn("Notes", "ISPUBLIC"));
        if (noteId != null) {
            noteSQL.addSelectColumn(Column.getColumn("Notes", "NOTESTEXT"));

            Criteria noteIDCrit = new Criteria(Column.getColumn("Notes", "NOTESID"), noteId, QueryConstants.EQUAL);
            woCrit = noteIDCrit.and(woCrit);
        }
        else {
            if (!isTech) {
                Criteria publicCrit = new Criteria(Column.getColumn("Notes", "ISPUBLIC"), true, QueryConstants.EQUAL);

                woCrit = publicCrit.and(woCrit);
            }
            setSortAndSetRange(noteSQL, inputCrit, "Notes", "NOTESDATE");
        }
        noteSQL.setCriteria(woCrit);

        return noteSQL;
    }

    /**
     * True only when the user holds the ViewRequests role and the request lookup returns a
     * WorkOrder row.
     */
    public boolean checkUserPermission(Long moduleId) throws Exception
    {
        boolean hasPermission = false;

        if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
            DataObject woDO = RequestV3APIUtil.getInstance().validateAndGetWorkorderDO(moduleId, true, false);

            if (woDO.containsTable("WorkOrder")) {
                hasPermission = true;
            }
        }

        return hasPermission;
    }

    /**
     * Checks row_count against the configured conversation_max_limit and requires the three
     * include flags to be JSON booleans when present. Each failure writes an error status to
     * apiForm and clears list_info, and all bad flags are reported in one message.
     */
    public boolean validateListInfo(SDPAPIForm apiForm) throws Exception
    {
        boolean validInput = true;

        List paramsList = new LinkedList();

        JSONObject inputCrit = apiForm.getAPIInputData();

        if (inputCrit.has(LIST_INFO)) {
            JSONObject listInfo = (JSONObject) inputCrit.get(LIST_INFO);

            if (listInfo.has(ROW)) {
                // The limit is read as text from the global configuration and parsed for each
                // call.
                String max_row_count = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Request_Conversation_GETALL_row_count", "conversation_max_limit");

                Integer max_countI = Integer.parseInt(max_row_count);
                if (Integer.parseInt(listInfo.getString("row_count")) > max_countI) {
                    validInput = false;
                    apiForm.addOperationStatus("0",
                            msgUtil.constructMSGForm("error", "sdp.admin.errormessage.rowcount.limit", Arrays.asList(max_row_count)));

                    apiForm.setListInfoJson(null);
                }
            }
        }

        if (inputCrit.has(INCLUDE_SYS_NOTIFICATIONS)) {
            if (!(inputCrit.get(INCLUDE_SYS_NOTIFICATIONS) instanceof Boolean)) {
                paramsList.add(INCLUDE_SYS_NOTIFICATIONS);
            }
        }

        if (inputCrit.has(INCLUDE_NOTES)) {
            if (!(inputCrit.get(INCLUDE_NOTES) instanceof Boolean)) {
                paramsList.add(INCLUDE_NOTES);
            }
        }

        if (inputCrit.has(INCLUDE_EMAIL)) {
            if (!(inputCrit.get(INCLUDE_EMAIL) instanceof Boolean)) {
                paramsList.add(INCLUDE_EMAIL);
            }
        }

        if (paramsList.size() > 0) {
            setException(paramsList, apiForm);
            validInput = false;
        }

        return validInput;
    }

    /**
     * Builds the condition JSON the list queries read, with defaults of start 1, 25 rows,
     * descending order, no system notifications, no notes, and emails included.
     */
    public JSONObject getInputJSON(SDPAPIForm apiForm) throws Exception
    {
        JSONObject inputCrit = apiForm.getAPIInputData();

        JSONObject conditionJSON = new JSONObject();

        conditionJSON.put(START, 1L);
        conditionJSON.put(ROW, 25L);
        conditionJSON.put(SORT_ORDER, false);
        conditionJSON.put(INCLUDE_TOTAL, false);

        if (inputCrit.has(LIST_INFO)) {

            JSONObject listInfo = (JSONObject) inputCrit.get(LIST_INFO);

            // A start_index of 0 is ignored and keeps the default of 1.
            if (listInfo.has(START) && listInfo.getLong(START) != 0) {
                conditionJSON.put(START, listInfo.getLong(START));
            }

            if (listInfo.has(ROW)) {
                conditionJSON.put(ROW, listInfo.getLong(ROW));
            }

            // Only A or ASC, in any case, selects ascending order; any other or missing value
            // keeps descending.
            String isAsc = listInfo.optString(SORT_ORDER);

            if ("A".equalsIgnoreCase(isAsc) || "ASC".equalsIgnoreCase(isAsc)) {
                conditionJSON.put(SORT_ORDER, true);
            }
        }

        if (inputCrit.has(INCLUDE_SYS_NOTIFICATIONS)) {
            conditionJSON.put(INCLUDE_SYS_NOTIFICATIONS, inputCrit.getBoolean(INCLUDE_SYS_NOTIFICATIONS));
        }
        else  {
            conditionJSON.put(INCLUDE_SYS_NOTIFICATIONS, false);
        }

        if (inputCrit.has(INCLUDE_NOTES)) {
            conditionJSON.put(INCLUDE_NOTES, inputCrit.getBoolean(INCLUDE_NOTES));
        }
        else {
            conditionJSON.put(INCLUDE_NOTES, false);
        }

        if (inputCrit.has(INCLUDE_EMAIL)) {
            conditionJSON.put(INCLUDE_EMAIL, inputCrit.getBoolean(INCLUDE_EMAIL));
        }
        else {
            conditionJSON.put(INCLUDE_EMAIL, true);
        }

        return conditionJSON;
    }

    /**
     * Clears list_info and adds one error status that lists every invalid parameter name.
     */
    private void setException(List paramsList, SDPAPIForm apiForm) throws Exception
    {
        apiForm.setListInfoJson(null);
        apiForm.addOperationStatus("0",
                msgUtil.constructMSGForm("error", "sdp.api.validation.invalid", Arrays.asList(paramsList)));

    }

}
