package com.adventnet.helpdesk;

/** 
 *This class declares the meta data information of table "Notify_Solution"
 */

public final class NOTIFY_SOLUTION
{

    private NOTIFY_SOLUTION() {

    }

    public static  final  String TABLE="Notify_Solution";

   // column name : SOLUTIONID

   public static final String SOLUTIONID="SOLUTIONID";

   /**
    * The order is reversed from Notify_Change and Notify_Problem: SOLUTIONID is index 1 and
    * NOTIFICATIONID is index 2.
    */
   public static final int SOLUTIONID_IDX=1;

   // column name : NOTIFICATIONID

   public static final String NOTIFICATIONID="NOTIFICATIONID";

   public static final int NOTIFICATIONID_IDX=2;

}
