/*
 * Holds the ImportProjectHistory table name and six column names, each paired with an int position
 * counted from 1. The values are compile-time constants, so callers embed them and must be rebuilt
 * if any of them changes.
 */
package com.adventnet.helpdesk;

public final class IMPORTPROJECTHISTORY 
{
private IMPORTPROJECTHISTORY() 
	{
	}
	public static final String TABLE="ImportProjectHistory";

	public static final String HISTORYID="HISTORYID";
	public static final int HISTORYID_IDX=1;

	public static final String FILENAME="FILENAME";
	public static final int FILENAME_IDX=2;

	public static final String IMPORTEDTIME="IMPORTEDTIME";
	public static final int IMPORTEDTIME_IDX=3;

	public static final String IMPORTEDBY="IMPORTEDBY";
	public static final int IMPORTEDBY_IDX=4;

	public static final String PROJECTID="PROJECTID";
	public static final int PROJECTID_IDX=5;

	public static final String IMPORT_STATUS="IMPORT_STATUS";
	public static final int IMPORT_STATUS_IDX=6;

}
