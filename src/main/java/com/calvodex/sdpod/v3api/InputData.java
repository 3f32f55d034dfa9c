package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.io.BufferedReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The input of a v3 call: the input_data JSON, the id or ids the call is for, and the HTTP
 * parameters. An add or update gives the entity's values under its name
 * ({"request": {"subject": "..."}}), a bulk one an array under its plural name; a list gives
 * "list_info". The bean being worked on while the call runs is the current bean object.
 */
public class InputData {

	private final Entity entity;
	private JSONObject inputJSON;
	private JSONArray inputArray;
	private Long entityId;
	private Long[] entityIDs;
	private NavigationInfo navigationInfo;
	private boolean trackKeys = true;
	private Map params;
	private List fileList;
	private EntityBeanObject currentBeanObject;
	private Long currentEntityID;
	/**
	 * The list_info of a list call.
	 */
	public ListInfo listInfoObj;
	/**
	 * Whether reference values may name inactive entities.
	 */
	public boolean includeInactiveValue;

	public InputData(Entity entity) {
		this.entity = entity;
		this.inputJSON = new JSONObject();
	}

	public InputData(Entity entity, JSONObject listInfo) throws SDPAPIException {
		this(entity, new ListInfo(entity, listInfo));
	}

	public InputData(Entity entity, ListInfo listInfo) {
		this.entity = entity;
		this.listInfoObj = listInfo;
		this.inputJSON = new JSONObject().put("list_info", listInfo.getListInfo());
	}

	public InputData(JSONObject input, Entity entity, Long entityId) {
		this(input, null, entity, entityId, Boolean.TRUE);
	}

	public InputData(JSONObject input, Entity entity, Long entityId, boolean trackKeys) {
		this(input, null, entity, entityId, trackKeys);
	}

	public InputData(JSONObject input, Entity entity, Long[] entityIDs, boolean trackKeys) {
		this(input, null, entity, entityIDs, trackKeys);
	}

	public InputData(JSONArray input, Entity entity, Long[] entityIDs) {
		this(input, entity, entityIDs, false);
	}

	public InputData(JSONArray input, Entity entity, Long[] entityIDs, Boolean trackKeys) {
		this.entity = entity;
		this.inputArray = input;
		this.inputJSON = new JSONObject();
		if (input != null && entity != null) {
			inputJSON.put(entity.getPluralName(), input);
		}
		this.entityIDs = entityIDs;
		this.trackKeys = !Boolean.FALSE.equals(trackKeys);
	}

	/**
	 * A bean given as the input (an internal call's) holds the entity's values themselves.
	 */
	public InputData(JSONObject input, NavigationInfo navigationInfo, Entity entity, Long entityId, Boolean trackKeys) {
		this.entity = entity;
		this.inputJSON = input == null ? new JSONObject()
				: input instanceof EntityBeanObject && entity != null ? new JSONObject().put(entity.getName(), input) : input;
		this.navigationInfo = navigationInfo;
		this.entityId = entityId;
		this.trackKeys = !Boolean.FALSE.equals(trackKeys);
		readListInfo();
	}

	public InputData(JSONObject input, NavigationInfo navigationInfo, Entity entity, Long[] entityIDs, Boolean trackKeys) {
		this(input, navigationInfo, entity, (Long) null, trackKeys);
		this.entityIDs = entityIDs;
		if (entity != null && input != null && input.optJSONArray(entity.getPluralName()) != null) {
			this.inputArray = input.getJSONArray(entity.getPluralName());
		}
	}

	private void readListInfo() {
		JSONObject listInfo = inputJSON.optJSONObject("list_info");
		if (listInfo != null) {
			listInfoObj = new ListInfo(entity, listInfo);
		}
	}

	/**
	 * Input of a convenience operation (or a read): taken as given, its values not read as the
	 * entity's.
	 */
	public static InputData getInputDataForCustomOperation(JSONObject input, NavigationInfo navigationInfo, Entity entity, Long entityId) {
		return new InputData(input, navigationInfo, entity, entityId, Boolean.FALSE);
	}

	public static InputData getInputDataForCustomOperation(JSONObject input, NavigationInfo navigationInfo, Entity entity, Long[] entityIDs, Boolean trackKeys) {
		return new InputData(input, navigationInfo, entity, entityIDs, trackKeys);
	}

