/*
 * Validates JSON descriptions of external HTTP services and their actions, stores them across the
 * Services, ServiceAction, ServiceActionConfig, ServiceActionFields, ServiceRequestData and
 * ServiceResponseScript tables, and reads them back as the same JSON shape. Writes run
 * parseInputJson first, then saveServiceDetails or saveServiceActionDetails, which fan out into
 * config, field and script savers. The config savers share the configArray field, so
 * saveServiceActionReqConfigDetails resets it and is synchronized. executeAction loads an action's
 * stored config, fills ${{key}} placeholders from ticket, service and caller values, sends the
 * HTTP request through CommonUtil and records an audit row in ServiceIntegAudit.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIJSONUtil;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.transaction.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;

public class IntegrationUtil {

	/**
	 * Created lazily on the first getInstance call and reused after that; the class has no other
	 * constructor calls.
	 */
	private static IntegrationUtil integUtil;
	private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());
	/**
	 * Public and static, and replaced by getInstance on every call, so it always reflects the JVM
	 * default locale at the time of the most recent getInstance.
	 */
	public static SDResourceBundle bnd = null;
	protected MessageUtil messageUtil = MessageUtil.getInstance();
	/**
	 * Accumulates one JSON object per config row (param_key, param_value, param_type,
	 * is_encrypted) while a request_configs object is being flattened;
	 * saveServiceActionReqConfigDetails assigns a fresh array before each use, and
	 * getRequestConfigArray and jsonObjectExpander only append to it.
	 */
	private JSONArray configArray;

	/**
	 * Returns the shared instance, creating it if absent; each call also builds a new
	 * SDResourceBundle for the default locale and stores it in bnd, even when the instance already
	 * existed.
	 */
	public static IntegrationUtil getInstance() throws Exception {
		if (integUtil == null) {
			integUtil = new IntegrationUtil();
		}
		Locale locale = Locale.getDefault();
		bnd = new SDResourceBundle(locale);
		return integUtil;
	}

	/**
	 * For each listed key that is present on the given object, requires its value to be a
	 * JSONObject; absent keys pass, and the first key of the wrong type stops the check with an
	 * "invalid" exception naming that key.
	 */
	private void checkActionKeyTypes(JSONObject perAction) throws Exception {
		if (perAction.has("request_configs")) {
			checkType(perAction, "request_configs", JSONObject.class);
		}
		if (perAction.has("request_params")) {
			checkType(perAction, "request_params", JSONObject.class);
		}
		if (perAction.has("auth_details")) {
			checkType(perAction, "auth_details", JSONObject.class);
		}
		if (perAction.has("url_params")) {
			checkType(perAction, "url_params", JSONObject.class);
		}
		if (perAction.has("request_headers")) {
			checkType(perAction, "request_headers", JSONObject.class);
		}
		if (perAction.has("request_payload")) {
			checkType(perAction, "request_payload", JSONObject.class);
		}
		if (perAction.has("request_fields")) {
			checkType(perAction, "request_fields", JSONObject.class);
		}
		if (perAction.has("response_configs")) {
			checkType(perAction, "response_configs", JSONObject.class);
		}
		if (perAction.has("response_fields")) {
			checkType(perAction, "response_fields", JSONObject.class);
		}
		if (perAction.has("response_script")) {
			checkType(perAction, "response_script", JSONObject.class);
		}
	}

	/**
	 * Throws the "mandatory not found" exception, with the key as its only message parameter, when
	 * the key is absent; a key that is present with a JSON null value passes.
	 */
	private void checkExistence(JSONObject input, String key) throws Exception {
		List paramsList = new LinkedList<>();
		paramsList.add(key);
		if (!input.has(key)) {
			throw messageUtil.constructSDException("sdp.api.validation.mandatory.notfound", paramsList);
		}
	}

	/**
	 * Rejects a value that is empty or only whitespace, e.g. "" fails isEmpty and "   " trims to
	 * length 0; the exception carries no parameters, so it does not name the key.
	 */
	private void checkEmpty(JSONObject input, String key) throws Exception {
		List paramsList = new LinkedList<>();
		if (input.getString(key).isEmpty() || input.getString(key).trim().length() == 0) {
			throw messageUtil.constructSDException("sdp.api.validation.mandatory.update.empty", paramsList);
		}
	}

	/**
	 * Uses Class.isInstance on the stored value, so a JSON string that merely looks like an
	 * object, such as "{}" in quotes, fails a JSONObject check because it is stored as a String.
	 */
	private void checkType(JSONObject input, String key, Class type) throws Exception {
		List paramsList = new LinkedList<>();
		paramsList.add(key);
		if (!type.isInstance(input.get(key))) {
			throw messageUtil.constructSDException("sdp.api.validation.invalid", paramsList);
		}
	}

	/**
	 * Presence first, then type, so a missing key reports "not found" rather than "invalid".
	 */
	private void validateDataType(JSONObject input, String key, Class type) throws Exception {
		checkExistence(input, key);
		checkType(input, key, type);
	}

	/**
	 * Presence first, then non-blank text; the order keeps a missing key from reaching getString.
	 */
	private void validateData(JSONObject input, String key) throws Exception {
		checkExistence(input, key);
		checkEmpty(input, key);
	}

	/**
	 * Enforces the minimum shape for a new action: non-blank name; request_configs object holding
	 * a request_params object with non-blank http_method and url; and an auth_details object with
	 * non-blank auth_mechanism. The first failing check throws and later checks are not reached.
	 */
	public void parseActionJsonForAdd(JSONObject perAction) throws Exception {
		validateData(perAction, "name");
		validateDataType(perAction, "request_configs", JSONObject.class);

		JSONObject reqConfig = perAction.getJSONObject("request_configs");
		validateDataType(reqConfig, "request_params", JSONObject.class);

		JSONObject reqParams = reqConfig.getJSONObject("request_params");
		validateData(reqParams, "http_method");
		validateData(reqParams, "url");

		validateDataType(reqConfig, "auth_details", JSONObject.class);
		JSONObject authDetails = reqConfig.getJSONObject("auth_details");
		validateData(authDetails, "auth_mechanism");

		// Runs on the action object itself, so it only constrains keys found at the action's top
		// level.
		checkActionKeyTypes(perAction);
	}

	/**
	 * An update needs only a non-blank id; name is optional but may not be blanked, and other keys
	 * are type-checked only when present.
	 */
	public void parseActionJsonForUpdate(JSONObject perAction) throws Exception {
		validateData(perAction, "id");
		if (perAction.has("name")) {
			checkEmpty(perAction, "name");
		}

		checkActionKeyTypes(perAction);
	}

	/**
	 * Dispatches on operation, compared case-insensitively; an operation matching none of the four
	 * names passes without any checks. Each branch throws on the first invalid element, so later
	 * elements are not examined.
	 */
	public void parseInputJson(JSONArray inputArray, String operation) throws Exception {
		
		// Compares the serialized array text, so it catches exactly one empty object; an empty
		// array "[]" does not match here and instead fails at getJSONObject(0) in the
		// single-element branches.
		if(inputArray.toString().equals("[{}]")) {
			throw messageUtil.constructSDException("sdp.api.errormessage.inputdata.entitykeynotfound");
		}

		// Only the first array element is read as the service; any further elements are ignored.
		// The actions key must hold a JSONArray and each element goes through the full add checks.
		if (operation.equalsIgnoreCase("addservice")) {
			JSONObject inputJson = inputArray.getJSONObject(0);
			validateData(inputJson, "name");
			validateDataType(inputJson, "actions", JSONArray.class);

			JSONArray allActions = inputJson.getJSONArray("actions");
			int allActionsLength = allActions.length();
			for (int j = 0; j < allActionsLength; j++) {
				JSONObject perAction = allActions.getJSONObject(j);
				parseActionJsonForAdd(perAction);
			}
		}

		// Every element of the input array is treated as a separate action to add.
		if (operation.equalsIgnoreCase("addaction")) {
			int inputArrayLength = inputArray.length();
			for(int j=0; j<inputArrayLength; j++)
			{
				JSONObject perAction = inputArray.getJSONObject(j);
				parseActionJsonForAdd(perAction);
			}
		}
		
		// An update needs the service id; actions, when given, must be an array and each entry is
		// checked with the lighter update rules, which require an id on every entry.
		if (operation.equalsIgnoreCase("updateservice")) {
			JSONObject inputJson = inputArray.getJSONObject(0);
			validateData(inputJson, "id");
			if (inputJson.has("name")) {
				checkEmpty(inputJson, "name");
			}
			
			if (inputJson.has("actions")) 
			{
				checkType(inputJson, "actions", JSONArray.class);

				JSONArray allActions = inputJson.getJSONArray("actions");
				int allActionsLength = allActions.length();
				for (int j = 0; j < allActionsLength; j++) {
					JSONObject perAction = allActions.getJSONObject(j);
					parseActionJsonForUpdate(perAction);
				}
			}
		}
		
		// Only the first element is validated for a single action update.
		if (operation.equalsIgnoreCase("updateaction")) {
			JSONObject perAction = inputArray.getJSONObject(0);
			parseActionJsonForUpdate(perAction);
		}
	}

	/**
	 * Always throws: it looks up the ID of the service that already holds the name so the error
	 * message can carry both, with parameters in the order name, ID.
	 */
	private void handleDuplicateServiceNameException(String serviceName) throws Exception {
		List paramsList = new LinkedList<>();
		Long serviceID = getInstance().getServiceID(serviceName);
		logger.log(Level.INFO, "DuplicateServiceNameException: Service name [{0}] already exists with ID {1}",
				new Object[] { serviceName, serviceID });
		paramsList.add(serviceName);
		paramsList.add(serviceID);
		throw MessageUtil.getInstance().constructSDException("api.integ.dupservicename", paramsList);
	}

	/**
	 * Always throws, after looking up the clashing action's ID within the same service; parameters
	 * are name then ID.
	 */
	private void handleDuplicateActionNameException(String actionName, Long serviceID) throws Exception {
		List paramsList = new LinkedList<>();
		Long actionID = getInstance().getActionID(actionName, serviceID);
		logger.log(Level.INFO, "DuplicateServiceNameException: Service name [{0}] already exists with ID {1}",
				new Object[] { actionName, actionID });
		paramsList.add(actionName);
		paramsList.add(actionID);
		throw MessageUtil.getInstance().constructSDException("api.integ.dupactionname", paramsList);
	}

	/**
	 * Maps an action to its owning service. Unlike the name-based lookups, errors here are logged
	 * and rethrown to the caller.
	 */
	public Long getServiceID(Long actionID) throws Exception {
		Long serviceID = null;
		try {
			Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
			serviceID = (Long) DBUtilities.getInstance().getResultObject("ServiceAction", crit, "SERVICEID");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while fetching ID of service for action with ID [{0}] : {1}",
					new Object[] { actionID, e.getMessage() });
			e.printStackTrace();
			throw e;
		}
		return serviceID;
	}

	/**
	 * Looks a service up by exact name. Errors are logged and turned into null, which callers
	 * treat the same as no matching service.
	 */
	public Long getServiceID(String serviceName) {
		Long serviceID = null;
		try {
			Criteria crit = new Criteria(Column.getColumn("Services", "SERVICENAME"), serviceName, QueryConstants.EQUAL);
			serviceID = (Long) DBUtilities.getInstance().getResultObject("Services", crit, "SERVICEID");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while fetching ID of service with name [{0}] : {1}",
					new Object[] { serviceName, e.getMessage() });
			e.printStackTrace();
		}
		return serviceID;
	}

	/**
	 * Action names are matched together with the service ID, so the same action name can exist
	 * under different services. Errors yield null, as in getServiceID(String).
	 */
	public Long getActionID(String actionName, Long serviceID) {
		Long actionID = null;
		try {
			Criteria crit1 = new Criteria(Column.getColumn("ServiceAction", "ACTIONNAME"), actionName, QueryConstants.EQUAL);
			Criteria crit2 = new Criteria(Column.getColumn("ServiceAction", "SERVICEID"), serviceID, QueryConstants.EQUAL);
			actionID = (Long) DBUtilities.getInstance().getResultObject("ServiceAction", crit1.and(crit2),
					"SERVICEACTIONID");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception at fetching ID of action with name {0}, belonging to service with ID {1} : {2}",
					new Object[] { actionName, serviceID, e.getMessage() });
			e.printStackTrace();
		}
		return actionID;
	}

	/**
	 * Produces "<Base64 ciphertext>&app=<key bytes>", using a DES key generated fresh for each
	 * call. The key bytes are written as signed decimals joined by underscores, e.g. bytes {12,
	 * -3, 40} become "12_-3_40", which is the form getDecriptedValue parses back.
	 */
	public String getEncriptedValue(String str) throws Exception {
		try {
			Cipher ecipher;
			ecipher = Cipher.getInstance("DES");
			SecretKey key = KeyGenerator.getInstance("DES").generateKey();
			String keyValue = null;
			byte[] b = key.getEncoded();
			// The first byte starts the string and each later byte is prefixed with "_", so there
			// is no leading or trailing separator.
			for (int i = 0; i < b.length; i++) {
				if (keyValue == null) {
					keyValue = b[i] + "";
				} else {
					keyValue = keyValue + "_" + b[i];
				}
			}
			ecipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] utf8 = str.getBytes("UTF8");
			byte[] enc = ecipher.doFinal(utf8);
			return Base64.getEncoder().encodeToString(enc) + "&app=" + keyValue;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception when encrypting value: {0}", e.getMessage());
			e.printStackTrace();
			return str;
		}
	}

	/**
	 * Reverses getEncriptedValue: the part after "&app=" is split on "_" and each piece parsed as
	 * a signed byte to rebuild the DES key; the part before is Base64-decoded and decrypted as
	 * UTF-8. A null input is returned as null.
	 */
	public String getDecriptedValue(String str) throws Exception {
		try {
			if (str == null) {
				return str;
			}
			String[] encryptedPWD = null;
			// A value without the "&app=" marker has no second element, so the next line throws
			// and the catch returns the input unchanged.
			encryptedPWD = str.split("&app=");
			String[] keyData = encryptedPWD[1].split("_");
			int keySize = keyData.length;
			byte[] keys = new byte[keySize];
			for (int i = 0; i < keySize; i++) {
				keys[i] = new Byte(keyData[i]);
			}
			Cipher dcipher = Cipher.getInstance("DES");
			dcipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys, "DES"));
			// The MIME decoder ignores characters outside the Base64 alphabet, such as line
			// breaks, whereas the basic encoder used on the way in never emits them.
			byte[] dec = Base64.getMimeDecoder().decode(encryptedPWD[0]);
			byte[] utf8 = dcipher.doFinal(dec);
			return new String(utf8, "UTF8");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception when decrypting value: {0}", e.getMessage());
			e.printStackTrace();
			return str;
		}
	}

	/**
	 * Turns each key of one config section into a row object tagged with paramType and appends it
	 * to configArray. For example, request_headers {"X-Token":"abc"} with encryptMe ["X-Token"]
	 * yields {param_key:"X-Token", param_value:<encrypted>, is_encrypted:true,
	 * param_type:"request_headers"}.
	 */
	public void jsonObjectExpander(JSONObject jsonObject, String paramType, List encryptMe) throws Exception {
		Iterator itr = jsonObject.keys();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			String paramValue = jsonObject.getString(key);
			JSONObject template = new JSONObject();
			template.put("param_key", key);
			if (encryptMe.contains(key)) {
				template.put("param_value", getEncriptedValue(paramValue));
				template.put("is_encrypted", true);
				// Removes the name from the caller's list once used, so the list left afterwards
				// holds only names that matched no key in this section.
				encryptMe.remove(key);
			} else {
				template.put("param_value", paramValue);
				template.put("is_encrypted", false);
			}
			template.put("param_type", paramType);
			// Appends to the shared array, so configArray must already be initialised;
			// saveServiceActionReqConfigDetails does this before calling getRequestConfigArray.
			configArray.put(template);
		}
	}

	/**
	 * Removes every stored payload body for the action; errors are logged and swallowed.
	 */
	public void deleteServiceRequestDataDetails(Long actionID) {
		try {
			Criteria crit = new Criteria(Column.getColumn("ServiceRequestData", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(crit);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while deleting request data for action with ID {0} : {1}",
					new Object[] { actionID, e.getMessage() });
			e.printStackTrace();
		}
	}

	/**
	 * Inserts one payload body row for the action without a user transaction; errors are logged
	 * and not rethrown, so the caller continues.
	 */
	public void addServiceRequestDataDetails(Long actionID, String data) {
		try {
			DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
			Row row = new Row("ServiceRequestData");
			row.set("SERVICEACTIONID", actionID);
			row.set("DATA", data);
			dObj.addRow(row);
			ResourcesUtil.getInstance().add(dObj);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while adding request data for action with ID {0}.", new Object[] { actionID });
			e.printStackTrace();
		}
	}

	/**
	 * Flattens request_configs into config row objects. encrypt_me lists "section.key" paths that
	 * pick which values are encrypted. Sections are expanded in a fixed order: request_params,
	 * url_params, request_headers, auth_details, response_format. A payload entry follows if
	 * present. The result is the shared configArray, not a new array.
	 */
	public JSONArray getRequestConfigArray(Long actionID, JSONObject request_configs) throws Exception 
	{
		JSONArray encryptMe = new JSONArray();
		if (request_configs.has("encrypt_me")) {
			encryptMe = request_configs.getJSONArray("encrypt_me");
		}

		List reqParmsEncryptMe = new ArrayList();
		List urlParmsEncryptMe = new ArrayList();
		List reqHeadersEncryptMe = new ArrayList();
		List authDetailsEncryptMe = new ArrayList();
		List response_fromat = new ArrayList();
		int encryptMeLength = encryptMe.length();
		try {
			for (int i = 0; i < encryptMeLength; i++) {
				String keyMap = encryptMe.getString(i);
				// Splits on a literal dot, e.g. "auth_details.password" gives section
				// "auth_details" and key "password"; for "a.b.c" only "b" is used as the key.
				String[] split = keyMap.split("\\.");
				// An entry without a dot has no split[1] and throws here. The inner catch skips
				// just that entry, so the remaining paths are still sorted. A prefix matching none
				// of the five sections is silently ignored.
				try {
				if (split[0].equals("request_params")) {
					reqParmsEncryptMe.add(split[1]);
				} else if (split[0].equals("url_params")) {
					urlParmsEncryptMe.add(split[1]);
				} else if (split[0].equals("request_headers")) {
					reqHeadersEncryptMe.add(split[1]);
				} else if (split[0].equals("auth_details")) {
					authDetailsEncryptMe.add(split[1]);
				} else if (split[0].equals("response_format")) {
					response_fromat.add(split[1]);
				}
				}catch(Exception e) {e.printStackTrace();}
			}
		} catch (Exception ex) {ex.printStackTrace();}
		// Each section is expanded only when present; a section missing from the input leaves its
		// stored rows untouched, because the save step deletes only keys that appear in
		// configArray.
		if (request_configs.has("request_params")) {
			JSONObject request_params = request_configs.getJSONObject("request_params");
			jsonObjectExpander(request_params, "request_params", reqParmsEncryptMe);
		}
		if (request_configs.has("url_params")) {
			JSONObject url_params = request_configs.getJSONObject("url_params");
			jsonObjectExpander(url_params, "url_params", urlParmsEncryptMe);
		}
		if (request_configs.has("request_headers")) {
			JSONObject request_headers = request_configs.getJSONObject("request_headers");
			jsonObjectExpander(request_headers, "request_headers", reqHeadersEncryptMe);
		}
		if (request_configs.has("auth_details")) {
			JSONObject auth_details = request_configs.getJSONObject("auth_details");
			jsonObjectExpander(auth_details, "auth_details", authDetailsEncryptMe);
		}
		if (request_configs.has("response_format")) {
			JSONObject error_details = request_configs.getJSONObject("response_format");
			jsonObjectExpander(error_details, "response_format", response_fromat);
		}
		// Whenever request_payload is present, the stored body is deleted first. The text "{}"
		// therefore clears the payload without writing a new one or a payload_params row.
		if (request_configs.has("request_payload")) {
			deleteServiceRequestDataDetails(actionID);
			String request_payload_string = request_configs.getString("request_payload");
			if (!request_payload_string.equals("{}")) {
				JSONObject request_payload = new JSONObject(request_payload_string);
				// Missing type or data default to empty strings; data is saved verbatim to
				// ServiceRequestData, and only the type goes into the config rows.
				String payLoadType = request_payload.has("type") ? request_payload.getString("type") : "";
				String payLoadData = request_payload.has("data") ? request_payload.getString("data") : "";
				addServiceRequestDataDetails(actionID, payLoadData);
				JSONObject payloadDataObj = new JSONObject();
				payloadDataObj.put("param_key", "payload_data_type");
			
				if(payLoadType.equalsIgnoreCase("form_url_encoded")) {
					payloadDataObj.put("param_value", "form_url_encoded");
				} else {
					payloadDataObj.put("param_value", payLoadType);
				}
				payloadDataObj.put("param_type", "payload_params");
				payloadDataObj.put("is_encrypted", false);
				// The payload type is stored as key payload_data_type under param_type
				// payload_params; getServiceActionReqConfigDetails finds it by that type and
				// rejoins it with the stored body.
				configArray.put(payloadDataObj);
			}
		}
		return configArray;
	}
	
	/**
	 * Synchronized because configArray is instance state shared by every caller of the singleton;
	 * two concurrent saves would otherwise append into, or reset, the same array.
	 */
	public synchronized void saveServiceActionReqConfigDetails(Long actionID, JSONObject requestConfigs) throws Exception
	{
		// The fresh array must exist before getRequestConfigArray runs, since it and
		// jsonObjectExpander append to the field rather than to a local.
		configArray = new JSONArray();
		configArray = getRequestConfigArray(actionID, requestConfigs);
		DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
		try {
			int len = configArray.length();
			for(int i=0; i<len; i++)
			{
				JSONObject configObject = configArray.getJSONObject(i);
				
				// Deletes any existing row with the same action, param_type and param_key before
				// queuing the new one. The save therefore merges: keys sent now are replaced, and
				// keys not sent keep their stored values.
				Criteria crit = new Criteria(Column.getColumn("ServiceActionConfig", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"),
						configObject.getString("param_type"), QueryConstants.EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_KEY"),
						configObject.getString("param_key"), QueryConstants.EQUAL));
				ResourcesUtil.getInstance().delete(crit);
				
				Row row = new Row("ServiceActionConfig");
				row.set("SERVICEACTIONID", actionID);
				row.set("PARAM_KEY", configObject.getString("param_key"));
				row.set("PARAM_TYPE", configObject.getString("param_type"));
				row.set("PARAM_VALUE", configObject.getString("param_value"));
				row.set("IS_ENCRYPTED", configObject.getBoolean("is_encrypted"));
				dObj.addRow(row);
			}
			
			// Deletes above run outside this transaction; only the batched add of all new rows is
			// inside it.
			try {
				ResourcesUtil.getInstance().getUserTransaction().begin();
				DataAccessUtil.getInstance().add(dObj);
				ResourcesUtil.getInstance().getUserTransaction().commit();
			} catch (Exception e) {
				// Rolls back only when a transaction is actually active, so a failure in begin
				// itself does not lead to a rollback call on nothing.
				if (ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION) {
					ResourcesUtil.getInstance().getUserTransaction().rollback();
				}
				throw e;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception at while saving request config details for action with ID {0}.",
					new Object[] { actionID });
			e.printStackTrace();
		}
	}
	
	/**
	 * Saves request or response fields one at a time, each in its own transaction, so a failure
	 * partway leaves earlier fields committed.
	 */
	public void saveServiceActionFieldsDetails(Long actionID, JSONArray fieldDetails, Boolean isResponseField) throws Exception {
		int fieldDetailsLength = fieldDetails.length();
		for (int i = 0; i < fieldDetailsLength; i++) {
			JSONObject fieldObject = fieldDetails.getJSONObject(i);
			
			// With an id, the existing row is updated; only label, default_value and type that are
			// present are changed, and ISRESPONSEFIELD is left as stored.
			if (fieldObject.has("id")) {
				Long id = fieldObject.getLong("id");
				Criteria crit = new Criteria(Column.getColumn("ServiceActionFields", "SERVICEACTIONFIELDID"), id, QueryConstants.EQUAL);
				DataObject dObj = DBUtilities.getInstance().getRows("ServiceActionFields", crit);
				Row row = dObj.getRow("ServiceActionFields", crit);
				if (fieldObject.has("label")) {
					row.set("FIELDLABEL", fieldObject.getString("label"));
				}
				if (fieldObject.has("default_value")) {
					row.set("DEFAULTVALUE", fieldObject.getString("default_value"));
				}
				if (fieldObject.has("type")) {
					row.set("FIELDTYPE", fieldObject.getString("type"));
				}
				dObj.updateRow(row);
				// Update failures are logged and rolled back but not rethrown, so the loop moves
				// on to the next field.
				try {
					ResourcesUtil.getInstance().getUserTransaction().begin();
					ResourcesUtil.getInstance().update(dObj);
					ResourcesUtil.getInstance().getUserTransaction().commit();
				} catch (Exception e) {
					logger.log(Level.INFO, "Exception at saveServiceActionFieldsDetails() for actionID {0} ",
							new Object[] { actionID });
					e.printStackTrace();
					if (ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION) {
						ResourcesUtil.getInstance().getUserTransaction().rollback();
					}
				}
			} else {
				// Without an id, a new field row is inserted; label and default_value are required
				// here, since getString throws when either is absent.
				DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
				Row integrationFieldRow = new Row("ServiceActionFields");
				integrationFieldRow.set("FIELDLABEL", fieldObject.getString("label"));
				integrationFieldRow.set("DEFAULTVALUE", fieldObject.getString("default_value"));
				// A missing type defaults to "String".
				integrationFieldRow.set("FIELDTYPE", fieldObject.has("type") ? fieldObject.getString("type") : "String");
				integrationFieldRow.set("SERVICEACTIONID", actionID);
				integrationFieldRow.set("ISRESPONSEFIELD", isResponseField);
				dObj.addRow(integrationFieldRow);
				// Insert failures are rolled back and rethrown, which stops the loop and reaches
				// the caller.
				try {	
					ResourcesUtil.getInstance().getUserTransaction().begin();
					ResourcesUtil.getInstance().add(dObj);
					ResourcesUtil.getInstance().getUserTransaction().commit();
				} catch (Exception e) {
					logger.log(Level.INFO, "Exception while adding a field for action with ID {0} ",
							new Object[] { actionID });
					e.printStackTrace();
					if (ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION) {
						ResourcesUtil.getInstance().getUserTransaction().rollback();
					}
					throw e;
				}
			}
		}
	}
	
	/**
	 * Removes all scripts stored for the action; errors are logged only.
	 */
	public void deleteResponseScript(Long actionID) {
		try {
			Criteria crit = new Criteria(Column.getColumn("ServiceResponseScript", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(crit);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while deleting response script for action with ID {0} ",
					new Object[] { actionID });
			e.printStackTrace();
		}
	}

	/**
	 * Inserts a script row without a user transaction; errors are logged and not rethrown.
	 */
	public void addResponsScript(Long actionID, String script) {
		try {
			DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
			Row row = new Row("ServiceResponseScript");
			row.set("SERVICEACTIONID", actionID);
			row.set("SCRIPT", script);
			dObj.addRow(row);
			ResourcesUtil.getInstance().add(dObj);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while adding response script for action with ID {0} ",
					new Object[] { actionID });
			e.printStackTrace();
		}
	}

	/**
	 * Delete then add, so after a successful call the action has just the one script written here.
	 */
	public void saveResponseScript(Long actionID, String script) {
		deleteResponseScript(actionID);
		addResponsScript(actionID, script);
	}
	
	/**
	 * A null actionID creates a new action under serviceID; a non-null one updates that action.
	 * Creation requires a name unique within the service. Update checks a new name against other
	 * actions of the same service. In both paths request config, request fields, response fields
	 * and response script are saved only when their keys are present. Returns the created or given
	 * action ID.
	 */
	public Long saveServiceActionDetails(JSONObject action, Long serviceID, Long actionID) throws Exception {
		logger.log(Level.FINE, "saveServiceActionDetails()");
		if (actionID == null) {
			String actionName = action.getString("name");
			// A null lookup means no action of this name exists under the service, or the lookup
			// failed; either way creation proceeds.
			if (getActionID(actionName, serviceID) == null) {
				String actionDescription = action.has("description") ? action.getString("description") : "";

				DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
				Row row = new Row("ServiceAction");
				row.set("SERVICEID", serviceID);
				row.set("ACTIONNAME", actionName);
				row.set("DESCRIPTION", actionDescription);
				dObj.addRow(row);
				try {
					ResourcesUtil.getInstance().getUserTransaction().begin();
					DataAccessUtil.getInstance().add(dObj);
					ResourcesUtil.getInstance().getUserTransaction().commit();
				} catch (Exception e) {
					logger.log(Level.INFO, "Exception while adding an action");
					e.printStackTrace();
					if (ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION) {
						ResourcesUtil.getInstance().getUserTransaction().rollback();
					}
					throw e;
				}
				// The ID is read back from the same Row after the add commits; later saves key
				// every config, field and script row on it, so it must be set before they run.
				actionID = (Long) row.get("SERVICEACTIONID");

				// Config rows are saved before request fields, and fields before the script; each
				// saver handles its own failures as described on it.
				if (action.has("request_configs")) {
					JSONObject requestConfig = action.getJSONObject("request_configs");
					saveServiceActionReqConfigDetails(actionID, requestConfig);

					if (requestConfig.has("request_fields")) {
						saveServiceActionFieldsDetails(actionID, requestConfig.getJSONArray("request_fields"), false);
					}
				}

				if (action.has("response_configs")) {
					JSONObject responseConfig = action.getJSONObject("response_configs");
					if (responseConfig.has("response_fields")) {
						saveServiceActionFieldsDetails(actionID, responseConfig.getJSONArray("response_fields"), true);
					}
					
					if (responseConfig.has("response_script")) {
						saveResponseScript(actionID, responseConfig.getString("response_script"));
					}
				}
			} else {
				// A name already used in this service throws, and nothing is written.
				handleDuplicateActionNameException(actionName, serviceID);
			}
		} else {
			if (action.has("name")) {
				String actionName = action.getString("name");
				// Throws only when the name belongs to a different action in the same service;
				// keeping an action's own name passes because the IDs compare equal.
				if (getActionID(actionName, serviceID) != null && getActionID(actionName, serviceID).compareTo(actionID) != 0) {
					handleDuplicateActionNameException(actionName, serviceID);
				}
			}
			
			// The row is fetched and only the supplied columns are changed; update failures are
			// rolled back and logged without being rethrown.
			if (action.has("name") || action.has("description")) {
				Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
				DataObject dObj = DBUtilities.getInstance().getRows("ServiceAction", crit);
				Row row = dObj.getRow("ServiceAction", crit);
				if (action.has("name")) {
					row.set("ACTIONNAME", action.getString("name"));
				}
				if (action.has("description")) {
					row.set("DESCRIPTION", action.getString("description"));
				}
				dObj.updateRow(row);
				try {
					ResourcesUtil.getInstance().getUserTransaction().begin();
					ResourcesUtil.getInstance().update(dObj);
					ResourcesUtil.getInstance().getUserTransaction().commit();
				} catch (Exception e) {
					logger.log(Level.INFO, "Exception while updating an action");
					e.printStackTrace();
					if (ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION) {
						ResourcesUtil.getInstance().getUserTransaction().rollback();
					}
				}
			}

			// Config, fields and script follow the same merge rules as on creation, keyed on the
			// existing action ID.
			if (action.has("request_configs")) {
				JSONObject requestConfig = action.getJSONObject("request_configs");
				saveServiceActionReqConfigDetails(actionID, requestConfig);

				if (requestConfig.has("request_fields")) {
					saveServiceActionFieldsDetails(actionID, requestConfig.getJSONArray("request_fields"), false);
				}
			}

			if (action.has("response_configs")) {
				JSONObject responseConfig = action.getJSONObject("response_configs");
				if (responseConfig.has("response_fields")) {
					saveServiceActionFieldsDetails(actionID, responseConfig.getJSONArray("response_fields"), true);
				}
				
				if (responseConfig.has("response_script")) {
					saveResponseScript(actionID, responseConfig.getString("response_script"));
				}
			}
		}
		return actionID;
	}
	
	/**
	 * A null serviceID creates a service with the given name and then creates every action in
	 * actions. A non-null ID updates name and description and then saves each listed action.
	 * Returns the service ID.
	 */
	public Long saveServiceDetails(JSONObject inputJson, Long serviceID) throws Exception {
		logger.log(Level.FINE, "Saving service details.");
		if (serviceID == null) {
			String serviceName = inputJson.getString("name");
			// A name already in use, or a failed lookup returning a non-null ID, sends control to
			// the duplicate handler, which always throws.
			if (getServiceID(serviceName) == null) {
				String serviceDescription = inputJson.has("description") ? inputJson.getString("description") : "";

				DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
				Row row = new Row("Services");
				row.set("SERVICENAME", serviceName);
				row.set("DESCRIPTION", serviceDescription);
				dObj.addRow(row);
				try {
					ResourcesUtil.getInstance().getUserTransaction().begin();
					ResourcesUtil.getInstance().add(dObj);
					ResourcesUtil.getInstance().getUserTransaction().commit();
				} catch (Exception e) {
					logger.log(Level.INFO, "Exception while adding a service.");
					e.printStackTrace();
					if (ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION) {
						ResourcesUtil.getInstance().getUserTransaction().rollback();
					}
				}
				// As with actions, the generated SERVICEID is read back from the added Row and
				// becomes the parent key for every action saved below.
				serviceID = (Long) row.get("SERVICEID");

				// actions is required when creating a service; getJSONArray throws if it is
				// absent, matching the add-service validation.
				JSONArray allActions = inputJson.getJSONArray("actions");
				int allActionsLength = allActions.length();
				for (int j = 0; j < allActionsLength; j++) {
					JSONObject perAction = allActions.getJSONObject(j);
					// Passing null as the action ID makes each entry a new action under the new
					// service.
					saveServiceActionDetails(perAction, serviceID, null);
				}
			} else {
				handleDuplicateServiceNameException(serviceName);
			}
		} else {
			if (inputJson.has("name")) {
				String serviceName = inputJson.getString("name");
				// The rename is refused only when another service already holds the name.
				if (getServiceID(serviceName) != null && getServiceID(serviceName).compareTo(serviceID) != 0) {
					handleDuplicateServiceNameException(serviceName);
				}
			}
			
			// The row is fetched and only supplied columns are changed; update failures are rolled
			// back and logged without being rethrown.
			if (inputJson.has("name") || inputJson.has("description")) {
				Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, QueryConstants.EQUAL);
				DataObject dObj = DBUtilities.getInstance().getRows("Services", crit);
				Row row = dObj.getRow("Services", crit);
				if (inputJson.has("name")) {
					row.set("SERVICENAME", inputJson.getString("name"));
				}
				if(inputJson.has("description")) {
					row.set("DESCRIPTION", inputJson.getString("description"));
				}
				dObj.updateRow(row);
				try {
					ResourcesUtil.getInstance().getUserTransaction().begin();
					ResourcesUtil.getInstance().update(dObj);
					ResourcesUtil.getInstance().getUserTransaction().commit();
				} catch (Exception e) {
					logger.log(Level.INFO, "Exception while updating a service.");
					e.printStackTrace();
					if (ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION) {
						ResourcesUtil.getInstance().getUserTransaction().rollback();
					}
				}
			}

			if (inputJson.has("actions")) 
			{
				JSONArray allActions = inputJson.getJSONArray("actions");
				int allActionsLength = allActions.length();
				for (int j = 0; j < allActionsLength; j++) {
					JSONObject perAction = allActions.getJSONObject(j);
					// An entry with id updates that action and one without id creates a new action
					// in this service.
					Long actionID = perAction.has("id") ? perAction.getLong("id") : null;
					saveServiceActionDetails(perAction, serviceID, actionID);
				}
			}
		}

		return serviceID;
	}

	/**
	 * Only the "Request" module is handled; any other module returns an empty object. Each
	 * top-level field of the request's JSON is copied under a "Request." prefix, e.g. a subject
	 * field becomes "Request.subject". Errors are logged and leave whatever was copied so far.
	 */
	public JSONObject getTicketProperties(String module, Long moduleId) {
		JSONObject ticketFieldValues = new JSONObject();
		try {
			if (module.equals("Request")) {
				LinkedHashMap requestDetails = SDPAPIRequestUtil.getInstance().getRequestDetails(moduleId.toString());
				String entityJSONString = SDPAPIJSONUtil.getInstance().getJSONResponseString(requestDetails, "Success");
				entityJSONString = SDPAPIRequestUtil.getInstance().getResourceInfoInJSON(moduleId.toString(), entityJSONString);
				JSONObject requestModuleFIelds = new JSONObject(entityJSONString);
				Iterator itr = requestModuleFIelds.keys();
				while (itr.hasNext()) {
					String title = (String) itr.next();
					// getString is used for every field, so each value ends up as text in the
					// result.
					String value = requestModuleFIelds.getString(title);
					ticketFieldValues.put(module + "." + title, value);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while fetching ticket properties for {0} with ID [{1}] : {2}",
					new Object[] { module, moduleId, e.getMessage() });
			e.printStackTrace();
		}
		return ticketFieldValues;
	}

	/**
	 * Returns the action's name, or "" when the lookup fails.
	 */
	public String getActionName(Long actionID) {
		String actionName = "";
		try {
			Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
			actionName = DBUtilities.getInstance().getResultObject("ServiceAction", crit, "ACTIONNAME").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return actionName;
	}

	/**
	 * Builds placeholder data for one service's response fields that have stored values. Labels
	 * are keyed by field ID as "ActionName.FieldLabel", values by field ID, and both are then
	 * rekeyed by that label with spaces turned into underscores. mode "labels" returns label
	 * texts, "values" returns values, and any other mode returns null.
	 */
	public JSONObject getServiceSpecificFields(Long serviceId, String mode) throws Exception 
	{
		
		JSONObject field_labels = new JSONObject();
		JSONObject field_values = new JSONObject();
		JSONObject servicePlaceHolderValues = new JSONObject();
		JSONObject servicePlaceHolderLabels = new JSONObject();
		
		SelectQueryImpl sq1 = new SelectQueryImpl(new Table("Services"));
		
		String[] joinCol1 = {"SERVICEID"};
		String[] joinCol2 = {"SERVICEID"};
		// All three joins are inner joins, so a field without a ServiceActionFieldsData row, or an
		// action without fields, drops out of the result.
		Join join1 = new Join("Services", "ServiceAction", joinCol1, joinCol2, Join.INNER_JOIN);
		sq1.addJoin(join1);
		Criteria allActionsForThisService = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceId, QueryConstants.EQUAL);
		sq1.addSelectColumn(Column.getColumn("Services", "*"));
		sq1.addSelectColumn(Column.getColumn("ServiceAction", "*"));
		
		String[] joinCol3 = {"SERVICEACTIONID"};
		String[] joinCol4 = {"SERVICEACTIONID"};
		Join join2 = new Join("ServiceAction", "ServiceActionFields", joinCol3, joinCol4, Join.INNER_JOIN);
		new Join("ServiceAction", "ServiceActionFields", joinCol3, joinCol4, Join.INNER_JOIN);
		sq1.addJoin(join2);
		Criteria responseFields = new Criteria(Column.getColumn("ServiceActionFields", "ISRESPONSEFIELD"), Boolean.TRUE,
				QueryConstants.EQUAL);
		// Limits rows to the given service and to fields flagged as response fields; request
		// fields never appear.
		sq1.setCriteria(allActionsForThisService.and(responseFields));
		sq1.addSelectColumn(Column.getColumn("ServiceActionFields", "*"));
		
		String[] joinCol5 = {"SERVICEACTIONFIELDID"};
		String[] joinCol6 = {"SERVICEACTIONFIELDID"};
		Join join3 = new Join("ServiceActionFields", "ServiceActionFieldsData", joinCol5, joinCol6, Join.INNER_JOIN);
		sq1.addJoin(join3);
		sq1.addSelectColumn(Column.getColumn("ServiceActionFields", "*"));
		sq1.addSelectColumn(Column.getColumn("ServiceActionFieldsData", "*"));

		DataObject dobj = DataAccessUtil.getInstance().get(sq1);
		Iterator iterator = dobj.getRows("ServiceActionFields");
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			// Each field costs one extra query through getActionName to form the
			// "ActionName.Label" text.
			field_labels.put(row.get("SERVICEACTIONFIELDID").toString(), getActionName((Long) row.get("SERVICEACTIONID")) + "."+ row.get("FIELDLABEL").toString());
		}
		iterator = dobj.getRows("ServiceActionFieldsData");
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			// If a field has several data rows, later puts overwrite earlier ones, so only one
			// value per field is kept.
			field_values.put(row.get("SERVICEACTIONFIELDID").toString(), row.get("VALUE"));
		}
		iterator = field_labels.keys();
		while (iterator.hasNext()) {
			String key = iterator.next().toString();
			// For example, action "Create Ticket" with field "Ticket Id" and value "42" gives key
			// "Create_Ticket.Ticket_Id" mapped to "42"; executeAction later prefixes such keys
			// with "Service.".
			servicePlaceHolderValues.put(field_labels.getString(key).replaceAll(" ", "_"), field_values.getString(key));
			servicePlaceHolderLabels.put(field_labels.getString(key).replaceAll(" ", "_"), field_labels.getString(key).replaceAll("\0", "_"));
		}
		logger.log(Level.INFO,"Printing the servicePlaceHolderValues{0}",servicePlaceHolderValues);
		logger.log(Level.INFO,"Printing the servicePlaceHolderLabels{0}",servicePlaceHolderLabels);
		if (mode.equalsIgnoreCase("labels")) {
			return servicePlaceHolderLabels;
		} else {
			if(mode.equalsIgnoreCase("values")) {
			return servicePlaceHolderValues;
			}else {
				return null;
			}
		}
	}

	public String replacedString(String placeHolderString, JSONObject placeHolderValues) {
		try {
			Iterator itr = placeHolderValues.keys();
			while (itr.hasNext()) {
				String key = (String) itr.next();
				if (placeHolderString.contains("${{" + key + "}}")) {
					placeHolderString = placeHolderString.replace("${{" + key + "}}", placeHolderValues.getString(key));
				}
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return placeHolderString;
	}

	/**
	 * Writes one audit row without a user transaction; module and moduleID are optional, while
	 * serviceActionId, userId, timeStamp, requestData and responseData must all be present or
	 * getLong/getString throws.
	 */
	public void addServiceIntegrationAuditDetails(JSONObject actionDetails) throws Exception {
		DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("ServiceIntegAudit");
		if (actionDetails.has("module")) {
			row.set("MODULE", actionDetails.getString("module"));
		}
		if (actionDetails.has("moduleID")) {
			row.set("MODULEID", actionDetails.getLong("moduleID"));
		}
		row.set("SERVICEACTIONID", actionDetails.getLong("serviceActionId"));
		row.set("USERID", actionDetails.getLong("userId"));
		row.set("TIMESTAMP", actionDetails.getLong("timeStamp"));
		row.set("REQUESTDATA", actionDetails.getString("requestData"));
		row.set("RESPONSEDATA", actionDetails.getString("responseData"));
		dObj.addRow(row);
		ResourcesUtil.getInstance().add(dObj);
	}
	
	/**
	 * Runs one stored action. It builds a lookup of ticket fields, service fields and caller
	 * values, substitutes placeholders into each config section, assembles URL, method, headers,
	 * body and authorization, and sends the request. It returns data, message, code, type and
	 * encoding from the response. Any failure in that stage leaves message set to
	 * "InternalServerErrorInSDP". An audit row is attempted whether or not the call succeeded.
	 */
	public JSONObject executeAction(Long actionID, JSONObject fieldValues, String module, Long moduleID, Long userID)
			throws Exception {
		logger.log(Level.INFO, "Executing action with ID {0}", actionID);

		JSONObject resultJson = new JSONObject();
		// Loaded outside the try; sections with no stored rows come back as JSONObject.NULL rather
		// than being absent.
		JSONObject apiConfig = getServiceActionReqConfigDetails(actionID);
		String requestDetails = null;
		JSONObject ticketProperties = new JSONObject();
		try 
		{
			// Ticket and service values are gathered only when a ticket ID is given; without one,
			// only caller-supplied values can fill placeholders.
			if (moduleID != null) {
				ticketProperties = getTicketProperties(module, moduleID);
			      Long serviceID = getServiceID(actionID);
			      JSONObject serviceSpecificFields = getServiceSpecificFields(serviceID, "values");
			      Iterator<String> iterator = serviceSpecificFields.keys();
			      while (iterator.hasNext()) {
			        String key = iterator.next();
			        String value = serviceSpecificFields.getString(key);
			        // Replacing the whole key with itself plus a prefix just prefixes it, e.g.
			        // "Create_Ticket.Ticket_Id" becomes "Service.Create_Ticket.Ticket_Id",
			        // referenced as ${{Service.Create_Ticket.Ticket_Id}}.
			        ticketProperties.put(key.replace(key, "Service." + key), value);
			      } 
			}

			// Caller values are added last, so a caller key equal to a ticket or service key
			// overrides it.
			if (fieldValues != null && fieldValues.length() != 0) {
				Iterator itr = fieldValues.keys();
				while (itr.hasNext()) {
					String key = (String) itr.next();
					ticketProperties.put(key, fieldValues.getString(key));
				}
			}

			JSONObject url_params = new JSONObject();
			JSONObject auth_details = new JSONObject();
			JSONObject request_headers = new JSONObject();

			// Sections without stored rows hold JSONObject.NULL, which fails this instanceof test
			// and leaves the empty default object in place.
			if (apiConfig.get("url_params") instanceof JSONObject) {
				url_params = new JSONObject(replacedString(apiConfig.getJSONObject("url_params").toString(), ticketProperties));
			}
			// request_params has no instanceof guard: if the action has no stored request_params,
			// getJSONObject throws and control goes to the catch below.
			JSONObject request_params = new JSONObject(replacedString(apiConfig.getJSONObject("request_params").toString(), ticketProperties));
			// A caller's own request_params (its url and http_method) stand for the action's
			if (fieldValues != null && fieldValues.has("request_params")) {
				// The caller's value is read as JSON object text. Its keys replace those produced
				// by substitution, and the caller's values themselves are not passed through
				// placeholder substitution.
				JSONObject givenParams = new JSONObject(fieldValues.getString("request_params"));
				for (String key : givenParams.keySet()) {
					request_params.put(key, givenParams.get(key));
				}
			}
			if (apiConfig.get("request_headers") instanceof JSONObject) {
				request_headers = new JSONObject(replacedString(apiConfig.getJSONObject("request_headers").toString(), ticketProperties));
			}
			if (apiConfig.get("auth_details") instanceof JSONObject) {
				auth_details = new JSONObject(replacedString(apiConfig.getJSONObject("auth_details").toString(), ticketProperties));
			}

			// url is required and throws if missing; http_method defaults to GET.
			String url = request_params.getString("url");
			String requestType = request_params.has("http_method") ? request_params.getString("http_method") : "GET";
			Iterator<String> urlParamItr = url_params.keys();
			int i = 0;
			while (urlParamItr.hasNext()) {
				String key = urlParamItr.next();
				String value = url_params.getString(key);
				if (i == 0) {
					url = url + "?" + key + "="+ URLEncoder.encode(value, "UTF-8");
					i = i + 1;
				} else {
					url = url + "&" + key + "="+ URLEncoder.encode(value, "UTF-8");
				}
			}

			HashMap connectionDetails = new HashMap();
			connectionDetails.put("url", url);
			connectionDetails.put("requestType", requestType);
			connectionDetails.put("headers", request_headers);

			boolean isHttps = false;
			if (url.toLowerCase().startsWith("https:")) {
				isHttps = true;
			}

			// A body is built only for POST (case-insensitive) and only when the stored payload is
			// an object; with other methods any stored payload is not sent.
			if (requestType.equalsIgnoreCase("post") && apiConfig.has("request_payload")&& (apiConfig.get("request_payload") instanceof JSONObject) ) {
				JSONObject request_payload = new JSONObject(
						replacedString(apiConfig.getJSONObject("request_payload").toString(), ticketProperties));
				// Placeholders inside the payload are filled before type and data are read, so
				// ticket values can appear in the body.
				String type = request_payload.getString("type");
				String postData = request_payload.get("data").toString();
				// raw_json sends the data's JSON text with a JSON content type; other types send
				// it with no Content-Type entry set here.
				if (type.equals("raw_json")) {
					connectionDetails.put("Content-Type", "application/json;charset=UTF-8");
				}
				connectionDetails.put("content", postData);
				// Form types replace the raw content with encoded pairs, each prefixed by "&",
				// e.g. data {a:"1", b:"x y"} gives "&a=1&b=x+y". data must be a JSON object here,
				// or getJSONObject throws.
				if (type.equals("form_encode") || type.equals("form_url_encoded")) {
					String content = "";
					urlParamItr = request_payload.getJSONObject("data").keys();
					i = 0;
					while (urlParamItr.hasNext()) {
						String key = urlParamItr.next();
						String value = request_payload.getJSONObject("data").getString(key);
						content = content + "&" + key + "="+ URLEncoder.encode(value, "UTF-8");
					}
					connectionDetails.put("content", content);
				}
			}
			// and its content, where the action names no payload, is the JSON sent
			if (!connectionDetails.containsKey("content") && fieldValues != null && fieldValues.has("content")) {
				connectionDetails.put("Content-Type", "application/json;charset=UTF-8");
				connectionDetails.put("content", fieldValues.getString("content"));
			}
			// Captured before the authorization entry is added, so the audit record holds URL,
			// method, headers and body but not the Basic credentials.
			requestDetails = connectionDetails.toString();
			// auth_mechanism is required; when auth_details had no stored rows it is an empty
			// object and getString throws into the catch below.
			String authMechanism = auth_details.getString("auth_mechanism");
			if (authMechanism.equalsIgnoreCase("Basic")) {
				String userName = auth_details.getString("username");
				String passWord = auth_details.getString("password");
				String userpassword = userName + ":" + passWord;
				// For example, username "user" and password "pass" give "Basic dXNlcjpwYXNz";
				// getBytes uses the platform default charset.
				String encodedAuthorization = Base64.getEncoder().encodeToString(userpassword.getBytes());
				String authorizationData = "Basic " + encodedAuthorization;
				connectionDetails.put("authorization", authorizationData);
			}
			else {
				logger.log(Level.FINE, "Auth mechanism other than 'Basic' yet to be handled");
			}
			
			// A URL beginning with "/" sends nothing and leaves resultJson empty, though the audit
			// row is still written.
			if (url.startsWith("/")) {
				logger.log(Level.FINE, "url.startsWith('/') yet to be handled");
			} else {
				// The response body is read before the status line and headers are queried from
				// the same connection.
				HttpURLConnection connection = CommonUtil.getInstance().getResponseAsConnection(connectionDetails, isHttps);
				String responseData = CommonUtil.getInstance().getResponseFromConnection(connection);
				String responseMessage = connection.getResponseMessage();
				int responseCode = connection.getResponseCode();

				String contentEncodingType = connection.getContentEncoding();
				String contentType = connection.getContentType();
				try// check if the data is json object if not send it as String
				{
					// new JSONObject accepts only an object, so a JSON array or plain text
					// response falls through to the fallbacks.
					resultJson.put("data", new JSONObject(responseData));
				} catch (Exception e) {
					try {
					     // The second attempt strips every backslash and reparses; if that also
					     // fails, the original text is stored as a string.
					     responseData = responseData.replace("\\", "");
					     resultJson.put("data", new JSONObject(responseData));
					}catch (Exception je) {
					      resultJson.put("data", responseData);
					}
				}
				resultJson.put("message", responseMessage);
				resultJson.put("code", responseCode);
				resultJson.put("type", contentType);
				resultJson.put("encoding", contentEncodingType);
			}
			
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while executing action with ID [{0}] : {1}",
					new Object[] { actionID, e.getMessage() });
			resultJson.put("message", "InternalServerErrorInSDP");
			e.printStackTrace();
		}

		// Runs after both success and failure; its own errors are logged and never change the
		// returned result.
		try {
			Date date = new Date();
			String responseData = resultJson.toString();
			JSONObject historyObject = new JSONObject();
			// JSONObject.put with a null value removes the key, so a null moduleID leaves MODULEID
			// unset in the audit row; a null userID or requestDetails would make the required-key
			// reads in addServiceIntegrationAuditDetails throw into the catch below.
			historyObject.put("moduleID", moduleID);
			historyObject.put("module", module);
			historyObject.put("timeStamp", date.getTime());
			historyObject.put("userId", userID);
			historyObject.put("serviceActionId", actionID);
			historyObject.put("requestData", requestDetails);
			historyObject.put("responseData", responseData);
			addServiceIntegrationAuditDetails(historyObject);
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while adding entries to the table SERVICEINTEGAUDIT for action with ID [{0}] : {1}",
					new Object[] { actionID, e.getMessage() });
			e.printStackTrace();
		}

		return resultJson;
	}

	/**
	 * Returns every service ID in whatever order the query yields them; an empty table gives an
	 * empty list.
	 */
	public ArrayList getAllServiceIDs() throws Exception {
		ArrayList allServiceIDs = new ArrayList();
		SelectQueryImpl sq = new SelectQueryImpl(new Table("Services"));
		sq.addSelectColumn(Column.getColumn("Services", "SERVICEID"));
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		Iterator iter = dObj.getRows("Services");
		while (iter.hasNext()) {
			Row row = (Row) iter.next();
			allServiceIDs.add(row.get("SERVICEID"));
		}
		return allServiceIDs;
	}

	/**
	 * Returns id, name and description, or an empty object when no service has this ID; query
	 * errors are logged and rethrown.
	 */
	public JSONObject getServiceDetails(Long serviceID) throws Exception {
		JSONObject serviceDetails = new JSONObject();
		try {
			Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, QueryConstants.EQUAL);
			DataObject dObj = DBUtilities.getInstance().getRows("Services", crit);

			if (dObj.containsTable("Services")) {
				Row row = dObj.getRow("Services");
				serviceDetails.put("id", (Object) row.get("SERVICEID"));
				serviceDetails.put("name", (Object) row.get("SERVICENAME"));
				serviceDetails.put("description", (Object) row.get("DESCRIPTION"));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while fetching details for service with ID [{0}] : {1}",
					new Object[] { serviceID, e.getMessage() });
			e.printStackTrace();
			throw e;
		}
		return serviceDetails;
	}

	/**
	 * Selects only the action IDs of the given service through an inner join; a service with no
	 * actions gives an empty list.
	 */
	public ArrayList getAllActionIDsInAService(Long serviceID) throws Exception {
		ArrayList<Long> allActionIDs = new ArrayList<Long>();
		SelectQueryImpl sq = new SelectQueryImpl(new Table("Services"));
		String[] joinCol1 = { "SERVICEID" };
		String[] joinCol2 = { "SERVICEID" };
		Join join1 = new Join("Services", "ServiceAction", joinCol1, joinCol2, Join.INNER_JOIN);
		sq.addJoin(join1);
		Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, QueryConstants.EQUAL);
		sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn("ServiceAction", "SERVICEACTIONID"));
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		Iterator iter = dObj.getRows("ServiceAction");
		while (iter.hasNext()) {
			Row row = (Row) iter.next();
			allActionIDs.add((Long) row.get("SERVICEACTIONID"));
		}
		return allActionIDs;
	}
	
	/**
	 * Collapses config rows into key/value pairs, decrypting flagged values with
	 * getDecriptedValue; a later row with the same key overwrites an earlier one. Returns
	 * JSONObject.NULL when there are no rows, which executeAction's instanceof checks rely on.
	 */
	private Object getJSONForServiceActionReqConfig(Iterator itr) throws Exception {
		JSONObject jsonObject = new JSONObject();
		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			Boolean isEncrypted = (Boolean) row.get("IS_ENCRYPTED");
			String paramValue = (String) row.get("PARAM_VALUE");
			if (isEncrypted) {
				paramValue = getDecriptedValue(paramValue);
			}
			jsonObject.put((String) row.get("PARAM_KEY"), paramValue);
		}
		if (jsonObject.length() == 0) {
			return JSONObject.NULL;
		}
		return jsonObject;
	}

	/**
	 * Returns the stored payload body for the action, or null when the lookup fails.
	 */
	public String getServiceRequestData(Long actionID) {
		String data = null;
		try {
			Criteria crit = new Criteria(Column.getColumn("ServiceRequestData", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
			data = (String) DBUtilities.getInstance().getResultObject("ServiceRequestData", crit, "DATA");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while fetching request data for action with ID [{0}] : {1}",
					new Object[] { actionID, e.getMessage() });
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Lists request or response fields for one action as {id, label, default_value, type}; on a
	 * query error the fields gathered so far, often none, are returned.
	 */
	public JSONArray getServiceActionFields(Long actionID, Boolean isResponseField) {
		JSONArray fieldDetails = new JSONArray();
		try {
			Criteria crit = new Criteria(Column.getColumn("ServiceActionFields", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL)
							.and(new Criteria(Column.getColumn("ServiceActionFields", "ISRESPONSEFIELD"), isResponseField, QueryConstants.EQUAL));
			DataObject dObj = DBUtilities.getInstance().getRows("ServiceActionFields", crit);
			if (dObj.containsTable("ServiceActionFields")) {
				Iterator itr = dObj.getRows("ServiceActionFields");
				while (itr.hasNext()) {
					JSONObject fieldObject = new JSONObject();
					Row integrationFieldRow = (Row) itr.next();
					fieldObject.put("id", (Long) integrationFieldRow.get("SERVICEACTIONFIELDID"));
					fieldObject.put("label", (String) integrationFieldRow.get("FIELDLABEL"));
					fieldObject.put("default_value", (String) integrationFieldRow.get("DEFAULTVALUE"));
					fieldObject.put("type", (Object) integrationFieldRow.get("FIELDTYPE"));
					fieldDetails.put(fieldObject);
				}
			}
		}

		catch (Exception e) {
			logger.log(Level.INFO,
					"Exception while fetching fields for action with ID [{0}], isResponseField - [{1}] : {2}",
					new Object[] { actionID, isResponseField, e.getMessage() });
			e.printStackTrace();
		}
		return fieldDetails;
	}
	
	/**
	 * Rebuilds request_configs from the stored rows. It fetches every config row of the action
	 * once, then filters that result in memory by param_type for each section. Empty sections
	 * become JSONObject.NULL. A failure partway leaves the sections built so far.
	 */
	public JSONObject getServiceActionReqConfigDetails(Long actionID) {

		JSONObject outputJson = new JSONObject();
		try {
			Criteria crit = new Criteria(Column.getColumn("ServiceActionConfig", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);		
			DataObject dObj = DBUtilities.getInstance().getRows("ServiceActionConfig", crit);
			
			Criteria urlParams = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "url_params", QueryConstants.EQUAL);
			Iterator itr1 = dObj.getRows("ServiceActionConfig", urlParams);
			outputJson.put("url_params", getJSONForServiceActionReqConfig(itr1));
			
			Criteria requestHeaders = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "request_headers", QueryConstants.EQUAL);
			Iterator itr2 = dObj.getRows("ServiceActionConfig", requestHeaders);
			outputJson.put("request_headers", getJSONForServiceActionReqConfig(itr2));
			
			Criteria requestParams = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "request_params", QueryConstants.EQUAL);
			Iterator itr3 = dObj.getRows("ServiceActionConfig", requestParams);
			outputJson.put("request_params", getJSONForServiceActionReqConfig(itr3));
			
			Criteria authDetails = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"),"auth_details",QueryConstants.EQUAL);
			Criteria authDetails_Encrypt = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"),"AuthDetails_Encrypt",QueryConstants.EQUAL);
			// auth_details gathers rows of either type "auth_details" or "AuthDetails_Encrypt"
			// into one object.
			Criteria bindAll = authDetails.or(authDetails_Encrypt);
			Iterator itr4 = dObj.getRows("ServiceActionConfig", bindAll);
			outputJson.put("auth_details", getJSONForServiceActionReqConfig(itr4));
			
			Criteria response_format=new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "response_format", QueryConstants.EQUAL);
			if(response_format != null) {
				Iterator itr5 = dObj.getRows("ServiceActionConfig", response_format);
				outputJson.put("response_format", getJSONForServiceActionReqConfig(itr5));
			}
			
			Criteria payloadParams = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "payload_params", QueryConstants.EQUAL);
			// The payload_params row only supplies the payload type; the body comes from
			// ServiceRequestData, and the two are joined into {type, data}.
			Row row = dObj.getRow("ServiceActionConfig", payloadParams);
			JSONObject request_payload = new JSONObject();
			if (row != null) {
				String serviceRequestData = getServiceRequestData(actionID);
				// The stored body must be JSON object text; otherwise the exception is caught
				// below and request_fields is never filled in.
				JSONObject serviceRequestDataJson = new JSONObject(serviceRequestData);
				request_payload.put("type", (String) row.get("PARAM_VALUE"));
				request_payload.put("data", serviceRequestDataJson);
				outputJson.put("request_payload", request_payload);
			}else {
				outputJson.put("request_payload", JSONObject.NULL);
			}
											
			// Request fields are included here, while response fields are attached by
			// getServiceActionDetails under response_configs.
			JSONArray reqFields = getServiceActionFields(actionID, false);
			if (reqFields.length() == 0) {
				outputJson.put("request_fields", JSONObject.NULL);
			} 
			else {
				outputJson.put("request_fields", reqFields);
			}
			
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while fetching request_configs for action with ID [{0}] : {1}",
					new Object[] { actionID, e.getMessage() });
			e.printStackTrace();
		}
		return outputJson;
	}

	/**
	 * Returns "" if the lookup throws; when the lookup completes, its result is returned as is,
	 * possibly null.
	 */
	public String getResponseScript(Long actionID) {
		String script = "";
		try {
			Criteria crit = new Criteria(Column.getColumn("ServiceResponseScript", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
			script = (String) DBUtilities.getInstance().getResultObject("ServiceResponseScript", crit, "SCRIPT");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while fetching response_script for action with ID [{0}] : {1}",
					new Object[] { actionID, e.getMessage() });
			e.printStackTrace();
		}
		return script;
	}

	/**
	 * Assembles one action: id, name, description, request_configs from
	 * getServiceActionReqConfigDetails, and response_configs with response fields and script.
	 * Errors are logged and rethrown.
	 */
	public JSONObject getServiceActionDetails(Long actionID) throws Exception {
		logger.log(Level.FINE, "Fetch action with ID [{0}]", actionID);
		JSONObject actionDetails = new JSONObject();
		try {
			Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
			DataObject dObj = DBUtilities.getInstance().getRows("ServiceAction", crit);

			Row row = dObj.getRow("ServiceAction");
			actionDetails.put("id", (Object) row.get("SERVICEACTIONID"));
			actionDetails.put("name", (Object) row.get("ACTIONNAME"));
			Object desc = row.get("DESCRIPTION");
			// An empty description is reported as JSON null instead of "".
			desc = desc.toString().isEmpty() ? JSONObject.NULL : desc;
			actionDetails.put("description", desc);

			actionDetails.put("request_configs", getServiceActionReqConfigDetails(actionID));

			JSONObject response_configs = new JSONObject();
			JSONArray resFields = getServiceActionFields(actionID, true);
			if (resFields.length() == 0) {
				response_configs.put("response_fields", JSONObject.NULL);
			} else {
				response_configs.put("response_fields", resFields);
			}

			String script = getResponseScript(actionID);
			// A null script is written as JSON null, since putting a plain null would drop the
			// key.
			response_configs.put("response_script", (script == null ? JSONObject.NULL : script));
			actionDetails.put("response_configs", response_configs);
			
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while fetching action with ID [{0}] : {1}", new Object[] { actionID, e.getMessage() });
			e.printStackTrace();
			throw e;
		}
		return actionDetails;
	}
	
	/**
	 * Service details plus every action in full; each action costs several queries through
	 * getServiceActionDetails.
	 */
	public JSONObject getFullServiceData(Long serviceID) throws Exception {

		logger.log(Level.FINE, "Fetch service with ID [{0}]", serviceID);
		JSONObject integrations = getServiceDetails(serviceID);
		ArrayList allActionIDs = getAllActionIDsInAService(serviceID);
		Iterator iter = allActionIDs.iterator();
		JSONArray allActions = new JSONArray();
		while (iter.hasNext()) {
			Long actionID = (Long) iter.next();
			JSONObject action_details = getServiceActionDetails(actionID);
			allActions.put(action_details);
		}
		integrations.put("actions", allActions);
		return integrations;
	}
	
	/**
	 * Builds the full data for every service in turn; the first service that throws aborts the
	 * whole list.
	 */
	public JSONArray getAllServicesData() throws Exception {

		logger.log(Level.FINE, "Fetch all services");
		JSONArray integrations = new JSONArray();
		ArrayList allServiceIDs = getAllServiceIDs();
		Iterator iter = allServiceIDs.iterator();
		while (iter.hasNext()) {
			Long serviceID = (Long) iter.next();
			integrations.put(getFullServiceData(serviceID));
		}
		return integrations;
	}
	
	/**
	 * True when a row with this ID exists; lookup errors are logged and reported as false.
	 */
	public Boolean hasService(Long serviceID) {
		try {
			Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, QueryConstants.EQUAL);
			DataObject dObj = DBUtilities.getInstance().getRows("Services", crit);
			return !(dObj == null || dObj.isEmpty());
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while checking existence of service with ID [{0}] : {1}",
					new Object[] { serviceID, e.getMessage() });
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Deletes rows of Services matching the ID; errors are logged and not rethrown, so callers get
	 * no failure signal.
	 */
	public void deleteService(Long serviceID) throws JSONException {

		logger.log(Level.INFO, "Deleting service with ID [{0}]", serviceID);
		try {
			Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(crit);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while deleting service with ID [{0}] : {1}",
					new Object[] { serviceID, e.getMessage() });
			e.printStackTrace();
		}
	}
	
	/**
	 * True when an action with this ID exists; lookup errors are logged and reported as false.
	 */
	public Boolean hasServiceAction(Long actionID) {
		try {
			Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
			DataObject dObj = DBUtilities.getInstance().getRows("ServiceAction", crit);
			return !(dObj == null || dObj.isEmpty());
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while checking existence of action with ID [{0}] : {1}",
					new Object[] { actionID, e.getMessage() });
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Deletes the ServiceAction row by ID; errors are logged and not rethrown despite the throws
	 * clause.
	 */
	public void deleteServiceAction(Long actionID) throws Exception {

		logger.log(Level.INFO, "Deleting action with ID [{0}]", actionID);
		try {
			Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(crit);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while deleting action with ID [{0}] : {1}",
					new Object[] { actionID, e.getMessage() });
			e.printStackTrace();
		}
	}
	
}
