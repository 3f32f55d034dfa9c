package com.calvodex.sdpod.v3api.utils.lifecycle;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.LifeCycleBean;
import com.calvodex.sdpod.v3api.bean.NodeBean;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.bean.WFRuleActionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.lifecycle.LifeCycleConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Stack;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *	This class is used for validating the life cycle bean, and the values it contains.
 *	<br><br>
 *	This class also has subclasses, which are used for validation of life cycle for the individual modules.
 *	<br> 
 *	Subclasses: RequestLifeCycleValidationUtil
 *
 */
public abstract class LifeCycleValidationUtil implements LifeCycleConstants
{
	private static Logger logger = Logger.getLogger(LifeCycleValidationUtil.class.getName());

	/**
	 * Get a singleton instance of the LifeCycleValidationUtil based on the entity name.
	 * Entity names supported: request
	 * 
	 * @param entityName - the entity name for which the util should handle
	 * @return LifeCycleValidationUtil
	 * @throws Exception
	 */
	public synchronized static LifeCycleValidationUtil getInstance(String entityName) throws Exception
	{
		// Only "request" is mapped. Any other name, or null, returns null, so callers must handle
		// a missing util.
		if(entityName != null && entityName.equals("request"))
		{
			return RequestLifeCycleValidationUtil.getInstance();
		}
		return null;
	}

	/**
	 * The constructor is protected, so instances come only through each subclass's own
	 * getInstance.
	 */
	protected LifeCycleValidationUtil()	throws Exception
	{
	}

	
	/**
	 * Used for 1st level validation of the lifecycle bean.
	 * <br>
	 * <br>... transitions are not null
	 * <br>... nodes are not null
	 * <br>... nodes have entity ids
	 * <br>... transitions have ordered pair of <source_node, target_node>
	 * <br>... source node and target node have entity ids, which are nodes of the life cycle itself
	 * <br>... transitions have identifiers
	 * <br>
	 * 
	 * @param lcBean - the LifeCycleBean containing the life cycle information
	 * @return EntityMessages - the entity messages with errors/warnings/non-validation failures
	 * @throws Exception
	 */
	public EntityMessages validateLifeCycleGraph(LifeCycleBean lcBean) throws Exception
	{
		EntityMessages em = new EntityMessages();
		// The steps depend on their order. The graph is built first because every check reads its
		// maps, and validateGraph runs last because it empties the outgoing edge lists.
		try
		{
			//To validate the transitions and the nodes information present in the lifecycle which is to be created/edited.
			LifeCycleGraph lifeCycleGraph = new LifeCycleGraph(lcBean);

			//To validate the templates associated with the lifecycle
			validateTemplateAssociations(lifeCycleGraph, lcBean, em);

			//Validate all the nodes
			validateAllNodes(lifeCycleGraph, lcBean, em);

			//Validate all transitions
			validateAllTransitions(lifeCycleGraph, lcBean, em);
			
			String convenienceOperationName  = APIContext.getAPIRequest().convenienceOperationName;
			
			//To validate the overall graph-like structure of the life cycle
			validateGraph(lifeCycleGraph, lcBean, em);
		} 
		catch (SDPAPIException sdpAPIEx)
		{
			// Any SDPAPIException stops the remaining steps and becomes one failure. Messages
			// already added by earlier steps stay in em.
			em.addFailure(sdpAPIEx);
		}
		// Exceptions other than SDPAPIException propagate to the caller.
		return em;
	}
	
	/**
	 * The life Cycle Graph - Used for holding the graph structure of a particular life cycle, to be used in its validation
	 * @see LifeCycleValidationUtil
	 *
	 */
	protected class LifeCycleGraph 
	{
		LifeCycleBean lifeCycleBean;
		/**
		 * Holds the entity ids of accepted nodes. It is filled only after every node has passed.
		 */
		ArrayList<Long> nodeEntityIDs;
		/**
		 * Maps a node's key to its entity id. Only nodes without an id are entered here.
		 */
		HashMap<String, Long> nodeBeansKeyMap; //Key - Entity ID
		/**
		 * Maps a node's id to its entity id.
		 */
		HashMap<Long, Long> nodeBeansIdMap; //Key - Entity ID 
		/**
		 * Maps an entity id to its node bean. The first bean wins when an entity id repeats.
		 */
		HashMap<Long, NodeBean> nodeBeansEntityIdMap;
		/**
		 * The lists keep the order of the transitions and keep repeated entries. validateGraph
		 * removes entries from targetNodeEntityMap as it walks.
		 */
		HashMap<Long, LinkedList<Long>> sourceNodeEntityMap; // Key - target node Entity_Id ; Value - list of source node Entity Ids of the transitions into it
		HashMap<Long, LinkedList<Long>> targetNodeEntityMap; // Key - source node Entity_Id ; Value - list of target node Entity Ids of the transitions from it
		
		/**
		 * Constructor which takes in a LifeCycleBean and populates the HashMaps sourceNodeEntityMap and targetNodeEntityMap.
		 * 
		 * @param lifeCycleBean
		 * @throws Exception
		 */
		public LifeCycleGraph(LifeCycleBean lifeCycleBean) throws Exception	{
			this.lifeCycleBean = lifeCycleBean;
			this.nodeEntityIDs = new ArrayList<Long>();
			this.nodeBeansKeyMap = new HashMap<String, Long>();
			this.nodeBeansIdMap = new HashMap<Long, Long>();
			this.nodeBeansEntityIdMap = new HashMap<Long, NodeBean>();
			this.sourceNodeEntityMap = new HashMap<Long, LinkedList<Long>>();
			this.targetNodeEntityMap = new HashMap<Long, LinkedList<Long>>();
			constructGraph();
			
		}
		
