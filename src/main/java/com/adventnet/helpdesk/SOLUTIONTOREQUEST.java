package com.adventnet.helpdesk;

/**
 * Seven columns, at positions 1 to 7 with no gaps.
 */
public final class SOLUTIONTOREQUEST {
   private SOLUTIONTOREQUEST(){};

   public static final String TABLE = "SolutionToRequest"; /* No I18N */

   //PRIMARYKEY



   public static final String MAPPINGID = "MAPPINGID"; /* NO I18N */
   public static final int MAPPINGID_IDX = 1;

   public static final String REQUESTID = "REQUESTID"; /* NO I18N */
   public static final int REQUESTID_IDX = 2;

   public static final String SOLUTIONID = "SOLUTIONID"; /* NO I18N */
   public static final int SOLUTIONID_IDX = 3;

   /**
    * ASSOCIATIONTYPE is the fourth of four columns under the key heading, so the non-key COMMENTS,
    * ASSOCIATEDBY and ASSOCIATEDTIME start at 5.
    */
   public static final String ASSOCIATIONTYPE = "ASSOCIATIONTYPE"; /* NO I18N */
   public static final int ASSOCIATIONTYPE_IDX = 4;

   //NON PRIMARY KEY
   public static final String COMMENTS = "COMMENTS"; /* NO I18N */
   public static final int COMMENTS_IDX = 5;

   public static final String ASSOCIATEDBY = "ASSOCIATEDBY"; /* NO I18N */
   public static final int ASSOCIATEDBY_IDX = 6;

   public static final String ASSOCIATEDTIME = "ASSOCIATEDTIME"; /* NO I18N */
   public static final int ASSOCIATEDTIME_IDX = 7;

}
