package com.calvodex.servicedesk.compliance.pii;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contains PII methods applicable to ServiceDesk primarily
 */
public class PIIServiceDeskUtil {
	
	/**
	 * Static logger shared by every caller of this utility.
	 */
	private static Logger logger = Logger.getLogger(PIIServiceDeskUtil.class.getName());
	
	private static PIIServiceDeskUtil piiSDPUtil = null;
	
	/**
	 * Method to get singleton instance of PIIServiceDeskUtil object
	 * @return PIIServiceDeskUtil object
	 */
	public static PIIServiceDeskUtil getInstance(){
		// Created lazily on the first call; every later call returns that same instance.
		if(piiSDPUtil == null){
			piiSDPUtil = new PIIServiceDeskUtil();
		}
		return piiSDPUtil;
	}
	
	/**
	 * Method to get list of dependant tables to fetch fields details for
	 * @param dependantList ArrayList of dependant tables for PIIFields
	 * @return ArrayList object
	 */
	public ArrayList getDependantTablesForPIIFields(ArrayList dependantList) {
		// Adds to and returns the caller's own list; Questions is appended again on each call,
		// even if already present.
		dependantList.add("Questions");
		return dependantList;
	}
	
	/**
	 * Method to frame SelectQuery for Resource Questions
	 * @return SelectQuery object
	 */
	private SelectQuery getResourcePIIFieldsSQ(ArrayList fieldIds) throws Exception {
		SelectQuery resourceSq = new SelectQueryImpl(Table.getTable("Questions"));
		resourceSq.addSelectColumn(Column.getColumn("Questions", "QUESTIONID"));
		resourceSq.addSelectColumn(Column.getColumn("Questions", "QUESTION"));
		resourceSq.addSelectColumn(Column.getColumn("Questions", "TYPE"));
		resourceSq.addSelectColumn(Column.getColumn("Questions", "IS_ENCRYPTED"));
		resourceSq.addSelectColumn(Column.getColumn("Questions","TO_DELETE"));
		// Only live PII questions are fetched: IS_PII must be true and ISDELETED false.
		Criteria resourcePIICriteria = new Criteria(Column.getColumn("Questions", "IS_PII"), true, QueryConstants.EQUAL);
		resourcePIICriteria = resourcePIICriteria.and(new Criteria(Column.getColumn("Questions", "ISDELETED"), false, QueryConstants.EQUAL));
		// A null or empty fieldIds fetches every PII question. Otherwise every element must be a
		// Long, or toArray throws ArrayStoreException.
		if(fieldIds != null && !fieldIds.isEmpty()) {
			resourcePIICriteria = resourcePIICriteria.and(new Criteria(Column.getColumn("Questions", "QUESTIONID"), (Long[])fieldIds.toArray(new Long[0]), QueryConstants.IN));
		}
		resourceSq.setCriteria(resourcePIICriteria);
		// Sorted by question text ascending, so the built JSON lists fields in that order.
		SortColumn resourcePIISort = new SortColumn(Column.getColumn("Questions", "QUESTION"), true);
		resourceSq.addSortColumn(resourcePIISort);
		return resourceSq;
	}
	
	/**
	 * Method to get DataObject for PII Fields
	 * @param baseTable Name of the table for which PII fields are requested
	 * @return DataObject with PII fields
	 */
	public DataObject getPIIFieldsDataObject(String baseTable) throws Exception {
		return getPIIFieldsDataObject(baseTable, null);
	}
	
	/**
	 * Method to get DataObject for PII Fields
	 * @param baseTable Name of the table for which PII fields are requested
	 * @param fieldIds List of field Ids for the table
	 * @return DataObject with PII fields
	 */
	public DataObject getPIIFieldsDataObject(String baseTable, ArrayList fieldIds) throws Exception {
		SelectQuery sq = null;
		// Only Questions produces a query. Any other non-empty name returns null without logging;
		// only null or empty names are logged.
		if(baseTable != null && !"".equals(baseTable)){
		if(baseTable.equals("Questions")){
			//Currently sq is created for resource only. For other modules add here and in SelectQuery constructor method
			sq = getResourcePIIFieldsSQ(fieldIds);
		}
		if(sq != null){
			return DataAccessUtil.getInstance().get(sq);
		}
		} else {
			logger.log(Level.SEVERE, "Module is provided a NULL or empty value.");
		}
		return null;
	}
	
