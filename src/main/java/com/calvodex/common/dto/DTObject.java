package com.calvodex.common.dto;

/**
 * The result of an operation handed back to its caller: the status code (200 on success), the
 * key of its message in the resource bundle and, where the caller has it at hand, the message
 * itself.
 */
public class DTObject {

	public Integer statusCode;

	public String i18nKey;

	public String message;
}
