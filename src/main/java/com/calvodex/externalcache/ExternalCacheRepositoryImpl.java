package com.calvodex.externalcache;

import com.calvodex.mdh.MDHThreadLocal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import redis.clients.jedis.Jedis;

/**
 * The values the servers of the help desk share (locks, tokens, limits, maps of the load balancer
 * and the like). They are kept in the external cache (Redis, when the help desk has one that
 * answers) so that every server sees them, else in this server alone. A key belongs to the help
 * desk of the call unless the caller says it names one already (helpdeskSpecific false). A value
 * given a time lives that many seconds.
 */
public class ExternalCacheRepositoryImpl
{
	private static Logger logger = Logger.getLogger(ExternalCacheRepositoryImpl.class.getName());
	private static ExternalCacheRepositoryImpl instance = null;

	/** The values of this server when there is no external cache: key to value and expiry. */
	private final Map<String, Object[]> local = new ConcurrentHashMap<>();
	private final Map<String, Set<String>> localSets = new ConcurrentHashMap<>();

	public static synchronized ExternalCacheRepositoryImpl getInstance()
	{
		if (instance == null)
		{
			instance = new ExternalCacheRepositoryImpl();
		}
		return instance;
	}

	private String key(String key, boolean helpdeskSpecific)
	{
		Long helpdesk = MDHThreadLocal.getHelpdesk();
		return helpdeskSpecific && helpdesk != null ? helpdesk + "_" + key : key;
	}

	private Jedis jedis()
	{
		try
		{
			return ExternalCacheConnection.getInstance().getJedis();
		}
		catch (Exception e)
		{
			logger.log(Level.FINE, "No external cache; this server keeps the values", e);
			return null;
		}
	}

	private void release(Jedis jedis)
	{
		if (jedis != null)
		{
			ExternalCacheConnection.getInstance().returnResource(jedis);
		}
	}

	/* ---------------- values ---------------- */

	public void addToCache(String key, Object value)
	{
		addToCache(key, value, -1, true);
	}

	public void addToCache(String key, Object value, int expirySeconds)
	{
		addToCache(key, value, expirySeconds, true);
	}

	/**
	 * Keeps the value under the key, for that many seconds (none, or less than one, for ever). A
	 * null value removes the key.
	 */
	public void addToCache(String key, Object value, int expirySeconds, boolean helpdeskSpecific)
	{
		String cacheKey = key(key, helpdeskSpecific);
		if (value == null)
		{
			del(cacheKey);
			return;
		}
		Jedis jedis = jedis();
		if (jedis != null)
		{
			try
			{
				String text = serialize(value);
				if (expirySeconds > 0)
				{
					jedis.setex(cacheKey, expirySeconds, text);
				}
				else
				{
					jedis.set(cacheKey, text);
				}
				return;
			}
			catch (Exception e)
			{
				logger.log(Level.WARNING, "The value of " + cacheKey + " could not go to the external cache; this server keeps it", e);
			}
			finally
			{
				release(jedis);
			}
		}
		long expiry = expirySeconds > 0 ? System.currentTimeMillis() + expirySeconds * 1000L : Long.MAX_VALUE;
		local.put(cacheKey, new Object[]{value, expiry});
	}

	/**
	 * Keeps the value under the key (for ever) only when the key holds none, in one step; true
	 * when it was kept.
	 */
	public boolean addToCacheIfAbsent(String key, Object value)
	{
		String cacheKey = key(key, true);
		Jedis jedis = jedis();
		if (jedis != null)
		{
			try
			{
				return jedis.setnx(cacheKey, serialize(value)) == 1L;
			}
			catch (Exception e)
			{
				logger.log(Level.WARNING, "The value of " + cacheKey + " could not go to the external cache; this server keeps it", e);
			}
			finally
			{
				release(jedis);
			}
		}
		getFromCache(key); // drops a value whose time is over
		return local.putIfAbsent(cacheKey, new Object[]{value, Long.MAX_VALUE}) == null;
	}

	public Object getFromCache(String key)
	{
		return getFromCache(key, true);
	}

	/**
	 * The value under the key; null when there is none or its time is over.
	 */
	public Object getFromCache(String key, boolean helpdeskSpecific)
	{
		String cacheKey = key(key, helpdeskSpecific);
		Jedis jedis = jedis();
		if (jedis != null)
		{
			try
			{
				String text = jedis.get(cacheKey);
				if (text != null)
				{
					return deserialize(text);
				}
			}
			catch (Exception e)
			{
				logger.log(Level.WARNING, "The value of " + cacheKey + " could not be read from the external cache", e);
			}
			finally
			{
				release(jedis);
			}
		}
		Object[] entry = local.get(cacheKey);
		if (entry == null)
		{
			return null;
		}
		if ((Long) entry[1] < System.currentTimeMillis())
		{
			local.remove(cacheKey);
			return null;
		}
		return entry[0];
	}

	public boolean isExists(String key)
	{
		return getFromCache(key, false) != null || localSets.containsKey(key) || existsInExternalCache(key);
	}

	private boolean existsInExternalCache(String key)
	{
		Jedis jedis = jedis();
		if (jedis == null)
		{
			return false;
		}
		try
		{
			return jedis.exists(key);
		}
		finally
		{
			release(jedis);
		}
	}

	public void removeCachedData(String key)
	{
		removeCachedData(key, true);
	}

	public Long removeCachedData(String key, boolean helpdeskSpecific)
	{
		return del(key(key, helpdeskSpecific));
	}

	/**
	 * Removes the key (a value or a set) as it is given; the number of keys removed (0 or 1).
	 */
	public Long del(String key)
	{
		boolean removed = local.remove(key) != null;
		removed |= localSets.remove(key) != null;
		Jedis jedis = jedis();
		if (jedis != null)
		{
			try
			{
				return jedis.del(key);
			}
			finally
			{
				release(jedis);
			}
		}
		return removed ? 1L : 0L;
	}

	/* ---------------- sets ---------------- */

	/**
	 * Adds the member to the set under the key (as it is given).
	 */
	public void sadd(String key, String member)
	{
		Jedis jedis = jedis();
		if (jedis != null)
		{
			try
			{
				jedis.sadd(key, member);
				return;
			}
			finally
			{
				release(jedis);
			}
		}
		localSets.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet()).add(member);
	}

	/**
	 * The members of the set under the key; an empty set when there is none.
	 */
	public Set<String> smembers(String key)
	{
		Jedis jedis = jedis();
		if (jedis != null)
		{
			try
			{
				return jedis.smembers(key);
			}
			finally
			{
				release(jedis);
			}
		}
		Set<String> members = localSets.get(key);
		return members == null ? new HashSet<String>() : new HashSet<String>(members);
	}

	/* ---------------- the values as text ---------------- */

	/**
	 * A JSON object goes as its text ("J:" before it); any other value as its serialized bytes
	 * ("S:"), or its text when it cannot be serialized.
	 */
	private static String serialize(Object value) throws Exception
	{
		if (value instanceof JSONObject)
		{
			return "J:" + value.toString();
		}
		if (!(value instanceof Serializable))
		{
			value = value.toString();
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(value);
		}
		return "S:" + Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	private static Object deserialize(String text) throws Exception
	{
		if (text.startsWith("J:"))
		{
			return new JSONObject(text.substring(2));
		}
		if (!text.startsWith("S:"))
		{
			return text;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text.substring(2)))))
		{
			return in.readObject();
		}
	}
}
