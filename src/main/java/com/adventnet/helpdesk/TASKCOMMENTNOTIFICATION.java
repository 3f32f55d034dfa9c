package com.adventnet.helpdesk;

 /**
  * <p> This class represents the columns and tablename of the table TaskCommentNotification.  <br><br>
  * <b>Table Description :</b><br>
  * Maps the user with its associated comment on the task module.    
  * 
  * 
  * 
  * @see TableDataInterface
  <br> Ex:<br> <pre><code> TableDataInterface tdi = DataAccess.constructTableDataInterface();
  tdi.addData( TASKCOMMENTNOTIFICATION.TABLE, colName,colValue);

  DataObject d = DataAccess.get(TASKCOMMENTNOTIFICATION.TABLE,new Column(TASKCOMMENTNOTIFICATION.TABLE,colName,colValue)); </pre></code>     
  *
  */
 public final class TASKCOMMENTNOTIFICATION {     
  	 private TASKCOMMENTNOTIFICATION()
  	{
  	}
   /**
    * Must equal the schema table name exactly.
    */
   public static final String TABLE = "TaskCommentNotification";
     /**
      * Indexes are 1-based: NOTIFYID at 1, COMMENTID at 2, USERID at 3. COMMENTID shares its name
      * with a TaskComments column, so queries need the matching TABLE.
      */
     public static final String NOTIFYID  =  "NOTIFYID" ;
 
     public static final int NOTIFYID_IDX  =  1 ;

     public static final String COMMENTID  =  "COMMENTID" ;
 
     public static final int COMMENTID_IDX  =  2 ;

     public static final String USERID  =  "USERID" ;
 
     public static final int USERID_IDX  =  3 ;

 
 
 }
