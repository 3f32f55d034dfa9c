/*
 * Names the RuleDefinition table and its 14 columns, each as a string constant paired with an int
 * position counted from 1 in declaration order. The class is final with a private constructor, so
 * it is used only through static references. Because the fields are compile-time constants, their
 * values are copied into callers at compile time.
 */
package com.adventnet.helpdesk;

public final class RULEDEFINITION 
{
private RULEDEFINITION() 
	{
	}
	public static final String TABLE="RuleDefinition";

	public static final String RULEID="RULEID";
	public static final int RULEID_IDX=1;

	public static final String RULENAME="RULENAME";
	public static final int RULENAME_IDX=2;

	public static final String COMMENTS="COMMENTS";
	public static final int COMMENTS_IDX=3;

	public static final String ORDERID="ORDERID";
	public static final int ORDERID_IDX=4;

	public static final String SITEID="SITEID";
	public static final int SITEID_IDX=5;

	public static final String ISDEACTIVATED="ISDEACTIVATED";
	public static final int ISDEACTIVATED_IDX=6;

	public static final String ISCASCADE="ISCASCADE";
	public static final int ISCASCADE_IDX=7;

	public static final String OVERRIDEVALUES="OVERRIDEVALUES";
	public static final int OVERRIDEVALUES_IDX=8;

	public static final String WHENTOEXEC="WHENTOEXEC";
	public static final int WHENTOEXEC_IDX=9;

	public static final String NOTIFYBYEMAIL="NOTIFYBYEMAIL";
	public static final int NOTIFYBYEMAIL_IDX=10;

	public static final String NOTIFYBYSMS="NOTIFYBYSMS";
	public static final int NOTIFYBYSMS_IDX=11;

	public static final String TIMETOEXECUTE="TIMETOEXECUTE";
	public static final int TIMETOEXECUTE_IDX=12;

	public static final String MODULE="MODULE";
	public static final int MODULE_IDX=13;

	/**
	 * TYPE at index 14 is the last column and so the highest index in this class.
	 */
	public static final String TYPE="TYPE";
	public static final int TYPE_IDX=14;

}
