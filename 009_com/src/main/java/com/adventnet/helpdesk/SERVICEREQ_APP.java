package com.adventnet.helpdesk;

/**
 * WORKORDERID is the key at 1; the single extra column UDF_CHAR1 is 2.
 */
public final class SERVICEREQ_APP {
   private SERVICEREQ_APP(){};

   public static final String TABLE = "ServiceReq_App"; /* No I18N */

   //PRIMARYKEY



   public static final String WORKORDERID = "WORKORDERID"; /* NO I18N */
   public static final int WORKORDERID_IDX = 1;

   //NON PRIMARY KEY
   public static final String UDF_CHAR1 = "UDF_CHAR1"; /* NO I18N */
   public static final int UDF_CHAR1_IDX = 2;

}
