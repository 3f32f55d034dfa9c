/*
 * Integer codes for mail errors and outcomes, all compile-time constants in the 401 to 429 range
 * that callers compare by value, so each must stay distinct.
 */
package com.calvodex.servicedesk.mailutils;

public class MailErrorCodes {

    /**
     * Codes from 401 to 419 run consecutively.
     */
    public static final int ERRORMAIL_COUNT_NULL = 401;
    public static final int ERRORFOLDER_NOT_ACCESSIBLE = 402;
    public static final int ERRORFOLDER_OPTION_DISABLED = 403;
    public static final int NOT_IMAP_CONNECTION = 404;
    public static final int NO_MAIL_SERVER_CONFIGURED = 405;
    public static final int FOLDER_NOT_ACCESSIBLE = 406;
    public static final int MAILBOX_EMPTY = 407;
    public static final int EMPTY_TO_ADDRESS = 408;
    public static final int EMPTY_SUBJECT_DESCRIPTION = 409;
    public static final int RETIRED_LICENSE_EXPIRED_PORTAL = 410;
    public static final int WRONGLY_FORMATTED_ADDRESS = 411;
    public static final int INVALID_ENCODING = 412;
    public static final int MAIL_SENDING_FAILED = 413;
    public static final int FAILED_TO_ACQUIRE_PERMIT = 414;
    public static final int GRAPH_CLIENT_ID_NOT_UNIQUE = 415;
    public static final int INCOMING_MAILBOX_NOT_UNIQUE = 416;
    public static final int O365_BASIC_CONFIGURATION = 417;
    public static final int OAUTH_DIFFERENT_EMAIL = 418;
    public static final int MAIL_PROCESSING_ERROR = 419;
    /**
     * The sequence skips 420 and resumes at 421.
     */
    public static final int CONNECTION_ERROR = 421;
    public static final int CUSTOM_TRUSTSTORE_ERROR = 422;
    public static final int ERRORFOLDER_NOT_CONFIGURED = 423;
    /**
     * The ZP_ codes 424 to 427 are outcome values rather than failures, though they share this
     * numbering.
     */
    public static final int ZP_PROCEED_NORMAL_FLOW = 424;
    public static final int ZP_ADD_AS_CONVERSATION= 425;
    public static final int ZP_SUCCESS_ADD_AS_CONVERSATION = 426;
    public static final int ZP_COMPLETED = 427;
    /**
     * 428 and 429 are the highest codes in use, so a new code taking 430 keeps them unique.
     */
    public static final int NO_SAN = 428;
    public static final int UNTRUSTED_SAN = 429;
}
