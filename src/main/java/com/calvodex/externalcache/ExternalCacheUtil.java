/*
 * Caches entity list views in Redis through Jedis and answers later list and search requests from
 * that cache. On the write side, the input's required fields are widened with the sort, search and
 * id fields. Each result row is then pushed gzip-compressed under viewName_data, with its id under
 * viewName_data_ID. Per-view keys also hold sort buckets, referenced-entity id lists, the total
 * count, the sort details and the field list. searchDataFromExternalCache reads these keys back:
 * it intersects id lists, maps ids to positions in viewName_data, and pages the decompressed rows.
 * Views are found through the set "cached_entities", whose members name per-entity hashes mapping
 * view names to last-access millis. The removal methods delete every key starting with viewName_
 * and the view's entry in that hash.
 */
package com.calvodex.externalcache;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;

/**
 * Holds only static helpers; every Redis key is derived from a view name plus a fixed suffix, so
 * writers and readers here must use the same suffixes.
 */
public class ExternalCacheUtil 
{

	/**
	 * Private so the class is only used through its static methods.
	 */
	private ExternalCacheUtil()
	{
		
	}
	  /**
	   * Records go to the logger named after ExternalCacheEntityHandler, so they follow that
	   * logger's level and handlers rather than one of their own.
	   */
	  private static Logger logger = Logger.getLogger(ExternalCacheEntityHandler.class.getName());
	
	  
	  /**
	   * Returns false as soon as any leaf of the criteria tree compares against a DerivedColumn,
	   * and true otherwise, including for a null criteria.
	   */
	  protected static boolean CheckDerivedColumnsInCriteriaOrNot(Criteria crit)
	    {
	    	
	    	while(crit!=null)
	    	{
	    		
	    		// A null operator marks a leaf; after checking its value the loop ends by setting
	    		// crit to null.
	    		if(crit.getOperator() == null)     
	    		{
	    			
	    			if(crit.getValue() instanceof DerivedColumn)   //No I18N
	    			{
	    				return false;
	    			}
	    			crit = null;
	    		}
	    		else
	    		{
	    			// When the right side is a leaf it is checked here and the walk continues down
	    			// the left side in the same loop instead of recursing, so a left-leaning chain
	    			// of ANDs costs no stack depth.
	    			if(crit.getRightCriteria().getOperator() == null)
	    			{
	    				if(crit.getRightCriteria().getValue() instanceof DerivedColumn) //No I18N
	    					return false;   //breaks the flow of recursion so that it wont travel in left 
					else                                     //criteria,assign crit as left criteria and parsing criteria
	    					crit = crit.getLeftCriteria();
	    			}
	    			else
	    			{
	    				// Both sides are compound, so each is checked recursively and any false
	    				// result is passed straight up.
	    				if(!(CheckDerivedColumnsInCriteriaOrNot(crit.getRightCriteria())))
	    					return false;
	    				if(!(CheckDerivedColumnsInCriteriaOrNot(crit.getLeftCriteria())))
	    					return false;
	    				crit = null;
	    			}
	    			
	    		}
	   	}
	    	
	    	return true;
	    }
	  
	  /**
	   * Compares Redis's configured maxmemory with the used_memory_human figure from INFO memory,
	   * after converting that figure to bytes with 1024-based multipliers.
	   */
	  protected static boolean isMemoryAvailableInExternalCache(Jedis jedis) 
	  {
		     String usedMemory = null;
		     double originalUsedMemoryInBytes = 0;
		     double maxMemInBytes = 0;
		     // CONFIG GET returns name/value pairs, so index 1 below is the maxmemory value in
		     // bytes.
		     List<String> maxMemory = jedis.configGet("maxmemory");  //No i18n
		     String memoryData = jedis.info("memory");  //No i18n
		     usedMemory = getMemoryUsedByExternalCache(memoryData);
		     // The last character of the human-readable figure is its unit, for example 'M' in
		     // "1.50M".
		     char memoryUnit = usedMemory.charAt(usedMemory.length()-1);
		    
		     // Suffixes K and M are scaled here; any other suffix falls to the branch that strips
		     // "G" and multiplies by 1024 three times.
		     if(memoryUnit == 'K')
		     {
		    	
		    	usedMemory = usedMemory.replace("K", "");  //No i18n
		    	originalUsedMemoryInBytes = Double.parseDouble(usedMemory) * 1024;   
		     }
		     else if(memoryUnit == 'M')
		     {
		    	usedMemory = usedMemory.replace("M", "");   //No i18n
		    	originalUsedMemoryInBytes = Double.parseDouble(usedMemory) * 1024 * 1024;  
		     }
		     else
		     {
		    	usedMemory = usedMemory.replace("G", "");   //No i18n
		    	originalUsedMemoryInBytes = Double.parseDouble(usedMemory) * 1024 * 1024 * 1024;
		    	
		     }
		     maxMemInBytes = Double.parseDouble(maxMemory.get(1));
		     // Requires more than 500 KB of headroom. With maxmemory 104857600 and "99.6M" used
		     // (104438169.6 bytes), the gap is 419430.4, so this returns false. Maxmemory 0 means
		     // no limit.
		     if(maxMemInBytes == 0 || ((maxMemInBytes - originalUsedMemoryInBytes))>1024 * 500)
		    	 return true;
	     return false;
	  }
	  
	  /**
	   * Finds the used_memory_human entry in the raw INFO memory text and returns the part after
	   * the colon, for example "1.02M" from "used_memory_human:1.02M".
	   */
	  protected static String getMemoryUsedByExternalCache(String memInfo)
	  {
		  String keys[] = null;
		  int counter = 0 ;
		  String tabs[] = null;
		  // INFO text starts each section with "# Name", so splitting on '#' gives one chunk per
		  // section; an empty leading chunk is skipped by the length check.
		  tabs = memInfo.split("#");   //No i18n
		  String splitKey[] = null;
		  while(counter < tabs.length)
		  {
			  if(tabs[counter].length() > 0)
			  {   
				  // Redis terminates INFO lines with CRLF; element 0 of each chunk is the section
				  // name, which is why the scan below starts at 1.
				  keys = tabs[counter].split("\r\n");   //No i18n
		  
			  	  // Only the first line containing the name is used, and the value is everything
			  	  // between the first and second colon.
			  	  for(int i = 1 ; i<keys.length ; i++)
			  	  {
			  		  if(keys[i].contains("used_memory_human"))  //No i18n
			  		  {
			  			  splitKey = keys[i].split(":");   //No i18n
			  			  return splitKey[1];
			  		  }
			  	  }
			  }
			  ++counter;
		  }
		  //If there is no memory details - it will be send as null
		  return null;
	  }
	  
	  
	  
