/*
 * Rewrites stored HTML in a fixed list of table.column pairs through AntiSamy, tracking progress
 * in GlobalConfig rows matched on CATEGORY. clean loads the policy and walks the list; for each
 * column not yet marked done, it reads primary-key batches of 25 downwards from a stored upper
 * bound, scans each value and writes back the cleaned HTML. After each batch, updateColumn records
 * the new bound. When every listed column is marked done, or when the first column has no
 * GlobalConfig row at all, the AntisamyTemplate task is suspended, the Antisamy flag set to true
 * and the per-column rows deleted.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.tools.TableDataCount;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.CleanResults;
import org.owasp.validator.html.Policy;
import org.owasp.validator.html.PolicyException;
import org.owasp.validator.html.ScanException;

public class AntisamyUtil {
    /**
     * Rebuilt by getEscapeList at the start of each clean; updateColumn and deleteEntries test
     * GlobalConfig CATEGORY values against it.
     */
    private ArrayList escapeList;
    private Logger logger = Logger.getLogger(AntisamyUtil.class.getName());
    private static AntisamyUtil antisamyUtilObj = null;
    /**
     * Batch state is kept in fields of the single shared instance: i walks the current batch rows,
     * min and max bound the primary keys, total is the stored starting bound, and flag keeps the
     * batch loop going.
     */
    Iterator i;
    Long min, max;
    long total;
    TableDataCount tableCountObj = new TableDataCount();
    ArrayList tableOrder = tableCountObj.process();
    /**
     * Width of each primary-key batch; with 25, a stored bound of 60 gives the ranges (35,60],
     * (10,35] and (0,10].
     */
    int interval = 25;
    DataObject mainDO;
    boolean flag = true;
    Integer count;
    String temp[];
    
    private AntisamyUtil() throws Exception{
    }
    
    /**
     * Creates the one instance lazily on the first call; later calls return the same object
     * together with its field state.
     */
    public static AntisamyUtil getInstance() throws Exception{
        if(antisamyUtilObj == null){
            antisamyUtilObj = new AntisamyUtil();     
        }
        return antisamyUtilObj;
    }   
    
    /**
     * Runs one pass over every listed column. A column whose GlobalConfig PARAMETER is already
     * true is skipped, so repeated runs resume from the bounds stored by earlier runs.
     */
    public void clean() throws Exception{
        getEscapeList();
        String rowValue = null;
        Policy policy = null;
        TableDefinition basetTableObj = null;
        TableDataCount tableCountObj = new TableDataCount();
        // A fresh TableDataCount is built and processed on each run, separate from the field of
        // the same name.
        tableCountObj.process();
        // The policy is read from <jboss.home.dir>/server/default/conf/antisamy-sdp-policy.xml. If
        // loading fails, the failure is logged and rethrown, which ends the run.
        String policyFileLocation = System.getProperty("jboss.home.dir") + File.separator + "server"+File.separator+"default"+File.separator+"conf"+File.separator+"antisamy-sdp-policy.xml";
        try {
            policy = Policy.getInstance(policyFileLocation);
        } catch (PolicyException pe) {
            logger.log(Level.INFO, "Policy file for antisamy not found or error while reading the policy file", pe);
            throw pe;
        }
        AntiSamy antisamyObj = new AntiSamy();
        // The first list entry serves as a probe: checkColumn rethrows NoSuchElementException when
        // GlobalConfig has no row for it. That is read as no migration work, so the schedule is
        // suspended, the Antisamy flag set, and the run ends before any table is touched.
        try {
             if (checkColumn("ChangeToClosureCode.COMMENTS")) {
                logger.log(Level.FINE, "Check for migrated build is true");
                }
        }
            catch (NoSuchElementException e) {
                 AdminUtil.getInstance().suspendTask("AntisamyTemplate");
                logger.log(Level.FINE, "Antisamy Schedule suspended due to no migration work");
                updateAntisamyParameter();
                return;
            }
                
        // For later entries, a missing GlobalConfig row makes checkColumn throw outside the inner
        // try, so the exception leaves clean and ends the whole run.
        for (int j = 0; j < escapeList.size(); j++) {
            String entry = (String) escapeList.get(j);
            if (checkColumn(entry)) {
                continue;
            }
            try {
                // Each entry is split at the dot into table and column; batching uses the first
                // column of the table's primary key.
                temp = entry.split("\\.");
                String tableName = temp[0];
                String columnName = temp[1];
                String pkColumnName;
                try {
                    basetTableObj = MetaDataUtil.getTableDefinitionByName(tableName);
                } catch (MetaDataException ex) {
                    logger.log(Level.SEVERE, "Error while MetaDataUtil.getTableDefinitionByName when processing table {0}", tableName);
                }
                pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
                logger.log(Level.FINE, "TableName: {0}", tableName);
                logger.log(Level.FINE, "ColumnName: {0}", columnName);
                logger.log(Level.FINE, "PrimaryKeyColumn: {0}", pkColumnName);
                // count is the table's total row count from TableDataCount and is only logged.
                count = (Integer) tableCountObj.getTableCountMap().get(tableName);
                logger.log(Level.FINE, "Total Records {0}", count);
                // total is the bound stored in PARAMVALUE by earlier runs, or 0 when no row
                // matches. A total below 25 is widened to a max of 25, so total 10 gives the
                // single batch (0,25].
                total = getCount(entry);
                flag = true;
                max = (total > interval) ? total : interval;
                // A stored bound of 0 means nothing is left: the entry is marked true at once and
                // no query runs.
                if(total==0){
                        flag=false;
                        updateColumn(entry, 0L);
                }
                long t1 = System.currentTimeMillis();
                while (flag) {
                    // min is floored at 0, so the last batch covers (0,max]; max then takes that 0
                    // and the loop ends.
                    min = ((max - interval) >= 0) ? max - interval : 0;
                    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(tableName));
                    sq.addSelectColumn(Column.getColumn(tableName, pkColumnName));
                    sq.addSelectColumn(Column.getColumn(tableName, columnName));
                    // Rows with min < primary key <= max
                    sq.setCriteria(new Criteria(Column.getColumn(tableName, pkColumnName), max, 6).
                            and(new Criteria(Column.getColumn(tableName, pkColumnName), min, 5)));
                    // For WorkOrderHistoryDiff, COLUMNNAME is fetched too, so that only history
                    // rows whose COLUMNNAME contains DESCRIPTION, NOTE or RESOLUTION are
                    // rewritten; other history rows are left unchanged.
                    if(tableName.equalsIgnoreCase("WorkOrderHistoryDiff")){
                                sq.addSelectColumn(Column.getColumn(tableName, "COLUMNNAME"));
                            }
                // mainDO holds only the current batch; rows are changed in it with updateRow and
                // written together by the update after the loop.
                mainDO = DataAccessUtil.getInstance().get(sq);
                    i = mainDO.getRows(tableName);
                    while (i.hasNext()) {
                        Row row = (Row) i.next();
                        String content = (String)row.get(columnName);
                        if(tableName.equalsIgnoreCase("WorkOrderHistoryDiff")){
                                rowValue=(String)row.get("COLUMNNAME");
                                if(!(rowValue.contains("DESCRIPTION") || rowValue.contains("NOTE") || rowValue.contains("RESOLUTION"))){
                                    continue;
                                }
                        }
                        CleanResults cr = null;
                        String cleanContent = null;
                        // A policy or scan failure leaves cr null. getCleanHTML then throws
                        // NullPointerException, which is caught, so cleanContent stays null and
                        // the row keeps its old value.
                        try{
                        cr = antisamyObj.scan(content, policy, AntiSamy.SAX);
                        }
                        catch(PolicyException pe){
                            logger.log(Level.INFO, "Problem reading the policy file :{0}", policyFileLocation);
                        }catch(ScanException se){
                            logger.log(Level.INFO, "Problem while scanning the xml");
                        }
                        try{
                            cleanContent = cr.getCleanHTML();
                        }
                        catch(NullPointerException ne){
                            logger.log(Level.INFO, "NullPointer exception while processing with antisamy {0}",entry);
                        }
                        if (cleanContent == null) {
                            continue;
                        }
                        row.set(columnName, cleanContent);
                        mainDO.updateRow(row);
                    }
                    // Each batch is saved before the bound moves, and updateColumn persists the
                    // new max, so a run stopped between batches restarts from the last saved
                    // bound. The final batch stores 0, which marks the entry true.
                    DataAccessUtil.getInstance().update(mainDO);
                    max = min;
                    updateColumn(entry, max);
                    if (max <= 0) {
                        flag = false;
                    }
                }
                long t2 = System.currentTimeMillis();
                logger.log(Level.FINE, "Time for this table in millis:{0}", String.valueOf(t2 - t1));
            }
            catch(Exception e){
                e.printStackTrace();
                updateColumn(entry, 0L);

            }
        }
    }
    
    /**
     * Builds the fixed list of 47 table.column names in the order clean processes them; the
     * completion test in updateColumn compares against this count.
     */
    private void getEscapeList(){
        escapeList = new ArrayList();
        //List of tables and their columnnames to be processed with ANTISAMY
        escapeList.add("ChangeToClosureCode.COMMENTS");
        escapeList.add("ChangeTplt_Desc.DESCRIPTION");
        escapeList.add("ChangeToDescription.FULL_DESCRIPTION");
        escapeList.add("ChangeDetails.DESCRIPTION");
        escapeList.add("ChangeResolution.BACKOUTPLAN");
        escapeList.add("ChangeResolution.CHECKLIST");
        escapeList.add("ChangeResolution.IMPACTDESC");
        escapeList.add("ChangeResolution.RESOLUTION");
        escapeList.add("ChangeResolution.REVIEW");
        escapeList.add("ChangeResolution.ROLLOUTPLAN");
        escapeList.add("ChangeHistoryDiff.PREV_VALUE");
        escapeList.add("ChangeHistoryDiff.CURRENT_VALUE");
        escapeList.add("Problem.DESCRIPTION");
        escapeList.add("ProblemToDescription.FULL_DESCRIPTION");
        escapeList.add("ProblemResolution.ROOTCAUSE");
        escapeList.add("ProblemResolution.SYMPTOMS");
        escapeList.add("ProblemResolution.IMPACTDESC");
        escapeList.add("ProblemResolution.WORKAROUND");
        escapeList.add("ProblemResolution.RESOLUTION");
        escapeList.add("ProblemHistoryDiff.PREV_VALUE");
        escapeList.add("ProblemHistoryDiff.CURRENT_VALUE");
        escapeList.add("RequestTemplate_Fields.DESCRIPTION");
        escapeList.add("RequestTemplate_Fields.RESOLUTION");
        escapeList.add("WorkOrder.DESCRIPTION");
        escapeList.add("ConversationDescription.DESCRIPTION");
        escapeList.add("WorkOrderToDescription.FULLDESCRIPTION");
        escapeList.add("WorkOrderHistoryDiff.PREV_VALUE");
        escapeList.add("WorkOrderHistoryDiff.CURRENT_VALUE");
        escapeList.add("RequestResolution.RESOLUTION");
        escapeList.add("SWorkOrder.DESCRIPTION");
        escapeList.add("Notification.NOTIFICATIONDESCRIPTION");
        escapeList.add("NotificationContent.CONTENT");
        escapeList.add("Notification.MESSAGEID");
        escapeList.add("Announcement.MESSAGE");
        escapeList.add("ResolutionTemplate.DESCRIPTION");
        escapeList.add("Solution.DESCRIPTION");
        escapeList.add("ComponentDefinition.COMMENTS");
        // For the project modules
        escapeList.add("ProjectHistoryDiff.PREV_VALUE");
        escapeList.add("ProjectHistoryDiff.CURRENT_VALUE");
        escapeList.add("ProjectDescription.DESCRIPTION");
        escapeList.add("MileStoneDescription.DESCRIPTION");
        escapeList.add("TaskDescription.DESCRIPTION");
        escapeList.add("TaskComments.COMMENT");
        escapeList.add("ProjectComments.COMMENT");
        escapeList.add("MileStoneComments.COMMENT");
        escapeList.add("ChargesTable.DESCRIPTION");
        escapeList.add("Notes.NOTESTEXT");
    }
    
    /**
     * Queries GlobalConfig rows filtered on CATEGORY by the given table.column and returns true
     * only when the first row's PARAMETER is "true", ignoring case. With no row, next() throws
     * NoSuchElementException, which is logged and rethrown for clean to interpret.
     */
    private Boolean checkColumn(String column) throws Exception{
        Boolean isComplete = false;
        Row row=null;
        Iterator i=null;
        DataObject globalConfigDO = null;
        String tableName = "GlobalConfig";
        String parameterColumn = "PARAMETER";
        String category = "CATEGORY";
        
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "GLOBALCONFIGID"));
        sq.addSelectColumn(Column.getColumn(tableName, category));
        sq.addSelectColumn(Column.getColumn(tableName, parameterColumn));
        sq.setCriteria(new Criteria(Column.getColumn(tableName, category),column,2, false));

        try {
            globalConfigDO = DataAccessUtil.getInstance().get(sq);
            i = globalConfigDO.getRows(tableName);
                    } catch (Exception e) {
                        e.printStackTrace();
            }
    try{
        row = (Row) i.next();
 }
