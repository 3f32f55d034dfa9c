package com.adventnet.helpdesk;

/**
 * Constants for ChangeWF_Definition, seven columns indexed 1 to 7, from ID to ATTACHMENTID.
 * ISDELETED is 4 here but 5 in ChangeWF_Actions and ChangeTypeDefinition, so each index is valid
 * only for its own table.
 */
public final class CHANGEWF_DEFINITION
{
	/**
	 * Private constructor, because the class holds only static constants.
	 */
	private CHANGEWF_DEFINITION(){}
	public static final String TABLE = "ChangeWF_Definition";
	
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
	
	/**
	 * IDX Variable for column ISDEFAULT
	 **/
	public static final int ISDEFAULT_IDX = 5;
    
	/**
	 * FIELD for column ISDEFAULT
	 **/
	public static final String ISDEFAULT = "ISDEFAULT";
	
	/**
	 * IDX Variable for column ISEMERGENCY
	 **/
	public static final int ISEMERGENCY_IDX = 6;
    
	/**
	 * FIELD for column ISEMERGENCY
	 **/
	public static final String ISEMERGENCY = "ISEMERGENCY";
	
	/**
	 * IDX Variable for column ATTACHMENTID
	 **/
	public static final int ATTACHMENTID_IDX = 7;
    
	/**
	 * FIELD for column ATTACHMENTID
	 **/
	public static final String ATTACHMENTID = "ATTACHMENTID";

	

}
