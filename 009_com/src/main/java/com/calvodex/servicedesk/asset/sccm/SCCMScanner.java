/*
 * Reads inventory rows for every machine listed in System_Data through DBConnector, turns each
 * machine's rows into one XML document under ../scannedxmls, and posts a JSON run summary to the
 * URL given as args[9]. main prepares directories and file logging, then startSchedule loads the
 * query maps, splits the machine IDs into batches and runs startSCCMScan on each batch. Within a
 * batch, every collector appends to one shared map from machine ID to XML text, so the order in
 * which they are called fixes the element order. successList, failedList and computerName grow
 * across batches and feed updateSummary, which compares them with a per-sccmId history file.
 */
package com.calvodex.servicedesk.asset.sccm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one run: its lists and counters start empty and only grow as batches are
 * processed, and they end up in the summary.
 */
public class SCCMScanner {

	/**
	 * Static so that main and the static helpers initLogger and checkAndDoLogDirectoryManagement
	 * share it; initLogger replaces its handlers with a single file handler.
	 */
	private static Logger logger = Logger.getLogger(SCCMScanner.class.getName());
	/**
	 * Set once by the constructor; every query method gets its JDBC connection through it, and
	 * startSchedule closes that connection when all batches end.
	 */
	DBConnector connector = null;
	/**
	 * Batch size, meaning how many machine IDs go into one IN list. With 25 IDs, startSchedule
	 * runs batches of 10, 10 and 5.
	 */
	int maxSystemPerScan = 10;
	/**
	 * Maps a category key to a SELECT that ends in 'ResourceID in '. It is null until
	 * loadSQLViewQueries runs, and each collector appends a batch's '(id, id)' list to its entry.
	 */
	HashMap<String, String> queries = null;
	/**
	 * Holds the NIC description lookup, which must be loaded before getNetworkInfo because that
	 * method reads it for every network row.
	 */
	HashMap<String, String> secondaryQueries = null;
	/**
	 * Run totals: totalMachineCount is set once from the ID list, while the success and failure
	 * counts grow in postXML for each XML file written or failed.
	 */
	Long totalMachineCount = 0L;
	Long totalSuccessCount = 0L;
	Long totalFailedCount = 0L;
	/**
	 * Wall-clock bounds of the run in epoch millis: initLogger sets startTime, startSchedule sets
	 * endTime after the last batch, and updateSummary formats both.
	 */
	static Long startTime = 0L;
	static Long endTime = 0L;
	static String postUrl = "";
	/**
	 * Written into every XML file's ScanAgentInfo element; auditId also goes into the summary
	 * request. main sets both through the setters before startSchedule.
	 */
	String auditId = "";
	String siteId = "";
	/**
	 * Summary target set by main from args[9]; updateSummary picks the HTTPS branch when this text
	 * contains 'https'.
	 */
	static String postURL = "";
	/**
	 * IDs whose XML file postXML wrote or failed to write, gathered over all batches;
	 * findOutScanUpdates treats the two lists together as the machines seen in this run.
	 */
	ArrayList<Long> failedList = new ArrayList<Long>();
	ArrayList<Long> successList = new ArrayList<Long>();
	/**
	 * Filled only by findOutScanUpdates: historyList gets the IDs read from the history file,
	 * addedNew the current IDs absent from it, and deletedNew the historic IDs absent now.
	 */
	ArrayList<Long> historyList = new ArrayList<Long>();
	ArrayList<Long> addedNew = new ArrayList<Long>();
	ArrayList<Long> deletedNew = new ArrayList<Long>();
	/**
	 * Category keys whose query threw SQLException. A collector that finds its key here returns at
	 * once, so a failing category is skipped for every later batch.
	 */
	ArrayList<String> failedInfo = new ArrayList<String>();
	/**
	 * Maps a machine ID to 'Name0.Domain0'. getComputerInfo fills it, and for machines not seen in
	 * this run, names read from the history file fill it too.
	 */
	Map<Long, String> computerName = new HashMap<Long, String>();

	TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certs, String authType) {
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certs, String authType) {
		}
	} };

	/**
	 * Builds the DBConnector from the raw command-line array. An SQLException or other failure is
	 * logged and rethrown, so main reports it and no scan starts.
	 */
	SCCMScanner(String[] args) throws Exception {
		try {
			this.connector = new DBConnector(args);
			logger.log(Level.INFO, "DataBase connection successfully created");
		} catch (SQLException e) {
			logger.log(Level.WARNING, "Problem while creating connection to Database");
			logger.log(Level.WARNING, "DBServerName,DBName,DBDomainName,DBUserName,DBPassword Should not be null");
			logger.log(Level.WARNING, "Wrong or invalid SCCM credentials recieved.");
			throw e;
		} catch (ClassCastException e) {
			this.maxSystemPerScan = 10;
		} catch (Exception e) {
			logger.log(Level.WARNING, "DBServerName,DBName,DBDomainName,DBUserName,DBPassword Should not be null");
			logger.log(Level.WARNING, "SCCMConncetor : Problem in Database connector. Unknown error has occured.");
			throw e;
		}

	}

	@SuppressWarnings("deprecation")
	private static void initLogger(String sccmId){
		// startTime is set here, so the summary's start time covers logger setup as well as the
		// scan.
		startTime = System.currentTimeMillis();
		try {
			DateFormat formatter1 = new SimpleDateFormat("dd_MMM_yyyy_HH_mm_ss");
			String startlog = formatter1.format(startTime);
			// mkdir makes only the last folder of the path; main has already called
			// initGlobalDirectories, which creates the full path with its parents.
			File f = new File("..//logs//SCCMLogs//");
			if(!f.exists()){
				if(f.mkdir()){
					logger.log(Level.INFO, "Logs directory created successfully");
				}else {
					logger.log(Level.INFO, "Logs directory not created");
				}
			}
			FileHandler fh = null;
			String fileName = "..//logs//SCCMLogs//" +
							  "sccmscannerlog_" + sccmId + "_" 
							  + startlog + ".log";
			boolean isDirectoryCleaned = checkAndDoLogDirectoryManagement(sccmId);
			// Resetting the LogManager removes the handlers of all loggers, including the root
			// console handler. Because parent handlers are also turned off below, the file handler
			// becomes the only output.
			LogManager.getLogManager().reset();
			// The true argument opens the file in append mode, so a rerun that starts within the
			// same second adds to the existing file instead of truncating it.
			fh = new FileHandler(fileName, true);
			logger.addHandler(fh);
			logger.setUseParentHandlers(false);
			logger.setLevel(Level.ALL);
			SimpleFormatter formatter = new SimpleFormatter();
			fh.setFormatter(formatter);
			if(isDirectoryCleaned) {
				logger.log(Level.INFO,"log directory is cleaned for the SCCM "+sccmId);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Fills the queries map with one SELECT per inventory category. Every query selects ResourceID
	 * first because the collectors group rows by it, and each query ends so that appending
	 * '(16777220, 16777221)' completes a valid IN clause.
	 */
	private HashMap<String, String> loadSQLViewQueries() {
		this.queries = new HashMap<String, String>();
		String computerinfo = "select ResourceID,Manufacturer0,PrimaryOwnerName0,TotalPhysicalMemory0,NumberOfProcessors0,Domain0,DomainRole0,Name0,Model0,UserName0 from v_GS_Computer_System where ResourceID in ";
		String bios = "select ResourceID,ReleaseDate0,SerialNumber0,SMBIOSBIOSVersion0,Version0,Manufacturer0,Name0 from v_GS_PC_BIOS where ResourceID in ";
		// Only adapter rows with both DNS fields set are returned, so the networkadapter
		// attributes come from the first such row for each machine.
		String networkadapter = "select ResourceID,DNSDomain0, DNSHostName0 from v_GS_NETWORK_ADAPTER_CONFIGURATION where DNSDomain0 IS NOT NULL AND DNSHostName0 IS NOT NULL AND ResourceID in ";

		String physicalmemoryarray = "select ResourceID,MemoryDevices0 from v_GS_PHYSICAL_MEMORY_ARRAY where ResourceID in ";
		String systemenclosure = "select ResourceID, ChassisTypes0 from v_GS_SYSTEM_ENCLOSURE where ResourceID in ";
		String os = "select ResourceID,Caption0,version0,BuildNumber0,ServicePackMajorVersion0,ServicePackMinorVersion0,SerialNumber0,TotalVirtualMemorySize0,TotalVisibleMemorySize0,FreePhysicalMemory0,OSarchitecture0,FreeVirtualMemory0 from v_GS_OPERATING_SYSTEM where ResourceID in ";
		String processor = "select ResourceID,name0,manufacturer0,MaxClockSpeed0,NumberOfcores0,stepping0,uniqueID0,Family0 from v_GS_PROCESSOR where ResourceID in ";
		String physicalmemory = "select ResourceID,tag0,capacity0,DeviceLocator0,MemoryType0,TypeDetail0,speed0,BankLabel0 from v_GS_PHYSICAL_MEMORY where ResourceID in ";
		String harddisk = "select ResourceID,caption0,model0,size0,description0,manufacturer0,TotalCylinders0,BytesPerSector0,SectorsPerTrack0 from v_GS_DISK where ResourceID in ";
		String logicaldisk = "select ResourceID,name0,description0,DriveType0,Size0,FreeSpace0,VolumeSerialNumber0,FileSystem0 from v_GS_LOGICAL_DISK where ResourceID in ";
		String keyboard = "select ResourceID,caption0 from v_GS_KEYBOARD_DEVICE where ResourceID in ";
		String mouse = "select ResourceID,name0,NumberOfButtons0,manufacturer0 from v_GS_POINTING_DEVICE where ResourceID in ";
		String monitor = "select ResourceID,name0,DisplayType0,MonitorType0,MonitorManufacturer0,ScreenHeight0,PixelsPerXLogicalInch0,PixelsPerYLogicalInch0,ScreenWidth0 from v_GS_DESKTOP_MONITOR where ResourceID in ";
		// IPEnabled0=1 limits the Network section to IP-enabled adapters, although the same view
		// is also read by the networkadapter query for DNS names.
		String network = "select ResourceID,caption0,Index0,macaddress0,dnsdomain0,dnshostname0,DHCPEnabled0,DHCPLeaseObtained0,Ipaddress0,DHCPServer0,DHCPLeaseexpires0,DefaultIPGateway0,IPSubnet0,DNSServerSearchOrder0 from v_GS_NETWORK_ADAPTER_CONFIGURATION where IPEnabled0=1 and ResourceID in ";
		String soundcard = "select ResourceID,name0,manufacturer0 from v_GS_SOUND_DEVICE where ResourceID in ";
		String videocard = "select ResourceID,name0,VideoProcessor0,AdapterRAM0 from v_GS_VIDEO_CONTROLLER where ResourceID in ";
		String serialport = "select ResourceID,name0,MaxBaudRate0,status0 from v_GS_SERIAL_PORT where ResourceID in ";
		String parallelport = "select ResourceID,name0,status0 from v_GS_PARALLEL_PORT where ResourceID in ";
		String USB = "select ResourceID,name0,manufacturer0 from v_GS_USB_CONTROLLER where ResourceID in ";
		String printer = "select ResourceID,name0,DriverName0,DefaultPriority0,PortName0,Location0,ShareName0 from v_GS_PRINTER_DEVICE where ResourceID in ";
		String hotfix = "select ResourceID,HotFixID0,InstalledBy0,installedOn0,Description0 from v_GS_QUICK_FIX_ENGINEERING where ResourceID in ";
		String useraccount = "select ResourceID,name0,domain0,description0,FullName0,LocalAccount0,SID0,status0 from v_GS_USER_ACCOUNT where ResourceID in ";
		String installedsoftware = "select ResourceID,ARPDisplayName0,ProductID0,publisher0,InstallDate0,ProductVersion0 from v_GS_INSTALLED_SOFTWARE where ResourceID in ";
		this.queries.put("computerinfo",computerinfo);
		this.queries.put("bios", bios);
		this.queries.put("networkadapter", networkadapter);
		this.queries.put("physicalmemoryarray", physicalmemoryarray);
		this.queries.put("systemenclosure", systemenclosure);
		this.queries.put("os", os);
		this.queries.put("processor", processor);
		this.queries.put("physicalmemory", physicalmemory);
		this.queries.put("harddisk", harddisk);
		this.queries.put("logicaldisk", logicaldisk);
		this.queries.put("keyboard", keyboard);
		this.queries.put("mouse", mouse);
		this.queries.put("monitor", monitor);
		this.queries.put("network", network);
		this.queries.put("soundcard", soundcard);
		this.queries.put("videocard", videocard);
		this.queries.put("serialport", serialport);
		this.queries.put("parallelport", parallelport);
		this.queries.put("USB", USB);
		this.queries.put("printer", printer);
		this.queries.put("hotfix", hotfix);
		this.queries.put("useraccount", useraccount);
		this.queries.put("installedsoftware", installedsoftware);
		return queries;
	}

	/**
	 * The nic query has no filter of its own; getNICNameByMacAddress adds a parameterized
	 * MACAddress0 condition for each lookup.
	 */
	private HashMap<String, String> loadSQLSecondaryDataQueries() {
		this.secondaryQueries = new HashMap<String, String>();
		String nic = "select AdapterType0, Description0 from v_GS_NETWORK_ADAPTER";
		this.secondaryQueries.put("nic",nic);
		return secondaryQueries;
	}
	
	/**
	 * Runs the whole scan: it loads both query maps, fetches every machine ID, scans the IDs in
	 * batches of maxSystemPerScan and, only if all of that returns normally, posts the summary. A
	 * batch that throws is logged and the next batch still runs. A failure while fetching IDs
	 * propagates after the finally block has closed the connection.
	 */
	private void startSchedule(String sccmId) throws Exception {
		try {
			loadSQLViewQueries();
			loadSQLSecondaryDataQueries();
			ArrayList<Long> machineIDs = getAllMachineIDs();
			int totalCount = machineIDs.size();
			logger.log(Level.INFO, "Total machine scan count : "+totalCount);
			totalMachineCount =  Long.valueOf(totalCount);
			// Ceiling division: 25 IDs with a batch size of 10 gives 2, plus 1 for the remainder,
			// so 3 batches. With no IDs the loop never runs, and the summary still reports zero.
			int count = totalCount / this.maxSystemPerScan;
			if (totalCount % this.maxSystemPerScan != 0) {
				count++;
			}
			logger.log(Level.INFO, "Total iteration scan :"+count);
			ArrayList<Long> subList = null;
			for (int i = 0; i < count; i++) {
				int startIndex = i * this.maxSystemPerScan;
				// The last batch is clipped to totalCount, so with 25 IDs the third batch covers
				// indices 20 to 24.
				int endIndex = (i + 1) * this.maxSystemPerScan;

				if (endIndex > totalCount) {
					endIndex = totalCount;
				}

				// subList returns a view of machineIDs; copying it gives each batch its own list.
				subList = new ArrayList<Long>(machineIDs.subList(startIndex, endIndex));
				logger.log(Level.INFO, "MachineIDs going to scan is "+subList);
				if (subList != null) {
					// "[1, 2]" becomes "(1, 2)" for the SQL IN clause
					String criteria = subList.toString();
					criteria = criteria.replaceAll("\\" + "[", "(");
					criteria = criteria.replaceAll("\\" + "]", ")");
					try {
						startSCCMScan(subList, criteria, sccmId);
					} catch(Exception e) {
						logger.log(Level.SEVERE, "Problem while getting data ", e);
					}
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Runs whether or not scanning failed. updateSummary afterwards needs no database,
			// only the in-memory lists and the history file.
			this.connector.closeConnection();
		}
		// Not reached when an exception escapes above, so no summary is posted in that case.
		endTime = System.currentTimeMillis();
		updateSummary(sccmId); 
	}


	/**
	 * Scans one batch. A fresh outputText map collects XML per machine ID: hardware first, then
	 * software, then postXML writes one file per ID. The hardware pass must come first because it
	 * creates each machine's entry and closes Hardware_Info before the software tags are appended.
	 * windowsProductId carries OS serial numbers from getOSInfo to getSoftwareInfo.
	 */
	private void startSCCMScan(ArrayList<Long> subList, String criteria, String sccmId)
			throws Exception {
		Map<Long, String> outputText = new HashMap<Long, String>();
		Map<Long, String> windowsProductId = new HashMap<Long, String>();
		Map<Long,String> serviceTag = new HashMap<Long,String>();
		logger.log(Level.INFO, "Hardware Scan Started...");
		getHardwareInfo(subList, outputText, criteria, windowsProductId,serviceTag);
		logger.log(Level.INFO, "Hardware Scan Ended...");
		logger.log(Level.INFO, "Software Scan Started...");
		getSoftwareInfo(subList, outputText, criteria, windowsProductId);
		logger.log(Level.INFO, "Software Scan Ended...");
		try {
			/**
			 * write the scanned xml files
			 */
			logger.log(Level.INFO, "Data sending process for the machines : "+this.computerName);
			// A failure here is logged and swallowed, so startSchedule goes on with the next
			// batch; write failures for single machines are already caught inside postXML.
			postXML(outputText,serviceTag,sccmId);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Problem while posting data ", e);
			e.printStackTrace();
		}
	}

	/**
	 * Builds the run summary as JSON and sends it as form field auditUpdate, together with probe,
	 * sccmid and audittoken, in a POST to postURL. It calls findOutScanUpdates first, because that
	 * fills addedNew and deletedNew and adds the names of vanished machines to computerName, which
	 * the lists below look up. Errors are logged and never thrown, so main still closes its
	 * handlers.
	 */
	private void updateSummary(String sccmId) {
		try {
			boolean isFirstScan = findOutScanUpdates(sccmId);
			DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			String startTimeStr = formatter.format(startTime);
			String endTimeStr = formatter.format(endTime);
			JSONObject jsonObjSummary = new JSONObject();
			jsonObjSummary.put("SCCM_ID", sccmId);
			jsonObjSummary.put("totalScanned", this.totalMachineCount);
			jsonObjSummary.put("totalSuccess", this.totalSuccessCount);
			jsonObjSummary.put("totalFailed", this.totalFailedCount);
			jsonObjSummary.put("startTime", startTimeStr);
			jsonObjSummary.put("endTime", endTimeStr);
			jsonObjSummary.put("newlyAdded", this.addedNew.size());
			jsonObjSummary.put("totalDeleted", this.deletedNew.size());
			// findOutScanUpdates returns true when a history file already existed, so this flag is
			// false on the first run for an sccmId.
			jsonObjSummary.put("wasHistoryPresent", isFirstScan);
			ArrayList<String> failedSystems = new ArrayList<String>();
			ArrayList<String> successSystems = new ArrayList<String>();
			ArrayList<String> deletedSystems = new ArrayList<String>();
			String successComp = "";
			String failedComp = "";
			String deletedComp = "";
			
			// Names are joined without brackets or spaces, so [PC01.corp, PC02.corp] becomes
			// PC01.corp,PC02.corp. Spaces inside a name are removed too, and an ID with no known
			// name adds null. Each list key is added to the JSON only when its list is non-empty.
			if (!this.addedNew.isEmpty()) {
				for (long key : addedNew) {
					successSystems.add(this.computerName.get(key));
				}
				successComp = successSystems.toString();
				successComp = successComp.replace("[", "");
				successComp = successComp.replace("]", "");
				successComp = successComp.replace(" ", "");
				jsonObjSummary.put("newlyAddedList", successComp);
			}
			
			if (!this.deletedNew.isEmpty()) {
				for (long key : deletedNew) {
					deletedSystems.add(this.computerName.get(key));
				}
				deletedComp = deletedSystems.toString();
				deletedComp = deletedComp.replace("[", "");
				deletedComp = deletedComp.replace("]", "");
				deletedComp = deletedComp.replace(" ", "");
				jsonObjSummary.put("deletedList", deletedComp);
			}
			
			if (!this.failedList.isEmpty()) {
				for (long key : failedList) {
					failedSystems.add(this.computerName.get(key));
				}
				failedComp = failedSystems.toString();
				failedComp = failedComp.replace("[", "");
				failedComp = failedComp.replace("]", "");
				failedComp = failedComp.replace(" ", "");
				jsonObjSummary.put("failedList", failedComp);
			}
			URL postSummaryURL = new URL(postURL);
			logger.log(Level.WARNING, "posting to URL: ",postURL);
			// The scheme test is a substring search, so any URL containing 'https' takes the
			// HttpsURLConnection branch; both branches send the same body.
			if(postURL.indexOf("https") < 0) {
				HttpURLConnection con = (HttpURLConnection)postSummaryURL.openConnection();
				String params = "probe=SCCMConnector&sccmid="+sccmId+"&audittoken="+auditId+"&auditUpdate="+jsonObjSummary.toString();
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// The fixed length counts bytes in the platform default charset, which is also the
				// charset PrintWriter uses to write params, so the two agree. Changing either
				// encoding alone would make the declared length wrong.
				con.setFixedLengthStreamingMode(params.getBytes().length);
				PrintWriter out = new PrintWriter(con.getOutputStream());
				out.print(params);
				out.close();
			} else {
				HttpsURLConnection con = (HttpsURLConnection)postSummaryURL.openConnection();
				String params = "probe=SCCMConnector&sccmid="+sccmId+"&audittoken="+auditId+"&auditUpdate="+jsonObjSummary.toString();
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				con.setFixedLengthStreamingMode(params.getBytes().length);
				PrintWriter out = new PrintWriter(con.getOutputStream());
				out.print(params);
				out.close();
			}
		} catch (IOException e) {
			logger.log(Level.WARNING, "Problem in creating final summary",e);
			e.printStackTrace();
		} catch (JSONException e) {
			logger.log(Level.WARNING, "Problem in creating summary via JSON",e);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Error occured in posting summary",e);
		}
	}

	/**
	 * Compares the IDs seen in this run (successList plus failedList) with
	 * SCCM_<sccmId>_history.txt, a JSON object from ID text to machine name, and then overwrites
	 * that file with the current IDs. Example: history {1,2,3} with success {2,3} and failed {4}
	 * gives addedNew [4] and deletedNew [1], and the file then holds 2, 3 and 4. On the first run
	 * nothing is compared, so no added or deleted machines are reported, and the method returns
	 * false.
	 */
	private boolean findOutScanUpdates(String sccmId) throws IOException {
		File historyFile = new File("..//conf//SCCMAudit//sccminternal//SCCM_"+sccmId+"_history"+".txt");
		if (!historyFile.exists()) {
			historyFile.createNewFile();
			FileWriter writer = new FileWriter(historyFile);
			JSONObject histObj = new JSONObject();
			int i = 0;
			// successList.get(i) is the element the loop is currently at, so each ID text is
			// paired with that machine's own name.
			for (long key : this.successList) {
				histObj.put(successList.get(i).toString(), this.computerName.get(key));
				i++;
			}
			i = 0;
			for (long key : this.failedList) {
				histObj.put(failedList.get(i).toString(), this.computerName.get(key));
				i++;
			}
			writer.write(histObj.toString());
			writer.flush();
			writer.close();
			return false;
		} else {
			String historyContent = readFileAsString("..//conf//SCCMAudit//sccminternal//SCCM_"+sccmId+"_history"+".txt");
			JSONObject historyObj = new JSONObject(historyContent);
			Iterator<Object> keyIterator = historyObj.keys();
			// Names from the history fill only missing entries. A machine deleted since the last
			// run therefore still gets a name in deletedList, while a name from this run's scan
			// takes precedence over the stored one.
			while(keyIterator.hasNext()) {
				String keyString = (String) keyIterator.next();
				long key = Long.parseLong(keyString);
				String thisComputerName = historyObj.getString(keyString);
				this.historyList.add(key);
				if (!this.computerName.containsKey(key)) {
					this.computerName.put(key, thisComputerName);
				}
			}

			for (long key : this.successList) {
				boolean flag = false;
				if(!this.historyList.contains(key)) {
					flag = true;
				}
				if (flag) {
					this.addedNew.add(key);
				}
			}

			for (long key : this.failedList) {
				boolean flag = false;
				if(!this.historyList.contains(key)) {
					flag = true;
				}
				if (flag) {
					this.addedNew.add(key);
				}
			}

			// A machine counts as deleted only if it appears in neither list, so a machine whose
			// XML write failed is still treated as present.
			for (long key : this.historyList) {
				boolean flag = false;
				if(!this.successList.contains(key) && !this.failedList.contains(key)) {
					flag = true;
				}
				if (flag) {
					this.deletedNew.add(key);
				}
			}
			// The file is rewritten with only this run's IDs, so a deleted machine is reported
			// once and is absent from the next comparison.
			FileWriter writer = new FileWriter(historyFile);
			JSONObject histObj = new JSONObject();
			int i = 0;
			for (long key : this.successList) {
				histObj.put(successList.get(i).toString(), this.computerName.get(key));
				i++;
			}
			i = 0;
			for (long key : this.failedList) {
				histObj.put(failedList.get(i).toString(), this.computerName.get(key));
				i++;
			}
			writer.write(histObj.toString());
			writer.flush();
			writer.close();
			return true;
		}
	}

	/**
	 * Reads the whole file in chunks of 1024 chars using the platform default charset. A missing
	 * file throws FileNotFoundException to the caller; an IOException during reading is logged and
	 * the method returns null.
	 */
	private String readFileAsString(String filePath) throws FileNotFoundException, IOException{
		StringBuffer fileData = new StringBuffer();
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		try {
			char[] buf = new char[1024];
			int numRead=0;
			while((numRead=reader.read(buf)) != -1){
				String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
			}
			reader.close();
			return fileData.toString();
		} catch (IOException e) {
			logger.log(Level.SEVERE, "problem reading the internal history!");
			return null;
		}
		finally {
			reader.close();
		}
	}
	
	/**
	 * Writes one XML file per machine ID in the batch map and records each ID as a success or a
	 * failure. Each document is the XML declaration followed by DocRoot, which holds the machine's
	 * collected text and then a ScanAgentInfo element carrying the agent name, machine ID, audit
	 * token and site ID.
	 */
	private void postXML(Map<Long, String> outputText,Map<Long,String> serviceTag, String sccmId) throws Exception {
		for (Long key : outputText.keySet()) {
			if (key != null) {
				try {
					// Built with addCategoryData, so '<?xml' becomes '<?xml version="1.0"
					// encoding="UTF-8"', and the closing '?>' is added when the body is joined
					// below.
					String xmlContent = "<?xml";

					xmlContent = addCategoryData(xmlContent, "version", "1.0");
					xmlContent = addCategoryData(xmlContent, "encoding", "UTF-8");

					String agentInfo = "<ScanAgentInfo";
					agentInfo = addCategoryData(agentInfo, "Agent", "SCCMConnector");
					agentInfo = addCategoryData(agentInfo, "MachineId", key.toString());
					agentInfo = addCategoryData(agentInfo, "AuditToken", this.auditId);
					agentInfo = addCategoryData(agentInfo, "SiteId", this.siteId);

					agentInfo = agentInfo + "/>";
					xmlContent = xmlContent + "?><DocRoot>" + outputText.get(key) + agentInfo + "</DocRoot>";
					// Created on demand with mkdirs, so a missing parent folder is made as well.
					File file = new File("..//scannedxmls");
					if (!file.isDirectory()) {
						file.mkdirs();
					}
					// The file name comes from sccmId and the ID, e.g.
					// SCCM#__#3#__#16777220_SCCM.xml for sccmId 3. A later run overwrites that
					// file because FileWriter truncates by default.
					FileWriter fw = new FileWriter("..//scannedxmls//SCCM#__#" + sccmId +"#__#"+ key + "_SCCM.xml");
					fw.write(xmlContent);
					fw.close();
					// Success is recorded only after the file has been written and closed; any
					// exception while building or writing moves the ID to failedList instead.
					this.totalSuccessCount += 1;
					logger.log(Level.INFO, " : Successfully scanned for " + this.computerName.get(key));
					this.successList.add(key);
				} catch (Exception e) {
					this.failedList.add(key);
					this.totalFailedCount += 1;
					logger.log(Level.INFO, " : Problem while post the data for " + this.computerName.get(key)+" machineid : "+key, e);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs the hardware collectors in a fixed order, which becomes the element order inside
	 * Hardware_Info. getComputerInfo goes first because it puts each machine's entry, and the
	 * later collectors read that entry and append to it. At the end, each non-null entry is
	 * wrapped in Hardware_Info.
	 */
	private void getHardwareInfo(ArrayList<Long> subList, Map<Long, String> outputText, String criteria,
			Map<Long, String> windowsProductId,Map<Long,String> serviceTag) throws Exception {
		getComputerInfo(subList, outputText, criteria,serviceTag);
		getOSInfo(subList, outputText, criteria,windowsProductId);
		getCPUInfo(subList, outputText, criteria);
		getPhysicalMemoryInfo(subList, outputText, criteria);
		getHardDiskInfo(subList, outputText, criteria);
		getLogicDiskInfo(subList, outputText, criteria);
		getKeyBoardInfo(subList, outputText, criteria);
		getMouseInfo(subList, outputText, criteria);
		getMonitorInfo(subList, outputText, criteria);
		getNetworkInfo(subList, outputText, criteria);
		getSoundCardInfo(subList, outputText, criteria);
		getVideoCardInfo(subList, outputText, criteria);
		getSerialPortInfo(subList, outputText, criteria);
		getParallelPortInfo(subList, outputText, criteria);
		getUSBInfo(subList, outputText, criteria);
		getPrinterInfo(subList, outputText, criteria);
		getHotFixInfo(subList, outputText, criteria);
		getUserAccountInfo(subList, outputText, criteria);
		// Skips the null key that a collector stores when its query returns no rows.
		for (Long key : outputText.keySet()) {
			if (key != null) {
				String hwData = outputText.get(key);
				hwData = "<Hardware_Info>" + hwData + "</Hardware_Info>";
				outputText.put(key, hwData);
			}
		}
	}

	/**
	 * Appends Software_Info in three passes: opening tags with a WindowsKey element for every
	 * machine, then the installed-program entries, then the closing tags. The opening pass must
	 * run first because getInstalledSoftwares appends to whatever each entry already holds.
	 * ProductID comes from the OS serial number recorded by getOSInfo and is left out when none
	 * was recorded; ProductKey is always written empty.
	 */
	private void getSoftwareInfo(ArrayList<Long> subList, Map<Long, String> outputText, String criteria,
			Map<Long, String> windowsProductId) throws Exception {
		for (Long key : outputText.keySet()) {
			if (key != null) {
				String hwData = outputText.get(key);
				String productKeyTag = "<WindowsKey";
				productKeyTag = addCategoryData(productKeyTag, "ProductID", windowsProductId.get(key));
				productKeyTag = addCategoryData(productKeyTag, "ProductKey", "");
				productKeyTag = productKeyTag + "/>";
				hwData = hwData + "<Software_Info>" + productKeyTag + "<InstalledProgramsList>";
				outputText.put(key, hwData);
			}
		}
		getInstalledSoftwares(subList, outputText, criteria);
		for (Long key : outputText.keySet()) {
			if (key != null) {
				String swData = outputText.get(key);
				swData = swData + "</InstalledProgramsList></Software_Info>";
				outputText.put(key, swData);
			}
		}
	}

	/**
	 * Builds the Computer attributes from four queries in turn. computerinfo creates each
	 * machine's entry and its name in computerName; physicalmemoryarray, bios and networkadapter
	 * then append attributes to that same text. Only after all four does the wrap loop turn the
	 * attributes into elements. Each query has its own try block, so a failure in one loses only
	 * its attributes, and unlike the other collectors this method does not check failedInfo.
	 */
	private void getComputerInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria,Map<Long,String> serviceTags ) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (this.queries != null) {
			logger.log(Level.INFO, "ComputerInfo Scanning...");
			try {
				String query = this.queries.get("computerinfo");

				query = query + critiria;
				stmt = this.connector.getConnection().createStatement();
				rs = stmt.executeQuery(query);
				Long oldMachineID = null;
				String csData = "";
				String name = "";
				String domain = "";
				String fullName="";
				// Rows are grouped by runs of equal ResourceID in the order returned. When the ID
				// changes, the finished machine's attributes and name are stored and the buffers
				// are reset.
				while (rs.next()) {
					Long currentMachineID = rs.getLong("ResourceID");
					if (oldMachineID != null && !oldMachineID.equals(currentMachineID)) {
						// fullName joins Name0 and Domain0: PC01 and corp.local give
						// PC01.corp.local, and a NULL domain gives PC01.null.
						fullName = name+'.'+domain;
						outputText.put(oldMachineID, csData);
						this.computerName.put(oldMachineID, fullName);
						csData = "";
						name = "";
						domain = "";
					}
					oldMachineID = currentMachineID;
					name = rs.getString("Name0");
					String manufacturer = rs.getString("Manufacturer0");
					csData = addCategoryData(csData, "Manufacturer", manufacturer);
					String primaryOwnerName = rs.getString("PrimaryOwnerName0");
					csData = addCategoryData(csData, "PrimaryOwnerName", primaryOwnerName);
					
					String bModel = rs.getString("Model0");
					csData = addCategoryData(csData, "Model", bModel);
					
					String userName = rs.getString("UserName0");
					csData = addCategoryData(csData, "UserName", userName);
					
					Long totalPhysicalMemory = rs.getLong("TotalPhysicalMemory0");
					// wasNull leaves the attribute out when the column is NULL. Otherwise the
					// value is multiplied by 1024, so 8388608 becomes 8589934592.
					if (!rs.wasNull()) {
						totalPhysicalMemory = totalPhysicalMemory * 1024;
						csData = addCategoryData(csData, "TotalPhysicalMemory", totalPhysicalMemory.toString());
					}
					
					// getLong returns a primitive that is then boxed, so this Long is never null
					// and the attribute is always written, as 0 when the column is NULL. The same
					// holds for every Long checked against null below and in the other collectors.
					Long numberOfLogicalProcessors = rs.getLong("NumberOfProcessors0");
					
					if (numberOfLogicalProcessors != null) {
						csData = addCategoryData(csData, "LogicalCPUCount", numberOfLogicalProcessors.toString());
					}
					domain = rs.getString("Domain0");
					csData = addCategoryData(csData, "DomainName", domain);
					Long domainRole = rs.getLong("DomainRole0");
					if (domainRole != null) {
						csData = addCategoryData(csData, "DomainRole", domainRole.toString());
					}
					String computerName = name + "." + domain;
					csData = addCategoryData(csData, "Name", computerName);
				}
				// With no rows, oldMachineID is still null, so an empty entry goes under the null
				// key; later loops skip that key.
				outputText.put(oldMachineID, csData);
				fullName = name+'.'+domain;
				this.computerName.put(oldMachineID, fullName);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data ", e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
			// memory slot count from the physical memory arrays
			try {
				String query = this.queries.get("physicalmemoryarray");

				query = query + critiria;
				stmt = this.connector.getConnection().createStatement();
				rs = stmt.executeQuery(query);
				Long oldMachineID = null;
				String csData = "";
				while (rs.next()) {
					Long currentMachineID = rs.getLong("ResourceID");
					if (oldMachineID != null && !oldMachineID.equals(currentMachineID)) {
						outputText.put(oldMachineID, csData);
						csData = "";
					}
					// At the start of each machine's group the buffer is empty, so it is seeded
					// with the attributes the computerinfo step stored for that ID.
					if (csData == null || "".equals(csData)) {
						csData = outputText.get(currentMachineID);
					}
					oldMachineID = currentMachineID;
					String memoryDevices = rs.getString("MemoryDevices0");
					csData = addCategoryData(csData, "MemorySlotsCount", memoryDevices);
				}
				outputText.put(oldMachineID, csData);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Physical memory array table is not present in SCCM database. Ignoring the table. ", e);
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
				String query = this.queries.get("bios");

				query = query + critiria;
				stmt = this.connector.getConnection().createStatement();
				rs = stmt.executeQuery(query);
				Long oldMachineID = null;
				String csData = "";
				String serviceTag = "";
				ArrayList<Long> biosMachId = new ArrayList<Long>();
				while (rs.next()) {
					Long currentMachineID = rs.getLong("ResourceID");
					if (oldMachineID != null && !oldMachineID.equals(currentMachineID)) {
						serviceTags.put(oldMachineID, serviceTag);
						outputText.put(oldMachineID, csData);
						csData = "";
						serviceTag = "";
					}
					if (csData == null || "".equals(csData)) {
						csData = outputText.get(currentMachineID);
					}
					// Only the first BIOS row for each machine contributes; biosMachId remembers
					// which IDs have already been handled.
					if (!biosMachId.contains(currentMachineID)) {
						biosMachId.add(currentMachineID);
						oldMachineID = currentMachineID;
						String biosName = rs.getString("Name0");
						csData = addCategoryData(csData, "BiosName", biosName);
						
						String smBiosVersion = rs.getString("SMBIOSBIOSVersion0");
						csData = addCategoryData(csData, "SMBiosVersion", smBiosVersion);
						
						String biosVersion = rs.getString("Version0");
						csData = addCategoryData(csData, "BiosVersion", biosVersion);

						String manufacturer = rs.getString("Manufacturer0");
						csData = addCategoryData(csData, "BiosManufacturer", manufacturer);
						
						serviceTag = rs.getString("SerialNumber0");
						csData = addCategoryData(csData, "ServiceTag", serviceTag);
						
						// The release date is formatted as eight digits, year then month then day;
						// a NULL date leaves BiosDate out.
						Date biosDate = rs.getDate("ReleaseDate0");
						if (biosDate != null) {
							SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
							String biosDT = df.format(biosDate);
							csData = addCategoryData(csData, "BiosDate", biosDT);
						}
					}
				}
				serviceTags.put(oldMachineID, serviceTag);
				outputText.put(oldMachineID, csData);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data ", e);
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
				String query = this.queries.get("systemenclosure");//Chassis Type

				query = query + critiria;
				stmt = this.connector.getConnection().createStatement();
				rs = stmt.executeQuery(query);
				Long oldMachineID = null;
				String csData = "";
				ArrayList<Long> enclosureId = new ArrayList<Long>();
				while (rs.next()) {
					Long currentMachineID = rs.getLong("ResourceID");
					if (oldMachineID != null && !oldMachineID.equals(currentMachineID)) {
						outputText.put(oldMachineID, csData);
						csData = "";
					}
					if (csData == null || "".equals(csData)) {
						csData = outputText.get(currentMachineID);
					}
					if (!enclosureId.contains(currentMachineID)) {
						enclosureId.add(currentMachineID);
						oldMachineID = currentMachineID;
						String chassisTypes = rs.getString("ChassisTypes0");
						// The attribute named isLaptop holds the raw ChassisTypes0 text from the
						// first enclosure row, not a true or false value.
						csData = addCategoryData(csData, "isLaptop", chassisTypes);
					}
				}
				outputText.put(oldMachineID, csData);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Problem while getting data ", e);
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
				String query = this.queries.get("networkadapter");

				query = query + critiria;
				stmt = this.connector.getConnection().createStatement();
				rs = stmt.executeQuery(query);
				Long oldMachineID = null;
				String csData = "";
				ArrayList<Long> machId = new ArrayList<Long>();
				while (rs.next()) {
					Long currentMachineID = rs.getLong("ResourceID");
					if (oldMachineID != null && !oldMachineID.equals(currentMachineID)) {
						outputText.put(oldMachineID, csData);
						csData = "";
					}
					if (csData == null || "".equals(csData)) {
						csData = outputText.get(currentMachineID);
					}
					if (!machId.contains(currentMachineID)) {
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
				logger.log(Level.SEVERE, "Problem while getting data ", e);
				e.printStackTrace();
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
			// Turns each attribute string into elements and writes the attributes twice: '
			// Model="X"' becomes '<Computer_Info> <Computer  Model="X" /></Computer_Info><Computer
			// Model="X" />'. This step must stay after all four queries, because attributes
			// appended later would land outside the elements.
			for (@SuppressWarnings("rawtypes") Map.Entry entry : outputText.entrySet()) {
				String csData = outputText.get(entry.getKey());
				csData = outputText.get((Long)entry.getKey());
				outputText.put((Long) entry.getKey(),"<Computer_Info> <Computer " + csData + " /></Computer_Info>" + "<Computer " + csData + " />");
			}
			logger.log(Level.INFO, "ComputerInfo Scan Ended...");
		}
	}

	/**
	 * Appends an OperatingSystem element to each machine's text and records the OS SerialNumber0
	 * in windowsProductId for the software pass. Memory figures are multiplied by 1024 before
	 * output, so FreePhysicalMemory 2048 becomes 2097152. An SQLException adds 'os' to failedInfo,
	 * so later batches skip this step; any other exception is only logged, and the next batch
	 * tries again.
	 */
	private void getOSInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria,
			Map<Long, String> windowsProductId) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (this.failedInfo != null && this.failedInfo.contains("os")) {
			return;
		}
		logger.log(Level.INFO, "OSInfo processing.....");
		try {
			String query = this.queries.get("os");

			query = query + critiria;
			stmt = this.connector.getConnection().createStatement();
			rs = stmt.executeQuery(query);
			Long oldMachineID = null;
			String osData = "";
			String serialNumber = "";
			while (rs.next()) {
				Long currentMachineID = rs.getLong("ResourceID");
				if (oldMachineID != null && !oldMachineID.equals(currentMachineID)) {
					outputText.put(oldMachineID, osData);
					windowsProductId.put(oldMachineID, serialNumber);
					osData = "";
					serialNumber = "";
				}
				// The first row of a machine's group loads that machine's stored text and opens
				// the element. Each row then closes it with '/>', so one row per machine gives one
				// complete element.
				if (osData == null || "".equals(osData)) {
					osData = outputText.get(currentMachineID);
					osData = osData + "<OperatingSystem";
				}
				oldMachineID = currentMachineID;

				String name = rs.getString("Caption0");
				osData = addCategoryData(osData, "Name", name);
				
				String version = rs.getString("Version0");
				osData = addCategoryData(osData, "Version", version);
				
				String buildNumber = rs.getString("BuildNumber0");
				osData = addCategoryData(osData, "BuildNumber", buildNumber);
				
				Long servicePackMajorVersion = rs.getLong("ServicePackMajorVersion0");
				if (servicePackMajorVersion != null) {
					osData = addCategoryData(osData, "ServicePackMajorVersion", servicePackMajorVersion.toString());
				}
				Long servicePackMinorVersion = rs.getLong("ServicePackMinorVersion0");
				if (servicePackMinorVersion != null) {
					osData = addCategoryData(osData, "ServicePackMinorVersion", servicePackMinorVersion.toString());
				}
				
				serialNumber = rs.getString("SerialNumber0");
				osData = addCategoryData(osData, "SerialNumber", serialNumber);
				
				Long totalVisibleMemorySize = rs.getLong("TotalVisibleMemorySize0");
				if (totalVisibleMemorySize != null) {
					totalVisibleMemorySize = totalVisibleMemorySize * 1024;
					osData = addCategoryData(osData, "TotalVisibleMemorySize", totalVisibleMemorySize.toString());
				}
				Long freePhysicalMemory = rs.getLong("FreePhysicalMemory0");
				if (freePhysicalMemory != null) {
					freePhysicalMemory = freePhysicalMemory * 1024;
					osData = addCategoryData(osData, "FreePhysicalMemory", freePhysicalMemory.toString());
				}
				Long totalVirtualMemorySize = rs.getLong("TotalVirtualMemorySize0");
				if (totalVirtualMemorySize != null) {
					totalVirtualMemorySize = totalVirtualMemorySize * 1024;
					osData = addCategoryData(osData, "TotalVirtualMemorySize", totalVirtualMemorySize.toString());
				}
				Long freeVirtualMemory = rs.getLong("FreeVirtualMemory0");
				if (freeVirtualMemory != null) {
					freeVirtualMemory = freeVirtualMemory * 1024;
					osData = addCategoryData(osData, "FreeVirtualMemory", freeVirtualMemory.toString());
				}
				String OSArchitecture = rs.getString("OSArchitecture0");
				osData = addCategoryData(osData, "OSArchitecture", OSArchitecture);

				osData = osData + "/>";
			}
			windowsProductId.put(oldMachineID, serialNumber);
			outputText.put(oldMachineID, osData);
		} catch (SQLException e) {
			this.failedInfo.add("os");
			logger.log(Level.WARNING, "Problem while OS Info process and adding to failedinfo list", e);
			return;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Problem while getting data ", e);
			e.printStackTrace();
			return;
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
	 * Appends a CPU section for each machine, with one numbered child per processor row: two rows
	 * give '<CPU><CPU_1 .../><CPU_2 .../></CPU>', and count restarts at 1 for each machine.
	 * Grouping, failedInfo handling and the null-key case work as in getOSInfo and
	 * getComputerInfo.
	 */
	private void getCPUInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (this.failedInfo != null && this.failedInfo.contains("processor")) {
			return;
		}
		logger.log(Level.INFO, "CPUInfo processing.....");
		try {
			String query = this.queries.get("processor");

			query = query + critiria;
			stmt = this.connector.getConnection().createStatement();
			rs = stmt.executeQuery(query);
			Long oldMachineID = null;
			String data = "";
			int count = 0;
			while (rs.next()) {
				Long currentMachineID = rs.getLong("ResourceID");
				if (oldMachineID != null && !oldMachineID.equals(currentMachineID)) {
					// Closing the section before storing it keeps each machine's CPU block
					// balanced; the last machine's block is closed after the loop.
					data = data + "</CPU>";
					outputText.put(oldMachineID, data);
					data = "";
					count = 0;
				}
				if (data == null || "".equals(data)) {
					data = outputText.get(currentMachineID);
					data = data + "<CPU>";
				}
				count++;
				data = data +  "<CPU_" + count;
				oldMachineID = currentMachineID;

				String name = rs.getString("name0");
				data = addCategoryData(data, "CPUName", name);
				Long maxClockSpeed = rs.getLong("MaxClockSpeed0");
				if (maxClockSpeed != null) {
					data = addCategoryData(data, "CPUSpeed", maxClockSpeed.toString());
				}
				String stepping = rs.getString("stepping0");
				data = addCategoryData(data, "CPUStepping", stepping);
				String manufacturer = rs.getString("manufacturer0");
				data = addCategoryData(data, "CPUManufacturer", manufacturer);
				Long family = rs.getLong("Family0");
				if (family != null) {
					data = addCategoryData(data, "CPUModel", family.toString());
				}
				String uniqueId = rs.getString("uniqueId0");
				data = addCategoryData(data, "CPUSerialNo", uniqueId);
				Long numberOfCores = rs.getLong("NumberOfCores0");
				if (numberOfCores != null) {
					data = addCategoryData(data, "NumberOfCores", numberOfCores.toString());
				}
				data = data + "/>";
			}
			data = data + "</CPU>";
			outputText.put(oldMachineID, data);
		} catch (SQLException e) {
			this.failedInfo.add("processor");
			logger.log(Level.WARNING, "Problem while CPU Info process and adding to failedinfo list", e);
			return;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Problem while getting data ", e);
			e.printStackTrace();
			return;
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
	 * Follows the numbered-section pattern of getCPUInfo and produces MemoryModule_1,
	 * MemoryModule_2 and so on. Capacity is multiplied by 1024 twice, so 4096 becomes 4294967296.
	 * An SQLException disables the physicalmemory category for the rest of the run.
	 */
	private void getPhysicalMemoryInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (this.failedInfo != null && this.failedInfo.contains("physicalmemory")) {
			return;
		}
		logger.log(Level.INFO, "Physical Memory Info processing.....");
		try {
			String query = this.queries.get("physicalmemory");

			query = query + critiria;
			stmt = this.connector.getConnection().createStatement();
			rs = stmt.executeQuery(query);
			Long oldMachineID = null;
			String data = "";
			int count = 0;
			while (rs.next()) {
				Long currentMachineID = rs.getLong("ResourceID");
				if (oldMachineID != null && !oldMachineID.equals(currentMachineID)) {
					data = data + "</MemoryModule>";
					outputText.put(oldMachineID, data);
					data = "";
					count = 0;
				}
				if (data == null || "".equals(data)) {
					data = outputText.get(currentMachineID);
					data = data + "<MemoryModule>";
				}
				count++; 
				data = data + "<MemoryModule_" + count;
				oldMachineID = currentMachineID;

				String tag = rs.getString("tag0");
				data = addCategoryData(data, "Name", tag);
				Long capacity = rs.getLong("capacity0");
				if (capacity != null) {
					capacity = capacity * 1024 * 1024;
					data = addCategoryData(data, "Capacity", capacity.toString());
				}
				String bankLabel = rs.getString("BankLabel0");
				data = addCategoryData(data, "BankLabel", bankLabel);
				String deviceLocator = rs.getString("DeviceLocator0");
				data = addCategoryData(data, "DeviceLocator", deviceLocator);
				Long memoryType = rs.getLong("MemoryType0");
				if (memoryType != null) {
					data = addCategoryData(data, "MemoryType", memoryType.toString());
				}
				Long typeDetail = rs.getLong("TypeDetail0");
				if (typeDetail != null) {
					data = addCategoryData(data, "TypeDetail", typeDetail.toString());
				}
				Long speed = rs.getLong("speed0");
				if (speed != null) {
					data = addCategoryData(data, "Speed", speed.toString());
				}
				data = data + "/>";
			}
			data = data + "</MemoryModule>";
			outputText.put(oldMachineID, data);
		} catch (SQLException e) {
			this.failedInfo.add("physicalmemory");
			logger.log(Level.WARNING, "Problem while CPU Info process and adding to failedinfo list", e);
			return;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Problem while getting data ", e);
			e.printStackTrace();
			return;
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
	 * Builds a numbered HardDisk section for each machine, as getCPUInfo does. Size0 is multiplied
	 * by 1048576, so 476940 becomes 500107837440; the cylinder count is passed through as text and
	 * the sector fields as numbers.
	 */
	private void getHardDiskInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (this.failedInfo != null && this.failedInfo.contains("harddisk")) {
			return;
		}
		logger.log(Level.INFO, "Harddisk Info processing.....");
		try {
			String query = this.queries.get("harddisk");

			query = query + critiria;
			stmt = this.connector.getConnection().createStatement();
			rs = stmt.executeQuery(query);
			Long oldMachineID = null;
			String data = "";
			int count = 0;
			while (rs.next()) {
				Long currentMachineID = rs.getLong("ResourceID");
				if (oldMachineID != null && !oldMachineID.equals(currentMachineID)) {
					data = data + "</HardDisk>";
					outputText.put(oldMachineID, data);
					data = "";
					count = 0;
				}
				if (data == null || "".equals(data)) {
					data = outputText.get(currentMachineID);
					data = data + "<HardDisk>";
				}
				count++;
				data = data + "<HardDisk_" + count;
				oldMachineID = currentMachineID;

				String HDName = rs.getString("caption0");
				data = addCategoryData(data, "HDName", HDName);
				String HDModel = rs.getString("model0");
				data = addCategoryData(data, "HDModel", HDModel);
				Long HDSize = rs.getLong("Size0");
				if (HDSize != null) {
					HDSize = HDSize * 1024 * 1024; 
					data = addCategoryData(data, "HDSize", HDSize.toString());
				}
				
				String HDDescription = rs.getString("description0");
				data = addCategoryData(data, "HDDescription", HDDescription);
				String HDManufacturer = rs.getString("manufacturer0");
				data = addCategoryData(data, "HDManufacturer", HDManufacturer);
				
				String TotalCylinders = rs.getString("TotalCylinders0");
				data = addCategoryData(data, "TotalCylinders", TotalCylinders);
				Long BytesPerSector = rs.getLong("BytesPerSector0");
				if (BytesPerSector != null) {
					data = addCategoryData(data, "BytesPerSector", BytesPerSector.toString());
				}
				Long SectorsPerTrack = rs.getLong("SectorsPerTrack0");
				if (SectorsPerTrack != null) {
					data = addCategoryData(data, "SectorsPerTrack", SectorsPerTrack.toString());
				}
				data = data + "/>";
			}
			data = data + "</HardDisk>";
			outputText.put(oldMachineID, data);
		} catch (SQLException e) {
			this.failedInfo.add("harddisk");
			logger.log(Level.WARNING, "Problem while HardDisk Info process and adding to failedinfo list", e);
			return;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Problem while getting data ", e);
			e.printStackTrace();
			return;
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
	 * Builds a numbered LogicDrive section for each machine. DriveType0 is turned into a label by
	 * getDiskType, and Size0 and FreeSpace0 are multiplied by 1048576, as the hard disk size is.
	 */
	private void getLogicDiskInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (this.failedInfo != null && this.failedInfo.contains("logicaldisk")) {
			return;
		}
		logger.log(Level.INFO, "Logical Disk Info processing.....");
		try {
			String query = this.queries.get("logicaldisk");

			query = query + critiria;
			stmt = this.connector.getConnection().createStatement();
			rs = stmt.executeQuery(query);
			Long oldMachineID = null;
			String data = "";
			int count = 0;
			while (rs.next()) {
				Long currentMachineID = rs.getLong("ResourceID");
				if (oldMachineID != null && !oldMachineID.equals(currentMachineID)) {
					data = data + "</LogicDrive>";
					outputText.put(oldMachineID, data);
					data = "";
					count = 0;
				}
				if (data == null || "".equals(data)) {
					data = outputText.get(currentMachineID);
					data = data + "<LogicDrive>";
				}
				count++;
				data = data + "<LogicDrive_" + count;
				oldMachineID = currentMachineID;

				String name = rs.getString("name0");
				data = addCategoryData(data, "Name", name);
				String description = rs.getString("description0");
				data = addCategoryData(data, "Description ", description);
				Long type = rs.getLong("DriveType0");
				if (type != null) {
					// A NULL DriveType0 is read as 0, which maps to Unknown.
					data = addCategoryData(data, "Type", getDiskType(type));
				}
				Long size = rs.getLong("Size0");
				if (size != null) {
					size = size * 1024 * 1024; 
					data = addCategoryData(data, "Size", size.toString());
				}
				Long freeSpace = rs.getLong("FreeSpace0");
				if (freeSpace != null) {
					freeSpace = freeSpace * 1024 * 1024;
					data = addCategoryData(data, "FreeSpace", freeSpace.toString());
				}
				String serialNumber = rs.getString("VolumeSerialNumber0");
				data = addCategoryData(data, "SerialNumber", serialNumber);
				String fileSystem = rs.getString("FileSystem0");
				data = addCategoryData(data, "FileSystem", fileSystem);
				data = data + "/>";
			}
			data = data + "</LogicDrive>";
			outputText.put(oldMachineID, data);
		} catch (SQLException e) {
			this.failedInfo.add("logicaldisk");
			logger.log(Level.WARNING, "Problem while LogicalDisk Info process and adding to failedinfo list", e);
			return;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Problem while getting data ", e);
			e.printStackTrace();
			return;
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
	 * Adds one KeyBoard element per machine from its first keyboard row; keyboardId makes later
	 * rows for the same ID be ignored. Unlike the numbered collectors, it builds the element
	 * separately and appends it to the stored text when the machine's group ends, so no wrapping
	 * section is written.
	 */
	private void getKeyBoardInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (this.failedInfo != null && this.failedInfo.contains("keyboard")) {
			return;
		}
		logger.log(Level.INFO, "Keyboard Info processing.....");
		try {
			String query = this.queries.get("keyboard");

			query = query + critiria;
			stmt = this.connector.getConnection().createStatement();
			rs = stmt.executeQuery(query);
			Long oldMachineID = null;
			String data = "";
			ArrayList<Long> keyboardId = new ArrayList<Long>();
			while (rs.next()) {
				Long currentMachineID = rs.getLong("ResourceID");
				if (oldMachineID != null && !oldMachineID.equals(currentMachineID)) {
					// Flush on ID change: the stored text plus this machine's element. Because
					// oldMachineID moves only when a new ID appears, skipped duplicate rows never
					// cause a second append.
					data = outputText.get(oldMachineID) + data;
					outputText.put(oldMachineID, data);
				}
				if (!keyboardId.contains(currentMachineID)) {
					keyboardId.add(currentMachineID);
					data = "<KeyBoard";
					oldMachineID = currentMachineID;

					String name = rs.getString("caption0");
					data = addCategoryData(data, "Name", name);
					data = data + "/>";
				}
			}
			// With no rows, both oldMachineID and the lookup are null, so the text 'null' is
			// stored under the null key, which later loops skip.
			data = outputText.get(oldMachineID) + data;
			outputText.put(oldMachineID, data);
		} catch (SQLException e) {
			this.failedInfo.add("keyboard");
			logger.log(Level.WARNING, "Problem while KeyBoard Info process and adding to failedinfo list", e);
			return;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Problem while getting data ", e);
			e.printStackTrace();
			return;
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
	 * Uses the first-row-per-machine pattern of getKeyBoardInfo to produce one Mouse element with
	 * name, button count and manufacturer.
	 */
	private void getMouseInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (this.failedInfo != null && this.failedInfo.contains("mouse")) {
			return;
		}
		logger.log(Level.INFO, "Mouse Info processing.....");
		try {
			String query = this.queries.get("mouse");
			query = query + critiria;
			stmt = this.connector.getConnection().createStatement();
			rs = stmt.executeQuery(query);
			Long oldMachineID = null;
			String data = "";
			ArrayList<Long> mouseId = new ArrayList<Long>();
			while (rs.next()) {
				Long currentMachineID = rs.getLong("ResourceID");
				if (oldMachineID != null && !oldMachineID.equals(currentMachineID)) {
					data = outputText.get(oldMachineID) + data;
					outputText.put(oldMachineID, data);
				}
				if (!mouseId.contains(currentMachineID)) {
					mouseId.add(currentMachineID);
					data = "<Mouse";
					oldMachineID = currentMachineID;

					String name = rs.getString("Name0");
					data = addCategoryData(data, "Name", name);
					Long buttonsCount = rs.getLong("NumberOfButtons0");
					if (buttonsCount != null) {
						data = addCategoryData(data, "ButtonsCount", buttonsCount.toString());
					}
					String manufacturer = rs.getString("manufacturer0");
					data = addCategoryData(data, "Manufacturer", manufacturer);
					data = data + "/>";
				}
			}
			data = outputText.get(oldMachineID) + data;
			outputText.put(oldMachineID, data);
		} catch (SQLException e) {
			this.failedInfo.add("mouse");
			logger.log(Level.WARNING, "Problem while Mouse Info process and adding to failedinfo list", e);
			return;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Problem while getting data ", e);
			e.printStackTrace();
			return;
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
	 * Builds a numbered Monitor section for each machine, one child per monitor row, following
	 * getCPUInfo. Screen sizes and pixel densities are written as read, and as 0 when NULL.
	 */
	private void getMonitorInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (this.failedInfo != null && this.failedInfo.contains("monitor")) {
			return;
		}
		logger.log(Level.INFO, "Monitor Info processing.....");
		try {
			String query = this.queries.get("monitor");

			query = query + critiria;
			stmt = this.connector.getConnection().createStatement();
			rs = stmt.executeQuery(query);
			Long oldMachineID = null;
			String data = "";
			int count = 0;
			while (rs.next()) {
				Long currentMachineID = rs.getLong("ResourceID");
				if (oldMachineID != null && !oldMachineID.equals(currentMachineID)) {
					data = data + "</Monitor>";
					outputText.put(oldMachineID, data);
					data = "";
					count = 0;
				}
				if (data == null || "".equals(data)) {
					data = outputText.get(currentMachineID);
					data = data + "<Monitor>";
				}
				count++;
				data = data + "<Monitor_" + count;
				oldMachineID = currentMachineID;

				String name = rs.getString("name0");
				data = addCategoryData(data, "Name", name);
				
				Long displayType = rs.getLong("DisplayType0");
				if (displayType != null) {
					data = addCategoryData(data, "DisplayType", displayType.toString());
				}
				
				String monitorType = rs.getString("MonitorType0");
				data = addCategoryData(data, "MonitorType", monitorType);
				
				String manufacturer = rs.getString("MonitorManufacturer0");
				data = addCategoryData(data, "Manufacturer", manufacturer);
				
				Long height = rs.getLong("ScreenHeight0");
				if (height != null) {
					data = addCategoryData(data, "Height", height.toString());
				}
				
				Long width = rs.getLong("ScreenWidth0");
				if (width != null) {
					data = addCategoryData(data, "Width", width.toString());
				}
				
				Long XPixels = rs.getLong("PixelsPerXLogicalInch0");
				if (XPixels != null) {
					data = addCategoryData(data, "XPixels", XPixels.toString());
				}
				Long YPixels = rs.getLong("PixelsPerYLogicalInch0");
				if (YPixels != null) {
					data = addCategoryData(data, "YPixels", YPixels.toString());
				}
				data = data + "/>";
			}
			data = data + "</Monitor>";
			outputText.put(oldMachineID, data);
		} catch (SQLException e) {
			this.failedInfo.add("monitor");
			logger.log(Level.WARNING, "Problem while Monitor Info process and adding to failedinfo list", e);
			return;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Problem while getting data ", e);
			e.printStackTrace();
			return;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	private void getNetworkInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (this.failedInfo != null && this.failedInfo.contains("network")) {
			return;
		}
		logger.log(Level.INFO, "Network Info processing.....");
		try {
			String query = this.queries.get("network");

			query = query + critiria;
			stmt = this.connector.getConnection().createStatement();
			rs = stmt.executeQuery(query);
			Long oldMachineID = null;
			String data = "";
			int count = 0;
			while (rs.next()) {
				Long currentMachineID = rs.getLong("ResourceID");
				if (oldMachineID != null && !oldMachineID.equals(currentMachineID)) {
					data = data + "</Network>";
					outputText.put(oldMachineID, data);
					data = "";
					count = 0;
				}
				if (data == null || "".equals(data)) {
					data = outputText.get(currentMachineID);
					data = data + "<Network>";
				}
				count++;
				data = data + "<Network_" + count;
				oldMachineID = currentMachineID;

				Long index = rs.getLong("Index0");
				if (index != null) {
					data = addCategoryData(data, "Index", index.toString());
				}
				String macAddress = rs.getString("macaddress0");
				data = addCategoryData(data, "MACAddress", macAddress);
				
				// Each adapter row runs one extra query to fill the Name attribute, so a batch
				// with many adapters makes many round trips.
				String nic = getNICNameByMacAddress(macAddress);
				data = addCategoryData(data, "Name", nic);
				
				String DNSDomain = rs.getString("dnsdomain0");
				data = addCategoryData(data, "DNSDomain", DNSDomain);
				String DNSHostName = rs.getString("dnshostname0");
				data = addCategoryData(data, "DNSHostName", DNSHostName);
				
				Long DHCPEnabled = rs.getLong("DHCPEnabled0");
				// Only 1 gives True; any other value, including the 0 read for NULL, gives False.
				if (DHCPEnabled == 1) {
					data = addCategoryData(data, "DHCPEnabled", "True");
				} else {
					data = addCategoryData(data, "DHCPEnabled", "False");
				}
				
				
					// The lease and server fields are written whether or not DHCP is enabled; NULL
					// values are simply left out by addCategoryData.
					String DHCPLeaseObtained = rs.getString("DHCPLeaseObtained0");
					data = addCategoryData(data, "DHCPLeaseObtained", DHCPLeaseObtained);
					String DHCPLeaseExpires = rs.getString("DHCPLeaseExpires0");
					data = addCategoryData(data, "DHCPLeaseExpires", DHCPLeaseExpires);
					String DHCPServer = rs.getString("DHCPServer0");
					data = addCategoryData(data, "DHCPServer", DHCPServer);
				
				
				String IpAddress = rs.getString("Ipaddress0");
				if (IpAddress != null) {
					IpAddress = IpAddress.replaceAll(",", "-");
				}
				data = addCategoryData(data, "IpAddress", IpAddress);
				String Gateway = rs.getString("DefaultIPGateway0");
				if (Gateway != null) {
					Gateway = Gateway.replaceAll(",", "-");
				}
				data = addCategoryData(data, "Gateway", Gateway);
				String DnsServer = rs.getString("DNSServerSearchOrder0");
				if (DnsServer != null) {
					DnsServer = DnsServer.replaceAll(",", "-");
				}
				data = addCategoryData(data, "DnsServer", DnsServer);
				String Subnet = rs.getString("IPSubnet0");
				if (Subnet != null) {
					Subnet = Subnet.replaceAll(",", "-");
				}
				data = addCategoryData(data, "Subnet", Subnet);
				data = data + "/>";
			}
			data = data + "</Network>";
			outputText.put(oldMachineID, data);
		} catch (SQLException e) {
			this.failedInfo.add("network");
			logger.log(Level.WARNING, "Problem while Network Info process and adding to failedinfo list", e);
			return;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Problem while getting data ", e);
			e.printStackTrace();
			return;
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
	 * Looks up the adapter description for one MAC address with a parameterized query built on the
	 * nic SELECT. It returns '-' when no row matches or the query fails, the last row's
	 * Description0 when several rows match, and null when that column is NULL, in which case the
	 * caller leaves Name out. A null MAC address binds SQL NULL, which an equality test never
	 * matches, so the result is '-'.
	 */
	private String getNICNameByMacAddress(String macAddress) throws Exception {
		String nic = "-";
		String query = this.secondaryQueries.get("nic");
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String criteria = " where MACAddress0=?";
			query = query + criteria;
			stmt = this.connector.getConnection().prepareStatement(query);
			stmt.setString(1, macAddress);
			rs = stmt.executeQuery();
			while (rs.next()) {
				nic = rs.getString("Description0");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occured in fetching NIC name", e);
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
		return nic;
	}

	/**
	 * Adds one SoundCard element per machine from its first row. The duplicate check comes before
	 * the flush test, so any row after the first for a machine is skipped entirely. The element
	 * starts with '<SoundCard ' and addCategoryData adds its own space, which gives two spaces
	 * before the first attribute.
	 */
	private void getSoundCardInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (this.failedInfo != null && this.failedInfo.contains("soundcard")) {
			return;
		}
		logger.log(Level.INFO, "Sound Card Info processing.....");
		try {
			String query = this.queries.get("soundcard");

			query = query + critiria;
			stmt = this.connector.getConnection().createStatement();
			rs = stmt.executeQuery(query);
			Long oldMachineID = null;
			String data = "";
			ArrayList<Long> soundCardId = new ArrayList<Long>();
			while (rs.next()) {
				Long currentMachineID = rs.getLong("ResourceID");
				if (!soundCardId.contains(currentMachineID)) {
					soundCardId.add(currentMachineID);
					if (oldMachineID != null && !oldMachineID.equals(currentMachineID)) {
						outputText.put(oldMachineID, data);
						data = "";
					}
					if (data == null || "".equals(data)) {
						data = outputText.get(currentMachineID);
						data = data + "<SoundCard ";
					}
					oldMachineID = currentMachineID;

					String soundCardName = rs.getString("name0");
					data = addCategoryData(data, "SoundCardName", soundCardName);
					String soundCardManufacturer = rs.getString("manufacturer0");
					data = addCategoryData(data, "SoundCardManufacturer", soundCardManufacturer);
					data = data + "/>";
				}
			}
			outputText.put(oldMachineID, data);
		} catch (SQLException e) {
			this.failedInfo.add("soundcard");
			logger.log(Level.WARNING, "Problem while SoundCard Info process and adding to failedinfo list", e);
			return;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Problem while getting data ", e);
			e.printStackTrace();
			return;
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
 * Builds a numbered VideoCard section for each machine, as in getCPUInfo. AdapterRAM0 is written
 * unscaled, unlike the memory and disk sizes in the other collectors.
 */
private void getVideoCardInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (this.failedInfo != null && this.failedInfo.contains("videocard")) {
			return;
		}
		logger.log(Level.INFO, "Video Card Info processing.....");
		try {
			String query = this.queries.get("videocard");

			query = query + critiria;
			stmt = this.connector.getConnection().createStatement();
			rs = stmt.executeQuery(query);
			Long oldMachineID = null;
			String data = "";
			int count = 0;
			while (rs.next()) {
				Long currentMachineID = rs.getLong("ResourceID");
				if (oldMachineID != null && !oldMachineID.equals(currentMachineID)) {
					data = data + "</VideoCard>";
					outputText.put(oldMachineID, data);
					data = "";
					count = 0;
				}
				if (data == null || "".equals(data)) {
					data = outputText.get(currentMachineID);
					data = data + "<VideoCard>";
				}
				count++;
				data = data + "<VideoCard_" + count;
				oldMachineID = currentMachineID;

				String videoCardName = rs.getString("name0");
				data = addCategoryData(data, "VideoCardName", videoCardName);
				String videoCardChipset = rs.getString("VideoProcessor0");
				data = addCategoryData(data, "VideoCardChipset", videoCardChipset);
				Long videoCardMemory = rs.getLong("AdapterRAM0");
				if (videoCardMemory != null) {
					data = addCategoryData(data, "VideoCardMemory", videoCardMemory.toString());
				}
				data = data + "/>";
			}
			data = data + "</VideoCard>";
			outputText.put(oldMachineID, data);
		} catch (SQLException e) {
			this.failedInfo.add("videocard");
			logger.log(Level.WARNING, "Problem while VideoCard Info process and adding to failedinfo list", e);
			return;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Problem while getting data ", e);
			e.printStackTrace();
			return;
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
	 * Builds a numbered SerialPort section for each machine with the name, MaxBaudRate0 as
	 * BaudRate, and the status, following getCPUInfo.
	 */
	private void getSerialPortInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (this.failedInfo != null && this.failedInfo.contains("serialport")) {
			return;
		}
		logger.log(Level.INFO, "Serial Port Info processing.....");
		try {
			String query = this.queries.get("serialport");

			query = query + critiria;
			stmt = this.connector.getConnection().createStatement();
			rs = stmt.executeQuery(query);
			Long oldMachineID = null;
			String data = "";
			int count = 0;
			while (rs.next()) {
				Long currentMachineID = rs.getLong("ResourceID");
				if (oldMachineID != null && !oldMachineID.equals(currentMachineID)) {
					data = data + "</SerialPort>";
					outputText.put(oldMachineID, data);
					data = "";
					count = 0;
				}
				if (data == null || "".equals(data)) {
					data = outputText.get(currentMachineID);
					data = data + "<SerialPort>";
				}
				count++;
				data = data + "<SerialPort_" + count;
				oldMachineID = currentMachineID;

				String name = rs.getString("name0");
				data = addCategoryData(data, "Name", name);
				
				Long baudRate = rs.getLong("MaxBaudRate0");
				if (baudRate != null) {
					data = addCategoryData(data, "BaudRate", baudRate.toString());
				}
				String status = rs.getString("status0");
				data = addCategoryData(data, "Status", status);
				data = data + "/>";
			}
			data = data + "</SerialPort>";
			outputText.put(oldMachineID, data);
		} catch (SQLException e) {
			this.failedInfo.add("serialport");
			logger.log(Level.WARNING, "Problem while SerialPort Info process and adding to failedinfo list", e);
			return;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Problem while getting data ", e);
			e.printStackTrace();
			return;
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
 * Builds a numbered ParallelPort section for each machine that holds only the name and status.
 */
private void getParallelPortInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (this.failedInfo != null && this.failedInfo.contains("parallelport")) {
			return;
		}
		logger.log(Level.INFO, "Parellel Port Info processing.....");
		try {
			String query = this.queries.get("parallelport");

			query = query + critiria;
			stmt = this.connector.getConnection().createStatement();
			rs = stmt.executeQuery(query);
			Long oldMachineID = null;
			String data = "";
			int count = 0;
			while (rs.next()) {
				Long currentMachineID = rs.getLong("ResourceID");
				if (oldMachineID != null && !oldMachineID.equals(currentMachineID)) {
					data = data + "</ParallelPort>";
					outputText.put(oldMachineID, data);
					data = "";
					count = 0;
				}
				if (data == null || "".equals(data)) {
					data = outputText.get(currentMachineID);
					data = data + "<ParallelPort>";
				}
				count++;
				data = data + "<ParallelPort_" + count;
				oldMachineID = currentMachineID;

				String name = rs.getString("name0");
				data = addCategoryData(data, "Name", name);
				String status = rs.getString("status0");
				data = addCategoryData(data, "Status", status);
				data = data + "/>";
			}
			data = data + "</ParallelPort>";
			outputText.put(oldMachineID, data);
		} catch (SQLException e) {
			this.failedInfo.add("parallelport");
			logger.log(Level.WARNING, "Problem while ParallelPort Info process and adding to failedinfo list", e);
			return;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Problem while getting data ", e);
			e.printStackTrace();
			return;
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
	 * Builds a numbered USB section for each machine with the controller name and manufacturer.
	 * The key used for both the query and failedInfo is 'USB' in upper case, matching
	 * loadSQLViewQueries.
	 */
	private void getUSBInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (this.failedInfo != null && this.failedInfo.contains("USB")) {
			return;
		}
		logger.log(Level.INFO, "USB Info processing.....");
		try {
			String query = this.queries.get("USB");

			query = query + critiria;
			stmt = this.connector.getConnection().createStatement();
			rs = stmt.executeQuery(query);
			Long oldMachineID = null;
			String data = "";
			int count = 0;
			while (rs.next()) {
				Long currentMachineID = rs.getLong("ResourceID");
				if (oldMachineID != null && !oldMachineID.equals(currentMachineID)) {
					data = data + "</USB>";
					outputText.put(oldMachineID, data);
					data = "";
					count = 0;
				}
				if (data == null || "".equals(data)) {
					data = outputText.get(currentMachineID);
					data = data + "<USB>";
				}
				count++;
				data = data + "<USB_" + count;
				oldMachineID = currentMachineID;

				String name = rs.getString("name0");
				data = addCategoryData(data, "Name", name);
				String manufacturer = rs.getString("manufacturer0");
				data = addCategoryData(data, "Manufacturer", manufacturer);
				data = data + "/>";
			}
			data = data + "</USB>";
			outputText.put(oldMachineID, data);
		} catch (SQLException e) {
			this.failedInfo.add("USB");
			logger.log(Level.WARNING, "Problem while USB Info process and adding to failedinfo list", e);
			return;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Problem while getting data ", e);
			e.printStackTrace();
			return;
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
	 * Builds a numbered Printer section for each machine. DriverName0 is written as Model and
	 * ShareName0 as ServerName.
	 */
	private void getPrinterInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (this.failedInfo != null && this.failedInfo.contains("printer")) {
			return;
		}
		logger.log(Level.INFO, "Printer Info processing.....");
		try {
			String query = this.queries.get("printer");

			query = query + critiria;
			stmt = this.connector.getConnection().createStatement();
			rs = stmt.executeQuery(query);
			Long oldMachineID = null;
			String data = "";
			int count = 0;
			while (rs.next()) {
				Long currentMachineID = rs.getLong("ResourceID");
				if (oldMachineID != null && !oldMachineID.equals(currentMachineID)) {
					data = data + "</Printer>";
					outputText.put(oldMachineID, data);
					data = "";
					count = 0;
				}
				if (data == null || "".equals(data)) {
					data = outputText.get(currentMachineID);
					data = data + "<Printer>";
				}
				count++;
				data = data + "<Printer_" + count;
				oldMachineID = currentMachineID;

				String name = rs.getString("name0");
				data = addCategoryData(data, "Name", name);
				String model = rs.getString("DriverName0");
				data = addCategoryData(data, "Model", model);
				Long defaultPriority = rs.getLong("DefaultPriority0");
				// Default is True only when DefaultPriority0 is exactly 1; other values and NULL
				// give False.
				if (defaultPriority == 1) {
					data = addCategoryData(data, "Default", "True");
				} else {
					data = addCategoryData(data, "Default", "False");
				}
				String portName = rs.getString("PortName0");
				data = addCategoryData(data, "PortName", portName);
				String location = rs.getString("Location0");
				data = addCategoryData(data, "Location", location);
				String serverName = rs.getString("ShareName0");
				data = addCategoryData(data, "ServerName", serverName);
				
				data = data + "/>";
			}
			data = data + "</Printer>";
			outputText.put(oldMachineID, data);
		} catch (SQLException e) {
			this.failedInfo.add("printer");
			logger.log(Level.WARNING, "Problem while Printer Info process and adding to failedinfo list", e);
			return;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Problem while getting data ", e);
			e.printStackTrace();
			return;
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
	 * Builds a numbered HotFix section for each machine; every field, including InstalledOn0, is
	 * passed through as text.
	 */
	private void getHotFixInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (this.failedInfo != null && this.failedInfo.contains("hotfix")) {
			return;
		}
		logger.log(Level.INFO, "HotFix Info processing.....");
		try {
			String query = this.queries.get("hotfix");

			query = query + critiria;
			stmt = this.connector.getConnection().createStatement();
			rs = stmt.executeQuery(query);
			Long oldMachineID = null;
			String data = "";
			int count = 0;
			while (rs.next()) {
				Long currentMachineID = rs.getLong("ResourceID");
				if (oldMachineID != null && !oldMachineID.equals(currentMachineID)) {
					data = data + "</HotFix>";
					outputText.put(oldMachineID, data);
					data = "";
					count = 0;
				}
				if (data == null || "".equals(data)) {
					data = outputText.get(currentMachineID);
					data = data + "<HotFix>";
				}
				count++;
				data = data + "<HotFix_" + count;
				oldMachineID = currentMachineID;

				String hotFixID = rs.getString("HotFixID0");
				data = addCategoryData(data, "HotFixID", hotFixID);
				String installedBy = rs.getString("InstalledBy0");
				data = addCategoryData(data, "InstalledBy", installedBy);
				String installedOn = rs.getString("InstalledOn0");
				data = addCategoryData(data, "InstalledOn", installedOn);
				String description = rs.getString("Description0");
				data = addCategoryData(data, "Description", description);
				data = data + "/>";
			}
			data = data + "</HotFix>";
			outputText.put(oldMachineID, data);
		} catch (SQLException e) {
			this.failedInfo.add("hotfix");
			logger.log(Level.WARNING, "Problem while HotFix Info process and adding to failedinfo list", e);
			return;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Problem while getting data ", e);
			e.printStackTrace();
			return;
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
	 * Builds a numbered UsersAccount section for each machine. LocalAccount0 equal to 1 gives
	 * LocalAccount="True", and anything else, NULL included, gives False.
	 */
	private void getUserAccountInfo(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (this.failedInfo != null && this.failedInfo.contains("useraccount")) {
			return;
		}
		logger.log(Level.INFO, "User Account Info processing.....");
		try {
			String query = this.queries.get("useraccount");

			query = query + critiria;
			stmt = this.connector.getConnection().createStatement();
			rs = stmt.executeQuery(query);
			Long oldMachineID = null;
			String data = "";
			int count = 0;
			while (rs.next()) {
				Long currentMachineID = rs.getLong("ResourceID");
				if (oldMachineID != null && !oldMachineID.equals(currentMachineID)) {
					data = data + "</UsersAccount>";
					outputText.put(oldMachineID, data);
					data = "";
					count = 0;
				}
				if (data == null || "".equals(data)) {
					data = outputText.get(currentMachineID);
					data = data + "<UsersAccount>";
				}
				count++;
				data = data + "<UsersAccount_" + count;
				oldMachineID = currentMachineID;

				String name = rs.getString("name0");
				data = addCategoryData(data, "Name", name);
				String domain = rs.getString("domain0");
				data = addCategoryData(data, "Domain", domain);
				String fullName = rs.getString("FullName0");
				data = addCategoryData(data, "FullName", fullName);
				String description = rs.getString("description0");
				data = addCategoryData(data, "Description", description);
				Long localAccount = rs.getLong("LocalAccount0");
				if (localAccount == 1) {
					data = addCategoryData(data, "LocalAccount", "True");
				} else {
					data = addCategoryData(data, "LocalAccount", "False");
				}
				
				String status = rs.getString("status0");
				data = addCategoryData(data, "Status", status);
				String SID = rs.getString("SID0");
				data = addCategoryData(data, "SID", SID);
				
				data = data + "/>";
			}
			data = data + "</UsersAccount>";
			outputText.put(oldMachineID, data);
		} catch (SQLException e) {
			this.failedInfo.add("useraccount");
			logger.log(Level.WARNING, "Problem while UserAccount Info process and adding to failedinfo list", e);
			return;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Problem while getting data ", e);
			e.printStackTrace();
			return;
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
	 * Appends numbered Software_N elements to each machine's text, which getSoftwareInfo has
	 * already opened with InstalledProgramsList. Rows with a NULL name are skipped, as are rows
	 * whose trimmed name is already in softwareList; count numbers only the entries actually
	 * written. Every entry gets Usage="Not Known".
	 */
	private void getInstalledSoftwares(ArrayList<Long> subList, Map<Long, String> outputText, String critiria) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (this.failedInfo != null && this.failedInfo.contains("installedsoftware")) {
			return;
		}
		logger.log(Level.INFO, "Installed Software 32 bit Info processing.....");
		try {
			String query = this.queries.get("installedsoftware");

			query = query + critiria;
			stmt = this.connector.getConnection().createStatement();
			rs = stmt.executeQuery(query);
			Long oldMachineID = null;
			String data = "";
			ArrayList<String> softwareList = new ArrayList<String>();
			int count = 0;
			while (rs.next()) {
				Long currentMachineID = rs.getLong("ResourceID");
				if (oldMachineID != null && !oldMachineID.equals(currentMachineID)) {
					outputText.put(oldMachineID, data);
					data = "";
					// softwareList and count restart for each machine, so both the duplicate check
					// and the numbering apply per machine.
					softwareList.clear();
					count = 0;
				}
				if (data == null || "".equals(data)) {
					data = outputText.get(currentMachineID);
				}
				oldMachineID = currentMachineID;

				String name = rs.getString("ARPDisplayName0");
				// skip software names already listed for this machine
				if ((softwareList != null && name != null && !softwareList.contains(name.trim()))) {
					count++;
					data = data + "<Software_" + count;
					data = addCategoryData(data, "Name", name);
					softwareList.add(name);
					String key = rs.getString("ProductID0");
					data = addCategoryData(data, "Key", key);
					String installedDate = rs.getString("InstallDate0");
					data = addCategoryData(data, "InstallDate", installedDate);
					String vendor = rs.getString("publisher0");
					data = addCategoryData(data, "Vendor", vendor);
					String version = rs.getString("ProductVersion0");
					data = addCategoryData(data, "Version", version);
					data = addCategoryData(data, "Usage", "Not Known");
					data = data + "/>";
				}
			}
			// Unlike the other collectors, this guard stops a result with no rows from creating a
			// null-key entry.
			if (oldMachineID != null) {
				outputText.put(oldMachineID, data);
			}
		} catch (SQLException e) {
			this.failedInfo.add("installedsoftware");
			logger.log(Level.WARNING, "Problem while InstalledSoftware Info process and adding to failedinfo list", e);
			return;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Problem while getting data ", e);
			e.printStackTrace();
			return;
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
	 * Appends one space-led attribute, category="content", to outputText and returns the new
	 * string. A null category or null content leaves outputText unchanged, so that attribute is
	 * simply absent. Content is escaped and then trimmed, so ' a<b ' becomes 'a&lt;b'.
	 */
	private String addCategoryData(String outputText, String category, String content) throws Exception {
		if (category != null && content != null) {
			// Ampersands are escaped first; escaping them later would turn the '&' of '&quot;',
			// '&lt;' and the others into '&amp;quot;' and so on. Example: Tom & "Jerry" becomes
			// Tom &amp; &quot;Jerry&quot;.
			if(content.contains("&")) {
				content = content.replaceAll("&", "&amp;");
			}
			if (content.contains("\"")) {
				content = content.replaceAll("\"", "&quot;");
			}
			if (content.contains("<")) {
				content = content.replaceAll("<", "&lt;");
			}
			if (content.contains(">")) {
				content = content.replaceAll(">", "&gt;");
			}
			if (content.contains("'")) {
				content = content.replaceAll("'", "&apos;");
			}
			outputText = outputText + " " + category + "=" + "\"" + content.trim() + "\"";
		}
		
		return outputText;
	}

	/**
	 * Returns the first column, MachineID, of every System_Data row in the order returned; these
	 * IDs become the IN lists of all batches. Any failure is logged and rethrown, which stops
	 * startSchedule before any batch runs.
	 */
	private ArrayList<Long> getAllMachineIDs() throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> machineIDs = new ArrayList<Long>();

		try {
			stmt = this.connector.getConnection().createStatement();
			rs = stmt.executeQuery("select MachineID,Name0 from System_Data");
			while (rs.next()) {
				machineIDs.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Problem to get all machine name and id's");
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
	 * Maps DriveType0 codes 1 to 6 to labels, so 3 gives Local Disk; any other value, including
	 * the 0 read for NULL, gives Unknown.
	 */
	private String getDiskType(Long type) {
		String diskTypeStr = "Unknown";
		if (type == 1) {
			diskTypeStr = "No Root Directory";
		} else if (type == 2) {
			diskTypeStr = "Removable Disk";
		} else if (type == 3) {
			diskTypeStr = "Local Disk";
		} else if (type == 4) {
			diskTypeStr = "Network Drive";
		} else if (type == 5) {
			diskTypeStr = "Compact Disc";
		} else if (type == 6) {
			diskTypeStr = "RAM Disk";
		}
		return diskTypeStr;
	}

	/**
	 * Counts the log files named sccmscannerlog_<sccmId>_*. At five or more, it deletes only the
	 * single file with the oldest modification time and returns true; otherwise it returns false.
	 * It runs before the new log file exists, so it never picks the file about to be written. The
	 * folder must already exist, which initGlobalDirectories ensures.
	 */
	private static boolean checkAndDoLogDirectoryManagement(String sccmId) {
		File logFolder = new File("..//logs//SCCMLogs");
		File[] listOfLogs = logFolder.listFiles();
		long currTime = System.currentTimeMillis();
		int count = 0;
		for (int i = 0;i<listOfLogs.length;i++) {
			if(listOfLogs[i].isFile() && listOfLogs[i].getName().startsWith("sccmscannerlog_" + sccmId + "_")){	
				count = count + 1;
			}
		}
		
		// with five or more logs for this SCCM, delete the oldest one
		if(count >=5) {
			// A file's age is now minus its last-modified time, and the file with the largest age
			// is the oldest. A maxModTime of 0 means no candidate yet, so the first matching file
			// becomes the starting candidate. Ages of 9000, 4000 and 12000 ms select the third
			// file.
			int lastModIndex = -1;
			long maxModTime = 0;
			for (int i = 0;i<listOfLogs.length;i++) {
				if(listOfLogs[i].isFile() && listOfLogs[i].getName().startsWith("sccmscannerlog_" + sccmId + "_")){	
					if(maxModTime == 0){
						maxModTime = currTime - listOfLogs[i].lastModified();
						lastModIndex = i;
					}else {
						long diff = currTime - listOfLogs[i].lastModified();
						if(diff > maxModTime){
							maxModTime = diff;
							lastModIndex = i;
						}
					}
				}
			}
			if(lastModIndex != -1) {
				// Only one file is removed per run, so a folder that already holds more than five
				// matching logs shrinks by one each run.
				listOfLogs[lastModIndex].delete();
			}
			return true;
		}
		return false;
	}

	/**
	 * Creates, with their parents, the log folder, the SCCMAudit summary folder and the
	 * sccminternal folder that holds the history files. All paths are relative to the process
	 * working directory, so the program must be started from a folder with the expected parent.
	 */
	private static void initGlobalDirectories() {
		File logFolder = new File("..//logs//SCCMLogs");
		File summaryFolder = new File("..//conf//SCCMAudit//summary");
		File listFolder = new File("..//conf//SCCMAudit//sccminternal");
		if(!logFolder.exists()) {
			logFolder.mkdirs();
		}

		if(!summaryFolder.exists()){
			summaryFolder.mkdirs();
		}

		if(!listFolder.exists()) {
			listFolder.mkdirs();
		}
	}

	/**
	 * Called by main before startSchedule; the value is written into every XML file and into the
	 * summary request.
	 */
	private void setAuditTokenForScan(String auditToken){
		auditId = auditToken;
	}

	private void setSiteId(String currentSiteId){
		this.siteId = currentSiteId;
	}
	
	/**
	 * Expects at least ten arguments: args[6] is the sccmId used in log, history and XML file
	 * names, args[7] the audit token, args[8] the site ID and args[9] the summary URL. The whole
	 * array goes to DBConnector, with a '-' in args[0] turned into an empty string. Fewer
	 * arguments throw before logging is set up. Directories must exist before initLogger, and the
	 * setters must run before startSchedule.
	 */
	public static void main(String args[]) {
		String sccmId = args[6];
		if ("-".equals(args[0])) {
			args[0] = "";
		}
		postURL = args[9];
		// Logged before initLogger runs, so this line goes to the default console handler, not to
		// the log file.
		logger.log(Level.INFO, "SCCM Scheduler Started and will report to "+args[9]);
		initGlobalDirectories();
		initLogger(sccmId);
		String auditToken = args[7];
		String currentSiteId = args[8];
		logger.log(Level.INFO, "SCCM Scheduler Started");
		
		try {
			SCCMScanner scanner = new SCCMScanner(args);
			scanner.setAuditTokenForScan(auditToken);
			scanner.setSiteId(currentSiteId);
			scanner.startSchedule(sccmId);
			for (Handler h : logger.getHandlers()) {
			    h.close();   //must call h.close or a .LCK file will remain.
			}
			logger.log(Level.INFO,"SCCM Scheduler Completed.\n");
		} catch (IOException e) {
			logger.log(Level.WARNING,"Issue occured during File Creation as IOException is thrown.");
		} catch (Exception e) {
			logger.log(Level.WARNING, "Problem in sccm scanner.", e);
		}
	}
	
}
