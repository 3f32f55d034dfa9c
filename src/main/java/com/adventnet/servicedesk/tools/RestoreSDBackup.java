/*
 * Restores a backup archive made of several part files into the working directory and the
 * database. restoreDatabase drives the work. It extracts metadata from the parts, checks that
 * every listed part exists and that build numbers match, and extracts each part while checking MD5
 * digests against that part's checksum list. It then deletes table rows and reloads them in
 * batches from per-table .sql dumps. Metadata tables load first and persistence is re-initialized,
 * so dynamic tables are recreated from the backup's definitions. Several steps close and reopen
 * the shared field con, and isAllBackupFile switches extraction between a metadata-only pass and a
 * verified full pass.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.i18n.I18NResource;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.unzip.UnzipUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Instance fields such as con, keyValue, addedTableList, dynamicTableArrayList and scharTableCols
 * carry state between the steps of one restoreDatabase call. The static fields report the outcome
 * through isDataRestored, getErrorCode and getErrorString.
 */
public class RestoreSDBackup {

    /**
     * main sets this to true after restoreDatabase returns. restoreDatabase sets it to false on
     * its success path and on each failure path it handles.
     */
    private static boolean dataRestoreState = false;
    private static String errString = "";
    /**
     * Stays -1 until a restore reaches its success path, where setErrorCode records 0 together
     * with the success message.
     */
    private static int errorCode = -1;
    protected Connection con = null;
    private Properties p = new Properties();
    private ArrayList addedTableList = new ArrayList();
    private ArrayList dynamicTableArrayList = new ArrayList();
    /**
     * Expected digests of the part being extracted, each entry formed as path_md5hex by
     * loadCheckSum. compareCheckSum removes an entry once it matches, so each listed digest is
     * used up by one extracted file.
     */
    private LinkedList keyValue = new LinkedList();
    private static String dataBaseName = "assetexplorer";
    private String dataDB = null;
    private String error_tables = null;
    protected String separator = File.separator;
    private String dynamicTablesListSuffix = "DynamicTables.list";
    /**
     * When true, extractFiles writes only the four metadata file kinds that canSkipThisFile keeps,
     * marks them exempt from checks, then loads the part's checksum list. When false, it extracts
     * every entry and verifies each one.
     */
    private boolean isAllBackupFile = false;
    private boolean isPartialRestore = false;
    protected RestoreSDBackupUtil restoreUtil;
    /**
     * Maps a table name to its SCHAR column names, read from TableDetails joined with
     * ColumnDetails. Only the keys are consulted, compared exactly as stored, to decide whether a
     * dump line needs its markers turned into encryption calls.
     */
    private HashMap<String, ArrayList<String>> scharTableCols = new HashMap<String, ArrayList<String>>();
    /**
     * getProductConfig fills this map for postgres only. The ecTag, cipher and s2kmode values
     * taken from it are spliced into the pgp_sym_encrypt calls that replace_schar_values builds.
     */
    private HashMap<String, String> storeXMLvalues = new HashMap<String, String>();
    private String ecTag = null;
    private String cipher = null;
    private String s2kmode = null;
    /**
     * These markers wrap a SCHAR value inside a dump line. replace_schar_values swaps each marked
     * span for a call that encrypts the value on the database side.
     */
    private String start_placeholder = "S'CHAR@N'";
    private String end_placeholder = "'S'CHAR@N";

    private static HashMap confNameVsValue = new HashMap();
    private static HashMap confNameVsProps = new HashMap();

    private static ArrayList skipCRCList = new ArrayList();
    /**
     * Holds slash-separated paths written during metadata passes; compareCheckSum accepts any
     * later file with one of these paths without a digest match. The list is static, so it grows
     * across parts and across instances.
     */
    private static ArrayList excludeCheckSumList = new ArrayList();

