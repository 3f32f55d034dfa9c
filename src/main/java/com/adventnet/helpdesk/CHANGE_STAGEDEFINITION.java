package com.adventnet.helpdesk;

/**
 * Constants for Change_StageDefinition, five columns indexed 1 to 5. WFSTAGEID is 1 here;
 * Change_StatusDefinition also has WFSTAGEID, at index 6.
 */
public final class CHANGE_STAGEDEFINITION
{
	/**
	 * Private constructor, so the class cannot be instantiated from outside.
	 */
	private CHANGE_STAGEDEFINITION(){}
	public static final String TABLE = "Change_StageDefinition";
	
	/**
	 * IDX Variable for column WFSTAGEID
	 **/
	public static final int WFSTAGEID_IDX = 1;
    
	/**
	 * FIELD for column WFSTAGEID
	 **/
	public static final String WFSTAGEID = "WFSTAGEID";
	
	/**
	 * IDX Variable for column NAME
	 **/
	public static final int NAME_IDX = 2;
    
	/**
	 * FIELD for column NAME
	 **/
	public static final String NAME = "NAME";
	
	/**
	 * IDX Variable for column DISPLAYNAME
	 **/
	public static final int DISPLAYNAME_IDX = 3;
    
	/**
	 * FIELD for column DISPLAYNAME
	 **/
	public static final String DISPLAYNAME = "DISPLAYNAME";
	
	/**
	 * IDX Variable for column DESCRIPTION
	 **/
	public static final int DESCRIPTION_IDX = 4;
    
	/**
	 * FIELD for column DESCRIPTION
	 **/
	public static final String DESCRIPTION = "DESCRIPTION";
	
	/**
	 * IDX Variable for column ISDELETED
	 **/
	public static final int ISDELETED_IDX = 5;
    
	/**
	 * FIELD for column ISDELETED
	 **/
	public static final String ISDELETED = "ISDELETED";

	

}
