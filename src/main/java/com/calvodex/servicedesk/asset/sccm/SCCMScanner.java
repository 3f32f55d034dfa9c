/*
 * Collects hardware and software inventory for every machine listed in the System_Data table of a
 * configuration-management SQL database, and writes it as one XML file per machine. main reads the
 * connection details from a JSON attachment named by the audit token, sets up directories and a
 * per-run log file, builds the scanner and calls startSchedule. startSchedule splits the machine
 * IDs into batches of maxSystemPerScan. For each batch the get...Info methods run in a fixed
 * order, and each appends XML text to a shared map keyed by machine ID, so later steps extend what
 * earlier ones wrote; postXML then writes the files and fills the success and failure lists. After
 * the last batch the connection is closed, this run is compared with a stored history to find
 * added and deleted machines, and a JSON summary is written to the SCCMUpdate attachment folder.
 */
package com.calvodex.servicedesk.asset.sccm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one scan run: the database connector, the query texts, running totals and the
 * lists of machine IDs that feed the final summary. main builds one instance per run, and its
 * instance lists grow across all batches of that run.
 */
public class SCCMScanner {

		
	/**
	 * Static logger shared by the static setup helpers and the instance methods; initLogger
	 * removes its default handlers and points it at a per-run file.
	 */
	private static Logger logger = Logger.getLogger(SCCMScanner.class.getName());

	/**
	 * Supplies the connection for every query; it is built in the constructor from the detail
	 * array and closed once at the end of startSchedule.
	 */
	DBConnector connector = null;
	/**
	 * Last connection handed out by connector. Each query method reassigns it before preparing its
	 * statement, and getDellWarrantyExpiry and getNICNameByMacAddress do the same while a caller's
	 * result set is still open.
	 */
	Connection connection = null;
	/**
	 * Batch size: how many machine IDs go into each IN list, and so into each round of queries and
	 * XML files. With 25 machines and the value 10, startSchedule runs three batches of 10, 10 and
	 * 5.
	 */
	int maxSystemPerScan = 10;
	/**
	 * Maps a category name to its SQL prefix and is filled by loadSQLViewQueries. Most prefixes
	 * end in "ResourceID in " or "MachineID in ", so getPreparedStatement can append the
	 * placeholder list.
	 */
	HashMap<String, String> queries=null;
	/**
	 * Lookups that are run per row rather than per batch. Only "nic" is defined, and
	 * getNICNameByMacAddress uses it.
	 */
	HashMap<String, String> secondaryQueries=null;
	/**
	 * Number of machine IDs returned by getAllMachineIDs; the summary reports it as totalScanned.
	 */
	Long totalMachineCount = 0L;

	/**
	 * Counts of machines whose XML file postXML did or did not write, summed across batches.
	 */
	Long totalSuccessCount = 0L;
	Long totalFailedCount = 0L;

	/**
	 * Set when initLogger runs and when the scan loop ends, and formatted by updateSummary. Both
	 * are static because initLogger is a static helper that runs before the instance exists.
	 */
	static Long startTime = 0L;
	static Long endTime = 0L;

	static String postUrl="";
	/**
	 * Audit token from the second program argument. It is stamped into each XML file, sent in the
	 * summary, and used as the file name of the summary attachment.
	 */
	String auditId= "";
	/**
	 * Site identifier read from the fetched details and stamped into the ScanAgentInfo element of
	 * each XML file.
	 */
	String siteId= "";

	/**
	 * Base URL taken from the third program argument; sendAPICall appends the encoded query string
	 * to it.
	 */
	static String postURL="";
	
	/**
	 * Machine IDs whose XML file was not written; they feed failedList in the summary and the
	 * history file.
	 */
	ArrayList<Long> failedList = new ArrayList<Long>();
	/**
	 * Machine IDs whose XML file was written, across all batches. Together with failedList it
	 * forms the set of machines seen in this run.
	 */
	ArrayList<Long> successList = new ArrayList<Long>();
	/**
	 * IDs read back by findOutScanUpdates from the history file of the previous run.
	 */
	ArrayList<Long> historyList = new ArrayList<Long>();
	/**
	 * IDs seen in this run but absent from the history file.
	 */
	ArrayList<Long> addedNew = new ArrayList<Long>();
	/**
	 * IDs present in the history file but not seen in this run.
	 */
	ArrayList<Long> deletedNew = new ArrayList<Long>();

	/**
	 * Category keys whose query raised an SQLException. The matching get...Info method returns at
	 * once in every later batch, so a failing view is queried only until its first SQL error in
	 * the run.
	 */
	ArrayList<String> failedInfo = new ArrayList<String>();
	/**
	 * Maps a machine ID to "name.domain". getComputerInfo fills it, and findOutScanUpdates adds
	 * machines known only from the history file. It is used in log lines and in the summary lists.
	 */
	Map<Long,String> computerName = new HashMap<Long,String>();


	/**
	 * Builds the database connector from the six-element array made by getDetailsAsArray.
	 * SQLException and other exceptions apart from ClassCastException are logged and rethrown, so
	 * main stops before any scan runs.
	 */
	SCCMScanner(String[] args) throws Exception{		
		try
		{
			connector = new DBConnector(args);
			logger.log(Level.INFO,"DataBase connection successfully created");
		}
		catch(SQLException se){ 
			logger.log(Level.WARNING,"Problem while creating connection to Database");
			logger.log(Level.WARNING,"DBServerName,DBName,DBDomainName,DBUserName,DBPassword Should not be null");
			logger.log(Level.WARNING,"Wrong or invalid SCCM credentials recieved.");
			throw se;
		}
		catch (ClassCastException e) {
			maxSystemPerScan = 10;
		}
		catch (Exception e) {
			logger.log(Level.WARNING,"DBServerName,DBName,DBDomainName,DBUserName,DBPassword Should not be null");
			logger.log(Level.WARNING,"SCCMConncetor : Problem in Database connector. Unknown error has occured.");
			throw e;
		}

	}

