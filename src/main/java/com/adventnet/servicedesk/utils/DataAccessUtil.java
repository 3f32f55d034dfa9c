/*
 * Wraps the platform persistence layer behind one shared instance, so callers make data and schema
 * calls without choosing a backend. Reads go to SDPersistenceBeanUtil.READONLY_PERSISTENCE.
 * Inserts, updates, deletes by row or criteria, generated values, and table creation, alteration
 * and dropping go to SDPersistenceBeanUtil.PERSISTENCE_WITHOUT_NOTIFICATION. Delete by DeleteQuery
 * and data dictionary registration call DataAccess directly. Only add and update(DataObject)
 * change the data on the way: ResourcesUtil first strips cross-site scripting, then handles
 * backslashes in additional fields, and that result is what gets stored.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.util.List;

public class DataAccessUtil {
	
	/**
	 * Null until the first getInstance call creates it; later calls get the same object.
	 */
	private static DataAccessUtil dataAccessUtil = null;
	
	/**
	 * Creates the instance on first use and returns that same instance on later calls. The body
	 * throws nothing checked, but callers must still handle Exception because of the signature.
	 */
	public static DataAccessUtil getInstance() throws Exception {
		if(dataAccessUtil == null) {
			dataAccessUtil = new DataAccessUtil();
		}
		return dataAccessUtil;
	}
	
	/**
	 * Sets the page (range) the query reads and the order it is read in; the sort columns come
	 * after any the query already has (none when null).
	 */
	public static void setRangeWithSort(SelectQuery query, Range range, SortColumn[] sortColumns) {
		// Appended one by one in array order; an empty array adds nothing, just like null.
		if (sortColumns != null) {
			for (SortColumn sortColumn : sortColumns) {
				query.addSortColumn(sortColumn);
			}
		}
		// Set even when sortColumns is null, so a range can be applied without touching the order.
		query.setRange(range);
	}

	/**
	 * The stored values may differ from what the caller built. The DataObject that the write
	 * persistence returns is what is passed back.
	 */
	public DataObject add(DataObject dataObject) throws Exception {
		// The returned object replaces the parameter, so every later step works on the sanitized
		// result, whether or not it is the caller's object.
		dataObject = ResourcesUtil.getInstance().removeCrossSiteScripting(dataObject);
		// Runs after the cross-site scripting pass, so it sees values that are already sanitized;
		// it returns nothing that is kept.
		ResourcesUtil.getInstance().handleBackSlashInAdditionalFields(dataObject); //Handles \ Character in the Additional Fields as per the DB Criteria
		return SDPersistenceBeanUtil.PERSISTENCE_WITHOUT_NOTIFICATION.add(dataObject);
	}
	
	/**
	 * Gives an empty DataObject from the same write persistence that add and update use, for the
	 * caller to fill with rows.
	 */
	public DataObject constructDataObject() throws Exception {
		return SDPersistenceBeanUtil.PERSISTENCE_WITHOUT_NOTIFICATION.constructDataObject();
	}
	
	/**
	 * Criteria and Row deletes use the write persistence, with none of the sanitizing that add and
	 * update apply.
	 */
	public void delete(Criteria condition) throws Exception {
		SDPersistenceBeanUtil.PERSISTENCE_WITHOUT_NOTIFICATION.delete(condition);
	}
	
	public void delete(Row row) throws Exception {
		SDPersistenceBeanUtil.PERSISTENCE_WITHOUT_NOTIFICATION.delete(row);
	}

	/**
	 * The rows that the query names are deleted as it says (its joins and criteria).
	 */
	public int delete(DeleteQuery query) throws Exception {
		// Calls DataAccess statically rather than either persistence field, and returns whatever
		// int that call reports.
		return DataAccess.delete(query);
	}
	
	/**
	 * Applies the same two sanitizing steps as add, in the same order, before the write.
	 */
	public DataObject update(DataObject dataObject) throws Exception {
		dataObject = ResourcesUtil.getInstance().removeCrossSiteScripting(dataObject);
		ResourcesUtil.getInstance().handleBackSlashInAdditionalFields(dataObject); //Handles \ Character in the Additional Fields as per the DB Criteria
		return SDPersistenceBeanUtil.PERSISTENCE_WITHOUT_NOTIFICATION.update(dataObject);
	}
	
	/**
	 * Unlike update(DataObject), the values set in the query are sent without the cross-site
	 * scripting or backslash handling.
	 */
	public void update(UpdateQuery updateQuery) throws Exception {
		SDPersistenceBeanUtil.PERSISTENCE_WITHOUT_NOTIFICATION.update(updateQuery);
	}
	
	/**
	 * This and the following get overloads only forward to READONLY_PERSISTENCE. They differ in
	 * whether rows are chosen by one Row, a list of instances or a Criteria, and whether one table
	 * or several are read.
	 */
	public DataObject get(String tableName, Row instance) throws Exception {
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.get(tableName, instance);
	}
	
	public DataObject get(String tableName, List instances) throws Exception {
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.get(tableName, instances);
	}
	
	public DataObject get(String tableName, Criteria condition) throws Exception {
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.get(tableName, condition);
	}
	
	public DataObject get(List tableNames, Criteria condition) throws Exception {
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.get(tableNames, condition);
	}
	
	public DataObject get(List tableNames, List instances) throws Exception {
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.get(tableNames, instances);
	}
	
	public DataObject get(List tableNames, Row instance) throws Exception {
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.get(tableNames, instance);
	}
	
	/**
	 * Optional table names are passed separately from the required ones; how each set is read is
	 * left to the persistence layer.
	 */
	public DataObject get(List tableNames, List optionalTableNames, Criteria condition) throws Exception {
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.get(tableNames, optionalTableNames, condition);
	}
	
	public DataObject get(SelectQuery condition) throws Exception {
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.get(condition);
	}
	
	/**
	 * The personality lookups, getPersonalities, getCompleteData, getPrimaryKeys, isInstanceOf and
	 * getDominantPersonalities all forward their arguments unchanged to READONLY_PERSISTENCE.
	 */
	public DataObject getForPersonalities(List personalities, Criteria condition) throws Exception {
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.getForPersonalities(personalities, condition);
	}
	
	public DataObject getForPersonalities(List personalities, List instances) throws Exception {
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.getForPersonalities(personalities, instances);
	}
	
	public DataObject getForPersonalities(List personalities, Row instance) throws Exception {
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.getForPersonalities(personalities, instance);
	}
	
	public DataObject getForPersonalities(List personalities, List deepRetrievedPersonalities, Row instance) throws Exception {
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.getForPersonalities(personalities, deepRetrievedPersonalities, instance);
	}
	
	public DataObject getForPersonalities(List personalities, List deepRetrievedPersonalities, List instances) throws Exception {
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.getForPersonalities(personalities, deepRetrievedPersonalities, instances);
	}
	
	public DataObject getForPersonalities(List personalities, List deepRetrievedPersonalities, Criteria condition) throws Exception {
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.getForPersonalities(personalities, deepRetrievedPersonalities, condition);
	}
	
	public DataObject getForPersonality(String personalyName, Criteria condition) throws Exception {
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.getForPersonality(personalyName, condition);
	}
	
	public DataObject getForPersonality(String personalityName, List instances) throws Exception {
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.getForPersonality(personalityName, instances);
	}
	
	public DataObject getForPersonality(String personalityName, Row instance) throws Exception {
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.getForPersonality(personalityName, instance);
	}
	
	public List getPersonalities(Row instance) throws Exception {
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.getPersonalities(instance);
	}
	
	public DataObject getCompleteData(Row row) throws Exception {
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.getCompleteData(row);
	}
	
	public DataObject getPrimaryKeys(String tableName, Criteria condition) throws Exception {
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.getPrimaryKeys(tableName, condition);
	}
	
	public boolean isInstanceOf(Row instance, List personalities) throws Exception {
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.isInstanceOf(instance, personalities);
	}
	
	public boolean isInstanceOf(Row instance, String personalityName) throws Exception {
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.isInstanceOf(instance, personalityName);
	}
	
	public List getDominantPersonalities(Row instance) throws Exception {
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.getDominantPersonalities(instance);
	}
	
	/**
	 * Uses the write persistence, not the read one, even though it only returns a DataObject.
	 */
	public DataObject fillGeneratedValues(DataObject dataObject) throws Exception {
		return SDPersistenceBeanUtil.PERSISTENCE_WITHOUT_NOTIFICATION.fillGeneratedValues(dataObject);
	}
	
	/**
	 * The schema methods from here on take module and table names exactly as given.
	 */
	public void dropTables(String moduleName) throws Exception {
		SDPersistenceBeanUtil.PERSISTENCE_WITHOUT_NOTIFICATION.dropTables(moduleName);
	}
	
	public void createTables(String moduleName) throws Exception {
		SDPersistenceBeanUtil.PERSISTENCE_WITHOUT_NOTIFICATION.createTables(moduleName);
	}
	
	public void createTables(List tables) throws Exception {
		SDPersistenceBeanUtil.PERSISTENCE_WITHOUT_NOTIFICATION.createTables(tables);
	}
	
	public void createTable(String moduleName, TableDefinition tableDefinition) throws Exception {
		SDPersistenceBeanUtil.PERSISTENCE_WITHOUT_NOTIFICATION.createTable(moduleName, tableDefinition);
	}
	
	public void alterTable(AlterTableQuery alterTableQuery) throws Exception {
		SDPersistenceBeanUtil.PERSISTENCE_WITHOUT_NOTIFICATION.alterTable(alterTableQuery);
	}
	
	public void dropTable(String tableName) throws Exception {
		SDPersistenceBeanUtil.PERSISTENCE_WITHOUT_NOTIFICATION.dropTable(tableName);
	}
	
	/**
	 * Like delete(DeleteQuery), calls DataAccess directly instead of a persistence field.
	 */
	public void addDataDictionary(DataDictionary dataDictionary) throws Exception {
		DataAccess.addDataDictionary(dataDictionary);
	}

}
