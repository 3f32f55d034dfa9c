package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyUtil {
    private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());

    private HdServiceDeskUtil sdUtil;

    private SDResourceBundle bnd ;

    private static enum SurveyStatusEnum {
        RUNNING(1L), STOPPED(2L), DELETED(3L), SAVED(4L);

        private Long idVal;

        SurveyStatusEnum(Long id) {
            this.idVal = id;
        }

        public Long getStatusId() {
            return this.idVal;
        }
    }

    private static enum SurveyTypeEnum {
        INCIDENT(1L), SERVICE(2L), INCIDENTNSERVICE(3L), PERIODIC(4L);

        private Long idVal;

        SurveyTypeEnum(Long id) {
            this.idVal = id;
        }

        public Long getTypeId() {
            return this.idVal;
        }
    }
 
    public JSONObject getSummaryDetails(DataObject responseDO) throws Exception {
    	Iterator itr = responseDO.getRows("Survey_Response_Main");
    	int total = 0, partial = 0, completed = 0, skipped = 0;
    	while(itr.hasNext()) {
    		Row responseRow = (Row) itr.next();
    		// Type 3 (skipped) is not added to total, so total_responses counts only completed and
    		// partial responses.
    		int type = (int) responseRow.get("RESPONSETYPE");
    		switch(type) {
    			case 1: completed++;
    					total++;
    					break;
    			case 2: partial++;
    					total++;
    					break;
    			case 3: skipped++;
    					break;
    			default: break;
    		}
    	}
    	JSONArray summaryArr = new JSONArray();
    	JSONObject completedObj = new JSONObject();
    	completedObj.put("label", bnd.getString("sdp.admin.survey.response.type.completed")+" "+completed);
    	completedObj.put("value", completed);
    	completedObj.put("color", "#78c09f");
    	summaryArr.put(completedObj);
    	JSONObject partialObj = new JSONObject();
    	partialObj.put("label", bnd.getString("sdp.admin.survey.response.type.partial")+" "+partial);
    	partialObj.put("value", partial);
    	partialObj.put("color", "#f4af89");
    	summaryArr.put(partialObj);
    	JSONObject skippedObj = new JSONObject();
    	skippedObj.put("label", bnd.getString("sdp.admin.survey.response.type.skipped")+" "+skipped);
    	skippedObj.put("value", skipped);
    	skippedObj.put("color", "#e87f7f");
    	summaryArr.put(skippedObj);
    	// has_response is true when only skipped responses exist, even though total_responses is
    	// 0.
    	boolean hasResponse = (skipped > 0) || (total > 0);
    	JSONObject summaryObj = new JSONObject();
    	summaryObj.put("total_responses", total);
    	summaryObj.put("has_response", hasResponse);
    	summaryObj.put("summary", summaryArr);
    	return summaryObj;
    }
    
    public JSONObject getSatisfactionLevel(DataObject responseDO) throws Exception {
    	Iterator itr = responseDO.getRows("Survey_Response_Main");
    	int sum=0, count=0, above75=0, above50=0, above25=0, below25=0;
    	while(itr.hasNext()) {
    		Row responseRow = (Row) itr.next();
    		logger.log(Level.FINE,"Current Row is {0}",responseRow.toString() );
    		// A RESULT of 0 or less lands in no bucket and is not counted. It still adds to sum,
    		// which lowers the aggregate for negative values.
    		int result = (int) responseRow.get("RESULT");
    		if(result > 75) 
    			above75++;
    		else if (result <= 75 && result > 50)
    			above50++;
    		else if(result <= 50 && result > 25)
    			above25++;
    		else if(result > 0)
    			below25++;
    		sum = sum+result;
    		if(result>0) {
    			count++;
    		}
    	}
    	JSONArray levelArr = new JSONArray();
    	JSONObject above75Obj = new JSONObject();
    	above75Obj.put("label", bnd.getString("sdp.admin.survey.response.filter.75")+" "+above75);
    	above75Obj.put("value", above75);
    	above75Obj.put("color", "#78c09f");
    	levelArr.put(above75Obj);
    	JSONObject above50Obj = new JSONObject();
    	above50Obj.put("label", bnd.getString("sdp.admin.survey.response.filter.50")+" "+above50);
    	above50Obj.put("value", above50);
    	above50Obj.put("color", "#81a4f1");
    	levelArr.put(above50Obj);
    	JSONObject above25Obj = new JSONObject();
    	above25Obj.put("label", bnd.getString("sdp.admin.survey.response.filter.25")+" "+above25);
    	above25Obj.put("value", above25);
    	above25Obj.put("color", "#f4af89");
    	levelArr.put(above25Obj);
    	JSONObject below25Obj = new JSONObject();
    	below25Obj.put("label", bnd.getString("sdp.admin.survey.response.filter.0")+" "+below25);
    	below25Obj.put("value", below25);
    	below25Obj.put("color", "#e87f7f");
    	levelArr.put(below25Obj);
    	JSONObject levelObj = new JSONObject();
    	// With no positive results, aggregate is the number 0. Otherwise it is a string with an
    	// integer average, e.g. results 90, 60, 20 give 170/3 = "56%".
    	if(count == 0)
    		levelObj.put("aggregate", 0);
    	else
    		levelObj.put("aggregate", (sum/count)+"%");
    	levelObj.put("levels", levelArr);
    	return levelObj;
    }
    
    public JSONObject getResponseDetails(Long respID) throws Exception {
    	new JSONObject();
    	SelectQuery sq = new SelectQueryImpl(new Table("Survey_Response_Main"));
    	sq.addSelectColumn(new Column("Survey_Response_Main","RESPONSEID"));
    	sq.addSelectColumn(new Column("Survey_Response_Main","SURVEYID"));
    	sq.addSelectColumn(new Column("Survey_Response_Main","RESULT"));
    	sq.addSelectColumn(new Column("Survey_Response_Main","USERID"));
    	sq.addSelectColumn(new Column("Survey_Response_Main","RESPONSETIME"));
    	sq.addSelectColumn(new Column("Survey_Response_Answer","ANSWERID"));
    	sq.addSelectColumn(new Column("Survey_Response_Answer","RESPONSEID"));
    	sq.addSelectColumn(new Column("Survey_Response_Answer","QUESID"));
    	sq.addSelectColumn(new Column("Survey_Response_Answer","VALUE"));
    	sq.addSelectColumn(new Column("Survey_Response_Comment","RESPONSEID"));
    	sq.addSelectColumn(new Column("Survey_Response_Comment","COMMENTTEXT"));
    	sq.addSelectColumn(new Column("SurveyResponseRequestMapping","RESPONSEID"));
    	sq.addSelectColumn(new Column("SurveyResponseRequestMapping","WORKORDERID"));
    	sq.addSelectColumn(new Column("WorkOrder","WORKORDERID"));
    	sq.addSelectColumn(new Column("WorkOrder","TITLE"));
    	sq.addSelectColumn(new Column("WorkOrderStates","WORKORDERID"));
    	sq.addSelectColumn(new Column("WorkOrderStates","OWNERID"));
    	Join join1 = new Join("Survey_Response_Main", "Survey_Response_Answer", new String[] { "RESPONSEID" }, new String[] { "RESPONSEID" }, 1);
        sq.addJoin(join1);
        Join join2 = new Join("Survey_Response_Main", "Survey_Response_Comment", new String[] { "RESPONSEID" }, new String[] { "RESPONSEID" }, 1);
        sq.addJoin(join2);
        Join join3 = new Join("Survey_Response_Main", "SurveyResponseRequestMapping", new String[] { "RESPONSEID" }, new String[] { "RESPONSEID" }, 1);
        sq.addJoin(join3);
        Join join4 = new Join("SurveyResponseRequestMapping", "WorkOrder", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1);
        sq.addJoin(join4);
        Join join5 = new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1);
        sq.addJoin(join5);
        sq.setCriteria(new Criteria(new Column("Survey_Response_Main","RESPONSEID"), respID, 0));
        DataObject responseDO = DataAccessUtil.getInstance().get(sq);
        // Only the first main row is used. The lookup assumes respID exists, since responseRow is
        // dereferenced right away.
        Row responseRow = responseDO.getRow("Survey_Response_Main");
        Long surveyID = (Long) responseRow.get("SURVEYID");
        APIRequest getSurveyMain = SDPAPIUtil.invokeGetAPI("survey_main",surveyID,null, null, false, false, false, null);
    	JSONObject surveyDetails = (JSONObject) getSurveyMain.er.getData();
    	JSONObject responseDetails = new JSONObject();
    	JSONArray quesArray = surveyDetails.getJSONArray("survey_question");
    	for (int i=0; i< quesArray.length(); i++) {
    		// optInt gives 0 for a question without ques_id. Only one answer row per question is
    		// attached.
    		int quesID = quesArray.getJSONObject(i).optInt("ques_id");
    		Row answerRow = responseDO.getRow("Survey_Response_Answer", new Criteria(new Column("Survey_Response_Answer","QUESID"), quesID, 0));
    		if(answerRow != null) {
    			quesArray.getJSONObject(i).put("answer", answerRow.get("VALUE"));
    		}
    	}
    	responseDetails.put("survey_name", surveyDetails.get("survey_name"));
    	responseDetails.put("survey_question", quesArray);
    	responseDetails.put("result", responseRow.get("RESULT"));
    	Long userID = (Long) responseRow.get("USERID");
    	responseDetails.put("surveyee_id", userID);
    	// The user DO is expected to hold both AaaUser and SDUser rows.
    	DataObject userDO = sdUtil.getUserFromLRUCache(userID);
    	String surveyeeName = (String) userDO.getRow("AaaUser").get("FIRST_NAME");
    	Boolean isVipUser = (Boolean) userDO.getRow("SDUser").get("ISVIPUSER");
		responseDetails.put("surveyee_name", surveyeeName);
		responseDetails.put("is_vip_user", isVipUser);
		responseDetails.put("response_time", responseRow.get("RESPONSETIME"));
		Row commentRow = responseDO.getRow("Survey_Response_Comment");
		// Ticket and technician fields are added only when the response is mapped to a work order.
		if(responseDO.containsTable("WorkOrder")) {
			Row woRow = responseDO.getRow("WorkOrder");
			responseDetails.put("ticket_id", (Long) woRow.get("WORKORDERID"));
			responseDetails.put("ticket_title", (String) woRow.get("TITLE"));
			Row wosRow = responseDO.getRow("WorkOrderStates");
			Long techID = (Long) wosRow.get("OWNERID");
			responseDetails.put("tech_id", techID);
			responseDetails.put("tech_name", sdUtil.getUserName(techID));
		}
		if(commentRow != null) {
			responseDetails.put("response_comment", commentRow.get("COMMENTTEXT"));
		}
    	return responseDetails;
    }
    
    public Long getLangIdFromLocale(String locale) throws Exception
    {
         final Long LangID = (Long) DBUtilities.getInstance().getResultObjectPP( "SurveyLanguages", (Criteria)new Criteria(Column.getColumn("SurveyLanguages","LOCALE"), (Object)locale, 12), "LANGUAGEID" );
         return LangID;
    }
    
    public String getLocale( String locale, String lang, String country ) throws Exception
    {
        String match = "default";        
        if(locale!=null && !"".equals(locale)) {
            match = getMatch( locale ); 
        }
        else {
            // Without a full locale, one is built from language and country, e.g. "en" and "US"
            // give "en_US". Null parts become the text "null".
            String locMatch = lang+"_"+country;
            match = getMatch( locMatch );
            
        }
        
        return match;
    }
    
    private String getMatch( String locale ) throws Exception {
        
        String language = "";
        String matchLocale = "";
        final Hashtable aLangHT = this.getActiveLanguages();
        final Set aLidSet = aLangHT.keySet();
        
        // An exact locale match wins. Failing that, the first active locale with the same
        // two-letter language is used.
        if ( (aLidSet != null) && ( aLidSet.contains( (Object)locale ) ) ) {
            return locale;
        }
        
        language = locale.substring( 0, 2 );
        final Iterator aLidit = aLidSet.iterator();
        while (aLidit.hasNext()) {
            final String tempString = (String) aLidit.next();
            // zh and pt never fall back by language and need an exact match. Hashtable order is
            // unspecified, so when several locales share a language, which one is returned is not
            // fixed.
            if ( language.equals( (Object)tempString.substring( 0, 2 ) ) && !language.equals( (Object)"zh" ) && !language.equals( (Object)"pt" ) ) {
                return tempString;
            }
        }
        matchLocale = "default";
        return matchLocale;
    }
    
    private Hashtable getActiveLanguages() throws Exception
    {
        final Hashtable activeLanguages = new Hashtable();
        // On a query failure the table built so far is returned, so getMatch can fall back to
        // "default".
        try {
           
            final SelectQueryImpl sql = new SelectQueryImpl( new Table("SurveyLanguages") );
            sql.addSelectColumn(Column.getColumn("SurveyLanguages", "LANGUAGEID"));
            sql.addSelectColumn(Column.getColumn("SurveyLanguages", "LOCALE"));
            sql.addSelectColumn(Column.getColumn("SurveyLanguages", "LANGUAGE"));
                        
            final DataObject actLangDO =DataAccessUtil.getInstance().get(sql);
            final Iterator alit = actLangDO.getRows( "SurveyLanguages" );
            while (alit.hasNext()) {
                final Row alr = (Row)alit.next();
                final String alangid = (String)alr.get("LOCALE");
                final String alang = (String)alr.get("LANGUAGE");
                activeLanguages.put(alangid, alang);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while getting the Active languages Hashtable", (Throwable)e);
        }
        return activeLanguages;
    }
    
    private boolean matches(final DataObject surveyNRequestDO, Criteria criteria, final boolean isGlobalRule) throws Exception {
        if (criteria == null) {
            return true;
        }
        final Criteria lc = criteria.getLeftCriteria();
        final Criteria rc = criteria.getRightCriteria();
        if (lc == null && rc == null) {
            final String tableName = criteria.getColumn().getTableAlias();
            // For comparators 1 and 9 on non-boolean columns, a null column value is also treated
            // as a match.
            if ((criteria.getComparator() == 1 || criteria.getComparator() == 9) && !"BOOLEAN".equals(criteria.getColumn().getDataType())) {
                criteria = criteria.or(new Criteria(criteria.getColumn(), null, 0));
            }
            // A leaf criterion is evaluated against the rows of its table only when the DO holds
            // that table.
            if (surveyNRequestDO.containsTable(tableName)) {
                return surveyNRequestDO.getRow(tableName, criteria) != null;
            }
            // A global rule fails when the DO lacks the table. Any other rule passes, except a
            // WorkOrder_Queue check with comparator 8.
            if (isGlobalRule) {
                return false;
            }
            if (tableName.matches("WorkOrder_Queue")) {
                if (criteria.getComparator() == 8) {
                    return false;
                }
                if (criteria.getComparator() == 9) {
                    return true;
                }
            }
            return true;
        }
        else {
            final String oper = criteria.getOperator();
            // The operator must equal " AND ", spaces included. Any other operator is evaluated as
            // OR.
            if (oper.equals(" AND ")) {
                return this.matches(surveyNRequestDO, lc, isGlobalRule) && this.matches(surveyNRequestDO, rc, isGlobalRule);
            }
            return this.matches(surveyNRequestDO, lc, isGlobalRule) || this.matches(surveyNRequestDO, rc, isGlobalRule);
        }
    }
    
    public boolean filterAndSendDueSurvey() throws Exception {
    	boolean hasData = false;
        if (HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
        	// Only periodic surveys that are currently running are considered.
        	Criteria c1 = new Criteria(Column.getColumn("Survey_Main", "STATUSID"),SurveyStatusEnum.RUNNING.getStatusId(),0);
            Criteria c2 = new Criteria(Column.getColumn("Survey_Main", "TYPEID"),SurveyTypeEnum.PERIODIC.getTypeId(),0);
            c1 = c1.and(c2);
            long currentTime = System.currentTimeMillis()/1000;
            // Rows are read from a copy of the survey list DO, and that copy is written back in
            // one update after the loop.
            DataObject updateDO = (DataObject)this.getSurveyListDO().clone();
            Iterator itr = updateDO.getRows("Survey_Main", c1);
            while(itr.hasNext()) {
            	Row surveyRow = (Row) itr.next();
            	Long sID = (Long) surveyRow.get("SURVEYID");
            	// LOOPINTERVAL is in days and becomes seconds, e.g. 7 days gives 604800. The
            	// product is an int, so it holds only for intervals up to 24855 days.
            	int loopTime = (int) surveyRow.get("LOOPINTERVAL")*86400;
        		// STARTTIME, ENDTIME and LASTSURVEYTIME are converted from milliseconds to seconds
        		// so they compare with currentTime.
        		Long startTime = (Long) surveyRow.get("STARTTIME")/1000;
            	Long endTime = (Long) surveyRow.get("ENDTIME")/1000;
            	Long lastTime = (Long) surveyRow.get("LASTSURVEYTIME");
            	boolean isFirstRun = false;
            	// A survey that has never run counts as due as soon as its start time has passed,
            	// whatever its interval.
            	if(lastTime==null) {
            		isFirstRun = true;
            		lastTime = startTime;
            	}
            	else {
            		lastTime = (Long) surveyRow.get("LASTSURVEYTIME")/1000;
            	}
            	// An ENDTIME of 0 means the survey has no end.
            	if(endTime!=0 && (currentTime > endTime)) {
            		stopSurvey(sID);
            	}
            	// A STARTTIME of 0 means the survey has no start restriction. Both time checks are
            	// strict, so an equal second does not count.
            	boolean isStartTimeValid = (startTime==0) || (currentTime > startTime);
            	// After the first run, the survey is due only once more than loopTime seconds have
            	// passed since the last send.
            	boolean isValidSchedule = isFirstRun || (currentTime > lastTime+loopTime);
            	boolean isSent = false;
            	if(isStartTimeValid && isValidSchedule) {
            		isSent = sendPeriodicSurvey(surveyRow);
                	hasData = hasData || isSent;
            	}
            }
            ResourcesUtil.getInstance().update(updateDO);
        }
        else {
            logger.log(Level.INFO,"Outgoing mail server is not configured");
            HdServiceDeskUtil instance = HdServiceDeskUtil.getInstance();
            HdServiceDeskUtil.getInstance();
            HdServiceDeskUtil.getInstance();
            instance.populateSystemLog("Admin", "Survey", "Outgoing mail server is not configured", "", 1, 4);
        }
        logger.log(Level.INFO, "Have new survey data ? {0}" , hasData);
        return hasData;
    }
}
