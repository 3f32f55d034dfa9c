package com.adventnet.helpdesk;

/** 
 *This class declares the meta data information of table "MileStoneComments"
 */

public final class MILESTONECOMMENTS
{

    /**
     * Holds only static constants; the private constructor prevents instantiation.
     */
    private MILESTONECOMMENTS() {

    }

    public static  final  String TABLE="MileStoneComments";

   // column name : COMMENTID

   public static final String COMMENTID="COMMENTID";

   /**
    * Indexes are 1-based and follow the declared column order, from COMMENTID at 1 to COMMENT at
    * 5.
    */
   public static final int COMMENTID_IDX=1;

   // column name : MILESTONEID

   public static final String MILESTONEID="MILESTONEID";

   public static final int MILESTONEID_IDX=2;

   // column name : COMMENTOWNER

   public static final String COMMENTOWNER="COMMENTOWNER";

   public static final int COMMENTOWNER_IDX=3;

   // column name : CREATEDTIME

   public static final String CREATEDTIME="CREATEDTIME";

   public static final int CREATEDTIME_IDX=4;

   // column name : COMMENT

   public static final String COMMENT="COMMENT";

   public static final int COMMENT_IDX=5;

}
