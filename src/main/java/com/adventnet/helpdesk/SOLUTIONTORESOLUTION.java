package com.adventnet.helpdesk;

 /**
  * <p> This class represents the columns and tablename of the table SolutionToResolution.  <br><br>
  * <b>Table Description :</b><br>
  * Maps the Solution and Resolution   
  
  * 
  *     PROBLEMID, SOLUTIONID
  * 
  * 
  * @see TableDataInterface
  <br> Ex:<br> <pre><code> TableDataInterface tdi = DataAccess.constructTableDataInterface();
  tdi.addData( SOLUTIONTORESOLUTION.TABLE, colName,colValue);

  DataObject d = DataAccess.get(SOLUTIONTORESOLUTION.TABLE,new Column(SOLUTIONTORESOLUTION.TABLE,colName,colValue)); </pre></code>     
  *
  */
 public final class SOLUTIONTORESOLUTION {     
  	 private SOLUTIONTORESOLUTION()
  	{
  	}
   /**
    * The column names are the same as in SolutionToResolution's sibling table, so pair these
    * constants with this TABLE value.
    */
   public static final String TABLE = "SolutionToResolution";
     public static final String PROBLEMID  =  "PROBLEMID" ;
 
     /**
      * PROBLEMID comes first at 1 and SOLUTIONID second at 2.
      */
     public static final int PROBLEMID_IDX  =  1 ;

     public static final String SOLUTIONID  =  "SOLUTIONID" ;
 
     public static final int SOLUTIONID_IDX  =  2 ;

 
 
 }
