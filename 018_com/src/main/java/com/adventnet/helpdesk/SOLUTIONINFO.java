package com.adventnet.helpdesk;

 /**
  * <p> This class represents the columns and tablename of the table SolutionInfo.  <br><br>
  * <b>Table Description :</b><br>
  * Lists the static data and it highly useful in tracking the data which required frequently.    
  
  * 
  *     SOLUTIONID, NOOFHITS, ISPUBLIC etc., are columns
  *     ISPUBLIC can have the following values
			1 - Public
			0 - Private
 *    
  * 
  * @see TableDataInterface
  <br> Ex:<br> <pre><code> TableDataInterface tdi = DataAccess.constructTableDataInterface();
  tdi.addData( SOLUTIONINFO.TABLE, colName,colValue);

  DataObject d = DataAccess.get(SOLUTIONINFO.TABLE,new Column(SOLUTIONINFO.TABLE,colName,colValue)); </pre></code>     
  *
  */
 public final class SOLUTIONINFO {     
  	 /**
  	  * Holds constants only. The private constructor blocks instances.
  	  */
  	 private SOLUTIONINFO()
  	{
  	}
   /**
    * Must match the schema's table name exactly, including case.
    */
   public static final String TABLE = "SolutionInfo";
     public static final String SOLUTIONID  =  "SOLUTIONID" ;
 
     /**
      * Positions start at 1 and run without gaps to HAS_USER_GROUP at 8. Inserting a column means
      * renumbering every later index.
      */
     public static final int SOLUTIONID_IDX  =  1 ;

     public static final String NOOFHITS  =  "NOOFHITS" ;
 
     public static final int NOOFHITS_IDX  =  2 ;

     public static final String ISPUBLIC  =  "ISPUBLIC" ;
 
     /**
      * Per the table description, ISPUBLIC has only the values 1 and 0.
      */
     public static final int ISPUBLIC_IDX  =  3 ;

     public static final String CREATEDTIME  =  "CREATEDTIME" ;
 
     public static final int CREATEDTIME_IDX  =  4 ;

     public static final String CREATEDBY  =  "CREATEDBY" ;
 
     public static final int CREATEDBY_IDX  =  5 ;

     public static final String LASTUPDATEDTIME  =  "LASTUPDATEDTIME" ;
 
     public static final int LASTUPDATEDTIME_IDX  =  6 ;

     public static final String LASTUPDATEDBY  =  "LASTUPDATEDBY" ;
 
     public static final int LASTUPDATEDBY_IDX  =  7 ;

     public static final String HAS_USER_GROUP  =  "HAS_USER_GROUP" ;
 
     public static final int HAS_USER_GROUP_IDX  =  8 ;

 
 
 }
