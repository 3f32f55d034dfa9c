package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.actionplugin.util.HSKeyGenerator;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The integration services of the v3 API: each service (Services) with its enabled flag and
 * configuration, its variables (ServiceActionConfig rows of the service with PARAM_TYPE
 * "variable") and its actions, whose storage and execution it takes from the service utility of
 * the older API.
 */
public class IntegrationUtil extends com.calvodex.servicedesk.utils.IntegrationUtil {

	private static final Logger logger = Logger.getLogger(IntegrationUtil.class.getName());
	private static final String VARIABLE = "variable";
	private static IntegrationUtil integrationUtil;

	public static synchronized IntegrationUtil getInstance() {
		if (integrationUtil == null) {
			integrationUtil = new IntegrationUtil();
		}
		bnd = new SDResourceBundle(Locale.getDefault());
		return integrationUtil;
	}

	/**
	 * The service with that name: id, name, description, isEnabled and configuration, or null
	 * when there is none.
	 */
	public JSONObject getIntegrationService(String serviceName) throws Exception {
		Long serviceID = getServiceID(serviceName);
		return serviceID == null ? null : getIntegrationService(serviceID);
	}

	public JSONObject getIntegrationService(Long serviceID) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get("Services", new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, QueryConstants.EQUAL));
		if (dobj.isEmpty()) {
			return null;
		}
		Row row = dobj.getFirstRow("Services");
		JSONObject service = new JSONObject();
		service.put("id", row.get("SERVICEID"));
		service.put("name", row.get("SERVICENAME"));
		service.put("description", row.get("DESCRIPTION") == null ? JSONObject.NULL : row.get("DESCRIPTION"));
		service.put("isEnabled", Boolean.TRUE.equals(row.get("ISENABLED")));
		Object config = row.get("CONFIGURATION");
		service.put("configuration", config == null || config.toString().isEmpty() ? new JSONObject() : new JSONObject(config.toString()));
		return service;
	}

	public Long getIntegrationServiceID(String serviceName) {
		return getServiceID(serviceName);
	}

	public String getIntegrationServiceName(Long serviceID) throws Exception {
		JSONObject service = getIntegrationService(serviceID);
		return service == null ? null : service.getString("name");
	}

	public JSONObject getIntegrationServiceConfiguration(String serviceName) throws Exception {
		JSONObject service = getIntegrationService(serviceName);
		return service == null ? new JSONObject() : service.getJSONObject("configuration");
	}

	public JSONObject getIntegrationServiceConfiguration(Long serviceID) throws Exception {
		JSONObject service = getIntegrationService(serviceID);
		return service == null ? new JSONObject() : service.getJSONObject("configuration");
	}

	public boolean isServiceEnabled(String serviceName) throws Exception {
		JSONObject service = getIntegrationService(serviceName);
		return service != null && service.getBoolean("isEnabled");
	}

	/**
	 * Besides the name, description and actions, the service's enabled flag ("isEnabled") and
	 * configuration ("configuration") are written, and its "variables" are added or updated.
	 */
	@Override
	public Long saveServiceDetails(JSONObject inputJson, Long serviceID) throws Exception {
		EntityOperation operation = serviceID == null ? EntityOperation.ADD : EntityOperation.UPDATE;
		String serviceName = inputJson.has("name") ? inputJson.getString("name") : getIntegrationServiceName(serviceID);
		DefaultIntegrationHandler handler = getIntegrationHandler(serviceName);
		EntityBeanObject bean = new EntityBeanObject();
		for (String key : inputJson.keySet()) {
			bean.put(key, inputJson.get(key));
		}
		bean.put("name", serviceName);
		if (!bean.has("variables")) {
			// The stored variables, named without a value, stand for themselves (getVariableMap).
			JSONArray stored = new JSONArray();
			for (String name : getIntegrationVariables(serviceID).keySet()) {
				stored.put(new JSONObject().put("name", name));
			}
			bean.put("variables", stored);
		}
		APIRequest request = APIRequest.getInstance(new InputData(inputJson, null, serviceID), null, true, operation);
		if (!handler.isApiAllowedForCurrentLicense(request)) {
			throw messageUtil.constructSDException("sdp.common.operation.autherror");
		}
		// On an update the fields given are the changed ones.
		Map<String, FieldDiff> diff = new HashMap<>();
		if (operation == EntityOperation.UPDATE) {
			for (String key : inputJson.keySet()) {
				diff.put(key, new FieldDiff(key, null, inputJson.get(key)));
			}
		}
		if (!handler.testConnection(request, bean, diff)) {
			throw messageUtil.constructSDException("lb.sdp.not.reachable");
		}
		handler.preFunction(request, operation, inputJson);
		serviceID = saveService(inputJson, serviceID);
		request.entityId = serviceID;
		handler.Callback(request, operation, getIntegrationService(serviceID), bean);
		return serviceID;
	}

	private Long saveService(JSONObject inputJson, Long serviceID) throws Exception {
		if (serviceID == null || inputJson.has("name") || inputJson.has("description") || inputJson.has("actions")) {
			JSONObject serviceJson = new JSONObject(inputJson.toString());
			if (serviceID == null && !serviceJson.has("actions")) {
				serviceJson.put("actions", new JSONArray());
			}
			serviceID = super.saveServiceDetails(serviceJson, serviceID);
		}
		if (serviceID != null && (inputJson.has("isEnabled") || inputJson.has("configuration"))) {
			UpdateQuery uq = new UpdateQueryImpl("Services");
			uq.setCriteria(new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, QueryConstants.EQUAL));
			if (inputJson.has("isEnabled")) {
				uq.setUpdateColumn("ISENABLED", inputJson.getBoolean("isEnabled"));
			}
			if (inputJson.has("configuration")) {
				uq.setUpdateColumn("CONFIGURATION", inputJson.get("configuration").toString());
			}
			DataAccessUtil.getInstance().update(uq);
		}
		if (serviceID != null && inputJson.has("variables")) {
			JSONArray variables = inputJson.getJSONArray("variables");
			for (int i = 0; i < variables.length(); i++) {
				JSONObject variable = variables.getJSONObject(i);
				saveVariable(serviceID, variable.getString("name"), variable.isNull("value") ? null : variable.opt("value"), variable.optBoolean("is_encrypted", false));
			}
		}
		if (serviceID != null && inputJson.has("app_service_action")) {
			// The keys of the service's action (its credentials and tokens) are kept as its encrypted variables.
			JSONArray serviceActions = inputJson.getJSONArray("app_service_action");
			for (int i = 0; i < serviceActions.length(); i++) {
				JSONArray actions = serviceActions.getJSONObject(i).optJSONArray("actions", new JSONArray());
				for (int j = 0; j < actions.length(); j++) {
					saveVariable(serviceID, actions.getJSONObject(j).getString("key"), actions.getJSONObject(j).opt("value"), true);
				}
			}
		}
		return serviceID;
	}

	/**
	 * The handler that a service's calls are handed to, by its name (IntegrationName); the
	 * default one for a service without rules of its own.
	 */
	public DefaultIntegrationHandler getIntegrationHandler(String serviceName) throws Exception {
		for (IntegrationName integration : IntegrationName.values()) {
			if (integration.getIntegrationName().equals(serviceName)) {
				return integration.getHandler().getDeclaredConstructor().newInstance();
			}
		}
		return new DefaultIntegrationHandler();
	}

	/**
	 * The service goes with its variables, deleted together, and its handler is told after each.
	 */
	@Override
	public void deleteService(Long serviceID) {
		try {
			String serviceName = getIntegrationServiceName(serviceID);
			super.deleteService(serviceID);
			if (serviceName == null) {
				return;
			}
			DataAccessUtil.getInstance().delete(getVariableCriteria(serviceID, null));
			DefaultIntegrationHandler handler = getIntegrationHandler(serviceName);
			APIRequest request = APIRequest.getInstance(null, null, true, EntityOperation.DELETE);
			request.entityId = serviceID;
			handler.Callback(request, EntityOperation.DELETE, new JSONObject().put("id", serviceID).put("name", serviceName), null);
			handler.handleVariablesBulkDelete(serviceName, true);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Service " + serviceID + " not deleted with its variables", e);
		}
	}

	/**
	 * The service's variables by name, each {"id", "value"}, encrypted values decrypted.
	 */
	public JSONObject getIntegrationVariables(Long serviceID) throws Exception {
		JSONObject variables = new JSONObject();
		if (serviceID == null) {
			return variables;
		}
		DataObject dobj = DataAccessUtil.getInstance().get("ServiceActionConfig", getVariableCriteria(serviceID, null));
		Iterator<?> rows = dobj.getRows("ServiceActionConfig");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			Object value = row.get("PARAM_VALUE");
			if (value != null && Boolean.TRUE.equals(row.get("IS_ENCRYPTED"))) {
				value = getDecryptedValue(value.toString());
			}
			variables.put((String) row.get("PARAM_KEY"), new JSONObject().put("id", String.valueOf(row.get("SERVICEACTIONCONFIGID"))).put("value", value == null ? JSONObject.NULL : value));
		}
		return variables;
	}

	public JSONObject getIntegrationVariables(String serviceName) throws Exception {
		return getIntegrationVariables(getServiceID(serviceName));
	}

	/**
	 * Sets each variable named in variables (name to value) of the service; encryptedNames, when
	 * given, names the ones kept encrypted.
	 */
	public void updateVariables(JSONObject variables, Long serviceID, JSONArray encryptedNames) throws Exception {
		Iterator<String> names = variables.keys();
		while (names.hasNext()) {
			String name = names.next();
			boolean encrypt = encryptedNames != null && encryptedNames.toList().contains(name);
			saveVariable(serviceID, name, variables.get(name), encrypt);
		}
	}

	private void saveVariable(Long serviceID, String name, Object value, boolean encrypt) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get("ServiceActionConfig", getVariableCriteria(serviceID, name));
		if (value == null) {
			// A variable sent without a value keeps the stored one.
			return;
		}
		String stored = encrypt ? getEncryptedValue(value.toString()) : value.toString();
		if (dobj.isEmpty()) {
			Row row = new Row("ServiceActionConfig");
			row.set("SERVICEID", serviceID);
			row.set("PARAM_TYPE", VARIABLE);
			row.set("PARAM_KEY", name);
			row.set("PARAM_VALUE", stored);
			row.set("IS_ENCRYPTED", encrypt);
			DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
			newDO.addRow(row);
			DataAccessUtil.getInstance().add(newDO);
		} else {
			Row row = dobj.getFirstRow("ServiceActionConfig");
			row.set("PARAM_VALUE", stored);
			row.set("IS_ENCRYPTED", encrypt);
			dobj.updateRow(row);
			DataAccessUtil.getInstance().update(dobj);
		}
	}

	private Criteria getVariableCriteria(Long serviceID, String name) {
		Criteria criteria = new Criteria(Column.getColumn("ServiceActionConfig", "SERVICEID"), serviceID, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), VARIABLE, QueryConstants.EQUAL));
		return name == null ? criteria : criteria.and(new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_KEY"), name, QueryConstants.EQUAL));
	}

	public String getEncryptedValue(String value) {
		return value == null ? null : CryptoUtil.encrypt(value);
	}

	public String getDecryptedValue(String value) {
		return value == null ? null : CryptoUtil.decrypt(value);
	}

	/** The API key ("apikey", else "accesstoken") variable of the service. */
	public String getApiKey(Long serviceID) throws Exception {
		JSONObject variables = getIntegrationVariables(serviceID);
		JSONObject key = variables.has("apikey") ? variables.getJSONObject("apikey") : variables.optJSONObject("accesstoken");
		return key == null ? null : key.optString("value", null);
	}

	/**
	 * The address of an integrated application (protocol://server:port from its "url" variable),
	 * or null when it is not integrated.
	 */
	public String getMEAppURL(String appName) throws Exception {
		JSONObject url = getIntegrationVariables(appName).optJSONObject("url");
		if (url == null || url.isNull("value")) {
			return null;
		}
		Map<String, Object> parts = processURL(url.getString("value"));
		return parts.get("appProtocol") + "://" + parts.get("appServerName") + ":" + parts.get("appServerPort");
	}

	/** Protocol ("appProtocol"), host ("appServerName") and port ("appServerPort", a Long) of a URL. */
	public Map<String, Object> processURL(String url) throws Exception {
		URL parsed = new URL(url.contains("://") ? url : "http://" + url);
		Map<String, Object> result = new HashMap<>();
		result.put("appProtocol", parsed.getProtocol());
		result.put("appServerName", parsed.getHost());
		result.put("appServerPort", (long) (parsed.getPort() != -1 ? parsed.getPort() : parsed.getDefaultPort()));
		return result;
	}

	/** Whether the application answers the given servlet URL with HTTP 200. */
	public boolean isMEAppServerRunning(String invokeServlet) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(invokeServlet).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			logger.log(Level.INFO, "Application at {0} not reachable: {1}", new Object[] { invokeServlet, e.getMessage() });
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * The application's sign-in ticket for the user ({"AuthTicket": ...}), asked of the
	 * application (/RestAPI/GetAuthToken) with the product's handshake key and the user's login.
	 */
	public JSONObject getAuthToken(Long userID, String appName) throws Exception {
		String appURL = getMEAppURL(appName);
		if (appURL == null) {
			return null;
		}
		String postContent = "PRODUCT_NAME=CalvoDex ServiceDesk Plus&HANDSHAKE_KEY=" + HSKeyGenerator.getInstance().getKey() + "&loginName=" + URLEncoder.encode(ServiceDeskUtil.getInstance().getLoginNameFor(userID), "UTF-8");
		return new JSONObject(CommonUtil.getInstance().getResponseObjectFromURL(appURL + "/RestAPI/GetAuthToken", "POST", postContent));
	}

	/**
	 * The build of the integrated ADManager Plus (BUILD_NUMBER of its product configuration),
	 * kept where the ADManager Plus pages read it (GlobalConfig BUILD_NUMBER, ADMP_INTEGRATION).
	 */
	public void updateADMPBuildNumber() throws Exception {
		String appURL = getMEAppURL("ADManager Plus");
		if (appURL == null) {
			return;
		}
		JSONObject config = new JSONObject(CommonUtil.getInstance().getResponseObjectFromURL(appURL + "/servlet/ProductConfig?appName=CalvoDex%20ADManager%20Plus", "GET", null));
		if (config.has("BUILD_NUMBER")) {
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("BUILD_NUMBER", "ADMP_INTEGRATION", config.get("BUILD_NUMBER").toString());
		}
	}

	/** The menus (MenuAction rows) of an integrated application turned on or off with it. */
	public void updateMenusForMEApp(Long serviceID, boolean enable) throws Exception {
		UpdateQuery uq = new UpdateQueryImpl("MenuAction");
		uq.setCriteria(new Criteria(Column.getColumn("MenuAction", "APP_ID"), serviceID, QueryConstants.EQUAL));
		uq.setUpdateColumn("ISENABLED", enable);
		DataAccessUtil.getInstance().update(uq);
	}

	/** The service's alert goes to the system log, where the administrator reads it. */
	public void addAlert(String serviceName, String message) {
		try {
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", serviceName + ": " + message, " ", 2, 2);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Alert of " + serviceName + " not recorded: " + message, e);
		}
	}

	/** An operation (add, update, delete) on the service, in the system log. */
	public void addHistory(String operation, String serviceName, Long serviceID) throws Exception {
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", serviceName + " (" + serviceID + ") : " + operation, " ", 2, 2);
	}

	public String getDefaultTelephonyServiceName() throws Exception {
		JSONObject name = getIntegrationVariables("Telephony").optJSONObject("name");
		if (name != null && isServiceEnabled("Telephony")) {
			return name.getString("value");
		}
		return isZohoTelephonyIntegrated() ? "ZohoTelephony" : null;
	}

	public boolean isZohoTelephonyIntegrated() throws Exception {
		return isServiceEnabled("ZohoTelephony");
	}

	/** Whether the Avaya client library (com.avaya.jtapi.tsapi) is on the class path. */
	public boolean isAvayaJarPresent() {
		try {
			Class.forName("com.avaya.jtapi.tsapi.TsapiPeer");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * The user whose mobile number (AaaContactInfo.MOBILE) is the given one: id, name and
	 * email_id; empty when there is none.
	 */
	public JSONObject getUserDetails(String mobileNumber) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID" }, new String[] { "CONTACTINFO_ID" }, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "MOBILE"), mobileNumber, QueryConstants.EQUAL));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		JSONObject user = new JSONObject();
		if (!dobj.isEmpty() && dobj.containsTable("AaaUser")) {
			Row userRow = dobj.getFirstRow("AaaUser");
			user.put("id", String.valueOf(userRow.get("USER_ID")));
			user.put("name", userRow.get("FIRST_NAME"));
			user.put("email_id", dobj.getFirstValue("AaaContactInfo", "EMAILID"));
		}
		return user;
	}

	/**
	 * Runs the service's action of that name, its placeholders filled from the service's
	 * variables ("Service.<name>") and the payload's keys. Returns the answer's data as text.
	 */
	public String executeIntegrationServiceAction(String actionName, Long serviceID, JSONObject payload) throws Exception {
		Long actionID = getActionID(actionName, serviceID);
		if (actionID == null) {
			throw new Exception("No action " + actionName + " in service " + serviceID);
		}
		JSONObject fieldValues = new JSONObject();
		JSONObject variables = getIntegrationVariables(serviceID);
		Iterator<String> names = variables.keys();
		while (names.hasNext()) {
			String name = names.next();
			fieldValues.put("Service." + name, String.valueOf(variables.getJSONObject(name).get("value")));
		}
		if (payload != null) {
			Iterator<String> keys = payload.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = payload.get(key);
				fieldValues.put(key, value instanceof String ? value : value.toString());
			}
		}
		JSONObject result = executeAction(actionID, fieldValues, null, null, null);
		Object data = result.opt("data");
		return data == null ? new JSONObject().put("error", result.optString("message")).toString() : data.toString();
	}

	/** A queued service call: {"service_id" or "service_name", "action", "payload"}. */
	public void executeServiceAction(JSONObject data) throws Exception {
		if (data == null) {
			return;
		}
		Long serviceID = data.has("service_id") ? data.getLong("service_id") : getServiceID(data.getString("service_name"));
		executeIntegrationServiceAction(data.getString("action"), serviceID, data.optJSONObject("payload"));
	}

	/** The service's configuration replaced by the given one. */
	public void updateIntegrationServiceConfiguration(JSONObject configuration, Long serviceID) throws Exception {
		saveServiceDetails(new JSONObject().put("configuration", configuration), serviceID);
	}

	/** The application id that the service's callers must name ("appID" of its configuration or variables). */
	public String getIntegrationServiceAppID(String serviceName) throws Exception {
		JSONObject configuration = getIntegrationServiceConfiguration(serviceName);
		if (configuration.has("appID")) {
			return configuration.getString("appID");
		}
		JSONObject appID = getIntegrationVariables(serviceName).optJSONObject("appID");
		return appID == null || appID.isNull("value") ? null : appID.get("value").toString();
	}

	/** An action with its request and response configuration. */
	public JSONObject getFullActionDetails(Long actionID) throws Exception {
		return getServiceActionDetails(actionID);
	}

	/*
	 * The data that a service keeps about the product's records (ServiceFieldsData): under a
	 * type ("user", "Calendar", "Change", ...) and a key (a user's or an event's id), a JSON value.
	 * Each entry reads back as {"fieldsDataID", "key", "value"}.
	 */

	public boolean saveFieldsData(Long serviceID, String type, String key, String value) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get("ServiceFieldsData", getFieldsDataCriteria(serviceID, type, key));
		if (dobj.isEmpty()) {
			Row row = new Row("ServiceFieldsData");
			row.set("SERVICEID", serviceID);
			row.set("DATATYPE", type);
			row.set("DATAKEY", key);
			row.set("DATAVALUE", value);
			dobj = ResourcesUtil.getInstance().constructDataObject();
			dobj.addRow(row);
			DataAccessUtil.getInstance().add(dobj);
		} else {
			Row row = dobj.getFirstRow("ServiceFieldsData");
			row.set("DATAVALUE", value);
			dobj.updateRow(row);
			DataAccessUtil.getInstance().update(dobj);
		}
		return true;
	}

	public void updateFieldsData(Long fieldsDataID, String value) throws Exception {
		UpdateQuery uq = new UpdateQueryImpl("ServiceFieldsData");
		uq.setCriteria(new Criteria(Column.getColumn("ServiceFieldsData", "FIELDSDATAID"), fieldsDataID, QueryConstants.EQUAL));
		uq.setUpdateColumn("DATAVALUE", value);
		DataAccessUtil.getInstance().update(uq);
	}

	public void deleteFieldsData(Long fieldsDataID) throws Exception {
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ServiceFieldsData", "FIELDSDATAID"), fieldsDataID, QueryConstants.EQUAL));
	}

	public void deleteFieldsData(Long serviceID, String type, String key) throws Exception {
		DataAccessUtil.getInstance().delete(getFieldsDataCriteria(serviceID, type, key));
	}

	/** The entry under that key, or null. */
	public JSONObject getFieldsData(String serviceName, String type, String key) {
		try {
			DataObject dobj = DataAccessUtil.getInstance().get("ServiceFieldsData", getFieldsDataCriteria(getServiceID(serviceName), type, key));
			return dobj.isEmpty() ? null : toFieldsData(dobj.getFirstRow("ServiceFieldsData"));
		} catch (Exception e) {
			logger.log(Level.WARNING, "Data of " + serviceName + " not read", e);
			return null;
		}
	}

	/** The first entry of the type whose value has that property value, or null. */
	public JSONObject getFieldsData(String serviceName, String type, String property, String propertyValue) {
		JSONObject all = getFieldsData(serviceName, type);
		if (all != null) {
			for (String key : all.keySet()) {
				JSONObject entry = all.getJSONObject(key);
				if (propertyValue != null && propertyValue.equals(entry.getJSONObject("value").opt(property) == null ? null : entry.getJSONObject("value").get(property).toString())) {
					return entry;
				}
			}
		}
		return null;
	}

	/** Every entry of the type by key, or null when there is none. */
	public JSONObject getFieldsData(String serviceName, String type) {
		try {
			DataObject dobj = DataAccessUtil.getInstance().get("ServiceFieldsData", getFieldsDataCriteria(getServiceID(serviceName), type, null));
			if (dobj.isEmpty()) {
				return null;
			}
			JSONObject all = new JSONObject();
			Iterator<?> rows = dobj.getRows("ServiceFieldsData");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				all.put((String) row.get("DATAKEY"), toFieldsData(row));
			}
			return all;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Data of " + serviceName + " not read", e);
			return null;
		}
	}

	/**
	 * Every entry looked up from the product's side: by service name, type and the id in the
	 * entry's value, the entries ({"moduleId": key, "fieldsDataID"}) that name it.
	 */
	public JSONObject getReverseFieldData() throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ServiceFieldsData"));
		query.addJoin(new Join("ServiceFieldsData", "Services", new String[] { "SERVICEID" }, new String[] { "SERVICEID" }, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("ServiceFieldsData", "*"));
		query.addSelectColumn(Column.getColumn("Services", "*"));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		JSONObject reverse = new JSONObject();
		Iterator<?> rows = dobj.getRows("ServiceFieldsData");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			JSONObject value = toFieldsData(row).getJSONObject("value");
			if (!value.has("id")) {
				continue;
			}
			String serviceName = (String) dobj.getRow("Services", new Criteria(Column.getColumn("Services", "SERVICEID"), row.get("SERVICEID"), QueryConstants.EQUAL)).get("SERVICENAME");
			JSONObject byType = reverse.optJSONObject(serviceName);
			if (byType == null) {
				byType = new JSONObject();
				reverse.put(serviceName, byType);
			}
			JSONObject byId = byType.optJSONObject((String) row.get("DATATYPE"));
			if (byId == null) {
				byId = new JSONObject();
				byType.put((String) row.get("DATATYPE"), byId);
			}
			String id = value.get("id").toString();
			JSONArray entries = byId.optJSONArray(id);
			if (entries == null) {
				entries = new JSONArray();
				byId.put(id, entries);
			}
			entries.put(new JSONObject().put("moduleId", row.get("DATAKEY")).put("fieldsDataID", row.get("FIELDSDATAID")));
		}
		return reverse;
	}

	private JSONObject toFieldsData(Row row) {
		Object value = row.get("DATAVALUE");
		return new JSONObject().put("fieldsDataID", row.get("FIELDSDATAID")).put("key", row.get("DATAKEY"))
				.put("value", value == null ? new JSONObject() : new JSONObject(value.toString()));
	}

	private Criteria getFieldsDataCriteria(Long serviceID, String type, String key) {
		Criteria criteria = new Criteria(Column.getColumn("ServiceFieldsData", "SERVICEID"), serviceID, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ServiceFieldsData", "DATATYPE"), type, QueryConstants.EQUAL));
		return key == null ? criteria : criteria.and(new Criteria(Column.getColumn("ServiceFieldsData", "DATAKEY"), key, QueryConstants.EQUAL));
	}
}
