package com.adventnet.helpdesk;

/** 
 *This class declares the meta data information of table "MobileNotifications"
 */

public final class MOBILENOTIFICATIONS
{

    /**
     * Holds only static constants; the private constructor prevents instances.
     */
    private MOBILENOTIFICATIONS() {

    }

    public static  final  String TABLE="MobileNotifications";

   // column name : UID

   public static final String UID="UID";

   /**
    * Indexes run 1 to 8 without gaps, with UID first, ahead of USERID at 2.
    */
   public static final int UID_IDX=1;

   // column name : USERID

   public static final String USERID="USERID";

   public static final int USERID_IDX=2;

   // column name : DEVICEID

   public static final String DEVICEID="DEVICEID";

   public static final int DEVICEID_IDX=3;

   // column name : OS

   public static final String OS="OS";

   public static final int OS_IDX=4;

   // column name : OSVERSION

   public static final String OSVERSION="OSVERSION";

   public static final int OSVERSION_IDX=5;

   // column name : MODEL

   public static final String MODEL="MODEL";

   public static final int MODEL_IDX=6;

   // column name : ISREGISTERED

   public static final String ISREGISTERED="ISREGISTERED";

   /**
    * The two IS flag columns take the last indexes, 7 and 8.
    */
   public static final int ISREGISTERED_IDX=7;

   // column name : ISPRODUCTION

   public static final String ISPRODUCTION="ISPRODUCTION";

   public static final int ISPRODUCTION_IDX=8;

}
