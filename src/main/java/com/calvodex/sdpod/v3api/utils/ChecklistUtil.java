package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.TupleProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checklists: the checklists of a request (WorkOrderToChecklist, each a ModuleChecklist with its
 * items and its status, Verified or Not Verified) or of a request template
 * (RequestTemplate_Checklist), and the item definitions (ItemDetails) they are made of.
 */
public class ChecklistUtil {

	private static final Logger LOGGER = Logger.getLogger(ChecklistUtil.class.getName());

	/** The most checklists a request or template holds, unless its entity says otherwise. */
	public static final int CHECKLIST_LIMIT = 10;
	public static final String VERIFIED = "Verified";
	public static final String NOT_VERIFIED = "Not Verified";

	private static ChecklistUtil instance;

	protected ChecklistUtil() {
	}

	public static synchronized ChecklistUtil getInstance() {
		if (instance == null) {
			instance = new ChecklistUtil();
		}
		return instance;
	}

	public String getVerifiedStatusName() {
		return VERIFIED;
	}

	public Long getVerifiedStatusId() throws Exception {
		return getStatusId(VERIFIED);
	}

	public Long getNotVerifiedStatusId() throws Exception {
		return getStatusId(NOT_VERIFIED);
	}

	private Long getStatusId(String name) throws Exception {
		DataObject status = DataAccess.get("ChecklistStatus", new Criteria(Column.getColumn("ChecklistStatus", "NAME"), name, QueryConstants.EQUAL));
		return status.isEmpty() ? null : (Long) status.getFirstValue("ChecklistStatus", "STATUSID");
	}

