package com.calvodex.servicedesk.notification.plugin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.MobileNotificationUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.google.android.gcm.server.Message;
import com.google.android.gcm.server.MulticastResult;
import com.google.android.gcm.server.Sender;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.sdpapi.notification.SDPAPIMobileDeviceUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javapns.Push;
import javapns.communication.ProxyManager;
import javapns.communication.exceptions.KeystoreException;
import javapns.notification.PushNotificationPayload;
import javapns.notification.transmission.NotificationProgressListener;
import javapns.notification.transmission.NotificationThread;
import javapns.notification.transmission.NotificationThreads;
import javapns.notification.transmission.PushQueue;

import org.apache.log4j.BasicConfigurator;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Action plugin that pushes notifications to Apple devices through a javapns queue and to Android
 * devices through a GCM Sender. It keeps each user's badge count in memory and receives APNS
 * thread events as the queue listener.
 */
public class MobilePushNotification extends DefaultActionInterface implements NotificationProgressListener {

	/**
	 * Selects the certificate file, its password, the production flag given to Push.queue and
	 * which device list is fetched.
	 */
	private final Mode mode = Mode.PRODUCTION; // Help in finding out the appropriate Certificate for the Devices

	private static enum Mode {
		SANDBOX, PRODUCTION;
	}

	private PushQueue apnsQueue = null;
	private Sender sender = null;
	private static boolean isLogConfigInitialized = false;
	private static MobilePushNotification mobilePushNotification = null;
	private static MessageUtil messageUtil = MessageUtil.getInstance();
	private static SDPAPIMobileDeviceUtil deviceUtil = SDPAPIMobileDeviceUtil.getInstance();
	private static Logger logger = Logger.getLogger(MobilePushNotification.class.getName());
	/**
	 * Maps user ID to unread badge count. It lives only in memory, so counts start empty after a
	 * restart. The constructor is given an initial capacity of 300, a load factor of 0.9 and a
	 * concurrency level of 50.
	 */
	private static ConcurrentHashMap<Long, Integer> notificationCountCache = null;
	private final int notificationThreads = 5;

	static {
		// Initialize cache
		notificationCountCache = new ConcurrentHashMap<Long, Integer>(300, 0.9f, 50);
	}

	public static MobilePushNotification getInstance() {
		if (mobilePushNotification == null) {
			mobilePushNotification = new MobilePushNotification();
		}
		return mobilePushNotification;
	}

	/**
	 * A failure in either setup block is only logged and leaves that field null; construction
	 * still succeeds.
	 */
	public MobilePushNotification() {
		try {
			// Five sending threads. The cast relies on the queue being a NotificationThreads, so
			// this object gets its events.
			apnsQueue = Push.queue(getAppleCertificate(mode), getApplePassword(mode), (mode == Mode.PRODUCTION),
					notificationThreads);
			((NotificationThreads) apnsQueue).setListener(this);
		} catch (KeystoreException kEx) {
			logger.log(Level.SEVERE, "Exception initializing push queue", kEx);
		}

		// Initialize GCM Push notification setup
		try {
			String gcmServerKey = GlobalConfigUtil.getInstance().getGlobalConfigValue("FCM_SERVER_KEY",
					"MobileClient");
			sender = new Sender(gcmServerKey);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occured when initializing the GCM Server", ex);
		}
	}

	@Override
	public void eventAllThreadsStarted(NotificationThreads notificationThreads) {
	}

	@Override
	public void eventThreadStarted(NotificationThread notificationThread) {
	}

	@Override
	public void eventThreadFinished(NotificationThread notificationThread) {
	}

	@Override
	public void eventConnectionRestarted(NotificationThread notificationThread) {
	}

	@Override
	public void eventAllThreadsFinished(NotificationThreads notificationThreads) {
	}

	/**
	 * Only critical exceptions are acted on; every other thread event is ignored.
	 */
	@Override
	public void eventCriticalException(NotificationThread notificationThread, Exception exception) {
		logger.log(Level.INFO, "Exception in APNS Notification threads(s)", exception);
	}