catch(Exception e){
     logger.log(Level.FINE, "No such element exception found at checkColumn");
                    throw e;
                   
}
                    String parameter = (String)row.get(parameterColumn);
                    if("true".equalsIgnoreCase(parameter)){
                        isComplete = true;
                    }
                    else{
                        isComplete = false;
                    }
        return isComplete;
    }
    
    /**
     * Reads every GlobalConfig row, stores max as PARAMVALUE on the first row whose CATEGORY
     * equals column, and sets PARAMETER to true when max is 0. It then counts the listed columns
     * marked true.
     */
    private void updateColumn(String column,long max) throws Exception{
        Iterator iterator=null;
        Row row=null;
        int count = 0;
        String temp = null;
        DataObject globalConfigDO = null;
        String tableName = "GlobalConfig";
        String isCompleted = "PARAMETER";
        String columnName = "CATEGORY";
        String maxSize = "PARAMVALUE";
        String description = "DESCRIPTION";
        
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "GLOBALCONFIGID"));
        sq.addSelectColumn(Column.getColumn(tableName, columnName));
        sq.addSelectColumn(Column.getColumn(tableName, isCompleted));
        sq.addSelectColumn(Column.getColumn(tableName, maxSize));
        sq.addSelectColumn(Column.getColumn(tableName, description));
        
        try {
            globalConfigDO = DataAccessUtil.getInstance().get(sq);
            iterator = globalConfigDO.getRows(tableName);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in data Access");
        }
            // If no row's CATEGORY equals column, nothing changes, but the save and the completion
            // count below still run.
            while(iterator.hasNext()){           
                    row = (Row) iterator.next();
                    temp = (String)row.get(columnName);
                    if(!temp.equals(column)){
                        continue;
                    }
                    row.set(maxSize, String.valueOf(max));
                    if(max == 0){
                        row.set(isCompleted, "true");
                    }                 
                    globalConfigDO.updateRow(row);
                    break;
            }
                try {
                    DataAccessUtil.getInstance().update(globalConfigDO);
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while updating dataobject");
                    e.printStackTrace();
                }
        // Check for task completion
                try {
                    // The count reuses the DataObject just saved and includes only rows whose
                    // CATEGORY is in escapeList and whose PARAMETER is true.
                    iterator = globalConfigDO.getRows(tableName);
                    while (iterator.hasNext()) {
                        row = (Row) iterator.next();
                        String checkPresent = (String)row.get(columnName);
                        if(escapeList.contains(checkPresent)) {
                            String countComplete = (String)row.get(isCompleted);
                            if("true".equalsIgnoreCase(countComplete)) {
                                count++;
                            }
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
                    // 47 is the size of escapeList, so the schedule is suspended and the Antisamy
                    // flag set once every listed column is done; updateAntisamyParameter then
                    // deletes these progress rows.
                    if(count==47){
                        AdminUtil.getInstance().suspendTask("AntisamyTemplate");
                        logger.log(Level.INFO, "Antisamy Schedule suspended");
                        updateAntisamyParameter();
                    }
            
        
    }
    
    /**
     * Returns the PARAMVALUE of the first GlobalConfig row whose CATEGORY equals column, parsed as
     * a long, or 0 when no row matches. A non-numeric value throws NumberFormatException to the
     * caller.
     */
    public long getCount(String column){
        DataObject globalConfigDO = null;
        Iterator iterator = null;
        long count=0;
        String tableName = "GlobalConfig";
        String isCompleted = "PARAMETER";
        String columnName = "CATEGORY";
        String maxSize = "PARAMVALUE";

        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "GLOBALCONFIGID"));
        sq.addSelectColumn(Column.getColumn(tableName, columnName));
        sq.addSelectColumn(Column.getColumn(tableName, isCompleted));
        sq.addSelectColumn(Column.getColumn(tableName, maxSize));
        
        try{
            globalConfigDO = DataAccessUtil.getInstance().get(sq);
            iterator = globalConfigDO.getRows(tableName);
        }catch(Exception e){
            logger.log(Level.INFO, "Exception in data Access");
        }
            while(iterator.hasNext()){           
                    Row row = (Row) iterator.next();
                    String temp = (String)row.get(columnName);
                    if(temp.equals(column)){
                        count = Long.valueOf((String)row.get(maxSize));
                        break;
                    }
            }return count;
    }

    /**
     * Sets PARAMVALUE to true on each GlobalConfig row with CATEGORY Antisamy, saves it, and calls
     * deleteEntries after each such save. Failures are printed and do not stop the loop.
     */
    private void updateAntisamyParameter() {
        Iterator iterator = null;
        Row row = null;
        DataObject globalConfigDO = null;
        String tableName = "GlobalConfig";
        String columnName = "CATEGORY";
        String paramValue = "PARAMVALUE";

        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "GLOBALCONFIGID"));
        sq.addSelectColumn(Column.getColumn(tableName, columnName));
        sq.addSelectColumn(Column.getColumn(tableName, paramValue));

        try {
            globalConfigDO = DataAccessUtil.getInstance().get(sq);
            iterator = globalConfigDO.getRows(tableName);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in data Access");
                e.printStackTrace();
        }
        while (iterator.hasNext()) {
            row = (Row) iterator.next();
            String temp = (String) row.get(columnName);
            if (temp.equals("Antisamy")) {
                row.set(paramValue, "true");
                try {
                    globalConfigDO.updateRow(row);
                    DataAccessUtil.getInstance().update(globalConfigDO);
                    deleteEntries();
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while updating dataobject");
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Selects all GlobalConfig columns, removes through the row iterator every row whose CATEGORY
     * is in escapeList, and passes the DataObject to update. Afterwards checkColumn finds no row
     * for the probe entry, so later runs stop at the probe and suspend the schedule again.
     */
    private void deleteEntries() {
        Row row = null;
        Iterator i = null;
         String tableName="GlobalConfig";
         String categoryName="CATEGORY";
        try {
             //To select all columns
                SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(tableName));
                sq.addSelectColumn(Column.getColumn(tableName, "*"));
                DataObject Dobj = DataAccessUtil.getInstance().get(sq);
                i = Dobj.getRows(tableName);
                     while (i.hasNext()) {
                         row = (Row) i.next();
                         String category=(String)row.get(categoryName);
                         if(escapeList.contains(category)) {
                        i.remove();
                }
            }
                     
                     DataAccessUtil.getInstance().update(Dobj);
                     logger.log(Level.FINE, "The antisamy entries in the globalconfig are deleted as antisamy processing is completed");
                 } catch (Exception e){
                e.printStackTrace();
            }
        
        
    }
}
