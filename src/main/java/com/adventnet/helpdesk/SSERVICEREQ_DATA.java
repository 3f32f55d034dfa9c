/*
 * Holds the SServiceReq_Data table name and its one column constant, WORKORDERID, numbered 1.
 */
package com.adventnet.helpdesk;

public final class SSERVICEREQ_DATA {
   private SSERVICEREQ_DATA(){};

   public static final String TABLE = "SServiceReq_Data"; /* No I18N */

   //PRIMARYKEY



   public static final String WORKORDERID = "WORKORDERID"; /* NO I18N */
   public static final int WORKORDERID_IDX = 1;

}
