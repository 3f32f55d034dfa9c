package com.adventnet.helpdesk;

public final class SMSCONFIG {
   private SMSCONFIG(){};

   public static final String TABLE = "SmsConfig"; /* No I18N */

   //PRIMARYKEY



   public static final String SMSCONFIGID = "SMSCONFIGID"; /* NO I18N */
   public static final int SMSCONFIGID_IDX = 1;

   //NON PRIMARY KEY
   public static final String SMSMAIL = "SMSMAIL"; /* NO I18N */
   public static final int SMSMAIL_IDX = 2;

   /**
    * SERVICEACTIONID is a non-key column here, at 3, while in ServiceAction it is the first key
    * column.
    */
   public static final String SERVICEACTIONID = "SERVICEACTIONID"; /* NO I18N */
   public static final int SERVICEACTIONID_IDX = 3;

   public static final String UNICODE_TYPE = "UNICODE_TYPE"; /* NO I18N */
   public static final int UNICODE_TYPE_IDX = 4;

}
