package com.adventnet.helpdesk;

/** 
 *This class declares the meta data information of table "ProblemToTaskTable"
 */

public final class PROBLEMTOTASKTABLE
{

    private PROBLEMTOTASKTABLE() {

    }

    /**
     * The table name differs from ProblemToTaskDetails, though both declare PROBLEMID at 1 and
     * TASKID at 2.
     */
    public static  final  String TABLE="ProblemToTaskTable";

   // column name : PROBLEMID

   public static final String PROBLEMID="PROBLEMID";

   public static final int PROBLEMID_IDX=1;

   // column name : TASKID

   public static final String TASKID="TASKID";

   public static final int TASKID_IDX=2;

}
