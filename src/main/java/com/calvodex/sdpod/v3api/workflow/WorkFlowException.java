package com.calvodex.sdpod.v3api.workflow;

/**
 * A workflow's run stopped; the message says why (for instance "template_changed_in_br", which
 * makes the request's rules run again).
 */
public class WorkFlowException extends Exception {

	private static final long serialVersionUID = 1L;

	public WorkFlowException(String message) {
		super(message);
	}
}