	public static InputData getInputDataForCustomOperation(JSONObject input, Entity entity, Long entityId) {
		return getInputDataForCustomOperation(input, null, entity, entityId);
	}

	/**
	 * The input of an HTTP request: the "input_data" parameter (or a JSON body), the "ids"
	 * parameter of a bulk call, and the request's parameters. Input that is not JSON fails with
	 * 4001 on input_data.
	 */
	public static InputData constructInputData(URIParseResult uriParseResult, HttpServletRequest request, boolean forNonLogin) throws Exception {
		String input = request.getParameter("input_data");
		String contentType = request.getContentType();
		boolean form = contentType != null && contentType.startsWith("application/x-www-form-urlencoded");
		if (input == null && contentType != null && (form || contentType.startsWith("application/json"))) {
			StringBuilder body = new StringBuilder();
			try (BufferedReader reader = request.getReader()) {
				String line;
				while ((line = reader.readLine()) != null) {
					body.append(line);
				}
			}
			input = body.length() == 0 || form ? null : body.toString();
			// The web server reads a POST's form as parameters only: a PUT's or a DELETE's form body is read here.
			for (String pair : form ? body.toString().split("&") : new String[0]) {
				if (pair.startsWith("input_data=")) {
					input = URLDecoder.decode(pair.substring("input_data=".length()), StandardCharsets.UTF_8);
				}
			}
		}
		JSONObject inputJSON;
		try {
			inputJSON = input == null || input.trim().isEmpty() ? new JSONObject() : new JSONObject(input);
		} catch (JSONException e) {
			throw new SDPAPIException(4001, "input_data");
		}
		Long[] ids = null;
		String idsParam = request.getParameter("ids");
		if (idsParam != null && !idsParam.trim().isEmpty()) {
			String[] tokens = idsParam.split(",");
			ids = new Long[tokens.length];
			try {
				for (int i = 0; i < tokens.length; i++) {
					ids[i] = Long.valueOf(tokens[i].trim());
				}
			} catch (NumberFormatException e) {
				throw new SDPAPIException(4001, "ids");
			}
		}
		InputData inputData;
		if (ids != null) {
			inputData = new InputData(inputJSON, uriParseResult.navigationInfo, uriParseResult.entity, ids, !forNonLogin);
		} else {
			inputData = new InputData(inputJSON, uriParseResult.navigationInfo, uriParseResult.entity, uriParseResult.entityId, !forNonLogin);
		}
		inputData.setParams(new HashMap<Object, Object>(request.getParameterMap()));
		// the files of a multipart request, as the security filter took them in
		com.adventnet.iam.security.SecurityRequestWrapper wrapper = com.adventnet.iam.security.SecurityRequestWrapper.getInstance(request);
		if (wrapper != null && wrapper.getMultipartFiles() != null && !wrapper.getMultipartFiles().isEmpty()) {
			inputData.setFileList(wrapper.getMultipartFiles());
		}
		return inputData;
	}

	public Entity getEntity() {
		return entity;
	}

	public JSONObject getInputJSON() {
		return inputJSON;
	}

	public JSONArray getInputArray() {
		return inputArray;
	}

	public NavigationInfo getNavigationInfo() {
		return navigationInfo;
	}

	public boolean isTrackKeys() {
		return trackKeys;
	}

