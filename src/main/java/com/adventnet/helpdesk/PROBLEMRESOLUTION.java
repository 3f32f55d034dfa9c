package com.adventnet.helpdesk;

/** 
 *This class declares the meta data information of table "ProblemResolution"
 */

public final class PROBLEMRESOLUTION
{

    /**
     * Constant holder; the private constructor prevents instances.
     */
    private PROBLEMRESOLUTION() {

    }

    public static  final  String TABLE="ProblemResolution";

   // column name : PROBLEMID

   public static final String PROBLEMID="PROBLEMID";

   /**
    * Indexes run 1 to 21. Most text columns come as a group of value, _BY and _ON, but the groups
    * are not laid out uniformly.
    */
   public static final int PROBLEMID_IDX=1;

   // column name : RESOLUTION_BY

   public static final String RESOLUTION_BY="RESOLUTION_BY";

   /**
    * For RESOLUTION, the _BY and _ON columns (2 and 3) come before the value at 4. The others put
    * the value first, as in ROOTCAUSE 5, ROOTCAUSE_BY 6 and ROOTCAUSE_ON 7.
    */
   public static final int RESOLUTION_BY_IDX=2;

   // column name : RESOLUTION_ON

   public static final String RESOLUTION_ON="RESOLUTION_ON";

   public static final int RESOLUTION_ON_IDX=3;

   // column name : RESOLUTION

   public static final String RESOLUTION="RESOLUTION";

   public static final int RESOLUTION_IDX=4;

   // column name : ROOTCAUSE

   public static final String ROOTCAUSE="ROOTCAUSE";

   public static final int ROOTCAUSE_IDX=5;

   // column name : ROOTCAUSE_BY

   public static final String ROOTCAUSE_BY="ROOTCAUSE_BY";

   public static final int ROOTCAUSE_BY_IDX=6;

   // column name : ROOTCAUSE_ON

   public static final String ROOTCAUSE_ON="ROOTCAUSE_ON";

   public static final int ROOTCAUSE_ON_IDX=7;

   // column name : WORKAROUND

   public static final String WORKAROUND="WORKAROUND";

   public static final int WORKAROUND_IDX=8;

   // column name : WORKAROUND_BY

   public static final String WORKAROUND_BY="WORKAROUND_BY";

   public static final int WORKAROUND_BY_IDX=9;

   // column name : WORKAROUND_ON

   public static final String WORKAROUND_ON="WORKAROUND_ON";

   public static final int WORKAROUND_ON_IDX=10;

   // column name : KNOWNERROR

   public static final String KNOWNERROR="KNOWNERROR";

   public static final int KNOWNERROR_IDX=11;

   // column name : KNOWNERROR_BY

   public static final String KNOWNERROR_BY="KNOWNERROR_BY";

   public static final int KNOWNERROR_BY_IDX=12;

   // column name : KNOWNERROR_ON

   public static final String KNOWNERROR_ON="KNOWNERROR_ON";

   public static final int KNOWNERROR_ON_IDX=13;

   // column name : KNOWNERROR_COMMENTS

   public static final String KNOWNERROR_COMMENTS="KNOWNERROR_COMMENTS";

   /**
    * KNOWNERROR has a fourth column, KNOWNERROR_COMMENTS at 14, so offsets counted from the start
    * of one group do not carry over to the next.
    */
   public static final int KNOWNERROR_COMMENTS_IDX=14;

   // column name : SYMPTOMS

   public static final String SYMPTOMS="SYMPTOMS";

   public static final int SYMPTOMS_IDX=15;

   // column name : SYMPTOMS_BY

   public static final String SYMPTOMS_BY="SYMPTOMS_BY";

   public static final int SYMPTOMS_BY_IDX=16;

   // column name : SYMPTOMS_ON

   public static final String SYMPTOMS_ON="SYMPTOMS_ON";

   public static final int SYMPTOMS_ON_IDX=17;

   // column name : IMPACTID

   public static final String IMPACTID="IMPACTID";

   /**
    * IMPACTID at 18 has no _BY or _ON partner, while IMPACTDESC does, at 19 to 21.
    */
   public static final int IMPACTID_IDX=18;

   // column name : IMPACTDESC

   public static final String IMPACTDESC="IMPACTDESC";

   public static final int IMPACTDESC_IDX=19;

   // column name : IMPACTDESC_BY

   public static final String IMPACTDESC_BY="IMPACTDESC_BY";

   public static final int IMPACTDESC_BY_IDX=20;

   // column name : IMPACTDESC_ON

   public static final String IMPACTDESC_ON="IMPACTDESC_ON";

   public static final int IMPACTDESC_ON_IDX=21;

}
