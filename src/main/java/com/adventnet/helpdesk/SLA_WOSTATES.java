package com.adventnet.helpdesk;

 /**
  * <p> This class represents the columns and tablename of the table SLA_WOStates.  <br><br>
  * <b>Table Description :</b><br>
  * Lists the New Function Tab State values.     
  
  * 
  *     ESCALATIONID, TECHNICIANID etc., are columns
  *    
  *    
  * 
  * @see TableDataInterface
  <br> Ex:<br> <pre><code> TableDataInterface tdi = DataAccess.constructTableDataInterface();
  tdi.addData( SLA_WOSTATES.TABLE, colName,colValue);

  DataObject d = DataAccess.get(SLA_WOSTATES.TABLE,new Column(SLA_WOSTATES.TABLE,colName,colValue)); </pre></code>     
  *
  */
 public final class SLA_WOSTATES {     
  	 /**
  	  * Only static constants live here, so the private constructor keeps the class from being
  	  * instantiated.
  	  */
  	 private SLA_WOSTATES()
  	{
  	}
   /**
    * This string, not the class name, is the table name used in data access calls, so it must
    * match the schema exactly.
    */
   public static final String TABLE = "SLA_WOStates";
     public static final String ESCALATIONID  =  "ESCALATIONID" ;
 
     /**
      * Indexes are 1-based and follow column order, from ESCALATIONID at 1 to LEVELID at 5.
      */
     public static final int ESCALATIONID_IDX  =  1 ;

     public static final String TECHNICIANID  =  "TECHNICIANID" ;
 
     public static final int TECHNICIANID_IDX  =  2 ;

     public static final String QUEUEID  =  "QUEUEID" ;
 
     public static final int QUEUEID_IDX  =  3 ;

     public static final String PRIORITYID  =  "PRIORITYID" ;
 
     public static final int PRIORITYID_IDX  =  4 ;

     public static final String LEVELID  =  "LEVELID" ;
 
     public static final int LEVELID_IDX  =  5 ;

 
 
 }
