/*
 * Turns persisted reply notifications and work-order history entries into bell notifications and
 * live page messages for requests. The single handler reads the reference data object and appends
 * DynamicNotifications rows, each paired with a UserNotifications row, to the second data object.
 * A conversation reply or a requester's edit notifies the request owner, and an SLA or
 * first-response escalation notifies every user listed in the history description. A history entry
 * can also push a websocket page message. The page-message step can return early, which also skips
 * the SLA step after it.
 */
package com.calvodex.servicedesk.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.notification.persistence.CustomNotificationHandler;
import com.calvodex.servicedesk.notification.realtimenotification.NotificationConfig;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the custom notification hook. It keeps no state, so each call depends only on its two
 * data objects and the singleton utilities.
 */
public class WorkOrderNotifHandler implements CustomNotificationHandler
{
    
    /**
     * Reads only from refDO and writes only into dObj by adding rows. The reply block and the
     * history block are checked independently, so one call can produce notifications from both.
     */
    public void handleDataObject(DataObject refDO, DataObject dObj) throws Exception
    {
        if (refDO.containsTable("Notify_WorkOrder") && TechnicianSpaceUtil.getInstance().isTSEnabled()) {
            Row notifyWo =refDO.getRow("Notify_WorkOrder");
            // Picks the RequestNotification row whose NOTIFICATIONID matches the Notify_WorkOrder
            // row. The result may be null, so the next line checks for that before reading the
            // type.
            Row notifyRow = refDO.getRow("RequestNotification", new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONID"), notifyWo.getLong("NOTIFICATIONID"), 0));
            if(notifyRow != null && "conversation".equalsIgnoreCase(notifyRow.getString("NOTIFICATIONTYPE"))){
                Long woId = notifyWo.getLong("WORKORDERID");
                // The recipient is the request's current owner from WorkOrderStates. An unassigned
                // request yields null, and then no notification is built.
                Long ownerID = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates","OWNERID",woId,"WORKORDERID");
                if (ownerID != null) {
                    boolean isNotificationPreferencesREnabled = TechnicianSpaceUtil.getInstance().isNotificationPreferenceEnabled("request", "bell", ownerID, "req-reply", null);
                    if (isNotificationPreferencesREnabled) {
                        Long fromUserId = notifyRow.getLong("SENDERID");
                        Row dynamicNotifRow = new Row("DynamicNotifications");

                        dynamicNotifRow.set("MODULE", "Request");
                        dynamicNotifRow.set("MODULEID", woId);
                        dynamicNotifRow.set("NOTIFY_TYPE", "req-reply");
                        // Reply and edit notifications are stamped with the current time, while
                        // SLA notifications below use the history entry's own OPERATIONTIME.
                        dynamicNotifRow.set("NOTIFY_TIME", new Long(System.currentTimeMillis()));
                        // OWNERID on the dynamic row records the sender. The recipient goes into
                        // USERID on the paired UserNotifications row.
                        dynamicNotifRow.set("OWNERID", fromUserId);
                        dObj.addRow(dynamicNotifRow);

                        Row notifUserRow = new Row("UserNotifications");
                        // Links the recipient row to the dynamic row through the
                        // DYNAMICNOTIFICATIONID value read from the row just built.
                        notifUserRow.set("DYNAMICNOTIFICATIONID", dynamicNotifRow.get("DYNAMICNOTIFICATIONID"));
                        notifUserRow.set("USERID", ownerID);
                        dObj.addRow(notifUserRow);
                    }
                }
            }
        }
        if (refDO.containsTable("WorkOrderHistory")) {

            Row row = refDO.getRow("WorkOrderHistory");
            Long id = (Long) row.get("WORKORDERID");
            String operation = (String) row.get("OPERATION");
            Long historyId = (Long) row.get("HISTORYID");
            Long from = (Long) row.get("OPERATIONOWNERID");
            // Resolved once here and reused as the sender name in the page message further down.
            String userName = ServiceDeskUtil.getInstance().getUserName(from);
            if(TechnicianSpaceUtil.getInstance().isTSEnabled()){
                Long ownerID = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates","OWNERID",id,"WORKORDERID");
                Long systemUserId = ServiceDeskUtil.getInstance().getSystemUser();
                // An edit notifies the owner only when a requester made it, not the system user.
                // This avoids alerting the owner about automated or technician changes.
                if (ownerID != null && from != null && !(systemUserId.equals(from)) && UserAdminUtil.getInstance().isRequester(from)) {
                    if ("UPDATE".equals(operation) || "UPDATE RESOURCES".equals(operation) ) {
                        boolean isNotificationPreferencesREnabled = TechnicianSpaceUtil.getInstance().isNotificationPreferenceEnabled("request", "bell", ownerID, "req-edit", null);
                        if (isNotificationPreferencesREnabled) {
                             Row dynamicNotifRow = new Row("DynamicNotifications");
 
                             dynamicNotifRow.set("MODULE", "Request");
                             dynamicNotifRow.set("MODULEID", id);
                             dynamicNotifRow.set("NOTIFY_TYPE", "req-edit");
                             dynamicNotifRow.set("NOTIFY_TIME", new Long(System.currentTimeMillis()));
                             dynamicNotifRow.set("OWNERID", from);
                             dObj.addRow(dynamicNotifRow);
 
                             Row notifUserRow = new Row("UserNotifications");
                             notifUserRow.set("DYNAMICNOTIFICATIONID", dynamicNotifRow.get("DYNAMICNOTIFICATIONID"));
                             notifUserRow.set("USERID", ownerID);
                             dObj.addRow(notifUserRow);
                        }
                    }
                }
            }

            // The page-message block runs whether or not technician space is enabled.
            if (NotificationConfig.getInstance().isPageNotificationsEnabled()) {
            JSONObject columnObject = NotificationConfig.getInstance().getColumnObject();
            String column = null;
            String messageType = null;
            // The configured column map gives a default message type per operation. For example, a
            // configured "UPDATE" entry is used unless the note rules below override it.
            if (columnObject.has(operation)) {
                messageType = (String) columnObject.get(operation);
            }
            Criteria historyDiffCrit = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), historyId, 0);
            Iterator woDiffRows = refDO.getRows("WorkOrderHistoryDiff", historyDiffCrit);
            Row historyDiffRow = null;
                // Only the first diff row for this history entry is examined to decide the column.
                if (woDiffRows.hasNext()) {
                    historyDiffRow = (Row) woDiffRows.next();
                }
            if (historyDiffRow != null) {
                column = (String) historyDiffRow.get("COLUMNNAME");
            }
            // If the only diff is the ISREAD column, the entry is just a read-state change. The
            // method returns here, so no page message and no SLA notification are produced for it.
            if (column != null && (woDiffRows.hasNext() == false) && column.equalsIgnoreCase("ISREAD")){
                return;
            }
            // Note changes get their own types: CREATE gives note-add, UPDATE gives note-update
            // and DELETE gives note-delete. Other operations keep the configured type.
            if ("NOTE".equals(column)) {
                if ("CREATE".equals(operation)) {
                    messageType = "note-add";
                }
                else if ("UPDATE".equals(operation)) {
                    messageType = "note-update";
                }
                else if ("DELETE".equals(operation)) {
                    messageType = "note-delete";
                }
            }
            // With no configured type and no note match, nothing is sent.
            if (messageType != null) {
                // The message is addressed from the acting user's ID about the request ID, with
                // 5000 as its numeric argument.
                Message msg = new Message(userName, 5000L, String.valueOf(from), "request", messageType, String.valueOf(id));
                NotificationServlet.sendUserPageMessage(String.valueOf(from), msg,"request", String.valueOf(id));
            }
            }
            if (ServiceDeskUtil.isMSPOrSCP() && FeatureConfigurator.IS_SLA_BELL_AND_MOBILE_NOTIFICATION_FEATURE_ENABLED) {
                String description = (String) row.get("DESCRIPTION");
                // SLA data is read only when the description text mentions MAILUSER and the
                // operation is SLA or FR_SLA. The description is then parsed as JSON holding
                // MAILUSERID and LEVEL.
                if (description != null && description.contains("MAILUSER") && (operation.equals("SLA") || operation.equals("FR_SLA"))) {
                    Long operationtime = (Long) row.get("OPERATIONTIME");
                    JSONObject descriptionJSON = new JSONObject(description);
                    JSONArray userIds = (JSONArray) descriptionJSON.get("MAILUSERID");
                    // Read as an Integer, so LEVEL must be stored as a whole number in the JSON.
                    int level=(Integer)descriptionJSON.get("LEVEL");
                    // Each listed user gets a separate DynamicNotifications row and a separate
                    // UserNotifications row. An empty array adds nothing.
                    for(int i=0; i<userIds.length(); i++) {
                        Row dynamicNotifRow = new Row("DynamicNotifications");
                        dynamicNotifRow.set("MODULE", "Request");
                        dynamicNotifRow.set("MODULEID", id);
                        dynamicNotifRow.set("NOTIFY_TIME", operationtime);
                        if (operation.equals("SLA")) {
                            // Levels 1 to 4 map to req-escalation-1 to req-escalation-4. Any other
                            // level, such as 0 or 5, falls back to plain req-escalation.
                            switch (level) {
                                case 1:
                                                            dynamicNotifRow.set("NOTIFY_TYPE", "req-escalation-1");
                                                            break;
                                case 2:
                                                            dynamicNotifRow.set("NOTIFY_TYPE", "req-escalation-2");
                                                            break;
                                case 3:
                                                            dynamicNotifRow.set("NOTIFY_TYPE", "req-escalation-3");
                                                            break;
                                case 4:
                                                            dynamicNotifRow.set("NOTIFY_TYPE", "req-escalation-4");
                                                            break;
                                default:
                                                            dynamicNotifRow.set("NOTIFY_TYPE", "req-escalation");
                                                            break;
                            }
                        } else {
                            // First-response SLA entries use one type whatever the LEVEL value.
                            dynamicNotifRow.set("NOTIFY_TYPE", "req-escalation-fr");
                        }
                        dynamicNotifRow.set("OWNERID", from);
                        Row userNotifRow = new Row("UserNotifications");
                        userNotifRow.set("DYNAMICNOTIFICATIONID",dynamicNotifRow.get("DYNAMICNOTIFICATIONID"));
                        // The JSON integer is widened to a Long to match the user ID type used
                        // elsewhere.
                        userNotifRow.set("USERID", Long.valueOf(Integer.valueOf(userIds.getInt(i)).longValue()));
                        // Unlike the reply and edit branches, this one marks the user row unread
                        // explicitly.
                        userNotifRow.set("ISREAD",Boolean.valueOf(false));
                        // Both rows of the pair are added together, after the user row has taken
                        // the dynamic row's ID.
                        dObj.addRow(dynamicNotifRow) ;
                        dObj.addRow(userNotifRow);
                    } 
                }
            }
        }
    }
	
}
