package com.adventnet.helpdesk;

/** 
 *This class declares the meta data information of table "ProblemToIncidentMapping"
 */

public final class PROBLEMTOINCIDENTMAPPING
{

    private PROBLEMTOINCIDENTMAPPING() {

    }

    public static  final  String TABLE="ProblemToIncidentMapping";

   // column name : PROBLEMID

   public static final String PROBLEMID="PROBLEMID";

   public static final int PROBLEMID_IDX=1;

   // column name : WORKORDERID

   public static final String WORKORDERID="WORKORDERID";

   /**
    * The linked column is WORKORDERID at index 2; no column in this table is named after
    * incidents.
    */
   public static final int WORKORDERID_IDX=2;

}
