package com.adventnet.helpdesk;

 /**
  * <p> This class represents the columns and tablename of the table TaskTemplate.  <br><br>
  * <b>Table Description :</b><br>
  * Tracks all the TaskTemplates.format.The action on the columns are add,get, update and delete     
  * 
  * 
  * 
  * @see TableDataInterface
  <br> Ex:<br> <pre><code> TableDataInterface tdi = DataAccess.constructTableDataInterface();
  tdi.addData( TASKTEMPLATE.TABLE, colName,colValue);

  DataObject d = DataAccess.get(TASKTEMPLATE.TABLE,new Column(TASKTEMPLATE.TABLE,colName,colValue)); </pre></code>     
  *
  */
 public final class TASKTEMPLATE {     
  	 private TASKTEMPLATE()
  	{
  	}
   /**
    * Must equal the schema table name exactly.
    */
   public static final String TABLE = "TaskTemplate";
     /**
      * TEMPLATEID shares its name with a SWorkOrder column, so pair it with this TABLE.
      */
     public static final String TEMPLATEID  =  "TEMPLATEID" ;
 
     /**
      * Indexes are 1-based: TEMPLATEID at 1, TEMPLATENAME at 2, INACTIVE at 3.
      */
     public static final int TEMPLATEID_IDX  =  1 ;

     public static final String TEMPLATENAME  =  "TEMPLATENAME" ;
 
     public static final int TEMPLATENAME_IDX  =  2 ;

     public static final String INACTIVE  =  "INACTIVE" ;
 
     public static final int INACTIVE_IDX  =  3 ;

 
 
 }
