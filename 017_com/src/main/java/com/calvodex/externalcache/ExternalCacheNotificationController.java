/*
 * Keeps the Redis-cached list views of the "request" entity in step with a DataObject that has
 * just been written, where mode 1 is logged as an add, mode 2 as an update and mode 3 leads to
 * deletes and clearing. IsDOAffectsExternalCachedViews is the entry point. It hands off to
 * checkingAllCachedViewsAffectedByDO, which re-reads the full record by id with a query joining
 * every list-view table, converts it to the API JSON form, and tests each cached view's stored
 * Criteria against the DataObject in memory with isDOMatchesViewCriteria. Matching views then get
 * the record added or updated, views that no longer match lose it, and changes to related user,
 * role or filter tables drop whole views. A Redis list named "<entity>_cacheReloadingViews"
 * receives the names of views being changed. Any exception flushes the whole Redis database.
 */
package com.calvodex.externalcache;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;

public class ExternalCacheNotificationController {

/**
 * Join-type codes passed as the last argument of the Join constructors below; every join built
 * here uses LEFT_JOIN, so missing related rows still keep the base row.
 */
public static final int LEFT_JOIN = 1;
	
	public static final int INNER_JOIN = 2;
	
	/**
	 * Registered under ExternalCacheEntityHandler's class name, so these messages appear under
	 * that logger rather than under this class.
	 */
	private static Logger logger = Logger.getLogger(ExternalCacheEntityHandler.class.getName());
	
	/**
	 * Only static members, so no instance is ever needed.
	 */
	private ExternalCacheNotificationController() {};
	
	/**
	 * Entry point called after a DataObject is written. It does nothing unless the Redis feature
	 * flag is on and request views are cached, and it always returns the connection to
	 * ExternalCacheConnection. Exceptions never escape this method.
	 */
	public static void IsDOAffectsExternalCachedViews(DataObject dObj, int mode) {
		Jedis jedis = null;
		try {
			// The config value's toString must be exactly "true". A null config value throws
			// NullPointerException, which is caught below while jedis is still null, so nothing is
			// flushed.
			if(GlobalConfigUtil.getInstance().getGlobalConfigValue("START_REDIS_SERVER","RedisCache").toString().equals("true")){
			jedis = ExternalCacheConnection.getInstance().getJedis();
			
			// The key "request" is a hash whose fields are the cached view names, so this skips
			// all work until at least one request view is cached.
			if(jedis != null && dObj != null && jedis.exists("request")) {
				
				checkingAllCachedViewsAffectedByDO(dObj, mode, jedis, "request");
				
			}
		}
			
		}catch(Exception e) {
			// Any failure from the sync path empties the entire current Redis database, not only
			// request views, so no view is left partly updated. The exception itself is only
			// logged.
			if(jedis != null) {
			jedis.flushDB();
			logger.log(Level.INFO, "All data flushed from cache while updating this "+dObj);
			logger.log(Level.INFO,"Flush Exception : "+ e.getMessage());
			e.printStackTrace();
			}
		}
		finally
		{
			// Runs on every path, including after a flush, so the pooled connection is always
			// handed back.
			if(jedis!=null)
			{
				ExternalCacheConnection.getInstance().returnResource(jedis);
			}
		}
	}
	
