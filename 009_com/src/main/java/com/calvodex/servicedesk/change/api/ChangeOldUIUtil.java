package com.calvodex.servicedesk.change.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.workflow.builder.ChangeWFProcessor;
import com.calvodex.workflow.builder.WorkflowProcessor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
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

	/**
	 * The CAB users that are not yet approvers of the change are asked for their approval, in a
	 * new approval level of the change's current stage.
	 */
	public void addApprovalViaTrigger(Long changeId, ArrayList<String> cabUsers, Long userId) throws Exception
	{
		Set<String> approvers = new HashSet<String>();
		Iterator rows = getApprovalsDOForEntity(changeId, "change").getRows("ApprovalDetails");
		while (rows.hasNext())
		{
			approvers.add(String.valueOf(((Row) rows.next()).get("APPROVERID")));
		}
		JSONArray approvals = new JSONArray();
		for (String cabUser : cabUsers)
		{
			if (!approvers.contains(cabUser))
			{
				approvals.put(new JSONObject().put("approver", new JSONObject().put("id", Long.valueOf(cabUser))));
			}
		}
		if (approvals.length() > 0)
		{
			EntityBeanObject change = SDPAPIUtil.getEntityBeanObject("change", changeId);
			JSONObject level = new JSONObject().put("approvals", approvals).put("stage", change.getJSONObject("stage").getLong("id"));
			String url = Entity.getByName("change").getPath() + "/" + changeId + "/approval_levels/";
			SDPAPIUtil.invokeAddAPI("approval_level", url, level, userId, true, false, true, false, null, false);
		}
	}

	/**
	 * A copied change asks the approval of the original change's approvers that are still CAB
	 * members.
	 */
	public void copyApprovalStage(Long newChangeId, Long oldChangeId, Long userId) throws Exception
	{
		ArrayList<String> approvers = new ArrayList<String>();
		Iterator rows = getApprovalsDOForEntity(oldChangeId, "change").getRows("ApprovalDetails");
		while (rows.hasNext())
		{
			String approver = String.valueOf(((Row) rows.next()).get("APPROVERID"));
			if (!approvers.contains(approver))
			{
				approvers.add(approver);
			}
		}
		if (!approvers.isEmpty())
		{
			addApprovalViaTrigger(newChangeId, CMQueryUtil.getInstance().getValidCABMember(approvers), userId);
		}
	}

	/**
	 * Runs the change's workflow after the change was edited outside the API (its bean read when
	 * not given), as its listener does after an update; answers the change as the workflow left it.
	 */
	public EntityBeanObject executeWorkflowFromUI(Long changeId, EntityBeanObject changeBean, boolean isStatusUpdate, boolean hasStageChanged, Long userId) throws Exception
	{
		if (changeBean == null)
		{
			changeBean = SDPAPIUtil.getEntityBeanObject("change", changeId);
		}
		if (changeBean.isNull("workflow"))
		{
			return changeBean;
		}
		return WorkflowProcessor.getInstance().exectuteStatements(changeBean, hasStageChanged, isStatusUpdate);
	}

	/** The ids of the stages whose closure rules hold when the change closes: every change stage. */
	public JSONArray getCloseMandStages(Long changeId) throws Exception
	{
		JSONArray stageIds = new JSONArray();
		JSONArray stages = ChangeAdminODAPIUtil.getInstance().getAllStages();
		for (int i = 0; i < stages.length(); i++)
		{
			stageIds.put(stages.getJSONObject(i).getLong("id"));
		}
		return stageIds;
	}

	/** True when the stage's approvals closure rule is not met: a level of the stage not approved. */
	public boolean approvalClosureRule(Long changeId, Long stageId) throws Exception
	{
		return !MultiLevelApprovalUtil.getInstance().isAllApprovalLevelApproved("change", changeId, stageId, APIContext.getAPIRequest());
	}

	/**
	 * The change's levels of a stage visited again are asked anew: each level and its approvals go
	 * back to be sent, their actions cleared.
	 */
	public void resetApprovalLevels(Long changeId, Long stageId) throws Exception
	{
		JSONArray levels = getApprovalsForAStage(changeId, stageId, null).getJSONArray("approval_levels");
		if (levels.length() == 0)
		{
			return;
		}
		Long[] levelIds = new Long[levels.length()];
		for (int i = 0; i < levels.length(); i++)
		{
			levelIds[i] = levels.getJSONObject(i).getLong("id");
		}
		List<String> tables = new ArrayList<String>();
		tables.add("ApprovalLevel");
		tables.add("ApprovalDetails");
		SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalLevel"));
		query.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
		query.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
		query.addJoin(new Join("ApprovalLevel", "ApprovalDetails", new String[]{"id"}, new String[]{"approval_level_id"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("ApprovalLevel", "id"), levelIds, QueryConstants.IN));
		DataObject levelsDO = DataAccessUtil.getInstance().get(query);
		for (String table : tables)
		{
			Iterator rows = levelsDO.getRows(table);
			while (rows.hasNext())
			{
				Row row = (Row) rows.next();
				if ("ApprovalLevel".equals(table))
				{
					row.set("status_id", MultiLevelApprovalUtil.to_be_sent);
				}
				else
				{
					row.set("STATUSID", MultiLevelApprovalUtil.to_be_sent);
					row.set("ACTION_DATE", null);
					row.set("APPROVEDBY", null);
					row.set("COMMENTS", null);
				}
				levelsDO.updateRow(row);
			}
		}
		DataAccessUtil.getInstance().update(levelsDO);
	}

	/** The change's approval levels of the stage are deleted, as its workflow does. */
	public void deleteApprovalLevelsOfAStage(Long changeId, Long stageId) throws Exception
	{
		ChangeWFProcessor.getInstance().deleteApprovalLevelsOfAStage(changeId, stageId);
	}

	/**
	 * A change moved to the trash reminds no one of its pending approvals: their reminders are
	 * dropped. A restored change's approvals are reminded again when they are sent.
	 */
	public void hanleRemindersOfAChangeForTrash(Long changeId, boolean restore) throws Exception
	{
		if (restore)
		{
			return;
		}
		Iterator rows = getApprovalsDOForEntity(changeId, "change").getRows("ApprovalDetails");
		while (rows.hasNext())
		{
			MultiLevelApprovalUtil.getInstance().deleteReminder((Long) ((Row) rows.next()).get("APPROVALID"));
		}
	}
}
