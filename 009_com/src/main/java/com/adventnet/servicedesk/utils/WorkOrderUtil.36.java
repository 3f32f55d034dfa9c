package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

@SuppressWarnings({"unchecked","rawtypes"})
public class WorkOrderUtil {

	private ResourcesUtil rUtil = null;
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());


	public void deleteConversationaAsDesc(Long conversationID)throws Exception{
		SelectQueryImpl conversationDetailsSQL = new SelectQueryImpl(Table.getTable("ConversationDescription"));
		Criteria criteria = new Criteria(Column.getColumn("ConversationDescription","CONVERSATIONID"), conversationID, 0);
		conversationDetailsSQL.addSelectColumn(Column.getColumn("ConversationDescription","*"));
		conversationDetailsSQL.setCriteria(criteria);
		DataObject conversationDO = DataAccessUtil.getInstance().get(conversationDetailsSQL);
		// Only the first description row is looked at, and its attachment is removed only when
		// ATTACHMENTID is set.
		Iterator tmpItr1 = conversationDO.getRows("ConversationDescription");
		if(tmpItr1.hasNext()){
			Row tmpRow1 = (Row)tmpItr1.next();
			Long attachID = (Long)tmpRow1.get("ATTACHMENTID");
			if(attachID != null){
				AttachmentUtil.getInstance().deleteAttachments(attachID);				
			}
		}
	}
	
	
	public boolean moveConversationAttachmentsToWorkorder(Long conversationID,Long workorderID) throws Exception{
		return ConversationUtil.getInstance().moveConversationAttachmentsToWorkorder(conversationID, workorderID);
	}
	
	
	// Returns a new list and never null; a null or empty input gives an empty list. Ids keep their
	// input order, and each id costs one personality fetch.
	public ArrayList checkUserPermissionForList(ArrayList al)throws Exception{
		
		ArrayList returnList = new ArrayList();
		DataObject woDO = null;
		
		if(al == null || al.size() == 0){
			return returnList;
		}
		else{
			for(int i=0;i<al.size();i++){
				Long woId = (Long)al.get(i);
				woDO = getWorkOrderPersonality(woId);
				boolean permission = checkUserAccessPersmission(woId, woDO);
				if(permission){
					returnList.add(woId);
				}
			}
			
			return returnList;
		}
	}
	
	public DataObject getWorkOrderPersonality(Long woID)throws Exception{
		return ConversationUtil.getInstance().getWorkOrderPersonality(woID, null);
	}
	
	public DataObject getWorkOrderPersonality(Long woID, ArrayList escapeList)throws Exception{
		return ConversationUtil.getInstance().getWorkOrderPersonality(woID, escapeList, null);
	}
	
	public DataObject getWorkOrderPersonality(Long woID, ArrayList escapeList, Criteria crit)throws Exception{
		return ConversationUtil.getInstance().getWorkOrderPersonality(woID, escapeList, crit);
	}
	
	public void executeConversationMigration()throws Exception{
		executeConversationMigration(null);
	}
	
	public void executeConversationMigration(Long woID)throws Exception{
		ConversationUtil.getInstance().executeConversationMigration(woID);
	}
	
	public void performConversationMigration(DataObject threadedReqDO, boolean is_WorkEngine_Thread)throws Exception{
		ConversationUtil.getInstance().performConversationMigration(threadedReqDO, is_WorkEngine_Thread);
	}

	public String getClosureCode(Long ccodeid)throws Exception{
		// Assumes a RequestClosureCode row exists for ccodeid; only the first row's NAME is
		// returned.
		DataObject closureCodeDO = DataAccessUtil.getInstance().get("RequestClosureCode",new Criteria(Column.getColumn("RequestClosureCode","CLOSURECODEID"),ccodeid,0));
		String ccode = closureCodeDO.getFirstValue("RequestClosureCode","NAME").toString();
		return ccode;
	}

	public Hashtable requestClosureCodes()throws Exception{
		return requestClosureCodes(null);
	}

	public Hashtable requestClosureCodes(Long ccID)throws Exception{
		return requestClosureCodeHash(ccID, false);
	}

	public Hashtable requestClosureCodeHash(Long ccID, Boolean selectAll)throws Exception{

		List tableNames = new ArrayList();        
		tableNames.add("RequestClosureCode");
		Hashtable returnHash = null;
		// The cache key carries selectAll, so the full list and the non-deleted list are cached
		// apart, as "REQUESTCLOSURE_CODES_true" and "REQUESTCLOSURE_CODES_false". The entry is
		// registered against the RequestClosureCode table. selectAll is unboxed at the check
		// below, so it must not be null.
		Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("REQUESTCLOSURE_CODES_"+selectAll, tableNames, true);
		if (hash == null) {
			DataObject dataObject = null;
			SelectQueryImpl sql = null;
			sql = new SelectQueryImpl(Table.getTable("RequestClosureCode"));
			sql.addSelectColumn(Column.getColumn("RequestClosureCode", "*"));
			
			if(!selectAll){
				sql.setCriteria(new Criteria(Column.getColumn("RequestClosureCode","ISDELETED"),Boolean.FALSE,0));
				
			}
			
			dataObject = DataAccessUtil.getInstance().get(sql);
			Iterator iter = dataObject.getRows("RequestClosureCode");
			hash = new Hashtable();
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				hash.put(row.get("CLOSURECODEID"),row.get("NAME"));
			}
			
			CacheManager.getCacheRepository().addToCache("REQUESTCLOSURE_CODES_"+selectAll, (Hashtable)hash, tableNames);
			sql.setCriteria(new Criteria(Column.getColumn("RequestClosureCode","ISDELETED"),Boolean.FALSE,0));
		}

		// Work on a copy so that adding ccID below never changes the cached table shared by later
		// callers.
		returnHash = (Hashtable)hash.clone();
		// A code missing from the list, such as a deleted code still set on a request, is added by
		// id so the current value can still be shown.
		if(ccID != null && returnHash.get(ccID) == null){
			returnHash.put(ccID, getClosureCode(ccID));
		}
		logger.log(Level.FINE, " LevelDefinition : "+returnHash);
		return returnHash;        
	}	
	
	
	
	
	/**
	 * This method will apply Technician Auto Assign(if applicable).
	 * When this method returns true, it means tech has been assigned automatically.
	 * When it returns false, it means tech has not been assigned automatically.
	 */

	public synchronized boolean applyTechAutoAssign(DataObject wodo, String reqOperation)
	{
		logger.log(Level.INFO, "Inside the applyTechAutoAssign method");
		try
		{
			if(!canApplyTechAutoAssign(wodo, reqOperation))
			{
				logger.log(Level.INFO, "TAA cannot be applied based on the configurations");
				return false;
			}
	
			String model=TechAutoAssignUtil.getInstance().getTAAModel();
			
			Long techAssignedByTAA = null;
			// The model name must match exactly; a null or any other model assigns nobody and
			// returns false.
			if(model!=null && model.equals("Round Robin"))
			{
				techAssignedByTAA = TechAutoAssignUtil.getInstance().applyRoundRobin(wodo);
			}
			else if(model!=null && model.equals("Load Balancing"))
			{
				techAssignedByTAA = TechAutoAssignUtil.getInstance().applyLoadBalancing(wodo);
			}
			
			// True only when the chosen model returned a technician id.
			if(techAssignedByTAA != null)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			logger.log(Level.SEVERE, " Exception in applyTechAutoAssign {0}", ex);
			return false;
		}
		
	}

	public boolean canApplyTechAutoAssign(DataObject wodo,String reqOperation) throws Exception
	{
		// All three checks must pass before exceptions are considered. If any fails, the result is
		// false.
		if(TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled() && TechAutoAssignUtil.getInstance().isTAAEnabledForThisOp(wodo, reqOperation) && TechAutoAssignUtil.getInstance().canDoTAAAfterApplyToCheck(wodo, reqOperation))
		{
			if(!TechAutoAssignUtil.getInstance().isTAAExceptionsAllowed())
			{
				logger.log(Level.FINE, "Returning canApplyTechAutoAssign:: {0}", "true");
				return true;
			}
			else
			{
				// A request that matches an exception is not auto-assigned. An owner it already
				// has may still have LAT updated: always on ADD, and on EDIT only when TAA gave
				// that owner.
				if(!reqMatchesException(wodo))
				{
					logger.log(Level.FINE, "Returning canApplyTechAutoAssign:: {0}", "true");
					return true;
				}
				else
				{
					// Expects wodo to hold a WorkOrderStates row; the original value is the owner
					// before the current edit.
					Long ownerID = (Long)wodo.getRow("WorkOrderStates").get("OWNERID");
					Long oldOwnerID = (Long)wodo.getRow("WorkOrderStates").getOriginalValue("OWNERID");
					if(ownerID != null)
					{
						if(reqOperation != null && reqOperation.equals("ADD"))
						{
							TechAutoAssignUtil.getInstance().checkAndUpdateLAT(ownerID);
						}
						else if(reqOperation != null && reqOperation.equals("EDIT") &&  TechAutoAssignUtil.getInstance().isTechAssignedByTAA(ownerID,oldOwnerID))
						{
							TechAutoAssignUtil.getInstance().checkAndUpdateLAT(ownerID);
						}
					}
				}
			}
		}
		
		logger.log(Level.FINE, "Returning canApplyTechAutoAssign:: {0}", "false");
		return false;
	}
	
	/**
	 * This method returns true, if the request matches any of the exception criteria, else returns false.
	 */
	public boolean reqMatchesException(DataObject wodo)
	{	
		Long queryID=null;
		boolean matches = false;
		try
		{
			Criteria queryCriteria= TechAutoAssignUtil.getInstance().getTAAExceptionCriteria();
			logger.log(Level.FINE, "The Total Criteria is ::{0}", queryCriteria);
			
			// No exception criteria means nothing can match. An exception while evaluating also
			// leaves the result false.
			if(queryCriteria == null)
			{
				return false;
			}
			matches = matches(wodo, queryCriteria);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			logger.log(Level.SEVERE, "Exception in reqMatchesException::{0}", ex);
		}
		logger.log(Level.FINE, "returning reqMatchesException {0}", matches);
		return matches;
	}

	/**
	 * This method creates the closure history object and adds the DO.
	 * @return DataObject
	 */
	public DataObject createClosureHistory(Row wosRow, Long userID, String operation, String desc, String closureCode, String closureComment, Boolean markFCR){
		try{
			Boolean logHistory = true;
			// Builds two history entries. The first holds the given operation and the status
			// change. The second, marked UPDATE, holds closure code, closure comment and FCR
			// changes. All rows are saved together, and on any exception null is returned.
			DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
			Row historyRow = new Row("WorkOrderHistory");
			historyRow.set("WORKORDERID",wosRow.get("WORKORDERID"));
			historyRow.set("OPERATIONOWNERID",userID);
			historyRow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
			historyRow.set("OPERATION",operation);
			historyRow.set("DESCRIPTION",(desc==null?null:desc));
			historyDO.addRow(historyRow);

			//			---------status column------------		
			Long statID = new  Long(wosRow.getOriginalValue("STATUSID").toString());			
			Row closediffRow = new Row("WorkOrderHistoryDiff");
			// HISTORYID is never set here, so it is read only after the history row has been added
			// to historyDO. Keep addRow ahead of this read.
			closediffRow.set("HISTORYID",historyRow.get("HISTORYID"));
			closediffRow.set("COLUMNNAME","STATUSID");
			closediffRow.set("CURRENT_VALUE",wosRow.get("STATUSID"));
			closediffRow.set("PREV_VALUE", statID.toString());
			historyDO.addRow(closediffRow);

			// ---------closure code, closure comment ---------------------------
			boolean addClosurehis = true;
			Row historyclosRow = new Row("WorkOrderHistory");
			// An empty comment or the literal text "null" counts as no value, and so does "null"
			// for the closure code.
			if(closureComment != null && (closureComment.equals(""))){
				closureComment = null;
			}else if(("null").equals(closureComment)){
				closureComment = null;
			}		
			if(("null").equals(closureCode)){
				closureCode = null;
			}

			// When code, comment and FCR flag are all absent, no UPDATE entry is made and none of
			// the diff blocks below run.
			if((closureCode == null) && (closureComment == null) && (markFCR == null)){
				addClosurehis = false;
			}

			if(addClosurehis){

				historyclosRow.set("WORKORDERID",wosRow.get("WORKORDERID"));
				historyclosRow.set("OPERATIONOWNERID",userID);
				historyclosRow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
				historyclosRow.set("OPERATION","UPDATE");
				historyclosRow.set("DESCRIPTION",(desc==null?null:desc));
				historyDO.addRow(historyclosRow);				
			}

			if(closureCode != null){

				String prevCode = null ;
				boolean addhis = true;
				if((wosRow.getOriginalValue("CLOSURECODEID") != null)){
					prevCode = wosRow.getOriginalValue("CLOSURECODEID").toString();						
				}
				if("".equals(prevCode)){
					prevCode = null;
				}
				if(("").equals(closureCode)){
					closureCode = null;					
				}
				if((prevCode == null) && (closureCode == null)){					
					addhis = false;
				}
				// Codes are compared as text: an original id 5 and a closureCode of "5" are equal,
				// so no diff row is written.
				if((prevCode != null && closureCode != null) && (prevCode.equals(closureCode))){
					addhis = false;
				}
				if (addhis){
					Row closureCodeRow  = new Row("WorkOrderHistoryDiff");
					// Diff rows for code, comment and FCR point at the UPDATE entry, which was
					// added before its HISTORYID is read.
					closureCodeRow.set("HISTORYID",historyclosRow.get("HISTORYID"));
					closureCodeRow.set("COLUMNNAME","CLOSURECODEID");
					closureCodeRow.set("CURRENT_VALUE",closureCode);
					closureCodeRow.set("PREV_VALUE", prevCode);
					historyDO.addRow(closureCodeRow);
				}
			}
			if(closureComment != null){

				String prevComm = null;
				boolean addhis = true;				
				if((wosRow.getOriginalValue("CLOSURECOMMENTS") != null)){
					prevComm = wosRow.getOriginalValue("CLOSURECOMMENTS").toString();						
				}
				if("".equals(prevComm)){
					prevComm = null;
				}
				if(prevComm == null && closureComment == null){					
					addhis = false;
				}
				if((prevComm != null && closureComment != null) && (prevComm.equals(closureComment))){
					addhis = false;		
				}	
				if(addhis){
					Row closureCommRow  = new Row("WorkOrderHistoryDiff");
					closureCommRow.set("HISTORYID",historyclosRow.get("HISTORYID"));
					closureCommRow.set("COLUMNNAME","CLOSURECOMMENTS");
					closureCommRow.set("CURRENT_VALUE",closureComment);
					closureCommRow.set("PREV_VALUE", prevComm);
					historyDO.addRow(closureCommRow);
				}

			}
			
			// An FCR diff is written only when the flag really changes.
			if(markFCR != null)
			{
				Boolean oldFCRvalue = (Boolean)wosRow.getOriginalValue("ISFCR");
				if(!oldFCRvalue.equals(markFCR))
				{
					Row fcrRow  = new Row("WorkOrderHistoryDiff");
					fcrRow.set("HISTORYID",historyclosRow.get("HISTORYID"));
					fcrRow.set("COLUMNNAME","ISFCR");
					fcrRow.set("CURRENT_VALUE",Boolean.toString(markFCR));
					fcrRow.set("PREV_VALUE",Boolean.toString(oldFCRvalue));
					historyDO.addRow(fcrRow);
				}
			
			}

			if(historyDO != null){
				ResourcesUtil.getInstance().add(historyDO);
			}else{
				logger.log(Level.FINE, "History data object is null.  No history addded");
			}
			if(logHistory){
				logger.log(Level.FINE, "Closure Code History "+historyDO);
				return historyDO;
			}
			else{
				logger.log(Level.FINE, "not logging history. assigned to same user");
			}
		}catch(Exception ee){			
			logger.log(Level.SEVERE, " Exception while creating workorder history.",ee);
			return null;
		}

		return null;
	}	
	
	public boolean isConversationMigrationCompleted()throws Exception{
		return ConversationUtil.getInstance().isConversationMigrationCompleted();
	}
	
	
	/*
	 * For Change and Request
	 */
	public boolean updateApprovalDetails(HttpServletRequest request, String woID,String module)throws Exception{

		// Reads the approval fields from request parameters and passes them on unchanged.
		String status =request.getParameter("Action");
		String key 	= request.getParameter("KEY");
		String approvalId = request.getParameter("APPROVALID");
		String itemId = request.getParameter("ITEMID");
		String comments = request.getParameter("COMMENTS");
		String by =  request.getParameter("BY");

		return updateApprovalDetails(status, key, approvalId, itemId, comments, by, woID,module, request);
	}
	
	/*
	 * For Change and Request
	 */
	public boolean updateApprovalDetails(String status ,String key,String approvalId,String itemId,String comments,String by,String woID,String module, HttpServletRequest request)throws Exception{
		logger.log(Level.FINE,"Inside updateApprovalDetails...");
		// The approval is stored first. A non-numeric woID throws only afterwards, while the timer
		// is started, so the approval is already updated by then.
		boolean isApproved = ApprovalUtil.getInstance().updateApprovalDetails(status, key, approvalId, itemId, comments, by, module, request);
		
		startTimer(Long.valueOf(Long.parseLong(woID)));
		
		DataObject woDO = getWorkOrderPersonality(new Long(woID));
		Row woRow = woDO.getRow("WorkOrder");
		Row wosRow = woDO.getFirstRow("WorkOrderStates");
		
		Long templateId = (Long)woRow.get("TEMPLATEID"); 
		Long requesterId = (Long)woRow.get("REQUESTERID");
		boolean assignTechIfApproved = ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(templateId, requesterId);
		logger.log(Level.FINE,"assignTechIfApproved::{0}",assignTechIfApproved);
		
		Long finalStatus = ApprovalUtil.getInstance().getApprovalStatus(new Long(woID));
		Long ApprovedStatus = ApprovalUtil.getApprStatusId("Approved"); 
		logger.log(Level.FINE,"finalStatus::{0}",finalStatus);
		// Assign-after-approval runs only for requests whose template enables it, and only once
		// the overall approval status is Approved.
		if("Request".equals(module) && assignTechIfApproved && (finalStatus != null && finalStatus.equals(ApprovedStatus))){
			
			Long techId = (Long) wosRow.get("OWNERID");
			
			Long slaID = (Long)woRow.get("SLAID");
			// With an SLA, escalation actions may assign a technician. The work order is then
			// reloaded so the owner check below sees that result. FR_DUETIME and DUEBYTIME must be
			// set in this case, since they are unboxed.
			if(slaID != null){
				Long siteID = (Long)woRow.get("SITEID");
				Long fr_dueByTime = ((Long)woRow.get("FR_DUETIME")).longValue();
				Long dueByTime = ((Long)woRow.get("DUEBYTIME")).longValue();
				
				this.assginTechUsingEscalatedAction(slaID,fr_dueByTime,dueByTime,siteID,new Long(woID));
				
				woDO = getWorkOrderPersonality(new Long(woID));
				woRow = woDO.getRow("WorkOrder");
				wosRow = woDO.getFirstRow("WorkOrderStates");
				
				techId = (Long) wosRow.get("OWNERID");
			}
			
			
			// A technician marked on the request takes priority. With none marked, auto-assign
			// runs only when it is enabled for service requests, and the owner is then read back
			// from woDO.
			if(techId == null){
				Object techObj = WorkOrderUtil.getInstance().getRequestValue("WO_MarkTechnician", "TECHID", Long.valueOf(woID), "WORKORDERID");
				Long newTechId = (techObj == null) ? null : ((Long) techObj);
				
				TechAutoAssignUtil.getInstance().assignTechToWorkOrder(woDO, newTechId);
				
				boolean isTechAssignedByTAA = false;
				if (newTechId == null) {
					if(TechAutoAssignUtil.getInstance().isTAAEnabledForServiceRequests()) {
		                  isTechAssignedByTAA = applyTechAutoAssign(woDO, "EDIT");
		            }
					newTechId = (Long) woDO.getFirstValue("WorkOrderStates", "OWNERID");
				} else {
					// The mark is removed once it has been used. assignBackUpTech may return
					// another technician in place of the marked one.
					WorkOrderOperationUtil.getInstance().deleteMarkedTechnicianForRequest(Long.valueOf(woID));
					newTechId = assignBackUpTech(woDO, newTechId);
				}
			
				if(newTechId != null){
					DataObject historyDO = WorkOrderUtil.getInstance().createHistory(woDO,new Long(1),"ASSIGN", newTechId, "Technician assigned after approval by Tech Auto Assign");
					Row historyRow = historyDO.getRow("WorkOrderHistory");
					Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
					woHistoryDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
					// The diff column records whether the owner came from auto-assign or from a
					// direct assignment.
					if(isTechAssignedByTAA) {
						woHistoryDiffRow.set("COLUMNNAME", "TECHAUTOASSIGN");
					} else {
						woHistoryDiffRow.set("COLUMNNAME", "TECHASSIGN");
					}
					woHistoryDiffRow.set("CURRENT_VALUE", "YES");
					historyDO.addRow(woHistoryDiffRow);

					if(historyDO != null && historyDO.containsTable("WorkOrderHistory")){
						rUtil.add(historyDO);					
					}
					else{
						logger.log(Level.INFO, "ERROR: History data object is null or does not contains history table. No history addded");
					}
				}

				// The work order is saved even when no technician was found.
				update(woDO);
				
				// Both the technician and the requester are notified only when someone was
				// assigned.
				if (newTechId != null) {
					notifyOnRequest(Long.valueOf(woID), newTechId, "Technician", woDO);
					notifyOnRequest(Long.valueOf(woID), (Long) woRow.get("REQUESTERID"), 
									"RequestAssignReqrNotify", woDO);
				}

			}
		}

		return isApproved;
	}
	
	public DataObject getSLADOForServiceTemplate(Long slaId)throws Exception{
		
		logger.log(Level.FINE,"inside getSLADO for slaID "+slaId);
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLADefinition"));

		String[] joinCol11 ={"SLAID"};
		String[] joinCol12 ={"SLAID"};
		// SLAEscalation, SLA_SelectQuery and EscalateToMediator use one join type; EscalateToN
		// uses another.
		Join join1 = new Join("SLADefinition", "SLAEscalation", joinCol11, joinCol12, 2);
		sqi.addJoin(join1);

		String[] joinCol41 ={"SLAID"};
		String[] joinCol42 ={"SLAID"};
		Join join4 = new Join("SLADefinition", "SLA_SelectQuery", joinCol41, joinCol42, 2);
		sqi.addJoin(join4);

		String[] joinCol51 = { "ESCALATETOID" };
		String[] joinCol52 = { "ESCALATETOID" };
		Join join5 = new Join("SLAEscalation", "EscalateToMediator", joinCol51, joinCol52, 2);
		sqi.addJoin(join5);

		String[] joinCol61 = { "ESCALATETOID" };
		String[] joinCol62 = { "ESCALATETOID" };
		Join join6 = new Join("EscalateToMediator", "EscalateToN", joinCol61, joinCol62, 1);
		sqi.addJoin(join6);

		sqi.addSelectColumn(Column.getColumn("SLADefinition", "*"));
		sqi.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
		sqi.addSelectColumn(Column.getColumn("SLA_SelectQuery", "*"));
		sqi.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
		sqi.addSelectColumn(Column.getColumn("EscalateToN", "*"));

		// A deleted SLA yields no SLADefinition rows. The rows are ordered by ORDERID.
		sqi.setCriteria(new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaId, 0));
		sqi.setCriteria(sqi.getCriteria().and(new Criteria(Column.getColumn("SLADefinition","ISDELETED"), Boolean.FALSE, 0)));

		SortColumn sc = new SortColumn(Column.getColumn("SLADefinition","ORDERID"), true);
		sqi.addSortColumn(sc);

		DataObject slaDO = DataAccessUtil.getInstance().get(sqi);
		logger.log(Level.FINE,"SLA data for slaId "+slaId+" : "+slaDO);
		return slaDO;

	}
	


	public Integer getCountForView(String viewName, Long userID)throws Exception{
		// Delegates with null for the middle argument.
		return getCountForView(viewName, null, userID);
	}

	
}
