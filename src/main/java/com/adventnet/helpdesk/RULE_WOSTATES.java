/*
 * Names the Rule_WOStates table and seventeen of its columns, pairing each column-name string with
 * a position number from 1 to 17. Positions 1 and 2 go to the two key columns, and the rest follow
 * in declared order with no gaps.
 */
package com.adventnet.helpdesk;

public final class RULE_WOSTATES {
   /**
    * The private constructor keeps the class from being instantiated, since it only carries static
    * constants.
    */
   private RULE_WOSTATES(){};

   public static final String TABLE = "Rule_WOStates"; /* No I18N */

   //PRIMARYKEY



   public static final String RULEWOSID = "RULEWOSID"; /* NO I18N */
   public static final int RULEWOSID_IDX = 1;

   public static final String ACTIONID = "ACTIONID"; /* NO I18N */
   /**
    * ACTIONID is the second key column, so the non-key numbering below begins at 3.
    */
   public static final int ACTIONID_IDX = 2;

   //NON PRIMARY KEY
   public static final String TECHNICIANID = "TECHNICIANID"; /* NO I18N */
   public static final int TECHNICIANID_IDX = 3;

   public static final String QUEUEID = "QUEUEID"; /* NO I18N */
   public static final int QUEUEID_IDX = 4;

   public static final String STATUSID = "STATUSID"; /* NO I18N */
   public static final int STATUSID_IDX = 5;

   public static final String CATEGORYID = "CATEGORYID"; /* NO I18N */
   public static final int CATEGORYID_IDX = 6;

   public static final String PRIORITYID = "PRIORITYID"; /* NO I18N */
   public static final int PRIORITYID_IDX = 7;

   public static final String LEVELID = "LEVELID"; /* NO I18N */
   public static final int LEVELID_IDX = 8;

   public static final String SUBCATEGORYID = "SUBCATEGORYID"; /* NO I18N */
   public static final int SUBCATEGORYID_IDX = 9;

   public static final String ITEMID = "ITEMID"; /* NO I18N */
   public static final int ITEMID_IDX = 10;

   public static final String IMPACTID = "IMPACTID"; /* NO I18N */
   public static final int IMPACTID_IDX = 11;

   public static final String URGENCYID = "URGENCYID"; /* NO I18N */
   public static final int URGENCYID_IDX = 12;

   public static final String REQUESTTYPEID = "REQUESTTYPEID"; /* NO I18N */
   public static final int REQUESTTYPEID_IDX = 13;

   public static final String SERVICEID = "SERVICEID"; /* NO I18N */
   public static final int SERVICEID_IDX = 14;

	/**
	 * These last three continue the sequence without gaps, so BILLINGCONTRACT is 17 and a column
	 * added after it would take 18. Each _IDX value must stay in step with its column's place.
	 */
	public static final String TEMPLATEID = "TEMPLATEID"; /* NO I18N */
	public static final int TEMPLATEID_IDX = 15;
	public static final String MARKASNONBILLABLE = "MARKASNONBILLABLE"; /* NO I18N */
	public static final int MARKASNONBILLABLE_IDX = 16;
	public static final String BILLINGCONTRACT = "BILLINGCONTRACT"; /* NO I18N */
	public static final int BILLINGCONTRACT_IDX = 17;
}
