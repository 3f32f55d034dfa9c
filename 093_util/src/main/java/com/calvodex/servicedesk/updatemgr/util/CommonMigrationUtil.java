/*
 * Upgrade-time migration steps for the service desk server, each a public method that runs on its
 * own. They cover database version checks, one-off repairs and backfills through the DataAccess
 * query API, and rewrites of files on disk: updater and restore scripts, connector XML, security
 * properties and per-helpdesk report files. Some come in pairs where a check finds or counts rows
 * and prompts through showMessage, and a companion changes those same rows, as
 * getPermissionToDeleteUserAssociationsOfInactiveDepts does for
 * deleteUserAssociationsOfInactiveDepts. Shared helpers: writeToFile serializes XML for the
 * connector and security-property writers, copyConfigFiles writes classpath resources for
 * handleAdvancedAnalyticsMigration, and updateUpgradeHistoryData relies on updatepatchNumber and
 * updateTimeInPatchStatus. Per-helpdesk work loops over MDHSettings helpdesk ids, and file paths
 * come from the server.dir or user.dir system properties.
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
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.FileReaderUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.update.installer.UpdateManager;
import com.calvodex.au.SDAutoUpgradeUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * Every field declared here is static, and paths come from system properties, so results depend on
 * the JVM's environment rather than on which instance is used.
 */
public class CommonMigrationUtil extends BaseMigrationUtil {

    private static Logger logger = Logger.getLogger(CommonMigrationUtil.class.getName());
    /**
     * Public, static and mutable, so a value set here is seen by every caller in the JVM rather
     * than by one instance.
     */
    public static String error = null;
    public static UpdateEnvironmentVariables updateEnvironmentVariables = null;
    public static String buildNumberStr = null;
    
    /**
     * this method checks the mssql version <br>
     * MSSQL 2008 (major version 10) and below is not supported <br>    
     * @return versiongrt2008 - returns true for major version > 10 or when the DB is not MSSQL
     * @throws Exception
     */
    public boolean checkMSSQLVersion() throws Exception {
        logger.log(Level.INFO, "Inside checkMSSQLVersion() method");
        // DBName is compared case-sensitively with "mssql", so only that exact value opens a
        // connection; any other value returns true without touching the database.
        String dbName = PersistenceInitializer.getConfigurationValue("DBName");
        Connection conn = null;
        boolean versiongrt2008 =  true;
        if(dbName.equals("mssql")) {
            try {
                conn = DBUtilities.getInstance().getConnection();
                int version = conn.getMetaData().getDatabaseMajorVersion();
                logger.log(Level.INFO, "MSSQL version ::: {0}", version);
                // A major version of 10 or below fails, so 10 gives false and 13 gives true.
                // Metadata errors are logged and rethrown, and the finally block closes the
                // connection either way.
                if(version > 10) {
                    versiongrt2008 = true;
                } else {
                    logger.log(Level.SEVERE, "MSSQL version 2008 is not supported.");
                    versiongrt2008 =false;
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
     * updates max heap size in UpdMgr.bat / UpdateManager.sh
     *
     * @return changed: true if the script is changed.
     */
    public boolean updateMaxHeapSizeInUpdateManager() {
        // This is a floor in megabytes: -Xmx values below 512 are raised to 512 and higher values
        // are kept, so this method never lowers the heap.
        long MAX_HEAP_SIZE = 512;
        String osName = System.getProperty("os.name");
        // Script paths are built from user.dir, so the working directory must be the server home;
        // Windows is detected by an os.name containing "Windows".
        String serverHome = System.getProperty("user.dir");
        Boolean isWindows = true;
        boolean noChange = true;
        if (!osName.contains("Windows")) {
            isWindows = false;
        }
        String file, fileTemp;
        if (isWindows) {
            file = serverHome + File.separator + "bin" + File.separator + "scripts" + File.separator + "UpdMgr.bat";
            fileTemp = serverHome + File.separator + "bin" + File.separator + "scripts" + File.separator + "temp_UpdMgr.bat";
        } else {
            file = serverHome + File.separator + "bin" + File.separator + "UpdateManager.sh";
            fileTemp = serverHome + File.separator + "bin" + File.separator + "temp_UpdateManager.sh";
        }
        try {
            BufferedReader reader = null;
            BufferedWriter writer = null;
            try {
                // Lines are copied into a temp file beside the script, and the original is
                // replaced only after the whole copy succeeds and at least one line changed.
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(file))));
                writer = new BufferedWriter(new FileWriter(new File(fileTemp)));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Splitting on the -Xmx pattern leaves the text before and after the flag, and
                    // the number sits between them. For "java -Xmx256m -cp x" the parts are "java
                    // " and " -cp x", so substring(5+4, 19-6-1) = substring(9, 12) = "256", which
                    // is below 512 and becomes "java -Xmx512m -cp x".
                    String parts[] = line.split("-Xmx[0-9]+m");
                    if (parts.length > 1) {
                        long maxHeapSize = Long.valueOf(line.substring(parts[0].length() + 4, line.length() - parts[1].length() - 1));
                        if (maxHeapSize < MAX_HEAP_SIZE) {
                            line = parts[0] + "-Xmx" + MAX_HEAP_SIZE + "m" + parts[1];
                            noChange = false;
                        }
                    }
                    writer.write(line, 0, line.length());
                    writer.newLine();
                }
            } catch (Exception e) {
                new File(fileTemp).delete();
                logger.log(Level.SEVERE, "Error while updating the UpdateManager.bat/UpdateManager.sh: " + e.getMessage());
                e.printStackTrace();
                throw e;
            } finally {
                if (reader != null) {
                    reader.close();
                }
                if (writer != null) {
                    writer.close();
                }
            }
            // An unchanged script is left as it was and the temp copy is dropped; otherwise the
            // original is deleted and the temp file renamed onto its name, and renameTo's result
            // is not checked.
            if (noChange) {
                new File(fileTemp).delete();
            } else {
                File source = new File(file);
                if (source.delete()) {
                    new File(fileTemp).renameTo(source);
                } else {
                    logger.log(Level.SEVERE, "Could not delete existing UpdateManager.bat/UpdateManager.sh file.");
                }
            }
        } catch (Exception e) {
            new File(fileTemp).delete();
            logger.log(Level.SEVERE, "Error during the UpdateManager.bat/UpdateManager.sh for setting max heap size: " + e.getMessage());
            e.printStackTrace();
        }
        // True means at least one line was rewritten with the new heap size.
        return !noChange;
    }


