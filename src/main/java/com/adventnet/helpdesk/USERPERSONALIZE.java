package com.adventnet.helpdesk;

/** This is a class representing the UserPersonalize table data.This Table contains the User Personalization properties.
  */
public final class USERPERSONALIZE
{
/** This table contains the User Personalization properties.
	*
	*	The primary key for this table is PERSONALIZEID
	* <table border="1">
	* <tr><td><b>Type</b></td><td><b>Description</b></td></tr>
	* <tr><td>PERSONALIZEID</td><td> Primary Key.</td></tr>
	* <tr><td>PERSONALIZEKEY</td><td> Key(Viewname,printsize)</td></tr>
	* <tr><td>PERSONALIZEDDATA</td><td> Data</td></tr>
	* <tr><td>CREATEDBY</td><td> UserID(AaaUser.USERID)</td></tr>
	* </table><p>
	*/

	public static final String TABLE="UserPersonalize";
		public static final String PERSONALIZEID = "PERSONALIZEID";
		/**
		 * Indices run from 1 to 4. PERSONALIZEKEY and PERSONALIZEDDATA differ by only a few
		 * letters, so check which one a lookup means.
		 */
		public static final int PERSONALIZEID_IDX = 1;
		public static final String PERSONALIZEKEY="PERSONALIZEKEY";
		public static final int PERSONALIZEKEY_IDX=2;
		public static final String PERSONALIZEDDATA="PERSONALIZEDDATA";
		public static final int PERSONALIZEDDATA_IDX=3;
		public static final String CREATEDBY="CREATEDBY";
		public static final int CREATEDBY_IDX=4;

	/**
	 * The class holds constants only and is never instantiated.
	 */
	private USERPERSONALIZE()
	{
	}
}
