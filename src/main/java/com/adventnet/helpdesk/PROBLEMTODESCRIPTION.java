package com.adventnet.helpdesk;

/** 
 *This class declares the meta data information of table "ProblemToDescription"
 */

public final class PROBLEMTODESCRIPTION
{

    private PROBLEMTODESCRIPTION() {

    }

    public static  final  String TABLE="ProblemToDescription";

   // column name : PROBLEMID

   public static final String PROBLEMID="PROBLEMID";

   public static final int PROBLEMID_IDX=1;

   // column name : FULL_DESCRIPTION

   public static final String FULL_DESCRIPTION="FULL_DESCRIPTION";

   /**
    * Unlike the sibling link tables, the second column is FULL_DESCRIPTION rather than an id.
    */
   public static final int FULL_DESCRIPTION_IDX=2;

}
