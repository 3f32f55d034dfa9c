/*
 * Sends Apple push notifications for service desk notification events and keeps a per-user badge
 * count in a static in-memory map. execute asks a helper whether the event may be sent, then
 * configures log4j and the proxy, looks up the user's Apple devices, raises the user's count and
 * queues one payload per distinct device on the APNs queue built in the constructor. The
 * API-facing methods mark notifications read in UserNotifications and lower the count, reset the
 * count to zero and push a zero badge, or list a user's notifications one page at a time. The
 * count map is shared across instances and is not persisted, so it starts empty on each class
 * load.
 */
package com.calvodex.servicedesk.notification.plugin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.sdpapi.framework.SDPAPIInputOutputWrapper;
import com.calvodex.servicedesk.sdpapi.framework.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.notification.SDPAPIMobileDeviceUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javapns.Push;
import javapns.communication.ProxyManager;
import javapns.communication.exceptions.KeystoreException;
import javapns.notification.PushNotificationPayload;
import javapns.notification.transmission.PushQueue;

import org.apache.log4j.BasicConfigurator;
import org.json.JSONObject;

public class MobilePushNotification extends DefaultActionInterface
{

    /**
     * Fixed mode that picks the certificate file, its password, the production flag for the queue
     * and the production flag for device lookups.
     */
    private final Mode mode = Mode.PRODUCTION;

    private static enum Mode {

        SANDBOX, PRODUCTION;

    }
    /**
     * Built once per instance in the constructor; it stays null if the keystore fails to load, so
     * later adds on it throw and are caught in the callers.
     */
    private PushQueue apnsQueue = null;
    /**
     * Static guard so log4j's basic configuration is applied once per class load, not on every
     * send.
     */
    private static boolean isLogConfigInitialized = false;
    private static MobilePushNotification mobilePushNotification = null;
    private static MessageUtil messageUtil = MessageUtil.getInstance();
    private static Logger logger = Logger.getLogger(MobilePushNotification.class.getName());
    /**
     * Capacity 300, load factor 0.90 and concurrency level 50 for the map of user id to badge
     * count; the declaration below has no initializer, so this assignment stands.
     */
    static
    {
        notificationCountCache = null;
        notificationCountCache = new ConcurrentHashMap(300, 0.90F, 50);
    }
    private static ConcurrentHashMap<Long, Integer> notificationCountCache;

    /**
     * Lazily creates a single shared instance on first call; later calls return the same object.
     */
    public static MobilePushNotification getInstance()
    {
        if (mobilePushNotification == null)
        {
            mobilePushNotification = new MobilePushNotification();
        }
        return mobilePushNotification;
    }

    public MobilePushNotification()
    {
        try
        {
            // The boolean argument tells javapns to use the production APNs servers when mode is
            // PRODUCTION.
            apnsQueue = Push.queue(getAppleCertificate(mode), getApplePassword(mode), mode == Mode.PRODUCTION, 5);
        }
        catch (KeystoreException e)
        {
            logger.log(Level.SEVERE, "Exception initializing push queue", e);
        }
    }

