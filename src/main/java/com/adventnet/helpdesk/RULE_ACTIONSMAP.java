package com.adventnet.helpdesk;

public final class RULE_ACTIONSMAP {
   /**
    * Private constructor: this class only carries names and positions, so no instance is ever
    * made.
    */
   private RULE_ACTIONSMAP(){};

   public static final String TABLE = "Rule_ActionsMap"; /* No I18N */

   //PRIMARYKEY


   public static final String ACTIONID = "ACTIONID"; /* NO I18N */
   public static final int ACTIONID_IDX = 1;

   public static final String RULEID = "RULEID"; /* NO I18N */
   public static final int RULEID_IDX = 2;

   //NON PRIMARY KEY
   public static final String ACTIONTYPE = "ACTIONTYPE"; /* NO I18N */
   public static final int ACTIONTYPE_IDX = 3;


}
