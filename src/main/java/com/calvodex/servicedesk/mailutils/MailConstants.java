/*
 * Shared string keys and integer codes for the mail utilities, plus two nested enums. MailProperty
 * names individual message fields, and PropertyType splits all of them into two fixed,
 * non-overlapping groups that callers test with contains. Every constant here is static final, so
 * primitive and string values are inlined into compiled callers, and changing one requires
 * recompiling the code that uses it.
 */
package com.calvodex.servicedesk.mailutils;

import java.util.ArrayList;
import java.util.Arrays;

public class MailConstants {

    //ModuleNames
    public static final String MAILFETCHINGSCHEDULE = "MailFetchingSchedule";
    public static final String MAILFETCHINGTEMPLATE = "MailFetchingTemplate";
    public static final String MAILFETCHINGMODULE = "MAIL_FETCHING";
    public static final String MAILSETTINGS = "Email Settings";
    public static final String REQUESTMODULE = "Request";
    public static final String CHANGEMODULE = "Change";
    public static final String RELEASEMODULE = "Release";
    public static final String APPROVALMODULE = "Approval";
    public static final String PURCHASEORDERMODULE = "PurchaseOrder";
    public static final String PURCHASEREQUESTMODULE = "PurchaseRequest";

    //GRAPHAPI
    public static final String GRAPHENDPOINT = "GRAPHENDPOINT";
    public static final String GRAPHPROXYID = "GRAPHPROXYID";
    public static final String GRAPHOAUTHCREDID = "GRAPHOAUTHCREDID";
    public static final String ISINCOMING = "ISINCOMING";
    public static final String ISDEBUGENABLED = "ISDEBUGENABLED";

    public static final String MAIL_DEBUG_PERIOD_DAYS = "MAIL_DEBUG_PERIOD_DAYS";
    public static final String EMAIL_DEBUG_SCHEDULE = "EmailDebugSchedule";

    public static final String GRAPHPROXY = "GRAPHPROXY";
    public static final String GRAPHEMAILID = "GRAPHEMAILID";

    public static final String APPROVER_REPLY = "approver_reply";

    /**
     * Three distinct lowercase option strings; any comparison must match them exactly.
     */
    public static final String PROCESS_MSG_CONTENT_ATTACHMENT = "processboth";
    public static final String PROCESS_MSG_CONTENT = "processcontentalone";
    public static final String PROCESS_MSG_ATTACHMENT = "processattachmentalone";

    public static final String ATTACHMENTSIZE = "ATTACHMENTSIZE";
    public static final String AVSCAN = "AVSCAN";

    public static final String ERROR_FOLDER_ENABLED = "ERRORFOLDERENABLED";
    public static final String ERROR_FOLDER_NAME = "ERRORFOLDERNAME";
    public static final String ERROR_FOLDER_IDENTIFIER = "ERRORFOLDERIDENTIFIER";
    public static final String ERROR_MAILS_THRESHOLD = "ERRORMAILSTHRESHOLD";
    public static final String ERROR_MAIL_NOTIFICATION_ENABLED = "ERRORMAILNOTIFICATIONENABLED";
    public static final String ERROR_MAIL_PASSWORD = "ERRORMAILPASSWORD";
    /**
     * Plain int thresholds sitting among string keys; their meaning comes from the callers that
     * compare against them.
     */
    public static final int ERRORMAIL_SKIP_THRESHOLD = 2;
    public static final int ERRORMAIL_SKIPMAP_THRESHOLD = 10;

    public static final int DELETION_ERROR_THRESHOLD = 20;
    public static final String FETCHING_MAILBOX_CONNECTIVITY = "FETCHING_MAILBOX_CONNECTIVITY";

    public static final String CONSECUTIVE_RETRY_THRESHOLD = "CONSECUTIVE_RETRY_THRESHOLD";
    public static final String NOTIFICATION_ENABLED = "NOTIFICATION_ENABLED";
    public static final String MAILFETCHING_CONNECTIVITY_ISSUE = "mailfetching-connectivity-issue";

    public static final String MAILSENDING_MODULE = "MAIL_SENDING";
    public static final String MAILFETCHING_STOPPED = "mailfetching-stopped";
    public static final String MAIL_WITH_O365_EWS_CONFIGURED = "mail-ews-o365-error";
    public static final String ERROR_WHILE_UPLOADING = "ERROR_WHILE_UPLOADING";


    /**
     * API identifiers are lowercase with underscores and differ by direction and transport, e.g.
     * incoming_javamail versus outgoing_javamail.
     */
    public static final String INCOMING_JAVAMAIL_API = "incoming_javamail";
    public static final String INCOMING_EWSMAIL_API = "incoming_ewsmail";

