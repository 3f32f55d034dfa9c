package com.adventnet.helpdesk;

/** 
 *This class declares the meta data information of table "ProblemRI"
 */

public final class PROBLEMRI
{

    private PROBLEMRI() {

    }

    public static  final  String TABLE="ProblemRI";

   // column name : ITEMID

   public static final String ITEMID="ITEMID";

   /**
    * ITEMID comes first and PROBLEMID second, the reverse of the other ProblemTo link tables.
    */
   public static final int ITEMID_IDX=1;

   // column name : PROBLEMID

   public static final String PROBLEMID="PROBLEMID";

   public static final int PROBLEMID_IDX=2;

}
