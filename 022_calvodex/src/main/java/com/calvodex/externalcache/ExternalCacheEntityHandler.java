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
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;

public class ExternalCacheEntityHandler extends DefaultEntityHandler {
	private static Logger logger = Logger.getLogger(ExternalCacheEntityHandler.class.getName());

	public ExternalCacheEntityHandler(Entity entity) {
		super(entity);
	}

	public EntityBeanObject get(Long id) throws Exception {
		return super.get(id);
	}
	
	/**
	 * Method overridden to mark cached views as reloaded before editing.
	 */
	public void edit(APIRequest apiRequest) {
		// Cached views are marked for reload before the edit runs. Any failure here is printed and
		// swallowed so the edit itself always proceeds.
		if (!ServiceDeskUtil.isMSPOrSCP() || FeatureConfigurator.IS_REDIS_CACHE_ENABLED) {
			try {
				if (GlobalConfigUtil.getInstance().getGlobalConfigValue("START_REDIS_SERVER", "RedisCache").equals("true")
						&& (ServiceDeskUtil.getInstance().getUserType(apiRequest.userId).equals("Technician"))
						&& (MDHSettings.getInstance().getHelpdeskStatus().equals("Production"))) {
					// Performing reloading of cached view
					Long[] idArray = getInputIds(apiRequest);
					ExternalCacheUtil.markUserViewsAsReloaded(idArray, this.entity);
				}
				
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		super.edit(apiRequest);
	}
	
	/**
	 * Method overridden to mark cached views as reloaded before moving to trash.
	 */
	protected void moveToTrash(APIRequest apiRequest) {
		// Same reload marking as edit, done before the trash move. Failures never block the move.
		if (!ServiceDeskUtil.isMSPOrSCP() || FeatureConfigurator.IS_REDIS_CACHE_ENABLED) {
			try {
				if (GlobalConfigUtil.getInstance().getGlobalConfigValue("START_REDIS_SERVER", "RedisCache").equals("true")
						&& (ServiceDeskUtil.getInstance().getUserType(apiRequest.userId).equals("Technician"))
						&& (MDHSettings.getInstance().getHelpdeskStatus().equals("Production"))) {
					// Performing reloading of cached view
					Long[] idArray = getInputIds(apiRequest);
					ExternalCacheUtil.markUserViewsAsReloaded(idArray, this.entity);
				}
				
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		super.moveToTrash(apiRequest);
	}
	
	/**
	 * Method overridden to put list view data in external cache
	 * @param	input
	 * @param	apiRequest
	 * @return {@link ListResponse} response
	 */
	public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
		// Both empty branches fall through to the plain database list at the end. The cache is
		// used only when every condition holds.
		if (ServiceDeskUtil.isMSPOrSCP() && !FeatureConfigurator.IS_REDIS_CACHE_ENABLED) {
		}
		else if (!GlobalConfigUtil.getInstance().getGlobalConfigValue("START_REDIS_SERVER", "RedisCache").equals("true") ||
				!(ServiceDeskUtil.getInstance().getUserType(apiRequest.userId).equals("Technician")) ||
				!(MDHSettings.getInstance().getHelpdeskStatus().equals("Production")) ||
				input.getFilterBy() == null ||
				input.getRequiredFields() == null) {
		}
		else {
			ListResponse response = null;
			Jedis jedis = null;
			boolean isException = false;

			try {
				//Getting jedis object
				jedis = ExternalCacheConnection.getInstance().getJedis();
				// Cache key for one view: user id, helpdesk, entity name and filter name joined by
				// underscores.
				String viewName = ServiceDeskUtil.getInstance().getUserId() + "_" + MDHThreadLocal.getHelpdesk() + "_" + this.entity.getName()
						+ "_" + input.getFilterName();
				
				if (jedis != null) {
					if (jedis.hexists(apiRequest.entity.getName(), viewName)) {
						response = getListViewDataFromCache(viewName, input, apiRequest, jedis);
					}
					else {
						response= super.getList(input,apiRequest);
						this.addListViewDataToCache(input, apiRequest, viewName, jedis, false);
					}
				}
				else {
					// Returning here still runs the finally block, which does nothing because
					// jedis is null.
					return super.getList(input, apiRequest);
				}

			}
			catch(Exception e) {
				isException = true;
				logger.log(Level.INFO,"URI :" + SecurityUtil.getCurrentRequest().getRequestURI().toString() + " " + e.getMessage());
			}
			finally {
				//Closing jedis
				if (jedis != null) {
					ExternalCacheConnection.getInstance().returnResource(jedis);
				}
			}
			// The fallback database call runs only after the connection was returned to the pool
			// in finally.
			if (isException) {
				response = super.getList(input,apiRequest);
			}
			return response;
		}
		return super.getList(input,apiRequest);
	}
	
	/**
	 * Method to add requested view data into cache
	 * @param	input
	 * @param	apiRequest
	 * @param	viewName viewname of data that will be added into cache with entity name as prefix
	 * @param	jedis object
	 * @throws 	Exception
	 */
	private JSONArray addListViewDataToCache(ListInfo input, APIRequest apiRequest, String viewName, Jedis jedis, boolean dropAndAddFlag) throws Exception {

		boolean memoryAvailableFlag = false;
		memoryAvailableFlag = ExternalCacheUtil.isMemoryAvailableInExternalCache(jedis);
		JSONObject searchColumnName = ExternalCacheUtil.getSearchFieldsFromInput(input);
		// Only views requested without search fields are cached
		if(searchColumnName.keySet().isEmpty()) {
			// Caches only when Redis has memory, a total count was requested and it is no more
			// than NO_OF_ROWS_TOBE_CACHED. The cast requires total_count to be held as a Long. The
			// drop-and-add branch below skips the size check because the view was already within
			// the limit.
			if (memoryAvailableFlag && input.getTotalCount() && input.getListInfo().has("total_count") && 
					((Long)input.getListInfo().get("total_count") <= Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("NO_OF_ROWS_TOBE_CACHED", "RedisCache")))) {
				return getListViewDataFromDBAndAddToExternalCache(input, apiRequest, viewName, jedis);
			}
			else if(memoryAvailableFlag && dropAndAddFlag) {
				
				return getListViewDataFromDBAndAddToExternalCache(input, apiRequest, viewName, jedis);
			}
			else {
				if (!memoryAvailableFlag) {
					//Add clean up job to queue
					this.addCleanUpJobToQueue();
				}
			}
		}
		// Null means nothing was cached. dropAndAddDataInCache relies on this to remove the total
		// count key.
		return null;
	}

	/**
	 * Method to fetch view data from database and add it into external cache
	 * @param	input
	 * @param	apiRequest
	 * @param	viewName view name of data that will added into Cache with entity name as prefix.
	 * @param	jedis object
	 * @throws Exception
	 */
	private JSONArray getListViewDataFromDBAndAddToExternalCache(ListInfo input, APIRequest apiRequest, String viewName, Jedis jedis) throws Exception 
	{
		Map<String, String> viewMapAccessTime=null;

		ExternalCacheUtil.addSortFieldAndIdentifierFieldToInput(input);
		JSONArray resultArray = getListViewDataFromDB(jedis,input,viewName, apiRequest);
		if (resultArray != null) {
			//Adding data to cache memory
			ExternalCacheUtil.addListViewDataToRedisCache(viewName, jedis, input, resultArray, this.entity);
			
			if (input.getListInfo().has("sort_field")) {
				ExternalCacheUtil.addSortFieldDetailsToCache(viewName, input, jedis);
			}
			else {
				// With no sort field, id is used, so sort details are always stored and later
				// requests can be compared against them.
				ExternalCacheUtil.setSortFieldAsIdIfNoSortFieldAvailable(input);
				ExternalCacheUtil.addSortFieldDetailsToCache(viewName, input, jedis);
			}
			ExternalCacheUtil.addFieldsRequiredDetailsToCache(viewName, input, jedis);
			
			//Set the access time of viewname
			viewMapAccessTime = new HashMap<String, String>();
			// The per-entity hash entry is written after the data. Its presence is what getList
			// checks with hexists to treat a view as cached, and its value records the last access
			// time.
			viewMapAccessTime.put(viewName, String.valueOf(System.currentTimeMillis()));
			jedis.hmset(this.entity.getName(), viewMapAccessTime);
			
			//Adding entity name to cached_entities
			jedis.sadd("cached_entities", new String[] {this.entity.getName()});
			
			//Update statistics for external cache
			ExternalCacheStatistics.updateExternalCacheStatistics(viewName,"ADD", this.entity);
		}
		
		return resultArray;
	}
	
	/**
	 * Method to fetch view data from database
	 * @param	jedis object
	 * @param	input
	 * @param	viewName view name of data that will added into Cache with entity name as prefix.
	 * @param	apiRequest
	 * @throws Exception
	 */
	private JSONArray getListViewDataFromDB(Jedis jedis, ListInfo input, String viewName, APIRequest apiRequest) throws Exception 
	{
		Criteria viewCriteria = null;
		SelectQuery viewDataQuery = null;
		long total = 0;
		if (input.getListInfo().has("total_count")) {
			// A total in the request wins. Otherwise the total stored for this view in Redis is
			// used.
			total = Long.parseLong(input.getListInfo().get("total_count").toString());
		}
		else{
			// getting total count from cache
			total = ExternalCacheUtil.getListViewTotalFromRedisCache(viewName,jedis);
		}
		
		// Temporarily query the whole view, then restore the requested range
		int startIndex = input.getStartIndex();
		int rowCount = input.getRowCount();
		// The query is built for the whole view, rows 1 to total, so all of it can be cached. The
		// requested range is restored right after because the caller still pages with it. A total
		// beyond int range makes parseInt throw.
		input.setRowCount(Integer.parseInt(String.valueOf(total)));
		input.setStartIndex(1);
		viewDataQuery = this.getSelectQueryForList(input, apiRequest, apiRequest.navigationInfo);
		input.setRowCount(rowCount);
		input.setStartIndex(startIndex);
		//Add view total to redis cache
		ExternalCacheUtil.addListViewTotalToRedisCache(viewName, jedis, input);
		JSONArray resultArray = new JSONArray();
		resultArray = this.converToJSONArray(apiRequest, viewDataQuery, input);
		//Adding view criteria into cache
		viewCriteria = viewDataQuery.getCriteria();
		// The view criteria is stored under the view name plus "_criteria", next to the view's
		// other keys.
		ViewCriteriaCache.getInstance().putCriteria(viewName+"_criteria", viewCriteria, jedis);
		return resultArray;
	}
	
	/**
	 * Method to generate ListResponse while fetching view data from cache
	 * 
	 * @param	array object to be added into response object
	 * @param	input
	 * @param	navigationInfo
	 * @param	total
	 * @return response
	 * @throws Exception
	 */
	private ListResponse generateResponseWithExternalCacheData(JSONArray array, ListInfo input, NavigationInfo navigationInfo, long total) throws Exception {
		int listLength = 0;
		ListResponse response = null;
		boolean hasMoreRows = false;
		EntityMessages messages = null;

		listLength = array.length();
		// One record beyond row_count means a further page exists. It is dropped so the response
		// carries exactly row_count rows, and hasMoreRows is set.
		if (input.getListInfo().has("row_count") && listLength == input.getListInfo().getInt("row_count") + 1) {
			hasMoreRows = true;
			array.remove(listLength - 1);
			listLength--;
		}
		messages = new EntityMessages();
		response = new ListResponse(getPluralName(navigationInfo), array, input, messages, listLength, hasMoreRows);
		response.setTotalCount(total);
		return response;
	}

	/**
	 * Method to add clean up job to queue when cache memory is not available.
	 */
	private void addCleanUpJobToQueue() {
		JSONObject jobInputJson = new JSONObject();
		jobInputJson.put("ENTITY_NAME", this.entity.getName());
		JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
		JobInput jobInput = new JobInput(jobInputJson);
		//Add one time clean up job to queue
		try {
			// Queueing failures are only printed so the list request is not affected.
			JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.External_CACHE_CLEANUP_JOB);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Method to remove view name from UserViewMap, ReloadUserView, and ViewCriteria and add list view data to cache.
	 * 
	 * @param	jedis
	 * @param	viewName
	 * @param	input
	 * @param 	apiRequest
	 * @param	total
	 * @throws Exception while adding view data to redis cache
	 */
	private JSONArray dropAndAddDataInCache(Jedis jedis, String viewName, ListInfo input, APIRequest apiRequest, long total) throws Exception
	{
		JSONArray array = new JSONArray();
		//Removing entries of ListViewData, ListViewTotal, SortField, IdentifierField, ReloadUserView and ViewCriteria from Redis cache
		ExternalCacheUtil.removeViewFromExternalCache(jedis,viewName,this.entity.getName());
		// The total is written after removeViewFromExternalCache so it survives that removal. It
		// is deleted again below if the re-add caches nothing.
		jedis.set(viewName+"_data_TotalCount",String.valueOf(total));
		ExternalCacheUtil.removeViewCriteriaFromCache(viewName, jedis);
		//Adding ListView data into Cache
		JSONArray resultArray = this.addListViewDataToCache(input, apiRequest, viewName, jedis, true);
		if (resultArray != null) {
			int rowCount = 0;
			if (input.getListInfo().has("row_count") == false) {
				// Without row_count in the list info, the ListInfo row count gives the end of the
				// page.
				rowCount = input.getListInfo().getInt("start_index") - 1 + input.getRowCount();
			}
			else {
				rowCount = input.getListInfo().getInt("start_index") - 1 + input.getListInfo().getInt("row_count");
			}
			for (int i = 0; i < resultArray.length(); i++) {
				// The upper bound is inclusive, so up to row_count + 1 records are kept. With
				// start_index 11 and row_count 10, indices 10 to 20 give 11 records, and the last
				// one tells generateResponseWithExternalCacheData that more rows exist.
				if (i >= (input.getListInfo().getInt("start_index") - 1) && i <= rowCount) {
					Object obj = resultArray.get(i);
					array.put(obj);
				}
			}
			ExternalCacheStatistics.updateExternalCacheStatistics(viewName, "DROP_AND_FETCH_FROM_DB", this.entity);
		}
		else {
			//If the view data was not added to Redis cache, remove total count key.
			jedis.del(viewName+"_data_TotalCount");
		}
		return array;
	}
	
	/**
	 * Method to fetch data from Redis Cache according to ListInfo
	 * 
	 * @param	input			ListInfo object which contains all the UI Parameters related to the view
	 * @param	jedis			Redis Connection pool object to interact with Redis Server
	 * @param	viewName		Prefix will be entity name and this viewName is combination of userId and ViewName
	 * @param	totalObject		contains the full view data count
	 * @param	keyToRemove		list of fields to remove from each returned record
	 * @return	array			return the Final data
	 * @throws Exception
	 */
	private JSONArray getParticularRangeOfDataFromCache(ListInfo input, Jedis jedis, String viewName, JSONObject totalObject, List<String> keyToRemove) throws Exception
	{
		JSONArray resultArray = new JSONArray();
		JSONObject searchColumnName = ExternalCacheUtil.getSearchFieldsFromInput(input);
		if (!input.getListInfo().has("search_fields") || searchColumnName.keySet().isEmpty()) {
			long endIndex=input.getListInfo().getInt("start_index") - 1 + input.getListInfo().getInt("row_count");
			// Clamps the range to the last cached row. With total 100, start_index 91 and
			// row_count 10, endIndex 100 becomes 99, lrange(0, 9) returns 10 rows, and no extra
			// row means no further page.
			if(endIndex >= totalObject.getInt("total"))
			{
				endIndex = totalObject.getLong("total")-1;
			}
			// Records are read from the end of the Redis list, so the list holds rows in reverse
			// display order. With total 100, start_index 1 and row_count 10, endIndex is 10 and
			// lrange(89, 99) returns 11 items. The loop walks them backwards to restore display
			// order, and the extra item feeds the hasMoreRows check.
			List<String> viewData = new ArrayList<String>(jedis.lrange(viewName + "_" + "data", (totalObject.getLong("total")- endIndex)-1, totalObject.getLong("total")-input.getListInfo().getInt("start_index")));
			for (int i = viewData.size()-1; i>=0; i--) {
				JSONObject object = new JSONObject(ExternalCacheUtil.uncompressString(viewData.get(i)));
				if (keyToRemove != null) {
					for (String field : keyToRemove) {
						object.remove(field);
					}
				}
				resultArray.put(object);
			}
		}
		else {
			resultArray = ExternalCacheUtil.searchDataFromExternalCache(input, jedis, viewName, this.entity, totalObject, false);
		}
		
		Map<String, String> viewMapAccessTime = new HashMap<>();
		viewMapAccessTime.put(viewName, String.valueOf(System.currentTimeMillis()));
		jedis.hmset(this.entity.getName(), viewMapAccessTime);
		
		ExternalCacheStatistics.updateExternalCacheStatistics(viewName,"FETCH_FROM_CACHE", this.entity);
		return resultArray;
	}
	
	/**
	 * Method to fetch the sorted data from the Redis Cache
	 * 
	 * @param	input					ListInfo object which contains all the UI Parameters related to the view
	 * @param	jedis					Redis Connection pool object to interact with Redis Server
	 * @param	viewName				Prefix will be entity and username which is given for this specific view
	 * @param	totalObject				contains the full view data count		
	 * @param	sortFieldChangeFlag 	contains the data whether the sort field and the sort order for the requested view is changed. 
	 * 									if changed then the flag value will be true; if not then the flag value will be false
	 * @param	keyToRemove				list of fields to remove from each returned record
	 * @return	array					return the Final data
	 * @throws 	Exception while parsing JSONArray objects
	 */
	private JSONArray getParticularRangeOfDataFromCacheAndSort(ListInfo input, Jedis jedis, String viewName, JSONObject totalObject, boolean sortFieldChangeFlag, List<String> keyToRemove) throws Exception {
		
		JSONArray tempArray = new JSONArray();
		JSONArray resultArray = new JSONArray();
		JSONObject searchColumnName = ExternalCacheUtil.getSearchFieldsFromInput(input);
		if (input.getListInfo().has("search_fields") && !searchColumnName.keySet().isEmpty()) {
			tempArray = ExternalCacheUtil.searchDataFromExternalCache(input, jedis, viewName, this.entity, totalObject, true);
			if(sortFieldChangeFlag) {
				tempArray = SortViewDataInCache.sortJSONArray(tempArray, input.getListInfo().get("sort_field").toString(), input.getListInfo().getString("sort_order").toString());
			}
		}
		else if(sortFieldChangeFlag) {
			// The whole cached list is re-sorted and written back with the new sort details. Later
			// requests with the same field and order then take the plain range read.
			List<String> viewData = new ArrayList<String>(jedis.lrange(viewName + "_" + "data", 0, -1));
			for(String viewRecords : viewData) {
				JSONObject object = new JSONObject(ExternalCacheUtil.uncompressString(viewRecords));
				tempArray.put(object);
			}
			tempArray = SortViewDataInCache.sortJSONArray(tempArray, input.getListInfo().get("sort_field").toString(), input.getListInfo().getString("sort_order").toString());
			// Old sort details are removed before the new ones are added, so only one sort field
			// is recorded per view.
			ExternalCacheUtil.deleteSortDetails(viewName, jedis);
			ExternalCacheUtil.addListViewDataToRedisCache(viewName, jedis, input, tempArray, this.entity);
			ExternalCacheUtil.addSortFieldDetailsToCache(viewName, input, jedis);
		}
		
		if(sortFieldChangeFlag) {
			int endIndex = input.getListInfo().getInt("start_index") - 1 + input.getListInfo().getInt("row_count") + 1;
			// Clamps to the records available. A start index beyond the data yields an empty page.
			if (tempArray.length() < endIndex) {
				endIndex = tempArray.length();
			}
			for(int i = input.getListInfo().getInt("start_index") - 1; i < endIndex; i++) {
				if(keyToRemove != null) {
					for (String field : keyToRemove) {
						// Fields are stripped only after the sorted array was written back to
						// Redis above, so the cache keeps them and only the response loses them.
						tempArray.getJSONObject(i).remove(field);
					}
				}
				resultArray.put(tempArray.get(i));
			}
		}
		Map<String, String> viewMapAccessTime = new HashMap<>();
		viewMapAccessTime.put(viewName, String.valueOf(System.currentTimeMillis()));
		jedis.hmset(this.entity.getName(), viewMapAccessTime);
		
		ExternalCacheStatistics.updateExternalCacheStatistics(viewName,"FETCH_FROM_CACHE", this.entity);
		return resultArray;
	}
	
	
	/**
	 * Method to generate ListResponse while fetching data from cache and check for sort field and sort order changes
	 * 
	 * @param	viewName		Name of the requested view
	 * @param	input	
	 * @param	apiRequest
	 * @param	jedis
	 * @param	keyToRemove		which contains the values which need to be removed from the final JSONArray object which will be added into response object
	 * @param	totalObject
	 * @return	response
	 * @throws 	Exception
	 */

	private ListResponse checkSortFieldOrSortOrderChanges(String viewName, ListInfo input, APIRequest apiRequest, Jedis jedis, List<String> keyToRemove, JSONObject totalObject) throws Exception { 
		JSONArray resultArray = null;
		ListResponse response = null;
		String sortOrder = "";
		
		// The cached sort details map a field to its order. sortOrder becomes null when the
		// requested field is not the cached one.
		if (input.getListInfo().has("sort_field") && ExternalCacheUtil.getSortFieldDetailsFromCache(viewName, jedis)!=null) {
			sortOrder = (String) ExternalCacheUtil.getSortFieldDetailsFromCache(viewName, jedis).get(input.getListInfo().get("sort_field").toString());	
		}
		// Same sort field and order as cached: the stored order can be paged directly.
		if(input.getListInfo().has("sort_field") && input.getListInfo().get("sort_order").toString().equals(sortOrder)) {
			resultArray = this.getParticularRangeOfDataFromCache(input, jedis, viewName, totalObject, keyToRemove);
			response = this.generateResponseWithExternalCacheData(resultArray, input, apiRequest.navigationInfo, totalObject.getLong("total"));
		}
		else if (!input.getListInfo().has("sort_field") && ExternalCacheUtil.getSortFieldDetailsFromCache(viewName, jedis)==null) {
			resultArray = this.getParticularRangeOfDataFromCache(input, jedis, viewName, totalObject, keyToRemove);
			response = this.generateResponseWithExternalCacheData(resultArray, input, apiRequest.navigationInfo, totalObject.getLong("total"));	
		}
		//Sort field is cached with a different sort order
		else if(sortOrder != null && !sortOrder.isEmpty()) {
			if(GlobalConfigUtil.getInstance().getGlobalConfigValue("DROP_CACHE_WHILE_SORTING", "RedisCache").equals("true")) {
				resultArray = dropAndAddDataInCache(jedis, viewName, input, apiRequest, Long.parseLong(totalObject.get("total").toString()));
			}
			else {
				resultArray = this.getParticularRangeOfDataFromCacheAndSort(input, jedis, viewName, totalObject, true, keyToRemove);
			}
			response = this.generateResponseWithExternalCacheData(resultArray, input, apiRequest.navigationInfo, totalObject.getLong("total"));
		}
		else {
			if(GlobalConfigUtil.getInstance().getGlobalConfigValue("DROP_CACHE_WHILE_SORTING", "RedisCache").equals("true")) {
				resultArray = dropAndAddDataInCache(jedis, viewName, input, apiRequest, Long.parseLong(totalObject.get("total").toString()));
			}
			else {
				resultArray = this.getParticularRangeOfDataFromCacheAndSort(input, jedis, viewName, totalObject, true, keyToRemove);
			}
			response = this.generateResponseWithExternalCacheData(resultArray, input, apiRequest.navigationInfo, totalObject.getLong("total"));
		}
		return response;
	}

	/**
	 * Method to fetch view data from cache
	 * @param	viewName
	 * @param	input
	 * @param	apiRequest
	 * @param	jedis
	 * @throws 	Exception while getting total count from cache
	 */
	private ListResponse getListViewDataFromCache(String viewName, ListInfo input, APIRequest apiRequest, Jedis jedis) throws Exception
	{
		
		boolean memoryAvailableFlag = false;
		memoryAvailableFlag = ExternalCacheUtil.isMemoryAvailableInExternalCache(jedis);
		long viewTotal = 0;
		JSONArray array = null;
		JSONObject totalObject = null;
		ListResponse response = null;
		long noOfRowsToBeCached= Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("NO_OF_ROWS_TOBE_CACHED", "RedisCache"));
		
		viewTotal = ExternalCacheUtil.getListViewTotalFromRedisCache(viewName, jedis);
		totalObject = new JSONObject();
		totalObject.put("total",viewTotal);
		
		// Views larger than NO_OF_ROWS_TOBE_CACHED are always served from the database, and any
		// data cached for them is removed.
		if (viewTotal <= noOfRowsToBeCached) {
			boolean takeListViewDataFromCache = false;
			// When this is false the request is served from the database, and the cache is left
			// untouched.
			takeListViewDataFromCache = ExternalCacheUtil.isViewReloading(jedis,viewName,this.entity);
		
			if (takeListViewDataFromCache) {
				//Checking new sort field is added or not
				List<String> keyToRemove = new ArrayList<String>();
				// The input is widened with sort, identifier and search fields so it can be
				// compared with the cached field set. keyToRemove collects fields to strip from
				// the response.
				ExternalCacheUtil.addSortFieldAndIdentifierFieldToInput(input);
				ExternalCacheUtil.setSortFieldAsIdIfNoSortFieldAvailable(input);
				ExternalCacheUtil.addSearchFieldToRequiredFields(input);
				boolean isViewModified = false;
				isViewModified = ExternalCacheUtil.isViewFieldsModified(input, viewName, keyToRemove, jedis);
				// Changed fields make the cached rows unusable, so the view is dropped and rebuilt
				// from the database.
				if (isViewModified) {
					array = dropAndAddDataInCache(jedis, viewName, input, apiRequest, viewTotal);
					response = generateResponseWithExternalCacheData(array, input, apiRequest.navigationInfo, totalObject.getLong("total"));
				}
				else {
					response = checkSortFieldOrSortOrderChanges(viewName, input, apiRequest, jedis, keyToRemove, totalObject);
				}
			}
			else {
				response=super.getList(input,apiRequest);
				//Update statistics for external cache
				ExternalCacheStatistics.updateExternalCacheStatistics(viewName,"FETCH_FROM_DB", this.entity);
			}
		}
		else {
			if (viewTotal > noOfRowsToBeCached && jedis.exists(viewName + "_" + "data")) {
				ExternalCacheUtil.removeViewFromExternalCache(jedis,viewName,this.entity.getName());
			}
			response = super.getList(input,apiRequest);
			//Update statistics for external cache
			ExternalCacheStatistics.updateExternalCacheStatistics(viewName,"FETCH_FROM_DB", this.entity);
			// A full cache schedules a one-time cleanup job for this entity.
			if (!memoryAvailableFlag) {
				//Add clean up job to queue
				this.addCleanUpJobToQueue();
			}
		}
		
		return response;
	}
}
