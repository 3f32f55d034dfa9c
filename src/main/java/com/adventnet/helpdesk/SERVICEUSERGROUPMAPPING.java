package com.adventnet.helpdesk;

/**
 * Class representing column names fields table: ServiceUserGroupMapping
 *
 */
public final class SERVICEUSERGROUPMAPPING
{
	/**
	 * Constructor 
	 */
	private SERVICEUSERGROUPMAPPING()
	{
	}
	
	/**
	 * Table name
	 */
	public static final String TABLE = "ServiceUserGroupMapping";
	
	/**
	 * Field for mappingid in ServiceUserGroupMapping relation
	 */
	public static final String MAPPINGID = "MAPPINGID";
	/**
	 * Field for usergroupid in ServiceUserGroupMapping relation
	 */
	public static final String USERGROUPID = "USERGROUPID";
	/**
	 * Field for servicetemplateid in ServiceUserGroupMapping relation
	 */
	public static final String SERVICETEMPLATEID = "SERVICETEMPLATEID";
	
	/**
	 * Index for mappingid in ServiceUserGroupMapping relation
	 */
	public static final int  MAPPINGID_IDX = 1 ;
	/**
	 * Index for usergroupid in ServiceUserGroupMapping relation
	 */
	public static final int  USERGROUPID_IDX = 2 ;
	/**
	 * Index for servicetemplateid in ServiceUserGroupMapping relation
	 */
	public static final int  SERVICETEMPLATEID_IDX = 3 ;
}
