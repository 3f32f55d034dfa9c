package com.adventnet.helpdesk;

/** 
 *This class declares the meta data information of table "PriorityMatrix"
 */

public final class PRIORITYMATRIX
{

    /**
     * Holds only static constants; no instances.
     */
    private PRIORITYMATRIX() {

    }

    public static  final  String TABLE="PriorityMatrix";

   // column name : IMPACTID

   public static final String IMPACTID="IMPACTID";

   /**
    * Problem and ProblemResolution use the same column names at other indexes, so use this class's
    * constants for this table.
    */
   public static final int IMPACTID_IDX=1;

   // column name : URGENCYID

   public static final String URGENCYID="URGENCYID";

   public static final int URGENCYID_IDX=2;

   // column name : PRIORITYID

   public static final String PRIORITYID="PRIORITYID";

   public static final int PRIORITYID_IDX=3;

}