	@Override
	public JSONObject execute(ExecutorData executorData) throws Exception {
		try {
			JSONObject data = executorData.getDataJSON();
			logger.log(Level.INFO, "Push notification called. Data: " + data);
			if (isMessageSendable(data)) {
				logger.log(Level.INFO, "Message is sendable");
				sendNotifications(data);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while executing mobile push notifications");
			ex.printStackTrace();
		}
		return new JSONObject();
	}

	/**
	 * Runs the log4j basic setup once per class, with the root level set to INFO. Later calls
	 * return at once.
	 */
	private void configureLog4JLogger() throws Exception {
		try {
			if (isLogConfigInitialized) {
				return;
			} else {
				BasicConfigurator.configure();
				org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.INFO);
				isLogConfigInitialized = true;
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception while initializing log4j logger. Logger is not initiated. Message ---> "
					+ ex.getMessage());
			throw ex;
		}
	}

	protected ArrayList<String> getAppleDevices(Long userId, Boolean isProductn) throws Exception {
		return deviceUtil.getAppleDevices(userId, isProductn);
	}

	protected ArrayList<String> getAndroidDevices(Long userId, Boolean isProductn) throws Exception {
		return deviceUtil.getAndroidDevices(userId, isProductn);
	}

	/**
	 * The count is raised before the payloads are built, so the badge includes this notification.
	 * For example, a cached 2 is sent as 3. The proxy is set before any pushing.
	 */
	private void sendNotifications(JSONObject data) throws Exception {
		configureLog4JLogger();
		configureProxyManager();
		raiseNotificationCountInCache(data.getJSONObject("userdetails").getLong("userid"));
		pushNotificationToApple(data);
		pushNotificationToAndroid(data);
	}

	private void pushNotificationToApple(JSONObject data) throws Exception {
		try {
			ArrayList<String> deviceIDs = getAppleDevices(data.getJSONObject("userdetails").getLong("userid"),
					mode == Mode.PRODUCTION);
			// A null list means there is nothing to send. An empty list falls through and queues
			// nothing.
			if (deviceIDs == null) {
				return;
			}
			PushNotificationPayload payload = PushNotificationPayload.complex();
			addPayloadParameters(payload, data);
			logger.log(Level.FINE, "Payload: " + payload);
			// Duplicate device IDs are skipped, so each device is queued one copy.
			ArrayList<String> pushedDevices = new ArrayList<>();
			for (String deviceID : deviceIDs) {
				if (pushedDevices.contains(deviceID)) {
					continue;
				}
				logger.info("Adding payload to APNS Queue");
				apnsQueue.add(payload, deviceID);
				pushedDevices.add(deviceID);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO,
					"Exception while pushing payload to devices. Message ---> " + ex.getMessage());
			throw ex;
		}
	}

	private void addPayloadParameters(PushNotificationPayload payload, JSONObject data) throws Exception {
		try {
			String description = data.getString("description");
			// Anything longer than 105 characters is cut to 102 plus "...". A 150-character text
			// is sent as 105.
			payload.addAlert(description.length() > 105 ? description.substring(0, 102) + "..." : description);
			// This is -1 if the user has no cached count. After raiseNotificationCountInCache it
			// is at least 1.
			payload.addBadge(getNotificationCount(data.getJSONObject("userdetails").getLong("userid")));
			payload.addCustomDictionary("Mod", data.getString("module"));
			payload.addCustomDictionary("MId", data.getString("moduleid"));
			payload.addCustomDictionary("Act", data.getString("notificationtype"));
			payload.addCustomDictionary("notificationid", data.getString("notificationid"));
			payload.addSound("default");
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception while adding the parameters to payload");
			ex.printStackTrace();
		}
	}

	private void pushNotificationToAndroid(JSONObject data) throws Exception {
		Long userId = data.getJSONObject("userdetails").getLong("userid");
		ArrayList<String> deviceIDs = getAndroidDevices(userId, (mode == Mode.PRODUCTION));
		logger.log(Level.INFO, "Android Devices to notify: " + deviceIDs + " for the user: " + userId);
		// Nothing is sent for a null or empty device list.
		if (deviceIDs != null && deviceIDs.size() > 0) {
			String description = data.optString("description");
			if (description.length() > 105) {
				description = description.substring(0, 102) + "...";
			}
			Message message = new Message.Builder().addData("message", description)
					.addData("count", getNotificationCount(userId) + "").build();
			// The last argument is the retry count. Per-device failures are logged, not thrown.
			MulticastResult result = sender.send(message, deviceIDs, 1);
			if (result.getFailure() > 0) {
				logger.log(Level.SEVERE,
						"Failure in push Android notifications. Response by GCM server: " + result.toString());
			}
		}
	}

