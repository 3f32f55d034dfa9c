/*
 * Wraps the telephony server, user extension data and call-history records for the service desk.
 * Register and deregister calls go to the TelephonyServer singleton, and the service name is set
 * on it only after its settings are saved through the integration API. Lookup maps between
 * technician ids, extensions and SIP users are built from SDUser rows and kept in CacheUtil under
 * fixed keys. Call-history methods create a Call_History row when a call starts, then update it on
 * pickup and hang-up; a ringing call that is hung up may also open a request for the caller.
 * Telephony-pushed calls are logged in one step by logPBCall.
 */
package com.calvodex.servicedesk.telephony.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.telephony.TelephonyListener;
import com.calvodex.servicedesk.telephony.TelephonyListenerImpl;
import com.calvodex.servicedesk.telephony.TelephonyServer;
import com.calvodex.servicedesk.utils.SDPBotUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless helper whose only static state is the shared instance and its logger; every lookup
 * re-reads the cache or the database on each call.
 */
public class TelephonyUtil {

	/**
	 * Created lazily by getInstance on its first call and then returned to every later caller.
	 */
	private static TelephonyUtil teleUtil = null;
	private static Logger logger = Logger.getLogger(TelephonyUtil.class.getName());

	public TelephonyUtil() throws Exception {
	}

	/**
	 * Hands out one shared instance, so callers can use it like a singleton even though the
	 * constructor is public.
	 */
	public static TelephonyUtil getInstance() throws Exception {
		if (teleUtil == null) {
			teleUtil = new TelephonyUtil();
		}
		return teleUtil;
	}

