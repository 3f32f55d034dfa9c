/*
 * Stores, caches, lists, verifies and purges parser predictions that link an entity to predicted
 * property values and actions; only requests have a mapper table. persistInDB writes a prediction
 * row, a mapper row and one properties row per predicted property or per action value, after
 * marking older pending predictions of the same properties as overwritten. Readers count and page
 * through the unverified, non-overwritten rows. A per-portal, per-module cache holds the pending
 * ids, their prediction links, mail details and the default first page, and getParserNotifications
 * loads counts, which fill that cache, before the list methods read it. Verification, overwriting
 * and deletion each strip the affected ids from the cache so counts and the cached page follow the
 * database.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.LRUMap;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance fields and is reached through getInstance. Every cache read or write is keyed
 * by the current thread's helpdesk, so calls must run with the intended portal set on the thread.
 */
public class ZiaParserNotificationUtil {

  public static final String PARSEIDS = "PARSEIDS";
  /**
   * Keys of the per-entity inner cache map: the set of pending plain property ids, the map from
   * action id to its pending ids, the map from each id to its prediction id, the map from
   * prediction id to mail details, and the cached default first page of notifications.
   */
  private static final String PROPIDS_FOR_PROPERTIES = "PROPIDS_FOR_PROPERTIES";
  private static final String PROPIDS_FOR_ACTIONS = "PROPIDS_FOR_ACTIONS";
  private static final String PROPID_VS_PARSEIDS = "PROPID_VS_PARSEIDS";
  private static final String PARSEID_VS_DETAILS = "PARSEID_VS_DETAILS";
  private static final String PARSER_NOTIFICATION = "PARSER_NOTIFICATION";
  
  /**
   * Keys of the map that getMapperTableDetailsForModule returns, naming the table that links
   * predictions to entity ids and that table's entity id column.
   */
  public static final String MAPPERTABLE = "mapperTable";
  public static final String MAPPERCOLUMN = "mapperColumn";
  
  /**
   * Eager singleton returned by getInstance; because the class keeps no per-instance state, one
   * shared object serves every portal.
   */
  private static final ZiaParserNotificationUtil PARSER_NOTIFICATION_UTIL = new ZiaParserNotificationUtil();
  private static final Logger LOGGER = Logger.getLogger(ZiaParserNotificationUtil.class.getName());

  public static ZiaParserNotificationUtil getInstance() {
    return PARSER_NOTIFICATION_UTIL;
  }
  /**
   * Asks the DAO whether the parser action is on for the lower-cased entity. Any failure,
   * including a null entity, is logged and read as disabled, so errors always count as not
   * enabled.
   */
  private boolean isParserActionEnabled(String entity) {
    try {
      return AIModuleDAO.getInstance().isZiaActionEnabled(entity.toLowerCase(), "parser");
    }
    catch (Exception ex){
      LOGGER.log(Level.SEVERE, "Exception in checking whether parser action is enabled or not", ex);
    }
    return false;
  }
  /**
   * Authorizes the current service-desk user by delegating to the three-argument overload.
   */
  private void authorize(String entity, Long entityId) throws Exception {
    authorize(entity, entityId, ServiceDeskUtil.getInstance().getUserId());
  }
  
  /**
   * Signals refusal by throwing an Exception whose message is a status code: parser action off,
   * Requests module off, a missing role, a request outside the user's scope, or any entity other
   * than request. Returning normally means access is granted, so callers place it before any data
   * access.
   */
  private void authorize(String entity, Long entityId, Long userId) throws Exception {
    if (!isParserActionEnabled(entity)) {
      throw new Exception("PARSER_ACTION_NOT_ENABLED");
    }
    if ("request".equalsIgnoreCase(entity)) {
      if(!ServiceDeskUtil.getInstance().isModuleEnabled("Requests")){
        throw new Exception("MODULE_NOT_ENABLED");
      }
      // Both the view-requests role and the verifier role are required. The scoped query then
      // returns the work order only if request scoping lets this user see it, so an empty result
      // means the user may not view this request.
      if(ServiceDeskUtil.getInstance().isModuleEnabled("Requests") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", userId) && ServiceDeskUtil.getInstance().isUserContainsRole("ZiaVerifier", userId)) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entityId, QueryConstants.EQUAL));
        // The query returned by applyRequestScoping is the one that runs, so the reassignment
        // keeps the scoping criteria in effect.
        query = WorkOrderUtil.getInstance().applyRequestScoping(query, userId);
        DataObject dataObject = DataAccessUtil.getInstance().get(query);
        if (!dataObject.containsTable("WorkOrder")) {
          throw new Exception("UNAUTHORIZED");
        }
        return;
      }
      else{
        throw new Exception("UNAUTHORIZED");
      }
    } else {
      throw new Exception("UNAUTHORIZED_MODULE");
    }
  }

