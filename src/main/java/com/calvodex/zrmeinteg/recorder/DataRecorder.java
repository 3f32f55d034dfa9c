/*
 * Queues data changes so that a later sync can push them to a remote reporting service. Record
 * keys that changed or were deleted go into PendingUploadRecords, and old and new values of
 * configuration columns go into PendingStaticDataRecords. recordModifiedZRData is the entry point:
 * for each helpdesk it sends updates to addToNotificationRecord and deletions to
 * recordDeletedRecords. getInstance must run before any instance method, because it sets the
 * static handler, the query-builder manager and the ignore list that the rest of the code uses.
 * Configuration table names and column relations come from an XML file and are cached per helpdesk
 * ID. updateModifiedConfigRecords replays the static records as remote updates and then deletes
 * the rows it handled.
 */
package com.calvodex.zrmeinteg.recorder;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.modeler.DataModeler;
import com.calvodex.zrmeinteg.modeler.TableModeler;
import com.calvodex.zrmeinteg.sync.DataSyncer;
import com.calvodex.zrmeinteg.sync.SyncOperations;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Singleton whose working state is held in static fields, so all callers share one handler, one
 * query-builder manager and the per-helpdesk caches.
 */
public class DataRecorder {

    /**
     * OPERATIONID codes written into PendingUploadRecords by this class: 2 for an update, 3 for a
     * delete. getAddedAndModifiedRecords filters on the codes from ZRMEHandlerConstant instead.
     */
    private static final Long OPERATION_UPDATE = 2L;

    private static final Long OPERATION_DELETE = 3L;
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static DataRecorder zrDataRecorder = null;

    /**
     * Set by getInstance. addToNotificationRecord and recordDeletedRecords dereference it, so
     * calling them before getInstance throws a NullPointerException.
     */
    private static AQBManager aqb = null;

    /**
     * Framework handler that every method uses for database connections, data-object writes, query
     * text and the current helpdesk ID. It stays null until getInstance runs.
     */
    private static ZRMEFrameWorkHandler zrHandler = null;

    /**
     * checkTableToIgnoreZR lowercases each table name before looking it up, so only lowercase
     * entries here can ever match.
     */
    private static HashSet inValidTables = null;

    /**
     * Maps a helpdesk ID to that helpdesk's alias-to-relateTo map. getRelationshipHierarchy fills
     * it on first use, and nothing in this class removes entries.
     */
    private static Map<Long, HashMap> columnDetails = Collections.synchronizedMap(new HashMap<>());

    /**
     * Maps a helpdesk ID to that helpdesk's list of configuration table names.
     * getConfigurationTables fills it, and resetObjectOfConfigList edits the cached list in place
     * or drops it.
     */
    private static Map<Long, List> configList = Collections.synchronizedMap(new HashMap<>());

    /**
     * The method is synchronized, so the static fields are set exactly once even with concurrent
     * first calls. The handler is fetched first because the ignore list is read from it.
     */
    public static synchronized DataRecorder getInstance() throws Exception {
        if (DataRecorder.zrDataRecorder == null) {
            DataRecorder.zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
            DataRecorder.aqb = AQBManager.getInstance();
            DataRecorder.inValidTables = DataRecorder.zrHandler.getIgnoreTableList();
            DataRecorder.zrDataRecorder = new DataRecorder();
        }
        return DataRecorder.zrDataRecorder;
    }

