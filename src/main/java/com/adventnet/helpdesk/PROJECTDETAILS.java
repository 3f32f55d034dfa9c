/*
 * Names the ProjectDetails table and its 19 columns, each as a string constant whose value equals
 * its own name, paired with an int position counted from 1 in declaration order. Callers can
 * address a column by name or by position. Only the shared prefix ties an index to its name, so a
 * new column placed mid-list would need every later index renumbered by hand to keep the 1-based
 * sequence. The fields are compile-time constants, which the compiler copies into callers.
 */
package com.adventnet.helpdesk;

public final class PROJECTDETAILS 
{
private PROJECTDETAILS() 
	{
	}
	public static final String TABLE="ProjectDetails";

	public static final String PROJECTID="PROJECTID";
	public static final int PROJECTID_IDX=1;

	public static final String PROJECTCODE="PROJECTCODE";
	public static final int PROJECTCODE_IDX=2;

	public static final String TITLE="TITLE";
	public static final int TITLE_IDX=3;

	public static final String PROJECTTYPEID="PROJECTTYPEID";
	public static final int PROJECTTYPEID_IDX=4;

	public static final String OWNERID="OWNERID";
	public static final int OWNERID_IDX=5;

	public static final String PRIORITYID="PRIORITYID";
	public static final int PRIORITYID_IDX=6;

	public static final String DURATION="DURATION";
	public static final int DURATION_IDX=7;

	public static final String STATUSID="STATUSID";
	public static final int STATUSID_IDX=8;

	public static final String CREATEDBY="CREATEDBY";
	public static final int CREATEDBY_IDX=9;

	public static final String CREATEDTIME="CREATEDTIME";
	public static final int CREATEDTIME_IDX=10;

	public static final String SCHEDULEDSTARTTIME="SCHEDULEDSTARTTIME";
	public static final int SCHEDULEDSTARTTIME_IDX=11;

	public static final String SCHEDULEDENDTIME="SCHEDULEDENDTIME";
	public static final int SCHEDULEDENDTIME_IDX=12;

	public static final String ACTUALSTARTTIME="ACTUALSTARTTIME";
	public static final int ACTUALSTARTTIME_IDX=13;

	public static final String ACTUALENDTIME="ACTUALENDTIME";
	public static final int ACTUALENDTIME_IDX=14;

	public static final String PROJECTEDEND="PROJECTEDEND";
	public static final int PROJECTEDEND_IDX=15;

	public static final String SITEID="SITEID";
	public static final int SITEID_IDX=16;

	public static final String PROJECTTEMPLATEID="PROJECTTEMPLATEID";
	public static final int PROJECTTEMPLATEID_IDX=17;

	public static final String REQUESTEDBY="REQUESTEDBY";
	public static final int REQUESTEDBY_IDX=18;

	/**
	 * DEPARTMENTID at 19 is the last column, so 19 is the highest position in this class.
	 */
	public static final String DEPARTMENTID="DEPARTMENTID";
	public static final int DEPARTMENTID_IDX=19;

}
