/*
 * Holds the ProjectTemplate_Fields table name and its single column, PROJECTTEMPLATEID, at
 * position 1.
 */
package com.adventnet.helpdesk;

public final class PROJECTTEMPLATE_FIELDS 
{
private PROJECTTEMPLATE_FIELDS() 
	{
	}
	public static final String TABLE="ProjectTemplate_Fields";

	public static final String PROJECTTEMPLATEID="PROJECTTEMPLATEID";
	public static final int PROJECTTEMPLATEID_IDX=1;

}
