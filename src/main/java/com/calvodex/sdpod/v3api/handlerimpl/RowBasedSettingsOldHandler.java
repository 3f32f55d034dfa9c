package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler of settings kept a row each (PARAMETER, VALUE, DESCRIPTION) in the table of the entity's "value" field: a
 * GET without an id answers the rows as [{"parameter", "value", "description"}], a PUT of {"<entity>": [{"parameter",
 * "value"}]} sets each one's value (a missing row is added) and answers the rows.
 */
public class RowBasedSettingsOldHandler extends DefaultEntityHandler {

	public RowBasedSettingsOldHandler(SettingsEntity entity) {
		super(entity);
	}

	@Override
	protected APIResult getListResult(APIRequest apiRequest) throws Exception {
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		getSettings(apiRequest.inputData != null ? apiRequest.inputData : new InputData(entity), er);
		apiRequest.er = er;
		return new APIResult(er);
	}

	@Override
	public void edit(APIRequest apiRequest) {
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		try {
			saveSettings(apiRequest.inputData, er);
		} catch (Exception e) {
			EntityMessages messages = new EntityMessages();
			messages.addFailure(e);
			er.addMessages(messages);
		}
		apiRequest.er = er;
		apiRequest.result = new APIResult(er);
	}

	private String getTableName() {
		return entity.getFieldByName("value").getTableName();
	}

	public void getSettings(InputData inputData, EntityOrRelationshipResponse er) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(getTableName()));
		sql.addSelectColumn(Column.getColumn(getTableName(), "*"));
		sql.addSortColumn(new SortColumn(Column.getColumn(getTableName(), "ID"), true));
		DataObject settingsDO = DataAccessUtil.getInstance().get(sql);
		List<JSONObject> settings = new ArrayList<JSONObject>();
		Iterator rows = settingsDO.getRows(getTableName());
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			JSONObject setting = new JSONObject().put("parameter", row.get("PARAMETER")).put("value", row.get("VALUE"));
			setting.put("description", row.get("DESCRIPTION") == null ? JSONObject.NULL : row.get("DESCRIPTION"));
			settings.add(setting);
		}
		er.setData(settings.toArray(new JSONObject[0]));
	}

	public void saveSettings(InputData inputData, EntityOrRelationshipResponse er) throws Exception {
		JSONArray data = inputData.getInputJSON().optJSONArray(entity.getName());
		if (data == null) {
			throw new SDPAPIException(4001, entity.getName());
		}
		DataObject settingsDO = DataAccessUtil.getInstance().get(getTableName(), (Criteria) null);
		for (int i = 0; i < data.length(); i++) {
			JSONObject setting = data.getJSONObject(i);
			if (!setting.has("parameter") || !setting.has("value")) {
				throw new SDPAPIException(4012, setting.has("parameter") ? "value" : "parameter");
			}
			Object value = setting.get("value");
			String text = JSONObject.NULL.equals(value) ? null : value.toString();
			Row row = settingsDO.getRow(getTableName(), new Criteria(Column.getColumn(getTableName(), "PARAMETER"), setting.getString("parameter"), QueryConstants.EQUAL));
			if (row == null) {
				row = new Row(getTableName());
				row.set("PARAMETER", setting.getString("parameter"));
				row.set("VALUE", text);
				settingsDO.addRow(row);
			} else {
				row.set("VALUE", text);
				settingsDO.updateRow(row);
			}
		}
		DataAccessUtil.getInstance().update(settingsDO);
		getSettings(inputData, er);
	}
}
