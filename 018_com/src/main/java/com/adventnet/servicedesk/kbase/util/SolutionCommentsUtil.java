/*
 * Builds and reads the history of status changes and comments recorded for a knowledge-base
 * solution, and writes new history rows and status updates. getSolutionCommentsHistory runs the
 * query from getSolutionCommentsHistoryQuery, walks the Sol_CommentHistory rows in UPDATEDTIME
 * sort order, and turns each row into a list of display values. The list for an approval
 * submission also gets the users notified since the previous entry, with getCreationTime supplying
 * the start of the first window. Writers add a Sol_CommentHistory row stamped with the current
 * user and time, and can then set the Solution's STATUSID and fire notifications.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

public class SolutionCommentsUtil {
	
	private static Logger logger = Logger.getLogger(SolutionCommentsUtil.class.getName());
	
	private static SolutionCommentsUtil solutionCommentsUtil = null;
	private static MessageUtil messageUtil = null;

	/**
	 * The first call also fetches the MessageUtil instance; later calls return the same object
	 * without creating anything.
	 */
	public static SolutionCommentsUtil getInstance() throws Exception{
		if (solutionCommentsUtil == null) {
			messageUtil = MessageUtil.getInstance();
			solutionCommentsUtil = new SolutionCommentsUtil();
		}
		return solutionCommentsUtil;
	}
	
	/**
	 * The joins pull in the updater's USER_ID and FIRST_NAME and the full status definition, so
	 * the caller can look up names in the returned DataObject without further queries.
	 */
	public SelectQuery getSolutionCommentsHistoryQuery(Long solutionID) throws Exception{
		SelectQuery solutionCommentsQuery = new SelectQueryImpl(Table.getTable("Sol_CommentHistory"));
		
		Join join = new Join("Sol_CommentHistory", "AaaUser", new String[] {"UPDATEDBY"}, new String[] {"USER_ID"}, 1);
		solutionCommentsQuery.addJoin(join);
		
		join = new Join("Sol_CommentHistory", "Sol_StatusDefinition", new String[] {"STATUSID"}, new String[] {"STATUSID"}, 1);
		solutionCommentsQuery.addJoin(join);
		
		solutionCommentsQuery.addSelectColumn(Column.getColumn("Sol_CommentHistory", "*"));
		solutionCommentsQuery.addSelectColumn(Column.getColumn("Sol_StatusDefinition", "*"));
		solutionCommentsQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		solutionCommentsQuery.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		
		solutionCommentsQuery.addSortColumn(new SortColumn(Column.getColumn("Sol_CommentHistory", "UPDATEDTIME"), true));
		solutionCommentsQuery.setCriteria(new Criteria(Column.getColumn("Sol_CommentHistory", "SOLUTIONID"), solutionID, 0));
		
		return solutionCommentsQuery;
	}
	
	public ArrayList getSolutionCommentsHistory(Long solutionId) throws Exception{
		ArrayList commentshistory = new ArrayList(); 
		
		// All history rows plus their joined user and status rows arrive in one DataObject; the
		// loop below filters it per row rather than querying again.
		DataObject solutionCommentsDOB = DataAccessUtil.getInstance().get(getSolutionCommentsHistoryQuery(solutionId));
		Iterator solutionCommentsIter = solutionCommentsDOB.getRows("Sol_CommentHistory");
	
		
		// Seeds the notification window: the first entry looks back to the solution's creation
		// time, and each later entry to the previous entry's UPDATEDTIME.
		Long lastUpdatedTime = getCreationTime(solutionId);
		HashMap solutionApprList = HdServiceDeskUtil.getInstance().getTechsWithRole("SolutionsApprove", "Email");
		
		SelectQuery recipientsQuery = SolutionNotificationUtil.getInstance().getNotifyRecipientsDetailsQuery(solutionId);
		// The recipients query has its criteria set to approval-solution notifications, and it is
		// fetched once before the loop and reused for every submission entry.
		recipientsQuery.setCriteria(new Criteria(Column.getColumn("Notification", "NOTIFICATIONTYPE"), "Notify_ApproveSolution", 0));
		DataObject recipientsDOB = DataAccessUtil.getInstance().get(recipientsQuery);
		
		while (solutionCommentsIter.hasNext()) {
			
			ArrayList commentDetails = new ArrayList();
			Row commentHistoryRow = (Row) solutionCommentsIter.next();
			
			Criteria statusCrit = new Criteria(Column.getColumn("Sol_StatusDefinition", "STATUSID"), commentHistoryRow.get("STATUSID"), 0);
			String status = (String) solutionCommentsDOB.getValue("Sol_StatusDefinition", "STATUSNAME", statusCrit);
			
			Criteria cri = new Criteria(Column.getColumn("AaaUser", "USER_ID"), commentHistoryRow.get("UPDATEDBY"), 0);
			
		
			// Stored status names are renamed for display, and the test further down uses the
			// renamed value, so rows stored as "Approval Pending" are the ones that get the
			// recipients element.
			if(status.equals("UnApproved")) {
				status = "Edited";
			}else if (status.equals("Approval Pending")) {
				status = "Submitted for Approval";
			}
			// Each entry keeps a fixed position order: status, updater first name, time as text,
			// comments, updater id, operation key, then recipients only for submissions, so
			// readers must index accordingly.
			commentDetails.add(status);
			commentDetails.add((String) solutionCommentsDOB.getValue("AaaUser", "FIRST_NAME", cri));
			commentDetails.add(commentHistoryRow.get("UPDATEDTIME")+"");
			commentDetails.add((String)commentHistoryRow.get("COMMENTS"));
			commentDetails.add((Long)commentHistoryRow.get("UPDATEDBY"));
			commentDetails.add(getCommentOperationI18NKey((String)commentHistoryRow.get("OPERATION")));

			if (status.equals("Submitted for Approval")) {
				commentDetails.add(SolutionNotificationUtil.getInstance().getNotifiedUserDetails(recipientsDOB, commentHistoryRow, lastUpdatedTime, solutionApprList));
			}
			
			commentshistory.add(commentDetails);
			// Example: creation at 1000, entries at 2000 and 5000; the 5000 entry, if a
			// submission, is given 2000 as its window start.
			lastUpdatedTime = (Long) commentHistoryRow.get("UPDATEDTIME");
		}
		return commentshistory;
	}
	
	/**
	 * Used to give the I18N message keys for  internationalization.
	 * If the operation isn't in the list given below, null is returned.
	 * If a new operation is added, KEY should also be added to the list
	 * These operations are fetched from the Database.
	 */
	private String getCommentOperationI18NKey(String operation)throws Exception
	{
		// The map is rebuilt on every call; a null operation also returns null, since a HashMap
		// lookup of a null key finds nothing here.
		HashMap commentOperation_I18NKeyMap = new HashMap();
		commentOperation_I18NKeyMap.put("Approved", "sdp.purchase.status.approved");
		commentOperation_I18NKeyMap.put("Edited", "sdp.solution.commentoperation.edit");
		commentOperation_I18NKeyMap.put("Created", "sdp.requests.history.created");
		commentOperation_I18NKeyMap.put("Rejected", "sdp.purchase.status.rejected");
		commentOperation_I18NKeyMap.put("Submitted for Approval", "sdp.solution.commentoperation.submitapproval");
		commentOperation_I18NKeyMap.put("Added Attachment", "sdp.solutions.attachments.addedby");
		commentOperation_I18NKeyMap.put("Deleted Attachment", "sdp.solutions.attachments.deletedby");
		commentOperation_I18NKeyMap.put("Imported From XLS", "sdp.solutions.xls.imported");
		return (String)commentOperation_I18NKeyMap.get(operation);
	}
	
	public void updateSolutionComments(Long solutionId, Long statusId, String comments, String operation) throws Exception {
		// With no status given, the row is recorded as UnApproved.
		if (statusId == null) {
			statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved");
		}
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		DataObject solutionCommentDOB = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		Row row = new Row("Sol_CommentHistory");
		row.set("SOLUTIONID", solutionId);
		row.set("UPDATEDBY", userId);
		row.set("STATUSID", statusId);
		row.set("COMMENTS",comments);
		// The timestamp comes from this JVM's clock at the moment of insert, not from the caller.
		row.set("UPDATEDTIME", Long.valueOf(System.currentTimeMillis()));
		row.set("OPERATION", operation);
		solutionCommentDOB.addRow(row);
		
		ResourcesUtil.getInstance().add(solutionCommentDOB);
	}
	
	public void updateSolutionCommentsandStatus(Long solutionId, Long statusId, String comments, String operation, Boolean isNotificationRequired) throws Exception {
		// The null-status default applies only inside updateSolutionComments; updateSolutionStatus
		// receives statusId exactly as passed, null included.
		updateSolutionComments(solutionId, statusId, comments, operation);
		updateSolutionStatus(solutionId, statusId, isNotificationRequired);
	}	
	
	public void updateSolutionStatus(Long solutionId, Long statusId, Boolean isNotificationRequired) throws Exception {
		UpdateQuery solutionStatusQuery = new UpdateQueryImpl("Solution");
		solutionStatusQuery.setUpdateColumn("STATUSID", statusId);
		solutionStatusQuery.setCriteria(new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionId, 0));
		
		// The Solution row is updated first, so the details read next already carry the new
		// status.
		DataAccessUtil.getInstance().update(solutionStatusQuery);
		
		SolutionForm solutionForm = SolutionUtil.getInstance().getSolutionDetails(solutionId);
		// isNotificationRequired is unboxed here, so a null value throws NullPointerException; the
		// details are fetched whether or not notifications run.
		if (isNotificationRequired) {
			SolutionNotificationUtil.getInstance().triggerSolutionNotifications(solutionForm);
		}
	}
	
	/**
	 * Reads CREATEDTIME from SolutionInfo for the given solution; getSolutionCommentsHistory uses
	 * it as the start of the first notification window.
	 */
	public Long getCreationTime(Long solutionID) throws Exception{
		Criteria createCrit = new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"),solutionID,0);
		Long createdOn=(Long)(DBUtilities.getInstance().getResultObject("SolutionInfo",createCrit,"CREATEDTIME"));
		return createdOn;
	}
}
