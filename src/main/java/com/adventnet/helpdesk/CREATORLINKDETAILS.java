/*
 * Holds the CreatorLinkDetails table name and six column names, each with a position counted from
 * 1 in declaration order. Only static access is possible, because the constructor is private.
 */
package com.adventnet.helpdesk;

public final class CREATORLINKDETAILS 
{
private CREATORLINKDETAILS() 
	{
	}
	public static final String TABLE="CreatorLinkDetails";

	public static final String ID="ID";
	public static final int ID_IDX=1;

	public static final String NAME="NAME";
	public static final int NAME_IDX=2;

	public static final String URL="URL";
	public static final int URL_IDX=3;

	public static final String SHOW_TO_REQUESTERS="SHOW_TO_REQUESTERS";
	public static final int SHOW_TO_REQUESTERS_IDX=4;

	public static final String DESCRIPTION="DESCRIPTION";
	public static final int DESCRIPTION_IDX=5;

	public static final String ORDERID="ORDERID";
	public static final int ORDERID_IDX=6;

}