	/**
	 * Picks what to change in the views of entityName from mode and from which tables the
	 * DataObject holds. When the DataObject touches the entity's own tables, the record is re-read
	 * through DataAccessUtil, so the written change must already be readable there. Otherwise,
	 * changes to referenced tables clear every view (mode 2) or are passed on to
	 * AddUpdateDeleteForReferedEntity (mode 3). The table checks at the end run after whichever
	 * branch was taken.
	 */
	private static void checkingAllCachedViewsAffectedByDO(DataObject dObj, int mode, Jedis jedis, String entityName) throws Exception {
		// Shadows the static field, but Logger.getLogger returns the same logger for the same
		// name.
		Logger logger = Logger.getLogger(ExternalCacheEntityHandler.class.getName());
		List<String> viewNamesFromCache = null;
		List<String> viewNamesToBeUpdated = null;
		List<String> viewNamesToBeDeleted = null;
		List<String> tableNames = null;
		String id = null;
		Entity entity = null;
		if(entityName != null)
			entity = Entity.getByName(entityName);
		JSONObject rowJSONObject = null;
		DataObject newDobj = null;
		// The hash fields of key entityName are the view names; the ArrayList copy is never null,
		// so only emptiness matters below.
		viewNamesFromCache = new ArrayList<String>(jedis.hkeys(entityName));
		tableNames = dObj.getTableNames();
		if(entity != null && viewNamesFromCache != null && !viewNamesFromCache.isEmpty()) {
			// True when any table of the DataObject belongs to the entity itself, as opposed to
			// tables of entities it references.
			if(!tableNames.isEmpty() && IsDOTablesExistsInEntityTableList(tableNames, entityName)) {
					// The id comes from the first row of the first table whose row has the
					// identifier column. If no table has it, id stays null and the criteria below
					// is built with a null value.
					for( String table: tableNames) {
						if(dObj.getFirstRow(table).getColumns().contains(entity.getIdentifierField().getColumnName())) {
							id = dObj.getFirstRow(table).get(entity.getIdentifierField().getColumnName()).toString();
							break;
						}
					}
					Field field = EntityFields.getIdentifierField(entity);
					String colName = field.getColumnName();
					String tableName = field.getTableName();
					// Comparator 0 is equality, so this filters the joined query to the single
					// record just written.
					Criteria crit = new Criteria(Column.getColumn(tableName, colName), id, 0);
					// The query joins every list-view table and the aliased reference-entity
					// tables, so the reloaded DataObject holds all columns a cached view can show.
					SelectQuery squery = getSelectQueryByJoinAllTablesForListView(entity);
					squery.setCriteria(crit);
					newDobj = DataAccessUtil.getInstance().get(squery);
					// A null APIRequest makes convertToJSON fill HTML fields through
					// putHTMLDescription.
					rowJSONObject = convertToJSON(newDobj,entity,null);
					// The bridge is loaded by class name at runtime, and it rewrites the date
					// fields of the JSON in place before the JSON is stored.
					AeSdpBridgeInterface sdpBridge=(AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					sdpBridge.transformDateFields(rowJSONObject,entity);
					// Insert only adds the record to views whose criteria match; no view loses
					// data in this mode.
					if(mode == 1) {
						viewNamesToBeUpdated = getAffectedViewsForInsert(viewNamesFromCache, newDobj, mode, jedis, entityName);
						logger.log(Level.INFO, id+" Work Order ID added in these views : "+viewNamesToBeUpdated.toString());
						addOrUpdateDataInCachedViews(viewNamesToBeUpdated, viewNamesToBeDeleted, mode, rowJSONObject, id, entityName, jedis);
					}
					else if(mode == 2) {
						// getAffectedViewsForUpdate returns exactly two lists: index 0 holds views
						// to update in place, index 1 holds views the record must be removed from.
						List<List<String>> ViewNamesToUpdateAndDelete = new ArrayList<List<String>>();
						ViewNamesToUpdateAndDelete = getAffectedViewsForUpdate(viewNamesFromCache, newDobj, mode, id, jedis, entityName);
						viewNamesToBeUpdated = ViewNamesToUpdateAndDelete.get(0);
						logger.log(Level.INFO, id+" Work Order ID updated in these views : "+viewNamesToBeUpdated.toString());
						viewNamesToBeDeleted = ViewNamesToUpdateAndDelete.get(1);
						logger.log(Level.INFO, id+" Work Order ID deleted from these views : "+viewNamesToBeDeleted.toString());
						addOrUpdateDataInCachedViews(viewNamesToBeUpdated, viewNamesToBeDeleted, mode, rowJSONObject, id, entityName, jedis);
					}
					else if (mode == 3) {
						// A delete touching the entity's own tables drops every cached view of the
						// entity instead of removing one record.
						removeAllViewsOfEntityFromExternalCache(jedis, entityName);
						logger.log(Level.INFO,"Clear All Cached Views.. ");
					}
			}
			else if(mode == 2 && IsDOTablesExistsInCommonEntityTableList(tableNames, entity.getIdentifierField().getTableName(), entityName)){
					removeAllViewsOfEntityFromExternalCache(jedis, entityName);
					logger.log(Level.INFO,"Clear all view data in cache due to refered entity updation..");
					logger.log(Level.INFO,"DataObject :"+dObj);
			}
			else if( mode == 3) {
				// A delete that touches only other tables is left to
				// AddUpdateDeleteForReferedEntity to resolve.
				AddUpdateDeleteForReferedEntity.deleteDataFromExternalCache(entityName,dObj,jedis);
			}
			// Runs after the branch above for any mode 3 call, even when all views were already
			// dropped there. Each deleted HelpDeskDetails row drops that portal's views, and each
			// deleted CustomFilter_SQL row drops that filter's views.
			if ( mode == 3) {
				Iterator<Row> rows = dObj.getDeletedRows("HelpDeskDetails");	
				while(rows.hasNext()) {
					Row row = rows.next();						
					ExternalCacheUtil.removePortalSpecificViewsFromExternalCache(row.get("ID").toString());
				}
				Iterator<Row> customFilterDeleteRow = dObj.getDeletedRows("CustomFilter_SQL");
				while(customFilterDeleteRow.hasNext()) {
					Row row = customFilterDeleteRow.next();
					ExternalCacheUtil.removeCustomViewsFromExternalCache(row.get("FILTERID").toString());					
				}
				// Deletions in any of these tables clear every view once per table that has at
				// least one deleted row, so deletions in two of them clear twice.
				List<String> tables = new ArrayList<String>();
				tables.add("Queue_Technician");
				tables.add("AaaImpliedRole");
				tables.add("ACColumnConfiguration");
				tables.add("RoleToUserMapping");
					 for(String table : tables) {
						 Iterator<Row> dObjRows = dObj.getDeletedRows(table);
							if (dObjRows.hasNext()) {
							dObjRows.next();
							removeAllViewsOfEntityFromExternalCache(jedis, entityName);
							logger.log(Level.INFO,"Clear all view data in cache due to refered entity updation..");
							}
					 }
				
			}
			// Each inserted Queue_Technician row drops the views cached for that technician only.
			if ( mode == 1) {
				List<String> tables = new ArrayList<String>();
				tables.add("Queue_Technician");
					 for(String table : tables) {
						 Iterator<Row> dObjRows = dObj.getRows(table);
							while(dObjRows.hasNext()) {
							Row row = dObjRows.next();						
							ExternalCacheUtil.removeUserSpecificViewsFromExternalCache(row.get("TECHNICIANID").toString());
							}
				 }
			}
			// Any inserted RoleToUserMapping row clears every view, since role changes can alter
			// what any user sees.
			if ( mode == 1) {
				List<String> tables = new ArrayList<String>();
				tables.add("RoleToUserMapping");
					 for(String table : tables) {
						 Iterator<Row> dObjRows = dObj.getRows(table);
							if (dObjRows.hasNext()) {
							dObjRows.next();
							removeAllViewsOfEntityFromExternalCache(jedis, entityName);
							logger.log(Level.INFO,"Clear all view data in cache due to refered entity updation..");
							}
					 }
			}
			viewNamesFromCache = null;
			}
	}	
	/**
	 * Returns true on the first DataObject table that appears in the entity's own table list; an
	 * empty tableNames gives false.
	 */
	private static boolean IsDOTablesExistsInEntityTableList(List<String> tableNames, String entityName) {
		List<String> entityTables = null;
		entityTables = Entity.getByName(entityName).getAllTables();
		for (String table : tableNames) {
			if(entityTables.contains(table)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Collects the identifier tables of referenced entities that have tables, an identifier field
	 * and more than one partial field. Referenced entities with one or no partial field add
	 * nothing.
	 */
	private static Set<String> getEntityTableList(String entityName){
		Entity entity = null;
		List<Entity> RefEntity =  null;
		Set<String> RefEntityTables = null;
		entity = Entity.getByName(entityName);
		RefEntity = new ArrayList<>();
		RefEntityTables = new HashSet<>();
		for(Field field : entity.getFields()) {
			if (field.getRefEntity() != null) {
				RefEntity.add(field.getRefEntity());
				if(field.getRefEntity().getAllTables() != null){
				if( field.getRefEntity().getIdentifierField() != null){
				if(EntityFields.getPartialFields(field.getRefEntity()).size()>1)
				{
					RefEntityTables.add(field.getRefEntity().getIdentifierField().getTableName());
				}
			}
				}
			}
		}
		return RefEntityTables;
	}
	
	/**
	 * Builds the set of tables whose change can affect rows shown in the entity's views:
	 * referenced-entity identifier tables, the master tables of the identifier table, and a fixed
	 * list of user, technician, site and role tables. It is a Set, so duplicates collapse.
	 */
	private static Set<String> getCommonTablesForEntity(String tableName,String entityName) throws Exception{
		Set<String> entityTableList = new HashSet<String>();
		entityTableList.addAll(getEntityTableList(entityName));
		List<String> masterTableNames = MetaDataUtil.getMasterTableNames(tableName);
		entityTableList.addAll(masterTableNames);
		entityTableList.add("SDUser");
		entityTableList.add("PortalTechnicians");
		entityTableList.add("Queue_Technician");
		entityTableList.add("UserSiteMapping");
		entityTableList.add("SDAuthorizedRole");
		entityTableList.add("HelpDeskOwners");
		entityTableList.add("UserDepartment");
		entityTableList.add("AaaContactInfo");
		entityTableList.add("SDUserProfile");
		return entityTableList;
	}
	
	private static boolean IsDOTablesExistsInCommonEntityTableList(List<String> dObjTableNames, String identifierTable,String entityName) throws Exception {
		Set<String> commonTables = getCommonTablesForEntity(identifierTable, entityName);
		// "CI" is taken out, so a DataObject touching that table alone never triggers the
		// clear-all path in mode 2.
		commonTables.remove("CI");
		for (String table : dObjTableNames) {
			if(commonTables.contains(table)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Drops every view listed in the entity's hash. Each view's name sits in the reloading list
	 * exactly once while ExternalCacheUtil removes it and is taken out afterwards. If the removal
	 * throws, the name stays in the list and the exception propagates.
	 */
	private static void removeAllViewsOfEntityFromExternalCache(Jedis jedis, String entityName) {
		Set<String> cachedViews = null;
		if(jedis.exists(entityName)){
			cachedViews = new HashSet<String>();
			cachedViews = jedis.hkeys(entityName) != null ? jedis.hkeys(entityName) : null;
			if(cachedViews != null) {
				for(String viewName : cachedViews ){
					// lrem with count 0 removes every earlier occurrence before the single push,
					// so there are never duplicates during the removal.
					if(jedis.lrange(entityName+"_"+"cacheReloadingViews", 0,-1).contains(viewName)){
					jedis.lrem(entityName+"_"+"cacheReloadingViews",0,viewName);
					}
						
					jedis.lpush(entityName+"_"+"cacheReloadingViews",viewName);
					ExternalCacheUtil.removeViewFromExternalCache(jedis, viewName, entityName);
					jedis.lrem(entityName+"_"+"cacheReloadingViews",0,viewName);

				}		
			}
			
		}
	}
	
	/**
	 * Applies the changes for each view, reading the view's cached field list first so only those
	 * fields are written. In mode 2, removals run after all updates. viewNamesToBeUpdated must be
	 * non-null; both callers always pass a list.
	 */
	private static void addOrUpdateDataInCachedViews(List<String> viewNamesToBeUpdated, List<String> viewNamesToBeDeleted, int mode, JSONObject rowJSONObject,String id, String entityName, Jedis jedis) throws Exception {
		if (jedis != null) {
			List<String> fieldList =  null;
			for(String view : viewNamesToBeUpdated) {
				Map<String, String> sortDetail = new HashMap<String, String>();
				sortDetail = ExternalCacheUtil.getSortFieldDetailsFromCache(view,jedis);
				// A view with no cached sort details gets a default of id descending.
				if(sortDetail == null) {
				sortDetail = new HashMap<String, String>();
				sortDetail.put("id", "desc");
				}
				fieldList = ExternalCacheUtil.getFieldsRequiredDetailsFromCache(view,jedis);
				if (mode == 1) {
					ExternalCacheDataUpdateContoller.addDataToExternalCache(view, jedis, id, entityName, rowJSONObject, fieldList);
				}
				else if (mode == 2) {
					ExternalCacheDataUpdateContoller.updateDataToExternalCache(view, jedis, id, entityName, fieldList, rowJSONObject);
				}
			}
			// Deletion applies only to updates, where the record no longer matches a view that
			// still holds it.
			if((mode == 2) && (viewNamesToBeDeleted != null) && !viewNamesToBeDeleted.isEmpty()) {
				ExternalCacheDataUpdateContoller.deleteDataFromExternalCache(jedis, viewNamesToBeDeleted, id, entityName);
			}
		}
	}
	
	/**
	 * A view is affected when its cached criteria, stored under "<view>_criteria", match the new
	 * DataObject; each match is also pushed onto the reloading list. A view whose criteria are
	 * missing gets a null criteria, which never matches.
	 */
	private static List<String> getAffectedViewsForInsert( List<String> viewNamesFromCache, DataObject dObj, int mode, Jedis jedis, String entityName) throws Exception {
		List<String> viewNamesAffected = null;
		viewNamesAffected = new ArrayList<String>();

		
		for (String view : viewNamesFromCache) {
			// The criteria are looked up per view on every call.
			Criteria criteria = ViewCriteriaCache.getInstance().getCriteria( view+"_criteria", jedis);
			if(isDOMatchesViewCriteria(dObj, criteria)) {
				viewNamesAffected.add(view);
				jedis.lpush(entityName+"_"+"cacheReloadingViews",view);
			}
		}
		
		return viewNamesAffected;
	}
	
	/**
	 * Sorts every cached view into update, delete or untouched, and returns them as a two-element
	 * list in that order.
	 */
	private static List<List<String>> getAffectedViewsForUpdate( List<String> viewNamesFromCache, DataObject dObj, int mode, String workorderid, Jedis jedis, String entityName) throws Exception {
		List<String> viewNamesAffected = null;
		List<String> viewNamesToBeDeleted = null;
		List<List<String>> ViewNamesToUpdateAndDelete = null;
		viewNamesAffected = new ArrayList<String>();
		viewNamesToBeDeleted = new ArrayList<String>();
		
		for (String view : viewNamesFromCache) {
			// lrem with count 1 drops only one earlier occurrence of this view before it is
			// possibly pushed again below.
			if(jedis.lrange(entityName+"_"+"cacheReloadingViews", 0,-1).contains(view)){
				jedis.lrem(entityName+"_"+"cacheReloadingViews",1,view);

					}
			Criteria criteria = ViewCriteriaCache.getInstance().getCriteria( view+"_criteria", jedis);
			if(isDOMatchesViewCriteria(dObj, criteria)) {
				viewNamesAffected.add(view);
				jedis.lpush(entityName+"_"+"cacheReloadingViews",view);
			}
			else {
				// "<view>_data_ID" lists the ids held by the view. A view that fails the criteria
				// is changed only when it actually contains this id as a string; otherwise it is
				// left untouched.
				List<String> colValues = jedis.lrange(view+"_data_ID", 0, -1);
				if(colValues.contains(workorderid)) {
					viewNamesToBeDeleted.add(view);
					jedis.lpush(entityName+"_"+"cacheReloadingViews",view);
				}
			}
		}
		// The order is fixed: the caller reads index 0 as updates and index 1 as deletions.
		ViewNamesToUpdateAndDelete = new ArrayList<List<String>>();
		ViewNamesToUpdateAndDelete.add(viewNamesAffected);
		ViewNamesToUpdateAndDelete.add(viewNamesToBeDeleted);
		return ViewNamesToUpdateAndDelete;
	}
	
	/**
	 * Evaluates a Criteria tree against the first row of each table in dObj, without any query. It
	 * walks the left spine: a node whose right child is a leaf has that leaf evaluated and its
	 * operator pushed, saving the previous result on valueFlag; the bottom leaf combines with the
	 * last operator and the stacks unwind. For ((A AND B) OR C): flag=C, push OR; save C, flag=B,
	 * push AND; at A, pop AND giving B&&A; unwind OR giving (A&&B)||C. A null criteria returns
	 * false.
	 */
	public static boolean isDOMatchesViewCriteria(DataObject dObj, Criteria criteria) throws Exception {
		boolean flag = false;
		boolean rightFlag = false;
		boolean leftFlag = false;
		boolean outFlag = false;
		Stack<String> operatorStack = new Stack<String>();
		Stack<Boolean> valueFlag = new Stack<Boolean>();
		int count = 0;
		List<String> tableNames = dObj.getTableNames();
		boolean critColumnFlag = false;
		String operator = null;
		
		while(criteria != null)
		{	
			// A leaf is either the whole criteria or the last node on the left spine; after it is
			// handled, the loop ends.
			if ( criteria.getOperator() == null) {
				critColumnFlag = false;
				Column col = criteria.getColumn();
				String columnName = col.getColumnName();
				String dataType = col.getDataType();
				String table = col.getTableAlias();
				
				if(dObj.containsTable(table)) {
					Row row = dObj.getFirstRow(table);
					// Only the first row of the table is tested, so other rows of the same table
					// in the DataObject are ignored.
					if(row.getColumns().contains(columnName) && (criteria.getColumn().getTableAlias().contains(table))) {
						int comparator = criteria.getComparator();
						// An empty stack means the whole criteria is this one leaf; otherwise it
						// joins the right-leaf result by the last pushed operator.
						if (operatorStack.isEmpty()) { 
							flag = isdataObjectColumnValueMatchesCriteriaColumnValue(criteria, columnName, row.get(columnName), comparator, dataType);
						}
						else if(operatorStack.pop().toLowerCase().equals("and")) {
							flag = flag && isdataObjectColumnValueMatchesCriteriaColumnValue(criteria, columnName, row.get(columnName), comparator, dataType);
							count = 0;
						}
						else {
							flag = flag || isdataObjectColumnValueMatchesCriteriaColumnValue(criteria, columnName, row.get(columnName), comparator, dataType);
							count = 0;
						}
						critColumnFlag = true;
					}
				}
				else {
					// The table is absent from the DataObject. A lone leaf is false outright, but
					// a leaf joined by an operator is evaluated with a null value, so for example
					// an equality test against a null criteria value can still be true.
					int comparator = criteria.getComparator();
					if (operatorStack.isEmpty()) { 
						flag = false;
					}
					else if(operatorStack.pop().toLowerCase().equals("and")) {
						flag = flag && isdataObjectColumnValueMatchesCriteriaColumnValue(criteria, columnName, null, comparator, dataType);
						count = 0;
					}
					else {
						flag = flag || isdataObjectColumnValueMatchesCriteriaColumnValue(criteria, columnName, null, comparator, dataType);
						count = 0;
					}
					critColumnFlag = true;
				}
				// The table is present but the column is missing. Under AND the result becomes
				// false; under OR the flag is kept, so the missing term counts as false.
				if(!critColumnFlag) {
					if (operatorStack.isEmpty()) { 
						flag = false;
					}
					else if(operatorStack.pop().toLowerCase().equals("and")) {
						flag = false;
						count = 0;
					}
					else {
						
						count = 0;
					}
				}
				
				// Each pending operator pairs with the flag saved on valueFlag when the next right
				// leaf was evaluated, innermost first.
				while(!operatorStack.isEmpty()) {
					if(operatorStack.pop().toLowerCase().equals("and")) {
						boolean tempFlag = valueFlag.pop();
						flag = flag && tempFlag;
					}
					else {
						boolean tempFlag = valueFlag.pop();
						flag = flag || tempFlag;
					}
				}
				criteria = null;
			}
			else if(criteria.getRightCriteria().getOperator() == null) {
				// The right child is a leaf. It is evaluated now, and the walk continues down the
				// left child.
				critColumnFlag = false;
				Column col = criteria.getRightCriteria().getColumn();
				String columnName = col.getColumnName();
				String dataType = col.getDataType();
				String table = col.getTableAlias();
				
				if(dObj.containsTable(table)) {
					Row row = dObj.getFirstRow(table);
					if(row.getColumns().contains(columnName) && (criteria.getRightCriteria().getColumn().getTableAlias().contains(table))) {
						int comparator = criteria.getRightCriteria().getComparator();
						// count 0 means nothing on this spine is evaluated yet, so the first right
						// leaf sets flag directly; later ones save the running flag first.
						if (count == 0) {
							flag = isdataObjectColumnValueMatchesCriteriaColumnValue(criteria.getRightCriteria(), columnName, row.get(columnName), comparator, dataType);
							count = 1;
						}
						else {
							valueFlag.push(flag);
							flag = isdataObjectColumnValueMatchesCriteriaColumnValue(criteria.getRightCriteria(), columnName, row.get(columnName), comparator, dataType);
						}
						critColumnFlag = true;
					}	
				}
				else {
					int comparator = criteria.getRightCriteria().getComparator();
					if (count == 0) {
						flag = isdataObjectColumnValueMatchesCriteriaColumnValue(criteria.getRightCriteria(), columnName, null, comparator, dataType);
						count = 1;
					}
					else {
						valueFlag.push(flag);
						flag = isdataObjectColumnValueMatchesCriteriaColumnValue(criteria.getRightCriteria(), columnName, null, comparator, dataType);
					}
					critColumnFlag = true;
				}

				// The operator is pushed after its right leaf, so it later joins this right result
				// with whatever the left subtree yields.
				operator = criteria.getOperator().trim();
				operatorStack.push(operator);
				// A present table lacking the column counts as a false right leaf, with the same
				// saving rules as above.
				if(!critColumnFlag) {
					if (count == 0) {
						flag = false;
						count = 1;
					}
					else {
						valueFlag.push(flag);
						flag = false;
					}
				}
				// Moving left keeps the walk on one spine; the loop ends once a leaf or a
				// composite right child is met.
				criteria = criteria.getLeftCriteria();				
			}
			else {
				// Both sides are evaluated recursively, so the entire remaining subtree is settled
				// here and the loop stops. The push and immediate pop only apply this node's own
				// operator.
				rightFlag = isDOMatchesViewCriteria(dObj, criteria.getRightCriteria());
				leftFlag = isDOMatchesViewCriteria(dObj, criteria.getLeftCriteria());
				operator = criteria.getOperator().trim();
				operatorStack.push(operator);
				if(operatorStack.pop().toLowerCase().equals("and")) {
					outFlag = rightFlag && leftFlag;
				}
				else {
					outFlag = rightFlag || leftFlag;
				}
				
				// The combined result still has to merge with an operator pending from the spine
				// above, and then any saved flags unwind.
				if(operatorStack.isEmpty()) {
					flag = outFlag;
				}
				else if(operatorStack.pop().toLowerCase().equals("and")) {
					flag = flag && outFlag;
				}
				else {
					flag = flag || outFlag;
				}
				while(!operatorStack.isEmpty()) {
					if(operatorStack.pop().toLowerCase().equals("and")) {
						flag = flag && valueFlag.pop();
					}
					else {
						flag = flag || valueFlag.pop();
					}
				}
				criteria = null;
			}
			
		}
		return flag;
	}
	
	// Comparator codes: 0 equal, 1 not equal, 2 wildcard match, 3 negated wildcard match, 4 >=, 5 >, 6 <=, 7 <, 8 in
	public static boolean isdataObjectColumnValueMatchesCriteriaColumnValue(Criteria criteria, String dataObjectColumnName, Object dataObjectColumnValue, int comparator, String dataType) throws Exception {
		if(comparator == 0)
		{
			// Nulls match only each other. Otherwise the toString forms must be equal, case
			// included, so a Long 5 matches a criteria value "5".
			if(criteria.getValue() == null && dataObjectColumnValue == null)
			{
				return true;
			}
			else if(criteria.getValue() == null && dataObjectColumnValue !=null)
			{
				return false;
			}
			else if(criteria.getValue() !=null && dataObjectColumnValue == null)
			{
				return false;
			}
			else if ((criteria.getValue().toString().equals(dataObjectColumnValue.toString())))
			{
				return true;
			}
			else 
			{
				return false;
			}
		}
		else if(comparator == 1)
		{
			// A null criteria value means "is not null". Otherwise a null column never matches and
			// the test ignores case, so "Open" against "open" gives false.
			if(criteria.getValue()== null)
			{
				if(dataObjectColumnValue != null)
				{
					return true;
				} else
				{
					return false;
				}
			} else {
				if(dataObjectColumnValue != null && (!(dataObjectColumnValue.toString().toLowerCase()).equals(criteria.getValue().toString().toLowerCase())))
				{
					return true;
				}else
				{
					return false;
				}
			}
		}
		else if(comparator == 2)
		{
			// Every '*' is stripped, and only its position at the start or end picks the test. For
			// example, "*net*" means contains "net", "net*" means starts with "net", "*net" means
			// ends with "net", and a lone "*" matches any non-null value. A value with '*' only
			// inside it matches none of these branches and reaches the final return, which does
			// not match.
			String critString = null;
			if(criteria.getValue()!= null && criteria.getValue().toString().contains("*")) {
				critString = criteria.getValue().toString().replace("*", "");
				
				if(criteria.getValue().toString().toCharArray()[(criteria.getValue().toString().length())-1] == '*' && criteria.getValue().toString().toCharArray()[0] == '*')
				{
					if(dataObjectColumnValue != null && (dataObjectColumnValue.toString().toLowerCase()).contains(critString.toLowerCase())){
						return true;
					}
					else
					{
						return false;
					}
				} 
				else if (criteria.getValue().toString().toCharArray()[(criteria.getValue().toString().length())-1] == '*')
				{
					if(dataObjectColumnValue!= null && (dataObjectColumnValue.toString().toLowerCase()).startsWith(critString.toLowerCase()))
					{
						return true;
					} else
					{
						return false;
					}
				} 
				else if(criteria.getValue().toString().toCharArray()[0] == '*')
				{
					if(dataObjectColumnValue != null && (dataObjectColumnValue.toString().toLowerCase()).endsWith(critString.toLowerCase())){
						return true;
					}
					else
					{
						return false;
					}
				}
			} else if(criteria.getValue() == null && dataObjectColumnValue == null)
			{
				return true;
			} else
			{
				// A non-null criteria value without any '*' never matches, even when it equals the
				// column value exactly.
				return false;
			}
		}
		else if(comparator == 3)
		{
			String critString = null;
			// The same pattern rules as comparator 2, inverted. A null column value never matches,
			// and a pattern with '*' only inside falls through to the final false.
			if(criteria.getValue()!= null && criteria.getValue().toString().contains("*")) {
				critString = criteria.getValue().toString().replace("*", "");
				
				if(criteria.getValue().toString().toCharArray()[(criteria.getValue().toString().length())-1] == '*' && criteria.getValue().toString().toCharArray()[0] == '*')
				{
					if(dataObjectColumnValue!= null && (!(dataObjectColumnValue.toString().toLowerCase().contains(critString.toLowerCase())))){
						return true;
					}
					else
					{
						return false;
					}
				} 
				else if (criteria.getValue().toString().toCharArray()[(criteria.getValue().toString().length())-1] == '*')
				{
					if(dataObjectColumnValue!= null && (!(dataObjectColumnValue.toString().toLowerCase().startsWith(critString.toLowerCase()))))
					{
						return true;
					} else
					{
						return false;
					}
				} 
				else if(criteria.getValue().toString().toCharArray()[0] == '*')
				{
					if(dataObjectColumnValue!= null && (!(dataObjectColumnValue.toString().toLowerCase().endsWith(critString.toLowerCase()))))
					{
						return true;
					}
					else
					{
						return false;
					}
				} 
			} else if(criteria.getValue() == null && dataObjectColumnValue != null)
			{
				// A null criteria value means "is not null"; a non-null value with no '*' never
				// matches.
				return true;
			} else
			{
				return false;
			}
		}
		else if(comparator == 4)
		{
			// Comparators 4 to 7 share one shape. BIGINT (any case) compares both values as Long,
			// any other type as Double, and a null column gives false. Both values must already be
			// boxed as that exact class, or the cast throws ClassCastException, which reaches
			// IsDOAffectsExternalCachedViews and flushes the Redis database.
			if(dataType.toLowerCase().equals("BIGINT".toLowerCase()))
			{
				if(dataObjectColumnValue != null && (new Long(((Long)dataObjectColumnValue).longValue()) >= new Long(((Long)criteria.getValue()).longValue()))) {
					return true;
				} else
				{
					return false;
				}
			} else {
				if(dataObjectColumnValue != null && (new Double(((Double)dataObjectColumnValue).doubleValue()) >= new Double(((Double)criteria.getValue()).doubleValue()))) {
					return true;
				} else
				{
					return false;
				}
			}
		}
		else if(comparator == 5)
		{
			if(dataType.toLowerCase().equals("BIGINT".toLowerCase()))
			{
				if(dataObjectColumnValue != null && (new Long(((Long)dataObjectColumnValue).longValue()) > new Long(((Long)criteria.getValue()).longValue()))) {
					return true;
				} else
				{
					return false;
				}
			} else {
				if(dataObjectColumnValue != null && (new Double(((Double)dataObjectColumnValue).doubleValue()) > new Double(((Double)criteria.getValue()).doubleValue()))) {
					return true;
				} else
				{
					return false;
				}
			}
		}
		else if(comparator == 6)
		{
			if(dataType.toLowerCase().equals("BIGINT".toLowerCase()))
			{
				if(dataObjectColumnValue != null && (new Long(((Long)dataObjectColumnValue).longValue()) <= new Long(((Long)criteria.getValue()).longValue()))) {
					return true;
				} else
				{
					return false;
				}
			} else {
				if(dataObjectColumnValue != null && (new Double(((Double)dataObjectColumnValue).doubleValue()) <= new Double(((Double)criteria.getValue()).doubleValue()))) {
					return true;
				} else
				{
					return false;
				}
			}
		}
		else if(comparator == 7)
		{
			if(dataType.toLowerCase().equals("BIGINT".toLowerCase()))
			{
				if(dataObjectColumnValue != null && (new Long(((Long)dataObjectColumnValue).longValue()) < new Long(((Long)criteria.getValue()).longValue()))) {
					return true;
				} else
				{
					return false;
				}
			} else {
				if(dataObjectColumnValue != null && (new Double(((Double)dataObjectColumnValue).doubleValue()) < new Double(((Double)criteria.getValue()).doubleValue()))) {
					return true;
				} else
				{
					return false;
				}
			}
		} else if(comparator == 8)
		{
			// Membership is checked only for BIGINT columns; every other type returns false.
			if(dataType.toLowerCase().equals("BIGINT".toLowerCase()))
			{
				Long[] valueArray = null;
				// A sub-query value is executed here. The primary key columns of its first table
				// are added as select columns, then that table's rows are read for a column named
				// like the DataObject column, skipping null values.
				if(criteria.getValue() instanceof DerivedColumn) {
					DerivedColumn dc = (DerivedColumn) criteria.getValue();
					SelectQuery dcsq = (SelectQuery)dc.getSubQuery();
					TableDefinition table = MetaDataUtil.getTableDefinitionByName(((Table)dcsq.getTableList().get(0)).getTableName());
					for( String colName : table.getPrimaryKey().getColumnList() ) {
						dcsq.addSelectColumn(new Column(((Table)dcsq.getTableList().get(0)).getTableName(), colName));
					}
					DataObject dcdobj = ResourcesUtil.getInstance().get((SelectQuery)dc.getSubQuery());
					Iterator<Row> rows = null;
					if(dcdobj.getRows(((Table)dcsq.getTableList().get(0)).getTableName()) != null) {
					rows = dcdobj.getRows(((Table)dcsq.getTableList().get(0)).getTableName());
					}
					List<Long> tempValArray = new ArrayList<Long>();
					while(rows != null && rows.hasNext()) {
						Row subRow = rows.next();
						// Rows lacking a value are skipped instead of failing Long.parseLong.
						if(subRow.get(dataObjectColumnName)==null) {
							continue;
						}
					tempValArray.add(Long.parseLong(subRow.get(dataObjectColumnName).toString()));
					}
					valueArray = new Long[tempValArray.size()];
					valueArray = tempValArray.toArray(valueArray);
				} else{
					// Otherwise the criteria value must be a primitive long[]; it is boxed element
					// by element.
					long[] tempValueArray = (long[])criteria.getValue();
					valueArray = new Long[tempValueArray.length];
					for (int i = 0; i < tempValueArray.length; i++) {
						valueArray[i] = new Long(tempValueArray[i]);
					}
					}
				// A null column value is compared as -1, so it matches only if -1 is in the list.
				// For the list {3, 7}, the value 7 returns true and 5 returns false.
				long value = -1;
				if(dataObjectColumnValue != null)
					value = Long.parseLong(dataObjectColumnValue.toString());
				for (long val : valueArray) {
					if(val == value) {
						return true;
					}
				}
				return false;
				
			}else {
				return false;
			}
		}
		// Reached for unknown codes, and for comparators 2 and 3 when the pattern has '*' only in
		// the middle.
		return false;
	}
	
	/**
	 * Builds the API bean for one record, field by field through the entity's transformer, from a
	 * DataObject that already holds the joined rows. Fields without a table are handled only as
	 * UDF holders or relation-entity collections, the latter loaded by id. Plain fields come from
	 * the DataObject. Reference fields store referenced ids, or a child bean or list fetched
	 * separately for standalone fields with add-ref enabled.
	 */
	public static EntityBeanObject convertToJSON(DataObject dobj,Entity entity,APIRequest apiRequest) throws Exception
	{
		EntityBeanObject entityJSON=entity.getNewBeanObject();
		EntityTransformer transformer=entity.getTransformer();

		Field idField=EntityFields.getIdentifierField(entity);

		// The identifier is read as a Long from its table's first row; the relation lookups and
		// HTML content below use it.
		Long id =(Long) dobj.getFirstValue(idField.getTableName(), idField.getColumnName());

		List<Field> fields=EntityFields.getFields(entity);

		for(Iterator fieldIterator=fields.iterator();fieldIterator.hasNext();)
		{
			Field field=(Field)fieldIterator.next();
			Entity refEntity=field.getRefEntity();
			boolean isCollection=field.isCollection();
			if(field.getTableName()==null)
			{
				if(field.isUDFFieldHolder())
				{
					JSONDOConverter.handleUDFValuesAvailableInDO(field, dobj, transformer, entityJSON);
				}
				else if(refEntity!=null && isCollection && !field.isStandaloneCRUD() && refEntity.isRelationEntity())
				{
					JSONArray childArr=JSONDOConverter.getChildRelationshipList(refEntity,entity,id);
					entityJSON.put(field, childArr);
				}
				continue;
			}

			if(refEntity==null)
			{
				// HTML stored through a DFS module is expanded by putHTMLDescription unless the
				// request opts out with isFillHtml false, in which case the raw column value is
				// stored.
				if(field.isHtml() && field.getDfsModuleName()!=null){
					String dbHtmlContent = null;
					if(dobj.containsTable(field.getTableName())){
					    dbHtmlContent = (String)dobj.getFirstValue(field.getTableName(), field.getColumnName());
					}
					if(apiRequest==null || apiRequest.isFillHtml()){
						transformer.putHTMLDescription(entityJSON,field,id,dbHtmlContent);
					}
					else{
						transformer.putInJSONObject(entityJSON,field,dbHtmlContent,(ListInfo)null);
					}
				}
				else if(field.isCollection() && !field.isStandaloneCRUD())
				{
					// Every row of the field's table becomes one array element. For to, cc and
					// bcc, the rows are filtered by getAdditionalCriteria.
					Iterator iter= dobj.getRows(field.getTableName(), getAdditionalCriteria(field));
					if(iter.hasNext()){
						while(iter.hasNext())
						{
							Row row=(Row)iter.next();
							Object columnValue=row.get(field.getColumnName());
							transformer.putInJSONArray(entityJSON,field,columnValue,(ListInfo) null);
						}
					}
					else{
						// An empty array is still written, so the field is present even when the
						// record has no rows for it.
						entityJSON.put(field,new JSONArray());
					}

				}
				else if(!field.isStandaloneCRUD())
				{			
					Object value=transformer.getValueFromDOForField(field,dobj);
					if(value != null){
						transformer.putInJSONObject(entityJSON, field, value,(ListInfo)null);
					}
					else{
						transformer.putInJSONObject(entityJSON, field, null,(ListInfo)null);
					}
				}
				continue;
			}

			// A reference collection stores one referenced id per row of the field's table, cast
			// to Long.
			if(isCollection && !field.isStandaloneCRUD())
			{
				Iterator iter= dobj.getRows(field.getTableName());
				if(iter.hasNext()){
					ArrayList ids=new ArrayList();
					while(iter.hasNext())
					{
						Row row=(Row)iter.next();
						Long refEntityId=(Long)row.get(field.getColumnName());
						ids.add(refEntityId);
					}
					transformer.putInJSONArray(entityJSON,field,ids,(ListInfo)null);
				}
				else{
					entityJSON.put(field,new JSONArray());
				}
			}
			else if(!field.isStandaloneCRUD())
			{
				// An absent table yields an explicit null, so the field still appears in the bean.
				if(dobj.containsTable(field.getTableName())){
					Long refEntityId=(Long) dobj.getFirstValue(field.getTableName(),field.getColumnName());
					transformer.putInJSONObject(entityJSON,field,refEntityId,(ListInfo)null);
				}
				else{
					transformer.putInJSONObject(entityJSON,field,null,(ListInfo)null);
				}
			}
			else
			{
				// A standalone reference field is written only when add-ref is enabled; otherwise
				// it is left out of the bean. NavigationInfo starts from this entity and id with
				// no parent.
				if(field.isAddRefEntityEnabled()){	

					NavigationInfo info = null;
					info = new NavigationInfo(entity, id, field, info); 

					if(!isCollection)
					{
						if(dobj.containsTable(field.getTableName())){
							Long childId=(Long) dobj.getFirstValue(field.getTableName(),field.getColumnName());
							EntityBeanObject childBean=JSONDOConverter.getChildEntityBean(refEntity,childId,info);
							entityJSON.put(field,childBean);
						}
						else{
							transformer.putInJSONObject(entityJSON,field,null,(ListInfo)null);
						}
					}
					else
					{
						JSONArray childarr=JSONDOConverter.getChildEntityList(refEntity, info,(JSONObject) null);
						entityJSON.put(field, childarr);
					}
				}
			}
		}

		return entityJSON;
	}

	/**
	 * Returns a filter on TO_CC_BCC equal to the upper-cased field name, so the field "cc" gives
	 * TO_CC_BCC = "CC". Any other field name gives null.
	 */
	private static Criteria getAdditionalCriteria(Field field) {
		Criteria addCri=null;
		if(field.getName().equals("to") || field.getName().equals("cc") || field.getName().equals("bcc")){
			addCri=new Criteria(Column.getColumn(field.getTableName(), "TO_CC_BCC"),field.getName().toUpperCase(),0);
		}
		return addCri;
	}
	
	/**
	 * Left-joins the entities referenced through tableName's foreign keys to its master tables,
	 * each with the tables of the referenced entity's partial fields. Aliases are prefixed with
	 * the field name, so two fields pointing at the same table get separate joins.
	 */
	private static void joinMasterTablesOfEntity(String tableName, SelectQuery squery) throws Exception{
		List<String> masterTableNames = MetaDataUtil.getMasterTableNames(tableName);
		for(String masterTable : masterTableNames) {
			List<ForeignKeyDefinition> fList = MetaDataUtil.getForeignKeys(tableName, masterTable);
			for(ForeignKeyDefinition fkdef : fList) {
				Entity refEntity = null;
				Field fieldObj = null;
				// The field is looked up by the first foreign key column in the "request" entity,
				// whatever table is passed. Keys whose column maps to no request field, or to a
				// field with no ref entity, are skipped.
				if(EntityFields.getFieldByColumnName(Entity.getByName("request"), (String) fkdef.getFkColumns().get(0)) !=null) {
					fieldObj = EntityFields.getFieldByName(Entity.getByName("request"), EntityFields.getFieldByColumnName(Entity.getByName("request"), (String) fkdef.getFkColumns().get(0)).getName());
				refEntity = fieldObj.getRefEntity();
				}
				if(refEntity !=null) {
					Field identifierfield = EntityFields.getIdentifierField(refEntity);
					// A field named f whose referenced identifier table is T gets the alias "f_T".
					String refAlias = fieldObj.getName() + "_" + identifierfield.getTableName(); 
					Table refBaseTable = Table.getTable(identifierfield.getTableName(), refAlias);
					Join j = new  Join(Table.getTable(fieldObj.getTableName()), refBaseTable, new String[]{ fieldObj.getColumnName() }, new String[]{ identifierfield.getColumnName() }, LEFT_JOIN);
					List joins = null;
					List<String> partialFieldTables=APIFrameworkUtil.getPartialFieldTables(refEntity);
					joins=QueryConstructor.getJoins(partialFieldTables);
					HashMap<String,String> refMap=new HashMap<String, String>();
					refMap.put(identifierfield.getTableName(), refAlias);
					// The whole chain is added only when this exact join is not yet in the query.
					// refMap maps each real table name to its alias, so joins among the
					// partial-field tables point at the same aliases.
					if(!squery.getJoins().contains(j)){
					 squery.addJoin(j);
					 squery.addSelectColumn(new Column(refAlias,"*"));
					for(int i=0;i<joins.size();i++){
						Join join=(Join) joins.get(i);
						String baseTable=refMap.get(join.getBaseTableName());
						if(baseTable==null){
							baseTable=fieldObj.getName()+"_"+join.getBaseTableName();
							refMap.put(join.getBaseTableName(), baseTable);
						}
						String refTable=refMap.get(join.getReferencedTableName());
						if(refTable==null){
							refTable=fieldObj.getName()+"_"+join.getReferencedTableName();
							refMap.put(join.getReferencedTableName(), refTable);
						}
						j = new  Join(Table.getTable(join.getBaseTableName(),baseTable), Table.getTable(join.getReferencedTableName(),refTable), join.getBaseTableColumns(), join.getReferencedTableColumns(), LEFT_JOIN);
						squery.addJoin(j);
						squery.addSelectColumn(Column.getColumn(refTable, "*"));
					}
					}
				}
			}
		}
	}
	
	/**
	 * Selects all columns of tableName, then left-joins every table whose foreign key refers to
	 * it, matching columnName against the child's first foreign key column.
	 */
	private static void joinReferTablesOfEntity(String tableName,String columnName, SelectQuery squery) throws Exception{
		List<ForeignKeyDefinition> fList = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
		squery.addSelectColumn(new Column(tableName,"*"));
		if(fList != null) {
		for(ForeignKeyDefinition fkdef : fList) {
		// Child tables already in the query are skipped, so each child is joined once.
		if(!squery.getTableList().contains(new Table(fkdef.childTableName()))) {
		Criteria ct = new Criteria(new Column(tableName, columnName), new Column(fkdef.childTableName(), (String) fkdef.getFkColumns().get(0)), 0);
		squery.addJoin(new Join(tableName, tableName, fkdef.childTableName(), fkdef.childTableName(), ct, LEFT_JOIN));
		squery.addSelectColumn(new Column(fkdef.childTableName(),"*"));	
		// WorkOrderStates additionally gets its master tables and their referenced entities
		// joined.
		if(fkdef.childTableName().equals("WorkOrderStates")) {
		joinMasterTablesOfEntity(fkdef.childTableName(), squery);}
		}
		}
		}
		fList = null;
	}
	/**
	 * Builds the query that reloads one record with every table a list view can need. The base is
	 * the identifier table, and list-view fields add their own tables and aliased
	 * referenced-entity tables. UDF holders and dynamic fields not flagged for list view have
	 * their tables appended by UDFValueHandler.
	 */
	private static SelectQuery getSelectQueryByJoinAllTablesForListView(Entity entity) throws Exception
	{
		SelectQuery squery = new SelectQueryImpl(new Table(entity.getIdentifierField().getTableName()));
		squery.addSelectColumn(new Column(entity.getIdentifierField().getTableName(),"*"));
		List<Field> fields=entity.getFields();
		for(Field field: fields)
		{
			if(field.isFieldForListView())
			{
				Entity refEntity = null;
				refEntity = field.getRefEntity();
				String tableName=field.getTableName();
				List<Table> selTableList=squery.getTableList();
				// A missing table is joined through a foreign key chosen from the tables already
				// in the query, so fields are joined in the order getFields returns them.
				if(!selTableList.contains(Table.getTable(tableName)))
				{
					List<String> tableList=new ArrayList<String>(selTableList.size());
					selTableList.forEach(table->tableList.add(table.getTableName()));
					ForeignKeyDefinition fkDefn=QueryConstructor.getSuitableFK(tableList, tableName);
					QueryConstructor.addJoin(squery, tableName, fkDefn, true);
					squery.addSelectColumn(new Column(tableName,"*"));
				}
				if(refEntity !=null) {
					Field identifierfield = EntityFields.getIdentifierField(refEntity);
					// Same alias scheme as joinMasterTablesOfEntity: the field name prefixes each
					// joined table, and refMap keeps related joins on the same aliases.
					String refAlias = field.getName() + "_" + identifierfield.getTableName(); 
					Table refBaseTable = Table.getTable(identifierfield.getTableName(), refAlias);
					Join j = new  Join(Table.getTable(field.getTableName()), refBaseTable, new String[]{ field.getColumnName() }, new String[]{ identifierfield.getColumnName() }, LEFT_JOIN);
					List joins = null;
					List<String> partialFieldTables=APIFrameworkUtil.getPartialFieldTables(refEntity);
					joins=QueryConstructor.getJoins(partialFieldTables);
					HashMap<String,String> refMap=new HashMap<String, String>();
					refMap.put(identifierfield.getTableName(), refAlias);
					if(!squery.getJoins().contains(j)){
					 squery.addJoin(j);
					 squery.addSelectColumn(new Column(refAlias,"*"));
					for(int i=0;i<joins.size();i++){
						Join join=(Join) joins.get(i);
						String baseTable=refMap.get(join.getBaseTableName());
						if(baseTable==null){
							baseTable=field.getName()+"_"+join.getBaseTableName();
							refMap.put(join.getBaseTableName(), baseTable);
						}
						String refTable=refMap.get(join.getReferencedTableName());
						if(refTable==null){
							refTable=field.getName()+"_"+join.getReferencedTableName();
							refMap.put(join.getReferencedTableName(), refTable);
						}
						j = new  Join(Table.getTable(join.getBaseTableName(),baseTable), Table.getTable(join.getReferencedTableName(),refTable), join.getBaseTableColumns(), join.getReferencedTableColumns(), LEFT_JOIN);
						squery.addJoin(j);
						squery.addSelectColumn(Column.getColumn(refTable, "*"));
					}
					}
				}
				// List-view fields skip the UDF branches below, so UDF and dynamic-field tables
				// are appended only for fields not flagged for list view.
				continue;
			}

			else if(field.isUDFFieldHolder())
			{
				UDFValueHandler.appendTableToQuery(squery, field, true);
			}
			else if(field.isDynamicField())
			{
				UDFValueHandler.appendTableToQuery(squery, ((DynamicField)field).getUdfHolder(),field, true);
			}
		}
		return squery;
	}
}
