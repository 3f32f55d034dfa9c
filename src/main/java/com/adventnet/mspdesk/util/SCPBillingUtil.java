/*
 * Links work orders to billing contracts based on the account and product, builds the worklog and
 * timesheet queries used for billing views, and computes contract counts for dashboards. A work
 * order's contract is found by getContractIdForProduct, which many public methods here funnel
 * into; the result is stored as a WorkorderToContract row or applied through the inherited
 * associate and disassociate methods. The worklog queries are built in layers: getWorkLogListSQL
 * assembles the base ChargesTable query, and getTimeEntrySQL adds account, organisation, CASE and
 * filter columns on top of it. The dashboard methods build aggregate queries with summed CASE
 * columns and read the result columns by position, so the order of select columns matters. Several
 * methods depend on the helpdesk held in MDHThreadLocal, and getUserHelpdeskIdsWithThisRole
 * changes that thread-local for a while and then restores it.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.product.util.SCPProductUtil;
import com.adventnet.servicedesk.setup.form.AssociateContractForm;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SCPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Singleton billing helper that adds contract-to-product logic and SLA and dashboard queries to
 * the inherited MSPBillingUtil behaviour.
 */
public class SCPBillingUtil extends MSPBillingUtil{
	
	private static Logger logger = Logger.getLogger(SCPBillingUtil.class.getName());
	
	private static MessageUtil messageUtil = null;
	
	/**
	 * Holder-class idiom: the nested class is only initialised on the first getInstance call, so
	 * the single instance is created lazily, and class initialisation guarantees this happens only
	 * once.
	 */
	private static class ObjectHolder{
		public static SCPBillingUtil instance = new SCPBillingUtil();
	}
	
	public static SCPBillingUtil getInstance(){
		return ObjectHolder.instance;
	}
	
	/**
	 * Resolves the account and product for the work order from the database, then hands off to the
	 * private overload; an inactive account stops the work before the product lookup runs.
	 */
	public void addContractIdToWO(Long workOrderId) throws Exception{
	    Long accountId = MSPDeskUtil.getInstance().getWOAccountId(workOrderId);
      if(SCPAccountUtil.getInstance().isInactiveAccount(accountId)){
    		logger.log(Level.INFO,"Contract mapping not added for Work Order as the Account is inactive");
    		return;
	    }
      Long productId = SCPWorkOrderUtil.getInstance().getProduct4Workorder(workOrderId);
      addContractIdToWO(workOrderId, accountId, productId);
	}
	
	/**
	 * Reads the account and product from an in-memory DataObject rather than querying, matching
	 * rows by WORKORDERID. When the DataObject has no WorkOrder_Product table, productID stays
	 * null, and the lookup then matches only contracts not tied to a specific product.
	 */
	public void addContractIdToWO(Long workOrderID, DataObject dob) throws Exception{
		Long productID=null;
		
		Criteria workOrderIDCrit = new Criteria(Column.getColumn("WorkOrderAccountMapping","WORKORDERID"),workOrderID,QueryConstants.EQUAL);
		Long accountID =  (Long)dob.getValue("WorkOrderAccountMapping","ACCOUNTID",workOrderIDCrit);
		
		if(dob.containsTable("WorkOrder_Product")){
			workOrderIDCrit = new Criteria(Column.getColumn("WorkOrder_Product","WORKORDERID"),workOrderID,QueryConstants.EQUAL);
			productID = (Long)dob.getValue("WorkOrder_Product","PRODUCT_ID",workOrderIDCrit);
		}
		workOrderIDCrit = null;
		addContractIdToWO(workOrderID, accountID, productID);
	}
	
	/**
	 * Inserts one WorkorderToContract row when an active contract applies to the product for this
	 * account. If no contract matches, nothing is written and no error is raised.
	 */
	private void addContractIdToWO(Long workOrderID, Long accountID, Long productID) throws Exception{
	    if(SCPAccountUtil.getInstance().isInactiveAccount(accountID)){
			logger.log(Level.INFO,"Contract mapping not added for Work Order as the Account is inactive");
			return;
		}
		// Null here means the account has no matching active contract, so the insert block below
		// is skipped.
		Long contractID = getContractIdForProduct(productID, accountID);
      	if(contractID != null){
			DataObject woToContractDob = ResourcesUtil.getInstance().constructDataObject();
			Row woToContractRow = new Row("WorkorderToContract");
			woToContractRow.set("WORKORDERID",workOrderID);
			woToContractRow.set("CONTRACTID",contractID);
			woToContractDob.addRow(woToContractRow);
			ResourcesUtil.getInstance().add(woToContractDob);
    	}	
	}
	