	  //Procedure to remove all unused Views from Redis cache
	  public static void startCleanUpSchedule()
	  {
	  
		 // Walks every cached view of every entity and evicts those whose last access is at least
		 // CACHE_VALIDITY_INHOURS hours old. Any exception is printed, and the connection is
		 // returned in finally.
		 Jedis jedis = null;
		 String msg = "Starts Cache Clean Up Process due to maxmemory exceeds..\n";
		 try
		 {
			 
			 jedis = ExternalCacheConnection.getInstance().getJedis(); 
		         if(jedis != null)
		  	 {
			   Map<String,String> requestsViewMap = null;
			   long lastAccessTime = 0;
			   long duration = 0;
			   long currentTime = System.currentTimeMillis();
		  
		   
			   // "cached_entities" lists the entity names, and each name is also a hash whose
			   // fields are view names and whose values are last-access times in milliseconds.
			   Set<String> cachedEntitiesList = jedis.smembers("cached_entities"); //No i18n
		   
			   for(String entityName : cachedEntitiesList)
			   {
			       requestsViewMap = jedis.hgetAll(entityName);
		  
			       for(String viewName : requestsViewMap.keySet())
		      	{
				   // Hash values must parse as longs; a non-numeric value throws and ends the
				   // whole clean-up through the catch below.
				   lastAccessTime = Long.parseLong(requestsViewMap.get(viewName));

				   duration = currentTime - lastAccessTime ;
				   // toHours truncates, so 2 h 59 min counts as 2. The threshold is read from
				   // global config on every iteration, which means the setting must hold an
				   // integer.
				   if(TimeUnit.MILLISECONDS.toHours(duration) >= Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("CACHE_VALIDITY_INHOURS","RedisCache"))) //No i18n
				   {
				       removeViewFromExternalCache(jedis,viewName, entityName);
			
				       String view = viewName;
				       // For the log only, the current user id, helpdesk and entity name are
				       // stripped from the view name to give a shorter label.
				       view = view.replace(ServiceDeskUtil.getInstance().getUserId()+"_" + MDHThreadLocal.getHelpdesk() + "_" + entityName,""); //No i18n
				       
				       msg = msg + view +"is not used for more than 2 hours so dropped from cache...\n";  //No i18n
					  
				   }
					  
				  }
			   }
		   
			   // Recorded even when nothing was evicted, as the time of the last completed run.
			   jedis.set("LastCleanUpTime", String.valueOf(System.currentTimeMillis())); //No i18n
			   logger.log(Level.INFO,msg);
		 	}
		 }
		 catch(Exception e)
		 {
			 e.printStackTrace();
		 }
		 finally
		 {
		    if(jedis != null)
			ExternalCacheConnection.getInstance().returnResource(jedis);
	         }
	  }
	    
	  
	// Adds the sort field and the id to the required fields
	protected static void addSortFieldAndIdentifierFieldToInput(ListInfo input) {
		// The sort field's first path segment is added, so "requester.name" adds "requester",
		// because cached rows must carry the object the sort reads; "id" is always added because
		// every row's id is stored in viewName_data_ID.
		List<String> requiredFields = input.getRequiredFields();
		
		if (input.getSortField() != null) {
			String sortField[];
			// A null first segment is excluded by the check below; without a dot the whole sort
			// field is the segment.
			if(input.getSortField().toString().contains(".")){
				sortField = new String[(input.getSortField().toString().split("\\.")).length];
				sortField=input.getSortField().toString().split("\\.",0);
			}
			else{
					sortField =new String[1];
					sortField[0] = input.getSortField();
				}
			if (!requiredFields.contains(sortField[0]) && (sortField[0]!=null)) {
				requiredFields.add(sortField[0]);			
			}
		}
		if(!requiredFields.contains("id")){
			requiredFields.add("id");
		}
		input.setFieldsRequired(requiredFields);
		
	}

	/**
	 * Stores the request's total_count under viewName_data_TotalCount only when the list info
	 * carries one.
	 */
	protected static void addListViewTotalToRedisCache(String viewName,
			Jedis jedis, ListInfo input) {
		
		if(input.getListInfo().has("total_count")){
			jedis.set(viewName+"_data_TotalCount", input.getListInfo().get("total_count").toString());
		}
	}
	
	
	/**
	 * Returns 0 when no total was cached for the view, and otherwise parses the stored string as a
	 * long.
	 */
	protected static long getListViewTotalFromRedisCache(String viewName,Jedis jedis){
	
		if(jedis.exists(viewName+"_data_TotalCount")){
			return Long.parseLong(jedis.get(viewName+"_data_TotalCount"));
		}
		
		return 0;
	}

	/**
	 * Writes one result page into the view's keys. The sort mode is chosen first: a dotted sort
	 * field means a referenced entity, otherwise the field's type decides between "string" and
	 * "datetime". Types not matched here, or no sort field at all, write no sort buckets.
	 */
	protected static void addListViewDataToRedisCache(String viewName,
			Jedis jedis, ListInfo input, JSONArray resultArray, Entity entity) throws Exception {
		
		JSONObject json = null;
		int objectPosition;
		boolean isSortBasedonReferedEntity=false;
		boolean isSortBasedOnString=false;
		boolean isSortBasedOnDate = false;
		String splitArrayForField[] = null;
		Field sortFieldType = null;
	
		String sort_field = null;
		
		
		 // sort_field is read from the raw list info, so getFieldByName must find it on the entity
		 // for a non-dotted name.
		 if(input.getListInfo().has("sort_field")){  //No i18n
			 	sort_field = input.getListInfo().get("sort_field").toString();  //No i18n
				splitArrayForField = new String[sort_field.split("\\.").length]; //No i18n
				splitArrayForField = sort_field.split("\\.");  //No i18n
				
				if(sort_field.contains("."))  //No i18n
							
					isSortBasedonReferedEntity=true;
				else
				{
					// "String".toLowerCase() is "string", so the comparison below matches only the
					// lowercase type name.
					sortFieldType = EntityFields.getFieldByName(entity, sort_field);
				}
				if(sort_field.contains("."))  //No i18n
				isSortBasedonReferedEntity=true;
				
				
			else  if(sortFieldType.getType().equals("String".toLowerCase())) //No i18n
			{
			
					isSortBasedOnString=true;
			
					
			}
						else
						{
							if(sortFieldType.getType().equals("datetime".toLowerCase())) //No i18n
								isSortBasedOnDate = true;
							
						}
			}
		
		 // Each row is re-parsed from its string form; the original object string is what gets
		 // compressed and stored.
		 for(objectPosition=0;objectPosition<resultArray.length();objectPosition++){
				//To Add actual view data in Redis
		    Object obj = resultArray.get(objectPosition);
		    		json = new JSONObject(obj.toString());
		    		
			//To Add Sort Related Data to Cache
			if(isSortBasedOnDate)
			{
				addSortKeysForDateField(json, sort_field, input, viewName, jedis, resultArray.length(), objectPosition);
			}
			else if(isSortBasedOnString)
			{
				addSortKeysForStringField(jedis, viewName, input, json,resultArray.length(), objectPosition);
			}
			else if(isSortBasedonReferedEntity)
			{
				addSortKeysForReferedEntity(jedis, viewName, input, json,resultArray.length(), objectPosition, splitArrayForField);
			}
			
			//To Add Refered Entity ID's to Cache
			
			addReferedEntityDetailsToCache(viewName, input, jedis, json,
					isSortBasedOnString, isSortBasedonReferedEntity, splitArrayForField, resultArray.length(), objectPosition, entity);
			
			//To Add Identifier data to Cache
			jedis.lpush(viewName+"_data_ID",json.get("id").toString());    //No i18n
			
		 	// Ids and rows are pushed in the same iteration, so viewName_data_ID and viewName_data
		 	// stay index-aligned. The search looks up an id's index in one list and reads the row
		 	// at that index from the other. LPUSH prepends, so on an empty list row 0 of 5 ends at
		 	// index 4.
		 	jedis.lpush(viewName+"_data",compressString(obj.toString())); //No i18n
			
		 }
		 
		
	}

	/**
	 * For each required field that is a referenced-entity field, groups row ids by the referenced
	 * object's name. Example: a row with id 9 whose field "site" has name "HQ" sets hash field
	 * "HQ" in viewName_refered_entity_site to the key viewName_refered_entity_id_list_site_HQ, and
	 * pushes 9 onto that list.
	 */
	private static void addReferedEntityDetailsToCache(String viewName,
			ListInfo input, Jedis jedis, JSONObject json,
			boolean sortBasedOnString, boolean sortBasedonReferedEntity,
			String[] splitArrayForField, int total, int objectPosition, Entity entity) {
		
		List<Field> referEntityFields = EntityFields.getRefEntityFields(entity);
		List<String> referFields = new ArrayList<String>();
		for (Field field: referEntityFields){
			referFields.add(field.getName());
		}
		 String value;
		for(String field: input.getRequiredFields()){

			// Required fields that are not referenced-entity fields are skipped;
			// entity.getFieldByName resolves the name to the Field compared against the reference
			// list.
			if(referEntityFields.contains(entity.getFieldByName(field) )){
				 // A referenced value must be a JSON object with a "name" member; missing or
				 // JSON-null values are grouped under the literal "null" instead.
				 if(json.has(field) && json.get(field)!= JSONObject.NULL){  //No i18n
					value = json.getJSONObject(field).get("name").toString();  //No i18n
					jedis.hset(viewName+"_refered_entity_"+field, value, viewName+"_refered_entity_id_list_"+field+"_"+value);
					jedis.lpush(viewName+"_refered_entity_id_list_"+field+"_"+value,json.get("id").toString());
				}
				else{
					jedis.hset(viewName+"_refered_entity_"+field,"null", viewName+"_refered_entity_id_list_"+field+"_"+"null");
					jedis.lpush(viewName+"_refered_entity_id_list_"+field+"_"+"null",json.get("id").toString());
				}
			}
		}
		
		
	}
		

	
	
	
	
	/**
	 * Saves the view's sort field and order as one field of the hash viewName_data_sortDetails. It
	 * throws if either sort_field or sort_order is missing from the list info.
	 */
	protected static void  addSortFieldDetailsToCache(String viewName,
			ListInfo input, Jedis jedis) throws Exception {
		
			Map<String, String> sortDetailsMap = new HashMap<String, String>();
			sortDetailsMap.put(input.getListInfo().get("sort_field")
					.toString(), input.getListInfo().get("sort_order")
					.toString());
			for (String field : sortDetailsMap.keySet()) {
				jedis.hset(viewName + "_data_sortDetails", field,
						sortDetailsMap.get(field));
			}
	}
	
	
	/**
	 * LPUSH stores the fields in reverse order, which is harmless because readers only test
	 * membership and size.
	 */
	protected static void addFieldsRequiredDetailsToCache(String viewName,
			ListInfo input, Jedis jedis) throws Exception
	{
		
			jedis.lpush(viewName + "_data_fields_required",
					input.getRequiredFields().toArray(
							new String[0]));
	
	}
	
	/**
	 * The map has one entry per sort field written by addSortFieldDetailsToCache, field name to
	 * order string.
	 */
	protected static Map<String, String> getSortFieldDetailsFromCache(String viewName,
			Jedis jedis) 
	{
		return jedis.hgetAll(viewName+ "_data_sortDetails");
	}
	
	/**
	 * Range 0 to -1 returns the whole list.
	 */
	protected static List<String> getFieldsRequiredDetailsFromCache (String viewName,
			Jedis jedis) 
	{
		return jedis.lrange(viewName+"_data_fields_required", 0, -1);

	}

	/**
	 * Returns false when the view name is in the entity's cacheReloadingViews list, which
	 * markUserViewsAsReloaded fills, and true otherwise.
	 */
	protected static boolean isViewReloading(Jedis jedis, String viewName,
			Entity entity) {
			if(jedis.exists(entity.getName()+"_"+"cacheReloadingViews") && (jedis.lrange(entity.getName()+"_"+"cacheReloadingViews", 0, -1)).contains(viewName))
					return false;
			return true;
			
		 		
		
	}
	
	/**
	 * Makes each search field's first path segment a required field, so search keys resolve
	 * against cached rows; "site.name" adds "site".
	 */
	public static void addSearchFieldToRequiredFields(
			ListInfo input) {
		JSONObject colName = new JSONObject();
		if (input.getListInfo().has("search_fields")) {  //No i18n
			colName = (JSONObject) input.getListInfo().get("search_fields");  //No i18n
			List<String> reqFields = input.getRequiredFields();
			String searchField[] = null;
			for (String key: colName.keySet())
			{
				// The dotted and plain branches both add the name only if absent, so the list gets
				// no duplicates from here.
				if(key.contains("."))  //No i18n
				{
					
					searchField = new String[(key.split("\\.")).length];
					searchField=key.split("\\.",0);
					if(!(reqFields.contains(searchField[0])))
						reqFields.add(searchField[0]);
				}
				else
				{
				if(!(reqFields.contains(key)))
					reqFields.add(key);
				}
			}
			input.setFieldsRequired(reqFields);
		}
	}
	
	/*
	 * Uses id as the sort field for views which have no sort field,
	 * with descending order when no sort order is given.
	 */
	
	public static void setSortFieldAsIdIfNoSortFieldAvailable (ListInfo input)
	{
		if(input.getSortField() == null)
		{
			input.setSortField("id");
			// Covers both a missing sort_order and one explicitly set to JSON null.
			if(!input.getListInfo().has("sort_order") || input.getListInfo().get("sort_order") == JSONObject.NULL)
			{
				input.getListInfo().put("sort_order", "desc");
			}
		}
	}

	/**
	 * Compares the requested fields with those cached for the view. Example: cached [id, subject,
	 * status, priority] and requested [id, subject] with sort field subject adds status and
	 * priority to keyToRemove and returns false, since the cached rows still hold every requested
	 * field.
	 */
	public static boolean isViewFieldsModified(ListInfo input,
			String viewName,List<String> keyToRemove,Jedis jedis) throws Exception {
		
		List<String> fieldsRequiredInCache = getFieldsRequiredDetailsFromCache(viewName,
				jedis);
		boolean isViewModified = false;
		
		//If required fields is equal to view fields in cache 
		if (input.getRequiredFields().size() == fieldsRequiredInCache.size()) {
			// Equal sizes with any requested field not cached mean a swapped column, so the cache
			// no longer matches.
			for (String field : input.getRequiredFields()) {
				// If any of the field is editing on that View
				if (!fieldsRequiredInCache.contains(field)) {
					isViewModified = true;
					return isViewModified;
				}
			}
		} 
		
		// If more than one View Field value is editing on that view with existing fields
		else {
			
			// Stays true only while every requested field is already cached, meaning columns were
			// only removed.
			boolean columnRemovalFromExistingSelectedColumns = true;
			// More requested fields than cached ones always counts as modified, through the final
			// else.
			if (input.getRequiredFields().size() <= fieldsRequiredInCache
					.size()) {
				
				for(String field : input.getRequiredFields())
				{
					if(!fieldsRequiredInCache.contains(field))
					{
						columnRemovalFromExistingSelectedColumns = false;
						isViewModified = true;
						break;
					}
				}
				
				
				// Removing the columns from the view completely
				if(columnRemovalFromExistingSelectedColumns)
				{
					// id and the sort field are never offered for removal, since the id list and
					// sort buckets depend on them.
					for (String field : fieldsRequiredInCache) {
						if (!input.getRequiredFields().contains(field)
								&& !field.equals("id")
								&& !field.equals(input.getSortField()))
							keyToRemove.add(field);
					}
				}
			} else
				isViewModified = true;
		}
		return isViewModified;
	}


	

	/**
	 * The criteria cache key is the view name with the suffix "_criteria".
	 */
	protected static void removeViewCriteriaFromCache (String viewName,Jedis jedis) throws Exception 
	{
		ViewCriteriaCache.getInstance().removeCriteria(viewName+"_criteria",jedis);
		
	}
	
	/**
	 * Returns an empty object when no search fields were sent, so callers can iterate without a
	 * null check.
	 */
	protected static JSONObject getSearchFieldsFromInput (ListInfo input)
	{
		if (input.getListInfo().has("search_fields")) {
			return (JSONObject) input.getListInfo().get("search_fields");
		}
		return new JSONObject();
	}
	  

	/**
	 * Drops the row and id lists and all sort buckets for the view, so it can be refilled with
	 * another sort. Referenced-entity keys and the total count are left in place.
	 */
	protected static void deleteSortDetails(String viewName,Jedis jedis) throws Exception {
		jedis.del(viewName+"_data");
		jedis.del(viewName+"_data_ID");
		// The sort details must be read before removeSortDetails deletes them, because they name
		// the bucket sets to clean up.
		Set<String> oldSortFieldKeys = getSortFieldDetailsFromCache(viewName,jedis).keySet();
		Set<String> sortRelatedCachedKeys;
		
		// Each member of the set viewName_<sortField> is a bucket value with its own range hash,
		// deleted before the set itself.
		for(String key : oldSortFieldKeys)
		{
			sortRelatedCachedKeys = jedis.smembers(viewName+"_"+key);
			for(String val : sortRelatedCachedKeys)
			{
				jedis.del(viewName+"_"+val+"_setLowAndHighPositionOfSortedColumnValues");
			}
			
			jedis.del(viewName+"_"+key);
			
		}
		if ((getSortFieldDetailsFromCache(viewName, jedis)) != null)
			removeSortDetails(viewName, jedis);
	
	
	}

	/**
	 * Returns whether a sort-details hash existed and was deleted.
	 */
	protected static boolean removeSortDetails(String viewName, Jedis jedis) {
		if (jedis.exists(viewName + "_data_sortDetails")) {
			jedis.del(viewName + "_data_sortDetails");	
			return true;
		}
		return false;
		
	}

	/**
	 * Drops every cached view whose name starts with the given user id, treating the first '_'
	 * token as the user. All keys beginning with viewName_ are deleted, along with the view's
	 * field in the entity hash. Errors are printed, and the connection is always returned.
	 */
	public static void removeUserSpecificViewsFromExternalCache(String userId) {
		
		Jedis jedis = null;
		    try
		     {
			  jedis = ExternalCacheConnection.getInstance().getJedis(); 
			  if(jedis != null)
			  {  
			  // Every entity named in "cached_entities" is a hash of that entity's views, so all
			  // views of all entities are scanned.
			  Set<String> entitiesForUserToClear = jedis.smembers("cached_entities"); //No i18n
			
			  
			  for (String entity : entitiesForUserToClear) {
					
					 for(String key : jedis.hkeys(entity))
					   {
					   	 // Example: view "42_7_x" splits to ["42","7","x"] and is removed when
					   	 // userId is "42".
					   	 String keySplits[] = key.split("\\_");	//No i18n
						 if(keySplits[0].equals(userId))
						 	{
							// KEYS scans the whole keyspace; its results are copied into an array
							// so one DEL removes them all.
							Set<String> deleteKeys = jedis.keys(key+"_*"); //No i18n
							String keysToDeleted[] = new String[deleteKeys.size()];
							int index = 0;
							for(String keyToDelete : deleteKeys)
							{
							   keysToDeleted[index] = keyToDelete;
							   index++;
							}
							if(keysToDeleted.length != 0)
							   jedis.del(keysToDeleted);
							jedis.hdel(entity,key);	
						  }
						}	
				}
				logger.log(Level.INFO,ServiceDeskUtil.getInstance().getUserName(Long.parseLong(userId))+ " cached views are dropped ");
			  } 
		      }
			    catch(Exception e)
			    {
				e.printStackTrace();
			    }
		         finally
			 {
			  if(jedis != null)
		           ExternalCacheConnection.getInstance().returnResource(jedis);
			 }
		
	}
		 

	/**
	 * Same scan as the user variant, but matches the second '_' token against the helpdesk id, so
	 * view "42_7_x" is removed for helpdesk "7".
	 */
	protected static void removePortalSpecificViewsFromExternalCache(String helpdeskID) {
		
		
		Jedis jedis = null;
		    try
		     {
			  jedis = ExternalCacheConnection.getInstance().getJedis();  
			  if(jedis != null)
			  {  
			  Set<String> entitiesForUserToClear = jedis.smembers("cached_entities"); //No i18n	
			 
			  
			  for (String entity : entitiesForUserToClear) {
					
					 for(String key : jedis.hkeys(entity))
					   {
					   	 String keySplits[] = key.split("\\_");	//No i18n
						 // Needs at least two '_' tokens in every view name; a shorter name throws
						 // and the catch ends the scan.
						 if(keySplits[1].equals(helpdeskID)) //No i18n
						 	{
						 	Set<String> deleteKeys = jedis.keys(key+"_*"); //No i18n
						 	String keysToDeleted[] = new String[deleteKeys.size()];
						 	int index = 0;
						 	for(String keyToDelete : deleteKeys)
							{
							   keysToDeleted[index] = keyToDelete;
							   index++;
							}
						 	if(keysToDeleted.length != 0)
							   jedis.del(keysToDeleted);
							jedis.hdel(entity,key);	
						}
					   }
				}
			  logger.log(Level.INFO,MDHSettings.getInstance().getHelpdeskName(Long.parseLong(helpdeskID))+ " cached views are dropped due to removal of helpdesk"); //No i18n
			  }
		      } 
			
			    catch(Exception e)
			    {
				e.printStackTrace();
			    }
		         finally
			 {
			    if(jedis != null)
			    ExternalCacheConnection.getInstance().returnResource(jedis);
			 }
    									
	}


	/**
	 * Matches the third '_' token, with the entity name removed from it, against the filter id.
	 * Example: for entity E a token "E15" becomes "15". Every scanned view name needs at least
	 * three tokens.
	 */
	protected static void removeCustomViewsFromExternalCache(String customFilterId) {

			Jedis jedis = null;
		 try
		    {
			  jedis = ExternalCacheConnection.getInstance().getJedis(); 
			  if(jedis != null)
			  {
			  Set<String> entitiesForUserToClear = jedis.smembers("cached_entities"); //No i18n
			  
			  for (String entity : entitiesForUserToClear) {
					 
					 for(String key : jedis.hkeys(entity))
				  	 {
				  		String keySplits[] = key.split("\\_");	//No i18n
				  		// The replace removes every occurrence of the entity name in the token,
				  		// not just a prefix.
				  		keySplits[2]=keySplits[2].replace(entity,"");
						if(keySplits[2].equals(customFilterId)) //No i18n
						{
							Set<String> deleteKeys = jedis.keys(key+"_*"); //No i18n
							String keysToDeleted[] = new String[deleteKeys.size()];
							int index = 0;
							for(String keyToDelete : deleteKeys)
							  {
							   keysToDeleted[index] = keyToDelete;
							   index++;
							  }
							if(keysToDeleted.length != 0)
							   jedis.del(keysToDeleted);
							jedis.hdel(entity,key);	
						   }
				  	 }
					
			  }
			logger.log(Level.INFO,"Custom filter " + customFilterId + " cached views are dropped mainly due to change in view criteria"); //No i18n
			  } 
		    }
			
			    catch(Exception e)
			    {
				e.printStackTrace();
			    }
		         finally
			 {  
			    if(jedis != null)
			    ExternalCacheConnection.getInstance().returnResource(jedis);
			 }							
	}

	/**
	 * Buckets rows by the date field's "value" member, with "-1" for a missing or null date. Each
	 * bucket's value joins the set viewName_<sortField>, and its range hash records positions in
	 * viewName_data counted as total-1-objectPosition.
	 */
	protected static void addSortKeysForDateField(JSONObject json,
			String sort_field, ListInfo input, String viewName, Jedis jedis,
			int total, int objectPosition) {
		
		// "-1" keeps rows without a date in a bucket of their own instead of failing on
		// getJSONObject.
		String value="-1";
		if((json.has(sort_field)) && json.get(sort_field)!=JSONObject.NULL){
			value =  json.getJSONObject(sort_field).get("value").toString();  //No i18n
		}
		jedis.sadd(viewName+"_"+input.getListInfo().get("sort_field").toString(), value);				//No i18n

		// Rows come in sorted order, so "high" is set once, at a bucket's first row (the largest
		// index), and "low" is overwritten by each later row. Example: total 5, rows 1 and 2 in a
		// bucket give high 3 and low 2.
		if(!jedis.hexists(viewName+"_"+value+"_setLowAndHighPositionOfSortedColumnValues",  "low")) //No i18n
				jedis.hset(viewName+"_"+value+"_setLowAndHighPositionOfSortedColumnValues",  "high", String.valueOf(total - 1 - objectPosition)); //No i18n
		
		jedis.hset(viewName+"_"+value+"_setLowAndHighPositionOfSortedColumnValues",  "low", String.valueOf(total - 1 - objectPosition)); //No i18n
	}

	/**
	 * Same range bookkeeping as the date variant, keyed by the first-character bucket described
	 * below.
	 */
	protected static void addSortKeysForStringField(Jedis jedis,
			String viewName, ListInfo input, JSONObject json, int total,
			int objectPosition) {
		
		// Null or empty sort values go to the "" bucket; otherwise the bucket is the lowercased first
		// character, so "Printer" goes to "p". The row must contain the sort field, since
		// JSONObject.get throws on a missing key.
		String value = "";
		if(json.get(input.getListInfo().get("sort_field").toString())!= JSONObject.NULL && json.get(input.getListInfo().get("sort_field").toString()).toString().length() > 0){
			value=String.valueOf(json.get(input.getListInfo().get("sort_field").toString()).toString().toLowerCase().charAt(0));
		}		
		jedis.sadd(viewName+"_"+input.getListInfo().get("sort_field").toString(), value); //No i18n		

		// "high" is written only at a bucket's first row; "low" moves down with every row that
		// follows.
		if(!jedis.hexists(viewName+"_"+value+"_setLowAndHighPositionOfSortedColumnValues","low")) //No i18n
		{
			jedis.hset(viewName+"_"+value+"_setLowAndHighPositionOfSortedColumnValues", "high", String.valueOf(total - 1 - objectPosition)); //No i18n
		}
		jedis.hset(viewName+"_"+value+"_setLowAndHighPositionOfSortedColumnValues", "low", String.valueOf(total - 1 - objectPosition)); //No i18n
	}

	
	/**
	 * Buckets rows by the value at the dotted sort path, for example requester.name, with "" when
	 * the path cannot be resolved.
	 */
	protected static void addSortKeysForReferedEntity(Jedis jedis,
			String viewName, ListInfo input, JSONObject json,int total, int objectPosition, String[] splitArrayForField) {
		
	
		
		// getParticularFieldValueForJsonObject returns "" when the path's first object is absent,
		// so such rows share one bucket.
		String value =  getParticularFieldValueForJsonObject(json, splitArrayForField);  //No i18n
	 	jedis.sadd(viewName+"_"+input.getListInfo().get("sort_field").toString(), value);				//No i18n
	
		if(!jedis.hexists(viewName+"_"+value+"_setLowAndHighPositionOfSortedColumnValues",  "low")) //No i18n
				jedis.hset(viewName+"_"+value+"_setLowAndHighPositionOfSortedColumnValues",  "high", String.valueOf(total - 1 - objectPosition)); //No i18n
		
		jedis.hset(viewName+"_"+value+"_setLowAndHighPositionOfSortedColumnValues",  "low", String.valueOf(total - 1 - objectPosition)); //No i18n
	}
	
	/**
	 * Deletes every key beginning with viewName_ (rows, ids, sort buckets, referenced lists and
	 * totals), then removes the view from its entity's hash so clean-up scans stop seeing it.
	 */
	protected static void removeViewFromExternalCache(Jedis jedis,String viewName, String entityName)
		
	{
		// KEYS scans the whole keyspace and can match other views whose names start with this view
		// name plus '_'.
		Set<String> viewKeys = jedis.keys(viewName+"_*"); //No i18n
        String keysToDeleted[] = new String[viewKeys.size()];
       
        int index = 0;
        for(String keyToDelete : viewKeys)
            {
         	keysToDeleted[index] = keyToDelete;
         	index++;
            }
        if(keysToDeleted.length != 0)
          jedis.del(keysToDeleted);
        jedis.hdel(entityName,viewName);
				    			
	}
	
	/**
	 * True only when the pool hands out a connection; the finally still runs after either return.
	 */
	public static boolean isConnectionAvailable()
    	{
		  Jedis jedis = null;
		  try
		  {
			jedis = ExternalCacheConnection.getInstance().getJedis();
			if(jedis == null)
				return false;
			return true;
		     }
		   catch(Exception e)
		    {
			e.printStackTrace();
		    }
		   finally
		    {
			// Runs on every path, including when getJedis returned null or threw.
			ExternalCacheConnection.getInstance().returnResource(jedis);
		     }
				
		   return false;
	
	}
	
	/**
	 * Reads total_system_memory from INFO memory and returns its raw text, the byte count as Redis
	 * reports it, or null when it is absent, unreachable or failing.
	 */
	public static String getRAMSize()
	 
	 {
		  Jedis jedis = null;
		  try
		  {
		  jedis = ExternalCacheConnection.getInstance().getJedis();
		  if(jedis != null)
		  {
				
		  String ramMemoryValue = jedis.info("memory");   //No i18n
		  // Splits on optional CR plus LF, so both CRLF and bare LF line endings work.
		  String[] memValues = ramMemoryValue.split("\r?\n");   //No i18n
			  
            for(String val : memValues)
			{
				if(val.split(":")[0].equals("total_system_memory")) //No i18n
					
					return val.split(":")[1];  //No i18n
			}
		  }
		  }
		   catch(Exception e)
		    {
			e.printStackTrace();
		    }
		    finally
	        {
		 	ExternalCacheConnection.getInstance().returnResource(jedis);
		 } 
               return null;
	
	}
	

	/**
	 * Borrows and returns a separate connection per view, so an error on one view is printed and
	 * the rest are still removed.
	 */
	public static void removeViewsFromExternalCache (String[] viewNames, String entityName)
	{
		for(String viewName : viewNames)
		{
			Jedis jedis = null;
			try
			{
			 jedis = ExternalCacheConnection.getInstance().getJedis();  
			 if(jedis != null)
		 	 { 	
				removeViewFromExternalCache(jedis, viewName, entityName);
			 }
			}
			catch(Exception e)
			{
			 e.printStackTrace();
			}
			 finally
			{
			 ExternalCacheConnection.getInstance().returnResource(jedis);
			}
			
		}
	}

		/**
		 * Pushes each of the current user's cached view names for the entity onto
		 * entity_cacheReloadingViews, the list isViewReloading checks.
		 */
		protected static void markUserViewsAsReloaded(Long idArray[],
			Entity entity) {

		Jedis jedis = null;
		  
		    try
		     {
			 jedis = ExternalCacheConnection.getInstance().getJedis();  
			 if(jedis != null && jedis.hkeys(entity.getName())!=null)
		        {
				Set<String> cachedEntityKeys = jedis.hkeys(entity.getName()); 
				
				for(String key : cachedEntityKeys)
				    {
					// The first '_' token of a view name is compared with the current user id, as
					// in removeUserSpecificViewsFromExternalCache.
					if(key.split("_")[0].equals(ServiceDeskUtil.getInstance().getUserId().toString()))
						 {
								 
							// The view name is pushed once per element of idArray, so three ids
							// add it three times; readers only test membership.
							for (int i = 0; i < idArray.length; i++) {
									 jedis.lpush(entity.getName()+"_"+"cacheReloadingViews", key); //No i18n
								}
							 }
					    }
		               } 
			    }	
			    catch(Exception e)
			    {
				logger.log(Level.INFO,e.getMessage());	//No i18n
			    }
		         finally
			 	{
			 	 if(jedis != null)
			 	 ExternalCacheConnection.getInstance().returnResource(jedis);
			 	}
		
	}
	

	
	/**
	 * Gzips the string and Base64-encodes the bytes so the row can be stored as text;
	 * uncompressString reverses both steps.
	 */
	protected static String compressString(String srcTxt) throws IOException {  //No i18n
		  ByteArrayOutputStream rstBao = new ByteArrayOutputStream();
		  GZIPOutputStream zos = new GZIPOutputStream(rstBao);
		  // getBytes uses the platform default charset, and uncompressString decodes with the
		  // default as well, so a round trip assumes one default charset on both sides.
		  zos.write(srcTxt.getBytes());
		 // Closing finishes the gzip stream and writes its trailer; the byte array must be read
		 // after this or the data would be incomplete.
		 IOUtils.closeQuietly(zos);
		 
		  byte[] bytes = rstBao.toByteArray();
		 
		  return Base64.encodeBase64String(bytes);
	}
	 
	/**
	 * Base64-decodes, gunzips, and reads the whole stream into a string, closing the stream even
	 * if reading fails.
	 */
	protected static String uncompressString(String zippedBase64Str) throws IOException {
		  String result = null;
		  byte[] bytes = Base64.decodeBase64(zippedBase64Str);
		  GZIPInputStream zi = null;
		  try {
		    zi = new GZIPInputStream(new ByteArrayInputStream(bytes));
		    result = IOUtils.toString(zi);
		  } finally {
		    IOUtils.closeQuietly(zi);
		  }
		  return result;
		}

