package com.adventnet.helpdesk;

/** 
 *This class declares the meta data information of table "ProblemToService"
 */

public final class PROBLEMTOSERVICE
{

    private PROBLEMTOSERVICE() {

    }

    public static  final  String TABLE="ProblemToService";

   // column name : PROBLEMID

   public static final String PROBLEMID="PROBLEMID";

   /**
    * PROBLEMID at 1 and SERVICEID at 2, the usual link-table order.
    */
   public static final int PROBLEMID_IDX=1;

   // column name : SERVICEID

   public static final String SERVICEID="SERVICEID";

   public static final int SERVICEID_IDX=2;

}
