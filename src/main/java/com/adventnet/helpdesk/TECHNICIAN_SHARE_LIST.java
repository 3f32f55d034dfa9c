package com.adventnet.helpdesk;

/** This class represents the technicians a share is given to.
  */
public final class TECHNICIAN_SHARE_LIST
{
/** This class represents the technicians a share is given to.
	* <table border="1">
	* <!--<tr><td><b>Type</b></td><td><b>Description</b></td></tr>-->
	*<tr><td>SHAREID</td><td> Multiple share ids to Share Details, Primary Key (SharingDetails.SHAREID).</td></tr>
	*<tr><td>TECHID</td><td> Foreign Key to Technician Table(Technician.OWNERID).</td></tr>
	* </table><p>
	*/

	private TECHNICIAN_SHARE_LIST(){}

	public static final String TABLE="Technician_Share_List";
	public static final String SHAREID = "SHAREID";
	/**
	 * SHAREID is at 1 and TECHID at 2. USER_SHARE_LIST has the same layout, with USERID in place
	 * of TECHID.
	 */
	public static final int SHAREID_IDX = 1;
	public static final String TECHID = "TECHID";
	public static final int TECHID_IDX = 2;
	}
