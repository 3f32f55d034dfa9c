package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyUtil {	
	
	private static Logger 				logger 					= Logger.getLogger(SurveyUtil.class.getName());
	private HdServiceDeskUtil 			sdUtil;
	private static Map<Long, SurveyTypeEnum> surveyTypeEnumMap = null;
	
	/**
	 * Survey types keyed by their numeric id; lookups go through surveyTypeEnumMap by Long key, so
	 * ids must be boxed as Long.
	 */
	private enum SurveyTypeEnum{
		INCIDENT(1l),
		SERVICE(2l),
		INCIDENTNSERVICE(3l),
		PERIODIC(4l)
		;
		
		
		private Long idVal;
		
		SurveyTypeEnum(Long id){
			idVal = id;
		}
		
		public Long getTypeId(){
			return idVal;
		}
	}			
	
	/**
	 * Validates a survey request body. A null oldSurveyObj means a new survey is created: then the
	 * name must be unique and questions are required. On an update both checks apply only to the
	 * fields sent.
	 */
	public void validSurveyObject(JSONObject oldSurveyObj, JSONObject surveyObj) throws Exception{
		
		if(surveyObj.has("survey_name")){
			if(surveyObj.optString("survey_name").isEmpty()){
				throw new SDPAPIException("sdp.admin.survey.alert.name",4001);
			}else if(surveyObj.optString("survey_name") != null && oldSurveyObj == null){
				//check for unique name
				SelectQuery surveyMainSelectQuery = new SelectQueryImpl(Table.getTable("Survey_Main"));
				surveyMainSelectQuery.addSelectColumn(Column.getColumn("Survey_Main", "SURVEYID"));
				Criteria surveyCriteria = new Criteria(Column.getColumn("Survey_Main", "SURVEYNAME"), surveyObj.optString("survey_name"), 0);
					surveyMainSelectQuery.setCriteria(surveyCriteria);
				DataObject surveyDO = DataAccessUtil.getInstance().get(surveyMainSelectQuery);
				
				if(surveyDO != null && surveyDO.size("Survey_Main")>0){
					throw new SDPAPIException("sdp.admin.survey.unique.name.check",4001);
				}
			}
		}
		
		if(surveyObj.has("survey_question")){
			JSONArray questionsArray = surveyObj.optJSONArray("survey_question");
			if(questionsArray == null || questionsArray.length() == 0){
				throw new SDPAPIException("sdp.admin.survey.alert.addquestion",4001);
			}else{
				// every question needs a text
				int noOfQuestions = questionsArray.length();
				for(int i=0;i<noOfQuestions;i++){
					// getString throws if a question has no ques_text, so a missing text fails as
					// well as an empty one.
					if(questionsArray.getJSONObject(i).getString("ques_text").contentEquals("")){
						throw new SDPAPIException("sdp.admin.survey.alert.emptyquestion",4001);
					}
				}
			}
		}else if(oldSurveyObj == null){
			throw new SDPAPIException("sdp.admin.survey.alert.addquestion",4001);
		}
		
		Long type_id = null;
		if(surveyObj.has("type_id")){
			type_id = surveyObj.optLong("type_id");
			// optLong yields 0 for a value that is not a number, and an id with no enum entry maps
			// to null; both end in the validtype error.
			SurveyTypeEnum typeEnum = surveyTypeEnumMap.get(type_id);
			if(typeEnum !=  SurveyTypeEnum.INCIDENT && typeEnum != SurveyTypeEnum.SERVICE && typeEnum != SurveyTypeEnum.INCIDENTNSERVICE && typeEnum != SurveyTypeEnum.PERIODIC){
				throw new SDPAPIException("sdp.admin.survey.alert.validtype",4001);
			}else if(typeEnum == SurveyTypeEnum.INCIDENT || typeEnum == SurveyTypeEnum.SERVICE || typeEnum == SurveyTypeEnum.INCIDENTNSERVICE){
				if(surveyObj.has("survey_mode")){
					int mode = surveyObj.optInt("survey_mode");
					// Survey mode must lie in 0 to 5 inclusive.
					if(mode<0 || mode > 5){
						throw new SDPAPIException("sdp.admin.survey.alert.validmode",4001);						
					}
				}
				if(surveyObj.has("submission_type")){
					long submissionType = surveyObj.getLong("submission_type");
					// Incident and service surveys accept only submission_type 1.
					if(submissionType != 1) {
						throw new SDPAPIException(4001, "submission_type");
					}

				}
				// For incident and service types, result_notification_enabled must be sent and
				// non-null; leaving it out fails the whole request.
				if(surveyObj.has("result_notification_enabled") && !surveyObj.isNull("result_notification_enabled")) {
					if(surveyObj.getBoolean("result_notification_enabled")) {
						if(!surveyObj.has("result_notification_option") || surveyObj.isNull("result_notification_option")) {
							throw new SDPAPIException(4001, "result_notification_option");
						}
						JSONObject resultNotificationJSON = surveyObj.getJSONObject("result_notification_option");
						// At least one recipient, the ticket owner, the reporting person or a
						// technician, must be chosen. Each flag is read with getBoolean, so all
						// three must be present.
						if(!resultNotificationJSON.getBoolean("ticketowner") && !resultNotificationJSON.getBoolean("reportingto") && !resultNotificationJSON.getBoolean("technician")) {
							throw new SDPAPIException(4001, "result_notification_option");
						}
						// Choosing the technician recipient needs a technicians object whose id
						// passes isTechnicianCheck.
						if(resultNotificationJSON.getBoolean("technician")) {
							if(!surveyObj.has("technicians") || surveyObj.isNull("technicians")) {
								throw new SDPAPIException(4001, "technicians");
							}
							if(surveyObj.getJSONObject("technicians").isEmpty()) {
								throw new SDPAPIException(4001, "technicians");
							}
							JSONObject techObj = surveyObj.getJSONObject("technicians");
							if(!techObj.has("id") || techObj.isNull("id")) {
								throw new SDPAPIException(4001, "technicians");
							}
							Long techId = techObj.getLong("id");
							if(!ServiceDeskUtil.getInstance().isTechnicianCheck(techId)) {
								throw new SDPAPIException(4001, "technicians");
							}
						}
					} else {
						// with notifications disabled, the stored notification settings may not be changed
						if(surveyObj.has("result_notification_option") && !surveyObj.isNull("result_notification_option") && oldSurveyObj != null && oldSurveyObj.has("result_notification_option") && !oldSurveyObj.isNull("result_notification_option")) {
							JSONObject oldOption = oldSurveyObj.getJSONObject("result_notification_option");
							JSONObject newOption = surveyObj.getJSONObject("result_notification_option");
							if(oldOption.getBoolean("technician") != newOption.getBoolean("technician")) {
								throw new SDPAPIException(4001, "technician");
							}
							if(oldOption.getBoolean("ticketowner") != newOption.getBoolean("ticketowner")) {
								throw new SDPAPIException(4001, "ticketowner");
							}
							if(oldOption.getBoolean("reportingto") != newOption.getBoolean("reportingto")) {
								throw new SDPAPIException(4001, "reportingto");
							}
						}
						if(surveyObj.has("technicians") && !surveyObj.isNull("technicians") && !surveyObj.getJSONObject("technicians").isEmpty() && oldSurveyObj != null && oldSurveyObj.has("technicians") && !oldSurveyObj.isNull("technicians") && !oldSurveyObj.getJSONObject("technicians").isEmpty() && oldSurveyObj.getJSONObject("technicians").getLong("id") != surveyObj.getJSONObject("technicians").getLong("id")) {
							throw new SDPAPIException(4001, "technicians");
						}
						if(surveyObj.has("notification_percentage") && !surveyObj.isNull("notification_percentage") && oldSurveyObj != null && oldSurveyObj.has("notification_percentage") && !oldSurveyObj.isNull("notification_percentage") && oldSurveyObj.getLong("notification_percentage") != surveyObj.getLong("notification_percentage")) {
							throw new SDPAPIException(4001, "notification_percentage");
						}
					}
				}else {
					throw new SDPAPIException(4001, "result_notification_enabled");
				}
			}else if(typeEnum == SurveyTypeEnum.PERIODIC){
				//User Group Check
				if(surveyObj.has("criteria_general"))
				{
					JSONArray critArr = surveyObj.optJSONArray("criteria_general");
					int limitUG = getUserGroupLimit();
					if(critArr.length() == 0)
					{
						//No user group specified
						logger.info("No UG selected");
					}
					else
					{
						// An empty user group list is allowed; a longer list than
						// getUserGroupLimit returns is rejected.
						if(critArr.length() > limitUG)
						{
							throw new SDPAPIException("sdp.admin.survey.alert.moreug",4001);
						}
					}
				}
				
				// A loop_interval of -1 skips all schedule checks; any other value must be
				// non-zero. When both are given, the start must be strictly before the end, so
				// equal times are rejected.
				if(surveyObj.has("loop_interval") && surveyObj.getLong("loop_interval") != -1){
					Long loopInterval = surveyObj.getLong("loop_interval");
					if(loopInterval==0){
						throw new SDPAPIException("sdp.admin.survey.alert.loop.nozero",4001);
					}
					Long startDateLong = null;
					if(surveyObj.has("start_time")){
						startDateLong = surveyObj.optLong("start_time");
					}
					Long endDateLong = null;
					if(surveyObj.has("end_time")){
						endDateLong = surveyObj.optLong("end_time");
					}
					if(startDateLong != null && endDateLong != null && startDateLong >= endDateLong){
						throw new SDPAPIException("sdp.admin.survey.alert.enddategreater",4001);
					}
				}
				// Reminders are allowed only with submission_type 1. For type 2 and for any other
				// value the error names a different option.
				if(surveyObj.has("submission_type")){
					long submissionType = surveyObj.getLong("submission_type");
					if(submissionType != 1){
						if(surveyObj.has("reminder_configuration") && !surveyObj.isNull("reminder_configuration")){
							if(submissionType == 2){
								throw new SDPAPIException( SDPAPIUtil.getI18NString("admin.survey.reminder.anonymous.alert", new Object[]{ SDPAPIUtil.getI18NString("survey.allowedanonymous.option") }), 4001);
							}
							else {
								throw new SDPAPIException(SDPAPIUtil.getI18NString("admin.survey.reminder.anonymous.alert", new Object[]{ SDPAPIUtil.getI18NString("survey.onlyanonymous.option") }), 4001);
							}
						}
					}
				}

				// Periodic surveys accept no result notification settings at all; only an explicit
				// false or null flag passes.
				if(surveyObj.has("result_notification_enabled") && !surveyObj.isNull("result_notification_enabled")) {
					if(surveyObj.getBoolean("result_notification_enabled")) {
						throw new SDPAPIException(4001, "result_notification_enabled");
					}
				}

				if(surveyObj.has("result_notification_option") && !surveyObj.isNull("result_notification_option")) {
					throw new SDPAPIException(4001, "result_notification_option");
				}

				if(surveyObj.has("technicians") && !surveyObj.isNull("technicians") && !surveyObj.getJSONObject("technicians").isEmpty()) {
					throw new SDPAPIException(4001, "technicians");
				}

				if(surveyObj.has("notification_percentage") && !surveyObj.isNull("notification_percentage")) {
					throw new SDPAPIException(4001, "notification_percentage");
				}
			}
			
			// This check runs only when type_id is sent, for every survey type: statuses 1 and 2
			// need outgoing mail to be configured.
			if(surveyObj.has("status_id")){
				Long status_id = surveyObj.getLong("status_id");
				if((status_id==1L || status_id==2L ) && !ServiceDeskUtil.getInstance().isOutgoingMailConfigured()){
					//check if mail config available or not
					throw new SDPAPIException("sdp.common.mail.serverErr",4001);
				}
			}
		}
			
	}
	
	/**
	 * Templates are checked like new surveys, except that questions are optional and the name must
	 * be unique among templates.
	 */
	public void validateSurveyTemplateObject(JSONObject surveyObj) throws Exception{
		
		if(surveyObj.has("survey_name")){
			if(surveyObj.optString("survey_name").isEmpty()){
				throw new SDPAPIException("sdp.admin.survey.alert.name",4001);
			}else if(surveyObj.optString("survey_name") != null){
				//check for unique name
				SelectQuery surveyTemplateSelectQuery = new SelectQueryImpl(Table.getTable("Survey_Templates"));
				surveyTemplateSelectQuery.addSelectColumn(Column.getColumn("Survey_Templates", "TEMPLATEID"));
				Criteria templateCriteria = new Criteria(Column.getColumn("Survey_Templates", "NAME"), surveyObj.optString("survey_name"), 0);
				surveyTemplateSelectQuery.setCriteria(templateCriteria);
				DataObject templateDO = DataAccessUtil.getInstance().get(surveyTemplateSelectQuery);
				
				if(templateDO != null && templateDO.size("Survey_Templates")>0){
					throw new SDPAPIException("sdp.admin.survey.template.exists",4001);
				}
			}
		}
		
		if(surveyObj.has("survey_question")){
			JSONArray questionsArray = surveyObj.optJSONArray("survey_question");
			if(questionsArray == null || questionsArray.length() == 0){
				throw new SDPAPIException("sdp.admin.survey.alert.addquestion",4001);
			}else{
				// every question needs a text
				int noOfQuestions = questionsArray.length();
				for(int i=0;i<noOfQuestions;i++){
					if(questionsArray.getJSONObject(i).getString("ques_text").contentEquals("")){
						throw new SDPAPIException("sdp.admin.survey.alert.emptyquestion",4001);
					}
				}
			}
		}
		
		Long type_id = null;
		if(surveyObj.has("type_id")){
			type_id = surveyObj.optLong("type_id");
			SurveyTypeEnum typeEnum = surveyTypeEnumMap.get(type_id);
			if(typeEnum !=  SurveyTypeEnum.INCIDENT && typeEnum != SurveyTypeEnum.SERVICE && typeEnum != SurveyTypeEnum.INCIDENTNSERVICE && typeEnum != SurveyTypeEnum.PERIODIC){
				throw new SDPAPIException("sdp.admin.survey.alert.validtype",4001);
			}
		}
	}
	
	/**
	 * A missing survey_id makes getLong throw. An unparsable language_id becomes 0 and is rejected
	 * like 0.
	 */
	public void vaildTranslationObject(JSONObject transObj) throws Exception {
		if(transObj.has("survey")) {
			JSONObject surveyJSON = transObj.getJSONObject("survey");
			Long surveyId = surveyJSON.getLong("survey_id");
			if(surveyId == 0 || surveyId == null) {
				throw new SDPAPIException("sdp.admin.survey.alert.validsurvey", 4001);
			}
		}
		if(transObj.has("language_id")) {
			Long language_id = transObj.optLong("language_id");
			if(language_id == 0 || language_id == null) {
				throw new SDPAPIException("sdp.admin.survey.language.selectlanguage", 4001);
			}
		}
		if(transObj.has("survey_question_i18n")){
			JSONArray questionsArray = transObj.optJSONArray("survey_question_i18n");
			// An empty question array passes; only a missing or non-array value is rejected.
			if(questionsArray == null){
				throw new SDPAPIException("sdp.admin.survey.alert.addquestion",4001);
			} else {
				for(int i=0;i<questionsArray.length();i++){
					String question_text = questionsArray.getJSONObject(i).optString("ques_text");
					if(question_text == null || question_text.contentEquals("")){
						throw new SDPAPIException("sdp.admin.survey.questions.mandatory",4001);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the failure message of the translation matching the survey type and language.
	 * @throws Exception
	 */
		public String showFailureMsg(Long surveyTypeId, Long langID) throws Exception {
			 Row mailRow = null;
			 mailRow = getMatchingTranslation(surveyTypeEnumMap.get(surveyTypeId), langID);
			 String failMsg = (String) mailRow.get("FAILUREMESSAGE");
	     return failMsg;
		}

	/**
	 * Returns the success and thanks messages of the translation matching the survey type and language.
	 * @throws Exception
	 */
		public  String showSuccessMsg(Long surveyTypeId, Long langID) throws Exception {		
		    Row mailRow = getMatchingTranslation(surveyTypeEnumMap.get(surveyTypeId), langID);
			// The two messages are joined with one space, so "Saved" and "Thanks" give "Saved
			// Thanks". A null message appears as the text "null".
			String successMsg = (String)mailRow.get("SUCCESSMESSAGE")+ " " +(String)mailRow.get("THANKSMESSAGE");
			return successMsg;
		}


	
	/**
	 * Takes a date or time string in the user's preferred format and converts it to milliseconds.
	 * Returns 0 for an empty or unparsable value.
	 */
	public Long dateToMillis(String dateVar, boolean isDate){
		try{
			String timeFormat = HdServiceDeskUtil.getTimeFormatForUser(sdUtil.getUserId());
			String dateFormat = HdServiceDeskUtil.getDateFormatForUser(sdUtil.getUserId());
			SimpleDateFormat formatter = null;
			if(isDate){
				formatter = new SimpleDateFormat(dateFormat,Locale.US);
			}else{
				formatter = new SimpleDateFormat(timeFormat,Locale.US);
			}

			// A null dateVar throws here; it is caught, logged and returns 0 like a parse failure.
			if(!dateVar.equals("")){
				Date date = formatter.parse(dateVar);
				return date.getTime();
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception occurred", e);
		}
		return 0L;
	}
	
	
	/**
	 * Replaces each match of the pattern with the lookup value for its first capture group, so the
	 * pattern must define at least one group. A key missing from the table leaves the whole match
	 * as it was. With a pattern like \$\{(\w+)\} and the table {name=X}, "Hi ${name} ${other}"
	 * becomes "Hi X ${other}".
	 */
	private static String findAndReplace( String text, Pattern pattern, Map<String, String> lookupTable )
	{
	    StringBuffer    sb = new StringBuffer();
	    Matcher        m = pattern.matcher( text );
	    
	    int			iter = 0;
	    while ( m.find()  )
	    {
	    	String        matchedTxt = m.group (1);
	        String        replacement = lookupTable.get( matchedTxt );
	        String        txt = replacement != null ? replacement : m.group(); 
	        
	        // Quoting makes "$" and "\" in the replacement literal instead of group references.
	        m.appendReplacement( sb, Matcher.quoteReplacement( txt ) );
	        iter++;
	    }
	    // Text after the last match, or the whole text when nothing matched, is copied unchanged.
	    m.appendTail( sb );
	    
	    return sb.toString();
	}

	/**
	 * Starts a one time task that sends the survey mails after the given delay
	 * @param delayInSeconds
	 * @throws Exception
	 */
	public void startSendingMail(int delayInSeconds) throws Exception{
		HashMap prop = new HashMap();
		prop.put("mode", 1);
		ResourcesUtil rUtil = ResourcesUtil.getInstance();
		Scheduler sc = rUtil.getTaskEngine();
		logger.info("starting one time schedule for sending survey mail");
		// The delay is turned into milliseconds in int arithmetic: 5 seconds gives 5000, and
		// delays above 2147483 seconds overflow.
		sc.forceExecuteTask(rUtil.getTaskClassName("SendSurveyMailTemplate"), delayInSeconds*1000, null, null, new Integer(-1), prop, "Reports");
	}
	
	/**
	 * Starts a one time task that sends the survey mails after one second
	 * @throws Exception
	 */
	public void startSendingMail() throws Exception{
		startSendingMail(1);
	}

	/**
	 * Returns midnight at the start of the next day in the default time zone: called at 15:30, it
	 * gives 00:00:00.000 of the following day. Adding the day before clearing the fields lets
	 * Calendar roll over month and year ends.
	 */
	private Date getEndOfDay() {
	    Calendar calendar = Calendar.getInstance();
	    calendar.add(Calendar.DAY_OF_MONTH, 1);

	    int year  = calendar.get(Calendar.YEAR);
	    int month = calendar.get(Calendar.MONTH);
	    int day   = calendar.get(Calendar.DAY_OF_MONTH);

	    calendar.set(year, month, day, 0, 0, 0);
	    calendar.set(Calendar.MILLISECOND, 0);
	    return calendar.getTime();
	}
	
}