/**
 * Searches a cached view using search_fields from the input. Id and referenced-entity criteria are
 * answered from the id lists; plain fields are matched against the decompressed rows. Matching
 * rows in the paging window (or all, if getFullData) are returned. totalObject receives the count
 * of every match under "total".
 */
protected static JSONArray searchDataFromExternalCache(ListInfo input, Jedis jedis, String viewName, Entity entity, JSONObject totalObject, Boolean getFullData) throws Exception {

		Map<String, String> sortDetail= new HashMap<String, String>();
		sortDetail = getSortFieldDetailsFromCache(viewName, jedis);
		JSONArray temJsonArray = new JSONArray();
		JSONObject colName = (JSONObject) input.getListInfo().get("search_fields");
		String splitArrayForField[] = null;
		
		
		long filterCount=0;
		
			 Map<String,List<String>> map = new HashMap<String,List<String>>();
	boolean searchFieldsHavingNonReferedEntity=false;
	boolean searchFieldsHavingReferedEntiy=false;
	
	
	// Each search key is sorted into one of three kinds: a dotted referenced path, "id", or a
	// plain field checked against the row text later.
	for(Object key : colName.keySet())
	{
			if(key.toString().contains("."))  //No i18n
				 {
				 	splitArrayForField = new String[key.toString().split("\\.").length]; //No i18n
					splitArrayForField=key.toString().split("\\."); //No i18n
					
					// For paths ending in "name" the search value is already the referenced
					// object's name and is looked up directly.
					if(splitArrayForField[1].equals("name"))  //No i18n
				 {
				 	String value= colName.get(key.toString()).toString();
				 	map.put(key.toString(), getFirstSetOfData(jedis, input, viewName, splitArrayForField, value));
				
				 }
				 else
				 {
				 	String value= colName.get(key.toString()).toString();
				 	JSONObject nameValue = null;
				 	
				 		// Other referenced paths go through the entity's transformer, whose JSON
				 		// result must carry a "name", to get the name the id lists are keyed by; a
				 		// JSON-null result searches the "null" group.
				 		if(entity.getTransformer().getTransformedValue(entity.getFieldByName(splitArrayForField[0]),value,null)!=JSONObject.NULL)
				 	 	{
					 		nameValue =  new JSONObject(entity.getTransformer().getTransformedValue(entity.getFieldByName(splitArrayForField[0]),value,null).toString());
					    	 value= nameValue.get("name").toString();
					 	}
						
					 	else {
					 		value="null";
						}
					
				 	 List<String> ids =  getFirstSetOfData(jedis, input, viewName, splitArrayForField, value);
				 	 
				 	 map.put(key.toString(), ids);
				 	 
				 }
						searchFieldsHavingReferedEntiy=true;
				}
			else if(key.equals("id")) //No i18n
			{
				searchFieldsHavingReferedEntiy=true;
				// An id search yields a one-element list when the id is cached; lrange with equal
				// start and end returns just that element.
				List<String> idValues = jedis.lrange(viewName+"_data_ID", 0, -1); //No i18n
				if(idValues.contains(colName.get(key.toString()).toString()))
					map.put(key.toString(), jedis.lrange(viewName+"_data_ID", idValues.indexOf(colName.get(key.toString()).toString()), idValues.indexOf(colName.get(key.toString()).toString()))); //No i18n
				else
					map.put(key.toString(), new ArrayList<String>());
			}
			else
			{		
					// Plain fields set only this flag; their values are matched after the
					// candidate ids are known.
					searchFieldsHavingNonReferedEntity=true;
				}
			}
			
// With any id or referenced criteria, candidates come from intersecting id lists instead of
// scanning every row.
if(searchFieldsHavingReferedEntiy)
	 {
		List<String> finalIds = new ArrayList<String>();	 
		List<String> idsInView = jedis.lrange(viewName+"_data_ID", 0, -1); //No i18n 	
		 List<Integer> positions = new ArrayList<Integer>();
		 int pos;
		 int count=0;
		 String firstKey = null;
		 // retainAll narrows the first key's list to the ids present in every list. Example:
		 // [5,3,9] and [3] leave [3]. The lists are plain Java lists, so Redis is unchanged.
		 for(String key:map.keySet()){
			 if(count>0)
			 {
				map.get(firstKey).retainAll(map.get(key));
			 }
			 if(count==0){
					firstKey=key;
				}
			 count=count+1;
		 }
		 // firstKey stays null when no id or referenced list was built, leaving positions empty.
		 if(firstKey!=null)
		 {
			finalIds=map.get(firstKey);	 
			 for(String id:finalIds){
						 // The position of an id in viewName_data_ID is the index of its row in
						 // viewName_data, because the two lists were filled together.
						 pos = idsInView.indexOf(id);
						 positions.add(pos);
					 }
		 }
		
		 // Positions are sorted ascending for "desc" and descending otherwise, which controls the
		 // order rows are emitted in.
		 for(String fieldsort:sortDetail.keySet())
		 {
			  if(sortDetail.get(fieldsort).toString().equals("desc")) //No i18n
					Collections.sort(positions);
			else 
					Collections.sort(positions, Collections.reverseOrder());

		}
		

		
		// When plain fields are also searched, each candidate row is decompressed and must match
		// all of them.
		if(searchFieldsHavingNonReferedEntity){
			for(Integer integer:positions)
			{
				
				pos = integer;
				
				boolean searchFlag=true;
				JSONObject obj = new JSONObject(uncompressString((jedis.lindex(viewName+"_data", pos))));
				for(Object key : colName.keySet())
				{
							
					if(!(key.toString().contains("."))) //No i18n
					{
						
							String searchValue = obj.get(key.toString()).toString();
							// Plain fields here match as a case-insensitive substring; a plain
							// field missing from the row throws.
							searchFlag = searchFlag && (searchValue.toLowerCase().contains(colName.get(key.toString()).toString().toLowerCase()));	
					
					}
				}
				if((searchFlag))
				{
					
						// Unless getFullData, only matches whose running count lies from
						// start_index-1 up to, but not including, start_index+row_count are added.
						// filterCount still counts every match, so "total" covers all of them.
						if((!getFullData) && (filterCount >= input.getListInfo().getInt("start_index")-1) && (filterCount <input.getListInfo().getInt("start_index")+input.getListInfo().getInt("row_count")) ) 
							temJsonArray.put(obj);
						else if(getFullData) 
							temJsonArray.put(obj);
						filterCount=filterCount+1;
				}
					
				
			}
		}
		else {
			// Repeats the same ordering rule before the rows are fetched by position.
			for(String fieldsort:sortDetail.keySet())
			{  if(sortDetail.get(fieldsort).toString().equals("desc")) //No i18n
				Collections.sort(positions);
			else 
				Collections.sort(positions, Collections.reverseOrder());

		}
			
			// Without plain-field filters every candidate counts as a match, so only the paging
			// window decides what is decompressed.
			for(Integer integer:positions)
			{
				pos = integer;
				
				if((!getFullData) && (filterCount >= input.getListInfo().getInt("start_index")-1) && (filterCount <input.getListInfo().getInt("start_index")+input.getListInfo().getInt("row_count")) ) 
					temJsonArray.put(new JSONObject(uncompressString(jedis.lindex(viewName+"_data", pos))));
				else if(getFullData) 
					temJsonArray.put(new JSONObject(uncompressString(jedis.lindex(viewName+"_data", pos))));
				filterCount=filterCount+1;
				
			
		}
	
		}
	}
else{
			// With no id or referenced criteria every cached row is decompressed and tested, so
			// cost grows with the view's size.
			boolean searchFlag;
			Field fieldObj =null;
			String dataType = null;
			List<String> viewData=jedis.lrange(viewName+"_data", 0, -1); //No i18n
			// Walking from the last index back to 0 undoes the LPUSH reversal, so rows are visited
			// in their original result order.
			for(int i=viewData.size()-1;i>=0;i--) {
				searchFlag=true;
			
				JSONObject obj = new JSONObject(uncompressString(viewData.get(i)));
					for (Object key : colName.keySet()) 
					{
							
						if(!(key.toString().contains("."))) //No i18n
						{
							// Field types come from the entity of the current API request, not the
							// entity parameter.
							fieldObj= EntityFields.getFieldByName(APIContext.getAPIRequest().entity,key.toString());
							dataType= fieldObj.getType();
							
							String searchValue = obj.get(key.toString()).toString();
							//Check for Number column data type
							if (dataType != null
									&& (dataType.equals("long")
											|| dataType.equals("int") || dataType
												.equals("double"))) 
							{
								// Numeric types need an exact string match, so searching "12" does
								// not match 123.
								searchFlag = searchFlag && (searchValue.equals(colName.getString(key.toString())));
							} 
							else if (dataType != null) // Any other typed column matches by substring, ignoring case
							{
								searchFlag = searchFlag && (searchValue.toLowerCase().contains(colName.getString(key.toString()).toLowerCase()));
						
							} 
							else
							{
								// With no type known, the row's text must equal the search value
								// exactly.
								if(searchFlag && searchValue.equals(colName.get(key.toString())))
								{
									searchFlag=true;
								}
								else {
										searchFlag=false;
								}
								
							}
						}
				
					}
					
					if(searchFlag)
					{
						if((!getFullData) && (filterCount >= input.getListInfo().getInt("start_index")-1) && (filterCount <input.getListInfo().getInt("start_index")+input.getListInfo().getInt("row_count")) ) 
							temJsonArray.put(obj);
						else if(getFullData) 
							temJsonArray.put(obj);
						filterCount=filterCount+1;
					}
			}
		
		}
		// "total" is the number of matches over all pages, not the size of the returned array.
		totalObject.put("total", filterCount);
		
		return temJsonArray;
	}

	/**
	 * Follows the name-to-list-key hash written by addReferedEntityDetailsToCache and returns that
	 * list's ids, or an empty list when the name was never cached.
	 */
	private static List<String> getFirstSetOfData(Jedis jedis, ListInfo input,
			String viewName, String[] splitArrayForField, String value) {

		if(jedis.hget(viewName+"_refered_entity_"+splitArrayForField[0],value)!=null)
			return jedis.lrange(jedis.hget(viewName+"_refered_entity_"+splitArrayForField[0],value), 0, -1); //No i18n
		return new ArrayList<String>();
	}
	
	/**
	 * Resolves a dotted path on a row. For ["requester","name"] it takes the row's requester
	 * object and returns its "name" as a string.
	 */
	protected static String getParticularFieldValueForJsonObject(
			JSONObject rowJSONObject, String[] splitArrayForField) {
		
		int i; 
		String field = null;
		JSONObject obj = null;
		for (i = 0; i < splitArrayForField.length; i++) {
			field = splitArrayForField[i];
			
			// Segments before the last are each looked up on the row itself; a missing or null
			// segment leaves obj as it was.
			if(i!=(splitArrayForField.length-1))
			{
				if(rowJSONObject.has(field) && rowJSONObject.get(field)!= JSONObject.NULL)
					obj = (JSONObject) rowJSONObject.get(field);
			}
			else if (i==(splitArrayForField.length-1))
			{
				if (obj != null){
					return obj.get(field).toString();
				}
			}
		}
		// Reached when no object was found for the path, so such rows sort under "".
		return "";
	}
}
