/*
 * Serves comments on a parent entity, plus one level of replies, all stored in the Comments table;
 * a reply holds its parent comment's id in PARENTID. Authorization first checks GET access on the
 * parent. It then limits updates to the comment's creator, and deletes to the creator or the
 * parent's owner. Listing returns only top-level comments, fetches all their replies in one IN
 * query and nests them under "replies". A single GET widens its query with an OR on PARENTID, so
 * one result set carries the comment and its replies. The "reply" convenience operation adds a row
 * whose PARENTID is the request's entity id, and deleting a comment removes its replies first.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Depends on APIContext for the current request and navigation info, so several overrides only
 * work inside an API call.
 */
public class CommentEntityHandler extends DefaultEntityHandler{
	public CommentEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles,
		EntityBeanObject eob, APIRequest apiRequest) throws Exception {

		// These flags are set before the base check so that it also checks GET access on the
		// parent and fills info.parentInfo, which the code below needs.
		info.checkParent = true;
		info.parentOpertionToCheck = EntityOperation.GET;
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		// A missing parent raises 4007 whatever the base check returned.
		if (info.parentInfo == null) {
			throw new SDPAPIException(4007);
		}

		if (isAuthorized) {
			if (info.originalEntityOperation.equals(EntityOperation.UPDATE)) {//update only by the creator; delete also by the owner of the parent
				// For updates, the current user must match the id in the old bean's created_by
				// object.
				if (!apiRequest.userId.equals(info.oldBean.optJSONObject("created_by").optLong("id"))) {
					isAuthorized = false;
				}
			}
			else if (info.originalEntityOperation.equals(EntityOperation.DELETE)) {
				// For deletes, ownership of the parent allows removing any of its comments;
				// otherwise the creator rule applies as for updates.
				if (!isOwnerOfParentEntity(apiRequest)) {
					if (!apiRequest.userId.equals(info.oldBean.optJSONObject("created_by").optLong("id"))) {
						isAuthorized = false;
					}
				}
			}
		}
		return isAuthorized;
	}

	/**
	 * Looks up the parent row by its identifier plus an ownership condition, and treats a
	 * non-empty result as ownership. Dynamic entities count either the creator or the last updater
	 * as owner; other entities use OWNERID.
	 */
	private boolean isOwnerOfParentEntity(APIRequest apiRequest) throws Exception {
		Entity parentEntity = apiRequest.authInfo.parentInfo.getParentEntity();
		String parentTable = parentEntity.getIdentifierField().getTableName();
		String identifierColumn = parentEntity.getIdentifierField().getColumnName();
		Long parentId = apiRequest.authInfo.parentInfo.getParentId();
		Criteria crit1 = new Criteria(Column.getColumn(parentTable, identifierColumn), parentId, QueryConstants.EQUAL);
		Criteria crit2 = null;
		if (parentEntity.isDynamicEntity()) {
			crit2 = new Criteria(Column.getColumn(parentTable, "CREATED_BY"), apiRequest.userId, QueryConstants.EQUAL);
			crit2 = crit2.or(new Criteria(Column.getColumn(parentTable, "UPDATED_BY"), apiRequest.userId, QueryConstants.EQUAL));
		}
		else
		{
			crit2 = new Criteria(Column.getColumn(parentTable, "OWNERID"), apiRequest.userId, QueryConstants.EQUAL);
		}
		// The criteria combine as identifier AND ownership. For dynamic parent 12 and user u this
		// becomes ID = 12 AND (CREATED_BY = u OR UPDATED_BY = u).
		DataObject dob = DataAccessUtil.getInstance().get(parentTable, crit1.and(crit2));
		return !dob.isEmpty();
	}

	@Override
	public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception {
		String commentLink = "";
		Entity parentEntity;
		Long parentId;
		// A link is built only when no navigation info was passed in; otherwise the given info is
		// returned unchanged.
		if(info == null)
		{
			if (entityId != null) {
				Map<Long, Pair<Entity, Long>> associatedEntityIds = APIFrameworkUtil.getAssociatedEntityIds(entity, new Long[] { entityId });
				parentEntity = associatedEntityIds.get(entityId).getLeft();
				parentId = associatedEntityIds.get(entityId).getRight();
			}
			else {
				// With no comment id, the request's own entity id is used to resolve the parent,
				// and the link ends at the comment collection.
				APIRequest apiRequest = APIContext.getAPIRequest();
				Map<Long, Pair<Entity, Long>> associatedEntityIds = APIFrameworkUtil.getAssociatedEntityIds(entity, new Long[] { apiRequest.entityId });
				parentEntity = associatedEntityIds.get(apiRequest.entityId).getLeft();
				parentId = associatedEntityIds.get(apiRequest.entityId).getRight();
			}
			// A task's comments are linked through the task's own parent when it has one. For task
			// 5 under milestone 3 of project 9, the link is "/projects/9" + milestone path +
			// "/3/tasks/5".
			if(parentEntity.getName().equals("task"))
			{
				final Map<Long, Pair<Entity, Long>> associatedEntityIds1 = SDPAPIUtil.getAssociatedEntityIds(Entity.getByName("task"), new Long[] { parentId });
				// An empty map means the task has no parent of its own, so the link falls back to
				// the task's path and id.
				if (associatedEntityIds1.size() != 0) {
					final Entity grandParentEntity = associatedEntityIds1.get(parentId).getLeft();
					final Long grandParentId = associatedEntityIds1.get(parentId).getRight();
					if(grandParentEntity.getName().equalsIgnoreCase("milestone")){
						Long projectId= MileStoneUtil.getInstance().getParentProjectID(grandParentId);
						commentLink += "/projects/"+projectId+grandParentEntity.getPath()+"/"+grandParentId+"/tasks/"+parentId;
					}else {
						commentLink += grandParentEntity.getPath()+"/"+grandParentId+"/tasks/"+parentId;
					}
				}
				else {
					commentLink += parentEntity.getPath()+"/"+parentId;
				}
			}
			else if(parentEntity.getName().equals("milestone")){
				// Milestones are addressed under their project, so the project path and the id
				// from MileStoneUtil come first.
				final Entity grandParentEntity = Entity.getByName("project");
				final Long grandParentId=MileStoneUtil.getInstance().getParentProjectID(parentId);
				 
				commentLink += grandParentEntity.getPath()+"/"+grandParentId+parentEntity.getPath()+"/"+parentId;
			}
			else {
				commentLink += parentEntity.getPath()+"/"+parentId;
			}
			// Ends with "/comments/<id>" for a single comment, or "/comments" for the collection.
			if (entityId != null) {
				commentLink += "/comments/" + entityId;
			}
			else {
				commentLink += "/comments";
			}

			return APIFrameworkUtil.getNavigationInfo(commentLink);
		}
		parentEntity = info.getParentEntity();
		parentId = info.getParentId();
		return info;
	}

	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj,
		Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		// Stores this comment's id under the entity name so the parent handler's history entry can
		// reference it.
		entityIDMap.put(entity.getName(), (Long) id);
		APIHandler handler;
		// When a project id is present in the map, history goes to the project handler rather than
		// to the navigation parent's handler.
		if (entityIDMap.containsKey("project")) {
			handler = EntityLocator.getEntityHandler(Entity.getByName("project"));
		}
		else
		{
			handler = EntityLocator.getEntityHandler(info.getParentEntity());
		}
		// Operation names containing "add" or "delete" are logged as child operations. Any other
		// name is logged as an update with field diffs and extra history info for this comment. In
		// both cases the handler must be a PreDefaultEntityHandler.
		if (operation.contains("add") || operation.contains("delete")) {
			((PreDefaultEntityHandler) handler).addHistoryForChildOperation(info.getParentId(), this.entity, operation, desc, partialObj, childDO, entityIDMap);
		}
		else
		{
			((PreDefaultEntityHandler) handler).addHistoryForChildUpdate(info.getParentId(), this.entity, operation, desc, historyDiffValues, childDO, entityIDMap, getAdditionalInfoForHistory(
				(Long) id));
		}
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		// A reply is added directly and its result wrapped, skipping the base dispatch.
		// convertToDO then links the new row to its parent comment.
		if ("reply".equals(apiRequest.convenienceOperationName) && apiRequest.operation.equals(EntityOperation.ADD)) {
			add(apiRequest);
			return new APIResult(apiRequest.er);
		}
		return super.handleOperation(apiRequest);
	}


	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		// On GET the base criteria are ORed with PARENTID = id. For id 4 this returns comment 4
		// and every row replying to it.
		if(APIContext.getAPIRequest().operation.equals(EntityOperation.GET))
		{
			SelectQuery query = super.getSelectQueryForEntityGet(id);
			query.setCriteria(query.getCriteria().or(new Criteria(Column.getColumn("Comments", "PARENTID"), id, QueryConstants.EQUAL)));
			return query;
		}
		return super.getSelectQueryForEntityGet(id);
	}


	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception  {
		final NavigationInfo navigationInfo = APIContext.getNavigationInfo();
		final EntityTransformer transformer = entity.getTransformer();
		// On GET the rows are split: the COMMENTID match becomes the comment and the PARENTID
		// matches become replies. Each row is converted on its own in a fresh DataObject. If no
		// row matches the id, the empty new bean is returned.
		if(apiRequest.operation.equals(EntityOperation.GET))
		{
			EntityBeanObject comment=entity.getNewBeanObject();
			Iterator commentsIterator = dobj.getRows("Comments", new Criteria(Column.getColumn("Comments", "COMMENTID"), apiRequest.entityId, QueryConstants.EQUAL));
			while (commentsIterator.hasNext()) {
				Row commentsRow = (Row) commentsIterator.next();
				DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
				dObj.addRow(commentsRow);
				comment=super.convertToJSON(apiRequest,dObj);
			}
			JSONArray replies = new JSONArray();

			Iterator repliesIterator = dobj.getRows("Comments", new Criteria(Column.getColumn("Comments", "PARENTID"), apiRequest.entityId, QueryConstants.EQUAL));
			while (repliesIterator.hasNext()) {
				Row commentRow = (Row) repliesIterator.next();
				DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
				dObj.addRow(commentRow);
				replies.put(super.convertToJSON(apiRequest, dObj));
			}
			// Attaches the replies array to the comment under "replies" through the entity's
			// transformer.
			transformer.transformEntityJSON(comment, null, Collections.<String, Object> singletonMap("replies", replies), navigationInfo);
			return comment;
		}
		return super.convertToJSON(apiRequest,dobj);
	}


	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);


		// The relationship field is the one linking the navigation parent to this entity, and its
		// table supplies the join column.
		Entity entity = APIContext.getAPIRequest().entity;
		Entity parentEntity = APIContext.getNavigationInfo().getParentEntity();
		Field relationshipField = EntityFields.getRelationshipField(parentEntity, entity);

		// Join with relationship table and send only comments
		String relationshipTable = relationshipField.getTableName();
		String relationshipColumn = relationshipField.getColumnName();

		// A left join keeps each comment row even when it has no matching relationship row.
		query.addJoin(new Join("Comments", relationshipTable, new String[] { "COMMENTID" }, new String[] { relationshipColumn }, Join.LEFT_JOIN));

		query.addSelectColumn(Column.getColumn(relationshipTable, "*"));
		query.addSelectColumn(Column.getColumn("Comments", "*"));

		// This replaces the criteria on the query with PARENTID IS NULL, so replies appear nested
		// inside their comments rather than as list items.
		query.setCriteria(new Criteria(Column.getColumn("Comments", "PARENTID"), null, QueryConstants.EQUAL));
	}


	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		final NavigationInfo navigationInfo = APIContext.getNavigationInfo();
		final EntityTransformer transformer = entity.getTransformer();
		// Top-level rows are collected first so all their replies can be fetched in one query
		// instead of one query per comment.
		final DataObject dob = ResourcesUtil.getInstance().get(query);
		final Iterator iter = dob.getRows("Comments");
		final List<Long> commentIds = new ArrayList<Long>();
		final JSONArray returnArray = new JSONArray();
		final JSONArray commentRows = new JSONArray();
		while(iter.hasNext())
		{
			Row commentRow = (Row) iter.next();
			commentIds.add((Long) commentRow.get("COMMENTID"));
			commentRows.put(commentRow);
		}
		// Loads all replies for the listed comments at once. For ids [4, 7] this is PARENTID IN
		// (4, 7); each comment then picks out its own replies in memory.
		final DataObject replyDobj = DataAccessUtil.getInstance().get("Comments",new Criteria(Column.getColumn("Comments", "PARENTID"), commentIds.toArray(),QueryConstants.IN));

		for(int i=0; i< commentRows.length(); i++){
			final Row commentRow= (Row) commentRows.get(i);
			final DataObject commentDob = DataAccessUtil.getInstance().constructDataObject();
			commentDob.addRow(commentRow);
			final Long parentId=(Long)commentRow.get("COMMENTID");
			EntityBeanObject comment = super.convertToJSON(apiRequest, commentDob);
			// Filters the already-loaded replies to this comment's id, so no further database
			// query is made per comment.
			Iterator iterator=replyDobj.getRows("Comments",new Criteria(Column.getColumn("Comments", "PARENTID"), parentId,QueryConstants.EQUAL));
			final JSONArray replies = new JSONArray();
			while (iterator.hasNext()) {
				final Row replyRow = (Row) iterator.next();
				final DataObject replyDob = DataAccessUtil.getInstance().constructDataObject();
				replyDob.addRow(replyRow);
				replies.put(super.convertToJSON(apiRequest, replyDob));
			}
			transformer.transformEntityJSON(comment,null, Collections.<String,Object>singletonMap("replies",replies),navigationInfo);
			returnArray.put(comment);
		}
		return returnArray;
	}


	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		final DataObject dObj = super.convertToDO(apiRequest);
		// For "reply", the request's entity id is the comment being answered and becomes the new
		// row's PARENTID; without it, 4007 is raised.
		if (apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equalsIgnoreCase("reply")) {	//No I18N
			final Long parentId = apiRequest.entityId;
			if (parentId == null) {
				throw new SDPAPIException(4007);
			}
			final Row row = dObj.getFirstRow("Comments");
			row.set("PARENTID", parentId);
		}
		return dObj;
	}

	/**
	 * Every field maps to the Comments table when history diffs are computed.
	 */
	public String getColumnNameForHistoryDiff(Field field)
	{
		return "Comments";
	}

	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
   	   Long commentId=entityJSON.getId();
   	   // Rows whose PARENTID is this comment are deleted before the comment itself, so no reply is
   	   // left pointing at a removed comment.
   	   Criteria crit = new Criteria(Column.getColumn("Comments", "PARENTID"), commentId, QueryConstants.EQUAL);
   	   ResourcesUtil.getInstance().delete(crit);
   	   super.handleDelete(entityDO, apiRequest, entityJSON);
	}

}