	/**
	 * Decides whether the logged-in user may use telephony, starting from membership in the
	 * enabled-technician set. When the named default telephony integration is active and CTI is
	 * on, that result is combined with a portal check and a global config flag. Exceptions from
	 * loading the set are logged, which leaves isTeleEnabled false.
	 */
	public boolean getTelephonyEnabledForTech() throws Exception {
		boolean isTeleEnabled = false;
		HashSet<Long> telephonyEnabledList = new HashSet<Long>();
		telephonyEnabledList = (HashSet)CacheUtil.getFromCache("telephonyTechList");
		Long techId = ServiceDeskUtil.getInstance().getUserId();
		// the cached list is discarded, so the list is always reloaded below
		telephonyEnabledList = null;

		try {
			if (telephonyEnabledList == null) {
				ArrayList tableList = new ArrayList();
				// The fresh set is stored back under telephonyTechList, tied to the
				// PortalTechnicians and SDUser tables.
				telephonyEnabledList = UserAdminUtil.getInstance().gettelephonyEnabledTech();
				tableList.add("PortalTechnicians");
				tableList.add("SDUser");
				CacheUtil.addToCache("telephonyTechList", telephonyEnabledList, tableList);
				isTeleEnabled = telephonyEnabledList.contains(techId);
			} else {
				isTeleEnabled = telephonyEnabledList.contains(techId);
			}
		} catch (Exception ee) {
	    	logger.log(Level.SEVERE,"Exception while getting telephony enabled technicians : ", ee.getMessage());
		}

		if (IntegrationUtil.getInstance().isZohoTelephonyIntegrated() && "ZohoTelephony".equals(IntegrationUtil.getInstance().getDefaultTelephonyServiceName())) {
			if (ServiceDeskUtil.getInstance().isCTIEnabled()) {
				Boolean isTech = ZohoTelephonyUtil.getInstance().isTechinITPortal(techId);
				Boolean check = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("TELEPHONY_ENABLED_for_ZT", "ZOHOTELEPHONY"));
				// With the flag false the membership test is skipped, so only isTech counts; with
				// the flag true both must hold. Example: check=true, isTeleEnabled=false gives
				// false whatever isTech is.
				Boolean isEnabedforZT = !check || isTeleEnabled;
				return isEnabedforZT && isTech;
			}
		}
		return isTeleEnabled;
	}

	/**
	 * Returns a map with keys extNumber and sipUser read from the user's SDUser row. It returns
	 * null when the row is missing, so callers must test for null before reading.
	 */
	public HashMap getTelephonyDetailsForTechId(Long techId) throws Exception {
		String extn = null;
		String sipUser = null;
		HashMap extnDetails = null;
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SDUser"));
		Criteria criteria = new Criteria(Column.getColumn("SDUser", "USERID"), techId, 0);
		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		sqImpl.addSelectColumn(Column.getColumn("SDUser", "SIPUSER"));
		sqImpl.addSelectColumn(Column.getColumn("SDUser", "EXTENSION"));
		DataObject techDO = DataAccessUtil.getInstance().get(sqImpl);
		// Either value can itself be null when the user has a row but no extension or SIP user.
		if (techDO.containsTable("SDUser")) {
			extnDetails = new HashMap();
			Row aaaUserRow = techDO.getRow("SDUser");
			extn = (String) aaaUserRow.get("EXTENSION");
			sipUser = (String) aaaUserRow.get("SIPUSER");
			extnDetails.put("extNumber", extn);
			extnDetails.put("sipUser", sipUser);
		}
		return extnDetails;
	}

	/**
	 * Builds a technician-id-to-extension map from SDUser and caches it under CTI.TECHVSEXT, tied
	 * to the SDUser table. Errors are printed and whatever map exists at that point is returned,
	 * possibly null if the cache read failed.
	 */
	public HashMap getTechIDtoExtensionMap() {
		HashMap techvsExt = null;
		try {
			techvsExt = (HashMap) CacheUtil.getFromCache("CTI.TECHVSEXT");
			if (techvsExt == null) {
				techvsExt = new HashMap();
				SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SDUser"));
				sqImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
				sqImpl.addSelectColumn(Column.getColumn("SDUser", "EXTENSION"));
				sqImpl.addSelectColumn(Column.getColumn("SDUser", "ENABLETELEPHONY"));
				sqImpl.setCriteria(new Criteria(Column.getColumn("SDUser", "EXTENSION"), null, 1));
				DataObject teleTechDO = DataAccessUtil.getInstance().get(sqImpl);
				// An empty result gives an empty map that is not cached, so the next call queries
				// again.
				if (!teleTechDO.isEmpty() && teleTechDO.containsTable("SDUser")) {
					Iterator rows = teleTechDO.getRows("SDUser");
					while (rows.hasNext()) {
						Row teleRow = (Row) rows.next();
						Long techID = (Long) teleRow.get("USERID");
						String ext = (String) teleRow.get("EXTENSION");
						techvsExt.put(techID, ext);
					}

					ArrayList table = new ArrayList();
					table.add("SDUser");
					CacheUtil.addToCache("CTI.TECHVSEXT", techvsExt, table);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return techvsExt;
	}
	
	/**
	 * Tells whether a technician, or the current user when techID is null, is set up for
	 * telephony. A user counts as mapped when the SDUser row has an extension or a SIP user. The
	 * result is false whenever CTI is off or no user id can be found.
	 */
	public boolean isTelephonyEnabled(Long techID) throws Exception {
		if (techID == null) {
			techID = ServiceDeskUtil.getInstance().getUserId();
		}
		Boolean isEnabled = false;
		Boolean isMapped = false;
		if (ServiceDeskUtil.getInstance().isCTIEnabled() && techID != null) {
			DataObject techDetails = ServiceDeskUtil.getInstance().getUserFromLRUCache(techID);
			Row userRow = techDetails.getFirstRow("SDUser");
			isMapped = userRow.get("EXTENSION") != null || userRow.get("SIPUSER") != null;
			if ("ZohoTelephony".equals(IntegrationUtil.getInstance().getDefaultTelephonyServiceName())) {
				Boolean isTech = ZohoTelephonyUtil.getInstance().isTechinITPortal(techID);
				Boolean consider = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("TELEPHONY_ENABLED_for_ZT", "ZOHOTELEPHONY"));
				// Example: flag true with only EXTENSION set gives true; flag false uses only the
				// portal check, so an unmapped technician in the portal is still enabled.
				isEnabled = consider.booleanValue() ? isMapped : isTech;
				return isEnabled;
			} else {
				// The service flag is read under the default helpdesk, and the caller's helpdesk
				// is put back in finally so the thread keeps its portal even if the read throws.
				Long current_portal = MDHThreadLocal.getHelpdesk();
				Boolean isServiceEnabled = null;
				try {
					MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
					isServiceEnabled = IntegrationUtil.getInstance().isServiceEnabled("Telephony");
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					MDHThreadLocal.setHelpdeskId(current_portal);
				}
				// A null or false service flag, including one left null by an exception, makes the
				// user not enabled even when mapped.
				isEnabled = Boolean.TRUE.equals(isServiceEnabled) ? isMapped.booleanValue() : false;
			}
		}
		return isEnabled;
	}


	/**
	 * Same query as the id-to-extension map but reversed, caching extension to user id under
	 * CTI.EXTVSTECH.
	 */
	public HashMap getExtensiontoTechIdMap() {
		HashMap extvsTech = null;
		try {
			extvsTech = (HashMap) CacheUtil.getFromCache("CTI.EXTVSTECH");
			if (extvsTech == null) {
				extvsTech = new HashMap();
				SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SDUser"));
				sqImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
				sqImpl.addSelectColumn(Column.getColumn("SDUser", "SIPUSER"));
				sqImpl.addSelectColumn(Column.getColumn("SDUser", "EXTENSION"));
				sqImpl.addSelectColumn(Column.getColumn("SDUser", "ENABLETELEPHONY"));
				sqImpl.setCriteria(new Criteria(Column.getColumn("SDUser", "EXTENSION"), null, 1));
				DataObject teleTechDO = DataAccessUtil.getInstance().get(sqImpl);
				if (!teleTechDO.isEmpty() && teleTechDO.containsTable("SDUser")) {
					Iterator rows = teleTechDO.getRows("SDUser");
					while (rows.hasNext()) {
						Row teleRow = (Row) rows.next();
						Long techid = (Long) teleRow.get("USERID");
						String ext = (String) teleRow.get("EXTENSION");
						String sip = (String) teleRow.get("SIPUSER");
						// If two users share an extension, the row read later overwrites the
						// earlier one, so one id per extension survives.
						extvsTech.put(ext, techid);
					}

					ArrayList table = new ArrayList();
					table.add("SDUser");
					CacheUtil.addToCache("CTI.EXTVSTECH", extvsTech, table);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return extvsTech;
	}

	/**
	 * Returns the extensions known to the reverse map, or null when that map could not be built.
	 */
	public Set getTechExtensionList() throws Exception {
		HashMap techExt = this.getExtensiontoTechIdMap();
		if (techExt == null) {
			return null;
		}
		// keySet is a live view of the cached map, so changing this set changes the cached map
		// too.
		Set techExtList = techExt.keySet();
		return techExtList;
	}

	/**
	 * Resolves a SIP user to its extension through a map cached under CTI.SIPVSEXT and built from
	 * SDUser rows. A later row with the same SIP user replaces an earlier one.
	 */
	public String getExtForSIP(String sip) {
		HashMap SIPvsExt = null;
		try {
			SIPvsExt = (HashMap) CacheUtil.getFromCache("CTI.SIPVSEXT");
			if (SIPvsExt == null) {
				DataObject teleTechDO = DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "EXTENSION"), null, 1));
				if (!teleTechDO.isEmpty()) {
					SIPvsExt = new HashMap();
					Iterator rows = teleTechDO.getRows("SDUser");
					while (rows.hasNext()) {
						Row teleRow = (Row) rows.next();
						String ext = (String) teleRow.get("EXTENSION");
						String sipUser = (String) teleRow.get("SIPUSER");
						Long userID = (Long) teleRow.get("USERID");
						SIPvsExt.put(sipUser, ext);
					}
					ArrayList table = new ArrayList();
					table.add("SDUser");
					CacheUtil.addToCache("CTI.SIPVSEXT", SIPvsExt, table);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return SIPvsExt.get(sip).toString();
	}

	/**
	 * Registers a telephony service from a settings object and optionally saves it. Any exception
	 * is logged at INFO and rethrown to the caller.
	 */
	public void registerService(String serviceName, JSONObject data, TelephonyListener telephonyListener, boolean updateDB) throws Exception {
		try {
			// Custom and the named integration open no server connection here; for them only the
			// saved settings change.
			if (!(serviceName.equals("Custom") || serviceName.equals("ZohoTelephony"))) {
				registerService(serviceName, data.getString("tLink"), data.optString("hostName"), data.getString("userName"), data.getString("password"), data.getInt("port"), telephonyListener);
			}
			if (updateDB) {
				updateDB(serviceName, data);
				// updateDB throws if persisting fails, so the service name is set only after a
				// successful save.
				TelephonyServer.getInstance().setServiceName(serviceName);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception while registering registerService ");
			throw ex;
		}
	}

	/**
	 * Saves telephony settings as integration variables. It updates the existing Telephony
	 * integration when one exists and otherwise adds a new one with a name and description. Any
	 * failure is printed and rethrown unchecked, which stops the caller before it sets the service
	 * name.
	 */
	private void updateDB(String serviceName, JSONObject data) {
		try {
			JSONObject serviceObject = new JSONObject();
			JSONArray variables = new JSONArray();
			Long serviceID = IntegrationUtil.getInstance().getServiceID("Telephony");
			variables.put(new JSONObject().put("name", "name").put("value", serviceName));
			JSONObject existing_variables = new JSONObject();
			// For an existing integration, its current variables are loaded so each new variable
			// can carry the id of the stored one with the same name.
			if (serviceID != null) {
				serviceObject.put("id", serviceID);
				existing_variables = IntegrationUtil.getInstance().getIntegrationVariables(serviceID);
			} else {
				serviceObject.put("name", "Telephony");
				serviceObject.put("description", "Telephony Integration for " + serviceName + " devices");
			}
			variables.put(new JSONObject().put("name", "createRequest").put("value", data.optBoolean("createRequest")));
			if (serviceName.equals("Custom")) {
				variables.put(new JSONObject().put("name", "scriptFile").put("value", data.getString("tLink")));
			} else {
				variables.put(new JSONObject().put("name", "username").put("value", data.getString("userName")));
				variables.put(new JSONObject().put("name", "port").put("value", data.getInt("port")));
				variables.put(new JSONObject().put("name", "url").put("value", data.getString("hostName")));
				if (serviceName.equals("Avaya")) {
					variables.put(new JSONObject().put("name", "tLink").put("value", data.getString("tLink")));
				}
				if (serviceName.equals("Asterisk")) {
					variables.put(new JSONObject().put("name", "sipType").put("value", data.getString("tLink")));
				}
				// A blank password sends no new value. The variable only points at the stored
				// password's id, so the saved secret stays as it is.
				if (data.getString("password") != null && !data.getString("password").isEmpty()) {
					variables.put(new JSONObject().put("name", "password").put("value", data.getString("password")).put("is_encrypted", true));
				} else {
					JSONObject variables_org = IntegrationUtil.getInstance().getIntegrationVariables(serviceID);
					variables.put(new JSONObject().put("name", "password").put("id", variables_org.getJSONObject("password").getString("id")));
				}
			}
			// Matching by name makes the update call overwrite stored variables instead of
			// creating duplicates; names with no stored match go in without an id.
			for (Object var : variables) {
				JSONObject varObj = (JSONObject) var;
				if (existing_variables.has(varObj.getString("name"))) {
					varObj.put("id", existing_variables.getJSONObject(varObj.getString("name")).getString("id"));
				}
			}
			serviceObject.put("variables", variables);
			if (serviceID != null) {
				SDPAPIUtil.invokeUpdateAPI("integration", serviceID, null, serviceObject, APIContext.getLoggedInUserId(), Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, null, Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(true));
			} else {
				SDPAPIUtil.invokeAddAPI("integration", null, serviceObject, APIContext.getLoggedInUserId(), Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, null, Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(true));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Drops any current registration before registering the new one, so the server holds one
	 * service at a time. Failures are wrapped in a generic exception that keeps the cause.
	 */
	public void registerService(String serviceName, String tLink, String hostName, String userName, String password, int port, TelephonyListener telephonyListener) throws Exception {
		try {

			TelephonyServer.getInstance().deRegisterService();
			TelephonyServer.getInstance().registerService(serviceName, tLink, hostName, userName, password, port, telephonyListener);

		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception while registering service registerService(String serviceName, String tLink, String hostName, String userName, String password, int port, TelephonyListener telephonyListener)", ex);
			throw new Exception("unable to register service", ex);
		}
	}

	public void deRegisterService() throws Exception {
		TelephonyServer.getInstance().deRegisterService();
	}

	/**
	 * Registers the saved telephony service, used for example after a service is enabled. Custom
	 * gets null connection fields and port -1. Failures are logged and raised as a Telephony alert
	 * instead of being thrown, so callers cannot tell that it failed.
	 */
	public void registerService() throws Exception {
		try {
			JSONObject telephonyObject = null;
			telephonyObject = IntegrationUtil.getInstance().getIntegrationVariables("Telephony");
			if (telephonyObject != null) {
				String serviceName = telephonyObject.getJSONObject("name").getString("value");
				String hostName = null;
				String tLink = null;
				String password = null;
				String userName = null;
				int port = -1;
				if (!serviceName.equals("Custom")) {
					hostName = telephonyObject.getJSONObject("url").getString("value");
					port = telephonyObject.getJSONObject("port").getInt("value");
					// A tLink variable is saved only for Avaya and sipType only for Asterisk, and
					// both feed the same tLink argument; any other service without either variable
					// throws here.
					if (telephonyObject.has("tLink")) {
						tLink = telephonyObject.getJSONObject("tLink").getString("value");
					} else {
						tLink = telephonyObject.getJSONObject("sipType").getString("value");
					}
					password = telephonyObject.getJSONObject("password").getString("value");
					userName = telephonyObject.getJSONObject("username").getString("value");
				}
				registerService(serviceName, tLink, hostName, userName, password, port, TelephonyListenerImpl.getInstance());
			} else {
				logger.info("Telephony integration not found");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while registering Telephony::{0}", e.getMessage());
			IntegrationUtil.getInstance().addAlert("Telephony", "Telephony server connection failed at startup. Please try updating the integration again");
		}
	}

	/**
	 * Returns every TelephonyService row joined with its TelephonyServer rows on SERVICEID, or
	 * null when the query throws.
	 */
	public DataObject getTelephonyDO() {
		DataObject telephonyDO = null;
		try {
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("TelephonyService"));
			String[] baseTableColumns1 = {"SERVICEID"};
			String[] referencedTableColumns1 = {"SERVICEID"};
			Join join1 = new Join("TelephonyService", "TelephonyServer", baseTableColumns1, referencedTableColumns1, 1);
			sqImpl.addJoin(join1);
			sqImpl.addSelectColumn(Column.getColumn("TelephonyServer", "*"));
			sqImpl.addSelectColumn(Column.getColumn("TelephonyService", "*"));
			telephonyDO = DataAccessUtil.getInstance().get(sqImpl);
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception while retriving dataobject", ex);
		}
		return telephonyDO;
	}

	/**
	 * Maps service ids to service names from TelephonyService, cached under PBX_Services and tied
	 * to that table.
	 */
	public Hashtable getServices() throws Exception {
		Hashtable serviceNames = (Hashtable) CacheUtil.getFromCache("PBX_Services", null, true);
		if (serviceNames == null) {
			serviceNames = DBUtilities.getInstance().getKeyValueListAsHashtable("TelephonyService", (Criteria) null, "SERVICEID", "SERVICENAME"); //NO I18n
			List tableNames = new ArrayList();
			tableNames.add("TelephonyService");
			CacheUtil.addToCache("PBX_Services", serviceNames, tableNames);
		}
		logger.log(Level.FINE, "Printing serviceNames :: {0}", serviceNames);
		return serviceNames;
	}

	/**
	 * The long id is boxed to a Long for the lookup, and an unknown id yields null.
	 */
	public String getServiceName(long serviceId) throws Exception {
		Hashtable serviceIDtoName = getServices();
		return (String) serviceIDtoName.get(serviceId);
	}

	public boolean updateService(long serviceId, boolean enable) throws Exception {
		return updateService(getServiceName(serviceId), enable);
	}

	/**
	 * Saves the ENABLESERVICE flag for the named service and then registers or deregisters the
	 * live service. It returns false only when an exception reaches this catch.
	 */
	public boolean updateService(String serviceName, boolean enable) {
		DataObject teleDO = getTelephonyDO();
		boolean result = true;
		try {

			// The row is chosen from the joined DataObject by SERVICENAME, and only the first
			// match is changed.
			Row teleService = teleDO.getRow("TelephonyService", new Criteria(new Column("TelephonyService", "SERVICENAME"), serviceName, 0));
			teleService.set("ENABLESERVICE", Boolean.valueOf(enable));
			teleDO.updateRow(teleService);
			ResourcesUtil.getInstance().update(teleDO);
			// registerService() handles its own failures, so a failed connection still returns
			// true here and shows up only as an alert.
			if (enable) {
				registerService();
			} else {
				deRegisterService();
			}
		} catch (Exception ex) {
			result = false;
			logger.log(Level.INFO, "exception occurred while enabling/disbaling service: {0}status {1} {2}", new Object[]{serviceName, Boolean.valueOf(enable), ex});
		}
		return result;
	}

	public void registerExtension(String extension) throws Exception {
		logger.log(Level.INFO, "Came here for extension :{0}", extension);
		TelephonyServer.getInstance().registerExtension(extension);
	}

	/**
	 * A user without an SDUser row or extension sends an empty string to the server's deregister
	 * call.
	 */
	public void deregisterExtension(Long userID) throws Exception {
		HashMap details = getTelephonyDetailsForTechId(userID);
		String ext = details == null ? "" : (String) details.getOrDefault("extNumber", "");
		TelephonyServer.getInstance().deRegisterExtension(ext);
	}

	/**
	 * Inserts a new Call_History row stamped with the current time. If the insert throws, the
	 * error is printed and the unsaved DataObject is returned instead of the stored one.
	 */
	public DataObject addCallHistory(String callerNumber, String receiverNumber, String type, String status, String callID, Long callerID, Long receiverID) throws Exception {
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		long millis = System.currentTimeMillis();
		Row row = new Row("Call_History");
		row.set("STATUS", status);
		row.set("TYPE", type);
		row.set("START", Long.valueOf(millis));
		row.set("CALLERNUMBER", callerNumber);
		row.set("RECEIVERNUMBER", receiverNumber);
		row.set("EXTERNAL_CALL_ID", callID);
		row.set("CALLERID", callerID);
		row.set("RECEIVERID", receiverID);
		dObj.addRow(row);
		try {
			dObj = ResourcesUtil.getInstance().add(dObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dObj;

	}

	/**
	 * Updates an existing call row when a call is picked up. START is reset to now, so the
	 * recorded start is the pickup time and not the ring time.
	 */
	public DataObject addPickUpCallHistory(String callerNumber, String receiverNumber, String type, String status, String callID) throws Exception {

		// This matches the ID column, not EXTERNAL_CALL_ID, so callID must be the id of the row
		// that addCallHistory stored.
		Criteria criteria = new Criteria(Column.getColumn("Call_History", "ID"), callID, 0);
		DataObject dObj = DataAccessUtil.getInstance().get("Call_History", criteria);
		long millis = System.currentTimeMillis();
		Row row = dObj.getRow("Call_History");
		row.set("STATUS", status);
		row.set("TYPE", type);
		row.set("START", Long.valueOf(millis));
		row.set("CALLERNUMBER", callerNumber);
		row.set("RECEIVERNUMBER", receiverNumber);
	    dObj.updateRow(row);
		try {
			dObj = ResourcesUtil.getInstance().update(dObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dObj;

	}

	/**
	 * Closes a call row on hang-up. A row still ringing becomes missed, and otherwise it becomes
	 * completed with FINISH set to now. For a missed call it may also create a request for the
	 * caller when the Telephony configuration has createRequest set.
	 */
	public DataObject addHangUpCallHistory(String callerNumber, String receiverNumber, String type, String callID) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("Call_History", "ID"), callID, 0);
		DataObject dObj = DataAccessUtil.getInstance().get("Call_History", criteria);
		long millis = System.currentTimeMillis();
		Row row = dObj.getRow("Call_History");
		String check = (String)row.get("STATUS");
		row.set("TYPE", type);
		row.set("CALLERNUMBER", callerNumber);
	    row.set("RECEIVERNUMBER", receiverNumber);
		// STATUS must be set on the row; a null status throws before anything is saved.
		if(check.equals("ringing")){
			row.set("STATUS", "missed");
			row.set("START", Long.valueOf(millis));
			JSONObject configObj = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("Telephony");
			if (configObj.optBoolean("createRequest", false)){
				// -1 marks that no user owns the calling number; in that case no request is
				// created but the missed status is still saved.
				Long requesterId = -1l;
				String callerName = null;
				DataObject requesterDO = UserAdminUtil.getInstance().getUserDOForExtension(callerNumber);
				if (requesterDO.containsTable("AaaUser")) {
					Row aaaUserRow = requesterDO.getRow("AaaUser");
					requesterId = (Long) aaaUserRow.get("USER_ID");
					callerName = aaaUserRow.get("FIRST_NAME").toString();
				}
				SDResourceBundle sdrBnd = new SDResourceBundle(requesterId);
				if (requesterId.longValue() != -1l) {
					if (callerName == null) {
						callerName = sdrBnd.getString("sdp.change.initiator.unknown");
					}
					String subject = sdrBnd.getString("com.me.common.telephony.call.received", new Object[]{callerName + "(" + callerNumber + ")"});
					JSONObject inputData = new JSONObject();
					inputData.put("subject", subject);
					// org.json accepts the single-quoted form, so this parses to an object with
					// just the requester id.
					inputData.put("requester", new JSONObject("{'id':" + requesterId + "}"));
					try {
						// The request is added as the caller: their default helpdesk, user id and
						// credential are placed on this thread first.
						Long portalId = MDHSettings.getInstance().getUserDefaultHelpdesk(requesterId, null);
						MDHThreadLocal.setHelpdeskId(portalId);
						MDHThreadLocal.setUserId(requesterId);
						SDPBotUtil.getInstance().loadCredential(requesterId);
						if (configObj.has("template")) {
							inputData.put("template", configObj.getJSONObject("template"));
						}
						APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("request", null, inputData, requesterId, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(true), Boolean.valueOf(false), null, Boolean.valueOf(false), Boolean.valueOf(false));
						JSONObject responseObj = apiRequest.er.getResultJSON(EntityOperation.ADD);
						// For status 4000 only the first message is checked: 4012 or 4001 on the
						// template field raises a template alert, and any other 4012 raises the
						// general template alert.
						if (responseObj.getJSONObject("response_status").getInt("status_code") == 4000) {
							
							JSONArray statusObjArray = responseObj.getJSONObject("response_status").getJSONArray("messages");
							JSONObject statusObj = (JSONObject) statusObjArray.get(0);
							int statusCode = statusObj.getInt("status_code");
							if (statusCode == 4012) {
								if (statusObj.has("field") && "template".equals(statusObj.getString("field"))) {
									IntegrationUtil.getInstance().addAlert("Telephony", "***" + sdrBnd.getString("sdp.srequest.execute.failure.disabled.template") + "***");
								} else {
									IntegrationUtil.getInstance().addAlert("Telephony", "***" + sdrBnd.getString("telephony.template.alert") + "***");
								}
							} else if (statusCode == 4001 && statusObj.has("field") && "template".equals(statusObj.getString("field"))) {
								IntegrationUtil.getInstance().addAlert("Telephony", "***" + sdrBnd.getString("sdp.template.not.available") + "***");
							}
						}
						// On 2000 the new request id is linked to the call row through ENTITY and
						// ENTITY_ID, and it is saved with the status change below.
						if (responseObj.getJSONObject("response_status").getLong("status_code") == 2000l) {
							row.set("ENTITY", "request");
							Long requestID = responseObj.getJSONObject("request").getLong("id");
							row.set("ENTITY_ID", requestID);
							
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Credentials and all thread-local helpdesk and user values are cleared
						// instead of restored, so the thread ends with no portal context.
						Credential cred = AuthUtil.getUserCredential();
						if (cred != null) {
							AuthUtil.flushCredentials();
						}
						MDHThreadLocal.remove();
					}
				}
			}
				
		}else{
			// Any status other than ringing, such as one set by pickup, is treated as a finished
			// call.
			row.set("STATUS", "completed");
			row.set("FINISH", Long.valueOf(millis));
		}
		dObj.updateRow(row);
		try {
			dObj = ResourcesUtil.getInstance().update(dObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dObj;

	}

	/**
	 * Stores one finished call from a telephony push message as a complete Call_History row tagged
	 * with SERVICE ZohoTelephony. Users are resolved by phone number, or by email_id for the local
	 * side when the message carries one. Every failure is printed and not thrown; a failed insert
	 * is also written to the system log.
	 */
	public void logPBCall(JSONObject message) throws Exception {
		try {
			logger.log(Level.INFO, "Logging call from ZohoTelephony");
			ServiceDeskUtil sdutil = ServiceDeskUtil.getInstance();
			String start_time = message.optString("start_time");
			String callerNumber = message.optString("from");
			String receiverNumber = message.optString("to");
			String type = message.optString("type");
			String callID = message.optString("id");
			String mailID = message.optString("email_id");
			Long from_user = null;
			Long to_user = null;
			// For incoming calls the local user is the receiver, and for outgoing calls the
			// caller; any other type leaves both ids null.
			if ("incoming".equals(type)) {
				from_user = this.getUserIDForPhoneNumber(callerNumber);
				to_user = "".equals(mailID) ? this.getUserIDForPhoneNumber(receiverNumber) : sdutil.getUserIdForMail(mailID);
			} else if ("outgoing".equals(type)) {
				to_user = this.getUserIDForPhoneNumber(receiverNumber);
				from_user = "".equals(mailID) ? this.getUserIDForPhoneNumber(callerNumber) : sdutil.getUserIdForMail(mailID);
			} else if ("missed".equals(type)) {
				from_user = this.getUserIDForPhoneNumber(callerNumber);
				to_user = this.getUserIDForPhoneNumber(receiverNumber);
			}
			Long duration = message.optLong("duration");
			String module = message.optString("module");
			String record_id = message.optString("recordid");
			String callnotes = message.optString("description");
			String status = null;
			// Missed calls are stored as incoming with status missed. Otherwise a positive
			// duration gives success for outgoing or completed for incoming, and zero gives
			// failed.
			if ("missed".equals(type)) {
				status = "missed";
				type = "incoming";
			} else {
				String success = "outgoing".equals(type) ? "success" : "completed";
				status = duration > 0 ? success : "failed";
			}
			DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
			// start_time must be epoch milliseconds. Example: start 1000000 and duration 30
			// seconds gives finish 1000000 + 30*1000 = 1030000.
			long millis = Long.parseLong(start_time);
			long finish_time = millis + (duration * 1000);
			Row row = new Row("Call_History");
			row.set("STATUS", status);
			row.set("TYPE", type);
			row.set("START", Long.valueOf(millis));
			row.set("FINISH", Long.valueOf(finish_time));
			row.set("CALLERNUMBER", callerNumber);
			row.set("RECEIVERNUMBER", receiverNumber);
			row.set("EXTERNAL_CALL_ID", callID);
			row.set("CALLERID", from_user);
			row.set("RECEIVERID", to_user);
			row.set("RECORD_ID", record_id);
			row.set("ENTITY", module);
			if (!callnotes.isEmpty()) {
				row.set("CALL_NOTES", callnotes);
			}
			row.set("SERVICE", "ZohoTelephony");
			dObj.addRow(row);
			try {
				dObj = ResourcesUtil.getInstance().add(dObj);
			} catch (Exception e) {
				// The insert failure is written to the system log with the full message, but the
				// success line below is still logged.
				sdutil.populateSystemLog("Admin", "ZohoTelephonyIntegration", "Call logging failed for :" + message, null, 2, 1);
				e.printStackTrace();
			}
			logger.log(Level.INFO, "Call logged successfully");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the notes of the call whose EXTERNAL_CALL_ID matches the message id. Only the first
	 * matching row is changed, and a missing call is skipped without error.
	 */
	public void updateCallNotes(JSONObject message) {
		try {
			String call_id = message.optString("id");
			String callnotes = message.optString("description");
			Criteria criteria = new Criteria(Column.getColumn("Call_History", "EXTERNAL_CALL_ID"), call_id, 0);
			DataObject dObj = null;

			dObj = DataAccessUtil.getInstance().get("Call_History", criteria);

			if (dObj.containsTable("Call_History") && !dObj.isEmpty()) {
				Row row = dObj.getRow("Call_History");
				row.set("CALL_NOTES", callnotes);
				dObj.updateRow(row);
				dObj = ResourcesUtil.getInstance().update(dObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Finds a user whose landline, mobile, SDUser extension or SIP user equals the given value,
	 * and returns null when none match.
	 */
	public Long getUserIDForPhoneNumber(String phone) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaUser"));
		Join usercontactjoin = new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2);
		sql.addJoin(usercontactjoin);
		Join contactjoin = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 2);
		sql.addJoin(contactjoin);
		Join sdjoin = new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 1);
		sql.addJoin(sdjoin);
		Criteria cc1 = new Criteria(Column.getColumn("AaaContactInfo", "LANDLINE"), phone, 0);
		Criteria cc2 = new Criteria(Column.getColumn("AaaContactInfo", "MOBILE"), phone, 0);
		Criteria cc3 = new Criteria(Column.getColumn("SDUser", "EXTENSION"), phone, 0);
		Criteria cc4 = new Criteria(Column.getColumn("SDUser", "SIPUSER"), phone, 0);
		// Any of the four fields may match; when several users match, the first row returned
		// decides.
		sql.setCriteria(cc1.or(cc2).or(cc3).or(cc4));
		sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		DataObject DO = DataAccessUtil.getInstance().get(sql);
		if (DO != null && DO.containsTable("AaaUser")) {
			return DO.getFirstRow("AaaUser").getLong("USER_ID");
		}
		return null;
	}

}
