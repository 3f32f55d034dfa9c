package com.adventnet.helpdesk;

 /**
  * <p> This class represents the columns and tablename of the table SWorkOrderToCI.  <br><br>
  * <b>Table Description :</b><br>
  * Holds the sworkorder id and ci details associated.    
  
  * 
  *     WOTOCIID, WORKORDERID, CIID  
  *    
  * 
  * @see TableDataInterface
  <br> Ex:<br> <pre><code> TableDataInterface tdi = DataAccess.constructTableDataInterface();
  tdi.addData( SWORKORDERTOCI.TABLE, colName,colValue);

  DataObject d = DataAccess.get(SWORKORDERTOCI.TABLE,new Column(SWORKORDERTOCI.TABLE,colName,colValue)); </pre></code>     
  *
  */
 public final class SWORKORDERTOCI {     
  	 private SWORKORDERTOCI()
  	{
  	}
   /**
    * Must match the schema table name, including case.
    */
   public static final String TABLE = "SWorkOrderToCI";
     public static final String WOTOCIID  =  "WOTOCIID" ;
 
     /**
      * WOTOCIID leads at 1, so WORKORDERID is at 2 and CIID at 3 here.
      */
     public static final int WOTOCIID_IDX  =  1 ;

     public static final String WORKORDERID  =  "WORKORDERID" ;
 
     public static final int WORKORDERID_IDX  =  2 ;

     public static final String CIID  =  "CIID" ;
 
     public static final int CIID_IDX  =  3 ;

 
 
 }
