package com.calvodex.servicedesk.compliance.pii;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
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

/**
 * PII Handler for Request module
 */
public class RequestPIIHandler implements DefaultPIIHandler {
	
	private static Logger logger = Logger.getLogger(RequestPIIHandler.class.getName());
	/**
	 * Resolved once, when the class loads.
	 */
	private static PIIUtil piiUtil = PIIUtil.getInstance();
	private static RequestPIIHandler requestPIIHandler = null;
	/**
	 * Collects live work order ids masked during one deletePIIFields run; recordHistory writes one
	 * entry per id and then clears it. Static, so ServiceCatalogPIIHandler's calls through
	 * getInstance add to the same set.
	 */
	private static Set<Long> histfrWOs = new HashSet<Long>();
	
	/**
	 * Method to get singleton instance of RequestPIIHandler
	 * @return RequestPIIHandler object 
	 */
	public static RequestPIIHandler getInstance(){
		if(requestPIIHandler == null) {
			requestPIIHandler = new RequestPIIHandler();
		}
		return requestPIIHandler;
	}
	
	/**
	 * Method to handle PII fields for Request module
	 * @param userId User Id of the user whose PII fields are to be deleted
	 * @param piiFields JSONObject of fields that need to have PII deleted
	 * @param userEmailIds ArrayList of userEmailIds to be deleted
	 * @return boolean value indicating success of operation
	 */
	public boolean handlePIIDeletion(Long userId, JSONObject piiFields, ArrayList userEmailIds) {
		logger.log(Level.INFO, "RequestPIIHandler.handlePIIDeletion invoked.");
		logger.log(Level.FINE, "piiFields JSON : {0}", piiFields);
		// No fields counts as nothing to do and reports success.
		if(piiFields == null){
			logger.log(Level.INFO, "RequestPIIHandler: No PII fields available for processing.");
			return true;
		}		
		boolean isDeleted = deletePIIFields(userId,piiFields,false);
		logger.log(Level.INFO, "Request PII Handler return status for userId : {0} as {1}", new Object[]{userId, isDeleted});
		return isDeleted;
				
	}
	
	/**
	 * Method to traverse the piiFields JSONObject
	 * @param userId User Id of the user whose PII fields are to be deleted
	 * @param piiFields JSONObject of fields that need to have PII deleted
	 * @param frSerReq Boolean value indicating whether the module is service request or not
	 */
	boolean deletePIIFields(Long userId, JSONObject piiFields,boolean frSerReq) {		
		boolean isDeleted = true;
		try {
		// Only the first key is used as the module; the expected layout is {module: {table:
		// [fields]}}.
		String module = piiFields.keys().next();
		JSONObject moduleObject = piiFields.getJSONObject(module);
		Iterator<String> tableNames = moduleObject.keys();
		while(tableNames.hasNext()){
				String table_name= tableNames.next();
				JSONArray piifieldsfrTable = moduleObject.getJSONArray(table_name);
				// Each table is masked twice, live then archived. A failure in either sets false
				// but does not stop the remaining tables.
				if(!delPIIFieldsfrTable(userId,table_name,piifieldsfrTable,false,frSerReq)){//For masking PII fields in the live WorkOrder tables
					isDeleted = false;
				}
				if(!delPIIFieldsfrTable(userId,table_name,piifieldsfrTable,true,frSerReq)){//For masking PII fields in the archived WorkOrder tables
					isDeleted = false;
				}
		}
		// Runs once after all tables, so each work order gets a single history entry even when
		// several tables were masked. It also runs when some table failed.
		recordHistory(); //For historyUpdate once all fields for a request is updated
		} catch(JSONException ex) {
			isDeleted = false;
			logger.log(Level.SEVERE, "Exception in JSON parsing : {0}", ex.getMessage());
			ex.printStackTrace();
		} catch(Exception e) {
			isDeleted = false;
			logger.log(Level.SEVERE, "Exception in  PII Handling : {0}", e.getMessage());
			e.printStackTrace();
		}
		return isDeleted;					
 }		
	
