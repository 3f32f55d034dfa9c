/*
 * Holds the Project_Fields table name and single column PROJECTID at position 1.
 */
package com.adventnet.helpdesk;

public final class PROJECT_FIELDS 
{
private PROJECT_FIELDS() 
	{
	}
	public static final String TABLE="Project_Fields";

	public static final String PROJECTID="PROJECTID";
	public static final int PROJECTID_IDX=1;

}
