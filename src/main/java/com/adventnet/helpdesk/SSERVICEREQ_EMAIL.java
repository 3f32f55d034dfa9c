package com.adventnet.helpdesk;

/**
 * Column names and positions match ServiceReq_Email exactly: WORKORDERID at 1 and UDF_CHAR1 to
 * UDF_CHAR7 at 2 to 8.
 */
public final class SSERVICEREQ_EMAIL {
   private SSERVICEREQ_EMAIL(){};

   public static final String TABLE = "SServiceReq_Email"; /* No I18N */

   //PRIMARYKEY



   public static final String WORKORDERID = "WORKORDERID"; /* NO I18N */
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

   /**
    * UDF_CHAR7 at 8 is the last position; a new column would be 9.
    */
   public static final String UDF_CHAR7 = "UDF_CHAR7"; /* NO I18N */
   public static final int UDF_CHAR7_IDX = 8;

}
