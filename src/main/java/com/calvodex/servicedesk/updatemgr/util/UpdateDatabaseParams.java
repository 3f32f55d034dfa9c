/*
 * An eagerly created singleton that loads three property files from the server conf directory: the
 * active database_params.conf and per-server copies for pgsql and mssql. It edits plain entries
 * and parameters embedded in the JDBC url, then writes back only the files that changed.
 * initialize() must run before any editing or writing, since the Properties fields stay null until
 * then. The active server type is worked out from the active file's url and password, and it
 * decides whether edits aimed at a server type also touch the active file.
 */
package com.calvodex.servicedesk.updatemgr.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateDatabaseParams {

	private static Logger logger = Logger.getLogger(UpdateDatabaseParams.class.getName());
	/**
	 * Read at class load; if server.dir is unset, string concatenation yields a path starting with
	 * "null".
	 */
	private static final String CONFDIR = System.getProperty("server.dir") + File.separator + "conf";
	private Properties dataBaseParams =null;
	private Properties dataBaseParams_pgsql=null;
	private Properties dataBaseParams_mssql=null;
	/**
	 * Hash snapshots taken in initialize(), compared by writeToFile() to detect edits.
	 */
	private int dataBaseParamsHash;
	private int dataBaseParamsPgsqlHash;
	private int dataBaseParamsMssqlHash;
	private static UpdateDatabaseParams updateDatabaseParams= new UpdateDatabaseParams();	
	
	private UpdateDatabaseParams(){
	}

	public static UpdateDatabaseParams getInstance() {
		return updateDatabaseParams;
	}
	
	/**
	 * A missing or empty file throws; files loaded earlier in this method stay assigned while the
	 * hashes keep their previous values.
	 */
	public void initialize() throws Exception {
		dataBaseParams = readProperties(CONFDIR + File.separator + "database_params.conf");
		dataBaseParams_pgsql = readProperties(CONFDIR + File.separator + "database_params.conf_pgsql");
		dataBaseParams_mssql = readProperties(CONFDIR + File.separator + "database_params.conf_mssql");
		dataBaseParamsHash=dataBaseParams.hashCode();
		dataBaseParamsPgsqlHash=dataBaseParams_pgsql.hashCode();
		dataBaseParamsMssqlHash=dataBaseParams_mssql.hashCode();
		
	}
	
	// Writes back only the property files whose contents changed since initialize()
	public void writeToFile() throws Exception{	
		String file = "";
		// A hash match means no write; for example, setting a value and then restoring the
		// original yields the same hash, so that file is skipped.
		if(dataBaseParams.hashCode()!=dataBaseParamsHash){
			file = CONFDIR + File.separator + "database_params.conf";
			writeToFile(dataBaseParams, file);
		}
		if(dataBaseParams_pgsql.hashCode()!=dataBaseParamsPgsqlHash){
			file = CONFDIR + File.separator + "database_params.conf_pgsql";
			writeToFile(dataBaseParams_pgsql, file);
		}
		if(dataBaseParams_mssql.hashCode()!=dataBaseParamsMssqlHash){
			file = CONFDIR + File.separator + "database_params.conf_mssql";
			writeToFile(dataBaseParams_mssql, file);
		}
	}
	
	private void writeToFile(Properties prop,String filePath) throws Exception{
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(filePath);
			prop.store(out, "");
			out.flush();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
		finally{
			try{
				if(out != null){
					out.close();
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			// Clears the set even when the write fails, so later reads through this instance find
			// no entries until initialize() runs again.
			prop.clear();
		}
	}

	private Properties readProperties(String file) throws Exception {
		FileInputStream in = null;
		Properties prop = new Properties();
		try {
			in = new FileInputStream(file);
			prop.load(in);
			// A file that loads with no entries is treated as a read failure.
			if ( (prop.size() <= 0) || (prop == null)) {
				throw new Exception("No properties found or colud not load properties");
			}
			return prop;
		}
		catch(Exception ex){
			logger.log(Level.SEVERE, "Could not read properties from file - "+file, ex);
			throw ex;
		}
		finally{
			try{
				if(in!=null){
					in.close();
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns null before initialize(); it reads only the active file, never the server copies.
	 */
	public String getDatabaseParam(String paramName) throws Exception{	
		String value = null;
		if(dataBaseParams != null){
			value = dataBaseParams.getProperty(paramName);
		}
		return value;
	}

	/**
	 * Updates both server copies; the active file is set by each of the two calls.
	 */
	public void setDatabaseParam(String paramName,String paramValue) throws Exception{
		setDatabaseParam(paramName, paramValue, "mssql");
		setDatabaseParam(paramName, paramValue, "pgsql");
	}
	
	/**
	 * The active file is always updated; a serverType other than "pgsql" or "mssql" updates only
	 * the active file.
	 */
	public void setDatabaseParam(String paramName,String paramValue,String serverType) throws Exception{
		if(serverType.equals("pgsql")){
			dataBaseParams_pgsql.setProperty(paramName, paramValue);
			logger.log(Level.INFO, "Added/Updated parameter - {0}={1} in database_params.conf_pgsql", new Object[]{paramName, paramValue});
		}
		if(serverType.equals("mssql")){
			dataBaseParams_mssql.setProperty(paramName, paramValue);
			logger.log(Level.INFO, "Added/Updated parameter - {0}={1} in database_params.conf_mssql", new Object[]{paramName, paramValue});
		}
		dataBaseParams.setProperty(paramName, paramValue);
		logger.log(Level.INFO, "Added/Updated parameter - {0}={1} in database_params.conf", new Object[]{paramName, paramValue});
	}
	
	public void removeDatabaseParam(String paramName) throws Exception{
		removeDatabaseParam(paramName,"mssql");
		removeDatabaseParam(paramName,"pgsql");
	}
	
	/**
	 * The active file changes only when serverType matches the current type; any serverType other
	 * than "mssql" falls to the pgsql copy.
	 */
	public void removeDatabaseParam(String paramName, String serverType) throws Exception{
		String currentDBServerType = getCurrentDBServerType();
		if(currentDBServerType.equals(serverType))
		{
			dataBaseParams.remove(paramName);
			logger.log(Level.INFO, "Removed parameter - {0} in database_params.conf", paramName);
		}
		if(serverType.equals("mssql"))
		{
			dataBaseParams_mssql.remove(paramName);
			logger.log(Level.INFO, "Removed parameter - {0} database_params.conf_mssql",paramName);
		}
		else{
			dataBaseParams_pgsql.remove(paramName);
			logger.log(Level.INFO, "Removed parameter - {0} database_params.conf_pgsql",  paramName);
		}
	}
	
	public String getDatabaseUrlParam(String paramName) throws Exception{
		String url = getDatabaseParam("url");
		String paramValue = getDatabaseUrlParam(paramName, url);
		return paramValue;
	}

	private String getDatabaseUrlParam(String paramName,String url){
		String value = null;
		String urlParams[] = null;
		// PostgreSQL urls carry parameters after "?" separated by "&"; others use ";"
		if (url != null && url.contains("postgresql") && url.contains("?")) {
			url = url.split("\\?")[1];
			urlParams = url.split("&");
		} else if (url != null) {
			urlParams = url.split(";");
		}
		for(int i=0;i<urlParams.length;i++ )
		{
			if(urlParams[i].split("=")[0].trim().equals(paramName)){
				// Takes the text between the first and the second "=" as the value.
				value = urlParams[i].split("=")[1];
				return value;
			}
		}
		return null;
	}

	public String getHost() throws Exception {
		String host = null;
		String hostPort = getHostPort();
		if (hostPort.contains(":"))
			host = hostPort.split(":")[0];
		return host;
	}

	public String getPort() throws Exception {
		String port = null;
		String hostPort = getHostPort();
		// Returns the port as a string, for example "5432"; it is null when hostPort has no colon.
		if (hostPort.contains(":"))
			port = hostPort.split(":")[1];
		return port;
	}

	public String getDBName() throws Exception {
		String dbName = null;
		String url = getDatabaseParam("url");
		// For postgres the name sits between the first "/" after the host and an optional "?"; for
		// example, "dbhost:5432/sd?ssl=true" gives "sd". Other urls use their databaseName
		// parameter.
		String urlParams = url.split("//")[1];
		if (url.indexOf("postgresql") != -1) {
			if(urlParams.contains("?")) {
				dbName = urlParams.substring(urlParams.indexOf("/") + 1, urlParams.indexOf("?"));
			} else {
				dbName = urlParams.substring(urlParams.indexOf("/") + 1, urlParams.length());
			}
		} else {
			dbName = getDatabaseUrlParam("databaseName", url);
		}
		return dbName;
	}
	
	private String getHostPort() throws Exception {
		String hostPort = "";
		String url = getDatabaseParam("url");
		String urlParams = url.split("//")[1];
		if (url.indexOf("postgresql") != -1) {
			hostPort = urlParams.substring(0, urlParams.indexOf("/"));		
		} else {
			// For non-postgres urls, host and port are everything before the first ";".
			hostPort = urlParams.split(";")[0];		
		}
		return hostPort;
	}
	
	public void setDatabaseUrlParam(String paramName,String paramValue) throws Exception{
		setDatabaseUrlParam(paramName, paramValue, "mssql");
		setDatabaseUrlParam(paramName, paramValue, "pgsql");
	}
	
	public void setDatabaseUrlParam(String paramName,String newValue,String serverType) throws Exception{
		String oldValue = null,url=null; 
		String currentDBServerType = getCurrentDBServerType();
		// The same pattern as removeDatabaseParam: the active url is edited only for the current
		// server type, then the matching server copy is edited.
		if(currentDBServerType.equals(serverType)){
			url = dataBaseParams.getProperty("url");
			oldValue = getDatabaseUrlParam(paramName,url);
			url = setParamInUrl(url, paramName, oldValue, newValue);
			dataBaseParams.setProperty("url", url);
			logger.log(Level.INFO, "Added/Updated parameter in url - {0}={1} in database_params.conf", new Object[]{paramName, newValue});
		}
		if(serverType.equals("mssql")){
			url = dataBaseParams_mssql.getProperty("url");
			oldValue = getDatabaseUrlParam(paramName,url);
			url = setParamInUrl(url, paramName, oldValue, newValue);
			dataBaseParams_mssql.setProperty("url", url);
			logger.log(Level.INFO, "Added/Updated parameter in url - {0}={1} in database_params.conf_mssql", new Object[]{paramName, newValue});
		}
		else{
			url = dataBaseParams_pgsql.getProperty("url");
			oldValue = getDatabaseUrlParam(paramName,url);
			url = setParamInUrl(url, paramName, oldValue, newValue);
			dataBaseParams_pgsql.setProperty("url", url);
			logger.log(Level.INFO, "Added/Updated parameter in url - {0}={1} in database_params.conf_pgsql", new Object[]{paramName, newValue});
		}
	}
	
	public void removeDatabaseUrlParam(String paramName) throws Exception{
		removeDatabaseUrlParam(paramName, "mssql");
		removeDatabaseUrlParam(paramName, "pgsql");
	}
	
	public void removeDatabaseUrlParam(String paramName,String serverType) throws Exception{
		String oldValue = null,url=null; 
		String currentDBServerType = getCurrentDBServerType();
		if(currentDBServerType.equals(serverType)){
			url = dataBaseParams.getProperty("url");
			oldValue = getDatabaseUrlParam(paramName,url);
			// Only the "name=value" text is removed and its separator stays; for example, removing
			// a from "x;a=1;b=2" leaves "x;;b=2".
			url = url.replace(paramName+"="+oldValue, "");
			dataBaseParams.setProperty("url", url);
			logger.log(Level.INFO, "Removed parameter in url - {0}={1} in database_params.conf",  new Object[]{paramName, oldValue});
		}
		if(serverType.equals("mssql")){
			url = dataBaseParams_mssql.getProperty("url");
			oldValue = getDatabaseUrlParam(paramName,url);
			url = url.replace(paramName+"="+oldValue,"");
			dataBaseParams_mssql.setProperty("url", url);
			logger.log(Level.INFO, "Removed parameter in url - {0}={1} in database_params.conf_mssql",  new Object[]{paramName, oldValue});
		}
		else{
			url = dataBaseParams_pgsql.getProperty("url");
			oldValue = getDatabaseUrlParam(paramName,url);
			url = url.replace(paramName+"="+oldValue,"");
			dataBaseParams_pgsql.setProperty("url", url);
			logger.log(Level.INFO, "Removed parameter in url - {0}={1} in database_params.conf_pgsql",  new Object[]{paramName, oldValue});
		}
	}
	
	private String setParamInUrl(String url,String paramName,String oldValue,String newValue) throws Exception{
		if(oldValue!=null){
			url = url.replace(paramName+"="+oldValue,paramName+"="+newValue);
		}
		else{
			if(url.contains("postgresql")){
				if(url.contains("?")){
					if(url.charAt(url.length()-1)!='&'){
						url = url+"&";
					}
					url = url+paramName+"="+newValue;
				}
				else{
					url = url+"?"+paramName+"="+newValue;
				}
			}
			else{
				if(url.charAt(url.length()-1)!=';'){
					url = url+";";
				}
				url = url+paramName+"="+newValue;
			}
		}
		return url;
	}
	
	/**
	 * Reports "pgsql" only when the active url contains "postgresql" and a password entry exists;
	 * everything else, including calls before initialize(), reports "mssql".
	 */
	public String getCurrentDBServerType() throws Exception{
		String url = getDatabaseParam("url");
		String pwd = getDatabaseParam("password");
		if(url != null && pwd != null && url.indexOf("postgresql")!=-1){
			return "pgsql";
		}
		return "mssql";
	}
}
