/*
 * A scheduled task that, when the RedisCache START_REDIS_SERVER setting is "true", drops cached
 * views that have sat idle too long. Each entity named in the cached_entities set has a hash from
 * view name to last access time in milliseconds; views idle for at least CACHE_VALIDITY_INHOURS
 * hours are removed, a summary is logged and the run time is stored under LastCleanUpTime. The
 * pooled connection is handed back in the finally block whether or not the pass succeeds.
 */
package com.calvodex.externalcache;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;

public class ExternalCacheCleanUp implements Task {

	@Override
	public void executeTask(TaskContext arg0) throws TaskExecutionException {

		try {
			if (GlobalConfigUtil.getInstance().getGlobalConfigValue("START_REDIS_SERVER", "RedisCache").equals("true")) {
				Jedis jedis = null;
				Logger logger = Logger.getLogger(ExternalCacheEntityHandler.class.getName());
				String msg = "Starts Cache Clean Up Process..\n";
				try {
					jedis = ExternalCacheConnection.getInstance().getJedis();
					if (jedis != null) {
						boolean noViewsDroppedFlag = true;
						Set<String> cachedEntities = null;
						Map<String, String> requestsViewMap = null;
						long lastAccessTime = 0, duration = 0;
						long currentTime = System.currentTimeMillis();
						cachedEntities = jedis.smembers("cached_entities");
						for (String entity : cachedEntities) {
							requestsViewMap = jedis.hgetAll(entity);
							for (String viewName : requestsViewMap.keySet()) {
								lastAccessTime = Long.parseLong(requestsViewMap.get(viewName));
								duration = currentTime - lastAccessTime;
								//Remove views not used within the configured validity period
								if (TimeUnit.MILLISECONDS.toHours(duration) >= Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("CACHE_VALIDITY_INHOURS", "RedisCache"))) {
									ExternalCacheUtil.removeViewFromExternalCache(jedis, viewName, entity);
									String view = viewName;
									// Strips the user, helpdesk and entity prefix from the name so
									// the log shows only the rest of the view name.
									view = view.replace(ServiceDeskUtil.getInstance().getUserId() + "_" + MDHThreadLocal.getHelpdesk() + "_" + entity, "");
									msg = msg + view + " was not used for more than 2 hours so dropped from cache...\n";
									noViewsDroppedFlag = false;
								}
							}
						}
						jedis.set("LastCleanUpTime", String.valueOf(System.currentTimeMillis()));
						if (noViewsDroppedFlag == false) {
							logger.log(Level.INFO, msg);
						} else {
							msg += "No views are cleaned because all views in cache are active for last 2 hours";
							logger.log(Level.INFO, msg);
						}
					}
				} catch (Exception e) {
					// Any failure, such as a timestamp that does not parse, ends the whole pass,
					// so later views stay cached and LastCleanUpTime is not updated.
					e.printStackTrace();
					logger.log(Level.INFO, "Error while cache clean up : " + e.getMessage());
				} finally {
					ExternalCacheConnection.getInstance().returnResource(jedis);
				}
			}
		} catch (Exception e) {
			// Catches failures from reading the enabling setting, which sits outside the
			// connection handling.
			e.printStackTrace();
		}


	}

	@Override
	public void stopTask() throws TaskExecutionException {

	}
}
