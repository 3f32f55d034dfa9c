package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.servicedesk.mail.sender.MailSender;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;

/**
 * The notes of the modules (problem, release, ... notes): the transient object of a note's call,
 * the mentions in a note (spans mention-type / mention) and the mail sent at once to those
 * mentioned. Each module's util names its notification type and module.
 */
public class NotesAPIUtil {

	/** Transient value key of the call's NotesTransientObject. */
	public static final String NOTES_TRANSIENT_OBJECT = "NOTES_TRANSIENT_OBJECT";

	protected NotesAPIUtil() {
	}

	/**
	 * The notes transient object of the event's call, made and kept when it has none.
	 */
	public static NotesTransientObject getNotesTransientObjFromEntityEvent(EntityEvent event) {
		APIRequest apiRequest = event == null || event.request == null ? APIContext.getAPIRequest() : event.request;
		if (apiRequest == null) {
			return new NotesTransientObject();
		}
		Object value = apiRequest.getTransientValue(NOTES_TRANSIENT_OBJECT);
		if (!(value instanceof NotesTransientObject)) {
			value = new NotesTransientObject();
			apiRequest.setTransientValue(NOTES_TRANSIENT_OBJECT, value);
		}
		return (NotesTransientObject) value;
	}

	/**
	 * The notification type of a mention in a note of the parent entity ("request-note-mention").
	 */
	public String getNotifyTypeForDynamicNotification(String parentEntity) {
		return parentEntity + "-note-mention";
	}

	/**
	 * The module name of the parent entity in notifications ("Request").
	 */
	public String getModuleNameForDynamicNotification(String parentEntity) {
		return parentEntity == null || parentEntity.isEmpty() ? parentEntity : Character.toUpperCase(parentEntity.charAt(0)) + parentEntity.substring(1);
	}

	/**
	 * The note with its mentions checked: a mentioned user or placeholder that does not exist is
	 * no longer a mention (and leaves the map).
	 */
	public String validateMentions(NotesBean noteBean, Map<String, List<String>> mentionsMap, NotesTransientObject transObj, String note) throws Exception {
		if (mentionsMap == null) {
			return note;
		}
		List<String> users = mentionsMap.get("user");
		if (users != null) {
			for (String user : new java.util.ArrayList<>(users)) {
				Long userId = user == null || user.isEmpty() || "null".equals(user) ? null : Long.valueOf(user);
				if (userId != null && DataAccess.get("SDUser", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("SDUser", "USERID"), userId, 0)).isEmpty()) {
					note = removeInvalidMention("user", userId, note);
					users.remove(user);
				}
			}
		}
		return note;
	}

	/**
	 * The note with the mention of that type and id made plain text.
	 */
	public String removeInvalidMention(String mentionType, Long mentionId, String note) {
		if (note == null) {
			return null;
		}
		Document document = Jsoup.parseBodyFragment(note);
		for (Element mention : document.select("span[mention-type=" + mentionType + "][mention=" + mentionId + "]")) {
			mention.replaceWith(new TextNode(mention.text()));
		}
		return document.body().html();
	}

	/**
	 * The note as a mail shows it: each mention as its text ("@Jane").
	 */
	public String parseAndValidateUserMentions(String note) {
		if (note == null) {
			return null;
		}
		Document document = Jsoup.parseBodyFragment(note);
		for (Element mention : document.select("span[mention-type]")) {
			mention.replaceWith(new TextNode(mention.text()));
		}
		return document.body().html();
	}

	/**
	 * The note's rows for its mention mail: those of the note entity.
	 */
	public DataObject getNotesDOForNotification(Long noteId, Long parentEntityId, Entity entity) throws Exception {
		APIHandler handler = entity.getHandlerInstance();
		if (handler instanceof PreDefaultEntityHandler) {
			return ((PreDefaultEntityHandler) handler).getEntityDO(noteId);
		}
		return DataAccess.constructDataObject();
	}

	/**
	 * The mention mail's title and description (notify_title, notify_description) with the note
	 * in place of $Note and the parent's variables filled in.
	 */
	public HashMap<String, String> replaceNotificationPlaceHoldersForMentions(DataObject notesDO, String title, String description, String baseTable, Long parentEntityId, Entity entity) throws Exception {
		String note = "";
		if (notesDO != null && notesDO.containsTable(baseTable)) {
			Object text = notesDO.getFirstValue(baseTable, "NOTESTEXT");
			note = text == null ? "" : parseAndValidateUserMentions(text.toString());
		}
		HashMap<String, String> details = new HashMap<>();
		details.put("notify_title", title == null ? "" : title.replace("$Note", note));
		details.put("notify_description", description == null ? "" : description.replace("$Note", note));
		return details;
	}

	/**
	 * Sends the mail of a mention at once: the module's template with its placeholders filled, to
	 * the given address, kept in the Notification table; the notification's id (null without a
	 * template).
	 */
	public Long sendImmediateMentionNotification(String template, String toAddress, String notificationMode, DataObject notesDO, JSONObject extraParams, String parentEntity, Long parentEntityId, String baseTable, Entity entity) throws Exception {
		JSONObject[] templates = NotificationV3APIUtil.getInstance().getNotificationJSON(getModuleNameForDynamicNotification(parentEntity), template);
		if (templates.length == 0) {
			return null;
		}
		HashMap<String, String> details = replaceNotificationPlaceHoldersForMentions(notesDO, templates[0].optString("subject"), templates[0].optString("content"), baseTable, parentEntityId, entity);
		String type = extraParams != null && extraParams.has("notificationType") ? extraParams.getString("notificationType") : getNotifyTypeForDynamicNotification(parentEntity);
		OutgoingMail mail = new OutgoingMailBuilder().setTitle(details.get("notify_title")).setDescription(details.get("notify_description"))
				.setToAddress(toAddress).setContentType("text/html").setModule(getModuleNameForDynamicNotification(parentEntity)).setModuleId(parentEntityId).build();
		String messageId = MailSender.getInstance().sendMail(mail);
		return NotificationFactory.getInstance().populateNotificationTable(null, APIContext.getLoggedInUserId(), details.get("notify_title"), details.get("notify_description"), type, messageId, toAddress);
	}
}
