package com.calvodex.externalcache;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;

/**
 * This is a list handler that serves list views from an external cache when it can. It falls back
 * to the framework for anything it cannot serve, and marks cached views for reload on edit and
 * trash.
 */
public class ExternalCacheEntityHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(ExternalCacheEntityHandler.class.getName());

    public ExternalCacheEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    public EntityBeanObject get(Long id) throws Exception {

        return super.get(id);
    }

    @Override
    public void edit(APIRequest apiRequest) {
        try {
            // Only technicians on a production helpdesk with the cache enabled mark the affected
            // views for reload. Any failure is printed and never blocks the edit below.
            if (GlobalConfigUtil.getInstance().getGlobalConfigValue("START_REDIS_SERVER", "RedisCache").equals("true") && ServiceDeskUtil.getInstance().getUserType(apiRequest.userId).equals("Technician") && MDHSettings.getInstance().getHelpdeskStatus().equals("Production")) {
                Long[] idArray = getInputIds(apiRequest);
                ExternalCacheUtil.markUserViewsAsReloaded(idArray, entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The edit runs whether or not marking succeeded.
        super.edit(apiRequest);
    }

    @Override
    protected void moveToTrash(APIRequest apiRequest) {
        try {
            // Trashing follows the same rule as edit: views holding these ids are marked before
            // the framework call, and a failure never blocks it.
            if (GlobalConfigUtil.getInstance().getGlobalConfigValue("START_REDIS_SERVER", "RedisCache").equals("true") && ServiceDeskUtil.getInstance().getUserType(apiRequest.userId).equals("Technician") && MDHSettings.getInstance().getHelpdeskStatus().equals("Production")) {
                Long[] idArray = getInputIds(apiRequest);
                ExternalCacheUtil.markUserViewsAsReloaded(idArray, entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.moveToTrash(apiRequest);
    }

    /**
     * The cache path is used only for technicians on a production helpdesk with the cache enabled,
     * and only when a filter and required fields are given. Every other request goes straight to
     * the framework.
     */
    @Override
    public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {

        // Check if external cache is enabled and running server or not
        if (GlobalConfigUtil.getInstance().getGlobalConfigValue("START_REDIS_SERVER", "RedisCache").equals("true") && ServiceDeskUtil.getInstance().getUserType(apiRequest.userId).equals("Technician") && MDHSettings.getInstance().getHelpdeskStatus().equals("Production") && input.getFilterName() != null && input.getRequiredFields() != null) {

            ListResponse response = null;
            Jedis jedis = null;
            String viewName = "";
            boolean isException = false;
            try {
                jedis = ExternalCacheConnection.getInstance().getJedis();
                // The cache key is per user, helpdesk, entity and filter, so two technicians never
                // share a cached view of the same filter.
                viewName = ServiceDeskUtil.getInstance().getUserId() + "_" + MDHThreadLocal.getHelpdesk() + "_" + entity.getName() + "_" + input.getFilterName();// view_name
                // If the cache connection has established and the view data is available in the cache, get the data from the cache
                if (jedis != null) {
                    // The entity's hash holds one field per cached view, and its value is the last
                    // access time. The presence of that field is what counts as "cached".
                    if (jedis.hexists(apiRequest.entity.getName(), viewName)) {
                        response = getListViewDataFromCache(viewName, input, apiRequest, jedis);
                    }
                    // If view data is not available, get the view data from our SDPod framework and also update the cache
                    else {
                        response = super.getList(input, apiRequest);
                        // On a miss the page already comes from the framework. Filling the cache
                        // here is a side effect whose result is unused, and it only caches when
                        // total_count was requested and is within the limit.
                        addListViewDataToCache(input, apiRequest, viewName, jedis, false);
                    }
                }
                // If the cache connection is not established, get the view data from our SDPod Framework
                else {
                    response = super.getList(input, apiRequest);
                }
            } catch (Exception e) {
                // Any failure on the cache path ends in a plain framework fetch after the
                // connection is returned. A response already obtained in the try block is
                // discarded.
                isException = true;
                logger.log(Level.INFO, "URI :" + SecurityUtil.getCurrentRequest().getRequestURI().toString() + " " + e.getMessage());
            } finally {
                if (jedis != null) {
                    // The connection goes back to the pool on every path, including failures.
                    ExternalCacheConnection.getInstance().returnResource(jedis);
                }
            }
            if (isException) {
                response = super.getList(input, apiRequest);
            }

            return response;
        } else {
            return super.getList(input, apiRequest);
        }
    }

    /**
     * @param input
     * @param apiRequest
     * @throws Exception Add View Data to the cache
     */
    private JSONArray addListViewDataToCache(ListInfo input, APIRequest apiRequest, String viewName, Jedis jedis, boolean dropAndAddFlag) throws Exception {
        boolean memoryAvailableFlag = false;
        memoryAvailableFlag = ExternalCacheUtil.isMemoryAvailableInExternalCache(jedis);
        JSONObject searchColumnName = ExternalCacheUtil.getSearchFieldsFromInput(input);
        // If search fields are not there in the view
        if (searchColumnName.keySet().isEmpty()) {
            // If total record is less than the configured View Limit, then we can fetch view data from database and store backup of view data in external cache server.
            if (memoryAvailableFlag && (input.getTotalCount()) && (input.getListInfo().has("total_count")) && ((Long) input.getListInfo().get("total_count")) <= Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("NO_OF_ROWS_TOBE_CACHED", "RedisCache"))) {
                return getListViewDataFromDBAndAddToExternalCache(input, apiRequest, viewName, jedis);
            } else if (memoryAvailableFlag && dropAndAddFlag) {
                return getListViewDataFromDBAndAddToExternalCache(input, apiRequest, viewName, jedis);
            } else if (!memoryAvailableFlag) {
                // Nothing is cached when memory is short. A one-time cleanup job for this entity
                // is queued instead.
                addCleanUpJobToQueue();
            }
        }
        // A null result means nothing was cached. dropAndAddDataInCache treats this as a failure.
        return null;
    }

    /**
     * @param input
     * @param apiRequest
     * @throws Exception Get View Data From Our SDPod Framework and Add both the Data and Filter Metadata to the external cache server
     */
    private JSONArray getListViewDataFromDBAndAddToExternalCache(ListInfo input, APIRequest apiRequest, String viewName, Jedis jedis) throws Exception {
        Map<String, String> viewMapAccessTime = null;
        ExternalCacheUtil.addSortFieldAndIdentifierFieldToInput(input);
        JSONArray resultArray = getListViewDataFromDB(jedis, input, viewName, apiRequest);
        // A null result is logged as a view with derived criteria, and nothing is written to the
        // cache for it.
        if (resultArray != null) {
            ExternalCacheUtil.addListViewDataToRedisCache(viewName, jedis, input, resultArray, entity);
            // If sort field is available
            if (input.getListInfo().has("sort_field")) {
                ExternalCacheUtil.addSortFieldDetailsToCache(viewName, input, jedis);
            }
            // If sort field is not available
            else {
                // With no sort field, id is recorded as the sort field so the cached view always
                // has sort details to compare against.
                ExternalCacheUtil.setSortFieldAsIdIfNoSortFieldAvailable(input);
                ExternalCacheUtil.addSortFieldDetailsToCache(viewName, input, jedis);
            }

            // Add the fields and flag details of the cached view
            ExternalCacheUtil.addFieldsRequiredDetailsToCache(viewName, input, jedis);
            viewMapAccessTime = new HashMap<String, String>();
            viewMapAccessTime.put(viewName, String.valueOf(System.currentTimeMillis()));
            // Writing the access time also registers the view in the entity hash checked by
            // getList.
            jedis.hmset(entity.getName(), viewMapAccessTime);

            // This records which entities currently have any cached view.
            jedis.sadd("cached_entities", entity.getName());
            ExternalCacheStatistics.updateExternalCacheStatistics(viewName, "ADD", entity);
            logger.log(Level.INFO, "URI :" + SecurityUtil.getCurrentRequest().getRequestURI().toString() + " Adding " + MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk()) + " " + input.getFilterName() + " data to cache by " + ServiceDeskUtil.getInstance().getUserName());
        } else {
            logger.log(Level.INFO, "URI :" + SecurityUtil.getCurrentRequest().getRequestURI().toString() + " can't add this view  " + MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk()) + " " + input.getFilterName() + " data to cache by " + ServiceDeskUtil.getInstance().getUserName() + " due to view having derived criteria");
        }
        return resultArray;

    }

    /**
     * @param input
     * @param apiRequest
     * @throws Exception Get View Data From Our SDPod Framework
     */
    private JSONArray getListViewDataFromDB(Jedis jedis, ListInfo input, String viewName, APIRequest apiRequest) throws Exception {
        Criteria viewCriteria = null;
        SelectQuery viewDataQuery = null;
        long total = 0;
        // Update Total count details for the view
        if (input.getListInfo().has("total_count")) {
            total = Long.parseLong(input.getListInfo().get("total_count").toString());
        } else {
            total = ExternalCacheUtil.getListViewTotalFromRedisCache(viewName, jedis);
        }
        int startIndex = input.getStartIndex();
        int rowCount = input.getRowCount();
        // The query is widened to the whole view, rows 1 to total, so the cache receives every
        // record and not just the requested page. The int conversion throws if total exceeds
        // Integer.MAX_VALUE.
        input.setRowCount(Integer.parseInt(String.valueOf(total)));
        input.setStartIndex(1);
        viewDataQuery = getSelectQueryForList(input, apiRequest, apiRequest.navigationInfo);
        // Restore the caller's paging, because the same ListInfo is later used to slice the page
        // out of the cached data.
        input.setRowCount(rowCount);
        input.setStartIndex(startIndex);
        ExternalCacheUtil.addListViewTotalToRedisCache(viewName, jedis, input);
        JSONArray resultArray = new JSONArray();
        resultArray = converToJSONArray(apiRequest, viewDataQuery, input);
        viewCriteria = viewDataQuery.getCriteria();
        // The query criteria are cached next to the data under viewName + "_criteria", and
        // dropAndAddDataInCache removes them before a refetch.
        ViewCriteriaCache.getInstance().putCriteria(viewName + "_criteria", viewCriteria, jedis);
        return resultArray;
    }

    /**
     * @param array
     * @param input
     * @param navigationInfo
     * @param total
     * @throws Exception Generate ListResponse with external cache view data
     */
    private ListResponse generateResponseWithExternalCacheData(JSONArray array, ListInfo input, NavigationInfo navigationInfo, long total) throws Exception {
        int listLength = 0;
        ListResponse response = null;
        boolean hasMoreRows = false;
        EntityMessages messages = null;
        listLength = array.length();
        // One record more than row_count means a look-ahead row was read. It marks hasMoreRows and
        // is dropped before the response is built.
        if (input.getListInfo().has("row_count") && listLength == input.getListInfo().getInt("row_count") + 1) {
            hasMoreRows = true;
            array.remove(listLength - 1);
            listLength = listLength - 1;
        }
        messages = new EntityMessages();
        response = new ListResponse(this.getPluralName(navigationInfo), array, input, messages, listLength, hasMoreRows);
        response.setTotalCount(total);
        return response;
    }

    /**
     * Add Clean Up Job to the job queue
     */
    private void addCleanUpJobToQueue() {
        JSONObject jobInputJson = new JSONObject();
        jobInputJson.put("ENTITY_NAME", entity.getName());
        JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
        JobInput jobInput = new JobInput(jobInputJson);
        try {
            JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.External_CACHE_CLEANUP_JOB);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param jedis
     * @param viewName
     * @param input
     * @param apiRequest
     * @param total
     * @Drop existing data and fetch new data from DB and add it to cache
     */
    private JSONArray dropAndAddDataInCache(Jedis jedis, String viewName, ListInfo input, APIRequest apiRequest, long total) throws Exception {
        JSONArray array = new JSONArray();
        int rowCount = 0;
        ExternalCacheUtil.removeViewFromExternalCache(jedis, viewName, entity.getName());
        // The total is written back after the view is removed, so a count is present during the
        // refetch. It is deleted again below if nothing could be cached.
        jedis.set(viewName + "_data_TotalCount", String.valueOf(total));
        ExternalCacheUtil.removeViewCriteriaFromCache(viewName, jedis);
        JSONArray resultArray = addListViewDataToCache(input, apiRequest, viewName, jedis, true);
        if (resultArray != null) {
            // With no row_count in the list info, the input's own row count sets the end of the
            // slice.
            if (!input.getListInfo().has("row_count")) {
                rowCount = input.getListInfo().getInt("start_index") - 1 + input.getRowCount();
            } else {
                rowCount = input.getListInfo().getInt("start_index") - 1 + input.getListInfo().getInt("row_count");
            }
            for (int i = 0; i < resultArray.length(); i++) {
                // The bound is inclusive, so up to row_count + 1 records are copied. Example:
                // start_index 11, row_count 10 copies indexes 10 to 20. The extra record is the
                // look-ahead row that generateResponseWithExternalCacheData strips.
                if (i >= input.getListInfo().getInt("start_index") - 1 && i <= rowCount) {
                    Object obj = resultArray.get(i);
                    array.put(obj);
                }
            }
            ExternalCacheStatistics.updateExternalCacheStatistics(viewName, "DROP_AND_FETCH_FROM_DB", entity);
            return array;
        } else {
            jedis.del(viewName + "_data_TotalCount");
            // The exception reaches getList, which falls back to the framework for this request.
            throw new Exception("Drop " + MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk()) + " " + input.getFilterName() + " data from cache due to change in sort field");
        }
    }

    /**
     * @param input
     * @param jedis
     * @param viewName
     * @param totalObject
     * @param keyToRemove
     * @throws Exception If search fields are not available in the input, directly get required range of data from cache
     */
    private JSONArray getParticularRangeOfDataFromCache(ListInfo input, Jedis jedis, String viewName, JSONObject totalObject, List<String> keyToRemove) throws Exception {
        JSONArray resultArray = new JSONArray();
        JSONObject searchColumnName = ExternalCacheUtil.getSearchFieldsFromInput(input);
        // With search fields present, matching records are searched within the cached data instead
        // of being read as a slice.
        if (input.getListInfo().has("search_fields") && !searchColumnName.keySet().isEmpty()) {
            resultArray = ExternalCacheUtil.searchDataFromExternalCache(input, jedis, viewName, entity, totalObject, false);
        } else {
            long endIndex = input.getListInfo().getInt("start_index") - 1 + input.getListInfo().getInt("row_count");
            // Clamp to the last record. Example: total 100, start_index 91, row_count 10 gives
            // endIndex 99 and lrange(0, 9), exactly 10 records with no look-ahead row.
            if (endIndex >= totalObject.getInt("total")) {
                endIndex = totalObject.getLong("total") - 1;
            }
            // The cached list holds the view in reverse, so display row n (1-based) sits at list
            // index total - n. Example: total 100, start_index 11, row_count 10 gives endIndex 20
            // and lrange(79, 89). That is 11 records: the page plus one look-ahead row. The loop
            // below walks them backwards to restore display order.
            List<String> viewData = new ArrayList<String>(jedis.lrange(viewName + "_data", totalObject.getLong("total") - endIndex - 1, totalObject.getLong("total") - input.getListInfo().getInt("start_index")));
            for (int i = viewData.size() - 1; i >= 0; i--) {
                JSONObject object = new JSONObject(ExternalCacheUtil.uncompressString(viewData.get(i)));
                // These fields are cached but were not requested, so they are stripped from each
                // returned record.
                if (keyToRemove != null) {
                    for (String field : keyToRemove) {
                        object.remove(field);
                    }
                }
                resultArray.put(object);
            }
        }
        Map<String, String> viewMapAccessTime = new HashMap<String, String>();
        viewMapAccessTime.put(viewName, String.valueOf(System.currentTimeMillis()));
        jedis.hmset(entity.getName(), viewMapAccessTime);
        ExternalCacheStatistics.updateExternalCacheStatistics(viewName, "FETCH_FROM_CACHE", entity);
        logger.log(Level.INFO, "URI :" + SecurityUtil.getCurrentRequest().getRequestURI().toString() + " Get " + MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk()) + " " + input.getFilterName() + " data from cache  by " + ServiceDeskUtil.getInstance().getUserName());
        return resultArray;
    }

    /**
     * @param input
     * @param jedis
     * @param viewName
     * @param totalObject
     * @param sortFieldChangeFlag
     * @param keyToRemove
     * @throws Exception If search fields are not available in the input or sort field has been changed, directly get required range of data from cache and sort the data
     */
    private JSONArray getParticularRangeOfDataFromCacheAndSort(ListInfo input, Jedis jedis, String viewName, JSONObject totalObject, boolean sortFieldChangeFlag, List<String> keyToRemove) throws Exception {
        JSONArray tempArray = new JSONArray();
        JSONArray resultArray = new JSONArray();
        JSONObject searchColumnName = ExternalCacheUtil.getSearchFieldsFromInput(input);
        // If search fields are available, search the cached records and sort them
        if (input.getListInfo().has("search_fields") && !searchColumnName.keySet().isEmpty()) {
            tempArray = ExternalCacheUtil.searchDataFromExternalCache(input, jedis, viewName, entity, totalObject, true);
            if (sortFieldChangeFlag) {
                tempArray = SortViewDataInCache.sortJSONArray(tempArray, input.getListInfo().get("sort_field").toString(), input.getListInfo().getString("sort_order").toString());
            }
        }
        // If search fields are not available, fetch all the records and sort them
        else {
            if (sortFieldChangeFlag) {
                // The whole view is loaded, sorted, and written back in the new order, so later
                // requests with this sort read a slice directly.
                List<String> viewData = new ArrayList<String>(jedis.lrange(viewName + "_data", 0, -1));
                for (String viewRecords : viewData) {
                    JSONObject object = new JSONObject(ExternalCacheUtil.uncompressString(viewRecords));
                    tempArray.put(object);
                }
                tempArray = SortViewDataInCache.sortJSONArray(tempArray, input.getListInfo().get("sort_field").toString(), input.getListInfo().getString("sort_order").toString());
                // Add Sorted Range of data to the cache
                ExternalCacheUtil.deleteSortDetails(viewName, jedis);
                ExternalCacheUtil.addListViewDataToRedisCache(viewName, jedis, input, tempArray, entity);
                ExternalCacheUtil.addSortFieldDetailsToCache(viewName, input, jedis);
            }
        }
        if (sortFieldChangeFlag) {
            // The end index here is exclusive, so at most row_count records plus one look-ahead
            // row are returned, fewer when the data runs out.
            int endIndex = input.getListInfo().getInt("start_index") - 1 + input.getListInfo().getInt("row_count") + 1;
            if (tempArray.length() < endIndex) {
                endIndex = tempArray.length();
            }
            for (int i = input.getListInfo().getInt("start_index") - 1; i < endIndex; i++) {
                if (keyToRemove != null) {
                    for (String field : keyToRemove) {
                        tempArray.getJSONObject(i).remove(field);
                    }
                }
                resultArray.put(tempArray.get(i));
            }
        }
        Map<String, String> viewMapAccessTime = new HashMap<String, String>();
        viewMapAccessTime.put(viewName, String.valueOf(System.currentTimeMillis()));
        jedis.hmset(entity.getName(), viewMapAccessTime);
        ExternalCacheStatistics.updateExternalCacheStatistics(viewName, "FETCH_FROM_CACHE", entity);
        logger.log(Level.INFO, "URI :" + SecurityUtil.getCurrentRequest().getRequestURI().toString() + " Get " + MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk()) + " " + input.getFilterName() + " data from cache  by " + ServiceDeskUtil.getInstance().getUserName());
        return resultArray;
    }

    /**
     * @param viewName
     * @param input
     * @param apiRequest
     * @param jedis
     * @param keyToRemove
     * @param totalObject
     * @throws Exception Check whether sort fields and order are changed. If changed, fetch data from cache and sort data
     */
    private ListResponse checkSortFieldOrSortOrderChanges(String viewName, ListInfo input, APIRequest apiRequest, Jedis jedis, List<String> keyToRemove, JSONObject totalObject) throws Exception {
        JSONArray resultArray = null;
        ListResponse response = null;
        String sortOrder = "";
        // Check the cached sort order.If cached sort field details and input sort field are same means sort order should also be same for the input fields
        if (input.getListInfo().has("sort_field") && ExternalCacheUtil.getSortFieldDetailsFromCache(viewName, jedis) != null) {
            sortOrder = ExternalCacheUtil.getSortFieldDetailsFromCache(viewName, jedis).get(input.getListInfo().get("sort_field").toString());
        }
        // Same field and same order as the cache, so the page is read straight from the cached
        // list.
        if ((input.getListInfo().has("sort_field")) && input.getListInfo().get("sort_order").toString().equals(sortOrder)) {
            resultArray = getParticularRangeOfDataFromCache(input, jedis, viewName, totalObject, keyToRemove);
            response = generateResponseWithExternalCacheData(resultArray, input, apiRequest.navigationInfo, totalObject.getLong("total"));
        }
        // If sort order is not provided in the front-end and primary key or id field is used for sorting in a view. we cached the data by primary id field
        else if (!input.getListInfo().has("sort_field") && ExternalCacheUtil.getSortFieldDetailsFromCache(viewName, jedis) == null) {
            resultArray = getParticularRangeOfDataFromCache(input, jedis, viewName, totalObject, keyToRemove);
            response = generateResponseWithExternalCacheData(resultArray, input, apiRequest.navigationInfo, totalObject.getLong("total"));
        }
        // If sort order is different for the same sort fields.
        else if (sortOrder != null && !sortOrder.isEmpty()) {
            // If sort order of the list view got changed, the data will be dropped and fetched again from db if this key is true.
            if (GlobalConfigUtil.getInstance().getGlobalConfigValue("DROP_CACHE_WHILE_SORTING", "RedisCache").equals("true")) {
                logger.log(Level.INFO, "URI :" + SecurityUtil.getCurrentRequest().getRequestURI().toString() + " Drop " + MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk()) + " " + input.getFilterName() + " data from cache due to change in sort field");
                resultArray = dropAndAddDataInCache(jedis, viewName, input, apiRequest, Long.parseLong((totalObject.get("total")).toString()));
                response = generateResponseWithExternalCacheData(resultArray, input, apiRequest.navigationInfo, totalObject.getLong("total"));
            }
            // we can also sort the data in our backend and add it to cache if this key is false
            else {
                resultArray = getParticularRangeOfDataFromCacheAndSort(input, jedis, viewName, totalObject, true, keyToRemove);
                response = generateResponseWithExternalCacheData(resultArray, input, apiRequest.navigationInfo, totalObject.getLong("total"));
            }
        } else {
            // If sort order of the list view got changed, the data will be dropped and fetched again from db if this key is true.
            if (GlobalConfigUtil.getInstance().getGlobalConfigValue("DROP_CACHE_WHILE_SORTING", "RedisCache").equals("true")) {
                logger.log(Level.INFO, "URI :" + SecurityUtil.getCurrentRequest().getRequestURI().toString() + " Drop " + MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk()) + " " + input.getFilterName() + " data from cache due to change in sort field");
                resultArray = dropAndAddDataInCache(jedis, viewName, input, apiRequest, Long.parseLong((totalObject.get("total")).toString()));
                response = generateResponseWithExternalCacheData(resultArray, input, apiRequest.navigationInfo, totalObject.getLong("total"));
            }
            // we can also sort the data in our backend and add it to cache if this key is false
            else {
                resultArray = getParticularRangeOfDataFromCacheAndSort(input, jedis, viewName, totalObject, true, keyToRemove);
                response = generateResponseWithExternalCacheData(resultArray, input, apiRequest.navigationInfo, totalObject.getLong("total"));
            }
        }
        return response;
    }


    /**
     * @param viewName
     * @param input
     * @param apiRequest
     * @param jedis
     * @throws Exception Get view data from cache if the view is cacheable, otherwise get it from the database
     */
    private ListResponse getListViewDataFromCache(String viewName, ListInfo input, APIRequest apiRequest, Jedis jedis) throws Exception {
        boolean memoryAvailableFlag = false;
        memoryAvailableFlag = ExternalCacheUtil.isMemoryAvailableInExternalCache(jedis);
        long viewTotal = 0;
        JSONArray array = null;
        JSONObject totalObject = null;
        ListResponse response = null;
        // A missing or non-numeric NO_OF_ROWS_TOBE_CACHED throws here, and getList then serves the
        // request from the framework.
        long noOfRowsToBeCached = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("NO_OF_ROWS_TOBE_CACHED", "RedisCache"));
        viewTotal = ExternalCacheUtil.getListViewTotalFromRedisCache(viewName, jedis);
        totalObject = new JSONObject();
        totalObject.put("total", viewTotal);
        if (viewTotal <= noOfRowsToBeCached) {
            boolean takeListViewDataFromCache = false;
            // A true result here means the cached data may be used. A false result serves the
            // request from the database without touching the cache.
            takeListViewDataFromCache = ExternalCacheUtil.isViewReloading(jedis, viewName, entity);
            if (takeListViewDataFromCache) {
                List<String> keyToRemove = new ArrayList<String>();
                // The input is normalised the same way as when the view was cached, so the field
                // comparison below matches like with like.
                ExternalCacheUtil.addSortFieldAndIdentifierFieldToInput(input);
                ExternalCacheUtil.setSortFieldAsIdIfNoSortFieldAvailable(input);
                ExternalCacheUtil.addSearchFieldToRequiredFields(input);
                boolean isViewModified = false;
                // This may fill keyToRemove with fields that the responses must strip from each
                // cached record.
                isViewModified = ExternalCacheUtil.isViewFieldsModified(input, viewName, keyToRemove, jedis);
                if (isViewModified) {
                    logger.log(Level.INFO, "URI :" + SecurityUtil.getCurrentRequest().getRequestURI().toString() + " Drop " + MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk()) + " " + input.getFilterName() + " data from cache due to newly added columns while fetching");
                    // Newly requested columns are absent from the cached records, so the whole
                    // view is dropped and refetched.
                    array = dropAndAddDataInCache(jedis, viewName, input, apiRequest, viewTotal);
                    response = generateResponseWithExternalCacheData(array, input, apiRequest.navigationInfo, totalObject.getLong("total"));
                } else {
                    response = checkSortFieldOrSortOrderChanges(viewName, input, apiRequest, jedis, keyToRemove, totalObject);
                }
            } else {
                response = super.getList(input, apiRequest);
                ExternalCacheStatistics.updateExternalCacheStatistics(viewName, "FETCH_FROM_DB", entity);
                logger.log(Level.INFO, "URI :" + SecurityUtil.getCurrentRequest().getRequestURI().toString() + " Get " + MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk()) + " " + input.getFilterName() + " data from Database by " + ServiceDeskUtil.getInstance().getUserName() + " due to cache reloading");
            }
        } else {
            // The view has grown past the limit. Its cached data is removed so it is not served
            // again, and the page comes from the database.
            if (viewTotal > noOfRowsToBeCached && jedis.exists(viewName + "_data")) {
                ExternalCacheUtil.removeViewFromExternalCache(jedis, viewName, entity.getName());
            }
            response = super.getList(input, apiRequest);
            ExternalCacheStatistics.updateExternalCacheStatistics(viewName, "FETCH_FROM_DB", entity);
            logger.log(Level.INFO, "URI :" + SecurityUtil.getCurrentRequest().getRequestURI().toString() + " Get " + MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk()) + " " + input.getFilterName() + " data from Database by " + ServiceDeskUtil.getInstance().getUserName() + " due to more number of records when compared to configured number of records to cache in a view");
            // Low memory queues a cleanup job for this entity.
            if (!memoryAvailableFlag) {
                addCleanUpJobToQueue();
            }
        }

        return response;
    }
}
