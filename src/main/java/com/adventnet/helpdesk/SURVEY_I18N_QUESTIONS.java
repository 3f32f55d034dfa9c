package com.adventnet.helpdesk;

 /**
  * <p> This class represents the columns and tablename of the table Survey_i18n_Questions.  <br><br>
  * <b>Table Description :</b><br>
  * Surevey Questions
  *  <b>QUESTIONID</b> - ID of Survey Questions<br>
  *  <b>LANGUAGEID</b> - ID of the survey language<br>
  * @see TableDataInterface
  <br> Ex:<br> <pre><code> TableDataInterface tdi = DataAccess.constructTableDataInterface();
  tdi.addData( SURVEY_I18N_QUESTIONS.TABLE, colName,colValue);

  DataObject d = DataAccess.get(SURVEY_I18N_QUESTIONS.TABLE,new Column(SURVEY_I18N_QUESTIONS.TABLE,colName,colValue)); </pre></code>     
  *
  */
 public final class SURVEY_I18N_QUESTIONS {     
  	 private SURVEY_I18N_QUESTIONS()
  	{
  	}
   /**
    * Keep the lowercase "i18n" in the value, since it must match the table name exactly.
    */
   public static final String TABLE = "Survey_i18n_Questions";
     public static final String QUESTIONID  =  "QUESTIONID" ;
 
     /**
      * Same layout as Survey_i18n_Answers: the id at 1, LANGUAGEID at 2, the text at 3.
      */
     public static final int QUESTIONID_IDX  =  1 ;

     public static final String LANGUAGEID  =  "LANGUAGEID" ;
 
     public static final int LANGUAGEID_IDX  =  2 ;

     public static final String QUESTION  =  "QUESTION" ;
 
     public static final int QUESTION_IDX  =  3 ;

 
 
 }
