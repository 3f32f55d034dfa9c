package com.adventnet.helpdesk;

 /**
  * <p> This class represents the columns and tablename of the table Survey_i18n_Answers.  <br><br>
  * <b>Table Description :</b><br>
  * Survey Answers
  *  <b>ANSWERID</b> - ID of Survey Answers<br>
  *  <b>LANGUAGEID</b> - ID of the survey language<br>
  * @see TableDataInterface
  <br> Ex:<br> <pre><code> TableDataInterface tdi = DataAccess.constructTableDataInterface();
  tdi.addData( SURVEY_I18N_ANSWERS.TABLE, colName,colValue);

  DataObject d = DataAccess.get(SURVEY_I18N_ANSWERS.TABLE,new Column(SURVEY_I18N_ANSWERS.TABLE,colName,colValue)); </pre></code>     
  *
  */
 public final class SURVEY_I18N_ANSWERS {     
  	 private SURVEY_I18N_ANSWERS()
  	{
  	}
   /**
    * The table name is mixed case with a lowercase "i18n", and the value must keep that case.
    */
   public static final String TABLE = "Survey_i18n_Answers";
     public static final String ANSWERID  =  "ANSWERID" ;
 
     /**
      * ANSWERID is at 1, LANGUAGEID at 2 and ANSWER at 3, in column order.
      */
     public static final int ANSWERID_IDX  =  1 ;

     public static final String LANGUAGEID  =  "LANGUAGEID" ;
 
     public static final int LANGUAGEID_IDX  =  2 ;

     public static final String ANSWER  =  "ANSWER" ;
 
     public static final int ANSWER_IDX  =  3 ;

 
 
 }