	/**
	 * Sets up file logging for this run and records the start time. Old logs are pruned before the
	 * new file handler opens. The LogManager reset removes the default handlers, and with
	 * setUseParentHandlers(false) messages go only to the new file. If the file cannot be opened,
	 * the exception is printed and the logger is left with no handler, because the reset has
	 * already run.
	 */
	private static void initLogger(String sccmId) {
		// Start of the run in epoch milliseconds; it becomes startTime in the summary, so the time
		// main spends reading details before this call is not counted.
		startTime = System.currentTimeMillis();
		try {
			// Timestamp placed inside the log file name, with underscores so the name holds no
			// colons or spaces.
			DateFormat formatter1 = new SimpleDateFormat("dd_MMM_yyyy_HH_mm_ss");
			String startlog = formatter1.format(startTime);
			// Relative to the working directory. initGlobalDirectories has normally created it
			// already with mkdirs, so this mkdir is a fallback that creates only the last level.
			File logDir = new File("..//logs//SCCMLogs//");
			if (!logDir.exists()) {
				if (logDir.mkdir()) {
					logger.log(Level.INFO,"Logs directory created successfully");
				} else {
					logger.log(Level.INFO,"Logs directory not created");
				}
			}
			// One file per run, named sccmscannerlog_<sccmId>_<timestamp>.log.
			// checkAndDoLogDirectoryManagement matches on the same prefix, so changing this
			// pattern also changes which files it counts and deletes.
			String fileName="..//logs//SCCMLogs//sccmscannerlog_"+sccmId+"_"+startlog+".log";
			// Pruning runs before the new file exists: with five old logs, one is deleted and the
			// new file makes five again.
			boolean isDirectoryCleaned = checkAndDoLogDirectoryManagement(sccmId);
			LogManager.getLogManager().reset();
			// true opens the file in append mode, so a second run in the same second adds to the
			// same file.
			FileHandler fh = new FileHandler(fileName, true);
			logger.addHandler(fh);
			logger.setUseParentHandlers(false);
			logger.setLevel(Level.ALL);
			SimpleFormatter formatter = new SimpleFormatter();
			fh.setFormatter(formatter);
			// Logged only now because no file handler was attached while the pruning ran.
			if(isDirectoryCleaned) {
				logger.log(Level.INFO,"log directory is cleaned for the SCCM "+sccmId);
			}
			
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Builds the category-to-SQL map used by every batch; startSchedule calls it once per run.
	 * getPreparedStatement completes each IN-list prefix with "( ?,... ) order by 1", which sorts
	 * rows by their first column, the machine ID. The group-change loops in the get...Info methods
	 * depend on that order. The two warranty entries have no IN list; getDellWarrantyExpiry
	 * appends its own where clause to them.
	 */
	private HashMap<String, String> loadSQLViewQueries() {
		queries = new HashMap<String, String>();
		queries.put("computerinfo", "select ResourceID,Manufacturer0,PrimaryOwnerName0,"
				+ "TotalPhysicalMemory0,NumberOfProcessors0,"
				+ "Domain0,DomainRole0,Name0,Model0,UserName0 "
				+ "from v_GS_Computer_System where ResourceID in ");
		queries.put("bios", "select ResourceID,ReleaseDate0,SerialNumber0,SMBIOSBIOSVersion0,Version0,Manufacturer0,Name0 "
				+ "from v_GS_PC_BIOS where ResourceID in ");
		// Only adapters with both DNS values set; getComputerInfo keeps the first such row per
		// machine.
		queries.put("networkadapter", "select ResourceID,DNSDomain0, DNSHostName0 from v_GS_NETWORK_ADAPTER_CONFIGURATION "
				+ "where DNSDomain0 IS NOT NULL AND DNSHostName0 IS NOT NULL AND ResourceID in ");
		queries.put("physicalmemoryarray", "select ResourceID,MemoryDevices0 from v_GS_PHYSICAL_MEMORY_ARRAY "
				+ "where ResourceID in ");
		queries.put("systemenclosure", "select ResourceID, ChassisTypes0 from v_GS_SYSTEM_ENCLOSURE "
				+ "where ResourceID in ");
		queries.put("os", "select ResourceID,Caption0,version0,BuildNumber0," 
				+ "ServicePackMajorVersion0,ServicePackMinorVersion0,SerialNumber0,"
				+ "TotalVirtualMemorySize0,TotalVisibleMemorySize0,"
				+ "FreePhysicalMemory0,OSarchitecture0,FreeVirtualMemory0 from v_GS_OPERATING_SYSTEM "
				+ "where ResourceID in ");
		queries.put("processor", "select ResourceID,name0,manufacturer0,MaxClockSpeed0," 
				+ "NumberOfcores0,stepping0,uniqueID0,Family0 " 
				+ "from v_GS_PROCESSOR where ResourceID in ");
		queries.put("physicalmemory", "select ResourceID,tag0,capacity0,DeviceLocator0," 
				+ "MemoryType0,TypeDetail0,speed0,BankLabel0 "
				+ "from v_GS_PHYSICAL_MEMORY where ResourceID in ");
		queries.put("harddisk", "select ResourceID,caption0,model0,size0," 
				+ "description0,manufacturer0,TotalCylinders0,BytesPerSector0,SectorsPerTrack0 "
				+ "from v_GS_DISK where ResourceID in ");
		queries.put("logicaldisk", "select ResourceID,name0,description0,DriveType0,Size0,"
				+ "FreeSpace0,VolumeSerialNumber0,FileSystem0 "
				+ "from v_GS_LOGICAL_DISK where ResourceID in ");
		queries.put("keyboard", "select ResourceID,caption0 from v_GS_KEYBOARD_DEVICE where ResourceID in ");
		queries.put("mouse", "select ResourceID,name0,NumberOfButtons0,manufacturer0 from v_GS_POINTING_DEVICE "
				+ "where ResourceID in ");
		queries.put("monitor", "select ResourceID,name0,DisplayType0,MonitorType0," 
				+ "MonitorManufacturer0,ScreenHeight0,PixelsPerXLogicalInch0,"
				+ "PixelsPerYLogicalInch0,ScreenWidth0 from v_GS_DESKTOP_MONITOR where ResourceID in ");
		// IPEnabled0=1 limits rows to IP-enabled adapters, and getNetworkInfo turns each remaining
		// row into one Network_N element.
		queries.put("network", "select ResourceID,caption0,Index0,macaddress0,dnsdomain0,dnshostname0,DHCPEnabled0,"
				+ "DHCPLeaseObtained0,Ipaddress0,DHCPServer0,DHCPLeaseexpires0,DefaultIPGateway0,IPSubnet0,"
				+ "DNSServerSearchOrder0 from v_GS_NETWORK_ADAPTER_CONFIGURATION where IPEnabled0=1 and ResourceID in ");
		queries.put("soundcard", "select ResourceID,name0,manufacturer0 from v_GS_SOUND_DEVICE where ResourceID in ");
		queries.put("videocard", "select ResourceID,name0,VideoProcessor0,AdapterRAM0 "
				+ "from v_GS_VIDEO_CONTROLLER where ResourceID in ");
		queries.put("serialport", "select ResourceID,name0,MaxBaudRate0,status0 from v_GS_SERIAL_PORT where ResourceID in ");
		queries.put("parallelport","select ResourceID,name0,status0 from v_GS_PARALLEL_PORT where ResourceID in ");
		queries.put("USB", "select ResourceID,name0,manufacturer0 from v_GS_USB_CONTROLLER where ResourceID in ");
		queries.put("printer", "select ResourceID,name0,DriverName0,DefaultPriority0,PortName0,"
				+ "Location0,ShareName0 from v_GS_PRINTER_DEVICE where ResourceID in ");
		queries.put("hotfix", "select ResourceID,HotFixID0,InstalledBy0,installedOn0,Description0 "
				+ "from v_GS_QUICK_FIX_ENGINEERING where ResourceID in ");
		queries.put("useraccount", "select ResourceID,name0,domain0,description0,FullName0,LocalAccount0,"
				+ "SID0,status0 from v_GS_USER_ACCOUNT where ResourceID in ");
		queries.put("installedsoftware", "select ResourceID,ARPDisplayName0,ProductID0,publisher0,InstallDate0,ProductVersion0 "
				+ "from v_GS_INSTALLED_SOFTWARE where ResourceID in ");
		// getDellWarrantyExpiry completes this in stages one to four, each with a different where
		// clause ending in servicetag=?.
		queries.put("dellWarrantyEndDate", "select servicetag, WarrantyEndDate from DellWarrantyInformation");
		// Used by stages five to seven of getDellWarrantyExpiry, matched on IdentifyingNumber0.
		queries.put("dellWarrantyEndDate2", "select IdentifyingNumber0, WarrantyEndDate0 from  v_GS_DELL_ASSETWARRANTYINFORMATION0");
		// Fallback sources, used only when the installedsoftware query returns no rows for the
		// whole batch; they are keyed by MachineID instead of ResourceID.
		queries.put("installedsoftware32bit", "select MachineID,ProdID00,DisplayName00,InstallDate00,Publisher00,Version00 "
				+ "from Add_Remove_Programs_Data where MachineID in ");
		queries.put("installedsoftware64bit", "select MachineID,ProdID00,DisplayName00,InstallDate00,Publisher00,Version00 "
				+ "from Add_Remove_Programs_64_Data where MachineID in ");
		return queries;
	}
	
	/**
	 * Holds queries that take a single bound value rather than an IN list; the caller appends its
	 * own where clause.
	 */
	private HashMap<String, String> loadSQLSecondaryDataQueries() {
		secondaryQueries = new HashMap<String, String>();
		secondaryQueries.put("nic", "select AdapterType0, Description0 from v_GS_NETWORK_ADAPTER");
		return secondaryQueries;
	}

	/**
	 * Prepares the query with one placeholder per ID and binds the IDs as longs in list order. For
	 * IDs [7, 9, 12] the text ends in "( ?,?,? ) order by 1", and parameters 1 to 3 get 7, 9 and
	 * 12. startSchedule never passes an empty list, because with no machines it runs zero batches.
	 * The statement is returned open, and each caller closes it in its finally block.
	 */
	private PreparedStatement getPreparedStatement(String query, Connection connection, ArrayList<Long> subList) throws Exception {
		String[] chars = new String[subList.size()];
		Arrays.fill(chars, "?");
		String s=String.join(",", chars);
		PreparedStatement preparedStatement = connection.prepareStatement(query + "( " + s + " ) order by 1");
		for(int i=1; i<=subList.size(); i++) {
			preparedStatement.setLong(i, subList.get(i-1));
		}
		return preparedStatement;
	}

	/**
	 * Runs the whole scan: it loads the queries, fetches all machine IDs, splits them into batches
	 * and scans each batch. A failure in one batch is logged and the next batch still runs. The
	 * finally block closes the connection whether or not an exception escapes. endTime and the
	 * summary are produced only when the method reaches its end, so a failure while listing
	 * machine IDs leaves no summary.
	 */
	private void startSchedule(String sccmId) throws Exception {
		try {

			loadSQLViewQueries();
			loadSQLSecondaryDataQueries();
			// A failure here propagates out of startSchedule after the finally block has closed
			// the connection.
			ArrayList<Long> machineIDs = getAllMachineIDs();

			int totalCount = machineIDs.size();
			
			logger.log(Level.INFO,"Total machine scan count : " + totalCount);
			
			totalMachineCount = (long) totalCount;
			
			// Ceiling division: 25 machines with a batch size of 10 give 2, plus 1 for the
			// remainder of 5, so 3 batches. 20 machines give exactly 2, and zero machines give
			// none.
			int count = totalCount / maxSystemPerScan;
			if (totalCount % maxSystemPerScan != 0) {
				count = count + 1;
			}
			logger.log(Level.INFO,"Total iteration scan :" + count);

			for (int i = 0; i < count; i++) {
				int startIndex = i * maxSystemPerScan;
				int endIndex = ((i + 1) * maxSystemPerScan);
				// Clamps the last batch: for 25 machines the third batch spans indices 20 to 25
				// instead of 20 to 30.
				if (endIndex > totalCount) {
					endIndex = totalCount;
				}
				// Copies the view, so the batch list is independent of machineIDs.
				ArrayList<Long> subList = new ArrayList<Long>(machineIDs.subList(startIndex, endIndex));
				logger.log(Level.INFO,"MachineIDs going to scan is "+subList );

				if (subList != null) {
					// Turns the list text "[101, 102]" into "(101, 102)", which is passed down as
					// criteria to the per-category methods.
					String criteria = subList.toString();
					criteria = criteria.replaceAll("\\[", "(");
					criteria = criteria.replaceAll("\\]", ")");

					/*
					 * Scanning started here for selected machineIDs 
					 */

					try {
						// A failure in a batch is logged and swallowed so the other batches still
						// run. If postXML was not reached, that batch's machines end up in neither
						// the success list nor the failure list.
						startSCCMScan(subList, criteria, sccmId);
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Problem while getting data ",e);
					}
				}
			}

		}catch (Exception e) {
			throw e;
		}finally {
			// Closes the connection once for the whole run; every query method obtains its
			// connection through connector before this point.
			connector.closeConnection();
		}

		// Taken after the connection is closed, so the end time in the summary covers all batches.
		endTime = System.currentTimeMillis();
		updateSummary(sccmId);
	}

	/**
	 * Scans one batch. A fresh outputText map collects each machine's XML fragment, hardware first
	 * and then software, and postXML writes it out. getOSInfo fills windowsProductId and
	 * getSoftwareInfo reads it; the BIOS step of getComputerInfo fills serviceTag. The order of
	 * these calls therefore matters. A failure in the writing step is logged here rather than
	 * propagated.
	 */
	private void startSCCMScan(ArrayList<Long> subList, String criteria, String sccmId) throws Exception  {
		Map<Long,String> outputText = new HashMap<Long,String>();
		Map<Long,String> windowsProductId = new HashMap<Long,String>();
		Map<Long,String> serviceTag= new HashMap<Long,String>();

		logger.log(Level.INFO,"Hardware Scan Started...");
		getHardwareInfo( subList,  outputText,  criteria,  windowsProductId, serviceTag);
		logger.log(Level.INFO,"Hardware Scan Ended...");
		logger.log(Level.INFO,"Software Scan Started...");
		getSoftwareInfo(subList, outputText, criteria, windowsProductId);
		logger.log(Level.INFO,"Software Scan Ended...");
		try{
			// computerName accumulates across batches, so this line lists every machine seen so
			// far, not only those in this batch.
			logger.log(Level.INFO,"Data sending process for the machines : "+computerName);
			postXML(outputText, serviceTag, sccmId);
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Problem while posting data ",e);
			e.printStackTrace();
		}
	}

	/**
	 * Builds the run summary as JSON and hands it to setSCCMUpdate. findOutScanUpdates must run
	 * first, because it fills addedNew, deletedNew and the names of deleted machines that the
	 * lists below look up. Every exception is caught and logged, so a failed summary does not fail
	 * the run.
	 */
	private void updateSummary(String sccmId) {
		try {
			boolean isFirstScan = findOutScanUpdates(sccmId);
			DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			// Day/month/year with 24-hour time, the same pattern for start and end.
			String startTimeStr = formatter.format(startTime);
			String endTimeStr = formatter.format(endTime);

			JSONObject jsonObjSummary = new JSONObject();	
			jsonObjSummary.put("SCCM_ID",sccmId);
			jsonObjSummary.put("totalScanned",totalMachineCount);
			jsonObjSummary.put("totalSuccess",totalSuccessCount);
			jsonObjSummary.put("totalFailed",totalFailedCount);
			jsonObjSummary.put("startTime",startTimeStr);
			jsonObjSummary.put("endTime",endTimeStr);
			jsonObjSummary.put("newlyAdded", addedNew.size());
			jsonObjSummary.put("totalDeleted", deletedNew.size());
			// True when a history file from an earlier run existed. False on the first run for
			// this sccmId, in which case newlyAdded and totalDeleted are both 0.
			jsonObjSummary.put("wasHistoryPresent", isFirstScan);
			ArrayList<String> failedSystems = new ArrayList<String>();
			ArrayList<String> successSystems = new ArrayList<String>();
			ArrayList<String> deletedSystems = new ArrayList<String>();
			String successComp="";
			String failedComp="";
			String deletedComp="";
			// Names are joined as list text without brackets or spaces: ["pc1.lan", "pc2.lan"]
			// becomes "pc1.lan,pc2.lan". Spaces inside a name are removed too, and a machine with
			// no known name appears as "null".
			if(!addedNew.isEmpty()) {
				for(long key : addedNew) {
					// Names come from computerName, which getComputerInfo filled during the
					// batches.
					successSystems.add(computerName.get(key));
				}
				successComp = successSystems.toString();
				successComp = successComp.replace("[", "");
				successComp = successComp.replace("]", "");
				successComp = successComp.replace(" ", "");
				jsonObjSummary.put("newlyAddedList", successComp);
			}
			if(!deletedNew.isEmpty()) {
				for(long key : deletedNew) {
					// Deleted machines can be named because findOutScanUpdates copied their names
					// from the history file into computerName.
					deletedSystems.add(computerName.get(key));
				}
				deletedComp = deletedSystems.toString();
				deletedComp = deletedComp.replace("[", "");
				deletedComp = deletedComp.replace("]", "");
				deletedComp = deletedComp.replace(" ", "");
				jsonObjSummary.put("deletedList", deletedComp);
			}
			// Only failed machines are listed by name here; successful ones appear only as the
			// totalSuccess count.
			if(!failedList.isEmpty()){
				for(long key : failedList) {
					failedSystems.add(computerName.get(key));
				}
				failedComp = failedSystems.toString();
				failedComp = failedComp.replace("[", "");
				failedComp = failedComp.replace("]", "");
				failedComp = failedComp.replace(" ", "");
				jsonObjSummary.put("failedList", failedComp);
			}
			// The summary travels inside this map. getMapToString renders it as {key:value,...}
			// without quoting, so the auditUpdate value is embedded as raw JSON text.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("probe", "SCCMConnector");
			params.put("action", "update_summary");
			params.put("sccmid", sccmId);
			params.put("audittoken", auditId);
			params.put("auditUpdate", jsonObjSummary.toString());
			// The file is named after auditId. If a file of that name already exists,
			// setSCCMUpdate returns false and the summary is not written.
			if(setSCCMUpdate(auditId,getMapToString(params))) {
				logger.log(Level.FINE, "SCCM update value set");
			}
			else {
				logger.log(Level.FINE, "unable to set SCCM update");
			}

		} catch (IOException e) {
			logger.log(Level.WARNING, "Problem in creating final summary", e);
			e.printStackTrace();
			
		} catch (JSONException e) {
			logger.log(Level.WARNING, "Problem in creating summary via JSON", e);
			
		} catch (Exception e) {
			logger.log(Level.WARNING, "Error occured in posting summary", e);
		}
	}

	/**
	 * Compares this run's machines with the previous run's history, then rewrites the history. The
	 * file holds a JSON object mapping machine ID text to name. On the first run the file is
	 * created with the current machines and false is returned. Otherwise the added and deleted
	 * lists are computed: with history {1, 2, 3}, successList [2, 3] and failedList [4], addedNew
	 * becomes [4] and deletedNew [1], and the file is rewritten to hold 2, 3 and 4. Failed
	 * machines count as present.
	 */
	private boolean findOutScanUpdates(String sccmId) throws IOException {
		// Lives in the folder that initGlobalDirectories creates in main; there is one history
		// file per sccmId.
		File f = new File("..//conf//SCCMAudit//sccminternal//SCCM_"+sccmId+"_history.txt");

		if(!f.exists()){
			f.createNewFile();

			FileWriter writer = new FileWriter(f);
			JSONObject histObj = new JSONObject();   
			int i=0;
			// i advances in step with the for-each, so successList.get(i) is the same value as
			// key.
			for(long key : successList){
				histObj.put(successList.get(i).toString(), computerName.get(key));  
				i++;
			}
			i=0;
			for(long key : failedList){
				histObj.put(failedList.get(i).toString(), computerName.get(key));  
				i++;
			} 
			writer.write(histObj.toString());
			writer.flush();
			writer.close();

			return false;

		} else {
			// If reading fails, readFileAsString returns null and parsing fails. The exception
			// reaches updateSummary, which logs it, and no summary is sent.
			String historyContent = readFileAsString("..//conf//SCCMAudit//sccminternal//SCCM_"+sccmId+"_history.txt");
			JSONObject historyObj = new JSONObject(historyContent);
			Iterator<String> keys = historyObj.keys();
			while (keys.hasNext()) {
				String keyString = keys.next();
				// This method writes keys as decimal ID text, so parseLong reverses that.
				long key = Long.parseLong(keyString);
				String thisComputerName = historyObj.getString(keyString);
				historyList.add(key);
				// Machines absent from this run take their names from history, so updateSummary
				// can list deleted machines by name. Names from this run take precedence over
				// stored ones.
				if(!computerName.containsKey(key)) {
					computerName.put(key, thisComputerName);
				}
			}
			// These checks use linear contains on ArrayLists, so their cost grows with the product
			// of the list sizes.
			for(long key : successList){
				boolean flag = false;
				if(!historyList.contains(key)){
					flag = true;
				}
				if(flag){
					addedNew.add(key);
				}
			}
			for(long key : failedList){
				boolean flag = false;
				if(!historyList.contains(key)){
					flag = true;
				}
				if(flag){
					addedNew.add(key);
				}
			}
			// A machine that is in history but in neither list this run counts as deleted.
			for(long key : historyList){
				boolean flag = false;
				if(!successList.contains(key) && !failedList.contains(key)){
					flag = true;
				}
				if(flag){
					deletedNew.add(key);
				}
			}

			// Rewrites the history to exactly this run's machines, so a deleted machine is
			// reported once and then no longer tracked.
			FileWriter writer = new FileWriter(f);
			JSONObject histObj = new JSONObject();   
			int i=0;
			for(long key : successList){
				histObj.put(successList.get(i).toString(), computerName.get(key));  
				i++;
			}
			i=0;
			for(long key : failedList){
				histObj.put(failedList.get(i).toString(), computerName.get(key));  
				i++;
			} 
			writer.write(histObj.toString());
			writer.flush();
			writer.close();

			return true;
		}

	}

	/**
	 * Reads the whole file in 1024-character chunks. A read error after the file is opened is
	 * logged and yields null. If the file cannot be opened, FileNotFoundException reaches the
	 * caller, because the reader is created before the try.
	 */
	private String readFileAsString(String filePath) throws FileNotFoundException, IOException {

		StringBuffer fileData = new StringBuffer();
		BufferedReader reader = new BufferedReader(new FileReader(filePath));

		try{
			char[] buf = new char[1024]; 
			int numRead=0; 
			while((numRead=reader.read(buf)) != -1){ 
				String readData = String.valueOf(buf, 0, numRead); 
				fileData.append(readData); 
			}

			reader.close();

			return fileData.toString(); 
		}catch(IOException e) {
			logger.log(Level.SEVERE, "problem reading the internal history!");
			return null;
		}
		finally {
			reader.close();
		}

	}

	/**
	 * Writes one UTF-8 XML file per machine in outputText to ../scannedxmls, and records each
	 * machine as a success or a failure; nothing is sent over the network here. The null key,
	 * which appears when a category query returned no rows, is skipped. For machine 42 the text is
	 * <?xml version="1.0" encoding="UTF-8"?><DocRoot>, then the collected fragment, then
	 * <ScanAgentInfo Agent="SCCMConnector" MachineId="42" AuditToken="..." SiteId="..."/>, then
	 * </DocRoot>.
	 */
	private void postXML(Map<Long, String> outputText, Map<Long, String> serviceTag, String sccmId) throws Exception {

		Set<Long> keyList = outputText.keySet();
		for (Long key : keyList) {
			if(key!=null){
				try {
					// addCategoryData appends ` version="1.0"` and ` encoding="UTF-8"` to "<?xml",
					// and the closing "?>" is added further down.
					String xmlContent = "<?xml";
					xmlContent = addCategoryData(xmlContent, "version", "1.0");
					xmlContent = addCategoryData(xmlContent, "encoding", "UTF-8");
					String agentInfo = "<ScanAgentInfo";
					agentInfo = addCategoryData(agentInfo, "Agent", "SCCMConnector");
					agentInfo = addCategoryData(agentInfo, "MachineId", key.toString());
					agentInfo = addCategoryData(agentInfo, "AuditToken", auditId);
					agentInfo = addCategoryData(agentInfo, "SiteId", siteId);
					agentInfo += "/>";
					xmlContent += "?><DocRoot>" + outputText.get(key) + agentInfo + "</DocRoot>";
					
					File file = new File("..//scannedxmls");
					if(!file.isDirectory()) {
						file.mkdirs();
					}
					
					// The file name embeds sccmId and the machine ID between "#__#" separators, as
					// in SCCM#__#5#__#42_SCCM.xml. A rerun overwrites the same file.
					OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream("..//scannedxmls//SCCM#__#"+sccmId+"#__#"+key+"_SCCM.xml"), StandardCharsets.UTF_8);
					fw.write(xmlContent);
					fw.close();
					// Counted only after the file is written and closed, so a write failure goes
					// to the catch and the failure counters instead.
					totalSuccessCount = totalSuccessCount + 1;
					logger.log(Level.INFO," : Successfully scanned for "+computerName.get(key));
					
					successList.add(key);


				} catch (Exception e) {
					// The machine is recorded as failed and the loop moves on to the next machine.
					failedList.add(key);
					totalFailedCount = totalFailedCount + 1;
					logger.log(Level.INFO," : Problem while post the data for "+computerName.get(key)+" machineid : "+key,e);
					e.printStackTrace();
					continue;
				}
			}
		}

	}

	/**
	 * Fills outputText with each machine's hardware fragment by running the category readers in a
	 * fixed order. getComputerInfo must come first: it creates each machine's entry and sets
	 * computerName, and the other readers seed their text from that entry. At the end every
	 * non-null entry is wrapped in Hardware_Info.
	 */
	private void getHardwareInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria, Map<Long, String> windowsProductId, Map<Long, String> serviceTag) throws Exception {
		getComputerInfo(subList, outputText, critiria, serviceTag);

		// Also fills windowsProductId from the OS serial number, which getSoftwareInfo reads
		// later.
		getOSInfo(subList, outputText, critiria, windowsProductId);

		getCPUInfo(subList, outputText, critiria);

		getPhysicalMemoryInfo(subList, outputText, critiria);

		getHardDiskInfo(subList, outputText, critiria);

		getLogicDiskInfo(subList, outputText, critiria);

		getKeyBoardInfo(subList, outputText, critiria);

		getMouseInfo(subList, outputText, critiria);

		getMonitorInfo(subList, outputText, critiria);

		getNetworkInfo(subList, outputText, critiria);

		getSoundCardInfo(subList, outputText, critiria);

		getVideoCardInfo(subList, outputText, critiria);

		getSerialPortInfo(subList, outputText, critiria);

		getParallelPortInfo(subList, outputText, critiria);

		getUSBInfo(subList, outputText, critiria);

		getPrinterInfo(subList, outputText, critiria);

		getHotFixInfo(subList, outputText, critiria);
		
		getUserAccountInfo(subList, outputText, critiria);
		
		for (Long key : outputText.keySet()) {
			if(key!=null){
				String hwData = outputText.get(key);
				hwData = "<Hardware_Info>" + hwData + "</Hardware_Info>";
				outputText.put(key, hwData);
			}
		}

	}

