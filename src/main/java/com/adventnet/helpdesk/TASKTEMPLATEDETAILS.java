package com.adventnet.helpdesk;

/** This class represents the detailes of Task Templates
*  <p>
*   <table border="1">
*   <!--<tr><td><b>Type</b></td><td><b>Description</b></td></tr>-->
*	<tr><td>TEMPLATEID</td><td>Primary Key, Task Template Id</td></tr>
*	<tr><td>TEMPLATENAME</td><td> Task template name</td></tr>
*	<tr><td>ENTITY</td><td>Entity</td></tr>
*	<tr><td>INACTIVE</td><td>Indicates whether the template is inactive or not</td></tr>
*	<tr><td>TITLE</td><td>Task Title/Summary</td></tr>
*	<tr><td>DESCRIPTION</td><td>Task Description</td></tr>
*	<tr><td>COMMENTS</td><td>Comments</td></tr>
*	<tr><td>GROUPID</td><td> Task Group</td></tr>
*	<tr><td>OWNERID</td><td>Task Owner</td></tr>
*	<tr><td>STATUSID</td><td>Task Status</td></tr>
*	<tr><td>CREATEDBY</td><td>Task created by</td></tr>
*	<tr><td>CREATEDTIME</td><td>Task Created time</td></tr>
*	<tr><td>PRIORITYID</td><td>Task Priority</td></tr>
*	<tr><td>TASKTYPEID</td><td>Task Type</td></tr>
*	<tr><td>ADDTIONAL_COST</td><td>Additional Cost</td></tr>
*	<tr><td>ISSITEVISIT</td><td>Indicate whether site vist is required or not</td></tr>
*	<tr><td>ESTIMATEDEFFORTDAYS</td><td>Estimated effort - Days</td></tr>
*	<tr><td>ESTIMATEDEFFORTHOURS</td><td>Estimated effort - Hours</td></tr>
*	<tr><td>ESTIMATEDEFFORTMINUTES</td><td>Estimated effort - Minutes</td></tr>
*	<tr><td>ESTIMATEDEFFORT</td><td>Estimated effort</td></tr>
*	<tr><td>MARKEDGROUP</td><td>Marked group</td></tr>
*	<tr><td>MARKEDTECHNICIAN</td><td>Marked Technician</td></tr>
 *	<tr><td>TASKINDEX</td><td>Counter to maintain the task order</td></tr>
 *	</table>
*</p>
*/
public final class TASKTEMPLATEDETAILS
{
	/**
	 * The class holds constants only, and the private constructor stops it from being
	 * instantiated.
	 */
	private TASKTEMPLATEDETAILS()
    {
    }

