/*
 * Turns one work order history entry into notification data. It reads the WorkOrderHistory row
 * from refDO and, depending on two feature checks and the operation, adds notification rows to
 * dObj and pushes a page message. Each stored notification is a pair of rows: a
 * DynamicNotifications row, and a UserNotifications row that points at it through
 * DYNAMICNOTIFICATIONID.
 */
package com.calvodex.servicedesk.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.notification.persistence.CustomNotificationHandler;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.NotificationConfig;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderNotifHandler implements CustomNotificationHandler{
	/**
	 * refDO is only read, for the history row and its diff row, and every new row goes into the
	 * caller's dObj. The method throws on failure, for example when DESCRIPTION contains MAILUSER
	 * but is not valid JSON.
	 */
	public void handleDataObject(DataObject refDO,DataObject dObj) throws Exception{		
		Row row = refDO.getRow("WorkOrderHistory");
		Long id = (Long)row.get("WORKORDERID");
		String operation = (String)row.get("OPERATION");
		Long historyId = (Long)row.get("HISTORYID");
        Long from = (Long)row.get("OPERATIONOWNERID");
        String userName = ServiceDeskUtil.getInstance().getUserName(from);

        if(TechnicianSpaceUtil.getInstance().isTSEnabled()) { //RealTime Notification:-from RequesterSpace
            Long ownerID = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "OWNERID", id, "WORKORDERID");

            Long systemUserId = ServiceDeskUtil.getInstance().getSystemUser();
            // Only a non-system user who is a requester, editing with UPDATE or UPDATE RESOURCES,
            // triggers this alert. It goes to the work order's OWNERID, while the editor is
            // recorded as OWNERID on the dynamic row.
            if (ownerID != null && from != null && !systemUserId.equals(from) && UserAdminUtil.getInstance().isRequester(from) && ("UPDATE".equals(operation) || "UPDATE RESOURCES".equals(operation))) {
                Row r = new Row("DynamicNotifications");
                r.set("MODULE", "Request");
                r.set("MODULEID", id);
                r.set("NOTIFY_TYPE", "req-edit");// No I18N
                r.set("NOTIFY_TIME", new Long(System.currentTimeMillis()));
                r.set("OWNERID", from);
                dObj.addRow(r);

                Row notifUserRow = new Row("UserNotifications");
                notifUserRow.set("DYNAMICNOTIFICATIONID", r.get("DYNAMICNOTIFICATIONID"));
                notifUserRow.set("USERID", ownerID);
                dObj.addRow(notifUserRow);
            }
        }
        //RealTimeNotification

		if (NotificationConfig.getInstance().isPageNotificationsEnabled()) {
                NotificationUtil notifUtil = NotificationUtil.getInstance();
	 			JSONObject columnObject = NotificationConfig.getInstance().getColumnObject();
	 			String column = null;
                String messageType = null;

                // The configured column object, keyed by operation, gives the default message
                // type. An operation with no entry leaves it null, and then no message is sent
                // unless the NOTE rule below sets one.
                if (columnObject.has(operation)) {
                    messageType = (String) columnObject.get(operation);
                }

                Criteria historyDiffCrit = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), historyId, QueryConstants.EQUAL);
                Row historyDiffRow = refDO.getRow("WorkOrderHistoryDiff", historyDiffCrit);
                if (historyDiffRow != null) {
                    column = (String) historyDiffRow.get("COLUMNNAME");
                }

                // A diff on the NOTE column overrides the mapped type: operation UPDATE with
                // column NOTE gives note-update whatever the map says. Any other operation keeps
                // the mapped value.
                if ("NOTE".equals(column)) {
                    if ("CREATE".equals(operation)) {
                        messageType = "note-add";
                    } else if ("UPDATE".equals(operation)) {
                        messageType = "note-update";
                    } else if("DELETE".equals(operation)) {
                        messageType = "note-delete";
                    }
                }

                if (messageType != null) {
                    Message msg = new Message(userName, 5000L, String.valueOf(from), "request", messageType, String.valueOf(id));
                    notifUtil.sendPageMessage(String.valueOf(from), msg, "request", String.valueOf(id));
                }

            String description = (String)row.get("DESCRIPTION");

            // This runs only when page notifications are enabled. DESCRIPTION must parse as JSON
            // with a MAILUSERID array and an int LEVEL. For example, SLA with LEVEL 2 and three
            // ids adds three row pairs, each typed req-escalation-2.
            if(description != null && description.contains("MAILUSER") && (operation.equals("SLA") || operation.equals("FR_SLA"))){

                Long operationtime = (Long)row.get("OPERATIONTIME");
                JSONObject descriptionJSON = new JSONObject(description);
                JSONArray userIds = (JSONArray)descriptionJSON.get("MAILUSERID");
                int level = (Integer)descriptionJSON.get("LEVEL");

                for(int i=0;i<userIds.length();i++){
                    Row dynamicNotifRow = new Row("DynamicNotifications");
                    dynamicNotifRow.set("MODULE", "Request");
                    dynamicNotifRow.set("MODULEID", id);
                    // Uses the history row's OPERATIONTIME, not the current time used by the
                    // requester edit alert.
                    dynamicNotifRow.set("NOTIFY_TIME", operationtime);
                    if(operation.equals("SLA")){
                        switch (level){
                            case 1:
                                dynamicNotifRow.set("NOTIFY_TYPE","req-escalation-1");
                                break;
                            case 2:
                                dynamicNotifRow.set("NOTIFY_TYPE","req-escalation-2");
                                break;
                            case 3:
                                dynamicNotifRow.set("NOTIFY_TYPE","req-escalation-3");
                                break;
                            case 4:
                                dynamicNotifRow.set("NOTIFY_TYPE","req-escalation-4");
                                break;
                            // Levels outside 1 to 4, such as 0 or 5, fall back to the plain
                            // req-escalation type. FR_SLA ignores the level entirely.
                            default:
                                dynamicNotifRow.set("NOTIFY_TYPE","req-escalation");
                        }
                    }else{
                        dynamicNotifRow.set("NOTIFY_TYPE","req-escalation-fr");//No I18N
                    }
                    dynamicNotifRow.set("OWNERID",from);


                    Row userNotifRow = new Row("UserNotifications");
                    userNotifRow.set("DYNAMICNOTIFICATIONID", dynamicNotifRow.get("DYNAMICNOTIFICATIONID"));
                    // Each array entry is read with getInt and then widened to Long, so the ids
                    // must fit in an int.
                    userNotifRow.set("USERID", Long.valueOf(Integer.valueOf(userIds.getInt(i)).longValue()));
                    userNotifRow.set("ISREAD", false);

                    dObj.addRow(dynamicNotifRow);
                    dObj.addRow(userNotifRow);
                }
            }

        }
	}
}