	private void raiseNotificationCountInCache(Long userID) throws Exception {
		logger.log(Level.FINE, "increasing notification count in notitication cache");
		try {
			// A user's first notification starts the count at 1.
			notificationCountCache.merge(userID, 1, Integer::sum);
			logger.log(Level.FINE, "current count ---> " + notificationCountCache.get(userID));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateNotificationsReadCountInCache(int readCount, Long userID) throws Exception {
		try {
			// With no cached count, unboxing null throws. That is only logged, and the view-time
			// update is skipped too.
			int badgeCount = notificationCountCache.get(userID);
			// The count is clamped at zero. A badge of 5 with 2 read leaves 3; a badge of 3 with 5
			// read leaves 0.
			badgeCount = badgeCount > readCount ? badgeCount - readCount : 0;
			notificationCountCache.put(userID, badgeCount);
			TechnicianSpaceUtil.getInstance().updateUserViewTime(userID, readCount);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while updating read count " + e);
		}

	}

	public void setNotificationsRead(Long[] notificationIds, Long userId, SDPAPIForm apiForm) throws Exception {
		UpdateQuery notificationUpdateQuery = new UpdateQueryImpl("UserNotifications");
		notificationUpdateQuery.setUpdateColumn("ISREAD", Boolean.TRUE);
		Criteria userNotificationsCriteria = new Criteria(
				Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID"), notificationIds, QueryConstants.IN);
		userNotificationsCriteria = userNotificationsCriteria
				.and(new Criteria(Column.getColumn("UserNotifications", "USERID"), userId, QueryConstants.EQUAL));
		notificationUpdateQuery.setCriteria(userNotificationsCriteria);
		ResourcesUtil.getInstance().update(notificationUpdateQuery);
		// The badge drops by the number of IDs given, whether or not each one matched an unread
		// row.
		updateNotificationsReadCountInCache(notificationIds.length, userId);
		addNotificationsResponseMap(apiForm, "notificationIds", Arrays.toString(notificationIds));
		apiForm.addOperationStatus("0",
				messageUtil.constructMSGForm("success", "sdp.api.notification.setread.success"));
	}

	/**
	 * Wraps the value as {"notification": {responseKey: responseString}}.
	 */
	public void addNotificationsResponseMap(SDPAPIForm apiForm, String responseKey, String responseString)
			throws Exception {
		Map returnMap = new HashMap();
		returnMap.put(responseKey, responseString);
		Map responseMap = new HashMap();
		responseMap.put("notification", returnMap);
		JSONObject mapToJson = SDPAPIV2Util.getInstance().convertMapToJson(responseMap);
		apiForm.addOutput(mapToJson);
	}

	/**
	 * Returns -1 when no count is cached for the user.
	 */
	public int getNotificationCount(Long userID) {
		// if not in cache, return -1
		try {
			if (!notificationCountCache.containsKey(userID)) {
				return -1;
			} else {
				return notificationCountCache.get(userID);
			}
		} catch (Exception e) {
			logger.log(Level.FINE, "exception while getting notification count from cache, so returning -1.");
			e.printStackTrace();
			return -1;
		}
	}

	public boolean resetNotificationCount(Long userID, SDPAPIForm apiForm) {
		try {
			// The view time gets the count as it was before the reset, or 0 when none is cached.
			TechnicianSpaceUtil.getInstance().updateUserViewTime(userID,
					notificationCountCache.containsKey(userID) ? notificationCountCache.get(userID) : 0);
			notificationCountCache.put(userID, 0);

			// The cache is already zero at this point. If the broadcast throws, the method returns
			// false and no success status is added.
			broadcastResetCount(userID); // Broadcast the reset badge count to the user's Apple devices
			apiForm.addOperationStatus("0",
					messageUtil.constructMSGForm("success", "sdp.api.notification.count.reset.success"));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Queues a badge of 0 tagged "broadcast-count". Unlike normal pushes, duplicate device IDs are
	 * not skipped.
	 */
	private void broadcastResetCount(Long userID) throws Exception {
		try {
			ArrayList<String> appleDeviceIds = getAppleDevices(userID, mode == Mode.PRODUCTION);
			logger.log(Level.FINE, "Devices to notify for broadcast: " + appleDeviceIds);
			if (appleDeviceIds != null) {
				PushNotificationPayload payload = PushNotificationPayload.complex();
				payload.addBadge(0);
				payload.addCustomDictionary("Action", "broadcast-count");
				logger.log(Level.FINE, "Broadcast Payload: " + payload);
				for (String deviceId : appleDeviceIds) {
					apnsQueue.add(payload, deviceId);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.INFO,
					"Exception while broadcasting reset count to apple devices. Message ---> " + ex.getMessage());
			throw ex;
		}

	}

	private String getAppleCertificate(Mode mode) {
		String path = null;
		switch (mode) {
		case SANDBOX:
			// No separator is added before "conf", so the root dir must already end with one.
			path = SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "sandbox.p12";
			break;
		case PRODUCTION:
			path = SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "SDPProductionCertificate.p12";
			break;
		}
		return path;
	}

	private String getApplePassword(Mode mode) {
		switch (mode) {
		case SANDBOX:
			return "<SANDBOX_CERTIFICATE_PASSWORD>";
		case PRODUCTION:
			return "<PRODUCTION_CERTIFICATE_PASSWORD>";
		}
		return null;
	}

	/**
	 * Missing keys in data throw here. The exception is rethrown for execute to catch.
	 */
	private boolean isMessageSendable(JSONObject data) throws Exception {
		try {
			return MobileNotificationUtil.getInstance().isMessageSendable(data.getString("notificationtype"),
					data.getJSONObject("userdetails").getBoolean("isuserloggedin"));
		} catch (Exception ex) {
			logger.log(Level.SEVERE,
					"Exception while checking the message is sendable. Message ---> " + ex.getMessage());
			throw ex;
		}
	}

	/**
	 * ProxyManager is configured through static calls, so its settings reach later APNS
	 * connections. Returning early clears nothing set by an earlier call.
	 */
	private void configureProxyManager() throws Exception {
		try {
			if (!ProxySettingsUtil.getInstance().isProxyConfigured()) {
				logger.log(Level.FINE,
						"Proxy details is not configured in the application. Pushing notifications to devices without proxy");
				return;
			}
			ProxySettingsForm proxyForm = ProxySettingsUtil.getInstance().getProxyDetails();
			logger.log(Level.FINE, "Proxy details for push notification. host ---> " + proxyForm.getProxyHost()
					+ " port ---> " + proxyForm.getProxyPort() + " username ---> " + proxyForm.getProxyUserName());
			ProxyManager.setProxy(proxyForm.getProxyHost(), proxyForm.getProxyPort());
			// javapns 2.2.1 tunnels through the proxy without authorization: a proxy that asks for
			// a user name and password is not passed them.
			if (proxyForm.getProxyUserName() != null && proxyForm.getProxyPassword() != null) {
				logger.log(Level.INFO, "The push notifications' proxy is used without its user name and password");
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception while configuring proxy details. Message ---> " + ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Joins each notification to its per-user rows on DYNAMICNOTIFICATIONID and selects every
	 * column of both tables.
	 */
	private SelectQuery getUserNotificationsSelectQuery() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("DynamicNotifications"));
		query.addSelectColumn(Column.getColumn("DynamicNotifications", "*"));
		query.addSelectColumn(Column.getColumn("UserNotifications", "*"));
		query.addJoin(new Join("DynamicNotifications", "UserNotifications",
				new String[] { "DYNAMICNOTIFICATIONID" }, new String[] { "DYNAMICNOTIFICATIONID" }, Join.LEFT_JOIN));
		return query;
	}

	/**
	 * Lists the current user's notifications, newest first, 25 per page starting at startRange.
	 * Errors are logged and rethrown.
	 */
	public void addNotificationDetailsInOutput(int startRange, SDPAPIForm apiForm, SDResourceBundle bnd)
			throws Exception {
		try {
			SelectQuery query = getUserNotificationsSelectQuery();
			Criteria c = new Criteria(Column.getColumn("UserNotifications", "USERID"),
					ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL);
			c = c.and(
					new Criteria(Column.getColumn("DynamicNotifications", "MODULE"), "User-Operations", QueryConstants.NOT_EQUAL));

			query.setCriteria(c);
			query.addSortColumn(new SortColumn(Column.getColumn("DynamicNotifications", "NOTIFY_TIME"), false));

			query.setRange(new Range(startRange, 25));

			DataObject dataObject = DataAccessUtil.getInstance().get(query);
			Iterator notificationsIter = dataObject.getRows("DynamicNotifications");
			// With no rows the "notification" key is left out, but success is still reported.
			if (dataObject.containsTable("DynamicNotifications")) {
				Map notificationAttributes = getNotificationAttributes();
				JSONArray jsonArr = new JSONArray();
				while (notificationsIter.hasNext()) {
					Row notificationRow = (Row) notificationsIter.next();
					Map responseMap = getNotificationDataMap(dataObject, notificationRow, notificationAttributes, bnd);
					JSONObject mapToJson = SDPAPIV2Util.getInstance().convertMapToJson(responseMap);
					jsonArr.put(mapToJson);
				}
				apiForm.addOutput("notification", jsonArr);
			}
			apiForm.addOperationStatus("0",
					messageUtil.constructMSGForm("success", "sdp.api.notification.list.success"));
		} catch (Exception ex) {
			logger.log(Level.INFO,
					"Exception while constructing notification details map. Message ---> " + ex.getMessage());
			throw ex;
		}
	}

	/**
	 * The module for ID formatting comes from the NOTIFY_TYPE prefix: "PR" gives PurchaseRequest,
	 * "PO" gives PurchaseOrder, "task" gives Task, and anything else gives Request. The returned
	 * "module" comes from the MODULE column instead.
	 */
	private Map getNotificationDataMap(DataObject dob, Row notificationRow, Map notificationAttributes,
			SDResourceBundle sdBundle) throws Exception {
		String notifyType = (String) notificationRow.get("NOTIFY_TYPE");
		String description = (String) notificationAttributes.get(notifyType);
		String module = "Request";
		if (notifyType.startsWith("PR")) {
			module = "PurchaseRequest";
		} else if (notifyType.startsWith("PO")) {
			module = "PurchaseOrder";
		} else if (notifyType.startsWith("task")) {
			module = "Task";
		}
		String moduleId = notificationRow.get("MODULEID").toString();
		String modifiedModuleID = DelimiterUtil.getInstance().getModifiedModuleID(module, Long.valueOf(moduleId));
		// The description is the message key stored for this NOTIFY_TYPE, filled with the
		// formatted module ID.
		description = sdBundle.getString(description, new String[] { modifiedModuleID });

		Row userRow = dob.getRow("UserNotifications", notificationRow);

		Map notificationData = new HashMap();
		notificationData.put("notificationId", notificationRow.get("DYNAMICNOTIFICATIONID").toString());
		notificationData.put("description", description);
		notificationData.put("notificationType", notifyType);
		notificationData.put("module", (String) notificationRow.get("MODULE"));
		notificationData.put("moduleId", notificationRow.get("MODULEID").toString());
		notificationData.put("NotificationTime", notificationRow.get("NOTIFY_TIME").toString());
		notificationData.put("isRead", ((Boolean) userRow.get("ISREAD")).toString());
		return notificationData;
	}

	/**
	 * Reloads the whole NotificationAttributes table on every call. A failure is logged and yields
	 * an empty or partial map.
	 */
	private synchronized Map getNotificationAttributes() throws Exception {
		Map notificationAttributes = new HashMap();
		try {
			DataObject dataObject = DataAccessUtil.getInstance().get("NotificationAttributes", (Criteria) null);
			if (dataObject.containsTable("NotificationAttributes")) {
				Iterator attrIterator = dataObject.getRows("NotificationAttributes");
				while (attrIterator.hasNext()) {
					Row attrRow = (Row) attrIterator.next();
					notificationAttributes.put((String) attrRow.get("NOTIFY_TYPE"),
							(String) attrRow.get("MESSAGE_KEY"));
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.toString());
		}
		return notificationAttributes;
	}

}
