package com.adventnet.helpdesk;

/**
 * Constants for ChangeTplt_ChangeManager. TEMPLATEID is at index 1 and CHANGEMANAGERID is at index
 * 2, in declared column order.
 */
public final class CHANGETPLT_CHANGEMANAGER
{
	private CHANGETPLT_CHANGEMANAGER(){}
	public static final String TABLE = "ChangeTplt_ChangeManager";
	
	/**
	 * IDX Variable for column TEMPLATEID
	 **/
	public static final int TEMPLATEID_IDX = 1;
    
	/**
	 * FIELD for column TEMPLATEID
	 **/
	public static final String TEMPLATEID = "TEMPLATEID";
	
	/**
	 * IDX Variable for column CHANGEMANAGERID
	 **/
	public static final int CHANGEMANAGERID_IDX = 2;
    
	/**
	 * FIELD for column CHANGEMANAGERID
	 **/
	public static final String CHANGEMANAGERID = "CHANGEMANAGERID";

	

}
