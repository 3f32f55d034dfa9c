package com.adventnet.helpdesk;

 /**
  * <p> This class represents the columns and tablename of the table SWorkOrderStates.  <br><br>
  * <b>Table Description :</b><br>
  * Holds the states details of the work order added in new function Tab.    
  
  * 
  *     WORKORDERID, CATEGORYID, SUBCATEGORYID etc., are columns
  * 
  * <b>WORKORDERID</b> - Holds the requests unique ID<br>
  *  <b>CATEGORYID</b> - Holds the unique ID of the category<br>
  *  <b>SUBCATEGORYID</b> - Holds the unique ID of the subcategory<br>
  *  <b>ITEMID</b> - Holds the unique ID of the item<br>
  *  <b>OWNERID</b> - Holds the unique ID of the technician assigned to requests<br>
  *  <b>QUEUEID</b> - Group name associated<br>
  *  <b>STATUSID</b> - Holds the unique ID of the status
  *  <b>PRIORITYID</b> - Holds the unique ID of the priority
  *  <b>LEVELID</b> - Holds the unique ID of the level
  *  <b>IMPACTID</b> - Holds the unique ID of the impact
  *  <b>IMPACTDETAILS</b> - Holds the details of the impact     
  *  <b>URGENCYID</b> - Holds the unique ID of the urgency  
  *  <b>REQUESTTYPEID</b> - Holds the unique ID of the requesttype
  * 
  * 
  * @see TableDataInterface
  <br> Ex:<br> <pre><code> TableDataInterface tdi = DataAccess.constructTableDataInterface();
  tdi.addData( SWORKORDERSTATES.TABLE, colName,colValue);

  DataObject d = DataAccess.get(SWORKORDERSTATES.TABLE,new Column(SWORKORDERSTATES.TABLE,colName,colValue)); </pre></code>     
  *
  */
 public final class SWORKORDERSTATES {     
  	 /**
  	  * Holds constants only. The private constructor prevents instances.
  	  */
  	 private SWORKORDERSTATES()
  	{
  	}
   /**
    * Must match the schema table name exactly.
    */
   public static final String TABLE = "SWorkOrderStates";
     public static final String WORKORDERID  =  "WORKORDERID" ;
 
     /**
      * Indexes are 1-based and contiguous, from WORKORDERID at 1 to REQUESTTYPEID at 13. Adding a
      * column in the middle shifts all later positions.
      */
     public static final int WORKORDERID_IDX  =  1 ;

     public static final String CATEGORYID  =  "CATEGORYID" ;
 
     public static final int CATEGORYID_IDX  =  2 ;

     public static final String SUBCATEGORYID  =  "SUBCATEGORYID" ;
 
     public static final int SUBCATEGORYID_IDX  =  3 ;

     public static final String ITEMID  =  "ITEMID" ;
 
     public static final int ITEMID_IDX  =  4 ;

     public static final String OWNERID  =  "OWNERID" ;
 
     public static final int OWNERID_IDX  =  5 ;

     /**
      * QUEUEID, PRIORITYID and LEVELID sit at 6, 8 and 9 here but at 3, 4 and 5 in SLA_WOStates.
      * Index values belong to one table and cannot be reused across classes.
      */
     public static final String QUEUEID  =  "QUEUEID" ;
 
     public static final int QUEUEID_IDX  =  6 ;

     public static final String STATUSID  =  "STATUSID" ;
 
     public static final int STATUSID_IDX  =  7 ;

     public static final String PRIORITYID  =  "PRIORITYID" ;
 
     public static final int PRIORITYID_IDX  =  8 ;

     public static final String LEVELID  =  "LEVELID" ;
 
     public static final int LEVELID_IDX  =  9 ;

     public static final String IMPACTID  =  "IMPACTID" ;
 
     public static final int IMPACTID_IDX  =  10 ;

     public static final String IMPACTDETAILS  =  "IMPACTDETAILS" ;
 
     public static final int IMPACTDETAILS_IDX  =  11 ;

     public static final String URGENCYID  =  "URGENCYID" ;
 
     public static final int URGENCYID_IDX  =  12 ;

     public static final String REQUESTTYPEID  =  "REQUESTTYPEID" ;
 
     public static final int REQUESTTYPEID_IDX  =  13 ;

 
 
 }
