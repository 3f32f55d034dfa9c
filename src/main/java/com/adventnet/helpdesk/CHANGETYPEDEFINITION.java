package com.adventnet.helpdesk;

/**
 * Constants for ChangeTypeDefinition, six columns indexed 1 to 6, from CHANGETYPEID at 1 to
 * ISPREAPPROVED at 6. ChangeTplt_DefaultValues also has a CHANGETYPEID column, at index 10.
 */
public final class CHANGETYPEDEFINITION
{
	/**
	 * Private constructor, because instances are not needed.
	 */
	private CHANGETYPEDEFINITION(){}
	public static final String TABLE = "ChangeTypeDefinition";
	
	/**
	 * IDX Variable for column CHANGETYPEID
	 **/
	public static final int CHANGETYPEID_IDX = 1;
    
	/**
	 * FIELD for column CHANGETYPEID
	 **/
	public static final String CHANGETYPEID = "CHANGETYPEID";
	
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
	 * IDX Variable for column COLORCODE
	 **/
	public static final int COLORCODE_IDX = 4;
    
	/**
	 * FIELD for column COLORCODE
	 **/
	public static final String COLORCODE = "COLORCODE";
	
	/**
	 * IDX Variable for column ISDELETED
	 **/
	public static final int ISDELETED_IDX = 5;
    
	/**
	 * FIELD for column ISDELETED
	 **/
	public static final String ISDELETED = "ISDELETED";
	
	/**
	 * IDX Variable for column ISPREAPPROVED
	 **/
	public static final int ISPREAPPROVED_IDX = 6;
    
	/**
	 * FIELD for column ISPREAPPROVED
	 **/
	public static final String ISPREAPPROVED = "ISPREAPPROVED";

	

}
