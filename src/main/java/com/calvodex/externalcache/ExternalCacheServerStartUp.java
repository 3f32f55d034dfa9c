/*
 * Starts and stops a local Redis server for the external cache. startRedisServer checks the
 * START_REDIS_SERVER flag, the build type and a 64-bit architecture, then picks the Linux or
 * Windows path from os.name. Each path reads REDIS_PORT from GlobalConfig and clears any Redis
 * already answering on that port. It then writes a config from the bundled template with a fresh
 * random password and the REDIS_MAX_MEMORY limit, stores the password back in GlobalConfig,
 * launches redis-server as a child process and afterwards deletes the generated config. All paths
 * are relative, so everything depends on the JVM's working directory.
 */
package com.calvodex.externalcache;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;

public class ExternalCacheServerStartUp {
	
	/**
	 * Logs under ExternalCacheEntityHandler's class name, so this class's messages appear in that
	 * logger's output and follow its level settings.
	 */
	private static Logger logger = Logger.getLogger(ExternalCacheEntityHandler.class.getName());
	
	private ExternalCacheServerStartUp() {
		
	}
	
	/**
	 * Linux start path: read the port, free it, write the config, launch the bundled redis-server
	 * with that config and wait. Every failure is caught here and reported through the log, so
	 * callers never see an exception from this method.
	 */
	public static void startRedisServerForLinux(){
		boolean isException = false;
		try {
			
			SelectQuery globalConfigSelectQuery=null;
			String paramValue=null;
			globalConfigSelectQuery = new SelectQueryImpl(Table.getTable("GlobalConfig"));
			globalConfigSelectQuery.addSelectColumn(new Column("GlobalConfig", "*"));	
			
			Criteria criteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"RedisCache",QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("GlobalConfig","PARAMETER"),"REDIS_PORT",QueryConstants.EQUAL);
			globalConfigSelectQuery.setCriteria(criteria);
			// PARAMVALUE holds the port as text, for example "6379", which Integer.valueOf parses
			// next; a non-numeric value throws NumberFormatException and lands in the catch below.
			paramValue = (String) DataAccessUtil.getInstance().get(globalConfigSelectQuery).getRow("GlobalConfig").get("PARAMVALUE");
			
			// IsAvailable both tests and clears the port; config generation and launch run only
			// once it reports the port usable.
			if(IsAvailable(Integer.valueOf(paramValue))){
				logger.log(Level.INFO, "RedisServerForLinux : Starting Redis Server For Linux.....");
				logger.log(Level.INFO, "RedisServerForLinux : Please Wait For A While.....");
				// The config must exist before exec, because redis-server reads redis_conf.conf at
				// launch.
				generateRedisConfigFileForLinux(paramValue);
				// Relative paths resolve against the JVM's working directory, and Runtime.exec
				// splits this string on whitespace, so the paths cannot contain spaces.
				String command = "../redis-5.0.5/src/redis-server ../redis-5.0.5/redis_conf.conf";
				Runtime rt = Runtime.getRuntime();
				final Process process = rt.exec(command);
				final BufferedReader outputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				// Stdout is discarded on its own thread so the process cannot block on a full pipe.
				new Thread(new Runnable() {
					public void run() {
						try {
							while (outputReader.readLine() != null) {
							}
							outputReader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}).start();
				// Stderr is collected on a second thread and logged as one string, with lines
				// joined without separators, once the stream ends, which happens when the server
				// closes it or exits.
				final InputStreamReader errorInput = new InputStreamReader(process.getErrorStream());
				final BufferedReader bufferedReader = new BufferedReader(errorInput);
				new Thread(new Runnable() {
					public void run() {
						try {
							String error = "";
							String errorOutput = "";
							while ((error = bufferedReader.readLine()) != null) {
								errorOutput += error;
							}
							if (!errorOutput.isEmpty()) {
								logger.log(Level.INFO, "Error while starting Redis Server :" + errorOutput);
							}
							bufferedReader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}).start();
				// Blocks the caller for ten seconds to give the server time to come up; the
				// outcome logged below depends only on whether an exception was thrown.
				Thread.sleep(10000);
			}else{
				// A busy port with no usable Redis connection counts as a failure, so the server
				// is not launched.
				isException = true;
				logger.log(Level.INFO, "RedisServerForLinux : Redis Port 6379 was Already Occupied by some other process...");
				logger.log(Level.INFO, "RedisServerForLinux : Kill the process running on the particular port 6379. Then try it..");
			}
			
		} catch (Exception e) {
			isException = true;
			e.printStackTrace();
			logger.log(Level.INFO, "RedisServerForLinux : "+e.getMessage());
		}
		if (!isException) {
			logger.log(Level.INFO, "RedisServerForLinux : Redis Server was successfully started and running on port 6379" );
		} else {
			logger.log(Level.INFO, "RedisServerForLinux : Redis Server was not started due to the above error" );
		}
	}

	@SuppressWarnings("unused")
	public static void startRedisServerForWindows(){
		boolean isException = false;
		try {
			
			SelectQuery globalConfigSelectQuery=null;
			String paramValue=null;
			globalConfigSelectQuery = new SelectQueryImpl(Table.getTable("GlobalConfig"));
			globalConfigSelectQuery.addSelectColumn(new Column("GlobalConfig", "*"));	
			
			Criteria criteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"RedisCache",QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("GlobalConfig","PARAMETER"),"REDIS_PORT",QueryConstants.EQUAL);
			globalConfigSelectQuery.setCriteria(criteria);
			paramValue = (String) DataAccessUtil.getInstance().get(globalConfigSelectQuery).getRow("GlobalConfig").get("PARAMVALUE");
			if(IsAvailable(Integer.valueOf(paramValue))){
				logger.log(Level.INFO, "RedisServerForWindows : Starting Redis Server For Windows.....");
				logger.log(Level.INFO, "RedisServerForWindows : Please Wait For A While.....");
				generateRedisConfigFileForWindows(paramValue);
				String command = "cmd /c start ../redis-server.exe ../redis_conf.conf";
				Runtime rt = Runtime.getRuntime();
				final Process process = rt.exec(command);
				final InputStreamReader errorInput = new InputStreamReader(process.getErrorStream());
				final BufferedReader bufferedReader = new BufferedReader(errorInput);
				new Thread(new Runnable() {
					public void run() {
						try {
							String error = "";
							String errorOutput = "";
							while ((error = bufferedReader.readLine()) != null) {
								errorOutput += error;
							}
							if (!errorOutput.isEmpty()) {
								logger.log(Level.INFO, "Error while starting Redis Server :" + errorOutput);
							}
							bufferedReader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}).start();
				
				Thread.sleep(10000);
			}else{
				isException = true;
				logger.log(Level.INFO, "RedisServerForWindows : Redis Port 6379 was Already Occupied by some other process...");
				logger.log(Level.INFO, "RedisServerForWindows : Kill the process running on the particular port 6379. Then try it..");
			}
		} catch (Exception e) {
			isException = true;
			e.printStackTrace();
			logger.log(Level.INFO, "RedisServerForWindows : "+e.getMessage());
		}
		if (!isException) {
			logger.log(Level.INFO, "RedisServerForWindows : Redis Server was successfully started and running on port 6379" );
		} else {
			logger.log(Level.INFO, "RedisServerForWindows : Redis Server was not started due to the above error" );
		}
	}

	/**
	 * Returns true when nothing listens on localhost:portNumber, or when something does and the
	 * pooled Redis connection can flush and shut it down. Returns false when a listener exists but
	 * no connection is available. The probe socket is closed by try-with-resources before
	 * returning.
	 */
	private static boolean IsAvailable(int portNumber) {
		// A refused connection raises IOException, which the catch below treats as a free port.
		try (Socket socket = new Socket("localhost", portNumber)) {
			// In case a port is unavailable for our redis server, we check for client for verifying the same
			// This is to make sure that in case a redis-server is already started , it gets killed first
			Jedis jedis;
			jedis = ExternalCacheConnection.getInstance().getJedis();
			if(jedis != null){
				try {
					// flushDB then shutdown empties the current database and stops that server.
					// The connection goes back to the pool in finally even if either call throws,
					// and such an exception then propagates to the caller.
					jedis.flushDB();
					jedis.shutdown();
				} finally {
					ExternalCacheConnection.getInstance().returnResource(jedis);
				}
				logger.log(Level.INFO,"Killed the already running redis server on this port");
				return true; // Port is available
			}
			logger.log(Level.INFO,"Some other process running on this port ");
			return false;
		} catch (IOException e) {
			return true;
		}
	}
	
	/**
	 * Builds ../redis_conf.conf from the Windows template in two steps: template plus overrides
	 * into a properties-format temp file, then a rewrite into Redis's space-separated form. The
	 * temp file is removed in finally whether or not either step failed.
	 */
	public static void generateRedisConfigFileForWindows(String port) throws Exception{
		String confFilePath="../redis.windows.conf";
		String tempConfFilePath = "../tempredis_conf.conf";
		String originalFilePath = "../redis_conf.conf";
		try{
			configureRedisPropertiesStoredInTempFile(confFilePath,tempConfFilePath,port);
			copyTemporaryConfFileToOriginalConfFile(tempConfFilePath,originalFilePath);
		}catch(Exception e){
			throw e;
		}finally{
			deleteTemporaryFile(tempConfFilePath);
		}
	}
	
	/**
	 * Same steps as the Windows variant, but under ../redis-5.0.5 and using the Linux template.
	 */
	public static void generateRedisConfigFileForLinux(String port) throws Exception{
		String confFilePath="../redis-5.0.5/redis.conf";
		String tempConfFilePath = "../redis-5.0.5/tempredis_conf.conf";
		String originalFilePath = "../redis-5.0.5/redis_conf.conf";
		try{
			configureRedisPropertiesStoredInTempFile(confFilePath,tempConfFilePath,port);
			copyTemporaryConfFileToOriginalConfFile(tempConfFilePath,originalFilePath);
		}catch(Exception e){
			throw e;
		}finally{
			deleteTemporaryFile(tempConfFilePath);
		}
	}
	
	/**
	 * Loads the template as java.util.Properties, overrides the cache settings, writes the result
	 * to tempConfFilePath and then records the new password under GlobalConfig REDIS_PASSWORD.
	 * Callers copy the temp file only when this method returns normally, after both the write and
	 * the update have finished.
	 */
	public static void configureRedisPropertiesStoredInTempFile(String conFilePath , String tempConfFilePath,String port) throws Exception{
		File configFile=null;
		FileReader confReader=null;
		Properties redisConfigProperties=null;
		FileOutputStream tempFileOutput=null;
		try{
			SelectQuery globalConfigSelectQuery=null;
			String maxMemoryValue=null;
			globalConfigSelectQuery = new SelectQueryImpl(Table.getTable("GlobalConfig"));
			globalConfigSelectQuery.addSelectColumn(new Column("GlobalConfig", "*"));	
			
			Criteria criteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"RedisCache",QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("GlobalConfig","PARAMETER"),"REDIS_MAX_MEMORY",QueryConstants.EQUAL);
			globalConfigSelectQuery.setCriteria(criteria);
			maxMemoryValue = (String) DataAccessUtil.getInstance().get(globalConfigSelectQuery).getRow("GlobalConfig").get("PARAMVALUE");
			// REDIS_MAX_MEMORY is stored in megabytes; for example "100" becomes "104857600" bytes
			// for Redis's maxmemory.
			maxMemoryValue = convertMegaBytesTOBytes(maxMemoryValue);
			
			configFile = new File(conFilePath);
			confReader = new FileReader(configFile);
			redisConfigProperties = new Properties();
			// Properties parsing treats the first '=', ':' or space as the key separator, so a
			// template line such as "port 6379" loads as key port with value 6379.
			redisConfigProperties.load(confReader);
			// Every start gets a fresh random UUID as requirepass, so clients must read the new
			// value from GlobalConfig.
			UUID uuid=UUID.randomUUID();
			String randomUUIDString = uuid.toString();
			redisConfigProperties.put("requirepass",randomUUIDString);
			redisConfigProperties.setProperty("requirepass",randomUUIDString);
			redisConfigProperties.setProperty("maxmemory",maxMemoryValue);
			redisConfigProperties.setProperty("appendonly","no");
			redisConfigProperties.setProperty("stop-writes-on-bgsave-error","no");
			// Redis reads the two-quote value as an empty save directive, which turns off RDB
			// snapshots; with appendonly set to no, nothing is persisted to disk.
			redisConfigProperties.setProperty("save","\"\"");
			redisConfigProperties.setProperty("port",port);
			
			tempFileOutput = new FileOutputStream(tempConfFilePath);
			// store writes key=value lines after a leading timestamp comment line, and the entries
			// come out in hash order rather than template order.
			redisConfigProperties.store(tempFileOutput, null);
			// The database keeps the value returned by compressString, not the raw UUID.
			randomUUIDString = ExternalCacheUtil.compressString(randomUUIDString);
			UpdateQuery uquery = new UpdateQueryImpl("GlobalConfig");
			Criteria cri=new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"RedisCache",QueryConstants.EQUAL);
			cri=cri.and(Column.getColumn("GlobalConfig","PARAMETER"),"REDIS_PASSWORD",QueryConstants.EQUAL);
			uquery.setCriteria(cri);
			uquery.setUpdateColumn("PARAMVALUE",randomUUIDString);
			DataAccessUtil.getInstance().update(uquery);
		}catch(IOException ioe){
			throw ioe;
		}catch(Exception e){
			throw e;
		}finally{
			// The nested finally still closes the output stream if closing the reader throws.
			try{
				if(confReader!=null){
					confReader.close();
				}
			}finally{
				if(tempFileOutput!=null){
					tempFileOutput.close();
				}
			}
		}
	}
	
	/**
	 * Converts the Properties output to Redis syntax by replacing every '=' on each line with a
	 * space, for example "maxmemory=104857600" becomes "maxmemory 104857600". An '=' inside a
	 * value is replaced too. originalFilePath is overwritten.
	 */
	public static void copyTemporaryConfFileToOriginalConfFile(String tempConfFilePath,String originalFilePath) throws Exception{
		BufferedReader confFilebufferReader=null;
		BufferedWriter confFilebufferWriter=null;
		FileReader confFileReader=null;
		FileWriter confFileWriter =null;
		String readConfigFileLine=null;
		try{
			confFileReader = new FileReader(tempConfFilePath);
			confFilebufferReader = new BufferedReader(confFileReader);
			confFileWriter = new FileWriter(originalFilePath);
			confFilebufferWriter = new BufferedWriter(confFileWriter);
			while ((readConfigFileLine = confFilebufferReader.readLine()) != null) {
				readConfigFileLine=readConfigFileLine.replace("=", " ");
				confFilebufferWriter.write(readConfigFileLine+"\n");
			}
			confFilebufferWriter.flush();
		}catch(Exception e){
			throw e;
		}finally{
			// Closing a buffered stream also closes the reader or writer it wraps, so the later
			// closes of those have no further effect.
			if(confFilebufferWriter!=null){
				confFilebufferWriter.close();
			}
			if(confFilebufferReader!=null){
				confFilebufferReader.close();
			}
			if(confFileReader!=null){
				confFileReader.close();
			}
			if(confFileWriter!=null){
				confFileWriter.close();
			}
		}
	}
	
	/**
	 * Also used by startRedisServer to remove the generated server config. The boolean returned by
	 * delete is ignored, so a file that cannot be deleted stays in place without any error.
	 */
	public static void deleteTemporaryFile(String tempConfFilePath){
		File tempFile=null;
		try{
			tempFile = new File(tempConfFilePath);
			if(tempFile.exists()){
				tempFile.delete();
			}
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * Flushes and shuts down the server reached through the pooled connection. Returns false only
	 * when a call throws. Returns true when no connection was obtained, and in that case does
	 * nothing.
	 */
	public static boolean stopRedisServer() {
		Jedis jedis=null;
		try {
			jedis = ExternalCacheConnection.getInstance().getJedis();
			if (jedis != null) {
				jedis.flushDB();
				jedis.shutdown();
				logger.log(Level.INFO, "Stopping Redis Server ");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (jedis!=null) {
				ExternalCacheConnection.getInstance().returnResource(jedis);
			}
		}
		return true;
	}

	/**
	 * Entry point that launches Redis only for a service-desk build with START_REDIS_SERVER equal
	 * to "true" on a 64-bit os.arch. Returns false only when an exception escapes here. The
	 * platform methods catch their own failures, so a failed launch still returns true.
	 */
	public static boolean startRedisServer() {
		String os_name = System.getProperty("os.name").toLowerCase();
		try {
			String startRedisServer = GlobalConfigUtil.getInstance().getGlobalConfigValue("START_REDIS_SERVER", "RedisCache");
			if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && startRedisServer.equals("true")) {
				String arch = System.getProperty("os.arch");
				// Values such as "amd64" and "x86_64" end in 64; anything else counts as 32-bit
				// and skips the launch.
				String realArch = arch != null && arch.endsWith("64") ? "64" : "32";
				if (realArch != null && realArch.equals("64")) {
					/**
					 * To start Redis Server while System startup
					 */
					boolean isWindows = os_name.indexOf("win") >= 0;
					// Any os.name without "win", for example "linux", takes the Linux path.
					if (!isWindows) {
						startRedisServerForLinux();
						// Removes the generated config, which holds the plain password, once the
						// start routine returns, whether or not the launch succeeded.
						deleteTemporaryFile("../redis-5.0.5/redis_conf.conf");
					} else {
						startRedisServerForWindows();
						deleteTemporaryFile("../redis_conf.conf");
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage());
			return false;
		}

		return true;
	}
	
	/**
	 * Multiplies in long arithmetic: "512" gives "536870912". Empty or non-numeric input throws
	 * NumberFormatException.
	 */
	public static String convertMegaBytesTOBytes(String value) {
		return String.valueOf(Long.parseLong(value) * 1024L * 1024L);
	}
	
}
