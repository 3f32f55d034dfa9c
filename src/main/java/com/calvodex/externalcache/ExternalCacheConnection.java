/*
 * Keeps one process-wide Redis connection pool, built from GlobalConfig settings, and hands out
 * authenticated connections from it. getInstance creates the single instance on first use. Its
 * constructor reads the password, port and timeout rows of the Redis category and builds a pool of
 * at most eight connections to the configured host. getJedis borrows a connection and
 * authenticates it again with the stored password, and returnResource hands a connection back.
 * Some failure paths set the static instance to null, so the next getInstance call builds a fresh
 * pool.
 */
package com.calvodex.externalcache;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class ExternalCacheConnection{
	private static ExternalCacheConnection redisDbConnectionObj = null;
	private JedisPool jedisPool = null;
	SelectQuery globalConfigSelectQuery = null;
	String encryptedPassword = null;
	
	/**
	 * Synchronized so that concurrent first calls create only one instance; once a failure path
	 * has set the static field to null, the next call builds a new pool.
	 */
	public static synchronized ExternalCacheConnection getInstance()
	{
		ExternalCacheConnection instance = redisDbConnectionObj;
		if(instance==null)
		{
			instance = new ExternalCacheConnection();
			redisDbConnectionObj = instance;
		}
		return instance;
	}
	
	//This is to create jedisPool which will act as connector of all the instances.
	public ExternalCacheConnection()
	{
		try {
			int port=0;
			int redisTimeOut=0;
			Logger.getLogger(ExternalCacheEntityHandler.class.getName());
			
			 // One query selects every GlobalConfig column for rows whose CATEGORY is the Redis
			 // category; each setting below is picked from its result by PARAMETER and read from
			 // PARAMVALUE.
			 globalConfigSelectQuery = new SelectQueryImpl(Table.getTable("GlobalConfig"));
			 globalConfigSelectQuery.addSelectColumn(new Column("GlobalConfig", "*"));
			 Criteria criteria = (new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),ExternalCacheConstants.REDIS_CACHE,QueryConstants.EQUAL));
			 globalConfigSelectQuery.setCriteria(criteria);
			 // The stored value is kept in a field so that getJedis can authenticate each borrowed
			 // connection later.
			 encryptedPassword=(String)(DataAccessUtil.getInstance().get(globalConfigSelectQuery).getRow("GlobalConfig",(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),ExternalCacheConstants.REDIS_PASSWORD,QueryConstants.EQUAL))).get("PARAMVALUE"));
			 String password=ExternalCacheUtil.uncompressString(encryptedPassword);
			 
			 // Port and timeout are stored as text and parsed. A missing row or a non-numeric
			 // value throws, which the catch below only prints, and jedisPool then stays null.
			 port=Integer.parseInt(DataAccessUtil.getInstance().get(globalConfigSelectQuery).getRow("GlobalConfig",(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),ExternalCacheConstants.REDIS_PORT,QueryConstants.EQUAL))).get("PARAMVALUE").toString());
			 redisTimeOut=Integer.parseInt(DataAccessUtil.getInstance().get(globalConfigSelectQuery).getRow("GlobalConfig",(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),ExternalCacheConstants.REDIS_CONNECTION_TIMEOUT,QueryConstants.EQUAL))).get("PARAMVALUE").toString());
			 
			 JedisPoolConfig poolConfig = new JedisPoolConfig();
			 poolConfig.setMaxTotal(8);
			 jedisPool = new JedisPool(poolConfig,ExternalCacheConstants.REDIS_MACHINE_ADDRESS,port,redisTimeOut,password);
	 
			password=null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public Jedis getJedis()
	{
		Jedis jedis = null;
		try
		{
			// If the constructor failed, jedisPool is null and this throws NullPointerException;
			// the general catch handles it and the caller gets null.
			jedis = jedisPool.getResource();
			
			jedis.auth(ExternalCacheUtil.uncompressString(encryptedPassword));
		}
		catch (JedisConnectionException e) 
		{
			if (null != jedis) 
			{
				// return the broken resource if it was borrowed
				jedisPool.returnBrokenResource(jedis);
				jedis = null;
			}
			else
			{
				// No connection could be borrowed, so the singleton is dropped and the next
				// getInstance rebuilds the pool from GlobalConfig.
				redisDbConnectionObj = null;
			}
		}
		catch (Exception e) 
		{
			if (null != jedis) 
			{
				// return the broken resource if it was borrowed
				jedisPool.returnBrokenResource(jedis);
				jedis = null;
			}
			e.printStackTrace();
		} 
		return jedis;
	}
	
	public void returnResource(Jedis jedis)
	{
		if(null != jedis)
		{
			// Every non-null connection passed in goes back through returnBrokenResource; a null
			// argument instead drops the singleton.
			jedisPool.returnBrokenResource(jedis);
		}
		else
		{
			redisDbConnectionObj = null;
		}
	}
	
}
