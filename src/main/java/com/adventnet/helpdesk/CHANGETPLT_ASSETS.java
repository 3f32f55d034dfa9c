package com.adventnet.helpdesk;

/**
 * Constants for ChangeTplt_Assets. TEMPLATEID is at index 1 and ASSETID is at index 2.
 */
public final class CHANGETPLT_ASSETS
{
	private CHANGETPLT_ASSETS(){}
	/**
	 * The underscore is part of the table name.
	 */
	public static final String TABLE = "ChangeTplt_Assets";
	
	/**
	 * IDX Variable for column TEMPLATEID
	 **/
	public static final int TEMPLATEID_IDX = 1;
    
	/**
	 * FIELD for column TEMPLATEID
	 **/
	public static final String TEMPLATEID = "TEMPLATEID";
	
	/**
	 * IDX Variable for column ASSETID
	 **/
	public static final int ASSETID_IDX = 2;
    
	/**
	 * FIELD for column ASSETID
	 **/
	public static final String ASSETID = "ASSETID";

	

}
