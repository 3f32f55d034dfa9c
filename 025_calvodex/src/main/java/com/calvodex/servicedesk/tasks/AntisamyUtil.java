/*
 * Cleans stored HTML in a fixed set of service desk columns with the OWASP AntiSamy library,
 * resuming across scheduled runs. Progress lives in GlobalConfig tracking rows matched by the
 * DESCRIPTION "Antisamy table". In each one, CATEGORY holds a "Table.Column" entry, PARAMVALUE
 * holds the primary-key point still to process, and PARAMETER holds whether the entry is finished.
 * clean reads the unfinished entries and walks each table downward from its stored point in
 * primary-key windows of 25. It scans and writes back each value, then records the new point after
 * every window through updateColumn. When no listed entry is unfinished, or no tracking rows
 * exist, the "AntisamyTemplate" task is suspended and the "Antisamy" setting is set to true.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.tools.TableDataCount;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.CleanResults;
import org.owasp.validator.html.Policy;
import org.owasp.validator.html.PolicyException;
import org.owasp.validator.html.ScanException;

/**
 * Shared holder of the per-run escape list and column counter; the policy and scanner are static,
 * so every instance uses the same ones.
 */
public class AntisamyUtil {

    /**
     * Filled by getEscapeList; updateColumn counts only tracking rows whose CATEGORY is in this
     * list when it decides whether all work is done. It is null until clean runs.
     */
    private ArrayList escapeList;
    private final Logger logger = Logger.getLogger(AntisamyUtil.class.getName());
    private static AntisamyUtil antisamyUtilObj = null;
    /**
     * Incremented once per entry fetched by getFilterColumns and only logged; nothing resets it
     * between calls on the shared instance.
     */
    int totalColumns = 0;
    
    /**
     * Width of each primary-key window. With a stored point of 60, clean processes the windows
     * 35–60, 10–35 and 0–10.
     */
    final int interval = 25;
    private static Policy policy = null;
    private static AntiSamy as = null;

