package com.adventnet.helpdesk;

 /**
  * <p> This class represents the columns and tablename of the table StageDefinition.  <br><br>
  * <b>Table Description :</b><br>
  * Lists the different stages of process    
  
  * 
  *     STAGEID, NAME, DESCRIPTION etc., are columns    The action on the columns are add,get, update and delete 
  *    
  * 
  * @see TableDataInterface
  <br> Ex:<br> <pre><code> TableDataInterface tdi = DataAccess.constructTableDataInterface();
  tdi.addData( STAGEDEFINITION.TABLE, colName,colValue);

  DataObject d = DataAccess.get(STAGEDEFINITION.TABLE,new Column(STAGEDEFINITION.TABLE,colName,colValue)); </pre></code>     
  *
  */
 public final class STAGEDEFINITION {     
  	 private STAGEDEFINITION()
  	{
  	}
   /**
    * This is the table name string and must match the schema.
    */
   public static final String TABLE = "StageDefinition";
     public static final String STAGEID  =  "STAGEID" ;
 
     /**
      * Indexes are 1-based, from STAGEID at 1 to ISDELETED at 4.
      */
     public static final int STAGEID_IDX  =  1 ;

     public static final String NAME  =  "NAME" ;
 
     public static final int NAME_IDX  =  2 ;

     public static final String DESCRIPTION  =  "DESCRIPTION" ;
 
     public static final int DESCRIPTION_IDX  =  3 ;

     /**
      * A column added after ISDELETED takes index 5. Renumbering existing ones would shift every
      * positional read.
      */
     public static final String ISDELETED  =  "ISDELETED" ;
 
     public static final int ISDELETED_IDX  =  4 ;

 
 
 }
