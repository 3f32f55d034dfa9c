/*
 * Shared base for lifecycle graphs: it builds and caches per-lifecycle graph data (node ids mapped
 * to entity ids, transitions keyed by source and target), answers which nodes an entity may move
 * to next, and runs the publish flow that turns a draft into saved transitions and rules. Reads
 * mostly go through getLifeCycleInstanceData and cached node and lifecycle data objects. Writes go
 * through internal API calls that share one LifeCycleTransientObject stored on the current API
 * request. Publishing runs its steps in a fixed order inside one user transaction. Module-specific
 * lookups are left to abstract methods.
 */
package com.calvodex.sdpod.v3api.utils.lifecycle;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.LifeCycleBean;
import com.calvodex.sdpod.v3api.bean.NodeBean;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.lifecycle.LifeCycleConstants;
import com.calvodex.servicedesk.lifecycle.LifeCycleExecutor;
import com.calvodex.servicedesk.lifecycle.LifeCycleInstanceData;
import com.calvodex.servicedesk.lifecycle.RequestLifeCycleExecutor;
import com.calvodex.servicedesk.setup.workflow.entitydata.EntityData;
import com.calvodex.servicedesk.setup.workflow.entitydata.RequestEntityData;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply the module-specific lookups declared abstract near the end; the shared logic
 * here works on lifecycle, node and transition data only through those hooks, cached data objects
 * and internal API calls.
 */
public abstract class LifeCycleUtil implements LifeCycleConstants {

	private static Logger logger = Logger.getLogger(LifeCycleUtil.class.getName());

	/**
	 * Fixed pseudo-nodes for the two ends of a graph: entity id 0 marks the start and -1 the end,
	 * and the code below compares node entity ids against these values. The getters return these
	 * same instances every time, so callers must treat them as read-only.
	 */
	private static final org.json.JSONObject START_NODE = new org.json.JSONObject();
	private static final org.json.JSONObject END_NODE = new org.json.JSONObject();

	static {
		START_NODE.put("name", "start");
		START_NODE.put("display_name", "sdp.common.start");
		START_NODE.put("entity", "none");
		START_NODE.put("entity_id", 0L);

		END_NODE.put("name", "end");
		END_NODE.put("display_name", "sdp.common.end");
		END_NODE.put("entity", "none");
		END_NODE.put("entity_id", -1L);
	}

	public static org.json.JSONObject getStartNode() {
		return START_NODE;
	}

	public static org.json.JSONObject getEndNode() {
		return END_NODE;
	}

	/**
	 * Picks the subclass for a module name. Only "request" is recognized, so any other name, or
	 * null, yields null.
	 */
	public static synchronized LifeCycleUtil getInstance(String entityName) throws Exception {
		if (entityName != null && entityName.equals("request")) {
			return RequestLifeCycleUtil.getInstance();
		}
		return null;
	}

	protected LifeCycleUtil() throws Exception {
	}

	/**
	 * Lazily attaches one LifeCycleTransientObject to the request under the
	 * LIFECYCLE_TRANSIENT_OBJECT key, so every step of one API call reads and writes the same
	 * state (module, lifecycle id, history rows, failure response). A null request yields null
	 * rather than a new object.
	 */
	public static LifeCycleTransientObject getLifeCycleTransientObject(APIRequest apiRequest) {
		LifeCycleTransientObject lcTransientObj = null;
		if (apiRequest != null) {
			lcTransientObj = (LifeCycleTransientObject) apiRequest.getTransientValue("LIFECYCLE_TRANSIENT_OBJECT");
			if (lcTransientObj == null) {
				lcTransientObj = new LifeCycleTransientObject();
				apiRequest.setTransientValue("LIFECYCLE_TRANSIENT_OBJECT", lcTransientObj);
			}
		}
		return lcTransientObj;
	}

	/**
	 * Delegates through the request carried by the event, returning null for a null event.
	 */
	public static LifeCycleTransientObject getLifeCycleTransientObject(EntityEvent event) {
		return event != null ? getLifeCycleTransientObject(event.request) : null;
	}

	/**
	 * Wraps the request's shared transient object in the map form that invokeAPICall and the
	 * delete helpers take, so nested API calls see the same object; the map is empty when the
	 * request is null.
	 */
	public static HashMap getTransientObjectAsMap(APIRequest apiRequest) throws Exception {
		HashMap transientMap = new HashMap();
		LifeCycleTransientObject lcTransObj = getLifeCycleTransientObject(apiRequest);
		if (lcTransObj != null) {
			transientMap.put("LIFECYCLE_TRANSIENT_OBJECT", lcTransObj);
		}
		return transientMap;
	}

	public LifeCycleBean getLifeCycleBean(Long lifeCycleID) throws Exception {
		return getLifeCycleBean(lifeCycleID, false);
	}

	/**
	 * Loads a lifecycle through an internal GET API call as the current user. A new transient
	 * object is built for this call instead of the one on the current request, so only the flag
	 * for skipping allowed-value checks travels with it.
	 */
	public LifeCycleBean getLifeCycleBean(Long lifeCycleID, Boolean skipAllowedValues) throws Exception {
		HashMap transientMap = new HashMap();
		LifeCycleTransientObject lcTransientObj = new LifeCycleTransientObject();
		lcTransientObj.setSkipAllowedValuesCheckInGET(skipAllowedValues);
		transientMap.put("LIFECYCLE_TRANSIENT_OBJECT", lcTransientObj);
		APIRequest apiRequest = SDPAPIUtil.invokeAPICall("lifecycle", lifeCycleID, EntityOperation.GET, null, null,
				null, false, HdServiceDeskUtil.getInstance().getUserId(), true, transientMap);

		LifeCycleBean lifeCycle = (LifeCycleBean) apiRequest.result.er.getData();
		return lifeCycle;
	}

