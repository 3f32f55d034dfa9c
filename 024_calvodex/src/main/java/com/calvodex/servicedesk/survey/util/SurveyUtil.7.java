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
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyUtil {
    private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());
    private Map<String, Criteria> criteriaMap = new HashMap<>();
    private Map<Long,Map<String, AtomicLong>> surveyVsCountMap = new HashMap<>();

    private static Map<Long, SurveyTypeEnum> surveyTypeEnumMap = null;

    /**
     * These ids are the STATUSID values stored in Survey_Main.
     */
    private enum SurveyStatusEnum {
        RUNNING(1L),STOPPED(2L),DELETED(3L),SAVED(4L);

        private Long idVal;

        SurveyStatusEnum(Long id) {
            idVal = id;
        }

        public Long getStatusId() {
            return idVal;
        }
    }

    /**
     * These ids are the TYPEID values stored in Survey_Main. INCIDENTNSERVICE matches both
     * incident and service tickets.
     */
    private enum SurveyTypeEnum {
        INCIDENT(1L),SERVICE(2L),INCIDENTNSERVICE(3L),PERIODIC(4L);

        private Long idVal;

        SurveyTypeEnum(Long id) {
            idVal = id;
        }

        public Long getTypeId() {
            return idVal;
        }
    }

    public long getStartTime(JSONObject config, Long sentTime) {
        int remindAfterDays = config.getInt("remind_after_days");
        // remind_at is a count of minutes that is split into hours and minutes and added to the
        // sent time. With remind_after_days 2 and remind_at 570, a message sent at 10:00 gives
        // 19:30 two days later.
        int remindAtHours = config.getInt("remind_at") / 60;
        int remindAtMinutes = config.getInt("remind_at") % 60;
        Date date = new Date(sentTime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar adds are applied in the default time zone. A day step keeps the wall-clock
        // time, even across a daylight-saving change.
        calendar.add(Calendar.DATE, remindAfterDays);
        calendar.add(Calendar.HOUR_OF_DAY, remindAtHours);
        calendar.add(Calendar.MINUTE, remindAtMinutes);
        return calendar.getTimeInMillis();
    }

    /**
     * Returns the SCHEDULE_ID of the first row for this survey's reminder configuration. Returns
     * null when the survey, its configuration or its schedule row is absent.
     */
    public Long getReminderScheduleId(Long surveyId) throws Exception {
        Long SCHEDULE_ID = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Survey_Main"));
        Join join1 = new Join("Survey_Main","ReminderConfigurationsToSurvey",new String[]{"SURVEYID"},new String[]{"SURVEYID"}, 2);
        sql .addJoin(join1);
        Join join2 = new Join("ReminderConfigurationsToSurvey","ReminderConfigurationsToSchedule",new String[]{"CONFIGID"},new String[]{"CONFIGID"},2);
        sql .addJoin(join2);
        sql.addSelectColumn(Column.getColumn("Survey_Main", "SURVEYID"));
        sql.addSelectColumn(Column.getColumn("ReminderConfigurationsToSurvey", "SURVEYID"));
        sql.addSelectColumn(Column.getColumn("ReminderConfigurationsToSurvey", "CONFIGID"));
        sql.addSelectColumn(Column.getColumn("ReminderConfigurationsToSchedule", "CONFIGID"));
        sql.addSelectColumn(Column.getColumn("ReminderConfigurationsToSchedule", "SCHEDULE_ID"));

        sql.setCriteria(new Criteria(Column.getColumn("Survey_Main", "SURVEYID"), surveyId, 0));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if(dObj != null && ! dObj.isEmpty()) {
            SCHEDULE_ID = (Long) dObj.getFirstValue("ReminderConfigurationsToSchedule", "SCHEDULE_ID");
        }
        return SCHEDULE_ID;
    }

    /**
     * Posts the survey as a system notification on request woID through the internal add API. A
     * resend is sent as the current user, otherwise as the system user. Failure is logged and
     * returned as FALSE, not thrown.
     */
    private Boolean sendWOSurveyNotificationUsingAPI(String title, String description, String toAddress, Long toUserID, String replaceURL1, String replaceURL2, Long woID, boolean isResend) throws Exception{
        NotificationBean notifyBean = (NotificationBean) EntityBeanObject.getNewBeanObject(Entity.getByName("request_notification"));
        notifyBean.setSubject(title);
        notifyBean.setDescription(description);
        notifyBean.setIsPublic(Boolean.TRUE);
        notifyBean.setRecipientID(toUserID);
        notifyBean.setEmailTO(RequestNotificationAPIUtil.getInstance().emailIdsFormatter(toAddress));
        notifyBean.setNotificationType("system_notification");
        notifyBean.setContentType("text/html");
        notifyBean.setIsSystemNotification(Boolean.TRUE);
        NotificationTransientObject notifyTrans = new NotificationTransientObject();
        notifyTrans.setIsTriggerCanBeInvoked(Boolean.FALSE);
        notifyTrans.setSkipReplaceNotificationTypes(Boolean.TRUE);
        notifyTrans.setIsModuleHistoryNeeded(false);
        notifyTrans.setModule("Request");
        notifyTrans.setModuleId(woID);
        notifyTrans.setCanSkipNotifyBaseValidation(Boolean.TRUE);
        notifyTrans.setOriginalNotificationType("survey");
        HashMap<String, Object> inputData = new HashMap<>();
        // replaceURL1 and replaceURL2 travel as incoming mail properties of the transient object,
        // not as part of the bean.
        inputData.put("replaceURL1",replaceURL1);
        inputData.put("replaceURL2",replaceURL2);
        notifyTrans.setIncomingMailProperties(inputData);
        HashMap transientMap = new HashMap();
        Long senderId=null;
        if(isResend){
            senderId=ServiceDeskUtil.getInstance().getUserId();
        }else{
            senderId=ServiceDeskUtil.getInstance().getSystemUser();
        }
        transientMap.put("notification_transient_object", notifyTrans);
        InternalAPICallDetail.InternalAPICallResult internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("request_notification"), notifyBean).setAPIURL("/requests/" + woID + "/notifications").setTransientObj(transientMap).setUserId(senderId).buildAndInvoke();
        if (internalAPICallResult.isAPICallSuccessfull()) {
            logger.log(Level.INFO, "sending survey notification successful");
            return Boolean.TRUE;
        }
        logger.log(Level.INFO, "Sending survey notification failed : {0} for woid : {1}", new Object[]{internalAPICallResult.getResultJSON(), woID});
        return Boolean.FALSE;
    }

    /**
     * Walks surveys in Survey_Order rank order. It returns the first one that is running, has a
     * type fitting the ticket (incident or service), has MODULE_STATUS_ID equal to the ticket's
     * current status, matches the saved query, and passes the interval check. Returns null when
     * none qualifies.
     */
    private Row getMatchingSurveyNew(DataObject woDO) throws Exception {
        Row wRow = woDO.getRow("WorkOrder");
        boolean isServiceSurvey = (boolean) wRow.get("IS_CATALOG_TEMPLATE");
        Long woID = (Long) wRow.get("WORKORDERID");
        Long requesterID = (Long) wRow.get("REQUESTERID");
        Long ownerID = null;
        if (woDO.containsTable("WorkOrderStates")) {
            Row wsRow = woDO.getRow("WorkOrderStates");
            ownerID = (Long) wsRow.get("OWNERID");
        }
        // Criteria are cached in criteriaMap by name, so each is built only once per instance.
        Criteria c1 = criteriaMap.get("isSurveyRunning");
        if (c1 == null) {
            c1 = new Criteria(Column.getColumn("Survey_Main", "STATUSID"), SurveyStatusEnum.RUNNING.getStatusId(), 0);
            criteriaMap.put("isSurveyRunning", c1);
        }
        if (! isServiceSurvey) {
            logger.log(Level.FINE, "Finding matching incident survey");
            Criteria c2 = criteriaMap.get("isIncidentSurvey");
            if (c2 == null) {
                c2 = new Criteria(Column.getColumn("Survey_Main", "TYPEID"), SurveyTypeEnum.INCIDENT.getTypeId(), 0);
                c2 = c2.or(new Criteria(Column.getColumn("Survey_Main", "TYPEID"), SurveyTypeEnum.INCIDENTNSERVICE.getTypeId(), 0));
                criteriaMap.put("isIncidentSurvey", c2);
            }
            c1 = c1.and(c2);
        } else {
            logger.log(Level.FINE, "Finding matching service survey");
            Criteria c2 = criteriaMap.get("isServiceSurvey");
            if (c2 == null) {
                c2 = new Criteria(Column.getColumn("Survey_Main", "TYPEID"), SurveyTypeEnum.SERVICE.getTypeId(), 0);
                c2 = c2.or(new Criteria(Column.getColumn("Survey_Main", "TYPEID"), SurveyTypeEnum.INCIDENTNSERVICE.getTypeId(), 0));
                criteriaMap.put("isServiceSurvey", c2);
            }
            c1 = c1.and(c2);
        }

        DataObject listDO = getInstance().getSurveyListDO();
        logger.log(Level.FINE, "listDO is {0}", listDO.toString());
        JSONArray orderArr = getSurveyOrder();
        boolean foundRowToReturn = false;
        Row rowToReturn = null;
        for (int i = 0; i < orderArr.length(); i++) {
            Long surID = orderArr.optLong(i);
            Criteria surveyCrit = criteriaMap.get("surveyCrit_" + surID);
            if (surveyCrit == null) {
                surveyCrit = new Criteria(Column.getColumn("Survey_Main", "SURVEYID"), surID, 0);
                criteriaMap.put("surveyCrit_" + surID, surveyCrit);
            }
            Criteria combinedCrit = c1.and(surveyCrit);
            // The survey's MODULE_STATUS_ID must equal the ticket's current STATUSID.
            Criteria statusCriteria = new Criteria(Column.getColumn("Survey_Main", "MODULE_STATUS_ID"), woDO.getRow("WorkOrderStates").getLong("STATUSID"), 0);
            combinedCrit = combinedCrit.and(statusCriteria);
            Row sRow = listDO.getRow("Survey_Main", combinedCrit);
            if (sRow != null) {
                int mode = (int) sRow.get("SURVEYMODE");
                // Mode 4 counts per ticket owner, so these surveys are skipped while the ticket
                // has no owner.
                if (mode != 4 || ownerID != null) {
                    Long queryID = (Long) sRow.get("QUERYID");
                    SelectQuery sq = QueryUtil.getSelectQuery(queryID);
                    Criteria crit = sq.getCriteria();
                    if (matches(woDO, crit, false)) {
                        int freq = (int) sRow.get("LOOPINTERVAL");
                        // Surveys with an interval are sent only for every freq-th matching ticket
                        if(mode != 1 && freq > 1) {
                            // Modes 3 and 4 count per requester or per owner. Any other mode keeps
                            // userID at 0, so all users share one count for a survey.
                            Long userID = 0L;
                            if(mode == 3) {
                                userID = requesterID;
                            } else if (mode == 4) {
                                userID = ownerID;
                            }
                            Long startTime = (Long) sRow.get("STARTTIME");
                            Long surveyID = (Long) sRow.get("SURVEYID");

                            surveyVsCountMap = getSurveyVsCountMap();
                            Map countMap = surveyVsCountMap.get(surveyID);
                            AtomicLong count = null;
                            if (countMap != null) {
                                // Counts are keyed by user and survey start time. User 12 with
                                // start time 5000 is stored under "12_5000", so a new start time
                                // begins a separate count.
                                count = (AtomicLong) countMap.get(userID+"_"+startTime);
                            }
                            Long module_status_id = sRow.getLong("MODULE_STATUS_ID");
                            String requestStatusOfSurvey = SDUtil.getStatusInternalName(module_status_id, "");

                            logger.log(Level.SEVERE, "zx: getting count for survey {0} through count Query", surveyID);
                            Criteria woCrit = null;
                            Criteria closedCrit = criteriaMap.get("isTicketClosed");
                            if (closedCrit == null) {
                                closedCrit = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"), getRequestStatusID("Closed"), 0);
                                criteriaMap.put("isTicketClosed", closedCrit);
                            }
                            Criteria resolvedCrit = criteriaMap.get("isTicketResolved");
                            if (resolvedCrit == null) {
                                resolvedCrit = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"), getRequestStatusID("Resolved"), 0);
                                criteriaMap.put("isTicketResolved", resolvedCrit);
                            }
                            Criteria requestStatusCriteria = null;
                            // A survey status of "Closed" counts closed tickets and "Resolved"
                            // counts resolved ones. No internal name falls back to closed. Any
                            // other name leaves requestStatusCriteria null.
                            if (requestStatusOfSurvey != null) {
                                if ("Closed".equals(requestStatusOfSurvey)) {
                                    requestStatusCriteria = closedCrit;
                                } else if ("Resolved".equals(requestStatusOfSurvey)) {
                                    requestStatusCriteria = resolvedCrit;
                                }
                            } else {
                                requestStatusCriteria = closedCrit;
                            }
                            if (crit != null) {
                                woCrit = crit.and(requestStatusCriteria);
                            } else {
                                woCrit = requestStatusCriteria;
                            }

                            Long groupID = (Long) sRow.get("TYPEID");
                            SurveyTypeEnum typeEnum = surveyTypeEnumMap.get(groupID);
                            // A survey of type INCIDENTNSERVICE counts incident and service
                            // tickets together. Other types count only tickets of the same kind as
                            // this one.
                            if(typeEnum != SurveyTypeEnum.INCIDENTNSERVICE) {
                                Criteria groupCrit = criteriaMap.get("isServiceSurvey_" +isServiceSurvey);
                                if (groupCrit == null) {
                                    groupCrit = new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), isServiceSurvey, 0);
                                }
                                woCrit = woCrit.and(groupCrit);
                            }

                            // Only surveys tied to Closed count from STARTTIME, by comparing it
                            // against COMPLETEDTIME.
                            if("Closed".equals(requestStatusOfSurvey)) {
                                Criteria startTimeCrit = new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"), startTime, 4);
                                woCrit = woCrit.and(startTimeCrit);
                            }

                            if(mode == 3) {
                                woCrit = woCrit.and(new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), requesterID, 0));
                            } else if (mode == 4) {
                                woCrit = woCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), ownerID, 0));
                            }

                            // This overwrites the criteria of the saved query and adds a COUNT
                            // column. The query then returns how many tickets match the survey's
                            // own filter plus the status, group, time and user limits below.
                            sq.setCriteria(woCrit);
                            Column col = Column.getColumn("WorkOrder", "WORKORDERID").count();
                            col.setColumnAlias("WORKORDERID");
                            col.setColumnName("WORKORDERID");
                            col.setTableAlias("WorkOrder");
                            sq.addSelectColumn(col);
                            DataObject countDO = DataAccessUtil.getInstance().get(sq);
                            Row countRow = countDO.getRow("WorkOrder");
                            if (countRow != null) {
                                // A fresh count from the database replaces any count read from the
                                // map above. The map is then written back through
                                // setSurveyVsCountMap.
                                count = new AtomicLong((int) countRow.get("WORKORDERID"));
                                surveyVsCountMap = getSurveyVsCountMap();
                                if (surveyVsCountMap.get(surveyID) == null) {
                                    Map<String, AtomicLong> innerMap = new HashMap<>();
                                    innerMap.put(userID+"_"+startTime, count);
                                    surveyVsCountMap.put(surveyID, innerMap);
                                } else {
                                    surveyVsCountMap.get(surveyID).put(userID+"_"+startTime, count);
                                }
                                setSurveyVsCountMap(surveyVsCountMap);
                            }

                            logger.log(Level.SEVERE, "zx: count is : " + count + " freq is : " + freq);
                            // The survey fires only when the ticket count is a non-zero multiple
                            // of freq. With freq 3 it fires at counts 3, 6 and 9, and a count of 0
                            // never fires. The method returns at once, so foundRowToReturn is
                            // always false at this point.
                            if (freq > 0 && count.longValue() != 0 && count.longValue() % freq == 0 && foundRowToReturn != true) {
                                foundRowToReturn = true;
                                rowToReturn = sRow;
                                return rowToReturn;
                            }
                        } else {
                            if (foundRowToReturn != true) {
                                foundRowToReturn = true;
                                rowToReturn = sRow;
                                return rowToReturn;
                            }
                        }
                    } else {
                        logger.log(Level.INFO, "Didn't find a match for the ticket");
                    }
                }
            }
        }
        // Reached only when no survey qualified, so the result is null.
        return rowToReturn;
    }

    /**
     * Expects a StatusDefinition row with this internal name and returns the STATUSID of the first
     * one.
     */
    private Long getRequestStatusID(String status) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("StatusDefinition"));
        sql.addSelectColumn(new Column("StatusDefinition", "STATUSID"));
        Criteria crit = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), status, 0);
        sql.setCriteria(crit);
        DataObject dobj = DataAccessUtil.getInstance().get(sql);
        Row r = dobj.getRow("StatusDefinition");
        return (Long) r.get("STATUSID");
    }

    /**
     * The order is a JSON array text held in RANK of the first Survey_Order row. It is cached
     * under SURVEY_ORDER, tied to that table. An empty cached array triggers a reload. When the
     * table has no row, the empty array returned is not cached.
     */
    public JSONArray getSurveyOrder() throws Exception {
        List tableNames = new ArrayList(1);
        tableNames.add("Survey_Order");

        JSONArray order = (JSONArray) CacheManager.getCacheRepository().getFromCache("SURVEY_ORDER", tableNames, true);
        if (order ==  null || order.length() == 0) {
            SelectQuery sqi = new SelectQueryImpl(new Table("Survey_Order"));
            sqi.addSelectColumn(new Column("Survey_Order", "ORDERID"));
            sqi.addSelectColumn(new Column("Survey_Order", "RANK"));
            DataObject orderDO = DataAccessUtil.getInstance().get(sqi);
            logger.log(Level.FINE, "orderDO : {0}",orderDO);
            if (orderDO.containsTable("Survey_Order")) {
                Row orderRow = orderDO.getRow("Survey_Order");
                order = new JSONArray((String) orderRow.get("RANK"));
                CacheManager.getCacheRepository().addToCache("SURVEY_ORDER", order, tableNames);
            } else {
                order = new JSONArray();
            }
        }
        return order;
    }

    /**
     * Returns false as soon as any common survey rule matches the ticket, which excludes it from
     * surveys. Returns true when no rule matches or allowException() is false. Rules without
     * criteria are skipped.
     */
    private boolean checkGlobalRuleForTicket(DataObject woDO) throws Exception {
        if (allowException()) {
            DataObject exclusionDO = getCommonRulesNew();
            Iterator ruleRows = exclusionDO.getRows("CommonRule_SelectQuery");
            while (ruleRows.hasNext()) {
                Row critRows = (Row) ruleRows.next();
                Long queryID = (Long) critRows.get("QUERYID");
                SelectQuery sq = QueryUtil.getSelectQuery(queryID);
                Criteria queryCriteria = sq.getCriteria();
                if (queryCriteria != null) {
                    boolean checkSurvey = matches(woDO, queryCriteria, true);
                    if (checkSurvey) {
                        logger.log(Level.FINE, "checkGlobalRuleForTicket matching rule returning false");
                        return false;
                    }
                    logger.log(Level.FINE, "checkGlobalRuleForTicket not matching rule");
                }
            }
        }
        return true;
    }

    /**
     * Loads the common rules whose MODULENAME is "survey" and caches the result under
     * SURVEY_COMMON_RULE, tied to CommonRule_SelectQuery. An empty result is cached as well.
     */
    private DataObject getCommonRulesNew() throws Exception {
        List tableNames = new ArrayList(1);
        tableNames.add("CommonRule_SelectQuery");

        DataObject globalRuleDo = (DataObject) CacheManager.getCacheRepository().getFromCache("SURVEY_COMMON_RULE", tableNames, true);
        if (globalRuleDo == null) {
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("CommonRule_SelectQuery"));
            Criteria crit = new Criteria(Column.getColumn("CommonRule_SelectQuery", "MODULENAME"), "survey", 0);
            sqi.setCriteria(crit);
            sqi.addSelectColumn(Column.getColumn("CommonRule_SelectQuery", "COMMONRULESQID"));
            sqi.addSelectColumn(Column.getColumn("CommonRule_SelectQuery", "QUERYID"));
            globalRuleDo = DataAccessUtil.getInstance().get(sqi);
            CacheManager.getCacheRepository().addToCache("SURVEY_COMMON_RULE", globalRuleDo, tableNames);
        }
        return  globalRuleDo;
    }
}
