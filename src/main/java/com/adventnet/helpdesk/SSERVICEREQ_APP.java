package com.adventnet.helpdesk;

/**
 * Same two columns and positions as ServiceReq_App: WORKORDERID 1, UDF_CHAR1 2.
 */
public final class SSERVICEREQ_APP {
   private SSERVICEREQ_APP(){};

   public static final String TABLE = "SServiceReq_App"; /* No I18N */

   //PRIMARYKEY



   public static final String WORKORDERID = "WORKORDERID"; /* NO I18N */
   public static final int WORKORDERID_IDX = 1;

   //NON PRIMARY KEY
   public static final String UDF_CHAR1 = "UDF_CHAR1"; /* NO I18N */
   public static final int UDF_CHAR1_IDX = 2;

}
