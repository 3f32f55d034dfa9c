package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler of a module's business rules (WFRule rows of type business_rules): a rule is kept
 * with its criteria and events as JSON text (shown as arrays by the rules' transformer) and its
 * actions in the action tables (as the module's rule util writes them); a rule added without an
 * order comes last in its group, and a rule deleted takes its actions along.
 */
public class BusinessRuleHandler extends WFRuleHandler {

	public BusinessRuleHandler(Entity entity) {
		super(entity);
	}

	/**
	 * The input of the metainfo of a field of the rule (its criteria, field updates, ...): the
	 * purpose of the metainfo ("for").
	 */
	public JSONObject getInputDataForEntityMeta(APIRequest apiRequest, Field field, String forMeta, WorkFlowConfig.ActionType type) throws Exception {
		return new JSONObject().put("for", entity.getName() + "." + forMeta);
	}

	/**
	 * The order a new rule of the group takes: after the group's others.
	 */
	public Long getNextRuleOrderID(WFRuleBean inputBean) throws Exception {
		JSONObject group = inputBean.getRuleGroup();
		Object groupId = group == null ? null : group.opt("id");
		Criteria criteria = new Criteria(Column.getColumn("WFRule", "GROUPID"), groupId == null ? null : Long.valueOf(groupId.toString()), QueryConstants.EQUAL);
		DataObject rules = DataAccessUtil.getInstance().get("WFRule", criteria);
		long max = 0;
		Iterator<Row> rows = rules.containsTable("WFRule") ? rules.getRows("WFRule") : java.util.Collections.emptyIterator();
		while (rows.hasNext()) {
			Object order = rows.next().get("ORDERID");
			max = Math.max(max, order == null ? 0 : ((Number) order).longValue());
		}
		return max + 1;
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		WFRuleBean bean = (WFRuleBean) apiRequest.inputData.getCurrentBeanObject();
		Field orderField = EntityFields.getFieldByName(entity, "order");
		if (orderField != null && (!bean.has("order") || bean.isNull("order"))) {
			bean.put("order", getNextRuleOrderID(bean));
		}
		DataObject dobj = super.convertToDO(apiRequest);
		dobj.set("WFRule", "MODULEID", WorkFlowRuleUtil.getModuleId(bean.getRuleModule()));
		return dobj;
	}

	/**
	 * Writes the rule's actions once the rule is written (when they changed).
	 */
	@Override
	protected void writeDynamicFields(EntityBeanObject bean, Long id) throws Exception {
		super.writeDynamicFields(bean, id);
		if (!bean.has("actions")) {
			return;
		}
		APIRequest apiRequest = APIContext.getAPIRequest();
		EntityBeanObject oldBean = apiRequest == null || apiRequest.authInfo == null ? null : apiRequest.authInfo.oldBean;
		JSONArray actions = bean.optJSONArray("actions");
		if (oldBean != null && actions != null && actions.toString().equals(String.valueOf(oldBean.opt("actions")))) {
			return;
		}
		String module = ((WFRuleBean) bean).getRuleModule();
		WorkFlowRuleUtil util = WorkFlowRuleUtil.getInstance(module).orElseThrow(() -> new IllegalStateException("No workflow rule util for " + module));
		util.saveRuleActions(id, module, actions);
	}

	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		String module = ((WFRuleBean) entityJSON).getRuleModule();
		WorkFlowRuleUtil util = WorkFlowRuleUtil.getInstance(module).orElse(null);
		if (util != null) {
			util.deleteRuleActions(Arrays.asList(entityJSON.getId()));
		}
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}
}