	public Long getEntityId() {
		return entityId;
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	public Long[] getEntityIDs() {
		return entityIDs;
	}

	public void setEntityIDs(Long[] entityIDs) {
		this.entityIDs = entityIDs;
	}

	public boolean isBulk() {
		return (entityIDs != null && entityIDs.length > 0) || inputArray != null;
	}

	public ListInfo getListInfo() {
		if (listInfoObj == null) {
			readListInfo();
		}
		return listInfoObj;
	}

	public void setListInfo(ListInfo listInfo) {
		this.listInfoObj = listInfo;
		inputJSON.put("list_info", listInfo.getListInfo());
	}

	/**
	 * The list_info given or set; null when there is none, or only the empty one a list makes when none was given.
	 */
	public JSONObject getListInfoJSON() {
		return getListInfo() == null || getListInfo().getListInfo().length() == 0 ? null : getListInfo().getListInfo();
	}

	/**
	 * "for" of the input: what the read is for (the form or context asking).
	 */
	public String getContextParam() {
		return inputJSON.optString("for", null);
	}

	public Map getParams() {
		return params;
	}

	public void setParams(HashMap<Object, Object> params) {
		this.params = params;
	}

	public List getFileList() {
		return fileList;
	}

	public void setFileList(List fileList) {
		this.fileList = fileList;
	}

	/**
	 * Whether "include" of the input names the key.
	 */
	public boolean isKeyInInclude(String key) {
		return getInclude().contains(key);
	}

	public List<String> getInclude() {
		List<String> include = new ArrayList<>();
		JSONArray array = inputJSON.optJSONArray("include");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				include.add(array.getString(i));
			}
		}
		return include;
	}

	/**
	 * The entity's values in the input as a bean, with the keys given tracked; null when the
	 * input holds none.
	 */
	public EntityBeanObject getBeanObjectInInput() {
		JSONObject values = entity == null ? null : inputJSON.optJSONObject(entity.getName());
		if (values == null && entity != null && !inputJSON.has(entity.getName()) && !inputJSON.isEmpty() && namesOnlyFields(inputJSON)) {
			values = inputJSON; // an internal call's input given as the entity's fields themselves
		}
		return values == null ? null : toBean(values);
	}

	private boolean namesOnlyFields(JSONObject values) {
		for (String key : values.keySet()) {
			if (entity.getFieldByName(key) == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The beans of a bulk input, in its order; null when it holds no array.
	 */
	public EntityBeanObject[] getBeanObjectArrayInInput() {
		JSONArray array = inputArray != null ? inputArray : (entity == null ? null : inputJSON.optJSONArray(entity.getPluralName()));
		if (array == null) {
			return null;
		}
		EntityBeanObject[] beans = new EntityBeanObject[array.length()];
		for (int i = 0; i < beans.length; i++) {
			beans[i] = toBean(array.getJSONObject(i));
		}
		return beans;
	}

	/**
	 * Replaces the beans of a bulk input.
	 */
	public void setEntityBeanObjects(EntityBeanObject[] beans) {
		JSONArray array = new JSONArray();
		for (EntityBeanObject bean : beans) {
			array.put(bean);
		}
		this.inputArray = array;
		if (entity != null) {
			inputJSON.put(entity.getPluralName(), array);
		}
	}

	private EntityBeanObject toBean(JSONObject values) {
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity, values);
		if (trackKeys) {
			bean.setTrackedJSONKeys(getTrackedKeys(entity, values));
		}
		bean.setPartialObject(true);
		return bean;
	}

	/**
	 * The keys given, with the keys inside a holder field (udf_fields) dotted after it.
	 */
	static List<String> getTrackedKeys(Entity entity, JSONObject values) {
		List<String> keys = new ArrayList<>(values.keySet());
		if (entity != null) {
			for (String key : values.keySet()) {
				Field field = entity.getFieldByName(key);
				JSONObject inner = values.optJSONObject(key);
				if (field != null && field.isUDFFieldHolder() && inner != null) {
					for (String innerKey : inner.keySet()) {
						keys.add(key + "." + innerKey);
					}
				}
			}
		}
		return keys;
	}

	public EntityBeanObject getCurrentBeanObject() {
		return currentBeanObject;
	}

	public void setCurrentBeanObject(EntityBeanObject currentBeanObject) {
		this.currentBeanObject = currentBeanObject;
	}

	/**
	 * Replaces the entity's values in the input with the bean's, and makes it the current bean.
	 */
	public void setEntityBeanObject(EntityBeanObject bean) {
		if (entity != null) {
			inputJSON.put(entity.getName(), bean);
		}
		this.currentBeanObject = bean;
	}

	/**
	 * The id of the entity being worked on: the call's id, or in a bulk call the one at hand.
	 */
	public Long getCurrentEntityID() {
		return currentEntityID != null ? currentEntityID : entityId;
	}

	public void setCurrentEntityID(Long currentEntityID) {
		this.currentEntityID = currentEntityID;
	}

	@Override
	public String toString() {
		return inputJSON + (entityIDs == null ? "" : " ids " + Arrays.toString(entityIDs));
	}
}
