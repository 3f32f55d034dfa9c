package com.adventnet.helpdesk;

/**
 * Class representing column names fields table: SLADefinition
 *
 */
public final class SLADEFINITION
{
	/**
	 * Constructor 
	 */
	private SLADEFINITION()
	{
	}
	
	/**
	 * Table name
	 */
	public static final String TABLE = "SLADefinition";
	
	/**
	 * Field for slaid in SLADefinition relation
	 */
	public static final String SLAID = "SLAID";
	/**
	 * Field for slaname in SLADefinition relation
	 */
	public static final String SLANAME = "SLANAME";
	/**
	 * Field for from_date in SLADefinition relation
	 */
	public static final String FROM_DATE = "FROM_DATE";
	/**
	 * Field for to_date in SLADefinition relation
	 */
	public static final String TO_DATE = "TO_DATE";
	/**
	 * Field for expirystatus in SLADefinition relation
	 */
	public static final String EXPIRYSTATUS = "EXPIRYSTATUS";
	/**
	 * Field for duebydays in SLADefinition relation
	 */
	public static final String DUEBYDAYS = "DUEBYDAYS";
	/**
	 * Field for duebyhours in SLADefinition relation
	 */
	public static final String DUEBYHOURS = "DUEBYHOURS";
	/**
	 * Field for duebyminutes in SLADefinition relation
	 */
	public static final String DUEBYMINUTES = "DUEBYMINUTES";
	/**
	 * Field for overrideoh in SLADefinition relation
	 */
	public static final String OVERRIDEOH = "OVERRIDEOH";
	/**
	 * Field for overrideholidays in SLADefinition relation
	 */
	public static final String OVERRIDEHOLIDAYS = "OVERRIDEHOLIDAYS";
	/**
	 * Field for overrideweekends in SLADefinition relation
	 */
	public static final String OVERRIDEWEEKENDS = "OVERRIDEWEEKENDS";
	/**
	 * Field for comments in SLADefinition relation
	 */
	public static final String COMMENTS = "COMMENTS";
	/**
	 * Field for orderid in SLADefinition relation
	 */
	public static final String ORDERID = "ORDERID";
	/**
	 * Field for siteid in SLADefinition relation
	 */
	public static final String SITEID = "SITEID";
	/**
	 * Field for isdeleted in SLADefinition relation
	 */
	public static final String ISDELETED = "ISDELETED";
	/**
	 * Field for isservicesla in SLADefinition relation
	 */
	public static final String ISSERVICESLA = "ISSERVICESLA";
	/**
	 * Field for is_fr_enabled in SLADefinition relation
	 */
	public static final String IS_FR_ENABLED = "IS_FR_ENABLED";
	/**
	 * Field for fr_duebydays in SLADefinition relation
	 */
	public static final String FR_DUEBYDAYS = "FR_DUEBYDAYS";
	/**
	 * Field for fr_duebyhours in SLADefinition relation
	 */
	public static final String FR_DUEBYHOURS = "FR_DUEBYHOURS";
	/**
	 * Field for fr_duebyminutes in SLADefinition relation
	 */
	public static final String FR_DUEBYMINUTES = "FR_DUEBYMINUTES";
	
	
	/**
	 * Index for slaid in SLADefinition relation
	 */
	public static final int  SLAID_IDX = 1 ;
	/**
	 * Index for slaname in SLADefinition relation
	 */
	public static final int  SLANAME_IDX = 2 ;
	/**
	 * Index for from_date in SLADefinition relation
	 */
	public static final int  FROM_DATE_IDX = 3 ;
	/**
	 * Index for to_date in SLADefinition relation
	 */
	public static final int  TO_DATE_IDX = 4 ;
	/**
	 * Index for expirystatus in SLADefinition relation
	 */
	public static final int  EXPIRYSTATUS_IDX = 5 ;
	/**
	 * Index for duebydays in SLADefinition relation
	 */
	public static final int  DUEBYDAYS_IDX = 6 ;
	/**
	 * Index for duebyhours in SLADefinition relation
	 */
	public static final int  DUEBYHOURS_IDX = 7 ;
	/**
	 * Index for duebyminutes in SLADefinition relation
	 */
	public static final int  DUEBYMINUTES_IDX = 8 ;
	/**
	 * Index for overrideoh in SLADefinition relation
	 */
	public static final int  OVERRIDEOH_IDX = 9 ;
	/**
	 * Index for overrideholidays in SLADefinition relation
	 */
	public static final int  OVERRIDEHOLIDAYS_IDX = 10 ;
	/**
	 * Index for overrideweekends in SLADefinition relation
	 */
	public static final int  OVERRIDEWEEKENDS_IDX = 11 ;
	/**
	 * Index for comments in SLADefinition relation
	 */
	public static final int  COMMENTS_IDX = 12 ;
	/**
	 * Index for orderid in SLADefinition relation
	 */
	public static final int  ORDERID_IDX = 13 ;
	/**
	 * Index for siteid in SLADefinition relation
	 */
	public static final int  SITEID_IDX = 14 ;
	/**
	 * Index for isdeleted in SLADefinition relation
	 */
	public static final int  ISDELETED_IDX = 15 ;
	/**
	 * Index for isservicesla in SLADefinition relation
	 */
	public static final int  ISSERVICESLA_IDX = 16 ;
	/**
	 * Index for is_fr_enabled in SLADefinition relation
	 */
	public static final int  IS_FR_ENABLED_IDX = 17 ;
	/**
	 * Index for fr_duebydays in SLADefinition relation
	 */
	public static final int  FR_DUEBYDAYS_IDX = 18 ;
	/**
	 * Index for fr_duebyhours in SLADefinition relation
	 */
	public static final int  FR_DUEBYHOURS_IDX = 19 ;
	/**
	 * Index for fr_duebyminutes in SLADefinition relation
	 */
	public static final int  FR_DUEBYMINUTES_IDX = 20 ;
	
}
