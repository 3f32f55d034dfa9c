package com.adventnet.helpdesk;

/**
 * Constants for ChangeTplt_Desc. TEMPLATEID is at index 1 and DESCRIPTION is at index 2.
 */
public final class CHANGETPLT_DESC
{
	private CHANGETPLT_DESC(){}
	/**
	 * Keep the exact case of the table name.
	 */
	public static final String TABLE = "ChangeTplt_Desc";
	
	/**
	 * IDX Variable for column TEMPLATEID
	 **/
	public static final int TEMPLATEID_IDX = 1;
    
	/**
	 * FIELD for column TEMPLATEID
	 **/
	public static final String TEMPLATEID = "TEMPLATEID";
	
	/**
	 * IDX Variable for column DESCRIPTION
	 **/
	public static final int DESCRIPTION_IDX = 2;
    
	/**
	 * FIELD for column DESCRIPTION
	 **/
	public static final String DESCRIPTION = "DESCRIPTION";

	

}
