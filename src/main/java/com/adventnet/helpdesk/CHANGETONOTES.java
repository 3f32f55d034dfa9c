package com.adventnet.helpdesk;

/**
 * Constants for ChangeToNotes. CHANGEID is index 1 and NOTESID is index 2.
 */
public final class CHANGETONOTES
{
	/**
	 * There are no instances, so use only the static members.
	 */
	private CHANGETONOTES(){}
	public static final String TABLE = "ChangeToNotes";
	
	/**
	 * IDX Variable for column CHANGEID
	 **/
	public static final int CHANGEID_IDX = 1;
    
	/**
	 * FIELD for column CHANGEID
	 **/
	public static final String CHANGEID = "CHANGEID";
	
	/**
	 * IDX Variable for column NOTESID
	 **/
	public static final int NOTESID_IDX = 2;
    
	/**
	 * FIELD for column NOTESID
	 **/
	public static final String NOTESID = "NOTESID";

	

}
