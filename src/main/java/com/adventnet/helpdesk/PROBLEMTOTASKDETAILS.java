package com.adventnet.helpdesk;

/** 
 *This class declares the meta data information of table "ProblemToTaskDetails"
 */

public final class PROBLEMTOTASKDETAILS
{

    private PROBLEMTOTASKDETAILS() {

    }

    public static  final  String TABLE="ProblemToTaskDetails";

   // column name : PROBLEMID

   public static final String PROBLEMID="PROBLEMID";

   public static final int PROBLEMID_IDX=1;

   // column name : TASKID

   public static final String TASKID="TASKID";

   /**
    * Same two columns and indexes as ProblemToTaskTable; only the table name differs.
    */
   public static final int TASKID_IDX=2;

}
