package com.adventnet.helpdesk;

 /**
  * <p> This class represents the columns and tablename of the table TaskDetailsHistory.  <br><br>
  * <b>Table Description :</b><br>
  * Tracks all the operations performed on Task module.  
  * 
  * 
  * <b>OPERATIONOWNERID</b> - ACTOR ID<br>
  * <b>OPERATIONTIME</b> - Time in millisecond<br>
  * 
  * 
  * 
  * @see TableDataInterface
  <br> Ex:<br> <pre><code> TableDataInterface tdi = DataAccess.constructTableDataInterface();
  tdi.addData( TASKDETAILSHISTORY.TABLE, colName,colValue);

  DataObject d = DataAccess.get(TASKDETAILSHISTORY.TABLE,new Column(TASKDETAILSHISTORY.TABLE,colName,colValue)); </pre></code>     
  *
  */
 public final class TASKDETAILSHISTORY {     
  	 private TASKDETAILSHISTORY()
  	{
  	}
   /**
    * Must equal the schema table name exactly.
    */
   public static final String TABLE = "TaskDetailsHistory";
     public static final String HISTORYID  =  "HISTORYID" ;
 
     /**
      * Positions are 1-based, from HISTORYID at 1 to OPERATION at 5.
      */
     public static final int HISTORYID_IDX  =  1 ;

     public static final String TASKID  =  "TASKID" ;
 
     /**
      * HISTORYID leads, so TASKID is at 2 here, not at 1 as in TaskDetails.
      */
     public static final int TASKID_IDX  =  2 ;

     public static final String OPERATIONOWNERID  =  "OPERATIONOWNERID" ;
 
     public static final int OPERATIONOWNERID_IDX  =  3 ;

     public static final String OPERATIONTIME  =  "OPERATIONTIME" ;
 
     public static final int OPERATIONTIME_IDX  =  4 ;

     public static final String OPERATION  =  "OPERATION" ;
 
     public static final int OPERATION_IDX  =  5 ;

 
 
 }
