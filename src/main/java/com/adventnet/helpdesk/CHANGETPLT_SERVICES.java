package com.adventnet.helpdesk;

/**
 * Constants for ChangeTplt_Services, numbered from 1. TEMPLATEID is at index 1 and SERVICEID is at
 * index 2.
 */
public final class CHANGETPLT_SERVICES
{
	private CHANGETPLT_SERVICES(){}
	public static final String TABLE = "ChangeTplt_Services";
	
	/**
	 * IDX Variable for column TEMPLATEID
	 **/
	public static final int TEMPLATEID_IDX = 1;
    
	/**
	 * FIELD for column TEMPLATEID
	 **/
	public static final String TEMPLATEID = "TEMPLATEID";
	
	/**
	 * IDX Variable for column SERVICEID
	 **/
	public static final int SERVICEID_IDX = 2;
    
	/**
	 * FIELD for column SERVICEID
	 **/
	public static final String SERVICEID = "SERVICEID";

	

}
