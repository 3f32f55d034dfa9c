/*
 * Resolves workflow placeholder values for a Field: pending, completed, cancelled, open and closed
 * statuses, approval statuses, the logged-in user's groups and changes linked to a user. Most
 * methods branch on the name of the entity that owns the field, then query the handler of the
 * entity the field refers to. Change statuses and approval statuses come instead from admin
 * lookups by stage and status name. Every method catches any exception, logs it and returns
 * whatever it had built so far, which for most of them is null.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceHolderUtilExt extends PlaceHolderUtil{

	private static final Logger LOGGER = Logger.getLogger(PlaceHolderUtilExt.class.getName());
	
	/**
	 * For project and milestone, statuses are fetched with completed set to false; for every other
	 * module, with in_progress set to true. getPartialData receives the value in an array together
	 * with the field name.
	 */
	public Object getPendingStatuses(Field field){
		
		String module = field.getEntity().getName();
		DefaultEntityHandler handler = null;
		JSONArray returnArr = null;
		try{
			// This is the handler of the referenced status entity, not of the module itself. A
			// handler of another type fails the cast, and the catch below then returns null.
			handler = (DefaultEntityHandler) field.getRefEntity().getHandlerInstance();
			if("project".equals(module) || "milestone".equals(module)){
				returnArr = handler.getPartialData(new Boolean[]{false},"completed");
			}
			else{
				returnArr = handler.getPartialData(new Boolean[]{true},"in_progress");
			}
		}catch(Exception e){
			LOGGER.severe("Error while fetching Pending statuses");
			e.printStackTrace();
		}
		
		return returnArr;
	}
	
	/**
	 * Mirrors getPendingStatuses with the flags inverted. The exception is change, which returns a
	 * one-element array holding only the id of the Completed status in the Close stage.
	 */
	@Override
	public Object getCompletedStatuses(Field field){
		
		String module = field.getEntity().getName();
		JSONArray returnArr = null;
		try{
			DefaultEntityHandler handler = (DefaultEntityHandler) field.getRefEntity().getHandlerInstance();
			if("project".equals(module) || "milestone".equals(module)){
				
				returnArr = handler.getPartialData(new Boolean[]{true},"completed");
			}
			else if("change".equals(module)){
				// The stage is looked up by name first, then the status by name within that stage.
				Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),
						"Completed");
				JSONObject tempObj = new JSONObject();
				tempObj.put("id", compID);
				returnArr = new JSONArray().put(tempObj);
			}
			else{
				returnArr = handler.getPartialData(new Boolean[]{false},"in_progress");
			}
		}catch(Exception e){
			LOGGER.severe("Error while fetching Completed statuses");
			e.printStackTrace();
		}
		
		return returnArr;
	}
	
	/**
	 * Returns one object rather than an array. For change it is an id-only object for Canceled
	 * under the Close stage; otherwise it is the handler's partial data for Canceled on
	 * internal_name.
	 */
	public Object getCancelledStatus(Field field){
		
		String module = field.getEntity().getName();
		JSONObject returnObj = null;
		try{
			DefaultEntityHandler handler = (DefaultEntityHandler) field.getRefEntity().getHandlerInstance();
			if("change".equals(module)){
				Long temp = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),
						"Canceled");
				returnObj = new JSONObject();
				returnObj.put("id", temp);
			}
			else{
				returnObj = handler.getPartialData("Canceled","internal_name");
			}
		}catch(Exception e){
			LOGGER.severe("Error while fetching cancelled statuses");
			e.printStackTrace();
		}
		
		return returnObj;
	}
	
	/**
	 * Looks up the approval status id by its name and wraps it as an id-only object. A failed
	 * lookup yields null.
	 */
	public Object getApprovedStatus(Field field){
		
		JSONObject tempObj = null;
		try{
			Long val = ApprovalUtil.getApprStatusId("Approved");
			tempObj = new JSONObject();
			tempObj.put("id", val);
		}catch(Exception e){
			LOGGER.severe("Error while fetching Approved status");
			e.printStackTrace();
		}
		
		return tempObj;
	}
	
	/**
	 * Same lookup as getApprovedStatus, for the Pending Approval status.
	 */
	public Object getUnApprovedStatus(Field field){
		
		JSONObject tempObj = null;
		try{
			Long val = ApprovalUtil.getApprStatusId("Pending Approval");
			tempObj = new JSONObject();
			tempObj.put("id", val);
		}catch(Exception e){
			LOGGER.severe("Error while fetching Unapproved status");
			e.printStackTrace();
		}
		
		return tempObj;
	}
	
	/**
	 * Returns null when the technician's group list is null and an empty array when the list is
	 * empty. Each group id becomes a temporary bean of the referenced entity. If an exception
	 * occurs partway through the loop, the beans added so far are still returned.
	 */
	public Object getGroupsForUser(Field field){
		
		JSONArray returnObj = null;
		try{
			Long userId = SDPAPIUtil.getLoggedInUser();
			ArrayList<Long> groupsList = ServiceDeskUtil.getInstance().getGroupsForTechnician(userId);
			if(groupsList != null){
				returnObj = new JSONArray();
				for(Long id : groupsList){
					EntityBeanObject bean = EntityBeanUtil.getTempObject(field.getRefEntity(), id);
					returnObj.put(bean);
				}
			}
		}catch(Exception e){
			LOGGER.severe("Error while fetching groups for the user");
			e.printStackTrace();
		}
		
		return returnObj;
	}
	
	@Override
	public Object getOpenStatus(Field field){
		
		EntityBeanObject beanObject = null;
		String module = field.getEntity().getName();
		String fieldName = "";
		if(!(module.equals("project") || module.equals("milestone") || module.equals("project_template") || module.equals("milestone_template"))){
			fieldName = "internalname";
		}
		else{
			fieldName = "internal_name";
		}
		try{
			DefaultEntityHandler handler = (DefaultEntityHandler) field.getRefEntity().getHandlerInstance();
			// Takes the first entry the handler returns for Open on internal_name. With no
			// entries, the result stays null.
			JSONArray entityJSONArr = handler.getPartialData(new String[]{"Open"},"internal_name");
			if(entityJSONArr.length() > 0){
				beanObject = (EntityBeanObject)entityJSONArr.get(0);
			}
		}catch(Exception e){
			LOGGER.severe("Error while fetching Open status");
			e.printStackTrace();
		}
		
		return beanObject;
	}
	
	public Object getClosedStatus(Field field){
		
		EntityBeanObject beanObject = null;
		try{
			DefaultEntityHandler handler = (DefaultEntityHandler) field.getRefEntity().getHandlerInstance();
			// Same lookup as getOpenStatus, for Closed.
			JSONArray entityJSONArr = handler.getPartialData(new String[]{"Closed"},"internal_name");
			if(entityJSONArr.length() > 0){
				beanObject = (EntityBeanObject)entityJSONArr.get(0);
			}
		}catch(Exception e){
			LOGGER.severe("Error while fetching Closed status");
			e.printStackTrace();
		}
		
		return beanObject;
	}
	
	public Object getMyChanges(Field field){
		
		// Starts as an empty array, so both a failure and no matching rows yield an empty result
		// rather than null.
		JSONArray returnObj = new JSONArray();
		try{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
			// The criteria are built with all-null arguments and limit ChangeDetails to change ids
			// associated with a user. Only CHANGEID is selected.
			Criteria roleCrit = CMQueryUtil.getInstance().getCritieriaForChangeIdsAssociatedWithUser(null, null, null);
			sql.setCriteria(roleCrit);
			
			sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
			DataObject dObj = DataAccessUtil.getInstance().get(sql);
			Iterator<Row> itr = dObj.getRows("ChangeDetails");
			while(itr.hasNext()){
				JSONObject obj = new JSONObject();
				// Each row becomes an id-only object; for example, a row with CHANGEID 42 gives
				// {"id":42}.
				obj.put("id", itr.next().get("CHANGEID"));
				returnObj.put(obj);
			}
		}catch(Exception e){
			LOGGER.severe("Error while fetching My Changes");
			e.printStackTrace();
		}
		
		return returnObj;
	}
}
