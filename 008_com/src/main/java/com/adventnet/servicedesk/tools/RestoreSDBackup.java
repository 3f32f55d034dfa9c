/*
 * Restores a product backup from the command line. It checks that the server is stopped, extracts
 * each zip part of the backup into the product root, and checks every extracted file against a
 * per-part MD5 list. It then empties the database tables and reloads them from per-table .sql
 * files in size-bounded batches: metadata tables first, then the regular tables, then dynamic
 * tables, which are dropped, recreated from the data dictionaries and reloaded, and finally the
 * dynamic column tables. Extraction runs in two modes chosen by isAllBackupFile, and loadCheckSum
 * must fill keyValue before compareCheckSum consumes it in the full pass. The con field is shared
 * and replaced by several steps, static fields publish the outcome, and attachment zips and
 * server.xml keystore passwords are handled last.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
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
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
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

public class RestoreSDBackup 
{
    /**
     * Restore flag read through isDataRestored. main sets it to true after restoreDatabase
     * returns; restoreDatabase clears it on success, when the server is running and on any caught
     * exception.
     */
    private static boolean dataRestoreState = false;
    /**
     * Outcome message and code, set together through setErrorCode and read by the static getters.
     * The code stays -1 until a restore completes and records 0.
     */
    private static String  errString = "";
    private static int errorCode = -1;
    /**
     * Shared database connection. restoreTableData, deleteTableData and the query helpers use
     * whatever connection this holds, and several steps close it and put a fresh one here.
     */
    private Connection con = null;
    private Properties properties = new Properties();
    /**
     * Names already created or dropped during one recursive createTables or
     * dropDynamicTablesForMssql pass, so a table reached twice through foreign keys is handled
     * once.
     */
    private java.util.ArrayList addedTableList=new java.util.ArrayList();
	/**
	 * Dynamic tables actually created by createTableTest; createDynamicTables reloads data only
	 * for these names.
	 */
	private java.util.ArrayList dynamicTableArrayList=new java.util.ArrayList();
    /**
     * Entries of the form "path_md5" loaded from the current part's checksum file; compareCheckSum
     * removes each entry as it is matched.
     */
    private LinkedList keyValue =new LinkedList();
    private static String dataBaseName = "assetexplorer";
    private String dataDB = null;
    private String error_tables = null;

    private String separator = File.separator;
	private String dynamicTablesListSuffix = "DynamicTables.list";
	/**
	 * True while only metadata files (filelist.txt, skippedFiles.txt, *.data.txt, backup_info.xml)
	 * are extracted. In that mode their names are exempted from checksum checks, and the part's
	 * checksum list is loaded at the end.
	 */
	private boolean isAllBackupFile=false;
	/**
	 * Set by checkPartialRestore; when true, each restore stage narrows its table list to what an
	 * earlier run did not finish.
	 */
	private boolean isPartialRestore=false;

	private RestoreSDBackupUtil restoreUtil;
	
	/**
	 * Table name mapped to its columns of data type SCHAR; rows of these tables go through
	 * replace_schar_values.
	 */
	private HashMap<String,ArrayList<String>> scharTableCols=new HashMap<String,ArrayList<String>>();
	/**
	 * Holds the decrypted ECTag value and the postgres encryption algorithm and s2k mode. It is
	 * filled only for postgres, and its values are copied into ecTag, cipher and s2kmode.
	 */
	private HashMap<String,String> storeXMLvalues = new HashMap<String,String>();
	private String ecTag=null;
	private String cipher = null;
	private String s2kmode = null;
	/**
	 * Markers around a value in a .sql line; replace_schar_values swaps the marked span for an
	 * encryption call.
	 */
	private String start_placeholder = "S'CHAR@N'";
	private String end_placeholder = "'S'CHAR@N";
	private static HashMap confNameVsValue= new HashMap();
	private static HashMap confNameVsProps= new HashMap();
	/**
	 * Filled from the sdp.restore.skipCRC system property at the start of restoreDatabase.
	 */
	private static ArrayList skipCRCList=new ArrayList();
	/**
	 * Names of metadata files seen in metadata mode. compareCheckSum accepts these without a
	 * matching entry, because the full pass extracts them again.
	 */
	private static ArrayList excludeCheckSumList=new ArrayList();
    
    /**
     * An exception while creating the helper is only printed, and restoreUtil then stays null.
     */
    public RestoreSDBackup() {
		try {
			restoreUtil=new RestoreSDBackupUtil();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }



    /**
     * Expects exactly two arguments, the backup part to start from and the restore type. If the
     * first is not an existing file, nothing is restored and only a message is printed.
     */
    public static void main(String args[]) throws Exception
    { 	
		if(args.length == 2 && (new File(args[0]).isFile())){
			RestoreSDBackup rsd = new RestoreSDBackup();
			rsd.restoreDatabase(args[0],args[1]);
			dataRestoreState = true;
		} else {
	   		System.out.println("File not found : "+ (args.length==1 ? args[0] : ""));
		}
    }


    /**
     * Runs the whole restore. The metadata of the given part decides which parts are needed, and
     * all parts are verified and extracted. The backup build number must equal the installed
     * build, and it must also equal the database's NEW_BUILD_NO unless that value is 0. Progress
     * is written to a status file that checkPartialRestore and skipTables read on a later run.
     */
    private void restoreDatabase(String backup_file,String restoreType) throws Exception {
    	String dbserver=restoreUtil.getActiveDBServer();
		restoreUtil.fetchPasswordForBackup(restoreType,backup_file);
		long startTime = System.nanoTime();
		if(System.getProperty("sdp.restore.skipCRC")!=null){
			skipCRCList = restoreUtil.getSkipCRCList(System.getProperty("sdp.restore.skipCRC"));
		}
		int partDataCount=0;
		restoreUtil.writeToLog("\nRestoring process started.");
		String sep=File.separator;
		boolean closeDialog=false;
		// Chosen by getProductionConfirmation and later written to GlobalConfig by
		// updateSetupType.
		boolean isProduction=Boolean.FALSE;
		try
        {
		    SDDataManager.setStandAlone(true);
			String[] connectionDetails=restoreUtil.fetchConnectionDetails();
			String requestScheme=connectionDetails[0];
			int webPort=Integer.parseInt(connectionDetails[1]);
			String urlStr = requestScheme + "://localhost:";
			urlStr = FOSUtils.getInstance().getCommonServerAccessURL(urlStr, requestScheme);

			urlStr = urlStr + webPort;
			// The else branch at the end stops the restore when the server answers at this local
			// URL.
			if(!restoreUtil.isServerAlreadyRunning(urlStr)){
				// Holds at most 250 part paths; a filelist.txt with more lines throws
				// ArrayIndexOutOfBoundsException.
				String[] partFiles =new String[250];
				isProduction=restoreUtil.getProductionConfirmation(restoreType);
				System.out.println("Extracting backup file....\n");
				// For postgres these install files are kept as they are; canReplace checks each
				// extracted base name against doNotReplace.
				if(dbserver.equals("postgres")){
					doNotReplace.add("startDB.sh");
					doNotReplace.add("startDB.bat");
					doNotReplace.add("wrapper.conf");
				}
				String productHome = SDDataManager.getInstance().getRootDir();
				restoreUtil.writeToLog("\nDeleting previous .sql files if any");
				// Clears the extraction root so files from an earlier run are not mixed in.
				restoreUtil.deleteDir(new File(productHome));
				new File(productHome + separator + "skippedFiles.txt").delete();
				// First pass: only the metadata files of the given part, including filelist.txt,
				// are extracted, and its checksum list is loaded.
				isAllBackupFile = true;
				deCompressData(backup_file);
				isAllBackupFile = false;
				String back_dir = "";
				// Part names in filelist.txt are relative to the directory of the given backup
				// file. The path must contain a separator, or substring throws.
				String back_dir1 = backup_file.substring(0,backup_file.lastIndexOf(separator));
				back_dir = productHome;		
				
				if ((new File(back_dir + separator + "filelist.txt")).exists())
				{
					BufferedReader buf = new BufferedReader(new InputStreamReader(new FileInputStream(new File(back_dir + separator + "filelist.txt"))));
					while(buf.ready())
					{
						// Each listed part must exist; a missing one deletes the extracted files
						// and ends the restore through exitRestore.
						partFiles[partDataCount]=back_dir1+separator+buf.readLine();
						if (new File(partFiles[partDataCount]).exists())
						{
							partDataCount = partDataCount + 1;
						}
						else
						{
							restoreUtil.writeToLog("Backup File " +partFiles[partDataCount]+" not found. Restoration cancelled.");
							System.out.println("*********************************************************************************");
							System.out.println("Backup File " +partFiles[partDataCount]+" not found. Restoration cancelled.");
							System.out.println("*********************************************************************************");
							restoreUtil.deleteDir(new File(productHome));
							restoreUtil.exitRestore();
						}	
					}	
					// When the backup carries skippedFiles.txt, proceedWithSkippedFiles decides
					// whether to continue. Declining removes that file and the extracted data and
					// exits.
					if(new File(back_dir + separator + "skippedFiles.txt").exists()){
						boolean continueRestore = restoreUtil.proceedWithSkippedFiles(restoreType);
						if (!continueRestore)
						{
							new File(back_dir + separator + "skippedFiles.txt").delete();
							restoreUtil.deleteDir(new File(productHome));
							restoreUtil.exitRestore();
						}
					}
					// Extracts the metadata of the first listed part; isAllBackupFile stays true
					// until the per-part loop below.
					isAllBackupFile = true;
					deCompressData(partFiles[0]);
					buf.close();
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
				
				// For servers other than postgres, bin/startDB.bat is rewritten to name whichever
				// executable exists under mysql/bin. With mysqld.exe present, every "mysqld-nt"
				// becomes "mysqld". With only mysqld-nt.exe present, every "mysqld" becomes
				// "mysqld-nt" unless the script already names it. Lines are rejoined with CRLF,
				// and read or write errors are printed while the restore goes on.
				if(!dbserver.equals("postgres")){			
					try {
						File startDB = new File(productHome+sep+"bin"+sep+"startDB.bat");
						BufferedReader reader = new BufferedReader(new FileReader(startDB));
						String line = "" ;
	  					String oldLines = "";
						while ((line = reader.readLine()) != null)
						{
							oldLines += line + "\r\n";
						}
						reader.close();

						File mysql5File = new File(productHome + sep + "mysql" + sep + "bin" + sep + "mysqld.exe");
			 			File mysql4File = new File(productHome + sep + "mysql" + sep + "bin" + sep + "mysqld-nt.exe");
						if(mysql5File.isFile()) {
							String newLines = oldLines.replaceAll("mysqld-nt","mysqld");
							FileWriter writer = new FileWriter(startDB);
							writer.write(newLines);
							writer.close();
						} else if(mysql4File.isFile()) {
							if(oldLines.indexOf("mysqld-nt") >= 0)
							{
								String newLines = "";
							} else {
	 								String newLines = oldLines.replaceAll("mysqld","mysqld-nt");
									FileWriter writer = new FileWriter(startDB);
				  					writer.write(newLines);
				  					writer.close();
							}
						} 
					} catch (IOException ioe) { 
						ioe.printStackTrace(); 
					}
				}

				Thread.sleep(5000);
				con = ConnectionUtil.getConnection(dbserver);
				String confDir = productHome+sep+"conf";
				dataBaseName = ConnectionUtil.getDataBase();
				List tables = ConnectionUtil.getTbLstFrTDetails();
				// An empty table list from the installation stops the restore before any table is
				// emptied.
				if(tables == null || tables.isEmpty())
				{
					restoreUtil.writeToLog("0 tables found...Please start and stop the server once and then try to restore the backup data...");
					System.out.println("*********************************************************************************");
					System.out.println("0 tables found...Please start and stop the server once and then try to restore the backup data...");
					System.out.println("*********************************************************************************");
					restoreUtil.exitRestore();
				}
				PersistenceInitializer.initializeDB(confDir);
				PersistenceInitializer.initializeMickey(false,false);
				// sortTables orders the names for the persistence layer; deleteTableData walks
				// this order backwards.
				tables = PersistenceUtil.sortTables(tables);
				LinkedHashMap build_info = restoreUtil.getBuildInfo(back_dir+separator+"backup_info.xml");
				// The backup file name must contain "_part_". The text before it is recorded as
				// backupfilename, e.g. /b/sd_part_1.zip gives /b/sd.
				String tmpBackupFileName = backup_file.substring(0,backup_file.lastIndexOf("_part_"));
				build_info.put("backupfilename", tmpBackupFileName);
				dataDB = build_info.get("databaseServer").toString();
				int backup_info_build=Integer.parseInt(build_info.get("build_number").toString());
				int build_info_build=Integer.parseInt(SDDataManager.getInstance().getBuildNumber());
				// getDBBuildNo returns 0 when GlobalConfig has no NEW_BUILD_NO row, and the check
				// below accepts that.
				int global_config_build=getDBBuildNo();
				if((backup_info_build==build_info_build)&&(backup_info_build==global_config_build || global_config_build==0)){
					// For each part the metadata pass comes first: loadCheckSum replaces keyValue
					// with that part's checksums, and the part's metadata files are marked exempt.
					// The full pass then extracts every file and compares each MD5 against that
					// list. Swapping the two calls would check files against the previous part's
					// list.
					for(int j=0;j<partDataCount;j++){
						isAllBackupFile=true;
						deCompressData(partFiles[j]);
						isAllBackupFile=false;
						deCompressData(partFiles[j]);
					}
					restoreUtil.removeZRDuplicateFiles(productHome);
					
					// The status left by an earlier run decides between resuming as a partial
					// restore and a full restore. When skipDataRestore says so, no table is
					// touched and only a new status file is created.
					LinkedHashMap restoreStatus=restoreUtil.getRestoreStatusDetails();
					isPartialRestore=restoreUtil.checkPartialRestore(build_info,restoreStatus,restoreType);
					if(!restoreUtil.skipDataRestore(isPartialRestore,restoreStatus)){
						if(isPartialRestore){
							restoreUtil.writeToLog("\nPartial Restore Initiated.\n");
						}else{
							restoreUtil.writeToLog("\nFull Restore Initiated.\n");
							restoreUtil.createNewStatusFileContents(build_info);
						}
						System.out.println("\n\nPlease wait ! Deleting table data in Progress..");
						System.out.println("0-----------------------50------------------------100(%)");
						restoreUtil.createStatusFile(backup_file,dbserver,dataBaseName);
						// Metadata tables that describe the schema; they are restored on their own
						// before the remaining tables.
						List tableList= new ArrayList();
						tableList.add("SB_Applications");tableList.add("TableDetails");tableList.add("ColumnDetails");
						tableList.add("ConstraintDefinition");tableList.add("FKDefinition");tableList.add("AllowedValues");tableList.add("UniqueKeyDefinition");tableList.add("PKDefinition");
						tableList.add("FKColumnDefinition");tableList.add("IndexDefinition");tableList.add("Module");tableList.add("HelpDeskStatusDefinition");tableList.add("HelpDeskTypeDefinition");tableList.add("HelpDeskDetails");
						// SCHAR columns are read before loading so that encrypted values in these
						// rows are rewritten. The map is read again after the metadata tables are
						// restored.
						scharTableCols=getScharTableCols();
						// Only postgres needs the key and options from the persistence
						// configuration, for pgp_sym_encrypt in replace_schar_values.
						if("postgres".equals(dbserver)){
							storeXMLvalues=getProductConfig();
							ecTag=storeXMLvalues.get("ecTag");
							cipher=storeXMLvalues.get("cipher");
							s2kmode=storeXMLvalues.get("s2k-mode");
						}
						// Dynamic tables present before the restore, kept so that
						// dropExistingDynamicTables can drop those the backup does not contain.
						LinkedHashMap exitingDynamicTablesHM = getDynamicTableList();
						// Resuming: if the failed table is a metadata table, all metadata tables
						// are wiped and reloaded. Otherwise only the failed table is emptied and
						// its entry cleared through updateStatusFile.
						if(isPartialRestore && restoreUtil.continuePartialRestore()){
							String toDeleteTable=(String)restoreStatus.get("failuretable");
							List<String> toDelete=new ArrayList();
							if(tableList.contains(toDeleteTable)){
								restoreUtil.writeToLog("\nData cannot be restore partially because meta information is missing. Full restore initiated.\n");
								deleteTableData(dbserver,tableList);
								restoreTableData(dbserver,tableList,null);
							}else{
								restoreUtil.writeToLog("\nDeleting failure table...\n");
								if(toDeleteTable!=null && !("".equals(toDeleteTable))){
									toDelete.add(toDeleteTable);
								}
								restoreUtil.updateStatusFile("removefailuretable");
								deleteTableData(dbserver,toDelete);
							}
						}else{
							// Not resuming: either only the tables a previous run restored are
							// emptied, or every table is, before the metadata tables are loaded.
							if(!restoreUtil.continuePartialRestore()){
								restoreUtil.writeToLog("\nDeleting previously restored tables...\n");
								ArrayList<String> restoredTables =(ArrayList<String>)restoreStatus.get("restoredtables");
								if(restoredTables.size()>0){
									deleteTableData(dbserver,restoredTables);
								}
							}else{
								restoreUtil.writeToLog("\nDeleting all tables...\n");
								deleteTableData(dbserver,tables);
							}
							restoreTableData(dbserver,tableList,null);
						}
						// Read again because the metadata tables now hold the backup's content.
						// The table list is fetched anew, and the persistence layer is reset and
						// reinitialized before the other tables load.
						scharTableCols=getScharTableCols();
						tables = ConnectionUtil.getTbLstFrTDetails();									
						PersistenceInitializer.resetMickey(true);
						PersistenceInitializer.initializeMickey(false,false);
						tables = PersistenceUtil.sortTables(tables);
						// The metadata tables were loaded above and are taken out so they are not
						// loaded twice.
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
						// Loads the DynamicTables table itself, unless a partial restore already
						// did, and returns the backup's dynamic table names with their modules.
						LinkedHashMap dynamicTablesHM=dynamicTablesList(dbserver);
						List dynamicColumnTables=new ArrayList();
						dynamicColumnTables.add("WorkOrder_Fields");dynamicColumnTables.add("SWorkOrder_Fields");dynamicColumnTables.add("Arc_WorkOrder_Fields");dynamicColumnTables.add("WorkOrder_Multi_Fields");dynamicColumnTables.add("SWorkOrder_Multi_Fields");dynamicColumnTables.add("Arc_WorkOrder_Multi_Fields");
						dynamicColumnTables.add("ServiceCatalog_Fields");dynamicColumnTables.add("SServiceCatalog_Fields");dynamicColumnTables.add("Arc_ServiceCatalog_Fields");dynamicColumnTables.add("Project_Fields");dynamicColumnTables.add("ProjectTemplate_Fields");dynamicColumnTables.add("WorkLog_Fields");dynamicColumnTables.add("Arc_WorkLog_Fields");

						// Default stage. When partial, the list is narrowed to unfinished tables;
						// when done, the stage is recorded so skipTables can pass over it later.
						if(!restoreUtil.skipTables(isPartialRestore,restoreStatus,"default")){
							if(isPartialRestore){
								restoreUtil.updateTableListForPartialRestore(tables,restoreStatus);
							}
							// the dynamic column tables are skipped here and restored separately later
							dynamicTablesHM.put("WorkOrder_Fields","Helpdesk");
							dynamicTablesHM.put("SWorkOrder_Fields","Helpdesk");
							dynamicTablesHM.put("Arc_WorkOrder_Fields","Helpdesk");
							System.out.println("\n\nPlease wait ! Restoring in Progress...................");
							dynamicTablesHM.put("WorkOrder_Multi_Fields","Helpdesk");
							dynamicTablesHM.put("SWorkOrder_Multi_Fields","Helpdesk");
							dynamicTablesHM.put("Arc_WorkOrder_Multi_Fields","Helpdesk");
							dynamicTablesHM.put("ServiceCatalog_Fields","Helpdesk");
							dynamicTablesHM.put("SServiceCatalog_Fields","Helpdesk");
							dynamicTablesHM.put("Arc_ServiceCatalog_Fields","Helpdesk");
							dynamicTablesHM.put("Project_Fields","Helpdesk");
							dynamicTablesHM.put("WorkLog_Fields","Helpdesk");
							dynamicTablesHM.put("Arc_WorkLog_Fields","Helpdesk");
							dynamicTablesHM.put("ProjectTemplate_Fields","Helpdesk");
							// restoreTableData skips every table whose lowercased name is a key of
							// dynamicTablesHM. This leaves out the dynamic tables, DynamicTables
							// itself and the column tables added above.
							restoreTableData(dbserver,tables,dynamicTablesHM);
							restoreUtil.updateStatusFile("defaulttablecompleted");
							// The column tables are removed again so createDynamicTables does not
							// drop and recreate them as dynamic tables.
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
						}
						// Both calls replace con with a fresh connection from RelationalAPI.
						updateSetupType(isProduction);
						updateReportFunctionsStatus(dbserver);
						System.out.println("\n\nPlease wait ! creating dynamic table in Progress...................");
						// Reloads all data dictionaries before the steps below look up table
						// definitions by name.
						SchemaBrowserUtil.loadAllDDs();
						if(!restoreUtil.skipTables(isPartialRestore,restoreStatus,"dynamic")){
							if(isPartialRestore){
								dynamicTablesHM=restoreUtil.updateTableListForPartialRestore(dynamicTablesHM,restoreStatus);
								exitingDynamicTablesHM=restoreUtil.updateTableListForPartialRestore(exitingDynamicTablesHM,restoreStatus);
							}
							// Drops, recreates and reloads the backup's dynamic tables, then drops
							// those that existed before but are not in the backup.
							createDynamicTables(dbserver,dynamicTablesHM);
							dropExistingDynamicTables(dbserver,dynamicTablesHM,exitingDynamicTablesHM);
							restoreUtil.updateStatusFile("dynamictablecompleted");
						}
						// Column tables are dropped and recreated from the Helpdesk dictionary,
						// then loaded.
						if(!restoreUtil.skipTables(isPartialRestore,restoreStatus,"dynamiccolumn")){
							if(isPartialRestore){
								restoreUtil.updateTableListForPartialRestore(dynamicColumnTables,restoreStatus);
							}
							addDynamicColumnTables(dynamicColumnTables,dbserver);
							restoreUtil.updateStatusFile("dynamiccolumncompleted");
						}
					}else{
						restoreUtil.createStatusFile(backup_file,dbserver,dataBaseName);
					}
					
					if("mssql".equals(dbserver)){
						restoreUtil.removeDuplicates();		
					}
					// For postgres, the superuser entry is appended to database_params.conf when
					// DBCredentialsAudit has no postgres row.
					if("postgres".equalsIgnoreCase(dbserver)){
						populateSuperUser();
					}
					
					try{
					// Each properties file describes one set of zips beside the backup data. A
					// missing properties file is skipped, and any extraction error aborts the
					// restore.
					extractZips("fileAttachments.properties");
					extractZips("LuceneIndex.properties");
					extractZips("archive.properties");
					extractZips("inlineimages.properties");
					}catch(Exception e){
						throw e;
					}
					// Temporary files and the status file are removed, and code 0 recorded, only
					// after a full run. A failure leaves the status file in place for a partial
					// restore.
					encryptServerKeyStorePass();
					System.out.println("\n deleting temp files.....");
					restoreUtil.deleteDir(new File(back_dir));
					restoreUtil.deleteStatusFile();
					errString = "Data restored successfully";
					setErrorCode(0,errString);
					dataRestoreState = false;
				}  else {
					restoreUtil.writeToLog("Backup build number not compatible with existing build\n");
					System.out.println("Backup build number not compatible with existing build\n");
					restoreUtil.deleteDir(new File(back_dir));
					restoreUtil.exitRestore();
					closeDialog=true;
				}
			}else
			{ dataRestoreState = false;
				errString = "Cannot restore data when " + SDDataManager.getInstance().getProductName();
				errString += " server is running. \n Please try again after shutting down the server.\n";
				System.out.println("");
					System.out.println("****************************************************");
				System.out.println("SEVERE : Server is running...please stop the server");
					System.out.println("****************************************************");
				restoreUtil.exitRestore();
				closeDialog=true;
			}
		}	catch(Exception e){
			e.printStackTrace(new PrintWriter(restoreUtil.logout));
			e.printStackTrace();
			dataRestoreState = false;
			System.out.println("Unable to restore database : " + e.getMessage());
			System.out.println(e.getMessage()+"\n");
			closeDialog=true;
		} finally {
			// Elapsed time is split into minutes only above 60 seconds. 125 s prints "2 min 5
			// seconds", while exactly 60 s prints "0 min 60 seconds".
			long totalTime = System.nanoTime() - startTime;
			long seconds = totalTime / 1000000000L;
			long min = 0;
			if (seconds > 60) {
			       min = seconds / 60;
			       seconds = seconds % 60;
			 }
			 StringBuffer sb = new StringBuffer().append("\nTime Taken: ").append(min).append(" min ")
				   .append(seconds).append(" seconds\n");
			 System.out.println(sb.toString());
			 restoreUtil.writeToLog(sb.toString());
			 closeTheGivenObjects(con);
			 restoreUtil.closeStream();
			 try{
			 // The database is shut down whatever the outcome. closeDialog, set on refusal, build
			 // mismatch or any exception, then ends the JVM with status 1.
			 ConnectionUtil.stopDBServer = true;
			 ConnectionUtil.shutDownDB();
			 }catch(Exception e){restoreUtil.writeToLog(e.getMessage());}
			 if(closeDialog){
				System.exit(1);
			 }	
		  }
		// Reached only when the finally block did not exit.
		FOSUtils.getInstance().fosPostRestoreTask();
		// Restore type "C" ends the JVM with status 1 even after success.
		if("C".equalsIgnoreCase(restoreType)) System.exit(1);

	}


    /**
     * Reads NEW_BUILD_NO from GlobalConfig on con. No row gives 0, and a non-numeric value throws
     * NumberFormatException to the caller.
     */
    private int getDBBuildNo() throws Exception{
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = con.createStatement();
            rs = stmt.executeQuery("select PARAMVALUE from GlobalConfig where PARAMETER='NEW_BUILD_NO'");
            String dbBuildNumber = null;
            if (rs.next())
            {
                dbBuildNumber = rs.getString("PARAMVALUE").trim();
                return Integer.parseInt(dbBuildNumber);
            }
            else
            {
                return 0;
            }
        }
        catch(Exception e)
        {
            throw e;
        }finally{
			closeTheGivenObjects(rs,stmt);
		}
    }


	/**
	 * Unpacks one group of archives described by <root>/<name>.properties. Its keys give the
	 * target Path, the zip prefixName, ZipCount, TotalFileCount and a comma list FileCountPerParts
	 * with one count per zip. Zips are named <root>/<prefix>_<name><i>.zip for i from 1 to
	 * ZipCount; for "fileAttachments.properties" with prefixName "bk", the first is
	 * bk_fileAttachments1.zip. Nothing happens when the properties file is absent.
	 */
	private void extractZips(String zipDetails) throws Exception {
		FileInputStream fis = null;
		try {
			File f = new File(SDDataManager.getInstance().getRootDir() + File.separator + zipDetails);
			if (f.exists()) {
				String attachmentName = zipDetails.substring(0, zipDetails.indexOf(".properties"));
				fis = new FileInputStream(f);
				Properties prop = new Properties();
				prop.load(fis);
				String path = prop.getProperty("Path");
				String prefixName = prop.getProperty("prefixName");

				StringBuffer zipName = new StringBuffer(SDDataManager.getInstance().getRootDir()).append(File.separator).append(prefixName).append("_").append(attachmentName);
				// A Path of "Root", or a directory that cannot be written, sends the files to the
				// product root instead.
				if (path.equals("Root") || (!new File(path).canWrite())) {
					path = SDDataManager.getInstance().getRootDir();
				}
				int zipCount = Integer.parseInt(prop.getProperty("ZipCount"));
				int totalFileCount = Integer.parseInt(prop.getProperty("TotalFileCount"));
				System.out.println("\n\n*************************************************************");
				System.out.println("Going to Extract \"" + attachmentName + "\" zip");
				System.out.println("Total Number of zip(s) Present: " + zipCount);
				System.out.println("Total Number of Files going to Extract from " + attachmentName + " zip(s): " + totalFileCount + "\n");
				restoreUtil.writeToLog("\nGoing to Extract \"" + attachmentName + "\" zip");
				restoreUtil.writeToLog("\nTotal Number of zip(s) Present: " + zipCount);
				restoreUtil.writeToLog("\nTotal Number of Files going to Extract from " + attachmentName + " zip(s): " + totalFileCount + "\n");
				// Needs at least ZipCount comma-separated values, since the i-th zip reads element
				// i-1.
				String[] countPerParts = prop.getProperty("FileCountPerParts").split(",");
				for (int i = 1; i <= zipCount; i++) {
					StringBuffer sb = new StringBuffer().append("\n").append(i).append(". Extracting ").append(zipName.toString()).append(i).append(".zip");
					System.out.println(sb.toString());
					extractZipFile(new File(zipName.toString() + i + ".zip"), path, countPerParts[i - 1]);
				}	
				System.out.println("\n Extracted Successfully");
			}
		} catch (Exception e) {
			restoreUtil.writeToLog("\nException while extracting zip file - " + e.getMessage());
			throw e;
		} finally {
			closeTheGivenObjects(fis);
		}
	}
	
	/**
	 * Extracts one plain zip into destDir. Any entry whose canonical path does not start with the
	 * canonical destDir plus a separator is rejected, and fileCount only drives the progress bar.
	 */
	private void extractZipFile(File zipName, String destDir, String fileCount) throws Exception {
		String canonicalDestinationDirPath = new File(destDir).getCanonicalPath();

		if (!zipName.exists()) {
			throw new Exception("Zip is missing: " + zipName.getName());
		}

		// Size is shown in whole megabytes by integer division, so 5.5 MB prints 5MB.
		if (zipName.length() >= 1048576) {
			System.out.println("--Size: " + (zipName.length() / 1048576) + "MB");
		} else {
			System.out.println("--Size:  less than 1MB");
		}
		System.out.println("--File Count: " + fileCount);
		int totalCount = Integer.parseInt(fileCount);

		// progress bar is only shown for 100 files or more
		if (totalCount >= 100) {
			System.out.println("0-----------------------50------------------------100(%)");
		} else {
			// Zero also keeps the modulo below from using totalCount/50, which would be 0 for
			// fewer than 50 files.
			totalCount = 0;
		}
		
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		byte buffer[] = new byte[10000];
		int count = 0;
		try {
			fis = new FileInputStream(zipName);
			bis = new BufferedInputStream(fis);

			ZipInputStream zis = new ZipInputStream(fis);
			ZipEntry entry = zis.getNextEntry();

			for (; entry != null; entry = zis.getNextEntry()) {
				String fileName = getGeneralizedFileName(entry.getName());
				File file = new File(destDir, fileName);
				String canonicalDestinationFile = file.getCanonicalPath();

				// Rejects entries such as "../x" that would resolve outside destDir.
				if (!canonicalDestinationFile.startsWith(canonicalDestinationDirPath + File.separator)) {
					throw new Exception("Entry is outside of the target dir: " + fileName);
				}

				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					File destin = new File(destDir, fileName);
					File parent = destin.getParentFile();
					if (!parent.exists()) {
						parent.mkdirs();
					}
					BufferedOutputStream out = null;
					try {
						out = new BufferedOutputStream(new FileOutputStream(file));
						int len = 0;
						while ((len = zis.read(buffer, 0, buffer.length)) != -1) {
							out.write(buffer, 0, len);
						}
						out.flush();
					} catch (Exception e) {
						restoreUtil.writeToLog("Exception when writing output - " + e.getMessage());
					} finally {
						closeTheGivenObjects(out);
					}
					count++;
					if (totalCount != 0) {
						// With totalCount 100 the divisor is 2, so a mark prints at counts 1, 3, 5
						// and so on, 50 marks in all; with 150 the divisor is 3.
						if ((count % (totalCount / 50)) == 1) {
							System.out.print("=");
						}
					}
				}
			}
		} catch (Exception e) {
			restoreUtil.writeToLog("Exception when extracting zip - " + e.getMessage());
			throw e;
		} finally {
			closeTheGivenObjects(bis, fis);
		}
	}	



	/**
	 * Turns the FUNCTIONS flag off in ReportModuleConfiguration for the category of the server in
	 * use: POSTGRESQLDB for postgres, MSSQLDB for any other. con is replaced by a RelationalAPI
	 * connection first, and SQL errors are printed and ignored.
	 */
	private void updateReportFunctionsStatus(String dbserver) throws Exception{
		closeTheGivenObjects(con);
		con = RelationalAPI.getInstance().getConnection();
		
		String dbType="POSTGRESQLDB";
		if(!dbserver.equals("postgres")){
			dbType="MSSQLDB";
		}
	
		Statement stmt=null;	
		 try {
			stmt = con.createStatement();
			 stmt.executeUpdate("UPDATE ReportModuleConfiguration SET PARAMVALUE='false' WHERE CATEGORY='"+dbType+"' AND PARAMETER='FUNCTIONS';");
		}
		catch (Exception e) {
				e.printStackTrace();
		} finally {
			closeTheGivenObjects(stmt);
		}
	}
	
	
	/**
	 * Stores the production answer in GlobalConfig. For a non-production setup it also removes
	 * outgoing mail and EWS server rows and the OAuth credentials they point to. The credential
	 * delete runs first because its subquery reads those two tables.
	 */
	private void updateSetupType(boolean isProduction) throws Exception{
		closeTheGivenObjects(con);
		con = RelationalAPI.getInstance().getConnection();
		Statement stmt=null;	
		 try {
			stmt = con.createStatement();
			 stmt.executeUpdate("UPDATE GlobalConfig SET PARAMVALUE='"+isProduction+"' WHERE CATEGORY='BUILDTYPE' AND PARAMETER='ISPRODUCTION';");
			//For demo removing Oauth credentials
    		if(!isProduction) {
			 	stmt.executeUpdate("delete from oauthcredential where credentialid in (select oauthcredentialid from outgoingmailserver where oauthcredentialid is not null union select oauthcredentialid from outgoingewsserver where oauthcredentialid is not null);");
			 	stmt.executeUpdate("delete from outgoingmailserver");
			    stmt.executeUpdate("delete from OutgoingEWSServer");

			}
		}
		catch (Exception e) {
				e.printStackTrace();
		} finally {
			closeTheGivenObjects(stmt);
		}
	}


	/**
	 * Loads each table in order from <root>/<table>.sql, or its lowercase form, plus any
	 * <table>_1.sql, <table>_2.sql continuation files. The first line of each file is an INSERT
	 * header, and every later line is a values part appended to it. Rows are batched and committed
	 * once a batch passes buffer_size bytes, and again at end of file. Tables named in
	 * dynamicTablesHM, compared in lowercase, are skipped, and an empty list returns at once.
	 */
	private void restoreTableData(String dbserver,List tables,LinkedHashMap dynamicTablesHM) throws Exception {
        if(tables.isEmpty()){
			return;
		}
		// Comma-separated lowercase list of tables whose batch failures are replayed row by row;
		// softwarelist and softwaremanufacturer are appended to it.
		error_tables = System.getProperty("sdp.restore.error.ignoretables");    
		error_tables=error_tables+",softwarelist,softwaremanufacturer";		
		if(error_tables != null){
			error_tables = error_tables.toLowerCase();
			System.out.println("\nError Tables : " + error_tables);
			restoreUtil.writeToLog("\nError Tables : " + error_tables);
		}

		// batch size limit in bytes
		long buffer_size = 10240;
		// sdp.restore.buffersize_kb sets the limit in kilobytes, e.g. 64 gives 65536 bytes. An
		// unparsable value leaves the default of 10240.
		String bsize = System.getProperty("sdp.restore.buffersize_kb");
		if(bsize != null && !bsize.trim().equals("")){
			try{
				buffer_size = Long.parseLong(System.getProperty("sdp.restore.buffersize_kb"));
				buffer_size = buffer_size * 1024;
		}catch(Exception e){}
		}

		Statement stmt = null;
		// Prepared for every server but executed only for mssql, so that encryptbykey in rewritten
		// rows can use the key. It is closed in the finally block.
		PreparedStatement openKeyStmt = con.prepareStatement("OPEN SYMMETRIC KEY ZOHO_SYMM_KEY DECRYPTION BY CERTIFICATE ZOHO_CERT");
		try {
			con.setAutoCommit(false);
			stmt = con.createStatement();
			int size = tables.size();
			String path = SDDataManager.getInstance().getRootDir()+separator;
			System.out.println("0-----------------------50------------------------100(%)");
			// One progress mark per div tables; with fewer than 50 tables div is 0 and no marks
			// print.
			int div = size/50;
			String active_table = null;
			ArrayList<String> dynamicTableList=new ArrayList<String>();
			if(dynamicTablesHM!=null){
				Iterator it=dynamicTablesHM.keySet().iterator();
				while(it.hasNext()){
					dynamicTableList.add(it.next().toString().toLowerCase());
				}
			}
			if("mssql".equals(dbserver)){		
				open_symmetrickey(openKeyStmt);		
			}
			for(int i=0; i<size; i++) {
				String file = null; 
				boolean recursive = false;
				int ext_count = 0;
				// a table's data may be split over <table>.sql, <table>_1.sql, <table>_2.sql, ...
				do{
					long size_bytes = 0;
					long completedCharCount = 0;
					long linesAddedInBatch = 0;
					active_table = tables.get(i).toString();
					restoreUtil.writeToLog("\n"+active_table);
					// A table with no .sql file in either case is skipped.
					if(ext_count == 0) {
						file = path+active_table+".sql";
						if (new File(file).exists() == false) {
							file = path+active_table.toLowerCase()+".sql";
						}
						if (new File(file).exists() == false) {
							break;
						}
					}
					// Dynamic tables are loaded later by createDynamicTables and
					// addDynamicColumnTables.
					if(dynamicTablesHM!=null && dynamicTableList.contains(active_table.toLowerCase())){	
						break;
					}	
					// The current table is written to the status file once per table, so a later
					// partial restore can find where the run stopped.
					if(ext_count == 0){		
						try{	
							restoreUtil.updateStatusFile("updatecurrenttable",active_table);	
						}catch(Exception e){	
							restoreUtil.writeToLog("Exception while trying to update status file : "+e.getMessage());
						}
					}
					BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-8"));
					String header = in.readLine();
					// An empty file has no header; it is closed and control jumps to the do-while
					// condition.
					if (header == null) 
					{
						in.close();
						if(div != 0)
						{	
							if((i+1)%div==0)
								System.out.print("=");
						}
						continue;
					}
					// For other servers the column list is rebracketed: header insert into T
					// ("ID","NAME") values becomes insert into T ([ID],[NAME]) values. Every comma
					// and parenthesis in the header is rewritten this way.
					if(!"postgres".equals(dbserver)) { //replacing the header
						header = header.replaceAll("\"", "");
						header = header.replace(",", "],["); 
						header = header.replace("(", "([");
						header = header.replace(")", "])");
					}
					String line = in.readLine();
					// The loop also runs once after end of file while bytes are still batched, so
					// the last partial batch is executed.
					while(line != null || size_bytes > 0)
					{
						if(line != null)
						{
							stmt.addBatch(header + preProcessTheQuery(line,active_table,dbserver));
							// Counts characters plus one for the line break, the same unit
							// insertEntriesOneByOneAndIgnoreFK_ERROR later skips by.
							size_bytes = size_bytes + line.length() + 1;
							linesAddedInBatch++;
						}
						if(size_bytes > buffer_size || line == null)
						{
							try
							{
								stmt.executeBatch();
								con.commit();
							} catch(Exception e) {
								closeTheGivenObjects(stmt,con);
								// On a failed batch, con and stmt are closed first.
								// handleBatchException then either replays the batch row by row on
								// a new connection and returns its Statement, or rethrows and ends
								// the restore.
								stmt = handleBatchException(e,active_table,dbserver,completedCharCount,linesAddedInBatch,file,header);
							}
							// Tracks characters already committed or replayed, so a later replay
							// can skip straight to the start of the next batch.
							completedCharCount = completedCharCount + size_bytes;
							size_bytes = 0;
							linesAddedInBatch = 0;
						}
						if(line != null) {
							line = in.readLine();	
						}
					}	
					if(div != 0)
					{
						if((i+1)%div==0)
							System.out.print("=");
					}
					// Looks for the next continuation file, trying exact case and then lowercase;
					// the loop repeats while one exists.
					ext_count++;
					file = path + active_table + "_" + ext_count + ".sql";
					if(!(new File(file).exists())) //converting table name to lowercase
					{
						if(new File(path + active_table.toLowerCase() + "_" + ext_count + ".sql").exists())
						{
							file = path + active_table.toLowerCase() + "_" + ext_count + ".sql";
							recursive = true;
						}
						else
						{
							recursive = false;
						}
					} else {
						recursive =true;
					}
					closeTheGivenObjects(in);
				} while(recursive);
			}
			// Final commit on whichever connection con now holds, which may be one opened during a
			// row-by-row replay.
			con.commit();
		} catch (Exception e)
		{
			throw e;
		} finally
		{
			PreparedStatement closeKeyStmt = null;
			if("mssql".equals(dbserver)){
				try{
					closeKeyStmt = close_symmetrickey();
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			closeTheGivenObjects(stmt,openKeyStmt,closeKeyStmt);
		}
    }


	/**
	 * Empties the given tables with one DELETE each, from last to first. A failing DELETE is
	 * printed and remembered while the loop goes on, a general warning is logged at the end, and
	 * everything is committed together.
	 */
	private void deleteTableData(String dbserver,List delTables) throws Exception{
		String str = null;
		String tmp = null;
		Statement stmt = null;		
		boolean flag = false;
		try
		{	
			con.setAutoCommit(false);
			int size = delTables.size();
			// With 200 tables the divider is 4, so a mark prints for every index divisible by 4,
			// 50 in all. With fewer than 50 tables, all 50 marks print after the loop.
			int divider = size/50;
			stmt = con.createStatement();
			String deleteStr = "delete from ";
			// delete in reverse order so that child tables are cleared before their parents
			for(int i=size-1; i>=0; i--)
			{	
				if(divider != 0)
				{	
					if(i % divider == 0)
						System.out.print("=");
				}
				tmp = (String)delTables.get(i);
				str = deleteStr + tmp;			
				try
				{	
					stmt.executeUpdate(str);
				} catch(SQLException e)
				{
					System.out.println(e.getMessage()+" : "+str+"\n");
					flag = true;
				}	
			}	
			if(divider == 0)
			{	
				for(int i=0; i<50; i++)
					System.out.print("=");
			}
			if(flag)
			{	
				restoreUtil.writeToLog("Error occurred while deletion of all the table,\n Note: Reinitialize, start and stop the application and perform the restore");
				System.out.println("Error occured while deletion of all table");
				System.out.println(" data please see the error log");

			}	
			con.commit();	
		} catch(Exception e) {
			throw e;
		} finally {
			closeTheGivenObjects(stmt);
		}
	}
	
	
	/**
	 * Extracts one backup part into the product root in the current isAllBackupFile mode. The name
	 * and size are printed only in the full mode, and mkdir creates only the last directory level.
	 */
	private void deCompressData(String filename) throws Exception{		
			Date date = new Date();
			date.getTime();
			String dest_dir = SDDataManager.getInstance().getRootDir();
			File backupFile = new File(filename);
			if(!isAllBackupFile){
				System.out.println("Please wait extracting backup file " + filename.substring(filename.lastIndexOf(File.separator)));
				if(backupFile.length() >= 1048576){
					System.out.println("--Size: "+ (backupFile.length()/1048576)+"MB");
				}else{
					System.out.println("--Size:  less than 1MB");
				}
			}
			new File(dest_dir).mkdir();			
			extractBackupFile(backupFile, new File(dest_dir));	
	}


	/**
	 * Delegates to extractFiles with absolute paths; failures are logged, printed and rethrown.
	 */
	private void extractBackupFile(File bkupFile, File destDir) throws Exception {		
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try{
			fis = new FileInputStream(bkupFile);
			bis = new BufferedInputStream(fis);
			extractFiles(bkupFile.getAbsolutePath(),destDir.getAbsolutePath());
		} catch(Exception e) {
			restoreUtil.writeToLog("\nException when extracting backup file: " + bkupFile.getName() + " - " + e.getMessage() + "\n");
			e.printStackTrace();
			throw e;
		} finally {
			closeTheGivenObjects(fis,bis);
		}

	}

	/**
	 * Compares only the base name of the entry with doNotReplace.
	 */
	private boolean canReplace(String fileName){
		 if(doNotReplace.contains(fileName)){
			return false;
		 }
		 return true;
	}



	/**
	 * Extracts a zip4j archive, using the helper's password when the archive is encrypted. Each
	 * entry must stay inside the destination, and it is written while an MD5 is computed and then
	 * checked by compareCheckSum under its forward-slash path. In metadata mode only the listed
	 * metadata files are written, and the part's checksum file is loaded afterwards.
	 */
	private void extractFiles(String backupFileStr, String destinationDirectory) throws Exception{	
		String canonicalDestinationDirPath = new File(destinationDirectory).getCanonicalPath();
		net.lingala.zip4j.io.ZipInputStream zipStrm = null;
		byte  buffer[] = new byte[10000] ;
		ZipFile backupFile = new ZipFile(backupFileStr);
		if(backupFile.isEncrypted()){
			backupFile.setPassword(restoreUtil.getBackupFilePassword());
		}
		List	fileHeaderList =backupFile.getFileHeaders();
		for (int i=0;i<fileHeaderList.size();i++){
			FileHeader fileHeader = (FileHeader)fileHeaderList.get(i);
			if(fileHeader != null){
				String fileName = fileHeader.getFileName();
				// in this mode only the metadata files of the backup are extracted
				if(isAllBackupFile){
					if (fileName.endsWith("filelist.txt") || fileName.endsWith("skippedFiles.txt")|| fileName.endsWith(".data.txt") || fileName.endsWith("backup_info.xml")){
					} else {
						continue;
					}
				}
				File file = new File(destinationDirectory, getGeneralizedFileName(fileName));
				String canonicalDestinationFile = file.getCanonicalPath();
				if (!canonicalDestinationFile.startsWith(canonicalDestinationDirPath + File.separator)) {
				   throw new Exception("Entry is outside of the target dir: " + fileName);
				}
				// wrapper.conf is read from the archive first. When shouldWrapperConfBeSkipped
				// says so, it is not written, and a note tells the user where the current one is.
				if (fileName.indexOf("wrapper.conf") != -1 && shouldWrapperConfBeSkipped(backupFile.getInputStream(fileHeader))) {
					System.out.println("==============================================================================================================");
					System.out.println("NOTE:\"wrapper.conf\" is not restored.Please make the necessary performance tunings after the data restoration.");
					System.out.println("     The file can be found at the below location");
					System.out.println("    " + SDDataManager.getInstance().getConfDir() +"");
					System.out.println("==============================================================================================================");
				} else {
					if(fileHeader.isDirectory()){
						file.mkdirs();
						// Directory entries keep the modification time stored in their header.
						long time = fileHeader.getLastModFileTime();
						file.setLastModified(time);
					} else {
						File destin = new File(destinationDirectory, fileName);
						if(canReplace(destin.getName())) {
							File parent =destin.getParentFile();
							if(!parent.exists()) {
								parent.mkdirs();
							}
							BufferedOutputStream out = null;
							try{
								zipStrm = backupFile.getInputStream(fileHeader);
								out = new BufferedOutputStream(new FileOutputStream(file));
								int len = 0;
								// The digest covers exactly the bytes written, so the comparison
								// reflects the extracted file.
								MessageDigest md = MessageDigest.getInstance("MD5");
								while ((len = zipStrm.read(buffer, 0, buffer.length)) != -1) {
									md.update(buffer, 0, len);
									out.write(buffer,0,len);
								}
								// A mismatch deletes the product root and throws, unless the name
								// is exempt or checksum checks are turned off.
								compareCheckSum(generalizedFilePath(fileName),convertToHex(md));
								out.flush();
							} catch(Exception e){
								restoreUtil.writeToLog("\nException while extracting file: " + fileName + " - " + e.getMessage() + "\n");
								throw e;
							} finally {
								closeTheGivenObjects(out);
								if(zipStrm != null)
									zipStrm.close(true);
							}
							// Applies the attributes stored for the entry after its stream is
							// closed.
							UnzipUtil.applyFileAttributes(fileHeader,file);
						} else { 
							System.out.println("Not Replaced File: "+destin.getName());
						}
					}
				}
			}
		}
		// Loads this part's checksum list into keyValue for the full pass that follows.
		if(isAllBackupFile){
			loadCheckSum(backupFileStr,destinationDirectory);
		}
	}

	/**
	 * Returns false, so the file is restored, in two cases: the backup's wrapper.conf mentions the
	 * tray icon class and the OS name contains "Windows", or the OS name is exactly "Linux" and
	 * the file does not mention the class. Any other combination skips it.
	 */
	private boolean shouldWrapperConfBeSkipped(InputStream wrapperStream)throws Exception {
        String trayIconClass = "com.adventnet.start.ProductTrayIcon"; 
		Properties wrapperProp = new Properties();
		wrapperProp.load(wrapperStream);
		if(wrapperProp.containsValue(trayIconClass) && System.getProperty("os.name").indexOf("Windows") != -1) { 
			return false;
		} else if("Linux".equals(System.getProperty("os.name")) && !wrapperProp.containsValue(trayIconClass)) {
			return false;
		}
		return true;
	}

	public static boolean isDataRestored() {
        return dataRestoreState;
    }

    public static String getErrorString() {
        return errString;
    }

    public static int getErrorCode() {
        return errorCode;
    }

    /**
     * Sets code and message together; restoreDatabase uses 0 for success.
     */
    public static void setErrorCode(int ec,String es) {
        errorCode = ec;
        errString = es;
    }

	
	/**
	 * Restores the DynamicTables table first, unless a partial restore has already done so, then
	 * returns its contents as read from the database.
	 */
	private LinkedHashMap dynamicTablesList(String dbserver) throws Exception{
		if(!isPartialRestore || !restoreUtil.isDynamicTablesRestored()){
			ArrayList tableNames=new ArrayList();
			tableNames.add("DynamicTables");
			restoreTableData(dbserver,tableNames,null);
		}
		return getDynamicTableList();
	}


	/**
	 * Maps column 2 of each DynamicTables row to column 3, then adds DynamicTables itself under
	 * "Asset". That extra key makes restoreTableData skip the table during the default pass, and
	 * createDynamicTables ignores it by name. Errors while reading rows are printed, and the map
	 * read so far is returned.
	 */
	private LinkedHashMap getDynamicTableList() throws Exception{
		LinkedHashMap hm=new LinkedHashMap();
		Statement stmt=null;
		stmt=con.createStatement();
		ResultSet rs=stmt.executeQuery("Select * from DynamicTables");
		try{
			while(rs.next()){
				hm.put(rs.getString(2),rs.getString(3));
			}
			hm.put("DynamicTables","Asset");	
		}catch(Exception e){
			System.out.println("e==="+e);
		}finally{
			closeTheGivenObjects(rs,stmt);
		}
		return hm;
	}


	/**
	 * Rebuilds each dynamic table named in dynamicTablesHM. Each definition is looked up in the
	 * CMDB, Helpdesk, HelpDeskDynamic and Asset dictionaries in that order. The table's
	 * TableDetails row is deleted and the existing table dropped in the way each server needs.
	 * Definitions are then removed from the metadata, tables recreated through createTables, and
	 * data loaded for the tables actually created; errors in the drop phase are swallowed.
	 */
	private void createDynamicTables(String dbserver,LinkedHashMap dynamicTablesHM) throws Exception{
				ArrayList tdArray=new ArrayList();
				ArrayList tdModuleArray=new ArrayList();
				ArrayList tdNameArray=new ArrayList();
				Statement stmt = null;
		try{
				closeTheGivenObjects(con);
				con=RelationalAPI.getInstance().getConnection();
				DatabaseMetaData dbMetaData = con.getMetaData();
				String catalog = con.getCatalog();
				stmt = con.createStatement();
				DataDictionary assetDD=SchemaBrowserUtil.getDataDictionary("CMDB");
				DataDictionary helpdeskDD=SchemaBrowserUtil.getDataDictionary("Helpdesk");
				DataDictionary helpdeskDynamicDD=SchemaBrowserUtil.getDataDictionary("HelpDeskDynamic");
				DataDictionary assetDynamicDD=SchemaBrowserUtil.getDataDictionary("Asset");
				if(dynamicTablesHM!=null && dynamicTablesHM.size()>0){
					Set keySet=dynamicTablesHM.keySet();
					Iterator itr=keySet.iterator();
					while(itr.hasNext()){
						String tableName=(String)itr.next();   
						if(!"DynamicTables".equals(tableName)){
							// tdArray receives null when no dictionary has the name; createTables
							// ignores such entries.
							TableDefinition dynamicTableDef=assetDD.getTableDefinitionByName(tableName);
							if(dynamicTableDef==null && helpdeskDD!=null){
								dynamicTableDef=helpdeskDD.getTableDefinitionByName(tableName);
							}
							if(dynamicTableDef==null && helpdeskDynamicDD!=null){
								dynamicTableDef=helpdeskDynamicDD.getTableDefinitionByName(tableName);
							}
							if(dynamicTableDef==null && assetDynamicDD!=null){
								dynamicTableDef=assetDynamicDD.getTableDefinitionByName(tableName);
							}
							tdArray.add(dynamicTableDef);
							tdNameArray.add(tableName);
							tdModuleArray.add(dynamicTablesHM.get(tableName));
							stmt.executeUpdate("delete from TableDetails where TABLE_NAME = '"+tableName+"'");
							// mysql foreign-key checks are turned off only around the drop.
							if ("mysql".equals(dbserver)) {
								stmt.execute("set SESSION FOREIGN_KEY_CHECKS = 0");
								try{
									stmt.executeUpdate("DROP TABLE "+tableName);
								}catch(Exception e){}
							}else if("mssql".equals(dbserver)){
								try{
									addedTableList = new ArrayList();
									dropDynamicTablesForMssql(dbMetaData,catalog,dataBaseName,tableName);
								}catch(Exception e){
								}
							}else if("postgres".equals(dbserver)){
								try{
									stmt.executeUpdate("DROP TABLE IF EXISTS "+tableName+" cascade");
								}catch(Exception e){
									System.out.println("its not present "+tableName +"=="+e.getMessage());}
							}
							if ("mysql".equals(dbserver)) {
								stmt.execute("set SESSION FOREIGN_KEY_CHECKS = 1");
							}
						}
					}
				}
		}catch(Exception e){
							}finally{closeTheGivenObjects(stmt);}
				// Removes each name's definition from the metadata before recreation; failures are
				// ignored.
				for(int i=0;i<tdNameArray.size();i++){
					try{
						MetaDataUtil.removeTableDefinition((String)tdNameArray.get(i));
					}catch(Exception e){}
				}
				// Tables are created from last to first; createTables creates any dynamic master
				// table a definition refers to before the table itself.
				for(int i=tdArray.size();i>0;i--){
					createTables(tdArray,tdNameArray,(String)tdModuleArray.get(i-1),(TableDefinition)tdArray.get(i-1));	
				}

	// restoreTableData runs on a connection from ConnectionUtil, not on the RelationalAPI one used
	// for the drops.
	closeTheGivenObjects(con);
	con = ConnectionUtil.getConnection(dbserver);
	restoreTableData(dbserver,dynamicTableArrayList,null);
	}


	/**
	 * Creates a dynamic table, after first recursively creating each master table of its foreign
	 * keys that is itself in tdNameArray, except CI, CIRelationships and workorder. A null
	 * definition is ignored.
	 */
	private void createTables(ArrayList tdArray,ArrayList tdNameArray,String tableModuleName,TableDefinition tableDef) throws Exception{
		if(tableDef!=null){
			List fkdList = tableDef.getForeignKeyList();
			String tableName=tableDef.getTableName();
			addedTableList = new java.util.ArrayList();
			try{	
				// create the referenced dynamic tables first
				for(int i =0; i<fkdList.size();i++) {
					ForeignKeyDefinition fkd = (ForeignKeyDefinition)fkdList.get(i);
					String masterTabName=fkd.getMasterTableName();
					if ((!"CI".equalsIgnoreCase(masterTabName) && !"CIRelationships".equalsIgnoreCase(masterTabName)) && !(addedTableList.contains(tableName)) && !("workorder".equalsIgnoreCase(masterTabName)) && tdNameArray.contains(masterTabName)) {
						int index = tdNameArray.indexOf(masterTabName);
						createTables(tdArray,tdNameArray,tableModuleName,(TableDefinition)tdArray.get(index));	
					}
					
				}
			}catch(Exception e){
				e.printStackTrace(); 
				throw e ;
			}	
			if(!addedTableList.contains(tableName)){
				addedTableList.add(tableName);
				createTableTest(tableModuleName,tableDef,tableName);	
			}
		}	
	}
	
	/**
	 * Creates the table in its module only when TableDetails has no row for it;
	 * createDynamicTables deleted those rows earlier. Created names are collected in
	 * dynamicTableArrayList for data loading.
	 */
	private void createTableTest(String tableModuleName,TableDefinition tableDef,String tableName) throws Exception{
		Criteria crit = new Criteria(Column.getColumn("TableDetails","TABLE_NAME"),tableName,2,false);
		DataObject dynamicTabledaob = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("TableDetails", crit);
		if(tableModuleName.equals("ServiceCatalog")) {
			// a numeric suffix in the table name marks a HelpDeskDynamic table
			try {
				// For example, "X_301" gives HelpDeskDynamic and "X_Fields" gives Helpdesk.
				String dynamicID = tableName.substring(tableName.lastIndexOf("_") + 1);
				new Long(dynamicID);
				tableModuleName="HelpDeskDynamic";
			} catch(Exception ex) {
				tableModuleName="Helpdesk";
			}
		}
		// "Custom Module" tables are created in the Asset module.
		if(tableModuleName.equals("Custom Module")){
			tableModuleName="Asset";
		}
		if(dynamicTabledaob.isEmpty()){
			DataAccess.createTable(tableModuleName,tableDef);
			dynamicTableArrayList.add(tableName);
		}
	}

	
	/**
	 * Drops a table on mssql after first recursively dropping every table in schema dbo whose
	 * foreign keys reference it. addedTableList keeps a table reached twice from being dropped
	 * twice and stops cycles. Constraints are disabled before the drop, and a failed drop returns
	 * quietly.
	 */
	private void dropDynamicTablesForMssql(DatabaseMetaData dbMetaData,String catalog,String dataBaseName,String tableName) throws Exception {
		ResultSet rs = dbMetaData.getExportedKeys(catalog,"dbo",tableName);
		ArrayList fkTableNames = new ArrayList();
		while(rs.next()) {
			fkTableNames.add(rs.getString("FKTABLE_NAME"));
		}
		closeTheGivenObjects(rs);
		// drop the referencing tables first
		for(int i = 0; i<fkTableNames.size(); i++) {
			String fkTableName = (String)fkTableNames.get(i);
			try {
				if(fkTableName !=null && !("null".equalsIgnoreCase(fkTableName))) {
					dropDynamicTablesForMssql(dbMetaData,catalog,dataBaseName,fkTableName);
				}	
			} catch (Exception e) {
				e.printStackTrace();	
			}
		}
		if(!(addedTableList.contains(tableName))) {
			addedTableList.add(tableName);
			Statement stmt1 = null;	
			try {
				stmt1 = con.createStatement();
				try{
					stmt1.executeUpdate("ALTER TABLE "+tableName+"  NOCHECK CONSTRAINT ALL");
				}catch(Exception e){}
				stmt1.executeUpdate("DROP TABLE "+tableName);
			} catch(Exception e) {
				return;
			} finally {
				closeTheGivenObjects(stmt1);
			}

		}
	}

	/**
	 * Drops and recreates each dynamic column table from its current Helpdesk definition, then
	 * loads its data. Nothing happens when the Helpdesk dictionary is missing, and a drop or
	 * create error is logged and rethrown.
	 */
	private void addDynamicColumnTables(List dynamicColumnTables,String dbserver) throws Exception{
		 restoreUtil.writeToLog("\n In addDynamicColumnTables \n");
		 DataDictionary helpdeskDD=SchemaBrowserUtil.getDataDictionary("Helpdesk");
		 if(helpdeskDD!=null){
			try{
			con=RelationalAPI.getInstance().getConnection();
				Iterator it=dynamicColumnTables.iterator();
				while(it.hasNext()){
					String tableName=(String)it.next();
					TableDefinition dynamicTableDefn=helpdeskDD.getTableDefinitionByName(tableName);
					restoreUtil.writeToLog("\n \n Going to drop table "+tableName);
					RelationalAPI.getInstance().dropTable(tableName,false,null);
					restoreUtil.writeToLog("\n Going to create table "+tableName);
					RelationalAPI.getInstance().createTable(dynamicTableDefn,null);
				}
			}catch(Exception e){
				restoreUtil.writeToLog("Exception while deleting and adding column ");
				e.printStackTrace();
				throw e;
			}
			restoreUtil.writeToLog("\n \n Going to restore tables \n");
			restoreTableData(dbserver,dynamicColumnTables,null);
		 }
	}

	/**
	 * Base names of files that extractFiles leaves in place; it is filled only for postgres.
	 */
	private Vector doNotReplace = new Vector();

	
	/**
	 * Reads persistence-configurations.xml under server.home and decrypts the ECTag value with the
	 * AES-256 implementation. It takes encryption.algo and encryption.s2kmode from the postgres
	 * properties, leaving both absent when there are none. The parsed values are also merged into
	 * the static maps.
	 */
	private HashMap getProductConfig() throws Exception{
		HashMap<String,String> hm = new HashMap<String, String>();
		try{
			String fileName = System.getProperty("server.home")+"/conf/Persistence/persistence-configurations.xml";
			ConfigurationParser parser = new ConfigurationParser(fileName);
			confNameVsValue.putAll(parser.getConfigurationValues());
			confNameVsProps.putAll(parser.getConfigurationProps());
			String val =(String)confNameVsValue.get("ECTag");
			CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
			val = CryptoUtil.decrypt(val);
			hm.put("ecTag",val);	
		    Properties props = (Properties)confNameVsProps.get("postgres");
		    	if(props != null) {
				val = (String)props.getProperty("encryption.algo");
				hm.put("cipher",val);
				val = (String)props.getProperty("encryption.s2kmode");
				hm.put("s2k-mode",val);
			}
			return hm;
		} catch(Exception e){
			e.printStackTrace();
			throw e;
	}
	}

	
	/**
	 * Adds every table and column of data type SCHAR, from TableDetails joined with ColumnDetails,
	 * to scharTableCols and returns that same map. Existing entries stay, so a second call appends
	 * to the lists already there.
	 */
	private HashMap getScharTableCols() throws Exception{
		PreparedStatement pstmt = null;
		ResultSet rs1 = null;
		String tempTableName="";
		String tempColName="";
		try {
			pstmt = con.prepareStatement("select * from TableDetails td join ColumnDetails cd on td.TABLE_ID=cd.TABLE_ID where cd.DATA_TYPE='SCHAR'");
			rs1 =pstmt.executeQuery();
			while(rs1.next()){
				tempTableName=rs1.getString("table_name");
				tempColName=rs1.getString("column_name");
				if(!scharTableCols.containsKey(tempTableName))
					scharTableCols.put(tempTableName,new ArrayList<String>());
				(scharTableCols.get(tempTableName)).add(tempColName);	
			}	
		} catch(Exception e){
		e.printStackTrace();
		throw e;
		} finally {
				closeTheGivenObjects(rs1,pstmt);
		}
		return scharTableCols;
	}
	// wraps each placeholder-marked value in the database's encryption function
	private String replace_schar_values(String dbserver,String line){
		// Each pass replaces the first start-to-end marker span with an encryption call on the
		// value inside it, until no start marker remains. Only postgres and mssql reach this
		// method. For postgres the call is pgp_sym_encrypt with ecTag, s2kmode and cipher; for
		// mssql it is encryptbykey with the key opened in restoreTableData.
		while(line.contains(start_placeholder)){
			int index1 = line.indexOf(start_placeholder);
			int index2 = line.indexOf(end_placeholder);
			int val_index = (index1+start_placeholder.length());
			String value1 = line.substring(val_index,index2);
			// The removed span includes both markers, and String.replace swaps every identical
			// span in the line at once.
			index2 = index2 + end_placeholder.length();
			String substr = line.substring(index1,index2);
			if(dbserver.equals("postgres")){
				line = line.replace(substr,"pgp_sym_encrypt('"+value1+"','"+ecTag+"','s2k-mode="+s2kmode+",cipher-algo="+cipher+"')");
			}else if(dbserver.equals("mssql")){
				line = line.replace(substr,"encryptbykey(key_guid('ZOHO_SYMM_KEY'),N'"+value1+"')");
			}
		}
		return line;
}
	/**
	 * A failure to open the key is printed and rethrown, which ends restoreTableData.
	 */
	private void open_symmetrickey(PreparedStatement openKeyStmt)  throws Exception{
		try	{
			openKeyStmt.execute();
		} catch(Exception e){
			e.printStackTrace();
			throw e;
		}

	}
	/**
	 * Returns the statement so that restoreTableData's finally block can close it.
	 */
	private PreparedStatement close_symmetrickey() throws Exception{
		PreparedStatement closeKeyStmt = null;
		try	{			
			closeKeyStmt = con.prepareStatement("CLOSE SYMMETRIC KEY ZOHO_SYMM_KEY");
			closeKeyStmt.execute();
			return closeKeyStmt;
		} catch(Exception e){
			e.printStackTrace();
			throw e;
		}

	}
	
	/**
	 * In metadata mode the name is only recorded as exempt. Otherwise the pair "path_md5" must
	 * match an entry loaded by loadCheckSum, and the first match found from the end is removed so
	 * each entry matches once. Without a match, exempt names pass, as does any file when
	 * sdp.restore.skipCheckSum is true; anything else deletes the product root and throws.
	 */
	private void compareCheckSum(String filename, String md) throws Exception{
		if(isAllBackupFile){
			excludeCheckSumList.add(filename);
			return;
		}
		StringBuffer sb = new StringBuffer().append(filename).append("_").append(md);
		for(int i = keyValue.size()-1; i != -1; i--){
			if(keyValue.get(i).equals(sb.toString())){
				keyValue.remove(i);
				return;
			}
		}
		for(int i= excludeCheckSumList.size()-1;i!=-1;i--){
			if(excludeCheckSumList.get(i).equals(filename))
			return;
		}
		if(System.getProperty("sdp.restore.skipCheckSum") != null && (System.getProperty("sdp.restore.skipCheckSum").equals("true"))){
			restoreUtil.writeToLog("\nFile Skipped for checkSum: " + filename);
			return;
		}
		restoreUtil.deleteDir(new File(SDDataManager.getInstance().getRootDir()));
		throw new Exception("Data may be Corrupted: "+filename);
	}

	/**
	 * Loads one part's checksum list from the product root joined, with no separator added, to the
	 * archive's base name plus ".txt"; for archive /b/sd_part_1.zip the name part is
	 * sd_part_1.zip.txt. keyValue is cleared first. A missing file or an odd line count deletes
	 * the product root and throws, unless sdp.restore.skipCheckSum is true, in which case the
	 * error is only logged.
	 */
	private void loadCheckSum(String fileName, String dest) throws Exception{
		FileInputStream fis=null;
		BufferedReader reader = null;
		File checkSum = null;
		String productHome = SDDataManager.getInstance().getRootDir();
		try{
			String value;
			String line;
			
			keyValue.clear();
			StringBuffer sb = new StringBuffer().append(productHome).append(fileName.substring(fileName.lastIndexOf(separator)+1)).append(".txt");
			checkSum = new File(sb.toString());
			if(!checkSum.exists()){
				throw new Exception("Exception occurred while restoring, Please check application installation build number and backup's build number, CheckSum file is missing "+fileName + ",path "+sb.toString());
			}
			fis=new FileInputStream(checkSum);
			reader =  new BufferedReader(new InputStreamReader(fis));
			// the checksum file holds alternating lines of file name and checksum
			while((line = reader.readLine())!=null)
			{ 
				value =reader.readLine();
				if(value==null){
					throw new Exception("Exception occured while loading CheckSum file :"+fileName);
				}
				StringBuffer fileWithCheck = new StringBuffer().append(line).append("_").append(value);
				keyValue.add(fileWithCheck.toString());
			}
		} catch(Exception e){
			if(System.getProperty("sdp.restore.skipCheckSum") != null && (System.getProperty("sdp.restore.skipCheckSum").equals("true"))){
				System.out.println("skipCheckSum "+e);
				restoreUtil.writeToLog(e.getMessage());
				return;
			}
			restoreUtil.deleteDir(new File(productHome));
			throw e;
		}finally{
			closeTheGivenObjects(fis);
		}
	}
	
	/**
	 * Writes each digest byte as two lowercase hex digits, high nibble first: 0x3f gives "3f", and
	 * -1 gives "ff" because the mask drops the sign bits. An MD5 digest gives 32 characters.
	 */
	private String convertToHex(MessageDigest md){
		byte[] data = md.digest();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++)
		{
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do
			{
				if ((0 <= halfbyte) && (halfbyte <= 9))
					buf.append((char) ('0' + halfbyte));
				else
					buf.append((char) ('a' + (halfbyte - 10)));
				halfbyte = data[i] & 0x0F;
			}
			while(two_halfs++ < 1);
		}
		return buf.toString();
	}


	/**
	 * Forms the key used in the checksum file: one leading and one trailing slash or backslash are
	 * removed and backslashes become '/', so "\conf\a.xml" becomes "conf/a.xml". An empty name
	 * throws StringIndexOutOfBoundsException.
	 */
	private String generalizedFilePath(String fileName) {
			if (fileName.charAt(fileName.length() - 1) == '\\' || fileName.charAt(fileName.length() - 1) == '/') {
				fileName = fileName.substring(0, fileName.length() - 1);
			}
			if (fileName.charAt(0) == '\\' || fileName.charAt(0) == '/') {
				fileName = fileName.substring(1);
			}
			fileName = fileName.replace('\\', '/');
			return fileName;
	}	
	
	/**
	 * Turns an entry name into a platform path. One leading and one trailing '/' are removed and
	 * either separator becomes File.separatorChar, so "/conf/a.xml" becomes "conf\a.xml" on
	 * Windows.
	 */
	private String getGeneralizedFileName(String fileName){
		if(fileName.charAt(fileName.length()-1) == '/') {
			fileName = fileName.substring(0,fileName.length()-1);
		}
		if(fileName.charAt(0) == '/') {
			fileName = fileName.substring(1);
		}
		if(File.separatorChar == '/') {
			fileName = fileName.replace('\\',File.separatorChar);
		} else if(File.separatorChar == '\\') {
			fileName = fileName.replace('/',File.separatorChar);
		}
		return fileName;
	}

	/**
	 * Called after restoreTableData has closed its connection. Failures of tables in the ignore
	 * list, or messages accepted by isExceptionBecauseOf_FK, are replayed row by row and the new
	 * Statement is returned. Anything else is printed and rethrown.
	 */
	private Statement handleBatchException(Exception e, String active_table , String dbserver, long completedCharCount, long linesAddedInBatch,String file,String header)throws Exception{
		restoreUtil.writeToLog("\nReason For failure: " + e.getMessage());
		if(isTableNamePresentInErrorIgnoreList(active_table) || (isExceptionBecauseOf_FK(e.getMessage()))){
			try{
				restoreUtil.writeToLog("\nTrying to restore "+active_table+ " again.");
				Statement stmt = insertEntriesOneByOneAndIgnoreFK_ERROR(dbserver,completedCharCount,file,active_table,linesAddedInBatch,header);
				return stmt;
				}catch(Exception ee){
				System.out.println("Failure Message: " + ee.getMessage());
				restoreUtil.writeToLog("Failure Message: " + ee.getMessage());
				throw ee;
			}
		}
		System.out.println("Reason For failure: " + e.getMessage());
		throw e;
	}


	/**
	 * Replays one failed batch with autocommit on, so each row stands alone. It opens a new
	 * connection into con, reopens the file, skips the header line and completedCharCount
	 * characters, and runs the next linesAddedInBatch lines one at a time. A failing row is logged
	 * and the connection reopened when the table is in the ignore list; otherwise the error ends
	 * the restore. The returned Statement replaces the caller's.
	 */
	private Statement insertEntriesOneByOneAndIgnoreFK_ERROR(String dbserver, long completedCharCount, String file, String active_table, long linesAddedInBatch,String header) throws Exception{
		restoreUtil.writeToLog("\nInside insertEntriesOneByOneAndIgnoreFK_ERROR");
		con = ConnectionUtil.getConnection(dbserver);
		Statement stmt = con.createStatement();
		PreparedStatement openKeyStmt = con.prepareStatement("OPEN SYMMETRIC KEY ZOHO_SYMM_KEY DECRYPTION BY CERTIFICATE ZOHO_CERT");
		if("mssql".equals(dbserver)) {
			openKeyStmt.execute();
		}

		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-8"));
		in.readLine(); //First line is the header, so skipping it.
		// Skipping by characters matches restoreTableData's count of line length plus one per
		// line.
		in.skip(completedCharCount); //Skipping the already done charCount
		String line = null;
		try{
			con.setAutoCommit(true);
			while(linesAddedInBatch != 0)
			{	
				try{
					line = in.readLine();
					linesAddedInBatch--;
					stmt.executeUpdate(header+preProcessTheQuery(line,active_table,dbserver));
				}catch(Exception e){
					// For these two tables on mssql, a duplicate-key error, detected by message or
					// error code 2627, gets the line rewritten by handleSWDuplicates and retried
					// once. A failure of that retry ends the restore.
					if(("softwarelist".equalsIgnoreCase(active_table) || "softwaremanufacturer".equalsIgnoreCase(active_table)) && "mssql".equals(dbserver) && e instanceof SQLException){
						SQLException sqlException=(SQLException)e;
						if(e.getMessage().contains("Cannot insert duplicate key row in object") || sqlException.getErrorCode()== 2627){
							restoreUtil.writeToLog("\nDuplicate key found in "+active_table+" Duplicate removal Handler invoked");
							line=restoreUtil.handleSWDuplicates(line,e.getMessage(),active_table);
							try{
								stmt.executeUpdate(header+preProcessTheQuery(line,active_table,dbserver));
							}catch(Exception ex){
								System.out.println("Exception in Software Duplicate removal Handler");
								throw ex;
							}
						}
					}
					restoreUtil.writeToLog("\nError ignored = " + e.getMessage());
					restoreUtil.writeToLog("\n"+line);
					// After any row error, the connection and statements are closed, so the next
					// row runs on a fresh connection.
					closeTheGivenObjects(openKeyStmt,stmt,con);
					if(isExceptionBecauseOf_FK(e.getMessage()) || isTableNamePresentInErrorIgnoreList(active_table)){
						con = ConnectionUtil.getConnection(dbserver);
						stmt = con.createStatement();
						if("mssql".equals(dbserver)) {
							openKeyStmt = con.prepareStatement("OPEN SYMMETRIC KEY ZOHO_SYMM_KEY DECRYPTION BY CERTIFICATE ZOHO_CERT");
							openKeyStmt.execute();
						}
					}else{
						throw e;
					}
				}			
			}
			// Batch mode resumes on the new connection for the rest of the file.
			con.setAutoCommit(false);
		}catch(Exception e){
				System.out.println("\nException occured while inserting entries one by one for the table " + active_table + " " + e.getMessage());
				restoreUtil.writeToLog("\nException occured while inserting entries one by one for the table" + active_table + " " + e.getMessage());
				throw e;
            }finally{
					closeTheGivenObjects(in);
					}
		return stmt;
	}


	/**
	 * Chooses the row rewriter by server. Any server other than postgres or mssql throws here, so
	 * the whole load fails for it.
	 */
	private String preProcessTheQuery(String line, String active_table, String dbserver) throws Exception{
		// TODO :if any pre processing is needed dbserver specific, add the method here and invoke it based on dbserver.
		if(dbserver.equals("postgres")){
			return processTheQueryForPGSQL(line,active_table,dbserver);
		}else if(dbserver.equals("mssql")){
			return processTheQueryForMSSQL(line,active_table,dbserver);
		}else{
			throw new Exception("dbserver("+dbserver+") does not have method for processing the entry");
		}
	}


	/**
	 * For postgres, unwanted characters are replaced first, then SCHAR values are encrypted, each
	 * "--D--" becomes "-" and each ", N'" becomes ", '".
	 */
	private String processTheQueryForPGSQL(String line, String active_table, String dbserver){
		line = restoreUtil.replaceUnwantedChar(line);
		if(scharTableCols.containsKey(active_table)){
			line=replace_schar_values(dbserver,line);
		}
		line=line.replaceAll("--D--", "-");
		line=line.replaceAll(", N'", ", '");
		return line;
	}



	/**
	 * For mssql the order differs: SCHAR values are encrypted before replaceUnwantedChar, "--D--"
	 * is removed, and replaceCRTF runs last.
	 */
	private String processTheQueryForMSSQL(String line, String active_table,String dbserver){
		if(scharTableCols.containsKey(active_table)){
			line=replace_schar_values(dbserver,line);
		}
		line = restoreUtil.replaceUnwantedChar(line);
		line=line.replaceAll("--D--", "");
		line=restoreUtil.replaceCRTF(line);
		return line;
	}


	/**
	 * Closes each argument by its type, ignoring nulls and unknown types. A failure on one is
	 * printed, and the rest are still closed.
	 */
	private void closeTheGivenObjects(Object... obj){

		for(int i = 0; i< obj.length;i++){
			try{
				if(obj[i] != null){
					if(obj[i] instanceof Connection){
					   ((Connection)obj[i]).close();
					}else if(obj[i] instanceof Statement){
						((Statement)obj[i]).close();
					}else if(obj[i] instanceof Reader){
						((Reader)obj[i]).close();
					}else if(obj[i] instanceof Writer){
						((Writer)obj[i]).close();
					}else if(obj[i] instanceof InputStream){
						((InputStream)obj[i]).close();
					}else if(obj[i] instanceof OutputStream){
						((OutputStream)obj[i]).close();
					}else if(obj[i] instanceof ResultSet){
						((ResultSet)obj[i]).close();
					} 
				}
			}catch(Exception e){
				System.out.println("Error while closing the object: " + obj[i].toString() + "(i: "+i+")");
				e.printStackTrace();
			}
		}	
	}

	/**
	 * True when the lowercased name occurs in the comma-joined error_tables text.
	 */
	private boolean isTableNamePresentInErrorIgnoreList(String active_table){
		if((error_tables != null) && error_tables.contains(active_table.toLowerCase())){
			return true;
		}else{
			return false;
		}
	}
	
	private boolean isExceptionBecauseOf_FK(String message){
		return false;
	}

	/**
	 * Called for postgres only. When DBCredentialsAudit has no postgres row, or the table does not
	 * exist, appendSuperUserKey adds the entry; other errors are printed and ignored.
	 */
	public void populateSuperUser(){
	Statement stmt = null;
	ResultSet rs = null;
	try {
	stmt = con.createStatement();
	rs=stmt.executeQuery("select * from DBCredentialsAudit where USERNAME = 'postgres'");
	if(!rs.next()){
	   appendSuperUserKey();
	}	  
	} catch (Exception ex) {
		if(ex.getMessage().indexOf("does not exist")>=0){
			appendSuperUserKey();
			 return;
		} else {
			System.out.println("Exception while populating super_user key in database_params file ## "+ex.getCause());
			return;
		}
	} finally {
		closeTheGivenObjects(rs,stmt);
	}
	}
	/**
	 * Appends one superuser_pass line to conf/database_params.conf under the product root; write
	 * errors are printed only.
	 */
	private void appendSuperUserKey(){
	try{
		String file =SDDataManager.getInstance().getRootDir()+separator+"conf"+separator+"database_params.conf";
	FileWriter fileWritter = new FileWriter(file,true);
	BufferedWriter bufferWritter = new BufferedWriter(fileWritter);
		String data = "superuser_pass=<ENCRYPTED_SUPERUSER_PASSWORD>";
		bufferWritter.write(data);
	bufferWritter.close();
		fileWritter.close();
	}catch(Exception ex){
	System.out.println(" Exception while writing superuser property in file "+ex.getCause());
	}

	}
	/**
	 * On mssql or postgres, drops each dynamic table that existed before the restore but is not
	 * among the backup's dynamic tables. It does nothing if either map is empty. Errors are
	 * printed while the loop continues, and con is closed at the end.
	 */
	private void dropExistingDynamicTables(String dbserver,LinkedHashMap dynamicTablesHM,LinkedHashMap exitingDynamicTablesHM){
		if(exitingDynamicTablesHM!=null && exitingDynamicTablesHM.size()>0 && dynamicTablesHM!=null && dynamicTablesHM.size()>0){
			Statement stmt = null;
			try{
				closeTheGivenObjects(con);
				con = RelationalAPI.getInstance().getConnection();
				DatabaseMetaData dbMetaData = con.getMetaData();
				String catalog = con.getCatalog();
				stmt = con.createStatement();
				String tableName=null;
				// drop the dynamic tables that are not part of the restored data
				for(Object obj:exitingDynamicTablesHM.keySet()){
					tableName=(String)obj;
					if(!dynamicTablesHM.containsKey(tableName)){
						if("mssql".equals(dbserver)){
							try{
								dropDynamicTablesForMssql(dbMetaData,catalog,dataBaseName,tableName);
							}catch(Exception e){
								e.printStackTrace();
							}
						}else if("postgres".equals(dbserver)){
							try{
								stmt.executeUpdate("DROP TABLE IF EXISTS "+tableName+" cascade");
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{closeTheGivenObjects(stmt);closeTheGivenObjects(con);}
		}
	}

/**
	 * encrypts Keystore password (if SSL is enabled in server.xml)
	 */
	public void encryptServerKeyStorePass(){
		// Reads <server.dir>/conf/server.xml and encrypts keystorePass with CryptoUtil on every
		// Connector whose SSLEnabled is "true". The document is then written back with
		// indentation. Any error is printed, and the restore carries on.
		System.out.println("This method encrypts keystore pass in server.xml file");
		try{
			String serverHome = System.getProperty("server.dir");
			String fileName = serverHome + File.separator + "conf" + File.separator + "server.xml";
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are turned off, and the resolver below
			// returns a bare XML declaration for any entity with a public ID.
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			docFactory.setIgnoringElementContentWhitespace(true);
			docBuilder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException{
				try{
					if (publicId == null)
						return null;
					return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
					}catch (Exception ex){return null;}
			}});
			Document doc = docBuilder.parse(new FileInputStream(fileName));
			doc.setXmlStandalone(true);
			Element rootElement = doc.getDocumentElement();
			NodeList nodeList=rootElement.getElementsByTagName("Connector");
			String keystorepass="";
			for(int i=0;i<nodeList.getLength();i++){
				if(nodeList.item(i)!=null){
					Element elem = (Element)nodeList.item(i);
					if(((elem.getAttribute("SSLEnabled")).equalsIgnoreCase("true"))){
						keystorepass= CryptoUtil.encrypt(elem.getAttribute("keystorePass").trim());
						elem.setAttribute("keystorePass",keystorepass);
					}
				}
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StreamResult result = new StreamResult(fileName);
			DOMSource source =new DOMSource(doc);
			transformer.transform(source, result);
		}catch(Exception e){
			System.out.println(" Exception while encrypting keystorepass in server.xml "+e);
			e.printStackTrace();
		}
    }


}