    /**
     * Records the changes of the tables in the given data object for the enabled integration modules.
     */
    public void addToNotificationRecord(DataObject addedObj) {

        // Each table in the data object is checked against each enabled module and takes one of
        // three paths. A module base table queues its row keys as updates. A configuration table
        // records the old and new values of changed columns. Any other table of the module runs
        // the module query to find the base keys linked to the changed row. Errors are not
        // rethrown.
        try {
            List<String> tableList = addedObj.getTableNames();
            // Fetched once per call. It comes from the per-helpdesk cache, or from the XML file on
            // first use.
            List getConfiList = getConfigurationTables();
            for (int t = 0; t < tableList.size(); t++) {
                String tableName = tableList.get(t);

                // Keys are module names and values are module IDs. The map is fetched again for
                // every table in the data object.
                HashMap moduleMap = DataModeler.getIntegModules();

                Iterator m = moduleMap.entrySet().iterator();
                while (m.hasNext()) {
                    Map.Entry map1 = (Map.Entry) m.next();
                    String moduleName = (String) map1.getKey();
                    long moduleid = (Long) map1.getValue();
                    ModuleDetails moduleObj = aqb.getModuleDetails(moduleName);

                    // Modules that are disabled, or unknown to the query-builder manager, are
                    // skipped before any lookup of their table details.
                    if (!DataModeler.isModuleEnabled(moduleName) || moduleObj == null) {
                        continue;
                    }
                    SelectQuery sql = null;

                    // Only tables that take part in this module's query definition are processed
                    // further.
                    if (aqb.isValidTableList(moduleObj, tableName)) {

                        Map<String, TableDetails> tableDetails = moduleObj.tableDetails;

                        if (moduleObj.baseTable.equalsIgnoreCase(tableName)) {
                            // Base-table rows need no query: each row's own primary key is queued
                            // as an update.
                            updatePendingModifiedRecord(moduleName, tableName, addedObj, false);
                        } else if (getConfiList.contains(tableName)) {

                            // Both this branch and the branch for other tables continue only when
                            // the query-builder manager accepts the data object's columns for this
                            // table.
                            if (aqb.isValidColumn(moduleObj, tableName, addedObj)) {

                                String tableAlias = tableName;

                                // One table can appear in a module under several aliases, and each
                                // alias is handled in turn.
                                List tableAliasList = aqb.getTableNameAliasName(moduleObj, tableName);

                                for (int i = 0; i < tableAliasList.size(); i++) {
                                    tableAlias = (String) tableAliasList.get(i);

                                    Map map = tableDetails.get(tableAlias).otherDetails;
                                    Row tmpRow = addedObj.getRow(tableName);

                                    HashMap columnMap = aqb.getColumnList(moduleObj, tableName);

                                    Iterator it = columnMap.entrySet().iterator();

                                    while (it.hasNext()) {
                                        Map.Entry pair = (Map.Entry) it.next();

                                        String columnName = (String) pair.getKey();
                                        String columnAlias = (String) pair.getValue();
                                        // A column whose alias has a relateTo entry is recorded
                                        // together with the current value of the related alias, so
                                        // the later remote update can be narrowed by it. Other
                                        // columns are recorded alone.
                                        if (getRelationshipHierarchy().get(columnAlias) != null) {

                                            if (tmpRow.getOriginalValue(columnName) != tmpRow.get(columnName)) {

                                                TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(tableName);
                                                // Only the first primary-key column is used, so the
                                                // lookup queries filter on that single column.
                                                String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);

                                                String oldValue = (String) tmpRow.getOriginalValue(columnName);
                                                String newValue = (String) tmpRow.get(columnName);

                                                // The cast requires the key to be a Long, so a table
                                                // with a non-numeric key throws here and reaches the
                                                // outer catch.
                                                long pkID = (Long) tmpRow.get(pkColumnName);

                                                String refertoalias = (String) getRelationshipHierarchy().get(columnAlias);
                                                String referValue = null;

                                                // A change to or from null is not recorded, in
                                                // either branch.
                                                if (oldValue != null && newValue != null) {

                                                    // A two-level chain. If the hierarchy maps A to B
                                                    // and B to C, a change in A is stored with the
                                                    // current values of both B and C.
                                                    if (getRelationshipHierarchy().get(refertoalias) != null) {

                                                        String refertoaliasColumn2 = (String) getRelationshipHierarchy().get(refertoalias);

                                                        HashMap refer = getRefertoAliasValue2(moduleName, tableName, pkColumnName, pkID, columnAlias, refertoalias, refertoaliasColumn2);

                                                        // The lookup map is empty when no row matched, so
                                                        // both referenced values are stored as null.
                                                        pendingConfigDataRecords(moduleid, columnAlias, oldValue, newValue, refertoalias, (String) refer.get("refertoalias"), refertoaliasColumn2,
                                                                (String) refer.get("refertoalias2"));

                                                    } else {

                                                        // One-level chain: only the related alias's current
                                                        // value is read and stored with the change.
                                                        referValue = getRefertoAliasValue1(moduleName, tableName, pkColumnName, pkID, columnAlias, refertoalias);

                                                        pendingConfigDataRecords(moduleid, columnAlias, oldValue, newValue, refertoalias, referValue);
                                                    }

                                                }

                                            }
                                        } else {

                                            if (tmpRow.getOriginalValue(columnName) != tmpRow.get(columnName)) {

                                                String oldValue = (String) tmpRow.getOriginalValue(columnName);
                                                String newValue = (String) tmpRow.get(columnName);

                                                if (oldValue != null && newValue != null) {

                                                    // A configuration column with no relation is
                                                    // recorded with no reference alias or value.
                                                    pendingConfigDataRecords(moduleid, columnAlias, oldValue, newValue, null, null);

                                                }

                                            }

                                        }
                                    }

                                }
                            }

                        } else {

                            // Non-base, non-configuration tables: the changed row is mapped back
                            // to the module's base records through the generated module query.
                            if (aqb.isValidColumn(moduleObj, tableName, addedObj)) {

                                String tableAlias = tableName;

                                List tableAliasList = aqb.getTableNameAliasName(moduleObj, tableName);

                                for (int i = 0; i < tableAliasList.size(); i++) {

                                    tableAlias = (String) tableAliasList.get(i);

                                    HashMap columnMap = aqb.getColumnList(moduleObj, tableAlias);

                                    // An alias with no mapped columns gives nothing to select, so
                                    // it is skipped.
                                    if (columnMap.size() == 0) {
                                        continue;
                                    }

                                    Iterator it = columnMap.entrySet().iterator();
                                    String tableColumnAliasName = null;
                                    // Only the first mapped column alias is added to the selected
                                    // fields, next to the base key.
                                    if (it.hasNext()) {

                                        Map.Entry pair = (Map.Entry) it.next();
                                        tableColumnAliasName = (String) pair.getValue();

                                    }
                                    Row tmpRow = addedObj.getRow(tableName);
                                    if (tmpRow != null) {
                                        // The filter uses the table alias together with the
                                        // changed row's own first key column and its value.
                                        String tmpPKColumnName = (String) tmpRow.getPKColumns().get(0);
                                        Criteria tmpCriteria = new Criteria(Column.getColumn(tableAlias, tmpPKColumnName), tmpRow.get(tmpPKColumnName), QueryConstants.EQUAL);

                                        if (tmpCriteria != null) {

                                            QueryGenerator q = new QueryGenerator(moduleName);

                                            // The base table's details supply the name of the key
                                            // column that is selected and later read back from the
                                            // result set by that name.
                                            Map mapPKColumn = tableDetails.get(moduleObj.baseTable).otherDetails;
                                            String pkColumn = (String) mapPKColumn.get("pkColumn");

                                            String[] ary = { pkColumn, tableColumnAliasName };
                                            q.addFields(ary);

                                            sql = q.getSelectQuery();

                                            sql.setCriteria(tmpCriteria);

                                            if (sql != null) {
                                                // Every base key that the query returns is queued as
                                                // an update.
                                                updatePendingModifiedRecord(moduleName, pkColumn, sql);
                                            }
                                        }
                                    }

                                }

                            }

                        }
                    }
                }

            }
        } catch (Exception exp) {
            // On any failure, upload activities are stopped with the error message, unless the
            // upload status is already Failed.
            try {
                String errorMessage = DataRecorder.zrHandler.getResourceBuldleString("sdp.admin.zreports.datarecorder.error");
                if (!SyncOperations.getInstance().getUploadStatus().equalsIgnoreCase("Failed")) {
                    SyncOperations.getInstance().stopUploadActivities(Boolean.TRUE, errorMessage, errorMessage);
                }
            } catch (Exception e1) {
                ZRLogger.log(Level.INFO, "Exception in stopping schedules and sending error notificaiton to admin user", e1);
            }
            // The exception is logged and not rethrown, so the caller's save goes on even though
            // the change was not recorded.
            ZRLogger.log(Level.INFO, "Exception in recording modified records ", exp);
        }
    }
    
    /**
     * Builds the module query that selects the changed column alias and its related alias, filters
     * it on the changed row's key, runs it over plain JDBC and reads the related value from the
     * result by the alias name.
     */
    String  getRefertoAliasValue1(String moduleName,String tableName, String pkColumnName, Long pkID, String columnAlias, String referToAlias) throws Exception{
    	
    	String referToAliasValue = null;
    	QueryGenerator q = new QueryGenerator(moduleName);
    	String[] ary = {columnAlias,referToAlias};
        q.addFields(ary);
        
        SelectQuery query = q.getSelectQuery();
        // The filter column uses the real table name, not an alias.
        Criteria tmpCriteria = new Criteria(Column.getColumn(tableName, pkColumnName), pkID, QueryConstants.EQUAL);
        query.setCriteria(tmpCriteria);
        
        // The query object is turned into SQL text by the handler and run as a plain statement, so
        // the result columns carry the alias names that were selected.
        String queryString = zrHandler.getSelectQuery(query);

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        
        try {
        	conn = zrHandler.getDBConnection();
        	stmt = conn.createStatement();
        	rs = stmt.executeQuery(queryString);

        	// Reads only the first row. Returns null when no row is found;
        	// failures are logged and rethrown.
        	if (rs.next()) {
        		referToAliasValue = rs.getString(referToAlias);
            }
        }
        catch (Exception e) {
            ZRLogger.log(Level.INFO, "Exception in processing admin config values eg : changing the gorup name for the site. ", e);
            throw e;
        }
        finally {
            // The result set, statement and connection are closed in reverse order of opening, on
            // success and on failure.
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return referToAliasValue;
    }
    
    
    /**
     * Same lookup as the one-level form, for a two-level chain: it selects the column alias and
     * both related aliases and returns the values of the two related aliases.
     */
    HashMap  getRefertoAliasValue2(String moduleName,String tableName, String pkColumnName, Long pkID, String columnAlias, String refertoalias, String refertoalias2) throws Exception{
    	
    	HashMap lookupValue	= new HashMap();
    	QueryGenerator q = new QueryGenerator(moduleName);
    	String[] ary = {columnAlias,refertoalias,refertoalias2};
        q.addFields(ary);
        
        SelectQuery query = q.getSelectQuery();
        Criteria tmpCriteria = new Criteria(Column.getColumn(tableName, pkColumnName), pkID, QueryConstants.EQUAL);
        query.setCriteria(tmpCriteria);
        
        String queryString = zrHandler.getSelectQuery(query);

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        
        try {
        	conn = zrHandler.getDBConnection();
        	stmt = conn.createStatement();
        	rs = stmt.executeQuery(queryString);

        	// Keys are "refertoalias" and "refertoalias2". The map stays empty when no row is
        	// found, so callers get null values. Failures are logged and rethrown.
        	if (rs.next()) {
            	lookupValue.put("refertoalias", rs.getString(refertoalias));
            	lookupValue.put("refertoalias2", rs.getString(refertoalias2));
            }
        }
        catch (Exception e) {
            ZRLogger.log(Level.INFO,"Exception in processing adming config records like chaning item , return category and sub category value.", e);
            throw e;
        }
        finally {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return lookupValue;
    }
    
    /**
     * Public entry for recording a configuration change made outside the table flow. moduleid is
     * the module name used as the key into the module map, and an unknown name makes the unboxing
     * throw NullPointerException. Nothing is recorded while the integration is off.
     */
    public void updateforAA(String moduleid, String columnAlias, String oldValue, String newValue, String refertoalias1, String refertovalue1) throws Exception {
        if (ZRConfigurator.getInstance().getZRIntegrationStatus()) {
            DataModeler.getInstance();
			HashMap modules = DataModeler.getIntegModules();
			long moduleID = ((Long) modules.get(moduleid)).longValue();
            pendingConfigDataRecords(moduleID, columnAlias, oldValue, newValue, refertoalias1, refertovalue1);
        }
    }

    /**
     * Records a change with at most one reference, leaving the second-level pair unset.
     */
    void pendingConfigDataRecords(long moduleid, String columnAlias, String oldValue, String newValue, String refertoalias1, String refertovalue1) throws Exception {
        
    	pendingConfigDataRecords(moduleid, columnAlias, oldValue, newValue, refertoalias1, refertovalue1, null, null);
    }
    
    /**
     * Writes one PendingStaticDataRecords row for the change. Failures are logged and swallowed,
     * so the caller does not learn that the change was lost.
     */
    void pendingConfigDataRecords(long moduleid, String columnAlias, String oldValue, String newValue, String refertoalias1, String refertovalue1, String refertoalias2, String refertovalue2) throws Exception {
        try {
            DataObject dObj = zrHandler.constructDataObject();
            Row prow = new Row("PendingStaticDataRecords");
            prow.set("IMPACTMODULEID", moduleid);
            prow.set("ALIAS_NAME", columnAlias);
            prow.set("PRE_VALUE", oldValue);
            prow.set("NEW_VALUE", newValue);
            prow.set("REFERTOALIAS1",refertoalias1);
            prow.set("REFERTOVALUE1",refertovalue1);
            
            // The second-level columns are set only when a second alias is given; its value may
            // still be null.
            if(refertoalias2 != null){
            	prow.set("REFERTOALIAS2", refertoalias2);
            	prow.set("REFERTOVALUE2", refertovalue2);
            }
            // The time in epoch milliseconds. updateModifiedConfigRecords replays rows in
            // ascending order of this value, so changes to the same column are applied in the
            // order they were made.
            prow.set("OPERATIONTIME", new Long((new java.util.Date()).getTime()));
            dObj.addRow(prow);
            zrHandler.addDataObject(dObj);

        } catch (Exception ex) {
        	ZRLogger.log(Level.INFO, "Exception in recoding admin static records. ", ex);
        }
    }

    /**
     * Queues each row of the base table in the data object as an update, unless a matching pending
     * row already exists. The new rows are collected and written in a single call. Only
     * SQLException reaches the caller; other failures are only logged.
     */
    void updatePendingModifiedRecord(String moduleName, String baseTable, DataObject addedObj, boolean isAddOperation) throws Exception {

        try {
        	HashMap modules = DataModeler.getIntegModules();
			// An unknown module name unboxes null here. The exception is logged and not rethrown,
			// because it is not an SQLException.
			long moduleid = ((Long) modules.get(moduleName)).longValue();
            TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
            String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);

            Row row = null;
            long pkColumValue = 0;
            DataObject dObj = zrHandler.constructDataObject();
            Iterator it = addedObj.getRows(baseTable);
            while (it.hasNext()) {
                row = (Row) it.next();
                pkColumValue = (Long) row.get(pkColumnName);

                    Row prow = new Row("PendingUploadRecords");

                    prow.set("MODULEID", moduleid);
                    prow.set("PKCOLUMNVALUE", pkColumValue);
                    prow.set("OPERATIONTIME", new Long((new java.util.Date()).getTime()));
                    prow.set("OPERATIONID", OPERATION_UPDATE);
                    // The duplicate check reads PendingUploadRecords in the database, so it sees
                    // only rows written by earlier calls.
                    if (!isPKvalueAlreadyExists(moduleid, pkColumValue, moduleName)) {
                        dObj.addRow(prow);
                    }
                }

            zrHandler.addDataObject(dObj);
        }
        catch (Exception ex) {
        	ZRLogger.log(Level.INFO, "Exception recording modified records ", ex);
            if (ex instanceof SQLException){
                throw ex;
            }
        }
    }

    /**
     * Reports whether PendingUploadRecords already holds a row with this module ID and key, for
     * any operation code.
     */
    boolean isPKvalueAlreadyExists(long moduleID, long pkValue, String moduleName) throws Exception {
        Criteria c = new Criteria(Column.getColumn("PendingUploadRecords", "MODULEID"), moduleID, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("PendingUploadRecords", "PKCOLUMNVALUE"), pkValue, QueryConstants.EQUAL));
        // While a sync is running, only records added after the module's clear-list time count as existing
        if (SyncOperations.getInstance().getUploadStatus().equalsIgnoreCase("Running")) {
            // ClearListTime is the module's cut-off in the running upload. With a cut-off of 1000
            // and a current time of 1500, only pending rows with OPERATIONTIME of 1000 or later
            // count, so a change matching only an older row is queued again.
            HashMap clearList = DataSyncer.getInstance().getClearList();
            if (clearList != null && clearList != null) {
                HashMap clearListDetails = (HashMap) (clearList.get(moduleName));
                if (clearListDetails != null) {
                    Long clearListTime = ((Long) clearListDetails.get("ClearListTime"));
                    // A cut-off that lies in the future adds no time filter, and then every
                    // matching row counts.
                    if (clearListTime <= new Long((new java.util.Date()).getTime())) {
                        c = c.and(new Criteria(Column.getColumn("PendingUploadRecords", "OPERATIONTIME"), clearListTime,
                                QueryConstants.GREATER_EQUAL));
                    }
                }
            }
        }
        // A non-null result means at least one matching row was found.
        if (DBUtilities.getInstance().getResultObject("PendingUploadRecords", c, "PKCOLUMNVALUE") != null) {
            return true;
        }
        return false;
    }

    /**
     * Reports whether the module has a pending static record whose first reference value equals
     * this key. The delete paths use it to skip queueing a delete.
     */
    boolean isPKvalueAlready_Exits_Static_Records(long moduleID, long pkValue) throws Exception {
        Criteria c = new Criteria(Column.getColumn("PendingStaticDataRecords", "IMPACTMODULEID"), moduleID, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("PendingStaticDataRecords", "REFERTOVALUE1"), pkValue, QueryConstants.EQUAL));
 
        if (DBUtilities.getInstance().getResultObject("PendingStaticDataRecords", c, "ID") != null) {
            return true;
        }
        return false;
    }


    /**
     * Runs a module query and queues every base key it returns as an update, skipping keys that
     * are already pending. The new rows are written once, after the result set has been fully
     * read.
     */
    void updatePendingModifiedRecord(String moduleName, String pkcolumn, SelectQuery query) throws Exception {
    	HashMap modules = DataModeler.getIntegModules();
		long moduleid = ((Long) modules.get(moduleName)).longValue();
        String queryString = zrHandler.getSelectQuery(query);

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        
        try {
            conn = zrHandler.getDBConnection();
            stmt = conn.createStatement();

            DataObject dObj = zrHandler.constructDataObject();
            long pkColumValue = 0;
            rs = stmt.executeQuery(queryString);
            while (rs.next()) {

                // Under JDBC, getLong returns 0 for an SQL NULL, so a row without a key would
                // queue the key 0.
                pkColumValue = Long.valueOf(rs.getLong(pkcolumn));

                Row prow = new Row("PendingUploadRecords");

                prow.set("MODULEID", moduleid);
                prow.set("PKCOLUMNVALUE", pkColumValue);
                prow.set("OPERATIONTIME", new Long((new java.util.Date()).getTime()));
                prow.set("OPERATIONID", OPERATION_UPDATE);

                if (!isPKvalueAlreadyExists(moduleid, pkColumValue, moduleName)) {
                    dObj.addRow(prow);
                }
            }
            zrHandler.addDataObject(dObj);
        }
        catch (Exception e) {
        	ZRLogger.log(Level.INFO, "Exception in updating modified records.", e);
            // Only SQLException reaches the caller. Other failures are logged, and no rows are
            // written for this call.
            if( e instanceof SQLException){
                throw e;
            }
        }
        finally {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
    }

    // Handling Deleted Records
    public void  recordDeletedRecords(Row removedRow ,DataObject dob) throws Exception {

        // Each integration module is checked in turn. When the removed row belongs to a parent
        // module's base table and a static record already refers to its key, the method returns at
        // once. Otherwise, when the removed row comes from the module's own base table, a delete
        // is queued for its key.
        try{
            String tableName = removedRow.getOriginalTableName();
            HashMap modules =DataModeler.getIntegModules();
            Set s = modules.entrySet();
            Iterator i = s.iterator();

        
        while (i.hasNext()) {

            Map.Entry map = (Map.Entry) i.next();
            String moduleName = (String) map.getKey();
            if(aqb.getModuleDetails(moduleName) != null){
                String baseTable = aqb.getModuleDetails(moduleName).baseTable;
                ModuleDetails moduleObj = aqb.getModuleDetails(moduleName);
                
                Map<String, TableDetails> tableDetails = moduleObj.tableDetails;
                Map mapPKColumn = tableDetails.get(moduleObj.baseTable).otherDetails;
                // The optional parent module name is stored in the base table's extra details.
                String parentModule = (String) mapPKColumn.get("parentModule");
                if(parentModule != null){
                    String parentModuleBaseTable = aqb.getModuleDetails(parentModule).baseTable;
                    
                    TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(parentModuleBaseTable);
                    String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
                    if (parentModuleBaseTable != null && removedRow.getOriginalTableName().equalsIgnoreCase(parentModuleBaseTable)) {
                        Long pkColumnValue = (Long)removedRow.get(pkColumnName);
                        long moduleid = ((Long) modules.get(parentModule)).longValue();
                        // The return ends the loop for every remaining module, not just the
                        // current one.
                        if (isPKvalueAlready_Exits_Static_Records(moduleid,pkColumnValue)){
                            return;
                        }
                    }
                }

                // The comparison uses the removed row's original table name and ignores case.
                if (baseTable.equalsIgnoreCase(tableName)) {

                    TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
                    String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
                    // The two-argument form makes its own enabled-module and static-record checks
                    // before queueing.
                    recordDeletedRecords(moduleName, (Long) removedRow.get(pkColumnName));
                }

                }
        }

        }catch (Exception e) {
            // Same failure handling as addToNotificationRecord: upload activities are stopped
            // unless already Failed, and the error is logged without being rethrown.
            try {
                String errorMessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.datarecorder.error");
                if (!SyncOperations.getInstance().getUploadStatus().equalsIgnoreCase("Failed")) {
                    SyncOperations.getInstance().stopUploadActivities(Boolean.TRUE, errorMessage,errorMessage);
                }
            } catch (Exception e1) {
                ZRLogger.log(Level.INFO, "Exception in stopping schedules and sending error notificaiton to admin user",e1);
            }
            ZRLogger.log(Level.INFO, "Exception in recording deleted reocords.",e);
        }

    }


    /**
     * Queues a delete for the key only when the module is enabled and no pending static record
     * refers to the key. Failures are logged and not rethrown.
     */
    void  recordDeletedRecords(String moduleName, Long pkColumnValue) throws Exception {
        if (DataModeler.isModuleEnabled(moduleName)) {
            try {
                ZRMEFrameWorkHandler handler = DataRecorder.zrHandler;

                HashMap modules = DataModeler.getIntegModules();
                long moduleid = ((Long) modules.get(moduleName)).longValue();
                if(!isPKvalueAlready_Exits_Static_Records(moduleid, pkColumnValue)){
                	
                    DataObject dObj = handler.constructDataObject();

                    Row row = new Row("PendingUploadRecords");
                    row.set("MODULEID", moduleid);
                    row.set("PKCOLUMNVALUE", pkColumnValue);
                    row.set("OPERATIONID", OPERATION_DELETE);
                    row.set("OPERATIONTIME", new Long((new java.util.Date()).getTime()));

                    dObj.addRow(row);
                    handler.addDataObject(dObj);
            }
            }
            catch (Exception exp) {
                ZRLogger.log(Level.INFO, "Exception in recording deleted records ::: ", exp);
            }
        }
    }

    public void recordingDeletedEntity(Long[] pkColumnValue, String moduleName) throws Exception {
        // A thread with no helpdesk set has each key's own helpdesk loaded before that key's
        // checks, and the finally block puts the original value back, which may be null.
        Long currentHelpDeskID = MDHThreadLocal.getHelpdesk();
        boolean isLoadHelpDeskDetails = false;
        if (currentHelpDeskID == null) {
            isLoadHelpDeskDetails = true;
        }
        try {
        // Each key gets a delete row when the module is enabled and either an upload is running or
        // regular sync is on. Unlike the update paths, no check for an existing pending row is
        // made.
        for (int i = 0; i < pkColumnValue.length; i++) {
            Long woID = pkColumnValue[i];
            if (isLoadHelpDeskDetails) {
                // The helpdesk is looked up for each key, so keys in one array can belong to
                // different helpdesks.
                DataRecorder.zrHandler.loadMDHDetails(MDHSettings.getInstance().getHelpdeskId(woID));
            }
            if (DataModeler.isModuleEnabled(moduleName)
                    && ("Running".equalsIgnoreCase(SyncOperations.getInstance().getUploadStatus()) || SyncOperations.getInstance().isRegualarSyncEnabled())) {
                try {
                	HashMap modules = DataModeler.getIntegModules();
					long moduleid = ((Long) modules.get(moduleName)).longValue();
                    DataObject deleteIndexDO = DataAccessUtil.getInstance().constructDataObject();
                    Row row = new Row("PendingUploadRecords");
                    row.set("MODULEID", moduleid);
                    row.set("PKCOLUMNVALUE", woID);
                    row.set("OPERATIONID", OPERATION_DELETE);
                    row.set("OPERATIONTIME", new Long((new java.util.Date()).getTime()));
                    deleteIndexDO.addRow(row);
                    DataRecorder.zrHandler.addDataObject(deleteIndexDO);
                }
                catch (Exception ex) {
                    // A failure on one key is logged and the loop goes on with the next key.
                    ZRLogger.log(Level.INFO, "Unable to add delete operation id {0}", ex);
                }
            }
        }
        } finally {
            // Runs even when a key fails outside the inner catch, so the thread never keeps a
            // borrowed helpdesk.
            DataRecorder.zrHandler.loadMDHDetails(currentHelpDeskID);
        }
    }

    // Handling Added/Modified Records
    public void recordModifiedEntity(DataObject modifiedWO, String moduleName, String tableName, String columnName) throws Exception {
        // Queues an update for every row of tableName in the data object. The key is read from
        // columnName rather than from the table's primary key, so the caller names the column that
        // holds the module record's ID. Only runs when the module is enabled and sync is active,
        // and exceptions reach the caller.
        ZRLogger.log(Level.INFO, "inside updating modified entity in pending upload reocords table for module Name : " +
                moduleName);
        if (DataModeler.isModuleEnabled(moduleName)
                && ("Running".equalsIgnoreCase(SyncOperations.getInstance().getUploadStatus()) || SyncOperations.getInstance().isRegualarSyncEnabled())) {
	    	HashMap modules = DataModeler.getIntegModules();
			long moduleid = ((Long) modules.get(moduleName)).longValue();

            Row modifiedRow = null;
            DataObject modifiedObj = DataAccessUtil.getInstance().constructDataObject();
            Iterator it = modifiedWO.getRows(tableName);
            while (it.hasNext()) {

                modifiedRow = (Row) it.next();
                // The column value must be a non-null Long, or the cast or unboxing throws.
                long WorkorderId = (Long) modifiedRow.get(columnName);

                Row row = new Row("PendingUploadRecords");
                row.set("MODULEID", moduleid);
                row.set("PKCOLUMNVALUE", WorkorderId);
                row.set("OPERATIONID", OPERATION_UPDATE);
                row.set("OPERATIONTIME", new Long((new java.util.Date()).getTime()));
                // Skip records that are already pending upload
                if (!isPKvalueAlreadyExists(moduleid, WorkorderId, moduleName)){
                	
                	modifiedObj.addRow(row);
            }
                }
            zrHandler.addDataObject(modifiedObj);
        }
    }

    HashMap getRelationshipHierarchy() throws Exception {

        // Maps each column alias to the alias its relateTo attribute names, built from the column
        // elements of the configuration XML on first use for the current helpdesk.
        HashMap configColumnDetails = columnDetails.get(zrHandler.getCurrentHelpdeskID());
        if (configColumnDetails == null) {
            configColumnDetails = new HashMap();
            ZRLogger.log(Level.INFO, "getting relationship hierarchy mappings");
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance(); // creates JAXP DocumentBuilderFactory
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            docFactory.setIgnoringElementContentWhitespace(true);
            // External entities that have a public ID are replaced by a stream holding only an XML
            // declaration, so the parser does not fetch them. When the public ID is null,
            // returning null leaves resolution to the parser's default.
            docBuilder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
                    try {
                        if (publicId == null) {
                            return null;
                        } else {
                            return (new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>"
                                    .getBytes())));
                        }
                    } catch (Exception e) {
                        return null;
                    }
                }
            });
            // Configuration records file in the ESM directory
            Document docTable;
            // The file sits in the ESM directory under the root and reports folders. The stream is
            // closed by try-with-resources once parsing ends.
            try (FileInputStream configStream = new FileInputStream(zrHandler.getESMDir(zrHandler.getRootDir() + ZRMEHandlerConstant.ZREPORTS,
                    ZRMEHandlerConstant.CONFIG_RECORDS_TABLES_XML))) {
                docTable = docBuilder.parse(configStream);
            }
            NodeList column = docTable.getElementsByTagName("column"); // returns a nodelist of all the column's from
            // configurable file
            for (int i = 0; i < column.getLength(); i++) {
                // Every column element must carry both alias and relateTo attributes, or
                // getNamedItem returns null and this line throws.
                String alias = column.item(i).getAttributes().getNamedItem("alias").getNodeValue();
                String relateTo = column.item(i).getAttributes().getNamedItem("relateTo").getNodeValue();
                configColumnDetails.put(alias, relateTo);
            }
            // Stored under the current helpdesk ID. Later edits to the file are not picked up,
            // because this class never clears the entry.
            columnDetails.put(zrHandler.getCurrentHelpdeskID(), configColumnDetails);
        }
        return configColumnDetails;
    }

    List getConfigurationTables() throws Exception {
        // Reads the names of all table elements in the same configuration XML and caches them per
        // helpdesk. Callers get the cached list itself, so any change they make to it changes the
        // cache.
        List configTableList = configList.get(zrHandler.getCurrentHelpdeskID());
        if (configTableList == null) {
            configTableList = new ArrayList();
            ZRLogger.log(Level.INFO, "inside loading configuration table list");
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance(); // creates JAXP DocumentBuilderFactory
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            docFactory.setIgnoringElementContentWhitespace(true);
            docBuilder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
                    try {
                        if (publicId == null) {
                            return null;
                        } else {
                            return (new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>"
                                    .getBytes())));
                        }
                    } catch (Exception e) {
                        return null;
                    }
                }
            });
            // Configuration records file in the ESM directory
            Document docTable;
            try (FileInputStream configStream = new FileInputStream(zrHandler.getESMDir(zrHandler.getRootDir() + ZRMEHandlerConstant.ZREPORTS,
                    ZRMEHandlerConstant.CONFIG_RECORDS_TABLES_XML))) {
                docTable = docBuilder.parse(configStream);
            }
            NodeList column = docTable.getElementsByTagName("table"); // returns a nodelist of all the table's from
            // configurable file
            for (int i = 0; i < column.getLength(); i++) {
                String name = column.item(i).getAttributes().getNamedItem("name").getNodeValue();
                configTableList.add(name);
            }
            // resetObjectOfConfigList removes this entry when it is told to reload, and the next
            // call parses the file again.
            configList.put(zrHandler.getCurrentHelpdeskID(), configTableList);
        }
        return configTableList;
    }

    public HashMap getAddedAndModifiedRecords(long moduleid, int range ) throws Exception {
        // Builds but does not run a query for the keys of the module's pending add and update rows
        // written before now. It returns the query under REGULARSYNCQUERY and the cut-off time
        // under ClearListTime.
        HashMap moduleValues = new HashMap();
        // Rows written after this instant fall outside the query, so changes made during the sync
        // stay pending for the next run.
        Long clearListTime = System.currentTimeMillis();
        SelectQuery sq = new SelectQueryImpl(new Table("PendingUploadRecords"));
        sq.addSelectColumn(new Column("PendingUploadRecords", "PKCOLUMNVALUE"));

        Criteria criteria = new Criteria(Column.getColumn("PendingUploadRecords", "OPERATIONID"),
                ZRMEHandlerConstant.OPERATION_ADD, QueryConstants.EQUAL);
        criteria = criteria.or(new Criteria(Column.getColumn("PendingUploadRecords", "OPERATIONID"),
                ZRMEHandlerConstant.OPERATION_UPDATE, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("PendingUploadRecords", "MODULEID"), moduleid,
                QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("PendingUploadRecords", "OPERATIONTIME"), clearListTime,
                QueryConstants.LESS_THAN));

        sq.setCriteria(criteria);

        moduleValues.put("REGULARSYNCQUERY", sq);
        moduleValues.put("ClearListTime", clearListTime);
        return moduleValues;
    }

    public void updateModifiedConfigRecords() throws Exception {

		// Maps module ID to module name, used to find each stored row's module.
		HashMap modules = TableModeler.getInstance().getZRIntegModulesKeyWithModuleID();

        // Replays pending static records oldest first as remote updates. For each row of an
        // enabled module, the column is set to the new value where it equals the old value,
        // narrowed by the stored reference values. Rows of disabled modules stay pending.
        SelectQuery sq = new SelectQueryImpl(new Table("PendingStaticDataRecords"));
        sq.addSelectColumn(new Column("PendingStaticDataRecords", "*"));
        SortColumn sortCln = new SortColumn(Column.getColumn("PendingStaticDataRecords", "OPERATIONTIME"), true);
        sq.addSortColumn(sortCln);

        // All pending static rows of every module are loaded into one data object before the loop.
        DataObject daob = zrHandler.getDataObject(sq);

        Iterator md = daob.getRows("PendingStaticDataRecords");
        List deletedList = new ArrayList();
        try {
            while (md.hasNext()) {
                Row row = (Row) md.next();
                long moduleid = (Long) row.get("IMPACTMODULEID");
                String oldValue = (String) row.get("PRE_VALUE");
                // Boolean text is mapped to display text: "true" becomes "Yes" and "FALSE" becomes
                // "No". Any other value is sent unchanged.
                if ("false".equalsIgnoreCase(oldValue)) {
                    oldValue = "No";
                }
                else if ("true".equalsIgnoreCase(oldValue)) {
                    oldValue = "Yes";
                }
                String newValue = (String) row.get("NEW_VALUE");

                if ("false".equalsIgnoreCase(newValue)) {
                    newValue = "No";
                }

                else if ("true".equalsIgnoreCase(newValue)) {
                    newValue = "Yes";
                }
                String columName = (String) row.get("ALIAS_NAME");
                // A module ID missing from the map gives a null name, and that row is handled as
                // if its module were disabled.
                String moduleName = (String) modules.get(moduleid);
                if (DataModeler.isModuleEnabled(moduleName)) {

                    HashMap columnValues = new HashMap();
                    columnValues.put(columName, newValue);
                    // For column Status with old value Open, the filter is "Status"='Open'. With a
                    // first reference Site=A it grows to "Status"='Open' and "Site"='A'. A null
                    // old value becomes 'null' through String.valueOf.
                    String criteria = quoteIdentifier(columName) + "=" + quoteLiteral(oldValue);

                    if (row.get("REFERTOALIAS1") != null) {
                        String lookupColumn = (String) row.get("REFERTOALIAS1");
                        String lookupValue = (String) row.get("REFERTOVALUE1");
                        criteria = criteria + " and " + quoteIdentifier(lookupColumn) + "=" + quoteLiteral(lookupValue);
                    }

                    if (row.get("REFERTOALIAS2") != null) {
                        String lookupColumn2 = (String) row.get("REFERTOALIAS2");
                        String lookupValue2 = (String) row.get("REFERTOVALUE2");
                        criteria = criteria + " and " + quoteIdentifier(lookupColumn2) + "=" + quoteLiteral(lookupValue2);
                    }
                    // An empty new value is not sent, but the row is still added for deletion
                    // below.
                    if (!"".equals(newValue)) {
                        DataSyncer.updateData(moduleName, columnValues, criteria);
                    }
                    // A row is added only after its update succeeded, so a row whose update throws
                    // stays pending for the next run.
                    deletedList.add(row.get("ID"));
                }
            }
        } catch (ServerException se) {

            // A server error from the remote call is logged with a credentials message and
            // rethrown as IntegrationException 6006.
            IntegrationException it1 = new IntegrationException(6006);
            ZRLogger.log(Level.INFO, "Invalid zoho reports credentials are configured, "
                    + "please check the Zoho User email , Auth Token key and proxy details", se);

            throw it1;
        } catch (UnknownHostException uhe) {
            // A host that cannot be resolved is logged as a network problem and rethrown as
            // IntegrationException 6002.
            IntegrationException it1 = new IntegrationException(6002);
            ZRLogger.log(Level.INFO, "No network connection found. An Internet connection is required for this application to work", uhe);
            throw it1;
        } catch (Exception e) {
            ZRLogger.log(Level.INFO, "Error in updating modified admin records at Zoho Analytics", e);
            throw new Exception("Error in updating modified admin records at Zoho Analytics"); 
        } finally{
            // Runs after a failure too, so rows that were already sent before the failing row are
            // deleted and are not replayed.
            if (deletedList.size() != 0) {
                uploadConfigRecords(deletedList);
            }
        }
    }

    /**
     * Wraps a name in double quotes and doubles any quote inside it: a"b becomes "a""b". A null
     * name becomes "null".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    /**
     * Wraps a value in single quotes and doubles any quote inside it: O'Brien becomes 'O''Brien'.
     */
    private static String quoteLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    void uploadConfigRecords(List deletedList) throws Exception {

        // Deletes all listed PendingStaticDataRecords rows in one call with an IN filter on ID.
        Criteria criteria = new Criteria(Column.getColumn("PendingStaticDataRecords", "ID"), deletedList.toArray(),
                QueryConstants.IN);
        zrHandler.deleteData(criteria);

    }

    public Boolean checkTableToIgnoreZR(DataObject addedObj) {
        // Returns true only when every table name in the data object is on the ignore list. An
        // empty table list returns true, because 0 equals 0. Null names never match, and any
        // exception returns false.
        int invalidTableFlag = 0;
        try {
            List<String> tableList = addedObj.getTableNames();
            for (int t = 0; t < tableList.size(); t++) {
                String tableName = tableList.get(t);
                if (tableName != null && inValidTables.contains(tableName.toLowerCase())) {
                    invalidTableFlag++;
                }
            }
            if (tableList.size() == invalidTableFlag) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            ZRLogger.log(Level.INFO, "Exception while checking ZRIgnoreTables ", e);
            return false;
        }
    }

    public void recordModifiedZRData(DataObject dObj, Row involvedRow, Long operation) throws Exception {
        // Entry for recording a change after a save. Nothing is recorded when the transaction
        // status is 1. A thread with no helpdesk records nothing and only logs when some table is
        // not ignored. A negative helpdesk records the change once for every helpdesk; any other
        // helpdesk records it once. Operations other than update and delete do nothing.
        Long helpDeskID = MDHThreadLocal.getHelpdesk();
        // status 1: transaction marked for rollback
        if (DataRecorder.zrHandler.getDBUserTransaction().getStatus() != 1) {
            if (helpDeskID == null && !checkTableToIgnoreZR(dObj)) {
                ZRLogger.log(Level.INFO, "ZR While Recording for tables MDHTHREADLOCAL IS NULL " +dObj.toString());
            } else if (helpDeskID != null) {
                if (helpDeskID < 0) {
                    try {
                        // Validation is skipped while the thread switches through the other
                        // helpdesks, and the finally block turns it back off.
                        MDHThreadLocal.setUserSkipValidation(true);
                        Set heldkDeskEntryDetails = MDHSettings.getInstance().getHelpdeskDetails().keySet();
                        Iterator mdhACcounts = heldkDeskEntryDetails.iterator();
                        while (mdhACcounts.hasNext()) {
                            // Each helpdesk is set on the thread in turn, so the per-helpdesk
                            // caches and the module checks follow it.
                            MDHThreadLocal.setHelpdeskId((Long) mdhACcounts.next());
                            if ("Running".equalsIgnoreCase(SyncOperations.getInstance().getUploadStatus()) || SyncOperations.getInstance().isRegualarSyncEnabled()) {
                                if (ZRMEHandlerConstant.OPERATION_UPDATE == operation) {
                                    addToNotificationRecord(dObj);
                                } else if (ZRMEHandlerConstant.OPERATION_DELETE == operation) {
                                    recordDeletedRecords(involvedRow, dObj);
                                }
                            }
                        }
                    } catch (Exception e) {
                        ZRLogger.log(Level.INFO, "Exception while recording ZR Module Data Change under ESM Directory ", e);
                        throw e;
                    } finally {
                        // Puts back the negative helpdesk ID the caller had, even after a failure.
                        MDHThreadLocal.setHelpdeskId(helpDeskID);
                        MDHThreadLocal.setUserSkipValidation(false);
                    }
                } else if ("Running".equalsIgnoreCase(SyncOperations.getInstance().getUploadStatus()) || SyncOperations.getInstance().isRegualarSyncEnabled()) {
                    if (ZRMEHandlerConstant.OPERATION_UPDATE == operation) {
                        addToNotificationRecord(dObj);
                    } else if (ZRMEHandlerConstant.OPERATION_DELETE == operation) {
                        recordDeletedRecords(involvedRow, dObj);
                    }
                }
            }
        }

    }

    /**
     * Queues the deletion of the module's record by its key; the rows deleted with it (when the
     * caller has them) are not needed for that.
     */
    public void recordDeletedRecords(String moduleName, Long pkColumnValue, DataObject deletedObj) throws Exception {
        // The two-argument form makes the enabled-module and static-record checks, and failures
        // there are only logged.
        recordDeletedRecords(moduleName, pkColumnValue);
    }

    /**
     * After a configuration table was added to or removed from ConfigRecordTables.xml: with reload
     * the kept list is dropped and read again when next needed, else the table is added to it or
     * taken out of it.
     */
    public void resetObjectOfConfigList(boolean reload, String tableName, String entityName, boolean isAdded) throws Exception {
        // The message takes the added or removed wording from isAdded, even when reload is set.
        ZRLogger.log(Level.INFO, "Configuration table " + tableName + " of " + entityName + (isAdded ? " added" : " removed"));
        if (reload) {
            // Only the current helpdesk's list is dropped. The next call to getConfigurationTables
            // parses the file again for it.
            configList.remove(zrHandler.getCurrentHelpdeskID());
            return;
        }
        // Parses the file when no list is cached yet, then edits the cached list in place, because
        // the returned list is the cached object.
        List configTableList = getConfigurationTables();
        if (isAdded) {
            if (!configTableList.contains(tableName)) {
                // The contains check keeps a table from being listed twice.
                configTableList.add(tableName);
            }
        } else {
            // List.remove(Object) takes out only the first equal entry and does nothing when the
            // table is absent.
            configTableList.remove(tableName);
        }
    }

    /**
     * The pending static records (PendingStaticDataRecords) of the module that refer to a column
     * name it as table alias "." column (REFERTOALIAS1).
     */
    private Criteria getStaticRecordsCriteria(String tableAlias, String columnName, String moduleName) throws Exception {
        // An unknown module name unboxes null and throws NullPointerException.
        long moduleid = ((Long) DataModeler.getIntegModules().get(moduleName)).longValue();
        Criteria c = new Criteria(Column.getColumn("PendingStaticDataRecords", "IMPACTMODULEID"), moduleid, QueryConstants.EQUAL);
        // The reference alias is matched as table alias, a dot, then the column name; alias WO and
        // column STATUS give WO.STATUS.
        return c.and(new Criteria(Column.getColumn("PendingStaticDataRecords", "REFERTOALIAS1"), tableAlias + "." + columnName, QueryConstants.EQUAL));
    }

    /**
     * A column renamed in the module: its pending static records take its new alias.
     */
    public void updateRenameColEntriesInPSR(String tableAlias, String columnName, String aliasName, String moduleName) throws Exception {
        if (DataModeler.isModuleEnabled(moduleName)) {
            // Sets ALIAS_NAME on every matching pending static row. Nothing changes while the
            // module is disabled.
            com.adventnet.ds.query.UpdateQuery query = new com.adventnet.ds.query.UpdateQueryImpl("PendingStaticDataRecords");
            query.setUpdateColumn("ALIAS_NAME", aliasName);
            query.setCriteria(getStaticRecordsCriteria(tableAlias, columnName, moduleName));
            com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(query);
        }
    }

    /**
     * A column deleted from the module: its pending static records go.
     */
    public void removeDeleteColEntriesInPSR(String tableAlias, String columnName, String moduleName) throws Exception {
        if (DataModeler.isModuleEnabled(moduleName)) {
            // Deletes every matching pending static row through the handler. Nothing is deleted
            // while the module is disabled.
            zrHandler.deleteData(getStaticRecordsCriteria(tableAlias, columnName, moduleName));
        }
    }
}
