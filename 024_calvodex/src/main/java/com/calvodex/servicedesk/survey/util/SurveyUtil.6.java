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
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONObject;

public class SurveyUtil {

    private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());

    private HdServiceDeskUtil sdUtil;

    private static Pattern wildCardPattern;

    private enum SurveyStatusEnum {
        RUNNING(1L), STOPPED(2L), DELETED(3L), SAVED(4L);
        private Long idVal;

        SurveyStatusEnum(Long id) {
            idVal = id;
        }


        public Long getStatusId() {
            return idVal;
        }
    }

    private enum SurveyTypeEnum {
        INCIDENT(1L), SERVICE(2L), INCIDENTNSERVICE(3L), PERIODIC(4L);
        private Long idVal;

        SurveyTypeEnum(Long id) {
            idVal = id;
        }


        public Long getTypeId() {
            return idVal;
        }
    }


    public String sendTicketSurvey(Long ticketID, Long requesterID, boolean isResend) throws Exception {
        String returnMessage = "success";
        boolean isSurveySent = false;

        if (HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {


            String orderString = getSurveyOrder();

            if (orderString.length() == 0) {
                logger.log(Level.SEVERE, "Seems there is no surveys running (Empty SURVEY_ORDER). Not proceeding survey process further for the ticket");
                return SDPAPIUtil.getI18NString("admin.survey.active.error");
            }

            DataObject woDO = null;
            SelectQuery woQuery = new SelectQueryImpl(new Table("WorkOrder"));

            Join join1 = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
            Join join2 = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
            Join join3 = new Join("WorkOrder", "SDUser", new String[]{"REQUESTERID"}, new String[]{"USERID"}, 1);
            Join join4 = new Join("WorkOrder", "RequesterEMailIDs", new String[]{"REQUESTERID"}, new String[]{"USERID"}, 1);
//    Adding additional join to get the userEmailID
            Join userEmailJoin = new Join("WorkOrder", "AaaUserContactInfo", new String[]{"REQUESTERID"}, new String[]{"USER_ID"}, 1);
            Join userContactInfoJoin = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1);

            woQuery.addJoin(join1);
            woQuery.addJoin(join2);
            woQuery.addJoin(join3);
            woQuery.addJoin(join4);
            woQuery.addJoin(userEmailJoin);
            woQuery.addJoin(userContactInfoJoin);

            woQuery.addSelectColumn(new Column("WorkOrder", "WORKORDERID"));
            woQuery.addSelectColumn(new Column("WorkOrder", "OBOID"));
            woQuery.addSelectColumn(new Column("WorkOrder", "IS_CATALOG_TEMPLATE"));
            woQuery.addSelectColumn(new Column("WorkOrder", "TITLE"));
            woQuery.addSelectColumn(new Column("WorkOrder", "DESCRIPTION"));
            woQuery.addSelectColumn(new Column("WorkOrder", "COMPLETEDTIME"));
            woQuery.addSelectColumn(new Column("WorkOrder", "CREATEDTIME"));
            woQuery.addSelectColumn(new Column("WorkOrder", "REQUESTERID"));
            woQuery.addSelectColumn(new Column("WorkOrder", "SITEID"));
            woQuery.addSelectColumn(new Column("WorkOrder", "DEPTID"));
            woQuery.addSelectColumn(new Column("WorkOrder", "SERVICEID"));
            woQuery.addSelectColumn(new Column("WorkOrder", "TEMPLATEID"));
            woQuery.addSelectColumn(new Column("WorkOrder", "MODEID"));
            woQuery.addSelectColumn(new Column("WorkOrder", "SURVEYSTATUS"));

            woQuery.addSelectColumn(new Column("WorkOrderStates", "WORKORDERID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "CLOSURECODEID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "OWNERID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "STATUSID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "LEVELID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "PRIORITYID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "CATEGORYID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "URGENCYID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "IMPACTID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "REQUESTTYPEID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "SUBCATEGORYID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "ITEMID"));

            woQuery.addSelectColumn(new Column("WorkOrder_Queue", "WORKORDERID"));
            woQuery.addSelectColumn(new Column("WorkOrder_Queue", "QUEUEID"));


            woQuery.addSelectColumn(new Column("SDUser", "USERID"));
            woQuery.addSelectColumn(new Column("SDUser", "ISVIPUSER"));
            woQuery.addSelectColumn(new Column("RequesterEMailIDs", "MAILLISTID"));
            woQuery.addSelectColumn(new Column("RequesterEMailIDs", "EMAILID"));

            woQuery.addSelectColumn(new Column("AaaUserContactInfo", "USER_ID"));
            woQuery.addSelectColumn(new Column("AaaUserContactInfo", "CONTACTINFO_ID"));
            woQuery.addSelectColumn(new Column("AaaContactInfo", "CONTACTINFO_ID"));
            woQuery.addSelectColumn(new Column("AaaContactInfo", "EMAILID"));

            woQuery.setCriteria(new Criteria(new Column("WorkOrder", "WORKORDERID"), ticketID, 0));

            if (excludeTechnician() && HdServiceDeskUtil.getInstance().isTechnicianCheck(requesterID) && !isResend) {
                logger.log(Level.SEVERE, "Survey not sent for this request since exclude technician is enabled in survey exclusion");
                return SDPAPIUtil.getI18NString("sdp.requests.viewrequest.surveyfailuremsg");
            }
            woDO = DataAccessUtil.getInstance().get(woQuery);
            logger.log(Level.FINE, "WODO: {0}", woDO);

            Row woRow = woDO.getRow("WorkOrder");
            Long woID = (Long) woRow.get("WORKORDERID");
            Long oboID = (Long) woRow.get("OBOID");

            if (!requesterID.equals(woRow.getLong("REQUESTERID"))) {
                return SDPAPIUtil.getI18NString("admin.survey.requesterid.mismatch");
            }

            if (!checkGlobalRuleForTicket(woDO) && !isResend) {// global survey exclusion
                logger.log(Level.SEVERE, "Survey not sent for this request since criteria configured in survey exclusion matches");
                return SDPAPIUtil.getI18NString("sdp.requests.viewrequest.surveyfailuremsg");
            }
            Row surveyRow = null;
            Long responseID = null;
            Row wosRow = woDO.getRow("WorkOrderStates");
            Long wosStatusId = null;
            String requestStatus = null;
            if (wosRow != null) {
                wosStatusId = (Long) wosRow.get("STATUSID");
            }
            if (!isResend) {
                surveyRow = getMatchingSurveyNew(woDO);
            } else {
                Row surveyResponseRow = getInstance().getSurveyResponseRowForRequest(woID);
                if (surveyResponseRow != null) {
                    Long surveyId = surveyResponseRow.getLong("SURVEYID");
                    responseID = surveyResponseRow.getLong("RESPONSEID");
                    DataObject surveyMainDO = getSurveyListDO();
                    if (surveyMainDO != null && !surveyMainDO.isEmpty()) {
                        Criteria surveyIdCriteria = new Criteria(Column.getColumn("Survey_Main", "SURVEYID"), surveyId, 0);
                        Criteria surveyStatusCriteria = new Criteria(Column.getColumn("Survey_Main", "STATUSID"), SurveyStatusEnum.RUNNING.getStatusId(), 0);
                        surveyRow = surveyMainDO.getRow("Survey_Main", surveyIdCriteria.and(surveyStatusCriteria));
                    }
                }

            }
            if (surveyRow != null) {
                if (surveyRow.get("MODULE_STATUS_ID") != null) {
                    Long module_status_id = surveyRow.getLong("MODULE_STATUS_ID");
                    requestStatus = SDUtil.getStatusInternalName(module_status_id, "");
                }
                if (wosStatusId != null && requestStatus != null) {
                    String currentRequestStatus = SDUtil.getStatusInternalName(wosStatusId, "");
                    if (!currentRequestStatus.equals(requestStatus)) {
                        logger.log(Level.SEVERE, "survey is configured for {0} status,current request status is {1},hence skipping the survey operation", new String[]{requestStatus, currentRequestStatus});
                        return SDPAPIUtil.getI18NString("sdp.requests.viewrequest.surveyfailuremsg");
                    }
                    if ("Closed".equals(requestStatus) &&
                            NotificationFactory.getInstance().getContentConfiguration("RequesterInfo_E-Mail").contains("SurveyContent") && WorkOrderUtil.getInstance().checkNotifyEnabled("RequesterInfo", "E-Mail") && !isResend) {
                        logger.log(Level.SEVERE, "Survey is triggered in request closing notification..");
                        return SDPAPIUtil.getI18NString("sdp.requests.viewrequest.surveyfailuremsg");
                    } else if ("Resolved".equals(requestStatus) &&
                            NotificationFactory.getInstance().getContentConfiguration("RequestResolved_E-Mail").contains("SurveyContent") && WorkOrderUtil.getInstance().checkNotifyEnabled("RequestResolved", "E-Mail") && !isResend) {
                        logger.log(Level.SEVERE, "Survey is triggered in request resolved notification..");
                        return SDPAPIUtil.getI18NString("sdp.requests.viewrequest.surveyfailuremsg");
                    }
                }

                Long surveyID = (Long) surveyRow.get("SURVEYID");
                int surveyStatus = woRow.getInt("SURVEYSTATUS");

                if (isResend && (surveyStatus == 1)) {
                    logger.log(Level.SEVERE, "Survey cannot be resent since resend mail has already been sent");
                    return SDPAPIUtil.getI18NString("sdp.request.invalidoperation.autherror");
                }

                Integer resendCount = null;

                if (isResend) {
                    resendCount = getResendCount(responseID);
                    if (resendCount > 1) {
                        logger.log(Level.SEVERE, "Survey cannot be resent more than 2 times");
                        return SDPAPIUtil.getI18NString("admin.requests.viewrequest.resend.surveyfailuremsg");
                    }
                }


                Long groupID = (((Boolean) woRow.get("IS_CATALOG_TEMPLATE")).booleanValue() ? 2L : 1L);

                String locale = "";
                Row emailRow = null;
                if (ResourcesUtil.getInstance().isLocalizationSupported()) {
                    locale = ResourcesUtil.getInstance().getUserLocale(requesterID);
                    Long langID = getLangIdFromLocale(locale);
                    emailRow = getMatchingTranslation(SurveyTypeEnum.INCIDENT, langID);
                } else {
                    emailRow = getMatchingTranslation(SurveyTypeEnum.INCIDENT, null);
                }
                String description = (String) emailRow.get("DESCRIPTION");
                String message = (String) emailRow.get("MESSAGE");


                String reqName = sdUtil.getUserName(requesterID);
                String toAddress = sdUtil.getUserEMailID(requesterID);

                String woTitle = (String) woRow.get("TITLE");
                String woDesc = (String) woRow.get("DESCRIPTION");

                DateFormat formatter = new SimpleDateFormat(SDUtil.getTimeFormatForUser(requesterID));
                String createdTime = formatter.format(new Date(((Long) woRow.get("CREATEDTIME")).longValue()));
                String completedTime = formatter.format(new Date(((Long) woRow.get("COMPLETEDTIME")).longValue()));

                String ticketLink = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl() + "/WorkOrder.do?woMode=viewWO&woID=" + ticketID;
                ticketLink = "<a href=\"" + ticketLink + "\"> Link To Request </a>";

                String closureStatus = "-";
                Map<String, String> lookupTable = new HashMap<>();
                lookupTable.put("RequesterName", reqName);
                lookupTable.put("TicketTitle", woTitle);
                lookupTable.put("TicketID", Long.toString(ticketID.longValue()));
                lookupTable.put("TicketDesc", woDesc);
                lookupTable.put("TicketLink", ticketLink);
                lookupTable.put("CreatedDate", createdTime);
                lookupTable.put("CompletedDate", completedTime);

                lookupTable.put("ClosureCode", closureStatus);
                String title = findAndReplace(message, wildCardPattern, lookupTable);

                title = RegExUtils.replaceAll(title, "\n", "");
                title = RegExUtils.replaceAll(title, "\r", "");

                String surveyExpiry = String.valueOf(surveyRow.getInt("EXPIRY"));
                if (!"".equals(sdUtil.getUserEMailID(requesterID))) {
                    String firstName = sdUtil.getFirstNameOfUser(requesterID);
                    String lastName = sdUtil.getLastNameOfUser(requesterID);
                    String middleName = sdUtil.getMiddleNameOfUser(requesterID);

                    Long respID = null;
                    if (!isResend) {
                        respID = addResponseEntry(surveyID, null, woID, groupID, false);
                    } else {
                        respID = responseID;
                    }
                    if ((respID != null) && (respID > 0L)) {
                        if (wosRow != null) {
                            Long closureId = (Long) wosRow.get("CLOSURECODEID");
                            if (closureId != null) {
                                closureStatus = WorkOrderUtil.getInstance().getClosureCode(closureId);
                                lookupTable.put("ClosureCode", IAMEncoder.encodeHTML(closureStatus));
                            }
                        }

                        Map surveyData = new HashMap();
                        String encryptedSurveyKey = null;
                        String url = null;
                        String cancel = null;
                        surveyData.put("responseID", respID.toString());
                        surveyData.put("userID", requesterID.toString());
                        surveyData.put("sID", String.valueOf(surveyID));
                        surveyData.put("portalID", MDHThreadLocal.getHelpdesk());
                        if (isResend) {
                            surveyData.put("isResend", isResend);
                            surveyData.put("count", String.valueOf(resendCount));// resend count
                            surveyData.put("resendTime", String.valueOf(System.currentTimeMillis()));
                        }
                        encryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(surveyData, -1, requesterID);
                        url = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl() + "/sd/SurveyDetails.sd?action=loadSurvey&surveyData=" + encryptedSurveyKey + "&locale=" + locale;
                        cancel = HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=skipSurvey&surveyData=" + encryptedSurveyKey;

                        lookupTable.put("SurveyLink", url);
                        lookupTable.put("SkipSurvey", cancel);
                        lookupTable.put("RequesterName", IAMEncoder.encodeHTML(reqName));
                        lookupTable.put("FirstName", IAMEncoder.encodeHTML(firstName));
                        lookupTable.put("LastName", IAMEncoder.encodeHTML(lastName));
                        lookupTable.put("MiddleName", IAMEncoder.encodeHTML(middleName));
                        lookupTable.put("TicketTitle", IAMEncoder.encodeHTML(woTitle));
                        lookupTable.put("SurveyExpiry", surveyExpiry);
                        logger.log(Level.FINE, " url : {0} ", url);
                        String surveyDescription = findAndReplace(description, wildCardPattern, lookupTable);
                        logger.log(Level.FINE, " surveyDescription : {0} ", surveyDescription);
                        try {
                            isSurveySent = sendWOSurveyNotificationUsingAPI(title, surveyDescription, toAddress, requesterID, url, cancel, woID, isResend);

                            if (isResend) {

                                Row historyRow = new Row("WorkOrderHistory");
                                historyRow.set("WORKORDERID", woID);
                                Long userID = ServiceDeskUtil.getInstance().getUserId();
                                historyRow.set("OPERATIONOWNERID", userID);
                                historyRow.set("DESCRIPTION", "Survey has been resent");
                                historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                                historyRow.set("OPERATION", "RESEND_SURVEY");
                                DataObject dataObject = new WritableDataObject();
                                dataObject.addRow(historyRow);
                                DataAccessUtil.getInstance().add(dataObject);

                            }
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "SurveyUtil >> closeRequest >> Exception occured while sending the survey on closing the request ", e);
                        }

                        boolean isMsTeamsEnabled = false;
                        boolean isWhatsAppSurveyEnabled = false;

                        Long currentPortalID = MDHThreadLocal.getHelpdesk();
                        try {
                            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());

                            JSONObject msTeamsService = IntegrationUtil.getInstance().getIntegrationService("msTeams");
                            JSONObject whatsAppService = IntegrationUtil.getInstance().getIntegrationService("whatsapp");
                            JSONObject whatsAppVariables = IntegrationUtil.getInstance().getIntegrationVariables("whatsapp");
                            JSONObject whatsAppSurveyConfig = whatsAppVariables != null ? whatsAppVariables.optJSONObject("sendSurvey") : null;

                            isMsTeamsEnabled = msTeamsService != null && msTeamsService.optBoolean("isEnabled");
                            isWhatsAppSurveyEnabled = whatsAppService != null && whatsAppService.optBoolean("isEnabled") && (whatsAppSurveyConfig != null && whatsAppSurveyConfig.optBoolean("value", Boolean.TRUE));
                        } finally {
                            MDHThreadLocal.setHelpdeskId(currentPortalID);
                        }

                        if(isMsTeamsEnabled || isWhatsAppSurveyEnabled ) {
                            JSONObject jobInputJson = new JSONObject();
                            jobInputJson.put("EXECUTORTYPE", "external_integration");
                            jobInputJson.put("service", "integration");
                            jobInputJson.put("action", "sendSurvey");
                            jobInputJson.put("module", "survey");
                            JSONObject surveyDetails = new JSONObject().put("surveyURL",url).put("userID",requesterID).put("moduleId",woID);
                            jobInputJson.put("surveyDetails", surveyDetails);
                            jobInputJson.put("sendToWhatsApp",isWhatsAppSurveyEnabled);
                            jobInputJson.put("sendToMsTeams",isMsTeamsEnabled);
                            JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);
                        }
                    }

                    if ((oboID != null) && !"".equals(sdUtil.getUserEMailID(oboID)) && !isResend) {
                        Long oboRespID = addResponseEntry(surveyID, null, woID, groupID, true);
                        if (oboRespID > 0L) {
                            Map obosurveyData = new HashMap();
                            obosurveyData.put("responseID", oboRespID.toString());
                            obosurveyData.put("userID", oboID.toString());
                            obosurveyData.put("sID", String.valueOf(surveyID));
                            obosurveyData.put("portalID", MDHThreadLocal.getHelpdesk());
                            String oboencryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(obosurveyData, -1, oboID);
                            String oboUrl = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl() + "/sd/SurveyDetails.sd?action=loadSurvey&surveyData=" + oboencryptedSurveyKey + "&locale=" + locale;
                            String oboCancelUrl = HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=skipSurvey&surveyData=" + oboencryptedSurveyKey;

                            lookupTable.put("SurveyLink", oboUrl);
                            lookupTable.put("SkipSurvey", oboCancelUrl);

                            String oboName = sdUtil.getUserName(oboID);
                            String oboAddress = sdUtil.getUserEMailID(oboID);

                            lookupTable.put("RequesterName", IAMEncoder.encodeHTML(oboName));
                            lookupTable.put("FirstName", IAMEncoder.encodeHTML(firstName));
                            lookupTable.put("LastName", IAMEncoder.encodeHTML(lastName));
                            lookupTable.put("MiddleName", IAMEncoder.encodeHTML(middleName));
                            lookupTable.put("SurveyExpiry", surveyExpiry);
                            String oboSurveyDescription = findAndReplace(description, wildCardPattern, lookupTable);

                            try {
                                isSurveySent = sendWOSurveyNotificationUsingAPI(title, oboSurveyDescription, oboAddress, oboID, oboUrl, oboCancelUrl, woID, isResend);

                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "SurveyUtil >> closeRequest >> Exception occured while sending the survey on closing the request ", e);
                            }
                        }

                    }
                    if (isSurveySent) {
                        WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("SURVEYSTATUS", 1, woID.longValue());
                        logger.log(Level.INFO, "Survey Status updated for this request since survey mail sent successfully");
                    } else {
                        logger.log(Level.SEVERE, "Survey Status not updated for this request since survey mail sending failed");
                    }
                }
            } else {
                logger.log(Level.SEVERE, "No active surveys matches the current request");
                returnMessage = SDPAPIUtil.getI18NString("sdp.requests.viewrequest.surveyfailuremsg");
            }

        } else {
            logger.log(Level.SEVERE, "Outgoing mail server is not configured and so not processed the Ticket survey");
            returnMessage = SDPAPIUtil.getI18NString("sdp.common.mail.serverErr");
        }
        return returnMessage;
    }


}
