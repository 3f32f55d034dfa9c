package com.adventnet.helpdesk;

 /**
  * <p> This class represents the columns and tablename of the table StatusDefinition.  <br><br>
  * <b>Table Description :</b><br>
  * Contains various status in Helpdesk.    
  
  * 
  *     STATUSID, STATUSNAME, ISPENDING etc., are columns
  * 
  * <b>STATUSID</b> - Holds unique value <br>
  * <b>STATUSNAME</b> - Holds Unique status.<br>
  * <b>ISPENDING</b> - ISPENDING can have the following values
   
    1 - Groups
    2-Technicians
    3-Request
    0-Pending completely<br>
  * <b>STATUSDESCRIPTION</b> - Holds the status description.<br>
  * <b>ISDELETED</b> - ISDELETED can have the following values
    1  - Status is deleted
    0  - Status is not deleted
    
           <br>
  * <b>INTERNALNAME</b> - Holds the unique status internal name.<br>
  * 
  * 
  * @see TableDataInterface
  <br> Ex:<br> <pre><code> TableDataInterface tdi = DataAccess.constructTableDataInterface();
  tdi.addData( STATUSDEFINITION.TABLE, colName,colValue);

  DataObject d = DataAccess.get(STATUSDEFINITION.TABLE,new Column(STATUSDEFINITION.TABLE,colName,colValue)); </pre></code>     
  *
  */
 public final class STATUSDEFINITION {     
  	 private STATUSDEFINITION()
  	{
  	}
   /**
    * Must equal the schema table name exactly.
    */
   public static final String TABLE = "StatusDefinition";
     public static final String STATUSID  =  "STATUSID" ;
 
     /**
      * Indexes are 1-based and contiguous, from STATUSID at 1 to STATUSCOLOR at 8.
      */
     public static final int STATUSID_IDX  =  1 ;

     public static final String STATUSNAME  =  "STATUSNAME" ;
 
     public static final int STATUSNAME_IDX  =  2 ;

     public static final String ISPENDING  =  "ISPENDING" ;
 
     /**
      * Per the description, ISPENDING holds values 0 to 3, so it is not a plain yes/no flag.
      */
     public static final int ISPENDING_IDX  =  3 ;

     public static final String STATUSSTOPCLOCK  =  "STATUSSTOPCLOCK" ;
 
     public static final int STATUSSTOPCLOCK_IDX  =  4 ;

     public static final String STATUSDESCRIPTION  =  "STATUSDESCRIPTION" ;
 
     public static final int STATUSDESCRIPTION_IDX  =  5 ;

     public static final String ISDELETED  =  "ISDELETED" ;
 
     public static final int ISDELETED_IDX  =  6 ;

     public static final String INTERNALNAME  =  "INTERNALNAME" ;
 
     public static final int INTERNALNAME_IDX  =  7 ;
     /**
      * STATUSCOLOR follows INTERNALNAME and takes index 8. Any new column goes after it, at 9 or
      * later.
      */
     public static final String STATUSCOLOR  =  "STATUSCOLOR" ;
 
     public static final int STATUSCOLOR_IDX  =  8 ;
 
 
 }
