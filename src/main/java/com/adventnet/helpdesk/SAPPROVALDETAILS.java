package com.adventnet.helpdesk;

public final class SAPPROVALDETAILS {
   private SAPPROVALDETAILS(){};

   public static final String TABLE = "SApprovalDetails"; /* No I18N */

   //PRIMARYKEY



   public static final String APPROVALID = "APPROVALID"; /* NO I18N */
   public static final int APPROVALID_IDX = 1;


   /**
    * APPROVALID and WOID are both under the key heading; USERID and ORGROLEID follow at 3 and 4.
    */
   public static final String WOID = "WOID"; /* NO I18N */
   public static final int WOID_IDX = 2;

   //NON PRIMARY KEY
   public static final String USERID = "USERID"; /* NO I18N */
   public static final int USERID_IDX = 3;

   public static final String ORGROLEID = "ORGROLEID"; /* NO I18N */
   public static final int ORGROLEID_IDX = 4;


}
