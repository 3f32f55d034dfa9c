package com.calvodex.servicedesk.sdpapi.v2.util;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The v2 API's plumbing: the URL's tokens, the executor of an entity, the input of a call as the
 * request parameters the server logic reads, values made fit for a JSON answer, and calls into
 * the v3 API from v2 code.
 */
public class SDPAPIV2Util
{
	private static Logger logger = Logger.getLogger(SDPAPIV2Util.class.getName());
	private static SDPAPIV2Util instance = null;

	public static synchronized SDPAPIV2Util getInstance()
	{
		if (instance == null)
		{
			instance = new SDPAPIV2Util();
		}
		return instance;
	}

	/* ---------------- values for the JSON answer ---------------- */

	/**
	 * A value as the answer carries it: null becomes JSONObject.NULL (so the key stays in the
	 * answer), maps and collections become JSON objects and arrays, and the values inside JSON
	 * objects and arrays are checked the same way. Anything else is returned as it is.
	 */
	public Object validateJsonAttributeValue(Object value) throws Exception
	{
		if (value == null || JSONObject.NULL.equals(value))
		{
			return JSONObject.NULL;
		}
		if (value instanceof JSONObject)
		{
			JSONObject json = (JSONObject) value;
			Iterator keys = json.keys();
			List<String> names = new ArrayList<String>();
			while (keys.hasNext())
			{
				names.add((String) keys.next());
			}
			for (String key : names)
			{
				json.put(key, validateJsonAttributeValue(json.opt(key)));
			}
			return json;
		}
		if (value instanceof JSONArray)
		{
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++)
			{
				array.put(i, validateJsonAttributeValue(array.opt(i)));
			}
			return array;
		}
		if (value instanceof Map)
		{
			return validateJsonAttributeValue(convertMapToJson((Map) value));
		}
		if (value instanceof Collection)
		{
			JSONArray array = new JSONArray();
			for (Object element : (Collection) value)
			{
				array.put(validateJsonAttributeValue(element));
			}
			return array;
		}
		return value;
	}

	/**
	 * The map as a JSON object; maps and collections inside it become JSON objects and arrays,
	 * and null values JSONObject.NULL. A null map gives an empty object.
	 */
	public JSONObject convertMapToJson(Map map) throws Exception
	{
		JSONObject json = new JSONObject();
		if (map == null)
		{
			return json;
		}
		for (Object entryObject : map.entrySet())
		{
			Map.Entry entry = (Map.Entry) entryObject;
			Object value = entry.getValue();
			if (value instanceof Map)
			{
				value = convertMapToJson((Map) value);
			}
			else if (value instanceof Collection || value == null)
			{
				value = validateJsonAttributeValue(value);
			}
			json.put(String.valueOf(entry.getKey()), value);
		}
		return json;
	}

	/* ---------------- the URL ---------------- */

	/**
	 * The tokens of the path after the servlet ("/requests/12/notes" gives requests, 12, notes),
	 * in a list the caller may change. A null path gives an empty list.
	 */
	public List getV2URLTokensAsList(String pathInfo, SDPAPIForm apiForm) throws Exception
	{
		List<String> tokens = new ArrayList<String>();
		if (pathInfo == null)
		{
			return tokens;
		}
		StringTokenizer tokenizer = new StringTokenizer(pathInfo, "/");
		while (tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken().trim();
			if (token.length() > 0)
			{
				tokens.add(token);
			}
		}
		return tokens;
	}

	/**
	 * The executor of the entity named in the URL ("requests", "notes"), built on the form; null
	 * when conf/SDPAPIModuleExecutors.properties names none for it or its class cannot be made.
	 */
	public SDPAPIV2ModuleExecutor getV2APIModuleExecutor(String entity, SDPAPIForm apiForm) throws Exception
	{
		if (entity == null)
		{
			return null;
		}
		String className = SDPAPIUtil.getInstance().getModuleClassName(entity);
		if (className == null || className.trim().length() == 0)
		{
			return null;
		}
		try
		{
			Class executorClass = Class.forName(className.trim());
			Constructor constructor = executorClass.getConstructor(SDPAPIForm.class);
			return (SDPAPIV2ModuleExecutor) constructor.newInstance(apiForm);
		}
		catch (ClassNotFoundException | NoSuchMethodException e)
		{
			logger.log(Level.SEVERE, "The executor " + className + " of the entity " + entity + " cannot be made", e);
			return null;
		}
	}

	/* ---------------- the input ---------------- */

	/**
	 * Reads the call's input_data into the form as one JSON object for each entity. The input
	 * is {"request": {...}} for one entity, {"requests": [{...}, ...]} for several, or the
	 * object itself; an empty input gives no object.
	 */
	public void loadEntityInputAsJsonArray(SDPAPIForm apiForm, String inputString) throws Exception
	{
		JSONArray inputArray = new JSONArray();
		if (inputString != null && inputString.trim().length() > 0)
		{
			String input = inputString.trim();
			if (input.startsWith("["))
			{
				inputArray = new JSONArray(input);
			}
			else
			{
				JSONObject inputJson = new JSONObject(input);
				// A list's paging, sort and search, as the executors read it (getListInfoJson).
				apiForm.setListInfoJson(inputJson.optJSONObject("list_info"));
				String entity = apiForm.getEntity();
				String singular = getSingularName(apiForm);
				Object entityInput = null;
				if (singular != null && inputJson.has(singular))
				{
					entityInput = inputJson.get(singular);
				}
				else if (entity != null && inputJson.has(entity))
				{
					entityInput = inputJson.get(entity);
				}
				if (entityInput instanceof JSONArray)
				{
					inputArray = (JSONArray) entityInput;
				}
				else if (entityInput instanceof JSONObject)
				{
					JSONObject single = (JSONObject) entityInput;
					// The keys beside the entity's object (list_info, for one) stay with it.
					Iterator keys = inputJson.keys();
					while (keys.hasNext())
					{
						String key = (String) keys.next();
						if (!key.equals(singular) && !key.equals(entity) && !single.has(key))
						{
							single.put(key, inputJson.get(key));
						}
					}
					inputArray.put(single);
				}
				else
				{
					inputArray.put(inputJson);
				}
			}
		}
		apiForm.setEntityInputArray(inputArray);
		// The fields an answer holds (SDPBaseForm.getFormAsJson keeps only these): the executor's defaults.
		if (apiForm.getFieldsRequired().isEmpty() && apiForm.getModuleExecutor() != null)
		{
			apiForm.setFieldsRequired(new LinkedList(Arrays.asList(apiForm.getModuleExecutor().getDefaultFields())));
		}
	}

	/**
	 * Puts what the URL names into each entity's input, as the server logic reads it: the id as
	 * "id" and "<entity>id" (requestid), the parent's id as "<parent>id" with associatedEntity and
	 * associatedEntityID, the grandparent's the same way. A call with no input gets one object
	 * holding these.
	 */
	public void populateEntityDetailsInInput(SDPAPIForm apiForm) throws Exception
	{
		JSONArray inputArray = apiForm.getEntityInputArray();
		if (inputArray.length() == 0)
		{
			inputArray.put(new JSONObject());
		}
		List<Long> ids = apiForm.getEntityIDs();
		String singular = getSingularName(apiForm);
		for (int i = 0; i < inputArray.length(); i++)
		{
			JSONObject input = inputArray.optJSONObject(i);
			if (input == null)
			{
				continue;
			}
			Long entityId = apiForm.getEntityID();
			if (entityId == null && ids != null && ids.size() > i)
			{
				entityId = ids.get(i);
			}
			if (entityId != null)
			{
				input.put("id", entityId.toString());
				if (singular != null)
				{
					input.put(singular + "id", entityId.toString());
				}
			}
			if (apiForm.getParentEntity() != null && apiForm.getParentEntityID() != null)
			{
				String parent = toSingular(apiForm.getParentEntity());
				input.put(parent + "id", apiForm.getParentEntityID().toString());
				input.put("associatedEntity", parent);
				input.put("associatedEntityID", apiForm.getParentEntityID().toString());
			}
			if (apiForm.getGrandParent() != null && apiForm.getGrandParentId() != null)
			{
				input.put(toSingular(apiForm.getGrandParent()) + "id", apiForm.getGrandParentId().toString());
			}
		}
		apiForm.setEntityInputArray(inputArray);
	}

	/**
	 * The entity's input as the request the server logic reads: each key the executor maps
	 * (getClientToServerParamMappings) is put under its server name, the others stay as they are.
	 * A value {"id": .., "name": ..} is given by its id (by its name when it has no id), JSON null
	 * is left out, the submit action of the executor is added as "submitaction".
	 */
	public SDRequestWrapper getInputAsRequestWrapper(Map inputMap, SDPAPIForm apiForm) throws Exception
	{
		return getInputAsRequestWrapper(inputMap, apiForm, false);
	}

	/**
	 * As the two-argument form; with keepClientKeys the input's own names are used and no key is
	 * mapped (for executors whose server logic reads the API's names).
	 */
	public SDRequestWrapper getInputAsRequestWrapper(Map inputMap, SDPAPIForm apiForm, boolean keepClientKeys) throws Exception
	{
		Map requestMap = new HashMap();
		Map mappings = null;
		SDPAPIV2ModuleExecutor executor = apiForm == null ? null : apiForm.getModuleExecutor();
		if (!keepClientKeys && executor != null)
		{
			mappings = executor.getClientToServerParamMappings();
		}
		if (inputMap != null)
		{
			for (Object entryObject : inputMap.entrySet())
			{
				Map.Entry entry = (Map.Entry) entryObject;
				String key = String.valueOf(entry.getKey());
				Object value = toParameterValue(entry.getValue());
				if (value == null)
				{
					continue;
				}
				String serverKey = mappings != null && mappings.get(key) != null ? (String) mappings.get(key) : key;
				requestMap.put(serverKey, value);
				if (!serverKey.equals(key) && !requestMap.containsKey(key))
				{
					requestMap.put(key, value);
				}
			}
		}
		if (executor != null && !requestMap.containsKey("submitaction"))
		{
			String submitAction = executor.getSubmitAction();
			if (submitAction != null)
			{
				requestMap.put("submitaction", submitAction);
			}
		}
		return new SDRequestWrapper(requestMap);
	}

	private Object toParameterValue(Object value)
	{
		if (value == null || JSONObject.NULL.equals(value))
		{
			return null;
		}
		if (value instanceof JSONObject)
		{
			JSONObject json = (JSONObject) value;
			if (json.has("id") && !json.isNull("id"))
			{
				return json.get("id").toString();
			}
			if (json.has("name") && !json.isNull("name"))
			{
				return json.get("name").toString();
			}
			return json;
		}
		if (value instanceof Map)
		{
			return toParameterValue(new JSONObject((Map) value));
		}
		if (value instanceof Collection)
		{
			return new JSONArray((Collection) value);
		}
		if (value instanceof JSONArray || value instanceof String)
		{
			return value;
		}
		return value.toString();
	}

	private String getSingularName(SDPAPIForm apiForm)
	{
		try
		{
			if (apiForm.getModuleExecutor() != null)
			{
				String singular = apiForm.getModuleExecutor().getSingularModuleName();
				if (singular != null)
				{
					return singular;
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.FINE, "The executor names no singular entity", e);
		}
		return apiForm.getEntity() == null ? null : toSingular(apiForm.getEntity());
	}

	private String toSingular(String entity)
	{
		return entity.endsWith("s") ? entity.substring(0, entity.length() - 1) : entity;
	}

	/* ---------------- calls from v2 code ---------------- */

	/**
	 * Runs a v2 operation ("GET", "GET_ALL", "add", ...) of a module ("attachment") as the API
	 * would, with the entity data as its input and the id as the id of the entity the module's
	 * items belong to, and returns the output ({"attachment": [...]}).
	 */
	public JSONObject invokeAPIOperation(String operation, JSONObject entityData, String module, Long entityId) throws Exception
	{
		SDPAPIForm apiForm = new SDPAPIForm(operation, 2);
		SDPAPIV2ModuleExecutor executor = getV2APIModuleExecutor(module, apiForm);
		String entity = module;
		if (executor == null)
		{
			entity = module + "s";
			executor = getV2APIModuleExecutor(entity, apiForm);
		}
		if (executor == null)
		{
			throw new Exception("No API executor for the module " + module);
		}
		apiForm.setEntity(entity);
		apiForm.setModuleExecutor(executor);
		if (entityData != null && entityData.has("entity") && entityId != null)
		{
			apiForm.setParentEntity(entityData.getString("entity").toLowerCase() + "s");
			apiForm.setParentEntityID(entityId);
		}
		apiForm.setEntityInputArray(new JSONArray().put(entityData == null ? new JSONObject() : entityData));
		populateEntityDetailsInInput(apiForm);
		executor.invokeOperation();
		return apiForm.getOutputJson();
	}

	/**
	 * Calls the v3 API from inside: the navigation is the path as maps {entity, id} from the top
	 * ("requests", 4) to the entity acted on ("notes", with its id or none), the operation "GET"
	 * (a list when the last map has no id), "GET_ALL", "add", "update" or "delete". Returns the
	 * answer's JSON as the v3 API gives it. A mail added under a module's record in the workflow
	 * notification's shape ({"notification": {"title", "description", "to", "type"}, "fromID"},
	 * the texts URL-encoded) is kept as that module's notification ({"messageId", "notificationId"}).
	 */
	public JSONObject makeInternalAPIV3Call(String operation, LinkedList navigation, JSONObject inputData) throws Exception
	{
		if ("ADD".equalsIgnoreCase(operation) && navigation.size() == 2 && inputData != null && inputData.optJSONObject("notification") != null && inputData.getJSONObject("notification").has("title"))
		{
			Map top = (Map) navigation.getFirst();
			return new JSONObject(NotificationFactory.getInstance().persistNotificationJSON(inputData, String.valueOf(top.get("entity")), Long.valueOf(top.get("id").toString())));
		}
		StringBuilder path = new StringBuilder();
		for (Object nodeObject : navigation)
		{
			Map node = (Map) nodeObject;
			path.append('/').append(node.get("entity"));
			if (node.get("id") != null)
			{
				path.append('/').append(node.get("id"));
			}
		}
		URIParseResult parsed = EntityLocator.getURIParseResult(path.toString());
		if (parsed == null || parsed.entity == null)
		{
			throw new Exception("No API entity at " + path);
		}
		String entityName = parsed.entity.getName();
		Long userId = MDHThreadLocal.getUserId();
		String op = operation.toUpperCase();
		APIRequest apiRequest;
		EntityOperation entityOperation;
		if ("GET_ALL".equals(op) || ("GET".equals(op) && parsed.entityId == null))
		{
			entityOperation = EntityOperation.GET;
			apiRequest = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.invokeListAPICall(entityName, inputData == null ? new JSONObject() : inputData, parsed.navigationInfo, path.toString(), parsed.firstTokenInPath, userId, false, false, null, null, new HashMap(), false);
		}
		else
		{
			entityOperation = "ADD".equals(op) ? EntityOperation.ADD : "UPDATE".equals(op) ? EntityOperation.UPDATE : "DELETE".equals(op) ? EntityOperation.DELETE : EntityOperation.GET;
			apiRequest = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.invokeAPICall(entityName, parsed.entityId, entityOperation, inputData, parsed.navigationInfo, false, new HashMap());
		}
		if (apiRequest == null || apiRequest.result == null)
		{
			return new JSONObject();
		}
		JSONObject result = apiRequest.result.getResultJSON(entityOperation);
		return result == null ? new JSONObject() : result;
	}

	/**
	 * The helper that answers the allowed values of the entities a v2 field refers to.
	 */
	public SDPAPIReferEntityUtil getReferEntityUtilInstance() throws Exception
	{
		return SDPAPIReferEntityUtil.getInstance();
	}

}
