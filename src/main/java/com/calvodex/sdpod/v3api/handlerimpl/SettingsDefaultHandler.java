package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The handler of a settings entity ("kind": "settings"): one record without an id, read with a
 * GET and written with a PUT. Each field is one row of a parameter table (its relational mapping
 * names the table and its value column): PARAMETER is the field's "parameter" in the registry
 * (its name when none), and CATEGORY its "category" when it has one.
 */
public class SettingsDefaultHandler extends DefaultEntityHandler {

	private static final Logger LOGGER = Logger.getLogger(SettingsDefaultHandler.class.getName());

	public SettingsDefaultHandler(Entity entity) {
		super(entity);
	}

	/** A GET without an id reads the settings. */
	@Override
	protected APIResult getListResult(APIRequest apiRequest) throws Exception {
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		getSettings(apiRequest.inputData != null ? apiRequest.inputData : new InputData(entity), er);
		apiRequest.er = er;
		return new APIResult(er);
	}

	/** A PUT writes the settings. */
	@Override
	public void edit(APIRequest apiRequest) {
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		try {
			saveSettings(apiRequest.inputData, er);
		} catch (SDPAPIException e) {
			com.calvodex.sdpod.v3api.message.EntityMessages messages = new com.calvodex.sdpod.v3api.message.EntityMessages();
			messages.addFailure(e);
			er.addMessages(messages);
		}
		apiRequest.er = er;
		apiRequest.result = new APIResult(er);
	}

	/** A DELETE without an id removes the settings, where the entity's handler says how. */
	@Override
	public APIResult delete(APIRequest apiRequest) {
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		try {
			deleteSettings(apiRequest.inputData, er);
		} catch (SDPAPIException e) {
			com.calvodex.sdpod.v3api.message.EntityMessages messages = new com.calvodex.sdpod.v3api.message.EntityMessages();
			messages.addFailure(e);
			er.addMessages(messages);
		}
		apiRequest.er = er;
		return new APIResult(er);
	}

	/** Removes the settings: settings in general cannot be removed. */
	public void deleteSettings(InputData inputData, EntityOrRelationshipResponse er) throws SDPAPIException {
		throw new SDPAPIException(4007);
	}

	public void getSettings(InputData inputData, EntityOrRelationshipResponse er) throws SDPAPIException {
		try {
			convertToJSON(getSettingsDO(), er);
		} catch (SDPAPIException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Settings " + entity.getName() + " not read", e);
			throw new SDPAPIException(e.getMessage(), 4000);
		}
	}

	/**
	 * The input's values replace the stored ones (a missing row is added); validateInputData
	 * may refuse them first. The stored settings are answered.
	 */
	public void saveSettings(InputData inputData, EntityOrRelationshipResponse er) throws SDPAPIException {
		try {
			JSONObject inputJSON = inputData.getInputJSON().optJSONObject(entity.getName());
			if (inputJSON == null) {
				throw new SDPAPIException(4001, entity.getName());
			}
			DataObject oldDO = getSettingsDO();
			DataObject newDO = (DataObject) oldDO.clone();
			for (String key : inputJSON.keySet()) {
				Field field = entity.getFieldByName(key);
				if (field == null || field.getTableName() == null) {
					throw new SDPAPIException(4001, key);
				}
				Object value = inputJSON.get(key);
				String paramValue = JSONObject.NULL.equals(value) ? null : String.valueOf(value instanceof JSONObject && ((JSONObject) value).has("id") ? ((JSONObject) value).get("id") : value);
				Row row = newDO.getRow(field.getTableName(), getCriteria(field));
				if (row == null) {
					row = new Row(field.getTableName());
					row.set("PARAMETER", getParameter(field));
					if (field.getDefinition().has("category")) {
						row.set("CATEGORY", field.getDefinition().getString("category"));
					}
					row.set(field.getColumnName(), paramValue);
					newDO.addRow(row);
				} else {
					row.set(field.getColumnName(), paramValue);
					newDO.updateRow(row);
				}
			}
			validateInputData(inputJSON, newDO, oldDO);
			DataAccessUtil.getInstance().update(newDO);
			convertToJSON(getSettingsDO(), er);
		} catch (SDPAPIException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Settings " + entity.getName() + " not saved", e);
			throw new SDPAPIException(e.getMessage(), 4000);
		}
	}

	/** Checks of the new values before they are written; none by default. */
	protected void validateInputData(JSONObject inputJSON, DataObject newDO, DataObject oldDO) throws Exception {
	}

	/** The settings as the answer's data: each field's value under its name, of the field's type. */
	protected void convertToJSON(DataObject dObject, EntityOrRelationshipResponse er) throws Exception {
		JSONObject settings = new JSONObject();
		for (Field field : entity.getFields()) {
			if (field.getTableName() == null || !dObject.containsTable(field.getTableName())) {
				continue;
			}
			Row row = dObject.getRow(field.getTableName(), getCriteria(field));
			if (row != null) {
				Object value = toDBValue(field, row.get(field.getColumnName()));
				settings.put(field.getName(), value == null ? JSONObject.NULL : value);
			}
		}
		er.setData(settings);
	}

	/** The rows of every field's parameter. */
	protected DataObject getSettingsDO() throws Exception {
		DataObject settingsDO = ResourcesUtil.getInstance().constructDataObject();
		List<String> tables = new ArrayList<>();
		for (Field field : entity.getFields()) {
			if (field.getTableName() != null && !tables.contains(field.getTableName())) {
				tables.add(field.getTableName());
			}
		}
		for (String table : tables) {
			Criteria criteria = null;
			for (Field field : entity.getFields()) {
				if (table.equals(field.getTableName())) {
					criteria = criteria == null ? getCriteria(field) : criteria.or(getCriteria(field));
				}
			}
			DataObject tableDO = DataAccessUtil.getInstance().get(table, criteria);
			Iterator<?> rows = tableDO.getRows(table);
			while (rows.hasNext()) {
				settingsDO.addRow((Row) rows.next());
			}
		}
		return settingsDO;
	}

	private String getParameter(Field field) {
		return field.getDefinition().optString("parameter", field.getName());
	}

	private Criteria getCriteria(Field field) {
		Criteria criteria = new Criteria(Column.getColumn(field.getTableName(), "PARAMETER"), getParameter(field), QueryConstants.EQUAL);
		if (field.getDefinition().has("category")) {
			criteria = criteria.and(new Criteria(Column.getColumn(field.getTableName(), "CATEGORY"), field.getDefinition().getString("category"), QueryConstants.EQUAL));
		}
		return criteria;
	}
}
