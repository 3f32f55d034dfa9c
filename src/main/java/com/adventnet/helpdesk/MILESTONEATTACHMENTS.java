package com.adventnet.helpdesk;

/** 
 *This class declares the meta data information of table "MileStoneAttachments"
 */

public final class MILESTONEATTACHMENTS
{

    /**
     * Holds only static constants; the private constructor stops any instance from being made.
     */
    private MILESTONEATTACHMENTS() {

    }

    public static  final  String TABLE="MileStoneAttachments";

   // column name : ATTACHMENTID

   public static final String ATTACHMENTID="ATTACHMENTID";

   /**
    * Column indexes start at 1, not 0, and run to 6 with no gaps; a new column takes the next
    * number.
    */
   public static final int ATTACHMENTID_IDX=1;

   // column name : MILESTONEID

   public static final String MILESTONEID="MILESTONEID";

   /**
    * Same layout as ProblemFileAttachment except this second column, which holds the milestone id
    * instead of the problem id.
    */
   public static final int MILESTONEID_IDX=2;

   // column name : ATTACHED_BY

   public static final String ATTACHED_BY="ATTACHED_BY";

   public static final int ATTACHED_BY_IDX=3;

   // column name : ATTACHED_ON

   public static final String ATTACHED_ON="ATTACHED_ON";

   public static final int ATTACHED_ON_IDX=4;

   // column name : TITLE

   public static final String TITLE="TITLE";

   public static final int TITLE_IDX=5;

   // column name : MODULE

   public static final String MODULE="MODULE";

   public static final int MODULE_IDX=6;

}
