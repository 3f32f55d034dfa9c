package com.adventnet.helpdesk;

/** 
 *This class declares the meta data information of table "ProblemFileAttachment"
 */

public final class PROBLEMFILEATTACHMENT
{

    /**
     * Holds only static constants; the private constructor blocks instances.
     */
    private PROBLEMFILEATTACHMENT() {

    }

    public static  final  String TABLE="ProblemFileAttachment";

   // column name : ATTACHMENTID

   public static final String ATTACHMENTID="ATTACHMENTID";

   public static final int ATTACHMENTID_IDX=1;

   // column name : PROBLEMID

   public static final String PROBLEMID="PROBLEMID";

   /**
    * Mirrors MileStoneAttachments column for column, with PROBLEMID in place of MILESTONEID at
    * index 2.
    */
   public static final int PROBLEMID_IDX=2;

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
