/*
 * Blanks out a user's personal data in request records and their change-history diffs, in both
 * live and archive tables. handlePIIDeletion hands the field description to deletePIIFields, which
 * calls delPIIFieldsfrTable twice per table, first for live and then for archive. Each call
 * overwrites the flagged columns on rows tied to the user's work orders and then clears matching
 * diffs through updateFieldsinHistory. Live work order IDs collect in a shared set, and
 * recordHistory runs once after all tables to write one history row per work order. A failing step
 * makes the result false without stopping later tables.
 */
package com.calvodex.servicedesk.compliance.pii;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestPIIHandler implements DefaultPIIHandler {
	
	private static Logger logger = Logger.getLogger(RequestPIIHandler.class.getName());
	private static PIIUtil piiUtil = PIIUtil.getInstance() ;
	/**
	 * Created lazily by getInstance; the class keeps no per-call instance state.
	 */
	private static RequestPIIHandler requestPIIHandler= null;
	
	public static RequestPIIHandler getInstance() {
		if(requestPIIHandler == null) {
			requestPIIHandler = new RequestPIIHandler();
		}
		return requestPIIHandler ;
	}
	
	/**
	 * A null piiFields returns true without touching the database; otherwise the pass runs with
	 * frSerReq false.
	 */
	public boolean handlePIIDeletion(Long userId, JSONObject piiFields, ArrayList userEmailIds) {
		logger.log(Level.INFO, "RequestPIIHandler.handlePIIDeletion invoked.");
		if(piiFields == null) {
			logger.log(Level.INFO, "RequestPIIHandler: No PII fields available for processing.");
			return true ;
		}
		
		boolean isDeleted = this.deletePIIFields(userId, piiFields, false) ;
		logger.log(Level.INFO, "Request PII Handler return status for userId : {0} as {1}", new Object[] { userId, isDeleted });
		return isDeleted ;
	}
	boolean deletePIIFields(Long userId,JSONObject piiFields,boolean frSerReq) {
		boolean isDeleted = true ;
		Set<Long> histfrWOs = new HashSet<Long>();
		try {
		// Expected format: {module: {tableName: [field, ...]}}
		String module =(String) piiFields.keys().next();
			// Only the first key from keys() is used as the module. An empty piiFields makes
			// next() throw, which the generic catch turns into false.
			JSONObject moduleObject = piiFields.getJSONObject(module);
			Iterator<String> tableNames = moduleObject.keys() ;
			while(tableNames.hasNext()) {
				String table_name = tableNames.next();
				JSONArray piifieldsfrTable = moduleObject.getJSONArray(table_name);
				// A false from either the live or the archive pass marks the whole result false,
				// but the loop still processes the remaining tables.
				if(!delPIIFieldsfrTable(userId, table_name,piifieldsfrTable,false,frSerReq,histfrWOs)) {
					isDeleted=false;
				}
				if(!delPIIFieldsfrTable(userId, table_name,piifieldsfrTable,true,frSerReq,histfrWOs)) {
					isDeleted=false;
				}
			}
			// Runs once after all tables, so a work order whose PII sat in several tables gets one
			// history entry. Errors inside recordHistory are only logged and leave isDeleted
			// unchanged.
			recordHistory(histfrWOs);			
		} catch (JSONException ex) {
			isDeleted = false ;
			logger.log(Level.SEVERE, "Exception in JSON parsing : {0}",ex.getMessage());
			ex.printStackTrace();
		} catch (Exception e) {
			isDeleted = false ;
			logger.log(Level.SEVERE, "Exception in  PII Handling : {0}",e.getMessage());		
			e.printStackTrace();
} 
		return isDeleted;
	}
	
	/**
	 * Returns true when nothing is flagged or when both the column update and the history update
	 * succeed. Any exception, such as a missing TO_DELETE key, is logged at FINE and gives false.
	 */
	boolean delPIIFieldsfrTable(Long userID,String table_name,JSONArray piifieldsfrTable,boolean frArchive,boolean frSerReq,Set<Long> histfrWOs) {
		boolean isDeleted=true;
		ArrayList<String> columnsToDelete = new ArrayList<String>();
		Set<Long> woIDsWithPII=new HashSet<Long>();
		String woTable;
		if(frArchive)	{
			woTable = "Arc_WorkOrder";	
			// Archive names get "ARC_" when the character at index 11 is a digit, otherwise
			// "Arc_". A name shorter than 12 characters gets "Arc_".
			if(table_name.length() > 11 && Character.isDigit(table_name.charAt(11))) {
				table_name = "ARC_" +table_name ;
			}
			else {
				table_name = "Arc_" +table_name ;
			}
		}	
		else	{
			woTable = "WorkOrder";
		}
		try {
				// The user's work orders are (REQUESTERID is the user and OBOID is null) or OBOID
				// is the user, then narrowed to IS_CATALOG_TEMPLATE equal to frSerReq, chained in
				// this order.
				Criteria userWOCriteria= new Criteria(Column.getColumn(woTable, "REQUESTERID"),userID,0);
				userWOCriteria=userWOCriteria.and(new Criteria(Column.getColumn(woTable, "OBOID"),null,0));
				Criteria obousercrit =new Criteria (Column.getColumn(woTable, "OBOID"),userID,0);
				Criteria reqCrit = new Criteria(Column.getColumn(woTable, "IS_CATALOG_TEMPLATE"),frSerReq,0);
				userWOCriteria = userWOCriteria.or(obousercrit);
				userWOCriteria = userWOCriteria.and(reqCrit);
				SelectQueryImpl woQuery = new SelectQueryImpl(Table.getTable(woTable));
				woQuery.addSelectColumn(Column.getColumn(woTable, "WORKORDERID"));
				woQuery.setCriteria(userWOCriteria);

				DerivedColumn  column = new DerivedColumn("WORKORDERID" ,woQuery);
				// Target rows are matched against the subquery's work order IDs inside the
				// database, so the IDs are not loaded for the update.
				Criteria woCriteria = new Criteria(Column.getColumn(table_name,"WORKORDERID"),column,8);
				UpdateQuery uQuery = new UpdateQueryImpl(table_name);
				uQuery.setCriteria(woCriteria);
				for (int i = 0; i < piifieldsfrTable.length(); i++) {
					JSONObject field = piifieldsfrTable.getJSONObject(i);
					// FIELD_NAME is kept to match history diff COLUMNNAME values, while
					// COLUMN_NAME is the column overwritten with a replacement chosen by
					// FIELD_DATA_TYPE.
					if (field.getBoolean("TO_DELETE")) {
					columnsToDelete.add(field.get("FIELD_NAME").toString());
						uQuery.setUpdateColumn(field.get("COLUMN_NAME").toString(), piiUtil.getPIIValueReplacement(field.get("FIELD_DATA_TYPE").toString()));		
					}
			}
			// With no flagged fields the update and history steps are skipped and the table counts
			// as done.
			if(!columnsToDelete.isEmpty()) {
				DataAccessUtil.getInstance().update(uQuery);				
				String[] columnList=new String[columnsToDelete.size()];
				columnList=columnsToDelete.toArray(columnList);			
				// Re-reading with the same WORKORDERID criteria after the update still finds the
				// cleared rows, as long as WORKORDERID is not itself a cleared column.
				DataObject dObj=ResourcesUtil.getInstance().get(table_name, woCriteria);
				Iterator itr = dObj.get(table_name, "WORKORDERID");
				while(itr.hasNext()) {
					woIDsWithPII.add((Long)itr.next());
				}
				
				isDeleted= updateFieldsinHistory(userID,woIDsWithPII,columnList,frArchive);
						
				// Archived work orders are cleared but never queued for a new history entry.
				if(!frArchive) {
					histfrWOs.addAll(woIDsWithPII);
				}			
			}
		}
	catch(Exception ex) {
		logger.log(Level.FINE, "Exception while deleting PII fields in workorder", ex);
		ex.printStackTrace();
		isDeleted=false;
	}
	return isDeleted;
	}
	
	/**
	 * Overwrites the plain and encrypted before and after values of each diff row whose COLUMNNAME
	 * is in columnList and whose history entry belongs to one of the given work orders. Returns
	 * false if the update throws.
	 */
	boolean updateFieldsinHistory(Long userID,Set<Long> woIDsWithPII,String[] columnList,boolean frArchive) {
		boolean isDeleted = true;
		String wohistTable , wohistdiffTable;
		if(frArchive)	{
			wohistTable = "Arc_WorkOrderHistory";	
			wohistdiffTable = "Arc_WorkOrderHistoryDiff";
		}	
		else	{
			wohistTable = "WorkOrderHistory";
			wohistdiffTable = "WorkOrderHistoryDiff";		}
		try {
			Long[] woIDsWithPIIArr = woIDsWithPII.toArray(new Long[woIDsWithPII.size()]);
			Criteria woCriteria = new Criteria(Column.getColumn(wohistTable,"WORKORDERID"),woIDsWithPIIArr,8);
			SelectQuery histQuery = new SelectQueryImpl(Table.getTable(wohistTable));	
			histQuery.addSelectColumn(Column.getColumn(wohistTable, "HISTORYID"));
			histQuery.setCriteria(woCriteria);
			DerivedColumn column = new DerivedColumn("HISTORYID",histQuery); 
			Criteria histCriteria = new Criteria(Column.getColumn(wohistdiffTable,"HISTORYID"),column,8);
			Criteria finalCrit=new Criteria(Column.getColumn(wohistdiffTable,"COLUMNNAME"),columnList,8);
			finalCrit = finalCrit.and(histCriteria);
			UpdateQuery uQuery = new UpdateQueryImpl(wohistdiffTable);
			uQuery.setCriteria(finalCrit);
			uQuery.setUpdateColumn("PREV_VALUE", piiUtil.getPIIValueReplacement());
			uQuery.setUpdateColumn("CURRENT_VALUE",piiUtil.getPIIValueReplacement());
			uQuery.setUpdateColumn("PREV_ENCRYPTED_VALUE",piiUtil.getPIIValueReplacement());
			uQuery.setUpdateColumn("CURRENT_ENCRYPTED_VALUE", piiUtil.getPIIValueReplacement());
			DataAccessUtil.getInstance().update(uQuery);
		}
		catch (Exception ex) {
			logger.log(Level.FINE, "Exception while updating PII fields in History", ex);
			ex.printStackTrace();
			isDeleted=false;
		}
		return isDeleted;
	}
	
	/**
	 * Adds one row per queued work order, owned by the system user and with OPERATION set to the
	 * deletion marker, in a single add call. The set is cleared only when that call succeeds, and
	 * errors are logged, not thrown.
	 */
	void recordHistory(Set<Long> histfrWOs) {
		try {
			DataObject histObj=ResourcesUtil.getInstance().constructDataObject();
			Iterator itr = histfrWOs.iterator();
			Long histOwnerID = ServiceDeskUtil.getInstance().getSystemUser();
			while(itr.hasNext()) {
				Row row = WorkOrderUtil.getInstance().createHistoryRow((Long)itr.next(), histOwnerID, "UPDATE");
				row.set("OPERATION", "REQUEST PII DELETED");
				histObj.addRow(row);
			}
			ResourcesUtil.getInstance().add(histObj);
			histfrWOs.clear();
		}
		catch(Exception ex) {
			logger.log(Level.SEVERE, "Exception while marking PII deletion in history", ex);
			ex.printStackTrace();
		}
	}
}
