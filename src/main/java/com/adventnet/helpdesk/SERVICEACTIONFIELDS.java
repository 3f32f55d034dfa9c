/*
 * Lists the ServiceActionFields table name and eight column names, each with a position number
 * from 1 to 8. SERVICEACTIONFIELDID and SERVICEACTIONID, at 1 and 2, form the key, and the six
 * columns after them run from 3 to 8.
 */
package com.adventnet.helpdesk;

public final class SERVICEACTIONFIELDS {
   private SERVICEACTIONFIELDS(){};

   public static final String TABLE = "ServiceActionFields"; /* No I18N */

   //PRIMARYKEY



   public static final String SERVICEACTIONFIELDID = "SERVICEACTIONFIELDID"; /* NO I18N */
   public static final int SERVICEACTIONFIELDID_IDX = 1;


   public static final String SERVICEACTIONID = "SERVICEACTIONID"; /* NO I18N */
   public static final int SERVICEACTIONID_IDX = 2;

   //NON PRIMARY KEY
   public static final String FIELDLABEL = "FIELDLABEL"; /* NO I18N */
   public static final int FIELDLABEL_IDX = 3;

   public static final String DEFAULTVALUE = "DEFAULTVALUE"; /* NO I18N */
   public static final int DEFAULTVALUE_IDX = 4;

   /**
    * INDEX is just a column-name string and has nothing to do with the _IDX position numbers; its
    * own position is 5.
    */
   public static final String INDEX = "INDEX"; /* NO I18N */
   public static final int INDEX_IDX = 5;

   public static final String ISEDITABLE = "ISEDITABLE"; /* NO I18N */
   public static final int ISEDITABLE_IDX = 6;

   public static final String FIELDTYPE = "FIELDTYPE"; /* NO I18N */
   public static final int FIELDTYPE_IDX = 7;

   public static final String ISRESPONSEFIELD = "ISRESPONSEFIELD"; /* NO I18N */
   public static final int ISRESPONSEFIELD_IDX = 8;

}
