package com.adventnet.helpdesk;

/** This class represents the association of resources to SW Requests.
  */
public final class SWO_RESOURCES
{
/** This class represents the association of resources to SW Requests.
	* <table border="1">
	* <!--<tr><td><b>Type</b></td><td><b>Description</b></td></tr>-->
	*<tr><td>UID</td><td> Unique id of the association.</td></tr>
	*<tr><td>WOID</td><td> Foreign Key to SWRequest Table(SWOrkOrderStates.WORKORDERID).</td></tr>
	*<tr><td>RESOURCEID</td><td> Reference to the associated resource.</td></tr>
	* </table><p>
	*/

	private SWO_RESOURCES(){}

	/**
	 * These constants come after the private constructor. Member order does not matter in Java;
	 * only the index values fix the column positions, from 1 to 3.
	 */
	public static final String TABLE="SWO_Resources";
	public static final String UID = "UID";
	public static final int UID_IDX = 1;
	public static final String WOID = "WOID";
	public static final int WOID_IDX = 2;
	public static final String RESOURCEID = "RESOURCEID";
	public static final int RESOURCEID_IDX = 3;
	}
