/*
 * Switches the product's configured database between PostgreSQL and Microsoft SQL Server and
 * creates the target database. main dispatches on argument count: one argument starts the console
 * wizard (update) or the GUI, seven name=value arguments rewrite the config and create the
 * database without prompts, and no arguments open the GUI. Settings pass through
 * conf/database_params.conf, which updateDBConfigFile swaps with per-type copies
 * (database_params.conf_pgsql, database_params.conf_mssql) before updateDBParams edits it; the
 * report upload tool's database_connection_params.conf is kept in step. createDB connects, issues
 * CREATE DATABASE, falls back to a build-number check when that fails, and for SQL Server prepares
 * the database with a master key. Static state is set once at class load, so the params file must
 * exist before the class is used.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.zoho.client.report.tool.ZohoReportUploadDataFromDB;
import com.calvodex.db.adapter.mssql.SDMssqlDBAdapter;
import com.calvodex.servicedesk.security.VulnerabilityUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;
import com.zoho.mickey.exception.DataBaseException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *  Tool to change the database server (PostgreSQL or MSSQL)
 *
 **/
public class ChangeDBServer {

	private static final String MSURL = "jdbc:sqlserver://";
	private static final String MSURL_1 = ";Tds=8.0;PrepareSql=3;XaEmulation=false;";
	/**
	 * Driver class names are loaded with Class.forName in getConnectionURL and isDBServerRunning
	 * before DriverManager opens a connection.
	 */
	private static final String MSDRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	private static final String PGURL = "jdbc:postgresql://";
	private static final String PGDRIVER = "org.postgresql.Driver";
	/**
	 * Database name used for PostgreSQL connections made before the target database exists, and
	 * the name passed to ConnectionUtil in populateSuperUser.
	 */
	private static final String ANSPOSTGRES = "postgres";

	/**
	 * Log of the console wizard; opened on changedbserver.log in update and closed in its finally
	 * block.
	 */
	private PrintWriter log=null;
	private static boolean isWindowsOS = false;
        /**
         * Product root taken from SDDataManager once when the class loads; the static block,
         * updateDBConfigFile, updateDBParams and appendSuperUserKey build their conf paths from
         * it.
         */
        private static String serverHome = SDDataManager.getInstance().getRootDir();
        private static String separator = File.separator;
        private static String dbUserName = "";
        private static String dbPassword = "";
	/**
	 * 1 when database_params.conf pointed at PostgreSQL at class load, 2 otherwise.
	 */
	private static int oldDBType;
	private static HashMap confNameVsProps = new HashMap();

        static{

		// An os.name containing windows in any case enables the Windows Authentication choice in
		// the console wizard.
		String osname=System.getProperty("os.name");
		osname=osname.toLowerCase();
		if(osname.indexOf("windows") != -1){
			isWindowsOS=true;
		}
	  	// Runs at class load: if the params file cannot be read, getOldDBType exits the JVM with
	  	// status 2 before main gets control.
	  	File dbParamsConfFile = new File(serverHome + separator+"conf"+separator+"database_params.conf");
	  	oldDBType = getOldDBType(dbParamsConfFile);
		
        }
		
		public static boolean getIsWindowsOS() {
		    return isWindowsOS;
		} 
	
	/**
	 * Argument counts other than 0, 1 and 7 do nothing.
	 */
	public static void main(String args[]) throws Exception{
		if(args.length==1){
			/**Console**/
			if("--console".equals(args[0].trim())){
				// Only --console, after trimming, starts the text wizard; any other single
				// argument opens the GUI.
				new ChangeDBServer().update();
			}else{
				/**Gui display**/
				ChangeDBServerGUI.main(args);
				
			}
		}
		else if(args.length==7){
			/**Create database using parameters given in command line**/
			String un[]=args[3].split("=");
			// Each argument is key=value and only the part after the first '=' is kept. A bare
			// user= or password= splits into one element, so those two default to empty, while
			// positions 0, 1, 2 and 5 (type, host, port, database name) must carry a value after
			// '='.
			String username = (un.length==1) ? "" : un[1].trim();
			String pw[] = args[4].split("=");
			String pwd = (pw.length==1) ? "" : pw[1].trim();
			// The config is rewritten before the database is created, with Windows authentication
			// off.
			new ChangeDBServer().updateDBConfigFile(
								args[0].split("=")[1].trim(),
								args[1].split("=")[1].trim(), 
								args[2].split("=")[1].trim(),
								username,
								pwd,
								args[5].split("=")[1].trim(),false 
								);
			ConsoleOut.println("---- Creating Database------");		
			// Does not return: createDBFromInstallWizard ends the JVM with a status code.
			createDBFromInstallWizard(
					args[0].split("=")[1].trim(),
					args[1].split("=")[1].trim(), 
					args[2].split("=")[1].trim(),
					username,
					pwd,
					args[5].split("=")[1].trim() 
			);
		}	
		else if(args.length==0){
			/**gui display**/
			ChangeDBServerGUI.main(args);
		}
		
	
	}
	/**
	* For creating Database.
	**/
	public static void createDBFromInstallWizard(String stype,String server, String port,String user,String pword,String dbName) throws Exception{
		/** 
		* exit with status
		* 0 means success
		* 1 means  not sucess 
		* 2 means something went wrong
		**/
		String message = null;
		
		// An exception is turned into its message so the status mapping below still runs.
		try{
			message = createDB(stype,server,port,user,pword,dbName);	
		}catch(Exception ex){
			message = ex.getMessage();
		}
		
		// The exit status comes from the message text: a message containing Database created gives
		// 0, a build mismatch or an existing database gives 1, and anything else gives 2. The
		// existing-database check matches only when the database name is Servicedesk, because
		// createDB puts the name into that message. Changing the wording in createDB changes these
		// codes.
		if(message.contains("Database created")){
			System.exit(0);
		}else if(message.contains("Database server not configured because the database server is compatible to build") || (message.contains("Already Servicedesk DB is available"))){
			System.exit(1);
		}else{
			System.exit(2);
		}
	
	}

		
	/**
	 * Uses no master key and SQL authentication. update calls it for PostgreSQL, and the
	 * install-wizard path calls it for either type.
	 */
	public static String createDB(String stype, String server, String port, String user,String pword,String dbName) throws Exception {
		String message = createDB(stype,server,port,user,pword,dbName,null,false);
		return message;
		
	}
	
