/*
 * Builds a JSON summary of a dynamic notification and queues it as a one-time job on the common
 * actions notification executor. The summary holds ids, type, time, a localized description, the
 * message key, and details of the target user, including whether they have an active session. A
 * single shared instance holds a resource bundle for the default locale and a lazily built,
 * access-ordered cache of notification-type-to-message-key entries used by every thread.
 * executeCommonNotificationJob hands given JSON to a push notification action loaded by
 * reflection. Both push methods return without queuing anything in asset builds.
 */
package com.calvodex.servicedesk.notification.plugin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NotificationActionInvoker {
	private static Logger logger = Logger.getLogger(NotificationActionInvoker.class.getName());
	/**
	 * Created eagerly at class load; the constructor is private, so every caller shares this
	 * instance, its cache and its bundle.
	 */
	private static NotificationActionInvoker actionInvoker = new NotificationActionInvoker();
	/**
	 * Raw MESSAGE_KEY values by notify type, possibly comma-separated; created on first use in
	 * getNotificationKeyFromCache and then wrapped for synchronized access.
	 */
	private Map keysCache = null;
	/**
	 * Stays null if the bundle cannot be built, since the constructor only prints the exception.
	 */
	private SDResourceBundle bnd = null;

	public static NotificationActionInvoker getInstance() {
		return actionInvoker;
	}

	private NotificationActionInvoker() {
		try {
			// The locale is read once, so descriptions use whatever default locale was set when
			// the singleton was created.
			bnd = new SDResourceBundle(Locale.getDefault());
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Queues a job only when the data object holds both DynamicNotifications and
	 * UserNotifications; otherwise the JSON is empty and nothing is queued.
	 */
	public void pushNotification(final DataObject notificationDO) throws Exception {
		if(ServiceDeskUtil.getInstance().isAssetBuild()){
			return;
		}
		final JSONObject data = this.getNotificationJSON(notificationDO);
		if (data.has("notificationid")) {
			JSONObject jobInputJson = new JSONObject();
			jobInputJson.put("ENTITY_NAME", "PUSHNOTIFICATION");
			// The id was stored as a string; getLong parses it, so "42" becomes 42.
			jobInputJson.put("ENTITY_ID", data.getLong("notificationid"));
			jobInputJson.put("NOTIFY_TYPE", data.getString("notificationtype"));
			jobInputJson.put("NOTIFY_FROM", "NOTIFICATIONACTIONINVOKER");
			
			JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
			// The full summary travels in the object store under USER_DATA, while the job input
			// carries only the identifying fields.
			jobInputObjectStore.addObject("USER_DATA", data);
			
			JobInput jobInput = new JobInput(jobInputJson);
			JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.COMMON_ACTIONS_NOTIFICATION_JOB);
			
		}
	}
	
	public void executeCommonNotificationJob(JSONObject data) throws Exception {
		// Only the second ExecutorData argument is filled; the other three are null.
		ExecutorData executorData = new ExecutorData(null, data, null, null);
		try {
			// The class is looked up by name and its static getInstance is invoked with a null
			// target; any failure here or inside execute is only logged at INFO, so the caller
			// never sees it.
			DefaultActionInterface action = (DefaultActionInterface) Class.forName("com.calvodex.servicedesk.notification.plugin.MobilePushNotification").getMethod("getInstance").invoke(null);
			action.execute(executorData);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception executing MobilePushNotification {0}", e.toString());
		}
}

	private JSONObject getNotificationJSON(final DataObject notificationDO) throws Exception {
		final JSONObject returnValue = new JSONObject();
		// Both tables must be present; a data object lacking either yields an empty JSON object.
		if ((notificationDO.containsTable("DynamicNotifications")) && (notificationDO.containsTable("UserNotifications"))) {
			Row notifyRow = notificationDO.getRow("DynamicNotifications");
			returnValue.put("notificationid", String.valueOf(notifyRow.get("DYNAMICNOTIFICATIONID")));
			returnValue.put("module", String.valueOf(notifyRow.get("MODULE")));
			returnValue.put("moduleid", String.valueOf(notifyRow.get("MODULEID")));
			returnValue.put("notificationtype", String.valueOf(notifyRow.get("NOTIFY_TYPE")));
			returnValue.put("notificationtime", String.valueOf(notifyRow.get("NOTIFY_TIME")));
			// CUSTOMID wins when set; with CUSTOMID null and MODULEID 15 the id used for the
			// description is "15".
			Object customId = notifyRow.get("CUSTOMID");
			if (customId == null) {
				customId = notifyRow.get("MODULEID");
			}
			// The notify type is passed twice, once for the key lookup and once for choosing the
			// module by prefix; if both ids are null the string "null" reaches Long.valueOf in
			// getDescription, which throws.
			returnValue.put("description", getDescription(String.valueOf(notifyRow.get("NOTIFY_TYPE")), String.valueOf(customId), String.valueOf(notifyRow.get("NOTIFY_TYPE")))); //No I18N
			returnValue.put("messagekey", getNotificationKeyFromCache(String.valueOf(notifyRow.get("NOTIFY_TYPE")))); //No I18N

			Row userRow = notificationDO.getRow("UserNotifications");
			// With org.json, putting a null value removes the key, so "userdetails" is absent when
			// no AaaUser row matches.
			returnValue.put("userdetails", getUserDataObject((Long) userRow.get("USERID"))); //UserNotificationDetails No I18N
		}

		return returnValue;
	}

	/**
	 * Picks a module from a case-sensitive prefix of notifyType, defaulting to Request; for
	 * example "PO_approved" gives PurchaseOrder and "Task_x" stays Request because only lowercase
	 * "task" matches. moduleId must parse as a long.
	 */
	private String getDescription(String notificationType, String moduleId, String notifyType) throws Exception {
		String module = "Request";
		if (notifyType.startsWith("PR")) {
			module = "PurchaseRequest";
		} else if (notifyType.startsWith("PO")) {
			module = "PurchaseOrder";
		} else if (notifyType.startsWith("task")) {
			module = "Task";
		} else if (notifyType.startsWith("broadcast")) {
			module = "Broadcast";
		} else if (notifyType.startsWith("Loan")) {
			module = "Loan";
		}
		// Computed before the key check, so the delimiter lookup runs even when no message key
		// exists.
		String modifiedModuleID = DelimiterUtil.getInstance().getModifiedModuleID(module, Long.valueOf(moduleId));
		String messageKey = getNotificationKeyFromCache(notificationType);
		if (messageKey == null) {
			// A null description is dropped from the JSON by put, as with userdetails.
			return null;
		}
		try {
			// For user-merge, moduleId is used as an ERRORLOGID and the row's MESSAGEID is read as
			// a user id whose name replaces the delimited id; any failure is logged and the
			// delimited id is kept.
			if (("user-merge").equals(notificationType)) {
				SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserOpNotification"));
				sq.addSelectColumn(Column.getColumn("UserOpNotification", "*"));
				Criteria cr = new Criteria(Column.getColumn("UserOpNotification", "ERRORLOGID"), moduleId, QueryConstants.EQUAL);
				sq.setCriteria(cr);
				DataObject userOpObj = DataAccessUtil.getInstance().get(sq);
				if (userOpObj.containsTable("UserOpNotification")) {
					Row r = userOpObj.getFirstRow("UserOpNotification");
					Long initiator = null;
					if (r != null) {
						initiator = (Long) r.get("MESSAGEID");
					}
						if (initiator != null) {
							modifiedModuleID = ServiceDeskUtil.getInstance().getUserName(initiator);
						}
					}
			}
		}catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO, "Unable to check if description belongs to usermerge module. Returning default construction mechanism.");
		}
		logger.log(Level.FINE, "modified messagekey::{0}",bnd.getString(messageKey, new String[]{modifiedModuleID}));
		// The single argument fills the message's placeholder; the bundle lookup also runs once
		// more for the FINE log above.
		return bnd.getString(messageKey, new String[]{modifiedModuleID});
	}

	/**
	 * Returns the first comma-separated part of the stored key, for example "a,b" gives "a", or
	 * null when none is stored.
	 */
	private String getNotificationKeyFromCache(String notificationType) throws Exception {

		synchronized (this) {
		if (keysCache == null) {
			// Access order plus removeEldestEntry bounds the map at 100 entries, dropping the
			// least recently used one when a put would make it 101.
			keysCache = new LinkedHashMap(101, 0.75f, true) {

			private static final long serialVersionUID = 1L;

			public boolean removeEldestEntry(Map.Entry eldest) {
					return size() > 100;
				}
			};
			// Wrapping makes the get and put below synchronized; two threads missing the same type
			// may both query and store the same value.
			keysCache = Collections.synchronizedMap(keysCache);
		}
		}

		String messageKey = (String) keysCache.get(notificationType);
		if (messageKey == null) {
			messageKey = (String) DBUtilities.getInstance().getResultObject("NotificationAttributes", new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), notificationType, QueryConstants.EQUAL), "MESSAGE_KEY");
			// A type with no key stores null, which the get above treats as a miss, so the
			// database is queried again on later calls.
			keysCache.put(notificationType, messageKey);
		}
		return messageKey == null ? null : messageKey.split(",")[0];
	}

	/**
	 * Runs two queries: one for the user with login and contact info, one for an active session;
	 * returns null when the user row is missing.
	 */
	private JSONObject getUserDataObject(final Long userId) throws Exception {
		JSONObject returnValue = null;
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		// Left joins keep a user who has no login or contact rows, which is why those tables are
		// checked before reading them.
		query.addJoin(new Join("AaaUser", "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID" }, new String[] { "CONTACTINFO_ID" }, Join.LEFT_JOIN));

		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		
		query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
		DataObject userDO = DataAccessUtil.getInstance().get(query);
		
		
		query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaAccount", "AaaAccSession", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.LEFT_JOIN));

		query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
		query.addSelectColumn(Column.getColumn("AaaAccSession", "*"));
		
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL);
		// Filtering on the left-joined session table keeps only logins that have an ACTIVE
		// session.
		criteria = criteria.and(new Criteria(Column.getColumn("AaaAccSession", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
		query.setCriteria(criteria);
		DataObject sessionDO = DataAccessUtil.getInstance().get(query);
		
		logger.log(Level.FINE, "User DO: {0}", userDO.toString());
		logger.log(Level.FINE, "Session DO: {0}", sessionDO.toString());
		if (!userDO.isEmpty()) {
			returnValue = new JSONObject();
			returnValue.put("userid", userId);
			Row userRow = userDO.getRow("AaaUser");
			// A null FIRST_NAME becomes the string "null".
			returnValue.put("username", String.valueOf(userRow.get("FIRST_NAME")));
			if (userDO.containsTable("AaaLogin")) {
				Row loginRow = userDO.getRow("AaaLogin");
				returnValue.put("loginname", String.valueOf(loginRow.get("NAME")));
			}
			if (userDO.containsTable("AaaContactInfo")) {
				Row contactRow = userDO.getRow("AaaContactInfo");
				String temp = (String) contactRow.get("EMAILID");
				if (temp != null) {
					returnValue.put("emailid", temp);
				}
				temp = (String) contactRow.get("LANDLINE");
				if (temp != null) {
					returnValue.put("phone", temp);
				}
				temp = (String) contactRow.get("MOBILE");
				if (temp != null) {
					returnValue.put("mobile", temp);
				}
			}
			if (sessionDO.containsTable("AaaAccSession")) {
				Row sessionRow = sessionDO.getRow("AaaAccSession");
				if (sessionRow != null) {
					// Set to true only when an active session row came back; every other path
					// gives false.
					returnValue.put("isuserloggedin", true);
				} else {
					returnValue.put("isuserloggedin", false);
				}
			} else {
				returnValue.put("isuserloggedin", false);
			}
		}

		return returnValue;
	}
	/**
	 * Loads the notification by id and builds the same fields as the private overload; an unknown
	 * id yields an empty JSON object.
	 */
	public JSONObject getNotificationJSON(Long notificationID) throws Exception {
		JSONObject returnValue = new JSONObject();

			Criteria crit = new Criteria(Column.getColumn("DynamicNotifications", "DYNAMICNOTIFICATIONID"), notificationID, QueryConstants.EQUAL);
			DataObject notificationDO = ResourcesUtil.getInstance().get("DynamicNotifications", crit);
			if(!notificationDO.isEmpty()){
				Row notifyRow = notificationDO.getRow("DynamicNotifications");
				returnValue.put("notificationid", String.valueOf(notifyRow.get("DYNAMICNOTIFICATIONID")));
				returnValue.put("module", String.valueOf(notifyRow.get("MODULE")));
				returnValue.put("moduleid", String.valueOf(notifyRow.get("MODULEID")));
				returnValue.put("notificationtype", String.valueOf(notifyRow.get("NOTIFY_TYPE")));
				returnValue.put("notificationtime", String.valueOf(notifyRow.get("NOTIFY_TIME")));
				Object customId = notifyRow.get("CUSTOMID");
				if (customId == null) {
					customId = notifyRow.get("MODULEID");
				}
				returnValue.put("description", getDescription(String.valueOf(notifyRow.get("NOTIFY_TYPE")), String.valueOf(customId), String.valueOf(notifyRow.get("NOTIFY_TYPE")))); //No I18N
				returnValue.put("messagekey", getNotificationKeyFromCache(String.valueOf(notifyRow.get("NOTIFY_TYPE")))); //No I18N

				Criteria userCrit = new Criteria(Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID"), notificationID, QueryConstants.EQUAL);
				DataObject userDO = ResourcesUtil.getInstance().get("UserNotifications", userCrit);
				Row userRow = userDO.getRow("UserNotifications");
				// The user part is added only when a UserNotifications row exists for this
				// notification.
				if (userRow != null) {
					returnValue.put("userdetails", getUserDataObject((Long) userRow.get("USERID"))); //UserNotificationDetails No I18N
				}
		}

		return returnValue;
	}
	
	/**
	 * Unlike pushNotification, the job input JSON is empty, so only the USER_DATA object
	 * identifies what to send.
	 */
	public void pushChatNotification(JSONObject chatObj) throws Exception {
		if(ServiceDeskUtil.getInstance().isAssetBuild()){
			return;
		}
		JSONObject jobInputJson = new JSONObject();
		
		JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
		jobInputObjectStore.addObject("USER_DATA", chatObj);
		
		JobInput jobInput = new JobInput(jobInputJson);
		JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.COMMON_ACTIONS_NOTIFICATION_JOB);
	}
}
