package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.calvodex.servicedesk.common.form.WorkLogForm;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Request-side helpers for work orders: task counts, list-view names, first-response time,
 * closed-state checks and recipient lists.
 */
public class WorkOrderUtil {

    private HdServiceDeskUtil sdUtil = null;
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
	private static java.util.HashMap displayNameMap;

	public static enum WOAction {
		TECH_EDIT("TECH_EDIT"), TECH_MERGE("TECH_MERGE"), TECH_REPLY("TECH_REPLY"), TECH_NOTES("TECH_NOTES"), TECH_WORKLOG("TECH_WORKLOG");
		private String gcActionStr;

		WOAction(String actionStrArg) {
			this.gcActionStr = actionStrArg;
		}

		/**
		 * Returns the action string given to the constant, which matches its name.
		 */
		public String toString() {
			return this.gcActionStr;
		}
	}

	/**
	 * This is a no-op for an unknown work order id. The row is written back only when
	 * setLastUpdateTimeInDO reports a change, which avoids an update per call.
	 */
	public void setLastUpdateTimeInDB(long workorderId, WOAction action) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
		sql.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
		Criteria criteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), new Long(workorderId), 0);
		sql.setCriteria(criteria);
		DataObject woDO = DataAccessUtil.getInstance().get(sql);
		if (!woDO.isEmpty()) {
			boolean isModified = setLastUpdateTimeInDO(woDO, action);
			if (isModified) {
				ResourcesUtil.getInstance().update(woDO);
			}
		}
	}

	/**
	 * Every exception is logged and swallowed, so the caller cannot tell whether the attachment
	 * was created. Only the in-memory data object is changed here; persisting it is left to the
	 * caller.
	 */
	public void moveRequestDescriptionAsAttachment(String description, DataObject daob) {
		try {
			logger.log(Level.FINE, "inside adding Request Description As Attachment");
			String desc = StringUtil.getInstance().getCleanHTML(description);
			// This is the length of the cleaned HTML, not of the original description.
			Integer attLength = desc.length();
			String attModule = "Request";
			Long attCreator = HdServiceDeskUtil.getInstance().getSystemUser();
			Row workorderRow = daob.getRow("WorkOrder");
			logger.log(Level.FINE, "inside adding Request Description As Attachment and workorderRow is " + workorderRow);
			Long attModID = (Long) workorderRow.get("WORKORDERID");
			// The millisecond timestamp keeps file names distinct when several descriptions are
			// moved in the same second.
			String date = new SimpleDateFormat("MM_dd_yyyy_HH_mm_ss_SSS").format(new Date().getTime());
			String fileName = "FULL_DESCRIPTION_" + date + ".html";
			AttachmentUtil.getInstance().tempFileCreationForRequest(desc, fileName, attModule);
			DataObject obj = AttachmentUtil.getInstance().addAttachments(fileName, "" + attLength, attModule, attCreator, attModID, System.currentTimeMillis(), desc, true);
			Row sdeskdetails = obj.getFirstRow("SDeskAttachment");
			Iterator tmpItr = daob.getRows("WorkOrderToDescription");
			// Only the first WorkOrderToDescription row is linked to the new attachment.
			if (tmpItr.hasNext()) {
				Row tmpRow = (Row) tmpItr.next();
				tmpRow.set("ATTACHMENTID", sdeskdetails.get("ATTACHMENTID"));
				daob.updateRow(tmpRow);
			}
		} catch (Exception ex) {
			Logger.getLogger(WorkOrderUtil.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	public HashMap getTasksForRequests(ArrayList requestIds) throws Exception {
		logger.log(Level.FINE, "Going to get the task count for requests");
		CVTableModel model = TaskSummaryUtils.getInstance().getTasksForRequests(requestIds);
		HashMap requestIdHash = getTaskModel(model);
		logger.log(Level.FINE, "Obtained task count for requests");
		return requestIdHash;
	}

	// Per work order: [pending, completed, own pending, own completed] task counts
	private HashMap getTaskModel(CVTableModel model) throws Exception {
		HashMap requestIdHash = new HashMap();
		// A null model yields an empty map rather than an error.
		if (model == null) {
			return requestIdHash;
		}
		int rowCount = model.getRowCount();
		String closeAsCompleted = GlobalConfigUtil.getInstance().getGlobalConfigValue("TaskCompletionStatus", "Task");
		for (int i = 0; i < rowCount; i++) {
			// Column positions come from the task summary model: 0 task, 1 work order, 3 owner, 4
			// status.
			Long taskId = (Long) model.getValueAt(i, 0);
			Long woId = (Long) model.getValueAt(i, 1);
			Long ownerId = (Long) model.getValueAt(i, 3);
			Long statusId = (Long) model.getValueAt(i, 4);

			// The array is changed in place, so its map entry never has to be put back after the
			// first insert.
			Long[] dataArray = (Long[]) requestIdHash.get(woId);
			if (dataArray == null) {
				dataArray = new Long[] { new Long(0), new Long(0), new Long(0), new Long(0) };
				requestIdHash.put(woId, dataArray);
			}

			Long currentUserId = ServiceDeskUtil.getInstance().getUserId();
			boolean isPending = !TaskUtils.getInstance().isCompletedTask(statusId, closeAsCompleted);

			logger.log(Level.FINE, "Workorder id {0}, Owner id : {1}, current login id {2}", new Object[]{woId,ownerId,currentUserId});
			// A task owned by the logged-in user increments both its total slot and its own slot.
			// A task with no owner only counts toward the totals. For example, one pending task
			// owned by the current user plus one completed unowned task gives [1, 1, 1, 0].
			if (ownerId != null && ownerId.equals(currentUserId)) {
				if (isPending) {
					Long cnt = dataArray[0] + 1;
					dataArray[0] = cnt;
					cnt = dataArray[2] + 1;
					dataArray[2] = cnt;
				} else {
					Long cnt = dataArray[1] + 1;
					dataArray[1] = cnt;
					cnt = dataArray[3] + 1;
					dataArray[3] = cnt;
				}
			} else {
				if (isPending) {
					Long cnt = dataArray[0] + 1;
					dataArray[0] = cnt;
				} else {
					Long cnt = dataArray[1] + 1;
					dataArray[1] = cnt;
				}
			}
			logger.log(Level.FINE, "woid : {0}, ownerId {1}, statusId {2}, taskId {3}",new Object[]{woId,ownerId,statusId,taskId});
		}
		return requestIdHash;
	}

    public boolean canShowTaskCount() throws Exception {

        DataObject dobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();

        Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Request_ListView", 2, false);
        Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Show_Task_Count_In_Request_ListView", 2, false);
        c1 = c1.and(c2);

        Row r1 = dobj.getRow("GlobalConfig", c1);
        logger.log(Level.FINE, "Row is : {0}", r1);
        // A missing config row, or any value other than "false", keeps the task count visible.
        if (r1 != null) {
            String display = (String) r1.get("PARAMVALUE");
            if ("false".equalsIgnoreCase(display)) {
                return false;
            }
        }
        return true;
    }

    public boolean canShowTaskCountAboveListView() throws Exception {

        DataObject dobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();

        Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Request_ListView", 2, false);
        Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Show_Task_Count_Above_Request_ListView", 2, false);
        c1 = c1.and(c2);

        Row r1 = dobj.getRow("GlobalConfig", c1);
        logger.log(Level.FINE, "Row is : {0}", r1);
        // As above, the default is to show the count unless the value is "false".
        if (r1 != null) {
            String display = (String) r1.get("PARAMVALUE");
            if ("false".equalsIgnoreCase(display)) {
                return false;
            }
        }
        return true;
    }

    public String getViewNameForUser() throws Exception {
		Long accountID = HdServiceDeskUtil.getInstance().getAccountId();
		String viewName = HdServiceDeskUtil.getInstance().getUserPreference(accountID.longValue(), "REQUEST_VIEWNAME");
		if (viewName == null) {
			viewName = "Open_System";
		} else if (viewName.endsWith("_MyView")) {
			Long filterId = Long.parseLong(viewName.substring(0, viewName.indexOf("_MyView")));
			DataObject dObj = (DataObject) SDCacheUtil.getFromCache("CUSTOM_FILTERS_DO");
			// When the filters are not cached, they are read from the database.
			if (dObj == null) {
				dObj = HdSelectQueryUtil.getInstance().getCustomFilterDO();
			}
			if (!dObj.isEmpty()) {
				Row queryRow = dObj.getRow("CustomFilter_SQL", new Criteria(Column.getColumn("CustomFilter_SQL", "FILTERID"), filterId, 0));
				// A deleted personal filter falls back to the default open view.
				if (queryRow == null) {
					viewName = "Open_System";
				}
			} else {
				viewName = "Open_System";
			}
		}
		return viewName;
	}

	public String getGlobalViewNameForUser() throws Exception {
		Long accountID = HdServiceDeskUtil.getInstance().getAccountId();
		String gViewName = HdServiceDeskUtil.getInstance().getUserPreference(accountID.longValue(), "REQUEST_GLOBALVIEWNAME");
		return gViewName;
	}

	public Integer getCountForUserView() throws Exception {
		String viewName = getViewNameForUser();
		String globalViewName = getGlobalViewNameForUser();
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		Integer viewCount = getCountForView(viewName, globalViewName, userId);
		logger.log(Level.FINE, "View count for view {0} : Global view : {1} is {2}",new Object[]{viewName,globalViewName,viewCount});
		return viewCount;
	}

	public static String getDisplayNameForRequestListView(String viewName) throws Exception {
		// The map is built once on first use. Keys are list-view names and values are display
		// keys.
		if (displayNameMap == null) {
			displayNameMap = new HashMap();
			displayNameMap.put("MyOpen_Or_Unassigned", "sdp.requests.viewrequest.myopenorunassigned");
			displayNameMap.put("Unassigned_System", "sdp.requests.viewrequest.unassignedrequests");
			displayNameMap.put("Unassigned_Overdue_System", "sdp.requests.viewrequest.unassignedoverduerequests");
			displayNameMap.put("Open_User", "sdp.requests.viewrequest.myopenrequests");
			displayNameMap.put("Onhold_User", "sdp.requests.viewrequest.myrequestsonhold");
			displayNameMap.put("Overdue_User", "sdp.requests.viewrequest.myoverduerequests");
			displayNameMap.put("All_Pending_User", "sdp.requests.viewrequest.allmypendingrequests");
			displayNameMap.put("All_Pending_Requests_Tasks_User", "sdp.requests.viewrequest.mypendingrequestsandtasks");
			displayNameMap.put("Due_Today_User", "sdp.requests.viewrequest.myrequestsduetoday");
			displayNameMap.put("All_Completed_User", "sdp.requests.viewrequest.allmycompletedrequests");
			displayNameMap.put("My_Pending_Approval", "sdp.requests.viewrequest.mypendingapproval");
			displayNameMap.put("All_User", "sdp.requests.viewrequest.allmyrequests");

			displayNameMap.put("Open_System", "sdp.requests.viewrequest.openrequests");
			displayNameMap.put("Onhold_System", "sdp.requests.viewrequest.requestsonhold");
			displayNameMap.put("Overdue_System", "sdp.requests.viewrequest.overduerequests");
			displayNameMap.put("Overdue_System_Today", "sdp.requests.viewrequest.requestsduetoday");
			displayNameMap.put("Pending_Approval", "sdp.requests.viewrequest.pendingapproval");
			displayNameMap.put("All_Pending", "sdp.requests.viewrequest.allpendingrequests");
			displayNameMap.put("All_Completed", "sdp.requests.viewrequest.allcompletedrequests");

			displayNameMap.put("Waiting_Update", "sdp.requests.viewrequest.requester.waitingformyupdate");
			displayNameMap.put("Updated_By_Me", "sdp.requests.viewrequest.requester.updatedbyme");

			displayNameMap.put("Unassigned_Overdue_System", "sdp.requests.viewrequest.unassignedoverduerequests");
			displayNameMap.put("Assigned_Overdue_System", "sdp.requests.viewrequest.assignedoverduerequests");
			displayNameMap.put("Assigned_System", "sdp.requests.viewrequest.assignedrequests");
			displayNameMap.put("All_Requests", "sdp.requests.viewrequest.allrequests");
			displayNameMap.put("Trash", "TRASH");
			displayNameMap.put("Share_All_Requests", "sdp.requests.viewrequest.share.all");
			displayNameMap.put("Share_Pending", "sdp.requests.viewrequest.share.pending");
			
			displayNameMap.put("missed_chat_requests", "sdp.requests.viewrequest.missed.chat");
			displayNameMap.put("closed_chat_requests", "sdp.requests.viewrequest.closed.chat");
		}
		String dispName = (String) displayNameMap.get(viewName);
		// Unlisted view names, such as custom filters, get the generic display key.
		if (dispName == null) {
			dispName = "sdp.request.listview.filter.general";
		}
		return dispName;
	}

	public Object getRequestValue(String tableName, String colName, Long requestId, String colToMatch) throws Exception {
		Criteria crit = new Criteria(Column.getColumn(tableName, colToMatch), requestId, 0);
		Object value = DBUtilities.getInstance().getResultObject(tableName, crit, colName);
		return value;
	}

	public Row getRequestRow(String tableName, Long requestId) throws Exception {
		Row row = null;
		// Only WorkOrder and WorkOrderStates (any case) are looked up. Any other table, or a
		// missing request, returns null.
		if ("workorder".equalsIgnoreCase(tableName) || "workorderstates".equalsIgnoreCase(tableName)) {
			Criteria c = new Criteria(Column.getColumn(tableName, "WORKORDERID"), requestId, 0);
			DataObject dObj = ResourcesUtil.getInstance().get(tableName, c);
			if (!dObj.isEmpty()) {
				row = dObj.getRow(tableName);
			}
		}
		return row;
	}

	public boolean canSupportRespondedDate(Long requestId) throws Exception {
		boolean supportRespondedDate = false;
		Row row = getRequestRow("WorkOrder", requestId);
		if (row != null) {
			Long respondedDate = (Long) row.get("RESPONDEDTIME");
			// A null or non-positive RESPONDEDTIME means no first response has been recorded yet.
			// A request that does not exist returns false.
			if (respondedDate == null || respondedDate <= 0) {
				supportRespondedDate = true;
			}
		}
		return supportRespondedDate;
	}

	public boolean canSupportRespondedDateThroNotes(Long requestId) throws Exception {
		boolean toReturn = false;
		if (canSupportRespondedDate(requestId)) {
			DataObject dobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();

			Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Request", 2, false);
			Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Respondedtime_Through_Notes", 2, false);
			c1 = c1.and(c2);

			// Only the first matching config row is read, and it must be "true".
			Iterator iter = dobj.getRows("GlobalConfig", c1);
			if (iter.hasNext()) {
				Row row = (Row) iter.next();
				String value = (String) row.get("PARAMVALUE");
				if ("true".equalsIgnoreCase(value)) {
					toReturn = true;
				}
			}
		}
		return toReturn;
	}

	public boolean canSupportRespondedDateThroWorkLog(Long requestId) throws Exception {
		if (canSupportRespondedDate(requestId)) {
			String workLogFirstResponse = GlobalConfigUtil.getInstance().getGlobalConfigValue("Respondedtime_Through_WorkLog", "Request");
			if ("true".equalsIgnoreCase(workLogFirstResponse)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The time is overwritten unconditionally; the callers gate this through the
	 * canSupportRespondedDate checks.
	 */
	public void setRespondedTime(Long workorderId, Long time) throws Exception {

		UpdateQuery uq = new UpdateQueryImpl("WorkOrder");
		Criteria c = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderId, 0);
		uq.setCriteria(c);
		uq.setUpdateColumn("RESPONDEDTIME", time);
		ResourcesUtil.getInstance().update(uq);
	}

	public void setResponseTimeThroWorkLog(WorkLogForm worklogForm) throws Exception {
		String markFirstResponse = worklogForm.getMarkFirstResponse();
		// A form checkbox posts "on", so both "on" and "true" count as set.
		if (("on".equalsIgnoreCase(markFirstResponse) || "true".equalsIgnoreCase(markFirstResponse)) && canSupportRespondedDateThroWorkLog(worklogForm.getAssociatedEntityID())) {
			// The same timestamp goes to the database and to the form, so the caller sees the
			// stored value.
			Long respondedTime = System.currentTimeMillis();
			setRespondedTime(worklogForm.getAssociatedEntityID(), respondedTime);
			worklogForm.setRequestRespondedTime(respondedTime);
		}
	}

	/**
	 * The default is editable. Any exception during the check also leaves the request editable.
	 */
	public boolean isEditableIfClosed(DataObject personalityDO) {
		boolean isRequestEditable = true;
		try {
			boolean isRequestClosed = checkIfRequestIsClosed(personalityDO);
			if (isRequestClosed) {
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest")) {
					isRequestEditable = false;
				}
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception when checking if request status is closed {0} and editable", e.getMessage());
		}
		return isRequestEditable;

	}

	/**
	 * Returns false when the states table is absent or on any exception. True only when the status
	 * id equals the one named "Closed".
	 */
	public boolean checkIfRequestIsClosed(DataObject personalityDO) {
		try {
			if (!personalityDO.containsTable("WorkOrderStates")) {
				return false;
			}
			Row wosRow = personalityDO.getRow("WorkOrderStates");
			Long statusID = (Long) wosRow.get("STATUSID");
			Long closedStatusID = sdUtil.getStatusID("Closed");
			if (statusID.longValue() != closedStatusID.longValue()) {
				return false;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception when checking if request status is closed {0}", e.getMessage());
			return false;
		}
		return true;
	}

	public Hashtable getRecipientDetails(Hashtable woRecipientHash, Long woID) throws Exception {
		DataObject woRecipientDO = getRecipientDetailsDO(woID);
		return getRecipientDetails(woRecipientHash, woRecipientDO);
	}

	public DataObject getRecipientDetailsDO(Long woID) throws Exception {
		Criteria critWO = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0);
		SelectQueryImpl woSQImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
		Join woRecipiJoin = new Join("WorkOrder", "WorkOrder_Recipients", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1);
		woSQImpl.addJoin(woRecipiJoin);
		woSQImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		woSQImpl.addSelectColumn(Column.getColumn("WorkOrder_Recipients", "*"));
		woSQImpl.setCriteria(critWO);
		DataObject woRecipientDO = DataAccessUtil.getInstance().get(woSQImpl);
		return woRecipientDO;
	}

	/**
	 * TO and CC addresses are joined with commas; BCC and other types are skipped. For example, TO
	 * a, TO b, CC c gives TOADDRESS "a,b" and CCADDRESS "c". The passed table is filled and
	 * returned. A key is only put when at least one address of that type exists, so earlier
	 * entries otherwise stay.
	 */
	public Hashtable getRecipientDetails(Hashtable woRecipientHash, DataObject woRecipientDO) throws Exception {
		if (woRecipientDO.containsTable("WorkOrder_Recipients")) {
			Iterator recipIterator = woRecipientDO.getRows("WorkOrder_Recipients");
			String toAddress = null;
			String ccAddress = null;
			while (recipIterator.hasNext()) {
				Row recipientRow = (Row) recipIterator.next();

				String recipientType = (String) recipientRow.get("TO_CC_BCC");
				String recipientmailID = (String) recipientRow.get("RECIPIENT_EMAIL");
				if (recipientType != null && recipientType.equals("TO")) {
					if (toAddress != null) {
						toAddress = toAddress + "," + recipientmailID;
					} else {
						toAddress = recipientmailID;
					}
				} else if (recipientType != null && recipientType.equals("CC")) {
					if (ccAddress != null) {
						ccAddress = ccAddress + "," + recipientmailID;
					} else {
						ccAddress = recipientmailID;
					}
				}
			}
			if (toAddress != null) {
				woRecipientHash.put("TOADDRESS", toAddress);
			}
			if (ccAddress != null) {
				woRecipientHash.put("CCADDRESS", ccAddress);
			}
		}
		return woRecipientHash;
	}

	/**
	 * The result is unboxed to a primitive long, so the work order must exist and have a
	 * requester.
	 */
	public long getWorkOrderRequesterID(long workorderid) throws Exception {
		Long userID = null;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), Long.valueOf(workorderid), 0);
		sql.setCriteria(woCrit);
		DataObject woDO = DataAccessUtil.getInstance().get(sql);
		if (!woDO.isEmpty()) {
			userID = (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID");
		}
		return userID;
	}
	
	public Long getWorkOrderOBOID(Long workorderid) throws Exception {
		Long userID = null;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "OBOID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderid, 0);
		sql.setCriteria(woCrit);
		DataObject woDO = DataAccessUtil.getInstance().get(sql);
		// Null is returned both when the work order is missing and when no on-behalf-of user is
		// set.
		if (!woDO.isEmpty() && woDO.getFirstValue("WorkOrder", "OBOID") != null) {
			userID = (Long) woDO.getFirstValue("WorkOrder", "OBOID");
		}
		return userID;
	}

}