	/**
	 * Finds an active contract of the account that covers the product. The left join keeps
	 * contracts that have no ContractToProductMapping row, and their PRODUCTID then comes back
	 * null.
	 */
	public Long getContractIdForProduct(Long productId, Long accountId) throws Exception{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));
		sq.addJoin(new Join("AccountContract", "ContractToProductMapping", new String[] { "CONTRACTID" }, new String[] { "CONTRACTID" }, Join.LEFT_JOIN));
			
		  Criteria crit = new Criteria(Column.getColumn("AccountContract","ACCOUNTID"), accountId,QueryConstants.EQUAL);
		  crit = crit.and(new Criteria(Column.getColumn("AccountContract","ISACTIVECONTRACT"),true,QueryConstants.EQUAL));
		  Criteria prodCrit = new Criteria(Column.getColumn("ContractToProductMapping","PRODUCTID"),productId,QueryConstants.EQUAL);
		  // The OR branch compares PRODUCTID with null, which lets a contract with no product
		  // mapping row match as well as one mapped to this exact product.
		  prodCrit = prodCrit.or(new Criteria(Column.getColumn("ContractToProductMapping","PRODUCTID"),null,QueryConstants.EQUAL));
		  crit = crit.and(prodCrit);
		  sq.setCriteria(crit);
		 	  
		  sq.addSelectColumn(Column.getColumn("AccountContract","*"));
	      
	      DataObject contractDO  = DataAccessUtil.getInstance().get(sq);
	      if(contractDO!=null && !contractDO.isEmpty()){
	    	  // Only the first AccountContract row is used, so when several active contracts
	    	  // match, the result is whichever row the DataObject returns first.
	    	  Row contractRow  = contractDO.getRow("AccountContract");
	    	  return (Long)contractRow.get("CONTRACTID");
	      }
	      return null;
	}

	/**
	 * Moves the work order's contract when its product changes. Both products are resolved against
	 * the work order's account. If the new product maps to a different contract, the request is
	 * re-associated with worklogs converted. If only the old product had a contract, that contract
	 * is disassociated. If neither product has a contract, or both map to the same contract,
	 * nothing happens. Example: old product maps to contract 5 and new product maps to none, so
	 * disassociateContract(workOrderId, 5) runs.
	 */
	public void associateContractOfProduct(Long workOrderId, Long newProductId,Long oldProductId ,boolean fromV3API) throws Exception{
	
		Long accountId = MSPDeskUtil.getInstance().getWOAccountId(workOrderId);  
		Long oldContractId = getContractIdForProduct(oldProductId, accountId);
		Long newContractId = getContractIdForProduct(newProductId, accountId);
		if(oldContractId != null || newContractId != null){
			if(newContractId != null){
				// Also true when oldContractId is null, since equals(null) is false, so a request
				// with no prior contract gets the new one.
				if(!newContractId.equals(oldContractId)){
					DataObject chargesDO = getRequestChargesDO(workOrderId);
					AssociateContractForm f = new AssociateContractForm();
					f.setContractId(String.valueOf(newContractId));
					f.setConvertWorklogs("on");
					// The V3 API path uses the variant without its own transaction, so the
					// caller's transaction covers the association.
					if(fromV3API)
					associateContractWithoutTxn(workOrderId,f,chargesDO,false);
					else
					associateContract(workOrderId,f,chargesDO,false);
				}
			}else{
				disAssociateContract(workOrderId, oldContractId);
			}
		}
	}
	
	 /**
	  * Builds the timesheet list query over every worklog (the entity id passed to the base query
	  * is null, so no entity filter applies), then adds filters for the view name, the accounts
	  * and an inclusive day range on TS_STARTTIME.
	  */
	 public SelectQuery getTimeEntrySQL(String associatedEntity,Long[] accountIDs,String dates,String viewName, String groupcolumn) throws Exception{
		SelectQuery worklogDetailsQuery = getWorkLogListSQL(associatedEntity, null);
		// Account, organisation, technician name, portal and contract columns are joined only for
		// requests, so other entities get no WorkOrder or WorkorderToContract columns from this
		// method.
		if("request".equals(associatedEntity)){
			worklogDetailsQuery.addJoin(new Join("WorkOrderToCharge","WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
			worklogDetailsQuery.addJoin(new Join("WorkOrderToCharge","WorkOrderAccountMapping", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
			worklogDetailsQuery.addSelectColumn(Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID"));
			
			//Organisation Joins added
			worklogDetailsQuery.addJoin(new Join("WorkOrderAccountMapping", "AccountDefinition", new String[] { "ACCOUNTID" }, new String[] { "ORG_ID" }, Join.LEFT_JOIN));
			worklogDetailsQuery.addSelectColumn(Column.getColumn("AccountDefinition","ORG_NAME"));
			
		//WorkLogList Joins added	
			worklogDetailsQuery.addJoin(new Join("ChargesTable", "SDUser", new String[] { "TECHNICIANID" }, new String[] { "USERID" }, Join.LEFT_JOIN));
			worklogDetailsQuery.addJoin(new Join("SDUser", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" },Join.LEFT_JOIN));	
			worklogDetailsQuery.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "SupportRep"));
			
			worklogDetailsQuery.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[] { "ORG_ID" }, new String[] { "ACCOUNTID" }, Join.LEFT_JOIN));
			worklogDetailsQuery.addJoin(new Join("WorkOrderToCharge", "WorkorderToContract", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN));
			worklogDetailsQuery.addSelectColumn(Column.getColumn("WorkorderToContract","*"));
			 
		}
		// Task titles come from TaskDetails. The CASE columns below separate task worklogs from
		// request worklogs by whether TaskToCharge.TASKID is null.
		worklogDetailsQuery.addJoin(new Join("TaskToCharge","TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN));
				
		// id is the work order id for a request worklog (no task row) and the task id otherwise,
		// so one column carries both kinds of identifier.
		CaseExpression entityid = new CaseExpression("id");
		entityid.setDataType("BIGINT");
		Criteria criteria = new Criteria(com.adventnet.ds.query.Column.getColumn("TaskToCharge", "TASKID"), null, QueryConstants.EQUAL);
		entityid.addWhen(criteria, getColumn("WorkOrderToCharge", "WORKORDERID")); 
		entityid.elseVal(getColumn("TaskToCharge","TASKID"));
		worklogDetailsQuery.addSelectColumn(entityid);
		
		
		CaseExpression title = new CaseExpression("title");
		title.setDataType("CHAR");
		title.addWhen(criteria, getColumn("WorkOrder", "TITLE"));
		title.elseVal(getColumn("TaskDetails", "TITLE"));
		worklogDetailsQuery.addSelectColumn(title);

		
		// module becomes the passed entity name when the charge is linked to a work order, and
		// "general" when it is not.
		Criteria modulenamecriteria = new Criteria(com.adventnet.ds.query.Column.getColumn("WorkOrderToCharge", "WORKORDERID"), null, QueryConstants.NOT_EQUAL);	
		CaseExpression module = new CaseExpression("module");
		module.addWhen(modulenamecriteria, associatedEntity);
		module.elseVal("general");
		worklogDetailsQuery.addSelectColumn(module);
		
		// moduleid has no else value, so it is null for charges without a work order.
		CaseExpression moduleid = new CaseExpression("moduleid");
		moduleid.setDataType("BIGINT");
		moduleid.addWhen(modulenamecriteria, getColumn("WorkOrderToCharge", "WORKORDERID"));
		worklogDetailsQuery.addSelectColumn(moduleid);
		
		CaseExpression Entity = new CaseExpression("associatedEntity");
		Entity.addWhen(criteria, associatedEntity);
		Entity.elseVal("task");
		worklogDetailsQuery.addSelectColumn(Entity);

//case expression added for checking whether the timesheet is billed or not
	    Criteria billedCriteria = new Criteria(Column.getColumn("WorkorderToContract","BILLINGSTATUS"),MSPBillingUtil.BILLED,QueryConstants.EQUAL);
		// A worklog counts as Billed when either the work order's contract row or the worklog's
		// own billing status equals BILLED.
		billedCriteria = billedCriteria.or(new Criteria(Column.getColumn("WorklogBillingStatus","BILLINGSTATUS"),MSPBillingUtil.BILLED,QueryConstants.EQUAL));
	    CaseExpression billingStatus = new CaseExpression("BillingStatus");
	    billingStatus.addWhen(billedCriteria, "Billed");
	    billingStatus.elseVal("Not-Billed");
	    worklogDetailsQuery.addSelectColumn(billingStatus);
		
		Criteria crit=null;
		// An unrecognised view name leaves crit null, so no billable or billed filter is applied.
		if("Billable Timesheets".equals(viewName)){
			crit = new Criteria(Column.getColumn("NoBillRequestCharges","ISBILLABLEWORKLOG"),Boolean.TRUE,QueryConstants.EQUAL);
		}else if("Non-Billable Timesheets".equals(viewName)){
		    crit = new Criteria(Column.getColumn("NoBillRequestCharges","ISBILLABLEWORKLOG"),Boolean.FALSE,QueryConstants.EQUAL);
		}else if("Billed Timesheets".equals(viewName)){
			crit = billedCriteria;
		}
		
		// Any criteria already on the base query is combined with the view filter here. With a
		// null entity id the base query carries no criteria, so qCri is normally null on this
		// path.
		Criteria qCri = worklogDetailsQuery.getCriteria();
		if(qCri !=null){
			crit = qCri.and(crit);
		}
		// A null accountIDs array means all accounts. Otherwise the filter uses IN on the
		// organisation id joined through the account mapping.
		if(accountIDs!=null)//If Null, It's all accounts.
		{
			Criteria accCrit = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountIDs,QueryConstants.IN );
			if(crit!=null){
				crit = crit.and(accCrit);
			}else{
				crit = accCrit;
			}
		}
		// dates is expected as "start,end" in yyyy-MM-dd form. A blank string, or any string
		// containing "alltime", skips date filtering entirely.
		if(dates!=null && !"".equals(dates.trim()) && dates.indexOf("alltime") < 0){
			String[] date = dates.split(",");
			String startDate = date[0];
			String endDate = date[1];
			if(startDate!=null && endDate!=null && !"".equals(startDate.trim()) && !"".equals(endDate.trim())){
				// The start is padded to the start of the day and the end to 23:59:59, so a
				// single-day range "D,D" covers the whole of day D, with both bounds inclusive.
				startDate = startDate + " " + 00 + ":" + 00 + ":00";
				endDate = endDate+ " " + 23 + ":" + 59 + ":59";
					Long dayStart = com.adventnet.servicedesk.common.DateTime.dateInLong(startDate, "yyyy-MM-dd HH:mm:ss");
		            Long dayEnd = com.adventnet.servicedesk.common.DateTime.dateInLong(endDate, "yyyy-MM-dd HH:mm:ss");
		            Criteria startDateCrit = new Criteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), dayStart.longValue(), QueryConstants.GREATER_EQUAL);
		    		Criteria endDateCrit = new Criteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), dayEnd.longValue(), QueryConstants.LESS_EQUAL);
		            
		    	 	if(crit!=null)
		         		crit = crit.and(startDateCrit).and(endDateCrit);
		         	else
		         		crit = startDateCrit.and(endDateCrit);
			}
           	
        }
		
		
		// setCriteria replaces the query's criteria with the fully combined one, which is why the
		// existing criteria was merged above first.
		worklogDetailsQuery.setCriteria(crit);
		return worklogDetailsQuery;
	 }
	 

	 /**
	  * Adds the worklog type, request and task link tables and the helpdesk-specific worklog
	  * custom-field table to the base query. The WorkOrderToCharge join is added for requests and
	  * also when the entity is null.
	  */
	 private void addWorkLogSelectQueryJoins(SelectQueryImpl worklogDetailsQuery,String associatedEntity) throws Exception {
         worklogDetailsQuery.addJoin(new Join("ChargesTable", "WorkLogTypeDefinition", new String[] { "WORKLOGTYPEID" }, new String[] { "WORKLOGTYPEID" }, Join.LEFT_JOIN));
         worklogDetailsQuery.addSelectColumn(Column.getColumn("WorkLogTypeDefinition", "WORKLOGTYPEID"));
         worklogDetailsQuery.addSelectColumn(Column.getColumn("WorkLogTypeDefinition", "NAME", "WORKLOGTYPE"));
         if("request".equals(associatedEntity) || associatedEntity==null){
             worklogDetailsQuery.addJoin(new Join("ChargesTable", "WorkOrderToCharge", new String[] { "CHARGEID" }, new String[] { "CHARGEID" }, Join.LEFT_JOIN));
             worklogDetailsQuery.addSelectColumn(Column.getColumn("WorkOrderToCharge", "*"));     
         }
         worklogDetailsQuery.addJoin(new Join("ChargesTable", "TaskToCharge", new String[] { "CHARGEID" }, new String[] { "CHARGEID" }, Join.LEFT_JOIN));
         worklogDetailsQuery.addSelectColumn(Column.getColumn("TaskToCharge", "*"));
         // The custom-field table name is resolved per helpdesk through MDHSettings, so the join
         // target depends on the current helpdesk context.
         String udfTableName = MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields");
         worklogDetailsQuery.addJoin(new Join("ChargesTable", udfTableName, new String[] { "CHARGEID" }, new String[] { "WORKLOGID" }, Join.LEFT_JOIN));
         worklogDetailsQuery.addSelectColumn(Column.getColumn(udfTableName, "*"));
   	 }

	 /**
	  * Only the "request" entity (case-insensitive) is checked against task scope; every other
	  * entity returns false.
	  */
	 public boolean checkWorkLogListViewPermissions(String entity, Long associatedEntityID) throws Exception{
		 Boolean permission = false;
		 if("request".equalsIgnoreCase(entity)){
			permission = TaskScopeUtils.getInstance().userAllowedToViewEntity(entity, associatedEntityID);
		 }
		 return permission;
	 }
	 
	 /**
	  * Replaces the query's criteria with the entity filter and returns the query as rewritten by
	  * RelationalAPI.getModifiedQuery. Callers must use the returned object, because the result is
	  * cast to SelectQueryImpl and may be a different instance.
	  */
	 public SelectQuery getWLogListSQL(String associatedEntity, Long associatedEntityID,SelectQuery worklogDetailsQuery) throws Exception{
	 	Criteria crit = getWorkLogListSQLCriteria(associatedEntity, associatedEntityID);
	 	worklogDetailsQuery.setCriteria(crit);
	 	worklogDetailsQuery = (SelectQueryImpl) RelationalAPI.getInstance().getModifiedQuery(worklogDetailsQuery);
	 	return worklogDetailsQuery;
	 }
	 

	 /**
	  * Returns null when no entity id is given, so the query is not restricted to one entity. The
	  * mapping-table details give the table name at index 0 and the column name at index 1.
	  */
	 private Criteria getWorkLogListSQLCriteria(String associatedEntity, Long associatedEntityID) throws Exception {
            Criteria crit = null;
            String[] worklogMappingTableDetails = WorklogUtil.getInstance().getWorkLogToEntityMappingTableDetails(associatedEntity);
            if (associatedEntityID != null) {
	    		crit = new Criteria(Column.getColumn(worklogMappingTableDetails[0], worklogMappingTableDetails[1]),associatedEntityID, QueryConstants.EQUAL);
            }
            return crit;
      }
	 
	 /**
	  * Builds the base worklog query. The inner join on NoBillRequestCharges keeps only charges
	  * that have a row there. For requests, it adds contract, billing-status and billable-time
	  * columns. It calls getWLogListSQL twice, once before the extra joins and once at the end,
	  * and both calls set the same entity criteria.
	  */
	 public SelectQuery getWorkLogListSQL(String associatedEntity, Long associatedEntityID) throws Exception {
	    	SelectQueryImpl worklogDetailsQuery1 = new SelectQueryImpl(Table.getTable("ChargesTable"));
	        worklogDetailsQuery1.addSelectColumn(Column.getColumn("ChargesTable", "CHARGEID", "Chargeid"));
	        worklogDetailsQuery1.addSelectColumn(Column.getColumn("ChargesTable", "*"));
	    	addWorkLogSelectQueryJoins(worklogDetailsQuery1,associatedEntity);
	    	SelectQueryImpl worklogDetailsQuery = (SelectQueryImpl) getWLogListSQL(associatedEntity, associatedEntityID,worklogDetailsQuery1);
	    	worklogDetailsQuery.addJoin(new Join("ChargesTable", "NoBillRequestCharges", new String[] { "CHARGEID" }, new String[] { "REQUESTCHARGEID" }, Join.INNER_JOIN));
            worklogDetailsQuery.addSelectColumn(Column.getColumn("NoBillRequestCharges", "*"));
            // A second join to TaskToCharge under the alias DummyJoinTempFixx, kept separate from
            // the TaskToCharge join added earlier.
            worklogDetailsQuery.addJoin(new Join("ChargesTable", "TaskToCharge", new String[] { "CHARGEID" }, new String[] { "CHARGEID" }, "ChargesTable", "DummyJoinTempFixx", Join.LEFT_JOIN));
            worklogDetailsQuery.addSelectColumn(Column.getColumn("DummyJoinTempFixx", "*"));
    		
    		if("request".equals(associatedEntity)){
    			worklogDetailsQuery.addJoin(new Join("ChargesTable","WorklogToContract", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.LEFT_JOIN));
    		    worklogDetailsQuery.addJoin(new Join("ChargesTable","WorklogBillingStatus", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.LEFT_JOIN));
    		    
    		    worklogDetailsQuery.addSelectColumn(Column.getColumn("WorklogToContract","*"));
    		    worklogDetailsQuery.addSelectColumn(Column.getColumn("WorklogBillingStatus","*"));
    		    
    		    worklogDetailsQuery.addJoin(new Join("WorklogToContract","AccountContract",new String[]{"CONTRACTID"}, new String[]{"CONTRACTID"}, Join.LEFT_JOIN));
    		    worklogDetailsQuery.addSelectColumn(Column.getColumn("AccountContract", "CONTRACTID"));
    		    worklogDetailsQuery.addSelectColumn(Column.getColumn("AccountContract", "CONTRACTNAME"));
    		    worklogDetailsQuery.addSelectColumn(Column.getColumn("AccountContract", "ISACTIVECONTRACT"));
    			worklogDetailsQuery.addJoin(new Join("WorklogBillingStatus","BillingStatus",new String[]{"BILLINGSTATUS"}, new String[]{"BILLINGSTATUSID"}, Join.LEFT_JOIN));
    			worklogDetailsQuery.addSelectColumn(Column.getColumn("BillingStatus","*"));
    			//Added to get the worklog charges
    			worklogDetailsQuery.addJoin(new Join("ChargesTable","WorkLogCharges", new String[]{"CHARGEID"}, new String[]{"REQUESTCHARGEID"}, Join.LEFT_JOIN));	
    			// Billable time from WorkLogCharges is exposed under separate aliases so it does
    			// not collide with ChargesTable.TIMESPENT.
    			worklogDetailsQuery.addSelectColumn(Column.getColumn("WorkLogCharges","REQUESTCHARGEID","WORKLOGCHARGES_CHARGEID"));
        		worklogDetailsQuery.addSelectColumn(Column.getColumn("WorkLogCharges","TIMESPENT","BILLABLE_TIMESPENT"));

    			// For a contracted request viewed by a user limited to billable time, the real
    			// TIMESPENT column is swapped for the billable one under the same alias. Readers
    			// of TIMESPENT then see billable time without any change on their side.
    			if(associatedEntityID != null && MSPBillingUtil.getInstance().isRequestInContract(associatedEntityID) && isUserRestrictedToViewOnlyBillableTime()){
    				boolean removedSuccessfully = worklogDetailsQuery.removeSelectColumn(Column.getColumn("ChargesTable","TIMESPENT"));
    				// If removal fails on the query as built, it is retried once on the query
    				// rewritten by getModifiedQuery.
    				if(removedSuccessfully == false){
    					// retry the removal on the modified query
    					worklogDetailsQuery = (SelectQueryImpl) RelationalAPI.getInstance().getModifiedQuery(worklogDetailsQuery);
    					worklogDetailsQuery.removeSelectColumn(Column.getColumn("ChargesTable","TIMESPENT"));
    				}
    				worklogDetailsQuery.addSelectColumn(Column.getColumn("WorkLogCharges","TIMESPENT","TIMESPENT"));
    				logger.log(Level.FINE,"Modified worklogDetailsQuery:{0}",new Object[]{worklogDetailsQuery});
    			}
    		}
    		
    		return getWLogListSQL(associatedEntity, associatedEntityID,worklogDetailsQuery);
	 }

	 /**
		*  Returns dob of contracts which overlap with the given start and end date.
		*  If a contractId is given, that contract is excluded.
		*/
	 
	public DataObject getOverLappedProductsDOForContract(Long accountId, Long startDate , Long endDate, Long contractId) throws Exception{
		// Expects the query from getContractsInBetweenSql to carry a criteria, because and() is
		// called on it directly when a contract is excluded.
		SelectQueryImpl sql = (SelectQueryImpl) getContractsInBetweenSql(accountId, startDate, endDate);

		sql.addJoin(new Join("AccountContract","ContractToProductMapping",new String[]{"CONTRACTID"},new String[]{"CONTRACTID"},Join.LEFT_JOIN));
		sql.addSelectColumn(Column.getColumn("ContractToProductMapping","*"));

		if(contractId!=null){
			Criteria crit = sql.getCriteria();
			crit=crit.and(new Criteria(Column.getColumn("AccountContract","CONTRACTID"),contractId,QueryConstants.NOT_EQUAL));
			sql.setCriteria(crit);
		}
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		return dob;
	}
		
	
	/**
	 * Convenience form with no search term and zero paging values, passed through to the product
	 * listing unchanged.
	 */
	public  Map getAllowedProductsMapForContract(Long accountId, Long startDate , Long endDate, Long contractId) throws Exception{
		return getAllowedProductsMapForContract(accountId, startDate, endDate, contractId, null, 0, 0);
	}
	
