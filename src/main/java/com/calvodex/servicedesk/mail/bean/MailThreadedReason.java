package com.calvodex.servicedesk.mail.bean;

/**
 * Why an incoming mail was added to an existing record rather than made a new one: its subject
 * names the record, it replies to (In-Reply-To) or refers to (References) a notification of the
 * record, or the AI parser matched it.
 */
public enum MailThreadedReason {
	SUBJECT, IRT_NOTIFY, REF_NOTIFY, ZIA_PARSER
}
