package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A request's approval levels (ApprovalLevel through Request_ApprovalLevel) and their approvals
 * (ApprovalDetails): the current level, the last, the request's own approval status, and the
 * notification sent to each level's approvers.
 */
public class RequestMLAUtil
{
	private static RequestMLAUtil instance = null;
	private static final Logger LOGGER = Logger.getLogger(RequestMLAUtil.class.getName());

	/**
	 * The notification (its type) sent to the approvers of each level: the request approval
	 * mail for the first, its level's own for the next ones.
	 */
	public static final Map<Integer, String> APPRLEVELNOTIFTYPEMAP;
	static
	{
		Map<Integer, String> map = new HashMap<Integer, String>();
		map.put(1, "Approval_Request");
		for (int level = 2; level <= 5; level++)
		{
			map.put(level, "Approval_Request_Level" + level);
		}
		APPRLEVELNOTIFTYPEMAP = Collections.unmodifiableMap(map);
	}

	public static synchronized RequestMLAUtil getInstance()
	{
		if (instance == null)
		{
			instance = new RequestMLAUtil();
		}
		return instance;
	}

	/**
	 * The request with what its approvals depend on: WorkOrder, WorkOrderStates, its template
	 * (RequestTemplate_List) and its group (WorkOrder_Queue).
	 */
	public DataObject getRequestDetailsDO(Long requestId) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN));
		query.addJoin(new Join("WorkOrder", "RequestTemplate_List", new String[] {"TEMPLATEID"}, new String[] {"TEMPLATEID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("WorkOrder", "WorkOrder_Queue", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		query.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
		query.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
		query.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
		query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get(query);
	}

	public RequestDetailsBean getRequestDetailsBean(Long requestId) throws Exception
	{
		return new RequestDetailsBean(requestId);
	}

	/**
	 * The request's approval levels (not deleted), with more criteria when given; in the order
	 * of their level when ordered.
	 */
	public DataObject getRequestApprovalLevelsDO(Long requestId, Criteria criteria, boolean ordered) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ApprovalLevel"));
		query.addJoin(new Join("ApprovalLevel", "Request_ApprovalLevel", new String[] {"id"}, new String[] {"LevelID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
		Criteria levels = new Criteria(Column.getColumn("Request_ApprovalLevel", "EntityID"), requestId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), Boolean.TRUE, QueryConstants.NOT_EQUAL).or(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), null, QueryConstants.EQUAL)));
		query.setCriteria(criteria == null ? levels : levels.and(criteria));
		if (ordered)
		{
			query.addSortColumn(new SortColumn(Column.getColumn("ApprovalLevel", "level"), true));
		}
		return DataAccessUtil.getInstance().get(query);
	}

	/** The approvals of the request's levels, with more criteria when given. */
	public DataObject getRequestApprovalsDO(Long requestId, Criteria criteria) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
		query.addJoin(new Join("ApprovalDetails", "Request_ApprovalLevel", new String[] {"approval_level_id"}, new String[] {"LevelID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
		Criteria approvals = new Criteria(Column.getColumn("Request_ApprovalLevel", "EntityID"), requestId, QueryConstants.EQUAL);
		query.setCriteria(criteria == null ? approvals : approvals.and(criteria));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * The level the request's approval stands at: the first not yet approved, else the last;
	 * null when it has none.
	 */
	public Row getCurrentApprovalLevelRow(Long requestId) throws Exception
	{
		DataObject levelsDO = getRequestApprovalLevelsDO(requestId, null, true);
		Row last = null;
		Iterator rows = levelsDO.getRows("ApprovalLevel");
		while (rows.hasNext())
		{
			last = (Row) rows.next();
			if (!MultiLevelApprovalUtil.approved.equals(last.get("status_id")))
			{
				return last;
			}
		}
		return last;
	}

	/** The current level's number; 0 when the request has no level. */
	public int getCurrentLevelValue(Long requestId) throws Exception
	{
		Row current = getCurrentApprovalLevelRow(requestId);
		return current == null || current.get("level") == null ? 0 : ((Number) current.get("level")).intValue();
	}

	/** The id of the request's last (highest) level; null when it has none. */
	public Long getLastApprovalLevelId(long requestId) throws Exception
	{
		Row last = null;
		Iterator rows = getRequestApprovalLevelsDO(requestId, null, true).getRows("ApprovalLevel");
		while (rows.hasNext())
		{
			last = (Row) rows.next();
		}
		return last == null ? null : (Long) last.get("id");
	}

	/** The notification (NotificationContent) sent to the approvers of the level; null when none. */
	public Row getApprovalNotificationRow(int level) throws Exception
	{
		String type = APPRLEVELNOTIFTYPEMAP.get(level);
		if (type == null)
		{
			return null;
		}
		DataObject notificationDO = NotificationUtil.getInstance().getNotificationDetails(type);
		return notificationDO == null || notificationDO.isEmpty() ? null : notificationDO.getRow("NotificationContent");
	}

	/** No approval action is taken on a request that was cancelled or closed. */
	public boolean isApprovalActionsDisabled(Long requestId) throws Exception
	{
		DataObject statesDO = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), requestId, QueryConstants.EQUAL));
		Object statusId = statesDO.isEmpty() ? null : statesDO.getFirstValue("WorkOrderStates", "STATUSID");
		if (statusId == null)
		{
			return false;
		}
		DataObject statusDO = DataAccessUtil.getInstance().get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, QueryConstants.EQUAL));
		if (statusDO.isEmpty())
		{
			return false;
		}
		Row status = statusDO.getFirstRow("StatusDefinition");
		String name = status.get("INTERNALNAME") != null ? status.get("INTERNALNAME").toString() : String.valueOf(status.get("STATUSNAME"));
		return "Cancelled".equalsIgnoreCase(name) || "Canceled".equalsIgnoreCase(name) || "Closed".equalsIgnoreCase(name);
	}

	/**
	 * The approvers given that can not be reached (a user without a mail address, or neither
	 * user nor address) are noted in the request's history, and taken out of the list when
	 * removeInvalid; approvals by organisation role are left as they are.
	 */
	public List<String> addHistoryForInvalidApprovers(Long requestId, JSONArray approvals, boolean byWorkflow, boolean removeInvalid) throws Exception
	{
		List<String> invalid = new ArrayList<String>();
		for (int i = approvals.length() - 1; i >= 0; i--)
		{
			JSONObject approval = approvals.optJSONObject(i);
			if (approval == null || approval.has("org_role"))
			{
				continue;
			}
			JSONObject approver = approval.optJSONObject("approver");
			String email = null;
			String name = null;
			if (approver != null && approver.has("id"))
			{
				email = ServiceDeskUtil.getInstance().getUserEMailID(approver.getLong("id"));
				name = ServiceDeskUtil.getInstance().getUserName(approver.getLong("id"));
			}
			else if (approver != null)
			{
				email = approver.optString("email_id", null);
				name = email;
			}
			if (email == null || email.trim().isEmpty())
			{
				invalid.add(name != null ? name : approver == null ? "" : approver.toString());
				if (removeInvalid)
				{
					approvals.remove(i);
				}
			}
		}
		if (!invalid.isEmpty())
		{
			Collections.reverse(invalid);
			Long userId = byWorkflow ? ServiceDeskUtil.getInstance().getSystemUser() : ServiceDeskUtil.getInstance().getUserId();
			Row history = WorkOrderUtil.getInstance().createHistoryRow(requestId, userId, "INVALID_APPROVERS");
			history.set("DESCRIPTION", String.join(", ", invalid));
			DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
			historyDO.addRow(history);
			DataAccessUtil.getInstance().add(historyDO);
			LOGGER.log(Level.INFO, "Approvers not reachable for request {0}: {1}", new Object[] {requestId, invalid});
		}
		return invalid;
	}
}
