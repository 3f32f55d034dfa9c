package com.adventnet.helpdesk;

/** The table Represents List of comments available on specific task
*  <p>
*   <table border="1">
*   <!--<tr><td><b>Type</b></td><td><b>Description</b></td></tr>-->
*	<tr><td>COMMENTID</td><td>CommentId</td></tr>
*	<tr><td>TASKID</td><td>Task Id</td></tr>
*</table>
*/
public final class TASKTOCOMMENT
{
	private TASKTOCOMMENT()
        {
	}
	public static final String TABLE="TaskToComment";
/**
 * <p> CommentID</p>
 * <p>Reference to Comments.CommentID</p>
*/
		public static final String COMMENTID="COMMENTID";
		/**
		 * COMMENTID comes first even though the table is named task-to-comment. Use COMMENTID_IDX
		 * and TASKID_IDX rather than assuming TASKID is column 1.
		 */
		public static final int COMMENTID_IDX=1;
/**
 * <p>Task ID</p>
 *  <p>Reference to TaskDetails.TaskID</p>
*/
		public static final String TASKID="TASKID";
		public static final int TASKID_IDX=2;
}
