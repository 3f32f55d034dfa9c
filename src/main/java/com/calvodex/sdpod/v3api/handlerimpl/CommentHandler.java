/*
 * Serves comments and their one-level replies, which share one table, with a reply pointing at its
 * comment through PARENTID. Authorization first requires GET access on the parent entity, then
 * applies per-operation ownership rules. A single-comment GET loads the comment and its replies in
 * one query and nests the replies under "replies". Listing keeps only rows with null PARENTID and
 * fetches all their replies in one IN query. Deleting a comment deletes its replies first, and
 * add, edit and delete history is forwarded to the parent entity's handler or the project handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentHandler extends DefaultEntityHandler {
	/**
	 * Convenience operation handled as a plain add, see handleOperation.
	 */
	protected static final String REPLY = "reply";
	protected static final String GET_USERS_TO_MENTION = "get_users_to_mention";

	public CommentHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {
		// Imports and requests marked to skip authorization bypass every check below, including
		// the parent check.
		if (apiRequest.requestPolicy.isImport || apiRequest.requestPolicy.skipAuthorization) {
			return true; 
		}
		// Set before the parent call so that it checks GET permission on the parent entity: being
		// able to view the parent is enough to go on.
		info.checkParent = true;
		info.parentOpertionToCheck = EntityOperation.GET;
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if (!isAuthorized) {
			return false;
		}
		NavigationInfo navigationInfo = info.parentInfo;
		
		// Check for deleted request
		if (navigationInfo.getGrandParentInfo() != null && 
				navigationInfo.getGrandParentInfo().getParentEntity().getName().equals("request") &&
				info.originalEntityOperation != EntityOperation.GET) {
			// GET is never blocked here. Other operations on a request's comment are denied when
			// checkTrash returns false for the request id taken from the path.
			if ( ! WorkOrderUtil.getInstance().checkTrash(info.parentInfo.getEntityIdInPath("request"))) {
				return false;
			}
		}
		
		// Check for deleted release
		if (navigationInfo.getGrandParentInfo() != null && 
				navigationInfo.getGrandParentInfo().getParentEntity().getName().equals("release") &&
				info.originalEntityOperation != EntityOperation.GET) {
			// Looks up the release from the path as the system user, asking only for its
			// deleted_time field.
			EntityBeanObject releaseObj = ReleaseUtil.getInstance().getReleaseBeanWithReqFields(
					info.parentInfo.getEntityIdInPath("release"), 
					Collections.singletonList("deleted_time"), true, 
					HdServiceDeskUtil.getInstance().getSystemUser());
			if (releaseObj != null) {
				return false;
			}
		}
		
		// Proceed with normal checks once permission to access the parent
		// entity has been determined; originalEntityOperation is used here
		// instead of info.entityOperation.
		CommentBean oldBean = (CommentBean) info.oldBean;
		// ADD and GET need no further check. UPDATE is allowed only for the comment owner. DELETE
		// is allowed for the comment owner or the parent's owner, and any other operation is
		// refused. oldBean is read only in the UPDATE and DELETE cases.
		switch (info.originalEntityOperation) {
		case ADD:
			return true;
			
		case UPDATE:
			return apiRequest.userId.equals(oldBean.getCommentOwner());
			
		case DELETE:
			return isOwnerOfParentEntity(apiRequest) || apiRequest.userId.equals(oldBean.getCommentOwner());
			
		case GET:
			return true;
		default:
			break;		
		}
		return false;
	}

	protected boolean isOwnerOfParentEntity(APIRequest apiRequest) throws Exception {
		String parentTable = apiRequest.authInfo.parentInfo.getParentEntity().getIdentifierField().getTableName();
		String identifierColumn = apiRequest.authInfo.parentInfo.getParentEntity().getIdentifierField().getColumnName();
		Long parentId = apiRequest.authInfo.parentInfo.getParentId();
		// Matches the parent row by its identifier column and requires its OWNERID to equal the
		// caller. A non-empty result means the caller owns the parent, for example parent 42 with
		// OWNERID equal to userId.
		Criteria crit1 = new Criteria(Column.getColumn(parentTable, identifierColumn), parentId, QueryConstants.EQUAL);
		Criteria crit2 = new Criteria(Column.getColumn(parentTable, "OWNERID"), apiRequest.userId, QueryConstants.EQUAL);
		DataObject dob = DataAccessUtil.getInstance().get(parentTable, crit1.and(crit2));
		return ! dob.isEmpty();
	}

	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO,
			NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		if (info != null && info.getParentEntity() != null) {
			if (info.getParentEntity().isHistoryNeeded() && info.getParentEntity().isSubEntityHistoryNeeded()) {
				// Writes into the caller's map, so later handlers see this comment's id under the
				// entity name.
				entityIDMap.put(entity.getName(), (Long) id);
				DefaultEntityHandler handler;
				// When the chain includes a project, history goes to the project handler rather
				// than the direct parent.
				if (entityIDMap.containsKey("project")) {
					handler = (DefaultEntityHandler) Entity.getByName("project").getHandlerInstance();
				} else {
					handler = (DefaultEntityHandler) info.getParentEntity().getHandlerInstance();
				}
				operation = getOperationNameForHistory(this.entity, operation, entityIDMap);
				// The id is stripped from the partial bean before it reaches the parent's history.
				if (partialObj != null && partialObj.has("id")) {
					partialObj.remove("id");
				}
				// Decided by substring on the mapped operation name: anything containing "add" or
				// "delete" is a child operation, and everything else is recorded as an update with
				// the diff list.
				if (operation.contains("add") || operation.contains("delete")) { // comment/reply add or delete
					handler.addHistoryForChildOperation(info.getParentId(), entity, operation, desc, partialObj, childDO, entityIDMap);
				} else { // comment edit, reply edit
					handler.addHistoryForChildUpdate(info.getParentId(), entity, operation, desc, historyDiffValues, childDO, entityIDMap, getAdditionalInfoForHistory((Long)id));
				}
			}
		}
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		if (apiRequest.convenienceOperationName != null) {
			// REPLY runs add and wraps apiRequest.er, and GET_USERS_TO_MENTION has its own method.
			// Unknown names fall through to the default handling.
			switch (apiRequest.convenienceOperationName) {
			case REPLY:
				this.add(apiRequest);
				return new APIResult(apiRequest.er);
			case GET_USERS_TO_MENTION:
				return getUsersToMention(apiRequest);
			default:
				break;
			}
		}
		return super.handleOperation(apiRequest);
	}
	
	protected APIResult getUsersToMention(APIRequest apiRequest) {
		throw new java.lang.UnsupportedOperationException();
	
	}

	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		String tableName = EntityFields.getIdentifierField(entity).getTableName();
		if (APIContext.getAPIRequest().operation.equals(EntityOperation.GET)) {
			SelectQuery query = super.getSelectQueryForEntityGet(id);
			// On GET, the criteria gain an OR, so one query returns the comment and its replies.
			// For id 10, that is rows with identifier 10 or PARENTID 10.
			query.setCriteria(query.getCriteria().or(new Criteria(Column.getColumn(tableName, "PARENTID"), id, QueryConstants.EQUAL)));
			return query;
		}
		else {
			return super.getSelectQueryForEntityGet(id);
		}
	}
	
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		NavigationInfo navigationInfo = APIContext.getNavigationInfo();
		EntityTransformer transformer = entity.getTransformer();
		String tableName = EntityFields.getIdentifierField(entity).getTableName();
		// On GET, the rows from the widened query are split in memory. The row whose COMMENTID
		// equals the entity id becomes the comment, and rows whose PARENTID equals it become
		// replies. Each row is wrapped in its own DataObject so the parent converts one row at a
		// time. If no comment row matches, the fresh empty bean is kept, and if several match, the
		// last one wins.
		if (apiRequest.operation.equals(EntityOperation.GET)) {
			EntityBeanObject comment = entity.getNewBeanObject();
			Iterator<Row> commentsIterator = dobj.getRows(tableName, new Criteria(Column.getColumn(tableName, "COMMENTID"), apiRequest.entityId, QueryConstants.EQUAL));
			while (commentsIterator.hasNext()) {
				Row commentsRow = commentsIterator.next();
				DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
				dObj.addRow(commentsRow);
				comment = super.convertToJSON(apiRequest, dObj);
			}

			JSONArray replies = new JSONArray();
			Iterator<Row> repliesIterator = dobj.getRows(tableName, new Criteria(Column.getColumn(tableName, "PARENTID"), apiRequest.entityId, QueryConstants.EQUAL));
			while (repliesIterator.hasNext()) {
				Row commentRow = repliesIterator.next();
				DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
				dObj.addRow(commentRow);
				replies.put(super.convertToJSON(apiRequest, dObj));
			}

			// Replies are attached through the transformer under "replies", even when the array is
			// empty.
			transformer.transformEntityJSON(comment, null, Collections.singletonMap("replies", replies), navigationInfo);
			return comment;
		}
		else{
			return super.convertToJSON(apiRequest, dobj);
		}
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) {
		// Replaces any existing criteria, so lists hold only top-level comments. Replies are added
		// later in converToJSONArray.
		query.setCriteria(new Criteria(Column.getColumn(EntityFields.getIdentifierField(entity).getTableName(), "PARENTID"), null, QueryConstants.EQUAL));
	}

	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		NavigationInfo navigationInfo 	= APIContext.getNavigationInfo();
		EntityTransformer transformer 	= entity.getTransformer();
		String tableName 				= EntityFields.getIdentifierField(entity).getTableName();

		// Comment ids and rows are collected in query order, so the output keeps the list's
		// ordering.
		DataObject dob 					= ResourcesUtil.getInstance().get(query);
		Iterator<Row> iter 				= dob.getRows(tableName);
		List<Long> commentIds 			= new ArrayList();
		JSONArray returnArray 			= new JSONArray();
		JSONArray commentRows 			= new JSONArray();
		
		while (iter.hasNext()) {
			Row commentRow 	= iter.next();
			commentIds.add((Long) commentRow.get("COMMENTID"));
			commentRows.put(commentRow);
		}
		
		DataObject replyDobj = DataAccessUtil.getInstance().constructDataObject();
		// The IN query runs only when there are comments. Otherwise the empty DataObject makes
		// each reply lookup return nothing.
		if (!commentIds.isEmpty()) {
			replyDobj = DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, "PARENTID"), commentIds.toArray(), QueryConstants.IN));
		}
		
		for (int i=0; i < commentRows.length(); i++) {
			Row commentRow 		= (Row) commentRows.get(i);
			DataObject commentDob = DataAccessUtil.getInstance().constructDataObject();
			commentDob.addRow(commentRow);
			Long parentid = (Long) commentRow.get("COMMENTID");
			EntityBeanObject comment = super.convertToJSON(apiRequest, commentDob);
			// Replies are filtered per comment from the one batch, so a page of 3 comments costs
			// two queries in total, not four.
			Iterator<Row> iterator = replyDobj.getRows(tableName, new Criteria(Column.getColumn(tableName, "PARENTID"), parentid, QueryConstants.EQUAL));
			JSONArray replies = new JSONArray();
			while (iterator.hasNext()) {
				Row replyRow = iterator.next();
				DataObject replyDob = DataAccessUtil.getInstance().constructDataObject();
				replyDob.addRow(replyRow);
				replies.put(super.convertToJSON(apiRequest, replyDob));
			}
			transformer.transformEntityJSON(comment, null, Collections.singletonMap("replies", replies), navigationInfo);
			returnArray.put(comment);
		}

		return returnArray;
	}

	public String getColumnNameForHistoryDiff(Field field) {
        // The field is ignored: every field reports "Comments" as its history column.
        return "Comments";
    }

	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		// Delete replies to this comment
		Long commentId = entityJSON.getId();
		String tableName = EntityFields.getIdentifierField(entity).getTableName();
		// Replies are removed by PARENTID before the parent deletes the comment itself.
		Criteria crit = new Criteria(Column.getColumn(tableName, "PARENTID"), commentId, QueryConstants.EQUAL);
		ResourcesUtil.getInstance().delete(crit);
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}
	
	protected void deleteHTMLContent(Long id, APIRequest apiRequest, List<Long> attachmentIds) {
	}
}
