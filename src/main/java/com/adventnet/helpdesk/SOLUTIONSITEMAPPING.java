package com.adventnet.helpdesk;

 /**
  * <p> This class represents the columns and tablename of the table SolutionSiteMapping.  <br><br>
  * <b>Table Description :</b><br>
  * Maps the solution with site and tracks the solution associated site.    
  
  * 
  *     SOLUTIONID, SITEID 
  *    
  *    
  *    
  * 
  * @see TableDataInterface
  <br> Ex:<br> <pre><code> TableDataInterface tdi = DataAccess.constructTableDataInterface();
  tdi.addData( SOLUTIONSITEMAPPING.TABLE, colName,colValue);

  DataObject d = DataAccess.get(SOLUTIONSITEMAPPING.TABLE,new Column(SOLUTIONSITEMAPPING.TABLE,colName,colValue)); </pre></code>     
  *
  */
 public final class SOLUTIONSITEMAPPING {     
  	 private SOLUTIONSITEMAPPING()
  	{
  	}
   /**
    * The value must match the schema table name, whose case differs from the class name.
    */
   public static final String TABLE = "SolutionSiteMapping";
     public static final String SOLUTIONID  =  "SOLUTIONID" ;
 
     /**
      * SOLUTIONID is at 1 and SITEID at 2. The order must follow the table's column order.
      */
     public static final int SOLUTIONID_IDX  =  1 ;

     public static final String SITEID  =  "SITEID" ;
 
     public static final int SITEID_IDX  =  2 ;

 
 
 }
