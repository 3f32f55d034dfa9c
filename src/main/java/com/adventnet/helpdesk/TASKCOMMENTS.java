package com.adventnet.helpdesk;

 /**
  * <p> This class represents the columns and tablename of the table TaskComments.  <br><br>
  * <b>Table Description :</b><br>
  * Tracks all the comments associating with task module.    
  
  * 
  *     COMMENTID, TASKID, COMMENTOWNER etc., are columns    The action on the columns are add,get, update and delete 
  * 
  * 
  * 
  * <b>COMMENTOWNER</b> - Default - 0, usually holds the Task created id.<br>
  *  <b>CREATEDTIME</b> - Default- current time
  * 
  * 
  * @see TableDataInterface
  <br> Ex:<br> <pre><code> TableDataInterface tdi = DataAccess.constructTableDataInterface();
  tdi.addData( TASKCOMMENTS.TABLE, colName,colValue);

  DataObject d = DataAccess.get(TASKCOMMENTS.TABLE,new Column(TASKCOMMENTS.TABLE,colName,colValue)); </pre></code>     
  *
  */
 public final class TASKCOMMENTS {     
  	 private TASKCOMMENTS()
  	{
  	}
   /**
    * Must match the schema table name.
    */
   public static final String TABLE = "TaskComments";
     public static final String COMMENTID  =  "COMMENTID" ;
 
     /**
      * Indexes run from 1 to 5 in column order, with COMMENTID first and COMMENT last.
      */
     public static final int COMMENTID_IDX  =  1 ;

     /**
      * TaskDetails, TaskDescription and TaskAttachments use the same TASKID column name.
      */
     public static final String TASKID  =  "TASKID" ;
 
     public static final int TASKID_IDX  =  2 ;

     public static final String COMMENTOWNER  =  "COMMENTOWNER" ;
 
     public static final int COMMENTOWNER_IDX  =  3 ;

     public static final String CREATEDTIME  =  "CREATEDTIME" ;
 
     public static final int CREATEDTIME_IDX  =  4 ;

     public static final String COMMENT  =  "COMMENT" ;
 
     public static final int COMMENT_IDX  =  5 ;

 
 
 }