	/**
	 * Method to mask PII fields in the Database
	 * @param userID User Id of the user whose PII fields are to be deleted
	 * @param table_name Name of the table holding the PII fields
	 * @param frSerReq Boolean value indicating whether the module is service request or not
	 */
	boolean delPIIFieldsfrTable(Long userID, String table_name,JSONArray piifieldsfrTable, boolean frArchive,boolean frSerReq) {
		boolean isDeleted = true;
		ArrayList<String> columnsToDelete = new ArrayList<String>();
		Set<Long> woIDsWithPII = new HashSet<Long>();
		String woTable;
		if(frArchive) {
			woTable = "Arc_WorkOrder";
			// The archive name takes ARC_ when the twelfth character is a digit, else Arc_.
			// Example: ResourcesQAMapping has M there, giving Arc_ResourcesQAMapping. Names
			// shorter than 12 characters take Arc_.
			if(table_name.length() > 11 && Character.isDigit(table_name.charAt(11))){
					table_name = "ARC_" + table_name;
			}
			else {
				table_name = "Arc_" + table_name;
			}
			}
		else {
				woTable = "WorkOrder";
		}
		try {
		// Matches rows where the user is REQUESTERID and OBOID is null, or where OBOID equals the
		// user. The IS_CATALOG_TEMPLATE check is then added to that combined condition.
		Criteria userWOCriteria = new Criteria(Column.getColumn(woTable, "REQUESTERID"), userID, QueryConstants.EQUAL);
		userWOCriteria = userWOCriteria.and(new Criteria(Column.getColumn(woTable, "OBOID"), null, QueryConstants.EQUAL));				
		Criteria obousercrit = new Criteria(Column.getColumn(woTable, "OBOID"), userID,QueryConstants.EQUAL);
		Criteria reqCrit = new Criteria(Column.getColumn(woTable, "IS_CATALOG_TEMPLATE"), frSerReq,QueryConstants.EQUAL);
		userWOCriteria = userWOCriteria.or(obousercrit);
		userWOCriteria = userWOCriteria.and(reqCrit);
		SelectQueryImpl woQuery = new SelectQueryImpl(Table.getTable(woTable));
		woQuery.addSelectColumn(Column.getColumn(woTable, "WORKORDERID"));
		woQuery.setCriteria(userWOCriteria);                 
		// The subquery lets one update hit every matching row of table_name without loading them
		// first.
		DerivedColumn column = new DerivedColumn("WORKORDERID", woQuery);
		Criteria woCriteria = new Criteria(Column.getColumn(table_name, "WORKORDERID"), column, QueryConstants.IN);
		UpdateQuery uQuery = new UpdateQueryImpl(table_name);
		uQuery.setCriteria(woCriteria);
		for(int i=0;i<piifieldsfrTable.length();i++){
			JSONObject field=piifieldsfrTable.getJSONObject(i);
			// Only TO_DELETE fields are masked. COLUMN_NAME gets a replacement chosen by
			// FIELD_DATA_TYPE, and FIELD_NAME is kept to match history diff rows.
			if(field.getBoolean("TO_DELETE")){
				columnsToDelete.add(field.getString("FIELD_NAME"));
				uQuery.setUpdateColumn(field.getString("COLUMN_NAME"), piiUtil.getPIIValueReplacement(field.getString("FIELD_DATA_TYPE")));		
				}
			}
		// With no field marked TO_DELETE, no update or history change is made and true is
		// returned.
		if(!columnsToDelete.isEmpty()){
			DataAccessUtil.getInstance().update(uQuery);
			String[] columnList = new String[columnsToDelete.size()];
			columnList = columnsToDelete.toArray(columnList); 
			DataObject dObj = ResourcesUtil.getInstance().get(table_name, woCriteria);
			Iterator itr = dObj.get(table_name, "WORKORDERID");
			while(itr.hasNext()) {
					woIDsWithPII.add((Long)itr.next());
			}
			// The history result replaces isDeleted, so a history failure reports the whole table
			// as failed.
			isDeleted = updateFieldsinHistory(userID, woIDsWithPII, columnList, frArchive);
			// Archived work orders have their history masked but get no new history entry.
			if(!frArchive){
				histfrWOs.addAll(woIDsWithPII);
			}
	 }				
	   } catch(Exception ex) {
		// Logged only at FINE; the caller sees just the false result.
		logger.log(Level.FINE, "Exception while deleting PII fields in workorder", ex );
		ex.printStackTrace();
		isDeleted = false;
	 }
		return isDeleted;
	}
	
