/*
 * Holds the table name and five column constants, each a name string with a position from 1 to 5
 * in declaration order; UID is at 1 and ANSWERCOST is last at 5.
 */
package com.adventnet.helpdesk;

public final class ARC_WORKORDER_CATRESQUESTIONS
{
	private ARC_WORKORDER_CATRESQUESTIONS()
	{
	}
	public static final String TABLE = "Arc_WorkOrder_CatResQuestions";

	public static final String UID = "UID";
	public static final int UID_IDX = 1;

	public static final String RESOURCEID = "RESOURCEID";
	public static final int RESOURCEID_IDX = 2;

	public static final String QUESTION = "QUESTION";
	public static final int QUESTION_IDX = 3;

	public static final String ANSWER = "ANSWER";
	public static final int ANSWER_IDX = 4;

	public static final String ANSWERCOST = "ANSWERCOST";
	public static final int ANSWERCOST_IDX = 5;

}
