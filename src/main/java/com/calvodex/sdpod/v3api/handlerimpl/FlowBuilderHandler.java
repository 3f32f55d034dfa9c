package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.flow.FlowGraphData;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Objects;

import org.json.JSONArray;

/**
 * The handler of a module's flows (Flow_Builder rows; the entity is named "<module>_workflow"):
 * a flow is written with its statements and connectors (FlowGraphData), which are shown with it,
 * and deleted with them.
 */
public class FlowBuilderHandler extends DefaultEntityHandler {

	public FlowBuilderHandler(Entity entity) {
		super(entity);
	}

	/**
	 * The module whose entities the flows move.
	 */
	protected String getModuleName() {
		String name = entity.getName();
		return name.endsWith("_workflow") ? name.substring(0, name.length() - "_workflow".length()) : name;
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		dobj.set("Flow_Builder", "MODULEID", WorkFlowRuleUtil.getModuleId(getModuleName()));
		return dobj;
	}

	/**
	 * Writes the flow's statements and connectors once the flow is written, when they changed.
	 */
	@Override
	protected void writeDynamicFields(EntityBeanObject bean, Long id) throws Exception {
		super.writeDynamicFields(bean, id);
		JSONArray statements = bean.optJSONArray("statements");
		JSONArray connectors = bean.optJSONArray("connectors");
		if (statements == null) {
			return;
		}
		APIRequest apiRequest = APIContext.getAPIRequest();
		EntityBeanObject oldBean = apiRequest == null || apiRequest.authInfo == null ? null : apiRequest.authInfo.oldBean;
		if (oldBean != null && Objects.equals(String.valueOf(statements), String.valueOf(oldBean.opt("statements")))
				&& Objects.equals(String.valueOf(connectors), String.valueOf(oldBean.opt("connectors")))) {
			return;
		}
		FlowGraphData.saveFlow(id, getModuleName(), statements, connectors);
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
		FlowGraphData graph = FlowGraphData.getFlowGraphData(bean.getId());
		bean.put("statements", graph.getStatementsJSON());
		bean.put("connectors", graph.getConnectorsJSON());
		return bean;
	}

	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		FlowGraphData.deleteFlow(entityJSON.getId());
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}
}
