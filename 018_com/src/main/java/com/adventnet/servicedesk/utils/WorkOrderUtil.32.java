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
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.tasks.TaskUtils;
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
 * Request-level helpers: description-to-attachment moves, per-request task counts, list-view
 * settings and names, first-response time, closed-request edit checks and recipient lookups.
 */
public class WorkOrderUtil
{
	private HdServiceDeskUtil sdUtil=null;
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
	private static HashMap displayNameMap;
	
	/**
	 * Stores the description as an HTML attachment on the request and points
	 * WorkOrderToDescription at it. Any exception is logged and swallowed, so callers get no
	 * signal of failure.
	 */
	public void moveRequestDescriptionAsAttachment(String desc,DataObject daob){
        try {
        	logger.log(Level.FINE, "inside adding Request Description As Attachment");
        	// The length recorded for the attachment is the character count of desc, not a byte
        	// count.
        	Integer attLength = desc.length();
        	String attModule = "Request";
        	Long attCreator = HdServiceDeskUtil.getInstance().getSystemUser();
        	Row workorderRow = daob.getRow("WorkOrder");
        	logger.log(Level.FINE, "inside adding Request Description As Attachment and workorderRow is "+ workorderRow);	
        	Long attModID = (Long)workorderRow.get("WORKORDERID");
        	// The file name carries the current time down to milliseconds
        	// (MM_dd_yyyy_HH_mm_ss_SSS), so two moves in the same millisecond would get the same
        	// name.
        	String date = new SimpleDateFormat("MM_dd_yyyy_HH_mm_ss_SSS").format(new Long(new Date().getTime()));
        	String fileName = "FULL_DESCRIPTION_"+date+".html";           
        	// The temp file must exist before addAttachments runs with the same fileName and
        	// module.
        	AttachmentUtil.getInstance().tempFileCreationForRequest(desc, fileName, attModule);
        	DataObject obj = AttachmentUtil.getInstance().addAttachments(fileName, attLength.toString(), attModule, attCreator, attModID, System.currentTimeMillis(), desc, true);
        	Row sdeskdetails = obj.getFirstRow("SDeskAttachment");
        	Iterator tmpItr = daob.getRows("WorkOrderToDescription");
                // Only the first WorkOrderToDescription row is relinked. With none, the attachment
                // is still created but nothing points to it.
                if(tmpItr.hasNext()){
                    Row tmpRow = (Row) tmpItr.next();
                    tmpRow.set("ATTACHMENTID", sdeskdetails.get("ATTACHMENTID"));
                    daob.updateRow(tmpRow);
                }
        	ResourcesUtil.getInstance().update(daob);
     	}
    	catch (Exception ex) {
    		logger.log(Level.SEVERE, null, ex);
    	}
    }
	/**
	 * Returns a map from work order id to Long[4] task counts (see getTaskModel). Requests with no
	 * tasks have no entry.
	 */
	public HashMap getTasksForRequests(ArrayList requestIds) throws Exception
	{
		logger.log(Level.FINE,"Going to get the task count for requests");
		CVTableModel model = TaskSummaryUtils.getInstance().getTasksForRequests(requestIds);
		HashMap requestIdHash = getTaskModel(model);
		logger.log(Level.FINE,"Obtained task count for requests");
		return requestIdHash;
	}
	/**
	 * Builds per-request counters: [0] all pending, [1] all completed, [2] pending owned by the
	 * current user, [3] completed owned by the current user. For example, one pending task of
	 * mine, one pending and one completed task of others gives {2, 1, 1, 0}. A null model yields
	 * an empty map.
	 */
	private  HashMap getTaskModel(CVTableModel model) throws Exception
	{
		HashMap requestIdHash = new HashMap();
		if(model == null){
			return requestIdHash;
		}
		int rowCount = model.getRowCount();
		
		for (int i = 0; i < rowCount; i++) {
			// Model columns used are 0 task, 1 work order, 3 owner and 4 status. Column 2 is not
			// read.
			Long taskId = (Long) model.getValueAt(i,0);
			Long woId = (Long) model.getValueAt(i,1);
			Long ownerId = (Long) model.getValueAt(i,3);
			Long statusId = (Long) model.getValueAt(i,4);
			// The array stays in the map, so incrementing its slots updates the stored counts in
			// place.
			Long[] dataArray = (Long[]) requestIdHash.get(woId);
			if(dataArray == null)
			{
				 dataArray= new Long[] {new Long(0), new Long(0), new Long(0), new Long(0)};
				requestIdHash.put(woId, dataArray);
			}
			Long currentUserId = ServiceDeskUtil.getInstance().getUserId();
			boolean isPending = !(TaskUtils.getInstance().isCompletedTask(statusId));
			logger.log(Level.FINE,"Workorder id {0}, Owner id : {1}, current login id {2}", new Object[]{woId, ownerId, currentUserId});
			// Tasks with no owner count only toward the totals in slots 0 and 1.
			if(ownerId !=null && ownerId.equals(currentUserId)) {
				if(isPending)
				{
					dataArray[0]++;
					dataArray[2]++;
				}
				else
				{
					dataArray[1]++;
					dataArray[3]++;
				}
				  
			}
			else{
				if(isPending)
				{
					dataArray[0]++;
				}
				else
				{
				dataArray[1]++;
				}
			}
			logger.log(Level.FINE,"woid : {0}, ownerId {1}, statusId {2}, taskId {3}", new Object[]{woId,ownerId, statusId, taskId});
		}
		return requestIdHash;
	}
        /**
         * Task counts show by default. Only a stored PARAMVALUE of "false" (any case) hides them.
         * A missing row means show.
         */
        public boolean canShowTaskCount() throws Exception {
            DataObject dobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Request_ListView", 2, false);
            Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Show_Task_Count_In_Request_ListView", 2, false);
            c1 = c1.and(c2);
            Row r1 = dobj.getRow("GlobalConfig", c1);
            logger.log(Level.FINE, "Row is : {0}", r1);
            if (r1 != null) {
                String display = (String) r1.get("PARAMVALUE");
                if ("false".equalsIgnoreCase(display)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Same default-on rule as canShowTaskCount, for the count shown above the list view.
         */
        public boolean canShowTaskCountAboveListView() throws Exception {
            DataObject dobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Request_ListView", 2, false);
            Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Show_Task_Count_Above_Request_ListView", 2, false);
            c1 = c1.and(c2);
            Row r1 = dobj.getRow("GlobalConfig", c1);
            logger.log(Level.FINE, "Row is : {0}", r1);
            if (r1 != null) {
                String display = (String) r1.get("PARAMVALUE");
                if ("false".equalsIgnoreCase(display)) {
                    return false;
                }
            }
            return true;
        }
        /**
         * Falls back to "Open_System" when the user has no saved view.
         */
        public String getViewNameForUser() throws Exception
        {
            Long accountID = HdServiceDeskUtil.getInstance().getAccountId();
            String viewName = HdServiceDeskUtil.getInstance().getUserPreference(accountID.longValue(), "REQUEST_VIEWNAME");
            if (viewName == null) {
                viewName = "Open_System";
            }
            return viewName;
        }
        /**
         * May return null when no global view preference is saved.
         */
        public String getGlobalViewNameForUser() throws Exception
        {
            Long accountID = HdServiceDeskUtil.getInstance().getAccountId();
            String gViewName = HdServiceDeskUtil.getInstance().getUserPreference(accountID.longValue(), "REQUEST_GLOBALVIEWNAME");
            return gViewName;
        }
        public Integer getCountForUserView() throws Exception
        {
            String viewName = getViewNameForUser();
            String globalViewName = getGlobalViewNameForUser();
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            Integer viewCount = getCountForView(viewName, globalViewName, userId);
            logger.log(Level.FINE,"View count for view {0} : Global view : {1} is {2}",new Object[]{viewName,globalViewName,viewCount});
            return viewCount;
        }
	/**
	 * Maps a list-view name to its display resource key. Unknown names get the general filter key.
	 * The map is filled on the first call and reused afterwards.
	 */
	public static String getDisplayNameForRequestListView(String viewName) throws Exception
        {
            if(displayNameMap == null)
            {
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
            }
            String dispName = (String)displayNameMap.get(viewName);
            if(dispName == null)
            {
                dispName = "sdp.request.listview.filter.general";
            }
            return dispName;
        }
        /**
         * Reads colName from the first matching row of tableName where colToMatch equals
         * requestId.
         */
        public Object getRequestValue(String tableName, String colName, Long requestId, String colToMatch) throws Exception
        {
            Criteria crit = new Criteria(Column.getColumn(tableName, colToMatch), requestId, 0);
            Object value = DBUtilities.getInstance().getResultObject(tableName, crit, colName);
            return value;
        }
        /**
         * Only WorkOrder and WorkOrderStates (any case) are queried. Any other table name, or no
         * match, returns null.
         */
        public Row getRequestRow(String tableName, Long requestId) throws Exception
        {
            Row row=null;
            if("workorder".equalsIgnoreCase(tableName)||"workorderstates".equalsIgnoreCase(tableName))
            {
                Criteria c = new Criteria(Column.getColumn(tableName, "WORKORDERID"), requestId, 0);
                DataObject dObj = ResourcesUtil.getInstance().getPersistenceRemote().get(tableName, c);
                if(!dObj.isEmpty())
                {
                    row = dObj.getRow(tableName);
                }
            }
            return row;            
        }
        /**
         * True only when the request exists, has no responded time recorded (null or not
         * positive), and is not a catalog template.
         */
        public boolean canSupportRespondedDate(Long requestId) throws Exception
        {
            boolean supportRespondedDate=false;
            Row row = getRequestRow("WorkOrder", requestId);
            if(row != null)
            {
                Long respondedDate =(Long)row.get("RESPONDEDTIME");
                Boolean isCatalog = (Boolean)row.get("IS_CATALOG_TEMPLATE");
                if((respondedDate == null || respondedDate <=0) && !isCatalog)
                {
                    supportRespondedDate = true;
                }
            }
            return supportRespondedDate;
        }
        /**
         * Opt-in: needs the Respondedtime_Through_Notes setting to be "true". A missing setting
         * means false, unlike the default-on task count settings.
         */
        public boolean canSupportRespondedDateThroNotes(Long requestId) throws Exception
        {
            boolean toReturn = false;
            if(canSupportRespondedDate(requestId))
            {
                DataObject dobj = ServiceDeskUtil.getInstance().getGlobalConfigCache();
                Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"Request", 2, false);
                Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"Respondedtime_Through_Notes", 2, false);
                c1 = c1.and(c2);
                Iterator iter = dobj.getRows("GlobalConfig", c1);
                if(iter.hasNext())
                {
                    Row row = (Row)iter.next();
                    String value = (String)row.get("PARAMVALUE");
                    if("true".equalsIgnoreCase(value))
                    {
                        toReturn = true;
                    }
                }
            }
            return toReturn;
        }
        /**
         * Opt-in: needs the Respondedtime_Through_WorkLog setting to be "true" as well as
         * canSupportRespondedDate.
         */
        public boolean canSupportRespondedDateThroWorkLog(Long requestId) throws Exception
        {
            if(canSupportRespondedDate(requestId))
            {
                String workLogFirstResponse = GlobalConfigUtil.getInstance().getGlobalConfigValue("Respondedtime_Through_WorkLog", "Request");
                if("true".equalsIgnoreCase(workLogFirstResponse))
                {
                    return true;
                }
            }
            return false;
        }
        /**
         * Overwrites RESPONDEDTIME without checking the current value. Callers gate this with the
         * canSupport checks.
         */
        public void setRespondedTime(Long workorderId, Long time) throws Exception
        {
            UpdateQuery uq = new UpdateQueryImpl("WorkOrder");
            Criteria c = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),workorderId,0);
            uq.setCriteria(c);
            uq.setUpdateColumn("RESPONDEDTIME", time);
            ResourcesUtil.getInstance().update(uq);
        }
        public void setResponseTimeThroWorkLog(WorkLogForm worklogForm) throws Exception
        {
            String markFirstResponse = worklogForm.getMarkFirstResponse();
            // Accepts "on" (a checked HTML checkbox) as well as "true".
            if(("on".equalsIgnoreCase(markFirstResponse) || "true".equalsIgnoreCase(markFirstResponse)) && canSupportRespondedDateThroWorkLog(worklogForm.getAssociatedEntityID()))
            {
                // One timestamp is written to both the database and the form so the two agree.
                Long respondedTime = System.currentTimeMillis();
                setRespondedTime(worklogForm.getAssociatedEntityID(), respondedTime);
                worklogForm.setRequestRespondedTime(respondedTime);
            }
        }
    /**
     * Defaults to editable. A closed request is editable only with the EditClosedRequest role. On
     * any exception the request stays editable.
     */
    public boolean isEditableIfClosed(DataObject personalityDO) {
        boolean isRequestEditable = true;
        try {
            boolean isRequestClosed = checkIfRequestIsClosed(personalityDO);
            if (isRequestClosed && !(ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest"))) {
                isRequestEditable = false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when checking if request status is closed {0} and editable", new Object[]{e.getMessage()});
        }
        return isRequestEditable;
    }

    /**
     * Returns false when the DataObject has no WorkOrderStates, when the status is not Closed, and
     * on any exception.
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
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when checking if request status is closed {0}", new Object[]{e.getMessage()});
            return false;
        }
    }

    /**
     * Adds comma-joined TO and CC addresses to the caller's table and returns that same table. BCC
     * and other types are ignored. For example, TO a, TO b, CC c gives TOADDRESS "a,b" and
     * CCADDRESS "c". A key is put only when at least one address of that type exists.
     */
    public Hashtable getRecipientDetails(Hashtable woRecipientHash, Long woID) throws Exception {
        Criteria critWO = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0);
        SelectQueryImpl woSQImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join woRecipiJoin = new Join("WorkOrder", "WorkOrder_Recipients", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        woSQImpl.addJoin(woRecipiJoin);
        woSQImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        woSQImpl.addSelectColumn(Column.getColumn("WorkOrder_Recipients", "*"));
        woSQImpl.setCriteria(critWO);
        DataObject woRecipientDO = DataAccessUtil.getInstance().get(woSQImpl);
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
                        continue;
                    }

                    toAddress = recipientmailID;
                    continue;
                }

                if (recipientType != null && recipientType.equals("CC")) {
                    if (ccAddress != null) {
                        ccAddress = ccAddress + "," + recipientmailID;
                        continue;
                    }

                    ccAddress = recipientmailID;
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
     * Looks up REQUESTERID for one work order.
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

    /**
     * Returns null when the work order is absent or has no OBOID.
     */
    public Long getWorkOrderOBOID(Long workorderid) throws Exception {
        Long userID = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "OBOID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderid, 0);
        sql.setCriteria(woCrit);
        DataObject woDO = DataAccessUtil.getInstance().get(sql);
        if (!woDO.isEmpty() && woDO.getFirstValue("WorkOrder", "OBOID") != null) {
            userID = (Long) woDO.getFirstValue("WorkOrder", "OBOID");;
        }
        return userID;
    }
 }