	/**
	 * Appends the software part to each machine's fragment: an opening Software_Info with a
	 * WindowsKey element, then the installed program entries, then the closing tags. The three
	 * steps must stay in this order, because getInstalledSoftwares appends between the opening and
	 * the closing text. A machine with no OS row gets a WindowsKey without ProductID, since
	 * addCategoryData skips null content, while ProductKey is always present and empty.
	 */
	private void getSoftwareInfo(ArrayList<Long> subList, Map<Long, String> outputText, String criteria, Map<Long, String> windowsProductId) throws Exception {
		for (Long key : outputText.keySet()) {
			if(key!=null){
				String hwData = outputText.get(key);
				String productKeyTag = "<WindowsKey";
				productKeyTag = addCategoryData(productKeyTag, "ProductID", windowsProductId.get(key));
				productKeyTag = addCategoryData(productKeyTag, "ProductKey", "");
				productKeyTag += "/>";
				hwData += "<Software_Info>"+productKeyTag+"<InstalledProgramsList>";
				outputText.put(key, hwData);
			}
		}

		getInstalledSoftwares(subList, outputText, criteria);


		for (Long key : outputText.keySet()) {
			if(key!=null){
				String swData = outputText.get(key);
				swData = swData + "</InstalledProgramsList></Software_Info>";
				outputText.put(key, swData); 
			}
		}

	}

