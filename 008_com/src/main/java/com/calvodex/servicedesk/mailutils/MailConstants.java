/*
 * Holds string keys for mail fetching and outgoing-mail processing, plus the MailProperty values a
 * fetched mail can carry. PropertyType sorts every MailProperty into exactly one of two groups:
 * basic headers and metadata, or extra headers and content. Callers use contains to test which
 * group a property belongs to.
 */
package com.calvodex.servicedesk.mailutils;

import java.util.ArrayList;
import java.util.Arrays;

public class MailConstants {
    public static final String MAILFETCHINGSCHEDULE = "MailFetchingSchedule";
    public static final String MAILFETCHINGTEMPLATE = "MailFetchingTemplate";
    public static final String MAILFETCHINGMODULE = "MAIL_FETCHING";
    public static final String MAILSETTINGS = "Email Settings";
    public static final String REQUESTMODULE = "Request";
    public static final String CHANGEMODULE = "Change";
    public static final String APPROVALMODULE = "Approval";
    public static String[] approval_notifications = {"REQ_APPROVAL", "POPendingApprovalNotification", "PRPendingApprovalNotification"};



    /**
     * Three mode values that choose whether a message's content, its attachments, or both are
     * processed.
     */
    public static final String PROCESS_MSG_CONTENT_ATTACHMENT = "processboth";
    public static final String PROCESS_MSG_CONTENT = "processcontentalone";
    public static final String PROCESS_MSG_ATTACHMENT = "processattachmentalone";

    /**
     * Each value names one part or header of a mail. A new value must also be added to a
     * PropertyType group, or contains returns false for both groups.
     */
    public static enum MailProperty{
        FROM_ADDRESS,
        TO_ADDRESS,
        CC_ADDRESS,
        BCC_ADDRESS,
        SUBJECT,
        MESSAGE_ID,
        INREPLYTO_HEADER,
        REFERENCES_HEADER,
        REPLY_ADDRESS,
        RECEIVED_DATE,
        SENT_DATE,
        SENDER_NAME,
        ALL_HEADERS,
        XMAILER,
        XCOMMENTS,
        XCOMMENTS2,
        XPRIORITY,
        MAILSIZE,
        FLAGSTATUS,
        MAILCONTENT,
        ATTACHMENT,
        INLINE
    };

    /**
     * BASIC_PROPERTIES holds 14 values and OTHER_PROPERTIES the remaining 8. MAILSIZE sits in the
     * basic group even though it is declared among the X headers.
     */
    public static enum PropertyType {
        BASIC_PROPERTIES (new MailProperty[]{
                MailProperty.FROM_ADDRESS,
                MailProperty.TO_ADDRESS,
                MailProperty.CC_ADDRESS,
                MailProperty.BCC_ADDRESS,
                MailProperty.SUBJECT,
                MailProperty.MESSAGE_ID,
                MailProperty.INREPLYTO_HEADER,
                MailProperty.REFERENCES_HEADER,
                MailProperty.REPLY_ADDRESS,
                MailProperty.RECEIVED_DATE,
                MailProperty.SENT_DATE,
                MailProperty.SENDER_NAME,
                MailProperty.ALL_HEADERS,
                MailProperty.MAILSIZE}),
        OTHER_PROPERTIES (new MailProperty[]{
                MailProperty.XMAILER,
                MailProperty.XCOMMENTS,
                MailProperty.XCOMMENTS2,
                MailProperty.XPRIORITY,
                MailProperty.FLAGSTATUS,
                MailProperty.MAILCONTENT,
                MailProperty.ATTACHMENT,
                MailProperty.INLINE
        });

        /**
         * Filled once by the constructor; contains searches it linearly.
         */
        public ArrayList<MailProperty> mailPropertyArrayList= new ArrayList<MailProperty>();

        PropertyType(MailProperty[] mailPropertyArray ){
            mailPropertyArrayList.addAll(Arrays.asList(mailPropertyArray));
        };
        public boolean contains(MailProperty name) {
            return mailPropertyArrayList.contains(name);
        }
    }


}
