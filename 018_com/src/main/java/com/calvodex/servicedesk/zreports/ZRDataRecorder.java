/*
 * Queues changes to configured database rows as entries in PendingUploadRecords, each holding a
 * module id, a primary-key value, an operation id and a timestamp. addToNotificationRecord takes a
 * DataObject of changed rows, drops it if it touches an ignored table or no configured module, and
 * works out which module's base-table keys the change affects. The delete methods and the two
 * gated recorders at the end write entries directly. Module, table and column configuration is
 * read from DONotificationModule, DONotificationTable and DONotificationColumn, cached through
 * CacheUtil, while getInstance fills the static validColumnMap and inValidTables once.
 * getSelectQuery and addJoins build a module's read query from the same configuration.
 */
package com.calvodex.servicedesk.zreports;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.zreports.controller.ZRConfigurationController;
import com.calvodex.servicedesk.zreports.utils.ZRDataUploadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

/**
 * Meant to be reached through getInstance, which is the only place that fills the static
 * validColumnMap and inValidTables that isValidColumn and isValidTableList depend on;
 * synchronized(this) blocks rely on that single shared instance.
 */
public class ZRDataRecorder {

    private Logger logger = Logger.getLogger(ZRDataRecorder.class.getName());

    //Table ColumnNames
    private static final Long OPERATION_ADD = 1L;
    /**
     * OPERATIONID values written to PendingUploadRecords: 1 for add, 2 for update, 3 for delete;
     * addToNotificationRecord and updatePendingModifiedRecord also compare raw operation indexes
     * against 2 and 1.
     */
    private static final Long OPERATION_UPDATE = 2L;
    private static final Long OPERATION_DELETE = 3L;

    //For Singleton
    private static ZRDataRecorder zrDataRecorder = null;

    /**
     * Data type that ColumnDefinition.getDataType() is compared with when a configured column is
     * "*", so a wildcard expands to only the CHAR columns of a table in addJoins and
     * isValidColumn.
     */
    private String textDataType = "CHAR";

    /**
     * Set to TRUE while a PendingUploadRecords write is in progress and back to FALSE afterwards;
     * the reset follows the catch block, so it also happens when the write throws.
     */
    private Boolean isAddingRecords = Boolean.FALSE;

    //For Ignoring Requests
    private static ArrayList inValidTables = new ArrayList();

    private HttpServletResponse response;

    /**
     * Maps each DONotificationTable NAME to its configured column names, filled once by
     * isValidColumnMap; because put replaces, a name that appears on several table rows keeps only
     * the list of the last row read.
     */
    private static HashMap  validColumnMap =  new LinkedHashMap();

    //For Singleton
    public static synchronized ZRDataRecorder getInstance() throws Exception {
        // Synchronized, so the first caller alone creates the instance and runs both fill methods
        // before the instance is handed back; later callers get the same object without refilling.
        if (zrDataRecorder == null) {
            zrDataRecorder = new ZRDataRecorder();
            zrDataRecorder.isValidColumnMap();
            zrDataRecorder.invalidTableMap();
        }
        return zrDataRecorder;
    }



    /**
     * Returns all DONotificationModule rows, reading the cache under NOTIFICATION_MODULES first
     * and, on a miss, loading the whole table and caching it together with a list naming
     * DONotificationModule. If any cache call throws, the table is read straight from the database
     * without caching; an error from that read propagates.
     */
    public DataObject getDONotificationModules()throws Exception{
        List tableName = new ArrayList(1);
        tableName.add("DONotificationModule");
        DataObject notificationModules = null;
        try{

            notificationModules = (DataObject) CacheUtil.getFromCache("NOTIFICATION_MODULES");
            if(notificationModules == null){
                notificationModules = DataAccess.get("DONotificationModule",(Criteria)null);
                CacheUtil.addToCache("NOTIFICATION_MODULES",notificationModules,tableName);
            }
        }
        catch(Exception ex){
            notificationModules = DataAccess.get("DONotificationModule",(Criteria)null);
        } 
        return notificationModules;
    }




    /**
     * Decides whether a changed DataObject is worth recording: false as soon as any listed table
     * is in inValidTables, true at once if either work-order link table is present, otherwise true
     * only if some module's DONotificationTable rows include one of the listed names. Example:
     * [WorkOrder, PendingUploadRecords] gives false before any module is checked.
     */
    private boolean isValidTableList(List tableList)throws Exception{
        Iterator iterator = inValidTables.iterator();
        while(iterator.hasNext())
        {
            if(tableList.contains(iterator.next()))
            {
                return false;
            }
        }
        //To Allow WOToChargeTAble and WOToTask Table to add entry
        if (tableList.contains("WorkOrderToTaskDetails") || tableList.contains("WorkOrderToCharge"))
        {
            return true;
        }
        DataObject dObj = null;
        Criteria cri = null;
        Row row = null;
        Iterator it = getDONotificationModules().getRows("DONotificationModule");
        while (it.hasNext()) {
            row = (Row)it.next();
            dObj = getAllTables((Long)row.get("MODULEID"));
            // The criteria does not depend on the module and only the DataObject searched changes
            // each pass; the first module that configures any listed table ends the search.
            cri = new Criteria(Column.getColumn("DONotificationTable", "NAME"), getStringArray(tableList.toArray()), 8);
            if (dObj.getRow("DONotificationTable", cri) != null ){
                return true;
            }
        }
        return false;
    }




