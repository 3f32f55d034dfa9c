/*
 * Holds the ProjectTemplateTask table name and three columns, TEMPLATEID, MILESTONETEMPLATEID and
 * PROJECTTEMPLATEID, at positions 1 to 3 in that order.
 */
package com.adventnet.helpdesk;

public final class PROJECTTEMPLATETASK 
{
private PROJECTTEMPLATETASK() 
	{
	}
	public static final String TABLE="ProjectTemplateTask";

	public static final String TEMPLATEID="TEMPLATEID";
	public static final int TEMPLATEID_IDX=1;

	public static final String MILESTONETEMPLATEID="MILESTONETEMPLATEID";
	public static final int MILESTONETEMPLATEID_IDX=2;

	public static final String PROJECTTEMPLATEID="PROJECTTEMPLATEID";
	public static final int PROJECTTEMPLATEID_IDX=3;

}
