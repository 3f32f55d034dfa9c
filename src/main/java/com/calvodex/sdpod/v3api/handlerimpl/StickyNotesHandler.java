/*
 * Serves sticky-note API requests so that only technicians can act, and only on the note they
 * created. isAuthorized checks the technician flag first. It then uses getStickyDataObject to load
 * the caller's row from Sticky_Notes, matched on CREATEDBY, and compares that row's id with the
 * requested id for UPDATE, GET by id and DELETE. getFilterCriteria applies the same CREATEDBY
 * match to list queries, using the request user taken from APIContext.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.logging.Logger;

import org.json.JSONArray;

public class StickyNotesHandler extends DefaultEntityHandler {
	
	private static Logger logger = Logger.getLogger(StickyNotesHandler.class.getName());
	
	 public StickyNotesHandler(Entity entity) {
		        super(entity);
	 }
	 
	 @Override 
	 public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		 boolean isAuthorized = false;
		 EntityOperation operation = apiRequest.operation;
		 Long stickyId = apiRequest.entityId;
		 Long loggedInUserId = apiRequest.userId;
		 boolean isTechnician = HdServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserId);
		 // Non-technicians are refused before the operation is examined, so no note lookup runs
		 // for them.
		 if(isTechnician==false) {
			 return false;
		 }
		 
		 // ADD is refused once the user already has a sticky note, so each user holds at most one.
		 if(EntityOperation.ADD == operation) {
			 DataObject dataObject = getStickyDataObject(loggedInUserId);
			 if(!dataObject.isEmpty()) {
				 return false;
			 }
			 return true;
		 }
		 if(EntityOperation.UPDATE == operation){
			 return isUserAuthorized(stickyId,loggedInUserId);
		 }
		 if(EntityOperation.GET == operation) {
			 // A GET without an id is a list, and it is already limited to the caller by
			 // getFilterCriteria.
			 if(stickyId == null) {
				 return true;
			 }
			 return isUserAuthorized(stickyId,loggedInUserId);
		 }
		 if(EntityOperation.DELETE == operation) {
			 return isUserAuthorized(stickyId,loggedInUserId);
		 }
		 // Operations other than ADD, UPDATE, GET and DELETE fall through to the initial false.
		 return isAuthorized;
	 }
	 
	 /**
	  * Permits only when the given id equals the id of the sticky note row found for this user. A
	  * null id or a user with no note is refused.
	  */
	 private boolean isUserAuthorized(Long stickyId, Long userId) throws Exception {
		 	boolean isPermitted = false;
		 	DataObject dataObject = getStickyDataObject(userId);
		 	if(!dataObject.isEmpty()) {
		 		// Only the row returned by getRow is compared, so the check assumes the user has a
		 		// single note.
		 		Row stickyRow = dataObject.getRow("Sticky_Notes");
		 		Long id = (Long) stickyRow.get("STICKYID");
		 		// Comparing string forms avoids reference equality on boxed Longs, so ids 42 and
		 		// 42 match even as distinct objects. The null check on stickyId comes first so
		 		// toString is never called on null.
		 		if(stickyId != null && stickyId.toString().equals(id.toString())) {
		 			isPermitted = true;
		 		}
		 	}
		 	return isPermitted;
	 }

	 
	 /**
	  * Fetches only STICKYID and CREATEDBY for notes created by userId; an empty result means the
	  * user has no note.
	  */
	 private DataObject getStickyDataObject(Long userId) throws Exception {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Sticky_Notes"));
	        sq.addSelectColumn(Column.getColumn("Sticky_Notes", "STICKYID"));
	        sq.addSelectColumn(Column.getColumn("Sticky_Notes", "CREATEDBY"));
	        Criteria crit = new Criteria(Column.getColumn("Sticky_Notes", "CREATEDBY"), userId, QueryConstants.EQUAL);
	        sq.setCriteria(crit);
	        DataObject dataObject = DataAccessUtil.getInstance().get(sq);
	        return dataObject;
	 }
	 
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) {
		// The user comes from the request stored in APIContext, not from the parameters, which
		// this method leaves unused.
		Criteria crit = new Criteria(
				Column.getColumn("Sticky_Notes", "CREATEDBY"),
				APIContext.getAPIRequest().userId, QueryConstants.EQUAL);
		return crit;
	}

}
