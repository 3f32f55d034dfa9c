/*
 * Defines the shared names used by mail fetching and sending: schedule, template and module names,
 * the three message-processing modes, and the attachment, virus-scan, error-folder and
 * connectivity setting names. It also holds the list of approval notification names. Two nested
 * enums classify mail properties: PropertyType splits every MailProperty into a basic group and an
 * other group, and answers membership through contains.
 */
package com.calvodex.servicedesk.mailutils;

import java.util.ArrayList;
import java.util.Arrays;

public class MailConstants
{
	public static final String MAILFETCHINGSCHEDULE = "MailFetchingSchedule";
	public static final String MAILFETCHINGTEMPLATE = "MailFetchingTemplate";
	public static final String MAILFETCHINGMODULE = "MAIL_FETCHING";
	public static final String MAILSETTINGS = "Email Settings";
	public static final String REQUESTMODULE = "Request";
	public static final String CHANGEMODULE = "Change";
	public static final String RELEASEMODULE = "Release";
	public static final String APPROVALMODULE = "Approval";
	/**
	 * Three notification names grouped together as approval notifications.
	 */
	public static String approval_notifications[] = {"REQ_APPROVAL", "POPendingApprovalNotification", "PRPendingApprovalNotification"};
	/**
	 * Values naming how a fetched message is handled: content and attachments together, content
	 * only, or attachments only.
	 */
	public static final String PROCESS_MSG_CONTENT_ATTACHMENT = "processboth";
	public static final String PROCESS_MSG_CONTENT = "processcontentalone";
	public static final String PROCESS_MSG_ATTACHMENT = "processattachmentalone";
	public static final String ATTACHMENTSIZE = "ATTACHMENTSIZE";
	public static final String AVSCAN = "AVSCAN";
	/**
	 * Setting names for the error folder: whether it is enabled, its name and identifier, and the
	 * related stop, threshold, notification and password settings.
	 */
	public static final String ERROR_FOLDER_ENABLED = "ERRORFOLDERENABLED";
	public static final String ERROR_FOLDER_NAME = "ERRORFOLDERNAME";
	public static final String ERROR_FOLDER_IDENTIFIER = "ERRORFOLDERIDENTIFIER";
	public static final String ERROR_STOP_MAIL_FETCHING = "ERRORSTOPMAILFETCHING";
	public static final String ERROR_MAILS_THRESHOLD = "ERRORMAILSTHRESHOLD";
	public static final String ERROR_MAIL_NOTIFICATION_ENABLED = "ERRORMAILNOTIFICATIONENABLED";
	public static final String ERROR_MAIL_PASSWORD = "ERRORMAILPASSWORD";
	public static final String FETCHING_MAILBOX_CONNECTIVITY = "FETCHING_MAILBOX_CONNECTIVITY";
	public static final String CONSECUTIVE_RETRY_THRESHOLD = "CONSECUTIVE_RETRY_THRESHOLD";
	public static final String NOTIFICATION_ENABLED = "NOTIFICATION_ENABLED";
	public static final String MAILFETCHING_CONNECTIVITY_ISSUE = "mailfetching-connectivity-issue";
	public static final String MAILSENDING_MODULE = "MAIL_SENDING";


	public enum PropertyType {
		/**
		 * BASIC_PROPERTIES holds 14 properties and OTHER_PROPERTIES holds 8. Each of the 22
		 * MailProperty values sits in exactly one group, so MAILSIZE counts as basic although it
		 * is declared among the X- headers.
		 */
		BASIC_PROPERTIES(new MailProperty[]{MailProperty.FROM_ADDRESS, MailProperty.TO_ADDRESS, MailProperty.CC_ADDRESS, MailProperty.BCC_ADDRESS, MailProperty.SUBJECT, MailProperty.MESSAGE_ID, MailProperty.INREPLYTO_HEADER, MailProperty.REFERENCES_HEADER, MailProperty.REPLY_ADDRESS, MailProperty.RECEIVED_DATE, MailProperty.SENT_DATE, MailProperty.SENDER_NAME, MailProperty.ALL_HEADERS, MailProperty.MAILSIZE}),
		OTHER_PROPERTIES(new MailProperty[]{MailProperty.XMAILER , MailProperty.XCOMMENTS , MailProperty.XCOMMENTS2 , MailProperty.XPRIORITY , MailProperty.FLAGSTATUS , MailProperty.MAILCONTENT , MailProperty.ATTACHMENT , MailProperty.INLINE});

		/**
		 * The constructor fills this list once per constant. Because the list is public, every
		 * caller shares it, and any change to it alters what contains reports everywhere.
		 */
		public ArrayList<MailProperty> mailPropertyArrayList = new ArrayList<>();

		PropertyType(MailProperty mailPropertyArray[]) {
			mailPropertyArrayList.addAll(Arrays.asList(mailPropertyArray));
		}
		/**
		 * Does a linear search of the group's list; a null argument returns false because no group
		 * holds null.
		 */
		public boolean contains(MailProperty name){
			return this.mailPropertyArrayList.contains(name);
		}
	}
	
		public enum MailProperty{
			/**
			 * Declaration order does not follow the grouping: membership comes from the lists in
			 * PropertyType, not from ordinal positions.
			 */
			FROM_ADDRESS, TO_ADDRESS, CC_ADDRESS, BCC_ADDRESS, SUBJECT, MESSAGE_ID, INREPLYTO_HEADER, REFERENCES_HEADER, REPLY_ADDRESS, RECEIVED_DATE, SENT_DATE, SENDER_NAME, ALL_HEADERS, XMAILER , XCOMMENTS , XCOMMENTS2 , XPRIORITY , MAILSIZE , FLAGSTATUS , MAILCONTENT , ATTACHMENT , INLINE;
		}
}
