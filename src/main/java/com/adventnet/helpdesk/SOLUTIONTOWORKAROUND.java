package com.adventnet.helpdesk;

 /**
  * <p> This class represents the columns and tablename of the table SolutionToWorkAround.  <br><br>
  * <b>Table Description :</b><br>
  * Maps the Solution and Work Around   
  
  * 
  *     PROBLEMID, SOLUTIONID
  * @see TableDataInterface
  <br> Ex:<br> <pre><code> TableDataInterface tdi = DataAccess.constructTableDataInterface();
  tdi.addData( SOLUTIONTOWORKAROUND.TABLE, colName,colValue);

  DataObject d = DataAccess.get(SOLUTIONTOWORKAROUND.TABLE,new Column(SOLUTIONTOWORKAROUND.TABLE,colName,colValue)); </pre></code>     
  *
  */
 public final class SOLUTIONTOWORKAROUND {     
  	 private SOLUTIONTOWORKAROUND()
  	{
  	}
   /**
    * The column names repeat those of SolutionToResolution. Only this TABLE value tells the two
    * apart in a query.
    */
   public static final String TABLE = "SolutionToWorkAround";
     public static final String PROBLEMID  =  "PROBLEMID" ;
 
     /**
      * Indexes are 1-based: PROBLEMID at 1, SOLUTIONID at 2.
      */
     public static final int PROBLEMID_IDX  =  1 ;

     public static final String SOLUTIONID  =  "SOLUTIONID" ;
 
     public static final int SOLUTIONID_IDX  =  2 ;

 
 
 }
