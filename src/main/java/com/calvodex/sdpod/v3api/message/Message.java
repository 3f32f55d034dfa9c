package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import org.json.JSONObject;

/**
 * One message of a response: its type, its API status code, the text shown and the input field
 * it is about. getMessageJSON gives the form the response carries:
 * {"type":"failed","status_code":4001,"message":"...","field":"subject"}.
 */
public class Message {

	private final MessageType type;
	private final int errorCode;
	private final JSONObject messageJSON = new JSONObject();

	/**
	 * An empty success message.
	 */
	public Message() {
		this(MessageType.SUCCESS, 2000, (String) null);
	}

	/**
	 * A failure about one field, with the text of its status code.
	 */
	public Message(int errorCode, String field) {
		this(MessageType.FAILED, errorCode, (String) null, field);
	}

	/**
	 * A message of the type's own status code.
	 */
	public Message(MessageType type, String message) {
		this(type, type.getStatusCode(), message, null);
	}

	public Message(MessageType type, int errorCode, String message) {
		this(type, errorCode, message, null);
	}

	public Message(MessageType type, int errorCode, String message, String field) {
		this.type = type;
		this.errorCode = errorCode;
		messageJSON.put("type", type.name().toLowerCase());
		messageJSON.put("status_code", errorCode);
		if (message == null && type == MessageType.FAILED) {
			message = getMessageForCode(errorCode);
		}
		messageJSON.putOpt("message", message);
		messageJSON.putOpt("field", field);
	}

	public Message(MessageType type, int errorCode, JSONObject details) {
		this(type, errorCode, details, null);
	}

	/**
	 * details is merged into the message: its keys ("display_message", "fields", ...) stand
	 * beside type and status code.
	 */
	public Message(MessageType type, int errorCode, JSONObject details, String field) {
		this(type, errorCode, (String) null, field);
		if (details != null) {
			for (String key : details.keySet()) {
				messageJSON.put(key, details.get(key));
			}
		}
	}

	public MessageType getType() {
		return type;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public JSONObject getMessageJSON() {
		return messageJSON;
	}

	static String getMessageForCode(int code) {
		try {
			String text = ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(code);
			return text == null || text.equals("apicodes." + code) ? null : text;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return messageJSON.toString();
	}
}
