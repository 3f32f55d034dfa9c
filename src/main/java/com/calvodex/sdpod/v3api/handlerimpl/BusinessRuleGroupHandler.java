package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The handler of a module's groups of business rules: a group deleted takes its rules (and
 * their actions) along.
 */
public class BusinessRuleGroupHandler extends WFGroupHandler {

	public BusinessRuleGroupHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		Long groupId = entityJSON.getId();
		DataObject rules = DataAccessUtil.getInstance().get("WFRule", new Criteria(Column.getColumn("WFRule", "GROUPID"), groupId, QueryConstants.EQUAL));
		List<Long> ruleIds = new ArrayList<>();
		Iterator<Row> rows = rules.containsTable("WFRule") ? rules.getRows("WFRule") : java.util.Collections.emptyIterator();
		String module = null;
		while (rows.hasNext()) {
			Row row = rows.next();
			ruleIds.add((Long) row.get("RULEID"));
			module = (String) row.get("MODULE");
		}
		if (!ruleIds.isEmpty()) {
			WorkFlowRuleUtil util = WorkFlowRuleUtil.getInstance(module).orElse(null);
			if (util != null) {
				util.deleteRuleActions(ruleIds);
			}
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("WFRule", "RULEID"), ruleIds.toArray(), QueryConstants.IN));
		}
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}
}
