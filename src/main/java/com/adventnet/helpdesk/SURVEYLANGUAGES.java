package com.adventnet.helpdesk;

 /**
  * <p> This class represents the columns and tablename of the table SurveyLanguages.  <br><br>
  * <b>Table Description :</b><br>
  * Surevey Languages
  *  <b>LANGUAGEID</b> - ID of the survey language<br>
  *  <b>LOCALE</b> - Locales<br>
  *  <b>MESSAGE</b> - Message in the mail regarding the Survey<br>
  * 
  * @see TableDataInterface
  <br> Ex:<br> <pre><code> TableDataInterface tdi = DataAccess.constructTableDataInterface();
  tdi.addData( SURVEYLANGUAGES.TABLE, colName,colValue);

  DataObject d = DataAccess.get(SURVEYLANGUAGES.TABLE,new Column(SURVEYLANGUAGES.TABLE,colName,colValue)); </pre></code>     
  *
  */
 public final class SURVEYLANGUAGES {     
  	 private SURVEYLANGUAGES()
  	{
  	}
   /**
    * Must match the schema table name exactly.
    */
   public static final String TABLE = "SurveyLanguages";
     /**
      * Survey_i18n_Answers and Survey_i18n_Questions also carry LANGUAGEID as a column.
      */
     public static final String LANGUAGEID  =  "LANGUAGEID" ;
 
     /**
      * Positions are 1-based and run without gaps to UPDATEDON at 13. Adding a column in the
      * middle shifts every later index.
      */
     public static final int LANGUAGEID_IDX  =  1 ;

     public static final String LOCALE  =  "LOCALE" ;
 
     public static final int LOCALE_IDX  =  2 ;

     public static final String LANGUAGE  =  "LANGUAGE" ;
 
     public static final int LANGUAGE_IDX  =  3 ;

     public static final String MESSAGE  =  "MESSAGE" ;
 
     public static final int MESSAGE_IDX  =  4 ;

     /**
      * The string is the stored column name, so keep it exactly as written.
      */
     public static final String THANKUMESSAGE  =  "THANKUMESSAGE" ;
 
     public static final int THANKUMESSAGE_IDX  =  5 ;

     public static final String DESCRIPTION  =  "DESCRIPTION" ;
 
     public static final int DESCRIPTION_IDX  =  6 ;

     public static final String SUCCESSMESSAGE  =  "SUCCESSMESSAGE" ;
 
     public static final int SUCCESSMESSAGE_IDX  =  7 ;

     public static final String FAILUREMESSAGE  =  "FAILUREMESSAGE" ;
 
     public static final int FAILUREMESSAGE_IDX  =  8 ;

     public static final String ISACTIVE  =  "ISACTIVE" ;
 
     public static final int ISACTIVE_IDX  =  9 ;

     public static final String CREATEDBY  =  "CREATEDBY" ;
 
     public static final int CREATEDBY_IDX  =  10 ;

     public static final String CREATEDON  =  "CREATEDON" ;
 
     public static final int CREATEDON_IDX  =  11 ;

     public static final String UPDATEDBY  =  "UPDATEDBY" ;
 
     public static final int UPDATEDBY_IDX  =  12 ;

     public static final String UPDATEDON  =  "UPDATEDON" ;
 
     public static final int UPDATEDON_IDX  =  13 ;

 
 
 }
