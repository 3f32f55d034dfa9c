/*
 * Builds the JSON blocks a request (work order) view needs: a summary of counts, linked requests,
 * associated change/problem/project records and the requester's assets. Each public method writes
 * its block into a caller-supplied JSONObject under a fixed key or returns a new JSONObject. Most
 * branches first read a Boolean flag from the work order's personality DataObject through
 * hasEntity and skip the lookup when the flag is false or absent. What is included depends on
 * whether the current user is a technician, which modules are enabled and which roles the user
 * holds. The static sdUtil field is shared state: populateRequestSummary and getWOAssociation
 * assign it, and getWOAssociatedChanges reads it without assigning it.
 */
package com.adventnet.servicedesk.servlet.util;

import com.adventnet.client.util.LookUpUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.WorkOrderToPurchaseOrderUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestSummaryUtil {
	
	/**
	 * Lazily created single instance returned by getInstance.
	 */
	private static RequestSummaryUtil reqSummaryUtil =  null;
	/**
	 * Set by populateRequestSummary and getWOAssociation; getWOAssociatedChanges relies on one of
	 * them having run first in this class loader.
	 */
	private static ServiceDeskUtil sdUtil = null;
	private static Logger logger = Logger.getLogger(RequestSummaryUtil.class.getName());

	
	/**
	 * Keys used inside the "request_summary" object built by populateRequestSummary.
	 */
	public static final String TASK_COMPLETED_COUNT = "task_completed_count";
	public static final String TASK_TOTAL_COUNT = "task_total_count";
	public static final String PURCHASE_ORDER_COUNT = "purchase_order_count";
	public static final String PURCHASE_REQUEST_COUNT = "purchase_request_count";
	public static final String LINK_REQUEST_COUNT = "link_request_count";
	public static final String NOTE_COUNT = "note_count";
	public static final String DEPENDENCY_COUNT = "dependency_count";
	
	public static  RequestSummaryUtil getInstance() throws Exception {
		if(reqSummaryUtil == null) {
			reqSummaryUtil =  new RequestSummaryUtil();
		}
		return reqSummaryUtil;
	}
	
	/**
	 * Technicians get task, link, note and dependency counts, plus purchase counts when allowed;
	 * everyone else gets only a note count. Every result goes under "request_summary" in
	 * resultJson.
	 */
	public void populateRequestSummary(Long woID , JSONObject resultJson,DataObject personalityDO) throws Exception{
		JSONObject reqSummaryJson = new JSONObject();
		sdUtil = ServiceDeskUtil.getInstance();
		if("Technician".equals(sdUtil.getUserType()))
		{
		   JSONObject tasksJSON = getAssociatedTasksCount(woID);
		   // optInt yields 0 when the task JSON lacks the key, so missing counts show as zero.
		   reqSummaryJson.put(TASK_COMPLETED_COUNT, tasksJSON.optInt("completedTasks"));
		   reqSummaryJson.put(TASK_TOTAL_COUNT, tasksJSON.optInt("allTasks"));

		   reqSummaryJson.put(LINK_REQUEST_COUNT, getLinkedRequestCount(woID,personalityDO) );
		   // TRUE asks for all notes for technicians, while the requester branch below passes
		   // FALSE.
		   reqSummaryJson.put(NOTE_COUNT, getAssociatedNotesCount(woID,Boolean.TRUE));
		   reqSummaryJson.put(DEPENDENCY_COUNT, getDependencyCount(woID,personalityDO));
		   // Purchase counts need three things in turn: IS_CATALOG_TEMPLATE set on the WorkOrder
		   // row, the Purchase module enabled, and the matching view role for each count.
		   if(hasEntity("IS_CATALOG_TEMPLATE", personalityDO,"WorkOrder")) {
				   if(sdUtil.isModuleEnabled("Purchase")) {
					   if(sdUtil.isUserContainsRole("ViewPR")) {
						   reqSummaryJson.put(PURCHASE_REQUEST_COUNT, getAssociatedPRCount(woID));
					   }
					   if(sdUtil.isUserContainsRole("ViewPurchaseOrder")) {
						   reqSummaryJson.put(PURCHASE_ORDER_COUNT, getAssociatedPOCount(woID));
					   }
				  }
		   }
	    }
	    else 
	    {
	    	reqSummaryJson.put(NOTE_COUNT, getAssociatedNotesCount(woID, Boolean.FALSE));
	    }
		resultJson.put("request_summary", reqSummaryJson);
	}
	
	
	public JSONObject getAssociatedTasksCount(Long woID) throws Exception {
		JSONObject taskCntJson = new JSONObject();
		taskCntJson =    TaskSummaryUtils.getInstance().getTaskCntAsJson(woID,"request");
		
		return taskCntJson;
	}
	
	/**
	 * The PO map also carries a "purchaseStatus" entry, which is removed before counting. For
	 * example, a map with 3 PO entries plus purchaseStatus has size 4 and yields 3.
	 */
	public int getAssociatedPOCount(Long woID) {		
		Map poMap = WorkOrderToPurchaseOrderUtil.getInstance().getAssociatedPOs(woID, false);
		poMap.remove("purchaseStatus");
		return poMap.size();
	}
	
	public int getAssociatedPRCount(Long woID) throws Exception {
		int prCnt = 0;		
		prCnt = WorkOrderToPurchaseOrderUtil.getInstance().getAssociatedPRCount(woID, false);		
		return prCnt;
	}

	/**
	 * Returns 0 without querying when the HASLINKEDREQUEST flag on WorkOrderStates is false or
	 * missing.
	 */
	public int getLinkedRequestCount(Long woID,DataObject personalityDO) throws Exception {
		int linkedReqCnt= 0;
		if(hasEntity("HASLINKEDREQUEST", personalityDO,"WorkOrderStates")){
			linkedReqCnt = WorkOrderUtil.getInstance().getLinkedRequestCount(woID);
		}
		return linkedReqCnt;
	}

	public int getAssociatedNotesCount(Long woID,Boolean getAll) throws Exception {
		int noteCnt = 0;
		noteCnt = WorkOrderUtil.getInstance().getWONotes(woID,getAll).size() ;
		return noteCnt;
	}

	/**
	 * Returns 0 without querying when the HASDEPENDENCY flag on WorkOrder is false or missing.
	 */
	public int getDependencyCount(Long woID,DataObject personalityDO) throws Exception {
		int dependencyCnt=0;
		if(hasEntity("HASDEPENDENCY", personalityDO,"WorkOrder")){
			dependencyCnt = RequestDependencyUtil.getInstance().getReqDependencyCnt(woID);
		}
		return dependencyCnt;
	}
	/**
	 * Writes "link_requests" as an array of {linked_request:{id,subject}, comments}, and an empty
	 * array when the HASLINKEDREQUEST flag is off or no rows match.
	 */
	public void getLinkedRequestsDetails(Long woId, DataObject personalityDO, JSONObject resultJson) throws Exception {
		JSONArray linkReqArray = new JSONArray();
		JSONObject linkReq = new JSONObject();
		JSONObject linkedReq = new JSONObject();

		if (hasEntity("HASLINKEDREQUEST", personalityDO, "WorkOrderStates")) {
			SelectQuery sqlImpl = WorkOrderUtil.getInstance().getBaseSelectQueryForRequest();
			Criteria c = sqlImpl.getCriteria();
			// Restricts rows to requests whose LINKEDWORKORDERID is this work order, ANDed with
			// whatever criteria the base request query already carries.
			Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates", "LINKEDWORKORDERID"), woId,
					QueryConstants.EQUAL);
			if (c != null) {
				c1 = c1.and(c);
			}
			sqlImpl.setCriteria(c1);
			sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
			sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "LINKCOMMENTS"));
			sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
			logger.log(Level.INFO, "Select query to fetch : {0}", new Object[] { sqlImpl });

			CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sqlImpl);
			logger.log(Level.INFO, "DataObject fetched : {0}", new Object[] { model });
			ArrayList al = new ArrayList();
			if (model != null) {
				int count = model.getRowCount();
				for (int i = 0; i < count; i++) {
					// Fresh objects on each pass so that array entries do not share the same
					// JSONObject.
					linkedReq = new JSONObject();
					linkReq = new JSONObject();
					// Column indexes follow the select order above: 0 is WORKORDERID, 1 is
					// LINKCOMMENTS and 2 is TITLE.
					Long id = (Long) model.getValueAt(i, 0);
					String subject = (String) model.getValueAt(i, 2);
					String comments = (String) model.getValueAt(i, 1);
					al.add(id);
					linkedReq.put("id", id);
					linkedReq.put("subject", subject);
					linkReq.put("linked_request", linkedReq);
					linkReq.put("comments", comments);
					linkReqArray.put(linkReq);
				}
			}
		}
		resultJson.put("link_requests", linkReqArray);
	}
	/**
	 * Module "causedbychange" (any case) checks HASCAUSEDBYCHANGE and every other value checks
	 * HASCHANGE. The result is {"change":{id,title}}, or an empty object when there is no
	 * associated change.
	 */
	public JSONObject getWOAssociatedChange(String woID,String module,DataObject personalityDO) throws Exception{
		JSONObject woAssociatedChange = new JSONObject();
		JSONObject changeDetails = new JSONObject();
		// Starts from an empty DataObject so constructAssociationsJSON still has something to
		// inspect when the flag is off; it then finds no ChangeDetails table and adds nothing.
		DataObject chgDO = DataAccessUtil.getInstance().constructDataObject();
		String columnName = "HASCHANGE";
		if("causedbychange".equalsIgnoreCase(module)) {
			columnName = "HASCAUSEDBYCHANGE";
		}
		if(hasEntity(columnName,personalityDO,"WorkOrder")){
			chgDO = AccessTheChange.getInstance().getChangeDOforWOID(woID,module);
		}
		constructAssociationsJSON(chgDO,"ChangeDetails","CHANGEID",changeDetails);
		if(changeDetails.length() > 0){
			woAssociatedChange.put("change",changeDetails); 
		}
		return woAssociatedChange;
	}
	
	/**
	 * Writes "problem" into resultJson in every case, as an empty object when HASPROBLEM is off or
	 * no problem row is found.
	 */
	public void getWOAssociatedProblem(Long woID,String module,DataObject personalityDO,JSONObject resultJson) throws Exception{
		JSONObject woAssociatedProblem = new JSONObject();
		if(hasEntity("HASPROBLEM",personalityDO,"WorkOrder")){
			JSONObject problemDetails = new JSONObject();
			DataObject prblmDO = getAssociatedDOforWOID(woID,module);
			constructAssociationsJSON(prblmDO,"Problem","PROBLEMID",problemDetails);
			if(problemDetails.length() > 0){
				woAssociatedProblem.put("problem",problemDetails); 
			}
		}
		resultJson.put("problem",woAssociatedProblem);
	}

	/**
	 * Works the same way as the problem lookup but uses HASPROJECT and the ProjectDetails table,
	 * and always writes "project".
	 */
	public void getWOAssociatedProject(Long woID,String module,DataObject personalityDO,JSONObject resultJson) throws Exception{
		JSONObject woAssociatedProject = new JSONObject();
    	if(hasEntity("HASPROJECT",personalityDO,"WorkOrder")){
    		JSONObject projectDetails = new JSONObject();
    		DataObject projDO = getAssociatedDOforWOID(woID,module);
    		constructAssociationsJSON(projDO,"ProjectDetails","PROJECTID",projectDetails);
    		if(projectDetails.length() > 0){
    			woAssociatedProject.put("project",projectDetails); 
    		}
    	}
		resultJson.put("project",woAssociatedProject);
	}
	
	
	/**
	* Get Work Order Associations
	* @param woID - Id of the Work Order
	* @param resultJson - This Json will return "request_associations":{...}
	* @param  personalityDO - this DataObject will have personality attributes of Work Order entity
	*/
	public void getWOAssociation (String woID, JSONObject resultJson, DataObject personalityDO) throws Exception {
		sdUtil = ServiceDeskUtil.getInstance();
		String utype = sdUtil.getUserType();
		JSONObject woAssociations = new JSONObject();
			// Technicians are gated by modules and roles only. Other users get a change only after
			// a per-change permission check, and get a project only if requesters are also allowed
			// to see project associations.
			if ("Technician".equals(utype)) {
				if (sdUtil.isModuleEnabled("ChangeModule") && sdUtil.isUserContainsRole("ViewChanges")) {
					woAssociations.put("request_initiated_change", getWOAssociatedChange(woID,"change",personalityDO));
					woAssociations.put("request_caused_by_change",getWOAssociatedChange(woID,"causedbychange",personalityDO));
				}
				
				// Problems are skipped entirely for service requests.
				if (!ServiceCatalogUtil.getInstance().isServiceRequest(Long.valueOf(woID)) && sdUtil.isModuleEnabled("ProblemModule") && sdUtil.isUserContainsRole("ViewProblems")) {
					getWOAssociatedProblem(Long.valueOf(woID),"problem",personalityDO,woAssociations);
				}
				
				if(ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()){
					getWOAssociatedProject(Long.valueOf(woID),"project", personalityDO,woAssociations);
				}
			}else {
				if (sdUtil.isModuleEnabled("ChangeModule")) {
					JSONObject changeJson = getWOAssociatedChange(woID,"change",personalityDO);
					JSONObject causedChangeJson = getWOAssociatedChange(woID,"causedbychange",personalityDO);
					if(changeJson != null){
						// getWOAssociatedChange returns an empty object when there is no change,
						// so parseChangeJson yields null and nothing is added.
						Object changeId = parseChangeJson(changeJson);
						if (changeId!= null && isUserAllowedToViewChange(changeId)) {
							woAssociations.put("request_initiated_change", changeJson);			
						}
					}
					if(causedChangeJson != null){
						Object changeId = parseChangeJson(causedChangeJson);
						if (changeId!= null && isUserAllowedToViewChange(changeId)) {
							woAssociations.put("request_caused_by_change", causedChangeJson);		
						}
					}
				}
				if(ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab() && sdUtil.showProjAssociationtoRequester()){
					getWOAssociatedProject(Long.valueOf(woID),"project", personalityDO,woAssociations);
				}
			}
			resultJson.put("request_associations", woAssociations);
	}
	/**
	 * module selects the initiated change only for "request_initiated_change"; any other value
	 * selects the caused-by change. module is also the key written into resultJson.
	 */
	public void getWOAssociatedChanges(String woID,String module,JSONObject resultJson,DataObject personalityDO) throws SDPAPIException, Exception{
		String utype = sdUtil.getUserType();
		JSONObject changeJson = new JSONObject(); 
		if ("request_initiated_change".equals(module)) {
			changeJson = getWOAssociatedChange(woID,"change",personalityDO);
		}else {
			changeJson = getWOAssociatedChange(woID,"causedbychange",personalityDO);
		}
		if ("Technician".equalsIgnoreCase(utype)) {
			resultJson.put(module, changeJson);
		}else {
			if(changeJson != null){
				Object changeId = parseChangeJson(changeJson);
				// Non-technicians get an authorisation exception for a change they cannot see.
				// When no change exists the id is null, so the empty object is still written.
				if (changeId != null && !isUserAllowedToViewChange(changeId)) {
					throw (MessageUtil.getInstance().constructSDException("api.validation.unauthorised"));		
				}
				resultJson.put(module, changeJson);
			}
		}
	}
	
	/**
	 * Module "project" (any case) queries ProjectDetails through WOToProjects; every other value
	 * queries Problem through ProblemToIncidentMapping.
	 */
	public DataObject getAssociatedDOforWOID(Long workorderId, String module) throws Exception {
			String tableName = "Problem";
			String pkColName = "PROBLEMID";
			String mapTableName = "ProblemToIncidentMapping";
			String mapColName = "PROBLEMID";
			if ("project".equalsIgnoreCase(module)) {
				tableName = "ProjectDetails";
				pkColName = "PROJECTID";
				mapTableName = "WOToProjects";
				mapColName = "PROJECTID";
			}
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
			sql.addSelectColumn(Column.getColumn(tableName, "*"));
			String pkCol[] = {pkColName};
			sql.addSelectColumn(Column.getColumn(mapTableName, "*"));
			// Left join from the entity table to its mapping table on the id column; the
			// WORKORDERID criterion below then keeps only entities mapped to this work order.
			sql.addJoin(new Join(tableName, mapTableName, pkCol, new String[]{mapColName}, Join.LEFT_JOIN));
			Criteria crit = new Criteria(Column.getColumn(mapTableName, "WORKORDERID"), workorderId, QueryConstants.EQUAL);
			sql.setCriteria(crit);
			DataObject dataObject = LookUpUtil.getPersistence().get(sql);
			return dataObject;
	}
	
    /**
     * Returns false when the table is absent or the column is null, and otherwise returns the
     * stored Boolean. personalityDO must not be null.
     */
    public Boolean hasEntity(String entity,DataObject personalityDO,String tableName) throws Exception{
			Boolean hasEntity = false;
			if(personalityDO.containsTable(tableName)){
				Row woRow = personalityDO.getRow(tableName);
                if(woRow.get(entity) != null){
                    hasEntity = (Boolean)woRow.get(entity);
                }
            }
			return hasEntity;
	}
	
	/**
	 * Fills id and title from the first row of the table only when that table and row exist, and
	 * otherwise leaves resultJson untouched. Callers rely on length() > 0 to detect a hit.
	 */
	private void constructAssociationsJSON(DataObject assoDO,String tableName,String colName,JSONObject resultJson) throws Exception {
		if(assoDO.containsTable(tableName)) {
			Row associatedRow = assoDO.getFirstRow(tableName);
			if(associatedRow != null) {
				resultJson.put("id",(Long)associatedRow.get(colName));
				resultJson.put("title",associatedRow.get("TITLE").toString());			
			}
		}
	}

	/**
	 * Sends a single-id list to the change access check, which returns a map from change id to
	 * Boolean. The result is true only when that map holds this id with the value true. changeId
	 * must be a Long.
	 */
	public Boolean  isUserAllowedToViewChange (Object changeId) throws Exception {
		Boolean isUserAllowed = false;
		ArrayList<Long>changeArrays = new ArrayList<Long>();
		changeArrays.add((Long)changeId);
		HashMap permissionCheck = AccessTheChange.getInstance().isUserAssociatedToChange(changeArrays,ServiceDeskUtil.getInstance().getUserId());
		if (permissionCheck != null && !permissionCheck.isEmpty() && permissionCheck.containsKey(changeId)) {
			if((Boolean)permissionCheck.get(changeId)) {
				isUserAllowed=true;
			}
		}
		return isUserAllowed;
	}
	/**
	 * Reads change.id from the shape built by getWOAssociatedChange, and returns null when either
	 * level is missing.
	 */
	public Object parseChangeJson(JSONObject changeDetails) throws Exception {
		Object changeId = null;
		JSONObject changeJson = changeDetails.optJSONObject("change");
		if (changeJson != null && changeJson.opt("id") != null ) {
			changeId = changeJson.opt("id");
		}
		return changeId;
	}
	/**
	 * The assets that the user owns (ResourceOwner), each with its id and name, as the chat shows its requester's.
	 * Given a work order, only for a viewer who may access it and only of its requester.
	 */
	public JSONObject getAssetDetails(javax.servlet.http.HttpServletRequest request, Long workorderId, Long userId) throws Exception {
		// The access check runs only when a work order is given; with a null workorderId the
		// assets of userId are returned with no check.
		if (workorderId != null && (!WorkOrderUtil.getInstance().checkUserAccessPersmission(workorderId) || WorkOrderUtil.getInstance().getWorkOrderRequesterID(workorderId) != userId)) {
			throw new SDPAPIException("sdp.common.operation.autherror", 4020);
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("ResourceOwner"));
		// Inner join on RESOURCEID, so only owner rows that have a matching resource produce
		// output.
		query.addJoin(new Join("ResourceOwner", "Resources", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("ResourceOwner", "*"));
		query.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		query.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
		query.setCriteria(new Criteria(Column.getColumn("ResourceOwner", "USERID"), userId, QueryConstants.EQUAL));
		DataObject assetsDO = DataAccessUtil.getInstance().get(query);
		JSONArray assets = new JSONArray();
		// Iterates the Resources rows in the result, one {id,name} entry per resource row.
		java.util.Iterator iter = assetsDO.getRows("Resources");
		while (iter.hasNext()) {
			Row row = (Row) iter.next();
			assets.put(new JSONObject().put("id", row.get("RESOURCEID")).put("name", row.get("RESOURCENAME")));
		}
		return new JSONObject().put("assets", assets);
	}
}
