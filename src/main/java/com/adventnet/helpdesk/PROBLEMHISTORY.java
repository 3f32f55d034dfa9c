package com.adventnet.helpdesk;

/** 
 *This class declares the meta data information of table "ProblemHistory"
 */

public final class PROBLEMHISTORY
{

    /**
     * Constant holder; the private constructor prevents instantiation.
     */
    private PROBLEMHISTORY() {

    }

    public static  final  String TABLE="ProblemHistory";

   // column name : HISTORYID

   public static final String HISTORYID="HISTORYID";

   /**
    * Indexes run 1 to 6. HISTORYID is index 1 here but index 2 in ProblemHistoryDiff.
    */
   public static final int HISTORYID_IDX=1;

   // column name : PROBLEMID

   public static final String PROBLEMID="PROBLEMID";

   public static final int PROBLEMID_IDX=2;

   // column name : OPERATIONOWNERID

   public static final String OPERATIONOWNERID="OPERATIONOWNERID";

   public static final int OPERATIONOWNERID_IDX=3;

   // column name : OPERATIONTIME

   public static final String OPERATIONTIME="OPERATIONTIME";

   public static final int OPERATIONTIME_IDX=4;

   // column name : DESCRIPTION

   public static final String DESCRIPTION="DESCRIPTION";

   public static final int DESCRIPTION_IDX=5;

   // column name : OPERATION

   public static final String OPERATION="OPERATION";

   public static final int OPERATION_IDX=6;

}
