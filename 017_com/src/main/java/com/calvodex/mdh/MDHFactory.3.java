package com.calvodex.mdh;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MDHFactory {

    private static Logger out = Logger.getLogger(MDHFactory.class.getName());

    private String separator = File.separator;

    private String confFilePath = serverHome+separator+"conf";

    /**
     * Maps each per-helpdesk table name to its module. Insertion order follows creation order.
     */
    private LinkedHashMap<String, String> dynamicTableList = null;

    private ArrayList<String> modules = new ArrayList();

    private List<String> mickeyTables = new ArrayList<String>();

    /**
     * Maps a folder under conf to a JSON array of file names. Only "ServiceDesk_Client" is read
     * here.
     */
    private JSONObject configurationXMLs = null;

    /**
     * Returns true when the file has an element named after any dynamic table's base name. It
     * returns false without parsing when the map is null or empty.
     */
    private boolean isDynamicTableExists(File file, Long helpdeskID) throws Exception {
        if(dynamicTableList != null && dynamicTableList.size() > 0) {
            Document doc = getDocument(file);
            NodeList nodes = null;
            String originalTableName = null;
            for(String tableName : dynamicTableList.keySet()) {
                // Strips the helpdesk suffix. For example, "Foo_12".split("_12")[0] gives "Foo".
                originalTableName = tableName.split("_"+helpdeskID)[0]; //No i18n
                nodes = doc.getElementsByTagName(originalTableName);
                if(nodes.getLength() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private Document getDocument(File file) throws Exception {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // External entities are not resolved while parsing
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //No i18n
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //No i18n
        DocumentBuilder builder = docFactory.newDocumentBuilder();
        Document doc = builder.parse(file);
        return doc;
    }

    /**
     * Renames every element whose tag is a dynamic table's base name to the per-helpdesk name, for
     * example <Foo> to <Foo_12>, and returns the result as new XML text. dynamicTableList must be
     * non-null, so callers check isDynamicTableExists first.
     */
    private InputSource getModifiedInputSource(File file, Long helpdeskID) throws Exception {
        Document doc = getDocument(file);
        NodeList nodes = null;
        Element element = null;
        String originalTableName = null;
        for(String tableName : dynamicTableList.keySet()) {
            originalTableName = tableName.split("_"+helpdeskID)[0]; //No i18n
            nodes = doc.getElementsByTagName(originalTableName);
            if(nodes.getLength() > 0) {
                for (int i = 0; i < nodes.getLength(); i++) {
                    element = (Element)nodes.item(i);
                    doc.renameNode(element, element.getNamespaceURI(), tableName);
                }
            }
        }
        DOMSource dom = new DOMSource(doc);
        StringWriter stringWriter = new StringWriter();
        StreamResult result = new StreamResult(stringWriter);
        TransformerFactory tFactory = TransformerFactory.newInstance();
        // A transformer without a stylesheet copies the document unchanged into the writer.
        Transformer transformer = tFactory.newTransformer();
        transformer.transform(dom, result);
        return new InputSource(new StringReader(stringWriter.toString()));
    }

    private boolean isMickeyTable(String tableName) {
        if(tableName != null) {
            if(mickeyTables.contains(tableName)) {
                return true;
            }
            return false;
        }
        // A null name counts as a match.
        return true;
    }

    private void createMickeyClientListviews(Long helpdeskId) throws Exception {
        if(configurationXMLs != null && configurationXMLs.has("ServiceDesk_Client")) {
            JSONArray xmlArray = configurationXMLs.getJSONArray("ServiceDesk_Client");
            String file = null;
            for(int j=0;j<xmlArray.length();j++){
                file = xmlArray.getString(j);
                DataObject mickeyClientConfigDO = Xml2DoConverter.transform(confFilePath+separator+"ServiceDesk_Client"+separator+file); //No i18n
                if(mickeyClientConfigDO.containsTable("ViewConfiguration")) {
                    // Generated values are filled on the source rows so that their IDs exist and
                    // can be used to find dependent rows by oldViewId.
                    mickeyClientConfigDO = DataAccess.fillGeneratedValues(mickeyClientConfigDO);
                    // Order matters. ACColumnConfigurationList must come before ACTableViewConfig,
                    // which looks up the list copy at line 196. ACColumnConfiguration must come
                    // last because its branch overwrites oldViewId and newViewId for the rest of
                    // this view's loop. This local array shadows the mickeyTables field.
                    String[] mickeyTables = {"WebViewConfig", "FeatureParams", "TemplateViewParams", "ServiceDeskTableView", "ACColumnConfigurationList", "ACTableViewConfig", "ACColumnConfiguration"};
                    DataObject helpdeskDO = PersistenceUtil.getPersistence().constructDataObject();
                    TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName("ViewConfiguration");
                    List<String> columnNames = tableObj.getColumnNames();
                    List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
                    Iterator it = mickeyClientConfigDO.getRows("ViewConfiguration"); //No i18n
                    while(it.hasNext()) {
                        Row rowObj = new Row("ViewConfiguration");
                        Row scannedRow = (Row)it.next();
                        String viewName = null;
                        Long oldViewId = null;
                        String oldViewName = null;
                        for(String columnName : columnNames) {
                            // Only the first primary key column is left unset, so the copy gets a
                            // new generated ID. The source ID is kept in oldViewId to find
                            // dependent rows.
                            if(!columnName.equals(pkColumns.get(0))) {
                                if("VIEWNAME".equals(columnName)) { //No i18n
                                    viewName = (String)scannedRow.get(columnName);
                                    oldViewName = (String)scannedRow.get(columnName);
                                    // For example, view "View1" for helpdesk 5 becomes
                                    // "View1_HD_5".
                                    viewName = viewName+"_HD_"+helpdeskId;
                                    rowObj.set(columnName, viewName);
                                }
                                else {
                                    rowObj.set(columnName, scannedRow.get(columnName));
                                }
                            }
                            else {
                                oldViewId = (Long)scannedRow.get(columnName);
                            }
                        }
                        helpdeskDO.addRow(rowObj);
                        // Generated values must be filled before the lookup below, or the new row
                        // has no VIEWNAME_NO yet. The lookup is by the suffixed name, so view
                        // names must be unique within a file.
                        helpdeskDO = DataAccess.fillGeneratedValues(helpdeskDO);
                        Long newViewId = (Long) helpdeskDO.getRow("ViewConfiguration", new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), viewName, 0)).get("VIEWNAME_NO");
                        for(String mickeyTable : mickeyTables) {
                            if(mickeyClientConfigDO.containsTable(mickeyTable)) {
                                // ACColumnConfiguration is keyed by the column config list that
                                // has the same name as the view, not by the view itself. From here
                                // on, oldViewId and newViewId hold that list's NAME_NO values. The
                                // table is skipped if no such list exists.
                                if("ACColumnConfiguration".equals(mickeyTable)) { //No i18n
                                    if(mickeyClientConfigDO.getRow("ACColumnConfigurationList", new Criteria(Column.getColumn("ACColumnConfigurationList", "NAME"), oldViewName, 0)) != null) {
                                        // Filled again so the ACColumnConfigurationList copy added
                                        // earlier in this loop has its NAME_NO before it is read.
                                        helpdeskDO = DataAccess.fillGeneratedValues(helpdeskDO);
                                        oldViewId = (Long)mickeyClientConfigDO.getRow("ACColumnConfigurationList", new Criteria(Column.getColumn("ACColumnConfigurationList", "NAME"), oldViewName, 0)).get("NAME_NO");
                                        newViewId = (Long)helpdeskDO.getRow("ACColumnConfigurationList", new Criteria(Column.getColumn("ACColumnConfigurationList", "NAME"), viewName, 0)).get("NAME_NO");
                                        Iterator itr = mickeyClientConfigDO.getRows("ACRendererConfiguration", new Criteria(Column.getColumn("ACRendererConfiguration", "CONFIGNAME"), oldViewId, 0)); //No i18n
                                        while(itr.hasNext()) {
                                            Row rendererConfigurationRow = (Row)itr.next();
                                            // The row taken from the source DataObject is itself
                                            // repointed to the new list ID and then added to the
                                            // helpdesk DataObject.
                                            rendererConfigurationRow.set("CONFIGNAME", newViewId); //No i18n
                                            helpdeskDO.addRow(rendererConfigurationRow);
                                        }
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                String columnName = null;
                                Criteria cri = null;
                                Object acColumnViewId = null;
                                if("WebViewConfig".equals(mickeyTable) || "FeatureParams".equals(mickeyTable) || "TemplateViewParams".equals(mickeyTable)) { //No i18n
                                    columnName = "VIEWNAME"; //No i18n
                                }
                                else if("ACTableViewConfig".equals(mickeyTable)) { //No i18n
                                    columnName = "NAME";
                                    // ACTableViewConfig.NAME holds the view ID, not a name.
                                    Row acTableRowObj = mickeyClientConfigDO.getRow("ACTableViewConfig", new Criteria(Column.getColumn("ACTableViewConfig", "NAME"), oldViewId, 0));
                                    if(acTableRowObj != null) {
                                        Long oldColumnConfigId = (Long)mickeyClientConfigDO.getRow("ACTableViewConfig", new Criteria(Column.getColumn("ACTableViewConfig", "NAME"), oldViewId, 0)).get("COLUMNCONFIGLIST"); //No i18n
                                        String columnConfigName = (String)mickeyClientConfigDO.getRow("ACColumnConfigurationList", new Criteria(Column.getColumn("ACColumnConfigurationList", "NAME_NO"), oldColumnConfigId, 0)).get("NAME");
                                        // This finds the list copy made for this helpdesk. If it
                                        // is absent, acColumnViewId stays null and the original
                                        // COLUMNCONFIGLIST is copied unchanged.
                                        Row columnconfigurationRowObj = helpdeskDO.getRow("ACColumnConfigurationList", new Criteria(Column.getColumn("ACColumnConfigurationList", "NAME"), (columnConfigName+"_HD_"+helpdeskId), 0));
                                        acColumnViewId = columnconfigurationRowObj != null ? columnconfigurationRowObj.get("NAME_NO") : null;
                                    }
                                }
                                else if("ACColumnConfiguration".equals(mickeyTable)) { //No i18n
                                    columnName = "CONFIGNAME"; //No i18n
                                }
                                else if("ACColumnConfigurationList".equals(mickeyTable)) { //No i18n
                                    columnName = "NAME"; //No i18n
                                    cri = new Criteria(Column.getColumn(mickeyTable, columnName), oldViewName, 0);
                                }
                                else if("ServiceDeskTableView".equals(mickeyTable)) { //No i18n
                                    columnName = "VIEWNAME_NO"; //No i18n
                                }
                                if(cri == null) {
                                    cri = new Criteria(Column.getColumn(mickeyTable, columnName), oldViewId, 0);
                                }
                                Iterator iter = mickeyClientConfigDO.getRows(mickeyTable, cri);
                                while(iter.hasNext()) {
                                    Row scannedRowObj = (Row)iter.next();
                                    Row rowObject = new Row(mickeyTable);
                                    List<String> pkColumnList = scannedRowObj.getPKColumns(); //No i18n
                                    List<String> columns = scannedRowObj.getColumns(); //No i18n
                                    // These primary key columns are copied like ordinary columns.
                                    // All other primary key columns are left unset so new values
                                    // are generated.
                                    List<String> ignorePKColumns = Arrays.asList("PARAMNAME", "FEATURENAME", "COLUMNALIAS", "VIEWNAME_NO"); //No i18n
                                    for(int i = 0; i < columns.size(); i++) {
                                        if(!(pkColumnList.contains(columns.get(i)))  || ignorePKColumns.contains(columns.get(i))) {
                                            if("ACColumnConfigurationList".equals(mickeyTable)) { //No i18n
                                                // For ACColumnConfigurationList, every copied column
                                                // receives the new view name.
                                                rowObject.set(columns.get(i), viewName);
                                            }
                                            else {
                                                if("ACTableViewConfig".equals(mickeyTable) && "COLUMNCONFIGLIST".equals(columns.get(i)) && acColumnViewId != null) { //NO i18n
                                                    rowObject.set("COLUMNCONFIGLIST", acColumnViewId); //No i18n
                                                }
                                                else {
                                                    rowObject.set(columns.get(i), scannedRowObj.get(columns.get(i)));
                                                }
                                                // Set after every column so that the copied value of
                                                // the reference column is always replaced by the new
                                                // ID.
                                                rowObject.set(columnName, newViewId);
                                            }
                                        }
                                    }
                                    // A FEATUREVALUE that names a dynamic base table is redirected
                                    // to this helpdesk's copy. For example, "Foo" becomes "Foo_12"
                                    // when Foo_12 was created.
                                    if("FeatureParams".equals(rowObject.getOriginalTableName())) { //No i18n
                                        String featureValue = (String)rowObject.get("FEATUREVALUE");
                                        if(dynamicTableList.containsKey(featureValue+"_"+helpdeskId)) { //No i18n
                                            rowObject.set("FEATUREVALUE", featureValue+"_"+helpdeskId); //No i18n
                                        }
                                    }
                                    helpdeskDO.addRow(rowObject);
                                }
                            }
                        }
                    }
                    // Each configuration file is saved by its own update after all of its views
                    // are copied.
                    try{
                        helpdeskDO = PersistenceUtil.getPersistence().update(helpdeskDO);
                    }
                    catch(Exception e) {
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Copies the default helpdesk's SiteConfigSettings rows as new rows with REFER_TO_SITE_ID
     * empty. Config ID 3 gets "custom" and every other config gets "refer".
     */
    private void associateSiteConfigurationsToHelpdesk(Long helpdeskId) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SiteConfigSettings")); //No i18n
            query.addSelectColumn(Column.getColumn("SiteConfigSettings", "*")); //No i18n
            Criteria cri = new Criteria(Column.getColumn("SiteConfigSettings", "HELPDESKID"), MDHSettings.getInstance().getDefaultHelpdeskId(), 0); //No i18n
            query.setCriteria(cri);
            DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(query);
            int deptConfigID  = 3;
            Row row = null;
            DataObject dObjectNew = PersistenceUtil.getPersistence().constructDataObject();
            Iterator it = dObject.getRows("SiteConfigSettings"); //No i18n
            while(it.hasNext()){
                row = (Row)it.next();
                Row rowObj = new Row("SiteConfigSettings");
                rowObj.set("SITEID", (Long)row.get("SITEID"));
                rowObj.set("CONFIGID", row.get("CONFIGID")); //No i18n
                rowObj.set("REFER_TO_SITE_ID", (Long)null);
                if( row.get("CONFIGID").equals( deptConfigID) ){
                    rowObj.set("SETTINGDETAIL", "custom"); //No i18n
                }else{
                    rowObj.set("SETTINGDETAIL", "refer"); //No i18n
                }
                dObjectNew.addRow(rowObj);
            }
            PersistenceUtil.getPersistence().add(dObjectNew);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * For each module, loads conf/<module>/mdh-<shortName>-data-dictionary.xml and creates a
     * per-helpdesk copy of every table. For example, table Foo with helpdesk 12 gives Foo_12,
     * Foo_12_PK, Foo_12_UK1, Foo_12_FK1 and generator Foo_12.<column>.
     */
    private void createDynamicTables(Long helpdeskID, String shortName) throws Exception {
        // The map is never cleared, so it accumulates tables across calls.
        if(dynamicTableList == null) {
            dynamicTableList = new LinkedHashMap<String, String>();
        }
        String fileName = "mdh"+"-"+shortName+"-data-dictionary.xml"; //No i18n
        File file = null;
        URL fileURL = null;
        DataDictionary dd = null;
        TableDefinition tableDefObj = null;
        ColumnDefinition columnDefObj = null;
        PrimaryKeyDefinition pkDefObj = null;
        ForeignKeyDefinition fkDefObj = null;
        UniqueValueGeneration uniqueValGenObj = null;
        List<ColumnDefinition> columnDefObjList = null;
        List<UniqueKeyDefinition> ukDefObjList = null;
        List<ForeignKeyDefinition> fkDefObjList = null;
        String tableName = null;

        for(String module : modules) {
            file = new File(confFilePath+separator+module+separator+fileName);
            if(file.exists()) {
                fileURL = file.toURI().toURL();
                dd = com.adventnet.persistence.PersistenceUtil.getDataDictionary(fileURL);
                for(Object obj : dd.getTableDefinitions()) {
                    tableDefObj = (TableDefinition)obj;
                    tableName = tableDefObj.getTableName()+"_"+helpdeskID;
                    tableDefObj.setTableName(tableName);
                    pkDefObj = tableDefObj.getPrimaryKey();
                    pkDefObj.setName(tableName+"_PK");
                    pkDefObj.setTableName(tableName);
                    columnDefObjList = tableDefObj.getColumnList();
                    for(int i = 0; i < columnDefObjList.size(); i++) {
                        columnDefObj = columnDefObjList.get(i);
                        columnDefObj.setTableName(tableName);
                        if(columnDefObj.isKey()) {
                            uniqueValGenObj = columnDefObj.getUniqueValueGeneration();
                            if(uniqueValGenObj != null) {
                                uniqueValGenObj.setGeneratorName(tableName+"."+columnDefObj.getColumnName());
                            }
                        }
                    }
                    ukDefObjList = tableDefObj.getUniqueKeys();
                    if(ukDefObjList != null && ukDefObjList.size() > 0) {
                        for(int j = 0; j < ukDefObjList.size(); j++) {
                            ukDefObjList.get(j).setName(tableName+"_UK"+(j+1));
                        }
                    }
                    fkDefObjList = tableDefObj.getForeignKeyList();
                    if(fkDefObjList != null && fkDefObjList.size() > 0) {
                        for(int k = 0; k < fkDefObjList.size(); k++) {
                            fkDefObj = fkDefObjList.get(k);
                            fkDefObj.setSlaveTableName(tableName);
                            fkDefObj.setName(tableName+"_FK"+(k+1));
                            // The FK is pointed at the per-helpdesk copy only if that master was
                            // already created, either earlier in this file or in an earlier
                            // module. A master listed after its slave leaves the FK on the shared
                            // base table.
                            if(dynamicTableList.containsKey(fkDefObj.getMasterTableName()+"_"+helpdeskID)) {
                                fkDefObj.setMasterTableName(fkDefObj.getMasterTableName()+"_"+helpdeskID);
                            }
                        }
                    }
                    // The entry is registered before createTable. If creation fails, the name
                    // stays in the map, but removal skips it because it has no table definition.
                    dynamicTableList.put(tableName, module);
                    PersistenceUtil.getPurePersistenceLite().createTable(module, tableDefObj);
                }
            }
        }
    }

    private void removeDynamicTables() throws Exception {
        try {
            if(dynamicTableList != null) {
                TableDefinition tableDefObj = null;
                Map<Long, String> dynamicTableDetails = new HashMap<Long, String>();
                for (String tableName : dynamicTableList.keySet()) {
                    tableDefObj = MetaDataUtil.getTableDefinitionByName(tableName);
                    // Names with no table definition are skipped. Entries stay in dynamicTableList
                    // after their tables are dropped.
                    if(tableDefObj != null) {
                        dynamicTableDetails.put(tableDefObj.getTableID(), tableName);
                    }
                }
                ArrayList<Long> tableIDs = new ArrayList<Long>(dynamicTableDetails.keySet());
                Collections.sort(tableIDs);
                // Tables are dropped from the highest table ID down. This relies on tables created
                // later, usually the FK slaves, having higher IDs, so each slave is dropped before
                // the master it references.
                for(int i = tableIDs.size()-1; i>=0; i--) {
                    PersistenceUtil.getPurePersistenceLite().dropTable(dynamicTableDetails.get(tableIDs.get(i)));
                }
            }
        }
        catch(Exception e) {
            // Printed and rethrown, so the caller still sees the failure.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Copies each IndexTable row returned for the three listed tables under the suffixed name,
     * with one IndexColumn row named "*" for each copy.
     */
    private void updateLuceneIndexTableList(Long helpdeskID) throws Exception {
        try {
            String[] additionalFieldTables = {"WorkOrder_Fields", "WorkOrder_Multi_Fields", "Project_Fields"};
            Criteria cri = new Criteria(new Column("IndexTable", "NAME"), (Object[])additionalFieldTables, 8); //No i18n
            DataObject dObject = PersistenceUtil.getPurePersistenceLite().get("IndexTable", cri); //No i18n
            Row rowObj = null;
            DataObject dObj = PersistenceUtil.getPersistence().constructDataObject();
            Iterator it = dObject.getRows("IndexTable"); //No i18n
            while(it.hasNext()) {
                rowObj = (Row)it.next();
                List<String> columnNames = rowObj.getColumns();
                Map<String, Object> values = new HashMap<String, Object>();
                for(int i=0 ; i<columnNames.size() ; i++) {
                    // isPKColumn takes a 1-based index, so i+1. Primary key columns are left unset
                    // so new IDs are generated.
                    if(!rowObj.isPKColumn(i+1)) {
                        if("NAME".equals(columnNames.get(i))) { //No i18n
                            // For example, "WorkOrder_Fields" for helpdesk 12 becomes
                            // "WorkOrder_Fields_12".
                            values.put(columnNames.get(i), rowObj.get(columnNames.get(i))+"_"+helpdeskID);
                        }
                        else {
                            values.put(columnNames.get(i), rowObj.get(columnNames.get(i)));
                        }
                    }
                }
                Row indexTableRowObj = new Row(rowObj.getTableName());
                indexTableRowObj.setAll(values);
                dObj.addRow(indexTableRowObj);
                Row indexColumnRowObj = new Row("IndexColumn"); //No i18n
                // The ID comes from the new, unsaved IndexTable row, so both rows must be added in
                // the same DataObject.
                indexColumnRowObj.set("INDEXTABLEID", indexTableRowObj.get("INDEXTABLEID"));
                indexColumnRowObj.set("NAME", "*");
                dObj.addRow(indexColumnRowObj);
            }
            PersistenceUtil.getPersistence().add(dObj);
        }
        catch (Exception e) {
            // Failures are logged and ignored, so helpdesk setup continues without these index
            // entries.
            out.log(Level.SEVERE, "Error while updating the lucene configuration table list (Error Ignored)");
            e.printStackTrace();
        }
    }

    /**
     * Walks the foreign key parents of an MDH row, looking only inside dObj and not the database.
     * It returns true when it reaches a direct MDH parent row whose nullable HELPDESKID is null.
     */
    private boolean isColumnHasCommonData(Row rowObj, DataObject dObj) throws Exception {
        String tableName = rowObj.getTableName();
        if(MDHSettings.getInstance().isMDHTable(tableName)) {
            TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
            TableDefinition parenttableObj = null;
            List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
            if(tables != null) {
                Row row = null;
                Criteria cri = null;
                for(ForeignKeyDefinition fkd : tables) {
                    String parentTableName = fkd.parentTableName();
                    // Self-references are skipped, so the recursion cannot loop on the same table.
                    if(parentTableName.equals(tableName)) {
                        continue;
                    }
                    parenttableObj = MetaDataUtil.getTableDefinitionByName(parentTableName);
                    List<String> pkColumns = parenttableObj.getPrimaryKey().getColumnList();
                    Map relationshipColumns = MDHSettings.getInstance().getRelationshipColumns(parentTableName, tableName, true);
                    String referredColumnName = (String)relationshipColumns.get(parentTableName);
                    ArrayList<String> referencedColumnNames = (ArrayList<String>)relationshipColumns.get(tableName);
                    if(pkColumns.contains(referredColumnName)) {
                        // Only the first referencing column is used, so a multi-column key is
                        // matched on one column.
                        Object value = rowObj.get(referencedColumnNames.get(0));
                        if(!MDHSettings.getInstance().isDirectMDHTable(parentTableName)) {
                            if(MDHSettings.getInstance().isMDHTable(parentTableName)) {
                                cri = new Criteria(Column.getColumn(parentTableName, (String)relationshipColumns.get(parentTableName)), value, 0);
                                row = dObj.getRow(parentTableName, cri);
                                if(row != null) {
                                    // The first parent row found here decides the result, even
                                    // when it is false, so the remaining foreign keys are not
                                    // checked.
                                    return isColumnHasCommonData(row, dObj);
                                }
                            }
                        }
                        if(MDHSettings.getInstance().isDirectMDHTable(parentTableName)) {
                            // Direct MDH parents are expected to define HELPDESKID. Only a
                            // nullable one can hold a null value here.
                            if(parenttableObj.getColumnDefinitionByName("HELPDESKID").isNullable()) { //No i18n
                                cri = new Criteria(Column.getColumn(parentTableName, (String)relationshipColumns.get(parentTableName)), value, 0);
                                row = dObj.getRow(parentTableName, cri);
                                if(row != null && row.get("HELPDESKID") == null) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
}
