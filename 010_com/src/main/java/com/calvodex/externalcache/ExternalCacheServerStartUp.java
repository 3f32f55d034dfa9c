/*
 * Starts and stops a Redis server shipped with the product. On the primary node, when
 * START_REDIS_SERVER is "true", startRedisServer first frees the port by shutting down any Redis
 * still answering there. It then writes redis_conf.conf from the bundled redis.conf with a new
 * random password, bind address, memory limit and port, launches the binary, waits, flags the
 * server as running and deletes the generated file. The new password and bind address are saved in
 * the GlobalConfig table, where ExternalCacheConnection reads them. Non-primary nodes start
 * nothing and only point the throttle cache configuration at the stored address.
 */
package com.calvodex.externalcache;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.zoho.jedis.v448.Jedis;
import com.zoho.mickey.ha.HAUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExternalCacheServerStartUp {
	
	private static final Logger LOGGER = Logger.getLogger(ExternalCacheEntityHandler.class.getName());

	private ExternalCacheServerStartUp() {
		
	}
	
	public static void startRedisServerForLinux() {
        // Outcome flag for the final log line; every failure sets it, and exceptions are caught
        // here rather than passed to the caller.
        boolean isException = Boolean.FALSE;
        try {
            String paramValue = null;
            paramValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("REDIS_PORT", "RedisCache");
            // IsAvailable may shut down a Redis already on the port; it connects with the password
            // currently stored in GlobalConfig.
            if (IsAvailable(Integer.valueOf(paramValue))) {
                LOGGER.log(Level.INFO, "RedisServerForLinux : " + "Starting Redis Server For Linux.....");
                LOGGER.log(Level.INFO, "RedisServerForLinux : " + "Please Wait For A While.....");

                // Must come after the port check, because generating the config replaces the
                // stored password that checkConnection uses to reach the old server.
                generateRedisConfigFileForLinux(paramValue);
                String command = "../redis-8.2.2/src/redis-server ../redis-8.2.2/redis_conf.conf";
                Runtime rt = Runtime.getRuntime();
                SecurityUtil.logRemoteCommand("ExternalCache : Start External cache server for Linux", command);
                // The paths are relative, so the binary and its config are found relative to the
                // process working directory.
                Process process = rt.exec(command);
                InputStreamReader errorInput = new InputStreamReader(process.getErrorStream());
                BufferedReader bufferedReader = new BufferedReader(errorInput);
                BufferedReader outputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                // Stdout is discarded on its own thread so the child process cannot block on a full pipe.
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
                // Collects stderr into one string and logs it once the stream ends.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            String error = "";
                            String errorOutput = "";
                            while ((error = bufferedReader.readLine()) != null) {
                                errorOutput += error;
                            }
                            if (!errorOutput.isEmpty()) {
                                LOGGER.log(Level.INFO, "Error while starting Redis Server :" + errorOutput);
                            }
                           bufferedReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                // The running flag is set after a fixed 10-second wait; the process's exit status
                // and output are not checked first.
                Thread.sleep(10000);
                AELoadbalancerUtil.getInstance().setExternalCacheServerRunning(true);
            } else {
                // Reached when something listens on the port but checkConnection gave no client;
                // no server is started.
                isException = Boolean.TRUE;
                LOGGER.log(Level.INFO, "RedisServerForLinux : " + "Redis Port 6379 was Already Occupied by some other process...");
                LOGGER.log(Level.INFO, "RedisServerForLinux : " + "Kill the process running on the particular port 6379. Then try it..");
            }
        } catch (Exception e) {
            isException = Boolean.TRUE;
            e.printStackTrace();
            LOGGER.log(Level.INFO, "RedisServerForLinux : " + e.getMessage());
        }
        if (!isException) {
            LOGGER.log(Level.INFO, "RedisServerForLinux : " + "Redis Server was successfully started and running on port 6379");
        } else {
            LOGGER.log(Level.INFO, "RedisServerForLinux : " + "Redis Server was not started due to the above error");
        }
    }
	
	/**
	 * Same steps as the Linux start, using the Windows build directory; cmd's start /b runs the
	 * server without a new window, and only stderr is read here.
	 */
	public static void startRedisServerForWindows() {
        boolean isException = Boolean.FALSE;
        try {
            String paramValue = null;
            paramValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("REDIS_PORT", "RedisCache");

            if (IsAvailable(Integer.valueOf(paramValue))) {
                LOGGER.log(Level.INFO, "RedisServerForWindows : " + "Starting Redis Server For Windows.....");
                LOGGER.log(Level.INFO, "RedisServerForWindows : " + "Please Wait For A While.....");

                generateRedisConfigFileForWindows(paramValue);
                String command = "cmd /c start /b ../redis-windows-8.2.2/redis-server.exe ../redis-windows-8.2.2/redis_conf.conf";
                Runtime rt = Runtime.getRuntime();
                SecurityUtil.logRemoteCommand("ExternalCache : Start External cache server for Windows", command);
                Process process = rt.exec(command);
                InputStreamReader errorInput = new InputStreamReader(process.getErrorStream());
                BufferedReader bufferedReader = new BufferedReader(errorInput);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            String error = "";
                            String errorOutput = "";
                            while ((error = bufferedReader.readLine()) != null) {
                                errorOutput = errorOutput + error;
                            }
                            if (!errorOutput.isEmpty()) {
                                LOGGER.log(Level.INFO, "Error while starting Redis Server :" + errorOutput);
                            }
                            bufferedReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                Thread.sleep(10000);
                AELoadbalancerUtil.getInstance().setExternalCacheServerRunning(true);
            } else {
                isException = Boolean.TRUE;
                LOGGER.log(Level.INFO, "RedisServerForWindows : " + "Redis Port 6379 was Already Occupied by some other process...");
                LOGGER.log(Level.INFO, "RedisServerForWindows : " + "Kill the process running on the particular port 6379. Then try it..");
            }
        } catch (Exception e) {
            isException = Boolean.TRUE;
            e.printStackTrace();
            LOGGER.log(Level.INFO, "RedisServerForWindows : " + e.getMessage());
        }
        if (!isException) {
            LOGGER.log(Level.INFO, "RedisServerForWindows : " + "Redis Server was successfully started and running on port 6379");
        } else {
            LOGGER.log(Level.INFO, "RedisServerForWindows : " + "Redis Server was not started due to the above error");
        }
    }
	
	/**
	 * Returns true when the port can be used: either nothing answers on it, or a Redis answered
	 * and was flushed and shut down. Returns false when something listens but checkConnection gave
	 * no client; exceptions from flushDB or shutdown go to the caller, which treats them as a
	 * failed start.
	 */
	private static boolean IsAvailable(int port) throws Exception {
		String ipAddrString = GlobalConfigUtil.getInstance().getGlobalConfigValue("REDIS_IP_ADDRESS", "RedisCache", "false");

		// The first probe goes to the configured REDIS_IP_ADDRESS; a connected socket shows only
		// that something listens.
		try ( Socket ignored = new Socket(ipAddrString, port); ) {
			Jedis jedis = null;
			jedis = ExternalCacheConnection.checkConnection();
			if ( jedis != null ) {
				// flushDB empties the selected database before shutdown, so no cached data carries
				// over into the new server.
				jedis.flushDB();
				jedis.shutdown();
				LOGGER.log(Level.INFO, "Killed the already running redis server on this port");
				return true;
			}else{
				LOGGER.log(Level.INFO, "Some other process running on this port ");
				return false;
			}
		} catch (IOException ignored) {
			// If the configured address refuses, the probe is repeated on this host's own address;
			// a second refusal means nothing listens and the port is free.
			ipAddrString = InetAddress.getLocalHost().getHostAddress();
			try ( Socket ignored1 = new Socket(ipAddrString, port); ) {
				Jedis jedis = null;
				jedis = ExternalCacheConnection.checkConnection();
				if ( jedis != null ) {
					jedis.flushDB();
					jedis.shutdown();
					LOGGER.log(Level.INFO, "Killed the already running redis server on this port");
					return true;
				}else{
					LOGGER.log(Level.INFO, "Some other process running on this port ");
					return false;
				}
			} catch (IOException ignored1) { return true; }
		}
	}
	
	/**
	 * The bundled redis.conf is rewritten into a temporary properties file, which is then
	 * converted into redis_conf.conf; the finally block removes the temporary file whether or not
	 * either step fails.
	 */
	public static void generateRedisConfigFileForWindows(String port) throws Exception {
        String confFilePath = "../redis-windows-8.2.2/redis.conf";
        String tempConfFilePath = "../redis-windows-8.2.2/tempredis_conf.conf";
        String originalFilePath = "../redis-windows-8.2.2/redis_conf.conf";
        try {
            configureRedisPropertiesStoredInTempFile(confFilePath, tempConfFilePath, port);
            copyTemporaryConfFileToOriginalConfFile(tempConfFilePath, originalFilePath);
        } catch (Exception e) {
            throw e;
        } finally {
            deleteTemporaryFile(tempConfFilePath);
        }

    }
	
	/**
	 * Same steps as the Windows variant, in the Linux build directory.
	 */
	public static void generateRedisConfigFileForLinux(String port) throws Exception {
        String confFilePath = "../redis-8.2.2/redis.conf";
        String tempConfFilePath = "../redis-8.2.2/tempredis_conf.conf";
        String originalFilePath = "../redis-8.2.2/redis_conf.conf";
        try {
            configureRedisPropertiesStoredInTempFile(confFilePath, tempConfFilePath, port);
            copyTemporaryConfFileToOriginalConfFile(tempConfFilePath, originalFilePath);
        } catch (Exception e) {
            throw e;
        } finally {
            deleteTemporaryFile(tempConfFilePath);
        }

    }
	
	/**
	 * Loads redis.conf with java.util.Properties, which splits a line without '=' or ':' at its
	 * first whitespace, so "port 6379" loads as key port with value 6379. Repeated keys, such as
	 * several save lines, collapse to the last one read. The keys below are then overridden and
	 * the result is stored in key=value form.
	 */
	public static void configureRedisPropertiesStoredInTempFile(String conFilePath, String tempConfFilePath,
            String port) throws Exception {
        File configFile = null;
        FileReader confReader = null;
        Properties redisConfigProperties = null;
        FileOutputStream tempFileOutput = null;
        try {
            SelectQuery globalConfigSelectQuery = null;
            String maxMemoryValue = null;
            globalConfigSelectQuery = new SelectQueryImpl(Table.getTable("GlobalConfig"));
            globalConfigSelectQuery.addSelectColumn(new Column("GlobalConfig", "*"));
            // Reads the whole GlobalConfig table and takes PARAMVALUE from the REDIS_MAX_MEMORY
            // row; a non-numeric value makes convertMegaBytesTOBytes throw before any file is
            // written.
            maxMemoryValue = (String) DataAccessUtil.getInstance().get(globalConfigSelectQuery).getRow("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "REDIS_MAX_MEMORY", 0)).get("PARAMVALUE");
            maxMemoryValue = convertMegaBytesTOBytes(maxMemoryValue);
            configFile = new File(conFilePath);
            confReader = new FileReader(configFile);
            redisConfigProperties = new Properties();
            redisConfigProperties.load(confReader);

            // A new random UUID becomes the server password on every run; UUID text holds only hex
            // digits and hyphens, so the later '=' to space conversion leaves it intact.
            UUID uuid = UUID.randomUUID();
            String randomUUIDString = uuid.toString();
            /**
             * Redis configuration files are with the extension .conf and is a
             * plain text file and is a set of key value pairs and is separated
             * by space and is not overwritable. so need to make them
             * overwritable by replacing it with equals symbol
             *
             */
            redisConfigProperties.setProperty("save", "\"\"");
            // The default bind address is the stored REDIS_IP_ADDRESS. With the load balancer
            // enabled it becomes the serving node's IP under HA, or else this host's address. That
            // value is saved back to GlobalConfig, where ExternalCacheConnection reads it, and is
            // passed to the throttle cache configuration.
            redisConfigProperties.setProperty("bind", GlobalConfigUtil.getInstance().getGlobalConfigValue("REDIS_IP_ADDRESS", "RedisCache"));

            if(AELoadbalancerUtil.getInstance().isEnabled()){
            	String ipvalue;
                if(HAUtil.isHAEnabled())
                {
                    ipvalue =  AELoadbalancerUtil.getInstance().getServingNodeIPIfHAEnabled();
                }
                else
                {
                    InetAddress inetAddress = InetAddress.getLocalHost();
                    ipvalue = inetAddress.getHostAddress();
                }

                redisConfigProperties.setProperty("bind",ipvalue);

                UpdateQuery uquery = new UpdateQueryImpl("GlobalConfig");
                Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RedisCache", 0);
                criteria = criteria.and(Column.getColumn("GlobalConfig", "PARAMETER"), "REDIS_IP_ADDRESS", 0);
                uquery.setCriteria(criteria);
                uquery.setUpdateColumn("PARAMVALUE", ipvalue);
                AELoadbalancerUtil.getInstance().updateThrottleCacheConfiguration(ipvalue);
                ResourcesUtil.getInstance().update(uquery);
            }
           
            // Overrides any requirepass read from redis.conf.
            redisConfigProperties.put("requirepass", randomUUIDString);
            redisConfigProperties.setProperty("requirepass", randomUUIDString);
            // maxmemory is written in bytes, e.g. a stored value of 512 becomes 536870912.
            redisConfigProperties.setProperty("maxmemory", maxMemoryValue);
            redisConfigProperties.setProperty("appendonly", "no");
            redisConfigProperties.setProperty("stop-writes-on-bgsave-error", "no");
            // An empty quoted save value turns off RDB snapshots in Redis, and appendonly no turns
            // off the append-only file, so the server keeps data only in memory.
            redisConfigProperties.setProperty("save", "\"\"");
            redisConfigProperties.setProperty("port", port);

            tempFileOutput = new FileOutputStream(tempConfFilePath);
            // Properties.store also writes a leading date comment line, which Redis skips as a
            // comment.
            redisConfigProperties.store(tempFileOutput, null);

            // Runs only after the file is stored, so a failure above leaves the previous password
            // in GlobalConfig.
            UpdateQuery uquery = new UpdateQueryImpl("GlobalConfig");
            Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RedisCache", 0);
            criteria = criteria.and(Column.getColumn("GlobalConfig", "PARAMETER"), "REDIS_PASSWORD", 0);
            uquery.setCriteria(criteria);
            uquery.setUpdateColumn("PARAMVALUE", randomUUIDString);
            ResourcesUtil.getInstance().update(uquery);
            
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception e) {
            throw e;
        } finally {
            // The nested finally closes the output stream even if closing the reader throws.
            try {
                if (confReader != null) {
                    confReader.close();
                }
            } finally {
                if (tempFileOutput != null) {
                    tempFileOutput.close();
                }
            }
        }
    }
	
	/**
	 * Turns the stored properties back into Redis syntax by replacing every '=' on each line with
	 * a space, e.g. "port=6380" becomes "port 6380"; FileWriter replaces any existing
	 * redis_conf.conf.
	 */
	public static void copyTemporaryConfFileToOriginalConfFile(String tempConfFilePath, String originalFilePath) throws Exception {
        BufferedReader confFilebufferReader = null;
        BufferedWriter confFilebufferWriter = null;
        FileReader confFileReader = null;
        FileWriter confFileWriter = null;
        String readConfigFileLine = null;
        try {
            confFileReader = new FileReader(tempConfFilePath);
            confFilebufferReader = new BufferedReader(confFileReader);
            confFileWriter = new FileWriter(originalFilePath);
            confFilebufferWriter = new BufferedWriter(confFileWriter);
            while ((readConfigFileLine = confFilebufferReader.readLine()) != null) {
                readConfigFileLine = readConfigFileLine.replace("=", " ");
                confFilebufferWriter.write(readConfigFileLine + "\n");
            }
            confFilebufferWriter.flush();
        } catch (Exception e) {
            throw e;
        } finally {
            // Writers are closed before readers, and the nested finally still closes the readers
            // if closing a writer throws.
            try {
                if (confFilebufferWriter != null) {
                    confFilebufferWriter.close();
                }
                if (confFileWriter != null) {
                    confFileWriter.close();
                }
            } finally {
                if (confFilebufferReader != null) {
                    confFilebufferReader.close();
                }
                if (confFileReader != null) {
                    confFileReader.close();
                }
            }
        }
    }
	
	/**
	 * Deletes the file if it exists; the result of delete is ignored, so a file that cannot be
	 * removed stays in place without any log.
	 */
	public static void deleteTemporaryFile(String tempConfFilePath) {
        File tempFile = null;
        try {
            tempFile = new File(tempConfFilePath);
            if (tempFile.exists()) {
                tempFile.delete();
            }
        } catch (Exception e) {
            throw e;
        }
    }
	
    /**
     * Shuts the server down only when a pooled connection is available and this node is primary,
     * or when a restart is required on a non-primary node; it flushes the database first and
     * clears the running flag. Returns true whenever no exception occurs, even if nothing was shut
     * down.
     */
    public static boolean stopRedisServer() {
        try {
            // getJedis returns null during its back-off window; try-with-resources skips close for
            // a null resource.
            try (Jedis jedis = ExternalCacheConnection.getInstance().getJedis()) {
                if(jedis != null && (AELoadbalancerUtil.getInstance().isPrimary() || (AELoadbalancerUtil.getInstance().isRestartRequired() && (!AELoadbalancerUtil.getInstance().isPrimary())))) {
                    jedis.flushDB();
                    jedis.shutdown();
                    LOGGER.log(Level.INFO,"Stopping Redis Server ");
                    AELoadbalancerUtil.getInstance().setExternalCacheServerRunning(false);
                }
            }
            return true;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }
	
	/**
	 * Returns false when the Redis feature is off for an MSP or SCP build, or when any step
	 * throws. Otherwise returns true, even when nothing is started: a primary without
	 * START_REDIS_SERVER "true", a build that is not a service desk build, or a 32-bit JVM.
	 */
	public static boolean startRedisServer() {
		if(ServiceDeskUtil.isMSPOrSCP() && !FeatureConfigurator.IS_REDIS_CACHE_ENABLED)
		{
			LOGGER.severe("Redis cache feature is disabled!");
			return false;
		}
        String os_name = (System.getProperty("os.name")).toLowerCase();
    	try {
        	String startRedisServer = GlobalConfigUtil.getInstance().getGlobalConfigValue("START_REDIS_SERVER", "RedisCache");
            // Only the primary node starts the server; under HA the serving node's IP is stored as
            // REDIS_IP_ADDRESS first.
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && startRedisServer.equals("true") && AELoadbalancerUtil.getInstance().isPrimary()) {
                if(HAUtil.isHAEnabled())
                {
                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("REDIS_IP_ADDRESS", "RedisCache", AELoadbalancerUtil.getInstance().getServingNodeIPIfHAEnabled());
                }

                String arch = System.getProperty("os.arch");
                // Example: os.arch "amd64" ends with "64" and gives "64"; "x86" gives "32", and on
                // a 32-bit JVM nothing is started.
                String realArch = (arch != null && arch.endsWith("64")) ? "64" : "32";
                if (realArch != null && realArch.equals("64")) {
                    boolean isWindows = os_name.indexOf("win") >= 0 ? true : false;
                    if (!isWindows) {
                        ExternalCacheServerStartUp.startRedisServerForLinux();
                        // The generated redis_conf.conf holds the password; it is deleted once the
                        // start method returns, including after a failed start, because that
                        // method catches its own exceptions.
                        ExternalCacheServerStartUp.deleteTemporaryFile("../redis-8.2.2/redis_conf.conf");
                    } else {
                        ExternalCacheServerStartUp.startRedisServerForWindows();
                        ExternalCacheServerStartUp.deleteTemporaryFile("../redis-windows-8.2.2/redis_conf.conf");
                    }
                }
            } else if (!AELoadbalancerUtil.getInstance().isPrimary()) {
                // A non-primary node starts nothing: it points the throttle cache configuration at
                // the stored REDIS_IP_ADDRESS and flags the server as running without contacting
                // it.
                AELoadbalancerUtil.getInstance().updateThrottleCacheConfiguration(GlobalConfigUtil.getInstance().getGlobalConfigValue("REDIS_IP_ADDRESS", "RedisCache"));
                AELoadbalancerUtil.getInstance().setExternalCacheServerRunning(true);
            }
            return true;
        } catch (Exception e) {
        	LOGGER.log(Level.INFO, e.getMessage());
        }
		return false;
    }
	
	 /**
	  * Example: "512" gives 512 × 1024 × 1024 = 536870912; a null or non-numeric value throws
	  * NumberFormatException.
	  */
	 public static String convertMegaBytesTOBytes(String value) {
	        return String.valueOf(Long.parseLong(value) * 1024 * 1024);
	    }
}