	/**
	 * Method to construct JSON object containing PII fields for module
	 * Currently, this method is applicable only to Questions table and tables that reference this table.
	 * @param dObj DataObject with Fields from Questions
	 * @param bnd SDResourceBundle for message construction
	 * @param consumer Whether the JSON is intended for System jobs or User UI
	 * @return JSONArray object
	 */
	private JSONArray getPIIFieldsJSONArrayForQuestions(DataObject dObj, SDResourceBundle bnd, String consumer) throws Exception {
		PIIUtil piiUtil = PIIUtil.getInstance();
		JSONArray moduleFields = new JSONArray();
		// UI callers get an empty array while ServiceCatalog is disabled; System callers get the
		// fields regardless.
		if("UI".equals(consumer) && !ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
			return moduleFields;
		}
		JSONArray moduleSpecificFields = new JSONArray();
		String module = piiUtil.getModuleForTableName("Questions");
		// Field metadata comes from Questions, but every field is reported against
		// ResourcesQAMapping.ANSWER, where the values are masked.
		String tableName = "ResourcesQAMapping";
		String columnName =  "ANSWER";
		String fieldDataType = piiUtil.getDataTypeForTableColumn(tableName, columnName);
		// With no module mapped for Questions, the rows are not read and an empty array is
		// returned.
		if(module != null) {
			try {
			Iterator itr = dObj.getRows("Questions");
			while(itr.hasNext()) {
				Row curRow = (Row)itr.next();
				Long fieldId = (Long)curRow.get("QUESTIONID");
				String fieldName = (String)curRow.get("QUESTION");
				String fieldType = (String)curRow.get("TYPE");
				// Unboxing means a null IS_ENCRYPTED or TO_DELETE in a row throws
				// NullPointerException.
				boolean isEncrypted = (Boolean)curRow.get("IS_ENCRYPTED");
				boolean toDelete = (Boolean)curRow.get("TO_DELETE");
				
				// System callers pass fieldType as an extra argument; the UI variant omits it.
				if("System".equals(consumer)){
					moduleSpecificFields.put(piiUtil.constructPIIFieldJSON(fieldId, fieldName, tableName, columnName, fieldType, fieldDataType, module, null, isEncrypted,toDelete));
				} else {
					moduleSpecificFields.put(piiUtil.constructPIIFieldJSON(fieldId, fieldName, tableName, columnName, fieldDataType, module, null, isEncrypted,toDelete));
				}
			}
			
			// System output is [{module: {ResourcesQAMapping: [fields]}}], the module, then table,
			// then array layout that RequestPIIHandler.deletePIIFields walks.
			if("System".equals(consumer)){
				JSONObject moduleJSON = new JSONObject();
				JSONObject tempJSON = new JSONObject();
				tempJSON.put(tableName, moduleSpecificFields);
				moduleJSON.put(module, tempJSON);
				moduleFields.put(moduleJSON);
			} else {
				moduleFields.put(piiUtil.constructJSONObjectForModule(module, moduleSpecificFields, piiUtil.getDisplayNameForModule(module, bnd)));
			}			
			} catch(Exception e){
				throw e;
			}			
		}
		return moduleFields;
	}
	
	/**
	 * Method to construct JSON object containing PII fields of modules
	 * @param baseTable Name of the table whose PII fields info is required
	 * @param dObj DataObject with PII Fields info
	 * @param bnd SDResourceBundle for construction of message
	 * @param consumer Whether the JSON is intended for System jobs or User UI
	 * @return JSONArray object
	 */
	public JSONArray getPIIFieldsJSONArray(String baseTable, DataObject dObj, SDResourceBundle bnd, String consumer) throws Exception {
		// Null or empty input throws instead of returning null. A non-Questions table with valid
		// input returns null.
		if(baseTable != null && !"".equals(baseTable) && dObj != null && !dObj.isEmpty()){
			try {
			if(baseTable.equals("Questions") ){
				return getPIIFieldsJSONArrayForQuestions(dObj, bnd, consumer);
			}
			} catch(Exception e) {
				logger.log(Level.SEVERE, "Exception while constructing JSON Object for baseTable {0} : {1}", new Object[]{baseTable, e});
				e.printStackTrace();
				throw e;
			}
		} else {
			logger.log(Level.SEVERE, "Empty or NULL passed as parameter. Hence, throwing exception.");
			throw new Exception("Empty or NULL values provided for JSON construction");
		}
		return null;
	}
	
	/**
	 * Method to construct HashMap of PII field related tables and data object
	 * @return HashMap containing PII field related tables as key and data object as value
	 */
	public HashMap getPIIFieldsInfo() throws Exception {
		HashMap piiFieldsMap = new HashMap();
		// The map always holds the single key Questions, even when the lookup result is null.
		DataObject piiFieldsResourceObj = getPIIFieldsDataObject("Questions");
		logger.log(Level.FINE, "DataObject Resource val : {0}", piiFieldsResourceObj);
		piiFieldsMap.put("Questions", piiFieldsResourceObj);
		
		return piiFieldsMap;
	}
	
