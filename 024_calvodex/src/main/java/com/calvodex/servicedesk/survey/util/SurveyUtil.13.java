package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.ReminderConfigurationUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class SurveyUtil {

    private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());

    private HdServiceDeskUtil sdUtil;

    private static Pattern wildCardPattern;

    /**
     * Sends survey reminders for one reminder configuration. remConf must hold isEnabled,
     * isNotificationLimitEnabled and notificationLimit even when reminders are off, because
     * org.json getBoolean/getLong throw on a missing key. notificationId, configId and
     * remind_after_days are read only when enabled.
     */
    public void sendSurveyReminder(JSONObject remConf) throws Exception {

        boolean isReminderEnabled = remConf.getBoolean("isEnabled");
        boolean isLimited = remConf.getBoolean("isNotificationLimitEnabled");
        Long reminderLimit = remConf.getLong("notificationLimit");
        if(isReminderEnabled){
            Long notificationId = remConf.getLong("notificationId");
            Long configId = remConf.getLong("configId");
            DataObject dObj = NotificationFactory.getInstance().getNotificationDetails(notificationId);
            Row notificationRow = dObj.getFirstRow("NotificationContent");
            DataObject surveyDO = getSurveyDetails(configId);
            // SURVEYID and TYPEID must be read here, because surveyDO is overwritten by the
            // response query below.
            Long surveyID = (Long) surveyDO.getFirstValue("Survey_Main", "SURVEYID");
            Long typeId = (Long) surveyDO.getFirstValue("Survey_Main", "TYPEID");

            SelectQuery sql = new SelectQueryImpl(Table.getTable("Survey_Response_Main"));
            sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "SURVEYID"));
            sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "USERID"));
            sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "RESPONSETIME"));
            sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "RESPONSEID"));
            sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "SENDTIME"));
            sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "HELPDESKID"));
            sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "REMINDERCOUNT"));
            Criteria criteria = new Criteria(Column.getColumn("Survey_Response_Main", "SURVEYID"), surveyID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("Survey_Response_Main", "SENDTIME"), null, 1));
            criteria = criteria.and(new Criteria(Column.getColumn("Survey_Response_Main", "RESPONSETIME"), null, 0));
            // Without the reminder-count criterion nothing caps repeats. Every run that falls
            // inside the window checked per row mails the same response again.
            if(isLimited) {
                criteria = criteria.and(new Criteria(Column.getColumn("Survey_Response_Main", "REMINDERCOUNT"), reminderLimit, 7));
            }
            sql.setCriteria(criteria);
            // TYPEID 4 surveys skip the request joins. Their reminders go to the response's own
            // USERID instead of a ticket requester.
            if (typeId != 4) {
                Join join = new Join("Survey_Response_Main", "SurveyResponseRequestMapping", new String[]{"RESPONSEID"}, new String[]{"RESPONSEID"}, 1);
                Join join1 = new Join("SurveyResponseRequestMapping", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
                Join join2 = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
                sql.addJoin(join);
                sql.addJoin(join1);
                sql.addJoin(join2);
                sql.addSelectColumn(Column.getColumn("SurveyResponseRequestMapping", "RESPONSEID"));
                sql.addSelectColumn(Column.getColumn("SurveyResponseRequestMapping", "WORKORDERID"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "OBOID"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "DESCRIPTION"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "CREATEDTIME"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "COMPLETEDTIME"));
                sql.addSelectColumn(new Column("WorkOrderStates", "WORKORDERID"));
                sql.addSelectColumn(new Column("WorkOrderStates", "CLOSURECODEID"));
            }
            surveyDO = DataAccessUtil.getInstance().get(sql);
            Iterator surveyIter = surveyDO.getRows("Survey_Response_Main");
            while (surveyIter.hasNext()) {
                Row sRow = (Row) surveyIter.next();
                Long respId = sRow.getLong("RESPONSEID");
                Long sendTime = sRow.getLong("SENDTIME");
                Long userId = sRow.getLong("USERID");
                Long surveyHelpdeskID = sRow.getLong("HELPDESKID");
                Long currentTime = (System.currentTimeMillis());
                // remind_after_days is converted to milliseconds, e.g. 2 days = 172,800,000 ms.
                Long remindAfter = (remConf.getLong("remind_after_days") * 24L * 60L * 60L * 1000L);
                int responseExpiry = getExpiryPeriod(surveyID);
                String subject = notificationRow.getString("SUBJECT");
                String description = notificationRow.getString("CONTENT");
                Row srrmRow = null;
                Row wRow = null;
                Row wosRow = null;
                if (typeId != 4) {
                    Criteria srrmCriteria = new Criteria(Column.getColumn("SurveyResponseRequestMapping", "RESPONSEID"), respId, 0);
                    // The joined result holds rows per table, so each related row is looked up
                    // again by key. A response without a mapping or work order row is skipped, not
                    // failed.
                    srrmRow = surveyDO.getRow("SurveyResponseRequestMapping", srrmCriteria);
                    if(srrmRow == null) {
                        logger.log(Level.WARNING, "SurveyUtil >> sendSurveyReminder >> Skipping survey response (responseId: " + respId + ") as survey-request mapping row is missing");
                        continue;
                    }
                    Long mappedWorkOrderId =  srrmRow.getLong("WORKORDERID");
                    if(mappedWorkOrderId == null) {
                        logger.log(Level.WARNING, "SurveyUtil >> sendSurveyReminder >> Skipping survey response (responseId: " + respId + ") as mapped workorder id is null");
                        continue;
                    }
                    Criteria woCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), mappedWorkOrderId, 0);
                    wRow = surveyDO.getRow("WorkOrder", woCriteria);
                    if(wRow == null) {
                        logger.log(Level.WARNING, "SurveyUtil >> sendSurveyReminder >> Skipping survey response (responseId: " + respId + ") as workorder row is missing for workorderId: " + mappedWorkOrderId);
                        continue;
                    }
                    Criteria wosCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), mappedWorkOrderId, 0);
                    wosRow = surveyDO.getRow("WorkOrderStates", wosCriteria);
                    if(wosRow == null) {
                        // A missing state row is only logged. The closure code then stays "-".
                        logger.log(Level.WARNING, "SurveyUtil >> sendSurveyReminder >> Workorder state row is missing for responseId: " + respId + ", workorderId: " + mappedWorkOrderId);
                    }
                }
                // A reminder goes out only inside the window from sendTime + remindAfter to
                // sendTime + expiry, inclusive. With expiry 7 and remind_after_days 2 that is day
                // 2 through day 7 after sending. The 24L keeps the product in long: in int, 25
                // days (2,160,000,000 ms) would overflow.
                if ((sendTime + responseExpiry * 24L * 60L * 60L * 1000L >= currentTime) && (currentTime - sendTime >= remindAfter)) {
                    if (typeId != 4) {
                        // srrmRow and wRow are non-null here, because the null cases were skipped
                        // above.
                        Long ticketID = srrmRow.getLong("WORKORDERID");
                        Long requesterID = wRow.getLong("REQUESTERID");
                        Long oboID = wRow.getLong("OBOID");
                        String requesterName = ServiceDeskUtil.getInstance().getUserName(requesterID);
                        String toAddress = ServiceDeskUtil.getInstance().getUserEMailID(requesterID);
                        String woTitle = wRow.getString("TITLE");
                        String woDesc = wRow.getString("DESCRIPTION");

                        // The locale stays empty when localization is off, so the survey link ends
                        // in "&locale=".
                        String locale = "";
                        if (ResourcesUtil.getInstance().isLocalizationSupported()) {
                            locale = ResourcesUtil.getInstance().getUserLocale(requesterID);
                        }

                        String ticketLink = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/WorkOrder.do?woMode=viewWO&woID=" + ticketID;
                        ticketLink = "<a href=\"" + ticketLink +"\" rel=\"noopener noreferrer\"> Link To Request </a>"; //NO I18N
                        String closureCode = "-";
                        DateFormat formatter = new SimpleDateFormat(SDUtil.getTimeFormatForUser(requesterID));
                        String createdTime = formatter.format(new Date(wRow.getLong("CREATEDTIME")));
                        String completedTime = formatter.format(new Date(wRow.getLong("COMPLETEDTIME")));

                        Map<String, String> placeHolderMap = new HashMap<>();
                        placeHolderMap.put("RequesterName", requesterName);
                        placeHolderMap.put("TicketTitle", woTitle);
                        placeHolderMap.put("TicketID", ticketID.toString());
                        placeHolderMap.put("TicketDesc", woDesc);
                        placeHolderMap.put("TicketLink",ticketLink);
                        placeHolderMap.put("CreatedDate", createdTime);
                        placeHolderMap.put("CompletedDate", completedTime);
                        placeHolderMap.put("ClosureCode", closureCode);

                        // The subject is filled before the HTML-encoded name and title replace the
                        // raw values. It therefore carries them unencoded.
                        String title = findAndReplace(subject, wildCardPattern, placeHolderMap);
                        // Ticket titles may contain line breaks. They are stripped so the subject
                        // stays on one line.
                        title = StringUtils.replace(title, "\n", ""); //No I18N
                        title = StringUtils.replace(title, "\r", ""); //No I18N
                        boolean isMailSent = false;
                        // The requester's address gates both sends. The OBO user gets no reminder
                        // when the requester has no email.
                        if (!"".equals(ServiceDeskUtil.getInstance().getUserEMailID(requesterID))) {

                            if (respId != null && respId > 0) {
                                if(wosRow != null) {
                                    Long closureId = (Long) wosRow.get("CLOSURECODEID");
                                    if (closureId != null) {
                                        closureCode = WorkOrderUtil.getInstance().getClosureCode(closureId);
                                        // The map is updated only when a closure id is found, so
                                        // the "-" default survives otherwise.
                                        placeHolderMap.put("ClosureCode", IAMEncoder.encodeHTML(closureCode));
                                    }
                                }
                                Map surveyData = new HashMap();
                                surveyData.put("responseID", respId.toString());
                                surveyData.put("userID", requesterID.toString());
                                surveyData.put("sID", String.valueOf(surveyID));
                                surveyData.put("portalID", surveyHelpdeskID);
                                // One encrypted key carries response, user, survey and portal. It
                                // is shared by the load and skip links, so both open the same
                                // response.
                                String encryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(surveyData, -1, requesterID);
                                String url = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=loadSurvey&surveyData=" + encryptedSurveyKey + "&locale=" + locale;
                                String cancel = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=skipSurvey&surveyData=" + encryptedSurveyKey;
                                placeHolderMap.put("SurveyLink", url);
                                placeHolderMap.put("SkipSurvey", cancel);
                                // The description gets HTML-encoded values, unlike the subject
                                // filled earlier.
                                placeHolderMap.put("RequesterName", IAMEncoder.encodeHTML(requesterName));
                                placeHolderMap.put("TicketTitle", IAMEncoder.encodeHTML(woTitle));
                                String surveyDescription = findAndReplace(description, wildCardPattern, placeHolderMap);
                                try {
                                    // Only the send itself is guarded. A failure in the lookups or
                                    // encryption above propagates and stops the remaining rows.
                                    isMailSent = sendWOSurveyNotificationUsingAPI(title, surveyDescription, toAddress, requesterID, url, cancel, ticketID, false);
                                } catch (Exception e) {
                                    logger.log(Level.SEVERE, "SurveyUtil >> SurveyReminder >> Exception occurred while sending the survey reminder for Requester", e);
                                }
                            }
                            // This uses the same respId > 0 test as the requester block, so that
                            // block has always run first. TicketTitle and ClosureCode are already
                            // encoded in the shared map. Only the link and name entries are
                            // overwritten here.
                            if (oboID != null && !"".equals(ServiceDeskUtil.getInstance().getUserEMailID(oboID)) && respId != null && respId > 0) {
                                Map<String, String> oboSurveyData = new HashMap<>();
                                oboSurveyData.put("responseID", respId.toString());
                                oboSurveyData.put("userID", oboID.toString());
                                oboSurveyData.put("sID", String.valueOf(surveyID));
                                // Unlike the requester's key, the OBO key takes its portal from
                                // the current thread's helpdesk, not the response row's
                                // HELPDESKID.
                                oboSurveyData.put("portalID", MDHThreadLocal.getHelpdesk().toString());
                                String oboEncryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(oboSurveyData, -1, oboID);
                                String oboUrl = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=loadSurvey&surveyData=" + oboEncryptedSurveyKey + "&locale=" + locale;
                                String oboCancelUrl = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=skipSurvey&surveyData=" + oboEncryptedSurveyKey;
                                placeHolderMap.put("SurveyLink", oboUrl);
                                placeHolderMap.put("SkipSurvey", oboCancelUrl);
                                String oboName = ServiceDeskUtil.getInstance().getUserName(oboID);
                                String oboAddress = ServiceDeskUtil.getInstance().getUserEMailID(oboID);
                                placeHolderMap.put("RequesterName", IAMEncoder.encodeHTML(oboName));
                                String oboSurveyDescription = findAndReplace(description, wildCardPattern, placeHolderMap);
                                try {
                                    // The send call is the left operand, so the OBO mail goes out
                                    // even when the requester send failed. The count is then
                                    // updated only if both returned true. If this send throws,
                                    // isMailSent keeps the requester's result.
                                    isMailSent = sendWOSurveyNotificationUsingAPI(title, oboSurveyDescription, oboAddress, oboID, oboUrl, oboCancelUrl, ticketID, false) && isMailSent;
                                } catch (Exception e) {
                                    logger.log(Level.SEVERE, "SurveyUtil >> SurveyReminder >> Exception occurred while sending the survey reminder for OBO User", e);
                                }
                            }
                            // update reminderCount of survey_response_main
                            if (isMailSent) {
                               // This updates the REMINDERCOUNT column that the limit criterion in
                               // the query compares against.
                               ReminderConfigurationUtil.getInstance().updateReminderCount(respId, "Survey_Response_Main", "RESPONSEID", "REMINDERCOUNT");
                            }
                        }
                    } else {
                        // TYPEID 4 rows only queue or send the mail here. REMINDERCOUNT is not
                        // updated in this method for them.
                        Map<String, String> lookupTable = new HashMap<>();
                        lookupTable.put("RequesterName", IAMEncoder.encodeHTML(HdServiceDeskUtil.getInstance().getUserName(userId)));
                        String title = findAndReplace(subject, wildCardPattern, lookupTable);
                        title = title.replaceAll("\n", "");
                        title = title.replaceAll("\r", "");
                        String toAddress = HdServiceDeskUtil.getInstance().getUserEMailID(userId);
                        Map surveyData = new HashMap();
                        surveyData.put("responseID", respId.toString());
                        surveyData.put("userID", userId.toString());
                        surveyData.put("sID", String.valueOf(surveyID));
                        surveyData.put("portalID", surveyHelpdeskID);
                        String encryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(surveyData, -1, userId);
                        String locale = "";
                        if (ResourcesUtil.getInstance().isLocalizationSupported()) {
                            locale = ResourcesUtil.getInstance().getUserLocale(userId);
                        }
                        String url = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl() + "/sd/SurveyDetails.sd?action=loadSurvey&surveyData=" + encryptedSurveyKey + "&locale=" + locale;
                        String cancel = HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=skipSurvey&surveyData=" + encryptedSurveyKey;
                        lookupTable.put("SurveyLink", url);
                        lookupTable.put("SkipSurvey", cancel);
                        String surveyDescription = findAndReplace(description, wildCardPattern, lookupTable);
                        try {
                            JSONObject surveyReminderObj = new JSONObject();
                            surveyReminderObj.put("to_address", toAddress);
                            surveyReminderObj.put("subject", title);
                            surveyReminderObj.put("description", surveyDescription);
                            surveyReminderObj.put("resp_id", respId);
                            // When the job scheduler runs, the mail is queued as a one-time job
                            // keyed by respId. Otherwise it is sent in this thread.
                            if(JobScheduler.isJobSchedulerRunning()) {
                                logger.log(Level.INFO, "Sending survey reminder mail using job scheduler");
                                JSONObject jobInputJson = new JSONObject();
                                jobInputJson.put("ENTITY_NAME", "SURVEY_REMINDER");
                                jobInputJson.put("ENTITY_ID", respId);
                                jobInputJson.put("NOTIFY_TYPE", "MAIL");
                                jobInputJson.put("NOTIFY_FROM", "SURVEY_REMINDER");
                                jobInputJson.put("SURVEY_REMINDER_OBJ", surveyReminderObj);
                                JobInput jobInput = new JobInput(jobInputJson);
                                JobQueue.addOneTimeJobToQueue(jobInput, null, JobExecutorEnum.MAIL_NOTIFICATION_JOB);
                            } else {
                                logger.log(Level.INFO, "Sending survey reminder mail using notification factory");
                                ReminderConfigurationUtil.getInstance().sendReminder(surveyReminderObj);
                            }
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "SurveyUtil >> Periodic survey reminder exception ", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the survey response row mapped to a work order. It returns null when no mapping
     * exists or its RESPONSEID is null. If several mappings exist, only the first row's response
     * is used.
     */
    public Row getSurveyResponseRowForRequest(Long woID) throws Exception {
        Row responseRow = null;
        DataObject surveyResponseDO = null;
        Criteria surveyCriteria = new Criteria(Column.getColumn("SurveyResponseRequestMapping", "WORKORDERID"), woID, 0);
        DataObject surveyMappingDO = DataAccessUtil.getInstance().get("SurveyResponseRequestMapping", surveyCriteria);
        if (surveyMappingDO != null && !surveyMappingDO.isEmpty()) {
            Long responseId = (Long) surveyMappingDO.getFirstValue("SurveyResponseRequestMapping", "RESPONSEID");
            if (responseId != null) {
                responseRow = getSurveyResponseRow(responseId);
            }
        }
        return responseRow;
    }
}
