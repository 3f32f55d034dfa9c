/*
 * Carries a report failure message with a numeric code; the constants below are the codes used for
 * report failures, numbered upward from 70001.
 */
package com.adventnet.servicedesk.reports.utils;

public class ReportException extends Exception {

	// error codes from 70001
	Long errorCode;

	public static final long ERRORCODE_REPORT_ALREADY_RUNNING = 70001;
	public static final long ERRORCODE_MAX_GENERAL_REPORT_LIMIT_REACHED = 70002;
	public static final long ERRORCODE_MAX_DESC_REPORT_LIMIT_REACHED = 70003;
	public static final long ERRORCODE_REPORT_TIMEDOUT = 70004;
	public static final long ERRORCODE_REPORT_SUMMARIZATION_FIELD_STRING = 70005;
	public static final long ERRORCODE_EMPTY_REPORT = 70006;

	/**
	 * The code is stored as given and may be null.
	 */
	public ReportException(String msg, Long errorCode) {
		super(msg);
		this.errorCode = errorCode;
	}

	public Long getErrorCode() {
		return this.errorCode;
	}

}
