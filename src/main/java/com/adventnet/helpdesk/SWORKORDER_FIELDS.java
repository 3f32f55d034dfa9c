package com.adventnet.helpdesk;

 /**
  * <p> This class represents the columns and tablename of the table SWorkOrder_Fields.  <br><br>
  * <b>Table Description :</b><br>
  * Holds the user defined fields in work order module.    
  * 
  * @see TableDataInterface
  <br> Ex:<br> <pre><code> TableDataInterface tdi = DataAccess.constructTableDataInterface();
  tdi.addData( SWORKORDER_FIELDS.TABLE, colName,colValue);

  DataObject d = DataAccess.get(SWORKORDER_FIELDS.TABLE,new Column(SWORKORDER_FIELDS.TABLE,colName,colValue)); </pre></code>     
  *
  */
 public final class SWORKORDER_FIELDS {     
  	 /**
  	  * Holds constants only, so no instances are made.
  	  */
  	 private SWORKORDER_FIELDS()
  	{
  	}
   /**
    * Only one column is listed, so WORKORDERID at 1 is the only positional index.
    */
   public static final String TABLE = "SWorkOrder_Fields";
     public static final String WORKORDERID  =  "WORKORDERID" ;
 
     public static final int WORKORDERID_IDX  =  1 ;

 
 
 }
