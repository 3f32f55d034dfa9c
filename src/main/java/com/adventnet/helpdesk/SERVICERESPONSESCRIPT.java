package com.adventnet.helpdesk;

public final class SERVICERESPONSESCRIPT {
   private SERVICERESPONSESCRIPT(){};

   public static final String TABLE = "ServiceResponseScript"; /* No I18N */

   //PRIMARYKEY



   public static final String ID = "ID"; /* NO I18N */
   /**
    * ID and SERVICEACTIONID both sit under the key heading; SCRIPT is the only other column, at 3.
    */
   public static final int ID_IDX = 1;

   public static final String SERVICEACTIONID = "SERVICEACTIONID"; /* NO I18N */
   public static final int SERVICEACTIONID_IDX = 2;

   //NON PRIMARY KEY
   public static final String SCRIPT = "SCRIPT"; /* NO I18N */
   public static final int SCRIPT_IDX = 3;


}
