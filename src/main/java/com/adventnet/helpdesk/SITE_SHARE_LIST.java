/*
 * Names the Site_Share_List table and its two key columns: SHAREID at position 1 and SITEID at
 * position 2.
 */
package com.adventnet.helpdesk;

public final class SITE_SHARE_LIST {
   private SITE_SHARE_LIST(){};

   public static final String TABLE = "Site_Share_List"; /* No I18N */

   //PRIMARYKEY



   public static final String SHAREID = "SHAREID"; /* NO I18N */
   public static final int SHAREID_IDX = 1;

   public static final String SITEID = "SITEID"; /* NO I18N */
   public static final int SITEID_IDX = 2;

}