    public void createMssqlIndex() throws Exception {
        // The statement runs only when the active DB server is "mssql" in any letter case, so
        // other databases execute nothing. It builds a nonclustered index on APPROVERID and
        // APPROVAL_LEVEL_ID that also carries ISDELETED.
        if ("mssql".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())) {
            RelationalAPI.getInstance().execute("CREATE NONCLUSTERED INDEX IX_ApprovalDetails_COVERING ON ApprovalDetails (APPROVERID, APPROVAL_LEVEL_ID) INCLUDE (ISDELETED);");
	}    
    }
    
    /**
     * Returns a Hashtable from user id to email address. It covers every active user who is an
     * active SDOrgAdmin or who appears in EscalateToN for escalateToID. Any failure is wrapped in
     * a ServiceDeskException with error code 18020.
     */
    public Hashtable getUsersToNofity(Long escalateToID,String type)throws ServiceDeskException, Exception
        {
            logger.log(Level.FINE," inside getUsersToNofity ");
            
        
                Hashtable hash = new Hashtable();
                try
                {
    	    
    	            Set usersToNotify = new HashSet();
    		    
    	            ArrayList orgAdminUsers = new ArrayList();
    	           	                
                    // AaaUser is inner-joined through SDUser, AaaLogin, AaaAccount and
                    // AaaAuthorizedRole, and left-joined to AaaRole. Only users with a login, an
                    // account and at least one authorized role reach the role and status filter.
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
                    
                    Join sduserJoin = new Join("AaaUser","SDUser",new String []{"USER_ID"},new String []{"USERID"},Join.INNER_JOIN);
                    
                    sql.addJoin(sduserJoin);
                   
                    Join aaaLogin = new Join("AaaUser","AaaLogin",new String []{"USER_ID"},new String []{"USER_ID"},Join.INNER_JOIN);
                    
                    sql.addJoin(aaaLogin);
                    
                    Join aaaAccount = new Join("AaaLogin","AaaAccount",new String []{"LOGIN_ID"},new String []{"LOGIN_ID"},Join.INNER_JOIN);
                    
                    sql.addJoin(aaaAccount);
                    
                    Join aaaAuthorizedRole = new Join("AaaAccount","AaaAuthorizedRole",new String []{"ACCOUNT_ID"},new String []{"ACCOUNT_ID"},Join.INNER_JOIN);
                    
                    sql.addJoin(aaaAuthorizedRole);
                    
                    Join aaaRole = new Join("AaaAuthorizedRole","AaaRole",new String []{"ROLE_ID"},new String []{"ROLE_ID"},Join.LEFT_JOIN);
                    
                    sql.addJoin(aaaRole);
                    
                    
                    // Both conditions must hold: the role NAME is "SDOrgAdmin" and the SDUser
                    // STATUS is "ACTIVE".
                    Criteria orgAdminCriteria = new Criteria(Column.getColumn("AaaRole","NAME"),"SDOrgAdmin",QueryConstants.EQUAL,false); 
                    orgAdminCriteria = orgAdminCriteria.and(new Criteria(Column.getColumn("SDUser","STATUS"),"ACTIVE",QueryConstants.EQUAL,false));
                    
                    sql.setCriteria(orgAdminCriteria);
                                   
                    DataObject rolesDObj = DataAccess.get(sql);
                    
                    if(rolesDObj.containsTable("AaaUser"))
                    {
                        Iterator iter = rolesDObj.getRows("AaaUser");
                        
                        while(iter.hasNext())
                        {
                           Row row = (Row)iter.next();
                           orgAdminUsers.add((Long)row.get("USER_ID"));
                           
                           
                        }
                        
                    }
                    // With a null escalateToID only org admins are notified; otherwise the USERID
                    // values of the EscalateToN rows for that id are added as well.
                    if(escalateToID != null)
                    {
    		            Vector users = DBUtilities.getInstance().getResultVector("EscalateToN", new Criteria(Column.getColumn("EscalateToN","ESCALATETOID"), escalateToID, QueryConstants.EQUAL), "USERID");
    		            usersToNotify.addAll(users);
                    }
                    
    	            // usersToNotify is a HashSet, so a user who is both an org admin and an
    	            // escalation target is looked up only once.
    	            usersToNotify.addAll(orgAdminUsers);
                    
    	            Iterator itr  = usersToNotify.iterator();
    	
    	            while(itr.hasNext())
    	            {
    			          DataObject userDO = null;
                          Long uID = (Long) itr.next();
                          // For each user, the group filter query has its criteria set to that
                          // single USER_ID. The resulting DataObject is then read for STATUS,
                          // CONTACTINFO_ID and EMAILID.
                          SelectQuery sqi = ServiceDeskUtil.getInstance().getUserGroupsFilterQuery(uID);
                          Criteria c = new Criteria(Column.getColumn("AaaUser","USER_ID"),uID,QueryConstants.EQUAL);
                            sqi.setCriteria(c);
                            userDO = DataAccess.get(sqi);
                            
                          // A user is kept only if STATUS is "ACTIVE", an AaaUserContactInfo row
                          // has a non-null CONTACTINFO_ID, and EMAILID is non-empty; other users
                          // are left out silently. A null STATUS makes equals throw, which
                          // surfaces as the 18020 error.
                          String isActive = (String)userDO.getFirstValue("SDUser","STATUS");
                            if(userDO.containsTable("AaaUserContactInfo") && isActive.equals("ACTIVE"))
    			            {
    			                Long contID = (Long)userDO.getFirstValue("AaaUserContactInfo","CONTACTINFO_ID");
    			
    			                if(contID != null)
    			                {
                                    String temp = (String)userDO.getFirstValue("AaaContactInfo","EMAILID");
                                    if(temp != null && !temp.equals(""))
                                        hash.put(uID,temp);
    			                }
    			            }
    	            }   
                }
                catch (Exception e) 
                {
        		    ServiceDeskException sde = new ServiceDeskException("Problem occured while fetching the to addresses, for which the notification is to be sent.", e);
        		    sde.setErrorCode(18020);
        		    throw sde;
                }
                logger.log(Level.FINE," hash getUsersToNofity {0}", hash);
        	    return hash;
    	}
    
    public void handleUDFHistory() throws Exception {
        logger.log(Level.INFO, "::::::::::::::::::::: UDF HISTORY MIGRATION STARTED :::::::::::::::::::::::");
        
        logger.log(Level.INFO, "::::::::::::::::::::: MAPPING DATA POPULATION STARTED :::::::::::::::::::::::");
        // The first pass runs with a null helpdesk id before any key is taken from the map, then
        // one pass runs per helpdesk id. Keys {1, 2} give passes for null, 1 and 2, and an empty
        // map gives only the null pass.
        Map<Long, String> helpdeskDetails = MDHSettings.getInstance().getAllHelpdeskNames();
       	Iterator<Long> helpdeskIterator = helpdeskDetails.keySet().iterator();
       	Long helpDeskID = null;
       	
       	do {
       	    logger.log(Level.INFO, "::::::::::::::::::::: STARTED PROCESSING HELPDESK : {0} :::::::::::::::::::::::", helpDeskID);
       	    populateUDFHistoryMappingTable(helpDeskID);
            logger.log(Level.INFO, "::::::::::::::::::::: COMPLETED PROCESSING HELPDESK : {0} :::::::::::::::::::::::", helpDeskID);
       	    helpDeskID = helpdeskIterator.hasNext() ? helpdeskIterator.next() : null;
       	}
       	while (helpDeskID != null);

        logger.log(Level.INFO, "::::::::::::::::::::: MAPPING DATA POPULATION ENDED :::::::::::::::::::::::");
        logger.log(Level.INFO, "::::::::::::::::::::: UDF HISTORY MIGRATION ENDED :::::::::::::::::::::::");
    }
    
    /**
     * Copies one helpdesk's UDF audit history into UDFHistoryMapping rows, resolving each row's
     * MODULE name to an ENTITY_ID and CATEGORY_ID pair.
     */
    private void populateUDFHistoryMappingTable(Long helpdeskID) throws DataAccessException {
        logger.log(Level.INFO, "::::::::::::::::::::: MODULE DATA COLLECTION STARTED :::::::::::::::::::::::");

        Map<String, Map.Entry<Long, Long>> moduleNameVsDetails = new HashMap<>();
        SelectQuery getAllModuleDetails = new SelectQueryImpl(Table.getTable("EntityDefinition"));
        getAllModuleDetails.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
        getAllModuleDetails.addSelectColumn(Column.getColumn("EntityDefinition", "API_NAME"));
        getAllModuleDetails.addSelectColumn(Column.getColumn("EntityDefinition", "CATEGORY_ID"));
        // Module definitions of the given helpdesk and those with a null HELPDESKID are both
        // eligible; if two rows share an API_NAME, the one iterated last wins in the map.
        Criteria helpdeskCriteria = new Criteria(Column.getColumn("EntityDefinition", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL);
        helpdeskCriteria = helpdeskCriteria.or(new Criteria(Column.getColumn("EntityDefinition", "HELPDESKID"), null, QueryConstants.EQUAL));
        getAllModuleDetails.setCriteria(helpdeskCriteria);
        DataObject moduleDO = DataAccess.get(getAllModuleDetails);
        Iterator<Row> iterator = moduleDO.getRows("EntityDefinition");
        while (iterator.hasNext()) {
            Row row = iterator.next();
            Map.Entry<Long, Long> entry = new AbstractMap.SimpleEntry<>(row.getLong("ENTITY_ID"), row.getLong("CATEGORY_ID"));
            moduleNameVsDetails.put(row.getString("API_NAME"), entry);
        }
        
        logger.log(Level.INFO, "::::::::::::::::::::: MODULE DATA COLLECTION ENDED :::::::::::::::::::::::");

        // Paging uses a 1-based start and 50000 rows per page, sorted by HISTORYID so consecutive
        // pages neither skip nor repeat rows.
        int start = 1, limit = 50000;
        
        while (true) {
            SelectQuery getUDFHistory = new SelectQueryImpl(Table.getTable("AdminAuditHistory"));
            getUDFHistory.addSelectColumn(Column.getColumn("AdminAuditHistory", "HISTORYID"));
            getUDFHistory.addSelectColumn(Column.getColumn("AdminAuditHistory", "MODULE"));
            getUDFHistory.addSelectColumn(Column.getColumn("AdminAuditHistory", "ENTITYID"));
            getUDFHistory.addSelectColumn(Column.getColumn("AdminAuditHistory", "HELPDESKID"));
            getUDFHistory.addSortColumn(new SortColumn(Column.getColumn("AdminAuditHistory", "HISTORYID"), true));
            Criteria criteria = new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), "udf_field", QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), null, 1));
            criteria = criteria.and(new Criteria(Column.getColumn("AdminAuditHistory", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL));
            getUDFHistory.setCriteria(criteria);
            getUDFHistory.setRange(new Range(start, limit));
            DataObject udfHistoryDO = DataAccess.get(getUDFHistory);
            DataObject mappingDO = DataAccess.constructDataObject();
            Iterator<Row> udfHistoryDORows = udfHistoryDO.getRows("AdminAuditHistory");
            while (udfHistoryDORows.hasNext()) {
                Row row = udfHistoryDORows.next();
                String moduleName = row.getString("MODULE");
                // A history row whose MODULE has no entry in the module map gets no mapping row.
                Map.Entry<Long, Long> moduleVsCategory = moduleNameVsDetails.get(moduleName);
                if (moduleVsCategory != null) {
                    Row mappingRow = new Row("UDFHistoryMapping");
                    mappingRow.set("FIELD_ID", row.getLong("ENTITYID")); 
                    mappingRow.set("ENTITY_ID", moduleVsCategory.getKey());
                    mappingRow.set("CATEGORY_ID", moduleVsCategory.getValue());
                    mappingRow.set("HELPDESKID", row.getLong("HELPDESKID"));
                    mappingRow.set("HISTORYID", row.getLong("HISTORYID"));
                    mappingDO.addRow(mappingRow);
                }
            }
            // Each page's mapping rows are written before the next page is read, so only one page
            // is held in memory. Writing UDFHistoryMapping leaves AdminAuditHistory unchanged, so
            // later page offsets stay valid.
            DataAccess.add(mappingDO);
            // A short page ends the loop. With 120000 matching rows, pages start at 1, 50001 and
            // 100001, and the third returns 20000 rows and stops. With exactly 100000 rows, an
            // empty third page is read before stopping.
            if (udfHistoryDO.size("AdminAuditHistory") < limit) {
                break;
            }
            start += limit;
        }
    }
    
    public void handleRestoreScript() throws Exception {
        logger.log(Level.INFO, "Replacing the restore scripts and retaining the memory aloocation changes ");
    // The script location comes from server.dir, unlike updateMaxHeapSizeInUpdateManager, which
    // builds its paths from user.dir.
    String serverHome = System.getProperty("server.dir");
    String osName = System.getProperty("os.name");
    osName = osName.trim();
    osName = osName.toLowerCase(Locale.ENGLISH);

    if (osName.indexOf("windows") != -1) {
      // The *_new script for the other platform is removed, then the old script's memory flags are
      // merged into this platform's *_new file.
      new java.io.File(serverHome + File.separator + "bin" + File.separator + "restoreData.sh_new").delete();
      String newRestoreScript = serverHome + File.separator + "bin" + File.separator + "restoreData.bat_new";
      String oldRestoreScript = serverHome + File.separator + "bin" + File.separator + "restoreData.bat";
      // modifyRestoreScripts must run before the old script is deleted, because it reads the -Xms
      // and -Xmx values from it. Afterwards the merged *_new file takes the old script's name, and
      // the delete and rename results are not checked.
      modifyRestoreScripts(oldRestoreScript, newRestoreScript);
      new java.io.File(oldRestoreScript).delete();
      File newrestorescript = new File(newRestoreScript);
      newrestorescript.renameTo(new File(oldRestoreScript));
    } else {
        new java.io.File(serverHome + File.separator + "bin" + File.separator + "restoreData.bat_new").delete();
        String newRestoreScript = serverHome + File.separator + "bin" + File.separator + "restoreData.sh_new";
        String oldRestoreScript = serverHome + File.separator + "bin" + File.separator + "restoreData.sh";
        modifyRestoreScripts(oldRestoreScript, newRestoreScript);
        new java.io.File(oldRestoreScript).delete();
        File newrestorescript = new File(newRestoreScript);
        newrestorescript.renameTo(new File(oldRestoreScript));
    }
    logger.log(Level.INFO, "Exiting handleRestoreScript Successfully");
  }
    
    /**
     * Carries the -Xms and -Xmx values of oldRestoreFile into newRestoreFile by replacing the
     * literal -Xms256m and -Xmx1024m flags there.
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
            // Lines beginning with "rem " are skipped. The value is the text after the flag up to
            // the next space, and a later matching line overwrites an earlier one. For "set
            // OPTS=-Xms512m -Xmx2048m", initMemory is "512m" and maxMemory is "2048m".
            if (!line.startsWith("rem ")) {
                if (line.contains("-Xms")) {
                    String subStr = line.trim().substring((line.trim().indexOf("-Xms")+4));
                    initMemory = subStr.split(" ")[0];
                }
                if (line.contains("-Xmx")) {
                    String subStr = line.trim().substring((line.trim().indexOf("-Xmx")+4));
                    maxMemory = subStr.split(" ")[0];
                }
            }
        }
        br.close();
        br = new BufferedReader(new FileReader(newRestoreFile));
        line = null;
        // The new file is read fully into fileContent before being reopened for writing, because
        // FileWriter truncates the file when it opens.
        while ((line = br.readLine()) != null) {
            if (!line.startsWith("rem ")) {
              // Only the exact flags -Xms256m and -Xmx1024m are replaced, so other memory values
              // already in the new file are kept.
              if (line.contains("-Xms256m")) {
                line = line.replace("-Xms256m", "-Xms" + initMemory);
              }
              if (line.contains("-Xmx1024m")) {
                  line = line.replace("-Xmx1024m", "-Xmx" + maxMemory);
              }
          }
          // Every line is rejoined with "\n" whatever the platform.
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
   * For each named file under server.dir/conf, narrows the first Connector's ciphers and
   * sslEnabledProtocols to those listed in securitysettings.json, rewriting the file only when a
   * list changed. A missing file throws, and files processed before it stay rewritten.
   */
  public void removeWeakCiphers(Boolean modifytls,Boolean modifyciphers,List<String> fileList ) throws Exception {
    logger.log(Level.INFO, "Method calling :::: Inside of removeWeakCiphers.");

    String filePath = System.getProperty("server.dir") + File.separator + "conf";
    File file = null;
    JSONArray allowedCiphers = null;
    String ciphers = null;
    String sslEnabledProtocols = null;
    JSONArray allowedTLS = null;

    // securitysettings.json is read once, from SDDataManager's root dir rather than server.dir,
    // and reused for every file in the list.
    String serverHome = SDDataManager.getInstance().getRootDir();
    String readFile = serverHome + File.separator + "conf" + File.separator + "securitysettings.json";
    FileReaderUtil fileReader = new FileReaderUtil();
    JSONObject jsonObj = fileReader.getFileAsJsonObject(readFile);

    for (String fileName : fileList) 
    {
      // The result strings are reset per file so one file's lists do not carry into the next.
      ciphers = null;
      sslEnabledProtocols = null;
      Boolean isCiphersModified = false;
      Boolean isTlsModified = false;

        file = new File(filePath + File.separator + fileName);
        logger.log(Level.INFO, "Processing FILE :::: " + file);
        if(!(file.exists()))
        {
          throw new Exception("File not found : " + file);
        }

      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // external entities and DTDs are not resolved while parsing the config file
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      Document document = factory.newDocumentBuilder().parse(file);
      Element rootElement = document.getDocumentElement();
      NodeList nodeList = rootElement.getElementsByTagName("Connector");
      // Only the first Connector element is examined, and the file must contain one, since item(0)
      // is null when there is none and hasAttribute would then throw.
      Element prop = (Element) nodeList.item(0);

      // Changes happen only for a Connector with scheme "https" that has a ciphers attribute. The
      // protocol step sits inside the same check, so a connector without ciphers keeps its
      // protocols too. modifyciphers and modifytls are Boolean, so a null value throws on
      // unboxing.
      if (prop.hasAttribute("scheme") && "https".equals(prop.getAttribute("scheme"))) {
        if (prop.hasAttribute("ciphers")) {
          if (modifyciphers) {
            allowedCiphers = (jsonObj.getJSONObject("security_settings").getJSONObject("tls_and_ciphers")).getJSONArray("ciphers");
            JSONArray defaultCiphers = (jsonObj.getJSONObject("security_settings").getJSONObject("default_values")).getJSONArray("ciphers");
            // Kept ciphers follow the connector's own order, not the allowed list's: current
            // "A,B,C" with allowed [C, A] gives "A,C". Names must match exactly, including case
            // and spaces.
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
            // If none of the current ciphers are allowed, the whole default list from
            // default_values is used instead.
            if(ciphers == null){
              for (int i = 0; i < defaultCiphers.length(); i++) {
                if(ciphers == null){
                  ciphers = defaultCiphers.getString(i);
                } else{
                  ciphers = ciphers + "," + defaultCiphers.getString(i);
                }
              }  
            }
            // The comparison is order-sensitive, so "A,C" against "C,A" counts as modified.
            List<String> presentCiphers = Arrays.asList(prop.getAttribute("ciphers").split(","));
            List<String> modifiedCiphers = Arrays.asList(ciphers.split(","));
            if (!presentCiphers.equals(modifiedCiphers)) {
              isCiphersModified = true;
            }
            logger.log(Level.INFO, "ciphers :::: " + ciphers);
            prop.setAttribute("ciphers", ciphers);
          }
          if (modifytls) {
            allowedTLS = (jsonObj.getJSONObject("security_settings").getJSONObject("tls_and_ciphers")).getJSONArray("tls_version");
            JSONArray defaultTLS = (jsonObj.getJSONObject("security_settings").getJSONObject("default_values")).getJSONArray("tls_version");
            // Protocols use the same filter: allowed tls_version entries are kept in the
            // connector's order, and the default tls_version list replaces an empty result.
            for (String tls : prop.getAttribute("sslEnabledProtocols").split(",")) 
            {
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
            if(sslEnabledProtocols == null){
              for (int i = 0; i < defaultTLS.length(); i++) {
                if(sslEnabledProtocols == null){
                  sslEnabledProtocols = defaultTLS.getString(i);
                } else{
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
          // The attributes are set in the DOM in every case, but the file is written only if one
          // of the lists differs from what was there.
          if (isCiphersModified || isTlsModified) {
            writeToFile(rootElement,filePath + File.separator + fileName);
          }
        }
      }
    }
  }

  /**
   * Sets the value attribute of the first property element whose name matches, then saves the
   * whole document; if none matches, updateSecurityProperties appends one. Errors are printed and
   * not thrown, so callers see no failure.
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
            break;
        }
      }
      if (isPropertyFound) {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        // This path writes with the transformer's default output, while the append path goes
        // through writeToFile with indentation turned on.
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(propertiesFile);
        transformer.transform(source, result);
        } else {
        updateSecurityProperties(propertyName, propertyValue);
        }
    } catch (Exception e) {
      e.printStackTrace();
    }
    logger.log(Level.INFO, "finished updateEntryInSecurityProperties()");
}

/**
 * Appends a property element under the first properties element without checking for an existing
 * one of the same name; updateEntryInSecurityProperties calls it only after finding no match.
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
        // The element is attached under properties, and writeToFile then writes the document
        // element back over the same file.
        node.appendChild(doc.adoptNode(newProperty));
        writeToFile(doc.getDocumentElement(),propertiesFile.getAbsolutePath());
    } catch (Exception e) {
        e.printStackTrace();
    }
    logger.log(Level.INFO, "finished updateSecurityProperties");
}

/**
 * True only when a Services row whose SERVICENAME matches "solarwinds" under comparator 0 exists
 * and its CONFIGURATION JSON has SERVER_NAME. A missing row, a null CONFIGURATION or no
 * SERVER_NAME gives false. Only the first row is checked, and a JSON parse error is logged and
 * rethrown.
 */
private boolean handleMigrationForSolarwinds() throws Exception {
    logger.log(Level.INFO, "Handling Migration for Solarwinds Started");
    try {
      SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Services"));
      sql.addSelectColumn(Column.getColumn("Services", "SERVICEID"));
      sql.addSelectColumn(Column.getColumn("Services", "CONFIGURATION"));
      sql.setCriteria(new Criteria(Column.getColumn("Services", "SERVICENAME"), "solarwinds", 0));
      DataObject dObj;
      dObj = DataAccess.get(sql);

      if (!dObj.containsTable("Services")) 
      {
        return false;
      }
      Row row = dObj.getFirstRow("Services");
      JSONObject configuration = row.get("CONFIGURATION") != null ? new JSONObject(row.get("CONFIGURATION").toString()) : null;

      if (configuration != null && configuration.has("SERVER_NAME")) {
        return true;
      }
    } catch (Exception e) {
      logger.log(Level.INFO, "Exception while fetching details for services for solarwinds integration" + e.getMessage());
      throw e;
    }
    return false;
  }
  
  /**
   * Returns true without prompting when the lookup finds no configured integration; otherwise the
   * answer from showMessage decides whether the upgrade goes on.
   */
  public boolean toShowMessageForSolarwinds() throws Exception{
    
    boolean canProceedUpgrade = true;
    if(handleMigrationForSolarwinds())
    {
      String message = "SolarWinds integration exists in the environment. We have added custom trust store " +
                       " for security reasons.\n Go to Admin > Integrations > Third Party > SolarWinds Integration," +
                       "click the Test Connection and Save button. \n Then, select the Trust security certificates and "+
                       "proceed option and again click the Test Connection and Save button to complete the integration process.";
      // In console mode the message gets a y/n prompt appended; both modes then call showMessage
      // with the same dialog type and title.
      if (!(UpdateManager.isGUI())) {
        message += "\n\n\nEnter Yes(y) to proceed or No(n) to stop the upgrade.";
        canProceedUpgrade = showMessage(message, "showConfirmDialog", "Alert!");
      }

      else{
        canProceedUpgrade = showMessage(message, "showConfirmDialog", "Alert!");
        }
        if (!canProceedUpgrade) {
          logger.log(Level.INFO, "Note :: Exception in Solarwinds Integration showMessage during Migration");
          return false;
        }
      }
      return canProceedUpgrade;
}

/**
 * Uses the same lookup as handleMigrationForSolarwinds and adds isTrustStoreNeeded=true to the
 * row's CONFIGURATION JSON. Without a row or a SERVER_NAME nothing is written.
 */
public void updateTrustStoreNeeded() throws Exception {
  logger.log(Level.INFO,"CustomTrustStore required for the SolarWinds Server");
    try {
      SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Services"));
      sql.addSelectColumn(Column.getColumn("Services", "SERVICEID"));
      sql.addSelectColumn(Column.getColumn("Services", "CONFIGURATION"));
      sql.setCriteria(new Criteria(Column.getColumn("Services", "SERVICENAME"), "solarwinds", 0));
      DataObject dObj = DataAccess.get(sql);

    if (dObj.containsTable("Services")) 
    {
        Row row = dObj.getFirstRow("Services");
        JSONObject configuration = (row.get("CONFIGURATION") != null) ? new JSONObject(row.get("CONFIGURATION").toString()) : null;
        if (configuration != null && configuration.has("SERVER_NAME")) {
            logger.log(Level.INFO,"Server Configured successfully");
            configuration.put("isTrustStoreNeeded", true);
            // The JSON goes back as text, and the row is marked updated before DataAccess.update
            // persists it.
            row.set("CONFIGURATION", configuration.toString());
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
 * For each helpdesk whose report query file exists and whose reports configuration has a DBID
 * value, rewrites that file so every Query element carries an htmlField attribute.
 */
public void addIsHtmlFieldParamInQueryFile() throws Exception {
    IntegCommonUtil commonUtil = IntegCommonUtil.getInstance();
    Document doc = null;
    String fileName = null;
    Object value = null;
    
    Set<Long> helpdeskIDs = MDHSettings.getInstance().getAllHelpdeskNames().keySet();
    String userDir = System.getProperty("user.dir");
    // The current thread's helpdesk id is saved, switched to each helpdesk while it is processed,
    // and set back after the loop.
    Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
    for (Long helpDeskID : helpdeskIDs) {
        MDHThreadLocal.setHelpdeskId(helpDeskID);
        fileName = userDir + File.separator + ZRMEHandlerConstant.ZREPORTS + File.separator + helpDeskID + File.separator + ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH;
        if (new File(fileName).exists()) {
            // A null DBID value leaves that helpdesk's file untouched.
            value = DBUtilities.getInstance().getResultObject("ZohoReportsConfiguration", new Criteria(new Column("ZohoReportsConfiguration", "PARAM_NAME"), "DBID", QueryConstants.EQUAL), "PARAM_VALUE");
            Node queries, node, newQueries;
            Element query;
            String moduleName;
            if (value != null) {
                try {
                    doc = commonUtil.getAsXMLDoc(fileName);
                    queries = doc.getElementsByTagName("Queries").item(0);
                    newQueries = doc.createElement("Queries");
                    NodeList nodeList = queries.getChildNodes();
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        node = nodeList.item(i);
                        // Only Query children are carried into the new Queries element, so text,
                        // comments and other children are dropped. A Query lacking htmlField is
                        // rebuilt from seven named attributes plus an empty htmlField, losing any
                        // other attribute. One that already has htmlField is deep-cloned
                        // unchanged.
                        if (node.getNodeName().equals("Query")) {
                            if (node.getAttributes().getNamedItem("htmlField") == null) {
                                // Each of those seven attributes must be present, because
                                // getNamedItem returns null for a missing one and getNodeValue
                                // would then throw.
                                moduleName = nodeList.item(i).getAttributes().getNamedItem("tablename").getNodeValue();
                                query = doc.createElement("Query");
                                query.setAttribute("dbname", nodeList.item(i).getAttributes().getNamedItem("dbname").getNodeValue());
                                query.setAttribute("id", nodeList.item(i).getAttributes().getNamedItem("id").getNodeValue());
                                query.setAttribute("importtype", nodeList.item(i).getAttributes().getNamedItem("importtype").getNodeValue());
                                query.setAttribute("matchingcols", nodeList.item(i).getAttributes().getNamedItem("matchingcols").getNodeValue());
                                query.setAttribute("selectcols", nodeList.item(i).getAttributes().getNamedItem("selectcols").getNodeValue());
                                query.setAttribute("skiptop", nodeList.item(i).getAttributes().getNamedItem("skiptop").getNodeValue());
                                query.setAttribute("tablename", moduleName);
                                query.setAttribute("htmlField", "");
                                newQueries.appendChild(query);
                            } else {
                                newQueries.appendChild(node.cloneNode(true));
                            }
                        }
                    }
                    // Queries must be the document's root element, because it is removed from the
                    // document itself and the rebuilt element is appended as the new root.
                    doc.removeChild(queries);
                    doc.appendChild(newQueries);
                    commonUtil.WriteIntoXMLFile(doc, fileName);
                } catch (SAXParseException e) {
                    logger.log(Level.SEVERE, "this file has invalid byte sequence ,so unable read it."
                            + "SAXException was handle in normal schedule or re-sync code flow,so we will catch it without throw Exception", e);
                }
            }
        }
	}
    MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
}

/**
 * Serializes the given element with indentation to fileName, creating the file if it is missing
 * and overwriting any content; FileWriter uses the platform's default encoding.
 */
private static void writeToFile(Element rootElement, String fileName) 
                                      throws Exception {
TransformerFactory fac = TransformerFactory.newInstance();
Transformer trans = fac.newTransformer();
trans.setOutputProperty(OutputKeys.INDENT, "yes");
File file=new File(fileName);
if(!file.exists()){
	file.createNewFile();
}
DOMSource domSource = new DOMSource(rootElement);
FileWriter writer=new FileWriter(file);
StreamResult streamResult = new StreamResult(writer);
trans.transform(domSource,streamResult);
if(writer != null) 
{
        writer.flush();
	writer.close();
	}
	}

public void deleteCommonListViewConfigEntries() throws Exception {
       logger.log(Level.INFO, "Inside deleteCommonListViewConfigEntries()");
       // Rows named "AdditionalFieldListView" are removed from VIEWCONFIGURATION first and then
       // from ACCOLUMNCONFIGURATIONLIST; if nothing matches, both tables stay unchanged.
       Criteria criteria1 = new Criteria(new Column("VIEWCONFIGURATION", "VIEWNAME"), "AdditionalFieldListView", QueryConstants.EQUAL);
       DataAccess.delete("VIEWCONFIGURATION", criteria1);
       Criteria criteria2 = new Criteria(new Column("ACCOLUMNCONFIGURATIONLIST", "NAME"), "AdditionalFieldListView", QueryConstants.EQUAL);
       DataAccess.delete("ACCOLUMNCONFIGURATIONLIST", criteria2);
       logger.log(Level.INFO, "Deleted common entries in VIEWCONFIGURATION and ACCOLUMNCONFIGURATIONLIST");
   }

  public void deleteOrphanDynamicNotificationsOfUsermerge() throws Exception {
    try {
      DeleteQuery deleteQuery = new DeleteQueryImpl("DynamicNotifications");
      // The left join plus the null ERRORLOGID test keeps only "user-merge" notifications whose
      // MODULEID matches no UserOpNotification row, and those are the rows deleted.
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
 * Keeps only the two RdsMethods rows whose RDSID values were generated for the patterns
 * RdsMethods:rdsid:6 and RdsMethods:rdsid:5 by the mdh-it-RemoteDesktop.xml conf file, deletes
 * every other row, then relabels the two.
 */
public void updateRdsMethodsEntries() throws Exception {
      logger.log(Level.INFO, "Within updateRdsMethodsEntries()");
      SelectQueryImpl uvhSq = new SelectQueryImpl(Table.getTable("UVHValues"));
      uvhSq.addSelectColumn(Column.getColumn("UVHValues", "*"));
      Criteria c = new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), "RdsMethods", QueryConstants.EQUAL);
      c = c.and(new Criteria(Column.getColumn("UVHValues", "COLUMN_NAME"), "rdsid", QueryConstants.EQUAL));
      SelectQueryImpl confSq = new SelectQueryImpl(Table.getTable("ConfFile"));
      confSq.addSelectColumn(Column.getColumn("ConfFile", "FILEID"));
      Criteria confCri = new Criteria(Column.getColumn("ConfFile", "URL"), "file:${server.home}/conf/Asset/mdh-it-RemoteDesktop.xml", QueryConstants.EQUAL);
      confSq.setCriteria(confCri);
      // The FILEID subquery limits UVHValues to entries loaded from that single conf file URL.
      DerivedColumn column = new DerivedColumn("FILEID", confSq);
      Criteria cr = new Criteria(Column.getColumn("UVHValues", "FILEID"), column, QueryConstants.IN);
      c = c.and(cr);
      uvhSq.setCriteria(c);
      DataObject uvhDob = DataAccess.get(uvhSq);
      Criteria webRdpUvhCri = new Criteria(Column.getColumn("UVHValues", "PATTERN"), "RdsMethods:rdsid:6", QueryConstants.EQUAL);
      // Both pattern rows must be present in the result, since their GENVALUES are read directly
      // without a check.
      Row webRdpUvhRow = uvhDob.getRow("UVHValues", webRdpUvhCri);
      Long webRdpGenValue = webRdpUvhRow.getLong("GENVALUES");
      Criteria uemUvhCri = new Criteria(Column.getColumn("UVHValues", "PATTERN"), "RdsMethods:rdsid:5", QueryConstants.EQUAL);
      Row uemRdpUvhRow = uvhDob.getRow("UVHValues", uemUvhCri);
      Long uemGenValue = uemRdpUvhRow.getLong("GENVALUES");
      Long[] rdsIds = new Long[2];
      rdsIds[0] = webRdpGenValue;
      rdsIds[1] = uemGenValue;
      DeleteQueryImpl dq = new DeleteQueryImpl("RdsMethods");
      // If the :6 row generated 301 and the :5 row generated 300, every RdsMethods row with any
      // other RDSID is deleted.
      Criteria otherEntryCrit = new Criteria(Column.getColumn("RdsMethods", "RDSID"), rdsIds, QueryConstants.NOT_IN);
      dq.setCriteria(otherEntryCrit);
      DataAccess.delete(dq);
      SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RdsMethods"));
      sq.addSelectColumn(Column.getColumn("RdsMethods", "RDSID"));
      sq.addSelectColumn(Column.getColumn("RdsMethods", "NAME"));
      sq.addSelectColumn(Column.getColumn("RdsMethods", "DISPLAYNAME"));
      sq.addSelectColumn(Column.getColumn("RdsMethods", "DESCRIPTION"));
      DataObject rdsDob = DataAccess.get(sq);
      Iterator rdsItr = rdsDob.getRows("RdsMethods");
      while (rdsItr.hasNext()) {
          Row row = (Row) rdsItr.next();
          // Rows are told apart only by the :6 id; every other remaining row, which after the
          // delete is the :5 id, gets the UEM Product labels.
          if (row.getLong("RDSID").equals(webRdpGenValue)) {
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
      DataAccess.update(rdsDob);
      logger.log(Level.INFO, "Finished updateRdsMethodsEntries()");
  }

  /**
   * Deletes, in one statement with a subquery, the UserDepartment rows whose DEPTID belongs to a
   * DepartmentDefinition marked ISDELETED true.
   */
  public void deleteUserAssociationsOfInactiveDepts() throws Exception {
      logger.log(Level.INFO, "Inside deleteUserAssociationsOfInactiveDepts()");
      SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
      Criteria criteria = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), true,
              QueryConstants.EQUAL);
      subQuery.setCriteria(criteria);
      subQuery.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
      Criteria deleteCriteria = new Criteria(new Column("UserDepartment", "DEPTID"),
              new DerivedColumn("DEPTID", subQuery), QueryConstants.IN);
      DataAccess.delete("UserDepartment", deleteCriteria);
      logger.log(Level.INFO, "Completed deleteUserAssociationsOfInactiveDepts()");
  }

  /**
   * Counts the rows deleteUserAssociationsOfInactiveDepts would remove, using the same subquery
   * and criteria, and asks for confirmation when the count is above zero. A count of zero returns
   * true with no prompt.
   */
  public boolean getPermissionToDeleteUserAssociationsOfInactiveDepts() throws Exception {
      boolean canProceedUpgrade = true;
      SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
      Criteria criteria = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), true,
              QueryConstants.EQUAL);
      subQuery.setCriteria(criteria);
      subQuery.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
      Criteria deleteCriteria = new Criteria(new Column("UserDepartment", "DEPTID"),
              new DerivedColumn("DEPTID", subQuery), QueryConstants.IN);
      SelectQuery sql = new SelectQueryImpl(Table.getTable("UserDepartment"));
      sql.addSelectColumn(Column.getColumn("UserDepartment", "USERID").count());
      sql.setCriteria(deleteCriteria);
      Long count = Long.valueOf(0L);
      Connection c = null;
      DataSet ds = null;
      try {
          c = RelationalAPI.getInstance().getConnection();
          // The count query yields one aggregate row whose first column is read as a long, and the
          // finally block closes the dataset and connection even if the query fails.
          ds = RelationalAPI.getInstance().executeQuery((Query) sql, c);
          while (ds.next()) {
              count = Long.valueOf(ds.getAsLong(1));
          }
      } finally {
          DBUtilities.closeQuietly(ds);
          DBUtilities.closeQuietly(c);
      }
      if (count.longValue() > 0L) {
          String message = "During migration, all " + count.toString()
                  + " user associations with inactive departments will be deleted.";
          // In console mode the y/n answer from showMessage becomes the return value. A count of
          // 12 gives the message "During migration, all 12 user associations with inactive
          // departments will be deleted."
          if (!(UpdateManager.isGUI())) {
              message += "\n\n\nEnter Yes(y) to proceed or No(n) to stop the upgrade.";
              canProceedUpgrade = showMessage(message, "showConfirmDialog", "Alert!");
          } else {
              getConfirmationFor(message);
          }
          if (!canProceedUpgrade) {
              logger.log(Level.INFO,
                      "Note :: Exception in  getPermissionToDeleteUserAssociationsOfInactiveDepts showMessage during Migration");
          }
      }
      return canProceedUpgrade;
  }
  	/**
  	 * For each helpdesk under user.dir/zreports/<id>, refreshes the new-module file and its
  	 * migration file from the classpath copies under conf/.
  	 */
  	public void handleAdvancedAnalyticsMigration(String newModuleFileName,String migrationFileName) throws Exception {

		String zreportsDir;
		String userDir = System.getProperty("user.dir");
		logger.log(Level.INFO, "advanced Analytics"+newModuleFileName+"Migration FIle:"+migrationFileName);

		try {
			Set<Long> helpdeskIDs = MDHSettings.getInstance().getAllHelpdeskNames().keySet();
			for (Long helpDeskID : helpdeskIDs) {
				zreportsDir = "zreports" + File.separator + helpDeskID;

				File newmodules = new File(
						userDir + File.separator + zreportsDir + File.separator + "newmodules");

				File newmodulesProcessed = new File(userDir + File.separator + zreportsDir + File.separator
						+ "newmodules" + File.separator + "processed");

				String newmoduleXML = newmodules.getAbsolutePath() + File.separator + newModuleFileName;

				File newmoduleXMLProcessed = new File(
						newmodulesProcessed.getAbsolutePath() + File.separator + newModuleFileName);

				File migrationFolder = new File(
						userDir + File.separator + zreportsDir + File.separator + "migration");

				File migrationFile = new File(migrationFolder.getAbsolutePath() + File.separator + migrationFileName);

				File migrationFileProcessed = new File(migrationFolder.getAbsolutePath() + File.separator
						+ "processed" + File.separator + migrationFileName);

				// In this case newmodules/processed already holds the module file. That file is
				// overwritten from the classpath, any processed copy of the migration file is
				// removed, and migration/<migrationFileName> is written fresh.
				if (newmodulesProcessed.exists() && newmoduleXMLProcessed.exists()) {
					copyConfigFiles(newmoduleXMLProcessed.getAbsolutePath(),
							"conf/" + newModuleFileName);

					// The folder must exist before copyConfigFiles opens a FileWriter inside it;
					// the processed-copy delete happens only when the folder already existed.
					if (!migrationFolder.exists()) {
						migrationFolder.mkdirs();
					}

					else if (migrationFileProcessed.exists()) {
						migrationFileProcessed.delete();
					}

					copyConfigFiles(migrationFile.getAbsolutePath(),
							"conf/" + migrationFileName);

				}

				else if (newmodules.exists()) {

					// In this case newmodules exists but the module file was not processed, so
					// both migration files are deleted and only the module file is written.
					// Helpdesks with neither folder are skipped.
					if (migrationFile.exists())
						migrationFile.delete();
					if (migrationFileProcessed.exists())
						migrationFileProcessed.delete();
					copyConfigFiles(newmoduleXML, "conf/" + newModuleFileName);

				}

			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while handleAdvancedAnalyticsMigration ... ", e);
			throw e;
		}

	}

	/**
	 * Overwrites destFile line by line with the classpath resource named fileName, turning line
	 * endings into the platform separator; note that the first argument is the destination.
	 */
	public void copyConfigFiles(String destFile, String fileName) throws Exception {

		logger.log(Level.FINE, fileName + " Copying........ to " + destFile);
		BufferedReader reader = null;
		BufferedWriter writer = null;

		try {
			File f = new File(destFile);
			// A resource not on the classpath gives a null url, so openStream throws and the error
			// is logged and rethrown. The reader opens before the writer, so that failure leaves
			// destFile untouched.
			URL url = CommonMigrationUtil.class.getClassLoader().getResource(fileName);

			logger.log(Level.INFO, "url======>>>" + url);
			reader = new BufferedReader(new InputStreamReader(url.openStream()));
			String line = null;
			writer = new BufferedWriter(new FileWriter(f));

			while ((line = reader.readLine()) != null) {
				logger.log(Level.INFO, " Writing this line to new file " + line);
				writer.write(line, 0, line.length());
				writer.newLine();
			}
			logger.log(Level.INFO, " The new file being " + f.getAbsolutePath());

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error copying dd file from ppm", e.getMessage());
			e.printStackTrace();
			logger.log(Level.INFO, "Error::::::::::", e);
			throw e;
		} finally {
			// The writer is flushed and closed before the reader, both in the finally block, so it
			// is released whether or not the copy loop finished.
			if (writer != null) {
				writer.flush();
				writer.close();

			}

			if (reader != null) {
				reader.close();
			}
		}

	}
    
    /**
     * Sets PARAM_VALUE on the row with the given PARAM_NAME, binding both values as strings; with
     * no matching row nothing is written and no row is added.
     */
    public void updateZohoReportsConfigurationTable(String paramName, String paramValue) throws Exception {
        Connection conn = null;
        PreparedStatement smt = null;
        try {
            conn = DBUtilities.getInstance().getConnection();
            String queryStr = "update ZohoReportsConfiguration  set PARAM_VALUE = ? where PARAM_NAME = ?";
            smt = conn.prepareStatement(queryStr);
            smt.setString(1, paramValue);
            smt.setString(2, paramName);
            smt.executeUpdate();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "unable to update params in zohoreportsconfiguration table:" + e.getMessage());
            throw e;
        } finally {
            DBUtilities.closeQuietly(smt);
            DBUtilities.closeQuietly(conn);
        }
    }
    
  public void deleteMickyListViewCache() throws Exception {
    logger.log(Level.INFO, "Going to delete cache for listview having column site , department, asset tag, service tag and user ");

    // These names are matched with LIKE and combined by OR. The subquery yields VIEWNAME_NO for
    // matching ViewConfiguration rows, and ACTableColumns rows whose VIEWNAME is among them are
    // deleted.
    String listToDeleteCache[] = {
        "GroupView*",
        "AutoAssignWsView*",
        "LoanableAssetsListView*",
        "GroupsView*",
        "LoanedAssetsListView*",
        "LoanExpiredAssetsListView*",
        "AssetView*",
        "LoanRegistryListView*"
    };

    SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ViewConfiguration"));
    subQuery.addSelectColumn(Column.getColumn("ViewConfiguration", "VIEWNAME_NO"));
    Criteria cri = new Criteria(new Column("ViewConfiguration", "VIEWNAME"), listToDeleteCache[0], QueryConstants.LIKE);

    for(int i =1 ;i< listToDeleteCache.length; i++){
      cri = cri.or(new Criteria(new Column("ViewConfiguration", "VIEWNAME"), listToDeleteCache[i], QueryConstants.LIKE));
    }

    subQuery.setCriteria(cri);
    DerivedColumn confCols = new DerivedColumn("ViewConfiguration.VIEWNAME_NO", subQuery);
    Criteria colCrit = new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), confCols, QueryConstants.IN);
    DataAccess.delete(colCrit);
    logger.log(Level.INFO, "Deleted cache for listview .");
}

  /**
   * Backfills UpgradeHistory: rows with no UPGRADE_TYPE become "au.manual" and push UPDATED_ON
   * into PatchInstallationStatusHistory. Every non-null PATCH_NUMBER is cut down by
   * updatepatchNumber, and all row changes are saved by one update at the end.
   */
  public void updateUpgradeHistoryData() throws DataAccessException {
    SelectQuery sq = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
    sq.addSelectColumn(Column.getColumn("UpgradeHistory", "UPGRADEID"));
    sq.addSelectColumn(Column.getColumn("UpgradeHistory", "UPGRADE_TYPE"));
    sq.addSelectColumn(Column.getColumn("UpgradeHistory", "PATCH_NUMBER"));
    sq.addSelectColumn(Column.getColumn("UpgradeHistory", "UPDATED_ON"));
    try {
      DataObject historyDo = DataAccess.get(sq);
      if (!historyDo.isEmpty()) {
        Iterator itr = historyDo.getRows("UpgradeHistory");
        while (itr.hasNext()) {
          Row r = (Row) itr.next();
    
          String upgradeType = (String) r.getString("UPGRADE_TYPE");
          if (upgradeType == null) {
            r.set("UPGRADE_TYPE", "au.manual");
            // This status update runs right away for each row, before the batched UpgradeHistory
            // update.
            updateTimeInPatchStatus(r.getLong("UPDATED_ON"), r.getLong("UPGRADEID"));
          }
          String patchNumber = (String) r.getString("PATCH_NUMBER");
          if(patchNumber!=null)
          {
            updatepatchNumber(r, patchNumber);
          }
          historyDo.updateRow(r);
        }
        DataAccess.update(historyDo);
      }
    } catch (Exception e) {
        e.printStackTrace();
        logger.log(Level.INFO, "Error while adding status in upgradeHistory");
        throw e;
    }

  }

  /**
   * For UpgradeHistory rows picked by comparing FROM with from under comparator 4 and TO with to
   * under comparator 7, adds one "au.installationCompleted" status row per upgrade. Each row uses
   * the upgrade's TO version, id and UPDATED_ON.
   */
  public void addStatusId(int from, int to)   throws DataAccessException{
    SelectQuery sq = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
    sq.addSelectColumn(Column.getColumn("UpgradeHistory", "UPGRADEID"));
    sq.addSelectColumn(Column.getColumn("UpgradeHistory", "TO"));
    sq.addSelectColumn(Column.getColumn("UpgradeHistory", "UPDATED_ON"));
    Criteria cr = new Criteria(Column.getColumn("UpgradeHistory", "FROM"), from, 4);
    cr = cr.and(new Criteria(Column.getColumn("UpgradeHistory", "TO"), to, 7));
    sq.setCriteria(cr);
    try {
      DataObject historyDo = DataAccess.get(sq);
      if (!historyDo.isEmpty()) {
        Iterator itr = historyDo.getRows("UpgradeHistory");
        while (itr.hasNext()) {
          Row r = (Row) itr.next();
    
          // The getLong results are unboxed into long, so a null TO, UPGRADEID or UPDATED_ON
          // throws.
          long toVersion = r.getLong("TO");
          long upgradeId =  r.getLong("UPGRADEID");
          long upgradeON =  r.getLong("UPDATED_ON");
          // This method adds a status row on every call, without looking for an existing one.
          SDAutoUpgradeUtil.getInstance().addPatchInstallationStatusRow(toVersion, upgradeId, "au.installationCompleted", upgradeON);
        }
      }
    } catch (Exception e) {
        e.printStackTrace();
        logger.log(Level.INFO, "Error while adding status in upgradeHistory");
        throw e;
    }
    
  }
  
  
  /**
   * Replaces an updater script with its *_new copy. On non-Windows this is the shell script when
   * UpdateManager.sh_new exists; otherwise, including non-Windows without that file, it is the
   * batch script when UpdMgr.bat_new exists. With neither file nothing changes.
   */
  public void renameUMscripts() {
    logger.log(Level.INFO, "Inside renameUMscripts");
  String serverHome = System.getProperty("server.dir");
  String osName = System.getProperty("os.name");
  osName = osName.trim();
  osName = osName.toLowerCase(Locale.ENGLISH);

  if (osName.indexOf("windows") == -1
      && new java.io.File(serverHome + File.separator + "bin" + File.separator + "UpdateManager.sh_new").exists()) {
    // Deleting first clears the target name for renameTo, whose behavior with an existing target
    // depends on the platform; neither result is checked.
    new java.io.File(serverHome + File.separator + "bin" + File.separator + "UpdateManager.sh").delete();
    String newScript = serverHome + File.separator + "bin" + File.separator + "UpdateManager.sh_new";
    String oldScript = serverHome + File.separator + "bin" + File.separator + "UpdateManager.sh";
    
    File newscript = new File(newScript);
    newscript.renameTo(new File(oldScript));

  } else if(new java.io.File(serverHome + File.separator + "bin" + File.separator + "scripts" + File.separator + "UpdMgr.bat_new").exists()){
      new java.io.File(serverHome + File.separator + "bin"
          + File.separator + "scripts" + File.separator + "UpdMgr.bat")
          .delete();
      String newScript = serverHome + File.separator + "bin" + File.separator + "scripts" + File.separator + "UpdMgr.bat_new";
      String oldScript = serverHome + File.separator + "bin" + File.separator + "scripts" + File.separator + "UpdMgr.bat";
      File newscript = new File(newScript);
      newscript.renameTo(new File(oldScript));
  }
  logger.log(Level.INFO, "Exiting renameUMscripts Successfully");
}

  /**
   * Keeps the text after the last underscore, so "SP_14300" becomes "14300", "a_b_7" becomes "7",
   * and "x_" becomes "". A value with no underscore, including one already cut by an earlier call,
   * is set to null.
   */
  public void updatepatchNumber(Row r,String patchNumber) {

    int underscoreIndex = patchNumber.lastIndexOf('_');
    if(underscoreIndex==-1)
    {
      r.set("PATCH_NUMBER",null);
    }
    else{
      r.set("PATCH_NUMBER",patchNumber.substring(underscoreIndex + 1));
    }

  }

  /**
   * Sets UPDATEDON on every PatchInstallationStatusHistory row with this UPGRADEID in one bulk
   * update; if no row matches, nothing changes.
   */
  public void updateTimeInPatchStatus(Long updatedOn, Long upgradeId) throws DataAccessException
  {
    Criteria cr = new Criteria(Column.getColumn("PatchInstallationStatusHistory", "UPGRADEID"), upgradeId, QueryConstants.EQUAL);
    UpdateQuery uq = new UpdateQueryImpl("PatchInstallationStatusHistory");
    uq.setCriteria(cr);
    uq.setUpdateColumn("UPDATEDON", updatedOn);
    DataAccess.update(uq);
  }

    /**
	 * Delete entries without mapping of installation and softwareInstallationId in NodeLockedLicenses table.
	 * @throws Exception
	 */
	public void deleteOrphanNLLMapping() throws Exception {
		// The left join to SoftwareInfo with a null SOFTWAREINFOID selects NodeLockedLicenses rows
		// whose LICENSEID has no SoftwareInfo row, and DeleteUtil deletes those rows.
		logger.log(Level.INFO, "Started Deletion of NodeLockedLicense Mapping for uninstalled installations.");
		DeleteQueryImpl orphanNL = new DeleteQueryImpl(Table.getTable("NodeLockedLicenses"));
		Join license = new Join("NodeLockedLicenses", "SoftwareInfo", new String[] { "LICENSEID" },
				new String[] { "LICENSEID" }, Join.LEFT_JOIN);
		Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), null, QueryConstants.EQUAL);
		orphanNL.addJoin(license);
		orphanNL.setCriteria(cri);
		DeleteUtil.executeDelete(orphanNL);
		logger.log(Level.INFO, "Deleted NodeLockedLicense Mapping for uninstalled installations.");
	}



}
