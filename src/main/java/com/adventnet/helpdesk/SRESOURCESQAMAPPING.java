package com.adventnet.helpdesk;

public final class SRESOURCESQAMAPPING {
   private SRESOURCESQAMAPPING(){};

   public static final String TABLE = "SResourcesQAMapping"; /* No I18N */

   //PRIMARYKEY



   public static final String UID = "UID"; /* NO I18N */
   public static final int UID_IDX = 1;

   /**
    * UID, MAPPINGID and QUESTIONID all sit under the key heading at 1 to 3; ANSWER is 4.
    */
   public static final String MAPPINGID = "MAPPINGID"; /* NO I18N */
   public static final int MAPPINGID_IDX = 2;

   public static final String QUESTIONID = "QUESTIONID"; /* NO I18N */
   public static final int QUESTIONID_IDX = 3;

   //NON PRIMARY KEY
   public static final String ANSWER = "ANSWER"; /* NO I18N */
   public static final int ANSWER_IDX = 4;


}
