package com.adventnet.helpdesk;

public final class RULE_EXTERNALACTION {
   private RULE_EXTERNALACTION(){};

   public static final String TABLE = "Rule_ExternalAction"; /* No I18N */

   //PRIMARYKEY

   public static final String SCRIPTACTIONID = "SCRIPTACTIONID"; /* NO I18N */
   /**
    * Positions start at 1, not 0, and follow declaration order across key and non-key columns.
    */
   public static final int SCRIPTACTIONID_IDX = 1;


   public static final String ACTIONID = "ACTIONID"; /* NO I18N */
   public static final int ACTIONID_IDX = 2;

   //NON PRIMARY KEY
   public static final String COMMAND = "COMMAND"; /* NO I18N */
   public static final int COMMAND_IDX = 3;


}
