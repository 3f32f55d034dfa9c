package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the mapping table of the groups whose members are chosen by a criteria rule (user groups)
 * in step with the rules: after a group or one of its instances (users) is written, the instances
 * each group's criteria selects are worked out again; missing mappings are added and, where
 * isMappingDeleteRequired, those that no longer match are removed. The mapping table holds one row
 * a group (USERGROUPID) and instance (getMappingInstanceColumnName).
 */
public abstract class CERuleListener implements EntityListener {

	private static final String GROUP_COLUMN = "USERGROUPID";

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		Set<List<Long>> wanted = new HashSet<List<Long>>();
		for (Map.Entry<Long, JSONArray> group : getGroupCriteria().entrySet()) {
			for (Long instance : getMatchingInstances(group.getValue())) {
				wanted.add(Arrays.asList(group.getKey(), instance));
			}
		}
		String table = getMappingTableName();
		String instanceColumn = getMappingInstanceColumnName();
		Set<List<Long>> existing = new HashSet<List<Long>>();
		for (com.zoho.mickey.ds.Record record : getInstanceGroupMappingRecords()) {
			existing.add(Arrays.asList(record.getAsLong(GROUP_COLUMN), record.getAsLong(instanceColumn)));
		}
		if (isMappingDeleteRequired()) {
			for (List<Long> mapping : existing) {
				if (!wanted.contains(mapping)) {
					Criteria row = new Criteria(Column.getColumn(table, GROUP_COLUMN), mapping.get(0), QueryConstants.EQUAL)
							.and(new Criteria(Column.getColumn(table, instanceColumn), mapping.get(1), QueryConstants.EQUAL));
					DataAccess.delete(row);
				}
			}
		}
		DataObject added = DataAccess.constructDataObject();
		for (List<Long> mapping : wanted) {
			if (!existing.contains(mapping)) {
				Row row = new Row(table);
				row.set(GROUP_COLUMN, mapping.get(0));
				row.set(instanceColumn, mapping.get(1));
				added.addRow(row);
			}
		}
		if (!added.isEmpty()) {
			DataAccess.add(added);
		}
	}

	/**
	 * The users the criteria (the conditions as the API gives them) selects, through the user
	 * groups' filter query.
	 */
	private List<Long> getMatchingInstances(JSONArray conditions) throws Exception {
		List<Long> instances = new ArrayList<Long>();
		HashMap<String, String> keys = UserGroupUtil.getInstance().getCriteriaKeysToIdMap();
		Criteria criteria = null;
		for (int i = 0; i < conditions.length(); i++) {
			JSONObject condition = conditions.getJSONObject(i);
			JSONArray values = condition.getJSONArray("values");
			List<String> texts = new ArrayList<String>();
			for (int j = 0; j < values.length(); j++) {
				texts.add(values.getString(j));
			}
			criteria = UserGroupUtil.getInstance().getCriteria(keys.get(condition.getString("field")), keys.get(condition.getString("condition")),
					criteria, keys.get(condition.getString("logical_operator")), String.join(",", texts));
		}
		if (criteria == null) {
			return instances;
		}
		SelectQuery query = ServiceDeskUtil.getInstance().getUserGroupsFilterQuery();
		query.setCriteria(criteria);
		DataObject users = DataAccess.get(query);
		if (users.containsTable("AaaUser")) {
			Iterator<?> rows = users.getRows("AaaUser");
			while (rows.hasNext()) {
				instances.add((Long) ((Row) rows.next()).get("USER_ID"));
			}
		}
		return instances;
	}

	public abstract String getMappingTableName();

	public abstract String getMappingInstanceColumnName();

	/** Each group's criteria, as the API shows them, by the group's id. */
	public abstract HashMap<Long, JSONArray> getGroupCriteria() throws Exception;

	/** The mapping table's rows. */
	public abstract List<com.zoho.mickey.ds.Record> getInstanceGroupMappingRecords() throws Exception;

	public abstract boolean isGroupOperation(EntityEvent event);

	public abstract boolean isMappingDeleteRequired();
}
