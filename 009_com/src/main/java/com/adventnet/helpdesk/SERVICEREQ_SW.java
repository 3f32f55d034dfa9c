package com.adventnet.helpdesk;

/**
 * Key WORKORDERID at 1, then UDF_CHAR1 to UDF_CHAR4 at 2 to 5; a UDF_CHAR5 added last would be 6.
 */
public final class SERVICEREQ_SW {
   private SERVICEREQ_SW(){};

   public static final String TABLE = "ServiceReq_SW"; /* No I18N */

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

}