		/**
		 * Builds the lookups from the node list and then resolves each transition against them. It
		 * throws on the first structural problem, because every later check depends on these maps.
		 */
		private void constructGraph() throws Exception
		{
			//Value of each NodeBean object stored with the key as its entity_id
			 JSONArray nodes = lifeCycleBean.getNodes();

			//Check whether nodes value is present and is not empty
			if(nodes != null && nodes.length() != 0) {
				
				//List for storing list of invalid nodes if any.
				ArrayList<JSONObject> invalidNodes = new ArrayList<JSONObject>();
				
				//Processing each node bean
				for(int i =0; i<nodes.length(); i++) {
					
					//Object of NodeBean in node at index
					NodeBean nodeJSON = (NodeBean) nodes.opt(i);
					
					//Check for a valid Node bean and identification attribute present
					if(nodeJSON == null || !nodeJSON.has("entity_id") || nodeJSON.isNull("entity_id") || nodeBeansEntityIdMap.containsKey(nodeJSON.getEntityID())) {
						//Invalid Beans are added to invalidNodes list and reported after the loop
						invalidNodes.add(nodeJSON);
						// A rejected node is not indexed by id or key, so transitions cannot
						// resolve to it.
						continue; //Processing the next bean
					} else {
						//Maintains the node bean objects in the lifecycle with entity id as the key 
						nodeBeansEntityIdMap.put(nodeJSON.getEntityID(), nodeJSON);
					}
					
					//Maintains the ID and KEY field values and mapping to its entity Node for processing in subsequent steps. 
					if(nodeJSON.has("id") && !nodeJSON.isNull("id")) {
						
						//Maintains id field of node element and entity id of node 
						if(!nodeBeansIdMap.containsKey(nodeJSON.getId())) {
							nodeBeansIdMap.put(nodeJSON.getId(), nodeJSON.getEntityID());
						} else {
							//Adds duplicate Node ids to invalidNodes for processing in subsequent steps
							invalidNodes.add(nodeJSON);
						}
					} 
					else if(nodeJSON.has("key") && !nodeJSON.isNull("key")) {
						
						//Maintains key field of node element and entity id of node 
						if(!nodeBeansKeyMap.containsKey(nodeJSON.getKey())) {
							nodeBeansKeyMap.put(nodeJSON.getKey(), nodeJSON.getEntityID());
							
						} else {
							//Adds duplicate Node keys to invalidNodes for processing in subsequent steps
							invalidNodes.add(nodeJSON);
						}
						
					} else {
						//Adds entries without any identification attributes.
						invalidNodes.add(nodeJSON);
					}
				}
				
				// All node problems are gathered and thrown together in one exception. Example:
				// two nodes sharing id 5 puts the second node in the reported list.
				if(invalidNodes.size() > 0) {
					//throw invalid nodes exception
					JSONObject msgObj = new JSONObject();
					JSONObject valObj = new JSONObject();
					valObj.put("nodes", new JSONArray(invalidNodes));
					msgObj.put("values", new JSONArray().put(valObj));
					msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.invalid.value.specified"));
					throw new SDPAPIException(4001, "nodes", msgObj);
				}
				
				//All the valid node entity ids present in the LifeCycle is stored in a list for further use.
				nodeEntityIDs = new ArrayList<Long>(nodeBeansEntityIdMap.keySet());
				
				//Value of each TransitionBean in transitionsArr - array of transitions
				JSONArray transitionsArr = lifeCycleBean.getTransitions();
				
				//Checks for availability of transitions value in the requested Bean.
				if(transitionsArr != null && transitionsArr.length() != 0) 
				{
					for(int i = 0; i< transitionsArr.length() ; i++) 
					{
						//Get the transition bean at the index.
						TransitionBean transitionBean = (TransitionBean)transitionsArr.get(i);
						
						//All transitions should have an identifier attribute. Check for ID or KEY availability.
						if((!transitionBean.has("id") || transitionBean.isNull("id")) && (!transitionBean.has("key") || transitionBean.isNull("key")))
						{
							JSONObject msgObj = new JSONObject();
							msgObj.put("display_message", "Transition does not have identifier"); //NO I18N
							throw new SDPAPIException(4001, "transitions", msgObj);
						}
						
						//Get the source node bean in the current iteration
						NodeBean sourceNodeInTransBean = transitionBean.getSourceNode();

						//Get the target node bean in the current iteration
						NodeBean targetNodeInTransBean = transitionBean.getTargetNode();
						
						//Initialize the source node entity id key, value
						Long sourceNodeEntityID = null;
						
						//Check if the source node has entity_id
						if(sourceNodeInTransBean.has("entity_id") && !sourceNodeInTransBean.isNull("entity_id")) //NO I18N
						{
							sourceNodeEntityID = sourceNodeInTransBean.getEntityID();
						} 
						//Check if the source node has id
						else if (sourceNodeInTransBean.has("id") && !sourceNodeInTransBean.isNull("id")) //NO I18N
						{
							sourceNodeEntityID = nodeBeansIdMap.get(sourceNodeInTransBean.getId());
						}
						//Check if the source node has key
						else if (sourceNodeInTransBean.has("key") && !sourceNodeInTransBean.isNull("key")) //NO I18N
						{
							sourceNodeEntityID = nodeBeansKeyMap.get(sourceNodeInTransBean.getKey());
						}
						
						//Initialize the target node entity id key, value
						Long targetNodeEntityID = null;
						
						//Check if the target node has entity_id
						if(targetNodeInTransBean.has("entity_id") && !targetNodeInTransBean.isNull("entity_id")) //NO I18N
						{
							targetNodeEntityID = targetNodeInTransBean.getEntityID();
						}
						//Check if the target node has id
						else if(targetNodeInTransBean.has("id") && !targetNodeInTransBean.isNull("id")) //NO I18N
						{
							targetNodeEntityID = nodeBeansIdMap.get(targetNodeInTransBean.getId());
						}
						//Check if the target node has key
						else if (targetNodeInTransBean.has("key") && !targetNodeInTransBean.isNull("key")) //NO I18N
						{
							targetNodeEntityID = nodeBeansKeyMap.get(targetNodeInTransBean.getKey());
						}
						
						//Either source node or target node id is not provided, throw an Exception
						if(sourceNodeEntityID == null || targetNodeEntityID == null) 
						{
							//Invalid Id provided, throw an exception
							JSONObject msgObj = LifeCycleValidationUtil.this.getTransitionAndRuleDetailsForError(transitionBean, null, "transition", null);
							msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.invalid.value.specified"));
							if(sourceNodeEntityID == null) {
								throw new SDPAPIException(4001, "transitions.source_node", msgObj);
							} else if(targetNodeEntityID == null) {
								throw new SDPAPIException(4001, "transitions.target_node", msgObj);
							}
							
						} 
						//If valid source and target nodes are provided, set it into the node beans
						else {
							
							//Source and target nodes cannot have the same node as a transition, throw an exception
							if(sourceNodeEntityID.equals(targetNodeEntityID)) 
							{
								JSONObject messageObj = LifeCycleValidationUtil.this.getTransitionAndRuleDetailsForError(transitionBean, null, "transition", null);
								messageObj.put("display_message", "Source and Target nodes should be different for transition"); //NO I18N
								
								throw new SDPAPIException(4001, "transitions.target_node", messageObj);
							}
							
							// The resolved entity ids are written back into the transition's node
							// beans. Later validators can then read entity ids even where the
							// request gave only an id or a key.
							sourceNodeInTransBean.setEntityID(sourceNodeEntityID);
							targetNodeInTransBean.setEntityID(targetNodeEntityID);
						}
						
						//Setting the target node entity to source node map
						LinkedList<Long> targetNodeEntityIDs = null;
						
						//Checking if source node list is already available in map
						if(targetNodeEntityMap.containsKey(sourceNodeEntityID)) 
						{
							//The ordered list of target Nodes are maintained in a linked list
							targetNodeEntityIDs = targetNodeEntityMap.get(sourceNodeEntityID);
						} 
						//Initialize the linked list, if it is not already available.
						else 
						{
							targetNodeEntityIDs = new LinkedList<Long>();
						}
						//Appends the target node to the end of the linked list
						
						targetNodeEntityIDs.add(targetNodeEntityID);
						targetNodeEntityMap.put(sourceNodeEntityID, targetNodeEntityIDs);
						
						//Setting the source node entity to target node map
						LinkedList<Long> sourceNodeEntityIDs = null;
						//Checking if target node list is already available in map
						if(sourceNodeEntityMap.containsKey(targetNodeEntityID)) 
						{
							sourceNodeEntityIDs = sourceNodeEntityMap.get(targetNodeEntityID);
							
						} 
						//Initialize the linked list, if it is not already available.
						else 
						{
							sourceNodeEntityIDs = new LinkedList<Long>();
						}
						//Appends the source node to the end of the linked list
						sourceNodeEntityIDs.add(sourceNodeEntityID);
						sourceNodeEntityMap.put(targetNodeEntityID, sourceNodeEntityIDs);
					}
					
				} 
				//Transitions are not available in the requested Bean, throw an exception
				else 
				{
					// Transitions are checked only after the nodes passed. An empty or missing
					// transition list is thrown as 4012.
					JSONObject msgObj = new JSONObject();
					msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.value.not.specified")); //NO I18N
					throw new SDPAPIException(4012, "transitions", msgObj);
				}
				
			} 
			//Nodes are not available in the requested Bean, throw an exception
			else 
			{
				// With no nodes, transitions are not examined at all.
				JSONObject msgObj = new JSONObject();
				msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.value.not.specified")); //NO I18N
				throw new SDPAPIException(4012, "nodes", msgObj); //NO I18N
			}
		}
		
	}

	
	/**
	 * This method is used to validate the nodes of the life cycle, and its related properties.
	 * <br>
	 * <br>... the statuses are active
	 * <br>... the start node, end node are present and connected
	 * <br>... the nodes removed from the life cycle are not in use
	 * <br>... the nodes which are default values in templates are connected from the start node
	 * <br>
	 * 
	 * @param lifeCycleGraph - the life cycle graph of the life cycle
	 * @param lcBean - the life cycle bean
	 * @param em - the entity message to which the validation errors are added
	 * @throws Exception
	 */
	protected void validateAllNodes(LifeCycleGraph lifeCycleGraph, LifeCycleBean lcBean, EntityMessages em) throws Exception 
	{
		// The subclass supplies the active node entities, and they are compared using Long
		// equality.
		Collection activeNodeEntities = getAllActiveNodeEntities();
		ArrayList<JSONObject> invalidNodes = new ArrayList<JSONObject>();
		for(Long nodeEntityID : lifeCycleGraph.nodeEntityIDs) 
		{
			// Start and End are exempt from the active check. Any other inactive node fails the
			// whole validation at once.
			if(nodeEntityID != null && !(nodeEntityID.equals(LifeCycleUtil.getStartNode().getLong("entity_id")) || nodeEntityID.equals(LifeCycleUtil.getEndNode().getLong("entity_id"))) && !activeNodeEntities.contains(nodeEntityID)) 
			{
				invalidNodes.add(lifeCycleGraph.nodeBeansEntityIdMap.get(nodeEntityID));
			}
		}
		if(invalidNodes.size() > 0) 
		{
			JSONObject messageObj = new JSONObject();
			JSONObject valObj = new JSONObject();
			valObj.put("nodes", new JSONArray(invalidNodes));
			messageObj.put("values", new JSONArray().put(valObj));
			messageObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.rlc.inactive.status.used")); //NO I18N
			throw new SDPAPIException(4001, "nodes", messageObj);
		}
		// Start and End must both be declared among the nodes, and a missing one is thrown.
		if(!lifeCycleGraph.nodeEntityIDs.contains(LifeCycleUtil.getStartNode().getLong("entity_id"))) 
		{
			JSONObject messageObj = new JSONObject();
			messageObj.put("display_message", "start node not provided"); //NO I18N
			throw new SDPAPIException(4012, "nodes", messageObj);
		} 
		
		if(!lifeCycleGraph.nodeEntityIDs.contains(LifeCycleUtil.getEndNode().getLong("entity_id"))) 
		{
			JSONObject messageObj = new JSONObject();
			messageObj.put("display_message", "end node not provided"); //NO I18N
			throw new SDPAPIException(4012, "nodes", messageObj);
		}
		
		// At least one transition must leave Start. Without one, validation stops with 20006.
		LinkedList<Long> nodesFromStart = lifeCycleGraph.targetNodeEntityMap.get(LifeCycleUtil.getStartNode().getLong("entity_id"));
		
		
		if(nodesFromStart == null || nodesFromStart.size() == 0) 
		{
			JSONObject messageObj = new JSONObject();
			String displayVal = LifeCycleUtil.getI18NedMessage(LifeCycleUtil.getStartNode().getString("display_name"));
			messageObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.node.connection.not.available", new String[]{displayVal}, APIContext.getAPIRequest().userId)); //NO I18N
			throw new SDPAPIException(20006, "nodes", messageObj);
		} 
		
		//Start to End transition is not valid
		if(nodesFromStart.contains(LifeCycleUtil.getEndNode().getLong("entity_id"))) 
		{
			JSONObject messageObj = new JSONObject();
			messageObj.put("display_message", "Transition between Start and End nodes is not possible."); //NO I18N
			em.addMessageObj(new Message(MessageType.FAILED, 4001, messageObj, "transitions")); //NO I18N
		}
		//End node should have at least one incoming transition
		LinkedList<Long> nodesConnectedToEnd = lifeCycleGraph.sourceNodeEntityMap.get(LifeCycleUtil.getEndNode().getLong("entity_id"));
		
		// End must have at least one incoming transition. Without one, validation stops with
		// 20006.
		if(nodesConnectedToEnd == null || nodesConnectedToEnd.size() == 0) 
		{
			JSONObject messageObj = new JSONObject();
			String displayVal = LifeCycleUtil.getI18NedMessage(LifeCycleUtil.getEndNode().getString("display_name"));
			messageObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.node.connection.not.available", new String[]{displayVal},APIContext.getAPIRequest().userId)); //NO I18N
			
			throw new SDPAPIException(20006, "nodes", messageObj);
		}
		//Transitions to start are not valid
		LinkedList<Long> sourceNodesToStart = lifeCycleGraph.sourceNodeEntityMap.get(LifeCycleUtil.getStartNode().getLong("entity_id"));
		
		// Incoming transitions to Start are recorded, not thrown.
		if(sourceNodesToStart != null && sourceNodesToStart.size() > 0) 
		{
			JSONObject messageObj = new JSONObject();
			messageObj.put("display_message", "There should be no incoming transition for Start node."); //NO I18N
			em.addMessageObj(new Message(MessageType.FAILED, 4001, messageObj, "nodes")); //NO I18N
		}
		
		//Transitions from end are not valid
		LinkedList<Long> nodesFromEnd = lifeCycleGraph.targetNodeEntityMap.get(LifeCycleUtil.getEndNode().getLong("entity_id"));
		
		if(nodesFromEnd != null && nodesFromEnd.size() > 0) 
		{
			JSONObject messageObj = new JSONObject();
			messageObj.put("display_message", "There should be no outgoing transition for End Node."); //NO I18N
			em.addMessageObj(new Message(MessageType.FAILED, 4001, messageObj, "nodes")); //NO I18N	
		}
		
		
		// validateStartNodes reads Start's outgoing list, so it must run before validateGraph
		// shortens that list.
		validateStartNodes(lcBean, lifeCycleGraph, em);	
		
		/**
		 * To check whether the nodes removed from the life cycle are being used in request templates associated with the life cycle.
		 */
		ArrayList<Long> oldNodeEntityIds = LifeCycleUtil.getInstance(lcBean.getLifeCycleModule()).getNodeEntityIds(lcBean.getLifeCycleID());
		// Stored node ids minus the ids in the request gives the nodes being removed. Example:
		// stored [S, A, B, E] and requested [S, A, E] leaves [B], which is then checked for use.
		oldNodeEntityIds.removeAll(lifeCycleGraph.nodeEntityIDs);
		
		if(oldNodeEntityIds.size() > 0) 
		{
			JSONArray nodeEntitiesInUse = getNodeEntitiesInUse(lcBean.getLifeCycleID(), lifeCycleGraph, oldNodeEntityIds);
			if(nodeEntitiesInUse.length() > 0) 
			{
				JSONObject messageObj = new JSONObject();
				messageObj.put("values", nodeEntitiesInUse);
				messageObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.nodes.not.removed"));
				Message msg = new Message(MessageType.FAILED, 20007, messageObj, "nodes");
				em.addMessageObj(msg);
			}
		}
	}
	
	/**
	 * This method is used to validate the transitions of the life cycle, and its related properties.
	 * <br>
	 * <br>... name is present, except for transitions to End
	 * <br>... before is not given for transitions from Start
	 * <br>... before place holders 
	 * <br>... before rule 
	 * <br>... during rules 
	 * <br>... mandatory and optional fields 
	 * <br>... after rules 
	 * <br>
	 * 
	 * @param lifeCycleGraph - the life cycle graph of the life cycle
	 * @param lcBean - the life cycle bean
	 * @param em - the entity message to which the validation errors are added
	 * @throws Exception
	 */
	protected void validateAllTransitions(LifeCycleGraph lifeCycleGraph, LifeCycleBean lcBean, EntityMessages em) throws Exception
	{
		JSONArray transArr = lcBean.getTransitions();
		
		// The meta info and the allowed values are computed once and put in the request's
		// transient object. Every per-transition validator reads them from there, so they must be
		// set before the loop.
		JSONObject metainfo = LifeCycleUtil.getInstance(lcBean.getLifeCycleModule()).getMetaInfoObject(lcBean);
		JSONObject allowedValues = LifeCycleUtil.getInstance(lcBean.getLifeCycleModule()).getAllowedValues(lcBean.getTemplateIds());
		
		//Putting these values in a transient object to reuse again
		LifeCycleTransientObject transObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
		transObj.setMetainfo(metainfo);
		transObj.setAllowedValues(allowedValues);
		for(int i=0;i<transArr.length();i++)
		{
			TransitionBean transitionBean = (TransitionBean)transArr.get(i);
			
			/**
			 * Name field is mandatory for transitions except the ones going to End
			 */
			Long endID = LifeCycleUtil.getEndNode().getLong("entity_id");
			// A name is required on every transition except those going to End.
			if(!endID.equals(transitionBean.getTargetNodeEntityID()) && transitionBean.getName()==null)
			{
				JSONObject messageObj = new JSONObject();
				JSONObject valObj=getTransitionAndRuleDetailsForError(transitionBean, null, "transition", null);
				messageObj.put("values",new JSONArray().put(valObj));
				messageObj.put("display_message",LifeCycleUtil.getI18NedMessage("admin.lifecycle.value.not.specified"));
				Message msg=new Message(MessageType.FAILED, 4012, messageObj,"transitions.name");
				em.addMessageObj(msg);
			}
			/*
			 * Before Rule and Before Place Holders should not be provided
			 * when transition is from start node 
			 * */
			if(transitionBean.getSourceNodeEntityID().equals(LifeCycleUtil.getStartNode().getLong("entity_id"))
					&& ((transitionBean.getBeforePlaceHolders()!=null && transitionBean.getBeforePlaceHolders().length() > 0) || 
							(transitionBean.getBeforeRule()!=null && transitionBean.getBeforeRule().length() > 0)))
			{
				JSONObject messageObj = new JSONObject();
				JSONObject valObj=getTransitionAndRuleDetailsForError(transitionBean,null,"transition",null);
				messageObj.put("values",new JSONArray().put(valObj));
				messageObj.put("display_message","Before not allowed for transitions from Start");
				Message msg=new Message(MessageType.FAILED,4001,messageObj,"transitions.before");
				em.addMessageObj(msg);
				
			}
			//Validating before place holders
			validateBeforePlaceHolders(transitionBean, em);
			
			//Validating beforeRule 
			validateBeforeRule(transitionBean, em);

			//Validating duringRules
			validateDuringRules(transitionBean, em);
			
			//Validating the mandatory and optional fields
			validateMandatoryAndOptionalFields(transitionBean, em);
			
			//Validating afterRules
			validateAfterRules(transitionBean, em);
		}
	}
	
