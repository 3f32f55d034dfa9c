/*
 * Links work orders to purchase orders through rows in the WorkOrderToPurchaseOrder table, removes
 * those links, and builds the queries and JSON that list what is linked. Each string-id entry
 * point parses its ids into Long arrays. The matching Long overload runs a private helper that
 * inserts or deletes link rows, then calls addHistoryEvents to write events on both the work order
 * side and the purchase order side. On the read side, getAssociatedPOs runs
 * getSelectQueryForWOAssociatedPurchaseOrders, and getAssociatedRequestsDetails runs
 * getSelectQueryForPOAssociatedRequests plus its own archived-request query. The only shared state
 * is the lazily created instance and the logger.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderToPurchaseOrderUtil
{
	/**
	 * Used only to log, at FINE level, the SQL generated by the two query builders.
	 */
	private static Logger logger = Logger.getLogger(WorkOrderToPurchaseOrderUtil.class.getName());
	
	/**
	 * Status names passed to POUtil.getPOStatusId, which turns them into status ids for the
	 * associate_po filters in getSelectQueryForWOAssociatedPurchaseOrders.
	 */
	private static final String PENDING_APPROVAL = "Pending Approval";
	private static final String APPROVED = "Approved";
	private static final String REJECTED = "Rejected";
	private static final String CANCELED = "Canceled";
	private static final String PARTIALLY_RECEIVED = "Partially Received";
	private static final String CLOSED = "Closed";
	private static final String OPEN = "Open";
	private static final String ORDERED = "Ordered";
	private static final String RECEIVED = "Items Received";
	private static final String INVOICED_RECEIVED = "Invoice Received";
	private static final String PAYMENT_DONE = "Payment Done";
	
	/**
	 * Created on the first getInstance call. The class keeps no per-call fields, so every caller
	 * shares this one object.
	 */
	private static WorkOrderToPurchaseOrderUtil instance = null;
	
	/**
	 * Builds the instance when it is still null and returns the same object on every later call.
	 */
	public static WorkOrderToPurchaseOrderUtil getInstance()
	{
		if (instance == null)
		{
			instance = new WorkOrderToPurchaseOrderUtil();
		}
		
		return instance;
	}
	
	/**
	 * Parses every id before anything is written. For example, {"12","x"} fails on "x", the
	 * exception is printed, and false comes back with no link rows or history written. Any
	 * exception from the Long overload is also printed and turned into false.
	 */
	public boolean associateWorkOrdersToPurchaseOrder(String[] strWoIds, String strPoId)
	{
		boolean toret = false;
		
		Long[] woIds = new Long[strWoIds.length];
		
		try
		{
			for (int itr = 0; itr < strWoIds.length; itr++)
			{
				woIds[itr] = Long.parseLong(strWoIds[itr]);
			}
			
			Long poId = Long.parseLong(strPoId);
			
			toret = associateWorkOrdersToPurchaseOrder(woIds, poId);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return toret;
	}
		
	/**
	 * Handles many work orders and one purchase order by wrapping poId in a one-element array for
	 * the shared helper. It then logs history from the "PurchaseOrder" side: one event per work
	 * order, plus one event on the purchase order that lists all the work order ids. Exceptions
	 * thrown by the helper before its own try block reach the caller.
	 */
	@SuppressWarnings("unchecked")
	public boolean associateWorkOrdersToPurchaseOrder(Long[] woIds, Long poId) throws Exception{

		boolean toret = associateWorkOrderToPurchaseOrder(woIds, new Long[]{poId});
		
		addHistoryEvents(new Long[] { poId }, woIds, "PurchaseOrder", true);
		
		return toret;
	}

	/**
	 * Same parse-then-delegate shape as the work order entry point. Any parse or delegate failure
	 * is printed and reported as false.
	 */
	public boolean associatePurchaseOrdersToWorkOrder(String[] strPoIds, String strWoId)
	{
		boolean toret = false;
		
		Long[] poIds = new Long[strPoIds.length];
		
		try
		{
			for (int itr = 0; itr < strPoIds.length; itr++)
			{
				poIds[itr] = Long.parseLong(strPoIds[itr]);
			}
			
			Long woId = Long.parseLong(strWoId);
			
			toret = associatePurchaseOrdersToWorkOrder(poIds, woId);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return toret;
	}
		
	/**
	 * The reverse direction: one work order and many purchase orders. History is logged from the
	 * "WorkOrder" side, so each purchase order gets an event naming the work order, and the work
	 * order gets one event listing the purchase order custom ids.
	 */
	public boolean associatePurchaseOrdersToWorkOrder(Long[] poIds, Long woId) throws Exception
	{
		boolean toret = associateWorkOrderToPurchaseOrder(new Long[] {woId}, poIds);
		
		addHistoryEvents(poIds, new Long[] { woId }, "WorkOrder", true);
		
		return toret;
	}

	/**
	 * Parses the ids and delegates. Bad numbers or thrown exceptions give false with nothing
	 * deleted.
	 */
	public boolean detachWorkOrdersFromPurchaseOrder(String[] strWoIds, String strPoId)
	{
		boolean toret = false;
		
		Long[] woIds = new Long[strWoIds.length];
		
		try
		{
			for (int itr = 0; itr < strWoIds.length; itr++)
			{
				woIds[itr] = Long.parseLong(strWoIds[itr]);
			}
			
			Long poId = Long.parseLong(strPoId);
			
			toret = detachWorkOrdersFromPurchaseOrder(woIds, poId);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return toret;
	}
	
	/**
	 * History is written only when the helper returns true. That happens only when link rows
	 * matched and were deleted, and no archived link blocked the result.
	 */
	public boolean detachWorkOrdersFromPurchaseOrder(Long[] woIds, Long poId){
		
		boolean toret = detachWorkOrderAndPurchaseOrder(woIds, new Long[]{poId});
		
		if(toret){
			
			addHistoryEvents(new Long[] { poId }, woIds, "PurchaseOrder", false);
		}
		
		return toret;
	}
	
	/**
	 * The work order id comes first here, the reverse of the attach entry points. Parsing failures
	 * are printed and give false.
	 */
	public boolean detachPurchaseOrdersFromWorkOrder(String strWoId, String[] strPoIds)
	{
		boolean toret = false;
		
		Long[] poIds = new Long[strPoIds.length];
		
		try
		{
			for (int itr = 0; itr < strPoIds.length; itr++)
			{
				poIds[itr] = Long.parseLong(strPoIds[itr]);
			}
			
			Long woId = Long.parseLong(strWoId);
			
			toret = detachPurchaseOrdersFromWorkOrder(woId, poIds);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return toret;
	}
	/**
	 * Detaches many purchase orders from one work order. Detach history from the "WorkOrder" side
	 * is added only when the helper returns true.
	 */
	public boolean detachPurchaseOrdersFromWorkOrder(Long woId, Long[] poIds){
		
		boolean toret = detachWorkOrderAndPurchaseOrder(new Long[]{woId}, poIds);
		
		if(toret){
			
			addHistoryEvents(poIds, new Long[] { woId }, "WorkOrder", false);
		}
		
		return toret;
	}

	/**
	 * First loads the links that already exist for the given purchase orders. Any work order found
	 * there is dropped from woIds before rows are inserted, so one that is already linked to any
	 * of the purchase orders is skipped for all of them. For example, with woIds {5,6} and 5
	 * already linked, only 6 remains. If none remain, false is returned and nothing is added.
	 */
	@SuppressWarnings("unchecked")
	private boolean associateWorkOrderToPurchaseOrder(Long[] woIds, Long[] poIds) throws Exception{

		boolean toret = false;
		QueryGenerator queryObj = new QueryGenerator("purchaseRequest","purchase_orders");
		queryObj.addFields(new String[]{"workorder_id","request_id"});
		queryObj.addCriteria(new Compare("purchase_order_id",poIds,8));
		DataObject dObject = new DOManager().getDataObject(queryObj);
		
		// The serviceRequests table appears only when at least one link exists. Otherwise every
		// given work order goes on to the insert step.
		if(dObject.containsTable("serviceRequests")){
			List wo_List = new ArrayList(Arrays.asList(woIds));
			for(Iterator it=dObject.getRows("serviceRequests");it.hasNext();){
				Row wo = (Row)it.next();
				// Removes by value. Only the first equal element is removed, so a duplicate id in
				// woIds survives this pass.
				wo_List.remove((Long)wo.get("WORKORDERID"));
			}
			// Turns the trimmed list back into an array, so the insert loop below sees only work
			// orders that are not yet linked.
			woIds = (Long[])wo_List.toArray(new Long[0]);
			if(woIds.length==0){				
				return toret;	
			}
		}
		
		try{
			DataObject daoToInsert = ResourcesUtil.getInstance().constructDataObject();
			for(int woItr=0; woItr<woIds.length; woItr++){
				for(int poItr=0; poItr<poIds.length; poItr++){
					// The check sits inside the purchase order loop, so it runs once per pair.
					// Work orders for which it returns false get no row and cause no error.
					if(ServiceCatalogUtil.getInstance().isServiceRequest(woIds[woItr])){
						Row rowToAdd = new Row("WorkOrderToPurchaseOrder");
						rowToAdd.set("WORKORDERID", woIds[woItr]);
						rowToAdd.set("PURCHASEORDERID", poIds[poItr]);
						daoToInsert.addRow(rowToAdd);
					}			
				}
			}
			// Every pair goes in through one add call on a single DataObject. Any exception is
			// printed and the method returns false.
			ResourcesUtil.getInstance().add(daoToInsert);
			// True once add returns, even when the service-request check filtered out every pair
			// and no rows were built.
			toret = true;
		}catch(RemoteException e){
			e.printStackTrace();
		} catch (DataAccessException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return toret;
	}
	
	/**
	 * Exactly one of woIds or poIds must hold a single id. If both do, the second block replaces
	 * the first with an equivalent condition. If neither does, condition stays null, the and call
	 * below fails, and the exception turns into false.
	 */
	@SuppressWarnings("unchecked")
	private boolean detachWorkOrderAndPurchaseOrder(Long[] woIds, Long[] poIds){
		
		boolean toret = false;
		Criteria condition = null;
	
		try{
			
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("WorkOrderToPurchaseOrder"));
			query.addSelectColumn(Column.getColumn("WorkOrderToPurchaseOrder", "WORKORDERID"));
			query.addSelectColumn(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID"));
			
			if(woIds.length == 1){
				
				condition = new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "WORKORDERID"), woIds[0] , QueryConstants.EQUAL);
				condition = condition.and(new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID"),poIds , QueryConstants.IN));
			}
			if(poIds.length == 1){

				condition = new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID"), poIds[0] , QueryConstants.EQUAL);
				condition = condition.and(new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "WORKORDERID"), woIds , QueryConstants.IN));
			}
			// Excludes link rows whose work order appears among WorkOrder rows with ISPARENT
			// false. Only links to other work orders are matched, read and deleted.
			SelectQueryImpl srSubQryForTrash=new SelectQueryImpl(Table.getTable("WorkOrder"));
			srSubQryForTrash.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
			srSubQryForTrash.setCriteria(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), false, QueryConstants.EQUAL));
			DerivedColumn srcondtlColumn=new DerivedColumn("WORKORDERID",srSubQryForTrash);
			condition=condition.and(new Criteria(Column.getColumn("WorkOrderToPurchaseOrder","WORKORDERID"),srcondtlColumn,QueryConstants.NOT_IN));
			// The same condition object drives both the existence read and the delete at the next
			// step, so exactly the rows that were read are the ones removed.
			query.setCriteria(condition);
			DataObject dObject = DataAccessUtil.getInstance().get(query);
			
			// With no matching link rows, the method returns false before any delete, and the
			// callers write no history.
			if(dObject.containsTable("WorkOrderToPurchaseOrder")){
                
				// Deletes by criteria instead of by the fetched rows. The deletion has already
				// happened by the time the archived check below runs.
				ResourcesUtil.getInstance().delete(condition);
			}	
			else{
				return toret;
			}
			
			// For a single purchase order, this looks up its archived request links. If any given
			// work order is among them, false is returned. The delete above stays in place, and
			// the callers skip their history events.
			if(poIds.length == 1) //Archive PO - Associated Service Requests Query
			{
				QueryGenerator queryObj = new QueryGenerator("purchaseorders","archieved_requests");
				queryObj.addFields(new String[]{"arc_req_workOrderId"});
				queryObj.addCriteria(new Compare("id",poIds,8));
				DataObject dObj = new DOManager().getDataObject(queryObj);
				if(dObj.containsTable("Arc_WorkOrderToPurchaseOrder"))
				{
					List<Long> archievedRequestIds = new ArrayList( Arrays.asList(woIds));
					for(Iterator it=dObj.getRows("Arc_WorkOrderToPurchaseOrder");it.hasNext();){
						Row wo = (Row)it.next();
						if(archievedRequestIds.contains((Long)wo.get("WORKORDERID")))
						{
							return toret;
						}					
					}					
				}				
			}
			
			// Reached only after rows were found and deleted and no archived link matched one of
			// the given work orders.
			toret = true;
		}
		catch(RemoteException e){
			e.printStackTrace();
		} catch (DataAccessException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return toret;	
	}
	
	/**
	 * Assumes the custom-id array lines up index by index with poIds. In the "WorkOrder" shape
	 * there is one work order and many purchase orders; any other fromModule value means one
	 * purchase order and many work orders. The callers ignore the boolean result.
	 */
	private boolean addHistoryEvents(Long[] poIds, Long[] woIds, String fromModule, boolean isAssociation){
		
		boolean toret = false;
		
		PurchaseFactory factory = new PurchaseFactory("PurchaseOrder");
		
		String[] poCustomIds = WOToPOCommonUtil.getInstance().getPoCustomIDs(poIds);
		
		try{
			
			if("WorkOrder".equals(fromModule)){
				
				// Collects custom ids joined by commas. For example, ids A and B build "A,B," and
				// the substring below trims this to "A,B" for the single work order event.
				String strPoIds = "";
				
				for(int itr = 0; itr < poIds.length; itr++){
					
					strPoIds += poCustomIds[itr] + ",";
					
					if(isAssociation){
						
						// Each purchase order gets its own event naming the one work order id.
						// Only woIds[0] is used in this branch.
						factory.addEventToPOHistory(poIds[itr], null, null, null, null, "WOID", Long.toString(woIds[0]), null, "ASSOCIATED_TO_WO");	
					}
					else{
						
						factory.addEventToPOHistory(poIds[itr], null, null, null, null, "WOID", Long.toString(woIds[0]), null, "DETACHED_FROM_WO");
					}
				}
				
				// An empty poIds makes the length -1, so substring throws. The catch below then
				// returns false, and no work order event is written.
				strPoIds = strPoIds.substring(0, strPoIds.length() - 1);
				
				if(isAssociation){
					
					WOToPOCommonUtil.getInstance().addEventToWOHistory(woIds[0], null, "ASSOCIATE_PO", "POID", strPoIds, null);
				}
				else{
					
					WOToPOCommonUtil.getInstance().addEventToWOHistory(woIds[0], null, "DETACH_PO", "POID", strPoIds, null);
				}
			}
			else{
				
				String strWoIds = "";
				
				// Each work order gets an event naming only the first purchase order's custom id.
				// The raw Long ids are collected for the single purchase order event.
				for(int itr = 0; itr < woIds.length; itr++){
					
					strWoIds += Long.toString(woIds[itr]) + ",";
					
					if(isAssociation){
						
						WOToPOCommonUtil.getInstance().addEventToWOHistory(woIds[itr], null, "ASSOCIATED_TO_PO", "POID", poCustomIds[0], null);
					}
					else{
						
						WOToPOCommonUtil.getInstance().addEventToWOHistory(woIds[itr], null, "DETACHED_FROM_PO", "POID", poCustomIds[0], null);
					}
				}
				
				// Drops the trailing comma. For example, {3,4} builds "3,4," and becomes "3,4". An
				// empty woIds throws here and gives false.
				strWoIds = strWoIds.substring(0, strWoIds.length() - 1);
				
				if(isAssociation){
					
					factory.addEventToPOHistory(poIds[0], null, null, null, null, "WOID", strWoIds, null, "ASSOCIATE_WO");
				}
				else{
					factory.addEventToPOHistory(poIds[0], null, null, null, null, "WOID", strWoIds, null, "DETACH_WO");
				}
			}
			
			toret = true;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return toret;
	}
	
	/**
	 * Returns the JSONObject(converted from DataObject) of the "view_associated_requests" listview 
	 * @param viewName
	 * @param poId
	 * @return JSONObject 
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getAssociatedRequestsDetails(String viewName, Long poId){
		
		// Builds {"requests":[...]}: live rows first, then archived rows, each carrying isArchive
		// as the string "false" or "true". If anything outside the per-row blocks throws, the
		// returned object has no "requests" key. Each row has its own try, so one bad row is
		// printed and skipped without stopping the rest.
		Long userId = 0L;
		SelectQuery assReqsQry = null;
		JSONObject retObj = null;
		JSONArray jsonArr = null;
		
		try{
			
			retObj = new JSONObject();
			jsonArr = new JSONArray(); 
			userId = ServiceDeskUtil.getInstance().getUserId();
			SDResourceBundle bnd = new SDResourceBundle(com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().getLocale(userId));
			// Maps owner ids to technician names. It is looked up once and reused for both live
			// and archived rows.
			Hashtable techniciansHash = ServiceDeskUtil.getInstance().getAllTechnician();
			// The live rows come from whatever query the builder returns for the
			// "view_associated_requests" operation and the given view name.
			assReqsQry = getSelectQueryForPOAssociatedRequests("view_associated_requests",
	    			"Service_Requests", viewName, userId, poId);			

			DataObject dataObj = DataAccessUtil.getInstance().get(assReqsQry);
			
			if(dataObj != null && !dataObj.isEmpty()){
				
				Iterator rows = dataObj.getRows("WorkOrder");
				
				while(rows.hasNext()){
					
					try{
						Row woRow = (Row) rows.next();						
						JSONObject jsonRow = new JSONObject();
						
						//Fetch Request ID
						Long woId = (Long) woRow.get("WORKORDERID");
						
						//Fetch Request Subject
						String subject = (String) woRow.get("TITLE");
						
						//Fetch Request Due By
						Long dueByTime = (Long) woRow.get("DUEBYTIME");
						String dueByStr = ServiceDeskUtil.getTimeAsString(userId, dueByTime, "-");
						
						//Fetching Owner Details
						Row wosRow = dataObj.getRow("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL));
						Long ownerId = (Long)wosRow.get("OWNERID");
						// Falls back to the localized unassigned label when there is no owner, no
						// technician map, or a null or empty name.
						String ownerName = bnd.getString("sdp.requests.common.unAssign");
						if (ownerId != null && techniciansHash != null){
							String name = (String) techniciansHash.get(ownerId);
							if (name != null && !"".equals(name)){
								ownerName = name;
							}
						}
						
						jsonRow.put("isArchive", "false");
						jsonRow.put("woid", woId.toString());
						jsonRow.put("title", subject);
						jsonRow.put("owner", ownerName);
						jsonRow.put("dueby", dueByStr);
						jsonArr.put(jsonRow);
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			
			// Archived Request starts here
			SelectQuery arcReqsQry = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
			arcReqsQry.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
			arcReqsQry.addSelectColumn(Column.getColumn("Arc_WorkOrder", "TITLE"));
			arcReqsQry.addSelectColumn(Column.getColumn("Arc_WorkOrder", "DUEBYTIME"));
			arcReqsQry.addSelectColumn(Column.getColumn("Arc_WorkOrder", "OWNERID"));

			SelectQueryImpl subQry = new SelectQueryImpl(Table.getTable("Arc_WorkOrderToPurchaseOrder"));
			subQry.addSelectColumn(Column.getColumn("Arc_WorkOrderToPurchaseOrder", "WORKORDERID"));
			subQry.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrderToPurchaseOrder", "PURCHASEORDERID"),poId, QueryConstants.EQUAL));

			DerivedColumn condtlColumn = new DerivedColumn("WORKORDERID",subQry);
			arcReqsQry.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"),condtlColumn, QueryConstants.IN));
			DataObject arcDataObj = DataAccessUtil.getInstance().get(arcReqsQry);
			if(arcDataObj != null && !arcDataObj.isEmpty()){
				Iterator arcRows = arcDataObj.getRows("Arc_WorkOrder");
				while(arcRows.hasNext()){
					try{
						Row woRow = (Row) arcRows.next();						
						JSONObject jsonRow = new JSONObject();						
						//Fetch Request ID
						Long woId = (Long) woRow.get("WORKORDERID");
						//Fetch Request Subject
						String subject = (String) woRow.get("TITLE");
						//Fetch Request Due By
						Long dueByTime = (Long) woRow.get("DUEBYTIME");
						String dueByStr = ServiceDeskUtil.getTimeAsString(userId, dueByTime, "-");
						//Fetching Owner Details
						Long ownerId = (Long)woRow.get("OWNERID");
						String ownerName = bnd.getString("sdp.requests.common.unAssign");
						if (ownerId != null && techniciansHash != null){
							String name = (String) techniciansHash.get(ownerId);
							if (name != null && !"".equals(name)){
								ownerName = name;
							}
						}						
						jsonRow.put("isArchive", "true");
						jsonRow.put("woid", woId.toString());
						jsonRow.put("title", subject);
						jsonRow.put("owner", ownerName);
						jsonRow.put("dueby", dueByStr);
						jsonArr.put(jsonRow);	
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			/* Archived Request ends here */
			
			retObj.put("requests", jsonArr);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return retObj;
	}
	
	/**
	 * Archived requests are counted by fetching every link row and taking the DataObject size.
	 * Live requests use a COUNT(UID) column aliased back to UID, and its value is read from column
	 * index 1 of the first row. If no live table is returned, the result is 0. Query exceptions
	 * reach the caller.
	 */
	public int getAssociatedPRCount(Long serviceRequestId, boolean isArchivedRequest) throws Exception{
	
		if(isArchivedRequest){
			SelectQuery query = new SelectQueryImpl(Table.getTable("Arc_WOToPurchaseRequests"));			
			query.addSelectColumn(Column.getColumn("Arc_WOToPurchaseRequests", "*"));
			query.setCriteria(new Criteria(Column.getColumn("Arc_WOToPurchaseRequests", "WORKORDERID"),serviceRequestId, QueryConstants.EQUAL));				
			return DataAccessUtil.getInstance().get(query).size("Arc_WOToPurchaseRequests");
		}
		else{
			SelectQuery query = new SelectQueryImpl(Table.getTable("WOToPurchaseRequests"));			
			Column countColumn = Column.getColumn("WOToPurchaseRequests","UID").count();
			countColumn.setColumnName("UID");
			countColumn.setColumnAlias("UID");
			countColumn.setTableAlias("WOToPurchaseRequests");
			query.addSelectColumn(countColumn);
			query.setCriteria(new Criteria(Column.getColumn("WOToPurchaseRequests", "WORKORDERID"),serviceRequestId, QueryConstants.EQUAL));
			DataObject dObject = DataAccessUtil.getInstance().get(query);
			if(dObject.containsTable("WOToPurchaseRequests")){
				return (Integer) dObject.getFirstRow("WOToPurchaseRequests").get(1);
			}
		}
		return 0 ;
	}
	
	/**
	 * Returns purchase order custom id mapped to status name, plus a "purchaseStatus" entry
	 * holding the name of the lowest status id seen. Any exception is printed, and the map
	 * returned may be partial and lack "purchaseStatus".
	 */
	@SuppressWarnings("unchecked")
	public Map<String,String> getAssociatedPOs(Long workOrderID, boolean isArchivedReq){
				
		Map<String,String> toReturn = new HashMap<String, String>();
		try{
			SelectQuery query = null;
			// Starting value for the lowest-status search. For example, rows with STATUSID 4 and 2
			// lower it to 2, and "purchaseStatus" becomes that status's name.
			long poStatus = 11;
			String purchaseStatus = "";
	    	// The builder limits the result to the first 25 purchase orders by order date. Only
	    	// those rows feed this map and the lowest-status choice.
	    	query = getSelectQueryForWOAssociatedPurchaseOrders("view_associated_pos","ALL_POs",workOrderID, isArchivedReq);			
			DataObject dataObj = DataAccessUtil.getInstance().get(query);
			
			if(dataObj != null && !dataObj.isEmpty()){
				Iterator rows = dataObj.getRows("PurchaseOrder");
				while(rows.hasNext()){
					Row trow = (Row)rows.next();									
					String poCustomId = (String)trow.get("POCUSTOMID"); 
					Long statusId = (Long) trow.get("STATUSID"); 
					if(statusId < poStatus)
						poStatus = statusId;						
					Row srow = dataObj.getRow("POStatus",new Criteria(Column.getColumn("POStatus", "STATUSID"), statusId, QueryConstants.EQUAL));
					String status = (String)srow.get("STATUSNAME");
					toReturn.put(poCustomId.toString(), status);
				}
				// The lookup reads only POStatus rows fetched by the join. If no row has an id at
				// or below the starting value, the lookup finds nothing, and "purchaseStatus"
				// stays an empty string.
				Row frow = dataObj.getRow("POStatus",new Criteria(Column.getColumn("POStatus", "STATUSID"), new Long(poStatus), QueryConstants.EQUAL));
				if(frow != null)
					purchaseStatus = (String)frow.get("STATUSNAME");			
			}
			toReturn.put("purchaseStatus", purchaseStatus);										
		}		
		catch(RemoteException e){
			e.printStackTrace();
		} catch (DataAccessException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return toReturn;
	}
	
	/**
	 * Users of any type other than "Requester" always get true. Requesters depend on the
	 * WOToPOAssociation global config value, read with Boolean.valueOf, so only a case-insensitive
	 * "true" grants access. A missing row or any exception leaves false.
	 */
	public boolean canUserViewAssociatedPO()
	{
		boolean toReturn = false;
		
		try
		{
			if("Requester".equals(ServiceDeskUtil.getInstance().getUserType()))
			{
				DataObject gblCfg = ServiceDeskUtil.getInstance().getGlobalConfigCache();
				Criteria cond = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "WOToPOAssociation", QueryConstants.EQUAL);
				Row configRow = gblCfg.getRow("GlobalConfig",cond);
				String paramval = (String)configRow.get("PARAMVALUE");
				toReturn = Boolean.valueOf(paramval);
			}
			else
			{
				toReturn = true;
			}
		}
		catch(Exception ex){			
		}
		
		return toReturn;
	}
	/**
	 * Same rule as the purchase order check, but it reads the WOToPRAssociation config category.
	 */
	public boolean canUserViewAssociatedPR()
	{
		boolean toReturn = false;
		
		try
		{
			if("Requester".equals(ServiceDeskUtil.getInstance().getUserType()))
			{
				DataObject gblCfg = ServiceDeskUtil.getInstance().getGlobalConfigCache();
				Criteria cond = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "WOToPRAssociation", QueryConstants.EQUAL);
				Row configRow = gblCfg.getRow("GlobalConfig",cond);
				String paramval = (String)configRow.get("PARAMVALUE");
				toReturn = Boolean.valueOf(paramval);
			}
			else
			{
				toReturn = true;
			}
		}
		catch(Exception ex){			
		}
		
		return toReturn;
	}
	
	/**
	 * Requires both the purchase order visibility rule and the work order access check for the
	 * given operation. Any exception is swallowed and gives false.
	 */
	public boolean checkUserPermission(Long workOrderID, String operation)
	{
		boolean toReturn = false;
		
		try
		{			
			if(canUserViewAssociatedPO())
			{
				DataObject personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(workOrderID);
				
				if(WorkOrderUtil.getInstance().checkUserAccessPersmission(workOrderID,personalityDO,operation))
				{
					toReturn = true;
				}
			}	
		}
		catch(Exception ex){		
		}
		
		return toReturn;
	}
	
	/**
	 * Every operation shares the base part: an inner join to POStatus, a left join to AaaUser for
	 * the owner name, the selected columns, 25 rows from the first, and a descending sort on
	 * DATEORDERED. Operations other than the two named ones get no criteria. Exceptions are
	 * printed, and the query built so far is still returned.
	 */
	@SuppressWarnings("unchecked")
	public SelectQuery getSelectQueryForWOAssociatedPurchaseOrders(String operation, String poStatus, Long workOrderID, boolean isArchivedReq) {
		Table poTable = Table.getTable("PurchaseOrder");
		SelectQueryImpl query = new SelectQueryImpl(poTable);

		try {
			String[] baseTableColumns1 = { "STATUSID" };
			String[] referencedTableColumns1 = { "STATUSID" };
			Join join_po1_pos1 = new Join("PurchaseOrder", "POStatus", baseTableColumns1, referencedTableColumns1, Join.INNER_JOIN);
			query.addJoin(join_po1_pos1);

			String[] baseTableColumns2 = { "OWNERID" };
			String[] referencedTableColumns2 = { "USER_ID" };
			Join join_po1_aaauser2 = new Join("PurchaseOrder", "AaaUser", baseTableColumns2, referencedTableColumns2, Join.LEFT_JOIN);
			query.addJoin(join_po1_aaauser2);

			query.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID", "PurchaseOrderID"));
			query.addSelectColumn(Column.getColumn("PurchaseOrder", "POCUSTOMID", "POCustomID"));
			query.addSelectColumn(Column.getColumn("PurchaseOrder", "PONAME", "POName"));
			query.addSelectColumn(Column.getColumn("PurchaseOrder", "OWNERID"));
			query.addSelectColumn(Column.getColumn("PurchaseOrder", "DATEORDERED"));
			query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "Owner"));
			query.addSelectColumn(Column.getColumn("PurchaseOrder", "DATEREQUIRED", "Required By"));
			query.addSelectColumn(Column.getColumn("PurchaseOrder", "STATUSID"));
			query.addSelectColumn(Column.getColumn("POStatus", "STATUSID"));
			query.addSelectColumn(Column.getColumn("POStatus", "STATUSNAME", "Status"));

			POUtil poUtil = new POUtil();
			Criteria condition = null;
			if ("view_associated_pos".equals(operation)) {
				
				String mappedTable=null;
				String[] baseTableColumns3 = { "PURCHASEORDERID" };
				String[] referenceTableColumns3 = { "PURCHASEORDERID" };
				if(isArchivedReq)
				{
					mappedTable="Arc_WorkOrderToPurchaseOrder";
				}
				else
				{
					 mappedTable="WorkOrderToPurchaseOrder";

				}
				
				// Joins the archived or live link table to match the request type. The equality
				// filter on its WORKORDERID keeps only purchase orders that have a link row for
				// this work order.
				Join join_po_wtp = new Join("PurchaseOrder", mappedTable, baseTableColumns3, referenceTableColumns3, Join.LEFT_JOIN);
				query.addJoin(join_po_wtp);

				condition = new Criteria(Column.getColumn(mappedTable, "WORKORDERID"), workOrderID, QueryConstants.EQUAL);
				query.setCriteria(condition);

			} else if ("associate_po".equals(operation)) {

				// A null status or "ALL_POs" excludes Rejected and Canceled orders. An
				// unrecognized keyword leaves condition null, which the null check below handles.
				if (poStatus != null && !"ALL_POs".equals(poStatus)) {

					if ("Pending_Approval_POs".equals(poStatus)) {
						condition = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), poUtil.getPOStatusId(PENDING_APPROVAL), QueryConstants.EQUAL);
					} else if ("Approved_POs".equals(poStatus)) {
						condition = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), poUtil.getPOStatusId(APPROVED), QueryConstants.EQUAL);
					} else if ("Open_POs".equals(poStatus)) {
						condition = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), poUtil.getPOStatusId(OPEN), QueryConstants.EQUAL);
					} else if ("PartiallyReceived_POs".equals(poStatus)) {
						condition = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), poUtil.getPOStatusId(PARTIALLY_RECEIVED), QueryConstants.EQUAL);
					} else if ("Closed_POs".equals(poStatus)) {
						condition = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), poUtil.getPOStatusId(CLOSED), QueryConstants.EQUAL);
					} else if ("Ordered_POs".equals(poStatus)) {
						condition = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), poUtil.getPOStatusId(ORDERED), QueryConstants.EQUAL);
					} else if ("Received_POs".equals(poStatus)) {
						condition = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), poUtil.getPOStatusId(RECEIVED), QueryConstants.EQUAL);						
					}

				} else {

					condition = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), poUtil.getPOStatusId(REJECTED), QueryConstants.NOT_EQUAL);
					condition = condition.and(new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), poUtil.getPOStatusId(CANCELED), QueryConstants.NOT_EQUAL));
				}

				// Excludes purchase orders already linked directly to this work order, so the list
				// offers only new candidates.
				SelectQueryImpl subQry = new SelectQueryImpl(Table.getTable("WorkOrderToPurchaseOrder"));
				subQry.addSelectColumn(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID"));
				subQry.setCriteria(new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "WORKORDERID"), workOrderID, QueryConstants.EQUAL));
				DerivedColumn condtlColumn = new DerivedColumn("PURCHASEORDERID", subQry);

				
				if (condition == null) {
					condition = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), condtlColumn, QueryConstants.NOT_IN);
				} else {
					condition = condition.and(new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), condtlColumn, QueryConstants.NOT_IN));
				}
				
				String[] purchaseRequestId = {"REQUESTID"};
				// Also excludes purchase orders reached from this work order's purchase requests
				// through PRPOAssociation.
				SelectQueryImpl poSubQry = new SelectQueryImpl(Table.getTable("WOToPurchaseRequests"));
				poSubQry.addSelectColumn(Column.getColumn("PRPOAssociation", "PURCHASEORDERID"));				
				Join join_wopr_prassociation = new Join("WOToPurchaseRequests","PRPOAssociation",purchaseRequestId,purchaseRequestId,Join.INNER_JOIN);
				poSubQry.addJoin(join_wopr_prassociation);				
				poSubQry.setCriteria(new Criteria(Column.getColumn("WOToPurchaseRequests","WORKORDERID"), workOrderID, QueryConstants.EQUAL));
				DerivedColumn pocondtlColumn = new DerivedColumn("PURCHASEORDERID",poSubQry);
				
				Criteria poCriteria = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), pocondtlColumn, QueryConstants.NOT_IN);
				
				condition=condition.and(poCriteria);
				
				query.setCriteria(condition);
				// With an MSP license, a purchase order qualifies only when its mapped account is
				// the work order's site account or the MSP organization account. The account name
				// is also added to the columns.
				if(ServiceDeskUtil.isMSPLicense()){
					query.addJoin(new Join("PurchaseOrder","POAccMapping",new String[]{"PURCHASEORDERID"},new String[]{"PURCHASEORDERID"},Join.INNER_JOIN));
					query.addJoin(new Join("POAccMapping", "AccountDefinition",new String[]{"ACCOUNTID"},new String[]{"ORG_ID"}, Join.INNER_JOIN));
					query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME","AccountName"));

					SelectQueryImpl accSubQry = new SelectQueryImpl(Table.getTable("WorkOrder"));
					accSubQry.addJoin(new Join("WorkOrder","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},Join.INNER_JOIN));
					accSubQry.addSelectColumn(Column.getColumn("AccountSiteMapping", "ACCOUNTID"));
					accSubQry.setCriteria(new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), workOrderID, QueryConstants.EQUAL));
					DerivedColumn woAccount = new DerivedColumn("ACCOUNTID",accSubQry);
					Criteria woAcccountCri = new Criteria(Column.getColumn("POAccMapping","ACCOUNTID"), woAccount, QueryConstants.EQUAL);
					Criteria mspAccountCri = new Criteria(Column.getColumn("POAccMapping","ACCOUNTID"), MSPFactory.getAccountUtil().getMSPOrganization(), QueryConstants.EQUAL);
					Criteria existingCri = query.getCriteria();
					query.setCriteria(existingCri.and((woAcccountCri.or(mspAccountCri))));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try{
			query.setRange(new Range(1, 25));
			query.addSortColumn(new SortColumn(Column.getColumn("PurchaseOrder","DATEORDERED"),false));
			// The modified query is used only to produce SQL for the FINE log. The caller receives
			// the unmodified query object.
			SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(query);            
			String sql = RelationalAPI.getInstance().getSelectSQL(qry);
			logger.log(Level.FINE,"Query is {0}",sql);			           
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return query;
	}
	
	@SuppressWarnings("unchecked")
	public SelectQuery getSelectQueryForPOAssociatedRequests(String operation, String globalViewName, String viewName, Long loggedInUserID, Long purchaseOrderID) {
		SelectQuery query = null;
		try {
			if ("associate_requests".equals(operation)) {

				query = WorkOrderUtil.getInstance().getSelectQuery(globalViewName, viewName, loggedInUserID, new HashMap());
				Criteria condition = query.getCriteria();

				SelectQueryImpl subQry = new SelectQueryImpl(Table.getTable("WorkOrderToPurchaseOrder"));
				subQry.addSelectColumn(Column.getColumn("WorkOrderToPurchaseOrder", "WORKORDERID"));
				subQry.setCriteria(new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID"), purchaseOrderID, QueryConstants.EQUAL));
				DerivedColumn condtlColumn = new DerivedColumn("WORKORDERID", subQry);

				// Removes requests already linked to this purchase order.
				condition = condition.and(new Criteria(Column.getColumn("wo", "WORKORDERID"), condtlColumn, QueryConstants.NOT_IN));

				String[] workOrderId = {"WORKORDERID"};
				String[] requestId = {"REQUESTID"};
				// Removes requests whose purchase requests are tied to this purchase order through
				// PRPOAssociation.
				SelectQueryImpl srSubQry = new SelectQueryImpl(Table.getTable("WOToPurchaseRequests"));
				srSubQry.addSelectColumn(Column.getColumn("WOToPurchaseRequests", "WORKORDERID"));
				
				Join joinPRtoWorkOrder = new Join("WOToPurchaseRequests","WorkOrder",workOrderId,workOrderId,Join.LEFT_JOIN);
				srSubQry.addJoin(joinPRtoWorkOrder);
				Join joinPRtoPO = new Join("WOToPurchaseRequests","PRPOAssociation",requestId,requestId,Join.LEFT_JOIN);
				srSubQry.addJoin(joinPRtoPO);
				srSubQry.setCriteria(new Criteria(Column.getColumn("PRPOAssociation", "PURCHASEORDERID"), purchaseOrderID, QueryConstants.EQUAL));
				DerivedColumn srcondtlColumn = new DerivedColumn("WORKORDERID", srSubQry);
				condition = condition.and(new Criteria(Column.getColumn("wo", "WORKORDERID"), srcondtlColumn, QueryConstants.NOT_IN));
				query.setCriteria(condition);
				if(ServiceDeskUtil.isMSPLicense()){
					// The join names the alias "wo" so it attaches to the WorkOrder table already
					// in the view query.
					query.addJoin(new Join("WorkOrder","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},"wo","AccountSiteMapping",Join.INNER_JOIN));
					query.addJoin(new Join("AccountSiteMapping", "AccountDefinition",new String[]{"ACCOUNTID"},new String[]{"ORG_ID"}, Join.INNER_JOIN));
					query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME","AccountName"));

					// Restrict to requests of the PO's account unless the PO belongs to the MSP organization
					if(!(MSPFactory.getMSPDeskUtil().getPOAccountId(purchaseOrderID).equals(MSPFactory.getAccountUtil().getMSPOrganization())))
					{
						// Keeps only requests whose site account is mapped to this purchase order.
						// If the query has no criteria yet, this becomes the whole criteria.
						query.addJoin(new Join("AccountSiteMapping", "POAccMapping", new String[]{"ACCOUNTID"},new String[]{"ACCOUNTID"}, Join.INNER_JOIN));
						Criteria accCriteria  = new Criteria(Column.getColumn("POAccMapping","PURCHASEORDERID"),purchaseOrderID, QueryConstants.EQUAL);
						Criteria existCriteria = query.getCriteria();
						existCriteria = existCriteria == null?accCriteria:existCriteria.and(accCriteria);
						query.setCriteria(existCriteria);
					}
				}
			}
			// The SQL is logged at FINE. Any exception here is printed, and the query built so far
			// is still returned.
			SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(query);
			String sql = RelationalAPI.getInstance().getSelectSQL(qry);
			logger.log(Level.FINE,"Query is {0}",sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return query;
	}
	
}
