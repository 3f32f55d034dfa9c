package com.adventnet.helpdesk;

 /**
  * <p> This class represents the columns and tablename of the table SolutionUGMapping.  <br><br>
  * <b>Table Description :</b><br>
  * Maps the User Group names with Solution   
  
  * 
  *     MAPPINGID, USERGROUPID, SOLUTIONID  
  * 
  * 
  * @see TableDataInterface
  <br> Ex:<br> <pre><code> TableDataInterface tdi = DataAccess.constructTableDataInterface();
  tdi.addData( SOLUTIONUGMAPPING.TABLE, colName,colValue);

  DataObject d = DataAccess.get(SOLUTIONUGMAPPING.TABLE,new Column(SOLUTIONUGMAPPING.TABLE,colName,colValue)); </pre></code>     
  *
  */
 public final class SOLUTIONUGMAPPING {     
  	 /**
  	  * Holds constants only, so no instances are made.
  	  */
  	 private SOLUTIONUGMAPPING()
  	{
  	}
   /**
    * Must equal the schema table name exactly.
    */
   public static final String TABLE = "SolutionUGMapping";
     public static final String MAPPINGID  =  "MAPPINGID" ;
 
     /**
      * MAPPINGID leads at 1, so SOLUTIONID falls at 3 here, not at 1 as in other solution tables.
      */
     public static final int MAPPINGID_IDX  =  1 ;

     public static final String USERGROUPID  =  "USERGROUPID" ;
 
     public static final int USERGROUPID_IDX  =  2 ;

     public static final String SOLUTIONID  =  "SOLUTIONID" ;
 
     public static final int SOLUTIONID_IDX  =  3 ;

 
 
 }
