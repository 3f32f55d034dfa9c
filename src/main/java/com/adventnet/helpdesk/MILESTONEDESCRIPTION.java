package com.adventnet.helpdesk;

/** 
 *This class declares the meta data information of table "MileStoneDescription"
 */

public final class MILESTONEDESCRIPTION
{

    /**
     * Constant holder; the private constructor blocks instances.
     */
    private MILESTONEDESCRIPTION() {

    }

    public static  final  String TABLE="MileStoneDescription";

   // column name : MILESTONEID

   public static final String MILESTONEID="MILESTONEID";

   /**
    * MILESTONEID is index 1 here, as it is in MileStoneDetails.
    */
   public static final int MILESTONEID_IDX=1;

   // column name : DESCRIPTION

   public static final String DESCRIPTION="DESCRIPTION";

   public static final int DESCRIPTION_IDX=2;

}
