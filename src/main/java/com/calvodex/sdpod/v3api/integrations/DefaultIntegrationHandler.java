package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What an integration service does around the integration API by default; each service's
 * handler overrides the steps it has its own rules for.
 */
public class DefaultIntegrationHandler {

	/** A request that the service sends to the product; a service that takes none answers null. */
	public JSONObject handleRequest(HttpServletRequest request, String body, String type) throws Exception {
		return null;
	}

	/** Before the service is saved (input: the service as given, which it may add to); by default nothing. */
	public void preFunction(APIRequest req, EntityOperation operation, JSONObject input) {
	}

	/** The service's connection check before it is saved; by default there is nothing to reach. */
	public boolean testConnection(APIRequest req, EntityBeanObject ebo, Map<String, FieldDiff> diff) throws Exception {
		return true;
	}

	/** Rules of the service checked before each change; by default none. */
	public boolean commonValidation(APIRequest apiRequest, EntityBeanObject currentBean, Map<String, FieldDiff> diff) throws Exception {
		return true;
	}

	/**
	 * The service adds no licence condition of its own; the API's own licence check of the
	 * entity still applies.
	 */
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) throws Exception {
		return true;
	}

	/** The differences recorded in the service's history, as they are by default. */
	public List<FieldDiff> transFromDiff(EntityBeanObject inputBean, List<FieldDiff> fieldDiffs, DataObject olddo, DataObject newdo, String entityName) {
		return fieldDiffs;
	}

	/** The history of an operation on the service's entity, as the API records it. */
	public List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean, String entity, List<FieldDiff> fieldDiffs) throws Exception {
		return fieldDiffs;
	}

	/** The variables deleted together: by default every one given, by id under "ids". */
	public HashMap<String, JSONArray> variablesForBulkDelete(JSONObject variable, String serviceName) {
		HashMap<String, JSONArray> variables = new HashMap<String, JSONArray>();
		JSONArray ids = new JSONArray();
		for (String key : variable.keySet()) {
			JSONObject var = variable.optJSONObject(key);
			if (var != null && var.has("id")) {
				ids.put(var.getLong("id"));
			}
		}
		variables.put("ids", ids);
		return variables;
	}

	/** After the service is added, updated or deleted (output: the service as saved); by default nothing more. */
	public void Callback(APIRequest req, EntityOperation operation, JSONObject output, EntityBeanObject inp) {
	}

	/** After the service's variables are deleted together; by default nothing more. */
	public void handleVariablesBulkDelete(String serviceName, boolean isSuccessfull) {
	}

	/**
	 * The given variables ([{name, value}]) by name; one given without a value (a kept secret)
	 * takes the stored value of the service.
	 */
	protected JSONObject getVariableMap(JSONArray variables, String serviceName) throws Exception {
		JSONObject map = new JSONObject();
		JSONObject stored = null;
		for (int i = 0; i < variables.length(); i++) {
			JSONObject variable = variables.getJSONObject(i);
			String name = variable.getString("name");
			if (variable.has("value") && !variable.isNull("value")) {
				map.put(name, variable.get("value"));
				continue;
			}
			if (stored == null) {
				stored = IntegrationUtil.getInstance().getIntegrationVariables(serviceName);
			}
			JSONObject storedVariable = stored.optJSONObject(name);
			if (storedVariable != null && !storedVariable.isNull("value")) {
				map.put(name, storedVariable.get("value"));
			}
		}
		return map;
	}
}
