package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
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

    /**
     * These ids are the STATUSID values stored in Survey_Main.
     */
    private enum SurveyStatusEnum {
        RUNNING(1L), STOPPED(2L), DELETED(3L), SAVED(4L);
        private Long idVal;
        SurveyStatusEnum(Long id) {this.idVal = id;}
        public Long getStatusId() {return idVal;}
    }

    /**
     * These ids are the TYPEID values stored in Survey_Main.
     */
    private enum SurveyTypeEnum {
        INCIDENT(1L), SERVICE(2L), INCIDENTNSERVICE(3L), PERIODIC(4L);
        private Long idVal;
        SurveyTypeEnum(Long id) {this.idVal = id;}
        public Long getTypeId() {return idVal;}
    }

    public JSONObject getResponseDetails(Long respID) throws Exception {
        JSONObject responseDetails = new JSONObject();
        SelectQuery sq = new SelectQueryImpl(new Table("Survey_Response_Main"));
        sq.addSelectColumn(new Column("Survey_Response_Main", "*"));
        sq.addSelectColumn(new Column("Survey_Response_Answer", "*"));
        sq.addSelectColumn(new Column("Survey_Response_Comment", "*"));
        sq.addSelectColumn(new Column("SurveyResponseRequestMapping", "*"));
        sq.addSelectColumn(new Column("WorkOrder", "*"));
        sq.addSelectColumn(new Column("WorkOrderStates", "*"));
        Join join1 = new Join("Survey_Response_Main", "Survey_Response_Answer", new String[] {"RESPONSEID"}, new String[] {"RESPONSEID"}, 1);
        sq.addJoin(join1);
        Join join2 = new Join("Survey_Response_Main", "Survey_Response_Comment", new String[] {"RESPONSEID"}, new String[] {"RESPONSEID"}, 1);
        sq.addJoin(join2);
        Join join3 = new Join("Survey_Response_Main", "SurveyResponseRequestMapping", new String[] {"RESPONSEID"}, new String[] {"RESPONSEID"}, 1);
        sq.addJoin(join3);
        Join join4 = new Join("SurveyResponseRequestMapping", "WorkOrder", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 1);
        sq.addJoin(join4);
        Join join5 = new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 1);
        sq.addJoin(join5);
        sq.setCriteria(new Criteria(new Column("Survey_Response_Main", "RESPONSEID"), respID, 0));
        DataObject responseDO = DataAccessUtil.getInstance().get(sq);
        Row responseRow = responseDO.getRow("Survey_Response_Main");
        Long surveyID = (Long) responseRow.get("SURVEYID");
        // Questions and the survey name are always read in the "default" locale, whatever locale
        // the response was given in.
        DataObject surveyDO = getSurveyDO(surveyID, "default");
        JSONArray quesArray = getQuestions(surveyDO, "default", 0);
        for(int i=0;i<quesArray.length();i++) {
            // optInt yields 0 when a question has no id.
            int quesID = quesArray.getJSONObject(i).optInt("id");
            Row answerRow = responseDO.getRow("Survey_Response_Answer", new Criteria(new Column("Survey_Response_Answer", "QUESID"), quesID, 0));
            // A question with no answer row is returned without an "answer" key.
            if(answerRow!=null){
                quesArray.getJSONObject(i).put("answer", answerRow.get("VALUE"));
            }
        }
        String surveyName = (String) surveyDO.getRow("Survey_Main").get("SURVEYNAME");
        responseDetails.put("survey_name", surveyName);
        responseDetails.put("questions", quesArray);
        responseDetails.put("result", responseRow.get("RESULT"));
        Long userID = (Long) responseRow.get("USERID");
        responseDetails.put("surveyee_id", userID);
        DataObject userDO = sdUtil.getUserFromLRUCache(userID);
        String surveyeeName = (String) userDO.getRow("AaaUser").get("FIRST_NAME");
        Boolean isVipUser = (Boolean) userDO.getRow("SDUser").get("ISVIPUSER");

        responseDetails.put("surveyee_name", surveyeeName);
        responseDetails.put("is_vip_user", isVipUser);
        responseDetails.put("response_time", responseRow.get("RESPONSETIME"));
        Row commentRow = responseDO.getRow("Survey_Response_Comment");
        // Ticket and technician fields are added only when the response is mapped to a ticket.
        if(responseDO.containsTable("WorkOrder")) {
            Row woRow = responseDO.getRow("WorkOrder");
            responseDetails.put("ticket_id", (Long) woRow.get("WORKORDERID"));
            responseDetails.put("ticket_title", (String) woRow.get("TITLE"));
            Row wosRow = responseDO.getRow("WorkOrderStates");
            Long techID = (Long) wosRow.get("OWNERID");
            responseDetails.put("tech_id", techID);
            responseDetails.put("tech_name", sdUtil.getUserName(techID));
        }
        // response_comment is omitted when the response has no comment row.
        if(commentRow !=null){
            responseDetails.put("response_comment", commentRow.get("COMMENTTEXT"));
        }

        return responseDetails;
    }

    public Long getLangIdFromLocale(String locale)
            throws Exception {
        Long LangID = (Long) DBUtilities.getInstance().getResultObjectPP("SurveyLanguages", new Criteria(
                Column.getColumn("SurveyLanguages", "LOCALE"), locale, 12), "LANGUAGEID");
        return LangID;
    }

    public String getLocale(String locale,String lang,String country) throws Exception {

        String match = "default";
        if((locale!=null)&&(!"".equals(locale))) {
            match = getMatch(locale);
        } else {
            // With no locale given, the lookup key is built as lang_country.
            String locMatch=lang+"_"+country;
            match = getMatch(locMatch);
        }
        return match;
    }
    /**
     * Returns the locale itself if it is active, else a same-language active locale, else
     * "default".
     */
    private String getMatch(String locale) throws Exception{

        String language=""; String matchLocale="";
        Hashtable aLangHT=getActiveLanguages();
        Set aLidSet=aLangHT.keySet();
        if(aLidSet!=null && aLidSet.contains(locale)){
            return locale;
        }else{
            // A locale shorter than two characters throws StringIndexOutOfBoundsException here, as
            // does a shorter stored locale at the prefix check below.
            language=locale.substring(0,2);
            Iterator aLidit=aLidSet.iterator();

            while(aLidit.hasNext()){
                String tempString=(String)aLidit.next();
                // zh and pt never fall back to a sibling locale; they must match exactly. For
                // other languages, "fr_CA" would take the first active locale starting with "fr",
                // which depends on Hashtable iteration order.
                if(language.equals(tempString.substring(0,2)) && (!(language.equals("zh") || language.equals("pt")))){
                    return tempString;
                }
            }
            matchLocale="default";
        }
        return matchLocale;

    }
    private Hashtable getActiveLanguages() throws Exception{
        Hashtable activeLanguages=new Hashtable();
        try{
            SelectQueryImpl sql = new SelectQueryImpl(new Table("SurveyLanguages"));
            sql.addSelectColumn(Column.getColumn("SurveyLanguages", "*"));
            DataObject actLangDO = DataAccessUtil.getInstance().get(sql);
            Iterator alit=actLangDO.getRows("SurveyLanguages");
            while(alit.hasNext()){
                Row alr=(Row)alit.next();
                String alangid=(String)alr.get("LOCALE");
                String alang=(String)alr.get("LANGUAGE");
                // Hashtable rejects null keys and values. A row with a null LOCALE or LANGUAGE
                // throws inside the try, so the table keeps only the rows read before it.
                activeLanguages.put(alangid, alang);
            }
        }
        catch(Exception e)  {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while getting the Active languages Hashtable");
        }
        return activeLanguages;
    }

    private Row getMatchingSurvey(DataObject woDO) throws Exception {
        Row wRow = woDO.getRow("WorkOrder");
        Row wsRow = woDO.getRow("WorkOrderStates");
        // Unboxing throws NullPointerException if OWNERID or IS_CATALOG_TEMPLATE is null.
        long ownerID = (Long) wsRow.get("OWNERID");
        boolean serviceSurvey = (Boolean) wRow.get("IS_CATALOG_TEMPLATE");
        Criteria c1 = new Criteria(Column.getColumn("Survey_Main", "STATUSID"), SurveyStatusEnum.RUNNING.getStatusId(), 0);

        if(!serviceSurvey) {
            logger.log(Level.FINE, "Finding matching incident survey");
            Criteria c2 = new Criteria(Column.getColumn("Survey_Main", "TYPEID"), SurveyTypeEnum.INCIDENT.getTypeId(), 0);
            c2 = c2.or(new Criteria(Column.getColumn("Survey_Main", "TYPEID"), SurveyTypeEnum.INCIDENTNSERVICE.getTypeId(), 0));
            c1 = c1.and(c2);
        }
        else{
            logger.log(Level.FINE, "Finding matching service survey");
            Criteria c2 = new Criteria(Column.getColumn("Survey_Main", "TYPEID"), SurveyTypeEnum.SERVICE.getTypeId(), 0);
            c2 = c2.or(new Criteria(Column.getColumn("Survey_Main", "TYPEID"), SurveyTypeEnum.INCIDENTNSERVICE.getTypeId(), 0));
            c1 = c1.and(c2);
        }

        DataObject listDO = SurveyUtil.getInstance().getSurveyListDO();
        logger.log(Level.FINE, "listDO is " + listDO.toString());
        JSONArray orderArr = getSurveyOrder();
        // Surveys are tried in getSurveyOrder order, and the first one that qualifies wins, so the
        // order sets priority.
        for(int i=0;i<orderArr.length();i++) {
            // optLong yields 0 for an entry that is missing or not a number, which then matches no
            // survey row.
            Long surID = orderArr.optLong(i);
            Criteria surveyCrit = new Criteria(Column.getColumn("Survey_Main", "SURVEYID"), surID, 0);
            surveyCrit = surveyCrit.and(c1);
            Row sRow = listDO.getRow("Survey_Main", surveyCrit);
            if(sRow != null) {
                Long woID = (Long) wRow.get("WORKORDERID");
                Long requesterID = (Long) wRow.get("REQUESTERID");
                Long surveyID = (Long) sRow.get("SURVEYID");
                Long groupID = (Long) sRow.get("TYPEID");
                Long queryID = (Long) sRow.get("QUERYID");
                SelectQuery sq = QueryUtil.getSelectQuery(queryID);
                Criteria crit = sq.getCriteria();

                if(matches(woDO, crit)) {
                    // A LOOPINTERVAL of 0 makes the later count % freq throw ArithmeticException
                    // for modes 2, 3 and 4.
                    int freq = (Integer) sRow.get("LOOPINTERVAL");

                    Criteria woCrit = null;
                    if(crit != null) {
                        // The counted tickets are limited to WorkOrderStates STATUSID 3, on top of
                        // the survey's own query criteria.
                        woCrit = crit.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), 3, 0));
                    }
                    else {
                        woCrit = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), 3, 0);
                    }
                    // TYPEID 3 is INCIDENTNSERVICE, which covers both ticket kinds. Every other
                    // type limits the counted tickets to the same IS_CATALOG_TEMPLATE value as the
                    // current ticket.
                    if(groupID!=3){
                        if(serviceSurvey) {
                            woCrit = woCrit.and(new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), true, 0));
                        }
                        else {
                            woCrit = woCrit.and(new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), false, 0));
                        }
                    }

                    int mode = (Integer) sRow.get("SURVEYMODE");

                    // Mode 1 returns on the criteria match alone, without counting tickets.
                    if(mode == 1) {//send for all
                        return sRow;
                    }
                    else if((mode == 2) || (mode == 3)) {//every x th request or x th for a requester
                        // Mode 3 counts only this requester's tickets; mode 2 counts all matching
                        // tickets.
                        if(mode == 3) {
                            woCrit = woCrit.and(new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), requesterID, 0));
                        }
                        sq.setCriteria(woCrit);
                        sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                        DataObject listDo= DataAccessUtil.getInstance().get(sq);
                        Iterator itr2 = listDo.getRows("WorkOrder");
                        int count =0;
                        int match=0;
                        // count runs over every returned ticket, not just up to this one, so the
                        // survey goes out only when this ticket is in the result and the total is
                        // a multiple of LOOPINTERVAL. For example, with an interval of 5 and 10
                        // matching tickets including this one, 10 % 5 == 0, so the survey is
                        // returned.
                        while(itr2.hasNext()) {
                            count++;
                            if(match == 0) {
                                Row woRow = (Row)itr2.next();
                                Long id = (Long) woRow.get("WORKORDERID");
                                if(woID.equals(id)) {
                                    match =1;
                                }
                            }
                            else {
                                Row woRow = (Row)itr2.next();
                            }
                        }
                        if((match == 1) && (count%freq == 0)) {
                            return sRow;
                        }
                    }
                    else if(mode == 4) {//send for a Tech
                        // Mode 4 counts only the tickets owned by this ticket's technician.
                        sq.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
                        woCrit = woCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), ownerID, 0));
                        sq.setCriteria(woCrit);
                        DataObject listDo= DataAccessUtil.getInstance().get(sq);
                        int count =0;
                        int match=0;
                        Iterator itr2 = listDo.getRows("WorkOrderStates");
                        while(itr2.hasNext()) {
                            count++;
                            if(match == 0) {
                                Row woRow = (Row)itr2.next();
                                Long id = (Long) woRow.get("WORKORDERID");
                                if(woID.equals(id)) {
                                    match =1;
                                }
                            }
                            else {
                                Row woRow = (Row)itr2.next();
                            }
                        }
                        logger.log(Level.INFO, "count "+count);
                        logger.log(Level.INFO, "freq "+freq);
                        if(match == 1 && (count%freq == 0)) {
                            return sRow;
                        }
                    }
                }
                else {
                    logger.log(Level.INFO, "Didn't find a match for the ticket");
                }
            }
        }
        // Returns null when no running survey of a fitting type qualifies.
        return null;//nothing matches
    }

    /**
     * Evaluates a stored query criteria tree in memory against one ticket's DataObject; a null
     * criteria matches everything.
     */
    private boolean matches(DataObject dataObject, Criteria criteria)
    throws Exception {
        if (criteria == null) {
            return true;
        }
        Criteria lc = criteria.getLeftCriteria();
        Criteria rc = criteria.getRightCriteria();

        if(lc == null && rc == null) {
            String tableName = criteria.getColumn().getTableAlias();
            // Boolean columns are left out of the null widening, so their leaf must match the
            // value exactly.
            if((criteria.getComparator() == 1) || (criteria.getComparator() == 9)) {//for these comparators a null value also counts as a match
                if(!"BOOLEAN".equals(criteria.getColumn().getDataType())) {
                    criteria = criteria.or(new Criteria(criteria.getColumn(), null, 0));
                }
            }
            // A leaf criterion is tested against the ticket's own rows under the column's table
            // alias, not against the database.
            return dataObject.getRow(tableName, criteria) != null;
        }

        String oper = criteria.getOperator();

        // The operator string is compared with its surrounding spaces; any other operator is
        // treated as OR.
        if (oper.equals(" AND ")) {
            return matches(dataObject, lc) && matches(dataObject, rc);
        }
        else {
            return matches(dataObject, lc) || matches(dataObject, rc);
        }
    }

    public boolean filterAndSendDueSurvey() throws Exception {
        boolean hasData = false;
        if(HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
            Criteria c1 = new Criteria(Column.getColumn("Survey_Main", "STATUSID"), SurveyStatusEnum.RUNNING.getStatusId(), 0);
            Criteria c2 = new Criteria(Column.getColumn("Survey_Main", "TYPEID"), SurveyTypeEnum.PERIODIC.getTypeId(), 0);
            c1 = c1.and(c2);
            // All times here are compared in seconds; the stored times are in milliseconds and are
            // divided by 1000.
            long currentTime = System.currentTimeMillis()/1000;
            DataObject updateDO = SurveyUtil.getInstance().getSurveyListDO();
            Iterator itr = updateDO.getRows("Survey_Main", c1);
            while(itr.hasNext()) {
                Row surveyRow = (Row) itr.next();
                Long sID = (Long) surveyRow.get("SURVEYID");
                // LOOPINTERVAL is in days, so 7 gives 604800 seconds. This int overflows above
                // 24855 days.
                int loopTime = (Integer) surveyRow.get("LOOPINTERVAL") * 24 * 60 * 60;
                Long lastSurveyTime = (Long) surveyRow.get("LASTSURVEYTIME");
                Long lastTime = lastSurveyTime != null ? lastSurveyTime/1000 : null;
                // A null STARTTIME or ENDTIME throws NullPointerException on unboxing.
                Long startTime = (Long) surveyRow.get("STARTTIME")/1000;
                Long endTime = (Long) surveyRow.get("ENDTIME")/1000;
                // A survey never sent yet measures its first interval from STARTTIME.
                if(lastTime == null) {
                    lastTime = startTime;
                }
                // An ENDTIME of 0 means no end. A survey past its end is stopped and not sent in
                // the same pass.
                if((endTime != 0) && (currentTime > endTime)) {
                    stopSurvey(sID);
                }
                else if((currentTime > (loopTime+lastTime)) && ((startTime == 0) || (currentTime > startTime))) {
                    // sendPeriodicSurvey is called before the || so it always runs, even when
                    // hasData is already true.
                    hasData = sendPeriodicSurvey(surveyRow) || hasData;
                }
            }
            // One update at the end writes back whatever was changed on updateDO's rows during the
            // loop.
            ResourcesUtil.getInstance().update(updateDO);
        }
        else {
            logger.log(Level.INFO, "Outgoing mail server is not configured");
            HdServiceDeskUtil.getInstance().populateSystemLog("Admin","Survey","Outgoing mail server is not configured","",1,4);
        }
        logger.log(Level.INFO, "Have new survey data ? "+hasData);
        return hasData;
    }

}
