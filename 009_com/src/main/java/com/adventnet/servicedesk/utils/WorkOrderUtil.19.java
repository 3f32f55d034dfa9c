package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import org.apache.struts.action.ActionForm;

public class WorkOrderUtil {

    /**
     * Applies an editor change on a request in one of two phases. With isPreOperation true it only
     * changes the WorkOrderStates row in woDO. With it false it only restarts or stops timers,
     * resends approvals, writes history and sends IM notifications. The case flags pick which
     * notifications the second phase sends.
     */
    public void doIntermediateEditorOperations(DataObject woDO, String status, String editor, String editorName, Long oldEditorID, boolean isEditorOnly, boolean callTimerStop, boolean afterEdit, boolean isPreOperation) throws Exception {
        Row wosRow = woDO.getFirstRow("WorkOrderStates");
        Long wkOrdID = (Long) wosRow.get("WORKORDERID");
        Row wowoRow = woDO.getFirstRow("WorkOrder");
        Long temID = (Long) wowoRow.get("TEMPLATEID");
        boolean case0 = false;
        boolean case1 = false;
        boolean case2 = false;
        boolean case3 = false;
        boolean case4 = false;
        boolean case5 = false;
        Long editorId = null;
        // A non-empty editorName always replaces the passed editor with the looked-up user ID. A
        // null or empty name sets editor to null, which the branches below treat as releasing the
        // request.
        if (editorName != null && !editorName.equals("")) {
            editorId = HdServiceDeskUtil.getInstance().getUserID(editorName);
            editor = editorId.toString();
        } else {
            editor = null;
        }

        DataObject ddo = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        // status must parse as a Long, or this throws NumberFormatException before anything is
        // changed.
        Criteria cr5 = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), new Long(status), 0);
        cr5 = cr5.and(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), false, 0));
        Row completeRow = ddo.getRow("StatusDefinition", cr5);
        // True when the status is defined with ISPENDING false. Timers are then never restarted
        // and auto approvals are never resent.
        Boolean isRequestCompleted = false;
        if (completeRow != null) {
            isRequestCompleted = true;
        }

        // Branch order matters. isEditorOnly wins over every editor comparison. The same editor
        // without afterEdit matches no branch, so nothing is written and no notification is sent.
        if (!callTimerStop) {
            if (isEditorOnly) {
                if (isPreOperation) {
                    wosRow.set("EDITING_STATUS", 2);
                    woDO.updateRow(wosRow);
                }
                if (!isPreOperation && !isRequestCompleted) {
                    String stopTimerSupported = ServiceDeskUtil.getInstance().getStopTimer();
                    Long approvalStatus = (Long) wosRow.get("APPR_STATUSID");
                    // The timer is restarted when stop-timer support is off, or when the request
                    // has no approval status.
                    if (stopTimerSupported.equals("false") || approvalStatus == null) {
                        startRequestTimer(wkOrdID);
                    }
                    if (ApprovalUtil.getInstance().isAutoApproval(wkOrdID, temID)) {
                        ApprovalUtil.getInstance().resendApprovalNotification(wkOrdID);
                    }

                }
                case0 = true;
            } else if (oldEditorID != null && editor != null && !oldEditorID.equals(editorId)) {  // editor is changed
                if (afterEdit) { // when editing is cancelled
                    if (isPreOperation) {
                        wosRow.set("EDITING_STATUS", 2);
                        wosRow.set("EDITORID", new Long(editor));
                        woDO.updateRow(wosRow);
                    }
                    if (!isPreOperation && !isRequestCompleted) {
                        startRequestTimer(wkOrdID);
                        if (ApprovalUtil.getInstance().isAutoApproval(wkOrdID, temID)) {
                            ApprovalUtil.getInstance().resendApprovalNotification(wkOrdID);
                        }
                    }
                    case1 = true;
                } else {
                    if (isPreOperation) {
                        wosRow.set("EDITORID", new Long(editor));
                        woDO.updateRow(wosRow);
                    }
                    case2 = true;
                }
                if (!isPreOperation) {
                    Long userId = ServiceDeskUtil.getInstance().getUserId();
                    Locale locale = ResourcesUtil.getInstance().getLocale(userId);
                    SDResourceBundle bnd = new SDResourceBundle(locale);
                    String original = ServiceDeskUtil.getInstance().getUserName(new Long(oldEditorID));
                    String edited = ServiceDeskUtil.getInstance().getUserName(new Long(editor));
                    String[] placeHolders = {original, edited};
                    String historyEntry = bnd.getString("sdp.requests.newrequest.editor.changed", placeHolders);
                    WritableDataObject hisdaob = new WritableDataObject();
                    Row hisRow = getInstance().createHistoryRow(wkOrdID, userId, "EDITORCHANGED");
                    hisRow.set("DESCRIPTION", historyEntry);
                    hisdaob.addRow(hisRow);
                    ResourcesUtil.getInstance().add(hisdaob);
                }

            } else if (oldEditorID != null && editor == null) { //releasing request
                if (isPreOperation) {
                    wosRow.set("EDITING_STATUS", 2);
                    // editor is null on this path, so EDITORID is cleared.
                    wosRow.set("EDITORID", editor);
                    woDO.updateRow(wosRow);
                }
                if (!isPreOperation) {
                    if (!isRequestCompleted) {
                        startRequestTimer(wkOrdID);
                        if (ApprovalUtil.getInstance().isAutoApproval(wkOrdID, temID)) {
                            ApprovalUtil.getInstance().resendApprovalNotification(wkOrdID);
                        }
                    }
                    Long userId = ServiceDeskUtil.getInstance().getUserId();
                    Locale locale = ResourcesUtil.getInstance().getLocale(userId);
                    SDResourceBundle bnd = new SDResourceBundle(locale);
                    String original = ServiceDeskUtil.getInstance().getUserName(new Long(oldEditorID));
                    String edited = bnd.getString("sdp.admin.requesterDef.none");
                    String[] placeHolders = {original, edited};
                    String historyEntry = bnd.getString("sdp.requests.newrequest.editor.changed", placeHolders);
                    WritableDataObject hisdaob = new WritableDataObject();
                    Row hisRow = getInstance().createHistoryRow(wkOrdID, userId, "EDITORCHANGED");
                    hisRow.set("DESCRIPTION", historyEntry);
                    hisdaob.addRow(hisRow);
                    ResourcesUtil.getInstance().add(hisdaob);
                }
                case3 = true;
            } else if (oldEditorID == null && editor != null) { //editor assigned without any previous editor
                // A first assignment outside an edit sets EDITING_STATUS to 1 rather than 2. It
                // stops the timer instead of starting it.
                if (!afterEdit) {
                    if (isPreOperation) {
                        wosRow.set("EDITING_STATUS", 1);
                        wosRow.set("EDITORID", new Long(editor));
                        woDO.updateRow(wosRow);
                    }
                    if (!isPreOperation) {
                        // case4 is set only in the post phase and only when not afterEdit. A first
                        // assignment with afterEdit still writes history but sends no
                        // notification.
                        case4 = true;
                        stopTimer(woDO, "Onhold");
                    }
                } else {
                    if (isPreOperation) {
                        wosRow.set("EDITING_STATUS", 2);
                        wosRow.set("EDITORID", new Long(editor));
                        woDO.updateRow(wosRow);
                    }
                }

                // History is written for both values of afterEdit.
                if (!isPreOperation) {
                    Long userId = ServiceDeskUtil.getInstance().getUserId();
                    Locale locale = ResourcesUtil.getInstance().getLocale(userId);
                    SDResourceBundle bnd = new SDResourceBundle(locale);
                    String original = bnd.getString("sdp.admin.requesterDef.none");
                    String edited = ServiceDeskUtil.getInstance().getUserName(new Long(editor));
                    String[] placeHolders = {original, edited};
                    String historyEntry = bnd.getString("sdp.requests.newrequest.editor.changed", placeHolders);
                    WritableDataObject hisdaob = new WritableDataObject();
                    Row hisRow = getInstance().createHistoryRow(wkOrdID, userId, "EDITORCHANGED");
                    hisRow.set("DESCRIPTION", historyEntry);
                    hisdaob.addRow(hisRow);
                    ResourcesUtil.getInstance().add(hisdaob);
                }
            } else if (oldEditorID != null && editor != null && afterEdit) { //editor, same editor, cancelling
                if (isPreOperation) {
                    wosRow.set("EDITING_STATUS", 2);
                    wosRow.set("EDITORID", new Long(editor));
                    woDO.updateRow(wosRow);
                }
                case5 = true;

                if (!isPreOperation && !isRequestCompleted) {
                    startRequestTimer(wkOrdID);
                    if (ApprovalUtil.getInstance().isAutoApproval(wkOrdID, temID)) {
                        ApprovalUtil.getInstance().resendApprovalNotification(wkOrdID);
                    }
                }
            }
        } else {
            // When callTimerStop is true, the editor is never changed here. Only an existing
            // editor with afterEdit is handled, and every other combination does nothing.
            if (oldEditorID != null && afterEdit) {
                if (isPreOperation) {
                    wosRow.set("EDITING_STATUS", 2);
                    woDO.updateRow(wosRow);
                }
                case5 = true;

                if (!isPreOperation && !isRequestCompleted) {
                    startRequestTimer(wkOrdID);
                    if (ApprovalUtil.getInstance().isAutoApproval(wkOrdID, temID)) {
                        ApprovalUtil.getInstance().resendApprovalNotification(wkOrdID);
                    }
                }
            }
        }

        // At most one case flag can be true, so exactly one notification set, or none, is sent.
        // The notification DO is read again after the post-phase changes above.
        if (!isPreOperation) {
            DataObject woDoForNotification = getRequestNotificationDO(wkOrdID, null, null);
            if (case0) {
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, "Auto_IM_RequestUpdated_Requester");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, "Auto_IM_RequestUpdated_Technician");
            } else if (case1) {
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, oldEditorID, "Auto_IM_RequestWaiting_EditorCancelled");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, "Auto_IM_RequestWaiting_Requester_EditorModified");
            } else if (case2) {
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, oldEditorID, "Auto_IM_RequestWaiting_EditorCancelled");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, editorId, "Auto_IM_RequestWaiting_EditorModified");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, "Auto_IM_RequestWaiting_Requester_EditorModified");
            } else if (case3) {
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, oldEditorID, "Auto_IM_RequestWaiting_EditorCancelled");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, "Auto_IM_RequestWaiting_Requester_EditorModified");
            } else if (case4) { //editor assigned without any previous editor
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, editorId, "Auto_IM_RequestWaiting_Editor");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, "Auto_IM_RequestWaiting_Requester");
            } else if (case5) { //editing cancelled
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, oldEditorID, "Auto_IM_RequestWaiting_EditorCancelled");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, "Auto_IM_RequestWaiting_Requester_EditorModified");
            }
        }
    }
    /**
     * Same as the five-argument form with notifyTechnician false.
     */
    public Boolean updateRequest(String workOrderID,ActionForm form,HttpServletRequest request, Boolean notifyReportedBy) throws ServiceDeskException {
        return updateRequest(workOrderID, form, request, notifyReportedBy, Boolean.valueOf(false));
    }
    /**
     * The two further flags passed on are both false.
     */
    public Boolean updateRequest(String workOrderID,ActionForm form,HttpServletRequest request, Boolean notifyReportedBy,Boolean notifyTechnician) throws ServiceDeskException {
        return updateRequest(workOrderID, form, request, notifyReportedBy, notifyTechnician, Boolean.valueOf(false), Boolean.valueOf(false));
    }
}
