package com.adventnet.helpdesk;

/** 
 *This class declares the meta data information of table "OverviewData"
 */

public final class OVERVIEWDATA
{

    /**
     * Constant holder; the private constructor stops instantiation.
     */
    private OVERVIEWDATA() {

    }

    public static  final  String TABLE="OverviewData";

   // column name : RECORD_ID

   public static final String RECORD_ID="RECORD_ID";

   /**
    * Indexes run 1 to 6, from RECORD_ID through POSTED_FLAG, and each number must stay equal to
    * its column's position.
    */
   public static final int RECORD_ID_IDX=1;

   // column name : TECHNICIAN_EMAIL

   public static final String TECHNICIAN_EMAIL="TECHNICIAN_EMAIL";

   public static final int TECHNICIAN_EMAIL_IDX=2;

   // column name : FORM_MESSAGE

   public static final String FORM_MESSAGE="FORM_MESSAGE";

   public static final int FORM_MESSAGE_IDX=3;

   // column name : ADDONS_LIST

   public static final String ADDONS_LIST="ADDONS_LIST";

   public static final int ADDONS_LIST_IDX=4;

   // column name : SUBMISSION_TIME

   public static final String SUBMISSION_TIME="SUBMISSION_TIME";

   public static final int SUBMISSION_TIME_IDX=5;

   // column name : POSTED_FLAG

   public static final String POSTED_FLAG="POSTED_FLAG";

   public static final int POSTED_FLAG_IDX=6;

}
