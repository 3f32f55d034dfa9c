package com.adventnet.asset;

/**
 * Names for the HelpDeskCrew table, with two columns at positions 1 and 2.
 */
public final class HELPDESKCREW
{
	private HELPDESKCREW()
	{
	}

	public static final java.lang.String TABLE = "HelpDeskCrew";

	public static final java.lang.String TECHNICIANID =  "TECHNICIANID";

/**
* The index position of the column TECHNICIANID in the table.
*/
	public static final int TECHNICIANID_IDX = 1;

	public static final java.lang.String ISDCLOGIN =  "ISDCLOGIN";

/**
* The index position of the column ISDCLOGIN in the table.
*/
	public static final int ISDCLOGIN_IDX = 2;

}
