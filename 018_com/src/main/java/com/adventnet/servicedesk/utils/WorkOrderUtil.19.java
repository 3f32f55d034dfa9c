package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil {

    private HdServiceDeskUtil sdUtil = null;
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * Each constant's string is its own name, and toString returns that string.
     */
    public enum WOAction {

        TECH_EDIT("TECH_EDIT"), TECH_MERGE("TECH_MERGE"), TECH_REPLY("TECH_REPLY"), TECH_NOTES("TECH_NOTES");

        private String gcActionStr;

        WOAction(String actionStrArg) {
            gcActionStr = actionStrArg;
        }

        @Override
        public String toString() {
            return gcActionStr;
        }

    }

    /**
     * Always returns true. canEditRequest is set to "false" only when isEditableIfClosed refuses.
     * It is never set to "true" here.
     */
    public boolean setReqResolutionForm(Long woID, HttpServletRequest request) throws Exception {
        Hashtable resolutionHash = new Hashtable();
        DataObject woDO = getInstance().getWorkOrderPersonality(woID);
        if (!isEditableIfClosed(woDO)) {
            request.setAttribute("canEditRequest", "false");
        }
        if (woDO.containsTable("RequestResolution")) {
            String resolution = (String) woDO.getFirstValue("RequestResolution", "RESOLUTION");
            Long updatedTime = (Long) woDO.getFirstValue("RequestResolution", "LASTUPDATEDTIME");
            if (resolution != null) {
                resolutionHash.put("RESOLUTION", resolution);
            }
            if (updatedTime != null) {
                resolutionHash.put("LASTUPDATEDTIME", updatedTime);
            }
        }
        if (woDO.containsTable("RequestResolver")) {
            Long resolver = (Long) woDO.getFirstValue("RequestResolver", "TECHNICIANID");
            if (resolver != null) {
                resolutionHash.put("RESOLVER", resolver);
            }
        }
        // Selected solutions are taken from the session once and then removed, so a reload does
        // not append them again. They follow any stored resolution after a blank line, e.g.
        // "Reboot" and "KB text" give "Reboot\n\nKB text".
        String selectedSols = (String) request.getSession().getAttribute("selectedSolutions");
        if (selectedSols != null) {
            request.getSession().removeAttribute("selectedSolutions");
            String orgResolution = (String) resolutionHash.get("RESOLUTION");
            String newResolution = null;
            if (orgResolution != null) {
                newResolution = orgResolution + "\n\n" + selectedSols;
            } else {
                newResolution = selectedSols;
            }
            resolutionHash.put("RESOLUTION", newResolution);
        }
        // resolutionProps is set only when a resolution, update time, resolver or selected
        // solution was found. Otherwise the attribute stays absent.
        if (!resolutionHash.isEmpty()) {
            logger.log(Level.FINE, " Resolution Hashtable : {0}", resolutionHash);
            request.setAttribute("resolutionProps", resolutionHash);
        }
        return true;
    }

    public boolean setReqHistory(Long woID, HttpServletRequest request) throws Exception {
        String tableName = "WorkOrderHistory";
        String idColumn = "HISTORYID";
        String diffTableName = "WorkOrderHistoryDiff";
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(Column.getColumn(tableName, "*"));
        sqImpl.addSelectColumn(Column.getColumn(diffTableName, "*"));
        Criteria cHis = new Criteria(Column.getColumn(tableName, "WORKORDERID"), woID, 0);
        sqImpl.setCriteria(cHis);
        SortColumn historyOrder = null;
        historyOrder = new SortColumn(Column.getColumn(tableName, "OPERATIONTIME"), true);
        // History is ordered by OPERATIONTIME. HISTORYID, added next, only orders entries that
        // share the same time.
        sqImpl.addSortColumn(historyOrder);
        String[] baseColumns = new String[]{idColumn};
        Join j = new Join(tableName, diffTableName, baseColumns, baseColumns, 1);
        sqImpl.addJoin(j);
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("WorkOrderHistory", "HISTORYID"), true));
        DataObject woHisDO = null;
        // If the fetch fails, false is returned and requestHistory is not set on the request.
        try {
            woHisDO = DataAccessUtil.getInstance().get(sqImpl);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occuered fetching history for " + woID);
            e.printStackTrace();
            return false;
        }
        logger.log(Level.FINE, "History Data obtained for the Request Id {0} is : {1}", new Object[] {woID, woHisDO});
        request.setAttribute("requestHistory", woHisDO);
        return true;
    }

    private Hashtable getQueueDetails(DataObject woDO, Hashtable woHash, HttpServletRequest request) throws Exception {
        if (woDO.containsTable("WorkOrder_Queue")) {
            Long groupID = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");

            String name = (String) DBUtilities.getInstance().getResultObject("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupID, 0), "QUEUENAME");
            woHash.put("GROUPID", groupID);
            woHash.put("GROUPNAME", name);
        } else {
            // With no queue row, GROUPID is the String "0". With a queue it is the Long QUEUEID,
            // so readers must accept both types.
            woHash.put("GROUPID", "0");
            woHash.put("GROUPNAME", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.notassigned"));
        }
        return woHash;
    }

    public TreeMap getConversationDetails(Long woID, boolean reqReplies) throws Exception {
        return getConversationDetails(woID, reqReplies, false);
    }

    public TreeMap getConversationDetails(Long woID, boolean reqReplies, boolean isTech) throws Exception {
        return ConversationUtil.getInstance().getConversationDetails(woID, reqReplies, isTech);
    }

    /**
     * Builds one entry per threaded request. Each is keyed by its CREATEDTIME and holds the
     * requester, the thread's request ID and any attachments. HASATTACHMENTS is set only when
     * attachments exist.
     */
    private TreeMap getThreadedReqDetails(TreeMap treeMap, Long woID) throws Exception {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrder_Threaded"));
        String col11[] = {"THD_WOID"};
        String col12[] = {"WORKORDERID"};
        Join join1 = new Join("WorkOrder_Threaded", "WorkOrder", col11, col12, 1);
        sqi.addJoin(join1);
        String col21[] = {"WORKORDERID"};
        String col22[] = {"WORKORDERID"};
        Join join2 = new Join("WorkOrder", "WorkOrderStates", col21, col22, 2);
        sqi.addJoin(join2);
        // threads recorded under this request, other than the request itself
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder_Threaded", "THD_WOID"), woID, 1);
        criteria = criteria.and(new Criteria(Column.getColumn("WorkOrder_Threaded", "WORKORDERID"), woID, 0));
        sqi.setCriteria(criteria);
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder_Threaded", "*"));
        sqi.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "CREATEDTIME"), true));
        DataObject thdReqDO = DataAccessUtil.getInstance().get(sqi);
        if (!thdReqDO.isEmpty() && thdReqDO.containsTable("WorkOrder")) {
            Iterator it1 = thdReqDO.getRows("WorkOrder");
            Iterator it2 = thdReqDO.getRows("WorkOrder_Threaded");
            while (it1.hasNext()) {
                Row woRow = (Row) it1.next();
                Row woThdRow = (Row) it2.next();
                Long createdTime = (Long) woRow.get("CREATEDTIME");

                String createdTimeStr = "-";
                if (createdTime > 0L) {
                    createdTimeStr = createdTime + "";
                }

                Long userID = (Long) woRow.get("REQUESTERID");
                String userName = sdUtil.getUserName(userID);
                Hashtable hash = new Hashtable();
                hash.put("USERID", userID.toString());
                hash.put("USERNAME", userName);
                Long thdWOID = (Long) woThdRow.get("THD_WOID");
                hash.put("THDWOID", thdWOID.toString());
                Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Request", thdWOID);
                if (attDetails.size() > 0) {
                    hash.put("CONATTDETAILS", attDetails);
                    hash.put("HASATTACHMENTS", true);
                }
                treeMap.put(createdTime, hash);
            }
        }
        return treeMap;
    }

    public DataObject getRequestConversationDetailsDO(String notificationID) throws Exception {
        Criteria c = new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"),
                notificationID, 0);
        SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Notification"));
        Join join1 = new Join("Notification", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
        sqlImpl.addJoin(join1);
        Join join3 = new Join("Notification", "Notification_Recipients", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
        sqlImpl.addJoin(join3);
        Join descJoin = new Join("Notification", "NotificationToDesc", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
        sqlImpl.addJoin(descJoin);
        sqlImpl.addSelectColumn(Column.getColumn("NotificationToDesc", "*"));
        sqlImpl.addSelectColumn(Column.getColumn("Notification", "*"));
        sqlImpl.addSelectColumn(Column.getColumn("Notification_Recipients", "*"));
        sqlImpl.setCriteria(c);
        DataObject dobj = DataAccessUtil.getInstance().get(sqlImpl);
        return dobj;
    }

    public HashMap getRequestConversationDetails(String notificationID) throws Exception {
        Criteria c = new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"),
                notificationID, 0);
        SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Notification"));
        Join join1 = new Join("Notification", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
        sqlImpl.addJoin(join1);
        Join join3 = new Join("Notification", "Notification_Recipients", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
        sqlImpl.addJoin(join3);
        Join descJoin = new Join("Notification", "NotificationToDesc", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
        sqlImpl.addJoin(descJoin);
        sqlImpl.addSelectColumn(Column.getColumn("NotificationToDesc", "*"));
        sqlImpl.addSelectColumn(Column.getColumn("Notification", "*"));
        sqlImpl.addSelectColumn(Column.getColumn("Notification_Recipients", "*"));
        sqlImpl.setCriteria(c);
        DataObject dobj = DataAccessUtil.getInstance().get(sqlImpl);
        HashMap hash = new HashMap();

        if (dobj.containsTable("Notification")) {
            hash.put("TITLE", ((String) dobj.getFirstValue("Notification", "NOTIFICATIONTITLE")));
            String notificationDesc = (String) dobj.getFirstValue("NotificationToDesc", "DESCRIPTION");
            Long attachmentid = (Long) dobj.getFirstValue("NotificationToDesc", "ATTACHMENTID");
            // Text read from the attachment replaces the stored description when it is non-empty.
            // Otherwise the stored description is used with URL links removed.
            if (attachmentid != null) {
                String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachmentid);
                if (content.length() > 0) {
                    notificationDesc = content;
                } else {
                    notificationDesc = StringUtil.getInstance().removeUrlLinks(notificationDesc);
                }
            } else {
                notificationDesc = StringUtil.getInstance().removeUrlLinks(notificationDesc);
            }
            hash.put("DESC", notificationDesc);
            hash.put("MESSAGEID", ((String) dobj.getFirstValue("Notification", "MESSAGEID")));
        }
        if (dobj.containsTable("Notification_Recipients")) {
            Iterator it = dobj.getRows("Notification_Recipients");
            String toAddress = null;
            String ccAddress = null;
            // Only TO and CC recipients are kept, each joined with commas, e.g. two TO rows
            // "first" and "second" give "first,second". BCC and rows without a type are dropped. A
            // key is added only when at least one address of that type exists.
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String type = (String) row.get("TO_CC_BCC");
                String mailID = (String) row.get("RECIPIENT_EMAIL");
                if (null != type && type.equals("TO")) {
                    if (null != toAddress) {
                        toAddress = toAddress + "," + mailID;
                    } else {
                        toAddress = mailID;
                    }
                } else if (null != type && type.equals("CC")) {
                    if (null != ccAddress) {
                        ccAddress = ccAddress + "," + mailID;
                    } else {
                        ccAddress = mailID;
                    }
                }
            }
            if (toAddress != null) {
                hash.put("TOADDRESS", toAddress);
            }
            if (ccAddress != null) {
                hash.put("CCADDRESS", ccAddress);
            }
        }
        // notificationID must parse as a long, or NumberFormatException is thrown after the query
        // has already run.
        Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Notifications", new Long(notificationID));
        if (attDetails.size() > 0) {
            hash.put("CONATTDETAILS", attDetails);
        }
        return hash;
    }

    /**
     * Retrieves the details of the request for the given Request Id.
     *
     * @param woID - The ID of the <code> request </code> for which the details
     * are to be retrieved.
     * @return a HashMap of the request details.
     * @throws java.lang.Exception
     */
    public HashMap getRequestDetails(String woID) throws Exception {
        HashMap hash = new HashMap();
        // woID must parse as a long. DESCRIPTION and TITLE are added only when their tables are
        // present, so the map may be empty.
        DataObject thdReqDO = getWorkOrderPersonality(new Long(woID));
        if (!thdReqDO.isEmpty() && thdReqDO.containsTable("WorkOrderToDescription")) {
            hash.put("DESCRIPTION", ((String) thdReqDO.getFirstValue("WorkOrderToDescription", "FULLDESCRIPTION")));
        }
        if (!thdReqDO.isEmpty() && thdReqDO.containsTable("WorkOrder")) {
            hash.put("TITLE", ((String) thdReqDO.getFirstValue("WorkOrder", "TITLE")));
            Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Request", new Long(woID));
            if (attDetails.size() > 0) {
                hash.put("CONATTDETAILS", attDetails);
            }
        }
        return hash;
    }

    /**
     * markFirstResponse here comes from the request parameter.
     */
    public Long addNotes(Long workorderID, HttpServletRequest request) throws Exception {
        return addNotes(workorderID, request, null);
    }

    /**
     * Property keys are lower case, unlike the request parameter names. This path never marks a
     * first response, because the 7-argument overload passes FALSE.
     */
    public Long addNotes(Long workorderID, Properties noteProps, Long userID, DataObject woDO) throws Exception {
        String notesText = noteProps.getProperty("notestext");
        String isPublic = noteProps.getProperty("ispublic");
        String notifyTechnician = noteProps.getProperty("notifytech");
        String addToLinkedRequestStr = noteProps.getProperty("addtolinkedrequest");
        Boolean addToLinkedRequest = Boolean.FALSE;
        // "true" or "on" in any case enables adding the note to linked requests. Any other value,
        // or none, leaves it off.
        if (addToLinkedRequestStr != null && ("true".equalsIgnoreCase(addToLinkedRequestStr) || "on".equalsIgnoreCase(addToLinkedRequestStr))) {
            addToLinkedRequest = Boolean.TRUE;
        }
        return addNotes(workorderID, notesText, userID, isPublic, notifyTechnician, addToLinkedRequest, woDO);
    }

    /**
     * To add notes for the given workorderID
     *
     * @param workorderID the work order ID for which the notes needs to be added
     * @param request HttpServletRequest
     * @return notesID
     */
    public Long addNotes(Long workorderID, HttpServletRequest request, DataObject woDO) throws Exception {
        String notesText = request.getParameter("notesText");
        Long userID = HdServiceDeskUtil.getInstance().getUserId();
        String isPublic = request.getParameter("isPublic");
        String notifyTechnician = request.getParameter("notifyTech");
        String addToLinkedRequestStr = request.getParameter("addToLinkedRequest");
        Boolean addToLinkedRequest = Boolean.FALSE;
        if (addToLinkedRequestStr != null && ("true".equalsIgnoreCase(addToLinkedRequestStr) || "on".equalsIgnoreCase(addToLinkedRequestStr))) {
            addToLinkedRequest = Boolean.TRUE;
        }
        Boolean markFirstResponse = Boolean.FALSE;
        String markResponse = request.getParameter("markFirstResponse");
        // Same rule as addToLinkedRequest: "true" or "on" in any case. It takes effect only if the
        // core insert confirms the user is a technician.
        if (markResponse != null && ("true".equalsIgnoreCase(markResponse) || "on".equalsIgnoreCase(markResponse))) {
            markFirstResponse = Boolean.TRUE;
        }
        return addNotes(workorderID, notesText, userID, isPublic, notifyTechnician, addToLinkedRequest, woDO, markFirstResponse);
    }

    public Long addNotes(final Long workorderID, final String notesText, final Long userID, final String isPublic, final String notifyTechnician, final Boolean addToLinkedRequest, DataObject woDO) {
        return this.addNotes(workorderID, notesText, userID, isPublic, notifyTechnician, addToLinkedRequest, woDO, Boolean.FALSE);
    }

    /**
     * Adds the note to this request first, then to each linked request. Only this request's note
     * ID is returned, and it is null when that insert failed. Linked requests are still tried even
     * then. Linked requests never get the first-response mark.
     */
    public Long addNotes(final Long workorderID, final String notesText, final Long userID, final String isPublic, final String notifyTechnician, final Boolean addToLinkedRequest, DataObject woDO, final Boolean markFirstResponse) {
        Long notesId = addNotes(workorderID, notesText, userID, isPublic, notifyTechnician, woDO, markFirstResponse);
        if (addToLinkedRequest) {
            ArrayList al = null;
            try {
                al = getLinkedRequests(workorderID);
                logger.log(Level.FINE, "Child list is : {0}", al);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while getting linked requests to request id : " + workorderID + ".  Hence not adding notes to linked requests.", e);
            }
            if (al != null && al.size() > 0) {
                ArrayList failedList = new ArrayList();
                int size = al.size();
                for (int i = 0; i < size; i++) {
                    Long woId = (Long) al.get(i);
                    // Each linked request is handled on its own. A permission refusal is only
                    // collected, and an exception is only logged, so the rest of the loop still
                    // runs. woDO is replaced with the linked request's own data object on each
                    // pass.
                    try {
                        woDO = getWorkOrderDOforID(woId);
                        boolean permissionGranted = checkUserAccessPersmission(woId, woDO);
                        if (!permissionGranted) {

                            failedList.add(woId);
                        } else {
                            addNotes(woId, notesText, userID, isPublic, notifyTechnician, woDO, Boolean.FALSE);
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while adding notes to linked request id : " + woId + ".  Hence not adding notes to the linked request.", e);
                    }
                }
                if (failedList.size() > 0) {
                    logger.log(Level.SEVERE, "The technician does not have permission to access some of child requests.  Hence not adding notes to them : {0}", failedList);
                }
            }
        }
        return notesId;
    }

    public DataObject getWorkOrderDOforID(Long woID) throws Exception {
        return getWorkOrderPersonality(woID);
    }

    /**
     * Uses the no-data-object path, so the work order is loaded inside the transaction. No first
     * response is marked.
     */
    public Long addNotes(Long workorderID, String notesText, Long userID,
            String isPublic, String notifyTechnician) {
        return addNotes(workorderID, notesText, userID, isPublic, notifyTechnician, null, Boolean.FALSE);
    }

    /**
     * Core note insert, run inside one user transaction. Any exception rolls it back and makes the
     * method return null instead of throwing.
     */
    public Long addNotes(Long workorderID, String notesText, Long userID, String isPublic,
            String notifyTechnician, DataObject woDO, Boolean markFirstResponse) {
        Long noteID = null;
        try {
            ResourcesUtil.getInstance().getUserTransaction().begin();
            if (woDO == null) {
                woDO = getWorkOrderDOforID(workorderID);
            }
            TreeMap notes = getWONotes(workorderID, true);
            // SHOWNOTESTOTECH is set only when getWONotes finds no notes yet, so it changes only
            // on the first note of a request.
            if (woDO.containsTable("WorkOrderStates") && notes.isEmpty()) {
                woDO.set("WorkOrderStates", "SHOWNOTESTOTECH", new Boolean(true));
                update(woDO);
            }
            Long lastOperationTime = new Long(System.currentTimeMillis());
            WritableDataObject dataObject = new WritableDataObject();
            Row notesRow = new Row("Notes");
            notesRow.set("WORKORDERID", workorderID);
            notesRow.set("NOTESTEXT", notesText);
            notesRow.set("NOTESDATE", System.currentTimeMillis());
            notesRow.set("USERID", userID);
            // Only the exact lower-case values "true" or "on" make the note public. Unlike the
            // linked-request flag, case is not ignored here.
            if (isPublic != null && (isPublic.equals("true") || isPublic.equals("on"))) {
                notesRow.set("ISPUBLIC", new Boolean(true));
            } else {
                notesRow.set("ISPUBLIC", new Boolean(false));
            }
            dataObject.addRow(notesRow);
            boolean isTechnician = UserAdminUtil.getInstance().isTechnician(userID);
            if (isTechnician) {
                setLastUpdateTimeInDB(workorderID, WOAction.TECH_NOTES);
            }
            // markFirstResponse is forced to false unless the user is a technician and the request
            // can take its responded time from notes. That keeps the RESPONDEDTIME history diff
            // below in step with setRespondedTime.
            if (isTechnician && markFirstResponse && canSupportRespondedDateThroNotes(workorderID)) {
                setRespondedTime(workorderID, System.currentTimeMillis());
            } else {
                markFirstResponse = false;
            }
            // The history row must be built before the diff rows because they copy its HISTORYID.
            // The note is recorded as a NOTE diff from "" to the note text.
            Row historyRow = createHistoryRow(workorderID, userID, "CREATE");
            dataObject.addRow(historyRow);
            dataObject.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"), "NOTE", "", notesText));
            if (markFirstResponse) {
                dataObject.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"), "RESPONDEDTIME", "-", System.currentTimeMillis() + ""));
            }
            ArrayList escapeList = new ArrayList();
            escapeList.add("WorkOrder.DESCRIPTION");
            escapeList.add("WorkOrderToDescription.FULLDESCRIPTION");
            // NOTESTEXT is escaped only under an MSP license. The two description columns are
            // always in the list.
            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                escapeList.add("NOTESTEXT");
            }
            ResourcesUtil.getInstance().add(dataObject, escapeList);
            ResourcesUtil.getInstance().getUserTransaction().commit();
            // The owner is read from woDO as it was loaded. The notification goes out only after
            // the commit, and only when notifyTechnician is exactly "on" and the request has an
            // owner.
            Long techID = (Long) woDO.getFirstValue("WorkOrderStates", "OWNERID");

            String notifyTech = notifyTechnician;
            logger.log(Level.FINE, " notifyTech : {0} ", notifyTech);
            if (notifyTech != null && notifyTech.equals("on") && techID != null) {
                notifyNotes(workorderID, techID);
            }
            noteID = (Long) dataObject.getFirstValue("Notes", "NOTESID");
        } catch (Exception e) {
            HdServiceDeskUtil.rollback("Exception while rolling back transaction, inserting notes.");
            logger.log(Level.SEVERE, "Exception while inserting notes. {0}", e);
        }
        return noteID;
    }

    public void updateNote(Long notesId, HttpServletRequest request, Long woID) throws Exception {
        String notesText = request.getParameter("notesText");
        Boolean isPublic = false;
        // The note is public whenever the isPublic parameter is present, whatever its value, as
        // with a submitted checkbox.
        if (request.getParameter("isPublic") != null) {
            isPublic = true;
        } else {
            isPublic = false;
        }
        updateNote(notesId, notesText, isPublic, HdServiceDeskUtil.getInstance().getUserId(), woID);
    }

    public void updateNote(Long notesId, Properties updateProps, Long woID) throws Exception {
        String notesText = updateProps.getProperty("notestext");
        Boolean isPublic = false;
        // Unlike the request variant, the value is parsed, so only "true" in any case makes the
        // note public.
        if (updateProps.getProperty("ispublic") != null) {
            isPublic = Boolean.valueOf(updateProps.getProperty("ispublic"));
        }
        updateNote(notesId, notesText, isPublic, HdServiceDeskUtil.getInstance().getUserId(), woID);
    }

}
