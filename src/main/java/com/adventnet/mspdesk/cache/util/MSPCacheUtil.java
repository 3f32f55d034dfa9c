package com.adventnet.mspdesk.cache.util;

import com.adventnet.servicedesk.util.CacheUtil;

/**
 * The managed service providers' edition's cache entries: kept in the help desk's cache
 * (CacheUtil), whose add and get helpers it shares.
 */
public class MSPCacheUtil extends CacheUtil
{
}
