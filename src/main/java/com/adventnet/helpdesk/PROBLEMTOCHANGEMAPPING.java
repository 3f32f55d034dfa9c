package com.adventnet.helpdesk;

/** 
 *This class declares the meta data information of table "ProblemToChangeMapping"
 */

public final class PROBLEMTOCHANGEMAPPING
{

    private PROBLEMTOCHANGEMAPPING() {

    }

    public static  final  String TABLE="ProblemToChangeMapping";

   // column name : PROBLEMID

   public static final String PROBLEMID="PROBLEMID";

   /**
    * Like the other ProblemTo tables, PROBLEMID is at 1 and the linked CHANGEID is at 2.
    */
   public static final int PROBLEMID_IDX=1;

   // column name : CHANGEID

   public static final String CHANGEID="CHANGEID";

   public static final int CHANGEID_IDX=2;

}
