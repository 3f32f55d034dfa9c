package com.adventnet.helpdesk;

public final class SERVICEACTIONFIELDSDATA {
   private SERVICEACTIONFIELDSDATA(){};

   public static final String TABLE = "ServiceActionFieldsData"; /* No I18N */

   //PRIMARYKEY



   public static final String SERVICEACTIONFIELDSDATAID = "SERVICEACTIONFIELDSDATAID"; /* NO I18N */
   public static final int SERVICEACTIONFIELDSDATAID_IDX = 1;


   /**
    * SERVICEACTIONFIELDSDATAID, MODULE, MODULEID and SERVICEACTIONFIELDID all sit under the key
    * heading at 1 to 4, so VALUE is 5.
    */
   public static final String MODULE = "MODULE"; /* NO I18N */
   public static final int MODULE_IDX = 2;


   public static final String MODULEID = "MODULEID"; /* NO I18N */
   public static final int MODULEID_IDX = 3;


   public static final String SERVICEACTIONFIELDID = "SERVICEACTIONFIELDID"; /* NO I18N */
   public static final int SERVICEACTIONFIELDID_IDX = 4;

   //NON PRIMARY KEY
   public static final String VALUE = "VALUE"; /* NO I18N */
   public static final int VALUE_IDX = 5;


}
