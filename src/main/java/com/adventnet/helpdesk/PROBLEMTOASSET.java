package com.adventnet.helpdesk;

/** 
 *This class declares the meta data information of table "ProblemToAsset"
 */

public final class PROBLEMTOASSET
{

    private PROBLEMTOASSET() {

    }

    public static  final  String TABLE="ProblemToAsset";

   // column name : PROBLEMID

   public static final String PROBLEMID="PROBLEMID";

   /**
    * PROBLEMID is index 1 and the linked id is index 2, the order shared by the ProblemTo tables.
    */
   public static final int PROBLEMID_IDX=1;

   // column name : ASSETID

   public static final String ASSETID="ASSETID";

   public static final int ASSETID_IDX=2;

}