    public static final String COMMON_MAIL_PROPERTY_API = "common_mail_property";
    public static final String OUTGOING_JAVAMAIL_API = "outgoing_javamail";
    public static final String OUTGOING_EWSMAIL_API = "outgoing_ewsmail";
    public static final String SPAM_FILTER_API = "spam_filter";
    public static final String EMAIL_PARSER_API = "email_parser";
    public static final String DELIMITER_API = "delimiter";
    public static final String MAIL_SCHEDULE_API = "mail_schedule";

    public static final String INCOMING_GRAPHMAIL_API = "incoming_graphmail";
    public static final String OUTGOING_GRAPHMAIL_API = "outgoing_graphmail";

    public static final String MAIL_FLOW = "mailflow";

    //MoveMailsStatus
    public static final int MOVEMAILS_SUCCESS = 1;
    public static final int MOVEMAILS_FAILURE = 2;
    public static final int MOVEMAILS_FAILURE_SINCE_DISABLED = 3;
    public static final int MOVEMAILS_NO_MAILS_TO_MOVE = 4;

    //MailSchedule Stopping Code
    public static final int MAILSCHEDULE_STOPPED_FROM_UI = 1;
    public static final int MAILSCHEDULE_STOPPED_BY_CONFIGURATION_CHANGES = 2;
    public static final int MAILSCHEDULE_STOPPED_BY_ERROR = 3;
    public static final int MAILSCHEDULE_STOPPED_SINCE_RETIRED_OR_EXPIRED_PORTAL = 4;

    public static final String ESM_MAIL_OPERATION = "esm_mail_operation";

    public static final String MAIL_PROCESSING_ERROR_NOTIFICATION = "MAIL_PROCESSING_ERROR_NOTIFICATION";
    public static final String MAIL_PROCESSING_ERROR = "mail-processing-error";

    public static final String EWS = "ews";
    public static final String GRAPH = "graph";

    public static final String EMAILCOMMAND = "EMAILCOMMAND";
    public static final String ZIAPARSER = "ZIAPARSER";
    public static final String ZIA_PARSER_REPLY = "zia_parser_reply";
    public static final String ZIA_PARSER_ACKNOWLEDGE = "zia_parser_ack";
    public static final String ZIA_PARSER_NOPREDIC_ACKNOWLEDGE = "zia_parser_nopredic_ack";
    /**
     * 22 constants in all; their declaration order does not decide which PropertyType group they
     * belong to.
     */
    public enum MailProperty {
        FROM_ADDRESS,TO_ADDRESS, CC_ADDRESS, BCC_ADDRESS, SUBJECT, MESSAGE_ID, INREPLYTO_HEADER, REFERENCES_HEADER, REPLY_ADDRESS, RECEIVED_DATE, SENT_DATE, SENDER_NAME, ALL_HEADERS, XMAILER, XCOMMENTS, XCOMMENTS2, XPRIORITY, MAILSIZE, FLAGSTATUS, MAILCONTENT, ATTACHMENT, INLINE
    }

    public enum PropertyType {
        /**
         * BASIC_PROPERTIES holds 14 constants and OTHER_PROPERTIES the remaining 8, so each
         * MailProperty falls in exactly one group. MAILSIZE is declared after XPRIORITY yet
         * belongs to BASIC_PROPERTIES. A new MailProperty must be added to one of these arrays, or
         * contains returns false for it in both groups.
         */
        BASIC_PROPERTIES(new MailProperty[]{ MailProperty.FROM_ADDRESS, MailProperty.TO_ADDRESS, MailProperty.CC_ADDRESS, MailProperty.BCC_ADDRESS, MailProperty.SUBJECT, MailProperty.MESSAGE_ID, MailProperty.INREPLYTO_HEADER, MailProperty.REFERENCES_HEADER, MailProperty.REPLY_ADDRESS, MailProperty.RECEIVED_DATE, MailProperty.SENT_DATE, MailProperty.SENDER_NAME, MailProperty.ALL_HEADERS, MailProperty.MAILSIZE}),
        OTHER_PROPERTIES(new MailProperty[]{MailProperty.XMAILER, MailProperty.XCOMMENTS, MailProperty.XCOMMENTS2, MailProperty.XPRIORITY, MailProperty.FLAGSTATUS, MailProperty.MAILCONTENT, MailProperty.ATTACHMENT, MailProperty.INLINE});

        /**
         * Each constant owns one list, built once during enum initialization and shared by every
         * caller; it is public and not final, so code elsewhere can reassign or modify it.
         */
        public ArrayList<MailProperty> mailPropertyArrayList = new ArrayList<>();

        /**
         * Copies the array's elements in their given order.
         */
        PropertyType(MailProperty[] mailPropertyArray) {
            mailPropertyArrayList.addAll(Arrays.asList(mailPropertyArray));
        }

        /**
         * Linear scan using equals, which for enum constants amounts to identity. For example,
         * OTHER_PROPERTIES.contains(SUBJECT) returns false, and a null argument also returns false
         * because neither list holds null.
         */
        public boolean contains(MailProperty name) {
            return mailPropertyArrayList.contains(name);
        }
    }

}