	public static final String TABLE="TaskTemplateDetails";
/**
 * <p> Task Template Id</p>
*/
	public static final String TEMPLATEID="TEMPLATEID";
	/**
	 * Indices run from 1 to 23 with no gaps, in declaration order. Inserting a column anywhere but
	 * the end renumbers everything after it.
	 */
	public static final int TEMPLATEID_IDX=1;
/**
 * <p> Task Template Name</p>
*/
	public static final String TEMPLATENAME="TEMPLATENAME";
	public static final int TEMPLATENAME_IDX=2;
/**
 * <p>Entity</p>
*/
	public static final String ENTITY="ENTITY";
	public static final int ENTITY_IDX=3;
/**
 * <p> Indicates whether the template is inactive or not</p>
*/
	public static final String INACTIVE="INACTIVE";
	public static final int INACTIVE_IDX=4;
/**
 * <p>Task Title/Summary</p>
*/
	public static final String TITLE="TITLE";
	/**
	 * TITLE is 5 here, 4 in SWORKORDER and 10 in WORKORDER. An index constant is only valid
	 * together with the TABLE of its own class.
	 */
	public static final int TITLE_IDX=5;
/**
 * <p>Task description</p>
*/
	public static final String DESCRIPTION="DESCRIPTION";
	public static final int DESCRIPTION_IDX=6;
/**
 * <p>Comments</p>
*/
	public static final String COMMENTS="COMMENTS";
	public static final int COMMENTS_IDX=7;
/**
 * <p>References to taskGroup(TaskGroup.TASKGROUPID)</p>
*/
	public static final String GROUPID="GROUPID";
	public static final int GROUPID_IDX=8;
/**
 * <p>References Technician(Technician.USERID)</p>
*/
	public static final String OWNERID="OWNERID";
	public static final int OWNERID_IDX=9;
/**
 * <p>Task status</p>  
*/
	public static final String STATUSID="STATUSID";
	public static final int STATUSID_IDX=10;
/**
 * <p>Task created by technician(Technician.USERID)</p>  
*/
	public static final String CREATEDBY="CREATEDBY";
	public static final int CREATEDBY_IDX=11;
/**
 * <p>Task created time</p>  
*/
	public static final String CREATEDTIME="CREATEDTIME";
	public static final int CREATEDTIME_IDX=12;
/**
 * <p>Task priority(Priority.PRIORITYID)</p>  
*/
	public static final String PRIORITYID="PRIORITYID";
	public static final int PRIORITYID_IDX=13;
/**
 * <p>Task Type</p>  
*/
	public static final String TASKTYPEID="TASKTYPEID";
	public static final int TASKTYPEID_IDX=14;
/**
 * <p>Additional Cost</p>  
*/
	public static final String ADDTIONAL_COST="ADDTIONAL_COST";
	/**
	 * The constant name and its string are identical, letter for letter. Code that builds the
	 * column name by hand must use this exact spelling, or the lookup will not match.
	 */
	public static final int ADDTIONAL_COST_IDX=15;
/**
 * <p>Site vist</p>
 * <p>1 - Required</p>
 * <p>0 - Not required</p>  
*/
	public static final String ISSITEVISIT="ISSITEVISIT";
	public static final int ISSITEVISIT_IDX=16;
/**
 * <p>Estimated task effort - Days</p>  
*/
	public static final String ESTIMATEDEFFORTDAYS="ESTIMATEDEFFORTDAYS";
	/**
	 * Effort is kept as separate day, hour and minute columns at 17 to 19, followed by a single
	 * ESTIMATEDEFFORT column at 20. Nothing here links their values.
	 */
	public static final int ESTIMATEDEFFORTDAYS_IDX=17;
/**
 * <p>Estimated task effort - Hours</p>  
*/
	public static final String ESTIMATEDEFFORTHOURS="ESTIMATEDEFFORTHOURS";
	public static final int ESTIMATEDEFFORTHOURS_IDX=18;
/**
 * <p>Estimated task effort - Minutes</p>  
*/
	public static final String ESTIMATEDEFFORTMINUTES="ESTIMATEDEFFORTMINUTES";
	public static final int ESTIMATEDEFFORTMINUTES_IDX=19;
/**
 * <p>Estimated task effort</p>  
*/
	public static final String ESTIMATEDEFFORT="ESTIMATEDEFFORT";
	public static final int ESTIMATEDEFFORT_IDX=20;
/**
 * <p>Marked Group(True/False)</p>
 * <p>If true create one, one group specific task of the tasks created under this template</p>
*/
	public static final String MARKEDGROUP="MARKEDGROUP";
	/**
	 * MARKEDGROUP at 21 and MARKEDTECHNICIAN at 22 are separate columns, so both flags can be set
	 * on one template.
	 */
	public static final int MARKEDGROUP_IDX=21;
/**
 * <p>Marked Technician(True/False)</p>
 * <p>Create one task for each technician</p>
*/
	public static final String MARKEDTECHNICIAN="MARKEDTECHNICIAN";
	public static final int MARKEDTECHNICIAN_IDX=22;
	/**
	 * <p>Counter to maintain the task order</p>
	*/
	public static final String TASKINDEX="TASKINDEX";
	/**
	 * TASKINDEX is last at 23, which is the column count for TaskTemplateDetails.
	 */
	public static final int TASKINDEX_IDX=23;
}
