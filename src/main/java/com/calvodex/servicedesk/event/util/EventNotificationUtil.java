package com.calvodex.servicedesk.event.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.calvodex.servicedesk.utils.HTTPTimeoutConfig;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The event notifications and announcements shown to administrators, which reach the server from
 * the internet, through the proxy when one is set. The feed is read from the address of GlobalConfig
 * EventNotification/FEED_URL: JSON {"events": [{"id", "header", "title", "description", "link",
 * "expiry" (epoch milliseconds, 0 for none)}]}. Its events are kept in EventNotification, and each
 * administrator's read and new marks in EventNotification_PersView.
 */
public class EventNotificationUtil {

	private static final Logger LOGGER = Logger.getLogger(EventNotificationUtil.class.getName());

	private static EventNotificationUtil instance = null;

	/**
	 * Whether the announcements are fetched through a proxy, as last set by setProxyMsg.
	 */
	private volatile boolean throughProxy = false;

	public static synchronized EventNotificationUtil getInstance() {
		if (instance == null) {
			instance = new EventNotificationUtil();
		}
		return instance;
	}

	/**
	 * Takes the proxy settings as they are now (after they were shown, saved or deleted): the
	 * announcements are fetched through the proxy when one is set, directly otherwise.
	 */
	public void setProxyMsg() {
		try {
			throughProxy = ProxySettingsUtil.getInstance().isProxyConfigured();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The proxy settings could not be read", e);
			throughProxy = false;
		}
		LOGGER.log(Level.FINE, "Announcements are fetched {0}", throughProxy ? "through the proxy" : "directly");
	}

	/**
	 * The licence's type as the notifications name it in English: "Trial Version", "Free Edition",
	 * "Registered Version", or "No Licence" when there is no valid licence.
	 */
	public String getLicenseTypeInEnglish() {
		String userType = Wield.getInstance().getUserType();
		if ("T".equals(userType)) {
			return "Trial Version";
		}
		if ("F".equals(userType)) {
			return "Free Edition";
		}
		return "R".equals(userType) ? "Registered Version" : "No Licence";
	}

