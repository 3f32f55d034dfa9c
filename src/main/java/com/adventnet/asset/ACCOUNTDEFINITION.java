package com.adventnet.asset;

/**
 * Name constants for the AccountDefinition table and its eight columns. Positions count from 1, so
 * DEFAULTSITEID_IDX, the last, equals the column count of 8.
 */
public final class ACCOUNTDEFINITION
{
	/**
	 * Only static constants live here, so the private constructor keeps the class from being
	 * instantiated.
	 */
	private ACCOUNTDEFINITION()
	{
	}

	public static final java.lang.String TABLE = "AccountDefinition";

	public static final java.lang.String ORG_ID = "ORG_ID";

/**
* The index position of the column ORG_ID in the table.
*/
	public static final int ORG_ID_IDX = 1;

	public static final java.lang.String LOG_LOGO = "LOG_LOGO";

/**
* The index position of the column LOG_LOGO in the table.
*/
	public static final int LOG_LOGO_IDX = 2;

	public static final java.lang.String HEAD_LOGO = "HEAD_LOGO";

/**
* The index position of the column HEAD_LOGO in the table.
*/
	public static final int HEAD_LOGO_IDX = 3;

	public static final java.lang.String ORG_NAME = "ORG_NAME";

/**
* The index position of the column ORG_NAME in the table.
*/
	public static final int ORG_NAME_IDX = 4;

	public static final java.lang.String HASATTACHMENT =  "HASATTACHMENT";

/**
* The index position of the column HASATTACHMENT in the table.
*/
	public static final int HASATTACHMENT_IDX = 5;

	public static final java.lang.String LOGIN_URI =  "LOGIN_URI";

/**
* The index position of the column LOGIN_URI in the table.
*/
	public static final int LOGIN_URI_IDX = 6;

	public static final java.lang.String SUPPORT_EMAIL =  "SUPPORT_EMAIL";

/**
* The index position of the column SUPPORT_EMAIL in the table.
*/
	public static final int SUPPORT_EMAIL_IDX = 7;

	public static final java.lang.String DEFAULTSITEID =  "DEFAULTSITEID";

/**
* The index position of the column DEFAULTSITEID in the table.
*/
	public static final int DEFAULTSITEID_IDX = 8;

}
