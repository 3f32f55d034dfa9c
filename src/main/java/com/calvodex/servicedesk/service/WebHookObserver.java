/*
 * Watches persistence operations and, for the modules it is configured for, writes one row per
 * affected entity ID into the Operations table. The constructor reads conf/WebHookObserver.xml
 * under server.home into lookup maps that tie each table to module entity columns, referred tables
 * and primary tables. publish walks the changed tables of an OperationInfo, resolves entity IDs
 * through these maps, querying a referred table when the changed table only links to it, and hands
 * the IDs to addToDatabase. The maps are filled in loadXml and only read afterwards.
 */
package com.calvodex.servicedesk.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebHookObserver implements Observer {

    private static WebHookObserver observer = null;

    private static final String CLASS_NAME = WebHookObserver.class.getName();
    private static Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Document root of the loaded XML, set as a side effect of getRootElement.
     */
    private Element rootElement = null;
    private HashSet<String> modules = null;
    /**
     * Table name to (module name to entity column); for a table with refer_table the entry is kept
     * under the referred table, not the table itself.
     */
    private HashMap<String, HashMap<String, String>> tableModuleColumnMap = null;
    /**
     * Table that has refer_table to (module name to referred table).
     */
    private HashMap<String, HashMap<String, String>> tableModuleReferMap = null;
    /**
     * Referred table to its referTo_column and referFrom_column, shared across modules; a later
     * definition for the same referred table replaces the earlier one.
     */
    private HashMap<String, HashMap<String, String>> referTableMap = null;
    /**
     * Table marked isPrimary to its module; if several modules mark the same table, the last one
     * read wins.
     */
    private HashMap<String, String> primaryTableModuleMap = null;

    /**
     * modules is stored as given and returned by getModules; the XML is parsed right away, so a
     * missing or malformed file makes construction throw.
     */
    public WebHookObserver(HashSet<String> modules) throws Exception {
        this.modules = modules;
        loadXml();
    }

    /**
     * Registers one Table element of a module in the lookup maps, which must already exist;
     * loadXml creates them before calling this.
     */
    private void addToHashMaps(Element tableElement, String moduleName) {
        String tableName = tableElement.getAttribute("name"),
                entity_column = tableElement.getAttribute("entity_column"),
                refer_table = null,
                referTo_column = null,
                referFrom_column = null;
        if (tableElement.hasAttribute("refer_table")) {
            refer_table = tableElement.getAttribute("refer_table");
            referTo_column = tableElement.getAttribute("referTo_column");
            referFrom_column = tableElement.getAttribute("referFrom_column");
        }
        HashMap<String, String> moduleColumnMap = null;
        HashMap<String, String> moduleReferTableMap = null;
        if (refer_table != null) {       //Amalgamate table
            // The referTo/referFrom columns are stored for each refer table of this amalgamate
            // table.
            moduleReferTableMap = new HashMap<>();
            moduleReferTableMap.put("referTo_column", referTo_column);
            moduleReferTableMap.put("referFrom_column", referFrom_column);
            referTableMap.put(refer_table, moduleReferTableMap);    //<referedTable, <column_name, column_value>>
            if (!tableModuleReferMap.containsKey(tableName)) {
                moduleReferTableMap = new HashMap<String, String>();    // <moduleName, referTable>
            } else {
                moduleReferTableMap = tableModuleReferMap.get(tableName);
            }
            moduleReferTableMap.put(moduleName, refer_table);
            tableModuleReferMap.put(tableName, moduleReferTableMap);        //<AmalgamateTable, <moduleName, referTable>>
            // From here the entity column and isPrimary flag are recorded against the referred
            // table, which is where publish looks them up after switching tables.
            tableName = refer_table;

        }
        if (!tableModuleColumnMap.containsKey(tableName)) {
            moduleColumnMap = new HashMap<>();
        } else {
            moduleColumnMap = tableModuleColumnMap.get(tableName);
        }
        // Only the presence of the attribute is tested, so isPrimary="false" still marks the table
        // as primary.
        if (tableElement.hasAttribute("isPrimary")) {
            primaryTableModuleMap.put(tableName, moduleName);
        }
        moduleColumnMap.put(moduleName, entity_column);
        tableModuleColumnMap.put(tableName, moduleColumnMap);
    }

    private Element getRootElement() throws Exception {
        FileInputStream fileStream = null;
        try {
            // The path is server.home/conf/WebHookObserver.xml; if the property is unset, the
            // StringBuffer constructor throws a NullPointerException.
            StringBuffer path = new StringBuffer(System.getProperty("server.home"));
            path.append(File.separator).append("conf").append(File.separator).append("WebHookObserver.xml");
            fileStream = new FileInputStream(path.toString());
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(fileStream);
            rootElement = document.getDocumentElement();
            return rootElement;
        } finally {
            if (fileStream != null) {
                fileStream.close();
            }
        }
    }

    /**
     * Creates all four maps anew before reading, so calling it again discards earlier mappings.
     * getElementsByTagName searches all descendants, not just direct children.
     */
    private void loadXml() throws Exception {
        Element moduleElement = null, tableElement = null;
        String moduleName = null;
        NodeList tables = null;
        tableModuleColumnMap = new HashMap<>();
        referTableMap = new HashMap<>();    //<referedTable, <column_name, column_value>>
        tableModuleReferMap = new HashMap<>();
        primaryTableModuleMap = new HashMap<>();
        NodeList modules = getRootElement().getElementsByTagName("Module");
        if (modules.getLength() > 0) {
            for (int i = 0; i < modules.getLength(); i++) {
                moduleElement = (Element) modules.item(i);
                moduleName = moduleElement.getAttribute("name");
                tables = moduleElement.getElementsByTagName("Table");
                if (tables.getLength() > 0) {
                    for (int j = 0; j < tables.getLength(); j++) {
                        tableElement = (Element) tables.item(j);
                        addToHashMaps(tableElement, moduleName);
                    }
                }
            }
        }
    }

    @Override
    public HashSet getModules() {
        return modules;
    }

    /**
     * Records the entity IDs touched by one persistence operation. With
     * isModuleCreateDeleteOperation, only the first changed table that is a configured primary
     * table counts, and its IDs are stored with the operation code itself. Otherwise each module
     * in modulesToCheck that maps a changed table is handled at most once per call and stored with
     * code 2. The outer loop ends after the table on which every module has been visited.
     */
    @Override
    public void publish(OperationInfo operationInfo, LinkedHashSet<String> modulesToCheck,
            boolean isModuleCreateDeleteOperation) throws DataAccessException, Exception {
        ArrayList<String> tables = (ArrayList<String>) operationInfo.getOrigTableNames();
        // Without original table names, the distinct tables of the data object's recorded
        // operations are used instead.
        if (tables == null) {
            tables = getTableListForDelete(operationInfo.getDataObject());
        }
        int operation = operationInfo.getOperation();
        String tableName = null,
                entity_column = null;
        boolean isComplete = false;
        Long[] entityIDs = null;
        DataObject dObj = null;
        HashSet<String> modulesVisited = new HashSet<String>();
        for (int i = 0; i < tables.size() && !isComplete; i++) {
            dObj = operationInfo.getDataObject();
            tableName = tables.get(i);
            if (isModuleCreateDeleteOperation) {
                if (primaryTableModuleMap.containsKey(tableName)) {
                    String moduleName = primaryTableModuleMap.get(tableName);
                    entity_column = tableModuleColumnMap.get(tableName).get(moduleName);
                    // For operation code 3 the rows come from the recorded operations rather than
                    // from the data object's current rows.
                    dObj = getDataObjectForDelete(dObj, tableName, operation);
                    entityIDs = getEntityIDs(dObj, tableName, entity_column, null);
                    addToDatabase(moduleName, (long) operation, entityIDs);
                    isComplete = true;
                }
            } else if ((tableModuleColumnMap.containsKey(tableName) || tableModuleReferMap.containsKey(tableName))) {
                String moduleName = null,
                        referTo_column = null,
                        referFrom_column = null;
                SelectQueryImpl sql = null;
                Criteria crit = null;
                Iterator iterator = modulesToCheck.iterator();
                while (iterator.hasNext()) {
                    moduleName = (String) iterator.next();
                    tableName = tables.get(i);
                    // Both are reset for each module because the refer branch below replaces them
                    // with the referred table and a fetched data object.
                    dObj = operationInfo.getDataObject();

                    // A table with a refer mapping is matched only through that mapping, never
                    // through the column map.
                    if (!modulesVisited.contains(moduleName)
                            && (tableModuleReferMap.containsKey(tableName)
                                    ? tableModuleReferMap.get(tableName).containsKey(moduleName)
                                    : tableModuleColumnMap.get(tableName).containsKey(moduleName))) {
                        modulesVisited.add(moduleName);
                        if (modulesVisited.size() == modulesToCheck.size()) {
                            isComplete = true;
                        }
                        entity_column = null;
                        crit = null;
                        if (tableModuleReferMap.containsKey(tableName)) {
                            String newTableName = tableModuleReferMap.get(tableName).get(moduleName);
                            // For code 3 no criteria or query is built, so the referred table's
                            // rows are taken unfiltered from the recorded operations.
                            if (operation != 3) {
                                referTo_column = referTableMap.get(newTableName).get("referTo_column");
                                referFrom_column = referTableMap.get(newTableName).get("referFrom_column");
                                // Example: if the changed rows carry referFrom values 10 and 11,
                                // the referred table is filtered to rows whose referTo column is
                                // 10 or 11; it is fetched from the database only when the data
                                // object does not already hold that table.
                                Long[] fromIDs = getEntityIDs(dObj, tableName, referFrom_column, null);
                                crit = new Criteria(
                                        Column.getColumn(newTableName, referTo_column),
                                        fromIDs, QueryConstants.IN);
                                if (!dObj.containsTable(newTableName)) {
                                    sql = new SelectQueryImpl(Table.getTable(newTableName));
                                    sql.setCriteria(crit);
                                    sql.addSelectColumn(Column.getColumn(newTableName, "*"));
                                    // The fetched data object replaces dObj for this module only;
                                    // the next module starts again from operationInfo.
                                    dObj = DataAccessUtil.getInstance().get(sql);
                                }
                            }
                            tableName = newTableName;
                        }

                        dObj = getDataObjectForDelete(dObj, tableName, operation);
                        entity_column = tableModuleColumnMap.get(tableName).get(moduleName);
                        entityIDs = getEntityIDs(dObj, tableName, entity_column, crit);
                        // Code 2 is recorded here whatever the original operation was.
                        addToDatabase(moduleName, 2L, entityIDs);
                    }
                }
            }
        }
        logger.log(Level.FINE, "dObj in Observer = " + operationInfo.getDataObject());
    }

    /**
     * Collects the entity column of every row of tableName matching crit, where a null crit takes
     * all rows; no rows give an empty array, and a non-Long value in the column fails the cast.
     */
    private Long[] getEntityIDs(DataObject dObj, String tableName, String entity_column, Criteria crit) throws Exception {
        ArrayList<Long> entityIDs = new ArrayList<>();
        Iterator<Row> iterator = dObj.getRows(tableName, crit);
        Row row = null;
        while (iterator.hasNext()) {
            row = iterator.next();
            entityIDs.add((Long) row.get(entity_column));
        }
        return entityIDs.toArray(new Long[entityIDs.size()]);
    }

    /**
     * For operation code 3, builds a new data object holding the ActionInfo rows recorded for
     * tableName, created on the first match. For any other code, or when nothing matches, the
     * given object is returned unchanged.
     */
    private DataObject getDataObjectForDelete(DataObject dObj, String tableName, int operation) throws DataAccessException, Exception {
        DataObject newDO = dObj;
        if (operation == 3) {
            ArrayList<ActionInfo> actionInfoList = (ArrayList<ActionInfo>) dObj.getOperations();   // Fetch all the actionInfo from Persistence
            for (int j = 0; j < actionInfoList.size(); j++) {
                ActionInfo actionInfo = actionInfoList.get(j);
                if (tableName.equals(actionInfo.getValue().getTableName())) {
                    if (newDO == dObj) {
                        newDO = DataAccessUtil.getInstance().constructDataObject();
                    }
                    newDO.addRow(actionInfo.getValue());
                }
            }
        }
        return newDO;
    }

    /**
     * Adds one Operations row per entity ID in a single add call, and each row takes its own
     * current-time stamp. An empty array still leads to an add of an empty data object.
     */
    private void addToDatabase(String moduleName, Long operation, Long[] entityIDs) throws DataAccessException, Exception {
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        for (int i = 0; i < entityIDs.length; i++) {
            Row row = new Row("Operations");
            row.set("MODULE_NAME", moduleName);
            row.set("MODULE_ID", entityIDs[i]);
            row.set("OPERATION", operation);
            row.set("TIME", System.currentTimeMillis());
            dataObject.addRow(row);
        }
        DataAccessUtil.getInstance().add(dataObject);
    }

    /**
     * Looks up the WebHookDefinition row with this name and returns its MODULE_NAME, or null when
     * there is no such row; with several matches the first value is used.
     */
    public String getModuleForWebHook(String webHookName) throws Exception {
        String moduleName = null;
        SelectQueryImpl webHookSelectQuery = new SelectQueryImpl(Table.getTable("WebHookDefinition"));
        webHookSelectQuery.addSelectColumn(Column.getColumn("WebHookDefinition", "*"));
        Criteria criteria = new Criteria(Column.getColumn("WebHookDefinition", "WEBHOOK_NAME"), webHookName, QueryConstants.EQUAL, false);
        webHookSelectQuery.setCriteria(criteria);
        DataObject webHookDO = DataAccessUtil.getInstance().get(webHookSelectQuery);
        if ((webHookDO != null) && webHookDO.containsTable("WebHookDefinition")) {
            moduleName = (String) webHookDO.getFirstValue("WebHookDefinition", "MODULE_NAME");
        }
        return moduleName;
    }

    /**
     * Returns each table named in the recorded operations once, in order of first appearance; the
     * set only guards against duplicates.
     */
    private ArrayList<String> getTableListForDelete(DataObject dObj) throws DataAccessException, Exception {
        HashSet<String> tableSet = new HashSet<>();
        ArrayList<String> tableList = new ArrayList<>();
        ArrayList<ActionInfo> actionInfoList = null;
        ActionInfo actionInfo = null;
        String tableName = null;
        actionInfoList = (ArrayList<ActionInfo>) dObj.getOperations();   // Fetch all the actionInfo from Persistence
        for (int j = 0; j < actionInfoList.size(); j++) {
            actionInfo = actionInfoList.get(j);
            tableName = actionInfo.getValue().getTableName();
            if (!tableSet.contains(tableName)) {
                tableSet.add(tableName);
                tableList.add(tableName);
            }
        }
        return tableList;
    }
}
