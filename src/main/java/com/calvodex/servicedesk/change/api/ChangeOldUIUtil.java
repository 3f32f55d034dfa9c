package com.calvodex.servicedesk.change.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.workflow.builder.WorkflowProcessor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
		addHistoryEntryForFailure(changeId, operation, new String[]{message}, description, new String[]{columnName}, errorCode, cause, field);
	}

	/**
	 * As above, for a failure told in several parts: each message under its column name (the
	 * response of a remote call and the id it was about, for one).
	 */
	public void addHistoryEntryForFailure(Long changeId, String operation, String[] messages, String description, String[] columnNames, String errorCode, String cause, String field) throws Exception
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
		DataObject diffDO = DataAccessUtil.getInstance().constructDataObject();
		for (int index = 0; index < columnNames.length; index++)
		{
			JSONObject failure = new JSONObject();
			failure.putOpt("message", index < messages.length ? messages[index] : null);
			failure.putOpt("error_code", errorCode);
			failure.putOpt("cause", cause);
			failure.putOpt("field", field);
			Row diff = new Row("ChangeHistoryDiff");
			diff.set("HISTORYID", historyDO.getFirstValue("ChangeHistory", "HISTORYID"));
			diff.set("COLUMNNAME", columnNames[index]);
			diff.set("CURRENT_VALUE", failure.toString());
			diffDO.addRow(diff);
		}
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
		query.setCriteria(new Criteria(Column.getColumn(levelTable, "EntityID"), entityId, QueryConstants.EQUAL));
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
		query.setCriteria(new Criteria(Column.getColumn("Change_ApprovalLevel", "EntityID"), changeId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ApprovalDetails", "STAGEID"), stageId, QueryConstants.EQUAL)));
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
		File copy = new File(Files.createTempDirectory(folder.toPath(), "att").toFile(), source.getName());
		Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return new String[]{name, copy.getAbsolutePath()};
	}

	private DataObject getLevelsDO(Long changeId, Long stageId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalLevel"));
		query.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
		query.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "*"));
		query.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
		query.addJoin(new Join("ApprovalLevel", "Change_ApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, Join.INNER_JOIN));
		query.addJoin(new Join("ApprovalLevel", "ApprovalDetails", new String[]{"id"}, new String[]{"approval_level_id"}, Join.LEFT_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("Change_ApprovalLevel", "EntityID"), changeId, QueryConstants.EQUAL);
		if (stageId != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails", "STAGEID"), stageId, QueryConstants.EQUAL));
		}
		query.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(query);
	}

	private List<Long> getLevelIds(Long changeId, Long stageId) throws Exception
	{
		List<Long> levelIds = new ArrayList<Long>();
		DataObject levelsDO = getLevelsDO(changeId, stageId);
		Iterator rows = levelsDO.getRows("ApprovalLevel");
		while (rows.hasNext())
		{
			levelIds.add((Long) ((Row) rows.next()).get("id"));
		}
		return levelIds;
	}

	private void delete(String table, Criteria criteria) throws Exception
	{
		DeleteQueryImpl delete = new DeleteQueryImpl(table);
		delete.setCriteria(criteria);
		DataAccessUtil.getInstance().delete(delete);
	}

	/** The approval levels of the change's stage go, with their approvals and reminders. */
	public void deleteApprovalLevelsOfAStage(Long changeId, Long stageId) throws Exception
	{
		List<Long> levelIds = getLevelIds(changeId, stageId);
		if (levelIds.isEmpty())
		{
			return;
		}
		Object[] levels = levelIds.toArray();
		DataObject approvalsDO = DataAccessUtil.getInstance().get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levels, QueryConstants.IN));
		List<Object> approvalIds = new ArrayList<Object>();
		Iterator rows = approvalsDO.getRows("ApprovalDetails");
		while (rows.hasNext())
		{
			approvalIds.add(((Row) rows.next()).get("APPROVALID"));
		}
		if (!approvalIds.isEmpty())
		{
			delete("ApprovalReminder", new Criteria(Column.getColumn("ApprovalReminder", "APPROVALID"), approvalIds.toArray(), QueryConstants.IN));
		}
		delete("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levels, QueryConstants.IN));
		delete("Change_ApprovalLevel", new Criteria(Column.getColumn("Change_ApprovalLevel", "LevelID"), levels, QueryConstants.IN));
		delete("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), levels, QueryConstants.IN));
	}

	/**
	 * The change's stage is visited again: its levels and approvals start over, to be sent
	 * again (their actions, comments and dates cleared).
	 */
	public void resetApprovalLevels(Long changeId, Long stageId) throws Exception
	{
		List<Long> levelIds = getLevelIds(changeId, stageId);
		if (levelIds.isEmpty())
		{
			return;
		}
		DataObject levelsDO = DataAccessUtil.getInstance().get("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), levelIds.toArray(), QueryConstants.IN));
		Iterator levels = levelsDO.getRows("ApprovalLevel");
		while (levels.hasNext())
		{
			Row level = (Row) levels.next();
			level.set("status_id", MultiLevelApprovalUtil.to_be_sent);
			levelsDO.updateRow(level);
		}
		DataAccessUtil.getInstance().update(levelsDO);
		DataObject approvalsDO = DataAccessUtil.getInstance().get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelIds.toArray(), QueryConstants.IN));
		Iterator approvals = approvalsDO.getRows("ApprovalDetails");
		while (approvals.hasNext())
		{
			Row approval = (Row) approvals.next();
			approval.set("STATUSID", MultiLevelApprovalUtil.to_be_sent);
			approval.set("COMMENTS", null);
			approval.set("ACTION_DATE", null);
			approval.set("APPROVEDBY", null);
			approvalsDO.updateRow(approval);
		}
		DataAccessUtil.getInstance().update(approvalsDO);
	}

	/**
	 * The approver acts on the approval (action approve or reject): its status, comments, who
	 * and when, with a line in its history.
	 */
	public void takeApprovalAction(Long approvalId, Long levelId, Long changeId, String action, String comments, Long approverId, boolean fromMail) throws Exception
	{
		Long statusId = action != null && action.toLowerCase().startsWith("approv") ? MultiLevelApprovalUtil.approved : MultiLevelApprovalUtil.denied;
		DataObject approvalDO = DataAccessUtil.getInstance().get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelId, QueryConstants.EQUAL)));
		if (approvalDO.isEmpty())
		{
			throw new Exception("No approval " + approvalId + " in the level " + levelId + " of the change " + changeId);
		}
		long now = System.currentTimeMillis();
		Row approval = approvalDO.getFirstRow("ApprovalDetails");
		approval.set("STATUSID", statusId);
		approval.set("COMMENTS", comments);
		approval.set("APPROVEDBY", approverId);
		approval.set("ACTION_DATE", now);
		approvalDO.updateRow(approval);
		Row history = new Row("ApprovalHistory");
		history.set("APPROVALID", approvalId);
		history.set("STATUSID", statusId);
		history.set("COMMENTS", comments);
		history.set("APPROVEDBY", approverId);
		history.set("ACTION_DATE", now);
		approvalDO.addRow(history);
		DataAccessUtil.getInstance().update(approvalDO);
	}

	/**
	 * The CAB users become approvers of the change's current stage (those not approvers there
	 * yet), in a new level to be sent.
	 */
	public void addApprovalViaTrigger(Long changeId, ArrayList<String> userIds, Long userId) throws Exception
	{
		DataObject changeDO = DataAccessUtil.getInstance().get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL));
		if (changeDO.isEmpty() || userIds == null || userIds.isEmpty())
		{
			return;
		}
		Long stageId = (Long) changeDO.getFirstValue("ChangeDetails", "WFSTAGEID");
		DataObject levelsDO = getLevelsDO(changeId, stageId);
		Set<Long> approvers = new LinkedHashSet<Long>();
		long maxLevel = 0;
		Iterator approvals = levelsDO.getRows("ApprovalDetails");
		while (approvals.hasNext())
		{
			approvers.add((Long) ((Row) approvals.next()).get("APPROVERID"));
		}
		Iterator levels = levelsDO.getRows("ApprovalLevel");
		while (levels.hasNext())
		{
			Object level = ((Row) levels.next()).get("level");
			maxLevel = Math.max(maxLevel, level == null ? 0 : ((Number) level).longValue());
		}
		List<Long> newApprovers = new ArrayList<Long>();
		for (String user : userIds)
		{
			Long approverId = Long.valueOf(user.trim());
			if (!approvers.contains(approverId) && !newApprovers.contains(approverId))
			{
				newApprovers.add(approverId);
			}
		}
		if (newApprovers.isEmpty())
		{
			return;
		}
		DataObject levelDO = DataAccessUtil.getInstance().constructDataObject();
		Row level = new Row("ApprovalLevel");
		level.set("level", maxLevel + 1);
		level.set("status_id", MultiLevelApprovalUtil.to_be_sent);
		level.set("is_deleted", false);
		levelDO.addRow(level);
		levelDO = DataAccessUtil.getInstance().add(levelDO);
		Long levelId = (Long) levelDO.getFirstValue("ApprovalLevel", "id");
		DataObject approvalDO = DataAccessUtil.getInstance().constructDataObject();
		Row mapping = new Row("Change_ApprovalLevel");
		mapping.set("EntityID", changeId);
		mapping.set("LevelID", levelId);
		mapping.set("StageID", stageId);
		approvalDO.addRow(mapping);
		for (Long approverId : newApprovers)
		{
			Row approval = new Row("ApprovalDetails");
			approval.set("approval_level_id", levelId);
			approval.set("APPROVERID", approverId);
			approval.set("STAGEID", stageId);
			approval.set("STATUSID", MultiLevelApprovalUtil.to_be_sent);
			approval.set("EMAIL", ServiceDeskUtil.getInstance().getUserEMailID(approverId));
			approvalDO.addRow(approval);
		}
		DataAccessUtil.getInstance().add(approvalDO);
	}

	/** The approval levels and approvers of the old change, copied to its copy to be sent. */
	public void copyApprovalStage(Long newChangeId, Long oldChangeId, Long userId) throws Exception
	{
		DataObject oldDO = getLevelsDO(oldChangeId, null);
		Iterator levels = oldDO.getRows("ApprovalLevel");
		while (levels.hasNext())
		{
			Row oldLevel = (Row) levels.next();
			DataObject levelDO = DataAccessUtil.getInstance().constructDataObject();
			Row level = new Row("ApprovalLevel");
			level.set("level", oldLevel.get("level"));
			level.set("status_id", MultiLevelApprovalUtil.to_be_sent);
			level.set("is_deleted", false);
			levelDO.addRow(level);
			levelDO = DataAccessUtil.getInstance().add(levelDO);
			Long levelId = (Long) levelDO.getFirstValue("ApprovalLevel", "id");
			DataObject approvalDO = DataAccessUtil.getInstance().constructDataObject();
			Row mapping = new Row("Change_ApprovalLevel");
			mapping.set("EntityID", newChangeId);
			mapping.set("LevelID", levelId);
			mapping.set("StageID", oldDO.getValue("Change_ApprovalLevel", "StageID", new Criteria(Column.getColumn("Change_ApprovalLevel", "LevelID"), oldLevel.get("id"), QueryConstants.EQUAL)));
			approvalDO.addRow(mapping);
			Iterator approvals = oldDO.getRows("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), oldLevel.get("id"), QueryConstants.EQUAL));
			while (approvals.hasNext())
			{
				Row oldApproval = (Row) approvals.next();
				Row approval = new Row("ApprovalDetails");
				approval.set("approval_level_id", levelId);
				approval.set("APPROVERID", oldApproval.get("APPROVERID"));
				approval.set("ORG_ROLEID", oldApproval.get("ORG_ROLEID"));
				approval.set("EMAIL", oldApproval.get("EMAIL"));
				approval.set("STAGEID", oldApproval.get("STAGEID"));
				approval.set("STATUSID", MultiLevelApprovalUtil.to_be_sent);
				approvalDO.addRow(approval);
			}
			DataAccessUtil.getInstance().add(approvalDO);
		}
	}

	/** The change no longer follows a workflow: its workflow's statements are forgotten. */
	public void resetChangeWorkflowStatement(Long changeId) throws Exception
	{
		delete("ChangeWorkflowStatement", new Criteria(Column.getColumn("ChangeWorkflowStatement", "CHANGEID"), changeId, QueryConstants.EQUAL));
	}

	/**
	 * The reminders of the change's pending approvals: dropped when it goes to the trash, set
	 * again (a day from now) when it is restored.
	 */
	public void hanleRemindersOfAChangeForTrash(Long changeId, boolean restore) throws Exception
	{
		DataObject approvalsDO = getApprovalsDOForEntity(changeId, "change");
		List<Object> pending = new ArrayList<Object>();
		Iterator rows = approvalsDO.getRows("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.pending, QueryConstants.EQUAL));
		while (rows.hasNext())
		{
			pending.add(((Row) rows.next()).get("APPROVALID"));
		}
		if (pending.isEmpty())
		{
			return;
		}
		delete("ApprovalReminder", new Criteria(Column.getColumn("ApprovalReminder", "APPROVALID"), pending.toArray(), QueryConstants.IN));
		if (restore)
		{
			DataObject reminderDO = DataAccessUtil.getInstance().constructDataObject();
			long remindAt = System.currentTimeMillis() + 24L * 60 * 60 * 1000;
			for (Object approvalId : pending)
			{
				Row reminder = new Row("ApprovalReminder");
				reminder.set("APPROVALID", approvalId);
				reminder.set("APPR_REMIND_TIME", remindAt);
				reminder.set("REMINDER_COUNT", 0L);
				reminderDO.addRow(reminder);
			}
			DataAccessUtil.getInstance().add(reminderDO);
		}
	}

	/** The stages whose closure rules a change being completed must meet: every stage with a mandatory rule. */
	public JSONArray getCloseMandStages(Long changeId) throws Exception
	{
		Set<Object> stageIds = new LinkedHashSet<Object>();
		DataObject rulesDO = DataAccessUtil.getInstance().get("ChangeClosureRules", new Criteria(Column.getColumn("ChangeClosureRules", "MANDATORY"), Boolean.TRUE, QueryConstants.EQUAL));
		Iterator rows = rulesDO.getRows("ChangeClosureRules");
		while (rows.hasNext())
		{
			stageIds.add(((Row) rows.next()).get("STAGEID"));
		}
		return new JSONArray(stageIds);
	}

	/** The stage's approvals rule is not met: it has no approval, or one not approved. */
	public boolean approvalClosureRule(Long changeId, Long stageId) throws Exception
	{
		DataObject levelsDO = getLevelsDO(changeId, stageId);
		Iterator approvals = levelsDO.getRows("ApprovalDetails");
		if (!approvals.hasNext())
		{
			return true;
		}
		while (approvals.hasNext())
		{
			if (!MultiLevelApprovalUtil.approved.equals(((Row) approvals.next()).get("STATUSID")))
			{
				return true;
			}
		}
		return false;
	}

	/** Runs the change's workflow on it, as saved (after a change made on the old pages). */
	public EntityBeanObject executeWorkflowFromUI(Long changeId, JSONObject oldChange, boolean isStatusUpdate, boolean hasStageChanged, Long userId) throws Exception
	{
		EntityBeanObject change = SDPAPIUtil.getEntityBeanObject("change", changeId);
		if (change == null || change.isNull("workflow"))
		{
			return change;
		}
		return WorkflowProcessor.getInstance().exectuteStatements(change, hasStageChanged, isStatusUpdate);
	}
}
