/*
 * Backs a technician notification panel: it counts and pages a user's notifications from
 * DynamicNotifications joined with UserNotifications, renders their display messages, marks them
 * read, deletes them and creates new ones. Unread counts live in the cache entry
 * USER_NOTIFICATION_COUNT, a map from user id to a {notifCount} object. getNotificationCount fills
 * an entry on a miss, and the read and view-time paths adjust it in place. Messages come from
 * cached NotificationAttributes keys, with arguments drawn from UserOpNotification, lock or
 * integration-key data according to the notify type. One lazily built instance reads the feature
 * settings from the global config cache.
 */
package com.calvodex.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianSpaceUtil {

	/**
	 * Single shared instance, created on the first getInstance call; the synchronized accessor
	 * keeps two threads from building two copies.
	 */
	private static TechnicianSpaceUtil tSpaceUtil = null;
	private static java.util.logging.Logger logger = Logger.getLogger(TechnicianSpaceUtil.class.getName());
	private boolean isTechSpaceEnabled = true;
	/**
	 * Read once at construction from the DYNAMICNOTIFICATIONS/REFRESHINTERVAL config row. It stays
	 * 1 when that row is absent or not numeric, and later config changes are not seen by this
	 * instance.
	 */
	private int refreshInterval = 1;

	/**
	 * Both settings are read here. If the global config cache lookup throws, the exception reaches
	 * getInstance, no instance is stored, and the next call tries again.
	 */
	private TechnicianSpaceUtil() throws Exception {
		this.refreshInterval = this.getRefreshTime();
		this.isTechSpaceEnabled = this.isTechnicianSpaceEnabled();
	}

	public static synchronized TechnicianSpaceUtil getInstance() throws Exception {
		if (tSpaceUtil == null) {
			tSpaceUtil = new TechnicianSpaceUtil();
		}
		return tSpaceUtil;
	}

	public int getTSRefreshTimeInterval() {
		return this.refreshInterval;
	}

	/**
	 * Re-reads the ISENABLED config on every call instead of using the value captured in the
	 * constructor, so config changes take effect at once. Any lookup failure is printed and
	 * treated as enabled.
	 */
	public boolean isTSEnabled() {
		try {
			return isTechnicianSpaceEnabled();
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	/**
	 * Looks up the DYNAMICNOTIFICATIONS/REFRESHINTERVAL row in the global config cache and parses
	 * its trimmed PARAMVALUE, so " 5 " gives 5. A missing cache or row keeps the default of 1. A
	 * value that does not parse is logged at INFO and also yields 1.
	 */
	private int getRefreshTime() throws Exception {
		Integer intervalTime = new Integer(1);
		DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		try {
			if (globalConfigDO != null) {
				Criteria globalConfigCategory = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),
						"DYNAMICNOTIFICATIONS", QueryConstants.EQUAL);
				Criteria globalConfigCriteria = globalConfigCategory.and(new Criteria(
						Column.getColumn("GlobalConfig", "PARAMETER"), "REFRESHINTERVAL", QueryConstants.EQUAL));
				Row row = globalConfigDO.getRow("GlobalConfig", globalConfigCriteria);
				if (row != null) {
					String value = (String) row.get("PARAMVALUE");
					intervalTime = new Integer(value.trim());
				}
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Refresh Interval for technician space is not in number format", ex);
		}
		return intervalTime;
	}

	/**
	 * Enabled unless the ISENABLED row exists and its value equals "false" in any letter case. A
	 * missing cache, a missing row or any other value such as "no" leaves it enabled.
	 */
	private boolean isTechnicianSpaceEnabled() throws Exception {
		boolean isEnabled = true;
		DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		if (globalConfigDO != null) {
			Criteria globalConfigCategory = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),
					"DYNAMICNOTIFICATIONS", QueryConstants.EQUAL);
			Criteria globalConfigCriteria = globalConfigCategory.and(
					new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ISENABLED", QueryConstants.EQUAL));
			Row row = globalConfigDO.getRow("GlobalConfig", globalConfigCriteria);
			if (row != null) {
				String value = (String) row.get("PARAMVALUE");
				if (value.equalsIgnoreCase("false")) {
					isEnabled = false;
				}
			}
		}
		return isEnabled;
	}

	public JSONObject getNotificationCount() throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		return getNotificationCount(userId);
	}

	/**
	 * Returns the cached {notifCount} object for the user and runs a COUNT query only on a cache
	 * miss. The count covers notifications linked to the user through UserNotifications that are
	 * unread and whose owner is empty or someone else. On any failure the error is logged and the
	 * result may be null, so callers must handle a null return.
	 */
	public JSONObject getNotificationCount(Long userId) throws Exception {
		JSONObject notifJSON = null;
		try {
			HashMap notifUserMap = (HashMap) CacheUtil.getFromCache("USER_NOTIFICATION_COUNT");
			if (notifUserMap != null) {
				notifJSON = (JSONObject) notifUserMap.get(userId);
			} else {
				// No cached map yet: start a fresh one so the computed count can be stored as its
				// first entry.
				notifUserMap = new HashMap();
			}
			if (notifJSON == null) {
				SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DynamicNotifications"));
				Join notifJoin = new Join("DynamicNotifications", "UserNotifications",
						new String[] { "DYNAMICNOTIFICATIONID" }, new String[] { "DYNAMICNOTIFICATIONID" },
						Join.LEFT_JOIN);
				sqImpl.addJoin(notifJoin);

				// The COUNT column keeps the name and alias DYNAMICNOTIFICATIONID so the single
				// result row can be read back under that column name below.
				Column c = Column.getColumn("DynamicNotifications", "DYNAMICNOTIFICATIONID");
				c = c.count();
				c.setColumnName("DYNAMICNOTIFICATIONID");
				c.setColumnAlias("DYNAMICNOTIFICATIONID");
				c.setTableAlias("DynamicNotifications");
				sqImpl.addSelectColumn(c);

				Criteria userCrit = new Criteria(Column.getColumn("UserNotifications", "USERID"), userId,
						QueryConstants.EQUAL);
				// Owner condition is (OWNERID is null OR OWNERID differs from the user). A
				// notification the user created is excluded even when a link row exists for them.
				Criteria ownerCrit = new Criteria(Column.getColumn("DynamicNotifications", "OWNERID"), null,
						QueryConstants.EQUAL);
				ownerCrit = ownerCrit.or(new Criteria(Column.getColumn("DynamicNotifications", "OWNERID"), userId,
						QueryConstants.NOT_EQUAL));
				userCrit = userCrit.and(ownerCrit);
				Criteria unreadCrit = new Criteria(Column.getColumn("UserNotifications", "ISREAD"), false,
						QueryConstants.EQUAL);
				userCrit = userCrit.and(unreadCrit);
				sqImpl.setCriteria(userCrit);
				DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);
				// Stays 0 when the aggregate row is missing or its value is null, so a user with
				// no unread links gets {"notifCount":0}.
				Integer notificationCount = 0;
				if (dObject.containsTable("DynamicNotifications")) {
					Row row = dObject.getFirstRow("DynamicNotifications");
					if (row != null && row.get("DYNAMICNOTIFICATIONID") != null) {
						notificationCount = (Integer) row.get("DYNAMICNOTIFICATIONID");
					}
				}
				notifJSON = new JSONObject();
				notifJSON.put("notifCount", notificationCount);
				notifUserMap.put(userId, notifJSON);
				// The whole map is written back under the same key, with no table list, unlike the
				// attributes and chat caches.
				CacheUtil.addToCache("USER_NOTIFICATION_COUNT", notifUserMap, null);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception when getting user notification count from cache " + userId, e);
		}
		return notifJSON;
	}

	/**
	 * Wraps the request in an SDResourceBundle and delegates to the overload below.
	 */
	public JSONArray getNotificationList(HttpServletRequest request, String startRange) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(request);
		return getNotificationList(bnd, startRange);
	}
	/**
	 * Base query for account-lock notifications: each LockedAccountDetails row with its bad-login
	 * status, account and login rows. All joins are LEFT joins, so a lock row is still returned
	 * when any linked row is absent. Callers add the LOCK_ID criteria.
	 */
	public SelectQuery getSelectQueryforLockedAccount() throws Exception
	{
		SelectQuery query = 
				new SelectQueryImpl(Table.getTable("LockedAccountDetails"));
		query.addSelectColumn(Column.getColumn("LockedAccountDetails", "LOCK_ID"));
		query.addSelectColumn(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"));
		query.addSelectColumn(Column.getColumn("LockedAccountDetails", "IPADDRESS"));

		query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"));
		query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "HOST"));
		query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"));

		query.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
		query.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));

		query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));

		Join badLoginObj = new Join("LockedAccountDetails",
				"AaaAccBadLoginStatus", new String[] { "ACCOUNT_ID" },
				new String[] { "ACCOUNT_ID" }, Join.LEFT_JOIN);

		Join accountObj = new Join("LockedAccountDetails", "AaaAccount",
				new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" },
				Join.LEFT_JOIN);

		Join loginObj = new Join("AaaAccount", "AaaLogin",
				new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" },
				Join.LEFT_JOIN);

		query.addJoin(badLoginObj);
		query.addJoin(accountObj);
		query.addJoin(loginObj);

		return query;
	}
	/**
	 * Resolves one lock row, whose LOCK_ID is the notification's module id, from a DataObject
	 * built by getSelectQueryforLockedAccount. It walks from account to login to user to get the
	 * locked user's name. Returns an empty object when the lock row is absent, which callers
	 * detect with has("is_account_locked").
	 */
	public JSONObject getLockedAccountDetails(Long moduleId,
			DataObject accountLockDO) throws Exception {
		int update_interval = new LoginUtil().getUnlockIntervalTime();
		JSONObject details;
		Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails",
				"LOCK_ID"), moduleId, QueryConstants.EQUAL);
		Row rowObj = accountLockDO.getRow("LockedAccountDetails", cri);
		if (rowObj == null) {
			return new JSONObject();
		}
		Long accountId = (Long) rowObj.get("ACCOUNT_ID");
		String host = (String) rowObj.get("IPADDRESS");
		cri = new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"),
				accountId, QueryConstants.EQUAL);
		Long loginId = (Long) accountLockDO.getValue("AaaAccount", "LOGIN_ID",
				cri);

		cri = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId,
				QueryConstants.EQUAL);
		Long userID = (Long) accountLockDO.getValue("AaaLogin", "USER_ID", cri);
		String lockedUserName = ServiceDeskUtil.getInstance().getUserName(
				userID);
		cri = new Criteria(Column.getColumn("AaaAccBadLoginStatus",
				"ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn("AaaAccBadLoginStatus", "HOST"), host,
				QueryConstants.EQUAL);
		Long updatedTime = (Long) accountLockDO.getValue(
				"AaaAccBadLoginStatus", "UPDATEDTIME", cri);
		// The lock is still active when the bad-login UPDATEDTIME for this account and host falls
		// inside the unlock window. With an interval of 30 minutes the cutoff is now minus
		// 1,800,000 ms. An update 600,000 ms ago therefore reports locked, one 2,000,000 ms ago
		// reports unlocked, and a missing bad-login row reports unlocked.
		Long intervalTime = System.currentTimeMillis() - update_interval * 60
				* 1000;
		details = new JSONObject();
		if (updatedTime != null && updatedTime > intervalTime) {
			details.put("is_account_locked", Boolean.TRUE);
		} else {
			details.put("is_account_locked", Boolean.FALSE);
		}
		details.put("locked_username", lockedUserName);
		details.put("locked_ipaddress", host);
		return details;
	}
	/**
	 * Returns one page of up to five notifications for the current user, newest first, each as a
	 * JSON object of display fields. Unlike the count, this lists read and unread rows alike.
	 * Entries whose supporting data is missing are dropped, so a page can hold fewer than five.
	 */
	public JSONArray getNotificationList(SDResourceBundle bnd, String startRange) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// Opening the first page counts as viewing the panel: the cached unread count is reset to
		// 0 and the user's view time is updated. startRange must be a numeric string because it is
		// parsed again below as the page start.
		if (startRange != null && new Integer(startRange).intValue() == 1) {
			updateUserViewTime(userId);
		}

		SelectQueryImpl sqlImpl = getNotificationSelectQuery();

		Criteria userCrit = new Criteria(Column.getColumn("UserNotifications", "USERID"), userId,
				QueryConstants.EQUAL);
		Criteria ownerCrit = new Criteria(Column.getColumn("DynamicNotifications", "OWNERID"), null,
				QueryConstants.EQUAL);
		ownerCrit = ownerCrit.or(new Criteria(Column.getColumn("DynamicNotifications", "OWNERID"), userId,
				QueryConstants.NOT_EQUAL));
		userCrit = userCrit.and(ownerCrit);
		sqlImpl.setCriteria(userCrit);

		sqlImpl.addSortColumn(new SortColumn(Column.getColumn("DynamicNotifications", "NOTIFY_TIME"), false));
		// A page of five rows starting at startRange, so "1" is the first page and "6" the second.
		Range notifLimit = new Range(new Integer(startRange).intValue(),
				5);
		sqlImpl.setRange(notifLimit);

		DataObject notifDO = DataAccessUtil.getInstance().get(sqlImpl);
		// Lock details for every account-locked row on the page come from one IN query rather than
		// one query per row. When there are none, accountLockDO stays an empty DataObject and the
		// per-row check below finds no table.
		Criteria  cri = new Criteria(Column.getColumn("DynamicNotifications","NOTIFY_TYPE"),"account-locked",
				QueryConstants.EQUAL);
		Iterator it = notifDO.getRows("DynamicNotifications",cri);
		DataObject accountLockDO = DataAccessUtil.getInstance().constructDataObject();
		ArrayList lockIds = new ArrayList();
		Row rowObj = null;
		int update_interval = -1;
		while(it.hasNext()) {
			rowObj = (Row)it.next();
			lockIds.add((Long)rowObj.get("MODULEID"));
		}
		if(lockIds.size() >0) {
			SelectQuery query = getSelectQueryforLockedAccount();
			query.setCriteria(new Criteria(Column.getColumn("LockedAccountDetails","LOCK_ID"), lockIds.toArray(),QueryConstants.IN));
			accountLockDO = DataAccessUtil.getInstance().get(query);
		}
		Iterator notifRowIter = notifDO.getRows("DynamicNotifications");
		JSONArray notifArray = new JSONArray();
		while (notifRowIter.hasNext()) {
			Row notifRow = (Row) notifRowIter.next();
			HashMap notifMap = new HashMap();
			Long notifyTime = (Long) notifRow.get("NOTIFY_TIME");
			// The notify time is rendered in the user's own time format, with "N/A" as the
			// fallback text.
			String notifyDate = ServiceDeskUtil.getInstance().getTimeAsString(userId, notifyTime, "N/A");
			notifMap.put("notifyTime", notifyDate);
			Long moduleId = (Long) notifRow.get("MODULEID");
			Criteria notifIdCrit = new Criteria(Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID"),
					(Long) notifRow.get("DYNAMICNOTIFICATIONID"), QueryConstants.EQUAL);
			// The read flag comes from the joined UserNotifications row with the same notification
			// id.
			Boolean isread = (Boolean) notifDO.getValue("UserNotifications", "ISREAD", notifIdCrit);
			notifMap.put("isread", isread);
			String notifyType = (String) notifRow.get("NOTIFY_TYPE");
			// Each listed notify type must have a row in the cached NotificationAttributes data,
			// since its MESSAGE_KEY and ISCOMMONNOTIFICATION are read without a null check.
			DataObject notifAttrDO = getNotificationAttributesDO();
			Row notifAtrrRow = notifAttrDO.getRow("NotificationAttributes",
					new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), notifyType,
							QueryConstants.EQUAL));

			String styleClass = null;
			String notificationMsg = (String) notifAtrrRow.get("MESSAGE_KEY");
			// Picks the module for the displayed id by case-sensitive prefix of the notify type,
			// tried in order, with Request as the default. For example, "PO_approved" maps to
			// PurchaseOrder, while "Task_added" maps to Request because only lowercase "task"
			// matches.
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
			String modifiedModuleID = DelimiterUtil.getInstance().getModifiedModuleID(module, moduleId);

			// Here message holds the raw MESSAGE_KEY; for user-merge and site-association it is
			// replaced further down.
			notifMap.put("message", notificationMsg);
			Long dynamicnotifId = (Long) notifRow.get("DYNAMICNOTIFICATIONID");
			notifMap.put("notifyType", notifyType);
			notifMap.put("dynamicNotifId", dynamicnotifId);
			notifMap.put("modifiedModuleId", modifiedModuleID);
			notifMap.put("moduleId", moduleId);
			Long customId = (Long) notifRow.get("CUSTOMID");
			notifMap.put("customId", customId);

			// Types whose text names the sender get senderName from OWNERID. The contains checks
			// catch every comment and Announcement variant.
			if ("broadcast_message".equals(notifyType) || notifyType.contains("comment")
					|| notifyType.contains("Announcement") || notifyType.equals("request-notes-mention")
					|| notifyType.equals("prob-note-mention") || notifyType.equals("release-notes-mention")) {
				Long senderId = (Long) notifRow.get("OWNERID");
				ServiceDeskUtil servDeskutil = ServiceDeskUtil.getInstance();
				String senderName = servDeskutil.getUserName(senderId);
				notifMap.put("senderName", senderName);
			}

			if ("req-count".equals(notifyType) || "tech-count".equals(notifyType) || "user-delete".equals(notifyType)
					|| "failed-user-count".equals(notifyType) || "user-count".equals(notifyType)
					|| "domain-error".equals(notifyType)) {
				// Count types take extra fields from UserOpNotification. When no such row set
				// exists the map gets no messageid key and the entry is left off the page.
				getCountFromUserOpNotifyTable(moduleId, notifyType, notifMap);
				if (!notifMap.containsKey("messageid")) {
					continue;
				}
			}
			// Lock fields are added only when the lock row was fetched and resolved; otherwise the
			// entry is still listed without them.
			if("account-locked".equals(notifyType)) {
				if(accountLockDO.containsTable("LockedAccountDetails")) {
					JSONObject details = getLockedAccountDetails(moduleId,
							accountLockDO);
					if (details.has("is_account_locked")) {
					notifMap.put("is_account_locked",details.get("is_account_locked"));
					notifMap.put("locked_ipaddress", details.get("locked_ipaddress"));
					notifMap.put("locked_username", details.get("locked_username"));
					}
				}
			}
			else if ("user-merge".equals(notifyType) || "site-association".equals(notifyType)) {
				// setInitiatorTechNameAndMessage picks one of the comma-separated keys held in
				// message and sets techName. The entry is skipped when no initiator was found.
				setInitiatorTechNameAndMessage(moduleId, notifMap);
				if (!notifMap.containsKey("techName") || !notifMap.containsKey("message")) {
					continue;
				}
			}
			// Notifications tied to one helpdesk carry that helpdesk's name, status and id, plus
			// whether the user owns it. ISCOMMONNOTIFICATION is compared through its string form,
			// so only a value reading "true" in any case counts as common.
			if (!Boolean.valueOf(notifAtrrRow.get("ISCOMMONNOTIFICATION").toString())) {
				Long helpdeskID = MDHSettings.getInstance().getHelpdeskId(moduleId);
				notifMap.put("helpdesk_name", MDHSettings.getInstance().getHelpdeskName(helpdeskID));
				notifMap.put("helpdesk_status", MDHSettings.getInstance().getHelpdeskStatus(helpdeskID));
				notifMap.put("is_helpdesk_owner",
						MDHSettings.getInstance().isPortalOwnerForHelpdesk(helpdeskID, userId));
				notifMap.put("helpdesk_id", helpdeskID);
			}
			notifArray.put(new JSONObject(notifMap));
		}
		return notifArray;
	}

	   /**
	    * Looks up the UserOpNotification row whose ERRORLOGID is the notification's module id; its
	    * MESSAGEID holds the initiating user's id. techName and the chosen key are set only when
	    * that id is present, so callers test for techName to see whether an initiator was found.
	    */
	   private void setInitiatorTechNameAndMessage(Long moduleId, HashMap notifMap) throws Exception{
	        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserOpNotification"));
	        sq.addSelectColumn(Column.getColumn("UserOpNotification", "*"));
	        Criteria cr=new Criteria(Column.getColumn("UserOpNotification","ERRORLOGID"),moduleId,QueryConstants.EQUAL);
	        sq.setCriteria(cr);
	        DataObject userOpObj=DataAccessUtil.getInstance().get(sq);
	        if(userOpObj.containsTable("UserOpNotification")) {
	            Row r=userOpObj.getFirstRow("UserOpNotification");
	            Long initiator=null;
	            // "message" must already be in the map as comma-separated keys. Element 0 is used
	            // for other viewers, and the last element when the viewer is the initiator. It is split
	            // before the row check, so the key must be present even when no row exists.
	            String[] message=((String)notifMap.get("message")).split(",");
	            if(r!=null) {
	                initiator=(Long)r.get("MESSAGEID");
	            }
	            if(initiator!=null) {
	                notifMap.put("techName",ServiceDeskUtil.getInstance().getUserName(initiator));
	                if(ServiceDeskUtil.getInstance().getUserId().equals(initiator)) {
	                    // With message "a.merge,a.mergeself" the initiator gets "a.mergeself" and
	                    // everyone else gets "a.merge"; a single key is used for both.
	                    notifMap.put("message",message[message.length - 1]);
	                }
	                else {
	                    notifMap.put("message",message[0]);
	                }
	            }
	        }
	    }

	/**
	 * Reads the UserOpNotification row for the module id through MDHSettings.getAllHelpdeskData
	 * and copies its fields into notifyMap. messageid is put whenever the table is present, even
	 * with a null value, so containsKey("messageid") only tells whether the row set was found.
	 */
	public void getCountFromUserOpNotifyTable(Long moduleid, String notifyType, HashMap notifyMap) throws Exception {
			Long messageid = null;
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("UserOpNotification"));
			sqImpl.addSelectColumn(Column.getColumn("UserOpNotification", "*"));
			Criteria crit = new Criteria(Column.getColumn("UserOpNotification", "ERRORLOGID"), moduleid,
					QueryConstants.EQUAL);
			sqImpl.setCriteria(crit);
			DataObject adNotifyTable = MDHSettings.getInstance().getAllHelpdeskData(sqImpl);
			if (adNotifyTable.containsTable("UserOpNotification")) {
				Row r = adNotifyTable.getFirstRow("UserOpNotification");
				if (r != null && r.get("MESSAGEID") != null) {
					messageid = (Long) r.get("MESSAGEID");
				}
				// A domain id adds domainName. For req-count, tech-count and any type outside the
				// four listed, moduleId is also replaced by the domain id.
				if (r != null && r.get("DOMAINID") != null) {
					Long domainid = (Long) r.get("DOMAINID");
					String domainName = ServiceDeskUtil.getInstance().getDomainName(domainid);
					notifyMap.put("domainName", domainName);
					if (!"user-delete".equals(notifyType) && !"failed-user-count".equals(notifyType)
							&& !"user-count".equals(notifyType) && !"domain-error".equals(notifyType)) {
						notifyMap.put("moduleId", domainid);
					}
				}
				// Only tech-count carries the helpdesk id.
				if ("tech-count".equals(notifyType) && r != null && r.get("HELPDESKID") != null) {
					notifyMap.put("helpdeskid", (Long) r.get("HELPDESKID"));
				}
				notifyMap.put("messageid", messageid);
			}
		}

	/**
	 * Cached under NOTIF_ATTRIBUTES_DO with the NotificationAttributes table name passed along. A
	 * missing or empty cached object triggers a full reload of the table and a new cache entry.
	 */
	public DataObject getNotificationAttributesDO() throws Exception {
		DataObject notifAttrDO = (DataObject) CacheUtil.getFromCache("NOTIF_ATTRIBUTES_DO");
		if (notifAttrDO == null || notifAttrDO.isEmpty()) {
			SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("NotificationAttributes"));
			sqlImpl.addSelectColumn(Column.getColumn("NotificationAttributes", "*"));
			notifAttrDO = DataAccessUtil.getInstance().get(sqlImpl);
			ArrayList tbNames = new ArrayList();
			tbNames.add("NotificationAttributes");
			CacheUtil.addToCache("NOTIF_ATTRIBUTES_DO", notifAttrDO, tbNames);
		}
		return notifAttrDO;
	}

	/**
	 * Null when the user has no UserViewTime row yet.
	 */
	public Long getUserViewTime(Long userId) throws Exception {
		Long viewTime = null;
		DataObject notifDO = getUserViewDO(userId);
		if (!notifDO.isEmpty()) {
			Row userRow = notifDO.getRow("UserViewTime");
			viewTime = (Long) userRow.get("NOTIFICATIONTIME");
		}
		return viewTime;
	}

	/**
	 * The cached count is zeroed only when the shared map already exists; a missing map is left
	 * for getNotificationCount to build. The view-time row is then inserted or set to now and
	 * written with ResourcesUtil.update.
	 */
	public void updateUserViewTime(Long userId) throws Exception {
		HashMap notifUserMap = (HashMap) CacheUtil.getFromCache("USER_NOTIFICATION_COUNT");
		if (notifUserMap != null) {
			JSONObject notifJSON = new JSONObject();
			notifJSON.put("notifCount", new Integer(0));
			notifUserMap.put(userId, notifJSON);
			CacheUtil.addToCache("USER_NOTIFICATION_COUNT", notifUserMap, null);
		}
		DataObject notifDO = getUserViewDO(userId);
		if (notifDO.isEmpty()) {
			Row viewTimeRow = new Row("UserViewTime");
			viewTimeRow.set("USERID", userId);
			viewTimeRow.set("NOTIFICATIONTIME", System.currentTimeMillis());
			notifDO.addRow(viewTimeRow);
		} else {
			Row userRow = notifDO.getRow("UserViewTime");
			userRow.set("NOTIFICATIONTIME", System.currentTimeMillis());
			notifDO.updateRow(userRow);
		}
		ResourcesUtil.getInstance().update(notifDO);
	}

	/**
	 * Lowers the cached count by isReadCount instead of zeroing it, with -1 meaning all read. A
	 * cached 7 with isReadCount 3 gives 4, isReadCount 9 clamps to 0, and a user with no cached
	 * entry gets 0. The view time is refreshed as in the single-argument overload.
	 */
	public void updateUserViewTime(Long userId, int isReadCount) throws Exception {
		HashMap notifUserMap = (HashMap) CacheUtil.getFromCache("USER_NOTIFICATION_COUNT");
		if (notifUserMap != null) {
			JSONObject notifJSON = null;
			if (isReadCount == -1) {
				// Mark all as read..
				notifJSON = new JSONObject();
				notifJSON.put("notifCount", new Integer(0));
			} else {
				notifJSON = (JSONObject) notifUserMap.get(userId);
				if (notifJSON != null) {
					int notificationCount = notifJSON.getInt("notifCount");
					if (isReadCount <= notificationCount) {
						notifJSON.put("notifCount", notificationCount - isReadCount);
					} else {
						notifJSON.put("notifCount", new Integer(0));
					}
				} else {
					notifJSON = new JSONObject();
					notifJSON.put("notifCount", new Integer(0));
				}
			}
			notifUserMap.put(userId, notifJSON);
			CacheUtil.addToCache("USER_NOTIFICATION_COUNT", notifUserMap, null);
		}

		DataObject notifDO = getUserViewDO(userId);
		if (notifDO.isEmpty()) {
			Row viewTimeRow = new Row("UserViewTime");
			viewTimeRow.set("USERID", userId);
			viewTimeRow.set("NOTIFICATIONTIME", System.currentTimeMillis());
			notifDO.addRow(viewTimeRow);
		} else {
			Row userRow = notifDO.getRow("UserViewTime");
			userRow.set("NOTIFICATIONTIME", System.currentTimeMillis());
			notifDO.updateRow(userRow);
		}
		ResourcesUtil.getInstance().update(notifDO);
	}

	/**
	 * The left join keeps notifications that have no link row; callers add the user criteria,
	 * sorting and range.
	 */
	public SelectQueryImpl getNotificationSelectQuery() throws Exception {
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("DynamicNotifications"));
		sqlImpl.addSelectColumn(Column.getColumn("DynamicNotifications", "*"));
		sqlImpl.addSelectColumn(Column.getColumn("UserNotifications", "*"));
		Join notifJoin = new Join("DynamicNotifications", "UserNotifications",
				new String[] { "DYNAMICNOTIFICATIONID" }, new String[] { "DYNAMICNOTIFICATIONID" }, Join.LEFT_JOIN);
		sqlImpl.addJoin(notifJoin);
		return sqlImpl;
	}

	/**
	 * Yields zero or one UserViewTime row for the user; callers test isEmpty before reading it.
	 */
	public DataObject getUserViewDO(Long userId) throws Exception {
		SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("UserViewTime"));
		sqlImpl.addSelectColumn(Column.getColumn("UserViewTime", "*"));
		Criteria userCrit = new Criteria(Column.getColumn("UserViewTime", "USERID"), userId, QueryConstants.EQUAL);
		sqlImpl.setCriteria(userCrit);
		return DataAccessUtil.getInstance().get(sqlImpl);
	}

	/**
	 * Marks one user's link row as read and does nothing when it is already read. A
	 * UserNotifications row must exist for this notification and user. The cached count drops by
	 * one, never below 0, and the ISREAD update is written after the cache change and the optional
	 * websocket push.
	 */
	public void markNotificationAsRead(Long dynamicNotifId, Long userID) throws Exception {
		Criteria notifCrit = new Criteria(Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID"),
				dynamicNotifId, QueryConstants.EQUAL);
		notifCrit = notifCrit
				.and(new Criteria(Column.getColumn("UserNotifications", "USERID"), userID, QueryConstants.EQUAL));
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UserNotifications"));
		((SelectQueryImpl) selectQuery).addSelectColumn(new Column("UserNotifications", "*"));
		selectQuery.setCriteria(notifCrit);
		DataObject doObj = DataAccessUtil.getInstance().get(selectQuery);
		Row usernotif = doObj.getRow("UserNotifications");
		boolean is_read = usernotif.getBoolean("ISREAD");
		if (!is_read) {
			HashMap notifUserMap = (HashMap) CacheUtil.getFromCache("USER_NOTIFICATION_COUNT");
			if (notifUserMap != null) {
				JSONObject notifJSON = (JSONObject) notifUserMap.get(userID);
				// the user's count may not be cached yet
				if (notifJSON != null) {
					notifJSON.put("notifCount", (notifJSON.getInt("notifCount") > 0) ? notifJSON.getInt("notifCount") - 1 : 0);
					notifUserMap.put(userID, notifJSON);
					CacheUtil.addToCache("USER_NOTIFICATION_COUNT", notifUserMap, null);

					// The push sends the new count as text: a cached 4 becomes 3, and "3" is sent
					// under the dynNotif and notifCount keys.
					if (TechnicianSpaceUtil.getInstance().isTSEnabled()) {
						Message notifCountMessage = new Message(Integer.toString(notifJSON.getInt("notifCount")), 0L,
								"dynNotif", "DynamicNotifications", "notifCount", userID.toString());
						NotificationServlet.sendUserMessage(userID.toString(), notifCountMessage);
					}
				}

			}
			usernotif.set("ISREAD", true);
			doObj.updateRow(usernotif);
			ResourcesUtil.getInstance().update(doObj);
		}
	}

	/**
	 * Returns the whole cached NotificationAttributes row for the type; callers read the columns
	 * they need.
	 */
	public Row getRedirectUrlForNotification(String notifyType) throws Exception {
		DataObject notifAttrDO = getNotificationAttributesDO();
		return notifAttrDO.getRow("NotificationAttributes", new Criteria(
				Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), notifyType, QueryConstants.EQUAL));
	}

	/**
	 * Keeps only the ids that have a UserNotifications row for this user, then deletes the
	 * matching DynamicNotifications rows through ResourcesUtil.delete. The success status lists
	 * every requested id, including ones skipped because they were not linked. Any exception is
	 * logged at INFO with its message only, and the method returns false without adding a status.
	 */
	public boolean deleteNotifications(Long[] notificationIds, Long userId, SDPAPIForm apiForm) throws Exception {
		try {
			SelectQueryImpl userNotifQuery = new SelectQueryImpl(Table.getTable("UserNotifications"));
			userNotifQuery.addSelectColumn(Column.getColumn("UserNotifications", "*"));
			Criteria userNotifCrit = new Criteria(Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID"),
					notificationIds, QueryConstants.IN);
			userNotifCrit = userNotifCrit
					.and(new Criteria(Column.getColumn("UserNotifications", "USERID"), userId, QueryConstants.EQUAL));
			userNotifQuery.setCriteria(userNotifCrit);
			DataObject userNotifDO = DataAccessUtil.getInstance().get(userNotifQuery);
			List userNotifIds = new ArrayList();
			Iterator userNotifItr = userNotifDO.getRows("UserNotifications");
			while (userNotifItr.hasNext()) {
				Row userNotifRow = (Row) userNotifItr.next();
				userNotifIds.add(userNotifRow.get("DYNAMICNOTIFICATIONID"));
			}
			if (!userNotifIds.isEmpty()) {
				Criteria crit = new Criteria(Column.getColumn("DynamicNotifications", "DYNAMICNOTIFICATIONID"),
						userNotifIds.toArray(), QueryConstants.IN);
				ResourcesUtil.getInstance().delete(crit);
			}
			List paramList = new ArrayList();
			paramList.add(Arrays.toString(notificationIds));
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success",
					"sdp.api.notification.delete.success", paramList));
			return true;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while deleting notifications. Message ---> " + e.getMessage());
		}
		return false;
	}

	/**
	 * Finds the security-module account-locked notification whose MODULEID is the lock id and
	 * marks the first match read for the current user. Failures are logged at INFO and swallowed,
	 * so callers never see an exception.
	 */
	public void markAsRead(Long moduleId) throws Exception {
		try {
			Criteria cri = new Criteria(Column.getColumn("DynamicNotifications", "MODULEID"), moduleId,
					QueryConstants.EQUAL);
			cri = cri.and(Column.getColumn("DynamicNotifications", "MODULE"), "security", QueryConstants.EQUAL);
			cri = cri.and(Column.getColumn("DynamicNotifications", "NOTIFY_TYPE"), "account-locked", QueryConstants.EQUAL);
			DataObject dObject=DataAccessUtil.getInstance().get("DynamicNotifications", cri);
			if (dObject.containsTable("DynamicNotifications")) {
				Long dynamicNotifId = (Long)dObject.getFirstRow("DynamicNotifications").get("DYNAMICNOTIFICATIONID");
				Long userID = ServiceDeskUtil.getInstance().getUserId();
				if(dynamicNotifId != null && userID != null) {
					markNotificationAsRead(dynamicNotifId,userID);
				}
			}
		}catch(Exception e) {
			logger.log(Level.INFO, "Exception while updating notification status. Message ---> " + e.getMessage());	
		}
	}
	/**
	 * Follows the same cache-or-query pattern as getNotificationCount. The cached object lists the
	 * chat ids addressed to the user under chat_array, with count equal to their number, so three
	 * Chat_Notifications rows give count 3. The entry is cached with the Chat_Notifications table
	 * name.
	 */
	public JSONObject getChatNotificationCount(Long userId) throws Exception {
		JSONObject chatNotifJSON = null;
		try {
			HashMap chatNotifUserMap = (HashMap) CacheUtil.getFromCache("USER_CHAT_NOTIFICATION_COUNT");
			if (chatNotifUserMap != null) {
				chatNotifJSON = (JSONObject) chatNotifUserMap.get(userId);
			} else {
				chatNotifUserMap = new HashMap();
			}
			if (chatNotifJSON == null) {
				SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Chat_Notifications"));
				sqImpl.addSelectColumn(Column.getColumn("Chat_Notifications", "*"));

				Criteria userCrit = new Criteria(Column.getColumn("Chat_Notifications", "TO_USER"), userId,
						QueryConstants.EQUAL);
				sqImpl.setCriteria(userCrit);

				DataObject chatObj = DataAccessUtil.getInstance().get(sqImpl);
				Iterator chatItr = chatObj.getRows("Chat_Notifications");

				chatNotifJSON = new JSONObject();
				JSONArray chatArray = new JSONArray();
				int count = 0;
				while (chatItr.hasNext()) {
					Row chatRow = (Row) chatItr.next();
					Long chatId = (Long) chatRow.get("CHATID");
					chatArray.put(chatId);
					count += 1;
				}

				chatNotifJSON.put("count", count);
				chatNotifJSON.put("chat_array", chatArray);

				chatNotifUserMap.put(userId, chatNotifJSON);
				ArrayList list = new ArrayList(1);
				list.add("Chat_Notifications");
				CacheUtil.addToCache("USER_CHAT_NOTIFICATION_COUNT", chatNotifUserMap, list);

			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception when getting user chat notification count from cache " + userId, e);
		}
		return chatNotifJSON;
	}
	/**
	 * The display message of the notification made at that time, or of the one with that id,
	 * its owner as the sender; empty when there is none.
	 */
	public JSONObject getDisplayMessageForNotifications(Long notifyTime, Long notificationId) throws Exception {
		// A non-null notifyTime wins over notificationId; when several notifications share that
		// time, only the first row returned is used.
		Criteria criteria = notifyTime != null
				? new Criteria(Column.getColumn("DynamicNotifications", "NOTIFY_TIME"), notifyTime, QueryConstants.EQUAL)
				: new Criteria(Column.getColumn("DynamicNotifications", "DYNAMICNOTIFICATIONID"), notificationId, QueryConstants.EQUAL);
		DataObject notifDO = DataAccessUtil.getInstance().get("DynamicNotifications", criteria);
		if (!notifDO.containsTable("DynamicNotifications")) {
			return new JSONObject();
		}
		Row notifRow = notifDO.getFirstRow("DynamicNotifications");
		Long senderId = (Long) notifRow.get("OWNERID");
		String senderName = senderId == null ? null : ServiceDeskUtil.getInstance().getUserName(senderId);
		return getDisplayMessage(senderName, (Long) notifRow.get("MODULEID"), (String) notifRow.get("NOTIFY_TYPE"));
	}

	/**
	 * Resolves the notify type's message key and fills up to three arguments for it, returning
	 * display_message plus extra fields for some types. Argument 0 defaults to the module id as
	 * text, and each branch below overrides the slots for its type. The bundle is built for the
	 * current user, not the sender.
	 */
	public JSONObject getDisplayMessage(String senderName,Long moduleId,String notifyType) throws Exception {
		DataObject notifAttrDO = TechnicianSpaceUtil.getInstance().getNotificationAttributesDO();
		JSONObject data=new JSONObject();
		Row notifAtrrRow = notifAttrDO.getRow("NotificationAttributes",
				new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), notifyType,
						QueryConstants.EQUAL));
		String notificationMsg = (String) notifAtrrRow.get("MESSAGE_KEY");
		String techName = null;
		String domainName = null;
		Long messageid = null;
		JSONObject lockedAccountDetails = null;
		// For count types the module id may become the domain id read from UserOpNotification,
		// which then feeds module_id below.
		if ("req-count".equals(notifyType) || "tech-count".equals(notifyType) || "user-delete".equals(notifyType)
				|| "user-count".equals(notifyType) || "failed-user-count".equals(notifyType)
				|| "domain-error".equals(notifyType)) {
			HashMap notifMap = new HashMap();
			getCountFromUserOpNotifyTable(moduleId, notifyType, notifMap);
			if (notifMap.get("domainName") != null)
				domainName = (String) notifMap.get("domainName");
			if (notifMap.get("messageid") != null)
				messageid = (Long) notifMap.get("messageid");

			if (notifMap.get("moduleId") != null) {
				moduleId = (Long) notifMap.get("moduleId");
			}
		}
		if("account-locked".equals(notifyType)) {
			SelectQuery query = getSelectQueryforLockedAccount();
			query.setCriteria(new Criteria(Column.getColumn("LockedAccountDetails", "LOCK_ID"), moduleId,
					QueryConstants.EQUAL));
			DataObject accountLockDO = DataAccessUtil.getInstance().get(query);
			if(accountLockDO.containsTable("LockedAccountDetails")) {
				lockedAccountDetails = getLockedAccountDetails(moduleId, accountLockDO);
			}
		}
		// Here the message keys are seeded in this method, while the list path takes them from
		// MESSAGE_KEY. user-merge gets two keys so the initiator sees the self form.
		// site-association gets one key and keeps the sender as techName when no initiator row is
		// found.
		if ("user-merge".equals(notifyType) || "site-association".equals(notifyType)) {
			HashMap notifMap = new HashMap();
			if ("user-merge".equals(notifyType)) {
				notifMap.put("message","sdp.notification.admin.usermerge,sdp.notification.admin.usermergeself");
			} else {
				notifMap.put("message","sdp.notification.admin.site");
				notifMap.put("techName", senderName);
			}
			setInitiatorTechNameAndMessage(moduleId, notifMap);
			if (notifMap.get("techName") != null) {
				techName = (String) notifMap.get("techName");
			}
			if(notifMap.get("message") != null) {
				notificationMsg = (String) notifMap.get("message");
			}
		}
		// Three argument slots; the ones a branch does not set stay null.
		String[] argsArr = new String[3];
		argsArr[0] = String.valueOf(moduleId);
		if("account-locked".equals(notifyType)) {
			if(lockedAccountDetails != null && lockedAccountDetails.has("locked_username")) {
				argsArr[0] = lockedAccountDetails.getString("locked_username");
			}
			if(lockedAccountDetails != null && lockedAccountDetails.has("locked_ipaddress")) {
				argsArr[1] = lockedAccountDetails.getString("locked_ipaddress");
			}
			if(lockedAccountDetails != null && lockedAccountDetails.has("is_account_locked")) {
				data.put("is_account_locked",lockedAccountDetails.get("is_account_locked").toString());
			}
		}
		else if ("Announcement_ADD".equals(notifyType) || "Announcement_UPDATE".equals(notifyType)) {
			argsArr[0] = senderName;
		} else if ("req-count".equals(notifyType) || "tech-count".equals(notifyType) || "user-delete".equals(notifyType)
				|| "user-count".equals(notifyType) || "failed-user-count".equals(notifyType)) {
			argsArr[0] = String.valueOf(messageid);
			if("tech-count".equals(notifyType) || "req-count".equals(notifyType)) {
				data.put("module_id",moduleId);
			}
			argsArr[1] = domainName;
		} else if ("user-merge".equals(notifyType) || "site-association".equals(notifyType)) {
			argsArr[0] = techName;
		} else if (notifyType.contains("comment") || notifyType.contains("mention")) {
			argsArr[0] = senderName;
			argsArr[1] = String.valueOf(moduleId);
		}else if ("broadcast_message".equals(notifyType)) {
			argsArr[0] = senderName;
		}
		else if ("domain-error".equals(notifyType)){
			argsArr[0] = domainName;
		}
		else if ("integration-key-before-expiry".equals(notifyType) || "integration-key-after-expired".equals(notifyType))
		{
			// Expiry notices show the key's name and its validity formatted from the value and
			// display_value fields. Nothing is set when no key info is found, which leaves the
			// module id in slot 0.
			JSONObject integKeyInfo = IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(moduleId);
			if(integKeyInfo != null)
			{
				argsArr[0] = integKeyInfo.getString("name");
				argsArr[1] = ServiceDeskUtil.getTimeAsString(Long.valueOf(integKeyInfo.getJSONObject("validity").getLong("value")), integKeyInfo.getJSONObject("validity").getString("display_value"));
			}
		}
		else if ("integration-key-assigned-role-delete".equals(notifyType))
		{
			JSONObject integKeyInfo = IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(moduleId);
			if(integKeyInfo != null)
			{
				argsArr[0] = integKeyInfo.getString("name");
			}
		}
		else if ("integration-key-reassign".equals(notifyType))
		{
			argsArr[0] = senderName;
		}
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		// zia types use the message key with no arguments.
		if(notifyType.startsWith("zia")) {
			data.put("display_message",bnd.getString(notificationMsg));
			return data;
		}
		data.put("display_message",bnd.getString(notificationMsg, argsArr));
		return data;
	}
	/**
	 * Creates one DynamicNotifications row and a UserNotifications link per recipient in a single
	 * add, then pushes the result and updates the count cache. The owner never gets a link. For a
	 * broadcast not aimed at all technicians, only logged-in technicians get links. Logged-in
	 * recipients are stored as read and removed from the returned DataObject, so only the others
	 * reach the push and cache update.
	 */
	public static void addDynamicNotifEntries(ArrayList technicians,ArrayList loggedin_techs,
			EntityBeanObject entityObj, Long ownerId, String type, String module) throws Exception {
		try{
			DataObject notifDO = ResourcesUtil.getInstance().constructDataObject();
			Long createdTime = System.currentTimeMillis();
			Long moduleId = (Long) entityObj.getLong("id");
			Row notifyRow = new Row("DynamicNotifications");
			notifyRow.set("MODULEID", moduleId);
			notifyRow.set("MODULE", module);
			notifyRow.set("NOTIFY_TIME", createdTime);
			notifyRow.set("NOTIFY_TYPE", type);
			notifyRow.set("OWNERID", ownerId);
			notifDO.addRow(notifyRow);
			// type is taken from the entity when it has one, after the row's NOTIFY_TYPE was
			// already set, so it only drives the broadcast checks below.
			type = entityObj.has("type") ? entityObj.getString("type") : type;

			List<Row> rowsToDelete = new ArrayList<Row>();
			Row users_notifyRow = null;
			int technicians_len = technicians.size();
			for (int i = 0; i < technicians_len; i++) {

				Long technicianId = (Long) technicians.get(i);
				if (ownerId.equals(technicianId)) {
					continue;
				} if("BROADCAST".equals(module) && !"all_technicians".equals(type)) {
					// loggedin_techs holds ids as strings, so the Long id is compared through
					// toString.
					if(!loggedin_techs.contains(technicianId.toString())) {
						continue;
					} 
				}
				users_notifyRow = new Row("UserNotifications");
				// The link row takes the DYNAMICNOTIFICATIONID value of the unsaved parent row,
				// and both are added in the same DataObject.
				users_notifyRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID"));
				users_notifyRow.set("USERID", technicianId);
				Boolean isRead = false;
				if(loggedin_techs.contains(technicianId.toString())) {
					isRead = true; 
					rowsToDelete.add(users_notifyRow);
				}

				users_notifyRow.set("ISREAD", isRead);
				notifDO.addRow(users_notifyRow);
			}
			DataObject addedDO = ResourcesUtil.getInstance().add(notifDO);
			Iterator deleteItr = rowsToDelete.iterator();
			while (deleteItr.hasNext()) {
				Row userRow = (Row) deleteItr.next();
				addedDO.deleteRow(userRow);
			}
			if (!addedDO.isEmpty() && addedDO.containsTable("UserNotifications")) {
				// Restricted broadcasts are stored but not pushed or counted here.
				if(!("BROADCAST".equals(module) && !"all_technicians".equals(type))){
					NotificationActionInvoker.getInstance().pushNotification(addedDO);
					if (addedDO.containsTable("DynamicNotifications")) {
						NotificationOperationHandler.getInstance().updateUserNotificationsCache(addedDO);
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a websocket payload with the current time as value and user-formatted text, the
	 * current user as author, and the entity's helpdesk id. BROADCAST adds message and
	 * broadcast_id. ANNOUNCEMENT adds title, id and content with HTML cleaned and trimmed to a
	 * limit of 400, all wrapped under "announcement". On any exception the fields built so far are
	 * returned.
	 */
	public JSONObject getEntityJSONforWebsocket(EntityBeanObject entityObject, String module) throws Exception {
		JSONObject obj = new JSONObject();
		try {
			Long userid = ServiceDeskUtil.getInstance().getUserId();
			JSONObject timeObj = new JSONObject();
			timeObj.put("value", new Long(System.currentTimeMillis()));
			timeObj.put("display_value",ServiceDeskUtil.getInstance().getTimeAsString(userid,new Long(System.currentTimeMillis()), "N/A"));
			obj.put("created_time",timeObj);
			JSONObject created_by = new JSONObject();
			created_by.put("id",userid);
			created_by.put("name",ServiceDeskUtil.getInstance().getUserName(userid));
			obj.put("user", created_by);
			Long portalId = MDHSettings.getInstance().getHelpdeskId(entityObject.getLong("id"));
			obj.put("portalId",portalId);

			if ("BROADCAST".equals(module)) {
				obj.put("message",entityObject.getString("message"));
				obj.put("broadcast_id",entityObject.get("id").toString());
				return obj;
			}
			else if ("ANNOUNCEMENT".equals(module)) {
				obj.put("title",entityObject.getString("title"));
				obj.put("content",
						StringUtil.getInstance()
						.getUnHTMLTrimmedString(StringUtil.getInstance().getCleanHTML(entityObject.getString("content")), 400));
				obj.put("id",entityObject.get("id").toString());
				JSONObject resultObj = new JSONObject();
				resultObj.put("announcement", obj);
				return resultObj;
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		} 
		return obj; 
	}

	/**
	 * Builds an unsaved DynamicNotifications row with the same columns addDynamicNotifEntries
	 * sets; the caller adds and persists it.
	 */
	public static Row getDynamicNotificationRow(Long moduleId, String module, Long notifyTime, String notifyType,
			Long ownerId) {
		Row notifyRow = new Row("DynamicNotifications");
		notifyRow.set("MODULEID", moduleId);
		notifyRow.set("MODULE", module);
		notifyRow.set("NOTIFY_TIME", notifyTime);
		notifyRow.set("NOTIFY_TYPE", notifyType);
		notifyRow.set("OWNERID", ownerId);
		return notifyRow;
	}
	
	/**
	 * Builds an unsaved link row. dynamicNotificationId is an Object so the parent row's id value
	 * can be passed before that row is saved.
	 */
	public static Row getUserNotificationRow(Object dynamicNotificationId, Long userId, boolean isRead) {
		Row users_notifyRow = new Row("UserNotifications");
		users_notifyRow.set("DYNAMICNOTIFICATIONID", dynamicNotificationId);
		users_notifyRow.set("USERID", userId);
		users_notifyRow.set("ISREAD", isRead);
		return users_notifyRow;
	}
	
	/**
	 * Collects the current user's approval rows for a purchase request at levels whose status is
	 * "In Process" and that have no APPROVAL_STATUS. A row without status is preferred, else the
	 * first one with a status; with no rows the result is null.
	 */
	public Long getApprovalIdForUser(Long requestId) throws Exception {
		
		Criteria crit = new Criteria(Column.getColumn("PRLevelInfo","REQUESTID"), requestId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("LevelInfo","LEVELSTATUSID"), this.getPOApprovalStatusID("In Process"), QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("PurchaseApprovalDetails", "APPROVAL_STATUS"),null,QueryConstants.EQUAL));	
		crit = crit.and(new Criteria(Column.getColumn("PurchaseApprovalDetails", "APPROVERID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL));
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("PurchaseApprovalDetails"));
		
		Join join1 = new Join("PurchaseApprovalDetails", "LevelInfo", new String[]{"LEVELINFOID"}, new String[]{"LEVELINFOID"}, Join.INNER_JOIN);
		Join join2 = new Join("LevelInfo", "PRLevelInfo", new String[]{"LEVELINFOID"}, new String[]{"LEVELINFOID"}, Join.INNER_JOIN);

		sql.addJoin(join1);
		sql.addJoin(join2);
		sql.addSelectColumn(Column.getColumn("PurchaseApprovalDetails", "*"));
		sql.setCriteria(crit);
		
		DataObject dataObj = DataAccessUtil.getInstance().get(sql);
		
		Long approvalId = null;
		
		ArrayList<Long> pendingApprovalIds = new ArrayList<Long>();
		ArrayList<Long> completedApprovalIds = new ArrayList<Long>();
		
		Iterator iter=dataObj.getRows("PurchaseApprovalDetails");
		while(iter.hasNext())
		{
			Row row=(Row)iter.next();
			Long approvalStatusId = (Long)row.get("APPROVAL_STATUS");
			approvalId = (Long)row.get("APPROVALID");
			if(approvalStatusId == null) {
				pendingApprovalIds.add(approvalId);
			}
			else {
				completedApprovalIds.add(approvalId);
			}			
		}
		if(pendingApprovalIds.isEmpty()){
			if(!completedApprovalIds.isEmpty())
				approvalId = completedApprovalIds.get(0);
		}
		else {
			approvalId = pendingApprovalIds.get(0);
		}
		return approvalId;
	}
	
	/**
	 * Loads every POApprovalStatus row and filters by STATUSNAME in memory. A null name returns
	 * null without a query, and any other name must match an existing status row.
	 */
	public Long getPOApprovalStatusID(String statusName) throws Exception
	{
		if(statusName == null) {
			return null;
		}
		SelectQueryImpl approvalStatusSql = new SelectQueryImpl(Table.getTable("POApprovalStatus"));
		approvalStatusSql.addSelectColumn(Column.getColumn("POApprovalStatus", "*"));
		DataObject dObj = DataAccessUtil.getInstance().get(approvalStatusSql);
		Criteria cri = new Criteria(Column.getColumn("POApprovalStatus", "STATUSNAME"), statusName, QueryConstants.EQUAL);
		Row row = dObj.getRow("POApprovalStatus", cri);
		return (Long) row.get("STATUSID");
	}
}
