package com.adventnet.helpdesk;

 /**
  * <p> This class represents the columns and tablename of the table SRApproverDetails.  <br><br>
  * <b>Table Description :</b><br>
  * Tracks all the SR based approval details.    
  
  * 
  *     APPROVER, CCID, DESCRIPTION etc., are columns
  * 
  * 
  * 
  * <b>APPROVER</b> - Approver's ID<br>
  *  <b>CCID</b> - Change Categories ID<br>
  * 
  * 
  * @see TableDataInterface
  <br> Ex:<br> <pre><code> TableDataInterface tdi = DataAccess.constructTableDataInterface();
  tdi.addData( SRAPPROVERDETAILS.TABLE, colName,colValue);

  DataObject d = DataAccess.get(SRAPPROVERDETAILS.TABLE,new Column(SRAPPROVERDETAILS.TABLE,colName,colValue)); </pre></code>     
  *
  */
 public final class SRAPPROVERDETAILS {     
  	 private SRAPPROVERDETAILS()
  	{
  	}
   /**
    * Must match the schema table name exactly, including case.
    */
   public static final String TABLE = "SRApproverDetails";
     public static final String APPROVER  =  "APPROVER" ;
 
     /**
      * Positions run from 1 to 5 in column order. COSTLIMITUPTO sits between APPROVER and CCID, so
      * CCID is at 3.
      */
     public static final int APPROVER_IDX  =  1 ;

     public static final String COSTLIMITUPTO  =  "COSTLIMITUPTO" ;
 
     public static final int COSTLIMITUPTO_IDX  =  2 ;

     public static final String CCID  =  "CCID" ;
 
     public static final int CCID_IDX  =  3 ;

     public static final String APPROVERSTATUS  =  "APPROVERSTATUS" ;
 
     public static final int APPROVERSTATUS_IDX  =  4 ;

     public static final String DESCRIPTION  =  "DESCRIPTION" ;
 
     public static final int DESCRIPTION_IDX  =  5 ;

 
 
 }
