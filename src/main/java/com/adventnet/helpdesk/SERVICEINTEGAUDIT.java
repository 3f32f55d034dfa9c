package com.adventnet.helpdesk;

public final class SERVICEINTEGAUDIT {
   private SERVICEINTEGAUDIT(){};

   /**
    * Five key columns at 1 to 5, then TIMESTAMP, REQUESTDATA and RESPONSEDATA at 6, 7 and 8.
    */
   public static final String TABLE = "ServiceIntegAudit"; /* No I18N */

   //PRIMARYKEY



   public static final String SERVICEINTEGAUDITID = "SERVICEINTEGAUDITID"; /* NO I18N */
   public static final int SERVICEINTEGAUDITID_IDX = 1;


   /**
    * MODULE and MODULEID take positions 2 and 3, the same as in ServiceActionFieldsData.
    */
   public static final String MODULE = "MODULE"; /* NO I18N */
   public static final int MODULE_IDX = 2;


   public static final String MODULEID = "MODULEID"; /* NO I18N */
   public static final int MODULEID_IDX = 3;


   public static final String SERVICEACTIONID = "SERVICEACTIONID"; /* NO I18N */
   public static final int SERVICEACTIONID_IDX = 4;


   public static final String USERID = "USERID"; /* NO I18N */
   public static final int USERID_IDX = 5;

   //NON PRIMARY KEY
   public static final String TIMESTAMP = "TIMESTAMP"; /* NO I18N */
   public static final int TIMESTAMP_IDX = 6;

   public static final String REQUESTDATA = "REQUESTDATA"; /* NO I18N */
   public static final int REQUESTDATA_IDX = 7;

   public static final String RESPONSEDATA = "RESPONSEDATA"; /* NO I18N */
   public static final int RESPONSEDATA_IDX = 8;


}