    public RestoreSDBackup() {
       try {
            restoreUtil = new RestoreSDBackupUtil();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The given helper is used as is. Every restore step calls through it for logging, prompts,
     * password lookup and status-file updates.
     */
    public RestoreSDBackup(RestoreSDBackupUtil restoreUtilObject) {
	restoreUtil = restoreUtilObject;
    }

    /**
     * Expects two arguments: the path of an existing backup part file and a restore type that is
     * handed to the helper. With sdp.is.dbmigration set to yes, the path must end in .data or the
     * process exits with status 1. With a wrong argument count or a path that is not a file, it
     * prints a message and restores nothing.
     */
    public static void main(String[] args) throws Exception 
    {
        if("yes".equalsIgnoreCase(System.getProperty("sdp.is.dbmigration")) && ! args[0].endsWith(".data")) {
        
        		ConsoleOut.println("********************************************************************************************");
        		ConsoleOut.println("SEVERE : Wrong file chosen for the process please choose a file ending with .data extension ");
        		ConsoleOut.println("********************************************************************************************");
        		System.exit(1);
        	
        }
    
        if (args.length == 2 && new File(args[0]).isFile())
        {
            RestoreSDBackup rsdp = new RestoreSDBackup();
            rsdp.restoreDatabase(args[0], args[1]);
            // Reached only when restoreDatabase returns without throwing and without its finally
            // block ending the process.
            dataRestoreState = true;
        } 
        else 
        {
            System.out.println("File not found : " + (args.length == 1 ? args[0] : ""));
        }
    }

    /**
     * backup_file must be a part whose name contains _part_, because the backup name is cut at
     * that marker. The server must be stopped first. A running server, an incompatible build or
     * any thrown exception sets closeDialog. The finally block then logs the time taken, shuts the
     * database down and exits with status 1.
     */
    protected void restoreDatabase(String backup_file, String restoreType) throws Exception
    {
        String dbserver = restoreUtil.getActiveDBServer();
        // Must run before any extraction, because extractFiles asks restoreUtil for the archive
        // password whenever a part is encrypted.
        restoreUtil.fetchPasswordForBackup(restoreType, backup_file);
        long startTime = System.nanoTime();
        if(System.getProperty("sdp.restore.skipCRC")!=null)
        {
            skipCRCList =  restoreUtil.getSkipCRCList(System.getProperty("sdp.restore.skipCRC"));
        }
        int partDataCount = 0;
        restoreUtil.writeToLog("\nRestoring process started.");
        String sep = File.separator;
        boolean closeDialog = false;
        boolean isProduction = Boolean.FALSE;
        try
        {
        	SDDataManager.setStandAlone(true);
			String [] connectionDetails = restoreUtil.fetchConnectionDetails();
			int webPort = Integer.parseInt(connectionDetails[1]);
            if(!restoreUtil.isServerAlreadyRunning(webPort))
            {
            	// Has room for up to 250 part paths read from filelist.txt, each resolved against
            	// the chosen file's directory.
            	String str[] = new String[250];
	            restoreUtil.getDCConfirmation(restoreType);
	            isProduction = restoreUtil.getProductionConfirmation(restoreType);
	            System.out.println("Extracting backup file....\n");
	            if (dbserver.equals("postgres"))
	            {
	                // On postgres, these launcher and wrapper files that already exist on disk are
	                // kept. extractFiles checks each entry's base name against doNotReplace before
	                // writing it.
	                doNotReplace.add("startDB.sh");
	                doNotReplace.add("startDB.bat");
	                doNotReplace.add("wrapper.conf");
	            }
	            String productHome = SDDataManager.getInstance().getRootDir();
	            restoreUtil.writeToLog("\nDeleting previous .sql files if any");
	            // Empties the working directory that every part extracts into, so .sql dumps and
	            // metadata from an earlier run are not reloaded.
	            restoreUtil.deleteDir(new File(productHome));
                restoreUtil.writeToLog("\nDeleting custom translation files if any");
                for (I18NResource type : I18NResource.values())
                {
                    type.deleteCustomI18nFiles();
                }
	            new File(productHome + separator + "skippedFiles.txt").delete();
	            // This is the first pass over the chosen part, so only filelist.txt,
	            // skippedFiles.txt, the .data.txt checksum list and backup_info.xml are written.
	            isAllBackupFile = true;
	            deCompressData(backup_file);
	            isAllBackupFile = false;
	            // Part names listed in filelist.txt are relative to the directory of the chosen
	            // backup file. The extracted metadata itself sits in the working directory.
	            String back_dir1 = backup_file.substring(0, backup_file.lastIndexOf(separator));
	            String back_dir = productHome;
	            if (new File(back_dir + separator + "filelist.txt").exists())
	            {
	                BufferedReader buf = new BufferedReader(new InputStreamReader(new FileInputStream(new File(back_dir + separator + "filelist.txt"))));
	                // Every listed part must exist beside the chosen file. The first one that is
	                // absent is logged, the working directory is deleted and exitRestore is
	                // called.
	                while (buf.ready())
	                {
	                    str[partDataCount] = back_dir1 + separator + buf.readLine();
	                    if (new File(str[partDataCount]).exists())
	                    {
	                        partDataCount++;
	                    }
	                    else
	                    {
	                        restoreUtil.writeToLog("Backup File " + str[partDataCount] + " not found. Restoration cancelled.");
	                        System.out.println("*********************************************************************************");
	                        System.out.println("Backup File " + str[partDataCount] + " not found. Restoration cancelled.");
	                        System.out.println("*********************************************************************************");
	                        restoreUtil.deleteDir(new File(productHome));
	                        restoreUtil.exitRestore();
	                    }
	                }
	                // If the backup carries skippedFiles.txt, the restore goes on only when
	                // proceedWithSkippedFiles agrees for this restore type. Otherwise that file
	                // and the working directory are deleted before exitRestore.
	                if (new File(back_dir + separator + "skippedFiles.txt").exists() && !restoreUtil.proceedWithSkippedFiles(restoreType))
	                {
	                    new File(back_dir + separator + "skippedFiles.txt").delete();
	                    restoreUtil.deleteDir(new File(productHome));
	                    restoreUtil.exitRestore();
	                }
	                isAllBackupFile = true;
	                // Metadata pass over the first listed part, run with isAllBackupFile still
	                // true so that part's checksum list is loaded.
	                deCompressData(str[0]);
	                if (buf != null)
	                {
	                    buf.close();
	                }
	                restoreUtil.removeZRDuplicateFiles(productHome);

	            }
	            else
	            {
	                restoreUtil.writeToLog("filelist.txt does not exist in the selected backup file : " + backup_file);
	                System.out.println("*********************************************************************************");
	                System.out.println("filelist.txt does not exist in the selected backup file" + backup_file);
	                System.out.println("*********************************************************************************");
	                restoreUtil.deleteDir(new File(productHome));
	                restoreUtil.exitRestore();
	            }

	            // Adjusts bin/startDB.bat to the mysqld binary actually installed. If mysqld.exe
	            // exists, every mysqld-nt becomes mysqld. If only mysqld-nt.exe exists, mysqld
	            // becomes mysqld-nt unless the script already names mysqld-nt. IO errors are
	            // printed and the restore continues.
	            if (!(dbserver.equals("postgres")))
	            {
	                try
	                {
	                    File startDB = new File(productHome + sep + "bin" + sep + "startDB.bat");
	                    BufferedReader reader = new BufferedReader(new FileReader(startDB));
	                    // Lines are rejoined with CRLF, so a rewritten script keeps Windows line
	                    // endings.
	                    String line = "", oldLines = "";
	                    while ((line = reader.readLine()) != null)
	                    {
	                        oldLines += line + "\r\n";
	                    }
	                    reader.close();
	                    File mysql5File = new File(productHome + sep + "mysql" + sep + "bin" + sep + "mysqld.exe");
	                    File mysql4File = new File(productHome + sep + "mysql" + sep + "bin" + sep + "mysqld-nt.exe");
	                    if (mysql5File.isFile())
	                    {
	                        String newLines = oldLines.replaceAll("mysqld-nt", "mysqld");
	                        FileWriter writer = new FileWriter(startDB);
	                        writer.write(newLines);
	                        writer.close();
	                    }
	                    else if (mysql4File.isFile())
	                    {
	                        if (oldLines.indexOf("mysqld-nt") >= 0)
	                        {
	                            String s = "";
	                        }
	                        else
	                        {
	                            String newLines = oldLines.replaceAll("mysqld", "mysqld-nt");
	                            FileWriter writer = new FileWriter(startDB);
	                            writer.write(newLines);
	                            writer.close();
	                        }
	                    }
	                }
	                catch (IOException ioe)
	                {
	                    ioe.printStackTrace();
	                }
	            }
	            Thread.sleep(5000);
	            con = ConnectionUtil.getConnection(dbserver);
	            String confDir = productHome + sep + "conf";
	            dataBaseName = ConnectionUtil.getDataBase();
	            // backup_info.xml, extracted in the metadata pass, supplies backup_type,
	            // databaseServer and build_number. canAllowRestore rejects instance-level backups
	            // before any table is touched.
	            LinkedHashMap build_info = restoreUtil.getBuildInfo(back_dir + separator + "backup_info.xml");
	            String backupType  = build_info.get("backup_type").toString();
	            canAllowRestore(backupType,backup_file);
	            // The table list is read from the installed database before anything is deleted.
	            // An empty or null list stops the restore with a hint to start and stop the server
	            // once.
	            List tables = getTableList();
	            if (tables == null || tables.isEmpty())
	            {
	                restoreUtil.writeToLog("0 tables found...Please start and stop the server once and then try to restore the backup data...");
	                System.out.println("*********************************************************************************");
	                System.out.println("0 tables found...Please start and stop the server once and then try to restore the backup data...");
	                System.out.println("*********************************************************************************");
	                restoreUtil.exitRestore();
	            }
	            initializeMickeyAndDB(confDir);
	            tables = PersistenceUtil.sortTables(tables);
	            // Example: /bk/sd_part_1.data gives /bk/sd. A name without _part_ makes
	            // lastIndexOf return -1, and substring then throws.
	            build_info.put("backupfilename", backup_file.substring(0, backup_file.lastIndexOf("_part_")));
	            dataDB = build_info.get("databaseServer").toString();
	            int backup_info_build = Integer.parseInt(build_info.get("build_number").toString());
	            int build_info_build = Integer.parseInt(SDDataManager.getInstance().getBuildNumber());
	            int global_config_build = getDBBuildNo();
	            // The backup's build must equal the installed build. It must also equal the
	            // NEW_BUILD_NO stored in the database, unless that row is absent and getDBBuildNo
	            // returns 0. Example: backup 14300, install 14300 and database 0 pass; database
	            // 14200 fails.
	            if (backup_info_build == build_info_build && (backup_info_build == global_config_build || global_config_build == 0) )
	            {
	                // For each part, a metadata pass first loads that part's checksum list into
	                // keyValue. A full pass then extracts every file and checks it against that
	                // list.
	                for (int j = 0; j < partDataCount; j++)
	                {
	                    isAllBackupFile = true;
	                    deCompressData(str[j]);
	                    isAllBackupFile = false;
	                    deCompressData(str[j]);
	                }

	                restoreUtil.removeZRDuplicateFiles(productHome);
	                LinkedHashMap restoreStatus = restoreUtil.getRestoreStatusDetails();
                                       
                       
		       preProcess(tables);


	                isPartialRestore = restoreUtil.checkPartialRestore(build_info, restoreStatus, restoreType);

	                if (!restoreUtil.skipDataRestore(isPartialRestore, restoreStatus))
	                {
	                    if (isPartialRestore)
	                    {
	                        restoreUtil.writeToLog("\nPartial Restore Initiated.\n");
	                    }
	                    else
	                    {
	                        restoreUtil.writeToLog("\nFull Restore Initiated.\n");
	                        restoreUtil.createNewStatusFileContents(build_info);
	                    }
	                    System.out.println("\n\nPlease wait ! Deleting table data in Progress..");
	                    System.out.println("0-----------------------50------------------------100(%)");
	                    restoreUtil.createStatusFile(backup_file, dbserver, dataBaseName);
	                    // These are the schema metadata tables and core definition tables. They
	                    // are reloaded before the rest so that resetMickeyAndDB afterwards works
	                    // from the backup's own table definitions.
	                    List tableList = new ArrayList();
		            	tableList.add("SB_Applications");
		            	tableList.add("TableDetails");
		            	tableList.add("ColumnDetails");
			        	tableList.add("ConstraintDefinition");
			        	tableList.add("FKDefinition");
			        	tableList.add("AllowedValues");
			        	tableList.add("UniqueKeyDefinition");
			        	tableList.add("PKDefinition");
			        	tableList.add("FKColumnDefinition");
			        	tableList.add("IndexDefinition");
			        	tableList.add("Module");
			        	tableList.add("HelpDeskStatusDefinition");
				        tableList.add("HelpDeskTypeDefinition");
				        tableList.add("HelpDeskDetails");
		                // Read from the installed schema before its metadata is replaced, so SCHAR
		                // values in the metadata tables are encrypted according to the current
		                // definitions.
		                scharTableCols = getScharTableCols();
	                    // Only postgres needs the key and options for pgp_sym_encrypt. On mssql,
	                    // values are encrypted with a symmetric key opened on the session instead.
	                    if("postgres".equals(dbserver))
	                    {
	                        storeXMLvalues = getProductConfig();
	                        ecTag = storeXMLvalues.get("ecTag");
	                        cipher = storeXMLvalues.get("cipher");
	                        s2kmode = storeXMLvalues.get("s2k-mode");
	                    }
	                    // Captured before any data changes, so that dropExistingDynamicTables can
	                    // later drop dynamic tables that exist now but are absent from the backup.
	                    LinkedHashMap exitingDynamicTablesHM = getDynamicTableList();
	                    if (isPartialRestore && restoreUtil.continuePartialRestore())
	                    {

	                        String toDeleteTable = (String) restoreStatus.get("failuretable");
	                        List<String> toDelete = new ArrayList<String>();
	                        // If the previous run failed on one of the metadata tables, those
	                        // tables are emptied and reloaded in full. Otherwise only the failed
	                        // table's rows are removed, so the later load can fill it again.
	                        if(tableList.contains(toDeleteTable))
	                    	{
	                    		restoreUtil.writeToLog("\nData cannot be restore partially because meta information is missing. Full restore initiated.\n");
	                    		deleteTableData(dbserver, tableList);
	                    		restoreTableData(dbserver,tableList,null);
	                    	}
	                    	else 
	                    	{
		                        restoreUtil.writeToLog("\nDeleting failure table...\n");
		                        if (toDeleteTable != null && !("".equals(toDeleteTable)))
		                        {
		                            toDelete.add(toDeleteTable);
		                        }
		                        restoreUtil.updateStatusFile("removefailuretable");
		                        deleteTableData(dbserver, toDelete);

	                    	}
	                    }
	                    else
	                    {
	                        // If not continuing a partial run, only the tables the status file
	                        // records as restored are emptied. Otherwise every table in the
	                        // installed list is emptied. The metadata tables are then loaded in
	                        // both cases.
	                        if (!restoreUtil.continuePartialRestore())
	                        {
	                            restoreUtil.writeToLog("\nDeleting previously restored tables...\n");
	                            ArrayList<String> restoredTables = (ArrayList<String>) restoreStatus.get("restoredtables");
	                            if (restoredTables.size() > 0)
	                            {
	                                deleteTableData(dbserver, restoredTables);
	                            }
	                        }
	                        else
	                        {
	                            restoreUtil.writeToLog("\nDeleting all tables...\n");
	                            deleteTableData(dbserver, tables);
	                        }
	                        restoreTableData(dbserver,tableList,null);
	                    }
	                    // The metadata tables now hold the backup's definitions. SCHAR columns and
	                    // the table list are therefore read again, and persistence is reset before
	                    // the list is re-sorted.
	                    scharTableCols = getScharTableCols();
	                    tables = getTableList();
	                    resetMickeyAndDB(confDir);
	                    tables = PersistenceUtil.sortTables(tables);
	                    // The metadata tables were loaded above, so they are removed from the main
	                    // list to avoid a second load. Names must match in case.
	                    tables.remove("SB_Applications");
	                    tables.remove("TableDetails");
	                    tables.remove("ColumnDetails");
			        	tables.remove("ConstraintDefinition");
			        	tables.remove("FKDefinition");
			        	tables.remove("AllowedValues");
			        	tables.remove("PKDefinition");
			        	tables.remove("UniqueKeyDefinition");
			        	tables.remove("FKColumnDefinition");
			        	tables.remove("IndexDefinition");
				        tables.remove("Module");
				        tables.remove("HelpDeskStatusDefinition");
				        tables.remove("HelpDeskTypeDefinition");
				        tables.remove("HelpDeskDetails");
	                    // Loads the backup's DynamicTables rows first, then maps each dynamic
	                    // table to its module.
	                    LinkedHashMap dynamicTablesHM = dynamicTablesList(dbserver);
	                    List dynamicColumnTables = getDynamicColumnList();
	                    if (!restoreUtil.skipTables(isPartialRestore, restoreStatus, "default"))
	                    {
	                        if (isPartialRestore)
	                        {
	                            restoreUtil.updateTableListForPartialRestore(tables, restoreStatus);
	                        }
	                        // Dynamic-column tables are added to the map only for the default
	                        // pass, so restoreTableData skips them there. They are removed again
	                        // so createDynamicTables does not recreate them, because
	                        // addDynamicColumnTables loads them later.
	                        addOrRemoveDynColumnsToList(dynamicTablesHM, true);
	                        restoreTableData(dbserver, tables, dynamicTablesHM);
	                        restoreUtil.updateStatusFile("defaulttablecompleted");
	                        addOrRemoveDynColumnsToList(dynamicTablesHM, false);
	                    }
	                    // Each of these two updates closes con and reopens it through
	                    // RelationalAPI, so both run against the restored data.
	                    updateSetupType(isProduction);
	                    updateReportFunctionsStatus(dbserver);
	                    System.out.println("\n\nPlease wait ! creating dynamic table in Progress...................");
	                    // Reloads the data dictionaries so that createDynamicTables and
	                    // addDynamicColumnTables find the table definitions restored with the
	                    // metadata.
	                    SchemaBrowserUtil.loadAllDDs();
	                    if (!restoreUtil.skipTables(isPartialRestore, restoreStatus, "dynamic"))
	                    {
	                        if (isPartialRestore)
	                        {
	                            dynamicTablesHM = restoreUtil.updateTableListForPartialRestore(dynamicTablesHM, restoreStatus);
	                            exitingDynamicTablesHM = restoreUtil.updateTableListForPartialRestore(exitingDynamicTablesHM, restoreStatus);
	                        }
	                        createDynamicTables(dbserver, dynamicTablesHM);
	                        // Runs after creation and only drops names that are present in the old
	                        // map but absent from the backup's map, so tables carried in the
	                        // backup are untouched.
	                        dropExistingDynamicTables(dbserver, dynamicTablesHM, exitingDynamicTablesHM);
	                        restoreUtil.updateStatusFile("dynamictablecompleted");
	                    }
	                    if (!restoreUtil.skipTables(isPartialRestore, restoreStatus, "dynamiccolumn"))
	                    {
	                        if (isPartialRestore)
	                        {
	                            restoreUtil.updateTableListForPartialRestore(dynamicColumnTables, restoreStatus);
	                        }
	                        addDynamicColumnTables(dynamicColumnTables, dbserver);
	                        restoreUtil.updateStatusFile("dynamiccolumncompleted");
	                    }
	                }
	                else
	                {
	                    restoreUtil.createStatusFile(backup_file, dbserver, dataBaseName);
	                }
	                if ("mssql".equals(dbserver))
	                {
	                    restoreUtil.removeDuplicates();
	                }
	                if ("postgres".equalsIgnoreCase(dbserver))
	                {
	                    populateSuperUser();
	                }
	    	        // Post-data steps run in this order: attachment and index zips, then keystore
	    	        // password encryption in server.xml, then removal of the working directory and
	    	        // the status file.
	    	        extractZips();
	    			encryptServerKeyStorePass();
	                System.out.println("\n deleting temp files.....");
	                restoreUtil.deleteDir(new File(back_dir));
	                restoreUtil.deleteStatusFile();
	                errString = "Data restored successfully";
	                setErrorCode(0, errString);
	                dataRestoreState = false;
	            }
	            else
	            {
	                restoreUtil.writeToLog("Backup build number not compatible with existing build\n");
	                System.out.println("Backup build number not compatible with existing build\n");
	                restoreUtil.deleteDir(new File(back_dir));
	                restoreUtil.exitRestore();
	                closeDialog = true;
	            }
            }
            else
            {
            	dataRestoreState = false;
                errString = "Cannot restore data when "+SDDataManager.getInstance().getProductName();
                errString = errString + " server is running. \n Please try again after shutting down the server.\n";
                System.out.println("");
                System.out.println("****************************************************");
                System.out.println("SEVERE : Server is running...please stop the server");
                System.out.println("****************************************************");
                restoreUtil.exitRestore();
                closeDialog = true;
            }
        }
        catch (Exception e)
        {
            // Any exception is logged to the helper's stream and the console, and it sets
            // closeDialog so the finally block ends the process with status 1.
            e.printStackTrace(new PrintWriter(restoreUtil.logout));
            e.printStackTrace();
            dataRestoreState = false;
            System.out.println("Unable to restore database : " + e.getMessage());
            System.out.println(e.getMessage() + "\n");
            closeDialog = true;
        }
        finally
        {
             // 125 s prints "2 min 5 seconds", and exactly 60 s prints "1 min 0 seconds".
             long totalTime = System.nanoTime() - startTime;
             long seconds = totalTime/1000000000;
             long min = seconds/60;
             seconds = seconds%60;

            StringBuffer sb = new StringBuffer().append("\nTime Taken: ").append(min).append(" min ").append(seconds).append(" seconds\n");
            System.out.println(sb.toString());
			restoreUtil.writeToLog(sb.toString());
            // Closes whatever connection con holds at this point, which may be one reopened by a
            // later step.
            closeTheGivenObjects(con);
            restoreUtil.closeStream();
            try
            {
                ConnectionUtil.stopDBServer = true;
                ConnectionUtil.shutDownDB();
            }
            catch (Exception e)
            {
				restoreUtil.writeToLog(e.getMessage());
            }
            if (closeDialog)
            {
                System.exit(1);
            }
        }
        // Reached only when restoreDatabase returns normally. Restore type C then ends the process
        // with status 1.
        FOSUtils.getInstance().fosPostRestoreTask();
        if("C".equalsIgnoreCase(restoreType))
        {
            System.exit(1);
        }
    }

    /**
     * Returns the trimmed NEW_BUILD_NO value from GlobalConfig, or 0 when no row exists. A
     * non-numeric value throws NumberFormatException to the caller.
     */
    private int getDBBuildNo() throws Exception
    {
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = con.createStatement();
            rs = stmt.executeQuery("select PARAMVALUE from GlobalConfig where PARAMETER='NEW_BUILD_NO'");
            String dbBuildNumber = null;
	    	if(rs.next()){
	    		dbBuildNumber = rs.getString("PARAMVALUE").trim();
	    		return Integer.parseInt(dbBuildNumber);
	    	}
	    	return 0;
        }
        catch (Exception e)
        {
	        throw e;
        }
        finally
        {
            closeTheGivenObjects(rs, stmt);
        }
    }

	/**
	 * Reads a name.properties descriptor from the working directory and, if it exists, extracts
	 * its numbered zips. Example: fileAttachments.properties with prefixName bk and ZipCount 2
	 * extracts root/bk_fileAttachments1.zip and then root/bk_fileAttachments2.zip into Path. Any
	 * failure is logged and rethrown.
	 */
	protected void extractZips(String zipDetails) throws Exception
	{
		FileInputStream fis = null;
		try
		{
			File f = new File(SDDataManager.getInstance().getRootDir() + File.separator + zipDetails);
			if(f.exists())
			{
				String attachmentName = zipDetails.substring(0, zipDetails.indexOf(".properties"));
				fis = new FileInputStream(f);
				Properties prop = new Properties();
				prop.load(fis);
				String path = prop.getProperty("Path");
				String prefixName = prop.getProperty("prefixName");
				StringBuffer zipName = new StringBuffer(SDDataManager.getInstance().getRootDir()).append(File.separator).append(prefixName).append("_").append(attachmentName);
				// Falls back to the working directory when the recorded destination is Root or is
				// not writable on this machine.
				if(path.equals("Root") || !new File(path).canWrite())
				{
					path = SDDataManager.getInstance().getRootDir();
				}

				int zipCount = Integer.parseInt(prop.getProperty("ZipCount"));
				int totalFileCount = Integer.parseInt(prop.getProperty("TotalFileCount"));
				System.out.println("\n\n*************************************************************");
				System.out.println("Going to Extract \""+attachmentName+"\" zip");
				System.out.println("Total Number of zip(s) Present: "+zipCount);
				System.out.println("Total Number of Files going to Extract from "+attachmentName+" zip(s): "+totalFileCount+"\n");
				restoreUtil.writeToLog("\nGoing to Extract \""+attachmentName+"\" zip");
				restoreUtil.writeToLog("\nTotal Number of zip(s) Present: "+zipCount);
				restoreUtil.writeToLog("\nTotal Number of Files going to Extract from "+attachmentName+" zip(s): "+totalFileCount+"\n");
				// Holds one comma-separated count per zip, used only for progress output. It must
				// have at least ZipCount entries.
				String[] countPerParts = prop.getProperty("FileCountPerParts").split(",");
				for(int i = 1; i <= zipCount; i++)
				{
					StringBuffer sb = new StringBuffer().append("\n").append(i).append(". Extracting ").append(zipName.toString()).append(i).append(".zip");
			        System.out.println(sb.toString());
					extractZipFile(new File(zipName.toString()+i+".zip"), path, countPerParts[i-1]);
				}
				System.out.println("\n Extracted Successfully");
			}
		}
		catch(Exception e)
		{
			restoreUtil.writeToLog("\nException while extracting zip file - "+e.getMessage());
			throw e;
		}
		finally
		{
			closeTheGivenObjects(fis);
		}
	}

	/**
	 * Extracts one zip into destDir; if the zip does not exist, an exception naming it is thrown.
	 */
	private void extractZipFile(File zipName, String destDir, String fileCount) throws Exception
	{
		// Each entry's canonical path must start with this directory plus a separator. An entry
		// such as ../conf/x resolves outside it and aborts the zip with an exception.
		String canonicalDestinationDirPath = new File(destDir).getCanonicalPath();
		if(!zipName.exists())
		{
			throw new Exception("Zip is missing: "+zipName.getName());
		}
		if(zipName.length() >= (1024*1024))
		{
			System.out.println("--Size: "+(zipName.length()/(1024*1024))+"MB");
		}
		else
		{
			System.out.println("--Size:  less than 1MB");
		}
		System.out.println("--File Count: "+fileCount);
		int totalCount = Integer.parseInt(fileCount);
		if(totalCount >=100)
		{
			System.out.println("0-----------------------50------------------------100(%)");
		}
		else
		{
			totalCount = 0;
		}

		FileInputStream fis = null;
		BufferedInputStream bis = null;
		byte[] buffer = new byte[10000];
		int count = 0;
		try
		{
			fis = new FileInputStream(zipName);
			bis = new BufferedInputStream(fis);
			ZipInputStream zis = new ZipInputStream(fis);
			for(ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry())
			{
				String fileName = getGeneralizedFileName(entry.getName());
				File file = new File(destDir, fileName);
				String canonicalDestinationFile = file.getCanonicalPath();
			    if(!canonicalDestinationFile.startsWith(canonicalDestinationDirPath + File.separator))
			    {
			        throw new Exception("Entry is outside of the target dir: "+fileName);
			    }

				if(entry.isDirectory())
				{
					file.mkdirs();
				}
				else
				{
					File destin = new File(destDir, fileName);
					File parent = destin.getParentFile();
					if(!parent.exists())
					{
						parent.mkdirs();
					}
					BufferedOutputStream out = null;
					try
					{
						out = new BufferedOutputStream(new FileOutputStream(file));
						int len = 0;
						while((len = zis.read(buffer, 0, buffer.length)) != -1)
						{
							out.write(buffer, 0, len);
						}
						out.flush();
					}
					catch(Exception e)
					{
						// A failure while writing one file is only logged, and extraction goes on
						// with the next entry.
						restoreUtil.writeToLog("Exception when writing output - "+e.getMessage());
					}
					finally
					{
						closeTheGivenObjects(out);
					}
					count++;
					// Example: 500 files give a step of 10, printing '=' after files 1, 11, 21 and
					// so on, 50 marks in all. For fewer than 100 files totalCount was set to 0,
					// which short-circuits the test so a zero step is never used as a divisor.
					if(totalCount != 0 && (count%(totalCount/50)) == 1)
					{
						System.out.print("=");
					}
				}
			}
		}
		catch(Exception e)
		{
			restoreUtil.writeToLog("Exception when extracting zip - "+e.getMessage());
			throw e;
		}
		finally
		{
			closeTheGivenObjects(bis, fis);
		}
	}


    /**
     * Any dbserver other than postgres selects the MSSQLDB category. Errors from the update are
     * printed and not rethrown. The field con is replaced by a fresh RelationalAPI connection that
     * stays open for later steps.
     */
    private void updateReportFunctionsStatus(String dbserver) throws Exception
    {
        //Update ReportModuleConfiguration FUNCTIONS to false to call default functions
        closeTheGivenObjects(con);
        con = RelationalAPI.getInstance().getConnection();
        String dbType = "POSTGRESQLDB";
        if(!dbserver.equals("postgres"))
        {
            dbType = "MSSQLDB";
        }
        Statement stmt = null;
        try
        {
            stmt = con.createStatement();
            stmt.executeUpdate("UPDATE ReportModuleConfiguration SET PARAMVALUE='false' WHERE CATEGORY='" + dbType + "' AND PARAMETER='FUNCTIONS';");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            closeTheGivenObjects(stmt);
        }
    }

	/**
	 * Stores isProduction as the text true or false. con is replaced by a fresh connection, and
	 * errors are printed only.
	 */
	private void updateSetupType(boolean isProduction) throws Exception
	{
        //Update GlobalConfig
        closeTheGivenObjects(con);
        con = RelationalAPI.getInstance().getConnection();
        Statement stmt = null;
        try
	    {
            stmt = con.createStatement();
            stmt.executeUpdate("UPDATE GlobalConfig SET PARAMVALUE='" + isProduction + "' WHERE CATEGORY='BUILDTYPE' AND PARAMETER='ISPRODUCTION';");
            if(!isProduction){
            	// OAuth credentials used by outgoing mail and EWS servers are deleted before the
            	// server rows, because the subquery reads those server tables to find them.
            	stmt.executeUpdate("delete from oauthcredential where credentialid in (select oauthcredentialid from outgoingmailserver where oauthcredentialid is not null union select oauthcredentialid from outgoingewsserver where oauthcredentialid is not null);");
            	stmt.executeUpdate("delete from outgoingmailserver");
            	stmt.executeUpdate("delete from OutgoingEWSServer");
            }
	    }
	    catch(Exception e)
	    {
                e.printStackTrace();
	    }
	    finally
	    {
	        closeTheGivenObjects(stmt);
	    }
	}

	/**
	 * Wraps the row loader. It builds the error-ignore list and batch size, turns autocommit off,
	 * opens the symmetric key on mssql, loads the tables and commits once more. An empty list
	 * returns at once; any error propagates without that final commit.
	 */
	protected void restoreTableData(String dbserver, List tables, LinkedHashMap dynamicTablesHM) throws Exception
    {
        if(tables.isEmpty())
        {
            return;
        }
        error_tables = System.getProperty("sdp.restore.error.ignoretables");
		// software tables are always in the error ignore list
		error_tables = error_tables+ ",softwarelist,softwaremanufacturer";
        if(error_tables != null)
        {
            // Lower-cased so that isTableNamePresentInErrorIgnoreList matches case-insensitively,
            // by substring of this whole comma list.
            error_tables = error_tables.toLowerCase();
            System.out.println("\nError Tables : " + error_tables);
            restoreUtil.writeToLog("\nError Tables : " + error_tables);
        }
        // The batch flush threshold counts characters, each line's length plus one. It defaults to
        // 10240. sdp.restore.buffersize_kb=64 gives 65536, and an unparsable value keeps the
        // default.
        long buffer_size = 10 * 1024;
        String bsize = System.getProperty("sdp.restore.buffersize_kb");
        if(bsize != null && !bsize.trim().equals(""))
        {
            try
            {
                buffer_size = Long.parseLong(System.getProperty("sdp.restore.buffersize_kb")) * 1024;
            }
            catch(Exception e)
            {
            }
        }
        Statement stmt = null;
        // Prepared for every server but executed only on mssql, where encryptbykey needs the key
        // open on this same session.
        PreparedStatement stmt2 =  con.prepareStatement("OPEN SYMMETRIC KEY ZOHO_SYMM_KEY DECRYPTION BY CERTIFICATE ZOHO_CERT");
        try
        {
            // All listed tables go through this non-autocommit connection. The inner loop commits
            // after each batch, and the commit below covers anything left.
            con.setAutoCommit(false);
            stmt = con.createStatement();
            String path = SDDataManager.getInstance().getRootDir() + separator;
            System.out.println("0-----------------------50------------------------100(%)");
            // Keys are lower-cased so the inner loop's skip test for dynamic tables ignores case.
            ArrayList<String> dynamicTableList = new ArrayList<String>();
            if(dynamicTablesHM != null){
                Iterator it = dynamicTablesHM.keySet().iterator();
                while( it.hasNext() ){
                    dynamicTableList.add(it.next().toString().toLowerCase());
                }
            }
            if ("mssql".equals(dbserver)){
                open_symmetrickey(stmt2);
            }
            restoreTableData(tables, dynamicTablesHM, path, dynamicTableList, dbserver, buffer_size, stmt);
            con.commit();
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            // On mssql, the key is closed on whatever connection con now holds. Failures are
            // printed so the statements below still get closed.
            PreparedStatement stmt3 = null;
            if("mssql".equals(dbserver))
            {
                try
                {
                    stmt3 = close_symmetrickey();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            closeTheGivenObjects(stmt, stmt2, stmt3);
        }
    }

	/**
	 * Deletes every row of each listed table, walking the list from last to first, the reverse of
	 * the order restoreTableData loads. Autocommit is on, so each delete stands alone. The first
	 * SQL error prints a reinitialize hint and is rethrown, and earlier deletes stay done. The
	 * caller's autocommit setting is restored in every case.
	 */
	protected void deleteTableData(String dbserver, List delTables) throws Exception
	{
            String str =null;
            String tmp =null;
	    Statement stmt = null;
	    Boolean oldAutoCommitBoolean = con.getAutoCommit();
	    try
	    {
	        con.setAutoCommit(true);
	        int size =  delTables.size();
	        // Example: 200 tables give divider 4 and a '=' at every fourth index, 50 marks in all.
	        // With fewer than 50 tables divider is 0, and 50 marks are printed after the loop
	        // instead.
	        int divider = size/50;
	        stmt = con.createStatement();
	        String deleteStr = "delete from ";
	        for(int i = size - 1; i >= 0; i--) 
	        {
	            if(divider != 0 && i % divider == 0 )
	            {
	                System.out.print("=");
	            }
	            tmp  = (String)delTables.get(i);
	            str = deleteStr + tmp;
	            try
	            {
	                stmt.executeUpdate(str);
	            }
					catch(SQLException e)
					{
	                    System.out.println(e.getMessage() + " : " +str + "\n");
	                    restoreUtil.writeToLog("\n******************Error occurred while deletion of all the table,\n Note: Reinitialize, start and stop the application and perform the restore**********************\n");
	                    System.out.println("\n******************Error occurred while deletion of all the table,\n Note: Reinitialize, start and stop the application and perform the restore******************\n");
	                    System.out.println("Error occured while deletion of all table");
	                    System.out.println(" data please see the error log");
	                    throw(e);
					}
	        }
	        if(divider == 0)
	        {
	            for (int i = 0; i < 50; i++)
	            {
	                System.out.print("=");
	            }
	        }
	    }
	    catch (Exception e)
	    {
	        throw e;
	    }
	    finally
	    {
	        con.setAutoCommit(oldAutoCommitBoolean);
	        closeTheGivenObjects(stmt);
	    }
	}

	/**
	 * Extracts one part into the working directory; the part's size is printed only on a full
	 * pass.
	 */
	private void deCompressData(String filename) throws Exception
	{
		Date dt = new Date();
		long dateInMS = dt.getTime();
		String dest_dir = SDDataManager.getInstance().getRootDir();
		File backupFile = new File(filename);
		if(!isAllBackupFile)
		{
			System.out.println("Please wait extracting backup file " + filename.substring(filename.lastIndexOf(File.separator)));
			if(backupFile.length() >= (1024*1024))
			{
				System.out.println("--Size: "+(backupFile.length()/(1024*1024))+"MB");
			}
			else
			{
				System.out.println("--Size:  less than 1MB");
			}
		}
		// mkdir creates only the last directory level, so the parent of the working directory must
		// already exist.
		new File(dest_dir).mkdir();
		extractBackupFile(backupFile, new File(dest_dir));
	}

	/**
	 * The streams opened here are not read; extractFiles works from the part's path. Failures are
	 * logged with the part name and rethrown.
	 */
	private void extractBackupFile(File bkupFile, File destDir) throws Exception
	{
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try
		{
			fis = new FileInputStream(bkupFile);
			bis = new BufferedInputStream(fis);
			extractFiles(bkupFile.getAbsolutePath(), destDir.getAbsolutePath());
		}
		catch(Exception e)
		{
			restoreUtil.writeToLog("\nException when extracting backup file: "+bkupFile.getName()+" - "+e.getMessage()+"\n");
			e.printStackTrace();
			throw e;
		}
		finally
		{
			closeTheGivenObjects(fis, bis);
		}
	}

    /**
     * Compared by base name only, so a listed name such as wrapper.conf is kept whatever folder
     * the entry sits in.
     */
    private boolean canReplace(String fileName) {
        if (doNotReplace.contains(fileName)) {
            return false;
        }
        return true;
    }

	/**
	 * Extracts one part with zip4j into the working directory. An encrypted part is opened with
	 * the stored password. Entry paths are mapped to the platform separator and must stay inside
	 * the destination. On a full pass, each written file's MD5 is checked through compareCheckSum.
	 */
	private void extractFiles(String backupFileStr, String destinationDirectory) throws Exception
	{
		String canonicalDestinationDirPath = new File(destinationDirectory).getCanonicalPath();
		net.lingala.zip4j.io.ZipInputStream zipStrm = null;
		byte[] buffer = new byte[10000];
		ZipFile backupFile = new ZipFile(backupFileStr);
		if(backupFile.isEncrypted())
		{
			backupFile.setPassword(restoreUtil.getBackupFilePassword());
		}
		List fileHeaderList = backupFile.getFileHeaders();
		for(int i = 0; i < fileHeaderList.size(); i++)
		{
			FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
			if (fileHeader != null)
			{
				String fileName = fileHeader.getFileName();
				// On a metadata pass, every entry except the four kinds that canSkipThisFile keeps
				// is passed over.
				if(isAllBackupFile && canSkipThisFile(fileName))
				{
					continue;
				}
				File file = new File(destinationDirectory, getGeneralizedFileName(fileName));
				String canonicalDestinationFile = file.getCanonicalPath();
			    if(!canonicalDestinationFile.startsWith(canonicalDestinationDirPath + File.separator))
			    {
			        throw new Exception("Entry is outside of the target dir: " + fileName);
			    }
			    // Any entry whose path contains wrapper.conf is first read from the archive to
			    // decide. A skipped one is never written; a kept one is extracted below unless
			    // canReplace refuses it.
			    if (fileName.indexOf("wrapper.conf") != -1 && shouldWrapperConfBeSkipped(backupFile.getInputStream(fileHeader)))
				{
					System.out.println("==============================================================================================================");
					System.out.println("NOTE:\"wrapper.conf\" is not restored.Please make the necessary performance tunings after the data restoration.");
					System.out.println("     The file can be found at the below location");
					System.out.println("    "+SDDataManager.getInstance().getConfDir()+"");
					System.out.println("==============================================================================================================");
					continue;
				}
				if(fileHeader.isDirectory())
				{
					file.mkdirs();
					long time = fileHeader.getLastModFileTime();
					file.setLastModified(time);
				}
				else
				{
					File destin = new File(destinationDirectory, fileName);
					if (canReplace(destin.getName())) {
						File parent = destin.getParentFile();
						if (!parent.exists()) {
							parent.mkdirs();
						}
						BufferedOutputStream out = null;
						try {
							zipStrm = backupFile.getInputStream(fileHeader);
							out = new BufferedOutputStream(new FileOutputStream(file));
							int len = 0;
							// The MD5 covers exactly the bytes written. It is compared under the
							// slash-separated entry path, so checksum keys match whatever
							// separator the backup used.
							MessageDigest md = MessageDigest.getInstance("MD5");
							while ((len = zipStrm.read(buffer, 0, buffer.length)) != -1) {
								md.update(buffer, 0, len);
								out.write(buffer, 0, len);
							}
							compareCheckSum(generalizedFilePath(fileName), convertToHex(md));
							out.flush();
						} catch (Exception e) {
							restoreUtil.writeToLog("\nException while extracting file: " + fileName + " - " + e.getMessage() + "\n");
							throw e;
						} finally {
							closeTheGivenObjects(out);
							if (zipStrm != null) {
								zipStrm.close(true);
							}
						}
						// Copies the entry's stored file attributes onto the written file.
						UnzipUtil.applyFileAttributes(fileHeader, file);
					} else {
						System.out.println("Not Replaced File: " + destin.getName());
					}
				}
			}
		}
		// The metadata pass has just written this part's .data.txt, so its checksum list is loaded
		// now for the full pass that follows.
		if(isAllBackupFile)
		{
			loadCheckSum(backupFileStr, destinationDirectory);
		}
	}

	/**
	 * Keeps wrapper.conf only when its tray-icon setting suits this OS. On Windows it is kept when
	 * some property value equals the tray-icon class. When os.name is exactly Linux it is kept
	 * when none does. Any other case returns true, meaning skip. The stream is closed here in all
	 * cases.
	 */
	private boolean shouldWrapperConfBeSkipped(InputStream wrapperStream) throws Exception
	{
		String trayIconClass = "com.adventnet.start.ProductTrayIcon";
		Properties wrapperProp = new Properties();
		try
		{
			wrapperProp.load(wrapperStream);
		}
		finally
		{
			closeTheGivenObjects(wrapperStream);
		}
		if ( wrapperProp.containsValue(trayIconClass) && System.getProperty("os.name").indexOf("Windows") != -1)
		{
			return false;
		}
		else if ("Linux".equals(System.getProperty("os.name")) && !wrapperProp.containsValue(trayIconClass))
		{
			return false;
		}
		return true;
	}

	public static boolean isDataRestored()
	{
		return dataRestoreState;
	}

	public static String getErrorString()
	{
		return errString;
	}

	public static int getErrorCode()
	{
		return errorCode;
	}

	/**
	 * Sets the code and message together; restoreDatabase calls it with 0 on success.
	 */
	public static void setErrorCode(int ec, String es)
	{
		errorCode = ec;
		errString = es;
	}

	/**
	 * Loads the backup's DynamicTables rows, unless a partial restore already did so. It then
	 * returns the table-to-module map read from the restored table.
	 */
	protected LinkedHashMap dynamicTablesList(String dbserver) throws Exception
	{
		if (!isPartialRestore || !(restoreUtil.isDynamicTablesRestored()))
		{
		    ArrayList ar = new ArrayList();
		    ar.add("DynamicTables");
		    restoreTableData(dbserver, ar, null);
		}
		return getDynamicTableList();
	}

	/**
	 * Maps column 2 of each DynamicTables row, used as the table name, to column 3, used as the
	 * module, by position. DynamicTables itself is added with module Asset, so restoreTableData
	 * skips it in the default pass and createDynamicTables passes over it. A read error is only
	 * printed, and the partial map is returned.
	 */
	protected LinkedHashMap getDynamicTableList() throws Exception
	{
		LinkedHashMap hm = new LinkedHashMap();
		Statement stmt = null;
		stmt = con.createStatement();
		ResultSet rs = stmt.executeQuery("Select * from DynamicTables");
		try
		{
		    while(rs.next())
		    {
		        hm.put(rs.getString(2),rs.getString(3));
		    }
		    hm.put("DynamicTables", "Asset");
		}
		catch(Exception e)
		{
			System.out.println("e==="+e);
		}
		finally
		{
			closeTheGivenObjects(rs, stmt);
		}
		return hm;
	}

	/**
	 * Drops and recreates every dynamic table listed in the backup's DynamicTables, then loads
	 * rows only into the tables it actually created. A failing DROP is ignored; any other error
	 * in the drop phase is logged and ends that phase.
	 */
	protected void createDynamicTables(String dbserver, LinkedHashMap dynamicTablesHM) throws Exception
	{
		ArrayList tdArray = new ArrayList();
		ArrayList tdModuleArray = new ArrayList();
		ArrayList tdNameArray = new ArrayList();
		Statement stmt = null;
		try
		{
			// Works on a fresh RelationalAPI connection; the previous con is closed first.
			closeTheGivenObjects(con);
			con = RelationalAPI.getInstance().getConnection();
			DatabaseMetaData dbMetaData = con.getMetaData();
			String catalog = con.getCatalog();
			stmt = con.createStatement();
			// Each table's definition is looked up in the CMDB, Helpdesk, HelpDeskDynamic and
			// Asset dictionaries in that order, and the first match wins. A table found in none is
			// stored as null, and createTables ignores it.
			Map<String, DataDictionary> moduleVsDataDictionary = getModuleVsDataDictionary();
                        DataDictionary assetDD  = moduleVsDataDictionary.get("CMDB");
                        DataDictionary helpdeskDD  = moduleVsDataDictionary.get("Helpdesk");
                        DataDictionary helpdeskDynamicDD  = moduleVsDataDictionary.get("HelpDeskDynamic");
                        DataDictionary assetDynamicDD = moduleVsDataDictionary.get("Asset");
			if (dynamicTablesHM != null && dynamicTablesHM.size() > 0)
			{
			    Set keySet = dynamicTablesHM.keySet();
			    Iterator itr = keySet.iterator();
			    while(itr.hasNext())
			    {
			        String tableName = (String)itr.next();
			        if(!"DynamicTables".equals(tableName))
			        {
	                    TableDefinition dynamicTableDef = assetDD.getTableDefinitionByName(tableName);
	                    if( dynamicTableDef == null && helpdeskDD != null)
	                    {
	                	    dynamicTableDef = helpdeskDD.getTableDefinitionByName(tableName);
	                    }
	                    if( dynamicTableDef == null && helpdeskDynamicDD != null)
	                    {
	                	    dynamicTableDef = helpdeskDynamicDD.getTableDefinitionByName(tableName);
	                    }
	                    if( dynamicTableDef == null && assetDynamicDD != null)
	                    {
	                    	dynamicTableDef = assetDynamicDD.getTableDefinitionByName(tableName);
	                    }
			        	tdArray.add(dynamicTableDef);
			        	tdNameArray.add(tableName);
			        	tdModuleArray.add(dynamicTablesHM.get(tableName));
			        	// Removing the TableDetails row leaves createTableTest's lookup empty, so
			        	// the table is created again.
			        	stmt.executeUpdate("delete from TableDetails where TABLE_NAME = '"+tableName+"'");
			            if("mysql".equals(dbserver))
			            {
			            	// Foreign-key checks are off only around the DROP, so referencing
			            	// tables do not block it.
			            	stmt.execute("set SESSION FOREIGN_KEY_CHECKS = 0");
			            	try
			            	{
			                	stmt.executeUpdate("DROP TABLE " + tableName);
			            	}
							catch (Exception e)
							{
							}
			            }
			            else if("mssql".equals(dbserver))
			            {
		                	try
		                	{
		                		// A fresh visited set for each table lets the recursive drop of
		                		// referencing tables handle each name once.
		                		addedTableList = new ArrayList();
		                		dropDynamicTablesForMssql(dbMetaData, catalog, dataBaseName, tableName);
		                	}
		                	catch (Exception e)
		                	{
		                	}
			            }
			            else if("postgres".equals(dbserver))
			            {
				            try
				            {
			                	stmt.executeUpdate("DROP TABLE IF EXISTS "+tableName+" cascade");
			                }
							catch(Exception e)
							{
				            	System.out.println("its not present "+tableName+"=="+e.getMessage());
                            }
			           	}
			        	if("mysql".equals(dbserver))
		            	{
		                	stmt.execute("set SESSION FOREIGN_KEY_CHECKS = 1");
		            	}
			        }
		    	}
			}
		}
		catch(Exception e)
		{
			restoreUtil.writeToLog("\nException while dropping dynamic tables - "+e.getMessage());
		}
		finally
		{
			closeTheGivenObjects(stmt);
		}

		for(int i=0; i<tdNameArray.size(); i++)
		{
			try
			{
				// Clears the cached definitions before DataAccess.createTable runs; failures are
				// ignored.
				MetaDataUtil.removeTableDefinition((String)tdNameArray.get(i));
	    	}
			catch(Exception e)
			{
			}
		}

		// Walks the definitions from last to first. createTables creates any foreign-key master
		// that is also in this batch before the table that references it.
		for(int i=tdArray.size(); i>0; i--)
		{
			createTables(tdArray, tdNameArray, (String)tdModuleArray.get(i-1), (TableDefinition)tdArray.get(i-1));
		}

		closeTheGivenObjects(con);
		con = ConnectionUtil.getConnection(dbserver);
		// Newly created tables may carry SCHAR columns, so the map is refreshed before their rows
		// load. Only tables that createTableTest actually created are loaded, over a connection
		// from ConnectionUtil.
		scharTableCols = getScharTableCols();
		restoreTableData(dbserver, dynamicTableArrayList, null);
	}

	/**
	 * Works depth first. For each foreign key whose master is in tdNameArray, other than CI,
	 * CIRelationships and workorder, the master is created first. addedTableList is reset on every
	 * call, recursive ones included, so it guards only within one call. createTableTest separately
	 * skips any table that already has a TableDetails row.
	 */
	private void createTables(ArrayList tdArray, ArrayList tdNameArray, String tableModuleName, TableDefinition tableDef) throws Exception
	{
		if(tableDef != null)
		{
		    List fkdList = tableDef.getForeignKeyList();
		    String tableName = tableDef.getTableName();
		    addedTableList = new ArrayList();

		    try
		    {
		        for (int i = 0; i < fkdList.size(); i++)
		        {
		            ForeignKeyDefinition fkd = (ForeignKeyDefinition)fkdList.get(i);
		            String masterTabName = fkd.getMasterTableName();
		            if (!"CI".equalsIgnoreCase(masterTabName) && !"CIRelationships".equalsIgnoreCase(masterTabName) && !addedTableList.contains(tableName) && !"workorder".equalsIgnoreCase(masterTabName) && tdNameArray.contains(masterTabName))
		            {
		                int index = tdNameArray.indexOf(masterTabName);
		                //Create dependent parent tables first
		                createTables(tdArray, tdNameArray, tableModuleName, (TableDefinition)tdArray.get(index));
		            }
		        }
		    }
		    catch (Exception e)
		    {
		        e.printStackTrace();
		        throw e;
		    }
		    if (!addedTableList.contains(tableName))
		    {
		        addedTableList.add(tableName);
		        createTableTest(tableModuleName, tableDef, tableName);
		    }
		}
	}

	/**
	 * Maps module names before DataAccess.createTable is called. ServiceCatalog becomes
	 * HelpDeskDynamic when the text after the last underscore parses as a long, as in
	 * ServiceCatalog_Fields_301, and Helpdesk otherwise, as in ServiceCatalog_Fields. Custom
	 * Module becomes Asset. The table is created and queued for loading only when TableDetails has
	 * no matching row.
	 */
	private void createTableTest(String tableModuleName, TableDefinition tableDef, String tableName) throws Exception
	{
		Criteria crit = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, QueryConstants.LIKE, false);
		DataObject dynamicTabledaob = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("TableDetails",crit);
		if(tableModuleName.equals("ServiceCatalog"))
		{
		  try
		  {
			  String dynamicID = tableName.substring(tableName.lastIndexOf("_")+1);
			  new Long(dynamicID);
			  tableModuleName = "HelpDeskDynamic"; 
		  }
		  catch(Exception ex)
		  {
			  tableModuleName = "Helpdesk";
		  }
		}
		if(tableModuleName.equals("Custom Module"))
		{
			tableModuleName = "Asset";
		}		  
		if(dynamicTabledaob.isEmpty())
		{
			DataAccess.createTable(tableModuleName, tableDef);
			dynamicTableArrayList.add(tableName);
		}
	}

	/**
	 * Drops referencing tables before the table itself: getExportedKeys in schema dbo lists the
	 * tables whose foreign keys point here, and each one is handled recursively. addedTableList
	 * marks names already handled, so a table reached twice is dropped once. Errors from disabling
	 * constraints and from the DROP are both swallowed.
	 */
	private void dropDynamicTablesForMssql(DatabaseMetaData dbMetaData, String catalog, String dataBaseName, String tableName) throws Exception
	{
	 	ResultSet rs = dbMetaData.getExportedKeys(catalog, "dbo", tableName);
	 	ArrayList ar = new ArrayList();
	 	while(rs.next())
	 	{
	 		ar.add(rs.getString("FKTABLE_NAME"));
	 	}
	 	closeTheGivenObjects(rs);
	 	for(int i=0; i<ar.size(); i++)
	 	{
		 	String fkTableName = (String)ar.get(i);
		 	try
		 	{
	 			if ((fkTableName != null) && !("null".equalsIgnoreCase(fkTableName)))
	 			{
	 				dropDynamicTablesForMssql(dbMetaData, catalog, dataBaseName, fkTableName);
	 			}
			}
	 		catch (Exception e)
		 	{
	 			e.printStackTrace();
		 	}
	 	}
	 	if (!addedTableList.contains(tableName))
	 	{
	         addedTableList.add(tableName);
	         Statement stmt1 = null;
	         try
	         {
	             stmt1 =  con.createStatement();
	             try
	             {
	                 stmt1.executeUpdate("ALTER TABLE " + tableName + "  NOCHECK CONSTRAINT ALL");
	             }
	             catch(Exception e)
	             {
	             }
	             stmt1.executeUpdate("DROP TABLE " + tableName);
	         }
	         catch(Exception e)
	         {
	         }
	         finally
	         {
	             closeTheGivenObjects(stmt1);
	         }
        }
    }

    /**
     * Does nothing unless the Helpdesk dictionary is available. Each listed table is dropped and
     * recreated from its definition; UserAdditionalFields falls back to Asset when Helpdesk lacks
     * it. All listed tables are then loaded from their dumps. Any drop or create error is logged
     * and rethrown, stopping the rest.
     */
    protected void addDynamicColumnTables(List dynamicColumnTables,String dbserver) throws Exception
    {
        restoreUtil.writeToLog("\n In addDynamicColumnTables \n");
        DataDictionary helpdeskDD = SchemaBrowserUtil.getDataDictionary("Helpdesk");
        if(helpdeskDD != null)
        {
            try
            {
                con  = RelationalAPI.getInstance().getConnection();
                Iterator it = dynamicColumnTables.iterator();
                while(it.hasNext())
                {
                    String tableName = (String)it.next();
                    TableDefinition dynamicTableDefn = helpdeskDD.getTableDefinitionByName(tableName);
                    if( dynamicTableDefn == null && "UserAdditionalFields".equalsIgnoreCase(tableName))
                    {
			dynamicTableDefn = SchemaBrowserUtil.getDataDictionary("Asset").getTableDefinitionByName(tableName);
		    }
                    restoreUtil.writeToLog("\n \n Going to drop table "+tableName);
                    RelationalAPI.getInstance().dropTable(tableName, false, null);
                    restoreUtil.writeToLog("\n Going to create table "+tableName);
                    RelationalAPI.getInstance().createTable( dynamicTableDefn, null );
                }
            }
            catch (Exception e)
            {
                restoreUtil.writeToLog("Exception while deleting and adding column ");
                e.printStackTrace();
                throw e;
            }
            restoreUtil.writeToLog("\n \n Going to restore tables \n");
            restoreTableData(dbserver, dynamicColumnTables, null);
        }
    }

    /**
     * Holds the base names of files that extraction must not overwrite; restoreDatabase fills it
     * only for postgres.
     */
    private Vector doNotReplace = new Vector();
	/**
	 * Reads persistence-configurations.xml under the server.home directory. The ECTag value is
	 * decrypted after an AES-256 implementation is installed in CryptoUtil. The postgres property
	 * block supplies cipher and s2k-mode, which stay unset when that block is absent. The parsed
	 * values are also merged into the static maps.
	 */
	private HashMap getProductConfig() throws Exception
	{
		HashMap<String, String> hm = new HashMap<String, String>();
		try
		{
		    String fileName = System.getProperty("server.home")+"/conf/Persistence/persistence-configurations.xml";
		    ConfigurationParser parser = new ConfigurationParser(fileName);
		    confNameVsValue.putAll(parser.getConfigurationValues());
		    confNameVsProps.putAll(parser.getConfigurationProps());
		    String val = (String)confNameVsValue.get("ECTag");
		    CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
		    val = CryptoUtil.decrypt(val);
		    hm.put("ecTag", val);
		    Properties props = (Properties)confNameVsProps.get("postgres");
		    if (props != null)
		    {
			    val = props.getProperty("encryption.algo");
			    hm.put("cipher", val);
			    val = props.getProperty("encryption.s2kmode");
			    hm.put("s2k-mode", val);
		    }
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		    throw e;
		}
		return hm;
    }

    /**
     * Adds to the existing map instead of replacing it, so repeated calls append column names
     * again. Only the keys are used, so duplicates in the lists do not change results.
     */
    private HashMap getScharTableCols() throws Exception
    {
        PreparedStatement pstmt = null;
        ResultSet rs1 = null;
        String tempTableName = "";
        String tempColName = "";
        try {
            pstmt = con.prepareStatement("select * from TableDetails td join ColumnDetails cd on td.TABLE_ID=cd.TABLE_ID where cd.DATA_TYPE='SCHAR'");
            rs1 = pstmt.executeQuery();
            while (rs1.next()) {
                tempTableName = rs1.getString("table_name");
                tempColName = rs1.getString("column_name");

                if (!scharTableCols.containsKey(tempTableName)) {
                    scharTableCols.put(tempTableName, new ArrayList<String>());
                }
                scharTableCols.get(tempTableName).add(tempColName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeTheGivenObjects(rs1, pstmt);
        }
        return scharTableCols;
    }

    /**
     * Each pass takes the first start marker and the first end marker, and String.replace swaps
     * every copy of that marked span. Example on postgres: S'CHAR@N'abc'S'CHAR@N becomes
     * pgp_sym_encrypt('abc', then ecTag, then the s2k-mode and cipher-algo options). On mssql the
     * span becomes an encryptbykey call on the opened key with N'abc'. Callers reach this only for
     * postgres and mssql.
     */
    private String replace_schar_values(String dbserver, String line)
    {
        while (line.contains(start_placeholder))
        {
            int index1 = line.indexOf(start_placeholder);
            int index2 = line.indexOf(end_placeholder);
            int val_index = index1 + start_placeholder.length();
            String value1 = line.substring(val_index, index2);
            index2 = index2 + end_placeholder.length();
            String substr = line.substring(index1, index2);
            if (dbserver.equals("postgres"))
            {
                line = line.replace(substr, "pgp_sym_encrypt(\'" + value1 + "\',\'" + ecTag + "\'," + "\'s2k-mode=" + s2kmode + ",cipher-algo=" + cipher + "\'" + ")");
            }
            else if (dbserver.equals("mssql"))
            {
                line = line.replace(substr, "encryptbykey(key_guid(\'ZOHO_SYMM_KEY\'),N\'" + value1 + "\')");
            }
        }
        return line;
    }

   /**
    * Must run on the same connection that executes the encryptbykey inserts, because an opened
    * symmetric key belongs to a session.
    */
   private void open_symmetrickey(PreparedStatement stmt2) throws Exception
   {
      try {
             stmt2.execute();
      }
      catch(Exception e)
      {
          e.printStackTrace();
          throw e;
      }
    }

   /**
    * Returns the executed statement so the caller closes it together with the others.
    */
   private PreparedStatement close_symmetrickey() throws Exception
   {
       PreparedStatement stmt3 = null;
       try {
               stmt3 = con.prepareStatement("CLOSE SYMMETRIC KEY ZOHO_SYMM_KEY" );
               stmt3.execute();
               return stmt3;
       }
       catch(Exception e)
       {
           e.printStackTrace();
           throw e;
       }
    }
	/**
	 * Verifies one extracted file. On a full pass, the file is accepted if path_digest matches a
	 * loaded entry, if its path was exempted on a metadata pass, or if sdp.restore.skipCheckSum is
	 * true. Otherwise extraction fails.
	 */
	private void compareCheckSum(String filename, String md) throws Exception
	{
		if(isAllBackupFile)
		{
			// On a metadata pass, the file is only recorded as exempt from later checks.
			excludeCheckSumList.add(filename);
			return;
		}
		StringBuffer sb = new StringBuffer().append(filename).append("_").append(md);
		// A match removes that entry, so two extracted files with the same path and digest need
		// two entries in the list.
		for(int i=keyValue.size()-1; i!=-1 ; i--)
		{
			if(keyValue.get(i).equals(sb.toString()))
			{
				keyValue.remove(i);
				return;
			}
		}
		for(int i=excludeCheckSumList.size()-1; i!=-1; i--)
		{
			if(excludeCheckSumList.get(i).equals(filename))
			{
				return;
			}
		}
		if(System.getProperty("sdp.restore.skipCheckSum") !=null && System.getProperty("sdp.restore.skipCheckSum").equals("true"))
		{
			restoreUtil.writeToLog("\nFile Skipped for checkSum: "+filename);
			return;
		}
		// An unmatched file that is not exempt deletes the whole working directory before the
		// exception is thrown.
		restoreUtil.deleteDir(new File(SDDataManager.getInstance().getRootDir()));
		throw new Exception("Data may be Corrupted: "+filename);
	}

	/**
	 * Fills keyValue with one part's expected digests, clearing the previous part's entries first.
	 */
	private void loadCheckSum(String fileName, String dest) throws Exception
	{
		FileInputStream fis = null;
		File checkSum = null;
		String productHome = SDDataManager.getInstance().getRootDir();
		try
		{
			keyValue.clear();
			// The list file is the extracted part name plus .txt, for example sd_part_1.data.txt,
			// appended directly to the root directory string.
			StringBuffer sb = new StringBuffer().append(productHome).append(fileName.substring(fileName.lastIndexOf(separator)+1)).append(".txt");
			checkSum = new File(sb.toString());
			if(!checkSum.exists())
			{
				throw new Exception("Exception occurred while restoring, Please check application installation build number and backup's build number, CheckSum file is missing "+fileName+",path "+sb.toString());
			}
			fis = new FileInputStream(checkSum);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			String line, value;
			// Lines come in pairs, a path followed by its hex digest. An odd line count throws.
			while((line = reader.readLine()) != null)
			{
				value = reader.readLine();
				if(value == null)
				{
					throw new Exception("Exception occured while loading CheckSum file :"+fileName);
				}
				StringBuffer fileWithCheck = new StringBuffer().append(line).append("_").append(value);
				keyValue.add(fileWithCheck.toString());
			}
		}
		catch(Exception e)
		{
			// With sdp.restore.skipCheckSum=true, an absent or malformed list is only logged,
			// leaving keyValue empty or partial. Otherwise the working directory is deleted and
			// the error rethrown.
			if(System.getProperty("sdp.restore.skipCheckSum") !=null && System.getProperty("sdp.restore.skipCheckSum").equals("true"))
			{
				System.out.println("skipCheckSum "+e);
				restoreUtil.writeToLog(e.getMessage());
				return;
			}
			restoreUtil.deleteDir(new File(productHome));
			throw e;
		}
		finally
		{
			closeTheGivenObjects(fis);
		}
	}

	/**
	 * Produces lower-case hex of the digest, high nibble first, two characters per byte, so 16 MD5
	 * bytes give 32 characters. Example: byte 0xAF yields a, then f. Masking after >>> 4 discards
	 * the sign bits that a negative byte brings when widened.
	 */
	private String convertToHex(MessageDigest md)
	{
		byte[] data = md.digest();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++)
		{
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				if ((0 <= halfbyte) && (halfbyte <= 9))
				{
	                            buf.append((char) ('0' + halfbyte));
			        }
				else
				{
	                            buf.append((char) ('a' + (halfbyte - 10)));
				}
				halfbyte = data[i] & 0x0F;
			}
			while(two_halfs++ < 1);
		}
		return buf.toString();
	}

	/**
	 * Builds the checksum-key form of a path: one leading and one trailing slash or backslash is
	 * dropped, then backslashes become slashes. Example: \conf\a.xml becomes conf/a.xml. An empty
	 * name throws.
	 */
	private String generalizedFilePath(String fileName)
	{
		if(fileName.charAt(fileName.length()-1) == '\\' || fileName.charAt(fileName.length()-1) == '/')
		{
			fileName = fileName.substring(0, fileName.length()-1);
		}
		if(fileName.charAt(0) == '\\' || fileName.charAt(0) == '/')
		{
			fileName = fileName.substring(1);
		}
		fileName = fileName.replace('\\', '/');
		return fileName;
	}

	/**
	 * Builds the filesystem form of a path: one leading and one trailing forward slash is dropped,
	 * then the other separator becomes the platform's. Example on Windows: /conf/a.xml becomes
	 * conf\a.xml.
	 */
	private String getGeneralizedFileName(String fileName)
	{
		if(fileName.charAt(fileName.length()-1) == '/')
		{
			fileName = fileName.substring(0, fileName.length()-1);
		}
		if(fileName.charAt(0) == '/')
		{
			fileName = fileName.substring(1);
		}
		if(File.separatorChar == '/')
		{
			fileName = fileName.replace('\\', File.separatorChar);
		}
		else if(File.separatorChar == '\\')
		{
			fileName = fileName.replace('/', File.separatorChar);
		}
		return fileName;
	}

	/**
	 * Called after the caller has closed the failed statement and connection. Only tables on the
	 * ignore list are retried row by row, because isExceptionBecauseOf_FK returns false for every
	 * message. The returned statement sits on a new connection and replaces the caller's. Any
	 * other failure is printed and rethrown, which aborts the load.
	 */
	protected Statement handleBatchException(Exception e, String active_table, String dbserver, long completedCharCount, long linesAddedInBatch, String file, String header) throws Exception
	{
		restoreUtil.writeToLog("\nReason For failure: "+e.getMessage());
		if(isTableNamePresentInErrorIgnoreList(active_table) || isExceptionBecauseOf_FK(e.getMessage()))
		{
		    try
		    {
				restoreUtil.writeToLog("\nTrying to restore "+active_table+" again.");
				Statement stmt = insertEntriesOneByOneAndIgnoreFK_ERROR(dbserver, completedCharCount, file, active_table, linesAddedInBatch, header);
				return stmt;
			}
		    catch (Exception ee)
		    {
		        System.out.println("Failure Message: " + ee.getMessage());
		        restoreUtil.writeToLog("Failure Message: " + ee.getMessage());
		        throw ee;
		    }
		}
		else
		{
		    System.out.println("Reason For failure: " + e.getMessage());
		    throw e;
		}
	}

	/**
	 * Re-reads the failed batch. After the header line it skips completedCharCount characters, the
	 * total counted for earlier batches, then runs exactly linesAddedInBatch statements in
	 * autocommit. Example: with 10300 characters already counted and 40 lines pending, it skips
	 * 10300 and retries those 40. Autocommit is switched off at the end so the caller's batching
	 * resumes.
	 */
	private Statement insertEntriesOneByOneAndIgnoreFK_ERROR(String dbserver, long completedCharCount,String file, String active_table,	long linesAddedInBatch,String header) throws Exception
	{
		restoreUtil.writeToLog("\nInside insertEntriesOneByOneAndIgnoreFK_ERROR");
		con = ConnectionUtil.getConnection(dbserver);
	        Statement stmt = con.createStatement();
		PreparedStatement stmt2 = con.prepareStatement("OPEN SYMMETRIC KEY ZOHO_SYMM_KEY DECRYPTION BY CERTIFICATE ZOHO_CERT");
		if ("mssql".equals(dbserver))
		{
			stmt2.execute();
		}
	    BufferedReader in =  new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
	    in.readLine();
	    in.skip(completedCharCount);
	    String line = null;
	    try
	    {
			con.setAutoCommit(true);
	        while (linesAddedInBatch != 0)
	        {
	            try
	            {
		            line = in.readLine();
		            linesAddedInBatch--;
		            stmt.executeUpdate(header + preProcessTheQuery(line, active_table, dbserver));
		        }
	            catch(Exception e)
	            {
				// On mssql, a duplicate-key error in softwarelist or softwaremanufacturer, found
				// by message text or error code 2627, gets one retry with the line rewritten by
				// handleSWDuplicates. A second failure propagates.
				if( (active_table.equalsIgnoreCase("softwarelist") || active_table.equalsIgnoreCase("softwaremanufacturer")) && "mssql".equals(dbserver) && e instanceof SQLException )
				{
					SQLException sqlException = (SQLException)e;
					if(e.getMessage().contains("Cannot insert duplicate key row in object") || sqlException.getErrorCode() == 2627)
					{
						restoreUtil.writeToLog("\nDuplicate key found in " + active_table + " Duplicate removal Handler invoked");
						line = restoreUtil.handleSWDuplicates(line,e.getMessage(),active_table);
						try
						{
						    stmt.executeUpdate(header + preProcessTheQuery(line, active_table, dbserver));
						}
						catch (Exception ex)
						{
							System.out.println("Exception in Software Duplicate removal Handler");
							throw ex;
						}
					}
				}

	            restoreUtil.writeToLog("\nError ignored = "+e.getMessage());
	        		restoreUtil.writeToLog("\n" + line);
	                // The failed connection is discarded. For ignore-listed tables a new one takes
	                // its place, with the key reopened on mssql, and the next line is tried;
	                // otherwise the error ends the retry.
	                closeTheGivenObjects(stmt2, stmt, con);
                    if( isExceptionBecauseOf_FK(e.getMessage()) || isTableNamePresentInErrorIgnoreList(active_table))
                    {
				    	con = ConnectionUtil.getConnection(dbserver);
						stmt  = con.createStatement();
						if ("mssql".equals(dbserver))
						{
							stmt2 = con.prepareStatement("OPEN SYMMETRIC KEY ZOHO_SYMM_KEY DECRYPTION BY CERTIFICATE ZOHO_CERT");
							stmt2.execute();
						}
					}
					else
					{
						throw(e);
					}
	            }
	        }
		    con.setAutoCommit(false);
	    }
	    catch(Exception e)
	    {
		    System.out.println("\nException occured while inserting entries one by one for the table " + active_table + " " + e.getMessage());
		    restoreUtil.writeToLog("\nException occured while inserting entries one by one for the table" + active_table + " " + e.getMessage());
		    throw e;
	    }
	    finally
	    {
			closeTheGivenObjects(in);
	    }
		return stmt;
	}

	/**
	 * Row rewriting exists only for postgres and mssql. Any other dbserver throws, so
	 * restoreTableData supports just these two.
	 */
	protected String preProcessTheQuery(String line, String active_table, String dbserver) throws Exception
	{
		if(dbserver.equals("postgres")) 
		{
			return processTheQueryForPGSQL(line, active_table, dbserver);
		}
		else if(dbserver.equals("mssql"))
		{
			return processTheQueryForMSSQL(line, active_table, dbserver);
		}
		throw new Exception("dbserver("+dbserver+") does not have method for processing the entry");
	}

	/**
	 * Unwanted characters are replaced first, then SCHAR markers. After that, each --D-- becomes a
	 * single hyphen, and ", N'" loses its N, so ", N'abc'" becomes ", 'abc'".
	 */
	private String processTheQueryForPGSQL(String line, String active_table, String dbserver)
	{
		line = restoreUtil.replaceUnwantedChar(line);
		if(scharTableCols.containsKey(active_table))
	              line = replace_schar_values(dbserver, line);
		line = line.replaceAll("--D--", "-");
	        line = line.replaceAll(", N'", ", '");
		return line;
	}

	/**
	 * SCHAR markers are replaced before replaceUnwantedChar, the reverse of the postgres order.
	 * --D-- is removed entirely, and replaceCRTF runs on the result.
	 */
	private String processTheQueryForMSSQL(String line, String active_table, String dbserver)
	{
		if (scharTableCols.containsKey(active_table))
			line = replace_schar_values(dbserver, line);
		line = restoreUtil.replaceUnwantedChar(line);
		line = line.replaceAll("--D--", "");
		line = restoreUtil.replaceCRTF(line);
		return line;
	}

	/**
	 * Nulls and unlisted types are ignored. Each close failure is printed and the loop goes on, so
	 * one bad object does not leave the rest open. Objects close in argument order, which is why
	 * callers pass result sets before statements.
	 */
	protected void closeTheGivenObjects(Object... obj)
	{
		for(int i=0; i<obj.length; i++)
		{
			try
			{
				if(obj[i] != null)
				{
					if(obj[i] instanceof Connection)
					{
						((Connection) obj[i]).close();
					}
					else if(obj[i] instanceof Statement)
					{
						((Statement) obj[i]).close();
					}
					else if(obj[i] instanceof Reader)
					{
						((Reader) obj[i]).close();
					}
					else if(obj[i] instanceof Writer)
					{
						((Writer) obj[i]).close();
					}
					else if(obj[i] instanceof InputStream)
					{
						((InputStream) obj[i]).close();
					}
					else if(obj[i] instanceof OutputStream)
					{
						((OutputStream) obj[i]).close();
					}
					else if(obj[i] instanceof ResultSet)
					{
						((ResultSet) obj[i]).close();
					}
				}
			}
			catch(Exception e)
			{
				System.out.println("Error while closing the object: "+obj[i].toString()+"(i: "+i+")");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Matches case-insensitively, by substring of the lower-cased comma list.
	 */
	private boolean isTableNamePresentInErrorIgnoreList(String active_table)
{
		if(error_tables != null && error_tables.contains(active_table.toLowerCase()))
	{
			return true;
		}
		return false;
	}

	/**
	 * Returns false for every message.
	 */
	private boolean isExceptionBecauseOf_FK(String message)
	{
		return false;
	}

	/**
	 * Appends the superuser entry to database_params.conf in two cases: DBCredentialsAudit has no
	 * row for the postgres user, or the query fails with a message containing "does not exist".
	 * Other errors print their cause and the restore goes on. Uses its own postgres connection,
	 * not the field con.
	 */
	public void populateSuperUser()
	{
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			con = ConnectionUtil.getConnection("postgres");
			stmt = con.createStatement();
			rs = stmt.executeQuery("select * from DBCredentialsAudit where USERNAME = 'postgres'");
			if(!(rs.next()))
				appendSuperUserKey();
		}
		catch(Exception ex)
		{
			if(ex.getMessage().indexOf("does not exist") >= 0)
			{
				appendSuperUserKey();
				return;
			}
			System.out.println("Exception while populating super_user key in database_params file ## "+ex.getCause());
			return;
		}
		finally
		{
		    closeTheGivenObjects(con, rs, stmt);
		}
	}

	/**
	 * Appends a superuser_pass line, encrypted with CryptoUtil, to conf/database_params.conf under
	 * the root directory. Write errors are printed only.
	 */
	private void appendSuperUserKey()
	{
		try
		{
			String file = SDDataManager.getInstance().getRootDir() + separator + "conf" + separator + "database_params.conf";
			FileWriter fileWritter = new FileWriter(file, true);
			BufferedWriter bufferWritter = new BufferedWriter(fileWritter);
			String passWord = CryptoUtil.encrypt("<SUPERUSER_PASSWORD>");
			String data = "superuser_pass="+passWord;
			bufferWritter.write(data);
			bufferWritter.close();
			fileWritter.close();
		}
		catch(Exception ex)
		{
			System.out.println(" Exception while writing superuser property in file "+ex.getCause());
		}
	}

    	/**
    	 * Drops tables listed in the old map but absent from the backup's map; nothing happens
    	 * unless both maps are non-empty. mssql drops referencing tables first, postgres uses DROP
    	 * ... cascade, and other servers drop nothing. Errors are printed per table. con is left
    	 * closed, and addDynamicColumnTables reopens it.
    	 */
    	protected void dropExistingDynamicTables(String dbserver ,LinkedHashMap dynamicTablesHM, LinkedHashMap exitingDynamicTablesHM)
	{
		if (exitingDynamicTablesHM != null && exitingDynamicTablesHM.size() > 0 && dynamicTablesHM != null && dynamicTablesHM.size() > 0)  
		{
			Statement stmt = null;
			try
			{
				closeTheGivenObjects(con);
				con = RelationalAPI.getInstance().getConnection();
				DatabaseMetaData dbMetaData = con.getMetaData();
				String catalog = con.getCatalog();
				stmt = con.createStatement();
				String tableName = null;
				for(Object obj : exitingDynamicTablesHM.keySet())
				{
					tableName = (String)obj;
					if (!dynamicTablesHM.containsKey(tableName))  
					{
						if("mssql".equals(dbserver))
						{
							try
							{
								dropDynamicTablesForMssql(dbMetaData, catalog, dataBaseName,tableName);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						else if("postgres".equals(dbserver))
						{
							try
							{
								stmt.executeUpdate("DROP TABLE IF EXISTS "+tableName+" cascade");
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				closeTheGivenObjects(stmt);
				closeTheGivenObjects(con);
			}	
		}       
	}

	/**
	 * Reads conf/server.xml under the server.dir property. For every Connector whose SSLEnabled is
	 * true, in any case, it replaces keystorePass with the CryptoUtil encryption of the trimmed
	 * value. The whole document is then written back with indentation. Errors are printed and the
	 * restore carries on.
	 */
	public void encryptServerKeyStorePass(){
 
	    System.out.println("This method encrypts keystore pass in server.xml file");
		
	    try{

	        String serverHome = System.getProperty("server.dir");
			String fileName = serverHome + File.separator + "conf" + File.separator + "server.xml";
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		docFactory.setIgnoringElementContentWhitespace(true);
		  	docBuilder.setEntityResolver(new EntityResolver() {
          public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
              try{

                      // never fetch external entities; resolve every one to an empty document
                      return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
                  }catch( Exception e ) {
                  return null;
              }
          }
      });
		Document doc = docBuilder.parse(new FileInputStream(fileName));
		doc.setXmlStandalone(true);
		Element rootElement = doc.getDocumentElement();

		NodeList nodeList = rootElement.getElementsByTagName("Connector");
		String keystorepass = "";
        for(int i=0;i<nodeList.getLength();i++) {
            if(nodeList.item(i)!=null) {
               Element elem = (Element)nodeList.item(i);
               if(elem.getAttribute("SSLEnabled").equalsIgnoreCase("true")) {
                    keystorepass = CryptoUtil.encrypt(elem.getAttribute("keystorePass").trim());
                    elem.setAttribute("keystorePass", keystorepass);
                 }
            }

        }

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty("indent", "yes");
			StreamResult result = new StreamResult(fileName);

			DOMSource source = new DOMSource(doc);
			transformer.transform(source, result);

		}

		catch(Exception e)
		{
		    System.out.println(" Exception while encrypting keystorepass in server.xml " + e);
		    e.printStackTrace(); 
	    }
	}

	/**
	 * Delegates to ConnectionUtil; subclasses can override it to supply another list.
	 */
	protected List getTableList() throws Exception
	{
		return ConnectionUtil.getTbLstFrTDetails();
	}

        /**
         * Hook called after all parts are extracted and before the partial-restore check; the base
         * version does nothing.
         */
        protected void preProcess(List<String> tables) throws Exception {
        }

	/**
	 * Must list the same names that addOrRemoveDynColumnsToList adds and removes. Otherwise a
	 * table would load in the default pass and again in addDynamicColumnTables.
	 */
	protected List getDynamicColumnList()
	{
		List dynamicColumnTables = new ArrayList();
		dynamicColumnTables.add("WorkOrder_Fields");
		dynamicColumnTables.add("SWorkOrder_Fields");
		dynamicColumnTables.add("Arc_WorkOrder_Fields");
		dynamicColumnTables.add("WorkOrder_Multi_Fields");
		dynamicColumnTables.add("SWorkOrder_Multi_Fields");
		dynamicColumnTables.add("Arc_WorkOrder_Multi_Fields");
		dynamicColumnTables.add("ServiceCatalog_Fields");
		dynamicColumnTables.add("SServiceCatalog_Fields");
		dynamicColumnTables.add("Arc_ServiceCatalog_Fields");
		dynamicColumnTables.add("Project_Fields");
		dynamicColumnTables.add("ProjectTemplate_Fields");
		dynamicColumnTables.add("WorkLog_Fields");
		dynamicColumnTables.add("Arc_WorkLog_Fields");
		dynamicColumnTables.add("UserAdditionalFields");
		dynamicColumnTables.add("ReleaseAdditionalFields");
		dynamicColumnTables.add("ReleaseMultiSelectFields");
		return dynamicColumnTables;
	}

	/**
	 * Maps each dynamic-column table to a module: Asset for UserAdditionalFields and Helpdesk for
	 * the rest. Removal deletes the same keys.
	 */
	protected void addOrRemoveDynColumnsToList(Map dynamicTablesHM, boolean toAdd)
	{
		if (toAdd)
		{
			dynamicTablesHM.put("WorkOrder_Fields", "Helpdesk");
			dynamicTablesHM.put("SWorkOrder_Fields", "Helpdesk");
			dynamicTablesHM.put("Arc_WorkOrder_Fields", "Helpdesk");
			System.out.println("\n\nPlease wait ! Restoring in Progress...................");
			dynamicTablesHM.put("WorkOrder_Multi_Fields", "Helpdesk");
			dynamicTablesHM.put("SWorkOrder_Multi_Fields", "Helpdesk");
			dynamicTablesHM.put("Arc_WorkOrder_Multi_Fields", "Helpdesk");
			dynamicTablesHM.put("ServiceCatalog_Fields", "Helpdesk");
			dynamicTablesHM.put("SServiceCatalog_Fields", "Helpdesk");
			dynamicTablesHM.put("Arc_ServiceCatalog_Fields", "Helpdesk");
			dynamicTablesHM.put("Project_Fields", "Helpdesk");
			dynamicTablesHM.put("ProjectTemplate_Fields", "Helpdesk");
			dynamicTablesHM.put("WorkLog_Fields", "Helpdesk");
			dynamicTablesHM.put("Arc_WorkLog_Fields", "Helpdesk");
			dynamicTablesHM.put("UserAdditionalFields", "Asset");
			dynamicTablesHM.put("ReleaseAdditionalFields", "Helpdesk");
			dynamicTablesHM.put("ReleaseMultiSelectFields", "Helpdesk");
		}
	else
	{
			dynamicTablesHM.remove("WorkOrder_Fields");
			dynamicTablesHM.remove("SWorkOrder_Fields");
			dynamicTablesHM.remove("Arc_WorkOrder_Fields");
			dynamicTablesHM.remove("WorkOrder_Multi_Fields");
			dynamicTablesHM.remove("SWorkOrder_Multi_Fields");
			dynamicTablesHM.remove("Arc_WorkOrder_Multi_Fields");
			dynamicTablesHM.remove("ServiceCatalog_Fields");
			dynamicTablesHM.remove("SServiceCatalog_Fields");
			dynamicTablesHM.remove("Arc_ServiceCatalog_Fields");
			dynamicTablesHM.remove("Project_Fields");
			dynamicTablesHM.remove("ProjectTemplate_Fields");
			dynamicTablesHM.remove("WorkLog_Fields");
			dynamicTablesHM.remove("Arc_WorkLog_Fields");
			dynamicTablesHM.remove("UserAdditionalFields");
			dynamicTablesHM.remove("ReleaseAdditionalFields");
			dynamicTablesHM.remove("ReleaseMultiSelectFields");
		}
	}

	/**
	 * Extracts the attachment, index, archive and inline-image zips in that order. A set without a
	 * properties file is skipped, and any failure stops the remaining sets.
	 */
	protected void extractZips() throws Exception {
            try {
                extractZips("fileAttachments.properties");
                extractZips("LuceneIndex.properties");
                extractZips("archive.properties");
			    extractZips("inlineimages.properties");
            } catch (Exception e) {
                throw e;
            }
    }

    /**
     * Keys are the module names that createDynamicTables searches, which uses them in the order
     * CMDB, Helpdesk, HelpDeskDynamic, Asset.
     */
    protected Map<String, DataDictionary> getModuleVsDataDictionary() throws Exception
    {
        Map<String, DataDictionary> map = new HashMap<String, DataDictionary>(4);
        map.put("CMDB", SchemaBrowserUtil.getDataDictionary("CMDB"));
        map.put("Helpdesk", SchemaBrowserUtil.getDataDictionary("Helpdesk"));
           map.put("HelpDeskDynamic", SchemaBrowserUtil.getDataDictionary("HelpDeskDynamic"));
        map.put("Asset",  SchemaBrowserUtil.getDataDictionary("Asset"));
        return map;
    }

    /**
     * Unlike initializeMickeyAndDB, this resets and re-initializes without calling initializeDB.
     * restoreDatabase calls it after the metadata tables are reloaded.
     */
    protected void resetMickeyAndDB(String confDir) throws Exception
    {
        PersistenceInitializer.resetMickey(true);
        PersistenceInitializer.initializeMickey(false, false);
    }

    /**
     * restoreDatabase runs this once, before the table list is sorted and before any data is
     * deleted.
     */
    protected void initializeMickeyAndDB(String confDir) throws Exception
    {
        PersistenceInitializer.initializeDB(confDir);
        PersistenceInitializer.initializeMickey(false, false);
    }

    /**
     * Loads each table's dump files, in list order, into the given non-autocommit statement. A
     * file's first line is an INSERT header. Every later line is a row suffix appended to that
     * header after preProcessTheQuery rewrites it, and is then batched. Batches commit on the
     * field con, which recovery from a failed batch may replace along with stmt.
     */
    protected void restoreTableData(List<String> tables, HashMap dynamicTablesHM, String path, List dynamicTableList,String dbserver, long buffer_size, Statement stmt) throws Exception
    {
       int size  = tables.size();
       int div = size/50;
       String active_table = null;
       for(int i = 0; i < size; i++)
       {
        String file = null;
        boolean recursive = false;
        int extCount = 0;
        do
        {
            long size_bytes = 0;
            long completedCharCount = 0;
            long linesAddedInBatch = 0;
            active_table = ((tables.get(i)).toString());
            restoreUtil.writeToLog("\n" + active_table);
            if(extCount == 0)
            {
              // Dump files are named table.sql; the lower-case name is tried when the exact case
              // is absent. A table with neither file is skipped.
              file = path + active_table + ".sql";
              if(!(new File(file).exists()))
              {
                file = path + active_table.toLowerCase()+".sql";
              }
              if(!(new File(file).exists()))
              {
                break;
              }
            }
            if(dynamicTablesHM != null)
            {
              // Dynamic tables, matched case-insensitively, are left for createDynamicTables to
              // load.
              if(dynamicTableList.contains(active_table.toLowerCase()))
              {
                break;
              }
            }
            // Only the first part records the table as current in the status file. A failure to
            // update it is logged and loading continues.
            if(extCount == 0)
            {
                try
                {
                    restoreUtil.updateStatusFile("updatecurrenttable", active_table);
              	}
                catch(Exception e)
                {
                    restoreUtil.writeToLog("Exception while trying to update status file : "+e.getMessage());
               	}
            }
            BufferedReader in  = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String header = in.readLine();
            if(header != null )
            {
            	if(!("postgres".equals(dbserver)))
            	{
                    // non-postgres: drop double quotes and put the column names in brackets
                    header = header.replaceAll("\"", "");
            	    // Example: insert into T (A,B) values becomes insert into T ([A],[B]) values.
            	    header = header.replace(",", "],[");
            	    header = header.replace("(", "([");
            	    header = header.replace(")", "])");
            	}
            	String line = in.readLine();
                // Keeps looping after the last line while bytes are pending, so the final partial
                // batch is flushed. A file with only a header runs no iterations.
                while(line != null || size_bytes > 0)
                {
                    if(line !=  null)
                    {
                      stmt.addBatch(header + preProcessTheQuery(line, active_table, dbserver));
                      size_bytes += line.length()+1;
                      linesAddedInBatch++;
                    }

                    // Flushes once the batch passes buffer_size or the input ends. Example:
                    // 99-character lines count 100 each, so with 10240 the 103rd line brings the
                    // total to 10300, and those 103 rows execute and commit together.
                    if(size_bytes > buffer_size || line == null)
                    {
                    	try
                    	{
	                        stmt.executeBatch();
	                        con.commit();
						}
                    	catch(Exception e)
						{
							closeTheGivenObjects(stmt, con);
							// Recovery needs this batch's start offset and line count, so
							// completedCharCount is advanced only afterwards, both after success
							// and after a handled failure.
							stmt = handleBatchException(e, active_table, dbserver, completedCharCount, linesAddedInBatch, file, header);
						}
                        completedCharCount = completedCharCount + size_bytes;
                        size_bytes = 0;
                        linesAddedInBatch = 0;
                    }
                    if(line !=  null)
                    {
                      line = in.readLine();
                    }
                }//end of While

                // Prints one '=' for each fiftieth of the table list. Example: 100 tables give div
                // 2, so a mark appears after every second table. With fewer than 50 tables, no
                // marks appear.
                if(div != 0 && ((i+1)%div) == 0)
                {
                    System.out.print("=");
                }
                // Further parts are named table_1.sql, table_2.sql and so on, exact case first and
                // then lower case. The do-while repeats while the next part exists. Example:
                // WorkOrder.sql and WorkOrder_1.sql load in two passes.
                extCount++;
                file = path+active_table+"_"+extCount+".sql";
                if(!(new File(file).exists()))
                {
                  if(new File(path+active_table.toLowerCase()+"_"+extCount+".sql").exists())
                  {
                    file = path+active_table.toLowerCase()+"_"+extCount+".sql";
                    recursive = true;
                  }
                  else
                  {
                    recursive = false;
                  }
                }
                else
                {
                  recursive = true;
                }
                closeTheGivenObjects(in);
            }
            else
             {
             	// A file without even a header line is closed and contributes no rows.
             	in.close();
                if(div != 0 && ((i+1)%div) == 0)
                {
                   System.out.print("=");
                }
             }
         }while(recursive);
       }//end of for loop
	}

    /**
     * Returns false, meaning extract, for filelist.txt, skippedFiles.txt, any .data.txt checksum
     * list and backup_info.xml. extractFiles consults it only on metadata passes.
     */
    protected boolean canSkipThisFile(String fileName) {
        if(fileName.endsWith("filelist.txt") || fileName.endsWith("skippedFiles.txt") || fileName.endsWith(".data.txt") || fileName.endsWith("backup_info.xml")) {
            return false;
        }
        return true;
    }

    /**
     * A backup type of instanceLevelBackup, in any case, is refused: it is logged and printed, the
     * working directory is deleted and exitRestore is called. Other types pass unchanged.
     */
    protected void canAllowRestore(String backupType, String backup_file) throws Exception
    {
        if("instanceLevelBackup".equalsIgnoreCase(backupType))
        {
            restoreUtil.writeToLog("Can't restore instance level backup on full restore : " + backup_file);
            System.out.println("*********************************************************************************");
            System.out.println("Can't restore instance level backup on full restore : " + backup_file);
            System.out.println("*********************************************************************************");
            restoreUtil.deleteDir(new File(SDDataManager.getInstance().getRootDir()));
            restoreUtil.exitRestore();
        }
    }
}
