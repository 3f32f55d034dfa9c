package com.adventnet.asset;

/**
 * Names for the BackupSchedule table, with positions running from 1 to 5.
 */
public final class BACKUPSCHEDULE
{
	private BACKUPSCHEDULE()
	{
	}

	/**
	 * The table name is mixed case, while every column constant holds an upper-case string equal
	 * to its own identifier.
	 */
	public static final java.lang.String TABLE = "BackupSchedule";

	/**
	*Id of the Details of Database Backup
	*/
	public static final java.lang.String BACKUPID = "BACKUPID";

/**
* The index position of the column BACKUPID in the table.
*/
	public static final int BACKUPID_IDX = 1;

	/**
	*Full Path of the Backup File
	<br>*/
	public static final java.lang.String BACKUPFILEPATH = "BACKUPFILEPATH";

/**
* The index position of the column BACKUPFILEPATH in the table.
*/
	public static final int BACKUPFILEPATH_IDX = 2;

	/**
	* Created Date
	* */
	public static final java.lang.String CREATEDDATE =  "CREATEDDATE";

/**
* The index position of the column CREATEDDATE in the table.
*/
	public static final int CREATEDDATE_IDX = 3;

	/**
	 * Position 4. VERSION follows at 5 as the last column.
	 */
	public static final java.lang.String STATUS =  "STATUS";

/**
* The index position of the column STATUS in the table.
*/
	public static final int STATUS_IDX = 4;

	/**
	 * Database Version of the backed up File <br> *
	 */
	public static final java.lang.String VERSION = "VERSION";

	/**
	 * The index position of the column VERSION in the table.
	 */
 	public static final int VERSION_IDX = 5;
}
