/*
 * Names the SServiceCatalog_Fields table and its single listed column, WORKORDERID, at position 1.
 */
package com.adventnet.helpdesk;

public final class SSERVICECATALOG_FIELDS {
   private SSERVICECATALOG_FIELDS(){};

   public static final String TABLE = "SServiceCatalog_Fields"; /* No I18N */

   //PRIMARYKEY



   public static final String WORKORDERID = "WORKORDERID"; /* NO I18N */
   public static final int WORKORDERID_IDX = 1;

}
