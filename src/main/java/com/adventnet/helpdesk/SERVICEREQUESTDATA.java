package com.adventnet.helpdesk;

public final class SERVICEREQUESTDATA {
   private SERVICEREQUESTDATA(){};

   public static final String TABLE = "ServiceRequestData"; /* No I18N */

   //PRIMARYKEY



   public static final String SERVICEREQUESTDATAID = "SERVICEREQUESTDATAID"; /* NO I18N */
   public static final int SERVICEREQUESTDATAID_IDX = 1;


   /**
    * SERVICEACTIONID is the second key column, at 2; DATA is the only non-key column, at 3.
    */
   public static final String SERVICEACTIONID = "SERVICEACTIONID"; /* NO I18N */
   public static final int SERVICEACTIONID_IDX = 2;

   //NON PRIMARY KEY
   public static final String DATA = "DATA"; /* NO I18N */
   public static final int DATA_IDX = 3;


}
