package com.adventnet.helpdesk;

/** 
 *This class declares the meta data information of table "Notify_Problem"
 */

public final class NOTIFY_PROBLEM
{

    private NOTIFY_PROBLEM() {

    }

    public static  final  String TABLE="Notify_Problem";

   // column name : NOTIFICATIONID

   public static final String NOTIFICATIONID="NOTIFICATIONID";

   /**
    * Same layout as Notify_Change: NOTIFICATIONID first and the problem id second.
    */
   public static final int NOTIFICATIONID_IDX=1;

   // column name : PROBLEMID

   public static final String PROBLEMID="PROBLEMID";

   public static final int PROBLEMID_IDX=2;

}
