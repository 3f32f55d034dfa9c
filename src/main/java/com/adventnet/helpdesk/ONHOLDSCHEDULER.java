package com.adventnet.helpdesk;

/** 
 *This class declares the meta data information of table "ONHOLDSCHEDULER"
 */

public final class ONHOLDSCHEDULER
{

    private ONHOLDSCHEDULER() {

    }

    /**
     * Unlike the other tables, this name is all upper case and equals the class name; keep the
     * string exactly as it stands.
     */
    public static  final  String TABLE="ONHOLDSCHEDULER";

   // column name : WORKORDERID

   public static final String WORKORDERID="WORKORDERID";

   /**
    * Indexes run 1 to 5 in declared column order.
    */
   public static final int WORKORDERID_IDX=1;

   // column name : CHANGESTATUSID

   public static final String CHANGESTATUSID="CHANGESTATUSID";

   public static final int CHANGESTATUSID_IDX=2;

   // column name : USERID

   public static final String USERID="USERID";

   public static final int USERID_IDX=3;

   // column name : SCHEDULEDTIME

   public static final String SCHEDULEDTIME="SCHEDULEDTIME";

   public static final int SCHEDULEDTIME_IDX=4;

   // column name : ONHOLDCOMMENTS

   public static final String ONHOLDCOMMENTS="ONHOLDCOMMENTS";

   public static final int ONHOLDCOMMENTS_IDX=5;

}
