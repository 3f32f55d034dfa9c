/*
 * Checked exception that carries a message together with its cause.
 */
package com.calvodex.servicedesk.telephony;

public class CallerException extends Exception {
	
	public CallerException(String msg, Throwable t) {
		super(msg, t);
	}
}
