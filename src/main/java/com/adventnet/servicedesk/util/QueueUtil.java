/*
 * Keeps the support groups (queues) of the QueueDefinition table and everything hung on them. It
 * reads the groups into cached data objects and filters them by site and by active state to build
 * id-to-name maps. It puts requests into groups and writes history rows for each move, and it
 * mails the group's technicians or configured recipients about requests and leaves. It also writes
 * client-side script files that map groups, sites and technicians, checks group references in API
 * input, and clears or deletes rows that point to a deleted group. Most lookups go through
 * getAllQueuesDO. Request changes go from addRequestIntoQueue to addQueueHistory and
 * checkAndSendQNotification, which hands the mail off to a background job or task.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueueUtil {

	private static Logger logger = Logger.getLogger(QueueUtil.class.getName());

	/**
	 * The one shared instance, created on the first getInstance call and returned by every later
	 * call.
	 */
	private static QueueUtil qUtil = null;

	/**
	 * The three client script files below are rewritten by getLocalCacheTimestamp whenever their
	 * cached timestamp is missing.
	 */
	private static File queueTechCacheFile = null;
	private static File siteQueueCacheFile = null;
	private static File siteTechCacheFile = null;

	/**
	 * The scripts folder under the web root of the server's root directory; the three script files
	 * are written here.
	 */
	private static String baseClientCachePath = ((SDDataManager.getInstance().getRootDir() + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "scripts" + File.separator));

	/**
	 * Each list is passed as the table list of one cached timestamp. The timestamp is tied to the
	 * table whose rows its script file lists.
	 */
	private static final List<String> QUEUE_TECH_TABLES = new ArrayList<String>();
	private static final List<String> SITE_QUEUE_TABLES = new ArrayList<String>();
	private static final List<String> SITE_TECH_TABLES = new ArrayList<String>();

	static {
		queueTechCacheFile = new File(baseClientCachePath + "calQueueTechJSCache.js");
		QUEUE_TECH_TABLES.add("Queue_Technician");
		siteQueueCacheFile = new File(baseClientCachePath + "calSiteQueueJSCache.js");
		SITE_QUEUE_TABLES.add("QueueDefinition");
		siteTechCacheFile = new File(baseClientCachePath + "calSiteTechJSCache.js");
		SITE_TECH_TABLES.add("UserSiteMapping");
	}

	/**
	 * Creates the instance on the first call and returns that same instance from then on.
	 */
	public static QueueUtil getInstance() throws Exception {

		if (qUtil == null) {
			qUtil = new QueueUtil();
		}

		return qUtil;
	}

	public void notifyQueueTechnicians(Long woID, String notifyType) throws Exception {

		notifyQueueTechnicians(woID, notifyType, null);
	}

	/**
	 * Does not send mail itself; it queues the notification and returns. Any failure while
	 * queueing is logged and swallowed, so the caller never sees it even though the method
	 * declares Exception.
	 */
	public void notifyQueueTechnicians(Long woID, String notifyType, String operationDetail) throws Exception {

		logger.log(Level.FINE, "in notifyQueueTechnicians for workorder " + woID);

		final Long woid_final = woID;
		final String notifyType_final = notifyType;
		final String operationDetail_final = operationDetail;

		try {
			// With the job scheduler running, a one-time mail notification job carries a JSON
			// payload; otherwise the task engine runs the notification task asynchronously with a
			// map. The two payloads name the same values with different keys, so a change to the
			// keys of one path does not carry over to the other.
			if (JobScheduler.isJobSchedulerRunning()) {
				JSONObject jobInputJson = new JSONObject();
				jobInputJson.put("ENTITY_NAME", "WORKORDER");
				jobInputJson.put("ENTITY_ID", woid_final);
				jobInputJson.put("NOTIFY_TYPE", notifyType_final);
				jobInputJson.put("NOTIFY_FROM", "QUEUEUTIL");
				// The operation detail is added only when present, so the key is absent rather
				// than holding null.
				if (operationDetail_final != null) {
					jobInputJson.put("OPERATIONDETAIL", operationDetail_final);
				}
				JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();

				JobInput jobInput = new JobInput(jobInputJson);
				JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.MAIL_NOTIFICATION_JOB);
			} else {

				HashMap os = new HashMap();
				os.put("WOIDFINAL", woid_final);
				os.put("NOTIFYFINAL", notifyType_final);

				if (operationDetail_final != null) {
					os.put("OPERATIONDETAILFINAL", operationDetail_final);
				}
				os.put("NOTIFY-FROM", "queueutil");
				ResourcesUtil rUtil = ResourcesUtil.getInstance();
				Scheduler sc = rUtil.getTaskEngine();
				sc.executeAsynchronously(rUtil.getTaskClassName("RequestNotificationTemplate"), 10L, null, null, new Integer(-1), os, "Helpdesk");
			}
		} catch (Exception gne) {
			logger.log(Level.SEVERE, "Exception occured in thread sending notification to group for WorkOrder [" + woID + "]", gne);
		}
	}

	/**
	 * This will be used to send notification to the group in a synchronous manner
	 *
	 * @param woID
	 * @param notifyType
	 * @throws Exception
	 */

	public void notifyQueueTechniciansSynchronous(Long woID, String notifyType) throws Exception {

		notifyQueueTechniciansSynchronous(woID, notifyType, null);
	}

	/**
	 * Builds and sends the group mail at once. The steps are: check the notification filter, fill
	 * the subject and body templates for notifyType from the request, find the group's escalation
	 * for the matching category, resolve its users to mail addresses, send one mail to all of
	 * them, and record the notification against the request.
	 */
	public void notifyQueueTechniciansSynchronous(Long woID, String notifyType, String operationDetail) throws Exception {

		DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woID);
		// A false result means the filter condition matched, and no mail goes out for this
		// request.
		boolean filter = HdServiceDeskUtil.getInstance().checkNotificationFilter(woDO);
		if (!filter) {
			logger.log(Level.INFO, " Notify Filter condition matched. Hence not sending the queue notification for request ID {0}", woID.toString());
			return;
		}

		DataObject dObject = WorkOrderUtil.getInstance().getRequestNotificationDO(woID, null, null);

		// Nothing to send for an empty request or a deleted group
		if (dObject.isEmpty() || (dObject.containsTable("QueueDefinition") && (Boolean) dObject.getFirstValue("QueueDefinition", "ISDELETED"))) {
			return;
		}

		// The subject and body templates are chosen by notifyType, and their placeholders are
		// filled from the request notification data object.
		String title = NotificationFactory.getInstance().getSubjectConfiguration(notifyType);
		title = NotificationStringParser.getInstance().getNotificationString(dObject, title);
		String content = NotificationFactory.getInstance().getContentConfiguration(notifyType);
		content = NotificationStringParser.getInstance().getNotificationString(dObject, content);

		// A non-blank detail is put before the body. For example, "Priority changed" makes the
		// body start with "OPERATION: Priority changed" followed by a newline.
		if (operationDetail != null && !operationDetail.trim().equals("")) {
			String operation_detail = "OPERATION: " + operationDetail + "\n";
			content = operation_detail + content;
		}
		// Only these three notify types map to an escalation category. Any other type leaves it
		// null.
		String escalateCategory = null;
		if (notifyType.equals("UnpickedQueueReqTechNotify_E-Mail")) {
			escalateCategory = "NOTIFY_UNPICK_REQ_IN_QUEUE";
		} else if (notifyType.equals("QueueReqTechNotify_E-Mail")) {
			escalateCategory = "NOTIFY_REQ_ADD_IN_QUEUE";
		} else if (notifyType.equals("EditQueueReqTechNotify_E-Mail")) {
			escalateCategory = "NOTIFY_REQ_EDIT_IN_QUEUE";
		}
		Long escToID = null;
		// Without a group on the request there is nothing to look up, and the method ends without
		// sending.
		if (dObject.containsTable("QueueDefinition")) {
			Criteria criteria = new Criteria(Column.getColumn("QueueEscalation", "CATEGORY"), escalateCategory, QueryConstants.EQUAL);
			Long queueID = (Long) dObject.getFirstValue("QueueDefinition", "QUEUEID");
			Criteria q_crit = new Criteria(Column.getColumn("QueueEscalation", "QUEUEID"), queueID, QueryConstants.EQUAL);
			criteria = q_crit.and(criteria);
			// The group id and the category together pick the escalation whose ESCALATETOID names
			// the recipients.
			escToID = (Long) DBUtilities.getInstance().getResultObject("QueueEscalation", criteria, "ESCALATETOID");
			String toAddress = null;
			Hashtable hash = NotificationFactory.getInstance().getUsersToNofity(escToID, "E-Mail");
			Enumeration userEnum = hash.keys();
			logger.log(Level.FINE, " escToID " + escToID);
			// The keys are user ids and the values are mail addresses, joined with commas. Users
			// with addresses A and B give "A,B", in the hashtable's enumeration order.
			while (userEnum.hasMoreElements()) {
				Long temp = (Long) userEnum.nextElement();
				if (toAddress != null) {
					toAddress += ("," + (String) hash.get(temp));
				} else {
					toAddress = (String) hash.get(temp);
				}
			}
			logger.log(Level.FINE, " toAddress " + toAddress);
			logger.log(Level.FINE, " content " + content);
			String messageID = null;
			// When no user resolved, toAddress stays null, no mail is sent and messageID stays
			// null, so nothing is recorded.
			if (toAddress != null) {
				if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
					messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(toAddress, title, content, null);
				} else {
					messageID = NotificationFactory.getInstance().sendMailNotification(toAddress, title, content);
				}
			}
			logger.log(Level.FINE, " messageID " + messageID);
			if (messageID != null) {
				Enumeration en = hash.keys();
				logger.log(Level.FINE, " hash " + hash);
				// One notification row is recorded for the whole mail. It is owned by the first
				// user key and carries the full address list.
				Long temp = (Long) en.nextElement();
				logger.log(Level.INFO, "temp-:" + temp + "title-:" + title + "content-:" + content + "MessageID" + messageID + "toAddress-:" + toAddress);
				Long notificationID = null;
				// Each notify type is recorded under its own notification category. An unmatched
				// type leaves notificationID null when it is linked to the request below.
				if (notifyType.equals("UnpickedQueueReqTechNotify_E-Mail")) {
					notificationID = NotificationFactory.getInstance().populateNotificationTable(temp, null, title, content, "UNPICK_QUEUE_ESCALATION", messageID, toAddress, null, null, null,
					        "Request");
				} else if (notifyType.equals("QueueReqTechNotify_E-Mail")) {
					notificationID = NotificationFactory.getInstance().populateNotificationTable(temp, null, title, content, "REQ_IN_QUEUE", messageID, toAddress, null, null, null,
					        "Request");
				} else if (notifyType.equals("EditQueueReqTechNotify_E-Mail")) {
					notificationID = NotificationFactory.getInstance().populateNotificationTable(temp, null, title, content, "EDIT_QUEUE_ESCALATION", messageID, toAddress, null, null, null,
					        "Request");

				}
				HdServiceDeskUtil.getInstance().populateNotifyWO(notificationID, woID, notifyType, false);
			}
		}
	}

	/**
	 * Mails the members of every active group of the technician who took the leave. It finds the
	 * technician from the TechUnavailability row, his groups from getQueuesOfTech, and each
	 * group's members from the cached Queue_Technician rows. It sends one mail to all their
	 * addresses and records one notification row per recipient. If the technician is in no active
	 * group, nothing is sent.
	 */
	public void notifyQueueLeave(Long leaveID, String notifyType) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), leaveID, QueryConstants.EQUAL);
		DataObject leaveDO = DataAccessUtil.getInstance().get("TechUnavailability", crit);
		Row result = leaveDO.getRow("TechUnavailability", crit);
		Long techID = (Long) result.get("TECHNICIANID");
		Hashtable queueHash = getInstance().getQueuesOfTech(techID);
		if (!queueHash.isEmpty()) {
			Enumeration queueEnum = queueHash.keys();
			Long queueID;
			Long queueTech = null;
			Hashtable userHash = new Hashtable();
			String toAddress = "";
			SelectQuery sql = NotificationFactory.getInstance().getSelectQuery("Leave", leaveID);
			DataObject dObject = DataAccessUtil.getInstance().get(sql);
			// The template key joins notifyType to a fixed suffix. For example, "Apply" reads the
			// templates stored under "ApplyLeaveNotification_E-mail".
			String title = NotificationStringParser.getInstance().getSubjectConfiguration(notifyType + "LeaveNotification_E-mail");
			title = NotificationStringParser.getInstance().getNotificationString(dObject, title);
			String content = NotificationStringParser.getInstance().getContentConfiguration(notifyType + "LeaveNotification_E-mail");
			content = NotificationStringParser.getInstance().getNotificationString(dObject, content);
			logger.log(Level.FINE, " content " + content);
			while (queueEnum.hasMoreElements()) {
				queueID = (Long) queueEnum.nextElement();
				Criteria criteria = new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), queueID, QueryConstants.EQUAL);
				// The membership cache is read for each group, and its rows are filtered by the
				// group id.
				DataObject techDO = HdServiceDeskUtil.getInstance().getQueueTechnicianCache();
				Iterator techItr = techDO.getRows("Queue_Technician", criteria);
				while (techItr.hasNext()) {
					Row techRow = (Row) techItr.next();
					queueTech = (Long) techRow.get("TECHNICIANID");
					// Addresses are merged by user id, so a technician who is in several of these
					// groups appears once in the recipient list.
					userHash.putAll(NotificationFactory.getInstance().getUsersAddress(queueTech, "E-Mail"));
				}
			}
			Enumeration userEnum = userHash.keys();
			logger.log(Level.FINE, " queueTech " + queueTech);
			while (userEnum.hasMoreElements()) {
				Long temp = (Long) userEnum.nextElement();
				// The list starts as the empty string, so the first address is taken as is and
				// each later one is appended after a comma.
				if ("".equals(toAddress)) {
					toAddress = (String) userHash.get(temp);
				} else {
					toAddress += ("," + (String) userHash.get(temp));
				}
			}
			logger.log(Level.FINE, " toAddress " + toAddress);
			String messageID = null;
			if (toAddress != null) {
				if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
					messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(toAddress, title, content, null, null, null);
				} else {
					messageID = NotificationFactory.getInstance().sendMailNotification(toAddress, title, content, null, null, null, null, null, null);
				}
			}
			logger.log(Level.FINE, " messageID " + messageID);
			// Without a message id the mail was not sent, and no notification rows are written.
			if (messageID == null) {
				return;
			}
			Enumeration en = userHash.keys();
			String notificationType = null;
			// "Apply" and "Cancel" map to the group leave categories. Any other value leaves the
			// category null.
			if (notifyType.equals("Apply")) {
				notificationType = "QUEUE_APPLY_LEAVE";
			} else if (notifyType.equals("Cancel")) {
				notificationType = "QUEUE_CANCEL_LEAVE";
			}
			logger.log(Level.FINE, " hash " + userHash);
			// Every recipient gets its own notification row, all with the same message id and the
			// same full address list.
			while (en.hasMoreElements()) {
				Long temp = (Long) en.nextElement();
				Long notificationID = null;
				notificationID = NotificationFactory.getInstance().populateNotificationTable(temp, null, title, content, notificationType, messageID, toAddress);
			}
		}
	}

	/**
	 * Mails the leave list recipients configured globally rather than a group's members. The
	 * GlobalConfig row with category LeaveListNotification and parameter ESCALATETOID holds, as
	 * text, the escalation whose users are mailed. For example, a PARAMVALUE of "12" gives
	 * escalation 12.
	 */
	public void notifyListLeave(Long leaveID, String notifyType) throws Exception {
		DataObject globalconfDO = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria cr2 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LeaveListNotification", QueryConstants.EQUAL);
		cr2 = cr2.and((Column.getColumn("GlobalConfig", "PARAMETER")), "ESCALATETOID", QueryConstants.EQUAL);
		Row result = globalconfDO.getRow("GlobalConfig", cr2);
		Long escToID = new Long((String) result.get("PARAMVALUE"));
		SelectQuery sql = NotificationFactory.getInstance().getSelectQuery("Leave", leaveID);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		String title = NotificationStringParser.getInstance().getSubjectConfiguration(notifyType + "LeaveNotification_E-mail");
		title = NotificationStringParser.getInstance().getNotificationString(dObject, title);
		String content = NotificationStringParser.getInstance().getContentConfiguration(notifyType + "LeaveNotification_E-mail");
		content = NotificationStringParser.getInstance().getNotificationString(dObject, content);
		Hashtable hash = new Hashtable();
		String toAddress = "";
		String messageID = null;
		if (escToID != null) {
			// The users to notify are resolved from that escalation. Their addresses are joined
			// with commas in enumeration order, as in notifyQueueLeave.
			hash = NotificationFactory.getInstance().getUsersToNofity(escToID, "E-Mail");
			Enumeration en = hash.keys();
			while (en.hasMoreElements()) {
				Long temp = (Long) en.nextElement();
				if ("".equals(toAddress)) {
					toAddress = (String) hash.get(temp);
				} else {
					toAddress += ("," + (String) hash.get(temp));
				}
			}
		}
		if (toAddress != null) {
			if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
				messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(toAddress, title, content, null, null, null);
			} else {
				messageID = NotificationFactory.getInstance().sendMailNotification(toAddress, title, content, null, null, null, null, null, null);
			}
		}
		// One notification row is written per recipient under LIST_APPLY_LEAVE or
		// LIST_CANCEL_LEAVE, sharing the message id and the address list.
		if (messageID != null) {
			Enumeration en = hash.keys();
			String notificationType = null;
			if (notifyType.equals("Apply")) {
				notificationType = "LIST_APPLY_LEAVE";
			} else if (notifyType.equals("Cancel")) {
				notificationType = "LIST_CANCEL_LEAVE";
			}
			while (en.hasMoreElements()) {
				Long temp = (Long) en.nextElement();
				Long notificationID = null;
				notificationID = NotificationFactory.getInstance().populateNotificationTable(temp, null, title, content, notificationType, messageID, toAddress);
			}
		}
	}

	/**
	 * Maps QUEUEID to QUEUENAME for the active groups that the user belongs to, using the rows
	 * from getTechnicianQueueDO.
	 */
	public Hashtable getQueuesOfTech(Long userID) throws Exception {
		DataObject dObject = getTechnicianQueueDO(userID);
		return HdServiceDeskUtil.getInstance().getAsHashtable(dObject, "QueueDefinition", "QUEUEID", "QUEUENAME");
	}

	/**
	 * Method used to get all the active groups in the product.
	 * 
	 * @return Hashtable - containing the group Ids as keys and group name as values.
	 * @throws Exception
	 */
	public Hashtable getAllQueues() throws Exception {
		// A site id of -1 makes getAllQueuesDO return the groups of every site.
		return getAllQueues(-1l);
	}

	/**
	 * Method used to get the active support groups according to given site Id.
	 * 
	 * @param siteID
	 * @return Hashtable - containing the group Ids as keys and group name as values.
	 * @throws Exception
	 */
	public Hashtable getAllQueues(Long siteID) throws Exception {

		return getAllQueues(siteID, true);
	}

	/**
	 * Returns a QUEUEID-to-QUEUENAME map for one site. It is cached in an LRU cache per site id,
	 * with separate cache names for active groups and for all groups, and registered against
	 * QueueDefinition. Site 0 reads the groups of no site but is cached under key 0, apart from
	 * key null.
	 */
	public Hashtable getAllQueues(Long siteID, Boolean onlyActive) throws Exception {

		Hashtable allQueue = new Hashtable();

		// We get the cache key separately for both versions of the function - for active and then for all entries
		if (onlyActive) {
			allQueue = (Hashtable) CacheUtil.getFromLRUCache("SITE_ACTIVE_GROUPS", siteID);
		} else {
			allQueue = (Hashtable) CacheUtil.getFromLRUCache("SITE_ALL_GROUPS", siteID);
		}

		if (allQueue == null) {
			// The second lookup under the instance lock lets only the first of several threads
			// that all missed the cache build and store the map; the others find it stored.
			synchronized (this) {

				if (onlyActive) {
					allQueue = (Hashtable) CacheUtil.getFromLRUCache("SITE_ACTIVE_GROUPS", siteID);
				} else {
					allQueue = (Hashtable) CacheUtil.getFromLRUCache("SITE_ALL_GROUPS", siteID);
				}

				if (allQueue == null) {
					allQueue = new Hashtable();
					DataObject doObj = getAllQueuesDO(siteID, onlyActive);
					if (!doObj.isEmpty() && doObj.containsTable("QueueDefinition")) {
						Iterator it = doObj.getRows("QueueDefinition");
						while (it.hasNext()) {
							Row row = (Row) it.next();
							allQueue.put((Long) row.get("QUEUEID"), (String) row.get("QUEUENAME"));
						}
					}

					ArrayList tableNames = new ArrayList();
					tableNames.add("QueueDefinition");

					if (onlyActive) {
						CacheUtil.addToLRUCache("SITE_ACTIVE_GROUPS", siteID, allQueue, tableNames);
					} else {
						CacheUtil.addToLRUCache("SITE_ALL_GROUPS", siteID, allQueue, tableNames);
					}
				}
			}
		}
		logger.log(Level.FINE, " QueryDefinition : " + allQueue);
		return allQueue;
	}

	/**
	 * This is used to get the group names and site names in the form like "groupname, sitename"
	 *
	 * @return hashmap containing queueID(Long), groupname(string) & sitename(string) would be returned.
	 * @throws Exception
	 */

	public HashMap getAllQueuesWithSite() throws Exception {
		return getAllQueuesWithSite(", ");
	}

	/**
	 * As above, with each group and its site joined by the separator given ("Network-North" for
	 * "-"); one cached map per separator.
	 */
	public HashMap getAllQueuesWithSite(String separator) throws Exception {

		// Maps each group id to its name followed by the separator and its site's name, in the
		// order of the site-group model, and caches one map per separator. The values are
		// StringBuffer objects. When the model is null, an empty map is returned and nothing is
		// cached, so the next call tries again.
		HashMap queuesWithSite = new LinkedHashMap();
		queuesWithSite = (HashMap) CacheUtil.getFromCache("ALLGROUP_SITENAME", separator);
		if (queuesWithSite == null) {
			queuesWithSite = new LinkedHashMap();
			JSONObject allGroupJSON = WorkOrderUtil.getInstance().getSiteGroupModel();
			if (allGroupJSON != null) {
				Iterator i1 = allGroupJSON.keys();
				while (i1.hasNext()) {
					String siteIdStr = (String) i1.next();
					// Each site entry is an array whose first element is the site name and whose
					// second element, if present, maps group id strings to arrays that start with
					// the group name.
					JSONArray arrSites = allGroupJSON.getJSONArray(siteIdStr);
					String siteName = (String) arrSites.get(0);
					JSONObject groupJsonObject = arrSites.optJSONObject(1);
					if (groupJsonObject != null) {
						Iterator i2 = groupJsonObject.keys();
						while (i2.hasNext()) {
							String groupId = (String) i2.next();
							Long groupIdLong = Long.valueOf(groupId);
							StringBuffer temp = new StringBuffer();
							// Groups under site key "0" get their bare name with no separator or
							// site name.
							if (siteIdStr.equals("0")) {
								temp.append((String) groupJsonObject.getJSONArray(groupId).get(0));
							} else {
								temp.append((String) groupJsonObject.getJSONArray(groupId).get(0)).append(separator).append(siteName);
							}
							queuesWithSite.put(groupIdLong, temp);
						}
					}
				}
				// The cached map is tied to the site, organisation, group and site settings
				// tables, since any of them can change a label.
				ArrayList tableNames = new ArrayList();
				tableNames.add("SiteDefinition");
				tableNames.add("SDOrganization");
				tableNames.add("QueueDefinition");
				tableNames.add("SiteConfigSettings");
				CacheUtil.addToCache("ALLGROUP_SITENAME", separator, queuesWithSite, tableNames);
			}
		}
		return queuesWithSite;

	}

	/**
	 * Returns the list of Queue groups of a particular site or listing support groups of non-site does not associated with sites - non-site support
	 * groups
	 *
	 * @param siteID
	 * @exception Exception
	 */
	public TreeMap getSiteGroupsAsTree(Long siteID) throws Exception {

		// Maps group id to name for the active groups of one site, or of no site when siteID is
		// null or 0, in a TreeMap ordered by CompareImpl. The site criteria is applied again to
		// the rows that getAllQueuesDO has already filtered.
		TreeMap allQueue = new TreeMap(new CompareImpl());
		Criteria siteCriteria = null;
		DataObject queueDO = null;
		if (siteID != null && siteID != 0) {
			siteCriteria = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteID, QueryConstants.EQUAL);
			queueDO = this.getAllQueuesDO(siteID);
		} else {
			queueDO = this.getAllQueuesDO(null);
			siteCriteria = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, QueryConstants.EQUAL);
		}

		if (!queueDO.isEmpty() && queueDO.containsTable("QueueDefinition")) {
			Iterator it = queueDO.getRows("QueueDefinition", siteCriteria);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				allQueue.put((Long) row.get("QUEUEID"), (String) row.get("QUEUENAME"));
			}
		}
		logger.log(Level.FINE, " QueryDefinition : " + allQueue);
		return allQueue;
	}

	/**
	 * Reads every group straight from the database, including deleted ones, with no caching. Each
	 * name is labelled with its site name. For example, group "Network" in site "North" becomes
	 * "Network, North", and a group without a site keeps "Network".
	 */
	public TreeMap getAllQueuesWithSiteAsTree() throws Exception {
		TreeMap allQueue = new TreeMap(new CompareImpl());
		SelectQuery sql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
		sql.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"), true));
		DataObject doObj = DataAccessUtil.getInstance().get(sql);
		HashMap siteHash = (HashMap) HdServiceDeskUtil.getInstance().getAllSite();
		logger.log(Level.INFO, "siteHash===>>" + siteHash);

		if (!doObj.isEmpty() && doObj.containsTable("QueueDefinition")) {
			Iterator it = doObj.getRows("QueueDefinition");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				String siteName = (String) siteHash.get(row.get("SITEID"));

				// A missing site name or the literal text "null" both count as no site, and no
				// suffix is added.
				if (siteName != null && !siteName.equals("null")) {
					siteName = ", " + siteName;
				} else {

					siteName = "";
				}
				allQueue.put((Long) row.get("QUEUEID"), (String) row.get("QUEUENAME") + siteName);
			}
		}
		logger.log(Level.INFO, " QueryDefinition : " + allQueue);
		return allQueue;
	}

	/**
	 * Labels every active group of every site (site -1) through getQueueNameWithSite, so names
	 * read "group, site" where the site resolves.
	 */
	public TreeMap getAllQueuesAsTree() throws Exception {
		TreeMap allQueue = new TreeMap(new CompareImpl());
		DataObject doObj = getAllQueuesDO(-1l);
		logger.log(Level.FINE, " In getAllQueuesAsTree and do is : " + doObj);
		if (!doObj.isEmpty() && doObj.containsTable("QueueDefinition")) {
			Iterator it = doObj.getRows("QueueDefinition");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Long siteID = (Long) row.get("SITEID");
				String queueName = (String) row.get("QUEUENAME");
				allQueue.put((Long) row.get("QUEUEID"), this.getQueueNameWithSite(siteID, queueName, doObj));
			}
		}
		logger.log(Level.FINE, " QueryDefinition : " + allQueue);
		return allQueue;
	}

	/**
	 * Appends ", " and the site name looked up by id. A null site id, or a site whose name does
	 * not resolve, leaves the group name unchanged.
	 */
	public String getQueueNameWithSite(Long siteID, String queueName, DataObject doObj) throws Exception {
		String modifiedGroup = null;
		if (siteID != null) {
			String siteName = HdServiceDeskUtil.getInstance().getSiteName(siteID);
			if (siteName != null) {
				modifiedGroup = queueName + ", " + siteName;
			} else {
				modifiedGroup = queueName;
			}
		} else {
			modifiedGroup = queueName;
		}
		logger.log(Level.INFO, "In getQueueNameWithSite and modifiedGroup is {0}", modifiedGroup);
		return modifiedGroup;
	}

	/**
	 * This is to get all the queue details corresponding to a particular site or list non-site support groups.
	 * @param siteID
	 * @return DataObject
	 * @throws Exception
	 */
	public DataObject getAllQueuesDO(Long siteID) throws Exception {
		return getAllQueuesDO(siteID, true);
	}

	/**
	 * Site id conventions: 0 is turned into null, which selects the groups that belong to no site;
	 * -1 returns the whole cached data object as it is; any other value, including null, selects
	 * the rows whose SITEID equals it. For example, siteID 0 gives only the groups with no site.
	 */
	public DataObject getAllQueuesDO(Long siteID, Boolean onlyActive) throws Exception {
		DataObject cachedQueueDO = getAllQueuesDOFromCache(onlyActive); // get from the cache.
		Criteria queueCriteria = null;
		
		if(siteID != null &&  siteID.equals(0l)){
			
			siteID = null;
		}

		if (siteID != null && siteID.longValue() == -1) {
			return cachedQueueDO;
		}
		queueCriteria = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteID, QueryConstants.EQUAL);
		Iterator itr = cachedQueueDO.getRows("QueueDefinition", queueCriteria); // get the queue row corresponding to site and prepare a dataobject
		// The chosen rows are copied into a newly built data object, so the result holds only that
		// site's groups.
		DataObject modifiedQueueDOForSite = ResourcesUtil.getInstance().constructDataObject();
		while (itr.hasNext()) {
			Row queueRow = (Row) itr.next();
			modifiedQueueDOForSite.addRow(queueRow);
		}
		return modifiedQueueDOForSite;
	}

	/**
	 * Holds two cached data objects: QUEUEDEF_DO for groups not deleted and ALLQUEUES_DO for all
	 * groups. Both are tied to QueueDefinition and SiteConfigSettings. A miss is checked again
	 * under the instance lock before the query runs. The query reads id, name, site and deleted
	 * flag, sorted by name ascending, so callers iterate groups in name order.
	 */
	private DataObject getAllQueuesDOFromCache(Boolean onlyActive) throws Exception {
		DataObject queueDO = null;

		List tableNames = new ArrayList(2);
		tableNames.add("QueueDefinition");
		tableNames.add("SiteConfigSettings");

		if (onlyActive) {
			queueDO = (DataObject) CacheUtil.getFromCache("QUEUEDEF_DO", tableNames, false);
		} else {
			queueDO = (DataObject) CacheUtil.getFromCache("ALLQUEUES_DO", tableNames, false);
		}

		if (queueDO == null) {
			synchronized (this) {
				if (onlyActive) {
					queueDO = (DataObject) CacheUtil.getFromCache("QUEUEDEF_DO", tableNames, false);
				} else {
					queueDO = (DataObject) CacheUtil.getFromCache("ALLQUEUES_DO", tableNames, false);
				}
				if (queueDO == null) {
					SelectQuery sq = new SelectQueryImpl(Table.getTable("QueueDefinition"));
					sq.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
					sq.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
					sq.addSelectColumn(Column.getColumn("QueueDefinition", "SITEID"));
					sq.addSelectColumn(Column.getColumn("QueueDefinition", "ISDELETED"));
					// Get all the active queues - deleted = false
					if (onlyActive) {
						sq.setCriteria(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
					}
					sq.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"), true));

					queueDO = DataAccessUtil.getInstance().get(sq);

					if (onlyActive) {
						CacheUtil.addToCache("QUEUEDEF_DO", queueDO, tableNames);
					} else {
						CacheUtil.addToCache("ALLQUEUES_DO", queueDO, tableNames);
					}
				}
			}
		}
		return queueDO;
	}

	/**
	 * Adds one Queue_Technician row per technician id string to the caller's data object. Nothing
	 * is written to the database here. A non-numeric id throws NumberFormatException, and a
	 * repeated id gives a repeated row.
	 */
	public DataObject addTechsToQDO(DataObject dObject, Object queueID, String[] qTechnicians) throws Exception {
		for (int i = 0; i < qTechnicians.length; i++) {
			Row techRow = new Row("Queue_Technician");
			techRow.set("QUEUEID", queueID);
			techRow.set("TECHNICIANID", new Long(qTechnicians[i]));
			dObject.addRow(techRow);
		}
		return dObject;
	}

	/**
	 * Joins users to their group memberships and the groups themselves. The ISDELETED = false
	 * condition on the left-joined QueueDefinition keeps only the rows where the user is in an
	 * active group. Only QUEUEID and QUEUENAME are selected.
	 */
	public DataObject getTechnicianQueueDO(Long technicianID) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
		Join j = new Join("AaaUser", "SDUser", new String[] { "USER_ID" }, new String[] { "USERID" }, Join.INNER_JOIN);
		sql.addJoin(j);
		Join j1 = new Join("SDUser", "Queue_Technician", new String[] { "USERID" }, new String[] { "TECHNICIANID" }, Join.LEFT_JOIN);
		sql.addJoin(j1);
		Join j2 = new Join("Queue_Technician", "QueueDefinition", new String[] { "QUEUEID" }, new String[] { "QUEUEID" }, Join.LEFT_JOIN);
		sql.addJoin(j2);
		Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), technicianID, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
		sql.setCriteria(crit);
		sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
		sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		return dObject;
	}

	/**
	 * Runs only when the passed object already holds Queue_Technician rows. All of the
	 * technician's memberships are deleted in the database at once, and the new rows are only
	 * added to dobj, so they last only if the caller writes dobj afterwards.
	 */
	public DataObject updateQueuesOfTech(DataObject dobj, Long technicianID, String[] queues) throws Exception {

		if (dobj.containsTable("Queue_Technician")) {
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), technicianID, QueryConstants.EQUAL));
			addQueuesToTech(dobj, technicianID, queues);
		}
		return dobj;
	}

	/**
	 * The mirror of addTechsToQDO: one Queue_Technician row per group id string for a single
	 * technician, added to the caller's object only.
	 */
	public DataObject addQueuesToTech(DataObject dObject, Long technicianID, String[] queues) throws Exception {
		for (int i = 0; i < queues.length; i++) {
			Row techRow = new Row("Queue_Technician");
			techRow.set("TECHNICIANID", technicianID);
			techRow.set("QUEUEID", new Long(queues[i]));
			dObject.addRow(techRow);
		}
		return dObject;
	}

	/**
	 * The current group is read before the row is deleted, so the history can record it as the
	 * previous value with no current value. No history is written when the request had no group.
	 */
	public void deleteRequestFromQueue(Long workorderID, Long loggedUserID, boolean addHistory, String causeForDeleteFromQueue) throws Exception {

		Criteria criteria = new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), workorderID, QueryConstants.EQUAL);
		DataObject dObject = DataAccessUtil.getInstance().get("WorkOrder_Queue", criteria);
		Long qID = null;
		if (dObject.containsTable("WorkOrder_Queue")) {
			qID = (Long) dObject.getFirstValue("WorkOrder_Queue", "QUEUEID");
		}
		ResourcesUtil.getInstance().delete(criteria);
		if (addHistory) {
			if (qID != null) {
				addQueueHistory(workorderID, qID.toString(), null, loggedUserID, causeForDeleteFromQueue);
			}
		}
	}

	/**
	 * Add Request into Queue of the WorkOrder. Currently supports adding of Queues one at a time.
	 * A queue id of 0 removes the request from its queue.
	 * 
	 * @param workorderID
	 * @param queueID
	 * @param loggedUserID
	 * @param addHistory
	 * @param causeForDeleteFromQueue
	 * @throws Exception
	 */
	public void addRequestIntoQueue(Long workorderID, Long queueID, Long loggedUserID, boolean addHistory, String causeForDeleteFromQueue) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderID, QueryConstants.EQUAL);
		DataObject dObject = ResourcesUtil.getInstance().getForPersonality("WorkOrder", criteria);
		Long oldqID = null;
		if (dObject.containsTable("WorkOrder_Queue")) {
			oldqID = (Long) dObject.getFirstValue("WorkOrder_Queue", "QUEUEID");
			// Case one: the request has a group and a different, non-zero id is asked for. The row
			// is moved, the escalation flag is cleared and the creation time is reset. For
			// example, moving from group 5 to group 7 records a history change from "5" to "7".
			// Asking for the same id changes nothing.
			if (queueID != null && !queueID.equals(new Long(0)) && !oldqID.equals(queueID)) {
				dObject.set("WorkOrder_Queue", "QUEUEID", queueID);
				dObject.set("WorkOrder_Queue", "ISESCALATED", new Boolean(false));
				long time = System.currentTimeMillis();
				dObject.set("WorkOrder_Queue", "CREATEDTIME", new Long(time));
				if (addHistory) {
					addQueueHistory(workorderID, oldqID.toString(), queueID.toString(), loggedUserID, causeForDeleteFromQueue);
				}
			} else if (queueID != null && queueID.equals(new Long(0))) {
				deleteRequestFromQueue(workorderID, loggedUserID, true, causeForDeleteFromQueue);
			}
		} else {
			// Case three: the request has no group, and a non-zero id adds a new membership row.
			if (queueID != null && !queueID.equals(new Long(0))) {
				Row qRow = new Row("WorkOrder_Queue");
				qRow.set("WORKORDERID", workorderID);
				qRow.set("QUEUEID", queueID);
				long time = System.currentTimeMillis();
				qRow.set("CREATEDTIME", new Long(time));
				dObject.addRow(qRow);
				if (addHistory) {
					addQueueHistory(workorderID, null, queueID.toString(), loggedUserID, causeForDeleteFromQueue);
				}
			}
		}
		DataObject updatedDO = ResourcesUtil.getInstance().update(dObject);
		// The group notification goes out whenever the updated object still holds a membership
		// row, including when the group did not change.
		if (updatedDO.containsTable("WorkOrder_Queue")) {
			checkAndSendQNotification(workorderID);
		}
	}

	/**
	 * Writes one WorkOrderHistory row and one WorkOrderHistoryDiff row for the QUEUEID column. The
	 * diff row is linked through the HISTORYID value that the history row holds when the diff row
	 * is built, and both rows go to the database in one add call. A null previous or current id
	 * marks joining or leaving a group.
	 */
	public DataObject addQueueHistory(Long workorderID, String previousQId, String currentQId, Long loggedUserID, String causeForDeleteFromQueue) throws Exception {

		DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
		Row qhistoryRow = new Row("WorkOrderHistory");
		qhistoryRow.set("WORKORDERID", new Long(workorderID.longValue()));
		qhistoryRow.set("OPERATIONOWNERID", loggedUserID);
		qhistoryRow.set("OPERATION", "UPDATE");
		qhistoryRow.set("DESCRIPTION", causeForDeleteFromQueue);
		qhistoryRow.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
		historyDO.addRow(qhistoryRow);
		Row diffQRow = new Row("WorkOrderHistoryDiff");
		diffQRow.set("HISTORYID", qhistoryRow.get("HISTORYID"));
		diffQRow.set("COLUMNNAME", "QUEUEID");
		diffQRow.set("CURRENT_VALUE", currentQId);
		diffQRow.set("PREV_VALUE", previousQId);
		historyDO.addRow(diffQRow);
		return ResourcesUtil.getInstance().add(historyDO);
	}

	/**
	 * This method is used to send notification to queue technicians.
	 * 
	 * @param workOrderID
	 * @throws Exception
	 */
	public void checkAndSendQNotification(Long workOrderID) throws Exception {
		// The setting is read before the filter is checked, but mail is queued only when the
		// filter lets the request through and the setting is on.
		boolean notify = NotificationStringParser.getInstance().isNotificationEnabled("EMail_Tech_On_ReqAddToQ");
		DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(workOrderID);
		boolean filter = HdServiceDeskUtil.getInstance().checkNotificationFilter(woDO);
		if (!filter) {
			logger.log(Level.INFO, " Notify Filter condition matched. Hence not sending the queue notification for request ID {0}", workOrderID.toString());
			return;
		}
		if (notify) {
			QueueUtil.getInstance().notifyQueueTechnicians(workOrderID, "QueueReqTechNotify_E-Mail");
		}
	}

	/**
	 * This method will be used to send notification to the queue technicians when edit request is activated
	 *
	 * @param workOrderID
	 * @throws Exception
	 */
	public void checkAndSendQEditNotification(Long workOrderID) throws Exception {

		checkAndSendQEditNotification(workOrderID, null);
	}

	/**
	 * The same checks as checkAndSendQNotification but for edits, under a different setting. The
	 * operation detail is passed on to be put before the mail body.
	 */
	public void checkAndSendQEditNotification(Long workOrderID, String operationDetail) throws Exception {
		boolean notify = NotificationStringParser.getInstance().isNotificationEnabled("EMail_Tech_On_ReqEditToQ");
		DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(workOrderID);
		boolean filter = HdServiceDeskUtil.getInstance().checkNotificationFilter(woDO);
		if (!filter) {
			logger.log(Level.INFO, " Notify Filter condition matched. Hence not sending the queue notification for request ID {0}", workOrderID.toString());
			return;
		}
		if (notify) {
			QueueUtil.getInstance().notifyQueueTechnicians(workOrderID, "EditQueueReqTechNotify_E-Mail", operationDetail);
		}
	}

	/**
	 * Returns the ids of every group whose name equals the given name, over all sites and
	 * including deleted groups, so one name can give several ids.
	 */
	public ArrayList getQueuesOfName(String queueName) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
		sql.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
		Criteria c = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), queueName, QueryConstants.EQUAL);
		sql.setCriteria(c);
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		Iterator itr = dob.getRows("QueueDefinition");
		ArrayList arrayList = new ArrayList();
		while (itr.hasNext()) {
			arrayList.add(((Row) itr.next()).get("QUEUEID"));
		}
		return arrayList;
	}

	/**
	 * Returns the id of the group with this name in the site as text. A lookup failure is logged
	 * and gives "-1"; a null lookup result gives "null", since String.valueOf is applied to the
	 * object.
	 */
	public String getQueueID(String queueName, Long siteID) {
		Object queueID = "-1";
		try {
			String tableName = "QueueDefinition";
			// A non-null site id is replaced by the site it refers to before matching.
			if (siteID != null && !siteID.equals("") && !siteID.equals("0")) {
				siteID = AdminOperationalUtil.getInstance().getReferedSiteID(siteID, 4);
			}
			Criteria c1 = new Criteria(new Column(tableName, "QUEUENAME"), queueName, QueryConstants.LIKE, false);
			Criteria c2 = new Criteria(new Column(tableName, "SITEID"), siteID, QueryConstants.EQUAL);
			c1 = c1.and(c2);
			queueID = DBUtilities.getInstance().getResultObject(tableName, c1, "QUEUEID");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception when getting queue id for queue name " + queueName, e);
		}
		return String.valueOf(queueID);
	}

	/**
	 * Writes the group-to-technicians map under the "group" prefix; the two methods below write
	 * the site-to-groups and site-to-technicians maps the same way.
	 */
	public Long getQueueTechJSCacheTimestamp() throws Exception {
		return getLocalCacheTimestamp("group", "QUEUE_TECH_TABLES_CACHE_TIMESTAMP", QUEUE_TECH_TABLES, "Queue_Technician", Column.getColumn("Queue_Technician", "QUEUEID"), Column.getColumn("Queue_Technician", "TECHNICIANID"), queueTechCacheFile);
	}

	public Long getSiteQueueJSCacheTimestamp() throws Exception {
		return getLocalCacheTimestamp("site", "SITE_QUEUE_TABLES_CACHE_TIMESTAMP", SITE_QUEUE_TABLES, "QueueDefinition", Column.getColumn("QueueDefinition", "SITEID"), Column.getColumn("QueueDefinition", "QUEUEID"), siteQueueCacheFile);
	}
	public Long getSiteTechJSCacheTimestamp() throws Exception {
		return getLocalCacheTimestamp("siteTechs", "SITE_TECH_TABLES_CACHE_TIMESTAMP", SITE_TECH_TABLES, "UserSiteMapping", Column.getColumn("UserSiteMapping", "SITEID"), Column.getColumn("UserSiteMapping", "USERID"), siteTechCacheFile);
	}

	/**
	 * Writes a script file with one array per key, then caches the time of writing. While the
	 * cached timestamp stays, later calls return it and skip the query. A miss is checked again
	 * under a lock on the class, which all three files share. The timestamp is cached only after
	 * the file is fully written, so a failure leaves no timestamp and the next call writes the
	 * file again.
	 */
	public Long getLocalCacheTimestamp(String entity, String cacheKey, List<String> cacheTables, String table, Column idColumn, Column arrayColumn, File cacheFile) throws Exception {
		Long timestamp = (Long) CacheUtil.getFromCache(cacheKey, cacheTables, false);

		if (timestamp == null) {
		synchronized (QueueUtil.class) {
		timestamp = (Long) CacheUtil.getFromCache(cacheKey, cacheTables, false);
		if (timestamp == null) {
			SelectQuery query = new SelectQueryImpl(Table.getTable(table));
			query.addSelectColumn(idColumn);
			query.addSelectColumn(arrayColumn);
			// Sorting by the key column puts each key's rows next to each other, which the
			// grouping loop below relies on; unsorted rows would split one key into several
			// entries.
			query.addSortColumn(new SortColumn(idColumn, true));

			Connection connection = null;
			DataSet data = null;
			FileWriter writer = null;

			try {

				// FileWriter truncates the file, so each run replaces the old content rather than
				// appending to it.
				cacheFile.createNewFile();
				writer = new FileWriter(cacheFile);

				connection = DBUtilities.getInstance().getConnection("Client JS " + entity);
				data = RelationalAPI.getInstance().executeQuery(query, connection);

				// The starting prevId only fills the key of the one entry written when there are
				// no rows; then the loop is skipped and an empty array is written.
				long prevId = -100;
				boolean first = true;
				StringBuilder cacheStr = new StringBuilder(" ");

				while (data.next()) {
					long keyId = 0;
					try {
						keyId = (Long) data.getValue(idColumn.getColumnName());
					} catch (Exception e) {
						// A null key, which fails to unbox, is read as key 0, so rows without a
						// site land under key 0.
						keyId = 0;
					}
					long arrayId = (Long) data.getValue(arrayColumn.getColumnName());

					// When the key changes, the finished entry for the previous key is written
					// first; the first flag skips this on the first row, since nothing has been
					// gathered yet.
					if (keyId != prevId) {
						if (!first) {
							writer.write("parent[\"" + entity + "_");
							writer.write(String.valueOf(prevId));
							writer.write("\"] = new Array(");
							writer.write(cacheStr.substring(0, cacheStr.length() - 1));
							writer.write(");");
						}
						// Every array begins with -1. For example, rows (1,10), (1,11), (2,12)
						// with entity "group" write parent["group_1"] = new Array(-1,10,11); and
						// then parent["group_2"] = new Array(-1,12);
						cacheStr = new StringBuilder("-1,");

						prevId = keyId;
						first = false;
					}
					cacheStr.append(arrayId);
					cacheStr.append(",");
				}

				// The last key's entry is only written here, after the loop, because no key change
				// follows it.
				writer.write("parent[\"" + entity + "_");
				writer.write(String.valueOf(prevId));
				writer.write("\"] = new Array(");
				// Dropping the last character removes the trailing comma after the last id.
				writer.write(cacheStr.substring(0, cacheStr.length() - 1));
				writer.write(");");

				writer.flush();
			} finally {
				// The connection, result set and writer are released in every case, including when
				// the query or a write throws.
				if (connection != null) {
					DBUtilities.getInstance().closeConnection(connection);
				}
				if (data != null) {
					data.close();
				}

				if (writer != null) {
					writer.close();
				}
			}

			timestamp = System.currentTimeMillis();
			CacheUtil.addToCache(cacheKey, timestamp, cacheTables);
		}
		}
		}

		return timestamp;
	}

	/**
	 * Reads the name of any group by id straight from the database, including deleted groups. A
	 * failure is logged and gives null.
	 */
	public String getQueueName(Long groupId) {
		String queueName = null;
		try {
			Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, QueryConstants.EQUAL);
			queueName = (String) DBUtilities.getInstance().getResultObject("QueueDefinition", crit, "QUEUENAME");
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception occured while Support Group name for the given group {0}.. {1}", new Object[] { groupId, ex });
		}
		return queueName;
	}

	/**
	 * Method used to get the support group name based on the group id and site id. If site id is null, the active groups of all sites are considered.
	 *
	 * @param queueID
	 * @param siteID
	 *            - if site is not used for the product then set as null.
	 * @return queue name of the corresponding group, or "-1" if it is not found.
	 * @throws Exception
	 */
	public String getQueueName(Long queueID, Long siteID) throws Exception{
		// A null site becomes -1, so the name is looked up among the active groups of every site.
		if(siteID == null){
			siteID = -1l;
		}
		String queueName = "-1";
		Hashtable allQueue = getAllQueues(siteID);
		if(queueID!=null && allQueue.containsKey(queueID)){
			queueName = (String) allQueue.get(queueID);
		}
		return queueName;
	}

	/**
	 * Caches the ids of groups not deleted under ALL_ACTIVE_QUEUES, tied to QueueDefinition, and
	 * reloads them from the database on a miss.
	 */
	public ArrayList getActiveQueueIdsFromCache() throws Exception {

		ArrayList activeQueueIds = (ArrayList) CacheUtil.getFromCache("ALL_ACTIVE_QUEUES");

		if (activeQueueIds == null) {
			activeQueueIds = new ArrayList();
			Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
			DataObject dob = DataAccessUtil.getInstance().get("QueueDefinition", crit);
			Iterator itr = dob.get("QueueDefinition", "QUEUEID");
			while (itr.hasNext()) {
				activeQueueIds.add((Long) itr.next());
			}
			List tableNames = new ArrayList();
			tableNames.add("QueueDefinition");
			CacheUtil.addToCache("ALL_ACTIVE_QUEUES", activeQueueIds, tableNames);
		}

		return activeQueueIds;
	}

	/**
	 * Any failure while reading the id list is logged and reported as not active.
	 */
	public boolean isActiveGroup(Long queueId) {
		boolean isActiveGroup = false;
		try {
			ArrayList activequeueIds = getActiveQueueIdsFromCache();
			isActiveGroup = activequeueIds.contains(queueId);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occured while checking support group is Avtive group or not.. {0}", e);
		}
		return isActiveGroup;
	}

	/**
	 * Clears the deleted group from seven table and column pairs; TaskTemplateDetails is cleared
	 * twice, through two different columns. Each reset catches its own failure, so one failing
	 * table does not stop the rest.
	 */
	public void handleGroupDeletion(Long queueid) {
		resetGroupField(queueid, "ChangeTplt_DefaultValues", "GROUPID");
		resetGroupField(queueid, "RequestTemplate_Fields", "GROUPID");
		resetGroupField(queueid, "Rule_WOStates", "QUEUEID");
		resetGroupField(queueid, "SLA_WOStates", "QUEUEID");
		resetGroupField(queueid, "SWorkOrderStates", "QUEUEID");
		resetGroupField(queueid, "TaskTemplateDetails", "GROUPID");
		resetGroupField(queueid, "TaskTemplateDetails", "MARKEDGROUP");
	}

	/**
	 * Fetches the rows that reference the group, sets the column to null in that data object and
	 * writes it back. With no such rows, nothing is written, and errors are logged, not thrown.
	 */
	public void resetGroupField(Long queueid, String tableName, String columnName) {
		try {
			Criteria criteria1 = new Criteria(Column.getColumn(tableName, columnName), queueid, QueryConstants.EQUAL);
			DataObject dob = DataAccessUtil.getInstance().get(tableName, criteria1);
			if (dob.containsTable(tableName)) {
				dob.set(tableName, columnName, null);
				ResourcesUtil.getInstance().update(dob);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception occured while resetting the admin configuration for deleted group...: tablename: {0}  #### {1} ", new Object[] { tableName, ex });
		}
	}

	/**
	 * The entity's group must be an active group of its site (SITE_GROUP_MISMATCH otherwise): on
	 * add, and on an update that changes the site or the group. No group, no check.
	 */
	public void validateSG(Map<String, FieldDiff> diff, EntityBeanObject bean, EntityOperation operation) throws Exception {
		// An update whose diff touches neither site nor group skips the check; an add, or an
		// update with no diff, always runs it.
		if (operation == EntityOperation.UPDATE && diff != null && !diff.containsKey("site") && !diff.containsKey("group")) {
			return;
		}
		JSONObject groupJSON = bean.optJSONObject("group");
		if (groupJSON == null) {
			return;
		}
		JSONObject siteJSON = bean.optJSONObject("site");
		Long siteId = siteJSON == null || !siteJSON.has("id") ? null : siteJSON.getLong("id");
		Long groupId = validateAndGetGroupIdForWorkOrderAPI(groupJSON, siteId, null);
		// The default of optLong is the resolved id, so JSON that names only the group passes
		// whenever the name resolves. An id that resolves to another group, or to none, raises the
		// mismatch.
		if (groupId == null || !groupId.equals(groupJSON.optLong("id", groupId))) {
			throw new SDPAPIException(APICodes.CodeEnum.SITE_GROUP_MISMATCH.getCode());
		}
	}

	/**
	 * Resolves the group to an active group of the referred site. The id is tried first; if that
	 * fails, the name is tried; and if that fails, a name equal to the current group's name (case
	 * ignored, deleted groups included) keeps the current group. Unlike
	 * validateAndGetGroupIdForAPI, a given id that does not resolve still falls through to the
	 * name.
	 */
	public Long validateAndGetGroupIdForWorkOrderAPI(JSONObject groupJSON, Long siteId, Long currentGroupId) throws Exception {

		Long groupId = groupJSON.optLong("id", -1);
		String groupName = groupJSON.optString("name", null);

		siteId = ServiceDeskUtil.getInstance().getReferedSiteID(siteId, 4);

		Long groupIdToReturn = null;

		if (!groupId.equals(-1l)) {
			DataObject activeQueueDO = getAllQueuesDO(siteId); // SiteConfigSettings handled in getAllQueuesDO()
			Criteria cr = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, QueryConstants.EQUAL);
			Row row = activeQueueDO.getRow("QueueDefinition", cr);
			if (row != null) {
				groupIdToReturn = groupId;
			}
		}
		if (groupIdToReturn == null && groupName != null) {
			DataObject activeQueueDO = getAllQueuesDO(siteId); // SiteConfigSettings handled in getAllQueuesDO()
			Criteria cr = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), groupName, QueryConstants.EQUAL, false);
			Row row = activeQueueDO.getRow("QueueDefinition", cr);
			if (row != null) {
				groupIdToReturn = (Long) row.get("QUEUEID");
			}
			if (groupIdToReturn == null && currentGroupId != null) {
				DataObject allQueueDO = getAllQueuesDO(siteId, false); // SiteConfigSettings handled in getAllQueuesDO()
				cr = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), currentGroupId, QueryConstants.EQUAL);
				row = allQueueDO.getRow("QueueDefinition", cr);
				if (row != null) {
					String currentGroupName = (String) row.get("QUEUENAME");
					// A request may keep its current group by name even after the group is
					// deleted, since the names are compared among all groups.
					if (groupName.equalsIgnoreCase(currentGroupName)) { 
						groupIdToReturn = currentGroupId;
					}
				}
			}
		}
		return groupIdToReturn;
	}
	
	/**
	 * When an id is given, only the id is used. The current group's id is accepted even if it is
	 * no longer active in the site, while any other id must be an active group of the site. The
	 * name, with the same fallback to the current group, is used only when no id is given.
	 */
	public Long validateAndGetGroupIdForAPI(JSONObject groupJSON, Long siteId, Long currentGroupId) throws Exception {

		Long groupId = groupJSON.optLong("id", -1);
		String groupName = groupJSON.optString("name", null);

		siteId = ServiceDeskUtil.getInstance().getReferedSiteID(siteId, 4);

		Long groupIdToReturn = null;

		if (!groupId.equals(-1l)) {
			
			if(groupId.equals(currentGroupId)) {
				groupIdToReturn = currentGroupId;
			}
			
			DataObject activeQueueDO = getAllQueuesDO(siteId); // SiteConfigSettings handled in getAllQueuesDO()
			Criteria cr = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, QueryConstants.EQUAL);
			Row row = activeQueueDO.getRow("QueueDefinition", cr);
			if (row != null) {
				groupIdToReturn = groupId;
			}
		} 
		else if (groupName != null) {
			DataObject activeQueueDO = getAllQueuesDO(siteId); // SiteConfigSettings handled in getAllQueuesDO()
			Criteria cr = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), groupName, QueryConstants.EQUAL, false);
			Row row = activeQueueDO.getRow("QueueDefinition", cr);
			if (row != null) {
				groupIdToReturn = (Long) row.get("QUEUEID");
			}
			if (groupIdToReturn == null && currentGroupId != null) {
				DataObject allQueueDO = getAllQueuesDO(siteId, false); // SiteConfigSettings handled in getAllQueuesDO()
				cr = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), currentGroupId, QueryConstants.EQUAL);
				row = allQueueDO.getRow("QueueDefinition", cr);
				if (row != null) {
					String currentGroupName = (String) row.get("QUEUENAME");
					if (groupName.equalsIgnoreCase(currentGroupName)) { 
						groupIdToReturn = currentGroupId;
					}
				}
			}
		}
		return groupIdToReturn;
	}

	/**
	 * Returns an object with id and name for the group, or null when the id is null or not found.
	 * A selectAll of true searches all groups including deleted ones; false searches only active
	 * groups.
	 */
	public JSONObject getTrimmedSupportGroupForAPI(Long groupId, Boolean selectAll) throws Exception {

		JSONObject groupJSON = null;
		if (groupId != null) {
			// If selectall is false we need only active groups so fetching allgroups from cache
			DataObject allGroupsDO = getAllQueuesDOFromCache(!selectAll);
			Criteria cr = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, QueryConstants.EQUAL);
			String groupName = (String) allGroupsDO.getValue("QueueDefinition", "QUEUENAME", cr);

			if (groupName != null) {
				groupJSON = new JSONObject().put("id", groupId).put("name", groupName);
			}
		}

		return groupJSON;
	}

	/**
	 * The group that the JSON names (its id, else its name) among the active groups the user may
	 * pick: those of no site or of one of his sites for the site module (any site for a null
	 * module). The current group is kept when the JSON names its id. Null when none fits.
	 */
	public Long validateAndGetGroupId(JSONObject groupJSON, Long currentGroupId, Long userId, String siteModule) throws Exception {
		// An id equal to the current group's id returns at once, with no other check. Otherwise
		// the id takes precedence over the name, and neither gives null.
		Long groupId = groupJSON.optLong("id", -1);
		String groupName = groupJSON.optString("name", null);
		if (groupId.equals(currentGroupId)) {
			return currentGroupId;
		}
		Criteria cr = !groupId.equals(-1l) ? new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, QueryConstants.EQUAL)
				: groupName != null ? new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), groupName, QueryConstants.EQUAL, false) : null;
		if (cr == null) {
			return null;
		}
		Map userSites = siteModule == null ? null : ServiceDeskUtil.getInstance().getUserSites(userId, siteModule);
		// Active groups of every site are scanned in name order, and the first one whose site is
		// empty or among the user's sites wins. For example, if "Network" exists in sites A and B
		// and the user only has B, B's group is returned.
		Iterator rows = getAllQueuesDO(-1l).getRows("QueueDefinition", cr);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			Object siteId = row.get("SITEID");
			if (userSites == null || siteId == null || userSites.containsKey(siteId)) {
				return (Long) row.get("QUEUEID");
			}
		}
		return null;
	}

	/** Whether the signed-in user works in the group's site (a group of no site is everyone's). */
	public boolean isUserAllowed(Long groupId) throws Exception {
		Long siteId = HdServiceDeskUtil.getInstance().getSiteForGroup(groupId);
		// The user's sites are read without a site module here, unlike validateAndGetGroupId.
		return siteId == null || ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId()).containsKey(siteId);
	}

	/**
	 * For a user restricted to his sites, the groups of no site or of his sites; null (no
	 * restriction) for the others.
	 */
	public Criteria getSiteCriteria() throws Exception {
		if (!ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			return null;
		}
		// The user's site ids are the keys of the site map, and the groups with no site are added
		// with an or condition.
		Object[] siteIds = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId()).keySet().toArray();
		return new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteIds, QueryConstants.IN).or(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, QueryConstants.EQUAL));
	}

	/** A deleted group's references in templates, rules and SLA states are cleared. */
	public void handleOnDeleteSetNull(Long queueid) {
		handleGroupDeletion(queueid);
	}

	/** A deleted group's technicians, mail addresses, role associations and escalations (with whom they notify) go with it. */
	public void handleOnDeleteCascade(Long queueid) throws Exception {
		// The escalate-to ids are gathered before the QueueEscalation rows are deleted below,
		// since they can no longer be found afterwards. The EscalateToMediator rows that point to
		// those ids are removed first.
		DataObject escalations = DataAccessUtil.getInstance().get("QueueEscalation", new Criteria(Column.getColumn("QueueEscalation", "QUEUEID"), queueid, QueryConstants.EQUAL));
		List<Object> escalateToIds = new ArrayList<>();
		for (Iterator rows = escalations.getRows("QueueEscalation"); rows.hasNext();) {
			escalateToIds.add(((Row) rows.next()).get("ESCALATETOID"));
		}
		if (!escalateToIds.isEmpty()) {
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("EscalateToMediator", "ESCALATETOID"), escalateToIds.toArray(), QueryConstants.IN));
		}
		// The group's memberships, mail addresses, escalations and role mappings are then deleted
		// by QUEUEID, one table at a time.
		for (String tableName : new String[] { "Queue_Technician", "Queue_Email", "QueueEscalation", "GroupRoleToUserMapping" }) {
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn(tableName, "QUEUEID"), queueid, QueryConstants.EQUAL));
		}
	}
}