  /**
   * Returns the number of pending plain property predictions and of pending action predictions for
   * one entity, filling the cache from the database on a miss. Every failure, including a missing
   * role or a disabled parser, is logged and turned into zero counts instead of being thrown. As a
   * result the map always holds both the "properties" and "actions" keys.
   */
  public Map<String, Integer> getZiaParserNotificationsCountMap(String entity, Long entityId, Long userId)
      throws Exception {
    Map<String, Integer> countMap = new HashMap<>();
    try {
      if (!ServiceDeskUtil.getInstance().isUserContainsRole("ZiaVerifier", userId)) {
        throw new Exception("Unauthorized");
      }
      if (!isParserActionEnabled(entity)) {
        throw new Exception("Zia parser action not enabled");
      }
      HashMap<String, Object> moduleInnerMap = getModuleMapForId(entity, entityId);
      // On a miss the database query repopulates the cache and the map is read again. When that
      // query found no rows, nothing was cached, so the lookup below ends in the catch block,
      // which reports zeros.
      if (moduleInnerMap == null) {
        getParserNotificationCountAndUpdateCache(entity, entityId);
      }
      moduleInnerMap =  getModuleMapForId(entity, entityId);
      Set<Long> properties = (Set<Long>)moduleInnerMap.get(PROPIDS_FOR_PROPERTIES);
      countMap.put("properties",properties != null ?properties.size() : 0);
      int actionsCount = 0;
      // Action predictions are grouped by action id, and the count is the total across groups; for
      // example {3: {21, 22}, 4: {23}} gives 3.
      HashMap<Long,Set<Long>> actions = (HashMap<Long, Set<Long>>)moduleInnerMap.get(PROPIDS_FOR_ACTIONS);
      if(actions != null && !actions.isEmpty()) {
        for (Map.Entry<Long, Set<Long>> entry : actions.entrySet()) {
          actionsCount = actionsCount + entry.getValue().size();
        }
      }
      countMap.put("actions",actionsCount);
    } catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "Exception occurred while getting the count map - ::{0}",
              ex.getMessage());
      // Keys set before the failure keep their values, and only the missing ones default to zero.
      if(!countMap.containsKey("properties")) {
        countMap.put("properties",0);
      }
      if(!countMap.containsKey("actions")) {
        countMap.put("actions",0);
      }
    }
    return countMap;
  }

  /**
   * Reads every mapper row for the entity id and returns the prediction ids in the order the data
   * object yields them. An entity without a mapper table, or any query failure, is logged and
   * gives an empty or partly filled list rather than an exception.
   */
  public List<Long> getParseIdsForEntityId(String entity, Long entityId) {
    List<Long> parserIds = new ArrayList<>();
    try {
      Map<String, String> moduleMapperTable = getMapperTableDetailsForModule(entity);
      String tableName              = moduleMapperTable.get(MAPPERTABLE);
      String columnName             = moduleMapperTable.get(MAPPERCOLUMN);

      DataObject parseDataObject = DataAccessUtil.getInstance().get(tableName,new Criteria(Column.getColumn(tableName,columnName),entityId,QueryConstants.EQUAL));
      if(!parseDataObject.isEmpty()) {
        Iterator<Row> parserRows= parseDataObject.getRows(tableName);
        while(parserRows.hasNext()) {
          Row parserRow = parserRows.next();
          parserIds.add(parserRow.getLong("PARSEID"));
        }
      }
    }
    catch (Exception ex){
      LOGGER.log(Level.SEVERE, "Exception while getting the parseIds",ex);
    }
    return parserIds;
  }

  /**
   * Loads all pending property and action predictions for one entity through a three-table inner
   * join. It splits the rows into plain property ids and action ids grouped by action id, records
   * which prediction each id belongs to, and merges the result into the cache. It returns the
   * number of distinct property-row ids found. It returns 0 when the entity has no mapper table or
   * no matching rows, and in that case the cache is left untouched.
   */
  private Long getParserNotificationCountAndUpdateCache(String entity,Long entityId) throws Exception {
   Map<String, String> mapperTableDetails = getMapperTableDetailsForModule(entity);
    if(mapperTableDetails != null) {
      String mapperTable = mapperTableDetails.get(MAPPERTABLE);
      String mapperColumn = mapperTableDetails.get(MAPPERCOLUMN);
      SelectQuery sq=new SelectQueryImpl(Table.getTable("ZIA_PARSERPREDICTION"));
      Column mapperColumnObj=Column.getColumn(mapperTable, mapperColumn);
      sq.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION","PARSEID"));
      sq.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES","ID"));
      sq.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES","PARSEID"));
      sq.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES","ISACTION"));
      sq.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES","ACTIONID"));
      Criteria criteria = new Criteria(mapperColumnObj, entityId, QueryConstants.EQUAL);
      // Only predictions still awaiting verification and not superseded by a newer value are
      // counted, the same filters that the list queries apply.
      criteria = criteria.and(getOverWrittenCriteria()).and(getUnverifiedCriteria());
      sq.setCriteria(criteria);
      Join mapperJoin=new Join("ZIA_PARSERPREDICTION",mapperTable,new String[]{"PARSEID"},new String[]{"PARSEID"},Join.INNER_JOIN);
      Join propertiesJoin=new Join("ZIA_PARSERPREDICTION","ZIA_PARSERPREDICTION_PROPERTIES",new String[]{"PARSEID"},new String[]{"PARSEID"},Join.INNER_JOIN);
      sq.addJoin(mapperJoin);
      sq.addJoin(propertiesJoin);
      DataObject parserNotificationDO=DataAccessUtil.getInstance().get(sq);
      if(parserNotificationDO == null || !parserNotificationDO.containsTable("ZIA_PARSERPREDICTION")){
        return 0L;
      }
      else{

        Set<Long> propertiesList = new HashSet<>();
        Map<Long,Set<Long>> actionsMap = new HashMap<>();
        Map<Long,Long> propVsParseMap = new HashMap<>();
        // Each prediction's own property rows are picked out of the joined result by prediction
        // id. Example: prediction 7 with row 11 (a property) and row 12 (action 3) yields
        // properties {11}, actions {3: {12}} and the links 11→7 and 12→7.
        Iterator<Row> predictionRows=parserNotificationDO.getRows("ZIA_PARSERPREDICTION");
        while(predictionRows.hasNext()) {
          Row predictionRow = predictionRows.next();
          Long parseId = predictionRow.getLong("PARSEID");
          DataObject propertiesDO=parserNotificationDO.getDataObject("ZIA_PARSERPREDICTION_PROPERTIES", new Criteria(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES","PARSEID"),parseId,QueryConstants.EQUAL));

          if(propertiesDO != null && !propertiesDO.isEmpty()) {
            Iterator<Row> propertiesRows= propertiesDO.getRows("ZIA_PARSERPREDICTION_PROPERTIES");
            while(propertiesRows.hasNext()) {
              Row propertyRow = propertiesRows.next();
              Long id=propertyRow.getLong("ID");
              Long actionId=propertyRow.getLong("ACTIONID");
              boolean isAction = propertyRow.getBoolean("ISACTION");

              if(isAction) {
                // compute creates the set on the first id seen for an action and adds to the
                // existing set after that.
                actionsMap.compute(actionId,(key, value) -> {
                  if (value == null) {
                    value = new HashSet<>();
                    value.add(id);
                  } else {
                    value.add(id);
                  }
                  return value;
                });
              }
              else {
                propertiesList.add(id);
              }
              propVsParseMap.put(id,parseId);
            }
          }
        }
        // Mail details are passed as null because the list methods fetch them lazily. The page is
        // also passed as null, which clears any cached first page for this entity.
        appendToModuleCache(entity,entityId,propertiesList,actionsMap,propVsParseMap,null,null);
        return (long)propVsParseMap.size();
      }
    }
    else {
      return 0L;
    }
  }

  
  /**
   * Checks authorization first. On a cache hit, null comes back when the property or its details
   * are not cached. On a miss, the prediction is looked up by property ID within the entity.
   */
  public JSONObject getMailDetailsForParserProperty(String entity, Long entityId, Long propId) throws Exception {
    // Authorization runs before any cache read, so an unauthorized caller gets the thrown status
    // code even when the details are cached.
    authorize(entity, entityId);
    HashMap<String, Object> moduleInnerMap = getModuleMapForId(entity, entityId);
    if (moduleInnerMap != null && !moduleInnerMap.isEmpty()) {
      Map<Long, Long> propVsParseMap = (Map<Long, Long> ) moduleInnerMap.get(PROPID_VS_PARSEIDS);
      Long parseId = propVsParseMap.get(propId);
      Map<Long, JSONObject> parseDetailsMap = (Map<Long, JSONObject>) moduleInnerMap.get(PARSEID_VS_DETAILS);
      return parseDetailsMap.get(parseId);
    } else {
      // The database path also joins the mapper table and filters by entity id, so a property id
      // that belongs to another entity returns null rather than that entity's mail.
      SelectQuery query = new SelectQueryImpl(Table.getTable("ZIA_PARSERPREDICTION"));
      query.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION", "PARSEID"));
      query.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION", "USERID"));
      query.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION", "CONTENT"));
      query.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION", "PREDICTEDJSON"));
      query.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION", "ACTIONDATE"));
      query.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES", "ID"));
      Join join = new Join("ZIA_PARSERPREDICTION","ZIA_PARSERPREDICTION_PROPERTIES",
          new String[]{"PARSEID"}, new String[]{"PARSEID"}, Join.INNER_JOIN);
      query.addJoin(join);
      query.addJoin(new Join("ZIA_PARSERPREDICTION", getMapperTableDetailsForModule(entity).get(MAPPERTABLE),
          new String[]{"PARSEID"}, new String[]{"PARSEID"}, Join.INNER_JOIN));
      query.setCriteria(new Criteria(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES", "ID"), propId, QueryConstants.EQUAL)
          .and(getEntityIdCriteria(entity, entityId)));

      DataObject dataObject = DataAccessUtil.getInstance().get(query);
      // Only the first joined prediction row is used to build the reply.
      if (dataObject.containsTable("ZIA_PARSERPREDICTION")) {
        return getMailDetailsFromDB(entity, dataObject.getRow("ZIA_PARSERPREDICTION"));
      } else {
        return null;
      }
    }
  }
  
  /**
   * Builds the mail JSON shown beside a prediction: the sender email looked up from USERID, the
   * raw content, a display form of ACTIONDATE and, when the parser reports anything unapplied,
   * that text. The row must carry the USERID, CONTENT, PREDICTEDJSON and ACTIONDATE columns, which
   * is why every query feeding this method selects them.
   */
  private JSONObject getMailDetailsFromDB(String entity, Row parserPredictionRow) {
    JSONObject mailDetails = new JSONObject();
    try {
      Long senderId = parserPredictionRow.getLong("USERID");
      String mailContent = parserPredictionRow.getString("CONTENT"); 
      String predictedJsonString = parserPredictionRow.getString("PREDICTEDJSON");
      Long actionDate = parserPredictionRow.getLong("ACTIONDATE");
      mailDetails.put("email", ServiceDeskUtil.getInstance().getUserEMailID(senderId));
      mailDetails.put("content", mailContent);
      mailDetails.put("action_date", AIUtil.getTimeToDisplay(actionDate));
      // The inner try keeps the email, content and date when PREDICTEDJSON is not valid JSON or
      // the parser fails; in that case only unapplied_value is missing.
      try {
        JSONObject predictedJson = new JSONObject(predictedJsonString);
        String unAppliedValue = ZiaParser.getInstance(entity).getUnappliedJsonAsString(predictedJson);
        // An empty unapplied string adds no key at all. Otherwise each newline becomes a <br/> tag
        // for HTML display.
        if (!unAppliedValue.isEmpty()) {
          mailDetails.put("unapplied_value", RegExUtils.replaceAll(unAppliedValue, "\n", "<br/>"));
        }    
      } catch (Exception ex) {
        LOGGER.log(Level.SEVERE, "Exception while getting predicted / unapplied properties", ex);
      }
    } catch (Exception ex     ) {
      // Any other failure is logged, and the object is still returned holding whatever fields were
      // set before it, never null.
      LOGGER.log(Level.SEVERE, "Exception while getting the mail details from DB", ex);
    }
    return mailDetails;
  }
  
  /**
   * Keys the cache by portal and entity so portals never share entries; for example, helpdesk 5
   * and entity "Request" give "PARSER_NOTIFICATION-5-request". A null entity leaves off the entity
   * suffix. The helpdesk comes from the thread-local, so the key changes with the portal set on
   * the current thread.
   */
  private String getCacheKey(String entity) {
    String cacheKey = PARSER_NOTIFICATION + "-" + String.valueOf(MDHThreadLocal.getHelpdesk());
    if (entity != null) {
      cacheKey = cacheKey + "-" + entity.toLowerCase();
    }
    return cacheKey;
  }
  
  /**
   * Merges new ids into the entity's inner cache map, creating the portal's LRU map and the
   * entity's entry as needed, then writes the whole LRU map back under the portal-and-module key.
   * Null or empty inputs leave the matching part unchanged. The exception is notificationJSON,
   * which always replaces the cached first page, so passing null invalidates that page.
   */
  private void appendToModuleCache(String entity, Long entityId, Set<Long> propertiesList, Map<Long,Set<Long>> actionsMap, Map<Long, Long> propVsParseMap, Map<Long, JSONObject> parseDetails, JSONObject notificationJSON) throws Exception {
    String cacheKey = getCacheKey(entity);
    LRUMap<Long, HashMap<String, Object>> moduleMap = getModuleParserNotificationsMap(entity);
    if (moduleMap == null) {
      // A new LRU map is sized by getMaxEntitiesInCache, which bounds how many entity ids one
      // portal caches per module.
      moduleMap = new LRUMap<>(getMaxEntitiesInCache(entity), null);
    }
    Map<String, Object> moduleInnerMap = moduleMap.get(entityId);
    if (moduleInnerMap == null) {
      moduleInnerMap = new HashMap<>();
    }
    
    // The properties set is stored only when ids are added. When a set is already stored,
    // getOrDefault returns that same set, so addAll updates it in place and putIfAbsent leaves it
    // as it is.
    Set<Long> properties = (Set<Long>) moduleInnerMap.getOrDefault(PROPIDS_FOR_PROPERTIES, new HashSet<>());
    if (propertiesList != null && !propertiesList.isEmpty()) {
      properties.addAll(propertiesList);
      moduleInnerMap.putIfAbsent(PROPIDS_FOR_PROPERTIES, properties);
    }

    // Action sets are merged per action id; for example, cached {3: {12}} plus new {3: {14}, 4:
    // {15}} becomes {3: {12, 14}, 4: {15}}. Unlike the properties set, the actions map is always
    // stored, even when empty.
    Map<Long,Set<Long>> actions = (Map<Long,Set<Long>>) moduleInnerMap.getOrDefault(PROPIDS_FOR_ACTIONS,new HashMap<>());
    if (actionsMap != null && !actionsMap.isEmpty()) {
      for (Map.Entry<Long,Set<Long>> entry : actionsMap.entrySet()) {
        Long actionId = entry.getKey();
        Set<Long> existingSet = actions.get(actionId);
        if(existingSet == null) {
          existingSet = new HashSet<>();
        }
        existingSet.addAll(entry.getValue());
        actions.put(actionId,existingSet);
      }
    }
    moduleInnerMap.putIfAbsent(PROPIDS_FOR_ACTIONS,actions);

    // For a repeated property id, the later prediction link replaces the earlier one.
    Map<Long,Long> propVsParses = (Map<Long,Long>) moduleInnerMap.getOrDefault(PROPID_VS_PARSEIDS,new HashMap<>());
    if (propVsParseMap != null && !propVsParseMap.isEmpty()) {
      for (Map.Entry<Long,Long> entry : propVsParseMap.entrySet()) {
        propVsParses.put(entry.getKey(),entry.getValue());
      }
    }
    moduleInnerMap.putIfAbsent(PROPID_VS_PARSEIDS,propVsParses);

    // Cached mail details are kept as they are; new details are added only for prediction ids not
    // yet cached.
    Map<Long,JSONObject> mailDetails = (Map<Long,JSONObject>) moduleInnerMap.getOrDefault(PARSEID_VS_DETAILS,new HashMap<>());
    if (parseDetails != null && !parseDetails.isEmpty()) {
      for (Map.Entry<Long,JSONObject> entry : parseDetails.entrySet()) {
        if(!mailDetails.containsKey(entry.getKey())) {
          mailDetails.put(entry.getKey(),entry.getValue());
        }
      }
    }
    moduleInnerMap.putIfAbsent(PARSEID_VS_DETAILS,mailDetails);
    moduleInnerMap.put(PARSER_NOTIFICATION, notificationJSON);
    moduleMap.put(entityId, (HashMap<String, Object>) moduleInnerMap);
    // Writing the map back is required at least when it was created above, since only then does
    // the cache not yet hold it.
    CacheUtil.addToCache(cacheKey, moduleMap, new ArrayList());
  }
  
  /**
   * Every entity gets the same limit of 100 cached entity ids; the entity argument is not
   * consulted.
   */
  private int getMaxEntitiesInCache(String entity) {
    // max request entities in cache
    return 100;
  }
  
  /**
   * Deletes the given predictions by id, then removes the entity's entry from the map read from
   * the cache. With a null or empty id list, only the cache entry is removed. Failures are logged
   * at INFO and never thrown.
   */
  public void deleteParserNotifications(String entity, Long entityId, List<Long> parseIds) {
    try {
      if (parseIds != null && !parseIds.isEmpty()) {
        Criteria deleteCriteria = new Criteria(Column.getColumn("ZIA_PARSERPREDICTION","PARSEID"), parseIds.toArray(), QueryConstants.IN);
        DataAccessUtil.getInstance().delete(deleteCriteria);
      }
      
      LRUMap<Long, HashMap<String, Object>> moduleCachedMap = getModuleParserNotificationsMap(entity);
      if (moduleCachedMap != null) {
       moduleCachedMap.remove(entityId);
      }
    } catch (Exception ex) {
        LOGGER.log(Level.INFO, "Exception while deleting the parser notifications", ex);
    }
  }
  
  /**
   * Purges predictions whose action date is at or before cutOffTime for every supported module,
   * comparing against the epoch-millisecond values that persistInDB stores, then prunes that
   * module's cache in the current portal. Each module has its own try block, so a failure in one
   * is logged and the remaining modules still run.
   */
  public void deleteParserNotifications(Long cutOffTime) {
   List<String> modules = ZiaParser.getInstance().getSupportedModules();
    for(String module :modules) {
      try {
        Map<String,String> mapperTableMap = getMapperTableDetailsForModule(module);
        String mapperTable = mapperTableMap.get(MAPPERTABLE);
        String mapperColumn = mapperTableMap.get(MAPPERCOLUMN);
        DeleteQuery dq = new DeleteQueryImpl("ZIA_PARSERPREDICTION");
        dq.addJoin(new Join("ZIA_PARSERPREDICTION",mapperTable,new String[]{"PARSEID"},new String[]{"PARSEID"},Join.LEFT_JOIN));
        Criteria dateCriteria = new Criteria(Column.getColumn("ZIA_PARSERPREDICTION","ACTIONDATE"),cutOffTime, QueryConstants.LESS_EQUAL);
        dq.setCriteria(dateCriteria);
        com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().delete(dq);
        
        // Cached entity ids that no longer have mapper rows are removed; for example, cached ids
        // {10, 11, 12} with mapper rows left for 10 and 12 remove only 11. The keys are copied
        // into a set first, so the removal loop walks the copy rather than the map being changed.
        LRUMap<Long, HashMap<String, Object>> moduleMap = getModuleParserNotificationsMap(module);
        if(moduleMap != null && !moduleMap.isEmpty()) {
          Set<Long> moduleIdsList = new HashSet<>(moduleMap.keySet());
          Long[] moduleIds = moduleIdsList.toArray(new Long[0]);
          DataObject moduleDataObject = DataAccessUtil.getInstance().get(mapperTable, new Criteria(Column.getColumn(mapperTable,mapperColumn),moduleIds,QueryConstants.IN));
          if(!moduleDataObject.isEmpty()){
            Iterator<Row> moduleRows=moduleDataObject.getRows(mapperTable);
            while(moduleRows.hasNext()) {
              Row moduleRow = moduleRows.next();
              Long dbId = moduleRow.getLong(mapperColumn);
              moduleIdsList.remove(dbId);
            }
          }
          for(Long moduleId : moduleIdsList){
            moduleMap.remove(moduleId);
          }
          // The pruned map is written back under the module's key for the current portal.
          CacheUtil.addToCache(getCacheKey(module), moduleMap, new ArrayList());
        }
      }
      catch (Exception ex) {
        LOGGER.log(Level.SEVERE, "Failure in deleting older notifications", ex);
      }
    }
  }
  
  /**
   * Maps an entity name to the table that links predictions to its ids and to that table's id
   * column. Only "Request" is mapped, in any letter case; every other entity, including null,
   * yields null. For that reason the methods that use the result directly work only for requests.
   */
  public Map<String,String> getMapperTableDetailsForModule(String entity) {
    String mapperTable = null;
    String mapperColumn = null;
    if("Request".equalsIgnoreCase(entity)){
      mapperTable = "ZIA_PARSER_WORKORDER";
      mapperColumn = "WORKORDERID";
    }
    if(mapperTable != null) {
      HashMap<String,String> tableMap = new HashMap<>();
      tableMap.put(MAPPERTABLE,mapperTable);
      tableMap.put(MAPPERCOLUMN,mapperColumn);
      return tableMap;
    }
    return null;
  }
  /**
   * Returns the portal's LRU map for the entity, or null when nothing is cached under the key.
   */
  private LRUMap<Long, HashMap<String, Object>> getModuleParserNotificationsMap(String entity) {
    LRUMap<Long, HashMap<String, Object>> moduleMap = (LRUMap<Long, HashMap<String, Object>>) CacheUtil.getFromCache(getCacheKey(entity));
    return moduleMap;
  }
  
  /**
   * Returns the inner map for one entity id. It returns null when the portal has no map for the
   * entity or when the id is absent from it.
   */
  private HashMap<String, Object> getModuleMapForId(String entity, Long entityid) {
    LRUMap<Long, HashMap<String, Object>> moduleMap =  (LRUMap<Long, HashMap<String, Object>>) CacheUtil.getFromCache(getCacheKey(entity));
    if (moduleMap != null && moduleMap.containsKey(entityid)) {
      return moduleMap.get(entityid); 
    } else {
      return null;
    }
  }

  /**
   * These criteria fragments are combined with and() in the queries below: plain property rows
   * have ISACTION false, and action rows have it true.
   */
  private static Criteria getPropertyCriteria() {
    return new Criteria(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES", "ISACTION"), false,
        QueryConstants.EQUAL);
  }

  private static Criteria getActionsCriteria() {
    return new Criteria(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES", "ISACTION"), true,
            QueryConstants.EQUAL);
  }

  /**
   * A row stays pending only while it is not overwritten by a newer prediction of the same
   * property; this filter, together with getUnverifiedCriteria, is applied by every count and list
   * query here.
   */
  public static Criteria getOverWrittenCriteria() {
    return new Criteria(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES", "ISOVERWRITTEN"), false,
        QueryConstants.EQUAL);
  }

  /**
   * Restricts action rows to a single action id, which is used when listing one action group.
   */
  private static Criteria getActionCriteria(Long actionId) {
    return new Criteria(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES", "ACTIONID"), actionId,
        QueryConstants.EQUAL);
  }

  /**
   * Rows that have never been verified have a null VERIFIEDON; verification fills that column,
   * which takes them out of every pending count and list.
   */
  public static Criteria getUnverifiedCriteria() {
    return new Criteria(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES", "VERIFIEDON"), null,
        QueryConstants.EQUAL);
  }

  /**
   * Records one parser run for an entity. Failure details are folded into the predicted JSON,
   * older same-named property predictions are marked overwritten, and a prediction row, a request
   * mapper row and one properties row per property or action value are added in one data object.
   * When the entity is already cached, the new ids and mail details are merged into the cache, and
   * a notification is then sent. Errors after the failure details are folded in are logged at INFO
   * and not thrown.
   */
  public void persistInDB(ParserBean bean) {
    Long entityId = bean.entityId;
    JSONObject predictedJson = bean.predictedJson;
    // Failed properties are added under failure_properties as an object keyed by property name.
    if(!bean.propsFailureMap.isEmpty()){
      JSONObject failurePropsJson = new JSONObject();
      bean.propsFailureMap.forEach((propname,propJson) -> {
            failurePropsJson.put(propname,propJson);
      });
      predictedJson.put("failure_properties",failurePropsJson);
    }
    // Each failed action value becomes a one-key object under failure_operations; for example,
    // {"assign": [a, b]} becomes [{"assign": a}, {"assign": b}].
    if(!bean.actionsFailureMap.isEmpty()){
      JSONArray failureActionsArray = new JSONArray();
      bean.actionsFailureMap.forEach((action,values) -> {
        JSONArray unappliedActionArray = values;
        for(Object failedValue : unappliedActionArray) {
          failureActionsArray.put(new JSONObject().put(action,failedValue));
        }
      });
      predictedJson.put("failure_operations",failureActionsArray);
    }
    // Nothing is written when there is no entity id or no predicted property or action, although
    // the failure keys have already been put on bean.predictedJson.
    if(entityId != null && (!bean.propsMap.isEmpty() || !bean.actionsMap.isEmpty())) {
      Set<Long> propertiesList = new HashSet<>();
      Map<Long,Set<Long>> actionsMap = new HashMap<>();
      Map<Long, Long> propVsParseMap = new HashMap<>();
      Map<Long,JSONObject> parseDetails = new HashMap<>();
      try {
        // Runs before the insert so that the new rows, which carry the same property names, are
        // not themselves matched and marked overwritten.
        updateIsOverwritten(bean);

        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();

        Row parserRow = new Row("ZIA_PARSERPREDICTION");
        // The mail content is stored after getTrimmedString cuts it at a limit of 10000.
        parserRow.set("CONTENT", StringUtil.getInstance().getTrimmedString(bean.plainTextContent, 10000));
        parserRow.set("PREDICTEDJSON", predictedJson);
        parserRow.set("USERID", ServiceDeskUtil.getInstance().getUserId());
        parserRow.set("ACTIONDATE", System.currentTimeMillis());
        parserRow.set("MODEID", ZiaMode.ZIA_MODE_MAP.get(bean.ziaMode));

        // The mapper row is always a work-order row, whatever bean.entity holds. It takes the
        // prediction row's PARSEID value so both rows refer to the same prediction when they are
        // added together.
        Row parserWorkOrderRow = new Row("ZIA_PARSER_WORKORDER");
        parserWorkOrderRow.set("PARSEID", parserRow.get("PARSEID"));
        parserWorkOrderRow.set("WORKORDERID", entityId);

        dataObject.addRow(parserRow);
        dataObject.addRow(parserWorkOrderRow);

        // A checked DataAccessException cannot leave a forEach lambda, so it is wrapped in a
        // RuntimeException. The outer catch then logs it, and the data object is never added.
        bean.propsMap.forEach((name, value) -> {
          Row parserRowProps = new Row("ZIA_PARSERPREDICTION_PROPERTIES");
          parserRowProps.set("PARSEID", parserRow.get("PARSEID"));
          parserRowProps.set("PROPNAME", name);
          parserRowProps.set("PROPVALUE", value);
          try {
            dataObject.addRow(parserRowProps);
          } catch (DataAccessException e) {
            throw new RuntimeException(e);
          }

        });

        Map<String, Map<String, Object>> supportedActions = ZiaParser.getInstance(bean.entity).supportedActions();
        // One properties row is added per value of each action, flagged as an action and given
        // that action's ACTION_ID from supportedActions.
        bean.actionsMap.forEach((name, valueArray) -> {
          for (Object value : valueArray) {
            Row parserRowProps = new Row("ZIA_PARSERPREDICTION_PROPERTIES");
            parserRowProps.set("PARSEID", parserRow.get("PARSEID"));
            parserRowProps.set("PROPNAME", name);
            parserRowProps.set("PROPVALUE", value);
            parserRowProps.set("ISACTION", true);
            parserRowProps.set("ACTIONID", supportedActions.get(name).get("ACTION_ID"));
            try {
              dataObject.addRow(parserRowProps);
            } catch (DataAccessException e) {
              throw new RuntimeException(e);
            }
          }
        });

        // The cache is updated and the notification sent only when properties rows were added.
        DataAccessUtil.getInstance().add(dataObject);
        if (dataObject.containsTable("ZIA_PARSERPREDICTION_PROPERTIES")) {
          // An entity that is not cached is left alone here; the next count call loads its counts
          // from the database, new rows included.
          if (getModuleMapForId(bean.entity, entityId) != null) {
            Iterator<Row> parseRows = dataObject.getRows("ZIA_PARSERPREDICTION");
            while (parseRows.hasNext()) {
              Row parseRow = parseRows.next();
              Long parseId = parseRow.getLong("PARSEID");

              // Mail details are built from the in-memory row, which still holds the USERID,
              // CONTENT, PREDICTEDJSON and ACTIONDATE values set above.
              if (!parseDetails.containsKey(parseId)) {
                parseDetails.put(parseId, getMailDetailsFromDB(bean.entity, parseRow));
              }

              Iterator<Row> propertiesRows = dataObject.getDataObject("ZIA_PARSERPREDICTION_PROPERTIES",
                      new Criteria(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES", "PARSEID"), parseId,
                              QueryConstants.EQUAL)).getRows("ZIA_PARSERPREDICTION_PROPERTIES");

              while (propertiesRows.hasNext()) {
                Row propertyRow = propertiesRows.next();
                Long id = propertyRow.getLong("ID");
                Long actionId = propertyRow.getLong("ACTIONID");
                boolean isAction = propertyRow.getBoolean("ISACTION");
                propVsParseMap.put(id, parseId);
                if (!isAction) {
                  propertiesList.add(id);
                } else {
                  actionsMap.compute(actionId, (key, value) -> {
                    if (value == null) {
                      value = new HashSet<>();
                    }
                    value.add(id);
                    return value;
                  });
                }
              }
              // notificationJSON is null here, so the cached first page is cleared and rebuilt
              // with the new predictions on the next default listing.
              appendToModuleCache(bean.entity, bean.entityId, propertiesList, actionsMap, propVsParseMap, parseDetails, null);
            }
          }
          // Logged-in technicians are told that a parser action ran on this entity, and the module
          // is always reported as Request.
          JSONObject messageJson = new JSONObject();
          messageJson.put("entityid",entityId);
          messageJson.put("module","Request");
          messageJson.put("action","parser");
          AIUtil.sendNotificationToLoggedInTech(messageJson,"zia_action_performed");
        }
      }catch (Exception ex) {
        LOGGER.log(Level.INFO, "Exception while persisting the parser properties in DB", ex);
      }
    }
  }
  
  /**
   * Marks the entity's pending plain property predictions whose names appear in bean.propsMap as
   * overwritten, so only the newest prediction per property stays pending. For a cached entity it
   * loads the rows, updates them one by one and removes each from the cache; otherwise a single
   * update query does the work. Action rows are never marked. Failures are logged at INFO.
   */
  private void updateIsOverwritten(ParserBean bean) {
    try {
      if (!bean.propsMap.isEmpty()) {
        String entity = bean.entity;
        Long entityid = bean.entityId;
        HashMap<String, Object> moduleInnerMap = getModuleMapForId(entity, entityid);
        if (moduleInnerMap != null && !moduleInnerMap.isEmpty()) {
          // select and update row by row so the cached details can be cleared as well
          SelectQuery parserQuery = getBaseParserPropertiesSQL(entity);
          Criteria entityCriteria = getEntityIdCriteria(entity, entityid);
          entityCriteria = entityCriteria.and(getPropertyCriteria()).and(getOverWrittenCriteria());
          // The PROPNAME IN match limits the change to the properties just predicted; for example,
          // new values for priority and status mark only the old pending priority and status rows.
          Criteria propsCriteria = new Criteria(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES", "PROPNAME"), bean.propsMap.keySet().toArray(), QueryConstants.IN);
          entityCriteria = entityCriteria.and(propsCriteria);
          parserQuery.setCriteria(entityCriteria);
          DataObject dataObject = DataAccessUtil.getInstance().get(parserQuery);
          
          if (dataObject.containsTable("ZIA_PARSERPREDICTION_PROPERTIES")) {
            Iterator<Row> iterator= dataObject.getRows("ZIA_PARSERPREDICTION_PROPERTIES");
            while(iterator.hasNext()) {
              Row propertyRow = iterator.next();
              Long parseId = propertyRow.getLong("PARSEID");
              Long propId = propertyRow.getLong("ID");

              // drop the overwritten property from the cached notification details
              removeVerifiedDetails(moduleInnerMap, parseId, propId, null);
              
              propertyRow.set("ISOVERWRITTEN", true);
              dataObject.updateRow(propertyRow);
            }
            DataAccessUtil.getInstance().update(dataObject);
          }
        }
        else {
          //just update in DB without caching
          UpdateQuery uq = new UpdateQueryImpl("ZIA_PARSERPREDICTION_PROPERTIES");
          // The update joins through the prediction table to the mapper table so that the entity
          // id criteria can be applied.
          Map<String, String> moduleMapper = getMapperTableDetailsForModule(entity);
          uq.addJoin(new Join("ZIA_PARSERPREDICTION_PROPERTIES", "ZIA_PARSERPREDICTION", new String[] {"PARSEID"}, new String[] {"PARSEID"}, Join.INNER_JOIN));
          uq.addJoin(new Join("ZIA_PARSERPREDICTION", moduleMapper.get(MAPPERTABLE), new String[] {"PARSEID"}, new String[] {"PARSEID"}, Join.INNER_JOIN));
          Criteria entityCriteria = new Criteria(Column.getColumn(moduleMapper.get(MAPPERTABLE), moduleMapper.get(MAPPERCOLUMN)), entityid, QueryConstants.EQUAL);
          entityCriteria = entityCriteria.and(getPropertyCriteria()).and(getOverWrittenCriteria());
          entityCriteria = entityCriteria.and(new Criteria(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES", "PROPNAME"), bean.propsMap.keySet().toArray(), QueryConstants.IN));
          uq.setCriteria(entityCriteria);
          uq.setUpdateColumn("ISOVERWRITTEN", true);
          DataAccessUtil.getInstance().update(uq);
        }
      }  
    } catch (Exception ex ) {
       LOGGER.log(Level.INFO, "Exception while updating the parser properties as overWritten in DB", ex);
    }
  }
  
  /**
   * Removes one id from the cache: from the link map, and from the property set when actionId is
   * null or from that action's set otherwise. The prediction's mail details are dropped once no
   * remaining id links to it. For example, prediction 7 with ids 11 and 12 keeps its details after
   * 11 is removed and loses them after 12. The cached first page is always dropped so that it is
   * rebuilt without the id.
   */
  private void removeVerifiedDetails(Map<String, Object> moduleInnerMap, Long parseId, Long propId, Long actionId) {
    Map<Long, Long> propVsParseMap = (Map<Long, Long>) moduleInnerMap.get(PROPID_VS_PARSEIDS);
    Map<Long, JSONObject> parseDetailsMap = (Map<Long, JSONObject>) moduleInnerMap.get(PARSEID_VS_DETAILS);
    propVsParseMap.remove(propId);
    if (actionId == null) {
      Set<Long> propertiesList =  (Set<Long>) moduleInnerMap.get(PROPIDS_FOR_PROPERTIES);
      propertiesList.remove(propId);
    } else {
      Map<Long, Set<Long>> actionMap = (Map<Long, Set<Long>>) moduleInnerMap.get(PROPIDS_FOR_ACTIONS);
      Set<Long> actionsList = actionMap.get(actionId);
      actionsList.remove(propId);
    }
    // values().contains scans every cached link, so its cost grows with the number of cached ids
    // for the entity.
    if(!propVsParseMap.values().contains(parseId)) {
      parseDetailsMap.remove(parseId);
    }
    moduleInnerMap.remove(PARSER_NOTIFICATION);
  }
  
  /**
   * Builds the shared select over predictions, inner-joined to the entity's mapper table and to
   * the properties table, with only id and link columns. Callers add criteria, extra columns,
   * sorts and ranges. The entity must have a mapper table.
   */
  public SelectQuery getBaseParserPropertiesSQL(String entity) {
    SelectQuery parserQuery = new SelectQueryImpl(Table.getTable("ZIA_PARSERPREDICTION"));
    parserQuery.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION", "PARSEID"));
    parserQuery.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES", "ID"));
    parserQuery.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES", "PARSEID"));
    Map<String, String> moduleMapperTable = getMapperTableDetailsForModule(entity);
    parserQuery.addSelectColumn(Column.getColumn(moduleMapperTable.get(MAPPERTABLE), "ID"));
    parserQuery.addSelectColumn(Column.getColumn(moduleMapperTable.get(MAPPERTABLE), "PARSEID"));
    parserQuery.addJoin(new Join("ZIA_PARSERPREDICTION", moduleMapperTable.get(MAPPERTABLE), new String[] {"PARSEID"}, new String[] {"PARSEID"}, Join.INNER_JOIN));
    parserQuery.addJoin(new Join("ZIA_PARSERPREDICTION","ZIA_PARSERPREDICTION_PROPERTIES",
        new String[]{"PARSEID"}, new String[]{"PARSEID"}, Join.INNER_JOIN));
    return parserQuery;
  }
  
  /**
   * Builds equality criteria on the mapper table's entity column; for a request, this matches the
   * work-order id column against entityId.
   */
  public Criteria getEntityIdCriteria(String entity, Long entityId) {
    Map<String, String> moduleMapperTable = getMapperTableDetailsForModule(entity);
    return new Criteria(Column.getColumn(moduleMapperTable.get(MAPPERTABLE), moduleMapperTable.get(MAPPERCOLUMN)),
        entityId, QueryConstants.EQUAL);
  }
  
  /**
   * Marks the given pending predictions as verified by the current user, setting ISVALID false
   * when verifiedAs is "invalid", and removes them from the cache. Refusals come back as JSON with
   * msg and statusmsg rather than as exceptions. All ids must belong to one entity that the user
   * may view under request scoping. It returns null when none of the ids is pending, and an empty
   * object when no row was queued.
   */
  public JSONObject addParserVerification(String entity, Long[] parserPropertiesIds, String verifiedAs) throws Exception {
    JSONObject returnJSON = null;
    Long userId = HdServiceDeskUtil.getInstance().getUserId();
    SDResourceBundle bnd = new SDResourceBundle(userId);
    if(!ServiceDeskUtil.getInstance().isModuleEnabled("Requests")){
      return new JSONObject().put("msg",bnd.getString("sdp.api.operation.error")).put("statusmsg","Module of the notification which is trying to verify is not enabled");
    }

    if (!HdServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")
            || !ServiceDeskUtil.getInstance().isUserContainsRole("ZiaVerifier", userId)
            || !isParserActionEnabled(entity)) {
      return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission"))
              .put("statusmsg", "unauthorized");
    }

    SelectQuery parserQuery = getBaseParserPropertiesSQL(entity);
    Map<String, String> moduleMapper = getMapperTableDetailsForModule(entity);
    String tableName = moduleMapper.get(MAPPERTABLE);
    String columnName = moduleMapper.get(MAPPERCOLUMN);
    parserQuery.addSelectColumn(Column.getColumn(tableName, columnName));
    parserQuery.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES", "ACTIONID"));
    parserQuery.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES", "ISACTION"));
    parserQuery.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES", "PROPNAME"));

    // Only ids that are still unverified and not overwritten are loaded, so verifying an id a
    // second time has no effect.
    Criteria propertiesCriteria = new Criteria(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES", "ID"),
            parserPropertiesIds, QueryConstants.IN);
    Criteria parserUnverifiedCriteria = propertiesCriteria.and(getUnverifiedCriteria())
            .and(getOverWrittenCriteria());
    parserQuery.setCriteria(parserUnverifiedCriteria);
    DataObject ziaDO = DataAccessUtil.getInstance().get(parserQuery);
    Set<Long> entityIds = new HashSet<>();

    // Entity ids come from the joined mapper rows. A batch spanning two entities is rejected, so
    // that a single scoping check below covers every row.
    if (ziaDO.containsTable(tableName)) {
      Iterator<Row> rows = ziaDO.getRows(tableName);
      while (rows.hasNext()) {
        entityIds.add(rows.next().getLong(columnName));
      }
      if (entityIds.size() > 1) {
        return new JSONObject().put("msg", "Parser verification for more than one entity is not allowed")
                .put("statusmsg", "unauthorized");
      }
      if (entityIds.isEmpty()) {
        return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission"))
                .put("statusmsg", "unauthorized");
      }
      Long entityId = entityIds.iterator().next();
      // For requests, the user must be able to see the work order under request scoping; any other
      // entity is refused.
      if ("request".equalsIgnoreCase(entity)) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entityId, QueryConstants.EQUAL));
        WorkOrderUtil.getInstance().applyRequestScoping(query, userId);
        DataObject dataObject = ResourcesUtil.getInstance().get(query);

        if (dataObject.isEmpty()) {
          return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission")).put("statusmsg",
                  "unauthorized");
        }
      } else {
        return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission")).put("statusmsg",
                  "unauthorized");
      }
      HashSet<String> actions = new HashSet<>();
      StringBuilder props = new StringBuilder();
      Iterator<Row> propertiesIterator = ziaDO.getRows("ZIA_PARSERPREDICTION_PROPERTIES");
      HashMap<String,Object> moduleInnerMap = getModuleMapForId(entity,entityId);
      // Each loaded row is stamped with VERIFIEDBY and VERIFIEDON and queued with updateRow. When
      // the entity is cached, its id is then removed from the cache. Plain property rows carry no
      // ACTIONID, so they are removed from the property set.
      while (propertiesIterator.hasNext()) {
        Row parserPropertiesRow=propertiesIterator.next();
        Long parseId = parserPropertiesRow.getLong("PARSEID");
        Long propId=parserPropertiesRow.getLong("ID");
        if(parserPropertiesRow.getBoolean("ISACTION")) {
          actions.add(parserPropertiesRow.getString("PROPNAME"));
        }
        else {
          // Names are collected with a leading comma that substring(1) strips later; for example,
          // ",priority,group" becomes "priority,group". Action names go into a set, so each one is
          // listed once and in no fixed order.
          props.append(",").append(parserPropertiesRow.getString("PROPNAME"));
        }
        parserPropertiesRow.set("VERIFIEDBY",userId);
        parserPropertiesRow.set("VERIFIEDON",System.currentTimeMillis());
        if(verifiedAs.equals("invalid")){
          parserPropertiesRow.set("ISVALID",false);
        }
        ziaDO.updateRow(parserPropertiesRow);
        
        if(moduleInnerMap != null && !moduleInnerMap.isEmpty()) {
          removeVerifiedDetails(moduleInnerMap, parseId, propId, parserPropertiesRow.getLong("ACTIONID"));
        }
      }
      returnJSON = new JSONObject();
      
      // The update is written and the success reply, naming the entity and the verified names, is
      // built only when rows were queued.
      if (!ziaDO.getOperations().isEmpty()) {
        DataAccessUtil.getInstance().update(ziaDO);
        String msg = bnd.getString("zianotification.thumpsup.message");
        String statusMsg = "success";
        
        returnJSON.put("props", props.length() > 0 ? props.substring(1) : "");
        returnJSON.put("actions", !actions.isEmpty() ? String.join(",",actions): "");
        returnJSON.put("msg", msg);
        returnJSON.put("statusmsg", statusMsg);
        returnJSON.put("entityid", entityId);
        returnJSON.put("module", "Request");
      }
    }
    return returnJSON;
  }

  /**
   * Serves the notifications list API for one entity. It reads entity, entityid, type and actionid
   * from the input, validates them, authorizes the caller, loads counts (filling the cache) and
   * returns one page with per-type has-more flags. Type "properties" or "actions" pages through
   * one kind; any other or missing type returns both kinds from row 1. A missing list_info, a
   * missing entity id or an unsupported entity raises SDPAPIException 4001.
   */
  public JSONObject getParserNotifications(APIRequest apiRequest) throws Exception {
    ListInfo listInfo = apiRequest.inputData.listInfoObj;
    JSONObject input_data = apiRequest.inputData.getInputJSON();
    JSONObject parser_notification = input_data.optJSONObject("parser_notification");
    JSONArray arr = new JSONArray();
    JSONObject returnJSON = new JSONObject();
    if (listInfo != null) {
      JSONObject listinfo = listInfo.getListInfo();
      String entity = null;
      String type = null;
      Long entityId = null;
      Long actionId = null;
      // actionid is read only for type "actions". A non-numeric entityid or actionid makes
      // Long.valueOf throw NumberFormatException.
      if (parser_notification != null && !parser_notification.isEmpty()) {
        entity = parser_notification.optString("entity");
        // A missing or empty "entityid" leaves entityId null, which the check below rejects.
        String value = parser_notification.optString("entityid");
        entityId = value.isEmpty() ? null : Long.valueOf(value);
        value = parser_notification.optString("type");
        type = value.isEmpty() ? null :value;
        if("actions".equals(type)) {
          value = parser_notification.optString("actionid");
          actionId = value.isEmpty() ? null :Long.valueOf(value);
        }
      }
      if(entityId == null) {
        throw new SDPAPIException("Entity id isn't passed", 4001);
      }
      // List.contains compares entity against the supported modules by exact string equality.
      if(!ZiaParser.getInstance().getSupportedModules().contains(entity)) {
          throw new SDPAPIException("Passed entity isn't supported", 4001);
      }

      int startIndex = listInfo.getStartIndex();
      int rowCount = listInfo.getRowCount();

      // Authorization uses the API request's user id and throws on failure; the count call that
      // follows would only report zeros.
      authorize(entity,entityId,apiRequest.userId);
      Map<String, Integer> countMap = getZiaParserNotificationsCountMap(entity, entityId, apiRequest.userId);
      int propertiesCount = countMap.get("properties");
      int actionsCount = countMap.get("actions");
      JSONObject propsJSON = new JSONObject();
      JSONObject countJson = new JSONObject();

      JSONObject hasMoreJson = new JSONObject().put("properties", 0).put("actions", 0);
      countJson.put("properties", propertiesCount);
      countJson.put("actions", actionsCount);

      propsJSON.put("count", countJson);
      propsJSON.put("hasmore", hasMoreJson);

      int entityNotificationCount = propertiesCount + actionsCount;
      int totalPrediction = 0;
      if(entityNotificationCount >0) {
        // Counts above zero are read from the cache, so the inner map exists at this point.
        HashMap<String, Object> moduleInnerMap = getModuleMapForId(entity, entityId);
        Map<Long,Set<Long>> actionsList = (Map<Long, Set<Long>>) moduleInnerMap.get(PROPIDS_FOR_ACTIONS);
        // totalPrediction is the size of the selected kind; for example, type actions with
        // actionid 3 and cached {3: {21, 22}, 4: {23}} gives 2. With no type, both kinds are
        // listed and startIndex is forced to 1.
        if("properties".equals(type)) {
          totalPrediction = propertiesCount;
        }
        else if("actions".equals(type)) {
          if(actionId ==null) {
            totalPrediction = actionsCount;
          }
          else {
            totalPrediction = actionsList.get(actionId) ==null? 0 : actionsList.get(actionId).size();
          }
        }
        else {
          totalPrediction = entityNotificationCount;
          startIndex = 1;
        }
      }
      boolean hasMoreRows = false;
      int numberOfObjects = 0;

      if(totalPrediction > 0) {
        if ("properties".equals(type)) {
          JSONArray propertiesArray = getParserProperties(entity, entityId, startIndex, rowCount);
          propsJSON.put("properties", propertiesArray);
          numberOfObjects = propertiesArray.length();
          // count is the position of the last returned row; for example, startIndex 11 with 10
          // rows returned and 25 pending gives 20 < 25, so more rows remain.
          int count = startIndex + numberOfObjects - 1;
          hasMoreRows = count < totalPrediction;
          hasMoreJson.put("properties", hasMoreRows);
        }
        else if("actions".equals(type)) {
          JSONArray actionsArray = getParserActions(entity, entityId, startIndex, rowCount, actionId);
          propsJSON.put("actions", actionsArray);
          int count = 0;
          // Action results are grouped, so the rows returned are summed from each group's count
          // before the same last-position check.
          for (Object actionObject : actionsArray) {
            JSONObject singleActionJson = (JSONObject) actionObject;
            count = count + singleActionJson.getInt("count");
          }
          numberOfObjects = numberOfObjects + count;
          count = startIndex + count - 1;
          hasMoreRows = count < totalPrediction;
          hasMoreJson.put("actions", hasMoreRows);
        }
        else {
          // Because startIndex is already 1 in this branch, a row count of 10 alone selects the
          // cached first page. Any other page size is always queried and never cached.
          boolean defaultList = startIndex == 1 && rowCount == 10;
          JSONArray propertiesArray;
          JSONArray actionsArray;
          if (defaultList) {
            Map<String, Object> moduleMap = getModuleMapForId(entity, entityId);
            if (moduleMap != null && moduleMap.containsKey(PARSER_NOTIFICATION)
                && moduleMap.get(PARSER_NOTIFICATION) != null) {
              JSONObject notificationJSON = (JSONObject) moduleMap.get(PARSER_NOTIFICATION);
              propertiesArray = notificationJSON.optJSONArray("properties");
              actionsArray = notificationJSON.optJSONArray("actions");
            } else {
              propertiesArray = getParserProperties(entity, entityId, startIndex, rowCount);
              actionsArray = getParserActions(entity, entityId, startIndex, rowCount, null);
              JSONObject notificationJSON = new JSONObject();
              notificationJSON.put("properties", propertiesArray);
              notificationJSON.put("actions", actionsArray);
              // Storing the freshly built page through appendToModuleCache with null id inputs
              // leaves the cached ids untouched.
              appendToModuleCache(entity, entityId, null, null, null, null, notificationJSON);
            }
          } else {
            propertiesArray = getParserProperties(entity, entityId, startIndex, rowCount);
            actionsArray = getParserActions(entity, entityId, startIndex, rowCount, null);
          }
          propsJSON.put("properties", propertiesArray);
          numberOfObjects = propertiesArray.length();
          int count = startIndex + numberOfObjects - 1;
          hasMoreRows = count < propertiesCount;
          hasMoreJson.put("properties", hasMoreRows);

          propsJSON.put("actions", actionsArray);
          count = 0;
          for (Object actionObject : actionsArray) {
            JSONObject singleActionJson = (JSONObject) actionObject;
            count = count + singleActionJson.getInt("count");
          }
          numberOfObjects = count + numberOfObjects;
          count = startIndex + count - 1;
          // The overall flag is true when either kind has more rows, while each per-type flag
          // reflects only its own count.
          hasMoreRows = hasMoreRows || count < actionsCount;
          hasMoreJson.put("actions", count < actionsCount);
        }
      }
      arr.put(propsJSON);
      returnJSON.put("zia_notifications", arr);
      returnJSON.put("start_index", startIndex);
      // total_count is the combined pending count, whatever type was asked for, and is sent only
      // when list_info requests it.
      if (listinfo.has("get_total_count")) {
        returnJSON.put("total_count", entityNotificationCount);
      }
      returnJSON.put("has_more_rows", hasMoreRows);
      returnJSON.put("no_of_objects", numberOfObjects);
      LOGGER.log(Level.FINE,"return json in parser notifications::{0}", returnJSON);
    }
    else {
      throw new SDPAPIException("list_info isn't passed", 4001);
    }
    return returnJSON;
  }

  /**
   * Returns one page of pending plain property predictions for the entity as {id, name, value}
   * objects, ordered newest prediction first and then by ascending id. It also records each
   * returned id, its prediction link and that prediction's mail details in the cache. The cache
   * entry for the entity must already exist. Any failure is logged, and the rows built so far are
   * returned.
   */
  private JSONArray getParserProperties(String entity,Long entityId, int startIndex, int rowCount) {
    JSONArray propertiesArray = new JSONArray();
    try {
      ZiaParser moduleParser = ZiaParser.getInstance(entity);
      HashMap<String, Object> moduleInnerMap = getModuleMapForId(entity, entityId);
      Map<Long, Long> propVsParseIds = (HashMap<Long, Long>) moduleInnerMap.get(PROPID_VS_PARSEIDS);
      Set<Long> propertiesList = (Set<Long>) moduleInnerMap.get(PROPIDS_FOR_PROPERTIES);
      Map<Long, JSONObject> parseDetails = (Map<Long, JSONObject>) moduleInnerMap.get(PARSEID_VS_DETAILS);
      SelectQuery notificationQuery = getSelectQueryForParserNotification(entity, entityId, true);

      Criteria existingCriteria = notificationQuery.getCriteria();
      existingCriteria = existingCriteria.and(getPropertyCriteria());
      notificationQuery.setCriteria(existingCriteria);
      SortColumn actionDateSortColumn = new SortColumn(Column.getColumn("ZIA_PARSERPREDICTION", "ACTIONDATE"),
              false);
      notificationQuery.addSortColumn(actionDateSortColumn);
      SortColumn idSortColumn = new SortColumn(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES", "ID"), true);

      // A positive startIndex pages with Range(startIndex, rowCount) and uses the id as a
      // tie-break sort; zero or less returns every matching row.
      if (startIndex > 0) {
        Range notificationRange = new Range(startIndex, rowCount);
        DataAccessUtil.setRangeWithSort(notificationQuery, notificationRange, new SortColumn[]{idSortColumn});
      } else {
        notificationQuery.addSortColumn(idSortColumn);
      }
      LOGGER.log(Level.FINE, "sql::{0}", RelationalAPI.getInstance().getSelectSQL(notificationQuery));
      DataObject ziaParserNotificationDO = DataAccessUtil.getInstance().get(notificationQuery);
      if (ziaParserNotificationDO.containsTable("ZIA_PARSERPREDICTION_PROPERTIES")) {
        HashMap<String, String> supportedFields = ZiaParser.getInstance(entity).supportedFields(true);
        Iterator<Row> itr = ziaParserNotificationDO.getRows("ZIA_PARSERPREDICTION_PROPERTIES");
        while (itr.hasNext()) {
          Row propertyRow = itr.next();
          String propName = propertyRow.getString("PROPNAME");
          String propValue = propertyRow.getString("PROPVALUE");
          Long id = propertyRow.getLong("ID");
          Long parseId = propertyRow.getLong("PARSEID");

          JSONObject property = new JSONObject();
          property.put("id", id);
          try {
            // PROPVALUE holds JSON; a value that does not parse is shown raw through the
            // JSONException catch below.
            JSONObject dbJson = new JSONObject(propValue);
            Map<String, Object> fieldDetailsMap = moduleParser.getFieldDetails(propName);
            CustomModuleConstants.CustomFieldType fieldType = (CustomModuleConstants.CustomFieldType) fieldDetailsMap.get("fieldType");
            // Custom (UDF) fields show the display name stored with the prediction, while built-in
            // fields use the localized label from supportedFields.
            if ((boolean)fieldDetailsMap.getOrDefault("isUDF", false)) {
              property.put("name", dbJson.optString("udf_display_name"));
            } else {
              property.put("name", SDResourceBundle.getI18nMsg(supportedFields.get(propName)));
            }
            Object value = dbJson.opt("value");
            // Multi-valued predictions are joined with ", "; for example, ["a", "b"] becomes "a,
            // b".
            if (value instanceof JSONArray) {
              List<String> list = new ArrayList<>();
              for (Object item : ((JSONArray) value).toList()) {
                list.add((String) item);
              }
              property.put("value", String.join(", ", list));
            } else {
              String val = dbJson.optString("value");

              // Date and date-time values are stored as epoch-millisecond strings and formatted
              // with the current user's date format; if parsing or formatting fails, the raw
              // string is kept.
              if (fieldType == CustomModuleConstants.CustomFieldType.DATE
                  || fieldType == CustomModuleConstants.CustomFieldType.DATE_TIME) {
                try {
                  SimpleDateFormat sdf = new SimpleDateFormat(
                      ResourcesUtil.getInstance().getUserDateFormat(ServiceDeskUtil.getInstance().getUserId()));
                  val = sdf.format(Long.parseLong(val));
                } catch (Exception ex) {
                  LOGGER.log(Level.SEVERE, "Exception in getting user date format", ex);
                }
              } else {
                // For user fields, the stored id is replaced by the person's full name. An id of
                // 0, which optLong returns when the id is missing, keeps the stored value.
                if (ZiaParser.USERFIELDS.contains(propName)) {
                  Long userId = dbJson.optLong("id");
                  if (userId != 0) {
                    val = ZiaParser.getInstance().getFullName(userId);
                  }
                }
              }
              property.put("value", val);
            }
          } catch (JSONException ex) {
            property.put("value", propValue);
          }
          propertiesArray.put(property);
          startIndex++;
          // Each returned row is added to the cached property set and linked to its prediction.
          // Mail details are built once per prediction from the joined prediction row.
          propertiesList.add(id);
          if (!parseDetails.containsKey(parseId)) {
            Row parserPredictionRow = ziaParserNotificationDO.getRow("ZIA_PARSERPREDICTION",
                new Criteria(Column.getColumn("ZIA_PARSERPREDICTION", "PARSEID"), parseId, QueryConstants.EQUAL));
            parseDetails.put(parseId, getMailDetailsFromDB(entity, parserPredictionRow));
          }
          propVsParseIds.putIfAbsent(id, parseId);
        }
      }
    }
    catch (Exception ex){
      LOGGER.log(Level.SEVERE, "Exception while getting the properties parser notifications", ex);
    }
    return propertiesArray;
  }

  /**
   * Returns one page of pending action predictions, grouped by action name in ORDERINGID order,
   * then newest prediction first and ascending id. Each group carries internal_name, a localized
   * name, count and an actions array of {id, value}. Paging counts individual rows, not groups, so
   * a page of 10 rows can yield fewer groups. Rows are recorded in the cache as in
   * getParserProperties, and a failure inside the row loop returns an empty array.
   */
  private JSONArray getParserActions(String entity,Long entityId, int startIndex, int rowCount, Long actionId) {
    JSONArray actionsArray = new JSONArray();
    try {

      HashMap<String, Object> moduleInnerMap = getModuleMapForId(entity, entityId);
      Map<Long, Long> propVsParseIds = (HashMap<Long, Long>) moduleInnerMap.get(PROPID_VS_PARSEIDS);
      Map<Long, Set<Long>> actionsList = (Map<Long, Set<Long>>) moduleInnerMap.get(PROPIDS_FOR_ACTIONS);
      Map<Long, JSONObject> parseDetails = (Map<Long, JSONObject>) moduleInnerMap.get(PARSEID_VS_DETAILS);
      SelectQuery notificationQuery = getSelectQueryForParserNotification(entity, entityId, false);
      Criteria existingCriteria = notificationQuery.getCriteria();
      // With no actionId, every action row is listed; otherwise only that action's rows are
      // listed.
      if (actionId == null) {
        existingCriteria = existingCriteria.and(getActionsCriteria());
      } else {
        existingCriteria = existingCriteria.and(getActionCriteria(actionId));
      }
      // The left join to the action table supplies ORDERINGID for sorting and keeps rows that have
      // no matching action.
      notificationQuery.addJoin(new Join("ZIA_PARSERPREDICTION_PROPERTIES", "ZIA_PARSER_ACTION",
              new String[]{"ACTIONID"}, new String[]{"ID"}, Join.LEFT_JOIN));
      notificationQuery.addSelectColumn(Column.getColumn("ZIA_PARSER_ACTION", "ID"));
      notificationQuery.addSelectColumn(Column.getColumn("ZIA_PARSER_ACTION", "ORDERINGID"));

      SortColumn actionBasedSortColumn = new SortColumn(Column.getColumn("ZIA_PARSER_ACTION", "ORDERINGID"),
              true);        // ascending action ordering
      notificationQuery.addSortColumn(actionBasedSortColumn);
      SortColumn actionDateSortColumn = new SortColumn(Column.getColumn("ZIA_PARSERPREDICTION", "ACTIONDATE"),
              false);
      notificationQuery.addSortColumn(actionDateSortColumn);
      SortColumn propIdSortColumn = new SortColumn(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES", "ID"), true);
      notificationQuery.setCriteria(existingCriteria);

      if (startIndex > 0) {
        Range notificationRange = new Range(startIndex, rowCount);
        DataAccessUtil.setRangeWithSort(notificationQuery, notificationRange, new SortColumn[]{propIdSortColumn});
      } else {
        notificationQuery.addSortColumn(propIdSortColumn);
      }
      LOGGER.log(Level.FINE, "sql::{0}", RelationalAPI.getInstance().getSelectSQL(notificationQuery));
      DataObject ziaParserNotificationDO = DataAccessUtil.getInstance().get(notificationQuery);
      if (ziaParserNotificationDO.containsTable("ZIA_PARSERPREDICTION_PROPERTIES")) {
        LinkedHashMap<String,List<JSONObject>> actionsMap = new LinkedHashMap<>();
        ZiaParser moduleParser = ZiaParser.getInstance(entity);
        Map<String, Map<String, Object>> supportedActions = moduleParser.supportedActions();
        Iterator<Row> itr = ziaParserNotificationDO.getRows("ZIA_PARSERPREDICTION_PROPERTIES");
        while (itr.hasNext()) {
          Row propertyRow = itr.next();
          String propName = propertyRow.getString("PROPNAME");
          String propValue = propertyRow.getString("PROPVALUE");
          Long id = propertyRow.getLong("ID");
          Long parseId = propertyRow.getLong("PARSEID");
          Long actionIdFromDB = propertyRow.getLong("ACTIONID");
          JSONObject action = new JSONObject();
          Map<String, Object> actionMap = supportedActions.get(propName);
          // Rows whose name is not a supported action are left out of the reply but are still
          // recorded in the cache below.
          if (actionMap != null && !actionMap.isEmpty()) {
            JSONObject valueJson = new JSONObject(propValue);
            action.put("id", id);
            action.put("value", moduleParser.getShortContent(propName, valueJson));

            // The LinkedHashMap keeps groups in first-seen order, which follows the ORDERINGID
            // sort.
            actionsMap.compute(propName,(key, value) -> {
              if (value == null) {
                value = new ArrayList<>();
              }
              value.add(action);
              return value;
            });
          }
          startIndex++;
          // The id goes into the cached set for its action id, which must already exist from the
          // count load.
          actionsList.get(actionIdFromDB).add(id);
          if (!parseDetails.containsKey(parseId)) {
            Row parserPredictionRow = ziaParserNotificationDO.getRow("ZIA_PARSERPREDICTION",
                    new Criteria(Column.getColumn("ZIA_PARSERPREDICTION", "PARSEID"), parseId, QueryConstants.EQUAL));
            parseDetails.put(parseId, getMailDetailsFromDB(entity, parserPredictionRow));
          }
          propVsParseIds.putIfAbsent(id, parseId);
        }
        LOGGER.log(Level.FINE, "startindex after::{0}", startIndex);
        actionsMap.forEach((key,value) ->{
          if(!value.isEmpty()) {
            JSONObject actionJson = new JSONObject();
            Map<String, Object> actionMap1 = supportedActions.get(key);
            actionJson.put("internal_name", actionMap1.get("ACTION_NAME"));
            actionJson.put("name",
                SDResourceBundle.getI18nMsg((String) actionMap1.get("ACTION_FEEDBACK_KEY")));
            actionJson.put("count", value.size());
            actionJson.put("actions",new JSONArray(value));
            actionsArray.put(actionJson);
          }
        });
      }
    }
    catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "Exception while getting the actions parser notifications", ex);
    }
    return actionsArray;
  }

  /**
   * Adds to the base query the entity id column, the prediction columns that getMailDetailsFromDB
   * reads, and the property name and value; action listings also get ISACTION and ACTIONID. Rows
   * are limited to the given entity and to pending predictions.
   */
  private SelectQuery getSelectQueryForParserNotification(String entity, Long entityId, boolean forProperty) {
    SelectQuery notificationQuery = getBaseParserPropertiesSQL(entity);
    Map<String, String> moduleMapper = getMapperTableDetailsForModule(entity);
    notificationQuery.addSelectColumn(Column.getColumn(moduleMapper.get(MAPPERTABLE), moduleMapper.get(MAPPERCOLUMN)));
    notificationQuery.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION","CONTENT"));
    notificationQuery.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION","USERID"));
    notificationQuery.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION","PREDICTEDJSON"));
    notificationQuery.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION","ACTIONDATE"));
    notificationQuery.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES","PROPNAME"));
    notificationQuery.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES","PROPVALUE"));
    if(!forProperty) {
      notificationQuery.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES", "ISACTION"));
      notificationQuery.addSelectColumn(Column.getColumn("ZIA_PARSERPREDICTION_PROPERTIES", "ACTIONID"));
    }
    Criteria entityCriteria = getEntityIdCriteria(entity, entityId);
    entityCriteria = entityCriteria.and(getOverWrittenCriteria()).and(getUnverifiedCriteria());
    notificationQuery.setCriteria(entityCriteria);
    return notificationQuery;
  }
  
  /**
   * Clears the cached notifications of every supported module in every portal. It switches the
   * thread-local helpdesk to each portal to build that portal's key, then writes null under any
   * key that holds something. The finally block restores the caller's helpdesk so the thread is
   * not left on the last portal. A failure stops the sweep and is logged.
   */
  public void clearModuleCache() {
    LOGGER.log(Level.INFO, "!! Going to clear the parser notifications module cache of all portals !!");
    Long currentHelpDesk = MDHThreadLocal.getHelpdesk();
    try {
      Set<Long> helpdeskSet = MDHSettings.getInstance().getAllHelpdeskNames().keySet();
      for (Long helpdeskId : helpdeskSet) {
        MDHThreadLocal.setHelpdeskId(helpdeskId);
        for (String entity : ZiaParser.getInstance().getSupportedModules()) {
          String cacheKey = getCacheKey(entity);
          Object cacheObject = CacheUtil.getFromCache(cacheKey);
          if (cacheObject != null) {
            CacheUtil.addToCache(cacheKey, null, new ArrayList());
          }
        }
      }
    } catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "Exception in clearing module cache");
    } finally {
      MDHThreadLocal.setHelpdeskId(currentHelpDesk);
    }
  }
}
