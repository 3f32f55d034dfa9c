package com.calvodex.servicedesk.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.AbstractMap;

/**
 * A copy of a map that can no longer change, as kept in the cache and handed to every thread that
 * reads it. put, remove and clear throw UnsupportedOperationException, also through the key set,
 * the values and the entries.
 */
public class ReadOnlyMap<K, V> extends AbstractMap<K, V>
{
	private final Map<K, V> map;

	/**
	 * An empty one.
	 */
	public ReadOnlyMap()
	{
		this(Collections.<K, V>emptyMap());
	}

	public ReadOnlyMap(Map<? extends K, ? extends V> map)
	{
		this.map = Collections.unmodifiableMap(new HashMap<K, V>(map));
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet()
	{
		return map.entrySet();
	}

	@Override
	public V get(Object key)
	{
		return map.get(key);
	}

	@Override
	public boolean containsKey(Object key)
	{
		return map.containsKey(key);
	}
}
