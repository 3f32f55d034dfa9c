/*
 * Records and reads the change history of knowledge-base solutions. updateSolutionComments inserts
 * a Sol_CommentHistory row stamped with the current user and time. updateSolutionCommentsandStatus
 * pairs that insert with updateSolutionStatus, which rewrites Solution.STATUSID, reloads the
 * solution and optionally sends notifications. getSolutionCommentsHistory runs the query from
 * getSolutionCommentsHistoryQuery and turns each row into a list of display values. For approval
 * submissions it also attaches the notified approvers, found within the time window since the
 * previous entry; the first window starts at the creation time from getCreationTime.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
	 * The first call also fetches the MessageUtil instance before creating the shared object.
	 */
	public static SolutionCommentsUtil getInstance() throws Exception {
		if (solutionCommentsUtil == null){
			messageUtil = MessageUtil.getInstance();
			solutionCommentsUtil = new SolutionCommentsUtil();
		}
		return solutionCommentsUtil;
	}
	
	/**
	 * Left joins keep history rows whose updater or status has no matching row. Ordering by
	 * UPDATEDTIME lets getSolutionCommentsHistory walk the entries as consecutive time windows.
	 */
	public SelectQuery getSolutionCommentsHistoryQuery(Long solutionID) throws Exception {		
		SelectQuery solutionCommentsQuery = new SelectQueryImpl(Table.getTable("Sol_CommentHistory"));
		Join join = new Join("Sol_CommentHistory","AaaUser",new String[] {"UPDATEDBY"},new String[] {"USER_ID"}, Join.LEFT_JOIN);
		solutionCommentsQuery.addJoin(join);
		join = new Join("Sol_CommentHistory","Sol_StatusDefinition",new String[] {"STATUSID"},new String[] {"STATUSID"}, Join.LEFT_JOIN);
		solutionCommentsQuery.addJoin(join);
		solutionCommentsQuery.addSelectColumn(Column.getColumn("Sol_CommentHistory", "*"));
		solutionCommentsQuery.addSelectColumn(Column.getColumn("Sol_StatusDefinition", "*"));
		solutionCommentsQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		solutionCommentsQuery.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		solutionCommentsQuery.addSortColumn(new SortColumn(Column.getColumn("Sol_CommentHistory", "UPDATEDTIME"), true));
		solutionCommentsQuery.setCriteria(new Criteria(Column.getColumn("Sol_CommentHistory", "SOLUTIONID"), solutionID, QueryConstants.EQUAL));
    	return solutionCommentsQuery;
    }// get SolutionCommentsHistoryQuery
	
	/**
	 * Each element is an ArrayList holding, in order: display status, updater first name, update
	 * time as text, comments, updater id, operation i18n key and, for approval submissions only,
	 * the notified user details.
	 */
	public ArrayList getSolutionCommentsHistory(Long solutionId) throws Exception {
		ArrayList commentshistory = new ArrayList();
		DataObject solutionCommentsDOB = DataAccessUtil.getInstance().get(getSolutionCommentsHistoryQuery(solutionId));
		Iterator solutionCommentsIter = solutionCommentsDOB.getRows("Sol_CommentHistory");
		//Start from the creation time - for the notified user details
		Long lastUpdatedTime = getCreationTime(solutionId);
		// Holds the technicians with the SolutionsApprove role. It is passed on to
		// getNotifiedUserDetails for the approval submissions.
		HashMap solutionApprList = HdServiceDeskUtil.getInstance().getTechsWithRole("SolutionsApprove","Email"); // to get the user details for building approver name
		SelectQuery recipientsQuery = SolutionNotificationUtil.getInstance().getNotifyRecipientsDetailsQuery(solutionId); //get the notification details based on the solutionId
		recipientsQuery.setCriteria(new Criteria(Column.getColumn("Notification","NOTIFICATIONTYPE"), "Notify_ApproveSolution", QueryConstants.EQUAL));	//For Submitted for Approval Comment, "Notify_ApproveSolution" - Notification Type will be used
		DataObject recipientsDOB = DataAccessUtil.getInstance().get(recipientsQuery);
		while(solutionCommentsIter.hasNext()) {
			ArrayList commentDetails = new ArrayList();
			Row commentHistoryRow = (Row)solutionCommentsIter.next();
			// Status and user names are looked up in the already fetched DataObject by id, so no
			// query runs per row.
			Criteria statusCrit =  new Criteria(Column.getColumn("Sol_StatusDefinition", "STATUSID"), commentHistoryRow.get("STATUSID"), QueryConstants.EQUAL);
			String status = (String)solutionCommentsDOB.getValue("Sol_StatusDefinition","STATUSNAME",statusCrit);				
			Criteria cri = new Criteria(Column.getColumn("AaaUser", "USER_ID"), commentHistoryRow.get("UPDATEDBY"), QueryConstants.EQUAL);
			// Stored status names are relabeled for display: UnApproved becomes Edited and
			// Approval Pending becomes Submitted for Approval.
			if(status.equals("UnApproved")) {
				status = "Edited";
			}else if(status.equals("Approval Pending")) {
				status = "Submitted for Approval";
			}
			commentDetails.add(status);
			commentDetails.add((String)solutionCommentsDOB.getValue("AaaUser","FIRST_NAME",cri));
			// Concatenating with "" turns the epoch-millisecond Long into its decimal text; a null
			// time becomes "null".
			commentDetails.add(commentHistoryRow.get("UPDATEDTIME")+"");
			commentDetails.add((String)commentHistoryRow.get("COMMENTS"));
			commentDetails.add((Long)commentHistoryRow.get("UPDATEDBY"));
			commentDetails.add(getCommentOperationI18NKey((String)commentHistoryRow.get("OPERATION")));
			if(status.equals("Submitted for Approval")) {
				commentDetails.add(SolutionNotificationUtil.getInstance().getNotifiedUserDetails(recipientsDOB, commentHistoryRow, lastUpdatedTime, solutionApprList));
			}
			commentshistory.add(commentDetails);
			// Advances the window, so the next submission only looks at notifications after this
			// entry.
			lastUpdatedTime = (Long)commentHistoryRow.get("UPDATEDTIME");
		}
		return commentshistory;
	}// SolutionComment History ends
	
	/**
	 * Maps a stored operation name to its resource key. The map is rebuilt on each call, and an
	 * unknown or null operation returns null.
	 */
	private String getCommentOperationI18NKey(String operation)throws Exception {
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
	
	public void updateSolutionComments(Long solutionId , Long statusId, String comments, String operation) throws Exception {
		// A missing status is recorded as the id of the UnApproved status.
		if(statusId == null) { 
			statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved");
		}
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		DataObject solutionCommentDOB=ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("Sol_CommentHistory");
        row.set("SOLUTIONID", solutionId);
        row.set("UPDATEDBY",userId);
        row.set("STATUSID",statusId);
        row.set("COMMENTS",comments);
        // Stamped with the server clock in epoch milliseconds, which is the unit
        // getSolutionCommentsHistory compares against.
        row.set("UPDATEDTIME",System.currentTimeMillis());
        row.set("OPERATION",operation);
        solutionCommentDOB.addRow(row);
        ResourcesUtil.getInstance().add(solutionCommentDOB);
	}// update solution comments ends
	
	/**
	 * The comment row is written before the status update. A null statusId is defaulted to the
	 * id of "UnApproved" here, so the history and the solution's status agree.
	 */
	public void updateSolutionCommentsandStatus(Long solutionId , Long statusId, String comments, String operation,Boolean isNotificationRequired) throws Exception {
		if(statusId == null) {
			statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved");
		}
		updateSolutionComments(solutionId , statusId, comments, operation);
		updateSolutionStatus(solutionId, statusId, isNotificationRequired);
	}// updateSolutionCommentsandStatus ends
	
	public void updateSolutionStatus(Long solutionId, Long statusId, Boolean isNotificationRequired) throws Exception {
		// Updates every Solution row whose SOLUTIONID matches; only STATUSID changes.
		UpdateQuery solutionStatusQuery = new UpdateQueryImpl("Solution");
		solutionStatusQuery.setUpdateColumn("STATUSID", statusId);
		solutionStatusQuery.setCriteria(new Criteria(Column.getColumn("Solution","SOLUTIONID"), solutionId, QueryConstants.EQUAL));
		ResourcesUtil.getInstance().update(solutionStatusQuery);
		
		// Details are read after the update, so notifications see the new status; the caller may
		// change the status, so they are read without the view check (the scheduled escalation has
		// no user who views them). A null isNotificationRequired throws on unboxing.
		SolutionForm solutionForm = SolutionUtil.getInstance().getSolutionDetails(solutionId, true);
		if(isNotificationRequired){
			SolutionNotificationUtil.getInstance().triggerSolutionNotifications(solutionForm);
		}
	}
	
	/**
	 * Reads CREATEDTIME from the SolutionInfo row of the solution. It serves as the start of the
	 * first notification window in the history.
	 */
	public Long getCreationTime(Long solutionID) throws Exception {
		Criteria createCrit = new Criteria(Column.getColumn("SolutionInfo","SOLUTIONID"), solutionID, QueryConstants.EQUAL);
		Long createdOn = (Long)DBUtilities.getInstance().getResultObject("SolutionInfo", createCrit, "CREATEDTIME");
		return createdOn;
	}
}
