package com.adventnet.helpdesk;

/** 
 *This class declares the meta data information of table "Notify_Change"
 */

public final class NOTIFY_CHANGE
{

    private NOTIFY_CHANGE() {

    }

    public static  final  String TABLE="Notify_Change";

   // column name : NOTIFICATIONID

   public static final String NOTIFICATIONID="NOTIFICATIONID";

   /**
    * NOTIFICATIONID is index 1 here, as in Notify_Problem, but index 2 in Notify_Solution.
    */
   public static final int NOTIFICATIONID_IDX=1;

   // column name : CHANGEID

   public static final String CHANGEID="CHANGEID";

   public static final int CHANGEID_IDX=2;

}
