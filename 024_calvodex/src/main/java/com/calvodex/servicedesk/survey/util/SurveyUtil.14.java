package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import org.json.JSONObject;

/**
 * Survey helpers for resend counts and result notification mails to technicians, read from the
 * survey, response and mapping tables.
 */
public class SurveyUtil {

	private static Logger logger = Logger.getLogger(SurveyUtil.class.getName()); 
	private HdServiceDeskUtil sdUtil;

	private static Pattern wildCardPattern;


	/**
	 * Returns the RETAKE_COUNT stored for the response, or 0 when no SurveyResponseRequestMapping
	 * row matches.
	 */
	public int getResendCount(Long responseId) throws Exception {
		int resendCount = 0;
		/*
		 * FETCHING THE RESEND COUNT FROM THE SURVEYRESPONSEREQUESTMAPPING TABLE
		 */
		SelectQuery mappingSelectQuery = new SelectQueryImpl(Table.getTable("SurveyResponseRequestMapping"));
		mappingSelectQuery.addSelectColumn(Column.getColumn("SurveyResponseRequestMapping", "RESPONSEID"));
		mappingSelectQuery.addSelectColumn(Column.getColumn("SurveyResponseRequestMapping", "RETAKE_COUNT"));

		Criteria mappingCriteria = new Criteria(Column.getColumn("SurveyResponseRequestMapping", "RESPONSEID"), responseId, 0);
		mappingSelectQuery.setCriteria(mappingCriteria);

		DataObject mappingDO = DataAccessUtil.getInstance().get(mappingSelectQuery);

		if (mappingDO != null && !mappingDO.isEmpty()) {
			// Only the first matching row is read.
			resendCount = (Integer) mappingDO.getFirstValue("SurveyResponseRequestMapping", "RETAKE_COUNT");
		}

		return resendCount;
	}

