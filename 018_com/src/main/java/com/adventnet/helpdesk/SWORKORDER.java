package com.adventnet.helpdesk;

 /**
  * <p> This class represents the columns and tablename of the table SWorkOrder.  <br><br>
  * <b>Table Description :</b><br>
  * Holds the work order details on new function Tab if new work order are added.    
  
  * 
  *     WORKORDERID, REQUESTERID, CREATEDTIME etc., are columns
  * 
  * <b>CREATEDTIME</b> - Default - current time
  * 
  * 
  * @see TableDataInterface
  <br> Ex:<br> <pre><code> TableDataInterface tdi = DataAccess.constructTableDataInterface();
  tdi.addData( SWORKORDER.TABLE, colName,colValue);

  DataObject d = DataAccess.get(SWORKORDER.TABLE,new Column(SWORKORDER.TABLE,colName,colValue)); </pre></code>     
  *
  */
 public final class SWORKORDER {     
  	 private SWORKORDER()
  	{
  	}
   /**
    * Must equal the schema table name exactly.
    */
   public static final String TABLE = "SWorkOrder";
     /**
      * The same column name appears in SWorkOrderStates and SWorkOrder_Fields, so qualify it with
      * the matching TABLE.
      */
     public static final String WORKORDERID  =  "WORKORDERID" ;
 
     /**
      * Positions are 1-based, from WORKORDERID at 1 to SERVICEID at 9, in column order.
      */
     public static final int WORKORDERID_IDX  =  1 ;

     public static final String REQUESTERID  =  "REQUESTERID" ;
 
     public static final int REQUESTERID_IDX  =  2 ;

     public static final String CREATEDTIME  =  "CREATEDTIME" ;
 
     public static final int CREATEDTIME_IDX  =  3 ;

     public static final String TITLE  =  "TITLE" ;
 
     public static final int TITLE_IDX  =  4 ;

     public static final String DESCRIPTION  =  "DESCRIPTION" ;
 
     public static final int DESCRIPTION_IDX  =  5 ;

     public static final String MODEID  =  "MODEID" ;
 
     public static final int MODEID_IDX  =  6 ;

     public static final String TEMPLATEID  =  "TEMPLATEID" ;
 
     public static final int TEMPLATEID_IDX  =  7 ;

     public static final String SITEID  =  "SITEID" ;
 
     public static final int SITEID_IDX  =  8 ;

     public static final String SERVICEID  =  "SERVICEID" ;
 
     public static final int SERVICEID_IDX  =  9 ;

 
 
 }