	/**
	 * Method to update the PII toDelete status for fields in DataBase
	 * @param tableName Name of the table for which fields are being updated
	 * @param idMap HashMap containing field Ids as key and another HashMap as value with module and toDeleteValue
	 * @return boolean value indicating success of operation
	 */
	public boolean updateAndPersistPIIToDeleteStatus(String tableName, HashMap idMap) {
		if(tableName != null && !"".equals(tableName) && idMap != null && !idMap.isEmpty()) {
			try {
				// Returns false without touching anything when the table is not Questions or
				// ServiceCatalog is disabled. Exceptions are logged and also give false.
				if(tableName.equals("Questions") && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
					ArrayList idList = new ArrayList();
					Iterator itr = idMap.keySet().iterator();
					while(itr.hasNext()) {
						// Keys of idMap must be Long field ids, or this cast throws
						// ClassCastException, which is caught above.
						idList.add((Long)itr.next());
					}
					// Only rows for the requested ids are loaded, so the per-id lookups below
					// search that small set.
					DataObject dObj = getPIIFieldsDataObject(tableName, idList);
					return updateToDeleteStatusInQuestions(dObj, idMap);
				}
			} catch(Exception e) {
				logger.log(Level.SEVERE, "Exception while trying to update PII delete status : {0}", e.getMessage());
				e.printStackTrace();
			}
		} else {
			logger.log(Level.SEVERE, "Empty or NULL parameters provided for updating PII status.");
		}
		return false;
	}
	
	/**
	 * Method to update PII fields in Resources module
	 * @param dObj DataObject containing Rows and Column fields from Questions table
	 * @param idMap HashMap containing field Ids as key and another HashMap as value with module and toDeleteValue
	 * @return boolean value indicating success of operation
	 */
	private boolean updateToDeleteStatusInQuestions(DataObject dObj, HashMap idMap) throws Exception {
		// Returns true once rows exist, even if no id matched or nothing changed. Only an empty or
		// null DataObject gives false.
		if(dObj != null && !dObj.isEmpty()) {
			Iterator itr = idMap.keySet().iterator();
			boolean isUpdated = false;
			while(itr.hasNext()) {
				Long fieldId = (Long)itr.next();
				HashMap tempMap = (HashMap)idMap.get(fieldId);
				// Entries without both MODULE and TO_DELETE are skipped silently. The MODULE value
				// itself is never read.
				if(tempMap != null && !tempMap.isEmpty() && tempMap.containsKey("MODULE") && tempMap.containsKey("TO_DELETE")) {
					boolean toDelete = (Boolean)tempMap.get("TO_DELETE");
					Criteria cr = new Criteria(Column.getColumn("Questions", "QUESTIONID"), fieldId, QueryConstants.EQUAL);
					Row curRow = dObj.getRow("Questions", cr);
					if(curRow != null) {
						boolean currentToDeleteVal = (Boolean)curRow.get("TO_DELETE");
						// Only changed values are set, so a request that repeats the stored state
						// writes nothing.
						if(currentToDeleteVal != toDelete) {
							curRow.set("TO_DELETE", Boolean.valueOf(toDelete));
							dObj.updateRow(curRow);
							isUpdated = true;
						}
					} else {
						logger.log(Level.WARNING, "No row found in Questions table for fieldId : {0}", fieldId);
					}
				}
			}
			// All changes are written in one update after the loop, and only if at least one row
			// changed.
			if(isUpdated){
				ResourcesUtil.getInstance().update(dObj);
			}
			return true;
		} else {
			logger.log(Level.WARNING, "Empty or NULL values provided for updating PII fields for Resource Questions.");
		}
		return false;
	}
	
	/**
	 * Method to get a JSONObject containing PII fields info for a particular module
	 * @param piiFields JSONArray containing PII fields for various modules
	 * @param module Module for which info is required
	 * @return JSONObject with PII fields info related to that particular module
	 */
	public JSONObject getJSONObjectForModule(JSONArray piiFields, String module) throws Exception {
		// A null piiFields falls back to the full list from PIIUtil's PII_FIELDS.
		if(piiFields == null) {
			piiFields = PIIUtil.getInstance().getPIIFieldsInfoAsJSON().getJSONArray("PII_FIELDS"); 
		}
		if(piiFields != null && piiFields.length() > 0){
		for(int i=0;i<piiFields.length();i++) {
			JSONObject curObj = piiFields.getJSONObject(i);
			// Each element is expected to hold one key, the module name; only its first key is
			// compared.
			if(curObj.keys().next().equals(module)) {
				// For SERVICE CATALOG, INCIDENT's WorkOrder_Fields are copied in. curObj belongs
				// to piiFields, so the caller's array is changed in place. The nested INCIDENT
				// lookup never recurses further.
				if(module.equals("SERVICE CATALOG")) {
					JSONObject incidentObj = getJSONObjectForModule(piiFields, "INCIDENT");
					incidentObj = (incidentObj != null) ? incidentObj.getJSONObject("INCIDENT") : null;
					if(incidentObj != null && incidentObj.has("WorkOrder_Fields")) {
						JSONObject tempObj = curObj.getJSONObject(module);
						curObj.remove(module); //Removing to add the updated object again
						tempObj.put("WorkOrder_Fields", incidentObj.getJSONArray("WorkOrder_Fields"));
						curObj.put(module, tempObj);
						logger.log(Level.FINE, "Updated dObj : {0}", curObj);
					} 
				} 
				return curObj;
			}
		}
		}
		return null;
	}
	
}