    static {
        // Loads the policy once, when the class loads, from conf under the server root. On any
        // failure both fields stay null, and clean then returns early with a SEVERE log.
        try {
            String policyFileLocation = SDDataManager.getInstance().getRootDir()+"conf"+File.separator+"antisamy-sdp-policy.xml";
            policy = Policy.getInstance(policyFileLocation);
            as =   new AntiSamy();
        } catch( Exception e ) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Private, so instances come only from getInstance.
     */
    private AntisamyUtil() throws Exception
    {
         
    }
    /**
     * Creates the instance on the first call and returns that same object afterwards, so
     * escapeList and totalColumns carry over between calls.
     */
    public static AntisamyUtil getInstance() throws Exception
    {
        if(antisamyUtilObj == null)
        {
            antisamyUtilObj = new AntisamyUtil();
            
        }
        return antisamyUtilObj;
    }
    
    
    
    /**
     * Entry point of a run. It returns at once if the policy failed to load. Otherwise it rebuilds
     * escapeList and counts table rows, then either processes the unfinished entries or, when no
     * tracking rows exist, suspends the task.
     */
    public void clean() throws Exception {
        if (as == null || policy == null) {
            logger.log(Level.SEVERE, "Antisamy policy is not loaded, cleaning skipped"); // No I18N
            return;
        }
        // Must run before any updateColumn call, because updateColumn reads escapeList to count
        // unfinished entries.
        getEscapeList();
        String rowValue = null;
        TableDefinition basetTableObj = null;
        //Total Configuration tasks before executing antisamy
        TableDataCount tableCountObj = new TableDataCount();
        // Fills the per-table row counts; the count read from it below is only logged.
        tableCountObj.process();
        // check whether last migrated data remains or not
        if (checkMigrated()) {

            logger.log(Level.FINE, "Check for migrated build is true");
            //fetching tables and columns need to be filtered
            ArrayList antisamyColumns = getFilterColumns();
            // Each entry is processed on its own; a failure inside one is caught at the bottom of
            // the loop and does not stop the others.
            for (int j = 0; j < antisamyColumns.size(); j++) {
                String entry = (String) antisamyColumns.get(j);
                try {
                    // Entries have the form "Table.Column"; an entry without a dot makes temp[1]
                    // throw, and the outer catch then marks that entry finished.
                    String temp[] = entry.split("\\.");
                    String tableName = temp[0];
                    String columnName = temp[1];
                    try {
                        basetTableObj = MetaDataUtil.getTableDefinitionByName(tableName);
                    } catch (MetaDataException ex) {
                        logger.log(Level.SEVERE, "Error while MetaDataUtil.getTableDefinitionByName when processing table {0}", tableName);
                        throw ex;
                    }
                    // The first primary-key column is the window key; the criteria below compare
                    // it with long values.
                    String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
                    logger.log(Level.FINE, "TableName: {0}", tableName);
                    logger.log(Level.FINE, "ColumnName: {0}", columnName);
                    logger.log(Level.FINE, "PrimaryKeyColumn: {0}", pkColumnName);
                    Integer count = (Integer) tableCountObj.getTableCountMap().get(tableName);
                    logger.log(Level.FINE, "Total Records {0}", count);  // No I18N        
                    // Resume point stored in PARAMVALUE for this entry; it is 0 when no tracking
                    // row matches.
                    long total = getCount(entry);
                    boolean flag = true;
                    Long max = 0l;
                    // The first window ends at the stored point, or at 25 when the point is
                    // smaller. For a stored point of 10, max becomes 25 and min 0, so one window
                    // covers all remaining keys.
                    max = total > interval ? total : interval;
                    // Nothing left to do: store 0, which marks the entry finished, and skip the
                    // loop.
                    if (total == 0) {
                        flag = false;
                        updateColumn(entry, 0);
                    }
                    
                    long t1 = System.currentTimeMillis();
                    while (flag) {
                        Long min = 0l;
                        // The window start is floored at 0: for max 60, min is 35; for max 10, min
                        // is 0.
                        min = (max - interval) >= 0 ? (max - interval) : 0;
                        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(tableName));
                        sq.addSelectColumn(Column.getColumn(tableName, pkColumnName));
                        sq.addSelectColumn(Column.getColumn(tableName, columnName));
                        // Limits each query to keys between min and max, so a batch holds about
                        // one window of rows.
                        sq.setCriteria(new Criteria(Column.getColumn(tableName, pkColumnName), max, 6).and(new Criteria(Column.getColumn(tableName, pkColumnName), min, 5)));   // No I18N
                        // The history diff tables also need COLUMNNAME, so the loop below can keep
                        // only rows that record a change to a text field.
                        if(tableName.equalsIgnoreCase("WorkOrderHistoryDiff") || tableName.equalsIgnoreCase("ProjectHistoryDiff") || tableName.equalsIgnoreCase("TaskDetailsHistoryDiff") || tableName.equalsIgnoreCase("Arc_TaskDetailsHistoryDiff")){
                        	sq.addSelectColumn(Column.getColumn(tableName, "COLUMNNAME"));
                        }
                        DataObject mainDO = DataAccessUtil.getInstance().get(sq);
                        Iterator i = mainDO.getRows(tableName);
                        while (i.hasNext())
                        {
                            Row row = (Row) i.next();
                            String content = (String) row.get(columnName);
                            // For WorkOrderHistoryDiff, only rows whose COLUMNNAME contains
                            // DESCRIPTION, NOTE or RESOLUTION are cleaned; other rows are left as
                            // stored.
                            if(tableName.equalsIgnoreCase("WorkOrderHistoryDiff"))
                            {
                            	rowValue = (String)row.get("COLUMNNAME");
                            	if(!(rowValue.contains("DESCRIPTION") || rowValue.contains("NOTE") || rowValue.contains("RESOLUTION")))
                            	{
                            		continue;
                            	}
                            	
                            }
                            // The other three history tables keep only rows whose COLUMNNAME
                            // contains "Comments".
                            if(tableName.equalsIgnoreCase("ProjectHistoryDiff") || tableName.equalsIgnoreCase("TaskDetailsHistoryDiff") || tableName.equalsIgnoreCase("Arc_TaskDetailsHistoryDiff"))
    						{
    							rowValue = (String)row.get("COLUMNNAME");
                            	if(!(rowValue.contains("Comments")))
                            	{
                            		continue;
                            	}
    						}
                            // Comment tables are escaped first, so their text reaches AntiSamy as
                            // escaped plain text with <br /> line breaks.
                            content = specialHandlings(tableName, content);
                            CleanResults cr = null;
                            String cleanContent = null;
                            try
                            {
                                // Scans with the shared policy; a policy or scan error skips this
                                // row and leaves it unchanged.
                                cr = as.scan((String)content,policy,1);
                            }catch(PolicyException pe )
                            {
                                logger.log(Level.INFO, "Problem reading the policy file");
                                continue;
                            } catch (ScanException se) {
                                logger.log(Level.INFO, "Problem while scanning the xml");
                                continue;
                            }
                            // An NPE from getCleanHTML leaves cleanContent null, and the check
                            // below then skips the row.
                            try{
                                cleanContent = cr.getCleanHTML();
                            }catch(java.lang.NullPointerException ne)
                            {
                                logger.log(Level.INFO, "NullPointer exception while processing with antisamy {0}", entry);                               
                            }                            
                            if (cleanContent == null) {
                                continue;
                            }
                            // Only rows that were scanned are marked updated, so the update below
                            // writes just those rows.
                            row.set(columnName, cleanContent);
                            mainDO.updateRow(row);                         
                        }
                        // Persists this window's changes before progress is recorded; if it
                        // throws, the outer catch marks the whole entry finished.
                        ResourcesUtil.getInstance().update(mainDO);
                        // Moves down one window and stores the new point, so a later run resumes
                        // here. Example: 60 → 35 → 10 → 0.
                        max = min;
                        updateColumn(entry, max);
                        // Storing 0 in updateColumn has already marked the entry finished; this
                        // ends the loop.
                        if (max <= 0) {
                            flag = false;
                        }
                    } // end of while loop
                    long t2 = System.currentTimeMillis();
                    logger.log(Level.FINE, "Time for this table in millis:{0}", String.valueOf(t2-t1)); // No I18N

                } catch (Exception e) {
                	// Any failure for this entry is printed and the entry is stored as 0, which
                	// marks it finished, so later runs do not retry it.
                	e.printStackTrace();
                    // in case of failure make that column as zero and continue with rest of columns
                    updateColumn(entry, 0);
                }
            }// end of for loop
        }// end of if
        else {
            // No tracking rows exist: the scheduled task is suspended and the Antisamy setting is
            // set to true.
            AdminUtil.getInstance().suspendTask("AntisamyTemplate"); // No I18N
            logger.log(Level.FINE, "Antisamy Schedule suspended due to no migration work"); // No I18N
            //update 'PARAMVALUE' as "true"
            updateAntisamyParameter();
        }
        
    }
    
    
    /**
     * Escapes plain-text comments into HTML. The step order matters: "<br />" becomes a newline so
     * it survives escaping, and "&" is escaped before "<" and ">" so the new entities are not
     * escaped twice. Newlines then become "<br />" again. For example, "a<br />b & <c>" gives
     * "a<br />b &amp; &lt;c&gt;". The table names are matched case-sensitively.
     */
    private String specialHandlings(String tableName, String content) {
        List tableNames = Arrays.asList(new String[]{"Comments", "ProjectHistoryDiff", "TaskDetailsHistoryDiff", "Arc_TaskDetailsHistoryDiff","Arc_TaskComments"});  // No I18N
        if (tableNames.contains(tableName) && content != null) {
            // replaceAll takes a regex, but these patterns and replacements contain no regex or
            // group characters, so each acts as a literal replacement.
            content = content.replaceAll("<br />", "\n");   // No I18N
            content = content.replaceAll("&", "&amp;");     // No I18N
            content = content.replaceAll("<", "&lt;");      // No I18N
            content = content.replaceAll(">", "&gt;");      // No I18N
            content = content.replaceAll("(\r\n|\n)", "<br />");  // No I18N
        }
        return content;
    }
    
