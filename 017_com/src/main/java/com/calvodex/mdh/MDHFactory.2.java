package com.calvodex.mdh;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.ConfUrlInfo;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MDHFactory
{
    private static Logger out = Logger.getLogger(MDHFactory.class.getName());
    private String separator = File.separator;
    private String serverHome = System.getProperty("server.dir");
    private String confFilePath = this.serverHome + this.separator + "conf";
    private LinkedHashMap<String, String> dynamicTableList = null;
    private ArrayList<String> modules = new ArrayList<>();
    private JSONObject configurationXMLs = null;

    private void loadConfigurationXMLs(String shortName) throws Exception
    {
        this.configurationXMLs = new JSONObject();
        Map ignoredXML = getIgnoredConfigurationXMLs();
        SelectQuery query = new SelectQueryImpl(Table.getTable("Module"));
        query.addSelectColumn(Column.getColumn("Module", "MODULE_ID"));
        query.addSelectColumn(Column.getColumn("Module", "MODULENAME"));
        query.addSelectColumn(Column.getColumn("Module", "MODULEORDER"));

        query.addSelectColumn(Column.getColumn("ConfFileToModule", "MODULE_ID"));
        query.addSelectColumn(Column.getColumn("ConfFileToModule", "FILEID"));

        query.addSelectColumn(Column.getColumn("ConfFile", "FILEID"));
        query.addSelectColumn(Column.getColumn("ConfFile", "URL"));

        Join joinObj = new Join("Module", "ConfFileToModule", new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" }, 1);
        query.addJoin(joinObj);

        joinObj = new Join("ConfFileToModule", "ConfFile", new String[] { "FILEID" }, new String[] { "FILEID" }, 1);
        query.addJoin(joinObj);

        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ConfFileToHelpdesk"));
        subQuery.addSelectColumn(Column.getColumn("ConfFileToHelpdesk", "CONFFILEID"));

        DerivedColumn derivedColumn = new DerivedColumn("CONFFILEID", subQuery);

        // Only conf files of the modules in this.modules, compared against the file ids listed in
        // ConfFileToHelpdesk, are selected. modules must be filled before this call.
        Criteria cri = new Criteria(Column.getColumn("Module", "MODULENAME"), this.modules.toArray(), 8);

        cri = cri.and(Column.getColumn("ConfFile", "FILEID"), derivedColumn, 9);

        query.setCriteria(cri);

        query.addSortColumn(new SortColumn(Column.getColumn("Module", "MODULEORDER"), true));
        query.addSortColumn(new SortColumn(Column.getColumn("ConfFile", "FILEID"), true));

        DataObject confDO = PersistenceUtil.getPurePersistenceLite().get(query);

        // If any of the three tables is missing, configurationXMLs stays empty.
        if ((confDO.containsTable("Module")) && (confDO.containsTable("ConfFileToModule")) && (confDO.containsTable("ConfFile")))
        {
            Row rowObj = null;
            Long moduleID = null;
            String moduleName = null;
            Long fileID = null;
            String url = null;
            File file = null;
            String fileName = null;
            JSONArray xmlArray = null;
            Iterator it = confDO.getRows("Module");
            while (it.hasNext()) {
                xmlArray = new JSONArray();
                rowObj = (Row)it.next();
                moduleID = (Long)rowObj.get("MODULE_ID");
                moduleName = (String)rowObj.get("MODULENAME");

                cri = new Criteria(Column.getColumn("ConfFileToModule", "MODULE_ID"), moduleID, 0);

                Iterator it1 = confDO.getRows("ConfFileToModule", cri);
                while (it1.hasNext()) {
                    rowObj = (Row)it1.next();
                    fileID = (Long)rowObj.get("FILEID");

                    cri = new Criteria(Column.getColumn("ConfFile", "FILEID"), fileID, 0);

                    Iterator it2 = confDO.getRows("ConfFile", cri);
                    while (it2.hasNext()) {
                        rowObj = (Row)it2.next();
                        url = (String)rowObj.get("URL");

                        file = new File(url);
                        fileName = file.getName();

                        // skip "mdh-it" files and files ignored for this module
                        if ((fileName.startsWith("mdh-it")) || ((ignoredXML.containsKey(moduleName)) && (((List)ignoredXML.get(moduleName)).contains(fileName))))
                        {
                            continue;
                        }
                        // The registered URL is used only for its file name. The file is listed
                        // only if it exists under conf/<module>.
                        file = new File(this.confFilePath + this.separator + moduleName + this.separator + fileName);
                        if (file.exists()) {
                            xmlArray.put(fileName);
                        }
                    }
                }
                // Besides the registered files, every mdh-<shortName> file found in conf/<module>
                // is added, whether or not it is registered.
                File dir = new File(this.confFilePath + this.separator + moduleName);
                if (dir.exists()) {
                    if (dir.isDirectory()) {
                        File[] listFiles = dir.listFiles();

                        for (File f : listFiles) {
                            fileName = f.getName();
                            // With shortName "hr", mdh-hr-anything.xml is added and
                            // mdh-hr-data-dictionary.xml is not. The prefix test also accepts any
                            // name beginning with mdh-hr.
                            if ((!fileName.equals(new StringBuilder().append("mdh-").append(shortName).append("-data-dictionary.xml").toString())) && (fileName.startsWith(new StringBuilder().append("mdh-").append(shortName).toString()))) {
                                xmlArray.put(fileName);
                            }
                        }

                    }

                }

                this.configurationXMLs.put(moduleName, xmlArray);
            }
        }
    }

    public void deleteZiaCustomizedData(Long helpdeskID) throws Exception {
        ArrayList ziaActions = new ArrayList();
        ziaActions.add("emailapproval");
        ziaActions.add("reopen");
        String customFilePath = "";
        // This deletes customized-emailapproval-<id>.csv and customized-reopen-<id>.csv under
        // ZIA/dataset. Files that are missing are skipped, and the result of delete is not
        // checked.
        for (Iterator localIterator = ziaActions.iterator(); localIterator.hasNext(); ) { String subFileName = (String)localIterator.next();
            customFilePath = this.serverHome + File.separator + "ZIA" + File.separator + "dataset" + File.separator + "customized-" + subFileName + "-" + helpdeskID + ".csv";

            File customFile = new File(customFilePath);
            if (customFile.exists()) {
                customFile.delete();
            }
        }
    }

    private void deleteMailFetchingSchedule(Long helpdeskId) {
        try {
            // The class is loaded by reflection, and deleteSchedule is invoked as a static method
            // on schedule MailFetchingSchedule_<id>. Any failure is printed and swallowed.
            Class CalendarScheduler = Class.forName("com.adventnet.servicedesk.setup.util.CalendarScheduler");
            Method deleteSchedule = CalendarScheduler.getMethod("deleteSchedule", new Class[] { String.class });
            deleteSchedule.invoke(null, new Object[] { "MailFetchingSchedule_" + helpdeskId });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void createHelpDeskConfigurations(Long helpdeskID, String shortName, Long startSequenceNumber) throws Exception
    {
        // If configurationXMLs was never loaded, no configuration files are created, but the ZIA
        // data is still copied.
        if (this.configurationXMLs != null) {
            JSONArray xmlArray = null;
            String fileName = null;
            File newFile = null;

            Iterator localIterator = this.modules.iterator(); while (localIterator.hasNext()) { String moduleName = (String)localIterator.next();
                // Every name in modules needs an entry in configurationXMLs. getJSONArray throws
                // for a missing key, and loadConfigurationXMLs adds a module only when it has
                // Module rows.
                xmlArray = this.configurationXMLs.getJSONArray(moduleName);
                for (int i = 0; i < xmlArray.length(); i++) {
                    fileName = xmlArray.getString(i);
                    newFile = getDynamicConfigFile(helpdeskID, new File(this.confFilePath + this.separator + moduleName + this.separator + fileName));
                    parseHelpdeskConfigurations(helpdeskID, moduleName, fileName, newFile, startSequenceNumber, false);
                }
            }
        }
        copyZiaDataFiles(helpdeskID);
        out.log(Level.INFO, "Thread name ---> " + Thread.currentThread().getName());
    }

    private void copyZiaDataFiles(Long helpdeskID)
            throws Exception
        {
            try
            {
              String defaultFilePath = this.serverHome + File.separator + "ZIA" + File.separator + "dataset" + File.separator + "default-reopen.csv";
              String customFilePath = this.serverHome + File.separator + "ZIA" + File.separator + "dataset" + File.separator + "customized-reopen-" + helpdeskID + ".csv";

              // default-reopen.csv is copied to customized-reopen-<id>.csv. Failures are printed
              // here and never reach the caller.
              FileUtils.copyFile(new File(defaultFilePath), new File(customFilePath));
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

    public void parseHelpdeskConfigurations(Long newHelpdeskId, String module, String fileName, File newFile, Long startSequenceNumber) throws Exception
    {
        // External callers always take the PPM path.
        parseHelpdeskConfigurations(newHelpdeskId, module, fileName, newFile, startSequenceNumber, true);
    }

    private void parseHelpdeskConfigurations(Long newHelpdeskId, String module, String fileName, File newFile, Long startSequenceNumber, boolean isCalledFromPPM) throws Exception
    {
        // The source XML is always read from conf/<module>/<fileName>. newFile is only where the
        // helpdesk copy is written.
        File file = new File(this.confFilePath + this.separator + module + this.separator + fileName);
        URL url = file.toURI().toURL();
        DataObject dObject = null;
        Long confFileID = null;
        boolean isAddNewFileOperationFromPPM = false;
        if (!isCalledFromPPM) {
            if (isDynamicTableExists(file, newHelpdeskId))
                dObject = Xml2DoConverter.transform(getModifiedInputSource(file, newHelpdeskId), url, true, null);
            else
                dObject = Xml2DoConverter.transform(url, true);
        }
        else {
            String criteriaString = "*/" + module + "/" + "dynamic_config_files" + "/" + newHelpdeskId + "/" + fileName;

            DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData("ConfFile", new Criteria(Column.getColumn("ConfFile", "URL"), criteriaString, 2));

            if (dObj.containsTable("ConfFile")) {
                confFileID = (Long)dObj.getFirstRow("ConfFile").get("FILEID");
                Map patterns = Xml2DoConverter.getPatternVsValue(confFileID);
                if (isDynamicTableExists(file, newHelpdeskId))
                    dObject = Xml2DoConverter.transform(getModifiedInputSource(file, newHelpdeskId), url, true, patterns);
                else
                    dObject = Xml2DoConverter.transform(url, true, patterns);
            }
            else {
                isAddNewFileOperationFromPPM = true;
                if (isDynamicTableExists(file, newHelpdeskId))
                    dObject = Xml2DoConverter.transform(getModifiedInputSource(file, newHelpdeskId), url, true, null);
                else {
                    dObject = Xml2DoConverter.transform(url, true);
                }
            }
        }
        // Files whose name starts with "mdh-" are treated as helpdesk-specific throughout parsing
        // and writing.
        boolean isHelpdeskSpecificConfigFile = Boolean.FALSE.booleanValue();
        if (fileName.startsWith("mdh-")) {
            isHelpdeskSpecificConfigFile = Boolean.TRUE.booleanValue();
        }
        DataObject helpdeskDO = parseHelpdeskData(dObject, newHelpdeskId, module, fileName, startSequenceNumber, isHelpdeskSpecificConfigFile);

        // If no rows survive parseHelpdeskData, nothing is stored and no file is written.
        if (!helpdeskDO.isEmpty()) {
            Row confFileRow = null;
            if (helpdeskDO.containsTable("ConfFile")) {
                confFileRow = helpdeskDO.getFirstRow("ConfFile");
                confFileRow.set("URL", ConfUrlInfo.getRelativePath(newFile.getCanonicalPath()));
                helpdeskDO.updateRow(confFileRow);
            }
            else {
                confFileRow = new Row("ConfFile");
                confFileRow.set("URL", ConfUrlInfo.getRelativePath(newFile.getCanonicalPath()));
                helpdeskDO.addRow(confFileRow);
            }

            // This same FILEID value links the ConfFileToHelpdesk, UVHValues and ConfFileToModule
            // rows added below to this ConfFile row inside helpdeskDO.
            Object tempConfFileID = confFileRow.get("FILEID");

            Row confFileToHelpdeskRow = new Row("ConfFileToHelpdesk");
            confFileToHelpdeskRow.set("CONFFILEID", tempConfFileID);
            confFileToHelpdeskRow.set("HELPDESKID", newHelpdeskId);
            helpdeskDO.addRow(confFileToHelpdeskRow);

            if (dObject.containsTable("UVHValues")) {
                Row uvhRow = null;
                String uvhTableName = null;
                Iterator it = dObject.getRows("UVHValues");
                while (it.hasNext()) {
                    uvhRow = (Row)it.next();
                    uvhTableName = (String)uvhRow.get("TABLE_NAME");
                    // UVH values are carried over only for tables that still have rows in
                    // helpdeskDO.
                    if (helpdeskDO.containsTable(uvhTableName)) {
                        uvhRow.set("FILEID", tempConfFileID);
                        helpdeskDO.addRow(uvhRow);
                    }
                }
            }

            // The module link is added only when the source XML has none and the module id is
            // known.
            if (!dObject.containsTable("ConfFileToModule")) {
                Long moduleId = PersistenceInitializer.getModuleId(module);
                if (moduleId != null) {
                    Row rowObj = new Row("ConfFileToModule");
                    rowObj.set("FILEID", tempConfFileID);
                    rowObj.set("MODULE_ID", moduleId);
                    helpdeskDO.addRow(rowObj);
                }
            }

            // Only the normal setup path and a file that is new to PPM are persisted here, and
            // only then is confFileID read back from the stored ConfFile row. For a file PPM
            // already knows, confFileID stays the id found by the URL lookup above.
            if ((!isCalledFromPPM) || (isAddNewFileOperationFromPPM)) {
                helpdeskDO = PersistenceUtil.getPersistence().add(helpdeskDO);
                confFileID = (Long)helpdeskDO.getFirstRow("ConfFile").get("FILEID");
            }

            // Keys take the form TABLE_NAME:COLUMN_NAME:GENVALUES and map to the PATTERN. The UVH
            // rows of this file are added on top of those already stored for confFileID.
            Map uvhMap = Do2XmlConverter.getUVHMap(confFileID);

            DataObject dummyDO = PersistenceUtil.getPersistence().constructDataObject();
            Row rowObj = null;

            Iterator it = helpdeskDO.getRows("UVHValues");
            while (it.hasNext()) {
                rowObj = (Row)it.next();
                uvhMap.put(rowObj.get("TABLE_NAME") + ":" + rowObj.get("COLUMN_NAME") + ":" + rowObj.get("GENVALUES"), rowObj.get("PATTERN"));
            }

            List<String> tables = helpdeskDO.getTableNames();

            Row tempRow = null;
            TableDefinition tableDef = null;
            List<String> columnList = null;

            // The link tables are kept out of the written XML.
            for (String tableName : tables) {
                if ((!"UVHValues".equals(tableName)) && (!"ConfFile".equals(tableName)) && (!"ConfFileToModule".equals(tableName)) && (!"ConfFileToHelpdesk".equals(tableName))) {
                    it = helpdeskDO.getRows(tableName);
                    while (it.hasNext()) {
                        rowObj = (Row)it.next();

                        // For mdh- files, rows of tables that have a HELPDESKID column are written
                        // without it. Rows of tables without that column are written only if the
                        // table is a referred MDH table; all others are dropped. Rows from other
                        // files are written unchanged.
                        if (isHelpdeskSpecificConfigFile) {
                            tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
                            if (tableDef.hasColumn("HELPDESKID")) {
                                columnList = tableDef.getColumnNames();

                                // copy the row without its HELPDESKID column
                                tempRow = new Row(tableName);
                                for (String columnName : columnList) {
                                    if (!"HELPDESKID".equals(columnName)) {
                                        tempRow.set(columnName, rowObj.get(columnName));
                                    }
                                }
                                dummyDO.addRow(tempRow);
                            }
                            else if (MDHSettings.getInstance().getReferredMDHTables().contains(tableName)) {
                                dummyDO.addRow(rowObj);
                            }
                        }
                        else {
                            dummyDO.addRow(rowObj);
                        }
                    }
                }
            }

            Do2XmlConverter.transform(dummyDO, newFile.getAbsolutePath(), false, uvhMap, false);

            // The new file is registered in the conf file list only outside the PPM path.
            if (!isCalledFromPPM)
                addToConfFileXmlEntry(newFile);
        }
    }

    private DataObject parseHelpdeskData(DataObject dObject, Long newHelpdeskId, String module, String fileName, Long startSequenceNumber, boolean isHelpdeskSpecificConfigFile)
            throws Exception
    {
        out.log(Level.INFO, "Inside of parseHelpdeskData --> newHelpdeskId : " + newHelpdeskId + "; module : " + module + "; fileName : " + fileName + "; startSequenceNumber : " + startSequenceNumber + "; isHelpdeskSpecificConfigFile : " + isHelpdeskSpecificConfigFile);

        DataObject helpdeskDO = PersistenceUtil.getPersistence().constructDataObject();

        if (dObject != null) {
            // Generated values are filled before any row is copied, so the keys read later, such
            // as RULEID, already hold values.
            dObject = DataAccess.fillGeneratedValues(dObject);
            Row rowObj = null;

            Map<String, String> autoPopulateDateColumnDetails = MDHSettings.getInstance().getAutoPopulateDateColumnDetails();

            boolean isNullable = Boolean.FALSE.booleanValue();

            for (Object tempTableName : dObject.getTableNames()) {
                String tableName = tempTableName.toString();
                // Of the tables that are neither MDH nor Mickey, only Helpdesk
                // ACColumnConfiguration rows and BaseElement rows of helpdesk-specific files are
                // kept. All other such tables are dropped.
                if ((!MDHSettings.getInstance().isMDHTable(tableName)) && (!isMickeyTable(tableName))) {
                    if (("Helpdesk".equals(module)) && ("ACColumnConfiguration".equals(tableName))) {
                        Iterator it = dObject.getRows(tableName);
                        while (it.hasNext()) {
                            rowObj = (Row)it.next();
                            if ("ACColumnConfiguration".equals(tableName)) {
                                String viewName = rowObj.get("CONFIGNAME") + "_" + newHelpdeskId;

                                // CONFIGNAME is replaced by the id found in
                                // ACColumnConfigurationList under the name
                                // <CONFIGNAME>_<helpdeskId>, for example MyView_7.
                                rowObj.set("CONFIGNAME", getIDFromParentTable("ACColumnConfigurationList", "NAME", "NAME_NO", viewName));
                                helpdeskDO.addRow(rowObj);
                            }
                        }
                    }
                    else if ((isHelpdeskSpecificConfigFile) && ("BaseElement".equals(tableName))) {
                        Iterator it = dObject.getRows(tableName);
                        while (it.hasNext()) {
                            rowObj = (Row)it.next();
                            helpdeskDO.addRow(rowObj);
                        }
                    }
                }
                else {
                    if (MDHSettings.getInstance().isDirectMDHTable(tableName)) {
                        // When HELPDESKID is nullable, rows with a null HELPDESKID are kept only
                        // for helpdesk-specific files. Every row that is kept is stamped with the
                        // new helpdesk id, and a non-nullable column is always stamped.
                        isNullable = MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName("HELPDESKID").isNullable();
                        Iterator it = dObject.getRows(tableName);
                        while (it.hasNext()) {
                            rowObj = (Row)it.next();
                            if (isNullable) {
                                if ((rowObj.get("HELPDESKID") != null) || (isHelpdeskSpecificConfigFile)) {
                                    rowObj.set("HELPDESKID", newHelpdeskId);
                                    helpdeskDO.addRow(rowObj);
                                }
                            }
                            else {
                                rowObj.set("HELPDESKID", newHelpdeskId);
                                helpdeskDO.addRow(rowObj);
                            }

                            if ("Asset".equals(module)) {
                                if ("PurchaseConfigValue".equals(tableName)) {
                                    // CUSTOMPOID starts at the sequence number supplied for the
                                    // new helpdesk.
                                    rowObj.set("CUSTOMPOID", startSequenceNumber);
                                }
                                else if ("ReportSubModules".equals(tableName)) {
                                    // The table name gets the helpdesk suffix only if that
                                    // suffixed table is in dynamicTableList, so dynamicTableList
                                    // must be set before this runs.
                                    String temp_table_name = rowObj.get("TABLE_NAME") + "_" + newHelpdeskId;

                                    if (this.dynamicTableList.containsKey(temp_table_name)) {
                                        rowObj.set("TABLE_NAME", temp_table_name);
                                    }
                                }

                            }
                            else if ("CMDB".equals(module)) {
                                if ((isHelpdeskSpecificConfigFile) && (("CIType".equals(tableName)) || ("DynamicTables".equals(tableName))))
                                    rowObj.set("TABLENAME", rowObj.get("TABLENAME") + "_" + newHelpdeskId);
                            }
                            else if ("Helpdesk".equals(module)) {
                                if (("ColumnAliases".equals(tableName)) || ("DynamicTables".equals(tableName))) {
                                    rowObj.set("TABLENAME", rowObj.get("TABLENAME") + "_" + newHelpdeskId);
                                } else if ("ReportSubModules".equals(tableName)) {
                                    String temp_table_name = rowObj.get("TABLE_NAME") + "_" + newHelpdeskId;

                                    if (this.dynamicTableList.containsKey(temp_table_name)) {
                                        rowObj.set("TABLE_NAME", temp_table_name);
                                    }

                                }
                                else if ("EntityCategoryConfig".equals(tableName)) {
                                    String temp_table_name = rowObj.get("CURRENT_TABLE") + "_" + newHelpdeskId;

                                    if (this.dynamicTableList.containsKey(temp_table_name)) {
                                        rowObj.set("CURRENT_TABLE", temp_table_name);
                                    }

                                    temp_table_name = rowObj.get("CURRENT_MULTISELECT_TABLE") + "_" + newHelpdeskId;

                                    if (this.dynamicTableList.containsKey(temp_table_name)) {
                                        rowObj.set("CURRENT_MULTISELECT_TABLE", temp_table_name);
                                    }

                                }
                                else if (("NotificationContent".equals(tableName)) && (dObject.containsTable("RuleDefinition"))) {
                                    String notificationtype = (String)rowObj.get("NOTIFICATIONTYPE");
                                    // The trailing order id is swapped for the RULEID of the
                                    // RuleDefinition row with that ORDERID in the same file. For
                                    // example, BusinessRule_EMail_3 becomes
                                    // BusinessRule_EMail_<RULEID of order 3>.
                                    if ((notificationtype.startsWith("BusinessRule_EMail_")) || (notificationtype.startsWith("BusinessRule_SMS_"))) {
                                        // replace the trailing order id with the matching rule id
                                        String orderID = notificationtype.substring(notificationtype.lastIndexOf("_") + 1, notificationtype.length());

                                        Criteria cri = new Criteria(Column.getColumn("RuleDefinition", "ORDERID"), orderID, 0);

                                        Long ruleId = (Long)dObject.getRow("RuleDefinition", cri).get("RULEID");
                                        rowObj.set("NOTIFICATIONTYPE", notificationtype.substring(0, notificationtype.lastIndexOf("_") + 1) + ruleId);
                                    }

                                }
                                else if (autoPopulateDateColumnDetails.containsKey(tableName))
                                    rowObj.set((String)autoPopulateDateColumnDetails.get(tableName), Long.valueOf(System.currentTimeMillis()));
                                else if ("Form_Customizer".equals(tableName)) {
                                    replaceUdfValuesForForm(dObject);
                                }

                            }

                        }

                    }
                    else if (isMickeyTable(tableName)) {
                        // Mickey rows from ServiceDesk_Client CommonViews.xml and Helpdesk
                        // sample-entries.xml are never copied.
                        if ((!"ServiceDesk_Client".equals(module)) || (!"CommonViews.xml".equals(fileName)))
                        {
                            if ((!"Helpdesk".equals(module)) || (!"sample-entries.xml".equals(fileName)))
                            {
                                Iterator it = dObject.getRows(tableName);
                                while (it.hasNext()) {
                                    rowObj = (Row)it.next();
                                    // In shared files, rows that hold common data are skipped, so
                                    // only helpdesk-specific rows are copied.
                                    if ((!isHelpdeskSpecificConfigFile) && (isColumnHasCommonData(rowObj, dObject)))
                                        continue;
                                    helpdeskDO.addRow(rowObj);
                                }

                            }

                        }

                    }
                    else if (this.dynamicTableList.containsKey(tableName)) {
                        Iterator it = dObject.getRows(tableName);
                        while (it.hasNext()) {
                            rowObj = (Row)it.next();
                            helpdeskDO.addRow(rowObj);
                        }
                    }
                    else {
                        Iterator it = dObject.getRows(tableName);
                        while (it.hasNext()) {
                            rowObj = (Row)it.next();
                            if ((!isHelpdeskSpecificConfigFile) && (isColumnHasCommonData(rowObj, dObject)))
                                continue;
                            helpdeskDO.addRow(rowObj);
                        }
                    }
                }
            }
        }

        return helpdeskDO;
    }
}
