/*
 * Keeps query Criteria by key in one process-wide synchronized map, reached through a lazily
 * created singleton. put replaces an existing entry with the same key, get returns null when none
 * is stored, and remove returns the removed Criteria or null.
 */
package com.calvodex.externalcache;

import com.adventnet.ds.query.Criteria;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import redis.clients.jedis.Jedis;

public class ViewCriteriaCache {
    private static ViewCriteriaCache criteriaCacheController=null;
    /**
     * Public and static, so code can reach entries without going through getInstance.
     */
    public static Map<String, Criteria> criteriaMap=Collections.synchronizedMap(new HashMap<>());
    // Returns the shared ViewCriteriaCache instance, creating it on first use
    public static synchronized ViewCriteriaCache getInstance() throws Exception{
        if(criteriaCacheController==null)
            criteriaCacheController=new ViewCriteriaCache();
        return criteriaCacheController;
    }

    public void putCriteria(String queryKey,Criteria criteria, Jedis jedis) throws Exception{
        criteriaMap.put(queryKey, criteria);
    }
    public Criteria getCriteria(String queryKey, Jedis jedis) throws Exception{
        return criteriaMap.get(queryKey);
    }

    public  Criteria removeCriteria(String queryKey, Jedis jedis) {
        return criteriaMap.remove(queryKey);
    }
}
