package com.adventnet.helpdesk;

/** 
 *This class declares the meta data information of table "ProblemToCharge"
 */

public final class PROBLEMTOCHARGE
{

    private PROBLEMTOCHARGE() {

    }

    public static  final  String TABLE="ProblemToCharge";

   // column name : PROBLEMID

   public static final String PROBLEMID="PROBLEMID";

   /**
    * PROBLEMID first and CHARGEID second, matching the sibling link tables.
    */
   public static final int PROBLEMID_IDX=1;

   // column name : CHARGEID

   public static final String CHARGEID="CHARGEID";

   public static final int CHARGEID_IDX=2;

}
