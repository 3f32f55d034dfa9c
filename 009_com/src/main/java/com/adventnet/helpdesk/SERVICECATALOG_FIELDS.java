/*
 * Names the ServiceCatalog_Fields table and its single listed column, WORKORDERID, at position 1.
 */
package com.adventnet.helpdesk;

public final class SERVICECATALOG_FIELDS {
   private SERVICECATALOG_FIELDS(){};

   public static final String TABLE = "ServiceCatalog_Fields"; /* No I18N */

   //PRIMARYKEY



   public static final String WORKORDERID = "WORKORDERID"; /* NO I18N */
   public static final int WORKORDERID_IDX = 1;

}
