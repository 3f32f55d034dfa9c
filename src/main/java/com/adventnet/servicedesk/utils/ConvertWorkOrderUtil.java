/*
 * Converts a service request into an incident request inside one user transaction, and decides
 * whether that conversion may be offered. convertToIncident records the latest history id, clears
 * the catalog and approval state, lets WorkOrderOperationUtil apply the form, and may create tasks
 * from the new template. It then removes the service-table, resource, approval, purchase order and
 * purchase request links and rewrites the history; any exception rolls back the transaction and is
 * rethrown. checkConvertableRequest and getNotesAttributes both read the PO/PR data that
 * getAssociatedPRAndPOStatus collects and getSRToPOAndPRAssociation turns into flags.
 * retainOrResetValues copies site, technician and group values from the stored work order back
 * into the form.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ConvertWorkOrderUtil 
{
	
	/**
	 * Shared instance that getInstance creates on its first call and returns on every later call.
	 */
	private static ConvertWorkOrderUtil cwUtil = null; 
	private static Logger logger=Logger.getLogger(ConvertWorkOrderUtil.class.getName());
	/**
	 * PO and PR are keys in the map built by getAssociatedPRAndPOStatus; the four lowercase
	 * constants below are keys in the JSON built by getSRToPOAndPRAssociation.
	 */
	public static final String PO="PO";
	public static final String PR="PR";
	public static final String HASPO="haspo";
  public static final String HASPR="haspr";
	public static final String HASCANCELLEDPO="hascancelledpo";
  public static final String HASCLOSEDPR="hasclosedpr";
	public ConvertWorkOrderUtil() throws Exception
	{
	}

	public static ConvertWorkOrderUtil getInstance() throws Exception
	{
		if(cwUtil == null)
		{
			cwUtil = new ConvertWorkOrderUtil();
		}
		return cwUtil;
		
	}

	/**
	 * The order of steps matters: the history id is read before anything changes, so handleHistory
	 * can later delete every history row the conversion wrote. If updateRequest returns false,
	 * none of the cleanup runs, but the field changes from updateFields are still committed.
	 */
	public void convertToIncident(HttpServletRequest request,WorkOrderForm woForm, Long woID,Long oldServiceId,Long oldTemplateID,String newTemplateId,String isTasksOverwrite) throws Exception
	{
		try
		{
			ResourcesUtil.getInstance().getUserTransaction().begin();
			Long preHistoryID=getHistoryIDBeforeConvert(woID);
			// Clears IS_CATALOG_TEMPLATE, so checkConvertableRequest, which requires that flag to
			// be true, returns false for this request afterwards.
			updateFields(woID);
			boolean isRequestConverted=WorkOrderOperationUtil.getInstance().updateRequest(woForm,request);
			//Removing associated entry in the Service Tables
			if(isRequestConverted){
				//now try to create tasks from the given template
				//if overwrite option is selected, then only tasks from the new template are to be created
				if ("on".equalsIgnoreCase(isTasksOverwrite) || "true".equalsIgnoreCase(isTasksOverwrite)) {
					// Tasks are created only when isTasksOverwrite is "on" or "true", ignoring
					// case; any other value, null included, skips task creation.
					createTask(request, newTemplateId, woID);
				}
					// oldServiceId selects the service-specific table whose row for this work
					// order is removed.
					deleteServiceTable(woID,oldServiceId);
					deleteResources(woID);
					deleteApproval(woID);
					dissociatePurchaseOrder(woID);
					dissociatePurchaseRequest(woID);
					handleHistory(preHistoryID,woID,newTemplateId,oldTemplateID,request);
			}
			ResourcesUtil.getInstance().getUserTransaction().commit();

			logger.log(Level.FINE,"Service Request converted to Incident Request.Ticket is "+woID);
		}
		catch(Exception e)
		{
			// The rollback undoes every step above, including task creation and link removal,
			// before the original exception is rethrown.
			HdServiceDeskUtil.rollback("Exception while rolling back transaction, Service Request --> Incident Request conversion");
			logger.log(Level.SEVERE,"Exception while converting Service Request to Incident Request : "+woID, e);
			throw e;
		}
	}

	/**
	 * Loads the WorkOrder row and its WorkOrderStates row through an inner join, then updates both
	 * rows and persists them with a single update call. The due-by time becomes 0, escalation is
	 * cleared and the approval status is set to null.
	 */
	private void updateFields(Long woID) throws DataAccessException, Exception
	{
		Criteria critWO =  new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),woID,QueryConstants.EQUAL);
		SelectQueryImpl woSQImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
		
		Join woStatesJoin = new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},Join.INNER_JOIN);
		woSQImpl.addJoin(woStatesJoin);
		
		woSQImpl.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
		woSQImpl.addSelectColumn(Column.getColumn("WorkOrder","IS_CATALOG_TEMPLATE"));
		woSQImpl.addSelectColumn(Column.getColumn("WorkOrder","DUEBYTIME"));
		woSQImpl.addSelectColumn(Column.getColumn("WorkOrderStates","WORKORDERID"));
		woSQImpl.addSelectColumn(Column.getColumn("WorkOrderStates","ISESCALATED"));
		woSQImpl.addSelectColumn(Column.getColumn("WorkOrderStates","APPR_STATUSID"));
		woSQImpl.setCriteria(critWO);
		DataObject woDO = DataAccessUtil.getInstance().get(woSQImpl);
		
		Row woRow = woDO.getRow("WorkOrder");
		woRow.set("IS_CATALOG_TEMPLATE", Boolean.valueOf(false));
		woRow.set("DUEBYTIME", Long.valueOf(0));
		woDO.updateRow(woRow);
		Row wosRow = woDO.getRow("WorkOrderStates");
		wosRow.set("ISESCALATED", Boolean.valueOf(false));
		wosRow.set("APPR_STATUSID", null);
		woDO.updateRow(wosRow);
		ResourcesUtil.getInstance().update(woDO);
	}

	/**
	 * Runs a query for MAX(HISTORYID) of the given work order. For example, if ids 10, 11 and 12
	 * exist it returns 12. It returns null when the result holds no WorkOrderHistory table.
	 */
	private Long getHistoryIDBeforeConvert(Long woID) throws Exception
	{
		Long latestHistoryID=null;
		SelectQueryImpl sq=new SelectQueryImpl(Table.getTable("WorkOrderHistory"));
		Column historyCol=Column.getColumn("WorkOrderHistory","HISTORYID").maximum();
		historyCol.setColumnName("HISTORYID");
		historyCol.setColumnAlias("Max HistoryID");
		historyCol.setTableAlias("WorkOrderHistory");
		sq.addSelectColumn(historyCol);
		Column woColumn=Column.getColumn("WorkOrderHistory","WORKORDERID").maximum();
		woColumn.setColumnName("WORKORDERID");
		woColumn.setColumnAlias("woID");
		woColumn.setTableAlias("WorkOrderHistory");
		sq.addSelectColumn(woColumn);
		Criteria woCrit=new Criteria(Column.getColumn("WorkOrderHistory","WORKORDERID"),woID,QueryConstants.EQUAL);
		sq.setCriteria(woCrit);
		DataObject historyDO=DataAccessUtil.getInstance().get(sq);
		if(historyDO.containsTable("WorkOrderHistory"))
		{
			latestHistoryID=(Long)historyDO.getFirstValue("WorkOrderHistory","HISTORYID");
		}
		logger.log(Level.FINE,"Latest history ID is"+latestHistoryID);
		return latestHistoryID;
	}
	
	 /**
	  * Delegates to the five-argument version, passing null for udfAliasesOld.
	  */
	 public void setUDFInFormAndRetainValues(WorkOrderForm form,ArrayList newField, DataObject woDO,boolean isOverWrite) throws Exception
	 {
		setUDFInFormAndRetainValues(form, newField, woDO, null, isOverWrite);
	 }
	 
	 /**
	  * Walks each FieldDetail of the new template and hands its name, value and position to
	  * retainOrResetValues; an empty list leaves the form untouched.
	  */
	 public void setUDFInFormAndRetainValues(WorkOrderForm form,ArrayList newField, DataObject woDO,DataObject udfAliasesOld,boolean isOverwrite) throws Exception
	{

	 
	// Retain or reset the form values of each field of the new template
	 if(!newField.isEmpty())
	 {
		 Iterator fdIter=newField.iterator();
		 while(fdIter.hasNext())
		 {
			 FieldDetail fd=(FieldDetail)fdIter.next();
			 String fieldName = fd.getName();
			 // A null value becomes "", so the value != null check in retainOrResetValues always
			 // passes for calls made from here.
			 String value = fd.getValue()!=null? fd.getValue().toString() :"" ;
			 retainOrResetValues(woDO,form,fieldName,value,fd.getPosition());
		 }
	 }
	 
	
	}
	 /**
	  * Creates requests from the new template's tasks for the work order. newTemplateId goes
	  * through Long.valueOf, so a non-numeric id throws NumberFormatException; inside
	  * convertToIncident that causes a rollback.
	  */
	 public void createTask(HttpServletRequest request, String newTemplateId,Long woID) throws Exception
	 {
		 logger.log(Level.FINE,"isTasksOverwrite is on ");
		 
		String[] taskIds = TemplateTaskReqUtils.getInstance().getTemplateTasksAsString(newTemplateId);
		//now creating task is there are tasks for the template,
		if(taskIds!=null && taskIds.length>0){
		 
         ArrayList tasksList = new ArrayList(Arrays.asList(taskIds));
         logger.log(Level.FINE,"tasksList :: "+tasksList);
         String tasksCreationResult =TemplateTaskReqUtils.getInstance().createReq_TempTaskToRequest(woID.toString(), tasksList, Long.valueOf(newTemplateId));
		 
		// The warning is added to the session only for technicians, and only when task creation
		// reports "dependencyCreationFailed".
		if("Technician".equals(ServiceDeskUtil.getInstance().getUserType()) && "dependencyCreationFailed".equals(tasksCreationResult)) {
				 
  			HdServiceDeskUtil.addWarningMessageToSession(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.create.fromtemplate.taskdependency.cannotcreate"));
  		}					
		}	
	}

	 /**
	  * Deletes by WORKORDERID both the generic ServiceCatalog_Fields row and the row in the
	  * service-specific table that ServiceCatalogUtil resolves from oldServiceId.
	  */
	 private void deleteServiceTable(Long woID,Long oldServiceId) throws Exception{

		 logger.log(Level.FINE,"GOING TO DELETE SERVICE TABLES ENTRY FOR WOID "+ woID );
		 String serviceTable=ServiceCatalogUtil.getInstance().getServiceTable(oldServiceId);
		 Row row = new Row("ServiceCatalog_Fields");
		 row.set("WORKORDERID", woID);
		 ResourcesUtil.getInstance().delete(row);
		 Row row1 = new Row(serviceTable);
		 row1.set("WORKORDERID", woID);
		 ResourcesUtil.getInstance().delete(row1);
		 logger.log(Level.FINE,"DELETED THE SERVICE TABLES ENTRY");
	 }
	 
	 /**
	  * Deletes every ApprovalStageMapping row for the work order, in line with the approval status
	  * cleared in updateFields.
	  */
	 private void deleteApproval(Long woID) throws Exception
	 {
		 logger.log(Level.FINE,"GOING TO DELETE APPROVAL ENTRY FOR WOID "+ woID );
		 Criteria woCrit=new Criteria(Column.getColumn("ApprovalStageMapping","WORKORDERID"),woID,QueryConstants.EQUAL);
		 ResourcesUtil.getInstance().delete(woCrit);
		 logger.log(Level.FINE,"DELETED THE APPROVAL ENTRY");
	}
	 
	 /**
	  * The PO ids are read before the link rows are deleted, because they can no longer be queried
	  * afterwards. Each detached PO then gets one DETACH_WO history event.
	  */
	 private void dissociatePurchaseOrder(Long woID) throws Exception
	 {
		 logger.log(Level.FINE,"GOING TO DELETE PO ENTRY FOR WOID "+ woID );
		 Criteria woCrit = new Criteria(Column.getColumn("WorkOrderToPurchaseOrder","WORKORDERID"),woID,QueryConstants.EQUAL);
		 Vector poVec =DBUtilities.getInstance().getResultVector("WorkOrderToPurchaseOrder",woCrit,"PURCHASEORDERID");
		 Long[] poIDs=(Long[]) poVec.toArray(new Long[poVec.size()]);
		 ResourcesUtil.getInstance().delete(woCrit);
		 PurchaseFactory factory = new PurchaseFactory("PurchaseOrder");
	   for(Long poID:poIDs)
	   {
	  	 factory.addEventToPOHistory(poID,null,null,null,null,"WOID",woID,null,"DETACH_WO");
	   }
	   logger.log(Level.FINE,"DELETED THE PO ENTRY");
  }
	 
	 /**
	  * As with purchase orders, the linked PR ids are fetched first, then the WOToPurchaseRequests
	  * links are deleted, and each PR gets a DETACH history event.
	  */
	 private void dissociatePurchaseRequest(Long woID) throws Exception
	 {
		 logger.log(Level.FINE,"GOING TO DELETE PR ENTRY FOR WOID "+ woID );
		 Long[] prIDs = new PurchaseRequestRepository().getAssociatedPurchaseRequests(woID);
		 Criteria woCrit = new Criteria(Column.getColumn("WOToPurchaseRequests","WORKORDERID"),woID,QueryConstants.EQUAL);
		 ResourcesUtil.getInstance().delete(woCrit);
	   for(Long prID:prIDs)
	   {
	  	 WOToPOCommonUtil.getInstance().addEventToPRHistory(prID,"DETACH","SERVICEREQUESTID",woID);
	   }
	   logger.log(Level.FINE,"DELETED THE PR ENTRY");
	 }

	 /**
	  * WO_Resources keys the work order by WOID rather than WORKORDERID.
	  */
	 private void deleteResources(Long woID) throws Exception
	 {
		 logger.log(Level.FINE,"GOING TO RESOURCES ENTRY FOR WOID "+ woID );
		 Row row = new Row("WO_Resources");
		 row.set("WOID", woID);
		 ResourcesUtil.getInstance().delete(row);
		 logger.log(Level.FINE,"DELETED THE RESOURCES ENTRY");
	 }
	 
	 /**
	  * Removes history rows with HISTORYID above preHistoryID; for example, with preHistoryID 12,
	  * rows 13 and 14 written during updateRequest are deleted. It then adds one
	  * SERVICE_TO_INCIDENT entry with a diff row from the old to the new TEMPLATEID. A null
	  * oldTemplateID throws at toString, which rolls back the conversion.
	  */
	 private void handleHistory(Long preHistoryID,Long woID, String newTemplateID, Long oldTemplateID,HttpServletRequest request) throws Exception{

		//deleting unwanted changes in service request
	 
		Criteria woCrit=new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), woID,
	      QueryConstants.EQUAL);
		// The GREATER_THAN bound keeps every history row that existed before the conversion
		// started.
		woCrit=woCrit.and(new Criteria(Column.getColumn("WorkOrderHistory", "HISTORYID"), preHistoryID,QueryConstants.GREATER_THAN));
				
		DataObject delDataObject = DataAccessUtil.getInstance().get("WorkOrderHistory",woCrit);
	
		if (delDataObject!=null) {
			delDataObject.getRows("WorkOrderHistory");
			delDataObject.deleteRows("WorkOrderHistory",woCrit);
			ResourcesUtil.getInstance().update(delDataObject);
		}
		
	//add to history
	DataObject newHistoryDO=DataAccessUtil.getInstance().constructDataObject();
	Row historyRow=new Row("WorkOrderHistory");
	historyRow.set("WORKORDERID",woID);
	historyRow.set("OPERATIONOWNERID",HdServiceDeskUtil.getInstance().getUserId());
	historyRow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
	historyRow.set("OPERATION","SERVICE_TO_INCIDENT");
	historyRow.set("DESCRIPTION",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.convertrequest.servicetoincident.history"));
	newHistoryDO.addRow(historyRow);
		
	Row historyDiffRow=WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"),"TEMPLATEID",oldTemplateID.toString(),newTemplateID);
	newHistoryDO.addRow(historyDiffRow);
	// The history row and its diff row are in one DataObject, so a single add persists them
	// together.
	ResourcesUtil.getInstance().add(newHistoryDO);
	logger.log(Level.FINE,"HISTORY FOR SERVICE REQUEST TO INCIDENT REQUEST CONVERTION");
	}
		
	 
	/**
	 * Loads the work order's personality data, then applies the same checks as the two-argument
	 * version.
	 */
	public boolean checkConvertableRequest(Long woID) throws Exception{
		DataObject personalityDO=WorkOrderUtil.getInstance().getWorkOrderPersonality(woID);
		 return checkConvertableRequest(woID, personalityDO);
	}

	 /**
	  * Returns true only when both tables are present and every condition holds. The user needs
	  * the CreateRequests role and access to the ticket; the status must be pending, the request a
	  * catalog template and not approved, and canShowOrAllowConvert must allow it. Any exception,
	  * including unboxing a null flag, is printed and yields false.
	  */
	 public boolean checkConvertableRequest(Long woID, DataObject personalityDO)
	 {

		boolean convertableRequest=false;
	 	try{
	 		Long[] woArray = new Long[1];
	 		woArray[0] = woID;
	 		
	 		
	 		if(personalityDO.containsTable("WorkOrder")&& personalityDO.containsTable("WorkOrderStates") ){

	 			Row wosRow=personalityDO.getFirstRow("WorkOrderStates");
	 			Long statusID=(Long)wosRow.get("STATUSID");
	 			Boolean isPending=HdServiceDeskUtil.getInstance().getIsPending(statusID);
	 			Long apprStatusID=(Long) wosRow.get("APPR_STATUSID");
	 			boolean isNotApproved=true;
	 			// A null approval status counts as not approved; otherwise only the name
	 			// "Approved" blocks conversion, and an unknown id maps to "None".
	 			if(apprStatusID != null){
	 				String apprStatusName=ApprovalUtil.getApprStatusName(apprStatusID,"None");
	 				isNotApproved=!"Approved".equals(apprStatusName);
	 			}
	 			Row woRow=personalityDO.getFirstRow("WorkOrder");		 			
	 			Boolean isServiceRequest=(Boolean)woRow.get("IS_CATALOG_TEMPLATE");		
	 			if(ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests")&& WorkOrderUtil.getInstance().checkUserAccessPersmission(woID,personalityDO) && isPending && isServiceRequest && isNotApproved && canShowOrAllowConvert(woID)){
	 			convertableRequest=true;
				}
	 		}
	 		logger.log(Level.FINE,"Can Convert Ticket from Service To Incident "+convertableRequest);
	 		return convertableRequest;
	 	}catch(Exception e){
	 		e.printStackTrace();
	 	}
	 	return convertableRequest;
	 }
	 
	 /**
	  * Builds the flags that decide which notes accompany a conversion. The PO/PR flags come from
	  * getSRToPOAndPRAssociation, the approval flag from a non-null APPR_STATUSID, and the
	  * resources flag from any joined WO_Resources row.
	  */
	 public JSONObject getNotesAttributes(Long woId) throws Exception
	 {
	 		JSONObject notesAttr=new JSONObject();
	 		JSONObject srToPOAndPRAssociation= getSRToPOAndPRAssociation(woId);
	 		boolean hasPRForSR=srToPOAndPRAssociation.has(HASPR);
	 		boolean hasPOForSR=srToPOAndPRAssociation.has(HASPO);
	 		notesAttr.put("show_pr_note",hasPRForSR);
	 		notesAttr.put("show_po_note",hasPOForSR);
	 		
	 		//Here it retrieves needed info for service request. 
			Criteria critWO =  new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),woId,QueryConstants.EQUAL);
			SelectQueryImpl woSQImpl = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
			// The left join keeps the WorkOrderStates row even when no resources exist; in that
			// case WO_Resources is absent and show_resources_note is false.
			Join woResourcesJoin = new Join("WorkOrderStates","WO_Resources",new String[]{"WORKORDERID"},new String[]{"WOID"},Join.LEFT_JOIN);
			woSQImpl.addJoin(woResourcesJoin);
	 		woSQImpl.addSelectColumn(Column.getColumn("WorkOrderStates","WORKORDERID"));
			woSQImpl.addSelectColumn(Column.getColumn("WorkOrderStates","APPR_STATUSID"));
			woSQImpl.addSelectColumn(Column.getColumn("WO_Resources","WOID"));
			woSQImpl.addSelectColumn(Column.getColumn("WO_Resources","UID"));
			woSQImpl.setCriteria(critWO);
			DataObject woDO = DataAccessUtil.getInstance().get(woSQImpl);		
			Row wosRow=woDO.getRow("WorkOrderStates");
			Long apprStatusID=(Long) wosRow.get("APPR_STATUSID");
			if(apprStatusID !=null){
			notesAttr.put("show_approval_note", true);
			}
			else{
				notesAttr.put("show_approval_note", false);
			}
			if(woDO.containsTable("WO_Resources")){

				notesAttr.put("show_resources_note", true);
			}
			else{
				notesAttr.put("show_resources_note", false);
			}
			logger.log(Level.FINE,"Notes Attributes "+notesAttr);

	 		return notesAttr;
	 		
	 	}
	 	
	 /**
	  * Sets haspo when any PO status exists, plus hascancelledpo when one of them is "Canceled".
	  * PR statuses give haspr and hasclosedpr from "Closed" in the same way. With no links the
	  * JSON stays empty.
	  */
	 public JSONObject getSRToPOAndPRAssociation(Long woId) throws Exception{
	 	JSONObject srToPOAndPRAssociation=new JSONObject();
	 	Map srToPrAndPoStatus=getAssociatedPRAndPOStatus(woId);
	 	if(srToPrAndPoStatus.containsKey(PO)){
	 		srToPOAndPRAssociation.put(HASPO,true);
	 		srToPOAndPRAssociation.put(HASCANCELLEDPO,((ArrayList)srToPrAndPoStatus.get(PO)).contains("Canceled"));
	 	}
	 	if(srToPrAndPoStatus.containsKey(PR)){
	 		srToPOAndPRAssociation.put(HASPR,true);
	 		srToPOAndPRAssociation.put(HASCLOSEDPR,((ArrayList)srToPrAndPoStatus.get(PR)).contains("Closed"));
	 	}
		logger.log(Level.FINE,"Service Request to PO and PR association details "+srToPOAndPRAssociation);

	 	return srToPOAndPRAssociation;
		}
	 /**
	  * Allows conversion whenever there are no PO or PR links. Otherwise it requires the
	  * ModifyPurchaseOrder role and no cancelled PO, plus the ModifyPR role and no closed PR. For
	  * example, a single open PR with both roles allows it, while any "Canceled" PO status blocks
	  * it whatever the roles.
	  */
	 public boolean canShowOrAllowConvert(Long woId) throws Exception{
	 	boolean showLink=true;
	 	JSONObject srTOPOAndPRAssociation=getSRToPOAndPRAssociation(woId);
	 	if(srTOPOAndPRAssociation.length()>0){
		 	// The casts to boolean are reached only after has(HASPO) is true, and hascancelledpo
		 	// is always set together with haspo, so the key exists.
		 	if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPurchaseOrder") && (!srTOPOAndPRAssociation.has(HASPO) || !(boolean)srTOPOAndPRAssociation.get(HASCANCELLEDPO)) ){
		 	 // hasclosedpr is read only after haspr is confirmed, for the same reason.
		 	 if(!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") || (srTOPOAndPRAssociation.has(HASPR) && (boolean)srTOPOAndPRAssociation.get(HASCLOSEDPR)) ){
		 			showLink = false;
		 	}
		 	}
		 	else{
		 		showLink = false;
		 	}
	 	}
		logger.log(Level.FINE,"Show link  for Convert Request from Service To Incident "+showLink);

	 	return showLink;
	 }  
	 /**
	    * Method is used to get the PR and PO statuses associated with a service request
	    *
	    * @param servicerequestid
	    *
	    * @return Map - The Map will contain the PR status names under PR and the PO status names under PO.
	    *
	    * @exception Exception
	    */
	    public Map getAssociatedPRAndPOStatus(Long servicerequestid) throws Exception
	    {
	    	   // Queries the serviceRequest view for the PR and PO status names of this service
	    	   // request.
	    	   QueryGenerator queryObj = new QueryGenerator("serviceRequest");
	    	   queryObj.addFields(new String[]{"prStatusName","po_statusName"});
	    	   queryObj.addCriteria(new Compare("service_request_id",servicerequestid,0));
	    	   DataObject dObj =new DOManager().getDataObject(queryObj);
				logger.log(Level.FINE,"Associated PO and PR status DO "+dObj);
	    	   Map srToPOAndPRStatusMap=new HashMap();
	    	   // Each key is put in the map only when its status table came back, so a missing key
	    	   // means nothing is linked. Repeated status names are kept, one per row.
	    	   if (dObj.containsTable("purchaseRequestStatus")) {
	    	   		Row rowObj=null;
	    	   		ArrayList prAL=new  ArrayList();
	    	   		for(Iterator it= dObj.getRows("purchaseRequestStatus") ; it.hasNext() ;  )
	    	   		{
	    	   			rowObj=(Row)it.next();
	    	   			prAL.add((String) rowObj.get("STATUSNAME"));
	    	   		}
	    	   		srToPOAndPRStatusMap.put(PR,prAL);
	    	   }
	    	   if (dObj.containsTable("purchaseOrderStatus")) {
	    	   		Row rowObj=null;
	    	   		ArrayList poAL=new  ArrayList();
	    	   		for(Iterator it= dObj.getRows("purchaseOrderStatus") ; it.hasNext() ;  )
	    	      {	
	    	   			rowObj=(Row)it.next();
	    	   			poAL.add((String) rowObj.get("STATUSNAME"));
	    	   		}
	    	   		srToPOAndPRStatusMap.put(PO,poAL);
	    	   }
	    	   logger.log(Level.FINE,"Associated PO and PR status MAP "+srToPOAndPRStatusMap);
	    	     
	 	  return srToPOAndPRStatusMap;
	    }
	    
    /**
     * Only fields placed on the template, with position above 0, are reset from the stored work
     * order. SITEID comes from WorkOrder.SITEID, TECHNICIANID from WorkOrderStates.OWNERID and
     * GROUPID from the WorkOrder_Queue row, each falling back to "0" when missing. Names are
     * matched ignoring case.
     */
    public void retainOrResetValues(DataObject woDO,WorkOrderForm woForm,String name,String value,int position) throws Exception{
	    if(value != null && position > 0)
	    {
	    	if("SITEID".equalsIgnoreCase(name)){
 		 		Long valueFromDB = (Long)woDO.getFirstValue("WorkOrder","SITEID");
 		 	if(valueFromDB!=null) woForm.setSiteID(String.valueOf(valueFromDB));
 		 	else {
 		 		woForm.setSiteID("0");
 		 	}
 		 	  
	    	} else if("TECHNICIANID".equalsIgnoreCase(name)){
	    		Long valueFromDB = (Long)woDO.getFirstValue("WorkOrderStates","OWNERID");
	    		if(valueFromDB!=null) woForm.setTechnician(String.valueOf(valueFromDB));	
	    		else {
	    			woForm.setTechnician("0");
	    		}
	    	} else if("GROUPID".equalsIgnoreCase(name)){
	    		if(woDO.containsTable("WorkOrder_Queue")){
	    		Row woqRow=woDO.getFirstRow("WorkOrder_Queue");
	    		woForm.setGroup(String.valueOf(woqRow.get("QUEUEID")));
	    		}
	    		else {
	    			woForm.setGroup("0");
	    		}
	    	}
	    }
	     // for retaining email field
		  if("EMAILCC".equalsIgnoreCase(name)){
			  if(position < 0){
				  woForm.setEmailCC("");
			  }
		  }
				  
    }
}
