package com.adventnet.helpdesk;

public final class SERVICEACTIONCONFIG {
   private SERVICEACTIONCONFIG(){};

   /**
    * The table name string is mixed case; the class name is its upper-cased form.
    */
   public static final String TABLE = "ServiceActionConfig"; /* No I18N */

   //PRIMARYKEY



   public static final String SERVICEACTIONCONFIGID = "SERVICEACTIONCONFIGID"; /* NO I18N */
   public static final int SERVICEACTIONCONFIGID_IDX = 1;


   public static final String SERVICEACTIONID = "SERVICEACTIONID"; /* NO I18N */
   public static final int SERVICEACTIONID_IDX = 2;

   //NON PRIMARY KEY
   public static final String PARAM_KEY = "PARAM_KEY"; /* NO I18N */
   public static final int PARAM_KEY_IDX = 3;

   public static final String PARAM_VALUE = "PARAM_VALUE"; /* NO I18N */
   public static final int PARAM_VALUE_IDX = 4;

   public static final String PARAM_TYPE = "PARAM_TYPE"; /* NO I18N */
   public static final int PARAM_TYPE_IDX = 5;

   /**
    * IS_ENCRYPTED is column 6, the last; PARAM_KEY, PARAM_VALUE and PARAM_TYPE take 3 to 5 after
    * the two key columns.
    */
   public static final String IS_ENCRYPTED = "IS_ENCRYPTED"; /* NO I18N */
   public static final int IS_ENCRYPTED_IDX = 6;



}