    @Override
    public JSONObject execute(ExecutorData executorData) throws Exception
    {
        // Every failure is logged and swallowed, and an empty JSON object is returned in all
        // cases, so the caller cannot tell a send from a skip.
        try
        {
            JSONObject data = executorData.getDataJSON();
            logger.log(Level.INFO, "Push notification called. Data: " + data);
            // Sendability depends on the notification type and whether the user is logged in, both
            // read from the data.
            if (isMessageSendable(data))
            {
                logger.log(Level.INFO, "Message is sendable");
                sendAppleNotifications(data);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception while executing mobile push notifications");
            e.printStackTrace();
        }
        return new JSONObject();
    }

    private void configureLog4JLogger() throws Exception
    {
        try
        {
            // Returns early after the first successful configuration; if configure throws, the
            // flag stays false and the next call retries.
            if (isLogConfigInitialized)
            {
                return;
            }

            BasicConfigurator.configure();
            org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.INFO);
            isLogConfigInitialized = true;
        }

        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while initializing log4j logger. Logger is not initiated. Message ---> " + e.getMessage());
            throw e;
        }

    }

    private void sendAppleNotifications(JSONObject data) throws Exception
    {
        try
        {
            logger.log(Level.FINE, "Going to send to apple device");
            configureLog4JLogger();
            configureProxyManager();
            // Devices are looked up by the user id inside "userdetails", filtered by the same
            // production flag as the queue.
            ArrayList<String> deviceIDs = SDPAPIMobileDeviceUtil.getInstance().getAppleDevices(data.getJSONObject("userdetails").getLong("userid"), mode == Mode.PRODUCTION);
            logger.log(Level.INFO, "Devices to notify: " + deviceIDs);
            // A null list means nothing is pushed and the badge count is not raised.
            if (deviceIDs != null)
            {
                pushNotificationToDevices(data, deviceIDs);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while sending notification to apple devices");
            e.printStackTrace();
        }
    }

    private void pushNotificationToDevices(JSONObject data, ArrayList<String> deviceIDs) throws Exception
    {

        try
        {

            // The count is raised before the payload is built so the badge added in
            // addPayloadParameters already includes this notification.
            raiseNotificationCountInCache(data.getJSONObject("userdetails").getLong("userid"));
            PushNotificationPayload payload = PushNotificationPayload.complex();
            addPayloadParameters(payload, data);
            logger.log(Level.FINE, "Payload: " + payload);

            // Tracks ids already queued so a device listed twice receives only one copy of the
            // payload; for ids [a, b, a] only a and b are queued.
            ArrayList<String> pushedDevices = new ArrayList<String>();
            for (String deviceID : deviceIDs)
            {
                if (pushedDevices.contains(deviceID))
                {
                    continue;
                }
                apnsQueue.add(payload, deviceID);
                pushedDevices.add(deviceID);
            }

        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while pushing payload to devices. Message ---> " + e.getMessage());
            throw e;
        }
    }

    /**
     * Errors while filling the payload are printed and not rethrown, so a partly filled payload
     * can still be queued.
     */
    private void addPayloadParameters(PushNotificationPayload payload, JSONObject data) throws Exception
    {
        try
        {
            String description = data.getString("description");
            // Keeps the alert at most 105 characters: a 150-character description becomes its
            // first 102 characters plus "...", while one of exactly 105 is sent unchanged.
            payload.addAlert(description.length() > 105 ? (description.substring(0, 102) + "...") : description);
            // The badge is the cached count, or -1 when the user has no entry.
            payload.addBadge(getNotificationCount(data.getJSONObject("userdetails").getLong("userid")));
            // The short keys Mod, MId and Act carry module, module id and notification type for
            // the receiving app.
            payload.addCustomDictionary("Mod", data.getString("module"));
            payload.addCustomDictionary("MId", data.getString("moduleid"));
            payload.addCustomDictionary("Act", data.getString("notificationtype"));
            payload.addCustomDictionary("notificationid", data.getString("notificationid"));
            payload.addSound("default");
        }

        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while adding the parameters to payload");
            e.printStackTrace();
        }

    }

    /**
     * Increments without a lock using compare-and-replace, so concurrent sends for the same user
     * are not lost.
     */
    private void raiseNotificationCountInCache(Long userID) throws Exception
    {
        logger.log(Level.FINE, "increasing notification count in notitication cache");
        try
        {
            // If the user had no entry, this inserts 1 and returns null, which ends the loop at
            // once.
            Integer previous = notificationCountCache.putIfAbsent(userID, 1);
            // replace succeeds only if the value is still previous; on failure, putIfAbsent
            // re-reads the current value (or inserts 1 if it was removed) and the loop retries.
            // For a stored 3, a successful pass stores 4.
            while (previous != null && !notificationCountCache.replace(userID, previous, previous + 1))
            {
                previous = notificationCountCache.putIfAbsent(userID, 1);
            }
            logger.log(Level.FINE, "previous count ---> " + previous);
            logger.log(Level.FINE, "current count ---> " + notificationCountCache.get(userID));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void updateNotificationsReadCountInCache(int readCount, Long userID) throws Exception
    {
        try
        {
            // If no count is cached for the user, unboxing throws; the catch only logs, so neither
            // the cache nor the view time is updated.
            int badgeCount = notificationCountCache.get(userID);
            // Lowers the count by the number read without going below zero: count 7 and 3 read
            // gives 4, count 2 and 5 read gives 0.
            badgeCount = badgeCount > readCount ? (badgeCount - readCount) : 0;
            notificationCountCache.put(userID, badgeCount);
            TechnicianSpaceUtil.getInstance().updateUserViewTime(userID, readCount);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while updating read count " + e);
        }
    }

    /**
     * Marks the given notifications read in the database for this user only, then lowers the
     * cached badge by the number of ids passed and reports success on the API form.
     */
    public void setNotificationsRead(Long[] notificationIds, Long userId, SDPAPIForm apiForm) throws Exception
    {
        UpdateQuery notificationUpdateQuery = new UpdateQueryImpl("UserNotifications");
        notificationUpdateQuery.setUpdateColumn("ISREAD", Boolean.TRUE);
        Criteria userNotificationsCriteria = new Criteria(Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID"), notificationIds, 8);
        userNotificationsCriteria = userNotificationsCriteria.and(new Criteria(Column.getColumn("UserNotifications", "USERID"), userId, 0));
        notificationUpdateQuery.setCriteria(userNotificationsCriteria);
        DataAccessUtil.getInstance().update(notificationUpdateQuery);
        // Uses the number of ids passed, not the number of rows the update changed, so ids that
        // are already read or belong to another user still lower the count.
        updateNotificationsReadCountInCache(notificationIds.length, userId);
        addNotificationsResponseMap(apiForm, "notificationIds", String.valueOf(Arrays.toString(notificationIds)));
        apiForm.getIOWrapper().addOperationStatus("0", messageUtil.constructMSGForm("success", "sdp.api.notification.setread.success"));

    }

    /**
     * Wraps one key and value in a map under "notification" and adds it as one output entry.
     */
    public void addNotificationsResponseMap(SDPAPIForm apiForm, String responseKey, String responseString) throws Exception
    {
        Map returnMap = new HashMap();
        returnMap.put(responseKey, responseString);
        Map responseMap = new HashMap();
        responseMap.put("notification", returnMap);
        apiForm.getIOWrapper().addOutPut(responseMap);
    }

    /**
     * Returns -1 both when the user has no entry and when reading the cache fails, so callers
     * cannot tell these cases apart.
     */
    public int getNotificationCount(Long userID)
    {
        try
        {
            if (!notificationCountCache.containsKey(userID))
            {
                return -1;
            }
            return notificationCountCache.get(userID);
        }
        catch (Exception e)
        {
            logger.log(Level.FINE, "exception while getting notification count from cache, so returning -1.");
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Sets the user's badge to zero, tells connected Apple devices, and reports success; any
     * failure returns false without writing a status.
     */
    public boolean resetNotificationCount(Long userID, SDPAPIInputOutputWrapper ioWrapper)
    {

        try
        {
            // The view time is updated with the count held before the reset, or 0 when the user
            // has no entry.
            TechnicianSpaceUtil.getInstance().updateUserViewTime(userID, notificationCountCache.containsKey(userID) ? notificationCountCache.get(userID) : 0);
            // The reset is written before the broadcast, so it stays in place even if pushing to
            // devices then fails.
            notificationCountCache.put(userID, 0);
            broadcastResetCount(userID);
            ioWrapper.addOperationStatus("0", messageUtil.constructMSGForm("success", "sdp.api.notification.count.reset.success"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Queues a badge-0 payload tagged "broadcast-count" on every listed device; unlike
     * pushNotificationToDevices it does not skip duplicate ids.
     */
    private void broadcastResetCount(Long userID) throws Exception {

        try
        {
            ArrayList<String> appleDeviceIds = SDPAPIMobileDeviceUtil.getInstance().getAppleDevices(userID, mode == Mode.PRODUCTION);
            logger.log(Level.FINE, "Devices to notify for broadcast: " + appleDeviceIds);
            if (appleDeviceIds != null)
            {
                PushNotificationPayload payload = PushNotificationPayload.complex();
                payload.addBadge(0);
                payload.addCustomDictionary("Action", "broadcast-count");
                logger.log(Level.FINE, "Broadcast Payload: " + payload);

                for (String deviceId : appleDeviceIds)
                {
                    apnsQueue.add(payload, deviceId);

                }

            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while broadcasting reset count to apple devices. Message ---> " + e.getMessage());
            throw e;
        }
    }

    /**
     * Builds the certificate path under the server's conf directory from the jboss.home.dir system
     * property, choosing the file by mode.
     */
    private String getAppleCertificate(Mode mode)
    {
        StringBuilder path = new StringBuilder(System.getProperty("jboss.home.dir"));
        path.append(File.separator + "server" + File.separator + "default" + File.separator + "conf" + File.separator);
        switch (mode)
        {
            case SANDBOX:
                path.append("sandbox.p12");
                break;
            case PRODUCTION:
                path.append("SDPProductionCertificate.p12");
                break;
            default:
                return null;
        }
        return path.toString();
    }

    private String getApplePassword(Mode mode)
    {
        switch (mode)
        {
            case SANDBOX:
                return "<SANDBOX_CERTIFICATE_PASSWORD>";
            case PRODUCTION:
                return "<PRODUCTION_CERTIFICATE_PASSWORD>";
            default:
                return null;
        }
    }

    /**
     * Missing keys in the data cause a JSON exception, which is logged and rethrown so execute
     * skips the send.
     */
    private boolean isMessageSendable(JSONObject data) throws Exception
    {
        try
        {
            return MobileNotificationUtil.getInstance().isMessageSendable(data.getString("notificationtype"), data.getJSONObject("userdetails").getBoolean("isuserloggedin"));
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception while checking the message is sendable. Message ---> " + e.getMessage());
            throw e;
        }
    }

    /**
     * Sets the javapns proxy only when a proxy is configured; basic authentication is added only
     * when both username and password are non-null.
     */
    private void configureProxyManager() throws Exception
    {
        try
        {
            if (!ProxySettingsUtil.getInstance().isProxyConfigured())
            {
                logger.log(Level.FINE, "Proxy details is not configured in the application. Pushing notifications to devices without proxy");
                return;
            }
            ProxySettingsForm proxyForm = ProxySettingsUtil.getInstance().getProxyDetails();
            logger.log(Level.FINE, "Proxy details for push notification. host ---> " + proxyForm.getProxyHost() + " port ---> " + proxyForm.getProxyPort() + " username ---> "
                    + proxyForm.getProxyUserName() + " password ---> ****");
            ProxyManager.setProxy(proxyForm.getProxyHost(), proxyForm.getProxyPort());
            if (proxyForm.getProxyUserName() != null && proxyForm.getProxyPassword() != null)
            {
                ProxyManager.setProxyBasicAuthorization(proxyForm.getProxyUserName(), proxyForm.getProxyPassword());
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while configuring proxy details. Message ---> " + e.getMessage());
            throw e;
        }
    }

    /**
     * Selects all columns of DynamicNotifications joined to UserNotifications on
     * DYNAMICNOTIFICATIONID; callers add the criteria, sort and range.
     */
    private SelectQuery getUserNotificationsSelectQuery() throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DynamicNotifications"));
        query.addSelectColumn(Column.getColumn("DynamicNotifications", "*"));
        query.addSelectColumn(Column.getColumn("UserNotifications", "*"));
        query.addJoin(new Join("DynamicNotifications", "UserNotifications", new String[]
                {
                    "DYNAMICNOTIFICATIONID"
                }, new String[]
                {
                    "DYNAMICNOTIFICATIONID"
                }, 1));
        return query;
    }

    /**
     * Lists the current user's notifications, newest first by NOTIFY_TIME, up to 25 rows starting
     * at startRange, adding one output map per notification and a success status.
     */
    public void addNotificationDetailsInOutput(int startRange, SDPAPIInputOutputWrapper ioWrapper, ResourceBundle bnd) throws Exception
    {
        try
        {
            SelectQuery query = getUserNotificationsSelectQuery();
            // Filters by the user id of the current session, not by a user passed in.
            query.setCriteria(new Criteria(Column.getColumn("UserNotifications", "USERID"), ServiceDeskUtil.getInstance().getUserId(), 0));
            query.addSortColumn(new SortColumn(Column.getColumn("DynamicNotifications", "NOTIFY_TIME"), false));
            query.setRange(new Range(startRange, 25));
            DataObject dataObject = DataAccessUtil.getInstance().get(query);
            Iterator notificationsIter = dataObject.getRows("DynamicNotifications");
            if (dataObject.containsTable("DynamicNotifications"))
            {
                // Notification type to message key map, loaded once per listing and shared by all
                // rows.
                Map notificationAttributes = getNotificationAttributes();
                while (notificationsIter.hasNext())
                {
                    Row notificationRow = (Row) notificationsIter.next();
                    Map responseMap = new HashMap();
                    responseMap.put("notification", getNotificationDataMap(dataObject, notificationRow, notificationAttributes, bnd));
                    ioWrapper.addOutPut(responseMap);
                }
            }
            ioWrapper.addOperationStatus("0", messageUtil.constructMSGForm("success", "sdp.api.notification.list.success"));
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while constructing notification details map. Message ---> " + e.getMessage());
            throw e;
        }
    }

    /**
     * Builds the string map for one notification, with its description localized through the
     * message key for its type and the module id as the single message argument.
     */
    private Map getNotificationDataMap(DataObject dob, Row notificationRow, Map notificationAttributes, ResourceBundle bnd) throws Exception
    {
        String notifyType = (String) notificationRow.get("NOTIFY_TYPE");
        String description = (String) notificationAttributes.get(notifyType);
        SDResourceBundle sdBundle = new SDResourceBundle(bnd.getLocale());
        description = sdBundle.getString(description, new String[]
                {
                    notificationRow.get("MODULEID").toString()
                });
        // Finds the joined UserNotifications row for this notification to read its ISREAD flag.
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
     * Reads every NotificationAttributes row on each call; on failure it logs and returns whatever
     * entries were added before the error, possibly none.
     */
    private synchronized Map getNotificationAttributes() throws Exception
    {
        Map notificationAttributes = new HashMap();
        try
        {
            DataObject dataObject = DataAccessUtil.getInstance().get("NotificationAttributes", (Criteria) null);
            if (dataObject.containsTable("NotificationAttributes"))
            {
                Iterator attrIterator = dataObject.getRows("NotificationAttributes");
                while (attrIterator.hasNext())
                {
                    Row attrRow = (Row) attrIterator.next();
                    notificationAttributes.put((String) attrRow.get("NOTIFY_TYPE"), (String) attrRow.get("MESSAGE_KEY"));
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.toString());
        }
        return notificationAttributes;
    }

}
