package com.adventnet.helpdesk;

public final class SERVICES {
   private SERVICES(){};

   public static final String TABLE = "Services"; /* No I18N */

   //PRIMARYKEY



   public static final String SERVICEID = "SERVICEID"; /* NO I18N */
   /**
    * SERVICEID is the sole key column here, at 1; SERVICENAME and DESCRIPTION take 2 and 3.
    */
   public static final int SERVICEID_IDX = 1;

   //NON PRIMARY KEY
   public static final String SERVICENAME = "SERVICENAME"; /* NO I18N */
   public static final int SERVICENAME_IDX = 2;

   public static final String DESCRIPTION = "DESCRIPTION"; /* NO I18N */
   public static final int DESCRIPTION_IDX = 3;


}
