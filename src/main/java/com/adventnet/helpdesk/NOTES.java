package com.adventnet.helpdesk;

/**
 * Constant holder for the Notes table, with seven columns from NOTESID at 1 to HASATTACHMENT at 7.
 * USERID is index 3 here but 4 in Rule_Notify_Users, so indexes never carry over between tables.
 */
public final class NOTES {
	/**
	 * Private, so no instance can be made.
	 */
	private NOTES() {
	}

	// The table name.
	public static final String TABLE = "Notes";

	/**
	 * NOTESID column.
	 */
	public static final String NOTESID = "NOTESID";

	/**
	 * NOTESID column index.
	 */
	public static final int NOTESID_IDX = 1;

	/**
	 * WORKORDERID column.
	 */
	public static final String WORKORDERID = "WORKORDERID";

	/**
	 * WORKORDERID column index.
	 */
	public static final int WORKORDERID_IDX = 2;

	/**
	 * USERID column.
	 */
	public static final String USERID = "USERID";

	/**
	 * USERID column index.
	 */
	public static final int USERID_IDX = 3;

	/**
	 * NOTESDATE column.
	 */
	public static final String NOTESDATE = "NOTESDATE";

	/**
	 * NOTESDATE column index.
	 */
	public static final int NOTESDATE_IDX = 4;

	/**
	 * NOTESTEXT column.
	 */
	public static final String NOTESTEXT = "NOTESTEXT";

	/**
	 * NOTESTEXT column index.
	 */
	public static final int NOTESTEXT_IDX = 5;

	/**
	 * ISPUBLIC column.
	 */
	public static final String ISPUBLIC = "ISPUBLIC";

	/**
	 * ISPUBLIC column index.
	 */
	public static final int ISPUBLIC_IDX = 6;

	/**
	 * HASATTACHMENT column.
	 */
	public static final String HASATTACHMENT = "HASATTACHMENT";

	/**
	 * HASATTACHMENT column index.
	 */
	public static final int HASATTACHMENT_IDX = 7;

}
