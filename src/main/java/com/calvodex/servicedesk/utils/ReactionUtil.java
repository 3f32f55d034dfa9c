/*
 * Serves the reactions feature of the v3 API. It checks whether an entity and request may use
 * reactions, records, changes or removes the current user's reaction, and builds both the reaction
 * summary and the full reaction list returned to the client. handleReactions is the entry point:
 * its "react" path writes through addUpdateReaction and then rebuilds the summary with
 * appendReactions. Per-request caches are kept as transient values on the APIRequest:
 * "userReactions", "reactionCounts" and "reactionVariants", with "idsList" supplying the ids to
 * load. These let one query serve every record of a list, while reaction type descriptions live in
 * a shared cache keyed "ReactionTypes".
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.servicedesk.v3api.utils.DBUtilitiesOP;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReactionUtil{
	
	/**
	 * Created on the first getInstance call and returned unchanged by every later call.
	 */
	private static ReactionUtil reactionUtil = null;
	
	/**
	 * Name of the reactions field on an entity, also used as the config key and as the key of the
	 * summary in the output JSON.
	 */
	public String reactions = "reactions";
	/**
	 * Column names in the reaction table; the table itself and its parent column come from the
	 * reactions field, not from this class.
	 */
	public String reactedBy = "REACTEDBY";
	public String reactionTime = "REACTIONTIME";
	public String typeId = "TYPEID";
	
	public static ReactionUtil getInstance(){
		if(reactionUtil == null){
			reactionUtil = new ReactionUtil();
		}
		return reactionUtil;
	}
	
	/**
	 * Returns false for a null or internal request. Because && binds before ||, the GET test
	 * applies only when the convenience operation name is null, so any named operation passes this
	 * first check.
	 */
	public Boolean isReactionSupportedForEntity(Entity entity,NavigationInfo navInfo,APIRequest apiRequest) throws Exception{
		if(apiRequest == null || apiRequest.isInternalCall() || (apiRequest.convenienceOperationName==null) && !(apiRequest.operation.equals(EntityOperation.GET))){
			return false;
		}
		Field reactionField = entity.getFieldByName(reactions);
		if(reactionField == null){
			return false;
		}
		else if(navInfo==null){
			// Without navigation info, having the reactions field is enough.
			return (reactionField != null);
		}

		// When the entity is nested under an entity of its own type, the grandparent's parent is
		// used instead, so the config is looked up against the real owner.
		Entity parentEntity = navInfo.getParentEntity();
		if(parentEntity.getName().equals(entity.getName())){
			parentEntity = navInfo.getGrandParentInfo().getParentEntity();
		}
		String entityName = entity.getPluralName();
		// The relationship field's name, when there is one, replaces the plural name as the key
		// passed to isConfigSupported.
		Field relationshipField = EntityFields.getRelationshipField(parentEntity,entity);
		if(relationshipField != null){
			entityName = relationshipField.getName();
		}			
		return CommonUtil.getInstance().isConfigSupported(reactions,parentEntity.getName(),entityName);
	}
	
	public JSONObject handleReactions(Entity entity,APIRequest apiRequest) throws Exception{
		// Unsupported requests fail with error code 4007 before any read or write.
		if(isReactionSupportedForEntity(entity,apiRequest.navigationInfo,apiRequest) == false ){
			throw new SDPAPIException("mdh.unsupported.operation",4007);
		}
		JSONObject resultJSON = null;
		if("react".equals(apiRequest.convenienceOperationName)){
			Field reactionField = EntityFields.getFieldByName(entity,reactions);
			addUpdateReaction(apiRequest.inputData.getInputJSON(), entity, apiRequest.entityId,apiRequest.userId, reactionField,apiRequest);
			// The response is a fresh bean holding only the reactions summary, filled by
			// appendReactions from the state just written.
			resultJSON = EntityBeanObject.getNewBeanObject(entity);
			appendReactions(reactionField,resultJSON,apiRequest);
		}
		else if("get_reactions".equals(apiRequest.convenienceOperationName)){
			resultJSON = getReactionsList(entity,apiRequest);
		}
		// Any other operation name returns null.
		return resultJSON;
	}
	
	/**
	 * Keeps at most one reaction row per user and entity by comparing the stored type with the
	 * requested "type", where a missing type reads as 0, meaning no reaction. Old 2 and new 5
	 * updates TYPEID; old 2 and new 0 deletes the row; no row and new 5 inserts one. No row with
	 * new 0, or equal values, does nothing.
	 */
	public void addUpdateReaction(JSONObject inputJSON,Entity entity,Long entityId,Long userId,Field reactionField,APIRequest apiRequest) throws Exception{		
		String tableName = reactionField.getTableName();
		String parentColumnName = reactionField.getColumnName();
		
		Long oldReaction = getUserReaction(reactionField, entityId, apiRequest);
		Long newReaction = inputJSON.getJSONObject(entity.getName()).optLong("type");
		if(oldReaction != null || newReaction != 0){
			if(!newReaction.equals(oldReaction)){
				if(oldReaction != null){
					Criteria crit = new Criteria(Column.getColumn(tableName, parentColumnName), entityId,QueryConstants.EQUAL);
					crit=crit.and(new Criteria(Column.getColumn(tableName, reactedBy), userId,QueryConstants.EQUAL));
					if(newReaction != 0){
						if(!newReaction.equals(oldReaction)){  
							UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
							updateQuery.setCriteria(crit);
							updateQuery.setUpdateColumn(typeId, newReaction);
							// The per-request cache is replaced with a map holding only this
							// entity's new type, so a later getUserReaction in the same request
							// sees the change without a query.
							HashMap userTypeReaction = new HashMap();
							userTypeReaction.put(entityId, newReaction);
							apiRequest.setTransientValue("userReactions", userTypeReaction);
							DataAccessUtil.getInstance().update(updateQuery);
						}
					}
					else{
						// Deleting also drops the entity from the per-request cache, so it no
						// longer reports the removed type.
						DataAccessUtil.getInstance().delete(crit);
						HashMap userTypeReaction = (HashMap) apiRequest.getTransientValue("userReactions");
						if(userTypeReaction != null){
							userTypeReaction.remove(entityId);
						}
					}
				}
				else {
					DataObject reactionsDO = DataAccessUtil.getInstance().constructDataObject();
					Row row = new Row(tableName);
					row.set(reactedBy, userId);
					// Reaction time is the current epoch milliseconds, which getReactionsList
					// later sorts on.
					row.set(reactionTime, System.currentTimeMillis());
					row.set(typeId, newReaction);
					row.set(parentColumnName, entityId);
					reactionsDO.addRow(row);
					DataAccessUtil.getInstance().add(reactionsDO);
				}
			}
		}
	}
	
	/**
	 * Returns the current user's reaction type id for the entity, or null. On the first call in a
	 * request it loads the user's reactions for every id in "idsList" (or just entityId) in one IN
	 * query and keeps the parent-id-to-type map on the request; later calls read that map.
	 */
	public Long getUserReaction(Field reactionField,Long entityId,APIRequest apiRequest) throws Exception{
		
		HashMap userTypeReaction = (HashMap) apiRequest.getTransientValue("userReactions");
		if(userTypeReaction == null){
			userTypeReaction = new HashMap();
			String reactionsTable = reactionField.getTableName();
			String parentColumnName = reactionField.getColumnName();
			Object[] ids = {entityId};
			if(apiRequest.getTransientValue("idsList")  != null ){
				ids = (Object[]) apiRequest.getTransientValue("idsList");
			}
			Criteria crit = new Criteria(Column.getColumn(reactionsTable, parentColumnName),ids,QueryConstants.IN);
			crit=crit.and(new Criteria(Column.getColumn(reactionsTable, reactedBy), apiRequest.userId,QueryConstants.EQUAL));
			DataObject dobj = DataAccessUtil.getInstance().get(reactionsTable,crit);
			// The map is stored on the request only when the result holds the reaction table, so a
			// request without it queries again on each call.
			if(dobj.containsTable(reactionsTable)) {
				Iterator it = dobj.getRows(reactionsTable);
				while(it.hasNext()){
					Row resrow = (Row) it.next();
					Long typeId = (Long)resrow.get("TYPEID");
					Long commentid = (Long)resrow.get(parentColumnName);
					userTypeReaction.put(commentid, typeId);
				}
				apiRequest.setTransientValue("userReactions", userTypeReaction);
			}
		}
		return userTypeReaction.get(entityId) != null ? (Long)userTypeReaction.get(entityId):null;
	}
	
	/**
	 * Adds a "reactions" object with count, variants and user_reaction to entityJSON; an entity
	 * with no reactions gets no such key. Counts for all listed ids are collected once per request
	 * and reused for each record.
	 */
	public void appendReactions(Field reactionField, JSONObject entityJSON,APIRequest apiRequest) throws Exception{
		
		HashMap reactionCounts = (HashMap) apiRequest.getTransientValue("reactionCounts");
		HashMap reactionVariants = (HashMap) apiRequest.getTransientValue("reactionVariants");
		
		// The request's entity id takes precedence over the record's own "id", so a single-entity
		// call works without "id" in the JSON.
		Long entityId = ( apiRequest.entityId != null ? apiRequest.entityId : entityJSON.getLong("id") );
		
		if(reactionCounts == null){
			reactionCounts = new HashMap();
			reactionVariants = new HashMap();
			collectReactions(reactionField,reactionCounts,reactionVariants,entityJSON,apiRequest);
		}
		
		JSONObject reactionsJSON = new JSONObject();
		if(reactionCounts.get(entityId) != null){
			reactionsJSON.put("count", reactionCounts.get(entityId));
			reactionsJSON.put("variants", reactionVariants.get(entityId));
			Long userReaction = getUserReaction(reactionField, entityId, apiRequest);
			reactionsJSON.put("user_reaction", getReactionTypeJSON(userReaction));
			entityJSON.put(reactions, reactionsJSON);
		}
	}
	
	/**
	 * Groups reactions by entity and type and counts each group, sorted by entity and then type
	 * ascending. The type rows of one entity are summed into its total and their type JSONs
	 * appended in that order: rows (5, type 1, 2) and (5, type 3, 1) give entity 5 a count of 3
	 * and variants [type 1, type 3].
	 */
	public void collectReactions(Field reactionField,HashMap reactionCounts,HashMap reactionVariants,JSONObject entityJSON,APIRequest apiRequest) throws Exception{
		
		Object[] ids = {( apiRequest.entityId != null ? apiRequest.entityId : entityJSON.get("id"))};
		if(apiRequest.getTransientValue("idsList") != null){
			ids = (Object[]) apiRequest.getTransientValue("idsList");
		}
		String reactionTable = reactionField.getTableName();
		String parentColumnName = reactionField.getColumnName();
		
		SelectQuery sql = new SelectQueryImpl(Table.getTable(reactionTable));
		sql.addSelectColumn(Column.getColumn(reactionTable,parentColumnName));
		sql.addSelectColumn(Column.getColumn(reactionTable,typeId));
		sql.addSelectColumn(Column.getColumn(reactionTable,"REACTIONID").count());

		ArrayList<Column> groupBy = new ArrayList();
		groupBy.add(Column.getColumn(reactionTable, parentColumnName));
		groupBy.add(Column.getColumn(reactionTable, typeId));
		sql.setGroupByClause(new GroupByClause(groupBy));
		sql.addSortColumn(new SortColumn(Column.getColumn(reactionTable, parentColumnName),true));
		sql.addSortColumn(new SortColumn(Column.getColumn(reactionTable, typeId),true));

		Criteria criteria = new Criteria(Column.getColumn(reactionTable, parentColumnName),ids,QueryConstants.IN);
		sql.setCriteria(criteria);		
	
		List<Object[]> list = DBUtilitiesOP.getInstance().executeAndGetValueFromDB(sql,false); 
		int rowCnt = list.size();
		for(int i=0;i<rowCnt;i++){
			Long entityId		 		    = (Long) list.get(i)[0];
			Long typeId		 				= (Long) list.get(i)[1];
			int reactionCnt 	 			= (int) list.get(i)[2];
			
			 if(reactionCounts.containsKey(entityId)){
             	reactionCounts.put(entityId, (int)reactionCounts.get(entityId)+reactionCnt);
             }else{
            	 reactionCounts.put(entityId, reactionCnt);
             }
			
			if(reactionVariants.containsKey(entityId)){
				ArrayList reactionList = (ArrayList) reactionVariants.get(entityId);
				reactionList.add(getReactionTypeJSON(typeId));
			}
			else{
				ArrayList reactionList = new ArrayList();
				reactionList.add(getReactionTypeJSON(typeId));
				reactionVariants.put(entityId, reactionList);
			}
		}
		// Both maps are stored so that appendReactions on later records of the same request skips
		// this query.
		apiRequest.setTransientValue("reactionCounts", reactionCounts);
		apiRequest.setTransientValue("reactionVariants", reactionVariants);		
	}

    /**
     * Lists every reaction on apiRequest.entityId newest first, each with the reacting user's
     * partial data, its type JSON and reaction time, under the "reactions" key.
     */
    public JSONObject getReactionsList(Entity entity,APIRequest apiRequest) throws Exception{
    	
    	JSONObject result = new JSONObject();
    	Field reactionField = EntityFields.getFieldByName(entity,reactions);
    	String reactionsTable = reactionField.getTableName();
    	String parentColumnName = reactionField.getColumnName();
    	
        SelectQuery query = new SelectQueryImpl(Table.getTable(reactionsTable));	        
        query.addSelectColumn(Column.getColumn(reactionsTable, "*"));		
		query.setCriteria(new Criteria(Column.getColumn(reactionsTable, parentColumnName), apiRequest.entityId, QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn(reactionsTable,reactionTime),false));
	    DataObject dob = DataAccessUtil.getInstance().get(query);

        JSONArray reactionsArr = new JSONArray();
        Iterator it = dob.getRows(reactionsTable);
			while(it.hasNext()){
				Row resrow = (Row) it.next();

				JSONObject obj = new JSONObject();

				Long reactedbyID = (Long)resrow.get(reactedBy);
				obj.put("reacted_by",getReactedByPartialData(reactedbyID,apiRequest));
				obj.put("type", getReactionTypeJSON((Long) resrow.get(typeId)));
				obj.put("reaction_time", SDPAPIUtil.getDateTimeObject(resrow.get(reactionTime)));
				reactionsArr.put(obj);
			}
		result.put(reactions, reactionsArr);
		
    	return result;
	}

    private EntityBeanObject getReactedByPartialData(Long reactedby,APIRequest apiRequest) throws Exception{
		DefaultEntityHandler handler = (DefaultEntityHandler)Entity.getByName("user").getHandlerInstance();
    	EntityBeanObject userEBO = handler.getPartialData(reactedby);
		if(!userEBO.get("profile_pic").equals(org.json.JSONObject.NULL)) {
			// Rebases the picture URL onto the reaction path. For reqPath
			// "/requests/7/notes/9/_get_reactions" and content-url "/api/v3/users/12/photo", the
			// text before "_get_reactions" and after the first "users" give
			// "/api/v3/requests/7/notes/9/reacted_by/12/photo". A URL without "users" throws
			// ArrayIndexOutOfBoundsException.
			String url = "/api/v3"+apiRequest.reqPath.split("_get_reactions")[0]+"reacted_by"+userEBO.getJSONObject("profile_pic").getString("content-url").split("users")[1];
			userEBO.getJSONObject("profile_pic").put("content-url",url);
		}
		return userEBO;
	}
	
	/**
	 * Maps a type id to its JSON with id, name and display_name; an unknown or null id gives null.
	 * The whole ReactionTypes table is read into a shared cache on first use, registered against
	 * that table name.
	 */
	public JSONObject getReactionTypeJSON(Long reactionType) throws Exception{
		HashMap reactions = (HashMap) CacheUtil.getFromCache("ReactionTypes");
		if(reactions == null){
			reactions = new HashMap();
			 	DataObject dob = DataAccessUtil.getInstance().get("ReactionTypes", (Criteria) null);
				Iterator it = dob.getRows("ReactionTypes");
				while(it.hasNext()){
					Row row =(Row) it.next();
					// display_name is the i18n string for "reaction.<name>", except "like", which
					// uses "reaction.liked".
					JSONObject typeObj = new JSONObject().put("id",row.get(typeId))
												.put("name",row.get("TYPENAME"))
												.put("display_name",SDPAPIUtil.getI18NString(row.get("TYPENAME").equals("like") ? "reaction.liked":"reaction."+row.get("TYPENAME")));
					reactions.put(row.get(typeId), typeObj);
				}
				List tableNames = new ArrayList();
				tableNames.add("ReactionTypes");
				CacheUtil.addToCache("ReactionTypes", reactions,tableNames);
		}
		return (JSONObject) reactions.get(reactionType);
	}	
}