	/**
	 * Returns the cached graph for a lifecycle, building it on a miss. The cache is checked once
	 * without a lock and again inside synchronized(this), so concurrent misses on the same
	 * instance build the graph only once. Only lifecycles that are both published and enabled are
	 * built and cached; others, and a null id, yield null.
	 */
	public LifeCycleInstanceData getLifeCycleInstanceData(Long lifeCycleID) throws Exception {
		if (lifeCycleID != null) {

			String cacheKey = lifeCycleID.toString();
			LifeCycleInstanceData lifeCycleInstanceData = (LifeCycleInstanceData) CacheUtil
					.getFromCache("LIFE_CYCLE_INSTANCE_DATA", cacheKey);
			if (lifeCycleInstanceData != null) {
				return lifeCycleInstanceData;
			} else {

				synchronized (this) {
					lifeCycleInstanceData = (LifeCycleInstanceData) CacheUtil.getFromCache("LIFE_CYCLE_INSTANCE_DATA",
							cacheKey);
					if (lifeCycleInstanceData != null) {
						return lifeCycleInstanceData;
					} else {
						// Allowed-value checks are skipped on this GET because the graph build
						// reads only the nodes and transitions.
						LifeCycleBean lifeCycleBean = getLifeCycleBean(lifeCycleID, true);
						if (lifeCycleBean != null && lifeCycleBean.getIsPublished() && lifeCycleBean.getIsEnabled()) {
							lifeCycleInstanceData = new LifeCycleInstanceData("request");
							lifeCycleInstanceData.setLifeCycleBean(lifeCycleBean);
							// The node pass must finish before the transition pass, because each
							// transition's endpoints are resolved through the node id to entity id
							// map filled here.
							JSONArray nodesArr = lifeCycleBean.getNodes();
							if (nodesArr != null) {
								for (int i = 0; i < nodesArr.length(); i++) {
									NodeBean nodeBean = (NodeBean) nodesArr.get(i);
									Long nodeEntityID = nodeBean.getEntityID();
									lifeCycleInstanceData.setNodesToEntityIDMap(nodeBean.getNodeID(), nodeEntityID);
								}
							}
							JSONArray transitionsArr = lifeCycleBean.getTransitions();
							if (transitionsArr != null) {
								for (int i = 0; i < transitionsArr.length(); i++) {
									TransitionBean transitionBean = (TransitionBean) transitionsArr.get(i);
									Long sourceEntityID = lifeCycleInstanceData
											.getNodeEntityID(transitionBean.getSourceNodeID());
									Long targetEntityID = lifeCycleInstanceData
											.getNodeEntityID(transitionBean.getTargetNodeID());
									// Map the zero placeholder to the start node and end node ids
									sourceEntityID = sourceEntityID.equals(0L)
											? getStartNode().getLong("entity_id")
											: sourceEntityID;
									targetEntityID = targetEntityID.equals(0L)
											? getEndNode().getLong("entity_id")
											: targetEntityID;
									// Example: with node A of entity 0 and node B of entity 7, an
									// A→B transition is stored under (0, 7) while a B→A transition
									// is stored under (7, -1), because a zero target becomes the
									// end id. Each transition is also kept by its own id.
									lifeCycleInstanceData.setNodesToTransitionMap(sourceEntityID, targetEntityID,
											transitionBean.getId());
									lifeCycleInstanceData.setTransitionBeanMap(transitionBean.getId(), transitionBean);
								}
							}
							// The cache entry is registered together with the Lifecycle table
							// name; unpublished or disabled lifecycles are never cached, so they
							// are fetched again on every call.
							List tableNames = new ArrayList();
							tableNames.add("Lifecycle");
							CacheUtil.addToCache("LIFE_CYCLE_INSTANCE_DATA", cacheKey, lifeCycleInstanceData, tableNames);
							return lifeCycleInstanceData;
						} else {
							return null;
						}
					}
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * Turns dotted mandatory field names into rule criteria. The part before the first dot is
	 * looked up in the entity's field map; for a two-part name whose holder is a group, the second
	 * part is looked up in the same map, and for a UDF holder a dynamic field is built from it.
	 * Example: "a.b" with group holder "a" resolves field "b". Unknown fields add nothing; null
	 * input returns null, any other input at least an empty array.
	 */
	public JSONArray getMandatoryCriteriaForFields(Entity entity, JSONArray mandatoryFields) throws Exception {
		JSONArray mandatoryCriteria = null;
		if (mandatoryFields != null) {
			mandatoryCriteria = new JSONArray();
			Map<String, Field> fieldMap = EntityFields.getFieldMap(entity);
			for (int i = 0; i < mandatoryFields.length(); i++) {
				String fieldName = mandatoryFields.getString(i);
				Field field = null;
				String fNames[] = fieldName.split("\\.");
				String colName = fNames[0];
				field = fieldMap.get(colName);
				if (field != null && (field.isUDFFieldHolder() || field.isGroupHolder()) && fNames.length == 2) {
					if (field.isGroupHolder()) {
						field = fieldMap.get(fNames[1]);
					} else if (field.isUDFFieldHolder()) {
						field = UDFValueHandler.getDynamicField(field, fNames[1]);
					}
				}
				JSONArray fieldCriteria = getMandatoryCriteriaForField(entity, field, fieldName);
				if (fieldCriteria != null) {
					for (int j = 0; j < fieldCriteria.length(); j++) {
						mandatoryCriteria.put(fieldCriteria.get(j));
					}
				}
			}
		}
		return mandatoryCriteria;
	}

	/**
	 * Builds the criteria a mandatory field must satisfy, keyed by the lowercased field name and
	 * joined with "AND". Text and HTML fields get two criteria, one against null and one against
	 * the empty string; date and date-time fields get one against 0; referred, long, double and
	 * boolean fields get one against null. Any other type yields an empty array, and a null field
	 * yields null.
	 */
	protected JSONArray getMandatoryCriteriaForField(Entity entity, Field field, String fieldName) throws Exception {
		JSONArray mandatoryCriteria = null;
		if (field != null) {
			mandatoryCriteria = new JSONArray();
			fieldName = fieldName.toLowerCase();
			FieldType fieldType = field.getFieldType();
			if (fieldType != null && (fieldType == FieldType.STRING || fieldType == FieldType.HTML)) {
				// The value is set to JSON NULL afterwards so the criterion carries an explicit
				// null, since org.json removes a key that is put with a Java null.
				JSONObject nullCrit = RuleParser.getCriteriaObject(fieldName, null, 1);
				nullCrit.put("value", org.json.JSONObject.NULL);
				nullCrit.put("logical_operator", " AND ".trim());
				mandatoryCriteria.put(nullCrit);
				JSONObject emptyCrit = RuleParser.getCriteriaObject(fieldName, "", 1);
				emptyCrit.put("logical_operator", " AND ".trim());
				mandatoryCriteria.put(emptyCrit);
			} else if (fieldType != null && (fieldType == FieldType.DATE || fieldType == FieldType.DATETIME)) {
				JSONObject greaterThanZeroCrit = RuleParser.getCriteriaObject(fieldName, 0L, 5);
				greaterThanZeroCrit.put("logical_operator", " AND ".trim());
				mandatoryCriteria.put(greaterThanZeroCrit);
			} else if (fieldType != null && (fieldType == FieldType.REFERED_FIELD || fieldType == FieldType.LONG
					|| fieldType == FieldType.DOUBLE || fieldType == FieldType.BOOLEAN)) {
				JSONObject nullCrit = RuleParser.getCriteriaObject(fieldName, null, 1);
				nullCrit.put("value", org.json.JSONObject.NULL);
				nullCrit.put("logical_operator", " AND ".trim());
				mandatoryCriteria.put(nullCrit);
			}
		}
		return mandatoryCriteria;
	}

	/**
	 * Resolves the entity's lifecycle through the subclass hook and returns the node entity ids
	 * one transition away from the given node, without testing any conditions; null inputs, a
	 * missing graph or a disabled lifecycle give null.
	 */
	public ArrayList<Long> getNextPossibleNodes(Long moduleEntityID, Long nodeEntityID) throws Exception {
		if (moduleEntityID != null && nodeEntityID != null) {
			Long lifeCycleID = getLifeCycleID(moduleEntityID);
			LifeCycleInstanceData lifecycleData = getLifeCycleInstanceData(lifeCycleID);
			if (lifecycleData != null && lifecycleData.getLifeCycleBean().getIsEnabled()) {
				ArrayList<Long> nextPossibleNodeEntityIds = lifecycleData.getNextConnectedNodeEntityIds(nodeEntityID);
				return nextPossibleNodeEntityIds;
			}
		}
		return null;
	}

	public ArrayList<Long> getNextValidNodes(Long templateID, Long nodeEntityID, Object personalityData)
			throws Exception {
		return getNextValidNodes(templateID, nodeEntityID, personalityData, false);
	}

	/**
	 * Lists the node entity ids an entity may move to from nodeEntityID when saved under
	 * templateID. If the template changes and the new template maps to a different lifecycle, or
	 * the entity had none, the answer is the new lifecycle's start nodes. If the template is
	 * unchanged and the entity has no lifecycle, it returns null. Otherwise each directly
	 * connected node is kept only when its before conditions pass for this entity.
	 */
	public ArrayList<Long> getNextValidNodes(Long templateID, Long nodeEntityID, Object personalityData,
			Boolean includeCurrentValue) throws Exception {
		if (templateID != null && nodeEntityID != null && personalityData != null) {
			Long existingTemplateID = getTemplateIDForEntity(personalityData);
			Boolean isTemplateChanged = !existingTemplateID.equals(templateID);

			Long lifeCycleID = getLifeCycleID(personalityData);
			if (isTemplateChanged || lifeCycleID != null) {
				Boolean isLifeCycleChanged = false;
				if (isTemplateChanged) {
					if (lifeCycleID != null) {
						Long newTemplateLifeCycleID = getLifeCycleForTemplate(templateID);
						isLifeCycleChanged = !lifeCycleID.equals(newTemplateLifeCycleID);
					} else {
						isLifeCycleChanged = true;
					}
				}
				if (isLifeCycleChanged) {
					return getStartNodes(templateID);
				} else {
					LifeCycleInstanceData lifecycleData = getLifeCycleInstanceData(lifeCycleID);
					if (lifecycleData != null && lifecycleData.getLifeCycleBean().getIsEnabled()) {
						ArrayList<Long> nextPossibleNodeEntityIds = lifecycleData
								.getNextConnectedNodeEntityIds(nodeEntityID);
						ArrayList<Long> retNextPossibleNodeEntityIds = new ArrayList<Long>();
						if (nextPossibleNodeEntityIds != null) {

							// Only RequestLifeCycleUtil builds an executor; for any other
							// subclass, or personality data that is neither a DataObject nor a
							// WorkOrder, entityData stays null and the loop below adds no nodes.
							LifeCycleExecutor rlcExecutor = null;
							EntityData entityData = null;
							if (this instanceof RequestLifeCycleUtil) {
								rlcExecutor = new RequestLifeCycleExecutor(EntityOperation.UPDATE, lifecycleData);
								// A DataObject is passed as both arguments of RequestEntityData,
								// and the executor's applyOnBean flag is cleared for this case
								// only.
								if (personalityData instanceof DataObject) {
									entityData = new RequestEntityData((DataObject) personalityData,
											(DataObject) personalityData);
									rlcExecutor.applyOnBean = false;
								} else if (personalityData instanceof WorkOrder) {
									entityData = new RequestEntityData((org.json.JSONObject) personalityData,
											(org.json.JSONObject) personalityData);
								}
							}

							// Example: from node 5 with transitions to 6 and 7, where 7's before
							// conditions fail, the result is [6]; with includeCurrentValue and a
							// current node of 5 it becomes [6, 5].
							for (int i = 0; i < nextPossibleNodeEntityIds.size(); i++) {
								Long nextNodeEntityID = nextPossibleNodeEntityIds.get(i);
								if (rlcExecutor != null && entityData != null) {

									Boolean isBeforeConditionsStaisfied = rlcExecutor.testBeforeConditions(nodeEntityID,
											nextNodeEntityID, entityData);
									if (isBeforeConditionsStaisfied) {
										retNextPossibleNodeEntityIds.add(nextNodeEntityID);
									}
								}
							}
						}
						if (includeCurrentValue) {
							// The current node is appended after the filtered nodes, with no check
							// for a duplicate.
							Long currentValue = getCurrentNodeEntityValue(personalityData);
							if (currentValue != null) {
								retNextPossibleNodeEntityIds.add(currentValue);
							}
						}
						return retNextPossibleNodeEntityIds;
					} else {
						return null;
					}
				}
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * Looks up the template's lifecycle and returns the node entity ids that have a transition
	 * into the end node, or null when the template is null or the graph is missing or disabled.
	 */
	public ArrayList<Long> getNodesConnectedToEnd(Long requestTemplateID) throws Exception {
		if (requestTemplateID != null) {
			Long lifeCycleID = getLifeCycleForTemplate(requestTemplateID);
			LifeCycleInstanceData lifecycleData = getLifeCycleInstanceData(lifeCycleID);
			if (lifecycleData != null && lifecycleData.getLifeCycleBean().getIsEnabled()) {
				ArrayList<Long> nextPossibleNodeEntityIds = lifecycleData.getNodeEntityIdsConnectedToEnd();
				return nextPossibleNodeEntityIds;
			}
		}
		return null;
	}

	/**
	 * Start nodes are the targets of transitions whose source is the start pseudo-node (entity id
	 * 0); getReOpenNodesConnectedFromEnd does the same from the end pseudo-node (-1).
	 */
	public ArrayList<Long> getStartNodes(Long requestTemplateID) throws Exception {
		return getConnectedNodesFromSource(requestTemplateID, getStartNode().getLong("entity_id"));
	}

	public ArrayList<Long> getReOpenNodesConnectedFromEnd(Long requestTemplateID) throws Exception {
		return getConnectedNodesFromSource(requestTemplateID, getEndNode().getLong("entity_id"));
	}

	/**
	 * Shared lookup for the two methods above: resolves the template's lifecycle graph and returns
	 * the nodes one transition away from the given source, or null when the template is null or
	 * the graph is missing or disabled.
	 */
	public ArrayList<Long> getConnectedNodesFromSource(Long requestTemplateID, Long sourceNodeEntityID)
			throws Exception {
		if (requestTemplateID != null) {
			Long lifeCycleID = getLifeCycleForTemplate(requestTemplateID);
			LifeCycleInstanceData lifecycleData = getLifeCycleInstanceData(lifeCycleID);
			if (lifecycleData != null && lifecycleData.getLifeCycleBean().getIsEnabled()) {
				ArrayList<Long> nextPossibleNodeEntityIds = lifecycleData
						.getNextConnectedNodeEntityIds(sourceNodeEntityID);
				return nextPossibleNodeEntityIds;
			}
		}
		return null;
	}

	public ArrayList getAllNodeEntityIds(Long templateID) throws Exception {
		if (templateID != null) {
			Long lifeCycleID = getLifeCycleForTemplate(templateID);
			LifeCycleInstanceData lifecycleData = getLifeCycleInstanceData(lifeCycleID);
			if (lifecycleData != null && lifecycleData.getLifeCycleBean().getIsEnabled()) {
				ArrayList<Long> nextPossibleNodeEntityIds = lifecycleData.getAllNodeEntityIDs();
				// remove is called with boxed values, so 0 and -1 are removed as elements by
				// equality rather than as list positions.
				nextPossibleNodeEntityIds.remove(Long.valueOf(getStartNode().getLong("entity_id")));
				nextPossibleNodeEntityIds.remove(Long.valueOf(getEndNode().getLong("entity_id")));
				return nextPossibleNodeEntityIds;
			}
		}
		return null;
	}

	// LifeCycle Graph specific conveinience operations
	public EntityOrRelationshipResponse handlePublishOperation(LifeCycleBean lcBean) throws Exception {
		// Publishes a lifecycle draft. After graph validation passes, one user transaction covers
		// updating the lifecycle as published without transitions, adding, editing and deleting
		// transitions and their rules, writing the new transition id list with hasDraft false,
		// clearing the draft, and inserting the collected history rows. The published lifecycle is
		// then fetched for the response.
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("lifecycle");
		// Module and lifecycle id are stored on the shared transient object before any internal
		// call, because handleRulesDuringPublish reads the module and addHistoryInTransientObject
		// reads the lifecycle id from it.
		LifeCycleTransientObject lcTransObj = getLifeCycleTransientObject(APIContext.getAPIRequest());
		lcTransObj.setLifeCycleModule(lcBean.getLifeCycleModule());

		// The draft transitions are kept aside because the first update removes them from lcBean;
		// they are put back before the transition pass.
		JSONArray transitionArr = lcBean.getTransitions();
		Long lifeCycleID = lcBean.getId();
		lcTransObj.setLifeCycleId(lifeCycleID);

		try {
			EntityMessages validationMessages = LifeCycleValidationUtil.getInstance(lcBean.getLifeCycleModule())
					.validateLifeCycleGraph(lcBean);

			// A null message set counts as passing validation, and a failed validation returns its
			// messages without starting a transaction.
			if (validationMessages != null && validationMessages.getFinalStatus() != MessageType.SUCCESS) {
				response.addMessages(validationMessages);
				return response;
			} else {
				ResourcesUtil.getInstance().getUserTransaction().begin();

				// Update the lifecycle without its transitions
				lcBean.remove("transitions");
				lcBean.setIsPublished(true);

				lcTransObj.setConvenienceOperation("publish");
				lcTransObj.setSkipAllowedValuesCheckInGET(true);
				// The map wraps the same transient object as the current request, so flags set on
				// lcTransObj are seen by every internal call that receives transObj.
				HashMap transObj = getTransientObjectAsMap(APIContext.getAPIRequest());
				APIRequest internalAPIreq = SDPAPIUtil.invokeAPICall("lifecycle", lifeCycleID,
						EntityOperation.UPDATE, lcBean, null, null, false, false, false,
						APIContext.getAPIRequest().userId, true, transObj);
				// Each internal call is checked; on failure its response becomes the return value
				// and the LifeCycle_Update_Failure exception sends control to the rollback path.
				if (!SDPAPIUtil.isAPICallSuccessfull(internalAPIreq)) {
					response = internalAPIreq.er;
					throw new Exception("LifeCycle_Update_Failure");
				}
				// The saved lifecycle carries persisted node ids and the existing transitions;
				// draft nodes are matched to those ids by entity id so that key references in
				// draft transitions can be resolved.
				LifeCycleBean lifecycle = (LifeCycleBean) internalAPIreq.er.getData();

				// Handle the draft operations for transitions
				lcBean.setTransitions(transitionArr);
				// This is the same object already held in lcTransObj; the
				// skip-template-association flag is set before the transition pass and stays set
				// for the remaining calls.
				lcTransObj = (LifeCycleTransientObject) transObj.get("LIFECYCLE_TRANSIENT_OBJECT");
				lcTransObj.setSkipTemplateAssociationOperation(true);
				JSONArray modifiedTrasitionArr = handleTransitionsDuringPublish(lcBean,
						getKeyIdMapForNodes(lcBean.getNodes(), lifecycle.getNodes()), lifecycle.getTransitions(),
						transObj);

				// A fresh bean carrying only the new transition id list and hasDraft false is
				// sent, so the second update sends just those two values.
				lcBean = new LifeCycleBean();
				lcBean.setTransitions(modifiedTrasitionArr);
				lcBean.setHasDraft(false);
				lcTransObj.setSkipHistory(Boolean.TRUE); // For lifecycle bean history, skip the history creation while
															// adding/updating transitions
				APIRequest trLcAPIreq = SDPAPIUtil.invokeAPICall("lifecycle", lifeCycleID,
						EntityOperation.UPDATE, lcBean, null, null, false, false, false,
						APIContext.getAPIRequest().userId, true, transObj);
				lcTransObj.setSkipHistory(Boolean.FALSE); // After updating the transitions, set this to false.
															// Otherwise all create/update of other entities will skip
															// the history creation
				if (!SDPAPIUtil.isAPICallSuccessfull(trLcAPIreq)) {
					response = trLcAPIreq.er;
					throw new Exception("LifeCycle_Update_Failure");
				}
				lcBean = (LifeCycleBean) trLcAPIreq.er.getData(); // Hold the modified LifeCycle Bean after transition
																	// update
				// Delete the draft
				JSONObject draftInput = new JSONObject().put("lifecycle", JSONObject.NULL);
				// The draft is cleared by updating the lifecycle_draft entity with a null
				// lifecycle value rather than by a DELETE call.
				APIRequest deleteDraftReq = SDPAPIUtil.invokeAPICall("lifecycle_draft", lifeCycleID,
						EntityOperation.UPDATE, draftInput, null, null, false, false, false,
						APIContext.getAPIRequest().userId, true, transObj);
				if (!SDPAPIUtil.isAPICallSuccessfull(deleteDraftReq)) {
					response = deleteDraftReq.er;
					throw new Exception("LifeCycle_Update_Failure");
				}

				// History rows gathered by the earlier internal calls on the shared transient
				// object are added inside the same transaction just before commit, so they are
				// written only when every step succeeded.
				lcTransObj = getLifeCycleTransientObject(APIContext.getAPIRequest());
				DataObject historyDO = lcTransObj.getHistoryDO();
				logger.log(Level.FINE, "History DO for publish : {0}", historyDO);
				if (historyDO != null) {
					ResourcesUtil.getInstance().add(historyDO);
				}

				ResourcesUtil.getInstance().getUserTransaction().commit();

				// Fetch the published lifecycle for the response
				APIRequest lifeCycleGet = SDPAPIUtil.invokeAPICall("lifecycle", lifeCycleID, EntityOperation.GET, null,
						null, null, false, false, false, APIContext.getAPIRequest().userId, true, transObj);
				response = lifeCycleGet.er;

				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "lifecycle",
						"LifeCycle (ID:" + lifeCycleID + ", Module : " + lcBean.getLifeCycleModule()
								+ ") published successfully",
						"", 2, 2, APIContext.getAPIRequest().userId);
			}
		} catch (Exception e) {
			// Any failure rolls back the whole transaction, including the lifecycle update made
			// before the transition step. The outcome then depends on the exception: an
			// SDPAPIException whose response a helper stored returns that response, one without it
			// is rethrown, LifeCycle_Update_Failure returns the failed sub-call's response already
			// in response, and anything else becomes an SDPAPIException with code 4004.
			ServiceDeskUtil.rollback("Exception while publishing lifecycle : Rolling back transaction");
			logger.log(Level.WARNING, "Exception in publishing lifecycle : {0}", e);
			e.printStackTrace();

			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "life_cycle",
					"Failure during publish. ID : " + lifeCycleID + ", Module : " + lcBean.getLifeCycleModule(), "", 1,
					2, APIContext.getAPIRequest().userId);

			if (e instanceof SDPAPIException) {
				if (lcTransObj.getResponse() == null) {
					throw e;
				} else {
					response = lcTransObj.getResponse();
				}
			} else if (!"LifeCycle_Update_Failure".equals(e.getMessage())) {
				// Just in case it is not a proper api exception
				throw new SDPAPIException(4004);
			}
		}
		return response;
	}

	/**
	 * Maps each draft node key to the id the saved node received, matching old and new nodes by
	 * entity id. Example: a draft node with key "n1" and entity id 5 and a saved node with id 300
	 * and entity id 5 give "n1" → 300. Draft nodes without a key are skipped; two keyed draft
	 * nodes sharing an entity id both map to the same saved id.
	 */
	protected HashMap<String, Long> getKeyIdMapForNodes(JSONArray oldEntityArr, JSONArray newEntityArr) {
		HashMap<String, Long> keyIdMap = new HashMap<String, Long>();
		for (int i = 0; i < newEntityArr.length(); i++) {
			NodeBean newNode = (NodeBean) newEntityArr.get(i);
			for (int j = 0; j < oldEntityArr.length(); j++) {
				NodeBean oldNode = (NodeBean) oldEntityArr.get(j);
				if (oldNode.has("key")) { // If the input does not have key, it need not be mapped with transition
											// keys/ids
					if (newNode.getEntityID().equals(oldNode.getEntityID())) {
						keyIdMap.put(oldNode.get("key").toString(), newNode.getId());
					}
				}
			}
		}
		return keyIdMap;
	}

	/**
	 * Splits the draft transitions into edits (those with a non-null id) and additions (those with
	 * only a key), saves both, and deletes every previously saved transition whose id no longer
	 * appears in the draft, removing its rules first. Returns the ids of all added and edited
	 * transitions as an array of objects holding only "id". With no draft transitions nothing is
	 * changed and null is returned.
	 */
	protected JSONArray handleTransitionsDuringPublish(LifeCycleBean lcBean, HashMap<String, Long> nodeKeyIdMap,
			JSONArray existingTransitions, HashMap transientObject) throws Exception {

		HashMap<String, JSONObject> addMap = new HashMap<String, JSONObject>();
		HashMap<Long, JSONObject> editMap = new HashMap<Long, JSONObject>();

		ArrayList<Long> existingTransitionIds = new ArrayList<Long>();
		if (lcBean.getTransitions() != null && lcBean.getTransitions().length() > 0) {

			if (existingTransitions != null) {
				for (int i = 0; i < existingTransitions.length(); i++) {
					JSONObject trans = existingTransitions.getJSONObject(i);
					if (trans.has("id") && !JSONObject.NULL.equals(trans.getLong("id"))) {
						existingTransitionIds.add(trans.getLong("id"));
					}
				}
			}
			// Rule links for all existing transitions are loaded once and shared by the add,
			// update and delete steps below.
			DataObject rulesDO = getRulesDOForTransitions(existingTransitionIds.toArray(new Long[0]));

			ArrayList<Long> newTransitionsList = new ArrayList<Long>();

			JSONArray transitions = lcBean.getTransitions();
			for (int i = 0; i < transitions.length(); i++) {
				JSONObject transDraftObj = transitions.getJSONObject(i);

				// Example: existing ids [10, 11, 12] and a draft holding id 10, id 12 and key "k1"
				// give edits {10, 12} and additions {"k1"}, leaving [11] in existingTransitionIds
				// for deletion. A draft transition with neither id nor key is ignored.
				if (transDraftObj.has("id") && !JSONObject.NULL.equals(transDraftObj.get("id"))) {
					// Edit
					Long transitionId = transDraftObj.getLong("id");
					editMap.put(transitionId, transDraftObj);
					existingTransitionIds.remove(transitionId);
				} else if (transDraftObj.has("key") && !JSONObject.NULL.equals(transDraftObj.get("key"))) {
					// Add
					String draft_key = transDraftObj.getString("key");
					addMap.put(draft_key, transDraftObj);
				}

			}

			// Additions run before edits, so new ids come first in the returned list; within each
			// group the order follows HashMap iteration rather than the draft order.
			if (addMap.size() > 0) {
				newTransitionsList.addAll(addTransitions(addMap, nodeKeyIdMap, rulesDO, transientObject));
			}

			if (editMap.size() > 0) {
				newTransitionsList.addAll(updateTransitions(editMap, nodeKeyIdMap, rulesDO, transientObject));
			}

			// existingTransitionIds consists only of those transitions which were present
			// earlier, but missing now => deleted
			if (existingTransitionIds.size() > 0) {
				// Rules of deleted transitions are removed before the transitions themselves, with
				// history skipped for the rule deletions and switched back on afterwards so later
				// calls still record history.
				ArrayList<Long> ruleIds = getRuleIdsForTransitions(rulesDO, existingTransitionIds);
				if (ruleIds != null && !ruleIds.isEmpty()) {
					LifeCycleTransientObject lcTransObj = (LifeCycleTransientObject) transientObject
							.get("LIFECYCLE_TRANSIENT_OBJECT");
					lcTransObj.setSkipHistory(Boolean.TRUE);
					// Delete Rules
					deleteRules(ruleIds, false, transientObject);
					lcTransObj.setSkipHistory(Boolean.FALSE);
				}
				// Delete transitions
				deleteTransitions(existingTransitionIds, false, transientObject);
			}

			if (newTransitionsList.size() > 0) {
				JSONArray newTransitionsArr = new JSONArray();
				for (int i = 0; i < newTransitionsList.size(); i++) {
					newTransitionsArr.put(new JSONObject().put("id", newTransitionsList.get(i)));
				}
				return newTransitionsArr;
			}
		}
		return null;
	}

	/**
	 * Adds each keyed draft transition and collects the ids the API assigned; a failure on any one
	 * throws and stops the rest.
	 */
	protected ArrayList<Long> addTransitions(HashMap<String, JSONObject> transDraftMap,
			HashMap<String, Long> nodeKeyIdMap, DataObject rulesDO, HashMap transientObject) throws Exception {
		ArrayList<Long> transitionList = new ArrayList<Long>();
		for (String key : transDraftMap.keySet()) {
			Long transitionId = addOrUpdateTransition(transDraftMap.get(key), EntityOperation.ADD, nodeKeyIdMap, rulesDO,
					transientObject);
			transitionList.add(transitionId);
		}
		return transitionList;
	}

	/**
	 * Same as addTransitions for transitions that already have ids, collecting the ids the updates
	 * return.
	 */
	protected ArrayList<Long> updateTransitions(HashMap<Long, JSONObject> transDraftMap,
			HashMap<String, Long> nodeKeyIdMap, DataObject rulesDO, HashMap transientObject) throws Exception {
		ArrayList<Long> transitionList = new ArrayList<Long>();
		for (Long id : transDraftMap.keySet()) {
			Long transitionId = addOrUpdateTransition(transDraftMap.get(id), EntityOperation.UPDATE, nodeKeyIdMap,
					rulesDO, transientObject);
			transitionList.add(transitionId);
		}
		return transitionList;
	}

	/**
	 * Saves one transition. Node references given by draft key are first replaced by the saved
	 * node id from nodeKeyIdMap, so a key absent from the map leaves a null id. Rules are saved
	 * next, because handleRulesDuringPublish writes their ids back into the transition JSON that
	 * the transition call then sends. On failure the response is stored on the transient object
	 * and an SDPAPIException carries the first message's error code.
	 */
	protected Long addOrUpdateTransition(JSONObject transition, EntityOperation operation,
			HashMap<String, Long> nodeKeyIdMap, DataObject rulesDO, HashMap transientObject) throws Exception {
		Long transitionId = null;
		if (EntityOperation.UPDATE.equals(operation)) {
			transitionId = transition.getLong("id");
		}

		JSONObject source_node = transition.getJSONObject("source_node");
		JSONObject target_node = transition.getJSONObject("target_node");
		if (!source_node.has("id") && source_node.has("key")) {
			String key = source_node.getString("key");
			Long id = nodeKeyIdMap.get(key);
			source_node.put("id", id);
			source_node.remove("key");
		}
		if (!target_node.has("id") && target_node.has("key")) {
			String key = target_node.getString("key");
			Long id = nodeKeyIdMap.get(key);
			target_node.put("id", id);
			target_node.remove("key");
		}

		handleRulesDuringPublish(transition, operation, rulesDO, transientObject);

		APIRequest transitionReq = SDPAPIUtil.invokeAPICall("transition", transitionId, operation, transition, null,
				null, true, false, false, APIContext.getLoggedInUserId(), false, transientObject);
		if (!SDPAPIUtil.isAPICallSuccessfull(transitionReq)) {
			LifeCycleTransientObject obj = (LifeCycleTransientObject) transientObject
					.get("LIFECYCLE_TRANSIENT_OBJECT");
			obj.setResponse(transitionReq.er);
			EntityMessages em = transitionReq.er.getMessages().get(0);
			throw new SDPAPIException("transition add/update failed",
					em.getMessages().get(0).getErrorCode(), transitionReq.er.getResultJSON(operation));
		}
		JSONObject transitionObj = (JSONObject) transitionReq.er.getData();
		return transitionObj.getLong("id");

	}

	/**
	 * Deletes the given transitions through the transition entity handler in one DELETE request.
	 * The transient map is copied onto the request so the handler sees the shared
	 * LifeCycleTransientObject, and beginNewtransaction goes to the request's beginNewTxn flag;
	 * callers in this class pass false and only non-empty lists. On failure the response is stored
	 * for the caller and an SDPAPIException is thrown.
	 */
	protected void deleteTransitions(ArrayList<Long> transToBeDeleted, boolean beginNewtransaction,
			HashMap transientObject) throws Exception {

		Entity ruleEntity = Entity.getByName("transition");
		APIHandler handler = EntityLocator.getEntityHandler(ruleEntity);
		Long entityId = null;
		InputData ipdata = new InputData(null, ruleEntity, entityId, false);
		APIRequest apiReq = com.calvodex.sdpod.v3api.APIRequest.getInstance(ipdata, null, true,
				EntityOperation.DELETE);
		apiReq.fromClient = true;
		apiReq.requestPolicy.fromClient = true;
		apiReq.inputData.setEntityIDs(transToBeDeleted.toArray(new Long[1]));
		apiReq.beginNewTxn = beginNewtransaction;
		// Copy the transient values into the api request
		if (transientObject != null && !transientObject.isEmpty()) {
			Iterator it = transientObject.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pair = (Map.Entry) it.next();
				apiReq.setTransientValue(pair.getKey().toString(), pair.getValue());
			}

		}
		handler.handleAPICall(apiReq);

		if (!SDPAPIUtil.isAPICallSuccessfull(apiReq)) {
			LifeCycleTransientObject obj = (LifeCycleTransientObject) transientObject
					.get("LIFECYCLE_TRANSIENT_OBJECT");
			obj.setResponse(apiReq.er);
			EntityMessages em = apiReq.er.getMessages().get(0);
			throw new SDPAPIException("Deletion of transitions " + transToBeDeleted + "failed",
					em.getMessages().get(0).getErrorCode(),
					apiReq.er.getResultJSON(EntityOperation.DELETE));
		}
	}

	/**
	 * Saves the before, during and after rules of one transition and deletes rules it no longer
	 * has. For an update, the rule ids now linked to the transition are collected first; each rule
	 * in the input is then added or updated, its id written back into the input and struck from
	 * that list, and whatever remains is deleted at the end.
	 */
	protected void handleRulesDuringPublish(JSONObject transition, EntityOperation operation, DataObject rulesDO,
			HashMap transientObject) throws Exception {
		ArrayList<Long> associatedRuleIds = new ArrayList<Long>();
		if (operation == EntityOperation.UPDATE) {
			ArrayList<Long> transitionIdList = new ArrayList<Long>();
			transitionIdList.add(transition.getLong("id"));
			associatedRuleIds = getRuleIdsForTransitions(rulesDO, transitionIdList);
		}
		// Transition details (node display names, name and the rule type being saved) are placed
		// on the transient object while its rules are saved, so rule history can name the
		// transition.
		LifeCycleTransientObject lcTransObj = (LifeCycleTransientObject) transientObject
				.get("LIFECYCLE_TRANSIENT_OBJECT");
		JSONObject detailsJson = new JSONObject();
		JSONObject transitionJson = new JSONObject();
		if (transition.optJSONObject("source_node") != null && lcTransObj != null && lcTransObj.getLifeCycleModule() != null) {
			// optLong yields 0 when the node has no id, and getNodeName maps 0 to the start node's
			// display key. Names are only added when the transient object carries a module, since
			// the lookup needs it.
			Long sourceNodeId = (Long) transition.optJSONObject("source_node")
					.optLong("id");
			String sourceNodeName = LifeCycleUtil.getInstance(lcTransObj.getLifeCycleModule())
					.getNodeName(sourceNodeId);
			transitionJson.put("source_node", sourceNodeName);
		}
		if (transition.optJSONObject("target_node") != null && lcTransObj != null  && lcTransObj.getLifeCycleModule() != null) {
			Long targetNodeId = (Long) transition.optJSONObject("target_node")
					.optLong("id");
			String targetNodeName = LifeCycleUtil.getInstance(lcTransObj.getLifeCycleModule())
					.getNodeName(targetNodeId);
			transitionJson.put("target_node", targetNodeName);
		}
		if (transition.has("name")) {
			transitionJson.put("name", transition.get("name"));
		}
		detailsJson.put("transition", transitionJson);

		// A before rule always gets rule_order 1, while during and after rules get 1, 2, 3 in
		// input order. When the block exists but before_rule is not an object, the before_rule
		// entry is removed so no stale value is sent; the during and after blocks follow the same
		// pattern.
		if (transition.has("before")) {
			JSONObject beforeRule = transition.optJSONObject("before")
					.optJSONObject("before_rule");
			if (beforeRule != null) {
				beforeRule.put("rule_order", 1L);
				detailsJson.put("type", "before");
				lcTransObj.setDetailsJson(detailsJson);
				Long beforeRuleId = addOrUpdateRule(beforeRule, transientObject);
				beforeRule.put("id", beforeRuleId);
				associatedRuleIds.remove(beforeRuleId);
			} else if (transition.optJSONObject("before").has("before_rule")) {
				transition.optJSONObject("before").remove("before_rule");
			}
		}
		if (transition.has("during")) {
			JSONArray duringRules = transition.optJSONObject("during")
					.optJSONArray("during_rules");
			if (duringRules != null) {
				detailsJson.put("type", "during");
				lcTransObj.setDetailsJson(detailsJson);
				for (int i = 0; i < duringRules.length(); i++) {
					JSONObject duringRule = duringRules.getJSONObject(i);
					duringRule.put("rule_order", i + 1);
					Long duringRuleId = addOrUpdateRule(duringRule, transientObject);
					duringRule.put("id", duringRuleId);
					associatedRuleIds.remove(duringRuleId);
				}
			} else if (transition.optJSONObject("during").has("during_rules")) {
				transition.optJSONObject("during").remove("during_rules");
			}
		}
		if (transition.has("after")) {
			JSONArray afterRules = transition.optJSONObject("after")
					.optJSONArray("after_rules");
			if (afterRules != null) {
				detailsJson.put("type", "after");

				lcTransObj.setDetailsJson(detailsJson);
				for (int i = 0; i < afterRules.length(); i++) {
					JSONObject afterRule = afterRules.getJSONObject(i);
					afterRule.put("rule_order", i + 1);
					Long afterRuleId = addOrUpdateRule(afterRule, transientObject);
					afterRule.put("id", afterRuleId);
					associatedRuleIds.remove(afterRuleId);
				}
			} else if (transition.optJSONObject("after").has("after_rules")) {
				transition.optJSONObject("after").remove("after_rules");
			}
		}

		// Only update operations can leave ids here; for an addition the list starts empty.
		if (associatedRuleIds != null && associatedRuleIds.size() > 0) {
			deleteRules(associatedRuleIds, false, transientObject);
		}

		// Clear the transition details so that they are not added to unrelated history entries
		lcTransObj.setDetailsJson(null);
	}

	/**
	 * Adds a rule when it has no id and updates it otherwise, returning the saved rule's id. On
	 * failure the response is stored on the transient object and an SDPAPIException carries the
	 * first message's error code.
	 */
	protected Long addOrUpdateRule(JSONObject rule, HashMap transientObject) throws Exception {
		Long entityID = null;
		EntityOperation operation = EntityOperation.ADD;
		LifeCycleTransientObject transObj = (LifeCycleTransientObject) transientObject
				.get("LIFECYCLE_TRANSIENT_OBJECT");

		if (rule.has("id") && rule.get("id") != null) {
			entityID = rule.getLong("id");
			operation = EntityOperation.UPDATE;
		}

		APIRequest ruleReq = SDPAPIUtil.invokeAPICall("wfrule", entityID, operation, rule, null, null,
				true, true, true, APIContext.getLoggedInUserId(), true, transientObject);
		if (SDPAPIUtil.isAPICallSuccessfull(ruleReq)) {
			WFRuleBean ruleBean = (WFRuleBean) ruleReq.er.getData();
			return ruleBean.getId();
		} else {
			transObj.setResponse(ruleReq.er);
			EntityMessages em = ruleReq.er.getMessages().get(0);
			throw new SDPAPIException("Addition of rules failed", em.getMessages().get(0).getErrorCode(),
					ruleReq.er.getResultJSON(operation));

		}
	}

	/**
	 * Same pattern as deleteTransitions applied to the wfrule entity: one DELETE request for all
	 * given ids, the shared transient values copied onto it, and the failure response stored
	 * before throwing. Callers in this class pass only non-empty lists.
	 */
	protected void deleteRules(ArrayList<Long> rulesToBeDeleted, boolean beginNewtransaction, HashMap transientObject)
			throws Exception {

		Entity ruleEntity = Entity.getByName("wfrule");
		APIHandler handler = EntityLocator.getEntityHandler(ruleEntity);
		Long entityId = null;
		InputData ipdata = new InputData(null, ruleEntity, entityId, false);
		APIRequest apiReq = com.calvodex.sdpod.v3api.APIRequest.getInstance(ipdata, null, true,
				EntityOperation.DELETE);
		apiReq.fromClient = true;
		apiReq.requestPolicy.fromClient = true;
		apiReq.inputData.setEntityIDs(rulesToBeDeleted.toArray(new Long[1]));
		apiReq.beginNewTxn = beginNewtransaction;

		// Copy the transient values into the api request
		if (transientObject != null && !transientObject.isEmpty()) {
			Iterator it = transientObject.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pair = (Map.Entry) it.next();
				apiReq.setTransientValue(pair.getKey().toString(), pair.getValue());
			}
		}
		handler.handleAPICall(apiReq);
		if (!SDPAPIUtil.isAPICallSuccessfull(apiReq)) {
			LifeCycleTransientObject obj = (LifeCycleTransientObject) transientObject
					.get("LIFECYCLE_TRANSIENT_OBJECT");
			obj.setResponse(apiReq.er);

			EntityMessages em = apiReq.er.getMessages().get(0);
			throw new SDPAPIException("Deletion of rules " + rulesToBeDeleted + "failed",
					em.getMessages().get(0).getErrorCode(),
					apiReq.er.getResultJSON(EntityOperation.DELETE));
		}

	}

	/**
	 * Collects the rule ids linked to the given transitions from the before, pre and post rule
	 * tables held in a data object from getRulesDOForTransitions, in that table order. A null or
	 * empty data object yields null.
	 */
	protected ArrayList<Long> getRuleIdsForTransitions(DataObject rulesDO, ArrayList<Long> transitionIds)
			throws Exception {
		if (rulesDO != null && !rulesDO.isEmpty()) {
			ArrayList ruleIds = new ArrayList();

			if (rulesDO.containsTable("Transition_BeforeRule")) {
				Iterator beforeRows = rulesDO.getRows("Transition_BeforeRule",
						new Criteria(Column.getColumn("Transition_BeforeRule", "TRANSITIONID"),
								transitionIds.toArray(new Long[0]), QueryConstants.IN));
				while (beforeRows.hasNext()) {
					Row beforeRow = (Row) beforeRows.next();
					Long beforeRuleId = (Long) beforeRow.get("RULEID");
					ruleIds.add(beforeRuleId);
				}
			}
			if (rulesDO.containsTable("Transition_PreRule")) {

				Iterator duringRows = rulesDO.getRows("Transition_PreRule",
						new Criteria(Column.getColumn("Transition_PreRule", "TRANSITIONID"),
								transitionIds.toArray(new Long[0]), QueryConstants.IN));
				while (duringRows.hasNext()) {
					Row row = (Row) duringRows.next();
					Long ruleId = (Long) row.get("RULEID");
					ruleIds.add(ruleId);
				}
			}
			if (rulesDO.containsTable("Transition_PostRule")) {

				Iterator afterRows = rulesDO.getRows("Transition_PostRule",
						new Criteria(Column.getColumn("Transition_PostRule", "TRANSITIONID"),
								transitionIds.toArray(new Long[0]), QueryConstants.IN));
				while (afterRows.hasNext()) {
					Row row = (Row) afterRows.next();
					Long ruleId = (Long) row.get("RULEID");
					ruleIds.add(ruleId);
				}
			}
			return ruleIds;

		}
		return null;
	}

	/**
	 * Selects the given transitions with left joins to their before, pre and post rule link
	 * tables, so transitions without rules still appear and each link table's rows are present for
	 * getRuleIdsForTransitions.
	 */
	protected DataObject getRulesDOForTransitions(Long[] transitionIds) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Transition"));
		query.addSelectColumn(Column.getColumn("Transition", "TRANSITIONID"));
		Criteria transitionCrit = new Criteria(Column.getColumn("Transition", "TRANSITIONID"),
				transitionIds, QueryConstants.IN);
		query.setCriteria(transitionCrit);

		Join beforeRuleJoin = new Join("Transition", "Transition_BeforeRule",
				new String[] { "TRANSITIONID" }, new String[] { "TRANSITIONID" }, Join.LEFT_JOIN);
		query.addJoin(beforeRuleJoin);
		query.addSelectColumn(Column.getColumn("Transition_BeforeRule", "*"));

		Join duringRuleJoin = new Join("Transition", "Transition_PreRule",
				new String[] { "TRANSITIONID" }, new String[] { "TRANSITIONID" }, Join.LEFT_JOIN);
		query.addJoin(duringRuleJoin);
		query.addSelectColumn(Column.getColumn("Transition_PreRule", "*"));

		Join afterRuleJoin = new Join("Transition", "Transition_PostRule",
				new String[] { "TRANSITIONID" }, new String[] { "TRANSITIONID" }, Join.LEFT_JOIN);
		query.addJoin(afterRuleJoin);
		query.addSelectColumn(Column.getColumn("Transition_PostRule", "*"));

		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		return dataObject;
	}

	// Code to be executed to process the input json in draft operations
	public void handleDraftOperations(EntityOperation operation, LifeCycleBean inputBean) throws Exception {
		if (operation == EntityOperation.UPDATE || operation == EntityOperation.ADD) {
			inputBean.setHasDraft(true);
			JSONArray transitions = inputBean.getTransitions();
			if (transitions != null) {
				for (int i = 0; i < transitions.length(); i++) {
					TransitionBean transition = (TransitionBean) transitions.getJSONObject(i);
					modifyTransitionDetails(transition, inputBean.getLifeCycleModule());
				}
			}
		}
	}

	/**
	 * Criteria are normalized and the module set only on rules that have criteria; rules without
	 * criteria keep their module as given.
	 */
	protected void modifyTransitionDetails(TransitionBean transition, String module) throws Exception {
		if (transition.getBeforeRule() != null) {
			if (transition.getBeforeRule().getCriteria() != null) {
				getModifiedCriteria(transition.getBeforeRule().getCriteria());
				transition.getBeforeRule().setRuleModule(module);
			}
		}
		if (transition.getDuringRules() != null) {
			for (int j = 0; j < transition.getDuringRules().length(); j++) {
				WFRuleBean duringRule = (WFRuleBean) transition.getDuringRules().getJSONObject(j);
				if (duringRule.getCriteria() != null) {
					getModifiedCriteria(duringRule.getCriteria());
					duringRule.setRuleModule(module);
				}
			}
		}
		if (transition.getAfterRules() != null) {
			for (int j = 0; j < transition.getAfterRules().length(); j++) {
				WFRuleBean afterRule = (WFRuleBean) transition.getAfterRules().getJSONObject(j);
				if (afterRule.getCriteria() != null) {
					getModifiedCriteria(afterRule.getCriteria());
					afterRule.setRuleModule(module);
				}
			}
		}
	}

	/**
	 * Walks a criteria tree in place, recursing into children, and rewrites each values array:
	 * JSON nulls stay null, strings that start with "{" and parse as JSON become objects, and
	 * every other entry becomes its string form. Example: ["{\"id\":3}", "abc", 5] becomes
	 * [{"id":3}, "abc", "5"]; a string such as "{bad" that fails to parse stays as text.
	 */
	public static void getModifiedCriteria(JSONArray criteria) {
		for (int i = 0; i < criteria.length(); i++) {
			JSONObject crit = criteria.optJSONObject(i);
			if (crit != null && crit != JSONObject.NULL) {
				if (crit.has("children")) {
					getModifiedCriteria(crit.getJSONArray("children"));
				}
				JSONArray values = crit.optJSONArray("values");
				if (values != null && values != JSONObject.NULL && values.length() > 0) {
					JSONArray newValues = new JSONArray();
					for (int j = 0; j < values.length(); j++) {
						if (values.isNull(j)) {
							newValues.put(j, org.json.JSONObject.NULL);
						} else {
							String value = values.optString(j);
							if (value.startsWith("{")) {
								try {
									JSONObject val = new JSONObject(value);
									newValues.put(j, val);
								} catch (Exception e) {
									newValues.put(j, value);
								}
							} else {
								newValues.put(j, value);
							}
						}
					}
					crit.put("values", newValues);
				}
			}
		}
	}

	/**
	 * Maps lifecycle id to name for the given ids using the cached whole table; null when none of
	 * the ids are found.
	 */
	public HashMap<Long, String> getLifeCycleNames(Long[] lifeCycleIDs) throws Exception {
		JSONArray lcDetailsArr = getLifeCyclePartialDetails(lifeCycleIDs, true);
		if (lcDetailsArr != null && lcDetailsArr.length() > 0) {
			HashMap<Long, String> nameIdMap = new HashMap<Long, String>();
			for (int i = 0; i < lcDetailsArr.length(); i++) {
				JSONObject lc = lcDetailsArr.getJSONObject(i);
				nameIdMap.put(lc.getLong("id"), lc.getString("name"));
			}
			return nameIdMap;
		}
		return null;
	}

	/**
	 * Reads Lifecycle rows from the database; a null id array reads the whole table, which is how
	 * the cached copy below is filled.
	 */
	public static DataObject getLifeCyclePartialDO(Long[] lifecycleIds) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Lifecycle"));
		sql.addSelectColumn(Column.getColumn("Lifecycle", "*"));
		if (lifecycleIds != null) {
			sql.setCriteria(
					new Criteria(Column.getColumn("Lifecycle", "LIFECYCLEID"), lifecycleIds, QueryConstants.IN));
		}
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		return dataObject;
	}

	/**
	 * Keeps the whole Lifecycle table in the cache under LIFECYCLE_PARTIAL_DATA, registered with
	 * the Lifecycle table name, and loads it on a miss.
	 */
	public static DataObject getAllLifeCyclePartialDOFromCache() throws Exception {
		ArrayList tables = new ArrayList();
		tables.add("Lifecycle");
		DataObject cacheObj = (DataObject) CacheUtil.getFromCache("LIFECYCLE_PARTIAL_DATA", tables, false);
		if (cacheObj == null) {
			cacheObj = getLifeCyclePartialDO(null);
			CacheUtil.addToCache("LIFECYCLE_PARTIAL_DATA", cacheObj, tables);
		}
		return cacheObj;
	}

	/**
	 * Builds a light summary (id, name, description, is_enabled, is_published, has_draft) for each
	 * lifecycle id. Null entries are dropped first, so [3, null, 7] becomes [3, 7]. With fromCache
	 * the cached whole table is filtered by the ids; otherwise only those ids are queried. A null
	 * id array, or a data object without Lifecycle rows, yields null.
	 */
	public JSONArray getLifeCyclePartialDetails(Long[] lifeCycleIds, boolean fromCache) throws Exception {
		JSONArray partialArr = new JSONArray();
		DataObject partialDO = null;
		if (lifeCycleIds != null) {
			ArrayList<Long> lcList = new ArrayList<Long>();
			// The given array may contain null values; keep only the ids
			for (int i = 0; i < lifeCycleIds.length; i++) {
				if (lifeCycleIds[i] != null) {
					lcList.add(lifeCycleIds[i]);
				}
			}
			lifeCycleIds = lcList.toArray(new Long[0]);

			if (fromCache) {
				partialDO = getAllLifeCyclePartialDOFromCache();
			} else {
				partialDO = getLifeCyclePartialDO(lifeCycleIds);
			}
			if (partialDO != null && partialDO.containsTable("Lifecycle")) {
				Iterator lcRowItr = partialDO.getRows("Lifecycle");
				if (fromCache) {
					Criteria lcCrit = new Criteria(Column.getColumn("Lifecycle", "LIFECYCLEID"), lifeCycleIds,
							QueryConstants.IN);
					lcRowItr = partialDO.getRows("Lifecycle", lcCrit);
				}
				while (lcRowItr.hasNext()) {
					Row lcRow = (Row) lcRowItr.next();
					JSONObject lcDetails = new JSONObject();
					lcDetails.put("id", lcRow.get("LIFECYCLEID"));
					lcDetails.put("name", lcRow.get("NAME"));
					// A missing description is written as JSON null so the key is always present.
					if (lcRow.get("DESCRIPTION") != null) {
						lcDetails.put("description", lcRow.get("DESCRIPTION"));
					} else {
						lcDetails.put("description", JSONObject.NULL);
					}
					lcDetails.put("is_enabled", lcRow.get("ISENABLED"));
					lcDetails.put("is_published", lcRow.get("ISPUBLISHED"));
					lcDetails.put("has_draft", lcRow.get("HASDRAFT"));
					partialArr.put(lcDetails);
				}
				return partialArr;
			}
		}
		return null;
	}

	/**
	 * A null template id passes a null lifecycle id on, which getLifeCycleInstanceData answers
	 * with null.
	 */
	public LifeCycleInstanceData getLifeCycleInstanceDataForTemplate(Long templateID) throws Exception {
		Long lifeCycleID = null;
		if (templateID != null) {
			lifeCycleID = getLifeCycleForTemplate(templateID);
		}
		return getLifeCycleInstanceData(lifeCycleID);
	}

	// Subclasses supply the allowed values for their templates
	public JSONObject getAllowedValues(ArrayList<Long> templateIdList) throws Exception {
		// The null returned here makes checkAndUpdateTransitionDetails skip every transition
		// unless a subclass returns values.
		JSONObject allowedValues = null;
		return allowedValues;
	}

	/**
	 * For each criterion, derives the key used in allowedValues from the field name and, when that
	 * key has allowed values, refreshes the criterion's values. Example: "udf_fields.udf_x" uses
	 * "udf_x" and "site.name" uses "site". allowedValues must be non-null whenever criteria are
	 * given.
	 */
	public void checkAndUpdateCriteriaDetails(JSONArray criteria, JSONObject allowedValues, Boolean isGET)
			throws Exception {
		if (criteria != null) {
			for (int i = 0; i < criteria.length(); i++) {
				JSONObject obj = criteria.getJSONObject(i);
				String field = obj.getString("field");

				String fNames[] = field.split("\\.");
				if (field.startsWith("udf_fields")) {
					field = fNames[1];
				} else {
					field = fNames[0];
				}

				if (allowedValues.has(field)) {
					checkAndUpdateValueInCriteria(field, obj.getJSONArray("values"),
							allowedValues.optJSONArray(field));
				}
			}
		}
	}

	/**
	 * Rewrites criterion values against the allowed list. udf_pick_ values are id strings: an id
	 * not allowed becomes the localized removed-field label in parentheses, and the string "null"
	 * is left alone. Other values are JSON objects with an id: an allowed id gets its name and
	 * loses is_active; otherwise the referenced entity is fetched to set is_active, or, if the
	 * fetch fails with error code 4001, the removed-field label and is_deleted true.
	 */
	protected void checkAndUpdateValueInCriteria(String field, JSONArray values, JSONArray allowedValues)
			throws Exception {
		if (values != null) {
			// The module comes from the request's transient object, so
			// checkAndUpdateTransitionDetails must set it before this runs.
			LifeCycleTransientObject lcTransObject = getLifeCycleTransientObject(APIContext.getAPIRequest());
			String lifecycleModule = lcTransObject.getLifeCycleModule();
			SDResourceBundle bnd = new SDResourceBundle(APIContext.getAPIRequest().userId);
			for (int i = 0; i < values.length(); i++) {
				if (field.startsWith("udf_pick_")) {
					String id = values.getString(i);
					if (!"null".equals(id)) {
						String name = LifeCycleValidationUtil.getInstance(lifecycleModule).checkIdAndGetName(id,
								allowedValues);
						if (name == null) {
							values.put(i, "("
									+ bnd.getString("sdp.requests.fieldFormRules.listview.removedField") + ")");
						} else {
							values.put(i, id);
						}
					}
				} else {
					if (values.get(i) != null && values.get(i) instanceof JSONObject) {
						JSONObject value = values.getJSONObject(i);
						if (value.has("id")) {
							Long id = value.getLong("id");
							String name = LifeCycleValidationUtil.getInstance(lifecycleModule).checkIdAndGetName(id,
									allowedValues);
							if (name == null) {
								if (lifecycleModule != null && Entity.getByName(lifecycleModule) != null) {
									Entity moduleEntity = Entity.getByName(lifecycleModule);
									Field referField = EntityFields.getFieldByName(moduleEntity, field);
									if (referField != null && referField.getRefEntityName() != null) {
										APIRequest entityReq = SDPAPIUtil.invokeAPICall(referField.getRefEntityName(),
												id, EntityOperation.GET, null, null, false, new HashMap());
										if (SDPAPIUtil.isAPICallSuccessfull(entityReq)
												&& entityReq.er.getData() != null) {
											JSONObject data = (JSONObject) entityReq.er.getData();
											if (data.has("deleted")
													&& "boolean".equalsIgnoreCase(EntityFields
															.getFieldByName(Entity.getByName(referField.getRefEntityName()), "deleted")
															.getType())) {
												// is_active is set only when the referenced entity
												// defines a deleted field of boolean type.
												value.put("is_active", !data.getBoolean("deleted"));
											}
										} else {
											EntityMessages em = entityReq.er.getMessages().get(0);
											if (4001 == em.getMessages().get(0).getErrorCode()) {
												value.put("name", "("
														+ bnd.getString("sdp.requests.fieldFormRules.listview.removedField") + ")");
												value.put("is_deleted", true);
											}
										}
									}
								}
							} else {
								value.put("name", name);
								value.remove("is_active");
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Refreshes a lifecycle's transitions for display: rule criteria of before, during and after
	 * rules are checked against the templates' allowed values, the during mandatory and optional
	 * field lists are pruned against the module's meta info, and notification actions on after
	 * rules are updated. Nothing changes when there are no transitions or no allowed values.
	 */
	protected void checkAndUpdateTransitionDetails(LifeCycleBean lcBean) throws Exception {

		JSONArray transitions = lcBean.getTransitions();
		LifeCycleTransientObject lcTransObj = getLifeCycleTransientObject(APIContext.getAPIRequest());
		// Stored before any check because checkAndUpdateValueInCriteria reads the module from the
		// transient object.
		lcTransObj.setLifeCycleModule(lcBean.getLifeCycleModule());
		JSONObject allowedValues = getAllowedValues(lcBean.getTemplateIds());
		// Get all the values for mandatory and optional fields by module name
		JSONObject metainfo = getMetaInfoObject(lcBean); // Returns mandatory and optional fields

		if (transitions != null && allowedValues != null) {
			for (int i = 0; i < transitions.length(); i++) {
				if (!JSONObject.NULL.equals(transitions.getJSONObject(i))) {
					TransitionBean transition = (TransitionBean) transitions.getJSONObject(i);
					// Process before rule
					WFRuleBean beforeRule = transition.getBeforeRule();
					if (beforeRule != null && beforeRule.getCriteria() != null) {
						checkAndUpdateCriteriaDetails(beforeRule.getCriteria(), allowedValues, true);
					}
					JSONArray mandatoryFields = transition.getDuringMandatoryFields();
					JSONArray optionalFields = transition.getDuringOptionalFields();
					checkAndUpdateMandatoryAndOptionalFields(mandatoryFields, optionalFields, metainfo);

					// Process during rules
					JSONArray duringRules = transition.getDuringRules();
					if (duringRules != null) {
						for (int j = 0; j < duringRules.length(); j++) {
							WFRuleBean rule = (WFRuleBean) duringRules.getJSONObject(j);
							checkAndUpdateCriteriaDetails(rule.getCriteria(), allowedValues, true);
						}
					}
					// Process after rules
					JSONArray afterRules = transition.getAfterRules();
					if (afterRules != null) {
						for (int j = 0; j < afterRules.length(); j++) {
							WFRuleBean rule = (WFRuleBean) afterRules.getJSONObject(j);
							checkAndUpdateCriteriaDetails(rule.getCriteria(), allowedValues, true);
							checkAndSetRuleActions(rule.getActions());
						}
					}
				}
			}
		}
	}

	/**
	 * Removes duplicates, then the fields the meta info rejects, from the during mandatory and
	 * optional lists in place. Removal steps the index back so the element that shifts into the
	 * freed slot is also checked. Example: [a, b, c] with b invalid removes b at index 1, c moves
	 * to index 1, and i-- followed by i++ checks it.
	 */
	protected void checkAndUpdateMandatoryAndOptionalFields(JSONArray mandatoryFields, JSONArray optionalFields,
			JSONObject metainfo) throws Exception {
		ArrayList<String> invalidMandatoryFields = null;
		if (mandatoryFields != null && mandatoryFields.length() > 0 && metainfo != null) {
			LifeCycleValidationUtil.removeDuplicatesInArray(mandatoryFields);
			JSONObject mandatoryMeta = metainfo.getJSONObject("during")
					.getJSONObject("mandatory_fields");
			invalidMandatoryFields = LifeCycleValidationUtil.getInvalidFields(mandatoryFields, mandatoryMeta);
			if (invalidMandatoryFields != null && invalidMandatoryFields.size() > 0) {
				ArrayList<String> valid = new ArrayList<String>();
				for (int i = 0; i < mandatoryFields.length(); i++) {
					if (invalidMandatoryFields.contains(mandatoryFields.getString(i))) {
						mandatoryFields.remove(i);
						i--;
					}
				}
			}
		}

		ArrayList<String> invalidOptionalFields = null;
		if (optionalFields != null && optionalFields.length() > 0 && metainfo != null) {
			LifeCycleValidationUtil.removeDuplicatesInArray(optionalFields);
			JSONObject optionalMeta = metainfo.getJSONObject("during")
					.getJSONObject("optional_fields");
			invalidOptionalFields = LifeCycleValidationUtil.getInvalidFields(optionalFields, optionalMeta);
			if (invalidOptionalFields != null && invalidOptionalFields.size() > 0) {
				ArrayList<String> valid = new ArrayList<String>();
				for (int i = 0; i < optionalFields.length(); i++) {
					if (invalidOptionalFields.contains(optionalFields.getString(i))) {
						optionalFields.remove(i);
						i--;
					}
				}
			}
		}
	}

	/**
	 * Returns the node entities one transition away from nodeEntityID as a list response. The node
	 * entity is first fetched by GET, and an unsuccessful message throws an SDPAPIException naming
	 * status_id for the status entity or node_entity_id otherwise. The list call is then narrowed
	 * to the next node ids. Exceptions become failure messages on the response rather than being
	 * thrown.
	 */
	public APIResult getConnectedNodes(Long lifeCycleID, Long nodeEntityID, JSONObject listInfo) {
		EntityMessages em = new EntityMessages();
		Entity nodeEntity = getNodeEntity();
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(nodeEntity.getPluralName());
		try {
			// Validate that the given node entity exists
			APIRequest nodeEntityAPIRequest = SDPAPIUtil.invokeAPICall(nodeEntity.getName(), nodeEntityID,
					EntityOperation.GET, null, null, null, true, HdServiceDeskUtil.getInstance().getUserId(), true, null);
			if (nodeEntityAPIRequest != null && nodeEntityAPIRequest.er.getMessages() != null) {
				List<EntityMessages> msgs = nodeEntityAPIRequest.er.getMessages();
				for (EntityMessages msg : msgs) {
					if (MessageType.SUCCESS != msg.getFinalStatus()) {
						if ("status".equals(nodeEntity.getName())) {
							throw new SDPAPIException(4001, "status_id");
						} else {
							throw new SDPAPIException(4001, "node_entity_id");
						}
					}
				}
			}
			LifeCycleInstanceData rlcData = getLifeCycleInstanceData(lifeCycleID);
			// When the graph is missing, unpublished or disabled, listInfo passes through
			// unchanged and the list is not narrowed.
			if (rlcData != null) {
				JSONArray searchCritArr = new JSONArray();
				if (listInfo == null) {
					listInfo = new JSONObject();
				}
				ArrayList<Long> nextStatuses = rlcData.getNextConnectedNodeEntityIds(nodeEntityID);
				JSONObject searchRule = new JSONObject();
				searchRule.put("field", nodeEntity.getIdentifierField().getName());
				searchRule.put("values", nextStatuses.toArray());
				searchRule.put("condition", Operation.Conditions.IS);
				searchRule.put("logical_operator", " AND ");
				// Existing search criteria are kept: a single object is wrapped in the new array,
				// an array is reused as it is, and the connected-node rule is appended last.
				if (listInfo.has("search_criteria")) {
					Object searchCritInListInfo = listInfo.opt("search_criteria");
					if (searchCritInListInfo instanceof JSONObject) {
						searchCritArr.put((JSONObject) searchCritInListInfo);
					} else {
						searchCritArr = (JSONArray) searchCritInListInfo;
					}
				}
				searchCritArr.put(searchRule);
				listInfo.put("search_criteria", searchCritArr);
			}
			APIRequest nodeEntitiesAPIRequest = SDPAPIUtil.invokeListAPICall(nodeEntity.getName(), null, null, listInfo,
					null, Boolean.TRUE, Boolean.TRUE);
			if (nodeEntitiesAPIRequest != null) {
				response.setData((JSONObject[]) nodeEntitiesAPIRequest.er.getData());
				if (nodeEntitiesAPIRequest.er.getMessages() != null) {
					Boolean isAllMessagesSuccess = SDPAPIUtil.isAPICallSuccessfull(nodeEntityAPIRequest);
					if ((isAllMessagesSuccess && em.getMessages().isEmpty()) || !isAllMessagesSuccess) {
						response.addMessages(nodeEntitiesAPIRequest.er.getMessages());
					}
				}
			}
		} catch (SDPAPIException sdpAPIEx) {
			em.addFailure(sdpAPIEx);
			response.addMessages(em);
		} catch (Exception ex) {
			ex.printStackTrace();
			em.addFailure(ex);
			logger.log(Level.SEVERE, ex.getMessage(), (Throwable) ex);
			response.addMessages(em);
		}
		return new APIResult(response);
	}

	/**
	 * Replaces the draft template associations of a lifecycle: every ISDRAFT row for it is deleted
	 * first, then one draft row per template in the input is added, so saving a draft again does
	 * not duplicate rows. A null list only deletes. The table and template column come from the
	 * subclass's association field.
	 */
	public void handleTemplateAssociationDraft(LifeCycleBean lcBean) throws Exception {
		JSONArray templateAssociation = lcBean.getTemplateAssociation();
		Field templateAssociationField = getTemplateAssociationField();
		String tableName = templateAssociationField.getTableName();
		Criteria delIdCrit = new Criteria(Column.getColumn(tableName, "LIFECYCLEID"), lcBean.getLifeCycleID(),
				QueryConstants.EQUAL);
		Criteria delDraftCrit = new Criteria(Column.getColumn(tableName, "ISDRAFT"), true, QueryConstants.EQUAL);
		delIdCrit = delIdCrit.and(delDraftCrit);
		ResourcesUtil.getInstance().delete(delIdCrit);

		if (templateAssociation != null) {
			DataObject templateDO = DataAccessUtil.getInstance().constructDataObject();
			for (int i = 0; i < templateAssociation.length(); i++) {
				JSONObject templateAssociationObj = templateAssociation.getJSONObject(i);
				Row map = new Row(tableName);
				map.set("LIFECYCLEID", lcBean.getLifeCycleID());
				map.set(templateAssociationField.getColumnName(), templateAssociationObj.getLong("id"));
				map.set("ISDRAFT", true);
				templateDO.addRow(map);
			}
			ResourcesUtil.getInstance().add(templateDO);
		}
	}

	/**
	 * On publish, deletes the lifecycle's published association rows and marks the draft rows held
	 * in lcDO as published by clearing ISDRAFT. Nothing happens when lcDO is null or lacks the
	 * association table.
	 */
	public void handleTemplateAssociationInPublish(LifeCycleBean lcBean, DataObject lcDO,
			ArrayList<Long> dissociatedTemplates) throws Exception {
		Field associationField = getTemplateAssociationField();
		String tableName = associationField.getTableName();
		if (lcDO != null && lcDO.containsTable(tableName)) {
			Criteria publishedRows = new Criteria(Column.getColumn(tableName, "ISDRAFT"), false, QueryConstants.EQUAL);
			Criteria lcId = new Criteria(Column.getColumn(tableName, "LIFECYCLEID"), lcBean.getLifeCycleID(),
					QueryConstants.EQUAL);
			publishedRows = publishedRows.and(lcId);
			ResourcesUtil.getInstance().delete(publishedRows);

			Criteria draftRows = new Criteria(Column.getColumn(tableName, "ISDRAFT"), true, QueryConstants.EQUAL);
			Iterator rowItr = lcDO.getRows(tableName, draftRows);
			if (rowItr != null) {
				while (rowItr.hasNext()) {
					Row draftRow = (Row) rowItr.next();
					draftRow.set("ISDRAFT", false);
					lcDO.updateRow(draftRow);
				}
			}
		}
	}

	/**
	 * Reads the entity ids of the nodes mapped to a lifecycle from the cached node data; the
	 * result is an empty list, never null, when nothing matches.
	 */
	public ArrayList<Long> getNodeEntityIds(Long lifecycleId) throws Exception {
		ArrayList<Long> nodeEntityIds = new ArrayList<Long>();
		DataObject lcNodeDO = getNodeDO();
		if (lcNodeDO != null && !lcNodeDO.isEmpty()) {
			Criteria lifecycleCrit = new Criteria(Column.getColumn("Lifecycle_Node_Map", "LIFECYCLEID"),
					lifecycleId, QueryConstants.EQUAL);
			Iterator rows = lcNodeDO.getRows("Node", lifecycleCrit);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Long id = (Long) row.get("ENTITYID");
				nodeEntityIds.add(id);
			}
			return nodeEntityIds;
		} else {
			return nodeEntityIds;
		}
	}

	/**
	 * Used by getNextPossibleNodes to find the lifecycle of a module entity from its id.
	 */
	public abstract Long getLifeCycleID(Long moduleEntityID) throws Exception;

	/**
	 * Used by getNextValidNodes, where a null result means the entity has no lifecycle.
	 */
	public abstract Long getLifeCycleID(Object personalityData) throws Exception;

	/**
	 * Most graph lookups and the reactivation check resolve a template's lifecycle through this; a
	 * null result leads those lookups to return null.
	 */
	public abstract Long getLifeCycleForTemplate(Long templateID) throws Exception;

	public abstract JSONArray getTemplatesForLifeCycle(LifeCycleBean lcBean, boolean fromDraft) throws Exception;

	/**
	 * Must not return null, since getNextValidNodes calls equals on its result.
	 */
	protected abstract Long getTemplateIDForEntity(Object personalityData) throws Exception;

	/**
	 * Appended to the result of getNextValidNodes when includeCurrentValue is true; a null value
	 * is skipped.
	 */
	protected abstract Long getCurrentNodeEntityValue(Object personalityData) throws Exception;
	
	/**
	 * getConnectedNodes uses this entity's name, plural name and identifier field.
	 */
	public abstract Entity getNodeEntity();

	/**
	 * Gives the table and column that hold lifecycle-to-template rows for the two template
	 * association methods.
	 */
	public abstract Field getTemplateAssociationField();

	public abstract Boolean isAuthorizedConvenienceOperation(APIRequest apiRequest) throws Exception;

	public abstract JSONObject getMetaInfoObject(LifeCycleBean lcBean) throws Exception;

	/**
	 * Called with null node ids when a published lifecycle is marked inactive.
	 */
	public abstract void dissociateLifeCycleAndEntities(Long lifeCycleID, Long[] nodeEntityIDs) throws Exception;

	public abstract void modifyDraftJSONForNewLifeCycle(LifeCycleBean lcBean) throws Exception;

	public abstract Criteria getRuleAsCriteria(Rule criteria) throws Exception;
	
	public abstract JSONObject getDefaultNodeEntityValueInTemplate(Long templateID) throws Exception ;
	
	public abstract String getNodeEntityName(Long nodeEntityID) throws Exception;

	public static String getI18NedMessage(String message) {
		return getI18NedMessage(message, null, null);
	}

	/**
	 * Resolves a resource key for the given user, falling back to the current user and then the
	 * system user. When the key is not found, or any other error occurs, the input is returned
	 * unchanged, so plain text passes through as is.
	 */
	public static String getI18NedMessage(String message, Object[] params, Long loggedInUserID) {
		try {
			if (loggedInUserID == null) {
				loggedInUserID = HdServiceDeskUtil.getInstance().getUserId();
				if (loggedInUserID == null) {
					loggedInUserID = HdServiceDeskUtil.getInstance().getSystemUser();
				}
			}
			SDResourceBundle bnd = new SDResourceBundle(loggedInUserID);
			if (params != null) {
				message = bnd.getString(message, params);
			} else {
				message = bnd.getString(message);
			}
		} catch (MissingResourceException e) {
			logger.log(Level.FINE, "Given message is not a resource property key");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error occured while fetching I18n key");
			e.printStackTrace();
		}
		return message;
	}
	
	/**
	 * Switches a lifecycle's enabled flag and reports the outcome as messages. Reactivating a
	 * published lifecycle is refused with message 20009 when any of its templates now maps to
	 * another lifecycle. Otherwise the flag is set, a draft's is_enabled is kept in step, and
	 * deactivating a published lifecycle dissociates its entities before saving. Asking for the
	 * current state gives a failure message; a null data object gives an empty set; any exception
	 * becomes an SDPAPIException with code 4004.
	 */
	public EntityOrRelationshipResponse markLifeCycleActiveOrInactive(Long lcId, DataObject oldLifeCycleDO,
			boolean newIsEnabledFieldVal) throws Exception {
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("lifecycle");
		EntityMessages em = new EntityMessages();
		String currentOperation = newIsEnabledFieldVal ? "mark_as_active" : "mark_as_inactive";
		Boolean canUpdate = true;
		String module = "";
		try {
			if (oldLifeCycleDO != null) {
				Boolean oldIsEnabledFieldVal = (Boolean) oldLifeCycleDO.getFirstValue("Lifecycle", "ISENABLED");
				module = (String) oldLifeCycleDO.getFirstValue("Lifecycle", "MODULE");
				if (!oldIsEnabledFieldVal.equals(newIsEnabledFieldVal)) {
					Boolean isPublished = (Boolean) oldLifeCycleDO.getFirstValue("Lifecycle", "ISPUBLISHED");
					if (isPublished && "mark_as_active".equals(currentOperation)) {
						LifeCycleBean lcBean = (LifeCycleBean) EntityBeanObject
								.getNewBeanObject(Entity.getByName("lifecycle"));
						lcBean.setId(lcId);
						lcBean.setIsEnabled(false);
						JSONArray templateAssociations = getTemplatesForLifeCycle(lcBean, false);
						if (templateAssociations != null) {
							for (int i = 0; i < templateAssociations.length(); i++) {
								JSONObject tempObj = templateAssociations.getJSONObject(i);
								// Example: lifecycle 4 is associated with template 9; if template
								// 9 now resolves to lifecycle 6, lifecycle 6's name goes into the
								// message and the loop stops at that first conflict.
								Long otherLifecycleID = getLifeCycleForTemplate(tempObj.getLong("id"));
								if (otherLifecycleID != null && !lcId.equals(otherLifecycleID)) {
									JSONObject msgObj = new JSONObject();
									String lcName = getLifeCycleNames(new Long[]{otherLifecycleID}).get(otherLifecycleID);
									msgObj.put("display_message", getI18NedMessage(
											"admin.lifecycle.templates.inactive.to.active", new String[]{lcName}, APIContext.getAPIRequest().userId));
									em.addMessageObj(new Message(MessageType.FAILED, 20009, msgObj));
									canUpdate = false;
									break;
								}
							}
						}
					}
					if (canUpdate) {
						oldLifeCycleDO.set("Lifecycle", "ISENABLED", newIsEnabledFieldVal);
						// The draft JSON is rewritten and merged into the same data object, so the
						// draft's is_enabled matches the saved row after one update.
						if ((Boolean) oldLifeCycleDO.getFirstValue("Lifecycle", "HASDRAFT")) {
							SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Lifecycle_Drafts"));
							sql.addSelectColumn(Column.getColumn("Lifecycle_Drafts", "*"));
							sql.setCriteria(
									new Criteria(Column.getColumn("Lifecycle_Drafts", "LIFECYCLEID"),
											oldLifeCycleDO.getFirstValue("Lifecycle", "LIFECYCLEID"),
											QueryConstants.EQUAL));
							DataObject draftDO = DataAccessUtil.getInstance().get(sql);
							String lifeCycleDraftString = (String) draftDO
									.getFirstValue("Lifecycle_Drafts", "LIFECYCLEJSON");
							if (lifeCycleDraftString != null) {
								JSONObject lifeCycleDraftJSON = new JSONObject(lifeCycleDraftString);
								lifeCycleDraftJSON.put("is_enabled", newIsEnabledFieldVal);
								draftDO.set("Lifecycle_Drafts", "LIFECYCLEJSON", lifeCycleDraftJSON.toString());
								oldLifeCycleDO.merge(draftDO);
							}
						}
						if (isPublished && "mark_as_inactive".equals(currentOperation)) {
							// Templates are dissociated whether or not a draft exists
							dissociateLifeCycleAndEntities(lcId, null);
						}
						ResourcesUtil.getInstance().update(oldLifeCycleDO);
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "life_cycle", currentOperation
								+ " operation success. ID : " + lcId + ", module : " + module, "", 2, 2,
								HdServiceDeskUtil.getInstance().getUserId());
					}
				} else {
					String message = "";
					if (newIsEnabledFieldVal) {
						message = "The lifecycle is already active";
					} else {
						message = "The lifecycle is already inactive";
					}
					em.addMessageObj(new Message(MessageType.FAILED, 4001, message));
				}
			}
			er.addMessages(em);
			return er;
		} catch (Exception e) {
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "life_cycle", "Internal error occured during "
					+ currentOperation + ". ID : " + lcId, "", 1, 2, HdServiceDeskUtil.getInstance().getUserId());
			throw new SDPAPIException(4004);
		}
	}
	
	/**
	 * Queues one history row for the lifecycle on the transient object, with the current user and
	 * time, the operation name and optional details, followed by one diff row per changed field.
	 * Each diff row copies the HISTORYID held by the history row so the two are linked.
	 * handlePublishOperation adds the accumulated rows inside its transaction.
	 */
	public static void addHistoryInTransientObject(LifeCycleTransientObject lifeCycleTransObj ,String operationName, List<FieldDiff> fieldDiffValues,JSONObject detailsJson) throws Exception{
		Row historyRow = new Row("LifecycleHistory");
		historyRow.set("LIFECYCLEID", lifeCycleTransObj.getLifeCycleId());
		historyRow.set("OPERATIONOWNERID", APIContext.getLoggedInUserId());
		historyRow.set("OPERATIONTIME", System.currentTimeMillis());
		historyRow.set("OPERATION", operationName);
		if (detailsJson != null && !detailsJson.equals(JSONObject.NULL)) {
			historyRow.set("DETAILS", detailsJson.toString());
		}
		lifeCycleTransObj.addRowToHistoryDO(historyRow);

		if (fieldDiffValues != null) {
			for (FieldDiff fieldDiff : fieldDiffValues) {
				Row historyDiffRow = new Row("LifecycleHistoryDiff");
				historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
				historyDiffRow.set("COLUMNNAME", fieldDiff.getFieldOrColName());
				historyDiffRow.set("PREV_VALUE", fieldDiff.getOldValue());
				historyDiffRow.set("CURRENT_VALUE", fieldDiff.getNewValue());
				lifeCycleTransObj.addRowToHistoryDO(historyDiffRow);
			}
		
		}
	}
	
	/**
	 * Only the pseudo-node ids resolve here: 0 gives the start display key and -1 the end display
	 * key; any other id, and null, give null.
	 */
	public String getNodeName(Long nodeId) throws Exception {
			String nodeName = null;
		if(nodeId!=null) {
			if(nodeId.equals(0L))
		 		nodeName = getStartNode().getString("display_name");
			else if(nodeId.equals(-1L))
				nodeName = getEndNode().getString("display_name");
		}
	   return nodeName;
	}

	/**
	 * Looks up a node's entity id in the cached node data; null when the node is not found.
	 */
	public static Long getNodeEntityId(Long nodeId) throws Exception {
		DataObject nodeDO = getNodeDO();
		if (nodeDO != null && nodeDO.containsTable("Node")) {
			Criteria idCriteria = new Criteria(Column.getColumn("Node", "NODEID"), nodeId,
					QueryConstants.EQUAL);
			Iterator<Row> nodeRows = nodeDO.getRows("Node", idCriteria);
			if (nodeRows.hasNext()) {
				Row nodeRow = nodeRows.next();
				return (Long)nodeRow.get("ENTITYID");
			}
		}
		return null;
	}

	/**
	 * Returns the cached join of nodes and their lifecycle mappings, falling back to the
	 * synchronized loader on a miss.
	 */
	public static DataObject getNodeDO() throws Exception {
		DataObject nodeDO = (DataObject) CacheUtil.getFromCache("NODE_DO");
		if (nodeDO == null) {
			return getNodeDOFromDB();
		} else {
			return nodeDO;
		}
	}

	/**
	 * The cache is checked again under the class lock so concurrent misses run the query once. The
	 * inner join keeps only nodes mapped to a lifecycle, and the cache entry is registered with
	 * both table names.
	 */
	protected static synchronized DataObject getNodeDOFromDB() throws Exception {
		DataObject nodeDO = (DataObject) CacheUtil.getFromCache("NODE_DO");
		if (nodeDO == null) {
			ArrayList nodeTables = new ArrayList();
			nodeTables.add("Node");
			nodeTables.add("Lifecycle_Node_Map");
			SelectQuery nodeSQL = new SelectQueryImpl(Table.getTable("Node"));
			Join lifeCycleJoin = new Join("Node", "Lifecycle_Node_Map", new String[] { "NODEID" },
					new String[] { "NODEID" }, Join.INNER_JOIN);
			nodeSQL.addJoin(lifeCycleJoin);
			nodeSQL.addSelectColumn(Column.getColumn("Node", "*"));
			nodeSQL.addSelectColumn(Column.getColumn("Lifecycle_Node_Map", "*"));
			nodeDO = ResourcesUtil.getInstance().get(nodeSQL);
			CacheUtil.addToCache("NODE_DO", nodeDO, nodeTables);

		}
		return nodeDO;
	}

	/**
	 * Prepares a draft for display: the subclass node hook runs first, then the transition rule
	 * and field refreshes.
	 */
	public void modifyLifeCycleDraftJSON(LifeCycleBean lcBean) throws Exception {
		checkAndSetNodes(lcBean.getNodes());
		
		// Update the criteria value json array
		checkAndUpdateTransitionDetails(lcBean);
	}
	
	// Subclasses may override to adjust the node details
	protected void checkAndSetNodes(JSONArray nodes) throws Exception {
	}
	
	/**
	 * Refreshes notification actions in place: the template's display name is updated only when
	 * the template JSON already has that key, inactive users are removed from the To and Cc lists
	 * while active ones get their current first name, and deleted org roles are removed while the
	 * others get their name wrapped in $ signs.
	 */
	protected void checkAndSetRuleActions(JSONArray actions) throws Exception {
		if (actions != null) {
			for (int actCount = 0; actCount < actions.length(); actCount++) {

				if (actions.getJSONObject(actCount) != null && actions.getJSONObject(actCount).has("action")) {
					WFActionBean action = (WFActionBean) actions.getJSONObject(actCount).getJSONObject("action");

					if (action != null && action.getActionType().equalsIgnoreCase("notification")) {
						WFNotificationBean notification = action.getNotificationAction();
						// update the display name of notification template which is used in rule
						// actions
						if (notification.getNotificationTemplateID() != null) {
							String templatename;
							DataObject tempDO = NotificationFactory.getInstance()
									.getNotificationDetails(notification.getNotificationTemplateID());

							if (tempDO != null && tempDO.containsTable("NotificationContent")) {
								Row tempRow = tempDO.getRow("NotificationContent");
								if (tempRow != null) {
									templatename = (String) tempRow.get("DISPLAYNAME");
									if (notification.getNotificationTemplate().has("display_name")) {
										notification.getNotificationTemplate().put("display_name", templatename);
									}
								}
							}
						}
						// remove deleted/inactive users from 'To' users list
						if (notification.getTOUsers() != null) {
							// Removing an entry moves the next one into this index, so cnt is
							// stepped back to check it. Users with no cached record or no SDUser
							// table are left as they are.
							for (int cnt = 0; cnt < notification.getTOUsers().length(); cnt++) {

								JSONObject user = notification.getTOUsers().getJSONObject(cnt);
								DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(user.getLong("id"));
								if (userDO != null && userDO.containsTable("SDUser")) {
									// To users take the first name from the AaaUser table, while
									// Cc users below take it from SDUser FIRSTNAME.
									String name = (String) userDO.getFirstValue("AaaUser", "FIRST_NAME");
									String status = (String) userDO.getFirstValue("SDUser", "STATUS");
									if (!status.equalsIgnoreCase("ACTIVE")) {
										notification.getTOUsers().remove(cnt);
										cnt--;
									} else {
										user.put("name", name);
									}
								}
							}
						}
						// remove deleted/inactive users from 'Cc' users list
						if (notification.getCCUsers() != null) {
							for (int cnt = 0; cnt < notification.getCCUsers().length(); cnt++) {
								JSONObject user = notification.getCCUsers().getJSONObject(cnt);
								DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(user.getLong("id"));
								if (userDO != null && userDO.containsTable("SDUser")) {
									String name = (String) userDO.getFirstValue("SDUser", "FIRSTNAME");
									String status = (String) userDO.getFirstValue("SDUser", "STATUS");
									if (!status.equalsIgnoreCase("ACTIVE")) {
										notification.getCCUsers().remove(cnt);
										cnt--;
									} else {
										user.put("name", name);
									}
								}
							}
						}

						// remove deleted org roles from 'To' roles list
						if (notification.getTOOrgRoles() != null) {
							for (int cnt = 0; cnt < notification.getTOOrgRoles().length(); cnt++) {
								JSONObject role = notification.getTOOrgRoles().getJSONObject(cnt);
								// Roles with id 1 or 2 are passed over without a lookup and keep
								// their entries unchanged.
								if (role.getLong("id") == 1 || role.getLong("id") == 2) {
									continue;
								} else {
									String name = RoleUtils.getInstance()
											.getRoleNameFromId(role.getLong("id"));
									if (name.equals(role.getLong("id") + "")) {
										// To check Role is deleted, if deleted name will be Id
										notification.getTOOrgRoles().remove(cnt);
										cnt--;
									} else {
										// Example: a role with id 15 whose lookup returns Manager
										// is kept with name "$Manager$"; if the lookup returns
										// "15", the role is taken as deleted and removed.
										role.put("name", "$" + name + "$");
									}
								}
							}
						}
						// remove deleted org roles from 'Cc' roles list
						if (notification.getCCOrgRoles() != null) {
							for (int cnt = 0; cnt < notification.getCCOrgRoles().length(); cnt++) {
								JSONObject role = notification.getCCOrgRoles().getJSONObject(cnt);
								if (role.getLong("id") == 1 || role.getLong("id") == 2) {
									continue;
								} else {
									String name = RoleUtils.getInstance()
											.getRoleNameFromId(role.getLong("id"));
									if (name.equals(role.getLong("id") + "")) {
										notification.getCCOrgRoles().remove(cnt);
										cnt--;
									} else {
										role.put("name", "$" + name + "$");
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
