/*
 * Holds the ProjectToComment table name and two columns, COMMENTID at position 1 and PROJECTID at
 * 2.
 */
package com.adventnet.helpdesk;

public final class PROJECTTOCOMMENT 
{
private PROJECTTOCOMMENT() 
	{
	}
	public static final String TABLE="ProjectToComment";

	public static final String COMMENTID="COMMENTID";
	public static final int COMMENTID_IDX=1;

	public static final String PROJECTID="PROJECTID";
	public static final int PROJECTID_IDX=2;

}
