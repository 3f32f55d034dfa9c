package com.adventnet.helpdesk;

 /**
  * <p> This class represents the columns and tablename of the table SWorkOrderTasks.  <br><br>
  * <b>Table Description :</b><br>
  * Holds the sworkorder-id and its associated task template details    
  
  * 
  *     SWORKORDERID, TASKTEMPLATEID  
  *    
  * 
  * @see TableDataInterface
  <br> Ex:<br> <pre><code> TableDataInterface tdi = DataAccess.constructTableDataInterface();
  tdi.addData( SWORKORDERTASKS.TABLE, colName,colValue);

  DataObject d = DataAccess.get(SWORKORDERTASKS.TABLE,new Column(SWORKORDERTASKS.TABLE,colName,colValue)); </pre></code>     
  *
  */
 public final class SWORKORDERTASKS {     
  	 private SWORKORDERTASKS()
  	{
  	}
   /**
    * Must equal the schema table name exactly.
    */
   public static final String TABLE = "SWorkOrderTasks";
     /**
      * The column here is SWORKORDERID, not WORKORDERID as in SWorkOrder, so use this constant
      * with this table.
      */
     public static final String SWORKORDERID  =  "SWORKORDERID" ;
 
     /**
      * Indexes are 1-based: SWORKORDERID at 1, TASKTEMPLATEID at 2.
      */
     public static final int SWORKORDERID_IDX  =  1 ;

     public static final String TASKTEMPLATEID  =  "TASKTEMPLATEID" ;
 
     public static final int TASKTEMPLATEID_IDX  =  2 ;

 
 
 }
