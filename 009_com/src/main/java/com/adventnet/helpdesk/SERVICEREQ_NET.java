package com.adventnet.helpdesk;

public final class SERVICEREQ_NET {
   private SERVICEREQ_NET(){};

   public static final String TABLE = "ServiceReq_Net"; /* No I18N */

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

   /**
    * UDF_DATE1 sits at 6 between UDF_CHAR4 and UDF_CHAR5, so here UDF_CHAR5 is 7, not n+1 = 6 as
    * in ServiceReq_Email.
    */
   public static final String UDF_DATE1 = "UDF_DATE1"; /* NO I18N */
   public static final int UDF_DATE1_IDX = 6;

   public static final String UDF_CHAR5 = "UDF_CHAR5"; /* NO I18N */
   public static final int UDF_CHAR5_IDX = 7;

}
