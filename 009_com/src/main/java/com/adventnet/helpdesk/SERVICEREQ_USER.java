package com.adventnet.helpdesk;

/**
 * Same layout as ServiceReq_Email and SServiceReq_Email: WORKORDERID at 1, UDF_CHAR1 to UDF_CHAR7
 * at 2 to 8.
 */
public final class SERVICEREQ_USER {
   private SERVICEREQ_USER(){};

   public static final String TABLE = "ServiceReq_User"; /* No I18N */

   //PRIMARYKEY



   public static final String WORKORDERID = "WORKORDERID"; /* NO I18N */
   /**
    * Only WORKORDERID appears under the key heading, so every other column is non-key.
    */
   public static final int WORKORDERID_IDX = 1;

   //NON PRIMARY KEY
   public static final String UDF_CHAR1 = "UDF_CHAR1"; /* NO I18N */
   public static final int UDF_CHAR1_IDX = 2;

   public static final String UDF_CHAR2 = "UDF_CHAR2"; /* NO I18N */
   public static final int UDF_CHAR2_IDX = 3;

   public static final String UDF_CHAR3 = "UDF_CHAR3"; /* NO I18N */
   public static final int UDF_CHAR3_IDX = 4;

   public static final String UDF_CHAR4 = "UDF_CHAR4"; /* NO I18N */
   public static final int UDF_CHAR4_IDX = 5;

   public static final String UDF_CHAR5 = "UDF_CHAR5"; /* NO I18N */
   public static final int UDF_CHAR5_IDX = 6;

   public static final String UDF_CHAR6 = "UDF_CHAR6"; /* NO I18N */
   public static final int UDF_CHAR6_IDX = 7;

   public static final String UDF_CHAR7 = "UDF_CHAR7"; /* NO I18N */
   public static final int UDF_CHAR7_IDX = 8;

}
