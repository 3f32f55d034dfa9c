/*
 * Holds the Comments table name and five column names, each paired with a 1-based position, as
 * static constants in a final class that cannot be instantiated or subclassed.
 */
package com.adventnet.helpdesk;

public final class COMMENTS 
{
private COMMENTS() 
	{
	}
	public static final String TABLE="Comments";

	public static final String COMMENTID="COMMENTID";
	public static final int COMMENTID_IDX=1;

	public static final String COMMENTOWNER="COMMENTOWNER";
	public static final int COMMENTOWNER_IDX=2;

	public static final String CREATEDTIME="CREATEDTIME";
	public static final int CREATEDTIME_IDX=3;

	public static final String COMMENT="COMMENT";
	public static final int COMMENT_IDX=4;

	public static final String PARENTID="PARENTID";
	public static final int PARENTID_IDX=5;

}
