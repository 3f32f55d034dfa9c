package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The flow builder of a module: the flow (Flow_Builder row) its entities move along. A module's
 * own util is named in the entity registry under "flow_builder_utils"; other modules get this one.
 */
public class FlowBuilderUtil {

	private static final Logger LOGGER = Logger.getLogger(FlowBuilderUtil.class.getName());

	/** The field (and entity) whose values are the states a flow moves an entity through. */
	public static final String FLOW_FIELD_NAME = "status";

	private static final Map<String, FlowBuilderUtil> INSTANCES = new ConcurrentHashMap<>();

	protected String module;

	protected FlowBuilderUtil() {
	}

	/**
	 * The flow builder util of a module, made once; empty for no module.
	 */
	public static Optional<FlowBuilderUtil> getInstance(String module) {
		if (module == null) {
			return Optional.empty();
		}
		return Optional.of(INSTANCES.computeIfAbsent(module, FlowBuilderUtil::create));
	}

	private static FlowBuilderUtil create(String module) {
		FlowBuilderUtil util = null;
		JSONObject utils = Entity.getRegistrySettings().optJSONObject("flow_builder_utils");
		String className = utils == null ? null : utils.optString(module, null);
		if (className != null) {
			try {
				Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
				constructor.setAccessible(true);
				util = (FlowBuilderUtil) constructor.newInstance();
			} catch (Throwable e) {
				LOGGER.log(Level.SEVERE, "Flow builder util " + className + " of " + module + " could not be made", e);
			}
		}
		if (util == null) {
			util = new FlowBuilderUtil();
		}
		util.module = module;
		return util;
	}

	/**
	 * The name of the field whose values are a flow's states.
	 */
	public static String getFlowFieldName() {
		return FLOW_FIELD_NAME;
	}

	/**
	 * The values of a state field's entity (its list through the API) that meet the search
	 * criteria; all of them without criteria.
	 */
	public static JSONArray getAllowedValues(Entity fieldEntity, Object currentValue, JSONArray searchCriteria, String fieldName) throws Exception {
		if (fieldEntity == null) {
			return new JSONArray();
		}
		JSONObject listInfo = new JSONObject().put("row_count", 1000);
		if (searchCriteria != null && searchCriteria.length() > 0) {
			listInfo.put("search_criteria", searchCriteria);
		}
		JSONArray values = SDPAPIUtil.getJSONArrayForEntity(fieldEntity.getName(), listInfo, null, Boolean.TRUE, Boolean.FALSE);
		return values == null ? new JSONArray() : values;
	}

	/**
	 * Whether the approvals of the module (by its id) are driven by a flow: the module has one.
	 */
	public boolean isWorkFlowApproval(Long moduleId) throws Exception {
		return moduleId != null && getFlowRow(moduleId) != null;
	}

	/**
	 * The id of the flow that an entity of this module follows: the module's flow; null when it
	 * has none.
	 */
	public Long getWorkFlowIdFromEntity(Long entityId) throws Exception {
		Long moduleId = WorkFlowRuleUtil.getModuleId(module);
		Row flow = moduleId == null ? null : getFlowRow(moduleId);
		return flow == null ? null : (Long) flow.get("ID");
	}

	private Row getFlowRow(Long moduleId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("Flow_Builder", "MODULEID"), moduleId, 0);
		DataObject flows = DataAccess.get("Flow_Builder", criteria);
		return flows.isEmpty() ? null : flows.getFirstRow("Flow_Builder");
	}
}
