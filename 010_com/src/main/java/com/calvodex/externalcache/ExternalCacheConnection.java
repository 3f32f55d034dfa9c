/*
 * Keeps one process-wide Redis connection pool for the external cache and hands out connections
 * from it, with a 20-second back-off after a failed connect. The constructor builds the pool
 * configuration from the RedisCache settings in global config. getJedis draws from the pool and
 * reports server up/down changes to AELoadbalancerUtil, and callers give each connection back
 * through returnResource. checkConnection builds a separate, unpooled client from the same
 * settings, which ExternalCacheServerStartUp uses to reach a server already on the port.
 */
package com.calvodex.externalcache;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.zoho.jedis.v448.Jedis;
import com.zoho.security.agent.ratelimiter.server.CacheConfiguration;
import com.zoho.security.agent.ratelimiter.server.NativeJedisPoolAdapter;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExternalCacheConnection {

	private static ExternalCacheConnection redisDbConnectionObj = null;
	private static final Logger LOGGER = Logger.getLogger(ExternalCacheConnection.class.getName());
	private  CacheConfiguration cacheConfiguration = null;
	private  NativeJedisPoolAdapter jedisPoolAdapter= null;
	
	/**
	 * Static time of the last failed connect, -1 until a connect fails; shared by every caller of
	 * getJedis.
	 */
	private static  long lastConnectionfailedTime=-1L;

	/**
	 * Created lazily under the class lock, so concurrent first calls share one instance.
	 */
	public static synchronized ExternalCacheConnection getInstance() {
		if (redisDbConnectionObj == null) {
			redisDbConnectionObj = new ExternalCacheConnection();
		}
		return redisDbConnectionObj;
	}

	/**
	 * Any exception during setup is only logged and the fields may stay null; while either is
	 * null, getJedis returns null on every call.
	 */
	public ExternalCacheConnection()
	{
		try
		{
			String encryptedPassword = GlobalConfigUtil.getInstance().getGlobalConfigValue("REDIS_PASSWORD", "RedisCache");

			Integer port = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("REDIS_PORT", "RedisCache"));
			Integer redisTimeOut = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("REDIS_CONNECTION_TIMEOUT", "RedisCache"));
			
			// The host starts as localhost and is replaced by REDIS_IP_ADDRESS below when the load
			// balancer is enabled; the pool allows at most 40 connections and keeps 6 idle.
			cacheConfiguration = new CacheConfiguration("load_balancer", "localhost", port,false);
			cacheConfiguration.setMaxTotal(40);
			cacheConfiguration.setMaxIdle(6);
			cacheConfiguration.setReadTimeoutInMilliSeconds(redisTimeOut);
			

			String ipAddrString = "localhost";

			if(AELoadbalancerUtil.getInstance().isEnabled()){
				ipAddrString = GlobalConfigUtil.getInstance().getGlobalConfigValue("REDIS_IP_ADDRESS", "RedisCache");
			}
			cacheConfiguration.setPassword(encryptedPassword);
			cacheConfiguration.setClusterIP(ipAddrString);

			jedisPoolAdapter = new NativeJedisPoolAdapter();
			jedisPoolAdapter.init(cacheConfiguration);

		}catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception msg {0}",e.getMessage());
		}
	}


	public Jedis getJedis()
	{
		// Returns null when setup failed, during the back-off window, or when the connect throws,
		// so callers must check for null; e.g. after a failure at time T, calls before T+20000 ms
		// return null without contacting the server.
		Jedis jedis = null;
		try 
		{
			// after a failed connection, retry only once 20 seconds have passed
			if(jedisPoolAdapter != null && cacheConfiguration!=null && (lastConnectionfailedTime==-1 || System.currentTimeMillis()-lastConnectionfailedTime>20000)){
				jedis = jedisPoolAdapter.getConnection(cacheConfiguration);
				// A successful connect while the server is flagged as not running reports a status
				// change through changeExternalCacheStatus(false).
				if(!AELoadbalancerUtil.getInstance().isExternalCacheServerRunning()){
					AELoadbalancerUtil.getInstance().changeExternalCacheStatus(false);
				}
			}
		}
		catch (Exception exp)
		{
			LOGGER.log(Level.SEVERE, "Exception msg {0}", exp.getMessage());
			// A failed connect while the server is flagged as running reports the opposite change
			// and starts a new 20-second window.
			if(AELoadbalancerUtil.getInstance().isExternalCacheServerRunning()){
				AELoadbalancerUtil.getInstance().changeExternalCacheStatus(true);
			}
			lastConnectionfailedTime=System.currentTimeMillis();
		}
		return jedis;
	}

	public void returnResource(Jedis jedis)
	{
		if(jedis!=null){
			jedis.close();
		}
	}

	public CacheConfiguration getCacheConfig() 
	{
		return cacheConfiguration;
	}
	
	
	/**
	 * Builds a standalone client from a redis URI with an empty user name and the stored password,
	 * outside the pool, so the caller owns it; null is returned only when building it throws.
	 */
	public static  Jedis checkConnection() {
		try 
		{
			String oldEncryptedPassword = GlobalConfigUtil.getInstance().getGlobalConfigValue("REDIS_PASSWORD", "RedisCache");

			int oldPort = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("REDIS_PORT", "RedisCache"));
			
			String ipAddrString = "localhost";

			if(AELoadbalancerUtil.getInstance().isEnabled()){
				ipAddrString = GlobalConfigUtil.getInstance().getGlobalConfigValue("REDIS_IP_ADDRESS", "RedisCache");
			}
			
			URI uri = new URI("redis", ":"+oldEncryptedPassword, ipAddrString, oldPort, null, null, null);
			
			Jedis jedis = new Jedis(uri);
			
			return jedis;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

}
