/*
 * Runs individual steps of an upgrade migration. These steps check the database, rewrite rows
 * through the DataAccess and SelectQuery persistence API, and edit files under the server.dir
 * directory: the restore scripts, the Connector TLS settings in XML files, and
 * security-properties.xml. Each public method is a separate step that the upgrade flow calls by
 * itself. The confirmation steps prompt through the inherited showMessage and getConfirmationFor,
 * and return false to stop the upgrade when the user declines. The XML-editing steps share the
 * private static writeToFile, which writes an edited DOM back to disk with indentation.
 */
package com.calvodex.servicedesk.updatemgr.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.FileReaderUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.update.installer.UpdateManager;
import com.calvodex.mdh.MDHSettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * showMessage and getConfirmationFor are called unqualified, so they come from BaseMigrationUtil
 * or its ancestors; the confirmation steps here depend on them.
 */
public class CommonMigrationUtil extends BaseMigrationUtil {

    private static Logger logger = Logger.getLogger(CommonMigrationUtil.class.getName());

    public static String error = null;
    public static UpdateEnvironmentVariables updateEnvironmentVariables = null;

    public static String buildNumberStr = null;

    /**
     * Returns true unless the configured DBName is "mssql" and the connection's major version is
     * 10 or lower. For example, major version 11 gives true and 10 gives false. Any other DBName
     * skips the check and returns true. A failure while reading metadata is logged and rethrown,
     * and the connection is closed quietly on every path.
     */
    public boolean checkMSSQLVersion() throws Exception {
        logger.log(Level.INFO, "Inside checkMSSQLVersion() method");
        String dbName = PersistenceInitializer.getConfigurationValue("DBName");
        boolean versiongrt2008 = true;
        Connection conn = null;

        // This comparison is case-sensitive and reads the persistence configuration, whereas
        // createMssqlIndex asks ConnectionUtil for the active server and ignores case.
        if (dbName.equals("mssql")) {
            try {
                conn = DBUtilities.getInstance().getConnection();
                int version = conn.getMetaData().getDatabaseMajorVersion();
                logger.log(Level.INFO, "MSSQL version ::: {0}", version);
                // The threshold is strict: only a major version above 10 passes.
                if (version > 10) {
                    versiongrt2008 = true;
                } else {
                    logger.log(Level.SEVERE, "MSSQL version 2008 is not supported.");
                    versiongrt2008 = false;
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception occurs while getting major version of SQL server " + ex);
                throw ex;
            } finally {
                DBUtilities.closeQuietly(conn);
            }
        } else {
            logger.log(Level.INFO, "DB is not MSSQL. So, not validating.");
        }
        return versiongrt2008;
    }

    /**
     * Creates a nonclustered index on ApprovalDetails keyed by APPROVERID and APPROVAL_LEVEL_ID
     * that also carries ISDELETED. Queries filtering on the two key columns can then read the
     * deleted flag from the index itself. On any other active server nothing is executed.
     */
    public void createMssqlIndex() throws Exception {
        if ("mssql".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())) {
            String indexSQL = "CREATE NONCLUSTERED INDEX IX_ApprovalDetails_COVERING ON ApprovalDetails (APPROVERID, APPROVAL_LEVEL_ID) INCLUDE (ISDELETED);";
            RelationalAPI.getInstance().execute(indexSQL);
        }
    }

    /**
     * Builds a map from user id to email address. The users are the members of the given
     * escalation list (when escalateToID is non-null) plus every active user holding the
     * SDOrgAdmin role. Each candidate is reloaded through ServiceDeskUtil's user-groups query and
     * kept only if SDUser.STATUS is ACTIVE, a contact-info row exists and its EMAILID is
     * non-empty. Any failure is wrapped in a ServiceDeskException with error code 18020.
     */
    public Hashtable getUsersToNofity(Long escalateToID, String type) throws ServiceDeskException, Exception {

        logger.log(Level.FINE, " inside getUsersToNofity ");

        Hashtable hash = new Hashtable();
        try {
            // A set merges candidates, so a user who is both an escalation target and an org admin
            // is looked up and mapped once.
            Set usersToNotify = new HashSet();
            ArrayList orgAdminUsers = new ArrayList();
            SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
            sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
            sql.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            sql.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
            sql.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
            sql.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
            sql.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "*"));
            sql.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
            sql.addSelectColumn(Column.getColumn("AaaRole", "NAME"));

