package com.adventnet.helpdesk;

/**
 * Constants for ChangeTplt_DefaultValues, twenty columns indexed 1 to 20 with no gaps, from
 * TEMPLATEID at 1 to ISRETROSPECTIVE at 20. Inserting a column in the middle moves every later
 * index up by one. For example, a new column after RISKID (4) would move TECHNICIANID from 5 to 6
 * and ISRETROSPECTIVE from 20 to 21. WFSTAGEID is 2 here but 1 in Change_StageDefinition.
 */
public final class CHANGETPLT_DEFAULTVALUES
{
	/**
	 * The private constructor stops the class from being instantiated from outside, and because
	 * the class is final it also cannot be subclassed.
	 */
	private CHANGETPLT_DEFAULTVALUES(){}
	/**
	 * All these constants are compile-time constants, so Java copies their values into the classes
	 * that read them. After changing any value, recompile every class that uses it, or that class
	 * keeps the old value.
	 */
	public static final String TABLE = "ChangeTplt_DefaultValues";
	
	/**
	 * IDX Variable for column TEMPLATEID
	 **/
	public static final int TEMPLATEID_IDX = 1;
    
	/**
	 * FIELD for column TEMPLATEID
	 **/
	public static final String TEMPLATEID = "TEMPLATEID";
	
	/**
	 * IDX Variable for column WFSTAGEID
	 **/
	public static final int WFSTAGEID_IDX = 2;
    
	/**
	 * FIELD for column WFSTAGEID
	 **/
	public static final String WFSTAGEID = "WFSTAGEID";
	
	/**
	 * IDX Variable for column WFSTATUSID
	 **/
	public static final int WFSTATUSID_IDX = 3;
    
	/**
	 * FIELD for column WFSTATUSID
	 **/
	public static final String WFSTATUSID = "WFSTATUSID";
	
	/**
	 * IDX Variable for column RISKID
	 **/
	public static final int RISKID_IDX = 4;
    
	/**
	 * FIELD for column RISKID
	 **/
	public static final String RISKID = "RISKID";
	
	/**
	 * IDX Variable for column TECHNICIANID
	 **/
	public static final int TECHNICIANID_IDX = 5;
    
	/**
	 * FIELD for column TECHNICIANID
	 **/
	public static final String TECHNICIANID = "TECHNICIANID";
	
	/**
	 * IDX Variable for column INITIATORID
	 **/
	public static final int INITIATORID_IDX = 6;
    
	/**
	 * FIELD for column INITIATORID
	 **/
	public static final String INITIATORID = "INITIATORID";
	
	/**
	 * IDX Variable for column CATEGORYID
	 **/
	public static final int CATEGORYID_IDX = 7;
    
	/**
	 * FIELD for column CATEGORYID
	 **/
	public static final String CATEGORYID = "CATEGORYID";
	
	/**
	 * IDX Variable for column SUBCATEGORYID
	 **/
	public static final int SUBCATEGORYID_IDX = 8;
    
	/**
	 * FIELD for column SUBCATEGORYID
	 **/
	public static final String SUBCATEGORYID = "SUBCATEGORYID";
	
	/**
	 * IDX Variable for column ITEMID
	 **/
	public static final int ITEMID_IDX = 9;
    
	/**
	 * FIELD for column ITEMID
	 **/
	public static final String ITEMID = "ITEMID";
	
	/**
	 * IDX Variable for column CHANGETYPEID
	 **/
	public static final int CHANGETYPEID_IDX = 10;
    
	/**
	 * FIELD for column CHANGETYPEID
	 **/
	public static final String CHANGETYPEID = "CHANGETYPEID";
	
	/**
	 * IDX Variable for column PRIORITYID
	 **/
	public static final int PRIORITYID_IDX = 11;
    
	/**
	 * FIELD for column PRIORITYID
	 **/
	public static final String PRIORITYID = "PRIORITYID";
	
	/**
	 * IDX Variable for column TITLE
	 **/
	public static final int TITLE_IDX = 12;
    
	/**
	 * FIELD for column TITLE
	 **/
	public static final String TITLE = "TITLE";
	
	/**
	 * IDX Variable for column IMPACTID
	 **/
	public static final int IMPACTID_IDX = 13;
    
	/**
	 * FIELD for column IMPACTID
	 **/
	public static final String IMPACTID = "IMPACTID";
	
	/**
	 * IDX Variable for column URGENCYID
	 **/
	public static final int URGENCYID_IDX = 14;
    
	/**
	 * FIELD for column URGENCYID
	 **/
	public static final String URGENCYID = "URGENCYID";
	
	/**
	 * IDX Variable for column SITEID
	 **/
	public static final int SITEID_IDX = 15;
    
	/**
	 * FIELD for column SITEID
	 **/
	public static final String SITEID = "SITEID";
	
	/**
	 * IDX Variable for column GROUPID
	 **/
	public static final int GROUPID_IDX = 16;
    
	/**
	 * FIELD for column GROUPID
	 **/
	public static final String GROUPID = "GROUPID";
	
	/**
	 * IDX Variable for column WORKFLOWID
	 **/
	public static final int WORKFLOWID_IDX = 17;
    
	/**
	 * FIELD for column WORKFLOWID
	 **/
	public static final String WORKFLOWID = "WORKFLOWID";
	
	/**
	 * IDX Variable for column REASONFORCHANGEID
	 **/
	public static final int REASONFORCHANGEID_IDX = 18;
    
	/**
	 * FIELD for column REASONFORCHANGEID
	 **/
	public static final String REASONFORCHANGEID = "REASONFORCHANGEID";
	
	/**
	 * IDX Variable for column STATUSCOMMENTS
	 **/
	public static final int STATUSCOMMENTS_IDX = 19;
    
	/**
	 * FIELD for column STATUSCOMMENTS
	 **/
	public static final String STATUSCOMMENTS = "STATUSCOMMENTS";
	
	/**
	 * IDX Variable for column ISRETROSPECTIVE
	 **/
	public static final int ISRETROSPECTIVE_IDX = 20;
    
	/**
	 * FIELD for column ISRETROSPECTIVE
	 **/
	public static final String ISRETROSPECTIVE = "ISRETROSPECTIVE";

	

}