/**
 * Returns the account's products that are not already covered by another contract overlapping the
 * date range. Example: products {1,2,3} and an overlapping contract mapped to product 2 give
 * {1,3}.
 */
public Map getAllowedProductsMapForContract(Long accountId, Long startDate , Long endDate, Long contractId,String searchTerm,int perPage,int pagesToSkip) throws Exception{
		
		// The product map is keyed by product id, since the covered products are removed below
		// using their Long PRODUCTID.
		Map map = SCPProductUtil.getInstance().getProductsAsHash(accountId,searchTerm,perPage,pagesToSkip);
		
		DataObject dob = getOverLappedProductsDOForContract(accountId, startDate, endDate, contractId);
		
		if(!dob.isEmpty()){
			// Overlapping contracts with no ContractToProductMapping rows at all make the method
			// return an empty map, so no product is left available.
			Boolean containsProdRows = dob.containsTable("ContractToProductMapping");
			if(containsProdRows){
				Iterator iter = dob.getRows("ContractToProductMapping");
				while(iter.hasNext()){
					Row prodRow = (Row)iter.next();
					Long prodId = (Long)prodRow.get("PRODUCTID");
					map.remove(prodId);
				}
				return map;
			}else{
				// all the contract with access to all
				return new HashMap();
			}
		}
		// With no overlapping contracts, every product from the listing is available.
		return map;
	}
	
	/**
	 * Fetches ServicePlan rows flagged ISDEFAULT. The result may be empty when no default plan
	 * exists.
	 */
	public DataObject getDefaultServicePlanDO() throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ServicePlan"));
	    Criteria crit =  new Criteria(Column.getColumn("ServicePlan","ISDEFAULT"),true,QueryConstants.EQUAL);
		sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn("ServicePlan","*"));
		return DataAccessUtil.getInstance().get(sq);
	}
	
	public Long getDefaultServicePlanId() throws Exception{
		DataObject dob = getDefaultServicePlanDO();
		if(dob!=null && !dob.isEmpty()){
			// Only the first default row is read, so if more than one plan is flagged, which id is
			// returned depends on row order.
			return (Long)dob.getRow("ServicePlan").get("SERVICEPLANID");
		}
		return null;
	}
	
	/**
	 * Loads every SLA-to-service-plan mapping together with SLA names in one query, so
	 * updateServicePlanSlaMappingDetails can filter per plan in memory without further queries.
	 */
	protected DataObject getSpSLADO() throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SLAServicePlanMapping"));
		sql.addJoin(new Join("SLAServicePlanMapping","SLADefinition",new String[]{"SLAID"},new String[]{"SLAID"},Join.LEFT_JOIN));
		sql.addSelectColumn(Column.getColumn("SLAServicePlanMapping","*"));
		sql.addSelectColumn(Column.getColumn("SLADefinition","SLAID"));
		sql.addSelectColumn(Column.getColumn("SLADefinition","SLANAME"));
		return DataAccessUtil.getInstance().get(sql);
	}
	
	/**
	 * Fills the plan's SLA map from the preloaded DataObject. A plan with no mappings gets null
	 * rather than an empty map. A repeated SLAID keeps only the last name put for it.
	 */
	protected void updateServicePlanSlaMappingDetails(ServicePlanDetails spDet,DataObject dob) throws Exception{
	    Long servicePlanId = spDet.getServicePlanId();
		Criteria crit = new Criteria(Column.getColumn("SLAServicePlanMapping","SERVICEPLANID"),servicePlanId,QueryConstants.EQUAL);
		Iterator slaMappingRows = dob.getRows("SLAServicePlanMapping",crit);
	
		if(slaMappingRows.hasNext()){
			HashMap<Long,String> spSlaMapping = new HashMap<Long, String>();
			while(slaMappingRows.hasNext()){
				Row slaMappingRow = (Row) slaMappingRows.next();
				Long slaId = (Long) slaMappingRow.get("SLAID");
				// getValue with the mapping row as the condition looks up the SLADefinition row
				// joined to that mapping, giving the SLA name for this SLAID.
				String slaName = (String) dob.getValue("SLADefinition","SLANAME",slaMappingRow);
				spSlaMapping.put(slaId, slaName);
			}
			spDet.setMappedSlaMap(spSlaMapping);
		}else{
			spDet.setMappedSlaMap(null);
		}
	}
	
	 /**
	  * Moves the default flag to the given plan. The old default row is cleared and the new row is
	  * set, then both are merged into one DataObject so a single update writes the two changes
	  * together. An unknown plan id leaves everything unchanged.
	  */
	 public void markAsDefaultSP(Long servicePlanId) throws Exception{
		 DataObject newDefaultSPDo = getServicePlanDetailsDo(servicePlanId);
		 if(!newDefaultSPDo.isEmpty()){
			 DataObject oldDefaultSPDo = getDefaultServicePlanDO();
			 Row spRow = oldDefaultSPDo.getRow("ServicePlan");
			 // spRow is null when no default plan exists yet, and then only the new plan is
			 // flagged.
			 if(spRow != null){
				 spRow.set("ISDEFAULT", false);
				 oldDefaultSPDo.updateRow(spRow);
			 }
			 spRow = newDefaultSPDo.getRow("ServicePlan");
			 spRow.set("ISDEFAULT", true);
			 newDefaultSPDo.updateRow(spRow);
			 oldDefaultSPDo.merge(newDefaultSPDo);
			 ResourcesUtil.getInstance().update(oldDefaultSPDo);
		 }
	}
	
	/**
	 * Wraps the account's contract map in a JSONObject, built from the map's entries.
	 */
	public JSONObject getContractsJson(Long accountId) throws Exception{
	    HashMap contractsMap = getAllContractsForAccount(accountId);
		return new JSONObject(contractsMap);
	}
	
	/**
	 * Resolves the work order's product first, so a work order without a product finds only
	 * contracts that have no product mapping.
	 */
	public Long getApplicableContractForWorkOrder(Long accountId, Long workOrderId) throws Exception{
		Long productId =  SCPWorkOrderUtil.getInstance().getProduct4Workorder(workOrderId);
		return getContractIdForProduct(productId, accountId);
	}
	
	/**
	 * Counts contracts per helpdesk display name in four CLOSEDDATE windows. The windows overlap,
	 * so a contract closing later today is counted in Today, Next7Days and Next30Days. With
	 * getAllBUData the query covers every helpdesk where the user holds SDAdmin; otherwise it
	 * covers only the current helpdesk.
	 */
	public ArrayList getContractExpDetailsForDashBoard(boolean getAllBUData) throws Exception{
           	
    		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));
    		sq.addJoin(new Join("AccountContract","HelpDeskDetails",new String[]{"HELPDESKID"},new String[]{"ID"},Join.INNER_JOIN));
    		Criteria crit = null;
    		if(getAllBUData){
    			ArrayList<Long> helpdeskIds = getUserHelpdeskIdsWithThisRole("SDAdmin");
    			crit = new Criteria(Column.getColumn("HelpDeskDetails","ID"),helpdeskIds.toArray(),QueryConstants.IN);
    		}
    		else{
    			crit = new Criteria(Column.getColumn("HelpDeskDetails","ID"),MDHThreadLocal.getHelpdesk(),QueryConstants.EQUAL);
    		}	
    		sq.setCriteria(crit);
    		Column col = new Column("HelpDeskDetails", "DISPLAYNAME");
    		sq.addSelectColumn(col);
    		
    		Calendar calendar = Calendar.getInstance();
    		// currDate is the present moment, so every forward window starts now rather than at
    		// midnight.
    		Long currDate = calendar.getTimeInMillis();
    		calendar.set(Calendar.HOUR_OF_DAY, 23);
    		calendar.set(Calendar.MINUTE, 59);
    		calendar.set(Calendar.SECOND, 59);
    		calendar.set(Calendar.MILLISECOND, 999);
    		// Today runs from now to 23:59:59.999 of the current day, inclusive.
    		CaseExpression ce = new CaseExpression("Today");
    		Long filterDate = calendar.getTime().getTime();
    		crit = new Criteria(Column.getColumn("AccountContract","CLOSEDDATE"),currDate,QueryConstants.GREATER_EQUAL);
    		crit = crit.and(new Criteria(Column.getColumn("AccountContract","CLOSEDDATE"),filterDate,QueryConstants.LESS_EQUAL));
    		ce.addWhen(crit, 1);
    		ce.elseVal(0);
    		sq.addSelectColumn(ce.summation());
    		
    		calendar = Calendar.getInstance();
    		calendar.set(Calendar.HOUR_OF_DAY, 0);
    		calendar.set(Calendar.MINUTE, 0);
    		calendar.set(Calendar.SECOND, 0);
    		calendar.set(Calendar.MILLISECOND, 0);
    		// Next7Days runs from now up to but not including midnight seven days ahead. Example:
    		// at 15:00 on day D it covers 15:00 on D up to 00:00 on D+7.
    		ce = new CaseExpression("Next7Days");
    		calendar.add(Calendar.DATE,7);
    		filterDate = calendar.getTime().getTime();
    		crit = new Criteria(Column.getColumn("AccountContract","CLOSEDDATE"),currDate,QueryConstants.GREATER_EQUAL);
    		crit = crit.and(new Criteria(Column.getColumn("AccountContract","CLOSEDDATE"),filterDate,QueryConstants.LESS_THAN));
    		ce.addWhen(crit, 1);
    		ce.elseVal(0);
    		sq.addSelectColumn(ce.summation());
    		
    		calendar = Calendar.getInstance();
    		calendar.set(Calendar.HOUR_OF_DAY, 0);
    		calendar.set(Calendar.MINUTE, 0);
    		calendar.set(Calendar.SECOND, 0);
    		calendar.set(Calendar.MILLISECOND, 0);
    		ce = new CaseExpression("Next30Days");
    		calendar.add(Calendar.DATE,30);
    		filterDate = calendar.getTime().getTime();
    		crit = new Criteria(Column.getColumn("AccountContract","CLOSEDDATE"),currDate,QueryConstants.GREATER_EQUAL);
    		crit = crit.and(new Criteria(Column.getColumn("AccountContract","CLOSEDDATE"),filterDate,QueryConstants.LESS_THAN));
    		ce.addWhen(crit, 1);
    		ce.elseVal(0);
    		sq.addSelectColumn(ce.summation());
    		
    		calendar = Calendar.getInstance();
    		calendar.set(Calendar.HOUR_OF_DAY, 0);
    		calendar.set(Calendar.MINUTE, 0);
    		calendar.set(Calendar.SECOND, 0);
    		calendar.set(Calendar.MILLISECOND, 0);
    		// Last30Days runs from after midnight 30 days ago up to now; the comparison directions
    		// are the reverse of the forward windows.
    		ce = new CaseExpression("Last30Days");
    		calendar.add(Calendar.DATE,-30);
    		filterDate = calendar.getTime().getTime();
    		crit = new Criteria(Column.getColumn("AccountContract","CLOSEDDATE"),currDate,QueryConstants.LESS_EQUAL);
    		crit = crit.and(new Criteria(Column.getColumn("AccountContract","CLOSEDDATE"),filterDate,QueryConstants.GREATER_THAN));
    		ce.addWhen(crit, 1);
    		ce.elseVal(0);
    		sq.addSelectColumn(ce.summation());
    		
    		// Grouping on the display name yields one result row per helpdesk. That column is
    		// selected first, which getContractExpiryDetails relies on when it reads by position.
    		ArrayList list = new ArrayList();
    		list.add(col);
    		GroupByClause gbc = new GroupByClause(list);
    		sq.setGroupByClause(gbc);
    		ArrayList expDetailsList = getContractExpiryDetails(sq);
           	return expDetailsList;
     }
       
    /**
     * Reads each grouped row by 1-based position: column 1 is the helpdesk name and columns 2 to 5
     * are the four counts, in the order the CASE columns were added. Returns a list of ordered
     * maps, one per helpdesk.
     */
    private ArrayList getContractExpiryDetails(SelectQuery query) throws Exception
   	{
              
        Map contractExpData = new HashMap<String, ArrayList>();
        contractExpData = (Map)SDQueryExecutor.execQuery(query ,new SDQueryExecutor.SDDataSetTransformer<Map>() {
            public Map transform(DataSet rs) throws SQLException
            {
                Map returnMap = new HashMap(); 
                ArrayList data = new ArrayList();
           	 	
           	 	while(rs.next()){
           	 	    Map rows = new LinkedHashMap();
           	 		rows.put("BU",rs.getValue(1));
                    rows.put("ExpiringToday",rs.getValue(2));
                    rows.put("ExpiringIn7Days",rs.getValue(3));
                    rows.put("ExpiringIn30Days",rs.getValue(4));
                    rows.put("ExpiredInLast30Days",rs.getValue(5));
                    data.add(rows);

           	 	}
                returnMap.put("ContractData",data);
                return returnMap;
            }
        });
    return (ArrayList)contractExpData.get("ContractData");
   	}

    /**
     * Counts the current helpdesk's contracts created since midnight 7 days ago, 30 days ago and 3
     * months ago. There is no GROUP BY, so one aggregate row comes back. The windows are
     * cumulative (the 7-day count is part of the 30-day count) and have no upper bound.
     */
    public LinkedHashMap getContractCreationDetailsForDashBoard() throws Exception{
           	
    		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));
    		sq.addJoin(new Join("AccountContract","HelpDeskDetails",new String[]{"HELPDESKID"},new String[]{"ID"},Join.INNER_JOIN));
    		Criteria crit = null;
    		crit = new Criteria(Column.getColumn("HelpDeskDetails","ID"),MDHThreadLocal.getHelpdesk(),QueryConstants.EQUAL);
    		sq.setCriteria(crit);
    		
    		Calendar calendar = Calendar.getInstance();
    		calendar.set(Calendar.HOUR_OF_DAY, 0);
    		calendar.set(Calendar.MINUTE, 0);
    		calendar.set(Calendar.SECOND, 0);
    		calendar.set(Calendar.MILLISECOND, 0);
    		CaseExpression ce = new CaseExpression("Last7Days");
    		calendar.add(Calendar.DATE,-7);
    		Long filterDate = calendar.getTime().getTime();
    		crit = new Criteria(Column.getColumn("AccountContract","CREATEDDATE"),filterDate,QueryConstants.GREATER_EQUAL);
    		ce.addWhen(crit, 1);
    		ce.elseVal(0);
    		sq.addSelectColumn(ce.summation());
    		
    		calendar = Calendar.getInstance();
    		calendar.set(Calendar.HOUR_OF_DAY, 0);
    		calendar.set(Calendar.MINUTE, 0);
    		calendar.set(Calendar.SECOND, 0);
    		calendar.set(Calendar.MILLISECOND, 0);
    		ce = new CaseExpression("Last30Days");
    		calendar.add(Calendar.DATE,-30);
    		filterDate = calendar.getTime().getTime();
    		crit = new Criteria(Column.getColumn("AccountContract","CREATEDDATE"),filterDate,QueryConstants.GREATER_EQUAL);
    		ce.addWhen(crit, 1);
    		ce.elseVal(0);
    		sq.addSelectColumn(ce.summation());
    		
    		calendar = Calendar.getInstance();
    		calendar.set(Calendar.HOUR_OF_DAY, 0);
    		calendar.set(Calendar.MINUTE, 0);
    		calendar.set(Calendar.SECOND, 0);
    		calendar.set(Calendar.MILLISECOND, 0);
    		ce = new CaseExpression("Last3Months");
    		calendar.add(Calendar.MONTH,-3);
    		filterDate = calendar.getTime().getTime();
    		crit = new Criteria(Column.getColumn("AccountContract","CREATEDDATE"),filterDate,QueryConstants.GREATER_EQUAL);
    		ce.addWhen(crit, 1);
    		ce.elseVal(0);
    		sq.addSelectColumn(ce.summation());
    		LinkedHashMap creationDetailsMap = getContractCreationDetails(sq);
           	return creationDetailsMap;
     }
		
  /**
   * Reads the single aggregate row by position into an ordered map. It returns that first row, or
   * null when the result set has no rows.
   */
  private LinkedHashMap getContractCreationDetails(SelectQuery query) throws Exception
  {
            
      Map contractCreationData = new HashMap<String, ArrayList>();
      contractCreationData = (Map)SDQueryExecutor.execQuery(query ,new SDQueryExecutor.SDDataSetTransformer<Map>() {
          public Map transform(DataSet rs) throws SQLException
          {
              Map returnMap = new HashMap(); 
              ArrayList data = new ArrayList();
         	 	
         	 	while(rs.next()){
         	 	    Map rows = new LinkedHashMap();
         	 		rows.put("CreatedInLast7days",rs.getValue(1));
                  rows.put("CreatedInLast30days",rs.getValue(2));
                  rows.put("CreatedInLast3months",rs.getValue(3));
                  data.add(rows);

         	 	}
              returnMap.put("ContractData",data);
              return returnMap;
          }
      });
   
  ArrayList dataList=(ArrayList)contractCreationData.get("ContractData");
  if(dataList.size()>0)
  return (LinkedHashMap)dataList.get(0);
  return null;
  }
  	
  	/**
  	 * If true this will allow billing contract change operation.
  	 * @return true to allow
  	 * @throws Exception
  	 */
  	public boolean allowBillingContractChangeInRequest() throws Exception{
  		// Constant false, so callers get no permission to change the billing contract from this
  		// class.
  		return false;
  	}
  	
  /**
   * Collects the accessible helpdesks where the current user holds the given role. The check runs
   * inside each helpdesk by switching the thread-local context, because the role lookup works
   * against whichever helpdesk is current.
   */
  public ArrayList<Long> getUserHelpdeskIdsWithThisRole(String role) throws Exception
    {
    ArrayList<Long> helpdeskIds=new ArrayList<Long>();
    Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
    Long userId=ServiceDeskUtil.getInstance().getUserId();
    Map<Long, String> allowedPortals = MDHSettings.getInstance().getAccessiblePortals();
    try{
        for(Long helpDeskId: allowedPortals.keySet())
        {
            // Switches the thread's helpdesk context before each role check; the original context
            // is restored in the finally block below.
            MDHThreadLocal.setThreadLocal(helpDeskId, userId);
            boolean allowed=ServiceDeskUtil.getInstance().isUserContainsRole(role, userId);
            if(allowed)
                helpdeskIds.add(helpDeskId);
         }
         }
      finally{
        // Runs even when a role check throws, so later code on this thread does not keep running
        // in the last helpdesk checked.
        MDHThreadLocal.setThreadLocal(currentHelpdeskId, userId);
      }
        return helpdeskIds;
    }

  /**
   * Validates the workorder and associated contract for Public API 
   * @param woId
   * @param woAccID
   * @param contractId
   * @return true if the contract applies to the workorder's product and can be associated
   * @throws Exception
   */
	public boolean validateReqContractForAPI(Long woId, Long woAccID,Long contractId)throws Exception{
		// The contract is valid only if it is the one getContractIdForProduct would pick for the
		// work order's product and account. A null account returns false before any lookup, and
		// canAssociateBillingContract is evaluated last.
		Long productId = SCPWorkOrderUtil.getInstance().getProduct4Workorder(woId);
		return woAccID != null && contractId.equals(getContractIdForProduct(productId, woAccID)) && canAssociateBillingContract(woId);
	}

}