	/**
	 * Method to updateFields in History
	 * @param userID User Id of the user whose PII fields are to be deleted
	 * @param woIDsWithPII Set of WorkOrderIds having PII fields which needs to be masked in history
	 * @param columnList List of PII fields which need to masked in the history
	 * @param frArchive Boolean value indicating whether the history belongs to archive or not
	 */
	boolean updateFieldsinHistory(Long userID, Set<Long> woIDsWithPII, String[] columnList, boolean frArchive){
		boolean isDeleted = true;
		String wohistTable;
		String wohistdiffTable;
		if(frArchive){
			wohistTable = "Arc_WorkOrderHistory";
			wohistdiffTable = "Arc_WorkOrderHistoryDiff";
		}
		else {
			wohistTable = "WorkOrderHistory";
			wohistdiffTable = "WorkOrderHistoryDiff";
		}	
		try {
			Long[] woIDsWithPIIArr = woIDsWithPII.toArray(new Long[woIDsWithPII.size()]);
			// History is reached through HISTORYID: the diff rows of these work orders' history
			// entries, limited to the masked field names.
			Criteria woCriteria = new Criteria(Column.getColumn(wohistTable, "WORKORDERID"), woIDsWithPIIArr, QueryConstants.IN);
			SelectQuery histQuery = new SelectQueryImpl(Table.getTable(wohistTable));
			histQuery.addSelectColumn(Column.getColumn(wohistTable,"HISTORYID"));
			histQuery.setCriteria(woCriteria);
			DerivedColumn column = new DerivedColumn("HISTORYID", histQuery);
			Criteria histCriteria = new Criteria(Column.getColumn(wohistdiffTable,"HISTORYID"), column, QueryConstants.IN);
			Criteria finalCrit = new Criteria(Column.getColumn(wohistdiffTable, "COLUMNNAME"), columnList, QueryConstants.IN);
			finalCrit = finalCrit.and(histCriteria);
			UpdateQuery uQuery = new UpdateQueryImpl(wohistdiffTable);
			uQuery.setCriteria(finalCrit);
			// Uses the untyped replacement for all four value columns, plain and encrypted,
			// previous and current.
			uQuery.setUpdateColumn("PREV_VALUE", piiUtil.getPIIValueReplacement());
			uQuery.setUpdateColumn("CURRENT_VALUE", piiUtil.getPIIValueReplacement());
			uQuery.setUpdateColumn("PREV_ENCRYPTED_VALUE", piiUtil.getPIIValueReplacement());
			uQuery.setUpdateColumn("CURRENT_ENCRYPTED_VALUE", piiUtil.getPIIValueReplacement());
			DataAccessUtil.getInstance().update(uQuery);
			} catch(Exception ex) {
				logger.log(Level.FINE, "Exception while updating PII fields in History", ex);
				ex.printStackTrace();
				isDeleted = false;
			}
		return isDeleted;
	}
	
	/**
	 * Method to record a history entry for all the updated workorders
	 */
	void recordHistory(){
			try{
			DataObject histObj  = ResourcesUtil.getInstance().constructDataObject();
			Iterator itr = histfrWOs.iterator();
			// Entries are owned by the system user and tagged REQUEST PII DELETED.
			Long histOwnerID = ServiceDeskUtil.getInstance().getSystemUser();
			while(itr.hasNext()){
			Row row = WorkOrderUtil.getInstance().createHistoryRow((Long)itr.next(),histOwnerID,"UPDATE");
			row.set("OPERATION", "REQUEST PII DELETED");
			histObj.addRow(row);
			}
			ResourcesUtil.getInstance().add(histObj); 
			// Cleared only after a successful add. On failure the ids stay and are written by the
			// next successful call.
			histfrWOs.clear();
			}  catch(Exception ex) {
				logger.log(Level.SEVERE, "Exception while marking PII deletion in history", ex);
				ex.printStackTrace();
			}
	}
}
