/*
 * Supplies request-specific checks for lifecycle validation on top of the base
 * LifeCycleValidationUtil, reached through a lazily created singleton. getAllActiveNodeEntities
 * takes the valid node entities from the status definitions. validateAllNodes applies pending and
 * stop-clock rules to each transition of the graph. getNodeEntitiesInUse counts the requests in a
 * lifecycle that currently sit in given statuses, and validateMandatoryAndOptionalFields rejects
 * some during-mandatory fields on transitions leaving the start node. Both validate overrides
 * first run the base version and report problems as FAILED messages added to the EntityMessages
 * argument rather than thrown.
 */
package com.calvodex.sdpod.v3api.utils.lifecycle;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.LifeCycleBean;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.setup.util.StatusUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestLifeCycleValidationUtil extends LifeCycleValidationUtil{

	private static RequestLifeCycleValidationUtil rlcValidationUtil = null;
	private static Logger logger = Logger
			.getLogger(RequestLifeCycleValidationUtil.class.getName());

	/**
	 * Synchronized lazy initialisation: the first caller builds the single instance. An exception
	 * from the constructor propagates and leaves the field null, so a later call tries again.
	 */
	public static synchronized RequestLifeCycleValidationUtil getInstance() throws Exception {
		if (rlcValidationUtil == null) {
			rlcValidationUtil = new RequestLifeCycleValidationUtil();
		}
		return rlcValidationUtil;
	}
	protected RequestLifeCycleValidationUtil() throws Exception {
		super();
	}
	@Override
	protected Collection getAllActiveNodeEntities() throws Exception {
		// The valid node entities are the keys of the status definition map from StatusUtil,
		// called with false as it stands.
		HashMap<Long, ArrayList<Object>> statusDef = StatusUtil.getInstance().getStatusDefinition(false);
		return statusDef.keySet();
	}

	@Override
	protected void validateAllNodes(LifeCycleGraph lifeCycleGraph, LifeCycleBean lcBean, EntityMessages em) throws Exception {
		//Run other base validations
		super.validateAllNodes(lifeCycleGraph, lcBean, em);
		// Nothing more to check when the graph has no node list; the base validations have already
		// run.
		if(lifeCycleGraph.nodeEntityIDs==null){
			return ;
		}
		Hashtable statusIdToNameMap = SDUtil.getAllStatusName();
		HashSet<Long> pendingStatusSet = new HashSet<Long>();
		HashSet<Long> pendingStopClockStatusSet = new HashSet<Long>();
		// Builds two id sets from the status definitions: pendingStatusSet holds each status with
		// ISPENDING true, and pendingStopClockStatusSet those with both ISPENDING and
		// STATUSSTOPCLOCK true, so it is a subset of the first. If the DataObject is null both
		// sets stay empty and every status is treated as not pending.
		DataObject statusDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
		if(statusDO != null){
			// 0 = equal comparison
			Criteria pendingCrit = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"),true, QueryConstants.EQUAL);//No I18N
			Iterator pendingRowIter = statusDO.getRows("StatusDefinition", pendingCrit);
			while(pendingRowIter.hasNext()){
				Row pendingStatusRow = (Row) pendingRowIter.next();
				pendingStatusSet.add((Long)pendingStatusRow.get("STATUSID"));
			}
			// and() combines with the pending criterion, so a stop-clock status that is not
			// pending is left out of this set.
			Criteria stopClockCrit = pendingCrit.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"),true, QueryConstants.EQUAL));//No I18N
			Iterator pendingStopClockRowIter = statusDO.getRows("StatusDefinition", stopClockCrit);
			while(pendingStopClockRowIter.hasNext()){
				Row pendingStopClockStatusRow = (Row) pendingStopClockRowIter.next();
				pendingStopClockStatusSet.add((Long)pendingStopClockStatusRow.get("STATUSID"));
			}
		}

		// This can be null when the end node has no entry; the counting branch below checks for
		// that before calling contains.
		LinkedList<Long> endNodesList = lifeCycleGraph.sourceNodeEntityMap.get(LifeCycleUtil.getEndNode().getLong("entity_id")); //No I18N

		ListIterator<Long> allNodesIter=lifeCycleGraph.nodeEntityIDs.listIterator();
		while(allNodesIter.hasNext()){
			Long sourceStatusID = allNodesIter.next();

			/* The start and end nodes are not checked as source nodes here */
			if(sourceStatusID == null || sourceStatusID.equals(LifeCycleUtil.getStartNode().getLong("entity_id")) || sourceStatusID.equals(LifeCycleUtil.getEndNode().getLong("entity_id"))){
				continue;
			}
			// Whether the source is pending decides which rule set applies to all of its outgoing
			// targets.
			Boolean isSourceStatusPending = pendingStatusSet.contains(sourceStatusID);
			Boolean isSourceStatusPendingStopClock = pendingStopClockStatusSet.contains(sourceStatusID);
			LinkedList<Long> nodesConnectedToSource = lifeCycleGraph.targetNodeEntityMap.get(sourceStatusID);
			if(nodesConnectedToSource==null){
				continue;
			}
			Iterator<Long> nodesIter = nodesConnectedToSource.listIterator();
			// Counts, per source, the transitions from a non-pending source to pending targets
			// that are also listed under the end node; only a count above one is an error.
			int numberOfCompletedToPendingTrans = 0;
			String sourceStatusName = (String) statusIdToNameMap.get(sourceStatusID);
			while(nodesIter.hasNext()){
				Long targetStatusID = nodesIter.next();
				//Transitions to the start node are not checked here
				if(targetStatusID.equals(LifeCycleUtil.getStartNode().getLong("entity_id"))){ //No I18N
					continue;
				}
				String errorMessage = null;
				//Case: A status which is not pending may go to an end node
				if(!isSourceStatusPending){
					if(targetStatusID.equals(LifeCycleUtil.getEndNode().getLong("entity_id"))){ //No I18N
						continue;
					}
					Boolean isTargetStatusPending = pendingStatusSet.contains(targetStatusID);
					Boolean isTargetStatusPendingStopClock = pendingStopClockStatusSet.contains(targetStatusID);
					if(isTargetStatusPending && isTargetStatusPendingStopClock){
						/* A direct transition from a completed status to a pending_stop_clock node
						 * isn't allowed so throwing an error*/
						/* Checking only for target since source status is completed
						 * isSourceStatusPendingStopClock will be always false since its completed*/
						errorMessage = LifeCycleUtil.getI18NedMessage("admin.rlc.transition.completed.to.hold.status");//No I18N
					}
					else if(isTargetStatusPending && endNodesList!=null && endNodesList.contains(targetStatusID)){
						numberOfCompletedToPendingTrans++;
					}
				}
				else{ //Case: A pending status should't go to an end node
					if(targetStatusID.equals(LifeCycleUtil.getEndNode().getLong("entity_id"))){ //No I18N
						errorMessage = LifeCycleUtil.getI18NedMessage("admin.rlc.transition.pending.to.end.node");//No I18N
					}
				}
				// Each offending transition adds its own 20100 message, so one source can produce
				// several. The display text combines source name, target name and the reason,
				// localised with the userId of the current API request.
				if(errorMessage!=null){
					String targetStatusName = null;
					if(targetStatusID.equals(LifeCycleUtil.getStartNode().getLong("entity_id"))){ //No I18N
						targetStatusName = LifeCycleUtil.getStartNode().getString("name"); //No I18N
					}
					else if(targetStatusID.equals(LifeCycleUtil.getEndNode().getLong("entity_id"))){ //No I18N
						targetStatusName = LifeCycleUtil.getEndNode().getString("name"); //No I18N
					}
					else{
						// Names come from SDUtil.getAllStatusName, and an id missing from that
						// table gives a null name in the message.
						targetStatusName = (String) statusIdToNameMap.get(targetStatusID);
					}
					JSONObject messageObject = new JSONObject();
					String display_msg = LifeCycleUtil.getI18NedMessage("admin.lifecycle.transition.invalid", new String[]{sourceStatusName,targetStatusName,errorMessage},APIContext.getAPIRequest().userId);

					messageObject.put("display_message", display_msg); //No I18N
					em.addMessageObj(new Message(MessageType.FAILED,20100,messageObject,"transitions")); //No I18N
				}
			}
			// Reported once per source under code 20101, not once per transition.
			if(numberOfCompletedToPendingTrans>1){
				JSONObject messageObject = new JSONObject();
				messageObject.put("display_message",LifeCycleUtil.getI18NedMessage("admin.rlc.transition.completed.to.pending.status") ); //No I18N
				em.addMessageObj(new Message(MessageType.FAILED,20101,messageObject,"transitions")); //No I18N
			}
		}
	}

	@Override
	protected JSONArray getNodeEntitiesInUse(Long lifeCycleId,LifeCycleGraph lifeCycleGraph, ArrayList<Long> nodeEntityIds) throws Exception {
		//Query to find entities with these ids that is in use from "WorkOrderStates" or some entity table
		JSONArray nodesInUse = new JSONArray();
		// With a null or empty id list no query runs and an empty array is returned.
		if(nodeEntityIds!=null && nodeEntityIds.size()>0){
			// Select WO From WorkOrder Where Lifecycle=LCID and StateId=NEID
			SelectQuery requestsQuery = new SelectQueryImpl(Table.getTable("WorkOrder")); //No I18N
			Join woStatesJoin = new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},Join.INNER_JOIN); //No I18N
			requestsQuery.addJoin(woStatesJoin);

			List<Column> gpColumnList = new ArrayList<Column>();
			gpColumnList.add(Column.getColumn("WorkOrderStates","STATUSID")); //No I18N
			GroupByClause clause = new GroupByClause(gpColumnList);
			requestsQuery.setGroupByClause(clause);

			Column col = Column.getColumn("WorkOrder","WORKORDERID").count(); //No I18N
			col.setColumnAlias("Count"); //No I18N
			requestsQuery.addSelectColumn(Column.getColumn("WorkOrderStates","STATUSID")); //No I18N
			requestsQuery.addSelectColumn(col);

			// Rows are limited to requests whose id is in this WorkOrderToLifecycle subquery for
			// lifeCycleId and whose status is in nodeEntityIds.
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("WorkOrderToLifecycle"));
			subQuery.addSelectColumn(Column.getColumn("WorkOrderToLifecycle","WORKORDERID")); //No I18N
			subQuery.setCriteria(new Criteria(Column.getColumn("WorkOrderToLifecycle","LIFECYCLEID"), lifeCycleId,QueryConstants.EQUAL)); //No I18N
			DerivedColumn woId = new DerivedColumn("WORKORDERID", subQuery);

			// 8 = IN comparison
			Criteria requestsCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId,QueryConstants.IN); //No I18N
			requestsCriteria = requestsCriteria.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), nodeEntityIds.toArray(),QueryConstants.IN)); //No I18N
			requestsQuery.setCriteria(requestsCriteria);
			// Column indexes follow the order the select columns were added: index 0 is STATUSID
			// and index 1 is the count, read as Integer.
			CVTableModelImpl model = (CVTableModelImpl)SelectQueryUtil.getInstance().getTableModel(requestsQuery);
			if(model!=null){
				int count = model.getRowCount();
				if(count>0){
					for(int i=0;i<count;i++){
						Long statusID = (Long) model.getValueAt(i, 0);
						Integer total = (Integer) model.getValueAt(i, 1);
						// A status with no requests produces no row from the grouped query, and a
						// status that getTrimmedStatusForAPI cannot resolve is skipped. Example:
						// ids [A, B] with three requests in A and none in B give one element, with
						// node set to A's status and entity_count 3.
						if(total!=null && total>0){
							JSONObject val = new JSONObject();
							JSONObject statusObj = StatusUtil.getInstance().getTrimmedStatusForAPI(statusID, false);
							if(statusObj!=null){
								// Renames the id key to entity_id in the returned status object.
								statusObj.put("entity_id", statusID);
								statusObj.remove("id");
								val.put("node", statusObj);
								val.put("entity_count", total);
								nodesInUse.put(val);
							}
						}
					}
				}
			}
		}
		return nodesInUse;
	}

	@Override
	protected void validateMandatoryAndOptionalFields(TransitionBean transitionBean, EntityMessages em) throws Exception {
		super.validateMandatoryAndOptionalFields(transitionBean, em);
		ArrayList<String> invalidFields = new ArrayList<String>();
		JSONArray mandatoryFields = transitionBean.getDuringMandatoryFields();
		// Applies only to transitions whose source is the start node. A null mandatory field list
		// skips the check; otherwise the source id must be non-null, or equals throws.
		if(mandatoryFields!=null && transitionBean.getSourceNodeEntityID().equals(LifeCycleUtil.getStartNode().getLong("entity_id"))){
			for(int i=0;i<mandatoryFields.length();i++){
				String value = mandatoryFields.getString(i);
				// tasks, worklog and depends_on_requests may not be during-mandatory on such a
				// transition; each occurrence in the input is collected.
				if("tasks".equals(value) || "worklog".equals(value) || "depends_on_requests".equals(value)){ //No I18N
					invalidFields.add(value);
				}
			}
			// All rejected names go into one 20102 message under the values key, reported on the
			// transitions.during.mandatory_fields path.
			if(invalidFields.size()>0){
				JSONObject messageObject = new JSONObject();            
				messageObject.put("display_message",LifeCycleUtil.getI18NedMessage("admin.rlc.transition.start.during.mandatory.invalid")); //No I18N
				messageObject.put("values", new JSONArray(invalidFields));
				Message msg = new Message(MessageType.FAILED,20102,messageObject,"transitions.during.mandatory_fields");
				em.addMessageObj(msg);
			}
		}
	}
}
