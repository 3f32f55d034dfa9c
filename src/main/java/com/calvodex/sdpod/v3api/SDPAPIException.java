package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Failure of a v3 API call. It carries the API status code (4001 invalid value, 4002 not
 * permitted, 4007 not found, 4012 mandatory value missing, ...), the input fields it concerns, and
 * an optional message: an i18n key (with its parameters) or plain text, resolved when read.
 */
public class SDPAPIException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;
	private final String messageKey;
	private final Object[] params;
	private final List<String> inputFields = new ArrayList<>();
	private JSONObject details;
	private boolean messageInEnglish;

	public SDPAPIException(int errorCode) {
		this(null, null, errorCode, (String) null);
	}

	public SDPAPIException(int errorCode, String inputField) {
		this(null, null, errorCode, inputField);
	}

	public SDPAPIException(int errorCode, List inputFields) {
		this(null, null, errorCode, inputFields);
	}

	public SDPAPIException(int errorCode, JSONObject details) {
		this(null, null, errorCode, (String) null);
		this.details = details;
	}

	public SDPAPIException(int errorCode, String inputField, JSONObject details) {
		this(null, null, errorCode, inputField);
		this.details = details;
	}

	public SDPAPIException(String message, int errorCode) {
		this(message, null, errorCode, (String) null);
	}

	public SDPAPIException(String message, int errorCode, String inputField) {
		this(message, null, errorCode, inputField);
	}

	public SDPAPIException(String message, int errorCode, JSONObject details) {
		this(message, null, errorCode, (String) null);
		this.details = details;
	}

	/**
	 * With inEnglish set, the message is shown as given and never looked up as an i18n key.
	 */
	public SDPAPIException(String message, int errorCode, String inputField, boolean inEnglish) {
		this(message, null, errorCode, inputField);
		this.messageInEnglish = inEnglish;
	}

	public SDPAPIException(String message, int errorCode, List inputFields) {
		this(message, null, errorCode, inputFields);
	}

	public SDPAPIException(String messageKey, Object param, int errorCode, String inputField) {
		this(messageKey, new Object[] { param }, errorCode, inputField);
	}

	public SDPAPIException(String messageKey, Object param, int errorCode, List inputFields) {
		this(messageKey, new Object[] { param }, errorCode, inputFields);
	}

	public SDPAPIException(String messageKey, Object[] params, int errorCode, String inputField) {
		super(messageKey);
		this.messageKey = messageKey;
		this.params = params;
		this.errorCode = errorCode;
		if (inputField != null) {
			inputFields.add(inputField);
		}
	}

	public SDPAPIException(String messageKey, Object[] params, int errorCode, List inputFields) {
		this(messageKey, params, errorCode, (String) null);
		if (inputFields != null) {
			for (Object field : inputFields) {
				this.inputFields.add(String.valueOf(field));
			}
		}
	}

	public SDPAPIException(String messageKey, Object[] params, int errorCode, JSONObject details) {
		this(messageKey, params, errorCode, (String) null);
		this.details = details;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * The first input field, or null when the failure names none.
	 */
	public String getInputField() {
		return inputFields.isEmpty() ? null : inputFields.get(0);
	}

	public List<String> getInputFields() {
		return inputFields;
	}

	public JSONObject getDetails() {
		return details;
	}

	public Object[] getParams() {
		return params == null ? null : Arrays.copyOf(params, params.length);
	}

	/**
	 * The message key resolved through the product's resource bundle, with its parameters. A key
	 * that is not in the bundle is shown as it is. Null when the failure carries no message; the
	 * response then shows the text of its status code.
	 */
	@Override
	public String getLocalizedMessage() {
		if (messageKey == null) {
			return null;
		}
		if (messageInEnglish) {
			return messageKey;
		}
		try {
			if (params != null) {
				return ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(messageKey, params);
			}
			return ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(messageKey);
		} catch (Exception e) {
			return params != null ? MessageFormat.format(messageKey.replace("'", "''"), params) : messageKey;
		}
	}

	@Override
	public String getMessage() {
		String message = getLocalizedMessage();
		return message != null ? message : "API error " + errorCode + (inputFields.isEmpty() ? "" : " " + inputFields);
	}
}