	/**
	 * This method is used to validate the before place holders of a particular transition  
	 * 
	 * @param transBean - the transition bean which is under validation
	 * @param em - the entity message to which the validation errors are added
	 * @throws Exception
	 */
	protected void validateBeforePlaceHolders(TransitionBean transBean, EntityMessages em) throws Exception 
	{
		JSONArray beforePlaceHolders = transBean.getBeforePlaceHolders();
		if(beforePlaceHolders!=null) 
		{
			//remove duplicates so that the validation won't be happen for the duplicates
			LifeCycleValidationUtil.removeDuplicatesInJSONArray(beforePlaceHolders, "id");
			// Before this point, duplicate placeholders by id were removed from the transition's
			// own array, which changes the bean itself.
			ArrayList invalidPlaceHolders = new ArrayList();
			
			LifeCycleTransientObject transObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
			JSONObject metainfo = transObj.getMetainfo();
			JSONArray placeHoldersMeta=metainfo.getJSONObject("before").getJSONArray("placeholders");
			
			if(placeHoldersMeta!=null)
			{
				HashMap<Long,JSONObject> placeHolderMetaMap=new HashMap<Long, JSONObject>();
				for(int i=0;i<placeHoldersMeta.length();i++)
				{
					JSONObject placeholderObj = placeHoldersMeta.getJSONObject(i);
					// Placeholders are matched by their long id. Every placeholder, both in the
					// meta and in the request, must carry a numeric id.
					placeHolderMetaMap.put(placeholderObj.getLong("id"),placeholderObj);
				}
				//Storing the invalid place holders
				for(int i=0;i<beforePlaceHolders.length();i++)
				{
					JSONObject placeholder=beforePlaceHolders.getJSONObject(i);
					if(!placeHolderMetaMap.containsKey(placeholder.getLong("id")))
					{
						invalidPlaceHolders.add(placeholder);
					}
				}
			}
			if(invalidPlaceHolders.size()>0){
				JSONObject msgObj = new JSONObject();
				JSONObject valObj=getTransitionAndRuleDetailsForError(transBean, null, "transition", null);
				valObj.put("placeholders",new JSONArray(invalidPlaceHolders));
				
				msgObj.put("values",new JSONArray().put(valObj));
				msgObj.put("display_message",LifeCycleUtil.getI18NedMessage("admin.lifecycle.invalid.value.specified"));
				Message msg=new Message(MessageType.FAILED, 4001, msgObj, "transitions.before.placeholders");
				em.addMessageObj(msg);
			}
		}
		
	}

	/**
	 * This method is used to validate the mandatory and optional fields of a particular transition  
	 * 
	 * @param transitionBean -- the transition bean which is under validation
	 * @param em - the entity message to which the validation errors are added
	 * @throws Exception
	 */
	protected void validateMandatoryAndOptionalFields(TransitionBean transitionBean,EntityMessages em) throws Exception
	{
		// Both field lists are deduplicated in place before they are checked.
		JSONArray mandatoryFields=transitionBean.getDuringMandatoryFields();	
		JSONArray optionalFields=transitionBean.getDuringOptionalFields();
		LifeCycleTransientObject transObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
		JSONObject metainfo = transObj.getMetainfo();
		ArrayList<String> invalidMandatoryFields=null;
		if(mandatoryFields != null && mandatoryFields.length() > 0)
		{
			//remove duplicates so that the validation won't be happen for the duplicates
			LifeCycleValidationUtil.removeDuplicatesInArray(mandatoryFields);
			JSONObject mandatoryMeta=metainfo.getJSONObject("during").getJSONObject("mandatory_fields");
			
			invalidMandatoryFields = getInvalidFields(mandatoryFields,mandatoryMeta);
			if(invalidMandatoryFields.size()>0){
				//if any invalid value is given, adding an error message
				JSONObject messageObject=new JSONObject();
				JSONObject valObj=getTransitionAndRuleDetailsForError(transitionBean, null, "transition", null);
				valObj.put("mandatory_fields",new JSONArray(invalidMandatoryFields));
				messageObject.put("display_message",LifeCycleUtil.getI18NedMessage("admin.lifecycle.invalid.value.specified"));
				messageObject.put("values",new JSONArray().put(valObj));
				Message msg=new Message(MessageType.FAILED, 4001, messageObject, "transitions.during.mandatory_fields");
			  em.addMessageObj(msg);
			}
		}
		ArrayList<String> invalidOptionalFields = null;
		if(optionalFields != null && optionalFields.length() > 0)
		{
			
			//remove duplicates so that the validation won't be happen for the duplicates
			LifeCycleValidationUtil.removeDuplicatesInArray(optionalFields);
			
			// Despite its name, this variable holds the optional_fields meta.
			JSONObject mandatoryMeta=metainfo.getJSONObject("during").getJSONObject("optional_fields");	
			
			invalidOptionalFields = getInvalidFields(optionalFields,mandatoryMeta);
			// A field listed as both mandatory and optional is reported with 20005, unless it was
			// already reported as an invalid optional field. Example: mandatory [subject] and
			// optional [subject, x] reports subject.
			ArrayList<String> existingMandatoryField = new ArrayList<String>();
			ArrayList<String> manFields = new ArrayList<String>();
			if(mandatoryFields != null){
				for(int i = 0;i<mandatoryFields.length();i++){
					manFields.add(mandatoryFields.getString(i));
				}
				for(int i = 0;i<optionalFields.length();i++){
					if(manFields.contains(optionalFields.getString(i))&& !invalidOptionalFields.contains(optionalFields.getString(i))){
						existingMandatoryField.add(optionalFields.getString(i));
					}
				}
			}
			if(invalidOptionalFields.size()>0){
				JSONObject messageObject = new JSONObject();
				JSONObject valObj=getTransitionAndRuleDetailsForError(transitionBean, null, "transition", null);
				valObj.put("optional_fields",new JSONArray(invalidOptionalFields));
				messageObject.put("display_message",LifeCycleUtil.getI18NedMessage("admin.lifecycle.invalid.value.specified"));
				messageObject.put("values",new JSONArray().put(valObj));
				Message msg=new Message(MessageType.FAILED, 4001, messageObject, "transitions.during.optional_fields");
			  em.addMessageObj(msg);
			}
			if(existingMandatoryField.size()>0){
				JSONObject messageObject = new JSONObject();
				JSONObject valObj=getTransitionAndRuleDetailsForError(transitionBean, null, "transition", null);
				valObj.put("fields",new JSONArray(existingMandatoryField));
				messageObject.put("display_message",LifeCycleUtil.getI18NedMessage("admin.lifecycle.during.optional.fields.mandatory"));
				messageObject.put("values",new JSONArray().put(valObj));
				Message msg=new Message(MessageType.FAILED, 20005,messageObject,"transitions.during.optional_fields");
			  em.addMessageObj(msg);
			}
		}
	}	
	
	/**
	 * This method is used to validate the before rule of a particular transition  
	 * 
	 * @param transBean - the transition bean which is under validation
	 * @param em - the entity message to which the validation errors are added
	 * @throws Exception
	 */
	protected void validateBeforeRule(TransitionBean transBean, EntityMessages em) throws Exception 
	{
		WFRuleBean beforeRule = transBean.getBeforeRule();
		if(beforeRule != null) 
		{
			JSONArray ruleCriteria = beforeRule.getCriteria();
			//Verify rule criteria
			if(ruleCriteria != null && ruleCriteria.length() > 0)
			{
		
				LifeCycleTransientObject tranObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
				JSONObject metainfo = tranObj.getMetainfo();
				
				JSONObject criteriaMeta = metainfo.getJSONObject("during").optJSONObject("rule_criteria");
				validateRuleCriteria(transBean,"before",beforeRule,criteriaMeta, em);
			}
			
			/**
			 * Check if any actions are present
			 */
			if(beforeRule.getActions() != null && beforeRule.getActions().length() > 0)
			{
				JSONObject msgObj = new JSONObject();
				JSONObject valObj=getTransitionAndRuleDetailsForError(transBean, beforeRule, "transition", "before_rule");
				msgObj.put("values",new JSONArray().put(valObj));
				msgObj.put("display_message", "Actions are not allowed for before rule.");
				em.addMessageObj(new Message(MessageType.FAILED, 4011, msgObj, "transitions.before.before_rule.actions"));
			}
			
		}
	}
	
	
	
