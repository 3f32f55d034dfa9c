package com.calvodex.sdpod.v3api.workflow.signal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.workflow.flow.FlowGraphData;
import com.calvodex.sdpod.v3api.workflow.flow.FlowInstanceData;
import com.calvodex.sdpod.v3api.workflow.flow.FlowSchedulerData;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signals of the flows: an entity resting at a state whose connector leads to a wait
 * subscribes to what the wait waits for (signals of an entity of its own, such as its tasks, or
 * its own changes, meeting the wait's criteria). A change of such an entity is a signal; one that
 * a subscription takes is handed to a workflow job, which goes on along the flow from the wait.
 */
public class SignalProcessor {

	private static final WFLogger WF_LOGGER = WFLogger.getLogger(SignalProcessor.class.getSimpleName());

	private static final String GENERATED_SIGNALS = "WORKFLOW_GENERATED_SIGNALS";

	private SignalProcessor() {
	}

	/**
	 * Whether some flow waits for signals of the entity.
	 */
	public static boolean isSignalProcessingEnabled(String entityName) throws Exception {
		return !getSubscriptions(new Criteria(Column.getColumn("SignalSubscription", "SIGNAL_ENTITY"), entityName, QueryConstants.EQUAL)).isEmpty();
	}

	/**
	 * The signal of an entity's change (and those the change's own run made): each subscription
	 * that takes it is handed on.
	 */
	public static void processEvent(EntityEvent event) throws Exception {
		EntityBeanObject bean = event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj;
		List<SignalCapsule> signals = new ArrayList<>();
		if (bean != null) {
			NavigationInfo parent = event.request == null ? null : event.request.navigationInfo;
			String parentName = parent == null || parent.getParentEntity() == null ? null : parent.getParentEntity().getName();
			Long parentId = parent == null ? null : parent.getParentId();
			signals.add(new SignalCapsule(null, new Signal(event.getEntity().getName(), bean.getId(), parentName, parentId, String.valueOf(event.getType()), bean)));
		}
		getGeneratedSignals(event.request).ifPresent(signals::addAll);
		for (SignalCapsule capsule : signals) {
			Signal signal = capsule.getSignal();
			if (signal == null || signal.getParentEntityID() == null) {
				continue;
			}
			Criteria criteria = new Criteria(Column.getColumn("SignalSubscription", "SIGNAL_ENTITY"), signal.getEntityName(), QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("SignalSubscription", "SUBSCRIBER_MODULE"), signal.getParentEntityName(), QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn("SignalSubscription", "SUBSCRIBER_ID"), signal.getParentEntityID(), QueryConstants.EQUAL));
			for (SignalSubscription subscription : getSubscriptions(criteria)) {
				if (isMatched(subscription, signal, event)) {
					dispatch(new SignalCapsule(subscription, signal));
				}
			}
		}
	}

	/**
	 * The change of an entity as a signal to the waits on its own changes (a wait whose criteria
	 * are on the entity the flow moves).
	 */
	public static void processInternalEventVirtualSubscriptions(Entity entity, EntityBeanObject bean, EntityEvent event) throws Exception {
		if (bean == null || bean.getId() == null) {
			return;
		}
		Criteria criteria = new Criteria(Column.getColumn("SignalSubscription", "SIGNAL_ENTITY"), entity.getName(), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("SignalSubscription", "SUBSCRIBER_MODULE"), entity.getName(), QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("SignalSubscription", "SUBSCRIBER_ID"), bean.getId(), QueryConstants.EQUAL));
		Signal signal = new Signal(entity.getName(), bean.getId(), entity.getName(), bean.getId(), event == null ? null : String.valueOf(event.getType()), bean);
		for (SignalSubscription subscription : getSubscriptions(criteria)) {
			if (isMatched(subscription, signal, event)) {
				dispatch(new SignalCapsule(subscription, signal));
			}
		}
	}

	/**
	 * Whether the subscription takes the signal: its criteria hold for the signal's entity, and
	 * that entity's handler, when it tells, agrees.
	 */
	private static boolean isMatched(SignalSubscription subscription, Signal signal, EntityEvent event) throws Exception {
		Entity entity = Entity.getByName(signal.getEntityName());
		JSONArray criteria = subscription.getCriteria();
		if (criteria != null && !criteria.isEmpty()) {
			EntityBeanObject bean = signal.getData() instanceof EntityBeanObject ? (EntityBeanObject) signal.getData() : null;
			if (bean == null || !RuleParser.getRule(criteria).evaluate(new EntityDOHolder(entity, bean, bean))) {
				return false;
			}
		}
		Object handler = entity == null ? null : entity.getHandlerInstance();
		if (handler instanceof WorkFlowInstanceHandler && event != null) {
			Optional<Boolean> matched = ((WorkFlowInstanceHandler) handler).checkSignalMatch(signal, event, subscription.toJSON());
			return matched.orElse(Boolean.TRUE);
		}
		return true;
	}

	/**
	 * Hands a signal taken by a subscription to a workflow job.
	 */
	private static void dispatch(SignalCapsule capsule) throws Exception {
		WF_LOGGER.log(java.util.logging.Level.INFO, "Signal of {0} taken by the subscription {1}", new Object[]{capsule.getSignal().getEntityName(), capsule.getSignalSubscription().getSubscriptionID()});
		JSONObject jobJSON = new JSONObject().put("job_type", WorkFlowRuleUtil.JOB_TYPES.SIGNAL.toString()).put("signal_capsule", capsule.toJSON());
		JobQueue.addOneTimeJobToQueue(new JobInput(jobJSON), new JobInputObjectStore(), JobExecutorEnum.WORKFLOW_JOB);
	}

	/**
	 * Goes on along the flow of the subscriber from the wait the signal ends, when the subscriber
	 * still rests at a state that leads to it.
	 */
	public static void executeModuleSignal(SignalCapsule signalCapsule) throws Exception {
		SignalSubscription subscription = signalCapsule.getSignalSubscription();
		Optional<FlowInstanceData> instance = FlowInstanceData.getFlowInstance(subscription.getFlowInstanceID());
		if (!instance.isPresent()) {
			return;
		}
		FlowGraphData graph = instance.get().getFlowGraphData();
		WFStatement wait = graph.getStatement(subscription.getStatementID());
		WFStatement current = graph.getStatement(instance.get().getCurrentStateId());
		if (wait == null || !graph.getConnectorBetweenStatements(current, wait).isPresent()) {
			WF_LOGGER.log(java.util.logging.Level.INFO, "The flow instance {0} no longer waits at {1}", new Object[]{instance.get().getInstanceId(), wait});
			return;
		}
		new FlowSchedulerData(subscription.getSubscriberModule(), subscription.getSubscriberID(), instance.get().getInstanceId(), wait.getId()).schedule();
	}

	/**
	 * Subscribes an entity's way along its flow to what a wait waits for.
	 */
	public static void subscribe(FlowInstanceData instance, WFStatement wait) throws Exception {
		Object signal = wait.getAttribute("signal");
		Object criteria = wait.getAttribute("criteria");
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("SignalSubscription");
		row.set("SUBSCRIBER_TYPE", SignalSubscription.SUBSCRIBER_TYPE.MODULE.name());
		row.set("SUBSCRIBER_MODULE", instance.getModule());
		row.set("SUBSCRIBER_ID", instance.getEntityId());
		row.set("FLOW_INSTANCE_ID", instance.getInstanceId());
		row.set("STATEMENT_ID", wait.getId());
		row.set("SIGNAL_ENTITY", signal instanceof JSONObject ? ((JSONObject) signal).optString("entity", instance.getModule()) : instance.getModule());
		row.set("CRITERIA", criteria == null || JSONObject.NULL.equals(criteria) ? null : criteria.toString());
		row.set("CREATED_ON", System.currentTimeMillis());
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
	}

	/**
	 * Ends the waits of an entity's way along its flow (it moved on).
	 */
	public static void deleteSubscriptions(Long flowInstanceID) throws Exception {
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SignalSubscription", "FLOW_INSTANCE_ID"), flowInstanceID, QueryConstants.EQUAL));
	}

	public static void deleteSignalSubscriber(SignalSubscription signalSubscription) throws Exception {
		if (signalSubscription != null && signalSubscription.getSubscriptionID() != null) {
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SignalSubscription", "SUBSCRIPTION_ID"), signalSubscription.getSubscriptionID(), QueryConstants.EQUAL));
		}
	}

	/**
	 * The signals that a run of the request made (such as a timer's), to be processed with its
	 * entity's change.
	 */
	@SuppressWarnings("unchecked")
	public static Optional<List<SignalCapsule>> getGeneratedSignals(APIRequest apiRequest) {
		Object signals = apiRequest == null ? null : apiRequest.getTransientValue(GENERATED_SIGNALS);
		return signals instanceof List && !((List<?>) signals).isEmpty() ? Optional.of((List<SignalCapsule>) signals) : Optional.empty();
	}

	@SuppressWarnings("unchecked")
	public static void registerGeneratedSignal(APIRequest apiRequest, SignalCapsule signalCapsule) {
		if (apiRequest == null) {
			return;
		}
		Object signals = apiRequest.getTransientValue(GENERATED_SIGNALS);
		if (!(signals instanceof List)) {
			signals = new ArrayList<SignalCapsule>();
			apiRequest.setTransientValue(GENERATED_SIGNALS, signals);
		}
		((List<SignalCapsule>) signals).add(signalCapsule);
	}

	private static List<SignalSubscription> getSubscriptions(Criteria criteria) throws Exception {
		List<SignalSubscription> subscriptions = new ArrayList<>();
		DataObject dobj = DataAccessUtil.getInstance().get("SignalSubscription", criteria);
		Iterator<Row> rows = dobj.containsTable("SignalSubscription") ? dobj.getRows("SignalSubscription") : java.util.Collections.emptyIterator();
		while (rows.hasNext()) {
			subscriptions.add(SignalSubscription.of(rows.next()));
		}
		return subscriptions;
	}
}
