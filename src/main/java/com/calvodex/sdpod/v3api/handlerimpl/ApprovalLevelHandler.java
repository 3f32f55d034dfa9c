package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.MLAModuleTransformer;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The approval levels of a module's record (approval_level; /releases/{id}/approval_levels as
 * release_approval_level, /changes/{id}/approval_levels as change_approval_level): each level of a
 * stage, in its order, with its approvals and its rule (by default everyone approves). Who may act
 * on them is the module's (its MLAModuleHandler, as MultiLevelApprovalUtil registers it), and its
 * MLAModuleValidator checks a level added and a reset; reset_levels drops the levels of the stages
 * given (a release moved back to a stage), around the module listener's reset hooks.
 */
public class ApprovalLevelHandler extends DefaultEntityHandler {

	public ApprovalLevelHandler(Entity entity) throws Exception {
		super(entity);
	}

	/**
	 * The module of the path (approval_module) and its record (approval_module_id), as the
	 * modules' approval handlers read them.
	 */
	static String setApprovalModule(APIRequest apiRequest) {
		MultiLevelApprovalUtil mla = getMLA();
		String entityName = apiRequest.getEntityOrRelationshipName();
		String module = mla.getModule(entityName, apiRequest.navigationInfo);
		apiRequest.setTransientValue("approval_module", module);
		apiRequest.setTransientValue("approval_module_id", mla.getModuleId(entityName, apiRequest.navigationInfo));
		return module;
	}

	@Override
	public void handleAPICall(APIRequest apiRequest) throws Exception {
		serveUnderBaseName(apiRequest, () -> {
			super.handleAPICall(apiRequest);
			return null;
		});
	}

	/**
	 * Serves the call of a module's approval entity (release_approval_level, release_approval)
	 * under the name of the entity it extends (approval_level, approval), as its callers give its
	 * input and read its answer.
	 */
	static void serveUnderBaseName(APIRequest apiRequest, Callable<Void> call) throws Exception {
		Entity base = apiRequest.entity;
		while (base != null && base.getParentEntityName() != null) {
			base = Entity.getByName(base.getParentEntityName());
		}
		String own = apiRequest.entity.getName();
		if (base == null || base.getName().equals(own)) {
			call.call();
			return;
		}
		JSONObject input = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON();
		if (input != null && input.has(base.getName()) && !input.has(own)) {
			input.put(own, input.get(base.getName()));
		}
		call.call();
		EntityOrRelationshipResponse er = apiRequest.er;
		if (er != null && !(er instanceof ListResponse) && own.equals(er.getEntityOrRelationshipName())) {
			EntityOrRelationshipResponse renamed = new EntityOrRelationshipResponse(base.getName(), er.isBulk());
			if (er.getData() instanceof JSONObject[]) {
				renamed.setData((JSONObject[]) er.getData());
			} else if (er.getData() instanceof JSONObject) {
				renamed.setData((JSONObject) er.getData());
			}
			renamed.addMessages(er.getMessages());
			apiRequest.er = renamed;
			apiRequest.result = new APIResult(renamed);
		}
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		return transformForModule(apiRequest, entity, super.convertToJSON(apiRequest, dobj));
	}

	/**
	 * The entity as its module shows it: the module's MLAModuleTransformer (approval_transformer)
	 * given it, when the call is on this entity under a module's record.
	 */
	static EntityBeanObject transformForModule(APIRequest apiRequest, Entity entity, EntityBeanObject bean) throws Exception {
		if (apiRequest == null || apiRequest.entity != entity || apiRequest.navigationInfo == null) {
			return bean;
		}
		HashMap classes = MultiLevelApprovalUtil.allInstances.get(getMLA().getModule(entity.getName(), apiRequest.navigationInfo));
		MLAModuleTransformer transformer = classes == null ? null : (MLAModuleTransformer) classes.get("approval_transformer");
		if (transformer != null) {
			transformer.transformJSON(bean, apiRequest.inputData == null ? null : apiRequest.inputData.listInfoObj, null, apiRequest.navigationInfo, entity.getName());
		}
		return bean;
	}

	@Override
	protected EntityEvent fireEvent(APIRequest apiRequest, EventType type, EntityBeanObject oldBean, EntityBeanObject newBean, Map<String, FieldDiff> diff,
			boolean before) throws Exception {
		return tellModuleListener(super.fireEvent(apiRequest, type, oldBean, newBean, diff, before), before);
	}

	/**
	 * The event of a level or an approval of a module's record told to the module's
	 * MLAModuleListener too (approval_listener: a custom module's record takes its level's
	 * status), before or after the write.
	 */
	static EntityEvent tellModuleListener(EntityEvent event, boolean before) throws Exception {
		HashMap classes = MultiLevelApprovalUtil.allInstances.get(getMLA().getModule(event.request.getEntityOrRelationshipName(), event.request.navigationInfo));
		MLAModuleListener listener = classes == null ? null : (MLAModuleListener) classes.get("approval_listener");
		if (listener != null && before) {
			listener.beforeDBEvent(event);
		} else if (listener != null) {
			listener.afterDBEvent(event);
		}
		return event;
	}

