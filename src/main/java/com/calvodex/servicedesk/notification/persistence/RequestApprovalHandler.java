/*
 * Adds one UserNotifications row for each distinct approver in the reference data's
 * ApprovalDetails, tied to the DynamicNotifications row. If dObj then holds no UserNotifications,
 * the notification row is deleted.
 */
package com.calvodex.servicedesk.notification.persistence;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class RequestApprovalHandler implements CustomNotificationHandler{
	
	@Override
	public void handleDataObject(DataObject refDO, DataObject dObj) throws Exception {
		if(!dObj.isEmpty()) {
			Row notifRow = dObj.getRow("DynamicNotifications");
			Set userIds = new HashSet();

			Iterator apprItr = refDO.getRows("ApprovalDetails");
			while(apprItr.hasNext()){
				Row apprRow = (Row) apprItr.next();
				Long approverId = (Long) apprRow.get("APPROVERID");
				
				// When an approval row has no approver id, the id is looked up from its EMAIL
				// value.
				if(approverId == null){
					approverId = UserAdminUtil.getInstance()
									.getUserId((String)apprRow.get("EMAIL"));
				}

				// The set skips repeats, so an approver listed twice gets only one row.
				if(approverId != null && !userIds.contains(approverId)){

					Row notifUserRow = new Row("UserNotifications");
					notifUserRow.set("DYNAMICNOTIFICATIONID", notifRow.get("DYNAMICNOTIFICATIONID"));
					notifUserRow.set("USERID", approverId);
					dObj.addRow(notifUserRow);
					userIds.add(approverId);

				}
			}

			if(!(dObj.containsTable("UserNotifications"))){
				dObj.deleteRow(notifRow);
			}

		}

	}

}
