package com.calvodex.sdpod.v3api.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The notifications (mails) of the modules through the v3 API: their recipients (the module's
 * Notification_Recipients table), templates (NotificationContent), drafts and the transient
 * object that an API call hands to the notification's listeners. A module's own util is named in
 * the registry under "notification_utils".
 */
public class NotificationV3APIUtil {

	private static final Logger LOGGER = Logger.getLogger(NotificationV3APIUtil.class.getName());

	/** Transient value key of the call's NotificationTransientObject. */
	public static final String NOTIFICATION_TRANSIENT_OBJECT = "notification_transient_object";

	private static NotificationV3APIUtil instance;
	private static final Map<String, NotificationV3APIUtil> MODULE_INSTANCES = new ConcurrentHashMap<>();

	protected NotificationV3APIUtil() {
	}

	public static synchronized NotificationV3APIUtil getInstance() {
		if (instance == null) {
			instance = new NotificationV3APIUtil();
		}
		return instance;
	}

	/**
	 * The notification util of a module (the registry's, else the common one).
	 */
	public static NotificationV3APIUtil getInstance(String module) {
		if (module == null) {
			return getInstance();
		}
		return MODULE_INSTANCES.computeIfAbsent(module, name -> {
			JSONObject utils = Entity.getRegistrySettings().optJSONObject("notification_utils");
			String className = utils == null ? null : utils.optString(name, null);
			if (className != null) {
				try {
					java.lang.reflect.Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
					constructor.setAccessible(true);
					return (NotificationV3APIUtil) constructor.newInstance();
				} catch (Throwable e) {
					LOGGER.log(Level.SEVERE, "Notification util " + className + " of " + name + " could not be made", e);
				}
			}
			return getInstance();
		});
	}

	/**
	 * The notification transient object of the call (its transient "notification_transient_object"),
	 * made and kept when it has none; null without a call.
	 */
	public static NotificationTransientObject getNotificationTransientObject(APIRequest apiRequest) {
		if (apiRequest == null) {
			return null;
		}
		Object value = apiRequest.getTransientValue(NOTIFICATION_TRANSIENT_OBJECT);
		if (!(value instanceof NotificationTransientObject)) {
			value = new NotificationTransientObject();
			apiRequest.setTransientValue(NOTIFICATION_TRANSIENT_OBJECT, value);
		}
		return (NotificationTransientObject) value;
	}

	/**
	 * The transient object of a notification that the system sends on an entity of a module.
	 */
	public NotificationTransientObject getDefaultTransientForNotification(String module, Long entityId) {
		NotificationTransientObject transientObject = new NotificationTransientObject();
		transientObject.setModule(module);
		transientObject.setModuleId(entityId);
		transientObject.setFromUserId(APIContext.getLoggedInUserId());
		return transientObject;
	}

	/**
	 * The addresses of a list ("a@x.com, b@y.com; c@z.com") as the API gives recipients:
	 * [{"email_id":"a@x.com"}, ...].
	 */
	public JSONArray emailIdsFormatter(String addresses) {
		JSONArray emails = new JSONArray();
		if (addresses == null) {
			return emails;
		}
		for (String address : addresses.split("[,;]")) {
			String email = address.trim();
			int open = email.lastIndexOf('<');
			if (open >= 0 && email.endsWith(">")) {
				email = email.substring(open + 1, email.length() - 1).trim();
			}
			if (!email.isEmpty()) {
				emails.put(new JSONObject().put("email_id", email));
			}
		}
		return emails;
	}

