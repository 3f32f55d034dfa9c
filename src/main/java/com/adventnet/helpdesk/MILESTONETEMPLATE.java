/*
 * Names the MilestoneTemplate table and its 11 columns, each as a string constant paired with a
 * 1-based int position in declaration order. The class is final and its constructor private, so it
 * serves only as a holder of static constants.
 */
package com.adventnet.helpdesk;

public final class MILESTONETEMPLATE 
{
private MILESTONETEMPLATE() 
	{
	}
	public static final String TABLE="MilestoneTemplate";

	public static final String MILESTONETEMPLATEID="MILESTONETEMPLATEID";
	public static final int MILESTONETEMPLATEID_IDX=1;

	public static final String PROJECTTEMPLATEID="PROJECTTEMPLATEID";
	public static final int PROJECTTEMPLATEID_IDX=2;

	/**
	 * MILESTONETEMPLATEINDEX is an ordinary column name held at position 3; it has nothing to do
	 * with the _IDX position constants.
	 */
	public static final String MILESTONETEMPLATEINDEX="MILESTONETEMPLATEINDEX";
	public static final int MILESTONETEMPLATEINDEX_IDX=3;

	public static final String TITLE="TITLE";
	public static final int TITLE_IDX=4;

	public static final String PRIORITYID="PRIORITYID";
	public static final int PRIORITYID_IDX=5;

	public static final String STATUSID="STATUSID";
	public static final int STATUSID_IDX=6;

	public static final String CREATEDBY="CREATEDBY";
	public static final int CREATEDBY_IDX=7;

	public static final String ESTIMATEDHOURS="ESTIMATEDHOURS";
	public static final int ESTIMATEDHOURS_IDX=8;

	public static final String DESCRIPTION="DESCRIPTION";
	public static final int DESCRIPTION_IDX=9;

	public static final String COMMENTS="COMMENTS";
	public static final int COMMENTS_IDX=10;

	public static final String CREATEDTIME="CREATEDTIME";
	public static final int CREATEDTIME_IDX=11;

}
