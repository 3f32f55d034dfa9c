package com.adventnet.helpdesk;

 /**
  * <p> This class represents the columns and tablename of the table TaskDetails.  <br><br>
  * <b>Table Description :</b><br>
  * Tracks all the Task details related to Task module.    
  
  * 
 TASKID, TASKINDEX, CREATEDBY etc., are columns    The action on the columns are add,get, update and delete 
  * <table border = "0">
  *<tr align ="center">
  *<th>
  *Field Name
  *</th><th>
  *Description
  *</th>
  *</tr>
  * 
  *<tr><td>
  * ESTIMATEDEFFORTDAYS
  *</td><td>
  * An additional information regarding the effortTime in DAYS
  *</td></tr> 
  *
  *<tr><td>
  * ESTIMATEDEFFORTHOURS
  *</td><td>
  * An additional information regarding the effortTime in HOURS
  *</td></tr> 
  * 
  *<tr><td>
  * ESTIMATEDEFFORTMINUTES
  *</td><td>
  * An additional information regarding the effortTime in MINS
  *</td></tr> 
  *
  *<tr><td>
  * ESTIMATEDEFFORT
  *</td><td>
  * An additional information regarding the effortTime in millisecond
  *</td></tr> 
  * 
  * 
  * <b>REMINDBEFORE</b> - Holds the reminder time <br>
  * <b>ISSITEVISIT</b> - Indicates whether the task is siteVisit or not.1 - SiteVisit; 0 - Not siteVisit<br>
  * <b>ISESCALATED</b> - 1 - Yes; 2 -No<br>
  * <b>ISOVERDUE</b> - Indicates Project Tasks which are completed after the scheduler end time<br>
  * <b>ESTIMATEDEFFORTDAYS,ESTIMATEDEFFORTHOURS,ESTIMATEDEFFORTMINUTES,ESTIMATEDEFFORT</b> - Indicates the effort taken for project task in DAYS,HOURS,MINUTES and TOTALEFFORT<br>
* @see TableDataInterface
  <br> Ex:<br> <pre><code> TableDataInterface tdi = DataAccess.constructTableDataInterface();
  tdi.addData( TASKDETAILS.TABLE, colName,colValue);

  DataObject d = DataAccess.get(TASKDETAILS.TABLE,new Column(TASKDETAILS.TABLE,colName,colValue)); </pre></code>     
  *
  */
 public final class TASKDETAILS {     
  	 /**
  	  * Holds constants only. The private constructor stops instantiation.
  	  */
  	 private TASKDETAILS()
  	{
  	}
   /**
    * Must match the schema table name exactly.
    */
   public static final String TABLE = "TaskDetails";
     public static final String TASKID  =  "TASKID" ;
 
     /**
      * Indexes are 1-based and contiguous, from TASKID at 1 to MARKEDTECHNICIAN at 29. Inserting a
      * column mid-list shifts every later position.
      */
     public static final int TASKID_IDX  =  1 ;

     public static final String TASKINDEX  =  "TASKINDEX" ;
 
     public static final int TASKINDEX_IDX  =  2 ;

     public static final String CREATEDBY  =  "CREATEDBY" ;
 
     public static final int CREATEDBY_IDX  =  3 ;

     public static final String SITEID  =  "SITEID" ;
 
     public static final int SITEID_IDX  =  4 ;

     public static final String GROUPID  =  "GROUPID" ;
 
     public static final int GROUPID_IDX  =  5 ;

     public static final String OWNERID  =  "OWNERID" ;
 
     public static final int OWNERID_IDX  =  6 ;

     public static final String CREATEDDATE  =  "CREATEDDATE" ;
 
     public static final int CREATEDDATE_IDX  =  7 ;

     public static final String SCHEDULEDSTARTTIME  =  "SCHEDULEDSTARTTIME" ;
 
     public static final int SCHEDULEDSTARTTIME_IDX  =  8 ;

     public static final String SCHEDULEDENDTIME  =  "SCHEDULEDENDTIME" ;
 
     public static final int SCHEDULEDENDTIME_IDX  =  9 ;

     public static final String ACTUALSTARTTIME  =  "ACTUALSTARTTIME" ;
 
     public static final int ACTUALSTARTTIME_IDX  =  10 ;

     public static final String ACTUALENDTIME  =  "ACTUALENDTIME" ;
 
     public static final int ACTUALENDTIME_IDX  =  11 ;

     public static final String TITLE  =  "TITLE" ;
 
     public static final int TITLE_IDX  =  12 ;

     public static final String MODULE  =  "MODULE" ;
 
     public static final int MODULE_IDX  =  13 ;

     public static final String STATUSID  =  "STATUSID" ;
 
     public static final int STATUSID_IDX  =  14 ;

     public static final String PRIORITYID  =  "PRIORITYID" ;
 
     public static final int PRIORITYID_IDX  =  15 ;

     public static final String TASKTYPEID  =  "TASKTYPEID" ;
 
     public static final int TASKTYPEID_IDX  =  16 ;

     public static final String PER_OF_COMPLETION  =  "PER_OF_COMPLETION" ;
 
     public static final int PER_OF_COMPLETION_IDX  =  17 ;

     /**
      * The string must equal the stored column name, so keep it spelled as written. Changing it
      * would break every lookup on this column.
      */
     public static final String ADDTIONAL_COST  =  "ADDTIONAL_COST" ;
 
     public static final int ADDTIONAL_COST_IDX  =  18 ;

     public static final String ISPARENT  =  "ISPARENT" ;
 
     public static final int ISPARENT_IDX  =  19 ;

     public static final String REMINDBEFORE  =  "REMINDBEFORE" ;
 
     public static final int REMINDBEFORE_IDX  =  20 ;

     public static final String ISSITEVISIT  =  "ISSITEVISIT" ;
 
     public static final int ISSITEVISIT_IDX  =  21 ;

     /**
      * Per the description, "no" is 2 rather than 0, so a zero test does not mean "not escalated".
      */
     public static final String ISESCALATED  =  "ISESCALATED" ;
 
     public static final int ISESCALATED_IDX  =  22 ;

     public static final String ISOVERDUE  =  "ISOVERDUE" ;
 
     public static final int ISOVERDUE_IDX  =  23 ;

     public static final String ESTIMATEDEFFORTDAYS  =  "ESTIMATEDEFFORTDAYS" ;
 
     public static final int ESTIMATEDEFFORTDAYS_IDX  =  24 ;

     public static final String ESTIMATEDEFFORTHOURS  =  "ESTIMATEDEFFORTHOURS" ;
 
     public static final int ESTIMATEDEFFORTHOURS_IDX  =  25 ;

     public static final String ESTIMATEDEFFORTMINUTES  =  "ESTIMATEDEFFORTMINUTES" ;
 
     public static final int ESTIMATEDEFFORTMINUTES_IDX  =  26 ;

     /**
      * If ESTIMATEDEFFORT holds the millisecond total of the three parts above, then 1 day, 2
      * hours and 30 minutes gives 86,400,000 + 7,200,000 + 1,800,000 = 95,400,000.
      */
     public static final String ESTIMATEDEFFORT  =  "ESTIMATEDEFFORT" ;
 
     public static final int ESTIMATEDEFFORT_IDX  =  27 ;

     /**
      * MARKEDGROUP and MARKEDTECHNICIAN are the last columns, at 28 and 29, so new columns start
      * at 30.
      */
     public static final String MARKEDGROUP  =  "MARKEDGROUP" ;
 
     public static final int MARKEDGROUP_IDX  =  28 ;

     public static final String MARKEDTECHNICIAN  =  "MARKEDTECHNICIAN" ;
 
     public static final int MARKEDTECHNICIAN_IDX  =  29 ;

 
 
 }
