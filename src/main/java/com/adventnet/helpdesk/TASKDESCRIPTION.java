package com.adventnet.helpdesk;

 /**
  * <p> This class represents the columns and tablename of the table TaskDescription.  <br><br>
  * <b>Table Description :</b><br>
  * Tracks the Task description.   
  * 
  * 
  * 
  * @see TableDataInterface
  <br> Ex:<br> <pre><code> TableDataInterface tdi = DataAccess.constructTableDataInterface();
  tdi.addData( TASKDESCRIPTION.TABLE, colName,colValue);

  DataObject d = DataAccess.get(TASKDESCRIPTION.TABLE,new Column(TASKDESCRIPTION.TABLE,colName,colValue)); </pre></code>     
  *
  */
 public final class TASKDESCRIPTION {     
  	 private TASKDESCRIPTION()
  	{
  	}
   /**
    * Must equal the schema table name exactly.
    */
   public static final String TABLE = "TaskDescription";
     public static final String TASKID  =  "TASKID" ;
 
     /**
      * TASKID is at 1 and DESCRIPTION at 2. The description text lives in this table, not in
      * TaskDetails.
      */
     public static final int TASKID_IDX  =  1 ;

     public static final String DESCRIPTION  =  "DESCRIPTION" ;
 
     public static final int DESCRIPTION_IDX  =  2 ;

 
 
 }
