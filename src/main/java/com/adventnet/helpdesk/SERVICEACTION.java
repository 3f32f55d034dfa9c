package com.adventnet.helpdesk;

public final class SERVICEACTION {
   private SERVICEACTION(){};

   public static final String TABLE = "ServiceAction"; /* No I18N */

   //PRIMARYKEY



   public static final String SERVICEACTIONID = "SERVICEACTIONID"; /* NO I18N */
   public static final int SERVICEACTIONID_IDX = 1;


   /**
    * SERVICEACTIONID and SERVICEID form the key section at 1 and 2; ACTIONNAME and DESCRIPTION
    * take 3 and 4.
    */
   public static final String SERVICEID = "SERVICEID"; /* NO I18N */
   public static final int SERVICEID_IDX = 2;

   //NON PRIMARY KEY
   public static final String ACTIONNAME = "ACTIONNAME"; /* NO I18N */
   public static final int ACTIONNAME_IDX = 3;

   public static final String DESCRIPTION = "DESCRIPTION"; /* NO I18N */
   public static final int DESCRIPTION_IDX = 4;


}
