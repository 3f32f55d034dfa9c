/*
 * Holds one lifecycle's graph and compiled rules in memory for a single entity. It stores
 * transitions by ID, a transition ID for each ordered source–target node entity pair, a node
 * entity ID for each node ID, and parsed rules and Criteria objects keyed by string. Callers fill
 * the maps through the setters; lookups then resolve neighbours and rule conditions, building
 * missing entries lazily. Each lazy lookup reads without a lock and, on a miss, enters a
 * synchronized method that rechecks the key before computing. Neighbour lists are cached on first
 * request and never rebuilt, so all transitions and node mappings must be set before the first
 * traversal.
 */
package com.calvodex.servicedesk.lifecycle;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.bean.LifeCycleBean;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.lifecycle.LifeCycleUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class LifeCycleInstanceData {

    private LifeCycleBean lifeCycleBean;
    private ConcurrentHashMap<Long,TransitionBean> transitionBeanMap;
    private ConcurrentHashMap<Pair<Long,Long>,Long> nodeEntityToTransitionMap;	//Key - Pair(sourceNode,destNode), value - TransitionID
    private ConcurrentHashMap<Long,Long> nodesToEntityIDMap;
    /**
     * Keyed either by rule ID text or by field name, sharing one key space with ruleMap, so a
     * field name equal to a rule ID's text would return the other's entry.
     */
    private ConcurrentHashMap<String,Criteria> mickeyCriteriaMap;
    private ConcurrentHashMap<String,Rule> ruleMap;
    /**
     * Filled per node entity ID by findOutgoingTransitions. An empty list is stored for a node
     * with no outgoing transitions, so later calls skip the scan.
     */
    private ConcurrentHashMap<Long,ArrayList<TransitionBean>> outgoingTransitionsMap; 
    private ConcurrentHashMap<Long,ArrayList<TransitionBean>> incomingTransitionsMap;
    Entity entity = null;
    
    /**
     * Resolves the entity once by name. Its name later selects the LifeCycleUtil instance used for
     * criteria conversion, mandatory criteria and display names.
     */
    public LifeCycleInstanceData(String entityName) {    	
    	transitionBeanMap = new ConcurrentHashMap<Long, TransitionBean>();
    	nodeEntityToTransitionMap = new ConcurrentHashMap<Pair<Long, Long>, Long>();
    	nodesToEntityIDMap = new ConcurrentHashMap<Long, Long>();
    	mickeyCriteriaMap = new ConcurrentHashMap<String, Criteria>();
    	ruleMap = new ConcurrentHashMap<String, Rule>();
    	outgoingTransitionsMap = new ConcurrentHashMap<Long, ArrayList<TransitionBean>>();
    	incomingTransitionsMap = new ConcurrentHashMap<Long, ArrayList<TransitionBean>>();
    	
    	entity = Entity.getByName(entityName);
	}
    
    public LifeCycleBean getLifeCycleBean() {
		return lifeCycleBean;
	}

	public void setLifeCycleBean(LifeCycleBean lifeCycleBean) {
		this.lifeCycleBean = lifeCycleBean;
	}
	
	public TransitionBean getTransitionBeanFromMap(Long transitionID) throws Exception {
		return transitionBeanMap.get(transitionID);
	}
	
	public void setTransitionBeanMap(Long transitionID,TransitionBean transitionBean) {
		transitionBeanMap.put(transitionID, transitionBean);
	}

	/**
	 * Returns null when no transition is registered for this exact ordered pair; (A,B) and (B,A)
	 * are separate keys.
	 */
	public Long getTransitionIDForNodePair(Long sourceNodeEntityID, Long targetNodeEntityID) {
		return nodeEntityToTransitionMap.get(Pair.of(sourceNodeEntityID,targetNodeEntityID));
	}
	
	public void setNodesToTransitionMap(Long sourceNodeEntityID, Long targetNodeEntityID, Long transitionID) {
		nodeEntityToTransitionMap.put(Pair.of(sourceNodeEntityID,targetNodeEntityID),transitionID);
	}

	public Long getNodeEntityID(Long nodeID) {
		return nodesToEntityIDMap.get(nodeID);
	}
	
	public void setNodesToEntityIDMap(Long nodeID, Long nodeEntityID) {
		nodesToEntityIDMap.put(nodeID, nodeEntityID);
	}

	/**
	 * The map is created in the constructor and never reassigned, so this returns a new list of
	 * the current values, empty if none. Duplicates remain when two node IDs map to the same
	 * entity ID.
	 */
	public ArrayList<Long> getAllNodeEntityIDs() {
		ArrayList<Long> nodeEntityIdsList = null;
		if(nodesToEntityIDMap != null){
			nodeEntityIdsList = new ArrayList<>(nodesToEntityIDMap.values());
		}
		return nodeEntityIdsList;
	}
	
	/**
	 * Looks up by the rule ID's text. A miss with non-null criteria compiles and caches; a miss
	 * with null criteria returns null and caches nothing.
	 */
	public Criteria getMickeyCriteriaFromWFRule(WFRuleBean wfRule) throws Exception {
		Criteria mickeyCrit = mickeyCriteriaMap.get(wfRule.getId().toString());
		if(mickeyCrit == null && wfRule.getCriteria() != null) {
			mickeyCrit = convertAndGetCriteriaForJSON(wfRule.getId().toString(), wfRule.getCriteria());
		}
		return mickeyCrit;
	}
	
	/**
	 * Rechecks the key under the lock so concurrent misses compile once, reusing an already parsed
	 * Rule when present. A null Criteria result is not stored and is retried on the next call. The
	 * final map read returns whatever is cached, including an entry stored by an earlier caller.
	 */
	protected synchronized Criteria convertAndGetCriteriaForJSON(String key, Object jsonCriteria) throws Exception  {
		Criteria mickeyCriteria = null;
		if(!mickeyCriteriaMap.containsKey(key) && jsonCriteria !=null) {
			Rule rule = ruleMap.get(key);
			if(rule == null) {
				rule = convertAndGetRuleForJSON(key, jsonCriteria);
			}
			mickeyCriteria = LifeCycleUtil.getInstance(entity.getName()).getRuleAsCriteria(rule);
			if(mickeyCriteria != null) {
				mickeyCriteriaMap.put(key, mickeyCriteria);
			}
		}
		return mickeyCriteriaMap.get(key);
	}
	
	/**
	 * The rule is parsed from the criteria of a clone of the bean, while the cache key is still
	 * the original bean's ID.
	 */
	public Rule getRuleFromWFRule(WFRuleBean wfRule) throws Exception {
		Rule rule = ruleMap.get(wfRule.getId().toString());
		if(rule == null && wfRule.getCriteria() != null) {
			WFRuleBean wfClone=(WFRuleBean)wfRule.clone();
			Object jsonCriteria = wfClone.getCriteria();
			rule = convertAndGetRuleForJSON(wfRule.getId().toString(), jsonCriteria);
		}
		return rule;
	}
	
	/**
	 * Only JSONObject and JSONArray inputs are parsed; any other type yields null, which is not
	 * cached.
	 */
	protected synchronized Rule convertAndGetRuleForJSON(String key, Object jsonCriteria) throws Exception {
		if(!ruleMap.containsKey(key)) {
			Rule rule = null;
			if(jsonCriteria instanceof JSONObject) {
				rule = RuleParser.getRule((JSONObject) jsonCriteria);
			}
			else if(jsonCriteria instanceof JSONArray) {
				rule = RuleParser.getRule((JSONArray) jsonCriteria);
			}
			if(rule != null) {
				ruleMap.put(key, rule);
			}
		}
		return ruleMap.get(key);
	}
	
	/**
	 * Wraps the field name in a one-element array, for example "x" becomes ["x"], and asks
	 * LifeCycleUtil for mandatory criteria. A null or empty answer leaves the rule null and
	 * uncached.
	 */
	public Rule getRuleForDuringMandatoryField(String duringMandatoryField) throws Exception {
		Rule rule = ruleMap.get(duringMandatoryField);
		if(rule == null) {
			JSONArray tempMandatoryArr=new JSONArray();
			tempMandatoryArr.put(duringMandatoryField);
			JSONArray mandatoryCriteria = LifeCycleUtil.getInstance(entity.getName()).getMandatoryCriteriaForFields(entity, tempMandatoryArr);
			if(mandatoryCriteria!=null && mandatoryCriteria.length()>0) {
				rule = convertAndGetRuleForJSON(duringMandatoryField, mandatoryCriteria);
			}
		}
		return rule;
	}
	
	/**
	 * Unlike getRuleForDuringMandatoryField, passes the criteria on without an emptiness check;
	 * convertAndGetCriteriaForJSON still skips a null array.
	 */
	public Criteria getCriteriaForDuringMandatoryField(String duringMandatoryField) throws Exception {
		Criteria mickeyCrit = mickeyCriteriaMap.get(duringMandatoryField);
		if(mickeyCrit == null) {
			JSONArray tempMandatoryArr=new JSONArray();
			tempMandatoryArr.put(duringMandatoryField);
			JSONArray mandatoryCriteria = LifeCycleUtil.getInstance(entity.getName()).getMandatoryCriteriaForFields(entity, tempMandatoryArr);
			mickeyCrit = convertAndGetCriteriaForJSON(duringMandatoryField, mandatoryCriteria);
		}
		return mickeyCrit;
	}
	
	/**
	 * Maps each outgoing transition's target node ID to its node entity ID. Example: transitions
	 * N1→N2 and N1→N3, with N2 mapped to 50 and N3 unmapped, give [50, null]; two transitions to
	 * the same target add its entity ID twice.
	 */
	public ArrayList<Long> getNextConnectedNodeEntityIds(Long sourceNodeEntityID) {
		ArrayList<Long> nextPossibleNodes = new ArrayList<>();
		
		ArrayList<TransitionBean> transitionArr = getOutgoingTransitions(sourceNodeEntityID);
		if(transitionArr != null){
			ListIterator<TransitionBean> transitionIter = transitionArr.listIterator();
			while(transitionIter.hasNext()){
				TransitionBean transBean = transitionIter.next();
				Long nodeID = transBean.getTargetNodeID();
				nextPossibleNodes.add(getNodeEntityID(nodeID));
			}
		}
		return nextPossibleNodes;
	}
	
	public ArrayList<TransitionBean> getOutgoingTransitions(Long sourceNodeEntityID) {
		ArrayList<TransitionBean> nextPossibleTransitions = outgoingTransitionsMap.get(sourceNodeEntityID);
		if(nextPossibleTransitions == null) {
			nextPossibleTransitions = findOutgoingTransitions(sourceNodeEntityID);
		}
		return nextPossibleTransitions;
	}

	/**
	 * Scans every transition and keeps those whose source node ID maps to the requested node
	 * entity ID; transitions whose source node has no mapping are skipped.
	 */
	protected synchronized ArrayList<TransitionBean> findOutgoingTransitions(Long sourceNodeEntityID) {
		if(!outgoingTransitionsMap.containsKey(sourceNodeEntityID)) {
			ArrayList<TransitionBean> outgoingTransitions = new ArrayList<TransitionBean>();
			Set allTransitionIds = transitionBeanMap.keySet();
			Iterator<Long> idIter = allTransitionIds.iterator();
			while(idIter.hasNext()){
				Long transitionId = idIter.next();
				TransitionBean transBean = transitionBeanMap.get(transitionId);
				Long nodeEntityID = nodesToEntityIDMap.get(transBean.getSourceNodeID());
				if(nodeEntityID != null && nodeEntityID.equals(sourceNodeEntityID)) {
					outgoingTransitions.add(transBean);
				}
			}
			outgoingTransitionsMap.put(sourceNodeEntityID, outgoingTransitions);
		}
		return outgoingTransitionsMap.get(sourceNodeEntityID);
	}

	/**
	 * Reads the end node's entity_id and returns the node entity ID of the source of each
	 * transition into it.
	 */
	public ArrayList<Long> getNodeEntityIdsConnectedToEnd() {
		return getPreviousConnectedNodeEntityIds(LifeCycleUtil.getEndNode().getLong("entity_id"));
	}

	public ArrayList<Long> getPreviousConnectedNodeEntityIds(Long targetNodeEntityID) {
		ArrayList<Long> nextPossibleNodes = new ArrayList<>();
		
		ArrayList<TransitionBean> transitionArr = getIncomingTransitions(targetNodeEntityID);
		if(transitionArr != null){
			ListIterator<TransitionBean> transitionIter = transitionArr.listIterator();
			while(transitionIter.hasNext()){
				TransitionBean transBean = transitionIter.next();
				Long nodeID = transBean.getSourceNodeID();
				nextPossibleNodes.add(getNodeEntityID(nodeID));
			}
		}
		return nextPossibleNodes;
	}
	
	public ArrayList<TransitionBean> getIncomingTransitions(Long targetNodeEntityID) {
		ArrayList<TransitionBean> incomingTransitions = incomingTransitionsMap.get(targetNodeEntityID);
		if(incomingTransitions == null) {
			incomingTransitions = findIncomingTransitions(targetNodeEntityID);
		}
		return incomingTransitions;
	}

	/**
	 * Same scan as findOutgoingTransitions, matched on each transition's target node instead of
	 * its source.
	 */
	protected synchronized ArrayList<TransitionBean> findIncomingTransitions(Long targetNodeEntityID) {
		if(!incomingTransitionsMap.containsKey(targetNodeEntityID)) {
			ArrayList<TransitionBean> incomingTransitions = new ArrayList<TransitionBean>();
			Set allTransitionIds = transitionBeanMap.keySet();
			Iterator<Long> idIter = allTransitionIds.iterator();
			while(idIter.hasNext()){
				Long transitionId = idIter.next();
				TransitionBean transBean = transitionBeanMap.get(transitionId);
				Long nodeEntityID = nodesToEntityIDMap.get(transBean.getTargetNodeID());
				if(nodeEntityID != null && nodeEntityID.equals(targetNodeEntityID)) {
					incomingTransitions.add(transBean);
				}
			}
			incomingTransitionsMap.put(targetNodeEntityID, incomingTransitions);
		}
		return incomingTransitionsMap.get(targetNodeEntityID);
	}
	
	/**
	 * Returns null for a null ID and also, after printing the stack trace, when the lookup throws,
	 * so callers cannot tell the two cases apart.
	 */
	public String getNodeDisplayName(Long nodeEntityID) {
		if(nodeEntityID != null) {
			try {
				return LifeCycleUtil.getInstance(entity.getName()).getNodeEntityName(nodeEntityID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	
}
