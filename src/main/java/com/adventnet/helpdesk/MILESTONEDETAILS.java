package com.adventnet.helpdesk;

/** 
 *This class declares the meta data information of table "MileStoneDetails"
 */

public final class MILESTONEDETAILS
{

    /**
     * Constant holder; the private constructor keeps the class from being instantiated.
     */
    private MILESTONEDETAILS() {

    }

    public static  final  String TABLE="MileStoneDetails";

   // column name : MILESTONEID

   public static final String MILESTONEID="MILESTONEID";

   /**
    * Indexes run 1 to 18 in declared column order. Inserting a column mid-list shifts every later
    * index, so all following numbers would have to move.
    */
   public static final int MILESTONEID_IDX=1;

   // column name : PROJECTID

   public static final String PROJECTID="PROJECTID";

   public static final int PROJECTID_IDX=2;

   // column name : TITLE

   public static final String TITLE="TITLE";

   public static final int TITLE_IDX=3;

   // column name : OWNERID

   public static final String OWNERID="OWNERID";

   public static final int OWNERID_IDX=4;

   // column name : PRIORITYID

   public static final String PRIORITYID="PRIORITYID";

   public static final int PRIORITYID_IDX=5;

   // column name : DURATION

   public static final String DURATION="DURATION";

   public static final int DURATION_IDX=6;

   // column name : STATUSID

   public static final String STATUSID="STATUSID";

   public static final int STATUSID_IDX=7;

   // column name : CREATEDBY

   public static final String CREATEDBY="CREATEDBY";

   public static final int CREATEDBY_IDX=8;

   // column name : CREATEDDATE

   public static final String CREATEDDATE="CREATEDDATE";

   public static final int CREATEDDATE_IDX=9;

   // column name : SCHEDULEDSTARTTIME

   public static final String SCHEDULEDSTARTTIME="SCHEDULEDSTARTTIME";

   /**
    * Scheduled start and end sit at 10 and 11, and actual start and end at 12 and 13; keep each
    * pair in this order.
    */
   public static final int SCHEDULEDSTARTTIME_IDX=10;

   // column name : SCHEDULEDENDTIME

   public static final String SCHEDULEDENDTIME="SCHEDULEDENDTIME";

   public static final int SCHEDULEDENDTIME_IDX=11;

   // column name : ACTUALSTARTTIME

   public static final String ACTUALSTARTTIME="ACTUALSTARTTIME";

   public static final int ACTUALSTARTTIME_IDX=12;

   // column name : ACTUALENDTIME

   public static final String ACTUALENDTIME="ACTUALENDTIME";

   public static final int ACTUALENDTIME_IDX=13;

   // column name : MILESTONEINDEX

   public static final String MILESTONEINDEX="MILESTONEINDEX";

   public static final int MILESTONEINDEX_IDX=14;

   // column name : ESTIMATEDHOURS

   public static final String ESTIMATEDHOURS="ESTIMATEDHOURS";

   /**
    * The three hour columns take 15, 16 and 17, and PROJECTEDEND closes the list at 18.
    */
   public static final int ESTIMATEDHOURS_IDX=15;

   // column name : SCHEDULETASKHOURS

   public static final String SCHEDULETASKHOURS="SCHEDULETASKHOURS";

   public static final int SCHEDULETASKHOURS_IDX=16;

   // column name : ACTUALTASKHOURS

   public static final String ACTUALTASKHOURS="ACTUALTASKHOURS";

   public static final int ACTUALTASKHOURS_IDX=17;

   // column name : PROJECTEDEND

   public static final String PROJECTEDEND="PROJECTEDEND";

   public static final int PROJECTEDEND_IDX=18;

}
