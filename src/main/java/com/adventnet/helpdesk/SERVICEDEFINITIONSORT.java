package com.adventnet.helpdesk;

public final class SERVICEDEFINITIONSORT {
   private SERVICEDEFINITIONSORT(){};

   public static final String TABLE = "ServiceDefinitionSort"; /* No I18N */

   //PRIMARYKEY



   public static final String UID = "UID"; /* NO I18N */
   /**
    * UID and SERVICEID are both under the key heading; SORTINDEX is the one non-key column, at 3.
    */
   public static final int UID_IDX = 1;

   public static final String SERVICEID = "SERVICEID"; /* NO I18N */
   public static final int SERVICEID_IDX = 2;

   //NON PRIMARY KEY
   public static final String SORTINDEX = "SORTINDEX"; /* NO I18N */
   public static final int SORTINDEX_IDX = 3;


}