	/**
	 * The checklists of a request template, in their order: [{"id":"5"}, ...].
	 */
	public JSONArray getTemplateChecklists(Long templateId) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RequestTemplate_Checklist"));
		query.addSelectColumn(Column.getColumn("RequestTemplate_Checklist", "*"));
		query.setCriteria(new Criteria(Column.getColumn("RequestTemplate_Checklist", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_Checklist", "CHECKLISTORDER"), true));
		JSONArray checklists = new JSONArray();
		Iterator<?> rows = DataAccess.get(query).getRows("RequestTemplate_Checklist");
		while (rows.hasNext()) {
			checklists.put(new JSONObject().put("id", String.valueOf(((Row) rows.next()).get("CHECKLISTID"))));
		}
		return checklists;
	}

	/**
	 * The checklist counts of each request: {id: {"all": n, "completed": verified, "pending": rest}}.
	 */
	public static HashMap getChecklistsForRequest(ArrayList requestIds) throws Exception {
		HashMap<Long, JSONObject> counts = new HashMap<>();
		if (requestIds == null || requestIds.isEmpty()) {
			return counts;
		}
		Long verified = getInstance().getVerifiedStatusId();
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("WorkOrderToChecklist"));
		query.addJoin(new Join("WorkOrderToChecklist", "ModuleChecklist", new String[]{"CHECKLISTID"}, new String[]{"CHECKLISTID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("WorkOrderToChecklist", "*"));
		query.addSelectColumn(Column.getColumn("ModuleChecklist", "*"));
		query.setCriteria(new Criteria(Column.getColumn("WorkOrderToChecklist", "WORKORDERID"), requestIds.toArray(), QueryConstants.IN));
		DataObject links = DataAccess.get(query);
		Iterator<?> rows = links.getRows("WorkOrderToChecklist");
		while (rows.hasNext()) {
			Row link = (Row) rows.next();
			Long requestId = (Long) link.get("WORKORDERID");
			Row checklist = links.getRow("ModuleChecklist", new Criteria(Column.getColumn("ModuleChecklist", "CHECKLISTID"), link.get("CHECKLISTID"), QueryConstants.EQUAL));
			JSONObject count = counts.computeIfAbsent(requestId, id -> new JSONObject().put("all", 0L).put("completed", 0L).put("pending", 0L));
			boolean done = checklist != null && verified != null && verified.equals(checklist.get("STATUSID"));
			count.put("all", count.getLong("all") + 1);
			count.put(done ? "completed" : "pending", count.getLong(done ? "completed" : "pending") + 1);
		}
		return counts;
	}

	/**
	 * The checklists of a request template (or, with fromModule, of a request) by id.
	 */
	public static ArrayList<Long> getAssociatedChecklistIdsFromTemplateDetails(Long templateId, boolean fromModule) throws Exception {
		String table = fromModule ? "WorkOrderToChecklist" : "RequestTemplate_Checklist";
		String column = fromModule ? "WORKORDERID" : "TEMPLATEID";
		return getIds(table, "CHECKLISTID", new Criteria(Column.getColumn(table, column), templateId, QueryConstants.EQUAL));
	}

	/**
	 * The checklists of an entity of a module (a request) by id.
	 */
	public static ArrayList<Long> getAssociatedChecklistIdsForParentModuleId(Entity parentEntity, Long parentId) throws Exception {
		if (parentEntity != null && parentEntity.getName().contains("template")) {
			return getAssociatedChecklistIdsFromTemplateDetails(parentId, false);
		}
		return getAssociatedChecklistIdsFromTemplateDetails(parentId, true);
	}

	private static ArrayList<Long> getIds(String table, String column, Criteria criteria) throws Exception {
		ArrayList<Long> ids = new ArrayList<>();
		Iterator<?> rows = DataAccess.get(table, criteria).getRows(table);
		while (rows.hasNext()) {
			Object id = ((Row) rows.next()).get(column);
			if (id instanceof Long && !ids.contains(id)) {
				ids.add((Long) id);
			}
		}
		return ids;
	}

	/**
	 * Refuses more checklists on an entity than it may hold (the limit of its checklists field,
	 * else CHECKLIST_LIMIT): 4001 on checklists.
	 */
	public static void checkTupleLimitForChecklist(Entity parentEntity, int count) throws SDPAPIException {
		long limit = CHECKLIST_LIMIT;
		Field field = parentEntity == null ? null : parentEntity.getFieldByName("checklists");
		List<TupleProperty> tuples = field == null ? null : field.getTuplePropertyList();
		if (tuples != null && !tuples.isEmpty() && tuples.get(0).getMaximumLimit() != null) {
			limit = tuples.get(0).getMaximumLimit();
		}
		if (count > limit) {
			throw new SDPAPIException("sdp.checklist.limit.exceeded", new Object[]{limit}, 4001, "checklists");
		}
	}

	/**
	 * Copies checklists (their items, not verified) to a request, after those it has; whether
	 * every one was copied.
	 */
	public static boolean copyChecklistGroupDetails(Long requestId, Long templateId, Long userId, boolean fromRequest, List<Long> checklistIds) throws Exception {
		List<Long> ids = checklistIds != null ? checklistIds : getAssociatedChecklistIdsFromTemplateDetails(templateId, false);
		int existing = getAssociatedChecklistIdsFromTemplateDetails(requestId, true).size();
		checkTupleLimitForChecklist(Entity.getByName("request"), existing + ids.size());
		Long notVerified = getInstance().getNotVerifiedStatusId();
		int order = existing;
		for (Long checklistId : ids) {
			DataObject dobj = DataAccess.constructDataObject();
			Row checklist = new Row("ModuleChecklist");
			checklist.set("STATUSID", notVerified);
			checklist.set("CHECKLISTORDER", ++order);
			checklist.set("TEMPLATECHECKLISTID", checklistId);
			dobj.addRow(checklist);
			dobj = DataAccess.add(dobj);
			Object moduleChecklistId = dobj.getFirstValue("ModuleChecklist", "CHECKLISTID");
			DataObject link = DataAccess.constructDataObject();
			Row linkRow = new Row("WorkOrderToChecklist");
			linkRow.set("WORKORDERID", requestId);
			linkRow.set("CHECKLISTID", moduleChecklistId);
			link.addRow(linkRow);
			Iterator<?> items = DataAccess.get("ChecklistItem", new Criteria(Column.getColumn("ChecklistItem", "CHECKLISTID"), checklistId, QueryConstants.EQUAL)).getRows("ChecklistItem");
			while (items.hasNext()) {
				Row item = (Row) items.next();
				Row moduleItem = new Row("ModuleChecklistItem");
				moduleItem.set("CHECKLISTID", moduleChecklistId);
				moduleItem.set("ITEMDETAILSID", item.get("ITEMDETAILSID"));
				moduleItem.set("CHECKLISTITEMORDER", item.get("CHECKLISTITEMORDER"));
				moduleItem.set("ISCOMPLETED", Boolean.FALSE);
				link.addRow(moduleItem);
			}
			DataAccess.add(link);
		}
		return true;
	}

	/**
	 * Whether an item definition is used in a request's checklist (then it is versioned, not edited).
	 */
	public static boolean ifItemIsUsedInModule(Long itemId) throws Exception {
		return !DataAccess.get("ModuleChecklistItem", new Criteria(Column.getColumn("ModuleChecklistItem", "ITEMDETAILSID"), itemId, QueryConstants.EQUAL)).isEmpty();
	}

	/**
	 * The new version of an item: the old item with the input's fields put over it.
	 */
	public static void convertItemBeanForEdit(EntityBeanObject itemBean, JSONObject input) {
		if (input == null) {
			return;
		}
		for (String key : input.keySet()) {
			if (!"id".equals(key)) {
				itemBean.put(key, input.get(key));
			}
		}
	}

	/**
	 * After an item is versioned, the template checklists point at the new version.
	 */
	public static void itemEditPostDbOperations(APIRequest apiRequest) throws Exception {
		Long oldItemId = apiRequest.entityId;
		Long newItemId = apiRequest.inputData == null ? null : apiRequest.inputData.getCurrentEntityID();
		if (oldItemId == null || newItemId == null || oldItemId.equals(newItemId)) {
			return;
		}
		DataObject items = DataAccess.get("ChecklistItem", new Criteria(Column.getColumn("ChecklistItem", "ITEMDETAILSID"), oldItemId, QueryConstants.EQUAL));
		Iterator<?> rows = items.getRows("ChecklistItem");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			row.set("ITEMDETAILSID", newItemId);
			items.updateRow(row);
		}
		DataAccess.update(items);
	}

	/**
	 * After a request's checklist changes: whether all its checklists are verified is kept in the
	 * request's call (transient "checklists_verified"), for its closing rules.
	 */
	public static void checkRequestClosingSettings(Long requestId, APIRequest apiRequest) throws Exception {
		ArrayList<Long> ids = new ArrayList<>();
		ids.add(requestId);
		JSONObject counts = (JSONObject) getChecklistsForRequest(ids).get(requestId);
		boolean allVerified = counts == null || counts.getLong("pending") == 0;
		if (apiRequest != null) {
			apiRequest.setTransientValue("checklists_verified", allVerified);
		}
		LOGGER.log(Level.FINE, "Checklists of request {0} all verified: {1}", new Object[]{requestId, allVerified});
	}

	/**
	 * Adds to the allowed values of an item the picklist values of each item definition
	 * (ItemDetails_PickList), under "picklist_values".
	 */
	public static void appendPicklistListToAllowedValues(EntityOrRelationshipResponse er) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ItemDetails_PickList"));
		query.addSelectColumn(Column.getColumn("ItemDetails_PickList", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("ItemDetails_PickList", "order"), true));
		JSONArray values = new JSONArray();
		Iterator<?> rows = DataAccess.get(query).getRows("ItemDetails_PickList");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			values.put(new JSONObject().put("id", String.valueOf(row.get("PICKLISTID"))).put("name", row.get("VALUE")).put("item_id", String.valueOf(row.get("ITEMDETAILSID"))));
		}
		er.addAllowedValues("picklist_values", values);
	}
}
