package com.adventnet.helpdesk;

/**
 * Same two columns as ServiceReq_App: WORKORDERID at 1, UDF_CHAR1 at 2.
 */
public final class SERVICEREQ_HW {
   private SERVICEREQ_HW(){};

   public static final String TABLE = "ServiceReq_HW"; /* No I18N */

   //PRIMARYKEY



   public static final String WORKORDERID = "WORKORDERID"; /* NO I18N */
   public static final int WORKORDERID_IDX = 1;

   //NON PRIMARY KEY
   public static final String UDF_CHAR1 = "UDF_CHAR1"; /* NO I18N */
   public static final int UDF_CHAR1_IDX = 2;

}
