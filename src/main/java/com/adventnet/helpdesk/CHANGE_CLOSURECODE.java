package com.adventnet.helpdesk;

/**
 * Constants for Change_ClosureCode, four columns indexed 1 to 4. ID is index 1 here but index 2 in
 * ChangeToClosureCode.
 */
public final class CHANGE_CLOSURECODE
{
	/**
	 * There are no instances, so use the constants statically.
	 */
	private CHANGE_CLOSURECODE(){}
	public static final String TABLE = "Change_ClosureCode";
	
	/**
	 * IDX Variable for column ID
	 **/
	public static final int ID_IDX = 1;
    
	/**
	 * FIELD for column ID
	 **/
	public static final String ID = "ID";
	
	/**
	 * IDX Variable for column NAME
	 **/
	public static final int NAME_IDX = 2;
    
	/**
	 * FIELD for column NAME
	 **/
	public static final String NAME = "NAME";
	
	/**
	 * IDX Variable for column DESCRIPTION
	 **/
	public static final int DESCRIPTION_IDX = 3;
    
	/**
	 * FIELD for column DESCRIPTION
	 **/
	public static final String DESCRIPTION = "DESCRIPTION";
	
	/**
	 * IDX Variable for column ISDELETED
	 **/
	public static final int ISDELETED_IDX = 4;
    
	/**
	 * FIELD for column ISDELETED
	 **/
	public static final String ISDELETED = "ISDELETED";

	

}
