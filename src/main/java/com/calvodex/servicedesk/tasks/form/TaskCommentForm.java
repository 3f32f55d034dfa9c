/*
 * Form bean for a task comment that accepts loosely typed request values and normalises them. Each
 * setter takes Object, parses Strings or String arrays into Longs, and ignores null, empty and the
 * literal text "null". Setting the comment also passes it to the inherited setComments. Notified
 * user IDs pile up across setter calls until resetNotifyUsers replaces the list, and
 * getCommentNotifiedDetails turns them into display names.
 */
package com.calvodex.servicedesk.tasks.form;

import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.calvodex.servicedesk.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class TaskCommentForm extends TaskDetailsForm
{
	private Long taskCommentID = null;
	/**
	 * Ignored values keep the earlier ID, while a non-numeric String throws NumberFormatException.
	 */
	public void setTaskCommentID(Object taskCommentID){
		if(taskCommentID != null && taskCommentID instanceof String && !"null".equals(taskCommentID) && !"".equals(taskCommentID)){
			this.taskCommentID = new Long((String) taskCommentID);
		}
		else if(taskCommentID != null && taskCommentID instanceof Long){
			this.taskCommentID = (Long)taskCommentID;
		}
	}
	public Long getTaskCommentID(){
			return taskCommentID;
		}

	private String commentString = "";
	/**
	 * An empty or non-String value leaves both this field and the inherited comments as they were.
	 */
	public void setTaskComment(Object commentString){
			if(commentString != null && commentString instanceof String && !"".equals(commentString)){
				this.commentString = (String)commentString;
				setComments(this.commentString);
			}
		}

		public String getTaskComment(){
			return this.commentString;
		}

	private boolean isNotifyEnabled = false;
	public void setIsNotifyEnabled(Object isNotifyEnabled){
			// Only the Strings "on" and "true" enable notify; a Boolean.TRUE object gives false,
			// because String.equals rejects non-String arguments.
			this.isNotifyEnabled = isNotifyEnabled != null && ("on".equals(isNotifyEnabled) || "true".equals(isNotifyEnabled));
		}

		public boolean getIsNotifyEnabled(){
			return this.isNotifyEnabled;
		}

	private List notifyToUsers = new ArrayList();
	/**
	 * Appends rather than replaces; for example, {"5", "", "7"} adds 5 and 7, and a later single
	 * "9" makes the list 5, 7, 9.
	 */
	public void setNotifyToUsers(Object notifyToUsers){
			if(notifyToUsers != null && notifyToUsers instanceof String && !"null".equals(notifyToUsers) && !"".equals(notifyToUsers)){
				this.notifyToUsers.add(new Long((String)notifyToUsers));
			}
			else if(notifyToUsers != null && notifyToUsers instanceof String[]){
				for(String user : (String[])notifyToUsers){
					if(user != null && !"null".equals(user) && !"".equals(user)){
						this.notifyToUsers.add(new Long(user+""));
					}
				}
			}
		}

		/**
		 * Swaps in a new list, so a list obtained earlier from getNotifyToUsers keeps its old
		 * contents.
		 */
		public void resetNotifyUsers(){
			this.notifyToUsers = new ArrayList();
		}

		public List getNotifyToUsers(){
			return this.notifyToUsers;
		}

		public String getCommentNotifiedDetails() throws Exception
		{
			String returnStr = "";
			List notifiedUsers = getNotifyToUsers();
			for(int i =0;i<notifiedUsers.size();i++){
				returnStr = returnStr+", "+CommonUtil.getInstance().getDispUserName((Long)notifiedUsers.get(i));
			}
		// Each name is prefixed with ", " and substring(2) drops the first one, so users A and B
		// give ", A, B" and then "A, B"; an empty list gives null.
		return !"".equals(returnStr)?returnStr.substring(2):null;
		}

		public String getDisp_CommentNotifiedDetails() throws Exception {
			return getCommentNotifiedDetails();
		}
}
