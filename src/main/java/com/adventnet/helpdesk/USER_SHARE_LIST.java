package com.adventnet.helpdesk;

/** This class represents the users a share is given to.
  */
public final class USER_SHARE_LIST
{
/** This class represents the users a share is given to.
	* <table border="1">
	* <!--<tr><td><b>Type</b></td><td><b>Description</b></td></tr>-->
	*<tr><td>SHAREID</td><td> Multiple share ids to Share Details, Primary Key (SharingDetails.SHAREID).</td></tr>
	*<tr><td>USERID</td><td> Reference to the user the share is given to.</td></tr>
	* </table><p>
	*/

	private USER_SHARE_LIST(){}

	public static final String TABLE="User_Share_List";
	public static final String SHAREID = "SHAREID";
	/**
	 * SHAREID is at 1 and USERID at 2, the same positions TECHNICIAN_SHARE_LIST uses for SHAREID
	 * and TECHID.
	 */
	public static final int SHAREID_IDX = 1;
	public static final String USERID = "USERID";
	public static final int USERID_IDX = 2;
	}