	static MultiLevelApprovalUtil getMLA() {
		try {
			return MultiLevelApprovalUtil.getInstance();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The module's approval class of that key (approval_handler, approval_listener); 4007 for a module without approvals. */
	static Object getModuleClass(String module, String key) throws SDPAPIException {
		HashMap classes = MultiLevelApprovalUtil.allInstances.get(module);
		if (classes == null || classes.get(key) == null) {
			throw new SDPAPIException(4007);
		}
		return classes.get(key);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		if (!super.isAuthorized(info, definedRoles, eob, apiRequest)) {
			return false;
		}
		if (!apiRequest.requestPolicy.isRoleCheckNeeded()) {
			return true;
		}
		String module = setApprovalModule(apiRequest);
		MLAModuleHandler handler = (MLAModuleHandler) getModuleClass(module, "approval_handler");
		Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
		Long stageId;
		if (EntityOperation.ADD.equals(apiRequest.operation) && eob != null && eob.optJSONObject("stage") != null) {
			stageId = eob.getJSONObject("stage").optLong("id");
		} else if (!apiRequest.getEntityOrRelationshipName().contains("approval_level")) {
			stageId = getMLA().getStageIdFromDB(apiRequest.navigationInfo.getParentId());
		} else if (apiRequest.entityId != null) {
			stageId = getMLA().getStageIdFromDB(apiRequest.entityId);
		} else {
			stageId = handler.getCurrentStageId(moduleId);
		}
		apiRequest.setTransientValue("stageid", stageId);
		return handler.approvalLevelAuthorization(info, definedRoles, eob, apiRequest);
	}

	/**
	 * A new level comes last in its stage's order, to be sent (its approvals, given with it, are
	 * added under it).
	 */
	@Override
	protected EntityBeanObject addEntity(APIRequest apiRequest, EntityBeanObject bean) throws Exception {
		String module = setApprovalModule(apiRequest);
		MLAModuleHandler handler = (MLAModuleHandler) getModuleClass(module, "approval_handler");
		Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
		Long stageId = bean.optJSONObject("stage") == null ? null : bean.getJSONObject("stage").optLong("id");
		long levels = DataAccessUtil.getInstance().get(getMLA().getApprovalLevelSelectQuery(getMLA().getLevelIdsDerivedColumn(moduleId, module, stageId, null), "id")).size("ApprovalLevel");
		bean.put("level", levels + 1);
		bean.put("status", new JSONObject().put("id", MultiLevelApprovalUtil.to_be_sent));
		if (bean.optJSONObject("rule") == null) {
			bean.put("rule", new JSONObject().put("type", "percent").put("value", "everyone_approves"));
		}
		apiRequest.setTransientValue("stageid", stageId);
		MLAModuleValidator validator = (MLAModuleValidator) MultiLevelApprovalUtil.allInstances.get(module).get("approval_validator");
		if (validator != null) {
			validator.validateApprovalLevel(EntityBeanUtil.getDiff(null, bean), bean, apiRequest);
		}
		return super.addEntity(apiRequest, bean);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		if (!"reset_levels".equals(apiRequest.convenienceOperationName)) {
			return super.handleOperation(apiRequest);
		}
		String module = setApprovalModule(apiRequest);
		apiRequest.authInfo = newAuthInfo(apiRequest, EntityOperation.UPDATE);
		if (!isAuthorized(apiRequest.authInfo, null, null, apiRequest)) {
			throw new SDPAPIException(4002);
		}
		Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
		HashMap classes = MultiLevelApprovalUtil.allInstances.get(module);
		if (classes == null) {
			throw new SDPAPIException(4007);
		}
		MLAModuleListener listener = (MLAModuleListener) classes.get("approval_listener");
		JSONObject input = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON().optJSONObject("approval_level");
		JSONArray stages = input == null ? null : input.optJSONArray("stage");
		if (stages == null || stages.length() == 0) {
			throw new SDPAPIException(4012, "stage");
		}
		Long[] stageIds = new Long[stages.length()];
		for (int i = 0; i < stages.length(); i++) {
			Object stage = stages.get(i);
			stageIds[i] = stage instanceof JSONObject ? ((JSONObject) stage).getLong("id") : Long.valueOf(stage.toString());
		}
		apiRequest.setTransientValue("stageid", stages);
		MLAModuleValidator validator = (MLAModuleValidator) MultiLevelApprovalUtil.allInstances.get(module).get("approval_validator");
		if (validator != null) {
			validator.validateResetApprovalLevels(apiRequest);
		}
		if (listener != null) {
			listener.preResetLevels(apiRequest, null, moduleId);
		}
		List<Object> levelIds = new ArrayList<Object>();
		getMLA().getApprovalLevelWithApprovalsReminderDO(getMLA().getLevelIdsDerivedColumn(moduleId, module, stageIds, null), false, true)
				.getRows("ApprovalLevel").forEachRemaining(row -> levelIds.add(((com.adventnet.persistence.Row) row).get("id")));
		if (!levelIds.isEmpty()) {
			UpdateQueryImpl levels = new UpdateQueryImpl("ApprovalLevel");
			levels.setUpdateColumn("is_deleted", true);
			levels.setCriteria(new Criteria(Column.getColumn("ApprovalLevel", "id"), levelIds.toArray(), QueryConstants.IN));
			DataAccessUtil.getInstance().update(levels);
			UpdateQueryImpl approvals = new UpdateQueryImpl("ApprovalDetails");
			approvals.setUpdateColumn("STATUSID", MultiLevelApprovalUtil.deleted);
			approvals.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelIds.toArray(), QueryConstants.IN)
					.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), new Object[] { MultiLevelApprovalUtil.to_be_sent, MultiLevelApprovalUtil.pending }, QueryConstants.IN)));
			DataAccessUtil.getInstance().update(approvals);
		}
		if (listener != null) {
			listener.postResetLevels(apiRequest, null, moduleId);
		}
		apiRequest.er.setData(new JSONObject().put("reset_levels", new JSONArray(levelIds)));
		return new APIResult(apiRequest.er);
	}
}
