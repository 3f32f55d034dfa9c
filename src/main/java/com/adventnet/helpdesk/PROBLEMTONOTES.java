package com.adventnet.helpdesk;

/** 
 *This class declares the meta data information of table "ProblemToNotes"
 */

public final class PROBLEMTONOTES
{

    private PROBLEMTONOTES() {

    }

    public static  final  String TABLE="ProblemToNotes";

   // column name : PROBLEMID

   public static final String PROBLEMID="PROBLEMID";

   /**
    * PROBLEMID at 1 and NOTESID at 2, the usual link-table order.
    */
   public static final int PROBLEMID_IDX=1;

   // column name : NOTESID

   public static final String NOTESID="NOTESID";

   public static final int NOTESID_IDX=2;

}
