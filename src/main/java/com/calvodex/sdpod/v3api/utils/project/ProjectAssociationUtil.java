/*
 * Writes one audit history record plus one diff row per changed field. The caller names the
 * history and diff tables, so the same code serves different history tables. All rows go into a
 * single DataObject and are stored with one add call.
 */
package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ProjectAssociationUtil {

	private static ProjectAssociationUtil instance;

	public static ProjectAssociationUtil getInstance() {
		if (instance != null) {
			return instance;
		}
		instance = new ProjectAssociationUtil();
		return instance;
	}

	/**
	 * The history row is built first so that its HISTORYID value can be stamped on every diff row
	 * before anything is stored.
	 */
	public void addHistoryAndDiffInDB(APIRequest apiRequest, List<FieldDiff> HISTORY_DIFF_VALUES, String OPERATION_NAME, JSONObject additionalInfo,
			String HISTORYTABLE, String HISTORYDIFFTABLE) throws Exception {

		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();

		Row historyRow = fillHistoryRow(HISTORYTABLE, OPERATION_NAME, apiRequest.userId, null, additionalInfo);

		fillHistoryDiffRows(HISTORY_DIFF_VALUES, HISTORYDIFFTABLE, historyDO, historyRow.get("HISTORYID"));

		historyDO.addRow(historyRow);

		ResourcesUtil.getInstance().add(historyDO);
	}

	/**
	 * Sets the operation, the owner and the current time in milliseconds. Each key of
	 * additionalInfo is used as a column name, and keys with null values are skipped.
	 * addHistoryAndDiffInDB passes a null desc, so DESCRIPTION stays unset on that path.
	 */
	private Row fillHistoryRow(String tableName, String operation, Long userId, String desc, JSONObject additionalInfo) throws Exception {

		Row r = new Row(tableName);

		r.set("OPERATION", operation);
		r.set("OPERATIONOWNERID", userId);
		r.set("OPERATIONTIME", System.currentTimeMillis());

		if (additionalInfo != null) {
			// copy the additional non-null values into the history row
			Iterator<?> additionalValues = additionalInfo.keySet().iterator();
			while (additionalValues.hasNext()) {
				String key = (String) additionalValues.next();
				Object value = additionalInfo.opt(key);
				if (value != null) {
					r.set(key, value);
				}
			}
		}

		if (desc != null) {
			r.set("DESCRIPTION", desc);
		}

		return r;
	}

	/**
	 * A null old or new value leaves that column unset. A DataAccessException is printed and ends
	 * the loop, so fields after the failing one get no diff row.
	 */
	private void fillHistoryDiffRows(List<FieldDiff> differingIdValues, String hisdiff, DataObject historyDO, Object historyID) {

		try {
			for (FieldDiff fieldDiff : differingIdValues) {

				Row diffRow = new Row(hisdiff);

				Object oldVal = fieldDiff.getOldValue();
				Object newVal = fieldDiff.getNewValue();

				diffRow.set("COLUMNNAME", fieldDiff.getFieldOrColName());

				if (oldVal != null) {
					diffRow.set("PREV_VALUE", oldVal);
				}
				if (newVal != null) {

					diffRow.set("CURRENT_VALUE", newVal);
				}

				diffRow.set("HISTORYID", historyID);

				historyDO.addRow(diffRow);
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}

	}

}