    /**
     * Entry point for a persisted change. It filters the DataObject, classifies it as add or
     * update, and then either records the base-table rows of the first module whose base table
     * changed, or, through the generic pass, maps changes in child tables back to base-table keys
     * by querying up the module's table tree. Every Exception is caught and printed, so failures
     * never reach the caller.
     */
    public void addToNotificationRecord(DataObject addedObj, PersistenceRemote proxy) throws Exception {
        try {
            List tableList = addedObj.getTableNames();
            if(!isValidTableList(tableList)){
                return;
            }

            // The change counts as an add unless some ActionInfo has operation index 2, the value
            // of OPERATION_UPDATE; a DataObject mixing inserts and updates is therefore handled as
            // an update.
            List<ActionInfo> operations = addedObj.getOperations();
            boolean isAddOperation = true;
            for(ActionInfo opObj : operations){
                if(opObj.getValue().getOperationIndex() == 2){
                    isAddOperation = false;
                    break;
                }
            }

            Row row = null;
            
            //To Prevent Duplicate Entries
            boolean isParentTableMatched = false;
            boolean requestTaskModule = true;
            boolean requestChargeTable = true;

            // On an add, a new TaskDetails row qualifies only when the same DataObject also holds
            // WorkOrderToTaskDetails, and a new ChargesTable row only when it is linked to a work
            // order directly or through its task; when a flag stays false the add is not recorded
            // at all, since the generic pass also requires both flags.
            if(isAddOperation) {
                if(tableList.contains("TaskDetails")){
                    requestTaskModule = false;
                    if(tableList.contains("WorkOrderToTaskDetails")){
                        requestTaskModule =true;
                    }
                }
                if(tableList.contains("ChargesTable")){
                    requestChargeTable = false;
                    Row chargeRow = addedObj.getRow("ChargesTable");
                    // && binds tighter than ||, so this reads as WorkOrderToCharge present, or
                    // TaskToCharge present and isRequestTaskWorklog true; the database lookup runs
                    // only when TaskToCharge is listed and WorkOrderToCharge is not.
                    if(tableList.contains("WorkOrderToCharge") || tableList.contains("TaskToCharge")&&
                            isRequestTaskWorklog((Long) chargeRow.get("CHARGEID"))) {
                        requestChargeTable = true;
                    }
                }

                Iterator it = getDONotificationModules().getRows("DONotificationModule");
                while(it.hasNext()) {
                    row = (Row)it.next();

                    // Only the first module whose BASETABLE is among the changed tables is
                    // recorded before the loop stops; isParentTableMatched then stops the generic
                    // pass below from recording the same add a second time.
                    if(tableList.contains((String)row.get("BASETABLE")) && requestTaskModule && requestChargeTable) {
                        isParentTableMatched = true;
                        updatePendingModifiedRecord((Long)row.get("MODULEID"), (String)row.get("BASETABLE"), addedObj, isAddOperation, proxy);
                        break;
                    }
                }
            }


 // For an update that touches WorkOrderToTaskDetails, the link rows and any TaskToCharge rows in
 // the same DataObject are both queued under the TaskDetails module keyed by TASKID, with each
 // row's own operation index as OPERATIONID.
 if (!isAddOperation && tableList.contains("WorkOrderToTaskDetails")){
                recordModifiedEntiry(getNotificationModuleID("TaskDetails") , "WorkOrderToTaskDetails","TASKID" ,addedObj, proxy);
                recordModifiedEntiry(getNotificationModuleID("TaskDetails") , "TaskToCharge","TASKID" ,addedObj, proxy);

            }

            // Updated WorkOrderToCharge rows are queued under the ChargesTable module keyed by
            // CHARGEID, again with their own operation index.
            if (!isAddOperation && tableList.contains("WorkOrderToCharge")){
                recordModifiedEntiry(getNotificationModuleID("ChargesTable") , "WorkOrderToCharge","CHARGEID" ,addedObj, proxy);
            }

            // Only the first TaskDetails row is checked; a task with no WorkOrderToTaskDetails
            // link turns requestTaskModule false, which blocks the generic pass below.
            if(!isAddOperation && tableList.contains("TaskDetails")){
                Long taskID = (Long)addedObj.getRow("TaskDetails").get("TASKID");
                if(!isRequestTask(taskID)){
                    requestTaskModule = false;
                }
            }

            // An updated charge qualifies when it is linked straight to a work order, else when it
            // is linked through a task that has a work order; the second query runs only if the
            // first finds nothing.
            if(!isAddOperation && tableList.contains("ChargesTable")){
                requestChargeTable = false;
                long chargeID = (Long)addedObj.getRow("ChargesTable").get("CHARGEID");
                requestChargeTable = isRequestWorklog(chargeID);
                if(!requestChargeTable){
                    requestChargeTable = isRequestTaskWorklog(chargeID);
                }
            }

            // Generic pass. After an add that matched a base table it is skipped, while for
            // updates isParentTableMatched is never set above, so it runs whenever both link
            // checks passed.
            if(!isParentTableMatched && requestTaskModule && requestChargeTable){

                // Collects the id of every module that configures at least one changed table,
                // using the same test as isValidTableList but over all modules instead of stopping
                // at the first.
                ArrayList matchedModules = new ArrayList();

                Iterator it = getDONotificationModules().getRows("DONotificationModule");
                while(it.hasNext()) {
                    row = (Row)it.next();

                    DataObject allTables = getAllTables((Long)row.get("MODULEID"));
                    if(allTables.getRow("DONotificationTable", new Criteria(Column.getColumn("DONotificationTable", "NAME"), getStringArray(tableList.toArray()), 8)) != null){
                        matchedModules.add((Long)row.get("MODULEID"));
                    }
                }

                if(matchedModules.size() > 0){

                    DataObject joinedTables;
                    Criteria cri = null;
                    String tmpTableName = null;
                    String tmpPKColumName = null;
                    Row tmpRow = null;
                    SelectQuery sql = null;

                    // The matched module rows are looked up again from the cached modules by id;
                    // getLongArray turns the collected objects into the Long[] the criteria takes.
                    Iterator it1 = getDONotificationModules().getRows("DONotificationModule", new Criteria(Column.getColumn("DONotificationModule", "MODULEID"), getLongArray(matchedModules.toArray()), 8));

                    while(it1.hasNext()){
                        row = (Row)it1.next();
                        joinedTables = getAllTables((Long)row.get("MODULEID"));

                        cri = null;
                        DataObject tmpDObj = proxy.constructDataObject();
                        Iterator modifiedTables = tableList.iterator();
                        while(modifiedTables.hasNext()){
                            tmpTableName = (String)modifiedTables.next();
                            // A changed table is handled for a module only when the module
                            // configures it and at least one of its configured columns actually
                            // changed according to isValidColumn.
                            if(joinedTables.getRow("DONotificationTable", new Criteria(Column.getColumn("DONotificationTable", "NAME"), tmpTableName, 0)) != null &&
                                    joinedTables.getRow("DONotificationTable", new Criteria(Column.getColumn("DONotificationTable", "MODULEID"), row.get("MODULEID"), 0)) != null &&
                                    isValidColumn(tmpTableName, addedObj)) {
                                // When the changed table is the module's own base table, its rows
                                // in the DataObject are queued directly as updates.
                                if(tmpTableName.equalsIgnoreCase((String)row.get("BASETABLE"))){
                                    updatePendingModifiedRecord((Long)row.get("MODULEID"), (String)row.get("BASETABLE"), addedObj, false, proxy);
                                } else {
                                    // Otherwise only the first row of the changed table is used;
                                    // its first primary-key column and value become the filter for
                                    // each upward query.
                                    tmpRow = addedObj.getRow(tmpTableName);
                                    if(tmpRow != null){
                                        tmpPKColumName = (String)((List)tmpRow.getPKColumns()).get(0);
                                        // cri holds only the current table's primary-key
                                        // condition, so each query filters only on the table it
                                        // starts from.
                                        cri = new Criteria(Column.getColumn(tmpTableName, tmpPKColumName), tmpRow.get(tmpPKColumName), 0);

                                        if(cri != null) {

                                            // A table can be configured several times in one
                                            // module, once under each parent, so each
                                            // PARENTTABLEID gets its own query climbing to the
                                            // base table.
                                            ArrayList parantTableIDList = getParentTableIdList(tmpTableName, (Long)row.get("MODULEID"));

                                            Long parentTableID = null;
                                            for (int i = 0; i < parantTableIDList.size(); i++) {
                                                parentTableID = (Long)parantTableIDList.get(i);

                                                // getUpdateQuery selects the base table's primary
                                                // key along the join path; the fetched DataObject is
                                                // passed to updatePendingModifiedRecord, which reads
                                                // its base-table rows and queues their keys.
                                                sql = getUpdateQuery((Long)row.get("MODULEID"), (String)row.get("BASETABLE"), tmpTableName,parentTableID);
                                                sql.setCriteria(cri);
                                                tmpDObj = DataAccess.get(sql);
                                                if(tmpDObj != null){
                                                    updatePendingModifiedRecord((Long)row.get("MODULEID"), (String)row.get("BASETABLE"), tmpDObj, false, proxy);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }//end of outer while
                }//end of isMatchedModule
            }//end of isParentTableMatchedCheck
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Tells whether a charge hangs off a task that belongs to a work order: TaskToCharge rows for
     * the charge id are joined to WorkOrderToCharge and WorkOrderToTaskDetails, and the answer is
     * true when the result contains WorkOrderToTaskDetails.
     */
    private boolean isRequestTaskWorklog(long chargeID) throws Exception {

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TaskToCharge"));

        sql.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));
        sql.addSelectColumn(Column.getColumn("TaskToCharge", "*"));
        sql.addSelectColumn(Column.getColumn("WorkOrderToCharge", "*"));

        Criteria criteria = new Criteria(Column.getColumn("TaskToCharge", "CHARGEID"), chargeID, 0);

        sql.setCriteria(criteria);

        Join join1 = new Join("TaskToCharge", "WorkOrderToTaskDetails", new String[] { "TASKID" }, new String[] { "TASKID" }, 1);
        Join join2 = new Join("TaskToCharge", "WorkOrderToCharge", new String[] { "CHARGEID" }, new String[] { "CHARGEID" }, 1);

        sql.addJoin(join2);
        sql.addJoin(join1);
        DataObject worktocharge = DataAccessUtil.getInstance().get(sql);
        if (worktocharge.containsTable("WorkOrderToTaskDetails")) {
            return true;
        }
        return false;
    }

    /**
     * True when the lookup of WorkOrderToCharge by this charge id comes back containing that
     * table, meaning the charge is linked directly to a work order.
     */
    private boolean isRequestWorklog(long chargeID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("WorkOrderToCharge", "CHARGEID"), chargeID, 0);
        DataObject worktocharge = DataAccessUtil.getInstance().get("WorkOrderToCharge", criteria);
        if (worktocharge.containsTable("WorkOrderToCharge")) {
            return true;
        }
        return false;
    }

    /**
     * The Long argument from callers is unboxed into the long parameter, so a null task id throws
     * NullPointerException before the query; otherwise true when a WorkOrderToTaskDetails row has
     * this task id.
     */
    private boolean isRequestTask(long taskID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "TASKID"), taskID, 0);
        DataObject worktocharge = DataAccessUtil.getInstance().get("WorkOrderToTaskDetails", criteria);
        if (worktocharge.containsTable("WorkOrderToTaskDetails")) {
            return true;
        }
        return false;
    }

    /**
     * Queues one PendingUploadRecords row per baseTable row in the DataObject, keyed by the module
     * id and the value of the base table's first primary-key column. Rows whose operation index
     * equals OPERATION_ADD are stored as adds and all others as updates. Example: two inserted
     * rows with keys 5 and 6 give two entries with PKCOLUMNVALUE 5 and 6 and OPERATIONID 1. Errors
     * are printed and swallowed.
     */
    private void updatePendingModifiedRecord(Long moduleId, String baseTable, DataObject addedObj, boolean isAddOperation, PersistenceRemote proxy) throws Exception {
        try {
            isAddingRecords = Boolean.TRUE;
            TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
            // Only the first primary-key column is used, and its value is cast to Long, so
            // PKCOLUMNVALUE always holds a single Long per row.
            String pkColumnName = ((String)((List)basetTableObj.getPrimaryKey().getColumnList()).get(0));

            Row row = null;

            DataObject dObj = proxy.constructDataObject();
            Iterator it = addedObj.getRows(baseTable);
            while(it.hasNext()) {
                row = (Row)it.next();
                Row prow = new Row("PendingUploadRecords");
                prow.set("MODULEID", moduleId);
                prow.set("PKCOLUMNVALUE", (Long)row.get(pkColumnName));
                prow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                if(OPERATION_ADD.longValue() == row.getOperationIndex()){
                    prow.set("OPERATIONID", OPERATION_ADD);
                } else {
                    prow.set("OPERATIONID", OPERATION_UPDATE);
                }
                dObj.addRow(prow);
            }
            //To handle DuplicateEntries
            synchronized(this){
                // Locking on the singleton means the proxy.add calls in
                // updatePendingModifiedRecord, recordModifiedEntiry and deleteFromModifiedRecords
                // run one at a time.
                proxy.add(dObj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        isAddingRecords = Boolean.FALSE;
    }
    
    /**
     * Works like updatePendingModifiedRecord, but the caller names the key column and each row's
     * own operation index is stored unchanged as OPERATIONID, so link rows keep whatever operation
     * the DataObject holds for them.
     */
    private void recordModifiedEntiry(Long moduleId, String baseTable, String pkColumnName, DataObject addedObj, PersistenceRemote proxy) throws Exception {
        try {
            isAddingRecords = Boolean.TRUE;
            MetaDataUtil.getTableDefinitionByName(baseTable);

            Row row = null;

            DataObject dObj = proxy.constructDataObject();
            Iterator it = addedObj.getRows(baseTable);
            while(it.hasNext()) {
                row = (Row)it.next();
                Row prow = new Row("PendingUploadRecords");
                prow.set("MODULEID", moduleId);
                prow.set("PKCOLUMNVALUE", (Long)row.get(pkColumnName));
                prow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                prow.set("OPERATIONID", row.getOperationIndex());
                dObj.addRow(prow);
            }
            //To handle DuplicateEntries
            synchronized(this){
                proxy.add(dObj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        isAddingRecords = Boolean.FALSE;
    }

    /**
     * Maps a removed row to its module: a WorkOrderToTaskDetails link counts as a TaskDetails
     * delete, a WorkOrder row counts as itself, and a WorkOrderToCharge link, or a TaskToCharge
     * link whose task is on a work order, counts as a ChargesTable delete; rows of any other table
     * are ignored. The key is then read from the removed row under the mapped table's first
     * primary-key column name, so the removed row must carry that column.
     */
    public void deleteFromModifiedRecords(Row removedRow, PersistenceRemote proxy) throws Exception {
        String baseTable = removedRow.getOriginalTableName();
        Row row = null;
        boolean isModuleMatched = Boolean.FALSE; //For Ignoring Request

        // for work order task
        if ("WorkOrderToTaskDetails".equalsIgnoreCase(baseTable)) {
            baseTable = "TaskDetails";
            isModuleMatched = Boolean.TRUE;
        } else if ("WorkOrder".equalsIgnoreCase(baseTable))  { //For Parent Table
            isModuleMatched = Boolean.TRUE;
        } else if ("WorkOrderToCharge".equalsIgnoreCase(baseTable) || "TaskToCharge".equalsIgnoreCase(baseTable)) {
            // isRequestTask runs only for TaskToCharge rows; if the task has no work-order link,
            // isModuleMatched stays false and nothing is queued.
            if ("TaskToCharge".equalsIgnoreCase(baseTable) && isRequestTask((Long)removedRow.get("TASKID")))  {
                baseTable = "ChargesTable";
                isModuleMatched = Boolean.TRUE;
            } else if ("WorkOrderToCharge".equalsIgnoreCase(baseTable)){
                baseTable = "ChargesTable";
                isModuleMatched = Boolean.TRUE;
            }
        }

        if(isModuleMatched) {
            // The module is found by BASETABLE, so nothing is written when no configured module
            // has the mapped table as its base table.
            row = (Row)getDONotificationModules().getRow("DONotificationModule", new Criteria(Column.getColumn("DONotificationModule", "BASETABLE"), baseTable, 0, Boolean.FALSE));
            if(row != null){
                Long moduleId = (Long)row.get("MODULEID");
                //PK ColumnName
                TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
                String pkColumnName = ((String)((List)basetTableObj.getPrimaryKey().getColumnList()).get(0));
                deleteFromModifiedRecords(moduleId, (Long)removedRow.get(pkColumnName), proxy);
            }
        }
    }

    /**
     * Writes one OPERATION_DELETE entry for the module and key through the proxy under the same
     * lock as the other proxy writes; earlier entries for the same key are left in place, and
     * errors are printed and swallowed.
     */
    public void deleteFromModifiedRecords(Long moduleId, Long pkColumnValue, PersistenceRemote proxy) throws Exception {

        isAddingRecords = Boolean.TRUE;
        try {
            DataObject dObj = proxy.constructDataObject();

            Row row = new Row("PendingUploadRecords");
            row.set("MODULEID", moduleId);
            row.set("PKCOLUMNVALUE", pkColumnValue);
            row.set("OPERATIONID",OPERATION_DELETE );
            row.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
            dObj.addRow(row);

            synchronized(this){
                proxy.add(dObj);
            }
        } catch(Exception exp){
            exp.printStackTrace();
        }
        isAddingRecords = Boolean.FALSE;
    }

     /**
      * Builds a map from MODULEID to NAME over every configured module and wraps it in
      * ReadOnlyMap; when no module rows exist it returns null rather than an empty map. It goes
      * through getInstance, so a first call also runs the singleton setup.
      */
     public ReadOnlyMap<Long,String>  getModules()throws Exception{

        DataObject newdaob=getInstance().getDONotificationModules();
        HashMap newModuels=new HashMap();
        Row mdr=null;
        Iterator md=newdaob.getRows("DONotificationModule");
        while(md.hasNext()){

            mdr=(Row)md.next();
            newModuels.put(mdr.get("MODULEID"), mdr.get("NAME"));
        }
        if(newModuels!=null && newModuels.size()!=0){
            ReadOnlyMap<Long,String> readOnlyModules=new ReadOnlyMap(newModuels);
            return readOnlyModules;
        }
       return null;
     }

      /**
       * Finds the module whose NAME or BASETABLE equals the argument, so callers can pass either
       * form; returns null when nothing matches and the single row getRow picks when several do.
       */
      public Long getNotificationModuleID(String moduleName) throws Exception {
        Long moduleId = null;
        Criteria cri = new Criteria(Column.getColumn("DONotificationModule", "NAME"), moduleName, 0, Boolean.FALSE);
        Criteria cri1 = new Criteria(Column.getColumn("DONotificationModule", "BASETABLE"), moduleName, 0, Boolean.FALSE);
         cri = cri.or(cri1);
        Row row = null;
        row = getDONotificationModules().getRow("DONotificationModule", cri);
        if (row != null) {
            moduleId = (Long)row.get("MODULEID");
        }
        return moduleId;
    }

    /**
     * Unlike getNotificationModuleID this matches NAME only, so passing a base-table name that is
     * not also a module name gives null; each call logs the result at INFO.
     */
    public String getBaseTableName(String moduleName) throws Exception {
        String baseTableName = null;
        Criteria criteria = new Criteria(Column.getColumn("DONotificationModule", "NAME"), moduleName, 0, Boolean.FALSE);
        Row row = null;
        row = getDONotificationModules().getRow("DONotificationModule", criteria);
        if (row != null) {
            baseTableName = (String)row.get("BASETABLE");
        }
        logger.log(Level.INFO, "baseTableName is {0}", baseTableName);
        return baseTableName;
    }

    /**
     * Builds the read query for one module: base-table rows sorted on its first primary-key
     * column, with the base table's configured columns plus child tables and columns added by
     * addJoins. A null key list selects all rows; otherwise the keys are placed into the criteria
     * on that primary-key column.
     */
    public SelectQuery getSelectQuery(Long moduleId, String baseTable, ArrayList pkColumnValues) throws Exception {

        SelectQuery sql = new SelectQueryImpl(Table.getTable(baseTable));

        TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
        List columnList = basetTableObj.getColumnList();
        String pkColumnName = ((String)((List)basetTableObj.getPrimaryKey().getColumnList()).get(0));

        Column col = Column.getColumn(baseTable, pkColumnName);
        SortColumn sc = new SortColumn(col, true);

        sql.addSortColumn(sc);

        DataObject dObj = getAllTables(moduleId);
        //Select the Columns which are defined for the particular table
        ArrayList selectColumnList = getNotificationColumnName(getTableID(dObj, baseTable));
        String selectColumn = null;
        for (int i = 0; i < selectColumnList.size(); i++) {
            selectColumn = (String)selectColumnList.get(i);
            // A "*" entry adds nothing for the base table here, unlike in addJoins where "*"
            // expands to CHAR columns.
            if (selectColumn != null && !selectColumn.equalsIgnoreCase("*")) {
                sql.addSelectColumn(Column.getColumn(baseTable, selectColumn));
            }
        }
        addJoins(sql, baseTable, moduleId);

        if(pkColumnValues != null){
            Criteria cri = new Criteria(Column.getColumn(baseTable, pkColumnName), pkColumnValues.toArray(), 8);
            sql.setCriteria(cri);
        }
        return sql;
    }

    /**
     * Walks every DONotificationTable row of the module except the base table, which has no
     * PARENTTABLEID, and joins each child to its configured parent through the foreign keys
     * between them, adding the child's configured columns. Rows with JOINWITH set are joined under
     * aliases and only through foreign keys whose columns contain JOINWITH.
     */
    private void addJoins(SelectQuery sql, String baseTable, Long moduleId) throws Exception {
        DataObject dObj = null;
        dObj = getAllTables(moduleId);

        Row row = null;
        Join join = null;
        String childTable = null;
        String parentTable = null;
        String[] parentColumnId = null;
        String[] childColumnId = null;
        Long parentTableId = null;
        Iterator it = dObj.getRows("DONotificationTable");

        while(it.hasNext()) {
            row = (Row)it.next();

            parentTableId = (Long)row.get("PARENTTABLEID");
            if(parentTableId == null){ //For BaseTable
                continue;
            }

            childTable = (String)row.get("NAME");

            parentTable = getParentTable(dObj, parentTableId);

            String joinWith = (String)row.get("JOINWITH");
            String childTableAlias = (String) row.get("ALIAS");
            Long tableID = (Long)row.get("TABLEID");

            String parentTableAlias = getParentTableAlias(dObj, (Long)row.get("PARENTTABLEID"));

            // Foreign keys are fetched from parent to child; the direction of each key is worked
            // out separately below.
            List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys(parentTable, childTable);
            List<ColumnDefinition> columnList = null;
            String masterTableName = null;
            if (fkdList != null) {
                for (ForeignKeyDefinition fkd : fkdList) {
                    //to know parent and child relationship
                    String definedColumn =null;

                    // If the first FK column resolves as a defined column of the parent, the
                    // parent holds the key and its FK columns join to the child's referenced
                    // columns; otherwise the roles are swapped. A failed lookup is ignored and
                    // also ends in the swapped case.
                    try{
                        definedColumn = MetaDataUtil.getDefinedColumnName(parentTable, (String)fkd.getFkColumns().get(0));
                    }catch(Exception e) {

                    }

                    if(definedColumn!=null){
                        parentColumnId = getStringArray(fkd.getFkColumns().toArray());
                        childColumnId = getStringArray(fkd.getFkRefColumns().toArray());
                    }
                    else{
                        childColumnId = getStringArray(fkd.getFkColumns().toArray());
                        parentColumnId = getStringArray(fkd.getFkRefColumns().toArray());
                    }
                    try{
                        ArrayList selectColumn = getNotificationColumnName(tableID);
                        //To avoid multiple join with same table

                        if (joinWith == null) {
                            // Without JOINWITH a plain join is added for every foreign key found;
                            // named columns are selected directly, a "*" entry expands to every
                            // CHAR column of the child, and entries spelled "null" are skipped.
                            join = new Join(parentTable, childTable, parentColumnId, childColumnId, 1);
                            sql.addJoin(join);
                            String column = null;
                            if(!selectColumn.isEmpty()){
                                int size = selectColumn.size();
                                for (int i = 0; i < size; i++) {

                                    column = (String)selectColumn.get(i);

                                    if(!column.equalsIgnoreCase("*") && !column.equalsIgnoreCase("null")){
                                        sql.addSelectColumn(Column.getColumn(childTable, column));
                                    }
                                    else if(column.equalsIgnoreCase("*")){
                                        columnList = MetaDataUtil.getTableDefinitionByName(childTable).getColumnList();
                                        if (columnList != null) {
                                            for (ColumnDefinition cd : columnList) {
                                                if (cd.getDataType().equals(textDataType)) {
                                                    sql.addSelectColumn(Column.getColumn(childTable, cd.getColumnName()));
                                                }}}}}}}

                        else if(joinWith != null && fkd.getFkColumns().contains(joinWith)) {
                            // The parent alias falls back to the parent table's name; without a
                            // child ALIAS no join is added. Only named columns are selected for
                            // aliased joins, and "*" is not expanded here.
                            if(parentTableAlias == null){
                                parentTableAlias = parentTable;
                            }
                            if(childTableAlias != null){
                                String column = null;
                                join = new Join(parentTable,childTable, parentColumnId, childColumnId, parentTableAlias, childTableAlias, 1);
                                sql.addJoin(join);
                                int size = selectColumn.size();
                                for (int i = 0; i < size; i++) {
                                    column = (String)selectColumn.get(i);
                                    if(!column.equalsIgnoreCase("*") && !column.equalsIgnoreCase("null")) {
                                        sql.addSelectColumn(Column.getColumn(childTableAlias, column));
                                    }
                                }
                            }
                        }
                    }
                    catch(Exception ex){
                        // A failure on one foreign key is logged at FINE and the loop carries on
                        // with the next key and table.
                        logger.log(Level.FINE, "Exception is getting while trying to join "+ ex);
                    }
                }
            }
        }
    }

    /**
     * Resolves a TABLEID to its table NAME within one module's DONotificationTable rows.
     */
    private String getParentTable(DataObject dObj, Long parentTableId) throws Exception {
        return (String)dObj.getRow("DONotificationTable", new Criteria(Column.getColumn("DONotificationTable", "TABLEID"), parentTableId, 0)).get("NAME");
    }

    /**
     * Same lookup as getParentTable but returns the ALIAS, which is null when the table has none.
     */
    private String getParentTableAlias(DataObject dObj, Long parentTableId) throws Exception {
        return (String)dObj.getRow("DONotificationTable", new Criteria(Column.getColumn("DONotificationTable", "TABLEID"), parentTableId, 0)).get("ALIAS");
    }

    /**
     * When a table name is configured under several parents, getRow returns just one of those
     * rows, so only that row's TABLEID is used.
     */
    private Long getTableID(DataObject dObj, String tableName) throws Exception {
        return (Long)dObj.getRow("DONotificationTable", new Criteria(Column.getColumn("DONotificationTable", "NAME"), tableName, 0)).get("TABLEID");
    }

    /**
     * Loads one module's DONotificationTable rows, cached per module under NOTIFICATION_TABLES
     * followed by the id (module 7 uses NOTIFICATION_TABLES7), with the same database fallback as
     * getDONotificationModules.
     */
    private DataObject getAllTables(Long moduleId) throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("DONotificationTable");
        DataObject modifiedTables = null;
        try{

            modifiedTables = (DataObject) CacheUtil.getFromCache("NOTIFICATION_TABLES"+moduleId);
            if(modifiedTables  == null){
                modifiedTables  = DataAccess.get("DONotificationTable",new Criteria(Column.getColumn("DONotificationTable", "MODULEID"), moduleId, 0));
                CacheUtil.addToCache("NOTIFICATION_TABLES"+moduleId ,modifiedTables ,tableName);
            }
        }
        catch(Exception ex){
            modifiedTables  = DataAccess.get("DONotificationTable",new Criteria(Column.getColumn("DONotificationTable", "MODULEID"), moduleId, 0));
        }
        return modifiedTables;
    }


     /**
      * Converts each element with toString, so a null element throws NullPointerException; turns
      * List.toArray results into the String[] that criteria and joins take.
      */
     private String[] getStringArray(Object[] columnNames){
        String[] tmp = new String[columnNames.length];
        int i = 0;
        for(Object tmpColumnName:columnNames) {
            tmp[i++] = tmpColumnName.toString();
        }
        return tmp;
     }

    /**
     * Parses each element's string form into a Long, so an element 7 becomes 7L while a
     * non-numeric element throws NumberFormatException.
     */
    private Long[] getLongArray(Object[] columnNames){
        Long[] tmp = new Long[columnNames.length];
        int i = 0;
        for(Object tmpColumnName:columnNames) {
            tmp[i++] = new Long(tmpColumnName.toString());
        }
        return tmp;
     }
    /**
     * Queues one OPERATION_DELETE entry per key under the module found for tableName by NAME or
     * BASETABLE, written in one DataAccess.add outside the singleton lock. When no module matches
     * nothing is written, and failures are logged at INFO and not rethrown.
     */
    public void deleteModifiedRow(Long[] pkColumnValue,String tableName,String columnName) throws Exception{
       
        try
        {
            Long moduleID = getNotificationModuleID(tableName);
            DataObject deletemodifiedDO = DataAccess.constructDataObject();
            Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), pkColumnValue, 8);
            if (moduleID != null && criteria != null) {
                for (int i = 0; i < pkColumnValue.length; i++) {
                    Long woID = pkColumnValue[i];
                    Row modifiedRow = new Row("PendingUploadRecords");
                    modifiedRow.set("MODULEID", moduleID);
                    modifiedRow.set("PKCOLUMNVALUE", woID);
                    modifiedRow.set("OPERATIONID", OPERATION_DELETE);
                    modifiedRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                    deletemodifiedDO.addRow(modifiedRow);
                }
                DataAccess.add(deletemodifiedDO);
            }
        }
        catch (Exception ex) {
            logger.log(Level.INFO, "Unable to add delete operation id {0}", ex);
        }
    }

    /**
     * Collects the PARENTTABLEID of every row of the module whose NAME matches tableName, so a
     * table configured under two parents yields two ids; a base-table row contributes a null
     * entry.
     */
    private ArrayList getParentTableIdList(String tableName, Long moduleId) throws Exception
    {
        Long parentTableID = null;
        ArrayList aList = new ArrayList();
        DataObject baseTableDO = getAllTables(moduleId);
        Criteria criteria = new Criteria(Column.getColumn("DONotificationTable", "NAME"), tableName, 0, Boolean.FALSE);
        if (criteria != null) {
            Row row = null;
            Iterator it = baseTableDO.getRows("DONotificationTable", criteria);
            while (it.hasNext()) {
                row = (Row) it.next();
                aList.add(row.get("PARENTTABLEID"));
            }
        }
        logger.log(Level.INFO, "parentTableID is calling {0}", aList);
        return aList;
    }

    /**
     * Returns the configured column NAME values for one table id from the cached
     * DONotificationColumn data; an exception is printed and leaves whatever was collected,
     * possibly an empty list.
     */
    private ArrayList getNotificationColumnName(Long modifiedTableID) {
        ArrayList selectColumnList = new ArrayList();
        try {
            Criteria criteria = new Criteria(new Column("DONotificationColumn", "TABLEID"), modifiedTableID, 0);
            DataObject modifiedColumnDO = getModifiedColumn();
            Row row = null;
            Iterator it = modifiedColumnDO.getRows("DONotificationColumn", criteria);
            while (it.hasNext()) {
                row = (Row)it.next();
                selectColumnList.add(row.get("NAME"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return selectColumnList;
    }

    /**
     * Caches every DONotificationColumn row under NOTIFICATION_COLUMN, with the same fallback as
     * the other cached lookups.
     */
    private DataObject getModifiedColumn() throws Exception {
        List tableNames = new ArrayList(1);
        tableNames.add("DONotificationColumn");
        DataObject notificationColumn = null;
        try {
            notificationColumn  = (DataObject) CacheUtil.getFromCache("NOTIFICATION_COLUMN");
            if (notificationColumn == null) {
                notificationColumn = DataAccess.get("DONotificationColumn", (Criteria)null);
                CacheUtil.addToCache("NOTIFICATION_COLUMN", notificationColumn, tableNames);
            }
        }
        catch (Exception ex) {
            notificationColumn = DataAccess.get("DONotificationColumn", (Criteria)null);
        }
        return notificationColumn;
    }

    /**
     * Builds a query that starts at the changed table and climbs the module's table tree to the
     * base table, joining one parent per step through the first foreign key between the current
     * table and its parent. It selects the changed table's primary key and, once the base is
     * reached, the base table's primary key. Example: C under B under base A: C joins B, B's
     * parent id gives A, B joins A, the loop stops and A's key is selected.
     */
    private SelectQuery getUpdateQuery(Long moduleId, String baseTable, String refrenceTable, Long modifiedTableID) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable(refrenceTable));
        DataObject dObj = getAllTables(moduleId);
        String parentTable = getParentTable(dObj, modifiedTableID);
        TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(refrenceTable);
        String pkColumnName = ((String)((List)basetTableObj.getPrimaryKey().getColumnList()).get(0));
        sql.addSelectColumn(Column.getColumn(refrenceTable, pkColumnName));

        Join join = null;
        String[] parentColumnId = null;
        String[] childColumnId = null;
        boolean isBaseTable = false;
        Long parentTableID = null;
        while (true) {
            List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys(refrenceTable, parentTable);
            if (fkdList == null) {
                return sql;
            }
            {
                //to know parent and child relationship
                final ForeignKeyDefinition fkd = (ForeignKeyDefinition)fkdList.get(0);
                if (fkd == null) {
                    return sql;
                }

                String columnAilas = null;
                parentColumnId = getStringArray(fkd.getFkColumns().toArray());
                childColumnId = getStringArray(fkd.getFkRefColumns().toArray());

                join = new Join(refrenceTable, parentTable, childColumnId, parentColumnId, 1);
                sql.addJoin(join);
                // The loop ends when the parent reached equals the base table ignoring case, or
                // early through either return when no foreign key is found.
                if (parentTable.equalsIgnoreCase(baseTable)) {
                    break;
                }
                refrenceTable = parentTable;

                // modifiedTableID holds the id of refrenceTable here; the next parent is read from
                // it and modifiedTableID then moves to that parent, so each pass climbs exactly one level.
                parentTableID = getParentTableID(moduleId, modifiedTableID);
                modifiedTableID = parentTableID;
                // A null parent id sends the next step straight to the base table.
                if (parentTableID == null) {
                    parentTable = baseTable;
                }
                else {
                    parentTable = getParentTable(dObj, parentTableID);
                }
            }
        }
        // Reached only through the break, so parentTable is the base table at this point.
        TableDefinition bTableObj = MetaDataUtil.getTableDefinitionByName(parentTable);
        String pkName = ((String)((List)bTableObj.getPrimaryKey().getColumnList()).get(0));
        sql.addSelectColumn(Column.getColumn(parentTable, pkName));
        return sql;
    }

    /**
     * Reads PARENTTABLEID for the row with this TABLEID; the base table's row gives null.
     */
    private Long getParentTableID(Long moduleId, Long tableId) throws Exception {
        DataObject dObj = getAllTables(moduleId);
        return (Long)dObj.getRow("DONotificationTable", new Criteria(Column.getColumn("DONotificationTable", "TABLEID"), tableId, 0)).get("PARENTTABLEID");
    }


    /**
     * True when some row of the table in the DataObject has a configured column whose original and
     * current values differ by the != test, with "*" standing for any CHAR column. Tables missing
     * from validColumnMap always give false, so their changes are not recorded by the generic
     * pass.
     */
    private boolean isValidColumn(String tableName, DataObject addedObj)throws Exception{
        boolean isValidColumn = false;
        ArrayList<String> validcolumnList = (ArrayList)validColumnMap.get(tableName);
        if(validcolumnList != null){
            for(String columnName:validcolumnList){
                Iterator rowItr  = addedObj.getRows(tableName);
                while(rowItr.hasNext()){
                    Row daobRow = (Row)rowItr.next();
                    List<ColumnDefinition> columnList = null;
                    if (columnName.equalsIgnoreCase("*")) {
                        columnList = MetaDataUtil.getTableDefinitionByName(tableName).getColumnList();
                        if (columnList != null) {
                            for (ColumnDefinition cd : columnList) {
                                if (cd.getDataType().equals(textDataType)) {
                                    if (daobRow.getOriginalValue(cd.getColumnName()) != daobRow.get(cd.getColumnName())) {
                                        isValidColumn = true;
                                        break;
                                    }
                                }
                            }
                        }
                    } else if (daobRow.getOriginalValue(columnName) != daobRow.get(columnName)) {
                            isValidColumn = true;
                            break;
                    }
                }
            }
        }
        return isValidColumn;
    }



    /**
     * Reads every DONotificationTable row across all modules straight from the database and stores
     * each NAME's configured columns in validColumnMap; a name configured for several modules or
     * parents keeps only the last row's list.
     */
    private void isValidColumnMap()throws Exception{
        ArrayList columnList = new ArrayList();
        SelectQuery sqTable = new SelectQueryImpl(Table.getTable("DONotificationTable"));
        sqTable.addSelectColumn(Column.getColumn("DONotificationTable", "*"));
        DataObject dObjTable = DataAccess.get(sqTable);
        Iterator itTable = dObjTable.getRows("DONotificationTable");
        while(itTable.hasNext()){
            Row rowTable = (Row)itTable.next();
            columnList = getNotificationColumnName((Long)rowTable.get("TABLEID"));
            validColumnMap.put(rowTable.get("NAME"),columnList);
        }
    }
    /**
     * Fills the static list of tables whose presence makes isValidTableList reject a change
     * outright, among them PendingUploadRecords and PendingIndexRecords; it runs when getInstance
     * first creates the instance.
     */
    private void invalidTableMap() throws Exception{
        inValidTables.add("Task_Input");
        inValidTables.add("PendingIndexRecords");
        inValidTables.add("PendingUploadRecords");
        inValidTables.add("ACTableColumns");
        inValidTables.add("DynamicTables");
        inValidTables.add("ServiceMetaTable");
        inValidTables.add("ITService");
        inValidTables.add("BaseElement");
    }

      /**
       * Behaves like deleteModifiedRow, but only when isZRToolRunning returns "Running" in any
       * letter case or a regular upload sync is in progress; otherwise the call does nothing.
       */
      public void recordingDeletedEntity(Long[] pkColumnValue,String tableName,String columnName) throws Exception {
        if("Running".equalsIgnoreCase(ZRConfigurationController.getInstance().isZRToolRunning()) || ZRDataUploadUtil.getInstance().isRegularUploadSyncing()){
            try{
                Long moduleID = getNotificationModuleID(tableName);
                DataObject deleteIndexDO = DataAccess.constructDataObject();
                Criteria criteria = new Criteria(Column.getColumn(tableName,columnName), pkColumnValue,8);
                   if(moduleID!= null && criteria !=null){
                    for(int i=0;i<pkColumnValue.length;i++){
                        Long woID = pkColumnValue[i];
                        Row row = new Row("PendingUploadRecords");
                        row.set("MODULEID",moduleID);
                        row.set("PKCOLUMNVALUE",woID);
                        row.set("OPERATIONID",OPERATION_DELETE);
                        row.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                        deleteIndexDO.addRow(row);
                    }
                    DataAccess.add(deleteIndexDO);
                }
                    
            }
            catch (Exception ex) {
             logger.log(Level.INFO, "Unable to add delete operation id {0}", ex);

            }
        }

    }

    /**
     * Under the same gate, writes one OPERATION_UPDATE entry per row of tableName, keyed by that
     * row's columnName value. There is no catch, so lookup and write errors reach the caller; a
     * null module id is stored as it is, while a null key throws on unboxing into the long.
     */
    public void recordModifiedEntity(DataObject modifiedWO,String moduleName,String tableName,String columnName) throws Exception {
        if("Running".equalsIgnoreCase(ZRConfigurationController.getInstance().isZRToolRunning()) || ZRDataUploadUtil.getInstance().isRegularUploadSyncing()){
            Row modifiedRow  = null;
            DataObject modifiedObj = DataAccess.constructDataObject();
            Long moduleID = getNotificationModuleID(moduleName);
            Iterator it = modifiedWO.getRows(tableName);
            while(it.hasNext()){
                modifiedRow = (Row)it.next();
                long WorkorderId = (Long)modifiedRow.get(columnName);
                Row row = new Row("PendingUploadRecords");
                row.set("MODULEID", moduleID);
                row.set("PKCOLUMNVALUE", WorkorderId);
                row.set("OPERATIONID", OPERATION_UPDATE);
                row.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                modifiedObj.addRow(row);
            }
            DataAccess.add(modifiedObj);
        }
    }

}// end of class