	/**
	 * Reads the feed and keeps the events not yet known, each new and unread for every administrator.
	 * A feed that cannot be reached is logged and changes nothing.
	 */
	public void eventSchedule() throws Exception {
		JSONArray events;
		try {
			events = fetchFeed().optJSONArray("events");
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "The event feed could not be read: {0}", e.getMessage());
			return;
		}
		if (events == null) {
			return;
		}
		List<Long> admins = getAdministrators();
		for (int i = 0; i < events.length(); i++) {
			JSONObject event = events.getJSONObject(i);
			Long eventId = event.getLong("id");
			if (!DataAccessUtil.getInstance().get("EventNotification", new Criteria(Column.getColumn("EventNotification", "EVENTID"), eventId, QueryConstants.EQUAL)).isEmpty()) {
				continue;
			}
			DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("EventNotification");
			row.set("EVENTID", eventId);
			row.set("HEADERID", event.optString("header", "Announcements"));
			row.set("TITLE", event.optString("title"));
			row.set("DESCRIPTION", event.optString("description"));
			row.set("LINK", event.optString("link", null));
			row.set("CREATEDTIME", System.currentTimeMillis());
			row.set("EXPIRYTIME", event.optLong("expiry", 0L));
			dataObject.addRow(row);
			for (Long userId : admins) {
				dataObject.addRow(newPersRow(eventId, userId));
			}
			DataAccessUtil.getInstance().add(dataObject);
		}
	}

	private JSONObject fetchFeed() throws Exception {
		String feedUrl = GlobalConfigUtil.getInstance().getGlobalConfigValue("FEED_URL", "EventNotification");
		Proxy proxy = null;
		if (throughProxy) {
			ProxySettingsForm form = ProxySettingsUtil.getInstance().getProxyDetails();
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(form.getProxyHost(), Integer.parseInt(form.getProxyPort())));
		}
		URL url = new URL(feedUrl);
		HttpURLConnection connection = (HttpURLConnection) (proxy != null ? url.openConnection(proxy) : url.openConnection());
		JSONObject timeouts = HTTPTimeoutConfig.getTimeoutConfig("eventnotification");
		connection.setConnectTimeout(timeouts.getInt("connectionTimeout"));
		connection.setReadTimeout(timeouts.getInt("socketTimeout"));
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The users who hold the SDAdmin role.
	 */
	private List<Long> getAdministrators() throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDAdmin", QueryConstants.EQUAL));
		List<Long> admins = new ArrayList<>();
		for (Iterator it = DataAccessUtil.getInstance().get(query).getRows("AaaLogin"); it.hasNext();) {
			Long userId = (Long) ((Row) it.next()).get("USER_ID");
			if (userId != null && !admins.contains(userId)) {
				admins.add(userId);
			}
		}
		return admins;
	}

	private Row newPersRow(Long eventId, Long userId) {
		Row row = new Row("EventNotification_PersView");
		row.set("EVENTID", eventId);
		row.set("USERID", userId);
		row.set("ISREAD", Boolean.FALSE);
		row.set("ISNEW", Boolean.TRUE);
		return row;
	}

	private Criteria userCriteria(Long userId) {
		return new Criteria(Column.getColumn("EventNotification_PersView", "USERID"), userId, QueryConstants.EQUAL);
	}

	/**
	 * Each administrator who has no mark yet for an event kept gets it, new and unread (as after
	 * the first login of the server).
	 */
	public void diffSDUserPersPopulator() throws Exception {
		DataObject events = DataAccessUtil.getInstance().get("EventNotification", (Criteria) null);
		DataObject marks = DataAccessUtil.getInstance().get("EventNotification_PersView", (Criteria) null);
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		List<Long> admins = getAdministrators();
		for (Iterator it = events.getRows("EventNotification"); it.hasNext();) {
			Long eventId = (Long) ((Row) it.next()).get("EVENTID");
			for (Long userId : admins) {
				Row key = new Row("EventNotification_PersView");
				key.set("EVENTID", eventId);
				key.set("USERID", userId);
				if (marks.getRow("EventNotification_PersView", key) == null) {
					dataObject.addRow(newPersRow(eventId, userId));
				}
			}
		}
		if (!dataObject.isEmpty()) {
			DataAccessUtil.getInstance().add(dataObject);
		}
	}

	/**
	 * The technician's events by their header (section), each with its id, title, description and
	 * whether it is read, new and has a link; "count" is the number of new ones.
	 */
	public JSONObject eventOverall(Long technicianID, HttpServletRequest request) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("EventNotification"));
		query.addSelectColumn(Column.getColumn("EventNotification", "*"));
		query.addSelectColumn(Column.getColumn("EventNotification_PersView", "*"));
		query.addJoin(new Join("EventNotification", "EventNotification_PersView", new String[] {"EVENTID"}, new String[] {"EVENTID"}, Join.INNER_JOIN));
		query.setCriteria(userCriteria(technicianID));
		query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("EventNotification", "CREATEDTIME"), false));
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		JSONObject headers = new JSONObject();
		int count = 0;
		for (Iterator it = dataObject.getRows("EventNotification"); it.hasNext();) {
			Row event = (Row) it.next();
			Row key = new Row("EventNotification_PersView");
			key.set("EVENTID", event.get("EVENTID"));
			Row mark = dataObject.getRow("EventNotification_PersView", key);
			boolean isNew = mark != null && Boolean.TRUE.equals(mark.get("ISNEW"));
			count += isNew ? 1 : 0;
			JSONObject json = new JSONObject();
			json.put("ID", event.get("EVENTID"));
			json.put("title", event.get("TITLE"));
			json.put("description", event.get("DESCRIPTION"));
			json.put("isRead", mark != null && Boolean.TRUE.equals(mark.get("ISREAD")));
			json.put("isNew", isNew);
			json.put("hasLink", event.get("LINK") != null);
			String header = (String) event.get("HEADERID");
			if (!headers.has(header)) {
				headers.put(header, new JSONArray());
			}
			headers.getJSONArray(header).put(json);
		}
		return new JSONObject().put("headers", headers).put("count", count).put("throughProxy", throughProxy);
	}

	/**
	 * After the proxy settings changed: the feed read again, through the proxy when set, and the
	 * technician's events.
	 */
	public JSONObject eventProxy(Long technicianID, HttpServletRequest request) throws Exception {
		setProxyMsg();
		eventSchedule();
		return eventOverall(technicianID, request);
	}

	public void resetReadStatus(Long recordID, Long technicianID) throws Exception {
		UpdateQueryImpl query = new UpdateQueryImpl("EventNotification_PersView");
		query.setUpdateColumn("ISREAD", Boolean.TRUE);
		query.setCriteria(userCriteria(technicianID).and(new Criteria(Column.getColumn("EventNotification_PersView", "EVENTID"), recordID, QueryConstants.EQUAL)));
		DataAccessUtil.getInstance().update(query);
	}

	/**
	 * The link of the event under its header, or null.
	 */
	public String fetchLink(Long recordID, String headerID, Long technicianID) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("EventNotification", "EVENTID"), recordID, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("EventNotification", "HEADERID"), headerID, QueryConstants.EQUAL));
		Row row = DataAccessUtil.getInstance().get("EventNotification", criteria).getFirstRow("EventNotification");
		return row == null ? null : (String) row.get("LINK");
	}

	/**
	 * The technician has seen his events: none of them is new any more.
	 */
	public void resetIsNewStatus(Long technicianID) throws Exception {
		UpdateQueryImpl query = new UpdateQueryImpl("EventNotification_PersView");
		query.setUpdateColumn("ISNEW", Boolean.FALSE);
		query.setCriteria(userCriteria(technicianID));
		DataAccessUtil.getInstance().update(query);
	}

	/**
	 * The number of the technician's new events.
	 */
	public int getCount(Long technicianID) throws Exception {
		Criteria criteria = userCriteria(technicianID).and(new Criteria(Column.getColumn("EventNotification_PersView", "ISNEW"), Boolean.TRUE, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get("EventNotification_PersView", criteria).size("EventNotification_PersView");
	}

	/**
	 * Drops the events past their expiry, with their marks.
	 */
	public void deleteExpiredEvents() throws Exception {
		Criteria expired = new Criteria(Column.getColumn("EventNotification", "EXPIRYTIME"), 0L, QueryConstants.GREATER_THAN);
		expired = expired.and(new Criteria(Column.getColumn("EventNotification", "EXPIRYTIME"), System.currentTimeMillis(), QueryConstants.LESS_THAN));
		List<Long> eventIds = new ArrayList<>();
		for (Iterator it = DataAccessUtil.getInstance().get("EventNotification", expired).getRows("EventNotification"); it.hasNext();) {
			eventIds.add((Long) ((Row) it.next()).get("EVENTID"));
		}
		if (!eventIds.isEmpty()) {
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("EventNotification_PersView", "EVENTID"), eventIds.toArray(), QueryConstants.IN));
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("EventNotification", "EVENTID"), eventIds.toArray(), QueryConstants.IN));
		}
	}

	/**
	 * Drops the marks of users who are no longer administrators.
	 */
	public void cleanUpOldRecords() throws Exception {
		List<Long> admins = getAdministrators();
		Column user = Column.getColumn("EventNotification_PersView", "USERID");
		DataAccessUtil.getInstance().delete(admins.isEmpty() ? new Criteria(user, null, QueryConstants.NOT_EQUAL) : new Criteria(user, admins.toArray(), QueryConstants.NOT_IN));
	}
}
