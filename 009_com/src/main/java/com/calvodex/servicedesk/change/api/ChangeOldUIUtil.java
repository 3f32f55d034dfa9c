package com.calvodex.servicedesk.change.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeOldUIUtil
{
	private static ChangeOldUIUtil instance = null;

	public static synchronized ChangeOldUIUtil getInstance()
	{
		if (instance == null)
		{
			instance = new ChangeOldUIUtil();
		}
		return instance;
	}

	/**
	 * Records in the change's history that an operation failed (a workflow's execution, for one):
	 * the operation and its description, and under the column name the failure's message, error
	 * code, cause and field.
	 */
	public void addHistoryEntryForFailure(Long changeId, String operation, String message, String description, String columnName, String errorCode, String cause, String field) throws Exception
	{
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Row history = new Row("ChangeHistory");
		history.set("CHANGEID", changeId);
		history.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getSystemUser());
		history.set("OPERATIONTIME", System.currentTimeMillis());
		history.set("OPERATION", operation);
		history.set("DESCRIPTION", description);
		historyDO.addRow(history);
		historyDO = DataAccessUtil.getInstance().add(historyDO);
		JSONObject failure = new JSONObject();
		failure.putOpt("message", message);
		failure.putOpt("error_code", errorCode);
		failure.putOpt("cause", cause);
		failure.putOpt("field", field);
		DataObject diffDO = DataAccessUtil.getInstance().constructDataObject();
		Row diff = new Row("ChangeHistoryDiff");
		diff.set("HISTORYID", historyDO.getFirstValue("ChangeHistory", "HISTORYID"));
		diff.set("COLUMNNAME", columnName);
		diff.set("CURRENT_VALUE", failure.toString());
		diffDO.addRow(diff);
		DataAccessUtil.getInstance().add(diffDO);
	}

	/**
	 * The approvals (ApprovalDetails rows) of the entity's approval levels: for a change, those
	 * that Change_ApprovalLevel ties to it.
	 */
	public DataObject getApprovalsDOForEntity(Long entityId, String module) throws Exception
	{
		String levelTable = Character.toUpperCase(module.charAt(0)) + module.substring(1) + "_ApprovalLevel";
		SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
		query.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
		query.addJoin(new Join("ApprovalDetails", "ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"id"}, Join.INNER_JOIN));
		query.addJoin(new Join("ApprovalLevel", levelTable, new String[]{"id"}, new String[]{"LevelID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn(levelTable, "EntityID"), entityId, 0));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * The change's approval levels whose approvals belong to the stage, as
	 * {"approval_levels": [{"id": ..., "level": ...}]}.
	 */
	public JSONObject getApprovalsForAStage(Long changeId, Long stageId, Long userId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalLevel"));
		query.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
		query.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
		query.addJoin(new Join("ApprovalLevel", "Change_ApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, Join.INNER_JOIN));
		query.addJoin(new Join("ApprovalLevel", "ApprovalDetails", new String[]{"id"}, new String[]{"approval_level_id"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("Change_ApprovalLevel", "EntityID"), changeId, 0)
				.and(new Criteria(Column.getColumn("ApprovalDetails", "STAGEID"), stageId, 0)));
		DataObject levelsDO = DataAccessUtil.getInstance().get(query);
		LinkedHashMap<Object, JSONObject> levels = new LinkedHashMap<Object, JSONObject>();
		if (levelsDO.containsTable("ApprovalLevel"))
		{
			Iterator rows = levelsDO.getRows("ApprovalLevel");
			while (rows.hasNext())
			{
				Row row = (Row) rows.next();
				levels.put(row.get("id"), new JSONObject().put("id", row.get("id")).putOpt("level", row.get("level")));
			}
		}
		return new JSONObject().put("approval_levels", new JSONArray(levels.values()));
	}

	/**
	 * A copy of an attachment for a mail to the CAB, in the user's temporary folder of the
	 * change module: its name and path, the path null when the file is not there.
	 */
	public String[] copyAttsForCABMail(String name, String path, Long authKey, Long userId) throws Exception
	{
		File source = path == null ? null : new File(path);
		if (source == null || !source.isFile())
		{
			return new String[]{name, null};
		}
		File folder = new File(AttachmentUtil.getInstance().getTempDir("Change", userId), "cabmail");
		folder.mkdirs();
		File copy = new File(folder, source.getName());
		Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return new String[]{name, copy.getAbsolutePath()};
	}
}
