package com.adventnet.helpdesk;

public final class RULE_NEGATEACTION {
   private RULE_NEGATEACTION(){};

   public static final String TABLE = "Rule_NegateAction"; /* No I18N */

   //PRIMARYKEY



   public static final String NEGATEACTIONID = "NEGATEACTIONID"; /* NO I18N */
   public static final int NEGATEACTIONID_IDX = 1;


   /**
    * ACTIONID sits at 2 here as in Rule_ExternalAction and Rule_WOStates; each table numbers its
    * own columns.
    */
   public static final String ACTIONID = "ACTIONID"; /* NO I18N */
   public static final int ACTIONID_IDX = 2;

   //NON PRIMARY KEY
   public static final String COMMENTS = "COMMENTS"; /* NO I18N */
   public static final int COMMENTS_IDX = 3;


}
