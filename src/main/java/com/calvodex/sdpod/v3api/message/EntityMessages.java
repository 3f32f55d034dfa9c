package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The messages about one entity of a response (the entity id is set for bulk calls). The final
 * status is FAILED once any failure is added, else SUCCESS.
 */
public class EntityMessages {

	private static final Logger LOGGER = Logger.getLogger(EntityMessages.class.getName());

	private Long entityId;
	private final List<Message> messages = new ArrayList<>();

	public EntityMessages() {
	}

	public EntityMessages(Long entityId) {
		this.entityId = entityId;
	}

	public void setEntityID(Long entityId) {
		this.entityId = entityId;
	}

	public Long getEntityId() {
		return entityId;
	}

	public List<Message> getMessages() {
		return messages;
	}

	public void addMessageObj(Message message) {
		messages.add(message);
	}

	/**
	 * An SDPAPIException gives one failure per input field it names (or one without a field);
	 * any other exception is an internal error, 4004.
	 */
	public void addFailure(Exception exception) {
		if (exception instanceof SDPAPIException) {
			addFailure((SDPAPIException) exception);
			return;
		}
		if (exception instanceof IllegalStateException && exception.getCause() instanceof SDPAPIException) {
			// a parent that could not be read (NavigationInfo.getParentBean) answers as its own read did: 4007 when it is not there
			addFailure((SDPAPIException) exception.getCause());
			return;
		}
		LOGGER.log(Level.SEVERE, "API call failed", exception);
		messages.add(new Message(MessageType.FAILED, 4004, (String) null));
	}

	public void addFailure(SDPAPIException exception) {
		String text = exception.getLocalizedMessage();
		List<String> fields = exception.getInputFields();
		JSONObject details = exception.getDetails();
		if (fields.size() > 1) {
			Message message = new Message(MessageType.FAILED, exception.getErrorCode(), details, null);
			message.getMessageJSON().put("fields", new JSONArray(fields));
			message.getMessageJSON().putOpt("message", text);
			messages.add(message);
		} else {
			Message message = new Message(MessageType.FAILED, exception.getErrorCode(), details, exception.getInputField());
			if (text != null) {
				message.getMessageJSON().put("message", text);
			}
			messages.add(message);
		}
	}

	/**
	 * A message of the type and code with details ({"message": ...} or any other keys).
	 */
	public void addMessageObject(MessageType type, int code, org.json.JSONObject details) {
		messages.add(new Message(type, code, details, null));
	}

	public void addFailure(int errorCode, String field) {
		messages.add(new Message(errorCode, field));
	}

	public void addLocalizedSuccessMessage(String i18nKey) {
		addLocalizedMesasge(MessageType.SUCCESS, i18nKey);
	}

	public void addLocalizedMesasge(MessageType type, String i18nKey) {
		addLocalizedMesasge(type, i18nKey, null);
	}

	public void addLocalizedMesasge(MessageType type, String i18nKey, Object[] params) {
		String text;
		try {
			text = params == null ? ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(i18nKey) : ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(i18nKey, params);
		} catch (Exception e) {
			text = i18nKey;
		}
		messages.add(new Message(type, type.getStatusCode(), text));
	}

	public void addMessageInEnglish(MessageType type, String message) {
		messages.add(new Message(type, type.getStatusCode(), message));
	}

	public MessageType getFinalStatus() {
		for (Message message : messages) {
			if (message.getType() == MessageType.FAILED) {
				return MessageType.FAILED;
			}
		}
		return MessageType.SUCCESS;
	}

	/**
	 * The response_status object: {"status_code":2000,"status":"success"} with the messages, if
	 * any, and the entity id when withId is set.
	 */
	public JSONObject getMessagesJSON(Object context, boolean withId) {
		MessageType status = getFinalStatus();
		JSONObject statusJSON = new JSONObject();
		statusJSON.put("status_code", status.getStatusCode());
		statusJSON.put("status", status == MessageType.FAILED ? "failed" : "success");
		if (withId && entityId != null) {
			statusJSON.put("id", entityId.toString());
		}
		JSONArray messageArray = new JSONArray();
		for (Message message : messages) {
			messageArray.put(message.getMessageJSON());
		}
		if (messageArray.length() > 0) {
			statusJSON.put("messages", messageArray);
		}
		return statusJSON;
	}
}
