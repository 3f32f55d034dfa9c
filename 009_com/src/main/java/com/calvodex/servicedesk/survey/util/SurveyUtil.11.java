package com.calvodex.servicedesk.survey.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyUtil {

	private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());
	
	private HdServiceDeskUtil sdUtil;	
	private SDResourceBundle bnd;	
	private static Map<Long, SurveyTypeEnum> surveyTypeEnumMap = null;
	/**
	 * findAndReplace treats group 1 of this pattern as the placeholder name.
	 */
	private static Pattern wildCardPattern;
	
	private enum SurveyTypeEnum{
		
		INCIDENT(1L),
		SERVICE(2L),
		INCIDENTNSERVICE(3L),
		PERIODIC(4L);
		
		private Long idVal;
		
		private SurveyTypeEnum(Long id){
			this.idVal = id;
		}
		
		public Long getTypeId(){
			return idVal;
		}
	}

	
	/**
	 * Unknown criteria codes return an empty array. The order of entries follows Hashtable
	 * iteration and is not sorted.
	 */
	public JSONArray getGlobalCriteriaValue(String criteria, String siteName) throws Exception{
	Map hash= new Hashtable();
	JSONArray Values = new JSONArray();
	
	if(criteria.equals("9")){
		hash = WorkOrderUtil.getInstance().priorityDefinition();
	}
	else if(criteria.equals("11")) {
		hash = WorkOrderUtil.getInstance().levelDefinition();
	}
	else if(criteria.equals("12")) {
		hash = WorkOrderUtil.getInstance().modeDefinition();
	}
	else if(criteria.equals("54")) {
		hash = sdUtil.getAllMatchingSites(true, 25, siteName);
	}
	else if(criteria.equals("7")){
		Criteria c1 = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.FALSE, 0);
		DataObject depDO=ServiceDeskUtil.getInstance().getDepartmentDO();
		Iterator itr = depDO.getRows("DepartmentDefinition",c1);
		while(itr.hasNext()){
			Row depRow = (Row)itr.next();
			Long siteID = (Long)depRow.get("SITEID");
			if(siteID!=null){
				// The site name is appended so departments with the same name in different sites
				// can be told apart.
				hash.put(depRow.get("DEPTID"),depRow.get("DEPTNAME")+" ("+sdUtil.getSiteName(siteID)+")");		
			}
			else{
				hash.put(depRow.get("DEPTID"),depRow.get("DEPTNAME"));
			}
		}
	}
	else if(criteria.equals("57")) { 
		// Offers a single "yes" choice keyed by the string "true".
		hash.put("true",bnd.getString("sdp.admin.settings.yes"));
	}
	
	for (Iterator i = hash.keySet().iterator();i.hasNext();) {
		Object id = i.next();
        Object value = hash.get(id);
        JSONObject Val = new JSONObject();
        Val.put("id",id);
        Val.put("text", value);
        Values.put(Val);
	}
	return Values;
	}
	
	public JSONArray getAllQueue() throws Exception{
		DataObject queueDO=QueueUtil.getInstance().getAllQueuesDO(-1L);
		JSONArray queueArr = new JSONArray();
		Iterator itr = queueDO.getRows("QueueDefinition");
		while(itr.hasNext()){
			Row quRow = (Row)itr.next();
			JSONObject quObj = new JSONObject();
			Long queueID = (Long)quRow.get("QUEUEID");
			Long siteID = (Long)quRow.get("SITEID");
			quObj.put("id",queueID);
			String siteName = sdUtil.getSiteName(siteID);
			if(siteName!=null) {
				// The site name is appended in parentheses only when getSiteName returns one.
				quObj.put("name",(String)quRow.get("QUEUENAME")+"("+siteName+")");
			}
			else {
				quObj.put("name",(String)quRow.get("QUEUENAME"));
			}
			queueArr.put(quObj);
		}
		return queueArr;
	}
	
	/**
	 * With null queueIDS, technicians come from HelpDeskCrew instead of a queue. The result is
	 * capped through Range(0, 25).
	 */
	public JSONArray getQueueTech(Long[] queueIDS, String sText) throws Exception{
		JSONArray techArr = new JSONArray();
		SelectQuery sq = null;
		Criteria criteria = null;
		if(queueIDS!=null) {
			sq=new SelectQueryImpl(Table.getTable("Queue_Technician"));
			sq.addJoin(new Join(new Table("Queue_Technician"),new Table("AaaUser"),new String[]{"TECHNICIANID"},new String[]{"USER_ID"},2));
			sq.addSelectColumn(Column.getColumn("Queue_Technician","TECHNICIANID").distinct());
			sq.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
			criteria=new Criteria(Column.getColumn("Queue_Technician","QUEUEID"),queueIDS,8);
		} else {
			sq=new SelectQueryImpl(Table.getTable("SDUser"));
			sq.addJoin(new Join(new Table("SDUser"),new Table("HelpDeskCrew"),new String[]{"USERID"},new String[]{"TECHNICIANID"},2));
			sq.addJoin(new Join(new Table("SDUser"),new Table("AaaUser"),new String[]{"USERID"},new String[]{"USER_ID"},2));
			sq.addSelectColumn(Column.getColumn("HelpDeskCrew","TECHNICIANID").distinct());
			sq.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
		}
		
		if(sText!=null) {
			if(criteria!=null) {
				criteria=criteria.and(new Criteria(new Column("AaaUser", "FIRST_NAME"), sText, 10, false ));
			} else {
				criteria=new Criteria(new Column("AaaUser", "FIRST_NAME"), sText, 10, false );
			}
		}
		
		sq.setCriteria(criteria);
		Range range = new Range(0, 25);
		sq.setRange(range);
		logger.log(Level.FINE, "query------ "+RelationalAPI.getInstance().getSelectSQL(sq));
		
		Connection qTechConn =null;
		DataSet qTechData =null;
		
		try {
			qTechConn = DBUtilities.getInstance().getConnection("Queue Technician List");
			qTechData = RelationalAPI.getInstance().executeQuery(sq, qTechConn);
			while(qTechData.next()){
				Long techID = (Long)qTechData.getValue(1);
				JSONObject techObj = new JSONObject();
				techObj.put("id", techID);
				// Names are HTML-encoded before they go into the JSON.
				techObj.put("name", XSSEncoder.getInstance().encodeHTML((String)qTechData.getValue(2)));
				techArr.put(techObj);
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Queue Technician List ---->"+e.getMessage(), e);
			return techArr;
		}
		finally {
			if (qTechConn != null) {
				DBUtilities.getInstance().closeConnection(qTechConn);
			}
			if(qTechData != null){
				qTechData.close();
			}             
		}
		return techArr;
	}
	
	
	
	public boolean validSurveyObject(JSONObject surveyObj) throws Exception{
		if((surveyObj.optString("name")).isEmpty()){
			throw new Exception(bnd.getString("sdp.admin.survey.alert.name"));
		}
		
		JSONArray questionsArray = surveyObj.optJSONArray("questions");
		if(questionsArray==null || questionsArray.length()==0){
			throw new Exception(bnd.getString("sdp.admin.survey.alert.addquestion")); 
		}
		
		int noOfQuestions = questionsArray.length();
		for(int i=0;i<noOfQuestions;i++){
			// getString throws a JSONException when question_text is absent, while an empty string
			// gets the localized message.
			if(questionsArray.getJSONObject(i).getString("question_text").contentEquals("")){
				throw new Exception(bnd.getString("sdp.admin.survey.alert.emptyquestion"));
			}
		}
		
		Long group_id =  surveyObj.optLong("group_id");
		
		JSONArray critArr = surveyObj.optJSONArray("criteria");
		
		// A missing group_id reads as 0. Any id with no entry in surveyTypeEnumMap yields null and
		// ends in the validtype error.
		SurveyTypeEnum typeEnum = surveyTypeEnumMap.get(group_id);
			
		if(typeEnum == SurveyTypeEnum.INCIDENT || typeEnum == SurveyTypeEnum.SERVICE || typeEnum == SurveyTypeEnum.INCIDENTNSERVICE) {
			int mode = surveyObj.optInt("survey_mode");
			if(mode<0 && mode>5) {
				throw new Exception(bnd.getString("sdp.admin.survey.alert.validmode"));
			}
		}
		else if(typeEnum == SurveyTypeEnum.PERIODIC) {
			int randomPickPercentage = surveyObj.optInt("pct_user");
			// A missing pct_user reads as 0, so it is reset to 100 in the caller's object along
			// with any value outside 1 to 100.
			if(randomPickPercentage<1 || randomPickPercentage>100){
				surveyObj.put("pct_user", 100);
			}
			
			
			// An empty user group list is accepted and only logged.
			if(critArr.length()==0) {
				logger.info("No UG selected");
			}
			
			int limitUG = getUserGroupLimit();
			if(critArr.length()>limitUG) {
				throw new Exception(bnd.getString("sdp.admin.survey.alert.moreug")+limitUG);
			}
			
			Long startDateLong = dateToMillis(surveyObj.optString("start_time"));
			Long endDateLong = dateToMillis(surveyObj.optString("end_time"));
			
			// The order is checked only when both dates are set. Equal start and end dates are
			// rejected.
			if(startDateLong!=0L && endDateLong!=0L && startDateLong>= endDateLong) {
				throw new Exception(bnd.getString("sdp.admin.survey.alert.enddategreater"));
			}
			
		}
		else {
			throw new Exception(bnd.getString("sdp.admin.survey.alert.validtype"));
		}
		
		return true;
	}

	public boolean vaildTranslationObject(JSONObject transObj) throws Exception {
		// optLong gives 0 for a missing key, so a missing id and an explicit zero are both
		// rejected.
		Long sID = transObj.optLong("survey_id");
		if(sID == 0L || sID == null){
			throw new Exception(bnd.getString("sdp.admin.survey.alert.validsurvey")); 
		}
		
		Long language_id = transObj.optLong("language_id");
		if(language_id == 0L || language_id == null){
			throw new Exception(bnd.getString("sdp.admin.survey.language.selectlanguage")); 
		}
		
		// Unlike validSurveyObject, an empty questions array passes here. Only a missing one
		// fails.
		JSONArray questionsArray = transObj.optJSONArray("questions");
		if(questionsArray==null){
			throw new Exception(bnd.getString("sdp.admin.survey.alert.addquestion")); 
		}
		
		for(int i=0;i<questionsArray.length();i++){
			String question_text = questionsArray.getJSONObject(i).optString("question_text");
			if(question_text== null || question_text.contentEquals("")){
				throw new Exception(bnd.getString("sdp.admin.survey.questions.mandatory"));
			}
		}
		return true;
	}
	

	
	public String showFailureMsg(Long surveyTypeId, Long langID) throws Exception {
		
		Row mailRow= null;
		
		mailRow = getMatchingTranslation(surveyTypeEnumMap.get(surveyTypeId), langID);
		
		String failMsg = (String) mailRow.get("FAILUREMESSAGE");
		return failMsg ;
	}
	

	public String showSuccessMsg(Long surveyTypeId, Long langID) throws Exception {
		
		Row mailRow= getMatchingTranslation(surveyTypeEnumMap.get(surveyTypeId), langID);
		// The success and thanks messages are joined with a single space.
		String successMsg = (String) mailRow.get("SUCCESSMESSAGE") + " " + (String) mailRow.get("THANKSMESSAGE");
		return successMsg;
	}

	/**
	 * Parses "dd MMM yyyy" in the default locale and time zone. Empty, null or unparsable input
	 * returns 0, which validSurveyObject treats as no date given.
	 */
	public Long dateToMillis(String dateVar) {

		SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
		try {
			if (!dateVar.equals("")) {
				Date date = formatter.parse(dateVar);
				return date.getTime();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0L;
	}
	
	/**
	 * Each match's group 1 is the lookup key. Keys missing from lookupTable leave the whole match
	 * in place, so unknown placeholders stay visible. quoteReplacement keeps any '$' or '\' in a
	 * value literal.
	 */
	private static String findAndReplace(String text, final Pattern pattern, final Map<String,String> lookupTable) {
        StringBuffer sb = new StringBuffer();
        Matcher m = pattern.matcher(text);
        int iter = 0;
        while (m.find()) {
            String matchedTxt = m.group(1);
            String replacement = lookupTable.get(matchedTxt);
            String txt = (replacement != null) ? replacement : m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(txt));
            iter++;
        }
        m.appendTail(sb);
        return sb.toString();
    }
	
	public void startSendingMail(int delayInSeconds) throws Exception {
		HashMap prop=new HashMap();
		// Mode 1 is mail sending, and startSurveyMigration runs the same task class with mode 2.
		prop.put("mode", 1);
		ResourcesUtil rUtil=ResourcesUtil.getInstance();
		Scheduler sc=rUtil.getTaskEngine();
		logger.info("starting one time schedule for sending survey mail");
		// The product is int arithmetic, so delayInSeconds must stay below 2,147,484 (about 24.8
		// days) before it overflows.
		sc.executeAsynchronously(rUtil.getTaskClassName("SendSurveyMailTemplate"), ( delayInSeconds ) * 1000, null, null, new Integer(-1),prop, "Reports");
	}
	
	public void startSendingMail() throws Exception {
		startSendingMail(1);
	}
	
	public void startSurveyMigration() throws Exception { 
		HashMap prop=new HashMap();
		prop.put("mode", 2);
		ResourcesUtil rUtil=ResourcesUtil.getInstance();
		Scheduler sc=rUtil.getTaskEngine();
		logger.info("starting one time schedule for survey migration");
		// delay in milliseconds until the start of the next day
		long endOfDay = getEndOfDay().getTime();
		long delay = endOfDay-System.currentTimeMillis();
		sc.executeAsynchronously(rUtil.getTaskClassName("SendSurveyMailTemplate"), delay , null, null, new Integer(-1),prop, "Reports");
	}
	
	/**
	 * Returns midnight at the start of tomorrow in the default time zone. Called at 22:30, it
	 * gives 00:00:00.000 of the next day, so startSurveyMigration waits 5,400,000 ms.
	 */
	private Date getEndOfDay(){
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		calendar.set(year, month, day, 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		Date endOfDay = calendar.getTime();
		return endOfDay;
	}
	
	public void processResponseRow(Row responseRow) throws Exception{
		Long userID = (Long) responseRow.get("USERID");
		Long respID = (Long) responseRow.get("RESPONSEID");
		Long surveyID = (Long) responseRow.get("SURVEYID");
		String locale = "";
		Row emailRow = null;
		
		SurveyTypeEnum typeEnum = surveyTypeEnumMap.get((Long) responseRow.get("TYPEID"));
		
		// Without localization support the language is null and locale stays empty, so the survey
		// link carries an empty locale parameter.
		if(ResourcesUtil.getInstance().isLocalizationSupported()) {
			locale = ResourcesUtil.getInstance().getUserLocale(userID);
			Long langID = getInstance().getLangIdFromLocale(locale);
			emailRow = getInstance().getMatchingTranslation(typeEnum, langID);	
		}
		else {
			emailRow = getInstance().getMatchingTranslation(typeEnum, null);
		}
		
		String message = (String) emailRow.get("MESSAGE");
		String description = (String) emailRow.get("DESCRIPTION");
		Map<String,String> lookupTable = new HashMap<String,String>();
		lookupTable.put("RequesterName", HdServiceDeskUtil.getInstance().getUserName(userID));
		
		String title = findAndReplace(message, wildCardPattern, lookupTable);
		// The title is used as the mail subject, so CR and LF are removed to keep it on one line.
		title = title.replaceAll("\n", "");
		title = title.replaceAll("\r", "");
		String toAddress = HdServiceDeskUtil.getInstance().getUserEMailID(userID);
		
		Map surveyData= new HashMap();
		surveyData.put("responseID",respID.toString());
		surveyData.put("userID",userID.toString());
		surveyData.put("sID",String.valueOf(surveyID));
		
		// The key holds responseID, userID and sID. getTranslationListFromSurveyData and
		// getSurveyDetailsForLocale read sID back from it.
		String encryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(surveyData,-1,userID);
		String url =  getSurveyWebUrl(null, userID)+""+getSurveyURI()+"?action=loadSurvey&surveyData="+encryptedSurveyKey+"&locale="+locale;
		String cancel =  getSurveyWebUrl(null, userID)+""+getSurveyURI()+"?action=skipSurvey&surveyData="+encryptedSurveyKey;
		url = "<br><a href=\""+url+"\">"+bnd.getString("sdp.admin.survey.attend")+"</a>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<a href=\""+cancel+"\">"+bnd.getString("sdp.admin.survey.skip")+"</a>";
		logger.log(Level.SEVERE," url : {0} ",url);
		// SurveyLink is added only after the title is built, so the subject can resolve
		// RequesterName alone and the link goes only into the description.
		lookupTable.put("SurveyLink", url);
		
		String surveyDescription = findAndReplace(description, wildCardPattern, lookupTable);
					
		
		// A failed send is logged and not rethrown, so the caller can continue with other
		// responses.
		try {
			NotificationFactory.getInstance().sendMailNotification(toAddress,title,surveyDescription,null,"text/html");
		} catch (Exception e) {
			logger.log(Level.SEVERE,"SurveyUtil >> Periodic survey exception ", e);
		}
	}
	
	/**
	 * Returns null on any failure but an empty array when no translation matches. Translations
	 * without a matching SurveyLanguages row are skipped.
	 */
	private JSONArray getTranslationListCache(Long surveyID){
		JSONArray languagesOfSurvey = new JSONArray();
		try {
			DataObject transDO = getTransDOFromCache();
			DataObject langDO = getLangDOFromCache();
			Row langRow = null;
			List<Long> languageIDList = new ArrayList<Long>();
			Criteria criteria = new Criteria(new Column("Survey_Translation", "SURVEYID"), surveyID, 0);
			criteria = criteria.and(new Criteria(new Column("Survey_Translation", "STATUSID"), 1, 0));
			Iterator iterator = transDO.getRows("Survey_Translation", criteria);
			Join join = new Join("Survey_Translation", "SurveyLanguages" ,new String[] { "LANGUAGEID" }, new String[] { "LANGUAGEID" }, 2);
			while (iterator.hasNext()) {
				Row transRow = (Row) iterator.next();
				if (transRow != null) {
					langRow = langDO.getRow("SurveyLanguages", transRow, join);
					if(langRow != null) {
						JSONObject surveyLanguageEntry = new JSONObject();
						surveyLanguageEntry.put("languageID", langRow.get("LANGUAGEID"));
						surveyLanguageEntry.put("locale", langRow.get("LOCALE"));
						surveyLanguageEntry.put("language", langRow.get("LANGUAGE"));
						languagesOfSurvey.put(surveyLanguageEntry);
					}
				}
		    }
			return languagesOfSurvey;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private Long getMigratedSurveyID() throws Exception {
		// Throws NumberFormatException if the MigratedSurveyID value is absent or not numeric.
		Long surveyID = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("MigratedSurveyID", "Survey"));
		return surveyID;
	}

	public JSONObject getTranslationListFromSurveyData(String surveyData) {
		JSONObject translationObject = new JSONObject();
		try {
			if(surveyData!=null) {
				Long surveyID = null;
				Map mapData= SecurityUtil.getInstance().decryptParamValues(surveyData);
				
				if(mapData!=null){
					// A "surveyID" key maps to the single migrated survey id from global config.
					// If neither key is present, surveyID stays null and is still passed on.
					if(mapData.containsKey("surveyID")){ // To attend surveys created in older SD surveys
						surveyID = getMigratedSurveyID();
					}
					else if(mapData.containsKey("sID")){ // New survey
						surveyID = Long.parseLong((String) mapData.get("sID"));
					}
					
					JSONArray translationsArray = getTranslationListCache(surveyID);
		    		translationObject.put("translations", translationsArray);	
				}	
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return translationObject;
	}

	public JSONObject getSurveyDetailsForLocale(String surveyData, String locale) {
		JSONObject surveyDetails = new JSONObject();
		try {
			if(surveyData!=null){
				Long surveyID = null;
				Map mapData= SecurityUtil.getInstance().decryptParamValues(surveyData);
				if(mapData!=null) {
					if(mapData.containsKey("surveyID")){ // To attend surveys created in older SD surveys
						surveyID = getMigratedSurveyID();
					}
					else if(mapData.containsKey("sID")){ // New survey
						surveyID = Long.parseLong((String) mapData.get("sID"));
					}	
					
				}
				
				surveyDetails = getSurveyDetails(surveyID, locale, 0);	
			}
					
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return surveyDetails;
	}

}
