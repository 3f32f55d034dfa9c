package com.adventnet.helpdesk;

/** 
 *This class declares the meta data information of table "ProblemHistoryDiff"
 */

public final class PROBLEMHISTORYDIFF
{

    /**
     * Holds only static constants; no instances.
     */
    private PROBLEMHISTORYDIFF() {

    }

    public static  final  String TABLE="ProblemHistoryDiff";

   // column name : HISTORYDIFFID

   public static final String HISTORYDIFFID="HISTORYDIFFID";

   /**
    * HISTORYDIFFID is index 1, and HISTORYID, which ProblemHistory holds at 1, is index 2 here.
    */
   public static final int HISTORYDIFFID_IDX=1;

   // column name : HISTORYID

   public static final String HISTORYID="HISTORYID";

   public static final int HISTORYID_IDX=2;

   // column name : COLUMNNAME

   public static final String COLUMNNAME="COLUMNNAME";

   public static final int COLUMNNAME_IDX=3;

   // column name : PREV_VALUE

   public static final String PREV_VALUE="PREV_VALUE";

   public static final int PREV_VALUE_IDX=4;

   // column name : CURRENT_VALUE

   public static final String CURRENT_VALUE="CURRENT_VALUE";

   public static final int CURRENT_VALUE_IDX=5;

}
