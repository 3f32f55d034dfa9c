/*
 * Serves the broadcast message entity of the v3 API by deciding who may act on it and narrowing
 * the rows it lists and offers. isAuthorized rejects every caller who is not a technician, always
 * allows ADD, always refuses UPDATE and DELETE, and checks a GET for one message through
 * isTechAuthorized. That check looks for a broadcast notification addressed to the caller, marking
 * it read when found, and otherwise falls back to isUserAddedBroadCastMessage. Lists are limited
 * to messages the caller created, and the group and site choices offered for reference fields are
 * narrowed for users without the SDAdmin role.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadCastMesgHandler extends DefaultEntityHandler{
private static Logger logger = Logger.getLogger(BroadCastMesgHandler.class.getName());
	

	public BroadCastMesgHandler(Entity ent) {
		super(ent);
	}
	
	
	@Override
	public boolean isAuthorized(AuthInfo authData,JSONArray theRoleToPermissionMapping,EntityBeanObject eboWithInputFields,APIRequest apiRequest) throws Exception {
		boolean isAuthorized = false;
		EntityOperation operation = apiRequest.operation;
		Long broad_castId = apiRequest.entityId; 
		Long loggedInUserId = apiRequest.userId;
		
		// The technician check runs before the operation is examined, so a non-technician gets
		// false for every operation, including ADD.
		boolean isTechnician = HdServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserId);
		if(!isTechnician){
			return false;
		}
		//Creating broadcast is allowed for technicians alone
		if(EntityOperation.ADD == operation){
			return true;
		}
		else if(EntityOperation.UPDATE == operation){ //updating broadcast msg is not allowed through API	
			return false;
		}
		else if(EntityOperation.DELETE == operation){ //deleting broadcast msg is not allowed through API	
			return false;
		}
		else if(EntityOperation.GET == operation){ //Getting broadcast messages is allowed for technicians alone				
			// A GET with no entity id is allowed without any per-message check.
			if(broad_castId == null){
				return true;
			}
			else{
				return isTechAuthorized(broad_castId, loggedInUserId);
			}
		}
		// Any operation other than ADD, UPDATE, DELETE or GET falls through to false.
		return false;
	}
	
	@Override
	protected  Criteria getFilterCriteria(SelectQuery sq, ListInfo listInfoObj,NavigationInfo naviInfo) {
	// Takes the user id from APIContext rather than from a parameter and keeps only rows whose
	// CREATED_BY is that user.
	Criteria crit =  new Criteria(Column.getColumn("BROADCAST_MESSAGES","CREATED_BY"),APIContext.getAPIRequest().userId,0);
	return crit;
	}
	/**
	 * Returns true only when a BROADCAST_MESSAGES row has both the given ID and CREATED_BY equal
	 * to the technician. An exception thrown by the query is printed and swallowed, so the method
	 * then returns false.
	 */
	private boolean isUserAddedBroadCastMessage(Long broadcastMsgId,Long TechId)throws Exception{
		boolean isAdded=false;
		try{
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("BROADCAST_MESSAGES"));
		sqImpl.addSelectColumn(Column.getColumn("BROADCAST_MESSAGES", "ID"));		
		sqImpl.addSelectColumn(Column.getColumn("BROADCAST_MESSAGES", "CREATED_BY"));
		Criteria  crit= new Criteria(Column.getColumn("BROADCAST_MESSAGES", "ID") , broadcastMsgId,0);
		crit=crit.and(new Criteria(Column.getColumn("BROADCAST_MESSAGES", "CREATED_BY") ,TechId,0));
		sqImpl.setCriteria(crit);
	
		DataObject broadcastDO=ResourcesUtil.getInstance().get(sqImpl);
		if(!broadcastDO.isEmpty()){
			isAdded=true;
		}
		}catch(Exception e){e.printStackTrace();}
	
		return isAdded;
	}
	
	
	
	
	/**
	 * Returns true when a DynamicNotifications row with MODULE "BROADCAST" and MODULEID equal to
	 * the message id is joined to a UserNotifications row for this user. Otherwise the result is
	 * whether the user created the message. Any exception raised here is rethrown as the
	 * "broadcast.msg.id.not.exists.alert" service desk exception.
	 */
	private boolean isTechAuthorized(Long broadcastMsgId, Long techId) throws Exception{
		try{			
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DynamicNotifications"));			
			Join notifJoin = new Join("DynamicNotifications", "UserNotifications", new String[]{"DYNAMICNOTIFICATIONID"}, new String[]{"DYNAMICNOTIFICATIONID"}, 1);
			sqImpl.addJoin(notifJoin);
			
			sqImpl.addSelectColumn(Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID"));
			sqImpl.addSelectColumn(Column.getColumn("DynamicNotifications", "DYNAMICNOTIFICATIONID"));
			
			//users can view the broadcast entities only when they get notifications to do so
			Criteria broadcastMsgIdCrit = new Criteria(Column.getColumn("DynamicNotifications", "MODULEID"), broadcastMsgId, 0);
			
			Criteria moduleCrit = broadcastMsgIdCrit.and(new Criteria(Column.getColumn("DynamicNotifications", "MODULE"), "BROADCAST", 0));
			
			Criteria userIdCrit = moduleCrit.and(new Criteria(Column.getColumn("UserNotifications", "USERID"), techId,0));
			
			sqImpl.setCriteria(userIdCrit);
			
			DataObject broadcastDO = DataAccessUtil.getInstance().get(sqImpl);
			if(!broadcastDO.isEmpty()){
				// Only the notification row returned by getRow is marked read, even if the query
				// matched more than one.
				Row dynamicNotifRow = broadcastDO.getRow("DynamicNotifications");
				Long dynamicNotifId = (Long)dynamicNotifRow.get("DYNAMICNOTIFICATIONID");
				// Authorizing a GET therefore has a side effect: the caller's broadcast
				// notification is marked as read before the data is returned.
				TechnicianSpaceUtil.getInstance().markNotificationAsRead(dynamicNotifId, techId);
			return true;
			}			
		else{
			return isUserAddedBroadCastMessage(broadcastMsgId, techId);
		
		}
		}
		catch(Exception e){
			e.printStackTrace();
			throw MessageUtil.getInstance().constructSDException("broadcast.msg.id.not.exists.alert");
		}
		
		
	}
	/**
	 * Changes the allowed-values criteria only for reference fields named "group" and "site". Any
	 * other field gets baseCrit back unchanged.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt,Long referringEntityId,Field referringField,
			JSONObject referEntJSON,ArrayList<Long> currentValueInDB,APIRequest apiRequest) throws Exception{
		Criteria returnCrit = baseCrit;
		if("group".equals(referringField.getName())) {
			if(apiRequest.inputData.getInputJSON()!=null &&apiRequest.inputData.listInfoObj!=null) {
				// Runs only when both the input JSON and the list info are present. Its return
				// value is not used here.
				WorkOrderAPIUtil.getInstance().modifySiteCriteriaForGroupAllowedValues(apiRequest, referEnt);
			}
			if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				// For non-admins, group choices are limited to the keys of the user's
				// associated-groups map. For example, groups 5 and 9 give a QUEUEID criterion over
				// [5, 9], which is ANDed onto the base criteria.
				LinkedHashMap useassociatedGroups=ServiceDeskUtil.getInstance().getUserAssociatedGroups(APIContext.getLoggedInUserId());
				List array=new ArrayList<>(useassociatedGroups.keySet());
				Criteria cri=new Criteria(Column.getColumn("QueueDefinition","QUEUEID"),array.toArray(),8);
				returnCrit = returnCrit.and(cri);
				}
			}
	if("site".equals(referringField.getName())){
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			// Builds a subquery of the non-null SITEID values mapped to the requesting user in
			// UserSiteMapping. This uses apiRequest.userId, while the group branch uses
			// APIContext.getLoggedInUserId().
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
			subQuery.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
			Criteria criteria = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), apiRequest.userId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), null, 1));
			subQuery.setCriteria(criteria);
			DerivedColumn derivedColumn = new DerivedColumn("SUBCOLUMN", subQuery);
			// SiteDefinition.SITEID is matched against the subquery's column, and that criterion
			// is placed ahead of whatever the group branch already built.
			returnCrit=new Criteria(Column.getColumn("SiteDefinition", "SITEID"), derivedColumn, 8).and(returnCrit);
		}
	}
	return returnCrit;
}
}
