package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Optional;

/**
 * Runs an entity's workflows on its changes (the listener of an entity whose registry entry has
 * "workflow" settings): before the write, the business rules (which may change the entity or
 * refuse the change) and then its flow (which may refuse it); after it, the flow's new state,
 * what the rules left for then, the timers that start on it and the custom triggers. A change made
 * by a workflow's own action does not set off that workflow again (the call's
 * WorkFlowTransientObject skips it).
 */
public class WorkFlowListener implements EntityListener {

	private static final String EXECUTION_KEY = "WORKFLOW_PRE_DB_EXECUTION_";

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		Optional<WorkFlowConfig> config = WorkFlowConfig.getEntityDefaultConf(event.getEntity().getName());
		EntityOperation operation = getOperation(event);
		if (!config.isPresent() || operation == null) {
			return;
		}
		procedureTrailingToPreDBFlows(event);
		if (isToRun(event, config.get(), WorkFlowConfig.WorkFlowType.BUSINESS_RULES)) {
			WorkFlowExecutionIO workFlowExecutionIO = getExecutionIO(event, config.get(), WorkFlowConfig.WorkFlowInvocationType.PRE_DB, WorkFlowConfig.WorkFlowType.BUSINESS_RULES);
			event.request.setTransientValue(EXECUTION_KEY + event.getEntity().getName(), workFlowExecutionIO);
			WorkFlowRuleUtil.getInstance(event.getEntity().getName()).get().executeWorkFlow(workFlowExecutionIO, config.get(), Optional.of(event));
		}
		runFlow(event, config.get(), WorkFlowConfig.WorkFlowInvocationType.PRE_DB);
	}

	/**
	 * Runs the entity's flow (its flow builder) on the change, unless the call skips it.
	 */
	private void runFlow(EntityEvent event, WorkFlowConfig config, WorkFlowConfig.WorkFlowInvocationType invocationType) throws Exception {
		if (!config.isWorkFlowTypeEnabled(WorkFlowConfig.WorkFlowType.FLOW_BUILDER)) {
			return;
		}
		WorkFlowTransientObject transientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request);
		if (transientObject != null && transientObject.isWorkFlowSkipped(WorkFlowConfig.WorkFlowType.FLOW_BUILDER)) {
			return;
		}
		FlowBuilderUtil.getInstance(event.getEntity().getName()).get()
				.executeFlow(getExecutionIO(event, config, invocationType, WorkFlowConfig.WorkFlowType.FLOW_BUILDER), config, event);
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		Optional<WorkFlowConfig> config = WorkFlowConfig.getEntityDefaultConf(event.getEntity().getName());
		EntityOperation operation = getOperation(event);
		if (!config.isPresent() || operation == null) {
			return;
		}
		runFlow(event, config.get(), WorkFlowConfig.WorkFlowInvocationType.POST_DB);
		WorkFlowRuleUtil util = WorkFlowRuleUtil.getInstance(event.getEntity().getName()).orElse(null);
		if (util == null) {
			return;
		}
		WorkFlowExecutionIO preDB = (WorkFlowExecutionIO) event.request.getTransientValue(EXECUTION_KEY + event.getEntity().getName());
		if (preDB != null) {
			event.request.setTransientValue(EXECUTION_KEY + event.getEntity().getName(), null);
			WorkFlowExecutionIO postDB = getExecutionIO(event, config.get(), WorkFlowConfig.WorkFlowInvocationType.POST_DB, WorkFlowConfig.WorkFlowType.BUSINESS_RULES);
			preDB.getWorkFlowOperationInfo().ifPresent(postDB::setWorkFlowOperationInfo);
			preDB.getWorkFlowHistory().ifPresent(postDB::setWorkFlowHistory);
			preDB.getCurrentWorkFlowEvents().ifPresent(postDB::setCurrentWorkFlowEvents);
			postDB.getPostDBActions().addAll(preDB.getPostDBActions());
			util.executeWorkFlow(postDB, config.get(), Optional.of(event));
		}
		if (config.get().isWorkFlowTypeEnabled(WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS)) {
			TimerActionDispatcher.scheduleTimers(getExecutionIO(event, config.get(), WorkFlowConfig.WorkFlowInvocationType.POST_DB, WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS));
		}
		if (isToRun(event, config.get(), WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER)) {
			util.executeWorkFlow(getExecutionIO(event, config.get(), WorkFlowConfig.WorkFlowInvocationType.POST_DB, WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER), config.get(),
					Optional.of(event));
		}
	}

	/**
	 * Lets a module keep what its workflows need of the entity before it is written (or deleted).
	 */
	protected void procedureTrailingToPreDBFlows(EntityEvent event) throws Exception {
	}

	/**
	 * The entity's data the workflows run on: before the change and after it.
	 */
	protected EntityDOHolder getBindings(EntityEvent event, WorkFlowConfig entityConfig, WorkFlowConfig.WorkFlowInvocationType flowType) throws Exception {
		EntityBeanObject newBean = event.new_beanobj;
		EntityBeanObject oldBean = event.old_ro_beanobj;
		if (newBean == null && oldBean != null) {
			newBean = (EntityBeanObject) oldBean.clone();
		}
		if (oldBean == null && flowType == WorkFlowConfig.WorkFlowInvocationType.POST_DB && newBean != null) {
			oldBean = EntityBeanObject.getNewBeanObject(event.getEntity());
		}
		return new EntityDOHolder(event.getEntity(), oldBean, newBean);
	}

	private boolean isToRun(EntityEvent event, WorkFlowConfig config, WorkFlowConfig.WorkFlowType type) {
		if (!config.isWorkFlowTypeEnabled(type) || !WorkFlowRuleUtil.getInstance(event.getEntity().getName()).isPresent()) {
			return false;
		}
		WorkFlowTransientObject transientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request);
		return transientObject == null || !transientObject.isWorkFlowSkipped(type);
	}

	private WorkFlowExecutionIO getExecutionIO(EntityEvent event, WorkFlowConfig config, WorkFlowConfig.WorkFlowInvocationType invocationType, WorkFlowConfig.WorkFlowType type)
			throws Exception {
		APIRequest request = event.request;
		WorkFlowExecutionIO workFlowExecutionIO = new WorkFlowExecutionIO(event.getEntity().getName(), invocationType, getBindings(event, config, invocationType), config);
		workFlowExecutionIO.workFlowType = type;
		workFlowExecutionIO.entityOperation = getOperation(event);
		EntityBeanObject bean = workFlowExecutionIO.bindings.getNewEntityObject();
		workFlowExecutionIO.entityID = bean != null && bean.getId() != null ? bean.getId() : request.inputData == null ? null : request.inputData.getCurrentEntityID();
		workFlowExecutionIO.baseEntityID = workFlowExecutionIO.entityID;
		Long userID = request.userId != null ? request.userId : ServiceDeskUtil.getInstance().getSystemUser();
		workFlowExecutionIO.loginUserID = userID;
		workFlowExecutionIO.workFlowInvokerUserID = userID;
		WorkFlowOperationInfo operationInfo = new WorkFlowOperationInfo();
		operationInfo.setAPIConvenienceOperationName(request.convenienceOperationName);
		WorkFlowTransientObject transientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(request);
		if (transientObject != null) {
			transientObject.entityInternalEvent.ifPresent(operationInfo::setEntityInternalEvent);
			transientObject.workFlowHistory.ifPresent(workFlowExecutionIO::setWorkFlowHistory);
		}
		workFlowExecutionIO.setWorkFlowOperationInfo(operationInfo);
		return workFlowExecutionIO;
	}

	private static EntityOperation getOperation(EntityEvent event) {
		switch (event.getType()) {
		case ADD:
			return EntityOperation.ADD;
		case UPDATE:
		case MARKED_AS_DELETED:
			return EntityOperation.UPDATE;
		case DELETE:
			return EntityOperation.DELETE;
		default:
			return null;
		}
	}
}
