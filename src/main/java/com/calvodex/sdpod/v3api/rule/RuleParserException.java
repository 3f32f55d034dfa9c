package com.calvodex.sdpod.v3api.rule;

/**
 * A criteria that can not be read: an unknown condition, a field the validator refuses, or a
 * value that does not suit it. Unchecked: most callers build their rule outside a try.
 */
public class RuleParserException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RuleParserException(String message) {
		super(message);
	}
}
