package com.adventnet.helpdesk;

/**
 * Class representing column names fields table: SLAEscalation
 *
 */
public final class SLAESCALATION
{
	/**
	 * Constructor 
	 */
	private SLAESCALATION()
	{
	}
	
	/**
	 * Table name
	 */
	public static final String TABLE = "SLAEscalation";
	
	/**
	 * Field for escalationid in SLAEscalation relation
	 */
	public static final String ESCALATIONID = "ESCALATIONID";
	/**
	 * Field for slaid in SLAEscalation relation
	 */
	public static final String SLAID = "SLAID";
	/**
	 * Field for level in SLAEscalation relation
	 */
	public static final String LEVEL = "LEVEL";
	/**
	 * Field for status in SLAEscalation relation
	 */
	public static final String STATUS = "STATUS";
	/**
	 * Field for escalatetoid in SLAEscalation relation
	 */
	public static final String ESCALATETOID = "ESCALATETOID";
	/**
	 * Field for escafterdays in SLAEscalation relation
	 */
	public static final String ESCAFTERDAYS = "ESCAFTERDAYS";
	/**
	 * Field for escafterhours in SLAEscalation relation
	 */
	public static final String ESCAFTERHOURS = "ESCAFTERHOURS";
	/**
	 * Field for escafterminutes in SLAEscalation relation
	 */
	public static final String ESCAFTERMINUTES = "ESCAFTERMINUTES";
	/**
	 * Field for esctoticketowner in SLAEscalation relation
	 */
	public static final String ESCTOTICKETOWNER = "ESCTOTICKETOWNER";
	/**
	 * Field for escalation_type in SLAEscalation relation
	 */
	public static final String ESCALATION_TYPE = "ESCALATION_TYPE";
	
	/**
	 * Index for escalationid in SLAEscalation relation
	 */
	public static final int  ESCALATIONID_IDX = 1 ;
	/**
	 * Index for slaid in SLAEscalation relation
	 */
	public static final int  SLAID_IDX = 2 ;
	/**
	 * Index for level in SLAEscalation relation
	 */
	public static final int  LEVEL_IDX = 3 ;
	/**
	 * Index for status in SLAEscalation relation
	 */
	public static final int  STATUS_IDX = 4 ;
	/**
	 * Index for escalatetoid in SLAEscalation relation
	 */
	public static final int  ESCALATETOID_IDX = 5 ;
	/**
	 * Index for escafterdays in SLAEscalation relation
	 */
	public static final int  ESCAFTERDAYS_IDX = 6 ;
	/**
	 * Index for escafterhours in SLAEscalation relation
	 */
	public static final int  ESCAFTERHOURS_IDX = 7 ;
	/**
	 * Index for escafterminutes in SLAEscalation relation
	 */
	public static final int  ESCAFTERMINUTES_IDX = 8 ;
	/**
	 * Index for esctoticketowner in SLAEscalation relation
	 */
	public static final int  ESCTOTICKETOWNER_IDX = 9 ;
	/**
	 * Index for escalation_type in SLAEscalation relation
	 */
	public static final int  ESCALATION_TYPE_IDX = 10 ;
	
}