            Join sduserJoin = new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN);
            sql.addJoin(sduserJoin);
            Join aaaLogin = new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN);
            sql.addJoin(aaaLogin);
            Join aaaAccount = new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN);
            sql.addJoin(aaaAccount);
            Join aaaAuthorizedRole = new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN);
            sql.addJoin(aaaAuthorizedRole);
            // Although AaaRole is left-joined, the criteria below test AaaRole.NAME, so only rows
            // that found a role can match.
            Join aaaRole = new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN);
            sql.addJoin(aaaRole);
            Criteria orgAdminCriteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDOrgAdmin", QueryConstants.EQUAL, false);
            orgAdminCriteria = orgAdminCriteria.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL, false));
            sql.setCriteria(orgAdminCriteria);

            DataObject rolesDObj = DataAccess.get(sql);
            if (rolesDObj.containsTable("AaaUser")) {
                Iterator iter = rolesDObj.getRows("AaaUser");
                Row row;
                while (iter.hasNext()) {
                    row = (Row) iter.next();
                    orgAdminUsers.add((Long) row.get("USER_ID"));
                }
            }
            if (escalateToID != null) {
                // Escalation targets come straight from EscalateToN.USERID without any status
                // filter. The values are cast to Long in the loop below, so the vector must hold
                // Long ids.
                Vector users = DBUtilities.getInstance().getResultVector("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToID, QueryConstants.EQUAL), "USERID");
                usersToNotify.addAll(users);
            }

            usersToNotify.addAll(orgAdminUsers);

//get the to addresses, for which, the notification is to be sent
            Iterator itr = usersToNotify.iterator();

            while (itr.hasNext()) {
                Long uID = (Long) itr.next();
                SelectQuery sqi = ServiceDeskUtil.getInstance().getUserGroupsFilterQuery(uID);
                Criteria c = new Criteria(Column.getColumn("AaaUser", "USER_ID"), uID, QueryConstants.EQUAL);
                sqi.setCriteria(c);
                DataObject userDO = DataAccess.get(sqi);
                // STATUS is checked again here because escalation targets were not filtered by
                // status; org admins already passed the ACTIVE filter in the role query.
                String isActive = (String) userDO.getFirstValue("SDUser", "STATUS");
                if (userDO.containsTable("AaaUserContactInfo") && isActive.equals("ACTIVE")) {

                    Long contID = (Long) userDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
                    // A contact-info link alone is not enough: the email must also be non-null and
                    // non-empty before the user enters the map.
                    if (contID != null) {
                        String temp = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
                        if (temp != null && !temp.equals("")) {
                            hash.put(uID, temp);
                        }
                    }
                }
            }//End of while
        }//End of try
        catch (Exception e) {
            // The original cause is kept inside the wrapper, so callers see one exception type
            // with error code 18020 whatever step failed.
            ServiceDeskException sde = new ServiceDeskException("Problem occured while fetching the to addresses, for which the notification is to be sent.", e);
            sde.setErrorCode(18020);
            throw sde;
        }
        logger.log(Level.FINE, " hash getUsersToNofity {0}", hash);
        return hash;
    }

    /**
     * Fills UDFHistoryMapping for user-defined field history. It runs one pass for rows with no
     * helpdesk, then one pass per helpdesk id from MDHSettings, in the map's key order. The
     * do-while makes the null pass run even when no helpdesks exist. For example, helpdesk ids {3,
     * 7} give passes for null, 3 and 7.
     */
    public void handleUDFHistory() throws Exception {
        logger.log(Level.INFO, "::::::::::::::::::::: UDF HISTORY MIGRATION STARTED :::::::::::::::::::::::");
        logger.log(Level.INFO, "::::::::::::::::::::: MAPPING DATA POPULATION STARTED :::::::::::::::::::::::");

        Map<Long, String> helpdeskDetails = MDHSettings.getInstance().getAllHelpdeskNames();
        Iterator<Long> helpdeskIterator = helpdeskDetails.keySet().iterator();
        // The first pass runs with a null helpdesk, then each known helpdesk follows
        Long helpDeskID = null;
        do {
            logger.log(Level.INFO, "::::::::::::::::::::: STARTED PROCESSING HELPDESK : {0} :::::::::::::::::::::::", helpDeskID);
            populateUDFHistoryMappingTable(helpDeskID);
            logger.log(Level.INFO, "::::::::::::::::::::: COMPLETED PROCESSING HELPDESK : {0} :::::::::::::::::::::::", helpDeskID);
            // Setting helpDeskID to null when the iterator is exhausted is what ends the loop.
            helpDeskID = helpdeskIterator.hasNext() ? helpdeskIterator.next() : null;
        } while (helpDeskID != null);

        logger.log(Level.INFO, "::::::::::::::::::::: MAPPING DATA POPULATION ENDED :::::::::::::::::::::::");

        logger.log(Level.INFO, "::::::::::::::::::::: UDF HISTORY MIGRATION ENDED :::::::::::::::::::::::");
    }

    /**
     * Turns each AdminAuditHistory row for entity udf_field with a non-null MODULE in this
     * helpdesk into a UDFHistoryMapping row. The module name is resolved to its entity and
     * category ids through EntityDefinition. History rows whose module name has no
     * EntityDefinition entry produce no mapping. Rows are read and inserted in pages of 50000,
     * ordered by HISTORYID.
     */
    private void populateUDFHistoryMappingTable(Long helpdeskID) throws DataAccessException {
        logger.log(Level.INFO, "::::::::::::::::::::: MODULE DATA COLLECTION STARTED :::::::::::::::::::::::");
        Map<String, Map.Entry<Long, Long>> moduleNameVsDetails = new HashMap<String, Map.Entry<Long, Long>>();
        SelectQuery getAllModuleDetails = new SelectQueryImpl(Table.getTable("EntityDefinition"));
        getAllModuleDetails.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
        getAllModuleDetails.addSelectColumn(Column.getColumn("EntityDefinition", "API_NAME"));
        getAllModuleDetails.addSelectColumn(Column.getColumn("EntityDefinition", "CATEGORY_ID"));
        Criteria helpdeskCriteria = new Criteria(Column.getColumn("EntityDefinition", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL);
        // Modules defined for this helpdesk and modules with a null HELPDESKID are both loaded, so
        // helpdesk-less modules also resolve in every helpdesk pass.
        helpdeskCriteria = helpdeskCriteria.or(new Criteria(Column.getColumn("EntityDefinition", "HELPDESKID"), null, QueryConstants.EQUAL));
        getAllModuleDetails.setCriteria(helpdeskCriteria);
        DataObject moduleDO = DataAccess.get(getAllModuleDetails);
        Iterator<Row> iterator = moduleDO.getRows("EntityDefinition");
        while (iterator.hasNext()) {
            Row row = iterator.next();
            Map.Entry<Long, Long> entry = new AbstractMap.SimpleEntry<Long, Long>(row.getLong("ENTITY_ID"), row.getLong("CATEGORY_ID"));
            // Keys are API_NAME values. If two loaded modules share a name, the one read last
            // wins, because put replaces the earlier entry.
            moduleNameVsDetails.put(row.getString("API_NAME"), entry);
        }
        logger.log(Level.INFO, "::::::::::::::::::::: MODULE DATA COLLECTION ENDED :::::::::::::::::::::::");

        final int start = 1;
        final int limit = 50000;
        // currentStart advances by limit after each full page: 1, then 50001, then 100001.
        int currentStart = start;

        while (true) {
            SelectQuery getUDFHistory = new SelectQueryImpl(Table.getTable("AdminAuditHistory"));
            getUDFHistory.addSelectColumn(Column.getColumn("AdminAuditHistory", "HISTORYID"));
            getUDFHistory.addSelectColumn(Column.getColumn("AdminAuditHistory", "MODULE"));
            getUDFHistory.addSelectColumn(Column.getColumn("AdminAuditHistory", "ENTITYID"));
            getUDFHistory.addSelectColumn(Column.getColumn("AdminAuditHistory", "HELPDESKID"));
            // Sorting by HISTORYID gives a fixed order, so successive ranges neither repeat nor
            // skip rows while the matching set stays unchanged.
            getUDFHistory.addSortColumn(new SortColumn(Column.getColumn("AdminAuditHistory", "HISTORYID"), true));
            Criteria criteria = new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), "udf_field", QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), null, QueryConstants.NOT_EQUAL));
            // History rows are restricted to exactly this helpdesk id, unlike the module lookup
            // above, which also takes helpdesk-less modules.
            criteria = criteria.and(new Criteria(Column.getColumn("AdminAuditHistory", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL));
            getUDFHistory.setCriteria(criteria);
            getUDFHistory.setRange(new Range(currentStart, limit));

            DataObject udfHistoryDO = DataAccess.get(getUDFHistory);

            // A fresh DataObject per page keeps at most one page of mapping rows in memory before
            // they are added.
            DataObject mappingDO = DataAccess.constructDataObject();
            Iterator<Row> udfHistoryDORows = udfHistoryDO.getRows("AdminAuditHistory");

            while (udfHistoryDORows.hasNext()) {
                Row row = udfHistoryDORows.next();
                String moduleName = row.getString("MODULE");
                Map.Entry<Long, Long> moduleVsCategory = moduleNameVsDetails.get(moduleName);
                if (moduleVsCategory != null) {
                    Row mappingRow = new Row("UDFHistoryMapping");
                    mappingRow.set("FIELD_ID", row.getLong("ENTITYID"));
                    mappingRow.set("ENTITY_ID", moduleVsCategory.getKey());
                    mappingRow.set("CATEGORY_ID", moduleVsCategory.getValue());
                    // HELPDESKID is copied from the history row itself, not from the loop's
                    // helpdeskID argument.
                    mappingRow.set("HELPDESKID", row.getLong("HELPDESKID"));
                    mappingRow.set("HISTORYID", row.getLong("HISTORYID"));
                    mappingDO.addRow(mappingRow);
                }
            }

            // add is called for every page, including one where no history row found a module and
            // mappingDO is empty.
            DataAccess.add(mappingDO);

            // A page shorter than limit is the last one. With exactly 50000 matching rows, the
            // loop runs one more query, which returns nothing and then stops.
            if (udfHistoryDO.size("AdminAuditHistory") < limit) {
                break;
            } else {
                currentStart += limit;
            }
        }

    }

    /**
     * Replaces this platform's restore script with its shipped _new copy while keeping the -Xms
     * and -Xmx values from the current script. It also deletes the other platform's _new copy. The
     * platform is chosen by whether os.name contains "windows" after lowercasing: "Windows Server"
     * selects restoreData.bat, and any other name selects restoreData.sh.
     */
    public void handleRestoreScript() throws Exception {
        logger.log(Level.INFO, "Replacing the restore scripts and retaining the memory aloocation changes ");
        String serverHome = System.getProperty("server.dir");
        // Lowercasing with Locale.ENGLISH keeps the "windows" test independent of the machine's
        // default locale.
        String osName = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH);
        String oldRestoreScript = "";
        String newRestoreScript = "";

        if (osName.indexOf("windows") != -1) {
            File fileToDelete = new File(serverHome + File.separator + "bin" + File.separator + "restoreData.sh_new");
            fileToDelete.delete();
            newRestoreScript = serverHome + File.separator + "bin" + File.separator + "restoreData.bat_new";
            oldRestoreScript = serverHome + File.separator + "bin" + File.separator + "restoreData.bat";

            // The heap values must be copied into the _new file before the old script is deleted,
            // because they are read from the old script.
            modifyRestoreScripts(oldRestoreScript, newRestoreScript);

            File fileToDelete1 = new File(oldRestoreScript);
            // The old script is deleted before the rename because File.renameTo's behaviour when
            // the target already exists depends on the platform.
            fileToDelete1.delete();
            File newrestorescript = new File(newRestoreScript);
            newrestorescript.renameTo(new File(oldRestoreScript));
        } else {

            File fileToDelete = new File(serverHome + File.separator + "bin" + File.separator + "restoreData.bat_new");
            fileToDelete.delete();

            newRestoreScript = serverHome + File.separator + "bin" + File.separator + "restoreData.sh_new";
            oldRestoreScript = serverHome + File.separator + "bin" + File.separator + "restoreData.sh";

            modifyRestoreScripts(oldRestoreScript, newRestoreScript);

            File fileToDelete1 = new File(oldRestoreScript);
            fileToDelete1.delete();
            File newrestorescript = new File(newRestoreScript);
            newrestorescript.renameTo(new File(oldRestoreScript));
        }
        logger.log(Level.INFO, "Exiting handleRestoreScript Successfully");
    }

    /**
     * Reads the heap settings from oldRestoreFile and writes them into newRestoreFile in place of
     * its -Xms256m and -Xmx1024m values. Lines starting with "rem " are ignored when reading and
     * copied unchanged when writing. For example, an old line containing "-Xms512m -Xmx2048m"
     * gives initMemory 512m and maxMemory 2048m, so "-Xms256m" becomes "-Xms512m". If several
     * lines carry a setting, the last one read wins.
     */
    private void modifyRestoreScripts(String oldRestoreFile, String newRestoreFile) throws Exception {
        logger.log(Level.INFO, "Going to migrate -Xms and -Xmx values from restoreData.bat/sh to restoreData.bat_new/sh_new");
        StringBuffer fileContent = new StringBuffer();
        BufferedReader br = null;
        BufferedWriter bw = null;
        String initMemory = "";
        String maxMemory = "";
        try {
            br = new BufferedReader(new FileReader(oldRestoreFile));
            String line = null;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("rem ")) {
                    continue;
                }
                if (line.contains("-Xms")) {
                    // The value is the text after the four-character flag up to the next space.
                    // For example, "java -Xmx2048m -cp x" yields "2048m", and a flag at the end of
                    // the line yields the rest of the line.
                    String subStr = line.substring(line.indexOf("-Xms") + 4);
                    initMemory = subStr.split(" ")[0];
                }
                if (line.contains("-Xmx")) {
                    String subStr = line.substring(line.indexOf("-Xmx") + 4);
                    maxMemory = subStr.split(" ")[0];
                }
            }
            // br is reused for the second file, so the first reader is closed here; the finally
            // block closes only whichever reader br holds last.
            br.close();

            // The whole new file is buffered in fileContent before a writer is opened on the same
            // path, because FileWriter truncates the file when it is opened.
            br = new BufferedReader(new FileReader(newRestoreFile));
            line = null;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("rem ")) {
                    fileContent.append(line + "\n");
                    continue;
                }
                // Only these exact default strings are replaced. A _new file carrying any other
                // -Xms or -Xmx value keeps its own.
                if (line.contains("-Xms256m")) {
                    line = line.replace("-Xms256m", "-Xms" + initMemory);
                }
                if (line.contains("-Xmx1024m")) {
                    line = line.replace("-Xmx1024m", "-Xmx" + maxMemory);
                }

                // Every line is rewritten with a "\n" ending, whatever line ending the file had.
                fileContent.append(line + "\n");
            }

            bw = new BufferedWriter(new FileWriter(newRestoreFile));
            bw.write(fileContent.toString());

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (br != null) {
                br.close();
            }

            if (bw != null) {
                bw.close();
            }
        }
    }

    /**
     * For each named file under server.dir/conf, narrows the first Connector's ciphers and/or
     * sslEnabledProtocols to the entries allowed in conf/securitysettings.json. A file is
     * rewritten only if either list changed. Connectors that are not https or lack a ciphers
     * attribute are skipped. When none of the present entries is allowed, the JSON's default list
     * is written instead. A missing file throws, and files processed earlier stay rewritten.
     */
    public void removeWeakCiphers(Boolean modifytls, Boolean modifyciphers, List<String> fileList) throws Exception {
        logger.log(Level.INFO, "Method calling :::: Inside of removeWeakCiphers.");
        String filePath = System.getProperty("server.dir") + File.separator + "conf";
        File file = null;
        String readFile;
        String serverHome = SDDataManager.getInstance().getRootDir();
        readFile = serverHome + File.separator + "conf" + File.separator + "securitysettings.json";
        FileReaderUtil fileReader = new FileReaderUtil();
        // securitysettings.json is read once under SDDataManager's root directory and shared by
        // every file in fileList.
        JSONObject jsonObj = fileReader.getFileAsJsonObject(readFile);
        for (String fileName : fileList) {
            String ciphers = null;
            String sslEnabledProtocols = null;
            // The change flags are reset per file, so one file's change does not force another
            // file to be written.
            Boolean isCiphersModified = false;
            Boolean isTlsModified = false;
            file = new File(filePath + File.separator + fileName);
            logger.log(Level.INFO, "Processing FILE :::: " + file);
            if (file.exists()) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // External general and parameter entities are turned off before parsing, so the
                // parser does not pull outside content into the document.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                Document document = factory.newDocumentBuilder().parse(file);
                Element rootElement = document.getDocumentElement();
                NodeList nodeList = rootElement.getElementsByTagName("Connector");
                // Only the first Connector element in the file is examined; any later Connector
                // keeps its attributes.
                Element prop = (Element) nodeList.item(0);
                if (!(prop.hasAttribute("scheme") && "https".equals(prop.getAttribute("scheme")) && prop.hasAttribute("ciphers"))) {
                    continue;
                }
                if (modifyciphers) {
                    JSONArray allowedCiphers = jsonObj.getJSONObject("security_settings").getJSONObject("tls_and_ciphers").getJSONArray("ciphers");
                    JSONArray defaultCiphers = jsonObj.getJSONObject("security_settings").getJSONObject("default_values").getJSONArray("ciphers");
                    // Filtering follows the file's own order, not the allowed list's. With ciphers
                    // "A,B,C" and allowed [C, A], the result is "A,C"; a name repeated in the file
                    // is kept each time.
                    for (String cipher : prop.getAttribute("ciphers").split(",")) {
                        for (int i = 0; i < allowedCiphers.length(); i++) {
                            String allowedCipher = allowedCiphers.getString(i);
                            if (allowedCipher.equals(cipher)) {
                                if (ciphers == null) {
                                    ciphers = cipher;
                                } else {
                                    ciphers = ciphers + "," + cipher;
                                }
                            }
                        }
                    }
                    // If nothing survived filtering, ciphers is still null and is filled from the
                    // default list joined by commas. This guarantees a value before the split
                    // below.
                    if (ciphers == null) {
                        for (int i = 0; i < defaultCiphers.length(); i++) {
                            if (ciphers == null) {
                                ciphers = defaultCiphers.getString(i);
                            } else {
                                ciphers = ciphers + "," + defaultCiphers.getString(i);
                            }
                        }
                    }
                    List<String> presentCiphers = Arrays.asList(prop.getAttribute("ciphers").split(","));
                    List<String> modifiedCiphers = Arrays.asList(ciphers.split(","));
                    // Lists are compared in order. Since filtering never reorders, a difference
                    // means an entry was dropped or the defaults replaced the list.
                    if (!presentCiphers.equals(modifiedCiphers)) {
                        isCiphersModified = true;
                    }
                    logger.log(Level.INFO, "ciphers :::: " + ciphers);
                    // The attribute is set even when unchanged; only the flags decide whether the
                    // file is written.
                    prop.setAttribute("ciphers", ciphers);
                }
                if (modifytls) {
                    JSONArray allowedTLS = jsonObj.getJSONObject("security_settings").getJSONObject("tls_and_ciphers").getJSONArray("tls_version");
                    JSONArray defaultTLS = jsonObj.getJSONObject("security_settings").getJSONObject("default_values").getJSONArray("tls_version");
                    // If the connector has no sslEnabledProtocols attribute, getAttribute returns
                    // an empty string. Nothing then matches the allowed list, and the defaults are
                    // used.
                    for (String tls : prop.getAttribute("sslEnabledProtocols").split(",")) {
                        for (int i = 0; i < allowedTLS.length(); i++) {
                            String allowedTls = allowedTLS.getString(i);
                            if (allowedTls.equals(tls)) {
                                if (sslEnabledProtocols == null) {
                                    sslEnabledProtocols = tls;
                                } else {
                                    sslEnabledProtocols = sslEnabledProtocols + "," + tls;
                                }
                            }
                        }
                    }
                    if (sslEnabledProtocols == null) {
                        for (int i = 0; i < defaultTLS.length(); i++) {
                            if (sslEnabledProtocols == null) {
                                sslEnabledProtocols = defaultTLS.getString(i);
                            } else {
                                sslEnabledProtocols = sslEnabledProtocols + "," + defaultTLS.getString(i);
                            }
                        }
                    }
                    List<String> presentTls = Arrays.asList(prop.getAttribute("sslEnabledProtocols").split(","));
                    List<String> modifiedTLS = Arrays.asList(sslEnabledProtocols.split(","));
                    if (!presentTls.equals(modifiedTLS)) {
                        isTlsModified = true;
                    }
                    logger.log(Level.INFO, "sslEnabledProtocols :::: " + sslEnabledProtocols);
                    prop.setAttribute("sslEnabledProtocols", sslEnabledProtocols);
                }
                if (isCiphersModified || isTlsModified) {
                    // The whole document is written from its root element, so edits outside the
                    // Connector survive the rewrite.
                    writeToFile(rootElement, filePath + File.separator + fileName);
                }
            } else {
                throw new Exception("File not found : " + file);
            }

        }

    }

    /**
     * Sets the value attribute of the first property element whose name equals propertyName in
     * conf/security-properties.xml and saves the file. If no property matches,
     * updateSecurityProperties appends a new one instead. Exceptions are printed rather than
     * thrown, so the method returns normally either way.
     */
    public void updateEntryInSecurityProperties(String propertyName, String propertyValue) {
        logger.log(Level.INFO, "Inside updateEntryInSecurityProperties()");
        Boolean isPropertyFound = false;
        DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
        File propertiesFile = new File(System.getProperty("server.dir") + File.separator + "conf" + File.separator + "security-properties.xml");
        try {
            Document doc = builder.parse(propertiesFile);
            NodeList properties = doc.getElementsByTagName("property");
            for (int i = 0; i < properties.getLength(); i++) {
                Element property = (Element) properties.item(i);
                String nameAttribute = property.getAttribute("name");
                if (nameAttribute.equals(propertyName)) {
                    property.setAttribute("value", propertyValue);
                    isPropertyFound = true;
                    // Stopping at the first match leaves any later property with the same name
                    // unchanged.
                    break;

                }
            }
            if (isPropertyFound) {
                // This save uses a plain Transformer without the indent setting that writeToFile
                // applies.
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                DOMSource source = new DOMSource(doc);
                StreamResult result = new StreamResult(propertiesFile);
                transformer.transform(source, result);
            } else {
                // updateSecurityProperties parses the file again from disk; nothing was saved on
                // this path, so it sees the unchanged file.
                updateSecurityProperties(propertyName, propertyValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.INFO, "finished updateEntryInSecurityProperties()");
    }

    /**
     * Appends a property element with the given name and value under the first properties element
     * and saves the whole document through writeToFile. It does not look for an existing property
     * of that name, so a direct call can add a second one. updateEntryInSecurityProperties calls
     * it only after finding no match. Exceptions are printed and not rethrown.
     */
    public void updateSecurityProperties(String name, String value) {
        logger.log(Level.INFO, "entering updateSecurityProperties");
        DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
        File propertiesFile = new File(System.getProperty("server.dir") + File.separator + "conf" + File.separator + "security-properties.xml");
        try {
            Document doc = builder.parse(propertiesFile);
            Element node = (Element) doc.getElementsByTagName("properties").item(0);
            Element newProperty = doc.createElement("property");
            newProperty.setAttribute("name", name);
            newProperty.setAttribute("value", value);
            node.appendChild(doc.adoptNode(newProperty));
            writeToFile(doc.getDocumentElement(), propertiesFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.INFO, "finished updateSecurityProperties");
    }

    /**
     * Reports whether the Services row selected by SERVICENAME has a CONFIGURATION JSON containing
     * SERVER_NAME. Only the first matching row is inspected. No row, a null configuration or a
     * missing key each give false. Exceptions are logged and rethrown.
     */
    private boolean handleMigrationForSolarwinds() throws Exception {
        logger.log(Level.INFO, "Handling Migration for Solarwinds Started");
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Services"));
            sql.addSelectColumn(Column.getColumn("Services", "SERVICEID"));
            sql.addSelectColumn(Column.getColumn("Services", "CONFIGURATION"));
            sql.setCriteria(new Criteria(Column.getColumn("Services", "SERVICENAME"), "solarwinds", 0));
            DataObject dObj = DataAccess.get(sql);
            if (dObj.containsTable("Services")) {
                Row row = dObj.getFirstRow("Services");
                // CONFIGURATION is stored as text and parsed into a JSONObject here; a value that
                // is not valid JSON makes the constructor throw, which the catch rethrows.
                JSONObject configuration = (row.get("CONFIGURATION") != null) ? new JSONObject(row.get("CONFIGURATION").toString()) : null;
                if (configuration != null && configuration.has("SERVER_NAME")) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching details for services for solarwinds integration" + e.getMessage());
            throw e;
        }

    }

    /**
     * Returns true without prompting when the integration has no SERVER_NAME configured. Otherwise
     * it shows the re-save instructions in a confirm dialog and returns the user's answer. In
     * console mode a yes/no prompt is appended to the text; both modes call showMessage and use
     * its result.
     */
    public boolean toShowMessageForSolarwinds() throws Exception {
        boolean canProceedUpgrade = true;
        if (handleMigrationForSolarwinds()) {
            String message = "SolarWinds integration exists in the environment. We have added custom trust store  for security reasons.\n Go to Admin > Integrations > Third Party > SolarWinds Integration,click the Test Connection and Save button. \n Then, select the Trust security certificates and proceed option and again click the Test Connection and Save button to complete the integration process.";

            if (!UpdateManager.isGUI()) {
                message = message + "\n\n\nEnter Yes(y) to proceed or No(n) to stop the upgrade.";
                canProceedUpgrade = showMessage(message, "showConfirmDialog", "Alert!");
            } else {
                canProceedUpgrade = showMessage(message, "showConfirmDialog", "Alert!");
            }
            // The extra check only logs the refusal; the returned value is the same
            // canProceedUpgrade either way.
            if (!canProceedUpgrade) {
                logger.log(Level.INFO, "Note :: Exception in Solarwinds Integration showMessage during Migration");
                return false;
            }
        }
        return canProceedUpgrade;
    }

    /**
     * Adds isTrustStoreNeeded=true to the CONFIGURATION JSON of the same Services row that
     * handleMigrationForSolarwinds inspects, then writes the row back. Nothing is written when
     * there is no row, the configuration is null, or it lacks SERVER_NAME. The JSON is serialised
     * again in full, so its existing keys are kept.
     */
    public void updateTrustStoreNeeded() throws Exception {
        logger.log(Level.INFO, "CustomTrustStore required for the SolarWinds Server");
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Services"));
            sql.addSelectColumn(Column.getColumn("Services", "SERVICEID"));
            sql.addSelectColumn(Column.getColumn("Services", "CONFIGURATION"));
            sql.setCriteria(new Criteria(Column.getColumn("Services", "SERVICENAME"), "solarwinds", 0));
            DataObject dObj = DataAccess.get(sql);
            if (dObj.containsTable("Services")) {
                Row row = dObj.getFirstRow("Services");
                JSONObject configuration = (row.get("CONFIGURATION") != null) ? new JSONObject(row.get("CONFIGURATION").toString()) : null;
                if (configuration != null && configuration.has("SERVER_NAME")) {
                    logger.log(Level.INFO, "Server Configured successfully");
                    configuration.put("isTrustStoreNeeded", true);
                    row.set("CONFIGURATION", configuration.toString());
                    // The row must be marked updated in dObj before DataAccess.update, or the
                    // change to CONFIGURATION is not sent to the database.
                    dObj.updateRow(row);
                    DataAccess.update(dObj);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching details for  for solarwinds integration" + e.getMessage());
            throw e;
        }

    }

    /**
     * Serialises the given element with indentation to fileName, creating the file first if it is
     * absent. FileWriter replaces any existing content, so the file ends up holding only this
     * element's subtree. Both callers pass the document root, which keeps the whole document.
     */
    private static void writeToFile(Element rootElement, String fileName) throws Exception {
        TransformerFactory fac = TransformerFactory.newInstance();
        Transformer trans = fac.newTransformer();
        trans.setOutputProperty(OutputKeys.INDENT, "yes");
        File file = new File(fileName);
        if (!file.exists()) {
            file.createNewFile();
        }
        DOMSource domSource = new DOMSource(rootElement);
        FileWriter writer = new FileWriter(file);
        StreamResult streamResult = new StreamResult(writer);
        trans.transform(domSource, streamResult);
        if (writer != null) {
            writer.flush();
            writer.close();
        }
    }

    /**
     * Deletes the AdditionalFieldListView entries by name from VIEWCONFIGURATION and
     * ACCOLUMNCONFIGURATIONLIST. The two deletes are separate calls, so if the second fails, the
     * first has already run.
     */
    public void deleteCommonListViewConfigEntries() throws Exception {
        logger.log(Level.INFO, "Inside deleteCommonListViewConfigEntries()");
        Criteria criteria1 = new Criteria(new Column("VIEWCONFIGURATION", "VIEWNAME"), "AdditionalFieldListView", QueryConstants.EQUAL);
        DataAccess.delete("VIEWCONFIGURATION", criteria1);
        Criteria criteria2 = new Criteria(new Column("ACCOLUMNCONFIGURATIONLIST", "NAME"), "AdditionalFieldListView", QueryConstants.EQUAL);
        DataAccess.delete("ACCOLUMNCONFIGURATIONLIST", criteria2);
        logger.log(Level.INFO, "Deleted common entries in VIEWCONFIGURATION and ACCOLUMNCONFIGURATIONLIST");
    }

    /**
     * Deletes user-merge DynamicNotifications rows whose MODULEID has no matching
     * UserOpNotification.ERRORLOGID. The left join leaves the UserOpNotification columns null for
     * such rows, and the null criterion selects them. Rows with a match are kept. Failures are
     * printed and rethrown.
     */
    public void deleteOrphanDynamicNotificationsOfUsermerge() throws Exception {
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("DynamicNotifications");
            deleteQuery.addJoin(new Join("DynamicNotifications", "UserOpNotification", new String[]{"MODULEID"}, new String[]{"ERRORLOGID"}, Join.LEFT_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("DynamicNotifications", "NOTIFY_TYPE"), "user-merge", QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("UserOpNotification", "ERRORLOGID"), null, QueryConstants.EQUAL));
            deleteQuery.setCriteria(criteria);
            DataAccess.delete(deleteQuery);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Reads the generated RDSID values that UVHValues recorded for the patterns RdsMethods:rdsid:6
     * and RdsMethods:rdsid:5 of the remote-desktop conf file. It deletes RdsMethods rows by those
     * two ids with comparison code 9, then renames every row that remains. The row with the first
     * id gets the web-remote names and resource keys, and every other row gets the second set.
     */
    public void updateRdsMethodsEntries() throws Exception {
        logger.log(Level.INFO, "Within updateRdsMethodsEntries()");
        SelectQueryImpl uvhSq = new SelectQueryImpl(Table.getTable("UVHValues"));
        uvhSq.addSelectColumn(Column.getColumn("UVHValues", "*"));
        Criteria c = new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), "RdsMethods", 0);
        c = c.and(new Criteria(Column.getColumn("UVHValues", "COLUMN_NAME"), "rdsid", 0));
        SelectQueryImpl confSq = new SelectQueryImpl(Table.getTable("ConfFile"));
        confSq.addSelectColumn(Column.getColumn("ConfFile", "FILEID"));
        Criteria confCri = new Criteria(Column.getColumn("ConfFile", "URL"), "file:${server.home}/conf/Asset/mdh-it-RemoteDesktop.xml", 0);
        confSq.setCriteria(confCri);
        DerivedColumn column = new DerivedColumn("FILEID", confSq);
        // The FILEID subquery narrows UVHValues to rows generated from the one conf file whose URL
        // is given above, so patterns from other files are not picked up.
        Criteria cr = new Criteria(Column.getColumn("UVHValues", "FILEID"), column, QueryConstants.IN);
        c = c.and(cr);
        uvhSq.setCriteria(c);
        DataObject uvhDob = DataAccess.get(uvhSq);
        Criteria webRdpUvhCri = new Criteria(Column.getColumn("UVHValues", "PATTERN"), "RdsMethods:rdsid:6", QueryConstants.EQUAL);
        Row webRdpUvhRow = uvhDob.getRow("UVHValues", webRdpUvhCri);
        Long webRdpGenValue = webRdpUvhRow.getLong("GENVALUES");

        Criteria uemUvhCri = new Criteria(Column.getColumn("UVHValues", "PATTERN"), "RdsMethods:rdsid:5", QueryConstants.EQUAL);
        Row uemRdpUvhRow = uvhDob.getRow("UVHValues", uemUvhCri);
        Long uemGenValue = uemRdpUvhRow.getLong("GENVALUES");

        // Index 0 holds the first pattern's id and index 1 the second's; the rename loop tests
        // only index 0's value.
        Long[] rdsIds = new Long[2];
        rdsIds[0] = webRdpGenValue;
        rdsIds[1] = uemGenValue;
        DeleteQueryImpl dq = new DeleteQueryImpl("RdsMethods");
        Criteria otherEntryCrit = new Criteria(Column.getColumn("RdsMethods", "RDSID"), rdsIds, 9);
        dq.setCriteria(otherEntryCrit);
        DataAccess.delete(dq);


        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RdsMethods"));
        sq.addSelectColumn(Column.getColumn("RdsMethods", "RDSID"));
        sq.addSelectColumn(Column.getColumn("RdsMethods", "NAME"));
        sq.addSelectColumn(Column.getColumn("RdsMethods", "DISPLAYNAME"));
        sq.addSelectColumn(Column.getColumn("RdsMethods", "DESCRIPTION"));

        DataObject rdsDob = DataAccess.get(sq);
        Iterator rdsItr = rdsDob.getRows("RdsMethods");
        while(rdsItr.hasNext()) {
            Row row = (Row) rdsItr.next();
            // Both sides are Long objects, so equals compares their values. Any row whose RDSID
            // differs from the first id falls into the else branch.
            if(row.getLong("RDSID").equals(webRdpGenValue)) {
                row.set("NAME", "Web Remote");
                row.set("DISPLAYNAME", "sdp.webrdp.remote");
                row.set("DESCRIPTION", "webremote.remote.description");
            } else {
                row.set("NAME", "UEM Product");
                row.set("DISPLAYNAME", "sdp.uemproduct.remote");
                row.set("DESCRIPTION", "uemproduct.remote.description");
            }
            rdsDob.updateRow(row);
        }
        // All renamed rows are written in one update call after the loop.
        DataAccess.update(rdsDob);
        logger.log(Level.INFO, "Finished updateRdsMethodsEntries()");
    }
    
    /**
     * Deletes every UserDepartment row whose DEPTID belongs to a DepartmentDefinition row with
     * ISDELETED true. Using a subquery means the department ids are never loaded into memory.
     * getPermissionToDeleteUserAssociationsOfInactiveDepts counts rows with an identical
     * criterion.
     */
    public void deleteUserAssociationsOfInactiveDepts() throws Exception {
        logger.log(Level.INFO, "Inside deleteUserAssociationsOfInactiveDepts()");
        SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
        Criteria criteria = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), true,0);
        subQuery.setCriteria(criteria);
        subQuery.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        Criteria deleteCriteria = new Criteria(new Column("UserDepartment", "DEPTID"), new DerivedColumn("DEPTID", subQuery), QueryConstants.IN);
        DataAccess.delete("UserDepartment", deleteCriteria);
        logger.log(Level.INFO, "Completed deleteUserAssociationsOfInactiveDepts()");
    }
    
    /**
     * Counts the UserDepartment rows that deleteUserAssociationsOfInactiveDepts would remove. When
     * the count is positive, it tells the user how many will be deleted. In console mode the
     * yes/no answer becomes the return value. In GUI mode getConfirmationFor is called and
     * canProceedUpgrade stays true. A zero count returns true without any message.
     */
    public boolean getPermissionToDeleteUserAssociationsOfInactiveDepts() throws Exception {
        boolean canProceedUpgrade = true;
        SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
        Criteria criteria = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), true,0);
        subQuery.setCriteria(criteria);
        subQuery.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        Criteria deleteCriteria = new Criteria(new Column("UserDepartment", "DEPTID"), new DerivedColumn("DEPTID", subQuery), QueryConstants.IN);
        SelectQuery sql = new SelectQueryImpl(Table.getTable("UserDepartment"));
        // Selecting only count(USERID) means the query returns a single number rather than the
        // rows themselves.
        sql.addSelectColumn(Column.getColumn("UserDepartment", "USERID").count());
        sql.setCriteria(deleteCriteria);
        Long count = 0L;
        Connection c=null;
        DataSet ds=null;
        try{
        c = RelationalAPI.getInstance().getConnection();
        ds = RelationalAPI.getInstance().executeQuery(sql,c);
        // The count query yields one row. The loop keeps the last value read, and count stays 0 if
        // no row comes back.
        while (ds.next()) {
            count = ds.getAsLong(1);
        }
        }
        finally{
            // The data set is closed before the connection it was read from, and both close
            // quietly even when the query threw.
            DBUtilities.closeQuietly(ds);
            DBUtilities.closeQuietly(c);
        }
        if(count > 0){
            String message = "During migration, all "+count.toString()+" user associations with inactive departments will be deleted.";

            if (!UpdateManager.isGUI()) {
                message = message + "\n\n\nEnter Yes(y) to proceed or No(n) to stop the upgrade.";
                canProceedUpgrade = showMessage(message, "showConfirmDialog", "Alert!");
            } else {
                this.getConfirmationFor(message);
            }
            if (!canProceedUpgrade) {
                logger.log(Level.INFO, "Note :: Exception in  getPermissionToDeleteUserAssociationsOfInactiveDepts showMessage during Migration");
                return false;
            }
        }
        return canProceedUpgrade;
    }
    
    /**
     * Deletes the ACTableColumns rows whose VIEWNAME is among the VIEWNAME_NO values of
     * ViewConfiguration rows selected by eight name patterns. Each pattern ends in "*" and is
     * compared with operator code 2. The criteria are joined with OR, so a view matching any one
     * pattern is included.
     */
    public void deleteMickyListViewCache() throws Exception{
        logger.log(Level.INFO, "Going to delete cache for listview having column site , department, asset tag, service tag and user ");
        String[] listToDeleteCache = {"GroupView*","AutoAssignWsView*","LoanableAssetsListView*","GroupsView*","LoanedAssetsListView*","LoanExpiredAssetsListView*","AssetView*","LoanRegistryListView*"};
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ViewConfiguration"));
        subQuery.addSelectColumn(Column.getColumn("ViewConfiguration", "VIEWNAME_NO"));
        
        Criteria cri = new Criteria(new Column("ViewConfiguration", "VIEWNAME"), listToDeleteCache[0], 2);
        // The loop starts at index 1 because index 0 seeded cri above; each further pattern widens
        // the match with OR.
        for (int i = 1; i < listToDeleteCache.length; ++i) {
            cri = cri.or(new Criteria(new Column("ViewConfiguration", "VIEWNAME"), listToDeleteCache[i], 2));
        }
       
        subQuery.setCriteria(cri);
        DerivedColumn confCols = new DerivedColumn("ViewConfiguration.VIEWNAME_NO", subQuery);
        // ACTableColumns.VIEWNAME is compared against the subquery's VIEWNAME_NO column with
        // operator code 8. The view definitions in ViewConfiguration themselves are not deleted.
        Criteria colCrit = new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), confCols, 8);
        DataAccess.delete(colCrit);
        logger.log(Level.INFO, "Deleted cache for listview .");
    }

}
