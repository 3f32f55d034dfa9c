package com.adventnet.helpdesk;

 /**
  * <p> This class represents the columns and tablename of the table TaskMandatoryFields.  <br><br>
  * <b>Table Description :</b><br>
  * Describes the mandatory fields associated when using Task Module.    
  * 
  * 
  * 
  * @see TableDataInterface
  <br> Ex:<br> <pre><code> TableDataInterface tdi = DataAccess.constructTableDataInterface();
  tdi.addData( TASKMANDATORYFIELDS.TABLE, colName,colValue);

  DataObject d = DataAccess.get(TASKMANDATORYFIELDS.TABLE,new Column(TASKMANDATORYFIELDS.TABLE,colName,colValue)); </pre></code>     
  *
  */
 public final class TASKMANDATORYFIELDS {     
  	 private TASKMANDATORYFIELDS()
  	{
  	}
   /**
    * Must equal the schema table name exactly.
    */
   public static final String TABLE = "TaskMandatoryFields";
     public static final String FIELDID  =  "FIELDID" ;
 
     /**
      * Indexes are 1-based in column order: FIELDID at 1, FIELDNAME at 2, ISENABLED at 3. New
      * columns follow at 4.
      */
     public static final int FIELDID_IDX  =  1 ;

     public static final String FIELDNAME  =  "FIELDNAME" ;
 
     public static final int FIELDNAME_IDX  =  2 ;

     public static final String ISENABLED  =  "ISENABLED" ;
 
     public static final int ISENABLED_IDX  =  3 ;

 
 
 }