	/**
	* For creating Database.
	**/
	public static String createDB(String stype, String server, String port,String user,String pword,String dbName,String masterKey,boolean isWindowsAuth) throws Exception
	{
		// Returns a status message that callers match by text, and throws only from a few steps.
		// Steps: connect without the target database, refuse old SQL Server versions, and run
		// CREATE DATABASE. If that fails after a connection opened, it reconnects to the named
		// database and compares its NEW_BUILD_NO with the installed build. Last, for mssql only
		// and when no build mismatch was found, it prepares encryption with the master key.
		String message = "";
		String dbUrl  = null;
		Connection conn  = null;
		Statement stmt = null;
		boolean dbConfsuccess=true;
		String dataBase = dbName;
		// Help page appended to the message when master-key preparation fails with a
		// DataBaseException.
		String url = "https://docs.vendor.example/database-errors-troubleshoot.html";
		
		ConsoleOut.println("========================================================\n");
		ConsoleOut.println(" Database = " + dataBase);
		ConsoleOut.println("========================================================\n");
			
		// dataBase is the dbName parameter, so this rejects only a null name.
		if(dataBase == null){
			throw new Exception("Unknown product [ "+dataBase+" ]");
		}
		
		// PostgreSQL setups first check the credential audit table through ConnectionUtil and may
		// append superuser_pass to database_params.conf.
		if("postgres".equals(stype))	{
			populateSuperUser();
		}
		
 		try{
			if("mssql".equals(stype)){
				// A SQL Server URL without a database connects to the login's default database.
				// PostgreSQL needs a database in the URL, so the postgres database is used.
				dbUrl = getConnectionURL(stype,server,port,null,isWindowsAuth);
			}else{
				dbUrl = getConnectionURL(stype,server,port,ANSPOSTGRES,isWindowsAuth);
			}
			conn = DriverManager.getConnection(dbUrl, user, pword);
			/* Check if sql server version is > 2005 (i.e like 2008,2012 or greater) */
			if("mssql".equals(stype))	{
				// A major version of 9 or below is refused. The message contains Microsoft SQL
				// Server 2005, which update looks for so that it skips saving the config.
				if(!checkMssqlVersion(conn)){
				  if ((conn != null) && !conn.isClosed()) {
		                          conn.close();
		                  }		
				  return "Microsoft SQL Server 2005 is not supported. Please upgrade to a supported version.\n"+
						"You can find the supported SQL versions here \n https://docs.vendor.example/introduction/service-desk-system-requirements.html%24sql";
				}
			}
			stmt = conn.createStatement();
			// The name is quoted for the server type, and PostgreSQL names are lower-cased. A
			// failure here, such as a database that already exists, goes to the catch below.
			stmt.executeUpdate("create database " + quoteDatabaseName(stype, dataBase));
		 
			// createDBFromInstallWizard maps this text to exit status 0; after SQL Server
			// preparation, " and prepared." is appended.
			message = "Database created ";
		} catch(Exception e) {
			
			message = e.getMessage();
			// A failure is treated as a possibly existing database only when the server connection
			// had opened. When the connect itself failed, conn is null and the driver's message is
			// returned. Reconnecting to the named database throws out of createDB if that database
			// cannot be opened; the finally block still runs.
			if ((conn != null) && !conn.isClosed()) {
                                conn.close();
                                dbUrl = getConnectionURL(stype,server,port,dataBase,isWindowsAuth);
                                conn = DriverManager.getConnection(dbUrl, user, pword);
				stmt = conn.createStatement();
                                // NA marks a value not read. The comparison below runs only when
                                // the database supplied a build number.
                                String installedSDPBuildNo = "NA";
				String databaseBuildNo = "NA";
				String productName = SDDataManager.getInstance().getProductName();	
				ConsoleOut.println("productName : "+ productName);
				
				try{
					// Any failure while reading GlobalConfig, such as a missing table, is reported
					// as an already available database. Stand-alone mode is set on SDDataManager
					// before the installed build number is requested.
					ResultSet rs = stmt.executeQuery("select PARAMVALUE from GlobalConfig where CATEGORY = 'BuildNumber' and PARAMETER = 'NEW_BUILD_NO'");
					if(rs.next()){
						databaseBuildNo = rs.getString(1);
					}
					rs.close();
					SDDataManager.setStandAlone(Boolean.valueOf(true));
					
					installedSDPBuildNo = SDDataManager.getInstance().getBuildNumber();	
				}catch(Exception ex){
					message = "\n Already " + dataBase+" DB is available";
					ConsoleOut.println("WARNING : "+ ex.getMessage());
				}
				// Build numbers must match after trimming. For example, 14302 in the database and
				// 14302 installed gives Database created; 14302 against 14400 appends the mismatch
				// text and sets dbConfsuccess to false, so master-key preparation is skipped.
				if(databaseBuildNo != null && (!"NA".equals(databaseBuildNo))){
					ConsoleOut.println("========================================================\n");
					ConsoleOut.println("Product version from Installed location : "+ installedSDPBuildNo);
					ConsoleOut.println("Product version from database server : "+ databaseBuildNo);
					ConsoleOut.println("\n========================================================");
					if(databaseBuildNo != null && installedSDPBuildNo != null &&  databaseBuildNo.trim().equals(installedSDPBuildNo.trim()))
						message = "\n Database created";
					else{
						message = message+"\n Database server not configured because the database server is compatible to build "+ databaseBuildNo+" and\nnow you are installed "+installedSDPBuildNo+" build \nPlease Install the build "+databaseBuildNo+" and then try.";
						dbConfsuccess = false;
					}
				}
				
				// For one product name on SQL Server, reusing an existing database is always
				// reported as created. dbConfsuccess keeps its value, so preparation may still be
				// skipped.
				if(productName.equalsIgnoreCase("CalvoDex AssetExplorer") && "mssql".equals(stype)){
					message = "\n Database created";
				}

                        }
			else{	
				message = e.getMessage();
			}

 		} finally {
            // Closes the connection used for creating and checking; the preparation step below
            // opens its own connection to the target database.
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	
		// Master-key preparation runs only for mssql and only when no build mismatch was found,
		// including when an existing database was reused.
		if(dbConfsuccess){
			if("mssql".equals(stype)){
				try{
					dbUrl = getConnectionURL(stype,server,port,dataBase,isWindowsAuth);
					conn = DriverManager.getConnection(dbUrl, user, pword);
					stmt = conn.createStatement();
					Properties dbProps = new Properties();
					String fileName = null;
					String serverDir = SDDataManager.getInstance().getRootDir();
					/*
					* Prepare the database with the given master key
					*/
					String oldMasterKey = null;
					// masterKey arrives encrypted, because update encrypts it with AES-256 first.
					// It is decrypted here into the plain password that goes into the SQL below.
					String newMasterKey =CryptoUtil.decrypt(masterKey);
					try{
						fileName = serverDir+"/conf/Persistence/persistence-configurations.xml";
						// Connection properties come from the persistence configuration for mssql.
						// The adapter reads the generator under SQLGeneratorName, and
						// masterkey.password is replaced with the new key so that preparation uses
						// it.
						PersistenceInitializer.loadPersistenceConfigurations();
						dbProps = PersistenceInitializer.getConfigurationProps("mssql");
						String val = dbProps.getProperty("sqlgenerator");
						dbProps.setProperty("SQLGeneratorName", val);
						dbProps.setProperty("masterkey.open", "true");
						oldMasterKey = dbProps.getProperty("masterkey.password");
						dbProps.setProperty("masterkey.password",newMasterKey);
					}catch(Exception e){
						System.out.println("Error while parsing product-config.xml file "+e);
						e.printStackTrace();
						throw e;
					}
					// The adapter must be initialized with the edited properties before
					// prepareDatabase. Failures there arrive as a DataBaseException whose error
					// code errorMessages turns into a name.
					SDMssqlDBAdapter db = new SDMssqlDBAdapter();
					
					db.initialize(dbProps);
					db.prepareDatabase(conn);
					// Single quotes are doubled so the password stays inside the SQL string
					// literal; for example, ab'c becomes 'ab''c'.
					String sql = "OPEN MASTER KEY DECRYPTION BY PASSWORD = '"+newMasterKey.replace("'", "''")+"';";
					
					db.execute(stmt, sql);
					message = message+" and prepared.";
				}catch(DataBaseException d){
					
					if(d.getMessage() != null)
						System.out.println(d.getMessage());
					// Returns early with the error name and the help page. The text contains
					// Database server not configured, which callers treat as an error.
					message = message+"\n Database server not configured. "+errorMessages(d.getErrorCode())+ "\n For more info, go to "+url;
					return message;
				}
				catch(Exception e){
					message = "\n Database server not configured. ";
					// A wrong master key shows up as this driver message and gets its own hint;
					// other failures pass their message on.
					if(e.getMessage().contains("The key is not encrypted using the specified decryptor")){
						message = message+ "The entered Master Key password is invalid to access the database.\n For more details visit https://docs.vendor.example/ear-faqs.html";
					}else{
						message = message+ e.getMessage();
					}
					e.printStackTrace();
					return message;
				}finally{
					if ((conn != null) && !conn.isClosed()) {
				                 stmt.close();
				                 conn.close();
			                }
				}
				
			}
		}
		return message;
	}
	/**
	* Quotes the database name as an identifier for the given server type.
	**/
	private static String quoteDatabaseName(String stype, String name) {
		// SQL Server names go in brackets with ] doubled, so a]b becomes [a]]b]. Other names are
		// lower-cased with the English locale, which avoids locale-specific case rules, then
		// double-quoted with " doubled, so SDP becomes "sdp".
		if ("mssql".equals(stype)) {
			return "[" + name.replace("]", "]]") + "]";
		}
		return "\"" + name.toLowerCase(Locale.ENGLISH).replace("\"", "\"\"") + "\"";
	}
    /**
	* Utlity method for getting database url.
	**/
	private static String getConnectionURL(String stype,String server, String port,String database,boolean isWindowsAuth) throws Exception{
		String dbUrl = null;
		if("mssql".equals(stype)) {	
			if(database == null){
				dbUrl = MSURL + server + ":" + port + MSURL_1;
			}else{
				dbUrl = MSURL + server + ":" + port + ";DatabaseName="+database+MSURL_1;
			}	
			if(isWindowsAuth){
				dbUrl =dbUrl+"integratedSecurity=true;";
			}
			Class.forName(MSDRIVER);
		} 
		else if ("postgres".equals(stype)){
		    if(database == null){   
		    	dbUrl= PGURL + server+":"+port + "/"; 
		    }else{
		    	dbUrl= PGURL + server+":"+port + "/"+database; 
		    }
			Class.forName(PGDRIVER);			
		}
		
		return dbUrl;
	}
	/**
	* Utlity method for checking Database is running or not.
	**/
	public static String isDBServerRunning(String stype,String server, String port,String db,String user,String pword,boolean isWindowAuth) throws Exception {
		// Returns yes when a connection opens; otherwise it returns a reason for the user, and it
		// does not throw for connection errors. The SQL Server URL never names a database, so db
		// is used only for PostgreSQL. With Windows authentication, no user or password is passed.
		String isRunning = "yes";
		String dbUrl = null;
		if("mssql".equals(stype)) {			
			dbUrl = MSURL + server + ":" + port + MSURL_1 ;
			if(isWindowAuth){
				dbUrl =dbUrl+"integratedSecurity=true;";
			}
			Class.forName(MSDRIVER);		
		} else if ("postgres".equals(stype)){
			dbUrl= PGURL + server+":"+port + "/"+ db; 
			Class.forName(PGDRIVER);
		}

		Connection conn = null;
        try {
            try {
            	if(isWindowAuth)
            		conn = DriverManager.getConnection(dbUrl);
				else
					conn = DriverManager.getConnection(dbUrl, user, pword);	
            } catch (Exception e) {
				ConsoleOut.println("--------------------------------------------------");
				ConsoleOut.println(e.getMessage());
				ConsoleOut.println("--------------------------------------------------");
				// Matching uses an index greater than zero, so a phrase at the very start of the
				// message is not counted. refused is matched as written; the other phrases are
				// matched after lower-casing.
				if (e.getMessage().indexOf("refused") > 0) {
					if ("mssql".equals(stype)) {
						isRunning = "Connection refused  exception is thrown by SQL server when it is unable to connect to the server. \n"+
										"There may be a number of reasons why this could happen:\n\n" +
										"1)  The server name is misspelled or the port number is incorrect. \n"+
										"2)  SQL Server is not configured to use TCP/IP. Either enable TCP/IP from SQL Server's Network Utility app. \n"+
										"3)  There is a firewall blocking port 1433 on the server. "+
										"To check whether TCP/IP is enabled and \n"+
										"the port is not blocked you can use \"telnet <server_host> 1433\"\n" ;
					} else if ("postgres".equals(stype)) {
						isRunning = "Please verify the following\n\n" +
										"1)  Please check the PostgreSQL server is running or not\n" +
										"2)  The server name is misspelled or the port number is incorrect.\n" +
										"3)  If the PostgreSQL server is remote machine may be the firewall blocking the port number you have entered\n"+
										"4)  If none of the root causes matches please contact your system administrator";
						}
                } else if (e.getMessage().toLowerCase().indexOf("access denied") > 0) {
                    isRunning = "Access denied :-( please check the User name and password";
                } else if (e.getMessage().toLowerCase().indexOf("port out of range") > 0) {
                    isRunning = "Out of range :-( Invalid port number";
                } else if (e.getMessage().toLowerCase().indexOf("unknownhost") > 0) {
                    isRunning = "Unknown Host "+ server + " : Please check the server name you have entered";
                }else {
                   isRunning = e.getMessage();
                }
            }
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isRunning;
    }
	/**
	* Consol application for changing database server
	**/
    private void update() throws Exception { //No I18N
    	int iteration = 0;
    	try{
    		// The log is created in the working directory and flushes on each println.
    		log=new PrintWriter(new FileOutputStream("changedbserver.log"),true); //No I18N
    		log.println("************************************************************"); //No I18N
    		log.println("\t\t DB Server Setup wizard Error Log");
    		log.println("************************************************************"); //No I18N
    		log.println("");//No I18N
    		// Stops before any prompt when SDClientUtil reports that the server is running,
    		// because the config files are rewritten below.
    		if(new SDClientUtil().isServerAlreadyRunning()){
				ConsoleOut.println("Server is running please shutdown and try again");
        		log.println("Server is running please shutdown and try again");
				return; 
	    	}
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			// Menu answers, host, port, user, password and database name come from
			// System.console(), which needs an interactive console. The authentication choice and
			// the master key are read through the System.in reader instead.
			Console console = System.console();
    		do{
    			iteration++;//No I18N
    			ConsoleOut.println("************************************************************"); //No I18N
	    		ConsoleOut.println("\t\t DB Server Setup wizard");
	    		ConsoleOut.println("************************************************************"); //No I18N
	    		ConsoleOut.println("");//No I18N
	    		ConsoleOut.println("\t 1) Setup POSTGRESQL Server");
	    		ConsoleOut.println("\t 2) Setup MSSQL Server");
	    		ConsoleOut.println("\t 3) Quit");
				ConsoleOut.print("\t\tGo to [1/2/3] : ");
				String command =console.readLine();
				// Any answer other than 1 or 2 ends the wizard, so 3 is not checked separately.
				if(!"1".equals(command.trim()) && !"2".equals(command.trim())){
					log.println("Exit [selecting option 4]");//No I18N
					break;//No I18N
				}
				boolean isWindowsAuth = false;
		        // The authentication choice is offered only for SQL Server on Windows. With
		        // Windows Authentication, user and password stay empty strings.
		        if ("2".equals(command.trim()) && isWindowsOS) {
		            ConsoleOut.println("\t 1) SQL Server Authentication");
		            ConsoleOut.println("\t 2) Windows Authentication");
		            ConsoleOut.print("\t Go to [1/2] : ");
		            isWindowsAuth = "2".equals(in.readLine().trim());
		        }
			    ConsoleOut.println("");//No I18N
			    ConsoleOut.print("               Host : ");//No I18N
			    String hostName = console.readLine();
				ConsoleOut.print("               Port : ");//No I18N
				String port = console.readLine();
				String user = "";
				String pwd = "";
				if (!isWindowsAuth) {
					ConsoleOut.print("               User : ");//No I18N
					user = console.readLine();
					ConsoleOut.print("           Password : ");//No I18N
					pwd = console.readLine();
				}
				ConsoleOut.print("            DB Name : ");//No I18N
				String dbName = console.readLine();
				String stype = "postgres";
				String masKey = "";
				if("2".equals(command.trim())){
					stype = "mssql";
					ConsoleOut.print("Master Key Password : ");//No I18N
					// The master key is typed in plain text here and encrypted before createDB.
					masKey = in.readLine();
				}	
				// Availability is only printed; setup continues even when the server cannot be
				// reached.
				String running = isDBServerRunning(stype,hostName,port,dbName,user,pwd,isWindowsAuth);
				if(!"yes".equals(running)){
					ConsoleOut.println("");//No I18N
					ConsoleOut.println("DB Server status : [ Not Available ]");//No I18N
				}else{
					ConsoleOut.println("");//No I18N
					ConsoleOut.println("DB Server status : [ Available ]");//No I18N
				}
				if("1".equals(command.trim())){
					log.println("Setting up PostgreSQL Server");//No I18N
					// For PostgreSQL the config is rewritten before the database is created, and
					// the success line is printed whatever createDB returned.
					updateDBConfigFile("postgres",hostName, port, user, pwd, dbName,false); 
					ConsoleOut.println("---- Creating Database------");
					String message = createDB(stype,hostName,port,user,pwd,dbName);
					String success = "PostgreSQL Sever configuration added successfully.";
					if(message.indexOf("Database server not configured") >= 0){
						ConsoleOut.println("Error : "+message);
					}else{
						ConsoleOut.println(message);
					}	
					ConsoleOut.println("----------------------------");
					ConsoleOut.println(success);
					break;//No I18N
				}else if("2".equals(command.trim())){
					log.println("Setting up MSSQL Server");//No I18N
					ConsoleOut.println("---- Creating Database------");
					/* encrypt maksterkey password */
					try{
						// The key is encrypted with AES-256 because createDB decrypts it again. If
						// encryption fails, the plain key is passed on.
						CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
						masKey = CryptoUtil.encrypt(masKey);
					}catch(Exception e){
						System.out.println("Exception while encrypting the maskterKey "+e);
					}
				
					String message = createDB(stype,hostName,port,user,pwd,dbName,masKey,isWindowsAuth);
					String success = "MS SQl Sever configuration added successfully.";
					if(message.indexOf("Database server not configured") >= 0 || message.indexOf("Microsoft SQL Server 2005") >= 0){
						ConsoleOut.println("Error : "+message);
					}else{
						// For SQL Server, the config and the encrypted master key in
						// customer-config.xml are written only after createDB reports no error.
						updateDBConfigFile("mssql",hostName, port, user, pwd, dbName,isWindowsAuth); 
						saveMasterKeyPassword(masKey);
						ConsoleOut.println(message);
					}	
					ConsoleOut.println("----------------------------");
					ConsoleOut.println(success);
					break;
				}
			}while(iteration < 4);
    	}catch(Exception e){
    			e.printStackTrace();
    			log.println(e.getMessage());
    	}
    	finally{
				if(log != null)
					log.close();
	}		
    }
	
	/**
	 * Reads connection details from database_params.conf, or from the saved copy for serverType
	 * when isSelectAction is set and serverType is not the active type. Returns an
	 * insertion-ordered map with the keys PORT, DATABASE, HOST, USER, PASSWORD (decrypted),
	 * masterKey, AOAG, windowsAuth (a Boolean) and url.
	 */
	public static HashMap getDBDetails(String serverType, boolean isSelectAction) throws Exception {
		String separator = File.separator;
		String currentDB = getActiveDBName();
		HashMap hash = new LinkedHashMap();
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                docFactory.newDocumentBuilder();
                String serverDir = SDDataManager.getInstance().getRootDir();
                Properties dbProps = new Properties();
                String dbParamConfFilePath = serverDir + File.separator + "conf" + File.separator + "database_params.conf";
		// The copy's suffix is _pgsql for postgres and _ plus serverType otherwise; for example,
		// mssql reads database_params.conf_mssql.
		if (isSelectAction && !currentDB.equals(serverType)) {
			dbParamConfFilePath = dbParamConfFilePath + "_";
			if ("postgres".equals(serverType)) {
				dbParamConfFilePath = dbParamConfFilePath + "pgsql";
			} else	{
				dbParamConfFilePath = dbParamConfFilePath + serverType;
			}
		}
		FileInputStream fileIS = null;
		try	{
			fileIS = new FileInputStream(new File(dbParamConfFilePath));
			dbProps.load(fileIS);
		}	catch (Exception e)	{
			e.printStackTrace();
			throw e;
		}	finally	{
			if (fileIS != null)
				fileIS.close();
		}
		String url = dbProps.getProperty("url");
		String userName = dbProps.getProperty("username");
		String password = dbProps.getProperty("password");
		String AOAG =  dbProps.getProperty("AOAG");
		// Passwords in params files are AES-256 encrypted by updateDBParams, so they are decrypted
		// here with the same implementation.
		CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
		password = CryptoUtil.decrypt(password); 
		String serverName = "";
		String port = "";
		String dbName = "";
		String hostPort = "";
		String masterKey = "";
		
		String[] urlSplit = url.split("//");
        String urlParams = urlSplit[1];
		if ("mssql".equals(serverType)) {
			// For mssql, the master key stored in the loaded mssql persistence configuration is
			// decrypted into the map.
			masterKey =  CryptoUtil.decrypt(getDefaultMasterKey());
		} 
		
		 if (url.indexOf("postgresql") != -1) {
			hostPort = urlParams.substring(0, urlParams.indexOf("/"));
			if (urlParams.contains("?")) {
				dbName = urlParams.substring(urlParams.indexOf("/") + 1, urlParams.indexOf("?"));
			} else {
				dbName = urlParams.substring(urlParams.indexOf("/") + 1, urlParams.length());
			}
		} else {
			// SQL Server URLs are split on ';'. The first segment is host:port, and DatabaseName
			// must be the second segment. For example, db1:1433;DatabaseName=sd;Tds=8.0 gives
			// hostPort db1:1433 and dbName sd.
			String[] splitStr = urlParams.split(";");
			hostPort = splitStr[0];
			String params = splitStr[1];
			params = params.substring(params.indexOf("DatabaseName"));
			if (params.indexOf(";") > 0) {
				params = params.substring(params.indexOf("DatabaseName"), params.indexOf(";"));
			}
			dbName = params.split("=")[1];
		}
		// A host without a colon leaves port empty.
		if (hostPort.contains(":")) {
			String[] splStr = hostPort.split(":");
			serverName = splStr[0];
			port = splStr[1];
		} else {
			serverName = hostPort;
		}
		hash.put("PORT", port);
		hash.put("DATABASE", dbName);
		hash.put("HOST", serverName);	
		hash.put("USER", userName);
		hash.put("PASSWORD", password);
		hash.put("masterKey", masterKey);
		hash.put("AOAG", AOAG);
		// windowsAuth is true when the URL carries integratedSecurity=true.
		hash.put("windowsAuth",(urlParams.contains("integratedSecurity=true")));
		hash.put("url", url);
		return hash;
	}
	/**
	*  For updating database_params.conf  
	**/	
	
	public void updateDBConfigFile(String server,String host,String port,String user,String pwd,String dbName,boolean isWindowsAuth) throws Exception{

		// Makes database_params.conf describe the chosen server. When switching type, the live
		// file is saved as the other type's copy and the chosen type's copy is copied over it.
		// updateDBParams then writes host, port, database, user and password, and the matching
		// customer-config.xml_<type> is passed to writeExtendedPersistenceConfFile. The report
		// tool's params are updated last.
		if("postgres".equals(server)){
			
			File dbParamsFile = new File(serverHome + separator+"conf"+separator+"database_params.conf");
			File dbParamsBackupFilePgsql = new File(serverHome + separator+"conf"+separator+"database_params.conf_pgsql"); 
			
			boolean isPrePgSQL = false;		
			// When PostgreSQL is already active, the file is edited in place, with no copy swap
			// and no persistence-config rewrite.
			isPrePgSQL = checkPgSQL(dbParamsFile);
			Properties dbProps = new Properties();
			if (isPrePgSQL) {
				try (FileInputStream in = new FileInputStream(dbParamsFile)) {
					dbProps.load(in);
				}
				updateDBParams(server,dbProps,user,pwd,host,port,dbName,isWindowsAuth);
				HashMap map = new HashMap();
				map.put("HOST",host);
				map.put("PORT",port);
				map.put("USER",user);
				map.put("PASSWORD",pwd);
				map.put("DATABASE",dbName);
				saveZReportsConfigDBParams(map,server,serverHome);
				return;
			}
			File dbParamsBackupFileMssql = new File(serverHome + separator+"conf"+separator+"database_params.conf_mssql");
			// Switching from SQL Server saves the live config as the _mssql copy before it is
			// overwritten.
			copyFileTo(dbParamsFile,dbParamsBackupFileMssql);
		
			if(!( dbParamsBackupFilePgsql.exists())){
					// Thrown after the _mssql copy has already been written.
					throw new Exception("database_params.conf_pgsql file is not present in conf folder. Please check and try.");
				}else{
					copyFileTo (dbParamsBackupFilePgsql,dbParamsFile);		
					try (FileInputStream in = new FileInputStream(dbParamsFile)) {
						dbProps.load(in);
					}
					updateDBParams(server,dbProps,user,pwd,host,port,dbName,isWindowsAuth);
					String xmlFile_pgsql = serverHome + separator+"conf"+separator+"customer-config.xml_pgsql";
					ConfigurationParser cryptInfo = new ConfigurationParser(xmlFile_pgsql);
					HashMap configMap = cryptInfo.getConfigurationValues();
					ConfigurationParser.writeExtendedPersistenceConfFile(configMap, null ,null , null);
				}
		}else{
				File dbParamsFile = new File(serverHome + separator+"conf"+separator+"database_params.conf");
				boolean isPrePgSQL = false;		
				isPrePgSQL = checkPgSQL(dbParamsFile);
			// Only a PostgreSQL config is saved as a copy. The live file is always rebuilt from
			// the _mssql copy before updateDBParams edits it, even when SQL Server was already
			// active.
			if(isPrePgSQL){
				File dbParamsBackupFilePgsql = new File(serverHome + separator+"conf"+separator+"database_params.conf_pgsql");
				copyFileTo (dbParamsFile,dbParamsBackupFilePgsql);
			}
				File dbParamsBackupFileMssql = new File(serverHome + separator+"conf"+separator+"database_params.conf_mssql");
				Properties dbProps = new Properties();
				if(!( dbParamsBackupFileMssql.exists())){
					throw new Exception("database_params.conf_mssql file is not present in conf folder. Please check and try.");
				}else{
					copyFileTo (dbParamsBackupFileMssql,dbParamsFile);
					try (FileInputStream in = new FileInputStream(dbParamsFile)) {
						dbProps.load(in);
					}
					updateDBParams(server,dbProps,user,pwd,host,port,dbName,isWindowsAuth);
					String xmlFile_mssql = serverHome + separator+"conf"+separator+"customer-config.xml_mssql";
					ConfigurationParser cryptInfo = new ConfigurationParser(xmlFile_mssql);
					HashMap configMap = cryptInfo.getConfigurationValues();
					ConfigurationParser.writeExtendedPersistenceConfFile(configMap, null ,null , null);
				}
			}
			HashMap map = new HashMap();
			map.put("HOST",host);
			map.put("PORT",port);
			// With Windows authentication, the report tool gets the full JDBC URL from the params
			// just written instead of user and password.
			if(!isWindowsAuth){
				map.put("USER",user);
				map.put("PASSWORD",pwd);
			}	
			else{
				map.put("CONNECTIONURL",ChangeDBServer.getDBDetails(server,false).get("url"));	
			}
			map.put("DATABASE",dbName);
			saveZReportsConfigDBParams(map,server,serverHome);
		}
	/**
	 * Rewrites the report tool's database_connection_params.conf line by line: a line containing a
	 * known key becomes KEY=value from map, and other lines are kept. The whole content is written
	 * back afterwards. Keys are tested by contains in the order shown, so a line is handled by the
	 * first key it contains.
	 */
	public static void saveZReportsConfigDBParams(HashMap map, String dbType, String serverDir) throws Exception{
		BufferedReader bfr = null;
		String content = null;
		
		try{
			bfr = new BufferedReader(new FileReader(serverDir+File.separator+"zreports"+File.separator+"uploadtool"+File.separator+"conf"+File.separator+"database_connection_params.conf"));
			String line = null;
			while((line = bfr.readLine()) != null){
				if(line.contains("HOSTNAME")){
					line = "HOSTNAME="+map.get("HOST");
				}else if(line.contains("DBTYPE")){
					// An unknown dbType leaves the DBTYPE line unchanged.
					if("mssql".equalsIgnoreCase(dbType)){
						line = "DBTYPE=sqlserver";
					}else if("postgres".equalsIgnoreCase(dbType)){
						line = "DBTYPE=postgresql";
					}
				}else if(line.contains("PORT")){
					line = "PORT="+map.get("PORT");
				}else if(line.contains("USERNAME")){
					// A key missing from map writes an empty value, which clears USERNAME and
					// PASSWORD under Windows authentication.
					line = "USERNAME=";
					if(map.containsKey("USER")){
						line +=map.get("USER");		
					}
				}else if(line.contains("PASSWORD")){
					line = "PASSWORD=";
					if(map.containsKey("PASSWORD")){
						// The password is stored encrypted with the upload tool's PwdEncryptor.
						line += ZohoReportUploadDataFromDB.PwdEncryptor.encrypt((String)map.get("PASSWORD"));
					}
				}else if(line.contains("DBNAME")){
					line = "DBNAME="+map.get("DATABASE");
				}else if(line.contains("CONNECTIONURL")){
					line = "CONNECTIONURL=";
					if(map.containsKey("CONNECTIONURL")){
						line +=map.get("CONNECTIONURL");		
					}
				}
				// Each kept line, including the last one, ends with a newline.
				if(content == null)
					content = line+"\n";
				else
					content = content+line+"\n";
			}
		}catch(Exception e){
				throw new Exception("Exception in reading the content from the database_connection_params.conf"+e.getMessage());
		}finally{
			if(bfr != null)
				bfr.close();
		}	
		FileWriter fw = null;
		try{
			
			// The file is read completely first because FileWriter truncates it when opened.
			fw = new FileWriter(serverDir+File.separator+"zreports"+File.separator+"uploadtool"+File.separator+"conf"+File.separator+"database_connection_params.conf");
	
			fw.write(content);
			
		}catch(Exception e){
			throw new Exception("Exception in writing the database_connection_params.conf"+e.getMessage());
		}finally{
			if(fw != null)
				fw.close();
		}	
	}
	
	/**
	 * Reports postgres only when url contains postgresql and a password is present; anything else,
	 * including a missing url, counts as mssql.
	 */
	public static String getActiveDBName() throws Exception {
		Properties prop = new Properties();			
		String dbParamConfFile = SDDataManager.getInstance().getRootDir()+"conf"+File.separator+"database_params.conf";
		try (FileInputStream in = new FileInputStream(dbParamConfFile)) {
			prop.load(in);
		}
		String url = prop.getProperty("url");
		String pwd = prop.getProperty("password");
		if (url != null && pwd != null && (url.indexOf("postgresql") != -1)) {
			return "postgres"; //No I18N
		} 
		return "mssql"; //No I18N
	}
	/**
	 * Returns 1 for PostgreSQL and 2 otherwise, using the same test as getActiveDBName. If the
	 * file cannot be read, the JVM exits with status 2. Because this runs from the static block,
	 * that happens while the class is loading.
	 */
	public static int getOldDBType(File src) {
		Properties prop = new Properties();
		try (FileInputStream in = new FileInputStream(src)) {
			prop.load(in);
		}catch (Exception e) {
			e.printStackTrace();
			System.exit(2);
		}
		String url = prop.getProperty("url");
		String pwd = prop.getProperty("password");
		if (url != null && pwd != null && (url.indexOf("postgresql") != -1)) {
			return 1;
		}
		else {
			return 2;
		}
	 }
	/**
	 * Applies the same PostgreSQL test as getActiveDBName to any params file, but read errors
	 * propagate instead of exiting.
	 */
	public static  boolean checkPgSQL(File src) throws Exception {
		Properties prop = new Properties();
		try (FileInputStream in = new FileInputStream(src)) {
			prop.load(in);
		}
		String url = prop.getProperty("url");
		String pwd = prop.getProperty("password");
		if (url != null && pwd != null && (url.indexOf("postgresql") != -1)) {
			return true;
		}else
			return false;
	}	
	private static void updateDBParams(String dbServer, Properties properties,String uname,String pwd,String sname,String sport,String db,boolean isWindowAuth) throws Exception {
		FileOutputStream out = null;
		// updateDBConfigFile copies the chosen type's file over the live one before calling this,
		// so these old host, port and database values match the url held in properties.
		HashMap<String, String> oldDBDetails = ChangeDBServer.getDBDetails(dbServer,false);
		try {
			if (properties != null) {
			File src = new File(serverHome + separator+"conf"+separator + "database_params.conf");
			String comments = "Updated hostname, port, database, username and password";
			// The old host, port and database name are read above; database_params.conf is
			// reopened for writing only just before store() runs.
			String url = properties.getProperty("url");
			if (url != null ) {
				String oldHost = oldDBDetails.get("HOST");
				String oldPort = oldDBDetails.get("PORT");
				String oldDBName = oldDBDetails.get("DATABASE");
				if("mssql".equals(dbServer)) {
					String domain = ChangeDBServer.getDomainName(uname,false);
					if(domain != null){
						url = url+";domain="+domain ;
						uname = ChangeDBServer.getDomainName(uname,true);
					}
					// Windows authentication drops any ;integratedSecurity=false and adds
					// ;integratedSecurity=true once; SQL authentication removes
					// ;integratedSecurity=true.
					if(isWindowAuth){
						url = url.replaceAll(";integratedSecurity=false", "");
						if(!url.contains("integratedSecurity")){
							url+=";integratedSecurity=true";
						}
					}else{
						url =url.replaceAll(";integratedSecurity=true", "");
					}
				}
				// Host, port and name are replaced as plain text. For example, old h1:1433 and sd
				// with new h2:1500 and sdnew turn //h1:1433;DatabaseName=sd into
				// //h2:1500;DatabaseName=sdnew.
				url = url.replace(oldHost+":"+oldPort,sname+":"+sport);
				url = url.replace(oldDBName,db);
					properties.put("url", url);
			}
			// A null user or password removes the key instead of writing an empty one. Passwords
			// are stored AES-256 encrypted.
			if(uname != null){
					properties.put("username", uname);
			}else{
					properties.remove("username");
			}		
			if (pwd != null) {
					CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
					pwd = CryptoUtil.encrypt(pwd);
					properties.put("password", pwd);	
					} else {
						properties.remove("password");
					}
					// The file is opened for writing only now. store writes the comment line and a
					// timestamp line before the properties.
					out = new FileOutputStream(src);
					properties.store(out, comments);
				}
		}
		catch (Exception e) {
				throw e;
			} finally {
				if (out != null) {
				out.close();
			}
		 }
		}
	/**
	 * Returns null when uname has no backslash. Otherwise it returns the part before the first
	 * backslash, or the part after it when isUser is true.
	 */
	public static String getDomainName(String uname,boolean isUser) throws Exception {
		String domain = null;	
		if(uname != null && (uname.indexOf("\\") != -1)) {
			int index = uname.indexOf("\\");
			domain = uname.substring(0, index);
			uname = uname.substring(index+1, uname.length());
			if(isUser){ domain = uname; }
		}
		return domain;
	}
	/**
	 * Copies character by character in the platform default charset, overwriting target.
	 */
	private static void  copyFileTo(File src,File target) throws IOException{

		FileReader in = new FileReader (src);
		FileWriter out = new FileWriter(target);
		int c;
		while ((c = in.read()) != -1)
		out.write(c);
		in.close();
		out.close();
	}
	
	/**
	 * Writes masKey as given (update passes the encrypted form) into the value attribute of each
	 * property whose name attribute contains masterkey.password. The whole customer-config.xml is
	 * then written back with indentation.
	 */
	public void saveMasterKeyPassword(String masKey) throws Exception {
		try{
			String sep = File.separator;
			String serverDir = SDDataManager.getInstance().getRootDir();
			String fileName = serverDir+sep+"conf"+sep+"customer-config.xml";
			
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			
			DocumentBuilder	docBuilder = docFactory.newDocumentBuilder();
			docFactory.setIgnoringElementContentWhitespace(true);
			docBuilder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
				try {
					// every external entity resolves to an empty document
					return new InputSource(new ByteArrayInputStream(("<?xml version='1.0' encoding='UTF-8'?>").getBytes()));
				}catch(Exception e){
					return null;
				}       
			}
		});
			Document doc = docBuilder.parse(new FileInputStream(fileName));
			doc.setXmlStandalone(true);
			// Scans every property element in the document, whichever configuration element holds
			// it.
			NodeList nodeList = doc.getElementsByTagName("property");
			for(int i=0;i<nodeList.getLength();i++){
				if(nodeList.item(i) != null){
						if((nodeList.item(i).getAttributes().getNamedItem("name")).toString().contains("masterkey.password")){
							nodeList.item(i).getAttributes().getNamedItem("value").setNodeValue(masKey);
						}	
				}
			}
			// Writes back to the same file that was parsed; parse has already read the input
			// completely.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StreamResult result = new StreamResult(new File(fileName));
			DOMSource source = new DOMSource(doc);
			transformer.transform(source, result);
		}catch(Exception e){
			System.out.println(" Exception while saving MaskerKey Password to customer-config.xml "+e);
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * Returns the masterkey.password of the loaded mssql persistence configuration in its stored,
	 * encrypted form, or empty when no mssql properties exist. Callers decrypt it.
	 */
	private static String getDefaultMasterKey() throws Exception{
		String val = "";
		try{
			PersistenceInitializer.loadPersistenceConfigurations();
			Properties props = PersistenceInitializer.getConfigurationProps("mssql");
			if(props != null){
				val = props.getProperty("masterkey.password");
			}
		}catch(Exception e){
			System.out.println(" Exception while parsing customer-config.xml file  "+e);
			e.printStackTrace();
			throw e;
		}
		return val;
	}
	/* Default MasterKey loading from customer-config.xml_mssql file */
	public static String loadDefaultMasterKeyfrom_mssql() throws Exception{
		String val = "";
		try{
			// Reads the saved SQL Server customer config directly rather than through
			// PersistenceInitializer. Every configuration element named mssql (any case) is
			// searched for masterkey.password, and the last match wins.
			File productconfigFile = new File(SDDataManager.getInstance().getRootDir()+"conf"+File.separator+"customer-config.xml_mssql");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = VulnerabilityUtil.getInstance().applyXXEFix(dbFactory);
			Document doc = dBuilder.parse(productconfigFile);
			NodeList nList = doc.getElementsByTagName("configuration");
			if(nList != null && nList.getLength() > 0){
				for (int i=0; i<nList.getLength(); i++) {
					Node node = nList.item(i);
					Element eElement = (Element)node;
					if(eElement.getAttribute("name").equalsIgnoreCase("mssql")) {
						NodeList children = eElement.getElementsByTagName("property");
						for(int j=0;j<children.getLength(); j++) {
							Node cnode = children.item(j);
							Element cElement = (Element)cnode;
							if(cElement.getAttribute("name").equalsIgnoreCase("masterkey.password")) {
								val = cElement.getAttribute("value");
							}
						}
					}
				}
			}
		}catch(Exception e){
				System.out.println("Exception while fetching the values from customer-config.xml_mssql."+e);
				e.printStackTrace();
				throw e;
		}
		// decrypt the master key password
		CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
		// Returned decrypted, unlike getDefaultMasterKey.
		val = CryptoUtil.decrypt(val);
		return val;
	}
	
	public static String errorMessages(int errorCode){
		String error_Message ="";
		// Maps adapter error codes from DataBaseException to names shown in createDB's failure
		// message; unlisted codes get a generic text.
		switch(errorCode){
		case 1002:
				error_Message = "MASTER_KEY_NOT_CREATED ";
				break;
		case 1003:
				error_Message = "CREATE_MASTER_KEY_FAILED ";
				break;
		case 1004:
				error_Message = "OPEN_MASTER_KEY_FAILED ";
				break;
		case 1005:
				error_Message = "ASSOCIATE_MASTER_KEY_WITH_SERVICE_MASTER_KEY_FAILED";
				break;
		case 1006:
				error_Message = "CERTIFICATE_NOT_CREATED";
				break;
		case 1007:
				error_Message = "CREATE_CERTIFICATE_FAILED";
				break;
		case 1010:
				error_Message = "CREATE_SYMMETRIC_KEY_FAILED";
				break;
		case 1015:
				error_Message = "ERROR_WHILE_RETRIVING_DATABASE_METADATA";
				break;
		case 1016:
				error_Message = "ERROR_WHILE_CREATING_STATEMENT";
				break;
		default:
				error_Message = "Error while preparing Database ";
				break;
		}
		return error_Message;
	}
public static boolean checkMssqlVersion(Connection conn)
	{
			DatabaseMetaData metaData = null;
        		boolean versionGrt2005 = true;
			int version = 0;

			try{
				metaData = conn.getMetaData();
				version = metaData.getDatabaseMajorVersion();
				// True only for a major version above 9, so 10 passes and 9 fails. A metadata
				// error also counts as unsupported.
				versionGrt2005 = (version > 9);
			}catch(SQLException sqle){
				ConsoleOut.println("Exception occurs while getting major version of SQL server " + sqle);
				return false;
			}

			if(!versionGrt2005) {
				ConsoleOut.println(" SQL version 2005 is not supported.");
				return false;
			}
		
		return true;
	}

	/**
	 * Appends superuser_pass to database_params.conf in three cases: no audit row exists for the
	 * postgres user, the lookup throws IOException, or its message contains does not exist. Other
	 * errors are only printed. In every case the finally block sets ConnectionUtil.stopDBServer
	 * and calls shutDownDB.
	 */
	public static void populateSuperUser(){
		Connection con = null;
		Statement stmt =null;
		ResultSet rs = null;
		try{
			con = ConnectionUtil.getConnection(ANSPOSTGRES);
			stmt = con.createStatement();
			rs = stmt.executeQuery("select * from DBCredentialsAudit where USERNAME = 'postgres'");
			if(!rs.next()){
				appendSuperUserKey();
			}
			rs.close();	
		}catch(IOException ex){
			appendSuperUserKey();
		}
		catch(Exception ex){
			if(ex.getMessage().indexOf("does not exist") >= 0){
				appendSuperUserKey();
			}else{
				ConsoleOut.println("Exception while populating super_user key in database_params file ## "+ex.getCause());
			}
		}finally{
			try{
				if((con != null) && !con.isClosed()){
					con.close();
				}	
				if(stmt != null && !stmt.isClosed()){
					stmt.close();
				}
				ConnectionUtil.stopDBServer = true;
				ConnectionUtil.shutDownDB();
			}catch(Exception ex){
				ConsoleOut.println("Exception  occurs while closing resources #### "+ex.getMessage());
			}	
		}
	
	}
	/**
	 * Appends superuser_pass with the encrypted value to the end of database_params.conf, with no
	 * line break before or after it. Errors are printed, not thrown.
	 */
	private static  void appendSuperUserKey()
	{
			try{
				String file = serverHome + separator+"conf"+separator+"database_params.conf";
				
				
				FileWriter fileWritter = new FileWriter(file,true);
				BufferedWriter bufferWritter = new BufferedWriter(fileWritter);
							
				String superUserPass = CryptoUtil.encrypt("SUPERUSER_PASSWORD_PLACEHOLDER");
				String data = "superuser_pass="+superUserPass;			
				bufferWritter.write(data);
				bufferWritter.close();
				fileWritter.close();
			}catch(Exception ex){
			
				ConsoleOut.println(" Exception while writing superuser property in file "+ex.getCause());
			}  
	}	 
}