	/**
	 * Finds the latest warranty end for a service tag, in epoch milliseconds, by trying up to
	 * seven queries from most to least specific and stopping after the first stage that yields a
	 * date. Stages one to four query dellWarrantyEndDate: pro support with extended, pro support
	 * alone, extended alone, then any row. Stages five to seven use dellWarrantyEndDate2: pro
	 * support names, a list of named service levels, then any row. Within a stage the latest
	 * parsed date wins. Returns null when no stage finds a parsable date.
	 */
	private Long getDellWarrantyExpiry(String serviceTag) throws Exception {
		logger.log(Level.INFO,"Dell Warranty Expiry Info processing....."+serviceTag);
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		Long milli = null;
		try {
			logger.log(Level.INFO,"Dell Warranty Expiry Info processing(1).....");
			connection = connector.getConnection();
			String query = queries.get("dellWarrantyEndDate");
			// The filter text is appended to the query prefix, and only the service tag is bound
			// as a parameter. Both spellings of pro support are matched in lower case.
			preparedStatement = connection.prepareStatement(query + " where (((lower(ServiceLevelDescription) like '%prosupport%') or (lower(ServiceLevelDescription) like '%pro support%')) and lower(EntitlementType) like '%extended%' and servicetag=?)");
			preparedStatement.setString(1, serviceTag);
			rs = preparedStatement.executeQuery();
			while (rs.next()) {
				try {
					String sDate = rs.getString("WarrantyEndDate");
					if(sDate!=null) {
						// Dates must match yyyy-MM-dd HH:mm:ss and are read in the JVM's default
						// time zone. A row that fails to parse is logged and skipped, and the
						// stage continues.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date date = sdf.parse(sDate);
						Long tempmilli = null;
						tempmilli = date.getTime();
						// Keeps the maximum over the stage's rows: of two parsable rows, the later
						// date replaces the earlier one.
						if(milli==null) {
							milli = tempmilli;
						} else {
							if(milli!=null && tempmilli!=null && tempmilli>milli) {
								milli = tempmilli;
							}
						}
						logger.log(Level.INFO,"Dell Warranty Expiry found in level(1).....");
					}
				}catch(Exception e) {
					logger.log(Level.SEVERE, "Problem while processing date in Dell Warranty Expiry Info sql process(1)",e);
					e.printStackTrace();
				}
			}
		} catch (SQLException e) {
			// A query error is logged and the stage counts as having found nothing, so the next
			// stage still runs.
			logger.log(Level.SEVERE, "Problem while Dell Warranty Expiry Info sql process(1)",e);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Problem while getting data about Dell Warranty Expiry(1)",e);
			e.printStackTrace();
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (preparedStatement != null) {
				preparedStatement.close();
			}
		}
		// Each later stage runs only while no date has been found.
		if(milli == null) {
			try {
				logger.log(Level.INFO,"Dell Warranty Expiry Info processing(2).....");
				connection = connector.getConnection();
				String query = queries.get("dellWarrantyEndDate");
				// Same as stage one without the extended condition.
				preparedStatement = connection.prepareStatement(query + " where (((lower(ServiceLevelDescription) like '%prosupport%') or (lower(ServiceLevelDescription) like '%pro support%')) and servicetag=?)");
				preparedStatement.setString(1, serviceTag);
				rs = preparedStatement.executeQuery();		
				while (rs.next()) {
					try {
						String sDate = rs.getString("WarrantyEndDate");
						if(sDate!=null) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Date date = sdf.parse(sDate);
							Long tempmilli = null;
							tempmilli = date.getTime();
							if(milli==null) {
								milli = tempmilli;
							} else {
								if(milli!=null && tempmilli!=null && tempmilli>milli) {
									milli = tempmilli;
								}
							}
							logger.log(Level.INFO,"Dell Warranty Expiry found in level(2).....");
						}
					}catch(Exception e) {
						logger.log(Level.SEVERE, "Problem while processing date in Dell Warranty Expiry Info sql process(2)",e);
						e.printStackTrace();
					}
				}
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "Problem while Dell Warranty Expiry Info sql process(2)",e);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data about Dell Warranty Expiry(2)",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (preparedStatement != null) {
					preparedStatement.close();
				}
			}
		}
		if(milli == null) {
			try {
				logger.log(Level.INFO,"Dell Warranty Expiry Info processing(3).....");
				connection = connector.getConnection();
				String query = queries.get("dellWarrantyEndDate");
				// Extended entries regardless of service level.
				preparedStatement = connection.prepareStatement(query + " where (lower(EntitlementType) like '%extended%' and servicetag=?)");
				preparedStatement.setString(1, serviceTag);
				rs = preparedStatement.executeQuery();
				while (rs.next()) {
					try {
						String sDate = rs.getString("WarrantyEndDate");
						if(sDate!=null) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Date date = sdf.parse(sDate);
							Long tempmilli = null;
							tempmilli = date.getTime();
							if(milli==null) {
								milli = tempmilli;
							} else {
								if(milli!=null && tempmilli!=null && tempmilli>milli) {
									milli = tempmilli;
								}
							}
							logger.log(Level.INFO,"Dell Warranty Expiry found in level(3).....");
						}
					}catch(Exception e) {
						logger.log(Level.SEVERE, "Problem while processing date in Dell Warranty Expiry Info sql process(3)",e);
						e.printStackTrace();
					}
				}
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "Problem while Dell Warranty Expiry Info sql process(3)",e);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data about Dell Warranty Expiry(3)",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (preparedStatement != null) {
					preparedStatement.close();
				}
			}
		}
		if(milli == null) {
			try {
				logger.log(Level.INFO,"Dell Warranty Expiry Info processing(4).....");
				connection = connector.getConnection();
				String query = queries.get("dellWarrantyEndDate");
				// Any row for the tag.
				preparedStatement = connection.prepareStatement(query + " where servicetag=?");
				preparedStatement.setString(1, serviceTag);
				rs = preparedStatement.executeQuery();
				while (rs.next()) {
					try {
						String sDate = rs.getString("WarrantyEndDate");
						if(sDate!=null) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Date date = sdf.parse(sDate);
							Long tempmilli = null;
							tempmilli = date.getTime();
							if(milli==null) {
								milli = tempmilli;
							} else {
								if(milli!=null && tempmilli!=null && tempmilli>milli) {
									milli = tempmilli;
								}
							}
							logger.log(Level.INFO,"Dell Warranty Expiry found in level(4).....");
						}
					}catch(Exception e) {
						logger.log(Level.SEVERE, "Problem while processing date in Dell Warranty Expiry Info sql process(4)",e);
						e.printStackTrace();
					}
				}
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "Problem while Dell Warranty Expiry Info sql process(4)",e);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data about Dell Warranty Expiry(4)",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (preparedStatement != null) {
					preparedStatement.close();
				}
			}
		}
		if(milli == null) {
			try {
				logger.log(Level.INFO,"Dell Warranty Expiry Info processing(5).....");
				connection = connector.getConnection();
				String query = queries.get("dellWarrantyEndDate2");
				// Second source, matched on its Name0 column.
				preparedStatement = connection.prepareStatement(query + "  where (((lower(Name0) like '%prosupport%') or (lower(Name0) like '%pro support%')) and IdentifyingNumber0=?)");
				preparedStatement.setString(1, serviceTag);
				rs = preparedStatement.executeQuery();		
				while (rs.next()) {
					try {
						String sDate = rs.getString("WarrantyEndDate0");
						if(sDate!=null) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Date date = sdf.parse(sDate);
							Long tempmilli = null;
							tempmilli = date.getTime();
							if(milli==null) {
								milli = tempmilli;
							} else {
								if(milli!=null && tempmilli!=null && tempmilli>milli) {
									milli = tempmilli;
								}
							}
							logger.log(Level.INFO,"Dell Warranty Expiry found in level(5).....");
						}
					}catch(Exception e) {
						logger.log(Level.SEVERE, "Problem while processing date in Dell Warranty Expiry Info sql process(5)",e);
						e.printStackTrace();
					}
				}
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "Problem while Dell Warranty Expiry Info sql process(5)",e);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data about Dell Warranty Expiry(5)",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (preparedStatement != null) {
					preparedStatement.close();
				}
			}
		}
		if(milli == null) {
			try {
				logger.log(Level.INFO,"Dell Warranty Expiry Info processing(6).....");
				connection = connector.getConnection();
				String query = queries.get("dellWarrantyEndDate2");
				// A fixed list of service-level names, matched as lower-case substrings.
				preparedStatement = connection.prepareStatement(query + " where(( (lower(Name0) like '%next business day%') or (lower(Name0) like '%next business day response%') or (lower(Name0) like '%nbd%') or (lower(Name0) like '%complete coverage%') or (lower(Name0) like '%completecover coverage programme%') or (lower(Name0) like '%completecover%') or (lower(Name0) like '%complete care%') or (lower(Name0) like '%dasp parts replacement%') or (lower(Name0) like '%collect and return support%') or (lower(Name0) like '%premium support%') or (lower(Name0) like '%premiumsupport%') or (lower(Name0) like '%onsite service after remote diagnosis%') or (lower(Name0) like '%limited technical phone support%') or (lower(Name0) like '%keep your hard drive%')) and IdentifyingNumber0=?)");
				preparedStatement.setString(1, serviceTag);
				rs = preparedStatement.executeQuery();		
				while (rs.next()) {
					try {
						String sDate = rs.getString("WarrantyEndDate0");
						if(sDate!=null) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Date date = sdf.parse(sDate);
							Long tempmilli = null;
							tempmilli = date.getTime();
							if(milli==null) {
								milli = tempmilli;
							} else {
								if(milli!=null && tempmilli!=null && tempmilli>milli) {
									milli = tempmilli;
								}
							}
							logger.log(Level.INFO,"Dell Warranty Expiry found in level(6).....");
						}
					}catch(Exception e) {
						logger.log(Level.SEVERE, "Problem while processing date in Dell Warranty Expiry Info sql process(6)",e);
						e.printStackTrace();
					}
				}
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "Problem while Dell Warranty Expiry Info sql process(6)",e);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data about Dell Warranty Expiry(6)",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (preparedStatement != null) {
					preparedStatement.close();
				}
			}
		}
		if(milli == null) {
			try {
				logger.log(Level.INFO,"Dell Warranty Expiry Info processing(7).....");
				connection = connector.getConnection();
				String query = queries.get("dellWarrantyEndDate2");
				// Any row in the second source for the identifying number.
				preparedStatement = connection.prepareStatement(query + " where IdentifyingNumber0=?");
				preparedStatement.setString(1, serviceTag);
				rs = preparedStatement.executeQuery();		
				while (rs.next()) {
					try {
						String sDate = rs.getString("WarrantyEndDate0");
						if(sDate!=null) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Date date = sdf.parse(sDate);
							Long tempmilli = null;
							tempmilli = date.getTime();
							if(milli==null) {
								milli = tempmilli;
							} else {
								if(milli!=null && tempmilli!=null && tempmilli>milli) {
									milli = tempmilli;
								}
							}
							logger.log(Level.INFO,"Dell Warranty Expiry found in level(7).....");
						}
					}catch(Exception e) {
						logger.log(Level.SEVERE, "Problem while processing date in Dell Warranty Expiry Info sql process(7)",e);
						e.printStackTrace();
					}
				}
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "Problem while Dell Warranty Expiry Info sql process(7)",e);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data about Dell Warranty Expiry(7)",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (preparedStatement != null) {
					preparedStatement.close();
				}
			}
		}
		// Null means no stage produced a date; getComputerInfo then writes no Resources_Info
		// element.
		return milli;
	}

	/**
	 * Builds each machine's Computer attribute text from five queries, then wraps it. Rows arrive
	 * sorted by ResourceID, so a change of ID marks the end of one machine: the text so far is
	 * stored and a new one is started. The first query creates the entries and computerName, and
	 * later queries seed from them. A failing query is logged and the others still run.
	 * serviceTags receives each machine's BIOS serial, and only machines whose manufacturer
	 * contains "dell" get a warranty lookup.
	 */
	private void getComputerInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria, Map<Long, String> serviceTags) throws Exception {
		HashMap<Long, Long> dellWarrantyExpiry = new HashMap<Long, Long>();
		// IDs whose manufacturer contains "dell" in any letter case; only these get a warranty
		// lookup in the BIOS step.
		HashSet<Long> resourceManufacturerDellMap = new HashSet<Long>();
		Statement stmt = null;
		ResultSet rs = null;
		if(queries != null){
			logger.log(Level.INFO,"ComputerInfo Scanning...");
			try {
				String query = queries.get("computerinfo");
				connection = connector.getConnection();
				PreparedStatement preparedStatement =  getPreparedStatement(query, connection, subList);
				stmt = preparedStatement;
				rs = preparedStatement.executeQuery();
				Long oldMachineID = null;
				String csData = "";
				String name = "", domain = "", fullName = "";
				while (rs.next()) {
					Long currentMachineID = rs.getLong("ResourceID");
					// Group change: nothing happens on the first row or while the ID repeats. On a
					// new ID, the previous machine's text and name are stored.
					if (oldMachineID == null || oldMachineID.equals(currentMachineID)) {
					} else {
						// Name joined as name.domain: with Name0 "pc1" and Domain0 "lan" the
						// stored name is "pc1.lan", and a null part appears as "null".
						fullName = name + '.' + domain;
						outputText.put(oldMachineID, csData);
						computerName.put(oldMachineID, fullName);
						csData = "";
						name = ""; domain = "";
					}
					oldMachineID = currentMachineID;
					
					name = rs.getString("Name0");
					String manufacturer = rs.getString("Manufacturer0");
					csData = addCategoryData(csData, "Manufacturer", manufacturer);
					if(manufacturer!=null && manufacturer.toLowerCase().contains("dell")) {
						resourceManufacturerDellMap.add(currentMachineID);
					}
					String primaryOwnerName = rs.getString("PrimaryOwnerName0");
					csData = addCategoryData(csData, "PrimaryOwnerName", primaryOwnerName);
					String bModel = rs.getString("Model0");
					csData = addCategoryData(csData, "Model", bModel);
					String userName = rs.getString("UserName0");
					csData = addCategoryData(csData, "UserName", userName);
					Long totalPhysicalMemory = rs.getLong("TotalPhysicalMemory0");
					if(!rs.wasNull()){
						// Value multiplied by 1024 before output: 8388608 becomes 8589934592.
						totalPhysicalMemory = totalPhysicalMemory * 1024;
						csData = addCategoryData(csData, "TotalPhysicalMemory", totalPhysicalMemory.toString());
					}
					Long numberOfLogicalProcessors =rs.getLong("NumberOfProcessors0");
					if(!rs.wasNull()){
						csData = addCategoryData(csData, "LogicalCPUCount", numberOfLogicalProcessors.toString());
					}
					domain = rs.getString("Domain0");
					csData = addCategoryData(csData, "DomainName", domain);
					Long domainRole = rs.getLong("DomainRole0");
					if(!rs.wasNull()){
						csData = addCategoryData(csData, "DomainRole", domainRole.toString());
					}
					// This local variable shadows the computerName field from here to the end of
					// the loop body; the field is used again after the loop.
					String computerName = name + "." + domain;
					csData = addCategoryData(csData, "Name", computerName);

				}
				// Stores the last machine. With no rows at all, this stores an empty text under
				// the null key, which postXML skips.
				outputText.put(oldMachineID, csData);
				fullName = name + '.' + domain;
				computerName.put(oldMachineID, fullName);

			} catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data ",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}

			try {
				String query = queries.get("physicalmemoryarray");
				connection = connector.getConnection();
				PreparedStatement preparedStatement =  getPreparedStatement(query, connection, subList);
				stmt = preparedStatement;
				rs = preparedStatement.executeQuery();
				Long oldMachineID = null;
				String csData = "";
				while (rs.next()) {
					Long currentMachineID = rs.getLong("ResourceID");
					// Same group-change rule as the first query; the stored text is replaced by
					// the extended version.
					if (oldMachineID == null || oldMachineID.equals(currentMachineID)) {
					} else {
						outputText.put(oldMachineID, csData);
						csData = "";
					}

					// Seeds from the entry made by the first query, so the attribute is appended
					// to the same text.
					if(csData == null || "".equals(csData)){
						csData = outputText.get(currentMachineID);
					}
					oldMachineID = currentMachineID;

					String memoryDevices = rs.getString("MemoryDevices0");
					// A null count adds nothing, since addCategoryData ignores null content.
					csData = addCategoryData(csData, "MemorySlotsCount", memoryDevices);
				}
				outputText.put(oldMachineID, csData);
			}
			catch (Exception e) {
				// Any failure in this block lands here and is logged as a missing view; the
				// remaining queries still run.
				logger.log(Level.SEVERE, "Physical memory array table is not present in SCCM database. Ignoring the table. ",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}

			try {
				String query = queries.get("bios");
				connection = connector.getConnection();
				PreparedStatement preparedStatement =  getPreparedStatement(query, connection, subList);
				stmt = preparedStatement;
				rs = preparedStatement.executeQuery();
				Long oldMachineID = null;
				String csData = "";
				String serviceTag = "";
				// Only the first BIOS row per machine is used; later rows for the same ID are
				// skipped.
				ArrayList<Long> biosMachId = new ArrayList<Long>();

				while (rs.next()) {
					Long currentMachineID = rs.getLong("ResourceID");
					if (oldMachineID == null || oldMachineID.equals(currentMachineID)) {
					} else {
						// At a change of ID, both the serial and the text of the previous machine
						// are stored.
						serviceTags.put(oldMachineID, serviceTag);
						outputText.put(oldMachineID, csData);
						csData = "";
						serviceTag = "";
					}

					if(csData == null || "".equals(csData)){
						csData = outputText.get(currentMachineID);
					}
					// oldMachineID is set only here. This works because rows for one machine share
					// the ID and arrive together.
					if(!biosMachId.contains(currentMachineID)){
						biosMachId.add(currentMachineID);
						oldMachineID = currentMachineID;

						String biosName = rs.getString("Name0");
						csData = addCategoryData(csData, "BiosName", biosName);
						String smBiosVersion =rs.getString("SMBIOSBIOSVersion0");	
						csData = addCategoryData(csData, "SMBiosVersion", smBiosVersion);
						String biosVersion = rs.getString("Version0");
						csData = addCategoryData(csData, "BiosVersion", biosVersion);
						String manufacturer = rs.getString("Manufacturer0");
						csData = addCategoryData(csData, "BiosManufacturer", manufacturer);

						serviceTag = rs.getString("SerialNumber0");
						csData = addCategoryData(csData, "ServiceTag", serviceTag);
						
						if(resourceManufacturerDellMap.contains(currentMachineID)) {
							// Runs one to seven extra queries per matching machine while this
							// result set is still open.
							dellWarrantyExpiry.put(currentMachineID, getDellWarrantyExpiry(serviceTag));
						}

						java.sql.Date biosDate = rs.getDate("ReleaseDate0");
						if(biosDate!=null){
							// BIOS release date written as yyyyMMdd digits; a null date adds
							// nothing.
							DateFormat df = new SimpleDateFormat("yyyyMMdd");
							String biosDT = df.format(biosDate);
							csData = addCategoryData(csData, "BiosDate", biosDT);
						}
					}
				}

				// The last machine's serial is stored in serviceTags too; with no rows it goes
				// under the null key.
				serviceTags.put(oldMachineID, serviceTag);
				outputText.put(oldMachineID, csData);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data ",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}

			try {
				String query = queries.get("systemenclosure");
				connection = connector.getConnection();
				PreparedStatement preparedStatement =  getPreparedStatement(query, connection, subList);
				stmt = preparedStatement;
				rs = preparedStatement.executeQuery();
				Long oldMachineID = null;
				String csData = "";
				ArrayList<Long> enclosureId = new ArrayList<Long>();
				while (rs.next()) {
					Long currentMachineID = rs.getLong("ResourceID");
					if (oldMachineID == null || oldMachineID.equals(currentMachineID)) {
					} else {
						outputText.put(oldMachineID, csData);
						csData = "";
					}

					if(csData == null || "".equals(csData)){
						csData = outputText.get(currentMachineID);
					}
					// First enclosure row per machine only.
					if(!enclosureId.contains(currentMachineID)){
						enclosureId.add(currentMachineID);
						oldMachineID = currentMachineID;

						String chassisTypes = rs.getString("ChassisTypes0");
						// ChassisTypes0 is written unchanged under the attribute isLaptop; no
						// mapping is applied here.
						csData = addCategoryData(csData, "isLaptop", chassisTypes);
					}
				}
				outputText.put(oldMachineID, csData);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data ",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}

			try {
				String query = queries.get("networkadapter");
				connection = connector.getConnection();
				PreparedStatement preparedStatement =  getPreparedStatement(query, connection, subList);
				stmt = preparedStatement;
				rs = preparedStatement.executeQuery();
				Long oldMachineID = null;
				String csData = "";
				ArrayList<Long> machId = new ArrayList<Long>();
				while (rs.next()) {
					Long currentMachineID = rs.getLong("ResourceID");
					if (oldMachineID == null || oldMachineID.equals(currentMachineID)) {
					} else {
						outputText.put(oldMachineID, csData);
						csData = "";
					}

					if(csData == null || "".equals(csData)){
						csData = outputText.get(currentMachineID);
					}
					// First matching adapter per machine only.
					if(!machId.contains(currentMachineID)){
						machId.add(currentMachineID);
						oldMachineID = currentMachineID;

						String dnsDomain = rs.getString("DNSDomain0");
						csData = addCategoryData(csData, "DNSDomain", dnsDomain);
						String dnsHostName = rs.getString("DNSHostName0");
						csData = addCategoryData(csData, "DNSHostName", dnsHostName);
					}
				}
				outputText.put(oldMachineID, csData);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data ",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
			// Final shape per machine: <Computer_Info><Computer attrs /></Computer_Info>, then
			// <Resources_Info WarrantyExpiry="millis" /> if a warranty date was found, then a
			// second <Computer attrs /> element. Later categories append after this. Replacing the
			// values of existing keys while iterating entrySet is not a structural change, so the
			// iteration is not disturbed.
			for (Map.Entry<Long, String> entry : outputText.entrySet()) {
				String csData;
				String res = "";
				Long resourceId = entry.getKey();
				csData = csData = outputText.get(entry.getKey());
				res = res + "<Computer_Info><Computer " + csData + " /></Computer_Info>";
				if(dellWarrantyExpiry.containsKey(resourceId)) {
					Long warranty = dellWarrantyExpiry.get(resourceId);
					if(warranty!=null) {
						res = res + "<Resources_Info " + addCategoryData("", "WarrantyExpiry", (warranty+"")) + " />";
					}
				}
				outputText.put(entry.getKey(), res + "<Computer " + csData + " />");
			}
			logger.log(Level.INFO,"ComputerInfo Scan Ended...");
		}

	}

	/**
	 * Appends an OperatingSystem element per machine and records the machine's OS serial number in
	 * windowsProductId. If the query throws SQLException, "os" is added to failedInfo and this
	 * step is skipped in every later batch.
	 */
	private void getOSInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria, Map<Long, String> windowsProductId) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (failedInfo != null && failedInfo.contains("os")) {
			return;
		}
		else {
			logger.log(Level.INFO,"OSInfo processing.....");
			try {
				String query = queries.get("os");
				connection = connector.getConnection();
				PreparedStatement preparedStatement =  getPreparedStatement(query, connection, subList);
				stmt = preparedStatement;
				rs = preparedStatement.executeQuery();
				Long oldMachineID = null;
				String osData = "";
				String serialNumber = "";
				while (rs.next()) {
					Long currentMachineID = rs.getLong("ResourceID");
					if (oldMachineID == null || oldMachineID.equals(currentMachineID)) {
					} else {
						outputText.put(oldMachineID, osData);
						windowsProductId.put(oldMachineID, serialNumber);
						osData = "";
						serialNumber = "";
					}

					if(osData == null || "".equals(osData)){
						osData = outputText.get(currentMachineID);
						// The element is opened only when the text is freshly seeded, which is on
						// the first row of each machine.
						osData += "<OperatingSystem";
					}
					oldMachineID = currentMachineID;

					String name = rs.getString("Caption0");
					osData = addCategoryData(osData, "Name", name);	
					String version = rs.getString("Version0");
					osData = addCategoryData(osData, "Version",version);
					String buildNumber = rs.getString("BuildNumber0");
					osData = addCategoryData(osData, "BuildNumber",buildNumber);
					Long servicePackMajorVersion = rs.getLong("ServicePackMajorVersion0");
					if(!rs.wasNull()){
						osData = addCategoryData(osData, "ServicePackMajorVersion",servicePackMajorVersion.toString());
					}
					Long servicePackMinorVersion = rs.getLong("ServicePackMinorVersion0");
					if(!rs.wasNull()){
						osData = addCategoryData(osData, "ServicePackMinorVersion",servicePackMinorVersion.toString());
					}
					// Kept across rows, so the serial stored for a machine comes from its last
					// row.
					serialNumber = rs.getString("SerialNumber0");					
					osData = addCategoryData(osData, "SerialNumber",serialNumber);
					Long totalVisibleMemorySize = rs.getLong("TotalVisibleMemorySize0");
					if(!rs.wasNull()){
						// Memory sizes are multiplied by 1024, as TotalPhysicalMemory is in
						// getComputerInfo.
						totalVisibleMemorySize = totalVisibleMemorySize * 1024;
						osData = addCategoryData(osData, "TotalVisibleMemorySize",totalVisibleMemorySize.toString());
					}
					Long freePhysicalMemory = rs.getLong("FreePhysicalMemory0");
					if(!rs.wasNull()){
						freePhysicalMemory = freePhysicalMemory * 1024;
						osData = addCategoryData(osData, "FreePhysicalMemory",freePhysicalMemory.toString());
					}
					Long totalVirtualMemorySize = rs.getLong("TotalVirtualMemorySize0");
					if(!rs.wasNull()){
						totalVirtualMemorySize = totalVirtualMemorySize * 1024;
						osData = addCategoryData(osData, "TotalVirtualMemorySize",totalVirtualMemorySize.toString());
					}
					Long freeVirtualMemory = rs.getLong("FreeVirtualMemory0");
					if(!rs.wasNull()){
						freeVirtualMemory = freeVirtualMemory * 1024;
						osData = addCategoryData(osData,"FreeVirtualMemory",freeVirtualMemory.toString());
					}
					String OSArchitecture = rs.getString("OSArchitecture0");
					osData = addCategoryData(osData,"OSArchitecture",OSArchitecture);
					osData += "/>";
				}
				windowsProductId.put(oldMachineID, serialNumber);
				outputText.put(oldMachineID, osData);

			}catch(SQLException e){
				failedInfo.add("os");
				logger.log(Level.WARNING, "Problem while OS Info process and adding to failedinfo list",e);
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data ",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
		}

	}

	/**
	 * Appends a CPU element holding one CPU_N element per processor row, numbered from 1 for each
	 * machine. With two rows for machine 42, the added text is <CPU><CPU_1 .../><CPU_2
	 * .../></CPU>. An SQLException adds "processor" to failedInfo, so later batches skip this
	 * step.
	 */
	private void getCPUInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (failedInfo != null && failedInfo.contains("processor")) {
			return;
		}
		else {
			logger.log(Level.INFO,"CPUInfo processing.....");
			try {
				String query = queries.get("processor");
				connection = connector.getConnection();
				PreparedStatement preparedStatement =  getPreparedStatement(query, connection, subList);
				stmt = preparedStatement;
				rs = preparedStatement.executeQuery();
				Long oldMachineID = null;
				String data = "";
				int count = 0;
				while (rs.next()) {
					Long currentMachineID = rs.getLong("ResourceID");
					if (oldMachineID == null || oldMachineID.equals(currentMachineID)) {
					} else {
						// Closes the previous machine's wrapper before storing it, and restarts
						// the count for the new machine.
						data += "</CPU>";
						outputText.put(oldMachineID, data);
						data = "";
						count = 0;
					}
					if(data == null || "".equals(data)){
						data = outputText.get(currentMachineID);
						data += "<CPU>";
					}
					count++;
					data += "<CPU_"+count;
					oldMachineID = currentMachineID;
					String name = rs.getString("name0");
					data = addCategoryData(data, "CPUName", name);
					Long maxClockSpeed = rs.getLong("MaxClockSpeed0");
					if(!rs.wasNull()){
						data = addCategoryData(data, "CPUSpeed",maxClockSpeed.toString());
					}
					String stepping = rs.getString("stepping0");
					data = addCategoryData(data, "CPUStepping", stepping);
					String manufacturer = rs.getString("manufacturer0");
					data = addCategoryData(data, "CPUManufacturer", manufacturer);
					Long family = rs.getLong("Family0");
					if(!rs.wasNull()){
						data = addCategoryData(data, "CPUModel",family.toString());
					}
					String uniqueId = rs.getString("uniqueId0");
					data = addCategoryData(data, "CPUSerialNo", uniqueId);
					Long numberOfCores = rs.getLong("NumberOfCores0");
					if(!rs.wasNull()){
						data = addCategoryData(data, "NumberOfCores", numberOfCores.toString());
					}
					data += "/>";
				}
				// Closes the last machine's wrapper; with no rows, this stores "</CPU>" under the
				// null key.
				data += "</CPU>";
				outputText.put(oldMachineID, data);
			}catch(SQLException e){
				failedInfo.add("processor");
				logger.log(Level.WARNING, "Problem while CPU Info process and adding to failedinfo list",e);
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data ",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * Same shape as getCPUInfo, using MemoryModule and MemoryModule_N elements, one per module
	 * row.
	 */
	private void getPhysicalMemoryInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (failedInfo != null && failedInfo.contains("physicalmemory")) {
			return;
		}
		else {
			logger.log(Level.INFO,"Physical Memory Info processing.....");
			try {
				String query = queries.get("physicalmemory");
				connection = connector.getConnection();
				PreparedStatement preparedStatement =  getPreparedStatement(query, connection, subList);
				stmt = preparedStatement;
				rs = preparedStatement.executeQuery();
				Long oldMachineID = null;
				String data = "";
				int count = 0;
				while (rs.next()) {
					Long currentMachineID = rs.getLong("ResourceID");
					if (oldMachineID == null || oldMachineID.equals(currentMachineID)) {
					} else {
						data += "</MemoryModule>";
						outputText.put(oldMachineID, data);
						data = "";
						count = 0;
					}
					if(data == null || "".equals(data)){
						data = outputText.get(currentMachineID);
						data += "<MemoryModule>";
					}
					count++;
					data += "<MemoryModule_"+count;
					oldMachineID = currentMachineID;
					String tag = rs.getString("tag0");
					data = addCategoryData(data,"Name", tag);
					Long capacity = rs.getLong("capacity0");
					if(!rs.wasNull()){
						// Capacity multiplied by 1024 twice: 8192 becomes 8589934592.
						capacity = capacity * 1024 * 1024;
						data = addCategoryData(data,"Capacity",capacity.toString());
					}
					String bankLabel = rs.getString("BankLabel0");
					data = addCategoryData(data,"BankLabel",bankLabel);
					String deviceLocator = rs.getString("DeviceLocator0");
					data = addCategoryData(data,"DeviceLocator",deviceLocator);
					Long memoryType = rs.getLong("MemoryType0");
					if(!rs.wasNull()){
						data = addCategoryData(data,"MemoryType", memoryType.toString());
					}
					Long typeDetail = rs.getLong("TypeDetail0");
					if(!rs.wasNull()){
						data = addCategoryData(data,"TypeDetail",typeDetail.toString());
					}
					Long speed = rs.getLong("speed0");
					if(!rs.wasNull()){
						data = addCategoryData(data,"Speed",speed.toString());
					}

					data += "/>";
				}
				data += "</MemoryModule>";
				outputText.put(oldMachineID, data); 
			}catch(SQLException e){
				failedInfo.add("physicalmemory");
				logger.log(Level.WARNING, "Problem while CPU Info process and adding to failedinfo list",e);
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data ",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * HardDisk wrapper with one HardDisk_N per disk row; size is multiplied by 1024 twice, like
	 * memory capacity.
	 */
	private void getHardDiskInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (failedInfo != null && failedInfo.contains("harddisk")) {
			return;
		}
		else {
			logger.log(Level.INFO,"Harddisk Info processing.....");
			try {
				String query = queries.get("harddisk");
				connection = connector.getConnection();
				PreparedStatement preparedStatement =  getPreparedStatement(query, connection, subList);
				stmt = preparedStatement;
				rs = preparedStatement.executeQuery();
				Long oldMachineID = null;
				String data = "";
				int count = 0;
				while (rs.next()) {
					Long currentMachineID = rs.getLong("ResourceID");
					if (oldMachineID == null || oldMachineID.equals(currentMachineID)) {
					} else {
						data += "</HardDisk>";
						outputText.put(oldMachineID, data);
						data = "";
						count = 0;
					}
					if(data == null || "".equals(data)){
						data = outputText.get(currentMachineID);
						data += "<HardDisk>";
					}
					count++;
					data += "<HardDisk_"+count;
					oldMachineID = currentMachineID;
					String HDName = rs.getString("caption0");
					data = addCategoryData(data, "HDName",HDName);
					String HDModel = rs.getString("model0");
					data = addCategoryData(data, "HDModel",HDModel);
					Long HDSize = rs.getLong("Size0");
					if(!rs.wasNull()){
						HDSize = HDSize * 1024 * 1024;
						data = addCategoryData(data, "HDSize",HDSize.toString());
					}
					String HDDescription = rs.getString("description0");
					data = addCategoryData(data, "HDDescription",HDDescription);
					String HDManufacturer = rs.getString("manufacturer0");
					data = addCategoryData(data, "HDManufacturer",HDManufacturer);
					String TotalCylinders = rs.getString("TotalCylinders0");
					data = addCategoryData(data, "TotalCylinders",TotalCylinders);
					Long BytesPerSector = rs.getLong("BytesPerSector0");
					if(!rs.wasNull()){
						data = addCategoryData(data, "BytesPerSector",BytesPerSector.toString());
					}
					Long SectorsPerTrack  = rs.getLong("SectorsPerTrack0");
					if(!rs.wasNull()){	
						data = addCategoryData(data, "SectorsPerTrack",SectorsPerTrack.toString());
					}
					data += "/>";
				}
				data += "</HardDisk>";
				outputText.put(oldMachineID, data);
			}catch(SQLException e){
				failedInfo.add("harddisk");
				logger.log(Level.WARNING, "Problem while HardDisk Info process and adding to failedinfo list",e);
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data ",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * LogicDrive wrapper with one LogicDrive_N per volume row; getDiskType turns the numeric drive
	 * type into text.
	 */
	private void getLogicDiskInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (failedInfo != null && failedInfo.contains("logicaldisk")) {
			return;
		}
		else {
			logger.log(Level.INFO,"Logical Disk Info processing.....");
			try {
				String query = queries.get("logicaldisk");
				connection = connector.getConnection();
				PreparedStatement preparedStatement =  getPreparedStatement(query, connection, subList);
				stmt = preparedStatement;
				rs = preparedStatement.executeQuery();
				Long oldMachineID = null;
				String data = "";
				int count = 0;
				while (rs.next()) {
					Long currentMachineID = rs.getLong("ResourceID");
					if (oldMachineID == null || oldMachineID.equals(currentMachineID)) {
					} else {
						data += "</LogicDrive>";
						outputText.put(oldMachineID, data);
						data = "";
						count = 0;
					}
					if(data == null || "".equals(data)){
						data = outputText.get(currentMachineID);
						data += "<LogicDrive>";
					}
					count++;
					data += "<LogicDrive_"+count;
					oldMachineID = currentMachineID;
					String name = rs.getString("name0");
					data = addCategoryData(data, "Name",name);
					String description = rs.getString("description0");
					data = addCategoryData(data, "Description ",description);
					Long type = rs.getLong("DriveType0");
					if(!rs.wasNull()){
						// 3 becomes "Local Disk", and values outside 1 to 6 become "Unknown".
						data = addCategoryData(data, "Type",getDiskType(type));
					}
					Long size = rs.getLong("Size0");
					if(!rs.wasNull()){
						// Size and free space are multiplied by 1024 twice: 500 becomes 524288000.
						size = size * 1024 * 1024;
						data = addCategoryData(data, "Size",size.toString());
					}
					Long freeSpace = rs.getLong("FreeSpace0");
					if(!rs.wasNull()){
						freeSpace = freeSpace * 1024 * 1024;
						data = addCategoryData(data, "FreeSpace",freeSpace.toString());
					}
					String serialNumber = rs.getString("VolumeSerialNumber0");
					data = addCategoryData(data, "SerialNumber",serialNumber);
					String fileSystem = rs.getString("FileSystem0");
					data = addCategoryData(data, "FileSystem",fileSystem);
					data += "/>";
				}
				data += "</LogicDrive>";
				outputText.put(oldMachineID, data);
			}catch(SQLException e){
				failedInfo.add("logicaldisk");
				logger.log(Level.WARNING, "Problem while LogicalDisk Info process and adding to failedinfo list",e);
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data ",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * Adds one KeyBoard element per machine, from its first row only. Unlike the wrapped
	 * categories, data holds only the new element and is prefixed with the machine's stored text
	 * when the ID changes. Rows for one machine must therefore be adjacent, which the order by 1
	 * in getPreparedStatement provides.
	 */
	private void getKeyBoardInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (failedInfo != null && failedInfo.contains("keyboard")) {
			return;
		}
		else {
			logger.log(Level.INFO,"Keyboard Info processing.....");
			try {
				String query = queries.get("keyboard");
				connection = connector.getConnection();
				PreparedStatement preparedStatement =  getPreparedStatement(query, connection, subList);
				stmt = preparedStatement;
				rs = preparedStatement.executeQuery();
				Long oldMachineID = null;
				String data = "";
				ArrayList<Long> keyboardId = new ArrayList<Long>();
				while (rs.next()) {
					Long currentMachineID = rs.getLong("ResourceID");
					if (oldMachineID == null || oldMachineID.equals(currentMachineID)) {
					} else {
						// Prefixing the stored text is how the element ends up appended to that
						// machine's fragment.
						data = outputText.get(oldMachineID) + data;
						outputText.put(oldMachineID, data);
					}
					if(!keyboardId.contains(currentMachineID)){
						keyboardId.add(currentMachineID);
						data = "<KeyBoard";
						oldMachineID = currentMachineID;
						String name = rs.getString("caption0");
						data = addCategoryData(data, "Name", name);
						data += "/>";
					}
				}
				data = outputText.get(oldMachineID) + data;
				outputText.put(oldMachineID, data);
			}catch(SQLException e){
				failedInfo.add("keyboard");
				logger.log(Level.WARNING, "Problem while KeyBoard Info process and adding to failedinfo list",e);
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data ",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * Same pattern as getKeyBoardInfo: one Mouse element per machine, from its first row.
	 */
	private void getMouseInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (failedInfo != null && failedInfo.contains("mouse")) {
			return;
		}
		else {
			logger.log(Level.INFO,"Mouse Info processing.....");
			try {
				String query = queries.get("mouse");
				connection = connector.getConnection();
				PreparedStatement preparedStatement =  getPreparedStatement(query, connection, subList);
				stmt = preparedStatement;
				rs = preparedStatement.executeQuery();
				Long oldMachineID = null;
				String data = "";
				ArrayList<Long> mouseId = new ArrayList<Long>();
				while (rs.next()) {
					Long currentMachineID = rs.getLong("ResourceID");
					if (oldMachineID == null || oldMachineID.equals(currentMachineID)) {
					} else {
						data = outputText.get(oldMachineID) + data;
						outputText.put(oldMachineID, data);
					}
					if(!mouseId.contains(currentMachineID)){
						mouseId.add(currentMachineID);
						data = "<Mouse";
						oldMachineID = currentMachineID;
						String name = rs.getString("Name0");
						data = addCategoryData(data, "Name",name);
						Long buttonsCount = rs.getLong("NumberOfButtons0");
						if(!rs.wasNull()){
							data = addCategoryData(data, "ButtonsCount",buttonsCount.toString());
						}
						String manufacturer = rs.getString("manufacturer0");
						data = addCategoryData(data, "Manufacturer",manufacturer);
						data += "/>";
					}
				}
				data = outputText.get(oldMachineID) + data;
				outputText.put(oldMachineID, data);
			}catch(SQLException e){
				failedInfo.add("mouse");
				logger.log(Level.WARNING, "Problem while Mouse Info process and adding to failedinfo list",e);
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data ",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * Monitor wrapper with one Monitor_N per monitor row.
	 */
	private void getMonitorInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (failedInfo != null && failedInfo.contains("monitor")) {
			return;
		}
		else {
			logger.log(Level.INFO,"Monitor Info processing.....");
			try {
				String query = queries.get("monitor");
				connection = connector.getConnection();
				PreparedStatement preparedStatement =  getPreparedStatement(query, connection, subList);
				stmt = preparedStatement;
				rs = preparedStatement.executeQuery();
				Long oldMachineID = null;
				String data = "";
				int count = 0;
				while (rs.next()) {
					Long currentMachineID = rs.getLong("ResourceID");
					if (oldMachineID == null || oldMachineID.equals(currentMachineID)) {
					} else {
						data += "</Monitor>";
						outputText.put(oldMachineID, data);
						data = "";
						count = 0;
					}
					if(data == null || "".equals(data)){
						data = outputText.get(currentMachineID);
						data += "<Monitor>";
					}
					count++;
					data += "<Monitor_"+count;
					oldMachineID = currentMachineID;
					String name = rs.getString("name0");
					data = addCategoryData(data, "Name",name);
					Long displayType = rs.getLong("DisplayType0");
					if(!rs.wasNull()){
						data = addCategoryData(data, "DisplayType",displayType.toString());
					}
					String monitorType = rs.getString("MonitorType0");
					data = addCategoryData(data, "MonitorType",monitorType);
					String manufacturer = rs.getString("MonitorManufacturer0"); 
					data = addCategoryData(data, "Manufacturer", manufacturer);
					Long height = rs.getLong("ScreenHeight0");
					if(!rs.wasNull()){
						data = addCategoryData(data, "Height", height.toString());
					}
					Long width = rs.getLong("ScreenWidth0");
					if(!rs.wasNull()){
						data = addCategoryData(data, "Width", width.toString());
					}
					Long XPixels = rs.getLong("PixelsPerXLogicalInch0");
					if(!rs.wasNull()){
						data = addCategoryData(data, "XPixels", XPixels.toString());
					}
					Long YPixels = rs.getLong("PixelsPerYLogicalInch0");
					if(!rs.wasNull()){
						data = addCategoryData(data, "YPixels", YPixels.toString());	
					}
					data += "/>";
				}
				data += "</Monitor>";
				outputText.put(oldMachineID, data);
			}catch(SQLException e){
				failedInfo.add("monitor");
				logger.log(Level.WARNING, "Problem while Monitor Info process and adding to failedinfo list",e);
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data ",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * Network wrapper with one Network_N per IP-enabled adapter row. Each row also triggers a
	 * second query that looks up the adapter description by MAC address, so the number of queries
	 * grows with the number of adapters.
	 */
	private void getNetworkInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (failedInfo != null && failedInfo.contains("network")) {
			return;
		}
		else {
			logger.log(Level.INFO,"Network Info processing.....");
			try {
				String query = queries.get("network");
				connection = connector.getConnection();
				PreparedStatement preparedStatement =  getPreparedStatement(query, connection, subList);
				stmt = preparedStatement;
				rs = preparedStatement.executeQuery();
				Long oldMachineID = null;
				String data = "";
				int count = 0;
				while (rs.next()) {
					Long currentMachineID = rs.getLong("ResourceID");
					if (oldMachineID == null || oldMachineID.equals(currentMachineID)) {
					} else {
						data += "</Network>";
						outputText.put(oldMachineID, data);
						data = "";
						count = 0;
					}
					if(data == null || "".equals(data)){
						data = outputText.get(currentMachineID);
						data += "<Network>";
					}
					count++;
					data += "<Network_"+count;
					oldMachineID = currentMachineID;	
					Long index = rs.getLong("Index0");
					if(!rs.wasNull()){
						data = addCategoryData(data, "Index", index.toString());
					}
					String macAddress = rs.getString("macaddress0");
					data = addCategoryData(data, "MACAddress",macAddress);
					// Description from the adapter table; "-" when no row matches, or no Name
					// attribute when the matching description is null.
					String nic = getNICNameByMacAddress(macAddress);
					data = addCategoryData(data, "Name",nic);
					String DNSDomain = rs.getString("dnsdomain0");
					data = addCategoryData(data, "DNSDomain",DNSDomain);
					String DNSHostName = rs.getString("dnshostname0");
					data = addCategoryData(data, "DNSHostName", DNSHostName);

					Long DHCPEnabled = rs.getLong("DHCPEnabled0");
					// getLong returns 0 for SQL NULL, so a missing value is reported as "False";
					// only 1 gives "True".
					if(DHCPEnabled == 1){
						data = addCategoryData(data, "DHCPEnabled","True");
					}
					else{
						data = addCategoryData(data, "DHCPEnabled","False");
					}
					String DHCPLeaseObtained = rs.getString("DHCPLeaseObtained0");
					data = addCategoryData(data, "DHCPLeaseObtained",DHCPLeaseObtained);
					String DHCPLeaseExpires = rs.getString("DHCPLeaseExpires0");
					data = addCategoryData(data, "DHCPLeaseExpires",DHCPLeaseExpires);
					String DHCPServer = rs.getString("DHCPServer0");
					data = addCategoryData(data, "DHCPServer",DHCPServer);
					String IpAddress = rs.getString("Ipaddress0");
					if(IpAddress!=null){
						// Multi-valued fields are stored with commas, which become hyphens: "a,b"
						// becomes "a-b".
						IpAddress = IpAddress.replaceAll(",", "-");
					}
					data = addCategoryData(data, "IpAddress",IpAddress);
					String Gateway = rs.getString("DefaultIPGateway0");
					if(Gateway!=null){
						Gateway = Gateway.replaceAll(",", "-");
					}
					data = addCategoryData(data, "Gateway",Gateway);
					String DnsServer = rs.getString("DNSServerSearchOrder0");
					if(DnsServer!=null){
						DnsServer = DnsServer.replaceAll(",", "-");
					}
					data = addCategoryData(data, "DnsServer",DnsServer);
					String Subnet = rs.getString("IPSubnet0");
					if(Subnet!=null){
						Subnet = Subnet.replaceAll(",", "-");
					}
					data = addCategoryData(data, "Subnet",Subnet);
					data += "/>";
				}
				data += "</Network>";
				outputText.put(oldMachineID, data);
			}catch(SQLException e){
				failedInfo.add("network");
				logger.log(Level.WARNING, "Problem while Network Info process and adding to failedinfo list",e);
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data ",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
		}		
	}

	/**
	 * Returns the adapter description for a MAC address, taken from the last matching row, or "-"
	 * when nothing matches or any exception occurs. The statement and result set are closed in
	 * finally, after the return value is fixed.
	 */
	private String getNICNameByMacAddress(String macAddress) throws Exception {
		String nic = "-";
		String query = secondaryQueries.get("nic");
		Statement stmt = null;
		ResultSet rs = null;
		try {
			connection = connector.getConnection();
			// Fixed where clause with the MAC address bound as a parameter.
			PreparedStatement preparedStatement = connection.prepareStatement(query + " where MACAddress0=?");
			stmt = preparedStatement;
			preparedStatement.setString(1, macAddress);
			rs = preparedStatement.executeQuery();
			while(rs.next()){
				nic = rs.getString("Description0");
			}
			return nic;

		} catch (Exception e) {
			logger.log(Level.INFO,"Exception occured in fetching NIC name", e);
			return nic;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
	}


	/**
	 * Adds one SoundCard element per machine from its first row, with no wrapper or numbering.
	 * Both the group change and the seeding sit inside the first-row check, so repeated rows for a
	 * machine are skipped entirely.
	 */
	private void getSoundCardInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (failedInfo != null && failedInfo.contains("soundcard")) {
			return;
		}
		else {
			logger.log(Level.INFO,"Sound Card Info processing.....");
			try {
				String query = queries.get("soundcard");
				connection = connector.getConnection();
				PreparedStatement preparedStatement =  getPreparedStatement(query, connection, subList);
				stmt = preparedStatement;
				rs = preparedStatement.executeQuery();
				Long oldMachineID = null;
				String data = "";
				ArrayList<Long> soundCardId = new ArrayList<Long>();
				while (rs.next()) {
					Long currentMachineID = rs.getLong("ResourceID");
					if(!soundCardId.contains(currentMachineID)){
						soundCardId.add(currentMachineID);
						if (oldMachineID == null || oldMachineID.equals(currentMachineID)) {
						} else {
							outputText.put(oldMachineID, data);
							data = "";
						}
						if(data == null || "".equals(data)){
							data = outputText.get(currentMachineID);
							data += "<SoundCard ";
						}
						oldMachineID = currentMachineID;
						String soundCardName = rs.getString("name0");
						data = addCategoryData(data, "SoundCardName",soundCardName);
						String soundCardManufacturer = rs.getString("manufacturer0");
						data = addCategoryData(data, "SoundCardManufacturer",soundCardManufacturer);
						data += "/>";  
					}
				}
				outputText.put(oldMachineID, data);
			}catch(SQLException e){
				failedInfo.add("soundcard");
				logger.log(Level.WARNING, "Problem while SoundCard Info process and adding to failedinfo list",e);
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data ",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * VideoCard wrapper with one VideoCard_N per adapter row; AdapterRAM0 is written unscaled.
	 */
	private void getVideoCardInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (failedInfo != null && failedInfo.contains("videocard")) {
			return;
		}
		else {
			logger.log(Level.INFO,"Video Card Info processing.....");
			try {
				String query = queries.get("videocard");
				connection = connector.getConnection();
				PreparedStatement preparedStatement =  getPreparedStatement(query, connection, subList);
				stmt = preparedStatement;
				rs = preparedStatement.executeQuery();
				Long oldMachineID = null;
				String data = "";
				int count = 0;
				while (rs.next()) {
					Long currentMachineID = rs.getLong("ResourceID");
					if (oldMachineID == null || oldMachineID.equals(currentMachineID)) {
					} else {
						data += "</VideoCard>";
						outputText.put(oldMachineID, data);
						data = "";
						count = 0;
					}
					if(data == null || "".equals(data)){
						data = outputText.get(currentMachineID);
						data += "<VideoCard>";
					}
					count++;
					data += "<VideoCard_"+count;
					oldMachineID = currentMachineID;
					String videoCardName = rs.getString("name0");
					data = addCategoryData(data, "VideoCardName",videoCardName);
					String videoCardChipset = rs.getString("VideoProcessor0");
					data = addCategoryData(data, "VideoCardChipset",videoCardChipset);
					Long videoCardMemory = rs.getLong("AdapterRAM0");
					if(!rs.wasNull()){
						data = addCategoryData(data, "VideoCardMemory",videoCardMemory.toString());
					}
					data += "/>";
				}
				data += "</VideoCard>";
				outputText.put(oldMachineID, data);
			}catch(SQLException e){
				failedInfo.add("videocard");
				logger.log(Level.WARNING, "Problem while VideoCard Info process and adding to failedinfo list",e);
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data ",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
		}		
	}

	/**
	 * SerialPort wrapper with one SerialPort_N per port row.
	 */
	private void getSerialPortInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (failedInfo != null && failedInfo.contains("serialport")) {
			return;
		}
		else {
			logger.log(Level.INFO,"Serial Port Info processing.....");
			try {
				String query = queries.get("serialport");
				connection = connector.getConnection();
				PreparedStatement preparedStatement =  getPreparedStatement(query, connection, subList);
				stmt = preparedStatement;
				rs = preparedStatement.executeQuery();
				Long oldMachineID = null;
				String data = "";
				int count = 0;
				while (rs.next()) {
					Long currentMachineID = rs.getLong("ResourceID");
					if (oldMachineID == null || oldMachineID.equals(currentMachineID)) {
					} else {
						data += "</SerialPort>";
						outputText.put(oldMachineID, data);
						data = "";
						count = 0;
					}
					if(data == null || "".equals(data)){
						data = outputText.get(currentMachineID);
						data += "<SerialPort>";
					}
					count++;
					data += "<SerialPort_"+count;
					oldMachineID = currentMachineID;
					String name = rs.getString("name0");
					data = addCategoryData(data, "Name",name);
					Long baudRate = rs.getLong("MaxBaudRate0");
					if(!rs.wasNull()){
						data = addCategoryData(data, "BaudRate",baudRate.toString());
					}
					String status = rs.getString("status0");
					data = addCategoryData(data, "Status",status);
					data += "/>";
				}
				data += "</SerialPort>";
				outputText.put(oldMachineID, data);
			}catch(SQLException e){
				failedInfo.add("serialport");
				logger.log(Level.WARNING, "Problem while SerialPort Info process and adding to failedinfo list",e);
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data ",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * ParallelPort wrapper with one ParallelPort_N per port row.
	 */
	private void getParallelPortInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (failedInfo != null && failedInfo.contains("parallelport")) {
			return;
		}
		else {
			logger.log(Level.INFO,"Parellel Port Info processing.....");
			try {
				String query = queries.get("parallelport");
				connection = connector.getConnection();
				PreparedStatement preparedStatement =  getPreparedStatement(query, connection, subList);
				stmt = preparedStatement;
				rs = preparedStatement.executeQuery();
				Long oldMachineID = null;
				String data = "";
				int count = 0;
				while (rs.next()) {
					Long currentMachineID = rs.getLong("ResourceID");
					if (oldMachineID == null || oldMachineID.equals(currentMachineID)) {
					} else {
						data += "</ParallelPort>";
						outputText.put(oldMachineID, data);
						data = "";
						count = 0;
					}
					if(data == null || "".equals(data)){
						data = outputText.get(currentMachineID);
						data += "<ParallelPort>";
					}
					count++;
					data += "<ParallelPort_"+count;
					oldMachineID = currentMachineID;
					String name = rs.getString("name0");
					data = addCategoryData(data, "Name",name);
					String status = rs.getString("status0");
					data = addCategoryData(data, "Status",status);
					data += "/>";
				}
				data += "</ParallelPort>";
				outputText.put(oldMachineID, data);
			}catch(SQLException e){
				failedInfo.add("parallelport");
				logger.log(Level.WARNING, "Problem while ParallelPort Info process and adding to failedinfo list",e);
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data ",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * USB wrapper with one USB_N per controller row; the failedInfo key "USB" matches the query
	 * key, including its case.
	 */
	private void getUSBInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (failedInfo != null && failedInfo.contains("USB")) {
			return;
		}
		else {
			logger.log(Level.INFO,"USB Info processing.....");
			try {
				String query = queries.get("USB");
				connection = connector.getConnection();
				PreparedStatement preparedStatement =  getPreparedStatement(query, connection, subList);
				stmt = preparedStatement;
				rs = preparedStatement.executeQuery();
				Long oldMachineID = null;
				String data = "";
				int count = 0;

				while (rs.next()) {
					Long currentMachineID = rs.getLong("ResourceID");
					if (oldMachineID == null || oldMachineID.equals(currentMachineID)) {
					} else {
						data += "</USB>";
						outputText.put(oldMachineID, data);
						data = "";
						count = 0;
					}
					if(data == null || "".equals(data)){
						data = outputText.get(currentMachineID);
						data += "<USB>";
					}
					count++;
					data += "<USB_"+count;
					oldMachineID = currentMachineID;
					String name = rs.getString("name0");
					data = addCategoryData(data, "Name", name);
					String manufacturer = rs.getString("manufacturer0");
					data = addCategoryData(data, "Manufacturer",manufacturer);
					data += "/>";
				}
				data += "</USB>";
				outputText.put(oldMachineID, data);
			}catch(SQLException e){
				failedInfo.add("USB");
				logger.log(Level.WARNING, "Problem while USB Info process and adding to failedinfo list",e);
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data ",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * Printer wrapper with one Printer_N per printer row.
	 */
	private void getPrinterInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (failedInfo != null && failedInfo.contains("printer")) {
			return;
		}
		else {
			logger.log(Level.INFO,"Printer Info processing.....");
			try {
				String query = queries.get("printer");
				connection = connector.getConnection();
				PreparedStatement preparedStatement =  getPreparedStatement(query, connection, subList);
				stmt = preparedStatement;
				rs = preparedStatement.executeQuery();
				Long oldMachineID = null;
				String data = "";
				int count = 0;

				while (rs.next()) {
					Long currentMachineID = rs.getLong("ResourceID");
					if (oldMachineID == null || oldMachineID.equals(currentMachineID)) {
					} else {
						data += "</Printer>";
						outputText.put(oldMachineID, data);
						data = "";
						count = 0;
					}
					if(data == null || "".equals(data)){
						data = outputText.get(currentMachineID);
						data += "<Printer>";
					}
					count++;
					data += "<Printer_"+count;
					oldMachineID = currentMachineID;
					String name = rs.getString("name0");
					data = addCategoryData(data, "Name",name);
					String model = rs.getString("DriverName0");
					data = addCategoryData(data, "Model",model);
					Long defaultPriority = rs.getLong("DefaultPriority0");
					// 1 becomes "True"; any other value, including NULL read as 0, becomes
					// "False".
					if(defaultPriority == 1){
						data = addCategoryData(data, "Default","True");
					}
					else{
						data = addCategoryData(data, "Default","False");
					}
					String portName = rs.getString("PortName0");
					data = addCategoryData(data, "PortName",portName);
					String location = rs.getString("Location0");
					data = addCategoryData(data, "Location",location);
					String serverName = rs.getString("ShareName0");
					data = addCategoryData(data, "ServerName",serverName);

					data += "/>";
				}
				data += "</Printer>";
				outputText.put(oldMachineID, data);
			}catch(SQLException e){
				failedInfo.add("printer");
				logger.log(Level.WARNING, "Problem while Printer Info process and adding to failedinfo list",e);
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data ",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * HotFix wrapper with one HotFix_N per installed update row.
	 */
	private void getHotFixInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (failedInfo != null && failedInfo.contains("hotfix")) {
			return;
		}
		else {
			logger.log(Level.INFO,"HotFix Info processing.....");
			try {
				String query = queries.get("hotfix");
				connection = connector.getConnection();
				PreparedStatement preparedStatement =  getPreparedStatement(query, connection, subList);
				stmt = preparedStatement;
				rs = preparedStatement.executeQuery();
				Long oldMachineID = null;
				String data = "";
				int count = 0;

				while (rs.next()) {
					Long currentMachineID = rs.getLong("ResourceID");
					if (oldMachineID == null || oldMachineID.equals(currentMachineID)) {
					} else {
						data += "</HotFix>";
						outputText.put(oldMachineID, data);
						data = "";
						count = 0;
					}
					if(data == null || "".equals(data)){
						data = outputText.get(currentMachineID);
						data += "<HotFix>";
					}
					count++;
					data += "<HotFix_"+count;
					oldMachineID = currentMachineID;
					String hotFixID = rs.getString("HotFixID0");
					data = addCategoryData(data, "HotFixID",hotFixID);
					String installedBy = rs.getString("InstalledBy0");
					data = addCategoryData(data, "InstalledBy",installedBy);
					String installedOn = rs.getString("InstalledOn0");
					data = addCategoryData(data, "InstalledOn",installedOn);
					String description = rs.getString("Description0");
					data = addCategoryData(data, "Description",description);
					data += "/>";
				}
				data += "</HotFix>";
				outputText.put(oldMachineID, data);
			}catch(SQLException e){
				failedInfo.add("hotfix");
				logger.log(Level.WARNING, "Problem while HotFix Info process and adding to failedinfo list",e);
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data ",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * UsersAccount wrapper with one UsersAccount_N per account row.
	 */
	private void getUserAccountInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (failedInfo != null && failedInfo.contains("useraccount")) {
			return;
		}
		else {
			logger.log(Level.INFO,"User Account Info processing.....");
			try {
				String query = queries.get("useraccount");
				connection = connector.getConnection();
				PreparedStatement preparedStatement =  getPreparedStatement(query, connection, subList);
				stmt = preparedStatement;
				rs = preparedStatement.executeQuery();
				Long oldMachineID = null;
				String data = "";
				int count = 0;

				while (rs.next()) {
					Long currentMachineID = rs.getLong("ResourceID");
					if (oldMachineID == null || oldMachineID.equals(currentMachineID)) {
					} else {
						data += "</UsersAccount>";
						outputText.put(oldMachineID, data);
						data = "";
						count = 0;
					}
					if(data == null || "".equals(data)){
						data = outputText.get(currentMachineID);
						data += "<UsersAccount>";
					}
					count++;
					data += "<UsersAccount_"+count;
					oldMachineID = currentMachineID;
					String name = rs.getString("name0");
					data = addCategoryData(data, "Name",name);
					String domain = rs.getString("domain0");
					data = addCategoryData(data, "Domain",domain);
					String fullName = rs.getString("FullName0");
					data = addCategoryData(data, "FullName",fullName);
					String description = rs.getString("description0");
					data = addCategoryData(data, "Description",description);
					Long localAccount = rs.getLong("LocalAccount0");
					// "True" only for 1; NULL reads as 0 and gives "False".
					if(localAccount == 1){
						data = addCategoryData(data, "LocalAccount","True");
					}
					else{
						data = addCategoryData(data, "LocalAccount","False");
					}
					String status = rs.getString("status0");
					data = addCategoryData(data, "Status",status);
					String SID = rs.getString("SID0");
					data = addCategoryData(data, "SID",SID);
					data += "/>";	
				}
				data += "</UsersAccount>";
				outputText.put(oldMachineID, data);
			}catch(SQLException e){
				failedInfo.add("useraccount");
				logger.log(Level.WARNING, "Problem while UserAccount Info process and adding to failedinfo list",e);
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data ",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * Appends Software_N elements for each machine between the tags set up by getSoftwareInfo.
	 * Names are deduplicated per machine after trimming, so rows named "Tool " and "Tool" yield
	 * one entry, and rows with a null name are skipped. The fallback to the two Add/Remove tables
	 * is decided once per batch: it runs only when the main query returns no rows for any machine
	 * in the batch.
	 */
	private void getInstalledSoftwares(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;ResultSet rs = null;
		if (failedInfo != null && failedInfo.contains("installedsoftware")) {
			return;
		}
		else {
			logger.log(Level.INFO,"Installed Software 32 bit Info processing.....");
			try {
				String query = queries.get("installedsoftware");
				connection = connector.getConnection();
				PreparedStatement preparedStatement =  getPreparedStatement(query, connection, subList);
				stmt = preparedStatement;
				rs = preparedStatement.executeQuery();
				Long oldMachineID = null; String data = "";
				ArrayList<String> softwareList = new ArrayList<String>();
				int count=0;
				// falls back to the Add/Remove Programs tables when the installed software view is empty
				if(rs.next()){
					// A do-while is needed because the rs.next() in the if has already moved to
					// the first row.
					do {
						Long currentMachineID = rs.getLong("ResourceID");
						if (oldMachineID == null || oldMachineID.equals(currentMachineID)) {
						} else {
							outputText.put(oldMachineID, data);
							data = "";
							// Each machine gets its own dedupe list and numbering.
							softwareList.clear();
							count=0;
						}
						if(data == null || "".equals(data)){ 
							data = outputText.get(currentMachineID);
						}
						oldMachineID = currentMachineID;
						String name = rs.getString("ARPDisplayName0");
						// The count advances only for kept rows, so the numbering has no gaps.
						if(softwareList!=null && name!=null && !softwareList.contains(name.trim())){
							count++;
							data += "<Software_"+count;
							data = addCategoryData(data, "Name", name);
							softwareList.add(name.trim());
							String key = rs.getString("ProductID0");
							data = addCategoryData(data, "Key",key);
							String installedDate = rs.getString("InstallDate0");
							data = addCategoryData(data, "InstallDate", installedDate);
							String vendor = rs.getString("publisher0");
							data = addCategoryData(data, "Vendor", vendor);	
							String version = rs.getString("ProductVersion0");
							data = addCategoryData(data, "Version",version);
							data = addCategoryData(data, "Usage", "Not Known");
							data += "/>";
						}
					} while (rs.next());
					if(oldMachineID != null){
						outputText.put(oldMachineID, data);
					}
				}
				else{
					// Both fallbacks run, 32-bit first, so each machine's 64-bit entries are
					// appended after its 32-bit ones.
					getInstalledSoftware32Bit(subList, outputText, critiria);
					getInstalledSoftware64Bit(subList, outputText, critiria);
				}
			}catch(SQLException e){
				failedInfo.add("installedsoftware");
				logger.log(Level.WARNING, "Problem while InstalledSoftware Info process and adding to failedinfo list",e);
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data ",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

	/**
	 * Appends ` category="content"` to outputText after escaping &, ", <, > and ' as XML entities.
	 * & is replaced first, so the ampersands of the other entities are not escaped again. If
	 * category or content is null, the text is returned unchanged, which is how optional
	 * attributes are left out. Example: ("<Mouse", "Name", " A&B ") gives <Mouse Name="A&amp;B".
	 */
	private String addCategoryData(String outputText, String category, String content) throws Exception {
		if ((category != null) && (content != null)) {
			if (content.contains("&")) 
				content = content.replaceAll("&", "&amp;");
			if (content.contains("\""))
				content = content.replaceAll("\"", "&quot;");;
				if (content.contains("<"))
					content = content.replaceAll("<", "&lt;");
				if (content.contains(">"))
					content = content.replaceAll(">", "&gt;");
				if (content.contains("'"))
					content = content.replaceAll("'", "&apos;");
				// The value is trimmed after escaping, so leading and trailing spaces never reach
				// the attribute.
				outputText = outputText + " " + category + "=\"" + content.trim() + "\"";

		}
		return outputText;
	}

	/**
	 * Lists every machine ID in System_Data in the order the database returns them; only the first
	 * column is read. Any failure is logged and rethrown, so startSchedule stops before scanning.
	 */
	private ArrayList<Long> getAllMachineIDs() throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		ArrayList<Long>machineIDs = new ArrayList<Long>();
		try {
			String query = "select MachineID,Name0 from System_Data";
			connection = connector.getConnection();
			PreparedStatement preparedStatement = connection.prepareStatement(query);
			stmt = preparedStatement;
			rs = preparedStatement.executeQuery();
			while(rs.next()){
				machineIDs.add(rs.getLong(1));
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Problem to get all machine name and id's");
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
		return machineIDs;
	}

	/**
	 * Maps the numeric drive type to text: 1 No Root Directory, 2 Removable Disk, 3 Local Disk, 4
	 * Network Drive, 5 Compact Disc, 6 RAM Disk, anything else Unknown. The caller passes a value
	 * from getLong, so the argument is never null.
	 */
	private String getDiskType(Long type) {
		String diskTypeStr="Unknown";
		if(type==1){
			diskTypeStr="No Root Directory";
		}
		else if(type==2){
			diskTypeStr="Removable Disk";
		}
		else if(type==3){
			diskTypeStr="Local Disk";
		}
		else if(type==4){
			diskTypeStr="Network Drive";
		}
		else if(type==5){
			diskTypeStr="Compact Disc";
		}
		else if(type==6){
			diskTypeStr="RAM Disk";
		}
		return diskTypeStr;
	}

	/**
	 * Keeps the number of log files per sccmId down by deleting the single oldest one when five or
	 * more exist, and reports whether it did so. Age is the current time minus the last-modified
	 * time. listFiles returns null when the folder is missing, so initGlobalDirectories must run
	 * first, as it does in main.
	 */
	private static boolean checkAndDoLogDirectoryManagement(String sccmId) {
		File logFolder = new File("..//logs//SCCMLogs");
		File[] listOfLogs = logFolder.listFiles();
		long currTime = System.currentTimeMillis();
		int count=0;
		for (int i = 0; i < listOfLogs.length; i++) {
			if (listOfLogs[i].isFile()){
				if(listOfLogs[i].getName().startsWith("sccmscannerlog_" + sccmId + "_")){
					count++;	
				}				
			}					
		}
		// once five logs exist for this SCCM, the oldest one is deleted
		if(count >= 5) {
			int lastModIndex = -1;
			long maxModTime = 0;
			for (int i = 0; i < listOfLogs.length; i++) {
				// maxModTime of 0 means no matching file has been seen yet, so the first match
				// becomes the oldest so far.
				if (listOfLogs[i].isFile() && listOfLogs[i].getName().startsWith("sccmscannerlog_" + sccmId + "_") && maxModTime==0){
					maxModTime = currTime - listOfLogs[i].lastModified();
					lastModIndex=i;
				} else if(listOfLogs[i].isFile() && listOfLogs[i].getName().startsWith("sccmscannerlog_" + sccmId + "_")) {
					long diff = currTime - listOfLogs[i].lastModified();
					if(diff>maxModTime) {
						maxModTime = diff;
						lastModIndex=i;
					}
				}
			}
			if(lastModIndex!=-1) {
				listOfLogs[lastModIndex].delete();
			}
			return true;
		}
		return false;
	}

	/**
	 * Creates the log, summary and history folders, with their parents, relative to the working
	 * directory; existing folders are left alone.
	 */
	private static void initGlobalDirectories() {
		File logFolder = new File("..//logs//SCCMLogs");
		File summaryFolder = new File("..//conf//SCCMAudit//summary");
		File listFolder = new File("..//conf//SCCMAudit//sccminternal");
		if (!logFolder.exists()) {
			logFolder.mkdirs();
		}
		if (!summaryFolder.exists()) {
			summaryFolder.mkdirs();
		}
		if (!listFolder.exists()) {
			listFolder.mkdirs();
		}
	}

	/**
	 * Must be called before startSchedule, since postXML and updateSummary read auditId.
	 */
	private void setAuditTokenForScan(String auditToken) {
		this.auditId = auditToken;
	}

	/**
	 * Must be set before startSchedule, since postXML writes it into every file.
	 */
	private void setSiteId(String currentSiteId) {
		this.siteId = currentSiteId;
	}


	/**
	 * Sends a GET to postURL with paramList as its query string, and parses the response body as
	 * JSON. Passing a null KeyStore to loadTrustMaterial makes TLS use the JVM's default trust
	 * store. Any failure during the request or the parsing is logged and yields null, and the
	 * client is closed in every case.
	 */
	private static JSONObject sendAPICall(String paramList) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

		SSLContextBuilder builder = new SSLContextBuilder();
		builder.loadTrustMaterial((KeyStore) null, null);
		SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build());
		CloseableHttpClient httpclient = HttpClients.custom().setSSLSocketFactory(sslsf).build();
		HttpGet get = new HttpGet(postURL+"?" + paramList);
		try {
			CloseableHttpResponse response = httpclient.execute(get);
			String json = EntityUtils.toString(response.getEntity());
			return new JSONObject(json);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to communicate with central server.", e);
			return null;
		}
		finally {
			try {
				httpclient.close();
			} catch (IOException e) {
				logger.log(Level.SEVERE, "failed to close httpclient.");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a URL query string: each name and value is URL-encoded in UTF-8, the pairs are joined
	 * with &, and the trailing & is removed. {"a": "x y"} gives a=x+y. The order follows HashMap
	 * iteration, not insertion. An empty map would make the substring call throw.
	 */
	private static String getParamList(HashMap<String, String> params) {

		String paramList = "";
		Set<String> keySet = params.keySet();
		Iterator<String> keySetIter = keySet.iterator();
		while (keySetIter.hasNext()) {

			String paramName = keySetIter.next();
			String paramValue = params.get(paramName);
			try {
				paramList = paramList + URLEncoder.encode(paramName, "UTF-8") + "=" + URLEncoder.encode(paramValue, "UTF-8") + "&";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Removes the trailing & added after the last pair.
		paramList = paramList.substring(0, paramList.length() - 1);
		logger.log(Level.INFO, paramList);
		return paramList;
	}

	/**
	 * Asks the central server for the scanner's details with action get_details and key otp;
	 * returns the parsed reply, or null on failure.
	 */
	private static JSONObject fetchSCCMdetailsFromProduct(String otp) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("probe", "SCCMConnector");
		params.put("action", "get_details");
		params.put("key", otp);
		return sendAPICall(getParamList(params));
	}

	/**
	 * Entry point; args[0] is otp, args[1] the audit token and args[2] the server URL. It reads
	 * the scan details saved under the audit token, sets up folders and logging, then builds the
	 * scanner and runs one full scan. All exceptions, including too few arguments, end in the two
	 * catch blocks, so the method returns normally even when the scan fails.
	 */
	public static void main(String[] args) {
		try{			
			// Must be set before any call to sendAPICall, which reads the static field.
			postURL = args[2];
			String otp = args[0];
			// Reads and deletes the JSON file named after the audit token. If the file is missing
			// or unreadable, the result is an empty object and the next line throws, ending the
			// run before logging is set up.
			JSONObject details = getSCCMData(args[1]);
			String sccmId = details.get("sccmid").toString();
			// Must come before initLogger, because its pruning lists the log folder and needs that
			// folder to exist.
			initGlobalDirectories();
			initLogger(sccmId);
			logger.log(Level.INFO, "SCCM Scheduler Started and will report to "+args[2]);
			String auditToken = args[1];
			String currentSiteId = details.getString("siteid");
			logger.log(Level.INFO, "SCCM Scheduler Started");
			// Copy of the details with the password masked, used only for the log line below.
			JSONObject loggedDetails = new JSONObject(details.toString());
			if (loggedDetails.has("password")) {
				loggedDetails.put("password", "****");
			}
			logger.log(Level.INFO, "SCCM Get Data: "+loggedDetails.toString());
			// The array is ordered domain, port, dbName, hostName, userName, password, and the
			// constructor passes it to DBConnector as is.
			String[] sccmArgs = getDetailsAsArray(details);
			SCCMScanner scanner = new SCCMScanner(sccmArgs);
			scanner.setAuditTokenForScan(auditToken);
			scanner.setSiteId(currentSiteId);
			scanner.startSchedule(sccmId);
			// Closing the handlers flushes and releases the log file.
			for(Handler h: logger.getHandlers()){
				h.close();
			}
			logger.log(Level.INFO,"SCCM Scheduler Completed.\n");
		} catch (IOException e){
			logger.log(Level.WARNING, "Issue occured during File Creation as IOException is thrown.",e);
		} catch (Exception e){
			logger.log(Level.WARNING,	"Problem in sccm scanner.",e);
		}
	}

	/**
	 * Reads the six connection fields from the details, turning a domain of "-" into an empty
	 * string. A missing field makes getString throw a JSONException, which main catches.
	 */
	private static String[] getDetailsAsArray(JSONObject details) {
		String domain = details.getString("domain");
		if(domain.equals("-")) domain = "";
		String port = details.getString("port");
		String dbName = details.getString("dbname");
		String hostName = details.getString("hostname");
		String userName = details.getString("username");
		String password = details.getString("password");
		String args[] = {domain, port, dbName, hostName, userName, password};
		return args;
	}

	/**
	 * Reads ./Attachments/SCCM/SCCMGet/<auditId>.json line by line and parses it. The file is
	 * deleted in finally whether or not parsing succeeded, so the details can be read only once.
	 * Any failure is printed and an empty JSONObject is returned.
	 */
	private static JSONObject getSCCMData(String auditId) {
		String data = "";
		File myObj = null;
		Scanner myReader = null;
		JSONObject resJson = new JSONObject();
		String filePath = new StringBuffer().append(".").append(File.separator).append("Attachments").append(File.separator).append("SCCM").append(File.separator).append("SCCMGet").append(File.separator).toString();
		String fileName = auditId + ".json";
		try {
			myObj = new File(filePath, fileName);
			if (!myObj.exists()) throw new Exception("Unable to read SCCMGet file");
			myReader = new Scanner(myObj);
			while (myReader.hasNextLine()) {
				data += myReader.nextLine();
			}
			logger.log(Level.INFO, "Successfully read SCCMGet data");
			resJson = new JSONObject(data);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(myReader!=null) myReader.close();
			if(myObj!=null) {
				if (myObj.delete()) {
					logger.log(Level.INFO, "Successfully removed SCCM get");

				} else {
					logger.log(Level.INFO, "Failed to remove SCCM get");
				}
			}
		}
		return resJson;
	}

	/**
	 * Writes res to ./Attachments/SCCM/SCCMUpdate/<auditId>.json and returns true if the write
	 * succeeded. The directory is created when needed. Any failure, including an existing file, is
	 * logged and yields false.
	 */
	private Boolean setSCCMUpdate(String auditId, String res) {
		Boolean retVal = false;
		try {
			logger.log(Level.INFO, "Going to set SCCM update...");
			String filePath = new StringBuffer().append(".").append(File.separator).append("Attachments").append(File.separator).append("SCCM").append(File.separator).append("SCCMUpdate").append(File.separator).toString();
			String fileName = auditId + ".json";
			File myObj = new File(filePath, fileName);
			FileWriter fileWrite = null;
			File sccmDir = new File(filePath);
			if (!sccmDir.isDirectory()) {
				if (sccmDir.mkdirs()) {
					logger.log(Level.INFO, "SCCMUpdate directory created successfully");
				} else {
					logger.log(Level.INFO, "SCCMUpdate directory not created");
					throw new Exception("Unable to create SCCMUpdate directory");
				}
			} else {
				logger.log(Level.INFO, "SCCMUpdate directory already exists");
			}

			// createNewFile returns false when the file already exists; the method then throws,
			// returns false and leaves the old file untouched.
			if (myObj.createNewFile()) {
				logger.log(Level.INFO, "SCCMUpdate file created successfully");
			} else {
				logger.log(Level.INFO, "SCCMUpdate file not created");
				throw new Exception("Unable to create SCCMUpdate file");
			}

			if (myObj.exists()) {
				try {
					fileWrite = new FileWriter(myObj);
					fileWrite.write(res);
					retVal = true;
					logger.log(Level.INFO, "SCCM update successfully set");
				} catch (Exception e) {
					logger.log(Level.INFO, "Unable to set update data");
					e.printStackTrace();
				} finally {
					if (fileWrite != null) fileWrite.close();
				}
			} else {
				logger.log(Level.INFO, "File is not present to set SCCM update");
			}
		} catch (Exception e1) {
			logger.log(Level.INFO, "Excepton occured while setting SCCM update");
			e1.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Renders the map as {name:value,...} with no quoting or escaping, in HashMap order, so values
	 * such as JSON text are inserted as they are. A single entry a=1 gives {a:1}, and an empty map
	 * would give just "}".
	 */
	private static String getMapToString(HashMap<String, String> params) {
		String paramList = "{";
		Set<String> keySet = params.keySet();
		Iterator<String> keySetIter = keySet.iterator();
		while (keySetIter.hasNext()) {
			String paramName = keySetIter.next();
			String paramValue = params.get(paramName);
			try {
				paramList = paramList + paramName + ":" + paramValue + ",";
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		paramList = paramList.substring(0, paramList.length() - 1);
		paramList += "}";
		logger.log(Level.INFO, paramList);
		return paramList;
	}
	
	/**
	 * Fallback reader for the 32-bit Add/Remove table. It writes one Software_N per distinct
	 * trimmed display name, numbered from 1 for each machine and keyed by MachineID. Key is always
	 * written empty, and InstallDate only when it is non-blank. getSoftwareInfo must already have
	 * opened the InstalledProgramsList for each machine.
	 */
	private void getInstalledSoftware32Bit(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;ResultSet rs = null;
		if (failedInfo != null && failedInfo.contains("InstalledSoftware32Bit")) {
			return;
		}
		else {
			logger.log(Level.INFO,"Installed Software 32 bit Info processing.....");
			try {
				String query = queries.get("installedsoftware32bit");
				connection = connector.getConnection();
				PreparedStatement preparedStatement =  getPreparedStatement(query, connection, subList);
				stmt = preparedStatement;
				rs = preparedStatement.executeQuery();
				Long oldMachineID = null; String data = "";
				ArrayList<String> softwareList = new ArrayList<String>();
				int count=0;
				while (rs.next()) {
					// Rows are ordered by MachineID, the first column, so group changes work as
					// they do in the view-based readers.
					Long currentMachineID = rs.getLong("MachineID");
					if (oldMachineID == null || oldMachineID.equals(currentMachineID)) {
						} else {
							outputText.put(oldMachineID, data);
							data = "";
							softwareList.clear();
							count=0;
						}
						if(data == null || "".equals(data)){ 
							data = outputText.get(currentMachineID);
						}
						oldMachineID = currentMachineID;
						String name = rs.getString("DisplayName00");
						if(softwareList!=null && name!=null && !softwareList.contains(name.trim())){
							count++;
							data += "<Software_"+count;
							data = addCategoryData(data, "Name", name);
							softwareList.add(name.trim());
							data = addCategoryData(data, "Key","");
							String installedDate = rs.getString("InstallDate00");
							if(installedDate!=null && !"".equals(installedDate.trim())) {
								data = addCategoryData(data, "InstallDate", installedDate);
							}
							String vendor = rs.getString("Publisher00");
							data = addCategoryData(data, "Vendor", vendor);	
							String version = rs.getString("Version00");
							data = addCategoryData(data, "Version",version);
							data = addCategoryData(data, "Usage", "Not Known");
							data += "/>";
						}
					}
					// Stores the last machine; with no rows nothing is stored, because
					// oldMachineID stays null.
					if(oldMachineID != null){
						outputText.put(oldMachineID, data);
					}
			}catch(SQLException e){
				failedInfo.add("InstalledSoftware32Bit");
				logger.log(Level.WARNING, "Problem while InstalledSoftware32Bit Info process and adding to failedinfo list",e);
			}catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data ",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}
	
	/**
	 * Same as getInstalledSoftware32Bit but for the 64-bit table, except that numbering starts at
	 * Software_501 for each machine.
	 */
	private void getInstalledSoftware64Bit(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;ResultSet rs = null;
		if (failedInfo != null && failedInfo.contains("InstalledSoftware64Bit")) {
			return;
		}
		else {
			logger.log(Level.INFO,"Installed Software 64 bit Info processing.....");
			try {
				String query = queries.get("installedsoftware64bit");
				connection = connector.getConnection();
				PreparedStatement preparedStatement =  getPreparedStatement(query, connection, subList);
				stmt = preparedStatement;
				rs = preparedStatement.executeQuery();
				Long oldMachineID = null; String data = "";
				ArrayList<String> softwareList = new ArrayList<String>();
				// Starting at 500 makes the first entry Software_501. The 32-bit pass for the same
				// machine numbers from Software_1, so the two ranges stay apart while that pass
				// has fewer than 501 entries.
				int count=500;
					while (rs.next()) {
						Long currentMachineID = rs.getLong("MachineID");
						if (oldMachineID == null || oldMachineID.equals(currentMachineID)) {
						} else {
							outputText.put(oldMachineID, data);
							data = "";
							softwareList.clear();
							// Reset to 500 for each new machine.
							count=500;
						}
						if(data == null || "".equals(data)){ 
							data = outputText.get(currentMachineID);
						}
						oldMachineID = currentMachineID;
						String name = rs.getString("DisplayName00");
						if(softwareList!=null && name!=null && !softwareList.contains(name.trim())){ 
							count++;
							data += "<Software_"+count;
							data = addCategoryData(data, "Name", name);
							softwareList.add(name.trim());
							data = addCategoryData(data, "Key","");
							String installedDate = rs.getString("InstallDate00");
							if(installedDate!=null && !"".equals(installedDate.trim())) {
								data = addCategoryData(data, "InstallDate", installedDate);
							}
							String vendor = rs.getString("Publisher00");
							data = addCategoryData(data, "Vendor", vendor);	
							String version = rs.getString("Version00");
							data = addCategoryData(data, "Version",version);
							data = addCategoryData(data, "Usage", "Not Known");
							data += "/>";
						}
					}
					if(oldMachineID != null){
						outputText.put(oldMachineID, data);
					}
			}catch(SQLException e){
				failedInfo.add("InstalledSoftware64Bit");
				logger.log(Level.WARNING, "Problem while InstalledSoftware64Bit Info process and adding to failedinfo list",e);
			}catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data ",e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	}

}
