package com.adventnet.helpdesk;

 /**
  * <p> This class represents the columns and tablename of the table TaskAttachments.  <br><br>
  * <b>Table Description :</b><br>
  * Tracks all the attachment details in Task module.    
  
  * 
  *     ATTACHMENTID, TASKID, ATTACHED_BY etc., are columns    The action on the columns are add,get, update and delete 
  * 
  * 
  * 
  * <b>ATTACHED_BY</b> - Default - 0<br>
  * 
  * 
  * 
  * @see TableDataInterface
  <br> Ex:<br> <pre><code> TableDataInterface tdi = DataAccess.constructTableDataInterface();
  tdi.addData( TASKATTACHMENTS.TABLE, colName,colValue);

  DataObject d = DataAccess.get(TASKATTACHMENTS.TABLE,new Column(TASKATTACHMENTS.TABLE,colName,colValue)); </pre></code>     
  *
  */
 public final class TASKATTACHMENTS {     
  	 private TASKATTACHMENTS()
  	{
  	}
   /**
    * Must equal the schema table name exactly.
    */
   public static final String TABLE = "TaskAttachments";
     /**
      * The first four positions match SolutionsAttachment, with TASKID in place of SOLUTIONID.
      */
     public static final String ATTACHMENTID  =  "ATTACHMENTID" ;
 
     public static final int ATTACHMENTID_IDX  =  1 ;

     public static final String TASKID  =  "TASKID" ;
 
     public static final int TASKID_IDX  =  2 ;

     public static final String ATTACHED_BY  =  "ATTACHED_BY" ;
 
     public static final int ATTACHED_BY_IDX  =  3 ;

     public static final String ATTACHED_ON  =  "ATTACHED_ON" ;
 
     public static final int ATTACHED_ON_IDX  =  4 ;

     /**
      * TITLE and MODULE extend the layout at 5 and 6, so a new column would take 7.
      */
     public static final String TITLE  =  "TITLE" ;
 
     public static final int TITLE_IDX  =  5 ;

     public static final String MODULE  =  "MODULE" ;
 
     public static final int MODULE_IDX  =  6 ;

 
 
 }
