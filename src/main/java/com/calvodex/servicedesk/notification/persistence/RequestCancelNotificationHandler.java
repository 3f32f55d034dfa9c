package com.calvodex.servicedesk.notification.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * NotificationHandler class to be used when a technician is trying to update the cancel of a request in any mode other than 
 * the existing forms like request update, archive etc..
 *
 */

public class RequestCancelNotificationHandler implements CustomNotificationHandler {

	@Override
	public void handleDataObject(DataObject refDO, DataObject dObj) throws Exception {

		if(!dObj.isEmpty()) {
    		/* 
    		 * The criteria and Row fetched here mentions the notification that should be send to the technician.
    		 * If the criteria does not contain any rows, the event_type should be wrong, the handler will be called
    		 * for the wrong event_type.
    		 */
			// comparator 0: equality
			Criteria cri = new Criteria(Column.getColumn("DynamicNotifications", "NOTIFY_TYPE"),"req-requesting-cancel",QueryConstants.EQUAL);
			Row notifRow = dObj.getRow("DynamicNotifications",cri);
			// No pending notification of this type means there is nothing to adjust; dObj is left
			// unchanged.
			if(notifRow == null) {
				return;
			}
			
			/*
			 * 	Get the current technician and his/her id and set the same in UserNotifications to receive the notification.
			 */

			//If the original value is the same, no need to send any notifications. 
			Row woRow = refDO.getRow("WorkOrderStates"); //workorder table should be included while calling update.
			// Both values are unboxed to primitive boolean, so a null current or original value
			// throws NullPointerException.
			boolean isRequestedForCancel = (boolean) woRow.get("IS_CANCEL_REQUESTED");
			boolean isRequestedForCancelOld = (boolean) woRow.getOriginalValue("IS_CANCEL_REQUESTED");

			if(isRequestedForCancel == isRequestedForCancelOld) {
				dObj.deleteRow(notifRow);
				return;
			}

			//Change the notification type according to the revoke for cancellation event 
			if(!isRequestedForCancel) {
				// A true-to-false change reuses the same notification row as the revoke event, so
				// the technician gets the revoke message instead of the cancel request.
				notifRow.set("NOTIFY_TYPE","req-requesting-cancel-revoke");
				dObj.updateRow(notifRow);
			}

			// The owner is the only recipient; with no owner no UserNotifications row is added and
			// the notification is deleted below.
			Long technicianId = (Long)woRow.get("OWNERID");

			if(technicianId != null) {
    			/*
    			 * (technicianId != null) implies that there are technicians to whom notifications to be send
    			 * Insert row in UserNotifications to intimate the same.
    			 */
				Row notifUserRow = new Row("UserNotifications");
				notifUserRow.set("DYNAMICNOTIFICATIONID",notifRow.get("DYNAMICNOTIFICATIONID"));
				notifUserRow.set("USERID",technicianId);
				dObj.addRow(notifUserRow);
			}
    	
    	/*
    	 * To delete the notification if there are no rows inserted in UserNotifications
    	 * This implies that notification should not be send at all.
    	 */
    		if(!(dObj.containsTable("UserNotifications"))){
    			dObj.deleteRow(notifRow);
    		}
		}
    	
    }
}
