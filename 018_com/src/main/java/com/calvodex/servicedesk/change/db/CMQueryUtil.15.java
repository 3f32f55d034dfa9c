package com.calvodex.servicedesk.change.db;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.form.ApprovalForm;
import com.calvodex.servicedesk.change.form.ChangeForm;
import com.calvodex.servicedesk.change.form.ImplementationForm;
import com.calvodex.servicedesk.change.form.PlanningForm;
import com.calvodex.servicedesk.change.form.ReviewForm;
import com.calvodex.servicedesk.change.form.SubmissionForm;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMQueryUtil {
	private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());
	private ResourcesUtil rUtil = null;

	/**
	 * Assembles the submission, planning, review, approval, implementation and closure parts of
	 * one change. Throws if the change is not found.
	 */
	public ChangeForm getChangeForm( Long changeId, Long userId ) throws RemoteException, DataAccessException, Exception
	{
		try
		{
			logger.log(Level.INFO,"In getchangeform for change"+changeId+" for user "+userId );
			ChangeForm changeFormObject=new ChangeForm();
			SubmissionForm submissionFormObject=new SubmissionForm();
			PlanningForm planningFormObject=new PlanningForm();
			ApprovalForm approvalFormObject=new ApprovalForm();
			ImplementationForm implForm=new ImplementationForm();
			ReviewForm reviewFormObject=new ReviewForm();
			ArrayList<Long> assetList=new ArrayList<Long>();
			ArrayList<Long> serviceList=new ArrayList<Long>();
			HashMap attachmentDetails=new HashMap();
			HashMap<String,Long> basicRolesMap=new HashMap<String,Long>();
			JSONObject changeRolesMap=new JSONObject();
			HashMap hp= new HashMap();
			DataObject changeOb=getChangeDOWithSiteRule(changeId+"");
	        if(changeOb.isEmpty()){
	        throw new Exception("Change does not exists");
	        }
	    
	        // Both rows are read without a null check, so the change must have a ChangeDetails row
	        // and a ChangeToDescription row.
	        Row changeRow=changeOb.getRow("ChangeDetails");
	        Row descRow=changeOb.getRow("ChangeToDescription");
	        
			submissionFormObject.setFullDescription((String)descRow.get("FULL_DESCRIPTION"));
			submissionFormObject.setTitle((String)changeRow.get("TITLE"));
			submissionFormObject.setTemplateId((Long)changeRow.get("TEMPLATEID"));
			// Null columns are skipped, so the form keeps its own default for them instead of
			// receiving null.
			if((Long) changeRow.get("WFID") != null)
			{
			submissionFormObject.setWorkflowId((Long)changeRow.get("WFID"));
			}
			if((Long) changeRow.get("PRIORITYID") != null)
			{
			submissionFormObject.setPriorityId((Long)changeRow.get("PRIORITYID"));
			}
			if((Long) changeRow.get("SUBCATEGORYID") != null)
			{	
			submissionFormObject.setSubCategoryId((Long)changeRow.get("SUBCATEGORYID"));
			}
			if((Long) changeRow.get("CHANGETYPEID") != null)
			{
			submissionFormObject.setChangeTypeId((Long)changeRow.get("CHANGETYPEID"));
			}
			if((Long) changeRow.get("CATEGORYID") != null)
			{
			submissionFormObject.setCategoryId((Long)changeRow.get("CATEGORYID"));
			}
			if((Long) changeRow.get("IMPACTID") != null)
			{	
			submissionFormObject.setImpactId((Long)changeRow.get("IMPACTID"));
			}
			if((Long) changeRow.get("ITEMID") != null)
			{
			submissionFormObject.setItemId((Long)changeRow.get("ITEMID"));
			}
			if((Long) changeRow.get("RISKID") != null)
			{
			submissionFormObject.setRiskId((Long)changeRow.get("RISKID"));
			}
			if((Long) changeRow.get("REASONFORCHANGEID") != null)
			{
			submissionFormObject.setRfcId((Long)changeRow.get("REASONFORCHANGEID"));
			}
			if((Long) changeRow.get("URGENCYID") != null)
			{
			submissionFormObject.setUrgencyId((Long)changeRow.get("URGENCYID"));
			}
			if((Long) changeRow.get("CREATEDTIME") != null)
			{
			submissionFormObject.setCreatedTime((Long)changeRow.get("CREATEDTIME"));
			}
			if((Long) changeRow.get("COMPLETEDTIME") != null)
			{
			submissionFormObject.setCompletedTime((Long)changeRow.get("COMPLETEDTIME"));
			}
			if((Long) changeRow.get("SCHEDULEDENDTIME") != null)
			{
			submissionFormObject.setScheduledEndTime((Long)changeRow.get("SCHEDULEDENDTIME"));
			}
			if((Long) changeRow.get("SCHEDULEDSTARTTIME") != null)
			{
			submissionFormObject.setScheduledStartTime((Long)changeRow.get("SCHEDULEDSTARTTIME"));
			}
			if((Long) changeRow.get("SITEID") != null)
			{
			submissionFormObject.setSiteId((Long)changeRow.get("SITEID"));
			}
			if((Long) changeRow.get("GROUPID") != null)
			{
			submissionFormObject.setGroupId((Long)changeRow.get("GROUPID"));
			}
			
			Iterator serIter = changeOb.getRows("ChangeToService");
			while(serIter.hasNext())
			{
				Row serRow=(Row)serIter.next();
				serviceList.add((Long)serRow.get("SERVICEID"));
			}
			
			Iterator assIter = changeOb.getRows("ChangeToAsset");
			while(assIter.hasNext())
			{
				Row assRow=(Row)assIter.next();
				assetList.add((Long)assRow.get("ASSETID"));
			}
			// The lists are set only when non-empty; a change with no assets or services leaves
			// the form default in place.
			if(assetList.size()>0)
			{
			submissionFormObject.setAssetId(assetList);
			}
			if(serviceList.size()>0)
			{
			submissionFormObject.setServiceId(serviceList);
			}
			logger.log(Level.FINE,"getchangeform()  The service list's size: "+serviceList.size() );
			if((Long)changeRow.get("INITIATORID") != null){
			basicRolesMap.put("INITIATORID",(Long)changeRow.get("INITIATORID"));
			submissionFormObject.setReqName(ServiceDeskUtil.getInstance().getUserName((Long)changeRow.get("INITIATORID") ));
			}
			if((Long)changeRow.get("TECHNICIANID") != null){
			basicRolesMap.put("TECHNICIANID",(Long)changeRow.get("TECHNICIANID"));
			}
			if((Long)changeRow.get("CHANGEMANAGERID") != null){
			basicRolesMap.put("CHANGEMANAGERID",(Long)changeRow.get("CHANGEMANAGERID"));
			}
			// An empty roles map is likewise never set on the form.
			if(basicRolesMap.size() > 0){
			submissionFormObject.setBasicRolesDetail(basicRolesMap);
			}
			changeRolesMap=getRolesDetail(changeId);	
			submissionFormObject.setChangeRolesDetail(changeRolesMap);
			
			HashMap additionalFields=getAddtionalFieldDetails(changeOb,(Long) changeRow.get("TEMPLATEID"),userId);
			submissionFormObject.setAdditional_fields(additionalFields);
			changeFormObject.setSubmissionForm(submissionFormObject);
			
			DataObject planningObject = ChangeManagementUtil.getInstance().getChangeResolutionDetailsFromThreadLocal(changeId);
			Map planningReviewStageDetails=getCopyChangePlanningStage(changeId,planningObject);
			attachmentDetails=getCopyChangeAttachments(planningObject) ;
			// getCopyChangeAttachments always puts all six module keys, even with empty lists. So
			// each branch below runs exactly once, and the planning texts are set even when a
			// section has no attachments.
			Iterator attachIterator=attachmentDetails.keySet().iterator();
			while(attachIterator.hasNext())
			{
				String module=(String)attachIterator.next();
				if(module.equals("GENERAL"))
				{
					submissionFormObject.setSubmissionAttachmentDetails((ArrayList)attachmentDetails.get(module));
				}
				else if(module.equals("IMPACTDESC"))
				{
					planningFormObject.setImpactdescAttachmentDetails((ArrayList)attachmentDetails.get(module));
					planningFormObject.setImpactDesc((Map)planningReviewStageDetails.get(module));
				}
				else if(module.equals("BACKOUTPLAN"))
				{
					planningFormObject.setBackoutAttachmentDetails((ArrayList)attachmentDetails.get(module));
					planningFormObject.setBackoutPlan((Map)planningReviewStageDetails.get(module));
				}
				else if(module.equals("ROLLOUTPLAN"))
				{
					planningFormObject.setRolloutAttachmentDetails((ArrayList)attachmentDetails.get(module));
					planningFormObject.setRolloutPlan((Map)planningReviewStageDetails.get(module));
				}else if(module.equals("CHECKLIST"))
				{
					planningFormObject.setChecklistAttachmentDetails((ArrayList)attachmentDetails.get(module));
					planningFormObject.setChecklist((Map)planningReviewStageDetails.get(module));
				}else if(module.equals("REVIEW"))
				{
					reviewFormObject.setReviewAttachments((ArrayList)attachmentDetails.get(module));
					reviewFormObject.setReviewContent((Map)planningReviewStageDetails.get(module));
				}
			}
			Map downTimeDetails = (Map) getDownTimeDetails(changeId, userId);
			planningFormObject.setDowntimeDetails( downTimeDetails );
			changeFormObject.setPlanningForm(planningFormObject);
			changeFormObject.setReviewFormObject(reviewFormObject);
			ArrayList CABUsers=getChangeCABAsList(changeId);
			JSONObject cabInfo=getCABUsersDetails(changeId);
			approvalFormObject.setCABUsersList(CABUsers);
			approvalFormObject.setCabInfo(cabInfo);
			changeFormObject.setApprovalFormObject(approvalFormObject);
			setImplementationForm(changeId,changeFormObject);
			setChangeClosureDetails(changeId,changeFormObject);
			
			return changeFormObject;
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while creating changeform object"+e);	
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * Copies every non-null Change_Fields column except CHANGEID. The template and user id are
	 * only logged.
	 */
	private HashMap getAddtionalFieldDetails(DataObject changeOb,Long template,Long userId) throws Exception
	{
		try
		{
			logger.log(Level.INFO,"In form creation for additionalfields :template"+template );
			HashMap additionalFields=new HashMap();
			Row additional_fields = changeOb.getRow("Change_Fields");
			List additionalFieldName = additional_fields.getColumns();
			Iterator iter = additionalFieldName.iterator();
			while( iter.hasNext() )
			{
				String rowName = (String) iter.next();
				if(!rowName.equals("CHANGEID") )
				{
					Object val = additional_fields.get(rowName);
					if( val != null)
					{						
						additionalFields.put(rowName, val);	
					}
				}
			}
			return additionalFields;
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while getting additionalfields for changeform object"+e);	
			throw e;
		}
	}
	/**
	 * Returns CAB user ids as strings. Every ChangeToCAB row must have a USERID, since toString is
	 * called on it directly.
	 */
	private ArrayList getChangeCABAsList(Long changeId) throws Exception
	{
		try
		{
			logger.log(Level.FINE,"In getchangecabaslist for changeform" +changeId);
			DataObject currentList=getChangeCAB(changeId);
			Iterator<Row> users = currentList.getRows("ChangeToCAB");
			ArrayList<String> list = new ArrayList<String>();
			while(users.hasNext())
			{
			Row row = users.next();
			list.add(row.get("USERID").toString());
			}
			return list;
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while getting CABUsers list for changeform object"+e);	
			throw e;
		}
	}
	/**
	 * Returns one map per planning section, each holding the text and its _BY and _ON columns,
	 * plus a DOWNTIME entry. A change with no ChangeResolution row fails on planningRow.
	 */
	private Map getCopyChangePlanningStage(Long changeId,DataObject planningObject) throws Exception
	{
		try
		{
			logger.log(Level.FINE,"In planning stage of change form object"+changeId );
			Map planningStageDetails=new HashMap();
			// Comparator 0 is the equality match on CHANGEID.
			Criteria cri=new Criteria( Column.getColumn( "ChangeResolution", "CHANGEID" ),changeId,0 );
			Row planningRow = planningObject.getRow( "ChangeResolution", cri );
			Map impactDetailsMap=new HashMap();
			impactDetailsMap.put("IMPACTDESC",planningRow.get("IMPACTDESC"));
			impactDetailsMap.put("IMPACTDESC_BY",planningRow.get("IMPACTDESC_BY"));
			impactDetailsMap.put("IMPACTDESC_ON",planningRow.get("IMPACTDESC_ON"));
			planningStageDetails.put("IMPACTDESC",impactDetailsMap);
			
			Map checkListDetailsMap=new HashMap();
			checkListDetailsMap.put("CHECKLIST",planningRow.get("CHECKLIST"));
			checkListDetailsMap.put("CHECKLIST_BY",planningRow.get("CHECKLIST_BY"));
			checkListDetailsMap.put("CHECKLIST_ON",planningRow.get("CHECKLIST_ON"));
			planningStageDetails.put("CHECKLIST",checkListDetailsMap);
			
			Map backOutPlanDetailsMap=new HashMap();
			backOutPlanDetailsMap.put("BACKOUTPLAN",planningRow.get("BACKOUTPLAN"));
			backOutPlanDetailsMap.put("BACKOUTPLAN_BY",planningRow.get("BACKOUTPLAN_BY"));
			backOutPlanDetailsMap.put("BACKOUTPLAN_ON",planningRow.get("BACKOUTPLAN_ON"));
			planningStageDetails.put("BACKOUTPLAN",backOutPlanDetailsMap);
			
			Map rollOutPlanDetailsMap=new HashMap();
			rollOutPlanDetailsMap.put("ROLLOUTPLAN",planningRow.get("ROLLOUTPLAN"));
			rollOutPlanDetailsMap.put("ROLLOUTPLAN_BY",planningRow.get("ROLLOUTPLAN_BY"));
			rollOutPlanDetailsMap.put("ROLLOUTPLAN_ON",planningRow.get("ROLLOUTPLAN_ON"));
			planningStageDetails.put("ROLLOUTPLAN",rollOutPlanDetailsMap);
			Map downTimeMap = getDownTimeDetails(changeId,ServiceDeskUtil.getInstance().getUserId() );
			planningStageDetails.put("DOWNTIME",downTimeMap);
			
			return planningStageDetails;
		}
		catch(Exception e)
		{
			logger.log(Level.FINE,"Exception while getting planning details for change form object"+e );
			throw e;
		}
	}

	/**
	 * Returns a map with all six module names as keys. Each key maps to a list of attachment maps,
	 * which may be empty. Every ChangeFileAttachment row needs a matching SDeskAttachment row in
	 * the same DataObject, or dets is null.
	 */
	private HashMap getCopyChangeAttachments(DataObject attachObject) throws Exception
	{
		try
		{
			HashMap attachmentDetails=new HashMap();
			logger.log(Level.FINE,"In getting attachments of changeform object ,corresponding attachment object : "+attachObject );
			String[] moduleArray={"GENERAL","IMPACTDESC","ROLLOUTPLAN","BACKOUTPLAN","CHECKLIST","REVIEW"};
			for(int i=0;i<moduleArray.length;i++)
			{
				Criteria cri=new Criteria(Column.getColumn("ChangeFileAttachment","MODULE"),moduleArray[i],0);
				Iterator attachments=attachObject.getRows("ChangeFileAttachment",cri);
				List attachList=new ArrayList();
				while(attachments.hasNext())
				{		
					HashMap attachmentMap = new HashMap();
					Row attRow=(Row) attachments.next();
					String desc=(String)attRow.get("TITLE");
					Long attId=(Long)attRow.get("ATTACHMENTID");
					// ATTACHED_BY and ATTACHMENTSIZE are unboxed to long, so a null in either
					// column throws a NullPointerException.
					long userId=(Long)(attRow.get("ATTACHED_BY"));
					String module=(String)attRow.get("MODULE");
					// GENERAL is labelled "Change" and every other module gets a "Change_" prefix,
					// so IMPACTDESC becomes "Change_IMPACTDESC".
					if(module.equals("GENERAL"))
					module="Change";
					else
					module="Change_"+module;
					Criteria cr=new Criteria(Column.getColumn("SDeskAttachment","ATTACHMENTID"),attId,0);
					Row dets=attachObject.getRow("SDeskAttachment",cr);
					String name=(String)dets.get("ATTACHMENTNAME");
					String key=(String)dets.get("ATTACHMENTKEY");
					long size=(Long)dets.get("ATTACHMENTSIZE");  
					String attachPath = (String) dets.get("ATTACHMENTPATH");
					String attachmentPathHome = ServiceDeskUtil.getInstance().getAttachmentPath();
					// The pattern is a regex: an escaped dot followed by any one character, and
					// only the first match is replaced. For example, "../files/a.txt" with an
					// attachment home of "/opt/att" becomes "/opt/att/files/a.txt".
					// quoteReplacement keeps backslashes and dollar signs in the home path
					// literal.
					attachPath = attachPath.replaceFirst("\\..", Matcher.quoteReplacement(attachmentPathHome));	        	        
					long currentTime = System.currentTimeMillis();
					attachmentMap.put("attach_size",size);
					attachmentMap.put("attach_id",attId);
					attachmentMap.put("attach_key",key);
					attachmentMap.put("attach_userId",userId);
					attachmentMap.put("attach_description",desc);
					attachmentMap.put("attach_path",attachPath);
					attachmentMap.put("attach_module",module);
					attachmentMap.put("attach_name",name);
					attachList.add(attachmentMap);
				}
				attachmentDetails.put(moduleArray[i], attachList);
			}
			return attachmentDetails;
		}
		catch(Exception e)
		{
			logger.log(Level.FINE,"exception while getting attachment details for change"+e);
			throw e;
		}
	}	
	/**
	 * Builds JSON of the form {roleId: {roleName: [{key: value}, ...]}}. Roles missing from the
	 * active roles map are left out entirely.
	 */
	public JSONObject getRolesDetail(Long changeId) throws Exception{
		try {
			HashMap<Long,ArrayList> rolesMap = new HashMap();
			logger.log(Level.FINE,"In getRolesdetail of Change Form"+changeId );
			rolesMap = getGivenChangeRoles(changeId);
			ReadOnlyMap roleVsNameMap=getActiveChange_RolesMap(null);
			Set rolesSet = rolesMap.keySet();
			Iterator roleIdIterator = rolesSet.iterator();
			JSONObject roleidnamemapping = new JSONObject();
			while(roleIdIterator.hasNext()){
				JSONObject rolenameusermapping = new JSONObject();
				JSONObject usermapping=null;
				Long key = (Long) roleIdIterator.next();
				if(roleVsNameMap.containsKey(key)){					
					ListIterator valueIterator = rolesMap.get(key).listIterator();
					ArrayList usersList = new ArrayList();
					JSONArray userarray = new JSONArray();
					while(valueIterator.hasNext()){
						usermapping = new JSONObject();
						String v = String.valueOf(valueIterator.next());
						String[] userId = v.split(",");
						// Each entry's string form is split on commas. The first part minus its
						// first character becomes the key, and the second part minus its last
						// character becomes the value, so "[12,Smith]" maps "12" to "Smith". Only
						// the first two parts are used, and a value with no comma throws.
						usermapping.put(userId[0].substring(1),userId[1].substring(0,userId[1].length()-1));
						userarray.put(usermapping);
						usersList.add(usermapping);
					}
					String roleName=(String) roleVsNameMap.get(key);
					rolenameusermapping.put(roleName,userarray);
					roleidnamemapping.put(String.valueOf(key),rolenameusermapping);
				}
			}
			return roleidnamemapping;
		}
		catch(Exception e)
		{
			throw e;
		}	
	}
	/**
	 * Expects role ids (Long) mapped to String arrays of numeric user ids. Roles with a null array
	 * get no rows and no notification. A non-numeric id throws before anything is stored.
	 */
	public void copyChangeRoles(HashMap roleidVsUsers,Long changeId)throws  RemoteException, DataAccessException, Exception 
	{
		try {
			DataObject newDO = rUtil.getPersistenceRemote().constructDataObject();
			Iterator itr = roleidVsUsers.keySet().iterator();
			HashMap configuredUsers = new HashMap();
			while(itr.hasNext()){
				ArrayList userList = new ArrayList();
				Long roleId = (Long)itr.next();
				String[] users = (String[])roleidVsUsers.get(roleId);

				if(users!=null){
					for(int ix=0;ix<users.length;ix++){
						Long userID = new Long(users[ix]);
						Row newUser = new Row("ChangeRoleUserMapping");
						newUser.set("CHANGEID",changeId);
						newUser.set("USERID",userID);
						newUser.set("ROLEID",roleId);
						newDO.addRow(newUser);
						userList.add(userID);
					}
					configuredUsers.put(roleId, userList);
				}
			}		
			// All rows are stored in one add call after the loop, and notification follows it. If
			// the add throws, no role is notified.
			rUtil.add(newDO);
			ChangeManagementUtil.getInstance().notifyRoles(configuredUsers,changeId);
		}catch (Exception e) {
			throw e;
		}

	}	
	/**
	 * Despite the list's name, it holds one TaskDetailsForm per linked task, loaded with one
	 * lookup each.
	 */
	public ArrayList getTaskAssociatedToChange(Long changeId)throws  Exception {
		try{
			SelectQueryImpl taskList = new SelectQueryImpl(Table.getTable("ChangeToTaskDetails"));
			taskList.addSelectColumn(Column.getColumn("ChangeToTaskDetails", "*"));
			// A null changeId throws here, before the query runs.
			Criteria crit = new Criteria(Column.getColumn("ChangeToTaskDetails", "CHANGEID"), new Long(changeId.longValue()),0);
			taskList.setCriteria(crit);
			DataObject taskObject = DataAccessUtil.getInstance().get(taskList);
			Iterator iter = taskObject.getRows("ChangeToTaskDetails");
			ArrayList taskIDList = new ArrayList();
			while(iter.hasNext())
			{
				Row row = (Row) iter.next();
				Long taskId = (Long) row.get("TASKID");
				TaskDetailsForm changeToTaskForm = TaskUtils.getInstance().getTaskDetails(taskId);
				taskIDList.add(changeToTaskForm); 
			}  
			return taskIDList;
		}catch(Exception e){
			throw e;
		}
	}
}