	/**
	 * FOR THE GIVEN SURVEY ID AND RESPONSE ID, SENDS THE NOTIFICATION TO THE SPECIFIED RECIPIENT
	 * THE INTIATED SURVEY MAIL WILL BE SENT ONLY IF THE RESULT <= THE NOTIFICATION PERCENTAGE
	 * THE NOTIFICATION PERCENTAGE(NOTIFY IF % IS BELOW X) IS SAVED IN "SURVEY MAIN" TABLE
	 * THE OPTIONS ARE SAVED IN "SURVEY MAIN" TABLE'S "RESULT NOTIFY OPTION" COLUMN
	 * @param responseId
	 * @param surveyId
	 * @param requesterId
	 * @throws Exception
	 */
	public void sendSurveyResultNotification(Long responseId, Long surveyId, Long requesterId) throws Exception {
		JSONObject responseJSON = getInstance().getResponseDetails(responseId);
		int result = responseJSON.getInt("result");
		// Both links carry the current helpdesk's PORTALID so they open in the same portal the
		// survey belongs to.
		String responseUrl = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl() + "/survey/ViewResponse.jsp?responseID=" + responseId + "&mode=preview&PORTALID=" + MDHThreadLocal.getHelpdesk();
		String ticketUrl = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl() + "/WorkOrder.do?woMode=viewWO&woID=" + responseJSON.getLong("ticket_id") + "&PORTALID=" + MDHThreadLocal.getHelpdesk();
		
		DataObject surveyMainDO = getSurveyListDO();
		if (surveyMainDO == null) {
			return;
		}
		Criteria crit = new Criteria(new Column("Survey_Main", "SURVEYID"), surveyId, 0);
		Row surveyRow = surveyMainDO.getRow("Survey_Main", crit);

		if (surveyRow == null) {
			return;
		}
		
		boolean isResultNotifyEnabled = surveyRow.getBoolean("IS_RESULT_NOTIFY_ENABLED");
		if (!isResultNotifyEnabled) {
			logger.log(Level.INFO,"'Send survey result notification to' option is disabled, hence not sending notification");
			return;
		}
		
		// SENDING NOTIFICATION ONLY IF RESULT <= NOTIFICATION PERCENTAGE => NOTIFY IF % IS BELOW X
		Integer notificationPercentage = surveyRow.getInt("NOTIFICATION_PERCENTAGE");
		// A result equal to the percentage still notifies; only a strictly higher result skips the
		// mail.
		if (result > notificationPercentage) {
			return;
		}
		String resultNotificationOption = surveyRow.getString("RESULT_NOTIFY_OPTION");
		// A missing or blank option string means no recipient is selected, so nothing is sent.
		if (resultNotificationOption == null || resultNotificationOption.trim().isEmpty()) {
			return;
		}
		// A set, so a technician who is both ticket owner and survey technician, or their own
		// reporting-to, gets a single mail.
		HashSet<Long> technicianIds = new HashSet<>();
		JSONObject resultNotificationOptionJSON = new JSONObject(resultNotificationOption);
		if (resultNotificationOptionJSON.has("ticketowner") && resultNotificationOptionJSON.getBoolean("ticketowner") && !(responseJSON.isNull("tech_id")) && responseJSON.has("tech_id") ) {
			technicianIds.add(responseJSON.getLong("tech_id"));
		}
		
		if (resultNotificationOptionJSON.has("reportingto") && resultNotificationOptionJSON.getBoolean("reportingto") && !(responseJSON.isNull("tech_id")) && responseJSON.has("tech_id")) {
			technicianIds.add(UserAdminUtil.getInstance().getReportingTo(responseJSON.getLong("tech_id")));
		}
		
		if (resultNotificationOptionJSON.has("technician") && resultNotificationOptionJSON.getBoolean("technician")) {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SurveyToTechMapping"));
			selectQuery.addSelectColumn(Column.getColumn("SurveyToTechMapping", "ID"));
			selectQuery.addSelectColumn(Column.getColumn("SurveyToTechMapping", "TECH_ID"));
			
			Criteria surveyCrit = new Criteria(Column.getColumn("SurveyToTechMapping", "SURVEY_ID"), surveyId, 0);
			DataObject surveyTechMapDO = DataAccessUtil.getInstance().get("SurveyToTechMapping", surveyCrit);

			if (surveyTechMapDO != null && !surveyTechMapDO.isEmpty()) {
		         // Only the first SurveyToTechMapping row for the survey is added, even if several
		         // exist.
		         Row surveyTechMapRow = surveyTechMapDO.getRow("SurveyToTechMapping");
		         technicianIds.add(surveyTechMapRow.getLong("TECH_ID"));
		    }

		}
		
		// Stops before the template lookup when no option produced a recipient.
		if (technicianIds.isEmpty()) {
			return;
		}
		
		DataObject notificationContentDO = NotificationFactory.getInstance().getNotificationDetails("Survey_Result_Template");		
		if (notificationContentDO == null || notificationContentDO.isEmpty()) {
			return;
		}
		Row notificationRow = notificationContentDO.getFirstRow("NotificationContent");
		String subject = notificationRow.getString("SUBJECT");
		String description= notificationRow.getString("CONTENT");
		
		Map<String, String> placeHolderMap = new HashMap<>();
		// Values from the response are HTML-encoded because they are placed into the HTML mail
		// content; the two links are inserted as built.
		placeHolderMap.put("TicketTitle", IAMEncoder.encodeHTML(responseJSON.getString("ticket_title")));
		placeHolderMap.put("TicketID", String.valueOf(responseJSON.get("ticket_id")));
		if (!responseJSON.has("tech_name") || responseJSON.isNull("tech_name")) {
			placeHolderMap.put("Technician", "N/A");
		} else {
			placeHolderMap.put("Technician", IAMEncoder.encodeHTML(responseJSON.optString("tech_name")));
		}
		placeHolderMap.put("SurveyResultLink", responseUrl);
		placeHolderMap.put("TicketLink", ticketUrl);
		boolean isMailSent = false; 
		// An empty value is still put so the Comments placeholder is replaced rather than left in
		// the mail.
		if (responseJSON.has("response_comment")) {
			placeHolderMap.put("Comments", IAMEncoder.encodeHTML(responseJSON.getString("response_comment")));
		} else {
		 	placeHolderMap.put("Comments", "");
		}
		// The map is shared by every recipient, so only RecipientName changes between iterations,
		// and only when a name is found.
		for (Long techId : technicianIds) {
			String recipientName = ServiceDeskUtil.getInstance().getUserName(techId);
			if (recipientName != null) {
				placeHolderMap.put("RecipientName", IAMEncoder.encodeHTML(recipientName));
			}
			// The description is rendered again per recipient so each mail carries that
			// recipient's name.
			String surveyResultDescription = findAndReplace(description, wildCardPattern, placeHolderMap);
			String emailAddress = ServiceDeskUtil.getInstance().getUserEMailID(techId);
			 
			if (emailAddress != null && !emailAddress.isEmpty()) {
				// The mail links to the ticket, so it goes only to technicians with the
				// ViewRequests role and access to this ticket.
				boolean canView = ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", techId) && WorkOrderUtil.getInstance().checkUserAccessPersmission(responseJSON.getLong("ticket_id"), null, techId);
				if (canView) {
					try {
						// isMailSent is overwritten per recipient and reflects only the last
						// attempt.
						isMailSent = sendWOSurveyNotificationUsingAPI(subject, surveyResultDescription, emailAddress, techId, responseUrl, "", responseJSON.getLong("ticket_id"),false);
						if (isMailSent) {
							logger.log(Level.INFO, "Survey Result Notification Mail sent successfully");
						} else {
							logger.log(Level.SEVERE, "Survey Result Notification Mail not sent");
						}
					} catch (Exception ex) {
						logger.log(Level.SEVERE, "SurveyUtil >> Survey Result Notification >> Exception occurred while sending the survey result notification for technician", ex);
						// A failure for one technician is logged and the loop moves on to the
						// rest.
						continue;
					}
				} else {
					logger.log(Level.SEVERE, "The tech with id : {0} does not have permission for the request {1}", new Long[] {techId, responseJSON.getLong("ticket_id")});
				}
			} else {
				logger.log(Level.SEVERE, "Email address not configured for the technician with id : {0}", techId);
			}
		}
	}

}