	/**
	 * Puts the notification's to and cc recipients (rows of the recipients table) in it.
	 */
	public void appendRecipientDetails(String notificationTable, String recipientsTable, NotificationBean notification) throws Exception {
		Long notificationId = notification.getNotificationID();
		if (notificationId == null) {
			return;
		}
		DataObject recipients = DataAccess.get(recipientsTable, new Criteria(Column.getColumn(recipientsTable, "NOTIFICATIONID"), notificationId, QueryConstants.EQUAL));
		JSONArray to = new JSONArray();
		JSONArray cc = new JSONArray();
		Iterator<?> rows = recipients.getRows(recipientsTable);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			JSONObject recipient = new JSONObject().put("email_id", row.get("RECIPIENT_EMAIL"));
			if ("CC".equalsIgnoreCase(String.valueOf(row.get("TO_CC_BCC")))) {
				cc.put(recipient);
			} else {
				to.put(recipient);
			}
		}
		notification.setEmailTO(to);
		notification.setEmailCC(cc);
	}

	/**
	 * Adds to the notification's rows one recipients row per address of its "to" or "cc" (type
	 * TO or CC).
	 */
	public void addNotificationRecipientsInTable(String notificationTable, String recipientsTable, NotificationBean notification, DataObject notificationDO, String type) throws Exception {
		JSONArray recipients = "CC".equalsIgnoreCase(type) ? notification.getEmailCC() : notification.getEmailTO();
		if (recipients == null) {
			return;
		}
		Object notificationId = notificationDO.containsTable(notificationTable) ? notificationDO.getFirstValue(notificationTable, "NOTIFICATIONID") : notification.getNotificationID();
		for (int i = 0; i < recipients.length(); i++) {
			Object recipient = recipients.get(i);
			String email = recipient instanceof JSONObject ? ((JSONObject) recipient).optString("email_id", null) : String.valueOf(recipient);
			if (email == null || email.isEmpty()) {
				continue;
			}
			Row row = new Row(recipientsTable);
			row.set("NOTIFICATIONID", notificationId);
			row.set("RECIPIENT_EMAIL", email);
			row.set("TO_CC_BCC", type.toUpperCase());
			notificationDO.addRow(row);
		}
	}

	/**
	 * Fills the description column of the notification's description rows from the file it
	 * names, when it names one (long mails are kept in files).
	 */
	public void readDescriptionFromFile(String descriptionTable, DataObject notificationDO, String column) throws Exception {
		if (!notificationDO.containsTable(descriptionTable)) {
			return;
		}
		Iterator<?> rows = notificationDO.getRows(descriptionTable);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			Object value = row.get(column);
			if (value instanceof String && ((String) value).length() < 4096) {
				File file = new File((String) value);
				if (file.isFile()) {
					row.set(column, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
					notificationDO.updateRow(row);
				}
			}
		}
	}

	/**
	 * The templates of a module's notification type (NotificationContent): id, subject and content.
	 */
	public JSONObject[] getNotificationJSON(String module, String type) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("NotificationContent", "MODULE"), module, QueryConstants.EQUAL);
		if (type != null && !type.isEmpty()) {
			criteria = criteria.and(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), type, QueryConstants.EQUAL));
		}
		DataObject templates = DataAccess.get("NotificationContent", criteria);
		List<JSONObject> list = new ArrayList<>();
		Iterator<?> rows = templates.getRows("NotificationContent");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			JSONObject template = new JSONObject();
			template.put("id", String.valueOf(row.get("NOTIFICATIONCONTENTID")));
			template.put("type", row.get("NOTIFICATIONTYPE"));
			template.put("subject", row.get("SUBJECT") == null ? "" : row.get("SUBJECT"));
			template.put("content", row.get("CONTENT") == null ? "" : row.get("CONTENT"));
			template.put("is_enabled", !Boolean.FALSE.equals(row.get("ISENABLED")));
			list.add(template);
		}
		return list.toArray(new JSONObject[0]);
	}

	/**
	 * The reply's text with the replied notification's details in place of $Subject,
	 * $Description, $Sender, $SentTime, $To and $Cc; for a forward the original follows too.
	 */
	public String replaceConversationDetails(String description, NotificationBean notification, JSONObject template, String dateFormat, String notifyType, boolean isForward) throws Exception {
		if (description == null) {
			description = "";
		}
		Map<String, String> values = new HashMap<>();
		values.put("$Subject", notification.optString("subject", ""));
		values.put("$Description", notification.optString("description", ""));
		JSONObject sender = notification.optJSONObject("sender");
		values.put("$Sender", sender == null ? "" : sender.optString("name", sender.optString("email_id", "")));
		Long sent = notification.getSentTime();
		values.put("$SentTime", sent == null ? "" : new SimpleDateFormat(dateFormat == null ? "dd MMM yyyy, HH:mm" : dateFormat).format(new Date(sent)));
		values.put("$To", joinEmails(notification.getEmailTO()));
		values.put("$Cc", joinEmails(notification.getEmailCC()));
		Matcher matcher = Pattern.compile("\\$(Subject|Description|SentTime|Sender|To|Cc)").matcher(description);
		StringBuffer buffer = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(values.get(matcher.group())));
		}
		matcher.appendTail(buffer);
		String result = buffer.toString();
		if (isForward && !description.contains("$Description")) {
			result = result + "<br><br>" + values.get("$Description");
		}
		return result;
	}

	private static String joinEmails(JSONArray emails) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; emails != null && i < emails.length(); i++) {
			Object email = emails.get(i);
			if (text.length() > 0) {
				text.append(", ");
			}
			text.append(email instanceof JSONObject ? ((JSONObject) email).optString("email_id") : String.valueOf(email));
		}
		return text.toString();
	}

	/**
	 * Whether the user has a draft on the entity (a list of the draft entity at the given path).
	 */
	public boolean getIsDraftAvailable(String draftEntity, Long moduleId, String apiURL, Long userId) throws Exception {
		JSONObject listInfo = new JSONObject().put("row_count", 1);
		JSONArray drafts = SDPAPIUtil.getJSONArrayForEntity(draftEntity, listInfo, apiURL, Boolean.TRUE, Boolean.FALSE);
		return drafts != null && drafts.length() > 0;
	}

	/**
	 * Deletes the drafts of an entity: the notifications of the table that the join and
	 * criteria select, and their Drafts rows.
	 */
	public void deleteDrafts(String notificationTable, String modulePluralName, Join moduleJoin, Criteria moduleCriteria, Entity draftEntity, Long moduleId) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable(notificationTable));
		query.addSelectColumn(Column.getColumn(notificationTable, "NOTIFICATIONID"));
		if (moduleJoin != null) {
			query.addJoin(moduleJoin);
		}
		query.setCriteria(moduleCriteria);
		List<Object> ids = new ArrayList<>();
		Iterator<?> rows = DataAccess.get(query).getRows(notificationTable);
		while (rows.hasNext()) {
			ids.add(((Row) rows.next()).get("NOTIFICATIONID"));
		}
		if (!ids.isEmpty()) {
			DataAccess.delete(new Criteria(Column.getColumn("Drafts", "DRAFTID"), ids.toArray(), QueryConstants.IN));
		}
	}

	/**
	 * The attachment folders (under fileAttachments) whose files a notification of the module may
	 * take a copy of: the module's own; a module's util adds others.
	 */
	protected List<String> getAllowedFileAttachmentsDirForCopy(String module) {
		List<String> directories = new ArrayList<String>();
		directories.add(module);
		return directories;
	}

	/**
	 * Gives a notification that the system sends the attachments of the mail it answers: those
	 * of the source notification are listed on the new one.
	 */
	public void copySystemNotificationAttachments(NotificationTransientObject transientObject, Long notificationId, NotificationBean notification, String sourceTable, String targetTable) throws Exception {
		HashMap mail = transientObject.getIncomingMailProperties();
		Object attachments = mail == null ? null : mail.get("attachments");
		if (attachments instanceof JSONArray && notification.getAttachments() == null) {
			notification.setAttachments((JSONArray) attachments);
		}
	}

	/**
	 * Sends a notification on an entity through the API: adds it (subject, description, to, type,
	 * mode) under the entity's path as the notification entity given; the call made.
	 */
	public APIRequest sendNotificationsUsingAPI(String subject, String description, String parentEntity, boolean isPublic, Long entityId, Entity notificationEntity, String notificationType,
			String toAddress, String contentType, String ccAddress, String mode, JSONArray attachments, HashMap transientValues) throws Exception {
		JSONObject notification = new JSONObject();
		notification.put("subject", subject);
		notification.put("description", description);
		notification.put("type", notificationType);
		notification.put("to", emailIdsFormatter(toAddress));
		if (ccAddress != null) {
			notification.put("cc", emailIdsFormatter(ccAddress));
		}
		if (contentType != null) {
			notification.put("content_type", contentType);
		}
		if (mode != null) {
			notification.put("mode", mode);
		}
		if (attachments != null) {
			notification.put("attachments", attachments);
		}
		notification.put("is_public", isPublic);
		Entity parent = Entity.getByName(parentEntity);
		String path = (parent == null ? parentEntity + "s" : parent.getPluralName()) + "/" + entityId + "/" + notificationEntity.getPluralName();
		return SDPAPIUtil.invokeAddAPI(notificationEntity.getName(), path, new JSONObject().put(notificationEntity.getName(), notification), APIContext.getLoggedInUserId(),
				Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, transientValues, Boolean.FALSE, Boolean.TRUE);
	}
}