	/**
	 * This method is used to validate the during rules of a particular transition.
	 * <br>
	 * <br>... rule name, duplicates not present 
	 * <br>... rule criterias 
	 * <br>... rule actions 
	 * <br>
	 * 
	 * @param transBean - the transition bean which is under validation
	 * @param em - the entity message to which the validation errors are added
	 * @throws Exception
	 */
	protected void validateDuringRules(TransitionBean transBean,EntityMessages em) throws Exception
	{
		JSONArray duringRules = transBean.getDuringRules();
		// The limit is read from global config on each call, and a non-numeric value makes
		// parseInt throw. Going over the limit is reported, but every rule is still validated.
		String max_count_rules = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Rule_Limitation_In_RLC", "Rule_Count_For_Before_during_After");
	 	Integer max_count = Integer.parseInt(max_count_rules);
		
		if(duringRules != null)  
		{
			if(duringRules.length() > max_count)
			{
				JSONObject messageObject=new JSONObject();
				JSONObject valObj=getTransitionAndRuleDetailsForError(transBean, null, "transition", "during_rules" );
				messageObject.put("values",new JSONArray().put(valObj));
				messageObject.put("display_message",LifeCycleUtil.getI18NedMessage("api.max.limit.exceeded", new Integer[]{max_count}, APIContext.getAPIRequest().userId));
				Message msg=new Message(MessageType.FAILED, 10001, messageObject, "transitions.during.during_rules");
				
				em.addMessageObj(msg);
			}
			
			ArrayList<JSONObject> rulesWithoutCriteria = new ArrayList<JSONObject>();
			HashSet<String> ruleNamesSet = new HashSet<String>();
			
			//Processing all during rules one by one
			for(int i =0; i < duringRules.length(); i++)
			{
				WFRuleBean duringRule = (WFRuleBean)duringRules.get(i);
				
				
				//Validating rule names, ignore case compare
				String ruleName = duringRule.getRuleName();
				// Rule names are compared in lower case, so "Close" and "close" count as
				// duplicates.
				if(ruleNamesSet.contains(ruleName.toLowerCase())) 
				{
					JSONObject messageObject=new JSONObject();
					JSONArray valuesArray=new JSONArray();
					JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, duringRule, "transition", "during_rules");
					valuesArray.put(valObj);
					messageObject.put("value", ruleName);
					messageObject.put("display_message","Rule name already exists");
					em.addMessageObj(new Message(MessageType.FAILED, 20003, messageObject, "transitions.during.during_rules.name"));
					
				} 
				else 
				{
					ruleNamesSet.add(ruleName.toLowerCase());
				}
				
				JSONArray ruleCriteria = duringRule.getCriteria();
				//Verify rule criteria
				if(ruleCriteria != null && ruleCriteria.length() != 0) 
				{
					
				
					LifeCycleTransientObject tranObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
					JSONObject metainfo = tranObj.getMetainfo();
					// When the during meta is absent, criteria checks are skipped for this rule.
					if(metainfo !=null && metainfo.optJSONObject("during")!=null)
					{
						JSONObject criteriaMeta=metainfo.getJSONObject("during").optJSONObject("rule_criteria");
						validateRuleCriteria(transBean,"during",duringRule,criteriaMeta,em);
					}
				}
				else
				{
					// Rules without criteria are collected, because a transition may have at most
					// one of them. A rule with neither id nor key is recorded as an empty object.
					JSONObject obj = new JSONObject();
					//Identifies the rule with its id or key, along with its name.
					if(duringRule.getId() != null)
					{
						obj.put("id", duringRule.getId());
						obj.put("name", duringRule.getRuleName());
					} 
					else if(duringRule.getKey() != null)
					{
						obj.put("key", duringRule.getKey());
						obj.put("name", duringRule.getRuleName());
					}
					rulesWithoutCriteria.add(obj);
				}
				//Verify rule action
				validateDuringRuleActions(transBean, duringRule, em);
				
			}
			//Multiple rules with no criteria in a transition is not allowed
			if(rulesWithoutCriteria.size() > 1)
			{
				JSONObject messageObject = new JSONObject();
				JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, null, "transition", "during_rules");
				valObj.put("during_rules", new JSONArray(rulesWithoutCriteria));
				messageObject.put("values", new JSONArray().put(valObj));
				messageObject.put("display_message", LifeCycleUtil.getI18NedMessage("rlc.criteria_less"));
				em.addMessageObj(new Message(MessageType.FAILED, 4001, messageObject, "transitions.during.during_rules"));
			}
		}
	}
	
	/**
	 * This method is used to validate the during rule actions of a particular during rule.
	 * <br>
	 * <br>... action type is valid
	 * <br>... actions provided are valid
	 * <br>... negate action is used properly
	 * <br>
	 * 
	 * @param transBean - the transition bean
	 * @param duringRule - the during rule 
	 * @param em - the entity message to which the validation errors are added
	 * @throws Exception
	 */
	protected void validateDuringRuleActions(TransitionBean transBean, WFRuleBean duringRule, EntityMessages em) throws Exception
	{
		int scriptActionCount = 0;
		int negateActionCount = 0;
		
		LifeCycleTransientObject tranObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
		JSONObject metainfo = tranObj.getMetainfo();
		
		JSONObject ruleActionMeta = metainfo.getJSONObject("during").optJSONObject("rule_action");
		JSONArray duringRuleActions = duringRule.getActions();
		if(duringRuleActions!=null && duringRuleActions.length()>0)
		{
			for(int j=0;j<duringRuleActions.length();j++)
			{
				WFRuleActionBean duringRuleAction =  (WFRuleActionBean)duringRuleActions.get(j);
				WFActionBean duringAction = duringRuleAction.getAction();
				// An action without a type is skipped without any message.
				if(duringAction.getActionType()!=null)
				{
					String actionType = duringAction.getActionType();
					// The allowed types are the keys of the during rule_action meta. Only script
					// and negate get their properties checked further.
					if(ruleActionMeta.keySet().contains(actionType)) 
					{
						/**
						 * Validating the properties given for each type of action available 
						 */
						 if("script".equals(actionType))
						{
							scriptActionCount++;
							// An empty command counts as missing.
							if(duringAction.getScriptActionCommand() == null || "".equals(duringAction.getScriptActionCommand())) //Check for missing property
							{
								JSONObject messageObject=new JSONObject();
								JSONObject valObj= getTransitionAndRuleDetailsForError(transBean, duringRule, "transition", "during_rules");
								messageObject.put("values",new JSONArray().put(valObj));
								messageObject.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.value.not.specified"));
								em.addMessageObj(new Message(MessageType.FAILED, 4012, messageObject, "transitions.during.during_rules.actions.action.script_action.script_command"));
							}
						} 
						 else if("negate".equals(actionType))
						{
							negateActionCount++;
							String negateAction = duringAction.getNegateActionReason();
							if(negateAction == null || "".equals(negateAction)) //Check for missing property
							{
								JSONObject messageObject=new JSONObject();
								JSONObject valObj= getTransitionAndRuleDetailsForError(transBean, duringRule, "transition", "during_rules");
								messageObject.put("values",new JSONArray().put(valObj));
								messageObject.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.value.not.specified"));
								em.addMessageObj(new Message(MessageType.FAILED, 4012, messageObject, "transitions.during.during_rules.actions.action.negate_action.reason"));
							}
						}
						
					} 
					else
					{
						JSONObject msgObj = new JSONObject();
						JSONObject valObj=getTransitionAndRuleDetailsForError(transBean,duringRule,"transition","during_rules");
						valObj.put("type",actionType);
						msgObj.put("values",new JSONArray().put(valObj));
						msgObj.put("display_message",LifeCycleUtil.getI18NedMessage("admin.lifecycle.invalid.value.specified"));
						em.addMessageObj(new Message(MessageType.FAILED, 4001, msgObj,"transitions.during.during_rules.actions.action.type"));
					}
					
				}
				
				
			}
		}
		else
		{
			JSONObject messageObject=new JSONObject();
			JSONObject valObj= getTransitionAndRuleDetailsForError(transBean, duringRule, "transition", "during_rules");
			messageObject.put("values",new JSONArray().put(valObj));
			messageObject.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.value.not.specified"));
			em.addMessageObj(new Message(MessageType.FAILED, 4012, messageObject, "transitions.during.during_rules.actions"));	
		}
		/**
		 * While adding multiple script actions to a during rule, an error message is added
		 */
		if(scriptActionCount > 1) 
		{
			JSONObject msgObj = new JSONObject();
			JSONObject valObj=getTransitionAndRuleDetailsForError(transBean,duringRule,"transition","during_rules" );
			msgObj.put("values",new JSONArray().put(valObj));
			msgObj.put("display_message",LifeCycleUtil.getI18NedMessage("api.max.limit.exceeded",new Long[]{1l},APIContext.getAPIRequest().userId));
			em.addMessageObj(new Message(MessageType.FAILED, 10001, msgObj, "transitions.during.during_rules.actions.action.script_action"));
		}
		/**
		 * Only single negate actions can be added to a during rule
		 */
		if(negateActionCount > 1) 
		{
			JSONObject msgObj = new JSONObject();
			JSONObject valObj=getTransitionAndRuleDetailsForError(transBean,duringRule,"transition","during_rules" );
			msgObj.put("values",new JSONArray().put(valObj));
			msgObj.put("display_message",LifeCycleUtil.getI18NedMessage("api.max.limit.exceeded",new Long[]{1l},APIContext.getAPIRequest().userId));
			em.addMessageObj(new Message(MessageType.FAILED, 10001,msgObj, "transitions.during.during_rules.actions.action.negate_action"));
		}
		/**
		 * Negate actions cannot be combined with script actions
		 */
		if(negateActionCount > 0 && scriptActionCount > 0)
		{
			JSONObject msgObj=new JSONObject();
			JSONObject valObj=getTransitionAndRuleDetailsForError(transBean,duringRule,"transition","during_rules");
			msgObj.put("values",new JSONArray().put(valObj));
			msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("sdp.admin.rule.setaction.negate.selecterror"));
			em.addMessageObj(new Message(MessageType.FAILED, 20010, msgObj, "transitions.during.during_rules.actions"));
		}
	}
	
	/**
	 * This method is used to validate the after rules of a particular transition.
	 * <br>
	 * <br>... rule name, duplicates not present 
	 * <br>... rule criterias 
	 * <br>... rule actions 
	 * <br>	 
	 * 
	 * @param transBean - the transition bean
	 * @param em - the entity message to which the validation errors are added
	 * @throws Exception
	 */
	protected void validateAfterRules(TransitionBean transBean, EntityMessages em) throws Exception
	{
		JSONArray afterRules = transBean.getAfterRules();
		String max_count_rules = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Rule_Limitation_In_RLC", "Rule_Count_For_Before_during_After");
	 	Integer max_count = Integer.parseInt(max_count_rules);
		if(afterRules !=null)
		{
			if(afterRules.length()>max_count)
			{
				JSONObject msgObj = new JSONObject();
				JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, null, "transition", "after_rules" );
				msgObj.put("values",new JSONArray().put(valObj));
				msgObj.put("display_message",LifeCycleUtil.getI18NedMessage("api.max.limit.exceeded",new Integer[]{max_count},APIContext.getAPIRequest().userId));
				
				Message msg=new Message(MessageType.FAILED, 10001, msgObj,"transitions.after.after_rules");
				em.addMessageObj(msg);
			}
			
			ArrayList<JSONObject> rulesWithoutCriteria = new ArrayList<JSONObject>();
			HashSet<String> ruleNamesSet = new HashSet<String>();
			
			for(int i =0; i < afterRules.length(); i++)
			{
				WFRuleBean afterRule = (WFRuleBean)afterRules.get(i);
				
				String ruleName = afterRule.getRuleName();
				//Validating rule names, Duplicate rule names are not allowed in a transition
				if(ruleNamesSet.contains(ruleName)) 
				{
					JSONObject msgObj=new JSONObject();
					JSONArray valuesArray = new JSONArray();
					JSONObject valObj=getTransitionAndRuleDetailsForError(transBean, afterRule, "transition", "after_rules");
					valuesArray.put(valObj);
					msgObj.put("values",valuesArray);
					msgObj.put("display_message","Rule name already exists");
					em.addMessageObj(new Message(MessageType.FAILED,20003, msgObj, "transitions.after.after_rules.name"));
				} 
				else 
				{
					ruleNamesSet.add(ruleName);
				}
				
				JSONArray ruleCriteria = afterRule.getCriteria();
				//Verify rule criteria
				if(ruleCriteria != null && ruleCriteria.length() != 0) 
				{
					LifeCycleTransientObject tranObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
					JSONObject metainfo = tranObj.getMetainfo();
					
					// The after meta must contain an "after" section, or getJSONObject throws.
					JSONObject criteriaMeta = metainfo.getJSONObject("after").optJSONObject("rule_criteria");
					validateRuleCriteria(transBean,"after",afterRule,criteriaMeta, em);
					
				}
				else
				{
					JSONObject obj = new JSONObject();
					//Identifies the rule with its id or key, along with its name.
					if(afterRule.getId() != null)
					{
						obj.put("id", afterRule.getId());
						obj.put("name", afterRule.getRuleName());
					} 
					else if(afterRule.getKey() != null)
					{
						obj.put("key", afterRule.getKey());
						obj.put("name", afterRule.getRuleName());
					}
					rulesWithoutCriteria.add(obj);
				}
				//Verify rule action
				validateAfterRuleActions(transBean, afterRule, em);
			}
			//Multiple rules with no criteria in a transition is not allowed
			if(rulesWithoutCriteria.size()>1)
			{
				JSONObject msgObj = new JSONObject();
				JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, null, "transition", "after_rules");
				valObj.put("after_rules", new JSONArray(rulesWithoutCriteria));
				msgObj.put("values", new JSONArray().put(valObj));
				msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("rlc.criteria_less"));
				em.addMessageObj(new Message(MessageType.FAILED, 4001, msgObj, "transitions.after.after_rules"));
			}
		}
		
	}
	
	/**
	 * This method is used to validate the after rule actions of a particular after rule.
	 * <br>
	 * <br>... action type is valid
	 * <br>... actions provided are valid
	 * <br>... notification action recipients are valid
	 * <br>
	 * 
	 * @param transBean - the transition bean
	 * @param afterRule - the after rule 
	 * @param em - the entity message to which the validation errors are added
	 * @throws Exception
	 */
	protected void validateAfterRuleActions(TransitionBean transBean, WFRuleBean afterRule, EntityMessages em) throws Exception
	{
		int scriptActionCount = 0;
		int notificationActionCount = 0;
		
		LifeCycleTransientObject tranObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
		JSONObject metainfo = tranObj.getMetainfo();
		
		JSONObject ruleActionMeta = metainfo.getJSONObject("after").optJSONObject("rule_action");
		JSONArray afterRuleActions = afterRule.getActions();
		if(afterRuleActions != null && afterRuleActions.length() > 0)
		{
			for(int j = 0;j < afterRuleActions.length(); j++)
			{
				WFRuleActionBean afterRuleAction =  (WFRuleActionBean)afterRuleActions.get(j);
				WFActionBean afterAction = afterRuleAction.getAction();
				
				if(afterAction.getActionType() != null)
				{
					String actionType = afterAction.getActionType();
					if(ruleActionMeta.keySet().contains(actionType)) 
					{
						
						if("script".equals(actionType))
						{
							scriptActionCount++;
							if(afterAction.getScriptActionCommand() == null || "".equals(afterAction.getScriptActionCommand())) //Check for missing property
							{
								JSONObject msgObj = new JSONObject();
								JSONObject valObj=getTransitionAndRuleDetailsForError(transBean,afterRule,"transition","after_rules" );
								msgObj.put("values",new JSONArray().put(valObj));
								msgObj.put("display_message",LifeCycleUtil.getI18NedMessage("admin.lifecycle.value.not.specified"));
								em.addMessageObj(new Message(MessageType.FAILED, 4012, msgObj, "transitions.after.after_rules.actions.action.script_action.script_command"));
							}
						} 
						else if("notification".equals(actionType))
						{
							notificationActionCount++;
						
							WFNotificationBean notificationAction = afterAction.getNotificationAction();
							/**
							 * Checking whether recipients are added to the notification or not
							 */
							if(notificationAction != null) { //Check for missing property
								// The TO count adds org roles, users and placeholders. Example: 2
								// roles + 3 users + 0 placeholders = 5, which is compared against
								// Users_Count_Per_Notification.
								JSONObject notifyTOJSON = notificationAction.getNotifyTo();
								Boolean isTOEmailPresent = false;
								if(notifyTOJSON != null) 
								{
									JSONArray toOrgRolesArr = notificationAction.getTOOrgRoles();
									JSONArray toUserArr = notificationAction.getTOUsers();
									JSONArray toPlaceHolderArr = notificationAction.getTOPlaceholders();
									int totalTOEmailCount = 0;
									if(toOrgRolesArr != null)
									{
										totalTOEmailCount = toOrgRolesArr.length();
									}
									if(toUserArr != null)
									{
										totalTOEmailCount += toUserArr.length();
									}
									if(toPlaceHolderArr != null)
									{
										totalTOEmailCount += toPlaceHolderArr.length();
									}
									
									if(totalTOEmailCount > 0)
									{
										isTOEmailPresent = true;
									}
									//Verifying the limit of recipients added to the notification
									String max_count_to_str = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Rule_Notification_Limitation", "Users_Count_Per_Notification");
								 	Integer max_count_to = Integer.parseInt(max_count_to_str);
									if(totalTOEmailCount > max_count_to)
									{
										JSONObject msgObj = new JSONObject();
										JSONObject valObj=getTransitionAndRuleDetailsForError(transBean,afterRule,"transition","after_rules" );
										msgObj.put("values",new JSONArray().put(valObj));
										msgObj.put("display_message",LifeCycleUtil.getI18NedMessage("api.max.limit.exceeded",new Integer[]{max_count_to},APIContext.getAPIRequest().userId));
										em.addMessageObj(new Message(MessageType.FAILED, 10001, msgObj,"transitions.after.after_rules.actions.action.notification_action.notify_to"));
									}
								}
								
								// A notification needs at least one TO recipient. Having CC
								// recipients alone does not satisfy this.
								if(!isTOEmailPresent)
								{
									JSONObject msgObj = new JSONObject();
									JSONObject valObj = getTransitionAndRuleDetailsForError(transBean,afterRule,"transition","after_rules" );
									
									valObj.put("action", new JSONObject().put("notification_template", notificationAction.getNotificationTemplate()));
									msgObj.put("values", new JSONArray().put(valObj));
									msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("common.select.users.msg"));
									
									em.addMessageObj(new Message(MessageType.FAILED, 4012, msgObj, 
											"transitions.after.after_rules.actions.action.notification_action.notify_to"));
								
								}
								
								// CC recipients are counted the same way as TO and checked against
								// the same config limit.
								JSONObject notifyCCJSON = notificationAction.getNotifyCC();
								
								if(notifyCCJSON != null) 
								{
									JSONArray ccOrgRolesArr = notificationAction.getCCOrgRoles();
									JSONArray ccUserArr = notificationAction.getCCUsers();
									JSONArray ccPlaceHolderArr = notificationAction.getCCPlaceholders();
									int totalCCEmailCount = 0;
									if(ccOrgRolesArr != null)
									{
										totalCCEmailCount += ccOrgRolesArr.length();
									}
									if(ccUserArr != null)
									{
										totalCCEmailCount += ccUserArr.length();
									}
									if(ccPlaceHolderArr != null)
									{
										totalCCEmailCount += ccPlaceHolderArr.length();
									}
									
									String max_count_cc_str = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Rule_Notification_Limitation", "Users_Count_Per_Notification");
								 	Integer max_count_cc = Integer.parseInt(max_count_cc_str);
									if(totalCCEmailCount > max_count_cc)
									{
										JSONObject msgObj = new JSONObject();
										JSONObject valObj=getTransitionAndRuleDetailsForError(transBean,afterRule,"transition","after_rules" );
										msgObj.put("display_message",LifeCycleUtil.getI18NedMessage("api.max.limit.exceeded",new Integer[]{max_count_cc},APIContext.getAPIRequest().userId));
										em.addMessageObj(new Message(MessageType.FAILED,10001, msgObj, "transitions.after.after_rules.actions.action.notification_action.notify_cc"));
									}
								}
								
								// Beyond the counts, each user, role and placeholder is looked up
								// to confirm it exists.
								validateNotificationRecipients(transBean,afterRule,notificationAction,em);
								
								// The template is checked only when it is given with an id.
								if(notificationAction.getNotificationTemplate() != null && notificationAction.getNotificationTemplate().has("id")) 
								{
									DataObject tempDO = NotificationFactory.getInstance().getNotificationDetails(notificationAction.getNotificationTemplate().getLong("id"));
									// No details for that id means the template is reported as
									// invalid.
									if(tempDO == null) 
									{
										JSONObject msgObj = new JSONObject();
										JSONObject valObj=getTransitionAndRuleDetailsForError(transBean,afterRule,"transition","after_rules" );
										valObj.put("notification_template", notificationAction.getNotificationTemplate());
										msgObj.put("values",new JSONArray().put(valObj));
										msgObj.put("display_message",LifeCycleUtil.getI18NedMessage("admin.lifecycle.invalid.value.specified"));
										
										em.addMessageObj(new Message(MessageType.FAILED, 4001, msgObj, "transitions.after.after_rules.actions.action.notification_action.notification_template"));
									}
								}
								
							}
							else //Missing notification property
							{
								JSONObject msgObj = new JSONObject();
								JSONObject valObj=getTransitionAndRuleDetailsForError(transBean,afterRule,"transition","after_rules" );
								msgObj.put("values",new JSONArray().put(valObj));
								msgObj.put("display_message",LifeCycleUtil.getI18NedMessage("admin.lifecycle.value.not.specified"));
								em.addMessageObj(new Message(MessageType.FAILED, 4012, msgObj, "transitions.after.after_rules.actions.action.notification_action"));
							}
						}
					
					} 
					else
					{
						JSONObject msgObj=new JSONObject();
						JSONObject valObj= getTransitionAndRuleDetailsForError(transBean,afterRule,"transition","after_rules" );
						valObj.put("type",actionType);
						msgObj.put("values",new JSONArray().put(valObj));
						msgObj.put("display_message",LifeCycleUtil.getI18NedMessage("admin.lifecycle.invalid.value.specified"));
						em.addMessageObj(new Message(MessageType.FAILED,4001 , msgObj, "transitions.after.after_rules.actions.action.type"));
					}
					
				}
								
			}
		} 
		//Rule actions are non existent in a rule,always atleast one action is needed 
		else 
		{
			// An after rule must have at least one action.
			JSONObject msgObj = new JSONObject();
			JSONObject valObj=getTransitionAndRuleDetailsForError(transBean,afterRule,"transition","after_rules" );
			msgObj.put("values",new JSONArray().put(valObj));
			msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.value.not.specified"));
			em.addMessageObj(new Message(MessageType.FAILED,4012 , msgObj, "transitions.after.after_rules.actions"));
		}
		/**
		 * Multiple Script actions cannot be added to the after rules
		 */
		if(scriptActionCount > 1) 
		{
			JSONObject msgObj = new JSONObject();
			JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, afterRule, "transition", "after_rules");
			msgObj.put("values",new JSONArray().put(valObj));
			msgObj.put("display_message",LifeCycleUtil.getI18NedMessage("api.max.limit.exceeded",new Long[]{1l},APIContext.getAPIRequest().userId));
			em.addMessageObj(new Message(MessageType.FAILED, 10001, msgObj,"transitions.after.after_rules.actions.action.script_action"));
		}
		/**
		 * Verifying the limit of notifications related after rule action
		 */		
		String max_count_notify_str = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Rule_Notification_Limitation","Users_Count_Per_Notification");
	 	Integer max_count_notify = Integer.parseInt(max_count_notify_str);
	 	
		if(notificationActionCount>max_count_notify)
		{
			JSONObject msgObj = new JSONObject();
			JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, afterRule, "transition", "after_rules" );
			msgObj.put("values",new JSONArray().put(valObj));
			
			msgObj.put("display_message",LifeCycleUtil.getI18NedMessage("api.max.limit.exceeded",new Integer[]{max_count_notify},APIContext.getAPIRequest().userId));
			em.addMessageObj(new Message(MessageType.FAILED, 10001, msgObj,"transitions.after.after_rules.actions.action.notification_action"));
		}
	}
	
	/**
	 * This method is used to validate the rule criteria of a particular rule.
	 * <br>
	 * <br>... field is valid
	 * <br>... values provided are valid
	 * <br>
	 * 
	 * @param transBean - the transition bean
	 * @param criteriaField - the criteria field in use
	 * @param ruleBean - the rule bean
	 * @param criteriaMeta - the criteria field values and its validation
	 * @param em - the entity message to which the validation errors are added
	 * @throws Exception
	 */
	protected void validateRuleCriteria(TransitionBean transBean, String criteriaField, WFRuleBean ruleBean, JSONObject criteriaMeta, EntityMessages em) throws Exception
	{
		if(criteriaMeta != null && ruleBean.getCriteria() != null)
		{
			JSONArray criteria = ruleBean.getCriteria();
			LifeCycleUtil.getModifiedCriteria(criteria);
			// This path prefixes every criteria error. An unrecognised criteriaField leaves it
			// empty.
			String criteriaUsedIn = "";
			if(criteriaField.equals("before"))
			{
				criteriaUsedIn="transitions.before.before_rule.criteria";
			}
			else if(criteriaField.equals("during"))
			{
				criteriaUsedIn="transitions.during.during_rules.criteria";
			}
			else if(criteriaField.equals("after"))
			{
				criteriaUsedIn="transitions.after.after_rules.criteria";
			}
			for(int i =0; i< criteria.length(); i++)
			{
				JSONObject obj = criteria.getJSONObject(i);
				// Every criterion must carry a string "field", or getString throws.
				String field = obj.getString("field");
				/*
				 * Check for the Approval Status field
				 * in Start node criterion 
				 * */
				if(field.equalsIgnoreCase("approval_status") && transBean.getSourceNodeEntityID().equals(LifeCycleUtil.getStartNode().getLong("entity_id")))
				{
					JSONObject msgObj = new JSONObject();
					JSONObject valObj=getTransitionAndRuleDetailsForError(transBean,ruleBean,"transition",criteriaField+"_"+"rules" );
					msgObj.put("values",new JSONArray().put(valObj));
					msgObj.put("display_message",LifeCycleUtil.getI18NedMessage("admin.lifecycle.start.approval_status.not.allowed"));
					em.addMessageObj(new Message(MessageType.FAILED,4001 , msgObj, criteriaUsedIn + '.' + "field"));
					
				}
				else if(isValidField(field, criteriaMeta))
				{
					String fieldType = "";
					// UDF fields arrive as "prefix.name" and only the part after the dot is kept.
					// Example: "udf_fields.udf_pick_5" becomes "udf_pick_5". fieldType stays empty
					// for UDFs, so only pick-list UDFs get their values checked.
					if(field.startsWith("udf_"))
					{
						String[] fnames = field.split("\\.");
						field = fnames[1];
					}
					else
					{
						fieldType = criteriaMeta.getJSONObject(field).getString("type");
					}
					// Value checks apply only to lookup fields and UDF pick lists. Other valid
					// fields are accepted once the field itself passes.
					if("lookup".equals(fieldType) || field.startsWith("udf_pick_")) 
					{
						/**
						 * Verifying the values provided for the field
						 */
						if(field.equalsIgnoreCase("approval_status")){}
						else
						{
							LifeCycleTransientObject transObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
							JSONObject allowedValues = transObj.getAllowedValues();
							
							// Allowed values are keyed by the plain field name, for example
							// "udf_pick_5". A field missing from them is reported as failed.
							if(allowedValues != null && allowedValues.has(field))
							{
								// validateFieldValues rewrites valid entries of the criterion's
								// values in place.
								ArrayList invalidValues = validateFieldValues(field, obj.getJSONArray("values"), allowedValues.getJSONArray(field));

								if(invalidValues.size()>0)
								{
									JSONObject msgObj = new JSONObject();
									JSONObject valObj=getTransitionAndRuleDetailsForError(transBean,ruleBean,"transition",criteriaField+"_"+"rules" );
									if(field.startsWith("udf_pick_"))
									{
										// In errors, UDF pick fields get their "udf_fields."
										// prefix back.
										valObj.put("field", "udf_fields."+ field);
									}
									else {
										valObj.put("field", field);
									}
									valObj.put("values",new JSONArray(invalidValues));
									msgObj.put("values",new JSONArray().put(valObj));
									msgObj.put("display_message",LifeCycleUtil.getI18NedMessage("admin.lifecycle.invalid.value.specified"));
									em.addMessageObj(new Message(MessageType.FAILED, 20011, msgObj,criteriaUsedIn +'.'+ "values"));
								}
							}
							else
							{
								JSONObject msgObj = new JSONObject();
								JSONObject valObj=getTransitionAndRuleDetailsForError(transBean,ruleBean,"transition",criteriaField+"_"+"rules" );
								if(field.startsWith("udf_pick_"))
								{
									valObj.put("field", "udf_fields."+ field);
								}
								else {
									valObj.put("field", field);
								}
								msgObj.put("values",new JSONArray().put(valObj));
								msgObj.put("display_message","Field validation failed");
								em.addMessageObj(new Message(MessageType.FAILED, 4001, msgObj,criteriaUsedIn +'.'+ "values"));
							}
						}
					}
				}
				else
				{
					JSONObject msgObj = new JSONObject();
					JSONObject valObj=getTransitionAndRuleDetailsForError(transBean,ruleBean,"transition",criteriaField+"_"+"rules" );
					valObj.put("field", field);
					msgObj.put("values",new JSONArray().put(valObj));
					msgObj.put("display_message",LifeCycleUtil.getI18NedMessage("sdp.api.invalid.fields"));
					em.addMessageObj(new Message(MessageType.FAILED,20011 , msgObj, criteriaUsedIn + '.' + "field"));
				}
			}
		}
		
	}
	
	/**
	 * This method is used to validate the template associations of the life cycle.
	 * <br>
	 * <br>... duplicates are not present in the association
	 * <br>... the templates have identifiers
	 * <br>... the templates are not associated with another life cycle
	 * <br>
	 * 
	 * @param lifeCycleGraph - the lifecycle graph
	 * @param lcBean - the life cycle bean
	 * @param em - the entity message to which the validation errors are added
	 * @throws Exception
	 */
	protected void validateTemplateAssociations(LifeCycleGraph lifeCycleGraph, LifeCycleBean lcBean, EntityMessages em) throws Exception
	{
		JSONArray templateAssociations = lcBean.getTemplateAssociation();
		if(templateAssociations != null && templateAssociations.length() != 0) 
		{
			// Duplicate templates by id are removed from the bean's array in place, keeping the
			// first.
			LifeCycleValidationUtil.removeDuplicatesInJSONArray(templateAssociations, "id");
			ArrayList<JSONObject> invalidTemplates = new ArrayList<JSONObject>();
			// JSONObject does not override equals, so each template object is its own key. Report
			// order follows HashMap iteration.
			HashMap<JSONObject,JSONObject> templatesWithLC = new HashMap<JSONObject, JSONObject>();
			for(int i=0;i<templateAssociations.length();i++)
			{
				// optJSONObject gives null for entries that are not objects, and those end up in
				// invalidTemplates as null.
				JSONObject templateJSON = templateAssociations.optJSONObject(i);
				if(templateJSON != null && templateJSON.has("id")) 
				{
					Long templateID = templateJSON.getLong("id");
					Long associatedLC = LifeCycleUtil.getInstance(lcBean.getLifeCycleModule()).getLifeCycleForTemplate(templateID);
					// A template already bound to a different life cycle is reported. One bound to
					// this same life cycle passes.
					if(associatedLC != null && !associatedLC.equals(lcBean.getLifeCycleID()))
					{
						JSONObject lifecycleObj = new JSONObject();
						lifecycleObj.put("id", associatedLC);
						lifecycleObj.put("name", LifeCycleUtil.getInstance(lcBean.getLifeCycleModule()).getLifeCycleNames(new Long[]{associatedLC}).get(associatedLC));
						templatesWithLC.put(templateJSON, lifecycleObj);
					}
				}
				else
				{
					invalidTemplates.add(templateJSON);
				}
			}
			if(templatesWithLC.size()>0)
			{
				
				JSONObject messageObj=new JSONObject();
				JSONArray valueArray=new JSONArray();
				Iterator valItr = templatesWithLC.keySet().iterator();
					
				String associationFieldName=LifeCycleUtil.getInstance(lcBean.getLifeCycleModule()).getTemplateAssociationField().getName();
				while(valItr.hasNext())
				{
					JSONObject valObj = new JSONObject();
					JSONObject tempObj = (JSONObject) valItr.next();
					valObj.put("template", tempObj);
					valObj.put("lifecycle", templatesWithLC.get(tempObj));
					valueArray.put(valObj);
				}
				
				messageObj.put("values",valueArray);
				messageObj.put("display_message",LifeCycleUtil.getI18NedMessage("admin.lifecycle.templates.already.published"));
				em.addMessageObj(new Message(MessageType.FAILED, 20002, messageObj, associationFieldName));
			}
			
			if(invalidTemplates.size()>0)
			{
				String associationFieldName=LifeCycleUtil.getInstance(lcBean.getLifeCycleModule()).getTemplateAssociationField().getName();
				JSONObject messageObj = new JSONObject();
				JSONObject valObj = new JSONObject();
				valObj.put(associationFieldName,new JSONArray(invalidTemplates));
				messageObj.put("values",new JSONArray().put(valObj));
				messageObj.put("display_message",LifeCycleUtil.getI18NedMessage("admin.lifecycle.invalid.value.specified"));
				em.addMessageObj(new Message(MessageType.FAILED,4001, messageObj, associationFieldName));
			}
		}
		else
		{
			// A life cycle with no template association fails the whole validation.
			JSONObject messageObj = new JSONObject();
			messageObj.put("display_message",LifeCycleUtil.getI18NedMessage("admin.lifecycle.value.not.specified"));
			throw new SDPAPIException(4012,LifeCycleUtil.getInstance(lcBean.getLifeCycleModule()).getTemplateAssociationField().getName(), messageObj);
		}
	
	}
	
	/**
	 * This method is used to validate the overall life cycle structure, which is used to find the existence of detached
	 * nodes which are not having a path to the end node, and also to find the possibility of any loops in the structure of the life cycle.
	 * <br>
	 * 
	 * @param lifeCycleGraph - the life cycle graph of the life cycle
	 * @param lifeCycleBean - the life cycle bean
	 * @param em - the entity message to which the validation errors are added
	 * @throws Exception
	 */
	protected void validateGraph(LifeCycleGraph lifeCycleGraph, LifeCycleBean lifeCycleBean, EntityMessages em) throws Exception
	{
		// Holds the nodes lying on at least one path found from Start to End. Whenever End is
		// reached, every node on the stack at that moment is added.
		HashSet<Long> validNodeEntityIDSet = new HashSet<Long>();
		// Holds the nodes whose exploration has finished because they were popped. End is never
		// added, so a second branch that reaches End is still recorded as a path.
		HashSet<Long> visitedNodeEntityIDSet = new HashSet<Long>();
		
		// The stack is the current path from Start, with Start at the bottom. A node may appear on
		// it twice after a loop is detected.
		Stack<Long> currentStack = new Stack<Long>();
				
		currentStack.push(LifeCycleUtil.getStartNode().getLong("entity_id")); // Starts with start node 
		
		// The walk ends when the stack empties or the path passes 300 entries. Nodes still on the
		// stack at that point are never popped into the visited set, so they are later reported as
		// detached.
		while(!currentStack.isEmpty() && currentStack.size() <= 300){ // Limiting to search depth to 300 nodes from start node 
		
		// The node is peeked rather than popped so it stays on the path while its outgoing edges
		// are tried. It is popped only when no edge is left to push.
		Long currentNodeEntityID = currentStack.peek();
		// A node that was already popped once is dropped without re-exploring it, because its
		// result was recorded the first time.
		if(!visitedNodeEntityIDSet.contains(currentNodeEntityID) ) {
			// When current node is an end node, all elements in the currentStack forms a path & it's added to validNodeEntityIDSet
			if(currentNodeEntityID.equals(LifeCycleUtil.getEndNode().getLong("entity_id"))) {
				ListIterator<Long> currentStackIter = currentStack.listIterator();
				while(currentStackIter.hasNext()) {
					Long nodeEntityID = currentStackIter.next();
					if(!validNodeEntityIDSet.contains(nodeEntityID)) {
						validNodeEntityIDSet.add(nodeEntityID);
					}
				}
			} 
			else {
				// The walk consumes edges straight out of targetNodeEntityMap, so the graph's
				// adjacency lists are shortened as nodes are explored. That is why validateGraph
				// runs last, after every check that reads those lists.
				LinkedList<Long> outGoingEntityIdsList = lifeCycleGraph.targetNodeEntityMap.get(currentNodeEntityID); // Outgoing edges of the current element
				
				if(outGoingEntityIdsList != null && !outGoingEntityIdsList.isEmpty()) {
					Boolean continueMainLoop = false;
					while(!outGoingEntityIdsList.isEmpty()){
						Long targetNodeEntityID = null;
						
						//End node is taken first when present
						//Otherwise fetches a destination node which is not already in the stack
						if(!outGoingEntityIdsList.contains(LifeCycleUtil.getEndNode().getLong("entity_id"))) {
							
							//Loop stops if targetNodeEntityID is valid and node not already in stack
							for(int i =0; i < outGoingEntityIdsList.size(); i++ ) {
								targetNodeEntityID = outGoingEntityIdsList.get(i);
								if(!currentStack.contains(targetNodeEntityID)) {
									break;
								}
							}
							// targetNodeEntityID is a Long, so this calls
							// LinkedList.remove(Object) and removes the entry by value, not by
							// index.
							outGoingEntityIdsList.remove(targetNodeEntityID);
						}
						else {
							targetNodeEntityID = LifeCycleUtil.getEndNode().getLong("entity_id");
							outGoingEntityIdsList.remove(LifeCycleUtil.getEndNode().getLong("entity_id"));
						}

						//Case 1: If targetNodeEntityID is found in validNodeEntityIDSet, means all intermediate nodes formed a path to end.
						if(validNodeEntityIDSet.contains(targetNodeEntityID)) 
						{
							//Pushing the End node marks the current path as valid in the main loop
							currentStack.push(LifeCycleUtil.getEndNode().getLong("entity_id"));
							continueMainLoop = true;
							break;
						} 
						else {
							//Case 2: If targetNodeEntityID forms a loop
							Boolean targetNodeFormsLoop = false;
							// Only entries below the current node's first position count. An edge
							// back to a node deeper in the path therefore marks a cycle. Example:
							// with stack [S, A, B] and current node B, the edge B→A finds A at
							// index 1, which is below 2, so it is a loop.
							int firstIndexOfCurrentNode = currentStack.indexOf(currentNodeEntityID);
							for(int i =0; i<firstIndexOfCurrentNode ; i++) 
							{
								Long val = currentStack.get(i);
								if(val.equals(targetNodeEntityID)) 
								{
									targetNodeFormsLoop = true;
									break;
								}
							}
							if(targetNodeFormsLoop) 
							{
								//Walks back the stack up to the looping target, restoring edges for nodes which still have other paths
								ListIterator<Long> iter = currentStack.listIterator(currentStack.size());
								Long nodeIDToBePushed = null;
								
								//Flag used to indicate whether a node has an alternate path out of the stack
								Boolean nodeHasMorePath = false;
								
								while(iter.hasPrevious()) 
								{
									// This checks whether the node taken from the stack, or a node
									// above it, still has an exit that is not on the current path.
									Long nodeEntityIDTakenFromStack = iter.previous();
									if(!nodeHasMorePath) {
										LinkedList<Long> targetList = lifeCycleGraph.targetNodeEntityMap.get(nodeEntityIDTakenFromStack);
										ListIterator<Long> targetListIter = targetList.listIterator();
										while(targetListIter.hasNext()) {
											
											Long targetId = targetListIter.next();
											if(!currentStack.contains(targetId)) {
												
												//Out of cycle, if targetId not in current stack path.
												nodeHasMorePath = true;
												break;
											}
										}
									}
									//Restore removed edge in the path to the outgoing list
									if(nodeIDToBePushed != null && nodeHasMorePath) {
										LinkedList<Long> targetList = lifeCycleGraph.targetNodeEntityMap.get(nodeEntityIDTakenFromStack);
										if(!targetList.contains(nodeIDToBePushed)) {
											targetList.add(nodeIDToBePushed);
										}
									}
									// Remembers this node so that the node below it can get back
									// its edge to this node.
									nodeIDToBePushed = nodeEntityIDTakenFromStack;
									// The looping target marks where the cycle starts, so nothing
									// below it is touched.
									if(nodeEntityIDTakenFromStack.equals(targetNodeEntityID)) 
									{
										break;
									}
								}
								// The looping target is pushed a second time. The indexOf check
								// above still uses its earlier position, and the extra copy is
								// discarded at the else branch below once the node is visited.
								currentStack.push(targetNodeEntityID);
								continueMainLoop = true;
								break;
								
							} else {
								
								//Case 3: If the node is not in the visitedNodeEntityIdSet
								if(!visitedNodeEntityIDSet.contains(targetNodeEntityID)) {
									currentStack.push(targetNodeEntityID);
									continueMainLoop = true;
									break;
								}
							}
						}
					}
					//Continue main loop when any intermediate node pushed to stack
					if(continueMainLoop) {
						continue; 
					}
				}
			}
			
			//Push the popped node entity to visited set if not End node.
			Long poppedNodeEntityID = currentStack.pop();
			if(!poppedNodeEntityID.equals(LifeCycleUtil.getEndNode().getLong("entity_id"))) {
				visitedNodeEntityIDSet.add(poppedNodeEntityID);
			}
		} 
		else {
			// Removes extra stack copies of a node that was already finished, such as a looping
			// target pushed twice.
			currentStack.pop();
		}
	}
		
		ArrayList<Long> nodeEntityIdsList = lifeCycleGraph.nodeEntityIDs;
		
		// One iterator serves both passes. The forward pass fills detachedNodes, and the backward
		// pass further down starts from the end to fill nodesWithNoTransitionToEnd, so both lists
		// hold every node id.
		ListIterator<Long> nodeEntityIdsListIter = nodeEntityIdsList.listIterator();
		
		//To store the detached node set. 
		//They are nodes which are not reachable from the start node.
		ArrayList<Long> detachedNodes = new ArrayList<Long>();
		
		//Adding all node ids present in the given life cycle to a temporary list
		while(nodeEntityIdsListIter.hasNext())
		{
			detachedNodes.add(nodeEntityIdsListIter.next());
		}
		
		//Removing the visited nodes and the End node
		detachedNodes.removeAll(visitedNodeEntityIDSet);
		detachedNodes.remove(LifeCycleUtil.getEndNode().getLong("entity_id"));
					
		if(detachedNodes.size() > 0) 
		{
			//Nodes without connections are present
			JSONObject messageObj = new JSONObject();
			
			String disVal = LifeCycleUtil.getI18NedMessage(LifeCycleUtil.getStartNode().getString("display_name"));
			messageObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.nodes.no.path.connecting.node", new String[]{disVal},APIContext.getAPIRequest().userId)); //NO I18N
			
			JSONArray valArr = new JSONArray();
			for(int i =0; i<detachedNodes.size(); i++)
			{
				Long entityId = detachedNodes.get(i);
				// Start and End are kept out of the reported values even when they remain in the
				// list.
				if(!entityId.equals(LifeCycleUtil.getStartNode().getLong("entity_id")) &&  !entityId.equals(LifeCycleUtil.getEndNode().getLong("entity_id")))
				{
					valArr.put(lifeCycleGraph.nodeBeansEntityIdMap.get(entityId));
				}
			}
			
			messageObj.put("values", valArr);
			em.addMessageObj(new Message(MessageType.FAILED, 20004, messageObj, "transitions.source_node"));
		}
		//Nodes which are neither on a path to the End node nor detached have no path to the End node
		
		ArrayList<Long> nodesWithNoTransitionToEnd = new ArrayList<Long>();
		
		// This runs the same iterator backwards from where the first pass stopped, so this list
		// holds the node ids in reverse order.
		while(nodeEntityIdsListIter.hasPrevious()) 
		{
			nodesWithNoTransitionToEnd.add(nodeEntityIdsListIter.previous());
		}
		
		//now removing the nodes which are connecting to end node, from the main node list
		nodesWithNoTransitionToEnd.removeAll(validNodeEntityIDSet);
		//removing the detached nodes
		nodesWithNoTransitionToEnd.removeAll(detachedNodes);
		
		if(nodesWithNoTransitionToEnd.size() > 0) 
		{
			//Nodes without connections are present
			JSONObject messageObj = new JSONObject();

			String disVal = LifeCycleUtil.getI18NedMessage(LifeCycleUtil.getEndNode().getString("display_name"));
			messageObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.nodes.no.path.connecting.node", new String[]{disVal},APIContext.getAPIRequest().userId)); //NO I18N
			
			JSONArray valArr = new JSONArray();
			for(int i=0; i< nodesWithNoTransitionToEnd.size(); i++) {
				Long entityId = nodesWithNoTransitionToEnd.get(i);
				if(!entityId.equals(LifeCycleUtil.getStartNode().getLong("entity_id")) && !entityId.equals(LifeCycleUtil.getEndNode().getLong("entity_id"))) 
				{
					valArr.put(lifeCycleGraph.nodeBeansEntityIdMap.get(entityId));
				}
			}
			
			messageObj.put("values", valArr);
			em.addMessageObj(new Message(MessageType.FAILED, 20004, messageObj, "transitions.target_node"));
		}
		
	}

	


	/**
	 * This method is used to remove the duplicates available in a JSONArray.
	 * 
	 * @param input - input JSONArray with objects containing key
	 * @param parameter - key to be used for identifying duplicates
	 * @throws Exception
	 */
	public static void removeDuplicatesInJSONArray(JSONArray input, String parameter) throws Exception
	{
		// The first occurrence is kept, and later entries with an equal value under parameter are
		// removed. Entries without the parameter are kept. Every entry must be a JSON object, or
		// getJSONObject throws.
		if(input != null && parameter != null)
		{
			HashSet paramSet = new HashSet();
			LinkedList<Integer> duplicateIndices = new LinkedList<Integer>();
			for(int i=0;i<input.length();i++)
			{
				JSONObject ipJson = input.getJSONObject(i);
				if(ipJson.has(parameter) && ipJson.get(parameter)!= null && !paramSet.contains(ipJson.get(parameter)))
				{
					paramSet.add(ipJson.get(parameter));
				}
				else if(ipJson.has(parameter) && ipJson.get(parameter)!= null)
				{
					duplicateIndices.add(i);
				}
			}
			// Removal runs from the highest index down, so removing one entry does not shift the
			// indices still to be removed. Example: duplicates at [2, 4] remove index 4 first,
			// then 2.
			for(int i=duplicateIndices.size()-1;i>=0;i--)
			{
				int index = duplicateIndices.get(i);
				input.remove(index);
			}
		}
	}
	
	/**
	 * This method is used to remove the duplicates available in a JSONArray.
	 * 
	 * @param input - input JSONArray
	 * @throws Exception
	 */
	protected static void removeDuplicatesInArray(JSONArray input) throws Exception
	{
		if(input != null)
		{
			// Equality is the elements' own equals, so values of different number types are kept
			// as distinct.
			HashSet inputSet = new HashSet();
			LinkedList<Integer> duplicateIndices = new LinkedList<Integer>();
			for(int i=0;i<input.length();i++)
			{
				Object ipObj = input.get(i);
				if(ipObj!= null && !inputSet.contains(ipObj))
				{
					inputSet.add(ipObj);
				}
				else if(ipObj != null)
				{
					duplicateIndices.add(i);
				}
			}
			// Removal runs from the highest index down for the same reason as in
			// removeDuplicatesInJSONArray.
			for(int i=duplicateIndices.size()-1;i>=0;i--)
			{
				int index = duplicateIndices.get(i);
				input.remove(index);
			}
		}
	}

	/**
	 * This method is used to get the invalid fields available in the given values
	 * 
	 * @param fields - field values which needs to be evaluated
	 * @param allowedFieldsObj - JSONObject object with allowed values
	 * @return invalidFields - the list of invalid fields given
	 */
	protected static ArrayList<String> getInvalidFields(JSONArray fields,JSONObject allowedFieldsObj)
	{
		ArrayList<String> invalidFields = new ArrayList<String>();
		// A null meta gives an empty list, so every field is then accepted.
		if(fields != null && allowedFieldsObj != null)
		{
			for(int i =0; i<fields.length(); i++)
			{
				String field = fields.getString(i);
				if(!isValidField(field,allowedFieldsObj))
				{
					invalidFields.add(field);
				}
			}
		}
		return invalidFields;
	}
	
	/**
	 * This methods verifies whether a particular field is valid or not
	 *
	 * @param field - field to be verified
	 * @param allowedFieldsObj - JSONObject with the allowed values
	 * @return boolean
	 */
	protected static boolean isValidField(String field,JSONObject allowedFieldsObj)
	{
		// A UDF field must have a dot-separated second part, and that part is looked up under
		// "udf_fields". Other fields must be top-level keys of the meta.
		if(field.startsWith("udf_"))
		{
			String[] fNames = field.split("\\.");
			field = fNames[1];
			JSONObject udfObj = allowedFieldsObj.optJSONObject("udf_fields");
			if(udfObj != null && udfObj.has(field))
			{
				return true;
			}
		}
		else
		{
			if(allowedFieldsObj.has(field))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * This method is used to validate the values given for a particular field.
	 * 
	 * @param field - the field which is being examined for the values
	 * @param values - the values given for the field
	 * @param allowedValues - the allowed values for the field
	 * @return ArrayList - the invalid values for the given field
	 */
	protected ArrayList validateFieldValues(String field, JSONArray values, JSONArray allowedValues)
	{
		// Valid values are rewritten in place. A pick-list string is replaced by its name, and an
		// object gets its "name" set. Any other value type is neither checked nor reported.
		ArrayList invalidValues = new ArrayList();
		for(int i =0; i<values.length(); i++)
		{
			if(field.startsWith("udf_pick_") && (values.get(i) != null && values.get(i)instanceof String))
			{	
				String val = values.getString(i);
				String name = checkIdAndGetName(val,allowedValues);
				if(name != null)
				{
					values.put(i,name);
				}
				else
				{
					invalidValues.add(val);
				}
			}
			else if(values.get(i) != null && values.get(i) instanceof JSONObject)
			{
				JSONObject value = values.getJSONObject(i);
				if(value.has("id"))
				{
					Long id = value.getLong("id");
					String name = checkIdAndGetName(id,allowedValues);
					if(name != null)
					{
						value.put("name",name);
					}
					else
					{
						invalidValues.add(value);
					}
				}
				else
				{
					// An object value without an id is reported as invalid.
					invalidValues.add(value);
				}
				
			}
		}

		return invalidValues;
	}

	/**
	 * This method is used to check the given value id is valid and get the name.
	 * @param id - id to be verified
	 * @param allowedValues - the allowed values available/list
	 * 
	 * @return String - name of the entity with the id, <code>null</code> if not found
	 */
	public String checkIdAndGetName(Object id, JSONArray allowedValues)
	{
		// Long ids are compared with getLong("id"), and anything else with its string form against
		// getString("id"). The first match supplies the name, and no match gives null.
		if(allowedValues != null && id != null)
		{
			if(id instanceof Long)
			{
				id = (Long)id;
			}
			else
			{
				id = id.toString();
			}
			for(int i =0; i < allowedValues.length(); i++)
			{
				JSONObject allowedObj = allowedValues.getJSONObject(i);
				if((id instanceof Long && id.equals(allowedObj.getLong("id"))) || ((id instanceof String) && id.equals(allowedObj.getString("id"))))
				{
					return allowedObj.getString("name");
				}
			}
		}
		return null;
	}
	
	
	/**
	 * To verify that the default node values of the associated templates are connected from the start node.
	 * 
	 * @param lcBean - the life cycle Bean
	 * @param lifeCycleGraph - the graph structure of the life cycle
	 * @param em - the entity message to which the validation errors are added
	 * @throws Exception
	 */
	protected void validateStartNodes(LifeCycleBean lcBean, LifeCycleGraph lifeCycleGraph, EntityMessages em) throws Exception
	{
		// Each associated template's default node must be a direct target of Start. Example:
		// Start→[A, B] with a template default of C reports C.
		JSONArray tempalteAssociations = lcBean.getTemplateAssociation();
		if(tempalteAssociations != null && tempalteAssociations.length() > 0) 
		{
			
			//Verifying whether all default node entities are present in start node list
			LinkedList<Long> nodesConnectedToStart = lifeCycleGraph.targetNodeEntityMap.get(LifeCycleUtil.getStartNode().getLong("entity_id"));
			// When Start has no outgoing transitions this check is skipped, because
			// validateAllNodes already throws for that case.
			if(nodesConnectedToStart != null && nodesConnectedToStart.size() > 0) {
				
				HashMap<Long,JSONObject> defaultNodeEntitiesInTemplates = new HashMap<Long,JSONObject>();
				for(int i = 0; i< tempalteAssociations.length(); i++) 
				{
					JSONObject templateJSON = tempalteAssociations.getJSONObject(i);
					if(templateJSON != null && templateJSON.has("id")) 
					{
						Long templateID = templateJSON.getLong("id");
						JSONObject defaultValueObj = LifeCycleUtil.getInstance(lcBean.getLifeCycleModule()).getDefaultNodeEntityValueInTemplate(templateID);
						if(defaultValueObj != null) 
						{
							// Templates sharing a default node are reported once, since the node
							// id is the map key.
							defaultNodeEntitiesInTemplates.put(defaultValueObj.getLong("id"),defaultValueObj);
						}
						
					}
				}
				
				// Removing from keySet removes the matching entries from the backing map, leaving
				// only the unconnected defaults.
				defaultNodeEntitiesInTemplates.keySet().removeAll(nodesConnectedToStart);
				if(!defaultNodeEntitiesInTemplates.isEmpty()) 
				{
					JSONObject messageObj = new JSONObject();
					messageObj.put("values", new JSONArray(defaultNodeEntitiesInTemplates.values()));
					messageObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.template.defaultvalue.not.used"));
					em.addMessageObj(new Message(MessageType.FAILED, 20008, messageObj, "nodes"));
				}
			}
		
			
		}
	}
	
	/**
	 * To verify the notification action recipients
	 * @param notifyAction - Notification action
	 * @param em - the entity message to which the validation errors are added
	 * @throws Exception
	 */
	protected void validateNotificationRecipients(TransitionBean transBean, WFRuleBean wfrule,WFNotificationBean notifyAction, EntityMessages em) throws Exception
	{
		// TO and CC problems are reported as separate messages, each listing the invalid
		// placeholders, users and roles found.
		if(notifyAction != null)
		{
			JSONArray invalidTOUsers  = new JSONArray();
			JSONArray invalidCCUsers  = new JSONArray();
			if(notifyAction.getTOUsers()!=null && notifyAction.getTOUsers().length()>0)
			{
				JSONArray toUsers = notifyAction.getTOUsers();
				invalidTOUsers =  getInvalidNotificationUsers(toUsers);
			}
			if(notifyAction.getCCUsers()!=null && notifyAction.getCCUsers().length()>0)
			{
				JSONArray ccUsers = notifyAction.getCCUsers();
				invalidCCUsers = getInvalidNotificationUsers(ccUsers);
			}
			
			JSONArray invalidTOOrgRoles = new JSONArray();
			JSONArray invalidCCOrgRoles = new JSONArray();
			
			if(notifyAction.getTOOrgRoles() != null && notifyAction.getTOOrgRoles().length() > 0)
			{
				JSONArray toRoles = notifyAction.getTOOrgRoles();
				invalidTOOrgRoles = getInvalidNotificationOrgRoles(toRoles);
			}
			if(notifyAction.getCCOrgRoles()!=null)
			{
				JSONArray ccRoles = notifyAction.getCCOrgRoles();
				invalidCCOrgRoles = getInvalidNotificationOrgRoles(ccRoles); 
			}
			
			JSONArray invalidToPlaceHolders = new JSONArray();
			JSONArray invalidCCPlaceHolders = new JSONArray();
			
			if(notifyAction.getTOPlaceholders() != null)
			{
				JSONArray toPlaceholders = notifyAction.getTOPlaceholders();
				invalidToPlaceHolders = getInvalidNotificationPlaceHolders(toPlaceholders);
			}
			
			if(notifyAction.getCCPlaceholders() != null)
			{
				JSONArray ccPlaceholders = notifyAction.getCCPlaceholders();
				invalidCCPlaceHolders = getInvalidNotificationPlaceHolders(ccPlaceholders); 
			}
			
			if((invalidToPlaceHolders.length()>0 || invalidTOUsers.length()>0 || invalidTOOrgRoles.length() > 0))
			{
				JSONObject messageObj = new JSONObject();
				JSONObject valObj = getTransitionAndRuleDetailsForError(transBean,wfrule,"transition","after_rules" );
				JSONObject notify = new JSONObject();
				if(invalidToPlaceHolders.length()>0)
				{
					notify.put("notify_placeholders", invalidToPlaceHolders);
				}
				if(invalidTOUsers.length()>0)
				{
					notify.put("notify_users",invalidTOUsers);
				}
				
				if(invalidTOOrgRoles.length() > 0)
				{
					notify.put("notify_org_roles",invalidTOOrgRoles);
				}
				
				valObj.put("notify_to", notify);
				valObj.put("action", new JSONObject().put("notification_template", notifyAction.getNotificationTemplate()));
				messageObj.put("values", new JSONArray().put(valObj));
				messageObj.put("display_message",LifeCycleUtil.getI18NedMessage("admin.lifecycle.invalid.value.specified"));
				em.addMessageObj(new Message(MessageType.FAILED, 4001,  messageObj, "transitions.after.after_rules.actions.action.notification_action.notify_to"));
			}
			
			if((invalidCCPlaceHolders.length()>0 || invalidCCUsers.length()>0 || invalidCCOrgRoles.length() > 0))
			{
				JSONObject messageObj = new JSONObject();
				JSONObject valObj = getTransitionAndRuleDetailsForError(transBean,wfrule,"transition","after_rules" );
				JSONObject notify = new JSONObject();
				if(invalidCCPlaceHolders.length()>0)
				{
					notify.put("notify_placeholders", invalidCCPlaceHolders);
				}
				if(invalidCCUsers.length()>0)
				{
					notify.put("notify_users",invalidCCUsers);
				}
				if(invalidCCOrgRoles.length() > 0)
				{
					notify.put("notify_org_roles",invalidCCOrgRoles);
				}
				
				valObj.put("notify_cc", notify);
				
				valObj.put("action", new JSONObject().put("notification_template", notifyAction.getNotificationTemplate()));
				messageObj.put("values",new JSONArray().put(valObj));
				messageObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.invalid.value.specified"));
				em.addMessageObj(new Message(MessageType.FAILED, 4001,  messageObj, "transitions.after.after_rules.actions.action.notification_action.notify_cc"));
			}
		}
	}
	
	/**
	 * This method is used to verify the notification recipients' User information
	 * @param notificationUsers - User JSONArray to be verified
	 */
	protected JSONArray getInvalidNotificationUsers(JSONArray notificationUsers) throws Exception
	{
		JSONArray invalidUsers = new JSONArray();
		
		if(notificationUsers != null && notificationUsers.length() > 0) 
		{
			for(int i = 0; i< notificationUsers.length(); i++) 
			{
				JSONObject user = notificationUsers.getJSONObject(i);
				if(user.has("id") && !JSONObject.NULL.equals(user.getLong("id"))) 
				{
					// A user passes only when found with an SDUser row whose STATUS is ACTIVE, in
					// any case. Users without an id are not checked.
					DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(user.getLong("id"));
					if(userDO != null && userDO.containsTable("SDUser"))
					{
						String status = (String) userDO.getFirstValue("SDUser","STATUS");
						if(!status.equalsIgnoreCase("ACTIVE")) 
						{
							invalidUsers.put(user);
						}
					}
					else
					{
						invalidUsers.put(user);
					}
				}
			}
		}
		return invalidUsers;
	}
	
	/**
	 * This method is used to verify the notification recipients' Role information. 
	 * @param notificationOrgRoles - Org Roles to be verified 
	 */
	protected JSONArray getInvalidNotificationOrgRoles(JSONArray notificationOrgRoles) throws Exception
	{
 		JSONArray invalidOrgRoles = new JSONArray();
 		
 		if(notificationOrgRoles != null && notificationOrgRoles.length() > 0)
 		{
 			for(int i = 0;i<notificationOrgRoles.length();i++)
 			{
 				JSONObject role = notificationOrgRoles.getJSONObject(i);
 				// Role ids 1 and 2 are accepted without lookup. Any other role is invalid when the
 				// name lookup returns just its id as text.
 				if(role.getLong("id") != 1l && role.getLong("id") != 2l && RoleUtils.getInstance().getRoleNameFromId(role.getLong("id")).equals(role.getLong("id")+""))
 				{
 					invalidOrgRoles.put(role);
 				}
 			}
 		}
 		return invalidOrgRoles;
	}
	
	/**
	 * This method is used to verify the notification recipients' Place holder information.
	 * @param notificationPlaceHolders - Place holders to be verified 
	 */
	protected JSONArray getInvalidNotificationPlaceHolders(JSONArray notificationPlaceHolders) throws Exception
	{
		JSONArray invalidPlaceHolders = new JSONArray();
 		if(notificationPlaceHolders != null && notificationPlaceHolders.length() > 0)
 		{
 			for(int i = 0;i<notificationPlaceHolders.length();i++)
 			{
 				JSONObject placeholder = notificationPlaceHolders.getJSONObject(i);
 				if(placeholder.has("id") && !JSONObject.NULL.equals(placeholder.getLong("id")))
 				{
 					// A placeholder is invalid when no DISPLAY_NAME is found for its id.
 					// Placeholders without an id are not checked.
 					if(HdServiceDeskUtil.getInstance().getPlaceHolderName(placeholder.getLong("id"),"DISPLAY_NAME") == null)
 					{
 						invalidPlaceHolders.put(placeholder);
 					}
 				}
 			}
 		}
 		return invalidPlaceHolders;
	}
	
	/**
	 * This methods returns in the details of Transition and Rules.
	 * 
	 * @param transBean  - transition
	 * @param rule - rule 
	 * @param transitionKey - Transition Key
	 * @param ruleKey - Rule Key
	 * @return JSONObject 
	 * @throws Exception
	 */
	protected JSONObject getTransitionAndRuleDetailsForError(TransitionBean transBean, WFRuleBean rule, String transitionKey,String ruleKey) throws Exception
	{
		// Identifies the transition by id, otherwise by key, always along with its name. With
		// neither, the transition is left out of the object.
		JSONObject valObj = new JSONObject();
		if(transBean != null)
		{
			if(transBean.getId() != null)
			{
				valObj.put(transitionKey,new JSONObject().put("id", transBean.getId()).put("name", transBean.getName()));
				
			}
			else if(transBean.getKey() != null)
			{
				valObj.put(transitionKey,new JSONObject().put("key", transBean.getKey()).put("name", transBean.getName()));
				
			}
		}
		if(rule != null)
		{
			JSONObject ruleObj = new JSONObject();
			if(rule.getId()!=null)
			{
				ruleObj.put(("id"), rule.getId());
				ruleObj.put("name", rule.getRuleName());
			}
			else if(rule.getKey() != null)
			{
				ruleObj.put("key", rule.getKey());
				ruleObj.put("name", rule.getRuleName());
			}
			// The rule type label follows ruleKey. Example: "during_rules" gives "common.during".
			// Any other ruleKey passes an empty key.
			String i18nKey = "";
			if("before_rule".equalsIgnoreCase(ruleKey))
			{
				i18nKey = "common.before";
			}
			else if("during_rules".equalsIgnoreCase(ruleKey))
			{
				i18nKey = "common.during";
			}
			else if("after_rules".equalsIgnoreCase(ruleKey))
			{
				i18nKey = "common.after";
			}
			valObj.put("rule_type",LifeCycleUtil.getI18NedMessage(i18nKey));
			// The rule object is added whenever a rule is given, even when it has neither id nor
			// key and so stays empty.
			valObj.put("rule", ruleObj);
		}
		return valObj;
	}
	
	/**
	 * This method is used to get all active node entities.
	 *  
	 * @return Collection - List of node entities
	 * @throws Exception
	 */
	protected abstract Collection getAllActiveNodeEntities() throws Exception;

	/**
	 * This method is used to get the list of node entities which are in use, out of the removed node entities. 
	 * @param lifeCycleID - The id of the life cycle being edited
	 * @param lifeCycleGraph - The generated graph for the life cycle
	 * @param oldNodeEntityIds - The old node entity ids present in the life cycle in the database, which is not available in the current edited, that is tobe verified
	 * @return JSONArray - The list of node entities which are in use out of the removed ones.
	 * @throws Exception
	 */
	protected abstract JSONArray getNodeEntitiesInUse(Long lifeCycleID, LifeCycleGraph lifeCycleGraph,	ArrayList<Long> oldNodeEntityIds) throws Exception;
}
