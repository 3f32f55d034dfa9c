/*
 * Manages integration keys stored in the IntegrationKeyDefinition table. It looks up a key's owner
 * and roles from cached data objects, reassigns ownership when a technician is deleted or loses
 * their login or SDAdmin role, and notifies the new owner by email and bell notification. Most
 * reads go through getIntegrationKeyCacheDO, which returns a cached data object holding
 * IntegrationKeyDefinition and IntegrationKeyRoles rows. Ownership changes act on the helpdesk
 * held in MDHThreadLocal, so the public reassign methods set each of a user's portals in turn and
 * restore the caller's helpdesk in a finally block. Emails are queued as a mail job while the job
 * scheduler runs and are sent directly otherwise; after that step the bell notification row is
 * written.
 */
package com.calvodex.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.IntegrationKeyEntityHandler;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationKeyUtil {

	/**
	 * Assigned only inside getInstance, so it is non-null for any instance obtained through that
	 * method.
	 */
	private static Logger logger;
	/**
	 * Lazily created singleton; the constructor is private, so getInstance is the only way in.
	 */
	private static IntegrationKeyUtil instance = null;
	/**
	 * Key under which the integration key data object is looked up in the SDP cache repository.
	 */
	private static final String INTEGRATION_KEY_DO = "INTEGRATION_KEY_DO";
	/**
	 * Common-cache key for the AaaImpliedRole rows joined to AaaRole, registered against both of
	 * those tables.
	 */
	private static final String INTEGRATION_KEY_IMPLIED_ROLES_DO = "INTEGRATION_KEY_IMPLIED_ROLES_DO";
	/**
	 * Cache key for the AaaLogin rows of every key owner, registered against
	 * IntegrationKeyDefinition and AaaLogin.
	 */
	private static final String INTEGRATION_KEY_OWNER_LOGIN_DO = "INTEGRATION_KEY_OWNER_LOGIN_DO";

	private IntegrationKeyUtil() {}

	/**
	 * Synchronized so that concurrent first calls create a single instance and set the logger
	 * once.
	 */
	public static synchronized IntegrationKeyUtil getInstance() throws Exception {
		if (instance == null) {
			instance = new IntegrationKeyUtil();
			logger = Logger.getLogger(IntegrationKeyUtil.class.getName());
		}
		return instance;
	}

	/**
	 * On a cache miss the integration_key entity handler's getFromCache supplies the data object,
	 * which is returned as is; this method itself stores nothing.
	 */
	public DataObject getIntegrationKeyCacheDO() throws Exception {
		Object cacheRepositoryObj = CacheManager.getCacheRepository();
		SDPCacheRepositoryImpl cacheRepository = null;
		if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
			cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
		}
		DataObject cachedDO = (DataObject) cacheRepository.getFromCache(INTEGRATION_KEY_DO);
		if (cachedDO == null) {
			IntegrationKeyEntityHandler handler = (IntegrationKeyEntityHandler) Entity.getByName("integration_key").getHandlerInstance();
			cachedDO = handler.getFromCache();
		}
		return cachedDO;
	}

	/**
	 * Scans every cached definition row, decrypting each stored key until one equals the plain key
	 * given. The result holds that one definition row, with the plain key written into it, merged
	 * with the owner's AaaLogin rows. It returns null on asset builds, when nothing matches, when
	 * no matching owner has a login row, or when any step throws.
	 */
	public DataObject getIntegrationKeyInfo(String integrationKey) {
		DataObject dObject = null;
		try {
            if(!MDHSettings.getInstance().isAssetBuild()) {
			DataObject cachedDO = getIntegrationKeyCacheDO();
			if (cachedDO != null && cachedDO.containsTable("IntegrationKeyDefinition")) {
				Row rowObj = null;
				Long technicianID = null;
				String key = null;
				Iterator<?> it = cachedDO.getRows("IntegrationKeyDefinition");
				while (it.hasNext()) {
					rowObj = (Row) it.next();
					// Stored keys are encrypted, so the match needs a decrypt per row and the cost
					// grows with the number of keys.
					key = CryptoUtil.decrypt(rowObj.getString("INTEGRATIONKEY"));
					if (integrationKey.equals(key)) {
						technicianID = rowObj.getLong("TECHNICIANID");
						DataObject loginDO = getLoginDOForIntegrationKeyOwner(technicianID);
						// An owner without an AaaLogin row does not end the loop, so a later row
						// holding the same key can still match.
						if (loginDO.containsTable("AaaLogin")) {
							ArrayList<String> tableList = new ArrayList<>();
							tableList.add("IntegrationKeyDefinition");
							// Narrows the cached data to this one definition row before the plain
							// key is written in and the owner's login rows are merged.
							dObject = cachedDO.getDataObject(tableList, rowObj);
							dObject.getFirstRow("IntegrationKeyDefinition").set("INTEGRATIONKEY", key);		//No I18N
							dObject.merge(loginDO);
							break;
						}
					}
				}
			}
            }
		} catch (Exception e) {
			// Failures are only printed, so the caller gets null, the same as for no match.
			e.printStackTrace();
		}
		return dObject;
	}

	/**
	 * This method reassigns Integration Key ownership of a technician to other
	 * technician in all ESM portal.
	 *
	 * @param userID
	 * @throws Exception
	 */
	public void changeIntegrationKeyOwnership(Long userID, boolean isDeleteFromApp) throws Exception {
		// With isDeleteFromApp set, every portal of the user is checked before anything changes.
		// If the user owns an MDH portal, or their email equals the configured EmailID value, no
		// portal is reassigned. Otherwise the keys are reassigned in each portal. Without the
		// flag, only the helpdesk already in the thread local is handled.
		if (isDeleteFromApp) {
			Map<Long, String> portals = MDHSettings.getInstance().getAvailablePortals(userID);
			if (portals.size() > 0) {
				Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
				boolean isError = false;
				try {
					String userEmailID = ServiceDeskUtil.getInstance().getUserEMailID(userID);
					String zrEmailId = ConfigurationInterface.getConfigDetails("EmailID");
					for (Long portalID : portals.keySet()) {
						// The portal-owner check and the private overload both read the helpdesk
						// from the thread local, so it must be set before each pass.
						MDHThreadLocal.setHelpdeskId(portalID);
						if (MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isPortalOwner(userID)) {
							isError = true;
							logger.log(Level.INFO, "changeIntegrationKeyOwnership ::: userID : [" + userID + "] is portal owner in HELPDESKID : " + portalID);
							break;
						} else if (userEmailID != null && zrEmailId != null && userEmailID.equalsIgnoreCase(zrEmailId)) {
							isError = true;
							logger.log(Level.INFO, "changeIntegrationKeyOwnership ::: userID : [" + userID + "] :: User email is configured in zoho reports in HELPDESKID : " + portalID);
							break;
						}
					}
					if (!isError) {
						// Reassignment starts only after the check passed for every portal. An
						// exception in one portal ends the loop and leaves earlier portals already
						// changed.
						for (Long helpdeskID : portals.keySet()) {
							MDHThreadLocal.setHelpdeskId(helpdeskID);
							changeIntegrationKeyOwnership(userID);
						}
					}
				} catch (Exception e) {
					throw e;
				} finally {
					// Restores the caller's helpdesk even on error, including when it was null.
					MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
				}
			}
		} else {
			changeIntegrationKeyOwnership(userID);
		}
	}

	/**
	 * Moves every key owned by userID in the current helpdesk to one new owner. The order of
	 * choice is: the logged-in user if they hold SDAdmin; otherwise, when outgoing mail is
	 * configured, the first portal owner other than userID who has an email; otherwise the first
	 * portal owner. Example: userID 5, owners [7, 12], mail configured, only 12 has an email, so
	 * 12 is chosen; with mail not configured, 7 is chosen. Nothing happens without a helpdesk, for
	 * non-technicians, when the user owns no keys, or when there is no candidate.
	 */
	private void changeIntegrationKeyOwnership(Long userID) throws Exception {
		Long helpdeskID = MDHThreadLocal.getHelpdesk();
		logger.log(Level.INFO, "Inside of changeIntegrationKeyOwnership Method ::: userID : " + userID + ", HELPDESKID : " + helpdeskID);		//No I18N
		if (helpdeskID != null && userID != null && MDHUsers.getInstance().isPortalTechnician(userID)) {
			// Filters the cached data, not the table, so the rows found are whatever the cache
			// currently holds.
			DataObject dObject = getIntegrationKeyCacheDO().getDataObject("IntegrationKeyDefinition", new Criteria(Column.getColumn("IntegrationKeyDefinition", "TECHNICIANID"), userID, QueryConstants.EQUAL));
			if (dObject.containsTable("IntegrationKeyDefinition")) {
				Long ownedUserID = null;
				Long loggedInUserID = MDHThreadLocal.getUserId();
				// A logged-in SDAdmin takes priority over every portal owner.
				if (loggedInUserID != null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", loggedInUserID)) {
					ownedUserID = loggedInUserID;
				} else {
					List<Long> portalOwnerIDs = MDHSettings.getInstance().getHelpdeskOwnerIds(helpdeskID);
					if (portalOwnerIDs.size() > 0) {
						if (ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
							for (Long ownerID : portalOwnerIDs) {
								if (!userID.equals(ownerID) && ServiceDeskUtil.getInstance().getUserEMailID(ownerID) != null) {
									ownedUserID = ownerID;
									break;
								}
							}
						}
						if (ownedUserID == null) {
							ownedUserID = portalOwnerIDs.get(0);
						}
					}
				}
				if (ownedUserID != null) {
					logger.log(Level.INFO, "###USERID ::: " + userID);
					// Sized to the row count and filled in iteration order, so every slot is set
					// before the IN update below.
					Long[] integrationIDs = new Long[dObject.size("IntegrationKeyDefinition")];
					Long integrationKeyID = null;
					int i = 0;
					Row rowObj = null;
					Iterator<?> it = dObject.getRows("IntegrationKeyDefinition");
					while (it.hasNext()) {
						rowObj = (Row) it.next();
						integrationKeyID = rowObj.getLong("ID");
						logger.log(Level.INFO, "###INTEGRATIONKEYID ::: " + integrationKeyID);
						integrationIDs[i] = integrationKeyID;
						i++;
					}
					updateOwnership(ownedUserID, integrationIDs);
					// One notification covers the whole batch and carries only the first key's ID.
					// It goes out without name, key or validity, because auto-assign messages do
					// not use them.
					sendIntegrationKeyNotifications("auto_assign", integrationIDs[0], ownedUserID);
					// Writes one system log entry per moved key, after the update, naming both the
					// old and the new owner.
					Iterator<?> it1 = dObject.getRows("IntegrationKeyDefinition");
					while (it1.hasNext()) {
						rowObj = (Row) it1.next();
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "integration_key", "Since \"" + ServiceDeskUtil.getInstance().getUserName(userID) + "\" got removed/deleted, their integration key " + rowObj.getString("NAME") + " is assigned to \"" + ServiceDeskUtil.getInstance().getUserName(ownedUserID) + "\" automatically.", "", 2, 2); //No I18N
					}
				}
			}
		}
	}

	/**
	 * Sends the integration key notifications without key name, key and validity.
	 */
	public void sendIntegrationKeyNotifications(String action, Long integrationID, Long ownedBy) {
		// Auto-assign callers use this form; the three optional fields reach the job or the email
		// as null.
		sendIntegrationKeyNotifications(action, integrationID, ownedBy, null, null, null);
	}

	/**
	 * E-Mail Notification and Bell Notification of integration Key
	 * 
	 * @param action
	 * @param integrationID
	 * @param ownedBy
	 * @param integKeyName  - But not available in auto assign mode
	 * @param key           - But not available in auto assign mode
	 * @param validity      - But not available in auto assign mode
	 */
	public void sendIntegrationKeyNotifications(String action, Long integrationID, Long ownedBy, String integKeyName, String key, Long validity) {
		// Email needs outgoing mail configured and an address for the owner, and the bell
		// notification is written whether or not email was sent. Exceptions are logged and
		// printed, not rethrown, so callers never fail because of a notification.
		try {
			if (ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
				String emailID = ServiceDeskUtil.getInstance().getUserEMailID(ownedBy);
				if (emailID != null) {
					// When the scheduler is not running, the email is built and sent synchronously
					// on this thread instead.
					if (JobScheduler.isJobSchedulerRunning()) {
						JSONObject jobInputJson = new JSONObject();
						jobInputJson.put("ENTITY_NAME", "integration_key"); //No I18N
						jobInputJson.put("action", action); //No I18N
						jobInputJson.put("ownedBy", ownedBy); //No I18N
						jobInputJson.put("emailId", emailID); //No I18N
						// Null optional fields are left out of the payload; the JSONObject
						// overload treats an absent field as null.
						if (integKeyName != null) {
							jobInputJson.put("name", integKeyName); //No I18N
						}
						if (key != null) {
							jobInputJson.put("key", key); //No I18N
						}
						if (validity != null) {
							jobInputJson.put("validity", validity); //No I18N
						}
						JobInput jobInput = new JobInput(jobInputJson);
						// The field names put here match those read by
						// sendIntegrationKeyEmailNotification(JSONObject).
						JobQueue.addOneTimeJobToQueue(jobInput, null, JobExecutorEnum.MAIL_NOTIFICATION_JOB);
					} else {
						sendIntegrationKeyEmailNotification(action, ownedBy, emailID, integKeyName, key, validity);
					}
				}
			}
			sendIntegrationKeyBellNotification(action, integrationID, ownedBy);
		} catch (Exception e) {
			logger.log(Level.INFO, "Error while sending notification for integration keys while doing \"" + action + "\" operation."); //No I18N
			e.printStackTrace();
		}
	}

	/**
	 * Send Email notification
	 *
	 * @param action
	 * @param ownedBy
	 * @param emailID
	 * @param integKeyName - But not available in auto assign mode
	 * @param key          - But not available in auto assign mode
	 * @param validity     - But not available in auto assign mode
	 * @throws Exception
	 */
	private void sendIntegrationKeyEmailNotification(String action, Long ownedBy, String emailID, String integKeyName, String key, Long validity) throws Exception {
		// Picks the subject and body from resource bundle messages by action, using the variant
		// with the helpdesk name when MDH is set up. An action other than the four handled leaves
		// subject and description null. Errors are logged and printed here rather than thrown.
		try {
			// Values placed in the body are HTML-encoded because the mail goes out as text/html.
			integKeyName = XSSEncoder.getInstance().encodeHTML(integKeyName);
			String ownerName = XSSEncoder.getInstance().encodeHTML(ServiceDeskUtil.getInstance().getUserName(ownedBy));
			// Link to the integration key page of the setup wizard, built from the configured
			// scheme and web URL.
			String url = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/SetUpWizard.do?forwardTo=integrationkey"; //No I18N
			String subject = null;
			String description = null;
			String expiryDate = null;
			String helpdeskName = null;
			if (MDHSettings.getInstance().isMDHSetup()) {
				helpdeskName = XSSEncoder.getInstance().encodeHTML(MDHSettings.getInstance().getHelpdeskName((MDHThreadLocal.getHelpdesk())));
			}
			// validity is in epoch milliseconds and is formatted as day/abbreviated month/year in
			// the JVM's default locale and time zone.
			if (validity != null) {
				expiryDate = new SimpleDateFormat("dd/MMM/yyyy").format(new Date(validity)); //NO I18N
			}
			// The key keeps its first four and last four characters, and word characters between
			// them become x. The substring calls throw for keys shorter than nine characters,
			// which sends control to the catch below.
			if (key != null) {
				//Mask the key
				key = key.substring(0, 4) + key.substring(5, key.length() - 4).replaceAll("\\w", "x") + key.substring(key.length() - 4);
			}
			// Message arguments are positional, so the order owner name, URL, then action-specific
			// values must match the bundle text.
			if ("auto_assign".equals(action)) {
				subject = SDResourceBundle.getI18nMsg("sdp.admin.integration.key.auto.assign.email.notification.subject"); //No I18N
				if (MDHSettings.getInstance().isMDHSetup()) {
					description = SDResourceBundle.getI18nMsg("sdp.admin.integration.key.auto.assign.email.notification.description.for.esm", new Object[] { ownerName, url, helpdeskName }); //No I18N
				} else {
					description = SDResourceBundle.getI18nMsg("sdp.admin.integration.key.auto.assign.email.notification.description.for.nonesm", new Object[] { ownerName, url }); //No I18N
				}
			} else if ("reassign".equals(action)) {
				// The no-argument getUserName supplies the second name used in reassign subject
				// and body.
				String userName = XSSEncoder.getInstance().encodeHTML(ServiceDeskUtil.getInstance().getUserName());
				subject = SDResourceBundle.getI18nMsg("sdp.admin.integration.key.reassign.email.notification.subject", new Object[] { userName }); //No I18N
				if (MDHSettings.getInstance().isMDHSetup()) {
					description = SDResourceBundle.getI18nMsg("sdp.admin.integration.key.reassign.email.notification.description.for.esm", new Object[] { ownerName, url, userName, helpdeskName }); //No I18N
				} else {
					description = SDResourceBundle.getI18nMsg("sdp.admin.integration.key.reassign.email.notification.description.for.nonesm", new Object[] { ownerName, url, userName }); //No I18N
				}
			} else if ("before_expiry".equals(action)) {
				subject = SDResourceBundle.getI18nMsg("sdp.admin.integration.key.before.expired.email.notification.subject"); //No I18N
				if (MDHSettings.getInstance().isMDHSetup()) {
					description = SDResourceBundle.getI18nMsg("sdp.admin.integration.key.before.expired.email.notification.description.for.esm", new Object[] { ownerName, url, integKeyName, key, expiryDate, helpdeskName }); //No I18N
				} else {
					description = SDResourceBundle.getI18nMsg("sdp.admin.integration.key.before.expired.email.notification.description.for.nonesm", new Object[] { ownerName, url, integKeyName, key, expiryDate }); //No I18N
				}
			} else if ("after_expired".equals(action)) {
				subject = SDResourceBundle.getI18nMsg("sdp.admin.integration.key.after.expired.email.notification.subject"); //No I18N
				if (MDHSettings.getInstance().isMDHSetup()) {
					description = SDResourceBundle.getI18nMsg("sdp.admin.integration.key.after.expired.email.notification.description.for.esm", new Object[] { ownerName, url,integKeyName, key, expiryDate, helpdeskName }); //No I18N
				} else {
					description = SDResourceBundle.getI18nMsg("sdp.admin.integration.key.after.expired.email.notification.description.for.nonesm", new Object[] { ownerName, url,integKeyName, key, expiryDate });	//No I18N
				}
			}
			// A notification record is stored only when the mail call returns a message ID.
			String messageId = NotificationFactory.getInstance().sendMailNotification(emailID, subject, description, null, "text/html; charset=utf-8");
			if (messageId != null) {
				NotificationFactory.getInstance().populateNotificationTable(null, ownedBy, subject, description, null, messageId);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Error while sending E-Mail notification for integration keys while doing \"" + action + "\" operation."); //No I18N
			e.printStackTrace();
		}
	}

	/**
	 * Sends the e-mail notification from a queued job input.
	 */
	public void sendIntegrationKeyEmailNotification(JSONObject jobInputObj) throws Exception {
		// action, ownedBy and emailId are required, and getString or getLong throw if they are
		// missing. The other three stay null when absent.
		String action = jobInputObj.getString("action"); //No I18N
		Long ownedBy = jobInputObj.getLong("ownedBy"); //No I18N
		String emailID = jobInputObj.getString("emailId"); //No I18N
		String integKeyName = null;
		if (jobInputObj.has("name")) { //No I18N
			integKeyName = jobInputObj.getString("name"); //No I18N
		}
		String key = null;
		if (jobInputObj.has("key")) { //No I18N
			key = jobInputObj.getString("key"); //No I18N
		}
		Long validity = null;
		if (jobInputObj.has("validity")) { //No I18N
			validity = jobInputObj.getLong("validity"); //No I18N
		}
		sendIntegrationKeyEmailNotification(action, ownedBy, emailID, integKeyName, key, validity);
	}

	/**
	 * Send Bell notification
	 *
	 * @param action
	 * @param integrationID
	 * @param ownedBy
	 * @throws Exception
	 */
	public void sendIntegrationKeyBellNotification(String action, Long integrationID, Long ownedBy) throws Exception {
		// Creates a DynamicNotifications row and a UserNotifications row that points to it for
		// ownedBy, saves both, pushes the result, then refreshes the user notification cache.
		// auto_assign notifications are owned by the system user and all others by the current
		// user. An unmatched action leaves NOTIFY_TYPE unset.
		try {
			DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
			Row notifyRow = new Row("DynamicNotifications");
			notifyRow.set("MODULEID", integrationID);
			notifyRow.set("MODULE", "integration_key");
			notifyRow.set("NOTIFY_TIME", Long.valueOf(System.currentTimeMillis()));
			if ("auto_assign".equals(action)) {
				notifyRow.set("NOTIFY_TYPE", "integration-key-auto-assign");
				notifyRow.set("OWNERID", ServiceDeskUtil.getInstance().getSystemUser());
			} else {
				notifyRow.set("OWNERID", ServiceDeskUtil.getInstance().getUserId());
				if ("reassign".equals(action)) {
					notifyRow.set("NOTIFY_TYPE", "integration-key-reassign");
				} else if ("before_expiry".equals(action)) {
					notifyRow.set("NOTIFY_TYPE", "integration-key-before-expiry");
				} else if ("after_expired".equals(action)) {
					notifyRow.set("NOTIFY_TYPE", "integration-key-after-expired");
				} else if ("role_delete".equals(action)) {
					notifyRow.set("NOTIFY_TYPE", "integration-key-assigned-role-delete");
				}
			}
			dObject.addRow(notifyRow);

			Row users_notifyRow = new Row("UserNotifications");
			// The link value is taken from the unsaved notification row, so both rows must be
			// persisted together by the single add below.
			users_notifyRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID"));
			users_notifyRow.set("USERID", ownedBy);
			users_notifyRow.set("ISREAD", Boolean.valueOf(false));
			dObject.addRow(users_notifyRow);
			// Push and cache update use the data object returned by add, not the one built above.
			dObject = ResourcesUtil.getInstance().add(dObject);
			NotificationActionInvoker.getInstance().pushNotification(dObject);
			if (dObject.containsTable("DynamicNotifications")) {
				NotificationOperationHandler.getInstance().updateUserNotificationsCache(dObject);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Error while sending Bell notification for integration keys while doing \"" + action + "\" operation."); //No I18N
			e.printStackTrace();
		}
	}

	/**
	 * Changes the ownership of an integration key.
	 *
	 * @param ownerID    - New owner's userid
	 * @param entityIDs  - IntegrationKeyDefinition entity ids
	 * @throws Exception
	 */
	public void updateOwnership(Long ownerID, Long[] entityIDs) throws Exception {
		// One UPDATE with an IN criteria sets TECHNICIANID for all given IDs. It sends no
		// notification; callers do that.
		UpdateQuery uQuery = new UpdateQueryImpl("IntegrationKeyDefinition");
		uQuery.setCriteria(new Criteria(Column.getColumn("IntegrationKeyDefinition", "ID"), entityIDs, QueryConstants.IN));
		uQuery.setUpdateColumn("TECHNICIANID", ownerID);
		ResourcesUtil.getInstance().update(uQuery);
	}

	/**
	 * Gets the name of the roles associated to an integration key.
	 *
	 * @param integrationID
	 * @return a java list containing the name of the roles associated to an integration key.
	 * @throws Exception
	 */
	public List<String> getIntegrationKeyRoles(Long integrationID) throws Exception {
		// Collects the names of the key's direct roles, then the roles those imply, then two
		// site-visibility role names when that check passes. Returns an empty list for a null ID
		// or when the cache lacks either table. A name can appear twice if it is both direct and
		// implied.
		List<String> roleNames = new ArrayList<>();
		if (integrationID != null) {
			DataObject cachedDO = getIntegrationKeyCacheDO();
			if (cachedDO.containsTable("IntegrationKeyDefinition") && cachedDO.containsTable("IntegrationKeyRoles")) {
				List<Long> associatedRoleIDs = new ArrayList<>();
				Row rowObj = null;
				Long roleID = null;
				String name = null;
				Iterator<?> it = cachedDO.getRows("IntegrationKeyRoles", new Criteria(Column.getColumn("IntegrationKeyRoles", "INTEGRATIONKEYID"), integrationID, QueryConstants.EQUAL));
				while (it.hasNext()) {
					rowObj = (Row) it.next();
					roleID = rowObj.getLong("ROLEID");
					associatedRoleIDs.add(roleID);
					name = getRoleName(roleID);
					roleNames.add(name);
				}
				if (associatedRoleIDs.size() > 0) {
					roleNames.addAll(getIntegrationKeyImpliedRoles(associatedRoleIDs));
				}
				// No user ID is passed here, so this check does not depend on the key or its
				// owner.
				if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")
						&& ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
					roleNames.add("Resources not in any site");
					roleNames.add("ViewRequestsNotInAnySite");
				}
			}
		}
		return roleNames;
	}

	/**
	 * Returns the names of roles implied by any of the given roles, one level deep and without
	 * repeats. Example: roleIDs [3], where role 3 implies roles 8 and 9, gives the names of 8 and
	 * 9, but not roles that 8 implies. On a cache miss, all implied-role rows are loaded once and
	 * stored in the common cache.
	 */
	private List<String> getIntegrationKeyImpliedRoles(List<Long> roleIDs) throws Exception {
		Object cacheRepositoryObj = CacheManager.getCacheRepository();
		SDPCacheRepositoryImpl cacheRepository = null;
		if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
			cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
		}
		List<String> tableList = new ArrayList<>();
		tableList.add("AaaRole");
		tableList.add("AaaImpliedRole");
		DataObject impliedRolesCachedDO = (DataObject) cacheRepository.getFromCommonCache(INTEGRATION_KEY_IMPLIED_ROLES_DO, tableList, false);
		if (impliedRolesCachedDO == null) {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaImpliedRole"));
			sql.addSelectColumn(Column.getColumn("AaaImpliedRole", "ROLE_ID"));
			sql.addSelectColumn(Column.getColumn("AaaImpliedRole", "IMPLIEDROLE_ID"));
			sql.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
			sql.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
			// The left join keeps implied-role rows whose role row is missing; the null check
			// below skips them.
			sql.addJoin(new Join("AaaImpliedRole", "AaaRole", new String[] { "IMPLIEDROLE_ID" }, new String[] { "ROLE_ID" }, Join.LEFT_JOIN));
			impliedRolesCachedDO = ResourcesUtil.getInstance().get(sql);
			cacheRepository.addToCommonCache(INTEGRATION_KEY_IMPLIED_ROLES_DO, impliedRolesCachedDO, tableList);
		}
		List<String> roleList = new ArrayList<>();
		if (impliedRolesCachedDO.containsTable("AaaImpliedRole")) {
			Row rowObj = null;
			Long impliedRoleID = null;
			String roleName = null;
			// Matches the implied-role rows of all given roles at once through an IN criteria.
			Iterator<?> it = impliedRolesCachedDO.getRows("AaaImpliedRole", new Criteria(Column.getColumn("AaaImpliedRole", "ROLE_ID"), roleIDs.toArray(), QueryConstants.IN));
			while (it.hasNext()) {
				rowObj = (Row) it.next();
				impliedRoleID = rowObj.getLong("IMPLIEDROLE_ID");
				rowObj = impliedRolesCachedDO.getRow("AaaRole", new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), impliedRoleID, QueryConstants.EQUAL));
				if (rowObj != null) {
					roleName = rowObj.getString("NAME");
					if (!roleList.contains(roleName)) {
						roleList.add(roleName);
					}
				}
			}
		}
		return roleList;
	}

	/**
	 * Gets the integration key information through the v3 API entity.
	 *
	 * @param integrationID
	 * @return A JSONObject contains the information of integration key, or null.
	 */
	public JSONObject getIntegrationKeyInfo(Long integrationID) {
		// Reads the key through the v3 API entity GET. Returns null on asset builds or when the
		// call throws, which is only printed.
		JSONObject integKeyObj = null;
        if(!MDHSettings.getInstance().isAssetBuild()) {
		try {
			integKeyObj = SDPAPIUtil.getJSONObjectForEntity("integration_key", integrationID, EntityOperation.GET, null, null, true, null);
		} catch (Exception e) {
			e.printStackTrace();
		}}
		return integKeyObj;
	}

	/**
	 * Returns <tt>true</tt> if the specified role is associated to an integration
	 * key. Otherwise return <tt>false</tt>.
	 *
	 * @param roleID
	 * @return <tt>true</tt> if the specified role is associated to an integration
	 *         key, <tt>false</tt> otherwise.
	 * @throws Exception
	 */
	public boolean isRoleAssignedToIntegrationKey(Long roleID) throws Exception {
		// True only when some cached IntegrationKeyRoles row has this role; false for a null role
		// or on asset builds.
		if (roleID != null && !MDHSettings.getInstance().isAssetBuild()) {
			DataObject cachedDO = getIntegrationKeyCacheDO();
			if (cachedDO.containsTable("IntegrationKeyRoles")) {
				Row rowObj = cachedDO.getRow("IntegrationKeyRoles", new Criteria(Column.getColumn("IntegrationKeyRoles", "ROLEID"), roleID, QueryConstants.EQUAL));
				if (rowObj != null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Gets the integration key information of the provided role
	 * <INTEGRATIONKEYDEFINITION.ID>,<INTEGRATIONKEYDEFINITION.NAME>
	 *
	 * @param roleID
	 * @return A map of <INTEGRATIONKEYDEFINITION.ID> to
	 *         <INTEGRATIONKEYDEFINITION.NAME> for the given role
	 * @throws Exception
	 */
	public Map<Long, String> getIntegrationKeysAssociatedToRole(Long roleID) throws Exception {
		// Returns null on asset builds but an empty map when no key uses the role. Keys whose
		// definition row is missing from the cache are left out.
		Map<Long, String> integKeyObj = null;
		if(!MDHSettings.getInstance().isAssetBuild()) {
			integKeyObj = new HashMap<>();
			DataObject cachedDO = getIntegrationKeyCacheDO();
			if (cachedDO.containsTable("IntegrationKeyRoles")) {
				Row rowObj = null;
				Long integrationKeyID = null;
				String name = null;
				Iterator<?> it = cachedDO.getRows("IntegrationKeyRoles", new Criteria(Column.getColumn("IntegrationKeyRoles", "ROLEID"), roleID, QueryConstants.EQUAL));
				while (it.hasNext()) {
					rowObj = (Row) it.next();
					integrationKeyID = rowObj.getLong("INTEGRATIONKEYID");
					rowObj = cachedDO.getRow("IntegrationKeyDefinition", new Criteria(Column.getColumn("IntegrationKeyDefinition", "ID"), integrationKeyID, QueryConstants.EQUAL));
					if (rowObj != null) {
						name = rowObj.getString("NAME");
						integKeyObj.put(integrationKeyID, name);
					}
				}
			}
		}
		return integKeyObj;
	}

	/**
	 * Gets the <INTEGRATIONKEYDEFINITION.TECHNICIANID>
	 *
	 * @param integrationKeyID
	 * @return A long value of the owner id(TECHNICIANID) for the given integration
	 *         key.
	 * @throws Exception
	 */
	public Long getIntegrationKeyOwnerID(Long integrationKeyID) throws Exception {
		// Returns null for a null ID, on asset builds, or when the cache lacks the table or the
		// row.
		if (integrationKeyID != null && !MDHSettings.getInstance().isAssetBuild()) {
			DataObject cachedDO = getIntegrationKeyCacheDO();
			if (cachedDO.containsTable("IntegrationKeyDefinition")) {
				Row rowObj = cachedDO.getRow("IntegrationKeyDefinition", new Criteria(Column.getColumn("IntegrationKeyDefinition", "ID"), integrationKeyID, QueryConstants.EQUAL));
				if (rowObj != null) {
					return rowObj.getLong("TECHNICIANID");
				}
			}
		}
		return null;
	}

	/**
	 * Reassigns the user's integration keys when the login or the SDAdmin role
	 * of the user is removed.
	 *
	 * @param userID
	 * @param oldBeanObj
	 * @param newBeanObj
	 * @throws Exception
	 */
	public void changeIntegrationKeyOwnershipForUpdate(Long userID, JSONObject oldBeanObj, JSONObject newBeanObj) throws Exception {
		// In the ESM directory, keys are reassigned in every portal of the user when the old bean
		// had a non-null login_name and the new bean lacks it, or when the new bean sets
		// login_name to null. Elsewhere the method acts only for users who now lack SDAdmin and
		// had a login: it reassigns when the login was removed, or when the old bean's roles
		// included SDAdmin.
		logger.log(Level.INFO, "Inside of changeIntegrationKeyOwnershipForUpdate Method ::: userID : " + userID);		//No I18N
		if (MDHThreadLocal.isESMDirectory()) {
			logger.log(Level.INFO, "This method is called from ESM Directory...!");		//No I18N
			if (oldBeanObj.has("login_name") && !oldBeanObj.isNull("login_name") && !newBeanObj.has("login_name")) { //No I18N
				Map<Long, String> portals = MDHSettings.getInstance().getAvailablePortals(userID);
				if (portals.size() > 0) {
					Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
					try {
						for (Long portalID : portals.keySet()) {
							// The private overload reads this thread-local helpdesk, so each
							// portal must be set before its call.
							MDHThreadLocal.setHelpdeskId(portalID);
							changeIntegrationKeyOwnership(userID);
						}
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					} finally {
						// The helpdesk that was set before the loop is restored, even when none was set.
						MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
					}
				}
			} else if (newBeanObj.has("login_name") && newBeanObj.isNull("login_name")) {							//No I18N
				Map<Long, String> portals = MDHSettings.getInstance().getAvailablePortals(userID);
				if (portals.size() > 0) {
					Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
					try {
						for (Long portalID : portals.keySet()) {
							MDHThreadLocal.setHelpdeskId(portalID);
							changeIntegrationKeyOwnership(userID);
						}
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					} finally {
						MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
					}
				}
			}
		} else {
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userID) && oldBeanObj.has("login_name") && !oldBeanObj.isNull("login_name")) { //No I18N
				// This condition holds exactly when the new bean has a non-null login_name,
				// meaning the login stayed and only a lost SDAdmin role can trigger the
				// reassignment.
				if (newBeanObj.has("login_name") && (!newBeanObj.has("login_name") || !newBeanObj.isNull("login_name"))) { //No I18N
					// SDAdmin in the old roles while the user no longer holds it means the role
					// was removed. getJSONArray throws if the old bean has no associated_roles.
					JSONArray rolesArray = oldBeanObj.getJSONArray("associated_roles"); //No I18N
					JSONObject roleObj = null;
					Long roleId = null;
					String roleName = null;
					Long sdAdminRoleID = getRoleId("SDAdmin");
					for (int i = 0; i < rolesArray.length(); i++) {
						roleObj = rolesArray.getJSONObject(i);
						// A role entry is matched by id against SDAdmin's ROLE_ID from the role
						// cache, and by name only when it has no id.
						if (roleObj.has("id")) {								//No I18N
							roleId = roleObj.getLong("id");						//No I18N
							if (roleId != null && roleId.equals(sdAdminRoleID)) {
								logger.log(Level.INFO, "SDAdmin removed for the userID : " + userID);
								changeIntegrationKeyOwnership(userID);
								break;
							}
						} else if (roleObj.has("name")) {						//No I18N
							roleName = roleObj.getString("name");				//No I18N
							if (roleName != null && "SDAdmin".equals(roleName)) {
								logger.log(Level.INFO, "SDAdmin removed for the userID : " + userID);
								changeIntegrationKeyOwnership(userID);
								break;
							}
						}
					}
				} else {
					// Reached when the new bean has no login_name or sets it to null, which is
					// treated as login removal.
					logger.log(Level.INFO, "Login removed for the userID : " + userID);
					changeIntegrationKeyOwnership(userID);
				}
			}
		}
	}

	/**
	 * Marks the Integration Key id as inactive.
	 *
	 * @param integrationKeyID
	 * @throws Exception
	 */
	public void markAsInActive(Long integrationKeyID) throws Exception {
		// Only STATUS changes; owner and roles stay as they were.
		UpdateQuery uQuery = new UpdateQueryImpl("IntegrationKeyDefinition");		//No I18N
		uQuery.setCriteria(new Criteria(Column.getColumn("IntegrationKeyDefinition", "ID"), integrationKeyID, QueryConstants.EQUAL));//No I18N
		uQuery.setUpdateColumn("STATUS", "inactive");
		ResourcesUtil.getInstance().update(uQuery);
	}

	/**
	 * Gets the <tt>ROLE_ID<tt> from a role name
	 *
	 * @param roleName
	 * @return role id
	 * @throws Exception
	 */
	public Long getRoleId(String roleName) throws Exception {
		// Returns null when the role cache is missing or no role has exactly this name.
		DataObject dObject = MDHUsers.getInstance().getRoleDOFromCache();
		if (dObject != null && dObject.containsTable("AaaRole")) {
			Row rowObj = dObject.getRow("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL));
			if (rowObj != null) {
				return rowObj.getLong("ROLE_ID");
			}
		}
		return null;
	}

	/**
	 * Gets the role name from a <tt>ROLE_ID</tt>
	 *
	 * @param roleID
	 * @return
	 * @throws Exception
	 */
	private String getRoleName(Long roleID) throws Exception {
		// Returns null when the role cache is missing or no role has this ID.
		DataObject dObject = MDHUsers.getInstance().getRoleDOFromCache();
		if (dObject != null && dObject.containsTable("AaaRole")) {
			Row rowObj = dObject.getRow("AaaRole", new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), roleID, QueryConstants.EQUAL));
			if (rowObj != null) {
				return rowObj.getString("NAME");
			}
		}
		return null;
	}

	/**
	 * Get the subset of the results of <tt>AaaLogin</tt> for the given
	 * <tt>userID</tt>.
	 *
	 * @param userID
	 * @return the subset of results from <tt>AaaLogin</tt>
	 * @throws Exception
	 */
	private DataObject getLoginDOForIntegrationKeyOwner(Long userID) throws Exception {
		// The cache holds AaaLogin rows for every user who owns any key and is narrowed here to
		// the one user. It returns null for a null user. When no AaaLogin table is present, the
		// cached object is returned unfiltered, and callers test it with containsTable.
		DataObject cachedDO = null;
		if (userID != null) {
			List<String> tableNames = new ArrayList<>();
			tableNames.add("IntegrationKeyDefinition");
			tableNames.add("AaaLogin");
			cachedDO = (DataObject) CacheManager.getCacheRepository().getFromCache(INTEGRATION_KEY_OWNER_LOGIN_DO, tableNames, true);
			if (cachedDO == null) {
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("IntegrationKeyDefinition"));
				subQuery.addSelectColumn(Column.getColumn("IntegrationKeyDefinition", "TECHNICIANID"));
				// Wraps the subquery on owner IDs so that the IN criteria compares USER_ID against
				// every key owner.
				DerivedColumn derivedColumn = new DerivedColumn("TECHNICIANID", subQuery);
				cachedDO = ResourcesUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), derivedColumn, QueryConstants.IN));
				CacheManager.getCacheRepository().addToCache(INTEGRATION_KEY_OWNER_LOGIN_DO, cachedDO, tableNames);
			}
			if (cachedDO.containsTable("AaaLogin")) {
				cachedDO = cachedDO.getDataObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, QueryConstants.EQUAL));
			}
		}
		return cachedDO;
	}
}
