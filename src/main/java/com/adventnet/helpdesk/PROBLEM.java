package com.adventnet.helpdesk;

/** 
 *This class declares the meta data information of table "Problem"
 */

public final class PROBLEM
{

    /**
     * Constant holder; the private constructor prevents instances.
     */
    private PROBLEM() {

    }

    public static  final  String TABLE="Problem";

   // column name : PROBLEMID

   public static final String PROBLEMID="PROBLEMID";

   /**
    * Indexes run 1 to 18 in column order, with the id at 1 and SITEID last at 18.
    */
   public static final int PROBLEMID_IDX=1;

   // column name : ORIGINATORID

   public static final String ORIGINATORID="ORIGINATORID";

   public static final int ORIGINATORID_IDX=2;

   // column name : OWNERID

   public static final String OWNERID="OWNERID";

   public static final int OWNERID_IDX=3;

   // column name : STATUSID

   public static final String STATUSID="STATUSID";

   public static final int STATUSID_IDX=4;

   // column name : PRIORITYID

   public static final String PRIORITYID="PRIORITYID";

   public static final int PRIORITYID_IDX=5;

   // column name : CATEGORYID

   public static final String CATEGORYID="CATEGORYID";

   public static final int CATEGORYID_IDX=6;

   // column name : SUBCATEGORYID

   public static final String SUBCATEGORYID="SUBCATEGORYID";

   public static final int SUBCATEGORYID_IDX=7;

   // column name : ITEMID

   public static final String ITEMID="ITEMID";

   public static final int ITEMID_IDX=8;

   // column name : URGENCYID

   public static final String URGENCYID="URGENCYID";

   /**
    * URGENCYID sits at 9, away from PRIORITYID at 5. The ids are not grouped by kind, so don't
    * infer an index from a neighbour.
    */
   public static final int URGENCYID_IDX=9;

   // column name : TITLE

   public static final String TITLE="TITLE";

   public static final int TITLE_IDX=10;

   // column name : DESCRIPTION

   public static final String DESCRIPTION="DESCRIPTION";

   public static final int DESCRIPTION_IDX=11;

   // column name : REPORTEDTIME

   public static final String REPORTEDTIME="REPORTEDTIME";

   /**
    * The four time columns take 12 through 15 in this order.
    */
   public static final int REPORTEDTIME_IDX=12;

   // column name : UPDATEDTIME

   public static final String UPDATEDTIME="UPDATEDTIME";

   public static final int UPDATEDTIME_IDX=13;

   // column name : DUEBYTIME

   public static final String DUEBYTIME="DUEBYTIME";

   public static final int DUEBYTIME_IDX=14;

   // column name : CLOSEDTIME

   public static final String CLOSEDTIME="CLOSEDTIME";

   public static final int CLOSEDTIME_IDX=15;

   // column name : ISREAD

   public static final String ISREAD="ISREAD";

   public static final int ISREAD_IDX=16;

   // column name : NOTESPRESENT

   public static final String NOTESPRESENT="NOTESPRESENT";

   public static final int NOTESPRESENT_IDX=17;

   // column name : SITEID

   public static final String SITEID="SITEID";

   public static final int SITEID_IDX=18;

}
