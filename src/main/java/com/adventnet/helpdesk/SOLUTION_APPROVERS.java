package com.adventnet.helpdesk;

 /**
  * <p> This class represents the columns and tablename of the table Solution_Approvers.  <br><br>
  * <b>Table Description :</b><br>
  * PURPOSE :To save the solution approver details    
  
  * 
  *     SOLUTIONID, APPROVERID  
  *    
  *    
  * 
  * @see TableDataInterface
  <br> Ex:<br> <pre><code> TableDataInterface tdi = DataAccess.constructTableDataInterface();
  tdi.addData( SOLUTION_APPROVERS.TABLE, colName,colValue);

  DataObject d = DataAccess.get(SOLUTION_APPROVERS.TABLE,new Column(SOLUTION_APPROVERS.TABLE,colName,colValue)); </pre></code>     
  *
  */
 public final class SOLUTION_APPROVERS {     
  	 private SOLUTION_APPROVERS()
  	{
  	}
   /**
    * The underscore in the value is part of the table name and must be kept.
    */
   public static final String TABLE = "Solution_Approvers";
     public static final String SOLUTIONID  =  "SOLUTIONID" ;
 
     /**
      * SOLUTIONID is at 1 and APPROVERID at 2. Indexes follow column order from 1.
      */
     public static final int SOLUTIONID_IDX  =  1 ;

     public static final String APPROVERID  =  "APPROVERID" ;
 
     public static final int APPROVERID_IDX  =  2 ;

 
 
 }