    /**
     * Replaces escapeList with a new list of the "Table.Column" entries whose tracking rows count
     * toward completion. Repeated entries have no effect, since the list is only queried with
     * contains.
     */
    private void getEscapeList()
    {
        escapeList = new ArrayList<String>();
        String col = "ChangeToClosureCode.COMMENTS";  
        escapeList.add(col);
        col = "ChangeTplt_Desc.DESCRIPTION"; 
        escapeList.add(col);
        col = "ChangeToDescription.FULL_DESCRIPTION";  
        escapeList.add(col);
        col = "ChangeDetails.DESCRIPTION";  
        escapeList.add(col);
        col = "ChangeDescriptiveField.CONTENT";
        escapeList.add(col);
        col = "ChangeHistoryDiff.PREV_VALUE"; 
        escapeList.add(col);
        col = "ChangeHistoryDiff.CURRENT_VALUE"; 
        escapeList.add(col); 
        col = "ReleaseToDescription.FULL_DESCRIPTION";
        escapeList.add(col);
        col = "ReleaseDetails.DESCRIPTION";
        escapeList.add(col);
        col = "ReleaseDescriptiveField.CONTENT";
        escapeList.add(col);
        col = "ReleaseNotes.NOTESTEXT"; 
        escapeList.add(col);
        col = "ReleaseHistoryDiff.PREV_VALUE";
        escapeList.add(col); 
        col = "ReleaseHistoryDiff.CURRENT_VALUE";
        escapeList.add(col); 
        col = "ReleaseNotificationToDesc.DESCRIPTION";
        escapeList.add(col);
        col = "Problem.DESCRIPTION";
        escapeList.add(col); 
        col = "ProblemToDescription.FULL_DESCRIPTION";
        escapeList.add(col);
        col = "RootCause.ROOTCAUSE";
        escapeList.add(col);
        col = "Symptom.SYMPTOM"; 
        escapeList.add(col);
        col = "ImpactDetail.IMPACT";
        escapeList.add(col); 
        col = "ProblemResolution.WORKAROUND";
        escapeList.add(col);
        col = "ProblemResolution.RESOLUTION"; 
        escapeList.add(col);
        col = "ProblemHistoryDiff.PREV_VALUE"; 
        escapeList.add(col);
        col = "ProblemHistoryDiff.CURRENT_VALUE";
        escapeList.add(col); 
        col = "RequestTemplate_Fields.DESCRIPTION";
        escapeList.add(col);  
        col = "RequestTemplate_Fields.RESOLUTION";
        escapeList.add(col); 
        col = "WorkOrder.DESCRIPTION";
        escapeList.add(col);  
        col = "ConversationDescription.DESCRIPTION";
        escapeList.add(col);
        col = "WorkOrderToDescription.FULLDESCRIPTION";
        escapeList.add(col);
        col = "WorkOrderHistoryDiff.PREV_VALUE";
        escapeList.add(col);
        col = "WorkOrderHistoryDiff.CURRENT_VALUE"; 
        escapeList.add(col);
        col = "RequestResolution.RESOLUTION";
        escapeList.add(col);  
        col = "SWorkOrder.DESCRIPTION";
        escapeList.add(col);
        col = "NotificationContent.CONTENT"; 
        escapeList.add(col);
        col = "Notification.MESSAGEID"; 
        escapeList.add(col);
        col = "Announcement.MESSAGE";
        escapeList.add(col);
        col = "ResolutionTemplate.DESCRIPTION"; 
        escapeList.add(col);
        col = "Solution.DESCRIPTION";
        escapeList.add(col);
        col = "ComponentDefinition.COMMENTS"; 
        escapeList.add(col);
        col = "ProjectHistoryDiff.PREV_VALUE";
        escapeList.add(col); 
        col = "ProjectHistoryDiff.CURRENT_VALUE";
        escapeList.add(col); 
        col = "ProjectDescription.DESCRIPTION";
        escapeList.add(col);  
        col = "MileStoneDescription.DESCRIPTION"; 
        escapeList.add(col);
        col = "TaskDescription.DESCRIPTION";
        escapeList.add(col); 
        col = "ChargesTable.DESCRIPTION";  
        escapeList.add(col);  
        col = "Notes.NOTESTEXT";
        escapeList.add(col);  
        col = "NotificationToDesc.DESCRIPTION";
        escapeList.add(col);  
        col = "Comments.COMMENT";
        escapeList.add(col);  
        col = "Arc_TaskComments.COMMENT";
        escapeList.add(col);   
        col = "ProjectHistoryDiff.PREV_VALUE";
        escapeList.add(col);
        col = "ProjectHistoryDiff.CURRENT_VALUE";
        escapeList.add(col);
        col = "TaskDetailsHistoryDiff.PREV_VALUE"; 
        escapeList.add(col);
        col = "TaskDetailsHistoryDiff.CURRENT_VALUE"; 
        escapeList.add(col);
        col = "Arc_TaskDetailsHistoryDiff.PREV_VALUE"; 
        escapeList.add(col);
        col = "Arc_TaskDetailsHistoryDiff.CURRENT_VALUE"; 
        escapeList.add(col);
      
       
    }
    
    
    
    
    /**
     * Returns true only when the first GlobalConfig row matched by the CATEGORY criteria has
     * PARAMETER "true", ignoring case. With no matching row, next throws and the exception is
     * rethrown after a FINE log. A failed query takes the same path, since i is then still null.
     */
    private Boolean checkColumn(String column) throws Exception
    {
        Boolean isComplete = false;
        Row row = null;
        Iterator i = null;
        String tableName = "GlobalConfig";                                                      // No I18N
        String parameterColumn = "PARAMETER";                                                   // No I18N
        String category = "CATEGORY";                                                        // No I18N
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "GLOBALCONFIGID"));   // No I18N
        sq.addSelectColumn(Column.getColumn(tableName, category));       // No I18N
        sq.addSelectColumn(Column.getColumn(tableName, parameterColumn));       // No I18N
        sq.setCriteria(new Criteria(Column.getColumn(tableName, category), column, 2, false));
        try {
            DataObject globalConfigDO = DataAccessUtil.getInstance().get(sq);
            i = globalConfigDO.getRows(tableName);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        try{
            row = (Row)i.next();
        }catch(Exception e )
        {
             logger.log(Level.FINE, "No such element exception found at checkColumn");
             throw e;
        }
        String parameter = (String) row.get(parameterColumn);
        if ("true".equalsIgnoreCase(parameter)) {
            isComplete = true;
        } else {
            isComplete = false;
        }
        return isComplete;
    }
    
    /**
     * Stores max as the progress value of the first row whose CATEGORY equals the column, and
     * marks it finished when max is 0. When no listed row remains unfinished, the task is
     * suspended and all tracking rows are deleted.
     */
    private void updateColumn(String column, long max) throws Exception {
        Iterator iterator = null;
        Row row = null;
        int count = 0;
        String temp = null;
        DataObject globalConfigDO = null;
        String tableName = "GlobalConfig";  // No I18N
        String isCompleted = "PARAMETER"; // No I18N
        String columnName = "CATEGORY";      // No I18N
        String maxSize = "PARAMVALUE";    // No I18N
        String description = "DESCRIPTION";    // No I18N
        // No criteria are set, so every GlobalConfig row is read, and both the update and the
        // completion count below see the whole table.
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "GLOBALCONFIGID"));
        sq.addSelectColumn(Column.getColumn(tableName, columnName));
        sq.addSelectColumn(Column.getColumn(tableName, isCompleted));  // No I18N
        sq.addSelectColumn(Column.getColumn(tableName, maxSize));  // No I18N
        sq.addSelectColumn(Column.getColumn(tableName, description));  // No I18N
        try {
            globalConfigDO = DataAccessUtil.getInstance().get(sq);
            iterator = globalConfigDO.getRows(tableName);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in data Access");
        }
        while (iterator.hasNext()) {
            row = (Row) iterator.next();
            temp = (String) row.get(columnName);
            // Only the first row whose CATEGORY equals the entry is changed.
            if (temp.equals(column)) {
                // PARAMVALUE is stored as text; getCount parses it back with Long.valueOf.
                row.set(maxSize, String.valueOf(max));
                // Only 0 marks completion; a positive point keeps the entry open for the next
                // window or run.
                if (max == 0) {
                    row.set(isCompleted, "true");  // No I18N
                }
                globalConfigDO.updateRow(row);
                break;
            }
        }
        // A failed write is only logged; the count below still reads the in-memory rows, which
        // include the change.
        try {
            ResourcesUtil.getInstance().update(globalConfigDO);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while updating dataobject");
            e.printStackTrace();
        }
        try {
            // Counts unfinished rows across every tracking entry in escapeList.
            iterator = globalConfigDO.getRows(tableName);
            while (iterator.hasNext()) {
                row = (Row) iterator.next();
                String checkPresent = (String) row.get(columnName);
                // Rows whose CATEGORY is not in escapeList are ignored, so such a row never holds
                // back completion.
                if (escapeList.contains(checkPresent) ) {
                    String countComplete = (String) row.get(isCompleted);
                    if (!"true".equalsIgnoreCase(countComplete)) {
                        count++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This check runs after every progress update, so the last listed entry to reach 0
        // triggers suspension, sets Antisamy and deletes all tracking rows.
        if (count == 0) {
            AdminUtil.getInstance().suspendTask("AntisamyTemplate"); // No I18N
            logger.log(Level.INFO, "Antisamy Schedule suspended is because all columns are processed"); // No I18N
            //update 'PARAMVALUE' as "true"
            updateAntisamyParameter();
            deleteEntries();
        }
    }

    /**
     * Reads the stored resume point: the PARAMVALUE of the first row whose CATEGORY equals column,
     * parsed as a long. It returns 0 when no row matches; a non-numeric value throws
     * NumberFormatException, which clean's per-entry catch handles.
     */
    public long getCount(String column) {
        long count = 0;
        String tableName = "GlobalConfig";  //No I18N
        String isCompleted = "PARAMETER";   //No I18N
        String columnName = "CATEGORY";        //No I18N
        String maxSize = "PARAMVALUE";      //No I18N
        String temp = null;
        DataObject globalConfigDO = null;
        Iterator iterator = null;
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "GLOBALCONFIGID"));
        sq.addSelectColumn(Column.getColumn(tableName, columnName));
        sq.addSelectColumn(Column.getColumn(tableName, isCompleted));
        sq.addSelectColumn(Column.getColumn(tableName, maxSize));
        try {
            globalConfigDO = DataAccessUtil.getInstance().get(sq);
            iterator = globalConfigDO.getRows(tableName);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in data Access");
        }
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            temp = (String) row.get(columnName);
            if (temp.equals(column)) {
                count = Long.valueOf((String) row.get(maxSize));
                break;
            }
        }
        return count;
    }
    
    // If the process of migration completed successfully, update the "PARAMVALUE" as "true" for the category "Antisamy" in "GlobalConfig" table
    private void updateAntisamyParameter(){
        // Sets PARAMVALUE to "true" on every row matched by the CATEGORY criteria for "Antisamy";
        // errors are only printed.
        UpdateQueryImpl antisamyParameterUpdateQuery = new UpdateQueryImpl("GlobalConfig");
        antisamyParameterUpdateQuery.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Antisamy", 2, false));        //No I18N
        antisamyParameterUpdateQuery.setUpdateColumn("PARAMVALUE", "true");        //No I18N
        try {
            ResourcesUtil.getInstance().update(antisamyParameterUpdateQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
    
    }
    /**
     * Removes every GlobalConfig row matched by the "Antisamy table" DESCRIPTION criteria, the
     * same criteria checkMigrated and getFilterColumns use. Once it succeeds, the next clean takes
     * the suspend branch; errors are only printed.
     */
    private void deleteEntries()
    {
        try {
            Criteria deleteCriteria = new Criteria(Column.getColumn("GlobalConfig", "DESCRIPTION"), "Antisamy table", 2, false);    // No I18N
            ResourcesUtil.getInstance().delete(deleteCriteria);
            logger.log(Level.FINE, "The antisamy entries in the globalconfig are deleted as antisamy processing is completed"); // No I18N
        } catch (Exception e) {
            e.printStackTrace();
        }
    
    }

    /**
     * True when at least one tracking row exists. A query failure is rethrown, so it does not
     * make clean suspend the task.
     */
    private boolean checkMigrated() throws Exception {

        String tableName = "GlobalConfig";      //No I18N
        String descriptionColumn = "DESCRIPTION";       //No I18N
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "GLOBALCONFIGID"));
        sq.addSelectColumn(Column.getColumn(tableName, descriptionColumn));
        sq.setCriteria(new Criteria(Column.getColumn(tableName, descriptionColumn), "Antisamy table", 2, false));       // No I18n
        try {
            DataObject globalConfigDO = DataAccessUtil.getInstance().get(sq);

            if (globalConfigDO.containsTable(tableName)) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns "Table.Column" entries that are not yet finished. Each one also adds to
     * totalColumns.
     */
    private ArrayList getFilterColumns() {
        // Rebuilds the list when it already exists; clean has just built it before calling here.
        if (escapeList != null) {
            getEscapeList();
        }

        ArrayList antisamyColumns = new ArrayList();

        String globalConfigTable = "GlobalConfig";      //No I18N
        String descriptionColumn = "DESCRIPTION";       //No I18N
        String categoryColumn = "CATEGORY";
        String parameterColumn = "PARAMETER";

        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(globalConfigTable));
        sq.addSelectColumn(Column.getColumn(globalConfigTable, "GLOBALCONFIGID"));      // No I18N
        sq.addSelectColumn(Column.getColumn(globalConfigTable, descriptionColumn));        // No I18N
        sq.addSelectColumn(Column.getColumn(globalConfigTable, categoryColumn));            // No I18N
        // A row must match both criteria: the tracking DESCRIPTION and PARAMETER "false".
        // updateColumn sets PARAMETER to "true" on completion, so finished entries drop out while
        // partly processed ones come back with their stored point.
        sq.setCriteria(new Criteria(Column.getColumn(globalConfigTable, descriptionColumn), "Antisamy table", 2, false)       // No I18N
                .and(new Criteria(Column.getColumn(globalConfigTable, parameterColumn), "false", 2, false)));       // No I18N

        try {
            DataObject globalConfigDO = DataAccessUtil.getInstance().get(sq);
            Iterator iterator = globalConfigDO.getRows(globalConfigTable);
            while (iterator.hasNext()) {

                Row globalConfigRow = (Row) iterator.next();
                // Adds the CATEGORY value, the "Table.Column" entry that clean splits on the dot.
                antisamyColumns.add(globalConfigRow.get(categoryColumn));
                logger.log(Level.INFO, "row added::" + String.valueOf(globalConfigRow.get(categoryColumn)));
                this.totalColumns++;

            }
            logger.log(Level.INFO, "totalColumns::" + this.totalColumns);
        } catch (Exception e) {
            // A failed query is printed and the entries gathered so far are returned, possibly
            // none, so clean then processes nothing in this run.
            e.printStackTrace();
        }


        return antisamyColumns;
    }
}
