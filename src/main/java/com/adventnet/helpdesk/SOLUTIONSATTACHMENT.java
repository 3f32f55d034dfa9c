package com.adventnet.helpdesk;

 /**
  * <p> This class represents the columns and tablename of the table SolutionsAttachment.  <br><br>
  * <b>Table Description :</b><br>
  * PURPOSE :To save the details of Solution Attachements    
  
  * 
  *     ATTACHMENTID, SOLUTIONID, ATTACHED_BY etc., are columns
  *    
  *    
  * 
  * @see TableDataInterface
  <br> Ex:<br> <pre><code> TableDataInterface tdi = DataAccess.constructTableDataInterface();
  tdi.addData( SOLUTIONSATTACHMENT.TABLE, colName,colValue);

  DataObject d = DataAccess.get(SOLUTIONSATTACHMENT.TABLE,new Column(SOLUTIONSATTACHMENT.TABLE,colName,colValue)); </pre></code>     
  *
  */
 public final class SOLUTIONSATTACHMENT {     
  	 private SOLUTIONSATTACHMENT()
  	{
  	}
   /**
    * This is the table name used in lookups. The value must match the schema's spelling.
    */
   public static final String TABLE = "SolutionsAttachment";
     /**
      * Lookups match on the string value, so it must stay unchanged even if the constant is
      * renamed.
      */
     public static final String ATTACHMENTID  =  "ATTACHMENTID" ;
 
     /**
      * Positions are 1-based, from ATTACHMENTID at 1 to ATTACHED_ON at 4.
      */
     public static final int ATTACHMENTID_IDX  =  1 ;

     public static final String SOLUTIONID  =  "SOLUTIONID" ;
 
     public static final int SOLUTIONID_IDX  =  2 ;

     public static final String ATTACHED_BY  =  "ATTACHED_BY" ;
 
     public static final int ATTACHED_BY_IDX  =  3 ;

     public static final String ATTACHED_ON  =  "ATTACHED_ON" ;
 
     public static final int ATTACHED_ON_IDX  =  4 ;

 
 
 }
